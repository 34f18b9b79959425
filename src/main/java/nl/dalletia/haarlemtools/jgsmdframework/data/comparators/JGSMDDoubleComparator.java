package nl.dalletia.haarlemtools.jgsmdframework.data.comparators;

import java.util.Comparator;

/**
 * Only the default constructor exists, so nulls always sort last here.
 */
public class JGSMDDoubleComparator extends JGSMDComparator implements Comparator<Double>
{
    public JGSMDDoubleComparator()
    {
        super();
    }


    @Override
    public int compare(Double t, Double t1)
    {
        int result;
        result = compareNull(t, t1);
        // Double.compareTo puts -0.0 before 0.0 and treats NaN as greater than every other value,
        // including infinity.
        return (result == 0 && t != null && t1 != null) ? t.compareTo(t1) : result;
    } // public int compare(Double t, Double t1)

} // public class JGSMDDoubleComparator extends JGSMDComparator implements Comparator<Double>
