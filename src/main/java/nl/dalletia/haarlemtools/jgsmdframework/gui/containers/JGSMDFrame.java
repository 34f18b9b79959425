package nl.dalletia.haarlemtools.jgsmdframework.gui.containers;

import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;

/**
 * A JFrame with the same per-sender error tracking and the same static timing helpers as
 * JGSMDComponent.
 */
public class JGSMDFrame extends JFrame implements JGSMDObject
{
	private final ArrayList<Throwable> gErrors = new ArrayList<>();
	private final TreeMap<String, Integer> gNewIndices = new TreeMap<String, Integer>(new JGSMDStringComparator());
	
	public JGSMDFrame() throws HeadlessException {super();}
	public JGSMDFrame(GraphicsConfiguration gc) {super(gc);}
	public JGSMDFrame(String title) throws HeadlessException {super(title);}
	public JGSMDFrame(String title, GraphicsConfiguration gc) {super(title, gc);}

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
		// Stores the index of the newest error before the copy below, so the next call from this
		// sender starts right after it. With no errors this stores -1.
		gNewIndices.put(sender, gErrors.size() - 1);

		// A missing or negative index means this sender has never read an error, so it gets the
		// full list.
		if (index != null && index >= 0)
		{
			// Returns only the errors added after this sender's last call. E.g. with 5 errors and
			// a stored index of 2, the array holds errors 3 and 4.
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
		// Per-sender read positions are reset together with the list, so no stale index outlives
		// the errors it counted.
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
			// Returns false on interrupt. The thread's interrupt flag stays cleared.
			return false; 
		}
    }

    /**
     * Enqueues the runnable in the async dispatch thread.
     * @param runnable The runnable to queue
     */
    public static void invokeLater(Runnable runnable) { SwingUtilities.invokeLater(runnable); }
    
    
    public static void performActionLater(final ActionListener listener) 
    {
    	// A null listener is ignored.
    	if (listener == null) {return;}
		SwingUtilities.invokeLater(
		new Runnable()
		{
		    @Override public void run()
		    {
		        // The event source is the anonymous Runnable, and the command is "invokeDelayed"
		        // even though there is no delay.
		        ActionEvent ae = new ActionEvent(this, 
		                                ActionEvent.ACTION_PERFORMED, 
		                                "invokeDelayed");
		        
		        // The listener runs on the event dispatch thread.
		        listener.actionPerformed(ae);
		    }
		});
    }

    public static void performActionDelayed(final ActionListener listener, final long delay) 
    {
    	// A null listener is ignored and no thread is started.
    	if (listener == null) {return;}
    	Thread t = 
    	new Thread(
    	new Runnable()
    	{
    	    @Override public void run()
    	    {
    	    	// An interrupt is swallowed, and the action fires early.
    	    	try { Thread.sleep(delay); } catch (InterruptedException e) {}
    	        ActionEvent ae = new ActionEvent(this, 
    	                                ActionEvent.ACTION_PERFORMED, 
    	                                "invokeDelayed");
    	        
    	        // This runs on a new plain thread, not the event dispatch thread.
    	        listener.actionPerformed(ae);
    	    }
    	});
    	t.start();
    }

    
    
    
}
