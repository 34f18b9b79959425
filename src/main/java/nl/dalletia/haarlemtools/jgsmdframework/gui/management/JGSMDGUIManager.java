package nl.dalletia.haarlemtools.jgsmdframework.gui.management;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRadioButton;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.containers.JGSMDObjectContainer;

/**
 * The Class JGSMDGUIManager.
 */
public class JGSMDGUIManager extends JGSMDBaseObject
{
	/**
	 * The Constant DATAID_VISIBLE.
	 */
	public static final String DATAID_VISIBLE = "visible";
	
	/**
	 * The Constant DATAID_ENABLED.
	 */
	public static final String DATAID_ENABLED = "enabled";
	
	/**
	 * The Constant DATAID_ICON.
	 */
	public static final String DATAID_ICON = "icon";
	
	/**
	 * The Constant DATAID_TEXT.
	 */
	public static final String DATAID_TEXT = "text";
	
	/**
	 * The Constant DATAID_VALUE.
	 */
	public static final String DATAID_VALUE = "value";
	
	/**
	 * The g main frame.
	 */
	private JFrame gMainFrame = null;
	
	/**
	 * The g controls.
	 */
	private final TreeMap<String, JComponent> gControls = new TreeMap<String, JComponent>(new JGSMDStringComparator());
	
	/**
	 * The g state data.
	 */
	private final TreeMap<String, JGSMDObjectContainer> gStateData = new TreeMap<String, JGSMDObjectContainer>(new JGSMDStringComparator());
	
	/**
	 * Instantiates a new jGSMD GUI manager.
	 */
	public JGSMDGUIManager()
	{
		
	}
	
	/**
	 * Start.
	 *
	 * @param mainFrame the main frame
	 */
	public void start( JFrame mainFrame )
	{
		gMainFrame = mainFrame;
		
		// A null frame is accepted and simply stored, leaving nothing to show.
		if (gMainFrame != null) gMainFrame.setVisible(true);
	}
	
	/**
	 * Adds the control.
	 *
	 * @param control the control to add
	 * @param ID the ID
	 * @param stateData the state data
	 * @return true, if successful
	 */
	private boolean addControl( JComponent control, String ID, JGSMDObjectContainer stateData )
	{
		// A null or empty ID is reported through addError instead of being thrown, and the caller
		// gets false.
		if ( (control == null) || (ID == null) || (ID.isEmpty()) )
		{
			addError( new NullPointerException("Control and ID cannot be empty or NULL") );
			return false;
		}
		
		// Reusing an ID replaces both the stored control and its state data; the state data itself
		// may be null.
		gControls.put(ID, control);
		gStateData.put(ID, stateData);
		
		return true;
	}
	
	/**
	 * Adds the button.
	 *
	 * @param button the button to add
	 * @param ID the ID
	 * @param stateData the state data
	 * @param listener the listener
	 * @return true, if successful
	 */
	public boolean addButton( JComponent button, String ID, JGSMDObjectContainer stateData, JGSMDGUIButtonListener listener )
	{
		// The listener is attached only after the control is registered, so a rejected control
		// gets no action listener.
		if (!addControl(button, ID, stateData)) return false;
		
		if (button instanceof JButton) 
			( (JButton)button ).addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ae) 
				{
					// A null listener is checked on each event, so buttons may be registered
					// without a callback.
					if (listener != null) listener.buttonClicked(ID);
				}
			});
		else if (button instanceof JCheckBox) 
			( (JCheckBox)button ).addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ae) 
				{
					if (listener != null) 
					{
						listener.buttonClicked(ID);
						// Toggle buttons report the click first and then the selection state read
						// after the click.
						listener.buttonToggle(ID, ( (JCheckBox)button ).isSelected());
					}
				}
			});
		else if (button instanceof JRadioButton) 
			( (JRadioButton)button ).addActionListener( new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent ae) 
				{
					if (listener != null)
					{
						listener.buttonClicked(ID);
						listener.buttonToggle(ID, ( (JRadioButton)button ).isSelected());
					}
				}
			});
		
		// Components of other types are still registered and return true, but get no action
		// listener.
		return true;
	}
	
	/**
	 * Stop.
	 */
	public void stop()
	{
		if (gMainFrame != null)
		{
			if (gMainFrame.isVisible()) gMainFrame.setVisible(false);
			
			// Clearing the reference makes a second stop call do nothing.
			gMainFrame = null;
		}
	}
}
