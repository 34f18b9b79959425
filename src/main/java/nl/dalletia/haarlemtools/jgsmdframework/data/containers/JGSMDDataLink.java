package nl.dalletia.haarlemtools.jgsmdframework.data.containers;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;

/**
 * Value stored in a struct to point at another key, which resolveLink and resolveLinkValue follow
 * one step.
 */
public class JGSMDDataLink extends JGSMDBaseObject
{
    private final String gKey;

    public JGSMDDataLink(String key)
    {
        super();

        gKey = key;
    } // public JGSMDDataLink(String key)


    public String getKey()
    {
        return gKey;
    } // public String getKey()

} // public class JGSMDDataLink extends JGSMDBaseObject
