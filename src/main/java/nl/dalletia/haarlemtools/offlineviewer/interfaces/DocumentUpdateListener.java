package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Adapter that answers every change of a document with updateField.
 */
public abstract class DocumentUpdateListener implements DocumentListener {
    /**
     * Called for every insert, removal or attribute change.
     */
    public abstract void updateField();

    /**
     * All three document events end in updateField, so a subclass cannot tell an insert from a
     * removal or an attribute change.
     */
    @Override public void insertUpdate(DocumentEvent de) {updateField();}
    @Override public void removeUpdate(DocumentEvent de) {updateField();}
    @Override public void changedUpdate(DocumentEvent de) {updateField();}
}
