package nl.dalletia.haarlemtools.jgsmdframework.data.helpers;

/**
 * Converts the stored values of the data structures: numbers through JGSMDHMath, text through
 * JGSMDHString. A null or unconvertible value gives the default.
 */
public class JGSMDHObject
{
	public static int toInteger(Object value, int defaultValue)
	{
		return toNumber(value, defaultValue).intValue();
	}

	public static long toLong(Object value, long defaultValue)
	{
		return toNumber(value, defaultValue).longValue();
	}

	public static float toFloat(Object value, float defaultValue)
	{
		return toNumber(value, defaultValue).floatValue();
	}

	public static double toDouble(Object value, double defaultValue)
	{
		return toNumber(value, defaultValue).doubleValue();
	}

	/**
	 * The result type follows the default's type (JGSMDHMath.numberTo); text is read as a
	 * decimal number first.
	 */
	public static Number toNumber(Object value, Number defaultValue)
	{
		// A Number goes to numberTo directly, so 3 with default 0.0 comes back as 3.0.
		if (value instanceof Number)
		{
			return JGSMDHMath.numberTo((Number)value, defaultValue);
		}
		if (value instanceof String)
		{
			// NaN marks text that is no number, so the text "NaN" also gives the default.
			final double number = JGSMDHString.toDouble((String)value, Double.NaN);
			return Double.isNaN(number) ? defaultValue : JGSMDHMath.numberTo(number, defaultValue);
		}
		return defaultValue;
	}

	public static boolean toBoolean(Object value, boolean defaultValue)
	{
		if (value instanceof Boolean)
		{
			return (Boolean)value;
		}
		// Text goes through JGSMDHString.toBoolean; any other type gives the default.
		return (value instanceof String) ? JGSMDHString.toBoolean((String)value, defaultValue) : defaultValue;
	}

	public static String toString(Object value, String defaultValue)
	{
		return (value == null) ? defaultValue : value.toString();
	}

}
