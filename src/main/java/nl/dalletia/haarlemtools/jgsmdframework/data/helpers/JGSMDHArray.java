/*
 * Static helpers for Java arrays of primitives, boxed values, strings and objects: boxing and
 * unboxing copies, building and resizing arrays with a fill value, cutting slices from the left,
 * right or middle, bounds-checked element access, and parsing comma-separated hex text into a
 * padded byte array. The slice methods share one path: a position helper turns the caller's
 * length, and for mid also a start, into a java.awt.Point whose x is the inclusive start index and
 * y the exclusive end, and each wrapper clamps the count at zero and copies that range into a new
 * array with System.arraycopy. The toArray-style builders delegate to the matching set…Size
 * method, which copies a prefix or pads with a default. The class has no fields, so no call
 * depends on an earlier one; slices and resizes build new arrays, while setElementAt writes into
 * the array it is given.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.helpers;

import java.awt.Point;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class JGSMDHArray {
    
    /**
     * Boxes each byte into a new Byte[] of the same length; a null array gives null and an empty
     * array gives an empty Byte[].
     */
    public static Byte[] bytesToByteObjects(byte[] value) {
        if (value == null) {
            return null;
        } else {
            Byte[] result = new Byte[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Unboxes into a new byte[]. Auto-unboxing throws NullPointerException at the first null
     * element, so every element must be non-null; a null array itself returns null.
     * stringToByteArray uses this to turn its collected bytes back into a byte[].
     */
    public static byte[] byteObjectsToBytes(Byte[] value) {
        if (value == null) {
            return null;
        } else {
            byte[] result = new byte[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Same boxing copy as bytesToByteObjects, for short values; null in gives null out.
     */
    public static Short[] shortToShortObjects(short[] value) {
        if (value == null) {
            return null;
        } else {
            Short[] result = new Short[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Unboxing copy for shorts; a null element throws NullPointerException during the assignment,
     * so every slot must be filled first.
     */
    public static short[] shortObjectsToShorts(Short[] value) {
        if (value == null) {
            return null;
        } else {
            short[] result = new short[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Boxes each int; for example 1, 2 becomes a two-element Integer[] holding 1 and 2.
     */
    public static Integer[] integersToIntegerObjects(int[] value) {
        if (value == null) {
            return null;
        } else {
            Integer[] result = new Integer[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Unboxing copy for Integer[]; like the other unboxing helpers it needs every element to be
     * non-null.
     */
    public static int[] integerObjectsToIntegers(Integer[] value) {
        if (value == null) {
            return null;
        } else {
            int[] result = new int[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Boxing copy for longs, preserving order and length.
     */
    public static Long[] longsToLongObjects(long[] value) {
        if (value == null) {
            return null;
        } else {
            Long[] result = new Long[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Unboxing copy for Long[]; a null element throws NullPointerException.
     */
    public static long[] longObjectsToLongs(Long[] value) {
        if (value == null) {
            return null;
        } else {
            long[] result = new long[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Boxing copy for floats, preserving order and length.
     */
    public static Float[] floatsToFloatObjects(float[] value) {
        if (value == null) {
            return null;
        } else {
            Float[] result = new Float[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Unboxing copy for Float[]; a null element throws NullPointerException.
     */
    public static float[] floatObjectsToFloats(Float[] value) {
        if (value == null) {
            return null;
        } else {
            float[] result = new float[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Boxing copy for doubles, preserving order and length.
     */
    public static Double[] doublesToDoubleObjects(double[] value) {
        if (value == null) {
            return null;
        } else {
            Double[] result = new Double[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Unboxing copy for Double[]; a null element throws NullPointerException.
     */
    public static double[] doubleObjectsToDoubles(Double[] value) {
        if (value == null) {
            return null;
        } else {
            double[] result = new double[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Boxing copy for booleans, preserving order and length.
     */
    public static Boolean[] booleansToBooleanObjects(boolean[] value) {
        if (value == null) {
            return null;
        } else {
            Boolean[] result = new Boolean[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Boolean unboxing: a null element throws NullPointerException rather than becoming false.
     */
    public static boolean[] booleanObjectsToBooleans(Boolean[] value) {
        if (value == null) {
            return null;
        } else {
            boolean[] result = new boolean[value.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = value[i];
            }
            return result;
        }
    }
    
    /**
     * Builds an array whose runtime component type is the class of the first element, so
     * toArray("a", "b") yields a String[] that can be cast to String[]. The first element must be
     * non-null for getClass, and every later element must be assignable to that class or
     * System.arraycopy throws ArrayStoreException. With no arguments the component type falls back
     * to Object and the result is an empty Object[].
     */
    public static Object[] toArray(Object... values) {
        Class<?> clss;
        if (values != null && values.length > 0) {
            clss = values[0].getClass();
        } else {
            clss = Object.class;
        }
        // Passing the input's own length makes setSize copy every element with no padding.
        return setSize(values, clss, values == null ? 0 : values.length, null);
    }
    
    /**
     * Resizes the given values to size: a larger size pads with defaultValue, a smaller one keeps
     * only the leading elements, and a negative size keeps the input length. The component type
     * still comes from the first value, so defaultValue must be null or assignable to it. Example:
     * toArray(4, "x", "a", "b") gives a String[] of a, b, x, x.
     */
    public static Object[] toArray(int size, Object defaultValue, Object... values) {
        Class<?> clss;
        if (values != null && values.length > 0) {
            clss = values[0].getClass();
        } else {
            clss = Object.class;
        }
        return setSize(values, clss, size, defaultValue);
    }
    
    /**
     * Returns a new copy of exactly the given bytes; because the size passed is the input length,
     * setBytesSize copies without padding. A null array gives an empty byte[].
     */
    public static byte[] bytesToArray(byte... values) {
        return setBytesSize(values, values == null ? 0 : values.length, (byte) 0x80);
    }
    
    /**
     * size is a byte here, so it can range only from -128 to 127; a negative size keeps the input
     * length. Example: bytesToArray((byte) 3, (byte) 7, (byte) 1) gives 1, 7, 7.
     */
    public static byte[] bytesToArray(byte size, byte defaultValue, byte... values) {
        return setBytesSize(values, size, defaultValue);
    }
    
    /**
     * Copy of exactly the given ints with no padding, since size equals the input length; a null
     * array gives an empty int[].
     */
    public static int[] integersToArray(int... values) {
        return setIntegersSize(values, values == null ? 0 : values.length, 0x80000000);
    }
    
    /**
     * Example: integersToArray(3, 0, 5, 6, 7, 8) gives 5, 6, 7, keeping only the first three
     * values.
     */
    public static int[] integersToArray(int size, int defaultValue, int... values) {
        return setIntegersSize(values, size, defaultValue);
    }
    
    /**
     * Copy of exactly the given longs; a null array gives an empty long[].
     */
    public static long[] longsToArray(long... values) {
        return setLongsSize(values, values == null ? 0 : values.length, 0x8000000000000000L);
    }
    
    /**
     * Example: longsToArray(2, 9L) with no values gives 9, 9, since the empty input is padded to
     * the requested size.
     */
    public static long[] longsToArray(int size, long defaultValue, long... values) {
        return setLongsSize(values, size, defaultValue);
    }
    
    /**
     * Copy of exactly the given floats; a null array gives an empty float[].
     */
    public static float[] floatsToArray(float... values) {
        return setFloatsSize(values, values == null ? 0 : values.length, Float.MIN_VALUE);
    }
    
    /**
     * Example: floatsToArray(-1, 0f, 1f, 2f) returns 1.0, 2.0, because a negative size keeps the
     * input length.
     */
    public static float[] floatsToArray(int size, float defaultValue, float... values) {
        return setFloatsSize(values, size, defaultValue);
    }
    
    /**
     * Copy of exactly the given doubles; a null array gives an empty double[].
     */
    public static double[] doublesToArray(double... values) {
        return setDoublesSize(values, values == null ? 0 : values.length, Double.MIN_VALUE);
    }
    
    /**
     * Example: doublesToArray(3, 0.5, 1.0) gives 1.0, 0.5, 0.5.
     */
    public static double[] doublesToArray(int size, double defaultValue, double... values) {
        return setDoublesSize(values, size, defaultValue);
    }
    
    /**
     * Copy of exactly the given booleans; a null array gives an empty boolean[].
     */
    public static boolean[] booleansToArray(boolean... values) {
        return setBooleansSize(values, values == null ? 0 : values.length, false);
    }
    
    /**
     * Example: booleansToArray(3, true) with no values gives true, true, true.
     */
    public static boolean[] booleansToArray(int size, boolean defaultValue, boolean... values) {
        return setBooleansSize(values, size, defaultValue);
    }
    
    /**
     * Copy of exactly the given strings; the result is a real String[] because setStringsSize
     * builds it through setSize with String.class.
     */
    public static String[] stringsToArray(String... values) {
        return setStringsSize(values, values == null ? 0 : values.length, "");
    }
    
    /**
     * Example: stringsToArray(1, "x", "a", "b") gives just a; stringsToArray(3, "x", "a") gives a,
     * x, x.
     */
    public static String[] stringsToArray(int size, String defaultValue, String... values) {
        return setStringsSize(values, size, defaultValue);
    }
    
    /**
     * Shared resize step for reference arrays: the result always has the computed size and the
     * source is never modified.
     */
    public static Object[] setSize(Object[] source, Class<?> clss, int size, Object defaultValue) {
        // A null source counts as length zero.
        int sourceSize = source == null ? 0 : source.length;
        // Any negative size means keeping the source length.
        int resultSize = size < 0 ? sourceSize : size;
        // Array.newInstance creates an array whose runtime component type is clss, which is what
        // lets setStringsSize cast the result to String[]. clss must be a reference type, since a
        // primitive class gives an array that is not an Object[] and the cast throws
        // ClassCastException.
        Object[] result = (Object[]) Array.newInstance(clss, resultSize);
        if (resultSize > 0) {
            // Shrinking or keeping the size copies just the leading resultSize elements; for
            // source a, b, c and size 2 the result is a, b.
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                // Growing copies the whole source and fills the tail with the same defaultValue
                // reference in every slot; for a, b with size 4 and default x the result is a, b,
                // x, x.
                System.arraycopy(source, 0, result, 0, sourceSize);
                for (int i = sourceSize; i < resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Primitive-byte counterpart of setSize with identical steps: negative size keeps the source
     * length, a shorter size truncates, a longer size pads. Example: source 1, 2 with size 3 and
     * default 0 gives 1, 2, 0.
     */
    public static byte[] setBytesSize(byte[] source, int size, byte defaultValue) {
        int sourceSize = source == null ? 0 : source.length;
        int resultSize = size < 0 ? sourceSize : size;
        byte[] result = new byte[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                System.arraycopy(source, 0, result, 0, sourceSize);
                for (int i = sourceSize; i < resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Same resize steps for ints. Example: source 4, 5, 6 with size 2 gives 4, 5; with size 0
     * gives an empty array.
     */
    public static int[] setIntegersSize(int[] source, int size, int defaultValue) {
        int sourceSize = source == null ? 0 : source.length;
        int resultSize = size < 0 ? sourceSize : size;
        int[] result = new int[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                System.arraycopy(source, 0, result, 0, sourceSize);
                for (int i = sourceSize; i < resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Same resize steps for longs; size 0 or a null source with size 0 gives an empty long[].
     */
    public static long[] setLongsSize(long[] source, int size, long defaultValue) {
        int sourceSize = source == null ? 0 : source.length;
        int resultSize = size < 0 ? sourceSize : size;
        long[] result = new long[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                System.arraycopy(source, 0, result, 0, sourceSize);
                for (int i = sourceSize; i < resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Same resize steps for floats. Example: source 1.5 with size 2 and default 0 gives 1.5, 0.0.
     */
    public static float[] setFloatsSize(float[] source, int size, float defaultValue) {
        int sourceSize = source == null ? 0 : source.length;
        int resultSize = size < 0 ? sourceSize : size;
        float[] result = new float[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                System.arraycopy(source, 0, result, 0, sourceSize);
                for (int i = sourceSize; i < resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Same resize steps for doubles; padded slots all receive defaultValue.
     */
    public static double[] setDoublesSize(double[] source, int size, double defaultValue) {
        int sourceSize = source == null ? 0 : source.length;
        int resultSize = size < 0 ? sourceSize : size;
        double[] result = new double[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                System.arraycopy(source, 0, result, 0, sourceSize);
                for (int i = sourceSize; i < resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Same resize steps for booleans. Example: source true with size 3 and default false gives
     * true, false, false.
     */
    public static boolean[] setBooleansSize(boolean[] source, int size, boolean defaultValue) {
        int sourceSize = source == null ? 0 : source.length;
        int resultSize = size < 0 ? sourceSize : size;
        boolean[] result = new boolean[resultSize];
        if (resultSize > 0) {
            if (resultSize <= sourceSize) {
                System.arraycopy(source, 0, result, 0, resultSize);
            } else {
                System.arraycopy(source, 0, result, 0, sourceSize);
                for (int i = sourceSize; i < resultSize; i++) {
                    result[i] = defaultValue;
                }
            }
        }
        return result;
    }
    
    /**
     * Delegates to setSize with String.class; the cast holds because Array.newInstance there
     * creates a String[].
     */
    public static String[] setStringsSize(String[] source, int size, String defaultValue) {
        return (String[]) setSize(source, String.class, size, defaultValue);
    }
    
    //*****************************************************************left******************************************************************
    
    private static Point leftPos(int arrayLength, int length) {
        // Computes the range kept by the left methods as a Point whose x, the start, is always 0
        // and whose y is the exclusive end. An empty or negative array length gives the point 0,
        // 0, an empty range.
        if (arrayLength <= 0) {
            return new Point();
        }
        int absEnd;
        int absStart = 0;
        // A positive length keeps that many leading elements, capped at the array length: 3 on an
        // array of five gives end 3, and 9 gives end 5.
        if (length > 0) {
            absEnd = length > arrayLength ? arrayLength : length;
        } else {
            // When the absolute length is within the array length, a zero or negative length moves
            // the end back by that much: -2 on five elements gives end 3, and 0 keeps the whole
            // array.
            int absLength = Math.abs(length);
            absEnd = absLength > arrayLength ? arrayLength : arrayLength - absLength;
        }
        return new Point(absStart, absEnd);
    }
    
    /**
     * Returns null for a null array. The result is a new Object[] even when the input's runtime
     * type is narrower, so casting it to String[] throws ClassCastException; leftStrings returns a
     * String[].
     */
    public static Object[] left(Object[] value, int length) {
        if (value == null) {
            return null;
        }
        // An empty input returns early with a fresh empty array, so leftPos is only reached with a
        // positive array length.
        if (value.length <= 0) {
            return new Object[0];
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        // Math.max keeps the count from going below zero before the array is sized and filled.
        int absLength = Math.max(0, absEnd - absStart);
        Object[] result = new Object[absLength];
        // The copy is shallow: the new array holds the same element references as the input.
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Byte version of left. Example: 1, 2, 3, 4 with length 2 gives 1, 2; with length -1 gives 1,
     * 2, 3.
     */
    public static byte[] leftBytes(byte[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new byte[0];
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        byte[] result = new byte[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Int version of left; a length of 0 returns a full copy of the input.
     */
    public static int[] leftIntegers(int[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new int[0];
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        int[] result = new int[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Long version of left; a length larger than the array returns a full copy.
     */
    public static long[] leftLongs(long[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new long[0];
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        long[] result = new long[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Float version of left; null in gives null out, empty in gives an empty float[].
     */
    public static float[] leftFloats(float[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new float[0];
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        float[] result = new float[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Double version of left, using the same leftPos range.
     */
    public static double[] leftDoubles(double[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new double[0];
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        double[] result = new double[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Boolean version of left. Example: true, false, true with length 1 gives true.
     */
    public static boolean[] leftBoolean(boolean[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new boolean[0];
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        boolean[] result = new boolean[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * String version of left; unlike left, the result's runtime type is String[].
     */
    public static String[] leftStrings(String[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new String[0];
        }
        Point absPos = leftPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        String[] result = new String[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    //*****************************************************************right******************************************************************
    
    public static Point rightPos(int arrayLength, int length) {
        // Computes the range for the right methods; y is always the array length and x the
        // inclusive start. It is public, unlike leftPos, and returns 0, 0 for an empty array.
        if (arrayLength <= 0) {
            return new Point();
        }
        int absEnd = arrayLength;
        int absStart;
        if (length > 0) {
            // A positive length keeps that many trailing elements: 2 on five elements gives start
            // 3, so indexes 3 and 4; a length above the array length starts at 0.
            absStart = length > arrayLength ? 0 : arrayLength - length;
        } else {
            // When the absolute length is within the array length, a zero or negative length drops
            // that many leading elements: -2 on five gives start 2, leaving indexes 2 to 4, and 0
            // keeps everything.
            int absLength = Math.abs(length);
            absStart = absLength > arrayLength ? 0 : absLength;
        }
        return new Point(absStart, absEnd);
    }
    
    /**
     * Returns null for a null array and a new Object[] otherwise, whatever the input's runtime
     * type.
     */
    public static Object[] right(Object[] value, int length) {
        if (value == null) {
            return null;
        }
        // Empty input returns early, before rightPos is consulted.
        if (value.length <= 0) {
            return new Object[0];
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        // The count is clamped at zero before sizing the result array.
        int absLength = Math.max(0, absEnd - absStart);
        Object[] result = new Object[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Byte version of right. Example: 1, 2, 3, 4 with length 1 gives 4; with length -1 gives 2, 3,
     * 4.
     */
    public static byte[] rightBytes(byte[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new byte[0];
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        byte[] result = new byte[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Int version of right; a length of 0 returns a full copy.
     */
    public static int[] rightIntegers(int[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new int[0];
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        int[] result = new int[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Long version of right, using the same rightPos range.
     */
    public static long[] rightLongs(long[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new long[0];
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        long[] result = new long[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Float version of right; null in gives null out.
     */
    public static float[] rightFloats(float[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new float[0];
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        float[] result = new float[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Double version of right; a length larger than the array returns a full copy.
     */
    public static double[] rightDoubles(double[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new double[0];
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        double[] result = new double[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Boolean version of right. Example: true, false, false with length 2 gives false, false.
     */
    public static boolean[] rightBoolean(boolean[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new boolean[0];
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        boolean[] result = new boolean[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * String version of right; the result's runtime type is String[].
     */
    public static String[] rightStrings(String[] value, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new String[0];
        }
        Point absPos = rightPos(value.length, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        String[] result = new String[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    //*****************************************************************mid******************************************************************
    
    public static Point midPos(int arrayLength, int start, int length) {
        // Computes the range for the mid methods as start x and exclusive end y. The end can come
        // out before the start; callers clamp the count to zero, which yields an empty slice.
        if (arrayLength <= 0) {
            return new Point();
        }
        int absStart;
        int absEnd;
        if (start >= 0) {
            // A non-negative start is clamped to the last index, so a start past the end still
            // selects the final element when length is positive: start 10, length 2 on five
            // elements gives start 4, end 5.
            absStart = Math.max(0, Math.min(start, arrayLength - 1));
            if (length > 0) {
                // The end is the caller's start plus length, capped at the array length: start 1,
                // length 2 on five elements gives indexes 1 and 2.
                absEnd = Math.max(0, Math.min(start + length, arrayLength));
            } else {
                // A zero or negative length drops that many elements from the end: start 1, length
                // -1 on five elements gives end 4, so indexes 1 to 3; length 0 runs to the end.
                absEnd = Math.max(0, Math.min(arrayLength + length, arrayLength));
            }
        } else {
            // A negative start counts back from the last index: -1 on five elements gives 3, and a
            // start reaching past the front clamps to 0.
            absStart = Math.max(0, Math.min((arrayLength - 1) + start, arrayLength - 1));
            if (length > 0) {
                // A positive length ends at the counted-back start + length.
                absEnd = Math.max(0, Math.min(absStart + length, arrayLength));
            } else {
                // A zero or negative length here sets the end to the absolute length, capped at
                // the array length: start -1 with length -5 on five elements gives start 3, end 5,
                // so indexes 3 and 4, while length -2 gives end 2 and an empty slice.
                absEnd = Math.max(0, Math.min(-length, arrayLength));
            }
        }
        return new Point(absStart, absEnd);
    }
    
    /**
     * Returns null for a null array and a new Object[] otherwise; an end before the start gives an
     * empty array.
     */
    public static Object[] mid(Object[] value, int start, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new Object[0];
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        // Clamping at zero turns a reversed range from midPos into an empty result instead of a
        // negative array size.
        int absLength = Math.max(0, absEnd - absStart);
        Object[] result = new Object[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Byte version of mid. Example: 1, 2, 3, 4, 5 with start 1 and length 3 gives 2, 3, 4.
     */
    public static byte[] midBytes(byte[] value, int start, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new byte[0];
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        byte[] result = new byte[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Int version of mid; start 0 with length 0 returns a full copy.
     */
    public static int[] midIntegers(int[] value, int start, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new int[0];
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        int[] result = new int[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Long version of mid, using the same midPos range.
     */
    public static long[] midLongs(long[] value, int start, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new long[0];
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        long[] result = new long[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Float version of mid; null in gives null out, empty in gives an empty float[].
     */
    public static float[] midFloats(float[] value, int start, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new float[0];
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        float[] result = new float[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Double version of mid; a length running past the end stops at the last element.
     */
    public static double[] midDoubles(double[] value, int start, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new double[0];
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        double[] result = new double[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * Boolean version of mid. Example: true, false, true with start 2 and length 5 gives true.
     */
    public static boolean[] midBoolean(boolean[] value, int start, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new boolean[0];
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        boolean[] result = new boolean[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    /**
     * String version of mid; the result's runtime type is String[].
     */
    public static String[] midStrings(String[] value, int start, int length) {
        if (value == null) {
            return null;
        }
        if (value.length <= 0) {
            return new String[0];
        }
        Point absPos = midPos(value.length, start, length);
        int absStart = absPos.x;
        int absEnd = absPos.y;
        int absLength = Math.max(0, absEnd - absStart);
        String[] result = new String[absLength];
        System.arraycopy(value, absStart, result, 0, absLength);
        return result;
    }
    
    //*****************************************************************element at******************************************************************
    
    public static Object getElementAt(Object[] src, int index, Object defaultValue) {
        // Returns defaultValue for a null array or any index outside 0 to length minus 1, so a bad
        // index never throws. Example: a, b with index 2 and default x gives x.
        if (src == null) {
            return defaultValue;
        }
        if ((index >= 0) && (index < src.length)) {
            return src[index];
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Writes into the given array and returns that same array, not a copy, so the change is
     * visible to every holder of it. A null array or out-of-range index leaves everything
     * unchanged; the value must fit the array's runtime type or ArrayStoreException is thrown.
     */
    public static Object[] setElementAt(Object[] src, int index, Object value) {
        Object[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Short read with a fallback: a negative index returns defaultValue.
     */
    public static short getElementAt(short[] src, int index, short defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        if ((index >= 0) && (index < src.length)) {
            return src[index];
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Short write in place; an index equal to the length is ignored rather than thrown.
     */
    public static short[] setElementAt(short[] src, int index, short value) {
        short[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Byte read with a fallback for null arrays and out-of-range indexes.
     */
    public static byte getElementAt(byte[] src, int index, byte defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        if ((index >= 0) && (index < src.length)) {
            return src[index];
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Byte write in place, returning the same array so calls can be chained.
     */
    public static byte[] setElementAt(byte[] src, int index, byte value) {
        byte[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Int read with a fallback. Example: 7, 8 with index 1 gives 8, with index 5 gives the
     * default.
     */
    public static int getElementAt(int[] src, int index, int defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        if ((index >= 0) && (index < src.length)) {
            return src[index];
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Int write in place; a null array is returned as null.
     */
    public static int[] setElementAt(int[] src, int index, int value) {
        int[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Long read with a fallback for null arrays and out-of-range indexes.
     */
    public static long getElementAt(long[] src, int index, long defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        if ((index >= 0) && (index < src.length)) {
            return src[index];
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Long write in place, returning the same array.
     */
    public static long[] setElementAt(long[] src, int index, long value) {
        long[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Float read with a fallback for null arrays and out-of-range indexes.
     */
    public static float getElementAt(float[] src, int index, float defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        if ((index >= 0) && (index < src.length)) {
            return src[index];
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Float write in place, returning the same array.
     */
    public static float[] setElementAt(float[] src, int index, float value) {
        float[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Double read with a fallback for null arrays and out-of-range indexes.
     */
    public static double getElementAt(double[] src, int index, double defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        if ((index >= 0) && (index < src.length)) {
            return src[index];
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Double write in place, returning the same array.
     */
    public static double[] setElementAt(double[] src, int index, double value) {
        double[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Boolean read with a fallback for null arrays and out-of-range indexes.
     */
    public static boolean getElementAt(boolean[] src, int index, boolean defaultValue) {
        if (src == null) {
            return defaultValue;
        }
        if ((index >= 0) && (index < src.length)) {
            return src[index];
        } else {
            return defaultValue;
        }
    }
    
    /**
     * Boolean write in place, returning the same array.
     */
    public static boolean[] setElementAt(boolean[] src, int index, boolean value) {
        boolean[] result = src;
        if ((result != null) && (index >= 0) && (index < result.length)) {
            result[index] = value;
        }
        return result;
    }
    
    /**
     * Splits on commas and turns each hex piece into bytes. Each piece takes at least four bytes,
     * padded with zero bytes on its high side. Example "0A0B" gives 00 00 0A 0B big-endian and
     * 0B 0A 00 00 little-endian. A piece of more than four bytes is kept whole, not cut. A null
     * value throws NullPointerException at split.
     */
    public static byte[] stringToByteArray(String value, boolean littleEndian) {
        // A growable list collects the bytes, because the padded total is only known after every
        // piece is decoded.
        ArrayList<Byte> resultList = new ArrayList<>();
        byte[] values;
        byte[] result;
        String[] svalues;
        // Each comma-separated piece is decoded and padded on its own, so two pieces of two bytes
        // each give eight bytes in all.
        svalues = value.split(",");
        for (String svalue : svalues) {
            values = JGSMDHString.hexToBytes(svalue);
            // Padding runs only while the piece has fewer than four bytes. Big-endian adds it
            // before the piece's bytes, little-endian after them.
            for (int i = values.length; i < 4 && !littleEndian; i++) {
                resultList.add((byte)0);
            }
            if (littleEndian) {
                // Little-endian reverses the piece's own bytes, then adds the padding.
                for (int i = values.length - 1; i >= 0; i--) {
                    resultList.add(values[i]);
                }
                for (int i = values.length; i < 4; i++) {
                    resultList.add((byte)0);
                }
            } else {
                // Big-endian appends the piece's bytes in their decoded order, after any leading
                // zeros.
                for (int i = 0; i < values.length; i++) {
                    resultList.add(values[i]);
                }
            }
        }
        // Every element was added from a primitive byte, so none is null and the unboxing in
        // byteObjectsToBytes cannot throw.
        Byte[] result1 = new Byte[resultList.size()];
        resultList.toArray(result1);
        result = byteObjectsToBytes(result1);
        return result;
    }
}
