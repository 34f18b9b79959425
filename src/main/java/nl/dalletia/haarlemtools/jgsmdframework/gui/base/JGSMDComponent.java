package nl.dalletia.haarlemtools.jgsmdframework.gui.base;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;

public abstract class JGSMDComponent extends Component implements JGSMDObject
{
	private final ArrayList<Throwable> gErrors = new ArrayList<>();
	private final TreeMap<String, Integer> gNewIndices = new TreeMap<String, Integer>(new JGSMDStringComparator());
	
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
		// Each sender keeps its own read position, so readers don't consume each other's new
		// errors.
		Integer index = gNewIndices.get(sender);
		gNewIndices.put(sender, gErrors.size() - 1);

		if (index != null && index >= 0)
		{
			// The size is clamped at zero because clearErrors can leave an index beyond the
			// current list size.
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
			// A first call, or a call after the list was empty, returns every error.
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
		// The indices are cleared together with the errors, since a kept index would point past
		// the new list.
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
			// The interrupt flag is not restored here, so callers only learn of the interrupt from
			// the false result.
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
    	// A null listener is ignored instead of failing later on the dispatch thread.
    	if (listener == null) {return;}
		SwingUtilities.invokeLater(
		new Runnable()
		{
		    @Override public void run()
		    {
		        // The event source is the Runnable, not a component.
		        ActionEvent ae = new ActionEvent(this, 
		                                ActionEvent.ACTION_PERFORMED, 
		                                "invokeDelayed");
		        
		        // The listener runs on the event dispatch thread, so it may update Swing
		        // components.
		        listener.actionPerformed(ae);
		    }
		});
    }

    public static void performActionDelayed(final ActionListener listener, final long delay) 
    {
    	if (listener == null) {return;}
    	Thread t = 
    	new Thread(
    	new Runnable()
    	{
    	    @Override public void run()
    	    {
    	    	// An interrupt ends the wait early, and the action still fires.
    	    	try { Thread.sleep(delay); } catch (InterruptedException e) {}
    	        ActionEvent ae = new ActionEvent(this, 
    	                                ActionEvent.ACTION_PERFORMED, 
    	                                "invokeDelayed");
    	        
    	        // This call runs on the new background thread, not the event dispatch thread.
    	        // Swing work in the listener has to be handed back through invokeLater.
    	        listener.actionPerformed(ae);
    	    }
    	});
    	t.start();
    }

}
