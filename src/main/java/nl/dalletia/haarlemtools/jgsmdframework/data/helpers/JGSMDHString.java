/*
 * Provides stateless static helpers for Java strings: cutting by position or marker, splitting
 * into fields, null-tolerant searching and comparing, parsing text into numbers, dates and
 * coordinates, hex and HTML output, and padding, trimming, replacing and wildcard matching. The
 * index cutters left, right and mid treat a negative number as counting from the back. They are
 * the base that splitFixed, contains, the capitalize, zero-padding, never-start/end and coordinate
 * methods build on. The null-tolerant indexOf wrappers feed countOccurrences and the coordinate
 * parsers, and toInteger and toFloat supply the coordinate numbers. The only fields are constants,
 * so calls need no order and share no state.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.helpers;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class JGSMDHString 
{
    /**
     * Values for the align argument of the five-argument toHTML: 0, 1 and 2 become CSS text-align
     * left, center and right, and any other number falls back to left.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;
    
    /**
     * Values for the weight argument of the toHTML overloads: 1 gives "bold", 2 gives "italic",
     * and 0 or any other number gives "plain".
     */
    public static final int WEIGHT_PLAIN = 0;
    public static final int WEIGHT_BOLD = 1;
    public static final int WEIGHT_ITALIC = 2;
    
    // All the following functions always work as starting from a 0 indexed string for indexing.
    
    //Get the left part of the string until the specified index.
    //If the index is less than 0 the index will count from the backside of the string
    //If the index is larger than the length of the string the whole string is returned.
    public static String left (String value,int length) 
    {
        // Null is passed through and an empty string stays empty whatever the length, so callers
        // can chain cuts without checking.
        if (value == null)
            return null;
        else if (value.isEmpty()) 
        {
            {return "";}
        }
        else 
        {
            if (length >= 0) 
            {
                // A non-negative length keeps that many leading characters, e.g. left("abcdef", 2)
                // gives "ab" and left("abcdef", 9) gives the whole "abcdef".
                return length >= value.length() ? value : value.substring(0,length); 
            } 
            else 
            {
                // A negative length drops that many characters from the end: left("abcdef", -2)
                // gives "abcd", while -6 or less gives "".
                int absLength = Math.abs(length);
                return  absLength >= value.length() ? "" : value.substring(0, value.length()-absLength); 
            } 
        }
    }
    
    //Get the left part of the string until the specified string.
    public static String left (String value,String to)
    {
        // A null value maps pos to 0 so the call below returns null; a missing marker returns the
        // whole value, and otherwise the text before the first match is kept, e.g. left("key=val",
        // "=") gives "key". The marker must not be null once value is not.
        int pos = value == null ? 0 : value.indexOf(to);
        return pos < 0 ? value : left(value,pos);
    }
    
    //Get the right part of the string with the specified length.
    //If the length is less than 0 that many characters are skipped from the front of the string
    //If the length is larger than the length of the string the whole string is returned
    public static String right(String value,int length)
    {
        // Same null and empty handling as left(String,int).
        if (value == null)
            return null;
        else if (value.isEmpty()) 
        {
            {return "";}
        }
        else 
        {
            if (length >= 0) 
            {
                // right("abcdef", 2) keeps the last two characters "ef"; a length at or above the
                // string length returns it whole.
                return length >= value.length() ? value : value.substring(value.length()-length, value.length()); 
            } 
            else 
            {
                // A negative length skips characters from the front: right("abcdef", -2) gives
                // "cdef", and skipping the whole length or more gives "".
                int absLength = Math.abs(length);
                return  absLength >= value.length() ? "" : value.substring(absLength, value.length()); 
            } 
        }        
    }
    
    //Get the right part of the string starting after the specified string.
    public static String right(String value,String to)
    {
        // pos is the index of the last match. right(value, -(pos + to.length())) then skips
        // everything up to the end of that match.
        int pos = value == null ? -1 : value.lastIndexOf(to);
        // A negative pos means a null value or a needle that is not found, and then the whole
        // value is returned.
        return pos < 0 ? value : right(value, -(pos + to.length()));
    }
    
    //Get the part in the middle of the string starting at the specified index with the specified length.
    public static String mid(String value,int start,int length)
    {
        // Both bounds are clamped into 0..length before the cut, and the end index is exclusive.
        int absStart;
        int absEnd;
        
        if (value == null)
            return null;
        else if (value.isEmpty()) 
        {
            {return "";}
        }
        else 
        {
            if (start >= 0) 
            {
                // Non-negative start: mid("abcdef", 2, 3) runs from index 2 to 5 and gives "cde";
                // a negative length sets the end from the back, so mid("abcdef", 1, -2) ends at
                // 6-2=4 and gives "bcd".
                absStart = Math.max(0, Math.min(start,value.length()-1));
                if (length >= 0)
                    absEnd = Math.max(0, Math.min(start+length, value.length()));
                else
                    absEnd = Math.max(0, Math.min(value.length() + length, value.length()));
            } else {
                // A negative start is taken as length-1+start: mid("abcdef", -1, 2) starts at 4
                // and gives "ef". With a negative length too, -length becomes the absolute end, so
                // mid("abcdef", -3, -5) runs from 2 to 5 and gives "cde".
                absStart = Math.max(0, Math.min(value.length()-1+start,value.length()-1));
                if (length >= 0)
                    absEnd = Math.max(0, Math.min(absStart+length, value.length()));
                else
                    absEnd = Math.max(0, Math.min(-length, value.length()));
            }
            // When the computed end falls before the start, e.g. mid("abcdef", 4, -3) with start 4
            // and end 3, substring throws StringIndexOutOfBoundsException.
            return value.substring(absStart,absEnd);
        }
    }
    
    //Split a string when the needle is found
    public static String[] split(String value,String splitValue) 
    {
        // Null or empty input yields one empty field rather than an empty array.
        if (value == null || value.isEmpty())
            {return new String[] {""};}
        else
        {
            String vvalue = value;
            int resultCount = 0;
            // value.length() slots always suffice: every pass consumes at least one character, and
            // the remainder is added only when it is non-empty.
            String[] maxResult = new String[vvalue.length()];

            // Example: split("a,,b,", ",") collects "a", "" and "b"; the final empty remainder is
            // not added, so a trailing separator adds no field while leading and doubled ones give
            // empty fields.
            int index = vvalue.indexOf(splitValue);
            while (index >= 0)
            {
                resultCount++;
                maxResult[resultCount-1] = vvalue.substring(0, index);
                // Scanning restarts after the end of the match.
                vvalue = vvalue.substring(index+Math.max(1, splitValue.length()));
                index = vvalue.indexOf(splitValue);
            }
            if (!vvalue.isEmpty())
            {
                resultCount++;
                maxResult[resultCount-1] = vvalue;
            }

            // Passes the array with the number of filled slots to JGSMDHArray.leftStrings, since
            // slots past resultCount are still null.
            return JGSMDHArray.leftStrings(maxResult, resultCount);
        }
    }

    //Split a string when the needle is found with a maximum count of fields
    public static String[] split(String value,String splitValue,int count) 
    {
        // A count of zero or less means no limit and defers to the two-argument split.
        if (count <= 0) 
        {
            return split(value, splitValue);
        }
        else
        {
            if (value == null || value.isEmpty())
                {return new String[] {""};}
            else
            {
                String vvalue = value;
                int resultCount = 0;
                String[] maxResult = new String[vvalue.length()];

                int index = vvalue.indexOf(splitValue);
                // Only count-1 fields are cut; whatever remains, separators included, becomes the
                // last field, so split("a,b,c,d", ",", 2) gives "a" and "b,c,d".
                while (index >= 0 && resultCount < (count-1))
                {
                    resultCount++;
                    maxResult[resultCount-1] = vvalue.substring(0, index);
                    vvalue = vvalue.substring(index+Math.max(1, splitValue.length()));
                    index = vvalue.indexOf(splitValue);
                }
                if (!vvalue.isEmpty())
                {
                    resultCount++;
                    maxResult[resultCount-1] = vvalue;
                }

                // resultCount never exceeds count here, since the loop adds at most count-1 fields
                // and the remainder one more; a shorter result, as from split("a,b", ",", 4), goes
                // to JGSMDHArray.setStringsSize with count and "" as the fill value.
                if (count <=  resultCount)
                    return JGSMDHArray.leftStrings(maxResult, resultCount);
                else
                    return JGSMDHArray.setStringsSize(maxResult, count, "");
            }
        }
    }

    /**
     * pad picks the count-limited split, which hands short results to setStringsSize, or a plain
     * split that is cut to count only when it has more fields, so split("a,b", ",", 4, false)
     * returns just two fields.
     */
    public static String[] split(String value, String splitValue, int count, boolean pad) {
        if (pad) {
            return split(value, splitValue, count);
        } else {
            String[] tmp = split(value, splitValue);
            if (count > 0 && count < tmp.length)
                return split(value, splitValue, count);
            else
                return tmp;
        }
    }
    //Split a string when the needle is found based on a regular expression
    public static String[] splitRegEx(String value,String regExValue)
    {
        // String.split with limit 0 drops trailing empty strings, so splitRegEx("a,b,,", ",")
        // gives two fields; regExValue is a regular expression, so "." or "|" must be escaped to
        // match literally.
        if (value == null || value.isEmpty())
            {return new String[] {""};}
        else
            return value.split(regExValue);
    }
    
    //Split a string when the needle is found based on a regular expression with a maximum count of fields
    public static String[] splitRegEx(String value,String regExValue,int count) 
    {
        // A positive count is passed as String.split's limit, which caps the result at count
        // fields, leaves the rest unsplit in the last one and keeps trailing empty strings.
        if (count <= 0)
            return splitRegEx(value, regExValue);
        else
        {
            if (value == null || value.isEmpty())
                {return new String[] {""};}
            else
                return value.split(regExValue, count);
        }
    }
    
    //Split a string when the needle is found based on a regular expression with a maximum count of fields
    public static String[] splitRegEx(String value, String regExValue, int count, boolean pad) {
        // With pad, a result shorter than count goes to JGSMDHArray.setStringsSize with "" as
        // fill; a count of zero or less never triggers this, since no array is shorter than that.
        if (pad) {
            String[] res = splitRegEx(value, regExValue, count);
            return count > res.length ? JGSMDHArray.setStringsSize(res, count, "") : res;
        } else {
            // Without pad, the unlimited split is redone with the limit only when it returned more
            // than count fields.
            String[] tmp = splitRegEx(value, regExValue);
            if (count > 0 && count < tmp.length)
                return splitRegEx(value, regExValue, count);
            else
                return tmp;
        }
    }
    
    // Split a string by fixed field sizes
    public static String[] splitFixed(String value,int[] positions)
    {
        // positions holds absolute cut indexes in ascending order, and the result has one field
        // more than positions: splitFixed("abcdefgh", {2, 5}) gives "ab", "cde" and "fgh".
        int offset = 0;
        int index = 0;
        
        String[] result = new String[positions.length+1];
        
        for (int pos:positions)
        {
            // Each field runs from the previous cut to this one, read through mid.
            result[index] = mid(value,offset,pos-offset);
            index++;
            offset = pos;
        }
        // The tail after the last cut comes from right with a negative length, which skips offset
        // characters; with no positions, or only zeros, the whole value is the last field.
        result[index] = offset == 0 ? value : right(value,-offset);
        return result;
    }
    
    // Trim only the left part of whitespace (left-right)
    public static String trimLeft(String value)
    {
        // Character.isWhitespace decides what is stripped, which is not the same set as
        // String.trim, which removes every character up to U+0020; a null value throws
        // NullPointerException.
        int i = 0;
        while (i < value.length() && Character.isWhitespace(value.charAt(i)))
        {
            i++;
        }
        // An all-whitespace string ends with i at its length and yields "".
        return value.substring(i);
    }
    
    // Trim only the right part of whitespace (left-right)
    public static String trimRight(String value)
    {
        // Scans back from the last character; i+1 is the exclusive end, so an all-whitespace
        // string gives substring(0, 0), which is "".
        int i = value.length() - 1;
        while (i >= 0 && Character.isWhitespace(value.charAt(i)))
        {
            i--;
        }
        return value.substring(0, i+1);
    }
  
    public static boolean isEmpty(String value)
    {
        return value == null || value.isEmpty();
    }
    
    public static boolean contains(String value,String subValue,int from) 
    {
        // A null value matches only a null subValue; with a non-null value, a null subValue makes
        // String.contains throw NullPointerException.
        if (value == null)
        {
            return (subValue == null);
        }
        else
        {
            // A positive from skips that many leading characters through right(value, -from); a
            // negative from instead keeps only the last -from characters, so from -2 on "abcdef"
            // searches "ef".
            String resvalue = from == 0 ? value : right(value,-from);
            return resvalue.contains(subValue);
        }
    }
        
    public static boolean containsIgnoreCase(String value,String subValue,int from) 
    {
        
        if (value == null)
        {
            return (subValue == null);
        }
        else
        {
            // Both sides are lowercased with toLowerCase() under the default locale before the
            // search.
            String resvalue = from == 0 ? value : right(value,-from);
            return resvalue.toLowerCase().contains(subValue.toLowerCase());
        }
    }
        
    public static boolean contains(String value,String subValue,int from,int to) 
    {
        if (value == null)
        {
            return (subValue == null);
        }
        else
        {
            // The window is mid(value, from, to-from), so to is exclusive: contains("abcdef",
            // "cd", 1, 4) searches "bcd" and returns true.
            String resvalue = mid(value,from,to-from);
            return resvalue.contains(subValue);
        }
    }
        
    public static boolean containsIgnoreCase(String value,String subValue,int from,int to) 
    {
        
        if (value == null)
        {
            return (subValue == null);
        }
        else
        {
            // Same window as contains(value, subValue, from, to), lowercased on both sides.
            String resvalue = mid(value,from,to-from);
            return resvalue.toLowerCase().contains(subValue.toLowerCase());
        }
    }
    
    public static boolean startsWith(String value,String subValue)
    {
        // For this and the other starts/ends helpers: two nulls compare as true, a null value with
        // a non-null subValue as false, and a null subValue with a non-null value throws
        // NullPointerException.
        if(value == null)
            return (subValue == null);
        else
            return value.startsWith(subValue);
    }
    
    public static boolean startsWith(String value,String subValue,int from)
    {
        if(value == null)
            return (subValue == null);
        else
            return value.startsWith(subValue,from);
    }
    
    public static boolean startsWithIgnoreCase(String value,String subValue)
    {
        if(value == null)
            return (subValue == null);
        else
            return value.toLowerCase().startsWith(subValue.toLowerCase());
    }
    
    public static boolean startsWithIgnoreCase(String value,String subValue,int from)
    {
        // from is an index into the lowercased copy of value, and String.startsWith returns false
        // when it is negative or leaves too little room for subValue.
        if(value == null)
            return (subValue == null);
        else
            return value.toLowerCase().startsWith(subValue.toLowerCase(),from);
    }
    
    public static boolean endsWith(String value,String subValue)
    {
        if(value == null)
            return (subValue == null);
        else
            return value.endsWith(subValue);
    }
        
    public static boolean endsWithIgnoreCase(String value,String subValue)
    {
        if(value == null)
            return (subValue == null);
        else
            return value.toLowerCase().endsWith(subValue.toLowerCase());
    }
    
    public static int indexOf(String value,String subValue)
    {
        // A null value gives 0 when subValue is also null, as if found at the start, and -1
        // otherwise; every index helper below keeps the same rule.
        if (value == null)
            return (subValue == null) ? 0 : -1;
        else
            return value.indexOf(subValue);
    }
  
    public static int indexOf(String value,String subValue,int fromIndex)
    {
        // String.indexOf treats a negative fromIndex as 0.
        if (value == null)
            return (subValue == null) ? 0 : -1;
        else
            return value.indexOf(subValue,fromIndex);
    }
     
    public static int indexOfIgnoreCase(String value,String subValue)
    {
        // Both sides are lowercased with the default locale, and the index returned is a position
        // in the lowercased copy.
        if (value == null)
            return (subValue == null) ? 0 : -1;
        else
            return value.toLowerCase().indexOf(subValue.toLowerCase());
    }
  
    public static int indexOfIgnoreCase(String value,String subValue,int fromIndex)
    {
        if (value == null)
            return (subValue == null) ? 0 : -1;
        else
            return value.toLowerCase().indexOf(subValue.toLowerCase(),fromIndex);
    }
    
    public static int lastIndexOf(String value,String subValue)
    {
        if (value == null)
            return (subValue == null) ? 0 : -1;
        else
            return value.lastIndexOf(subValue);
    }
  
    public static int lastIndexOf(String value,String subValue,int fromIndex)
    {
        // String.lastIndexOf searches backwards starting at fromIndex, so a match beginning after
        // it is not found.
        if (value == null)
            return (subValue == null) ? 0 : -1;
        else
            return value.lastIndexOf(subValue,fromIndex);
    }
     
    public static int lastIndexOfIgnoreCase(String value,String subValue)
    {
        if (value == null)
            return (subValue == null) ? 0 : -1;
        else
            return value.toLowerCase().lastIndexOf(subValue.toLowerCase());
    }
  
    public static int lastIndexOfIgnoreCase(String value, String subValue, int fromIndex)
    {
        if (value == null)
            return (subValue == null) ? 0 : -1;
        else
            return value.toLowerCase().lastIndexOf(subValue.toLowerCase(),fromIndex);
    }
    
    // Count the occurrences of a substring in the string
    public static int countOccurrences(String value, String SubValue)
    {
        // Matches are counted without overlap because the search resumes after each one:
        // countOccurrences("aaaa", "aa") gives 2. A null value with a non-null SubValue counts 0.
        int lastIndex = 0;
        int count = 0;
        while (lastIndex != -1) 
        {
            lastIndex = indexOf(value, SubValue, lastIndex);
            if (lastIndex != -1) 
            {
                count++;
                // Advancing by SubValue.length() is what moves the scan forward, so SubValue must
                // be non-empty.
                lastIndex += SubValue.length();
            }
        }
        return count;
    }
    
    // Count the occurrences of a substring in the string starting from a certain position
    public static int countOccurrences(String value, String SubValue, int fromIndex)
    {
        // Same scan begun at fromIndex, so matches starting before it are not counted:
        // countOccurrences("abab", "ab", 1) gives 1.
        int lastIndex = fromIndex;
        int count = 0;
        while (lastIndex != -1) 
        {
            lastIndex = indexOf(value, SubValue, lastIndex);
            if (lastIndex != -1) 
            {
                count++;
                lastIndex += SubValue.length();
            }
        }
        return count;
    }
    
    // Count the occurrences of a substring in the string (ignoring the case)
    public static int countOccurrencesIgnoreCase(String value, String SubValue)
    {
        // Case-insensitive version of the count through indexOfIgnoreCase, so
        // countOccurrencesIgnoreCase("AbAB", "ab") gives 2.
        int lastIndex = 0;
        int count = 0;
        while (lastIndex != -1) 
        {
            lastIndex = indexOfIgnoreCase(value, SubValue, lastIndex);
            if (lastIndex != -1) 
            {
                count++;
                lastIndex += SubValue.length();
            }
        }
        return count;
    }
    
    // Count the occurrences of a substring in the string starting from a certain position (ignoring the case)
    public static int countOccurrencesIgnoreCase(String value, String SubValue, int fromIndex)
    {
        int lastIndex = fromIndex;
        int count = 0;
        while (lastIndex != -1) 
        {
            lastIndex = indexOfIgnoreCase(value, SubValue, lastIndex);
            if (lastIndex != -1) 
            {
                count++;
                lastIndex += SubValue.length();
            }
        }
        return count;
    }
    
    // Check if first character of string is CAPITAL
    public static boolean startsWithCapital(String value)
    {
        // Null or empty counts as not capitalized.
        if (value == null || value.isEmpty()) 
        {
            return false;
        } else {
            String startChar = left(value, 1);
            // The test is whether uppercasing leaves the first character unchanged, so a digit,
            // space or other character without case also returns true, as for "9lives".
            return startChar.equals(startChar.toUpperCase());
        }
    }
    
    // Capitalize first character of string
    public static String capitalizeFirst(String value)
    {
        if (value == null || value.isEmpty()) 
        {
            return value;
        } else {
            String startChar = left(value, 1);
            // right(value, -1) drops the first character; a one-character value leaves "" here, so
            // capitalizeFirst("a") gives "A" and "hello" gives "Hello".
            String rest = right(value, -1);
            return  startChar.toUpperCase() + rest;
        }
    }
    
    // Lower-case first character of string
    public static String lowerCaseFirst(String value)
    {
        if (value == null || value.isEmpty()) 
        {
            return value;
        } else {
            // Mirror of capitalizeFirst: lowerCaseFirst("Hello") gives "hello", and null or ""
            // come back unchanged.
            String startChar = left(value, 1);
            String rest = right(value, -1);
            return  startChar.toLowerCase() + rest;
        }
    }

    public static byte[] hexToBytes(String value)
    {
        // Two hex digits make one byte; with an odd length the last digit is ignored because the
        // division rounds down, and a non-hex pair throws NumberFormatException.
        byte[] b = new byte[value.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int index = i * 2;
            int v = Integer.parseInt(value.substring(index, index + 2), 16);
            // The cast keeps the low eight bits, so "FF" parses to 255 and is stored as -1; both
            // letter cases are accepted by parseInt.
            b[i] = (byte) v;
        }
        return b; 
    }
    
    // Convert byte[] to a Hex representation of a String
    public static String bytesToHex(byte[] value)
    {
        // Upper-case digits only; each byte becomes exactly two characters.
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[value.length * 2];
        for (int j = 0; j < value.length; j++) 
        {
            // Masking with 0xFF stops sign extension, so the byte -1 becomes 255 and prints as
            // "FF"; {0x1A, -1} gives "1AFF".
            int v = value[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    // Reformat Datetime as text
    public static String reformatDateTime(String value,String fromFormat,String toFormat)
    {
        // Both patterns use Locale.ENGLISH so month and day names are read and written in English
        // whatever the default locale.
        SimpleDateFormat fromDateFormat = new SimpleDateFormat(fromFormat,Locale.ENGLISH);
        SimpleDateFormat toDateFormat = new SimpleDateFormat(toFormat,Locale.ENGLISH);
        try {
            // DateFormat.parse(String) must match at the start of the text but may leave text
            // after the match unused.
            Date valueDate = fromDateFormat.parse(value);
            return toDateFormat.format(valueDate);
        } catch (ParseException ex) {
            // On a ParseException the input comes back unchanged, so a failed parse looks the same
            // as text already in the target form.
            return value;
        }
    }

    // --- Conversions (to String and String to Types)
    
    public static int toInteger(String value, int defaultValue) {
        int result;
        try {
            // The value is trimmed before parsing, so " 42 " gives 42; text out of int range or
            // not a number returns defaultValue, while a null value throws NullPointerException at
            // trim(), which the catch does not handle.
            result = Integer.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Same trim-then-parse scheme for long; a suffixed "12L" throws NumberFormatException and
     * gives defaultValue.
     */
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
            // Float.valueOf also accepts forms such as "1e3" and "NaN", so these parse instead of
            // falling back to defaultValue.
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
            // Boolean.valueOf returns true only for "true" in any letter case, e.g. " TRUE " after
            // trimming, and false for any other text.
            result =Boolean.valueOf(value.trim());
        } catch (NumberFormatException ex) {
            result = defaultValue;
        }
        return result;
    }
    
    public static Calendar toCalendar(String value, String format,Calendar defaultValue)
    {
        // No locale is given, so the default locale reads any month or day names; a fresh Calendar
        // from Calendar.getInstance() carries the parsed time.
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        Calendar result = Calendar.getInstance();
        try {
            Date dt = fmt.parse(value.trim());
            result.setTime(dt);
        } catch (ParseException ex) 
        {
            // On a ParseException the caller's defaultValue object itself is returned, not a copy.
            result = defaultValue;
        }
        return result;
    }
    
    public static String fromCalendar(Calendar value, String format,String defaultValue)
    {
        // The pattern is applied with the default locale to value.getTime(); a null value throws
        // NullPointerException there.
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        return fmt.format(value.getTime());
    }
    
    public static String colorToHTML(Color value)
    {
        // Only the red, green and blue components are written, each 0 to 255, so Color.RED gives
        // "rgb(255,0,0)" and any alpha is dropped.
        return "rgb("+String.valueOf(value.getRed())+","+String.valueOf(value.getGreen())+","+String.valueOf(value.getBlue())+")";
    }
    
    public static String toHTML(String value,Color color)
    {
        // Newlines become <BR> and carriage returns are removed, so a "\r\n" line end yields one
        // <BR>; String.replaceAll takes regular expressions, and "\n" and "\r" match themselves.
        return String.format("<span style=\"font-weight:normal;color:%s\">%s</span>",
            colorToHTML(color),
            value.replaceAll("\n", "<BR>").replaceAll("\r",""));
    }

    public static String toHTML(String value, Color color, int weight) {

        // weight is mapped to a CSS word by the WEIGHT_ constant values, and unknown numbers fall
        // back to "plain".
        String weightStr = "plain";
        switch (weight) {
            case 1:
                weightStr = "bold";
                break;
            case 2:
                weightStr = "italic";
                break;
            case 0:
            default:
                weightStr = "plain";
                break;
        }
        return String.format("<span style=\"font-weight:%s;color:%s\">%s</span>", 
                weightStr,
                colorToHTML(color),
                value.replaceAll("\n", "<BR>").replaceAll("\r",""));
    }

    public static String toHTML(String value, Color color, int weight, int size) {

        String weightStr = "plain";
        switch (weight) {
            case 1:
                weightStr = "bold";
                break;
            case 2:
                weightStr = "italic";
                break;
            case 0:
            default:
                weightStr = "plain";
                break;
        }
        // size is inserted with %d as a bare number; color and text are built as in the
        // two-argument toHTML.
        return String.format("<span style=\"font-weight:%s;color:%s;font-size:%d\">%s</span>", 
                weightStr,
                colorToHTML(color),
                size,
                value.replaceAll("\n", "<BR>").replaceAll("\r",""));
    }

    public static String toHTML(String value, Color color, int weight, int size, int align) {
        // align is resolved through the ALIGN_ values, and the styled span is wrapped in a div
        // carrying that text-align.
        String alignStr = "left";
        switch (align) {
            case 1:
                alignStr = "center";
                break;
            case 2:
                alignStr = "right";
                break;
            case 0:
            default:
                alignStr = "left";
                break;
        }
        String weightStr = "plain";
        switch (weight) {
            case 1:
                weightStr = "bold";
                break;
            case 2:
                weightStr = "italic";
                break;
            case 0:
            default:
                weightStr = "plain";
                break;
        }
        return String.format("<div style=\"text-align: %s;\"><span style=\"font-weight:%s;color:%s;font-size:%d\">%s</span></div>", 
                alignStr,
                weightStr,
                colorToHTML(color),
                size,
                value.replaceAll("\n", "<BR>").replaceAll("\r",""));
    }
    
    // Get Lonlat format 1 (degrees, direction)
    public static Object[] toLonLat1(String value) {
        // The expected input is "<degrees> <minutes>&#39;<direction>". Whole degrees come before
        // the first space.
        int pos = indexOf(value," ");
        String tmpStr = value;
        double deg;
        if (pos >= 0) {
            // left(tmpStr, pos) is the whole-degree text, parsed with toInteger so bad text
            // becomes 0; right(value, -(pos+1)) then drops the degrees and the space.
            deg   = (double) toInteger(left(tmpStr,pos),0);
            tmpStr = right(value,-(pos+1));
        } else {
            // Without a space the whole value is read as degrees and no minutes remain, so "52"
            // gives 52.0 and direction "X".
            deg = (double) toInteger(tmpStr,0);
            tmpStr ="";
        }
        double frac;
        String dir;
        // The text before the &#39; entity is the decimal minutes, and the single character after
        // it is the direction. Without the marker, the direction is "X".
        pos = indexOf(tmpStr,"&#39;");
        if (pos >= 0) {
            frac = toFloat(left(tmpStr,pos),0.0f);
            // mid takes the one character after the marker, so only a single-letter direction is
            // read.
            dir  = mid(tmpStr,pos+"&#39;".length(),1);
        } else {
            frac = toFloat(tmpStr,0.0f);
            dir  = "X";
        }
        // Example: "52 30.5&#39;N" gives 52 + 30.5/60 = 52.5083 degrees and direction "N".
        deg = deg + (frac/60);
        // The array holds a boxed Double and a String.
        return new Object[] {deg,dir};    
    }
   
    // Get Lonlat format 2 (degrees, minutes, direction)
    public static Object[] toLonLat2(String value) {
        // Parses exactly as toLonLat1 and also returns the decimal minutes: "4 12.75&#39;E" gives
        // {4.2125, 12.75, "E"}.
        int pos = indexOf(value," ");
        String tmpStr = value;
        double deg;
        if (pos >= 0) {
            deg   = (double) toInteger(left(tmpStr,pos),0);
            tmpStr = right(value,-(pos+1));
        } else {
            deg = (double) toInteger(tmpStr,0);
            tmpStr ="";
        }
        double frac;
        String dir;
        pos = indexOf(tmpStr,"&#39;");
        if (pos >= 0) {
            frac = toFloat(left(tmpStr,pos),0.0f);
            dir  = mid(tmpStr,pos+"&#39;".length(),1);
        } else {
            frac = toFloat(tmpStr,0.0f);
            dir  = "X";
        }
        deg = deg + (frac/60);
        // The minutes are returned as a Double next to the degrees.
        return new Object[] {deg,frac,dir};
    }
    
    // Get Lonlat format 3 (degrees, whole minutes, rounded seconds, direction)
    public static Object[] toLonLat3(String value) {
        // Same parse as toLonLat1; the minutes are then split into whole minutes and seconds.
        int pos = indexOf(value," ");
        String tmpStr = value;
        double deg;
        if (pos >= 0) {
            deg   = (double) toInteger(left(tmpStr,pos),0);
            tmpStr = right(value,-(pos+1));
        } else {
            deg = (double) toInteger(tmpStr,0);
            tmpStr ="";
        }
        double frac;
        String dir;
        pos = indexOf(tmpStr,"&#39;");
        if (pos >= 0) {
            frac = toFloat(left(tmpStr,pos),0.0f);
            dir  = mid(tmpStr,pos+"&#39;".length(),1);
        } else {
            frac = toFloat(tmpStr,0.0f);
            dir  = "X";
        }
        deg = deg + (frac/60);
        // Math.floor gives whole minutes as a Double and Math.round gives seconds as a Long: "4
        // 12.75&#39;E" gives {4.2125, 12.0, 45, "E"}.
        return new Object[] {deg,Math.floor(frac),Math.round((frac -Math.floor(frac))*60),dir};  
    }

    // Get Lonlat format 4 (degrees, whole minutes, seconds, direction)
    public static Object[] toLonLat4(String value) {
        int pos = indexOf(value," ");
        String tmpStr = value;
        double deg;
        if (pos >= 0) {
            deg   = (double) toInteger(left(tmpStr,pos),0);
            tmpStr = right(value,-(pos+1));
        } else {
            deg = (double) toInteger(tmpStr,0);
            tmpStr ="";
        }
        double frac;
        String dir;
        pos = indexOf(tmpStr,"&#39;");
        if (pos >= 0) {
            frac = toFloat(left(tmpStr,pos),0.0f);
            dir  = mid(tmpStr,pos+"&#39;".length(),1);
        } else {
            frac = toFloat(tmpStr,0.0f);
            dir  = "X";
        }
        deg = deg + (frac/60);
        // As toLonLat3, but the seconds stay an unrounded Double, so 12.755 minutes gives about
        // 45.3 seconds, with float rounding noise since the minutes came from toFloat.
        return new Object[] {deg,Math.floor(frac),(frac -Math.floor(frac))*60,dir};  
    }
        
    // Repeat string 
    public static String repeat(String value,int times)
    {
        // A times of zero or less returns ""; each pass builds a new string from the growing
        // result.
        String result="";
        for (int i=0;i<times;i++)
        {
            result+=value;
        }
        return result;
    }
    
    // Never end a string with 
    public static String neverEndWith(String value)
    {
        // "/" is the default suffix.
        return neverEndWith(value,"/");
    }
    
    //Never end a string with
    public static String neverEndWith(String value,String subValue)
    {
        String result = value;
        // Repeats until no copy is left, so neverEndWith("a///") gives "a"; the match is
        // case-sensitive, and subValue must be non-empty since every string ends with "".
        while (result.endsWith(subValue)) {
            result = left(result,-subValue.length());
        }
        return result;
    }
 
    //Always end a string with
    public static String alwaysEndWith(String value)
    {
        return alwaysEndWith(value,"/");
    }
    
    //Always end a string with
    public static String alwaysEndWith(String value,String subValue)
    {
        // The check ignores case, unlike neverEndWith, so alwaysEndWith("NAME.TXT", ".txt") adds
        // nothing, while "dir" becomes "dir/" with the default.
        if (!(endsWithIgnoreCase(value, subValue)))
            return value+subValue;
        else
            return value;
    }
 
     //Never start a string with
    public static String neverStartWith(String value)
    {
        return neverStartWith(value,"/");
    }
    
    //Never start a string with
    public static String neverStartWith(String value,String subValue)
    {
        String result = value;
        while (result.startsWith(subValue)) {
            // Strips every leading copy through right(result, -length), so "//a" becomes "a";
            // subValue must be non-empty, as for neverEndWith.
            result = right(result,-subValue.length());
        }
        return result;
    }
 
    //Always start a string with
    public static String alwaysStartWith(String value)
    {
        return alwaysStartWith(value,"/");
    }
    
    //Always start a string with
    public static String alwaysStartWith(String value,String subValue)
    {
        // Case-insensitive like alwaysEndWith, so alwaysStartWith("a", "/") gives "/a".
        if (!(startsWithIgnoreCase(value, subValue)))
            return subValue+value;
        else
            return value;
    }

    //Pad a string with spaces to a max length (left)
    public static String padLeft(String value,int length)
    {
        // The width goes into a format string such as %1$5s, which pads on the left and never
        // truncates: padLeft("ab", 5) gives "   ab", and longer values come back whole.
        return String.format("%1$" + length + "s", value);  
    }
    
    //Pad a string with spaces to a max length (right)
    public static String padRight(String value,int length)
    {
        // The "-" flag left-justifies, so padRight("ab", 5) gives "ab   ".
        return String.format("%1$-" + length + "s", value);  
    }
    
    //Pad a string with 0's to a max length (left)
    public static String padZerosLeft(String value,int length)
    {
        // Unlike padLeft, the value is first cut to its leading length characters, so for a
        // non-negative length the result is always exactly length long: padZerosLeft("123", 5)
        // gives "00123" and padZerosLeft("123456", 4) gives "1234".
        String result = left(value,length);
        int len = result.length();
        for (int i=len;i < length;i++)
        {
            result = "0" + result;
        }
        return result;
    }
    
    //Pad a string with 0's to a max length (right)
    public static String padZerosRight(String value,int length)
    {
        // Same cut, with zeros appended: padZerosRight("12", 4) gives "1200".
        String result = left(value,length);
        int len = result.length();
        for (int i=len;i < length;i++)
        {
            result = result + "0";
        }
        return result;
    }
    
    //Replace all the instances of another string
    public static String replaceAll(String value,String original,String replaceWith)
    {
        // A literal, non-regex replacement, unlike String.replaceAll: replaceAll("a.b.c", ".",
        // "-") gives "a-b-c".
        String thePattern = original;
        String theStringToStudy = value;
        int currentIndex = 0,
            previousIndex = 0;

        final int theStringToStudyLength = theStringToStudy.length(),
                  thePatternLength = thePattern.length();

        StringBuilder theResultant = new StringBuilder();

        while (true)
        {
            currentIndex = theStringToStudy.indexOf( thePattern, previousIndex );                          
            // A miss sets currentIndex to the length so the remaining text is appended and the
            // loop ends after this pass.
            if (currentIndex == -1)
                currentIndex = theStringToStudyLength;

            String theStuffBeforePattern = theStringToStudy.substring( previousIndex, currentIndex );    
            theResultant.append( theStuffBeforePattern );                 

            if (currentIndex < theStringToStudyLength) 
                theResultant.append( replaceWith );   

            // Resuming after the matched text keeps matches from overlapping and never rescans
            // inserted text; original must be non-empty, since an empty pattern is found again at
            // the same index.
            previousIndex = currentIndex + thePatternLength; 

            if (currentIndex >= theStringToStudyLength) 
                break;                           
        }
        return theResultant.toString();
    }
    
    // Replace all the instances of another string (ignoring the case)
    public static String replaceAllIgnoreCase(String value,String original,String replaceWith)
    {
        // Matching runs on lowercased copies while the text between matches is copied from the
        // original value, so replaceAllIgnoreCase("Foo fOO", "foo", "bar") gives "bar bar";
        // indexes from the lowercased copy are applied to the original, which holds only while
        // lowercasing keeps every character's position.
        String needle = original;
        String haystack = value;
        String origNeedle = needle;
        String origHaystack = haystack;
        needle = origNeedle.toLowerCase();
        haystack = origHaystack.toLowerCase();

        int haystackLen = haystack.length();
        int needleLen = needle.length();

        int from = 0;
        int to = 0;

        StringBuilder output= new StringBuilder();

        for (;;) {
          to = haystack.indexOf(needle, from);

          if (to == -1) to = haystackLen;

          String stuffBeforeNeedle = origHaystack.substring(from, to);
          output.append(stuffBeforeNeedle);
          if (to < haystackLen) output.append(replaceWith);

          // When to is a match, indexOf(needle, to) returns to itself, so from becomes the index
          // just after that match.
          from = haystack.indexOf(needle, to) + needleLen;

          if (to >= haystackLen) break;
        }
        return output.toString();
    }
    
    // Match a mask with wildcards
    private static String wildcardToRegex(String wildcard){
        // The mask becomes an anchored regular expression: "*" matches any run, "?" one character,
        // and the listed regex characters are escaped, so "*.txt" becomes "^.*\.txt$".
        final StringBuilder s = new StringBuilder(wildcard.length());
        s.append('^');
        final int wildcardLength = wildcard.length();
        for (int i = 0; i < wildcardLength; i++) {
            final char c = wildcard.charAt(i);
            switch(c) {
                case '*':{
                    s.append(".*");
                    break;
                }
                case '?':{
                    s.append(".");
                    break;
                }
                // escape special regexp-characters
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
                case '\\': {
                    s.append("\\");
                    s.append(c);
                    break;
                }
                default:{
                    s.append(c);
                }
            }
        }
        s.append('$');
        return(s.toString());
    }
    
    public static boolean matchesMask(String value,String mask)
    {
        // String.matches requires the whole value to match and is case-sensitive:
        // matchesMask("report.txt", "*.txt") is true, while "report.TXT" is false.
        return value.matches(wildcardToRegex(mask));
    }
    
    public static String toFilename(String value) 
    {
        // Every character other than an ASCII letter, digit, dot or hyphen becomes "_", one for
        // one: "my file (1).txt" gives "my_file__1_.txt".
        return value.replaceAll("[^a-zA-Z0-9\\.\\-]", "_");
    }
}
