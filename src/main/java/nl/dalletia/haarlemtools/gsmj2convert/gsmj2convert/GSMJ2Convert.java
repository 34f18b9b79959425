/*
 * Turns MJ2, CGE, SDI and JP2 input files, whether signed, encrypted or plain, into JPEG, PPM or
 * RAW images, XML files, structure reports and AVI videos, with all decoding done by a native
 * media library bound through JNA. main reads each option from the stored settings, lets
 * command-line switches override it, loads the library from the first folder where it links, and
 * then opens keys and color lookup tables once for the whole run. Each input file then goes
 * through optional external decryption, the library's decrypt and type check, and unpacking into a
 * list of JP2 handles, video frame sets and AVI blobs. It is then exported per index, discard
 * level and shift level, after which its native buffers are closed and its outputs moved. The
 * static fields gMediaLib, gMinIndex, gMaxIndex, gMaxSet and fmtxml are shared between main and
 * the helpers, so main must set them before readTar, the frame helpers or the nested close methods
 * run.
 */
package nl.dalletia.haarlemtools.gsmj2convert.gsmj2convert;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import com.sun.jna.Native;
import com.sun.jna.ptr.DoubleByReference;
import java.awt.Dimension;
import java.awt.Point;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeSet;
import nl.dalletia.haarlemtools.gsmj2convert.core.GSM2Helper;
import nl.dalletia.haarlemtools.gsmj2convert.core.GSMJ2ConvertApp;
import nl.dalletia.haarlemtools.offlineviewer.io.LogStreamReader;
import nl.dalletia.haarlemtools.gsmj2convert.util.PropertyReader;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.filters.JGSMDFileExtensionFilter;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHArray;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDBasicViewer;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCore;
import nl.dalletia.haarlemtools.plugins.overlays.triggerlines.overlay.OverlayDrawer;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.transform.XSLTransformException;
import org.jdom.transform.XSLTransformer;
import org.jdom.xpath.XPath;

public class GSMJ2Convert
{
    /**
     * The OS name is read once with an empty default, so later toLowerCase calls never see null;
     * it picks the library base name in loadGSMediaLibrary and decides whether /usr/lib joins the
     * library search list.
     */
    private static final String OS = System.getProperty("os.name", "");
    /**
     * These two one-character strings are stripped, repeatedly, from the end of every XML text
     * read out of a JP2 before that text is merged and parsed.
     */
    private static final String ASCII_255 = Character.toString('\u00ff');
    private static final String ASCII_218 = Character.toString('\u00da');
    private static final int EXPORT_NONE = 0;
    private static final int EXPORT_FILE = 1;
    private static final int EXPORT_CONTAINER = 2;
    private static final int EXPORT_BOTH = 3;
    private static final int ANALYZE_NONE = 0;
    private static final int ANALYZE_SINGLEPASS = 1;
    private static final int ANALYZE_DOUBLEPASS = 2;
    private static final GSMDVIViewer gImageViewer = new GSMDVIViewer();
    /**
     * Set once in main to the first library that loaded, or to null; main returns before its first
     * native call when it is null, and readTar and the close methods of the nested classes then
     * use it without a further check.
     */
    private static GSMediaLibInterface gMediaLib;
    /**
     * gMaxSet, gMinIndex and gMaxIndex are static because readTar reads them; main overwrites all
     * three from the settings and then from -min and -max, and in compatibility mode widens an
     * unset bound to the int extreme.
     */
    private static boolean gMaxSet = false;
    private static int gMinIndex = 0;
    private static int gMaxIndex = 1;
    /**
     * Holds the indented XML text of the JP2 being exported; main rebuilds it per JP2, may replace
     * it with the XSLT result, hands it to the overlay viewer before triggerline drawing and adds
     * it to the list that the merged XML export joins.
     */
    private static String fmtxml;


    /**
     * Scales the frame size down by 2^discardLevel and floors it: 1920x1080 at level 2 is divided
     * by 4 to 480x270, and a width of 1366 at level 3 gives 170.75, floored to 170. A null image
     * leaves both references untouched, so the caller keeps whatever width and height they already
     * held.
     */
    private static void getFrameDimensions(BufferedImage image, final int discardLevel, IntByReference writerWidth, IntByReference writerHeight)
    {
        if (image == null)
        {
            return;
        }

        // The decoded image's size is taken as the level-0 size; the discard level only divides
        // it.
        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();

        final double fac = GSMDHMath.pow(2.0, discardLevel);
        final int imageWidthDiscard = (int) Math.floor(imageWidth / fac);
        final int imageHeightDiscard = (int) Math.floor(imageHeight / fac);

        final Rectangle result = new Rectangle(0, 0, imageWidthDiscard, imageHeightDiscard);

        writerWidth.setValue(result.width);
        writerHeight.setValue(result.height);
    }

    /**
     * Copies the native bytes of a frame into a Java array and decodes them with ImageIO. Null
     * input, a size of zero or less, or any exception while decoding yields null; ImageIO.read
     * also returns null when no installed reader accepts the bytes, so callers must test the
     * result.
     */
    private static BufferedImage loadBufferedImage(GSMDFramePointerByReference jpeg)
    {
        if (jpeg == null || jpeg.getSize() <= 0)
        {
            return null;
        }

        // JNA's getByteArray returns a new heap array, so the decoded image no longer depends on
        // the native buffer, which is freed later by its owner.
        final byte[] buffer = jpeg.getPointer().getByteArray(0, jpeg.getSize());
        final ByteArrayInputStream strm = new ByteArrayInputStream(buffer);

        try
        {
            return ImageIO.read(strm);
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Opens a nested archive held in memory and decodes its JPEG entries into images. An entry is
     * taken only when its name ends in ".jpg", does not contain "PaxHeader", -max was given, and
     * the count of images decoded so far lies in [gMinIndex, gMaxIndex). With min 0 and max 2,
     * entries a.jpg, b.jpg and c.jpg give a and b; c is passed over because two images are already
     * loaded.
     */
    private static List<CatchCamImageInfo> readTar(PointerByReference fileData, IntByReference fileDataSize)
    {
        List<CatchCamImageInfo> catchCamImages = new ArrayList<>();
        final PointerByReference tar = new PointerByReference();
        gMediaLib.gsmd_cge_open(fileData.getValue(), fileDataSize.getValue(), tar);

        // -1 marks a failed count query; the method then returns null instead of an empty list,
        // and the caller treats both alike.
        int fileCount = -1;
        final IntByReference pFileCount = new IntByReference();
        if (gMediaLib.gsmd_cge_get_file_count(tar.getValue(), pFileCount) >= 0)
        {
            fileCount = pFileCount.getValue();
        }

        final IntByReference pFileDataSize = new IntByReference();
        final PointerByReference pFileData = new PointerByReference();
        final PointerByReference pFilename = new PointerByReference();
        final IntByReference pEncryption = new IntByReference(0);

        if (fileCount < 0)
        {
            System.out.println("no jpgs found in catchcam tar");
            return null;
        }
        // Counts only successful decodes, so an entry that fails to decode is still listed with a
        // null image but does not use up a slot of the min..max window.
        int gCatchcamImageCount = 0;

        for (int i = 0; i < fileCount; i++)
        {
            // The same reference objects are reused for every entry; each call overwrites the
            // name, data pointer and size left by the previous entry.
            gMediaLib.gsmd_cge_file_open_ext(tar.getValue(), i, pFilename, pFileData, pFileDataSize, pEncryption);

            final String filename = pFilename.getValue().getString(0);
            // The window test runs before decoding, so entries past the window are never decoded;
            // without -max no image is loaded from an archive at all.
            if (filename.endsWith(".jpg") && !filename.contains("PaxHeader") && gMaxSet && gCatchcamImageCount >= gMinIndex && gCatchcamImageCount < gMaxIndex)
            {
                BufferedImage image = loadBufferedImage(new GSMDFramePointerByReference(pFileData.getValue(), pFileDataSize.getValue(), 0, 0, 0));
                // A failed decode is still added with a null image; main skips such entries when
                // writing files.
                catchCamImages.add(new CatchCamImageInfo(filename, image));
                if(image == null)
                {
                    System.err.println("loading of catch-cam image " + (i+1) + " failed");
                }
                else
                {
                    System.out.println("loaded catch-cam image " + (i+1));
                    gCatchcamImageCount++;
                }
            }
        }
        return catchCamImages;
    }

    /**
     * Decodes a frame on first request and caches it by index, so a frame asked for as current and
     * later as previous is decoded once per input file. An index outside the array, such as -1
     * when the caller asks for the frame before frame 0, gives a frame with a null image and
     * position 0, and that empty frame is cached too.
     */
    private static GSMDMPEGFrame getFrame(GSMDFramePointerByReference[] frames, int index, TreeMap<Integer, GSMDMPEGFrame> renderedFrames)
    {
        GSMDMPEGFrame frame = renderedFrames.get(index);
        if (frame == null)
        {
            final GSMDFramePointerByReference pFrame = (index >= 0 && index < frames.length) ? frames[index] : null;
            final BufferedImage frameImage = loadBufferedImage(pFrame);
            frame = new GSMDMPEGFrame(frameImage, (pFrame == null) ? 0 : pFrame.getPosition());
            renderedFrames.put(index, frame);
        }
        return frame;
    }

    /**
     * Takes the largest two-digit frame number found at the end of the JPEG entry names of the
     * current container; main uses it as both input and output frame rate for the video of object
     * 1. The keys are visited in the map's sort order, but the result is a maximum, so that order
     * does not change it.
     */
    private static int determineFramerateFromAuxVideoJPGs(TreeMap<String, Integer> gCGESort)
    {
        int highestFrameNr = -1;
        for (String fileName : gCGESort.keySet())
        {
            if (!fileName.endsWith("jpg"))
            {
                continue;
            }
            // Strips ".jpg" and reads the last two characters as the frame number. For example
            // "cam_0715.jpg" gives 15. A shorter name or a non-digit there is skipped, and the
            // result is -1 when no key ends in "jpg".
            fileName = fileName.replace(".jpg", "");
            final int frameNr;
            try
            {
                frameNr = Integer.parseInt(fileName.substring(fileName.length() - 2));
            }
            catch (NumberFormatException | StringIndexOutOfBoundsException ex)
            {
                continue;
            }
            if (frameNr > highestFrameNr)
            {
                highestFrameNr = frameNr;
            }
        }
        return highestFrameNr;
    }

    /**
     * Resolves both paths canonically, so ".." segments and symbolic links are gone before
     * comparing; Path.startsWith compares whole name elements, so "/out/ab/x" is not inside
     * "/out/a". An IOException while resolving counts as outside, which makes the caller skip the
     * write.
     */
    private static boolean isInsideFolder(File file, String folder)
    {
        try
        {
            return file.getCanonicalFile().toPath().startsWith(new File(folder).getCanonicalFile().toPath());
        }
        catch (IOException ex)
        {
            return false;
        }
    }

    /**
     * Removes the error, untrusted and fingerprint side files of an earlier run for one output
     * base name. main calls it for every input before any file is exported, because the save
     * methods below append and would otherwise add to stale contents.
     */
    private static void clearFiles(final String filename)
    {
        final File ferr = new File(filename + ".err.txt");
        final File fun = new File(filename + ".untrusted.txt");
        final File fpx = new File(filename + ".fingerprint.txt");
        
        // Each side file is removed only when it exists; one that cannot be deleted is only
        // reported.
        if (ferr.exists() && !ferr.delete())
        {
            System.out.println("Unable to delete " + ferr.getAbsoluteFile());
        }
        
        if (fun.exists() && !fun.delete())
        {
            System.out.println("Unable to delete " + fun.getAbsoluteFile());
        }
       
        if (fpx.exists() && !fpx.delete())
        {
            System.out.println("Unable to delete " + fpx.getAbsoluteFile());
        }
    }

    /**
     * Appends one line to "<base>.err.txt", creating it when missing, and returns that file so the
     * caller can list it among the outputs that may be moved later. On an IOException it prints a
     * message and returns null, which callers add to their list as is.
     */
    private static File saveError(final String filename, final String error)
    {
        final File f = new File(filename + ".err.txt");
        try
        {
            // FileWriter opened with true appends, so all errors for one input collect in one file
            // across the whole per-file flow.
            FileWriter fstream = new FileWriter(f, true);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(error + "\n");
            out.close();
        }
        catch (IOException e)
        {
            System.out.println("!> Cannot create error file (" + e.getLocalizedMessage() + ")");
            return null;
        }
        return f;
    }

    /**
     * Appends the rejected fingerprint to "<base>.untrusted.txt" in the same append mode,
     * returning the file or null on an IOException.
     */
    private static File saveUntrusted(final String filename, final String fingerprint)
    {
        final File f = new File(filename + ".untrusted.txt");
        try
        {
            FileWriter fstream = new FileWriter(f, true);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(fingerprint + "\n");
            out.close();
        }
        catch (IOException e)
        {
            System.out.println("!> Cannot create untrusted fingerprint file (" + e.getLocalizedMessage() + ")");
            return null;
        }
        return f;
    }

    /**
     * Appends "name@fingerprint" to "<base>.fingerprint.txt"; unlike the two files above, each
     * line ends in CR LF instead of LF.
     */
    private static File saveFingerPrint(final String filename, final String fingerprintname, final String fingerprint)
    {
        final File f = new File(filename + ".fingerprint.txt");
        try
        {
            FileWriter fstream = new FileWriter(f, true);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(fingerprintname + "@" + fingerprint + "\r\n");
            out.close();
        }
        catch (IOException e)
        {
            System.out.println("!> Cannot create fingerprint info file (" + e.getLocalizedMessage() + ")");
            return null;
        }
        return f;
    }

    /**
     * These status bytes are compared as the literal values -1 and -2 where main reports a failed
     * decryption command, so their values must stay in step with those checks.
     */
    private static final byte EXECUTE_UNKNOWN = 0; // Unspecified
    private static final byte EXECUTE_OK = 1; // Succesfull execute
    private static final byte EXECUTE_FAIL = -1; // Unspecified execute fail
    private static final byte EXECUTE_NOTALLOWED = -2; // Not allowed to execute

    /**
     * Execute a process and wait for it's termination.
     *
     * @param cmdArray command and its arguments
     * @return Execution status, one of the following:
     * EXECUTE_OK
     * EXECUTE_FAIL
     * EXECUTE_NOTALLOWED
     */
    private static byte executeAndWait(String[] cmdArray)
    {
        // Stdout is read to its end before waitFor, so a chatty child cannot stall on a full pipe
        // while this thread waits; stderr is not read. The exit value is only printed: once the
        // process started, EXECUTE_OK is returned even for a nonzero exit or an interrupted wait.
        // A SecurityException maps to EXECUTE_NOTALLOWED and any IOException, such as a missing
        // program, to EXECUTE_FAIL.
        try
        {
            final Process process;
            // Runtime.exec with an array passes each element as one argument without shell
            // parsing, so spaces inside paths need no quoting.
            process = Runtime.getRuntime().exec(cmdArray);
            // Nothing is typed into the command: a prompt (openssl's for a key's passphrase) ends
            // at once instead of waiting on the open pipe.
            process.getOutputStream().close();
            try
            {
                // Display stdout
                final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    System.out.println(line);
                }
                reader.close();

                // Wait for termination
                final int exitValue = process.waitFor();
                if (exitValue != 0)
                {
                    System.out.println("Abnormal process termination");
                }
                else
                {
                    System.out.println("Normal process termination");
                }
            }
            catch (InterruptedException ex)
            {
                System.out.println("!> Error (" + ex.getLocalizedMessage() + ")");
            }
        }
        catch (SecurityException ex)
        {
            return EXECUTE_NOTALLOWED;
        }
        catch (IOException ex)
        {
            return EXECUTE_FAIL;
        }
        return EXECUTE_OK;
    }

	/**
	 * Runs in fixed phases: options (settings, then switches), help output, library load and
	 * version check, keys and lookup tables, a first pass over the inputs that fixes output names
	 * and clears side files, the export pass, and finally closing of keys, tables and the library.
	 * Native out-parameters are created once and reused for every file; a size value of 0 in them
	 * means no buffer is held.
	 */
	public static void main(String[] args) {
		// The application object supplies the name used for the properties file and settings, and
		// the folder searched for the native library and for ffmpeg.
		final GSMJ2ConvertApp APPLICATION = new GSMJ2ConvertApp();
		// The data folder may be chosen through the arguments by GSM2Helper; keys, the fingerprint
		// list and compatibility stylesheets default to places inside it.
		final File APPDATAFOLDER = GSM2Helper.getAppDataFolder(args);
		final File OLDPROPERTIESFILE = new File(APPDATAFOLDER, "convert.properties");
		final File PROPERTIESFILE = new File(APPDATAFOLDER, APPLICATION.getApplicationName() + ".properties");
		// The old properties file is renamed only when the new name does not exist yet, so
		// settings already stored under the new name are never replaced; a failed rename is only
		// reported.
		if(OLDPROPERTIESFILE.exists() && !PROPERTIESFILE.exists()) {
			if(!OLDPROPERTIESFILE.renameTo(PROPERTIESFILE)) {
				System.out.println("Unable to rename " + OLDPROPERTIESFILE.getAbsolutePath() + "file to " + PROPERTIESFILE.getAbsolutePath());
			}
		}
		// Every option below is read from this store through getSetting with the built-in value as
		// fallback, and containsSetting tells whether the user stored a value at all.
		GSMDSettings gSettings = new GSMDSettings(APPLICATION.getApplicationName(), APPLICATION.getApplicationFolder(), "Example MJ2 Convert");

		String gAppDataFolderPath = GSM2Helper.getFullPath(APPDATAFOLDER);

		// Built-in defaults; each is replaced by its stored setting when one exists and then by
		// its command-line switch, in that order, so the command line wins.
		int gRecurse = 0;
		String gRecurseExclude = "JPG";
		File gInputFolder = new File("./MJ2");
		File gOutputFolder = new File("./JPG");
		String gInputFolderPath = GSM2Helper.getFullPath(gInputFolder);
		String gOutputFolderPath = GSM2Helper.getFullPath(gOutputFolder);

		// The XPath folder file is used only when gOutputFolderXPathFileSet becomes true, either
		// from a stored "fol" setting or from -fol.
		File gOutputFolderXPathFile = new File("./folders.xpath");
		String gOutputFolderXPathFilePath = GSM2Helper.getFullPath(gOutputFolderXPathFile);
		boolean gOutputFolderXPathFileSet = false;

		int gMirrorFolders = 0;
		String gImageDiscardLevel = "";
		String gImageShiftLevel = "";
		String gFrameDiscardLevel = "";
		String gFrameShiftLevel = "";
		// While an Override flag is true, the first matching switch replaces the stored list;
		// further repeats of that switch append with a comma. Stored scl "1" with arguments "-scl
		// 2 -scl 3" gives "2,3", not "1,2,3".
		boolean gImageDiscardLevelOverride = true;
		boolean gImageShiftLevelOverride = true;
		boolean gFrameDiscardLevelOverride = true;
		boolean gFrameShiftLevelOverride = true;
		File gKeyFolder = new File(gAppDataFolderPath + "/Keys");
		String gKeyFolderPath = GSM2Helper.getFullPath(gKeyFolder);
		File gFingerPrints = new File(gAppDataFolderPath + "/Fingerprints.txt");
		String gFingerPrintsPath = GSM2Helper.getFullPath(gFingerPrints);
		int gImageNegative = 0;
		int gFrameNegative = 0;
		int gImageDatabarHeight = 0;
		int gFrameDatabarHeight = 0;
		String gExclude = "";
		String gPassword = "";
		int gQuality = 75;
		boolean gHelp = false;
		int gDatabarPosition = 1;
		int gExportVideo = 0;
		int gAuxVideoFramerate = -1;
		double gInputFrameRate = 10.0;
		double gOutputFrameRate = 10.0;
		int gFrameRateDiv = 1;
		int gVBR = 1;
		int gExportXML = 0;
		String gExportXMLIndex = null;
        // The parser used for every XML document built in main; it is told not to load external
        // general or parameter entities, so parsing does not read files or URLs named inside the
        // XML.
        SAXBuilder JDOMSAX = new SAXBuilder();
        JDOMSAX.setFeature("http://xml.org/sax/features/external-general-entities", false);
        JDOMSAX.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        String gXSLTPath = "off";
        // Serializes parsed or transformed documents back to text for fmtxml and for the XML files
        // written.
        XMLOutputter gXMLOutput = new XMLOutputter();
		boolean gMP4Video = false;
		boolean gExportFingerprint = false;
		int gExportStructure = 0;
		int gExportPlain = 0;
		int gExportRaw = 0;
		int gExportPlane = 0;
		int gExportPPM = 0;
		int gExportTone = 0;
		int gExportToneVideo = 0;
        int gExportTriggerline = 0;
        int gExportViolatorMarker = 0;
        int gViolatorMarkerLineWidth = 10;
        String gViolatorMarkerType = "rectangle";
        int gViolatorMarkerHalf = 125;

		String gVideoFrameAt = "";
		boolean gVideoFrameAtOverride = true;
		boolean gCompatMode = false;

        List<Integer> gSelectedVideoFrames = new ArrayList<>();

		File gOnFileProcessed = null;

		// Compatibility stylesheets keyed by their XML index in ascending order; a null value
		// marks a stylesheet that failed to load and becomes an error line for each file instead
		// of output.
		TreeMap<Integer, XSLTransformer> gCompatXSLTransformers = new TreeMap<>(new JGSMDIntegerComparator());

        // The overlay drawer works through an OVCore viewer that shares the run's settings; main
        // later gives it the parsed XML, the image size per discard level, and the XML text and
        // input file before each triggerline drawing.
        OverlayDrawer gOverlayDrawer = new OverlayDrawer();
        OVCore ovCore = new OVCore();
        ovCore.setSettings(gSettings);
        ovCore.setVideoViewer(new GSMDBasicViewer());
        gOverlayDrawer.setViewer(ovCore);
        // A data folder that cannot be created is only reported; the run goes on, and files
        // expected under it are then simply not found.
        if(!APPDATAFOLDER.exists() && !APPDATAFOLDER.mkdirs()) {
			System.out.println("Unable to create " + APPDATAFOLDER.getAbsoluteFile() + "folder");
		}
        gInputFolder = new File(gSettings.getSetting("src", gInputFolderPath));
        gInputFolderPath = GSM2Helper.getFullPath(gInputFolder);
        // Pattern used for each numeric option: the stored text replaces the default text, and
        // text that does not parse as an int falls back to a fixed value, mostly the same default.
        String tmp = String.valueOf(gRecurse);
        tmp = gSettings.getSetting("sub", tmp);
        try {
			gRecurse = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gRecurse = 0;
		}
        gRecurseExclude = gSettings.getSetting("sux", gRecurseExclude);
        gOutputFolder = new File(gSettings.getSetting("dst", gOutputFolderPath));
        gOutputFolderPath = GSM2Helper.getFullPath(gOutputFolder);
        if(gSettings.containsSetting("fol")) {
        	gOutputFolderXPathFile = new File(gSettings.getSetting("fol", gOutputFolderXPathFilePath));
			gOutputFolderXPathFilePath = GSM2Helper.getFullPath(gOutputFolderXPathFile);
			gOutputFolderXPathFileSet = true;
        }
        tmp = String.valueOf(gMirrorFolders);
        tmp = gSettings.getSetting("mir", tmp);
        try {
			gMirrorFolders = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gMirrorFolders = 0;
		}
        gKeyFolder = new File(gSettings.getSetting("key", gKeyFolderPath));
        gKeyFolderPath = GSM2Helper.getFullPath(gKeyFolder);
        gPassword = gSettings.getSetting("pwd", gPassword);
        tmp = String.valueOf(gQuality);
        tmp = gSettings.getSetting("jcq", tmp);
    	try {
			gQuality = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gQuality = 75;
		}
        // The starting strings are empty, so each of these four lists ends up as the stored value
        // alone; longer comma-separated lists only come from repeated command-line switches.
        tmp = String.valueOf(gImageDiscardLevel);
        tmp = gSettings.getSetting("scl", tmp);
		gImageDiscardLevel = gImageDiscardLevel.isEmpty() ? tmp : gImageDiscardLevel + "," + tmp;
        tmp = String.valueOf(gFrameDiscardLevel);
        tmp = gSettings.getSetting("scv", tmp);
		gFrameDiscardLevel = gFrameDiscardLevel.isEmpty() ? tmp : gFrameDiscardLevel + "," + tmp;
        tmp = String.valueOf(gImageShiftLevel);
        tmp = gSettings.getSetting("shl", tmp);
		gImageShiftLevel = gImageShiftLevel.isEmpty() ? tmp : gImageShiftLevel + "," + tmp;
        tmp = String.valueOf(gFrameShiftLevel);
        tmp = gSettings.getSetting("shv", tmp);
		gFrameShiftLevel = gFrameShiftLevel.isEmpty() ? tmp : gFrameShiftLevel + "," + tmp;
        tmp = String.valueOf(gImageNegative);
        tmp = gSettings.getSetting("neg", tmp);
		try {
			gImageNegative = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gImageNegative = 0;
		}
        tmp = String.valueOf(gFrameNegative);
        tmp = gSettings.getSetting("ngv", tmp);
		try {
			gFrameNegative = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gFrameNegative = 0;
		}
        tmp = String.valueOf(gMinIndex);
        tmp = gSettings.getSetting("min", tmp);
		// Tracked so that compatibility mode can tell an unset -min from an explicit 0 and widen
		// only an unset bound.
		boolean gMinSet = gSettings.containsSetting("min");
		try {
			gMinIndex = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gMinIndex = 0;
		}
        tmp = String.valueOf(gMaxIndex);
        tmp = gSettings.getSetting("max", tmp);
		// Written to the static field because readTar loads no archive images unless a maximum was
		// given.
		gMaxSet = gSettings.containsSetting("max");
		try {
			gMaxIndex = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gMaxIndex = 0;
		}
        tmp = String.valueOf(gExclude);
        tmp = gSettings.getSetting("exc", tmp);
		gExclude = tmp;
        tmp = String.valueOf(gImageDatabarHeight);
        tmp = gSettings.getSetting("dbh", tmp);
		try {
			gImageDatabarHeight = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gImageDatabarHeight = 0;
		}
        tmp = String.valueOf(gFrameDatabarHeight);
        tmp = gSettings.getSetting("dbv", tmp);
		try {
			gFrameDatabarHeight = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gFrameDatabarHeight = 0;
		}
        tmp = String.valueOf(gDatabarPosition);
        tmp = gSettings.getSetting("dbp", tmp);
		try {
			gDatabarPosition = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gDatabarPosition = 1;
		}
        tmp = String.valueOf(gExportVideo);
        tmp = gSettings.getSetting("avi", tmp);
		try {
			gExportVideo = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportVideo = 0;
		}
        // The rate is parsed as an int and widened to double, so only whole numbers are taken
        // here; "12.5" fails parseInt and the rate falls back to 10.0. The same holds for the
        // output rate and for -ifr and -ofr.
        tmp = String.valueOf(gInputFrameRate);
        tmp = gSettings.getSetting("ifr", tmp);
		try {
			gInputFrameRate = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gInputFrameRate = 10.0;
		}
        tmp = String.valueOf(gOutputFrameRate);
        tmp = gSettings.getSetting("ofr", tmp);
		try {
			gOutputFrameRate = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gOutputFrameRate = 10.0;
		}
        tmp = String.valueOf(gFrameRateDiv);
        tmp = gSettings.getSetting("fdv", tmp);
		try {
			gFrameRateDiv = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gFrameRateDiv = 1;
		}
        tmp = String.valueOf(gVBR);
        tmp = gSettings.getSetting("vbr", tmp);
		try {
			gVBR = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gVBR = 1;
		}
        tmp = String.valueOf(gExportXML);
        tmp = gSettings.getSetting("xml", tmp);
		// Like gMinSet, this lets compatibility mode turn XML export on only when the user did not
		// choose a value.
		boolean gExportXMLSet = gSettings.containsSetting("xml");
		try {
			gExportXML = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportXML = 0;
		}
        tmp = String.valueOf(gExportXMLIndex);
        tmp = gSettings.getSetting("xmi", tmp);
		boolean gExportXMLIndexSet = gSettings.containsSetting("xmi");
		gExportXMLIndex = tmp;
        // Any stored value except "0", compared without case, turns MPEG-4 on, so "no" or "false"
        // also enable it; fpx and gsc below follow the same rule.
        tmp = gMP4Video ? "1" : "0";
        tmp = gSettings.getSetting("mp4", tmp);
		gMP4Video = !tmp.equalsIgnoreCase("0");
		boolean gFingerPrintsSet = false;
        // "off" in any case disables fingerprint checking; any other text is the path of the list,
        // defaulting to Fingerprints.txt in the data folder.
        tmp = gSettings.getSetting("chk", gFingerPrintsPath);
		gFingerPrintsSet = gSettings.containsSetting("chk");
		boolean gFingerPrintsActive;
		if (tmp.equalsIgnoreCase("off")) {
			gFingerPrints = null;
			gFingerPrintsPath = null;
			gFingerPrintsActive = false;
		} else {
			gFingerPrints = new File(tmp);
			gFingerPrintsPath = GSM2Helper.getFullPath(gFingerPrints);
			gFingerPrintsActive = true;
		}
        tmp = gSettings.getSetting("fpx", gExportFingerprint ? "1" : "0");
		gExportFingerprint = !tmp.equalsIgnoreCase("0");
        tmp = String.valueOf(gExportStructure);
        tmp = gSettings.getSetting("dbg", tmp);
		try {
			gExportStructure = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportStructure = 0;
		}
        tmp = String.valueOf(gExportPlain);
        tmp = gSettings.getSetting("dec", tmp);
		try {
			gExportPlain = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportPlain = 0;
		}
        tmp = String.valueOf(gExportRaw);
        tmp = gSettings.getSetting("raw", tmp);
		try {
			gExportRaw = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportRaw = 0;
		}

        tmp = String.valueOf(gExportPlane);
        tmp = gSettings.getSetting("pln", tmp);
		try {
			gExportPlane = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportPlane = 0;
		}
		File gXSLT;
		boolean gXSLTActive;
        // As with chk, "off" disables the stylesheet and any other text is a path; the transformer
        // is built later only when that file exists.
        tmp = gSettings.getSetting("xsl", gXSLTPath);
		if (tmp.equalsIgnoreCase("off")) {
			gXSLT = null;
			gXSLTPath = null;
			gXSLTActive = false;
		} else {
			gXSLT = new File(tmp);
			gXSLTPath = GSM2Helper.getFullPath(gXSLT);
			gXSLTActive = true;
		}
        tmp = String.valueOf(gExportTone);
        tmp = gSettings.getSetting("ton", tmp);
		try {
			gExportTone = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportTone = 0;
		}
        tmp = String.valueOf(gExportToneVideo);
        tmp = gSettings.getSetting("tnv", tmp);
		try {
			gExportToneVideo = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportToneVideo = 0;
		}
        tmp = String.valueOf(gExportTriggerline);
        tmp = gSettings.getSetting("trg", tmp);
		try {
			gExportTriggerline = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportTriggerline = 0;
		}
        tmp = String.valueOf(gExportViolatorMarker);
        tmp = gSettings.getSetting("vmk", tmp);
		try {
			gExportViolatorMarker = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportViolatorMarker = 0;
		}
        tmp = String.valueOf(gViolatorMarkerLineWidth);
        tmp = gSettings.getSetting("vms", tmp);
		try {
			gViolatorMarkerLineWidth = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gViolatorMarkerLineWidth = 0;
		}
        tmp = String.valueOf(gViolatorMarkerType);
        gViolatorMarkerType = gSettings.getSetting("vmt", tmp);

        tmp = String.valueOf(gViolatorMarkerHalf);
        gViolatorMarkerHalf = Integer.parseInt(gSettings.getSetting("vmz", tmp));

        tmp = String.valueOf(gExportPPM);
        tmp = gSettings.getSetting("ppm", tmp);
		try {
			gExportPPM = Integer.parseInt(tmp);
		} catch (NumberFormatException ex) {
			gExportPPM = 0;
		}
		// PPM and RAW export exclude each other: a stored PPM choice clears RAW, and on the
		// command line the later of -raw and -ppm wins because each clears the other.
		if (gExportPPM != 0) {
			gExportRaw = 0;
		}

        tmp = String.valueOf(gVideoFrameAt);
		// Kept as text here; it is split on commas and turned into seconds or meters once all
		// switches are read.
		gVideoFrameAt = gSettings.getSetting("vzz", tmp);

        tmp = gSettings.getSetting("gsc", gCompatMode ? "1" : "0");
        gCompatMode = !tmp.equalsIgnoreCase("0");

        tmp = String.valueOf(gOnFileProcessed);
        gOnFileProcessed = createFile(gSettings.getSetting("exe", tmp));

        tmp = gSettings.getSetting("lpi", tmp);
        int gPlateIndex = 0;
        try {
            gPlateIndex = Integer.parseInt(tmp);
        } catch (NumberFormatException ex) {
            gPlateIndex = 0;
        }

        // Two-state parser: in state 0 an argument is compared, ignoring case, with the known
        // switches, and a match selects a value slot; the next argument is stored in that slot and
        // the state returns to 0. Unknown arguments are ignored, a value that does not parse
        // leaves the previous value, and a switch as the last argument has no effect. "-jcq 90
        // -foo -src in" sets quality 90, ignores "-foo" and reads the input folder "in".
        int param = 0;
		for (String s : args) {
			switch (param) {
				case 0:
					if (s.equalsIgnoreCase("-src")) {
						param = 1;
					} else if (s.equalsIgnoreCase("-dst")) {
						param = 2;
					} else if (s.equalsIgnoreCase("-key")) {
						param = 3;
					} else if (s.equalsIgnoreCase("-pwd")) {
						param = 4;
					} else if (s.equalsIgnoreCase("-jcq")) {
						param = 5;
					} else if (s.equalsIgnoreCase("-scl")) {
						param = 6;
					} else if (s.equalsIgnoreCase("-scv")) {
						param = 7;
					} else if (s.equalsIgnoreCase("-shl")) {
						param = 8;
					} else if (s.equalsIgnoreCase("-shv")) {
						param = 9;
					} else if (s.equalsIgnoreCase("-neg")) {
						param = 10;
					} else if (s.equalsIgnoreCase("-ngv")) {
						param = 11;
					} else if (s.equalsIgnoreCase("-min")) {
						param = 12;
					} else if (s.equalsIgnoreCase("-max")) {
						param = 13;
					} else if (s.equalsIgnoreCase("-dbh")) {
						param = 14;
					} else if (s.equalsIgnoreCase("-dbv")) {
						param = 15;
					} else if (s.equalsIgnoreCase("-dbp")) {
						param = 16;
					} else if (s.equalsIgnoreCase("-avi")) {
						param = 17;
					} else if (s.equalsIgnoreCase("-ifr")) {
						param = 18;
					} else if (s.equalsIgnoreCase("-ofr")) {
						param = 19;
					} else if (s.equalsIgnoreCase("-vbr")) {
						param = 20;
					} else if (s.equalsIgnoreCase("-xml")) {
						param = 21;
					} else if (s.equalsIgnoreCase("-exc")) {
						param = 22;
					} else if (s.equalsIgnoreCase("-mp4")) {
						param = 23;
					} else if (s.equalsIgnoreCase("-chk")) {
						param = 24;
					} else if (s.equalsIgnoreCase("-fpx")) {
						param = 25;
					} else if (s.equalsIgnoreCase("-fdv")) {
						param = 26;
					} else if (s.equalsIgnoreCase("-dbg")) {
						param = 27;
					} else if (s.equalsIgnoreCase("-dec")) {
						param = 28;
					} else if (s.equalsIgnoreCase("-raw")) {
						param = 29;
					} else if (s.equalsIgnoreCase("-pln")) {
						param = 30;
					} else if (s.equalsIgnoreCase("-xsl")) {
						param = 31;
					} else if (s.equalsIgnoreCase("-ppm")) {
						param = 32;
					} else if (s.equalsIgnoreCase("-vzz")) {
						param = 33;
					} else if (s.equalsIgnoreCase("-gsc")) {
						param = 34;
					} else if (s.equalsIgnoreCase("-exe")) {
						param = 35;
					} else if (s.equalsIgnoreCase("-ton")) {
						param = 36;
					} else if (s.equalsIgnoreCase("-tnv")) {
						param = 37;
					} else if (s.equalsIgnoreCase("-lpi")) {
						param = 38;
					} else if (s.equalsIgnoreCase("-vmk")) {
						param = 39;
					} else if (s.equalsIgnoreCase("-vms")) {
                        param = 40;
                    } else if (s.equalsIgnoreCase("-vmt")) {
						param = 41;
					} else if (s.equalsIgnoreCase("-xmi")) {
						param = 42;
					} else if (s.equalsIgnoreCase("-sub")) {
						param = 43;
					} else if (s.equalsIgnoreCase("-fol")) {
						param = 44;
					} else if (s.equalsIgnoreCase("-mir")) {
						param = 45;
					} else if (s.equalsIgnoreCase("-sux")) {
						param = 46;
					} else if (s.equalsIgnoreCase("-vmz")) {
						param = 47;
					} else if (s.equalsIgnoreCase("-trg")) {
						param = 48;
					} else if(s.equalsIgnoreCase("-?") || s.equalsIgnoreCase("-hlp") || s.equalsIgnoreCase("-help")) {
						gHelp = true;
					}
					break;
				case 1:
					gInputFolder = new File(s);
					gInputFolderPath = GSM2Helper.getFullPath(gInputFolder);
					param = 0;
					break;
				case 2:
					gOutputFolder = new File(s);
					gOutputFolderPath = GSM2Helper.getFullPath(gOutputFolder);
					param = 0;
					break;
				case 3:
					gKeyFolder = new File(s);
					gKeyFolderPath = GSM2Helper.getFullPath(gKeyFolder);
					param = 0;
					break;
				case 4:
					gPassword = s;
					param = 0;
					break;
				case 5:
					tmp = s;
					// The empty catch keeps the stored or default quality when the value is not a
					// number; every numeric case below follows this rule.
					try {
						gQuality = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 6:
					tmp = s;
					if(gImageDiscardLevelOverride) {
						gImageDiscardLevel = tmp;
						gImageDiscardLevelOverride = false;
					} else {
						gImageDiscardLevel = gImageDiscardLevel.isEmpty() ? tmp : gImageDiscardLevel + "," + tmp;
					}
					param = 0;
					break;
				case 7:
					tmp = s;
					if(gFrameDiscardLevelOverride) {
						gFrameDiscardLevel = tmp;
						gFrameDiscardLevelOverride = false;
					} else {
						gFrameDiscardLevel = gFrameDiscardLevel.isEmpty() ? tmp : gFrameDiscardLevel + "," + tmp;
					}
					param = 0;
					break;
				case 8:
					tmp = s;
					if(gImageShiftLevelOverride) {
						gImageShiftLevel = tmp;
						gImageShiftLevelOverride = false;
					} else {
						gImageShiftLevel = gImageShiftLevel.isEmpty() ? tmp : gImageShiftLevel + "," + tmp;
					}
					param = 0;
					break;
				case 9:
					tmp = s;
					if(gFrameShiftLevelOverride) {
						gFrameShiftLevel = tmp;
						gFrameShiftLevelOverride = false;
					} else {
						gFrameShiftLevel = gFrameShiftLevel.isEmpty() ? tmp : gFrameShiftLevel + "," + tmp;
					}
					param = 0;
					break;
				case 10:
					tmp = s;
					try {
						gImageNegative = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 11:
					tmp = s;
					try {
						gFrameNegative = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 12:
					tmp = s;
					try {
						// gMinSet is set only after a successful parse, so "-min abc" counts as
						// not given; -max treats gMaxSet the same way.
						gMinIndex = Integer.parseInt(tmp);
						gMinSet = true;
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 13:
					tmp = s;
					try {
						gMaxIndex = Integer.parseInt(tmp);
						gMaxSet = true;
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 14:
					tmp = s;
					try {
						gImageDatabarHeight = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 15:
					tmp = s;
					try {
						gFrameDatabarHeight = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 16:
					tmp = s;
					try {
						gDatabarPosition = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 17:
					tmp = s;
					try {
						gExportVideo = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 18:
					tmp = s;
					try {
						gInputFrameRate = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 19:
					tmp = s;
					try {
						gOutputFrameRate = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 20:
					tmp = s;
					try {
						gVBR = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 21:
					tmp = s;
					try {
						gExportXML = Integer.parseInt(tmp);
						gExportXMLSet = true;
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				// Case order inside the switch does not matter; this slot holds the -xmi value as
				// raw text, parsed into indices once all options are read.
				case 42:
					tmp = s;
					gExportXMLIndex = tmp;
					gExportXMLIndexSet = true;
					param = 0;
					break;
				case 22:
					gExclude = s;
					param = 0;
					break;
				case 23:
					gMP4Video = !s.equalsIgnoreCase("0");
					param = 0;
					break;
				// Same "off" rule as the stored chk value; an explicit -chk also marks the option
				// as given, so compatibility mode keeps the user's choice.
				case 24:
					tmp = s;
					if (tmp.equalsIgnoreCase("off")) {
						gFingerPrints = null;
						gFingerPrintsPath = null;
						gFingerPrintsActive = false;
					} else {
						gFingerPrints = new File(tmp);
						gFingerPrintsPath = GSM2Helper.getFullPath(gFingerPrints);
						gFingerPrintsActive = true;
					}
					gFingerPrintsSet = true;
					param = 0;
					break;
				case 25:
					tmp = s;
					gExportFingerprint = !tmp.equalsIgnoreCase("0");
					param = 0;
					break;
				case 26:
					tmp = s;
					try {
						gFrameRateDiv = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 27:
					tmp = s;
					try {
						gExportStructure = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 28:
					tmp = s;
					try {
						gExportPlain = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 29:
					tmp = s;
					try {
						gExportRaw = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					if (gExportRaw != 0) {
						gExportPPM = 0;
					}
					param = 0;
					break;

                case 30:
					tmp = s;
					try {
						gExportPlane = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;

				case 31:
					tmp = s;
					if (tmp.equalsIgnoreCase("off")) {
						gXSLT = null;
						gXSLTPath = null;
						gXSLTActive = false;
					} else {
						gXSLT = new File(tmp);
						gXSLTPath = GSM2Helper.getFullPath(gXSLT);
						gXSLTActive = true;
					}
					param = 0;
					break;
				case 32:
					tmp = s;
					try {
						gExportPPM = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					if (gExportPPM != 0) {
						gExportRaw = 0;
					}
					param = 0;
					break;

				case 33:
					tmp = s;
					if(gVideoFrameAtOverride) {
						gVideoFrameAt = tmp;
						gVideoFrameAtOverride = false;
					} else {
						gVideoFrameAt = gVideoFrameAt.isEmpty() ? tmp : gVideoFrameAt + "," + tmp;
					}
					param = 0;
					break;

				case 34:
					tmp = s;
					gCompatMode = !tmp.equalsIgnoreCase("0");
					param = 0;
					break;

                // An empty value gives null from createFile and turns the hook off.
                case 35:
                    tmp = s;
                    gOnFileProcessed = createFile(tmp);
                    param = 0;
                    break;

                case 36:
					tmp = s;
					try {
						gExportTone = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 37:
					tmp = s;
					try {
						gExportToneVideo = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;

                case 38:
                    tmp = s;
                    try {
                        gPlateIndex = Integer.parseInt(tmp);
                    } catch (NumberFormatException e) {
                    }
                    param = 0;
                    break;

				case 39:
					tmp = s;
					try {
                        gExportViolatorMarker = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;

                case 40:
                    tmp = s;
                    try {
                        gViolatorMarkerLineWidth = Integer.parseInt(tmp);
                    } catch (NumberFormatException e) {
                    }
                    param = 0;
                    break;

				case 41:
					gViolatorMarkerType = s;
					param = 0;
					break;
				case 43:
					tmp = s;
					try {
						gRecurse = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				// An explicit -fol enables XPath folders even when no "fol" setting was stored.
				case 44:
					tmp = s;
	        		gOutputFolderXPathFile = new File(tmp);
					gOutputFolderXPathFilePath = GSM2Helper.getFullPath(gOutputFolderXPathFile);
					gOutputFolderXPathFileSet = true;
					param = 0;
					break;
				case 45:
					tmp = s;
					try {
						gMirrorFolders = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 46:
					tmp = s;
					gRecurseExclude = tmp;
					param = 0;
					break;
				case 47:
					tmp = s;
					try {
						gViolatorMarkerHalf = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				case 48:
					tmp = s;
					try {
						gExportTriggerline = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
					}
					param = 0;
					break;
				default:
					param = 0;
					break;
			}
		}

        // Compatibility mode collects files named "compat-*.xsl", in any case, from the data
        // folder, switches XML export to per-object files unless -xml or a stored value chose
        // otherwise, turns fingerprint checking off unless chk was given, and widens unset min and
        // max bounds to the int extremes so every image and frame falls inside them.
        File[] gCompatXSLFiles;
        if (gCompatMode) {
			gCompatXSLFiles = APPDATAFOLDER.listFiles((File f) -> {
				String filename = f.getName().toLowerCase();
				return filename.startsWith("compat-") && filename.endsWith(".xsl");
			});
			if (!gExportXMLSet) {
				gExportXML = 1;
			}
			if (!gFingerPrintsSet) {
				gFingerPrintsActive = false;
			}
			if (!gMinSet) {
				gMinIndex = Integer.MIN_VALUE;
			}
			if (!gMaxSet) {
				gMaxIndex = Integer.MAX_VALUE;
			}
		} else {
			gCompatXSLFiles = new File[0];
		}

        // Search order for the native library: the application folder, each entry in it matching
        // "gs*media*" followed by all of its subfolders depth first, the working folder, and on
        // non-Windows systems /usr/lib. The first folder where loading succeeds wins.
        List<File>libFolders = new ArrayList<>();
        libFolders.add(APPLICATION.getApplicationFolder());

        File[] gsmediadirs = findGSMediaFolders(APPLICATION.getApplicationFolder());
        if (gsmediadirs!=null && gsmediadirs.length>0) {
            libFolders.addAll(Arrays.asList(gsmediadirs));
            for (File gsmd : gsmediadirs) {
                getSubFolders(gsmd, libFolders);
            }
        }

        // The library may also be in the current folder
        libFolders.add(new File("."));

        if (!OS.toLowerCase().contains("windows")) {
            libFolders.add(new File("/usr/lib"));
        }

        GSMediaLibInterface lib = null;
        // Try each folder until the library loads
        for (File folder: libFolders) {
            lib = loadGSMediaLibrary(JGSMDHFile.getFullPath(folder));
            if (lib!=null) {
                break;
            }
        }

        if (lib==null) {
            // Builds one ";"-separated list of the searched folders for the message when no folder
            // held the library.
            StringBuilder dirs = new StringBuilder(libFolders.get(0).getPath());
            for (File dir: libFolders) {
                dirs.append(";").append(dir.getPath());
            }

            System.out.println("!> GS Media Library not found in: " + dirs);
        }

        gMediaLib = lib;

        // The version string comes from the library only when it loaded; otherwise it is "unknown"
        // and the version check below is skipped by the null test.
        String libVersion = gMediaLib == null ? "unknown" : gMediaLib.gsmd_lib_version();
        // When the application runs under another name, the help banner appends a suffix derived
        // from that name with JGSMDHString.right; for the base name the suffix is empty.
        String appVersion = APPLICATION.getApplicationName().equalsIgnoreCase("GSMJ2Convert") ? "" : JGSMDHString.right(APPLICATION.getApplicationName(), -"GSMJ2Convert".length());

		// Help is printed before any native initialisation, key or file work, and main returns
		// right after it.
		if(gHelp) {
            System.out.println(" > GSMJ2Convert version " + PropertyReader.getInstance().getVersion() + " "+ appVersion);
            System.out.println("   GS Media Library version " + libVersion);
			System.out.println();
            System.out.println("   Application folder: " + APPLICATION.getApplicationFolder());
            System.out.println("   Data folder: " + APPDATAFOLDER);
			System.out.println();
			System.out.println("   -src <FOLDER>: source folder. Default './MJ2'");
			System.out.println("   -sub <0/1>: search in subfolders. Default 0");
			System.out.println("   -sux <MASKS>: exclude subfolders matching MASKS. Multiple masks can be specified, separated by a semicolon. Default none");
			System.out.println("   -dst <FOLDER>: destination folder. Default './JPG'");
			System.out.println("   -fol <XPATHFILE>: create output subfolders. XPATHFILE must point to a text file containing one XPath statement per line. Default none");
			System.out.println("   -mir <0/1>: mirror input subfolders to output. Default 0");
			System.out.println("   -key <FOLDER>: folder containing decryption keys. Default '{APPDATA}/Keys'");
			System.out.println("   -pwd <PASSWORD>: decryption password. Default none");
			System.out.println("   -jcq <0..100>: JPEG compression quality. Default 75");
			System.out.println("   -scl <0..4>: image scale. 0 = full scale, 1 = half scale, 2 = quarter scale, 3 = one-eight scale, 4 = one-sixteenth scale. Default 0");
			System.out.println("   -scv <0..4>: video scale. 0 = full scale, 1 = half scale, 2 = quarter scale, 3 = one-eight scale, 4 = one-sixteenth scale. Default 0");
			System.out.println("   -shl <0..4>: image bit shift level. Default 0");
			System.out.println("   -shv <0..4>: video bit shift level. Default 0");
            System.out.println("   -ton <0/1>: image tonemapping. Default 0");
            System.out.println("   -tnv <0/1>: video tonemapping. Default 0");
            System.out.println("   -lip <0..9>: index of number plate cutout. If greater than zero, the number plate will be tonemapped using parameters derived from the first image, for a more optimal result. Default 0");
            System.out.println("   -neg <0/1>: negative image off/on. Default 0");
			System.out.println("   -ngv <0/1>: negative video off/on. Default 0");
			System.out.println("   -min <-n..n>: index to start at. 0..n image index, -n..-1 frame index. Default 0");
			System.out.println("   -max <-n..n>: index to stop at. 0..n image index, -n..-1 frame index. Default 1");
			System.out.println("   -vzz <nm> or <ns>: export video frame at n meter or n seconds after the offence mark. The frame must be within the min max range. Default off");
			System.out.println("   -dbh <0..n>: image databar height. Negative value means databar is at the top, positive value means databar is at the bottom. Default 0");
			System.out.println("   -dbv <0..n>: video databar height. Negative value means databar is at the top, positive value means databar is at the bottom. Default 0");
			System.out.println("   -dbp <-1/1>: databar position. -1 means databar is at the top, +1 means databar is at the bottom. Default 1");
			System.out.println("   -avi <0/1>: export video off/on. Default 0");
			System.out.println("   -ifr <1..n>: video input framerate. Default 10");
			System.out.println("   -ofr <1..n>: video output framerate. Default 10");
			System.out.println("   -fdv <1..n>: divide framerate by N. Default 1");
			System.out.println("   -vbr <1..31>: video quality. 1 = best, 31 = worst. Default 1");
			System.out.println("   -xml <0/1/2>: export XML off/merged/separate. Default all");
			System.out.println("   -xmi <JP2 INDEX>: if file contains multiple JP2s/MJ2s, specify which XMLs to export. Value can either be a single index, or several indices separated by ','. Default 0");
            System.out.println("   -xsl <FILE>: convert XML using this XSLT stylesheet. Default off");
			System.out.println("   -exc <0:0..9, 1:0..9, ...>: exclude certain images or frames. Format per block <JP2 index>:<range start>..<range end>. Range can be a single number, JP2 index (in CGE) can be omitted. Default empty");
			System.out.println("   -mp4 <0/1>: export video as MPEG-4. Default 0");
			System.out.println("   -chk <FILE>: verify fingerprints using this list of fingerprints. Default '{APPDATA}/Fingerprints.txt'");
			System.out.println("   -fpx <1/0>: export fingerprints information. Default 0");
			System.out.println("   -dec <1/0>: export original file without encryption or digital signature. Default 0");
			System.out.println("   -dbg <0, 1, 2>: export JP2 and CGE file structure information (single or double pass). Default 0");
            System.out.println("   -raw <1/0>: export RAW file. Default 0");
			System.out.println("   -pln <1/0>: export RAW file as plane-ordered instead of pixel-ordered. Default 0");
			System.out.println("   -ppm <1/0>: export PPM file. Default 0");
			System.out.println("   -gsc <1/0>: GSConvert naming/export compatibility mode. XSL stylesheets used for conversion \n should be placed in the application folder and be named 'compat-<XMLIndex>.xsl', where <XMLIndex> is the XML index conforming the SDI standard (0 = main XML, 1..n = image XMLs). Default 0");
			System.out.println("   -exe <FILE>: execute an application or script whenever a file has been processed. Default off");
            System.out.println("   -ton <1/0>: tonemap image on/off. Default 0");
            System.out.println("   -tnv <1/0>: tonemap video frames on/off. Default 0");
            System.out.println("   -lpi <0..n>: specify index of license plate cutout. Default 0");
            System.out.println("   -trg <1/0>: show triggerline on exported JPEG of first high resolution image. Default 0");
			System.out.println("   -vmk <1/0>: show violator marking on exported JPEG of first high resolution image. Default 0");
            System.out.println("   -vms <0..n>: width of the lines used for drawing overlays. If 0, the line width is scaled according to the discard level. 10 on level 0, 5 on level 1, 2 on level 2 and 1 for levels 3 and 4. Default 0");
            System.out.println("   -vmt <rectangle/plus/cross/cross+rectangle>: show the violator marking as a bounding rectangle or centered cross, or both. Default rectangle");
            System.out.println("   -vmz size/2 of <rectangle/cross/cross+rectangle>:  Default 250");
			return;
		}

        // The divisor applies to both rates after all options are read, as double division: input
        // 10 and output 10 with -fdv 2 become 5.0 and 5.0.
        gInputFrameRate /= gFrameRateDiv;
        gOutputFrameRate /= gFrameRateDiv;
        int versionMajor;
        int versionMinor;
		if (gMediaLib == null) {
			versionMajor = 0;
			versionMinor = 0;
		} else {
            // The version is split at dots and only the first two parts are read as major and
            // minor, each falling back to 0 when not a number.
            String[] parts = JGSMDHString.split(libVersion, ".", 4, true);

            versionMajor = JGSMDHString.toInteger(parts[0], 0);
            versionMinor = JGSMDHString.toInteger(parts[1], 0);
		}
		// && binds tighter than ||, so this reads major < 4 or (major 4 and minor < 5): "4.4" and
		// "3.9" turn PPM and RAW off, while "4.5" and "5.0" keep them.
		if (versionMajor < 4 || versionMajor == 4 && versionMinor < 5) {
			gExportPPM = 0;
			gExportRaw = 0;
			System.out.println("!> Export PPM and export RAW require GS Media Library 4.5 or newer");
		}

		System.out.println(" > Parameters");
		System.out.println();
		System.out.println("   Input folder = " + gInputFolderPath);
		System.out.println("   Search subfolders = " + (gRecurse != 0 ? "yes" : "no"));
		System.out.println("   Exclude subfolders = " + gRecurseExclude);
		System.out.println("   Output folder = " + gOutputFolderPath);
		if(gOutputFolderXPathFileSet) System.out.println("   Output subfolders XPath file = " + gOutputFolderXPathFilePath);
        System.out.println("   Mirror input folders = " + (gMirrorFolders != 0 ? "yes" : "no"));
        System.out.println("   Key folder = " + gKeyFolderPath);
		// The password is never echoed; a non-empty one shows as asterisks.
		System.out.println("   Password = " + (gPassword == null || gPassword.isEmpty() ? "" : "********"));
		System.out.println("   Image discard level = " + gImageDiscardLevel);
		System.out.println("   Video discard level = " + gFrameDiscardLevel);
		System.out.println("   Image shift level = " + gImageShiftLevel);
		System.out.println("   Frame shift level = " + gFrameShiftLevel);
        System.out.println("   Tonemap image = " + (gExportTone != 0 ? "yes" : "no"));
        System.out.println("   Tonemap video = " + (gExportToneVideo != 0 ? "yes" : "no"));
        System.out.println("   Plate index = " + gPlateIndex);
		System.out.println("   Negative image = " + (gImageNegative != 0 ? "yes" : "no"));
		System.out.println("   Negative video = " + (gFrameNegative != 0 ? "yes" : "no"));
		System.out.println("   Draw triggerline (if present) = " + (gExportTriggerline != 0 ? "yes" : "no"));
		System.out.println("   Draw violator marking (if present) = " + (gExportViolatorMarker != 0 ? "yes" : "no"));
		System.out.println("   Violator marking line width = " + (gViolatorMarkerLineWidth<=0 ? "automatic" : gViolatorMarkerLineWidth));
		System.out.println("   Violator marking type = " + gViolatorMarkerType);
		System.out.println("   Start index = " + gMinIndex);
		System.out.println("   Stop index = " + gMaxIndex);
		System.out.println("   Video frame position(s) = " + gVideoFrameAt);
		System.out.println("   Databar height = " + gImageDatabarHeight);
		System.out.println("   Video databar height = " + gFrameDatabarHeight);
		System.out.println("   Databar position = " + (gDatabarPosition <= 0 ? "top" : "bottom"));
		System.out.println("   Export video = " + (gExportVideo != 0 ? "yes" : "no"));
		System.out.println("   Video input framerate = " + gInputFrameRate);
		System.out.println("   Video output framerate = " + gOutputFrameRate);
		System.out.println("   Video quality = " + gVBR);

		// gExportXML 2 means one merged XML per input file and 1 one XML per JP2 object; any other
		// nonzero value still exports per object but prints as "no" here.
		boolean merged = gExportXML == 2, separate = gExportXML == 1;
		System.out.println("   Export XML = " + (merged ? "merged" : (separate ? "separate" : "no")));
		if (merged || separate) {
			System.out.println("   Export XMLs = " + (gExportXMLIndex == null ? "all" : gExportXMLIndex));
		}

		if(gXSLTActive) System.out.println("   XSLT stylesheet = " + gXSLTPath);
		System.out.println("   Exclude images/frames = " + gExclude);
		System.out.println("   Export video as MPEG-4 = " + (gMP4Video ? "yes" : "no"));
		System.out.println("   Verify fingerprints = " + (gFingerPrintsActive ? "yes" : "no"));
		if(gFingerPrintsActive) System.out.println("   Fingerprints list = " + gFingerPrintsPath);
		System.out.println("   Export fingerprint info = " + (gExportFingerprint ? "yes" : "no"));
		// gExportPlain is a bit set: value 2 saves the decrypted container, value 1 the decrypted
		// JP2 or container entry, and 3 does both.
		System.out.println("   Export unencrypted/unsigned container = " + ((gExportPlain & 2) == 2 ? "yes" : "no"));
		System.out.println("   Export unencrypted/unsigned file = " + ((gExportPlain & 1) == 1 ? "yes" : "no"));
		System.out.println("   Export RAW = " + (gExportRaw != 0 ? "yes" : "no"));
		if (gExportRaw != 0) {
			System.out.println("   Export RAW plane-ordered = " + (gExportPlane != 0 ? "yes" : "no"));
		}
		System.out.println("   Export PPM = " + (gExportPPM != 0 ? "yes" : "no"));
		System.out.println("   Export file structure info = " + (gExportStructure != 0 ? "yes" : "no"));
		System.out.println("   Number of structure analysis passes = " + gExportStructure);
        System.out.println("   GSConvert naming/export compatibility mode = " + (gCompatMode ? "yes" : "no"));
		if (gCompatMode) {
			for (File xsl : gCompatXSLFiles) {
				System.out.println("   Compatibility mode XSL file = " + xsl.getName());
			}
		}

        System.out.println("   Execute application or script = " + gOnFileProcessed);

        XSLTransformer gXSLTTransformer;
		// The main stylesheet is compiled once for the whole run; a missing file or a load error
		// leaves it null, and the XSLT steps for per-object and merged XML are then skipped.
		if (gXSLTActive && gXSLT != null && gXSLT.exists()) {
			try {
				gXSLTTransformer = new XSLTransformer(gXSLT);
			} catch (XSLTransformException ex) {
				gXSLTTransformer = null;
			}
		} else {
			gXSLTTransformer = null;
		}

        if (gCompatMode) {
			int index;
			for (File xsl : gCompatXSLFiles) {
				String filename = xsl.getName().toLowerCase();
				// The index is the text between "compat-" and ".xsl": "compat-0.xsl" gives 0 and
				// "compat-12.xsl" gives 12. A non-numeric middle maps to Integer.MAX_VALUE, so
				// such files sort last and a later one replaces an earlier one under that shared
				// key.
				String indexStr = filename.substring("compat-".length(), filename.length() - ".xsl".length());
				try {
					index = Integer.parseInt(indexStr);
				} catch (NumberFormatException ex) {
					index = Integer.MAX_VALUE;
				}
				try {
					XSLTransformer tf = new XSLTransformer(xsl);
					gCompatXSLTransformers.put(index, tf);
					System.out.printf(" > XSL transformer for XML %d loaded%n", index);
				} catch (XSLTransformException ex) {
					gCompatXSLTransformers.put(index, null);
					System.out.printf("!> XSL transformer for XML %d failed to load (XSL transform exception: %s)%n", index, ex.getLocalizedMessage());
				}
			}
		}

        // Order by x, then by y
        Comparator<Point> pointComparator = (Point a, Point b) -> {
			if (a.x < b.x) {
				return -1;
			} else if (a.x > b.x) {
				return 1;
			} else {
				if (a.y < b.y) {
					return -1;
				} else if (a.y > b.y) {
					return 1;
				}
			}
			return 0;
		};
		// Exclusions as points: x is the 1-based JP2 object number, or 0 for every object, and y
		// the image or frame index; the comparator gives the TreeSet the ordering and equality its
		// contains lookups in the export loop need.
		TreeSet<Point> gExcludes = new TreeSet<>(pointComparator);
		GSM2Helper.excludesToList(gExclude, gExcludes);

        File[] gFiles;
		if (gInputFolder.exists() && gInputFolder.isDirectory()) {
			System.out.println(" > Input folder exists, searching for files...");
			// Collects files with the five listed extensions, passing over subfolders whose names
			// match any of the ";"-separated masks; subfolders are searched only when -sub is
			// nonzero.
			gFiles = JGSMDHFile.listFiles(gInputFolder, new JGSMDFileExtensionFilter(false, JGSMDHString.split(gRecurseExclude, ";"), null, new String[] { ".mj2", ".mj2.p7s", ".cge", ".sdi", ".jp2" }), gRecurse != 0);
			if (gFiles.length == 1) {
				System.out.println(" > Found 1 file");
			} else {
				System.out.println(" > Found " + gFiles.length + " files");
			}
		} else {
			System.out.println("!> Input folder does not exist!");
			gFiles = new File[0];
		}

        // A missing output folder is created; if the path exists but is a regular file, the run
        // stops before the library is initialised.
        if (!gOutputFolder.exists() && !gOutputFolder.mkdirs()) {
            System.out.println("!> Output folder does not exist and cannot be created. Terminating...");
            return;
        }

		if (gOutputFolder.exists() && !gOutputFolder.isDirectory()) {
			System.out.println("!> Output folder does not exist. Terminating...");
			return;
		}

        // The library is initialised only after every check that can end the run without it, so
        // those early returns need no finalize call.
        if (gMediaLib == null || gMediaLib.gsmd_lib_init() < 0) {
			System.out.println("!> Cannot initialize the media library. Terminating...");
			return;
		}

		PointerByReference pKeyList = new PointerByReference();
		// Both results are kept: a failed keylist open skips the keylist close at the end, and a
		// negative crypto init turns off every decrypt step and the crypto finalize call.
		boolean gKeyListOpen = gMediaLib.gsmd_crypto_keylist_open(pKeyList) >= 0;
		int gCryptoInited = gMediaLib.gsmd_crypto_init();

		if (gKeyFolder.exists() && gKeyFolder.isDirectory()) {
			System.out.println(" > Opening keylist and adding keys...");
			// ".p15" keys are added as they are. Any other ".key" file is converted once into a
			// sibling with ".p15" appended, such as "site.key" to "site.key.p15", unless that file
			// already exists, and the converted file is added when it is present afterwards.
			File[] keys = gKeyFolder.listFiles((File dir, String name) -> {
                return name.toLowerCase().endsWith(".p15") || name.toLowerCase().endsWith(".key");
			});
			String keyname;
			File tempKey;
			String tempKeyname;
            int result;
			int keyCount = 0;
			for (File key : keys) {
				// Canonical paths are handed to the library; when resolving fails the absolute
				// path is used, the same fallback main uses for every report and plain-copy path.
				try {
					keyname = key.getCanonicalPath();
				} catch (IOException ex) {
					keyname = key.getAbsolutePath();
				}
				System.out.println("KEYNAME=" + keyname);
                if (keyname.toLowerCase().endsWith(".p15")) {
					gMediaLib.gsmd_crypto_keylist_add(pKeyList.getValue(), keyname);
					keyCount++;
				} else {
					tempKey = new File(keyname + ".p15");
					try {
						tempKeyname = tempKey.getCanonicalPath();
					} catch (IOException ex) {
						tempKeyname = tempKey.getAbsolutePath();
					}
					System.out.println("P15KEYNAME=" + tempKeyname);
					if (!tempKey.exists()) {
						result = gMediaLib.gsmd_crypto_pem_to_p15(keyname, tempKeyname, "DALLETIA", "");
						System.out.println("PEMTOP15 " + result);
					}
					if (tempKey.exists()) {
						gMediaLib.gsmd_crypto_keylist_add(pKeyList.getValue(), tempKeyname);
						keyCount++;
					}
				}
			}
			if (keyCount == 1) {
				System.out.println(" > 1 key added");
			} else if (keyCount > 1) {
				System.out.println(" > " + keyCount + " keys added");
			} else {
				System.out.println(" > No keys added");
			}
		}

		TreeSet<Integer> exportXMLIndices = new TreeSet<>(new JGSMDIntegerComparator());
		// -xmi text becomes a sorted, duplicate-free set of non-negative indices: "2,0,x,2,-1"
		// gives {0, 2}. The ascending order matters because mergeXML finds selected parts with a
		// binary search.
		if (gExportXMLIndex != null && !gExportXMLIndex.isEmpty()) {
			String[] parts = JGSMDHString.split(gExportXMLIndex, ",");
            int index;
			for (String part : parts) {
                index = JGSMDHString.toInteger(part, Integer.MIN_VALUE);
				if (index >= 0) {
					exportXMLIndices.add(index);
				}
			}
		}

		// Native out-parameters shared by every file and JP2 in the run. A size reference at 0
		// means the pointer beside it holds nothing; each close is followed by resetting the size
		// to 0, and the reuse flags and cleanup tests below depend on that.
		List<String> fmtxmls = new ArrayList<>();
		PointerByReference pFileData = new PointerByReference();
		IntByReference pFileDataSize = new IntByReference(0);
		IntByReference pKeySetHandle = new IntByReference(0);
		IntByReference pDecryptedSize = new IntByReference(0);
		PointerByReference pFingerPrintName = new PointerByReference();
		PointerByReference pFingerPrint = new PointerByReference();
		PointerByReference pJP2 = new PointerByReference();
		// Five slots per channel, indexed by shift level 0..4; only slots for requested levels are
		// opened, and only those with a size above 0 are closed at the end.
		PointerByReference[] pImageRedLUT = { new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference() };
		PointerByReference[] pImageGreenLUT = { new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference() };
		PointerByReference[] pImageBlueLUT = { new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference() };
		PointerByReference[] pImageAlphaLUT = { new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference() };
		IntByReference[] pImageLUTSize = { new IntByReference(0), new IntByReference(0), new IntByReference(0), new IntByReference(0), new IntByReference(0) };
		PointerByReference[] pFrameRedLUT = { new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference() };
		PointerByReference[] pFrameGreenLUT = { new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference() };
		PointerByReference[] pFrameBlueLUT = { new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference() };
		PointerByReference[] pFrameAlphaLUT = { new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference() };
		IntByReference[] pFrameLUTSize = { new IntByReference(0), new IntByReference(0), new IntByReference(0), new IntByReference(0), new IntByReference(0) };
		PointerByReference pDBRedLUT = new PointerByReference();
		PointerByReference pDBGreenLUT = new PointerByReference();
		PointerByReference pDBBlueLUT = new PointerByReference();
		PointerByReference pDBAlphaLUT = new PointerByReference();
		IntByReference pDBLUTSize = new IntByReference(0);
		PointerByReference pRawExport = new PointerByReference();
		IntByReference pRawExportSize = new IntByReference(0);
		PointerByReference pRaw12 = new PointerByReference();
		IntByReference pRaw12Size = new IntByReference(0);
		PointerByReference pRaw8 = new PointerByReference();
		IntByReference pRaw8Size = new IntByReference(0);
		PointerByReference pJPEG = new PointerByReference();
		IntByReference pJPEGSize = new IntByReference(0);
		PointerByReference pPPM = new PointerByReference();
		IntByReference pPPMSize = new IntByReference(0);
		IntByReference pIsInt16 = new IntByReference(0);
		IntByReference pLeft = new IntByReference(0);
		IntByReference pTop = new IntByReference(0);
		IntByReference pWidth = new IntByReference(0);
		IntByReference pHeight = new IntByReference(0);
		IntByReference pPalette = new IntByReference(0);
		IntByReference pAlpha = new IntByReference(0);
		IntByReference pDuration = new IntByReference(0);
		IntByReference pThreads = new IntByReference(-1);
		IntByReference pPageCount = new IntByReference(0);
		IntByReference pFrameCount = new IntByReference(0);
		IntByReference pImageCount = new IntByReference(0);
		IntByReference pPageIndex = new IntByReference(0);
		IntByReference pIndex = new IntByReference(0);
		IntByReference pIsFrame = new IntByReference(0);
		IntByReference pEncryption = new IntByReference(0);
		DoubleByReference pScaleX = new DoubleByReference(1.0);
		DoubleByReference pScaleY = new DoubleByReference(1.0);
		PointerByReference pIProp = new PointerByReference();
		List<File> tmpFiles = new ArrayList<>();
		IntByReference pXMLCount = new IntByReference(0);
		PointerByReference pXML = new PointerByReference();
		IntByReference pXMLSize = new IntByReference(0);

		PointerByReference pToneParams = new PointerByReference();
		PointerByReference pTemp12 = new PointerByReference();
		IntByReference pTemp12Size = new IntByReference(0);
		PointerByReference pTemp = new PointerByReference();
		IntByReference pTempSize = new IntByReference(0);
		// Holds the objects of the current file in container order: a Pointer for an opened JP2,
		// MPEGVideo for a folder of video JPEGs and AVIVideo for an AVI entry; it is emptied after
		// each file.
		List<Object> JP2s = new ArrayList<>();

		// Starts at NULL so the container close after each file runs only once a container has
		// been opened.
		PointerByReference pCGE = new PointerByReference(Pointer.NULL);
		TreeSet<Integer> gImageShiftLevels = new TreeSet<>(new JGSMDIntegerComparator());
		TreeSet<Integer> gFrameShiftLevels = new TreeSet<>(new JGSMDIntegerComparator());
		TreeSet<Integer> gImageDiscardLevels = new TreeSet<>(new JGSMDIntegerComparator());
		TreeSet<Integer> gFrameDiscardLevels = new TreeSet<>(new JGSMDIntegerComparator());
		TreeSet<String> gFingerPrintsList = new TreeSet<>(new GSMDStringComparator());
		// Set true at the first frame processed and not cleared again in main, so the
		// frame-dimension priming calls run for that first frame of the run only.
		boolean frameOpened;
        frameOpened = false;

		// Names containing "front" or "exit" come first, then case-insensitive order
		Comparator<String> stringComparator = (String a, String b) -> {
			if (a == null) {
				if (b == null) {
					return 0;
				}
				return 1;
			} else if (b == null) {
				return -1;
			}
			String al = a.toLowerCase();
			boolean fa = al.contains("front") || al.contains("exit");
			String bl = b.toLowerCase();
			boolean fb = bl.contains("front") || bl.contains("exit");
			if (fa) {
				if (fb) {
					return a.compareToIgnoreCase(b);
				}
				return -1;
			} else if (fb) {
				return 1;
			}
			return a.compareToIgnoreCase(b);
		};

		// Maps each container entry name to its index inside the container, sorted so "front" and
		// "exit" entries are exported first; it is cleared after each container.
		TreeMap<String, Integer> gCGESort = new TreeMap<>(stringComparator);

		// Shift levels are parsed only for JPEG export; with RAW or PPM the sets start empty and
		// get level 0 further down, giving one raw export per image or frame.
		if (gExportRaw == 0 && gExportPPM == 0) {
			GSM2Helper.integersToList(gImageShiftLevel, gImageShiftLevels);
			GSM2Helper.integersToList(gFrameShiftLevel, gFrameShiftLevels);
		}
		// Discard levels are always parsed; an empty or unparsable list means level 0 only.
		GSM2Helper.integersToList(gImageDiscardLevel, gImageDiscardLevels);
		GSM2Helper.integersToList(gFrameDiscardLevel, gFrameDiscardLevels);
		if (gImageDiscardLevels.size() <= 0) {
			gImageDiscardLevels.add(0);
		}
		if (gFrameDiscardLevels.size() <= 0) {
			gFrameDiscardLevels.add(0);
		}
		System.out.println(" > Opening lookup tables...");
		// Lookup tables are opened per requested shift level clamped to 0..4, so a requested 7
		// fills slot 4; an empty image set opens slot 0 only.
		if (gImageShiftLevels.size() <= 0) {
			gMediaLib.gsmd_color_open_lookuptables(0, gImageNegative, pImageRedLUT[0], pImageGreenLUT[0], pImageBlueLUT[0], pImageAlphaLUT[0], pImageLUTSize[0]);
		} else {
            int shift;
			for (Integer imageShiftLevel : gImageShiftLevels) {
				shift = Math.max(0, Math.min(4, imageShiftLevel));
				gMediaLib.gsmd_color_open_lookuptables(shift, gImageNegative, pImageRedLUT[shift], pImageGreenLUT[shift], pImageBlueLUT[shift], pImageAlphaLUT[shift], pImageLUTSize[shift]);
			}
		}
		if (gFrameShiftLevels.size() <= 0) {
			// The frame set gets level 0 before its tables open, so frame shift exports always run
			// at least at level 0.
			gFrameShiftLevels.add(0);
			gMediaLib.gsmd_color_open_lookuptables(0, gFrameNegative, pFrameRedLUT[0], pFrameGreenLUT[0], pFrameBlueLUT[0], pFrameAlphaLUT[0], pFrameLUTSize[0]);
		} else {
            int shift;
			for (Integer frameShiftLevel : gFrameShiftLevels) {
				shift = Math.max(0, Math.min(4, frameShiftLevel));
				gMediaLib.gsmd_color_open_lookuptables(shift, gFrameNegative, pFrameRedLUT[shift], pFrameGreenLUT[shift], pFrameBlueLUT[shift], pFrameAlphaLUT[shift], pFrameLUTSize[shift]);
			}
		}
		// Tables with shift 0 and no negation, passed to every lookup call for the databar rows.
		gMediaLib.gsmd_color_open_lookuptables(0, 0, pDBRedLUT, pDBGreenLUT, pDBBlueLUT, pDBAlphaLUT, pDBLUTSize);
		System.out.println(" > Opened lookup tables");
		// With image tonemapping on and no shift level requested, the image set stays empty, so
		// only the tonemapped JPEG is written per image; with tonemapping off, level 0 is exported
		// instead.
		if (gExportTone == 0 && gImageShiftLevels.size() <= 0) {
			gImageShiftLevels.add(0);
		}
		if (gExportToneVideo == 0 && gFrameShiftLevels.size() <= 0) {
			gFrameShiftLevels.add(0);
		}

        // A missing or unreadable fingerprint list sets this false, and the file loop then stops
        // before opening the first file.
        boolean canContinue = true;
		if (gFingerPrintsActive) {
			System.out.println(" > Opening fingerprints list...");

			if (gFingerPrints != null && gFingerPrints.exists()) {
				try {
					FileReader fileReader = new FileReader(gFingerPrints);
					BufferedReader bufferedReader = new BufferedReader(fileReader);
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						// Lines are stored exactly as read, without trimming, and compared as
						// whole strings with each decrypted fingerprint.
						gFingerPrintsList.add(line);
					}
					bufferedReader.close();
					System.out.println(" > Opened fingerprints list");
				} catch (FileNotFoundException ex) {
					System.out.println("!> Fingerprints list not found");
					canContinue = false;
				} catch (IOException ex) {
					System.out.println("!> Cannot read fingerprints list");
					canContinue = false;
				}
			} else {
				System.out.println("!> Fingerprints list not found");
				canContinue = false;
			}
		}

		// Splits -vzz into positions: a trailing "m" means meters, a trailing "s" or no suffix
		// means seconds, and anything unparsable is dropped. "10m, 1.5s,x" gives a distance of 10
		// and a time of 1.5; an empty option yields one empty part, which fails to parse and adds
		// nothing.
		String[] framePositions = gVideoFrameAt.split(",");
		List<Double> gFrameDelaysTime = new ArrayList<>();
		List<Double> gFrameDelaysDistance = new ArrayList<>();
		for (String fpos : framePositions) {
			String fpost = fpos.trim().toLowerCase();
			Double delay;
			boolean inSeconds; // else meters
			if (fpost.endsWith("m")) {
				try {
					delay = Double.valueOf(fpost.substring(0, fpost.length() - 1));
                    inSeconds = false;
				} catch (NumberFormatException ex) {
					continue;
				}
			} else if (fpost.endsWith("s")) {
				try {
					delay = Double.valueOf(fpost.substring(0, fpost.length() - 1));
					inSeconds = true;
				} catch (NumberFormatException ex) {
					continue;
				}
			} else {
				try {
					delay = Double.valueOf(fpost);
					inSeconds = true;
				} catch (NumberFormatException ex) {
					continue;
				}
			}
			if (inSeconds) {
				gFrameDelaysTime.add(delay);
			} else {
				gFrameDelaysDistance.add(delay);
			}
		}

		int gFileIndex;
		gFileIndex = 0;
        String[] gFilesOutFilenames = new String[gFiles.length];
        String[] gFilesOutFileExtensions = new String[gFiles.length];
        String[] gFilesOutFoldernames = new String[gFiles.length];

        // First pass over all inputs: fixes each output folder, base name and extension, and
        // clears that base's side files. It runs to the end before any export, so errors appended
        // during the second pass never mix with files from an earlier run.
        for (File gFile: gFiles) {
            File outputBaseFolder;
            String ffoldername;
            String ffilename;
            String ffileext;
            int pos;

            outputBaseFolder = gMirrorFolders == 0 ? gOutputFolder : GSM2Helper.mirrorFolder(gFile.getParentFile(), gInputFolder, gOutputFolder);
            ffoldername = GSM2Helper.getFullPath(outputBaseFolder);
            ffilename = gFile.getName();
            // The double extension is tested first, so "run.mj2.p7s" becomes base "run" with
            // extension ".mj2.p7s"; an unlisted name like "a.b.txt" splits at the last dot into
            // "a.b" and ".txt".
            if (ffilename.toLowerCase().endsWith(".mj2.p7s")) {
                ffilename = ffilename.substring(0, ffilename.length() - ".mj2.p7s".length());
                ffileext = ".mj2.p7s";
            } else if (ffilename.toLowerCase().endsWith(".mj2")) {
                ffilename = ffilename.substring(0, ffilename.length() - ".mj2".length());
                ffileext = ".mj2";
            } else if (ffilename.toLowerCase().endsWith(".cge")) {
                ffilename = ffilename.substring(0, ffilename.length() - ".cge".length());
                ffileext = ".cge";
            } else if (ffilename.toLowerCase().endsWith(".sdi")) {
                ffilename = ffilename.substring(0, ffilename.length() - ".sdi".length());
				ffileext = ".sdi";
			} else if (ffilename.toLowerCase().endsWith(".jp2")) {
				ffilename = ffilename.substring(0, ffilename.length() - ".jp2".length());
				ffileext = ".jp2";
			} else {
				pos = ffilename.lastIndexOf(".");
				if (pos >= 0) {
					ffileext = ffilename.substring(pos);
					ffilename = ffilename.substring(0, pos);
				} else {
					ffileext = "";
				}
			}
            gFilesOutFilenames[gFileIndex] = ffilename;
            gFilesOutFoldernames[gFileIndex] = ffoldername;
            gFilesOutFileExtensions[gFileIndex] = ffileext;
            clearFiles(GSM2Helper.getFullPath(new File(new File(ffoldername), ffilename)));
            gFileIndex++;
        }

        gFileIndex = 0;

        List<File>exportedFiles = new ArrayList<>();
		// Second pass; gFileIndex walks the arrays filled by the first pass in the same order as
		// gFiles.
		for (File gFile : gFiles) {
			// exportedFiles gathers every file written for this input so they can be moved
			// together when XPath folders send the output elsewhere.
			exportedFiles.clear();
            String filename;
            String CGEfilenameNoExt;
            File plainFile;
            File plainFolder;
            File structFolder;
            String plainFilePath;
			String structFilePath;
            File structFile;
			PointerByReference pStructData;
			IntByReference pStructDataSize;
			IntByReference pStructDataEncryption;
			IntByReference pStructDataType;
			String fingerprint;
			String fingerprintname;
			System.out.println();
			System.out.println();
			String untrustedFingerprint = null;
            boolean untrusted = false;
			if (!canContinue) {
				break;
			}
            File outBaseFolder;
            File outFolder;
            String outFilename;
            String outFileExt;
            String outBaseFilename;
			String outFilepath;
			// outFolder starts equal to the base folder; only the XPath folder logic changes it,
			// and the move at the end of the iteration runs only when the two differ.
			outBaseFolder = new File(gFilesOutFoldernames[gFileIndex]);
			outFolder = outBaseFolder;
			outFilename = gFilesOutFilenames[gFileIndex];
			outFileExt = gFilesOutFileExtensions[gFileIndex];
			outBaseFilename = GSM2Helper.getFullPath(new File(outBaseFolder, outFilename));
			outFilepath = outBaseFilename;
			gFileIndex++;

			// The canonical path is used from here on for opening, as the external decryption
			// source and for the extension tests on frame selection and compatibility export.
			try {
				filename = gFile.getCanonicalPath();
			} catch (IOException ex) {
				System.out.println("!> Error resolving file path, skipping file (" + ex.getLocalizedMessage() + ")");
				exportedFiles.add(saveError(outBaseFilename, "!> Error resolving file path, skipping file (" + ex.getLocalizedMessage() + ")"));
				continue;
			}
			boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");
			File openssl ;
			// The external tool is looked for in the working folder on Windows and at a fixed
			// system path elsewhere; when it is absent the input is opened as it is.
			if (isWindows){
				openssl = new File(String.format("%s/openssl.exe", System.getProperty("user.dir")));
			}else{
				openssl =  new File("/usr/bin/openssl");
			}

			if(openssl.exists()) {
				String theSource = filename;
				// The decrypted archive goes next to the input with the last four characters of
				// the name replaced: "/in/a.cge" becomes "/in/a.tar" and "/in/a.mj2.p7s" becomes
				// "/in/a.mj2.tar".
				String theTarget = filename.substring(0, theSource.length()-4) + ".tar";
				File folder = gKeyFolder;
				// Every ".key" file in the key folder is tried in listing order; listFiles gives
				// null when the folder is missing, and then no key is tried.
				File[] listOfFiles = folder.listFiles();
				if (listOfFiles != null) {
					for (File file : listOfFiles) {
						if (file.isFile() && file.getName().endsWith(".key")){
							String theKey  = gKeyFolder.getAbsolutePath() + "/" + file.getName();

                            // The string is only used in messages; the process runs from the
                            // array, so each path stays one argument even with spaces in it.
                            String cmd = openssl.getAbsolutePath() + "  smime -decrypt -binary -in " +theSource+" -inform DER -out "+theTarget+" -inkey \"" + theKey + "\"" ;

                            String[] commandArray =  new String [] { openssl.getAbsolutePath(), "smime", "-decrypt", "-binary", "-in", theSource, "-inform", "DER", "-out",theTarget, "-inkey",  theKey};

                            System.out.println("Running: "+Arrays.toString(commandArray));
                            byte cmdresult = executeAndWait(commandArray);

							// The first key that leaves a non-empty target file ends the key loop,
							// and filename then points at the archive, so the library opens that
							// instead of the file as found.
							File fT = new File(theTarget);

							// Continue with the decrypted tar as input file
							if ((fT.length() > 0)  && (fT.exists())  && (!fT.isDirectory())  )
							{
								try {
                                    filename = fT.getCanonicalPath();
								} catch (IOException ex) {
									System.out.println("!> Error resolving file path, skipping file (" + ex.getLocalizedMessage() + ")");
									exportedFiles.add(saveError(outBaseFilename, "!> Error resolving file path, skipping file (" + ex.getLocalizedMessage() + ")"));
									// This continue moves on to the next key, not to the next
									// input file.
									continue;
                                }
								System.out.println("Saving file: "+fT.getAbsolutePath());
								break; // we found the correct key and do not need to try further keys
							}
							else {
								// -1 and -2 are the EXECUTE_FAIL and EXECUTE_NOTALLOWED values of
								// executeAndWait; a command that ran but produced no output file
								// prints nothing here.
								if(cmdresult == -1)
								{
									System.out.println("Could not execute "+cmd);
								}
								else if (cmdresult == -2)
								{
									System.out.println("Not allowed to execute "+cmd);
								}
							}
						}
					}
				}
			} else {
				System.out.println("Couldn't find openssl : " + openssl.getAbsolutePath());
			}

			System.out.println(" > Opening " + filename + "...");
			// res carries the status of the latest step through the whole per-file flow, and every
			// later branch tests it.
			int res = gMediaLib.gsmd_io_file_open(filename, pFileData, pFileDataSize);
			if (res >= 0) {
				// Structure pass on the file as read, before decryption, when -dbg is 1 or more;
				// the report lands beside the outputs as "<name><ext>.struct.txt".
				if (gExportStructure > 0) {
					System.out.println(" > Analyzing...");
					structFile = new File(outBaseFolder, outFilename + outFileExt + ".struct.txt");
					structFolder = structFile.getParentFile();
					if (!structFolder.exists() && !structFolder.mkdirs()) {
						System.out.println("Unable to create " + structFolder.getAbsoluteFile() + "folder");
					}
					try {
						structFilePath = structFile.getCanonicalPath();
					} catch (IOException ex) {
						structFilePath = structFile.getAbsolutePath();
					}
					pStructData = new PointerByReference();
					pStructDataSize = new IntByReference();
					pStructDataEncryption = new IntByReference();
					pStructDataType = new IntByReference();
					int ares = gMediaLib.gsmd_io_analyze(pFileData.getValue(), pFileDataSize.getValue(), pStructData, pStructDataSize, pStructDataEncryption, pStructDataType);
					if (ares < 0) {
						System.out.println("!> File has issues. Analysis returned " + ares);
					} else {
						System.out.println(" > File appears OK");
					}
					gMediaLib.gsmd_io_file_save(structFilePath, pStructData.getValue(), pStructDataSize.getValue());
					exportedFiles.add(new File(structFilePath));
					gMediaLib.gsmd_io_analysis_close(pStructData.getValue(), pStructDataSize.getValue());
				}
			}
            // The byte count of the usable data: the decrypted size after a successful decrypt,
            // the size as read otherwise, and 0 when opening failed, which also skips the buffer
            // close at the end of the iteration.
            int fileDataSize;
			if (gCryptoInited >= 0) {
				if (res >= 0) {
					System.out.println(" > File opened, decrypting if necessary...");
					gMediaLib.gsmd_crypto_get_encryption(pFileData.getValue(), pFileDataSize.getValue(), pEncryption);
					switch (pEncryption.getValue()) {
						case 1:
							System.out.println("   File is signed");
							break;
						case 2:
							System.out.println("   File is encrypted");
							break;
						default:
							System.out.println("   File is not signed or encrypted");
							break;
					}
					// The decrypted content is afterwards read from the same data pointer with the
					// decrypted size; pKeySetHandle is shared by all files and closed once at the
					// end of the run.
					res = gMediaLib.gsmd_crypto_smart_decrypt(pKeyList.getValue(), pKeySetHandle, gPassword, pFileData.getValue(), pFileDataSize.getValue(), pDecryptedSize, pFingerPrintName, pFingerPrint);
					fileDataSize = res >= 0 ? pDecryptedSize.getValue() : pFileDataSize.getValue();
					if (res >= 0) {
						fingerprint = pFingerPrint.getValue() == Pointer.NULL ? "" : pFingerPrint.getValue().getString(0L);
						fingerprintname = pFingerPrintName.getValue() == Pointer.NULL ? "" : pFingerPrintName.getValue().getString(0L);
						if (gFingerPrintsActive) {
							if (gFingerPrintsList.contains(fingerprint)) {
								System.out.println(" > Fingerprint is trusted(" + fingerprint + ")");
							} else {
								// A fingerprint missing from the list turns a successful decrypt
								// into -28, so the file takes the failure branch, which writes the
								// fingerprint to the untrusted file instead of exporting.
								res = -28;
								untrustedFingerprint = fingerprint;
                                untrusted = true;
								System.out.println(" > Fingerprint is untrusted(" + fingerprint + ")");
							}
						}
						if (gExportFingerprint) {
							exportedFiles.add(saveFingerPrint(outBaseFilename, fingerprintname, fingerprint));
						}
						// Both fingerprint strings are released with the library's XML close call
						// and a size of -1, as main does for every library string.
						if (pFingerPrintName.getValue() != Pointer.NULL) {
							gMediaLib.gsmd_jp2_xml_close(pFingerPrintName.getValue(), -1);
						}
						if (pFingerPrint.getValue() != Pointer.NULL) {
							gMediaLib.gsmd_jp2_xml_close(pFingerPrint.getValue(), -1);
						}
					}
				} else {
					System.out.println("!> Could not open file (" + res + ")");
					exportedFiles.add(saveError(outBaseFilename, "!> Could not open file (" + res + ")"));
					fileDataSize = 0;
				}
			} else {
				fileDataSize = pFileDataSize.getValue();
			}
            boolean isReported;
            isReported = false;
			if (res >= 0) {
				IntByReference pFileType = new IntByReference();
				// A failed recognition counts as type 1, so the data is then handled as a single
				// JP2; type 2 starts container handling.
				int tres = gMediaLib.gsmd_io_file_recognize(pFileData.getValue(), fileDataSize, pFileType);
                int fileType;
                if (tres < 0) {
					fileType = 1;
				} else {
					fileType = pFileType.getValue();
				}
				if (fileType == 2) {
					// The decrypted container is saved only when the input was signed or encrypted
					// and bit 2 of -dec is set, as "<base>.plain<ext>".
					if ((pEncryption.getValue() == 1 || pEncryption.getValue() == 2) && ((gExportPlain & 2) == 2)) {
						System.out.println(" > Saving plain CGE...");
						CGEfilenameNoExt = GSM2Helper.changeFileExt(outBaseFilename, "");
						plainFile = new File(CGEfilenameNoExt + ".plain" + outFileExt);
						plainFolder = plainFile.getParentFile();
						if (!plainFolder.exists() && !plainFolder.mkdirs()) {
							System.out.println("Unable to create " + plainFolder.getAbsoluteFile() + "folder");
						}
						try {
							plainFilePath = plainFile.getCanonicalPath();
						} catch (IOException ex) {
							plainFilePath = plainFile.getAbsolutePath();
						}
						gMediaLib.gsmd_io_file_save(plainFilePath, pFileData.getValue(), fileDataSize);
						exportedFiles.add(new File(plainFilePath));
					}
					// A second structure pass, on the decrypted container, runs only at -dbg 2 and
					// targets the same report path as the first pass.
					if (gExportStructure > 1) {
						System.out.println(" > Analyzing CGE...");
						structFile = new File(outBaseFilename + outFileExt + ".struct.txt");
						structFolder = structFile.getParentFile();
						if (!structFolder.exists() && !structFolder.mkdirs()) {
							System.out.println("Unable to create " + structFolder.getAbsoluteFile() + "folder");
						}
						try {
							structFilePath = structFile.getCanonicalPath();
						} catch (IOException ex) {
							structFilePath = structFile.getAbsolutePath();
						}
						pStructData = new PointerByReference();
						pStructDataSize = new IntByReference();
						int ares = gMediaLib.gsmd_cge_analyze(pFileData.getValue(), fileDataSize, pStructData, pStructDataSize);
						if (ares < 0) {
							System.out.println("!> File has issues. Analysis returned " + ares);
						} else {
							System.out.println(" > File appears OK");
						}
						gMediaLib.gsmd_io_file_save(structFilePath, pStructData.getValue(), pStructDataSize.getValue());
						gMediaLib.gsmd_cge_analysis_close(pStructData.getValue(), pStructDataSize.getValue());
						exportedFiles.add(new File(structFilePath));
					}
					IntByReference pJP2Count = new IntByReference();
					PointerByReference pJP2Filename = new PointerByReference();
                    String CGEJP2filename;
                    String ext;
					PointerByReference pJP2FileData = new PointerByReference();
					IntByReference pJP2FileDataSize = new IntByReference();
					IntByReference pJP2Encryption = new IntByReference();
					IntByReference pJP2DecryptedSize = new IntByReference();
					int fileCount;

					PointerByReference pJP2FingerPrintName = new PointerByReference();
					PointerByReference pJP2FingerPrint = new PointerByReference();
					System.out.println(" > Opening " + filename + " as CGE...");
					// Opens the decrypted container; the handle in pCGE stays open until the end
					// of this file's iteration because entries are opened from it by index.
					res = gMediaLib.gsmd_cge_open(pFileData.getValue(), fileDataSize, pCGE);
                    String CGEJP2filenameNoExt;
					if (res >= 0) {
						// A failed count query is read as an empty container, so only the "Found 0
						// file(s)" message follows.
						if (gMediaLib.gsmd_cge_get_file_count(pCGE.getValue(), pJP2Count) >= 0) {
							fileCount = pJP2Count.getValue();
						} else {
							fileCount = 0;
						}
						// Builds the name map; a repeated name gets "_" and a counter padded with
						// spaces to four places by "%4d", so a second "img.jp2" is stored as "img_
						// 1.jp2" and a third as "img_   2.jp2".
						for (int jpf = 0; jpf < fileCount; jpf++) {
							res = gMediaLib.gsmd_cge_get_filename(pCGE.getValue(), jpf, pJP2Filename);
							if (res >= 0) {
								CGEJP2filename = pJP2Filename.getValue() == Pointer.NULL ? "" : pJP2Filename.getValue().getString(0L);
								ext = GSM2Helper.getFileExt(CGEJP2filename);
								CGEJP2filenameNoExt = CGEJP2filename.substring(0, CGEJP2filename.length() - ext.length());
								if (!CGEJP2filename.isEmpty()) {
                                    boolean renamed;
                                    renamed = false;
									System.out.println(" > Found file " + CGEJP2filename);
									int num = 0;
									String sortfilename = CGEJP2filename;
									while (gCGESort.containsKey(sortfilename)) {
										num++;
										sortfilename = CGEJP2filenameNoExt + "_" + String.format("%4d", num) + ext;
										renamed = true;
									}
									if (renamed) System.out.println("!> Naming conflict! Renamed file to " + sortfilename);
									// An entry is stored under its possibly renamed key but keeps
									// its index inside the container.
									gCGESort.put(sortfilename, jpf);

								}
								if (pJP2Filename.getValue() != Pointer.NULL) {
									gMediaLib.gsmd_jp2_xml_close(pJP2Filename.getValue(), -1);
								}
							}
						}
						System.out.println(" > Found " + gCGESort.size() + " file(s)");
						// Video JPEGs grouped by top folder, each folder's frames keyed by a
						// running position; the counter is shared by all folders of the container
						// and starts at 1, so positions follow the name order of gCGESort.
						TreeMap<String, TreeMap<Integer, GSMDFramePointerByReference>> mpegs = new TreeMap<>(new GSMDStringComparator());
                        TreeMap<Integer, GSMDFramePointerByReference> frames;
                        GSMDFramePointerByReference pFrame;
                        int framePosition;
                        framePosition = 1;

                        // Recomputed for every container from its entry names; -1 when no name
                        // ends in "jpg".
                        gAuxVideoFramerate = determineFramerateFromAuxVideoJPGs(gCGESort);

						for (Map.Entry<String, Integer> entry : gCGESort.entrySet()) {
							System.out.println(" > Found file in gCGESort " + entry.getKey());
							// The "/video1/" folder entry and "Thumbs.db" files are not opened.
							if (!entry.getKey().endsWith("/video1/") && !entry.getKey().endsWith("Thumbs.db")) {
								res = gMediaLib.gsmd_cge_file_open_ext(pCGE.getValue(), entry.getValue(), pJP2Filename, pJP2FileData, pJP2FileDataSize, pJP2Encryption);
								CGEJP2filename = pJP2Filename.getValue() == Pointer.NULL ? "" : pJP2Filename.getValue().getString(0L);
								if (res >= 0) {
                                    // Leading "./" and "/" are removed before the first path part
                                    // is taken as folder name: "./video2/f_0001.jpg" gives
                                    // "video2", and a top-level name gives "".
                                    String jp2Filename = GSMDHString.neverStartWith(GSMDHString.neverStartWith(pJP2Filename.getValue() == Pointer.NULL ? "" : pJP2Filename.getValue().getString(0L), "./"), "/");
                                    String jp2FilenameLo = jp2Filename.toLowerCase();
                                    int spos = jp2FilenameLo.indexOf("/");
									String foldername = spos >= 0 ? GSMDHString.left(jp2FilenameLo, spos) : "";
                                    // Nested archives: readTar decodes their JPEGs, and each is
                                    // written under the output base folder by its entry name. The
                                    // entry then goes on through the checks below.
                                    if (jp2FilenameLo.endsWith(".tar")) {
                                        System.out.println("Read Swiss catch-cam tar: " + jp2FilenameLo);

                                        List<CatchCamImageInfo> catchCamImages = readTar(pJP2FileData, pJP2FileDataSize);
										if (catchCamImages == null || catchCamImages.size() == 0) {
											System.err.println("No catch cam images found");
										} else {
											try {
												for (CatchCamImageInfo imageInfo : catchCamImages) {
													if (imageInfo.getImage() == null) {
														continue;
													}
													File imgFile = new File(outBaseFolder, imageInfo.getImageFilename());
													// Both paths are canonical, so an entry name whose
													// ".." parts resolve above the output base folder is
													// refused.
													if (!imgFile.getCanonicalFile().toPath().startsWith(outBaseFolder.getCanonicalFile().toPath())) {
														System.err.println("Skipping catch cam image outside output folder: " + imageInfo.getImageFilename());
														continue;
													}
													String imgFilename = GSM2Helper.getFullPath(imgFile);
													ImageIO.write(imageInfo.getImage(), "jpg", new File(imgFilename));
												}
											} catch (IOException e) {
												System.err.println(e.getMessage());
											}
										}
									}
									// Video frames and AVI data stay open; they are closed with JP2s
									if(foldername.startsWith("video") && (jp2FilenameLo.endsWith(".jpg") || jp2FilenameLo.endsWith(".jpeg"))) {
										String jp2FilenameLoNoExt = jp2FilenameLo.endsWith(".jpg") ? GSMDHString.left(jp2FilenameLo, -4) : GSMDHString.left(jp2FilenameLo, -5);
										// The folder's frame map is created on its first JPEG and
										// stored back after every frame.
										frames = mpegs.get(foldername);
										if(frames == null) frames = new TreeMap<>(new JGSMDIntegerComparator());
										// The frame keeps the entry's data pointer and size, and
										// the shared size is zeroed because the buffer now belongs
										// to the frame, which MPEGVideo.close frees later.
										pFrame = new GSMDFramePointerByReference(pJP2FileData.getValue(), pJP2FileDataSize.getValue(), 0, 0, framePosition);
										pJP2FileDataSize.setValue(0);
										frames.put(framePosition++, pFrame);
										mpegs.put(foldername, frames);
										continue;
									}
									// AVI entries are kept whole, without decryption, and copied
									// out unchanged only when video export is on.
									if(jp2FilenameLo.endsWith(".avi")) {
                                        JP2s.add(new AVIVideo(pJP2FileData.getValue(), pJP2FileDataSize.getValue(), res));
                                        continue;
                                    }
                                    // the entry's structure and plain copies are written only inside the output folder
                                    final boolean entryInsideOutput = isInsideFolder(new File(outBaseFilename + "/" + CGEJP2filename), outBaseFilename);
                                    if (gExportStructure > 0 && entryInsideOutput) {
                                        System.out.println(" > Analyzing JP2...");

                                        structFile = new File(outBaseFilename + "/" + CGEJP2filename + ".struct.txt");
                                        structFolder = structFile.getParentFile();
                                        if (!structFolder.exists() && !structFolder.mkdirs()) {
                                            System.out.println("Unable to create " + structFolder.getAbsoluteFile() + "folder");
                                        }
                                        try {
                                            structFilePath = structFile.getCanonicalPath();
                                        } catch (IOException ex) {
                                            structFilePath = structFile.getAbsolutePath();
                                        }
                                        pStructData = new PointerByReference();
                                        pStructDataSize = new IntByReference();
                                        int ares = gMediaLib.gsmd_jp2_analyze(pJP2FileData.getValue(), pJP2FileDataSize.getValue(), pStructData, pStructDataSize);
                                        if (ares < 0) {
                                            System.out.println("!> File has issues. Analysis returned " + ares);
                                        } else {
                                            System.out.println(" > File appears OK");
                                        }
                                        gMediaLib.gsmd_io_file_save(structFilePath, pStructData.getValue(), pStructDataSize.getValue());
                                        gMediaLib.gsmd_jp2_analysis_close(pStructData.getValue(), pStructDataSize.getValue());
                                    }
                                    int JP2FileDataSize;
                                    if (gCryptoInited >= 0) {
                                        System.out.println(" > File opened, decrypting if necessary...");
                                        // A failed encryption query is read as "not signed or
                                        // encrypted".
                                        if (gMediaLib.gsmd_crypto_get_encryption(pJP2FileData.getValue(), pJP2FileDataSize.getValue(), pEncryption) < 0) {
                                            pEncryption.setValue(0);
                                        }
                                        switch (pEncryption.getValue()) {
                                            case 1:
                                                System.out.println("   File is signed");
                                                break;
                                            case 2:
                                                System.out.println("   File is encrypted");
                                                break;
                                            default:
                                                System.out.println("   File is not signed or encrypted");
                                                break;
                                        }
                                        res = gMediaLib.gsmd_crypto_smart_decrypt(pKeyList.getValue(), pKeySetHandle, gPassword, pJP2FileData.getValue(), pJP2FileDataSize.getValue(), pJP2DecryptedSize, pJP2FingerPrintName, pJP2FingerPrint);
                                        JP2FileDataSize = res >= 0 ? pJP2DecryptedSize.getValue() : pJP2FileDataSize.getValue();
                                        if (res >= 0) {
                                            if (pJP2FingerPrintName.getValue() != Pointer.NULL) {
                                                gMediaLib.gsmd_jp2_xml_close(pJP2FingerPrintName.getValue(), -1);
                                            }
                                            if (pJP2FingerPrint.getValue() != Pointer.NULL) {
                                                gMediaLib.gsmd_jp2_xml_close(pJP2FingerPrint.getValue(), -1);
                                            }
                                        }
                                    } else {
                                        JP2FileDataSize = pJP2FileDataSize.getValue();
                                    }
                                    // On success the entry may be saved decrypted (bit 1 of -dec),
                                    // analysed again at -dbg 2 and opened as JP2; on failure
                                    // isReported is set so the generic "Could not open" message is
                                    // not added after the loop.
                                    if (res >= 0) {
                                        if ((pEncryption.getValue() == 1 || pEncryption.getValue() == 2) && ((gExportPlain & 1) == 1) && entryInsideOutput) {
                                            System.out.println(" > Saving plain JP2...");
                                            // The plain copy keeps the entry's own path under the
                                            // base path, with ".plain" placed between the stem and
                                            // extension that GSM2Helper splits the entry name
                                            // into.
                                            CGEJP2filenameNoExt = GSM2Helper.changeFileExt(CGEJP2filename, "");
                                            ext = GSM2Helper.getFileExt(CGEJP2filename);
                                            plainFile = new File(outBaseFilename + "/" + CGEJP2filenameNoExt + ".plain" + ext);
                                            plainFolder = plainFile.getParentFile();
                                            if (!plainFolder.exists() && !plainFolder.mkdirs()) {
                                                System.out.println("Unable to create " + plainFolder.getAbsoluteFile() + "folder");
                                            }
                                            try {
                                                plainFilePath = plainFile.getCanonicalPath();
                                            } catch (IOException ex) {
                                                plainFilePath = plainFile.getAbsolutePath();
                                            }
                                            gMediaLib.gsmd_io_file_save(plainFilePath, pJP2FileData.getValue(), JP2FileDataSize);
                                            exportedFiles.add(new File(plainFilePath));
                                        }
                                        if (gExportStructure > 1 && entryInsideOutput) {
                                            System.out.println(" > Analyzing JP2...");
                                            structFile = new File(outBaseFilename + "/" + CGEJP2filename + ".struct.txt");
                                            structFolder = structFile.getParentFile();
                                            if (!structFolder.exists() && !structFolder.mkdirs()) {
                                                System.out.println("Unable to create " + structFolder.getAbsoluteFile() + "folder");
                                            }
                                            try {
                                                structFilePath = structFile.getCanonicalPath();
                                            } catch (IOException ex) {
                                                structFilePath = structFile.getAbsolutePath();
                                            }
                                            pStructData = new PointerByReference();
                                            pStructDataSize = new IntByReference();
                                            int ares = gMediaLib.gsmd_jp2_analyze(pJP2FileData.getValue(), JP2FileDataSize, pStructData, pStructDataSize);
                                            if (ares < 0) {
                                                System.out.println("!> File has issues. Analysis returned " + ares);
                                            } else {
                                                System.out.println(" > File appears OK");
                                            }
                                            gMediaLib.gsmd_io_file_save(structFilePath, pStructData.getValue(), pStructDataSize.getValue());
                                            gMediaLib.gsmd_jp2_analysis_close(pStructData.getValue(), pStructDataSize.getValue());
                                            exportedFiles.add(new File(structFilePath));
                                        }
                                        // The JP2 handle goes into JP2s and is closed after its
                                        // export; the entry buffer is closed a few lines below.
                                        res = gMediaLib.gsmd_jp2_open(pJP2FileData.getValue(), JP2FileDataSize, pJP2);
                                        if (res >= 0) {
                                            JP2s.add(pJP2.getValue());
                                        }
                                    } else {
                                        isReported = true;
                                        if (res == -28 && untrusted) {
                                            System.out.println("!> Untrusted signature " + untrustedFingerprint);
                                        } else {
                                            System.out.println("!> Decrypting failed 1(" + res + ")");
                                            exportedFiles.add(saveError(outBaseFilename, "!> Decrypting failed (" + res + ")"));
                                        }
                                    }
                                    if (pJP2Filename.getValue() != Pointer.NULL) {
                                        gMediaLib.gsmd_jp2_xml_close(pJP2Filename.getValue(), -1);
                                    }
                                    gMediaLib.gsmd_io_file_close(pJP2FileData.getValue(), pJP2FileDataSize.getValue());
								}
								else if (res != -2) {
                                    // Reached for every failure except -2, which is passed over
                                    // without a message or error line.
                                    System.out.println("!> Could not open file (" + res + ")");
                                    exportedFiles.add(saveError(outBaseFilename, "!> Could not open file (" + res + ")"));
                                }
							}
						}
						gCGESort.clear();
						// Each video folder becomes one MPEGVideo whose frames keep position
						// order; its result is the first negative frame result, or 0.
						for (String videoname : mpegs.keySet()) {
							frames = mpegs.get(videoname);
							if(frames != null) {
								GSMDFramePointerByReference[] lFrames = new GSMDFramePointerByReference[frames.size()];
								int result = 0;
								int index = 0;
								for(GSMDFramePointerByReference frame : frames.values()) {
									lFrames[index++] = frame;
									if(frame.getResult() < 0) {
										result = frame.getResult();
										break;
									}
								}
								JP2s.add(new MPEGVideo(lFrames, result));
							}
						}
					} else {
						System.out.println("!> Error opening CGE (" + res + ")...");
					}
				} else {
					// Non-container data is opened as a single JP2, after the same optional plain
					// copy and second structure pass as a container.
					System.out.println(" > File decrypted, opening JP2...");
					if ((pEncryption.getValue() == 1 || pEncryption.getValue() == 2) && ((gExportPlain & 1) == 1)) {
						System.out.println(" > Saving plain JP2...");
						CGEfilenameNoExt = GSM2Helper.changeFileExt(outBaseFilename, "");
						plainFile = new File(CGEfilenameNoExt + ".plain" + outFileExt);
						plainFolder = plainFile.getParentFile();
						if (!plainFolder.exists() && !plainFolder.mkdirs()) {
							System.out.println("Unable to create " + plainFolder.getAbsoluteFile() + "folder");
						}
						try {
							plainFilePath = plainFile.getCanonicalPath();
						} catch (IOException ex) {
							plainFilePath = plainFile.getAbsolutePath();
						}
						gMediaLib.gsmd_io_file_save(plainFilePath, pFileData.getValue(), fileDataSize);
						exportedFiles.add(new File(plainFilePath));
					}
					if (gExportStructure > 1) {
						System.out.println(" > Analyzing JP2...");
						structFile = new File(outBaseFilename + outFileExt + ".struct.txt");
						structFolder = structFile.getParentFile();
						if (!structFolder.exists() && !structFolder.mkdirs()) {
							System.out.println("Unable to create " + structFolder.getAbsoluteFile() + "folder");
						}
						try {
							structFilePath = structFile.getCanonicalPath();
						} catch (IOException ex) {
							structFilePath = structFile.getAbsolutePath();
						}
						pStructData = new PointerByReference();
						pStructDataSize = new IntByReference();
						int ares = gMediaLib.gsmd_jp2_analyze(pFileData.getValue(), fileDataSize, pStructData, pStructDataSize);
						if (ares < 0) {
							System.out.println("!> File has issues. Analysis returned " + ares);
						} else {
							System.out.println(" > File appears OK");
						}
						gMediaLib.gsmd_io_file_save(structFilePath, pStructData.getValue(), pStructDataSize.getValue());
						gMediaLib.gsmd_jp2_analysis_close(pStructData.getValue(), pStructDataSize.getValue());
						exportedFiles.add(new File(structFilePath));
					}
					res = gMediaLib.gsmd_jp2_open(pFileData.getValue(), fileDataSize, pJP2);
					if (res >= 0) {
						JP2s.add(pJP2.getValue());
					}
				}
			} else {
                isReported = true;
                if (res == -28 && untrusted) {
					System.out.println("!> Untrusted signature");
					exportedFiles.add(saveUntrusted(outBaseFilename, untrustedFingerprint));
				} else {
					System.out.println("!> Decrypting failed 2(" + res + ")");
					exportedFiles.add(saveError(outBaseFilename, "!> Decrypting failed (" + res + ")"));
				}
			}
			// Once any object was collected from a container, failures of single entries no longer
			// block the export of the others.
			if (res < 0 && JP2s.size() > 0) {
				res = 0;
			}
			if (res >= 0) {
				System.out.println(" > JP2" + (JP2s.size() == 1 ? "" : "s") + " opened");

				// Per-file state: the XML texts gathered for merging and the video frames chosen
				// by time or distance.
				fmtxmls.clear();
				gSelectedVideoFrames.clear();

				int frameCount;
				int jpgmin;
				int realmin;
				int jpgmax;
				int realmax;

                // Frame selection by time or distance only applies to MJ2 files
                boolean frameSelectionByTime = (gFrameDelaysTime.size() > 0) && (filename.toLowerCase().endsWith(".mj2") || filename.toLowerCase().endsWith(".mj2.p7s"));
                boolean frameSelectionByDistance = (gFrameDelaysDistance.size() > 0) && (filename.toLowerCase().endsWith(".mj2") || filename.toLowerCase().endsWith(".mj2.p7s"));

                // Decoded MPEG frames for this input, keyed by frame index only; the map is
                // created per file, so frames of one file never appear in another.
                TreeMap<Integer, GSMDMPEGFrame> gRenderedMPEGFrames = new TreeMap<>(new JGSMDIntegerComparator());
                MPEGVideo jp2Video;
                AVIVideo jp2AviVideo;
                GSMDFramePointerByReference[] jp2Frames;
				for (int jpi = 0; jpi < JP2s.size(); jpi++) {
					System.out.println(" > Exporting images...");
					String respos = "unknown";
                    int prevWidth, prevHeight, prevPalette;
                    prevWidth = 0;
                    prevHeight = 0;
                    prevPalette = 0;

                    // Plate region from ImageInfo/Aux/Anpr/Roi
					int roileft = 0;
					int roitop = 0;
					int roibottom = 0;
					int roiright = 0;

					Object jp2Object = JP2s.get(jpi);
					// Each object is handled by type: AVIs are copied, MPEG videos export frames
					// only, and JP2 handles export images and frames.
					Pointer jp2Pointer = !(jp2Object instanceof Pointer) ? null : (Pointer)jp2Object;
					jp2Video = !(jp2Object instanceof MPEGVideo) ? null : (MPEGVideo)jp2Object;
					jp2AviVideo = !(jp2Object instanceof AVIVideo) ? null : (AVIVideo)jp2Object;
					jp2Frames = jp2Video == null ? new GSMDFramePointerByReference[0] : jp2Video.getFrames();
					if(jp2AviVideo != null) {
						if (gExportVideo != 0) {
							System.out.println(" > Copying video file...");
							// Named "<base>.avi", with "_NNNN" for the object index when the file
							// holds several objects: base "/out/a" and object 2 of 3 give
							// "/out/a_0002.avi".
							String outputAvi = outBaseFilename + (JP2s.size() > 1 ? String.format("_%04d", jpi) : "") + (outBaseFilename.toLowerCase().endsWith(".avi") ? "" : ".avi");
							res = gMediaLib.gsmd_io_file_save(outputAvi, jp2AviVideo.getVideo(), jp2AviVideo.getVideoSize());
							System.out.println(res >= 0 ? " > Video file copied" : "!> Could not copy file (" + res + ")");
						}
					} else {
						// Negative indices are frames, -frameCount..-1, and 0 and up are images.
						// With video export on, realmin starts at the first frame so every frame
						// is rendered for the encoder, and those outside the requested range are
						// deleted afterwards: 50 frames with -min -5 give jpgmin -5 and realmin
						// -50, so frames -50..-6 are temporary.
						if (jp2Video != null) {
							frameCount = jp2Frames.length;
							jpgmin = Math.max(-frameCount, gMinIndex);
							if (gExportVideo == 0) {
								realmin = jpgmin;
							} else {
								realmin = -frameCount;
							}
						} else if (gMediaLib.gsmd_jp2_get_frame_count(jp2Pointer, pFrameCount) < 0) {
							jpgmin = gMinIndex;
							realmin = jpgmin;
							frameCount = 0;
						} else {
							frameCount = pFrameCount.getValue();
							jpgmin = Math.max(-frameCount, gMinIndex);
							if (gExportVideo == 0) {
								realmin = jpgmin;
							} else {
								realmin = -frameCount;
							}
						}
						int totalImageCount;
						totalImageCount = 0;
						// Images are summed over pages 1..pageCount; MPEG videos have none, so
						// their range holds frames only.
						if (jp2Video != null) {
							totalImageCount = 0;
						} else if (gMediaLib.gsmd_jp2_get_page_count(jp2Pointer, pPageCount) >= 0) {
							for (int ii = 1; ii <= pPageCount.getValue(); ii++) {
								if (gMediaLib.gsmd_jp2_get_image_count(jp2Pointer, ii, pImageCount) >= 0) {
									totalImageCount += pImageCount.getValue();
								}
							}
						}
						// The image end is capped by the real image count: 3 images with -max 2
						// give jpgmax 2. With video export on, realmax is at least -1, so the loop
						// still reaches frames when the requested maximum lies below them.
						jpgmax = Math.min(totalImageCount, gMaxIndex);
						if (gExportVideo == 0) {
							realmax = jpgmax;
						} else {
							realmax = Math.max(-1, jpgmax);
						}

                        String frameSelectionByTimeError = null;
                        String frameSelectionByDistanceError = null;

                        // XML is read only for JP2 handles and only when an option needs it: XML
                        // export, frame selection, plate tonemapping, overlays or XPath folders.
                        if (jp2Video == null && ((gExportXML != 0) || frameSelectionByTime || frameSelectionByDistance || (gPlateIndex > 0) || (gExportViolatorMarker != 0) || (gExportTriggerline != 0) || gOutputFolderXPathFileSet)) {
							System.out.println(" > Reading XML...");
							List<String> xmls = new ArrayList<>();
							int xmlCount;
							// XML indices run over page 0 through pageCount inclusive, each page
							// giving its own XML count.
							for (int p = 0; p <= pPageCount.getValue(); p++) {
								if (gMediaLib.gsmd_jp2_get_xml_count(jp2Pointer, p, pXMLCount) >= 0) {
									xmlCount = pXMLCount.getValue();
								} else {
									xmlCount = 0;
								}
								String ixml;
								int pos;
								for (int j = 0; j < xmlCount; j++) {
									if (gMediaLib.gsmd_jp2_xml_open(jp2Pointer, p, j, pXML, pXMLSize) >= 0) {
										// The text is read up to the first NUL and then cut to the
										// reported size, whichever is shorter.
										ixml = pXMLSize.getValue() <= 0 ? "" : pXML.getValue().getString(0L);
										if (ixml.length() > pXMLSize.getValue()) ixml = ixml.substring(0, pXMLSize.getValue());
										// Everything up to and including "?>" is dropped along
										// with leading line breaks, so parts enter mergeXML
										// without their own declaration.
										pos = ixml.indexOf("?>");
										if (pos >= 0) {
											ixml = ixml.substring(pos + 2);
										}
										while (ixml.startsWith("\r") || ixml.startsWith("\n")) {
											ixml = ixml.substring(1);
										}
										// One tag per line: "<a><b>" becomes "<a>" CR LF "<b>",
										// and doubled "<<" collapse into one.
										ixml = ixml.replaceAll("><", ">\r\n<");
										ixml = ixml.replaceAll("<<", "<");

										while (ixml.endsWith(ASCII_255) ||  ixml.endsWith(ASCII_218)) {
											ixml=ixml.substring(0, ixml.length()-1 );
										}
										// An opened MinDistance element with no close tag is
										// closed in front of every "</RadarSettings>":
										// "<MinDistance>5</RadarSettings>" becomes
										// "<MinDistance>5</MinDistance>" CR LF "</RadarSettings>".
										if (ixml.contains("<MinDistance") & !ixml.contains("</MinDistance>")) {
											ixml = ixml.replaceAll("</RadarSettings>", "</MinDistance>\r\n</RadarSettings>");
										}
										xmls.add(ixml);
										// The buffer is released with its size, and the size reset
										// to 0.
										gMediaLib.gsmd_jp2_xml_close(pXML.getValue(), pXMLSize.getValue());
										pXMLSize.setValue(0);
									}
								}
							}
							// No indices and no full text are passed, so mergeXML wraps every part
							// in one root element.
							String xml = mergeXML(xmls, null, null);
							System.out.println(" > XML read, parsing...");
							// Re-indents the merged text: ident counts open elements, a closing
							// tag lowers it before being written, comments are written whole, and
							// "<?...?>" or "<x/>" leave it unchanged. For "<a><b/></a>" the <b/>
							// line is aligned at depth 1 and </a> back at depth 0.
							if (xml == null || xml.isEmpty()) { fmtxml = ""; } else {
								StringBuilder result = new StringBuilder();
								int pos = 0;
								int startpos;
								startpos = xml.indexOf("<", pos);
								int endpos;
								int ident;
								ident = 0;
								String tag;

								// Walks the text tag by tag: pos is the end of what is already
								// written, startpos the next "<" and endpos its ">"; the text
								// between two tags is written together with the tag that follows
								// it.
								while (startpos >= 0) {
									endpos = xml.indexOf(">", startpos);
									// A "<" without a closing ">" takes the rest of the text as
									// its tag, which ends the walk.
									if (endpos < 0) endpos = xml.length() - 1;
									tag = xml.substring(startpos + 1, endpos);
									if (tag.startsWith("/")) {
										result.append(GSM2Helper.alignString(xml.substring(pos, startpos), ident, true));
										ident--;
										result.append(GSM2Helper.alignString(xml.substring(startpos, endpos + 1), ident, false));
									} else if (tag.startsWith("!--")) {
										endpos = xml.indexOf("-->", startpos + 4) + 2;
										if (endpos < 0) endpos = xml.length() - 1;
										result.append(GSM2Helper.alignString(xml.substring(pos, endpos + 1), ident, false));
									} else {
										result.append(GSM2Helper.alignString(xml.substring(pos, endpos + 1), ident, false));
										// Only opening tags raise the depth; declarations and
										// self-closing tags are written at the current depth
										// without changing it.
										if ((!tag.startsWith("?")) && (!tag.endsWith("/"))) {
											ident++;
										}
									}
									pos = endpos + 1;
									startpos = xml.indexOf("<", pos);
								}
								// Any text after the last tag is appended without alignment.
								result.append(xml.substring(pos));
                                fmtxml = result.toString();
							}

                            Document xmlDoc = null;

                            // Without XML no trigger times or speed exist, so both frame selection
                            // errors are set up front.
                            if (fmtxml.isEmpty()) {
                                frameSelectionByDistanceError = "Speed, before trigger time and after trigger time not found";
                                frameSelectionByTimeError = "Before trigger time and after trigger time not found";

                                System.out.println("!> XML is empty");
                            } else {
                                ByteArrayInputStream bxml;
                                // The text is encoded with the platform default charset and
                                // decoded as UTF-8 with replacement, so bad bytes become
                                // replacement characters instead of a parse exception.
                                bxml = new ByteArrayInputStream(fmtxml.getBytes());
                                CharsetDecoder charsetDecoder = StandardCharsets.UTF_8.newDecoder();
                                charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
                                charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
                                Reader inputReader = new InputStreamReader(bxml, charsetDecoder);
                                try {
                                    xmlDoc = JDOMSAX.build(inputReader);
                                } catch (JDOMException ex) {
                                    System.out.println("!> XML parsing error: " + ex.getLocalizedMessage());
                                    xmlDoc = null;
                                } catch (IOException ex) {
                                    System.out.println("!> XML IO error: " + ex.getLocalizedMessage());
                                    xmlDoc = null;
                                }

                                // The overlay drawer is given the document even when parsing
                                // failed and it is null.
                                gOverlayDrawer.open(xmlDoc);
                                if (xmlDoc==null) {
                                    frameSelectionByDistanceError = "Speed, before trigger time and after trigger time not found";
                                    frameSelectionByTimeError = "Before trigger time and after trigger time not found";
                                } else {
                                    // The XML values below are looked up only when frame selection
                                    // or plate tonemapping needs them.
                                    if (frameSelectionByDistance || frameSelectionByTime || gPlateIndex>0) {
                                        // Integer.MIN_VALUE is the "not found" marker for these
                                        // three doubles and for the region edges below.
                                        double speed, beforetrigger, aftertrigger;
                                        speed = Integer.MIN_VALUE;
                                        beforetrigger = Integer.MIN_VALUE;
                                        aftertrigger = Integer.MIN_VALUE;
                                        String[] xPaths;
                                        Object result;
                                        // fmtxml is replaced by the serialized document, so later
                                        // exports write the outputter's text rather than the
                                        // hand-indented one.
                                        fmtxml = gXMLOutput.outputString(xmlDoc);

                                        System.out.println(" > Retrieving XML data...");
                                        // Paths are tried in order and the first Element or
                                        // Attribute found ends the search; a miss or an XPath
                                        // error leaves the marker.
                                        xPaths = new String[]{"/DALLETIA/ImageInfo/EventData/VehicleSpeedDec", "/DALLETIA/ImageInfo/EventData/VehicleSpeed", "/DALLETIA/ImageInfo/EventData/Speed", "/DALLETIA/ImageInfo/EventData/AttackSpeed", "/DALLETIA/Page/ImageInfo/EventData/VehicleSpeedDec", "/DALLETIA/Page/ImageInfo/EventData/VehicleSpeed", "/DALLETIA/Page/ImageInfo/EventData/Speed", "/DALLETIA/Page/ImageInfo/EventData/AttackSpeed"};
                                        for (String xpath : xPaths) {
                                            try {
                                                result = XPath.selectSingleNode(xmlDoc, xpath);
                                                if (result == null) {
                                                    speed = Integer.MIN_VALUE;
                                                } else if (result instanceof Element) {
                                                    speed = GSM2Helper.elementToSpeed((Element) result);
                                                    break;
                                                } else if (result instanceof Attribute) {
                                                    speed = GSM2Helper.attributeToSpeed((Attribute) result);
                                                    break;
                                                } else {
                                                    speed = Integer.MIN_VALUE;
                                                }
                                            } catch (JDOMException ex) {
                                                speed = Integer.MIN_VALUE;
                                            }
                                        }
                                        xPaths = new String[]{"/DALLETIA/SystemInfo/EnforcementConfiguration/Camera/Combine/EventVideo/Length/BeforeTrigger"};
                                        for (String xpath : xPaths) {
                                            try {
                                                result = XPath.selectSingleNode(xmlDoc, xpath);
                                                if (result == null) {
                                                    beforetrigger = Integer.MIN_VALUE;
                                                } else if (result instanceof Element) {
                                                    // The helper's delay is divided by 1000, and the
                                                    // frame arithmetic below takes the result as
                                                    // seconds.
                                                    beforetrigger = GSM2Helper.elementToDelay((Element) result) / 1000.0;
                                                    break;
                                                } else if (result instanceof Attribute) {
                                                    beforetrigger = GSM2Helper.attributeToDelay((Attribute) result) / 1000.0;
                                                    break;
                                                } else {
                                                    beforetrigger = Integer.MIN_VALUE;
                                                }
                                            } catch (JDOMException ex) {
                                                beforetrigger = Integer.MIN_VALUE;
                                            }
                                        }
                                        xPaths = new String[]{"/DALLETIA/SystemInfo/EnforcementConfiguration/Camera/Combine/EventVideo/Length/AfterTrigger"};
                                        for (String xpath : xPaths) {
                                            try {
                                                result = XPath.selectSingleNode(xmlDoc, xpath);
                                                if (result == null) {
                                                    aftertrigger = Integer.MIN_VALUE;
                                                } else if (result instanceof Element) {
                                                    aftertrigger = GSM2Helper.elementToDelay((Element) result) / 1000.0;
                                                    break;
                                                } else if (result instanceof Attribute) {
                                                    aftertrigger = GSM2Helper.attributeToDelay((Attribute) result) / 1000.0;
                                                    break;
                                                } else {
                                                    aftertrigger = Integer.MIN_VALUE;
                                                }
                                            } catch (JDOMException ex) {
                                                aftertrigger = Integer.MIN_VALUE;
                                            }
                                        }
                                        // Frame for a distance: fps = frameCount / (before +
                                        // after), then round(fps * before + (delay / speed) *
                                        // fps). With 100 frames, before 2 and after 3, fps is 20;
                                        // speed 10 and delay 5 add 0.5 * 20 = 10 frames, giving
                                        // round(40 + 10) = 50.
                                        if (frameSelectionByDistance && speed != Integer.MIN_VALUE && beforetrigger != Integer.MIN_VALUE && aftertrigger != Integer.MIN_VALUE) {
                                            double fps, frameDelay;
                                            for (Double delay : gFrameDelaysDistance) {
                                                fps = frameCount / (beforetrigger + aftertrigger);
                                                frameDelay = (delay / speed) * fps;
                                                int frameNum = (int) Math.round((fps * beforetrigger) + frameDelay);
                                                gSelectedVideoFrames.add(frameNum);
                                            }
                                        } else if (speed == Integer.MIN_VALUE && beforetrigger == Integer.MIN_VALUE && aftertrigger == Integer.MIN_VALUE) {
                                            // The else-if chain names exactly which values were
                                            // missing; its last branch means only the after
                                            // trigger time was missing.
                                            frameSelectionByDistanceError = "Speed, before trigger time and after trigger time not found";
                                        } else if (speed == Integer.MIN_VALUE && beforetrigger == Integer.MIN_VALUE) {
                                            frameSelectionByDistanceError = "Speed and before trigger time not found";
                                        } else if (speed == Integer.MIN_VALUE && aftertrigger == Integer.MIN_VALUE) {
                                            frameSelectionByDistanceError = "Speed and after trigger time not found";
                                        } else if (speed == Integer.MIN_VALUE) {
                                            frameSelectionByDistanceError = "Speed not found";
                                        } else if (beforetrigger == Integer.MIN_VALUE && aftertrigger == Integer.MIN_VALUE) {
                                            frameSelectionByDistanceError = "Before trigger time and after trigger time not found";
                                        } else if (beforetrigger == Integer.MIN_VALUE) {
                                            frameSelectionByDistanceError = "Before trigger time not found";
                                        } else {
                                            frameSelectionByDistanceError = "After trigger time not found";
                                        }

                                        // Frame for a time: round(fps * before + delay * fps).
                                        // With fps 20 and before 2, a delay of 1.5 gives round(40
                                        // + 30) = 70.
                                        if (frameSelectionByTime && beforetrigger != Integer.MIN_VALUE && aftertrigger != Integer.MIN_VALUE) {
                                            double fps, frameDelay;
                                            for (Double delay : gFrameDelaysTime) {
                                                fps = frameCount / (beforetrigger + aftertrigger);
                                                frameDelay = delay * fps;
                                                int frameNum = (int) Math.round((fps * beforetrigger) + frameDelay);
                                                gSelectedVideoFrames.add(frameNum);
                                            }
                                        } else if (beforetrigger == Integer.MIN_VALUE && aftertrigger == Integer.MIN_VALUE) {
                                            frameSelectionByTimeError = "Before trigger time and after trigger time not found";
                                        } else if (aftertrigger == Integer.MIN_VALUE) {
                                            frameSelectionByTimeError = "After trigger time not found";
                                        } else {
                                            frameSelectionByTimeError = "Before trigger time not found";
                                        }

                                        // The plate region's four edges are read the same way; a
                                        // missing edge keeps the marker and turns the area decode
                                        // into a whole-image decode later.
                                        xPaths = new String[]{"/DALLETIA/ImageInfo/Aux/Anpr/Roi/Left", "/DALLETIA/Page/ImageInfo/Aux/Anpr/Roi/Left"};
                                        for (String xpath : xPaths) {
                                            try {
                                                result = XPath.selectSingleNode(xmlDoc, xpath);
                                                if (result == null) {
                                                    roileft = Integer.MIN_VALUE;
                                                } else if (result instanceof Element) {
                                                    roileft = JGSMDHString.toInteger(((Element) result).getText(), Integer.MIN_VALUE);
                                                    break;
                                                } else if (result instanceof Attribute) {
                                                    roileft = JGSMDHString.toInteger(((Attribute) result).getValue(), Integer.MIN_VALUE);
                                                    break;
                                                } else {
                                                    roileft = Integer.MIN_VALUE;
                                                }
                                            } catch (JDOMException ex) {
                                                roileft = Integer.MIN_VALUE;
                                            }
                                        }

                                        xPaths = new String[]{"/DALLETIA/ImageInfo/Aux/Anpr/Roi/Top", "/DALLETIA/Page/ImageInfo/Aux/Anpr/Roi/Top"};
                                        for (String xpath : xPaths) {
                                            try {
                                                result = XPath.selectSingleNode(xmlDoc, xpath);
                                                if (result == null) {
                                                    roitop = Integer.MIN_VALUE;
                                                } else if (result instanceof Element) {
                                                    roitop = JGSMDHString.toInteger(((Element) result).getText(), Integer.MIN_VALUE);
                                                    break;
                                                } else if (result instanceof Attribute) {
                                                    roitop = JGSMDHString.toInteger(((Attribute) result).getValue(), Integer.MIN_VALUE);
                                                    break;
                                                } else {
                                                    roitop = Integer.MIN_VALUE;
                                                }
                                            } catch (JDOMException ex) {
                                                roitop = Integer.MIN_VALUE;
                                            }
                                        }


                                        xPaths = new String[]{"/DALLETIA/ImageInfo/Aux/Anpr/Roi/Right", "/DALLETIA/Page/ImageInfo/Aux/Anpr/Roi/Right"};
                                        for (String xpath : xPaths) {
                                            try {
                                                result = XPath.selectSingleNode(xmlDoc, xpath);
                                                if (result == null) {
                                                    roiright = Integer.MIN_VALUE;
                                                } else if (result instanceof Element) {
                                                    roiright = JGSMDHString.toInteger(((Element) result).getText(), Integer.MIN_VALUE);
                                                    break;
                                                } else if (result instanceof Attribute) {
                                                    roiright = JGSMDHString.toInteger(((Attribute) result).getValue(), Integer.MIN_VALUE);
                                                    break;
                                                } else {
                                                    roiright = Integer.MIN_VALUE;
                                                }
                                            } catch (JDOMException ex) {
                                                roiright = Integer.MIN_VALUE;
                                            }
                                        }

                                        xPaths = new String[]{"/DALLETIA/ImageInfo/Aux/Anpr/Roi/Bottom", "/DALLETIA/Page/ImageInfo/Aux/Anpr/Roi/Bottom"};
                                        for (String xpath : xPaths) {
                                            try {
                                                result = XPath.selectSingleNode(xmlDoc, xpath);
                                                if (result == null) {
                                                    roibottom = Integer.MIN_VALUE;
                                                } else if (result instanceof Element) {
                                                    roibottom = JGSMDHString.toInteger(((Element) result).getText(), Integer.MIN_VALUE);
                                                    break;
                                                } else if (result instanceof Attribute) {
                                                    roibottom = JGSMDHString.toInteger(((Attribute) result).getValue(), Integer.MIN_VALUE);
                                                    break;
                                                } else {
                                                    roibottom = Integer.MIN_VALUE;
                                                }
                                            } catch (JDOMException ex) {
                                                roibottom = Integer.MIN_VALUE;
                                            }
                                        }

                                        // Width and height are made even by moving the right or
                                        // bottom edge in: left 10 and right 105 give 95, so right
                                        // becomes 104 and the width 94.
                                        if ((roiright - roileft) % 2 !=0) {roiright--;}
                                        if ((roibottom - roitop) % 2 !=0) {roibottom--;}

                                        System.out.println(" > XML data retrieved");
                                    }

                                    // Each line of the XPath file names one subfolder level: the
                                    // found text is turned into a file name and appended, while
                                    // empty lines, misses and errors add no level. Lines yielding
                                    // "X" and "Y" send output to "<dst>/X/Y".
                                    if (gOutputFolderXPathFileSet && gOutputFolderXPathFile.exists()) {
                                        String subfolder;
                                        Object result;

                                        System.out.println(" > Retrieving XML data...");
                                        subfolder = "";
                                        // The file is loaded again for every object, so its lines
                                        // apply to each object as it is now on disk.
                                        String[] xpaths = JGSMDHFile.loadStrings(gOutputFolderXPathFile);
                                        outFolder = gOutputFolder;
                                        for (String xpath : xpaths) {
                                            if (xpath == null || xpath.isEmpty()) {
                                                subfolder = "";
                                            } else {
                                                try {
                                                    result = XPath.selectSingleNode(xmlDoc, xpath);
                                                    if (result == null) {
                                                        subfolder = "";
                                                    } else if (result instanceof Element) {
                                                        subfolder = ((Element) result).getText();
                                                    } else if (result instanceof Attribute) {
                                                        subfolder = ((Attribute) result).getValue();
                                                    } else {
                                                        subfolder = "";
                                                    }
                                                } catch (JDOMException ex) {
                                                    subfolder = "";
                                                }
                                            }
                                            // Text from the XML goes through
                                            // JGSMDHString.toFilename before it becomes a folder
                                            // name.
                                            subfolder = JGSMDHString.toFilename(subfolder);
                                            if (!subfolder.isEmpty()) {
                                                outFolder = new File(outFolder, subfolder);
                                            }
                                        }

                                        // append subfolders if input has subfolders
                                        String destPath = GSM2Helper.getFullPath(gOutputFolder);
                                        String destBasePath = GSM2Helper.getFullPath(outBaseFolder);
                                        // When the base folder lies under the output root, its
                                        // relative part is appended after the XPath folders: root
                                        // "/out" and base "/out/sub" give "/out/X/Y/sub".
                                        if (JGSMDHString.startsWithIgnoreCase(destBasePath, destPath)) {
                                            String folderDiff = JGSMDHString.neverStartWith(JGSMDHString.neverStartWith(JGSMDHString.right(destBasePath, -destPath.length()), "/"), "\\");
                                            if (!folderDiff.isEmpty()) {
                                                outFolder = new File(outFolder, folderDiff);
                                            }
                                        }

                                        // Files are still written under the base name; outFilepath
                                        // names the final place, used for the move, later error
                                        // lines and the hook's arguments.
                                        outFilepath = GSM2Helper.getFullPath(new File(outFolder, outFilename));

                                        System.out.println(" > XML data retrieved");
                                    }
                                }

                                if (xmlDoc == null) {
                                    System.out.println("!> XML data parsing failed");
                                } else {
                                    System.out.println(" > XML parsed");
                                }
							}

                            /*
                             * Export xml
                             */
                            if (gExportXML != 0) {
                                System.out.println(" > Exporting XML...");
                                // The main stylesheet is applied here only for per-object export;
                                // merged export applies it once to the merged text instead.
                                if (gXSLTTransformer != null && gExportXML != 2) {
                                    if (xmlDoc == null) {
                                        System.out.println("!> XSLT parsing error: unable to apply stylesheet");
                                    } else {
                                        System.out.println(" > Applying stylesheet...");
                                        try {
                                            xmlDoc = gXSLTTransformer.transform(xmlDoc);
                                            fmtxml = gXMLOutput.outputString(xmlDoc);
                                            System.out.println(" > Stylesheet applied");
                                        } catch (XSLTransformException ex) {
                                            System.out.println("!> XSLT parsing error: " + ex.getLocalizedMessage());
                                        }
                                    }
                                }
                                if (gCompatMode) {
                                    // Compatibility export runs only when stylesheets loaded and
                                    // the opened file name ends in neither ".sdi" nor ".cge"; each
                                    // stylesheet yields "<base>-<index>.xml".
                                    if (!filename.toLowerCase().endsWith(".sdi") && !filename.toLowerCase().endsWith(".cge") && gCompatXSLTransformers.size() > 0) {
                                        if (xmlDoc == null) {
                                            System.out.println("!> Could not export XML (unable to convert XML to legacy format)");
                                            exportedFiles.add(saveError(outBaseFilename, "!> Could not export XML (unable to convert XML to legacy format)"));
                                        } else {
                                            XSLTransformer transformer;
                                            File outFile;
                                            BufferedWriter fileOut;
                                            // Stylesheets run in index order, each on the same
                                            // parsed document, and each failure is reported for
                                            // that index only.
                                            for (Integer index : gCompatXSLTransformers.keySet()) {
                                                transformer = gCompatXSLTransformers.get(index);
                                                if (transformer == null) {
                                                    System.out.println("!> Could not export XML " + index + " (stylesheet is not valid)");
                                                    exportedFiles.add(saveError(outBaseFilename, "!> Could not export XML " + index + " (stylesheet is not valid)"));
                                                } else {
                                                    System.out.println(" > Applying legacy stylesheet...");
                                                    try {
                                                        Document styledDoc = transformer.transform(xmlDoc);
                                                        System.out.println(" > Legacy stylesheet applied, validating...");
                                                        GSM2Helper.applyCompat(styledDoc);
                                                        System.out.println(" > XML validated, exporting...");
                                                        String compatXML = gXMLOutput.outputString(styledDoc);

                                                        outFile = new File(outBaseFilename + "-" + index + ".xml");
                                                        // Each compatibility file is overwritten rather than
                                                        // appended, and listed for the later move.
                                                        fileOut = new BufferedWriter(new FileWriter(outFile));
                                                        fileOut.write(compatXML);
                                                        fileOut.flush();
                                                        fileOut.close();
                                                        exportedFiles.add(outFile);

                                                        System.out.println(" > XML exported");
                                                    } catch (XSLTransformException ex) {
                                                        System.out.println("!> Could not export XML " + index + " (XSLT parsing error: " + ex.getLocalizedMessage() + ")");
                                                        exportedFiles.add(saveError(outBaseFilename, "!> Could not export XML " + index + " (XSLT parsing error: " + ex.getLocalizedMessage() + ")"));
                                                    } catch (IOException ex) {
                                                        System.out.println("!> Could not export XML " + index + " (IO exception: " + ex.getLocalizedMessage() + ")");
                                                        exportedFiles.add(saveError(outBaseFilename, "!> Could not export XML " + index + " (IO exception: " + ex.getLocalizedMessage() + ")"));
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Without usable compatibility stylesheets, each raw XML
                                        // part is written by position as "<base>-0.xml",
                                        // "<base>-1.xml" and so on, passing over empty parts.
                                        int index = 0;
                                        File outFile;
                                        BufferedWriter fileOut;
                                        for (String xmlstr : xmls) {
                                            try {
                                                if (xmlstr.isEmpty()) {
                                                    System.out.println(" > XML " + index + " is empty, no file created");
                                                } else {
                                                    outFile = new File(outBaseFilename + "-" + index + ".xml");
                                                    fileOut = new BufferedWriter(new FileWriter(outFile));
                                                    fileOut.write(xmlstr);
                                                    fileOut.flush();
                                                    fileOut.close();
                                                    exportedFiles.add(outFile);

                                                    System.out.println(" > XML " + index + " exported");
                                                }
                                            } catch (IOException ex) {
                                                System.out.println("!> Could not export XML (" + ex.getLocalizedMessage() + ")");
                                                exportedFiles.add(saveError(outBaseFilename, "!> Could not export XML (" + ex.getLocalizedMessage() + ")"));
                                            }
                                            index++;
                                        }
                                    }
                                } else {
                                    if (gExportXML == 1) {
                                        try {
                                            if (fmtxml.isEmpty()) {
                                                System.out.println(" > XML is empty, no file created");
                                            } else {
                                                // One file per object: "<base>.xml", or
                                                // "<base>_0001.xml" for object 1 when the file holds
                                                // several.
                                                File outFile = new File(outBaseFilename + (JP2s.size() > 1 ? "_" + String.format("%04d", jpi) : "") + ".xml");
                                                BufferedWriter fileOut = new BufferedWriter(new FileWriter(outFile));
                                                fileOut.write(fmtxml);
                                                fileOut.flush();
                                                fileOut.close();
                                                exportedFiles.add(outFile);

                                                System.out.println(" > XML exported");
                                            }
                                        } catch (IOException ex) {
                                            System.out.println("!> Could not export XML (" + ex.getLocalizedMessage() + ")");
                                            exportedFiles.add(saveError(outBaseFilename, "!> Could not export XML (" + ex.getLocalizedMessage() + ")"));
                                        }
									} else {
										// For merged export nothing is written here; the text is
										// kept and joined after all objects of the file are done.
										System.out.println(" > XML exported");
									}
									fmtxmls.add(fmtxml);
								}
							}
						}

						// When frame selection was asked for but failed, realmin is raised to 0 so
						// no frame is exported, and one error line per requested position is
						// written. The three cases are: both kinds asked and both failed, only
						// distance asked, and only time asked.
						if (frameSelectionByDistance && frameSelectionByDistanceError != null && frameSelectionByTime && frameSelectionByTimeError != null) {
							realmin = Math.max(0, realmin);
							for (Double dist : gFrameDelaysDistance) exportedFiles.add(saveError(outBaseFilename, String.format("!> Could not export video frame at %f meter (%s)", dist, frameSelectionByDistanceError)));
							for (Double dist : gFrameDelaysTime) exportedFiles.add(saveError(outBaseFilename, String.format("!> Could not export video frame at %f seconds (%s)", dist, frameSelectionByTimeError)));
						} else if (frameSelectionByDistance && frameSelectionByDistanceError != null && !frameSelectionByTime) {
							realmin = Math.max(0, realmin);
							for (Double dist : gFrameDelaysDistance) exportedFiles.add(saveError(outBaseFilename, String.format("!> Could not export video frame at %f meter (%s)", dist, frameSelectionByDistanceError)));
                        } else if (frameSelectionByTime && frameSelectionByTimeError != null && !frameSelectionByDistance) {
                            realmin = Math.max(0, realmin);
                            for (Double dist : gFrameDelaysTime) exportedFiles.add(saveError(outBaseFilename, String.format("!> Could not export video frame at %f seconds (%s)", dist, frameSelectionByTimeError)));
                        }

                        // Records which object the plate tonemap parameters belong to; they are
                        // built at the first exported index of each JP2 and closed before the next
                        // object's are built.
                        int plateParamsCalculatedFor = -1;
                        PointerByReference pPlateTonemapParams = new PointerByReference();
                        IntByReference pDBTop = new IntByReference();
                        boolean hasPlateParams = false;
                        // Runs over the whole range: frames from realmin up to -1, then images
                        // from 0 up to realmax - 1.
                        for (int ii = realmin; ii < realmax; ii++) {
                            // An index is passed over when it is excluded for all objects (x 0) or
                            // for this object (x is the 1-based object number).
                            if (gExcludes.contains(new Point(0, ii)) || gExcludes.contains(new Point(jpi + 1, ii))) {
                                System.out.println("   Skipping page/frame");
                                continue;
                            }

							// Negative ii maps to the 0-based frame number |ii| - 1: ii -51 is
							// frame 50, the frame chosen in the distance example.
							if (ii < 0) {
								if (frameSelectionByDistance || frameSelectionByTime) {
									if (!gSelectedVideoFrames.contains(Math.abs(ii) - 1)) {
										System.out.println("   Skipping page/frame");
										continue;
									}
								}
							} // selected frame to export

                            // The library maps the combined index to page, image and frame flag,
                            // and an index it cannot map is passed over. For MPEG videos the frame
                            // number is computed directly; image indices get Integer.MAX_VALUE,
                            // which no frame has.
                            if (jp2Video == null) {
                                if (gMediaLib.gsmd_jp2_get_indices(jp2Pointer, ii, pPageIndex, pIndex, pIsFrame) < 0) continue;
                            } else {
                                pPageIndex.setValue(0);
                                pIndex.setValue(ii < 0 ? Math.abs(ii) - 1 : Integer.MAX_VALUE);
                                pIsFrame.setValue(1);
                            }
                            // From here the frame flag, not the sign of ii, decides between image
                            // and frame handling.
                            if (pIsFrame.getValue() == 0) {
                                System.out.println("   Page " + pPageIndex.getValue() + ", image " + pIndex.getValue());
                            } else {
                                System.out.println("   Frame " + pIndex.getValue());
                            }
                            if (jp2Video == null && plateParamsCalculatedFor != jpi) {
                                plateParamsCalculatedFor = jpi;
                                // Parameters from the previous object are closed before new ones
                                // are built, so at most one set is open.
                                if (hasPlateParams) {
                                    gMediaLib.gsmd_color_tonemap_parameters_close(pPlateTonemapParams.getValue());
                                    hasPlateParams = false;
                                }
                                // With a plate index set, parameters come from the plate region of
                                // page 1, image 0 at full resolution when all four edges were
                                // found and give a positive size, and otherwise from a whole-image
                                // decode with the other call. Palette 0 is handled as grey, 2 as
                                // YCbCr 4:2:2 converted to RGB first, and the rest as RGB.
                                if (gPlateIndex > 0) {
                                    if ((roileft != Integer.MIN_VALUE) && (roitop != Integer.MIN_VALUE) &&(roiright != Integer.MIN_VALUE) && (roibottom != Integer.MIN_VALUE) && (roiright - roileft > 0) && (roibottom - roitop > 0)) {
                                        res = gMediaLib.gsmd_jp2_image_open_area(jp2Pointer, 1, 0, 0, roileft, roitop, roiright - roileft, roibottom - roitop, null, 0, pTemp12, pTemp12Size, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProp, pThreads);
                                    } else {
                                        res = gMediaLib.gsmd_jp2_image_open(jp2Pointer, 1, 0, 3, null, 0, pTemp12, pTemp12Size, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProp, pThreads);
                                    }
                                    if (res >= 0) {
                                        switch (pPalette.getValue()) {
                                            case 0: {
                                                res = gMediaLib.gsmd_color_tonemap_bw_parameters_open(pTemp12.getValue(), pTemp12Size.getValue(), pWidth.getValue(), pHeight.getValue(), 0, pPlateTonemapParams);
                                                hasPlateParams = (res >= 0);
                                                respos = "gsmd_color_tonemap_bw_parameters_open";
                                                break;
                                            }
                                            case 2: {
                                                res = gMediaLib.gsmd_color_ycbcr422_to_rgb(pTemp12.getValue(), pTemp12Size.getValue(), pWidth.getValue(), pHeight.getValue(), 0, 0, pTemp, pTempSize);
                                                respos = "gsmd_color_ycbcr422_to_rgb";
                                                if (res >= 0) {
                                                    res = gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pTemp.getValue(), pTempSize.getValue(), pWidth.getValue(), pHeight.getValue(), 0, pPlateTonemapParams);
                                                    hasPlateParams = (res >= 0);
                                                    respos = "gsmd_color_tonemap_rgb_parameters_open";
                                                    gMediaLib.gsmd_color_image_close(pTemp.getValue(), pTempSize.getValue(), 1);
                                                    pTempSize.setValue(0);
                                                }
                                                break;
                                            }
                                            default: {
                                                res = gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pTemp12.getValue(), pTemp12Size.getValue(), pWidth.getValue(), pHeight.getValue(), 0, pPlateTonemapParams);
                                                hasPlateParams = (res >= 0);
                                                respos = "gsmd_color_tonemap_rgb_parameters_open";
                                                break;
                                            }
                                        }
                                        // The decode used only for the parameters is released
                                        // right away.
                                        gMediaLib.gsmd_jp2_object_close(pTemp12.getValue(), pTemp12Size.getValue());
                                        pTemp12Size.setValue(0);
                                    }
                                }
                            }

                            double pw2;

							// Every discard level 0..4 is tried, exporting only those requested
							// for images or for frames; the user's databar height scales with it,
							// so 120 rows at level 2 become 30.
							for(int discardLevel = 0; discardLevel < 5; discardLevel++) {


								pw2 = GSMDHMath.pow(2, discardLevel);
								if(ii >= 0 ? gImageDiscardLevels.contains(discardLevel) : gFrameDiscardLevels.contains(discardLevel)) {
									int databarHeight = ii >= 0 ? (int)Math.round(gImageDatabarHeight / pw2) : (int)Math.round(gFrameDatabarHeight / pw2);

                                    boolean regionmap;

                                    // Images get their dimensions per page and index from the
                                    // library; plate tonemapping is selected here for the -lpi
                                    // image.
                                    if (pIsFrame.getValue() == 0) {
										res = gMediaLib.gsmd_jp2_get_image_dimensions(jp2Pointer, pPageIndex.getValue(), pIndex.getValue(), discardLevel, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProp);
                                        // The plate parameters are used only for the image whose
                                        // index equals -lpi.
                                        regionmap = (gPlateIndex > 0) && (gPlateIndex == ii);

                                        // Pass the image size to the overlay drawer; the full-resolution databar height it
                                        // returns is taken back to this discard level
                                        databarHeight = (int) Math.round(gOverlayDrawer.setImageSize(ii, discardLevel, pWidth.getValue(), pHeight.getValue(), databarHeight) / pw2);
                                        respos = "gsmd_jp2_get_image_dimensions";
                                    } else {
                                        regionmap = false;
										if (jp2Video != null) {
											// Before the first frame is handled, dimensions are
											// fetched once for frame 1, or frame 0 when the
											// current frame is 0, so size, palette and duration
											// are set before the current frame's own query.
											if (frameOpened == false) {
												frameOpened = true;
												if (pIndex.getValue() == 0) {
													GSMDMPEGFrame frame = getFrame(jp2Frames, 1, gRenderedMPEGFrames);
                                                    GSMDMPEGFrame prevframe = getFrame(jp2Frames, 0, gRenderedMPEGFrames);
													getFrameDimensions(frame.getImage(), discardLevel, pWidth, pHeight);
													pPalette.setValue(1);
													pDuration.setValue(frame.getPosition() - prevframe.getPosition());
												} else {
													GSMDMPEGFrame frame = getFrame(jp2Frames, 0, gRenderedMPEGFrames);
													getFrameDimensions(frame.getImage(), discardLevel, pWidth, pHeight);
													pPalette.setValue(1);
													pDuration.setValue(frame.getPosition());
												}
											}
											// MPEG frames: size from the cached decode scaled to
											// this level, palette forced to 1, and duration from
											// the position difference to the previous frame; frame
											// 0 has an empty previous frame at position 0, so its
											// duration is its own position.
											GSMDMPEGFrame frame = getFrame(jp2Frames, pIndex.getValue(), gRenderedMPEGFrames);
                                            GSMDMPEGFrame prevframe = getFrame(jp2Frames, pIndex.getValue()-1, gRenderedMPEGFrames);
											getFrameDimensions(frame.getImage(), discardLevel, pWidth, pHeight);
                                            pPalette.setValue(1);
											pDuration.setValue(frame.getPosition() - prevframe.getPosition());
											respos = "getframedimensions";
										} else {
											// JP2 frames prime their dimensions the same way
											// through the library before the current frame's
											// query.
											if (frameOpened == false) {
												frameOpened = true;
												if (pIndex.getValue() == 0) {
													gMediaLib.gsmd_jp2_get_frame_dimensions(jp2Pointer, 1, discardLevel, pWidth, pHeight, pPalette, pDuration);
												} else {
													gMediaLib.gsmd_jp2_get_frame_dimensions(jp2Pointer, 0, discardLevel, pWidth, pHeight, pPalette, pDuration);
												}
											}
											res = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2Pointer, pIndex.getValue(), discardLevel, pWidth, pHeight, pPalette, pDuration);
											respos = "gsmd_jp2_get_frame_dimensions";
										}
                                    }

                                    if (res >= 0) {
                                        // A databar height of 0 means none was given or derived,
                                        // so it is detected: when the library reports the databar
                                        // on top dbpos is 0 and otherwise 1, falling back to -dbp
                                        // when the query fails and always using -dbp for MPEG
                                        // videos.
                                        if (databarHeight == 0) {
											int dbpos; // 0 = databar at top, 1 = databar at bottom;
                                            if (pIsFrame.getValue() == 0) {
                                                // Pages have their own databar position query; JP2
                                                // frames use the video query.
                                                if (gMediaLib.gsmd_jp2_is_page_databar_on_top(jp2Pointer, pPageIndex.getValue(), pDBTop) >= 0) {
                                                    dbpos = pDBTop.getValue() == 0 ? 1 : 0;
                                                } else {
                                                    dbpos = gDatabarPosition;
                                                }
                                            } else {
												if(jp2Video != null) {
													dbpos = gDatabarPosition;
												} else {
													if (gMediaLib.gsmd_jp2_is_video_databar_on_top(jp2Pointer, pDBTop) >= 0) {
														dbpos = pDBTop.getValue() == 0 ? 1 : 0;
													} else {
														dbpos = gDatabarPosition;
													}
												}
											}
											// The height is computed by GSM2Helper from the
											// current level's size and the chosen position.
											databarHeight = GSM2Helper.getDatabarHeight(new Dimension(pWidth.getValue(), pHeight.getValue()), dbpos);

                                            // Pass the image size to the overlay drawer; the full-resolution databar height it
                                            // returns is taken back to this discard level
                                            databarHeight = (int) Math.round(gOverlayDrawer.setImageSize(ii, discardLevel, pWidth.getValue(), pHeight.getValue(), databarHeight) / pw2);
                                        }
                                        // When size or palette differ from prevWidth, prevHeight
                                        // or prevPalette, cached raw buffers are freed so the next
                                        // open allocates fresh ones. pRawExport is not freed on
                                        // its own when it points at the same buffer as pRaw12,
                                        // since that buffer is freed through pRaw12 just after.
                                        if (jp2Video == null && (pWidth.getValue() != prevWidth || pHeight.getValue() != prevHeight || pPalette.getValue() != prevPalette)) {
                                            if (pRawExportSize.getValue() > 0) {
                                                if (!pRawExport.getValue().equals(pRaw12.getValue())) gMediaLib.gsmd_jp2_object_close(pRawExport.getValue(), pRawExportSize.getValue());
                                                pRawExportSize.setValue(0);
                                            }

                                            // The 12-bit decode buffer and the 8-bit output buffer
                                            // are released with their own close calls and their
                                            // sizes reset.
                                            if (pRaw12Size.getValue() > 0) {
                                                gMediaLib.gsmd_jp2_object_close(pRaw12.getValue(), pRaw12Size.getValue());
                                                pRaw12Size.setValue(0);
                                            }

                                            if (pRaw8Size.getValue() > 0) {
                                                gMediaLib.gsmd_color_image_close(pRaw8.getValue(), pRaw8Size.getValue(), 0);
                                                pRaw8Size.setValue(0);
											}
                                        }
                                        if (pIsFrame.getValue() == 0) {
											// The reuse flag is 1 when pRaw12 already holds a
											// buffer from an earlier open and 0 otherwise; every
											// color call below follows the same rule for pRaw8.
											res = gMediaLib.gsmd_jp2_image_open(jp2Pointer, pPageIndex.getValue(), pIndex.getValue(), discardLevel, null, pRaw12Size.getValue() > 0 ? 1 : 0, pRaw12, pRaw12Size, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProp, pThreads);
											respos = "gsmd_jp2_image_open";
										} else {
											if(jp2Video == null) {
												// JP2 frames are decoded with the same reuse rule as
												// images.
												res = gMediaLib.gsmd_jp2_frame_open(jp2Pointer, pIndex.getValue(), discardLevel, null, pRaw12Size.getValue() > 0 ? 1 : 0, pRaw12, pRaw12Size, pWidth, pHeight, pPalette, pDuration, pThreads);
												respos = "gsmd_jp2_frame_open";
											} else {
												// MPEG frames need no decode here; their pixels come
												// from the cached BufferedImage when saved.
												res = 0;
												respos = "frameopen";
											}
										}
                                    }

									if (res >= 0) {
										// Tonemapped JPEGs: images when -ton is on, frames when
										// -tnv is on, and MPEG frames always, since the
										// shift-level pass below does not run for them.
										if((ii >= 0 && gExportTone != 0) || (ii < 0 && (gExportToneVideo != 0 || jp2Video != null))) {
                                            boolean hasParams = false;
                                            if (jp2Video == null) {
                                                switch (pPalette.getValue()) {
                                                    case 0:
                                                        // The plate parameters are borrowed, so hasParams
                                                        // stays false and they are not closed here; they are
                                                        // closed when the object changes or after its index
                                                        // loop.
                                                        if (regionmap && hasPlateParams) {
                                                            res = 0;
                                                            pToneParams.setValue(pPlateTonemapParams.getValue());
                                                            hasParams = false;
                                                            System.out.println("(Using region tonemap)");
                                                        } else {
                                                            res = gMediaLib.gsmd_color_tonemap_bw_parameters_open(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), databarHeight, pToneParams);
                                                            hasParams = (res >= 0);
                                                            respos = "gsmd_color_tonemap_bw_parameters_open";
                                                        }

                                                        if (res >= 0) {
                                                            // The tonemap writes 8-bit output into pRaw8,
                                                            // reusing its buffer when one is held.
                                                            res = gMediaLib.gsmd_color_bw_tonemap(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), databarHeight, 0, pRaw8Size.getValue() > 0 ? 1 : 0, pRaw8, pRaw8Size, pToneParams.getValue());
                                                            respos = "gsmd_color_bw_tonemap";
                                                        }
                                                        break;
                                                    case 2:
                                                        if (regionmap && hasPlateParams) {
                                                            res = 0;
                                                            pToneParams.setValue(pPlateTonemapParams.getValue());
                                                            hasParams = false;
                                                            System.out.println("(Using region tonemap)");
                                                        } else {
                                                            // YCbCr 4:2:2 data is converted to RGB only to build
                                                            // the parameters, and that copy is released right
                                                            // after; the tonemap call then converts and maps in
                                                            // one step.
                                                            res = gMediaLib.gsmd_color_ycbcr422_to_rgb(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), 0, 0, pTemp, pTempSize);
                                                            respos = "gsmd_color_ycbcr422_to_rgb";
                                                            if (res >= 0) {
                                                                res = gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pTemp.getValue(), pTempSize.getValue(), pWidth.getValue(), pHeight.getValue(), databarHeight, pToneParams);
                                                                hasParams = (res >= 0);
                                                                respos = "gsmd_color_tonemap_rgb_parameters_open";
                                                                gMediaLib.gsmd_color_image_close(pTemp.getValue(), pTempSize.getValue(), 1);
                                                                pTempSize.setValue(0);
                                                            }
                                                        }
                                                        if (res >= 0) {
                                                            res = gMediaLib.gsmd_color_ycbcr422_to_rgb_tonemap(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), databarHeight, 0, pRaw8Size.getValue() > 0 ? 1 : 0, pRaw8, pRaw8Size, pToneParams.getValue());
                                                            respos = "gsmd_color_ycbcr422_to_rgb_tonemap";
                                                        }
                                                        break;
                                                    default:
                                                        if (regionmap && hasPlateParams) {
                                                            res = 0;
                                                            pToneParams.setValue(pPlateTonemapParams.getValue());
                                                            hasParams = false;
                                                            System.out.println("(Using region tonemap)");
                                                        } else {
                                                            res = gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), databarHeight, pToneParams);
                                                            hasParams = (res >= 0);
                                                            respos = "gsmd_color_tonemap_rgb_parameters_open";
                                                        }
                                                        if (res >= 0) {
                                                            res = gMediaLib.gsmd_color_rgb_tonemap(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), databarHeight, 0, pRaw8Size.getValue() > 0 ? 1 : 0, pRaw8, pRaw8Size, pToneParams.getValue());
                                                            respos = "gsmd_color_rgb_tonemap";
                                                        }
                                                        break;
                                                }
                                            }
                                            // Parameters built for this image alone are closed
                                            // after use.
                                            if (hasParams) {
                                                gMediaLib.gsmd_color_tonemap_parameters_close(pToneParams.getValue());
                                            }
											// JP2 output is encoded as JPEG at the -jcq quality;
											// MPEG frames skip this because they are saved from
											// their decoded image.
											if (jp2Video == null && res >= 0) {
                                                res = gMediaLib.gsmd_jpg_open(pRaw8.getValue(), pRaw8Size.getValue(), pWidth.getValue(), pHeight.getValue(), gQuality, pJPEG, pJPEGSize);
                                                respos = "gsmd_jpg_open";
                                            }
                                            if (res < 0) {
												File dummy = new File(filename);
												try {
													dummy.createNewFile();
												} catch (IOException ex) {
												}
											} else {
                                                String resfilename;
                                                // Frame file names. Normal mode: "<base>_F", the
                                                // object index and "_" when several objects exist,
                                                // the 0-based frame as four digits, "_D<level>" when
                                                // several discard levels are set and "_T" for JP2
                                                // frames; frame ii -3 of a single object gives
                                                // "/out/a_F0002_T.jpg". Compatibility mode gives
                                                // "/out/a-video3-tone.jpg", with the frame counted
                                                // from 1 and "-tone" only for JP2 frames.
                                                if (ii < 0) {
													if (gCompatMode) {
														resfilename = outBaseFilename + "-video" + (JP2s.size() > 1 ? String.format("%d", jpi) + "-" : "") + String.format("%d", Math.abs(ii));
														if (jp2Video == null) {
															resfilename += "-tone";
														}
														if (gFrameDiscardLevels.size() > 1) resfilename += "-discard" + discardLevel;
													} else {
														resfilename = outBaseFilename + "_F" + (JP2s.size() > 1 ? String.format("%04d", jpi) + "_" : "") + String.format("%04d", Math.abs(ii) - 1);
														if (gFrameDiscardLevels.size() > 1) resfilename += "_D" + discardLevel;
														// The frame shift set always holds level 0 by now,
														// so JP2 frames always get "_T" here.
														if(jp2Video == null && (gFrameShiftLevels.size() >= 1)) resfilename += "_T";
													}
													resfilename += ".jpg";
													if (jp2Video != null) {
														GSMDMPEGFrame frame = getFrame(jp2Frames, pIndex.getValue(), gRenderedMPEGFrames);
														// MPEG frames are written from the cached image with
														// ImageIO rather than from a library JPEG buffer.
														res = frame == null ? -719133000 : frame.saveToFile(resfilename);
														respos = "framesave";
													} else {
														res = gMediaLib.gsmd_io_file_save(resfilename, pJPEG.getValue(), pJPEGSize.getValue());
														exportedFiles.add(new File(resfilename));
														respos = "gsmd_io_file_save";
													}
                                                } else {
													// Image file names: compatibility mode counts from
													// 1, so image 0 is "<base>-1-tone.jpg"; normal mode
													// uses the 0-based index. "_T" is added only when
													// image shift levels exist too, so with tonemapping
													// alone image 0 is "<base>_I0000.jpg", while with
													// shift level 0 the tonemapped file is
													// "_I0000_T.jpg" and the shift file "_I0000.jpg".
													if (gCompatMode) {
														resfilename = outBaseFilename + "-" + (JP2s.size() > 1 ? String.format("%d", jpi) + "-" : "") + String.format("%d", ii + 1);
														resfilename += "-tone";
														if (gImageDiscardLevels.size() > 1) resfilename += "-discard" + discardLevel;
													} else {
														resfilename = outBaseFilename + "_I" + (JP2s.size() > 1 ? String.format("%04d", jpi) + "_" : "") + String.format("%04d", ii);
														if (gImageDiscardLevels.size() > 1) resfilename += "_D" + discardLevel;
														if (gImageShiftLevels.size() >= 1) resfilename += "_T";
													}
                                                    resfilename += ".jpg";
                                                    res = gMediaLib.gsmd_io_file_save(resfilename, pJPEG.getValue(), pJPEGSize.getValue());
													exportedFiles.add(new File(resfilename));
													respos = "gsmd_io_file_save";

                                                    // Before drawing, the viewer is given the XML text
                                                    // and the input file; the drawer is then handed the
                                                    // JPEG just written, for every image index.
                                                    if ((ii >= 0) && (gExportTriggerline != 0)) {
                                                        System.out.printf("   Drawing triggerline for %s...\n", resfilename);
                                                        ovCore.loadXml(fmtxml);
                                                        ovCore.openFile(gFile);
                                                        try {
                                                            gOverlayDrawer.drawTriggerline(new File(resfilename), null, ii, discardLevel, false, 0.0, 0.0, 0, 0, 0, 0, 0,  0, 1, gViolatorMarkerLineWidth);
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

													// The violator marking is drawn only on image 0; any
													// exception is reported and the export goes on.
													if ((ii == 0) && (gExportViolatorMarker != 0)) {
														System.out.printf("   Drawing violator marking for %s...\n", resfilename);
														try {
															gOverlayDrawer.drawViolatorMarker(new File(resfilename), ii, discardLevel, gViolatorMarkerLineWidth, gViolatorMarkerType, gViolatorMarkerHalf);
														} catch (Exception e) {
															System.out.println("!> Error drawing violator marking: " + e);
														}
													}

                                                }
                                                // Files outside the requested range exist only as
                                                // video input and are deleted once the video for
                                                // this object is done.
                                                if (res >= 0 && (ii < jpgmin || ii >= jpgmax)) {
                                                    tmpFiles.add(new File(resfilename));
                                                }
                                                // The JPEG buffer is released after each save and
                                                // its size reset.
                                                if (pJPEGSize.getValue() > 0) {
                                                    gMediaLib.gsmd_jpg_close(pJPEG.getValue(), pJPEGSize.getValue());
                                                }
                                                pJPEGSize.setValue(0);
                                            }
											// The same image or frame is decoded again into pRaw12
											// before the shift-level pass; after a failure the
											// decode still runs but its result is not kept, so res
											// stays negative and the shift pass writes nothing.
											if (jp2Video == null) {
												if (res >= 0) {
													if (pIsFrame.getValue() == 0) {
														res = gMediaLib.gsmd_jp2_image_open(jp2Pointer, pPageIndex.getValue(), pIndex.getValue(), discardLevel, null, pRaw12Size.getValue() > 0 ? 1 : 0, pRaw12, pRaw12Size, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProp, pThreads);
														respos = "gsmd_jp2_image_open";
													} else {
														res = gMediaLib.gsmd_jp2_frame_open(jp2Pointer, pIndex.getValue(), discardLevel, null, pRaw12Size.getValue() > 0 ? 1 : 0, pRaw12, pRaw12Size, pWidth, pHeight, pPalette, pDuration, pThreads);
														respos = "gsmd_jp2_frame_open";
													}
												} else {
													if (pIsFrame.getValue() == 0) {
														gMediaLib.gsmd_jp2_image_open(jp2Pointer, pPageIndex.getValue(), pIndex.getValue(), discardLevel, null, pRaw12Size.getValue() > 0 ? 1 : 0, pRaw12, pRaw12Size, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProp, pThreads);
													} else {
														gMediaLib.gsmd_jp2_frame_open(jp2Pointer, pIndex.getValue(), discardLevel, null, pRaw12Size.getValue() > 0 ? 1 : 0, pRaw12, pRaw12Size, pWidth, pHeight, pPalette, pDuration, pThreads);
													}
												}
											}
                                        }
									}
                                    // Shift-level exports exist only for JP2 content; for MPEG
                                    // videos the loop bound is 0.
                                    int slmax = jp2Video == null ? 5 : 0;
									for(int shiftLevel = 0; shiftLevel < slmax; shiftLevel++) {
										if(ii >= 0 ? gImageShiftLevels.contains(shiftLevel) : gFrameShiftLevels.contains(shiftLevel)) {
											// Tables are picked by image or frame and by shift
											// level; the levels were clamped to 0..4 when opened.
											PointerByReference pRedLUT = ii >= 0 ? pImageRedLUT[shiftLevel] : pFrameRedLUT[shiftLevel];
											PointerByReference pGreenLUT = ii >= 0 ? pImageGreenLUT[shiftLevel] : pFrameGreenLUT[shiftLevel];
											PointerByReference pBlueLUT = ii >= 0 ? pImageBlueLUT[shiftLevel] : pFrameBlueLUT[shiftLevel];
											PointerByReference pAlphaLUT = ii >= 0 ? pImageAlphaLUT[shiftLevel] : pFrameAlphaLUT[shiftLevel];

											// A failed decode before this pass leaves res
											// negative, and nothing is converted for any level.
											if(res >= 0) {
												switch (pPalette.getValue()) {
													case 0: {
														// For RAW or PPM the 12-bit buffer is used as is:
														// pRawExport points at the same memory as pRaw12
														// instead of a converted copy.
														if ((gExportRaw == 0) && (gExportPPM == 0)) {
															res = gMediaLib.gsmd_color_bw_lookup(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), pRedLUT.getValue(), pAlphaLUT.getValue(), databarHeight, pDBRedLUT.getValue(), pDBAlphaLUT.getValue(), 0, pRaw8Size.getValue() > 0 ? 1 : 0, pRaw8, pRaw8Size);
															respos = "gsmd_color_bw_lookup";
														} else {
															pRawExport.setValue(pRaw12.getValue());
															pRawExportSize.setValue(pRaw12Size.getValue());
															respos = "bw buffer copy";
														}
														break;
													}
													case 2:
														if ((gExportRaw == 0) && (gExportPPM == 0)) {
															res = gMediaLib.gsmd_color_ycbcr422_to_rgb_lookup(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), pRedLUT.getValue(), pGreenLUT.getValue(), pBlueLUT.getValue(), pAlphaLUT.getValue(), databarHeight, pDBRedLUT.getValue(), pDBGreenLUT.getValue(), pDBBlueLUT.getValue(), pDBAlphaLUT.getValue(), 0, pRaw8Size.getValue() > 0 ? 1 : 0, pRaw8, pRaw8Size);
															respos = "gsmd_color_ycbcr422_to_rgb_lookup";
														} else {
															// YCbCr data is converted to RGB for RAW or PPM, in
															// plane order (mode 2) with -pln and in pixel order
															// (mode 0) otherwise.
															gMediaLib.gsmd_color_ycbcr422_to_rgb(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), gExportPlane != 0 ? 2 : 0, pRawExportSize.getValue() > 0 ? 1 : 0, pRawExport, pRawExportSize);
														}
														break;
													// RGB data: JPEG export goes through the lookup
													// tables; plane-ordered RAW uses the buffer as is;
													// everything else, including every PPM, is converted
													// to pixel order.
													default:
														if ((gExportRaw == 0) && (gExportPPM == 0)) {
															res = gMediaLib.gsmd_color_rgb_lookup(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), pRedLUT.getValue(), pGreenLUT.getValue(), pBlueLUT.getValue(), pAlphaLUT.getValue(), databarHeight, pDBRedLUT.getValue(), pDBGreenLUT.getValue(), pDBBlueLUT.getValue(), pDBAlphaLUT.getValue(), 0, pRaw8Size.getValue() > 0 ? 1 : 0, pRaw8, pRaw8Size);
															respos = "gsmd_color_rgb_lookup";
														} else if ((gExportPlane != 0) && (gExportPPM == 0)) {
															pRawExport.setValue(pRaw12.getValue());
															pRawExportSize.setValue(pRaw12Size.getValue());
															respos = "color buffer copy";
														} else {
															res = gMediaLib.gsmd_color_rgb_plane_to_pixel(pRaw12.getValue(), pRaw12Size.getValue(), pWidth.getValue(), pHeight.getValue(), pRawExportSize.getValue() > 0 ? 1 : 0, pRawExport, pRawExportSize);
															respos = "gsmd_color_rgb_lookup";
														}
														break;
												}
											}
											// JPEG for the normal case and a PPM wrapped around
											// pRawExport for PPM; RAW writes pRawExport directly
											// below.
											if ((gExportRaw == 0) && (gExportPPM == 0) && (res >= 0)) {
												res = gMediaLib.gsmd_jpg_open(pRaw8.getValue(), pRaw8Size.getValue(), pWidth.getValue(), pHeight.getValue(), gQuality, pJPEG, pJPEGSize);
												respos = "gsmd_jpg_open";
											} else if ((gExportPPM != 0) && (res >= 0)) {
												// pIsInt16 reports whether the PPM holds 16-bit
												// samples; the same value is needed again to close
												// the buffer.
												res = gMediaLib.gsmd_ppm_open(pRawExport.getValue(), pRawExportSize.getValue(), pWidth.getValue(), pHeight.getValue(), pPPM, pPPMSize, pIsInt16);
												respos = "gsmd_ppm_open";
											}
                                            if (res < 0) {
                                                File dummy = new File(filename);
                                                try {
                                                    dummy.createNewFile();
                                                } catch (IOException ex) {
                                                }
                                            } else {
                                                String resfilename;
                                                if (ii < 0) {
													// Shift files get "-shift<level>" in compatibility
													// mode but "_S<level>" in normal mode only when
													// several levels are requested.
													if (gCompatMode) {
 														resfilename = outBaseFilename + "-video" + (JP2s.size() > 1 ? String.format("%d", jpi) + "-" : "") + String.format("%d", Math.abs(ii));
														resfilename += "-shift" + shiftLevel;
 														if (gFrameDiscardLevels.size() > 1) resfilename += "-discard" + discardLevel;
													} else {
														resfilename = outBaseFilename + "_F" + (JP2s.size() > 1 ? String.format("%04d", jpi) + "_" : "") + String.format("%04d", Math.abs(ii) - 1);
														if (gFrameDiscardLevels.size() > 1) resfilename += "_D" + discardLevel;
														if (gFrameShiftLevels.size() > 1) resfilename += "_S" + shiftLevel;
													}
													if ((gExportRaw == 0) && (gExportPPM == 0)) {
                                                        resfilename = resfilename + ".jpg";
                                                        // Shift-level JPEGs are saved first; overlays are
                                                        // drawn afterwards on image files only.
                                                        res = gMediaLib.gsmd_io_file_save(resfilename, pJPEG.getValue(), pJPEGSize.getValue());
                                                    } else if (gExportPPM != 0) {
                                                        resfilename = resfilename + ".ppm";
                                                        res = gMediaLib.gsmd_io_file_save(resfilename, pPPM.getValue(), pPPMSize.getValue());
                                                    } else {
                                                        // RAW names carry size and order:
                                                        // "/out/a_F0002_W1920_H1080_PX.raw" for pixel order,
                                                        // or "_PL" for plane order.
                                                        resfilename = resfilename + "_W" + pWidth.getValue() + "_H" + pHeight.getValue() + "_" + (gExportPlane == 0 ? "PX" : "PL") + ".raw";
                                                        res = gMediaLib.gsmd_io_file_save(resfilename, pRawExport.getValue(), pRawExportSize.getValue());
                                                    }
													// Every shift-level file is listed for the later
													// move.
													exportedFiles.add(new File(resfilename));
													respos = "gsmd_io_file_save";
                                                } else {
													if (gCompatMode) {
														resfilename = outBaseFilename + "-" + (JP2s.size() > 1 ? String.format("%d", jpi) + "-" : "") + String.format("%d", ii + 1);
														resfilename += "-shift" + shiftLevel;
														if (gImageDiscardLevels.size() > 1) resfilename += "-discard" + discardLevel;
													} else {
														resfilename = outBaseFilename + "_I" + (JP2s.size() > 1 ? String.format("%04d", jpi) + "_" : "") + String.format("%04d", ii);
														if (gImageDiscardLevels.size() > 1) resfilename += "_D" + discardLevel;
														if (gImageShiftLevels.size() > 1) resfilename += "_S" + shiftLevel;
													}
													if ((gExportRaw == 0) && (gExportPPM == 0)) {
                                                        resfilename = resfilename + ".jpg";
                                                        res = gMediaLib.gsmd_io_file_save(resfilename, pJPEG.getValue(), pJPEGSize.getValue());

                                                        if ((ii >= 0) && (gExportTriggerline != 0)) {
                                                            System.out.printf("   Drawing triggerline for %s...\n", resfilename);
                                                            ovCore.loadXml(fmtxml);
                                                            ovCore.openFile(new File(resfilename));
                                                            ovCore.openFile(gFile);
                                                            try {
                                                                gOverlayDrawer.drawTriggerline(new File(resfilename), null, ii, discardLevel, false, 0.0, 0.0,0, 0, 0, 0, 0, 0,  1, gViolatorMarkerLineWidth);
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                        if ((ii == 0) && (gExportViolatorMarker != 0)) {
                                                            System.out.printf("   Drawing violator marking for %s...\n", resfilename);

                                                            try {
                                                                gOverlayDrawer.drawViolatorMarker(new File(resfilename), ii, discardLevel, gViolatorMarkerLineWidth, gViolatorMarkerType, gViolatorMarkerHalf);
                                                            } catch (Exception e) {
                                                                System.out.println("!> Error drawing violator marking: " + e);
															}
                                                        }
                                                    } else if (gExportPPM != 0) {
                                                        resfilename = resfilename + ".ppm";
                                                        res = gMediaLib.gsmd_io_file_save(resfilename, pPPM.getValue(), pPPMSize.getValue());
                                                    } else {
														resfilename = resfilename + "_W" + pWidth.getValue() + "_H" + pHeight.getValue() + "_" + (gExportPlane == 0 ? "PX" : "PL") + ".raw";
                                                        res = gMediaLib.gsmd_io_file_save(resfilename, pRawExport.getValue(), pRawExportSize.getValue());
                                                    }
													exportedFiles.add(new File(resfilename));
													respos = "gsmd_io_file_save";
                                                }
                                                if (res >= 0 && (ii < jpgmin || ii >= jpgmax)) {
                                                    tmpFiles.add(new File(resfilename));
                                                }
                                                if (pJPEGSize.getValue() > 0) {
                                                    gMediaLib.gsmd_jpg_close(pJPEG.getValue(), pJPEGSize.getValue());
                                                }
                                                pJPEGSize.setValue(0);
                                                // The PPM buffer is closed with its 16-bit flag and
                                                // its size reset, like the JPEG buffer above.
                                                if (pPPMSize.getValue() > 0) {
                                                    gMediaLib.gsmd_ppm_close(pPPM.getValue(), pPPMSize.getValue(), pIsInt16.getValue());
                                                }
                                                pPPMSize.setValue(0);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The last plate parameters of this object are closed once its index loop
                        // ends.
                        if (hasPlateParams) {
                            gMediaLib.gsmd_color_tonemap_parameters_close(pPlateTonemapParams.getValue());
                        }

                        if ((pRawExportSize.getValue() > 0) && (pRaw12.getValue() != pRawExport.getValue())) {
							gMediaLib.gsmd_jp2_object_close(pRaw12.getValue(), pRaw12Size.getValue());
							pRaw12Size.setValue(0);
						}
						// Decode buffers are released after each object so the next one starts
						// with empty references.
						if (pRaw12Size.getValue() > 0) {
							gMediaLib.gsmd_jp2_object_close(pRaw12.getValue(), pRaw12Size.getValue());
							pRaw12Size.setValue(0);
						}
						if (pRaw8Size.getValue() > 0) {
							gMediaLib.gsmd_color_image_close(pRaw8.getValue(), pRaw8Size.getValue(), 0);
							pRaw8Size.setValue(0);
						}
						// res holds the status of the last step run, so a failure at the last
						// index reports "Could not export" with respos naming that step, even when
						// earlier indices were written.
						if (res >= 0) {
							System.out.println(" > Image exported");
						} else {
							System.out.println("!> Could not export JP2 (" + res + "@" + respos + ")");
							exportedFiles.add(saveError(outBaseFilename, "!> Could not export JP2 (" + res + "@" + respos + ")"));
						}

                        // The JP2 handle is closed before the video step, which works only from
                        // the frame files already written.
                        gMediaLib.gsmd_jp2_close(jp2Pointer);
                        // Video export runs ffmpeg from the application folder, and only when at
                        // least one frame exists.
                        if ((gExportVideo != 0) && (frameCount > 0)) {
                            System.out.println(" > Exporting video...");

                            String outputAvi = null;

                            Exception error;
                            error = null;
                            Process ffmpg = null;
							LogStreamReader lsr = null;
							try {
								File appFolder = APPLICATION.getApplicationFolder();
								File ffmpeg = new File(appFolder, "ffmpeg");
								File ffmpegwin = new File(appFolder, "ffmpeg.exe");
								// The check allows exactly one of "ffmpeg" and "ffmpeg.exe" to be
								// present; otherwise no encoding starts, but the temporary frames
								// are still deleted below.
								if(ffmpeg.exists() && ffmpegwin.exists()) {
									error = new IOException("Only one version of FFMPEG may be present ('ffmpeg.exe' for Windows or 'ffmpeg' for Linux");
								} else if(!ffmpeg.exists() && !ffmpegwin.exists()) {
									error = new IOException("FFMPEG not found");
								}
								if(error == null) {
									// -mp4 selects the mpeg4 codec and otherwise mjpeg; both go
									// into a file named like the AVI copy above.
									String codec = gMP4Video ? "mpeg4" : "mjpeg";
									double  outputFramerate, inputFramerate;
									String mask;

									// The input pattern follows the frame names written above:
									// "<base>_F%04d.jpg" for a single object, with "_D" and "_S"
									// parts naming the first level when several are set; "%" in
									// the base is doubled so ffmpeg reads it literally.
									mask = "_F" + (JP2s.size() > 1 ? String.format("%04d", jpi) + "_" : "") + "%04d";
									if(gFrameDiscardLevels.size() > 1) mask += "_D" + gFrameDiscardLevels.first();
									if(gFrameShiftLevels.size() > 1) mask += "_S" + gFrameShiftLevels.first();

									outputAvi =  outBaseFilename + (JP2s.size() > 1 ? String.format("_%04d", jpi) : "") + (outBaseFilename.toLowerCase().endsWith(".avi") ? "" : ".avi");

									// Object 1 uses the rate derived from the container's JPEG
									// names for both input and output; every other object uses
									// -ifr and -ofr after the -fdv division.
									if (jpi == 1) {
										inputFramerate = outputFramerate = gAuxVideoFramerate;
									} else {
										inputFramerate = gInputFrameRate;
										outputFramerate = gOutputFrameRate;
									}

									// "-r" before "-i" sets the input frame rate and after it the
									// output rate; "-y" overwrites an existing file, "-q:v" takes
									// the -vbr value and "-an" writes no audio.
									ProcessBuilder builder = new ProcessBuilder(
									/*0*/	JGSMDHFile.getFullPath(ffmpeg),
									/*1*/	"-y",
									/*2*/	"-r",
									/*3*/	String.valueOf(inputFramerate),
									/*4*/	"-i",
									/*5*/	outBaseFilename.replaceAll("%", "%%") + mask + ".jpg",
									/*6*/	"-vcodec",
									/*7*/	codec,
									/*8*/   "-q:v",
									/*9*/   String.valueOf(gVBR),
									/*10*/  "-r",
									/*11*/  String.valueOf(outputFramerate),
									/*12*/  "-an",
									/*13*/  outputAvi
									);

									// stderr is merged into stdout, so the one reader thread
									// drains both and ffmpeg cannot stall on a full pipe.
									builder.redirectErrorStream(true);
									ffmpg = builder.start();

									lsr = new LogStreamReader("FFMPEG", ffmpg, tmpFiles);
									tmpFiles.clear();

									Thread thread = new Thread(lsr, "LogStreamReader");
									thread.start();
								}
							} catch (IOException ex) {
								ffmpg = null;
								lsr = null;
								error = ex;
							}
							// Copies into effectively final locals so the waiter lambda can use
							// them.
							Exception ferror = error;
							Process fffmpeg = ffmpg;
							LogStreamReader flsr = lsr;
							String foutputAvi = outputAvi;
							// The waiter is joined at once, so ffmpeg has exited and its reader
							// has been told to stop before temporary frames are deleted and the
							// next object starts.
							Thread t = new Thread(() -> {
								if (fffmpeg != null) {
									try {
										fffmpeg.waitFor();
									} catch (InterruptedException ex) {
									}
								}
								if (flsr != null) {
									flsr.terminate();
								}

								// Success lists the AVI among the files that may be moved; a
								// failure is written to the error file only.
								if (ferror == null) {
									if(foutputAvi != null) exportedFiles.add(new File(foutputAvi));
									System.out.println(" > AVI exported");
								} else {
									System.out.println("!> Could not export AVI (" + ferror.getLocalizedMessage() + ")");
									saveError(outBaseFilename, "!> Could not export AVI (" + ferror.getLocalizedMessage() + ")");
								}
							});
							t.start();
							try {
								t.join();
							} catch (InterruptedException ex) {
							}
						}

                        // Temporary frames are deleted in reverse order; a file that fails to
                        // delete is reported only when it still exists.
                        for (int ii = tmpFiles.size() - 1; ii >= 0; ii--) {
                            File f = tmpFiles.get(ii);
                            if (!f.delete()) {
                                if (f.exists()) {
                                    try {
                                        System.out.println("!> Could not delete temporary file (" + f.getCanonicalPath() + ")");
                                    } catch (IOException ex) {
                                        System.out.println("!> Could not delete temporary file (" + tmpFiles.get(ii) + ")");
                                    }
                                }
                            }
                        }
						tmpFiles.clear();
					}
				}
				// Merged export: every part, or only the -xmi parts in ascending order, are
				// joined, the main stylesheet is applied to the result, and it is written as
				// "<base>.xml".
				if(gExportXML == 2) {
					System.out.println(" > Exporting merged XML...");
					// This local hides the static fmtxml for the rest of the block.
					String fmtxml;
	                if (exportXMLIndices.size() <= 0) {
	                    fmtxml = mergeXML(fmtxmls, null, null);
	                } else {
	                    Integer[] indices = new Integer[exportXMLIndices.size()];
	                    exportXMLIndices.toArray(indices);
	                    fmtxml = mergeXML(fmtxmls, JGSMDHArray.integerObjectsToIntegers(indices), null);
	                }
	                if (gXSLTTransformer != null) {
						Document xmlDoc = null;
						Charset utf8Charset = StandardCharsets.UTF_8;
						CharsetDecoder charsetDecoder = utf8Charset.newDecoder();
						charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
						charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
						// Same decoding rule as for the per-object parse: platform-encoded bytes
						// read as UTF-8 with replacement.
						ByteArrayInputStream bxml = new ByteArrayInputStream(fmtxml.getBytes());
						Reader inputReader = new InputStreamReader(bxml, charsetDecoder);
						try {
							xmlDoc = JDOMSAX.build(inputReader);
						} catch (JDOMException ex) {
							System.out.println("!> XML parsing error: " + ex.getLocalizedMessage());
							xmlDoc = null;
						} catch (IOException ex) {
							System.out.println("!> XML IO error: " + ex.getLocalizedMessage());
							xmlDoc = null;
						}
						if (xmlDoc == null) {
							System.out.println("!> XSLT parsing error: unable to apply stylesheet");
						} else {
							System.out.println(" > Applying stylesheet...");
							try {
								xmlDoc = gXSLTTransformer.transform(xmlDoc);
								fmtxml = gXMLOutput.outputString(xmlDoc);
								System.out.println(" > Stylesheet applied");
							} catch (XSLTransformException ex) {
								System.out.println("!> XSLT parsing error: " + ex.getLocalizedMessage());
							}
						}
					}
					File outFile;
					BufferedWriter fileOut;
					try {
						if(fmtxml.isEmpty()) {
							System.out.println(" > XML is empty, no file created");
						} else {
							outFile = new File(outBaseFilename + ".xml");
							fileOut = new BufferedWriter(new FileWriter(outFile));
							fileOut.write(fmtxml);
							fileOut.flush();
							fileOut.close();
							exportedFiles.add(outFile);

							System.out.println(" > XML exported");
						}
					} catch (IOException ex) {
						System.out.println("!> Could not export XML (" + ex.getLocalizedMessage() + ")");
						exportedFiles.add(saveError(outBaseFilename, "!> Could not export XML (" + ex.getLocalizedMessage() + ")"));
					}
				}
			} else {
	            // Only failures not yet reported get the generic message and error line.
	            if (!isReported) {
					System.out.println("!> Could not open JP2" + (JP2s.size() == 1 ? "" : "s") + " (" + res + ")");
					exportedFiles.add(saveError(outBaseFilename, "!> Could not open JP2" + (JP2s.size() == 1 ? "" : "s") + " (" + res + ")"));
				}
			}
			// Video objects release their entry buffers here; JP2 handles were already closed
			// after their own export.
			for (Object jp2Object: JP2s) {
				if (jp2Object instanceof MPEGVideo) {
					((MPEGVideo)jp2Object).close(gMediaLib);
				} else if (jp2Object instanceof AVIVideo) {
					((AVIVideo)jp2Object).close(gMediaLib);
				}
			}
			JP2s.clear();

			if (pCGE.getValue() != Pointer.NULL) {
				gMediaLib.gsmd_cge_close(pCGE.getValue());
			}
			// The input buffer is closed with the size it was opened with, not the decrypted size.
			if (fileDataSize > 0) {
				gMediaLib.gsmd_io_file_close(pFileData.getValue(), pFileDataSize.getValue());
				pFileDataSize.setValue(0);
			}

			// When XPath folders chose a different folder, every file written for this input is
			// moved there.
			if (JGSMDHFile.fileCompare(outBaseFolder, outFolder) != 0) {
				System.out.println(" > Moving files to final destination...");
				File[] files = new File[exportedFiles.size()];
				exportedFiles.toArray(files);
				// moveFiles gets the files, the base folder, the target folder and the output
				// root, and returns the exceptions it met; an empty array means every file moved,
				// otherwise all messages go into one error file at the final location.
				Exception[] result = GSM2Helper.moveFiles(files, outBaseFolder, outFolder, gOutputFolder);
				if (result.length <= 0) {
					System.out.println(" > Files moved successfully");
				} else {
				    StringBuilder logString = new StringBuilder();
	                for (Exception ex: result) {
	                    System.out.println("!> Could not move one or more files ( IO exception: " + ex.getLocalizedMessage() + ")");
	                    logString.append("!> Could not move one or more files ( IO exception: ").append(ex.getLocalizedMessage()).append(")\n");
	                }
	                saveError(outFilepath, logString.toString());
	            }
			}
	        // Hook arguments: the hook path, the input's folder, its name without extension, its
	        // extension, the final output folder and the output base name without extension.
	        if (gOnFileProcessed!=null && gOnFileProcessed.exists()) {
	            try {
	                System.out.println(" > Starting script/application...");
					// Paths for the hook come from the opened file name, which is the decrypted
					// archive when the external tool produced one.
					File absFile = new File(filename);
					File absOutFile = new File(outFilepath);
					String[] execCmd = new String[] {
	                        GSM2Helper.getFullPath(gOnFileProcessed),
	                        absFile.getParentFile().getAbsolutePath(),
	                        GSM2Helper.changeFileExt(absFile.getName(), ""),
	                        GSM2Helper.getFileExt(filename),
	                        absOutFile.getParentFile().getAbsolutePath(),
	                        GSM2Helper.changeFileExt(absOutFile.getName(), "")
	                };

	                ProcessBuilder builder = new ProcessBuilder(execCmd);
	                builder.redirectErrorStream(true);
	                Process p = builder.start();

	                // The hook's output is logged through its own reader, with no temporary files
	                // to delete.
	                LogStreamReader lsr = new LogStreamReader(gOnFileProcessed.getName(), p, null);

	                Thread thread = new Thread(lsr, "LogStreamReader");
	                thread.start();

	                Process fp = p;
	                LogStreamReader flsr = lsr;

	                // The waiter thread is not joined; main instead polls the reader until it
	                // reports done.
	                Thread t = new Thread(() -> {
	                    if (fp != null) {
	                        try {
	                            fp.waitFor();
	                        } catch (InterruptedException ex) {
	                        }
	                    }
	                    if (flsr != null) {
	                        flsr.terminate();
	                    }
	                });
	                t.start();

	                // Polls once a second, printing a line on each wait.
	                while (!lsr.isDone()) {
	                    System.out.println(" > Waiting for script/application...");
	                    GSM2Helper.sleepWithoutAnnoyingWarningFromNetbeans(1000);
	                }
					// A return code above 0 stops the whole file loop after this file; 0 or below
					// lets processing go on.
					if (lsr.getReturnCode() <= 0) {
						System.out.println(" > Script/application executed, return code: " + lsr.getReturnCode());
					} else {
						System.out.println("!> Received STOP signal, export stopped (" + lsr.getReturnCode() + ")");
						saveError(outFilepath, "!> Received STOP signal, export stopped (" + lsr.getReturnCode() + ")");
						break;
					}
	            } catch (IOException ex) {
	                System.out.println("!> Could not execute script/application on file processed ( IO exception: " + ex.getLocalizedMessage() + ")");
	                saveError(outFilepath, "!> Could not execute script/application on file processed ( IO exception: " + ex.getLocalizedMessage() + ")");
	            } catch (IllegalArgumentException ex) {
	                System.out.println("!> Could not execute script/application on file processed ( Illegal argument: " + ex.getLocalizedMessage() + ")");
	                saveError(outFilepath, "!> Could not execute script/application on file processed ( Illegal argument: " + ex.getLocalizedMessage() + ")");
	            }
			}

	        // Reset the overlay state for the next file
	        gOverlayDrawer.clear();
		}
		// Teardown runs in reverse order of setup: key set and key list, lookup tables, then
		// crypto and library finalization.
		System.out.println(" > Cleaning up, closing keys...");
		// A positive handle means some decrypt call during the run opened a key set.
		if (pKeySetHandle.getValue() > 0) {
			gMediaLib.gsmd_crypto_close_keyset(pKeySetHandle.getValue());
		}

		if (gKeyListOpen) {
			gMediaLib.gsmd_crypto_keylist_close(pKeyList.getValue());
		}

		System.out.println(" > Keys closed, closing lookup tables...");
		for(int shift = 0; shift < 5; shift++) {
			if (pImageLUTSize[shift].getValue() > 0) {
				gMediaLib.gsmd_color_close_lookuptables(pImageRedLUT[shift].getValue(), pImageGreenLUT[shift].getValue(), pImageBlueLUT[shift].getValue(), pImageAlphaLUT[shift].getValue(), pImageLUTSize[shift].getValue());
			}
			if (pFrameLUTSize[shift].getValue() > 0) {
				gMediaLib.gsmd_color_close_lookuptables(pFrameRedLUT[shift].getValue(), pFrameGreenLUT[shift].getValue(), pFrameBlueLUT[shift].getValue(), pFrameAlphaLUT[shift].getValue(), pFrameLUTSize[shift].getValue());
			}
		}
		if (pDBLUTSize.getValue() > 0) {
			gMediaLib.gsmd_color_close_lookuptables(pDBRedLUT.getValue(), pDBGreenLUT.getValue(), pDBBlueLUT.getValue(), pDBAlphaLUT.getValue(), pDBLUTSize.getValue());
		}
		System.out.println(" > Lookup tables closed, finishing...");
		// Crypto is finalized only when it initialised; the library itself always was, since main
		// returns before this point when its init fails.
		if (gCryptoInited >= 0) {
			gMediaLib.gsmd_crypto_finalize();
		}
		gMediaLib.gsmd_lib_finalize();
		gExcludes.clear();
		System.out.println(" > Done");
	}

	/**
	 * Owns one AVI entry buffer taken from a container; close frees it once and zeroes the size,
	 * so a second close does nothing.
	 */
	static class AVIVideo {
		private final Pointer gVideo;
		private int gVideoSize;
		private final int gResult;

		public AVIVideo(Pointer video, int videoSize, int result) {
			gVideo = video;
			gVideoSize = videoSize;
			gResult = result;
		}

		public Pointer getVideo() {
			return gVideo;
		}

		public int getVideoSize() {
			return gVideoSize;
		}
		public int getResult() {
			return gResult;
		}
		public void close(GSMediaLibInterface mediaLib) {
			if(gVideoSize > 0) {
				mediaLib.gsmd_io_file_close(gVideo, gVideoSize);
				gVideoSize = 0;
			}
		}
	}

	/**
	 * Owns the buffers of one video folder's frames; close frees each frame's buffer and swaps in
	 * an empty array, so a repeated close frees nothing.
	 */
	static class MPEGVideo {
		private GSMDFramePointerByReference[] gFrames;
		private final int gResult;

		public MPEGVideo(GSMDFramePointerByReference[] frames, int result) {
			gFrames = frames;
			gResult = result;
		}

		public GSMDFramePointerByReference[] getFrames() {
			return gFrames;
		}
		public int getResult() {
			return gResult;
		}
		public void close(GSMediaLibInterface mediaLib) {
			if(gFrames != null) {
				for(GSMDFramePointerByReference frame : gFrames) {
					mediaLib.gsmd_io_file_close(frame.getPointer(), frame.getSize());
				}
				gFrames = new GSMDFramePointerByReference[0];
			}
		}
	}

	/**
	 * Value object for a native buffer: pointer and size, a result code with where it arose, and a
	 * frame position. main builds one per container video JPEG with a running position, and
	 * readTar one per archive JPEG with position 0.
	 */
	static class GSMDFramePointerByReference {
		private final Pointer gPointer;
		private final int gSize;
		private final int gResult;
		private final int gResultAt;
		private final int gPosition;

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

	/**
	 * A decoded frame with its position; saveToFile writes it as JPEG with ImageIO and returns 0,
	 * or -14 when writing throws an IOException.
	 */
	static class GSMDMPEGFrame {
		private final BufferedImage gImage;
		private final int gPosition;

		public GSMDMPEGFrame(BufferedImage image, int position) {
			gImage = image;
			gPosition = position;
		}

		public BufferedImage getImage() {
			return gImage;
		}

		public int getPosition() {
			return gPosition;
		}

		public int saveToFile(String filename) {
			File f = new File(filename);
			try {
				ImageIO.write(gImage, "jpg", f);
				return 0;
			} catch (IOException ex) {
				return -14;
			}
		}
	}

	/**
	 * Maps null or empty text to null, which main reads as "no hook".
	 */
	private static File createFile(String filename) {
		if ((filename == null) || filename.isEmpty()) {
			return null;
		}
		return new File(filename);
	}

	/**
	 * Points JNA at one folder through the jna.library.path property and loads the library by its
	 * per-OS base name. The result is wrapped by Native.synchronizedLibrary, so calls from the
	 * main thread and the helper threads never run inside the library at the same time. A link
	 * failure returns null so the caller can try the next folder.
	 */
	private static GSMediaLibInterface loadGSMediaLibrary(String libraryPath) {
		GSMediaLibInterface synclib = null;
		// The property is global to the JVM; each attempt overwrites it, so it keeps the last
		// folder tried.
		System.setProperty("jna.library.path", libraryPath);
		try {
			// "libGSMediaLib" on Windows and "GSMediaLib" elsewhere, where JNA adds the platform's
			// usual "lib" prefix and library suffix to the name.
			GSMediaLibInterface lib = Native.loadLibrary((OS.toLowerCase().contains("windows") ? "libGSMediaLib" : "GSMediaLib"), GSMediaLibInterface.class);
			synclib = (GSMediaLibInterface) Native.synchronizedLibrary(lib);
			System.out.println("Compatible GS Media Library found in: " + libraryPath);
		} catch (UnsatisfiedLinkError | NoClassDefFoundError ex) {
			synclib = null;
			System.out.println("No compatible GS Media Library found in: " + libraryPath);
		}
		return synclib;
	}

	/**
	 * Adds every folder below the given one, depth first, each folder directly followed by its own
	 * subfolders.
	 */
	private static void getSubFolders(File folder, List<File> folders) {
		File[] subFolders = folder.listFiles(File::isDirectory);
		for (File subFolder : subFolders) {
			folders.add(subFolder);
			getSubFolders(subFolder, folders);
		}
	}

	/**
	 * Entries of the application folder whose lowercased name matches "gs*media*" through
	 * JGSMDHString.matchesMask, so "GSMedia64" matches as "gsmedia64".
	 */
	private static File[] findGSMediaFolders(File folder) {
		return folder.listFiles((dir, name) -> JGSMDHString.matchesMask(name.toLowerCase(), "gs*media*"));
	}

	/**
	 * Returns fullXML unchanged only when it is non-null and every part is selected; main always
	 * passes null, so the text is always rebuilt. Indices must be ascending for the binary search,
	 * and null selects every part.
	 */
	private static String mergeXML(List<String> xmls, int[] indices, String fullXML) {
		if (((indices == null) || (indices.length == xmls.size())) && (fullXML != null)) {
			return fullXML;
		} else {
			StringBuilder xml = new StringBuilder();
			String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			String xmlStartTag = "<DALLETIA>";
			String xmlEndTag = "</DALLETIA>";
			String xmlLineBreak = "\r\n";

			// Strip the header and root tags of each selected part (indices in ascending order), then
			// wrap the joined parts in one root
			for (int i = 0; i < xmls.size(); i++) {
				String xmlPart = xmls.get(i);
				// Parts whose position is not in the array are passed over: indices {0, 2} of
				// three parts keep parts 0 and 2.
				if ((indices != null) && (Arrays.binarySearch(indices, i) < 0)) {
					continue;
				}
				// Parts are separated by one CR LF.
				if (xml.length() > 0) {
					xml.append(xmlLineBreak);
				}
				// A part starting with the declaration loses a fixed-length prefix: the
				// declaration, two CR LF pairs and the root start tag, so such a part must follow
				// exactly that layout. Parts read from a JP2 had their declaration removed
				// earlier, so for them only the end tag is stripped.
				if (JGSMDHString.startsWithIgnoreCase(xmlPart, xmlHeader)) {
					xmlPart = JGSMDHString.right(xmlPart, -(xmlHeader.length() + 2 * xmlLineBreak.length() + xmlStartTag.length()));
				}
				// The root end tag and the one line break before it are cut from the end.
				if (JGSMDHString.endsWithIgnoreCase(xmlPart, xmlEndTag)) {
					xmlPart = JGSMDHString.left(xmlPart, -(xmlEndTag.length() + xmlLineBreak.length()));
				}
				xml.append(xmlPart);
			}

			// The joined parts are wrapped in one declaration and one root element, each on its
			// own line.
			xml = new StringBuilder(xmlHeader + xmlLineBreak + xmlStartTag + xmlLineBreak + xml + xmlLineBreak + xmlEndTag);

			return xml.toString();
		}
	}
}
