/*
 * Single-method callback that hands a File to the implementer on selection.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import java.io.File;

public interface OVHistoryViewerListener {
    public abstract void fileSelected(File lastLoadedFile);
}
