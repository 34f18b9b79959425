/*
 * Orders points row by row: nulls are placed by compareNull, then points are compared by y, and x
 * is used only when the y comparison gives 0.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.comparators;

import java.awt.Point;
import java.util.Comparator;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHMath;

public class JGSMDPointComparator extends JGSMDComparator implements Comparator<Point>
{
    public JGSMDPointComparator()
    {
        super();
    }

    @Override
    public int compare(Point t, Point t1)
    {
        int result;

        result = compareNull(t, t1);
        if (result == 0 && t != null && t1 != null)
        {
            // Points (5, 1) and (0, 2) are ordered by their y values 1 and 2 alone; x is not
            // consulted.
            result = JGSMDHMath.compare(t.y, t1.y);
            if (result == 0)
            {
                result = JGSMDHMath.compare(t.x, t1.x);
            }
        }

        return result;
    } // public int compare(Point t, Point t1)

} // public class JGSMDPointComparator extends JGSMDComparator implements Comparator<Point>
