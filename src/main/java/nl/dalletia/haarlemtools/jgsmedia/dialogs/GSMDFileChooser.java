package nl.dalletia.haarlemtools.jgsmedia.dialogs;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/****
 * 
 * This is the GSMDFileChooser Class which inherits from JFileChooser.
 * It is functionally the same, except you can define a location to
 * open the dialog boxes at instead of only being able to relate to
 * another component.
 * 
 *
 */
public class GSMDFileChooser extends JFileChooser {
	/**
	 * Holds the dialog most recently built by createDialog; it stays null until the first show
	 * call.
	 */
	private JDialog gDialog = null;
	
	/**
	 * The location requested for the dialog being shown, or null to use the default placement.
	 */
	private Point gLocation = null;
	
	@Override
	protected JDialog createDialog(Component parent) throws HeadlessException {
		JDialog dialog = super.createDialog(parent);
		if(gLocation != null) {
			dialog.setLocation(gLocation);
		}
		gDialog = dialog;
		return (dialog);
	}
	
	/**
	 * Repositions the previous dialog only; the super call may build a new dialog that is placed
	 * by JFileChooser itself.
	 */
	@Override
	public int showOpenDialog(Component cmpnt) throws HeadlessException {
		if(gDialog != null) {
			gDialog.setLocationRelativeTo(cmpnt);
		}
		return super.showOpenDialog(cmpnt);
	}
	
	@Override
	public int showSaveDialog(Component cmpnt) throws HeadlessException {
		if(gDialog != null) {
			gDialog.setLocationRelativeTo(cmpnt);
		}
		return super.showSaveDialog(cmpnt);
	}
	
	@Override
	public int showDialog(Component cmpnt, String approveButtonText) throws HeadlessException {
		if(gDialog != null) {
			gDialog.setLocationRelativeTo(cmpnt);
		}
		return super.showDialog(cmpnt, approveButtonText);
	}
	
	/****
	 * 
	 * This function will open a file choosing dialog at a specified location.
	 * 
	 * @param cmpnt The parent component.
	 * @param at The location at which to show the dialog.
	 * @return The dialog return state.
	 * @see Component
	 * @see JFileChooser#CANCEL_OPTION
	 * @see JFileChooser#APPROVE_OPTION
	 * @see JFileChooser#ERROR_OPTION
	 */
	public int showOpenDialog(Component cmpnt, Point at) throws HeadlessException {
		// setLocation uses absolute screen coordinates rather than placing relative to cmpnt.
		gLocation = at;
		try {
			return super.showOpenDialog(cmpnt);
		} finally {
			gLocation = null;
		}
	}
	
	/****
	 * 
	 * This function will open a file saving dialog at a specified location.
	 * 
	 * @param cmpnt The parent component.
	 * @param at The location at which to show the dialog.
	 * @return The dialog return state.
	 * @see Component
	 * @see JFileChooser#CANCEL_OPTION
	 * @see JFileChooser#APPROVE_OPTION
	 * @see JFileChooser#ERROR_OPTION
	 */
	public int showSaveDialog(Component cmpnt, Point at) throws HeadlessException {
		gLocation = at;
		try {
			return super.showSaveDialog(cmpnt);
		} finally {
			gLocation = null;
		}
	}
	
	/****
	 * 
	 * This function will open a file choosing dialog at a specified location.
	 * 
	 * @param cmpnt The parent component.
	 * @param approveButtonText A button label if it differs from the L&F's showDialog
	 * button text.
	 * @param at The location at which to show the dialog.
	 * @return The dialog return state.
	 * @see Component
	 * @see JFileChooser#CANCEL_OPTION
	 * @see JFileChooser#APPROVE_OPTION
	 * @see JFileChooser#ERROR_OPTION
	 */
	public int showDialog(Component cmpnt, String approveButtonText, Point at) throws HeadlessException {
		gLocation = at;
		try {
			return super.showDialog(cmpnt, approveButtonText);
		} finally {
			gLocation = null;
		}
	}
}
