/*
 * Renders one image from a tiled source into a JPEG file and reports the outcome to a
 * GSMDRenderListener. The public render stores the request in the g* fields, picks a discard level
 * and calls the private render. The private render checks every needed tile, requests the ones
 * still missing and returns a percentage. While gWaiting is set, each tile or frame event from the
 * source runs it again, until it reaches 100, draws the tiles, writes the file and notifies the
 * listener. A source must be set with setSource and have reported sourceOpen before any tiles are
 * checked.
 */
package nl.dalletia.haarlemtools.jgsmedia.renderer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDOverlay;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSourceListener;

public class GSMDRenderer
    implements GSMDSourceListener {

    private GSMDSource gSource = null;
    /**
     * Set by sourceOpen and cleared by sourceFailed and sourceClose; while false, the private
     * render returns 0 without touching the source.
     */
    private boolean gSourceOpen = false;
    /**
     * Guards the private render against being entered again while it is running; a nested call
     * returns Integer.MIN_VALUE.
     */
    private boolean gRendering = false;
    /**
     * True from an accepted render request until it completes or is stopped; source events only
     * trigger a new render pass while this is set.
     */
    private boolean gWaiting = false;

    private int gIndex = 0;
    private boolean gFit = true;
    /**
     * Level 0 to 4 from getDiscardLevel; frame coordinates are divided by 2 to this power, so each
     * level halves the working resolution.
     */
    private int gDiscard = 0;
    private boolean gTonemap = false;
    private int gShift = 0;
    /**
     * Region to render, in level-0 image pixels; an empty frame forces fit mode.
     */
    private Rectangle gFrame = new Rectangle();
    /**
     * Output size in pixels; 0 x 0 means the native image size at discard level 0.
     */
    private Dimension gSize = new Dimension();
    private Color gBackground = Color.white;
    private File gTempFile = null;
    /**
     * Holds one of the ERROR_* codes; notifyRenderDone reports failure whenever it is not
     * ERROR_NONE, and gError carries the matching exception.
     */
    private int gErrorType = 0;
    private Exception gError = null;
    private GSMDRenderListener gListener = null;
    private GSMDOverlay gOverlay = null;

    public final static int ERROR_NONE = 0;
    public final static int ERROR_OUTOFMEMORY = 1;
    public final static int ERROR_IO = 2;
    public final static int ERROR_INVALIDFILE = 3;

    public GSMDSource getSource() {
        return gSource;
    }

    public void setSource(GSMDSource value) {
        // Comparing with the current source first means re-setting the same source does not
        // register this listener twice.
        if (gSource != value) {
            if (gSource != null) {
                gSource.removeSourceListener(this);
            }
            gSource = value;
            if (gSource != null) {
                gSource.addSourceListener(this);
            }
        }
    }

    public boolean isRendering() {
        return gRendering;
    }

    /**
     * Compares the image's level-0 size with the output size; with no source the empty Dimension
     * gives ratios of 0 and so level 0.
     */
    private int getFitDiscardLevel(int index, Dimension size) {
        GSMDSource src = getSource();
        Dimension dims = (src == null) ? new Dimension() : src.getDimensions(index, 0);
        return getDiscardLevel(dims, size);
    }

    /**
     * Maps how much larger the source is than the target to a level. Example: dims 4000 x 3000 and
     * size 800 x 600 give ratios 5 and 5, so z = 5 falls in (3, 6] and the result is 2.
     */
    private int getDiscardLevel(Dimension dims, Dimension size) {
        int res = 0;
        double x = 1.0, y = 1.0, z;
        try {
            // A zero target width or height leaves that ratio at 1.0 instead of dividing by zero.
            if (size.width != 0) {
                x = (double)dims.width / size.width;
            }
            if (size.height != 0) {
                y = (double)dims.height / size.height;
            }
            // The larger ratio decides, so the chosen level never shrinks the image below the
            // target on either axis by more than its band allows.
            z = Math.max(x, y);
            if (z <= 1.5) {
                res = 0;
            }
            if ((z > 1.5) && (z <= 3.0)) {
                res = 1;
            }
            if ((z > 3.0) && (z <= 6.0)) {
                res = 2;
            }
            if ((z > 6.0) && (z <= 12.0)) {
                res = 3;
            }
            if (z > 12.0) {
                res = 4;
            }
        } catch (Exception e) {
            // Any failure, such as a null Dimension, falls back to full resolution.
            res = 0;
        }
        return res;
    }

    /**
     * Covers every tile of the image at the given level; with no source the result is an empty
     * rectangle, so no tiles are checked.
     */
    private Rectangle getAllTiles(int index, int discardLevel) {
        if (gSource == null) {
            return new Rectangle();
        }
        int tileWidth = gSource.getTileWidth();
        int tileHeight = gSource.getTileHeight();
        Dimension imageDims = gSource.getDimensions(index, discardLevel);
        return getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height);
    }

    private Rectangle getAllTiles(int tileWidth, int tileHeight, int imageWidth, int imageHeight) {
        int tilesLeft = 0;
        int tilesTop = 0;
        // Rounds up so a partial last column or row still gets a tile. Example: width 1000 with
        // 256-pixel tiles gives ceil(3.9) = 4 columns.
        int tilesRight = (int)Math.ceil((double)imageWidth / (double)tileWidth);
        int tilesBottom = (int)Math.ceil((double)imageHeight / (double)tileHeight);
        return new Rectangle(0, 0, tilesRight - 0, tilesBottom - 0);
    }

    private Rectangle getVisibleTiles(
        int tileWidth,
        int tileHeight,
        int viewerLeft,
        int viewerTop,
        int viewerRight,
        int viewerBottom
    ) {
        // The left and top edges round down and the right and bottom edges round up, so partly
        // visible tiles are included. Example: viewer 300 to 700 with 256-pixel tiles gives x = 1
        // and width ceil(2.73) - 1 = 2.
        int tilesLeft = viewerLeft / tileWidth;
        int tilesTop = viewerTop / tileHeight;
        int tilesRight = (int)Math.ceil((double)viewerRight / (double)tileWidth);
        int tilesBottom = (int)Math.ceil((double)viewerBottom / (double)tileHeight);
        return (new Rectangle(tilesLeft, tilesTop, tilesRight - tilesLeft, tilesBottom - tilesTop));
    }

    /**
     * Starts a render and returns at once; the result arrives through the listener, either now if
     * all tiles are ready or after later source events.
     */
    public void render(
        File tempFile,
        int index,
        boolean fit,
        int discard,
        boolean tonemap,
        int shift,
        Rectangle frame,
        Dimension size,
        Color background,
        GSMDRenderListener listener
    ) {
        int progress;
        // A request still waiting is ended first and reported to its listener, since gListener is
        // replaced on the next line.
        if (gWaiting) {
            gWaiting = false;
            if (!gRendering) {
                notifyRenderDone();
            }
        }
        gListener = listener;
        // validate parameters
        if (tempFile == null) {
            // A null file is reported to the new listener as renderFailed with code 3, the
            // ERROR_INVALIDFILE value.
            gError = new NullPointerException("File cannot be null");
            gErrorType = 3;
            notifyRenderDone();
            return;
        }
        // A 0 x 0 size always renders at discard level 0, whatever the other arguments say.
        boolean fullsize = (size.width == 0 && size.height == 0);
        // initialize
        gTempFile = tempFile;
        gIndex = index;
        // The frame object is kept, not copied, and every later render pass reads it again.
        gFrame = frame;
        // Fit mode is forced when the frame is empty, because there is no region to zoom into.
        gFit = (frame.isEmpty()) ? true : fit;
        // Fit mode compares the whole image with the output size; otherwise only the frame's size
        // is compared, so a small frame keeps a finer level.
        gDiscard = fullsize ? 0 : (fit) ? getFitDiscardLevel(index, size)
                : getDiscardLevel(frame.getSize(), size);
        gTonemap = tonemap;
        // Shift is dropped when tonemapping, so tile lookups and requests use shift 0.
        gShift = tonemap ? 0 : shift;
        // Set before the first pass so that tile events arriving during or after it can trigger
        // the next pass.
        gWaiting = true;
        gSize = size;
        gBackground = background;
        // start rendering
        progress = render();
        // Below 100 the request stays pending; 0 from an unopened source is also reported as
        // progress.
        if (progress >= 100) {
            gWaiting = false;
            notifyRenderDone();
        } else {
            notifyRenderProgress(progress, 100);
        }
    }
    
    /**
     * Only a pending request that is not mid-pass is reported as failed; clearing gWaiting alone
     * makes later source events ignore it.
     */
    public void stopRender() {
        if (gWaiting) {
            gWaiting = false;
            if (!gRendering) {
                gError = new IOException("render stopped before completion");
                gErrorType = ERROR_IO;
                notifyRenderDone();
            }
        }
    }

    /**
     * Returns a completion percentage; the image is drawn and written only in the pass where every
     * tile counts as done.
     */
    private int render() {
        if (gRendering) {
            return Integer.MIN_VALUE;
        }
        if (!gSourceOpen) {
            return 0;
        }
        gRendering = true;
        gError = null;
        gErrorType = ERROR_NONE;
        int tileWidth = gSource.getTileWidth();
        int tileHeight = gSource.getTileHeight();
        Dimension imageDims = gSource.getDimensions(gIndex, gDiscard);
        Dimension fullImageDims = gSource.getDimensions(gIndex, 0);
        int fulldbheight = gSource.getDatabarHeight(gIndex, 0);
        // Converts the level-0 frame to coordinates at the chosen level. Example: discard 2
        // divides by 4, so frame x 1000 becomes 250.
        double pw2disc = GSMDHMath.pow(2.0, gDiscard);
        int viewerLeft = (int)Math.floor((double)gFrame.x / pw2disc);
        int viewerTop = (int)Math.floor((double)gFrame.y / pw2disc);
        int viewerRight = (int)Math.floor((double)(gFrame.x + gFrame.width) / pw2disc);
        int viewerBottom = (int)Math.floor((double)(gFrame.y + gFrame.height) / pw2disc);
        Rectangle tileRect = gFit ? getAllTiles(gIndex, gDiscard)
                : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop, viewerRight,
                        viewerBottom);
        // Progress is measured against the tile count of this rectangle, so the fit and viewport
        // cases count different sets.
        int tileCount = tileRect.width * tileRect.height;
        int tilesDone = 0;
        BufferedImage tile;
        // Tile statuses other than the ones listed are neither counted nor requested, so the pass
        // stays below 100 until a later event re-runs it.
        for (int y = tileRect.y; y < tileRect.y + tileRect.height; y++) {
            for (int x = tileRect.x; x < tileRect.x + tileRect.width; x++) {
                // statuses -1, 0 and 4 count as done; status 1 still has to be requested
                switch (gSource.getTileStatus(gIndex, gDiscard, gShift, gTonemap, x, y)) {
                    case -1:
                    case 0:
                    case 4:
                        tilesDone++;
                        break;
                    case 1:
                        gSource.requestTile(gIndex, gDiscard, gShift, gTonemap, x, y, true);
                }
            }
        }
        // Also true when there are no tiles, which yields a background-only image.
        if (tilesDone >= tileCount) {
            BufferedImage image;
            boolean fullsize = (gSize.width == 0 && gSize.height == 0);
            int imageWidth = fullsize ? imageDims.width : gSize.width;
            int imageHeight = fullsize ? imageDims.height : gSize.height;
            double scale;
            int drawingLeft, drawingTop, drawingWidth, drawingHeight, offsetX, offsetY, tileX, tileY;
            try {
                // A zero or negative size makes the constructor throw IllegalArgumentException;
                // either failure ends the request, since 100 makes the caller notify renderFailed.
                image = new BufferedImage(
                    imageWidth,
                    imageHeight,
                    BufferedImage.TYPE_INT_RGB
                );
            } catch (IllegalArgumentException ex) {
                gWaiting = false;
                gRendering = false;
                gError = new IOException(ex.getLocalizedMessage());
                gErrorType = ERROR_INVALIDFILE;
                return 100;
            } catch (OutOfMemoryError ex) {
                gWaiting = false;
                gRendering = false;
                gError = new IOException(ex.getLocalizedMessage());
                gErrorType = ERROR_OUTOFMEMORY;
                return 100;
            }
            // The background fill also shows through around the centered drawing area and under
            // tiles that do not cover it.
            Graphics2D g2d = image.createGraphics();
            g2d.setColor(gBackground);
            g2d.fillRect(0, 0, imageWidth, imageHeight);
            // set up the clip rectangle; also compute sub-image positions when fitting image
            if (gFit) {
                double scaleX = (double)imageWidth / (double)imageDims.width;
                double scaleY = (double)imageHeight / (double)imageDims.height;
                // The smaller scale keeps the aspect ratio. Example: level image 2000 x 1000 into
                // 800 x 600 gives scale 0.4, a drawn area of 800 x 400, drawingTop 100 and offsetY
                // -100, so row 0 starts at y = 100.
                scale = Math.min(scaleX, scaleY);
                tileWidth = (int)Math.ceil(tileWidth * scale);
                tileHeight = (int)Math.ceil(tileHeight * scale);
                // Whatever the scaled image leaves over is split evenly, centering it; the drawing
                // size then takes off both margins.
                drawingLeft = (int)Math.floor(((double)imageWidth - (double)imageDims.width * scale) / 2);
                drawingTop = (int)Math.floor(((double)imageHeight - (double)imageDims.height * scale) / 2);
                drawingWidth = imageWidth - 2 * drawingLeft;
                drawingHeight = imageHeight - 2 * drawingTop;
                offsetX = -drawingLeft;
                offsetY = -drawingTop;
            } else {
                // Here the scale maps the visible span, not the whole image, onto the output.
                double scaleX = (double)imageWidth / (double)(viewerRight - viewerLeft);
                double scaleY = (double)imageHeight / (double)(viewerBottom - viewerTop);
                scale = Math.min(scaleX, scaleY);
                viewerLeft = (int)Math.floor((double)viewerLeft * scale);
                viewerTop = (int)Math.floor((double)viewerTop * scale);
                viewerRight = (int)Math.ceil((double)viewerRight * scale);
                viewerBottom = (int)Math.ceil((double)viewerBottom * scale);
                // Tile sizes are scaled before the offsets below use them, so offsets and tile
                // steps are both in output pixels.
                tileWidth = (int)Math.ceil(tileWidth * scale);
                tileHeight = (int)Math.ceil(tileHeight * scale);
                drawingLeft = (imageWidth > (viewerRight - viewerLeft))
                    ? (int)Math.floor(((double)imageWidth - (double)(viewerRight - viewerLeft)) / 2.0)
                    : 0;
                drawingTop = (imageHeight > (viewerBottom - viewerTop))
                    ? (int)Math.floor(((double)imageHeight - (double)(viewerBottom - viewerTop)) / 2.0)
                    : 0;
                drawingWidth = imageWidth - 2 * drawingLeft;
                drawingHeight = imageHeight - 2 * drawingTop;
                // The offset is how far the viewer's left edge lies inside the first tile, minus
                // the margin, so the viewer's left edge lands at drawingLeft.
                offsetX = viewerLeft - tileRect.x * tileWidth;
                offsetX -= drawingLeft;
                offsetY = viewerTop - tileRect.y * tileHeight;
                offsetY -= drawingTop;
            }
            // The clip keeps tile parts outside the visible region, and the partial tiles at its
            // edges, from drawing over the margins.
            g2d.setClip(drawingLeft, drawingTop, drawingWidth, drawingHeight);

            for (int y = tileRect.y; y < tileRect.y + tileRect.height; y++) {
                for (int x = tileRect.x; x < tileRect.x + tileRect.width; x++) {
                    // Tiles step by the rounded-up scaled size from the origin set by the offsets.
                    tileX = -offsetX + (x - tileRect.x) * tileWidth;
                    tileY = -offsetY + (y - tileRect.y) * tileHeight;
                    // Status is read again here; only tiles with status 4 are fetched, all others
                    // are drawn as missing.
                    if (gSource.getTileStatus(gIndex, gDiscard, gShift, gTonemap, x, y) == 4) {
                        try {
                            tile = gSource.getTile(gIndex, gDiscard, gShift, gTonemap, x, y, true);
                        } catch (OutOfMemoryError ex) {
                            gWaiting = false;
                            gRendering = false;
                            gError = new IOException(ex.getLocalizedMessage());
                            gErrorType = ERROR_OUTOFMEMORY;
                            return 100;
                        }
                    } else {
                        tile = null;
                    }
                    // A missing tile does not stop the pass: it is drawn as a gradient and the
                    // error code is set, so the file is still written but the listener receives
                    // renderFailed.
                    if (tile == null) {
                        // draw low-contrast gradient to indicate missing tile
                        g2d.setPaint(
                            new GradientPaint(
                                (float)tileX,
                                (float)tileY,
                                new Color(0, 0, 0, Math.round(33.5f)),
                                (float)(tileX + tileWidth),
                                (float)(tileY + tileHeight),
                                new Color(0, 0, 0, Math.round(50.25f))
                            )
                        );
                        g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                        gError = new NullPointerException("image tile unavailable");
                        gErrorType = ERROR_IO;
                    } else {
                        // Each tile is drawn at its own size times the scale, rounded up, so
                        // narrower edge tiles stay in proportion.
                        g2d.drawImage(
                            tile,
                            tileX,
                            tileY,
                            (int)Math.ceil((double)tile.getWidth() * scale),
                            (int)Math.ceil((double)tile.getHeight() * scale),
                            null
                        );
                    }
                }
            }
            // metadata overlay
            Point JP2Index = gSource.getJP2Index(gIndex);
            // The overlay gets the level-0 image size and databar height together with the drawing
            // rectangle, so it can place itself over the centered image.
            if ((gOverlay != null) && (JP2Index.y >= 0)) {
                gOverlay.paintOverlay(
                    g2d,
                    gIndex,
                    gDiscard,
                    gFit,
                    0.5,
                    0.5,
                    fullImageDims.width,
                    fullImageDims.height,
                    fulldbheight,
                    drawingLeft,
                    drawingTop,
                    drawingWidth,
                    drawingHeight
                );
            }

            // write to file once no tiles are pending
            try {
                // The file is written only after all tiles counted as done, in the same pass that
                // drew them.
                ImageIO.write(
                    image,
                    "jpg",
                    gTempFile
                );
            } catch (IOException ex) {
                // A write failure is kept as ERROR_IO, so the caller then reports renderFailed
                // instead of renderReady.
                gError = ex;
                gErrorType = ERROR_IO;
            }
        }
        gRendering = false;
        // Percentage of tiles done, rounded. Example: 9 of 12 gives round(75.0) = 75; no tiles
        // counts as complete.
        return (tileCount == 0) ? 100 : (int)Math.round((100.0 / (double)tileCount) * (double)tilesDone);
    }

    /**
     * Only records that the source is open; the next tile or frame event starts the checks.
     */
    public void sourceOpen(
        int warning,
        int at
    ) {
        gSourceOpen = true;
    }

    /**
     * After a failure render passes return 0 until the source reports open again.
     */
    public void sourceFailed(
        int error,
        int at
    ) {
        gSourceOpen = false;
    }

    public void sourceTileRenderStart() {
        ;
    }

    /**
     * Negative positions, such as the Integer.MIN_VALUE of a nested pass, are dropped and larger
     * ones are capped at 100.
     */
    private synchronized void notifyRenderProgress(
        int pos,
        int max
    ) {
        if (gListener != null) {
            if (pos >= 0) {
                gListener.renderProgress(Math.min(100, pos), max);
            }
        }
    }
    
    private synchronized void notifyRenderDone() {
        if (gListener != null) {
            // The outcome is decided only by the error code, so any error set during a pass,
            // including a missing tile, turns the result into renderFailed.
            if (gErrorType == ERROR_NONE) {
                gListener.renderReady(gTempFile);
            } else {
                gListener.renderFailed();
            }
        }
    }

    public int getIndex() {
        return gIndex;
    }

    public boolean isFit() {
        return gFit;
    }

    public int getDiscard() {
        return gDiscard;
    }

    public boolean isTonemap() {
        return gTonemap;
    }

    public int getShift() {
        return gShift;
    }

    /**
     * Returns the same object given to render.
     */
    public Rectangle getFrame() {
        return gFrame;
    }

    public Dimension getSize() {
        return gSize;
    }

    public Color getBackground() {
        return gBackground;
    }

    public File getTempFile() {
        return gTempFile;
    }

    /**
     * Read after renderFailed to see which ERROR_* case applied; getError gives the exception.
     */
    public int getErrorType() {
        return gErrorType;
    }

    public Exception getError() {
        return gError;
    }

    public GSMDRenderListener getListener() {
        return gListener;
    }

    public GSMDOverlay getOverlay() {
        return gOverlay;
    }

    /**
     * Takes effect on the next pass that draws the image.
     */
    public void setOverlay(GSMDOverlay value) {
        gOverlay = value;
    }

    public void sourceTileReady(
        int JP2Index,
        int index,
        int discardLevel,
        int shiftLevel,
        boolean tonemap,
        int left,
        int top
    ) {
        // Each ready tile triggers a full pass, which re-checks every tile and either finishes or
        // reports progress.
        if (gWaiting) {
            int progress = render();
            if (progress >= 100) {
                gWaiting = false;
                notifyRenderDone();
            } else {
                notifyRenderProgress(progress, 100);
            }
        }
    }

    public void sourceTileFailed(
        int error,
        int at,
        int JP2Index,
        int index,
        int discardLevel,
        int shiftLevel,
        boolean tonemap,
        int left,
        int top
    ) {
        // A failed tile also re-runs the pass, so its new status is counted or it keeps the
        // request pending.
        if (gWaiting) {
            int progress = render();
            if (progress >= 100) {
                gWaiting = false;
                notifyRenderDone();
            } else {
                notifyRenderProgress(progress, 100);
            }
        }
    }

    public void sourceTileRenderStop() {
        // Stopping tile rendering runs one more pass, so whatever state the tiles are in is
        // reported.
        if (gWaiting) {
            int progress = render();
            if (progress >= 100) {
                gWaiting = false;
                notifyRenderDone();
            } else {
                notifyRenderProgress(progress, 100);
            }
        }
    }

    public void sourceDatabarPositionUpdated(int oldValue, int newValue) {
        ;
    }

    public void sourceClose() {
        // Later passes return 0 until the source reports open again.
        gSourceOpen = false;
    }

    public void sourceFrameRenderStart() {
        ;
    }

    public void sourceFrameReady(
        int JP2Index,
        int index,
        int discardLevel,
        int shiftLevel,
        boolean tonemap,
        int left,
        int top
    ) {
        // Frame events drive the same pass as tile events, so either kind can complete a pending
        // request.
        if (gWaiting) {
            int progress = render();
            if (progress >= 100) {
                gWaiting = false;
                notifyRenderDone();
            } else {
                notifyRenderProgress(progress, 100);
            }
        }
    }

    public void sourceFrameFailed(
        int error,
        int at,
        int JP2Index,
        int index,
        int discardLevel,
        int shiftLevel,
        boolean tonemap,
        int left,
        int top
    ) {
        // Handled like a frame that is ready: the pass re-checks tile statuses.
        if (gWaiting) {
            int progress = render();
            if (progress >= 100) {
                gWaiting = false;
                notifyRenderDone();
            } else {
                notifyRenderProgress(progress, 100);
            }
        }
    }

    public void sourceFrameRenderStop() {
        // Gives a pending request one last check when frame rendering stops.
        if (gWaiting) {
            int progress = render();
            if (progress >= 100) {
                gWaiting = false;
                notifyRenderDone();
            } else {
                notifyRenderProgress(progress, 100);
            }
        }
    }
}
