/*
 * Keeps an INI-style document in memory as a map from section names to key/value maps, both
 * ordered by JGSMDStringComparator. parse splits the text on line feeds and passes each physical
 * line to the inner line object, prefixed by any continuation carried over from the line before.
 * The line object yields one logical line per process or next call, as a header, a key=value pair,
 * or neither. Typed reads go through readString and convert with JGSMDHString helpers, and typed
 * writes turn the value into a string and go through writeString. Methods that change content call
 * setEdited, and getText and saveToStream write bracketed headers followed by key=value lines,
 * each ended by CRLF.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.parsers;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDError;

public class JGSMDIniParser extends JGSMDParser {

    /**
     * Holds the parts of one physical line, split on escaped line breaks, plus the state of the
     * logical line currently exposed; process removes parts from the front of gLines, so each call
     * moves further through the line.
     */
    class JGSMDIniFileLineInfo extends JGSMDBaseObject {
        // Properties
        private boolean gIsHeader = false, gIsValue = false;
        /**
         * gHeader, gParameter and gValue are overwritten only when a header or pair is found, so
         * after a line of another kind they keep earlier values; check isHeader or isValue before
         * reading them.
         */
        private String gHeader = "", gParameter = "", gValue = "", gRemainder = "";
        // Data
        private final ArrayList<String> gLines = new ArrayList<>();

        /**
         * Backslash-n splits the line into parts, backslash-r is dropped, and any other escape is
         * kept as backslash plus the character. A trailing lone backslash is kept, so process can
         * carry the line over to the next one.
         */
        public JGSMDIniFileLineInfo(String inLine) {
            String part = "";
            boolean escaped = false;
            for (char c : inLine.toCharArray()) {
                if (escaped) {
                    // Example: the characters a, backslash, n, b give the two parts a and b; an
                    // empty part, as from two escaped breaks in a row, is not stored.
                    if (c == 'n') {
                        if (!part.isEmpty()) {
                            gLines.add(part);
                        }
                        part = "";
                    } else if (c != 'r') {
                        part = part + '\\' + c;
                    }
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else {
                    part = part + c;
                }
            }
            if (escaped) {
                part = part + '\\';
            }
            if(!part.isEmpty()) {
                gLines.add(part);
            }
            // The first logical line is prepared at once so the getters are valid right after
            // construction; parse reads the flags rather than this return value.
            process(true);
        }

        public boolean isHeader() {
            return gIsHeader;
        }

        public String getHeaderName() {
            return gHeader;
        }

        public boolean isValue() {
            return gIsValue;
        }

        public String getParameter() {
            return gParameter;
        }

        public String getValue() {
            return gValue;
        }

        public String getRemainder() {
            return gRemainder;
        }

        /**
         * Joins parts until one forms a complete line that is neither blank nor a comment, then
         * classifies it; returns false when the parts ran out first, which ends the do-while in
         * parse.
         */
        private boolean process(boolean inProcess) {
            String line = "";
            gIsHeader = false;
            gIsValue = false;

            while (gLines.size() > 0) {
                // Join the lines
                line = line + gLines.get(0);
                gLines.remove(0);
                // Get trimmed line
                String tline = line.trim();
                // A part ending in a backslash is joined to the next one as is, untrimmed and with
                // its backslash, since only the trimmed copy is tested.
                if (tline.isEmpty()) {
                    // Discard
                    line = "";
                } else if (tline.endsWith("\\")) {
                    // Continue to next line
                } else if (tline.startsWith(";") || tline.startsWith("#")) {
                    // Discard
                    line = "";
                } else {
                    // Only a complete line is trimmed and kept; the parts after it stay in gLines
                    // for the next call.
                    line = tline;
                    break;
                }
            }

            // Reached with an empty line only when every part was blank or a comment, and with a
            // trailing backslash only when the parts ran out mid-continuation.
            if (line.isEmpty()) {
                gRemainder = line;
                return false;
            } else if (line.endsWith("\\")) {
                // The open continuation is stored in gRemainder through JGSMDHString.left(line,
                // -1) and reported as no line, so parse prefixes it to the next physical line.
                gRemainder = JGSMDHString.left(line, -1);
                return false;
            } else if (line.startsWith("[")) {
                gIsHeader = true;
                int endpos = JGSMDHString.indexOf(line, "]");
                // A header without a closing bracket still counts as a header; its name then comes
                // from right(line, -1) instead of the text between the brackets.
                if (endpos < 0) {
                    gHeader = JGSMDHString.right(line, -1);
                } else {
                    gHeader = JGSMDHString.mid(line, 1, endpos - 1);
                }
            } else if (line.contains("=")) {
                gIsValue = true;
                // Splits at the first equals sign only: a=b=c gives parameter a and value b=c.
                // Spaces around the sign are kept, so a = b gives "a " and " b".
                String[] parts = line.split("=", 2);
                gParameter = parts[0];
                gValue = parts.length > 1 ? parts[1] : "";
            }
            // A non-empty line that is neither a header nor a pair still returns true with both
            // flags false, so parse skips it and moves on.
            return true;
        }

        /**
         * Advances to the next logical line within the same physical line; false once none
         * remains.
         */
        public boolean next() {
            return process(false);
        }
    }
    // Data
    private final TreeMap<String, TreeMap<String, String>> gSections = new TreeMap<>(new JGSMDStringComparator());

    /**
     * Rebuilds gSections from scratch, dropping earlier content even for null or empty text.
     * Returns false if any line object recorded errors, but parsing continues past them.
     */
    @Override
    protected boolean parse(String inText) {
        gSections.clear();
        boolean result = true;
        String remains = "";
        TreeMap<String, String> currentSection = null;

        // Splits on line feeds only; a carriage return at the end of a complete line is removed by
        // the trim in process.
        String[] lines = inText == null ? new String[0] : inText.split("\\n");
        for (String line : lines) {
            JGSMDIniFileLineInfo info = new JGSMDIniFileLineInfo(remains + line);
            for (Throwable t : info.getErrors()) {
                addError(t);
                result = false;
            }

            // The constructor has already prepared the first logical line, so the body runs before
            // next is called. A header reuses any existing section of the same name, so repeated
            // headers merge.
            do {
                if (info.isHeader()) {
                    currentSection = gSections.get(info.getHeaderName());
                    if (currentSection == null) {
                        currentSection = new TreeMap<>(new JGSMDStringComparator());
                        gSections.put(info.getHeaderName(), currentSection);
                    }
                } else if (info.isValue()) {
                    // A pair before any header gets a section keyed by this line object's header
                    // name, which no header has set at that point; currentSection then stays set,
                    // so later pairs join it.
                    if (currentSection == null) {
                        currentSection = new TreeMap<>(new JGSMDStringComparator());
                        gSections.put(info.getHeaderName(), currentSection);
                    }
                    // A repeated key in a section overwrites the earlier value.
                    currentSection.put(info.getParameter(), info.getValue());
                }
            } while (info.next());
            // Carried into the next iteration; after the last line it is not used.
            remains = info.getRemainder();
        }

        return result;
    }

    /**
     * Returns the removed value, or null when the section or key is missing; marks the document
     * edited only if the key existed.
     */
    public String deleteKey(String inSection, String inIdent) {
        TreeMap<String, String> sec = gSections.get(inSection);
        if (sec == null) {
            return null;
        } else {
            if (sec.containsKey(inIdent)) {
                setEdited();
            }
            return sec.remove(inIdent);
        }
    }

    /**
     * Returns the removed section map, or null if it was absent; marks edited only when it
     * existed.
     */
    public TreeMap<String, String> eraseSection(String inSection) {
        if (gSections.containsKey(inSection)) {
            setEdited();
        }
        return gSections.remove(inSection);
    }

    /**
     * Appends the keys in comparator order without clearing outKeyList; returns false when the
     * section is missing.
     */
    public boolean readSection(String inSection, ArrayList<String> outKeyList) {
        TreeMap<String, String> sec = gSections.get(inSection);
        if (sec == null) {
            return false;
        } else {
            outKeyList.addAll(sec.keySet());
        }
        return true;
    }

    public void readSections(ArrayList<String> outSectionList) {
        outSectionList.addAll(gSections.keySet());
    }

    /**
     * Appends key=value strings in the same format as getText, but without line endings.
     */
    public boolean readSectionValues(String inSection, ArrayList<String> outLines) {
        TreeMap<String, String> sec = gSections.get(inSection);
        if (sec == null) {
            return false;
        } else {
            for (String key : sec.keySet()) {
                outLines.add(String.format("%s=%s", key, sec.get(key)));
            }
        }
        return true;
    }

    public String readString(String inSection, String inIdent, String inDefault) {
        TreeMap<String, String> sec = gSections.get(inSection);
        if (sec == null) {
            return inDefault;
        } else if (sec.containsKey(inIdent)) {
            return sec.get(inIdent);
        }
        return inDefault;
    }

    /**
     * Creates the section when missing and always marks the document edited, even for an unchanged
     * value; returns the previous value or null.
     */
    public String writeString(String inSection, String inIdent, String inValue) {
        TreeMap<String, String> sec = gSections.get(inSection);
        if (sec == null) {
            sec = new TreeMap<>(new JGSMDStringComparator());
            gSections.put(inSection, sec);
        }
        setEdited();
        return sec.put(inIdent, inValue);
    }

    /**
     * The default is used twice: as text when the key is missing, and again as toBoolean's own
     * fallback argument. The other typed readers follow the same pattern.
     */
    public boolean readBoolean(String inSection, String inIdent, boolean inDefault) {
        String str = readString(inSection, inIdent, String.valueOf(inDefault));
        return JGSMDHString.toBoolean(str, inDefault);
    }

    public String writeBoolean(String inSection, String inIdent, boolean inValue) {
        String str = String.valueOf(inValue);
        return writeString(inSection, inIdent, str);
    }

    public Calendar readCalendar(String inSection, String inIdent, String inFormat, Calendar inDefault) {
        // For a missing key the fallback text is String.valueOf(inDefault), the Calendar's
        // toString or "null", which toCalendar receives together with the format and inDefault.
        String str = readString(inSection, inIdent, String.valueOf(inDefault));
        return JGSMDHString.toCalendar(str, inFormat, inDefault);
    }

    /**
     * Argument order differs from readCalendar: the format comes before the identifier. The
     * current time, formatted with the same pattern, is passed as fromCalendar's third argument.
     */
    public String writeCalendar(String inSection, String inFormat, String inIdent, Calendar inValue) {
        String str = JGSMDHString.fromCalendar(inValue, inFormat, JGSMDHString.fromCalendar(Calendar.getInstance(), inFormat, ""));
        return writeString(inSection, inIdent, str);
    }

    public double readDouble(String inSection, String inIdent, double inDefault) {
        String str = readString(inSection, inIdent, String.valueOf(inDefault));
        return JGSMDHString.toDouble(str, inDefault);
    }

    public String writeDouble(String inSection, String inIdent, double inValue) {
        String str = String.valueOf(inValue);
        return writeString(inSection, inIdent, str);
    }

    public float readFloat(String inSection, String inIdent, float inDefault) {
        String str = readString(inSection, inIdent, String.valueOf(inDefault));
        return JGSMDHString.toFloat(str, inDefault);
    }

    public String writeFloat(String inSection, String inIdent, float inValue) {
        String str = String.valueOf(inValue);
        return writeString(inSection, inIdent, str);
    }

    public int readInteger(String inSection, String inIdent, int inDefault) {
        String str = readString(inSection, inIdent, String.valueOf(inDefault));
        return JGSMDHString.toInteger(str, inDefault);
    }

    public String writeInteger(String inSection, String inIdent, int inValue) {
        String str = String.valueOf(inValue);
        return writeString(inSection, inIdent, str);
    }

    public long readLong(String inSection, String inIdent, long inDefault) {
        String str = readString(inSection, inIdent, String.valueOf(inDefault));
        return JGSMDHString.toLong(str, inDefault);
    }

    public String writeLong(String inSection, String inIdent, long inValue) {
        String str = String.valueOf(inValue);
        return writeString(inSection, inIdent, str);
    }

    /**
     * Only a non-empty document becomes edited.
     */
    @Override
    public void clear() {
        if (gSections.size() > 0) {
            setEdited();
        }
        gSections.clear();
    }

    /**
     * Sections and keys come out in comparator order, not input order. Comments, blank lines and
     * unclassified lines are not reproduced, and values are written as stored, with no escaping.
     */
    @Override
    public String getText() {
        String text = "";
        for (String key : gSections.keySet()) {
            text = text + String.format("[%s]", key) + "\r\n";
            TreeMap<String, String> section = gSections.get(key);
            if (section != null) {
                for (String skey : section.keySet()) {
                    text = text + String.format("%s=%s", skey, section.get(skey)) + "\r\n";
                }
            }
        }
        return text;
    }

    @Override
    public boolean saveToStream(OutputStream ostr, String inEncoding) {
        try {
            // A null encoding uses the platform default charset. An unknown name throws
            // UnsupportedEncodingException, a subclass of IOException, so it ends in the catch
            // below.
            BufferedWriter writer = new BufferedWriter(inEncoding == null ? new OutputStreamWriter(ostr) : new OutputStreamWriter(ostr, inEncoding));
            for (String key : gSections.keySet()) {
                writer.write(String.format("[%s]", key) + "\r\n");
                TreeMap<String, String> section = gSections.get(key);
                if (section != null) {
                    for (String skey : section.keySet()) {
                        writer.write(String.format("%s=%s", skey, section.get(skey)) + "\r\n");
                    }
                }
            }
            writer.flush();
            // Closing the writer also closes ostr, so the caller's stream cannot be written to
            // afterwards.
            writer.close();
        } catch (IOException ex) {
            addError(new JGSMDError(this, "saveToStream", "Cannot write to output stream", ex));
            return false;
        }
        return true;
    }
}
