/*
 * Draws trigger-line overlays on top of a viewer image from the measurement XML. update() reads
 * lane configuration, detection line distances and vehicle measurement positions. It reads them
 * through the viewer's XML reader, or from the document given to setXML when there is no reader.
 * It projects each line's two 3D endpoints to image coordinates with the camera info, then stores
 * the lines and a per-line visibility table in fields. xmlUpdated must build that camera info
 * before it calls update, because every projection uses it. On each call, paint maps the stored
 * image lines to viewport coordinates and draws them, adding dashed markings around the
 * interval-shifted line depending on the viewer's triggerlineType property.
 */
package nl.dalletia.haarlemtools.plugins.overlays.triggerlines.overlay;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDDoubleComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXML;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVHelper;
import nl.dalletia.haarlemtools.offlineviewerplugin.data.OVPoint3D;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.plugins.overlays.triggerlines.common.TriggerLinesPlugin;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TriggerLines extends TriggerLinesPlugin
{

    private static final Logger LOGGER = LoggerFactory.getLogger(TriggerLines.class);
    /**
     * Version numbers handed out as-is by getVersion.
     */
    private final int[] gVersion = {1, 0, 2, 0};
    /**
     * Camera model built by OVHelper.createCameraInfo in xmlUpdated. It stays null until then and
     * is passed to every 3D-to-2D projection and every image-to-viewport mapping in this class.
     */
    private Object gCameraInfo = null;
    /**
     * Image-space detection lines, one row per configured lane and one slot per detection line,
     * filled by update. The empty start value lets paint run before any XML is loaded and draw
     * nothing.
     */
    private Line2D[][] gTriggerLines = new Line2D[0][];
    /**
     * Lines shifted by the lane's interval distance. update fills only slot 0 of a row, and only
     * for the offence lane, leaving the other rows null so paint skips them.
     */
    private Line2D[][] gTriggerDLines = new Line2D[0][];
    /**
     * Dashed markings at the shifted line plus and minus 10% of the shift. update sets the pair
     * together, so paint only tests this one for null.
     */
    private Line2D triggerline10percent;
    private Line2D triggerlineMinus10percent;
    /**
     * Visibility flags indexed like gTriggerLines. getTriggerLines also applies them to
     * gTriggerDLines by the same lane and line index, so a shifted line shows only when slot 0 of
     * its lane is marked visible.
     */
    private boolean[][] gTriggerLinesVisible = new boolean[0][];
    /**
     * Stroke width set from outside. Any value of 0 or less, such as the -1 start value, leaves
     * paint using the width derived from pixelScale.
     */
    private int customLineWidth = -1;
    /**
     * Fetched from the viewer at the start of each update. When it is null, every lookup falls
     * back to xmlDoc through getXMLElement or GSMDXML.
     */
    private GSMDXMLReader xmlReader;
    private Document xmlDoc;
    /**
     * Page index set by update from getLowestHighResPageIndex. paint compares the page it draws
     * against this to choose which lines appear.
     */
    private int lowestHighResPageIndex;
    
    /**
     * Reports true only when a viewer exists and its overlaydebug property equals yes, ignoring
     * case. Without a viewer, or with the property at its default of no, the answer is false.
     */
    private boolean overlayDebugOn()
    {
        OfflineViewerInterface vviewer = getViewer();
        
        if (vviewer == null)
        {
            return false;
        }
        
        return (vviewer.getProperty("overlaydebug", "no").equalsIgnoreCase("yes"));
    }
    
    @Override
    public void setCustomLinewidth(int linewidth)
    {
        this.customLineWidth = linewidth;
    }
    
    /**
     * Gets the index of the first page whose image is wider than 2500 pixels.
     * 
     * @return index of that page, or 0 if there is none
     */
    public int getLowestHighResPageIndex()
    {
        int lowestPageIndex = -1;        
        
        // Only the first ten pages are checked. XPath positions are 1-based, so page index 0 maps
        // to Page[1].
        for (int pageIndex = 0; pageIndex < 10; pageIndex++)
        {
            String imageInfoPath = "/DALLETIA/Page[" + (pageIndex + 1) + "]/ImageInfo";
            Element element;
            
            // Each lookup goes through the viewer's reader when update has set one, otherwise
            // through the stored document.
            if (xmlReader != null)
            {
                element = xmlReader.getXMLElement(imageInfoPath);
            }
            else
            {
                element = getXMLElement(this.xmlDoc, imageInfoPath);
            }

            if (element != null)
            {
                Element WidthElement;
                if (xmlReader != null)
                {   
                    WidthElement = xmlReader.getXMLElement(imageInfoPath + "/FIH/Frame/Width");
                }
                else
                {
                    WidthElement = getXMLElement(this.xmlDoc, imageInfoPath + "/FIH/Frame/Width");                
                }
                
                String width = WidthElement.getText();
                // Strictly wider than 2500, so a page exactly 2500 pixels wide does not count
                // here, although getTriggerlineSpeedinKmH accepts it. With page widths 1280 then
                // 5120, the loop stops at index 1.
                if (Integer.parseInt(width) > 2500)
                {
                    lowestPageIndex = pageIndex;
                    break;
                }
            }
        }
        // A result of 0 can mean either that the first page qualified or that none of the ten did;
        // callers cannot tell these apart.
        if (lowestPageIndex == -1)
        {
            lowestPageIndex = 0;
        }
        return lowestPageIndex;
    }

    /**
     * Switches to a 2-pixel butt-capped stroke whose single-entry dash array gives 9 pixels on and
     * 9 off, then draws. The stroke is left set, so later lines on the same Graphics2D stay dashed
     * until the caller restores it.
     */
    public static void drawDottedLine(Graphics2D g2d, Line2D value)
    {
        Stroke dashed = new BasicStroke(2,BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{9}, 0);
        g2d.setStroke(dashed);
        OVHelper.drawLine(g2d, value);
    }
    
    @Override
    public void paint(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight, double pixelScale)
    {            
        // The bad size is only logged; drawing goes on with these values.
        if (imageWidth == 0 || imageHeight == 0)
        {
            LOGGER.error("Unable to draw trigger line. Dimensions are not valid, width : {}, height : {}", imageWidth, imageHeight);
        }
        
        OfflineViewerInterface vviewer = getViewer();
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        // Both the plain and the shifted lines are mapped from image to viewport space with the
        // same visibility table, so hidden slots come back null.
        Line2D[][] lanes = getTriggerLines(discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight, gTriggerLines);
        Line2D[][] lanesd = getTriggerLines(discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight, gTriggerDLines);
                
        Line2D line10percent    = null;
        Line2D lineMinus10percent = null;
        // update sets both 10% lines together, so checking one is enough before mapping the pair.
        if (this.triggerline10percent != null)
        {
            line10percent = getLineOnImage(discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight, this.triggerline10percent);
            lineMinus10percent = getLineOnImage(discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight, this.triggerlineMinus10percent);
        }
        
        /* Note: stroke scales with pixelScale to have always lines of equal thickness, not too thick, not too thin */
        int strokeWidth4 = (int) Math.round(1 * pixelScale);
        // Worked value: a pixelScale of 2.6 rounds to 3, and one under 0.5 rounds to 0, which
        // BasicStroke draws as the thinnest line. A positive custom width replaces either.
        if (this.customLineWidth > 0)
        {
            strokeWidth4 = this.customLineWidth;
        }
        // The caller's stroke is kept and put back at the end, because this method and
        // drawDottedLine both change it.
        Stroke oldStroke = g2d.getStroke();
        g2d.setStroke(new BasicStroke(strokeWidth4));
        
        g2d.setColor(OVColors.clAmbreroPink);
        
        // The default value matches neither option below, so only trigger lines are drawn and the
        // 10% markings stay off.
        String triggerlinesTypeString = vviewer.getProperty("triggerlineType", "Only triggerline");
        
        // The property text is compared ignoring case, and at most one of the two flags can be
        // true.
        boolean triggerlinePlust10percentTriggerlinesEnabled = "Add 10% markings".equalsIgnoreCase(triggerlinesTypeString);
        boolean only10percentMarkingEnabled = "Only 10% markings".equalsIgnoreCase(triggerlinesTypeString);        
        
        for (Line2D[] lane : lanes)
        {
            for (Line2D line : lane)
            {
                if (line != null)
                {
                    if (!g2d.getColor().equals(OVColors.clAmbreroPink))
                    {
                        g2d.setColor(OVColors.clAmbreroPink);
                    }
                    // Plain lines appear only on the lowest high-resolution page. Once update has
                    // run, lanesd has one row per configured lane, so the length test passes
                    // whenever lanes were found. It fails before the first update, while
                    // gTriggerDLines is still empty.
                    if (index == this.lowestHighResPageIndex && lanesd.length > 0)
                    {
                        OVHelper.drawLine(g2d, line);
                    }
                }
            }
        }

        
        for (Line2D[] lane : lanesd)
        {
            // Shifted lines are considered on the lowest high-resolution page and on every page
            // after it; earlier pages get none.
            if (index >= this.lowestHighResPageIndex)
            {
                g2d.setColor(OVColors.clAmbreroPink);            
                if (lane != null)
                {
                    for (Line2D line : lane)
                    {
                        if (line != null)
                        {
                            // On the lowest page the shifted line is drawn only in Add 10%
                            // markings mode; on later pages it is drawn in every mode. So with
                            // Only triggerline, the lowest page shows the plain lines and later
                            // pages show the shifted ones.
                            if (!(index == this.lowestHighResPageIndex && !triggerlinePlust10percentTriggerlinesEnabled))
                            {
                                OVHelper.drawLine(g2d, line);                    
                            }
                            /* Draw 10% lines */
                            if (line10percent != null)
                            {
                                // The dotted pair is drawn once for each non-null shifted line, in
                                // the light colour, and the colour then goes back to pink for the
                                // next line. The dashed stroke set by drawDottedLine stays in
                                // force until the stroke is restored after both loops.
                                g2d.setColor(OVColors.clDalletiaLight);
                                if (only10percentMarkingEnabled || triggerlinePlust10percentTriggerlinesEnabled)
                                {
                                    drawDottedLine(g2d, line10percent);
                                    drawDottedLine(g2d, lineMinus10percent);
                                }
                                g2d.setColor(OVColors.clAmbreroPink);
                            }
                        }
                    }
                }
                
            }

        }
        
        g2d.setStroke(oldStroke);
    }
    
    /**
     * Returns the first node the XPath selects, which may be an element, an attribute or another
     * node type. It returns null for a missing document, a null or empty path, no match, or a
     * JDOMException from a malformed path.
     */
    private Object getXMLElementOrAttribute(Document XMLDoc, String xpath)
    {
        if (XMLDoc == null || xpath == null || xpath.isEmpty())
        {
            return null;
        }

        try
        {
            Object result = XPath.selectSingleNode(XMLDoc, xpath);
            return result;
        }
        catch (JDOMException ex)
        {
        }

        return null;
    }
    
    private Element getXMLElement(Document XMLDoc, String xpath)
    {
        Object result = getXMLElementOrAttribute(XMLDoc, xpath);

        if (result == null)
        {
            return null;
        }
        // Anything other than an Element, such as an attribute hit, is treated like no match.
        if (result instanceof Element)
        {
            return (Element) result;
        }
        
        return null;
    }

    @Override
    public void setXML(Document xmlDoc)
    {
        // Only stored; nothing is recomputed until xmlUpdated or update runs.
        this.xmlDoc = xmlDoc;
    }
    
    /**
     * Maps one stored line the same way getTriggerLines maps each lane line, but without any
     * visibility check.
     */
    private Line2D getLineOnImage(int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight, Line2D line)
    {
        int totalDiscard = OVHelper.getTotalDiscard(discard, imageWidth, imageHeight, gCameraInfo);
        
        Dimension highResImageDimensions = OVHelper.getHighResImageDimensions(0, imageWidth, imageHeight, gCameraInfo);
        
        // Image height scaled to the high-resolution width. Example: a high-resolution size of
        // 5120 by 3840 and an image of 1280 by 1000 give 5120 / 1280 * 1000 = 4000.
        int highResImageTotalHeight = (int) Math.round((double)highResImageDimensions.width / (double) imageWidth * (double) imageHeight);
        
        // Ratio of the high-resolution height to that scaled height, here 3840 / 4000 = 0.96. Only
        // the Y coordinates are multiplied by it before OVHelper maps the line into the viewport.
        double yMult = (1.0d / (double) highResImageTotalHeight) * highResImageDimensions.height;

        return OVHelper.getLineOnImage(line.getX1(), line.getY1() * yMult, line.getX2(), line.getY2() * yMult, totalDiscard, fit, cx, cy, highResImageDimensions.width, highResImageTotalHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);        
    }
    
    private Line2D[][] getTriggerLines(int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight, Line2D[][] lanes)
    {
        
            
        int totalDiscard = OVHelper.getTotalDiscard(discard, imageWidth, imageHeight, gCameraInfo);
        
        Dimension highResImageDimensions = OVHelper.getHighResImageDimensions(0, imageWidth, imageHeight, gCameraInfo);
        
        int highResImageTotalHeight = (int) Math.round((double)highResImageDimensions.width / (double) imageWidth * (double) imageHeight);
        
        double yMult = (1.0d / (double) highResImageTotalHeight) * highResImageDimensions.height;
        
        // The visibility field is used whichever lines array is passed in, so that array and
        // gTriggerLinesVisible must have matching row and slot counts; update builds them together
        // with the same sizes.
        boolean[][] lanesVisible = gTriggerLinesVisible;
        
        Line2D[][] result = new Line2D[lanes.length][];
        
        for (int i=0; i < lanes.length; i++)
        {
            Line2D[] lane = lanes[i];
            boolean[] laneVisible = lanesVisible[i];
            
            // A null lane row stays null in the result, and paint skips such rows for the shifted
            // lines.
            if (lane != null)
            {
                result[i] = new Line2D[lane.length];
                
                for (int j=0; j < lane.length; j++)
                {
                    Line2D line = lane[j];
                    boolean lineVisible = laneVisible[j];
                    
                    
                    // A missing or hidden line yields null rather than being dropped, so indices
                    // in the result match the input.
                    result[i][j] = ((line == null) || !lineVisible) ? null : OVHelper.getLineOnImage(line.getX1(), line.getY1() * yMult, line.getX2(), line.getY2() * yMult, totalDiscard, fit, cx, cy, highResImageDimensions.width, highResImageTotalHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
                }
            }
        }
            
        return result;
    }

    /**
     * Polygon input is not accepted by this overlay; both polygon setters throw.
     */
    @Override
    public void setPolygon(HashMap<String, Point> gPolygon)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setPolygonList(ArrayList<HashMap<String, Point>> gPolygonList)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Vehicle measurement position carrying its travel direction text and lane number, so update
     * can sort positions and match them to lanes.
     */
    class OVPoint3DExt extends OVPoint3D
    {
        private final String gDirection;
        private final int gLane;
        
        public OVPoint3DExt(double x, double y, double z, String direction, int lane)
        {
            super(x, y, z);
            this.gDirection = direction;
            this.gLane = lane;
        }
        
        public String getDirection()
        {
            return this.gDirection;
        }
        
        public int getLane()
        {
            return this.gLane;
        }
        
    }
    
    /**
     * Check if a specific lane has a vehicle that is approaching.
     * 
     * @param lane
     * @param sortedVehicleLocationsApp
     * @return true if any vehicle in this lane is approaching
     */
    private boolean isLaneApproaching(int lane, TreeSet<OVPoint3DExt> sortedVehicleLocationsApp)
    {
        // Linear scan. update puts only approaching entries in this set, so the direction test
        // repeats that filter.
        for(OVPoint3DExt oVPoint3DExt : sortedVehicleLocationsApp)
        {
            if (oVPoint3DExt.getLane() == lane && oVPoint3DExt.getDirection().equalsIgnoreCase("approaching"))
            {
                return true; // the lane (parameter lane) happens to be an approaching lane!
            }
        }
        return false;
    }
    
    /**
     * Reads only through the viewer's reader. In a document-only setup it looks nothing up and
     * passes an empty string to the conversion, with -1 as the fallback.
     */
    private int getOffenseLanenumber()
    {
        Element offenceLaneElement = null;
        if (xmlReader != null)
        {
            offenceLaneElement = xmlReader.getXMLElement("/DALLETIA/Page/ImageInfo/EMea/Lane", true);
        }        
        String offenceLaneNumberStr = (offenceLaneElement == null ? "" : offenceLaneElement.getText());
        int offenceLaneNumber = JGSMDHString.toInteger(offenceLaneNumberStr, -1);    
        return offenceLaneNumber;
    }
    
    /**
     * Gets the speed in km/h of the trigger line to set its location
     * @return double speed in km/h
     */
    private double getTriggerlineSpeedinKmH()
    {
        // Returns the speed of the first of the first ten pages that is at least 2500 pixels wide
        // and has a VSpd element; narrower pages and pages without a speed are passed over.
        for (int pageIndex = 0; pageIndex < 10; pageIndex++)
        {
            String imageInfoPath = "/DALLETIA/Page[" + (pageIndex + 1) + "]/ImageInfo";
            Element element;
            
            if (xmlReader != null)
            {
                element = xmlReader.getXMLElement(imageInfoPath);
            }
            else
            {
                element = getXMLElement(this.xmlDoc, imageInfoPath);
            }

            if (element != null)
            {
                String speedTag = "/EMea/VSpd";
                
                Element SpeedElement;
                Element WidthElement;
                if (xmlReader != null)
                {
                    SpeedElement = xmlReader.getXMLElement(imageInfoPath + speedTag);
                    WidthElement = xmlReader.getXMLElement(imageInfoPath + "/FIH/Frame/Width");
                }
                else
                {
                    SpeedElement = getXMLElement(this.xmlDoc, imageInfoPath + speedTag);
                    WidthElement = getXMLElement(this.xmlDoc, imageInfoPath + "/FIH/Frame/Width");                
                }

                String width = WidthElement.getText();
                if (Integer.parseInt(width) >= 2500 && SpeedElement != null)
                {
                    String speedString = SpeedElement.getText();
                    if (speedString == null)
                    {
                        return -1; // unable to get speed
                    }

                    double speed = Double.parseDouble(speedString);
                    String speedUnit = SpeedElement.getAttributeValue("Unit");
                    // Any Unit value without km is taken as miles per hour, so 50 becomes 50 *
                    // 1.60934 = 80.467 km/h.
                    if (!speedUnit.contains("km"))
                    {
                        speed *= 1.60934d;
                    }
                    return speed; // speed in km/h
                }
            }
        }
        
        // -1 means no usable speed. update treats any value of 0 or less by zeroing the interval
        // shift.
        return -1;
    }
    
    /**
     * Gets a second trigger line speed; always returns -1.
     * 
     * @return the speed of the second trigger line
     */
    private int getSecondTriggerlineSpeed()
    {
        return -1; // unable to get speed
    }

    public void update()
    {
        final OfflineViewerInterface vviewer = getViewer();
        // The reader is fetched fresh each time. With neither a reader nor a document there is
        // nothing to read, so the main lines are cleared and the other fields keep their values.
        this.xmlReader = vviewer == null ? null : vviewer.getXMLReader();
        
        if (xmlReader == null && xmlDoc == null)
        {
            clear();
            return;
        }

        // Computed before the lines so that paint's page checks match this data.
        this.lowestHighResPageIndex = getLowestHighResPageIndex();
        final String systemType;
        final String systemVersion;
        final ArrayList<Element> laneElements;
        final int offenceLaneNumber;
        final double distanceToFirstLane;
        final int laneCount;
        final Line2D[][] result;
        final Line2D[][] resultd;
        final boolean[][] resultVisible;
        double distanceToFirstLaneOffset;
        final ArrayList<Element> EMeas;
        GSMDXML gsmdxml = new GSMDXML();
        
        // Get data from XML
        {
            // Both branches read the same items. The reader branch keeps - for Type and Version
            // unless both attributes exist, while the document branch takes the attributes
            // whenever the element exists.
            if (xmlReader != null)
            {
                Element versionElement = xmlReader.getXMLElement("/DALLETIA/SystemInfo/SystemSummary", true);
                String systemTypeLocal = "-";
                String systemVersionLocal = "-";            
                if (versionElement != null
                    && versionElement.getAttributeValue("Type") != null
                    && versionElement.getAttributeValue("Version") != null)
                {
                    systemTypeLocal = versionElement.getAttributeValue("Type");
                    systemVersionLocal = versionElement.getAttributeValue("Version");
                }            
                systemType = systemTypeLocal;
                systemVersion = systemVersionLocal;
                laneElements = xmlReader.getXMLElements("/DALLETIA/SystemInfo/Configuration/Lanes/Lane", true);
                
                Element offenceLaneElement = xmlReader.getXMLElement("/DALLETIA/Page/ImageInfo/EMea/Lane", true);
                String offenceLaneNumberStr = (offenceLaneElement == null ? "" : offenceLaneElement.getText());
                // Only the first EMea Lane value counts; lines are made visible only in the
                // configured lane whose Number equals it.
                offenceLaneNumber = JGSMDHString.toInteger(offenceLaneNumberStr, -1);    
                
                Element dtflElement = xmlReader.getXMLElement("/DALLETIA/SystemInfo/Configuration/RT4/Tracking/DistanceToFirstLane", true);
                distanceToFirstLane = OVHelper.getValueInMeters(dtflElement);
                
                int laneCntLocal = laneElements.size();
                laneCount = laneCntLocal;
                // All three output arrays get one row per configured lane, which keeps them
                // index-aligned with each other and with laneElements.
                result = new Line2D[laneCntLocal][];      
                resultd= new Line2D[laneCntLocal][];      
                resultVisible= new boolean[laneCntLocal][];      
                // Running lateral offset: each lane starts where the previous one ended. With a
                // first-lane distance of 3.0 m and lane widths of 3.5 m, lane 0 spans 3.0 to 6.5 m
                // and lane 1 spans 6.5 to 10.0 m.
                distanceToFirstLaneOffset = distanceToFirstLane;
                EMeas = xmlReader.getXMLElements("/DALLETIA/Page/ImageInfo/EMea", true);
            }
            else
            {
                Element versionElement = getXMLElement(this.xmlDoc, "/DALLETIA/SystemInfo/SystemSummary");
                String systemTypeLocal = "-";
                String systemVersionLocal = "-";            
                if (versionElement != null)
                {
                    systemTypeLocal = versionElement.getAttributeValue("Type");
                    systemVersionLocal = versionElement.getAttributeValue("Version");
                }            
                systemType = systemTypeLocal;
                systemVersion = systemVersionLocal;
                laneElements = gsmdxml.getXMLElements(this.xmlDoc, "/DALLETIA/SystemInfo/Configuration/Lanes/Lane");
                
                Element offenceLaneElement = getXMLElement(this.xmlDoc, "/DALLETIA/Page/ImageInfo/EMea/Lane");
                String offenceLaneNumberStr = (offenceLaneElement == null ? "" : offenceLaneElement.getText());
                offenceLaneNumber = JGSMDHString.toInteger(offenceLaneNumberStr, -1);    
                
                Element dtflElement = getXMLElement(this.xmlDoc, "/DALLETIA/SystemInfo/Configuration/RT4/Tracking/DistanceToFirstLane");
                distanceToFirstLane = OVHelper.getValueInMeters(dtflElement);
                
                int laneCntLocal = laneElements.size();
                laneCount = laneCntLocal;
                result = new Line2D[laneCntLocal][];      
                resultd= new Line2D[laneCntLocal][];      
                resultVisible= new boolean[laneCntLocal][];      
                distanceToFirstLaneOffset = distanceToFirstLane;
                EMeas = gsmdxml.getXMLElements(this.xmlDoc, "/DALLETIA/Page/ImageInfo/EMea");                
            }
        }
            
        Comparator<OVPoint3DExt> svlComparator = new Comparator<OVPoint3DExt>() {

            @Override
            public int compare(OVPoint3DExt t, OVPoint3DExt t1)
            {
                // Nulls sort after non-null entries.
                if (t == null)
                {
                    return (t1 == null) ? 0 : +1;
                }
                if (t1 == null)
                {
                    return -1;
                }            
                
                /* First offense direction : approaching, then receding */
                int res = t.getDirection().compareToIgnoreCase(t1.getDirection());
                if (res == 0)
                {
                    /* then by x: descending for approaching, ascending otherwise */
                    if (t.getDirection().equalsIgnoreCase("approaching")) res = JGSMDHMath.compare(t1.getX(),t.getX());
                    else res = JGSMDHMath.compare(t.getX(),t1.getX());
                }                
                /* then by y */
                if (res == 0) res = JGSMDHMath.compare(t.getY(),t1.getY());
                /* then lane number */
                if (res == 0) res = JGSMDHMath.compare(t.getLane(),t1.getLane());

                /* then direction again */
                if (res == 0) res = t.getDirection().compareToIgnoreCase(t1.getDirection());
                
                // The TreeSet treats a result of 0 as a duplicate, so two measurements with the
                // same direction text ignoring case, X, Y and lane are stored once.
                return res;
            }
            
        };
        
        // Approaching measurements end up largest X first and the rest smallest X first, because
        // the comparator reverses the X order for approaching entries.
        TreeSet<OVPoint3DExt> sortedVehicleLocationsApp = new TreeSet<OVPoint3DExt>(svlComparator);            
        TreeSet<OVPoint3DExt> sortedVehicleLocationsRec = new TreeSet<OVPoint3DExt>(svlComparator);            
        for (final Element EMea : EMeas)
        {
            if (EMea == null)
            {
                continue;
            }
            
            Element XPosElement = EMea.getChild("XPos");
            Element YPosElement = EMea.getChild("YPos");
            Element directionElement = EMea.getChild("VDir");
            Element laneElement = EMea.getChild("Lane");

            // Positions are converted by OVHelper.getValueInMeters with cm passed as the extra
            // argument, and the results are used as meters alongside the configured distances.
            double XPos = OVHelper.getValueInMeters(XPosElement, "cm");
            double YPos = OVHelper.getValueInMeters(YPosElement, "cm");
            
            String direction = (directionElement == null ? "" : directionElement.getText());
            // A missing Lane element gives lane 1, and 1 is also the fallback passed for text
            // conversion.
            int lane = (laneElement == null ? 1 : JGSMDHString.toInteger(laneElement.getText(), 1));
            OVPoint3DExt ovPoint3DExt = new OVPoint3DExt(XPos, YPos, 0, direction, lane);
            // Only text equal to Approaching, ignoring case, goes to the approaching set.
            // Everything else, including a missing VDir, goes to the receding set, and both
            // branches below add it.
            if (direction.equalsIgnoreCase("Approaching"))
            {
                sortedVehicleLocationsApp.add(ovPoint3DExt);    
            }
            else 
            {
                if (!(sortedVehicleLocationsRec.contains(ovPoint3DExt)) && systemType.equalsIgnoreCase("belgium") && systemVersion.equals("1.3")) // Belgium system version 1.3
                {                    
                    sortedVehicleLocationsRec.add(ovPoint3DExt); 
                }                
                else
                {            
                    sortedVehicleLocationsRec.add(ovPoint3DExt);
                }    
            }
        }
            
        // convert sorted set to array
        final OVPoint3DExt[] vehicleLocationsApp = new OVPoint3DExt[sortedVehicleLocationsApp.size()];
        // TreeSet.toArray fills the arrays in sorted order, so index ll in the Belgium 1.3 branch
        // below picks the ll-th position in that order.
        sortedVehicleLocationsApp.toArray(vehicleLocationsApp);
        final OVPoint3DExt[] vehicleLocationsRec = new OVPoint3DExt[sortedVehicleLocationsRec.size()];
        sortedVehicleLocationsRec.toArray(vehicleLocationsRec);        

        
        // Loop through all lanes
        for (int theLane = 0; theLane < laneCount; theLane++)
        {
            // laneNumberStr is spliced into each XPath below, so each lookup selects this lane's
            // configuration by its Number attribute.
            String laneNumberStr = laneElements.get(theLane).getAttributeValue("Number");
            int laneNumber = JGSMDHString.toInteger(laneNumberStr, -1);
            // When both this lane's Number and the offence lane fall back to -1, they match and
            // the lane counts as visible.
            boolean laneVisible = (laneNumber == offenceLaneNumber);

            final ArrayList<Element> LanesIntervalDistanceElements;
            final ArrayList<Element> LanesIntervalTimeElements;
            final ArrayList<Element> RT4LaneDetectionLineElements;
            final int laneLineCount;
            final Element RT4LaneWidthElement;
            
            if (xmlReader != null)
            {
                LanesIntervalDistanceElements = xmlReader.getXMLElements("/DALLETIA/SystemInfo/Configuration/Lanes[@Instance=\"0\"]/Lane[@Number=\"" + laneNumberStr + "\"]/IntervalDistance", true);
                LanesIntervalTimeElements = xmlReader.getXMLElements("/DALLETIA/SystemInfo/Configuration/Lanes[@Instance=\"0\"]/Lane[@Number=\"" + laneNumberStr + "\"]/IntervalTime", true);
                RT4LaneDetectionLineElements = xmlReader.getXMLElements("/DALLETIA/SystemInfo/Configuration/RT4/Tracking/Lane[@Number=\"" + laneNumberStr + "\"]/DetectionLine", true);
                laneLineCount = RT4LaneDetectionLineElements.size();
                RT4LaneWidthElement = xmlReader.getXMLElement("/DALLETIA/SystemInfo/Configuration/RT4/Tracking/Lane[@Number=\"" + laneNumberStr + "\"]/Width", true);
            }
            else
            {
                LanesIntervalDistanceElements = gsmdxml.getXMLElements(this.xmlDoc, "/DALLETIA/SystemInfo/Configuration/Lanes[@Instance=\"0\"]/Lane[@Number=\"" + laneNumberStr + "\"]/IntervalDistance");
                LanesIntervalTimeElements = gsmdxml.getXMLElements(this.xmlDoc, "/DALLETIA/SystemInfo/Configuration/Lanes[@Instance=\"0\"]/Lane[@Number=\"" + laneNumberStr + "\"]/IntervalTime");
                RT4LaneDetectionLineElements = gsmdxml.getXMLElements(this.xmlDoc, "/DALLETIA/SystemInfo/Configuration/RT4/Tracking/Lane[@Number=\"" + laneNumberStr + "\"]/DetectionLine");
                laneLineCount = RT4LaneDetectionLineElements.size();
                RT4LaneWidthElement = getXMLElement(this.xmlDoc, "/DALLETIA/SystemInfo/Configuration/RT4/Tracking/Lane[@Number=\"" + laneNumberStr + "\"]/Width");
            }                        

            // The same width sets each line's span across the lane and, after the lane is done,
            // advances distanceToFirstLaneOffset.
            double laneWidth = OVHelper.getValueInMeters(RT4LaneWidthElement);
            
            if (laneVisible)
            {
                // Distances the comparator deems equal are kept once, and values of 0 or less are
                // left out, so laneLineCount2 can be smaller than laneLineCount. The visibility
                // scans below rely on the order this set returns.
                TreeSet<Double> sortedDetectionLineDistances2 = new TreeSet<Double>(new JGSMDDoubleComparator());            

                /* Get all detectionlines for this lane */
                for (int ll = 0; ll < laneLineCount; ll++)
                {
                    String lineNumber = RT4LaneDetectionLineElements.get(ll).getAttributeValue("Number");

                    Element RT4LaneDetectionLineDistanceElement;

                    if (xmlReader != null)
                    {
                        RT4LaneDetectionLineDistanceElement = xmlReader.getXMLElement("/DALLETIA/SystemInfo/Configuration/RT4/Tracking/Lane[@Number=\"" + laneNumberStr + "\"]/DetectionLine[@Number=\"" + lineNumber + "\"]/Distance", true);
                    }
                    else
                    {                    
                        RT4LaneDetectionLineDistanceElement = getXMLElement(this.xmlDoc, "/DALLETIA/SystemInfo/Configuration/RT4/Tracking/Lane[@Number=\"" + laneNumberStr + "\"]/DetectionLine[@Number=\"" + lineNumber + "\"]/Distance");
                    }

                    double detectionLineDistance = OVHelper.getValueInMeters(RT4LaneDetectionLineDistanceElement);
                    if (detectionLineDistance > 0)
                    {
                        sortedDetectionLineDistances2.add(detectionLineDistance);
                    }
                }

                
                int laneLineCount2 = sortedDetectionLineDistances2.size();
                
                // The array is sized to the full line count. When values were dropped, the tail
                // stays null, and the visibility loops below skip those entries.
                Double[] detectionLineDistances = new Double[laneLineCount];
                sortedDetectionLineDistances2.toArray(detectionLineDistances);
                result[theLane] = new Line2D[laneLineCount];
                resultd[theLane] = new Line2D[laneLineCount];
                resultVisible[theLane] = new boolean[laneLineCount];
                // Only the filled entries are projected; the null tail slots keep null lines.
                for (int ll = 0; ll < laneLineCount2; ll++)
                {
                    double detectionLineDistance = detectionLineDistances[ll];
                    
                    OVPoint3D[] trigger3D = new OVPoint3D[2];
                    
                    // For a Belgium system at version 1.3, the configured distance is replaced by
                    // the X of the ll-th vehicle measurement. It is taken from the approaching
                    // list when that list is not empty, and otherwise from the receding list.
                    if (systemType.equalsIgnoreCase("belgium") && systemVersion.equals("1.3")) // Belgium system version 1.3
                    {
                        if ((vehicleLocationsApp.length > 0 && ll >= vehicleLocationsApp.length) || (vehicleLocationsRec.length > 0 && ll >= vehicleLocationsRec.length)) break; // more detection lines than offence details
                        
                        if (vehicleLocationsApp.length > 0)
                        {
                            detectionLineDistance = vehicleLocationsApp[ll].getX();
                        }                            
                        else                            
                        {
                            detectionLineDistance = vehicleLocationsRec[ll].getX();
                        }
                    }
                    
                    // Both endpoints use the line's distance as X and span the lane across Y, from
                    // its near edge to near edge plus width; Z is 0.
                    trigger3D[0] = new OVPoint3D(detectionLineDistance, distanceToFirstLaneOffset, 0);
                    trigger3D[1] = new OVPoint3D(detectionLineDistance, distanceToFirstLaneOffset + laneWidth, 0);

                    // The projection result is used only when it has at least two points;
                    // otherwise the slot is left null.
                    Point2D[] trigger2D = OVHelper.transform3Dto2D(trigger3D, gCameraInfo);
                    resultVisible[theLane][ll] = false; 
                    String ff = "1.3";
                    
                    if (systemType.equalsIgnoreCase("belgium") && systemVersion.equals("1.3")) // Belgium system version 1.3
                    {         
                        // In the Belgium 1.3 branch, the first measurement becomes the plain line
                        // and the second the shifted line, both in slot 0; no interval or 10%
                        // lines are built.
                        if (ll == 0)  result[theLane][0] = ((trigger2D.length < 2) ? null : new Line2D.Double(trigger2D[0], trigger2D[1]));
                        if (ll == 1)  resultd[theLane][0] = ((trigger2D.length < 2) ? null : new Line2D.Double(trigger2D[0], trigger2D[1]));
                    }
                    else
                    {
                        result[theLane][ll] = ((trigger2D.length < 2) ? null : new Line2D.Double(trigger2D[0], trigger2D[1]));
                        // Only the first entry gets the shifted line and the 10% markings.
                        if (ll < 1)
                        {                            
                            OVPoint3D[] triggerd3D = new OVPoint3D[2];

                            OVPoint3D[] trigger10percentd3D = new OVPoint3D[2];
                            OVPoint3D[] triggerMinus10percentd3D = new OVPoint3D[2];
                            
                            // Interval shift in meters, starting from IntervalDistance when
                            // present and from 0 otherwise.
                            double LanesIntervalDistanceElementValue = 0;
                            if (LanesIntervalDistanceElements.size() > 0)
                            {
                                LanesIntervalDistanceElementValue = OVHelper.getValueInMeters(LanesIntervalDistanceElements.get(0),"cm");
                            }

                            if (LanesIntervalTimeElements.size() > 0)
                            {
                                // IntervalTime text is parsed as whole milliseconds and turned
                                // into seconds.
                                double LanesIntervalTimeElementValue = Integer.parseInt(LanesIntervalTimeElements.get(0).getText().trim()) / 1000.0;
                                double triggerLineSpeedinKmH = getTriggerlineSpeedinKmH();

                                if (triggerLineSpeedinKmH > 0)
                                {
                                    // Distance covered in that time at the trigger speed: km/h
                                    // divided by 3600/t gives km, and times 1000 gives meters.
                                    // Example: 50 km/h and 500 ms give 50 / 7200 = 0.006944 km, so
                                    // 6.94 m is added.
                                    double LanesIntervalTimeConvertedToDistance = (((double) triggerLineSpeedinKmH / (3600 / LanesIntervalTimeElementValue)));
                                    LanesIntervalDistanceElementValue += LanesIntervalTimeConvertedToDistance * 1000;
                                }
                                else
                                {
                                    // With no usable speed the whole shift becomes 0, discarding
                                    // any IntervalDistance too, so the shifted line coincides with
                                    // the plain line.
                                    LanesIntervalDistanceElementValue = 0;
                                }
                            }

                            // For a lane with an approaching vehicle, the shift points toward
                            // smaller X.
                            if (isLaneApproaching(laneNumber, sortedVehicleLocationsApp))
                            {
                                LanesIntervalDistanceElementValue = -LanesIntervalDistanceElementValue;
                            }
                            
                            // Example: a line at 20 m with a 6.94 m shift gives the shifted line
                            // at 26.94 m; negated for approaching, it sits at 13.06 m.
                            triggerd3D[0] = new OVPoint3D(detectionLineDistance + LanesIntervalDistanceElementValue, distanceToFirstLaneOffset, 0);
                            triggerd3D[1] = new OVPoint3D(detectionLineDistance + LanesIntervalDistanceElementValue, distanceToFirstLaneOffset + laneWidth, 0);
                            
                            Point2D[] triggerd2D = OVHelper.transform3Dto2D(triggerd3D, gCameraInfo);
                            
                            resultd[theLane][ll] = ((triggerd2D.length < 2) ? null : new Line2D.Double(triggerd2D[0], triggerd2D[1]));
                            
                            // The markings sit 10% of the shift beyond and before the shifted
                            // line, so with a 6.94 m shift at 26.94 m they land at 27.63 m and
                            // 26.25 m. A negative shift also negates x10percent, so the pair swaps
                            // sides.
                            double x10percent = LanesIntervalDistanceElementValue * 0.1d;
                            trigger10percentd3D[0] = new OVPoint3D(detectionLineDistance + LanesIntervalDistanceElementValue + x10percent, distanceToFirstLaneOffset, 0);
                            trigger10percentd3D[1] = new OVPoint3D(detectionLineDistance + LanesIntervalDistanceElementValue + x10percent, distanceToFirstLaneOffset + laneWidth, 0);
                            Point2D[] trigger10percentd2D = OVHelper.transform3Dto2D(trigger10percentd3D, gCameraInfo);                            
                            triggerMinus10percentd3D[0] = new OVPoint3D(detectionLineDistance + LanesIntervalDistanceElementValue - x10percent, distanceToFirstLaneOffset, 0);
                            triggerMinus10percentd3D[1] = new OVPoint3D(detectionLineDistance + LanesIntervalDistanceElementValue - x10percent, distanceToFirstLaneOffset + laneWidth, 0);
                            Point2D[] triggerMLinus10percentd2D = OVHelper.transform3Dto2D(triggerMinus10percentd3D, gCameraInfo);
                            

                            // These fields are shared rather than kept per lane. They change only
                            // when the projection gives exactly two points; otherwise the previous
                            // pair stays.
                            if (trigger10percentd2D.length == 2)
                            {
                                this.triggerline10percent = new Line2D.Double(trigger10percentd2D[0], trigger10percentd2D[1]);
                                this.triggerlineMinus10percent = new Line2D.Double(triggerMLinus10percentd2D[0], triggerMLinus10percentd2D[1]);
                            }
                        }
                    }
                }
                
                // For each approaching vehicle in this lane, the first line in array order at or
                // beyond its X is marked, and the scan stops there. Example: lines at 10, 20 and
                // 30 m and a vehicle at 15 m mark the 20 m line. In Belgium 1.3, slot 0 is marked
                // instead and visCnt is not counted.
                int visCnt = 0;
                for (OVPoint3DExt vehiclePos : vehicleLocationsApp)
                {
                    if (vehiclePos.getLane() == laneNumber)
                    {
                        for (int ll = 0; ll < laneLineCount; ll++)
                        {
                            if (systemType.equalsIgnoreCase("belgium") && systemVersion.equals("1.3")) // Belgium system version 1.3
                            {
                                resultVisible[theLane][0] = true;
                            }
                            else
                            {   
                                if (detectionLineDistances[ll] != null && detectionLineDistances[ll] >= vehiclePos.getX()) /* more or equal, we need */
                                {
                                    resultVisible[theLane][ll] = true;
                                    visCnt++;
                                    break;
                                }
                            }
                        }
                    }
                }
                /* For approaching, if fewer than two are found, also show the line after the first visible one */
                if (visCnt < 2)
                {
                    // Marks the line right after the first visible slot, so in the example the 30
                    // m line is also marked. When the last slot is the first visible one, nothing
                    // more is marked.
                    boolean lastVisible = false;
                    for (int ll = 0; ll < laneLineCount; ll++)
                    {
                        if (lastVisible)
                        {
                            resultVisible[theLane][ll] = true;
                            visCnt++;
                            break;
                        }
                        lastVisible = resultVisible[theLane][ll];
                    }
                }
                
                // The count starts again for receding vehicles, but the marks set by the
                // approaching pass stay in the same row and affect the fallback below.
                visCnt = 0;
                for (OVPoint3DExt vehiclePos : vehicleLocationsRec)
                {
                    if (vehiclePos.getLane() == laneNumber)
                    {                        
                        if (!((systemType.equalsIgnoreCase("belgium") && systemVersion.equals("1.3")))) // Belgium system version 1.3
                        {
                            // Scans the filled entries from the end and marks the last line at or
                            // before the vehicle's X. Example: lines at 10, 20 and 30 m and a
                            // vehicle at 25 m mark the 20 m line.
                            for (int ll = laneLineCount2 - 1; ll >= 0; ll--)
                            {
                                if (detectionLineDistances[ll] <= vehiclePos.getX()) /* less or equal, we need */
                                {
                                    resultVisible[theLane][ll] = true;
                                    visCnt++;
                                    break;
                                }
                            }                                            
                        }
                        else
                        {
                            resultVisible[theLane][0] = true; // first detection line
                        }
                    }
                }
                /* For receding, if fewer than two are found, also show the line before the last visible one */
                if (visCnt < 2)
                {
                    // Scanning from the end, the slot just before the highest visible one is
                    // marked, so in the example the 10 m line joins the 20 m line. Null tail slots
                    // are false, so they are passed over.
                    boolean lastVisible = false;
                    for (int ll = laneLineCount - 1; ll >= 0; ll--)
                    {
                        if (lastVisible)
                        {
                            resultVisible[theLane][ll] = true;
                            visCnt++;
                            break;
                        }
                        lastVisible = resultVisible[theLane][ll];
                    }
                }
                
            }
            else
            {
                /* Other lanes: compute all lines, none of them visible */
                result[theLane] = new Line2D[laneLineCount];
                // Unlike the visible branch, distances here are projected in configuration order
                // and values of 0 or less are kept. The shifted-line row for this lane stays null.
                resultVisible[theLane] = new boolean[laneLineCount];
                for (int ll = 0; ll < laneLineCount; ll++)
                {
                    String lineNumber = RT4LaneDetectionLineElements.get(ll).getAttributeValue("Number");

                    Element RT4LaneDetectionLineDistanceElement;

                    if (xmlReader != null)
                    {                    
                        RT4LaneDetectionLineDistanceElement = xmlReader.getXMLElement("/DALLETIA/SystemInfo/Configuration/RT4/Tracking/Lane[@Number=\"" + laneNumberStr + "\"]/DetectionLine[@Number=\"" + lineNumber + "\"]/Distance", true);
                    }
                    else
                    {                    
                        RT4LaneDetectionLineDistanceElement = getXMLElement(this.xmlDoc, "/DALLETIA/SystemInfo/Configuration/RT4/Tracking/Lane[@Number=\"" + laneNumberStr + "\"]/DetectionLine[@Number=\"" + lineNumber + "\"]/Distance");
                    }
                    
                    double detectionLineDistance = OVHelper.getValueInMeters(RT4LaneDetectionLineDistanceElement);

                    OVPoint3D[] trigger3D = new OVPoint3D[2];
                    trigger3D[0] = new OVPoint3D(detectionLineDistance, distanceToFirstLaneOffset, 0);
                    trigger3D[1] = new OVPoint3D(detectionLineDistance, distanceToFirstLaneOffset + laneWidth, 0);

                    Point2D[] trigger2D = OVHelper.transform3Dto2D(trigger3D, gCameraInfo);
                    result[theLane][ll] = ((trigger2D.length < 2) ? null : new Line2D.Double(trigger2D[0], trigger2D[1]));
                    resultVisible[theLane][ll] = false;
                }
            }
            // Moves the lateral start to this lane's far edge for the next lane, for visible and
            // hidden lanes alike.
            distanceToFirstLaneOffset += laneWidth;
        }
        
        // The three fields are assigned together, only after every lane has been built.
        this.gTriggerLines = result;
        this.gTriggerDLines = resultd;
        this.gTriggerLinesVisible = resultVisible;
    }
        
    /**
     * Nothing is cached from properties; paint reads triggerlineType on each call, so a change
     * shows at the next repaint.
     */
    @Override
    public void propertyUpdated(String property)
    {
    }
    
    @Override
    public void xmlUpdated()
    {
        OfflineViewerInterface vviewer = getViewer();
        
        final GSMDXMLReader xml = vviewer == null ? null : vviewer.getXMLReader();
        // Without a viewer, the camera info is built for a 5120 by 3840 image with no databar.
        final Dimension fullImageDims = ((vviewer == null) ? new Dimension(5120, 3840) : vviewer.getHighResImageDimensions());
        final int fullImageDBHeight = ((vviewer == null) ? 0 : vviewer.getHighResDatabarHeight());
        
        gCameraInfo = OVHelper.createCameraInfo(xml, this.xmlDoc, fullImageDims, fullImageDBHeight);

        // update must come after the camera info is built, since every projection it makes uses
        // gCameraInfo.
        update();
    }

    /**
     * Every page index is reported as having an overlay; paint itself decides what to draw for
     * each page.
     */
    @Override
    public boolean hasOverlay(int index)
    {
        return true;
    }

    @Override
    public boolean isEnabled()
    {
        return true;
    }
    
    /**
     * Only the main lines are emptied; the shifted lines, the 10% lines and the visibility table
     * keep their values.
     */
    @Override
    public void clear()
    {
        gTriggerLines = new Line2D[0][];
    }

    @Override
    public void languageChanged()
    {
        updateTexts();
    }
    
    public void updateTexts()
    {
        getViewer();
    }
    
    @Override
    public int[] getVersion()
    {
        return gVersion;
    }

    /**
     * The 8 bit, which getType also returns, selects the overlay description; any type without it
     * gets the general description.
     */
    @Override
    public GSMDTextInfo getDescription(int type)
    {
        if ((type & 8) == 8)
        {
            return (gTextOverlayDescription);
        }
        
        return (gTextDescription);
    }

    @Override
    public String getName()
    {
        return("TriggerLines");
    }

    @Override
    public int getType()
    {
        return(8);
    }

    @Override
    public int getPaintableArea()
    {
        return(AREA_IMAGE);
    }

}
