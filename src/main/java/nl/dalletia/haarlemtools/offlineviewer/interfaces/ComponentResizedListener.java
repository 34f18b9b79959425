/*
 * Lets a component listener be written as one method: componentResized stays abstract for
 * subclasses, while the other callbacks do nothing.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * Adapter so subclasses only need to implement componentResized.
 */
public abstract class ComponentResizedListener implements ComponentListener {
    /**
     * Moves, shows and hides are ignored entirely.
     */
    @Override public void componentMoved(ComponentEvent ce) {;}
    @Override public void componentShown(ComponentEvent ce) {;}
    @Override public void componentHidden(ComponentEvent ce) {;}
}
