package nl.dalletia.haarlemtools.jgsmdframework.gui.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;

/**
 * Standard buttons that can be transformed in a JGSMDXXX button by
 * replacing the base class JButton with JGSMDButton and adding the
 * implements JGSMDObject to the class.
 */
public class JGSMDButton extends JButton implements JGSMDObject {
    /** 
     * The error array, empty if no actual protected error occured
     */
    private final ArrayList<Throwable> gErrors = 
        new ArrayList<Throwable>();
    
    /** 
     * Map from the sender to the position in the gErrors array of the
     * last error known when requested by the getNewErrors method.
     */
     private final TreeMap<String, Integer> gNewIndices = 
        new TreeMap<String, Integer>(
                new JGSMDStringComparator());

    /** Simple direct constructor. */
    public JGSMDButton(){
        super();
    }

    /** Alternative direct constructor. */
    public JGSMDButton(Icon parIcon){
        super(parIcon);
    }

    /** Alternative direct constructor. */
    @ConstructorProperties("text")
    public JGSMDButton(String parText){
        super(parText);
    }

    /** Alternative direct constructor. */
    public JGSMDButton(Action parAction){
        super(parAction);
    }

    /** Alternative direct constructor. */
    public JGSMDButton(String parText, Icon parIcon){
        super(parText, parIcon);
    }

    /** Returns true if protected errors have been registered.
     * Protected exceptions occur in methods 
     * that are called or useing a <code>try-catch</code> clause,
     * where the corresponding <code>throwable</code> object has 
     * been registered using the <code>addError</code> method.
     * @return  true if errors have been registered, false otherwise
     */
    @Override
    public boolean hasErrors() {
        return gErrors.size() > 0;
    }
    
    /** Returns an array of all registered errors. Protected exeptions
     * that are caught in methods. If no errors have occured and hasErrors()
     * returns false, the array haS a length of zero.
     * @return Throwable[] : an array of protected exceptions that have occured
     *  gradually over the object's lifetime.
     */
    @Override
    public Throwable[] getErrors() {
        Throwable[] tRet = new Throwable[gErrors.size()];
        gErrors.toArray(tRet);
        return tRet;
    }
    
    /** Returns an array of all new unreported errors.
     * Protected exeptions are registered by using the
     * addError(Throwable) method.
     * @param parSender : the sender object, from which the error can be
     *     distinguished when storing errors in the program.
     * @return : an array of exceptions that have
     *     occured gradually over the object's 
     *     lifetime and haven't been returned for the specified sender
     *     before.
     */
    @Override
    public Throwable[] getNewErrors(String parSender) {
        // Given the sender, get the source error array position
        // for an old error.
        Integer tOldSrcPos = null;
        // A sender seen for the first time gets null here and so receives every error registered
        // so far.
        tOldSrcPos = gNewIndices.get(parSender);
        // The mark is stored before the copy, as the index of the last error now known; with no
        // errors it is -1.
        gNewIndices.put(parSender, gErrors.size() -1);
        // A stored mark of -1, from a call made while the list was empty, fails this test and
        // again returns all errors, so errors added later are not missed.
        if (tOldSrcPos != null && tOldSrcPos >= 0) {
            // Example: with 5 errors and a stored mark of 2, the result holds the 2 errors at
            // indices 3 and 4; Math.max keeps the length at zero or more if the list shrank below
            // the mark.
            Throwable[] tRet = new Throwable[Math.max(0,gErrors.size() - (tOldSrcPos + 1))];
            int tSrcPos = tOldSrcPos + 1;
            int tDestPos = 0;
            while (tSrcPos < gErrors.size()) {
                tRet[tDestPos] = gErrors.get(tSrcPos);
                tSrcPos++;
                tDestPos++;
            }
            return tRet;
        }
        else {
            // If not yet stored, return all errors
            return getErrors();
        }
    }
 
    /** Adds a protected error.
     * Protected exceptions are exceptions that are caught in methods 
     * or using a try catch clause, and are registered for future 
     * reference.
     * @param parException : Throwable; the protected error
     *     to register for future use.
     * @return true, always
     */
    protected boolean addError(Throwable parException){
        // The list keeps duplicates and null, so registering the same throwable twice reports it
        // twice.
        return gErrors.add(parException);
    }

    /** Clears all errors and error registrations of the object. */
    protected void clearErrors(){
        // The marks are cleared together with the list, because marks left pointing past an empty
        // list would hide the next errors from those senders.
        gErrors.clear();     
        gNewIndices.clear();
    }

    /** Puts the current thread to sleep, while catching any exceptions
     * that may be thrown.
     * @param parMillis : long; time to put the current thread to sleep
     * @return boolean : true, if the thread could be put to sleep without
     *   being interrupted, false otherwise
     */
    public static boolean sleep(long parMillis){
        try {
            Thread.sleep(parMillis);
            return true;
        } catch (InterruptedException ex) {
            // The interrupt is swallowed and reported only through the false result; the thread's
            // interrupted flag stays cleared.
            return false;
        }
    }
    /** Encapsulates convenience methods to execute code such that
     * the Java EventQueue is made available for other triggers or
     * threads. This procedure is called when the code must be executed
     * after all other events have occured.
     * @param parRunnable : Runnable, the runnable that will be run 
     *    after the other events.
     * @see java.awt.EventQueue
     * @see java.lang.Runnable
     * @see javax.swing.SwingUtilities#invokeLater
     */
    public static void invokeLater(Runnable parRunnable){
        SwingUtilities.invokeLater(parRunnable);
    }
    
    /** Performs an action to be called at the end of the events.
     * <br><br>
     * The <code>performActionDelayed</code> method delays the code.
     * @param parAction ActionListener: the <code>actionPerformed</code>
     *    to be executed after the other events; valid are implementations
     *    of ActionListener, and also <code>Action</code>s are valid.
     */
    public static void performActionLater(ActionListener parAction){
        // A null listener is ignored without error.
        if (parAction != null){
            SwingUtilities.invokeLater(
                new Runnable(){
                    public void run(){
                        // The event source is the anonymous Runnable, not a button, so listeners
                        // must not cast the source to a component.
                        ActionEvent ae = new ActionEvent(
                                                 this, 
                                                 ActionEvent.ACTION_PERFORMED, 
                                                 "invokeDelayed");
                        parAction.actionPerformed(ae);
                    }
                }
            );
        }
    }
    
    /** Performs an action to be called later at a specified
     * delayed time.
     * <br><br>
     * The <code>performActionDelayed</code> method delays the code that
     * executed after the Java Thread that is placed to sleep for the
     * delay time.
     * @param parDelay long: the number, in milliseconds, that the action should
     *    be delayed.
     * @param parAction ActionListener: the <code>actionPerformed</code>
     *    to be executed when the delay is met; valid are implementations
     *    of ActionListener, and also <code>Action</code>s are valid.
     */
    public static void performActionDelayed(final ActionListener parAction, final long parDelay){
        if (parAction != null){
            // The listener runs on this new thread, not on the Swing event thread, so any Swing
            // work inside it must be handed back with invokeLater.
            Thread t = new Thread(
                new Runnable(){
                    public void run(){
                        try {
                            Thread.sleep(parDelay);
                        } catch (InterruptedException ex) {
                            // Just ignore.
                        }
                        ActionEvent ae = new ActionEvent(
                                                 this, 
                                                 ActionEvent.ACTION_PERFORMED, 
                                                 "invokeDelayed");
                        parAction.actionPerformed(ae);
                    }
                }
            );
            t.start();
        }
    }
}
