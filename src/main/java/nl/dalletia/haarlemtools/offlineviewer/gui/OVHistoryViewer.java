/*
 * Shows history entries as a vertical list of fixed-height rows, each with thumbnails, a bold
 * caption and a smaller text line, and tracks which row is hovered, selected, pressed or marked
 * for deletion. A subclass fills the rows in prepareItems, usually via addItem with images from
 * readThumbnails; prepaint clears the list, calls that hook, applies the filter ranking and sizes
 * this component and its parent to the row count. paint draws every row into an off-screen buffer
 * and copies it to the target graphics. Flags for updating, preparing and repainting keep these
 * steps from overlapping: a request that arrives during another step is remembered and replayed
 * afterwards. Selection and deletion leave the viewer through listener callbacks on the Swing
 * event thread and through the history object.
 */
package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.offlineviewer.core.OVHistory;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OVHistoryMouseListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OVHistoryViewerListener;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;

import org.imgscalr.Scalr;

//##########################################################################
public abstract class OVHistoryViewer extends JComponent {

    //######################################################################
    class OVHistoryViewerItem {

        private final File gFile;
        private final String gCaption;
        private final String gText;
        /**
         * Entries may be null when a thumbnail file could not be read; paint skips null entries.
         */
        private final BufferedImage[] gThumbnails;
        /**
         * Position of this item in the unfiltered list, written by filterItems just before sorting
         * so that items with the same filter rank keep their earlier order; -1 until then.
         */
        private int gIndex = -1;

        public OVHistoryViewerItem( File file
                                  , String caption
                                  , String text
                                  , BufferedImage[] thumbnails) {
            // The thumbnail array is kept by reference, so later changes to it by the caller show
            // up in the next paint.
            gFile            = file;
            gCaption         = caption;
            gText            = text;
            gThumbnails      = thumbnails;
        }

        public File getFile() {
            return gFile;
        }

        public String getCaption() {
            return gCaption;
        }

        public String getText() {
            return gText;
        }

        public BufferedImage[] getThumbnails() {
            return gThumbnails;
        }
    }

    //######################################################################
    private OVHistory         gHistory          = null;

    // These are used for double buffering.
    private Image             gDoubleBuffer     = null;

    // These synchronize paint and update calls.
    private boolean           gUpdating         = false;      // Updating data.
    /**
     * True only while prepaint is rebuilding the item list.
     */
    private boolean           gPreparing        = false;      // Preparing data.
    private boolean           gRepainting       = false;      // Repainting visualizations.
    /**
     * Set when prepaint is refused because another step is running; cleared as soon as a prepaint
     * actually starts.
     */
    private boolean           gNeedsUpdate      = false;      // Scheduled update after current.
    /**
     * Set when paint is refused because another step is running; cleared as soon as a paint
     * actually starts.
     */
    private boolean           gNeedsRepaint     = false;      // Scheduled repaint after current.

    private final ArrayList<OVHistoryViewerItem>
                              gItems            = new ArrayList<>();
    /**
     * Integer.MIN_VALUE means no row, because no row index i can equal it in paint's comparisons.
     */
    private int               gActive           = Integer.MIN_VALUE;
    private int               gSelected         = Integer.MIN_VALUE;
    private int               gPressed          = Integer.MIN_VALUE;
    /**
     * While true, the selected row is drawn in the error color with the deleting icon in front of
     * its thumbnails.
     */
    private boolean           gDeleting         = false;
    private boolean           gFocused          = false;
    /**
     * An empty filter means no filtering and no reordering of the items from prepareItems.
     */
    private String            gFilter           = "";

    /**
     * Created in the constructor with this viewer, and registered for both click and motion
     * events.
     */
    private final OVHistoryMouseListener 
                              gMouseListener;

    /**
     * addViewerListener refuses duplicates, so each listener is notified once per event.
     */
    private final ArrayList<OVHistoryViewerListener>
                              gListeners        = new ArrayList<>();

    /**
     * Null means rows being deleted get no icon; the thumbnails then start at the usual left
     * margin.
     */
    private BufferedImage     gDeletingIcon     = null;
     
    //######################################################################
    private Color alphaBlend( Color c1
                            , Color c2
                            , int alpha) {

        // IMPORTANT: Higher alpha means more visible c2.

        int revAlpha = Math.max(0, Math.min(255, 255 - alpha));
        // revAlpha is the weight of c1. With paint's alpha of 32, revAlpha is 223, so prim is
        // 224/256 = 0.875 and sec is 33/256, about 0.129.
        double prim  = (double)(revAlpha + 1) / (double)256;
        double sec   = (double)(256 - revAlpha) / (double)256;

        int ra  = (int)Math.floor(c1.getRed() * prim);
        int ga  = (int)Math.floor(c1.getGreen() * prim);
        int ba  = (int)Math.floor(c1.getBlue() * prim);

        // The weights add up to 257/256, but flooring keeps each channel at most 255: for two
        // channels of 255 the parts are revAlpha and 255 - revAlpha, e.g. 223 + 32.
        ra += (int)Math.floor(c2.getRed() * sec);
        ga += (int)Math.floor(c2.getGreen() * sec);
        ba += (int)Math.floor(c2.getBlue() * sec);

        return new Color(ra, ga, ba);
    }
    
    //######################################################################
    public final static int SIZE_ITEMHEIGHT = 80;

    //######################################################################
    public OVHistoryViewer() {
        // The mouse listener gets this viewer so that it can set the active and pressed rows on
        // it.
        gMouseListener = new OVHistoryMouseListener(this);
        addMouseListener(gMouseListener);
        addMouseMotionListener(gMouseListener);
        // Focus changes go through setFocused, which also refreshes or clears the hovered row.
        addFocusListener(new FocusListener() {

            @Override
            public void focusGained(FocusEvent fe) {
                setFocused(true);
            }

            @Override
            public void focusLost(FocusEvent fe) {
                setFocused(false);
            }
        });
    }

    //######################################################################
    public void updateMousePosition() {
        // getMousePosition returns null while the pointer is outside this component; the listener
        // receives that null as is.
        gMouseListener.setPosition(getMousePosition());
    }

    //######################################################################
    public void setHistory(OVHistory value) {
        // releaseDelete uses this history; while it is null, releasing delete removes nothing.
        gHistory = value;
    }
    
    public OVHistory getHistory() {
        return gHistory;
    }

    //######################################################################
    protected abstract void prepareItems();

    //######################################################################
    private int compareFilter( OVHistoryViewerItem item1
                             , OVHistoryViewerItem item2
                             , String filter ) {

        // First compare the filter matches.
        // 0  - Item does not match filter.
        // 1  - Name starts exactly with filter.
        // 2  - Name starts with filter, ignoring case.
        // 3  - Name contains filter.
        // 4  - Name contains filter ignoring case, or matches filter as mask.
        // 5  - Path starts exactly with filter.
        // 6  - Path starts with filter, ignoring case.
        // 7  - Path contains filter.
        // 8  - Path contains filter ignoring case, or matches filter as mask.
        // 9  - Desparate match: name contains filter characters in order.
        // 10 - Desparate match: path contains filter characters in order.

int match     = matchFilter(item1, filter);
// Each item gets its rank from matchFilter. Lower non-zero ranks are better matches, so an
// ascending compare puts the best matches first.
int match1    = matchFilter(item2, filter);
int matchRes  = JGSMDHMath.compare(match, match1);

        // Ties fall back to gIndex. filterItems gives every item its own index, so the TreeSet
        // never sees two matching items as equal and drops none of them.
        if (matchRes == 0) {
            // Both matched equally, sort by file order.
            return JGSMDHMath.compare(item1.gIndex, item2.gIndex);
        }
        return matchRes;
    }

    //######################################################################
    private int matchFilter( OVHistoryViewerItem item
                           , String filter) {

        // A null item ranks 0, the same as no match.
        if (item == null) {
            return 0;
        }

        File file             = item.getFile();
        // A missing file is tested as an empty name and an empty path.
        String filename       = (file == null ? "" : file.getName());
        String filepath       = (file == null ? "" : JGSMDHFile.getFullPath(file));
        String desparateFilter = "";

        // Filters that already hold wildcards get no relaxed pattern; rank 9 and 10 then cannot
        // occur.
        if (   JGSMDHString.contains(filter, "*", 0)
            || JGSMDHString.contains(filter, "?", 0) ) {
            // Filter is a mask, no desparate filter.
            desparateFilter = null;
        } else {
            // Build a desparate filter.
            for (char letter : filter.toCharArray()) {
                // For filter "abc" the loop plus the closing star builds "*a*b*c*", a mask for
                // text that holds a, b and c in that order with anything between them.
                desparateFilter += "*" + letter;
            }
            desparateFilter += "*";
        }
        
        // The tests run from the strictest to the loosest, and the first hit is returned, so every
        // item gets the lowest rank it qualifies for.
        if (JGSMDHString.startsWith(filename, filter, 0)) {
            // Filter exactly matches the start of the filename.
            return 1;
        }

        if (JGSMDHString.startsWithIgnoreCase(filename, filter, 0)) {
            // Filter matches the start of the filename ignoring case.
            return 2;
        }
     
        if (JGSMDHString.contains(filename, filter, 0)) {
            // Filter exactly matches any portion of the filename.
            return 3;
        }

        if (   JGSMDHString.containsIgnoreCase(filename, filter, 0)
            || JGSMDHString.matchesMask(filename, filter)) {
            // Filter matches any portion of the filename ignoring case or
            // wild cards.
            return 4;
        }
        
        if (JGSMDHString.startsWith(filepath, filter, 0)) {
            // Filter matches the start of the filepath.
            return 5;
        }

        if (JGSMDHString.startsWithIgnoreCase(filepath, filter, 0)) {
            // Filter matches the start of the filepath ignoring case.
            return 6;
        }
     
        if (JGSMDHString.contains(filepath, filter, 0)) {
            // Filter exactly matches any portion of the filepath.
            return 7;
        }

        if (   JGSMDHString.containsIgnoreCase(filepath, filter, 0)
            || JGSMDHString.matchesMask(filepath, filter)) {
            // Filter matches any portion of the filepath ignoring case or
            // wild cards.
            return 8;
        }

        // Test for desparate matches.

        if (   desparateFilter != null
            && JGSMDHString.matchesMask(filename, desparateFilter)) {
            // Filter matches filename with ignored characters.
            return 9;
        }

        if (   desparateFilter != null
            && JGSMDHString.matchesMask(filepath, desparateFilter)) {
            // Filter matches filepath with ignored characters.
            return 10;
        }

        // Rank 0 makes filterItems drop the item from the list.
        return 0;
    }

    //######################################################################
    private void filterItems() {

        // Without a filter, the order from prepareItems and the current selection are left as they
        // are.
        if (gFilter.isEmpty()) {
            // No filter, no sort.
            return;
        }

        // Record the unfiltered positions before sorting, so that compareFilter can break ties
        // with them.
        for (int i = 0;i < gItems.size();i++) {
            gItems.get(i).gIndex = i;
        }

        final String filter = gFilter;
        
        // The set orders items by rank and then by original position, e.g. a rank-1 item before a
        // rank-4 item, and two rank-4 items in their earlier order.
        final TreeSet<OVHistoryViewerItem> sort = new TreeSet<> (new Comparator<OVHistoryViewerItem>() {

            @Override
            public int compare(OVHistoryViewerItem item1, OVHistoryViewerItem item2) {
                return compareFilter(item1, item2, filter);
            }
        });

        // Only items with a rank above 0 are kept; all others leave gItems when it is cleared
        // below.
        for (OVHistoryViewerItem item : gItems) {
            if (matchFilter(item, filter) > 0) {
                // Item matches filter.
                sort.add(item);
            }
        }

        // gItems is refilled in place from the sorted set, so the list object itself stays the
        // same.
        gItems.clear();

        OVHistoryViewerItem[] items = new OVHistoryViewerItem[sort.size()];
        sort.toArray(items);
        gItems.addAll(Arrays.asList(items));

        // After filtering, the first row, which is the best match, becomes the selection.
        setSelected(0);
    }

    //######################################################################
    protected void addItem( File file
                          , String caption
                          , String text
                          , BufferedImage[] thumbnails) {
        // This method should only be called from within the prepareItems()
        // method and updates and repaints shall be blocked while doing so.
        // Therefore no checks for gPreparing or others should be necessary.

        gItems.add(new OVHistoryViewerItem( file
                                          , caption
                                          , text
                                          , thumbnails ));
    }

    //######################################################################
    private BufferedImage readImage(File file) {

        // With no file there is no thumbnail; readThumbnails stores the null in its result.
        if (file == null) {
            return null;
        }

        BufferedImage tmp;
        
        try {
            tmp = ImageIO.read(file);
        } catch (IOException ex) {
            // Read failures give null instead of an exception, so one bad file leaves a gap and
            // not a broken row.
            return null;
        }

        if (tmp == null) {
            // No reader available for this file.
            return null;
        }

        // Resize so the largest side becomes 70 pixels.
        int max       = Math.max(tmp.getWidth(), tmp.getHeight());
        // The larger side is scaled to 70 and the other in proportion: 400x200 gives fac 0.175, so
        // the result is 70x35, which paint centers in its 70-pixel band with a 17-pixel top
        // offset.
        double fac    = (double)70 / (double)max;
        int height    = (int)Math.round((double)tmp.getHeight() * fac);
        int width     = (int)Math.round((double)tmp.getWidth() * fac);

        // FIT_EXACT is given the proportional width and height computed above, so the aspect ratio
        // is kept.
        return Scalr.resize(tmp, Scalr.Method.QUALITY, Scalr.Mode.FIT_EXACT, width, height);
    }

    //######################################################################
    protected BufferedImage[] readThumbnails( File[] imageThumbnailFiles
                                            , File[] videoThumbnailFiles
                                            , File[] xmlThumbnailFiles
                                            , File[] customThumbnailFiles) {

        // Calculate how many resulting thumbnails.
        int cnt = imageThumbnailFiles.length
                + videoThumbnailFiles.length
                + xmlThumbnailFiles.length
                + customThumbnailFiles.length;

        // One slot per input file, filled in group order: image, video, xml, then custom
        // thumbnails.
        BufferedImage[] result = new BufferedImage[cnt];

        int x;
        // offset is where the current group starts; with 2 image files and 1 video file, the video
        // thumbnail lands at index 2 and the xml ones start at 3.
        int offset = 0;
        for (x = 0;x < imageThumbnailFiles.length;x++) {
            result[x + offset] = readImage(imageThumbnailFiles[x]);
        }
        offset += imageThumbnailFiles.length;
        for (x = 0;x < videoThumbnailFiles.length;x++) {
            result[x + offset] = readImage(videoThumbnailFiles[x]);
        }
        offset += videoThumbnailFiles.length;
        for (x = 0;x < xmlThumbnailFiles.length;x++) {
            result[x + offset] = readImage(xmlThumbnailFiles[x]);
        }
        offset += xmlThumbnailFiles.length;
        for (x = 0;x < customThumbnailFiles.length;x++) {
            result[x + offset] = readImage(customThumbnailFiles[x]);
        }
        return result;
    }

    //######################################################################
    public void prepaint() {

        // While any step runs, the request is only remembered; it is replayed by that step or by
        // endUpdate.
        if (gUpdating || gPreparing || gRepainting) {
            gNeedsUpdate = true;
            return;
        }

        // Mark update as being done.
        gNeedsUpdate = false;
        gPreparing   = true;

        // The list must be emptied before prepareItems, because addItem only appends.
        gItems.clear();
        prepareItems();
        filterItems();

        // The selection is clamped after filtering, because filtering can shrink the list; an
        // empty list gives selection 0.
        setSelected(Math.max(0, Math.min(gItems.size(), getSelected())));

        // Calc sizes.
        Dimension size = getSize();
        // Only the height follows the data, at 80 pixels per row (5 rows give 400); the width
        // stays the current width.
        size.height = gItems.size() * SIZE_ITEMHEIGHT;
        setMinimumSize(size);
        setMaximumSize(size);
        setPreferredSize(size);
        setSize(size);

        // Apply new size to parent panel.
        Container parentPanel = getParent();
        parentPanel.setMinimumSize(size);
        parentPanel.setMaximumSize(size);
        parentPanel.setPreferredSize(size);
        parentPanel.setSize(size);
        parentPanel.revalidate();
        
        // If a request came in during this pass and no beginUpdate block is open, rebuild again so
        // the latest data wins; inside a block, endUpdate replays it.
        gPreparing = false;
        // Check for an update during the current update, which might have
        // changed the data.
        boolean nu = !gUpdating && gNeedsUpdate;
        if (nu) {
            prepaint();
        }
    }

    //######################################################################
    public boolean paintToImage(BufferedImage img) {

        // Null is the only case reported as failure.
        if (img == null) {
            return false;
        }

        // An image with no area counts as done, with nothing drawn.
        if (img.getWidth() <= 0 || img.getHeight() <= 0) {
            return true;
        }

        // The background gradient and row fills use the image's width and height passed here.
        paint(img.getGraphics(), img.getWidth(), img.getHeight());

        return true;
    }

    //######################################################################
    @Override
    public void paint(Graphics g) {
        // The superclass paints first, then the rows are drawn over it at the component's size.
        super.paint(g);
        paint(g, getWidth(), getHeight());
    }

    //######################################################################
    public void paint(Graphics g, int width, int height) {

        // While busy, the last finished frame is copied again so the screen keeps its old picture,
        // and a repaint is remembered for later.
        if (gUpdating || gPreparing || gRepainting) {
            gNeedsRepaint = true;
            g.drawImage(gDoubleBuffer, 0, 0, null);
            return;
        }

        // Mark repaint as being done.
        gRepainting   = true;
        gNeedsRepaint = false;

        // The off-screen buffer follows the component size, not the width and height arguments.
        Dimension d = getSize();

        if (d.width > 0 && d.height > 0) {

            try {
                
                // Get double buffer.
                if (   (gDoubleBuffer == null)
                    || (gDoubleBuffer.getWidth(null) != d.width)
                    || (gDoubleBuffer.getHeight(null) != d.height)) {
                    gDoubleBuffer = createImage(d.width, d.height);
                }

                Graphics2D g2d = (Graphics2D)gDoubleBuffer.getGraphics();
                g2d.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                                      RenderingHints.VALUE_INTERPOLATION_BICUBIC);

                // Fill background.
                // Matching end-color is 99C027 and alpha=32.
                Color shade = alphaBlend(getBackground(), new Color(153, 192, 39), 32);
                // Both gradient points share x, so the shade runs from top to bottom: the plain
                // background at y 0 and the blended shade at the given height.
                g2d.setPaint(new GradientPaint( width / 2
                                              , 0
                                              , getBackground()
                                              , width / 2
                                              , height
                                              , shade));
                g2d.fillRect(0, 0, width, height);

                for (int i = 0;i < gItems.size();i++) {

                    OVHistoryViewerItem item = gItems.get(i);

                    // Row i covers y from i*80 to (i+1)*80, e.g. row 2 spans 160 to 240.
                    int yt = i * SIZE_ITEMHEIGHT;
                    int yb = (i + 1) * SIZE_ITEMHEIGHT;

                    // Resting rows alternate white and light gray, starting with white at row 0.
                    Color inactiveColor   = (i % 2 == 0 ? Color.white : OVColors.clGrayLight);
                    boolean    active     = (gActive == i);
                    // The selection is highlighted only while the component has focus.
                    boolean    selected   = (gSelected == i) && hasFocus();
                    boolean    pressed    = (gPressed == i);

                    // Only the selected row turns to the error color while deleting; hovered or
                    // pressed rows keep the normal highlight.
                    Color activeColor  = (gDeleting && selected ? OVColors.clErrorDark : OVColors.clDalletia);

                    Color backgroundColor = (   active
                                             || selected
                                             || pressed
                                             ? activeColor
                                             : inactiveColor);
                    // Same color as the row, with alpha 175, laid over the text area so the
                    // caption stays readable over thumbnails.
                    Color overlayColor    = new Color(backgroundColor.getRed(),
                                                      backgroundColor.getGreen(),
                                                      backgroundColor.getBlue(),
                                                      175);

                    g2d.setColor(backgroundColor);
                    g2d.fillRect(0, yt, getWidth(), yb - yt);

                    BufferedImage[] thumbnails = item.getThumbnails();

                    // Resting rows fan their thumbnails over 150 pixels: with 3 thumbnails the
                    // step is 50, so they start at 5, 55 and 105.
                    double step = (double)150 / (double)thumbnails.length;

                    // Resting and pressed rows use the overlapping fan; hovered or selected rows
                    // that are not pressed lay thumbnails out side by side in the else branch.
                    if ((!active && !selected) || pressed) {

                        int offsetX = 5;
                        
                        if (gDeleting && selected && gDeletingIcon != null) {
                            // Vertically centers the icon in the 70-pixel band that starts 5
                            // pixels below the row top.
                            int offsetY = (70 - gDeletingIcon.getHeight()) / 2;

                            Rectangle rect = new Rectangle(
                                offsetX,
                                yt + 5 + offsetY,
                                gDeletingIcon.getWidth(),
                                gDeletingIcon.getHeight());
                            g2d.drawImage(gDeletingIcon, rect.x, rect.y, null);

                            // Thumbnails start after the icon plus a 5-pixel gap.
                            offsetX += (gDeletingIcon.getWidth() + 5);
                        }
                        
                        // Drawn from last to first, so earlier thumbnails end up on top of later
                        // ones where they overlap.
                        for (int x = (thumbnails.length - 1);x >= 0;x--) {

                            if (thumbnails[x] != null) {

                                int offsetY = (70 - thumbnails[x].getHeight()) / 2;

                                Rectangle rect = new Rectangle( (int)Math.round(x * step) + offsetX
                                                              , yt + 5 + offsetY
                                                              , thumbnails[x].getWidth()
                                                              , thumbnails[x].getHeight());

                                // Three translucent gray rectangles, offset by 0 to 2 pixels, pile
                                // up into a soft shadow that reaches up to 4 pixels right and
                                // below the image; it is drawn before the image.
                                g2d.setColor(new Color(128, 128, 128, 32));
                                g2d.fillRect(rect.x + 2, rect.y + 2, rect.width, rect.height);
                                g2d.fillRect(rect.x + 1, rect.y + 1, rect.width + 2, rect.height + 2);
                                g2d.fillRect(rect.x, rect.y, rect.width + 4, rect.height + 4);

                                g2d.drawImage(thumbnails[x], rect.x, rect.y, null);
                            }
                        }
                    } else {
                        
                        int offsetX = 5;
                        
                        if (gDeleting && selected && gDeletingIcon != null) {
                            int offsetY = (70 - gDeletingIcon.getHeight()) / 2;
                            
                            Rectangle rect = new Rectangle(
                                offsetX,
                                yt + 5 + offsetY,
                                gDeletingIcon.getWidth(),
                                gDeletingIcon.getHeight());
                            g2d.drawImage(gDeletingIcon, rect.x, rect.y, null);
                            
                            offsetX += (gDeletingIcon.getWidth() + 5);
                        } 
                        
                        // Side by side, each thumbnail moves offsetX by its width plus 5, so two
                        // 70-wide thumbnails sit at x 5 and 80, or further right when the deleting
                        // icon comes first.
                        for (BufferedImage thumbnail : thumbnails) {
                            
                            if (thumbnail != null) {
                                
                                int offsetY = (70 - thumbnail.getHeight()) / 2;
                                
                                Rectangle rect = new Rectangle( offsetX
                                                              , yt + 5 + offsetY
                                                              , thumbnail.getWidth()
                                                              , thumbnail.getHeight());
                                
                                g2d.setColor(new Color(128, 128, 128, 32));
                                g2d.fillRect(rect.x + 2, rect.y + 2, rect.width, rect.height);
                                g2d.fillRect(rect.x + 1, rect.y + 1, rect.width + 2, rect.height + 2);
                                g2d.fillRect(rect.x, rect.y, rect.width + 4, rect.height + 4);
                                
                                g2d.drawImage(thumbnail, rect.x, rect.y, null);
                                
                                offsetX += thumbnail.getWidth() + 5;
                            }
                        }
                    }

                    // Overlay the text area to enhance readability.
                    g2d.setColor(overlayColor);
                    // The overlay starts at x 200, where the caption column begins, and runs to
                    // the right edge.
                    g2d.fillRect(200, yt, getWidth() - 200, SIZE_ITEMHEIGHT);
                    
                    Font   font          = getFont();
                    // Hovered rows get a font 10% larger, except while pressed, so a pressed row
                    // keeps its normal size.
                    Font   activeFont    = font.deriveFont(font.getSize() * 1.1f);
                    Font   ft            = (active && !pressed) ? activeFont : font;
                    // backgroundColor is always one of the two references picked above, so the
                    // reference test tells whether the highlight branch was taken; highlighted
                    // rows get white text.
                    Color  fontColor     = (backgroundColor == activeColor) ? Color.white : OVColors.clGrayText;

                    g2d.setFont(ft.deriveFont(Font.BOLD));
                    g2d.setColor(fontColor);
                    g2d.drawString(item.getCaption(), 205, yt + (SIZE_ITEMHEIGHT / 2) - 10);

                    // The second line is plain and 1.25 times smaller than the caption's font.
                    g2d.setFont(ft.deriveFont(Font.PLAIN, ft.getSize() / 1.25f));
                    g2d.drawString(item.getText(), 205, yt + (SIZE_ITEMHEIGHT / 2) + 10);

                    g2d.setColor(OVColors.clGrayDark);
                    g2d.setStroke(new BasicStroke(1.0f));
                    // The 1-pixel border is drawn inside the row, so neighbouring rows do not
                    // overlap at their edges.
                    g2d.drawRect(0, yt, getWidth() - 1, yb - yt - 1);
                }
                
            } catch (Exception ex) {
                // Any drawing error is printed and painting carries on below, so gRepainting is
                // still reset and later paints are not blocked.
                System.out.println(ex.getMessage());
            }

            gRepainting = false;
            // Check for an update during the current update, which might have
            // changed the data.
            final boolean nr = gNeedsRepaint;
            // Take the flags now: requests that arrived during this paint are replayed on the
            // event thread after it returns, rebuilding before repainting so the repaint shows the
            // new data.
            final boolean nu = gNeedsUpdate;

            // Whatever was drawn into the buffer, complete or not, is copied to the target.
            g.drawImage(gDoubleBuffer, 0, 0, null);

            if (nr || nu) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (nu) {
                            prepaint();
                        }
                        if (nr) {
                            repaint();
                        }
                    }
                });
            }

            return;
        }

        // No painting done.
        Graphics2D g2d = (Graphics2D)g;
        // Fill background.
        Color shade = alphaBlend(getBackground(), new Color(153, 192, 39), 32);
        g2d.setPaint(new GradientPaint( width / 2
                                      , 0
                                      , getBackground()
                                      , width / 2
                                      , height
                                      , shade));
        // The buffered branch returned earlier, so the flag is also reset here for zero-size
        // components.
        gRepainting = false;
    }

    //######################################################################
    public void beginUpdate() {
        // Blocks prepaint and paint until endUpdate; the flag is a plain boolean, not a counter,
        // so one endUpdate ends all nested begins.
        gUpdating = true;
    }

    //######################################################################
    public void endUpdate() {

        // Without an open block, endUpdate does nothing.
        if (gUpdating) {

            gUpdating = false;

            // Both flags are read before prepaint runs, because prepaint resets gNeedsUpdate.
            boolean nu = gNeedsUpdate;
            boolean nr = gNeedsRepaint;

            if (nu) {
                prepaint();
            }

            if (nr) {
                repaint();
            }
        }
    }

    //######################################################################
    public void setActive(int value) {
        // A repaint is requested only on a real change; Integer.MIN_VALUE clears the hovered row.
        if (value != gActive) {
            gActive = value;
            repaint();
        }
    }

    public int getActive() {
        return gActive;
    }

    //######################################################################
    public void setSelected(int value) {
        if (value != gSelected) {
            gSelected = value;
            repaint();
        }
    }

    public int getSelected() {
        return gSelected;
    }

    //######################################################################
    public void setPressed(int value) {
        if (value != gPressed) {
            gPressed = value;
            repaint();
        }
    }

    public int getPressed() {
        return gPressed;
    }

    //######################################################################
    public void setDeleting(boolean value) {
        if (value != gDeleting) {
            gDeleting = value;
            repaint();
        }
    }

    public boolean isDeleting() {
        return gDeleting;
    }

    //######################################################################
    private void notify(Runnable notification) {
        // Callbacks are queued on the event thread, so listeners run after the current event has
        // been handled.
        SwingUtilities.invokeLater(notification);
    }

    //######################################################################
    public synchronized void notifySelect(final File value) {

        // Notify file selection listeners.
        for (final OVHistoryViewerListener listener : gListeners) {
            notify(new Runnable() {
                @Override
                public void run() {
                    listener.fileSelected(value);
                }
            });
        }
    }
    
    //######################################################################
    public boolean addViewerListener(OVHistoryViewerListener listener) {

        // A listener that is already registered is refused, and false is returned.
        if (gListeners.contains(listener)) {
            return false;
        }

        return gListeners.add(listener);
    }

    //######################################################################
    public boolean removeViewerListener(OVHistoryViewerListener listener) {

        // Removing a listener that was never added returns false.
        if (!gListeners.contains(listener)) {
            return false;
        }

        return gListeners.remove(listener);
    }

    //######################################################################
    public void selectNext() {
        // The next index is passed through JGSMDHMath.limit with 0 and the last row index as
        // bounds.
        setSelected(JGSMDHMath.limit(gSelected + 1, 0, gItems.size() - 1, 1).intValue());
    }

    public void selectPrevious() {
        setSelected(JGSMDHMath.limit(gSelected - 1, 0, gItems.size() - 1, 1).intValue());
    }

    public void pressEnter() {
        // The selected row is drawn as pressed until releaseEnter.
        setPressed(gSelected);
    }
    
    public void releaseEnter() {
        
        // Clears the pressed look first, then reports the selected file, or null when the
        // selection is outside the list.
        setPressed(Integer.MIN_VALUE);

        OVHistoryViewerItem item = (gSelected >= 0) && (gSelected < gItems.size())
                                 ? gItems.get(gSelected)
                                 : null;

        File file  = (item == null) ? null : item.getFile();

        notifySelect(file);
    }

    //######################################################################
    // This method returns the desired position in absolute pixels for the
    // visible range to follow the current selection. The selection is kept
    // between indexOffsetLo and the item count minus indexOffsetHi.
    //
    // The current position is indicated by currentPosition.
    //
    // In case the mouse is positioned above an item, the selection is kept
    // under the mouse.
    public int getDesiredScrollPosition( int currentPosition
                                       , int indexOffsetLo
                                       , int indexOffsetHi) {

        if (gSelected < 0) {
            // No item selected.
            return currentPosition;
        }

        // The selection is clamped into the rows from indexOffsetLo to size-1-indexOffsetHi and
        // stored: with 10 rows and offsets of 1, a selection of 9 becomes 8.
        int selectedIndex = Math.max(indexOffsetLo, Math.min(gItems.size() - 1 - indexOffsetHi, gSelected));
        setSelected(selectedIndex);

        // Calculate index under mouse.
        Point mousePos = getMousePosition();

        if (mousePos == null) {
            // With the pointer outside, the selected row is scrolled to the top: row 8 gives 640.
            return selectedIndex * OVHistoryViewer.SIZE_ITEMHEIGHT;
        }

        // With the pointer inside, the row under it is kept under it: at position 400, with
        // selection 8 and pointer y 560, row 7 is under the pointer, dIndex is 1 and the result is
        // 480.
        int index = (int)Math.floor(mousePos.getY() / (double)OVHistoryViewer.SIZE_ITEMHEIGHT);
        int dIndex = selectedIndex - index;

        return currentPosition + (dIndex * OVHistoryViewer.SIZE_ITEMHEIGHT);
    }

    //######################################################################
    public void setFocused(boolean value) {
        // Only a real change does anything: without a pointer inside, the hovered row is cleared;
        // otherwise the mouse listener gets the current position again.
        if (gFocused != value) {
            gFocused = value;
            Point mousePos = getMousePosition();

            if (mousePos == null) {
                setActive(Integer.MIN_VALUE);
            } else {
                updateMousePosition();
            }
            repaint();
        }
    }

    //######################################################################
    public boolean isFocused() {
        return gFocused;
    }

    //######################################################################
    public void pressDelete() {
        // setPressed repaints only when the pressed row changes; the deleting flag is set
        // directly, without a repaint of its own.
        setPressed(gSelected);
        gDeleting = true;
    }

    //######################################################################
    public void releaseDelete() {
        
        // The pressed and deleting state is cleared before deleting, so the next paint shows the
        // row normally.
        setPressed(Integer.MIN_VALUE);
        gDeleting = false;
        
        if (gHistory == null) {
            return;
        }
        
        OVHistoryViewerItem item = (gSelected >= 0) && (gSelected < gItems.size())
                                 ? gItems.get(gSelected)
                                 : null;

        File file  = (item == null) ? null : item.getFile();

        if (file != null) {
            // The history receives this viewer together with the selected row's file.
            gHistory.deleteFile(this, file);
        }
    }

    /**
     * Cancels the delete gesture without touching the history.
     */
    public void escapeDelete() {
        setPressed(Integer.MIN_VALUE);
        gDeleting = false;
    }

    //######################################################################
    public void setDeletingIcon(BufferedImage value) {
        // The icon is compared by reference, so only a different image object causes a repaint.
        if (gDeletingIcon != value) {
            gDeletingIcon = value;
            repaint();
        }
    }
    
    public BufferedImage getDeletingIcon() {
        return gDeletingIcon;
    }
    
    //######################################################################
    public String getFilter() {
        return gFilter;
    }
    
    public void setFilter(String value) {
        // A new filter rebuilds and re-ranks the items through prepaint, then repaints; prepaint
        // is skipped and replayed later if another step is running.
        if (!gFilter.equals(value)) {
            gFilter = value;
            prepaint();
            repaint();
        }
    }
    
    public void clearFilter() {
        // Clearing an empty filter does nothing; otherwise the full unfiltered list is rebuilt.
        if (!gFilter.isEmpty()) {
            gFilter = "";
            prepaint();
            repaint();
        }
    }
    
}
//##########################################################################
