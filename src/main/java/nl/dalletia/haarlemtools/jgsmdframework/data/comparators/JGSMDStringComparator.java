package nl.dalletia.haarlemtools.jgsmdframework.data.comparators;

import java.util.Comparator;

public class JGSMDStringComparator extends JGSMDComparator implements Comparator<String>
{
    private final boolean gIgnoreCase;

    public JGSMDStringComparator()
    {
        super();
        // The default ignores case and puts nulls last.
        gIgnoreCase = true;
    }

    public JGSMDStringComparator(boolean ignoreCase, boolean nullAtEnd)
    {
        super(nullAtEnd);
        gIgnoreCase = ignoreCase;
    }

    public boolean isIgnoreCase()
    {
        return gIgnoreCase;
    }

    @Override
    public int compare(String t, String t1)
    {
        int result;

        // A 0 from compareNull can mean both are null, so t is checked before its contents are
        // compared.
        result = compareNull(t, t1);
        // compare the contents only when both are not null
        return (result == 0) ? ((t == null)
                                    ? result
                                    : ((gIgnoreCase)
                                           ? t.compareToIgnoreCase(t1)
                                           : t.compareTo(t1)
                                      )
               ) : result;
    } // public int compare(String t, String t1)

} // public class JGSMDStringComparator extends JGSMDComparator implements Comparator<String>
