package nl.dalletia.haarlemtools.jgsmdframework.gui.containers;

import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;

public class JGSMDPanel extends JPanel implements JGSMDObject
{
	private final ArrayList<Throwable> gErrors = new ArrayList<>();
	private final TreeMap<String, Integer> gNewIndices = new TreeMap<String, Integer>(new JGSMDStringComparator());

	public JGSMDPanel(LayoutManager layout, boolean isDoubleBuffered) {super(layout, isDoubleBuffered);}

	public JGSMDPanel(LayoutManager layout) {super(layout);}

	/**
	 * Without a layout argument the panel defaults to a GridBagLayout.
	 */
	public JGSMDPanel(boolean isDoubleBuffered) { super(isDoubleBuffered); this.setLayout(new GridBagLayout()); }

	/**
	 * The default constructor also uses GridBagLayout in place of JPanel's FlowLayout.
	 */
	public JGSMDPanel() { this.setLayout(new GridBagLayout()); }

	@Override
	public boolean hasErrors()
	{
		return gErrors.size() > 0;
	}

	@Override
	public Throwable[] getErrors()
	{
		Throwable[] result = new Throwable[gErrors.size()];
		gErrors.toArray(result);
		return result;
	}

	@Override
	public Throwable[] getNewErrors(String sender)
	{
		Integer index = gNewIndices.get(sender);
		// The current last index is recorded before copying. It is -1 when the list is empty.
		gNewIndices.put(sender, gErrors.size() - 1);

		// A first call, or an index of -1, returns all errors.
		if (index != null && index >= 0)
		{
			// Copies only the errors added after this sender's last call. E.g. with 4 errors and
			// an index of 1, it returns errors 2 and 3.
			Throwable[] result = new Throwable[Math.max(0, gErrors.size() - (index + 1))];
			int i = index + 1;
			int j = 0;
			while (i < gErrors.size())
			{
				result[j] = gErrors.get(i);
				i++;
				j++;
			}
			
			return result;
		}
		else
		{
			return getErrors();
		}
	}
	
	/**
	 * Adds an error to the errors on this component.
	 * @param value The error to add.
	 * @return <b>true</b> if the error has been added, otherwise <b>false</b>.
	 */
	protected boolean addError(Throwable value) { return gErrors.add(value); }

	/**
	 * Clears all errors and newest indices on this component.
	 */
	protected void clearErrors() 
	{
		gErrors.clear();
		// Indices are cleared along with the errors, so later reads start over.
		gNewIndices.clear();
	}
	
    /**
     * Sleep suspends the current (calling thread) for the specified amount of milliseconds.
     * @param millis The amount of milliseconds this thread will be suspended.
     * @return <b>true</b> if the thread was suspended for the specified amount of milliseconds or <b>false</b> if the thread was interupted during the suspention.
     */
    public static boolean sleep(long millis)
    {
    	try
    	{
			Thread.sleep(millis);
			return true;
		}
    	catch (InterruptedException ex) 
    	{ 
			// On interrupt this returns false, and the interrupt flag is left cleared.
			return false; 
		}
    }

    /**
     * Enqueues the runnable in the async dispatch thread.
     * @param runnable The runnable to queue
     */
    public static void invokeLater(Runnable runnable) { SwingUtilities.invokeLater(runnable); }
}
