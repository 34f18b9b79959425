/*
 * Lets a window listener be written as one method: windowClosing stays abstract for subclasses,
 * and the six other WindowListener callbacks do nothing.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Adapter so subclasses only need to implement windowClosing.
 */
public abstract class WindowClosingListener implements WindowListener {
    @Override public void windowOpened(WindowEvent we) {;}
    /**
     * windowClosed is ignored too; only the closing request reaches the subclass.
     */
    @Override public void windowClosed(WindowEvent we) {;}
    @Override public void windowIconified(WindowEvent we) {;}
    @Override public void windowDeiconified(WindowEvent we) {;}
    @Override public void windowActivated(WindowEvent we) {;}
    @Override public void windowDeactivated(WindowEvent we) {;}
}
