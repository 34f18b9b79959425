package nl.dalletia.haarlemtools.jgsmedia.viewer;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDPointComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDImageTile;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;

import org.imgscalr.Scalr;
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
	
	//JP2 Object
	class JP2
	{
		//JP2 Object
		private Pointer						gJP2;
		private boolean						gIsDCI;
		private boolean						gIsMJPEG;
		private boolean						gOpen;
		private final String				gFingerPrint;
		private final String				gFingerPrintName;
		private final String				gFilename;
		private Pointer						gFileData;
		private int							gFileDataSize;
		private int							gImageCount			= 0;
		private int							gFrameCount			= 0;
		private int							gRenderedFrameCount	= 0;
		private int[]						gFramePositions		= new int[0];
		private int							gLocks				= 0;
		private boolean						gNeedsClose			= false;
		/**
		 * Integer.MIN_VALUE marks an ID or index that has not been assigned yet.
		 */
		private int							gID					= Integer.MIN_VALUE;
		private int							gIndex				= Integer.MIN_VALUE;
		private TreeMap<Integer,Integer>	gDatabarPositions	= new TreeMap<Integer,Integer>(new JGSMDIntegerComparator());
		private int							gImageDatabarPosition	= 1;
		private int							gVideoDatabarPosition	= 1;
		
		//Analysis Stuff
		private final String	gAnalysis;
		private final int		gAnalysisOriginalEncryption;
		private final int		gAnalysisEncryption;
		private final int		gAnalysisFileType;
		private final PointerByReference	gWriterTonemapParameters		= new PointerByReference();
		/**
		 * While this is set, freeTonemapParameters() never frees the shared tonemap parameters
		 * natively.
		 */
		private Pointer						gWriterLocalTonemapParameters	= Pointer.NULL;
		/**
		 * Integer.MIN_VALUE means no tonemap index has been set.
		 */
		private int							gWriterTonemapIndex				= Integer.MIN_VALUE;
		private Pointer						gWriterNormalizeHueLUT			= Pointer.NULL;
		private Pointer						gWriterNormalizeSaturationLUT	= Pointer.NULL;
		private Pointer						gWriterNormalizeLuminosityLUT	= Pointer.NULL;
		private Pointer						gWriterNormalizeAlphaLUT		= Pointer.NULL;
		private int							gWriterNormalizeLUTSize			= 0;
		/**
		 * Integer.MIN_VALUE means no normalize index has been set.
		 */
		private int							gWriterNormalizeIndex			= Integer.MIN_VALUE;

		//Frame Stuff
		private final PointerByReference gWriterImage12Data = new PointerByReference();
		private final IntByReference gWriterImage12DataSize	= new IntByReference(0);
		private final PointerByReference gWriterImage8Data = new PointerByReference();
		private final IntByReference gWriterImage8DataSize	= new IntByReference(0);
		private final IntByReference gWriterLeft			= new IntByReference(0);
		private final IntByReference gWriterTop				= new IntByReference(0);
		private final IntByReference gWriterWidth			= new IntByReference(0);
		private final IntByReference gWriterHeight			= new IntByReference(0);
		private final IntByReference gWriterPalette			= new IntByReference(0);
		private final IntByReference gWriterAlpha			= new IntByReference(0);
		private final DoubleByReference gWriterScaleX		= new DoubleByReference(0);
		private final DoubleByReference gWriterScaleY		= new DoubleByReference(0);
		private final PointerByReference gWriterIProperty	= new PointerByReference();
		private final IntByReference gWriterDuration		= new IntByReference(0);
		private ArrayList<GSMDFramePointerByReference>	gFrames;
		
		/**
		 * Constructor
		 */
		public JP2()
		{
			gJP2				= Pointer.NULL;
			gFrames				= null;
			gIsDCI				= false;
			gIsMJPEG			= false;
			gOpen				= false;
			gFingerPrint		= "";
			gFingerPrintName	= "";
			gFileDataSize		= 0;
			gFileData			= Pointer.NULL;
			gFilename			= "";
			gAnalysis			= "";
			gAnalysisOriginalEncryption	= 0;
			gAnalysisEncryption			= 0;
			gAnalysisFileType			= 0;
		}

		/**
		 * Constructor
		 */
		public JP2(Pointer JP2, boolean isDCI, boolean open, String fingerPrint, String fingerPrintName, Pointer fileData, int fileDataSize, String filename, String analysis, int analysisOriginalEncryption, int analysisEncryption, int analysisFileType)
		{
			gJP2				= JP2;
			gFrames				= null;
			gIsDCI				= isDCI;
			gIsMJPEG			= false;
			// A DCI source counts as one image from the start; other sources keep 0 until
			// updateCount().
			if (gIsDCI) gImageCount = 1;
			gOpen				= open;
			gFingerPrint		= fingerPrint;
			gFingerPrintName	= fingerPrintName;
			gFileDataSize		= fileDataSize;
			gFileData			= fileData;
			gFilename			= filename;
			gAnalysis			= analysis;
			gAnalysisOriginalEncryption	= analysisOriginalEncryption;
			gAnalysisEncryption			= analysisEncryption;
			gAnalysisFileType			= analysisFileType;
		}
		
		/**
		 * Constructor
		 */
		public JP2(ArrayList<GSMDFramePointerByReference> frames, boolean isDCI, boolean open, String fingerPrint, String fingerPrintName, Pointer fileData, int fileDataSize, String filename, String analysis, int analysisOriginalEncryption, int analysisEncryption, int analysisFileType)
		{
			// This constructor is only for MJPEG: it holds a frame list instead of a JP2 handle,
			// and the field is set to null rather than Pointer.NULL, so close() still passes it on
			// to the native close.
			gJP2				= null;
			gFrames				= frames;
			gIsDCI				= false;
			gIsMJPEG			= true;
			// The DCI flag was just set to false, so only the MJPEG branch runs.
			if (gIsDCI) gImageCount = 1;
			else
			if (gIsMJPEG)
			{
				gFrameCount		= frames.size();
				// An empty frame list gives an empty position table, so every position lookup
				// returns 0.
				gFramePositions	= gFrameCount > 0 ? new int[gFrameCount] : new int[0];
				// Frame positions are copied from the frames as given, not accumulated as in
				// updateFramePosition().
				for(int i=0;i<gFrameCount;i++) gFramePositions[i] = frames.get(i).getPosition();
			}
			gOpen				= open;
			gFingerPrint		= fingerPrint;
			gFingerPrintName	= fingerPrintName;
			gFileDataSize		= fileDataSize;
			gFileData			= fileData;
			gFilename			= filename;
			gAnalysis			= analysis;
			gAnalysisOriginalEncryption	= analysisOriginalEncryption;
			gAnalysisEncryption			= analysisEncryption;
			gAnalysisFileType			= analysisFileType;
		}
		
		/**
		 * getFilename
		 * @return String
		 */
		public String getFilename()
		{
			return gFilename;
		}
		
		/**
		 * getAnalysis
		 * @return String
		 */
		public String getAnalysis()
		{
			return gAnalysis;
		}
		
		/**
		 * getAnalysisOriginalEncryption
		 * @return int
		 */
		public int getAnalysisOriginalEncryption()
		{
			return gAnalysisOriginalEncryption;
		}

		/**
		 * getAnalysisEncryption
		 * @return int
		 */
		public int getAnalysisEncryption()
		{
			return gAnalysisEncryption;
		}

		/**
		 * getAnalysisFileType
		 * @return int
		 */
		public int getAnalysisFileType()
		{
			return gAnalysisFileType;
		}

		/**
		 * isDCI
		 * @return true if DCI is loaded
		 */
		public boolean isDCI()
		{
			return gIsDCI;
		}
		
		/**
		 * isMJPEG
		 * @return true if MJPEG is loaded
		 */
		public boolean isMJPEG()
		{
			return gIsMJPEG;
		}
		
		public int getIndex()
		{
			return gIndex;
		}
		
		public void setIndex(int val)
		{
			gIndex = val;
		}
		
		public int getID()
		{
			return gID;
		}
		
		public void setID(int val)
		{
			gID = val;
		}
		
		/**
		 * Lock JP2
		 */
		public int lock()
		{
			gLocks++;
			return gLocks;
		}
		
		/**
		 * Unlock JP2
		 */
		public int unlock()
		{
			// The count never drops below 0, so an extra unlock() cannot make later lock() calls
			// look unlocked.
			gLocks = Math.max(0,gLocks-1);
			// This is where a close() deferred by a lock is finally carried out.
			if ((gLocks == 0) && gNeedsClose) close();
			return gLocks;
		}
		
		/**
		 * Test if JP2 is locked
		 * @return true if JP2 is locked
		 */
		public boolean isLocked()
		{
			return (gLocks > 0);
		}
		
		/**
		 * update count
		 */
		public void updateCount(int imageCount, int frameCount)
		{
			// The position table is rebuilt only when the frame count changes; rebuilding discards
			// all stored positions as zeros.
			gImageCount = imageCount;
			if (gFrameCount != frameCount)
			{
				gFrameCount		= frameCount;
				gFramePositions	= frameCount > 0 ? new int[gFrameCount] : new int[0];
			}
		}
		
		/**
		 * frameRendered
		 */
		public void frameRendered()
		{
			gRenderedFrameCount++;
		}
		
		/**
		 * getRenderedFrameCount
		 * @return int
		 */
		public int getRenderedFrameCount()
		{
			return gRenderedFrameCount;
		}
		
		/**
		 * updateFramePosition
		 * @param index Index
		 * @param value Value
		 */
		public void updateFramePosition(int index, int value)
		{
			// positions accumulate: each frame's position is the previous position plus value
			if ((index >= 0) && (index < gFramePositions.length))
				gFramePositions[index] = (index > 0 ? gFramePositions[index-1]+value : value);
		}
		
		public void updateDatabarPosition(int index, int value)
		{
			gDatabarPositions.put(index, value);
			// Negative indexes are video entries and others are image entries; the latest value of
			// each kind becomes the fallback for indexes never stored.
			if (index < 0) gVideoDatabarPosition = value;
			else gImageDatabarPosition = value;
		}
		
		/**
		 * isOpen
		 * @return true if JP2 is loaded
		 */
		public boolean isOpen()
		{
			return gOpen;
		}
		
		/**
		 * getFingerPrint
		 * @return Fingerprint
		 */
		public String getFingerPrint()
		{
			return gFingerPrint;
		}
		
		/**
		 * getFingerPrintName
		 * @return FingerprintName
		 */
		public String getFingerPrintName()
		{
			return gFingerPrintName;
		}
		
		/**
		 * getJP2
		 * @return JP2
		 */
		public Pointer getJP2()
		{
			return gJP2;
		}
		
		/**
		 * getFrames
		 * @return Frames
		 */
		public GSMDFramePointerByReference[] getFrames()
		{
			// Returns a snapshot array; changing it does not change the stored list.
			GSMDFramePointerByReference[] result = new GSMDFramePointerByReference[gFrames.size()];
			gFrames.toArray(result);
			return result;
		}
		
		/**
		 * getImageCount
		 * @return int
		 */
		public int getImageCount()
		{
			// Both paths return the stored count, including 0 or negative values.
			if (gImageCount > 0) return gImageCount;
			return gImageCount;
		}
		
		/**
		 * getFrameCount
		 * @return Framecount
		 */
		public int getFrameCount()
		{
			return gFrameCount;
		}
		
		/**
		 * getFramePosition
		 * @param index Index
		 * @return position
		 */
		public int getFramePosition(int index)
		{
			// Indexes outside the table return 0 instead of throwing.
			return ((index >= 0) && (index < gFramePositions.length)) ? gFramePositions[index] : 0;
		}
		
		public int getDatabarPosition(int index)
		{
			// Indexes without a stored entry fall back to the last video or image value, which
			// starts at 1.
			Integer pos = gDatabarPositions.get(index);
			if (pos == null)
			{
				if (index < 0) return gVideoDatabarPosition;
				return gImageDatabarPosition;
			}
			return pos.intValue();
		}
		
		/**
		 * getWriterTonemapParameters
		 * @return WriterTonemapParameters
		 */
		public PointerByReference getWriterTonemapParameters()
		{
			return gWriterTonemapParameters;
		}
		
		/**
		 * getWriterLocalTonemapParameters
		 * @return Pointer
		 */
		public Pointer getWriterLocalTonemapParameters()
		{
			return gWriterLocalTonemapParameters;
		}

		/**
		 * setWriterLocalTonemapParameters
		 * @param tonemapParameters TonemapParameters
		 */
		public void setWriterLocalTonemapParameters(Pointer tonemapParameters)
		{
			gWriterLocalTonemapParameters = tonemapParameters;
		}
		
		/**
		 * getWriterTonemapIndex
		 * @return Int
		 */
		public int getWriterTonemapIndex()
		{
			return gWriterTonemapIndex;
		}
		
		/**
		 * setWriterTonemapIndex
		 * @param index Index
		 */
		public void setWriterTonemapIndex(int index)
		{
			gWriterTonemapIndex = index;
		}
		
		/**
		 * getWriterNormalizeHueLut
		 * @return Pointer
		 */
		public Pointer getWriterNormalizeHueLut()
		{
			return gWriterNormalizeHueLUT;
		}
		
		/**
		 * getWriterNormalizeSaturationLut
		 * @return Pointer
		 */
		public Pointer getWriterNormalizeSaturationLut()
		{
			return gWriterNormalizeSaturationLUT;
		}

		/**
		 * getWriterNormalizeLuminosityLut
		 * @return Pointer
		 */
		public Pointer getWriterNormalizeLuminosityLut()
		{
			return gWriterNormalizeLuminosityLUT;
		}
		
		/**
		 * getWriterNormalizeAlphaLut
		 * @return Pointer
		 */
		public Pointer getWriterNormalizeAlphaLut()
		{
			return gWriterNormalizeAlphaLUT;
		}

		/**
		 * setWriterNormalizeLuts
		 * @param hueLUT		HueLUT
		 * @param saturationLUT	SaturationLUT
		 * @param luminosityLUT LuminosityLUT
		 * @param alphaLUT		AlphaLUT
		 * @param size			Size
		 */
		public void setWriterNormalizeLuts(Pointer hueLUT, Pointer saturationLUT, Pointer luminosityLUT, Pointer alphaLUT, int size)
		{
			gWriterNormalizeHueLUT			= hueLUT;
			gWriterNormalizeSaturationLUT	= saturationLUT;
			gWriterNormalizeLuminosityLUT	= luminosityLUT;
			gWriterNormalizeAlphaLUT		= alphaLUT;
			gWriterNormalizeLUTSize			= size;
		}
		
		/**
		 * getWriterNormalizeIndex
		 * @return Int
		 */
		public int getWriterNormalizeIndex()
		{
			return gWriterNormalizeIndex;
		}
		
		/**
		 * setWriterNormalizeIndex
		 * @param index Index
		 */
		public void setWriterNormalizeIndex(int index)
		{
			gWriterNormalizeIndex = index;
		}
		
		/**
		 * getWriterImage12Data
		 * @return PointerByReference
		 */
		public PointerByReference getWriterImage12Data()
		{
			return gWriterImage12Data;
		}
		
		/**
		 * getWriterImage12DataSize
		 * @return IntByReference
		 */
		public IntByReference getWriterImage12DataSize()
		{
			return gWriterImage12DataSize;
		}

		/**
		 * getWriterImage8Data
		 * @return PointerByReference
		 */
		public PointerByReference getWriterImage8Data()
		{
			return gWriterImage8Data;
		}
		
		/**
		 * getWriterImage8DataSize
		 * @return IntByReference
		 */
		public IntByReference getWriterImage8DataSize()
		{
			return gWriterImage8DataSize;
		}
		
		/**
		 * getWriterLeft
		 * @return IntByReference
		 */
		public IntByReference getWriterLeft()
		{
			return gWriterLeft;
		}
		
		/**
		 * getWriterTop
		 * @return IntByReference
		 */
		public IntByReference getWriterTop()
		{
			return gWriterTop;
		}
		
		/**
		 * getWriterWidth
		 * @return IntByReference
		 */
		public IntByReference getWriterWidth()
		{
			return gWriterWidth;
		}
		
		/**
		 * getWriterHeight
		 * @return IntByReference
		 */
		public IntByReference getWriterHeight()
		{
			return gWriterHeight;
		}

		/**
		 * getWriterPalette
		 * @return IntByReference
		 */
		public IntByReference getWriterPalette()
		{
			return gWriterPalette;
		}

		/**
		 * getWriterAlpha
		 * @return IntByReference
		 */
		public IntByReference getWriterAlpha()
		{
			return gWriterAlpha;
		}

		/**
		 * getWriterScaleX
		 * @return DoubleByReference
		 */
		public DoubleByReference getWriterScaleX()
		{
			return gWriterScaleX;
		}

		/**
		 * getWriterScaleY
		 * @return DoubleByReference
		 */
		public DoubleByReference getWriterScaleY()
		{
			return gWriterScaleY;
		}
		
		/**
		 * getWriterIProperty
		 * @return PointerByReference
		 */
		public PointerByReference getWriterIProperty()
		{
			return gWriterIProperty;
		}

		/**
		 * getWriterDuration
		 * @return IntByReference
		 */
		public IntByReference getWriterDuration()
		{
			return gWriterDuration;
		}

		/**
		 * freeData
		 */
		public void freeData()
		{
			// Each buffer is detached from its reference before it is freed, so a repeated
			// freeData() finds size 0 and skips it.
			if (gWriterImage12DataSize.getValue() > 0)
			{
				Pointer ptr = gWriterImage12Data.getValue();
				int ptrSize	= gWriterImage12DataSize.getValue();
				gWriterImage12DataSize.setValue(0);
				gWriterImage12Data.setValue(Pointer.NULL);
				// The 12-bit buffer goes through objectClose with the DCI flag, while the 8-bit
				// buffer is always freed as a colour image.
				objectClose(gIsDCI,ptr,ptrSize);
			}
			if (gWriterImage8DataSize.getValue() > 0)
			{
				Pointer ptr = gWriterImage8Data.getValue();
				int ptrSize	= gWriterImage8DataSize.getValue();
				gWriterImage8DataSize.setValue(0);
				gWriterImage8Data.setValue(Pointer.NULL);
				gMediaLib.gsmd_color_image_close(ptr,ptrSize,0);
			}
			if (gFrames != null)
			{
				// The frames are copied out and the list dropped before the native closes;
				// afterwards getFrames() throws because the list is null.
				GSMDFramePointerByReference[] array = new GSMDFramePointerByReference[gFrames.size()];
				gFrames.toArray(array);
				gFrames.clear();
				gFrames = null;
				for(GSMDFramePointerByReference frame:array) gMediaLib.gsmd_io_file_close(frame.getPointer(),frame.getSize());
			}
		}

		/**
		 * freeTonemapParameters
		 */
		public void freeTonemapParameters()
		{
			// Freeing is skipped when no parameters were stored.
			if (gWriterTonemapParameters.getValue() != Pointer.NULL)
			{
				Pointer ptr	= gWriterTonemapParameters.getValue();
				gWriterTonemapParameters.setValue(null);
				// The shared parameters are freed natively only when no local parameters are set;
				// otherwise only the reference is cleared.
				if (gWriterLocalTonemapParameters == Pointer.NULL) gMediaLib.gsmd_color_tonemap_parameters_close(ptr);
			}
		}

		/**
		 * freeNormalizeLuts
		 */
		public void freeNormalizeLuts()
		{
			// A size of 0 means no tables are held, so the pointers alone never trigger a free.
			if (gWriterNormalizeLUTSize != 0)
			{
				Pointer hueptr			= gWriterNormalizeHueLUT;
				Pointer saturationptr	= gWriterNormalizeSaturationLUT;
				Pointer luminosityptr	= gWriterNormalizeLuminosityLUT;
				Pointer alphaptr		= gWriterNormalizeAlphaLUT;
				int size				= gWriterNormalizeLUTSize;
				gWriterNormalizeHueLUT			= Pointer.NULL;
				gWriterNormalizeSaturationLUT	= Pointer.NULL;
				gWriterNormalizeLuminosityLUT	= Pointer.NULL;
				gWriterNormalizeAlphaLUT		= Pointer.NULL;
				gWriterNormalizeLUTSize			= 0;
				// All four tables are released in one call with the stored size, after the fields
				// are reset.
				gMediaLib.gsmd_color_hsl_close_lookuptables(hueptr,saturationptr,luminosityptr,alphaptr,size);
			}
		}
		
		/**
		 * Close JP2 Object
		 */
		public void close()
		{
			// While locked, closing is deferred: the flag makes the last unlock() call close()
			// again.
			if (isLocked()) gNeedsClose = true;
			else
			{
				// These tables belong to the enclosing source, not to this JP2, so closing any JP2
				// clears the high-res dimensions and databar heights shared by all of them.
				gHighResDimensions.clear();
				gHighResDatabarHeights.clear();
				gNeedsClose	= false;
				gOpen		= false;
				// Frame data, tonemap parameters and lookup tables are released before the JP2
				// handle and the file data.
				freeData();
				freeTonemapParameters();
				freeNormalizeLuts();
				if (gJP2 != Pointer.NULL)
				{
					Pointer ptr = gJP2;
					gJP2 = Pointer.NULL;
					try
						{
						// The DCI flag picks the native close call, so it is reset only after the
						// handle is closed.
						if (gIsDCI) gMediaLib.gsmd_dci_close(ptr);
						else gMediaLib.gsmd_jp2_close(ptr);
						}
					catch(Exception ex)
						{
						}
					gIsDCI = false;
				}
				if (gFileDataSize > 0)
				{
					Pointer ptr	= gFileData;
					int ptrsize	= gFileDataSize;
					gFileDataSize	= 0;
					gFileData		= Pointer.NULL;
					try
						{
						gMediaLib.gsmd_io_file_close(ptr,ptrsize);
						}
					catch(Exception ex)
						{
						}
				}
			}
		}
	}
	
	/**
	 * Returns only -1, 0 or 1; it never subtracts, so extreme values cannot overflow.
	 */
	private final static int compareInt(int value1, int value2)
	{
		if (value1 < value2) return -1;
		if (value1 > value2) return 1;
		return 0;
	}

	private final static int compareBool(boolean value1, boolean value2)
	{
		// false sorts before true.
		if (!value1 && value2) return -1;
		if (value1 && !value2) return 1;
		return 0;
	}

	/**
	 * GSMDTileID
	 */
	class GSMDTileID extends GSMDID
	{
        public int		JP2Index;
        public int		index;
        public int		discardLevel;
        public int		shiftLevel;
        public boolean 	tonemap;
        public int		left;
        public int		top;
        
        public GSMDTileID()
        {
        	super();
        }
        
        public GSMDTileID(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top)
        {
        	super();
        	this.JP2Index	= JP2Index;
        	this.index		= index;
        	this.discardLevel	= discardLevel;
        	this.shiftLevel		= shiftLevel;
        	this.tonemap		= tonemap;
        	this.left			= left;
        	this.top			= top;
        }
        
        /**
         * Compare ID
         * @param ID ID
         * @return -1 if less, 0 if equal or 1 if larger
         */
		@Override
        public int compareTo(GSMDID ID)
        {
        	if (ID instanceof GSMDTileID)
        	{
        		int res	= compareInt(JP2Index,((GSMDTileID)ID).JP2Index);
                if (res == 0) res = compareInt(index,((GSMDTileID)ID).index);
                if (res == 0) res = compareInt(discardLevel,((GSMDTileID)ID).discardLevel);
                if (res == 0) res = compareBool(tonemap,((GSMDTileID)ID).tonemap);
                // When both sides are tonemapped the shift level is ignored, so tiles that differ
                // only in shift level sort as equal; equals() treats them the same way.
                if ((res == 0) && !tonemap) res = compareInt(shiftLevel,((GSMDTileID)ID).shiftLevel);
                if (res == 0) res = compareInt(top,((GSMDTileID)ID).top);
                if (res == 0) res = compareInt(left,((GSMDTileID)ID).left);
                return res;
        	}
            // A tile sorts after any other ID type, image IDs included (GSMDImageID.compareTo puts
            // every image before every tile), and never compares as equal: the render queue holds
            // both kinds, and removing a finished tile must not remove the job of its image.
            return 1;
        }

		/**
		 * Checks if ID is equal to another ID
		 * @param ID ID
		 * @return true or false
		 */
		@Override
		public boolean equals(GSMDID ID)
		{
			if (ID == null)	return false;
            if (ID instanceof GSMDTileID)
            {
	        	// Shift levels must match unless both IDs are tonemapped, mirroring compareTo so
	        	// equal IDs also compare as 0.
	        	return ((((GSMDTileID)ID).discardLevel == this.discardLevel) &&
	                	(((GSMDTileID)ID).JP2Index		== this.JP2Index) &&
	                	(((GSMDTileID)ID).index			== this.index) &&
	                	(((GSMDTileID)ID).left			== this.left) &&
	                	((((GSMDTileID)ID).shiftLevel	== this.shiftLevel) || (((GSMDTileID)ID).tonemap && this.tonemap)) &&
	                	(((GSMDTileID)ID).top			== this.top));
            }
            // Unlike compareTo, matching an image ID here also requires the same JP2 index, so
            // equals() and compareTo() can disagree for the same pair.
            if (ID instanceof GSMDImageID)
            {
	        	return ((((GSMDImageID)ID).discardLevel == this.discardLevel) &&
	                	(((GSMDImageID)ID).JP2Index		== this.JP2Index) &&
	                	(((GSMDImageID)ID).index		== this.index) &&
	                	((((GSMDImageID)ID).shiftLevel	== this.shiftLevel) || (((GSMDImageID)ID).tonemap && this.tonemap)));
            }
            return false;
	    }

	    /**
	     * Gets String representation of ID
	     * @return String representation of ID
	     */
	    @Override
	    public String toString()
	    {
        	return "GSMDTileID JP2Index="+JP2Index+", index="+index+", discard="+discardLevel+", shift="+shiftLevel+", tone="+tonemap+", left="+left+", top="+top;
	    }
	}
    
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
    
  /**
   * Renders every missing tile of one image or frame at a given discard and shift level into a
   * GSMDTiledImage, holding the JP2 lock for the whole run.
   */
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

    @Override
    public void performWrite() {
      IntByReference pPageIndex = new IntByReference(0);
      IntByReference pIndex = new IntByReference(0);
      IntByReference pIsFrame = new IntByReference(0);

      // An ID without a map entry yields a fresh JP2, which the isOpen check below turns into an
      // early return.
      JP2 jp2 = gJP2Map.get(getJP2ID());
      if (jp2 == null) {
        jp2 = new JP2();
      }
      // Every return after a successful lock must call unlock(), including the early exits below.
      if (!lock(jp2)) return;
      if (!jp2.isOpen()) {
        unlock();
        return;
      }

      if (jp2.isMJPEG()) {
        // Motion JPEG frames are addressed directly by index
        pPageIndex.setValue(0);
        pIndex.setValue(gIndex);
        pIsFrame.setValue(1);
      } else {
        // Resolve page index, index and frame flag
        if (getIndices(jp2.getJP2(), jp2.isDCI(), gIndex, pPageIndex, pIndex, pIsFrame) < 0) {
          unlock();
          return;
        }
      }

      // Select current and previous motion JPEG frame
      GSMDFramePointerByReference[] mpegFrames = jp2.isMJPEG() ? jp2.getFrames() : new GSMDFramePointerByReference[0];
      GSMDFramePointerByReference mpegFrame, mpegPreviousFrame;
      if (gIndex < 0) {
        // A negative index selects a Motion JPEG frame one-based: -1 is frame 0 with no previous
        // frame, and -3 is frame 2 with frame 1 as previous. Indices outside the frame list leave
        // the frame null.
        int absIndex = Math.abs(gIndex) - 1;
        mpegFrame = (0 <= absIndex && absIndex < mpegFrames.length) ? mpegFrames[absIndex] : null;
        mpegPreviousFrame = (0 <= absIndex - 1 && absIndex - 1 < mpegFrames.length) ? mpegFrames[absIndex - 1] : null;
      } else {
        mpegFrame = null;
        mpegPreviousFrame = null;
      }
      BufferedImage mpegFrameImage = loadBufferedImage(mpegFrame);
      // A missing frame counts as position 0, so the first frame's duration equals its own
      // position.
      int mpegFramePosition = mpegFrame == null ? 0 : mpegFrame.getPosition();
      int mpegPreviousFramePosition = mpegPreviousFrame == null ? 0 : mpegPreviousFrame.getPosition();

      // Determine dimensions of the scaled image if unknown
      if (gImageWidth <= 0 || gImageHeight <= 0) {
        if (jp2.isMJPEG()) {
          if (mpegFrameImage == null) {
            gImageWidth = 0;
            gImageHeight = 0;
          } else {
            IntByReference pWidth = new IntByReference(0);
            IntByReference pHeight = new IntByReference(0);
            int res = getFrameDimensions(mpegFrameImage,gDiscardLevel, pWidth, pHeight);
            if (isError(res)) {
              gImageWidth = 0;
              gImageHeight = 0;
            } else {
              gImageWidth = pWidth.getValue();
              gImageHeight = pHeight.getValue();
            }
          }
        } else if (gMediaLib == null) {
          gImageWidth = 0;
          gImageHeight = 0;
        } else {
          IntByReference pLeft = new IntByReference(0);
          IntByReference pTop = new IntByReference(0);
          IntByReference pWidth = new IntByReference(0);
          IntByReference pHeight = new IntByReference(0);
          IntByReference pPalette = new IntByReference(0);
          IntByReference pAlpha = new IntByReference(0);
          IntByReference pDuration = new IntByReference(0);
          DoubleByReference pScaleX = new DoubleByReference(0d);
          DoubleByReference pScaleY = new DoubleByReference(0d);
          PointerByReference pIProperty = new PointerByReference();
          int res;
          if (pIsFrame.getValue() == 0) {
            res = getImageDimensions(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProperty);
          } else {
            res = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, pWidth, pHeight, pPalette, pDuration);
          }
          if (res < 0) {
            gImageWidth = 0;
            gImageHeight = 0;
          } else {
            gImageWidth = pWidth.getValue();
            gImageHeight = pHeight.getValue();
          }
        }
      }

      // Convert tile, image and databar sizes to full resolution coordinates
      double pw2disc = GSMDHMath.pow(2d, gDiscardLevel);
      // Fixed factor 4, matching the discard level 2 used below for the full-frame histogram and
      // tonemap images.
      double pw2tdisc = GSMDHMath.pow(2d, 2d);
      // Tile sizes are scaled up to full resolution coordinates. For example, discard level 2
      // turns a 640 wide tile into 2560.
      int absTileWidth = (int) Math.round(gTileWidth * pw2disc);
      int absTileHeight = (int) Math.round(gTileHeight * pw2disc);
      int absImageWidth = (int) (gImageWidth * pw2disc);
      int absImageHeight = (int) (gImageHeight * pw2disc);
      int absDatabarHeight = (int) (gDatabarHeight * pw2disc);
      // Databar height at the factor-4 scale of the full-frame analysis images. For example,
      // discard level 1 and a databar height of 20 give 40 at full resolution and 10 here.
      int imageDatabarHeight = (int) ((double) absDatabarHeight/pw2tdisc);
      gImage = new GSMDTiledImage(jp2.getIndex(), gIndex, gDiscardLevel, gShiftLevel, gToneMapped, gImageWidth, gImageHeight, gTileWidth, gTileHeight);
      Point[] tiles = gImage.getMissingTiles();
      Rectangle dbaoi = new Rectangle();
      Rectangle imageBounds = new Rectangle(0, 0, absImageWidth, absImageHeight);
      // A negative databar height puts the bar at the top (y = 0) and a positive one at the bottom
      // edge; the rectangle height is always the absolute value.
      Rectangle databarBounds = new Rectangle(0, absDatabarHeight < 0 ? 0: absImageHeight - absDatabarHeight, absImageWidth, Math.abs(absDatabarHeight));

      // Render missing tiles
      int sign = absDatabarHeight < 0 ? -1 : absDatabarHeight > 0 ? 1 : 0;
      PointerByReference pJPEGData = new PointerByReference();
      IntByReference pJPEGDataSize = new IntByReference(0);
      for (Point tile : tiles) {
        // Determine area of interest
        Rectangle aoi = new Rectangle(tile.x * absTileWidth, tile.y * absTileHeight, absTileWidth, absTileHeight);
        // Clipping to the image makes edge tiles narrower or shorter than a full tile.
        Rectangle.intersect(aoi, imageBounds, aoi);
        Rectangle.intersect(databarBounds, aoi, dbaoi);
        // The databar part of this tile, converted back to scaled pixels with the side sign
        // restored. A tile that misses the bar gets 0.
        int aoiDatabarHeight = sign * (int) Math.round(Math.max(0, Math.min(aoi.height, dbaoi.height)) / pw2disc);

        if (gMediaLib != null) {
          // Get dimensions of the tile area
          int prevWidth = jp2.getWriterWidth().getValue();
          int prevHeight = jp2.getWriterHeight().getValue();
          int prevPalette = jp2.getWriterPalette().getValue();
          int result;
          if (mpegFrameImage != null) {
            // When the source is closed or the writer is stopping, the native call is skipped and
            // the error code is used, so the remaining steps fall through.
            result = jp2.isOpen() && !isStopping() ? getFrameDimensionsArea(mpegFrameImage, gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterWidth(), jp2.getWriterHeight()) : -719134300;
            // Motion JPEG tiles are treated as palette 1. Their duration is the position gap to
            // the previous frame, and they have no offset and unit scale.
            jp2.getWriterPalette().setValue(1);
            jp2.getWriterDuration().setValue(mpegFramePosition - mpegPreviousFramePosition);
            jp2.getWriterLeft().setValue(0);
            jp2.getWriterTop().setValue(0);
            jp2.getWriterScaleX().setValue(1d);
            jp2.getWriterScaleY().setValue(1d);
            jp2.getWriterIProperty().setValue(null);
          } else if (pIsFrame.getValue() == 0) {
            result = jp2.isOpen() && !isStopping() ? getImageDimensionsArea(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterLeft(), jp2.getWriterTop(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterAlpha(), jp2.getWriterScaleX(), jp2.getWriterScaleY(), jp2.getWriterIProperty()) : -719134300;
            jp2.getWriterDuration().setValue(0);
          } else {
            // The frame variant returns no offset, alpha, scale or property, so those writer
            // fields are reset to avoid reusing values from an earlier image.
            result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jp2_get_frame_dimensions_area(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterDuration()) : -719134300;
            jp2.getWriterLeft().setValue(0);
            jp2.getWriterTop().setValue(0);
            jp2.getWriterAlpha().setValue(0);
            jp2.getWriterScaleX().setValue(0d);
            jp2.getWriterScaleY().setValue(0d);
            jp2.getWriterIProperty().setValue(null);
          }
          // The last argument identifies the pipeline stage (5 dimensions, 6 data, 8 color, 9
          // JPEG) under which this tile's result is recorded.
          setResult(tile.x, tile.y, result, 5);

          // Get data of scaled image
          if (!isError(result) && !jp2.isMJPEG()) {
            // A changed size or palette makes the cached 12 bit buffer unusable, so it is freed
            // before the open-area call allocates a new one.
            if (prevWidth != jp2.getWriterWidth().getValue() || prevHeight != jp2.getWriterHeight().getValue() || prevPalette != jp2.getWriterPalette().getValue()) {
              jp2.freeData();
            }
            if (pIsFrame.getValue() == 0) {
              // A nonzero existing buffer size tells the library to reuse the cached buffer
              // instead of allocating.
              result = jp2.isOpen() && !isStopping() ? imageOpenArea(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, null, jp2.getWriterImage12DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage12Data(), jp2.getWriterImage12DataSize(), jp2.getWriterLeft(), jp2.getWriterTop(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterAlpha(), jp2.getWriterScaleX(), jp2.getWriterScaleY(), jp2.getWriterIProperty(), gThreads) : -719134300;
              jp2.getWriterDuration().setValue(0);
            } else {
              result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jp2_frame_open_area(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, null, jp2.getWriterImage12DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage12Data(), jp2.getWriterImage12DataSize(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterDuration(), gThreads) : -719134300;
              jp2.getWriterLeft().setValue(0);
              jp2.getWriterTop().setValue(0);
              jp2.getWriterScaleX().setValue(0d);
              jp2.getWriterScaleY().setValue(0d);
              jp2.getWriterIProperty().setValue(null);
            }
            setResult(tile.x, tile.y, result, 6);
          }

          // Abort when the source was closed or the writer is stopping
          if (!isError(result) && (!jp2.isOpen() || isStopping())) {
            result = -719134300;
          }

          // Convert scaled data to 8 bit image data
          if (!isError(result) && !jp2.isMJPEG()) {
            // Palette 0 is handled as black and white and palette 2 as YCbCr 4:2:2; any other
            // value takes the RGB path.
            boolean isBW = jp2.getWriterPalette().getValue() == 0;
            boolean isYCbCr = jp2.getWriterPalette().getValue() == 2;
            PointerByReference pImageData = new PointerByReference();
            IntByReference pImageDataSize = new IntByReference(0);
            PointerByReference pRGBImageData = new PointerByReference();
            IntByReference pRGBImageDataSize = new IntByReference(0);
            IntByReference pImageLeft = new IntByReference(0);
            IntByReference pImageTop = new IntByReference(0);
            IntByReference pImageWidth = new IntByReference(0);
            IntByReference pImageHeight = new IntByReference(0);
            IntByReference pImageDuration = new IntByReference(0);
            IntByReference pImagePalette = new IntByReference(0);
            IntByReference pImageAlpha = new IntByReference(0);
            DoubleByReference pImageScaleX = new DoubleByReference(1d);
            DoubleByReference pImageScaleY = new DoubleByReference(1d);
            PointerByReference pImageIProp = new PointerByReference();
            // Sentinel meaning the full frame has not been opened yet, so the tonemap step can
            // reuse a frame opened for normalization.
            int imageRes = Integer.MIN_VALUE;
            Pointer hueLUT = jp2.getWriterNormalizeHueLut();
            Pointer saturationLUT = jp2.getWriterNormalizeSaturationLut();
            Pointer luminosityLUT = jp2.getWriterNormalizeLuminosityLut();
            Pointer alphaLUT = jp2.getWriterNormalizeAlphaLut();

            // Get normalization LUTs
            if (isNormalized()) {
              // Normalization LUTs are cached per image index. A LUT set that belongs to another
              // index is dropped and rebuilt.
              if ((hueLUT != null || saturationLUT != null || luminosityLUT != null || alphaLUT != null) && jp2.getWriterNormalizeIndex() != gIndex) {
                jp2.freeNormalizeLuts();
                hueLUT = null;
                saturationLUT = null;
                luminosityLUT = null;
                alphaLUT = null;
              }
              if (hueLUT == null || saturationLUT == null || luminosityLUT == null || alphaLUT == null) {
                // Get full frame at discard level 2 for normalization
                PointerByReference pHueHisto = new PointerByReference();
                PointerByReference pSaturationHisto = new PointerByReference();
                PointerByReference pLuminosityHisto = new PointerByReference();
                PointerByReference pAlphaHisto = new PointerByReference();
                IntByReference pHistoSize = new IntByReference(0);
                PointerByReference pRGBData = new PointerByReference();
                IntByReference pRGBDataSize = new IntByReference(0);
                if (pIsFrame.getValue() == 0) {
                  // Histograms come from the whole frame at about discard level 2, not from this
                  // tile, so every tile of the image uses the same LUTs.
                  int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
                  imageRes = imageOpen(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
                } else {
                  int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
                  imageRes = gMediaLib.gsmd_jp2_frame_open(jp2.getJP2(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
                }

                if (!isError(imageRes) && isYCbCr) {
                  result = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 2, 0, pRGBData, pRGBDataSize);
                }

                // Get histograms of image
                if (!isError(imageRes)) {
                  PointerByReference pHSLData = new PointerByReference();
                  IntByReference pHSLDataSize = new IntByReference(0);
                  int hslRes;
                  if (isYCbCr) {
                    hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                  } else {
                    hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                  }
                  if (!isError(hslRes)) {
                    hslRes = gMediaLib.gsmd_color_hsl_open_histograms(pHSLData.getValue(), pHSLDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, pHueHisto, pSaturationHisto, pLuminosityHisto, pAlphaHisto, pHistoSize);
                  }
                  // HSL data is released whenever it was allocated, even if the histogram step
                  // failed.
                  if (pHSLDataSize.getValue() > 0) gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
                  if (!isError(hslRes)) {
                    // Clips the luminosity histogram to the configured low and high percentages
                    // before the LUTs are derived from it.
                    hslRes = gMediaLib.gsmd_color_hsl_histogram_discard(pLuminosityHisto.getValue(), pHistoSize.getValue(), gNormalizeLowPct, gNormalizeHighPct);
                  }

                  // Create normalization LUTs and release media library memory
                  PointerByReference pHueLUT = new PointerByReference();
                  PointerByReference pSaturationLUT = new PointerByReference();
                  PointerByReference pLuminosityLUT = new PointerByReference();
                  PointerByReference pAlphaLUT = new PointerByReference();
                  IntByReference pLUTSize = new IntByReference();
                  if (!isError(hslRes)) {
                    hslRes = gMediaLib.gsmd_color_hsl_open_lookuptables_normalize(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue(), pHueLUT, pSaturationLUT, pLuminosityLUT, pAlphaLUT, pLUTSize);
                  }
                  // Histograms are closed before the LUTs are stored; the LUTs are separate
                  // allocations owned by the JP2 afterwards.
                  if (pHistoSize.getValue() > 0) gMediaLib.gsmd_color_hsl_close_histograms(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue());

                  // Store LUT after histogram cleanup
                  if (!isError(hslRes)) {
                    hueLUT = pHueLUT.getValue();
                    saturationLUT = pSaturationLUT.getValue();
                    luminosityLUT = pLuminosityLUT.getValue();
                    alphaLUT = pAlphaLUT.getValue();
                    jp2.setWriterNormalizeLuts(hueLUT, saturationLUT, luminosityLUT, alphaLUT, pLUTSize.getValue());
                    jp2.setWriterNormalizeIndex(gIndex);
                  }
                }

                // Release media library memory
                if (pRGBDataSize.getValue() > 0) gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);
              }
            }

            // Normalize image
            PointerByReference pRGBData = new PointerByReference();
            IntByReference pRGBDataSize = new IntByReference(0);
            // Normalization runs on this tile's 12 bit data, with YCbCr first converted to RGB,
            // then HSL lookup and back to RGB. The tonemap and lookup steps below then read
            // pRGBData instead of the cached 12 bit buffer.
            if (isNormalized()) {
              PointerByReference pHSLData = new PointerByReference();
              IntByReference pHSLDataSize = new IntByReference(0);
              if (isYCbCr) {
                result = gMediaLib.gsmd_color_ycbcr422_to_rgb(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 2, 0, pRGBData, pRGBDataSize);
              }
              if (!isError(result)) {
                if (isYCbCr) {
                  result = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 1, 0, pHSLData, pHSLDataSize);
                } else {
                  result = gMediaLib.gsmd_color_rgb_to_hsl(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 1, 0, pHSLData, pHSLDataSize);
                }
              }
              if (!isError(result)) {
                // The tile's signed databar height is passed here, unlike the full-frame analysis,
                // which used imageDatabarHeight.
                result = gMediaLib.gsmd_color_hsl_lookup(pHSLData.getValue(), pHSLDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), hueLUT, saturationLUT, luminosityLUT, alphaLUT, aoiDatabarHeight, null, null, null, null);
              }
              if (!isError(result)) {
                result = gMediaLib.gsmd_color_hsl_to_rgb(pHSLData.getValue(), pHSLDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 1, pRGBDataSize.getValue() > 0 ? 1 : 0, pRGBData, pRGBDataSize);
              }

              // Release media library memory
              if (pHSLDataSize.getValue() > 0) gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
            }

            // Tonemap image or apply lookup tables
            if (!isError(result)) {
              if (isToneMapped()) {
                // Load tonemap parameters
                Pointer parameters = jp2.getWriterTonemapParameters().getValue();
                // Tonemap parameters are cached per image index, like the normalization LUTs.
                if (parameters != null && jp2.getWriterTonemapIndex() != gIndex) {
                  jp2.freeTonemapParameters();
                  parameters = null;
                }

                // Get image if no tonemap parameters set
                if (parameters == null) {

                  // Get full frame at discard level 2 for tonemapping
                  if (imageRes == Integer.MIN_VALUE) {
                    if (pIsFrame.getValue() == 0) {
                      int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
                      imageRes = imageOpen(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
                    } else {
                      int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
                      imageRes = gMediaLib.gsmd_jp2_frame_open(jp2.getJP2(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
                    }
                  }

                  // Convert YCbCr image if required
                  int RGBRes;
                  if (imageRes >= 0) {
                    if (isYCbCr) {
                      RGBRes = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 0, 0, pRGBImageData, pRGBImageDataSize);
                      // After conversion only the RGB copy is needed, so the YCbCr source frame is
                      // closed here.
                      objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());
                    } else {
                      RGBRes = imageRes;
                    }
                  } else {
                    RGBRes = imageRes;
                  }

                  // Determine tonemap parameters
                  if (RGBRes >= 0) {
                    // Parameters loaded for this index take precedence over deriving them from the
                    // frame histogram.
                    if (loadTonemapParameters(jp2, gIndex)) {
                      parameters = jp2.getWriterTonemapParameters().getValue();
                      jp2.setWriterTonemapIndex(gIndex);
                    } else if (isBW) {
                      if (gMediaLib.gsmd_color_tonemap_bw_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
                        parameters = jp2.getWriterTonemapParameters().getValue();
                        jp2.setWriterTonemapIndex(gIndex);
                      } else {
                        parameters = null;
                      }
                    } else if (isYCbCr) {
                      if (gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
                        parameters = jp2.getWriterTonemapParameters().getValue();
                        jp2.setWriterTonemapIndex(gIndex);
                      } else {
                        parameters = null;
                      }
                    } else {
                      if (gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
                        parameters = jp2.getWriterTonemapParameters().getValue();
                        jp2.setWriterTonemapIndex(gIndex);
                      } else {
                        parameters = null;
                      }
                    }

                    // Release media library memory
                    if (pRGBImageDataSize.getValue() > 0) {
                      gMediaLib.gsmd_color_image_close(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), 1);
                    } else {
                      objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());
                    }
                  } else {
                    // Without a full frame the tonemap calls below get null parameters.
                    parameters = null;
                  }
                }

                // Create image from scaled data
                if (isNormalized()) {
                  // Normalized data is already RGB, so the RGB tonemap is used whatever the
                  // palette.
                  if (!isError(result)) {
                    result = gMediaLib.gsmd_color_rgb_tonemap(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
                  }
                } else {
                  if (isBW) {
                    result = gMediaLib.gsmd_color_bw_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
                  } else if (isYCbCr) {
                    result = gMediaLib.gsmd_color_ycbcr422_to_rgb_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
                  } else {
                    result = gMediaLib.gsmd_color_rgb_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
                  }
                }
              } else {
                // Remove full resolution frame if it was retrieved above
                if (pImageDataSize.getValue() > 0) objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());

                // Create image from scaled data
                if (isNormalized()) {
                  // The table set for gShiftLevel is paired with the set at level 0, so both must
                  // have been created before tiles render.
                  result = gMediaLib.gsmd_color_rgb_lookup(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
                } else {
                  if (isBW) {
                    result = gMediaLib.gsmd_color_bw_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
                  } else if (isYCbCr) {
                    result = gMediaLib.gsmd_color_ycbcr422_to_rgb_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
                  } else {
                    result = gMediaLib.gsmd_color_rgb_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
                  }
                }
              }
            }

            // Release media library memory
            if (pRGBDataSize.getValue() != 0) gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);

            setResult(tile.x, tile.y, result, 8);
          }

          // Create JPEG data or buffered image of tile
          BufferedImage pJPEG = null;
          if (jp2.isMJPEG()) {
            if (!isError(result)) {
              // Create buffered image of tile
              pJPEG = cropImage(mpegFrameImage, gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height);
            }
            pJPEGDataSize.setValue(0);
            setResult(tile.x, tile.y, result, 9);
          } else {
            if (!isError(result)) {
              // Encodes the 8 bit tile at quality 75.
              result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jpg_open(jp2.getWriterImage8Data().getValue(), jp2.getWriterImage8DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 75, pJPEGData, pJPEGDataSize) : -719134300;
              setResult(tile.x, tile.y, result, 9);
            } else if (result == -1) {
              int channelCount = gMediaLib.gsmd_color_get_444_channel_count(jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 0);
              if (channelCount >= 3) {
                result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jpg_open(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 75, pJPEGData, pJPEGDataSize) : -719134300;
                setResult(tile.x, tile.y, result, 9);
              }
            }
          }

          // Mark tile as rendered
          if (!isError(result)) {
            // Only successful tiles are marked rendered, so failed or aborted tiles stay in the
            // missing set for a later pass.
            gImage.setRendered(tile.x, tile.y, gTileWidth, gTileHeight, pJPEGData.getValue(), pJPEGDataSize.getValue(), pJPEG);
          }
        }

      }

      unlock();
    }
    }
    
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
		
		@Override
		public void performWrite() {
			
			IntByReference					pPageIndex = new IntByReference(0);
			IntByReference					pIndex = new IntByReference(0);
			IntByReference					pIsFrame = new IntByReference(0);
			
			JP2								jp2 = gJP2Map.get(getJP2ID());
			
			if (jp2 == null) {
				
				jp2 = new JP2();
				
			}
			
			// Each return path after this point calls unlock(), so the lock is never left held.
			if (!lock(jp2)) return;
			
			if (!jp2.isOpen()) {
				
				unlock();
				
				return;
				
			}
			
			if (jp2.isMJPEG()) {
				
				pPageIndex.setValue(0);
				pIndex.setValue(gIndex);
				pIsFrame.setValue(1);
				
			} else {
			
				if (getIndices(jp2.getJP2(), jp2.isDCI(), gIndex, pPageIndex, pIndex, pIsFrame) < 0) {
					
					unlock();
					
					return;
					
				}
				
			}
			
			GSMDFramePointerByReference[]	mpegFrames = jp2.isMJPEG() ?
					                                        jp2.getFrames() : new GSMDFramePointerByReference[0];
			GSMDFramePointerByReference		mpegFrame;
			GSMDFramePointerByReference		mpegPreviousFrame;
						
			if (gIndex < 0) {
				
				// A negative index selects a motion JPEG frame, counted from one: -1 is frames[0].
				// The previous frame is used only for its position, which gives the frame
				// duration.
				int absIndex = Math.abs(gIndex) - 1;
				
				mpegFrame = absIndex >= 0 && absIndex < mpegFrames.length ? mpegFrames[absIndex] : null;
				mpegPreviousFrame = absIndex - 1 >= 0 && absIndex - 1 < mpegFrames.length ? mpegFrames[absIndex - 1] : null;
				
			} else {

				mpegFrame = null;
				mpegPreviousFrame = null;
				
			}
			
			BufferedImage mpegFrameImage = loadBufferedImage(mpegFrame);
			int	mpegFramePosition = mpegFrame == null ? 0 : mpegFrame.getPosition();
			int mpegPreviousFramePosition = mpegPreviousFrame == null ? 0 : mpegPreviousFrame.getPosition();
			
			if (gImageWidth <= 0 || gImageHeight <= 0) {
				
				if (jp2.isMJPEG()) {
					
					if (mpegFrameImage == null) {
						
						gImageWidth = 0;
						gImageHeight = 0;
						
					} else {
					
						IntByReference	pWidth = new IntByReference(0);
						IntByReference	pHeight = new IntByReference(0);
						int				res = getFrameDimensions(mpegFrameImage, gDiscardLevel, pWidth, pHeight);
						
						if (isError(res)) {
							
							gImageWidth = 0;
							gImageHeight = 0;
							
						} else {
							
							gImageWidth = pWidth.getValue();
							gImageHeight = pHeight.getValue();
							
						}
						
					}	
					
				} else {
					
					if (gMediaLib == null) {
						
						gImageWidth = 0;
						gImageHeight = 0;
						
					} else {
					
						IntByReference			pLeft = new IntByReference(0);
						IntByReference			pTop = new IntByReference(0);
						IntByReference			pWidth = new IntByReference(0);
						IntByReference			pHeight = new IntByReference(0);
						IntByReference			pPalette = new IntByReference(0);
						IntByReference			pAlpha = new IntByReference(0);
						IntByReference			pDuration = new IntByReference(0);
						DoubleByReference		pScaleX = new DoubleByReference(0);
						DoubleByReference		pScaleY = new DoubleByReference(0);
						PointerByReference		pIProperty = new PointerByReference();
						int						res;
						
						if (pIsFrame.getValue() == 0) {
							
							res = getImageDimensions(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProperty);
							
						} else {
							
							res = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, pWidth, pHeight, pPalette, pDuration);
							
						}
						
						if (isError(res)) {
							
							gImageWidth = 0;
							gImageHeight = 0;
							
						} else {
							
							gImageWidth = pWidth.getValue();
							gImageHeight = pHeight.getValue();
							
						}
						
					}
					
				}
				
			}
			
			double		pw2disc = GSMDHMath.pow(2, gDiscardLevel);
			double		pw2tdisc = GSMDHMath.pow(2, 2);
			int			absTileWidth = (int) Math.round(gTileWidth * pw2disc);
			int			absTileHeight = (int) Math.round(gTileHeight * pw2disc);
			// The tile grid is in full-resolution pixels: at discard level 2 a 640x480 tile covers
			// 2560x1920 source pixels, so tile column 3 starts at x = 7680.
			Rectangle 	aoi = new Rectangle(gLeft * absTileWidth, gTop * absTileHeight, absTileWidth, absTileHeight);
			int			absImageWidth = (int) (gImageWidth * pw2disc);
			int			absImageHeight = (int) (gImageHeight * pw2disc);
			Rectangle 	imageBounds = new Rectangle(0, 0, absImageWidth, absImageHeight);
						
			// Clipping to the image bounds makes edge tiles narrower or shorter than a full tile,
			// and a tile wholly outside the image ends up with an empty area.
			Rectangle.intersect(aoi, imageBounds, aoi);
			
			int 		absDatabarHeight = (int) (gDatabarHeight * pw2disc);
			// The histogram and tone map images are opened with an optimal discard of 2, so the
			// databar height is scaled by a fixed 2^2 here, not by the tile's own discard level.
			int			imageDatabarHeight = (int) (absDatabarHeight / pw2tdisc);
			// A negative databar height places the bar at the top of the image and a positive one
			// at the bottom. Zero gives an empty bar, so aoiDatabarHeight is then 0.
			Rectangle	dbAOI = new Rectangle(0, absDatabarHeight < 0 ? 0 : absImageHeight - absDatabarHeight, absImageWidth, Math.abs(absDatabarHeight));
			int			sign = absDatabarHeight < 0 ? -1 : absDatabarHeight > 0 ? 1 : 0;
			
			Rectangle.intersect(dbAOI, aoi, dbAOI);
			
			// This is the part of the databar that falls inside this tile, scaled back to decoded
			// pixels and carrying the sign of the bar's position. For example, a 100-pixel bar at
			// discard 1 is 200 full-resolution pixels; if 120 of them fall in the tile, the value
			// is 60.
			int			aoiDatabarHeight = sign * (int) Math.round(Math.max(0, Math.min(aoi.height, dbAOI.height)) / pw2disc);
			
			int result = 0;
			
			if (gMediaLib == null) {
				
				unlock();
				
				return;
				
			}
			
			// These are the writer's dimensions and palette before this tile. If any of them
			// change, the cached 12-bit and 8-bit buffers no longer fit and are released below.
			int			prevWidth = jp2.getWriterWidth().getValue();
			int			prevHeight = jp2.getWriterHeight().getValue();
			int			prevPalette = jp2.getWriterPalette().getValue();
			
			if (mpegFrameImage != null) {
				
				result = jp2.isOpen() && !isStopping() ? getFrameDimensionsArea(mpegFrameImage, gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterWidth(), jp2.getWriterHeight()) : -719134300;
				jp2.getWriterPalette().setValue(1);
				jp2.getWriterDuration().setValue(mpegFramePosition - mpegPreviousFramePosition);
				jp2.getWriterLeft().setValue(0);
				jp2.getWriterTop().setValue(0);
				jp2.getWriterScaleX().setValue(1.0);
				jp2.getWriterScaleY().setValue(1.0);
				jp2.getWriterIProperty().setValue(Pointer.NULL);
				
			} else {
			
				if (pIsFrame.getValue() == 0) {
					
					result = jp2.isOpen() && !isStopping() ? getImageDimensionsArea(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterLeft(), jp2.getWriterTop(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterAlpha(), jp2.getWriterScaleX(), jp2.getWriterScaleY(), jp2.getWriterIProperty()) : -719134300;
					jp2.getWriterDuration().setValue(0);
					
				} else {
					
					result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jp2_get_frame_dimensions_area(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterDuration()) : -719134300;
					jp2.getWriterLeft().setValue(0);
					jp2.getWriterTop().setValue(0);
					jp2.getWriterScaleX().setValue(0.0);
					jp2.getWriterScaleY().setValue(0.0);
					jp2.getWriterIProperty().setValue(Pointer.NULL);
					
				}
				
			}
			
			// The second argument tags the stage that produced the result: 5 for dimensions, 6 for
			// decoding, 8 for color processing and 9 for encoding.
			setResult(result, 5);
			
			if (!isError(result) && !jp2.isMJPEG()) {
				
				if (prevWidth != jp2.getWriterWidth().getValue() || prevHeight != jp2.getWriterHeight().getValue() || prevPalette != jp2.getWriterPalette().getValue()) {
					
					if (jp2.getWriterImage12DataSize().getValue() > 0) {
						
						Pointer	ptr = jp2.getWriterImage12Data().getValue();
						int		ptrSize = jp2.getWriterImage12DataSize().getValue();

						// The reference is cleared before the buffer is closed, so the open call
						// below sees size 0 and allocates a new buffer instead of reusing the
						// freed one.
						jp2.getWriterImage12Data().setValue(Pointer.NULL);
						jp2.getWriterImage12DataSize().setValue(0);
						
						objectClose(jp2.isDCI(), ptr, ptrSize);
						
					}
					
					if (jp2.getWriterImage8DataSize().getValue() > 0) {
						
						Pointer	ptr = jp2.getWriterImage8Data().getValue();
						int		ptrSize = jp2.getWriterImage8DataSize().getValue();

						jp2.getWriterImage8Data().setValue(Pointer.NULL);
						jp2.getWriterImage8DataSize().setValue(0);
						
						gMediaLib.gsmd_color_image_close(ptr, ptrSize, 0);
						
					}
					
				}
				
				if (pIsFrame.getValue() == 0) {
				
					// Reuse flag: 1 asks the library to decode into the existing 12-bit buffer,
					// and 0 asks it to allocate one.
					result = jp2.isOpen() && !isStopping() ? imageOpenArea(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, null, jp2.getWriterImage12DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage12Data(), jp2.getWriterImage12DataSize(), jp2.getWriterLeft(), jp2.getWriterTop(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterAlpha(), jp2.getWriterScaleX(), jp2.getWriterScaleY(), jp2.getWriterIProperty(), gThreads) : -719134300;
					jp2.getWriterDuration().setValue(0);
					
				} else {
					
					result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jp2_frame_open_area(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, null, jp2.getWriterImage12DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage12Data(), jp2.getWriterImage12DataSize(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterDuration(), gThreads) : -719134300;
					jp2.getWriterLeft().setValue(0);
					jp2.getWriterTop().setValue(0);
					jp2.getWriterScaleX().setValue(0.0);
					jp2.getWriterScaleY().setValue(0.0);
					jp2.getWriterIProperty().setValue(Pointer.NULL);
					
				}

				setResult(result, 6);
				
			}

			// If the source closed or a stop was requested during decoding, the tile is marked
			// failed so that no stale data gets encoded.
			if (!isError(result) && (!jp2.isOpen() || isStopping())) {
				
				result = -719134300; 
				
			}
			
			if (!isError(result) && !jp2.isMJPEG()) {
				
				boolean					isBW = jp2.getWriterPalette().getValue() == 0;
				boolean					isYCbCr = jp2.getWriterPalette().getValue() == 2;
				PointerByReference		pImageData = new PointerByReference();
				IntByReference			pImageDataSize = new IntByReference(0);
				PointerByReference		pRGBImageData = new PointerByReference();
				IntByReference			pRGBImageDataSize = new IntByReference(0);
				IntByReference			pImageLeft = new IntByReference(0);
				IntByReference			pImageTop = new IntByReference(0);
				IntByReference			pImageWidth = new IntByReference(0);
				IntByReference			pImageHeight = new IntByReference(0);
				IntByReference			pImageDuration = new IntByReference(0);
				IntByReference			pImagePalette = new IntByReference(0);
				IntByReference			pImageAlpha = new IntByReference(0);
				DoubleByReference		pImageScaleX = new DoubleByReference(1.0);
				DoubleByReference		pImageScaleY = new DoubleByReference(1.0);
				PointerByReference		pImageIProp = new PointerByReference();
				// Sentinel meaning "no reduced-size image opened yet". The tone-map step checks it
				// so the image is not decoded a second time when normalization already opened it.
				int						imageRes =	(int) 0x80000000;
				
				Pointer					hueLUT = jp2.getWriterNormalizeHueLut();
				Pointer					saturationLUT = jp2.getWriterNormalizeSaturationLut();
				Pointer					luminosityLUT = jp2.getWriterNormalizeLuminosityLut();
				Pointer					alphaLUT = jp2.getWriterNormalizeAlphaLut();
					
				if (isNormalized()) {
					
					// Normalization tables are cached per index. If a cached set belongs to
					// another index, it is freed first and rebuilt below.
					if ((hueLUT != Pointer.NULL || saturationLUT != Pointer.NULL || luminosityLUT != Pointer.NULL || alphaLUT != Pointer.NULL) && jp2.getWriterNormalizeIndex() != gIndex) {
						
						jp2.freeNormalizeLuts();
						
						hueLUT = Pointer.NULL;
						saturationLUT = Pointer.NULL;
						luminosityLUT = Pointer.NULL;
						alphaLUT = Pointer.NULL;
						
					}
					
					// The tables are rebuilt if any one of the four is missing, because the lookup
					// needs all of them.
					if (hueLUT == Pointer.NULL || saturationLUT == Pointer.NULL || luminosityLUT == Pointer.NULL || alphaLUT == Pointer.NULL) {
						
						PointerByReference	pHueHisto = new PointerByReference();
						PointerByReference	pSaturationHisto = new PointerByReference();
						PointerByReference	pLuminosityHisto = new PointerByReference();
						PointerByReference	pAlphaHisto = new PointerByReference();
						IntByReference 		pHistoSize = new IntByReference(0);
						PointerByReference	pRGBData = new PointerByReference();
						IntByReference 		pRGBDataSize = new IntByReference(0);
						
						if (pIsFrame.getValue() == 0) {
							
							int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
							
							imageRes = imageOpen(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
	
						} else {
							
							int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
							
							imageRes = gMediaLib.gsmd_jp2_frame_open(jp2.getJP2(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
							
						}

						if (!isError(imageRes) && isYCbCr) {
							
							result = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 2, 0, pRGBData, pRGBDataSize);
							
						}
						
						if (!isError(imageRes)) {
							
							PointerByReference	pHSLData = new PointerByReference();
							IntByReference 		pHSLDataSize = new IntByReference(0);
							int 				hslRes;
							
							if (isYCbCr) {
								
								hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
								
							} else {
								
								hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
								
							}
							
							if (!isError(hslRes)) {
								
								hslRes = gMediaLib.gsmd_color_hsl_open_histograms(pHSLData.getValue(), pHSLDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, pHueHisto, pSaturationHisto, pLuminosityHisto, pAlphaHisto, pHistoSize);
								
							}

							if (pHSLDataSize.getValue() > 0) {
								
								gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
								
							}								

							if (!isError(hslRes)) {
								
								// Histogram bins of luminosity below the low percentage and above
								// the high percentage are cut off before the tables are built.
								// With the default -1 and 999, nothing is cut.
								hslRes = gMediaLib.gsmd_color_hsl_histogram_discard(pLuminosityHisto.getValue(), pHistoSize.getValue(), gNormalizeLowPct, gNormalizeHighPct);
								
							}	
								
							PointerByReference	pHueLUT = new PointerByReference();
							PointerByReference	pSaturationLUT = new PointerByReference();
							PointerByReference	pLuminosityLUT = new PointerByReference();
							PointerByReference	pAlphaLUT = new PointerByReference();
							IntByReference		pLUTSize = new IntByReference();
								
							if (!isError(hslRes)) {
									
								hslRes = gMediaLib.gsmd_color_hsl_open_lookuptables_normalize(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue(), pHueLUT, pSaturationLUT, pLuminosityLUT, pAlphaLUT, pLUTSize);
									
							}
									
							if (pHistoSize.getValue() > 0) {
								
								gMediaLib.gsmd_color_hsl_close_histograms(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue());
								
							}									
								
							if (!isError(hslRes)) {
								
								hueLUT = pHueLUT.getValue();
								saturationLUT = pSaturationLUT.getValue();
								luminosityLUT = pLuminosityLUT.getValue();
								alphaLUT = pAlphaLUT.getValue();
								
								jp2.setWriterNormalizeLuts(hueLUT, saturationLUT, luminosityLUT, alphaLUT, pLUTSize.getValue());
								jp2.setWriterNormalizeIndex(gIndex);								
									
							}

						}
						
						// The RGB copy made only for YCbCr sources is released once the histograms
						// are built. The decoded image in pImageData stays open for tone mapping.
						if (pRGBDataSize.getValue() > 0) {
							
							gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);
							
						}								
						
					}
					
				}
				
				PointerByReference	pRGBData = new PointerByReference();
				IntByReference 		pRGBDataSize = new IntByReference(0);

				if (isNormalized()) {
				
					PointerByReference	pHSLData = new PointerByReference();
					IntByReference 		pHSLDataSize = new IntByReference(0);

					if (isYCbCr) {
						
						result = gMediaLib.gsmd_color_ycbcr422_to_rgb(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 2, 0, pRGBData, pRGBDataSize);
						
					}
									
					if (!isError(result)) {

						if (isYCbCr) {
							
							result = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 1, 0, pHSLData, pHSLDataSize);
							
						} else {
							
							result = gMediaLib.gsmd_color_rgb_to_hsl(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 1, 0, pHSLData, pHSLDataSize);
							
						}
						
					}
								
					if (!isError(result)) {
						
						result = gMediaLib.gsmd_color_hsl_lookup(pHSLData.getValue(), pHSLDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), hueLUT, saturationLUT, luminosityLUT, alphaLUT, aoiDatabarHeight, Pointer.NULL, Pointer.NULL, Pointer.NULL, Pointer.NULL);
						
					}
						
					if (!isError(result)) {
											
						// The HSL result is written back into pRGBData, reusing that buffer when
						// it was already allocated for YCbCr input. For RGB input, a new buffer is
						// allocated.
						result = gMediaLib.gsmd_color_hsl_to_rgb(pHSLData.getValue(), pHSLDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 1, pRGBDataSize.getValue() > 0 ? 1 : 0, pRGBData, pRGBDataSize);
						
					}
					
					if (pHSLDataSize.getValue() > 0) {
						
						gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
						
					}								
										
				}
				
				if (!isError(result)) {
					
					if (isToneMapped()) {
						
						Pointer				parameters = jp2.getWriterTonemapParameters().getValue();
						
						// Tone map parameters are cached per index in the same way as the
						// normalization tables. A stale set is freed before new ones are computed.
						if (parameters != Pointer.NULL && jp2.getWriterTonemapIndex() != gIndex) {
							
							jp2.freeTonemapParameters();
							
							parameters = Pointer.NULL;
							
						}
						
						if (parameters == Pointer.NULL) {
							
							int RGBRes;
							
							// This compares against the same 0x80000000 sentinel assigned above.
							// It is true only if the normalization step did not already open the
							// reduced-size image.
							if (imageRes == 0x80000000) {
							
								if (pIsFrame.getValue() == 0) {
									
									int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
									
									imageRes = imageOpen(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
			
								} else {

									int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
									
									imageRes = gMediaLib.gsmd_jp2_frame_open(jp2.getJP2(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
									
								}

							}

							if (imageRes >= 0) {
							
								if (isYCbCr) {
									
									RGBRes = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 0, 0, pRGBImageData, pRGBImageDataSize);
									
									// For YCbCr, the source image is closed right after conversion
									// because only the RGB copy is needed. The close below
									// therefore takes the RGB branch.
									objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());

								} else {
									
									RGBRes = imageRes;
									
								}
								
							} else {
								
								RGBRes = imageRes;
								
							}
							
							if (RGBRes >= 0) {
								
								// Stored parameters for this index take priority. Only when none
								// load are they computed from the reduced-size image.
								if (loadTonemapParameters(jp2, gIndex)) {
									
									parameters = jp2.getWriterTonemapParameters().getValue();
									jp2.setWriterTonemapIndex(gIndex);
									
								} else {
									
									if (isBW) {
										
										if (gMediaLib.gsmd_color_tonemap_bw_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
											
											parameters = jp2.getWriterTonemapParameters().getValue();
											jp2.setWriterTonemapIndex(gIndex);
											
										} else {
											
											parameters = Pointer.NULL;
											
										}
										
									} else if (isYCbCr) {
										
										if (gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
											
											parameters = jp2.getWriterTonemapParameters().getValue();
											jp2.setWriterTonemapIndex(gIndex);
											
										} else {
											
											parameters = Pointer.NULL;
											
										}																	
										
									} else {
										
										if (gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
											
											parameters = jp2.getWriterTonemapParameters().getValue();
											jp2.setWriterTonemapIndex(gIndex);
											
										} else {
											
											parameters = Pointer.NULL;
											
										}
										
									}
									
								}
								
							} else {
								
								parameters = Pointer.NULL;
								
							}
							
						}

						// Exactly one of the two reduced-size images is still open here: the RGB
						// copy, or the original when there was no conversion.
						if (pRGBImageDataSize.getValue() > 0) {
							
							gMediaLib.gsmd_color_image_close(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), 1);
							
						} else {
							
							objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());
							
						}
						
						if (isNormalized()) {
														
							if (!isError(result)) {
								
								// When the tile was normalized, the tone map input is the RGB
								// result of the HSL step, not the cached 12-bit data.
								result = gMediaLib.gsmd_color_rgb_tonemap(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
								
							}

						} else if (isBW) {
							
							result = gMediaLib.gsmd_color_bw_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
							
						} else if (isYCbCr) {
							
							result = gMediaLib.gsmd_color_ycbcr422_to_rgb_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
							
						} else {
							
							result = gMediaLib.gsmd_color_rgb_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
							
						}
						
					} else {
						
						if (pImageDataSize.getValue() > 0) {
							
							objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());
							
						}
						
						if (isNormalized()) {
														
							// Tables at gShiftLevel are applied to the image and the level-0
							// tables to the databar rows. gShiftLevel must therefore be between 0
							// and 4.
							result = gMediaLib.gsmd_color_rgb_lookup(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());

						} else if (isBW) {
							
							result = gMediaLib.gsmd_color_bw_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
							
						} else if (isYCbCr) {
							
							result = gMediaLib.gsmd_color_ycbcr422_to_rgb_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
							
						} else {
							
							result = gMediaLib.gsmd_color_rgb_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
							
						}
						
					}
					
				}
				
				// The normalized RGB buffer is released on every path, whether or not the lookup
				// or tone mapping succeeded.
				if (pRGBDataSize.getValue() != 0) {
					
					gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);
					
				}
				
				setResult(result, 8);
				
			}
			
			if (jp2.isMJPEG()) {
				
				if (!isError(result)) {
					
					// A motion JPEG tile is cropped from the already decoded frame image. No JPEG
					// bytes are produced, so the data size is reset to 0.
					pJPEG = cropImage(mpegFrameImage, gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height);
					
				} else {
					
					pJPEG = null;
					
				}
				
				pJPEGDataSize.setValue(0);
				gJPEGWidth = jp2.getWriterWidth().getValue();
				gJPEGHeight = jp2.getWriterHeight().getValue();
				
				setResult(result, 9);
				
			} else {
				
				pJPEG = null;

				if (!isError(result)) {
					
					// 75 is the JPEG quality passed to the encoder.
					result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jpg_open(jp2.getWriterImage8Data().getValue(), jp2.getWriterImage8DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 75, pJPEGData, pJPEGDataSize) : -719134300;
					gJPEGWidth = jp2.getWriterWidth().getValue();
					gJPEGHeight = jp2.getWriterHeight().getValue();
					
					setResult(result, 9);
					
				} else if (result == -1) {
					
					int palette = gMediaLib.gsmd_color_get_444_channel_count(jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(),  0);
					
					if (palette >= 3) {
						
						result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jpg_open(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 75, pJPEGData, pJPEGDataSize) : -719134300; 
						
						setResult(result, 9);
						
					}
					
				}
				
			}
			
			unlock();
		}
    }

	public GSMDSource()
	{
		gIsWindows = System.getProperty("os.name").toLowerCase().contains("windows");
	}
	
	public GSMDSource(GSMediaLibInterface lib)
	{
		// The temp folder is under the user profile on Windows and under the home directory
		// elsewhere. mkdirs creates any missing parents.
		if (System.getProperty("os.name").toLowerCase().contains("windows"))
			userPath = System.getenv("USERPROFILE")+"\\Vendor\\tmp";
		else
			userPath = System.getProperty("user.home")+"/tmp";
		new File(userPath).mkdirs();
		
		gMediaLib.setLibrary(lib);
		// Key handling and key loading run only when a library is set.
		if (gMediaLib.getLibrary() != null)
		{
			gMediaLib.gsmd_crypto_keylist_open(gKeyList);
			// The RSA cipher is attached only after the keychain has opened successfully, which is
			// shown by a non-negative result.
			if (gMediaLib.gsmd_crypto_keychain_open(gKeyChain) >= 0)
			{
				PointerByReference cipher = new PointerByReference();
				if (gMediaLib.gsmd_crypto_rsacipher_open(cipher) >= 0)
					gMediaLib.gsmd_crypto_keychain_setrsacipher(gKeyChain.getValue(), cipher.getValue(), 1);
			}
	
			addKeys(gKeyFolder);
		}
		gIsWindows = System.getProperty("os.name").toLowerCase().contains("windows");
	}

	public int getImageDimensions(Pointer jp2, boolean isDCI, int pageindex, int index, int discardlevel, IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette, IntByReference alpha, DoubleByReference scalex, DoubleByReference scaley, PointerByReference iprop)
	{
		// Outputs that the DCI call does not fill keep these neutral defaults: no offset, no
		// alpha, unit scale.
		left.setValue(0);
		top.setValue(0);
		alpha.setValue(0);
		scalex.setValue(1);
		scaley.setValue(1);
		return isDCI ? gMediaLib.gsmd_dci_get_image_dimensions(jp2, discardlevel, width, height, palette) : gMediaLib.gsmd_jp2_get_image_dimensions(jp2, pageindex, index, discardlevel, left, top, width, height, palette, alpha, scalex, scaley, iprop);
	}

	private int getImageDimensionsArea(Pointer jp2, boolean isDCI, int pageindex, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette, IntByReference alpha, DoubleByReference scalex, DoubleByReference scaley, PointerByReference iprop)
	{
		left.setValue(0);
		top.setValue(0);
		alpha.setValue(0);
		scalex.setValue(1);
		scaley.setValue(1);
		return isDCI ? gMediaLib.gsmd_dci_get_image_dimensions_area(jp2, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, width, height, palette) : gMediaLib.gsmd_jp2_get_image_dimensions_area(jp2, pageindex, index, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, left, top, width, height, palette, alpha, scalex, scaley, iprop);
	}

	public int getOptimalImageDiscard(Pointer jp2, boolean isDCI, int pageindex, int index, int discardlevel)
	{
		IntByReference left = new IntByReference();
		IntByReference top = new IntByReference();
		IntByReference width = new IntByReference();
		IntByReference height = new IntByReference();
		IntByReference palette = new IntByReference();
		IntByReference alpha = new IntByReference();
		DoubleByReference scalex = new DoubleByReference();
		DoubleByReference scaley = new DoubleByReference();
		PointerByReference iprop = new PointerByReference();
		// Dimensions are read at discard level 0 (full resolution), so the thresholds below apply
		// to the full image size.
		int res = getImageDimensions(jp2, isDCI, pageindex, index, 0, left, top, width, height, palette, alpha, scalex, scaley, iprop);
		if (isError(res))
			return discardlevel;

		// The smaller side picks a ceiling on the discard level, and the caller's level is never
		// raised. For example, a 1500 side with a requested level of 3 returns 2.
		int size = Math.min(width.getValue(), height.getValue());
		if (size <= 500)
			return Math.min(0, discardlevel);
		if (size <= 1000)
			return Math.min(1, discardlevel);
		if (size <= 2000)
			return Math.min(2, discardlevel);
		if (size <= 4000)
			return Math.min(3, discardlevel);
		return Math.min(4, discardlevel);
	}

	public int getOptimalFrameDiscard(Pointer jp2, int index, int discardlevel)
	{
		IntByReference width = new IntByReference();
		IntByReference height = new IntByReference();
		IntByReference palette = new IntByReference();
		IntByReference duration = new IntByReference();
		// Unlike the image variant, this reads the frame at the requested discard level, and its
		// thresholds are half as large.
		int res = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2, index, discardlevel, width, height, palette, duration);
		if (isError(res))
			return discardlevel;

		int size = Math.min(width.getValue(), height.getValue());
		if (size <= 250)
			return Math.min(0, discardlevel);
		if (size <= 500)
			return Math.min(1, discardlevel);
		if (size <= 1000)
			return Math.min(2, discardlevel);
		if (size <= 2000)
			return Math.min(3, discardlevel);
		return Math.min(4, discardlevel);
	}

	public int getIndices(Pointer jp2, boolean isDCI, int absoluteindex, IntByReference pageindex, IntByReference index, IntByReference isframe)
	{
		pageindex.setValue(0);
		index.setValue(0);
		isframe.setValue(0);
		// DCI sources have no page or frame indices; the result is 0 with all outputs zeroed.
		return isDCI ? 0 : gMediaLib.gsmd_jp2_get_indices(jp2, absoluteindex, pageindex, index, isframe);
	}

	public int imageOpen(Pointer jp2, boolean isDCI, int pageindex, int index, int discardlevel, int[] rowgaps, int reusedata, PointerByReference imagedata, IntByReference imagedatasize, IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette, IntByReference alpha, DoubleByReference scalex, DoubleByReference scaley, PointerByReference iprop, IntByReference threads)
	{
		left.setValue(0);
		top.setValue(0);
		alpha.setValue(0);
		scalex.setValue(1);
		scaley.setValue(1);
		// iprop is cleared so that a DCI open, which never sets it, leaves no stale pointer.
		iprop.setValue(Pointer.NULL);
		return isDCI ? gMediaLib.gsmd_dci_image_open(jp2, discardlevel, rowgaps, reusedata, imagedata, imagedatasize, width, height, palette, threads) : gMediaLib.gsmd_jp2_image_open(jp2, pageindex, index, discardlevel, rowgaps, reusedata, imagedata, imagedatasize, left, top, width, height, palette, alpha, scalex, scaley, iprop, threads);
	}

	public int imageOpenArea(Pointer jp2, boolean isDCI, int pageindex, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int[] rowgaps, int reusedata, PointerByReference imagedata, IntByReference imagedatasize, IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette, IntByReference alpha, DoubleByReference scalex, DoubleByReference scaley, PointerByReference iprop, IntByReference threads)
	{
		left.setValue(0);
		top.setValue(0);
		alpha.setValue(0);
		scalex.setValue(1);
		scaley.setValue(1);
		iprop.setValue(Pointer.NULL);
		return isDCI ? gMediaLib.gsmd_dci_image_open_area(jp2, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, rowgaps, reusedata, imagedata, imagedatasize, width, height, palette, threads) : gMediaLib.gsmd_jp2_image_open_area(jp2, pageindex, index, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, rowgaps, reusedata, imagedata, imagedatasize, left, top, width, height, palette, alpha, scalex, scaley, iprop, threads);
	}

	public int objectClose(boolean isDCI, Pointer imagedata, int imagedatasize)
	{
		return isDCI ? gMediaLib.gsmd_dci_image_close(imagedata, imagedatasize) : gMediaLib.gsmd_jp2_object_close(imagedata, imagedatasize);
	}

	public int getDatabarHeight(int index, int discard)
	{		
		Point JP2Index = getJP2Index(index);
		return getDatabarHeight(JP2Index.x, JP2Index.y, discard);
	}
	
	private int getDatabarHeight(int JP2Index, int index, int discardLevel)
	{		
		// An out-of-range JP2 index gets a fresh JP2 instance; only an open JP2 gives a nonzero
		// height.
		JP2 jp2 = JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : new JP2();
		if (jp2.isOpen())
		{
			Dimension dims = getDimensions(JP2Index, index, discardLevel);

			int databarPosition;
			// A forced position overrides both the per-index overrides and the position stored in
			// the JP2.
			if (gForceDatabarPosition)
				databarPosition = gDatabarPosition;
			else
			{
				// All negative (video) indices share the single override key -1.
				Integer io = index < 0 ? -1 : index;
				databarPosition = gOverrideDatabarPositions.containsKey(io) ? gOverrideDatabarPositions.get(io) : jp2.getDatabarPosition(index);
			}
			return getDatabarHeight(dims, databarPosition);
		}
		return 0;
	}

	/**
	 * The databar height of a frame of these dimensions, signed by the databar position (1 at the
	 * bottom, -1 at the top, 0 none).
	 */
	public static int getDatabarHeight(Dimension dims, int databarPosition)
	{
		// picture height assuming a 4:3 aspect, falling back to 3:2; the rest is the databar
		int imgHeight = (int) Math.round((double) dims.width / 4.0 * 3.0);
		// When the frame is shorter than the 4:3 estimate, a 3:2 picture is tried instead. For
		// example, width 600 and height 420: 4:3 gives 450, which is over 420, so 3:2 gives
		// 400 and leaves 20.
		if (dims.height < imgHeight)
			imgHeight = (int) Math.round((double) dims.width / 3.0 * 2.0);
		// The databar is the height left over after the estimated picture, scaled by the
		// position factor. For example, width 640 and height 520 give a 480 picture, leaving
		// 40; a factor of 1 returns 40, and 0 returns 0. Zero is returned when no leftover
		// exists.
		return dims.height < imgHeight ? 0 : databarPosition * (dims.height - imgHeight);
	}

	/**
	 * Handles a finished writer: it drops the job from all queues, stores the result into gImages
	 * and notifies listeners. The return value is true only for tile or image writers.
	 */
	private boolean finalizeWriter(GSMDWriter sender)
	{
		boolean result = false;
		if (sender != null)
		{
			if (sender instanceof GSMDTileWriter)
			{
				// The tile key uses the writer's JP2 index, while the image key below uses the
				// index of the JP2 found by ID, which becomes -1 if that JP2 is no longer mapped.
				GSMDTileID tileID = new GSMDTileID(((GSMDTileWriter) sender).getJP2Index(), ((GSMDTileWriter) sender).getIndex(), ((GSMDTileWriter) sender).getDiscardLevel(), ((GSMDTileWriter) sender).getShiftLevel(), ((GSMDTileWriter) sender).isToneMapped(), ((GSMDTileWriter) sender).getLeft(), ((GSMDTileWriter) sender).getTop());

				JP2 jp2 = gJP2Map.get(((GSMDTileWriter) sender).getJP2ID());
				Integer JP2Index = jp2 == null ? -1 : jp2.getIndex();
				GSMDImageID imageID = new GSMDImageID(JP2Index, ((GSMDTileWriter) sender).getIndex(), ((GSMDTileWriter) sender).getDiscardLevel(), ((GSMDTileWriter) sender).getShiftLevel(), ((GSMDTileWriter) sender).isToneMapped());
				GSMDTiledImage image = gImages.get(imageID);
				boolean isTrash = ((GSMDTileWriter) sender).isDead() || isReadError(sender.getResult());
				// The tiled image is created on the first usable tile result. Dead writers and
				// read errors never create or touch one.
				if (!isTrash && image == null)
				{
					image = new GSMDTiledImage(JP2Index, ((GSMDTileWriter) sender).getIndex(), ((GSMDTileWriter) sender).getDiscardLevel(), ((GSMDTileWriter) sender).getShiftLevel(), ((GSMDTileWriter) sender).isToneMapped(), ((GSMDTileWriter) sender).getImageWidth(), ((GSMDTileWriter) sender).getImageHeight(), gTileWidth, gTileHeight);
					gImages.put(imageID, image);
				}

				// All three queues are changed under the gRenderQueue lock, the same lock
				// bumpQueue holds while taking jobs.
				synchronized (gRenderQueue)
				{
					gRenderQueue.remove(tileID);
					gRenderIDHiPrioQueue.remove(tileID);
					gRenderIDLoPrioQueue.remove(tileID);
				}
				if (tileID.equals(gRenderingID))
				{
					gRenderingID = null;
					gRendering = false;
				}

				if (!isTrash)
				{
					// A failed tile is recorded in gFailures and its region is marked rendered
					// with no data. Skipped results update nothing and send no notification.
					if (isError(sender.getResult()))
					{
						gFailures.add(tileID);
						image.setRendered(((GSMDTileWriter) sender).getLeft(), ((GSMDTileWriter) sender).getTop(), ((GSMDTileWriter) sender).getWidth(), ((GSMDTileWriter) sender).getHeight(), Pointer.NULL, 0, null);
						notifyTileFailed(null, sender.getResult(), sender.getResultAt(), ((GSMDTileWriter) sender).getJP2Index(), ((GSMDTileWriter) sender).getIndex(), ((GSMDTileWriter) sender).getDiscardLevel(), ((GSMDTileWriter) sender).getShiftLevel(), ((GSMDTileWriter) sender).isToneMapped(), ((GSMDTileWriter) sender).getLeft(), ((GSMDTileWriter) sender).getTop());
					}
					else if (!isSkipped(sender.getResult()))
					{
						image.setRendered(((GSMDTileWriter) sender).getLeft(), ((GSMDTileWriter) sender).getTop(), ((GSMDTileWriter) sender).getWidth(), ((GSMDTileWriter) sender).getHeight(), ((GSMDTileWriter) sender).getJPEGData(), ((GSMDTileWriter) sender).getJPEGDataSize(), ((GSMDTileWriter) sender).getJPEG());
						notifyTileReady(null, ((GSMDTileWriter) sender).getJP2Index(), ((GSMDTileWriter) sender).getIndex(), ((GSMDTileWriter) sender).getDiscardLevel(), ((GSMDTileWriter) sender).getShiftLevel(), ((GSMDTileWriter) sender).isToneMapped(), ((GSMDTileWriter) sender).getLeft(), ((GSMDTileWriter) sender).getTop());
					}
				}
				result = true;
			}
			else if (sender instanceof GSMDImageWriter)
			{
				GSMDTiledImage image = ((GSMDImageWriter) sender).getImage();
				JP2 jp2 = gJP2Map.get(((GSMDImageWriter) sender).getJP2ID());
				Integer JP2Index = jp2 == null ? -1 : jp2.getIndex();
				GSMDImageID imageID = new GSMDImageID(JP2Index, ((GSMDImageWriter) sender).getIndex(), ((GSMDImageWriter) sender).getDiscardLevel(), ((GSMDImageWriter) sender).getShiftLevel(), ((GSMDImageWriter) sender).isToneMapped());

				synchronized (gRenderQueue)
				{
					gRenderQueue.remove(imageID);
					gRenderIDHiPrioQueue.remove(imageID);
					gRenderIDLoPrioQueue.remove(imageID);
				}
				if (imageID.equals(gRenderingID))
				{
					gRenderingID = null;
					gRendering = false;
				}
				boolean isTrash = ((GSMDImageWriter) sender).isDead() || isReadError(sender.getResult());
				if (!isTrash && image != null)
				{
					// A completed image replaces any earlier one with the same key, and the
					// replaced image is closed through the library.
					GSMDTiledImage oldImage = gImages.put(imageID, image);
					if (oldImage != null)
						oldImage.close(gMediaLib);

					int cntX = image.getTileCountX();
					int cntY = image.getTileCountY();
					for (int y = 0; y < cntY; y++)
						for (int x = 0; x < cntX; x++)
						{
							// Results here are indexed by tile grid position, so failure IDs carry
							// x and y tile coordinates rather than the pixel offsets the tile
							// writer uses.
							int res = ((GSMDImageWriter) sender).getResult(x, y);
							if (isError(res))
							{
								gFailures.add(new GSMDTileID(((GSMDImageWriter) sender).getJP2Index(), ((GSMDImageWriter) sender).getIndex(), ((GSMDImageWriter) sender).getDiscardLevel(), ((GSMDImageWriter) sender).getShiftLevel(), ((GSMDImageWriter) sender).isToneMapped(), x, y));
								notifyTileFailed(null, res, ((GSMDImageWriter) sender).getResultAt(x, y), ((GSMDImageWriter) sender).getJP2Index(), ((GSMDImageWriter) sender).getIndex(), ((GSMDImageWriter) sender).getDiscardLevel(), ((GSMDImageWriter) sender).getShiftLevel(), ((GSMDImageWriter) sender).isToneMapped(), x, y);
							}
							else if (!isSkipped(res))
								notifyTileReady(null, ((GSMDImageWriter) sender).getJP2Index(), ((GSMDImageWriter) sender).getIndex(), ((GSMDImageWriter) sender).getDiscardLevel(), ((GSMDImageWriter) sender).getShiftLevel(), ((GSMDImageWriter) sender).isToneMapped(), x, y);
						}
				}

				result = true;
			}
		}
		// Clearing the current writer lets the next bumpQueue start another job.
		if (sender == gCurrentWriter)
			gCurrentWriter = null;
		return result;
	}

	/**
	 * Starts the next queued writer on a new thread. It returns false while a writer is still
	 * active, and otherwise true.
	 */
	private boolean bumpQueue()
	{
		boolean stopping = false;
		// The rendering flag is read before locking, so the start notification fires only on a
		// change from idle to rendering.
		boolean isRendering = gRendering;
		synchronized (gRenderQueue)
		{
			if (gCurrentWriter != null)
				return false;

			if (gRenderIDHiPrioQueue.size() <= 0 && gRenderIDLoPrioQueue.size() <= 0)
				stopping = true;
			else
			{
				if (!isRendering)
					notifyTileRenderStart(null);
				gRendering = true;
				// High-priority IDs are drained first. IDs whose writer is no longer in
				// gRenderQueue are discarded until one with a writer is found.
				while (gCurrentWriter == null && gRenderIDHiPrioQueue.size() > 0)
				{
					gRenderingID = gRenderIDHiPrioQueue.remove(0);
					gCurrentWriter = gRenderQueue.get(gRenderingID);
				}
				while (gCurrentWriter == null && gRenderIDLoPrioQueue.size() > 0)
				{
					gRenderingID = gRenderIDLoPrioQueue.remove(0);
					gCurrentWriter = gRenderQueue.get(gRenderingID);
				}
			}
		}
		// Empty queues end the rendering run and notify the stop.
		if (stopping)
		{
			gRenderingID = null;
			notifyTileRenderStop(null);
			gRendering = false;
		}
		else
		{
			if (gCurrentWriter == null)
			{
				gRenderingID = null;
				notifyTileRenderStop(null);
				gRendering = false;
			}
			Thread writerThread = new Thread(gCurrentWriter);
			writerThread.start();
		}
		return true;
	}
	
	/**
	 * Maps a per-JP2 index to a global one. Videos use negative numbers and images use positive
	 * ones. For example, a video start of 5 with index -2 gives -7, and an image start of 10 with
	 * index 3 gives 13.
	 */
	public int getContinuousIndex(int JP2Index, int index)
	{
		if (index < 0)
		{
			int start = getVideoStart(JP2Index);
			return -(start + Math.abs(index));
		}
		else
		{
			int start = getImageStart(JP2Index);
			return start + index;
		}
	}

    /**
     * Render a single jp2 codestream Queue the request for rendering a single
     * jp2 codestream. If the queue already contains a request for the same
     * image, nothing is added.
     * <p>
     * @param JP2Index The index of the jp2 image being queried
     * @param index The index into the list of jp2 codestreams
     * @param discardLevel The number of steps to decrease the resolution
     * @param shiftLevel The shift level used when not tone-mapping
     * @param tonemap True, if the image is to be tone-mapped
     * @param prioHigh True, if the current rendering request needs to be the
     * highest priority render request
     */
    private void queueImage(final int JP2Index, final int index, final int discardLevel, final int shiftLevel, final boolean tonemap, final boolean prioHigh) {
        // If the dimensions are not known yet, -1 by -1 is passed on to the writer.
        Dimension dims = hasDimensions(JP2Index, index, discardLevel) ? getDimensions(JP2Index, index, discardLevel) : new Dimension(-1, -1);
        GSMDImageID ID = new GSMDImageID(JP2Index, index, discardLevel, shiftLevel, tonemap);
        JP2 jp2 = JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : new JP2();
        int JP2ID = jp2.getID();
        int cIndex = getContinuousIndex(JP2Index, index);
        // Integer.MIN_VALUE is treated as "no JP2". When JP2Index is out of range, a fresh JP2
        // stands in, and nothing is queued unless its ID is above that value.
        if (JP2ID > Integer.MIN_VALUE) {
            synchronized (gRenderQueue) {
                // The check-then-put must stay inside the lock. The map and the priority lists are
                // updated together, and the map's comparator decides which IDs count as
                // duplicates.
                if (!gRenderQueue.containsKey(ID)) {
                    // The tone-mapped writer is built without shiftLevel, while the other writer
                    // takes it explicitly. The ID still includes both values, so the two kinds of
                    // request never collide.
                    gRenderQueue.put(ID, tonemap
                            ? new GSMDImageWriter(JP2ID, JP2Index, index, cIndex, discardLevel, gTileWidth, gTileHeight, dims.width, dims.height, getDatabarHeight(JP2Index, index, discardLevel), gNormalizeLowPct, gNormalizeHighPct)
                            : new GSMDImageWriter(JP2ID, JP2Index, index, cIndex, discardLevel, shiftLevel, gTileWidth, gTileHeight, dims.width, dims.height, getDatabarHeight(JP2Index, index, discardLevel), gNormalizeLowPct, gNormalizeHighPct));
                    if (prioHigh) {
                        gRenderIDHiPrioQueue.add(ID);
                    } else {
                        gRenderIDLoPrioQueue.add(ID);
                    }
                }
            }
        }
        // The queue is bumped even when nothing was added, so any pending work keeps moving.
        bumpQueue();
    }

    /**
     * Render a tile of a single jp2 codestream Queue the request for rendering
     * a tile of a single jp2 codestream.
     * <p>
     * @param JP2Index The index of the jp2 image being queried
     * @param index The index into the list of jp2 codestreams
     * @param discardLevel The number of steps to decrease the resolution
     * @param shiftLevel The shift level used when not tone-mapping
     * @param tonemap True, if the image is to be tone-mapped
     * @param left The zero-based column at which to start reading
     * @param top The zero-based row at which to start reading
     * @param prioHigh True, if the current rendering request needs to be the
     * highest priority render request
     */
    private void queueTile(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh) {
        Dimension dims = hasDimensions(JP2Index, index, discardLevel) ? getDimensions(JP2Index, index, discardLevel) : new Dimension(-1, -1);
        int cIndex = getContinuousIndex(JP2Index, index);
        GSMDTileID ID = new GSMDTileID(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top);
        JP2 jp2 = JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : new JP2();
        int JP2ID = jp2.getID();
        // Same rule as for whole images: requests for a JP2 index without a valid ID are dropped
        // silently.
        if (JP2ID > Integer.MIN_VALUE) {
            synchronized (gRenderQueue) {
                if (!gRenderQueue.containsKey(ID)) {
                    gRenderQueue.put(ID, tonemap
                            ? new GSMDTileWriter(JP2ID, JP2Index, index, cIndex, discardLevel, left, top, gTileWidth, gTileHeight, dims.width, dims.height, getDatabarHeight(JP2Index, index, discardLevel), gNormalizeLowPct, gNormalizeHighPct)
                            : new GSMDTileWriter(JP2ID, JP2Index, index, cIndex, discardLevel, shiftLevel, left, top, gTileWidth, gTileHeight, dims.width, dims.height, getDatabarHeight(JP2Index, index, discardLevel), gNormalizeLowPct, gNormalizeHighPct));
                    if (prioHigh) {
                        gRenderIDHiPrioQueue.add(ID);
                    } else {
                        gRenderIDLoPrioQueue.add(ID);
                    }
                }
            }
        }
        bumpQueue();
    }

    /**
     * Stop rendering the current image or tile
     */
    private void stopRendering() {
        GSMDWriter[] w = null;
        // The writers are copied out and all queues are emptied under the queue lock, so no new
        // work can be picked up while the old writers are being killed.
        synchronized (gRenderQueue) {
            w = new GSMDWriter[gRenderQueue.size()];
            gRenderQueue.values().toArray(w);
            gRenderQueue.clear();
            gRenderIDHiPrioQueue.clear();
            gRenderIDLoPrioQueue.clear();
        }
        // Every writer is told to stop before waiting on any of them, so they shut down in
        // parallel instead of one after another.
        for (GSMDWriter ww : w) {
            if (ww != null) {
                ww.kill();
                if (gCurrentWriter == ww) {
                    gCurrentWriter = null;
                }
            }
        }
        // Blocks until every killed writer reports that it has stopped. The caller may then change
        // tile sizes or clear tiles without a writer still using them.
        for (GSMDWriter ww : w) {
            if (ww != null) {
                while (!ww.isStopped()) {
                    sleepWithoutAnnoyingWarningFromNetbeans(10);
                }
            }
        }

    }

    /**
     * Clear the tiles of the current image
     * <br/>
     * Each tile is closed through the media library before the tiles are
     * removed.
     */
    private void clearTiles() {
        // Closing works on a copy of the values, so gImages can be cleared afterwards without
        // touching a collection that is being iterated.
        List<GSMDTiledImage> list = Collections.synchronizedList(new ArrayList<GSMDTiledImage>(gImages.values()));
        synchronized (list) {
            for (GSMDTiledImage im : list) {
                im.close(gMediaLib);
            }
        }
        gImages.clear();
    }

    /**
     * Determine the full path of the given file by resolving the '.' and '..'
     * parts.
     * <p>
     * @param f The relative file
     * @return the full filesystem path, which can be loaded by the media
     * library.
     */
    private String getAbsolutePath(File f) {
        String result = f == null ? "" : f.getAbsolutePath();
        // String.split takes a regular expression, so a backslash separator must be escaped as
        // "\\\\" or the split would fail on Windows.
        String sep = File.separator.equals("\\") ? "\\\\" : File.separator;
        String[] parts = result.split(sep);
        result = "";

        // Walks the parts from last to first so that a ".." can drop the part just before it by
        // skipping one extra index. For example, "/a/b/../c" yields the parts "", "a", "b", "..",
        // "c". The walk keeps "c", meets "..", skips "b", then keeps "a", giving "a/c" plus the
        // leading empty part.
        for (int i = parts.length - 1; i >= 0; i--) {
            if (parts[i].equals("..")) {
                // Each ".." removes only one preceding part. A run of "..", as in "a/b/../../c",
                // is not fully collapsed, because the second ".." is skipped rather than
                // processed.
                i--;
            } else if (parts[i].equals(".")) {
                // Skip the current-directory part
            } else {
                result = parts[i] + (result.isEmpty() ? "" : File.separator + result);
            }
        }
        return result;
    }

    /**
     * Set the MediaLib Interface
     * <p>
     * @param value A reference to a MediaLib Interface. The current key list
     * and key chain are closed and reopened with the new interface.
     */
    public void setMediaLibInterface(GSMediaLibInterface value) {
        if (value != gMediaLib) {
            close();
            // The key list and key chain are closed only after rendering has finished, so no
            // writer is still using them.
            while (isRendering()) {
                sleepWithoutAnnoyingWarningFromNetbeans(100);
            }
            Pointer ptr = gKeyList.getValue();
            // The reference is set to NULL before the close call, so the handle is not used again
            // after it has been released.
            gKeyList.setValue(Pointer.NULL);
            gMediaLib.gsmd_crypto_keylist_close(ptr);
            Pointer cptr = gKeyChain.getValue();
            gKeyChain.setValue(Pointer.NULL);
            gMediaLib.gsmd_crypto_keychain_close(cptr);
            gMediaLib.setLibrary(value);
            if (gMediaLib != null) {
                gMediaLib.gsmd_crypto_keylist_open(gKeyList);
                gMediaLib.gsmd_crypto_keychain_open(gKeyChain);
                addKeys(gKeyFolder);
            }
        }
    }

    /**
     * Determine the tile width
     * <p>
     * @return the width of a tile
     */
    public int getTileWidth() {
        return gTileWidth;
    }

    /**
     * Set the tile width
     * <p>
     * @param value The tile's width
     * @return true, when the tile width was accepted; false otherwise
     */
    public boolean setTileWidth(int value) {
        boolean result = true;
        if (gTileWidth != value) {
            // Rendering is stopped and the tiles are cleared before the size changes, so no tile
            // with the old size remains.
            stopRendering();
            clearTiles();
            // The width is clamped to 0..1000. The method returns false if clamping changed the
            // value, but the clamped width is kept anyway.
            gTileWidth = Math.max(0, Math.min(1000, value));
            result = (gTileWidth == value);
        }
        return result;
    }

    /**
     * Determine the tile height
     * <p>
     * @return the height of a tile
     */
    public int getTileHeight() {
        return gTileHeight;
    }

    /**
     * Set the tile height
     * <p>
     * @param value The tile's height
     * @return true, when the tile height was accepted; false otherwise
     */
    public boolean setTileHeight(int value) {
        boolean result = true;
        if (gTileHeight != value) {
            stopRendering();
            clearTiles();
            // The height is clamped to 0..2000 on the same terms as the width.
            gTileHeight = Math.max(0, Math.min(2000, value));
            result = (gTileHeight == value);
        }
        return result;
    }

    /**
     * Set the password used for reading a JP2 file
     * <p>
     * @param value A valid password for reading a password-protected JP2 file
     */
    public void setPassword(String value) {
        gPassword = value;
    }

    /**
     * Open the file for rendering, with the databar at position 1.
     * <p>
     * @param f The image file to render
     * @return the result of opening the file
     */
    public int open(File f) {
        return open(f, 1);
    }

    /**
     * Determine if a number indicates an error value.
     * <p>
     * @param result The result of an attempt to load a file or codestream
     * @return True, if the result is smaller than 0 and outside the range
     * (-719134600, -719133000]; false otherwise
     */
    public static boolean isError(int result) {
        // Negative results from -719134599 up to -719133000 are not errors. isSkipped's -719134300
        // falls inside that band, so a skipped codestream is never reported as an error.
        return result < 0 && (result > -719133000 || result <= -719134600);
    }

    /**
     * Determine if a number indicates a file or codestream was skipped
     * <p>
     * @param result The result of an attempt to load a file or codestream
     * @return True, if the result is '-719134300'; false otherwise
     */
    public static boolean isSkipped(int result) {
        return (result == -719134300);
    }

    /**
     * Determine if a number indicates that no access was gained to a file
     * <p>
     * @param result The result of an attempt to load a file
     * @return True, if the result is '-13' or '-25'; false otherwise
     */
    public static boolean isReadError(int result) {
        return (result == -13 || result == -25);
    }

    public File getKeyFolder() {
        return gKeyFolder;
    }

    public void setKeyFolder(File value) {
        if (gKeyFolder != value) {
            clearKeys();
            gKeyFolder = value;
            if (gMediaLib != null) {
                addKeys(gKeyFolder);
            }
        }
    }

    public File getTempKeyFolder() {
        return gTempKeyFolder;
    }

    public void setTempKeyFolder(File value) {
        if (gTempKeyFolder != value) {
            if (gTempKeyFolder != null && gTempKeyFolder.exists()) {
                File[] keys = gTempKeyFolder.listFiles();
                boolean folderEmpty = true;
                // Only files this class creates, starting with "~" or ending in ".p15", are
                // deleted. The folder itself is removed only when nothing else was in it and every
                // deletion succeeded.
                for (File key : keys) {
                    if (key.getName().startsWith("~") || key.getName().toLowerCase().endsWith(".p15")) {
                        if (!key.delete()) {
                            folderEmpty = false;
                        }
                    } else {
                        folderEmpty = false;
                    }
                }
                if (folderEmpty) {
                    gTempKeyFolder.delete();
                }
            }
            gTempKeyFolder = value;
        }
    }

    private void addKeys(File folder) {
        try {
            String keyname;
            File tempKey;
            String tempKeyname;
            int result;
            // Existing keys are removed first, so calling this again does not add duplicate
            // entries.
            clearKeys();

            LOGGER.info("GSMDSource::addKeys keyfolder {}", folder.getAbsolutePath());
            if (folder != null && folder.exists()) {
                LOGGER.info("folder exists");
                File[] keys = folder.listFiles(new FilenameFilter() {
                    private boolean isHex(File f, String name) {
                        File ff = new File(f, name);
                        InputStream str = null;
                        try {
                            str = new FileInputStream(ff);
                        } catch (FileNotFoundException ex) {
                            return false;
                        }
                        boolean result = true;
                        try {
                            byte[] bytes = new byte[50];
                            int len = str.read(bytes, 0, 50);
                            // An empty file reads -1 bytes, so the loop does not run and the file
                            // counts as hex.
                            for (int i = 0; i < len; i++) {
                                if (bytes[i] != 48
                                        && bytes[i] != 49
                                        && bytes[i] != 50
                                        && bytes[i] != 51
                                        && bytes[i] != 52
                                        && bytes[i] != 53
                                        && bytes[i] != 54
                                        && bytes[i] != 55
                                        && bytes[i] != 56
                                        && bytes[i] != 57
                                        && bytes[i] != 65
                                        && bytes[i] != 66
                                        && bytes[i] != 67
                                        && bytes[i] != 68
                                        && bytes[i] != 69
                                        && bytes[i] != 70
                                        && bytes[i] != 97
                                        && bytes[i] != 98
                                        && bytes[i] != 99
                                        && bytes[i] != 100
                                        && bytes[i] != 101
                                        && bytes[i] != 102) {
                                    result = false;
                                    break;
                                }
                            }
                        } catch (IOException ex) {
                            result = false;
                        }
                        try {
                            str.close();
                        } catch (IOException ex) {
                            // Ignore; not really a problem
                        }
                        return result;
                    }

                    @Override
                    public boolean accept(File file, String name) {
                        // Accepted keys are ".p15" files, ".key" files, or files without an
                        // extension whose first 50 bytes are all ASCII hex digits (0-9, A-F, a-f).
                        return name.toLowerCase().endsWith(".p15")
                                || name.toLowerCase().endsWith(".key")
                                || (!name.contains(".") && isHex(file, name));
                    }
                });
                for (File key : keys) {
                    try {
                        String s = userPath;
                        keyname = key.getCanonicalPath();
                        System.out.println("keyname =  " + keyname);
                    } catch (IOException ex) {
                        keyname = key.getAbsolutePath();
                    }
                    if (keyname.toLowerCase().endsWith(".p15")) {
                        gMediaLib.gsmd_crypto_keylist_add(gKeyList.getValue(), keyname);
                    } else {
                        // ".p15" files and names containing "pri_key" are added as they are. All
                        // other keys are converted to a ".p15" file under userPath first.
                        if (keyname.toLowerCase().contains("pri_key")) {
                            gMediaLib.gsmd_crypto_keylist_add(gKeyList.getValue(), keyname);
                        } else {
                            tempKey = new File(userPath, key.getName() + ".p15");
                            try {
                                tempKeyname = tempKey.getCanonicalPath();
                            } catch (IOException ex) {
                                tempKeyname = tempKey.getAbsolutePath();
                            }
                            if (!tempKey.exists()) {
                                if (gTempKeyFolder == null || gTempKeyFolder.equals(gKeyFolder)) {
                                    // When no separate temporary folder is in use, the conversion
                                    // writes straight to the target file.
                                    result = gMediaLib.gsmd_crypto_pem_to_p15(keyname, tempKeyname, "P15_PASSWORD", ""); // PEMTOP15
                                    System.out.println("PEMTOP15 e " + String.valueOf(result));
                                    String s = tempKeyname + " " + result + "\r\n";
                                } else {
                                    if (!gTempKeyFolder.exists()) {
                                        gTempKeyFolder.mkdirs();
                                    }
                                    File tempTempKey = tempKey;
                                    String tempTempKeyname = tempKeyname;
                                    if (gTempKeyFolder.exists()) {
                                        // Otherwise the conversion writes to a "~"-prefixed file
                                        // in the temporary folder, which is then moved to the
                                        // target. If the move fails, the temporary file is used in
                                        // place of the target.
                                        tempTempKey = new File(gTempKeyFolder, "~" + tempKey.getName());
                                        try {
                                            tempTempKeyname = tempTempKey.getCanonicalPath();
                                        } catch (IOException ex) {
                                            tempTempKeyname = tempTempKey.getAbsolutePath();
                                        }
                                    }
                                    gMediaLib.gsmd_crypto_pem_to_p15(keyname, tempTempKeyname, "P15_PASSWORD", "");
                                    if (tempTempKey.exists() && tempKey != tempTempKey) {
                                        if (!moveFile(tempTempKey, tempKey)) {
                                            tempKey = tempTempKey;
                                        }
                                    }
                                }
                            }
                            // A key is added only if a converted file exists. A conversion that
                            // fails leaves that key out without any message.
                            if (tempKey.exists()) {
                                keyname = tempKeyname;
                                gMediaLib.gsmd_crypto_keylist_add(gKeyList.getValue(), keyname);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void clearKeys() {
        IntByReference pCount = new IntByReference();
        int count = 0;
        // A failed count query is treated as zero keys.
        if (gMediaLib.gsmd_crypto_keylist_get_count(gKeyList.getValue(), pCount) < 0) {
            count = 0;
        } else {
            count = pCount.getValue();
        }
        // Keys are removed from the highest index down, so removing one does not shift the indices
        // of the keys still to be removed.
        for (int i = count - 1; i >= 0; i--) {
            gMediaLib.gsmd_crypto_keylist_remove(gKeyList.getValue(), i);
        }
        // Every file in userPath is deleted, including the converted ".p15" keys that were written
        // there.
        for (File file : new File(userPath).listFiles()) {
            file.delete();
        }

    }

    public static String getFileExt(String filename) {
        String result;

        String loname = filename.toLowerCase();
        // The compound ".mj2.p7s" must be tested before ".mj2". The known extensions come back in
        // lower case, while an unknown extension keeps its original case.
        if (loname.endsWith(".mj2.p7s")) {
            result = ".mj2.p7s";
        } else if (loname.endsWith(".mj2")) {
            result = ".mj2";
        } else if (loname.endsWith(".sdi")) {
            result = ".sdi";
        } else if (loname.endsWith(".jp2")) {
            result = ".jp2";
        } else if (loname.endsWith(".cge")) {
            result = ".cge";
        } else {
            int pos = loname.lastIndexOf(".");
            result = (pos < 0) ? "" : filename.substring(pos);
        }
        return result;
    }

    private void addJP2(int at, JP2 value) {
        JP2 jp2;
        if (value == null) {
            jp2 = new JP2();
        } else {
            jp2 = value;
        }
        // IDs start at 0x80000001, just above Integer.MIN_VALUE, so no real JP2 ever gets the "no
        // JP2" marker value.
        int ID = gJP2IDGen++;
        gJP2Map.put(ID, jp2);
        // A negative "at" appends the JP2. Inserting in the middle does not renumber the stored
        // index of the JP2s that come after it.
        if (at < 0) {
            gJP2s.add(jp2);
            jp2.setID(ID);
            jp2.setIndex(gJP2s.size() - 1);
        } else {
            gJP2s.add(at, jp2);
            jp2.setID(ID);
            jp2.setIndex(at);
        }
    }

    public int getAuxvideoFramerate() {
        return gAuxvideoFramerate;
    }

    /**
     * Returns the highest two-digit frame number among the ".jpg" names, or -1 if there are none.
     */
    private int determineFramerateFromAuxVideoJPGs() {
        int highestFrameNr = -1;
        for (String fileName : gCGESort.keySet()) {
            if (!fileName.endsWith("jpg")) {
                continue;
            }
            fileName = fileName.replace(".jpg", "");
            // Reads the last two characters before ".jpg" as the frame number, so "clip07.jpg"
            // gives 7. Names shorter than two characters, or ending in non-digits, throw an
            // exception.
            int frameNr = Integer.parseInt(fileName.substring(fileName.length() - 2, fileName.length()));
            if (frameNr > highestFrameNr) {
                highestFrameNr = frameNr;
            }
        }
        return highestFrameNr;
    }

    /**
     * Opens a file and fills the per-entry lists and XML strings. The previous contents are
     * dropped first by close(). The returned code is also stored in gJP2Result. gJP2At records the
     * last stage reached: 0 for the file read, 1 or 2 for decryption, 3 for container open and 4
     * for image open. Listeners learn the outcome through notifyOpen or notifyFailed.
     */
    public int open(final File f, final int databarPosition) {
        close();
        // Integer.MIN_VALUE means "no forced position". Any other value, including 0 or a negative
        // one, is kept as a forced databar position. Without forcing, the position starts at 1.
        gForceDatabarPosition = databarPosition != Integer.MIN_VALUE;
        gDatabarPosition = gForceDatabarPosition ? databarPosition : 1;
        // A missing file returns early with this code. No lookup tables are opened and no listener
        // is notified on this path.
        if (!f.exists()) {
            return -719134601;
        }
        // One set of colour lookup tables is opened for each of the five slots 0..4. The slot
        // count must match the length of the gRedLUTs, gGreenLUTs, gBlueLUTs, gAlphaLUTs and
        // gLUTSizes arrays.
        for (int s = 0; s <= 4; s++) {
            gMediaLib.gsmd_color_open_lookuptables(s, 0, gRedLUTs[s], gGreenLUTs[s], gBlueLUTs[s], gAlphaLUTs[s], gLUTSizes[s]);
        }
        final String filename = getAbsolutePath(f);
        // gMediaLib is final and always assigned, so the -13 branch cannot be reached here.
        gJP2Result = gMediaLib == null ? -13 : gMediaLib.gsmd_io_file_open(filename, gFileData, gFileDataSize);
        gJP2At = 0;
        if (!isError(gJP2Result)) {
            final IntByReference pDecryptedSize = new IntByReference(0);
            final IntByReference pEncryption = new IntByReference(0);
            final PointerByReference pFingerPrintName = new PointerByReference();
            final PointerByReference pFingerPrint = new PointerByReference();
            final PointerByReference pAnalysis = new PointerByReference();
            final IntByReference pAnalysisSize = new IntByReference(0);
            final IntByReference pFileType = new IntByReference(0);
            // The first analysis runs on the raw, possibly encrypted bytes. Its encryption result
            // is kept as the "original" encryption before decryption changes the data.
            final int anres = gMediaLib.gsmd_io_analyze(gFileData.getValue(), gFileDataSize.getValue(), pAnalysis, pAnalysisSize, pEncryption, pFileType);
            if (isError(anres)) {
                gAnalysis = "";
                // Result -101 from analysis is recorded as encryption kind 2. Any other failure is
                // recorded as 0.
                gAnalysisOriginalEncryption = anres == -101 ? 2 : 0;
                gAnalysisEncryption = gAnalysisOriginalEncryption;
                gAnalysisFileType = 0;
            } else {
                final String analysis = pAnalysis.getValue().getString(0);
                gAnalysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                gAnalysisOriginalEncryption = pEncryption.getValue();
                gAnalysisEncryption = gAnalysisOriginalEncryption;
                gAnalysisFileType = pFileType.getValue();
                gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
            }
            // Decryption uses the current key list, key chain and password. On success the buffer
            // gFileData is read with the decrypted size, which replaces gFileDataSize. The
            // fingerprint strings are copied and then handed back to the library.
            gJP2Result = gMediaLib.gsmd_crypto_smart_decrypt_all(gKeyList.getValue(), gKeyChain.getValue(), gPassword, gFileData.getValue(),
                    gFileDataSize.getValue(), pDecryptedSize, pFingerPrintName, pFingerPrint);
            // Stage 1 is set when the analysed encryption is 1, otherwise stage 2. The stage is
            // set whether or not decryption succeeded.
            gJP2At = pEncryption.getValue() == 1 ? 1 : 2;
            if (!isError(gJP2Result)) {
                gFileDataSize.setValue(pDecryptedSize.getValue());
                if (pFingerPrint.getValue() == Pointer.NULL) {
                    // A null fingerprint marks the container as not signed. This flag is only ever
                    // set to true here.
                    gEvidenceContainerNotSigned = true;
                    gEvidenceContainerFingerPrint = "";
                } else {
                    gEvidenceContainerFingerPrint = pFingerPrint.getValue().getString(0);
                    gMediaLib.gsmd_jp2_xml_close(pFingerPrint.getValue(), -1);
                }
                if (pFingerPrintName.getValue() == Pointer.NULL) {
                    gEvidenceContainerFingerPrintName = "";
                } else {
                    gEvidenceContainerFingerPrintName = pFingerPrintName.getValue().getString(0);
                    gMediaLib.gsmd_jp2_xml_close(pFingerPrintName.getValue(), -1);
                }
            }
        }
        // The second analysis runs on the decrypted data. It decides the branch below: type 2 is a
        // container, 3 or 4 is a DCI file, and anything else is opened as JP2. When analysis fails
        // the type is taken as 1, so the plain JP2 path is used. gAnalysisOriginalEncryption is
        // left as the value from the first analysis.
        if (!isError(gJP2Result)) {
            final PointerByReference pAnalysis = new PointerByReference();
            final IntByReference pAnalysisSize = new IntByReference(0);
            final IntByReference pFileType = new IntByReference();
            final IntByReference pEncryption = new IntByReference(0);
            int res = gMediaLib.gsmd_io_analyze(gFileData.getValue(), gFileDataSize.getValue(), pAnalysis, pAnalysisSize, pEncryption, pFileType);
            if (isError(res)) {
                gAnalysis = "";
                gAnalysisEncryption = 0;
                gAnalysisFileType = 0;
            } else {
                final String analysis = pAnalysis.getValue().getString(0);
                gAnalysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                gAnalysisEncryption = pEncryption.getValue();
                gAnalysisFileType = pFileType.getValue();
                gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
            }
            final int fileType = isError(res) ? 1 : pFileType.getValue();
            if (fileType == 2) {
                gJP2Result = gMediaLib.gsmd_cge_open(gFileData.getValue(), gFileDataSize.getValue(), gCGE);
                gJP2At = 3;
                // The file count and file names are still queried when the container open failed.
                // In that case the count call is expected to fail, and the count falls back to 0.
                gCGEOpen = !isError(gJP2Result);
                final IntByReference pFileCount = new IntByReference();
                final int fileCount = isError(gMediaLib.gsmd_cge_get_file_count(gCGE.getValue(), pFileCount)) ? 0 : pFileCount.getValue();
                final PointerByReference pJP2Filename = new PointerByReference();
                for (int i = 0; i < fileCount; i++) {
                    final int resssss = gMediaLib.gsmd_cge_get_filename(gCGE.getValue(), i, pJP2Filename);
                    // A negative result while reading a name is kept only if no earlier error or
                    // code is stored. This keeps the first failure.
                    if (resssss >= 0) {
                        final String CGEJP2filename = pJP2Filename.getValue() == Pointer.NULL ? "" : pJP2Filename.getValue().getString(0);
                        final String ext = getFileExt(CGEJP2filename);
                        final String CGEJP2filenameNoExt = CGEJP2filename.substring(0, CGEJP2filename.length() - ext.length());
                        if (!CGEJP2filename.isEmpty()) {
                            int num = 0;
                            String sortfilename = CGEJP2filename;
                            // Duplicate names in the container get a numeric suffix before the
                            // extension so that both stay in gCGESort. The suffix uses "%4d",
                            // which pads with spaces. For example, a second "a.jp2" becomes "a_
                            // 1.jp2" and a third becomes "a_   2.jp2".
                            while (gCGESort.containsKey(sortfilename)) {
                                num++;
                                sortfilename = CGEJP2filenameNoExt + "_" + String.format("%4d", num) + ext;
                            }
                            gCGESort.put(sortfilename, i);
                        }
                        if (pJP2Filename.getValue() != Pointer.NULL) {
                            gMediaLib.gsmd_jp2_xml_close(pJP2Filename.getValue(), -1);
                        }
                    } else {
                        if (gJP2Result == 0) {
                            gJP2Result = resssss;
                        }
                    }
                }
                // The frame rate is worked out from the names collected in gCGESort. This must
                // happen before the loop below, which walks gCGESort, and before gCGESort is
                // cleared.
                gAuxvideoFramerate = determineFramerateFromAuxVideoJPGs();
                final IntByReference pFileDataSize = new IntByReference();
                final PointerByReference pFileData = new PointerByReference();
                final PointerByReference pFilename = new PointerByReference();
                final IntByReference pDecryptedSize = new IntByReference(0);
                final PointerByReference pFingerPrintName = new PointerByReference();
                final PointerByReference pFingerPrint = new PointerByReference();
                final PointerByReference pJP2 = new PointerByReference();
                pEncryption.setValue(0);
                // Video frames are grouped by their lower-case top folder name. Each group holds a
                // map from an increasing frame position to that frame's buffer. framePosition
                // counts across all folders, so the positions within one folder are ordered but
                // not contiguous.
                final TreeMap<String, TreeMap<Integer, GSMDFramePointerByReference>> mpegs = new TreeMap<String, TreeMap<Integer, GSMDFramePointerByReference>>(
                        new GSMDStringComparator());
                int framePosition = 1;
                for (final Map.Entry<String, Integer> entry : gCGESort.entrySet()) {
                    res = gMediaLib.gsmd_cge_file_open_ext(gCGE.getValue(), entry.getValue(), pFilename, pFileData, pFileDataSize, pEncryption);
                    gJP2At = 0;
                    // Result -2 from opening an entry skips that entry silently. Any other error
                    // adds an empty entry named after the outer file, so the failure still shows
                    // in the list.
                    if (res == -2) {
                        continue;
                    } else {
                        if (isError(res)) {
                            addJP2(-1, new JP2(Pointer.NULL, false, false, "", "", pFileData.getValue(), pFileDataSize.getValue(), f.getName(), "", 0, 0, 0));
                            continue;
                        }
                    }
                    // Leading "./" and then "/" are stripped, so the first path segment is the
                    // folder name. For example, "./video1/0001.jpg" gives folder "video1".
                    String jp2Filename = GSMDHString
                            .neverStartWith(GSMDHString.neverStartWith(pFilename.getValue() == Pointer.NULL ? "" : pFilename.getValue().getString(0), "./"),
                                    "/");
                    String jp2FilenameLo = jp2Filename.toLowerCase();
                    final int pos = jp2FilenameLo.indexOf("/");
                    String foldername = pos >= 0 ? GSMDHString.left(jp2FilenameLo, pos) : "";
                    // A .tar entry is passed to readTar. Processing then carries on, so the entry
                    // also reaches the checks below.
                    if (jp2FilenameLo.endsWith(".tar")) {
                        System.out.println("Read Swiss catch-cam tar");
                        readTar(jp2FilenameLo, pFileData, pFileDataSize);
                    }
                    // JPEG files under a folder whose name starts with "video" are kept as MJPEG
                    // frames, not as separate images. Their buffers are stored raw, with no
                    // analysis or decryption.
                    if (foldername.startsWith("video") && (jp2FilenameLo.endsWith(".jpg") || jp2FilenameLo.endsWith(".jpeg"))) {
                        gJP2Result = res;
                        gJP2At = 4;
                        final String jp2FilenameLoNoExt = jp2FilenameLo.endsWith(".jpg") ? GSMDHString.left(jp2FilenameLo, -4) : GSMDHString.left(
                                jp2FilenameLo, -5);
                        TreeMap<Integer, GSMDFramePointerByReference> frames = mpegs.get(foldername);
                        if (frames == null) {
                            frames = new TreeMap<Integer, GSMDFramePointerByReference>(new JGSMDIntegerComparator());
                        }
                        final GSMDFramePointerByReference pFrame = new GSMDFramePointerByReference(pFileData.getValue(), pFileDataSize.getValue(), gJP2Result,
                                gJP2At, framePosition);
                        frames.put(framePosition++, pFrame);
                        mpegs.put(foldername, frames);
                    } else {
                        // Non-frame entries are analysed before decryption so the original
                        // encryption can be recorded. Only .jp2, .mj2, .mj2.p7s and .sdi entries
                        // go on to be decrypted and opened. Other entries are analysed and then
                        // dropped.
                        pAnalysisSize.setValue(0);
                        final IntByReference pAnalysisEncryption = new IntByReference(0);
                        final IntByReference pAnalysisType = new IntByReference(0);
                        final int anres = gMediaLib.gsmd_io_analyze(pFileData.getValue(), pFileDataSize.getValue(), pAnalysis, pAnalysisSize, pAnalysisEncryption,
                                pAnalysisType);
                        String jp2Analysis;
                        int jp2AnalysisOriginalEncryption;
                        int jp2AnalysisEncryption;
                        int jp2AnalysisFileType;

                        if (isError(anres)) {
                            jp2Analysis = "";
                            jp2AnalysisOriginalEncryption = anres == -101 ? 2 : 0;
                            jp2AnalysisEncryption = jp2AnalysisOriginalEncryption;
                            jp2AnalysisFileType = 0;
                        } else {
                            final String analysis = pAnalysis.getValue().getString(0);
                            jp2Analysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                            jp2AnalysisOriginalEncryption = pAnalysisEncryption.getValue();
                            jp2AnalysisEncryption = jp2AnalysisOriginalEncryption;
                            jp2AnalysisFileType = pAnalysisType.getValue();
                            gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
                        }
                        if (jp2FilenameLo.endsWith(".jp2") || jp2FilenameLo.endsWith(".mj2") || jp2FilenameLo.endsWith(".mj2.p7s")
                                || jp2FilenameLo.endsWith(".sdi")) {
                            gJP2Result = gMediaLib.gsmd_crypto_smart_decrypt_all(gKeyList.getValue(), gKeyChain.getValue(), gPassword, pFileData.getValue(),
                                    pFileDataSize.getValue(), pDecryptedSize, pFingerPrintName, pFingerPrint);
                            gJP2At = pEncryption.getValue() == 1 ? 1 : 2;
                            if (isError(gJP2Result)) {
                                // Entries whose names start with "exit." are added at index 0 and
                                // not appended. This puts them first in the list, even when their
                                // decryption failed.
                                if (jp2FilenameLo.startsWith("exit.")) {
                                    addJP2(0, new JP2(Pointer.NULL, false, false, "", "", Pointer.NULL, 0, jp2Filename, jp2Analysis, jp2AnalysisOriginalEncryption,
                                            jp2AnalysisEncryption, jp2AnalysisFileType));
                                } else {
                                    addJP2(-1, new JP2(Pointer.NULL, false, false, "", "", Pointer.NULL, 0, jp2Filename, jp2Analysis,
                                            jp2AnalysisOriginalEncryption, jp2AnalysisEncryption, jp2AnalysisFileType));
                                }
                            } else {
                                pFileDataSize.setValue(pDecryptedSize.getValue());
                                pAnalysisSize.setValue(0);
                                pAnalysisEncryption.setValue(0);
                                pAnalysisType.setValue(0);
                                // Analysis is run again on the decrypted bytes. The encryption and
                                // type are updated only when it succeeds. The original encryption
                                // from before decryption is kept.
                                res = gMediaLib.gsmd_io_analyze(pFileData.getValue(), pFileDataSize.getValue(), pAnalysis, pAnalysisSize, pAnalysisEncryption,
                                        pAnalysisType);
                                if (!isError(res)) {
                                    final String analysis = pAnalysis.getValue().getString(0);
                                    jp2Analysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                                    jp2AnalysisEncryption = pAnalysisEncryption.getValue();
                                    jp2AnalysisFileType = pAnalysisType.getValue();
                                    gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
                                }
                                String fingerPrint;
                                String fingerPrintName;
                                if (pFingerPrint.getValue() == Pointer.NULL) {
                                    fingerPrint = "";
                                } else {
                                    fingerPrint = pFingerPrint.getValue().getString(0);
                                    gMediaLib.gsmd_jp2_xml_close(pFingerPrint.getValue(), -1);
                                }
                                if (pFingerPrintName.getValue() == Pointer.NULL) {
                                    fingerPrintName = "";
                                } else {
                                    fingerPrintName = pFingerPrintName.getValue().getString(0);
                                    gMediaLib.gsmd_jp2_xml_close(pFingerPrintName.getValue(), -1);
                                }
                                // This tests pFileType from the outer container analysis, not
                                // pAnalysisType for this entry. The outer type is 2 on this path.
                                if (!isError(res) && pFileType.getValue() != 0) {
                                    gJP2Result = gMediaLib.gsmd_jp2_open(pFileData.getValue(), pFileDataSize.getValue(), pJP2);
                                    gJP2At = 4;
                                    if (jp2FilenameLo.startsWith("exit.")) {
                                        addJP2(0, new JP2(pJP2.getValue(), false, !isError(gJP2Result), fingerPrint, fingerPrintName, pFileData.getValue(),
                                                pFileDataSize.getValue(), jp2Filename, jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption,
                                                jp2AnalysisFileType));
                                    } else {
                                        addJP2(-1, new JP2(pJP2.getValue(), false, !isError(gJP2Result), fingerPrint, fingerPrintName, pFileData.getValue(),
                                                pFileDataSize.getValue(), jp2Filename, jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption,
                                                jp2AnalysisFileType));
                                    }
                                }
                            }
                        }
                    }
                }
                // gCGESort is emptied after use. The next open therefore starts without names left
                // over from this container.
                gCGESort.clear();
                // process mpegs
                for (final String videoname : mpegs.keySet()) {
                    final TreeMap<Integer, GSMDFramePointerByReference> frames = mpegs.get(videoname);
                    final ArrayList<GSMDFramePointerByReference> lFrames = new ArrayList<GSMDFramePointerByReference>();
                    boolean isError;
                    if (frames != null) {
                        isError = false;
                        for (final GSMDFramePointerByReference frame : frames.values()) {
                            lFrames.add(frame);
                            if (isError(frame.getResult())) {
                                isError = true;
                            }
                        }
                        // Each video folder becomes one MJPEG entry. It is an error entry when any
                        // of its frames carried an error result. The entry takes the container's
                        // fingerprint and encryption, with file type 999.
                        addJP2(-1, new JP2(lFrames, false, !isError, gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, null, 0, videoname, "",
                                gAnalysisOriginalEncryption, gAnalysisEncryption, 999));
                    }
                }
            } else if (fileType == 3 || fileType == 4) {
                final PointerByReference pDCI = new PointerByReference();
                gJP2Result = gMediaLib.gsmd_dci_open(gFileData.getValue(), gFileDataSize.getValue(), pDCI);
                addJP2(-1, new JP2(pDCI.getValue(), true, !isError(gJP2Result), gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, Pointer.NULL, 0,
                        f.getName(), gAnalysis, gAnalysisOriginalEncryption, gAnalysisEncryption, gAnalysisFileType));
                gJP2At = 4;
            } else {
                final PointerByReference pJP2 = new PointerByReference();
                gJP2Result = gMediaLib.gsmd_jp2_open(gFileData.getValue(), gFileDataSize.getValue(), pJP2);
                addJP2(-1, new JP2(pJP2.getValue(), false, !isError(gJP2Result), gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, Pointer.NULL, 0,
                        f.getName(), gAnalysis, gAnalysisOriginalEncryption, gAnalysisEncryption, gAnalysisFileType));
                gJP2At = 4;
            }
        }
        final IntByReference pPageCount = new IntByReference(0);
        final IntByReference pDBTop = new IntByReference(0);
        boolean hasXML = false;
        final String linebreak = gIsWindows ? "\r\n" : "\n";
        // gXMLs is indexed by each entry's index. This relies on the indexes of gJP2s running from
        // 0 to size-1 after addJP2 has done its inserts.
        gXMLs = new String[gJP2s.size()];
        if (!isError(gJP2Result)) {
            for (final JP2 jp2 : gJP2s) {
                gXMLs[jp2.getIndex()] = "";
                String jp2xml = "";
                boolean hasjp2xml = false;
                if (jp2.isDCI()) {
                    if (!isError(gJP2Result)) {
                        final PointerByReference pXML = new PointerByReference();
                        final IntByReference pXMLSize = new IntByReference(0);
                        hasXML = true;
                        hasjp2xml = true;
                        if (gMediaLib.gsmd_dci_xml_open(jp2.getJP2(), pXML, pXMLSize) >= 0) {
                            // The library's size bounds the text. The string is cut to that size
                            // because the buffer may not end right after the XML.
                            String xml = pXMLSize.getValue() <= 0 ? "" : pXML.getValue().getString(0);
                            if (xml.length() > pXMLSize.getValue()) {
                                xml = xml.substring(0, pXMLSize.getValue());
                            }
                            // Everything up to and including the "<?xml ... ?>" declaration is
                            // dropped. One shared declaration is added around the combined XML
                            // below.
                            int pos = xml.indexOf("?>");
                            if (pos >= 0) {
                                xml = xml.substring(pos + 2);
                            }
                            while (xml.startsWith("\r") || xml.startsWith("\n")) {
                                xml = xml.substring(1);
                            }
                            // Line endings are normalised to the platform. On Windows "\n" becomes
                            // "\r\n", and the original "\r\n" pairs, which turn into "\r\r\n", are
                            // folded back.
                            if (gIsWindows) {
                                xml = xml.replaceAll("\n", "\r\n");
                                xml = xml.replaceAll("\r\r", "\r");
                            } else {
                                xml = xml.replaceAll("\r", "");
                            }
                            // Closing tags ("</") and self-closing ends ("/>") are hidden behind
                            // placeholders while "><" is split onto separate lines. They are then
                            // restored.
                            xml = xml.replaceAll("</", "%stsl;");
                            xml = xml.replaceAll("/>", "%slgt;");
                            xml = xml.replaceAll("><", ">" + linebreak + "<");
                            xml = xml.replaceAll("%stsl;", "</");
                            xml = xml.replaceAll("%slgt;", "/>");
                            xml = xml.replaceAll("<<", "<");
                            // Trailing bytes 255 and 218 left at the end of the buffer are trimmed
                            // off.
                            while (xml.endsWith(ASCII_255) || xml.endsWith(ASCII_218)) {
                                xml = xml.substring(0, xml.length() - 1);
                            }
                            // This uses a non-short-circuit "&". Both sides are evaluated, but the
                            // result is the same as with "&&". An unclosed MinDistance element is
                            // closed just before "</RadarSettings>".
                            if (xml.contains("<MinDistance") & !xml.contains("</MinDistance>")) {
                                xml = xml.replaceAll("</RadarSettings>", "</MinDistance>" + linebreak + "</RadarSettings>");
                            }
                            // For XML that starts mid-document, with closing tags whose openers
                            // are missing, the missing openers and a warning are added in front.
                            // This lets the fragment nest correctly.
                            if (xml.startsWith("<Image_Quality>") && xml.contains("</Combine>") && !xml.contains("<Combine>") && xml.contains("</Camera>")
                                    && !xml.contains("<Camera>") && xml.contains("</EnforcementConfiguration>") && !xml.contains("<EnforcementConfiguration>")
                                    && xml.contains("</SystemInfo") && !xml.contains("<SystemInfo>")) {
                                xml = "<SystemInfo>" + linebreak + "<SystemSummary>" + linebreak + "</SystemSummary>" + linebreak
                                        + "<EnforcementConfiguration>" + linebreak + "<Camera>" + linebreak + "<Combine>" + linebreak
                                        + "<Warning>Incomplete XML data! Data before this point has been automatically generated by OfflineViewer</Warning>"
                                        + linebreak + xml;
                            }
                            if (!jp2xml.isEmpty()) {
                                jp2xml += linebreak;
                            }
                            jp2xml += xml;
                            gMediaLib.gsmd_dci_xml_close(pXML.getValue(), pXMLSize.getValue());
                            pXMLSize.setValue(0);
                        }
                    }
                } else if (jp2.gIsMJPEG) {
                    // MJPEG entries add no XML. Only getFrames is called for them.
                    jp2.getFrames();
                } else {
                    int imageCount = 0;
                    int frameCount = 0;
                    final IntByReference pCount = new IntByReference(0);
                    //
                    // Frame analysis
                    //
                    if (gMediaLib.gsmd_jp2_get_frame_count(jp2.getJP2(), pCount) >= 0) {
                        frameCount = pCount.getValue();
                    }
                    // A non-zero "on top" flag maps to databar position -1 and zero maps to 1. The
                    // video-level position is stored at index -1.
                    if (gMediaLib.gsmd_jp2_is_video_databar_on_top(jp2.getJP2(), pDBTop) >= 0) {
                        final int dbpos = pDBTop.getValue() != 0 ? -1 : 1;
                        jp2.updateDatabarPosition(-1, dbpos);
                    }
                    //
                    // Image analysis
                    //
                    if (gMediaLib.gsmd_jp2_get_page_count(jp2.getJP2(), pPageCount) < 0) {
                        pPageCount.setValue(0);
                    }
                    // Files with no pages keep their images on page 0. Files with pages number
                    // them from 1, and image indexes keep counting across pages. For example,
                    // pages holding 2 and 3 images give indexes 0..1 and 2..4.
                    if (pPageCount.getValue() <= 0) {
                        if (gMediaLib.gsmd_jp2_get_image_count(jp2.getJP2(), 0, pCount) < 0) {
                            pCount.setValue(0);
                        }
                        imageCount = pCount.getValue();
                        if (gMediaLib.gsmd_jp2_is_page_databar_on_top(jp2.getJP2(), 0, pDBTop) >= 0) {
                            final int dbpos = pDBTop.getValue() != 0 ? -1 : 1;
                            for (int i = 0; i < imageCount; i++) {
                                jp2.updateDatabarPosition(i, dbpos);
                            }
                        }
                    } else {
                        for (int p = 1; p <= pPageCount.getValue(); p++) {
                            if (gMediaLib.gsmd_jp2_get_image_count(jp2.getJP2(), p, pCount) < 0) {
                                pCount.setValue(0);
                            }
                            if (gMediaLib.gsmd_jp2_is_page_databar_on_top(jp2.getJP2(), p, pDBTop) >= 0) {
                                final int dbpos = pDBTop.getValue() != 0 ? -1 : 1;
                                for (int i = 0; i < pCount.getValue(); i++) {
                                    jp2.updateDatabarPosition(imageCount + i, dbpos);
                                }
                            }
                            imageCount += pCount.getValue();
                        }
                    }

                    jp2.updateCount(imageCount, frameCount);

                    if (!isError(gJP2Result)) {
                        if (frameCount > 0) {
                            final IntByReference pWidth = new IntByReference(0);
                            final IntByReference pHeight = new IntByReference(0);
                            final IntByReference pPalette = new IntByReference(0);
                            final IntByReference pDuration = new IntByReference(0);
                            // A frame whose dimensions cannot be read gets duration 0. Listeners
                            // are told through notifyFrameFailed, and the loop goes on with the
                            // next frame.
                            for (int i = 0; i < frameCount; i++) {
                                final int framePos = i;
                                final int dimres = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2.getJP2(), i, 0, pWidth, pHeight, pPalette, pDuration);
                                if (dimres >= 0) {
                                    jp2.updateFramePosition(framePos, pDuration.getValue());
                                } else {
                                    jp2.updateFramePosition(framePos, 0);
                                    notifyFrameFailed(this, dimres, 4, jp2.getIndex(), 0, 0, 0, false, 0, 0);
                                }
                            }
                        }
                        final IntByReference pXMLCount = new IntByReference(0);
                        final PointerByReference pXML = new PointerByReference();
                        final IntByReference pXMLSize = new IntByReference(0);
                        hasXML = true;
                        hasjp2xml = true;
                        //
                        // Metadata analysis
                        //
                        for (int p = 0; p <= pPageCount.getValue(); p++) {
                            final int xmlCount = gMediaLib.gsmd_jp2_get_xml_count(jp2.getJP2(), p, pXMLCount) >= 0 ? pXMLCount.getValue() : 0;
                            for (int i = 0; i < xmlCount; i++) {
                                if (gMediaLib.gsmd_jp2_xml_open(jp2.getJP2(), p, i, pXML, pXMLSize) >= 0) {
                                    String xml = pXMLSize.getValue() <= 0 ? "" : pXML.getValue().getString(0);
                                    if (xml.length() > pXMLSize.getValue()) {
                                        xml = xml.substring(0, pXMLSize.getValue());
                                    }
                                    int pos = xml.indexOf("?>");
                                    if (pos >= 0) {
                                        xml = xml.substring(pos + 2);
                                    }
                                    while (xml.startsWith("\r") || xml.startsWith("\n")) {
                                        xml = xml.substring(1);
                                    }
                                    if (gIsWindows) {
                                        xml = xml.replaceAll("\n", "\r\n");
                                        xml = xml.replaceAll("\r\r", "\r");
                                    } else {
                                        xml = xml.replaceAll("\r", "");
                                    }
                                    // Unlike the DCI path, closing tags are not protected here.
                                    // "><" is split everywhere.
                                    xml = xml.replaceAll("><", ">" + linebreak + "<");
                                    xml = xml.replaceAll("<<", "<");
                                    while (xml.endsWith(ASCII_255) || xml.endsWith(ASCII_218)) {
                                        xml = xml.substring(0, xml.length() - 1);
                                    }
                                    if (xml.contains("<MinDistance") && !xml.contains("</MinDistance>")) {
                                        xml = xml.replaceAll("</RadarSettings>", "</MinDistance>" + linebreak + "</RadarSettings>");
                                    }
                                    if (xml.startsWith("<Image_Quality>") && xml.contains("</Combine>") && !xml.contains("<Combine>") && xml.contains("</Camera>")
                                            && !xml.contains("<Camera>") && xml.contains("</EnforcementConfiguration>") && !xml.contains("<EnforcementConfiguration>")
                                            && xml.contains("</SystemInfo") && !xml.contains("<SystemInfo>")) {
                                        xml = "<SystemInfo>" + linebreak + "<SystemSummary>" + linebreak + "</SystemSummary>" + linebreak
                                                + "<EnforcementConfiguration>" + linebreak + "<Camera>" + linebreak + "<Combine>" + linebreak
                                                + "<Warning>Incomplete XML data! Data before this point has been automatically generated by OfflineViewer</Warning>"
                                                + linebreak + xml;
                                    }
                                    if (!jp2xml.isEmpty()) {
                                        jp2xml += linebreak;
                                    }
                                    jp2xml += xml;
                                    gMediaLib.gsmd_jp2_xml_close(pXML.getValue(), pXMLSize.getValue());
                                    pXMLSize.setValue(0);
                                }
                            }
                        }
                    }
                }
                if (!gXML.isEmpty()) {
                    gXML += linebreak;
                }
                gXML += jp2xml;
                // Each entry's own XML is wrapped in a declaration and a DALLETIA root. The combined
                // gXML is wrapped once after the loop and is not wrapped per entry.
                if (hasjp2xml) {
                    jp2xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + linebreak + "<DALLETIA>" + linebreak + jp2xml + linebreak + "</DALLETIA>";
                }
                gXMLs[jp2.getIndex()] = jp2xml;
            }
        }
        if (hasXML) {
            gXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + linebreak + "<DALLETIA>" + linebreak + gXML + linebreak + "</DALLETIA>";
        }
        // A result of 0 or above is reported as success with code 0. A negative result that
        // isError does not count as an error is reported as a success carrying that code. All
        // other results are reported as failures.
        if (gJP2Result >= 0) {
            notifyOpen(null, 0, gJP2At);
        } else if (!isError(gJP2Result)) {
            notifyOpen(null, gJP2Result, gJP2At);
        } else {
            notifyFailed(null, gJP2Result, gJP2At);
        }
        return gJP2Result;
    }

    /**
     * Opens from a stream with databar position 1, so the position is forced, not the default.
     */
    public int open(final InputStream stream) {
        return open(stream, 1);
    }

    /**
     * Opens a media source from the given stream: the data is analysed and
     * decrypted, CGE containers are unpacked into their JP2 files and video
     * frames, and the XML metadata of all entries is collected into one document.
     */
    public int open(InputStream stream, int databarPosition) {
        int res;

        // Resets the state of any earlier open first. Without this, the XML, JP2 list and native
        // handles of the previous source would mix into this one.
        close();
        // Integer.MIN_VALUE is the sentinel for "no forced position". Any other value, including 0
        // or negatives, is taken as a forced databar position. Without a forced value, the
        // position falls back to 1.
        gForceDatabarPosition = (databarPosition != Integer.MIN_VALUE);
        if (gForceDatabarPosition) {
            gDatabarPosition = databarPosition;
        } else {
            gDatabarPosition = 1;
        }
        if (gMediaLib == null) {
            return -13;
        }
        // Opens one lookup-table set per index 0..4, which matches the five-element LUT arrays.
        // Changing the loop bound without resizing those arrays would overrun them.
        for (int s = 0; s <= 4; s++) {
            gMediaLib.gsmd_color_open_lookuptables(s, 0, gRedLUTs[s], gGreenLUTs[s], gBlueLUTs[s], gAlphaLUTs[s], gLUTSizes[s]);
        }
        gJP2Result = 0;
        gJP2At = 0;
        byte[] fileData;
        try {
            // The stream's available() count is taken as the whole data size, and one read fills
            // the buffer. A stream that reports less than its full length is therefore read only
            // partly.
            gStreamDataSize.setValue(stream.available());
            fileData = new byte[gStreamDataSize.getValue()];
            stream.read(fileData, 0, gStreamDataSize.getValue());
        } catch (IOException ex) {
            fileData = null;
            gJP2Result = -11;
        }
        if (!isError(gJP2Result)) {
            // The native buffer is sized to the stream size. When the read failed, fileData is
            // null and zero bytes are copied.
            gStreamData.setValue(new Memory(gStreamDataSize.getValue()));
            if (gStreamData.getValue() != null ) {
            gStreamData.getValue().write(0, fileData, 0, fileData == null ? 0 : fileData.length);
            }
        }
        if (!isError(gJP2Result)) {
            IntByReference pDecryptedSize = new IntByReference(0);
            PointerByReference pFingerPrintName = new PointerByReference();
            PointerByReference pFingerPrint = new PointerByReference();
            IntByReference pEncryption = new IntByReference(0);
            PointerByReference pAnalysis = new PointerByReference();
            IntByReference pAnalysisSize = new IntByReference(0);
            IntByReference pFileType = new IntByReference(0);

            // This first analysis runs before decryption, so it records the original encryption
            // state. An analysis result of -101 is mapped to encryption 2.
            int anres = gMediaLib.gsmd_io_analyze(gFileData.getValue(), gFileDataSize.getValue(), pAnalysis, pAnalysisSize, pEncryption, pFileType);

            if (isError(anres)) {
                gAnalysis = "";
                gAnalysisOriginalEncryption = anres == -101 ? 2 : 0;
                gAnalysisEncryption = gAnalysisOriginalEncryption;
                gAnalysisFileType = 0;
            } else {
                String analysis = pAnalysis.getValue().getString(0);
                gAnalysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                gAnalysisOriginalEncryption = pEncryption.getValue();
                gAnalysisEncryption = gAnalysisOriginalEncryption;
                gAnalysisFileType = pFileType.getValue();
                gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
            }

            // Decryption works on the native stream buffer. The decrypted length comes back in
            // pDecryptedSize and is stored as the file data size below.
            gJP2Result = gMediaLib.gsmd_crypto_smart_decrypt_all(gKeyList.getValue(), gKeyChain.getValue(),
                    gPassword, gStreamData.getValue(), gStreamDataSize.getValue(), pDecryptedSize, pFingerPrintName, pFingerPrint);
            // gJP2At records the stage reached: 1 or 2 here, depending on the encryption that was
            // reported.
            gJP2At = pEncryption.getValue() == 1 ? 1 : 2;
            if (!isError(gJP2Result)) {
                gFileDataSize.setValue(pDecryptedSize.getValue());
                // Each returned fingerprint string is copied into Java and then released through
                // the library. A null pointer leaves the field empty.
                if (pFingerPrint.getValue() == Pointer.NULL) {
                    gEvidenceContainerFingerPrint = "";
                } else {
                    gEvidenceContainerFingerPrint = pFingerPrint.getValue().getString(0);
                    gMediaLib.gsmd_jp2_xml_close(pFingerPrint.getValue(), -1);
                }
                if (pFingerPrintName.getValue() == Pointer.NULL) {
                    gEvidenceContainerFingerPrintName = "";
                } else {
                    gEvidenceContainerFingerPrintName = pFingerPrintName.getValue().getString(0);
                    gMediaLib.gsmd_jp2_xml_close(pFingerPrintName.getValue(), -1);
                }
            }
        }
        // Second analysis, on the decrypted data. Only the current encryption and file type are
        // replaced. gAnalysisOriginalEncryption keeps the value from before decryption.
        if (!isError(gJP2Result)) {
            PointerByReference pAnalysis = new PointerByReference();
            IntByReference pAnalysisSize = new IntByReference(0);
            IntByReference pFileType = new IntByReference();

            IntByReference pEncryption = new IntByReference(0);
            res = gMediaLib.gsmd_io_analyze(gFileData.getValue(), gFileDataSize.getValue(), pAnalysis, pAnalysisSize, pEncryption, pFileType);

            if (isError(res)) {
                gAnalysis = "";
                gAnalysisEncryption = 0;
                gAnalysisFileType = 0;
            } else {
                String analysis = pAnalysis.getValue().getString(0);
                gAnalysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                gAnalysisEncryption = pEncryption.getValue();
                gAnalysisFileType = pFileType.getValue();
                gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
            }

            // When the analysis fails, the type is treated as 1, so the data falls through to the
            // plain JP2 open at the end.
            int fileType;
            if (isError(res)) {
                fileType = 1;
            } else {
                fileType = pFileType.getValue();
            }
            // Type 2 is a container whose entries are listed, sorted and opened one by one. Types
            // 3 and 4 go to the DCI open, and anything else is opened as a single JP2.
            if (fileType == 2) {
                gJP2Result = gMediaLib.gsmd_cge_open(gStreamData.getValue(), gStreamDataSize.getValue(), gCGE);
                gJP2At = 3;
                gCGEOpen = !isError(gJP2Result);
                IntByReference pFileCount = new IntByReference();
                int fileCount;
                // When the file count cannot be read, the count is 0 and no entries are listed.
                if (isError(gMediaLib.gsmd_cge_get_file_count(gCGE.getValue(), pFileCount))) {
                    fileCount = 0;
                } else {
                    fileCount = pFileCount.getValue();
                }
                PointerByReference pJP2Filename = new PointerByReference();
                for (int i = 0; i < fileCount; i++) {

                    int resssss = gMediaLib.gsmd_cge_get_filename(gCGE.getValue(), i, pJP2Filename);

                    if (resssss >= 0) {
                        String CGEJP2filename = pJP2Filename.getValue() == Pointer.NULL ? "" : pJP2Filename.getValue().getString(0);

                        String ext = getFileExt(CGEJP2filename);
                        String CGEJP2filenameNoExt = CGEJP2filename.substring(0, CGEJP2filename.length() - ext.length());

                        // Entries with an empty name are never added to gCGESort, so they are
                        // never opened below.
                        if (!CGEJP2filename.isEmpty()) {
                            int num = 0;
                            String sortfilename = CGEJP2filename;
                            // Repeated names get a numbered suffix so that each entry keeps its
                            // own key. %4d pads with spaces: a second "a.jp2" becomes "a_
                            // 1.jp2", and a third becomes "a_   2.jp2".
                            while (gCGESort.containsKey(sortfilename)) {
                                num++;
                                sortfilename = CGEJP2filenameNoExt + "_" + String.format("%4d", num) + ext;
                            }
                            gCGESort.put(sortfilename, i);
                        }
                        if (pJP2Filename.getValue() != Pointer.NULL) {
                            gMediaLib.gsmd_jp2_xml_close(pJP2Filename.getValue(), -1);
                        }
                    } else if (gJP2Result == 0) {
                        gJP2Result = resssss;
                    }
                }
                
                IntByReference pFileDataSize = new IntByReference();
                PointerByReference pFileData = new PointerByReference();
                PointerByReference pFilename = new PointerByReference();
                IntByReference pDecryptedSize = new IntByReference(0);
                PointerByReference pFingerPrintName = new PointerByReference();
                PointerByReference pFingerPrint = new PointerByReference();
                PointerByReference pJP2 = new PointerByReference();
                IntByReference pAnalysisEncryption;
                IntByReference pAnalysisType;

                pEncryption.setValue(0);
                TreeMap<String, TreeMap<Integer, GSMDFramePointerByReference>> mpegs = new TreeMap<String, TreeMap<Integer, GSMDFramePointerByReference>>(new GSMDStringComparator());

                // Entries are opened in the order of gCGESort's values, not in their index order
                // inside the container.
                for (Integer i : gCGESort.values()) {
                    res = gMediaLib.gsmd_cge_file_open_ext(gCGE.getValue(), i, pFilename, pFileData, pFileDataSize, pEncryption);
                    gJP2At = 0;
                    // A result of -2 skips the entry without adding anything.
                    if (res == -2) {
                        // entry is skipped
                    } else if (isError(res)) {
                        // Any other failure still adds an empty placeholder entry, so the failure
                        // shows up in the list.
                        addJP2(-1, new JP2(Pointer.NULL, false, false, "", "", Pointer.NULL, 0, "", "", 0, 0, 0));
                    } else {
                        String jp2Filename = GSMDHString.neverStartWith(GSMDHString.neverStartWith(
                                pFilename.getValue() == Pointer.NULL ? "" : pFilename.getValue().getString(0), "./"), "/");
                        
                        // The folder is the lowercased first path segment, taken after any leading
                        // "./" or "/" is removed. A name without "/" has an empty folder.
                        String jp2FilenameLo = jp2Filename.toLowerCase();
                        int pos = jp2FilenameLo.indexOf("/");
                        String foldername ;
                        if (pos >= 0) {
                            foldername = GSMDHString.left(jp2FilenameLo, pos);
                        } else {
                            foldername = "";
                        }
                        // JPEG files inside a folder whose name starts with "video" are video
                        // frames. They are grouped per folder instead of being opened as images.
                        if (foldername.startsWith("video") && ( jp2FilenameLo.endsWith(".jpg") || jp2FilenameLo.endsWith(".jpeg"))) {
                            gJP2Result = res;
                            gJP2At = 4;
                            // The negative count strips the extension: 4 characters for ".jpg", 5
                            // for ".jpeg".
                            String jp2FilenameLoNoExt = jp2FilenameLo.endsWith(".jpg") ? GSMDHString.left(jp2FilenameLo, -4) : GSMDHString.left(jp2FilenameLo, -5);
                            
                            int poss = jp2FilenameLoNoExt.lastIndexOf("_");
                            int framePosition;
                            if (poss >= 0) {
                                  // Keeps the text after the last underscore as the frame
                                  // position. For "video1/clip_0040.jpg" this gives "0040", so the
                                  // position is 40. Text that is not numeric, or a missing
                                  // underscore, gives 0.
                                  String msStr = GSMDHString.right(jp2FilenameLoNoExt, -(poss + 1));
                                    System.out.printf("msStr: %s\n",msStr);
                                  framePosition = GSMDHString.toInteger(msStr, 0);
                            } else {
                                framePosition = 0;
                            }
                            // Frames are grouped per folder and keyed by position, so a video is
                            // built in position order, not in the order the entries were opened.
                            TreeMap<Integer, GSMDFramePointerByReference> frames = mpegs.get(foldername);
                            if (frames == null) {
                                frames = new TreeMap<Integer, GSMDFramePointerByReference>(new JGSMDIntegerComparator());
                            }
                            GSMDFramePointerByReference pFrame = new GSMDFramePointerByReference(pFileData.getValue(), pFileDataSize.getValue(), gJP2Result, gJP2At, framePosition);
                            // A second frame with the same position replaces the earlier one.
                            frames.put(framePosition, pFrame);
                            mpegs.put(foldername, frames);
                        } else {
                            pAnalysisSize.setValue(0);
                            pAnalysisEncryption = new IntByReference(0);
                            pAnalysisType = new IntByReference(0);
                            String jp2Analysis;
                            int jp2AnalysisOriginalEncryption;
                            int jp2AnalysisEncryption;
                            int jp2AnalysisFileType;

                            int anres = gMediaLib.gsmd_io_analyze(pFileData.getValue(), pFileDataSize.getValue(), pAnalysis, pAnalysisSize, pAnalysisEncryption, pAnalysisType);

                            if (isError(anres)) {
                                jp2Analysis = "";
                                jp2AnalysisOriginalEncryption = anres == -101 ? 2 : 0;
                                jp2AnalysisEncryption = jp2AnalysisOriginalEncryption;
                                jp2AnalysisFileType = 0;
                            } else {
                                String analysis = pAnalysis.getValue().getString(0);
                                jp2Analysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                                jp2AnalysisOriginalEncryption = pAnalysisEncryption.getValue();
                                jp2AnalysisEncryption = jp2AnalysisOriginalEncryption;
                                jp2AnalysisFileType = pAnalysisType.getValue();
                                gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
                            }

                            // Only .jp2, .mj2, .mj2.p7s and .sdi entries are decrypted and opened.
                            // Other non-video files add no entry.
                            if (jp2FilenameLo.endsWith(".jp2") || jp2FilenameLo.endsWith(".mj2") || jp2FilenameLo.endsWith(".mj2.p7s") || jp2FilenameLo.endsWith(".sdi")) {
                                gJP2Result = gMediaLib.gsmd_crypto_smart_decrypt_all(gKeyList.getValue(), gKeyChain.getValue(),
                                        gPassword, pFileData.getValue(), pFileDataSize.getValue(), pDecryptedSize, pFingerPrintName, pFingerPrint);
                                gJP2At = pEncryption.getValue() == 1 ? 1 : 2;
                               
                                
                                if (isError(gJP2Result)) {
                                    // Entries whose name starts with "exit." are added with index
                                    // 0. All other entries use -1.
                                    if (jp2FilenameLo.startsWith("exit.")) {
                                        addJP2(0, new JP2(Pointer.NULL, false, false, "", "", Pointer.NULL, 0, "",
                                                jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption, jp2AnalysisFileType));
                                    } else {
                                        addJP2(-1, new JP2(Pointer.NULL, false, false, "", "", Pointer.NULL, 0, "",
                                                jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption, jp2AnalysisFileType));
                                    }
                                } else {
                                    // From here on the entry size is the decrypted size, and the
                                    // entry is analysed again on that data.
                                    pFileDataSize.setValue(pDecryptedSize.getValue());
                                    pAnalysisSize.setValue(0);
                                    pAnalysisEncryption.setValue(0);
                                    pAnalysisType.setValue(0);

                                    res = gMediaLib.gsmd_io_analyze(pFileData.getValue(), pFileDataSize.getValue(), pAnalysis, pAnalysisSize, pAnalysisEncryption, pAnalysisType);

                                    if (!isError(res)) {
                                        String analysis = pAnalysis.getValue().getString(0);
                                        jp2Analysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                                        jp2AnalysisEncryption = pAnalysisEncryption.getValue();
                                        jp2AnalysisFileType = pAnalysisType.getValue();
                                        gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
                                    }

                                    // The per-entry fingerprint strings are copied and then
                                    // released in the same way as the container's.
                                    String fingerPrint;
                                    if (pFingerPrint.getValue() == Pointer.NULL) {
                                        fingerPrint = "";
                                    } else {
                                        fingerPrint = pFingerPrint.getValue().getString(0);
                                        gMediaLib.gsmd_jp2_xml_close(pFingerPrint.getValue(), -1);
                                    }
                                    String fingerPrintName;
                                    if (pFingerPrintName.getValue() == Pointer.NULL) {
                                        fingerPrintName = "";
                                    } else {
                                        fingerPrintName = pFingerPrintName.getValue().getString(0);
                                        gMediaLib.gsmd_jp2_xml_close(pFingerPrintName.getValue(), -1);
                                    }
                                    if (!isError(res) && pFileType.getValue() != 0) {
                                        gJP2Result = gMediaLib.gsmd_jp2_open(pFileData.getValue(), pFileDataSize.getValue(), pJP2);
                                        gJP2At = 4;

                                        if (jp2FilenameLo.startsWith("exit.")) {
                                            addJP2(0, new JP2(pJP2.getValue(), false, !isError(gJP2Result), fingerPrint, fingerPrintName,
                                                    pFileData.getValue(), pFileDataSize.getValue(), "", jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption, jp2AnalysisFileType));
                                        } else {
                                                addJP2(-1, new JP2(pJP2.getValue(), false, !isError(gJP2Result), fingerPrint, fingerPrintName,
                                                        pFileData.getValue(), pFileDataSize.getValue(), "", jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption, jp2AnalysisFileType));
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                // Emptied after use, so the next open starts with no sorted names.
                gCGESort.clear();

                for (String videoname : mpegs.keySet()) {
                    TreeMap<Integer, GSMDFramePointerByReference> frames = mpegs.get(videoname);

                    ArrayList<GSMDFramePointerByReference> lFrames = new ArrayList<GSMDFramePointerByReference>();
                    if (frames != null) {
                        // A video entry is flagged as failed when any one of its frames carries an
                        // error result.
                        boolean isError = false;
                        for (GSMDFramePointerByReference frame : frames.values()) {
                            lFrames.add(frame);
                            if (isError(frame.getResult())) {
                                isError = true;
                            }
                        }
                        // Video entries carry the container's fingerprint and encryption values,
                        // with file type 999 and the folder name as the video name.
                        addJP2(-1, new JP2(lFrames, false, !isError, gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, null, 0, videoname,
                                "", gAnalysisOriginalEncryption, gAnalysisEncryption, 999));
                    }

                }

            } else if (fileType == 3 || fileType == 4) {
                PointerByReference pDCI = new PointerByReference();
                gJP2Result = gMediaLib.gsmd_dci_open(gFileData.getValue(), gFileDataSize.getValue(), pDCI);
                addJP2(-1, new JP2(pDCI.getValue(), true, !isError(gJP2Result), gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, Pointer.NULL, 0, "", gAnalysis, gAnalysisOriginalEncryption, gAnalysisEncryption, gAnalysisFileType));
                gJP2At = 4;
            } else {
                PointerByReference pJP2 = new PointerByReference();
                gJP2Result = gMediaLib.gsmd_jp2_open(gStreamData.getValue(), gStreamDataSize.getValue(), pJP2);
                addJP2(-1, new JP2(pJP2.getValue(), false, !isError(gJP2Result), gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, Pointer.NULL, 0, "", gAnalysis, gAnalysisOriginalEncryption, gAnalysisEncryption, gAnalysisFileType));
                gJP2At = 4;
            }
        }
        IntByReference pPageCount = new IntByReference(0);
        boolean hasXML = false;
        String linebreak = gIsWindows ? "\r\n" : "\n";
        if (!isError(gJP2Result)) {
            for (JP2 jp2 : gJP2s) {
                // DCI entries have their XML collected once. The clean-up below matches the JP2
                // branch step for step.
                if (jp2.isDCI()) {
                    if (!isError(gJP2Result)) {
                        PointerByReference pXML = new PointerByReference();
                        IntByReference pXMLSize = new IntByReference(0);
                        hasXML = true;
                        if (gMediaLib.gsmd_dci_xml_open(jp2.getJP2(), pXML, pXMLSize) >= 0) {
                            String xml = pXMLSize.getValue() <= 0 ? "" : pXML.getValue().getString(0);
                            // The text is read up to a terminating zero, so it is cut to the
                            // reported size to drop any bytes past the end.
                            if (xml.length() > pXMLSize.getValue()) {
                                xml = xml.substring(0, pXMLSize.getValue());
                            }
                            int pos;
                            // Removes the XML declaration. A single declaration is added around
                            // the combined document at the end.
                            pos = xml.indexOf("?>");
                            if (pos >= 0) {
                                xml = xml.substring(pos + 2);
                            }
                            while (xml.startsWith("\r") || xml.startsWith("\n")) {
                                xml = xml.substring(1);
                            }
                            if (gIsWindows) {
                                // Converts LF to CRLF, then collapses the "\r\r" that existing
                                // CRLF pairs turn into. For example, "\r\n" becomes "\r\r\n",
                                // which becomes "\r\n" again.
                                xml = xml.replaceAll("\n", "\r\n");
                                xml = xml.replaceAll("\r\r", "\r");
                            } else {
                                xml = xml.replaceAll("\r", "");
                            }

                            // Puts each adjacent tag on its own line. A doubled "<" is then
                            // reduced to one.
                            xml = xml.replaceAll("><", ">" + linebreak + "<");
                            xml = xml.replaceAll("<<", "<");

                            // Trailing characters with codes 255 and 218 are removed, so the XML
                            // ends at its last real character.
                            while (xml.endsWith(ASCII_255) || xml.endsWith(ASCII_218)) {
                                xml = xml.substring(0, xml.length() - 1);
                            }
                            // An opened MinDistance element that is never closed gets its closing
                            // tag before </RadarSettings>.
                            if ((xml.contains("<MinDistance") & !xml.contains("</MinDistance>"))) {
                                xml = xml.replaceAll("</RadarSettings>", "</MinDistance>" + linebreak + "</RadarSettings>");
                            }
                            // A fragment that starts mid-document, with closing tags whose opening
                            // tags are missing, gets the missing opening tags prepended. A warning
                            // element is added so the XML stays well nested.
                            if (xml.startsWith("<Image_Quality>") && xml.contains("</Combine>")
                                    && !xml.contains("<Combine>") && xml.contains("</Camera>")
                                    && !xml.contains("<Camera>") && xml.contains("</EnforcementConfiguration>")
                                    && !xml.contains("<EnforcementConfiguration>") && xml.contains("</SystemInfo")
                                    && !xml.contains("<SystemInfo>")) {
                                xml = "<SystemInfo>"
                                        + linebreak + "<SystemSummary>" + linebreak + "</SystemSummary>"
                                        + linebreak + "<EnforcementConfiguration>" + linebreak + "<Camera>"
                                        + linebreak + "<Combine>" + linebreak
                                        + "<Warning>Incomplete XML data! Data before this point has been automatically generated by OfflineViewer</Warning>"
                                        + linebreak + xml;
                            }
                            // Separate XML fragments are joined with a line break.
                            if (!gXML.isEmpty()) {
                                gXML = gXML + linebreak;
                            }
                            gXML = gXML + xml;

                            // The native XML is released after copying, and the size is reset
                            // before the next use.
                            gMediaLib.gsmd_dci_xml_close(pXML.getValue(), pXMLSize.getValue());
                            pXMLSize.setValue(0);
                        }
                    }
                } else if (jp2.gIsMJPEG) {
                    // nothing to collect for MJPEG sources
                } else {
                    int imageCount = 0;
                    int frameCount = 0;

                    IntByReference pCount = new IntByReference(0);
                    if (gMediaLib.gsmd_jp2_get_frame_count(jp2.getJP2(), pCount) >= 0) {
                        frameCount = pCount.getValue();
                    }

                    if (gMediaLib.gsmd_jp2_get_page_count(jp2.getJP2(), pPageCount) < 0) {
                        pPageCount.setValue(0);
                    }
                    // Without pages, the image count of page 0 is used. With pages, the counts of
                    // pages 1..N are summed, and a failed count adds 0.
                    if (pPageCount.getValue() <= 0) {
                        if (gMediaLib.gsmd_jp2_get_image_count(jp2.getJP2(), 0, pCount) < 0) {
                            pCount.setValue(0);
                        }
                        imageCount = pCount.getValue();
                    } else {
                        for (int p = 1; p <= pPageCount.getValue(); p++) {
                            if (gMediaLib.gsmd_jp2_get_image_count(jp2.getJP2(), p, pCount) < 0) {
                                pCount.setValue(0);
                            }
                            imageCount = imageCount + pCount.getValue();
                        }
                    }
                    jp2.updateCount(imageCount, frameCount);

                    if (!isError(gJP2Result)) {
                        if (frameCount > 0) {
                            IntByReference pWidth = new IntByReference(0);
                            IntByReference pHeight = new IntByReference(0);
                            IntByReference pPalette = new IntByReference(0);
                            IntByReference pDuration = new IntByReference(0);
                            // Each frame's duration is stored by its index. A frame whose
                            // dimensions cannot be read gets duration 0.
                            for (int i = 0; i < frameCount; i++) {
                                int framePos = i;
                                int result = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2.getJP2(), i, 0, pWidth, pHeight, pPalette, pDuration);
                                if (result >= 0) {
                                    jp2.updateFramePosition(framePos, pDuration.getValue());
                                } else {
                                    jp2.updateFramePosition(framePos, 0);
                                }
                                
                            }
                        }

                        IntByReference pXMLCount = new IntByReference(0);
                        PointerByReference pXML = new PointerByReference();
                        IntByReference pXMLSize = new IntByReference(0);
                        hasXML = true;
                        // The page loop includes both 0 and the page count, so XML at document
                        // level and on every page is collected. With no pages, only page 0 is
                        // read.
                        for (int p = 0; p <= pPageCount.getValue(); p++) {
                            int xmlCount;
                            if (gMediaLib.gsmd_jp2_get_xml_count(jp2.getJP2(), p, pXMLCount) >= 0) {
                                xmlCount = pXMLCount.getValue();
                            } else {
                                xmlCount = 0;
                            }
                            for (int i = 0; i < xmlCount; i++) {
                                if (gMediaLib.gsmd_jp2_xml_open(jp2.getJP2(), p, i, pXML, pXMLSize) >= 0) {
                                    String xml = pXMLSize.getValue() <= 0 ? "" : pXML.getValue().getString(0);
                                    if (xml.length() > pXMLSize.getValue()) {
                                        xml = xml.substring(0, pXMLSize.getValue());
                                    }
                                    int pos;
                                    pos = xml.indexOf("?>");
                                    if (pos >= 0) {
                                        xml = xml.substring(pos + 2);
                                    }
                                    while (xml.startsWith("\r") || xml.startsWith("\n")) {
                                        xml = xml.substring(1);
                                    }
                                    if (gIsWindows) {
                                        xml = xml.replaceAll("\n", "\r\n");
                                        xml = xml.replaceAll("\r\r", "\r");
                                    } else {
                                        xml = xml.replaceAll("\r", "");
                                    }

                                    xml = xml.replaceAll("><", ">" + linebreak + "<");
                                    xml = xml.replaceAll("<<", "<");

                                    while (xml.endsWith(ASCII_255) || xml.endsWith(ASCII_218)) {
                                        xml = xml.substring(0, xml.length() - 1);
                                    }
                                    if ((xml.contains("<MinDistance") & !xml.contains("</MinDistance>"))) {
                                        xml = xml.replaceAll("</RadarSettings>", "</MinDistance>" + linebreak + "</RadarSettings>");
                                    }

                                    if (xml.startsWith("<Image_Quality>") && xml.contains("</Combine>")
                                            && !xml.contains("<Combine>") && xml.contains("</Camera>")
                                            && !xml.contains("<Camera>") && xml.contains("</EnforcementConfiguration>")
                                            && !xml.contains("<EnforcementConfiguration>") && xml.contains("</SystemInfo")
                                            && !xml.contains("<SystemInfo>")) {
                                        xml = "<SystemInfo>"
                                                + linebreak + "<SystemSummary>" + linebreak + "</SystemSummary>"
                                                + linebreak + "<EnforcementConfiguration>" + linebreak + "<Camera>"
                                                + linebreak + "<Combine>" + linebreak
                                                + "<Warning>Incomplete XML data! Data before this point has been automatically generated by OfflineViewer</Warning>"
                                                + linebreak + xml;
                                    }
                                    if (!gXML.isEmpty()) {
                                        gXML = gXML + linebreak;
                                    }
                                    gXML = gXML + xml;

                                    gMediaLib.gsmd_jp2_xml_close(pXML.getValue(), pXMLSize.getValue());
                                    pXMLSize.setValue(0);
                                }
                            }
                        }

                    }
                }
            }
        }
        // Wraps all fragments in one declaration and one root element, so the result is a single
        // XML document.
        if (hasXML) {
            gXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + linebreak + "<DALLETIA>" + linebreak + gXML + linebreak + "</DALLETIA>";
        }

        // Non-negative results are reported as opened with code 0. Negative results that are not
        // errors are reported as opened with their code, and errors as failed.
        if (gJP2Result >= 0) {
            notifyOpen(null, 0, gJP2At);
        } else if (!isError(gJP2Result)) {
            notifyOpen(null, gJP2Result, gJP2At);
        } else {
            notifyFailed(null, gJP2Result, gJP2At);
        }

        return gJP2Result;
    }

  public int reopen(int databarPosition) // re-applies the databar position to the already opened source
  {
    final boolean JP2Open = (gJP2s.size() > 0 && gJP2s.get(0).isOpen()) || gCGEOpen;
    // Integer.MIN_VALUE means "no forced position", and it falls back to position 1 unforced.
    final boolean reForceDatabarPosition = databarPosition != Integer.MIN_VALUE;
    final int reDatabarPosition = reForceDatabarPosition ? databarPosition : 1;

    // Nothing is re-rendered unless a container is open and the position or the forced flag really
    // changes; otherwise -13 is returned.
    if (JP2Open && (gDatabarPosition != reDatabarPosition || gForceDatabarPosition != reForceDatabarPosition))
    {
      gForceDatabarPosition = reForceDatabarPosition;
      gDatabarPosition = reDatabarPosition;
      // Rendering is stopped before the tile cache and failure set are cleared, so no writer fills
      // a tile built for the old databar position.
      stopRendering();
      clearTiles();
      gFailures.clear();
      gHasErrors = false;
      // The stored open result is replayed, so listeners see the same outcome as the first open:
      // success as 0, a non-error warning code as is, and an error as a failure.
      if (gJP2Result >= 0)
      {
        notifyOpen(null, 0, gJP2At);
      }
      else if (!isError(gJP2Result))
      {
        notifyOpen(null, gJP2Result, gJP2At);
      }
      else
      {
        notifyFailed(null, gJP2Result, gJP2At);
      }
      return gJP2Result;
    }
    else
    {
      return -13;
    }
  }

  public boolean isOpen()
  {
    if (gCGEOpen)
    {
      return true;
    }
    final JP2 jp2 = gJP2s.size() > 0 ? gJP2s.get(0) : null;
    return jp2 == null ? false : jp2.isOpen();
  }

  public boolean isRendering()
  {
    return gRendering;
  }

  public boolean hasTilesQueued()
  {
    return gRenderQueue.size() > 0;
  }

  public String getFingerPrint()
  {
    if (isOpen())
    {
      // When the evidence container is unsigned, the first JP2's own fingerprint is used instead
      // of the container's.
      if (gEvidenceContainerNotSigned)
      {
        return gJP2s.get(0).getFingerPrint();
      }
      else
      {
        return gEvidenceContainerFingerPrint;
      }
    }
    else
    {
      return "";
    }
  }

  public String getFingerPrintName()
  {
    if (isOpen())
    {
      if (gEvidenceContainerNotSigned)
      {
        return gJP2s.get(0).getFingerPrintName();
      }
      else
      {
        return gEvidenceContainerFingerPrintName;
      }
    }
    else
    {
      return "";
    }
  }

  public String getFingerPrint(final int index) // index is the absolute entity index (to JP2 images and MJPEG hybrid movies)
  {
    final Point JP2Index = getJP2Index(index);
    return (JP2Index.x >= 0 && JP2Index.x < gJP2s.size() ? gJP2s.get(JP2Index.x).getFingerPrint() : "");
  }

  public String getFingerPrintName(final int index) // index is the absolute entity index (to JP2 images and MJPEG hybrid movies)
  {
    final Point JP2Index = getJP2Index(index);
    return (JP2Index.x >= 0 && JP2Index.x < gJP2s.size() ? gJP2s.get(JP2Index.x).getFingerPrintName() : "");
  }

  public String getXML() // will return a full valid XML document with all entity's XMLs
  {
    return getXML(new int[0]); // passing empty indexes will return everything
  }

  public String getXML(final int[] indexes) // will return a full valid XML document with all entity's XMLs whose index position is found in indexes
  {
    if (!isOpen())
    {
      return "";
    }
    else if (indexes == null || indexes.length == 0)
    {
      return gXML;
    }
    else
    {
      String resultXML = "";
      boolean hasXML = false;
      final String linebreak = gIsWindows ? "\r\n" : "\n";
      final String headerPre = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + linebreak + "<DALLETIA>" + linebreak;
      final String headerPost = linebreak + "</DALLETIA>";

      for (final int index : indexes)
      {
        // Out-of-range indexes are skipped silently, and if none match, the result is an empty
        // string, not an empty document.
        if (index >= 0 && index < gXMLs.length)
        {
          if (!resultXML.isEmpty())
          {
            resultXML += linebreak;
          }

          // Each stored XML is assumed to start with exactly headerPre and end with headerPost for
          // the current platform's line break; its body is cut out and the bodies are joined under
          // one header. If a stored document is shorter than the two headers together, substring
          // throws.
          resultXML += gXMLs[index].substring(headerPre.length(), gXMLs[index].length() - headerPost.length());
          hasXML = true;
        }
      }

      if (hasXML)
      {
        resultXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + linebreak + "<DALLETIA>" + linebreak + resultXML + linebreak + "</DALLETIA>";
      }

      return resultXML;
    }
  }

  private boolean isTonemapParamsEmpty(final byte[] value)
  {
    for (final byte v : value)
    {
      if (v != 0)
      {
        return false;
      }
    }

    return true;
  }

  private boolean loadTonemapParameters(final JP2 jp2, final int index)
  {
    if (index >= 0 && index < gTonemapParameters.length)
    {
      final byte params[] = gTonemapParameters[index];
      // An all-zero parameter row counts as "no tonemap parameters", and the local pointer is
      // cleared the same way as for an out-of-range index.
      if (params != null && !isTonemapParamsEmpty(params))
      {
        try
        {
          // Native memory is held on the JP2 so it stays reachable while the writer's pointer
          // refers to it; on any failure the pointer is reset to NULL and false is returned.
          jp2.setWriterLocalTonemapParameters(new Memory(params.length));
          jp2.getWriterLocalTonemapParameters().write(0, params, 0, params.length);
          jp2.getWriterTonemapParameters().setValue(jp2.getWriterLocalTonemapParameters());
          return true;
        }
        catch (Exception ex)
        {
          jp2.setWriterLocalTonemapParameters(Pointer.NULL);
        }
      }
      else
      {
        jp2.setWriterLocalTonemapParameters(Pointer.NULL);
      }
    }
    else
    {
      jp2.setWriterLocalTonemapParameters(Pointer.NULL);
    }

    return false;
  }

  public int getTotalImageCount()
  {
    if (!isOpen())
    {
      return 0;
    }

    int result = 0;
    for (final JP2 jp2 : gJP2s)
    {
      result += jp2.getImageCount();
    }

    return result;
  }

  public int getCatchcamImageCount()
  {
    return gCatchcamImageCount;
  }

  public int getImageCount(final int JP2Index)
  {
    if (!isOpen())
    {
      return 0;
    }

    final JP2 jp2 = (JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : null);
    return jp2 == null ? 0 : jp2.getImageCount();
  }

  public int getImageStart(final int JP2Index)
  {
    if (!isOpen())
    {
      return 0;
    }

    int result = 0;
    for (int i = 0, to = Math.min(JP2Index, gJP2s.size()); i < to; ++i)
    {
      final JP2 jp2 = gJP2s.get(i);
      result += jp2.getImageCount();
    }

    return result;
  }

  public int[] getImageStarts()
  {
    if (!isOpen())
    {
      return new int[0];
    }

    final ArrayList<Integer> positions = new ArrayList<>();
    int offset = 0;
    for (final JP2 jp2 : gJP2s)
    {
      // Only containers that hold frames add a start, and only their images advance the offset, so
      // image-only containers do not shift later starts.
      if (jp2.getFrameCount() > 0)
      {
        // Starts are returned in the negative entity form, -(offset + 1). With image counts {4, 0
        // frames skipped, 3} and both containers holding frames this gives {-1, -5}.
        positions.add(-(offset + 1));
        offset += jp2.getImageCount();
      }
    }

    final int[] result = new int[positions.size()];
    int index = 0;
    for (final int position : positions)
    {
      result[index] = position;
      ++index;
    }

    return result;
  }

  public int getVideoCount()
  {
    if (!isOpen())
    {
      return 0;
    }

    int result = 0;
    for (final JP2 jp2 : gJP2s)
    {
      if (jp2.getFrameCount() > 0)
      {
        ++result;
      }
    }

    return result;
  }

  public int getTotalFrameCount()
  {
    if (!isOpen())
    {
      return 0;
    }

    int result = 0;
    for (final JP2 jp2 : gJP2s)
    {
      result += jp2.getFrameCount();
    }

    return result;
  }

  public int getFrameCount(final int JP2Index)
  {
    if (!isOpen())
    {
      return 0;
    }

    final JP2 jp2 = (JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : null);
    return jp2 == null ? 0 : jp2.getFrameCount();
  }

  public int[] getFrameCounts()
  {
    if (!isOpen())
    {
      return new int[0];
    }

    final int[] result = new int[gJP2s.size()];
    for (int i = 0; i < result.length; ++i)
    {
      final JP2 jp2 = gJP2s.get(i);
      result[i] = jp2.getFrameCount();
    }

    return result;
  }

  public int getVideoStart(final int JP2Index)
  {
    if (!isOpen())
    {
      return 0;
    }

    int result = 0;
    for (int i = 0, to = Math.min(JP2Index, gJP2s.size()); i < to; ++i)
    {
      final JP2 jp2 = gJP2s.get(i);
      result += jp2.getFrameCount();
    }

    return result;
  }

  public int[] getVideoStarts()
  {
    if (!isOpen())
    {
      return new int[0];
    }

    final ArrayList<Integer> positions = new ArrayList<>();
    int offset = 0;
    for (final JP2 jp2 : gJP2s)
    {
      if (jp2.getFrameCount() > 0)
      {
        // Same encoding as the image starts, but offsets are summed frame counts; with frame
        // counts {10, 0, 5} this yields {-1, -11}.
        positions.add(-(offset + 1));
        offset += jp2.getFrameCount();
      }
    }

    final int[] result = new int[positions.size()];
    int index = 0;
    for (final int position : positions)
    {
      result[index] = position;
      ++index;
    }

    return result;
  }

  public int getNrOfJP2sWithXML()
  {
    int nrOfXmls = 0;
    for (final String xml : gXMLs)
    {
      if (xml.length() > 0)
      {
        ++nrOfXmls;
      }
    }

    return nrOfXmls;
  }

  public Point getJP2Index(final int value)
  {
    int JP2Index = 0;
    int index, cnt, lastCount = 0;

    // Integer.MIN_VALUE is passed through as "no index" in both coordinates, so range checks on x
    // fail and lookups fall back to empty results.
    if (value == Integer.MIN_VALUE)
    {
      return new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }
    else if (value >= 0)
    {
      index = value;

      for (final JP2 jp2 : gJP2s)
      {
        cnt = jp2.getImageCount();
        // Containers with no images are skipped but still counted, so x stays the container's
        // position in the list.
        if (cnt <= 0)
        {
          ++JP2Index;
        }
        else if (getCatchcamImageCount() > 0)
        {
          return new Point(0, index);
        }
        else if (index < cnt)
        {
          return new Point(JP2Index, index);
        }
        else
        {
          ++JP2Index;
          index -= cnt;
          lastCount = cnt;
        }
      }

      // Past the end, the result points at the last container with an index beyond its count. With
      // counts {3, 2} and value 7 this gives (1, 4), not a null or a failure, so callers must
      // bounds-check y themselves.
      return new Point(JP2Index - 1, index + lastCount);
    }
    else
    {
      // Negative values address frames: -1 is frame 0, -2 is frame 1. The returned y keeps that
      // encoding, so an absolute -5 that lands as frame 1 of the second movie comes back as (1,
      // -2).
      index = -(value + 1);

      for (final JP2 jp2 : gJP2s)
      {
        cnt = jp2.getFrameCount();
        if (cnt <= 0)
        {
          ++JP2Index;
        }
        else if (index < cnt)
        {
          return new Point(JP2Index, -(index + 1));
        }
        else
        {
          ++JP2Index;
          index -= cnt;
          lastCount = cnt;
        }
      }

      // Same overflow rule for frames: the index is rebased onto the last container and stays in
      // the -(n + 1) form.
      return new Point(JP2Index - 1, -(index + lastCount + 1));
    }
  }

  private JP2 getJP2(final int JP2Index)
  {
    return (JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : null);
  }

  public int getRenderedFrameCount(final int JP2Index, final int discardLevel, final int shiftLevel, final boolean tonemap)
  {
    int count = 0;

    for (int i = 0; i < getFrameCount(JP2Index); ++i)
    {
      final GSMDImageID ID = new GSMDImageID(JP2Index, -(i + 1), discardLevel, shiftLevel, tonemap);
      final GSMDTiledImage image = gImages.get(ID);
      // A missing image is treated as not rendered and is skipped, not counted. Counting stops at
      // the first incomplete frame, so only a leading run of complete frames counts.
      if (image == null)
      {
        gImages.remove(ID);
      }
      else if (image.isComplete())
      {
        ++count;
      }
      else
      {
        break;
      }
    }

    final JP2 jp2 = getJP2(JP2Index);
    final int jp2RenderedFrameCount = (jp2 == null ? 0 : jp2.getRenderedFrameCount());

    // The larger of the cached count and the container's own rendered count is reported.
    return Math.max(count, jp2RenderedFrameCount);
  }

  public int getFramePosition(final int JP2Index, final int index)
  {
    // Accepts both encodings: a negative frame index -(n + 1) is turned back into n.
    final int i = (index < 0 ? Math.abs(index) - 1 : index);
    final JP2 jp2 = getJP2(JP2Index);
    return jp2 == null ? 0 : jp2.getFramePosition(i);
  }

  public int[][] getFramePositions()
  {
    if (!isOpen())
    {
      return new int[0][];
    }

    final int[][] result = new int[gJP2s.size()][];
    for (int i = 0; i < result.length; ++i)
    {
      final JP2 jp2 = gJP2s.get(i);
      result[i] = new int[jp2.getFrameCount()];
      for (int j = 0; j < jp2.getFrameCount(); ++j)
      {
        result[i][j] = jp2.getFramePosition(j);
      }
    }

    return result;
  }

  public boolean hasDimensions(final int index, final int discardLevel)
  {
    final Point JP2Index = getJP2Index(index);
    return hasDimensions(JP2Index.x, JP2Index.y, discardLevel);
  }

  private boolean hasDimensions(final int JP2Index, final int index, final int discardLevel)
  {
    final boolean JP2Open = (JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index).isOpen() : false);

    if (!JP2Open)
    {
      return false;
    }

    final GSMDImageID ID = new GSMDImageID(JP2Index, index, discardLevel, 0, false);
    final GSMDTiledImage image = gImages.get(ID);

    return image != null;
  }

  public Dimension getDimensions(final int index, final int discardLevel)
  {
    final Point JP2Index = getJP2Index(index);
    return getDimensions(JP2Index.x, JP2Index.y, discardLevel);
  }

  public Dimension getHighResDimensions(final int discardLevel)
  {
    Dimension result = gHighResDimensions.get(discardLevel);
    if (result == null)
    {
      int maxSize = 0, maxWidth = 0, maxHeight = 0, maxDBHeight = 0;
      // Only the first ten absolute indexes are probed. The winner is the largest area without the
      // databar, and width, full height and databar height are cached per discard level.
      for (int index = 0; index < 10; ++index)
      {
        final Point JP2Index = getJP2Index(index);
        final Dimension dims = getDimensions(JP2Index.x, JP2Index.y, discardLevel);
        final int dbHeight = getDatabarHeight(JP2Index.x, JP2Index.y, discardLevel);
        final int size = dims.width * (dims.height - dbHeight);
        if (size > maxSize)
        {
          maxWidth = dims.width;
          maxHeight = dims.height;
          maxDBHeight = dbHeight;
          maxSize = size;
        }
      }
      result = new Dimension(maxWidth, maxHeight);
      gHighResDimensions.put(discardLevel, result);
      gHighResDatabarHeights.put(discardLevel, maxDBHeight);
    }
    return result;
  }

  public int getHighResDatabarHeight(final int discardLevel)
  {
    getHighResDimensions(discardLevel); // fill
    // The call above guarantees an entry for this discard level, so the unboxing here does not
    // meet null.
    return gHighResDatabarHeights.get(discardLevel);
  }

  private Dimension getDimensions(final int JP2Index, final int index, final int discardLevel)
  {
    // A new empty JP2 stands in for an out-of-range index, so isOpen is false and zero dimensions
    // are returned without a null check.
    final JP2 jp2 = (JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : new JP2());
    final boolean JP2Open = jp2.isOpen();
    final Pointer jp2Pointer = jp2.getJP2();
    final boolean isDCI = jp2.isDCI();

    if (!JP2Open)
    {
      return new Dimension(0, 0);
    }

    int result;
    final GSMDImageID ID = new GSMDImageID(JP2Index, index, discardLevel, 0, false);
    final GSMDTiledImage image = gImages.get(ID);

    if (image != null)
    {
      return new Dimension(image.getImageWidth(), image.getImageHeight());
    }
    else if (jp2.isMJPEG())
    {
      final GSMDFramePointerByReference[] mpegFrames = (jp2.isMJPEG() ? jp2.getFrames() : new GSMDFramePointerByReference[0]);
      final GSMDFramePointerByReference mpegFrame;
      if (index < 0)
      {
        int absIndex = Math.abs(index) - 1;
        mpegFrame = (absIndex >= 0 && absIndex < mpegFrames.length ? mpegFrames[absIndex] : null);
      }
      else
      {
        // A non-negative index has no MJPEG frame, so it falls through to the null image and
        // yields 0x0.
        mpegFrame = null;
      }
      final BufferedImage mpegFrameImage = loadBufferedImage(mpegFrame);
      if (mpegFrameImage == null)
      {
        return new Dimension(0, 0);
      }

      final IntByReference pWidth = new IntByReference(0);
      final IntByReference pHeight = new IntByReference(0);
      result = getFrameDimensions(mpegFrameImage, discardLevel, pWidth, pHeight);
      final Dimension resultDims = isError(result) ? new Dimension(0, 0) : new Dimension(pWidth.getValue(), pHeight.getValue());

      if (gMediaLib == null || result < 0)
      {
        // A failed lookup is still cached as a zero-sized image, so later calls return 0x0 from
        // the cache instead of retrying the library.
        gImages.put(ID, new GSMDTiledImage(JP2Index, index, discardLevel, 0, false, 0, 0, gTileWidth, gTileHeight));
        result = result < 0 ? result : 0;
        // Only codes in these ranges are reported as errors. They come back as Dimension(code, 5),
        // with the code in width and 5 as the error marker in height, and gHasErrors is set. Other
        // negative codes give a plain 0x0.
        if ((result < -10 && result > -719133000) || result <= -719134600 && result > -719134604 || result < -719134620)
        {
          gHasErrors = true;
          return new Dimension(result, 5);
        }
        else
        {
          return new Dimension(0, 0);
        }
      }

      gImages.put(ID, new GSMDTiledImage(JP2Index, index, discardLevel, 0, false, resultDims.width, resultDims.height, gTileWidth, gTileHeight));

      return resultDims;
    }
    else
    {
      // prepare
      final IntByReference pLeft = new IntByReference(0);
      final IntByReference pTop = new IntByReference(0);
      final IntByReference pWidth = new IntByReference(0);
      final IntByReference pHeight = new IntByReference(0);
      final IntByReference pPalette = new IntByReference(0);
      final IntByReference pAlpha = new IntByReference(0);
      final IntByReference pDuration = new IntByReference(0);
      final IntByReference pPageIndex = new IntByReference(0);
      final IntByReference pIndex = new IntByReference(0);
      final IntByReference pIsFrame = new IntByReference(0);
      final DoubleByReference pScaleX = new DoubleByReference(0.0);
      final DoubleByReference pScaleY = new DoubleByReference(0.0);
      final PointerByReference pIProperty = new PointerByReference(Pointer.NULL);

      // get frame / image indices
      result = getIndices(jp2Pointer, isDCI, index, pPageIndex, pIndex, pIsFrame);
      if (result < 0)
      {
        // Same error classification as below, but nothing is cached, because the indices could not
        // be resolved.
        if ((result < -10 && result > -719133000) || result <= -719134600 && result > -719134604 || result < -719134620)
        {
          gHasErrors = true;
          return new Dimension(result, 5);
        }
        else
        {
          return new Dimension(0, 0);
        }
      }

      // For still images the writer's duration is reset. For frames the placement, scale and
      // property outputs are reset, so values left over from the other kind of entry are not
      // reused.
      if (pIsFrame.getValue() == 0)
      {
        result = getImageDimensions(jp2Pointer, isDCI, pPageIndex.getValue(), pIndex.getValue(), discardLevel, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProperty);
        jp2.getWriterDuration().setValue(0);
      }
      else
      {
        result = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2Pointer, pIndex.getValue(), discardLevel, pWidth, pHeight, pPalette, pDuration);
        jp2.getWriterLeft().setValue(0);
        jp2.getWriterTop().setValue(0);
        jp2.getWriterScaleX().setValue(0.0);
        jp2.getWriterScaleY().setValue(0.0);
        jp2.getWriterIProperty().setValue(Pointer.NULL);
      }

      if (gMediaLib == null || result < 0)
      {
        gImages.put(ID, new GSMDTiledImage(JP2Index, index, discardLevel, 0, false, 0, 0, gTileWidth, gTileHeight));
        result = result < 0 ? result : 0;
        if ((result < -10 && result > -719133000) || result <= -719134600 && result > -719134604 || result < -719134620)
        {
          gHasErrors = true;
          return new Dimension(result, 5);
        }
        else
        {
          return new Dimension(0, 0);
        }
      }

      final Dimension dim = new Dimension(pWidth.getValue(), pHeight.getValue());
      // Dimensions are cached under shift level 0 without tonemap, the same key that hasDimensions
      // looks up.
      gImages.put(ID, new GSMDTiledImage(JP2Index, index, discardLevel, 0, false, dim.width, dim.height, gTileWidth, gTileHeight));

      return dim;
    }
  }

  public boolean hasErrors()
  {
    return gHasErrors;
  }

  public int saveAs(File f, final int index, final int discardLevel, final int shiftLevel, final boolean tonemap)
  {
    final Point JP2Index = getJP2Index(index);
    return saveAs(f, JP2Index.x, JP2Index.y, discardLevel, shiftLevel, tonemap);
  }
    
    private int saveAs(File f, int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap){
        if(gMediaLib == null){
            return -13;
        }
        
        // An out-of-range JP2Index yields an empty JP2 whose isOpen check fails below, but the
        // getID call on the next line indexes the list directly and throws for such an index
        // before that check is reached.
        JP2 jp2 = (JP2Index >= 0 && JP2Index < gJP2s.size()) ? gJP2s.get(JP2Index) : new JP2();
        boolean JP2Open = jp2.isOpen();
        Pointer jp2Pointer = jp2.getJP2();
        boolean isDCI = jp2.isDCI();
        boolean isMPEG = jp2.isMJPEG();
        gJP2s.get(JP2Index).getID();
        
        // The databar height is scaled back up by 2^discardLevel and then divided by 4, which
        // gives its height at discard level 2, the level the analysis decodes request; for example
        // 32 rows at discard 1 become 64, then 16.
        double pw2disc = GSMDHMath.pow(2.0, discardLevel);
        double pw2tdisc = GSMDHMath.pow(2.0, 2.0);
        int absDatabarHeight = (int)(getDatabarHeight(JP2Index, index, discardLevel) * pw2disc);
        int imageDatabarHeight = (int)(absDatabarHeight / pw2tdisc);
        
        if(!JP2Open){
            return -13;
        }
        
        String filename = getAbsolutePath(f);
        String loname = filename.toLowerCase();
        int res = -1;
        if(isMPEG){
            if(loname.endsWith(".jpg")){
                if(index >= 0){
                    res = -3;
                } else {
                    GSMDFramePointerByReference[] frames = jp2.getFrames();
                    // For MJPEG sources only negative indices name frames: -1 selects frame 0, -2
                    // frame 1 and so on; zero and positive indices are rejected with -3.
                    int absIndex = Math.abs(index) - 1;
                    if(absIndex >= 0 && absIndex < frames.length){
                        GSMDFramePointerByReference frame = frames[absIndex];
                        BufferedImage image = loadBufferedImage(frame);
                        // Only the MJPEG branch honours the ".jpg" extension; any other name
                        // leaves res at -1 for these sources.
                        BufferedImage resizedImage = resizeImage(image, discardLevel);
                        File jpf = new File(filename);
                        try {
                            ImageIO.write(resizedImage, "jpg", jpf);
                            res = 0;
                        } catch (IOException ex) {
                            res = -14;
                        }
                    } else {
                        res = -3;
                    }
                }
            }
        } else {
            if(loname.endsWith(".jpg")){
                PointerByReference pImage12Data = new PointerByReference();
                IntByReference pImage12DataSize = new IntByReference(0);
                PointerByReference pImage8Data = new PointerByReference();
                IntByReference pImage8DataSize = new IntByReference(0);
                PointerByReference pJPEGData = new PointerByReference();
                IntByReference pJPEGDataSize = new IntByReference(0);
                IntByReference pLeft = new IntByReference(0);
                IntByReference pTop = new IntByReference(0);
                IntByReference pWidth = new IntByReference(0);
                IntByReference pHeight = new IntByReference(0);
                IntByReference pPalette = new IntByReference(0);
                IntByReference pAlpha = new IntByReference(0);
                IntByReference pDuration = new IntByReference(0);
                IntByReference pPageIndex = new IntByReference(0);
                IntByReference pIndex = new IntByReference(0);
                IntByReference pIsFrame = new IntByReference(0);
                DoubleByReference pScaleX = new DoubleByReference(0.0);
                DoubleByReference pScaleY = new DoubleByReference(0.0);
                PointerByReference pIProperty = new PointerByReference(Pointer.NULL);
                // The combined index is split into a page and an index, and pIsFrame tells whether
                // it refers to a still image or to a frame, which decides the decode call used.
                res = getIndices(jp2Pointer, isDCI, index, pPageIndex, pIndex, pIsFrame);
                if(res >= 0){
                    if(pIsFrame.getValue() == 0){
                        res = imageOpen(jp2Pointer, isDCI, pPageIndex.getValue(), pIndex.getValue(), discardLevel, null, 0, pImage12Data, pImage12DataSize, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProperty, gThreads);
                    } else {
                        res = gMediaLib.gsmd_jp2_frame_open(jp2Pointer, pIndex.getValue(), discardLevel, null, 0, pImage12Data, pImage12DataSize, pWidth, pHeight, pPalette, pDuration, gThreads);
                    }
                }
                if(!isError(res)){
                    int dbh = getDatabarHeight(JP2Index, index, discardLevel);
                    // Palette 0 is treated as black and white and palette 2 as YCbCr 4:2:2; every
                    // other value takes the RGB paths.
                    boolean isBW = (pPalette.getValue() == 0);
                    boolean isYCbCr = (pPalette.getValue() == 2);
                    PointerByReference pImageData = new PointerByReference();
                    IntByReference pImageDataSize = new IntByReference(0);
                    PointerByReference pRGBImageData = new PointerByReference();
                    IntByReference pRGBImageDataSize = new IntByReference(0);
                    IntByReference pImageLeft = new IntByReference(0);
                    IntByReference pImageTop = new IntByReference(0);
                    IntByReference pImageWidth = new IntByReference(0);
                    IntByReference pImageHeight = new IntByReference(0);
                    IntByReference pImageDuration = new IntByReference(0);
                    IntByReference pImagePalette = new IntByReference(0);
                    IntByReference pImageAlpha = new IntByReference(0);
                    DoubleByReference pImageScaleX = new DoubleByReference(1.0);
                    DoubleByReference pImageScaleY = new DoubleByReference(1.0);
                    PointerByReference pImageIProp = new PointerByReference();
                    int imageRes = Integer.MIN_VALUE;
                    Pointer hueLUT = jp2.getWriterNormalizeHueLut();
                    Pointer saturationLUT = jp2.getWriterNormalizeSaturationLut();
                    Pointer luminosityLUT = jp2.getWriterNormalizeLuminosityLut();
                    Pointer alphaLUT = jp2.getWriterNormalizeAlphaLut();
                    if(isNormalized()){
                        // Cached normalize tables belong to the image index they were built for;
                        // when the requested index differs they are freed and rebuilt, so a cache
                        // hit only happens when saving the same index twice in a row.
                        if((hueLUT != Pointer.NULL || saturationLUT != Pointer.NULL || luminosityLUT != Pointer.NULL || alphaLUT != Pointer.NULL) && jp2.getWriterNormalizeIndex() != index){
                            jp2.freeNormalizeLuts();
                            hueLUT = saturationLUT = luminosityLUT = alphaLUT = Pointer.NULL;
                        }
                        if(hueLUT == Pointer.NULL || saturationLUT == Pointer.NULL || luminosityLUT == Pointer.NULL || alphaLUT == Pointer.NULL){
                            PointerByReference pHueHisto = new PointerByReference();
                            PointerByReference pSaturationHisto = new PointerByReference();
                            PointerByReference pLuminosityHisto = new PointerByReference();
                            PointerByReference pAlphaHisto = new PointerByReference();
                            IntByReference pHistoSize = new IntByReference(0);
                            PointerByReference pRGBData = new PointerByReference();
                            IntByReference pRGBDataSize = new IntByReference(0);
                            if(pIsFrame.getValue() == 0){
                                // Histograms and tonemap statistics are taken from a separate,
                                // coarser decode chosen for analysis, not from the full-resolution
                                // image being saved, so the tables come out the same whatever
                                // discard level the caller asked for.
                                int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
                                // The reuse flag passed here is 1 only when pImageData already
                                // holds a buffer; on this first analysis decode the size is still
                                // zero, so a fresh buffer is allocated.
                                imageRes = imageOpen(jp2Pointer, isDCI, pPageIndex.getValue(), pIndex.getValue(), discard, null, (pImageDataSize.getValue() > 0) ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
                            } else {
                                int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
                                imageRes = gMediaLib.gsmd_jp2_frame_open(jp2Pointer, pIndex.getValue(), discard, null, (pImageDataSize.getValue() > 0) ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
                            }
                            if(!isError(imageRes) && isYCbCr){
                                // YCbCr data must be turned into RGB first because the HSL
                                // conversion below accepts RGB input only.
                                res = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 2, 0, pRGBData, pRGBDataSize);
                            }
                            if(!isError(imageRes)){
                                PointerByReference pHSLData = new PointerByReference();
                                IntByReference pHSLDataSize = new IntByReference(0);
                                int hslRes = -1;
                                if(isYCbCr){
                                    hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                                } else {
                                    hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                                }
                                if(!isError(hslRes)){
                                    hslRes = gMediaLib.gsmd_color_hsl_open_histograms(pHSLData.getValue(), pHSLDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, pHueHisto, pSaturationHisto, pLuminosityHisto, pAlphaHisto, pHistoSize);
                                }
                                // The HSL buffer is released whenever one was allocated, even if
                                // building the histograms failed.
                                if(pHSLDataSize.getValue() > 0){
                                    gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
                                }
                                if(!isError(hslRes)){
                                    // Only the luminosity histogram is clipped with the low and
                                    // high percentages; the defaults of -1 and 999 lie outside 0
                                    // to 100.
                                    hslRes = gMediaLib.gsmd_color_hsl_histogram_discard(pLuminosityHisto.getValue(), pHistoSize.getValue(), gNormalizeLowPct, gNormalizeHighPct);
                                }
                                PointerByReference pHueLUT = new PointerByReference();
                                PointerByReference pSaturationLUT = new PointerByReference();
                                PointerByReference pLuminosityLUT = new PointerByReference();
                                PointerByReference pAlphaLUT = new PointerByReference();
                                IntByReference pLUTSize = new IntByReference();
                                if(!isError(hslRes)){
                                    hslRes = gMediaLib.gsmd_color_hsl_open_lookuptables_normalize(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue(), pHueLUT, pSaturationLUT, pLuminosityLUT, pAlphaLUT, pLUTSize);
                                }
                                if(pHistoSize.getValue() > 0){
                                    gMediaLib.gsmd_color_hsl_close_histograms(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue());
                                }
                                if(!isError(hslRes)){
                                    hueLUT = pHueLUT.getValue();
                                    saturationLUT = pSaturationLUT.getValue();
                                    luminosityLUT = pLuminosityLUT.getValue();
                                    alphaLUT = pAlphaLUT.getValue();
                                    // The new tables are handed to the JP2, which owns and later
                                    // frees them, keyed by this index for reuse on the next save.
                                    jp2.setWriterNormalizeLuts(hueLUT, saturationLUT, luminosityLUT, alphaLUT, pLUTSize.getValue());
                                    jp2.setWriterNormalizeIndex(index);
                                }
                            }
                            if(pRGBDataSize.getValue() > 0){
                                gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);
                            }
                        }
                    }
                    PointerByReference pRGBData = new PointerByReference();
                    IntByReference pRGBDataSize = new IntByReference(0);
                    if(isNormalized()){
                        PointerByReference pHSLData = new PointerByReference();
                        IntByReference pHSLDataSize = new IntByReference(0);
                        if(isYCbCr){
                            // The full-resolution image goes through the same path as the analysis
                            // image: YCbCr to RGB, then to HSL, then the lookup.
                            res = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 2, 0, pRGBData, pRGBDataSize);
                        }
                        if(!isError(res)){
                            if(isYCbCr){
                                res = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                            } else {
                                res = gMediaLib.gsmd_color_rgb_to_hsl(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                            }
                        }
                        if(!isError(res)){
                            res = gMediaLib.gsmd_color_hsl_lookup(pHSLData.getValue(), pHSLDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), hueLUT, saturationLUT, luminosityLUT, alphaLUT, dbh, Pointer.NULL, Pointer.NULL, Pointer.NULL, Pointer.NULL);
                        }
                        if(!isError(res)){
                            // The reuse flag is 1 when an RGB buffer already exists from the YCbCr
                            // step, so the normalized result is written back into it.
                            res = gMediaLib.gsmd_color_hsl_to_rgb(pHSLData.getValue(), pHSLDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 1, (pRGBDataSize.getValue() > 0) ? 1 : 0, pRGBData, pRGBDataSize);
                        }
                        if(pHSLDataSize.getValue() > 0){
                            gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
                        }
                    }
                    if(!isError(res)){
                        if(tonemap){
                            Pointer parameters = jp2.getWriterTonemapParameters().getValue();
                            if(parameters != Pointer.NULL && jp2.getWriterTonemapIndex() != index){
                                jp2.freeTonemapParameters();
                                parameters = Pointer.NULL;
                            }
                            if(parameters == Pointer.NULL){
                                // Integer.MIN_VALUE is the marker that no analysis decode has run
                                // yet; when normalization already decoded the analysis image, that
                                // buffer is reused here instead of being decoded a second time.
                                if(imageRes == Integer.MIN_VALUE){
                                    if(pIsFrame.getValue() == 0){
                                        int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
                                        imageRes = imageOpen(jp2Pointer, isDCI, pPageIndex.getValue(), pIndex.getValue(), discard, null, (pImageDataSize.getValue() > 0) ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
                                    } else {
                                        int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
                                        imageRes = gMediaLib.gsmd_jp2_frame_open(jp2Pointer, pIndex.getValue(), discard, null, (pImageDataSize.getValue() > 0) ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
                                    }
                                }
                                int RGBRes;
                                if(imageRes >= 0){
                                    if(isYCbCr){
                                        RGBRes = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 0, 0, pRGBImageData, pRGBImageDataSize);
                                        // For YCbCr input only the RGB conversion is needed from
                                        // here on, so the analysis buffer is released straight
                                        // away and pRGBImageData becomes the one that must be
                                        // freed below.
                                        objectClose(isDCI, pImageData.getValue(), pImageDataSize.getValue());
                                    } else {
                                        RGBRes = imageRes;
                                    }
                                } else {
                                    RGBRes = imageRes;
                                }
                                if(RGBRes >= 0){
                                    // Stored tonemap parameters take priority; the parameters are
                                    // computed from the analysis image only when loading them
                                    // fails.
                                    if(loadTonemapParameters(jp2, index)){
                                        parameters = jp2.getWriterTonemapParameters().getValue();
                                        jp2.setWriterTonemapIndex(index);
                                    } else {
                                        if(isBW){
                                            if(gMediaLib.gsmd_color_tonemap_bw_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0){
                                                parameters = jp2.getWriterTonemapParameters().getValue();
                                                jp2.setWriterTonemapIndex(index);
                                            } else {
                                                parameters = Pointer.NULL;
                                            }
                                        } else if(isYCbCr) {
                                            if(gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0){
                                                parameters = jp2.getWriterTonemapParameters().getValue();
                                                jp2.setWriterTonemapIndex(index);
                                            } else {
                                                parameters = Pointer.NULL;
                                            }
                                        } else {
                                            if(gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0){
                                                parameters = jp2.getWriterTonemapParameters().getValue();
                                                jp2.setWriterTonemapIndex(index);
                                            } else {
                                                parameters = Pointer.NULL;
                                            }
                                        }
                                    }
                                } else {
                                    parameters = Pointer.NULL;
                                }
                            }
                            // Exactly one of the two analysis buffers is still held at this point:
                            // the RGB copy for YCbCr input, or the decoded image for the other
                            // palettes.
                            if(pRGBImageDataSize.getValue() > 0){
                                gMediaLib.gsmd_color_image_close(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), 1);
                            } else {
                                objectClose(isDCI, pImageData.getValue(), pImageDataSize.getValue());
                            }
                            if(isNormalized()){
                                // With normalization the RGB buffer holds the normalized pixels,
                                // so tonemapping reads from it rather than from the decoded 12-bit
                                // image.
                                if(!isError(res)){
                                    res = gMediaLib.gsmd_color_rgb_tonemap(pRGBData.getValue(), pRGBDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), dbh, 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize, parameters);
                                }
                            } else {
                                if(isBW){
                                    res = gMediaLib.gsmd_color_bw_tonemap(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), dbh, 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize, parameters);
                                } else if(isYCbCr){
                                    res = gMediaLib.gsmd_color_ycbcr422_to_rgb_tonemap(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), dbh, 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize, parameters);
                                } else {
                                    res = gMediaLib.gsmd_color_rgb_tonemap(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), dbh, 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize, parameters);
                                }
                            }
                        } else {
                            // Without tonemapping, the lookup tables selected by shiftLevel are
                            // used instead, so any analysis image decoded for normalization is no
                            // longer needed and is released here.
                            if(pImageDataSize.getValue() > 0){
                                objectClose(isDCI, pImageData.getValue(), pImageDataSize.getValue());
                            }
                            if(isNormalized()){
                                // Index 0 of each lookup table array is passed as a second table
                                // set next to the shiftLevel entry, so shiftLevel must lie between
                                // 0 and 4 to stay inside the five-entry arrays.
                                res = gMediaLib.gsmd_color_rgb_lookup(pRGBData.getValue(), pRGBDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), gRedLUTs[shiftLevel].getValue(), gGreenLUTs[shiftLevel].getValue(), gBlueLUTs[shiftLevel].getValue(), gAlphaLUTs[shiftLevel].getValue(), dbh, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize);
                            } else {
                                if(isBW){
                                    res = gMediaLib.gsmd_color_bw_lookup(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), gRedLUTs[shiftLevel].getValue(), gAlphaLUTs[shiftLevel].getValue(), dbh, gRedLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize);
                                } else if(isYCbCr){
                                    res = gMediaLib.gsmd_color_ycbcr422_to_rgb_lookup(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), gRedLUTs[shiftLevel].getValue(), gGreenLUTs[shiftLevel].getValue(), gBlueLUTs[shiftLevel].getValue(), gAlphaLUTs[shiftLevel].getValue(), dbh, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize);
                                } else {
                                    res = gMediaLib.gsmd_color_rgb_lookup(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), gRedLUTs[shiftLevel].getValue(), gGreenLUTs[shiftLevel].getValue(), gBlueLUTs[shiftLevel].getValue(), gAlphaLUTs[shiftLevel].getValue(), dbh, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize);
                                }
                            }
                        }
                    }
                    if(pRGBDataSize.getValue() != 0){
                        gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);
                    }
                }
                // The 12-bit buffer is freed before the JPEG encode on the success path to lower
                // peak memory; the later check frees it on every other path, and resetting the
                // size to zero stops a double close.
                if(!isError(res)){
                    if(pImage12DataSize.getValue() > 0){
                        objectClose(isDCI, pImage12Data.getValue(), pImage12DataSize.getValue());
                        pImage12DataSize.setValue(0);
                    }
                    // The 8-bit result is encoded at JPEG quality 75.
                    res = gMediaLib.gsmd_jpg_open(pImage8Data.getValue(), pImage8DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 75, pJPEGData, pJPEGDataSize);
                } else if(res == -1){
                    int channelCount = gMediaLib.gsmd_color_get_444_channel_count(pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 0);
                    if(channelCount >= 3){
                        res = gMediaLib.gsmd_jpg_open(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 75, pJPEGData, pJPEGDataSize);
                    }
                }
                if(pImage12DataSize.getValue() > 0){
                    objectClose(isDCI, pImage12Data.getValue(), pImage12DataSize.getValue());
                    pImage12DataSize.setValue(0);
                }
                if(pImage8DataSize.getValue() > 0){
                    gMediaLib.gsmd_color_image_close(pImage8Data.getValue(), pImage8DataSize.getValue(), 0);
                    pImage8DataSize.setValue(0);
                }
                if(!isError(res)){
                    res = gMediaLib.gsmd_io_file_save(filename, pJPEGData.getValue(), pJPEGDataSize.getValue());
                }
                if(pJPEGDataSize.getValue() > 0){
                    gMediaLib.gsmd_jpg_close(pJPEGData.getValue(), pJPEGDataSize.getValue());
                    pJPEGDataSize.setValue(0);
                }
            } else if(loname.endsWith(".jp2") || loname.endsWith(".mj2")){
                // .jp2 and .mj2 names write out the stream data held by this source as they are,
                // whatever JP2Index, index or discard level were given.
                res = gMediaLib.gsmd_io_file_save(filename, gStreamData.getValue(), gStreamDataSize.getValue());
            }
        }
        // retry at the next discard level
        if(res == -16){
            res = saveAs(f, JP2Index, index, discardLevel+1, shiftLevel, tonemap);
        }
        return res;
    }
    
	/**
	 * Closes the GSMDSource object.
	 * As a result, no more tiles or images of this object can be obtained.
	 */
	public void close(){
        gAnalysis = "";
        // gMinJP2ID is moved up to the current generator value, so IDs handed out before this
        // close are below the minimum. gJP2IDGen itself is not reset.
        gMinJP2ID = gJP2IDGen;
		notifyClose(null);
		stopRendering();
		// The JP2 list is copied and the shared collections are cleared before each JP2 is closed,
		// so the loop does not iterate a list that the close calls may touch.
		ArrayList<JP2> tmpJP2s = new ArrayList<JP2>(); 
		tmpJP2s.addAll(gJP2s);
		gJP2s.clear();
		gJP2Map.clear();
		for (JP2 jp2: tmpJP2s){
			jp2.close();
		}
		// The handle is cleared and the flag is reset before the native close, so a repeated close
		// does not free it twice.
		if (gCGEOpen) {
			gCGEOpen = false;
			Pointer ptr = gCGE.getValue();
			gCGE.setValue(Pointer.NULL);
			gMediaLib.gsmd_cge_close(ptr);
		}
		clearTiles();
		gFailures.clear();
		gEvidenceContainerFingerPrintName = "";
		gEvidenceContainerFingerPrint     = "";
		gXML                              = "";
		gHasErrors                        = false;
		// Stream data is only detached here and not released through the library.
		gStreamData.setValue(Pointer.NULL);
		gStreamDataSize.setValue(0);
		gOverrideDatabarPositions.clear();
		// File data is only released when the size is positive. The pointer and size are cleared
		// before the native call.
		if (gFileDataSize.getValue() > 0){
            Pointer  ptr     = gFileData.getValue();
            int      ptrSize = gFileDataSize.getValue();
            gFileData.setValue(Pointer.NULL);
            gFileDataSize.setValue(0);
			gMediaLib.gsmd_io_file_close(ptr, ptrSize);
		}
		// There are five lookup-table slots, one for each entry in the arrays, indexed 0 to 4.
		// Each slot is reset before its native tables are released, and a slot with size 0 is
		// never passed to the native close.
		for (int s = 0; s <= 4; s ++){
            Pointer ptrRed   = gRedLUTs[s].getValue();
            Pointer ptrGreen = gGreenLUTs[s].getValue();
            Pointer ptrBlue  = gBlueLUTs[s].getValue();
            Pointer ptrAlpha = gAlphaLUTs[s].getValue();
            int     ptrSize  = gLUTSizes[s].getValue();
            gRedLUTs[s].setValue(Pointer.NULL);
            gGreenLUTs[s].setValue(Pointer.NULL);
            gBlueLUTs[s].setValue(Pointer.NULL);
            gAlphaLUTs[s].setValue(Pointer.NULL);
            gLUTSizes[s].setValue(0);
            if (ptrSize > 0){
				gMediaLib.gsmd_color_close_lookuptables(ptrRed, ptrGreen, ptrBlue, ptrAlpha, ptrSize);
	            gLUTSizes[s].setValue(0);
            }
		}
	}
	
	/**
	 * Returns the number of evenly sized tiles of a certain discard level.
	 * Tiles are evenly sized and have a set width and height. Tile sizes are not dependent on discard level.
	 * The number of tiles does vary depending on the image size, which is influenced by the discard level.
	 * @param index the index of the image.
	 * @param discardLevel is the level at which the tiles are discarded.
	 * @return the number of tiles horizontally.
	 */
	public int getTileCountX(int index, int discardLevel){
		// Partial tiles at the right edge count as one whole tile. For example, a width of 1300
		// with 640-pixel tiles gives 3.
		return (int)Math.ceil(getDimensions(index, discardLevel).getWidth() / gTileWidth);
	}
	
	/**
	 * Returns the number of evenly sized tiles of a certain discard level.
	 * Tiles are evenly sized and have a set width and height. Tile sizes are not dependent on discard level.
	 * The number of tiles does vary depending on the image size, which is influenced by the discard level.
	 * @param index the index of the image.
	 * @param discardLevel is the level at which the tiles are discarded.
	 * @return the number of tiles vertically.
	 */
	public int getTileCountY(int index, int discardLevel){
		return (int)Math.ceil(getDimensions(index, discardLevel).getHeight() / gTileHeight);
	}
	
	/**
	 * Converts 2D pixel coordinates to tile index values.
	 * @param X is the x coordinate of the pixel.
	 * @param Y is the y coordinate of the pixel.
	 * @return the point with its x and y referring to tile index values. 
	 */
	public Point getTileIndex(int X, int Y){
		// This uses integer division, so negative coordinates round toward zero rather than down.
		return new Point(X / gTileWidth, Y / gTileHeight);
	}
	
	/**
	 * Gets the tile of the given image.
	 * If the tile is not available yet, null is returned and the tile is queued for rendering.
	 * @param index is the index of the image.
	 * @param discardLevel is the level at which the location are valid. Valid locations can be obtained from getTileCountX, getTileCountY and getTileIndex.
	 * @param shiftLevel is the AND level at which the pixel values should be interpreted.
	 * @param prioHigh indicates whether rendering of the requested tile should be prioritized.
	 * @param tonemap indicates pixel values should be mapped to the given ranges.
	 * @param left is the left of the tile, with the discard level of discardLevel.
	 * @param top is the top of the tile, with the discard level of discardLevel.
	 * @return a BufferedImage of the tile specified, or null if an error occurred or the tile is not available.
	 */
	public BufferedImage getTile(int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh){
		Point JP2Index = getJP2Index(index);
		return getTile(JP2Index.x, JP2Index.y, discardLevel, shiftLevel, tonemap, left, top, prioHigh);
	}
	
	private BufferedImage getTile(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh){
		GSMDImageID ID = new GSMDImageID(JP2Index, index, discardLevel, shiftLevel, tonemap);
		int         status = getTileStatus(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top);
		// Status codes are: 1 means queueable, 2 queued, 3 rendering, 4 available. Any other
		// value, including -1 for failed, yields null and does not queue the tile.
		switch (status){
		case 1: // queueable
			queueTile(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top, prioHigh);
			return null;
		case 2: // queued
			return null;
		case 3: // rendering
			return null;
		case 4: // available
			GSMDTiledImage image = gImages.get(ID);
			GSMDImageTile  tile  = image == null ? null : image.getTile(left, top);
			return tile  == null ? null : tile.toBufferedImage(gMediaLib);
		default:
			return null;
		}
	}
	
	/**
	 * Obtains an array of best effort tiles available.
	 * <p>
	 * The top left coordinate of the array tiles if suppressed from the Location 
	 * automatically and the top left tile coordinate is available in the BestEffortTile.
	 * </p>
	 * Tile data retrieved with this method may not be available due to performance.
	 * @param index is the index of the image.
	 * @param discardLevel is the level at which the location are valid. Valid locations can be obtained from getTileCountX, getTileCountY and getTileIndex.
	 * @param shiftLevel is the AND level at which the pixel values should be interpreted.
	 * @param tonemap indicates pixel values should be mapped to the given ranges.
	 * @param left is the left of the tile, with the discard level of discardLevel.
	 * @param top is the top of the tile, with the discard level of discardLevel.
	 * @param prioHigh indicates whether rendering of the requested tile should be prioritized.
	 * @param allowedDiscardLevels specifies which other discard levels are allowed to be returned. None if null.
	 * @return the best effort tiles.
	 */
	public GSMDBestEffortTile[] getTileBestEffort(int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh, int[] allowedDiscardLevels){
        Point JP2Index = getJP2Index(index);
        return getTileBestEffort(JP2Index.x, JP2Index.y, discardLevel, shiftLevel, tonemap, left, top, prioHigh, allowedDiscardLevels);
	}
	
	private Point[] getOverlappingTiles(int discardLevel, int left, int top, int overlapDiscardLevel){
		if (discardLevel == overlapDiscardLevel){
			return new Point[]{new Point(left, top)};
		} else {
			double srcfac    = GSMDHMath.pow(2, discardLevel);
			double dstfac    = GSMDHMath.pow(2, overlapDiscardLevel);
			// The tile grid is rescaled by 2^(discardLevel - overlapDiscardLevel). For example,
			// tile (3,5) at level 1 overlaps the single tile (1,2) at level 2, and tile (1,1) at
			// level 2 overlaps the 2x2 block (2,2) to (3,3) at level 1.
			int    dstLeft   = (int)Math.floor(left * srcfac / dstfac);
			int    dstTop    = (int)Math.floor(top  * srcfac / dstfac);
			// dstSize is at least 1, so a coarser level always yields one tile, and a finer level
			// yields a square block.
			int    dstSize   = (int)Math.ceil(  1  * srcfac / dstfac);
			Point[] result   = new Point[dstSize * dstSize];
			int     index    = 0;
			for (int y = 0; y < dstSize; y ++){
				for (int x = 0; x < dstSize; x ++){
					result[index] = new Point(dstLeft + x, dstTop + y);
					index ++;
				}
			}
			return result;
		}
	}

	private Point getOverlappingTilePosition(int discardLevel, int left, int top, int overlapDiscardLevel, int overlapLeft, int overlapTop, int tileWidth, int tileHeight){
		if (discardLevel == overlapDiscardLevel){
			return new Point(0, 0);
		} else {
			//Pixel position of the overlapping tile relative to this tile
			double srcfac  = GSMDHMath.pow(2, discardLevel);
			double dstfac  = GSMDHMath.pow(2, overlapDiscardLevel);
			// This gives the pixel offset, within tile (left, top), of the overlapping tile after
			// it is rescaled. It is negative when the overlapping tile starts before this tile.
			return new Point(
					(int)Math.floor(((overlapLeft / srcfac * dstfac) - left) * tileWidth),
					(int)Math.floor(((overlapTop  / srcfac * dstfac) - top ) * tileHeight)
			);
		}
	}

	private Dimension scaleDimension(Dimension value, int srcDiscardLevel, int dstDiscardLevel){
		if (dstDiscardLevel == srcDiscardLevel){
			return value;
		} else {
			double srcfac  = GSMDHMath.pow(2, srcDiscardLevel);
			double dstfac  = GSMDHMath.pow(2, dstDiscardLevel);
			return new Dimension(
					(int)Math.round(value.width  * srcfac / dstfac),
					(int)Math.round(value.height * srcfac / dstfac)
			);
		}
	}
	
	private BufferedImage scaleImage(BufferedImage image, int width, int height){
		if (image == null){
			return null;
		} else if ((image.getWidth() == width) && (image.getHeight() == height)){
			return image;
		} else if ((image.getWidth() > 0) && (image.getHeight() > 0)) {
			return Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_EXACT, width, height);
		} else {
			return image;
		}
	}
	
	private GSMDBestEffortTile[] getTileBestEffort(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh, int[] allowedDiscardLevels){
		GSMDImageID ID     = new GSMDImageID(JP2Index, index, discardLevel, shiftLevel, tonemap);
		int         status = getTileStatus(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top);
		Point       location = new Point(left, top);
		switch (status){
		case 1: // queueable
			queueTile(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top, prioHigh);
			break;
		case 2: // queued
			break;
		case 3: // rendering
			break;
		case 4: // available
			GSMDTiledImage image = gImages.get(ID);
			GSMDImageTile  tile  = image == null ? null : image.getTile(left, top);
			// An available tile is returned at its own discard level with no substitution, even if
			// its image conversion is null.
			return new GSMDBestEffortTile[]{new GSMDBestEffortTile(location, tile == null ? null : tile.toBufferedImage(gMediaLib), discardLevel, discardLevel)};
		default:
		}
		
		TreeSet<Integer> allowedDiscardLevelsList = new TreeSet<Integer>(new JGSMDIntegerComparator());
		if (allowedDiscardLevels != null){
			for (int allowedDiscardLevel: allowedDiscardLevels){
				allowedDiscardLevelsList.add(allowedDiscardLevel);
			}
		}
		
		int[]   discardLevels;
		// The order in which other discard levels are tried depends on the requested level. For
		// example, level 1 tries 2, then 0, then 4, 3 and 5. Only levels listed in
		// allowedDiscardLevels are used, so a null or empty array always yields the single empty
		// placeholder tile.
		if (discardLevel <= 0){
			discardLevels = new int[]{1, 2, 3, 4, 5};
		} else if (discardLevel >= 5){
			discardLevels = new int[]{4, 3, 2, 1, 0};
		} else {
			switch (discardLevel){
			case 1:
				discardLevels = new int[]{2, 0, 4, 3, 5};
				break;
			case 2:
				discardLevels = new int[]{3, 1, 4, 0, 5};
				break;
			case 3:
				discardLevels = new int[]{4, 2, 5, 1, 0};
				break;
			default: //4
				discardLevels = new int[]{5, 3, 2, 1, 0};
				break;
			}
		}
		
		int tileWidth  = this.gTileWidth;
		int tileHeight = this.gTileHeight;
		for (int bestEffortDiscardLevel: discardLevels){
			if (allowedDiscardLevelsList.contains(bestEffortDiscardLevel)){
				int imageStatus = getImageStatus(JP2Index, index, bestEffortDiscardLevel, shiftLevel, tonemap);
				// Only an image whose status is 2 is looked at for substitute tiles. Every
				// overlapping tile at that level must have status 4, or the level is skipped.
				if (imageStatus == 2){
					Point[] tiles        = getOverlappingTiles(discardLevel, left, top, bestEffortDiscardLevel);
					int[] tilesStatus    = getTilesStatus(JP2Index, index, bestEffortDiscardLevel, shiftLevel, tonemap, tiles);

					boolean complete = true;
					for (int tileStatus: tilesStatus){
						if (tileStatus != 4){
							complete = false;
							break;
						}
					}
					
					if (complete){
						GSMDImageID  bID = new GSMDImageID(JP2Index, index, bestEffortDiscardLevel, shiftLevel, tonemap);
						GSMDTiledImage image = gImages.get(bID);
						// A coarser substitute level can cover more than one requested-level tile,
						// so the covered tiles are all returned. A finer level composes into the
						// single requested tile.
						Point[]      sTiles = bestEffortDiscardLevel > discardLevel ? getOverlappingTiles(bestEffortDiscardLevel, tiles[0].x, tiles[0].y, discardLevel) : new Point[]{new Point(left, top)};
						GSMDBestEffortTile[] resultTiles = new GSMDBestEffortTile[sTiles.length];
						BufferedImage[] tileImages = new BufferedImage[tiles.length];
						for (int i = 0; i < tiles.length; i ++){
							Point          ptile  = tiles[i];
							GSMDImageTile tile   = image == null ? null : image.getTile(ptile.x, ptile.y);
							int           currentTileWidth  = tile == null ? 0 : tile.getWidth();
							int           currentTileHeight = tile == null ? 0 : tile.getHeight();
							// Each source tile is scaled by 2^(src - dst). For example, a 640x480
							// tile from level 2, shown at level 1, becomes 1280x960 before it is
							// clipped.
							Dimension     tDims  = scaleDimension(new Dimension(currentTileWidth, currentTileHeight), bestEffortDiscardLevel, discardLevel);
							BufferedImage tImage = tile == null ? null : tile.toBufferedImage(gMediaLib);
							tileImages[i] = scaleImage(tImage, tDims.width, tDims.height);
							// If any overlapping tile is missing or cannot be converted, the whole
							// best-effort result is an empty array rather than a partial mosaic.
							if (tileImages[i] == null){
								return new GSMDBestEffortTile[0];
							}
						}
						for (int i = 0; i < sTiles.length; i ++){
							Point[] tileImageLocations = new Point[tiles.length];
							int maxwidth  = 0;
							int maxheight = 0;
							for (int j = 0; j < tiles.length; j ++){
								Point ptile = tiles[j];
								tileImageLocations[j] = getOverlappingTilePosition(discardLevel, sTiles[i].x, sTiles[i].y, bestEffortDiscardLevel, ptile.x, ptile.y, tileWidth, tileHeight);
								int tiWidth  = tileImages[j] == null ? 0 : tileImages[j].getWidth();
								int tiHeight = tileImages[j] == null ? 0 : tileImages[j].getHeight();
								int width    = tileImageLocations[j].x + tiWidth;
								int height   = tileImageLocations[j].y + tiHeight;
								if (width > maxwidth){
									maxwidth = width;
								}
								if (height > maxheight){
									maxheight = height;
								}
							}
							// The composed image is clipped to one tile size, because the offset
							// pieces can extend past it.
							maxwidth = Math.min(maxwidth, tileWidth);
							maxheight = Math.min(maxheight, tileHeight);
							BufferedImage result;
							if ((maxwidth > 0) && (maxheight > 0)){
								result = new BufferedImage(maxwidth, maxheight, BufferedImage.TYPE_INT_RGB);
								Graphics2D g2d = result.createGraphics();
								// Areas that no piece covers stay white.
								g2d.setColor(Color.white);
								g2d.fillRect(0, 0, result.getWidth(), result.getHeight());
								for (int t = 0; t < tileImages.length; t ++){
									g2d.drawImage(tileImages[t], tileImageLocations[t].x, tileImageLocations[t].y, null);
								}
								result.flush();
							} else {
								result = null;
							}
							resultTiles[i] = new GSMDBestEffortTile(sTiles[i], result, discardLevel, bestEffortDiscardLevel);
						}
						return resultTiles;
					}
				}
			}
		}
		
		return new GSMDBestEffortTile[]{new GSMDBestEffortTile(location, null, discardLevel, discardLevel)};
	}
	
	/**
	 * Requests the rendering of a tile.
	 * If not yet available, the tile is put in the queue for rendering.
	 * @param index is the index of the image.
	 * @param discardLevel is the level at which the location are valid. Valid locations can be obtained from getTileCountX, getTileCountY and getTileIndex.
	 * @param shiftLevel is the AND level at which the pixel values should be interpreted.
	 * @param tonemap indicates pixel values should be mapped to the given ranges.
	 * @param left is the left of the tile, with the discard level of discardLevel.
	 * @param top is the top of the tile, with the discard level of discardLevel.
	 * @param prioHigh indicates whether rendering of the requested tile should be prioritized.
	 * @return the tile status.
	 */
	public int requestTile(int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh){
		Point JP2Index = getJP2Index(index);
		return requestTile(JP2Index.x, JP2Index.y, discardLevel, shiftLevel, tonemap, left, top, prioHigh);
	}
	
	private int requestTile(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh){
		int  status = getTileStatus(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top);
		if (status == 1){
			queueTile(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top, prioHigh);
			// A newly queued tile is reported as 2 (queued), so callers see the state after this
			// call.
			return 2;
		} else {
			return status;
		}
	}
	
	/**
	 * Requests the rendering of an image.
	 * If not yet available, the image is put in the queue for rendering.
	 * Missing tiles of a partly rendered image are queued for rendering.
	 * @param index is the index of the image.
	 * @param discardLevel is the level at which the location are valid. Valid locations can be obtained from getTileCountX, getTileCountY and getTileIndex.
	 * @param shiftLevel is the AND level at which the pixel values should be interpreted.
	 * @param tonemap indicates pixel values should be mapped to the given ranges.
	 * @param prioHigh indicates the rendering should be prioritized.
	 * @return the image status.
	 */
	public int requestImage(int index, int discardLevel, int shiftLevel, boolean tonemap, boolean prioHigh){
		Point JP2Index = getJP2Index(index);
		return requestImage(JP2Index.x, JP2Index.y, discardLevel, shiftLevel, tonemap, prioHigh);
	}
	
	private int requestImage(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, boolean prioHigh){
		GSMDImageID   imageID = new GSMDImageID(JP2Index, index, discardLevel, shiftLevel, tonemap);
		GSMDTiledImage image   = gImages.get(imageID);
		boolean containsImageID;
		// The render queue map is synchronized, but containsKey is also wrapped in a lock on it,
		// so the check sees a consistent state relative to the queue edits made under the same
		// lock.
		synchronized(gRenderQueue){
			containsImageID = gRenderQueue.containsKey(imageID);
		}
		if (containsImageID){
			return 2;
		} else if ((image == null) || !image.hasRenderedTiles()){
			queueImage(JP2Index, index, discardLevel, shiftLevel, tonemap, prioHigh);
			return 2;
		} else {
			// res starts at 4 and takes the lowest status of the missing tiles. Failed tiles are
			// ignored, so an image whose only missing tiles failed reports 4.
			int         res       = 4;
			Point[]     tiles     = image.getMissingTiles();
			getContinuousIndex(JP2Index, index);
			for (Point tile: tiles){
				int status;
				GSMDTileID    tileID  = new GSMDTileID(JP2Index, index, discardLevel, shiftLevel, tonemap, tile.x, tile.y);
				boolean containsTileID;
				synchronized(gRenderQueue){
					containsTileID = gRenderQueue.containsKey(tileID);
				}
				if ((gRenderingID != null) && gRenderingID.equals(tileID)){
					status = 3;  // rendering
				} else if (containsTileID) {
					status = 2;  // queued
				} else if (gFailures.contains(tileID)){
					status = -1; // failed
				} else {
					status = 1;  // queueable
				}
				if (status == 1){
					queueTile(JP2Index, index, discardLevel, shiftLevel, tonemap, tile.x, tile.y, prioHigh);
					// A freshly queued tile counts as queued (2).
					res = Math.min(res, 2);
				} else if (status == -1){
					//skip
				} else {
					res = Math.min(res, status);
				}
			}
			return res;
		}
	}
	
	/**
	 * Requests the rendering of an sequence.
	 * If not yet available, the frame is put in the queue for rendering.
	 * Previous request video render jobs are aborted.
	 * @param JP2Index is the index of the stream indicating the video file.
	 * @param discardLevel is the level at which the location are valid. Valid locations can be obtained from getTileCountX, getTileCountY and getTileIndex.
	 * @param shiftLevel is the AND level at which the pixel values should be interpreted.
	 * @param tonemap indicates pixel values should be mapped to the given ranges.
	 * @return the image status.
	 */
	public int requestVideo(int JP2Index, int discardLevel, int shiftLevel, boolean tonemap){
		int frameCount        = getFrameCount(JP2Index);
		int     res           = 4;
		ArrayList<GSMDID> tempIDQueue = new ArrayList<GSMDID>();
		// Both queues are edited together under the gRenderQueue lock, so that an ID is never
		// removed from the map while the list still holds it.
		synchronized (gRenderQueue) {
			Iterator<GSMDID> it = gRenderIDLoPrioQueue.iterator();
			while (it.hasNext()){
				GSMDID ID = it.next();
				int    foundIndex;
				int    foundDiscardLevel;
				int    foundShiftLevel;
				boolean    foundTonemap;
				if (ID instanceof GSMDTileID){
					foundIndex        = ((GSMDTileID)ID).index;
					foundDiscardLevel = ((GSMDTileID)ID).discardLevel;
					foundShiftLevel   = ((GSMDTileID)ID).shiftLevel;
					foundTonemap      = ((GSMDTileID)ID).tonemap;
				} else if (ID instanceof GSMDImageID){
					foundIndex        = ((GSMDImageID)ID).index;
					foundDiscardLevel = ((GSMDImageID)ID).discardLevel;
					foundShiftLevel   = ((GSMDImageID)ID).shiftLevel;
					foundTonemap      = ((GSMDImageID)ID).tonemap;
				} else {
					continue;
				}
				// This drops queued low-priority work for video frames, which have a negative
				// index, at the same discard level, when the shift level matches or both requests
				// are tonemapped. Requests for still images and other discard levels are kept and
				// re-added after the new frames.
				if ((foundIndex < 0) && (foundDiscardLevel == discardLevel) && ((foundShiftLevel == shiftLevel) || (foundTonemap && tonemap))){
					gRenderQueue.remove(ID);
				} else {
					tempIDQueue.add(ID);
				}
			}
			// The list is emptied here and rebuilt later. The new frame requests are queued first,
			// and the surviving older IDs are appended after them, so the new frames come earlier
			// in the low-priority order.
			gRenderIDLoPrioQueue.clear();
		}
		// Video frames are addressed with negative image indexes, so stream frame N maps to
		// -(start + N + 1). For example, a video start of 0 gives frames -1, -2, -3, and so on,
		// and the loop counts downward from there.
		int    videoStart  = -(getVideoStart(JP2Index) + 1);
		for (int i = videoStart; i > videoStart - frameCount; i --){ //Video frames have negative indexes
			res = Math.min(requestImage(i, discardLevel, shiftLevel, tonemap, false), res); 
		}
		// The surviving IDs are restored under the same lock that the first pass used.
		Iterator<GSMDID> itt = tempIDQueue.iterator();
		synchronized (gRenderQueue) {
			while (itt.hasNext()){
				gRenderIDLoPrioQueue.add(itt.next());
			}
		}
		return res;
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
