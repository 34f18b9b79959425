<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:template match="/DALLETIA">
    <Summary>
      <Camera><xsl:value-of select="SystemInfo/SystemSummary/SerialNumber"/></Camera>
      <Excess><xsl:value-of select="ImageInfo/EventData/Speed - ImageInfo/EventData/SpeedLimit"/></Excess>
    </Summary>
  </xsl:template>
</xsl:stylesheet>
