package nl.dalletia.haarlemtools.jgsmedia.translate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.MissingFormatArgumentException;
import java.util.Properties;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;

/**
 * Implementation of the basic GSMD translate file system and encapsulates all
 * calls for the conversion of text resources to human readable textual
 * translations. A translation file in the following format is used for
 * translation:
 * <br>- Key values are integers or resource names (MD5 bytes in hex,
 * separated by ':')
 * <br>- Remaining text is used as value
 * <br>- In texts, placeholders can by used, which will be rendered during the
 * conversion to strings as follows:
 * <br>* %d (as integer).
 * <br>* %s (as string).
 * <br>* %c (as single character).
 * <br>* %f (as floating point value).
 * <br>* %n (as newline)
 * <br>* See {@link String#format} documentation for more information.
 * <br>
 * <br>Example:
 * <br>1000=Welcome
 * <br>1010=Thanks for using %s.
 * <br>1020=Thanks for using %1$c%2$s.
 * <br>1030=Unfortunately an error occured in the %s while %s.
 * <br>
 * <br>Translate files should be stored in the following file format:
 * <br>APPLICATION_Language.translate
 * <br>Examples:
 * <br>MEGAPROG_ENG.translate
 * <br>MEGAPROG_NED.translate
 * <br>
 * <br>The following statements could be found inblock inside the code:
 * <br>GSMDTranslate translate = new GSMDTranslate("MEGAPROG");
 * <br>System.out.println(translate.getText(1000));
 * <br>System.out.println(translate.getText(new GSMDTextInfo(1010,"","MEGAPROG")));
 * <br>System.out.println(translate.getText(new GSMDTextInfo(1020,"",'@',"MEGAPROG")));
 * <br>System.out.println(translate.getText(new GSMDTextInfo(1030,"","ReportSystem","writing document")));
 * <br>
 */
public class GSMDTranslate {

    /**
     * Internal cash.
     */
    private final TreeMap<GSMDTextID, String> rbTranslate = new TreeMap<GSMDTextID, String>(new Comparator<GSMDTextID>() {
        // Delegates to GSMDTextID ordering, so integer IDs sort before digest IDs and equal IDs
        // share one entry.
        @Override
        public int compare(GSMDTextID t, GSMDTextID t1) {
            return t.compareTo(t1);
        }
    });

    /**
     * External cash.
     */
    private TreeMap<Object, String> rbTranslateExt = null;

    /**
     * The active language used for converting text resources to text.
     */
    private String fLanguage = "ENG";

    /**
     * Optional default key-value pairs that should be added to newly created
     * translate files.
     */
    private String[] fDefaults = null;

    /**
     * The directory where the translate files are stored.
     */
    private String fDir = "./Data/";

    /**
     * The directory where the default translate files are stored.
     */
    private String fDefDir = "./Data/";

    /**
     * The active application name used for locating the required translate file
     * to be used.
     */
    private final String fAppName;

    /**
     * Caches the text string index, to ensure that index based identifiers will
     * be used.
     */
    private final TreeMap<String, Integer> fStringIndex = new TreeMap<String, Integer>(new GSMDStringComparator());

    /**
     * Caches the text string index, to ensure that index based identifiers will
     * be used.
     */
    private final TreeMap<Integer, String> fReverseStringIndex = new TreeMap<Integer, String>(new JGSMDIntegerComparator());

    /**
     * English
     */
    public static final String LANGUAGE_ENGLISH = "ENG";
    /**
     * Dutch
     */
    public static final String LANGUAGE_DUTCH = "NED";
    /**
     * German
     */
    public static final String LANGUAGE_GERMAN = "DEU";
    /**
     * French
     */
    public static final String LANGUAGE_FRENCH = "FRA";
    /**
     * Arab
     */
    public static final String LANGUAGE_ARAB = "ARA";

    /**
     * Loads the specified default values into the specified properties object.
     *
     * @param props the properties object to load the defaults in.
     * @param defaults the values to be loaded.
     */
    protected Properties addValues(Properties props, String[] defaults) {
        // Returns null only when there is neither a file nor any defaults, which tells loadTexts
        // not to write a file.
        if (defaults == null && props == null) {
            return null;
        }
        boolean hasValues;
        if (props == null) {
            hasValues = false;
            props = new Properties();
        } else {
            hasValues = true;
        }
        if (defaults != null) {
            for (String defaultValue : defaults) {
                // Splits on the first '=' only, so values may contain '='; a missing '=' gives an
                // empty value.
                String[] pieces = defaultValue.split("=", 2);
                String name = pieces.length > 0 ? pieces[0] : "XXX";
                GSMDTextID ID = GSMDTextID.stringToTextID(name, true);
                String value = pieces.length > 1 ? pieces[1] : "";
                // Defaults always enter the cache, but a file value of the same key overrides them
                // in the loop below.
                rbTranslate.put(ID, value == null ? "" : value);
                // Existing file entries win; only keys missing from the file are added, which lets
                // loadTexts detect that the file grew.
                if (!props.containsKey(name)) {
                    props.setProperty(name, value);
                }
            }
        }
        // Without loaded properties the defaults put above are the whole content, so no second
        // pass is needed.
        if (hasValues) {
            // Fill translation cash:
            Enumeration enumr = props.propertyNames();
            while (enumr.hasMoreElements()) {
                String name = (String) enumr.nextElement();
                GSMDTextID ID = GSMDTextID.stringToTextID(name, true);
                String value = props.getProperty(name);
                rbTranslate.put(ID, value == null ? "" : value);
            }
        }
        return props;
    }

    /**
     * Creates a new application associated translate file.
     *
     * @param appName the name of the application to use the translate file
     * for.
     */
    public GSMDTranslate(String appName) {
        fAppName = appName;
        // Also loads the translation file, so construction touches the file system.
        setLanguage(null);
    }

    /**
     * Creates a new application associated translate file.
     *
     * @param appName the name of the application to use the translate file
     * for.
     * @param dir the application's data directory.
     * @param defdir the application's default data directory.
     */
    public GSMDTranslate(String appName, String dir, String defdir) {
        fAppName = appName;
        fDir = dir;
        // Throws a NullPointerException when dir is null; only an empty string falls back to
        // "./Data/".
        if (fDir.isEmpty()) {
            fDir = "./Data/";
        }
        // Ensures the directory ends in '/' because file names are concatenated directly onto it.
        fDir = fDir.endsWith("/") ? fDir : fDir + "/";
        fDefDir = defdir;
        if (fDefDir.isEmpty()) {
            fDefDir = "./Data/";
        }
        fDefDir = fDefDir.endsWith("/") ? fDefDir : fDefDir + "/";
        setLanguage(null);
    }

    /**
     * Creates a new application associated translate file.
     *
     * @param appName the name of the application to use the translate file
     * for.
     * @param dir the application's data directory.
     * @param defdir the application's default data directory.
     * @param language the language to be used.
     * @param defaults the optional default key-value pairs that should be added
     * to newly created translate files.
     */
    public GSMDTranslate(String appName, String dir, String defdir, String language, String[] defaults) {
        fAppName = appName;
        fDir = dir;
        if (fDir.isEmpty()) {
            fDir = "./Data/";
        }
        fDir = fDir.endsWith("/") ? fDir : fDir + "/";
        fDefDir = defdir;
        if (fDefDir.isEmpty()) {
            fDefDir = "./Data/";
        }
        fDefDir = fDefDir.endsWith("/") ? fDefDir : fDefDir + "/";
        if (defaults == null) {
            fDefaults = null;
        } else {
            fDefaults = new String[defaults.length];
            // Copies the array so later changes by the caller do not alter the defaults.
            System.arraycopy(defaults, 0, fDefaults, 0, defaults.length);
        }
        setLanguage(language);
    }

    /**
     * Assign an extra source map for text translation.
     * <br>The assigned object should be filled with:
     * <br>- Key == textual MD5 id, and Text == value
     * <br>- Key == numerical ID, and Text == value
     *
     * @param value the extra source map for text translation.
     */
    public void setExternalSource(TreeMap<Object, String> value) {
        // Stored by reference; lookups key it by GSMDTextID first and then by the plain integer
        // ID.
        rbTranslateExt = value;
    }

    /**
     * Retrieves the extra source map for text translation. (null means not
     * assigned)
     *
     * @return the extra source map for text translation.
     */
    public TreeMap<Object, String> getExternalSource() {
        return rbTranslateExt;
    }

    public TreeMap<String, Integer> getStringIndex() {
        return fStringIndex;
    }

    public TreeMap<Integer, String> getReverseStringIndex() {
        return fReverseStringIndex;
    }

    /**
     * Sets the string index used for translating string ID's to numbers.
     *
     * @param value the string index used for translating string ID's to
     * numbers.
     */
    public void setStringIndex(TreeMap<String, Integer> value) {
        // Both maps are refilled together so that they stay inverse to each other.
        fStringIndex.clear();
        fReverseStringIndex.clear();
        if (value != null) {
            fStringIndex.putAll(value);
            Iterator<String> it = value.navigableKeySet().iterator();
            while (it.hasNext()) {
                String str = it.next();
                int i = value.get(str);
                // When two strings share a number, the later key in sorted order overwrites the
                // reverse entry.
                fReverseStringIndex.put(i, str);
            }
        }
    }

    /**
     * Retrieves the string associated with the specified text info object.
     *
     * @param info the object to be converted into a formatted string.
     * @param offset the offset to be used if the text info object has an ID.
     * @return the translated string; unknown ID's are rendered as
     * "&lt;not found&gt;".
     */
    public String getText(GSMDTextInfo info, int offset) {
        String fmt = "";
        for (int i = 0; i < info.getTextCount(); i++) {
            if (!fmt.isEmpty()) {
                if (info.getNumBreaks() <= 0) {
                    // Zero or negative break counts join texts with a single space instead of
                    // newlines.
                    fmt = fmt.endsWith(" ") ? fmt : fmt + " ";
                } else {
                    for (int j = 0; j < info.getNumBreaks(); j++) {
                        fmt = fmt + "\n";
                    }
                }
            }
            if (info.getTextIDObject(i).getType() == GSMDTextID.TYPE_INT) {
                // The offset applies only to integer IDs, and also to the Integer.MIN_VALUE and
                // MAX_VALUE markers, so they lose their special meaning when offset is not 0.
                fmt = fmt + getTextExt(new GSMDTextID(info.getTextID(i) + offset));
            } else {
                fmt = fmt + getTextExt(info.getTextIDObject(i));
            }
        }

        Object[] data;
        if (info.getData() == null) {
            data = info.getData();
        } else {
            data = new Object[info.getData().length];
            for (int i = 0; i < data.length; i++) {
                if (info.getData()[i] instanceof GSMDTextInfo) {
                    // Nested text info arguments are rendered first, at offset 0, and passed as
                    // strings.
                    data[i] = getText((GSMDTextInfo) info.getData()[i]);
                } else {
                    data[i] = info.getData()[i];
                }
            }
        }

        // Dynamic formatting:
        String result = fmt;
        // Retries after removing each specifier that has no argument, so missing data drops
        // placeholders rather than throwing.
        while (true) {
            try {
                result = String.format(result, data);
                break; // successful
            } catch (MissingFormatArgumentException ex) {
                // Remove a formatting flag:
                int pos = result.lastIndexOf(ex.getFormatSpecifier());
                if (pos >= 0) {
                    result = result.substring(0, pos) + result.substring(pos + ex.getFormatSpecifier().length());
                } else {
                    // Gives up and returns the unformatted text when the specifier cannot be found
                    // literally, such as with flags or width.
                    return result;
                }
            }
        }
        return result;
    }

    /**
     * Retrieves the string associated with the specified text info object.
     *
     * @param info the object to be converted into a formatted string.
     * @return the translated string; unknown ID's are rendered as
     * "&lt;not found&gt;".
     */
    public String getText(GSMDTextInfo info) {
        return getText(info, 0);
    }

    /**
     * Retrieves the string associated with the specified ID.
     *
     * @param ID the ID used to search the string for.
     * @param offset the offset to be used if the ID is defined as integer.
     * @return the translated string if successful; "&lt;not found&gt;"
     * otherwise.
     */
    public String getText(int ID, int offset) {
        // Checked before the offset is added so the markers keep their meaning: MIN_VALUE means no
        // text, MAX_VALUE means pass-through of the argument.
        if (ID == Integer.MIN_VALUE) {
            return "";
        } else if (ID == Integer.MAX_VALUE) {
            return "%s";
        } else {
            return getTextExt(new GSMDTextID(ID + offset));
        }
    }

    /**
     * Retrieves the string associated with the specified ID.
     *
     * @param ID the ID used to search the string for.
     * @return the translated string if successful; "&lt;not found&gt;"
     * otherwise.
     */
    public String getTextExt(GSMDTextID ID) {
        if (ID.getType() == GSMDTextID.TYPE_INT && ID.getID() == Integer.MIN_VALUE) {
            return "";
        } else if (ID.getType() == GSMDTextID.TYPE_INT && ID.getID() == Integer.MAX_VALUE) {
            return "%s";
        } else {
            // The internal cache (file and defaults) takes precedence over the external map.
            String res = rbTranslate.get(ID);
            if (res == null) {
                if (rbTranslateExt == null) {
                    return "<not found>";
                }
                res = rbTranslateExt.get(ID);
                if (res == null) {
                    // Falls back to the integer key; for external IDs this is Integer.MIN_VALUE.
                    res = rbTranslateExt.get(ID.getID());
                    if (res == null) {
                        return "<not found>";
                    } else {
                        return res;
                    }
                } else {
                    return res;
                }
            } else {
                return res;
            }
        }
    }

    /**
     * Retrieves the string associated with the specified ID.
     *
     * @param ID the ID used to search the string for.
     * @return the translated string if successful; "&lt;not found&gt;"
     * otherwise.
     */
    public String getText(int ID) {
        return getTextExt(new GSMDTextID(ID));
    }

    /**
     * Retrieves the string associated with the specified ID.
     *
     * @param IDs the ID's used to search the string for.
     * @param numBreaks the number of line breaks between two ID's/texts.
     * @param data the data used as arguments in the format string.
     * @return the translated string; unknown ID's are rendered as
     * "&lt;not found&gt;".
     */
    public String getText(int[] IDs, int numBreaks, Object... data) {
        GSMDTextID[] IDObjects;
        if (IDs == null) {
            IDObjects = null;
        } else {
            IDObjects = new GSMDTextID[IDs.length];
            for (int i = 0; i < IDs.length; i++) {
                IDObjects[i] = new GSMDTextID(IDs[i]);
            }
        }
        return getTextExt(IDObjects, numBreaks, data);
    }

    /**
     * Retrieves the string associated with the specified ID.
     *
     * @param IDs the ID's used to search the string for.
     * @param numBreaks the number of line breaks between two ID's/texts.
     * @param data the data used as arguments in the format string.
     * @return the translated string; unknown ID's are rendered as
     * "&lt;not found&gt;".
     */
    public String getTextExt(GSMDTextID[] IDs, int numBreaks, Object... data) {
        String fmt = "";
        // Throws a NullPointerException when IDs is null, which getText(int[],...) passes on for a
        // null array.
        for (GSMDTextID ID : IDs) {
            if (!fmt.isEmpty()) {
                if (numBreaks <= 0) {
                    fmt = fmt.endsWith(" ") ? fmt : fmt + " ";
                } else {
                    for (int j = 0; j < numBreaks; j++) {
                        fmt = fmt + "\n";
                    }
                }
            }
            fmt = fmt + getTextExt(ID);
        }

        Object[] cdata;
        if (data == null) {
            cdata = data;
        } else {
            cdata = new Object[data.length];
            for (int i = 0; i < cdata.length; i++) {
                if (data[i] instanceof GSMDTextInfo) {
                    cdata[i] = getText((GSMDTextInfo) data[i]);
                } else {
                    cdata[i] = data[i];
                }
            }
        }
        // Unlike getText(GSMDTextInfo, int), missing arguments here throw
        // MissingFormatArgumentException.
        return String.format(fmt, cdata);
    }

    /**
     * Translates all embedded resources to human readable text.
     * <br>(embedded resources found in {$Pt<ID>,<parameters>} )
     *
     * @param str the string to be translated.
     * @return the translated string.
     */
    public String translate(String str) {
        String res = "";
        int offset = 0;

        // Scan string for translation tags:
        String lostr = str.toLowerCase();
        int pos = offset >= lostr.length() ? -1 : lostr.indexOf("{$pt", offset);
        while (pos >= 0) {
            res = res + str.substring(offset, pos);
            // Skips the four characters of "{$pt".
            offset = pos + 4;
            pos = offset >= lostr.length() ? -1 : lostr.indexOf("}", offset);
            String dir;
            if (pos >= 0) {
                dir = str.substring(offset, pos);
                offset = pos + 1;
            } else {
                // Without a closing brace the whole input string is taken as the tag content and
                // the rest is consumed.
                dir = str;
                offset = str.length();
            }
            // Content before the first comma is hashed as raw text to an MD5 ID; a tag without a
            // comma uses an empty argument.
            String[] tmp = dir.split(",", 2);
            GSMDTextID ID = new GSMDTextID(tmp[0]);
            // All text after the first comma is a single format argument.
            res = res + String.format(getTextExt(ID), tmp.length > 1 ? tmp[1] : "");
            pos = offset >= lostr.length() ? -1 : lostr.indexOf("{$pt", offset);
        }
        return res + str.substring(offset);
    }

    /**
     * Translates all embedded resources to human readable text.
     * <br>(embedded resources found in {$Pt<ID>,<parameters>} )
     *
     * @param strs the string array to be translated.
     * @return the translated string array.
     */
    public String[] translate(String[] strs) {
        for (int i = 0; i < strs.length; i++) {
            // Translates in place and returns the same array.
            strs[i] = translate(strs[i]);
        }
        return strs;
    }

    /**
     * Retrieves the language used for this translate.
     *
     * @return the language used for this translate.
     */
    public String getLanguage() {
        return fLanguage;
    }

    /**
     * Sets the language used for this translate.
     *
     * @param value the language used for this translate.
     */
    public final void setLanguage(String value) {
        if (value == null) {
            fLanguage = LANGUAGE_ENGLISH;
        } else {
            // Pads and truncates to exactly three characters in upper case, as the translate files
            // are named, e.g. "EN" becomes "EN ", "ENGLISH" becomes "ENG" and "ned" "NED".
            fLanguage = (value + "   ").substring(0, 3).toUpperCase(java.util.Locale.ROOT);
        }
        // Changing the language clears the cache and reloads it from the matching file.
        loadTexts(true);
    }

    private boolean copyFile(File source, File dest) {
        Path sourcePath = source.toPath();
        Path destPath = dest.toPath();
        try {
            Files.copy(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    private void loadTexts(boolean reload) {
        // Check if language file exists:
        File ini = new File(fDir + fAppName + "_" + fLanguage + ".translate");
        File defini = new File(fDefDir + fAppName + "_" + fLanguage + ".translate");

        if (reload) {
            // A full reload empties the cache first; appendTexts adds to it without clearing.
            rbTranslate.clear();
        }

        // A missing data file is seeded from the default directory before loading; a failed copy
        // falls through to file creation.
        if (ini.exists() == false && defini.exists() == true) {
            copyFile(defini, ini);
        }

        // Start autodetect:
        if (ini.exists()) {
            Properties props = new Properties();
            try {
                InputStream inputStream = new FileInputStream(ini);
                try {
                    // Reads as UTF-8; Properties.load on an InputStream would use ISO-8859-1.
                    Reader reader = new InputStreamReader(inputStream, "UTF-8");
                    try {
                        props.load(reader);
                    } finally {
                        reader.close();
                    }
                } finally {
                    inputStream.close();
                }

                // Load defaults:
                int oldlen = props.size();
                // Merges defaults into the loaded properties and fills the cache from both.
                props = addValues(props, fDefaults);
                // Writes the file back only when defaults added new keys.
                if (props.size() != oldlen) {
                    // File updated, so small file write:
                    try {
                        OutputStream out = new FileOutputStream(ini);
                        OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
                        props.store(writer, " GSMDTranslate translate file");
                    } catch (IOException ex) {

                    }
                }

            } catch (IOException ex) {
                // Unreadable file, use the defaults only:
                addValues(null, fDefaults);
            }

        } else {
            // file does not exists, so create it:
            Properties props = addValues(null, fDefaults);
            if (props != null) {
                try {
                    File dir = ini.getParentFile();
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    OutputStream out = new FileOutputStream(ini);
                    OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
                    props.store(writer, " GSMDTranslate translate file");
                } catch (IOException ex) {
                    // Default file cannot be written:
                }
            }
        }
    }

    /**
     * Apprnds the specified amount of text items.
     *
     * @param offset the offset used for determining the original text resource
     * ID.
     * @param defaults the array of default text resources to be added.
     */
    public void appendTexts(int offset, String[] defaults) {
        if (fDefaults == null && offset == 0) {
            // Stores the caller's array without copying; no offset applies.
            fDefaults = defaults;
        } else if (defaults != null && defaults.length > 0) {
            // Apply correct offset for all specified items:
            int index = fDefaults == null ? 0 : fDefaults.length;
            // Grows the defaults and appends the new entries after the existing ones.
            fDefaults = Arrays.copyOf(fDefaults == null ? new String[0] : fDefaults, index + defaults.length);
            for (String text : defaults) {
                String[] parts = text.split("=", 2);
                GSMDTextID textID = GSMDTextID.stringToTextID(parts[0], true);
                String textValue = parts.length < 2 ? "" : parts[1];
                if (textID.getType() == GSMDTextID.TYPE_INT) {
                    // Integer keys are stored already shifted, e.g. "10=Hi" with offset 1000
                    // becomes "1010=Hi"; hex keys keep their value.
                    fDefaults[index++] = String.valueOf(textID.getID() + offset) + "=" + textValue;
                } else {
                    fDefaults[index++] = textID.toString() + "=" + textValue;
                }
            }
        } else {
            return;
        }
        // Reloads without clearing, so new keys are added to the cache and written to the file.
        loadTexts(false);
    }
}
