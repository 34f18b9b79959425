package nl.dalletia.haarlemtools.jgsmdframework.data.comparators;

/**
 * Base for the comparators. It decides where null values sort and offers an overflow-free int
 * comparison.
 */
public abstract class JGSMDComparator
{
    /**
     * When true, nulls sort after every non-null value; when false, before. The default
     * constructor sets true.
     */
    private final boolean gNullAtEnd;

    public JGSMDComparator()
    {
        super();
        gNullAtEnd = true;
    } // public JGSMDComparator()

    public JGSMDComparator(boolean nullAtEnd)
    {
        super();
        gNullAtEnd = nullAtEnd;
    } // public JGSMDComparator(boolean nullAtEnd)


    public boolean isNullAtEnd()
    {
        return gNullAtEnd;
    } // public boolean isNullAtEnd()


    /**
     * Returns 0 both when both are null and when neither is, so callers must still compare
     * contents after a 0.
     */
    protected int compareNull(Object t, Object t1)
    {
        // left side null?
        if (t == null)
        {
            // both null
            if (t1 == null)
            {
                return 0;
            }
            // only left side is null
            return gNullAtEnd ? 1 : -1;
        }
        // only right side null?
        if (t1 == null)
        {
            return gNullAtEnd ? -1 : 1;
        }
        // both not null
        return 0;
    } // protected int compareNull(Object t, Object t1)


    /**
     * Uses explicit tests instead of i1 - i2, which would overflow: MIN_VALUE - 1 wraps to a
     * positive number.
     */
    protected int compareInteger(int i1, int i2)
    {
        if (i1 > i2)
        {
            return 1;
        }
        if (i1 < i2)
        {
            return -1;
        }

        return 0;
    } // protected int compareInteger(int i1, int i2)


} // public abstract class JGSMDComparator
