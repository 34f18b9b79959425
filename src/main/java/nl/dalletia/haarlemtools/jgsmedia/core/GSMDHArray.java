/*
 * Static helpers for Java arrays. They convert between primitive and wrapper arrays, build and
 * resize arrays with a fill value, cut left, right and middle slices, and read or write single
 * elements with bounds checks. One method turns a comma-separated list of hex items into 4-byte
 * groups. Every slice method gets a half-open range [x, y) as a Point from leftPos, rightPos or
 * midPos, then copies max(0, y - x) elements into a new array of its own type. The toArray-style
 * builders pass their values to the matching set...Size method, which truncates or pads. Most
 * methods answer null input with null, an empty array or the caller's default rather than
 * throwing.
 */
package nl.dalletia.haarlemtools.jgsmedia.core;

import java.awt.Point;
import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * The class has no fields, so results depend only on the arguments. The setElementAt overloads are
 * the exception: they write into the caller's array.
 */
public class GSMDHArray {
    
    // -8 bits Conversions ---------------------------------------------------
    
    public static Byte[] bytesToByteObjects(byte[] value) {
        // Boxes each element into a new wrapper array of the same length. A null array gives null
        // and an empty array gives an empty one.
        if (value == null) {
            return null;
        }
        Byte[] result = new Byte[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    /**
     * Unboxes element by element. A null element makes the assignment throw NullPointerException,
     * so every element must be non-null, while a null array itself just gives null.
     */
    public static byte[] byteObjectsToBytes(Byte[] value) {
        if (value == null) {
            return null;
        }
        byte[] result = new byte[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    // -16 bits Conversions --------------------------------------------------
    
    public static Short[] shortToShortObjects(short[] value) {
        // Same boxing rule as the byte version, for 16-bit values.
        if (value == null) {
            return null;
        }
        Short[] result = new Short[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }

    /**
     * Unboxing here also throws NullPointerException on any null element.
     */
    public static short[] shortObjectsToShorts(Short[] value) {
        if (value == null) {
            return null;
        }
        short[] result = new short[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    // -32 bits Conversions --------------------------------------------------
    
    public static Integer[] integersToIntegerObjects(int[] value) {
        // Boxes each int into a new Integer array of equal length. Null in gives null out.
        if (value == null) {
            return null;
        }
        Integer[] result = new Integer[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    /**
     * Each element is unboxed, so a single null Integer stops the copy with NullPointerException.
     */
    public static int[] integerObjectsToIntegers(Integer[] value) {
        if (value == null) {
            return null;
        }
        int[] result = new int[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    // -64 bits Conversions --------------------------------------------------
    
    public static Long[] longsToLongObjects(long[] value) {
        // Boxes 64-bit values the same way; null stays null.
        if (value == null) {
            return null;
        }
        Long[] result = new Long[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    public static long[] longObjectsToLongs(Long[] value) {
        if (value == null) {
            return null;
        }
        long[] result = new long[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    // -Float Conversions ----------------------------------------------------
    
    public static Float[] floatsToFloatObjects(float[] value) {
        if (value == null) {
            return null;
        }
        Float[] result = new Float[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    public static float[] floatObjectsToFloats(Float[] value) {
        if (value == null) {
            return null;
        }
        float[] result = new float[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    // -Double Conversions ---------------------------------------------------
    
    public static Double[] doublesToDoubleObjects(double[] value) {
        if (value == null) {
            return null;
        }
        Double[] result = new Double[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    /**
     * Unboxes Double elements; as with the other unboxing methods, every element must be non-null.
     */
    public static double[] doubleObjectsToDoubles(Double[] value) {
        if (value == null) {
            return null;
        }
        double[] result = new double[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    // -Boolean Conversions --------------------------------------------------
    
    public static Boolean[] booleansToBooleanObjects(boolean[] value) {
        if (value == null) {
            return null;
        }
        Boolean[] result = new Boolean[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    /**
     * Unboxing a null Boolean element throws NullPointerException, so callers must fill every slot
     * first.
     */
    public static boolean[] booleanObjectsToBooleans(Boolean[] value) {
        if (value == null) {
            return null;
        }
        boolean[] result = new boolean[value.length];
        for (int i=0, dim=result.length; i<dim; i++) {
            result[i] = value[i];
        }
        return result;
    }
    
    // Construct Typed Arrays -------------------------------------------------
    
    public static Object[] toArray(Object ...values) {
        // With no values the element type stays Object, so toArray() returns an empty Object[].
        Class<?> clss = Object.class;
        if (values != null && values.length > 0) {
            // The result's runtime type is the class of the first value. That value must be
            // non-null, because getClass is called on it. Every later value must be an instance of
            // that class, or the copy in setSize throws ArrayStoreException. Two Strings give a
            // String[] that can be cast back, but a String followed by an Integer fails.
            clss = values[0].getClass();
        }
        // Using the value count as the size makes the result exactly as long as values. A null
        // varargs array counts as length 0 and yields an empty array.
        return setSize(values, clss, (values == null) ? 0 : values.length, null);
    }
    
    /**
     * The element type follows the same first-value rule, and size sets the length: a smaller size
     * truncates, a larger one pads with defaultValue, and a negative one keeps values.length. For
     * example, size 4, default "x" and values "a", "b" give the String[] {"a", "b", "x", "x"}.
     */
    public static Object[] toArray(int size, Object defaultValue, Object ...values) {
        Class<?> clss = Object.class;
        if (values != null && values.length > 0) {
            clss = values[0].getClass();
        }
        return setSize(values, clss, size, defaultValue);
    }
    
    public static byte[] bytesToArray(byte ...values) {
        // The size equals the source length, so no slot is left to pad and the result is a plain
        // copy of values. A null argument gives an empty array.
        return setBytesSize(values, (values == null) ? 0 : values.length, Byte.MIN_VALUE);
    }
    
    /**
     * The size parameter is a byte, so a result can have at most 127 elements through this
     * overload. A negative size keeps the source length.
     */
    public static byte[] bytesToArray(byte size, byte defaultValue, byte ...values) {
        return setBytesSize(values, size, defaultValue);
    }
    
    public static int[] integersToArray(int ...values) {
        // Copies values into a new int[] of the same length, or an empty array for null.
        return setIntegersSize(values, (values == null) ? 0 : values.length, Integer.MIN_VALUE);
    }
    
    public static int[] integersToArray(int size, int defaultValue, int ...values) {
        // Truncates or pads the copy to size with defaultValue; with size 3, default 7 and values
        // 1 gives {1, 7, 7}.
        return setIntegersSize(values, size, defaultValue);
    }
    
    public static long[] longsToArray(long ...values) {
        return setLongsSize(values, (values == null) ? 0 : values.length, Long.MIN_VALUE);
    }
    
    public static long[] longsToArray(int size, long defaultValue, long ...values) {
        return setLongsSize(values, size, defaultValue);
    }
    
    public static float[] floatsToArray(float ...values) {
        return setFloatsSize(values, (values == null) ? 0 : values.length, Float.MIN_VALUE);
    }
    
    public static float[] floatsToArray(int size, float defaultValue, float ...values) {
        return setFloatsSize(values, size, defaultValue);
    }
    
    public static double[] doublesToArray(double ...values) {
        return setDoublesSize(values, (values == null) ? 0 : values.length, Double.MIN_VALUE);
    }
    
    public static double[] doublesToArray(int size, double defaultValue, double ...values) {
        return setDoublesSize(values, size, defaultValue);
    }
    
    public static boolean[] booleansToArray(boolean ...values) {
        // A plain copy of values, or an empty array when the varargs array is null.
        return setBooleansSize(values, (values == null) ? 0 : values.length, false);
    }
    
    public static boolean[] booleansToArray(int size, boolean defaultValue, boolean ...values) {
        return setBooleansSize(values, size, defaultValue);
    }
    
    public static String[] stringsToArray(String ...values) {
        // Copies values into a new String[]; a null varargs array gives an empty array.
        return setStringsSize(values, (values == null) ? 0 : values.length, "");
    }
    
    /**
     * A negative size keeps the values' length; a larger size pads with defaultValue, which may
     * itself be null.
     */
    public static String[] stringsToArray(int size, String defaultValue, String ...values) {
        return setStringsSize(values, size, defaultValue);
    }
    
    // Change Array Size ------------------------------------------------------
    
    public static Object[] setSize(Object[] source, Class<?> clss, int size, Object defaultValue) {
        // A null source counts as length 0, so a null source with a positive size gives an array
        // filled entirely with defaultValue.
        int sourceSize = (source == null) ? 0 : source.length;
        // A negative size means keep the source length. A size of 0 gives an empty array of type
        // clss.
        int resultSize = (size < 0) ? sourceSize : size;
        // Array.newInstance builds an array whose runtime element type is clss, so callers may
        // cast the result, for example to String[]. The cast to Object[] needs clss to be a
        // reference type; a primitive class such as int.class yields an int[] and the cast throws
        // ClassCastException.
        Object[] result = (Object[])Array.newInstance(clss, resultSize);
        if (resultSize > 0) {
            // Shrinking or keeping the size copies only the first resultSize elements: {a, b, c}
            // with size 2 gives {a, b}. Source is non-null here because sourceSize >= resultSize >
            // 0.
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                // Growing copies the whole source, then pads the tail: {a, b, c} with size 5 and
                // default d gives {a, b, c, d, d}. The guard skips the copy when the source is
                // null or empty.
                if (sourceSize > 0) {
                    System.arraycopy(source, 0, result, 0, sourceSize);
                }
                for (int i=sourceSize; i<resultSize; i++) {
                    // The same defaultValue reference goes into every padded slot. It must be
                    // assignable to clss, or the store throws ArrayStoreException.
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Same size rules as setSize, on a byte array with no element class needed.
     */
    public static byte[] setBytesSize(byte[] source, int size, byte defaultValue) {
        int sourceSize = (source == null) ? 0 : source.length;
        int resultSize = (size < 0) ? sourceSize : size;
        // A new primitive array starts zero-filled, and the loop below overwrites only the padded
        // tail with defaultValue.
        byte[] result = new byte[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                if (sourceSize > 0) {
                    System.arraycopy(source, 0, result, 0, sourceSize);
                }
                for (int i=sourceSize; i<resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Same truncate-or-pad rules for int arrays: {1, 2} with size 4 and default 9 gives {1, 2, 9,
     * 9}.
     */
    public static int[] setIntegersSize(int[] source, int size, int defaultValue) {
        int sourceSize = (source == null) ? 0 : source.length;
        int resultSize = (size < 0) ? sourceSize : size;
        int[] result = new int[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                if (sourceSize > 0) {
                    System.arraycopy(source, 0, result, 0, sourceSize);
                }
                for (int i=sourceSize; i<resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Same truncate-or-pad rules for long arrays; a negative size returns a copy.
     */
    public static long[] setLongsSize(long[] source, int size, long defaultValue) {
        int sourceSize = (source == null) ? 0 : source.length;
        int resultSize = (size < 0) ? sourceSize : size;
        long[] result = new long[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                if (sourceSize > 0) {
                    System.arraycopy(source, 0, result, 0, sourceSize);
                }
                for (int i=sourceSize; i<resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    public static float[] setFloatsSize(float[] source, int size, float defaultValue) {
        int sourceSize = (source == null) ? 0 : source.length;
        int resultSize = (size < 0) ? sourceSize : size;
        float[] result = new float[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                if (sourceSize > 0) {
                    System.arraycopy(source, 0, result, 0, sourceSize);
                }
                for (int i=sourceSize; i<resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    public static double[] setDoublesSize(double[] source, int size, double defaultValue) {
        int sourceSize = (source == null) ? 0 : source.length;
        int resultSize = (size < 0) ? sourceSize : size;
        double[] result = new double[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                if (sourceSize > 0) {
                    System.arraycopy(source, 0, result, 0, sourceSize);
                }
                for (int i=sourceSize; i<resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Same rules for boolean arrays; a padded slot takes defaultValue rather than the false the
     * new array starts with.
     */
    public static boolean[] setBooleansSize(boolean[] source, int size, boolean defaultValue) {
        int sourceSize = (source == null) ? 0 : source.length;
        int resultSize = (size < 0) ? sourceSize : size;
        boolean[] result = new boolean[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                if (sourceSize > 0) {
                    System.arraycopy(source, 0, result, 0, sourceSize);
                }
                for (int i=sourceSize; i<resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    public static String[] setStringsSize(String[] source, int size, String defaultValue) {
        // Passing String.class makes setSize build a real String[], which is why this cast
        // succeeds.
        Object[] result = setSize(source, String.class, size, defaultValue);
        return (String[])result;
    }
    
    // Mid, Left & Right ------------------------------------------------------
    
    private static Point leftPos(int arrayLength, int length) {
        // A default Point is (0, 0), an empty range. Every caller in this class already returns
        // early on an empty array.
        if (arrayLength <= 0) {
            return new Point(); // Illegal
        }
        // Left slices always start at index 0; only the end varies.
        int absStart = 0;
        int absEnd = 0;
        if (length > 0) {
            // A positive length keeps the first length elements, capped at the array: with
            // arrayLength 10, length 3 gives [0, 3) and length 15 gives [0, 10).
            absEnd = (length > arrayLength) ? arrayLength : length;
        } else {
            // A non-positive length drops |length| elements from the end: with arrayLength 10,
            // length -3 gives [0, 7). Length 0 drops nothing and gives the whole array. A drop
            // larger than the array, such as -12, also gives the whole array rather than an empty
            // one.
            int absLength = Math.abs(length);
            absEnd = (absLength > arrayLength) ? arrayLength : arrayLength - absLength;
        }
        return new Point(absStart, absEnd);
    }
    
    public static Object[] left(Object[] value, int length) {
        // The result is always a new Object[], even when value is a String[], so it cannot be cast
        // back to the narrower array type; leftStrings keeps that type.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new Object[0]; // Illegal
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        // Copies the half-open range [x, y) that leftPos returned.
        int absLength = Math.max(0, absEnd - absStart);
        Object[] result = new Object[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Unlike leftPos, this helper is public. It returns a range that always ends at arrayLength.
     */
    public static Point rightPos(int arrayLength, int length) {
        if (arrayLength <= 0) {
            return new Point(); // Illegal
        }
        int absStart = 0;
        int absEnd = arrayLength;
        if (length > 0) {
            // A positive length keeps the last length elements: with arrayLength 10, length 3
            // gives [7, 10) and length 15 gives [0, 10).
            absStart = (length > arrayLength) ? 0 : arrayLength - length;
        } else {
            int absLength = Math.abs(length);
            // A non-positive length drops |length| elements from the front: with arrayLength 10,
            // length -3 gives [3, 10). Length 0 gives the whole array, and so does a drop larger
            // than the array, such as -12.
            absStart = (absLength > arrayLength) ? 0 : absLength;
        }
        return new Point(absStart, absEnd);
    }
    
    public static Object[] right(Object[] value, int length) {
        // Returns null for null and a new empty array for an empty input. Otherwise it returns a
        // new Object[] holding the range from rightPos.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new Object[0]; // Illegal
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        Object[] result = new Object[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Turns a start and length into a half-open range [x, y) inside an array of arrayLength.
     * Callers copy max(0, y - x) elements, so y <= x gives an empty result.
     */
    public static Point midPos(int arrayLength, int start, int length) {
        // An empty array yields the empty range (0, 0).
        if (arrayLength <= 0) {
            return new Point(); // Illegal
        }
        int absStart = 0;
        int absEnd = 0;
        // Non-negative start: the start is clamped to the last index. A positive length ends at start
        // + length, capped at arrayLength. With arrayLength 10, start 2 and length 3, the range is
        // [2, 5). A non-positive length ends that many elements before the end. With start 2 and
        // length -2, the range is [2, 8).
        if (start >= 0) {
            absStart = Math.max(0, Math.min(start, arrayLength - 1));
            if (length > 0) {
                // A start past the end still keeps one element: with arrayLength 10, start 15 and
                // length 3, the start clamps to 9 and the range is [9, 10).
                absEnd = Math.max(0, Math.min(start + length, arrayLength));
            } else {
                // Length 0 runs to the end, giving [2, 10) for start 2. An end before the start,
                // such as start 5 with length -8 ending at 2, makes callers copy nothing.
                absEnd = Math.max(0, Math.min(arrayLength + length, arrayLength));
            }
        } else {
            // Negative start counts back from the last index. With arrayLength 10, start -3
            // gives 6, and the value never drops below 0.
            absStart = Math.max(0, Math.min((arrayLength - 1) + start, arrayLength - 1));
            // Start -1 maps to arrayLength - 2, not to the last index: with arrayLength 10 it
            // gives 8.
            if (length > 0) {
                // A positive length ends at the counted-back start + length, capped at arrayLength.
                absEnd = Math.max(0, Math.min(absStart + length, arrayLength));
            } else {
                // A non-positive length ends at index -length, capped at arrayLength. With
                // start -3 and length -8, the range is [6, 8).
                absEnd = Math.max(0, Math.min(-length, arrayLength));
            }
        }
        return new Point(absStart, absEnd);
    }
    
    public static Object[] mid(Object[] value, int start, int length) {
        // Returns null for null input, and a new empty array for an empty input.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new Object[0]; // Illegal
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        // An end at or before the start gives a length of 0, so the copy below moves nothing and
        // the result is empty.
        int absLength = Math.max(0, absEnd - absStart);
        Object[] result = new Object[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    // -byte -----------------------------------------------------------------
    
    public static byte[] leftBytes(byte[] value, int length) {
        // Byte form of left: same range from leftPos, result a new byte[]. Null gives null and an
        // empty array gives an empty one.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new byte[0]; // Illegal
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        byte[] result = new byte[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static byte[] rightBytes(byte[] value, int length) {
        // Byte form of right, using the range from rightPos; length -2 on five bytes keeps the
        // last three.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new byte[0]; // Illegal
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        byte[] result = new byte[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static byte[] midBytes(byte[] value, int start, int length) {
        // Byte form of mid: with five bytes, start 1 and length 2, it copies indexes 1 and 2.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new byte[0]; // Illegal
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        byte[] result = new byte[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    // -int ------------------------------------------------------------------
    
    public static int[] leftIntegers(int[] value, int length) {
        // Int form of left; the copy is a new array, so later writes to it do not reach value.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new int[0]; // Illegal
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        int[] result = new int[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static int[] rightIntegers(int[] value, int length) {
        // Int form of right, with the same null and empty handling.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new int[0]; // Illegal
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        int[] result = new int[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static int[] midIntegers(int[] value, int start, int length) {
        // Int form of mid, using the range from midPos.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new int[0]; // Illegal
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        int[] result = new int[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    // -long -----------------------------------------------------------------
    
    public static long[] leftLongs(long[] value, int length) {
        // Long form of left; length 0 returns a full copy.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new long[0]; // Illegal
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        long[] result = new long[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static long[] rightLongs(long[] value, int length) {
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new long[0]; // Illegal
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        long[] result = new long[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static long[] midLongs(long[] value, int start, int length) {
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new long[0]; // Illegal
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        long[] result = new long[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    // -float ----------------------------------------------------------------
    
    public static float[] leftFloats(float[] value, int length) {
        // Float form of left, with the same range and copy rules.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new float[0]; // Illegal
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        float[] result = new float[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static float[] rightFloats(float[] value, int length) {
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new float[0]; // Illegal
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        float[] result = new float[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static float[] midFloats(float[] value, int start, int length) {
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new float[0]; // Illegal
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        float[] result = new float[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    // -double ---------------------------------------------------------------
    
    public static double[] leftDoubles(double[] value, int length) {
        // Double form of left, with the same range and copy rules.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new double[0]; // Illegal
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        double[] result = new double[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static double[] rightDoubles(double[] value, int length) {
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new double[0]; // Illegal
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        double[] result = new double[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static double[] midDoubles(double[] value, int start, int length) {
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new double[0]; // Illegal
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        double[] result = new double[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    // -boolean --------------------------------------------------------------
    
    public static boolean[] leftBoolean(boolean[] value, int length) {
        // Boolean form of left; length 0 returns a full copy.
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new boolean[0]; // Illegal
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        boolean[] result = new boolean[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static boolean[] rightBoolean(boolean[] value, int length) {
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new boolean[0]; // Illegal
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        boolean[] result = new boolean[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static boolean[] midBoolean(boolean[] value, int start, int length) {
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new boolean[0]; // Illegal
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        boolean[] result = new boolean[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    // -String ---------------------------------------------------------------
    
    public static String[] leftStrings(String[] value, int length) {
        // String form of left, which unlike left returns a real String[].
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new String[0]; // Illegal
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        String[] result = new String[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static String[] rightStrings(String[] value, int length) {
        // String form of right, returning a String[].
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new String[0]; // Illegal
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        String[] result = new String[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    public static String[] midStrings(String[] value, int start, int length) {
        // String form of mid, returning a String[]; an inverted range gives an empty String[].
        if (value == null) {
            return null; // Illegal
        }
        if (value.length <= 0) {
            return new String[0]; // Illegal
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        String[] result = new String[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    // Get- & SetElementAt ---------------------------------------------------

    public static Object getElementAt(Object[] src, int index, Object defaultValue) {
        // A null array reads as defaultValue.
        if (src == null) {
            return defaultValue;
        }
        // Any index outside [0, length), such as -1 or length itself, also yields defaultValue. A
        // caller cannot tell a miss from a stored value equal to the default.
        return ((index >= 0) && (index < src.length)) ? src[index] : defaultValue;
    }
    
    public static Object[] setElementAt(Object[] src, int index, Object value) {
        // The result aliases src, so the write happens in the caller's own array and the same
        // reference comes back; nothing is copied.
        Object[] result = src;
        // A null array or an out-of-range index is ignored without error, and the array comes back
        // unchanged, or null for null.
        if ((result != null) && (index >= 0) && (index < result.length)) {
            // If src is really a narrower array such as String[], storing a value of another type
            // throws ArrayStoreException.
            result[index] = value;
        }
        return result;
    }
    
    public static short getElementAt(short[] src, int index, short defaultValue) {
        // Same read rule for short arrays: a null array or an out-of-range index gives
        // defaultValue.
        if (src == null) {
            return defaultValue;
        }
        return ((index >= 0) && (index < src.length)) ? src[index] : defaultValue;
    }
    
        /**
         * Writes in place into src and returns the same reference; an out-of-range index changes
         * nothing.
         */
        public static short[] setElementAt(short[] src, int index, short value) {
        short[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Same bounds-checked read for byte arrays.
     */
    public static byte getElementAt(byte[] src, int index, byte defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        return ((index >= 0) && (index < src.length)) ? src[index] : defaultValue;
    }
    
    public static byte[] setElementAt(byte[] src, int index, byte value) {
        byte[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Same bounds-checked read for int arrays; index 3 on a three-element array returns
     * defaultValue.
     */
    public static int getElementAt(int[] src, int index, int defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        return ((index >= 0) && (index < src.length)) ? src[index] : defaultValue;
    }
    
    /**
     * Writes in place into the caller's int array; an out-of-range index or null array is ignored.
     */
    public static int[] setElementAt(int[] src, int index, int value) {
        int[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    public static long getElementAt(long[] src, int index, long defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        return ((index >= 0) && (index < src.length)) ? src[index] : defaultValue;
    }
    
    public static long[] setElementAt(long[] src, int index, long value) {
        long[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    public static float getElementAt(float[] src, int index, float defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        return ((index >= 0) && (index < src.length)) ? src[index] : defaultValue;
    }
    
    public static float[] setElementAt(float[] src, int index, float value) {
        float[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    public static double getElementAt(double[] src, int index, double defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        return ((index >= 0) && (index < src.length)) ? src[index] : defaultValue;
    }
    
    public static double[] setElementAt(double[] src, int index, double value) {
        double[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Same bounds-checked read for boolean arrays.
     */
    public static boolean getElementAt(boolean[] src, int index, boolean defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        return ((index >= 0) && (index < src.length)) ? src[index] : defaultValue;
    }
    
    /**
     * Writes in place into the caller's boolean array and returns the same reference.
     */
    public static boolean[] setElementAt(boolean[] src, int index, boolean value) {
        boolean[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    public static byte[] stringToByteArray(String value, boolean littleEndian) {
        // The items are collected in a list because the output length depends on how many bytes
        // each item yields.
        ArrayList<Byte> resultList = new ArrayList<Byte>();
        // Value must be non-null. Items are split on commas with no trimming, and String.split
        // drops trailing empty items, so "a,b," gives two items.
        String[] svalues = value.split(",");
        for (String svalue : svalues) {
            // Each item is converted on its own and adds max(4, its byte count) bytes to the
            // output. Two items of two bytes each give eight bytes.
            byte[] values = GSMDHString.hexToBytes(svalue);
            // Items shorter than four bytes are padded with zero bytes. The padding is written
            // before the item's own bytes in big-endian and after them in little-endian. For an
            // item giving {a, b}, big-endian output is 0,0,a,b and little-endian output is
            // b,a,0,0. Items of four or more bytes get no padding and are never cut short.
            for (int i=values.length; i<4 && !littleEndian; i++) {
                resultList.add((byte)0);
            }
            // Little-endian reverses only the item's own bytes and then appends the zero padding.
            if (littleEndian) {
                for (int i=values.length-1; i>=0; i--) {
                    resultList.add(values[i]);
                }
                for (int i=values.length; i<4; i++) {
                    resultList.add((byte)0);
                }
            } else {
                // In big-endian order the item's own bytes follow the padding unchanged.
                for (int i=0; i<values.length; i++) {
                    resultList.add(values[i]);
                }
            }
        }
        // The list holds only byte values, so no element is null and the unboxing in
        // byteObjectsToBytes cannot throw.
        Byte[] result = new Byte[resultList.size()];
        resultList.toArray(result);
        return GSMDHArray.byteObjectsToBytes(result);
    }
    
}
