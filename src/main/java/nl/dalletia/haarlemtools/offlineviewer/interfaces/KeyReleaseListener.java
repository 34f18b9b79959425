/*
 * Abstract KeyListener adapter with empty keyTyped and keyPressed, so subclasses supply only
 * keyReleased.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public abstract class KeyReleaseListener implements KeyListener {
    @Override public void keyTyped(KeyEvent ke) {;}
    @Override public void keyPressed(KeyEvent ke) {;}
}
