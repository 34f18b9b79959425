package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.image.BufferedImage;
import java.io.File;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.offlineviewer.core.OVHistoryFolder;

/**
 * This represents the recent folders in OV history
 */
public class OVHistoryRecentFoldersViewer extends OVHistoryViewer {

    /**
     * Lists recent folders; with no history nothing is added.
     */
    @Override
    protected void prepareItems() {
        // Get the recent folders
        OVHistoryFolder[] items = getHistory() == null ? new OVHistoryFolder[0] : getHistory().getRecentFolders();

        // Go through items
        for (OVHistoryFolder item : items) {
            // Images
            BufferedImage[] thumbnails = readThumbnails(item.getThumbnails(),
                    new File[0],
                    new File[0],
                    new File[0]);

            // Add new folder to the viewer
            File folder = new File(item.getPath());
            // The display name is the last path part and the path shown is the parent's full path.
            addItem(folder, folder.getName(), JGSMDHFile.getFullPath(folder.getParentFile()), thumbnails);
        }
    }

}
