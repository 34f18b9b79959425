/*
 * Runs the converter's main entry point end to end on sample files copied from the test resources
 * into a temporary input folder, then checks what it leaves in the output folder: file names,
 * image sizes, pixel colours, XML records, byte counts and printed messages. prepare points
 * user.home into the temporary folder before every test and restore puts the real value back
 * afterwards, so the converter's settings folder is looked up under the temporary home. convert
 * builds the argument list from fixed source, destination and index range options followed by the
 * test's own options, and captures standard output while main runs. Some tests also need tar, sh
 * and ffprobe on the PATH, and read pom.xml and files under docs relative to the working
 * directory.
 */
package nl.dalletia.haarlemtools.gsmj2convert.gsmj2convert;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;

/**
 * The converter as a user runs it, GSMJ2Convert.main, on the sample evidence; its settings
 * folder lies in the temporary folder.
 */
class GSMJ2ConvertTest {

    /**
     * JUnit makes a fresh folder for each test and removes it afterwards; the input, output, home
     * and helper files all live under it.
     */
    @TempDir
    File gFolder;

    /**
     * Holds the real user.home while a test runs, so that restore can put it back and later tests
     * in the same JVM do not see the temporary home.
     */
    private String gUserHome;
    private File gIn;
    private File gOut;

    @BeforeEach
    void prepare() throws Exception {
        gUserHome = System.getProperty("user.home");
        // The settings tests build their settings folder under this home, so each test reads only
        // the settings it writes itself and never the real user's.
        System.setProperty("user.home", new File(gFolder, "home").getPath());
        gIn = new File(gFolder, "in");
        gOut = new File(gFolder, "out");
        // Both folders must exist before a run, because their paths are always passed as -src and
        // -dst.
        gIn.mkdirs();
        gOut.mkdirs();
    }

    @AfterEach
    void restore() {
        // An @AfterEach method also runs when the test fails, so the changed property cannot leak
        // into other tests.
        System.setProperty("user.home", gUserHome);
    }

    /**
     * Files.copy refuses to overwrite, so a given sample can be copied into a given folder only
     * once per test.
     */
    private void sample(String name, File folder) throws Exception {
        folder.mkdirs();
        Files.copy(Paths.get(getClass().getResource("/samples/" + name).toURI()), new File(folder, name).toPath());
    }

    /** Runs the converter from the input to the output folder and returns what it printed. */
    private String convert(String... options) {
        // the converter keeps -min and -max in static fields: each run starts from their defaults
        String[] args = new String[options.length + 8];
        // The eight fixed arguments come first and the test's options after them. Tests that pass
        // -min or -max again expect their own value to count: mj2FramesAndVideoAreExported gets
        // four frames with -min -4 although -min 0 comes earlier.
        System.arraycopy(new String[] {"-src", gIn.getPath(), "-dst", gOut.getPath(), "-min", "0", "-max", "1"}, 0, args, 0, 8);
        System.arraycopy(options, 0, args, 8, options.length);
        // The real stream is kept so that the finally block can restore it even when main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush makes sure everything main printed has reached the buffer before toString
        // reads it.
        System.setOut(new PrintStream(printed, true));
        try {
            GSMJ2Convert.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    private String[] written(String extension) {
        // endsWith also matches longer suffixes, so ".txt" would include ".untrusted.txt". Sorting
        // makes the assertions independent of the order in which the file system lists the names.
        String[] names = gOut.list((folder, name) -> name.endsWith(extension));
        Arrays.sort(names);
        return names;
    }

    @Test
    void jp2AndContainerBecomeJPEGs() throws Exception {
        sample("evidence.jp2", gIn);
        sample("evidence.cge", gIn);
        // -chk off skips the fingerprints check; withoutFingerprintsListNothingIsConverted shows
        // that without it nothing is written.
        convert("-chk", "off");
        // the JP2's image, and the first image of each JP2 in the container
        assertArrayEquals(new String[] {"evidence_I0000.jpg", "evidence_I0000_0000.jpg", "evidence_I0001_0000.jpg"}, written(".jpg"));
        BufferedImage image = ImageIO.read(new File(gOut, "evidence_I0000.jpg"));
        // Without -scl the JPEG keeps the full 2560 x 1920 of the sample.
        assertArrayEquals(new int[] {2560, 1920}, new int[] {image.getWidth(), image.getHeight()});
        image = ImageIO.read(new File(gOut, "evidence_I0001_0000.jpg"));
        assertArrayEquals(new int[] {64, 48}, new int[] {image.getWidth(), image.getHeight()});
    }

    @Test
    void containerWithAJPEGNotNamedAsAFrameIsConverted() throws Exception {
        sample("evidence.cge", gIn);
        // a JPEG beside the JP2s whose name does not end in a two-digit frame number
        Files.write(new File(gFolder, "overview.jpg").toPath(), new byte[] {1});
        // tar -rf appends overview.jpg, taken relative to the -C folder, to the end of the
        // container in place; the exit code 0 shows the append worked. The expected names are the
        // same as without the extra entry, so it produces no output and does not stop the rest of
        // the container.
        assertEquals(0, new ProcessBuilder("tar", "--format=ustar", "-rf", new File(gIn, "evidence.cge").getPath(), "-C", gFolder.getPath(), "overview.jpg").start().waitFor());
        convert("-chk", "off");
        assertArrayEquals(new String[] {"evidence_I0000_0000.jpg", "evidence_I0001_0000.jpg"}, written(".jpg"));
    }

    @Test
    void xmlMergedOrOneFileEach() throws Exception {
        sample("evidence.cge", gIn);
        // -xml 2 merges all XML records of an input into a single file named after it, while -xml
        // 1 below writes one numbered file per record.
        convert("-chk", "off", "-xml", "2");
        assertArrayEquals(new String[] {"evidence.xml"}, written(".xml"));
        String merged = new String(Files.readAllBytes(new File(gOut, "evidence.xml").toPath()), "UTF-8");
        // the JP2s and the MJ2 of the container, their values unchanged by the layout
        assertTrue(merged.contains("<Speed>87</Speed>") && merged.indexOf("<SerialNumber>SAMPLE-0001</SerialNumber>") != merged.lastIndexOf("<SerialNumber>"), merged);
        // Five records in container order; records fails the test if the merged file is not
        // well-formed XML.
        assertEquals("ImageInfo SystemInfo SystemInfo ImageInfo SystemInfo", records());
        // -xmi: the records of the chosen JP2s of the container only (1 is grey12.jp2)
        convert("-chk", "off", "-xml", "2", "-xmi", "1");
        assertEquals("SystemInfo", records());
        // A comma list selects several JP2s; their records keep container order.
        convert("-chk", "off", "-xml", "2", "-xmi", "0,1");
        assertEquals("ImageInfo SystemInfo SystemInfo", records());
        // Delete the merged file so that written(".xml") lists only the per-record files of the
        // -xml 1 run.
        new File(gOut, "evidence.xml").delete();
        convert("-chk", "off", "-xml", "1");
        // The three records above become three files numbered from 0000.
        assertArrayEquals(new String[] {"evidence_0000.xml", "evidence_0001.xml", "evidence_0002.xml"}, written(".xml"));
    }

    /** The names of the root's elements in the merged evidence.xml, which must parse. */
    private String records() throws Exception {
        // The default DOM parser throws on a file that is not well-formed, which fails the calling
        // test.
        NodeList children = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(gOut, "evidence.xml")).getDocumentElement().getChildNodes();
        StringBuilder names = new StringBuilder();
        // Only element children count; the whitespace text nodes between records are skipped.
        for (int i = 0; i < children.getLength(); i++)
            if (children.item(i) instanceof Element)
                names.append(names.length() > 0 ? " " : "").append(children.item(i).getNodeName());
        return names.toString();
    }

    @Test
    void violatorMarkerIsBurntIntoTheFirstImage() throws Exception {
        sample("evidence.jp2", gIn);
        // -scl 2 divides each side by 4 (the settings test gets 640 for scl 2 and 320 for scl 3),
        // and -trg 1 with -vmk 1 asks for the marker.
        convert("-chk", "off", "-scl", "2", "-trg", "1", "-vmk", "1");
        BufferedImage image = ImageIO.read(new File(gOut, "evidence_I0000.jpg"));
        // the marker (320,240)-(1120,880) at a quarter: its top edge at y 60, its inside red
        int pink = OVColors.clAmbreroPink.getRGB();
        // (180,60) lies on the top edge, y 240 / 4, and (80,140) on the left edge, x 320 / 4.
        for (int[] at : new int[][] {{180, 60}, {80, 140}}) {
            int rgb = image.getRGB(at[0], at[1]);
            for (int shift = 0; shift <= 16; shift += 8)
                assertEquals((pink >> shift) & 0xff, (rgb >> shift) & 0xff, 16.0, "at " + at[0] + "," + at[1]);
        }
        int inside = image.getRGB(180, 140);
        assertTrue(((inside >> 16) & 0xff) > 200 && ((inside >> 8) & 0xff) < 60, Integer.toHexString(inside));
    }

    @Test
    void scaledExportKeepsTriggerLineAndDatabarInProportion() throws Exception {
        // the sample with a detection line at y 1600 in place of its plate areas (the xml box keeps its length)
        String jp2 = new String(Files.readAllBytes(Paths.get(getClass().getResource("/samples/evidence.jp2").toURI())), "ISO-8859-1");
        // The + 8 takes in the closing tag "</Areas>" itself.
        String areas = jp2.substring(jp2.indexOf("<Areas>"), jp2.indexOf("</Areas>") + 8);
        String line = "<DetectionLines><Line><X1>0</X1><Y1>1600</Y1><X2>2560</X2><Y2>1600</Y2></Line></DetectionLines>";
        // "%-Ns" pads the line with spaces to the length of the areas block, so the file keeps its
        // byte length. ISO-8859-1 maps each byte to one char and back, so the binary parts survive
        // the round trip.
        Files.write(new File(gIn, "lines.jp2").toPath(), jp2.replace(areas, String.format("%-" + areas.length() + "s", line)).getBytes("ISO-8859-1"));
        // at half size: the line at y 800, and 100 databar rows that are not negated as the image is
        convert("-chk", "off", "-scl", "1", "-trg", "1", "-dbh", "200", "-neg", "1");
        BufferedImage image = ImageIO.read(new File(gOut, "lines_I0000.jpg"));
        // At half size the line at y 1600 lies at y 800.
        int pink = image.getRGB(900, 800);
        assertTrue(((pink >> 16) & 0xff) > 200 && ((pink >> 8) & 0xff) < 60, Integer.toHexString(pink));
        // At half size the image is 960 rows high, so 100 databar rows at the bottom would start
        // at row 860. Row 850 then lies in the image, which is negated and dark, and row 870 in
        // the databar, which is not negated and stays bright.
        assertTrue((image.getRGB(900, 850) & 0xff) < 40 && (image.getRGB(900, 870) & 0xff) > 200);
    }

    @Test
    void subfoldersAreMirrored() throws Exception {
        sample("evidence.jp2", new File(gIn, "street/lane"));
        // -sub 1 takes in subfolders and -mir 1 rebuilds the input's relative path under the
        // output; the message lists the output's top level when the file is missing.
        convert("-chk", "off", "-sub", "1", "-mir", "1");
        assertTrue(new File(gOut, "street/lane/evidence_I0000.jpg").isFile(), String.join(",", gOut.list()));
    }

    @Test
    void helpShowsTheVersionOfTheResource() {
        // updateVersionWritesTheResourceVersion checks that the help text's version line follows
        // the version resource.
        String help = convert("-help");
        assertTrue(help.contains(" > GSMJ2Convert version 1.0.0"), help);
        assertTrue(help.contains("-vmk <1/0>"), help);
    }

    @Test
    void withoutFingerprintsListNothingIsConverted() throws Exception {
        sample("evidence.jp2", gIn);
        // No -chk option: the converter looks for a fingerprints list, reports that it is missing
        // and converts nothing.
        String printed = convert();
        assertTrue(printed.contains("!> Fingerprints list not found"), printed);
        assertEquals(0, gOut.list().length);
    }

    @Test
    void mj2FramesAndVideoAreExported() throws Exception {
        sample("video.mj2", gIn);
        // With -min -4 and -max 0 the four frames of the sample are exported; -avi 1 also asks for
        // a video.
        convert("-chk", "off", "-min", "-4", "-max", "0", "-avi", "1");
        assertArrayEquals(new String[] {"video_F0000.jpg", "video_F0001.jpg", "video_F0002.jpg", "video_F0003.jpg"}, written(".jpg"));
        assertEquals(160, ImageIO.read(new File(gOut, "video_F0002.jpg")).getWidth());
        // ffmpeg writes the video after the converter has returned; ffprobe reads it back
        // without -mp4 the codec is the help's default, mjpeg
        String frames = "";
        // Up to 100 polls 200 ms apart, about 20 seconds, until ffprobe reads four mjpeg frames.
        // Standard error is merged into the output, so an unfinished file shows up as error text
        // and the loop keeps polling.
        for (int i = 0; i < 100 && !frames.equals("mjpeg,4"); i++) {
            Thread.sleep(200);
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=codec_name,nb_read_frames", "-of", "csv=p=0",
                    new File(gOut, "video.avi").getPath()).redirectErrorStream(true).start();
            frames = new String(probe.getInputStream().readAllBytes(), "UTF-8").trim();
            probe.waitFor();
        }
        assertEquals("mjpeg,4", frames);
    }

    @Test
    void tonemappingChangesThePixels() throws Exception {
        sample("grey12.jp2", gIn);
        convert("-chk", "off");
        // Blue channel of a grey pixel a quarter of the way along the 64-pixel ramp; the second
        // run overwrites the same file.
        int plain = ImageIO.read(new File(gOut, "grey12_I0000.jpg")).getRGB(16, 10) & 0xff;
        convert("-chk", "off", "-ton", "1");
        int tonemapped = ImageIO.read(new File(gOut, "grey12_I0000.jpg")).getRGB(16, 10) & 0xff;
        // the dark quarter of the ramp is lifted
        assertTrue(tonemapped > plain + 20, plain + " -> " + tonemapped);
    }

    @Test
    void rawAndPPMHoldTwelveBitSamples() throws Exception {
        sample("evidence.jp2", gIn);
        // -scl 3 gives 320 x 240, and 320 * 240 * 3 channels * 2 bytes = 460800.
        convert("-chk", "off", "-scl", "3", "-raw", "1");
        // 320 x 240 pixels, 3 channels of 2 bytes
        assertEquals(460800, new File(gOut, "evidence_I0000_W320_H240_PX.raw").length());
        convert("-chk", "off", "-scl", "3", "-ppm", "1");
        byte[] ppm = Files.readAllBytes(new File(gOut, "evidence_I0000.ppm").toPath());
        // The 16-byte header gives the size and a maximum of 4095, which makes PPM store each
        // sample in 2 bytes, so the data equals the raw size.
        assertEquals("P6\n320 240\n4095\n", new String(ppm, 0, 16, "US-ASCII"));
        assertEquals(16 + 460800, ppm.length);
    }

    @Test
    void structureReportNamesTheBoxes() throws Exception {
        sample("video.mj2", gIn);
        sample("evidence.cge", gIn);
        // -dbg 1 writes a .struct.txt report per input file.
        convert("-chk", "off", "-dbg", "1");
        String report = new String(Files.readAllBytes(new File(gOut, "video.mj2.struct.txt").toPath()), "UTF-8");
        // a line a box: type, offset, size and padding in hex, nested boxes indented
        assertTrue(report.contains("\nmoov ") && report.contains("\n                    stsz ") && report.contains("\nxml  "), report);
        // the container's JP2s get theirs in the container's folder
        assertTrue(new String(Files.readAllBytes(new File(gOut, "evidence/grey12.jp2.struct.txt").toPath()), "UTF-8").contains("\njp2c "));
    }

    @Test
    void signedAndEncryptedEvidenceWithKeyPasswordAndFingerprints() throws Exception {
        sample("signed.mj2.p7s", gIn);
        sample("encrypted.cge", gIn);
        File keys = new File(gFolder, "keys");
        keys.mkdirs();
        Files.copy(Paths.get(getClass().getResource("/samples/keys/camera.key").toURI()), new File(keys, "camera.key").toPath());
        String trusted = Paths.get(getClass().getResource("/samples/fingerprints.txt").toURI()).toString();
        // -key names the folder holding camera.key, -pwd its password and -chk the list of trusted
        // fingerprints; -fpx 1 also writes the signer's fingerprint to a file.
        String printed = convert("-key", keys.getPath(), "-pwd", "secret", "-chk", trusted, "-fpx", "1", "-min", "-1");
        assertArrayEquals(new String[] {"encrypted_I0000.jpg", "signed_F0000.jpg"}, written(".jpg"), printed);
        // The trusted list holds the signer's fingerprint, so it must appear in the written
        // fingerprint file.
        String fingerprint = new String(Files.readAllBytes(Paths.get(trusted)), "US-ASCII").trim();
        assertTrue(new String(Files.readAllBytes(new File(gOut, "signed.fingerprint.txt").toPath()), "UTF-8").contains(fingerprint));

        // a list without the signer: reports instead of images
        File other = new File(gFolder, "other.txt");
        // A list whose one entry matches neither sample's signer.
        Files.write(other.toPath(), "00:11:22\n".getBytes("US-ASCII"));
        // Clear the output so the listings below show only the second run.
        for (File file : gOut.listFiles())
            file.delete();
        convert("-key", keys.getPath(), "-pwd", "secret", "-chk", other.getPath());
        assertEquals(0, written(".jpg").length);
        assertArrayEquals(new String[] {"encrypted.untrusted.txt", "signed.untrusted.txt"}, written(".untrusted.txt"));
    }

    @Test
    void originalsWithoutSignatureAndEncryption() throws Exception {
        sample("signed.mj2.p7s", gIn);
        sample("encrypted.cge", gIn);
        File keys = new File(gFolder, "keys");
        keys.mkdirs();
        Files.copy(Paths.get(getClass().getResource("/samples/keys/camera.key").toURI()), new File(keys, "camera.key").toPath());
        // -dec 3 writes the inputs with signature and encryption removed as .plain files; -max 0
        // keeps the image export to a minimum.
        convert("-key", keys.getPath(), "-pwd", "secret", "-chk", "off", "-dec", "3", "-max", "0");
        byte[] video = Files.readAllBytes(Paths.get(getClass().getResource("/samples/video.mj2").toURI()));
        assertArrayEquals(video, Files.readAllBytes(new File(gOut, "signed.plain.mj2.p7s").toPath()));
        // the container that was signed and encrypted: a tar holding the sample JP2
        byte[] tar = Files.readAllBytes(new File(gOut, "encrypted.plain.cge").toPath());
        byte[] jp2 = Files.readAllBytes(Paths.get(getClass().getResource("/samples/evidence.jp2").toURI()));
        // A ustar archive starts with a 512-byte header, so the first entry's data starts at
        // offset 512.
        assertArrayEquals(jp2, Arrays.copyOfRange(tar, 512, 512 + jp2.length));
    }

    @Test
    void framesAtADistanceOrTimeAfterTheTrigger() throws Exception {
        sample("video.mj2", gIn);
        // 87 km/h, 1 s before and 2 s after the trigger over 4 frames: 0 s is frame 1, 12 m frame 2;
        // a second video at 29 km/h: 12 m is frame 3, and the first video's frames are not its own
        byte[] video = Files.readAllBytes(new File(gIn, "video.mj2").toPath());
        // The new speed also has two digits, so the file keeps its length; ISO-8859-1 keeps every
        // byte as it is.
        Files.write(new File(gIn, "video_slow.mj2").toPath(), new String(video, "ISO-8859-1").replace("<Speed>87<", "<Speed>29<").getBytes("ISO-8859-1"));
        // One distance and one time after the trigger; the comment above traces which frame each
        // picks in each video.
        convert("-chk", "off", "-min", "-4", "-max", "0", "-vzz", "12m,0");
        assertArrayEquals(new String[] {"video_F0001.jpg", "video_F0002.jpg", "video_slow_F0001.jpg", "video_slow_F0003.jpg"}, written(".jpg"));
    }

    @Test
    void compatibilityModeNamesAndStylesheets() throws Exception {
        sample("evidence.jp2", gIn);
        // The settings folder the converter finds under the temporary home.
        File settings = new File(gFolder, "home/DALLETIA/GSMJ2Convert");
        settings.mkdirs();
        // The path is relative to the working directory, the project root; the stylesheet is
        // picked up as compat-0.xsl.
        Files.copy(Paths.get("docs/example/summary.xsl"), new File(settings, "compat-0.xsl").toPath());
        convert("-chk", "off", "-gsc", "1");
        // -gsc 1 switches to the compatibility names, and the XML is written as evidence-0.xml,
        // styled by the stylesheet.
        assertArrayEquals(new String[] {"evidence-1-shift0.jpg"}, written(".jpg"));
        String xml = new String(Files.readAllBytes(new File(gOut, "evidence-0.xml").toPath()), "UTF-8");
        assertTrue(xml.contains("<Summary><Camera>SAMPLE-0001</Camera><Excess>37</Excess></Summary>"), xml);
    }

    @Test
    void outputIsSortedIntoFoldersTheXMLNames() throws Exception {
        sample("evidence.jp2", gIn);
        File xpaths = new File(gFolder, "folders.xpath");
        // One XPath per line, each giving one folder level: the first path's value is the outer
        // folder and the second's the inner one.
        Files.write(xpaths.toPath(), "/DALLETIA/SystemInfo/SystemSummary/SerialNumber\n/DALLETIA/ImageInfo/EventData/Speed\n".getBytes("UTF-8"));
        convert("-chk", "off", "-fol", xpaths.getPath());
        assertTrue(new File(gOut, "SAMPLE-0001/87/evidence_I0000.jpg").isFile());
        // No JPEG is left at the top of the output folder.
        assertEquals(0, written(".jpg").length);
    }

    @Test
    void scriptRunsAfterEachFileAndItsCodeStopsTheBatch() throws Exception {
        sample("evidence.jp2", gIn);
        sample("grey12.jp2", gIn);
        File log = new File(gFolder, "script.log");
        File script = new File(gFolder, "script.sh");
        // The script appends its arguments to the log and exits with the number read from the code
        // file, so the exit code can be changed between runs without rewriting the script.
        Files.write(script.toPath(), ("#!/bin/sh\necho \"$@\" >> " + log + "\nexit $(cat " + gFolder + "/code)\n").getBytes("UTF-8"));
        script.setExecutable(true);
        Files.write(new File(gFolder, "code").toPath(), "0".getBytes("UTF-8"));
        convert("-chk", "off", "-exe", script.getPath());
        // the input folder, name and extension, the output folder and name
        assertEquals(gIn + " evidence .jp2 " + gOut + " evidence\n" + gIn + " grey12 .jp2 " + gOut + " grey12\n",
                new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        log.delete();
        // With exit code 1 the batch stops after the script has run once for the first file, so
        // the log holds one line.
        Files.write(new File(gFolder, "code").toPath(), "1".getBytes("UTF-8"));
        convert("-chk", "off", "-exe", script.getPath());
        assertEquals(1, Files.readAllLines(log.toPath()).size());
    }

    @Test
    void catchCamJPEGsWithinTheIndexRange() throws Exception {
        sample("catchcam.cge", gIn);
        // Index range 0 to 2 gives two JPEGs, named as in the container.
        convert("-chk", "off", "-min", "0", "-max", "2");
        assertArrayEquals(new String[] {"cc_01.jpg", "cc_02.jpg"}, written(".jpg"));
    }

    @Test
    void settingsFileGivesOptionsTheCommandLineOverrides() throws Exception {
        sample("evidence.jp2", gIn);
        File settings = new File(gFolder, "home/DALLETIA/GSMJ2Convert");
        settings.mkdirs();
        // Keys in the properties file are the option names without their dash.
        Files.write(new File(settings, "GSMJ2Convert.properties").toPath(), "chk=off\nscl=3\n".getBytes("UTF-8"));
        convert();
        assertEquals(320, ImageIO.read(new File(gOut, "evidence_I0000.jpg")).getWidth());
        // -scl 2 on the command line wins over scl=3 from the file: 640 wide instead of 320.
        convert("-scl", "2");
        assertEquals(640, ImageIO.read(new File(gOut, "evidence_I0000.jpg")).getWidth());
    }

    @Test
    void updateVersionWritesTheResourceVersion() throws Exception {
        // UpdateVersion works on ./pom.xml and ./docs/gsmj2convert_help.txt: copies in a folder of their own
        File root = new File(gFolder, "project");
        new File(root, "docs").mkdirs();
        String pom = new String(Files.readAllBytes(Paths.get("pom.xml")), "UTF-8");
        String help = new String(Files.readAllBytes(Paths.get("docs/gsmj2convert_help.txt")), "UTF-8");
        // The version straight after the artifactId is set to 0.0.1, so the run must change it.
        // The pattern needs a newline and a tab between the two tags, as in the project's pom.xml.
        Files.write(new File(root, "pom.xml").toPath(), pom.replaceFirst("<artifactId>gsmj2convert</artifactId>\n\t<version>[^<]*<", "<artifactId>gsmj2convert</artifactId>\n\t<version>0.0.1<").getBytes("UTF-8"));
        Files.write(new File(root, "docs/gsmj2convert_help.txt").toPath(), help.replaceFirst(" > GSMJ2Convert version [^\n]*", " > GSMJ2Convert version 0.0.1").getBytes("UTF-8"));
        // A separate JVM with the same classpath runs in the copy folder, because UpdateVersion
        // works on relative paths.
        Process run = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                UpdateVersion.class.getName()).directory(root).redirectErrorStream(true).start();
        // The output is read to its end so the child cannot block on a full pipe before it exits.
        run.getInputStream().readAllBytes();
        assertEquals(0, run.waitFor());
        // Both files must now carry the version that PropertyReader reads from the resource.
        String version = nl.dalletia.haarlemtools.gsmj2convert.util.PropertyReader.getInstance().getVersion();
        assertTrue(new String(Files.readAllBytes(new File(root, "pom.xml").toPath()), "UTF-8").contains("<artifactId>gsmj2convert</artifactId>\n\t<version>" + version + "</version>"));
        assertTrue(new String(Files.readAllBytes(new File(root, "docs/gsmj2convert_help.txt").toPath()), "UTF-8").startsWith(" > GSMJ2Convert version " + version + "\n   GS Media"));
    }
}
