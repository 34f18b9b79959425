package nl.dalletia.haarlemtools.jgsmedia.viewer;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Some <code>GSMDSource</code> related constants, methods and structs.
 *
 */
public class GSMDSource {

    /**
     * Abstract ID, used for ordering. Must be comparable to implementing object
     * class.
     */
    abstract class GSMDID {

        public abstract boolean equals(GSMDID gSMDID);

        public abstract int compareTo(GSMDID gSMDID);
    }

    /**
     * Comparator used for ordering GSMDID's.
     */
    class GSMDIDComparator implements Comparator<GSMDID> {

        /**
         * Ordering is delegated to the IDs themselves, so the render queue map's order and key
         * equality follow GSMDID.compareTo.
         */
        @Override
        public int compare(GSMDID o1, GSMDID o2) {
            return o1.compareTo(o2);
        }
    }

    /**
     * Comparator used for ordering GSMDTileID's.
     */
    class GSMDTileIDComparator implements Comparator<GSMDTileID> {

        @Override
        public int compare(GSMDTileID o1, GSMDTileID o2) {
            return o1.compareTo(o2);
        }
    }
    /**
     * User path.
     */
    String userPath;
    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GSMDSource.class);
    // Constants
    /**
     * Discard level used for color calculation.
     */
    private final int gColorCalcDiscard = 2;
    /**
     * Tonemap parameters.
     */
    private final byte[][] gTonemapParameters = new byte[10][256];
    /**
     * Set to true if viewer is running on windows.
     */
    private final boolean gIsWindows;
    // Shared library.
    /**
     * Encapsulated gsmedia_api library.
     */
    private final GSMDLibrary gMediaLib = new GSMDLibrary();
    // JPEG Bitmap / Tile / Thumbnail cache
    /**
     * Cached images.
     */
    private final TreeMap<GSMDImageID, GSMDTiledImage> gImages = new TreeMap<GSMDImageID, GSMDTiledImage>(new GSMDImageIDComparator());
    // Render parameters
    /**
     * Tile width.
     */
    private int gTileWidth = 640;
    /**
     * Tile height.
     */
    private int gTileHeight = 480;
    /**
     * High priority render queue.
     */
    private final List<GSMDID> gRenderIDHiPrioQueue = Collections.synchronizedList(new ArrayList<GSMDID>());
    /**
     * Low priority render queue.
     */
    private final List<GSMDID> gRenderIDLoPrioQueue = Collections.synchronizedList(new ArrayList<GSMDID>());
    /**
     * Items in queue, sorted.
     */
    private final Map<GSMDID, GSMDWriter> gRenderQueue = Collections.synchronizedMap(new TreeMap<GSMDID, GSMDWriter>(new GSMDIDComparator()));
    /**
     * Tiles that failed to render.
     */
    private final TreeSet<GSMDTileID> gFailures = new TreeSet<GSMDTileID>(new GSMDTileIDComparator());
    /**
     * GSMDImageID or GSMDTileID currently rendering.
     */
    private GSMDID gRenderingID = null;
    /**
     * Default databar position.
     */
    private int gDatabarPosition = 1;
    /**
     * When true {@link #gDatabarPosition} will always be used
     */
    private boolean gForceDatabarPosition = false;
    /**
     * Map VCPort to databar position
     */
    private final TreeMap<Integer, Integer> gOverrideDatabarPositions = new TreeMap<Integer, Integer>(new JGSMDIntegerComparator());
    /**
     * Listeners.
     */
    private final ArrayList<GSMDSourceListener> gListeners = new ArrayList<GSMDSourceListener>();
    /**
     * Temporary, reusable fileData.
     */
    private final PointerByReference gFileData = new PointerByReference();
    /**
     * Temporary, reusable fileDataSize.
     */
    private final IntByReference gFileDataSize = new IntByReference();
    /**
     * Temporary, reusable streamData.
     */
    private final PointerByReference gStreamData = new PointerByReference();
    /**
     * Temporary, reusable streamDataSize.
     */
    private final IntByReference gStreamDataSize = new IntByReference();
    /**
     * Temporary, reusable keyList.
     */
    private final PointerByReference gKeyList = new PointerByReference();
    /**
     * Temporary, reusable keyChain.
     */
    private final PointerByReference gKeyChain = new PointerByReference();
    /**
     * Position of mouse on image.
     */
    public Point mouseOnImage = new Point(0, 0);
    // CGE properties
    private String gXML = "";
    /**
     * Starts empty rather than null, so callers can iterate over it before any XML has been
     * loaded.
     */
    private String[] gXMLs = new String[0];
    private int gJP2Result = 0;
    private int gJP2At = 10;
    /**
     * Password used to decrypt encrypted CGE.
     */
    private String gPassword = "";
    // Rendering
    /**
     * True while rendering.
     */
    private boolean gRendering = false;
    /**
     * True when CGE status has errors.
     */
    private boolean gHasErrors = false;
    /**
     * Number of threads the JP2 lib uses.
     */
    private final IntByReference gThreads = new IntByReference(-1);
    /**
     * Decode LUTs.
     */
    private final PointerByReference[] gRedLUTs = {
        new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()
    };
    private final PointerByReference[] gGreenLUTs = {
        new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()
    };
    private final PointerByReference[] gBlueLUTs = {
        new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()
    };
    private final PointerByReference[] gAlphaLUTs = {
        new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()
    };
    private final IntByReference[] gLUTSizes = {
        new IntByReference(0), new IntByReference(0), new IntByReference(0), new IntByReference(0), new IntByReference(0)
    };
    /**
     * Key folder.
     */
    private File gKeyFolder = new File("./Keys");
    /**
     * Temporary key folder, needs to be destroyed.
     */
    private File gTempKeyFolder = null;
    /**
     * Loaded Catch-cam Evidence Container.
     */
    private final PointerByReference gCGE = new PointerByReference();
    /**
     * True if CGE is open.
     */
    private boolean gCGEOpen = false;
    /**
     * True when Evidence Container has a fingerprint file, but is not signed.
     */
    private boolean gEvidenceContainerNotSigned = false;
    private String gEvidenceContainerFingerPrint = "";
    private String gEvidenceContainerFingerPrintName = "";
    private String gAnalysis = "";
    private int gAnalysisOriginalEncryption = 0;
    private int gAnalysisEncryption = 0;
    private int gAnalysisFileType = 0;
    /**
     * Next xml export (jp2) id generator.
     */
    private int gJP2IDGen = Integer.MIN_VALUE + 1;
    /**
     * Don't overwrite min jp2id, needed for finding front position.
     */
    private int gMinJP2ID = gJP2IDGen;
    /**
     * All jp2s in map.
     */
    private final TreeMap<Integer, JP2> gJP2Map = new TreeMap<Integer, JP2>(new JGSMDIntegerComparator());
    /**
     * All jp2s in an array.
     */
    private final ArrayList<JP2> gJP2s = new ArrayList<JP2>();
    // Normalize percentages.
    /**
     * -1.0 for disabled normalize.
     */
    private double gNormalizeLowPct = -1.0;
    /**
     * 999.0 for disabled normalize.
     */
    private double gNormalizeHighPct = 999.0;
    /**
     * Width and height of high res images.
     */
    private final TreeMap<Integer, Dimension> gHighResDimensions = new TreeMap<Integer, Dimension>(new JGSMDIntegerComparator());
    private final TreeMap<Integer, Integer> gHighResDatabarHeights = new TreeMap<Integer, Integer>(new JGSMDIntegerComparator());
    /**
     * Writer currently running.
     */
    private GSMDWriter gCurrentWriter = null;
    /**
     * Number of catch-cam images in tar file.
     */
    private int gCatchcamImageCount;
    /**
     * Calculated framerate aux video.
     */
    private int gAuxvideoFramerate = -1;
    /**
     * Sorts names containing "front" or "exit" first, then the rest, each
     * group case-insensitively.
     */
    final TreeMap<String, Integer> gCGESort = new TreeMap<String, Integer>(new Comparator<String>() {

        @Override
        public int compare(String t, String t1) {
            // Nulls sort after every non-null name, and two nulls are equal.
            if (t == null) {
                if (t1 == null) {
                    return 0;
                }

                // t1 != null -> t1 > t
                return 1;
            }

            // t != null;
            if (t1 == null) {
                return -1;
            }

            // A name counts as "front" if it contains either "front" or "exit", ignoring case.
            boolean front = t.toLowerCase().contains("front") || t.toLowerCase().contains("exit");
            boolean front1 = t1.toLowerCase().contains("front") || t1.toLowerCase().contains("exit");
            if (front) {
                // t is front
                if (front1) {
                    // Both are front, so compare on name.
                    return t.compareToIgnoreCase(t1);
                }

                // t1 not front, so t comes first.
                return -1;
            }

            if (front1) {
                // t not front, so t1 comes first.
                return 1;
            }
            // Neither is front
            return t.compareToIgnoreCase(t1);
        }
    });

    /**
     * Invalid tile. Set on error.
     */
    public static final int TILESTATUS_INVALID = -1;
    /**
     * Tile not found.
     */
    public static final int TILESTATUS_NOTFOUND = 0;
    /**
     * Tile not available.
     */
    public static final int TILESTATUS_UNAVAILABLE = 1;
    /**
     * Tile enqueued for rendering.
     */
    public static final int TILESTATUS_QUEUED = 2;
    /**
     * Tile rendering.
     */
    public static final int TILESTATUS_RENDERING = 3;
    /**
     * Tile ready to display.
     */
    public static final int TILESTATUS_AVAILABLE = 4;

    /**
     * Overall error on image.
     */
    public static final int IMAGESTATUS_INVALID = -1;
    /**
     * Image not found.
     */
    public static final int IMAGESTATUS_NOTFOUND = 0;
    /**
     * Image not available.
     */
    public static final int IMAGESTATUS_UNAVAILABLE = 1;
    /**
     * Image available from cache.
     */
    public static final int IMAGESTATUS_AVAILABLE = 2;
    /**
     * One-character string holding U+00FF.
     */
    private static final String ASCII_255 = new Character('\u00ff').toString();
    /**
     * One-character string holding U+00DA.
     */
    private static final String ASCII_218 = new Character('\u00da').toString();
    /**
     * Used for getting and setting the current databar overlay position.
     */
    public static final int DATABAR_NONE = 0;
    /**
     * The databar position is signed: positive is bottom, negative is top and zero is none.
     */
    public static final int DATABAR_BOTTOM = 1;
    public static final int DATABAR_TOP = -1;

    /**
     * Get the requested frame dimensions.
     *
     * @param image Image.
     * @param discardLevel Discard level.
     * @param writerWidth Requested width.
     * @param writerHeight Requested height.
     * @return GSMDLibrary error code.
     */
    private static int getFrameDimensions(BufferedImage image, int discardLevel, IntByReference writerWidth, IntByReference writerHeight) {
        if (image == null) {
            // -11 is returned as the error code for a missing image, and the output references are
            // left untouched.
            return -11;
        }
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        // Each discard level halves both dimensions; a 1280x960 image at level 2 reports 320x240.
        double fac = GSMDHMath.pow(2, discardLevel);
        // Flooring means odd sizes lose the remainder, so 641 pixels wide at level 1 gives 320.
        int imageWidthDiscard = (int) Math.floor(imageWidth / fac);
        int imageHeightDiscard = (int) Math.floor(imageHeight / fac);

        Rectangle result = new Rectangle(0, 0, imageWidthDiscard, imageHeightDiscard);

        //Return writerWidth
        writerWidth.setValue(result.width);
        //Return writerHeight
        writerHeight.setValue(result.height);

        // Return 0 - ok
        return 0;
    }

    /**
     * Utility function for JavaGUI - Get the requested frame dimensions.
     *
     * @param image Image.
     * @param discardLevel Discard level.
     * @param aoix Area of interest x.
     * @param aoiy Area of interest y.
     * @param aoiwidth Area of interest width.
     * @param aoiheight Area of interest height.
     * @param writerWidth Requested width.
     * @param writerHeight Requested height.
     * @return GSMDLibrary error code.
     */
    private static int getFrameDimensionsArea(BufferedImage image, int discardLevel, int aoix, int aoiy, int aoiwidth, int aoiheight, IntByReference writerWidth, IntByReference writerHeight) {
        if (image == null) {
            return -11;
        }
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        double fac = GSMDHMath.pow(2, discardLevel);
        Rectangle imageRect = new Rectangle(0, 0, imageWidth, imageHeight);
        Rectangle aoiRect = new Rectangle(aoix, aoiy, aoiwidth, aoiheight);
        // Intersecting with the image bounds first means an area of interest partly outside the
        // image only reports the overlapping part; with no overlap the width or height is zero or
        // negative.
        Rectangle croppedRect = imageRect.intersection(aoiRect);
        // Each edge of the cropped area is divided by 2^discardLevel and floored, so at discard
        // level 1 an area at x=5 with width 7 becomes x=2, width 3.
        Rectangle resultRect = new Rectangle((int) Math.floor(croppedRect.x / fac), (int) Math.floor(croppedRect.y / fac), (int) Math.floor(croppedRect.width / fac), (int) Math.floor(croppedRect.height / fac));

        //Return writerWidth
        writerWidth.setValue(resultRect.width);
        //Return writerHeight
        writerHeight.setValue(resultRect.height);

        // Return 0 - ok
        return 0;
    }

    /*
     * Utility function for JavaGUI - Crop to area of interest.
     */
    private static BufferedImage cropImage(BufferedImage image, int discardLevel, int aoix, int aoiy, int aoiwidth, int aoiheight) {
        if (image == null) {
            return null;
        }

        //Get image dimensions
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        //Factor to divide by in the "discarding" of the image
        double fac = GSMDHMath.pow(2, discardLevel);
        //Image dimensions if it was discarded
        int imageWidthDiscard = (int) Math.floor(imageWidth / fac);
        int imageHeightDiscard = (int) Math.floor(imageHeight / fac);

        //Get intersection with original image
        Rectangle imageRect = new Rectangle(0, 0, imageWidth, imageHeight);
        Rectangle aoiRect = new Rectangle(aoix, aoiy, aoiwidth, aoiheight);
        // Clipping the area of interest to the image bounds keeps the result inside the pixels
        // that actually exist before it is scaled.
        Rectangle croppedRect = imageRect.intersection(aoiRect);
        //Calculate original image into the discarded space
        Rectangle resultRect = new Rectangle((int) Math.floor(croppedRect.x / fac), (int) Math.floor(croppedRect.y / fac), (int) Math.floor(croppedRect.width / fac), (int) Math.floor(croppedRect.height / fac));

        //Confirm the resulting image dimensions are legal (greater than 0)
        int resultImageWidth = resultRect.width <= 0 ? 1 : resultRect.width;
        int resultImageHeight = resultRect.height <= 0 ? 1 : resultRect.height;
        //New image
        BufferedImage resultImage = new BufferedImage(resultImageWidth, resultImageHeight, BufferedImage.TYPE_INT_RGB);
        //Color in with white
        Graphics2D g2d = (Graphics2D) resultImage.createGraphics();
        // The white fill shows wherever the drawn image does not cover the result, and is the
        // whole content when nothing intersects.
        g2d.setColor(Color.white);
        g2d.fillRect(0, 0, resultImageWidth, resultImageHeight);

        //Only draw in image if the image intersected
        if (resultRect.width > 0 && resultRect.height > 0) {
            BufferedImage discardImage;
            int cropX;
            int cropY;
            // In both branches the drawn image is in discarded coordinates, so shifting it by the
            // negated result origin places the top-left of the area of interest at (0,0).
            if (discardLevel <= 0) {
                //Use existing image
                discardImage = image;
                //Crop in coordinates into discarded image
                cropX = -resultRect.x;
                cropY = -resultRect.y;
            } else {
                //Resize image
                discardImage = org.imgscalr.Scalr.resize(image, org.imgscalr.Scalr.Method.QUALITY, org.imgscalr.Scalr.Mode.FIT_EXACT, imageWidthDiscard, imageHeightDiscard);
                //Crop in coordinates into discarded image
                cropX = -resultRect.x;
                cropY = -resultRect.y;
            }
            //Draw in image with complete or partial resize crop
            g2d.drawImage(discardImage, cropX, cropY, null);
        }

        return resultImage;
    }

    /**
     * Utility function for JavaGUI - resize image.
     *
     * @param image BufferedImage,
     * @param discardLevel level for dicarding
     * @return BufferedImage
     */
    private static BufferedImage resizeImage(BufferedImage image, int discardLevel) {
        if (image == null) {
            return null;
        }

        //Get image dimensions
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        //Factor to divide by to calculate for scaling
        double fac = GSMDHMath.pow(2, discardLevel);
        //Image dimensions when scaled
        int imageWidthDiscard = (int) Math.floor(imageWidth / fac);
        int imageHeightDiscard = (int) Math.floor(imageHeight / fac);

        //It is possible the scaling will make the image disappear to size (0,0).  If so change to a size of (1,1), so that
        //the image still exists and can be reported as an available image
        int resultImageWidth = imageWidthDiscard <= 0 ? 1 : imageWidthDiscard;
        int resultImageHeight = imageHeightDiscard <= 0 ? 1 : imageHeightDiscard;
        //New image
        BufferedImage resultImage = new BufferedImage(resultImageWidth, resultImageHeight, BufferedImage.TYPE_INT_RGB);
        //Fill in with white
        Graphics2D g2d = (Graphics2D) resultImage.createGraphics();
        g2d.setColor(Color.white);
        g2d.fillRect(0, 0, resultImageWidth, resultImageHeight);
        //Only draw if imageWidthDiscard and imageHeightDiscard are large enough for a legal Image size
        if (imageWidthDiscard > 0 && imageHeightDiscard > 0) {
            BufferedImage discardImage;
            // A discard level of zero or below skips scaling, because 2^level is then 1 or more
            // and the image would be enlarged.
            if (discardLevel <= 0) {
                //No need to discard
                discardImage = image;
            } else {
                //Discard image
                discardImage = org.imgscalr.Scalr.resize(image, org.imgscalr.Scalr.Method.QUALITY, org.imgscalr.Scalr.Mode.FIT_EXACT, imageWidthDiscard, imageHeightDiscard);
            }
            //Draw resized image
            g2d.drawImage(discardImage, 0, 0, null);
        }

        return resultImage;
    }

    /**
     * Utility, sleep without annoying warning from Netbeans.
     */
    private static void sleepWithoutAnnoyingWarningFromNetbeans(long millis) {
        try {
            // An interrupt only ends the sleep early; the interrupt flag is not restored, so
            // callers cannot see it afterwards.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Load tile from
     * <code>GSMDFramePointerByReference</code> -.
     */
    private static BufferedImage loadBufferedImage(GSMDFramePointerByReference jpeg) {
        // A null frame or one with no bytes produces a null image, and so do undecodable bytes,
        // because read failures are swallowed.
        if ((jpeg != null) && (jpeg.getSize() > 0)) {
            // @todo directly construct BufferedImage
            byte[] buffer = jpeg.getPointer().getByteArray(0, jpeg.getSize());
            ByteArrayInputStream strm = new ByteArrayInputStream(buffer);
            try {
                BufferedImage result = ImageIO.read(strm);
                return result;
            } catch (Exception ex) {
            }
        }

        return null;
    }

    /**
     * Load tar and count the catch-cam images in it.
     */
    private void readTar(String jp2FilenameLo, PointerByReference fileData, IntByReference fileDataSize) {
        // cge:
        PointerByReference tar = new PointerByReference();
        // The result of opening the container is not checked; if the open fails, the file count
        // call below is expected to report an error and end the method.
        gMediaLib.gsmd_cge_open(fileData.getValue(), fileDataSize.getValue(), tar);

        // enum cge files:
        IntByReference pFileCount = new IntByReference();

        int fileCount = -1;
        // A failed file count leaves fileCount at -1, which makes the method return before any
        // entry is opened and leaves gCatchcamImageCount at its previous value.
        if (!isError(gMediaLib.gsmd_cge_get_file_count(tar.getValue(), pFileCount))) {
            fileCount = pFileCount.getValue();
        } else {
            fileCount = -1;
        }
        System.out.println("tar fileCount " + String.valueOf(fileCount));

        // load file:
        IntByReference pFileDataSize = new IntByReference();
        PointerByReference pFileData = new PointerByReference();
        PointerByReference pFilename = new PointerByReference();
        IntByReference pEncryption = new IntByReference(0);
        if (fileCount < 0) {
            return;
        }
        String fileName = null;
        // The count is reset only once the file count is known, so it reflects this tar alone;
        // entries whose name does not end in ".jpg" are opened but never counted.
        gCatchcamImageCount = 0;
        for (int i = 0; i < fileCount; i++) {
            gMediaLib.gsmd_cge_file_open_ext(tar.getValue(), i, pFilename, pFileData, pFileDataSize, pEncryption);
            // The name comparison is case-sensitive, so an entry ending in ".JPG" is not decoded
            // or counted.
            fileName = pFilename.getValue().getString(0);
            System.out.println(fileName);
            if (fileName.endsWith(".jpg")) {
                // An entry counts as a catch-cam image only if ImageIO can decode it; a null
                // result is logged and skipped rather than aborting the loop.
                BufferedImage image = loadJPG(pFileData, pFileDataSize);
                if (image == null) {
                    System.err.println("loading of catch-cam image " + (i + 1) + " failed");
                } else {
                    System.out.println("loaded catch-cam image " + (i + 1));
                    gCatchcamImageCount++;
                }
            }
        }
    }

    private BufferedImage loadJPG(PointerByReference pFileData, IntByReference pFileDataSize) {
        // @todo: directly construct BufferedImage
        byte[] buffer = pFileData.getValue().getByteArray(0, pFileDataSize.getValue());
        ByteArrayInputStream strm = new ByteArrayInputStream(buffer);
        try {
            BufferedImage result = ImageIO.read(strm);
            return result;
        } catch (Exception ex) {
        }

        return null;
    }

    /**
     * Simple JNA <code>PointerByReference</code> representing decompressed
     * frame.
     */
    class GSMDFramePointerByReference {

        /**
         * Buffer of <code>gSize</code> bytes.
         */
        private final Pointer gPointer;
        /**
         * Native, amount of bytes in <code>gPointer</code>.
         */
        private final int gSize;
        /**
         * Render result.
         */
        private final int gResult;
        /**
         * Position the result refers to.
         */
        private final int gResultAt;
        /**
         * Frame position.
         */
        private final int gPosition;

        /**
         * The frame only holds the native pointer and its size; it does not copy or free the
         * buffer.
         */
        public GSMDFramePointerByReference(Pointer pointer, int size, int result, int resultAt, int position) {
            gPointer = pointer;
            gSize = size;
            gResult = result;
            gResultAt = resultAt;
            gPosition = position;
        }

        public Pointer getPointer() {
            return gPointer;
        }

        public int getSize() {
            return gSize;
        }

        public int getResult() {
            return gResult;
        }

        public int getResultAt() {
            return gResultAt;
        }

        public int getPosition() {
            return gPosition;
        }
    }
}
