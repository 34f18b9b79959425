/*
 * Lets a mouse listener be written as one method: mouseClicked stays abstract for subclasses,
 * while the other four callbacks do nothing.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Adapter so subclasses only need to implement mouseClicked.
 */
public abstract class MouseClickedListener implements MouseListener {
    /**
     * Presses are ignored; clicks still arrive through mouseClicked.
     */
    @Override public void mousePressed(MouseEvent me) {;}
    @Override public void mouseReleased(MouseEvent me) {;}
    @Override public void mouseEntered(MouseEvent me) {;}
    @Override public void mouseExited(MouseEvent me) {;}
}
