/*
 * Static helpers for cutting, splitting, searching, converting and formatting strings. Counts
 * passed to left, right and mid follow one rule: a positive count keeps that many characters, and
 * a negative count drops that many from the other end. splitFixed, contains, capitalizeFirst,
 * neverStartWith and the coordinate parsers build on that rule. The search helpers treat a null
 * value as matching only a null sub-value. The class holds no state beyond constants, so calls
 * need no particular order.
 */
package nl.dalletia.haarlemtools.jgsmedia.core;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GSMDHString {
    /**
     * Alignment codes read by the five-argument toHTML. Any other value falls back to left.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * Weight codes read by the toHTML overloads. Any other value falls back to "plain".
     */
    public static final int WEIGHT_PLAIN = 0;
    public static final int WEIGHT_BOLD = 1;
    public static final int WEIGHT_ITALIC = 2;

    /**
     * A positive length keeps the first characters, and a negative length drops characters from
     * the end. left("abcdef", 4) gives "abcd" and left("abcdef", -2) also gives "abcd". Dropping
     * as many characters as the value has, or more, gives "". A length past the end gives the
     * whole value.
     */
    public static String left(String value, int length) {
        if (value == null) {
            return null;
        }
        if (value.isEmpty()) {
            return "";
        }
        if (length >= 0) {
            return length >= value.length() ? value : value.substring(0, length);
        } else {
            int absLength = Math.abs(length);
            return absLength >= value.length() ? "" : value.substring(0, value.length() - absLength);
        }
    }

    /**
     * Cuts before the first occurrence of the marker. For "key=val" and "=", pos is 3, so the
     * result is "key". A marker at index 0 gives "". A missing marker gives the whole value. A
     * null value reaches left(null, 0) and comes back null.
     */
    public static String left(String value, String to) {
        int pos = value == null ? 0 : value.indexOf(to);
        return pos < 0 ? value : GSMDHString.left(value, pos);
    }

    /**
     * Mirror of left: a positive length keeps the last characters, and a negative length drops
     * characters from the start. right("abcdef", 2) gives "ef" and right("abcdef", -2) gives
     * "cdef". A length of 0 gives "", which is why callers special-case an offset of 0.
     */
    public static String right(String value, int length) {
        if (value == null) {
            return null;
        }
        if (value.isEmpty()) {
            return "";
        }
        if (length >= 0) {
            return length >= value.length() ? value : value.substring(value.length() - length, value.length());
        } else {
            int absLength = Math.abs(length);
            return absLength >= value.length() ? "" : value.substring(absLength, value.length());
        }
    }

    public static String right(String value, String to) {
        // Cuts after the last occurrence of the marker. For "a/b/c" and "/", lastIndexOf is 3, so
        // right(value, -4) returns "c". A null value or a missing marker makes pos -1, and the
        // whole value is returned.
        int pos = value == null ? -1 : value.lastIndexOf(to);
        return pos < 0 ? value : GSMDHString.right(value, -(pos + to.length()));
    }

    /**
     * Both ends are clamped into the string before substring is called. mid("abcdef", 2, 3) gives
     * absStart 2 and absEnd 5, so the result is "cde". A start past the end is pulled back to the
     * last character, so mid("abc", 5, 2) gives "c". A negative start is counted from the end:
     * mid("abcdef", -1, 2) gives absStart 4 and returns "ef".
     */
    public static String mid(String value, int start, int length) {
        if (value == null) {
            return null;
        }
        if (value.isEmpty()) {
            return "";
        }
        int absStart, absEnd;
        if (start >= 0) {
            absStart = Math.max(0, Math.min(start, value.length() - 1));
            if (length >= 0) {
                absEnd = Math.max(0, Math.min(start + length, value.length()));
            } else {
                // A negative length here drops that many characters from the end instead of
                // counting forward from start.
                absEnd = Math.max(0, Math.min(value.length() + length, value.length()));
            }
        } else {
            absStart = Math.max(0, Math.min(value.length() - 1 + start, value.length() - 1));
            if (length >= 0) {
                absEnd = Math.max(0, Math.min(absStart + length, value.length()));
            } else {
                absEnd = Math.max(0, Math.min(-length, value.length()));
            }
        }
        // If clamping leaves absEnd before absStart, substring throws
        // StringIndexOutOfBoundsException.
        return value.substring(absStart, absEnd);
    }

    /**
     * Literal (non-regex) split. Leading empty pieces are kept and a trailing empty piece is
     * dropped, so "a,b," gives {"a","b"} and ",a" gives {"","a"}. A null or empty value gives a
     * single "".
     */
    public static String[] split(String value, String splitValue) {
        if (value == null || value.isEmpty()) {
            return new String[]{""};
        }
        String vvalue = value;
        int resultCount = 0;
        // Each piece consumes at least one character, so there are never more pieces than
        // characters and this buffer cannot overflow.
        String[] maxResult = new String[vvalue.length()];
        int index = vvalue.indexOf(splitValue);
        while (index >= 0) {
            resultCount++;
            maxResult[resultCount - 1] = vvalue.substring(0, index);
            // Math.max keeps the loop moving forward even when the separator is empty.
            vvalue = vvalue.substring(index + Math.max(1, splitValue.length()));
            index = vvalue.indexOf(splitValue);
        }
        if (!vvalue.isEmpty()) {
            resultCount++;
            maxResult[resultCount - 1] = vvalue;
        }
        // Hands the filled slots and their count to GSMDHArray.leftStrings.
        return GSMDHArray.leftStrings(maxResult, resultCount);
    }

    /**
     * Makes at most count-1 cuts and leaves the rest whole in the last piece. split("a,b,c", ",",
     * 2) gives {"a","b,c"}. A count of 0 or less falls back to the unlimited split.
     */
    public static String[] split(String value, String splitValue, int count) {
        if (count <= 0) return split(value, splitValue);
        if (value == null || value.isEmpty()) {
            return new String[]{""};
        }
        String vvalue = value;
        int resultCount = 0;
        String[] maxResult = new String[vvalue.length()];
        int index = vvalue.indexOf(splitValue);
        while (index >= 0 && resultCount < count - 1) {
            resultCount++;
            maxResult[resultCount - 1] = vvalue.substring(0, index);
            vvalue = vvalue.substring(index + Math.max(1, splitValue.length()));
            index = vvalue.indexOf(splitValue);
        }
        if (!vvalue.isEmpty()) {
            resultCount++;
            maxResult[resultCount - 1] = vvalue;
        }
        if (count <= resultCount) {
            return GSMDHArray.leftStrings(maxResult, resultCount);
        } else {
            // There are fewer pieces than count here, so the buffer goes to
            // GSMDHArray.setStringsSize with count and "" as the fill value.
            return GSMDHArray.setStringsSize(maxResult, count, "");
        }
    }

    /**
     * With pad false the result is never lengthened. split("a,b,c", ",", 5, false) returns the
     * three pieces, while a count of 2 still limits the cuts.
     */
    public static String[] split(String value, String splitValue, int count, boolean pad) {
        if (pad) {
            return split(value, splitValue, count);
        } else {
            String[] tmp = split(value, splitValue);
            if (count > 0 && count < tmp.length) {
                return split(value, splitValue, count);
            } else {
                return tmp;
            }
        }
    }

    /**
     * Uses String.split, which treats splitRegEx as a regular expression and drops trailing empty
     * strings. A null or empty value gives a single "".
     */
    public static String[] splitRegEx(String value, String regExValue) {
        if (value == null || value.isEmpty()) {
            return new String[]{""};
        }
        return value.split(regExValue);
    }

    public static String[] splitRegEx(String value, String regExValue, int count) {
        if (count <= 0) return splitRegEx(value, regExValue);
        if (value == null || value.isEmpty()) {
            return new String[]{""};
        }
        // With a positive limit, String.split returns at most count pieces and keeps trailing
        // empty strings.
        return value.split(regExValue, count);
    }

    public static String[] splitRegEx(String value, String regExValue, int count, boolean pad) {
        if (pad) {
            String[] res = splitRegEx(value, regExValue, count);
            // The limited split can still return fewer than count pieces. Only then is the array
            // grown to count with "" entries.
            return res.length < count ? GSMDHArray.setStringsSize(res, count, "") : res;
        } else {
            String[] tmp = splitRegEx(value, regExValue);
            if (count > 0 && count < tmp.length) {
                return splitRegEx(value, regExValue, count);
            } else {
                return tmp;
            }
        }
    }

    /**
     * Positions are absolute cut offsets in ascending order, and the result always has
     * positions.length + 1 entries. splitFixed("abcdefgh", {2,5}) gives "ab", then mid(2,3) "cde",
     * then the remainder "fgh".
     */
    public static String[] splitFixed(String value, int[] positions) {
        int offset = 0;
        int index = 0;
        String[] result = new String[positions.length + 1];
        for (int pos : positions) {
            result[index] = mid(value, offset, pos - offset);
            index++;
            offset = pos;
        }
        // right(value, 0) would return "", so an offset of 0 (no positions, or only a 0 cut)
        // returns the whole value instead.
        result[index] = (offset == 0) ? value : right(value, -offset);
        return result;
    }

    /**
     * Uses Character.isWhitespace rather than String.trim's test of "<= space". A value made only
     * of whitespace gives "".
     */
    public static String trimLeft(String value) {
        int i = 0;
        while (i < value.length() && Character.isWhitespace(value.charAt(i))) {
            i += 1;
        }
        return value.substring(i);
    }

    public static String trimRight(String value) {
        int i = value.length() - 1;
        while (i >= 0 && Character.isWhitespace(value.charAt(i))) {
            i -= 1;
        }
        return value.substring(0, i + 1);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * A from of 0 searches the whole value, because right(value, -0) would give "". A positive
     * from drops that many leading characters. A negative from searches only the last |from|
     * characters, since right receives a positive count.
     */
    public static boolean contains(String value, String subValue, int from) {
        if (value == null) {
            return subValue == null;
        }
        String resvalue = from == 0 ? value : GSMDHString.right(value, -from);
        return resvalue.contains(subValue);
    }

    public static boolean containsIgnoreCase(String value, String subValue, int from) {
        if (value == null) {
            return subValue == null;
        }
        String resvalue = from == 0 ? value : GSMDHString.right(value, -from);
        return resvalue.toLowerCase().contains(subValue.toLowerCase());
    }

    /**
     * Searches the slice mid(value, from, to - from). For "abcdef" with from 2 and to 4, the slice
     * is "cd". Clamping in mid applies to out-of-range bounds.
     */
    public static boolean contains(String value, String subValue, int from, int to) {
        if (value == null) {
            return subValue == null;
        }
        String resvalue = GSMDHString.mid(value, from, to - from);
        return resvalue.contains(subValue);
    }

    public static boolean containsIgnoreCase(String value, String subValue, int from, int to) {
        if (value == null) {
            return subValue == null;
        }
        String resvalue = GSMDHString.mid(value, from, to - from);
        return resvalue.toLowerCase().contains(subValue.toLowerCase());
    }

    public static boolean startsWith(String value, String subValue) {
        if (value == null) {
            return subValue == null;
        }
        return value.startsWith(subValue);
    }

    public static boolean startsWith(String value, String subValue, int from) {
        if (value == null) {
            return subValue == null;
        }
        return value.startsWith(subValue, from);
    }

    public static boolean startsWithIgnoreCase(String value, String subValue) {
        if (value == null) {
            return subValue == null;
        }
        return value.toLowerCase().startsWith(subValue.toLowerCase());
    }

    /**
     * from indexes the lowercased copy of value.
     */
    public static boolean startsWithIgnoreCase(String value, String subValue, int from) {
        if (value == null) {
            return subValue == null;
        }
        return value.toLowerCase().startsWith(subValue.toLowerCase(), from);
    }

    public static boolean endsWith(String value, String subValue) {
        if (value == null) {
            return subValue == null;
        }
        return value.endsWith(subValue);
    }

    public static boolean endsWithIgnoreCase(String value, String subValue) {
        if (value == null) {
            return subValue == null;
        }
        return value.toLowerCase().endsWith(subValue.toLowerCase());
    }

    /**
     * For a null value, the index helpers return 0 when subValue is also null and -1 otherwise,
     * matching the null rule of the boolean helpers.
     */
    public static int indexOf(String value, String subValue) {
        if (value == null) {
            return subValue == null ? 0 : -1;
        }
        return value.indexOf(subValue);
    }

    public static int indexOf(String value, String subValue, int fromIndex) {
        if (value == null) {
            return subValue == null ? 0 : -1;
        }
        return value.indexOf(subValue, fromIndex);
    }

    /**
     * The returned index comes from the lowercased copy. It equals the original position only
     * while lowercasing keeps the string's length.
     */
    public static int indexOfIgnoreCase(String value, String subValue) {
        if (value == null) {
            return subValue == null ? 0 : -1;
        }
        return value.toLowerCase().indexOf(subValue.toLowerCase());
    }

    public static int indexOfIgnoreCase(String value, String subValue, int fromIndex) {
        if (value == null) {
            return subValue == null ? 0 : -1;
        }
        return value.toLowerCase().indexOf(subValue.toLowerCase(), fromIndex);
    }

    public static int lastIndexOf(String value, String subValue) {
        if (value == null) {
            return subValue == null ? 0 : -1;
        }
        return value.lastIndexOf(subValue);
    }

    public static int lastIndexOf(String value, String subValue, int fromIndex) {
        if (value == null) {
            return subValue == null ? 0 : -1;
        }
        return value.lastIndexOf(subValue, fromIndex);
    }

    public static int lastIndexOfIgnoreCase(String value, String subValue) {
        if (value == null) {
            return subValue == null ? 0 : -1;
        }
        return value.toLowerCase().lastIndexOf(subValue.toLowerCase());
    }

    public static int lastIndexOfIgnoreCase(String value, String subValue, int fromIndex) {
        if (value == null) {
            return subValue == null ? 0 : -1;
        }
        return value.toLowerCase().lastIndexOf(subValue.toLowerCase(), fromIndex);
    }

    /**
     * Counts non-overlapping matches by jumping past each hit. "aaaa" with "aa" gives 2, not 3. A
     * null value with a non-null subValue gives 0.
     */
    public static int countOccurrences(String value, String subValue) {
        int lastIndex = 0;
        int count = 0;
        while (lastIndex != -1) {
            lastIndex = GSMDHString.indexOf(value, subValue, lastIndex);
            if (lastIndex != -1) {
                count++;
                lastIndex += subValue.length();
            }
        }
        return count;
    }

    /**
     * Same count, but the search starts at fromIndex.
     */
    public static int countOccurrences(String value, String subValue, int fromIndex) {
        int lastIndex = fromIndex;
        int count = 0;
        while (lastIndex != -1) {
            lastIndex = GSMDHString.indexOf(value, subValue, lastIndex);
            if (lastIndex != -1) {
                count++;
                lastIndex += subValue.length();
            }
        }
        return count;
    }

    /**
     * Same jump-past-each-hit count, on lowercased copies of both strings.
     */
    public static int countOccurrencesIgnoreCase(String value, String subValue) {
        int lastIndex = 0;
        int count = 0;
        while (lastIndex != -1) {
            lastIndex = GSMDHString.indexOfIgnoreCase(value, subValue, lastIndex);
            if (lastIndex != -1) {
                count++;
                lastIndex += subValue.length();
            }
        }
        return count;
    }

    public static int countOccurrencesIgnoreCase(String value, String subValue, int fromIndex) {
        int lastIndex = fromIndex;
        int count = 0;
        while (lastIndex != -1) {
            lastIndex = GSMDHString.indexOfIgnoreCase(value, subValue, lastIndex);
            if (lastIndex != -1) {
                count++;
                lastIndex += subValue.length();
            }
        }
        return count;
    }

    /**
     * Compares the first character with its uppercase form. A digit or punctuation mark counts as
     * capital, so "1abc" gives true.
     */
    public static boolean startsWithCapital(String value) {
        if (value == null || value.isEmpty()) return false;
        String startChar = GSMDHString.left(value, 1);
        return startChar.equals(startChar.toUpperCase());
    }

    /**
     * right(value, -1) drops the first character. For a one-character value it gives "", so "a"
     * becomes "A".
     */
    public static String capitalizeFirst(String value) {
        if (value == null || value.isEmpty()) return value;
        String startChar = GSMDHString.left(value, 1);
        String rest = GSMDHString.right(value, -1);
        return startChar.toUpperCase() + rest;
    }

    public static String lowerCaseFirst(String value) {
        if (value == null || value.isEmpty()) return value;
        String startChar = GSMDHString.left(value, 1);
        String rest = GSMDHString.right(value, -1);
        return startChar.toLowerCase() + rest;
    }

    /**
     * Reads two hex digits per byte, and an odd trailing digit is ignored. "FF" parses to 255, and
     * the cast stores it as -1. A non-hex pair throws NumberFormatException.
     */
    public static byte[] hexToBytes(String value) {
        byte[] b = new byte[value.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(value.substring(index, index + 2), 16);
            b[i] = (byte) v;
        }
        return b;
    }

    public static String bytesToHex(byte[] value) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[value.length * 2];
        for (int j = 0; j < value.length; j++) {
            // Masking with 0xFF stops sign extension, so byte -1 becomes 255 and is written as
            // "FF" in uppercase.
            int v = value[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Both formats use the English locale, so month and day names are read and written in English.
     * If the value cannot be parsed, it is returned unchanged.
     */
    public static String reformatDateTime(String value, String fromFormat, String toFormat) {
        SimpleDateFormat fromDateFormat = new SimpleDateFormat(fromFormat, Locale.ENGLISH);
        SimpleDateFormat toDateFormat = new SimpleDateFormat(toFormat, Locale.ENGLISH);
        try {
            Date valueDate = fromDateFormat.parse(value);
            return toDateFormat.format(valueDate);
        } catch (ParseException ex) {
            return value;
        }
    }

    /**
     * The value is trimmed before parsing, and text that is not an integer returns defaultValue. "
     * 42 " gives 42. "4.2" and the overflowing "3000000000" both give the default. A null value
     * throws, because only NumberFormatException is caught.
     */
    public static int toInteger(String value, int defaultValue) {
        int result;
        try {
            result = Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            result = defaultValue;
        }
        return result;
    }

    public static int toInteger(String value, int defaultValue, int radix) {
        int result;
        try {
            // radix selects the digit base, so "ff" with radix 16 gives 255.
            result = Integer.valueOf(value.trim(), radix);
        } catch (NumberFormatException ex) {
            result = defaultValue;
        }
        return result;
    }

    public static long toLong(String value, long defaultValue) {
        long result;
        try {
            result = Long.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            result = defaultValue;
        }
        return result;
    }

    public static float toFloat(String value, float defaultValue) {
        float result;
        try {
            // Float.valueOf also accepts forms such as "1e3", "NaN" and a trailing "f" suffix.
            result = Float.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            result = defaultValue;
        }
        return result;
    }

    public static double toDouble(String value, double defaultValue) {
        double result;
        try {
            result = Double.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            result = defaultValue;
        }
        return result;
    }

    public static boolean toBoolean(String value, boolean defaultValue) {
        boolean result;
        try {
            // Boolean.valueOf gives true only for "true" in any letter case, so " TRUE " gives
            // true and "yes" gives false.
            result = Boolean.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            result = defaultValue;
        }
        return result;
    }

    public static Calendar toCalendar(String value, String format, Calendar defaultValue) {
        // Uses the default locale and time zone, unlike reformatDateTime, which fixes English.
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        // Starts from the current time; defaultValue is returned whenever parsing fails.
        Calendar result = Calendar.getInstance();
        try {
            Date dt = fmt.parse(value.trim());
            result.setTime(dt);
        } catch (ParseException ex) {
            return defaultValue;
        }
        return result;
    }

    public static String fromCalendar(Calendar value, String format, String defaultValue) {
        // Formats with the default locale and time zone.
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        return fmt.format(value.getTime());
    }

    /**
     * Builds a CSS rgb() string and leaves out alpha. Red 255 with green and blue 0 gives
     * "rgb(255,0,0)".
     */
    public static String colorToHTML(Color value) {
        return "rgb("
                + String.valueOf(value.getRed()) + ","
                + String.valueOf(value.getGreen()) + ","
                + String.valueOf(value.getBlue()) + ")";
    }

    public static String toHTML(String value, Color color) {
        // Newlines are replaced before carriage returns, so "a\r\nb" becomes "a\r<BR>b" and then
        // "a<BR>b".
        return String.format("<span style=\"font-weight:normal;color:%s\">%s</span>",
                colorToHTML(color), value.replaceAll("\n","<BR>").replaceAll("\r",""));
    }

    public static String toHTML(String value, Color color, int weight) {
        String weightStr;
        switch(weight) {
            case WEIGHT_BOLD:
                weightStr = "bold";
                break;
            case WEIGHT_ITALIC:
                weightStr = "italic";
                break;
            default:
                weightStr = "plain";
                break;
        }
        // weightStr is written into the font-weight property whatever code was chosen.
        return String.format("<span style=\"font-weight:%s;color:%s\">%s</span>",
                weightStr, colorToHTML(color), value.replaceAll("\n","<BR>").replaceAll("\r",""));
    }

    public static String toHTML(String value, Color color, int weight, int size) {
        String weightStr;
        switch(weight) {
            case WEIGHT_BOLD:
                weightStr = "bold";
                break;
            case WEIGHT_ITALIC:
                weightStr = "italic";
                break;
            default:
                weightStr = "plain";
                break;
        }
        // size is inserted as a bare integer with no unit.
        return String.format("<span style=\"font-weight:%s;color:%s;font-size:%d\">%s</span>",
                weightStr, colorToHTML(color), size, value.replaceAll("\n","<BR>").replaceAll("\r",""));
    }

    public static String toHTML(String value, Color color, int weight, int size, int align) {
        String alignStr;
        switch(align) {
            case ALIGN_CENTER:
                alignStr = "center";
                break;
            case ALIGN_RIGHT:
                alignStr = "right";
                break;
            default:
                alignStr = "left";
                break;
        }
        String weightStr;
        switch(weight) {
            case WEIGHT_BOLD:
                weightStr = "bold";
                break;
            case WEIGHT_ITALIC:
                weightStr = "italic";
                break;
            default:
                weightStr = "plain";
                break;
        }
        // The alignment goes on an outer div, and the inner span carries weight, colour and size.
        return String.format("<div style=\"text-align: %s;\"><span style=\"font-weight:%s;color:%s;font-size:%d\">%s</span></div>",
                alignStr, weightStr, colorToHTML(color), size,
                value.replaceAll("\n","<BR>").replaceAll("\r",""));
    }

    // Parses "<degrees> <minutes>&#39;<direction>" into decimal degrees and direction
    public static Object[] toLonLat1(String value) {
        // Text before the first space is read as whole degrees. For "52 21.5&#39;N" that is 52,
        // and tmpStr becomes "21.5&#39;N". A non-integer degree part such as "52.5" falls back to
        // 0.
        int pos = indexOf(value, " ");
        String tmpStr = value;
        double deg;
        if (pos >= 0) {
            deg = GSMDHString.toInteger(GSMDHString.left(tmpStr, pos), 0);
            tmpStr = GSMDHString.right(value, -(pos + 1));
        } else {
            deg = GSMDHString.toInteger(tmpStr, 0);
            tmpStr = "";
        }
        // The minutes sit before the entity, and the single character after it is the direction.
        // Here frac is 21.5 and dir is "N". Without the entity, the whole remainder is read as
        // minutes and dir is "X".
        pos = indexOf(tmpStr, "&#39;");
        double frac;
        String dir;
        if (pos >= 0) {
            frac = GSMDHString.toFloat(GSMDHString.left(tmpStr, pos), 0.0f);
            dir = GSMDHString.mid(tmpStr, pos + "&#39;".length(), 1);
        } else {
            frac = GSMDHString.toFloat(tmpStr, 0.0f);
            dir = "X";
        }
        // 52 + 21.5 / 60 gives about 52.3583. The direction does not change the sign. Minutes are
        // parsed as a float, so their precision is float precision even though deg is a double.
        deg = deg + (frac / 60.0);
        return new Object[]{deg, dir};
    }

    /**
     * Parses the same way as toLonLat1 and also returns the decimal minutes: {deg, frac, dir}.
     */
    public static Object[] toLonLat2(String value) {
        int pos = indexOf(value, " ");
        String tmpStr = value;
        double deg;
        if (pos >= 0) {
            deg = GSMDHString.toInteger(GSMDHString.left(tmpStr, pos), 0);
            tmpStr = GSMDHString.right(value, -(pos + 1));
        } else {
            deg = GSMDHString.toInteger(tmpStr, 0);
            tmpStr = "";
        }
        pos = indexOf(tmpStr, "&#39;");
        double frac;
        String dir;
        if (pos >= 0) {
            frac = GSMDHString.toFloat(GSMDHString.left(tmpStr, pos), 0.0f);
            dir = GSMDHString.mid(tmpStr, pos + "&#39;".length(), 1);
        } else {
            frac = GSMDHString.toFloat(tmpStr, 0.0f);
            dir = "X";
        }
        deg = deg + (frac / 60.0);
        return new Object[]{deg, frac, dir};
    }

    public static Object[] toLonLat3(String value) {
        int pos = indexOf(value, " ");
        String tmpStr = value;
        double deg;
        if (pos >= 0) {
            deg = GSMDHString.toInteger(GSMDHString.left(tmpStr, pos), 0);
            tmpStr = GSMDHString.right(value, -(pos + 1));
        } else {
            deg = GSMDHString.toInteger(tmpStr, 0);
            tmpStr = "";
        }
        pos = indexOf(tmpStr, "&#39;");
        double frac;
        String dir;
        if (pos >= 0) {
            frac = GSMDHString.toFloat(GSMDHString.left(tmpStr, pos), 0.0f);
            dir = GSMDHString.mid(tmpStr, pos + "&#39;".length(), 1);
        } else {
            frac = GSMDHString.toFloat(tmpStr, 0.0f);
            dir = "X";
        }
        deg = deg + (frac / 60.0);
        // Splits the minutes into whole minutes and rounded seconds. For 21.5 that gives 21.0 and
        // 30, boxed as a Double and a Long because Math.round returns long.
        return new Object[]{deg, Math.floor(frac), Math.round((frac - Math.floor(frac)) * 60.0), dir};
    }

    public static Object[] toLonLat4(String value) {
        int pos = indexOf(value, " ");
        String tmpStr = value;
        double deg;
        if (pos >= 0) {
            deg = GSMDHString.toInteger(GSMDHString.left(tmpStr, pos), 0);
            tmpStr = GSMDHString.right(value, -(pos + 1));
        } else {
            deg = GSMDHString.toInteger(tmpStr, 0);
            tmpStr = "";
        }
        pos = indexOf(tmpStr, "&#39;");
        double frac;
        String dir;
        if (pos >= 0) {
            frac = GSMDHString.toFloat(GSMDHString.left(tmpStr, pos), 0.0f);
            dir = GSMDHString.mid(tmpStr, pos + "&#39;".length(), 1);
        } else {
            frac = GSMDHString.toFloat(tmpStr, 0.0f);
            dir = "X";
        }
        deg = deg + (frac / 60.0);
        // Like toLonLat3, but the seconds stay unrounded as a double, so 21.5 minutes gives 30.0.
        return new Object[]{deg, Math.floor(frac), ((frac - Math.floor(frac)) * 60.0), dir};
    }

    /**
     * A times of 0 or less gives "".
     */
    public static String repeat(String value, int times) {
        String result = "";
        for (int i = 0; i < times; i++) {
            result = result + value;
        }
        return result;
    }

    public static String neverEndWith(String value) {
        return neverEndWith(value, "/");
    }

    /**
     * Strips the suffix repeatedly, so "a///" with "/" becomes "a". The suffix check here is
     * case-sensitive, unlike alwaysEndWith.
     */
    public static String neverEndWith(String value, String subValue) {
        String result = value;
        while (result.endsWith(subValue)) {
            result = GSMDHString.left(result, -subValue.length());
        }
        return result;
    }

    public static String alwaysEndWith(String value) {
        return alwaysEndWith(value, "/");
    }

    /**
     * The check ignores case, so "file.TXT" with ".txt" is returned unchanged.
     */
    public static String alwaysEndWith(String value, String subValue) {
        if (!GSMDHString.endsWithIgnoreCase(value, subValue)) return value + subValue;
        return value;
    }

    public static String neverStartWith(String value) {
        return neverStartWith(value, "/");
    }

    /**
     * Strips the prefix repeatedly with right(result, -length). The prefix check is
     * case-sensitive.
     */
    public static String neverStartWith(String value, String subValue) {
        String result = value;
        while (result.startsWith(subValue)) {
            result = GSMDHString.right(result, -subValue.length());
        }
        return result;
    }

    public static String alwaysStartWith(String value) {
        return alwaysStartWith(value, "/");
    }

    /**
     * The check ignores case, so subValue is added only when no prefix matching in any case is
     * present.
     */
    public static String alwaysStartWith(String value, String subValue) {
        if (!GSMDHString.startsWithIgnoreCase(value, subValue)) return subValue + value;
        return value;
    }

    /**
     * The format width is a minimum: padLeft("ab", 5) gives "   ab", and longer values are not
     * truncated.
     */
    public static String padLeft(String value, int length) {
        return String.format("%1$" + length + "s", value);
    }

    public static String padRight(String value, int length) {
        return String.format("%1$-" + length + "s", value);
    }

    /**
     * The value is first cut to its leftmost length characters and then zero-filled. "7" with 3
     * gives "007", and "12345" with 3 gives "123".
     */
    public static String padZerosLeft(String value, int length) {
        String result = GSMDHString.left(value, length);
        int len = result.length();
        for (int i = len; i < length; i++) result = "0" + result;
        return result;
    }

    /**
     * Same truncation, with zeros appended: "7" with 3 gives "700".
     */
    public static String padZerosRight(String value, int length) {
        String result = GSMDHString.left(value, length);
        int len = result.length();
        for (int i = len; i < length; i++) result = result + "0";
        return result;
    }

    /**
     * Literal replacement, unlike String.replaceAll, which uses regular expressions. For "a.b.c"
     * with "." and "-": the first match is found at 1, "a-" is appended and from becomes 2. The
     * next match is at 3, "b-" is appended. No further match sets to at 5, "c" is appended and the
     * loop ends, giving "a-b-c".
     */
    public static String replaceAll(String value, String original, String replaceWith) {
        String needle = original;
        String hayStack = value;
        String origNeedle = needle;
        String origHayStack = hayStack;
        needle = origNeedle;
        hayStack = origHayStack;
        int hayStackLen = hayStack.length();
        int needleLen = needle.length();
        int from = 0;
        StringBuilder output = new StringBuilder();
        int to;
        do {
            to = hayStack.indexOf(needle, from);
            if (to == -1) {
                to = hayStackLen;
            }
            String stuffBeforeNeedle = hayStack.substring(from, to);
            output.append(stuffBeforeNeedle);
            if (to < hayStackLen) {
                output.append(replaceWith);
            }
            // Searching again from to finds the same match, and adding needleLen moves from past
            // it. When nothing is found, to already equals the length and the loop ends.
            from = hayStack.indexOf(needle,to) + needleLen;
        } while (to < hayStackLen);
        return output.toString();
    }

    /**
     * Matches on lowercased copies but copies text from the original, so ("Foo FOO", "foo", "x")
     * gives "x x". Indexes found in the lowercased copy are used on the original, which assumes
     * lowercasing keeps the length.
     */
    public static String replaceAllIgnoreCase(String value, String original, String replaceWith) {
        String needle = original;
        String hayStack = value;
        String origNeedle = needle;
        String origHayStack = hayStack;
        needle = origNeedle.toLowerCase();
        hayStack = origHayStack.toLowerCase();
        int hayStackLen = hayStack.length();
        int needleLen = needle.length();
        int from = 0;
        StringBuilder output = new StringBuilder();
        int to;
        do {
            to = hayStack.indexOf(needle, from);
            if (to == -1) {
                to = hayStackLen;
            }
            String stuffBeforeNeedle = origHayStack.substring(from, to);
            output.append(stuffBeforeNeedle);
            if (to < hayStackLen) {
                output.append(replaceWith);
            }
            from = hayStack.indexOf(needle,to) + needleLen;
        } while (to < hayStackLen);
        return output.toString();
    }

    /**
     * A null or empty value is replaced. A null replacement counts as "".
     */
    public static String replaceEmpty(String value, String replaceWith) {
        String rvalue = replaceWith == null ? "" : replaceWith;
        return value != null && !value.isEmpty() ? value : rvalue;
    }

    // Converts a '*'/'?' wildcard mask into an anchored regular expression
    private static String wildcardToRegex(String wildcard){
        // '*' becomes ".*", '?' becomes ".", and the listed regex metacharacters are escaped.
        // "*.txt" becomes "^.*\.txt$".
        StringBuilder s = new StringBuilder(wildcard.length());
        s.append('^');
        for(int i = 0, is = wildcard.length(); i < is; i++){
            char c = wildcard.charAt(i);
            switch(c){
                case '*':
                    s.append(".*");
                    break;
                case '?':
                    s.append(".");
                    break;
                case '(':
                case ')':
                case '[':
                case ']':
                case '$':
                case '^':
                case '.':
                case '{':
                case '}':
                case '|':
                case '\\':
                    s.append("\\");
                    s.append(c);
                    break;
                default:
                    s.append(c);
                    break;
            }
        }
        s.append('$');
        return(s.toString());
    }

    /**
     * The mask must match the whole value: "report.txt" matches "*.txt", and "abc" matches "a?c".
     */
    public static boolean matchesMask(String value, String mask) {
        return value.matches(wildcardToRegex(mask));
    }

    public static String toFilename(String value) {
        // Each character outside ASCII letters, digits, dot and hyphen becomes one underscore, so
        // "my file(1).txt" becomes "my_file_1_.txt".
        return value.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
    }
}
