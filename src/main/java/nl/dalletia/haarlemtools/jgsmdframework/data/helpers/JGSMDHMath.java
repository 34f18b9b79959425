/*
 * Static numeric helpers with no shared state: Number conversions that accept null, clamping with
 * step snapping, slope-based direction angles between two points folded into one turn, arc tests,
 * min and max searches over varargs arrays with optional bounds, and comparisons across types. The
 * angle methods build on each other. getAngleDegrees and getAngleRadians turn a point pair into a
 * slope or a vertical-line marker, toAngle* converts that through atan, and limitAngle* folds the
 * result into one turn. isInTrapezoid feeds those angles to inRange. The Number-typed min, max and
 * compare overloads dispatch on each box's runtime class to primitive compare overloads, whose
 * Java numeric promotion decides the order of mixed types.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.helpers;

public class JGSMDHMath
{
	/**
	 * Math.pow is evaluated twice, and the first result is returned whenever the two match; pow(2,
	 * 3) gives 8.0 from the first branch. A NaN result never equals itself, so it reaches the text
	 * check, which returns the second result, also NaN.
	 */
	public static double pow(double a, double b)
	{
		double res1 = Math.pow(a, b);
		double res2 = Math.pow(a, b);

		if (res1 == res2)
		{
			return res1;
		}

		String res1str = String.valueOf(res1);

		if (res1str.equalsIgnoreCase("NaN"))
		{
			return res2;
		}

		return res1;
	}

	/**
	 * Multiplies by PI/180, so 180 becomes PI and 90 becomes PI/2; the result is not folded into
	 * one turn.
	 */
	public static double angleToRadians(double value)
	{
		return Math.PI / 180.0 * value;
	}

	/**
	 * Inverse of angleToRadians: multiplies by 180/PI, so PI/2 becomes 90.0.
	 */
	public static double angleToDegrees(double value)
	{
		return 180.0 / Math.PI * value;
	}

	/**
	 * A null value yields the default; any other Number is narrowed by Number.intValue, so a
	 * Double 2.7 gives 2 and a Long keeps only its low 32 bits.
	 */
	public static int numberToInt(Number value, int defaultValue)
	{
		return (value == null ? defaultValue : value.intValue());
	}

	/**
	 * Null gives the default; otherwise Number.longValue is used, which truncates fractional boxes
	 * toward zero.
	 */
	public static long numberToLong(Number value, long defaultValue)
	{
		return (value == null ? defaultValue : value.longValue());
	}

	public static float numberToFloat(Number value, float defaultValue)
	{
		return (value == null ? defaultValue : value.floatValue());
	}

	public static double numberToDouble(Number value, double defaultValue)
	{
		return (value == null ? defaultValue : value.doubleValue());
	}

	/**
	 * Narrowing follows Number.shortValue, so an Integer 70000 gives 4464, its low 16 bits.
	 */
	public static short numberToShort(Number value, short defaultValue)
	{
		return (value == null ? defaultValue : value.shortValue());
	}

	/**
	 * Narrowing follows Number.byteValue, so an Integer 300 gives 44, its low 8 bits.
	 */
	public static byte numberToByte(Number value, byte defaultValue)
	{
		return (value == null ? defaultValue : value.byteValue());
	}

	/**
	 * The box class of defaultValue decides both the conversion and the box class returned:
	 * numberTo(2.7, 5) goes through numberToInt and returns Integer 2. When defaultValue is null
	 * or another Number class, no conversion happens, and value itself is returned, or the default
	 * when value is null.
	 */
	public static Number numberTo(Number value, Number defaultValue)
	{
		if (defaultValue instanceof Integer)
		{
			return numberToInt(value, defaultValue.intValue());
		}
		else
		if (defaultValue instanceof Long)
		{
			return numberToLong(value, defaultValue.longValue());
		}
		else
		if (defaultValue instanceof Double)
		{
			return numberToDouble(value, defaultValue.doubleValue());
		}
		else
		if (defaultValue instanceof Float)
		{
			return numberToFloat(value, defaultValue.floatValue());
		}
		else
		if (defaultValue instanceof Short)
		{
			return numberToShort(value, defaultValue.shortValue());
		}
		else
		if (defaultValue instanceof Byte)
		{
			return numberToByte(value, defaultValue.byteValue());
		}
		if (value == null)
		{
			return defaultValue;
		}
		return value;
	}

	/**
	 * The runtime class of value picks the arithmetic type, and min, max and step are narrowed to
	 * that type, so none of the four may be null. Integer and any Number class not listed take the
	 * int branch at the end. Each branch clamps to [min, max], where a min above max clamps to
	 * max. It returns the clamp when step is zero, and otherwise snaps to the nearest multiple of
	 * step, counted from zero, that fits.
	 */
	public static Number limit(Number value, Number min, Number max, Number step)
	{
		if (value instanceof Byte)
		{
			byte bvalue = value.byteValue();
			byte bmin = min.byteValue();
			byte bmax = max.byteValue();
			byte bstep = step.byteValue();
			// Math.max lifts the value to min, then Math.min caps it at max; both work on int
			// after promotion, and the result is one of the three byte inputs, so the cast back
			// loses nothing.
			byte blim = (byte) Math.min(Math.max(bmin, bvalue), bmax);

			if (bstep == 0)
			{
				return blim;
			}

			// Rounding the step count picks the nearest multiple of step; Math.round sends halves
			// upward, so a clamp of 5 with step 2 gives 2.5, rounded to 3, and snaps to 6.
			double steps = ((double) blim / (double) bstep);
			long isteps = Math.round(steps);
			// The product is kept as an int, so a rounded step count times the step that passes
			// 127 or -128 reaches the range checks without wrapping around.
			int bres = (int) (isteps * bstep);

			// A multiple below min moves up one step unless that passes max, in which case min is
			// returned; the branch above max mirrors this by stepping down or returning max.
			if (bres < bmin)
			{
				return (byte) ((bres + bstep) > bmax ? bmin : (bres + bstep));
			}
			else
			if (bres > bmax)
			{
				return (byte) ((bres - bstep) < bmin ? bmax : (bres - bstep));
			}
			else
			{
				return (byte) bres;
			}
		}
		else
		if (value instanceof Short)
		{
			short svalue = value.shortValue();
			short smin = min.shortValue();
			short smax = max.shortValue();
			short sstep = step.shortValue();
			// Same clamp as the byte branch; the int result of Math.min is always one of the short
			// inputs, so the cast is exact.
			short slim = (short) Math.min(Math.max(smin, svalue), smax);

			if (sstep == 0)
			{
				return slim;
			}

			double steps = ((double) slim / (double) sstep);
			long isteps = Math.round(steps);
			int sres = (int) (isteps * sstep);

			if (sres < smin)
			{
				return (short) ((sres + sstep) > smax ? smin : (sres + sstep));
			}
			else
			if (sres > smax)
			{
				return (short) ((sres - sstep) < smin ? smax : (sres - sstep));
			}
			else
			{
				return (short) sres;
			}
		}
		else
		if (value instanceof Long)
		{
			long lvalue = value.longValue();
			long lmin = min.longValue();
			long lmax = max.longValue();
			long lstep = step.longValue();
			// Clamp in long; the step snapping below follows the same rules as the byte branch,
			// with the product kept in long.
			long llim = Math.min(Math.max(lmin, lvalue), lmax);

			if (lstep == 0)
			{
				return llim;
			}

			double steps = ((double) llim / (double) lstep);
			long isteps = Math.round(steps);
			long lres = (long) (isteps * lstep);

			if (lres < lmin)
			{
				return ((lres + lstep) > lmax ? lmin : (lres + lstep));
			}
			else
			if (lres > lmax)
			{
				return ((lres - lstep) < lmin ? lmax : (lres - lstep));
			}
			else
			{
				return lres;
			}
		}
		else
		if (value instanceof Float)
		{
			float fvalue = value.floatValue();
			float fmin = min.floatValue();
			float fmax = max.floatValue();
			float fstep = step.floatValue();
			float flim = Math.min(Math.max(fmin, fvalue), fmax);

			if (fstep == 0)
			{
				return (float) flim;
			}

			// The step count is computed in double and rounded to a long, so the snapped value is
			// that count times fstep at float precision; 0.7 with step 0.25 gives 2.8, rounded to
			// 3, and snaps to 0.75.
			double steps = ((double) flim / (double) fstep);
			long isteps = Math.round(steps);
			float fres = (float) (isteps * fstep);

			if (fres < fmin)
			{
				return ((fres + fstep) > fmax ? fmin : (fres + fstep));
			}
			else
			if (fres > fmax)
			{
				return ((fres - fstep) < fmin ? fmax : (fres - fstep));
			}
			else
			{
				return fres;
			}
		}
		else
		if (value instanceof Double)
		{
			double dvalue = value.doubleValue();
			double dmin = min.doubleValue();
			double dmax = max.doubleValue();
			double dstep = step.doubleValue();
			double dlim = Math.min(Math.max(dmin, dvalue), dmax);

			if (dstep == 0.0)
			{
				return (double) dlim;
			}

			double steps = ((double) dlim / (double) dstep);
			long isteps = Math.round(steps);
			// Example: value 7.3, min 0, max 10, step 2.5 gives 2.92, rounded to 3, so 7.5 is
			// returned.
			double dres = (double) (isteps * dstep);

			if (dres < dmin)
			{
				return ((dres + dstep) > dmax ? dmin : (dres + dstep));
			}
			else
			if (dres > dmax)
			{
				return ((dres - dstep) < dmin ? dmax : (dres - dstep));
			}
			else
			{
				return dres;
			}
		}
		else
		{
			// Integer values and any other Number class end here and are read with intValue, so
			// every return of this branch is boxed as Integer.
			int ivalue = value.intValue();
			int imin = min.intValue();
			int imax = max.intValue();
			int istep = step.intValue();
			int ilim = Math.min(Math.max(imin, ivalue), imax);

			if (istep == 0)
			{
				return ilim;
			}

			// Example: value 17, min 0, max 20, step 5 gives 3.4, rounded to 3, so 15 is returned.
			double steps = ((double) ilim / (double) istep);
			long isteps = Math.round(steps);
			int ires = (int) (isteps * istep);

			// Example: value 2, min 2, max 19, step 5 rounds 0.4 to 0; 0 is below min, one step up
			// gives 5, which fits, so 5 is returned.
			if (ires < imin)
			{
				return ((ires + istep) > imax ? imin : (ires + istep));
			}
			else
			if (ires > imax)
			{
				return ((ires - istep) < imin ? imax : (ires - istep));
			}
			else
			{
				return ires;
			}
		}
	}

	/**
	 * dC is a slope as built by getAngleDegrees. Zero means a horizontal line, with neg choosing
	 * 180 over 0, and Integer.MIN_VALUE or Integer.MAX_VALUE stand for a vertical line, mapped to
	 * 270 or 90. Any other finite slope goes through atan, giving a value strictly between -90 and
	 * 90 that callers shift and fold into [0, 360).
	 */
	public static double toAngleDegrees(double dC, boolean neg)
	{
		if (dC == 0.0)
		{
			return (neg ? 180.0 : 0.0);
		}

		if (dC == Integer.MIN_VALUE)
		{
			return 270.0;
		}

		if (dC == Integer.MAX_VALUE)
		{
			return 90.0;
		}

		return angleToDegrees(Math.atan(dC));
	}

	/**
	 * Radian counterpart of toAngleDegrees: the markers map to 3*PI/2 and PI/2, and other finite
	 * slopes to the open range (-PI/2, PI/2).
	 */
	public static double toAngleRadians(double dC, boolean neg)
	{
		if (dC == 0.0)
		{
			// Returns PI for pointing left, like the degree version's 180.
			return (neg ? Math.PI : 0.0);
		}

		if (dC == Integer.MIN_VALUE)
		{
			return (Math.PI * 3.0) / 2.0;
		}

		if (dC == Integer.MAX_VALUE)
		{
			return Math.PI / 2.0;
		}

		return Math.atan(dC);
	}

	/**
	 * Adds or subtracts whole turns one at a time until the angle lies in [0, 360): 725 becomes
	 * 365 and then 5, and -30 becomes 330. The loop runs once per turn of distance, and values
	 * already in range are returned as given.
	 */
	public static double limitAngle0to360(double angle)
	{
		double res = angle;

		if (res >= 360.0)
		{
			for (; res >= 360.0; res -= 360.0)
			{}
		}
		else
		if (res < 0.0)
		{
			for (; res < 0.0; res += 360.0)
			{}
		}

		return res;
	}

	/**
	 * Same folding as limitAngle0to360 with a turn of 2*PI, giving [0, 2*PI); -PI/2 becomes
	 * 3*PI/2.
	 */
	public static double limitAngle0to2PI(double angle)
	{
		double res = angle;

		if (res >= (Math.PI * 2.0))
		{
			for (; res >= (Math.PI * 2.0); res -= (Math.PI * 2.0))
			{}
		}
		else
		if (res < 0.0)
		{
			for (; res < 0.0; res += (Math.PI * 2.0))
			{}
		}

		return res;
	}

	/**
	 * Tests inclusively whether angle lies on the arc between angle1 and angle2, given in either
	 * order. Angles are in degrees and are compared as given, so they should already be in [0,
	 * 360), as getAngleDegrees returns them. Without wrap, 45 against 0 and 90 gives a range of 90
	 * and a plain bounds test, which is true.
	 */
	public static boolean inRange(double angle, double angle1, double angle2)
	{
		double max = Math.max(angle1, angle2);
		double min = Math.min(angle1, angle2);
		double range = max - min;

		// A span wider than 180 is taken as the short arc across 0/360. Example: 350 and 10 become
		// min 350 and max 370, so the test is 350..370. An angle below min is moved up by 360, so
		// 5 is matched as 365 on that arc.
		if (range > 180.0)
		{
			double tmp = max;
			max = min + 360.0;
			min = tmp;

			// An angle on the far side, such as 180 against 350 and 10, becomes 540 and fails the
			// upper bound of 370, so it is outside.
			if (angle < min)
			{
				angle += 360.0;
			}
		}

		return (((angle <= max) && (angle >= min)));
	}

	/**
	 * Gives the direction from p1 to p2, measured from the positive x axis toward the positive y
	 * axis. Example: (0,0) to (1,-1) gives slope -1 and atan -PI/4, folded to 7*PI/4; (0,0) to
	 * (-1,-1) gives slope 1 and the leftward shift, PI/4 + PI = 5*PI/4.
	 */
	public static double getAngleRadians(double p1x, double p1y, double p2x, double p2y)
	{
		double A;
		double dX = p2x - p1x;
		double dY = p2y - p1y;
		boolean dNeg = false;

		// Also covers p1 equal to p2: both deltas are zero, dNeg stays false, and the angle is 0.
		if (dY == 0)
		{
			A = 0;
			dNeg = (dX < 0);
		}
		else
		if (dX == 0)
		{
			// vertical line: extreme slope values act as markers for 270 / 90 degrees
			A = (dY < 0.0 ? Integer.MIN_VALUE : Integer.MAX_VALUE);
		}
		else
		{
			A = dY / dX;

			// a leftward direction lies half a turn away from the atan result of its slope
			if (dX < 0.0)
			{
				return limitAngle0to2PI(toAngleRadians(A, dNeg) + Math.PI);
			}
		}

		// Results range over [0, 2*PI), with leftward slopes moved half a turn so the quadrant
		// is kept.
		return limitAngle0to2PI(toAngleRadians(A, dNeg));
	}

	/**
	 * Degree version of getAngleRadians with the same branches. Example: (0,0) to (0,5) takes the
	 * vertical branch, whose marker maps to 90; (0,0) to (-3,0) is horizontal with dNeg set,
	 * giving 180.
	 */
	public static double getAngleDegrees(double p1x, double p1y, double p2x, double p2y)
	{
		double A;
		double dX = p2x - p1x;
		double dY = p2y - p1y;
		boolean dNeg = false;

		if (dY == 0)
		{
			A = 0;
			dNeg = (dX < 0);
		}
		else
		if (dX == 0)
		{
			// vertical line: extreme slope values act as markers for 270 / 90 degrees
			A = (dY < 0.0 ? Integer.MIN_VALUE : Integer.MAX_VALUE);
		}
		else
		{
			A = dY / dX;

			// a leftward direction lies half a turn away from the atan result of its slope
			if (dX < 0.0)
			{
				return limitAngle0to360(toAngleDegrees(A, dNeg) + 180.0);
			}
		}

		// Results range over [0, 360), keeping the quadrant in the same way as getAngleRadians.
		return limitAngle0to360(toAngleDegrees(A, dNeg));
	}

	/**
	 * Inputs are folded into [0, 2*PI) first, so whole turns drop out: a1 = 2*PI + 0.5 and a2 = 1
	 * give about 0.5.
	 */
	public static double getAngleDifferenceRadians(double a1, double a2, boolean direct)
	{
		double a1n = limitAngle0to2PI(a1);
		double a2n = limitAngle0to2PI(a2);
		double ad = a2n - a1n;

		// The difference goes from a1 to a2 after both are normalised, so it lies in (-2*PI,
		// 2*PI). With direct set, differences above PI or below -PI are moved by a full turn to
		// the shorter side.
		return (direct ? ((ad > Math.PI) ? ad - (Math.PI * 2.0) : ((ad < -Math.PI) ? ad + (Math.PI * 2.0) : ad)) : ad);
	}

	/**
	 * Degree version with a half turn of 180. Without direct, the sign only shows which folded
	 * angle is larger; with direct, the result is the signed turn from a1 to a2, at most 180
	 * either way.
	 */
	public static double getAngleDifferenceDegrees(double a1, double a2, boolean direct)
	{
		double a1n = limitAngle0to360(a1);
		double a2n = limitAngle0to360(a2);
		double ad = a2n - a1n;

		// Example: a1 = 10 and a2 = 350 gives 340, or -20 with direct set. Swapping them gives
		// -340, or 20 with direct set.
		return (direct ? ((ad > 180.0) ? ad - 360.0 : ((ad < -180.0) ? ad + 360.0 : ad)) : ad);
	}

	/**
	 * Tests a point against four corners given in the order ttl, ttr, tbr, tbl by intersecting two
	 * corner wedges. The direction from ttl to the point must lie between the directions to ttr
	 * and tbl, and the direction from tbr must lie between the directions to ttr and tbl. With
	 * corners (0,0), (10,0), (10,10), (0,10), the point (5,5) is at 45 from ttl (arc 0 to 90) and
	 * at 225 from tbr (arc 180 to 270), so it is inside. The point (15,5) passes the first test
	 * but lies at 315 from tbr and fails.
	 */
	public static boolean isInTrapezoid(double x, double y, double ttlx, double ttly, double ttrx, double ttry, double tbrx, double tbry, double tblx, double tbly)
	{
		double trtlAngle = JGSMDHMath.getAngleDegrees(ttlx, ttly, ttrx, ttry);
		double tlblAngle = JGSMDHMath.getAngleDegrees(ttlx, ttly, tblx, tbly);
		double tlAngle = JGSMDHMath.getAngleDegrees(ttlx, ttly, x, y);

		// The second wedge is only computed when the first test passes.
		if (JGSMDHMath.inRange(tlAngle, trtlAngle, tlblAngle))
		{
			double brtrAngle = JGSMDHMath.getAngleDegrees(tbrx, tbry, ttrx, ttry);
			double brblAngle = JGSMDHMath.getAngleDegrees(tbrx, tbry, tblx, tbly);
			double brAngle = JGSMDHMath.getAngleDegrees(tbrx, tbry, x, y);

			if (JGSMDHMath.inRange(brAngle, brtrAngle, brblAngle))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Throws IllegalArgumentException for a null or empty array; otherwise starts from the first
	 * element and keeps any strictly smaller one, so 4, -2, 7 gives -2.
	 */
	public static short min(short... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		short result = values[0];

		for (short value : values)
		{
			if (value < result)
			{
				result = value;
			}
		}

		return result;
	}

	public static int min(int... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		int result = values[0];

		for (int value : values)
		{
			if (value < result)
			{
				result = value;
			}
		}

		return result;
	}

	public static long min(long... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		long result = values[0];

		for (long value : values)
		{
			if (value < result)
			{
				result = value;
			}
		}

		return result;
	}

	/**
	 * With floats, NaN fails every < test, so a NaN first element is returned as the result and a
	 * NaN later in the array is passed over.
	 */
	public static float min(float... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		float result = values[0];

		for (float value : values)
		{
			if (value < result)
			{
				result = value;
			}
		}

		return result;
	}

	/**
	 * Same NaN rule as the float overload; -0.0 and 0.0 compare equal, so whichever comes first is
	 * kept.
	 */
	public static double min(double... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		double result = values[0];

		for (double value : values)
		{
			if (value < result)
			{
				result = value;
			}
		}

		return result;
	}

	/**
	 * Boxes are ordered with compare(Number, Number), which ranks null above every number, so a
	 * null is only returned when all elements are null. Ties keep the earliest element, so Integer
	 * 1 followed by Double 1.0 returns the Integer.
	 */
	public static Number min(Number... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		Number result = values[0];

		for (Number value : values)
		{
			if (JGSMDHMath.compare(value, result) < 0)
			{
				result = value;
			}
		}

		return result;
	}

	/**
	 * Mirror of the short min overload, keeping any strictly larger element, so 4, -2, 7 gives 7.
	 */
	public static short max(short... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		short result = values[0];

		for (short value : values)
		{
			if (value > result)
			{
				result = value;
			}
		}

		return result;
	}

	public static int max(int... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		int result = values[0];

		for (int value : values)
		{
			if (value > result)
			{
				result = value;
			}
		}

		return result;
	}

	public static long max(long... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		long result = values[0];

		for (long value : values)
		{
			if (value > result)
			{
				result = value;
			}
		}

		return result;
	}

	/**
	 * NaN fails every > test as well, so the float and double max overloads keep a NaN only when
	 * it is the first element.
	 */
	public static float max(float... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		float result = values[0];

		for (float value : values)
		{
			if (value > result)
			{
				result = value;
			}
		}

		return result;
	}

	public static double max(double... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		double result = values[0];

		for (double value : values)
		{
			if (value > result)
			{
				result = value;
			}
		}

		return result;
	}

	/**
	 * Uses the same ordering, so a null element ranks highest: once reached it replaces a numeric
	 * result, since compare(null, x) is 1, and no later number displaces it, since compare(x,
	 * null) is -1.
	 */
	public static Number max(Number... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		Number result = values[0];

		for (Number value : values)
		{
			if (JGSMDHMath.compare(value, result) > 0)
			{
				result = value;
			}
		}

		return result;
	}

	/**
	 * Returns the smallest value that is at least minVal, starting from maxVal. Values below
	 * minVal are skipped, and values above maxVal never beat the starting result, so maxVal is
	 * returned when nothing lies in [minVal, maxVal). Example: minVal 5, maxVal 100, values 3, 8,
	 * 12 gives 8; values 1, 2 give 100.
	 */
	public static short minInLimits(short minVal, short maxVal, short... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		short result = maxVal;

		for (short value : values)
		{
			if (value >= minVal)
			{
				if (value < result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static int minInLimits(int minVal, int maxVal, int... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		int result = maxVal;

		for (int value : values)
		{
			if (value >= minVal)
			{
				if (value < result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static long minInLimits(long minVal, long maxVal, long... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		long result = maxVal;

		for (long value : values)
		{
			if (value >= minVal)
			{
				if (value < result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	/**
	 * A NaN value fails the >= test and is skipped.
	 */
	public static float minInLimits(float minVal, float maxVal, float... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		float result = maxVal;

		for (float value : values)
		{
			if (value >= minVal)
			{
				if (value < result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static double minInLimits(double minVal, double maxVal, double... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		double result = maxVal;

		for (double value : values)
		{
			if (value >= minVal)
			{
				if (value < result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	/**
	 * Mirror of minInLimits: starts at minVal, skips values above maxVal and keeps the largest
	 * remaining value above minVal. Example: minVal 0, maxVal 10, values 4, 15, 7 gives 7.
	 */
	public static short maxInLimits(short minVal, short maxVal, short... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		short result = minVal;

		for (short value : values)
		{
			if (value <= maxVal)
			{
				if (value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static int maxInLimits(int minVal, int maxVal, int... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		int result = minVal;

		for (int value : values)
		{
			if (value <= maxVal)
			{
				if (value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static long maxInLimits(long minVal, long maxVal, long... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		long result = minVal;

		for (long value : values)
		{
			if (value <= maxVal)
			{
				if (value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static float maxInLimits(float minVal, float maxVal, float... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		float result = minVal;

		for (float value : values)
		{
			if (value <= maxVal)
			{
				if (value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static double maxInLimits(double minVal, double maxVal, double... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		double result = minVal;

		for (double value : values)
		{
			if (value <= maxVal)
			{
				if (value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	/**
	 * Only values inside [minVal, maxVal] take part, and the search starts from defaultVal, so the
	 * default also bounds the result from above. Example: minVal 0, maxVal 10, default 99, values
	 * 12, 6, 3 gives 3, since 12 is out of range; with a default of -1 the result is -1, because
	 * no value is below it.
	 */
	public static short minInLimitsDefault(short minVal, short maxVal, short defaultVal, short... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		short result = defaultVal;

		for (short value : values)
		{
			if ((value >= minVal) && (value <= maxVal))
			{
				if (value < result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static int minInLimitsDefault(int minVal, int maxVal, int defaultVal, int... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		int result = defaultVal;

		for (int value : values)
		{
			if ((value >= minVal) && (value <= maxVal))
			{
				if (value < result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static long minInLimitsDefault(long minVal, long maxVal, long defaultVal, long... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		long result = defaultVal;

		for (long value : values)
		{
			if ((value >= minVal) && (value <= maxVal))
			{
				if (value < result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static float minInLimitsDefault(float minVal, float maxVal, float defaultVal, float... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		float result = defaultVal;

		for (float value : values)
		{
			if ((value >= minVal) && (value <= maxVal))
			{
				if (value < result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static double minInLimitsDefault(double minVal, double maxVal, double defaultVal, double... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		double result = defaultVal;

		for (double value : values)
		{
			if ((value >= minVal) && (value <= maxVal))
			{
				if (value < result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	/**
	 * Mirror for the largest value in range; the default bounds the result from below and is
	 * returned when no value in [minVal, maxVal] exceeds it. Example: range 0 to 10, default -1,
	 * values 12, 6, 3 gives 6.
	 */
	public static short maxInLimitsDefault(short minVal, short maxVal, short defaultVal, short... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		short result = defaultVal;

		for (short value : values)
		{
			if ((value >= minVal) && (value <= maxVal))
			{
				if (value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static int maxInLimitsDefault(int minVal, int maxVal, int defaultVal, int... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		int result = defaultVal;

		for (int value : values)
		{
			if ((value >= minVal) && (value <= maxVal))
			{
				if (value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static long maxInLimitsDefault(long minVal, long maxVal, long defaultVal, long... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		long result = defaultVal;

		for (long value : values)
		{
			if ((value >= minVal) && (value <= maxVal))
			{
				if (value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static float maxInLimitsDefault(float minVal, float maxVal, float defaultVal, float... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		float result = defaultVal;

		for (float value : values)
		{
			if ((value >= minVal) && (value <= maxVal))
			{
				if (value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	public static double maxInLimitsDefault(double minVal, double maxVal, double defaultVal, double... values)
	{
		if ((values == null) || (values.length <= 0))
		{
			throw new IllegalArgumentException("No values specified");
		}

		double result = defaultVal;

		for (double value : values)
		{
			if ((value >= minVal) && (value <= maxVal))
			{
				if (value > result)
				{
					result = value;
				}
			}
		}

		return result;
	}

	/**
	 * Dispatches on the box class of value2 to the primitive overload for that pair, so Java's
	 * numeric promotion decides the order; a null value2 or a Number class not listed returns -1.
	 */
	public static int compare(int value1, Number value2)
	{
		if (value2 instanceof Integer)
		{
			return compare(value1, value2.intValue());
		}
		else
		if (value2 instanceof Long)
		{
			return compare(value1, value2.longValue());
		}
		else
		if (value2 instanceof Double)
		{
			return compare(value1, value2.doubleValue());
		}
		else
		if (value2 instanceof Float)
		{
			return compare(value1, value2.floatValue());
		}
		else
		if (value2 instanceof Short)
		{
			return compare(value1, value2.shortValue());
		}
		else
		if (value2 instanceof Byte)
		{
			return compare(value1, value2.byteValue());
		}
		else
		{
			return -1;
		}
	}

	/**
	 * Returns 1, -1 or 0 rather than a difference, so no subtraction can overflow:
	 * compare(Integer.MIN_VALUE, 1) is -1.
	 */
	public static int compare(int value1, int value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(int value1, long value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * The int widens to double exactly; a NaN value2 fails both tests and gives 0.
	 */
	public static int compare(int value1, double value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * The int is widened to float, which keeps 24 bits of precision, so compare(16777217,
	 * 16777216f) gives 0.
	 */
	public static int compare(int value1, float value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(int value1, short value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(int value1, byte value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * Same dispatch as the int version, with -1 for null or classes not listed.
	 */
	public static int compare(long value1, Number value2)
	{
		if (value2 instanceof Integer)
		{
			return compare(value1, value2.intValue());
		}
		else
		if (value2 instanceof Long)
		{
			return compare(value1, value2.longValue());
		}
		else
		if (value2 instanceof Double)
		{
			return compare(value1, value2.doubleValue());
		}
		else
		if (value2 instanceof Float)
		{
			return compare(value1, value2.floatValue());
		}
		else
		if (value2 instanceof Short)
		{
			return compare(value1, value2.shortValue());
		}
		else
		if (value2 instanceof Byte)
		{
			return compare(value1, value2.byteValue());
		}
		else
		{
			return -1;
		}
	}

	public static int compare(long value1, int value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(long value1, long value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * The long is widened to double, so compare(9007199254740993L, 9007199254740992.0) gives 0.
	 */
	public static int compare(long value1, double value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(long value1, float value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(long value1, short value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(long value1, byte value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * Same dispatch on the box class of value2 as the other Number overloads.
	 */
	public static int compare(double value1, Number value2)
	{
		if (value2 instanceof Integer)
		{
			return compare(value1, value2.intValue());
		}
		else
		if (value2 instanceof Long)
		{
			return compare(value1, value2.longValue());
		}
		else
		if (value2 instanceof Double)
		{
			return compare(value1, value2.doubleValue());
		}
		else
		if (value2 instanceof Float)
		{
			return compare(value1, value2.floatValue());
		}
		else
		if (value2 instanceof Short)
		{
			return compare(value1, value2.shortValue());
		}
		else
		if (value2 instanceof Byte)
		{
			return compare(value1, value2.byteValue());
		}
		else
		{
			return -1;
		}
	}

	public static int compare(double value1, int value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(double value1, long value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * A NaN operand on either side gives 0, since both comparisons are false.
	 */
	public static int compare(double value1, double value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * The float widens to double, so compare(0.1, 0.1f) is -1: 0.1f widens to a double slightly
	 * above 0.1.
	 */
	public static int compare(double value1, float value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(double value1, short value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(double value1, byte value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * Dispatch as in the other Number overloads; null and classes not listed give -1.
	 */
	public static int compare(float value1, Number value2)
	{
		if (value2 instanceof Integer)
		{
			return compare(value1, value2.intValue());
		}
		else
		if (value2 instanceof Long)
		{
			return compare(value1, value2.longValue());
		}
		else
		if (value2 instanceof Double)
		{
			return compare(value1, value2.doubleValue());
		}
		else
		if (value2 instanceof Float)
		{
			return compare(value1, value2.floatValue());
		}
		else
		if (value2 instanceof Short)
		{
			return compare(value1, value2.shortValue());
		}
		else
		if (value2 instanceof Byte)
		{
			return compare(value1, value2.byteValue());
		}
		else
		{
			return -1;
		}
	}

	public static int compare(float value1, int value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(float value1, long value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(float value1, double value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(float value1, float value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(float value1, short value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(float value1, byte value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * Same dispatch for a short first operand; the short is promoted to the type of the other
	 * operand.
	 */
	public static int compare(short value1, Number value2)
	{
		if (value2 instanceof Integer)
		{
			return compare(value1, value2.intValue());
		}
		else
		if (value2 instanceof Long)
		{
			return compare(value1, value2.longValue());
		}
		else
		if (value2 instanceof Double)
		{
			return compare(value1, value2.doubleValue());
		}
		else
		if (value2 instanceof Float)
		{
			return compare(value1, value2.floatValue());
		}
		else
		if (value2 instanceof Short)
		{
			return compare(value1, value2.shortValue());
		}
		else
		if (value2 instanceof Byte)
		{
			return compare(value1, value2.byteValue());
		}
		else
		{
			return -1;
		}
	}

	public static int compare(short value1, int value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(short value1, long value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(short value1, double value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(short value1, float value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(short value1, short value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(short value1, byte value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * Same dispatch for a byte first operand.
	 */
	public static int compare(byte value1, Number value2)
	{
		if (value2 instanceof Integer)
		{
			return compare(value1, value2.intValue());
		}
		else
		if (value2 instanceof Long)
		{
			return compare(value1, value2.longValue());
		}
		else
		if (value2 instanceof Double)
		{
			return compare(value1, value2.doubleValue());
		}
		else
		if (value2 instanceof Float)
		{
			return compare(value1, value2.floatValue());
		}
		else
		if (value2 instanceof Short)
		{
			return compare(value1, value2.shortValue());
		}
		else
		if (value2 instanceof Byte)
		{
			return compare(value1, value2.byteValue());
		}
		else
		{
			return -1;
		}
	}

	public static int compare(byte value1, int value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(byte value1, long value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(byte value1, double value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(byte value1, float value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(byte value1, short value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	public static int compare(byte value1, byte value2)
	{
		return (value1 > value2 ? 1 : (value1 < value2 ? -1 : 0));
	}

	/**
	 * Dispatches first on the box class of value1, then on that of value2 through the overloads
	 * above. Null ranks above numbers: null against a number gives 1, a number against null
	 * reaches a dispatcher's fallback and gives -1, and two nulls give 0. When value1 is of
	 * another Number class, only the same reference gives 0; otherwise the result is -1 for a null
	 * value2 and 1 for anything else.
	 */
	public static int compare(Number value1, Number value2)
	{
		if (value1 == null)
		{
			return (value2 == null ? 0 : 1);
		}
		else
		if (value1 instanceof Integer)
		{
			return compare(value1.intValue(), value2);
		}
		else
		if (value1 instanceof Long)
		{
			return compare(value1.longValue(), value2);
		}
		else
		if (value1 instanceof Double)
		{
			return compare(value1.doubleValue(), value2);
		}
		else
		if (value1 instanceof Float)
		{
			return compare(value1.floatValue(), value2);
		}
		else
		if (value1 instanceof Short)
		{
			return compare(value1.shortValue(), value2);
		}
		else
		if (value1 instanceof Byte)
		{
			return compare(value1.byteValue(), value2);
		}
		else
		{
			return value2 == null ? -1 : value1 == value2 ? 0 : 1;
		}
	}
}
