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
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImagingOpException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDPointComparator;

import org.imgscalr.Scalr;

/**
 * Tiled viewer for JP2 images and video frames supplied by a {@link GSMDSource}.
 *
 * @see GSMDViewerListener
 * @see GSMDOverlay
 */
public class GSMDVIViewer extends Component implements GSMDSourceListener, GSMDViewer
{
    // Fields
    private GSMDSource gSource = null;
    private int gIndex = 0;
    private int gDatabarIndex = Integer.MIN_VALUE;
    private boolean g201402SeparateDatabar = false;
    private int gVideoIndex = 0;
    private int gFrameIndex = 0;
    private int gDiscardLevel = 2;
    private int gDiscardLimit = 0;
    private int gShiftLevel = 0;
    private boolean gTonemap = false;
    private boolean gDrawPolygon = false;
 
    ArrayList <HashMap <String, Point> > gPolygonList = new ArrayList<>();
    @Override
    public ArrayList<HashMap<String, Point>> getPolygonList() {
        return gPolygonList;
    }

    public void setPolygonList(ArrayList<HashMap<String, Point>> gPolygonList) {
        this.gPolygonList = gPolygonList;
    }
    
 HashMap <String, Point> gPolygon = new HashMap <String, Point> ();
    @Override
    public HashMap<String, Point> getPolygon() {
        return gPolygon;
    }

    public void setPolygon(HashMap<String, Point> gPolygon) {
        this.gPolygon = gPolygon;
    }
    
    public char gPolygonCharacter = 'P';
    
    public void setgPolygonCharacter(char gPolygonCharacter) {
        this.gPolygonCharacter = gPolygonCharacter;
    }
    
    private double gCenterX = .5, gCenterY = .5;
    private ImageIcon gBackgroundImage = null;
    private ImageIcon gLoadingImage = null;
    private ImageIcon gErrorImage = null;
    private boolean gOpening = false;
    private Point gMousePosition = new Point();
    /**
     * Cache of main-image tiles keyed by tile column and row. A comparator orders the keys, since
     * Point is not Comparable.
     */
    private final TreeMap<java.awt.Point, GSMDCachedTile> gCachedTiles = new TreeMap<java.awt.Point, GSMDCachedTile>(new JGSMDPointComparator());
    /**
     * Same cache for the databar image, keyed in the databar's own tile coordinates.
     */
    private final TreeMap<java.awt.Point, GSMDCachedTile> gCachedDBTiles = new TreeMap<java.awt.Point, GSMDCachedTile>(new JGSMDPointComparator());
    private boolean gMouseClicked = false;
    private boolean gVideoShowing = false;
    private GSMDVideoPlaybackController gVideoPlaybackController = new GSMDVideoPlaybackController();
    private boolean gVideoOnHold = false;
    private final ArrayList<GSMDViewerListener> gListeners = new ArrayList<GSMDViewerListener>();
    /**
     * Cache invalidation level waiting to be applied: 0 none, 0x01 marks every cached tile
     * invalid, 0x02 empties both caches. invalidateCache only raises it, so a full request is
     * never downgraded by a later partial one. prepaint and paint apply it and reset it to 0.
     */
    private byte gInvalidateCache = 0x00; // 0x01: low  0x02: high
    private boolean gFit = false;
    private int gFittedWidth = -1, gFittedHeight = -1, gFittedIndex = Integer.MIN_VALUE;
    private boolean gImageVisible = true;
    private boolean gMouseActive = true;
    private boolean gUpdating = false;
    private boolean gPreparing = false;
    private boolean gNeedsUpdate = false;
    private boolean gNeedsRepaint = false;
    private Image gDoubleBuffer = null;
    private GSMDOverlay gOverlay = null;
    private final ArrayList<GSMDViewer> gLinkedViewers = new ArrayList<GSMDViewer>();

    @Override
    public int getAdditionalWait() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setAdditionalWait(int additionalWait) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    /**
     * Sleeps for the given time, ignoring interruptions.
     *
     * @param millis Number of milliseconds to sleep
     */
    private static void sleepWithoutAnnoyingWarningFromNetbeans(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ignore)
        {
        }
    }

    /**
     * Calculates the JP2 file index which holds the video with the specified video index.
     *
     * @param videoIndex The video index to get the matching JP2 file index of
     * @return The JP2 file index matching with the specified video index
     */
    private int getJP2IndexFromVideoIndex(int videoIndex)
    {
        // Counts only JP2 files with at least one frame, so video indices skip files without
        // video. Example: frame counts {0, 5, 0, 3} map video 0 to file 1 and video 1 to file 3.
        int[] frameCount = gSource == null ? new int[0] : gSource.getFrameCounts();
        int foundIndex = -1;
        for (int i = 0; i < frameCount.length; i ++)
        {
            if (frameCount[i] > 0)
            {
                foundIndex ++;
            }
            if (foundIndex >= videoIndex)
            {
                return i;
            }
        }
        // If no file matches, the result is the number of videos found minus one (at least 0), not
        // a file index.
        return Math.max(0, foundIndex);
    }

    /**
     * Calculates the video index which holds the specified (negative, 1-based) frame index.
     *
     * @param frameIndex The frame index to get the matching video index of
     * @return The video index matching with the specified frame index
     */
    private int getVideoIndexFromFrameIndex(int frameIndex)
    {
        // Frame indices are negative and 1-based, so -1 becomes 0 here. Example: frame counts {0,
        // 5, 0, 3} and frame -7 give absolute frame 6, which lies in file 3's range [5, 8), so the
        // result is video 1.
        int absFrameIndex = Math.abs(frameIndex) - 1;
        int[] frameCount = gSource == null ? new int[0] : gSource.getFrameCounts();
        int foundIndex = -1;
        int frameOffset = 0;
        for (int i = 0; i < frameCount.length; i ++)
        {
            if (frameCount[i] > 0)
            {
                foundIndex ++;
            }
            // Files with zero frames have an empty range, so they can never match; they only add 0
            // to the running offset.
            if (absFrameIndex >= frameOffset && absFrameIndex < frameOffset + frameCount[i])
            {
                return foundIndex;
            }
            frameOffset += frameCount[i];
        }
        // A frame beyond all ranges falls back to the last video counted.
        return Math.max(0, foundIndex);
    }
    
    public void setDrawPolygon (boolean b) {
        this.gDrawPolygon = b;
    }
    
    public void setDrawPolygonCoordinates () {
       Point pt = this.gSource.mouseOnImage;
       System.err.printf ("pt(%c): (%d %d)\n" ,gPolygonCharacter, pt.x, pt.y);
       if ( gPolygon.size() < 4) {
            gPolygon.put(gPolygonCharacter + ":" + Integer.toString(gPolygon.size()) , pt);
        } else {
            int idx = ((char) gPolygonCharacter)-80;
            if (idx < gPolygonList.size()) {
                gPolygonList.set(idx, this.gPolygon);
            } else {
                gPolygonList.add(this.gPolygon);
            }
        }
    }
      
    /**
     * Replaces the polygon vertex nearest to pt with pt. A vertex at distance 0 only seeds
     * minDistance and is never chosen.
     */
    private void updatePolygon (Point pt) {
        double minDistance = -1.0;
        Point minP = null;
        String minK = null;
        
        Set <String> k = gPolygon.keySet();
        Iterator <String> iter = k.iterator();
        double d = 0.0;
        while (iter.hasNext()) {
            String s = iter.next();
            Point p = gPolygon.get(s);
            d = pt.distanceSq(p);
            // The first key seeds the minimum so that later distances have something to compare
            // against.
            if (minDistance < 0.0) { minDistance = d; minK = s; }
            if (d > 0.0 && d <= minDistance) { minDistance = d; minK = s; minP = p; }
        }
        if (minP != null) {
            gPolygon.replace(minK, pt);
            System.err.printf("pt: (%d %d) nearest (%d %d), Distance %f\n", pt.x, pt.y, minP.x, minP.y, minDistance);
        } else {
            System.err.printf("pt: (%d %d), Distance %f\n", pt.x, pt.y, minDistance);
        }
    }

    /**
     * Class used to add a cached image to the internal tile cache.
     */
    class GSMDCachedTile
    {

        /**
         * Starts false, so a tile inserted after the mark-unused pass survives that pass's
         * clean-up.
         */
        private boolean gUnused = false;
        private boolean gInvalid = false;
        private final int gEffort;
        private final BufferedImage gImage;

        /**
         * Constructor.
         *
         * @param image The image to cache
         * @param effort The effort at which the image was cached
         * @see GSMDSource#getTileBestEffort(int, int, int, boolean, int, int, boolean, int[])
         */
        public GSMDCachedTile(BufferedImage image, int effort)
        {
            gEffort = effort;
            gImage = image;
        }

        /**
         * Getter for the cached image.
         *
         * @return BufferedImage
         */
        public BufferedImage getImage()
        {
            return gImage;
        }

        /**
         * Marks the tile invalid. This should be executed when a part of the rendering settings change after caching this tile.
         *
         * @see #isInvalid()
         */
        public void invalidate()
        {
            gInvalid = true;
        }

        /**
         * Checks whether the tile is invalid, i.e. whether it has been invalidated since it was cached. This indicates a new tile has to be fetched.
         *
         * @return boolean
         * @see #invalidate()
         */
        public boolean isInvalid()
        {
            return gInvalid;
        }

        /**
         * Marks the tile used for the current iteration through the cache. Used tiles are kept in the cache.
         *
         * @see #isUnused()
         */
        public void markUsed()
        {
            gUnused = false;
        }

        /**
         * Marks the tile unused. Unused tiles can be removed from the cache.
         *
         * @see #isUnused()
         */
        public void markUnused()
        {
            gUnused = true;
        }

        /**
         * Checks whether this tile has been marked unused since it was last marked used. Only tiles which are unused are removed during the cache clean-up.
         *
         * @return boolean Whether this tile can be discarded during the next clean-up
         * @see #markUnused()
         * @see #markUsed()
         */
        public boolean isUnused()
        {
            return gUnused;
        }

        /**
         * Getter for the rendering effort (0 indicates a rendered tile, any other number indicates a cached tile at that effort) of this tile.
         *
         * @return int the rendering effort for this tile
         */
        public int getEffort()
        {
            return gEffort;
        }
    }

    /**
     * Class which keeps track of frame positions and timing for video playback. This implements Runnable and should be started in a new Thread;
     * {@link #stop} stops playback and {@link #pause} pauses the playback.
     *
     * @see #run
     * @see #stop
     * @see #pause
     * @see GSMDViewerListener
     */
    class GSMDVideoPlaybackController implements Runnable
    {

        private volatile boolean gPause = false;
        private volatile boolean gStop = false;
        /**
         * Starts true so that play() knows a new thread must be started. It is set false at loop
         * entry and true again on exit.
         */
        private volatile boolean gStopped = true;
        private boolean gRepeat = false;

        /**
         * Executes a playback loop from the current frame to the last frame or until paused or stopped. Once this method exits the value of {@link #gStopped} will be set to true. When
         * the loop starts {@link GSMDViewerListener#viewerVideoPlay()} will be called for all listeners attached to the associated {@link GSMDVIViewer}.
         *
         * @see #run
         * @see #stop
         * @see #pause
         * @see GSMDViewerListener
         */
        @Override
        public void run()
        {
            if (gSource == null)
            {
                return;
            }
            // Cleared before notifying so that play(), which polls isStopped(), sees the loop as
            // running.
            gStopped = false;
            Calendar startTime = Calendar.getInstance();
            Calendar prevTime;
            prevTime = startTime;
            notifyVideoPlay();

            int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
            int frameCount = gSource.getFrameCount(JP2Index);
            // The discard limit overrides a finer zoom, so frame counts are queried at the level
            // actually rendered.
            int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
            int startRenderedFrameCount = gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap);
            int renderedFrameCount = startRenderedFrameCount;
            int index = gFrameIndex;
            long startPos = gSource.getFramePosition(JP2Index, index);
            // The first wait is the gap between the current frame's position and the next frame's
            // position. The positions are used directly as sleep milliseconds.
            long framepos = gSource.getFramePosition(JP2Index, index + 1);
            long pos = startPos;
            // End position of the last frame; used to estimate how much playback time remains
            // while buffering.
            long endpos = gSource.getFramePosition(JP2Index, gSource.getFrameCount(JP2Index) - 1);
            long wait = Math.max(0, framepos - startPos);
            long timeDif;
            while (!gPause && !gStop)
            {
                sleepWithoutAnnoyingWarningFromNetbeans(wait);
                Calendar currentTime = Calendar.getInstance();
                timeDif = currentTime.getTimeInMillis() - prevTime.getTimeInMillis();
                // pos follows wall-clock time rather than frame steps, so a slow iteration is
                // caught up by skipping frames below.
                pos += timeDif;
                prevTime = currentTime;
                index ++;
                bumpVideo(index, renderedFrameCount, frameCount);

                // Playback ends one frame before frameCount, at the last index, unless repeat
                // restarts from frame 0.
                if (index >= frameCount - 1)
                {
                    if (!gRepeat)
                    {
                        break;
                    }
                    index = 0;
                    pos = startPos;
                }
                // Reaching the end of the rendered frames re-reads the count. If frames are still
                // missing and the source has stopped rendering, playback ends instead of waiting.
                if (index >= renderedFrameCount - 1)
                {
                    renderedFrameCount = gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap);
                    if (renderedFrameCount < frameCount)
                    {
                        if (!gSource.isRendering())
                        {
                            break;
                        }
                        notifyVideoBuffering();
                        boolean frameFound = false;
                        currentTime = Calendar.getInstance();
                        prevTime = currentTime;
                        // Buffers for at most 5 seconds, polling every 100 ms. prevTime is reset
                        // so that the pause is not counted as playback time afterwards.
                        while (currentTime.getTimeInMillis() - prevTime.getTimeInMillis() < 5000 && !gPause && !gStop)
                        {
                            sleepWithoutAnnoyingWarningFromNetbeans(100);
                            currentTime = Calendar.getInstance();
                            renderedFrameCount = gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap);
                            if (renderedFrameCount >= frameCount)
                            {
                                frameFound = true;
                                break;
                            }
                            else if (frameFound)
                            {
                                timeDif = currentTime.getTimeInMillis() - startTime.getTimeInMillis();
                                if (timeDif <= 0)
                                {
                                    continue;
                                }
                                // Frames rendered per millisecond since playback started. Example:
                                // 40 new frames in 2000 ms give 0.02.
                                double renderSpeed = (double) (renderedFrameCount - startRenderedFrameCount) / timeDif;
                                // Estimated frame from which the rest can be played without
                                // stalling. Example: 100 frames, 2000 ms left and 0.02 frames/ms
                                // give 100 - 40 = 60, so playback resumes once index is at least
                                // 60.
                                int framelim = (int) Math.ceil(frameCount - Math.max(1, (endpos - pos) * renderSpeed));
                                if (index >= framelim)
                                {
                                    break;
                                }
                            }
                            else if (renderedFrameCount >= frameCount)
                            {
                                frameFound = true;
                                break;
                            }
                            else if (renderedFrameCount > index + 1)
                            {
                                frameFound = true;
                            }
                        }
                        // No progress within the window ends playback as if paused.
                        if (!frameFound)
                        {
                            break;
                        }
                        notifyVideoBuffered();
                        prevTime = Calendar.getInstance();
                    }
                }
                framepos = gSource.getFramePosition(JP2Index, index);
                // Skips frames whose position has already passed, so a late loop drops frames
                // instead of drifting behind real time.
                while (pos > framepos && index < frameCount - 1)
                {
                    index ++;
                    framepos = gSource.getFramePosition(JP2Index, index);
                }
                wait = Math.max(0, framepos - pos);
            }

            // Stop rewinds to frame 0; pause leaves the current frame shown.
            if (gStop)
            {
                bumpVideo(0, gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap), gSource.getFrameCount(JP2Index));
                notifyVideoStop();
            }
            else
            {
                notifyVideoPause();
            }
            // Flags are cleared before gStopped is set, so a pause or stop requested after exit
            // does not leak into the next run.
            gPause = false;
            gStop = false;
            gStopped = true;
        }

        /**
         * Pauses the current playback loop. Raises the {@link #gPause} flag. If playback is already stopped this value will not be raised. The playback loop will exit once the next image is
         * reached.
         *
         * @see #run
         * @see #stop
         * @see #pause
         */
        public void pause()
        {
            // Ignored while stopped; otherwise a stale pause flag would end the next run
            // immediately.
            if (!gStopped)
            {
                gPause = true;
            }
        }

        /**
         * Stops the current playback loop. If playback isn't running, this returns the current video to its first frame.
         *
         * @see #run
         * @see #stop
         * @see #pause
         */
        public void stop()
        {
            // Without a running loop there is nobody to read gStop, so the rewind to frame 0
            // happens here directly.
            if (gStopped)
            {
                if (gSource != null)
                {
                    int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
                    int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
                    bumpVideo(0, gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap), gSource.getFrameCount(JP2Index));
                }
            }
            else
            {
                gStop = true;
            }
        }

        /**
         * Checks whether the playback loop is currently stopped.
         *
         * @return boolean Whether the playback loop is currently not running
         */
        public boolean isStopped()
        {
            return gStopped;
        }
        
       /**
         * Setter for repeat variable. This can be used to control the playback behavior
         *
         * @param value The new value or the repeat variable
         */
        public void setRepeat(boolean value)
        {
            gRepeat = value;
        }

        /**
         * Getter for repeat variable.
         *
         * @return boolean The current value for the repeat variable
         */
        public boolean isRepeating()
        {
            return gRepeat;
        }
    }

    /**
     * Basic constructor. The properties of the default instantiation of this class are:
     * <ul>
     * <li>Source: {@code null}</li>
     * <li>Frame displayed: first frame</li>
     * <li>Mode: {@link GSMDVIViewer#showImages()}</li>
     * <li>Zoom: 2</li>
     * <li>Center point: {@code (&#160;.5,&#160;.5&#160;)}</li>
     * <li>Shift: none</li>
     * <li>Tonemapping: disabled</li>
     * </ul>
     *
     */
    public GSMDVIViewer()
    {

        // Clicks act only after a press in this viewer (gMouseClicked) and never while video
        // plays.
        addMouseListener(
                new MouseListener()
                {

                    @Override
                    public void mouseClicked(MouseEvent e)
                    {
                        if (!gMouseActive)
                        {
                            return;
                        }
                        if (!isPlaying())
                        {
                            if (gMouseClicked)
                            {
                                // Zooming in is one discard level lower, zooming out one higher,
                                // but neither goes below the discard limit.
                                int discardLevelMin = Math.max(gDiscardLimit, gDiscardLevel - 1);
                                int discardLevelPlus = Math.max(gDiscardLimit, gDiscardLevel + 1);
                                if (gDrawPolygon == true)
                                {
                                    // In polygon mode a single plain click adds a vertex. Double
                                    // clicks are handled in mousePressed, which advances the
                                    // polygon letter.
                                    if (e.getClickCount() < 2 && e.isControlDown() == false) {
                                        setDrawPolygonCoordinates();
                                        setPolygonUpdated();
                                    } else {
                                        System.out.printf ("CTRL: %c\n" , gPolygonCharacter);
                                    }
                                } else {
                                    // An exact modifier comparison, so a click with any modifier
                                    // key held does nothing here.
                                    if (e.getModifiers() == InputEvent.BUTTON1_MASK) // Zoom in
                                    {
                                        // Dimensions at the target level convert the click's pixel
                                        // offset from the viewer centre into a fraction of the
                                        // image. Example: a click 100 px right of centre on an
                                        // image 2000 px wide moves the centre by 0.05.
                                        Dimension dims = gSource == null ? new Dimension() : gSource.getDimensions(gIndex, discardLevelMin);
                                        double difX = e.getX() - getWidth() / 2.0;
                                        double difY = e.getY() - getHeight() / 2.0;
                                        setCenter(Math.min(1, Math.max(0, gCenterX + (1.0 / dims.width) * difX)), Math.min(1, Math.max(0, gCenterY + (1.0 / dims.height) * difY)));
                                        setZoom(discardLevelMin);
                                        notifyZoom(discardLevelMin);
                                    }
                                    else if (e.getModifiers() == InputEvent.BUTTON3_MASK) // Zoom out
                                    {
                                        setZoom(discardLevelPlus);
                                        notifyZoom(discardLevelPlus);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void mousePressed(MouseEvent e)
                    {
                        if (!gMouseActive)
                        {
                            return;
                        }
                        gMousePosition = e.getPoint();
                        gMouseClicked = true;
                        
                        // A multi-click starts a new polygon under the next letter and discards
                        // the current vertices.
                        if ( (e.getClickCount() > 1)  && (gDrawPolygon == true))  {
                            setgPolygonCharacter ( (char) (gPolygonCharacter+1));
                            gPolygon = new HashMap <String, Point> ();
                        }
                    }

                    @Override
                    public void mouseReleased(MouseEvent e)
                    {
                    }

                    @Override
                    public void mouseEntered(MouseEvent e)
                    {
                    }

                    @Override
                    public void mouseExited(MouseEvent e)
                    {
                    }
                });

        addMouseMotionListener(
                new MouseMotionListener()
                {

                    @Override
                    public void mouseDragged(MouseEvent e)
                    {
                        if (!gMouseActive)
                        {
                            return;
                        }
                        if (gFit)
                        {
                            return;
                        }
                        Point newPos = e.getPoint();
                        int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
                        Dimension imgDims = gSource == null ? new Dimension() : gSource.getDimensions(getCurrentIndex(), discardLevel);
                        // Pointer movement is turned into a fraction of the image at the applied
                        // level. The sign makes the image follow the pointer: dragging right
                        // lowers gCenterX.
                        double difX = (1.0 / imgDims.width) * (gMousePosition.x - newPos.x);
                        double difY = (1.0 / imgDims.height) * (gMousePosition.y - newPos.y);
                        // The comparison is made on these normalized fractions.
                        if (difX > 10 || difY > 10)
                        {
                            gMouseClicked = false;
                        }
                        // The centre is clamped to [0, 1], so panning stops at the image edges.
                        setCenter(Math.max(0, Math.min(1, gCenterX + difX)), Math.max(0, Math.min(1, gCenterY + difY)));
                        gMousePosition = newPos;
                        notifyPan(gMousePosition.x, gMousePosition.y);
                        prepaint(true);
                        repaint();
                    }

                    @Override
                    public void mouseMoved(MouseEvent e)
                    {
                    }
                });

        addComponentListener(
                new ComponentListener()
                {

                    @Override
                    public void componentResized(ComponentEvent ce)
                    {
                        prepaint(true);
                        repaint();
                    }

                    @Override
                    public void componentMoved(ComponentEvent ce)
                    {
                    }

                    @Override
                    public void componentShown(ComponentEvent ce)
                    {
                    }

                    @Override
                    public void componentHidden(ComponentEvent ce)
                    {
                    }
                });
    }

    /**
     * Getter for the index of the image currently being rendered regardless of whether a JP2 image or a JP2 frame is being shown.
     *
     * @return int the index of the image currently being rendered
     * @see #getIndex()
     * @see #getFrameIndex()
     * @see #getDatabarIndex()
     */
    private int getCurrentIndex()
    {
        // Still images use non-negative indices. Video frames use negative, 1-based indices.
        // Example: frame 0 of a video starting at 10 is -11.
        int frameIndex;
        int index;
        if (gSource == null)
        {
            frameIndex = - (gFrameIndex + 1);
            index = gIndex;
        }
        else
        {
            int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
            int videoStart = gSource.getVideoStart(JP2Index);
            frameIndex = gSource.cropIndex( - (videoStart + gFrameIndex + 1));  // Frames are addressed by negative, 1-based indices
            index = gSource.cropIndex(gIndex);
        }
        return gVideoShowing ? frameIndex : index;
    }

    /**
     * Calculates a rectangle containing all JP2 tiles.
     *
     * @param index The JP2 image index to retrieve the dimensions for
     * @param discardLevel The discard level to use during retrieval of the dimensions
     * @return java.awt.Rectangle Containing all JP2 tiles at the specified discard level
     */
    private Rectangle getAllTiles(int index, int discardLevel)
    {
        if (gSource == null)
        {
            return new Rectangle();
        }
        int tileWidth = gSource.getTileWidth();
        int tileHeight = gSource.getTileHeight();
        Dimension imageDims = gSource.getDimensions(index, discardLevel);
        return getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height);
    }

    /**
     * Calculates a rectangle containing all JP2 tiles.
     *
     * @param tileWidth The size of the tiles in the JP2 image
     * @param tileHeight The size of the tiles in the JP2 image
     * @param imageWidth The dimensions of the JP2 image
     * @param imageHeight The dimensions of the JP2 image
     * @return java.awt.Rectangle Containing all JP2 tiles at the specified discard level
     */
    private Rectangle getAllTiles(int tileWidth, int tileHeight, int imageWidth, int imageHeight)
    {
        int tilesLeft = 0;
        int tilesTop = 0;
        // Rounds up so that a partial tile at the edge counts. Example: 1000 px with 256 px tiles
        // gives 4 tiles.
        int tilesRight = (int) Math.ceil((double) imageWidth / tileWidth);
        int tilesBottom = (int) Math.ceil((double) imageHeight / tileHeight);
        return new Rectangle(tilesLeft, tilesTop, tilesRight - tilesLeft, tilesBottom - tilesTop);
    }

    /**
     * Calculates the tile-coordinates of the tiles which are displayed on the viewer based on the current center coordinates and the size of the viewer. For all tiles the
     * {@link #getAllTiles(int, int)} method should be used.
     *
     * @param index The JP2 image index to retrieve the dimensions for
     * @param discardLevel The discard level to use during retrieval of the dimensions
     * @return java.awt.Rectangle Describing the tile coordinates being displayed on the viewer
     */
    private Rectangle getVisibleTiles(int index, int discardLevel)
    {
        if (gSource == null)
        {
            return new Rectangle();
        }
        int tileWidth = gSource.getTileWidth();
        int tileHeight = gSource.getTileHeight();
        Dimension imageDims = gSource.getDimensions(index, discardLevel);
        double absCenterX = gCenterX * imageDims.width;
        double absCenterY = gCenterY * imageDims.height;
        int viewerLeft = (int) Math.round(absCenterX - getWidth() / 2.0);
        int viewerTop = (int) Math.round(absCenterY - getHeight() / 2.0);
        int viewerRight = viewerLeft + getWidth();
        int viewerBottom = viewerTop + getHeight();
        return getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop, viewerRight, viewerBottom);
    }

    /**
     * Calculates the tile-coordinates of the tiles which lie inside the provided rectangle. For all tiles the {@link #getAllTiles(int, int)} method should be used.
     *
     * @param tileWidth The size of the tiles in the JP2 image
     * @param tileHeight The size of the tiles in the JP2 image
     * @param viewerLeft The left position of the viewer - presumably at discardLevel - requiring tiles
     * @param viewerTop The top position of the viewer - presumably at discardLevel - requiring tiles
     * @param viewerRight The right position of the viewer - presumably at discardLevel - requiring tiles
     * @param viewerBottom The bottom position of the viewer - presumably at discardLevel - requiring tiles
     * @return java.awt.Rectangle Describing the tile coordinates inside the provided rectangle
     */
    private Rectangle getVisibleTiles(int tileWidth, int tileHeight, int viewerLeft, int viewerTop, int viewerRight, int viewerBottom)
    {
        // Integer division rounds toward zero, so a left edge up to one tile before the image
        // (e.g. -100) still starts at tile 0; the right edge rounds up to include partial tiles.
        int tilesLeft = viewerLeft / tileWidth;
        int tilesTop = viewerTop / tileHeight;
        int tilesRight = (int) Math.ceil((double) viewerRight / tileWidth);
        int tilesBottom = (int) Math.ceil((double) viewerBottom / tileHeight);
        return new Rectangle(tilesLeft, tilesTop, tilesRight - tilesLeft, tilesBottom - tilesTop);
    }

    /**
     * Helper-method for blending two colors.
     *
     * @param c1 Primary color from the current gradient
     * @param c2 Secondary color from the current gradient
     * @param alpha From 0 to 255, the alpha setting (inverted)
     * @return java.awt.Color the 8-bit blend of the input
     */
    private Color alphaBlend(Color c1, Color c2, int alpha)
    {
        // The blend weights are (revAlpha+1)/256 for c1 and (256-revAlpha)/256 for c2. Example:
        // alpha 32 gives revAlpha 223, weights 224/256 and 33/256, so c1 dominates.
        int revAlpha = Math.max(0, Math.min(255, 255 - alpha));
        double prim = (revAlpha + 1) / 256.0;
        double sec = (256 - revAlpha) / 256.0;
        int ra = (int) Math.floor(c1.getRed() * prim);
        int ga = (int) Math.floor(c1.getGreen() * prim);
        int ba = (int) Math.floor(c1.getBlue() * prim);
        ra += (int) Math.floor(c2.getRed() * sec);
        ga += (int) Math.floor(c2.getGreen() * sec);
        ba += (int) Math.floor(c2.getBlue() * sec);
        return new Color(ra, ga, ba);
    }

    /**
     * Helper-method for setting cache invalidation levels.
     *
     * @param clear If true invalidates the cache entirely
     */
    private void invalidateCache(boolean clear)
    {
        // 0x02 outranks 0x01 in the max below.
        byte invalidateCache = clear ? (byte) 0x02 : (byte) 0x01;
        gInvalidateCache = (byte) Math.max(gInvalidateCache, invalidateCache);
    }

    /**
     * Checks whether this viewer has completely loaded the entire visible rectangle.
     *
     * @param img An image to use as a means to verify completion
     * @return boolean Whether the viewer is done loading the visible rectangle
     * @see #paintToImage(java.awt.image.BufferedImage)
     */
    @Override
    public boolean verifyComplete(BufferedImage img)
    {
        // A missing image counts as complete, so callers waiting on completion do not block.
        if (img == null)
        {
            return true;
        }
        return verifyComplete(img.getWidth(), img.getHeight());
    }

    /**
     * Internal method which checks whether all visible tiles are ready for the current index in the image indicated by the supplied width and height (intended for use when painting to an
     * image). Unavailable tiles are requested.
     *
     * @return boolean Whether all tiles are currently rendered and ready for output (regardless of whether they are cached at this stage)
     */
    @Override
    public boolean verifyComplete(int width, int height)
    {
        boolean result = true;
        if (gSource != null && gSource.isOpen())
        {
            int index = getCurrentIndex();
            boolean fit = gFit;
            int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
            // In fit mode the discard level depends on the output size, so it is recomputed for
            // the requested image size and the result is recorded.
            if (gFit && (gFittedWidth != width || gFittedHeight != height || gFittedIndex != index))
            {
                discardLevel = getFitDiscardLevel(width, height);
                gFittedWidth = width;
                gFittedHeight = height;
                gFittedIndex = index;
                if (gDiscardLevel != discardLevel)
                {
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
            double absCenterX = gCenterX * imageDims.width;
            double absCenterY = gCenterY * imageDims.height;
            int viewerLeft = (int) Math.round(absCenterX - width / 2.0);
            int viewerTop = (int) Math.round(absCenterY - height / 2.0);
            int viewerRight = viewerLeft + width;
            int viewerBottom = viewerTop + height;

            // Fit mode needs every tile because the whole image is shown scaled down.
            Rectangle tileRect = fit ? getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height) : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop, viewerRight, viewerBottom);

            for (int y = tileRect.y; y < tileRect.y + tileRect.height; y ++)
            {
                for (int x = tileRect.x; x < tileRect.x + tileRect.width; x ++)
                {
                    switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, x, y))
                    {
                        // Status 1 triggers a request. Statuses 2 and 3 only mark the result
                        // incomplete and request nothing.
                        case 1: // Unavailable: request it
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
        }
        return result;
    }
    
    /**
     * Paints the visible region of the image to the supplied image. The method {@link #verifyComplete(int, int)}
     * should be used to verify that all visible tiles have been loaded. This method executes a normal call to {@link #paint(Graphics, int, int)}.
     *
     * @param img The image to paint to
     * @return boolean Whether an image was supplied
     * @see #verifyComplete(int, int)
     */
    @Override
    public boolean paintToImage(BufferedImage img)
    {
        if (img == null)
        {
            return false;
        }
        // An empty image has nothing to paint but still counts as supplied.
        if (img.getWidth() <= 0 || img.getHeight() <= 0)
        {
            return true;
        }
        paint(img.getGraphics(), img.getWidth(), img.getHeight());
        return true;
    }

    /**
     * Tasks the viewer to repaint itself. While an update or preparation is taking place the repaint is only marked as pending.
     */
    @Override
    public void repaint()
    {
        // Deferred repaints are issued later by endUpdate or by paint itself.
        if (gUpdating || gPreparing)
        {
            gNeedsRepaint = true;
        }
        else
        {
            super.repaint();
        }
    }

    /**
     * Prepares the tile cache for the current frame and view settings: ready tiles are fetched, best-effort substitutes are fetched for tiles which aren't ready and tiles which
     * are no longer visible are removed from the cache. While an update or preparation is taking place the preparation is only marked as pending.
     *
     * @param requestTiles Whether this method should request unavailable tiles from the {@link GSMDSource} linked to this {@link GSMDVIViewer}
     * @see #paint(Graphics, int, int)
     */
    @Override
    public void prepaint(boolean requestTiles)
    {
        // Re-entrant calls, e.g. from setters triggered during preparation, only set gNeedsUpdate;
        // this call re-runs itself afterwards if needed.
        if (!(gUpdating || gPreparing))
        {
            gNeedsUpdate = false;
            gPreparing = true;

            int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
            int currentWidth = getWidth();
            int currentHeight = getHeight();
            int currentIndex = getCurrentIndex();
            // Fit mode tracks the size and index it was fitted for. A change in any of them
            // changes the level and forces a full cache clear.
            if (gFit && (gFittedWidth != currentWidth || gFittedHeight != currentHeight || gFittedIndex != currentIndex))
            {
                discardLevel = getFitDiscardLevel(currentWidth, currentHeight);
                gFittedWidth = currentWidth;
                gFittedHeight = currentHeight;
                gFittedIndex = currentIndex;
                if (gDiscardLevel != discardLevel)
                {
                    gDiscardLevel = discardLevel;
                    invalidateCache(true);
                }
                discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
            }
            // Invalidate tiles
            if (gInvalidateCache == (byte) 0x02) // Full
            {
                gCachedTiles.clear();
                gCachedDBTiles.clear();
            }
            else if (gInvalidateCache == (byte) 0x01) // Partial
            {
                Iterator<Point> it = gCachedTiles.keySet().iterator();
                while (it.hasNext())
                {
                    GSMDCachedTile tile = gCachedTiles.get(it.next());
                    if (tile == null)
                    {
                        it.remove();
                        continue;
                    }
                    tile.invalidate();
                }
                Iterator<Point> itdb = gCachedDBTiles.keySet().iterator();
                while (itdb.hasNext())
                {
                    GSMDCachedTile tile = gCachedDBTiles.get(itdb.next());
                    if (tile == null)
                    {
                        itdb.remove();
                        continue;
                    }
                    tile.invalidate();
                }
            }
            gInvalidateCache = 0;
            if (gSource != null && gSource.isOpen())
            {
                // Localize settings
                int index = getCurrentIndex();
                // The databar is shown only in image mode and only when setIndex selected one.
                int dbIndex = gVideoShowing ? Integer.MIN_VALUE : gDatabarIndex;
                int shiftLevel = gShiftLevel;
                boolean tonemap = gTonemap;

                // Tile calculation
                int tileWidth = gSource.getTileWidth();
                int tileHeight = gSource.getTileHeight();
                Dimension imageDims = gSource.getDimensions(index, discardLevel);

                // Zero or negative dimensions clear the opening state. A negative width is
                // reported to the source as a failure, passing the dimensions along.
                if (imageDims.width <= 0 || imageDims.height <= 0)
                {
                    gOpening = false;
                    if (imageDims.width < 0)
                    {
                        gSource.notifyFailed(this, imageDims.width, imageDims.height);
                    }
                }
                Dimension dbDims = dbIndex == Integer.MIN_VALUE ? new Dimension() : gSource.getDimensions(dbIndex, discardLevel);
                double absCenterX = gCenterX * imageDims.width;
                // The vertical centre spans the image plus the databar below it, so gCenterY = 1
                // reaches the databar's bottom.
                double absCenterY = gCenterY * (imageDims.height + dbDims.height);
                int viewerLeft = (int) Math.round(absCenterX - currentWidth / 2.0);
                int viewerTop = (int) Math.round(absCenterY - currentHeight / 2.0);
                int viewerRight = viewerLeft + currentWidth;
                int viewerBottom = viewerTop + currentHeight;
                Rectangle tileRect = gFit ? getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height) : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop, viewerRight, viewerBottom);
                // Subtracting the image height moves the viewer rectangle into databar
                // coordinates, whose row 0 starts below the image.
                Rectangle dbTileRect = gFit ? getAllTiles(tileWidth, tileHeight, dbDims.width, dbDims.height) : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop - imageDims.height, viewerRight, viewerBottom - imageDims.height);
                // Cache images and provide necessary source requests

                // Regular tiles
                Iterator<Point> it = gCachedTiles.keySet().iterator();
                // First mark all tiles unused
                while (it.hasNext())
                {
                    GSMDCachedTile tile = gCachedTiles.get(it.next());
                    if (tile == null)
                    {
                        it.remove();
                        continue;
                    }
                    // Mark-and-sweep: every tile is marked unused, tiles still needed are marked
                    // used below, and the rest are removed in the clean-up pass.
                    tile.markUnused(); // New visible set
                }
                it = gCachedDBTiles.keySet().iterator();
                while (it.hasNext())
                {
                    GSMDCachedTile tile = gCachedDBTiles.get(it.next());
                    if (tile == null)
                    {
                        it.remove();
                        continue;
                    }
                    tile.markUnused(); // New visible set
                }
                ArrayList<Point> bestEffortRequests = new ArrayList<Point>();
                for (int y = tileRect.y; y < tileRect.y + tileRect.height; y ++)
                {
                    for (int x = tileRect.x; x < tileRect.x + tileRect.width; x ++)
                    {
                        Point pt = new Point(x, y);
                        GSMDCachedTile tile = gCachedTiles.get(pt);
                        if (gSource == null)
                        {
                            if (tile != null)
                            {
                                tile.markUsed();
                            }
                            continue;
                        }
                        switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, x, y))
                        {
                            case 1: // Unavailable
                                // Effort above 2 is too coarse to keep, so a better substitute is
                                // requested while the real tile is unavailable.
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                // Tiles are requested only when the caller asked for it;
                                // sourceFailed and sourceClose pass false.
                                if (requestTiles)
                                {
                                    gSource.requestTile(index, discardLevel, shiftLevel, tonemap, x, y, true);
                                }
                                break;
                            case 2:
                            case 3:
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                break;
                            case 4: // Ready
                                // A cached best-effort tile (effort > 0) is replaced as soon as
                                // the real tile is ready.
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 0)
                                {
                                    tile = new GSMDCachedTile(gSource.getTile(index, discardLevel, shiftLevel, tonemap, x, y, true), 0);
                                    gCachedTiles.put(pt, tile);
                                }
                                tile.markUsed();
                                break;
                        }
                    }
                }
                // Best-effort tiles
                for (Point pt : bestEffortRequests)
                {
                    GSMDCachedTile tile = gCachedTiles.get(pt);
                    // A best-effort pass earlier in this loop may already have filled this point,
                    // since substitutes can cover several tile locations.
                    if (tile != null && !tile.isInvalid())
                    {
                        continue;
                    }
                    switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, pt.x, pt.y))
                    {
                        case 1:
                        case 2:
                        case 3:
                            // Accepts substitutes of efforts 2 to 5. Each result is stored at its
                            // own location, which may differ from pt.
                            GSMDBestEffortTile[] beTiles = gSource.getTileBestEffort(index, discardLevel, shiftLevel, tonemap, pt.x, pt.y, true, new int[]
                            {2, 3, 4, 5});
                            for (GSMDBestEffortTile beTile : beTiles)
                            {
                                BufferedImage tileImage = beTile.getImage();
                                if (tileImage == null)
                                {
                                    continue;
                                }
                                tile = new GSMDCachedTile(tileImage, beTile.getEffort());
                                // New entries start as used, so the clean-up below keeps them.
                                gCachedTiles.put(beTile.getLocation(), tile);
                            }
                            break;
                        case 4:
                            tile = new GSMDCachedTile(gSource.getTile(index, discardLevel, shiftLevel, tonemap, pt.x, pt.y, true), 0);
                            gCachedTiles.put(pt, tile);
                            break;
                    }
                }
                bestEffortRequests.clear();

                // Clean up unused tiles
                it = gCachedTiles.keySet().iterator();
                while (it.hasNext())
                {
                    GSMDCachedTile tile = gCachedTiles.get(it.next());
                    if (tile == null || tile.isUnused())
                    {
                        it.remove();
                    }
                }

                // Databar tiles
                for (int y = dbTileRect.y; y < dbTileRect.y + dbTileRect.height; y ++)
                {
                    for (int x = dbTileRect.x; x < dbTileRect.x + dbTileRect.width; x ++)
                    {
                        Point pt = new Point(x, y);
                        GSMDCachedTile tile = gCachedDBTiles.get(pt);
                        if (gSource == null)
                        {
                            if (tile != null)
                            {
                                tile.markUsed();
                            }
                            continue;
                        }
                        switch (gSource.getTileStatus(dbIndex, discardLevel, shiftLevel, tonemap, x, y))
                        {
                            case 1: // Unavailable
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                if (requestTiles)
                                {
                                    gSource.requestTile(dbIndex, discardLevel, shiftLevel, tonemap, x, y, true);
                                }
                                break;
                            case 2:
                            case 3:
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                break;
                            case 4: // Ready
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 0)
                                {
                                    tile = new GSMDCachedTile(gSource.getTile(dbIndex, discardLevel, shiftLevel, tonemap, x, y, true), 0);
                                    gCachedDBTiles.put(pt, tile);
                                }
                                tile.markUsed();
                                break;
                        }
                    }
                }
                // Best-effort tiles
                for (Point pt : bestEffortRequests)
                {
                    GSMDCachedTile tile = gCachedDBTiles.get(pt);
                    if (tile != null && !tile.isInvalid())
                    {
                        continue;
                    }
                    // Status and substitutes here are queried for dbIndex.
                    switch (gSource.getTileStatus(dbIndex, discardLevel, shiftLevel, tonemap, pt.x, pt.y))
                    {
                        case 1:
                        case 2:
                        case 3:
                            GSMDBestEffortTile[] beTiles = gSource.getTileBestEffort(dbIndex, discardLevel, shiftLevel, tonemap, pt.x, pt.y, true, new int[]
                            {2, 3, 4, 5});
                            for (GSMDBestEffortTile beTile : beTiles)
                            {
                                BufferedImage tileImage = beTile.getImage();
                                if (tileImage == null)
                                {
                                    continue;
                                }
                                tile = new GSMDCachedTile(tileImage, beTile.getEffort());
                                gCachedDBTiles.put(beTile.getLocation(), tile);
                            }
                            break;
                        case 4:
                            tile = new GSMDCachedTile(gSource.getTile(dbIndex, discardLevel, shiftLevel, tonemap, pt.x, pt.y, true), 0);
                            gCachedDBTiles.put(pt, tile);
                            break;
                    }
                }

                // Clean up unused tiles
                it = gCachedDBTiles.keySet().iterator();
                while (it.hasNext())
                {
                    GSMDCachedTile tile = gCachedDBTiles.get(it.next());
                    if (tile == null || tile.isUnused())
                    {
                        it.remove();
                    }
                }
            }
            gPreparing = false;
            // Catches work deferred while this preparation ran, including a resize during fit
            // mode.
            boolean nu = !gUpdating && (gNeedsUpdate || (gFit && (gFittedWidth != getWidth() || gFittedHeight != getHeight())));
            if (nu)
            {
                prepaint(true);
            }
            // Loading ends only when the source has nothing rendering and nothing queued.
            if (gSource == null || (!gSource.isRendering() && !gSource.hasTilesQueued()))
            {
                gOpening = false;
            }
        }
        else
        {
            gNeedsUpdate = true;
        }
    }

    @Override
    public void paint(Graphics g)
    {
        super.paint(g);
        paint(g, getWidth(), getHeight());
    }

    /**
     * Internal method which paints all visible tiles to the provided {@link Graphics} with the width and height as input arguments (intended for use by
     * {@link Component#paint(Graphics)} and {@link #paintToImage(java.awt.image.BufferedImage)}).
     *
     * @param g The {@link Graphics} context to paint the tiles on
     * @param width The reference width to use for the underlying image
     * @param height The reference height to use for the underlying image
     */
    public void paint(Graphics g, int width, int height)
    {
        // While preparation is running, the last completed buffer is shown and a repaint is marked
        // pending.
        if (gUpdating || gPreparing)
        {
            gNeedsRepaint = true;
            g.drawImage(gDoubleBuffer, 0, 0, null);
            return;
        }
        gPreparing = true;
        gNeedsRepaint = false;
        // Invalidate tiles
        if (gInvalidateCache == (byte) 0x02) // Full
        {
            gCachedTiles.clear();
            gCachedDBTiles.clear();
        }
        else if (gInvalidateCache == (byte) 0x01) // Partial
        {
            Iterator<Point> it = gCachedTiles.keySet().iterator();
            while (it.hasNext())
            {
                GSMDCachedTile tile = gCachedTiles.get(it.next());
                if (tile == null)
                {
                    it.remove();
                    continue;
                }
                tile.invalidate();
            }
            it = gCachedDBTiles.keySet().iterator();
            while (it.hasNext())
            {
                GSMDCachedTile tile = gCachedDBTiles.get(it.next());
                if (tile == null)
                {
                    it.remove();
                    continue;
                }
                tile.invalidate();
            }
        }
        gInvalidateCache = 0;

        Dimension d = getSize();
        // A component of zero size has no buffer to draw into; only the paint is set, and nothing
        // is filled.
        if (d.width <= 0 || d.height <= 0)
        {
            // Only the background paint is set; nothing is drawn
            Graphics2D g2d = (Graphics2D) g;
            Color shade = alphaBlend(getBackground(), new Color(153, 192, 39), 32);
            g2d.setPaint(new GradientPaint(width / 2, 0, getBackground(), width / 2, height, shade));
            gPreparing = false;
            return;
        }
        // The back buffer is recreated only when the component size changes.
        if (gDoubleBuffer == null || gDoubleBuffer.getWidth(null) != d.width || gDoubleBuffer.getHeight(null) != d.height)
        {
            gDoubleBuffer = createImage(d.width, d.height);
        }

        Graphics2D g2d = (Graphics2D) gDoubleBuffer.getGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        // Calculate and set background
        Color shade = alphaBlend(getBackground(), new Color(153, 192, 39), 32);
        g2d.setPaint(new GradientPaint(width / 2, 0, getBackground(), width / 2, height, shade));
        g2d.fillRect(0, 0, width, height);

        // The error and loading icons fall back to the background image when not set.
        ImageIcon errorImage = gErrorImage == null ? gBackgroundImage : gErrorImage;
        ImageIcon loadingImage = gLoadingImage == null ? gBackgroundImage : gLoadingImage;
        if (gSource != null && gSource.hasErrors())
        {
            // Error icon
            if (errorImage != null)
            {
                int icoWidth = Math.min(width, errorImage.getIconWidth());
                int icoHeight = Math.min(height, errorImage.getIconHeight());
                int icoPosX = (width - icoWidth) / 2;
                int icoPosY = (height - icoHeight) / 2;
                g2d.drawImage(scaleTile(errorImage.getImage(), icoWidth, icoHeight), icoPosX, icoPosY, null);
            }
        }
        else if (gSource == null || !(gOpening || gSource.isRendering()))
        {
            if (gBackgroundImage != null)
            {
                // Background default image
                int icoWidth = Math.min(width, gBackgroundImage.getIconWidth());
                int icoHeight = Math.min(height, gBackgroundImage.getIconHeight());
                int icoPosX = (width - icoWidth) / 2;
                int icoPosY = (height - icoHeight) / 2;
                g2d.drawImage(scaleTile(gBackgroundImage.getImage(), icoWidth, icoHeight), icoPosX, icoPosY, null);
            }
        }
        else if (loadingImage != null)
        {
            // Loading icon
            int icoWidth = Math.min(width, loadingImage.getIconWidth());
            int icoHeight = Math.min(height, loadingImage.getIconHeight());
            int icoPosX = (width - icoWidth) / 2;
            int icoPosY = (height - icoHeight) / 2;
            g2d.drawImage(scaleTile(loadingImage.getImage(), icoWidth, icoHeight), icoPosX, icoPosY, null);
        }

        if (gSource != null && gSource.isOpen())
        {
            if (gImageVisible)
            {
                int index = getCurrentIndex();
                int dbIndex = gVideoShowing ? Integer.MIN_VALUE : gDatabarIndex;
                boolean fit = gFit;
                int discardLevel = Math.max(gDiscardLimit, gDiscardLevel);
                int shiftLevel = gShiftLevel;
                boolean tonemap = gTonemap;

                // Tile calculation
                int tileWidth = gSource.getTileWidth();
                int tileHeight = gSource.getTileHeight();
                Dimension imageDims = gSource.getDimensions(index, discardLevel);
                Dimension fullImageDims = gSource.getDimensions(index, 0);
                // The databar test uses dbIndex, which already accounts for video mode; in video
                // mode dbIndex is Integer.MIN_VALUE.
                Dimension dbDims = dbIndex == Integer.MIN_VALUE ? new Dimension() : gSource.getDimensions(dbIndex, discardLevel);
                Dimension fulldbDims = dbIndex == Integer.MIN_VALUE ? new Dimension() : gSource.getDimensions(dbIndex, 0);
                // Full-size (level 0) dimensions are passed to the overlay so that it works in
                // image coordinates, independent of zoom.
                int fulldbheight = gSource.getDatabarHeight(index, 0);
                if (imageDims.width <= 0 || imageDims.height + dbDims.height <= 0)
                {
                    gOpening = false;
                    if (imageDims.width < 0)
                    {
                        gSource.notifyFailed(this, imageDims.width, imageDims.height + dbDims.height);
                    }
                }
                double absCenterX = gCenterX * imageDims.width;
                double absCenterY = gCenterY * (imageDims.height + dbDims.height);
                int viewerLeft = (int) Math.round(absCenterX - width / 2.0);
                int viewerTop = (int) Math.round(absCenterY - height / 2.0);
                int viewerRight = viewerLeft + width;
                int viewerBottom = viewerTop + height;
                Rectangle tileRect = fit ? getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height) : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop, viewerRight, viewerBottom);
                Rectangle dbTileRect = fit ? getAllTiles(tileWidth, tileHeight, dbDims.width, dbDims.height) : getVisibleTiles(tileWidth, tileHeight, viewerLeft, viewerTop - imageDims.height, viewerRight, viewerBottom - imageDims.height);
                // Display cached and/or retrieved images
                int offsetX = viewerLeft - tileRect.x * tileWidth;
                int offsetY = viewerTop - tileRect.y * tileHeight;

                // Regular tiles
                Iterator<Point> it = gCachedTiles.keySet().iterator();
                // First mark all tiles unused
                while (it.hasNext())
                {
                    GSMDCachedTile tile = gCachedTiles.get(it.next());
                    if (tile == null)
                    {
                        it.remove();
                        continue;
                    }
                    tile.markUnused(); // New visible set
                }
                it = gCachedDBTiles.keySet().iterator();
                while (it.hasNext())
                {
                    GSMDCachedTile tile = gCachedDBTiles.get(it.next());
                    if (tile == null)
                    {
                        it.remove();
                        continue;
                    }
                    tile.markUnused(); // New visible set
                }

                // Scale tiles and center the image when fitting
                double scale;
                if (fit)
                {
                    // Fit scale is the smaller axis ratio, so the image and databar fit entirely.
                    // Example: a 2000x1000 image in a 500x500 viewer gives 0.25; 256 px tiles draw
                    // at 64 px and are offset 125 px down to centre vertically.
                    double scaleX = (double) width / imageDims.width;
                    double scaleY = (double) height / (imageDims.height + dbDims.height);
                    scale = Math.min(scaleX, scaleY);
                    // Rounding up avoids one-pixel gaps between scaled tiles.
                    tileWidth = (int) Math.ceil(tileWidth * scale);
                    tileHeight = (int) Math.ceil(tileHeight * scale);
                    offsetX = - (int) Math.floor((width - imageDims.width * scale) / 2.0);
                    offsetY = - (int) Math.floor((height - (imageDims.height + dbDims.height) * scale) / 2.0);
                }
                else
                {
                    scale = 1.0;
                }

                ArrayList<Point> bestEffortRequests = new ArrayList<Point>();
                int unavailableTileCount = 0;
                for (int y = tileRect.y; y < tileRect.y + tileRect.height; y ++)
                {
                    for (int x = tileRect.x; x < tileRect.x + tileRect.width; x ++)
                    {
                        int tileX = -offsetX + (x - tileRect.x) * tileWidth;
                        int tileY = -offsetY + (y - tileRect.y) * tileHeight;
                        Point pt = new Point(x, y);
                        GSMDCachedTile tile = gCachedTiles.get(pt);
                        switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, x, y))
                        {
                            // Status -1 with no cached image draws a translucent red placeholder.
                            // Statuses 1, 2 and 3 use black or green shades, and all but -1
                            // schedule another preparation.
                            case -1:
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                BufferedImage image = tile == null ? null : tile.getImage();
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                if (image == null)
                                { // (Still) no image available?
                                    g2d.setPaint(new GradientPaint(tileX, tileY, new Color(190, 40, 40, Math.round(67.0f)), tileX + tileWidth, tileY + tileHeight, new Color(190, 40, 40, Math.round(100.5f))));
                                    g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                                }
                                else
                                {
                                    g2d.drawImage(scaleTile(image, (int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale)), tileX, tileY, null);
                                }
                                break;
                            case 1:
                                // unavailableTileCount is counted here.
                                unavailableTileCount ++;
                                gNeedsUpdate = true;
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                image = tile == null ? null : tile.getImage();
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                if (image == null)
                                { // (Still) no image available?
                                    g2d.setPaint(new GradientPaint(tileX, tileY, new Color(0, 0, 0, Math.round(33.5f)), tileX + tileWidth, tileY + tileHeight, new Color(0, 0, 0, Math.round(50.25f))));
                                    g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                                }
                                else
                                {
                                    g2d.drawImage(scaleTile(image, (int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale)), tileX, tileY, null);
                                }
                                break;
                            case 2:
                                gNeedsUpdate = true;
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                image = tile == null ? null : tile.getImage();
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                if (image == null)
                                { // (Still) no image available?
                                    g2d.setPaint(new GradientPaint(tileX, tileY, new Color(153, 192, 39, Math.round(33.5f)), tileX + tileWidth, tileY + tileHeight, new Color(153, 192, 39, Math.round(50.25f))));
                                    g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                                }
                                else
                                {
                                    g2d.drawImage(scaleTile(image, (int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale)), tileX, tileY, null);
                                }
                                break;
                            case 3:
                                gNeedsUpdate = true;
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                image = tile == null ? null : tile.getImage();
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                if (image == null)
                                { // (Still) no image available?
                                    g2d.setPaint(new GradientPaint(tileX, tileY, new Color(153, 192, 39, Math.round(67.0f)), tileX + tileWidth, tileY + tileHeight, new Color(153, 192, 39, Math.round(100.5f))));
                                    g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                                }
                                else
                                {
                                    g2d.drawImage(scaleTile(image, (int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale)), tileX, tileY, null);
                                }
                                break;
                            case 4:
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 0)
                                {
                                    tile = new GSMDCachedTile(gSource.getTile(index, discardLevel, shiftLevel, tonemap, x, y, true), 0);
                                    gCachedTiles.put(pt, tile);
                                }
                                tile.markUsed();
                                image = tile.getImage();
                                if (image != null)
                                {
                                    g2d.drawImage(scaleTile(image, (int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale)), tileX, tileY, null);
                                }
                                break;
                        }
                    }
                }

                // Best-effort tiles
                for (Point pt : bestEffortRequests)
                {
                    GSMDCachedTile tile = gCachedTiles.get(pt);
                    if (tile != null && !tile.isInvalid())
                    {
                        continue; // Best effort tile already acquired?
                    }
                    // Acquire tile

                    int tileX = -offsetX + (pt.x - tileRect.x) * tileWidth;
                    int tileY = -offsetY + (pt.y - tileRect.y) * tileHeight;
                    switch (gSource.getTileStatus(index, discardLevel, shiftLevel, tonemap, pt.x, pt.y))
                    {
                        case 1:
                        case 2:
                        case 3:
                            GSMDBestEffortTile[] beTiles = gSource.getTileBestEffort(index, discardLevel, shiftLevel, tonemap, pt.x, pt.y, true, new int[]
                            {2, 3, 4, 5});
                            for (GSMDBestEffortTile beTile : beTiles)
                            {
                                BufferedImage tileImage = beTile.getImage();
                                if (tileImage == null)
                                {
                                    continue;
                                }
                                tile = new GSMDCachedTile(tileImage, beTile.getEffort());
                                gCachedTiles.put(beTile.getLocation(), tile);
                                // Substitutes are drawn at pt's position even when stored under
                                // another location.
                                g2d.drawImage(scaleTile(tileImage, (int) Math.ceil(tileImage.getWidth() * scale), (int) Math.ceil(tileImage.getHeight() * scale)), tileX, tileY, null);
                            }
                            break;
                        case 4:
                            BufferedImage ttileImage = gSource.getTile(index, discardLevel, shiftLevel, tonemap, pt.x, pt.y, true);
                            if (ttileImage != null)
                            {
                                tile = new GSMDCachedTile(ttileImage, 0);
                                gCachedTiles.put(pt, tile);
                                g2d.drawImage(scaleTile(ttileImage, (int) Math.ceil(ttileImage.getWidth() * scale), (int) Math.ceil(ttileImage.getHeight() * scale)), tileX, tileY, null);
                            }
                            break;
                    }
                }
                bestEffortRequests.clear();

                // Clean up unused tiles
                it = gCachedTiles.keySet().iterator();
                while (it.hasNext())
                {
                    GSMDCachedTile tile = gCachedTiles.get(it.next());
                    if (tile == null || tile.isUnused())
                    {
                        it.remove();
                    }
                }

                // Databar tiles
                for (int y = dbTileRect.y; y < dbTileRect.y + dbTileRect.height; y ++)
                {
                    for (int x = dbTileRect.x; x < dbTileRect.x + dbTileRect.width; x ++)
                    {
                        int tileX = -offsetX + (x - dbTileRect.x) * tileWidth;
                        // Databar rows are drawn below the scaled image height. The row term also
                        // subtracts tileRect.y.
                        int tileY = -offsetY + (int) Math.floor(imageDims.height * scale) + (y - Math.max(0, dbTileRect.y) - tileRect.y) * tileHeight;
                        Point pt = new Point(x, y);
                        GSMDCachedTile tile = gCachedDBTiles.get(pt);
                        switch (gSource.getTileStatus(dbIndex, discardLevel, shiftLevel, tonemap, x, y))
                        {
                            case -1:
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                BufferedImage image = tile == null ? null : tile.getImage();
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                if (image == null)
                                { // (Still) no image available?
                                    g2d.setPaint(new GradientPaint(tileX, tileY, new Color(190, 40, 40, Math.round(67.0f)), tileX + tileWidth, tileY + tileHeight, new Color(190, 40, 40, Math.round(100.5f))));
                                    g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                                }
                                else
                                {
                                    g2d.drawImage(scaleTile(image, (int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale)), tileX, tileY, null);
                                }
                                break;
                            case 1:
                                gNeedsUpdate = true;
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                image = tile == null ? null : tile.getImage();
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                if (image == null)
                                { // (Still) no image available?
                                    g2d.setPaint(new GradientPaint(tileX, tileY, new Color(0, 0, 0, Math.round(33.5f)), tileX + tileWidth, tileY + tileHeight, new Color(0, 0, 0, Math.round(50.25f))));
                                    g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                                }
                                else
                                {
                                    g2d.drawImage(scaleTile(image, (int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale)), tileX, tileY, null);
                                }
                                break;
                            case 2:
                                gNeedsUpdate = true;
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                image = tile == null ? null : tile.getImage();
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                if (image == null)
                                { // (Still) no image available?
                                    g2d.setPaint(new GradientPaint(tileX, tileY, new Color(153, 192, 39, Math.round(33.5f)), tileX + tileWidth, tileY + tileHeight, new Color(153, 192, 39, Math.round(50.25f))));
                                    g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                                }
                                else
                                {
                                    g2d.drawImage(scaleTile(image, (int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale)), tileX, tileY, null);
                                }
                                break;
                            case 3:
                                gNeedsUpdate = true;
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 2)
                                {
                                    bestEffortRequests.add(pt);
                                }
                                image = tile == null ? null : tile.getImage();
                                if (tile != null)
                                {
                                    tile.markUsed();
                                }
                                if (image == null)
                                { // (Still) no image available?
                                    g2d.setPaint(new GradientPaint(tileX, tileY, new Color(153, 192, 39, Math.round(67.0f)), tileX + tileWidth, tileY + tileHeight, new Color(153, 192, 39, Math.round(100.5f))));
                                    g2d.fillRect(tileX, tileY, tileWidth, tileHeight);
                                }
                                else
                                {
                                    g2d.drawImage(scaleTile(image, (int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale)), tileX, tileY, null);
                                }
                                break;
                            case 4:
                                if (tile == null || tile.isInvalid() || tile.getEffort() > 0)
                                {
                                    tile = new GSMDCachedTile(gSource.getTile(dbIndex, discardLevel, shiftLevel, tonemap, x, y, true), 0);
                                    gCachedDBTiles.put(pt, tile);
                                }
                                tile.markUsed();
                                image = tile.getImage();
                                if (image != null)
                                {
                                    g2d.drawImage(scaleTile(image, (int) Math.ceil(image.getWidth() * scale), (int) Math.ceil(image.getHeight() * scale)), tileX, tileY, null);
                                }
                                break;
                        }
                    }
                }

                // Best-effort tiles
                for (Point pt : bestEffortRequests)
                {
                    GSMDCachedTile tile = gCachedDBTiles.get(pt);
                    if (tile != null && !tile.isInvalid())
                    {
                        continue; // Best effort tile already acquired?
                    }
                    // Acquire tile
                    int tileX = -offsetX + (pt.x - dbTileRect.x) * tileWidth;
                    int tileY = -offsetY + (int) Math.floor(imageDims.height * scale) + (pt.y - Math.max(0, dbTileRect.y) - tileRect.y) * tileHeight;
                    switch (gSource.getTileStatus(dbIndex, discardLevel, shiftLevel, tonemap, pt.x, pt.y))
                    {
                        case 1:
                        case 2:
                        case 3:
                            GSMDBestEffortTile[] beTiles = gSource.getTileBestEffort(dbIndex, discardLevel, shiftLevel, tonemap, pt.x, pt.y, true, new int[]
                            {2, 3, 4, 5});
                            for (GSMDBestEffortTile beTile : beTiles)
                            {
                                BufferedImage tileImage = beTile.getImage();
                                if (tileImage == null)
                                {
                                    continue;
                                }
                                tile = new GSMDCachedTile(tileImage, beTile.getEffort());
                                gCachedDBTiles.put(beTile.getLocation(), tile);
                                g2d.drawImage(scaleTile(tileImage, (int) Math.ceil(tileImage.getWidth() * scale), (int) Math.ceil(tileImage.getHeight() * scale)), tileX, tileY, null);
                            }
                            break;
                        case 4:
                            BufferedImage ttileImage = gSource.getTile(dbIndex, discardLevel, shiftLevel, tonemap, pt.x, pt.y, true);
                            if (ttileImage != null)
                            {
                                tile = new GSMDCachedTile(ttileImage, 0);
                                gCachedDBTiles.put(pt, tile);
                                g2d.drawImage(scaleTile(ttileImage, (int) Math.ceil(ttileImage.getWidth() * scale), (int) Math.ceil(ttileImage.getHeight() * scale)), tileX, tileY, null);
                            }
                            break;
                    }
                }

                // Clean up unused tiles
                it = gCachedDBTiles.keySet().iterator();
                while (it.hasNext())
                {
                    GSMDCachedTile tile = gCachedDBTiles.get(it.next());
                    if (tile == null || tile.isUnused())
                    {
                        it.remove();
                    }
                }

                // Overlay
                Point JP2Index = gSource.getJP2Index(gIndex);
                // The overlay is drawn only when the index maps to an image inside a JP2 file (y
                // >= 0).
                if (gOverlay != null && JP2Index.y >= 0)
                {
                    gOverlay.paintOverlay(g2d, gIndex, discardLevel, fit, gCenterX, gCenterY, fullImageDims.width, fullImageDims.height, fulldbDims.height + fulldbheight, gDoubleBuffer.getWidth(null), gDoubleBuffer.getHeight(null));
                }
            }
        }
        gPreparing = false;
        // The flags are captured before control is handed back. The follow-up runs later on the
        // event thread, so paint never calls prepaint or repaint recursively.
        final boolean nr = gNeedsRepaint;
        final boolean nu = gNeedsUpdate;
        g.drawImage(gDoubleBuffer, 0, 0, null);
        if (nr || nu)
        {
            SwingUtilities.invokeLater(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (nu)
                            {
                                prepaint(true);
                            }
                            if (nr)
                            {
                                repaint();
                            }
                        }
                    });
        }
    }

    /**
     * Getter for the source of this object.
     *
     * @return {@link GSMDSource} The data source associated with this object
     */
    @Override
    public GSMDSource getSource()
    {
        return gSource;
    }

    /**
     * Setter for the data source associated with this object. This stops playback, invalidates the tile cache and issues a paint-command. The viewer allows one source at a time.
     *
     * @param value The data source to associate with this object
     *
     */
    @Override
    public void setSource(GSMDSource value)
    {
        if (gSource != value)
        {
            // Playback is stopped before switching, so the loop never reads a different source
            // mid-run.
            stop();
            if (gSource != null)
            {
                gSource.removeSourceListener(this);
            }
            gSource = value;
            if (gSource != null)
            {
                gSource.addSourceListener(this);
            }
            invalidateCache(true);
            prepaint(true);
            repaint();
        }
    }

    /**
     * Setter for the viewer mode. The viewer will only accept one-of-two modes: one for still images ("image") and one for video ("video"). The default is the image mode.
     *
     * @return boolean Whether mode has been successfully changed to "video"
     * @see #showImages()
     */
    @Override
    public boolean showVideo()
    {
        if (!gVideoShowing)
        {
            gVideoShowing = true;
            notifyShowVideo();
            prepaint(true);
            repaint();
            updateLinkedViewers();
            return true;
        }
        return false;
    }

    /**
     * Setter for the viewer mode. The viewer will only accept one-of-two modes: one for still images ("image") and one for video ("video"). The default is the image mode.
     *
     * @return boolean Whether mode has been successfully changed to "image"
     * @see #showVideo()
     */
    @Override
    public boolean showImages()
    {
        if (gVideoShowing)
        {
            // Playback is paused before leaving video mode, so the loop stops bumping frames.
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

    /**
     * Checks whether a video is currently playing.
     *
     * @return boolean Whether a video is currently playing
     * @see #play()
     * @see #stop()
     * @see #pause()
     */
    @Override
    public boolean isPlaying()
    {
        // Counts as playing only in video mode. gVideoOnHold also keeps it true while the loop is
        // stopped.
        return gVideoShowing && (!gVideoPlaybackController.isStopped() || gVideoOnHold);
    }

    /**
     * Setter for the background image. This will immediately repaint the viewer using the specified background image.
     *
     * @param value The new background image
     * @see #getBackgroundImage()
     */
    @Override
    public void setBackgroundImage(ImageIcon value)
    {
        if (gBackgroundImage != value)
        {
            gBackgroundImage = value;
            prepaint(true);
            repaint();
        }
    }

    /**
     * Checks which {@link ImageIcon} is currently displayed as background.
     *
     * @return ImageIcon Currently used as background image
     * @see #setBackgroundImage(javax.swing.ImageIcon)
     */
    @Override
    public ImageIcon getBackgroundImage()
    {
        return gBackgroundImage;
    }

    /**
     * Sets the image to show while loading data. If not set this will default to the normal background image.
     *
     * @param value The new loadingimage
     */
    @Override
    public void setLoadingImage(ImageIcon value)
    {
        if (gLoadingImage != value)
        {
            gLoadingImage = value;
            prepaint(true);
            repaint();
        }
    }

    /**
     * Checks which {@link ImageIcon} is currently displayed as loading icon.
     *
     * @return ImageIcon Currently used as loading icon
     */
    @Override
    public ImageIcon getLoadingImage()
    {
        return gLoadingImage;
    }

    /**
     * Sets the image to show upon errors. If not set this will default to the normal background image.
     *
     * @param value The new error image
     */
    @Override
    public void setErrorImage(ImageIcon value)
    {
        if (gErrorImage != value)
        {
            gErrorImage = value;
            prepaint(true);
            repaint();
        }
    }

    /**
     * Checks which {@link ImageIcon} is currently displayed as error icon.
     *
     * @return ImageIcon Currently used as error icon
     */
    @Override
    public ImageIcon getErrorImage()
    {
        return gErrorImage;
    }

    /**
     * Getter for the index of the current image, cropped to the range of the source.
     *
     * @return The current image index
     */
    @Override
    public int getIndex()
    {
        int result;
        if (gSource == null)
        {
            result = gIndex;
        }
        else
        {
            result = gSource.cropIndex(gIndex);
        }
        return result;
    }

    /**
     * @return The index of the current frame within the current video.
     * @see #getIndex()
     */
    @Override
    public int getFrameIndex()
    {
        int result;
        if (gSource == null)
        {
            result = gFrameIndex;
        }
        else
        {
            // Crops through the negative frame address and converts back to a 0-based frame index.
            result = Math.abs(gSource.cropIndex( - (gFrameIndex + 1))) - 1;
        }
        return result;
    }

    /**
     * @return The index of the current image as if all JP2 files in {@link GSMDSource} are one continuous sequence.
     */
    @Override
    public int getContinuousIndex()
    {
        int result;
        if (gSource == null)
        {
            result = gIndex;
        }
        else
        {
            Point JP2Index = gSource.getJP2Index(gIndex);
            result = gSource.cropIndex(gSource.getImageStart(JP2Index.x) + JP2Index.y);
        }
        return result;
    }

    /**
     * @return The index of the current frame as if all videos in {@link GSMDSource} are one continuous video.
     */
    @Override
    public int getContinuousFrameIndex()
    {
        int result;
        if (gSource == null)
        {
            result = gFrameIndex;
        }
        else
        {
            Point JP2Index = new Point(getJP2IndexFromVideoIndex(gVideoIndex), gFrameIndex);
            // gFrameIndex is normally non-negative; a negative value is read as a 1-based frame
            // address.
            int frameIndex = JP2Index.y < 0 ? Math.abs(JP2Index.y) - 1 : JP2Index.y;
            result = gSource.cropIndex( - (gSource.getVideoStart(JP2Index.x) + frameIndex + 1));  // Frames are addressed by negative, 1-based indices

        }
        return result;
    }

    /**
     * Setter for the index of the current image. This switches the viewer to image mode. When {@link #has201402SeparateDatabar()} returns true and the previous image is as wide and
     * less high, the previous image is shown as databar.
     *
     * @param value The new image index
     * @return Whether the imageindex has successfully been updated
     * @see #getIndex()
     */
    @Override
    public boolean setIndex(int value)
    {
        showImages();
        if (value != gIndex)
        {
            if (gSource == null)
            {
                gIndex = value;
                gDatabarIndex = Integer.MIN_VALUE;
            }
            else
            {
                // Read tiles off this image or the previous image?
                Point oldJP2Index = gSource.getJP2Index(gIndex);
                int imageCount = gSource.getTotalImageCount();
                // The index is clamped to the source's range, so the method returns false when the
                // requested value lay outside it.
                gIndex = Math.max(0, Math.min(imageCount - 1, value));
                Point newJP2Index = gSource.getJP2Index(gIndex);
                Dimension imgDims = gSource.getDimensions(gIndex, 0);
                Dimension dbDims = gIndex > 0 ? gSource.getDimensions(gIndex - 1, 0) : new Dimension();
                // The previous image is used as the databar only when it is as wide and less tall
                // than the current image.
                if (g201402SeparateDatabar && dbDims.width == imgDims.width && dbDims.height < imgDims.height)
                {
                    gDatabarIndex = gIndex - 1;
                }
                else
                {
                    gDatabarIndex = Integer.MIN_VALUE;
                }
                // Tiles of another image in the same JP2 file are only invalidated. A different
                // file empties the cache.
                invalidateCache(oldJP2Index.x != newJP2Index.x);
                prepaint(true);
                repaint();
            }
            updateLinkedViewers();
        }
        return gIndex == value;
    }

    /**
     * Setter for the video index rendered in this object. This switches the viewer to video mode and is constrained by the number of videos available in the {@link GSMDSource}
     * currently linked to this viewer. When switching indices a repaint will be issued.
     *
     * @param value The new video index or a negative frame index to select the video holding that frame
     * @return Whether the index has been set to the specified value
     */
    @Override
    public boolean setVideoIndex(int value)
    {
        showVideo();
        int videoIndex;
        if (value < 0)
        {
            videoIndex = getVideoIndexFromFrameIndex(value);
        }
        else
        {
            videoIndex = value;
        }
        if (videoIndex != gVideoIndex)
        {
            Point oldJP2Index = new Point(getJP2IndexFromVideoIndex(gVideoIndex), gFrameIndex);
            int videoCount = gSource == null ? 0 : gSource.getVideoCount();
            // With a null source videoCount is 0, and the clamp yields 0.
            gVideoIndex = Math.max(0, Math.min(videoCount - 1, videoIndex));
            Point newJP2Index = new Point(getJP2IndexFromVideoIndex(gVideoIndex), gFrameIndex);
            invalidateCache(oldJP2Index.x != newJP2Index.x); // Completely invalidate if the JP2 file index is not the same
            prepaint(true);
            repaint();
            updateLinkedViewers();
        }
        return gVideoIndex == videoIndex;
    }

    /**
     * Getter for the index of the current video of this object.
     *
     * @return int
     */
    @Override
    public int getVideoIndex()
    {
        return gVideoIndex;
    }

    /**
     * Setter for the zoomlevel. This will be constrained to the range 0 to 4 and disables fitting.
     *
     * @param value The new discard level to use
     * @return Whether the discard level has been set to the specified value
     */
    @Override
    public boolean setZoom(int value)
    {
        // Re-selecting the current level leaves fit mode, without re-invalidating the cache.
        if (value == gDiscardLevel)
        {
            setFit(false);
        }
        else
        {
            pause();
            // Clamped to 0..4; the return value reveals clamping. Every level change empties the
            // cache because tile sizes differ.
            gDiscardLevel = Math.max(0, Math.min(4, value));
            gFit = false;
            invalidateCache(true); // Discard level changes, invalidate
            prepaint(true);
            repaint();
        }
        return gDiscardLevel == value;
    }
    
    public void setPolygonUpdated () {
            invalidateCache(true);
            prepaint(true);
            repaint();
    }

    /**
     * Getter for the zoomlevel.
     *
     * @return The current discard level
     */
    @Override
    public int getZoom()
    {
        return gDiscardLevel;
    }

    /**
     * Setter for the "fit image" mode. When set to {@code true} the zoom level will be determined such that the entire image fits in the available drawing area, and the view
     * will be centered.
     *
     * @param value Whether the image should be scaled to fit the viewer area
     * @return Whether the fit-property has been successfully set
     */
    @Override
    public boolean setFit(boolean value)
    {
        if (gFit != value)
        {
            pause();
            gFit = value;
            if (gFit)
            {
                // Entering fit mode recentres and records the fitted size and index, so prepaint
                // does not refit immediately.
                gDiscardLevel = getFitDiscardLevel(getWidth(), getHeight());
                setCenter(0.5, 0.5);
                gFittedWidth = getWidth();
                gFittedHeight = getHeight();
                gFittedIndex = getCurrentIndex();
            }
            invalidateCache(true); // Important, as zoom level could change...
            prepaint(true);
            repaint();
        }
        return gFit == value;
    }

    /**
     * Getter for the "fit image" mode.
     *
     * @return Whether the fit-property is in effect
     */
    @Override
    public boolean isFit()
    {
        return gFit;
    }

    /**
     * Setter for the shift level, constrained to the range 0 to 4. When shift is applied the tonemap-property will be set to {@code false}. The viewer
     * will be repainted after adjusting the shift property.
     *
     * @param value The new shift level to use
     * @return Whether the shift level has been set to the specified value
     */
    @Override
    public boolean setShift(int value)
    {
        // Re-selecting the current shift turns tonemapping off instead.
        if (value == gShiftLevel)
        {
            setTonemap(false);
        }
        else
        {
            pause();
            gShiftLevel = Math.max(0, Math.min(4, value));
            gTonemap = false;
            // Shift and tonemap keep tile geometry, so a partial invalidation is enough.
            invalidateCache(false);
            prepaint(true);
            repaint();
            updateLinkedViewers();
        }
        return gShiftLevel == value;
    }

    /**
     * Getter for the shift level.
     *
     * @return The current shift level for this viewer's data
     */
    @Override
    public int getShift()
    {
        return gShiftLevel;
    }

    /**
     * Setter for the tonemap variable. The viewer will be repainted after adjusting the tonemap property.
     *
     * @param value The new value for tonemap
     * @return Whether the property has been set to the specified value
     */
    @Override
    public boolean setTonemap(boolean value)
    {
        if (value != gTonemap)
        {
            pause();
            gTonemap = value;
            invalidateCache(false);
            prepaint(true);
            repaint();
            updateLinkedViewers();
        }
        return gTonemap == value;
    }

    /**
     * Getter for the tonemap variable.
     *
     * @return boolean
     */
    @Override
    public boolean isTonemapped()
    {
        return gTonemap;
    }

    /**
     * Scales this viewer compared to the canvas specified in the input parameters.
     *
     * @param source The source to take all values from
     * @param width The target width to which this viewer will scale
     * @param height The target height to which this viewer will scale
     */
    public void scale(GSMDVIViewer source, int width, int height)
    {
        gSource = source.getSource();
        setCenter(source.gCenterX, source.gCenterY);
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

        // Fit when the source viewer is larger than the image
        Dimension dims = gSource.getDimensions(gIndex, gDiscardLevel);
        // Switches to fit mode when the source viewer is larger than the image at the zoom level
        // or at the limit.
        if (source.getWidth() > dims.width || source.getHeight() > dims.height)
        {
            gFit = true;
        }
        Dimension limdims = gSource.getDimensions(gIndex, gDiscardLimit);
        if (source.getWidth() > limdims.width || source.getHeight() > limdims.height)
        {
            gFit = true;
        }
        double scaleX = (double) width / Math.min(source.getWidth(), dims.width);
        double scaleY = (double) height / Math.min(source.getHeight(), dims.height);
        double scale = Math.min(scaleX, scaleY);
        // The scale is rounded to a power of two, so zoom moves in whole discard levels. Example:
        // 1600 px target over 800 px gives scale 2, pwr 1, twice the size, and one level finer.
        int pwr = (int) Math.round(Math.log(scale) / Math.log(2));
        double rscale = GSMDHMath.pow(2.0, pwr);
        setSize((int) Math.round(source.getWidth() * rscale), (int) Math.round(source.getHeight() * rscale));
        if (gFit)
        {
            gDiscardLevel = getFitDiscardLevel(getWidth(), getHeight());
            setCenter(0.5, 0.5);
            gFittedWidth = getWidth();
            gFittedHeight = getHeight();
            gFittedIndex = getCurrentIndex();
        }
        else
        {
            gDiscardLevel -= pwr;
        }
        invalidateCache(true);
        prepaint(true);
        repaint();
        updateLinkedViewers();
    }

    /**
     * Starts video playback of this viewer using the {@link #gVideoPlaybackController}. Returns {@code true} when the playback loop is running (also when it was already running), else
     * {@code false}.
     *
     * @return boolean whether video playback is running
     */
    @Override
    public boolean play()
    {
        int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
        int frameCount = gSource == null ? 0 : gSource.getFrameCount(JP2Index);
        // Playing from the last frame restarts at frame 0.
        if (gFrameIndex >= frameCount - 1)
        {
            gFrameIndex = 0;
        }
        if (gVideoPlaybackController.isStopped())
        {
            Thread playbackThread = new Thread(gVideoPlaybackController);
            playbackThread.start();
        }
        // Waits up to about one second (100 x 10 ms) for the thread to report running.
        for (int i = 0; i < 100; i ++)
        {
            if (!gVideoPlaybackController.isStopped())
            {
                return true;
            }
            sleepWithoutAnnoyingWarningFromNetbeans(10);
        }
        return !gVideoPlaybackController.isStopped();
    }

    /**
     * Pauses video playback. After {@link #gVideoPlaybackController} has paused then this method returns {@code true}, else it returns {@code false}.
     *
     * @return boolean whether video playback has actually halted
     */
    @Override
    public boolean pause()
    {
        gVideoPlaybackController.pause();
        // The loop checks the pause flag once per frame, so this waits up to about one second for
        // it to exit.
        for (int i = 0; i < 100; i ++)
        {
            if (gVideoPlaybackController.isStopped())
            {
                return true;
            }
            sleepWithoutAnnoyingWarningFromNetbeans(10);
        }
        return gVideoPlaybackController.isStopped();
    }

    /**
     * Moves one frame ahead. When modifying the frame index to another one than the current frame index a {@link #bumpVideo(int, int, int)} will be generated for all listeners.
     *
     * @return Whether the frame has successfully been moved one frame ahead
     */
    @Override
    public boolean stepForward()
    {
        return stepTo(gFrameIndex + 1);
    }

    /**
     * Moves one frame back. When modifying the frame index to another one than the current frame index a {@link #bumpVideo(int, int, int)} will be generated for all listeners.
     *
     * @return Whether the frame has successfully been moved one frame back
     */
    @Override
    public boolean stepBack()
    {
        return stepTo(gFrameIndex - 1);
    }

    @Override
    public boolean stepTo(int value)
    {
        showVideo();
        if (value != gFrameIndex)
        {
            pause();
            int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
            int frameCount = gSource == null ? 0 : gSource.getFrameCount(JP2Index);
            int discardLevel = Math.max(gDiscardLevel, gDiscardLimit);
            int renderedFrameCount = gSource == null ? 0 : gSource.getRenderedFrameCount(JP2Index, discardLevel, gShiftLevel, gTonemap);
            // Clamped to the current video's frames, so the return value shows whether the exact
            // frame was reached.
            gFrameIndex = Math.max(0, Math.min(frameCount - 1, value));
            // Force a bump to display the new frame
            if (gVideoShowing)
            {
                bumpVideo(gFrameIndex, renderedFrameCount, frameCount);
            }
            updateLinkedViewers();
        }
        return gFrameIndex == value;
    }

    /**
     * Stops video playback. After {@link #gVideoPlaybackController} has stopped then this method returns
     * {@code true}, else it returns {@code false}.
     *
     * @return boolean whether video playback has actually halted
     */
    @Override
    public boolean stop()
    {
        gVideoPlaybackController.stop();
        for (int i = 0; i < 100; i ++)
        {
            if (gVideoPlaybackController.isStopped())
            {
                return true;
            }
            sleepWithoutAnnoyingWarningFromNetbeans(10);
        }
        return gVideoPlaybackController.isStopped();
    }

    /**
     * Returns the discard level at which the current image fits the given size: {@code 0} up to a reduction factor of 1.5, {@code 1} up to 3, {@code 2} up to 6, {@code 3} up to 12
     * and {@code 4} beyond that or when the width or height is zero.
     */
    private int getFitDiscardLevel(int width, int height)
    {
        // Zero size gives the coarsest level 4.
        if (width == 0 || height == 0)
        {
            return 4;
        }
        GSMDSource src = getSource();
        int index = getCurrentIndex();
        int dbIndex = gVideoShowing ? Integer.MIN_VALUE : gDatabarIndex;
        Dimension dims = src == null ? new Dimension() : src.getDimensions(index, 0);
        Dimension dbDims = src == null || dbIndex == Integer.MIN_VALUE ? new Dimension() : src.getDimensions(dbIndex, 0);
        int res = 0;
        try
        {
            // Reduction factor of image plus databar against the viewer, taking the larger axis.
            // Example: 4000x3000 in 800x600 gives 5, so level 2.
            double x = (double) dims.width / width;
            double y = (double) (dims.height + dbDims.height) / height;
            double z = Math.max(x, y);
            if (z <= 1.5)
            {
                res = 0;
            }
            if (z > 1.5 && z <= 3)
            {
                res = 1;
            }
            if (z > 3 && z <= 6)
            {
                res = 2;
            }
            if (z > 6 && z <= 12)
            {
                res = 3;
            }
            if (z > 12)
            {
                res = 4;
            }
        }
        catch (Exception e)
        {
            res = 0;
        }
        return res;
    }

    @Override
    public void sourceOpen(int warning, int at)
    {
        if (gFit)
        {
            gDiscardLevel = getFitDiscardLevel(getWidth(), getHeight());
            gFittedWidth = getWidth();
            gFittedHeight = getHeight();
            gFittedIndex = getCurrentIndex();
        }
        invalidateCache(true);
        // Set after invalidating, so the loading icon shows while the first tiles render.
        gOpening = true;
        prepaint(true);
        repaint();
    }

    @Override
    public void sourceFailed(int error, int at)
    {
        invalidateCache(true);
        gOpening = false;
        prepaint(false);
        repaint();
    }

    @Override
    public void sourceTileRenderStart()
    {
        gOpening = true;
    }

    @Override
    public void sourceTileReady(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top)
    {
        Point pIndex = gSource == null ? new Point() : gSource.getJP2Index(getCurrentIndex());
        // Reacts only to tiles of the shown image with matching shift, or tonemapped when
        // tonemapping is on, and only when inside the tiles in use.
        if ((shiftLevel == gShiftLevel || tonemap && gTonemap) && JP2Index == pIndex.x && index == pIndex.y)
        {
            Rectangle tileRect = gFit ? getAllTiles(index, discardLevel) : getVisibleTiles(index, discardLevel);
            if (tileRect.contains(left, top))
            {
                prepaint(true);
                repaint();
            }
        }
    }

    @Override
    public void sourceTileFailed(int error, int at, int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top)
    {
        Point pIndex = gSource == null ? new Point() : gSource.getJP2Index(getCurrentIndex());
        if ((shiftLevel == gShiftLevel || tonemap && gTonemap) && JP2Index == pIndex.x && index == pIndex.y)
        {
            Rectangle tileRect = gFit ? getAllTiles(index, discardLevel) : getVisibleTiles(index, discardLevel);
            if (tileRect.contains(left, top))
            {
                prepaint(true);
                repaint();
            }
        }
    }

    @Override
    public void sourceTileRenderStop()
    {
        gOpening = false;
    }

    @Override
    public void sourceFrameRenderStart()
    {
        gOpening = true;
    }

    @Override
    public void sourceFrameReady(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top)
    {
        Point pIndex = gSource == null ? new Point() : gSource.getJP2Index(getCurrentIndex());
        if ((shiftLevel == gShiftLevel || tonemap && gTonemap) && JP2Index == pIndex.x && index == pIndex.y)
        {
            prepaint(true);
            repaint();
        }
    }

    @Override
    public void sourceFrameFailed(int error, int at, int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top)
    {
        Point pIndex = gSource == null ? new Point() : gSource.getJP2Index(getCurrentIndex());
        if ((shiftLevel == gShiftLevel || tonemap && gTonemap) && JP2Index == pIndex.x && index == pIndex.y)
        {
            prepaint(true);
            repaint();
        }
    }

    @Override
    public void sourceFrameRenderStop()
    {
        gOpening = false;
    }

    @Override
    public void sourceDatabarPositionUpdated(int oldValue, int newValue)
    {
        invalidateCache(true);
        gOpening = true;
        prepaint(true);
        repaint();
    }

    @Override
    public void sourceClose()
    {
        invalidateCache(true);
        gOpening = false;
        prepaint(false);
        repaint();
    }
    
    /**
     * Listener callbacks are always posted to the event thread, never run on the caller's thread.
     */
    private void notify(Runnable notification)
    {
        SwingUtilities.invokeLater(notification);
    }

    /**
     * Signals all listeners that the viewer has switched to image mode. This will be executed on the Event Dispatch
     * Thread and consequently handled through a call to {@link GSMDViewerListener#viewerShowImage()}.
     *
     * @see GSMDViewerListener
     */
    public synchronized void notifyShowImage()
    {
        for (final GSMDViewerListener listener : gListeners)
        {
            notify(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.viewerShowImage();
                        }
                    });
        }
    }

    /**
     * Signals all listeners that the viewer has switched to video mode. This will be executed on the Event Dispatch Thread and consequently handled through a call to
     * {@link GSMDViewerListener#viewerShowVideo()}.
     *
     * @see GSMDViewerListener
     */
    public synchronized void notifyShowVideo()
    {
        for (final GSMDViewerListener listener : gListeners)
        {
            notify(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.viewerShowVideo();
                        }
                    });
        }
    }

    /**
     * Signals all listeners that the viewer has started buffering the next part of the video. This will be executed on the Event Dispatch Thread and consequently handled through a call to
     * {@link GSMDViewerListener#viewerVideoBuffering()}.
     *
     * @see GSMDViewerListener
     */
    public synchronized void notifyVideoBuffering()
    {
        for (final GSMDViewerListener listener : gListeners)
        {
            notify(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.viewerVideoBuffering();
                        }
                    });
        }
    }

    /**
     * Signals all listeners that the viewer has finished buffering the next part of the video. This will be executed on the Event Dispatch Thread and consequently handled through a call to
     * {@link GSMDViewerListener#viewerVideoBuffered()}.
     *
     * @see GSMDViewerListener
     */
    public synchronized void notifyVideoBuffered()
    {
        for (final GSMDViewerListener listener : gListeners)
        {
            notify(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.viewerVideoBuffered();
                        }
                    });
        }
    }

    /**
     * Signals all listeners that the viewer has started video playback. This will be executed on the Event Dispatch Thread and consequently handled through a call to
     * {@link GSMDViewerListener#viewerVideoPlay()}.
     *
     * @see GSMDViewerListener
     */
    public synchronized void notifyVideoPlay()
    {
        for (final GSMDViewerListener listener : gListeners)
        {
            notify(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.viewerVideoPlay();
                        }
                    });
        }
    }

    /**
     * Signals all listeners that the viewer has paused video playback. This will be executed on the Event Dispatch Thread and consequently handled through a call to
     * {@link GSMDViewerListener#viewerVideoPause()}.
     *
     * @see GSMDViewerListener
     */
    public synchronized void notifyVideoPause()
    {
        for (final GSMDViewerListener listener : gListeners)
        {
            notify(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.viewerVideoPause();
                        }
                    });
        }
    }

    /**
     * Signals all listeners that the viewer has stopped video playback. This will be executed on the Event Dispatch Thread and consequently handled through a call to
     * {@link GSMDViewerListener#viewerVideoStop()}.
     *
     * @see GSMDViewerListener
     */
    public synchronized void notifyVideoStop()
    {
        for (final GSMDViewerListener listener : gListeners)
        {
            notify(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.viewerVideoStop();
                        }
                    });
        }
    }

    /**
     * Moves the video to frame {@code pos}, signals all listeners of the progress and repaints the viewer. The progress is handled through a call to
     * {@link GSMDViewerListener#viewerVideoProgress} on the Event Dispatch Thread.
     *
     * @param pos Index to display to listeners (e.g. current frame count of the video)
     * @param maxpos Maximum value of the video to display to listeners
     * @param max Maximum value of the video to display to listeners
     * @see GSMDViewerListener
     */
    public synchronized void bumpVideo(int pos, int maxpos, int max)
    {
        int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
        int frameCount = gSource == null ? 0 : gSource.getFrameCount(JP2Index);
        // Clamps to the current video. The listeners receive the clamped frame, not pos.
        gFrameIndex = Math.max(0, Math.min(frameCount - 1, pos));
        notifyVideoProgress(gFrameIndex, maxpos, max);
        // A new frame keeps geometry, so tiles are only marked invalid and are replaced at effort
        // 0 when ready.
        SwingUtilities.invokeLater(
                new Runnable()
                {

                    @Override
                    public void run()
                    {
                        invalidateCache(false);
                        prepaint(true);
                        repaint();
                    }
                });
    }

    /**
     * Signals all listeners that the video has progressed to index {@code pos}. This will be
     * executed on the Event Dispatch Thread and consequently handled through a call to {@link GSMDViewerListener#viewerVideoProgress}.
     *
     * @param pos Index to display to listeners (e.g. current frame count of the source)
     * @param maxpos Maximum value of the video to display to listeners
     * @param max Maximum value of the video to display to listeners
     * @see GSMDViewerListener
     */
    public synchronized void notifyVideoProgress(final int pos, final int maxpos, final int max)
    {
        for (final GSMDViewerListener listener : gListeners)
        {
            notify(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.viewerVideoProgress(pos, maxpos, max);
                        }
                    });
        }
    }

    /**
     * Signals all listeners that the viewer has panned to location {@code [X,&#160;Y]}. This will be
     * executed on the Event Dispatch Thread and consequently handled through a call to {@link GSMDViewerListener#viewerPan(int, int)}.
     *
     * @param X Absolute location to display to listeners the viewer has panned to
     * @param Y Absolute location to display to listeners the viewer has panned to
     * @see GSMDViewerListener
     */
    public synchronized void notifyPan(final int X, final int Y)
    {
        for (final GSMDViewerListener listener : gListeners)
        {
            notify(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.viewerPan(X, Y);
                        }
                    });
        }
    }

    /**
     * Signals all listeners that the viewer zoom has changed to discard-level {@code value}. This will be executed on the Event Dispatch Thread and consequently handled through a call to
     * {@link GSMDViewerListener#viewerZoom(int)}.
     *
     * @param value The new discard level
     * @see GSMDViewerListener
     */
    public synchronized void notifyZoom(final int value)
    {
        for (final GSMDViewerListener listener : gListeners)
        {
            notify(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            listener.viewerZoom(value);
                        }
                    });
        }
    }

    /**
     * Adds a {@link GSMDViewerListener} to this object. If the object already has the specified listener attached to it, this will return {@code false}.
     *
     * @param listener New listener to add
     * @return boolean Whether this object has successfully added the specified listener
     * @see #removeViewerListener(nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewerListener)
     */
    @Override
    public boolean addViewerListener(GSMDViewerListener listener)
    {
        // Duplicates are rejected, so each listener is notified once per event.
        if (gListeners.contains(listener))
        {
            return false;
        }
        return gListeners.add(listener);
    }

    /**
     * Removes a {@link GSMDViewerListener} from this object. If the object doesn't currently have the specified listener attached, this will return {@code false}.
     *
     * @param listener Listener to remove
     * @return boolean Whether this object has successfully removed the specified listener
     * @see #addViewerListener(nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewerListener)
     */
    @Override
    public boolean removeViewerListener(GSMDViewerListener listener)
    {
        if (!gListeners.contains(listener))
        {
            return false;
        }
        return gListeners.remove(listener);
    }

    /**
     * Setter for the visibility of the image itself. When set to {@code false} the image itself will not be displayed.
     *
     * @param value Whether the image should be displayed
     * @return Whether the visibility has been set to the specified value
     */
    @Override
    public boolean setImageVisible(boolean value)
    {
        if (value != gImageVisible)
        {
            gImageVisible = value;
            repaint();
        }
        return value == gImageVisible;
    }

    /**
     * Getter for the visibility of the image itself.
     *
     * @return Whether the view is now currently visible
     */
    @Override
    public boolean isImageVisible()
    {
        return gImageVisible;
    }

    /**
     * Setter for the mouse-trigger for this object. When set to {@code false} mouse-presses will be ignored.
     *
     * @param value Whether this object should keep track of user input
     * @return Whether mouseacitivity is now currently active
     */
    @Override
    public boolean setMouseActive(boolean value)
    {
        if (value != gMouseActive)
        {
            gMouseActive = value;
        }
        return value == gMouseActive;
    }

    /**
     * Getter for the mouse activity status.
     *
     * @return Whether mouse activity is currently activated
     */
    @Override
    public boolean isMouseActive()
    {
        return gMouseActive;
    }

    /**
     * Informs this view that a group of updates will be commited for this view one after another. This postpones prepaints and repaints until
     * {@link #endUpdate()} has been called.
     *
     * @see #prepaint(boolean)
     */
    @Override
    public void beginUpdate()
    {
        gUpdating = true;
    }

    /**
     * Informs this view all the updates have been completed for this view - this will trigger any pending prepaint and repaint. After all changes have been completed
     * this method should be called to ensure the viewer is updated.
     *
     * @see #beginUpdate()
     * @see #prepaint(boolean)
     */
    @Override
    public void endUpdate()
    {
        if (gUpdating)
        {
            gUpdating = false;
            // Same check as prepaint's tail, covering a resize while updates were batched.
            final boolean nu = gNeedsUpdate || (gFit && (gFittedWidth != getWidth() || gFittedHeight != getHeight()));
            final boolean nr = gNeedsRepaint;
            if (nu)
            {
                prepaint(true);
            }
            if (nr)
            {
                repaint();
            }
        }
    }

    /**
     * Returns the region of the image which the viewer is currently displaying, expressed in coordinates of the full size image (without
     * {@link #gDiscardLevel} and {@link #gDiscardLimit} applied). If fit-mode is enabled the entire full size image will be returned.
     *
     * @return java.awt.Rectangle Describing the part of the image this panel currently displays
     */
    @Override
    public Rectangle getVisibleArea()
    {
        if (gSource == null)
        {
            return new Rectangle();
        }
        Dimension fullImageDims = gSource.getDimensions(getIndex(), 0);

        if (gFit)
        {
            return new Rectangle(0, 0, fullImageDims.width, fullImageDims.height);
        }

        double absCenterX = gCenterX * fullImageDims.width;
        double absCenterY = gCenterY * fullImageDims.height;
        int discardLevel = Math.max(gDiscardLevel, gDiscardLimit);
        // Each discard level halves resolution. Example: at level 2 an 800 px viewer covers 3200
        // full-size pixels.
        double pw2disc = GSMDHMath.pow(2.0, discardLevel);
        int viewerWidth = getWidth() * (int) Math.round(pw2disc);
        int viewerHeight = getHeight() * (int) Math.round(pw2disc);
        int viewerLeft = (int) Math.round(absCenterX - viewerWidth / 2.0);
        int viewerTop = (int) Math.round(absCenterY - viewerHeight / 2.0);
        int viewerRight = viewerLeft + viewerWidth;
        int viewerBottom = viewerTop + viewerHeight;

        return new Rectangle(viewerLeft, viewerTop, viewerRight - viewerLeft, viewerBottom - viewerTop);
    }

    /**
     * Requests the current video from the source at the applied discard level, after a delay of {@code delay} milliseconds. This can only be performed if {@link #isVideoShowing()}
     * is true.
     *
     * @param delay Delay in milliseconds before requesting the video
     * @return Whether the request has been issued or scheduled
     * @see #isVideoShowing()
     */
    @Override
    public boolean bufferVideo(int delay)
    {
        if (gVideoShowing)
        {
            final int JP2Index = getJP2IndexFromVideoIndex(gVideoIndex);
            if (delay <= 0)
            {
                // Uses the fitted level in fit mode, never below the limit.
                int discardLevel = Math.max(gDiscardLimit, gFit ? getFitDiscardLevel(getWidth(), getHeight()) : gDiscardLevel);
                gSource.requestVideo(JP2Index, discardLevel, gShiftLevel, gTonemap);
                return true;
            }
            final int delay1 = delay;
            Thread t = new Thread(
                    new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            Calendar start = Calendar.getInstance();
                            while (Calendar.getInstance().getTimeInMillis() - start.getTimeInMillis() < delay1)
                            {
                                sleepWithoutAnnoyingWarningFromNetbeans(10);
                            }
                            // The level is read when the delay ends, so zoom changes made in
                            // between are honoured.
                            int discardLevel = Math.max(gDiscardLimit, gFit ? getFitDiscardLevel(getWidth(), getHeight()) : gDiscardLevel);
                            gSource.requestVideo(JP2Index, discardLevel, gShiftLevel, gTonemap);
                        }
                    });
            t.start();
            return true;
        }
        return false;
    }

    /**
     * Setter for the lowest discard level the {@link GSMDVIViewer} applies, regardless of the zoom level.
     *
     * @param value New lowest {@link GSMDVIViewer} discard level
     */
    @Override
    public void setZoomLimit(int value)
    {
        if (gDiscardLimit != value)
        {
            // The cache is cleared only when the effective level actually changes.
            int oldDiscardLevel = Math.max(gDiscardLimit, gFit ? getFitDiscardLevel(getWidth(), getHeight()) : gDiscardLevel);
            gDiscardLimit = value;
            int newDiscardLevel = Math.max(gDiscardLimit, gFit ? getFitDiscardLevel(getWidth(), getHeight()) : gDiscardLevel);
            if (oldDiscardLevel != newDiscardLevel)
            {
                invalidateCache(true); // Discard level changes, invalidate
                prepaint(true);
                repaint();
            }
        }
    }

    /**
     * Getter for the current zoom discard limit for the {@link GSMDVIViewer}.
     *
     * @return The current {@link GSMDVIViewer} discard level limit
     */
    @Override
    public int getZoomLimit()
    {
        return gDiscardLimit;
    }

    @Override
    public int getAppliedZoom()
    {
        return Math.max(gDiscardLimit, gDiscardLevel);
    }

    /**
     * Checks whether a 2014/02-revisioned image has a separate databar.
     *
     * @return Whether the image locates the databar in a seperate image
     */
    @Override
    public boolean has201402SeparateDatabar()
    {
        return g201402SeparateDatabar;
    }

    /**
     * Force-sets whether a 2014/02-revisioned image has a separate databar.
     *
     * @param value Whether the image locates the databar in a seperate image
     */
    @Override
    public void set201402SeparateDatabar(boolean value)
    {
        g201402SeparateDatabar = value;
    }

    /**
     * Getter for the {@link GSMDOverlay} painted over the image of this viewer.
     *
     * @return The current overlay, or {@code null}
     */
    public GSMDOverlay getOverlay()
    {
        return gOverlay;
    }

    /**
     * Setter for the {@link GSMDOverlay} painted over the image of this viewer.
     *
     * @param value The new overlay, or {@code null} for none
     */
    public void setOverlay(GSMDOverlay value)
    {
        gOverlay = value;
    }

    /**
     * Returns the 0-relative point on the image associated with the provided position on this viewer. When no image dimensions are available this will return the current center.
     *
     * @param posOnViewer The position on this viewer to which the desired position on the image will be calculated by
     * @return The 0-relative position on the image
     */
    public Point2D getPositionOnImage(Point posOnViewer)
    {
        Dimension dims = gSource == null ? new Dimension() : gSource.getDimensions(gIndex, 0);

        if (dims.width <= 0 || dims.height <= 0)
        {
            return new Point2D.Double(gCenterX, gCenterY);
        }

        if (gFit)
        {
            double scaleX = (double) getWidth() / dims.width;
            double scaleY = (double) getHeight() / dims.height;
            double scale = Math.min(scaleX, scaleY);
            double scaledWidth = dims.width * scale;
            double scaledHeight = dims.height * scale;
            double marginX = (getWidth() - scaledWidth) / 2;
            double marginY = (getHeight() - scaledHeight) / 2;
            double posX = posOnViewer.x - marginX;
            double posY = posOnViewer.y - marginY;
            // Inverts the centred fit layout: the margin is removed, then the result is divided by
            // scale and normalized by the image size.
            return new Point2D.Double((1.0 / dims.width) * (posX / scale), (1.0 / dims.height) * (posY / scale));
        }

        Rectangle vis = getVisibleArea();
        // Maps viewer pixels linearly onto the full-size visible area.
        double posX = (double) vis.width / getWidth() * posOnViewer.x + vis.x;
        double posY = (double) vis.height / getHeight() * posOnViewer.y + vis.y;
        return new Point2D.Double((1.0 / dims.width) * posX, (1.0 / dims.height) * posY);
    }

    /**
     * Returns the point on the viewer associated with a specified position on the image. Where {@code [0.0,0.0]} indicates the top-left corner, {@code [1.0,&#160;1.0]} indicates the bottom-right
     * and {@code [0.5,0.5]} indicates the centered location.
     *
     * @param posOnImage The 0-relative position on the image
     * @return Point associated with the specified location within the image
     */
    public Point getPositionOnViewer(Point2D posOnImage)
    {
        Dimension dims = gSource == null ? new Dimension() : gSource.getDimensions(gIndex, 0);
        if (gFit)
        {
            double scaleX = (double) getWidth() / dims.width;
            double scaleY = (double) getHeight() / dims.height;
            double scale = Math.min(scaleX, scaleY);
            double scaledWidth = dims.width * scale;
            double scaledHeight = dims.height * scale;
            double marginX = (getWidth() - scaledWidth) / 2;
            double marginY = (getHeight() - scaledHeight) / 2;
            double posX = posOnImage.getX() * scaledWidth;
            double posY = posOnImage.getY() * scaledHeight;
            return new Point((int) Math.round(posX + marginX), (int) Math.round(posY + marginY));
        }

        Rectangle vis = getVisibleArea();
        double posX = (posOnImage.getX() * dims.width) - vis.x;
        double posY = (posOnImage.getY() * dims.height) - vis.y;
        // Inverse of getPositionOnImage for the non-fit case.
        double scaleX = (double) getWidth() / vis.width;
        double scaleY = (double) getHeight() / vis.height;
        double scale = Math.min(scaleX, scaleY);
        return new Point((int) Math.round(posX * scale), (int) Math.round(posY * scale));
    }

    /**
     * Setter for the new 0-relative center point. The center point is used to index the position of the effectively placed "canvas" to the data source rendered on this object.
     *
     * @param value the x- and y-position to use as a center
     * @return the new center position
     */
    public Point2D setCenter(Point2D value)
    {
        if (value.getX() != gCenterX || value.getY() != gCenterY)
        {
            // Clamped to [0, 1]; the returned point shows the stored centre.
            gCenterX = Math.max(0, Math.min(1, value.getX()));
            gCenterY = Math.max(0, Math.min(1, value.getY()));
            prepaint(true);
            repaint();
        }
        return new Point2D.Double(gCenterX, gCenterY);
    }

    /**
     * Setter for the new 0-relative center point. The center position is used to index the position of the effectively placed "canvas" to the data source rendered on this object.
     *
     * @param valueX the new horizontal position of the center
     * @param valueY the new vertical position of the center
     * @return the new center position
     */
    public Point2D setCenter(double valueX, double valueY)
    {
        if (valueX != gCenterX || valueY != gCenterY)
        {
            gCenterX = Math.max(0, Math.min(1, valueX));
            gCenterY = Math.max(0, Math.min(1, valueY));
            prepaint(true);
            repaint();
        }
        return new Point2D.Double(gCenterX, gCenterY);
    }

    /**
     * Setter for the new 0-relative horizontal center location.
     *
     * @param value the new horizontal position
     * @return the new center position
     */
    public double setCenterX(double value)
    {
        if (value != gCenterX)
        {
            gCenterX = Math.max(0, Math.min(1, value));
            prepaint(true);
            repaint();
        }
        return gCenterX;
    }

    /**
     * Setter for the new 0-relative vertical center location.
     *
     * @param value the new vertical position
     * @return the new center position
     */
    public double setCenterY(double value)
    {
        if (value != gCenterY)
        {
            gCenterY = Math.max(0, Math.min(1, value));
            prepaint(true);
            repaint();
        }
        return gCenterY;
    }

    /**
     * Getter for the center location of the current view.
     *
     * @return java.awt.geom.Point2D.Double containing the current (0-relative) center position
     * @see #setCenter(java.awt.geom.Point2D)
     */
    public Point2D getCenter()
    {
        return new Point2D.Double(gCenterX, gCenterY);
    }

    /**
     * Scales the supplied tile to the indicated size. If scaling fails the unscaled tile is returned.
     *
     * @param tile The tile to scale
     * @param width The target width
     * @param height The target height
     * @return BufferedImage Scaled to the specified size
     */
    private static BufferedImage scaleTile(Image tile, int width, int height)
    {
        if (tile == null)
        {
            return null;
        }

        BufferedImage src;
        if (tile instanceof BufferedImage)
        {
            src = (BufferedImage) tile;
        }
        else
        {
            // Non-buffered images are copied into an ARGB buffer because Scalr works on
            // BufferedImage.
            src = new BufferedImage(tile.getWidth(null), tile.getHeight(null), BufferedImage.TYPE_INT_ARGB);
            Graphics g = src.createGraphics();
            g.drawImage(tile, 0, 0, null);
        }

        BufferedImage result;
        try
        {
            // FIT_EXACT yields exactly width x height, ignoring aspect ratio. Invalid sizes such
            // as 0 or imaging failures return the unscaled source.
            result = Scalr.resize(src, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.FIT_EXACT, width, height);
        }
        catch (IllegalArgumentException ex)
        {
            result = src;
        }
        catch (ImagingOpException ex)
        {
            result = src;
        }
        return result;
    }

    /**
     * Checks whether the viewer is in video mode.
     *
     * @return boolean Whether video frames are shown on this object
     */
    @Override
    public boolean isVideoShowing()
    {
        return gVideoShowing;
    }

    /**
     * Checks whether video will be repeating.
     *
     * @return boolean Whether a video is currently repeating
     */
    @Override
    public boolean isVideoRepeating()
    {
        return gVideoPlaybackController.isRepeating();
    }

    /**
     * Sets whether video will be repeating.
     *
     * @param value The repeat status
     */
    @Override
    public void setVideoRepeating(boolean value)
    {
        gVideoPlaybackController.setRepeat(value);
    }

    /**
     * Links a {@link GSMDViewer} - this will apply the current source of this viewer and will link it's display mode and other graphical settings.
     *
     * @param viewer The new viewer to link settings with
     * @return Whether the viewer was succesfully added
     * @see #unlinkViewer(nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer)
     * @see #unlinkAll()
     */
    @Override
    public boolean linkViewer(GSMDViewer viewer)
    {
        boolean result;
        if (gLinkedViewers.indexOf(viewer) < 0)
        {
            result = gLinkedViewers.add(viewer);
        }
        else
        {
            result = false;
        }
        if (result)
        {
            updateLinkedViewer(viewer);
        }
        return result;
    }

    /**
     * Applies the current source, index, shift and tonemap settings of this viewer to the specified {@link GSMDViewer}.
     *
     * @param viewer The viewer to apply the settings to
     */
    private void updateLinkedViewer(GSMDViewer viewer)
    {
        final GSMDViewer self = this;
        final GSMDViewer viewer1 = viewer;
        SwingUtilities.invokeLater(
                new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // This viewer is unlinked from the target first, and its updates are
                        // batched, so the target's setters do not propagate back to this viewer.
                        // Not when both show the same source: unlinking would unset this
                        // viewer's source, and the setters below then change nothing to send back.
                        if (viewer1.getSource() != getSource())
                            viewer1.unlinkViewer(self);
                        viewer1.beginUpdate();
                        viewer1.setSource(getSource());
                        if (self.isVideoShowing())
                        {
                            viewer1.stepTo(self.getFrameIndex());
                        }
                        else
                        {
                            viewer1.setIndex(self.getIndex());
                        }
                        viewer1.setShift(self.getShift());
                        viewer1.setTonemap(self.isTonemapped());
                        viewer1.endUpdate();
                    }
                });
    }

    /**
     * Automatically applies changes on this viewer to linked viewers.
     */
    private void updateLinkedViewers()
    {
        for (GSMDViewer viewer : gLinkedViewers)
        {
            updateLinkedViewer(viewer);
        }
    }

    /**
     * Unlinks a {@link GSMDViewer}. If it shows the source of this viewer, its source is unset.
     *
     * @param viewer The viewer to unlink
     * @return Whether the viewer was removed
     * @see #linkViewer(nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer)
     * @see #unlinkAll()
     */
    @Override
    public boolean unlinkViewer(GSMDViewer viewer)
    {
        boolean result = gLinkedViewers.remove(viewer);
        if (result)
        {
            // A linked viewer is detached from the source only when it still shows this viewer's
            // source.
            if (viewer.getSource() == gSource)
            {
                viewer.setSource(null); // Unlink source
            }
        }
        return result;
    }

    /**
     * Unlinks all associated {@link GSMDViewer}s, unsetting the source of those showing the source of this viewer.
     *
     * @see #linkViewer(nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer)
     * @see #unlinkViewer(nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer)
     */
    @Override
    public void unlinkAll()
    {
        for (GSMDViewer viewer : gLinkedViewers)
        {
            if (viewer.getSource() == gSource)
            {
                viewer.setSource(null); // Unlink source
            }
        }
        gLinkedViewers.clear();
    }

    public int getDatabarIndex()
    {
        return gDatabarIndex;
    }

}
