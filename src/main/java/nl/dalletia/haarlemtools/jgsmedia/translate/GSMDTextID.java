package nl.dalletia.haarlemtools.jgsmedia.translate;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Defines a Text ID object and the related functionality.
 */
public class GSMDTextID {

    /**
     * Holds either a digest of the text or the single byte 0; the single 0 byte marks an empty
     * external ID in isEmpty.
     */
    private final byte[] gMD5;
    /**
     * Integer.MIN_VALUE means no integer ID has been assigned; every non-integer constructor sets
     * it.
     */
    private final int gID;
    private final int gType;
    /**
     * ID type representing and integer.
     */
    public static final int TYPE_INT = 0;
    /**
     * ID type representing an external ID.
     */
    public static final int TYPE_EXT = 1;

    private String defaultText;

    /**
     * Creates an text ID object.
     */
    public GSMDTextID() {
        // A single 0 byte keeps toString and isEmpty working without a null check on gMD5.
        gMD5 = new byte[]{0};
        gID = Integer.MIN_VALUE;
        gType = TYPE_INT;
    }

    /**
     * Creates a text ID object.
     *
     * @param text the text to generate an etxternal ID object for.
     */
    public GSMDTextID(String text) {
        defaultText = text;
        byte[] csum;
        boolean issue;
        try {
            // Hashes the UTF-8 bytes, so the same text always yields the same 16-byte MD5 key
            // regardless of platform charset.
            csum = (text).getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            csum = md.digest(csum);
            issue = csum != null && csum.length > 0;
        } catch (UnsupportedEncodingException ex) {
            csum = new byte[]{0};
            issue = false;
        } catch (NoSuchAlgorithmException ex) {
            csum = new byte[]{0};
            issue = false;
        }
        // If hashing fails the object falls back to an empty integer ID rather than an external
        // one with a bogus digest.
        gMD5 = issue ? csum : new byte[]{0};
        gID = Integer.MIN_VALUE;
        gType = issue ? TYPE_EXT : TYPE_INT;
    }

    /**
     * Creates a text ID object from an external ID.
     *
     * @param MD5 the MD5 id to create the text ID object for.
     */
    public GSMDTextID(byte[] MD5) {
        // The array is stored as given, not copied, so later changes by the caller alter this ID
        // and its ordering in sorted maps.
        boolean issue = MD5 != null && MD5.length > 0;
        gMD5 = issue ? MD5 : new byte[]{0};
        gID = Integer.MIN_VALUE;
        gType = issue ? TYPE_EXT : TYPE_INT;
    }

    /**
     * Creates a text ID object from an integer.
     *
     * @param ID the ID to create the text ID object for.
     */
    public GSMDTextID(int ID) {
        gMD5 = new byte[]{0};
        gID = ID;
        gType = TYPE_INT;
    }

    /**
     * Retrieves the default text stored in this object. If no text is defined
     * null is returned.
     *
     * @return the default text.
     */
    protected String getDefaultText() {
        return defaultText;
    }

    /**
     * Retrieves if the text ID object represents an empty text ID object;
     *
     * @return true if the text ID object is empty; false otherwise.
     */
    public boolean isEmpty() {
        // Emptiness depends on the type: integer IDs are empty at Integer.MIN_VALUE, external IDs
        // when they hold only the single 0 byte.
        if (gType == TYPE_INT) {
            return gID == Integer.MIN_VALUE;
        } else {
            return gMD5.length == 1 && gMD5[0] == 0;
        }
    }

    /**
     * Retrieves the string representation of this ID.
     *
     * @return the string representation of this ID.
     */
    @Override
    public String toString() {
        String result = "";
        if (gType == TYPE_EXT) {
            // Formats the digest as upper-case hex pairs joined by ':', e.g. bytes {0x0A, 0xFF}
            // give "0A:FF"; stringToTextID parses this form back.
            for (int i = 0; i < gMD5.length - 1; i++) {
                result = result + String.format("%02X", gMD5[i]) + ":";
            }
            result = result + String.format("%02X", gMD5[gMD5.length - 1]);
        } else {
            result = String.valueOf(gID);
        }
        return result;
    }

    /**
     * Performs an integer comparison.
     *
     * @param i1 the first integer to compare.
     * @param i2 the second integer to compare.
     * @return 1 if (i1>i2); -1 if (i1<i2); 0 otherwise.
     */
    public int integerCompare(int i1, int i2) {
        if (i1 > i2) {
            return 1;
        } else if (i1 < i2) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Compares this text ID with the specified text ID for order. Returns a
     * negative integer, zero, or a positive integer as this text ID is less
     * than, equal to, or greater than the specified object.
     *
     * @param o the Object to be compared.
     * @return value which is less than, equal to, or greater than 0.
     */
    public int compareTo(Object o) {
        if (o == null) {
            return 1;
        } else if (o instanceof GSMDTextID) {
            GSMDTextID ID = (GSMDTextID) o;
            // Integer IDs (type 0) always sort before external IDs (type 1), whatever their
            // values.
            int res = integerCompare(gType, ID.gType);
            if (res == 0) {
                if (gType == TYPE_EXT) {
                    // Shorter digests sort first; only equal-length digests are compared byte by
                    // byte.
                    res = integerCompare(gMD5.length, ID.gMD5.length);
                    if (res == 0) {
                        // Compares from index 15 down to 0, so both digests must hold at least 16
                        // bytes here; bytes are compared as signed values.
                        for (int i = 15; i >= 0; i--) {
                            res = integerCompare(gMD5[i], ID.gMD5[i]);
                            if (res != 0) {
                                return res;
                            }
                        }
                    }
                    return res;
                } else {
                    return integerCompare(gID, ID.gID);
                }
            } else {
                return res;
            }
        } else if (o instanceof Integer) {
            // Integers and strings are wrapped so that an ID compares equal to its numeric or
            // "XX:XX" textual form.
            return compareTo(new GSMDTextID((int) o));
        } else if (o instanceof String) {
            return compareTo(stringToTextID((String) o, true));
        }
        // Any other object is compared on its string form, ignoring case.
        return toString().compareToIgnoreCase(o.toString());
    }

    /**
     * Retrieves if this text ID is equal to the specified text ID.
     *
     * @param o the Object to be compared to.
     * @return if this text ID is equal to the specified text ID; false
     * otherwise.
     */
    @Override
    public boolean equals(Object o) {
        // Equality follows compareTo, so it also holds against Integer and String values; hashCode
        // is not overridden to match.
        return compareTo(o) == 0;
    }

    /**
     * Retrieves the text ID type represented by this ID. The following ID
     * types exists:
     * <br>1) GSMDTextID.TYPE_INT -> internal text ID
     * <br>2) GSMDTextID.TYPE_EXT -> external text ID
     *
     * @return the text ID type represented by this ID.
     */
    public int getType() {
        return gType;
    }

    /**
     * Retrieves the ID associated with this text ID. (Only applicable for
     * internal text ID's).
     *
     * @return the ID associated with this text ID.
     */
    public int getID() {
        return gID;
    }

    /**
     * Converts the specified string values to a text ID object.
     *
     * @param value the string to be converted as a text ID object.
     * @param isID true the value attribute represents an ID; false the value
     * attribute represents raw text.
     * @return the text ID object resulting from the conversion.
     */
    public static GSMDTextID stringToTextID(String value, boolean isID) {
        if (value == null) {
            return new GSMDTextID();
        } else if (isID) {
            if (value.contains(":")) {
                int len = value.length();
                // Each byte takes three characters ("XX:"), the last taking two, so length 47
                // gives ceil(47/3) = 16 bytes.
                byte[] bytes = new byte[(int) Math.ceil((double) len / 3)];
                for (int i = 0; i < len; i += 3) {
                    // Character.digit returns -1 for a non-hex character, which is folded into the
                    // byte without any error.
                    bytes[i / 3] = (byte) ((Character.digit(value.charAt(i), 16) << 4)
                            + Character.digit(value.charAt(i + 1), 16));
                }
                return new GSMDTextID(bytes);
            } else {
                try {
                    // Text that is neither hex-with-colons nor an integer yields an empty ID
                    // instead of an exception.
                    int ID = Integer.valueOf(value);
                    return new GSMDTextID(ID);
                } catch (NumberFormatException ex) {
                    return new GSMDTextID();
                }
            }
        } else {
            return new GSMDTextID(value);
        }
    }
}
