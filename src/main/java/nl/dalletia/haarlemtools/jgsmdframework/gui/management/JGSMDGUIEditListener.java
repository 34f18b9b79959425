package nl.dalletia.haarlemtools.jgsmdframework.gui.management;

/**
 * The listener interface for receiving edit value changes.
 */
public interface JGSMDGUIEditListener
{
	/**
	 * Edits the value changed.
	 *
	 * @param valueId the value id
	 * @param value the value
	 */
	public void editValueChanged(String valueId, Object value);
}
