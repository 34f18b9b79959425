/*
 * Orders files by their path text, ignoring case. Nulls go before or after every file as the
 * nullAtEnd flag chooses, and the default constructor keeps the base class default, which puts
 * nulls last.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.comparators;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

public class JGSMDFileComparator extends JGSMDComparator implements Comparator<File>
{
    public JGSMDFileComparator()
    {
        super();
    }

    public JGSMDFileComparator(boolean nullAtEnd)
    {
        super(nullAtEnd);
    } // public JGSMDFileComparator(boolean nullAtEnd)

    @Override
    public int compare(File t, File t1)
    {
        int result;
        result = compareNull(t, t1);

        if (result == 0 && t != null && t1 != null)
        {
            String fn1;
            String fn2;

            try
            {
                // The canonical path is preferred so that different spellings of one file compare
                // equal; if resolving it throws, the absolute path is used instead.
                fn1 = t.getCanonicalPath();
            }
            catch (IOException ex)
            {
                fn1 = t.getAbsolutePath();
            }

            try
            {
                fn2 = t1.getCanonicalPath();
            }
            catch (IOException ex)
            {
                fn2 = t1.getAbsolutePath();
            }

            // Because case is ignored, two paths that differ only in letter case compare as equal.
            return fn1.compareToIgnoreCase(fn2);

        }

        return result;
    } // public int compare(File t, File t1)

} // public class JGSMDFileComparator extends JGSMDComparator implements Comparator<File>
