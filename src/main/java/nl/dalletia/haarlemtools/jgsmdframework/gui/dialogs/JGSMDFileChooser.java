package nl.dalletia.haarlemtools.jgsmdframework.gui.dialogs;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/** JFileChooser with methods to customize the dialog's
 * position.<br/>
 * <br/>
 * Use the methods <code>showOpenDialog(Component, Point)</code>,
 * <code>showSaveDialog(Component, Point)</code> and
 * <code>showDialog(Component, String, Point)</code> To show the
 * corresponding File handler dialogs.
 *
 */
public class JGSMDFileChooser extends JFileChooser {
    /** The dialog in which this JFileChooser will end up */
    private JDialog gDialog = null; 
    /** The position requested for the dialog that is about to be built */
    private Point gPoint = null;

    @Override
    protected JDialog createDialog(Component parComponent) throws HeadlessException {
        JDialog tDialog = super.createDialog(parComponent);
        // The dialog is kept so the show methods can place it; it stays null until the first
        // dialog is built.
        gDialog = tDialog;
        if (gPoint != null) {
            tDialog.setLocation(gPoint);
        }
        return tDialog;
    }
    

    @Override
    public int showOpenDialog(final Component parComponent) throws HeadlessException {
        if (gDialog != null) {
            // The first call of any show method places nothing, because the dialog does not exist
            // yet; from then on the last dialog built is moved.
            gDialog.setLocationRelativeTo(parComponent);
        }
        return super.showOpenDialog(parComponent);
    }


    @Override
    public int showSaveDialog(final Component parComponent) throws HeadlessException {
        if (gDialog != null) {
            gDialog.setLocationRelativeTo(parComponent);
        }
        return super.showSaveDialog(parComponent);
    }

    @Override
    public int showDialog(final Component parComponent, final String parApproveButtonText) throws HeadlessException {
        if (gDialog != null) {
            gDialog.setLocationRelativeTo(parComponent);
        }
        return super.showDialog(parComponent, parApproveButtonText);
    }


    public int showOpenDialog(final Component parComponent, final Point parPoint) throws HeadlessException {
        // The point is kept so that createDialog applies it to the dialog super builds.
        gPoint = parPoint;
        try {
            return super.showOpenDialog(parComponent);
        } finally {
            gPoint = null;
        }
    }

    public int showSaveDialog(final Component parComponent, final Point parPoint) throws HeadlessException {
        gPoint = parPoint;
        try {
            return super.showSaveDialog(parComponent);
        } finally {
            gPoint = null;
        }
    }

    public int showDialog(final Component parComponent, final String parApproveButtonText, final Point parPoint) throws HeadlessException {
        gPoint = parPoint;
        try {
            return super.showDialog(parComponent, parApproveButtonText);
        } finally {
            gPoint = null;
        }
    }
}
