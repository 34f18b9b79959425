package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Adapter so subclasses only need to implement mouseEntered and mouseExited.
 */
public abstract class MouseEnterExitListener implements MouseListener {
    /**
     * Click, press and release are ignored; only mouseEntered and mouseExited stay abstract.
     */
    @Override public void mouseClicked(MouseEvent me) {;}
    @Override public void mousePressed(MouseEvent me) {;}
    @Override public void mouseReleased(MouseEvent me) {;}
}
