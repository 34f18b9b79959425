package nl.dalletia.haarlemtools.jgsmedia.files;

/****
 * 
 * This is the GSMDXMLParsingListener Interface which is implemented by objects that
 * need to be notified by a GSMDXMLReader in order to dynamically update their
 * contents upon file parsing.
 * 
 *
 */
public interface GSMDXMLParsingListener {
	
	/**
	 * 
	 * This function is called when the XML file tree had updated, once parsing begins or ended.
	 * 
	 */
	public void XMLUpdate();
	
	/**
	 * 
	 * This function is called after the file tree had been parsed and constructed.
	 * 
	 */
	public void XMLReady();
	
	/**
	 * 
	 * This function is called if the file tree failed to parse or construct.
	 * 
	 */
	public void XMLFailed();
}
