/*
 * Holds one data struct at a time as a package handed from a sender to whoever processes it, and
 * reports completion back to that sender. packageData stores the struct and listener and assigns
 * an ID; packageProcessed moves that ID to the processed slot, frees the transfer for the next
 * package, and queues an ActionEvent for the sender on the Swing event thread. Neither method
 * throws for its own failures: each records an error object, read through getError and hasError,
 * and each successful call clears it.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.transfer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.containers.JGSMDDataStruct;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDErrorPackageInProcess;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDErrorPackageNotPackaged;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDErrorPackageSenderNull;

public class JGSMDDataTransfer {

    private JGSMDDataStruct gData = null;
    /**
     * Non-null while a package is waiting to be processed, and that is what makes packageData
     * refuse a second package until packageProcessed runs.
     */
    private String gPackageID = null;
    /**
     * ID of the last package marked processed, kept until the next packageData call clears it.
     */
    private String gPackageProcessedID = null;
    private ActionListener gPackageSender = null;
    private Throwable gError = null;

    public JGSMDDataTransfer() {
    }

    /**
     * Returns the new package ID, or null with gError set if a package is still pending or the
     * sender is null.
     */
    public String packageData(final ActionListener sender, final JGSMDDataStruct data) {
        if (gPackageID != null) {
            gError = new JGSMDErrorPackageInProcess(gPackageID);
            return null;
        }
        gPackageProcessedID = null;
        // Data and sender are stored before the null-sender check, so a call rejected for a null
        // sender still replaces what getData returns.
        gData = data;
        gPackageSender = sender;
        if (sender == null) {
            gError = new JGSMDErrorPackageSenderNull(gPackageID);
            return null;
        }
        String digest;
        // The ID is an MD5 hash of the serialized form of this object; each byte is masked to
        // 0..255 and printed as two lowercase hex digits, so byte -1 becomes "ff" and the 16-byte
        // hash becomes a 32-character string.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(this);
            oos.flush();
            oos.close();
            bos.close();
            byte[] bdata = bos.toByteArray();
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] hash = md.digest(bdata);
            final StringBuilder sb = new StringBuilder(2 * hash.length);
            for (final byte b : hash) {
                sb.append(String.format("%02x", b & 0xff));
            }
            digest = sb.toString();
        } catch (UnsupportedEncodingException ex) {
            digest = null;
        } catch (NoSuchAlgorithmException ex) {
            digest = null;
        } catch (IOException ex) {
            digest = null;
        }
        // If serialization or hashing fails, the inherited Object.toString() text (class name and
        // hash code) becomes the ID.
        if (digest == null) {
            gPackageID = this.toString();
        } else {
            gPackageID = digest;
        }
        gPackageSender = sender;
        gError = null;
        return gPackageID;
    }

    public String getPackageID() {
        return gPackageID;
    }

    public String getPackageProcessedID() {
        return gPackageProcessedID;
    }

    public JGSMDDataStruct getData() {
        return gData;
    }

    public boolean packageProcessed() {
        if (gPackageID == null) {
            gError = new JGSMDErrorPackageNotPackaged(gPackageID);
            return false;
        }
        // Sender and ID are copied into finals before the fields are cleared, because the listener
        // runs later, and a new packageData call may already have replaced them by then.
        final ActionListener sender = gPackageSender;
        final String processedID = gPackageID;
        gPackageProcessedID = gPackageID;
        gPackageID = null;
        gError = null;
        // The callback is queued, not called, so the sender is notified on the event dispatch
        // thread after this method returns; the event's source is the Runnable, not this transfer,
        // and its command string is the processed ID.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                sender.actionPerformed(new ActionEvent(this, 0, processedID));
            }
        });
        return true;
    }

    public Throwable getError() {
        return gError;
    }

    public boolean hasError() {
        return gError != null;
    }
}
