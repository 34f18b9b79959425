package nl.dalletia.haarlemtools.jgsmedia.translate;

import java.util.ArrayList;

/**
 * Defines a Text Info object and the related functionality.
 */
public class GSMDTextInfo {

    /**
     * Just an empty text id empty definition used to translate null-values to
     * an empty string.
     */
    public static final GSMDTextInfo EMPTY = new GSMDTextInfo(Integer.MIN_VALUE, "");

    /**
     * Every constructor replaces this array, so it always holds at least one element and never
     * null entries.
     */
    private GSMDTextID[] fTextID = new GSMDTextID[]{new GSMDTextID()};

    /**
     * The collection of data that should be used as argument for the
     * translation string.
     *
     * @see String.format()
     */
    private Object[] fData = null;

    /**
     * The number of line breaks in between two ID's/text.
     */
    private int fNumBreaks = 1;

    /**
     * The default or raw text.
     */
    private String fDefaultText;

    /**
     * Holds a text together with its ID.
     */
    class GSMDTextValue {

        /**
         * The text.
         */
        public String text;
        /**
         * The ID.
         */
        public int ID;

    }

    /**
     * Creates an new text info object.
     *
     * @param ID the text ID associated with this object.
     * @param defaultText the default text to be displayed if no registered text
     * is found.
     * @param data All data used to converted the textual information in a
     * presentable string.
     */
    public GSMDTextInfo(int ID, String defaultText, Object... data) {
        fTextID = new GSMDTextID[1];
        fTextID[0] = new GSMDTextID(ID);
        fDefaultText = defaultText;
        // An empty argument list is normalised to null; a null array passed explicitly is kept as
        // null too.
        if (data != null && data.length <= 0) {
            fData = null;
        } else {
            fData = data;
        }
    }
    
    /**
     * Creates an new text info object.
     *
     * @param ID the text ID associated with this object.
     */
    public GSMDTextInfo(GSMDTextID ID) {
        // Throws a NullPointerException when ID is null, before the null check of the delegated
        // constructor can run.
        this(ID, ID.getDefaultText());
    }

    /**
     * Creates an new text info object.
     *
     * @param ID the text ID associated with this object.
     * @param defaultText the default text to be displayed if no registered text
     * is found.
     * @param data All data used to converted the textual information in a
     * presentable string.
     */
    public GSMDTextInfo(GSMDTextID ID, String defaultText, Object... data) {
        fTextID = new GSMDTextID[1];
        fTextID[0] = ID == null ? new GSMDTextID() : ID;
        fDefaultText = defaultText;
        if (data != null && data.length <= 0) {
            fData = null;
        } else {
            fData = data;
        }
    }

    /**
     * Creates an new text info object.
     *
     * @param ID the text ID associated with this object.
     * @param defaultText the default text to be displayed if no registered text
     * is found.
     * @param numBreaks the number of line breaks between two ID's/texts.
     * @param data All data used to converted the textual information in a
     * presentable string.
     */
    public GSMDTextInfo(int[] ID, String defaultText, int numBreaks, Object... data) {
        fDefaultText = defaultText;
        fNumBreaks = numBreaks;
        // A null or empty ID array becomes a single empty ID, so index 0 always exists for
        // getTextID().
        if (ID== null || ID.length <= 0){
            fTextID = new GSMDTextID[1];
            fTextID[0] = new GSMDTextID();
        } else {
            fTextID = new GSMDTextID[ID.length];
            for (int i=0;i<ID.length;i++){
                fTextID[i] = new GSMDTextID(ID[i]);
            }
        }
        if (data != null && data.length <= 0) {
            fData = null;
        } else {
            fData = data;
        }
    }
    
    /**
     * Creates an new text info object.
     *
     * @param ID the text ID associated with this object.
     * @param defaultText the default text to be displayed if no registered text
     * is found.
     * @param numBreaks the number of line breaks between two ID's/texts.
     * @param data All data used to converted the textual information in a
     * presentable string.
     */
    public GSMDTextInfo(GSMDTextID[] ID, String defaultText, int numBreaks, Object... data) {
        fDefaultText = defaultText;
        fNumBreaks = numBreaks;
        if (ID== null || ID.length <= 0){
            fTextID = new GSMDTextID[1];
            fTextID[0] = new GSMDTextID();
        } else {
            fTextID = new GSMDTextID[ID.length];
            for (int i=0;i<ID.length;i++){
                // Null entries are replaced with empty IDs so later calls never meet a null
                // element.
                fTextID[i] = ID[i] == null ? new GSMDTextID() : ID[i];
            }
        }
        if (data != null && data.length <= 0) {
            fData = null;
        } else {
            fData = data;
        }
    }

    /**
     * Retrieves the textual ID associated with this object. If the ID has a
     * value of Integer.MIN_VALUE, then no ID has been assigned.
     *
     * @return the textual ID associated with this object.
     */
    public int getTextID() {
        return fTextID[0].getID();
    }

    /**
     * Retrieves the textual ID associated with this object. If the ID has a
     * value of Integer.MIN_VALUE, then no ID has been assigned.
     * 
     * @param Index the Index of the text ID that is to be retrieved.
     *
     * @return the textual ID associated with this object.
     */
    public int getTextID(int Index) {
        // Throws ArrayIndexOutOfBoundsException for an index outside 0..getTextCount()-1.
        return fTextID[Index].getID();
    }
    
    /**
     * Retrieves the textual ID associated with this object. If the ID has a
     * value of Integer.MIN_VALUE, then no ID has been assigned.
     *
     * @return the textual ID associated with this object.
     */
    public GSMDTextID getTextIDObject() {
        return fTextID[0];
    }

    /**
     * Retrieves the textual ID associated with this object. If the ID has a
     * value of Integer.MIN_VALUE, then no ID has been assigned.
     * 
     * @param Index the Index of the text ID object that is to be retrieved.
     *
     * @return the textual ID associated with this object.
     */
    public GSMDTextID getTextIDObject(int Index) {
        return fTextID[Index];
    }    
    
    /**
     * Retrieves the default text to be used if the ID is not found.
     *
     * @return the default text to be used if the ID is not found.
     */
    public String getDefaultText() {
        return fDefaultText;
    }
    
    /**
     * Retrieves the number of text ID's in this object.
     *
     * @return the number of text ID's in this object.
     */
    public int getTextCount() {
        return fTextID.length;
    }

    /**
     * Retrieves the number of line breaks between two ID's/texts.
     *
     * @return the number of line breaks between two ID's/texts.
     */
    public int getNumBreaks() {
        return fNumBreaks;
    }
    
    /**
     * Retrieves the data that should be used as arguments for the translation
     * string.The collection of data that should be used as argument for the
     * translation string.
     *
     * @return the data that should be used as arguments for the translation
     * string.
     * @see String.Format
     */
    public Object[] getData() {
        return fData;
    }

    /**
     * retrieves if the string resource ID attribute is defined (not equal to
     * 'Integer.MIN_VALUE')
     *
     * @return true if the attribute is defined; false otherwise.
     */
    public boolean isEmpty() {
        // The object is empty only when every one of its IDs is empty.
        for (int i=0;i<fTextID.length;i++){
            if (!fTextID[i].isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Retrieves a new text info object where the ID property has been changed
     * to the specifiied value.
     *
     * @param offset the offset to be used for deriving text info for an ID.
     * @return the new derived text info object.
     */
    public GSMDTextInfo deriveOffset(int offset) {
        int[] textID = fTextID == null ? null: new int[fTextID.length];
        if (textID != null){
            for (int i=0;i<textID.length;i++){
                // External IDs are not copied, so their slot stays 0 and the derived object holds
                // integer ID 0 there.
                if (fTextID[i].getType() == GSMDTextID.TYPE_INT) {
                    // Integer.MIN_VALUE (no ID) and Integer.MAX_VALUE (raw text marker) are kept
                    // unchanged; other IDs shift, e.g. 1010 with offset 5 becomes 1015.
                    textID[i] = fTextID[i].getID() == Integer.MIN_VALUE || fTextID[i].getID() == Integer.MAX_VALUE ? fTextID[i].getID() : fTextID[i].getID() + offset;
                }
            }
        }
        return new GSMDTextInfo(textID,fDefaultText,fNumBreaks,fData);
    }
    
    /**
     * Retrieves a new text info object where the default text attribute has
     * been changed to the specifiied value.
     *
     * @param defaultText the new default text attribute.
     * @return the new derived text info object.
     */
    public GSMDTextInfo deriveDefaultText(String defaultText) {
        // The ID objects are shared with the new object, not copied.
        return new GSMDTextInfo(fTextID,defaultText,fNumBreaks,fData);
    }

    /**
     * Retrieves a new text info object where the number of line breaks have
     * been changed.
     *
     * @param numBreaks the number of line breaks between two ID's/texts.
     * @return the new derived text info object.
     */
    public GSMDTextInfo deriveNumBreaks(int numBreaks) {        
        return new GSMDTextInfo(fTextID,fDefaultText,numBreaks,fData);
    }
    
    /**
     * Retrieves a new text info object where the data attribute has been
     * changed to the specifiied value.
     *
     * @param data the data that should be used as arguments for the
     * translation string.
     * @return the new derived text info object.
     * @see String.Format
     */
    public GSMDTextInfo deriveData(Object... data) {
        return new GSMDTextInfo(fTextID,fDefaultText,fNumBreaks, data);
    }

    /**
     * Converts an object to a text info object.
     *
     * @param data the object to be converted.
     * @return the converted object if the conversion is supported; null
     * otherwise.
     */
    public static GSMDTextInfo ObjectToTextInfo(Object data) {
        if (data instanceof Integer) {
            return new GSMDTextInfo((int) data, "");
        } else if (data instanceof String) {
            // Integer.MAX_VALUE renders as "%s", so the string itself is passed as the only format
            // argument and printed verbatim.
            return ((String)data).isEmpty() ? new GSMDTextInfo(Integer.MIN_VALUE, "") : new GSMDTextInfo(Integer.MAX_VALUE, (String)data, (String)data);
        } else if (data instanceof GSMDTextID) {
            return new GSMDTextInfo((GSMDTextID) data, "");
        } else if (data instanceof GSMDTextInfo) {
            // Returns the same instance, not a copy.
            return (GSMDTextInfo) data;
        }
        return null;
    }
    
    /**
     * Adds an "ID=default text" entry for every text ID of this object.
     *
     * @param defaults the list to add the entries to.
     */
    public void addToDefaults(ArrayList<String> defaults){
        for (GSMDTextID ID:fTextID){
            // Uses the key form that translate files use: a decimal number or colon-separated hex
            // digest.
            defaults.add(ID.toString() + "=" + getDefaultText());
        }
    }
}
