/*
 * Reads XML text from a file, a stream or a string and parses it with JDOM on a background thread.
 * When set, it runs the result through an XSLT, and a second stylesheet named in that output. It
 * renders the final document as colored HTML lines for display. Requests are serialized: each
 * setXML call fills one queued-thread slot, only one parse thread runs at a time, and updateXML
 * stores every outcome, starts the next queued thread, then tells listeners XMLReady or XMLFailed.
 * Afterwards callers query the stored documents through XPath helpers that choose the transformed
 * or the raw document, with the latest lookup failure kept apart from the parse error.
 */
package nl.dalletia.haarlemtools.jgsmedia.files;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.transform.XSLTransformException;
import org.jdom.transform.XSLTransformer;
import org.jdom.xpath.XPath;

/**
 * GSMDXML attempts to parse XML to a document
 * Checks whether document was correctly formatted
 * Offers functionality to apply an XSLT to the document and to format it to ilustrate
 * the original XML tags.
 */

public class GSMDXML {
    /**
     * Full text of the last completed request, stored only by updateXML; null after a null stream
     * or a null or empty string was passed to setXML.
     */
    private String gXML = "";
    /**
     * First previewLength lines of gXML, cut by firstLines.
     */
    private String gXMLPreview = "";
    /**
     * HTML rendering built by styleXML and linesToHTMLString, wrapped in html tags; an empty
     * string when parsing or a transform failed.
     */
    private String gStyledXML = "";
    /**
     * Same rendering limited to the first previewLength styled lines.
     */
    private String gStyledXMLPreview = "";
    private Exception gError = null;                    // Any error
    /**
     * Holds one of the ERROR_ constants; updateXML uses ERROR_NONE alone to choose between
     * XMLReady and XMLFailed.
     */
    private int gErrorType = 0;                         // The type of error
    /**
     * Cleared by most XPath helpers before their lookup, so it reflects only the latest query.
     */
    private Exception gXPathError = null;               // Any error during an XPath operation
    /**
     * Document handed to callers: the transformed one when an XSLT is set, otherwise the parsed
     * source.
     */
    private Document gXMLDoc = null;                    // Generated output
    /**
     * Document before the last transform; after a sub-transform with an Append element it is the
     * source plus its appended OfflineViewer element.
     */
    private Document gRawXMLDoc = null;                 // Generated output (raw)
    /**
     * Overwritten by every setXML call and also used by the restyling threads of the color
     * setters.
     */
    private int gPreviewLength = 20;
    /**
     * All four colors start as the same grey; setXML copies them into finals, so a parse uses the
     * colors in force when it was requested.
     */
    private Color gTagColor = new Color(102,102,102);
    private Color gValueColor = new Color(102,102,102);
    private Color gParamNameColor = new Color(102,102,102);
    private Color gParamValueColor = new Color(102,102,102);
    /**
     * Notified in insertion order; addXMLParsingListener refuses entries already present.
     */
    private final ArrayList<GSMDXMLParsingListener> gListeners = new ArrayList<>();
    /**
     * Thread currently parsing or restyling; null when idle, which lets the next request start at
     * once.
     */
    private Thread gParseThread = null;
    /**
     * At most one pending request; a newer request overwrites an older one that has not started,
     * so only the latest pending work runs.
     */
    private Thread gQueuedThread = null;
    /**
     * Set by the file overload so the stream overload it calls does not send XMLUpdate a second
     * time.
     */
    private boolean gXMLUpdateNotified = false;
    private XSLTransformer gTransformer = null;          //Set via SetXSLT();
    private XSLTransformer gSubTransformer = null;       //Set via setSubXSLT();
    /**
     * File behind gSubTransformer, compared in setSubXSLT so the same sub-stylesheet is not
     * compiled on every parse.
     */
    private File gSubXSLTFile = null;

    /**
     * Error codes stored in gErrorType; transform and styling failures are stored with the literal
     * 1, the same value as ERROR_PARSE.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_PARSE = 1;
    public static final int ERROR_IO = 2;
    public static final int ERROR_NOTFOUND = 3;
    public static final int ERROR_NULL = 4;
    public static final int ERROR_ENCODING = 5;

    /**
     * Named values set by setProperty and copied into Property entries of an Append element; key
     * matching follows GSMDStringComparator.
     */
    private final TreeMap<String, String> gProperties = new TreeMap<>(new GSMDStringComparator());

    /**
     * Returns the canonical path, falling back to the absolute path when resolving the file system
     * fails.
     */
    private String getFullPath(File f){
        String result;
        try {
            //Use getCanonicalPath() instead of getAbsolutePath() to remove "." and ".." in path.
            result = f.getCanonicalPath();
        } catch (IOException ex){
            result =f.getAbsolutePath();
        }
        return result;
    }

    /**
     * Compares full paths ignoring case, so two spellings of one path that differ only in letter
     * case count as the same file; two nulls also match.
     */
    private boolean isSameFile(File f1, File f2){
        if (f1 == null) {
            return f2 == null;
        } else {
            String p1 = getFullPath(f1);
            String p2 = getFullPath(f2);
            return p1.equalsIgnoreCase(p2);
        }
    }

    /**
     * Closes and ignores an IOException, since on these paths the read result already decides what
     * is reported.
     */
    private static void closeQuietly(Closeable c){
        try { c.close(); } catch (IOException ex) { }
    }

    public int getPreviewLength(){return gPreviewLength;}

    /**
     * Sends XMLUpdate itself and then passes an open stream to the stream overload, which sees the
     * flag and skips its own notification. A missing file is stored directly as ERROR_NOTFOUND on
     * the calling thread, without a parse thread.
     */
    public void setXML(final File value, final String charsetName, final int previewLength){
        //Notify listeners that the XML is about to change
        gXMLUpdateNotified = true;
        for(GSMDXMLParsingListener listener : gListeners){listener.XMLUpdate();}
        if ((value == null) || (!value.exists())){
            //return error: file does not exist
            gError = new FileNotFoundException(value == null ? "NULL" : value.getAbsolutePath() + " does not exist");
            gErrorType = ERROR_NOTFOUND;
        }else{
            try {
                // The stream is not closed here; the parse thread closes it once reading ends.
                FileInputStream stream = new FileInputStream(value);
                setXML(stream, charsetName, previewLength);
            } catch (FileNotFoundException ex){
                gError = ex;
                gErrorType = ERROR_NOTFOUND;
            }
            // The stream overload only queues work and returns, so the flag covers just the
            // synchronous notification step.
            gXMLUpdateNotified = false;
        }
    }

    /**
     * Reads the whole stream on a background thread with charsetName, then parses the text. A null
     * stream stores an empty result with no error on the calling thread, so listeners get
     * XMLReady.
     */
    public void setXML(final InputStream value, final String charsetName, final int previewLength){
        // Snapshot of the colors, so a color change after this call does not affect this parse.
        final Color tagColor = gTagColor;
        final Color valueColor = gValueColor;
        final Color paramNameColor = gParamNameColor;
        final Color paramValueColor = gParamValueColor;
        gPreviewLength = previewLength;
        //Notify listeners that the XML is about to change
        if (!gXMLUpdateNotified) {
            for(GSMDXMLParsingListener listener : gListeners){listener.XMLUpdate();}
        }
        if (value == null){
            updateXML(null, null, null,null,null,0);
        }else{
            final Thread queued = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (value == null){
                        parseXML("",tagColor,valueColor,paramNameColor,paramValueColor,previewLength);
                    } else {
                        int errorType = 0;
                        Exception error = null;
                        BufferedReader bufReader;
                        try {
                            // An unknown charset name closes the stream and stores ERROR_ENCODING;
                            // updateXML then starts any queued request before this thread ends.
                            bufReader= new BufferedReader(new InputStreamReader(value, charsetName));
                        } catch (UnsupportedEncodingException ex) {
                            error = ex;
                            errorType = ERROR_ENCODING;
                            closeQuietly(value);
                            updateXML(null, null, null,null,error,errorType);
                            return;
                        }
                        StringBuilder strBuild = new StringBuilder();
                        try {
                            String line;
                            // readLine strips terminators, so each line gets one '\n'; for example
                            // a, CR, LF, b becomes a, newline, b, newline, which firstLines later
                            // splits on.
                            while ((line = bufReader.readLine()) != null) {
                                strBuild.append(line);
                                strBuild.append('\n');   //Line termination (Unix and Windows)
                            }
                        } catch (IOException ex) {
                            // A read failure stores ERROR_IO; the finally block still closes the
                            // reader before the thread ends.
                            error = ex;
                            errorType = ERROR_IO;
                            updateXML(null, null, null,null,error,errorType);
                            return;
                        } finally {
                            closeQuietly(bufReader);
                        }
                        // Reached with code 0 only when reading succeeded, because both failure
                        // paths return; parseXML then stores the outcome.
                        if (errorType == 0) {
                            parseXML(strBuild.toString(), tagColor, valueColor, paramNameColor, paramValueColor, previewLength);
                        } else {
                            updateXML(null, null, null,null,error,errorType);
                        }
                    }
                }
            });
            // The lock matches the synchronized updateXML, so a finishing thread and a new request
            // cannot both claim the slot. Example: three calls while a parse runs leave only the
            // third queued, and updateXML starts it when the running parse stores its result.
            synchronized (this) {
            gQueuedThread = queued;
            if (gParseThread == null) {
                //Remark: Parallel threads should NOT be used (since updateError notification
                //does not match with update notification
                gParseThread = gQueuedThread;
                gQueuedThread = null;
                gParseThread.start();
            }
            }
        }
    }
    /**
     * Same queuing as the stream overload, without the reading step; null or empty text stores an
     * empty result on the calling thread with no error.
     */
    public void setXML(final String value, final int previewLength){
        final Color tagColor = gTagColor;
        final Color valueColor = gValueColor;
        final Color paramNameColor = gParamNameColor;
        final Color paramValueColor = gParamValueColor;
        gPreviewLength = previewLength;
        //Notify listeners that the XML is about to change
        if (!gXMLUpdateNotified) {
            for(GSMDXMLParsingListener listener : gListeners){listener.XMLUpdate();}
        }
        if ((value == null) || (value.isEmpty())){
            updateXML(null, null, null,null,null,0);
        }else{
            synchronized (this) {
            gQueuedThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    parseXML(value, tagColor,valueColor,paramNameColor,paramValueColor,previewLength);
                }
            });
            if (gParseThread == null) {
                //Remark: Parallel threads should NOT be used (since updateError notification
                //does not match with update notification
                gParseThread = gQueuedThread;
                gQueuedThread = null;
                gParseThread.start();
            }
            }
        }
    }
    /**
     * Compiles the stylesheet used by later parses; the current document is not re-parsed. Returns
     * the failure instead of throwing, or null on success; null input removes the stylesheet.
     */
    public Throwable setXSLT(File value){
        //Create new XSLTransformer
        if (value == null){
            gTransformer = null;
        } else {
            if (value.exists()) {
                try {
                    gTransformer = new XSLTransformer(value);
                } catch(XSLTransformException ex){
                    // On a compile failure gTransformer keeps its previous value.
                    return ex;
                }
            } else {
                //return error: file does not exist
                String absPath;
                try {
                    //Use getCanonicalPath() instead of getAbsolutePath() to remove "." and ".." in path.
                    absPath = value.getCanonicalPath();
                } catch (IOException ex){
                    absPath = value.getAbsolutePath();
                }
                // A missing file is returned with its resolved path, and the previous transformer
                // stays in place.
                return new FileNotFoundException(absPath);
            }
        }
        return null;
    }
    /**
     * Called from parseXML when the main transform yields an xslt root. Null clears both the
     * transformer and its file; otherwise the compiled stylesheet is cached by path.
     */
    private Throwable setSubXSLT(File value){
        //Create new XSLTransformer
        if (value == null){
            gSubTransformer = null;
            gSubXSLTFile = null;
        } else {
            if (value.exists()) {
                // Same path as the cached one: the compiled transformer is reused, so edits to
                // that file are not reread while the path stays the same.
                if (isSameFile(gSubXSLTFile, value)){
                    return null;
                } else {
                    try {
                        gSubTransformer = new XSLTransformer(value);
                        // Stored only after a successful compile, so a failed compile leaves the
                        // previous transformer and file paired.
                        gSubXSLTFile = value;
                    } catch (XSLTransformException ex) {
                        return ex;
                    }
                }
            } else {
                //return error: file does not exist
                String absPath;
                try {
                    //Use getCanonicalPath() instead of getAbsolutePath() to remove "." and ".." in path.
                    absPath = value.getCanonicalPath();
                } catch (IOException ex){
                    absPath = value.getAbsolutePath();
                }
                return new FileNotFoundException(absPath);
            }
        }
        return null;
    }
    /**
     * Removes only the main stylesheet; a cached sub-stylesheet stays until a parse asks for
     * another one.
     */
    public void clearXSLT(){
        gTransformer = null;
    }
    /**
     * Split limit max+1 keeps the rest of the text in one extra element that is then dropped.
     * Example: a, b, c, d on four lines with max 2 splits into a, b and the rest, and gives a and
     * b joined by one newline; max 0 gives an empty string.
     */
    private String firstLines(String value, int max){
        String result = "";
        String[] lines = value.split("\n",max+1);
        int count = Math.min(max,lines.length);
        for(int i=0; i<count; i++){
            // Joins with newline, with no trailing newline.
            result += result.isEmpty() ? lines[i] : "\n" + lines[i];
        }
        return result;
    }
    /**
     * Runs on the parse thread. Each normal exit calls updateXML exactly once, which is what frees
     * the slot and starts the next queued request; parse text and preview are stored even when
     * later steps fail.
     */
    private void parseXML(final String value,final Color tagColor, final Color valueColor, final Color paramNameColor, final Color paramValueColor, final int previewLength){
        Exception error = null;
        int errorType = 0;
        String[] XML = {"", ""};
        ArrayList<String> styledXML = new ArrayList<>();
        ArrayList<String> XMLPreview = new ArrayList<>();
        Document xmlDoc = null;
        Document xmlRawDoc = null;

        SAXBuilder JDOMSAX = new SAXBuilder();
        //Do not resolve external entities
        JDOMSAX.setFeature("http://xml.org/sax/features/external-general-entities", false);
        JDOMSAX.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        if ((value != null) && (!value.isEmpty())) {
            XML[0] = value;
            // The preview is cut from the source text, not from the parsed document.
            XML[1] = firstLines(XML[0], previewLength);
            //Remark: Expected and hard-coded encoding is UTF-8
            ByteArrayInputStream bxml = new ByteArrayInputStream(XML[0].getBytes(Charset.forName("UTF-8")));
            CharsetDecoder charsetDecoder = Charset.forName("UTF-8").newDecoder();
            charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
            charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
            Reader inputReader = new InputStreamReader(bxml, charsetDecoder);
            //Try to build the document
            try {
                xmlDoc = JDOMSAX.build(inputReader);
            } catch (JDOMException ex) {
                //Parsing error
                xmlDoc = null;
                error = ex;
                errorType = ERROR_PARSE;
            } catch (IOException ex) {
                //# or IO error
                xmlDoc = null;
                error = ex;
                errorType = ERROR_IO;
            }
            // The raw document is the parsed source unless a sub-transform later replaces it.
            xmlRawDoc = xmlDoc;
            // A parser that returns null without throwing is reported as ERROR_NULL.
            if (xmlDoc == null){
                if (errorType == ERROR_NONE){
                    errorType = ERROR_NULL;
                    error = new NullPointerException("Parser returned NULL");
                }
                //return document with error
                updateXML(XML, new String[] {"",""}, xmlDoc, xmlRawDoc, error, errorType);
                return;
            }
            //Apply XSL
            if (gTransformer != null){
                try {
                    Document styledDoc = gTransformer.transform(xmlDoc);
                    //A root element named "xslt" redirects to a sub-transform
                    Element XMLRoot = styledDoc.getRootElement();
                    // Any root other than xslt, ignoring case, means the transformed document is
                    // the final one.
                    if ((XMLRoot == null) || (!XMLRoot.getName().equalsIgnoreCase("xslt"))) {
                        xmlDoc = styledDoc;
                    } else {
                        //transform again using specified or no XSLT
                        Element path = XMLRoot.getChild("Path");
                        // Example transform output: an xslt root holding Path with text sub.xsl
                        // and an Append element. The trimmed Path text names the file; a missing
                        // or blank Path clears the sub-transform, and the source document is then
                        // used untransformed.
                        String subXSLFilename = (path == null) ? "" : path.getText().trim();
                        //Apply the specified sub-transform
                        File subXSLFile = subXSLFilename.isEmpty() ? null : new File(subXSLFilename);
                        Throwable res = setSubXSLT(subXSLFile);
                        if (res != null){
                            // Failures from sub-stylesheet loading and transforms are stored with
                            // code 1.
                            errorType = 1;
                            error = (Exception) res;
                            //return document with error
                            updateXML(XML, new String[] {"",""}, xmlDoc, xmlRawDoc, error, errorType);
                            return;
                        }
                        //Use the sub-transform (if any)
                        if (gSubTransformer != null){
                            Element append = XMLRoot.getChild("Append");
                            // With an Append element, a clone with an added OfflineViewer element
                            // is transformed, and that clone becomes the raw document.
                            Document xxmlDoc = append == null ? xmlDoc : appendElements(xmlDoc, append);
                            //Apply a second transform
                            try {
                                Document sstyledDoc = gSubTransformer.transform(xxmlDoc);
                                xmlDoc = sstyledDoc;
                                xmlRawDoc = xxmlDoc;
                            } catch (XSLTransformException ex){
                                errorType = 1;
                                error = ex;
                                //return document with error
                                updateXML(XML, new String[] {"",""}, xmlDoc, xmlRawDoc, error, errorType);
                                return;
                            }
                        }
                    }
                }catch (XSLTransformException ex) {
                    errorType = 1;
                    error = ex;
                    //return document with error
                    updateXML(XML, new String[] {"",""}, xmlDoc, xmlRawDoc, error, errorType);
                    return;
                }catch (IllegalStateException ex) {
                    errorType = 1;
                    error = ex;
                    //return document with error
                    updateXML(XML, new String[] {"",""}, xmlDoc, xmlRawDoc, error, errorType);
                    return;
                }
            }
            //Generate styled XML
            try {
                Element XMLRoot = xmlDoc.getRootElement();
                // The line count decides joining: more than one line puts a BR before each line,
                // while one line, or an html root which reports 1, joins them directly.
                int lineCount = styleXML(XMLRoot, 0, tagColor, valueColor, paramNameColor, paramValueColor, previewLength, styledXML, XMLPreview, true);
                //Return results
                boolean breakLines = lineCount > 1;
                // Success path: error stays null and the code stays 0, so listeners get XMLReady.
                updateXML(XML, new String[] {linesToHTMLString(styledXML, breakLines),
                        linesToHTMLString(XMLPreview, breakLines)}, xmlDoc, xmlRawDoc, error, errorType);
            } catch (IllegalStateException ex){
                errorType = 1;
                error = ex;
                //return document with error
                updateXML(XML, new String[] {"",""}, xmlDoc, xmlRawDoc, error, errorType);
            }
        }else{
            //Return null-document (success, but empty)
            updateXML(XML, new String[] {"",""}, xmlDoc, xmlRawDoc, error, errorType);
        }
    }
    /**
     * Returns defaultValue for any text Long.valueOf rejects, such as 12x, a value with
     * surrounding spaces or a number out of long range.
     */
    public static long toLong(String value, long defaultValue){
        long result;
        try{
            result = Long.valueOf(value);
        } catch(NumberFormatException ex){
            result = defaultValue;
        }
        return result;
    }
    /**
     * Example: 42 with length 8 gives 00000042; text already at or beyond length is returned
     * unchanged.
     */
    public static String padZerosLeft(String value, int length){
        String result = value;
        int len = result.length();
        for(int i=len; i<length; i++) {result = "0" + result;}
        return result;
    }

    /**
     * Treats the text as seconds after 1970-01-01 00:00:00 in the default time zone of
     * Calendar.getInstance; text that does not parse counts as 0 seconds. Example: 3600 gives
     * 01:00:00 that day.
     */
    private Calendar getDateTime(String julianValue){
        long secs = toLong(julianValue, 0);
        Calendar result = Calendar.getInstance();
        result.set(1970,0,1,0,0,0);
        result.add(Calendar.SECOND, (int) secs);   //Dangerous!
        return result;
    }

    /**
     * Example: PId 123, PKey 3600 and a serial S give 19700101_010000_S_00000123.mj2.p7s. A
     * missing PId becomes eight zeros, and a missing PKey falls back to the 1970 start.
     */
    private Element getMJ2P7sFilename(Element pId, Element pKey, String gtibNr){
        //Compile E-Signature filename from date-time MJ2-version
        //Format = yyyymmdd_hhmmss_GTIB_pid.mj2.p7s
        Element result = new Element("FileName");
        String pIdStr = String.format("%s", padZerosLeft((pId == null ? "" : pId.getText()),8));
        String pKeyStr = (pKey == null ? "" : pKey.getText());
        String gtibNrStr = gtibNr;
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_hhmmss");
        Calendar dt = getDateTime(pKeyStr);
        String dateTimeStr = fmt.format(dt.getTime());
        String filename = String.format("%s_%s_%s.mj2.p7s", dateTimeStr, gtibNrStr, pIdStr);
        result.addContent(filename);
        return result;
    }

    /**
     * Unlike toLong, trims the text before parsing, so a value with spaces still converts;
     * anything else unparsable gives defaultValue.
     */
    private static int toInteger(String value, int defaultValue){
        int result;
        try{
            result = Integer.valueOf(value.trim());
        } catch(NumberFormatException ex){
            result = defaultValue;
        }
        return result;
    }

    /**
     * Drops the last two digits and builds a range of 100. Example: PId 12345 gives 123, so 12300
     * to 12400, padded to 00012300-00012400. An id of two digits or fewer, or non-numeric text,
     * gives 00000000-00000100.
     */
    private Element getMJ2P7sFoldername(Element pId){
        //Compile E-Signature folder corresponding to filename from date-time MJ2-version
        //Format = nnnnnnnn-nnnnnnnn
        Element result = new Element("FolderName");
        String pIdStr = (pId == null ? "" : pId.getText());
        int len = pIdStr.length()-2;
        String pIdLeftStr = (len <= 0 ? "0" : pIdStr.substring(0,len));
        int pIdLo = toInteger(pIdLeftStr, 0) * 100;
        int pIdHi = pIdLo + 100;
        String pIdLoStr = String.format("%s", padZerosLeft(String.valueOf(pIdLo),8));
        String pIdHiStr = String.format("%s", padZerosLeft(String.valueOf(pIdHi),8));
        result.addContent(pIdLoStr + "-" + pIdHiStr);
        return result;
    }

    /**
     * Works on a clone, so the parsed source kept in the raw document is not altered; every Append
     * child is cloned into one OfflineViewer element added as the last child of the root.
     */
    private Document appendElements(Document doc, Element append){
        //Clone the document and attach an OfflineViewer element built from the Append children
        Document result = (Document) doc.clone();
        Element OfflineViewer = new Element("OfflineViewer");
        List<Element> children = append.getChildren();
        //Look up the GTIB serial number
        Attribute param = getXMLAttribute(doc,"DALLETIA/SystemInfo/SystemSummary/Device[@Name=\"Combine\"]/Hardware[@Name=\"GTIB\"]/@SerialNumber");
        String gtib;
        if (param == null) {
            param = getXMLAttribute(doc,"DALLETIA/SystemInfo/SystemSummary/Device[@Name=\"Busproxy\"]/Hardware[@Name=\"GTIB\"]/@SerialNumber");
            if (param == null){
                param = getXMLAttribute(doc,"DALLETIA/SystemInfo/SystemSummary/Device/Hardware[@Name=\"GTIB\"]/@SerialNumber");
                if (param != null){
                    gtib = param.getValue();
                } else {
                    gtib = "00-00-000-000";
                }
            } else {
                gtib = param.getValue();
            }
        } else {
            gtib = param.getValue();
        }
        // Children are copied in order. The Type attribute is matched ignoring case; a child with
        // no Type or another value is copied unchanged.
        for (Element child:children) {
            Element clonedChild = (Element)child.clone();
            Attribute type = clonedChild.getAttribute("Type");
            if (type != null) {
                if (type.getValue().equalsIgnoreCase("PIdPKeyToMJ2P7SFilename")) {
                    //Add <FileName> and <FolderName> elements to clonedChild
                    //Format = yyyymmdd_hhmmss_GTIB_pid.mj2.p7s
                    Element pId  = clonedChild.getChild("PId");
                    Element pKey = clonedChild.getChild("PKey");
                    Element pFilename = getMJ2P7sFilename(pId, pKey, gtib);
                    // The FileName and FolderName elements are appended after the child's existing
                    // content.
                    clonedChild.addContent(pFilename);
                    Element pFoldername = getMJ2P7sFoldername(pId);
                    clonedChild.addContent(pFoldername);
                } else if (type.getValue().equalsIgnoreCase("Property")) {
                    //Add <Value> element holding the property value or its default
                    Element property = clonedChild.getChild("Property");
                    Element defaultValue = clonedChild.getChild("Default");
                    // Adds a Value element holding the stored property, or the Default text when
                    // the name is not stored.
                    Element value = getProperty(property, defaultValue);
                    clonedChild.addContent(value);
                }
            }
            OfflineViewer.addContent(clonedChild);
        }
        result.getRootElement().addContent(OfflineViewer);
        return result;
    }
    /**
     * Synchronized with the handoff blocks in setXML, so storing a result and claiming the slot
     * cannot interleave. The next queued thread starts before listeners are told, so callbacks run
     * on the finishing thread while the next parse may already be running.
     */
    private synchronized void updateXML(String[] XML, String[] styledXML, Document XMLDoc, Document rawXMLDoc, Exception error, int errorType){
        // Null arrays store null for both the full text and its preview.
        gXML = (XML == null ? null : XML[0]);
        gXMLPreview = (XML == null ? null : XML[1]);
        gStyledXML = (styledXML == null ? null : styledXML[0]);
        gStyledXMLPreview = (styledXML == null ? null : styledXML[1]);
        gXMLDoc = XMLDoc;
        gRawXMLDoc = rawXMLDoc;
        gError = error;
        gErrorType = errorType;
        //Start the next queued thread (if any)
        if (gQueuedThread == null){
            // No pending work: marking the slot idle lets the next setXML start its thread
            // directly.
            gParseThread = null;
        } else {
            gParseThread = gQueuedThread;
            gQueuedThread = null;
            gParseThread.start();
        }
        // Listeners learn only the outcome; they read the stored values through the getters.
        if (gErrorType == ERROR_NONE){
            for(GSMDXMLParsingListener listener : gListeners){listener.XMLReady();}
        }else{
            for(GSMDXMLParsingListener listener : gListeners){listener.XMLFailed();}
        }
    }
    /**
     * Example: Color(102,102,102) gives rgb(102,102,102); alpha is not included.
     */
    private static String colorToRGB(Color value){
        return "rgb(" + String.valueOf(value.getRed()) + ","
                + String.valueOf(value.getGreen()) + "," + String.valueOf(value.getBlue()) + ")";
    }
    /**
     * The result already holds the html opening tag, so with breakLines every line, the first
     * included, gets a BR. Example: a and b give <html><BR>a<BR>b</html>, or <html>ab</html>
     * without breaks.
     */
    public static String linesToHTMLString(ArrayList<String> lines, boolean breakLines){
        String result;
        result = "<html>";
        for (String line : lines) {result += ((!result.isEmpty()) && breakLines) ? "<BR>" + line : line;}
        result += "</html>";
        return result;
    }
    /**
     * Literal replacement, so characters such as a dot or a dollar sign carry no regex meaning
     * here.
     */
    private static String replaceAll(String value, String original, String replaceWith){
        //Literal (non-regex) replacement of all occurrences
        String needle = original;
        String hayStack = value;
        String origNeedle = needle;             //For information only
        String origHayStack = hayStack;         //For information only
        needle = origNeedle;
        hayStack = origHayStack;
        int hayStackLen = hayStack.length();
        int needleLen = needle.length();
        // Each pass copies the text up to the next match and appends the replacement. The loop
        // ends once no match is left. Example: "a&b&c" with "&" to "&amp;" gives "a&amp;b&amp;c".
        int from=0, to;
        StringBuilder output = new StringBuilder();
        do {
            to = hayStack.indexOf(needle, from);
            if (to == -1) to = hayStackLen;
            String stuffBeforeNeedle = hayStack.substring(from, to);
            output.append(stuffBeforeNeedle);
            if (to < hayStackLen) output.append(replaceWith);
            // The next search starts after the matched needle, so replacement text is never
            // rescanned. Example: aa with a replaced by aa gives aaaa.
            from = hayStack.indexOf(needle, to) + needleLen;
        } while (to < hayStackLen);
        return output.toString();
    }
    /**
     * The ampersand is replaced first so entities added by later steps are not escaped again.
     * Example: a<"b" becomes a&lt;&quot;b&quot;.
     */
    private static String toXML(String value){
        //HTML Entities
        //Character Entity Reference  Numeric character reference
        //    quot     x22
        //    amp      x26
        //    apos     x27
        //    lt       x3C
        //    gt       x3E
        String result = replaceAll(value, "&", "&amp;");
        result = replaceAll(result, "<", "&lt;");
        result = replaceAll(result, ">", "&gt;");
        result = replaceAll(result, "'", "&apos;");
        result = replaceAll(result, "\"", "&quot;");
        return result;
    }
    /**
     * Recursive; adds one string per output line to styledXML and returns how many lines this
     * element and its subtree added. Lines also go to xmlPreview while it holds fewer than
     * previewLength, and since both lists are shared across calls the limit covers the whole
     * document. Example: a holding an empty b yields the lines <a>, <b/> and </a>, and returns 3.
     */
    public static int styleXML(Element element, int ident, Color tagColor, Color valueColor, Color paramNameColor, Color paramValueColor, int previewLength, ArrayList<String> styledXML, ArrayList<String> xmlPreview, boolean style){
        String result;
        String identstr;
        // An html root at depth 0 is not shown as tags; its children are rendered without spans
        // and with no escaping of names.
        boolean isHTML =(ident == 0) && (element.getName().equalsIgnoreCase("html"));
        boolean styleResult = style && (!isHTML);
        // Elements with the offlineviewer prefix are not shown themselves; a styledxml one turns
        // styling back on for its children at depth 0.
        boolean isDirective = element.getNamespacePrefix().equalsIgnoreCase("offlineviewer");
        boolean doStyleXML = isDirective && element.getName().equalsIgnoreCase("styledxml");
        int resultCount;
        result = "";
        resultCount = 0;
        identstr = "";
        if ((!isHTML) && (!isDirective)) {
            // Four non-breaking spaces per level; depth 2 gives eight.
            for (int i = 0; i < ident; i++) {identstr = identstr + "&nbsp;&nbsp;&nbsp;&nbsp;";}
            // The opening tag is left open here; it is closed by >, /> or the leaf text below,
            // depending on children.
            result = result + (styleResult ? "<span style=\"font-weight:normal;color:" + colorToRGB(tagColor) + "\">" + identstr + "&lt;" + toXML(element.getName()) : "<" + element.getName());
            //color RGB
            String paramNameColorStr = colorToRGB(paramNameColor);
            String paramValueColorStr = colorToRGB(paramValueColor);
            Iterator<Attribute> attributes = element.getAttributes().iterator();
            while (attributes.hasNext()) {
                Attribute attribute = attributes.next();
                // Styled attributes are quoted and escaped; unstyled ones are written as
                // name=value without quotes, so id with value 7 becomes id=7.
                result = result + (styleResult ? " <span style=\"font-weight:normal;color:" + paramNameColorStr + "\">" + toXML(attribute.getName()) + "</span>=<span style=\"font-weight:bold;color:" + paramValueColorStr + "\">\"" + toXML(attribute.getValue()) + "\"</span>" : " " + attribute.getName() + "=" + attribute.getValue());
            }
        }
        // An element with child elements gives an opening line, its children's lines and a closing
        // line; a leaf gives a single line.
        if (element.getChildren().size() > 0){
            if ((!isHTML) && (!isDirective)) {
                result = result + (styleResult ? "&gt;</span>" : ">");
                resultCount++;
                styledXML.add(result);
                if (previewLength > xmlPreview.size()){xmlPreview.add(result);}
            }
            // Sizes are taken before the children run, so only lines added by this directive's
            // children get the BR prefix.
            int oldStyleSize = styledXML.size();
            int oldPreviewSize = xmlPreview.size();
            Iterator<Element> childElements = element.getChildren().iterator();
            while (childElements.hasNext()){
                // Children of a styledxml directive restart at depth 0 with styling forced on; all
                // others go one level deeper and inherit the current styling.
                resultCount += styleXML(childElements.next(), (doStyleXML ? 0 : ident+1), tagColor, valueColor, paramNameColor, paramValueColor, previewLength, styledXML, xmlPreview, (doStyleXML ? true : styleResult));
            }
            if (doStyleXML){
                //Prefix each line produced by the children with a line break
                for(int i=oldStyleSize; i<styledXML.size(); i++){
                    styledXML.set(i, "<BR>"+styledXML.get(i));
                }
                for(int i=oldPreviewSize; i<xmlPreview.size(); i++){
                    xmlPreview.set(i, "<BR>"+xmlPreview.get(i));
                }        
            }
            if ((!isHTML) && (!isDirective)) {
                result = styleResult ? "<span style=\"font-weight:normal;color:"+colorToRGB(tagColor)+"\">" + identstr + "&lt;/" + toXML(element.getName()) + "&gt;</span>" : "</" + element.getName() + ">";
                resultCount++;
                styledXML.add(result);
                if (previewLength > xmlPreview.size()){xmlPreview.add(result);}
            }
        }else{
            if ((!isHTML) && (!isDirective)) {
                // A leaf without text becomes self-closing; otherwise its escaped text sits
                // between the opening and closing tags on the same line.
                if (element.getValue().isEmpty()) {
                    result = result + (styleResult ? "/&gt;</span>" : "/>");
                } else {
                    result = result + (styleResult ? "&gt;</span><span style=\"font-weight:bold;color:" + colorToRGB(valueColor) + "\">" + toXML(element.getValue()) + "</span><span style=\"font-weight:normal;color:" + colorToRGB(tagColor) + "\">&lt;/" + toXML(element.getName()) + "&gt;</span>" : ">" + toXML(element.getValue()) + "</" + element.getName() + ">");
                }
                resultCount++;
                styledXML.add(result);
                if (previewLength > xmlPreview.size()){xmlPreview.add(result);}
            }
        }
        // An html root reports 1 whatever it added, so parseXML joins its lines without BR.
        return isHTML ? 1 : resultCount; //line count
    }
    //Section GETTER/SETTERs
    public String getXML(){return gXML;}
    public Document getXMLDoc(){return gXMLDoc;}
    public String getXMLPreview(){return gXMLPreview;}
    public String getStyledXML(){return gStyledXML;}
    public String getStyledXMLPreview(){return gStyledXMLPreview;}
    /**
     * Null when no document is stored, for example after a failed parse.
     */
    private Element getXMLRoot(Document XMLDoc){return (XMLDoc == null ? null : XMLDoc.getRootElement());}
    public Element getXMLRoot(){return getXMLRoot(gXMLDoc);}
    public Element getXMLRoot(boolean raw){return getXMLRoot(raw ? gRawXMLDoc : gXMLDoc);}
    /**
     * A null document or a null or empty xpath returns null without touching gXPathError.
     * Otherwise it returns the first match, and a null result with gXPathError null means nothing
     * matched.
     */
    private Object getXMLElementOrAttribute(Document XMLDoc, String xpath){
        if ((XMLDoc == null) || (xpath == null) || (xpath.isEmpty())) return null;
        try {
            Object result = XPath.selectSingleNode(XMLDoc, xpath);
            gXPathError = null;
            return result;
        } catch (JDOMException ex) {
            gXPathError = ex;
            return null;
        }
    }
    public Object getXMLElementOrAttribute(String xpath){return getXMLElementOrAttribute(gXMLDoc, xpath);}
    public Object getXMLElementOrAttribute(String xpath, boolean raw){return getXMLElementOrAttribute(raw ? gRawXMLDoc : gXMLDoc, xpath);}
    /**
     * Clears the XPath error first; a match that is not an element, such as an attribute or text,
     * returns null with an error stored.
     */
    private Element getXMLElement(Document XMLDoc, String xpath){
        gXPathError = null;
        Object result = getXMLElementOrAttribute(XMLDoc, xpath);
        if (result == null) return null;
        if (result instanceof Element) {
            return (Element) result;
        } else {
            gXPathError = new JDOMException("Object found, but not an Element");
            return null;
        }
    }
    public Element getXMLElement(String xpath){return getXMLElement(gXMLDoc, xpath);}
    public Element getXMLElement(String xpath, boolean raw){return getXMLElement(raw ? gRawXMLDoc : gXMLDoc, xpath);}
    /**
     * Same as getXMLElement, but accepts only an attribute match.
     */
    private Attribute getXMLAttribute(Document XMLDoc, String xpath){
        gXPathError = null;
        Object result = getXMLElementOrAttribute(XMLDoc, xpath);
        if (result == null) return null;
        if (result instanceof Attribute) {
            return (Attribute) result;
        } else {
            gXPathError = new JDOMException("Object found, but not an Attribute");
            return null;
        }
    }
    public Attribute getXMLAttribute(String xpath){return getXMLAttribute(gXMLDoc, xpath);}
    public Attribute getXMLAttribute(String xpath, boolean raw){return getXMLAttribute(raw ? gRawXMLDoc : gXMLDoc, xpath);}
    /**
     * Unlike the single-node lookup, a missing document stores an error; it returns an empty list,
     * never null.
     */
    private ArrayList<Object> getXMLElementsAndAttributes(Document XMLDoc, String xpath){
        ArrayList<Object> result = new ArrayList<>();
        if (XMLDoc == null) {
            gXPathError = new JDOMException("No XML document has been opened");
            return result;
        }
        try {
            List nodes = XPath.selectNodes(XMLDoc, xpath);
            result.addAll(nodes);
            gXPathError = null;
            return result;
        } catch (JDOMException ex) {
            gXPathError = ex;
            return result;
        }
    }
    public ArrayList<Object> getXMLElementsAndAttributes(String xpath){return getXMLElementsAndAttributes(gXMLDoc, xpath);}
    public ArrayList<Object> getXMLElementsAndAttributes(String xpath, boolean raw){return getXMLElementsAndAttributes(raw ? gRawXMLDoc : gXMLDoc, xpath);}
    /**
     * Public and usable on any document passed in. Non-element matches are skipped and recorded as
     * an error, while the elements found are still returned.
     */
    public ArrayList<Element> getXMLElements(Document XMLDoc, String xpath){
        gXPathError = null;
        ArrayList<Object> nodes = getXMLElementsAndAttributes(XMLDoc, xpath);
        ArrayList<Element> result = new ArrayList<>();
        for (Object node : nodes){
            if (node != null) {
                if (node instanceof Element){
                    result.add((Element)node);
                } else {
                    gXPathError = new JDOMException("Object found, but not an Element");
                }
            }
        }
        return result;
    }
    public ArrayList<Element> getXMLElements(String xpath){return getXMLElements(gXMLDoc, xpath);}
    public ArrayList<Element> getXMLElements(String xpath, boolean raw){return getXMLElements(raw ? gRawXMLDoc : gXMLDoc, xpath);}
    /**
     * Same filtering as getXMLElements, keeping only attributes.
     */
    private ArrayList<Attribute> getXMLAttributes(Document XMLDoc, String xpath){
        gXPathError = null;
        ArrayList<Object> nodes = getXMLElementsAndAttributes(XMLDoc, xpath);
        ArrayList<Attribute> result = new ArrayList<>();
        for (Object node : nodes){
            if (node != null) {
                if (node instanceof Attribute){
                    result.add((Attribute)node);
                } else {
                    gXPathError = new JDOMException("Object found, but not an Attribute");
                }
            }
        }
        return result;
    }
    public ArrayList<Attribute> getXMLAttributes(String xpath){return getXMLAttributes(gXMLDoc, xpath);}
    public ArrayList<Attribute> getXMLAttributes(String xpath, boolean raw){return getXMLAttributes(raw ? gRawXMLDoc : gXMLDoc, xpath);}
    public int getErrorType(){return gErrorType;}
    public Exception getError(){return gError;}
    public Exception getXPathError(){return gXPathError;}
    public Color getTagColor(){return gTagColor;}
    /**
     * Compares by reference, so an equal but separate Color object still triggers restyling.
     * Without a document it only empties the styled strings; otherwise it takes the queue slot,
     * like setXML, for a thread that rebuilds the rendering and stores it again through updateXML,
     * which also notifies the listeners.
     */
    public void setTagColor(Color value){
        if (gTagColor != value){
            gTagColor = value;
            if (gXMLDoc == null){
                gStyledXML = "";
                gStyledXMLPreview = "";
            }else{
                //Apply new styling
                gQueuedThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Regenerate styled XML without creating a new file stream
                        ArrayList<String> styledXML = new ArrayList<>();
                        ArrayList<String> XMLPreview = new ArrayList<>();
                        // Fields are read when the thread runs, so color changes made meanwhile
                        // are included.
                        int lineCount = styleXML(gXMLDoc.getRootElement(), 0, gTagColor, gValueColor, gParamNameColor, gParamValueColor, gPreviewLength, styledXML, XMLPreview, true);
                        boolean breakLines = lineCount > 1;
                        updateXML(new String[]{gXML,gXMLPreview}, new String[] {linesToHTMLString(styledXML, breakLines), linesToHTMLString(XMLPreview,breakLines)}, gXMLDoc, gRawXMLDoc, gError, gErrorType);
                    }
                });
                //Start the thread unless one is already running
                if (gParseThread == null) {
                    gParseThread = gQueuedThread;
                    gQueuedThread = null;
                    gParseThread.start();
                }
            }
        }
    }
    public Color getValueColor(){return gValueColor;}
    /**
     * Same restyle path as setTagColor; this color is used for the text of leaf elements.
     */
    public void setValueColor(Color value){
        if (gValueColor != value){
            gValueColor = value;
            if (gXMLDoc == null){
                gStyledXML = "";
                gStyledXMLPreview = "";
            }else{
                //Apply new styling
                gQueuedThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Regenerate styled XML without creating a new file stream
                        ArrayList<String> styledXML = new ArrayList<>();
                        ArrayList<String> XMLPreview = new ArrayList<>();
                        int lineCount = styleXML(gXMLDoc.getRootElement(), 0, gTagColor, gValueColor, gParamNameColor, gParamValueColor, gPreviewLength, styledXML, XMLPreview, true);
                        boolean breakLines = lineCount > 1;
                        updateXML(new String[]{gXML,gXMLPreview}, new String[] {linesToHTMLString(styledXML, breakLines), linesToHTMLString(XMLPreview,breakLines)}, gXMLDoc, gRawXMLDoc, gError, gErrorType);
                    }
                });
                //Start the thread unless one is already running
                if (gParseThread == null) {
                    gParseThread = gQueuedThread;
                    gQueuedThread = null;
                    gParseThread.start();
                }
            }
        }
    }
    public Color getParamNameColor(){return gParamNameColor;}
    /**
     * Same restyle path as setTagColor; this color is used for attribute names.
     */
    public void setParamNameColor(Color value){
        if (gParamNameColor != value){
            gParamNameColor = value;
            if (gXMLDoc == null){
                gStyledXML = "";
                gStyledXMLPreview = "";
            }else{
                //Apply new styling
                gQueuedThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Regenerate styled XML without creating a new file stream
                        ArrayList<String> styledXML = new ArrayList<>();
                        ArrayList<String> XMLPreview = new ArrayList<>();
                        int lineCount = styleXML(gXMLDoc.getRootElement(), 0, gTagColor, gValueColor, gParamNameColor, gParamValueColor, gPreviewLength, styledXML, XMLPreview, true);
                        boolean breakLines = lineCount > 1;
                        updateXML(new String[]{gXML,gXMLPreview}, new String[] {linesToHTMLString(styledXML, breakLines), linesToHTMLString(XMLPreview,breakLines)}, gXMLDoc, gRawXMLDoc, gError, gErrorType);
                    }
                });
                //Start the thread unless one is already running
                if (gParseThread == null) {
                    gParseThread = gQueuedThread;
                    gQueuedThread = null;
                    gParseThread.start();
                }
            }
        }
    }
    public Color getParamValueColor(){return gParamValueColor;}
    /**
     * Same restyle path as setTagColor; this color is used for attribute values.
     */
    public void setParamValueColor(Color value){
        if (gParamValueColor != value){
            gParamValueColor = value;
            if (gXMLDoc == null){
                gStyledXML = "";
                gStyledXMLPreview = "";
            }else{
                //Apply new styling
                gQueuedThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //Regenerate styled XML without creating a new file stream
                        ArrayList<String> styledXML = new ArrayList<>();
                        ArrayList<String> XMLPreview = new ArrayList<>();
                        int lineCount = styleXML(gXMLDoc.getRootElement(), 0, gTagColor, gValueColor, gParamNameColor, gParamValueColor, gPreviewLength, styledXML, XMLPreview, true);
                        boolean breakLines = lineCount > 1;
                        updateXML(new String[]{gXML,gXMLPreview}, new String[] {linesToHTMLString(styledXML,breakLines), linesToHTMLString(XMLPreview,breakLines)}, gXMLDoc, gRawXMLDoc, gError, gErrorType);
                    }
                });
                //Start the thread unless one is already running
                if (gParseThread == null) {
                    gParseThread = gQueuedThread;
                    gQueuedThread = null;
                    gParseThread.start();
                }
            }
        }
    }
    //Section LISTENER methods
    public boolean addXMLParsingListener(GSMDXMLParsingListener listener){
        // Uses equals through contains; returns false and adds nothing for a listener already
        // registered.
        if (gListeners.contains(listener)){
            return false;
        }else{
            return gListeners.add(listener);
        }
    }
    public boolean removeXMLParsingListener(GSMDXMLParsingListener listener){
        // Returns false when the listener was not registered.
        if (!gListeners.contains(listener)){
            return false;
        }else{
            return gListeners.remove(listener);
        }
    }

    /**
     * Returns an adapter whose methods each forward to this instance, so its results follow every
     * later parse. None of the methods shown here change the XML, the stylesheets or the colors.
     */
    public GSMDXMLReader createReader(){
        final GSMDXML self = this;
        GSMDXMLReader reader = new GSMDXMLReader(){

            public Document getXMLDoc(){return self.getXMLDoc();}
            public String getXML(){return self.getXML();}
            public String getXMLPreview(){return self.getXMLPreview();}
            public String getStyledXML(){return self.getStyledXML();}
            public String getStyledXMLPreview(){return self.getStyledXMLPreview();}

            public Element getXMLRoot(){return self.getXMLRoot();}
            public Element getXMLRoot(boolean raw){return self.getXMLRoot(raw);}

            public Object getXMLElementOrAttribute(String xpath){return self.getXMLElementOrAttribute(xpath);}
            public Object getXMLElementOrAttribute(String xpath, boolean raw){return self.getXMLElementOrAttribute(xpath, raw);}

            public Element getXMLElement(String xpath){return self.getXMLElement(xpath);}
            public Element getXMLElement(String xpath, boolean raw){return self.getXMLElement(xpath, raw);}

            public Attribute getXMLAttribute(String xpath){return self.getXMLAttribute(xpath);}
            public Attribute getXMLAttribute(String xpath, boolean raw){return self.getXMLAttribute(xpath, raw);}

            public ArrayList<Object> getXMLElementsAndAttributes(String xpath){return self.getXMLElementsAndAttributes(xpath);}
            public ArrayList<Object> getXMLElementsAndAttributes(String xpath, boolean raw){return self.getXMLElementsAndAttributes(xpath, raw);}

            public ArrayList<Element> getXMLElements(String xpath){return self.getXMLElements(xpath);}
            public ArrayList<Element> getXMLElements(String xpath, boolean raw){return self.getXMLElements(xpath, raw);}

            public ArrayList<Element> getXMLElements(Document xmlDoc,String xpath){return self.getXMLElements(xmlDoc, xpath);}

            public ArrayList<Attribute> getXMLAttributes(String xpath){return self.getXMLAttributes(xpath);}
            public ArrayList<Attribute> getXMLAttributes(String xpath, boolean raw){return self.getXMLAttributes(xpath, raw);}

            public int getErrorType(){return self.getErrorType();}
            public Exception getError(){return self.getError();}
            public Exception getXPathError(){return self.getXPathError();}

            public Color getTagColor(){return self.getTagColor();}
            public Color getValueColor(){return self.getValueColor();}
            public Color getParamNameColor(){return self.getParamNameColor();}
            public Color getParamValueColor(){return self.getParamValueColor();}

            public boolean addXMLParsingListener(GSMDXMLParsingListener listener){return self.addXMLParsingListener(listener);}
            public boolean removeXMLParsingListener(GSMDXMLParsingListener listener){return self.removeXMLParsingListener(listener);}
        };
        return reader;
    }
    /**
     * Returns the previous value, or null if the name was new; only transforms run after this call
     * see the new value.
     */
    public String setProperty(String name, String value){
        return gProperties.put(name, value);
    }
    /**
     * A missing Property or Default child counts as an empty string. Example: name Mode not stored
     * with Default A gives a Value element holding A.
     */
    private Element getProperty(Element name, Element defValue){
        String nameStr = name == null ? "" : name.getText();
        String defValueStr = defValue == null ? "" : defValue.getText();
        String valueStr = getProperty(nameStr, defValueStr);
        Element result = new Element("Value");
        result.addContent(valueStr);
        return result;
    }
    /**
     * Uses containsKey, so a name stored with a null value returns null instead of defValue.
     */
    public String getProperty(String name, String defValue){
        if (gProperties.containsKey(name)){
            return gProperties.get(name);
        } else {
            return defValue;
        }
    }
}
