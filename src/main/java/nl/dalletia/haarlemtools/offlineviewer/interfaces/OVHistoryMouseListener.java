/*
 * Turns mouse input over an OVHistoryViewer into row indices and active, pressed, selected, delete
 * and enter calls on that viewer. Each handler stores the event point in gLastLocation and maps
 * its y coordinate to a row of 80 pixels, with Integer.MIN_VALUE meaning no row. setPosition
 * replays polled positions through the same handlers with null events, so the stored point is
 * used. When the button is released outside the viewer, releaseDelete is called if deleting is set
 * and escapeDelete otherwise; a release inside calls releaseEnter.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import nl.dalletia.haarlemtools.offlineviewer.gui.OVHistoryViewer;

public class OVHistoryMouseListener implements MouseListener, MouseMotionListener {
    /**
     * Last known pointer point in viewer coordinates; null means the pointer is outside, which is
     * what isActive reports.
     */
    private Point gLastLocation = null;
    private boolean gPressed = false;
    private final OVHistoryViewer gParent;

    public OVHistoryMouseListener(OVHistoryViewer parent) {
        gParent = parent;
    }

    public boolean isPressed() {
        return gPressed;
    }

    public boolean isActive() {
        return (gLastLocation != null);
    }

    /**
     * Compares the new point with gLastLocation to choose the handler to replay: null after a
     * point is an exit, a point after null is an entry, and a changed point is a drag while
     * pressed or a move otherwise. An unchanged point does nothing.
     */
    public void setPosition(Point value) {
        if (value == null) {
            if (gLastLocation != null) {
                gLastLocation = null;
                mouseExited(null);
            }
        }
        else if (gLastLocation == null) {
            gLastLocation = value;
            mouseEntered(null);
        }
        else if (!gLastLocation.equals(value)) {
            gLastLocation = value;
            if (gPressed) {
                mouseDragged(null);
            }
            else {
                mouseMoved(null);
            }
        }
    }

    @Override public void mouseClicked(MouseEvent me) {
        gPressed = false;
        if (me != null) {
            gLastLocation = me.getPoint();
        }
        gParent.setPressed(Integer.MIN_VALUE);
    }

    @Override public void mousePressed(MouseEvent me) {
        gPressed = true;
        if (me != null) {
            gLastLocation = me.getPoint();
        }
        // Row example: y = 170 gives floor(170 / 80.0) = 2; with no known location the index is
        // Integer.MIN_VALUE.
        int index = ((gLastLocation == null) ? Integer.MIN_VALUE : (int) Math.floor(gLastLocation.getY() / 80.0));
        gParent.setPressed(index);
        gParent.setActive(index);
        gParent.setSelected(index);
    }

    @Override public void mouseReleased(MouseEvent me) {
        gPressed = false;
        if (me != null) {
            gLastLocation = me.getPoint();
        }
        gParent.setActive((gLastLocation == null) ? Integer.MIN_VALUE : (int) Math.floor(gLastLocation.getY() / 80.0));
        // getMousePosition returns null when the pointer is not over the viewer, so this branch
        // handles a release outside it.
        if (gParent.getMousePosition() == null) {
            if (gParent.isDeleting()) {
                gParent.releaseDelete();
            }
            else {
                gParent.escapeDelete();
            }
        }
        else {
            gParent.releaseEnter();
        }
    }

    @Override public void mouseEntered(MouseEvent me) {
        if (me != null) {
            gLastLocation = me.getPoint();
        }
        gParent.setActive(gLastLocation == null ? (int) Integer.MIN_VALUE : (int) Math.floor(gLastLocation.getY() / 80.0));
        if (gPressed) {
            // While the button is held, coming back inside keeps the pressed row and clears the
            // deleting flag that mouseExited set.
            gParent.setPressed(gParent.getPressed());
            gParent.setDeleting(false);
        }
    }
    
    @Override public void mouseExited(MouseEvent me) {
        gLastLocation = null;
        gParent.setActive(Integer.MIN_VALUE);
        if (gPressed) {
            gParent.setPressed(gParent.getPressed());
            // Leaving the viewer with the button held arms deletion, which mouseReleased then
            // completes through releaseDelete.
            gParent.setDeleting(true);
        }
    }

    @Override public void mouseDragged(MouseEvent me) {
        gPressed = true;
        if (me != null) {
            gLastLocation = me.getPoint();
        }
        gParent.setActive((gLastLocation == null) ? Integer.MIN_VALUE : (int) Math.floor(gLastLocation.getY() / 80.0));
        gParent.setPressed((gLastLocation == null) ? Integer.MIN_VALUE : (int) Math.floor(gLastLocation.getY() / 80.0));
    }

    @Override public void mouseMoved(MouseEvent me) {
        gPressed = false;
        if (me != null) {
            gLastLocation = me.getPoint();
        }
        gParent.setActive((gLastLocation == null) ? Integer.MIN_VALUE : (int) Math.floor(gLastLocation.getY() / 80.0));
        gParent.setPressed(Integer.MIN_VALUE);
    }
}
