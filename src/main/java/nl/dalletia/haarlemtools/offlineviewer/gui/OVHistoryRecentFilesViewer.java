package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.image.BufferedImage;
import java.io.File;

import nl.dalletia.haarlemtools.offlineviewer.core.OVHistoryItem;

/**
 * This represents the recent files in OV history
 */
public class OVHistoryRecentFilesViewer extends OVHistoryViewer {

    /**
     * Lists recent files; with no history nothing is added.
     */
    @Override
    protected void prepareItems() {
        // Get the recent files
        OVHistoryItem[] items = getHistory() == null ? new OVHistoryItem[0] : getHistory().getRecentFiles();

        // Go through items
        for (OVHistoryItem item : items) {
            // Images
            BufferedImage[] thumbnails = readThumbnails(item.getImageThumbnails(),
                    item.getVideoThumbnails(),
                    item.getXMLThumbnails(),
                    item.getCustomThumbnails());

            // Add new file to the viewer
            File folder = new File(item.getPath());
            // The file is rebuilt from the stored folder path and filename.
            File file = new File(folder, item.getFilename());
            addItem(file, item.getFilename(), item.getPath(), thumbnails);
        }
    }
}
