package nl.dalletia.haarlemtools.jgsmedia.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImagingOpException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLParsingListener;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;

import org.imgscalr.Scalr;

/**
 * Component which displays thumbnails of gsm files
 * 
 */
public class GSMDThumbnails extends Component {
    //Properties
    private boolean gShowStills = true;
    private boolean gShowVideo = false;
    private boolean gShowXML = false;
    private boolean gShowCustom = false;
    private int gOrientation = otVertical;
    private GSMDSource gSource = null;
    private final GSMDSourceListener gSourceListener;
    private final ArrayList<GSMDThumbnailsListener> gListeners = new ArrayList<GSMDThumbnailsListener>();
    private GSMDThumbnail[] gImages = new GSMDThumbnail[0];
    private GSMDThumbnail[] gVideos = new GSMDThumbnail[0];
    private GSMDThumbnail[] gXMLs = new GSMDThumbnail[0];
    private GSMDThumbnail[] gCustoms = new GSMDThumbnail[0];
    private ArrayList<File> gCustomThumbnailFiles = new ArrayList<File>();
    private ImageIcon gBackgroundImage = null;
    private ImageIcon gLoadingImage = null;
    private ImageIcon gErrorImage = null;
    private boolean gSourceFailed = false;
    private int gOffset = 0;
    private int gMaxOffset = 0;
    private Color gBorderColor = new Color(0xE7E7E7);
    private Color gButtonColor = new Color(0xE7E7E7);
    private Color gButtonColorLight = new Color(0xFAFAFA);
    private Color gButtonColorDark = new Color(0xCCCCCC);
    private GSMDThumbnail gActiveThumb = null;
    private GSMDThumbnail gSelectedThumb = null;
    private GSMDThumbnail gDownThumb = null;
    /**
     * The XML thumb moves CLOSED/OPENED, then RENDERING, then RENDERED. OPENING means new data is
     * still being parsed.
     */
    private int gXMLState = XMLSTATE_CLOSED;
    private GSMDXMLReader gXMLRead = null;
    private final GSMDXMLParsingListener gXMLParseListener;
    private final JTextPane gXMLRenderer = new JTextPane();
    private BufferedImage gRenderedXML = null;
    /**
     * Set while the XML image is being rendered on the event thread. buildXMLImage waits on it.
     */
    private boolean gXMLRendererBusy = false;
    /**
     * Integer.MIN_VALUE marks "no pending selection". Any other value, even an out-of-range one,
     * is a request waiting for thumbs to exist.
     */
    private int gPreferredImageIndex = Integer.MIN_VALUE;
    private int gPreferredVideoIndex = Integer.MIN_VALUE;
    private int gPreferredXMLIndex = Integer.MIN_VALUE;
    private int gPreferredCustomIndex = Integer.MIN_VALUE;
    /**
     * Keeps only one delayed layout pass pending at a time.
     */
    private boolean gRepaintScheduled = false;

    //Constants
    public static final int otHorizontal = 0;
    public static final int otVertical = 1;
    public static final int XMLSTATE_CLOSED = 0;
    public static final int XMLSTATE_OPENING = 1;
    public static final int XMLSTATE_OPENED = 2;
    public static final int XMLSTATE_RENDERING = 3;
    public static final int XMLSTATE_RENDERED = 4;
    public static final boolean TONEMAP_TOGGLE = true;

    /**
     * Class to store the state of a single thumbnail
     */
    class GSMDThumbnail {
        //Properties
        private int gState = stLoading;
        private BufferedImage gThumb = null;
        private Dimension gRenderedDimensions = new Dimension();
        private Point gRenderedPosition = new Point();
        private final int gIndex;
        private final int gType;

        //Constants
        public static final int stError = -1;
        public static final int stLoading = 0;
        public static final int stRendering = 1;
        public static final int stReady = 2;
        public static final int ttImage = 0;
        public static final int ttVideo = 1;
        public static final int ttXML = 2;
        public static final int ttCustom = 3;

        /**
         * Create a new thumbnail
         * @param index the index of the thumbnail
         * @param type the type of the thumbnail
         */
        public GSMDThumbnail(int index, int type) {
                gIndex = index;
                gType = type;
        }

        /**
         * Gets the index of the thumbnail
         * @return the index of the thumbnail
         */
        public int getIndex() {
                return gIndex;
        }

        /**
         * Gets the type of the thumbnail
         * @return the type of the thumbnail
         */
        public int getType() {
                return gType;
        }

        /**
         * Gets whether the thumbnail is an image thumbnail
         * @return true if thumbnail is an image
         */
        public boolean isImage() {
                return gType == ttImage;
        }

        /**
         * Gets whether the thumbnail is an video thumbnail
         * @return true if thumbnail is an video
         */
        public boolean isVideo() {
                return gType == ttVideo;
        }

        /**
         * Gets whether the thumbnail is an XML thumbnail
         * @return true if thumbnail is an XML
         */
        public boolean isXML() {
                return gType == ttXML;
        }

        /**
         * Gets whether the thumbnail is an custom thumbnail
         * @return true if thumbnail is an custom
         */
        public boolean isCustom() {
                return gType == ttCustom;
        }

        /**
         * Tells the thumbnail the thumbnail rendering failed
         */
        public void thumbFailed() {
                gThumb = null;
                gState = stError;
        }

        /**
         * Tells the thumbnail the thumbnail is being rendered
         */
        public void thumbRendering() {
                gThumb = null;
                gState = stRendering;
        }

        /**
         * Tells the thumbnail the thumbnail is ready, ignored if no image is given
         * @param thumb the rendered image
         */
        public void thumbReady(BufferedImage thumb) {
                // A null image is ignored, so a failed build leaves the thumb loading and it is
                // tried again.
                if (thumb != null) {
                        gThumb = thumb;
                        gState = stReady;
                }
        }

        /**
         * Resets the thumbnail to the loading state
         */
        public void restart() {
            gThumb = null;
            gState = stLoading;
        }

        /**
         * Gets the state of the thumb
         * @return the state of the thumb
         */
        public int getState() {
            return gState;
        }

        /**
         * Gets the image of the thumb, only defined when loading state is Ready.
         * @return the image of the thumb
         */
        public BufferedImage getThumb() {
            return gThumb;
        }

        /**
         * Gets the dimensions of the thumb
         * @return the dimensions of the thumb
         */
        public Dimension getDimensions() {
                // Before an image is ready this reports 0x0, which fitThumb lays out as 4:3.
                return gThumb == null ? new Dimension() : new Dimension(gThumb.getWidth(), gThumb.getHeight());
        }

        /**
         * Sets the position of the rendered thumb
         * @param value value to set
         */
        public void setRenderedPosition(Point value) {
                gRenderedPosition = value == null? new Point() : value;
        }

        /**
         * Gets the position of the rendered thumb
         * @return Gets the position of the rendered thumb
         */
        public Point getRenderedPosition() {
                return gRenderedPosition;
        }

        /**
         * Sets the dimensions of the rendered thumb
         * @param value value to set
         */
        public void setRenderedDimensions(Dimension value) {
                gRenderedDimensions = value == null? new Dimension() : value;
        }

        /**
         * Gets the dimensions of the rendered thumb
         * @return Gets the dimensions of the rendered thumb
         */
        public Dimension getRenderedDimensions() {
                return gRenderedDimensions;
        }
    }

    /**
     * Creates a new thumbnails renderer
     */
    public GSMDThumbnails() {
        gXMLRenderer.setContentType("text/html");
        gXMLRenderer.setBackground(Color.white);
        gXMLRenderer.setForeground(new Color(0x666666));
        gXMLRenderer.setFont(new Font("Tahoma", Font.PLAIN, 8));
        addMouseListener(new MouseListener() {
            @Override
            public void mouseClicked(MouseEvent me) {
                Point mousePoint = new Point(me.getX(), me.getY());
                // The groups are tested in layout order and the first hit wins. Clicking the
                // already selected thumb sends no notification.
                if (gShowStills)
                    for (GSMDThumbnail thumb : gImages) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gSelectedThumb != thumb) {
                                        gSelectedThumb = thumb;
                                        notifyStillClicked(thumb.getIndex());
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                if (gShowVideo)
                    for (GSMDThumbnail thumb : gVideos) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gSelectedThumb != thumb) {
                                        gSelectedThumb = thumb;
                                        notifyVideoClicked(Arrays.asList(gVideos).indexOf(thumb));
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                if (gShowXML)
                    for (GSMDThumbnail thumb : gXMLs) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gSelectedThumb != thumb) {
                                        gSelectedThumb = thumb;
                                        notifyXMLClicked(thumb.getIndex());
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                if (gShowCustom)
                    for (GSMDThumbnail thumb : gCustoms) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gSelectedThumb != thumb) {
                                        gSelectedThumb = thumb;
                                        notifyCustomClicked(thumb.getIndex());
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
            }

            @Override
            public void mousePressed(MouseEvent me) {
                Point mousePoint = new Point(me.getX(), me.getY());
                if (gShowStills)
                    for (GSMDThumbnail thumb : gImages) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gDownThumb != thumb) {
                                        gDownThumb = thumb;
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                if (gShowVideo)
                    for (GSMDThumbnail thumb : gVideos) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gDownThumb != thumb) {
                                        gDownThumb = thumb;
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                if (gShowXML)
                    for (GSMDThumbnail thumb : gXMLs) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gDownThumb != thumb) {
                                        gDownThumb = thumb;
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                if (gShowCustom)
                    for (GSMDThumbnail thumb : gCustoms) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gDownThumb != thumb) {
                                        gDownThumb = thumb;
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                // Pressing outside every thumb clears the pressed highlight.
                if(gDownThumb != null) {
                        gDownThumb = null;
                        prepaint();
                        repaint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent me) {
                // The pressed state is cleared before the click handling runs, so selection
                // happens on release. A following mouseClicked call for the same thumb finds it
                // already selected and does nothing.
                gDownThumb = null;
                mouseClicked(me);
            }

            @Override
            public void mouseEntered(MouseEvent me) {
            }

            @Override
            public void mouseExited(MouseEvent me) {
            }
        });
        addMouseMotionListener(new MouseMotionListener() {
            @Override
            public void mouseDragged(MouseEvent me) {
                // Dragging cancels the pressed look, so releasing elsewhere still selects whatever
                // lies under the pointer.
                if(gDownThumb != null) {
                        gDownThumb = null;
                        prepaint();
                        repaint();
                }
                mouseMoved(me);
            }

            @Override
            public void mouseMoved(MouseEvent me) {
                Point mousePoint = new Point(me.getX(), me.getY());
                if (gShowStills)
                    for (GSMDThumbnail thumb : gImages) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gActiveThumb != thumb) {
                                        gActiveThumb = thumb;
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                if (gShowVideo)
                    for (GSMDThumbnail thumb : gVideos) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gActiveThumb != thumb) {
                                        gActiveThumb = thumb;
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                if (gShowXML)
                    for (GSMDThumbnail thumb : gXMLs) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gActiveThumb != thumb) {
                                        gActiveThumb = thumb;
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                if (gShowCustom)
                    for (GSMDThumbnail thumb : gCustoms) {
                        Rectangle rect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                        if (rect.contains(mousePoint)) {
                                if(gActiveThumb != thumb) {
                                        gActiveThumb = thumb;
                                        prepaint();
                                        repaint();
                                }
                                return;
                        }
                }
                // Leaving every thumb clears the hover highlight. mouseExited does not do this.
                if(gActiveThumb != null) {
                        gActiveThumb = null;
                        prepaint();
                        repaint();
                }
            }
        });
        addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent ce) {
                // A resize changes thumb sizes and scroll length, so the layout is recalculated.
                prepaint();
                invalidate();
            }

            @Override
            public void componentMoved(ComponentEvent ce) {
            }

            @Override
            public void componentShown(ComponentEvent ce) {
            }

            @Override
            public void componentHidden(ComponentEvent ce) {
            }
        });
        gXMLParseListener = new GSMDXMLParsingListener() {
            @Override
            public void XMLReady() {
                // A failure also counts as opened. The render step then shows the raw preview as
                // plain text.
                gXMLState = XMLSTATE_OPENED;
                prepaint();
                repaint();
            }

            @Override
            public void XMLFailed() {
                gXMLState = XMLSTATE_OPENED;
                prepaint();
                repaint();
            }

            @Override
            public void XMLUpdate() {
                // New XML data sends the thumb back to loading, so the next time the state reaches
                // OPENED it is rendered again.
                gXMLState = XMLSTATE_OPENING;
                for (GSMDThumbnail thumb : gXMLs)
                    thumb.restart();
                prepaint();
                repaint();
            }
        };
        gSourceListener = new GSMDSourceListener() {
            @Override
            public void sourceOpen(int warning, int at) {
                // Every image index gets a still thumb, while videos get one thumb for each video
                // start index.
                int[] indices = new int[gSource.getTotalImageCount()];
                for(int i = 0; i < indices.length; i++)
                    indices[i] = i;
                int[] videoIndices = gSource.getVideoStarts();
                gImages = createThumbnails(indices, GSMDThumbnail.ttImage);
                gVideos = createThumbnails(videoIndices, GSMDThumbnail.ttVideo);
                gXMLs = createThumbnails(new int[]{0}, GSMDThumbnail.ttXML);
                // Only the first pending preferred selection, in the order image, video, XML,
                // custom, is applied and cleared. The others stay pending.
                if (gPreferredImageIndex != Integer.MIN_VALUE) {
                    if (gPreferredImageIndex >= 0 && gPreferredImageIndex < gImages.length &&gSelectedThumb != gImages[gPreferredImageIndex])
                        gSelectedThumb = gImages[gPreferredImageIndex];
                    gPreferredImageIndex = Integer.MIN_VALUE;
                } else if (gPreferredVideoIndex != Integer.MIN_VALUE) {
                    if (gPreferredVideoIndex >= 0 && gPreferredVideoIndex < gVideos.length &&gSelectedThumb != gVideos[gPreferredVideoIndex])
                        gSelectedThumb = gVideos[gPreferredVideoIndex];
                    gPreferredVideoIndex = Integer.MIN_VALUE;
                } else if (gPreferredXMLIndex != Integer.MIN_VALUE) {
                    if (gPreferredXMLIndex >= 0 && gPreferredXMLIndex < gXMLs.length &&gSelectedThumb != gXMLs[gPreferredXMLIndex])
                        gSelectedThumb = gXMLs[gPreferredXMLIndex];
                    gPreferredXMLIndex = Integer.MIN_VALUE;
                } else if (gPreferredCustomIndex != Integer.MIN_VALUE) {
                    if (gPreferredCustomIndex >= 0 && gPreferredCustomIndex < gCustoms.length &&gSelectedThumb != gCustoms[gPreferredCustomIndex])
                        gSelectedThumb = gCustoms[gPreferredCustomIndex];
                    gPreferredCustomIndex = Integer.MIN_VALUE;
                }
                prepaint();
                repaint();
            }

            @Override
            public void sourceFailed(int error, int at) {
                // On failure each built-in group shows a single thumb in the error state. The
                // video placeholder index is -1.
                gImages = createThumbnails(new int[]{0}, GSMDThumbnail.ttImage);
                gImages[0].thumbFailed();
                gVideos = createThumbnails(new int[]{-1}, GSMDThumbnail.ttVideo);
                gVideos[0].thumbFailed();
                gXMLs = createThumbnails(new int[]{0}, GSMDThumbnail.ttXML);
                gXMLs[0].thumbFailed();
                prepaint();
                repaint();
            }

            @Override
            public void sourceFrameRenderStart() {
            }

            @Override
            public void sourceFrameReady(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
            }

            @Override
            public void sourceFrameFailed(int error, int at, int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
            }

            @Override
            public void sourceFrameRenderStop() {
            }

            @Override
            public void sourceTileRenderStart() {
                // Tile events only cause a new layout pass. That pass builds any still thumb whose
                // tiles are now complete.
                if(!gSourceFailed) {
                        prepaint();
                        repaint();
                }
            }

            @Override
            public void sourceTileReady(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
                if(!gSourceFailed) {
                        prepaint();
                        repaint();
                }
            }

            @Override
            public void sourceTileFailed(int error, int at, int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
                if(!gSourceFailed) {
                        prepaint();
                        repaint();
                }
            }

            @Override
            public void sourceTileRenderStop() {
                if(!gSourceFailed) {
                        prepaint();
                        repaint();
                }
            }

            @Override
            public void sourceDatabarPositionUpdated(int oldValue, int newValue) {
                // A databar change invalidates the built stills and videos, so they are rebuilt
                // from tiles. XML and custom thumbs are kept.
                for (GSMDThumbnail thumb : gImages)
                    thumb.restart();
                for (GSMDThumbnail thumb : gVideos)
                    thumb.restart();
                prepaint();
                repaint();
            }

            @Override
            public void sourceClose() {
                // Custom thumbs survive closing the source because they do not depend on it.
                gImages = new GSMDThumbnail[0];
                gVideos = new GSMDThumbnail[0];
                gXMLs = new GSMDThumbnail[0];
                gSourceFailed = false;
                prepaint();
                repaint();
            }
        };
    }

    /**
     * Sets the XML reader providing the data for the XML tab
     * @param value value to set
     */
    public void setXMLReader(GSMDXMLReader value) {
	// The parsing listener is moved from the old reader to the new one, so only the current reader
	// drives the XML state.
	if (gXMLRead != value) {
            if (gXMLRead != null)
		gXMLRead.removeXMLParsingListener(gXMLParseListener);
            gXMLRead = value;
            if (gXMLRead != null)
		gXMLRead.addXMLParsingListener(gXMLParseListener);
	}
    }

    /**
     * Returns XML reader providing the data for the XML tab
     * @return the XML reader providing the data for the XML tab
     */
    public GSMDXMLReader getXMLParser() {
    	return gXMLRead;
    }

    /**
     * Create thumbnails for the specified indices
     * @param indices indices to create thumbnails for
     * @param thumbnailType type of the thumbnails to create
     * @return thumbnails for the specified indices
     */
    private GSMDThumbnail[] createThumbnails(int[] indices, int thumbnailType) {
        // The selection carries over by position: if the selected thumb has this type, the new
        // thumb at the same position takes the selection, compared against the loop counter i.
        // Integer.MIN_VALUE means "no match" and never equals a counter.
        int selectedIndex = gSelectedThumb == null || gSelectedThumb.getType() != thumbnailType ? Integer.MIN_VALUE : gSelectedThumb.getIndex();

        GSMDThumbnail[] result = new GSMDThumbnail[Math.max(0, indices.length)];
        for (int i = 0; i < result.length; i++) {
            result[i] = new GSMDThumbnail(indices[i], thumbnailType);
            if (i == selectedIndex)
                gSelectedThumb = result[i];
            else if (i == result.length - 1 && selectedIndex >= result.length)
                gSelectedThumb = result[i];
        }
        return result;
    }

    /**
     * Paint to given image, returns true if succeeded, false means error or empty image
     * @param img image to paint on
     * @return true if succeeded, false means error or empty image
     */
    @SuppressWarnings("empty-statement")
    public boolean paintToImage(BufferedImage img) {
        // A null image counts as failure. A zero-sized image counts as success with nothing drawn.
        if (img == null)
            return false;
        else if (img.getWidth() <= 0 || img.getHeight() <= 0)
            return true;
        // The layout used is the one computed for this component's own size, even if the image has
        // a different size.
        paint(img.getGraphics(), img.getWidth(), img.getHeight());
        return true;
    }

    /**
     * Scales a thumbnail to fit component
     * @param dims image dimensions
     * @return scaled image dimensions
     */
    private Dimension fitThumb(Dimension dims) {
        if(gOrientation == otHorizontal)
            return dims.width <= 0 || dims.height <= 0 ? new Dimension((int)Math.round(((double)getHeight()-20) / 768 * 1024), getHeight()-20) : new Dimension((int)Math.round(((double)getHeight()-20) / dims.height * dims.width), getHeight()-20);
        else {
            // dimsCalc is the same object as dims, not a copy. Widening it here also changes the
            // dims read on the next line and the caller's Dimension.
            Dimension dimsCalc = dims;
            // Integer division makes width / height < 1 true exactly when width < height, so only
            // portrait images get widened to 1.3 times their height. For example, 600x800 becomes
            // 1040x800, and at a component width of 220 the thumb is 200 x round(200 / 1040 * 800)
            // = 154.
            if(dimsCalc.width > 0 && dimsCalc.height > 0 && dimsCalc.width / dimsCalc.height < 1)
        	dimsCalc.width = (int)Math.round(dimsCalc.height * 1.3);
            // Thumbs fill the component width minus 20. Unknown sizes fall back to a 4:3 shape, so
            // a width of 220 gives 200x150.
            return dims.width <= 0 || dims.height <= 0 ? new Dimension(getWidth()-20, (int)Math.round(((double)getWidth()-20) / 1024 * 768)) : new Dimension(getWidth()-20, (int)Math.round(((double)getWidth()-20) / dims.width * dims.height));
        }
    }

    /**
     * Gets all tiles for specified frame as rectangle
     * @param tileWidth width of a tile in pixels
     * @param tileHeight height of a tile in pixels
     * @param imageWidth width of image in pixels
     * @param imageHeight height of image in pixels
     * @return all tiles as rectangle
     */
    private Rectangle getAllTiles(int tileWidth, int tileHeight, int imageWidth, int imageHeight) {
        // The grid always starts at tile 0,0 and covers the whole image.
        int tilesLeft = 0;
        int tilesTop = 0;
        // The tile count rounds up so a partial tile at the right or bottom edge is still covered.
        // For example, 1000 pixels with 256 pixel tiles gives ceil(3.9) = 4 tiles.
        int tilesRight = (int) Math.ceil((double) imageWidth / (double) tileWidth);
        int tilesBottom = (int) Math.ceil((double) imageHeight / (double) tileHeight);
        return new Rectangle(tilesLeft, tilesTop, tilesRight - tilesLeft, tilesBottom - tilesTop);
    }

    /**
     * Checks if all thumbnail tiles of an image are available, requesting the missing ones
     * @param index index of the image to check
     * @return true if all tiles are available
     */
    public boolean verifyComplete(int index) {
        boolean result = true;
        if (gSource != null && gSource.isOpen()) {
            // Completeness is always checked at discard level 4 with no shift and tonemapping on,
            // whatever level buildImage ends up using.
            int discardLevel = 4;
            int shiftLevel = 0;
            boolean tonemap = TONEMAP_TOGGLE;

            int tileWidth = gSource.getTileWidth();
            int tileHeight = gSource.getTileHeight();
            Dimension imageDims = gSource.getDimensions(index, discardLevel);
            Rectangle tileRect = getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height);
            for (int y = tileRect.y; y < tileRect.y + tileRect.height; y++)
                for (int x = tileRect.x; x < tileRect.x + tileRect.width; x++) {
                    // Status 1 triggers a tile request and counts as missing. Statuses 2 and 3
                    // count as missing without a new request. Every other status counts as
                    // available. With no open source the method reports true.
                    switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, x, y)) {
                        case 1:

                            gSource.requestTile(index, discardLevel, shiftLevel, tonemap, x, y, true);
                            result = false;
                            break;
                        case 2:
                        case 3:
                            result = false;
                            break;
                    }
                }
        }
        return result;
    }

    /**
     * Build image using existing tile files
     * @param index index of the image to build
     * @return image of the specified image, null if not all tiles are ready
     */
    private BufferedImage buildImage(int index) {
	// Starts at discard level 4 and steps one level down while both width < 320 and height < 240.
	// A level that is already 320 wide or 240 high is kept. Only at level 0 does an empty size
	// give null.
	int discard = 4;
        Dimension dims = gSource == null ? new Dimension() : gSource.getDimensions(index, discard);
        if (dims.width < 320 && dims.height < 240) {
            discard = 3;
            dims = gSource == null ? new Dimension() : gSource.getDimensions(index, discard);
		if (dims.width < 320 && dims.height < 240) {
			discard = 2;
			dims = gSource == null ? new Dimension() : gSource.getDimensions(index, discard);
			if (dims.width < 320 && dims.height < 240) {
				discard = 1;
				dims = gSource == null ? new Dimension() : gSource.getDimensions(index, discard);
                                if (dims.width < 320 && dims.height < 240) {
                                    discard = 0;
                                    dims = gSource == null ? new Dimension() : gSource.getDimensions(index, discard);
                                    if (dims.width <= 0 || dims.height <= 0)
                                        return null;
                                }
			}
		}
        }
        boolean ready = true;
        // The tiles are composited onto an RGB canvas at x * tileWidth, y * tileHeight. Any
        // missing tile makes the whole result null, so a partly built image is never handed out.
        BufferedImage result = new BufferedImage(dims.width, dims.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = result.createGraphics();
        for(int y = 0; y < gSource.getTileCountY(index, discard); y++)
            for(int x = 0; x < gSource.getTileCountX(index, discard); x++) {
                // Tiles are fetched with shift 0 and tonemap true at the chosen discard level.
                BufferedImage tile = gSource.getTile(index, discard, 0, true, x, y, true);
                if(tile == null)
                	ready = false;
                g2d.drawImage(tile, x * gSource.getTileWidth(), y * gSource.getTileHeight(), null);
            }
        return ready ? result : null;
    }

    /**
     * Sleeps for the given time, ignoring interruptions
     * @param millis amount of milliseconds to sleep
     */
    private static void sleepWithoutAnnoyingWarningFromNetbeans(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Returns the last rendered image of the XML for use in preview, null if none was rendered.
     * @param index index of thumbnail to create image for
     * @return image of the preview
     */
    private BufferedImage buildXMLImage(int index) {
	// Waits in 10 ms steps until the XML render task in prepaint clears the busy flag, so a
	// half-painted gRenderedXML is not returned.
	while (gXMLRendererBusy)
	    sleepWithoutAnnoyingWarningFromNetbeans(10);
	gXMLRendererBusy = true;
	gXMLRendererBusy = false;
	return gRenderedXML;
    }
	
    /**
     * Creates an image of the custom thumbnail for use in preview, returns whether succeeded to create it.
     * @param index index of thumbnail to create image for
     * @return image of the thumbnail
     */
    private BufferedImage buildCustomImage(int index) {
        if (index < 0 || index >= gCustomThumbnailFiles.size())
            return null;
        else
            try (FileInputStream istream = new FileInputStream(gCustomThumbnailFiles.get(index))) {
                Image fkimg;
                fkimg = ImageIO.read(istream);
                // ImageIO.read returns null when no registered reader understands the file. That
                // case is reported like a failed read.
                if (fkimg == null)
                    return null;

                int width = fkimg.getWidth(null);
                int height = fkimg.getHeight(null);
                // Scales to fit inside a 200x200 box while keeping the aspect ratio. For example,
                // 800x600 gives scale min(0.25, 0.333) = 0.25, so 200x150.
                double scaleX = (double) 200 / width;
                double scaleY = (double) 200 / height;
                double scale = Math.min(scaleX, scaleY);
                int sWidth = (int) Math.round(width * scale);
                int sHeight = (int) Math.round(height * scale);

                BufferedImage fkedimg = new BufferedImage(sWidth, sHeight, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = (Graphics2D) fkedimg.getGraphics();
                g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g2.drawImage(fkimg, 0, 0, sWidth, sHeight, null);
                return fkedimg;
            } catch (IOException ex) {
                return null;
            } catch (OutOfMemoryError ex) {
                return null;
            }
    }

    /**
     * Recalculates the component size and regenerates thumbnails
     */
    public void prepaint() {
        // Layout pass. Thumbs are placed one after another, starting 10 pixels in, with 12 pixels
        // after each thumb and 5 extra after each shown group. All positions are shifted back by
        // the current scroll offset gOffset.
        int maxXOffset = 10;
        int maxYOffset = 10;
        int margin = 0;
        boolean incomplete = false;
        if (gShowStills) {
            for (GSMDThumbnail thumb : gImages) {
                // Thumbs in the loading state are built only once verifyComplete reports every
                // tile present. verifyComplete also requests the missing tiles, so repeated passes
                // eventually fill them.
                if (thumb.getState() == GSMDThumbnail.stLoading && verifyComplete(thumb.getIndex()))
                    thumb.thumbReady(buildImage(thumb.getIndex()));
                if (thumb.getState() == GSMDThumbnail.stLoading)
                    incomplete = true;
                thumb.setRenderedDimensions(fitThumb(thumb.getDimensions()));
                thumb.setRenderedPosition(gOrientation == otHorizontal ? new Point(maxXOffset - gOffset, 10) : new Point(10, maxYOffset - gOffset));
                maxXOffset += thumb.getRenderedDimensions().width + 12;
                maxYOffset += thumb.getRenderedDimensions().height + 12;
                // The margin remembers the trailing gap after the last placed thumb (12 + 5), so
                // it can be taken off the total length below.
                margin = 12;
            }
            maxXOffset += 5;
            maxYOffset += 5;
            margin += 5;
        }
        if (gShowVideo) {
            for (GSMDThumbnail thumb : gVideos) {
        	if (thumb.getState() == GSMDThumbnail.stLoading && verifyComplete(thumb.getIndex()))
                    thumb.thumbReady(buildImage(thumb.getIndex()));
                if (thumb.getState() == GSMDThumbnail.stLoading)
                    incomplete = true;
                thumb.setRenderedDimensions(fitThumb(thumb.getDimensions()));
                thumb.setRenderedPosition(gOrientation == otHorizontal ? new Point(maxXOffset - gOffset, 10) : new Point(10, maxYOffset - gOffset));
                maxXOffset += thumb.getRenderedDimensions().width + 12;
                maxYOffset += thumb.getRenderedDimensions().height + 12;
                margin = 12;
            }
            maxXOffset += 5;
            maxYOffset += 5;
            margin += 5;
        }
        if (gShowXML) {
            for (GSMDThumbnail thumb : gXMLs) {
        	// XML thumb flow: when the reader reports ready or failed the state becomes OPENED,
        	// and this pass moves it to RENDERING and schedules the render. The next pass after
        	// RENDERED picks up the image. While OPENING or RENDERING the thumb stays in the
        	// loading state.
        	if (thumb.getState() == GSMDThumbnail.stLoading) {
                    if (gXMLState == XMLSTATE_RENDERED) {
                        BufferedImage thumbFU = buildXMLImage(thumb.getIndex());
                        if (thumbFU != null)
                            thumb.thumbReady(thumbFU);
                    } else if (gXMLState == XMLSTATE_OPENED) {
			// The state is set before scheduling so later passes do not queue a second render.
			gXMLState = XMLSTATE_RENDERING;

			Runnable runnable = new Runnable() {

			    @Override
			    public void run() {
				gXMLRendererBusy = true;
				String styledXML = "";
				String XML = "";
				if (gXMLRead == null) {
					styledXML = "";
					XML = "";
					// Without a reader an empty plain-text document is rendered.
					gXMLRenderer.setContentType("text/plain");
				} else if (gXMLRead.getErrorType() == 0) {
					styledXML = gXMLRead.getStyledXMLPreview();
					XML = gXMLRead.getXMLPreview().replaceAll("><", ">\n<");
					gXMLRenderer.setContentType("text/html");
				} else { //parse error!
					styledXML = gXMLRead.getXMLPreview().replaceAll("><", ">\n<");
					XML = gXMLRead.getXMLPreview().replaceAll("><", ">\n<");
					gXMLRenderer.setContentType("text/plain");
				}
				gXMLRenderer.setText(styledXML);
				
				// The text size is measured from the unstyled preview, one line per tag, and used
				// as the renderer's size before painting.
				String[] XMLLines = XML.split("\n");
				int maxWidth = 0;
				int maxHeight = 0;
				FontMetrics metrics = getGraphics().getFontMetrics(gXMLRenderer.getFont());
				for(String XMLLine : XMLLines) {
					Rectangle2D r2d = metrics.getStringBounds(XMLLine, getGraphics());
					int w = (int)Math.round(r2d.getWidth());
					int h = (int)Math.round(r2d.getHeight());
					if(w > maxWidth)
						maxWidth = w;
					maxHeight += h;
				}
				gXMLRenderer.setSize(new Dimension(maxWidth, maxHeight));

				// The renderer is painted into a fixed 200x150 image. Anything outside that area
				// is cut off.
				gRenderedXML = new BufferedImage(200, 150, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = gRenderedXML.createGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				gXMLRenderer.paint(g2d);
				gXMLState = XMLSTATE_RENDERED;
				gXMLRendererBusy = false;
				prepaint();
				repaint();
			    }
			};
                        // The render runs later on the event dispatch thread, because the text
                        // pane is a Swing component.
                        SwingUtilities.invokeLater(runnable);
                    }
                }
                if (thumb.getState() == GSMDThumbnail.stLoading)
                    incomplete = true;
                thumb.setRenderedDimensions(fitThumb(thumb.getDimensions()));
                thumb.setRenderedPosition(gOrientation == otHorizontal ? new Point(maxXOffset - gOffset, 10) : new Point(10, maxYOffset - gOffset));
                maxXOffset += thumb.getRenderedDimensions().width + 12;
                maxYOffset += thumb.getRenderedDimensions().height + 12;
                margin = 12;
            }
            maxXOffset += 5;
            maxYOffset += 5;
            margin += 5;
        }
        if (gShowCustom) {
            for (GSMDThumbnail thumb : gCustoms) {
        	// Each custom thumb gets its own loader thread. It is marked as rendering first, so
        	// later passes do not start another thread for the same thumb.
        	if (thumb.getState() == GSMDThumbnail.stLoading) {
                    final GSMDThumbnail fthumb = thumb;
                    thumb.thumbRendering();
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BufferedImage thumbFU = buildCustomImage(fthumb.getIndex());
                            if (thumbFU == null)
                                fthumb.thumbFailed();
                            else
                                fthumb.thumbReady(thumbFU);
                            // The loader thread triggers a new layout and repaint once the image
                            // is ready or has failed.
                            prepaint();
                            repaint();
                        }
                    });
                    t.start();
        	}
                if (thumb.getState() == GSMDThumbnail.stLoading)
                    incomplete = true;
                thumb.setRenderedDimensions(fitThumb(thumb.getDimensions()));
                thumb.setRenderedPosition(gOrientation == otHorizontal ? new Point(maxXOffset - gOffset, 10) : new Point(10, maxYOffset - gOffset));
                maxXOffset += thumb.getRenderedDimensions().width + 12;
                maxYOffset += thumb.getRenderedDimensions().height + 12;
                margin = 12;
            }
            maxXOffset += 5;
            maxYOffset += 5;
            margin += 5;
        }
        // The maximum scroll offset is the content length minus the trailing margin, plus the
        // closing 10 pixel border, minus the visible size, with a floor of 0. For example, two 150
        // high stills in a 300 high view give 10+162+162+5 = 339, minus 17, plus 10, minus 300 =
        // 32.
        maxXOffset = Math.max(0, maxXOffset - margin + 10 - getWidth());
        maxYOffset = Math.max(0, maxYOffset - margin + 10 - getHeight());
        int newOffset = gOrientation == otHorizontal ? maxXOffset : maxYOffset;
        // Visibility and scroll-end events go out only when the maximum offset changes, not on
        // every layout pass.
        if (newOffset != gMaxOffset) {
            gMaxOffset = newOffset;
            ArrayList<Integer> thumbs = new ArrayList<Integer>();
            Rectangle visibleRect = new Rectangle(new Point(), getSize());
            for (GSMDThumbnail thumb : gImages) {
                Rectangle thumbRect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                // Only thumbs lying fully inside the component count as visible. Partly shown ones
                // are left out.
                if (visibleRect.contains(thumbRect))
                        thumbs.add(thumb.getIndex());
            }
            int[] stills = new int[thumbs.size()];
            for(int i = 0; i < stills.length; i++)
                stills[i] = thumbs.get(i);
            thumbs.clear();
            for (GSMDThumbnail thumb : gVideos) {
                Rectangle thumbRect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                if (visibleRect.contains(thumbRect))
                    thumbs.add(thumb.getIndex());
            }
            int[] videos = new int[thumbs.size()];
            for(int i = 0; i < videos.length; i++)
                videos[i] = thumbs.get(i);
            thumbs.clear();
            for (GSMDThumbnail thumb : gXMLs) {
                Rectangle thumbRect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                if (visibleRect.contains(thumbRect))
                    thumbs.add(thumb.getIndex());
            }
            int[] XMLs = new int[thumbs.size()];
            for(int i = 0; i < XMLs.length; i++)
                XMLs[i] = thumbs.get(i);
            thumbs.clear();
            for (GSMDThumbnail thumb : gCustoms) {
                Rectangle thumbRect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                if (visibleRect.contains(thumbRect))
                    thumbs.add(thumb.getIndex());
            }
            int[] Customs = new int[thumbs.size()];
            for(int i = 0; i < Customs.length; i++)
                Customs[i] = thumbs.get(i);
            thumbs.clear();
            notifyVisible(stills, videos, XMLs, Customs);
            if (gOffset <= 0)
                notifyScrollAtStart();
            else if (gOffset >= getScrollLength())
                notifyScrollAtEnd();
        }
        // While some thumb is still loading, one more layout pass is scheduled one second later.
        // The flag keeps passes from stacking up, and the retry stops once the source is closed or
        // gone.
        if (incomplete && !gRepaintScheduled) {
            gRepaintScheduled = true;
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    gRepaintScheduled = false;
                    if (gSource != null && gSource.isOpen()) {
                        prepaint();
                        repaint();
                    }
                }
            }, 1, TimeUnit.SECONDS);
            // The delayed task still runs; the worker thread ends afterwards
            executor.shutdown();
        }
    }

    @Override
    public void paint(Graphics g) {
        // Painting uses the layout computed by the last prepaint. Positions are not recalculated
        // here.
        paint(g, getWidth(), getHeight());
    }

    /**
     * Paint
     * @param g graphics context to paint on
     * @param width width of the area to paint
     * @param height height of the area to paint
     */
    public void paint(Graphics g, int width, int height) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (gShowStills) {
            for (GSMDThumbnail gImage : gImages) {
        	drawThumb(g2d, gImage);
            }
        }
        if (gShowVideo) {
            for (GSMDThumbnail gVideo : gVideos) {
                Point pos = gVideo.getRenderedPosition();
                Dimension dims = gVideo.getRenderedDimensions();
                drawThumb(g2d, gVideo);
                // Video thumbs in vertical layout get film-strip edges drawn in the current paint
                // colour. The pressed variant is drawn inset, matching the smaller pressed thumb.
                if (gOrientation != otHorizontal) { //draw scanner effect
                    if (gDownThumb == gVideo && gSelectedThumb != gVideo) {
                        g2d.fillRect(pos.x - 7, pos.y + 1, 3, dims.height - 2);
                        g2d.fillRect(pos.x + dims.width - 3, pos.y + 1, 3, dims.height - 2);

                        g2d.fillRect(pos.x, pos.y + 1, 3, dims.height - 2);
                        g2d.fillRect(pos.x + dims.width + 4, pos.y + 1, 3, dims.height - 2);

                        // The sprocket holes are centred on a 6 pixel pitch. For example, a thumb
                        // 150 high gives (150 - 2) % 6 / 2 + 1 = 3.
                        int soff = (dims.height - 2) % 6 / 2 + 1;
                        for (int sy = pos.y + (soff + 2); sy < pos.y + (dims.height - 4); sy += 6) {
                            g2d.fillRect(pos.x - 4, sy, 4, 3);
                            g2d.fillRect(pos.x + dims.width, sy, 4, 3);
                        }
                    } else {
                        g2d.fillRect(pos.x - 10, pos.y - 1, 3, dims.height + 2);
                        g2d.fillRect(pos.x + dims.width, pos.y - 1, 3, dims.height + 2);

                        g2d.fillRect(pos.x - 3, pos.y - 1, 3, dims.height + 2);
                        g2d.fillRect(pos.x + dims.width + 7, pos.y - 1, 3, dims.height + 2);

                        // For example, a thumb 150 high gives (150 + 2) % 6 / 2 + 1 = 2, so the
                        // first 3 pixel hole starts at pos.y + 1.
                        int soff = (dims.height + 2) % 6 / 2 + 1;
                        for (int sy = pos.y + (soff - 1); sy < pos.y + dims.height; sy += 6) {
                            g2d.fillRect(pos.x - 7, sy, 4, 3);
                            g2d.fillRect(pos.x + dims.width + 3, sy, 4, 3);
                        }
                    }
                }
            }
        }
        if (gShowXML) {
            for (GSMDThumbnail gXML : gXMLs) {
                drawThumb(g2d, gXML);
            }
        }
        if (gShowCustom) {
            for (GSMDThumbnail gCustom : gCustoms) {
                drawThumb(g2d, gCustom);
            }
        }
    }

    /**
     * Blends two colors based on alpha value
     * @param c1 foreground image
     * @param c2 background image
     * @param Alpha alpha value
     * @return the blended color
     */
    private Color alphaBlend(Color c1, Color c2, int Alpha) {
        // Alpha is clamped to 0..255 and inverted. The weights (rev + 1) / 256 and (256 - rev) /
        // 256 always add up to 257 / 256. For example, Alpha 32 gives rev 223, so c1 has weight
        // 0.875 and c2 about 0.129.
        int revAlpha = Math.max(0,Math.min(255,255-Alpha));
        double prim = (double)(revAlpha+1)/256;
        double sec = (double)(256-revAlpha)/256;

        // Each channel is floored separately, so for inputs up to 255 the sum stays within 0..255
        // as Color requires.
        int ra = (int)Math.floor((double)c1.getRed() * prim);
        int ga = (int)Math.floor((double)c1.getGreen() * prim);
        int ba = (int)Math.floor((double)c1.getBlue() * prim);

        ra += (int)Math.floor((double)c2.getRed() * sec);
        ga += (int)Math.floor((double)c2.getGreen() * sec);
        ba += (int)Math.floor((double)c2.getBlue() * sec);

        return new Color(ra,ga,ba);
    }

    /**
     * Draws a thumbnail
     * @param g2d g2d of image
     * @param thumb thumb to draw
     */
    private void drawThumb(Graphics2D g2d, GSMDThumbnail thumb) {
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Point pos = thumb.getRenderedPosition();
        Dimension dims = thumb.getRenderedDimensions();
        ImageIcon icon;
        // The error and loading icons fall back to the background icon when they are not set. A
        // ready thumb shows the background icon under its image.
        switch (thumb.getState()) {
            case GSMDThumbnail.stError:
                icon = gErrorImage == null ? gBackgroundImage : gErrorImage;
                break;
            case GSMDThumbnail.stLoading:
            case GSMDThumbnail.stRendering:
                icon = gLoadingImage == null ? gBackgroundImage : gLoadingImage;
                break;
            default:
                icon = gBackgroundImage;
                break;
        }
        int icoWidth = icon == null ? 0 : icon.getIconWidth();
        int icoHeight = icon == null ? 0 : icon.getIconHeight();
        // The icon is centred on the thumb area. Icon size 0 is used when there is no icon.
        Point icoPos = new Point(pos.x + (dims.width - icoWidth) / 2, pos.y + (dims.height - icoHeight) / 2);
        // Precedence of the highlights: selected, then pressed, then hovered, then a plain
        // gradient frame. The selected and hovered bars run across the whole component in the
        // direction opposite to scrolling.
        if (gSelectedThumb == thumb) {
            if (gOrientation == otHorizontal) {
                g2d.setColor(gButtonColorLight);
                g2d.drawLine(pos.x - 6, 0, pos.x - 6, getHeight());
                g2d.setColor(gButtonColor);
                g2d.fillRect(pos.x - 5, 0, dims.width + 10, getHeight());
                g2d.setColor(gButtonColorDark);
                g2d.drawLine(pos.x + dims.width + 5, 0, pos.x + dims.width + 5, getHeight());
            } else {
                g2d.setColor(gButtonColorLight);
                g2d.drawLine(0, pos.y - 6, getWidth(), pos.y - 6);
                g2d.setColor(gButtonColor);
                g2d.fillRect(0, pos.y - 5, getWidth(), dims.height + 10);
                g2d.setColor(gButtonColorDark);
                g2d.drawLine(0, pos.y + dims.height + 5, getWidth(), pos.y + dims.height + 5);
            }
        } else if(gDownThumb == thumb) {
            if (gOrientation == otHorizontal) {
                g2d.setColor(gButtonColorDark);
                g2d.drawLine(pos.x - 1, 0, pos.x - 1, getHeight());
                g2d.setColor(gButtonColor);
                g2d.fillRect(pos.x, 0, dims.width, getHeight());
                g2d.setColor(gButtonColorLight);
                g2d.drawLine(pos.x + dims.width, 0, pos.x + dims.width, getHeight());
            } else {
                g2d.setColor(gButtonColorDark);
                g2d.drawLine(0, pos.y - 1, getWidth(), pos.y - 1);
                g2d.setColor(gButtonColor);
                g2d.fillRect(0, pos.y, getWidth(), dims.height);
                g2d.setColor(gButtonColorLight);
                g2d.drawLine(0, pos.y + dims.height, getWidth(), pos.y + dims.height);
            }
        } else if(gActiveThumb == thumb) {
            if (gOrientation == otHorizontal) {
                g2d.setColor(gButtonColor);
                g2d.fillRect(pos.x - 5, 0, dims.width + 10, getHeight());
            } else {
                g2d.setColor(gButtonColor);
                g2d.fillRect(0, pos.y - 5, getWidth(), dims.height + 10);
            }
        } else {
            g2d.setColor(gBorderColor);
            g2d.drawRect(pos.x - 1, pos.y - 1, dims.width + 1, dims.height + 1);

            // The gradient runs top to bottom, from the background colour to a shade blended
            // toward a green tint.
            Color shade = alphaBlend(getBackground(), new Color(0x99C027), 32);
            g2d.setPaint(new GradientPaint((pos.x - 1 + (dims.width + 1)) / 2, pos.y - 1, getBackground(), (pos.x - 1 + (dims.width + 1)) / 2, pos.y + dims.height, shade));
            g2d.fillRect(pos.x, pos.y, dims.width, dims.height);
        }
        if (icon != null)
            g2d.drawImage(icon.getImage(), icoPos.x, icoPos.y, null);
        // A pressed thumb that is not selected is drawn 2 pixels smaller on every side, which
        // gives a pushed-in look.
        if(gDownThumb == thumb && gSelectedThumb != thumb) {
            g2d.setColor(gBorderColor);
            g2d.drawRect(pos.x + 1, pos.y + 1, dims.width - 3, dims.height - 3);
            // getThumb is null unless the thumb is ready. scaleThumb then returns null, and
            // drawing a null image has no effect, so only the icon shows.
            BufferedImage scld = scaleThumb(thumb.getThumb(), dims.width - 4, dims.height - 4);
            g2d.drawImage(scld, pos.x + 2, pos.y + 2, null);
        } else {
            g2d.setColor(gBorderColor);
            g2d.drawRect(pos.x - 1, pos.y - 1, dims.width + 1, dims.height + 1);
            BufferedImage scld = scaleThumb(thumb.getThumb(), dims.width, dims.height);
            g2d.drawImage(scld, pos.x, pos.y, null);
        }
    }

    /**
     * Scalr version of scale
     * @param src src image
     * @param width target image width
     * @param height target image height
     * @return scaled image
     */
    public BufferedImage scaleThumb(BufferedImage src, int width, int height) {
        // Returns null when resizing fails, for example for zero or negative target sizes, so the
        // caller simply draws nothing.
        if (src == null)
            return null;
        BufferedImage result;
        try {
            result = Scalr.resize(src, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.AUTOMATIC, width, height, new BufferedImageOp[]{});
        } catch (IllegalArgumentException ex) {
            result = null;
        } catch (ImagingOpException ex) {
            result = null;
        }
        return result;
    }

    ///Properties
    /**
     * Gets the source to render thumbnails of
     * @return the source to render thumbnails of
     */
    public GSMDSource getSource() {
        return gSource;
    }

    /**
     * Sets the source to render thumbnails of
     * @param value the source to render thumbnails of
     */
    public void setSource(GSMDSource value) {
        // The listener moves with the source, so events from a replaced source no longer reach
        // this component.
        if (gSource != value) {
            if (gSource != null)
                gSource.removeSourceListener(gSourceListener);
            gSource = value;
            if (gSource != null)
                gSource.addSourceListener(gSourceListener);
            prepaint();
            repaint();
        }
    }

    /**
     * Adds a file as custom thumbnail file
     * @param value the file to add
     * @return the index of the new custom thumbnail
     */
    public int addCustomThumbnail(File value) {
        // ArrayList.add always returns true, so the Integer.MIN_VALUE branch is not reached.
        // Adding the same file twice gives two entries.
        if (gCustomThumbnailFiles.add(value)) {
            int[] indices = new int[gCustomThumbnailFiles.size()];
            for(int i = 0; i < indices.length; i++)
                indices[i] = i;
            // All custom thumbs are recreated, so every custom image is loaded again on the next
            // layout pass.
            gCustoms = createThumbnails(indices, GSMDThumbnail.ttCustom);

            // A custom index requested before it existed is applied now if it falls in range.
            // Either way the request is then dropped.
            if (gPreferredCustomIndex != Integer.MIN_VALUE) {
                if (gPreferredCustomIndex >= 0 && gPreferredCustomIndex < gCustoms.length &&gSelectedThumb != gCustoms[gPreferredCustomIndex])
                    gSelectedThumb = gCustoms[gPreferredCustomIndex];
                gPreferredCustomIndex = Integer.MIN_VALUE;
            }
            prepaint();
            repaint();
            return gCustomThumbnailFiles.size() - 1;
        } else
            return Integer.MIN_VALUE;
    }

    /**
     * Gets the custom thumbnail count
     * @return the custom thumbnail count
     */
    public int getCustomThumbnailCount() {
        return gCustomThumbnailFiles.size();
    }

    /**
     * Removes a custom thumbnail file
     * @param index the index of the custom thumbnail file
     * @return the file removed
     */
    public File removeCustomThumbnail(int index) {
        if (index < 0 || index >= gCustomThumbnailFiles.size())
            return null;
        else {
            // Later files shift down one index, and the thumbs are rebuilt to match.
            File result = gCustomThumbnailFiles.remove(index);

            int[] indices = new int[gCustomThumbnailFiles.size()];
            for(int i = 0; i < indices.length; i++)
                indices[i] = i;
            gCustoms = createThumbnails(indices, GSMDThumbnail.ttCustom);

            prepaint();
            repaint();

            return result;
        }
    }

    /**
     * Clears all custom thumbnail files
     */
    public void clearCustomThumbnails() {
        if (gCustomThumbnailFiles.size() > 0) {
            gCustomThumbnailFiles.clear();
            int[] indices = new int[gCustomThumbnailFiles.size()];
            for(int i = 0; i < indices.length; i++)
                indices[i] = i;
            gCustoms = createThumbnails(indices, GSMDThumbnail.ttCustom);
            prepaint();
            repaint();
        }
    }

    /**
     * Gets the orientation to layout thumbnails in
     * @return the orientation to layout thumbnails in
     */
    public int getOrientation() {
        return gOrientation;
    }

    /**
     * Sets the orientation to layout thumbnails in
     * @param value the orientation to layout thumbnails in
     */
    public void setOrientation(int value) {
        if (gOrientation != value) {
            gOrientation = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Gets whether still thumbnails are to be shown
     * @return whether still thumbnails are to be shown
     */
    public boolean isShowStills() {
        return gShowStills;
    }

    /**
     * Sets whether still thumbnails are to be shown
     * @param value whether still thumbnails are to be shown
     */
    public void setShowStills(boolean value) {
        if (gShowStills != value) {
            gShowStills = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Gets whether video thumbnails are to be shown
     * @return whether video thumbnails are to be shown
     */
    public boolean isShowVideo() {
        return gShowVideo;
    }

    /**
     * Sets whether video thumbnails are to be shown
     * @param value whether video thumbnails are to be shown
     */
    public void setShowVideo(boolean value) {
        if (gShowVideo != value) {
            gShowVideo = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Gets whether XML thumbnails are to be shown
     * @return whether XML thumbnails are to be shown
     */
    public boolean isShowXML() {
        return gShowXML;
    }

    /**
     * Sets whether XML thumbnails are to be shown
     * @param value whether XML thumbnails are to be shown
     */
    public void setShowXML(boolean value) {
        if (gShowXML != value) {
            gShowXML = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Gets whether Custom thumbnails are to be shown
     * @return whether Custom thumbnails are to be shown
     */
    public boolean isShowCustom() {
        return gShowCustom;
    }

    /**
     * Sets whether Custom thumbnails are to be shown
     * @param value whether Custom thumbnails are to be shown
     */
    public void setShowCustom(boolean value) {
        if (gShowCustom != value) {
            gShowCustom = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Sets the background image of the thumbnails
     * @param value the background image to use, if specified ready state is assumed
     */
    public void setBackgroundImage(ImageIcon value) {
        if (gBackgroundImage != value) {
            gBackgroundImage = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Gets the background image used for the thumbnails
     * @return the background image used for the thumbnails
     */
    public ImageIcon getBackgroundImage() {
        return gBackgroundImage;
    }

    /**
     * Sets the background image for the loading state
     * @param value the background image to use for the loading state
     */
    public void setLoadingImage(ImageIcon value) {
        if (gLoadingImage != value) {
            gLoadingImage = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Gets the background image used for the loading state
     * @return the background image used for the loading state
     */
    public ImageIcon getLoadingImage() {
        return gLoadingImage;
    }

    /**
     * Sets the background image for the error state
     * @param value the background image to use for the error state
     */
    public void setErrorImage(ImageIcon value) {
        if (gErrorImage != value) {
            gErrorImage = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Gets the background image used for the error state
     * @return the background image used for the error state
     */
    public ImageIcon getErrorImage() {
        return gErrorImage;
    }

    /**
     * Sets the button color
     * @param value button color
     */
    public void setButtonColor(Color value) {
        if (gButtonColor != value) {
            gButtonColor = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Gets the button color
     * @return the button color
     */
    public Color getButtonColor() {
        return gButtonColor;
    }

    /**
     * Sets the light button color
     * @param value light button color
     */
    public void setLightButtonColor(Color value) {
        if (gButtonColorLight != value) {
            gButtonColorLight = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Gets the light button color
     * @return the light button color
     */
    public Color getLightButtonColor() {
        return gButtonColorLight;
    }

    /**
     * Sets the Dark button color
     * @param value Dark button color
     */
    public void setDarkButtonColor(Color value) {
        if (gButtonColorDark != value) {
            gButtonColorDark = value;
            prepaint();
            repaint();
        }
    }

    /**
     * Gets the Dark button color
     * @return the Dark button color
     */
    public Color getDarkButtonColor() {
        return gButtonColorDark;
    }

    /**
     * Changes the scroll position of the rendered image
     * @param step amount of pixels the scroll position is changed with
     */
    public void scrollBy(int step) {
        // The offset is clamped to 0..gMaxOffset. For example, offset 30 with step -50 gives 0.
        int newValue = Math.min(getScrollLength(), Math.max(0, gOffset + step));
        if (gOffset != newValue) {
            gOffset = newValue;
            prepaint();
            ArrayList<Integer> thumbs = new ArrayList<Integer>();
            Rectangle visibleRect = new Rectangle(new Point(), getSize());
            for (GSMDThumbnail thumb : gImages) {
                Rectangle thumbRect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                if (visibleRect.contains(thumbRect))
                    thumbs.add(thumb.getIndex());
            }
            int[] stills = new int[thumbs.size()];
            for(int i = 0; i < stills.length; i++)
                stills[i] = thumbs.get(i);
            thumbs.clear();
            for (GSMDThumbnail thumb : gVideos) {
                Rectangle thumbRect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                if (visibleRect.contains(thumbRect))
                    thumbs.add(thumb.getIndex());
            }
            int[] videos = new int[thumbs.size()];
            for(int i = 0; i < videos.length; i++)
                videos[i] = thumbs.get(i);
            thumbs.clear();
            for (GSMDThumbnail thumb : gXMLs) {
                Rectangle thumbRect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                if (visibleRect.contains(thumbRect))
                    thumbs.add(thumb.getIndex());
            }
            int[] XMLs = new int[thumbs.size()];
            for(int i = 0; i < XMLs.length; i++)
                XMLs[i] = thumbs.get(i);
            thumbs.clear();
            for (GSMDThumbnail thumb : gCustoms) {
                Rectangle thumbRect = new Rectangle(thumb.getRenderedPosition(), thumb.getRenderedDimensions());
                if (visibleRect.contains(thumbRect))
                    thumbs.add(thumb.getIndex());
            }
            int[] Customs = new int[thumbs.size()];
            for(int i = 0; i < Customs.length; i++)
                Customs[i] = thumbs.get(i);
            thumbs.clear();
            // The visible sets come from positions laid out at the new offset, because prepaint
            // runs before this.
            notifyVisible(stills, videos, XMLs, Customs);
            if (gOffset <= 0)
                notifyScrollAtStart();
            else if (gOffset >= getScrollLength())
                notifyScrollAtEnd();
            repaint();
        }
    }

    /**
     * Returns the maximum scroll offset for the rendered image
     * @return the maximum scroll offset for the rendered image
     */
    public int getScrollLength() {
        // This is the value from the last prepaint, not recalculated here.
        return gMaxOffset;
    }

    /**
     * Returns whether or not the rendered image is at the start
     * @return true if rendered image is at the start
     */
    public boolean isScrollAtStart() {
        return gOffset <= 0;
    }

    /**
     * Returns whether or not the rendered image is at the end
     * @return true if rendered image is at the end
     */
    public boolean isScrollAtEnd() {
        return gOffset >= getScrollLength();
    }

    /**
     * Selects thumb above current thumb
     * @return true on success
     */
    public boolean selectUp() {
        for (int i = 0; i < gImages.length; i++)
            if (gSelectedThumb == gImages[i]) {
                // Moving up from the first thumb of a group wraps to the last thumb of another
                // group. The order tried depends on the current group, and the first one that
                // accepts wins.
                if (i == 0) {
                    if (selectCustom(gCustoms.length - 1))
                        notifyCustomClicked(gCustoms.length - 1);
                    else if (selectXML(gXMLs.length - 1))
                        notifyXMLClicked(gXMLs.length - 1);
                    else if (selectVideo(gVideos.length - 1))
                        notifyVideoClicked(gVideos.length - 1);
                    else
                        return false;
                    return true;
                }
                // The move is reported to listeners even when the selection returns false.
                boolean result = selectImage(i - 1);
                notifyStillClicked(i - 1);
                return result;
            }
        for (int i = 0; i < gVideos.length; i++)
            if (gSelectedThumb == gVideos[i]) {
                if (i == 0) {
                    if (selectImage(gImages.length - 1))
                        notifyStillClicked(gImages.length - 1);
                    else if (selectCustom(gCustoms.length - 1))
                        notifyCustomClicked(gCustoms.length - 1);
                    else if (selectXML(gXMLs.length - 1))
                        notifyXMLClicked(gXMLs.length - 1);
                    else
                        return false;
                    return true;
                }
                boolean result = selectVideo(i - 1);
                notifyVideoClicked(i - 1);
                return result;
            }
        for (int i = 0; i < gXMLs.length; i++)
            if (gSelectedThumb == gXMLs[i]) {
                if (i == 0) {
                    if (selectVideo(gVideos.length - 1))
                        notifyVideoClicked(gVideos.length - 1);
                    else if (selectImage(gImages.length - 1))
                        notifyStillClicked(gImages.length - 1);
                    else if (selectCustom(gCustoms.length - 1))
                        notifyCustomClicked(gCustoms.length - 1);
                    else
                        return false;
                    return true;
                }
                boolean result = selectXML(i - 1);
                notifyXMLClicked(i - 1);
                return result;
            }
        for (int i = 0; i < gCustoms.length; i++)
            if (gSelectedThumb == gCustoms[i]) {
                if (i == 0) {
                    if (selectXML(gXMLs.length - 1))
                        notifyXMLClicked(gXMLs.length - 1);
                    else if (selectVideo(gVideos.length - 1))
                        notifyVideoClicked(gVideos.length - 1);
                    else if (selectImage(gImages.length - 1))
                        notifyStillClicked(gImages.length - 1);
                    else
                        return false;
                    return true;
                }
                boolean result = selectCustom(i - 1);
                notifyCustomClicked(i - 1);
                return result;
            }
        // Nothing happens when no thumb is selected.
        return false;
    }

    /**
     * Selects thumb below current thumb
     * @return true on success
     */
    public boolean selectDown() {
        for (int i = 0; i < gImages.length; i++) {
            if (gSelectedThumb == gImages[i]) {
                // Moving down from the last thumb of a group goes to the first thumb of another
                // group, tried in a fixed order for each group.
                if (i == gImages.length - 1) {
                    if (selectVideo(0))
                        notifyVideoClicked(0);
                    else if (selectXML(0))
                        notifyXMLClicked(0);
                    else if (selectCustom(0))
                        notifyCustomClicked(0);
                    else
                        return false;
                    return true;
                }
                boolean result = selectImage(i + 1);
                notifyStillClicked(i + 1);
                return result;
            }
        }
        for (int i = 0; i < gVideos.length; i++)
            if (gSelectedThumb == gVideos[i]) {
                if (i == gVideos.length - 1) {
                    if (selectXML(0))
                        notifyXMLClicked(0);
                    else if (selectCustom(0))
                        notifyCustomClicked(0);
                    else if (selectImage(0))
                        notifyStillClicked(0);
                    else
                        return false;
                    return true;
                }
                boolean result = selectVideo(i + 1);
                notifyVideoClicked(i + 1);
                return result;
            }
        for (int i = 0; i < gXMLs.length; i++)
            if (gSelectedThumb == gXMLs[i]) {
                if (i == gXMLs.length - 1) {
                    if (selectCustom(0))
                        notifyCustomClicked(0);
                    else if (selectImage(0))
                        notifyStillClicked(0);
                    else if (selectVideo(0))
                        notifyVideoClicked(0);
                    else
                        return false;
                    return true;
                }
                boolean result = selectXML(i + 1);
                notifyXMLClicked(i + 1);
                return result;
            }
        for (int i = 0; i < gCustoms.length; i++)
            if (gSelectedThumb == gCustoms[i]) {
                if (i == gCustoms.length - 1) {
                    if (selectImage(0))
                        notifyStillClicked(0);
                    else if (selectVideo(0))
                        notifyVideoClicked(0);
                    else if (selectXML(0))
                        notifyXMLClicked(0);
                    else
                        return false;
                    return true;
                }
                boolean result = selectCustom(i + 1);
                notifyCustomClicked(i + 1);
                return result;
            }
        return false;
    }

    /**
     * Selects an image thumbnail, remembering the index if it is not available yet
     * @param index index of the image to select
     * @return whether or not a selection has been made
     */
    public boolean selectImage(int index) {
        // An out-of-range index is kept as a pending preference, to be applied when the source
        // next opens. In that case there is no repaint.
        if(index < 0 || index >= gImages.length) {
            gPreferredImageIndex = index;
            return false;
        } else {
            if(gSelectedThumb != gImages[index]) {
                gSelectedThumb = gImages[index];
                prepaint();
                repaint();
            }
            return true;
        }
    }

    /**
     * Selects a video thumbnail, remembering the index if it is not available yet
     * @param index index of the video to select
     * @return whether or not a selection has been made
     */
    public boolean selectVideo(int index) {
        // The video check uses the source's video count and the frame count of the index-th video's
        // JP2 (found from its start), not the length of gVideos.
        if(index < 0 || gSource == null || index >= gSource.getVideoCount() || gSource.getFrameCount(gSource.getJP2Index(gSource.getVideoStarts()[index]).x) <= 0) {
            gPreferredVideoIndex = index;
            return false;
        } else {
            if(gSelectedThumb != gVideos[index]) {
                gSelectedThumb = gVideos[index];
                prepaint();
                repaint();
            }
            return true;
        }
    }

    /**
     * Selects an XML thumbnail, remembering the index if it is not available yet
     * @param index index of the XML to select
     * @return whether or not a selection has been made
     */
    public boolean selectXML(int index) {
        if(index < 0 || index >= gXMLs.length) {
            gPreferredXMLIndex = index;
            return false;
        } else {
            if(gSelectedThumb != gXMLs[index]) {
                gSelectedThumb = gXMLs[index];
                prepaint();
                repaint();
            }
            return true;
        }
    }

    /**
     * Selects a custom thumbnail, remembering the index if it is not available yet
     * @param index index of the custom thumbnail file to select
     * @return whether or not a selection has been made
     */
    public boolean selectCustom(int index) {
        // A pending custom index is applied by the next addCustomThumbnail.
        if(index < 0 || index >= gCustoms.length) {
            gPreferredCustomIndex = index;
            return false;
        } else {
            if(gSelectedThumb != gCustoms[index]) {
                gSelectedThumb = gCustoms[index];
                prepaint();
                repaint();
            }
            return true;
        }
    }

    ///Listeners
    /**
     * Registers listener to list of current visible images changes
     * @param listener the listener to register
     * @return true on success
     */
    public boolean addThumbnailsListener(GSMDThumbnailsListener listener) {
        // Listeners are never registered twice. Registering a duplicate returns false.
        if (gListeners.contains(listener))
            return false;
        return gListeners.add(listener);
    }

    /**
     * Removes listener to list of current visible images changes
     * @param listener the listener to remove
     * @return true on success
     */
    public boolean removeThumbnailsListener(GSMDThumbnailsListener listener) {
        if(!gListeners.contains(listener))
            return false;
        return gListeners.remove(listener);
    }

    /**
     * Notifies listeners that a still was clicked
     * @param index index of the image clicked
     */
    public synchronized void notifyStillClicked(int index) {
        // Listeners are called in registration order on the caller's thread.
        for (GSMDThumbnailsListener listener : gListeners)
            listener.thumbnailsStillClicked(index);
    }

    /**
     * Notifies listeners that a video was clicked
     * @param index index of the video clicked
     */
    public synchronized void notifyVideoClicked(int index) {
        for (GSMDThumbnailsListener listener : gListeners)
            listener.thumbnailsVideoClicked(index);
    }

    /**
     * Notifies listeners that an XML thumbnail was clicked
     * @param index index of the XML thumbnail clicked
     */
    public synchronized void notifyXMLClicked(int index) {
        for (GSMDThumbnailsListener listener : gListeners)
            listener.thumbnailsXMLClicked(index);
    }

    /**
     * Notifies listeners that a custom thumbnail was clicked
     * @param index index of the custom thumbnail clicked
     */
    public synchronized void notifyCustomClicked(int index) {
        for (GSMDThumbnailsListener listener : gListeners)
            listener.thumbnailsCustomClicked(index);
    }

    /**
     * Notifies listeners of updated thumbnails
     * @param stills indices of the stills
     * @param videos indices of the videos
     * @param XMLs indices of the XML thumbnails
     * @param customs indices of the custom thumbnails
     */
    public synchronized void notifyUpdate(int[] stills, int[] videos, int[] XMLs, int[] customs) {
        for (GSMDThumbnailsListener listener : gListeners)
            listener.thumbnailsUpdate(stills, videos, XMLs, customs);
    }

    /**
     * Notifies listeners of the currently visible thumbnails
     * @param stills indices of the visible stills
     * @param videos indices of the visible videos
     * @param XMLs indices of the visible XML thumbnails
     * @param customs indices of the visible custom thumbnails
     */
    public synchronized void notifyVisible(int[] stills, int[] videos, int[] XMLs, int[] customs) {
        for (GSMDThumbnailsListener listener : gListeners)
            listener.thumbnailsVisible(stills, videos, XMLs, customs);
    }

    /**
     * Notifies listeners that the scroll position is at the start
     */
    public synchronized void notifyScrollAtStart() {
        for (GSMDThumbnailsListener listener : gListeners)
            listener.thumbnailsScrollAtStart();
    }

    /**
     * Notifies listeners that the scroll position is at the end
     */
    public synchronized void notifyScrollAtEnd() {
        for (GSMDThumbnailsListener listener : gListeners)
            listener.thumbnailsScrollAtEnd();
    }

    ///Methods
    /**
     * Gets the amount of rendered image thumbnails
     * @return the amount of rendered image thumbnails
     */
    public int getImageThumbnailCount() {
        return gImages.length;
    }

    /**
     * Returns the amount of rendered video thumbnails
     * @return the amount of rendered video thumbnails
     */
    public int getVideoThumbnailCount() {
        return gVideos.length;
    }

    /**
     * Gets the amount of rendered xml thumbnails
     * @return the amount of rendered xml thumbnails
     */
    public int getXMLThumbnailCount() {
        return gXMLs.length;
    }

    /**
     * Saves a thumbnail to a file
     * @param image image to save
     * @param file file to write to
     * @return whether image was saved successfully
     */
    @SuppressWarnings("empty-statement")
    private boolean saveThumbnailToFile(BufferedImage image, File file) {
        if(image == null)
            return false;
        File folder = file.getParentFile();
        // Missing parent folders are created first. If that fails, the method returns false
        // without writing.
        if(folder != null && !folder.exists())
            if(!folder.mkdirs())
                return false;
        // JPEG has no alpha, so the image is flattened onto an RGB canvas filled with red.
        // Transparent parts of the thumb come out red.
        BufferedImage tmp = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = tmp.createGraphics();
        g2d.setColor(Color.red);
        g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
        g2d.drawImage(image, 0, 0, null);
        try {
            // ImageIO.write returns false when it has no writer for the format. That result is
            // ignored here, and only an IOException counts as failure.
            ImageIO.write(tmp, "jpg", file);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Saves a thumbnail to a file
     * @param index index of the image to save
     * @param file file to write to
     * @return whether image was saved successfully
     */
    public boolean saveImageThumbnail(int index, File file) {
        // Fails when the index is out of range or the thumb is not ready yet, because getThumb is
        // then null.
        return index < 0 || index >= gImages.length ? false : saveThumbnailToFile(gImages[index].getThumb(), file);
    }

    /**
     * Saves a thumbnail to a file
     * @param index index of the video to save
     * @param file file to write to
     * @return whether image was saved successfully
     */
    public boolean saveVideoThumbnail(int index, File file) {
        return index < 0 || index >= gVideos.length ? false : saveThumbnailToFile(gVideos[index].getThumb(), file);
    }

    /**
     * Saves a thumbnail to a file
     * @param index index of the XML to save
     * @param file file to write to
     * @return whether image was saved successfully
     */
    public boolean saveXMLThumbnail(int index, File file) {
        return index < 0 || index >= gXMLs.length ? false : saveThumbnailToFile(gXMLs[index].getThumb(), file);
    }

    /**
     * Saves a thumbnail to a file
     * @param index index of the custom to save
     * @param file file to write to
     * @return whether image was saved successfully
     */
    public boolean saveCustomThumbnail(int index, File file) {
            return index < 0 || index >= gCustoms.length ? false : saveThumbnailToFile(gCustoms[index].getThumb(), file);
    }
}
