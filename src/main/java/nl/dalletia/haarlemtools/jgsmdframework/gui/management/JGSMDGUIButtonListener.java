package nl.dalletia.haarlemtools.jgsmdframework.gui.management;

/**
 * The listener interface for receiving button events from the GUI manager.
 */
public interface JGSMDGUIButtonListener
{
	/**
	 * Button clicked.
	 *
	 * @param buttonId the button id
	 */
	public void buttonClicked(String buttonId);

	/**
	 * Button toggle.
	 *
	 * @param buttonId the button id
	 * @param pressed the pressed
	 */
	public void buttonToggle(String buttonId, boolean pressed);	
}
