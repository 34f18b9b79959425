package nl.dalletia.haarlemtools.jgsmedia.viewer;

import com.sun.jna.Pointer;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDImageTile;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDPointComparator;

public class GSMDSource {
    private int gTileWidth = 640;
    private int gTileHeight = 480;
    private double gNormalizeLowPct = -1.0;
    private double gNormalizeHighPct = 999.0;
    
    //We don't get tiles for the entire image at once, so we have to remember
    //which ones we received.
    class GSMDTiledImage {
        private TreeSet<Point> gMissingTiles;
        private TreeMap<Point, GSMDImageTile> gRenderedTiles;
        
        private final int gJP2Index;
        private final int gIndex;
        private final int gDiscardLevel;
        private final int gShiftLevel;
        private final boolean gTonemap;
        
        private final int gImageWidth;
        private final int gImageHeight;
        private final int gTileWidth;
        private final int gTileHeight;
        private final int gTileCountX;
        private final int gTileCountY;
        
        private boolean gHasRenderedTiles;
        
        public GSMDTiledImage(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int imageWidth, int imageHeight, int tileWidth, int tileHeight) {
            // Points need JGSMDPointComparator because java.awt.Point is not Comparable, and a
            // TreeSet without a comparator would throw on the first add.
            gMissingTiles = new TreeSet<>(new JGSMDPointComparator());
            gRenderedTiles = new TreeMap<>(new JGSMDPointComparator());
            
            gHasRenderedTiles = false;
            
            gIndex = index;
            gJP2Index = JP2Index;
            gDiscardLevel = discardLevel;
            gShiftLevel = shiftLevel;
            gTonemap = tonemap;
            
            gImageWidth = imageWidth;
            gImageHeight = imageHeight;
            gTileWidth = tileWidth;
            gTileHeight = tileHeight;
            // Tile counts round up so a partial edge tile is still counted, e.g. a 1000x500 image
            // with 640x480 tiles gives 2x2 tiles.
            gTileCountX = (int)Math.ceil((double)imageWidth / (double)tileWidth);
            gTileCountY = (int)Math.ceil((double)imageHeight / (double)tileHeight);
            
            // Every grid position starts as missing; setRendered removes it, and the image is
            // complete once this set is empty.
            for(int y=0; y<gTileCountY; y++)
                for(int x=0; x<gTileCountX; x++)
                    gMissingTiles.add(new Point(x, y));
        }

        public int getJP2Index() {
            return gJP2Index;
        }

        public int getIndex() {
            return gIndex;
        }

        public int getDiscardLevel() {
            return gDiscardLevel;
        }

        public int getShiftLevel() {
            return gShiftLevel;
        }

        public boolean isTonemapped() {
            return gTonemap;
        }

        public int getImageWidth() {
            return gImageWidth;
        }

        public int getImageHeight() {
            return gImageHeight;
        }

        public int getTileWidth() {
            return gTileWidth;
        }

        public int getTileHeight() {
            return gTileHeight;
        }

        public int getTileCountX() {
            return gTileCountX;
        }

        public int getTileCountY() {
            return gTileCountY;
        }
        
        public boolean hasRenderedTiles() {
            return gHasRenderedTiles;
        }

        public boolean isRendered(int left, int top) {
            return !gMissingTiles.contains(new Point(left, top));
        }
        
        public boolean isValid(int left, int top) {
            // True when (left, top) lies outside the tile grid, so callers get true for
            // out-of-range positions and false for positions inside it.
            return (left < 0) || (left >= gTileCountX) || (top < 0) || (top >= gTileCountY);
        }
        
        public boolean isComplete() {
            return gMissingTiles.size() <= 0;
        }
        
        /**
         * Width and height are counted in tiles, not pixels. Positions outside the grid are never
         * in the missing set, so they count as complete.
         */
        public boolean isAreaComplete(int left, int top, int width, int height) {
            if(isComplete())
                return true;
            for(int y=top; y<top + height; y++)
                for(int x=left; x<left + width; x++)
                    if(gMissingTiles.contains(new Point(x,y)))
                        return false;
            return true;
        }
        
        public boolean setRendered(int left, int top, int width, int height, Pointer JPEGData, int JPEGDataSize, BufferedImage JPEG) {
            Point pt = new Point(left, top);
            // Only the first delivery of a tile is stored. A repeated or out-of-grid position
            // returns false and leaves the stored tile unchanged.
            if (gMissingTiles.contains(pt)) {
                gHasRenderedTiles = true;
                
                // A decoded image takes precedence; the raw JPEG pointer and size are used only
                // when no BufferedImage is given.
                GSMDImageTile iTile = JPEG == null ? new GSMDImageTile(gJP2Index, gIndex, gDiscardLevel, gShiftLevel, gTonemap, left, top, JPEGData, JPEGDataSize, width, height) : new GSMDImageTile(gJP2Index, gIndex, gDiscardLevel, gShiftLevel, gTonemap, left, top, JPEG, width, height);
                
                gMissingTiles.remove(pt);
                gRenderedTiles.put(pt, iTile);
                return true;
            }
            return false;
        }
        
        public Point[] getMissingTiles() {
            Iterator<Point> it = gMissingTiles.iterator();
            Point[] result = new Point[gMissingTiles.size()];
            int i = 0;
            while(it.hasNext()) {
                Point pt = it.next();
                result[i] = pt;
                i++;
            }
            return result;
        }
        
        public GSMDImageTile getTile(int left, int top) {
            Point pt = new Point(left, top);            
            return gRenderedTiles.get(pt);
        }
        
        public void close(GSMDLibrary mediaLib) {
            if(mediaLib != null) {
                Iterator<Point> it = gRenderedTiles.keySet().iterator();
                while(it.hasNext()) {
                    GSMDImageTile tile = gRenderedTiles.get(it.next());
                    // Only tiles holding native JPEG data need the library to release them; tiles
                    // built from a BufferedImage report no data size and are skipped.
                    if(tile.getJPEGDataSize() > 0)
                        tile.close(mediaLib);
                }
            }
            // Tiles are cleared even when mediaLib is null, in which case native data is not
            // released here.
            gRenderedTiles.clear();
            gMissingTiles.clear();
        }
    }
    
        class GSMDIDComparator implements Comparator<GSMDID> {
            @Override
            public int compare(GSMDID o1, GSMDID o2) {
                return o1.compareTo(o2);
            }
        }

        class GSMDImageIDComparator implements Comparator<GSMDImageID> {
            @Override
            public int compare(GSMDImageID o1, GSMDImageID o2) {
                if(o1.JP2Index < o2.JP2Index)
                    return -1;
                if(o1.JP2Index > o2.JP2Index)
                    return 1;
                if(o1.index < o2.index)
                    return -1;
                if(o1.index > o2.index)
                    return 1;
                if(o1.discardLevel < o2.discardLevel)
                    return -1;
                if(o1.discardLevel > o2.discardLevel)
                    return 1;
                // Untonemapped sorts before tonemapped. Two tonemapped IDs compare equal here
                // without looking at shiftLevel, so a tonemapped image at any shift is treated as
                // the same key.
                if(!o1.tonemap && o2.tonemap)
                    return -1;
                if(o1.tonemap && !o2.tonemap)
                    return 1;
                else if(o1.tonemap)
                    return 0;
                if(o1.shiftLevel < o2.shiftLevel)
                    return -1;
                if(o1.shiftLevel > o2.shiftLevel)
                    return 1;
                return 0;
            }
        }

        class GSMDTileIDComparator implements Comparator<GSMDTileID> {
            @Override
            public int compare(GSMDTileID o1, GSMDTileID o2) {
                return o1.compareTo(o2);
            }
        }

        abstract class GSMDID {
            public abstract boolean equals(GSMDID ID);
            public abstract int compareTo(GSMDID ID);
        }
        
        class GSMDImageID extends GSMDID {
            public int JP2Index;
            public int index;
            public int discardLevel;
            public int shiftLevel;
            public boolean tonemap;
            
            public GSMDImageID() {
            }
            
            public GSMDImageID(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap) {
                this.JP2Index = JP2Index;
                this.index = index;
                this.discardLevel = discardLevel;
                this.shiftLevel = shiftLevel;
                this.tonemap = tonemap;
            }
            
            @Override
            public int compareTo(GSMDID ID) {
                // Every GSMDImageID sorts before every GSMDTileID; any other GSMDID subtype sorts
                // before images.
                if(ID instanceof GSMDTileID)
                    return -1;
                else if(ID instanceof GSMDImageID) {
                    // Unlike GSMDImageIDComparator, this compares shiftLevel before tonemap and
                    // always includes it, so two tonemapped IDs with different shift levels are
                    // unequal here but equal under that comparator and under equals.
                    int res = compareInt(JP2Index, ((GSMDImageID)ID).JP2Index);
                    if(res == 0)
                        res = compareInt(index, ((GSMDImageID)ID).index);
                    if(res == 0)
                        res = compareInt(discardLevel, ((GSMDImageID)ID).discardLevel);
                    if(res == 0)
                        res = compareInt(shiftLevel, ((GSMDImageID)ID).shiftLevel);
                    if(res == 0)
                        res = compareBool(tonemap, ((GSMDImageID)ID).tonemap);
                    return res;
                }
                else
                    return 1;
            }
            
            @Override
            public boolean equals(GSMDID ID) {
                if(ID == null)
                    return false;
                else if(ID instanceof GSMDTileID)
                    return false;
                else if(ID instanceof GSMDImageID)
                    return (((GSMDImageID)ID).discardLevel == discardLevel)
                            && (((GSMDImageID)ID).index == index)
                            && (((GSMDImageID)ID).JP2Index == JP2Index)
                            && (((GSMDImageID)ID).shiftLevel == shiftLevel || (((GSMDImageID)ID).tonemap && tonemap));
                else
                    return false;
            }
            
            @Override
            public String toString() {
                return "GSMDImageID JP2Index=" + JP2Index + ", index=" + index + ", discard=" + discardLevel + ", shift=" + shiftLevel + ", tone=" + tonemap;
            }
        }
        
    abstract class GSMDWriter implements Runnable {
        private boolean gStop;
        private boolean gStopped;
        private int gResult;
        private int gResultAt;
        private final int gJP2ID;
        private JP2 gLockedJP2;

        private boolean gDead;

        public GSMDWriter(int JP2ID) {
            gStop = false;
            gStopped = true;
            // Initial result code and position, kept until performWrite reports through setResult.
            gResult = -13;
            gResultAt = 4;
            gDead = false;
            gJP2ID = JP2ID;
            gLockedJP2 =null;
        }
        
        public int getJP2ID() {
            return gJP2ID;
        }
        
        public int getResult() {
            return gResult;
        }
        
        public int getResultAt() {
            return gResultAt;
        }
        
        protected void setResult(int result, int at) {
            gResult = result;
            gResultAt = at;
        }
        
        protected abstract void performWrite();

        @Override
        public void run() {
            // The stopped flag is cleared before the work starts so stop() during performWrite
            // sets gStop. A stop requested before run() begins skips the write entirely.
            gStopped = false;
            
            if(!gStop)
                try {
                    performWrite();
                }
                catch(Exception ex) {
                    unlock();
                }
            
            gStopped = true;
            
            try {
                // Finalization runs after gStopped is set, and the queue is advanced even if
                // finalization throws, unless this writer is dead.
                finalizeWriter(this);
            }
            finally {
                if(!isDead())
                    bumpQueue();
            }
        }
        
        /**
         * Has no effect once the writer is stopped, so a finished writer cannot be flagged as
         * stopping.
         */
        public void stop() {
            if(!gStopped)
                gStop = true;
        }
        
        public void kill() {
            gDead = true;
            if(!gStopped)
                gStop = true;
        }
        
        public boolean isStopping() {
            return gStop;
        }
        
        public boolean isStopped() {
            return gStopped;
        }
        
        public boolean isDead() {
            // A writer whose JP2 ID is below the current minimum is expired; a running one is
            // asked to stop so it ends early.
            int minID = getMinJP2ID();
            boolean expired = getJP2ID() < minID;
            if(expired && !isStopping() && !isStopped())
                stop();
            return gDead || expired;
        }
        
        public boolean lock(JP2 jp2) {
            // Any lock held from an earlier call is released first, so a writer holds at most one
            // JP2 lock.
            unlock();
            
            gLockedJP2 = jp2;
            
            // Up to 50 tries 100 ms apart, about 5 seconds in all. A lock count above 1 means
            // another holder exists, so this attempt's lock is undone before waiting.
            for(int i=0; i<50; i++) {
                int lockCount = gLockedJP2.lock();
                
                if(lockCount <= 1)
                    return true;
                
                gLockedJP2.unlock();
                
                sleepWithoutAnnoyingWarningFromNetbeans(100);
            }
            
            // On timeout gLockedJP2 still references the JP2 but holds no lock, so a later
            // unlock() would decrement it once more.
            return false;
        }
        
        public void unlock() {
            if(gLockedJP2 != null) {
                gLockedJP2.unlock();
                gLockedJP2 = null;
            }
        }
    }
    
    class GSMDImageWriter extends GSMDWriter {
        private final int gJP2Index;
        private final int gIndex;
        private final int gCIndex;
        private final int gDiscardLevel;
        private final int gShiftLevel;
        private final boolean gToneMapped;
        private final int gTileWidth;
        private final int gTileHeight;
        private int gImageWidth;
        private int gImageHeight;
        private final int gDatabarHeight;
        private final double gNormalizeLowPct;
        private final double gNormalizeHighPct;
        
        private GSMDTiledImage gImage;
        /**
         * Maps tile position to a Point holding the result code in x and its position in y.
         */
        final TreeMap<Point, Point> gResults;
        
        public GSMDImageWriter(int JP2ID, int JP2Index, int index, int cIndex, int discardLevel, int tileWidth, int tileHeight, int imageWidth, int imageHeight, int databarHeight, double normalizeLowPct, double normalizeHighPct) {
            super(JP2ID);
            gJP2Index = JP2Index;
            gIndex = index;
            gCIndex = cIndex;
            gDiscardLevel = discardLevel;
            gShiftLevel = 0;
            // This constructor always builds a tonemapped writer with shift level 0; the other one
            // takes a shift level and is never tonemapped.
            gToneMapped = true;
            gTileWidth = tileWidth;
            gTileHeight = tileHeight;
            gImageWidth = imageWidth;
            gImageHeight = imageHeight;
            gDatabarHeight = databarHeight;
            gNormalizeLowPct = normalizeLowPct;
            gNormalizeHighPct = normalizeHighPct;
            gImage = null;
            gResults = new TreeMap<>(new JGSMDPointComparator());
        }
        
        public GSMDImageWriter(int JP2ID, int JP2Index, int index, int cIndex, int discardLevel, int shiftLevel, int tileWidth, int tileHeight, int imageWidth, int imageHeight, int databarHeight, double normalizeLowPct, double normalizeHighPct) {
            super(JP2ID);
            gJP2Index = JP2Index;
            gIndex = index;
            gCIndex = cIndex;
            gDiscardLevel = discardLevel;
            gShiftLevel = shiftLevel;
            gToneMapped = false;
            gTileWidth = tileWidth;
            gTileHeight = tileHeight;
            gImageWidth = imageWidth;
            gImageHeight = imageHeight;
            gDatabarHeight = databarHeight;
            gNormalizeLowPct = normalizeLowPct;
            gNormalizeHighPct = normalizeHighPct;
            gImage = null;
            gResults = new TreeMap<>(new JGSMDPointComparator());
        }

        public int getJP2Index() {
            return gJP2Index;
        }

        public int getIndex() {
            return gIndex;
        }

        public int getContinuousIndex() {
            return gCIndex;
        }

        public int getDiscardLevel() {
            return gDiscardLevel;
        }

        public int getShiftLevel() {
            return gShiftLevel;
        }

        public boolean isToneMapped() {
            return gToneMapped;
        }

        public double getNormalizeHighPct() {
            return gNormalizeHighPct;
        }

        public double getNormalizeLowPct() {
            return gNormalizeLowPct;
        }

        public int getImageWidth() {
            return gImageWidth;
        }

        public int getImageHeight() {
            return gImageHeight;
        }        
        
        public GSMDTiledImage getImage() {
            return gImage;
        }
        
        public int getResult(int x, int y) {
            Point res = gResults.get(new Point(x, y));
            // Tiles with no recorded result report these fixed default values.
            return res == null ? -719134601 : res.x;
        }
        
        public int getResultAt(int x, int y) {
            Point res = gResults.get(new Point(x, y));
            return res == null ? 10 : res.y;
        }
                
        /**
         * Each tile's result is kept per position, and also becomes the writer-wide result, so the
         * last tile reported wins there.
         */
        public void setResult(int x, int y, int result, int at) {
            gResults.put(new Point(x, y), new Point(result, at));
            setResult(result, at);
        }
    }
    

}
