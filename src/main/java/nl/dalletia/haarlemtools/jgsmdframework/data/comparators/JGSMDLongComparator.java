package nl.dalletia.haarlemtools.jgsmdframework.data.comparators;

import java.util.Comparator;

/**
 * Only the default constructor exists, so nulls always sort last here.
 */
public class JGSMDLongComparator extends JGSMDComparator implements Comparator<Long>
{
    public JGSMDLongComparator()
    {
        super();
    }

    @Override
    public int compare(Long t, Long t1)
    {
        int result;

        result = compareNull(t, t1);

        return (result == 0) ? ((t == null || t1 == null) ? 0 : t.compareTo(t1)) : result;
    } // public int compare(Long t, Long t1)

} // public class JGSMDLongComparator extends JGSMDComparator implements Comparator<Long>
