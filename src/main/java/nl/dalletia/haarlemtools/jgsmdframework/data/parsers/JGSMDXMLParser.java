package nl.dalletia.haarlemtools.jgsmdframework.data.parsers;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDError;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXML;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLParsingListener;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * A parser for XML text with an optional XSLT and a styled (HTML) rendering and preview. The
 * parsing, transforming and styling are GSMDXML's, which works on its own thread: each call here
 * waits until it is done, so the results are there when the call returns.
 */
public class JGSMDXMLParser extends JGSMDParser {

	private final GSMDXML gXML = new GSMDXML();
	private String gText = "";
	private int gPreviewLength = 20;
	/**
	 * Counted down when GSMDXML has finished the work last asked of it.
	 */
	private volatile CountDownLatch gDone = null;

	public JGSMDXMLParser() {
		// Ready and failed both release a waiting call, so a failed parse does not keep it
		// waiting. Updates do not release it.
		gXML.addXMLParsingListener(new GSMDXMLParsingListener() {
			@Override
			public void XMLUpdate() {}

			@Override
			public void XMLReady() {
				done();
			}

			@Override
			public void XMLFailed() {
				done();
			}
		});
	}

	private void done() {
		// The field is read once, since the next await may replace it while this runs on GSMDXML's
		// thread.
		CountDownLatch done = gDone;
		if (done != null)
			done.countDown();
	}

	/**
	 * Runs the change and, when it starts work on GSMDXML's thread, waits for that work.
	 */
	private void await(Runnable change, boolean starts) {
		// The latch is made before the change starts, so a finish that comes at once is not lost,
		// and a finish left over from earlier work does not release this wait.
		gDone = new CountDownLatch(1);
		change.run();
		if (starts) {
			try {
				// There is no time limit: the call returns only after XMLReady or XMLFailed, or on
				// an interrupt.
				gDone.await();
			} catch (InterruptedException ex) {
				// The interrupt flag is set again, and the caller goes on with whatever state
				// GSMDXML has at that point.
				Thread.currentThread().interrupt();
			}
		}
	}

	@Override
	protected boolean parse(String inText) {
		// null is stored as empty text, so getText never gives null.
		gText = inText == null ? "" : inText;
		await(() -> gXML.setXML(gText, gPreviewLength), true);
		if (gXML.getErrorType() != GSMDXML.ERROR_NONE) {
			addError(new JGSMDError(this, "parse", "Cannot parse the XML", gXML.getError()));
			return false;
		}
		return true;
	}

	@Override
	public String getText() {
		return gText;
	}

	@Override
	public boolean saveToStream(OutputStream ostr, String inEncoding) {
		// Closing the writer also closes the caller's stream. An unknown encoding throws an
		// IOException and ends up here.
		try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(ostr, inEncoding))) {
			writer.write(gText);
		} catch (IOException ex) {
			addError(new JGSMDError(this, "saveToStream", "Cannot write to output stream", ex));
			return false;
		}
		return true;
	}

	@Override
	public void clear() {
		// Clearing parses empty text and waits for GSMDXML like any parse.
		parse("");
	}

	/**
	 * Sets the stylesheet (null for none) and renders the XML through it again; false when the
	 * stylesheet cannot be read or the XML not transformed.
	 */
	public boolean setXSLT(File value) {
		Throwable error = gXML.setXSLT(value);
		if (error != null) {
			addError(new JGSMDError(this, "setXSLT", "Cannot use the stylesheet", error));
			return false;
		}
		// The stylesheet takes effect when the XML is parsed again, so the stored text is parsed
		// anew.
		return parse(gText);
	}

	/**
	 * Sets the stylesheet read from the stream, as setXSLT(File).
	 */
	public boolean setXSLT(InputStream value) {
		try {
			// The stream is copied to a temporary file, since setXSLT(File) reads from a file. The
			// file is deleted when the JVM exits.
			File file = File.createTempFile("xslt", ".xsl");
			file.deleteOnExit();
			// The stream is read to its end and not closed here.
			Files.copy(value, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return setXSLT(file);
		} catch (IOException ex) {
			addError(new JGSMDError(this, "setXSLT", "Cannot read the stylesheet", ex));
			return false;
		}
	}

	/**
	 * The XML text as it was read; getXMLRoot and the styled XML give it after the stylesheet.
	 */
	public String getXML() {
		return gXML.getXML();
	}

	public String getXMLPreview() {
		return gXML.getXMLPreview();
	}

	public String getStyledXML() {
		return gXML.getStyledXML();
	}

	public String getStyledXMLPreview() {
		return gXML.getStyledXMLPreview();
	}

	public Element getXMLRoot() {
		return gXML.getXMLRoot();
	}

	public Object getXMLElementOrAttribute(String xpath) {
		return gXML.getXMLElementOrAttribute(xpath);
	}

	public Element getXMLElement(String xpath) {
		return gXML.getXMLElement(xpath);
	}

	public Attribute getXMLAttribute(String xpath) {
		return gXML.getXMLAttribute(xpath);
	}

	public ArrayList<Object> getXMLElementsAndAttributes(String xpath) {
		return gXML.getXMLElementsAndAttributes(xpath);
	}

	public ArrayList<Element> getXMLElements(String xpath) {
		return gXML.getXMLElements(xpath);
	}

	public ArrayList<Attribute> getXMLAttributes(String xpath) {
		return gXML.getXMLAttributes(xpath);
	}

	public Color getTagColor() {
		return gXML.getTagColor();
	}

	public void setTagColor(Color value) {
		// The wait is entered only when a document is loaded and the color object differs. An
		// equal Color that is another object counts as a change.
		await(() -> gXML.setTagColor(value), gXML.getXMLDoc() != null && gXML.getTagColor() != value);
	}

	public Color getValueColor() {
		return gXML.getValueColor();
	}

	public void setValueColor(Color value) {
		await(() -> gXML.setValueColor(value), gXML.getXMLDoc() != null && gXML.getValueColor() != value);
	}

	public Color getParamNameColor() {
		return gXML.getParamNameColor();
	}

	public void setParamNameColor(Color value) {
		await(() -> gXML.setParamNameColor(value), gXML.getXMLDoc() != null && gXML.getParamNameColor() != value);
	}

	public Color getParamValueColor() {
		return gXML.getParamValueColor();
	}

	public void setParamValueColor(Color value) {
		await(() -> gXML.setParamValueColor(value), gXML.getXMLDoc() != null && gXML.getParamValueColor() != value);
	}

	public int getPreviewLength() {
		return gPreviewLength;
	}

	/**
	 * The number of lines the previews keep; the XML is rendered again with it.
	 */
	public void setPreviewLength(int value) {
		gPreviewLength = value;
		// The new length is used at once, because the stored text is parsed again.
		parse(gText);
	}
}
