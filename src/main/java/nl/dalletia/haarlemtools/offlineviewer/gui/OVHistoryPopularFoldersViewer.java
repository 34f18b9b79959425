/*
 * Fills the inherited history viewer with the most popular folders for a chosen period. setType
 * stores the period and calls prepaint and repaint, but only when the value changes. prepareItems
 * picks the history query that matches the period and adds each folder with its own thumbnails.
 */
package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.image.BufferedImage;
import java.io.File;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.offlineviewer.core.OVHistoryFolder;

/**
 * This represents the popular folders in OV history
 */
public class OVHistoryPopularFoldersViewer extends OVHistoryViewer {

    private int gType = POPULAR_TODAY;
    public static final int POPULAR_TODAY = 0;
    public static final int POPULAR_THISWEEK = 1;
    public static final int POPULAR_THISMONTH = 2;
    public static final int POPULAR_THISYEAR = 3;
    public static final int POPULAR_ALLTIME = 4;

    /**
     * Repeating the current value does nothing, which avoids a needless prepaint and repaint.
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
        // Get the popular folders for the selected period
        OVHistoryFolder[] items;
        // Values outside 0 to 4 fall through default into POPULAR_ALLTIME, so setType(9) shows the
        // all-time popular folders. When there is no history, the result is an empty array and
        // nothing is added.
        switch (gType) {
            // Default and unknown
            default:
            case POPULAR_ALLTIME:
                items = getHistory() == null ? new OVHistoryFolder[0] : getHistory().getPopularFolders();
                break;
            case POPULAR_TODAY:
                items = getHistory() == null ? new OVHistoryFolder[0] : getHistory().getPopularFoldersToday();
                break;
            case POPULAR_THISWEEK:
                items = getHistory() == null ? new OVHistoryFolder[0] : getHistory().getPopularFoldersThisWeek();
                break;
            case POPULAR_THISMONTH:
                items = getHistory() == null ? new OVHistoryFolder[0] : getHistory().getPopularFoldersThisMonth();
                break;
            case POPULAR_THISYEAR:
                items = getHistory() == null ? new OVHistoryFolder[0] : getHistory().getPopularFoldersThisYear();
                break;
        }

        // Go through items
        for (OVHistoryFolder item : items) {
            // Images
            BufferedImage[] thumbnails = readThumbnails(item.getThumbnails(),
                    new File[0],
                    new File[0],
                    new File[0]);

            // Add new folder to the viewer
            File folder = new File(item.getPath());
            // Folders have a single thumbnail group, so the other three groups were passed as
            // empty arrays. The entry shows the folder's own name, with its parent's full path as
            // the location.
            addItem(folder, folder.getName(), JGSMDHFile.getFullPath(folder.getParentFile()), thumbnails);
        }
    }
}
