/*
 * A lightweight AWT component that shows one image or one video frame from a tiled GSMDSource. It
 * fetches tiles at a chosen discard level, shift level and tonemap flag, and keeps them in two
 * point-keyed caches: one for the image and one for an optional databar drawn beneath it. Setters,
 * mouse handlers, source events and the playback thread mostly follow one sequence: record a cache
 * invalidation, run prepaint to collect and request tiles, then repaint, whose paint pass draws
 * cached tiles, placeholders or best-effort fallbacks into a double buffer. The gUpdating and
 * gPreparing flags make prepaint, paint and repaint defer themselves and record gNeedsUpdate or
 * gNeedsRepaint, which are replayed later. Video playback runs on its own thread, and listener and
 * linked-viewer updates are queued on the event dispatch thread.
 */
package nl.dalletia.haarlemtools.jgsmedia.viewer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDPointComparator;

/**
 * As a GSMDSourceListener it receives open, failure, render and tile-ready events from the source
 * it is registered with. As a GSMDViewer it exposes the control surface that other code and linked
 * viewers drive.
 */
public class GSMDBasicViewer extends Component implements GSMDSourceListener, GSMDViewer {

    /**
     * Tile and frame provider. Null is accepted throughout: paint then draws only the background
     * and icon, and the index getters return the raw stored values.
     */
    private GSMDSource gSource = null;
    /**
     * Image index stored by setIndex, clamped to the source's total image count; the getters pass
     * it through cropIndex before returning it.
     */
    private int gIndex = 0;
    /**
     * Index of the image drawn as a databar under the current image, or Integer.MIN_VALUE for
     * none. setIndex sets it, and it is ignored while video is showing.
     */
    private int gDatabarIndex = Integer.MIN_VALUE;
    /**
     * Enables databar detection in setIndex; when false, each index change resets gDatabarIndex to
     * Integer.MIN_VALUE.
     */
    private boolean g201402SeparateDatabar = false;
    /**
     * Counts videos only, meaning source entries with a positive frame count;
     * getJP2IndexFromVideoIndex turns it into a source entry index.
     */
    private int gVideoIndex = 0;
    /**
     * Zero-based frame within the current video; getCurrentIndex encodes it for the source as the
     * negative index -(videoStart + frame + 1).
     */
    private int gFrameIndex = 0;
    /**
     * Extra milliseconds the playback loop sleeps per frame for entries after 0. The loop
     * overwrites it with 1000 / fps when the source reports an auxiliary frame rate; for example,
     * 25 fps gives 40 ms.
     */
    private int gAdditionalWait = 0;
    /**
     * Auxiliary frame rate read from the source at the start of each playback run; 0 leaves
     * gAdditionalWait as set through setAdditionalWait.
     */
    private int gAuxvideoFps = 0;

    @Override
    public int getAdditionalWait() {
        return gAdditionalWait;
    }

    @Override
    public void setAdditionalWait(int additionalWait) {
        this.gAdditionalWait = additionalWait;
    }
    /**
     * Requested resolution level, kept within 0..4 by setZoom. The level actually used is the
     * larger of this and gDiscardLimit. getVisibleArea treats each level as a factor of two in
     * image pixels per screen pixel.
     */
    private int gDiscardLevel = 2;
    /**
     * Lower bound on the applied level, set by setZoomLimit. A zoom request below it is still
     * stored in gDiscardLevel, but rendering uses the limit.
     */
    private int gDiscardLimit = 0;
    /**
     * Shift level passed with each tile request, kept within 0..4 by setShift. Changing it or
     * gTonemap invalidates cached tiles without clearing them, so the old tiles stay on screen
     * while new ones render.
     */
    private int gShiftLevel = 0;
    private boolean gTonemap = false;
    /**
     * Viewport centre as a fraction of the image, with the databar height included vertically; the
     * mouse handlers keep it within 0..1, and 0.5, 0.5 is the middle.
     */
    private double gCenterX = 0.5;
    private double gCenterY = 0.5;
    /**
     * Icons drawn centred behind the tiles. The error and loading icons fall back to this one when
     * they are null.
     */
    private ImageIcon gBackgroundImage = null;
    private ImageIcon gLoadingImage = null;
    private ImageIcon gErrorImage = null;
    /**
     * True after an open, a render-start event or a databar move, and while it is true paint shows
     * the loading icon. Render-stop events, failures, a close and empty image dimensions clear it.
     */
    private boolean gOpening = false;
    /**
     * Last press or drag point, used as the origin of the next drag delta.
     */
    private Point gMousePosition = new Point();
    /**
     * Tiles of the current image keyed by tile column and row and ordered by JGSMDPointComparator.
     * Entries that a prepaint or paint pass does not mark as used are removed at the end of that
     * pass.
     */
    private TreeMap<Point, GSMDCachedTile> gCachedTiles = new TreeMap<Point, GSMDCachedTile>(new JGSMDPointComparator());
    /**
     * The same kind of cache for the databar image, keyed by the databar's own tile grid.
     */
    private TreeMap<Point, GSMDCachedTile> gCachedDBTiles = new TreeMap<Point, GSMDCachedTile>(new JGSMDPointComparator());
    /**
     * Set on each press and cleared by a large drag; mouseClicked zooms only while it is set.
     */
    private boolean gMouseClicked = false;
    /**
     * Selects between image mode and video mode. When true, getCurrentIndex returns the negative
     * frame index and the databar is not drawn.
     */
    private boolean gVideoShowing = false;
    private GSMDVideoPlaybackController gVideoPlaybackController = new GSMDVideoPlaybackController();
    /**
     * Makes isPlaying report true while video is shown, even if the playback thread has stopped.
     */
    private boolean gVideoOnHold = false;
    /**
     * Listeners reached through the notify methods; addViewerListener refuses a listener already
     * present.
     */
    private final ArrayList<GSMDViewerListener> gListeners = new ArrayList<GSMDViewerListener>();
    /**
     * Consumed and reset to 0 by the next prepaint or paint. Invalidation keeps tiles drawable but
     * queues them for replacement, while clearing drops them at once.
     */
    private byte gInvalidateCache = 0; // 0: don't invalidate // 1: invalidate // 2: clear
    /**
     * Fit mode scales the whole image plus databar into the component and derives the discard
     * level from getFitDiscardLevel; dragging is ignored while it is on.
     */
    private boolean gFit = false;
    /**
     * Component size and index for which the fit level was last computed. prepaint and
     * verifyComplete recompute the level when any of them differ, and the initial -1 and MIN_VALUE
     * values force the first computation.
     */
    private int gFittedWidth = -1;
    private int gFittedHeight = -1;
    private int gFittedIndex = Integer.MIN_VALUE;
    /**
     * When false, paint draws the background and icon but no tiles.
     */
    private boolean gImageVisible = true;
    /**
     * When false, the click, press and drag handlers return at once.
     */
    private boolean gMouseActive = true;

    /**
     * Sleeps for the given time, ignoring interruptions.
     */
    private static void sleepWithoutAnnoyingWarningFromNetbeans(long pDelay) {
        // Playback is ended through the gPause and gStop flags rather than thread interrupts, so
        // an interrupt here only cuts one sleep short.
        try {
            Thread.sleep(pDelay);
        } catch (InterruptedException ex) {
        }
    }
    /**
     * Set between beginUpdate and endUpdate. While it is set, prepaint and repaint only record
     * gNeedsUpdate or gNeedsRepaint.
     */
    private boolean gUpdating = false;
    /**
     * Set while a prepaint or paint pass runs, so a call that arrives during the pass is recorded
     * instead of run.
     */
    private boolean gPreparing = false;
    private boolean gNeedsUpdate = false;
    private boolean gNeedsRepaint = false;
    /**
     * Viewers that mirror this one's source, index or frame, shift and tonemap through
     * updateLinkedViewer.
     */
    private final ArrayList<GSMDViewer> gLinkedViewers = new ArrayList<GSMDViewer>();
    /**
     * Offscreen image that paint draws into before copying it to the target Graphics. It is
     * re-created on a size change and shown unchanged when a paint is deferred.
     */
    private Image gDoubleBuffer = null;

    @Override
    public HashMap<String, Point> getPolygon() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ArrayList<HashMap<String, Point>> getPolygonList() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * One cached tile image plus the effort it was produced at: 0 for a complete tile taken with
     * getTile, otherwise the effort reported by a best-effort tile. The flags drive replacement
     * and eviction: an invalid tile is replaced at the next chance, and a tile still unused at the
     * end of a pass is dropped.
     */
    class GSMDCachedTile {

        /**
         * Cleared by markUsed for each tile a pass needs. prepaint and paint first mark each entry
         * unused, then remove those still unused after their loops.
         */
        private boolean gUnused = false;
        /**
         * An invalid tile is still drawn, but it is queued for a best-effort fetch and replaced
         * when the full tile is ready.
         */
        private boolean gInvalid = false;
        private final int gEffort;
        private final BufferedImage gImage;

        public GSMDCachedTile(BufferedImage pImage, int pEffort) {
            gImage = pImage;
            gEffort = pEffort;
        }

        public BufferedImage getImage() {
            return gImage;
        }

        public void invalidate() {
            gInvalid = true;
        }

        public boolean isInvalid() {
            return gInvalid;
        }

        public void markUsed() {
            gUnused = false;
        }

        public void markUnused() {
            gUnused = true;
        }

        public boolean isUnused() {
            return gUnused;
        }

        public int getEffort() {
            return gEffort;
        }
    }

    /**
     * Maps a video index to a source entry by counting entries with a positive frame count.
     * Example: counts {0, 5, 0, 3} and video 1: at i=1 foundIndex becomes 0, at i=3 it becomes 1,
     * so 3 is returned. Without a source, or when the index is not reached, it returns the last
     * entry index, or 0 for no entries.
     */
    private int getJP2IndexFromVideoIndex(final int pVideoIndex) {
        int[] frameCount = gSource == null ? new int[0] : gSource.getFrameCounts();
        int foundIndex = -1;
        for (int i = 0; i < frameCount.length; i++) {
            if (frameCount[i] > 0) {
                foundIndex++;
            }
            if (foundIndex >= pVideoIndex) {
                return i;
            }
        }
        return Math.max(0, frameCount.length - 1);
    }

    /**
     * Takes a frame index in the negative form -(n + 1) and finds the video holding absolute frame
     * n by walking cumulative frame counts. Example: counts {5, 0, 3} and pFrameIndex -7 give n =
     * 6; entry 0 spans 0..4, entry 1 spans nothing and entry 2 spans 5..7, so video 1 is returned.
     * Past the end it returns the last video counted, or 0.
     */
    private int getVideoIndexFromFrameIndex(int pFrameIndex) {
        int absFrameIndex = Math.abs(pFrameIndex) - 1;
        int[] frameCount = gSource == null ? new int[0] : gSource.getFrameCounts();
        int foundIndex = -1;
        int frameOffset = 0;
        for (int i = 0; i < frameCount.length; i++) {
            if (frameCount[i] > 0) {
                foundIndex++;
            }
            if (absFrameIndex >= frameOffset && absFrameIndex < frameOffset + frameCount[i]) {
                return foundIndex;
            }
            frameOffset += frameCount[i];
        }
        return Math.max(0, foundIndex);
    }

    /**
     * Run on a new thread by play. It advances frames until it is paused or stopped, reaches the
     * end, or finds no more frames coming, and it waits for the source to render more when
     * playback catches up. gPause and gStop are requests polled by the loop; gStopped tells
     * whether run is active, and play, pause and stop wait on it.
     */
    class GSMDVideoPlaybackController implements Runnable {

        private boolean gPause = false;
        private boolean gStop = false;
        /**
         * Starts true so the first play launches a thread; run clears it on entry and sets it
         * again on exit.
         */
        private boolean gStopped = true;
        private boolean gRepeat = false;

        @Override
        public void run() {
            // Without a source run returns at once and gStopped stays true, so play's wait loop
            // times out and play returns false.
            if (gSource == null) {
                return;
            }
            gStopped = false;
            // pStartCalTime anchors the render-speed estimate; pPrevCalTime marks the previous
            // step so pPos advances by real elapsed time.
            Calendar pStartCalTime = Calendar.getInstance();
            Calendar pPrevCalTime = pStartCalTime;
            notifyVideoPlay();
            int index = gFrameIndex;
            int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
            final int frameCount = gSource.getFrameCount(JP2Index);
            // Discard, shift and tonemap values are read once per run. setZoom, setShift and
            // setTonemap pause playback before they change them.
            int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
            // Frames already rendered at this level. Playback runs without buffering checks until
            // the index reaches this count, and the starting value is the baseline for the
            // render-speed estimate.
            final int startRenderedFrameCount = gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap);
            int renderedFrameCount = startRenderedFrameCount;
            // pStartPos and pFramePos are the source positions of the current and next frame, and
            // their difference is used in milliseconds as the per-frame sleep for entry 0; for
            // example, 1000 and 1040 give 40 ms. frPos is the position of the last frame, used to
            // estimate the remaining play time.
            long pStartPos = gSource.getFramePosition(JP2Index, index);
            final long pFramePos = gSource.getFramePosition(JP2Index, index + 1);
            long pPos = pStartPos;
            long frPos = gSource.getFramePosition(JP2Index, gSource.getFrameCount(JP2Index) - 1);
            // Clamped at 0 because Thread.sleep throws on a negative delay, which a non-increasing
            // position would otherwise produce.
            long pWaitTime = Math.max(0, pFramePos - pStartPos);
            gAuxvideoFps = gSource.getAuxvideoFramerate();

            while (!gPause && !gStop) {
                // For entries after 0, an auxiliary frame rate overrides gAdditionalWait; for
                // example, 10 fps gives 100 ms per frame. Entry 0 is paced by pWaitTime instead.
                if (gAuxvideoFps > 0 && JP2Index > 0) {
                    gAdditionalWait = 1000 / gAuxvideoFps;
                }
                if (JP2Index == 0) {
                    // Wait one frame interval, only for the primary video
                    sleepWithoutAnnoyingWarningFromNetbeans(pWaitTime);
                }
                // Extra per-frame wait for aux videos
                if (gAdditionalWait > 0 && isAuxVideo(JP2Index)) {
                    sleepWithoutAnnoyingWarningFromNetbeans(gAdditionalWait);
                }
                // pPos follows wall-clock time rather than frame intervals, so slow steps and
                // sleeps show up in it as real elapsed time.
                Calendar pCurrentCalTime = Calendar.getInstance();
                long timeDif = pCurrentCalTime.getTimeInMillis() - pPrevCalTime.getTimeInMillis();
                pPos += timeDif;
                pPrevCalTime = pCurrentCalTime;
                index++;
                // bumpVideo clamps the index, reports progress and prepaints and repaints the new
                // frame on this thread, waiting for any pass already running on the viewer.
                bumpVideo(index, renderedFrameCount, frameCount);
                // At the last frame playback either wraps and resets the position clock, or
                // ends. The wrap goes to just before frame 0, as the next step increments the
                // index before it shows the frame.
                if (index >= frameCount - 1) {
                    if (gRepeat) {
                        index = -1;
                        pPos = pStartPos;
                    } else {
                        break;
                    }
                }
                // While the next frame lies within the rendered count, no buffering check is
                // needed.
                if (index < renderedFrameCount - 1) {
                    continue;
                }
                // Playback has caught up with the rendered frames: refresh the count and go on if
                // the whole video is rendered; otherwise buffer, or end if the source has stopped
                // rendering.
                renderedFrameCount = gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap);
                if (renderedFrameCount >= frameCount) {
                    continue;
                }
                if (!gSource.isRendering()) {
                    break; // No more frames will arrive
                }
                notifyVideoBuffering();
                // Polls every 100 ms until 5 s have passed since this point, or until a pause or
                // stop. A complete render breaks out at once. The first poll that sees frames past
                // index + 1 sets frameFound; later polls keep waiting inside the same window
                // unless the speed check allows an early exit. If the window runs out with
                // frameFound still false, playback ends.
                boolean frameFound = false;
                pCurrentCalTime = Calendar.getInstance();
                pPrevCalTime = pCurrentCalTime;
                while (pCurrentCalTime.getTimeInMillis() - pPrevCalTime.getTimeInMillis() < 5000 && !gPause && !gStop) {
                    sleepWithoutAnnoyingWarningFromNetbeans(100); // Wait for more frames to be rendered
                    pCurrentCalTime = Calendar.getInstance();
                    renderedFrameCount = gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap);
                    if (renderedFrameCount >= frameCount) {
                        frameFound = true;
                        break;
                    }
                    if (frameFound) {
                        // Wait for full buffering if aux framerate is too slow
                        if (gAdditionalWait <= 0 || !isAuxVideo(JP2Index)) {
                            continue;
                        }
                        // Early exit for auxiliary videos with an extra per-frame wait: leave once
                        // the frames still to render are expected to finish within the remaining
                        // play time.
                        timeDif = pCurrentCalTime.getTimeInMillis() - pStartCalTime.getTimeInMillis();
                        if (timeDif <= 0) {
                            continue;
                        }
                        // renderSpeed is frames rendered per millisecond since the run began, and
                        // framelim subtracts the frames expected to render in the remaining play
                        // time frPos - pPos. Example: 100 frames and 50 new frames in 10 000 ms
                        // give 0.005 frames/ms; with 4 000 ms left, framelim is 100 - 20 = 80, so
                        // buffering ends once index reaches 80.
                        double renderSpeed = (double) (renderedFrameCount - startRenderedFrameCount) / (double) timeDif;
                        int framelim = (int) Math.ceil((double) frameCount - Math.max(1.0, (double) (frPos - pPos) * renderSpeed));
                        if (index < framelim) {
                            continue;
                        }
                    } else {
                        if (renderedFrameCount < frameCount) {
                            if (renderedFrameCount > index + 1) {
                                frameFound = true;
                            }
                            continue;
                        }
                        frameFound = true;
                    }
                    break;
                }
                if (!frameFound) {
                    break;
                }
                notifyVideoBuffered();
                // Resetting the previous timestamp keeps the buffering time out of pPos.
                pPrevCalTime = Calendar.getInstance();
            }
            // On stop, the frame goes back to 0 and progress is reported before the stop notice.
            // Any other exit, including the end of the video or a buffering timeout, reports a
            // pause.
            if (gStop) {
                bumpVideo(0, gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap), gSource.getFrameCount(JP2Index));
                notifyVideoStop();
            } else {
                notifyVideoPause();
            }
            // The request flags are cleared before gStopped is set, so a later run starts without
            // a stale pause or stop.
            gPause = false;
            gStop = false;
            gStopped = true;
        }

        private boolean isAuxVideo(int pVideoIndex) {
            return pVideoIndex > 0;
        }

        /**
         * Only a running loop can be paused; the flag is checked between frames and inside the
         * buffering wait.
         */
        public void pause() {
            if (!gStopped) {
                gPause = true;
            }
        }

        /**
         * While running, asks the loop to stop and rewind; while idle, rewinds to frame 0 directly
         * through bumpVideo.
         */
        public void stop() {
            if (!gStopped) {
                gStop = true;
            } else if (gSource != null) {
                int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
                int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
                bumpVideo(0, gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap), gSource.getFrameCount(JP2Index));
            }
        }

        public boolean isStopped() {
            return gStopped;
        }

        public void setRepeat(boolean pValue) {
            gRepeat = pValue;
        }

        public boolean isRepeating() {
            return gRepeat;
        }
    }

    /**
     * Registers a click handler that zooms, a drag handler that pans, and a resize handler that
     * prepares tiles for the new size.
     */
    public GSMDBasicViewer() {
        super();
        addMouseListener(new MouseListener() {

            @Override
            public void mouseClicked(MouseEvent me) {
                if (!gMouseActive) {
                    return;
                }
                // Clicks are ignored during playback and when a drag has cleared gMouseClicked.
                // Button 1 recentres on the click point and zooms in one level, button 3 zooms out
                // one level, and both stay at or above gDiscardLimit.
                if (!isPlaying() && gMouseClicked) {
                    int discardLevelMin = Math.max(gDiscardLimit, gDiscardLevel - 1);
                    int discardLevelPlus = Math.max(gDiscardLimit, gDiscardLevel + 1);
                    // getModifiers must equal the mask exactly, so a click with a modifier key
                    // held matches neither branch.
                    if (me.getModifiers() == InputEvent.BUTTON1_MASK) {
                        Dimension dims = gSource == null ? new Dimension() : gSource.getDimensions(gIndex, discardLevelMin);
                        // The click's offset from the component centre becomes an image fraction
                        // using the dimensions at the finer level. Example: on a 2000 px wide
                        // image, a click 100 px right of centre moves gCenterX from 0.5 to 0.55.
                        double difX = me.getX() - (double) (getWidth() / 2.0);
                        double difY = me.getY() - (double) (getHeight() / 2.0);
                        gCenterX = Math.min(1.0, Math.max(0, gCenterX + ((1.0 / (double) dims.width) * difX)));
                        gCenterY = Math.min(1.0, Math.max(0, gCenterY + ((1.0 / (double) dims.height) * difY)));
                        // setZoom clamps the level and clears the cache, while notifyZoom reports
                        // the level that was asked for.
                        setZoom(discardLevelMin);
                        notifyZoom(discardLevelMin);
                    } else if (me.getModifiers() == InputEvent.BUTTON3_MASK) {
                        setZoom(discardLevelPlus);
                        notifyZoom(discardLevelPlus);
                    }
                }
            }

            @Override
            public void mousePressed(MouseEvent me) {
                if (!gMouseActive) {
                    return;
                }
                gMousePosition = me.getPoint();
                gMouseClicked = true;
            }

            @Override
            public void mouseReleased(MouseEvent me) {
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
                if (!gMouseActive) {
                    return;
                }
                // In fit mode the whole image is shown with the centre fixed at 0.5, so dragging
                // changes nothing.
                if (gFit) {
                    return;
                }
                Point newPos = me.getPoint();
                int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
                Dimension imgDims = gSource == null ? new Dimension() : gSource.getDimensions(getCurrentIndex(), discardLevel);
                // Pixel movement becomes an image fraction at the applied level, in the opposite
                // direction to the drag, so the image follows the pointer. Example: a 50 px drag
                // to the left on a 1000 px wide image raises gCenterX by 0.05.
                double difX = (1.0 / (double) imgDims.width) * (gMousePosition.x - newPos.x);
                double difY = (1.0 / (double) imgDims.height) * (gMousePosition.y - newPos.y);
                if (difX > 10 || difY > 10) {
                    gMouseClicked = false;
                }
                gCenterX = Math.max(0, Math.min(1, gCenterX + difX));
                gCenterY = Math.max(0, Math.min(1, gCenterY + difY));
                gMousePosition = newPos;
                // Listeners receive the pointer position in component pixels, not the new centre.
                notifyPan(gMousePosition.x, gMousePosition.y);
                // Tile requests are on, so tiles exposed by the pan are requested before the
                // repaint.
                prepaint(true);
                repaint();
            }

            @Override
            public void mouseMoved(MouseEvent me) {
            }
        });
        addComponentListener(new ComponentListener() {

            @Override
            public void componentResized(ComponentEvent ce) {
                // A resize changes the visible tile range and, in fit mode, the fit level, which
                // prepaint recomputes from the new size.
                prepaint(true);
                repaint();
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
    }

    /**
     * Returns the index passed to the source: the cropped image index in image mode, or in video
     * mode the cropped negative form -(videoStart + frame + 1). Example: a video starting at
     * absolute frame 20 with gFrameIndex 3 gives -24 before cropping.
     */
    private int getCurrentIndex() {
        int frameIndex;
        int index;
        if (gSource == null) {
            frameIndex = -(gFrameIndex + 1);
            index = gIndex;
        } else {
            int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
            int videoStart = gSource.getVideoStart(JP2Index);
            frameIndex = gSource.cropIndex(-(videoStart + gFrameIndex + 1));
            index = gSource.cropIndex(gIndex);
        }
        return gVideoShowing ? frameIndex : index;
    }

    /**
     * Tile range covering the whole image at the given level, used in fit mode and by the
     * tile-ready filters.
     */
    private Rectangle getAllTiles(int pIndex, int pDiscardLevel) {
        if (gSource == null) {
            return new Rectangle();
        }
        int tileWidth = gSource.getTileWidth();
        int tileHeight = gSource.getTileHeight();
        Dimension imageDims = gSource.getDimensions(pIndex, pDiscardLevel);
        return getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height);
    }

    /**
     * Rounds up so a partial last tile is included: a 1000 x 600 image with 256 px tiles gives a 4
     * x 3 grid.
     */
    private Rectangle getAllTiles(int tileWidth, int tileHeight, int imageWidth, int imageHeight) {
        // The full tile grid of the image
        int viewerLeft = 0;
        int viewerTop = 0;
        int viewerRight = (int) Math.ceil((double) imageWidth / (double) tileWidth);
        int viewerBottom = (int) Math.ceil((double) imageHeight / (double) tileHeight);
        return new Rectangle(0, 0, viewerRight - 0, viewerBottom - 0);
    }

    /**
     * Tile range under the component at the given level, derived from gCenterX, gCenterY and the
     * component's current size.
     */
    private Rectangle getVisibleTiles(int pIndex, int pDiscardLevel) {
        if (gSource == null) {
            return new Rectangle();
        }
        int tileWidth = gSource.getTileWidth();
        int tileHeight = gSource.getTileHeight();
        Dimension imageDims = gSource.getDimensions(pIndex, pDiscardLevel);
        // The absolute position of the center of the image
        double absCenterX = gCenterX * imageDims.width;
        double absCenterY = gCenterY * imageDims.height;
        // The absolute coordinates of the viewer in the image
        int viewerLeft = (int) Math.round(absCenterX - (getWidth() / 2.0));
        int viewerTop = (int) Math.round(absCenterY - (getHeight() / 2.0));
        int viewerRight = viewerLeft + getWidth();
        int viewerBottom = viewerTop + getHeight();
        return getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop, viewerRight, viewerBottom);
    }

    /**
     * Left and top use integer division and right and bottom round up, so partly covered edge
     * tiles are included. Example: viewer x from 300 to 1100 with 256 px tiles gives columns 1 to
     * 4, a width of 4.
     */
    private Rectangle getVisibleTiles(int tileWidth, int tileHeight, int viewerLeft, int viewerTop, int viewerRight, int viewerBottom) {
        // The tile coordinates of the top left of the viewer
        int tilesLeft = viewerLeft / tileWidth;
        int tilesTop = viewerTop / tileHeight;
        // The tile coordinates of the bottom right of the viewer
        int tilesRight = (int) Math.ceil((double) viewerRight / (double) tileWidth);
        int tilesBottom = (int) Math.ceil((double) viewerBottom / (double) tileHeight);
        return new Rectangle(tilesLeft, tilesTop, tilesRight - tilesLeft, tilesBottom - tilesTop);
    }

    /**
     * Mixes two colours by weight: after clamping pAlpha to 0..255, pC1 is scaled by (256 -
     * pAlpha)/256 and pC2 by (pAlpha + 1)/256, each channel floored. Example: pAlpha 32 gives
     * revAlpha 223, so red channels 255 and 153 give 223 + 19 = 242.
     */
    private Color alphaBlend(Color pC1, Color pC2, int pAlpha) {
        int revAlpha = Math.max(0, Math.min(255, 255 - pAlpha));
        double prim = (double) (revAlpha + 1) / 256.0;
        double sec = (double) (256 - revAlpha) / 256.0;
        int ra = (int) Math.floor((double) pC1.getRed() * prim);
        int ga = (int) Math.floor((double) pC1.getGreen() * prim);
        int ba = (int) Math.floor((double) pC1.getBlue() * prim);
        ra += (int) Math.floor((double) pC2.getRed() * sec);
        ga += (int) Math.floor((double) pC2.getGreen() * sec);
        ba += (int) Math.floor((double) pC2.getBlue() * sec);
        return new Color(ra, ga, ba);
    }

    /**
     * Only records the request; the next prepaint or paint applies it. The last call before that
     * pass decides, so a clear requested earlier becomes an invalidation if invalidateCache(false)
     * follows.
     */
    private void invalidateCache(boolean pClear) {
        gInvalidateCache = pClear ? (byte) 2 : (byte) 1;
    }

    @Override
    public boolean verifyComplete(BufferedImage pImage) {
        // A null image counts as complete; otherwise the image's width and height are used as the
        // viewer size.
        return pImage == null ? true : verifyComplete(pImage.getWidth(), pImage.getHeight());
    }

    @Override
    public boolean verifyComplete(int pWidth, int pHeight) {
        boolean result = true;
        if (gSource != null && gSource.isOpen()) {
            int index = getCurrentIndex();
            boolean fit = gFit;
            int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
            if (gFit && (gFittedWidth != pWidth || gFittedHeight != pHeight || gFittedIndex != index)) {
                discardLevel = getFitDiscardLevel(pWidth, pHeight);
                gFittedWidth = pWidth;
                gFittedHeight = pHeight;
                gFittedIndex = index;
                if (gDiscardLevel != discardLevel) {
                    gDiscardLevel = discardLevel;
                    invalidateCache(true);
                    prepaint(true);
                }
                discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
            }
            int shiftLevel = gShiftLevel;
            boolean tonemap = gTonemap;
            int tileWidth = gSource.getTileWidth();
            int tileHeight = gSource.getTileHeight();
            Dimension imageDims = gSource.getDimensions(index, discardLevel);
            // The absolute position of the center of the image
            double absCenterX = gCenterX * imageDims.width;
            double absCenterY = gCenterY * imageDims.height;
            // The absolute coordinates of the viewer in the image
            int viewerLeft = (int) Math.round(absCenterX - (pWidth / 2.0));
            int viewerTop = (int) Math.round(absCenterY - (pHeight / 2.0));
            int viewerRight = viewerLeft + pWidth;
            int viewerBottom = viewerTop + pHeight;
            Rectangle tileRect = fit ? getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height) : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop, viewerRight, viewerBottom);
            for (int y = tileRect.y; y < tileRect.y + tileRect.height; y++) {
                for (int x = tileRect.x; x < tileRect.x + tileRect.width; x++) {
                    switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, x, y)) {
                        case 1:
                            gSource.requestTile(index, discardLevel, shiftLevel, tonemap, x, y, true);
                            result = false;
                            break;
                        case 2:
                        case 3:
                            result = false;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public boolean paintToImage(BufferedImage pImage) {
        if (pImage == null) {
            return false;
        }
        if (pImage.getWidth() > 0 && pImage.getHeight() > 0) {
            paint(pImage.getGraphics(), pImage.getWidth(), pImage.getHeight());
            return true;
        } else {
            return true;
        }
    }

    /**
     * Deferred while an update batch or a paint pass runs; the recorded flag is replayed by
     * endUpdate or at the end of paint.
     */
    @Override
    public void repaint() {
        if (gUpdating || gPreparing) {
            gNeedsRepaint = true;
        } else {
            super.repaint();
        }
    }

    @Override
    public synchronized void prepaint(boolean pRequestTiles) {
        if (gUpdating || gPreparing) {
            gNeedsUpdate = true;
            return;
        } else {
            gNeedsUpdate = false;
        }
        gPreparing = true;
        int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
        int currentWidth = getWidth();
        int currentHeight = getHeight();
        int currentIndex = getCurrentIndex();
        // In fit mode the level follows the size and the index. A change requests a clear, which
        // is applied just below within this same pass.
        if (gFit && (gFittedWidth != currentWidth || gFittedHeight != currentHeight || gFittedIndex != currentIndex)) {
            discardLevel = getFitDiscardLevel(currentWidth, currentHeight);
            gFittedWidth = currentWidth;
            gFittedHeight = currentHeight;
            gFittedIndex = currentIndex;
            if (gDiscardLevel != discardLevel) {
                gDiscardLevel = discardLevel;
                invalidateCache(true);
            }
            discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
        }
        // Clearing drops every tile; invalidating keeps tiles drawable until replacements arrive.
        // Entries with a null value are pruned in the invalidate branch.
        if (gInvalidateCache == (byte) 2) {
            gCachedTiles.clear();
            gCachedDBTiles.clear();
        } else if (gInvalidateCache == (byte) 1) {
            Iterator<Point> it = gCachedTiles.keySet().iterator();
            while (it.hasNext()) {
                GSMDCachedTile tile = gCachedTiles.get(it.next());
                if (tile == null) {
                    it.remove();
                    continue;
                }
                tile.invalidate();
            }
            Iterator<Point> itdb = gCachedDBTiles.keySet().iterator();
            while (itdb.hasNext()) {
                GSMDCachedTile tile = gCachedDBTiles.get(itdb.next());
                if (tile == null) {
                    itdb.remove();
                    continue;
                }
                tile.invalidate();
            }
        }
        gInvalidateCache = 0;
        if (gSource != null && gSource.isOpen()) {
            int index = getCurrentIndex();
            // No databar is drawn in video mode.
            int dbIndex = gVideoShowing ? Integer.MIN_VALUE : gDatabarIndex;
            int shiftLevel = gShiftLevel;
            boolean tonemap = gTonemap;
            int tileWidth = gSource.getTileWidth();
            int tileHeight = gSource.getTileHeight();
            Dimension imageDims = gSource.getDimensions(index, discardLevel);
            // An empty size ends the opening state, and a negative width is passed to the source
            // as a failure report.
            if (imageDims.width <= 0 || imageDims.height <= 0) {
                gOpening = false;
                if (imageDims.width < 0) {
                    gSource.notifyFailed(this, imageDims.width, imageDims.height);
                }
            }
            // The vertical centre spans the image plus the databar, since the databar sits under
            // the image. Example: an image 1000 high with a databar 100 high and gCenterY 0.5 puts
            // the centre at 550.
            Dimension dbDims = dbIndex == Integer.MIN_VALUE ? new Dimension() : gSource.getDimensions(dbIndex, discardLevel);
            // The absolute position of the center of the image
            double absCenterX = gCenterX * imageDims.width;
            double absCenterY = gCenterY * (imageDims.height + dbDims.height);
            // The absolute coordinates of the viewer in the image
            int viewerLeft = (int) Math.round(absCenterX - (currentWidth / 2.0));
            int viewerTop = (int) Math.round(absCenterY - (currentHeight / 2.0));
            int viewerRight = viewerLeft + currentWidth;
            int viewerBottom = viewerTop + currentHeight;
            Rectangle tileRect = gFit ? getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height) : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop, viewerRight, viewerBottom);
            // The databar range is the viewer range shifted up by the image height, so its rows
            // count from the databar's own top.
            Rectangle dbTileRect = gFit ? getAllTiles(tileWidth, tileHeight, dbDims.width, dbDims.height) : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop - imageDims.height, viewerRight, viewerBottom - imageDims.height);
            // Mark and sweep: each entry is marked unused, the loops below mark the tiles they
            // need as used, and the sweeps after them drop the rest.
            Iterator<Point> it = gCachedTiles.keySet().iterator();
            while (it.hasNext()) {
                GSMDCachedTile tile = gCachedTiles.get(it.next());
                if (tile == null) {
                    it.remove();
                    continue;
                }
                tile.markUnused();
            }
            it = gCachedDBTiles.keySet().iterator();
            while (it.hasNext()) {
                GSMDCachedTile tile = gCachedDBTiles.get(it.next());
                if (tile == null) {
                    it.remove();
                    continue;
                }
                tile.markUnused();
            }
            // Points whose tile is missing, invalid or of effort above 2 are collected here and
            // given a best-effort fallback after the main loop.
            ArrayList<Point> bestEffortRequests = new ArrayList<Point>();
            for (int y = tileRect.y; y < tileRect.y + tileRect.height; y++) {
                for (int x = tileRect.x; x < tileRect.x + tileRect.width; x++) {
                    Point pt = new Point(x, y);
                    // Always keep a reference to the tile
                    GSMDCachedTile tile = gCachedTiles.get(pt);
                    if (gSource == null) {
                        if (tile != null) {
                            tile.markUsed();
                        }
                    } else {
                        // In this switch only status 4 takes a full tile from the source. Status 1
                        // also requests rendering when pRequestTiles is set, and a status not
                        // listed leaves the tile unmarked, so the sweep removes it.
                        switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, x, y)) {
                            case 1: // It's not on the cache
                                // Preserve any cached low effort tile until it's done rendering
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                                    bestEffortRequests.add(pt);
                                }
                                if (tile != null) {
                                    tile.markUsed();
                                }
                                if (pRequestTiles) {
                                    gSource.requestTile(index, discardLevel, shiftLevel, tonemap, x, y, true);
                                }
                                break;
                            case 2:
                            case 3:
                                // Preserve any old low effort tile until it's done rendering
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                                    bestEffortRequests.add(pt);
                                }
                                if (tile != null) {
                                    tile.markUsed();
                                }
                                break;
                            case 4:
                                // Replace older or absent tiles if the newly cached tile is valid
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 0) {
                                    tile = new GSMDCachedTile(gSource.getTile(index, discardLevel, shiftLevel, tonemap, x, y, true), 0);
                                    gCachedTiles.put(pt, tile);
                                }
                                tile.markUsed();
                                break;
                        }
                    }
                }
            }
            // Fallback pass: the status is read again since it may have changed. Each best-effort
            // tile returned is stored under its own grid location, which may differ from the
            // requested point, and status 4 takes the full tile instead.
            for (Point bestEffortRequest : bestEffortRequests) {
                GSMDCachedTile tile = gCachedTiles.get(bestEffortRequest);
                // A valid tile stored earlier in this loop is not fetched again.
                if (tile != null && !tile.isInvalid()) {
                    continue;
                }
                switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y)) {
                    case 1: // It's not on the cache
                    case 2:
                    case 3:
                        GSMDBestEffortTile[] beTiles = gSource.getTileBestEffort(index, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, true, new int[]{2, 3, 4, 5});
                        for (GSMDBestEffortTile beTile : beTiles) {
                            BufferedImage tileImage = beTile.getImage();
                            if (tileImage != null) {
                                tile = new GSMDCachedTile(tileImage, beTile.getEffort());
                                gCachedTiles.put(beTile.getLocation(), tile);
                            }
                        }
                        break;
                    case 4:
                        tile = new GSMDCachedTile(gSource.getTile(index, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, true), 0);
                        gCachedTiles.put(bestEffortRequest, tile);
                        break;
                }
            }
            // The list is emptied for reuse by the databar pass.
            bestEffortRequests.clear();
            // Tiles created by the fallback pass start as used, so they survive this sweep.
            it = gCachedTiles.keySet().iterator();
            while (it.hasNext()) {
                GSMDCachedTile tile = gCachedTiles.get(it.next());
                if (tile != null && !tile.isUnused()) {
                    continue;
                }
                it.remove();
            }
            // Same procedure for the databar cache, with status and tiles queried using dbIndex.
            for (int y = dbTileRect.y; y < dbTileRect.y + dbTileRect.height; y++) {
                for (int x = dbTileRect.x; x < dbTileRect.x + dbTileRect.width; x++) {
                    Point pt = new Point(x, y);
                    // Always keep a reference to the tile
                    GSMDCachedTile tile = gCachedDBTiles.get(pt);
                    if (gSource == null) {
                        if (tile != null) {
                            tile.markUsed();
                        }
                    } else {
                        switch (gSource.getTileStatus(dbIndex, discardLevel, shiftLevel, tonemap, x, y)) {
                            case 1: // It's not on the cache
                                // Preserve any cached low effort tile until it's done rendering
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                                    bestEffortRequests.add(pt);
                                }
                                if (tile != null) {
                                    tile.markUsed();
                                }
                                if (pRequestTiles) {
                                    gSource.requestTile(dbIndex, discardLevel, shiftLevel, tonemap, x, y, true);
                                }
                                break;
                            case 2:
                            case 3:
                                // Preserve any old low effort tile until it's done rendering
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                                    bestEffortRequests.add(pt);
                                }
                                if (tile != null) {
                                    tile.markUsed();
                                }
                                break;
                            case 4:
                                // Replace older or absent tiles if the newly cached tile is valid
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 0) {
                                    tile = new GSMDCachedTile(gSource.getTile(dbIndex, discardLevel, shiftLevel, tonemap, x, y, true), 0);
                                    gCachedDBTiles.put(pt, tile);
                                }
                                tile.markUsed();
                                break;
                        }
                    }
                }
            }
            // The databar fallback pass queries status and best-effort tiles with the databar
            // index.
            for (Point bestEffortRequest : bestEffortRequests) {
                GSMDCachedTile tile = gCachedDBTiles.get(bestEffortRequest);
                if (tile != null && !tile.isInvalid()) {
                    continue;
                }
                switch (gSource.getTileStatus(dbIndex, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y)) {
                    case 1: // It's not on the cache
                    case 2:
                    case 3:
                        GSMDBestEffortTile[] beTiles = gSource.getTileBestEffort(dbIndex, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, true, new int[]{2, 3, 4, 5});
                        for (GSMDBestEffortTile beTile : beTiles) {
                            BufferedImage tileImage = beTile.getImage();
                            if (tileImage != null) {
                                tile = new GSMDCachedTile(tileImage, beTile.getEffort());
                                gCachedDBTiles.put(beTile.getLocation(), tile);
                            }
                        }
                        break;
                    case 4:
                        tile = new GSMDCachedTile(gSource.getTile(dbIndex, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, true), 0);
                        gCachedDBTiles.put(bestEffortRequest, tile);
                        break;
                }
            }
            it = gCachedDBTiles.keySet().iterator();
            while (it.hasNext()) {
                GSMDCachedTile tile = gCachedDBTiles.get(it.next());
                if (tile != null && !tile.isUnused()) {
                    continue;
                }
                it.remove();
            }
        }
        gPreparing = false;
        // Calls made during this pass were turned into gNeedsUpdate. One follow-up pass runs for
        // them, or when the size changed in fit mode, unless an update batch is open.
        boolean nu = !gUpdating && (gNeedsUpdate || gFit && (gFittedWidth != getWidth() || gFittedHeight != getHeight()));
        if (nu) {
            prepaint(true);
        }
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        paint(g, getWidth(), getHeight());
    }

    /**
     * Draws the background, status icon and tiles into the double buffer, then copies it to
     * pGraphics. It shares prepaint's cache handling and mark and sweep, but requests no
     * rendering, so missing tiles appear as tinted placeholders. While another pass or a batch is
     * running, the previous buffer is shown unchanged and a repaint is recorded.
     */
    public synchronized void paint(Graphics pGraphics, int pWidth, int pHeight) {
        if (gUpdating || gPreparing) {
            gNeedsRepaint = true;
            pGraphics.drawImage(gDoubleBuffer, 0, 0, null);
            return;
        } else {
            gPreparing = true;
            gNeedsRepaint = false;
        }
        if (gInvalidateCache == (byte) 2) {
            gCachedTiles.clear();
            gCachedDBTiles.clear();
        } else if (gInvalidateCache == (byte) 1) {
            Iterator<Point> it = gCachedTiles.keySet().iterator();
            while (it.hasNext()) {
                GSMDCachedTile tile = gCachedTiles.get(it.next());
                if (tile == null) {
                    it.remove();
                    continue;
                }
                tile.invalidate();
            }
            it = gCachedDBTiles.keySet().iterator();
            while (it.hasNext()) {
                GSMDCachedTile tile = gCachedDBTiles.get(it.next());
                if (tile == null) {
                    it.remove();
                    continue;
                }
                tile.invalidate();
            }
        }
        gInvalidateCache = 0;
        // With no size of its own, the component only fills the target with the gradient; this
        // applies to paintToImage on an unsized viewer as well.
        Dimension d = getSize();
        if (d.width <= 0 || d.height <= 0) {
            Graphics2D g2d = (Graphics2D) pGraphics;
            Color shade = alphaBlend(getBackground(), new Color(153, 192, 39), 0x20);
            g2d.setPaint(new GradientPaint(pWidth / 2, 0, getBackground(), pWidth / 2, pHeight, shade));
            g2d.fillRect(0, 0, pWidth, pHeight);
            gPreparing = false;
            return;
        }
        // createImage returns null when the component is not displayable, so a plain RGB image is
        // used then.
        if (gDoubleBuffer == null || (gDoubleBuffer.getWidth(null) != d.width || gDoubleBuffer.getHeight(null) != d.height)) {
            gDoubleBuffer = createImage(d.width, d.height);
            if (gDoubleBuffer == null) {
                gDoubleBuffer = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_RGB);
            }
        }
        Graphics2D g2d = (Graphics2D) gDoubleBuffer.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // Vertical gradient from the component background at the top to a green-tinted blend of it
        // at the bottom.
        Color shade = alphaBlend(getBackground(), new Color(153, 192, 39), 0x20);
        g2d.setPaint(new GradientPaint(pWidth / 2, 0, getBackground(), pWidth / 2, pHeight, shade));
        g2d.fillRect(0, 0, pWidth, pHeight);
        // Icon choice: the error icon if the source has errors, else the loading icon while
        // opening or rendering, else the background icon; each is centred and limited to the
        // target size.
        ImageIcon errorImage = gErrorImage == null ? gBackgroundImage : gErrorImage;
        ImageIcon loadingImage = gLoadingImage == null ? gBackgroundImage : gLoadingImage;
        if (gSource != null && gSource.hasErrors()) {
            if (errorImage != null) {
                int icoWidth = Math.min(pWidth, errorImage.getIconWidth());
                int icoHeight = Math.min(pHeight, errorImage.getIconHeight());
                int icoPosX = (pWidth - icoWidth) / 2;
                int icoPosY = (pHeight - icoHeight) / 2;
                g2d.drawImage(errorImage.getImage(), icoPosX, icoPosY, icoWidth, icoHeight, null);
            }
        } else if (gSource != null && (gOpening || gSource.isRendering())) {
            if (loadingImage != null) {
                int icoWidth = Math.min(pWidth, loadingImage.getIconWidth());
                int icoHeight = Math.min(pHeight, loadingImage.getIconHeight());
                int icoPosX = (pWidth - icoWidth) / 2;
                int icoPosY = (pHeight - icoHeight) / 2;
                g2d.drawImage(loadingImage.getImage(), icoPosX, icoPosY, icoWidth, icoHeight, null);
            }
        } else if (gBackgroundImage != null) {
            int icoWidth = Math.min(pWidth, gBackgroundImage.getIconWidth());
            int icoHeight = Math.min(pHeight, gBackgroundImage.getIconHeight());
            int icoPosX = (pWidth - icoWidth) / 2;
            int icoPosY = (pHeight - icoHeight) / 2;
            g2d.drawImage(gBackgroundImage.getImage(), icoPosX, icoPosY, icoWidth, icoHeight, null);
        }
        // With no open source, or the image hidden, the buffer holds only the background and icon.
        // A repaint recorded during the pass is posted to the event thread after the copy.
        if (gSource == null || !gSource.isOpen() || !gImageVisible) {
            gPreparing = false;
            boolean nr = gNeedsRepaint;
            pGraphics.drawImage(gDoubleBuffer, 0, 0, null);
            if (nr) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        if (nr) {
                            repaint();
                        }
                    }
                });
            }
            return;
        }
        int index = getCurrentIndex();
        int dbIndex = gVideoShowing ? Integer.MIN_VALUE : gDatabarIndex;
        boolean fit = gFit;
        int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
        int shiftLevel = gShiftLevel;
        boolean tonemap = gTonemap;
        int tileWidth = gSource.getTileWidth();
        int tileHeight = gSource.getTileHeight();
        Dimension imageDims = gSource.getDimensions(index, discardLevel);
        Dimension dbDims = dbIndex == Integer.MIN_VALUE ? new Dimension() : gSource.getDimensions(dbIndex, discardLevel);
        // As in prepaint, an empty size ends the opening state and a negative width is reported,
        // here with the databar height added.
        if (imageDims.width <= 0 || imageDims.height + dbDims.height <= 0) {
            gOpening = false;
            if (imageDims.width < 0) {
                gSource.notifyFailed(this, imageDims.width, imageDims.height + dbDims.height);
            }
        }
        // The absolute position of the center of the image
        double absCenterX = gCenterX * imageDims.width;
        double absCenterY = gCenterY * (imageDims.height + dbDims.height);
        // The absolute coordinates of the viewer in the image
        int viewerLeft = (int) Math.round(absCenterX - (pWidth / 2.0));
        int viewerTop = (int) Math.round(absCenterY - (pHeight / 2.0));
        int viewerRight = viewerLeft + pWidth;
        int viewerBottom = viewerTop + pHeight;
        Rectangle tileRect = fit ? getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height) : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop, viewerRight, viewerBottom);
        Rectangle dbTileRect = fit ? getAllTiles(tileWidth, tileHeight, dbDims.width, dbDims.height) : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop - imageDims.height, viewerRight, viewerBottom - imageDims.height);
        // basic calculations for determining and scaling the offset of the tiles.
        int offsetX = viewerLeft - (tileRect.x * tileWidth);
        int offsetY = viewerTop - (tileRect.y * tileHeight);
        Iterator<Point> it = gCachedTiles.keySet().iterator();
        while (it.hasNext()) {
            GSMDCachedTile tile = gCachedTiles.get(it.next());
            if (tile == null) {
                it.remove();
                continue;
            }
            tile.markUnused();
        }
        it = gCachedDBTiles.keySet().iterator();
        while (it.hasNext()) {
            GSMDCachedTile tile = gCachedDBTiles.get(it.next());
            if (tile == null) {
                it.remove();
                continue;
            }
            tile.markUnused();
        }
        double scale;
        // The fit scale is the smaller axis ratio, so the image plus databar fit entirely. Tile
        // size and offsets are scaled to match, and the offsets centre the result. Example: a 500
        // x 300 target and a 1000 x 400 image give scale 0.5, 128 px drawn tiles from 256 px,
        // offsetX 0 and offsetY -50, so drawing starts 50 px down.
        if (fit) {
            double scaleX = (double) pWidth / (double) imageDims.width;
            double scaleY = (double) pHeight / (double) (imageDims.height + dbDims.height);
            scale = Math.min(scaleX, scaleY);
            tileWidth = (int) Math.ceil((double) tileWidth * scale);
            tileHeight = (int) Math.ceil((double) tileHeight * scale);
            offsetX = -(int) Math.floor(((double) pWidth - (double) imageDims.width * scale) / 2.0);
            offsetY = -(int) Math.floor(((double) pHeight - (double) (imageDims.height + dbDims.height) * scale) / 2.0);
        } else {
            scale = 1;
        }
        ArrayList<Point> bestEffortRequests = new ArrayList<Point>();
        for (int y = tileRect.y; y < tileRect.y + tileRect.height; y++) {
            for (int x = tileRect.x; x < tileRect.x + tileRect.width; x++) {
                // Screen position: the first tile sits at -offsetX, -offsetY, and each next one is
                // one scaled tile size further on.
                int tileX = -offsetX + (x - tileRect.x) * tileWidth;
                int tileY = -offsetY + (y - tileRect.y) * tileHeight;
                Point pt = new Point(x, y);
                // Always keep a reference to the tile
                GSMDCachedTile tile = gCachedTiles.get(pt);
                // Statuses -1, 1, 2 and 3 draw any cached image, even an invalid one, so the old
                // picture stays until its replacement is ready. Without a cached image, each
                // status gets its own translucent gradient placeholder, and status 4 takes the
                // full tile.
                switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, x, y)) {
                    case -1:
                        if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                            bestEffortRequests.add(pt);
                        }
                        BufferedImage image = tile == null ? null : tile.getImage();
                        if (tile != null) {
                            tile.markUsed();
                        }
                        if (image == null) {
                            g2d.setPaint(new GradientPaint(tileX, tileY, new Color(190, 40, 40, Math.round(0x43)), tileX + tileWidth, tileY + tileHeight, new Color(190, 40, 40, Math.round(0x64 * 1.005f))));
                            g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                        } else {
                            // The image is drawn at its own size times the scale, so a smaller
                            // edge tile is not stretched to a full tile.
                            g2d.drawImage(image, tileX, tileY, (int) Math.ceil((double) image.getWidth() * scale), (int) Math.ceil((double) image.getHeight() * scale), null);
                        }
                        break;
                    case 1: // It's not on the cache
                        // Preserve any cached low effort tile until it's done rendering
                        if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                            bestEffortRequests.add(pt);
                        }
                        image = tile == null ? null : tile.getImage();
                        if (tile != null) {
                            tile.markUsed();
                        }
                        if (image == null) {
                            g2d.setPaint(new GradientPaint(tileX, tileY, new Color(0, 0, 0, Math.round(0x43 * 0.5f)), tileX + tileWidth, tileY + tileHeight, new Color(0, 0, 0, Math.round(0x32 * 1.005f))));
                            g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                        } else {
                            g2d.drawImage(image, tileX, tileY, (int) Math.ceil((double) image.getWidth() * scale), (int) Math.ceil((double) image.getHeight() * scale), null);
                        }
                        break;
                    case 2:
                        // Preserve any old low effort tile until it's done rendering
                        if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                            bestEffortRequests.add(pt);
                        }
                        image = tile == null ? null : tile.getImage();
                        if (tile != null) {
                            tile.markUsed();
                        }
                        if (image == null) {
                            g2d.setPaint(new GradientPaint(tileX, tileY, new Color(153, 192, 39, Math.round(0x43 * 0.5f)), tileX + tileWidth, tileY + tileHeight, new Color(153, 192, 39, Math.round(0x32 * 1.005f))));
                            g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                        } else {
                            g2d.drawImage(image, tileX, tileY, (int) Math.ceil((double) image.getWidth() * scale), (int) Math.ceil((double) image.getHeight() * scale), null);
                        }
                        break;
                    case 3:
                        // Preserve any old low effort tile until it's done rendering
                        if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                            bestEffortRequests.add(pt);
                        }
                        image = tile == null ? null : tile.getImage();
                        if (tile != null) {
                            tile.markUsed();
                        }
                        if (image == null) {
                            g2d.setPaint(new GradientPaint(tileX, tileY, new Color(153, 192, 39, Math.round(0x43)), tileX + tileWidth, tileY + tileHeight, new Color(153, 192, 39, Math.round(0x64 * 1.005f))));
                            g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                        } else {
                            g2d.drawImage(image, tileX, tileY, (int) Math.ceil((double) image.getWidth() * scale), (int) Math.ceil((double) image.getHeight() * scale), null);
                        }
                        break;
                    case 4:
                        // Replace older or absent tiles if the newly cached tile is valid
                        if (tile == null || tile.isInvalid() || tile.getEffort() > 0) {
                            tile = new GSMDCachedTile(gSource.getTile(index, discardLevel, shiftLevel, tonemap, x, y, true), 0);
                            gCachedTiles.put(pt, tile);
                        }
                        tile.markUsed();
                        image = tile.getImage();
                        if (image != null) {
                            g2d.drawImage(image, tileX, tileY, (int) Math.ceil((double) image.getWidth() * scale), (int) Math.ceil((double) image.getHeight() * scale), null);
                        }
                        break;
                }
            }
        }
        // Fallback pass for the image: each returned best-effort tile is cached under its own
        // location and drawn at the requested point's screen position.
        for (Point bestEffortRequest : bestEffortRequests) {
            GSMDCachedTile tile = gCachedTiles.get(bestEffortRequest);
            if (tile != null && !tile.isInvalid()) {
                continue;
            }
            int tileX = -offsetX + (bestEffortRequest.x - tileRect.x) * tileWidth;
            int tileY = -offsetY + (bestEffortRequest.y - tileRect.y) * tileHeight;
            switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y)) {
                case 1: // It's not on the cache
                case 2:
                case 3:
                    GSMDBestEffortTile[] beTiles = gSource.getTileBestEffort(index, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, true, new int[]{2, 3, 4, 5});
                    for (GSMDBestEffortTile beTile : beTiles) {
                        BufferedImage tileImage = beTile.getImage();
                        if (tileImage != null) {
                            tile = new GSMDCachedTile(tileImage, beTile.getEffort());
                            gCachedTiles.put(beTile.getLocation(), tile);
                            g2d.drawImage(tileImage, tileX, tileY, (int) Math.ceil((double) tileImage.getWidth() * scale), (int) Math.ceil((double) tileImage.getHeight() * scale), null);
                        }
                    }
                    break;
                case 4:
                    BufferedImage ttileImage = gSource.getTile(index, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, true);
                    if (ttileImage != null) {
                        tile = new GSMDCachedTile(ttileImage, 0);
                        gCachedTiles.put(bestEffortRequest, tile);
                        g2d.drawImage(ttileImage, tileX, tileY, (int) Math.ceil((double) ttileImage.getWidth() * scale), (int) Math.ceil((double) ttileImage.getHeight() * scale), null);
                    }
                    break;
            }
        }
        bestEffortRequests.clear();
        it = gCachedTiles.keySet().iterator();
        while (it.hasNext()) {
            GSMDCachedTile tile = gCachedTiles.get(it.next());
            if (tile != null && !tile.isUnused()) {
                continue;
            }
            it.remove();
        }
        // Databar tiles are placed below the scaled image height, using the same scaled tile size
        // and horizontal offset as the image tiles.
        for (int y = dbTileRect.y; y < dbTileRect.y + dbTileRect.height; y++) {
            for (int x = dbTileRect.x; x < dbTileRect.x + dbTileRect.width; x++) {
                int tileX = -offsetX + (x - dbTileRect.x) * tileWidth;
                int tileY = -offsetY + (int) Math.floor((double) imageDims.height * scale) + (y - Math.max(0, dbTileRect.y) - tileRect.y) * tileHeight;
                Point pt = new Point(x, y);
                // Always keep a reference to the tile
                GSMDCachedTile tile = gCachedDBTiles.get(pt);
                switch (gSource.getTileStatus(dbIndex, discardLevel, shiftLevel, tonemap, x, y)) {
                    case -1:
                        if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                            bestEffortRequests.add(pt);
                        }
                        BufferedImage image = tile == null ? null : tile.getImage();
                        if (tile != null) {
                            tile.markUsed();
                        }
                        if (image == null) {
                            g2d.setPaint(new GradientPaint(tileX, tileY, new Color(190, 40, 40, Math.round(0x43)), tileX + tileWidth, tileY + tileHeight, new Color(190, 40, 40, Math.round(0x64 * 1.005f))));
                            g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                        } else {
                            g2d.drawImage(image, tileX, tileY, (int) Math.ceil((double) image.getWidth() * scale), (int) Math.ceil((double) image.getHeight() * scale), null);
                        }
                        break;
                    case 1: // It's not on the cache
                        // Preserve any cached low effort tile until it's done rendering
                        if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                            bestEffortRequests.add(pt);
                        }
                        image = tile == null ? null : tile.getImage();
                        if (tile != null) {
                            tile.markUsed();
                        }
                        if (image == null) {
                            g2d.setPaint(new GradientPaint(tileX, tileY, new Color(0, 0, 0, Math.round(0x43 * 0.5f)), tileX + tileWidth, tileY + tileHeight, new Color(0, 0, 0, Math.round(0x32 * 1.005f))));
                            g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                        } else {
                            g2d.drawImage(image, tileX, tileY, (int) Math.ceil((double) image.getWidth() * scale), (int) Math.ceil((double) image.getHeight() * scale), null);
                        }
                        break;
                    case 2:
                        // Preserve any old low effort tile until it's done rendering
                        if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                            bestEffortRequests.add(pt);
                        }
                        image = tile == null ? null : tile.getImage();
                        if (tile != null) {
                            tile.markUsed();
                        }
                        if (image == null) {
                            g2d.setPaint(new GradientPaint(tileX, tileY, new Color(153, 192, 39, Math.round(0x43 * 0.5f)), tileX + tileWidth, tileY + tileHeight, new Color(153, 192, 39, Math.round(0x32 * 1.005f))));
                            g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                        } else {
                            g2d.drawImage(image, tileX, tileY, (int) Math.ceil((double) image.getWidth() * scale), (int) Math.ceil((double) image.getHeight() * scale), null);
                        }
                        break;
                    case 3:
                        // Preserve any old low effort tile until it's done rendering
                        if (tile == null || tile.isInvalid() || tile.getEffort() > 2) {
                            bestEffortRequests.add(pt);
                        }
                        image = tile == null ? null : tile.getImage();
                        if (tile != null) {
                            tile.markUsed();
                        }
                        if (image == null) {
                            g2d.setPaint(new GradientPaint(tileX, tileY, new Color(153, 192, 39, Math.round(0x43)), tileX + tileWidth, tileY + tileHeight, new Color(153, 192, 39, Math.round(0x64 * 1.005f))));
                            g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                        } else {
                            g2d.drawImage(image, tileX, tileY, (int) Math.ceil((double) image.getWidth() * scale), (int) Math.ceil((double) image.getHeight() * scale), null);
                        }
                        break;
                    case 4:
                        // Replace older or absent tiles if the newly cached tile is valid
                        if (tile == null || tile.isInvalid() || tile.getEffort() > 0) {
                            tile = new GSMDCachedTile(gSource.getTile(dbIndex, discardLevel, shiftLevel, tonemap, x, y, true), 0);
                            gCachedDBTiles.put(pt, tile);
                        }
                        tile.markUsed();
                        image = tile.getImage();
                        if (image != null) {
                            g2d.drawImage(image, tileX, tileY, (int) Math.ceil((double) image.getWidth() * scale), (int) Math.ceil((double) image.getHeight() * scale), null);
                        }
                        break;
                }
            }
        }
        for (Point bestEffortRequest : bestEffortRequests) {
            GSMDCachedTile tile = gCachedDBTiles.get(bestEffortRequest);
            if (tile != null && !tile.isInvalid()) {
                continue;
            }
            // Databar fallback tiles are positioned like the databar tiles above.
            int tileX = -offsetX + (bestEffortRequest.x - dbTileRect.x) * tileWidth;
            int tileY = -offsetY + (int) Math.floor((double) imageDims.height * scale) + (bestEffortRequest.y - Math.max(0, dbTileRect.y) - tileRect.y) * tileHeight;
            // The status is read again with dbIndex, since tiles may have become ready since the
            // main loop.
            switch (gSource.getTileStatus(dbIndex, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y)) {
                case 1: // It's not on the cache
                case 2:
                case 3:
                    GSMDBestEffortTile[] beTiles = gSource.getTileBestEffort(dbIndex, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, true, new int[]{2, 3, 4, 5});
                    for (GSMDBestEffortTile beTile : beTiles) {
                        BufferedImage tileImage = beTile.getImage();
                        if (tileImage != null) {
                            tile = new GSMDCachedTile(tileImage, beTile.getEffort());
                            gCachedDBTiles.put(beTile.getLocation(), tile);
                            g2d.drawImage(tileImage, tileX, tileY, (int) Math.ceil((double) tileImage.getWidth() * scale), (int) Math.ceil((double) tileImage.getHeight() * scale), null);
                        }
                    }
                    break;
                case 4:
                    BufferedImage ttileImage = gSource.getTile(dbIndex, discardLevel, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, true);
                    if (ttileImage != null) {
                        tile = new GSMDCachedTile(ttileImage, 0);
                        gCachedDBTiles.put(bestEffortRequest, tile);
                        g2d.drawImage(ttileImage, tileX, tileY, (int) Math.ceil((double) ttileImage.getWidth() * scale), (int) Math.ceil((double) ttileImage.getHeight() * scale), null);
                    }
                    break;
            }
        }
        it = gCachedDBTiles.keySet().iterator();
        while (it.hasNext()) {
            GSMDCachedTile tile = gCachedDBTiles.get(it.next());
            if (tile != null && !tile.isUnused()) {
                continue;
            }
            it.remove();
        }
        // The pass ends before the copy, so later calls run normally. A repaint recorded during
        // the pass is posted to the event thread instead of running inside this synchronized
        // method.
        gPreparing = false;
        boolean nr = gNeedsRepaint;
        pGraphics.drawImage(gDoubleBuffer, 0, 0, null);
        if (nr) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    if (nr) {
                        repaint();
                    }
                }
            });
        }
    }

    @Override
    public GSMDSource getSource() {
        return gSource;
    }

    @Override
    public void setSource(GSMDSource pValue) {
        if (gSource != pValue) {
            stop();
            if (gSource != null) {
                gSource.removeSourceListener(this);
            }
            gSource = pValue;
            if (gSource != null) {
                gSource.addSourceListener(this);
            }
            invalidateCache(true);
            prepaint(true);
            repaint();
        }
    }

    @Override
    public boolean showVideo() {
        if (!gVideoShowing) {
            gVideoShowing = true;
            notifyShowVideo();
            prepaint(true);
            repaint();
            updateLinkedViewers();
            return true;
        }
        return false;
    }

    @Override
    public boolean showImages() {
        if (gVideoShowing) {
            pause();
            gVideoShowing = false;
            notifyShowImage();
            prepaint(true);
            repaint();
            updateLinkedViewers();
            return true;
        }
        return false;
    }

    @Override
    public boolean isPlaying() {
        return gVideoShowing && ((!gVideoPlaybackController.isStopped()) || gVideoOnHold);
    }

    @Override
    public void setBackgroundImage(ImageIcon pValue) {
        if (gBackgroundImage != pValue) {
            gBackgroundImage = pValue;
            prepaint(true);
            repaint();
        }
    }

    @Override
    public ImageIcon getBackgroundImage() {
        return gBackgroundImage;
    }

    @Override
    public void setLoadingImage(ImageIcon pValue) {
        if (gLoadingImage != pValue) {
            gLoadingImage = pValue;
            prepaint(true);
            repaint();
        }
    }

    @Override
    public ImageIcon getLoadingImage() {
        return gLoadingImage;
    }

    @Override
    public void setErrorImage(ImageIcon pValue) {
        if (gErrorImage != pValue) {
            gErrorImage = pValue;
            prepaint(true);
            repaint();
        }
    }

    @Override
    public ImageIcon getErrorImage() {
        return gErrorImage;
    }

    @Override
    public int getIndex() {
        int result;
        if (gSource == null) {
            result = gIndex;
        } else {
            result = gSource.cropIndex(gIndex);
        }
        return result;
    }

    @Override
    public int getFrameIndex() {
        int result;
        if (gSource == null) {
            result = gFrameIndex;
        } else {
            result = Math.abs(gSource.cropIndex(-(gFrameIndex + 1))) - 1;
        }
        return result;
    }

    /**
     * @return the index of the image in the image database
     */
    @Override
    public int getContinuousIndex() {
        int result;
        if (gSource == null) {
            result = gIndex;
        } else {
            // getJP2Index splits the index into an entry (x) and a position within it (y); the
            // result is the entry's image start plus that position, cropped.
            Point JP2Index = gSource.getJP2Index(gIndex);
            result = gSource.cropIndex(gSource.getImageStart(JP2Index.x) + JP2Index.y);
        }
        return result;
    }

    @Override
    public int getContinuousFrameIndex() {
        int result;
        if (gSource == null) {
            result = gFrameIndex;
        } else {
            Point JP2Index = new Point(getJP2IndexFromVideoIndex(gVideoIndex), gFrameIndex);
            int frameIndex = JP2Index.y < 0 ? Math.abs(JP2Index.y) - 1 : JP2Index.y; // Negative frame indexes are stored as -(index + 1)
            result = gSource.cropIndex(-(gSource.getVideoStart(JP2Index.x) + frameIndex + 1));
        }
        return result;
    }

    @Override
    public boolean setIndex(int pValue) {
        showImages();
        if (pValue != gIndex) {
            // gSource may be null, for example on a linked viewer.
            Point oldJP2Index = gSource == null ? new Point() : gSource.getJP2Index(gIndex);
            int imageCount = gSource == null ? 0 : gSource.getTotalImageCount();
            // Without a source the count is 0, and the clamp yields 0.
            gIndex = Math.max(0, Math.min(imageCount - 1, pValue));
            Point newJP2Index = gSource == null ? new Point() : gSource.getJP2Index(gIndex);
            // A preceding image of equal width and lower height is treated as a separate databar
            Dimension imgDims = gSource == null ? new Dimension() : gSource.getDimensions(gIndex, 0);
            Dimension dbDims = gIndex > 0 && gSource != null ? gSource.getDimensions(gIndex - 1, 0) : new Dimension();
            // Example: with the option on, image 8 at 1024 x 1024 and image 7 at 1024 x 128 make
            // image 7 the databar for image 8.
            if (g201402SeparateDatabar && dbDims.width == imgDims.width && dbDims.height < imgDims.height) {
                gDatabarIndex = gIndex - 1;
            } else {
                gDatabarIndex = Integer.MIN_VALUE;
            }
            invalidateCache(oldJP2Index.x != newJP2Index.x);
            prepaint(true);
            repaint();
            updateLinkedViewers();
        }
        return gIndex == pValue;
    }

    @Override
    public boolean setVideoIndex(int pValue) {
        showVideo();
        int videoIndex;
        if (pValue < 0) {
            videoIndex = getVideoIndexFromFrameIndex(pValue);
        } else {
            videoIndex = pValue;
        }
        if (videoIndex != gVideoIndex) {
            Point oldJP2Index = new Point(getJP2IndexFromVideoIndex(gVideoIndex), gFrameIndex);
            int videoCount = gSource == null ? 0 : gSource.getVideoCount();
            gVideoIndex = Math.max(0, Math.min(videoCount - 1, videoIndex));
            Point newJP2Index = new Point(getJP2IndexFromVideoIndex(gVideoIndex), gFrameIndex);
            invalidateCache(oldJP2Index.x != newJP2Index.x);
            prepaint(true);
            repaint();
            updateLinkedViewers();
        }
        return gVideoIndex == videoIndex;
    }

    @Override
    public int getVideoIndex() {
        return gVideoIndex;
    }

    @Override
    public boolean setZoom(int pValue) {
        if (pValue == gDiscardLevel) {
            setFit(false);
        } else {
            pause();
            gDiscardLevel = Math.max(0, Math.min(4, pValue));
            gFit = false;
            invalidateCache(true);
            prepaint(true);
            repaint();
        }
        return gDiscardLevel == pValue;
    }

    @Override
    public int getZoom() {
        return gDiscardLevel;
    }

    @Override
    public boolean setFit(boolean pFit) {
        if (gFit != pFit) {
            pause();
            gFit = pFit;
            if (gFit) {
                gDiscardLevel = getFitDiscardLevel(getWidth(), getHeight());
                gCenterX = 0.5;
                gCenterY = 0.5;
                gFittedWidth = getWidth();
                gFittedHeight = getHeight();
                gFittedIndex = getCurrentIndex();
            }
            invalidateCache(true);
            prepaint(true);
            repaint();
        }
        return gFit == pFit;
    }

    @Override
    public boolean isFit() {
        return gFit;
    }

    @Override
    public boolean setShift(int pValue) {
        if (pValue == gShiftLevel) {
            setTonemap(false);
        } else {
            pause();
            gShiftLevel = Math.max(0, Math.min(4, pValue));
            gTonemap = false;
            invalidateCache(false);
            prepaint(true);
            repaint();
            updateLinkedViewers();
        }
        return gShiftLevel == pValue;
    }

    @Override
    public int getShift() {
        return gShiftLevel;
    }

    @Override
    public boolean setTonemap(boolean pValue) {
        if (pValue != gTonemap) {
            pause();
            gTonemap = pValue;
            invalidateCache(false);
            prepaint(true);
            repaint();
            updateLinkedViewers();
        }
        return gTonemap == pValue;
    }

    @Override
    public boolean isTonemapped() {
        return gTonemap;
    }

    /**
     * Copies the view state of another viewer and resizes this viewer by a power of two
     * so that it fits the given width and height.
     */
    public void scale(GSMDBasicViewer source, int width, int height) {
        gSource = source.getSource();
        gCenterX = source.gCenterX;
        gCenterY = source.gCenterY;
        gDiscardLevel = source.gDiscardLevel;
        gDiscardLimit = source.gDiscardLimit;
        gFit = source.gFit;
        gFittedHeight = source.gFittedHeight;
        gFittedWidth = source.gFittedWidth;
        gFittedIndex = source.gFittedIndex;
        gFrameIndex = source.gFrameIndex;
        gIndex = source.gIndex;
        gShiftLevel = source.gShiftLevel;
        gTonemap = source.gTonemap;
        gVideoShowing = source.gVideoShowing;

        // Fit mode is forced when the other viewer is larger than the image at its level or at the
        // limit level.
        Dimension dims = gSource.getDimensions(gIndex, gDiscardLevel);
        if (source.getWidth() > dims.width || source.getHeight() > dims.height) {
            gFit = true;
        }

        Dimension limdims = gSource.getDimensions(gIndex, gDiscardLimit);
        if (source.getWidth() > limdims.width || source.getHeight() > limdims.height) {
            gFit = true;
        }

        // The size ratio is rounded to a power of two. Example: an 800 x 600 source viewer on a
        // 1600 x 1200 image with a 400 x 300 target gives scale 0.5, pwr -1 and size 400 x 300,
        // and outside fit mode the discard level rises by one.
        double scaleX = (double) width / (double) Math.min(source.getWidth(), dims.width);
        double scaleY = (double) height / (double) Math.min(source.getHeight(), dims.height);
        double scale = Math.min(scaleX, scaleY);
        int pwr = (int) Math.round(Math.log(scale) / Math.log(2));
        double rscale = GSMDHMath.pow(2, pwr);
        setSize((int) Math.round(source.getWidth() * rscale), (int) Math.round(source.getHeight() * rscale));

        if (gFit) {
            gDiscardLevel = getFitDiscardLevel(getWidth(), getHeight());
            gCenterX = 0.5;
            gCenterY = 0.5;
            gFittedWidth = getWidth();
            gFittedHeight = getHeight();
            gFittedIndex = getCurrentIndex();
        } else {
            gDiscardLevel -= pwr;
        }
        invalidateCache(true);
        prepaint(true);
        repaint();
        updateLinkedViewers();
    }

    @Override
    public boolean play() {
        int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
        final int frameCount = gSource == null ? 0 : gSource.getFrameCount(JP2Index);
        if (gFrameIndex >= frameCount - 1) {
            gFrameIndex = 0;
        }
        if (gVideoPlaybackController.isStopped()) {
            Thread playbackThread = new Thread(gVideoPlaybackController);
            playbackThread.start();
        }
        int safety = 100;
        for (int i = 0; i < safety; i++) {
            if (!gVideoPlaybackController.isStopped()) {
                return true;
            }
            sleepWithoutAnnoyingWarningFromNetbeans(10);
        }
        return !gVideoPlaybackController.isStopped();
    }

    @Override
    public boolean pause() {
        gVideoPlaybackController.pause();
        int safety = 100;
        for (int i = 0; i < safety; i++) {
            if (gVideoPlaybackController.isStopped()) {
                return true;
            }
            sleepWithoutAnnoyingWarningFromNetbeans(10);
        }
        return gVideoPlaybackController.isStopped();
    }

    @Override
    public boolean stepForward() {
        return stepTo(gFrameIndex + 1);
    }

    @Override
    public boolean stepBack() {
        return stepTo(gFrameIndex - 1);
    }

    @Override
    public boolean stepTo(int pValue) {
        showVideo();
        if (pValue != gFrameIndex) {
            pause();
            int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
            final int frameCount = gSource == null ? 0 : gSource.getFrameCount(JP2Index);
            int discardLevel = Math.max(gDiscardLevel, gDiscardLimit);
            int renderedFrameCount = gSource == null ? 0 : gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap);
            gFrameIndex = Math.max(0, Math.min(frameCount - 1, pValue));
            if (gVideoShowing) {
                bumpVideo(gFrameIndex, renderedFrameCount, frameCount);
            }
            updateLinkedViewers();
        }
        return gFrameIndex == pValue;
    }

    @Override
    public boolean stop() {
        gVideoPlaybackController.stop();
        int safety = 100;
        for (int i = 0; i < safety; i++) {
            if (gVideoPlaybackController.isStopped()) {
                return true;
            }
            sleepWithoutAnnoyingWarningFromNetbeans(10);
        }
        return gVideoPlaybackController.isStopped();
    }

    /**
     * Picks the level from the larger of the two full-resolution size-to-viewer ratios, with the
     * databar added to the height: up to 1.5 gives 0, up to 3 gives 1, up to 6 gives 2, up to 12
     * gives 3, and above that 4. Example: a 4000 x 3000 image in an 800 x 600 viewer gives ratio 5
     * and level 2. A zero viewer dimension leaves its ratio at 1.
     */
    private int getFitDiscardLevel(int pWidth, int pHeight) {
        GSMDSource src = getSource();
        int index = getCurrentIndex();
        int dbIndex = gVideoShowing ? Integer.MIN_VALUE : gDatabarIndex;
        Dimension dims = src == null ? new Dimension() : src.getDimensions(index, 0);
        Dimension dbDims = src == null || dbIndex == Integer.MIN_VALUE ? new Dimension() : src.getDimensions(dbIndex, 0);
        int res = 0;
        double x = 1, y = 1;
        try {

            if (pWidth != 0) {
                x = (double) dims.width / (double) pWidth;
            }
            if (pHeight != 0) {
                y = (double) (dims.height + dbDims.height) / (double) pHeight;
            }
            double z = Math.max(x, y);
            if (z <= 1.5) {
                res = 0;
            }
            if (z > 1.5 && z <= 3.0) {
                res = 1;
            }
            if (z > 3.0 && z <= 6.0) {
                res = 2;
            }
            if (z > 6.0 && z <= 12.0) {
                res = 3;
            }
            if (z > 12) {
                res = 4;
            }
        } catch (Exception e) {
            res = 0;
        }
        return res;
    }

    /* Event methods */
    @Override
    public void sourceOpen(int pWarning, int pUrCode) {
        if (gFit) {
            gDiscardLevel = getFitDiscardLevel(getWidth(), getHeight());
            gFittedWidth = getWidth();
            gFittedHeight = getHeight();
            gFittedIndex = getCurrentIndex();
        }
        invalidateCache(true);
        gOpening = true;
        prepaint(true);
        repaint();
    }

    @Override
    public void sourceFailed(int pError, int pUrCode) {
        invalidateCache(true);
        gOpening = false;
        prepaint(false);
        repaint();
    }

    @Override
    public void sourceTileRenderStart() {
        gOpening = true;
    }

    @Override
    public void sourceTileReady(int pJP2Index, int pIndex, int pDiscardLevel, int pShiftLevel, boolean pTonemap, int pX, int pY) {
        Point pIndex2 = gSource == null ? new Point() : gSource.getJP2Index(getCurrentIndex());
        if ((pShiftLevel == gShiftLevel || (pTonemap && gTonemap)) && pJP2Index == pIndex2.x && pIndex == pIndex2.y) {
            Rectangle tileRect = gFit ? getAllTiles(pIndex, pDiscardLevel) : getVisibleTiles(pIndex, pDiscardLevel);
            if (tileRect.contains(pX, pY)) {
                prepaint(true);
                repaint();
            }
        }
    }

    @Override
    public void sourceTileFailed(int pError, int pUrCode, int pJP2Index, int pIndex, int pDiscardLevel, int pShiftLevel, boolean pTonemap, int pX, int pY) {
        Point pIndex2 = gSource == null ? new Point() : gSource.getJP2Index(getCurrentIndex());
        if ((pShiftLevel == gShiftLevel || (pTonemap && gTonemap)) && pJP2Index == pIndex2.x && pIndex == pIndex2.y) {
            Rectangle tileRect = gFit ? getAllTiles(pIndex, pDiscardLevel) : getVisibleTiles(pIndex, pDiscardLevel);
            if (tileRect.contains(pX, pY)) {
                prepaint(true);
                repaint();
            }
        }
    }

    @Override
    public void sourceTileRenderStop() {
        gOpening = false;
    }

    @Override
    public void sourceFrameRenderStart() {
        gOpening = true;
    }

    @Override
    public void sourceFrameReady(int pJP2Index, int pIndex, int pDiscardLevel, int pShiftLevel, boolean pTonemap, int pX, int pY) {
        Point pIndex2 = gSource == null ? new Point() : gSource.getJP2Index(getCurrentIndex());
        if ((pShiftLevel == gShiftLevel || (pTonemap && gTonemap)) && pJP2Index == pIndex2.x && pIndex == pIndex2.y) {
            prepaint(true);
            repaint();
        }
    }

    @Override
    public void sourceFrameFailed(int pError, int pUrCode, int pJP2Index, int pIndex, int pDiscardLevel, int pShiftLevel, boolean pTonemap, int pX, int pY) {
        Point pIndex2 = gSource == null ? new Point() : gSource.getJP2Index(getCurrentIndex());
        if ((pShiftLevel == gShiftLevel || (pTonemap && gTonemap)) && pJP2Index == pIndex2.x && pIndex == pIndex2.y) {
            prepaint(true);
            repaint();
        }
    }

    @Override
    public void sourceFrameRenderStop() {
        gOpening = false;
    }

    @Override
    public void sourceDatabarPositionUpdated(int pOldValue, int pNewValue) {
        invalidateCache(true);
        gOpening = true;
        prepaint(true);
        repaint();
    }

    @Override
    public void sourceClose() {
        invalidateCache(true);
        gOpening = false;
        prepaint(false);
        repaint();
    }

    /**
     * Queued calls run after the calling method returns, in the order they were queued.
     */
    private void notify(Runnable pNotification) {
        // Listeners are notified on the EDT
        SwingUtilities.invokeLater(pNotification);
    }

    /* Notify methods */
    public synchronized void notifyShowImage() {
        Iterator<GSMDViewerListener> it = gListeners.iterator();
        while (it.hasNext()) {
            final GSMDViewerListener listener = it.next();
            notify(new Runnable() {

                @Override
                public void run() {
                    listener.viewerShowImage();
                }
            });
        }
    }

    public synchronized void notifyShowVideo() {
        Iterator<GSMDViewerListener> it = gListeners.iterator();
        while (it.hasNext()) {
            final GSMDViewerListener listener = it.next();
            notify(new Runnable() {

                @Override
                public void run() {
                    listener.viewerShowVideo();
                }
            });
        }
    }

    public synchronized void notifyVideoBuffering() {
        Iterator<GSMDViewerListener> it = gListeners.iterator();
        while (it.hasNext()) {
            final GSMDViewerListener listener = it.next();
            notify(new Runnable() {

                @Override
                public void run() {
                    listener.viewerVideoBuffering();
                }
            });
        }
    }

    public synchronized void notifyVideoBuffered() {
        Iterator<GSMDViewerListener> it = gListeners.iterator();
        while (it.hasNext()) {
            final GSMDViewerListener listener = it.next();
            notify(new Runnable() {

                @Override
                public void run() {
                    listener.viewerVideoBuffered();
                }
            });
        }
    }

    public synchronized void notifyVideoPlay() {
        Iterator<GSMDViewerListener> it = gListeners.iterator();
        while (it.hasNext()) {
            final GSMDViewerListener listener = it.next();
            notify(new Runnable() {

                @Override
                public void run() {
                    listener.viewerVideoPlay();
                }
            });
        }
    }

    public synchronized void notifyVideoPause() {
        Iterator<GSMDViewerListener> it = gListeners.iterator();
        while (it.hasNext()) {
            final GSMDViewerListener listener = it.next();
            notify(new Runnable() {

                @Override
                public void run() {
                    listener.viewerVideoPause();
                }
            });
        }
    }

    public synchronized void notifyVideoStop() {
        Iterator<GSMDViewerListener> it = gListeners.iterator();
        while (it.hasNext()) {
            final GSMDViewerListener listener = it.next();
            notify(new Runnable() {

                @Override
                public void run() {
                    listener.viewerVideoStop();
                }
            });
        }
    }

    /**
     * Frame change used by playback, stepTo and stop. It clamps pos to the current video, reports
     * progress with the caller's rendered and total counts, invalidates tiles so the old frame
     * stays visible until the new one is ready, then prepaints and repaints.
     */
    public synchronized void bumpVideo(int pos, int maxpos, int max) {
        int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
        final int frameCount = gSource == null ? 0 : gSource.getFrameCount(JP2Index);
        gFrameIndex = Math.max(0, Math.min(frameCount - 1, pos));
        notifyVideoProgress(gFrameIndex, maxpos, max);
        invalidateCache(false);
        prepaint(true);
        repaint();
    }

    /**
     * pos is the clamped frame, maxpos the rendered frame count and max the total frame count, as
     * bumpVideo passes them.
     */
    public synchronized void notifyVideoProgress(final int pos, final int maxpos, final int max) {
        Iterator<GSMDViewerListener> it = gListeners.iterator();
        while (it.hasNext()) {
            final GSMDViewerListener listener = it.next();
            notify(new Runnable() {

                @Override
                public void run() {
                    listener.viewerVideoProgress(pos, maxpos, max);
                }
            });
        }
    }

    public synchronized void notifyPan(int X, int Y) {
        Iterator<GSMDViewerListener> it = gListeners.iterator();
        while (it.hasNext()) {
            final GSMDViewerListener listener = it.next();
            notify(new Runnable() {

                @Override
                public void run() {
                    listener.viewerPan(X, Y);
                }
            });
        }
    }

    public synchronized void notifyZoom(final int pValue) {
        Iterator<GSMDViewerListener> it = gListeners.iterator();
        while (it.hasNext()) {
            final GSMDViewerListener listener = it.next();
            notify(new Runnable() {

                @Override
                public void run() {
                    listener.viewerZoom(pValue);
                }
            });
        }
    }

    @Override
    public boolean addViewerListener(GSMDViewerListener pListener) {
        if (gListeners.contains(pListener)) {
            return false;
        } else {
            return gListeners.add(pListener);
        }
    }

    @Override
    public boolean removeViewerListener(GSMDViewerListener pListener) {
        if (!gListeners.contains(pListener)) {
            return false;
        } else {
            return gListeners.remove(pListener);
        }
    }

    @Override
    public boolean setImageVisible(boolean pOption) {
        if (pOption != gImageVisible) {
            gImageVisible = pOption;
            repaint();
        }
        return gImageVisible == pOption;
    }

    @Override
    public boolean isImageVisible() {
        return gImageVisible;
    }

    @Override
    public boolean setMouseActive(boolean pActive) {
        if (pActive != gMouseActive) {
            gMouseActive = pActive;
        }
        return gMouseActive == pActive;
    }

    @Override
    public boolean isMouseActive() {
        return gMouseActive;
    }

    @Override
    public void beginUpdate() {
        gUpdating = true;
    }

    @Override
    public void endUpdate() {
        if (gUpdating) {
            gUpdating = false;
            boolean nu = gNeedsUpdate || gFit && (gFittedWidth != getWidth() || gFittedHeight != getHeight());
            boolean nr = gNeedsRepaint;
            if (nu) {
                prepaint(true);
            }
            if (nr) {
                repaint();
            }

        }
    }

    @Override
    public Rectangle getVisibleArea() {
        if (gSource == null) {
            return new Rectangle();
        }
        Dimension fullImageDims = gSource.getDimensions(getIndex(), 0);
        if (gFit) {
            return new Rectangle(0, 0, fullImageDims.width, fullImageDims.height);
        }
        // The absolute position of the center of the image
        double absCenterX = gCenterX * fullImageDims.width;
        double absCenterY = gCenterY * fullImageDims.height;
        // The absolute coordinates of the viewer in the image
        int discardLevel = Math.max(gDiscardLevel, gDiscardLimit);
        double pw2disc = GSMDHMath.pow(2, discardLevel);
        int viewerWidth = getWidth() * (int) Math.round(pw2disc);
        int viewerHeight = getHeight() * (int) Math.round(pw2disc);
        int viewerLeft = (int) Math.round(absCenterX - (viewerWidth / 2.0));
        int viewerTop = (int) Math.round(absCenterY - (viewerHeight / 2.0));
        int viewerRight = viewerLeft + viewerWidth;
        int viewerBottom = viewerTop + viewerHeight;
        return new Rectangle(viewerLeft, viewerTop, viewerRight - viewerLeft, viewerBottom - viewerTop);
    }

    @Override
    public boolean bufferVideo(int pDelay) {
        if (gVideoShowing) {
            final int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
            final int delay = pDelay;
            if (pDelay <= 0) {
                int discardLevel = Math.max(gDiscardLimit, gFit ? getFitDiscardLevel(getWidth(), getHeight()) : gDiscardLevel);
                gSource.requestVideo(JP2Index, discardLevel, gShiftLevel, gTonemap);
                return true;
            }
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    Calendar start = Calendar.getInstance();
                    while (Calendar.getInstance().getTimeInMillis() - start.getTimeInMillis() < delay) {
                        sleepWithoutAnnoyingWarningFromNetbeans(10);
                    }
                    int discardLevel = Math.max(gDiscardLimit, gFit ? getFitDiscardLevel(getWidth(), getHeight()) : gDiscardLevel);
                    gSource.requestVideo(JP2Index, discardLevel, gShiftLevel, gTonemap);
                }
            });
            t.start();
            return true;
        }
        return false;
    }

    @Override
    public void setZoomLimit(int pValue) {
        if (gDiscardLimit != pValue) {
            int oldDiscardLevel = Math.max(gDiscardLimit, gFit ? getFitDiscardLevel(getWidth(), getHeight()) : gDiscardLevel);
            gDiscardLimit = pValue;
            int newDiscardLevel = Math.max(gDiscardLimit, gFit ? getFitDiscardLevel(getWidth(), getHeight()) : gDiscardLevel);
            if (oldDiscardLevel != newDiscardLevel) {
                invalidateCache(true);
                prepaint(true);
                repaint();
            }
        }
    }

    @Override
    public int getZoomLimit() {
        return gDiscardLimit;
    }

    @Override
    public int getAppliedZoom() {
        return Math.max(gDiscardLimit, gDiscardLevel);
    }

    @Override
    public boolean has201402SeparateDatabar() {
        return g201402SeparateDatabar;
    }

    @Override
    public void set201402SeparateDatabar(boolean pValue) {
        g201402SeparateDatabar = pValue;
    }

    @Override
    public boolean isVideoShowing() {
        return gVideoShowing;
    }

    @Override
    public boolean isVideoRepeating() {
        return gVideoPlaybackController.isRepeating();
    }

    @Override
    public void setVideoRepeating(boolean pValue) {
        gVideoPlaybackController.setRepeat(pValue);
    }

    @Override
    public boolean linkViewer(GSMDViewer pViewer) {
        boolean result;
        if (gLinkedViewers.indexOf(pViewer) < 0) {
            result = gLinkedViewers.add(pViewer);
        } else {
            result = false;
        }
        if (result) {
            updateLinkedViewer(pViewer);
        }
        return result;
    }

    /**
     * The other viewer first drops any link back to this one, so its own updates are not pushed
     * back here, unless both show the same source, which unlinking would unset here. The changes
     * are batched between beginUpdate and endUpdate so it redraws once. This runs later on the EDT.
     */
    private void updateLinkedViewer(final GSMDViewer pViewer) {
        final GSMDViewer self = this;
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                if (pViewer.getSource() != getSource()) {
                    pViewer.unlinkViewer(self);
                }
                pViewer.beginUpdate();
                // For a GSMDBasicViewer, setSource does nothing when the viewer already has this
                // source, so its caches survive.
                pViewer.setSource(getSource());
                if (self.isVideoShowing()) {
                    // Video mode is mirrored through stepTo and image mode through setIndex; on a
                    // GSMDBasicViewer each switches the mode as well.
                    pViewer.stepTo(self.getFrameIndex());
                } else {
                    pViewer.setIndex(self.getIndex());
                }
                pViewer.setShift(self.getShift());
                pViewer.setTonemap(self.isTonemapped());
                pViewer.endUpdate();
            }
        });
    }

    /**
     * Queues one update per linked viewer, and each update reads this viewer's state when it runs
     * on the event thread, not when it is queued.
     */
    private void updateLinkedViewers() {
        for (GSMDViewer viewer : gLinkedViewers) {
            updateLinkedViewer(viewer);
        }
    }

    @Override
    public boolean unlinkViewer(GSMDViewer pViewer) {
        boolean result = gLinkedViewers.remove(pViewer);
        if (result) {
            if (pViewer.getSource() == gSource) {
                pViewer.setSource(null);
            }
        }
        return result;
    }

    @Override
    public void unlinkAll() {
        for (GSMDViewer viewer : gLinkedViewers) {
            if (viewer.getSource() == gSource) {
                viewer.setSource(null);
            }
        }
        gLinkedViewers.clear();
    }
}
