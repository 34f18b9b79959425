package nl.dalletia.haarlemtools.jgsmedia.viewer;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.awt.image.BufferedImage;

public class GSMDSource {
    private int gTileWidth = 640;
    private int gTileHeight = 480;
    /**
     * Defaults lie outside 0 to 100, unlike a real percentage.
     */
    private double gNormalizeLowPct = -1;
    private double gNormalizeHighPct = 999;
    
    /**
     * Per-tile request state for a JPEG rendered from one JP2 source; the JP2 id goes to
     * GSMDWriter, the rest is held here for the native call and its result.
     */
    class GSMDTileWriter extends GSMDWriter {
        private final int gJP2Index;
        private final int gIndex;
        private final int gCIndex;
        private final int gDiscardLevel;
        private final int gShiftLevel;
        private final boolean gToneMapped;
        private final int gLeft;
        private final int gTop;
        private final int gTileWidth;
        private final int gTileHeight;
        private int gImageWidth;
        private int gImageHeight;
        private final int gDatabarHeight;
        private final double gNormalizeLowPct;
        private final double gNormalizeHighPct;
        /**
         * Out-parameters filled by native code with the encoded JPEG buffer and its byte length;
         * both stay empty until a write runs.
         */
        private final PointerByReference pJPEGData = new PointerByReference();
        private final IntByReference pJPEGDataSize = new IntByReference(0);
        /**
         * Stays null while the result lives in native memory, so a non-null image means the JPEG
         * was decoded into Java and the native buffer is no longer reported.
         */
        private BufferedImage pJPEG = null;
        private int gJPEGWidth = 0;
        private int gJPEGHeight = 0;
        
        public GSMDTileWriter(final int JP2ID, final int JP2Index, final int index, final int cIndex, final int discardLevel, final int left, final int top, final int tileWidth, final int tileHeight, final int imageWidth, final int imageHeight, final int databarHeight, final double normalizeLowPct, final double normalizeHighPct) {
            /* First call the parent initializer */
            super(JP2ID);
            /* Initialize the member data */
            this.gJP2Index = JP2Index;
            this.gIndex = index;
            this.gCIndex = cIndex;
            this.gDiscardLevel = discardLevel;
            this.gShiftLevel = 0;
            this.gToneMapped = true;
            this.gLeft = left;
            this.gTop = top;
            this.gTileWidth = tileWidth;
            this.gTileHeight = tileHeight;
            this.gImageWidth = imageWidth;
            this.gImageHeight = imageHeight;
            this.gDatabarHeight = databarHeight;
            this.gNormalizeLowPct = normalizeLowPct;
            this.gNormalizeHighPct = normalizeHighPct;
        }
        
        /**
         * Passing a shift level selects the non tone mapped path; the other constructor fixes the
         * shift at 0 and tone mapping on.
         */
        public GSMDTileWriter(final int JP2ID, final int JP2Index, final int index, final int cIndex, final int discardLevel, final int shiftLevel, final int left, final int top, final int tileWidth, final int tileHeight, final int imageWidth, final int imageHeight, final int databarHeight, final double normalizeLowPct, final double normalizeHighPct) {
            /* First call the parent initializer */
            super(JP2ID);
            /* Initialize the member data */
            this.gJP2Index = JP2Index;
            this.gIndex = index;
            this.gCIndex = cIndex;
            this.gDiscardLevel = discardLevel;
            this.gShiftLevel = shiftLevel;
            this.gToneMapped = false;
            this.gLeft = left;
            this.gTop = top;
            this.gTileWidth = tileWidth;
            this.gTileHeight = tileHeight;
            this.gImageWidth = imageWidth;
            this.gImageHeight = imageHeight;
            this.gDatabarHeight = databarHeight;
            this.gNormalizeLowPct = normalizeLowPct;
            this.gNormalizeHighPct = normalizeHighPct;
        }

        public int getJP2Index() {
            return this.gJP2Index;
        }

        public int getIndex() {
            return this.gIndex;
        }
        
        public int getContinuousIndex() {
            return this.gCIndex;
        }
        
        public int getDiscardLevel() {
            return this.gDiscardLevel;
        }
        
        public int getShiftLevel() {
            return this.gShiftLevel;
        }

        public boolean isToneMapped() {
            return this.gToneMapped;
        }
        
        public double getNormalizeHighPct() {
            return gNormalizeHighPct;
        }

        public double getNormalizeLowPct() {
            return gNormalizeLowPct;
        }
        
        public int getLeft() {
            return this.gLeft;
        }
        
        public int getTop() {
            return this.gTop;
        }
        
        /**
         * Returns Pointer.NULL once a Java image exists, so callers never read the native buffer
         * and the image together.
         */
        public Pointer getJPEGData() {
            return this.isNativeJPEG() ? this.pJPEGData.getValue() : Pointer.NULL;
        }

        /**
         * Reports 0 for the same reason, keeping the size consistent with getJPEGData.
         */
        public int getJPEGDataSize() {
            return this.isNativeJPEG() ? this.pJPEGDataSize.getValue() : 0;
        }

        public BufferedImage getJPEG() {
            return this.pJPEG;
        }
        
        /**
         * Native output is assumed until an image is set, so this is also true before any data has
         * been produced.
         */
        public boolean isNativeJPEG() {
            return pJPEG == null;
        }
        
        /**
         * Size of the produced JPEG, 0 until it is set; it can differ from the requested tile size
         * and from getImageWidth.
         */
        public int getWidth() {
            return this.gJPEGWidth;
        }

        public int getHeight() {
            return this.gJPEGHeight;
        }

        public int getImageWidth() {
            return this.gImageWidth;
        }
        
        public int getImageHeight() {
            return this.gImageHeight;
        }
    }
}
