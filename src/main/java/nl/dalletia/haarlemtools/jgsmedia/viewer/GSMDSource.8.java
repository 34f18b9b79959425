package nl.dalletia.haarlemtools.jgsmedia.viewer;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSMDSource {

    String userPath;

    private final static Logger LOGGER = LoggerFactory.getLogger(GSMDSource.class);

    private final GSMDLibrary gMediaLib = new GSMDLibrary();

    private final TreeMap<GSMDImageID, GSMDTiledImage> gImages = new TreeMap<GSMDImageID, GSMDTiledImage>(new GSMDImageIDComparator());

    private int gTileWidth = 640;

    private int gTileHeight = 480;

    private final List<GSMDID> gRenderIDHiPrioQueue = Collections.synchronizedList(new ArrayList<GSMDID>());

    private final List<GSMDID> gRenderIDLoPrioQueue = Collections.synchronizedList(new ArrayList<GSMDID>());

    private final Map<GSMDID, GSMDWriter> gRenderQueue = Collections.synchronizedMap(new TreeMap<GSMDID, GSMDWriter>(new GSMDIDComparator()));


    private final PointerByReference gKeyList = new PointerByReference();

    private final PointerByReference gKeyChain = new PointerByReference();

    private String gPassword = "";

    private File gKeyFolder = new File("./Keys");

    private File gTempKeyFolder = null;

    private int gJP2IDGen = 0x80000001;

    private final TreeMap<Integer, JP2> gJP2Map = new TreeMap<>(new JGSMDIntegerComparator());

    private final ArrayList<JP2> gJP2s = new ArrayList<>();

    private double gNormalizeLowPct = -1.0;

    private double gNormalizeHighPct = 999.0;

    private GSMDWriter gCurrentWriter = null;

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
                            tempKey = new File(userPath + "\\" + key.getName() + ".p15");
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

    private static String getFileExt(String filename) {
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

    private int gAuxvideoFramerate = -1;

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
}
