package nl.dalletia.haarlemtools.jgsmedia.translate;

import java.util.TreeMap;

/**
 * The operations a text translator offers: ID lookup, formatting of text info objects, embedded
 * tag expansion and language selection.
 */
public interface GSMDTextInterface {

    /**
     * Maps string identifiers to numeric IDs; getReverseStringIndex holds the inverse mapping.
     */
    public TreeMap<String, Integer> getStringIndex();

    /**
     * Maps numeric IDs back to their string identifiers.
     */
    public TreeMap<Integer, String> getReverseStringIndex();
    
    /**
     * Sets the string index used for translating string ID's to numbers.
     *
     * @param value the string index used for translating string ID's to
     * numbers.
     */
    public void setStringIndex(TreeMap<String, Integer> value);

    /**
     * Retrieves the string associated with the specified text info object.
     *
     * @param info the object to be converted into a formatted string.
     * @return the translated string.
     */
    public String getText(GSMDTextInfo info);

    /**
     * Retrieves the string associated with the specified ID.
     *
     * @param ID the ID used to search the string for.
     * @return the translated string.
     */
    public String getText(int ID);

    /**
     * Retrieves the string associated with the specified ID.
     *
     * @param IDs the ID's used to search the string for.
     * @param numBreaks the number of line breaks between two ID's/texts.
     * @param data the data used as arguments in the format string.
     * @return the translated string.
     */
    public String getText(int[] IDs, int numBreaks, Object... data);

    /**
     * Translates all embedded resources to human readable text.
     * <br>(embedded resources found in {$Pt<ID>,<parameters>} )
     *
     * @param str the string to be translated.
     * @return the translated string.
     */
    public String translate(String str);

    /**
     * Translates all embedded resources to human readable text.
     * <br>(embedded resources found in {$Pt<ID>,<parameters>} )
     *
     * @param str the string array to be translated.
     * @return the translated string array.
     */
    public String[] translate(String[] str);

    /**
     * Retrieves the language used for this translate.
     *
     * @return the language used for this translate.
     */
    public String getLanguage();

    /**
     * Sets the language used for this translate.
     *
     * @param value the language used for this translate.
     */
    public void setLanguage(String value);

}
