package nl.dalletia.haarlemtools.jgsmedia.files;

import java.awt.Color;
import java.util.ArrayList;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/****
 * 
 * This is the GSMDXMLReader Interface which is implemented by any file
 * reading library. This represents the functionality a library would need
 * to allow its XML header to be displayed.
 * 
 *
 */
public interface GSMDXMLReader {
	
	/**
	 * 
	 * Returns the current XML document.
	 * 
	 * @return The XML {@link Document}
	 */
	public Document getXMLDoc();
	
	/**
	 * 
	 * Returns the current XML document in string form.
	 * 
	 * @return The XML {@link String}
	 */
	public String getXML();
	
	/**
	 * 
	 * Returns a preview of the current XML document in string form.
	 * 
	 * @return The XML File Preview {@link String}
	 */
	public String getXMLPreview();
	
	/**
	 * 
	 * Returns the current XML document in HTML styled formatting in string form.
	 * 
	 * @return The styled XML {@link String}
	 */
	public String getStyledXML();
	
	/**
	 * 
	 * Returns a preview of the current XML document in HTML styled formatting in string form.
	 * 
	 * @return The styled XML File Preview {@link String}
	 */
	public String getStyledXMLPreview();
	
	/**
	 * 
	 * Returns the current XML document's root element.
	 * 
	 * @return The XML document {@link Element} root.
	 * @see Element
	 */
	public Element getXMLRoot();
	
	/**
	 * 
	 * Returns the current XML document's root element.
	 * This function adds a strict parsing option.
	 * 
	 * @param strict If parsing should be strict
	 * @return The XML document {@link Element} root.
	 * @see Element
	 */
	public Element getXMLRoot(boolean strict);
	
	/**
	 * 
	 * Returns an XML element or attribute based on a path string.
	 * 
	 * @param path The XPath string to find.
	 * @return The XML {@link Object} of either an Element or an Attribute, or null if the path is invalid
	 */
	public Object getXMLElementOrAttribute(String path);
	
	/**
	 * 
	 * Returns an XML element or attribute based on a path string. This function adds a strict
	 * parsing option.
	 * 
	 * @param path The XPath string to find.
	 * @param strict If parsing should be strict.
	 * @return The XML {@link Object} of either an Element or an Attribute, or null if the path is invalid
	 */
	public Object getXMLElementOrAttribute(String path, boolean strict);
	
	/**
	 * 
	 * Returns an XML element based on a path string.
	 * 
	 * @param path The XPath string to find.
	 * @return The XML {@link Element}, or null if the path is invalid, or if the path string is actually an attribute.
	 */
	public Element getXMLElement(String path);
	
	/**
	 * 
	 * Returns an XML element based on a path string. This function adds a strict
	 * parsing option.
	 * 
	 * @param path The XPath string to find.
	 * @param strict If parsing should be strict.
	 * @return The XML {@link Element}, or null if the path is invalid, or if the path string is actually an attribute.
	 */
	public Element getXMLElement(String path, boolean strict);
	
	/**
	 * 
	 * Returns all XML elements matched by a path string in the given document.
	 * 
	 * @param doc The XML document to parse
	 * @param path The XPath string to find.
	 * @return All XML {@link Element}(s) matched in an {@link ArrayList}.
	 * @see ArrayList
	 */
	public ArrayList<Element> getXMLElements(Document doc, String path);
	
	/**
	 * 
	 * Returns an XML attribute based on a path string.
	 * 
	 * @param path The XPath string to find.
	 * @return The XML {@link Attribute}, or null if the path is invalid, or if the path string is actually an element.
	 */
	public Attribute getXMLAttribute(String path);
	
	/**
	 * 
	 * Returns an XML attribute based on a path string. This function adds a strict
	 * parsing option.
	 * 
	 * @param path The XPath string to find.
	 * @param strict If parsing should be strict.
	 * @return The XML {@link Attribute}, or null if the path is invalid, or if the path string is actually an element.
	 */
	public Attribute getXMLAttribute(String path, boolean strict);
	
	/**
	 * 
	 * Returns all XML Objects (Either Element or Attribute) matched by
	 * a path string.
	 * 
	 * @param path The XPath string to find.
	 * @return An array of XML {@link Object}s. This array is empty if the path encountered either no Elements or Attributes.
	 */
	public ArrayList<Object> getXMLElementsAndAttributes(String path);
	
	/**
	 * 
	 * Returns all XML Objects (Either Element or Attribute) matched by
	 * a path string. This function adds a strict parsing option.
	 * 
	 * @param path The XPath string to find.
	 * @param strict If parsing should be strict.
	 * @return An array of XML {@link Object}s. This array is empty if the path encountered either no Elements or Attributes.
	 */
	public ArrayList<Object> getXMLElementsAndAttributes(String path, boolean strict);
	
	/**
	 * 
	 * Returns all XML Elements matched by a path string.
	 * 
	 * @param path The XPath string to find.
	 * @return An array of XML {@link Element}s. This array is empty if the path encountered no Elements.
	 */
	public ArrayList<Element> getXMLElements(String path);
	
	/**
	 * 
	 * Returns all XML Elements matched by a path string. This function adds a strict
	 * parsing option.
	 * 
	 * @param path The XPath string to find.
	 * @param strict If parsing should be strict.
	 * @return An array of XML {@link Element}s. This array is empty if the path encountered no Elements.
	 */
	public ArrayList<Element> getXMLElements(String path, boolean strict);
	
	/**
	 * 
	 * Returns all XML Attributes matched by a path string.
	 * 
	 * @param path The XPath string to find.
	 * @return An array of XML {@link Attribute}s. This array is empty if the path encountered no Attributes.
	 */
	public ArrayList<Attribute> getXMLAttributes(String path);
	
	/**
	 * 
	 * Returns all XML Attributes matched by a path string. This function adds a strict
	 * parsing option.
	 * 
	 * @param path The XPath string to find.
	 * @param strict If parsing should be strict.
	 * @return An array of XML {@link Attribute}s. This array is empty if the path encountered no Attributes.
	 */
	public ArrayList<Attribute> getXMLAttributes(String path, boolean strict);
	
	/**
	 * 
	 * Returns the XML File error type.
	 * 
	 * @return The error code
	 */
	public int getErrorType();
	
	/**
	 * 
	 * Returns the XML File error. The error is null if there is no error.
	 * 
	 * @return The error
	 */
	public Exception getError();
	
	/**
	 * 
	 * Returns the last error made while using XPath parsing. The error is null if there is no error.
	 * 
	 * @return The error
	 */
	public Exception getXPathError();
	
	/**
	 * 
	 * Returns the color used to highlight XML tags when the current XML file is styled.
	 * 
	 * @return The color
	 * @see Color
	 */
	public Color getTagColor();
	
	/**
	 * 
	 * Returns the color used to highlight XML values when the current XML file is styled.
	 * 
	 * @return The color
	 * @see Color
	 */
	public Color getValueColor();
	
	/**
	 * 
	 * Returns the color used to highlight XML attribute names when the current XML file is styled.
	 * 
	 * @return The color
	 * @see Color
	 */
	public Color getParamNameColor();
	
	/**
	 * 
	 * Returns the color used to highlight XML attribute values when the current XML file is styled.
	 * 
	 * @return The color
	 * @see Color
	 */
	public Color getParamValueColor();
	
	/**
	 * 
	 * Adds an XML update listener to this class object
	 * 
	 * @param listener The listener to add
	 * @return True if the object was successfully added.
	 * @see GSMDXMLParsingListener
	 */
	public boolean addXMLParsingListener(GSMDXMLParsingListener listener);
	
	/**
	 * 
	 * Remove an XML update listener from this class's list.
	 * 
	 * @param listener The listener to remove
	 * @return True if the object was successfully removed.
	 * @see GSMDXMLParsingListener
	 */
	public boolean removeXMLParsingListener(GSMDXMLParsingListener listener);
}
