/*
 * Fills the inherited history viewer with the most popular files for a chosen period. setType
 * stores the period and calls prepaint and repaint, but only when the value changes. prepareItems
 * then asks the history for the query that matches the period. It reads each item's image, video,
 * XML and custom thumbnails and adds the file at the item's path and filename.
 */
package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.image.BufferedImage;
import java.io.File;

import nl.dalletia.haarlemtools.offlineviewer.core.OVHistoryItem;

/**
 * This represents the popular files in OV history
 */
public class OVHistoryPopularFilesViewer extends OVHistoryViewer {

    private int gType = POPULAR_TODAY;
    public static final int POPULAR_TODAY = 0;
    public static final int POPULAR_THISWEEK = 1;
    public static final int POPULAR_THISMONTH = 2;
    public static final int POPULAR_THISYEAR = 3;
    public static final int POPULAR_ALLTIME = 4;

    /**
     * Setting the current value again does nothing, so there is no extra prepaint or repaint.
     */
    public void setType(int value) {
        if (gType != value) {
            gType = value;
            prepaint();
            repaint();
        }
    }

    @Override
    protected void prepareItems() {
        // Get the popular files for the selected period
        OVHistoryItem[] items;
        // Any value outside 0 to 4 falls through default into POPULAR_ALLTIME, so setType(7) lists
        // the all-time popular files. When there is no history, each case yields an empty array
        // and the loop adds nothing.
        switch (gType) {
            // Default and unknown
            default:
            case POPULAR_ALLTIME:
                items = getHistory() == null ? new OVHistoryItem[0] : getHistory().getPopularFiles();
                break;
            case POPULAR_TODAY:
                items = getHistory() == null ? new OVHistoryItem[0] : getHistory().getPopularFilesToday();
                break;
            case POPULAR_THISWEEK:
                items = getHistory() == null ? new OVHistoryItem[0] : getHistory().getPopularFilesThisWeek();
                break;
            case POPULAR_THISMONTH:
                items = getHistory() == null ? new OVHistoryItem[0] : getHistory().getPopularFilesThisMonth();
                break;
            case POPULAR_THISYEAR:
                items = getHistory() == null ? new OVHistoryItem[0] : getHistory().getPopularFilesThisYear();
                break;
        }

        // Go through items
        for (OVHistoryItem item : items) {
            // Images
            BufferedImage[] thumbnails = readThumbnails(item.getImageThumbnails(),
                    item.getVideoThumbnails(),
                    item.getXMLThumbnails(),
                    item.getCustomThumbnails());

            // Add new file to the viewer
            File folder = new File(item.getPath());
            // The entry is the filename resolved inside the item's path folder, and that path is
            // also shown as its location.
            File file = new File(folder, item.getFilename());
            addItem(file, item.getFilename(), item.getPath(), thumbnails);
        }
    }
}
