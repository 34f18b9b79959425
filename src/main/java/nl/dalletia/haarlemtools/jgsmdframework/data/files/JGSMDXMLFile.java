/*
 * Binds an XML document stored in one file to JGSMDFile's load and save cycle. All queries and
 * settings are forwarded to one JGSMDXMLParser that holds the parsed JDOM content. The file is
 * read and written as UTF-8, and clearData empties the parser before each load. Element and
 * attribute lookups take XPath strings.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.files;

import java.awt.Color;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import nl.dalletia.haarlemtools.jgsmdframework.data.parsers.JGSMDXMLParser;

import org.jdom.Attribute;
import org.jdom.Element;

public class JGSMDXMLFile extends JGSMDFile {

	/**
	 * One parser for this object's whole life; clearData empties it rather than replacing it.
	 */
	private final JGSMDXMLParser gParser = new JGSMDXMLParser();
	
	public JGSMDXMLFile(File file) {
		super(file);
	}
	
	@Override
	protected boolean loadData() {
		return gParser.loadFromFile(getFile(), "UTF-8");
	}
	
	@Override
	protected boolean saveData() {
		return gParser.saveToFile(getFile(), "UTF-8");
	}
	
	@Override
	protected void clearData() {
		gParser.clear();
	}
	
	/**
	 * The style sheet can come from a file or a stream; either way it is stored in the parser, and
	 * the parser's result is returned.
	 */
	public boolean setXSLT(File value) {
		return gParser.setXSLT(value);
	}
	
	public boolean setXSLT(InputStream value) {
		return gParser.setXSLT(value);
	}
	
	public String getXML() {
		return gParser.getXML();
	}
	
	public String getXMLPreview() {
		return gParser.getXMLPreview();
	}
	
	public String getStyledXML() {
		return gParser.getStyledXML();
	}

	public String getStyledXMLPreview() {
		return gParser.getStyledXMLPreview();
	}

	public Element getXMLRoot() {
		return gParser.getXMLRoot();
	}
	
	/**
	 * Returns Object because one XPath may select either an element or an attribute, so callers
	 * check the runtime type before casting.
	 */
	public Object getXMLElementOrAttribute(String xpath) {
		return gParser.getXMLElementOrAttribute(xpath);
	}
	
	public Element getXMLElement(String xpath) {
		return gParser.getXMLElement(xpath);
	}
	
	public Attribute getXMLAttribute(String xpath) {
		return gParser.getXMLAttribute(xpath);
	}
	
	/**
	 * The list forms mirror the single-result forms for XPaths that select several nodes.
	 */
	public ArrayList<Object> getXMLElementsAndAttributes(String xpath) {
		return gParser.getXMLElementsAndAttributes(xpath);
	}
	
	public ArrayList<Element> getXMLElements(String xpath) {
		return gParser.getXMLElements(xpath);
	}
	
	public ArrayList<Attribute> getXMLAttributes(String xpath) {
		return gParser.getXMLAttributes(xpath);
	}
	
	/**
	 * The colour and preview settings live only in the parser; setting them does not call
	 * setEdited.
	 */
	public Color getTagColor() {
		return gParser.getTagColor();
	}

	public void setTagColor(Color value) {
		gParser.setTagColor(value);
	}

	public Color getValueColor() {
		return gParser.getValueColor(); 
	}

	public void setValueColor(Color value) {
		gParser.setValueColor(value);
	}

	public Color getParamNameColor() {
		return gParser.getParamNameColor();
	}

	public void setParamNameColor(Color value) {
		gParser.setParamNameColor(value);
	}

	public Color getParamValueColor() {
		return gParser.getParamValueColor();
	}

	public void setParamValueColor(Color value) {
		gParser.setParamValueColor(value);
	}

	public int getPreviewLength() {
		return gParser.getPreviewLength();
	}

	public void setPreviewLength(int value) {
		gParser.setPreviewLength(value);
	}
	
}
