package nl.dalletia.haarlemtools.jgsmdframework.data.text;

/**
 * A piece of text, such as one layer of an error's stack. Subclasses give it their own kind.
 */
public class JGSMDTextString
{
    private final String gValue;

    /**
     * @param value the text; null is shown as "null"
     * @param context what the text belongs to, or null
     */
    public JGSMDTextString(String value, Object context)
    {
        gValue = value;
    } // public JGSMDTextString(String value, Object context)

    @Override
    public String toString()
    {
        // A null value gives "null" instead of throwing.
        return String.valueOf(gValue);
    } // public String toString()

} // public class JGSMDTextString
