package nl.dalletia.haarlemtools.jgsmedia.viewer;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.SwingUtilities;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;

public class GSMDSource
{
    /**
     * Current ten tonemap parameter sets, null if not set.
     */
    private final byte[][] gTonemapParameters = new byte[10][256];
    /**
     * Media library wrapper of this source.
     */
    private final GSMDLibrary gMediaLib = new GSMDLibrary();
    /**
     * Tiled images by image ID.
     */
    private final TreeMap<GSMDImageID, GSMDTiledImage> gImages = new TreeMap<GSMDImageID, GSMDTiledImage>(new GSMDImageIDComparator());
    /**
     * 640 pixels by default.
     */
    private int gTileWidth = 640;
    /**
     * 480 pixels by default.
     */
    private int gTileHeight = 480;
    /**
     * Tiles to be rendered with high priority.
     */
    private final List<GSMDID> gRenderIDHiPrioQueue = Collections.synchronizedList(new ArrayList<GSMDID>());
    /**
     * Tiles to be rendered with low priority.
     */
    private final List<GSMDID> gRenderIDLoPrioQueue = Collections.synchronizedList(new ArrayList<GSMDID>());
    /**
     * Pending render jobs by ID.
     */
    private final Map<GSMDID, GSMDWriter> gRenderQueue = Collections.synchronizedMap(new TreeMap<GSMDID, GSMDWriter>(new GSMDIDComparator()));
    /**
     * Tiles that failed to render.
     */
    private final TreeSet<GSMDTileID> gFailures = new TreeSet<GSMDTileID>(new GSMDTileIDComparator());
    /**
     * The ID currently being rendered, null if none.
     */
    private GSMDID gRenderingID = null;
    /**
     * The databar position.
     */
    private int gDatabarPosition = 1;
    /**
     * Whether the databar position has been set by setDatabarPosition().
     */
    private boolean gForceDatabarPosition = false;
    /**
     * Overridden databar positions.
     * Key = index, value = overridden databar position.
     */
    private final TreeMap<Integer, Integer> gOverrideDatabarPositions = new TreeMap<Integer, Integer>(new JGSMDIntegerComparator());
    /**
     * Used to support multiple listeners.
     */
    private final ArrayList<GSMDSourceListener> gListeners = new ArrayList<GSMDSourceListener>();
    /**
     * The password in use.
     */
    private String gPassword = "";
    /**
     * True if some error occurred.
     */
    private boolean gHasErrors = false;
    /**
     * Key folder to be used.
     */
    private File gKeyFolder = new File("./Keys");
    /**
     * Temporary key folder, null if none.
     */
    private File gTempKeyFolder = null;
    /**
     * Default analysis string, used when no JP2 matches the requested index.
     */
    private String gAnalysis = "";
    /**
     * Default analysis original encryption status.
     */
    private int gAnalysisOriginalEncryption = 0;
    /**
     * Default analysis encryption status.
     */
    private int gAnalysisEncryption = 0;
    /**
     * Default analysis file type.
     */
    private int gAnalysisFileType = 0;
    /**
     * Smallest JP2 identifier of this source.
     */
    private int gMinJP2ID = gJP2IDGen;
    /**
     * List of opened JP2 files.
     */
    private final ArrayList<JP2> gJP2s = new ArrayList<JP2>();
    /**
     * Low percentile in use for normalization, range 0..1,
     * or disabled if not between 0 exclusive and 1 exclusive.
     */
    private double gNormalizeLowPct = -1.0;
    /**
     * High percentile in use for normalization, range 0..1,
     * or disabled if not between 0 exclusive and 1 exclusive.
     */
    private double gNormalizeHighPct = 999.0;


    abstract class GSMDID
    {
        public abstract boolean equals(GSMDID O);

        public abstract int compareTo(GSMDID O);
    }


    /**
     * Returns the status of a particular tile.  The tile is referenced by
     * image index and left/top coordinate.
     *
     * @param Index
     * @param DiscardLevel
     * @param DensityShift
     * @param Format
     * @param Left Left side of the tile.
     * @param Top Top side of the tile.
     * @return <ul>
     * <li>-1: failed</li>
     * <li>0: unavailable</li>
     * <li>1: not rendered</li>
     * <li>2: queued</li>
     * <li>3: rendering</li>
     * <li>4: rendered</li>
     * </ul>
     */
    public int getTileStatus(int Index, int DiscardLevel, int DensityShift, boolean Format, int Left, int Top)
    {
        // The flat index is split into JP2 number (x) and image index within that JP2 (y).
        Point JP2Index = getJP2Index(Index);
        return getTileStatus(JP2Index.x, JP2Index.y, DiscardLevel, DensityShift, Format, Left, Top);
    }

    /**
     * Returns the status of a particular tile.  The tile is referenced by
     * image index and left/top coordinate.
     *
     * @param Index
     * @param DiscardLevel
     * @param DensityShift
     * @param Format
     * @param Left Left side of the tile.
     * @param Top Top side of the tile.
     * @return <ul>
     * <li>-1: failed</li>
     * <li>0: unavailable</li>
     * <li>1: not rendered</li>
     * <li>2: queued</li>
     * <li>3: rendering</li>
     * <li>4: rendered</li>
     * </ul>
     */
    public int getTileStatus(int JP2Index, int Index, int DiscardLevel, int DensityShift, boolean Format, int Left, int Top)
    {
        // Negative indexes down to minus the frame count are accepted, so the valid range is
        // -frames .. images-1. Each bounds check returns "unavailable" (0) rather than throwing.
        if (Index < -getFrameCount(JP2Index) || Index >= getImageCount(JP2Index))
            return 0;
        else if (DiscardLevel < 0 || DiscardLevel > 4)
            return 0;
        else if (DensityShift < 0 || DensityShift > 4)
            return 0;
        else if (Left < 0 || Left >= getTileCountX(Index, DiscardLevel))
            return 0;
        else if (Top < 0 || Top >= getTileCountY(Index, DiscardLevel))
            return 0;

        // Check whether the tile is "queued" or "rendering" or "failed".
        GSMDTileID ID = new GSMDTileID(JP2Index, Index, DiscardLevel, DensityShift, Format, Left, Top);
        boolean Hit;
        // The queue map is a synchronized map, and a single containsKey is done under its own
        // monitor, the same lock taken in getTileQueueSize().
        synchronized (gRenderQueue)
        {
            Hit = gRenderQueue.containsKey(ID);
        }
        // The field is read once into a local so that a render thread clearing or replacing it
        // between the null check and equals() cannot change the answer.
        GSMDID RenderingID = gRenderingID;
        // The order of these checks sets the precedence: rendering (3) beats queued (2), which
        // beats failed (-1). A rendered tile (4) is reported only if none of these apply.
        if (RenderingID != null && RenderingID.equals(ID))
            return 3;
        else if (Hit)
            return 2;
        else if (gFailures.contains(ID))
            return -1;

        // The rendered check is per tile of the tiled image at this exact level, density shift and
        // format. No entry yet means "not rendered" (1).
        GSMDImageID IID = new GSMDImageID(JP2Index, Index, DiscardLevel, DensityShift, Format);
        GSMDTiledImage TiledImage = gImages.get(IID);
        if (TiledImage != null && TiledImage.isRendered(Left, Top))
            return 4;

        return 1;
    }

    /**
     * Returns the status of each of the tiles in the given list.
     * The tile is referenced by image index and left/top coordinate.
     *
     * @param Index
     * @param DiscardLevel
     * @param DensityShift
     * @param Format
     * @param LeftTop Coordinates of tiles.
     * @return Status per tile, as in getTileStatus().
     */
    public int[] getTilesStatus(int Index, int DiscardLevel, int DensityShift, boolean Format, Point[] LeftTop)
    {
        Point JP2Index = getJP2Index(Index);
        return getTilesStatus(JP2Index.x, JP2Index.y, DiscardLevel, DensityShift, Format, LeftTop);
    }

    /**
     * Returns the status of each of the tiles in the given list.
     * The tile is referenced by image index and left/top coordinate.
     *
     * @param Index
     * @param DiscardLevel
     * @param DensityShift
     * @param Format
     * @param LeftTop Coordinates of tiles.
     * @return Status per tile, as in getTileStatus().
     */
    public int[] getTilesStatus(int JP2Index, int Index, int DiscardLevel, int DensityShift, boolean Format, Point[] LeftTop)
    {
        // A null array yields an empty result rather than an exception. Null elements inside the
        // array are not handled.
        int Size = LeftTop == null ? 0 : LeftTop.length;
        int[] Result = new int[Size];
        for (int i = 0; i < Size; i++)
            Result[i] = getTileStatus(JP2Index, Index, DiscardLevel, DensityShift, Format, LeftTop[i].x, LeftTop[i].y);

        return Result;
    }

    /**
     * Returns the number of tiles waiting in the queue.
     * @return
     */
    public int getTileQueueSize()
    {
        // Both priority lists are summed while holding the render queue map's monitor, so the
        // total is taken under one lock rather than two separate reads.
        synchronized (gRenderQueue)
        {
            return gRenderIDHiPrioQueue.size() + gRenderIDLoPrioQueue.size();
        }
    }

    /**
     * Returns the status of a particular image.
     *
     * @param Index
     * @param DiscardLevel
     * @param DensityShift
     * @param Format
     * @return <ul>
     * <li>0: unavailable</li>
     * <li>1: no rendered tiles</li>
     * <li>2: some tiles rendered</li>
     * </ul>
     */
    public int getImageStatus(int Index, int DiscardLevel, int DensityShift, boolean Format)
    {
        Point JP2Index = getJP2Index(Index);
        return getImageStatus(JP2Index.x, JP2Index.y, DiscardLevel, DensityShift, Format);
    }

    /**
     * Returns the status of a particular image.
     *
     * @param Index
     * @param DiscardLevel
     * @param DensityShift
     * @param Format
     * @return <ul>
     * <li>0: unavailable</li>
     * <li>1: no rendered tiles</li>
     * <li>2: some tiles rendered</li>
     * </ul>
     */
    public int getImageStatus(int JP2Index, int Index, int DiscardLevel, int DensityShift, boolean Format)
    {
        if (Index < -getFrameCount(JP2Index) || Index >= getImageCount(JP2Index))
            return 0;
        else if (DiscardLevel < 0 || DiscardLevel > 4)
            return 0;
        else if (DensityShift < 0 || DensityShift > 4)
            return 0;

        GSMDImageID IID = new GSMDImageID(JP2Index, Index, DiscardLevel, DensityShift, Format);
        GSMDTiledImage TiledImage = gImages.get(IID);
        // A missing tiled image and one with no rendered tiles both report 1.
        return TiledImage != null && TiledImage.hasRenderedTiles() ? 2 : 1;
    }

    private void notify(Runnable Notification)
    {
        // Every listener callback is posted to the Swing event thread and runs after this method
        // returns, in posting order. Callers must not expect listeners to have reacted by the time
        // a notify method returns.
        SwingUtilities.invokeLater(Notification);
    }

    /**
     * Notifies all listeners with a new event.
     *
     * @param Sender
     * @param RC
     * @param Request
     */
    public void notifyOpen(Object Sender, int RC, int Request)
    {
        for (Iterator<GSMDSourceListener> Iter = gListeners.iterator(); Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            // The listener that raised the event is not told about it. A null Sender reaches every
            // listener.
            if (Sender == null || Sender != Listener)
            {
                // Parameters are copied into final locals because the anonymous Runnable can only
                // capture final variables.
                final int PermanentRC = RC;
                final int PermanentRequest = Request;

                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceOpen(PermanentRC, PermanentRequest);
                    }
                });
            }
        }
    }

    /**
     * Notifies all listeners with a new event.
     *
     * @param Sender
     * @param RC
     * @param Request
     */
    public void notifyFailed(Object Sender, int RC, int Request)
    {
        // A code that isError() does not treat as an error is reported as an open event, not a
        // failure.
        if (!isError(RC))
            notifyOpen(Sender, RC, Request);
        else
        {
            for (Iterator<GSMDSourceListener> Iter = gListeners.iterator(); Iter.hasNext();)
            {
                final GSMDSourceListener Listener = Iter.next();
                if (Sender == null || Sender != Listener)
                {
                    final int PermanentRC = RC;
                    final int PermanentRequest = Request;

                    notify(new Runnable()
                    {
                        public void run()
                        {
                            Listener.sourceFailed(PermanentRC, PermanentRequest);
                        }
                    });
                }
            }
        }
    }

    /**
     * Notifies all listeners with a new event.
     *
     * @param Sender
     */
    public void notifyTileRenderStart(Object Sender)
    {
        for (Iterator<GSMDSourceListener> Iter = gListeners.iterator(); Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            if (Sender == null || Sender != Listener)
            {
                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceTileRenderStart();
                    }
                });
            }
        }
    }

    /**
     * Notifies all listeners with a new event.
     *
     * @param Sender
     * @param Index
     * @param DiscardLevel
     * @param DensityShift
     * @param Format
     * @param Left
     * @param Top
     */
    public void notifyTileReady(Object Sender, int JP2Index, int Index, int DiscardLevel, int DensityShift, boolean Format, int Left, int Top)
    {
        for (Iterator<GSMDSourceListener> Iter = gListeners.iterator(); Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            if (Sender == null || Sender != Listener)
            {
                final int PermanentJP2Index = JP2Index;
                final int PermanentIndex = Index;
                final int PermanentDiscardLevel = DiscardLevel;
                final int PermanentDensityShift = DensityShift;
                final boolean PermanentFormat = Format;
                final int PermanentLeft = Left;
                final int PermanentTop = Top;

                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceTileReady(PermanentJP2Index, PermanentIndex, PermanentDiscardLevel, PermanentDensityShift, PermanentFormat, PermanentLeft, PermanentTop);
                    }
                });
            }
        }
    }

    /**
     * Sets the error flag and notifies all listeners with a new event.
     *
     * @param Sender
     * @param RC
     * @param Request
     * @param Index
     * @param DiscardLevel
     * @param DensityShift
     * @param Format
     * @param Left
     * @param Top
     */
    public void notifyTileFailed(Object Sender, int RC, int Request, int JP2Index, int Index, int DiscardLevel, int DensityShift, boolean Format, int Left, int Top)
    {
        // The error flag is set before any listener is queued and is never cleared here.
        gHasErrors = true;

        System.out.println("TILE FAILED " + RC);
        for (Iterator<GSMDSourceListener> Iter = gListeners.iterator(); Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            if (Sender == null || Sender != Listener)
            {
                final int PermanentRC = RC;
                final int PermanentRequest = Request;
                final int PermanentJP2Index = JP2Index;
                final int PermanentIndex = Index;
                final int PermanentDiscardLevel = DiscardLevel;
                final int PermanentDensityShift = DensityShift;
                final boolean PermanentFormat = Format;
                final int PermanentLeft = Left;
                final int PermanentTop = Top;

                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceTileFailed(PermanentRC, PermanentRequest, PermanentJP2Index, PermanentIndex, PermanentDiscardLevel, PermanentDensityShift, PermanentFormat, PermanentLeft, PermanentTop);
                    }
                });
            }
        }
    }

    /**
     * Notifies all listeners with a new event.
     *
     * @param Sender
     */
    public void notifyTileRenderStop(Object Sender)
    {
        for (Iterator<GSMDSourceListener> Iter = gListeners.iterator(); Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            if (Sender == null || Sender != Listener)
            {
                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceTileRenderStop();
                    }
                });
            }
        }
    }

    /**
     * Notifies all listeners with a new event.
     *
     * @param Sender
     */
    public void notifyFrameRenderStart(Object Sender)
    {
        for (Iterator<GSMDSourceListener> Iter = gListeners.iterator(); Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            if (Sender == null || Sender != Listener)
            {
                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceFrameRenderStart();
                    }
                });
            }
        }
    }

    /**
     * Marks a frame of the JP2 as rendered and notifies all listeners with a new event.
     *
     * @param Sender
     * @param Index
     * @param DiscardLevel
     * @param DensityShift
     * @param Format
     * @param Left
     * @param Top
     */
    public void notifyFrameReady(Object Sender, int JP2Index, int Index, int DiscardLevel, int DensityShift, boolean Format, int Left, int Top)
    {
        Iterator<GSMDSourceListener> Iter = gListeners.iterator();

        // The frame is counted on the JP2 before any listener is queued. Listeners run later on
        // the event thread and therefore already see the updated count.
        JP2 JP2ID = getJP2(JP2Index);
        if (JP2ID != null)
            JP2ID.frameRendered();

        for (; Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            if (Sender == null || Sender != Listener)
            {
                final int PermanentJP2Index = JP2Index;
                final int PermanentIndex = Index;
                final int PermanentDiscardLevel = DiscardLevel;
                final int PermanentDensityShift = DensityShift;
                final boolean PermanentFormat = Format;
                final int PermanentLeft = Left;
                final int PermanentTop = Top;

                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceFrameReady(PermanentJP2Index, PermanentIndex, PermanentDiscardLevel, PermanentDensityShift, PermanentFormat, PermanentLeft, PermanentTop);
                    }
                });
            }
        }
    }

    /**
     * Sets the error flag, marks a frame of the JP2 as rendered and notifies
     * all listeners with a new event.
     *
     * @param Sender
     * @param RC
     * @param Request
     * @param Index
     * @param DiscardLevel
     * @param DensityShift
     * @param Format
     * @param Left
     * @param Top
     */
    public void notifyFrameFailed(Object Sender, int RC, int Request, int JP2Index, int Index, int DiscardLevel, int DensityShift, boolean Format, int Left, int Top)
    {
        gHasErrors = true;

        System.out.println("FRAME FAILED " + RC);
        Iterator<GSMDSourceListener> Iter = gListeners.iterator();

        // As in notifyFrameReady, a failed frame still counts as rendered for its JP2, so the
        // JP2's frame bookkeeping advances whether the frame succeeded or not.
        JP2 JP2ID = getJP2(JP2Index);
        if (JP2ID != null)
            JP2ID.frameRendered();

        for (; Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            if (Sender == null || Sender != Listener)
            {
                final int PermanentRC = RC;
                final int PermanentRequest = Request;
                final int PermanentJP2Index = JP2Index;
                final int PermanentIndex = Index;
                final int PermanentDiscardLevel = DiscardLevel;
                final int PermanentDensityShift = DensityShift;
                final boolean PermanentFormat = Format;
                final int PermanentLeft = Left;
                final int PermanentTop = Top;

                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceFrameFailed(PermanentRC, PermanentRequest, PermanentJP2Index, PermanentIndex, PermanentDiscardLevel, PermanentDensityShift, PermanentFormat, PermanentLeft, PermanentTop);
                    }
                });
            }
        }
    }

    /**
     * Notifies all listeners with a new event.
     * @param Sender
     */
    public void notifyFrameRenderStop(Object Sender)
    {
        for (Iterator<GSMDSourceListener> Iter = gListeners.iterator(); Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            if (Sender == null || Sender != Listener)
            {
                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceFrameRenderStop();
                    }
                });
            }
        }
    }

    /**
     * Notifies all listeners with a new event.
     *
     * @param Sender
     * @param OldDatabarPosition
     * @param NewDatabarPosition
     */
    public void notifyDatabarPositionUpdated(Object Sender, int OldDatabarPosition, int NewDatabarPosition)
    {
        for (Iterator<GSMDSourceListener> Iter = gListeners.iterator(); Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            if (Sender == null || Sender != Listener)
            {
                final int oldValue = OldDatabarPosition;
                final int newValue = NewDatabarPosition;

                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceDatabarPositionUpdated(oldValue, newValue);
                    }
                });
            }
        }
    }

    /**
     * Notifies all listeners with a new event.
     *
     */
    public void notifyClose(Object Sender)
    {
        for (Iterator<GSMDSourceListener> Iter = gListeners.iterator(); Iter.hasNext();)
        {
            final GSMDSourceListener Listener = Iter.next();
            if (Sender == null || Sender != Listener)
            {
                notify(new Runnable()
                {
                    public void run()
                    {
                        Listener.sourceClose();
                    }
                });
            }
        }
    }

    /**
     * Adds an event listener to the source.
     *
     * @param Listener
     * @return
     */
    public boolean addSourceListener(GSMDSourceListener Listener)
    {
        // Duplicates are rejected, so each listener receives each event once. The return value
        // tells whether it was added.
        if (gListeners.contains(Listener))
        {
            return false;
        }
        else
        {
            return gListeners.add(Listener);
        }
    }


    /**
     * Removes an event listener from the source.
     *
     * @param Listener
     * @return
     */
    public boolean removeSourceListener(GSMDSourceListener Listener)
    {
        // Returns false when the listener was not registered.
        if (!gListeners.contains(Listener))
            return false;
        else
            return gListeners.remove(Listener);
    }

    /**
     * Sets the databar position once; later calls are ignored.
     * Notifies listeners if the position changed.
     *
     * @param DatabarPosition
     */
    public void setDatabarPosition(int DatabarPosition)
    {
        // Only the first call takes effect, even when it passes the current value. After that, the
        // position is fixed and later calls do nothing.
        if (!gForceDatabarPosition)
        {
            if (DatabarPosition != gDatabarPosition)
            {
                int Ex = gDatabarPosition;
                gDatabarPosition = DatabarPosition;
                gForceDatabarPosition = true;
                // Listeners are notified only when the value actually changes. Null as Sender
                // means all listeners hear it.
                notifyDatabarPositionUpdated(null, Ex, DatabarPosition);
            }
            else
                gForceDatabarPosition = true;
        }
    }


    /**
     * Makes a valid image index of an arbitrary index.
     *
     * @param Index
     * @return
     */
    public int cropIndex(int Index)
    {
        // Clamps to the range -totalFrames .. totalImages-1. For example, with 3 frames and 5
        // images, 10 becomes 4 and -7 becomes -3.
        return Math.max(-getTotalFrameCount(), Math.min(getTotalImageCount() - 1, Index));
    }

    /**
     * Sets new tonemap parameters for one of the ten parameter sets.
     * Parameters are copied from what is supplied.
     *
     * @param Level
     * @param Par
     */
    public void setTonemapParameters(int Level, byte[] Par)
    {
        // A Level outside 0..9 is ignored, but rendering is still stopped and tiles still cleared
        // below.
        if (Level >= 0 && Level < gTonemapParameters.length)
        {
            if (Par == null)
                gTonemapParameters[Level] = null;
            else
            {
                // A fresh row is allocated so that the caller's array is never shared. Par must
                // hold at least 256 bytes, otherwise arraycopy throws IndexOutOfBoundsException.
                gTonemapParameters[Level] = new byte[256];
                System.arraycopy(Par, 0, gTonemapParameters[Level], 0, 256);
            }
        }
        // Tiles rendered with the old parameters would be stale, so rendering is stopped first and
        // the cache cleared after.
        stopRendering();
        clearTiles();
    }

    /**
     * Returns a copy of one of the ten tonemap parameter sets, null if not set.
     *
     * @param Level
     * @return
     */
    public byte[] getTonemapParameters(int Level)
    {
        byte[] Result;
        // The caller gets its own copy, so changes to the result do not reach the stored set.
        if (Level >= 0 && Level < gTonemapParameters.length && gTonemapParameters[Level] != null)
        {
            Result = new byte[256];
            System.arraycopy(gTonemapParameters[Level], 0, Result, 0, 256);
        }
        else
            Result = null;

        return Result;
    }

    /**
     * Returns the smallest JP2 identifier of this source.
     *
     * @return
     */
    private int getMinJP2ID()
    {
        return gMinJP2ID;
    }

    /**
     * Moves a file by copying its content and deleting the original.
     *
     * @param Old
     * @param _New
     * @return
     */
    private boolean moveFile(File Old, File _New)
    {
        try
        {
            InputStream In = new FileInputStream(Old);
            OutputStream Out = new FileOutputStream(_New);
            byte[] Buf = new byte[1024];
            int Len;
            // Copies in 1 KB chunks until read() reports end of stream.
            while ((Len = In.read(Buf)) > 0)
                Out.write(Buf, 0, Len);

            In.close();
            Out.close();
        }
        catch (IOException E)
        {
            // On an I/O failure the original file is left in place and false is returned.
            return false;
        }

        // The original is deleted only when the target exists, so the content is not lost if the
        // copy produced nothing.
        if (_New.exists())
            return Old.delete();
        else
            return false;
    }

    /**
     * Creates a new source with the settings of this source.
     *
     * @return
     */
    public GSMDSource cloneSource()
    {
        // Only settings are carried over. Opened JP2s, rendered tiles, queues, listeners,
        // overrides and normalization are not copied.
        GSMDSource Result = new GSMDSource(gMediaLib.getLibrary());
        Result.gDatabarPosition = gDatabarPosition;
        Result.gForceDatabarPosition = gForceDatabarPosition;
        Result.gKeyFolder = gKeyFolder;
        Result.gPassword = gPassword;
        Result.gTempKeyFolder = gTempKeyFolder;
        Result.gTileHeight = gTileHeight;
        Result.gTileWidth = gTileWidth;

        // The clone's rows come from its own field initializer, 10 rows of 256 bytes, so arraycopy
        // has a target. A null row here makes the matching row in the clone null.
        for (int i = 0; i < 10; i++)
        {
            if (gTonemapParameters[i] == null)
                Result.gTonemapParameters[i] = null;
            else
                System.arraycopy(gTonemapParameters[i], 0, Result.gTonemapParameters[i], 0, 256);
        }
        return Result;
    }

    /**
     * Overrides the databar position for an image index.
     *
     * @param Index
     * @param DatabarPosition
     */
    public void overrideDatabarPosition(int Index, int DatabarPosition)
    {
        // A later call for the same index replaces the earlier override.
        gOverrideDatabarPositions.put(Index, DatabarPosition);
    }

    /**
     * Sets the low percentile position for the normalisation.  Inactive
     * if it is not between 0 and 1 exclusive.  Stops rendering and clears
     * tiles if changed.
     *
     * @param Value
     */
    public void setNormalizeLowPct(double Value)
    {
        // The comparison is exact, so setting the same value again does not trigger a re-render.
        if (gNormalizeLowPct != Value)
        {
            gNormalizeLowPct = Value;
            stopRendering();
            clearTiles();
        }
    }

    /**
     * Returns the low percentile position for the normalisation.  Inactive
     * if it is not between 0 and 1 exclusive.
     *
     * @return
     */
    public double getNormalizeLowPct()
    {
        return gNormalizeLowPct;
    }

    /**
     * Sets the high percentile position for the normalisation.  Inactive
     * if it is not between 0 and 1 exclusive.  Stops rendering and clears
     * tiles if changed.
     *
     * @param Value
     */
    public void setNormalizeHighPct(double Value)
    {
        // The comparison is exact, so setting the same value again does not trigger a re-render.
        if (gNormalizeHighPct != Value)
        {
            gNormalizeHighPct = Value;
            stopRendering();
            clearTiles();
        }
    }

    /**
     * Returns the high percentile position for the normalisation.  Inactive
     * if it is not between 0 and 1 exclusive.
     *
     * @return
     */
    public double getNormalizeHighPct()
    {
        return gNormalizeHighPct;
    }

    /**
     * Returns true if this source is normalized.
     *
     * @return
     */
    public boolean isNormalized()
    {
        // The defaults (-1 and 999) fall outside (0,1), so a new source is not normalized. Either
        // bound alone is enough to enable it.
        return (gNormalizeLowPct > 0 && gNormalizeLowPct < 1) || (gNormalizeHighPct > 0 && gNormalizeHighPct < 1);
    }

    /**
     * Returns true if no earlier image in the same JP2 is at least as large
     * and no later image in it is strictly larger.
     *
     * @param Index
     * @return
     */
    public boolean isViolatorMarkerImage(int Index)
    {
        Point JP2Index = getJP2Index(Index);

        // An index that maps outside the opened JP2s is never a marker image.
        if (JP2Index.x < 0 || JP2Index.x >= gJP2s.size())
            return false;

        Dimension dimAt = getDimensions(JP2Index.x, JP2Index.y, 0);
        JP2 jp2 = gJP2s.get(JP2Index.x);
        // An earlier image blocks the result when it is at least as large in both dimensions. A
        // later image blocks it only when it is strictly larger in both. So an equal-sized later
        // image does not disqualify, but an equal-sized earlier one does.
        for (int y = JP2Index.y - 1; y >= 0; y--)
        {
            Dimension dim = getDimensions(JP2Index.x, y, 0);
            if (dim != null && dim.width >= dimAt.width && dim.height >= dimAt.height)
                return false;
        }
        for (int y = JP2Index.y + 1; y < jp2.getImageCount(); y++)
        {
            Dimension dim = getDimensions(JP2Index.x, y, 0);
            if (dim != null && dim.width > dimAt.width && dim.height > dimAt.height)
                return false;
        }
        return true;
    }

    /**
     * Retrieves a list of names of JP2 files loaded
     * so far for this source.
     *
     * @return
     */
    public String[] getJP2Files()
    {
        String[] Result = new String[gJP2s.size()];
        for (int i = 0; i < gJP2s.size(); i++)
        {
            JP2 JP2ID = gJP2s.get(i);
            Result[i] = JP2ID.getFilename();
        }
        return Result;
    }

    /**
     * Returns the consecutive discard levels from DiscardLevel - DLo to
     * DiscardLevel + DHi, clamped to the given range and to zero.
     *
     * @param DiscardLevel
     * @param MinDiscardLevel
     * @param MaxDiscardLevel
     * @param DLo
     * @param DHi
     * @return
     */
    public static int[] getAllowedDiscardLevels(int DiscardLevel, int MinDiscardLevel, int MaxDiscardLevel, int DLo, int DHi)
    {
        // Each bound is clamped to Max first, then raised to Min and to 0, so a Min above Max
        // wins. Example: level 2, range 1..4, DLo 1, DHi 3 gives From 1 and To 4, so the result is
        // [1,2,3,4].
        int From = Math.max(0, Math.max(MinDiscardLevel, Math.min(MaxDiscardLevel, DiscardLevel - DLo)));
        int To = Math.max(0, Math.max(MinDiscardLevel, Math.min(MaxDiscardLevel, DiscardLevel + DHi)));
        // With non-negative DLo and DHi, To is never below From, so at least one level is
        // returned. A negative DLo or DHi can make the size negative and the array allocation
        // throw.
        int ResultS = To - From + 1;
        int[] Result = new int[ResultS];
        for (int i = 0; i < ResultS; i++)
            Result[i] = From + i;

        return Result;
    }

    /**
     * Returns the analysis text of the given JP2, or the default if the index is out of range.
     *
     * @return
     */
    public String getAnalysis(int JP2Index)
    {
        // Out-of-range indexes, including negative ones, fall back to the source-wide default.
        if (JP2Index >= 0 && JP2Index < gJP2s.size())
        {
            JP2 jp2 = gJP2s.get(JP2Index);
            return jp2.getAnalysis();
        }
        return gAnalysis;
    }

    /**
     * Returns the analysis original encryption of the given JP2, or the default if the index is out of range.
     *
     * @return
     */
    public int getAnalysisOriginalEncryption(int JP2Index)
    {
        if (JP2Index >= 0 && JP2Index < gJP2s.size())
        {
            JP2 jp2 = gJP2s.get(JP2Index);
            return jp2.getAnalysisOriginalEncryption();
        }
        return gAnalysisOriginalEncryption;
    }

    /**
     * Returns the analysis encryption of the given JP2, or the default if the index is out of range.
     *
     * @return
     */
    public int getAnalysisEncryption(int JP2Index)
    {
        if (JP2Index >= 0 && JP2Index < gJP2s.size())
        {
            JP2 jp2 = gJP2s.get(JP2Index);
            return jp2.getAnalysisEncryption();
        }
        return gAnalysisEncryption;
    }

    /**
     * Returns the analysis file type of the given JP2, or the default if the index is out of range.
     *
     * @return
     */
    public int getAnalysisFileType(int JP2Index)
    {
        if (JP2Index >= 0 && JP2Index < gJP2s.size())
        {
            JP2 jp2 = gJP2s.get(JP2Index);
            return jp2.getAnalysisFileType();
        }
        return gAnalysisFileType;
    }
}
