/*
 * Holds an unchanging pair of a text key and a value of any type, both returned exactly as passed
 * in.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.items;

public class JGSMDDataStructItem
{
	private final String gKey;
	private final Object gValue;
	
	public JGSMDDataStructItem(String key, Object value)
	{
		this.gKey = key;
		this.gValue = value;
	}

	public String getKey()
	{
		return this.gKey;
	}
	
	public Object getValue()
	{
		return this.gValue;
	}
}
