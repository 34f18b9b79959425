package nl.dalletia.haarlemtools.jgsmdframework.gui.helpers;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * The Class JGSMDHInput.
 */
public class JGSMDHInput
{
	/**
	 * Process keyboard.
	 *
	 * @param c            the c
	 * @param recurse      the recurse
	 * @param excludes     the excludes
	 * @param listener     the listener
	 * @param trap         the trap
	 */
	private static void processKeyboard(Container c, boolean recurse, Component[] excludes, KeyListener listener, boolean trap)
	{
		// A null listener makes the whole walk a no-op, so nothing is added or removed.
		if (listener == null) return;
		
		for (Component comp : c.getComponents())
		{
			boolean doExclude = false;
			
			// Exclusion compares by identity, not equals, so only the exact component instances
			// listed are skipped.
			if (excludes != null)
				for (Component exclude : excludes)
					if (exclude == comp)
					{
						doExclude = true;
						break;
					}
			
			// An excluded component is skipped together with its whole subtree, because the
			// recursion below is inside this branch.
			if (!doExclude)
			{
				// Adding twice registers the same listener twice on a component, so repeated traps
				// need as many untraps to clear it.
				if (trap) 				
					comp.addKeyListener(listener);
				else					
					comp.removeKeyListener(listener);

				// Only the children of c are visited, never c itself, so the root container gets
				// no listener.
				if (recurse && comp instanceof Container) processKeyboard((Container)comp, recurse, excludes, listener, trap);
			}
		}			
	}
	
	/**
	 * Trap keyboard.
	 *
	 * @param c            the c
	 * @param recurse      the recurse
	 * @param excludes     the excludes
	 * @param listener     the listener
	 */
	public static void trapKeyboard(Container c, boolean recurse, Component[] excludes, KeyListener listener)
	{
		processKeyboard(c, recurse, excludes, listener, true);
	}
	
	/**
	 * Untrap keyboard.
	 *
	 * @param c            the c
	 * @param recurse      the recurse
	 * @param excludes     the excludes
	 * @param listener     the listener
	 */
	public static void untrapKeyboard(Container c, boolean recurse, Component[] excludes, KeyListener listener)
	{
		processKeyboard(c, recurse, excludes, listener, false);
	}

	/**
	 * Process mouse.
	 *
	 * @param c              the c
	 * @param recurse        the recurse
	 * @param excludes       the excludes
	 * @param listener       the listener
	 * @param motionListener the motion listener
	 * @param wheelListener  the wheel listener
	 * @param trap           the trap
	 */
	private static void processMouse(Container c, boolean recurse, Component[] excludes, MouseListener listener, MouseMotionListener motionListener, MouseWheelListener wheelListener, boolean trap)
	{
		// Returns only when all three listeners are null; any single non-null one is enough to
		// walk the tree.
		if ((listener == null) && (motionListener == null) && (wheelListener == null)) return;
		
		for (Component comp : c.getComponents())
		{
			boolean doExclude = false;
			
			if (excludes != null)
				for (Component exclude : excludes)
					if (exclude == comp)
					{
						doExclude = true;
						break;
					}
			
			// As with the keyboard walk, an excluded component also shields all of its
			// descendants.
			if (!doExclude)
			{
				if (trap) 				
				{
					if (listener != null)       comp.addMouseListener(listener);
					if (motionListener != null) comp.addMouseMotionListener(motionListener);
					if (wheelListener != null)  comp.addMouseWheelListener(wheelListener);
				}
				else
				{
					if (listener != null)       comp.removeMouseListener(listener);
					if (motionListener != null) comp.removeMouseMotionListener(motionListener);
					if (wheelListener != null)  comp.removeMouseWheelListener(wheelListener);
				}

				if (recurse && comp instanceof Container) processMouse((Container)comp, recurse, excludes, listener, motionListener, wheelListener, trap);				
			}
		}
	}

	/**
	 * Trap mouse.
	 *
	 * @param c              the c
	 * @param recurse        the recurse
	 * @param excludes       the excludes
	 * @param listener       the listener
	 * @param motionListener the motion listener
	 * @param wheelListener  the wheel listener
	 */
	public static void trapMouse(Container c, boolean recurse, Component[] excludes, MouseListener listener, MouseMotionListener motionListener, MouseWheelListener wheelListener)
	{
		processMouse(c, recurse, excludes, listener, motionListener, wheelListener, true);
	}

	/**
	 * Untraps the mouse listeners.
	 *
	 * @param c              the c
	 * @param recurse        the recurse
	 * @param excludes       the excludes
	 * @param listener       the listener
	 * @param motionListener the motion listener
	 * @param wheelListener  the wheel listener
	 */
	public static void untrapKeyboard(Container c, boolean recurse, Component[] excludes, MouseListener listener, MouseMotionListener motionListener, MouseWheelListener wheelListener)
	{
		// Despite its name, this overload removes the mouse listeners; it is the counterpart of
		// trapMouse.
		processMouse(c, recurse, excludes, listener, motionListener, wheelListener, false);
	}
}
