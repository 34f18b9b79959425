/*
 * Orders Byte arrays, first placing nulls with the shared compareNull rule, then by length, then
 * element by element.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.comparators;

import java.util.Comparator;

public class JGSMDByteArrayComparator extends JGSMDComparator implements Comparator<Byte[]>
{
    public JGSMDByteArrayComparator()
    {
        super();
    }

    @Override
    public int compare(Byte[] t, Byte[] t1)
    {
        int result;

        result = compareNull(t, t1);
        if (result == 0 && t != null && t1 != null)
        {
            // Length decides first, so {9} sorts before {1, 2} because 1 < 2, whatever the
            // contents.
            result = compareInteger(t.length, t1.length);
            if (result == 0)
            {
                for (int i = 0; i < t.length; i++)
                {
                    // Each element is unboxed here, so none may be null; the first pair that
                    // differs decides, and equal arrays end with 0.
                    result = Byte.compare(t[i], t1[i]);
                    if (result != 0)
                    {
                        break;
                    }
                }
            }
        }

        return result;
    } // public int compare(Byte[] t, Byte[] t1)

} // public class JGSMDByteArrayComparator extends JGSMDComparator implements Comparator<Byte[]>
