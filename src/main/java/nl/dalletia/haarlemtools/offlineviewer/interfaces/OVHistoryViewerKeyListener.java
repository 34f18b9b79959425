/*
 * Routes keys to an OVHistoryViewer. Enter and Delete/Backspace act in two steps, with pressEnter
 * or pressDelete on key press and releaseEnter or releaseDelete on release. Escape calls
 * escapeDelete, and Up/Down move the selection. After a move, the listener asks the viewer for a
 * scroll value and sets the vertical bar with that bar's adjustment listeners detached, then
 * reattaches them, so this scroll notifies none of them. Key releases are ignored unless the
 * source component has focus.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import java.awt.Point;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import nl.dalletia.haarlemtools.offlineviewer.gui.OVHistoryViewer;

public class OVHistoryViewerKeyListener implements KeyListener {
    private final OVHistoryViewer gViewer;
    private final JScrollPane gScrollPane;
    
    public OVHistoryViewerKeyListener(JScrollPane scrollPane, OVHistoryViewer viewer) {
    	gViewer = viewer;
    	gScrollPane = scrollPane;
    }
    
    @Override public void keyTyped(KeyEvent ke) {;}
    
    @Override public void keyPressed(KeyEvent ke) {
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            gViewer.pressEnter();
        } else if (ke.getKeyCode() == KeyEvent.VK_DELETE || ke.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            gViewer.pressDelete();
        }
    }
    
    /**
     * Detaches and returns every adjustment listener on the bar so the caller can restore them
     * with addAdjustmentListeners; it returns null only if the bar itself returns null.
     */
    private AdjustmentListener[] removeAdjustmentListeners(JScrollBar bar) {
    	AdjustmentListener[] result = bar.getAdjustmentListeners();
    	if (result == null) { return null; }
    	for (AdjustmentListener listener : result) {
    		bar.removeAdjustmentListener(listener);
    	}
    	return result;
    }
    
    private void addAdjustmentListeners(JScrollBar bar, AdjustmentListener[] listeners) {
    	if (listeners != null) {
        	for (AdjustmentListener listener : listeners) {
        		bar.addAdjustmentListener(listener);
        	}
    	}
    }
    
    @Override public void keyReleased(KeyEvent ke) {
        // The cast requires the event source to be a JComponent.
        if (!((JComponent) ke.getSource()).hasFocus()) { return; }
        
        if (ke.getKeyCode() == KeyEvent.VK_UP) {
            gViewer.selectPrevious();
            Point mousePos = gScrollPane.getMousePosition();
            // Row under the pointer in scroll pane coordinates, using the 80-pixel row height; for
            // example, y = 250 gives row 3. Math.max then clamps the no-pointer value
            // Integer.MIN_VALUE to row 0.
            int index = (mousePos == null ? Integer.MIN_VALUE : (int) Math.floor(((mousePos.getY() + 0.0) / 80.0)));
            int offset = Math.max(0, index);
            int scrollPosition = gViewer.getDesiredScrollPosition(gScrollPane.getVerticalScrollBar().getValue(), offset, offset);
        	AdjustmentListener[] listeners = removeAdjustmentListeners(gScrollPane.getVerticalScrollBar());
            gScrollPane.getVerticalScrollBar().setValue(scrollPosition);
            addAdjustmentListeners(gScrollPane.getVerticalScrollBar(), listeners);
        } else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
            gViewer.selectNext();
            Point mousePos = gScrollPane.getMousePosition();
            int index = (mousePos == null ? Integer.MIN_VALUE : (int) Math.floor(((mousePos.getY() + 0.0) / 80.0)));
            int offset = Math.max(0, index);
            int scrollPosition = gViewer.getDesiredScrollPosition(gScrollPane.getVerticalScrollBar().getValue(), offset, offset);
        	AdjustmentListener[] listeners = removeAdjustmentListeners(gScrollPane.getVerticalScrollBar());
            gScrollPane.getVerticalScrollBar().setValue(scrollPosition);
            addAdjustmentListeners(gScrollPane.getVerticalScrollBar(), listeners);

        } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            gViewer.releaseEnter();
        } else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
            gViewer.escapeDelete();
        } else if (ke.getKeyCode() == KeyEvent.VK_DELETE || ke.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
            gViewer.releaseDelete();
        }
    }
}
