package nl.dalletia.haarlemtools.jgsmdframework.data.comparators;

import java.util.Comparator;

/**
 * Only the default constructor exists, so nulls always sort last here.
 */
public class JGSMDIntegerComparator extends JGSMDComparator implements Comparator<Integer>
{
    public JGSMDIntegerComparator()
    {
        super();
    }

    @Override
    public int compare(Integer t, Integer t1)
    {
        int result;
        result = compareNull(t, t1);
        return (result == 0 && t != null && t1 != null) ? t.compareTo(t1) : result;
    } // public int compare(Integer t, Integer t1)

} // public class JGSMDIntegerComparator extends JGSMDComparator implements Comparator<Integer>
