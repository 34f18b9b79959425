/*
 * Base for framework objects that collect Throwables in an ordered list and let each sender string
 * fetch only the errors added since its last fetch. Subclasses add errors with addError, and
 * clearErrors resets the list and every sender's position. Static helpers sleep, queue work on the
 * Swing event thread, or fire an ActionListener there or after a delay.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.base;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;

public abstract class JGSMDBaseObject implements JGSMDObject {
    private final ArrayList<Throwable> gErrors = new ArrayList<>();
    private final TreeMap<String, Integer> gNewIndices = new TreeMap<>(new JGSMDStringComparator());

    @Override
    public boolean hasErrors() {
        return gErrors.size() > 0;
    }

    @Override
    public Throwable[] getErrors() {
        Throwable[] result = new Throwable[gErrors.size()];
        gErrors.toArray(result);
        return result;
    }

    @Override
    public Throwable[] getNewErrors(String sender) {
        // Example: with 5 errors, a sender's first call gets all 5 and stores 4; after 2 more
        // errors, its next call gets indices 5 and 6 and stores 6. On an empty list the stored
        // value is -1, which the index >= 0 test treats like a first call.
        Integer index = gNewIndices.get(sender);
        gNewIndices.put(sender, gErrors.size() - 1);
        if (index != null && (index >= 0)) {
            Throwable[] result = new Throwable[Math.max(0, gErrors.size() - (index + 1))];
            for (int i = index + 1, j = 0; i < gErrors.size(); i++, j++) {
                result[j] = gErrors.get(i);
            }
            return result;
        } else {
            return getErrors();
        }
    }

    protected boolean addError(Throwable value) {
        return gErrors.add(value);
    }

    protected void clearErrors() {
        gErrors.clear();
        gNewIndices.clear();
    }

    public static boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        }
        catch (InterruptedException ex) {
            // An interrupt ends the sleep early and returns false, and the thread's interrupt flag
            // is left cleared.
            return false;
        }
    }

    public static void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    public static void performActionLater(final ActionListener listener) {
        if (listener == null)
            return;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                ActionEvent ae = new ActionEvent(this,
                        ActionEvent.ACTION_PERFORMED,
                        "invokeDelayed"); 

                listener.actionPerformed(ae);                
            }
        });
    }

    public static void performActionDelayed(final ActionListener listener, final long delay) {
        if (listener == null)
            return;
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only cuts the wait short; the listener still fires, on this new
                    // thread, not the event thread.
                    Thread.sleep(delay);
                }
                catch (InterruptedException ex) {}

                ActionEvent ae = new ActionEvent(this,
                        ActionEvent.ACTION_PERFORMED,
                        "invokeDelayed"); 
                
                listener.actionPerformed(ae);
            }
        });
        t1.start();
    }
}
