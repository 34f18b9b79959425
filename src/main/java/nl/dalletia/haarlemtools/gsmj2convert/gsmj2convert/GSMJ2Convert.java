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

public class GSMJ2Convert
{
    private static final String OS = System.getProperty("os.name", "");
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
    private static GSMediaLibInterface gMediaLib;
    private static boolean gMaxSet = false;
    private static int gMinIndex = 0;
    private static int gMaxIndex = 1;
    private static String fmtxml;

    static class AVIVideo
    {
        private final Pointer gVideo;
        private int gVideoSize;
        private final int gResult;

        public AVIVideo(Pointer video, int videoSize, int result)
        {
            gVideo = video;
            gVideoSize = videoSize;
            gResult = result;
        }

        public Pointer getVideo()
        {
            return gVideo;
        }

        public int getVideoSize()
        {
            return gVideoSize;
        }

        public int getResult()
        {
            return gResult;
        }

        public void close(GSMediaLibInterface gMediaLib)
        {
            // The size doubles as an open flag. Zeroing it after closing makes a second close do
            // nothing.
            if (gVideoSize > 0)
            {
                gMediaLib.gsmd_io_file_close(gVideo, gVideoSize);
                gVideoSize = 0;
            }
        }
    }

    static class MPEGVideo
    {
        private GSMDFramePointerByReference[] gFrames;
        private final int gResult;

        public MPEGVideo(GSMDFramePointerByReference[] frames, int result)
        {
            this.gFrames = frames;
            this.gResult = result;
        }

        public GSMDFramePointerByReference[] getFrames()
        {
            return gFrames;
        }

        public int getResult()
        {
            return gResult;
        }

        public void close(GSMediaLibInterface gMediaLib)
        {
            if (gFrames != null)
            {
                for (GSMDFramePointerByReference frame : gFrames)
                {
                    // Each frame buffer is released using its own pointer and size, so every
                    // element must be non-null.
                    gMediaLib.gsmd_io_file_close(frame.getPointer(), frame.getSize());
                }
                // The frames are replaced by an empty array rather than null, so getFrames() stays
                // iterable and a repeated close loops over nothing.
                gFrames = new GSMDFramePointerByReference[0];
            }
        }
    }

    static class GSMDFramePointerByReference
    {
        private final Pointer gPointer;
        private final int gSize;
        private final int gResult;
        private final int gResultAt;
        private final int gPosition;

        public GSMDFramePointerByReference(Pointer pointer, int size, int result, int resultAt, int position)
        {
            this.gPointer = pointer;
            this.gSize = size;
            this.gResult = result;
            this.gResultAt = resultAt;
            this.gPosition = position;
        }

        public Pointer getPointer()
        {
            return gPointer;
        }

        public int getSize()
        {
            return gSize;
        }

        public int getResult()
        {
            return gResult;
        }

        public int getResultAt()
        {
            return gResultAt;
        }

        public int getPosition()
        {
            return gPosition;
        }
    }

    static class GSMDMPEGFrame
    {
        private final BufferedImage gImage;
        private final int gPosition;

        public GSMDMPEGFrame(BufferedImage image, int position)
        {
            this.gImage = image;
            this.gPosition = position;
        }

        public BufferedImage getImage()
        {
            return gImage;
        }

        public int getPosition()
        {
            return gPosition;
        }

        public int saveToFile(String filename)
        {
            final File f = new File(filename);
            try
            {
                ImageIO.write(gImage, "jpg", f);
            }
            catch (IOException ex)
            {
                // A write failure is reported as -14, and 0 means the JPEG was written.
                return -14;
            }
            return 0;
        }
    }

    private static void getFrameDimensions(BufferedImage image, final int discardLevel, IntByReference writerWidth, IntByReference writerHeight)
    {
        // With a null image the output references are left untouched, so callers keep whatever
        // values they held before.
        if (image == null)
        {
            return;
        }

        final int imageWidth = image.getWidth();
        final int imageHeight = image.getHeight();

        // Each discard level halves both sides, rounding down. For example, 1920x1080 at level 2
        // divides by 4 and gives 480x270.
        final double fac = GSMDHMath.pow(2.0, discardLevel);
        final int imageWidthDiscard = (int) Math.floor(imageWidth / fac);
        final int imageHeightDiscard = (int) Math.floor(imageHeight / fac);

        final Rectangle result = new Rectangle(0, 0, imageWidthDiscard, imageHeightDiscard);

        writerWidth.setValue(result.width);
        writerHeight.setValue(result.height);
    }

    private static BufferedImage loadBufferedImage(GSMDFramePointerByReference jpeg)
    {
        // Null or empty frame data yields a null image instead of an exception. Decoding errors
        // are also mapped to null.
        if (jpeg == null || jpeg.getSize() <= 0)
        {
            return null;
        }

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

    private static List<CatchCamImageInfo> readTar(PointerByReference fileData, IntByReference fileDataSize)
    {
        List<CatchCamImageInfo> catchCamImages = new ArrayList<>();
        final PointerByReference tar = new PointerByReference();
        gMediaLib.gsmd_cge_open(fileData.getValue(), fileDataSize.getValue(), tar);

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

        // A failed file-count query leaves fileCount at -1 and returns null, while a tar with zero
        // entries yields an empty list. Callers must handle both.
        if (fileCount < 0)
        {
            System.out.println("no jpgs found in catchcam tar");
            return null;
        }
        int gCatchcamImageCount = 0;

        for (int i = 0; i < fileCount; i++)
        {
            // The same reference holders are reused for every entry, so the pointers read from
            // them are only the current entry's values.
            gMediaLib.gsmd_cge_file_open_ext(tar.getValue(), i, pFilename, pFileData, pFileDataSize, pEncryption);

            final String filename = pFilename.getValue().getString(0);
            // An entry is kept only when gMaxSet is true and the running count lies in [gMinIndex,
            // gMaxIndex). With gMaxSet false the list comes back empty, not null.
            if (filename.endsWith(".jpg") && !filename.contains("PaxHeader") && gMaxSet && gCatchcamImageCount >= gMinIndex && gCatchcamImageCount < gMaxIndex)
            {
                BufferedImage image = loadBufferedImage(new GSMDFramePointerByReference(pFileData.getValue(), pFileDataSize.getValue(), 0, 0, 0));
                catchCamImages.add(new CatchCamImageInfo(filename, image));
                if(image == null)
                {
                    // The printed number is the 1-based position in the tar, not the position in
                    // the returned list.
                    System.err.println("loading of catch-cam image " + (i+1) + " failed");
                }
                else
                {
                    System.out.println("loaded catch-cam image " + (i+1));
                    // Only successfully decoded images advance the count, yet failed ones are
                    // still added with a null image. The index window therefore counts decoded
                    // images, not tar entries.
                    gCatchcamImageCount++;
                }
            }
        }
        return catchCamImages;
    }

    private static GSMDMPEGFrame getFrame(GSMDFramePointerByReference[] frames, int index, TreeMap<Integer, GSMDMPEGFrame> renderedFrames)
    {
        // Decoded frames are memoized per index in renderedFrames, so each frame is decoded at
        // most once per map.
        GSMDMPEGFrame frame = renderedFrames.get(index);
        if (frame == null)
        {
            // An out-of-range index is decoded as a missing frame with position 0. That null-image
            // frame is cached too, so later lookups return it without retrying.
            final GSMDFramePointerByReference pFrame = (index >= 0 && index < frames.length) ? frames[index] : null;
            final BufferedImage frameImage = loadBufferedImage(pFrame);
            frame = new GSMDMPEGFrame(frameImage, (pFrame == null) ? 0 : pFrame.getPosition());
            renderedFrames.put(index, frame);
        }
        return frame;
    }

    private static int determineFramerateFromAuxVideoJPGs(TreeMap<String, Integer> gCGESort)
    {
        int highestFrameNr = -1;
        for (String fileName : gCGESort.keySet())
        {
            if (!fileName.endsWith("jpg"))
            {
                continue;
            }
            // Strips ".jpg" and reads the last two characters as the frame number, so every name
            // ending in "jpg" must end in two digits. For example "cam_0715.jpg" gives 15. A
            // shorter name or a non-digit there throws, and the result is -1 when no key ends in
            // "jpg".
            fileName = fileName.replace(".jpg", "");
            final int frameNr = Integer.parseInt(fileName.substring(fileName.length() - 2));
            if (frameNr > highestFrameNr)
            {
                highestFrameNr = frameNr;
            }
        }
        return highestFrameNr;
    }

    private static void clearFiles(final String filename)
    {
        final File ferr = new File(filename + ".err.txt");
        final File fun = new File(filename + ".untrusted.txt");
        final File fpx = new File(filename + ".fingerprint.txt");
        
        // Each file is deleted only if present. A failed delete is reported but does not stop the
        // remaining deletions.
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

    private static File saveError(final String filename, final String error)
    {
        final File f = new File(filename + ".err.txt");
        try
        {
            // The file is opened in append mode, so repeated errors for the same filename gather
            // as separate lines until clearFiles removes them.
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

    private static File saveUntrusted(final String filename, final String fingerprint)
    {
        final File f = new File(filename + ".untrusted.txt");
        try
        {
            // This also appends, one fingerprint per line.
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

    private static File saveFingerPrint(final String filename, final String fingerprintname, final String fingerprint)
    {
        final File f = new File(filename + ".fingerprint.txt");
        try
        {
            FileWriter fstream = new FileWriter(f, true);
            BufferedWriter out = new BufferedWriter(fstream);
            // Entries are written as name@fingerprint with CRLF endings, unlike the other report
            // files, which use "\n".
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
     * These are status codes returned by executeAndWait. EXECUTE_UNKNOWN is never returned by the
     * code shown.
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
        try
        {
            final Process process;
            process = Runtime.getRuntime().exec(cmdArray);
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
                // An interrupted wait is logged and also ends in EXECUTE_OK.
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

}
