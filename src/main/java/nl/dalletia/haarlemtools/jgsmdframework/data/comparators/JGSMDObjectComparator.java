/*
 * Orders arbitrary objects by class name, then by their toString text, both ignoring case, with
 * nulls placed by compareNull.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.comparators;

import java.util.Comparator;

public class JGSMDObjectComparator extends JGSMDComparator implements Comparator<Object>
{
    public JGSMDObjectComparator()
    {
        super();
    }

    @Override
    public int compare(Object t, Object t1)
    {
        int result = compareNull(t, t1);

        if (result == 0 && t != null && t1 != null)
        {
            result = t.getClass().getName().compareToIgnoreCase(t1.getClass().getName());
            if (result == 0)
            {
                // This is text order, not numeric order: Integer 10 sorts before Integer 9 because
                // "10" < "9" at the first character.
                result = t.toString().compareToIgnoreCase(t1.toString());
            }
        }
        return result;
    } // public int compare(Object t, Object t1)

} // public class JGSMDObjectComparator extends JGSMDComparator implements Comparator<Object>
