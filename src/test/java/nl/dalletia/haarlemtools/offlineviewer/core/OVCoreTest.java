/*
 * Drives one OVCore end to end against sample evidence copied into a temporary folder, much as the
 * application's window would. Before each test, the home folder is redirected, settings and a key
 * folder are built, viewers in panels are attached, and the core's thread is started and awaited.
 * Tests then send named actions through doAction. They wait for the listener's callbacks, which
 * arrive on the core's thread as strings in a blocking queue, and read the latest viewer XML from
 * a volatile field. After each test the core is terminated and the home folder restored.
 */
package nl.dalletia.haarlemtools.offlineviewer.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDBasicViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.offlineviewer.gui.OVHistoryRecentFilesViewer;
import nl.dalletia.haarlemtools.offlineviewer.gui.OVHistoryViewer;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;

/**
 * The viewer's core as OfflineViewer.main joins it: its controls, a listener, settings in a
 * temporary folder, the viewers the window hands it and its own thread; on the sample evidence.
 */
class OVCoreTest {

    /**
     * JUnit gives each test a fresh folder, so the samples, settings, keys and redirected home of
     * one test never reach another.
     */
    @TempDir
    File gFolder;

    /**
     * Callbacks run on the core's thread while tests run on JUnit's, and this queue passes events
     * between them; await takes events off it, so any event it skips is lost.
     */
    private final BlockingQueue<String> gEvents = new LinkedBlockingQueue<String>();
    /**
     * Volatile so the polling loops on the test thread see each XML the core thread stores; it
     * starts empty, so every contains check fails until the first update.
     */
    private volatile String gXML = "";
    private OVCore gCore;
    private GSMDVIViewer gImageViewer;
    private OVHistoryViewer gRecentFiles;
    private File gEvidence;
    /**
     * The real home folder, saved in start and put back in stop.
     */
    private String gUserHome;

    /**
     * Samples are read from the classpath; names ending in .key come from /samples/keys/, so
     * camera.key resolves to /samples/keys/camera.key and evidence.jp2 to /samples/evidence.jp2.
     */
    private static File sample(String name) throws Exception {
        return Paths.get(OVCoreTest.class.getResource((name.endsWith(".key") ? "/samples/keys/" : "/samples/") + name).toURI()).toFile();
    }

    private File copy(String name, File folder) throws Exception {
        return copy(name, folder, name);
    }

    /**
     * The folder is created if missing, and Files.copy without options fails if the target already
     * exists, so each name can be copied only once per folder in a test; targetName renames the
     * copy, as notes.txt becomes notes.jp2.
     */
    private File copy(String name, File folder, String targetName) throws Exception {
        folder.mkdirs();
        Path target = new File(folder, targetName).toPath();
        Files.copy(sample(name).toPath(), target);
        return target.toFile();
    }

    /** Waits for the listener's next event that starts with the text and returns it. */
    private String await(String start) throws InterruptedException {
        // The 30 second deadline covers every skipped event together, not each poll.
        long end = System.currentTimeMillis() + 30000;
        String event;
        do {
            // Math.max keeps the timeout at 1 ms or more once the deadline has passed, so poll
            // returns null and the assertion reports which event never came.
            event = gEvents.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            assertNotNull(event, "no " + start);
        } while (!event.startsWith(start));
        return event;
    }

    /** The listener the window is, with the calls a test does not follow left empty. */
    private static class OVCoreListenerAdapter implements OVCoreListener {
        public void coreStart() {}
        public void corePluginsLoaded() {}
        public void coreLanguageChanged() {}
        public void coreTrustedFingerprintsUpdated() {}
        public void coreFileOpen(int page, boolean bufferVideo) {}
        public void coreError(int page, GSMDTextInfo error, GSMDTextInfo details) {}
        public void coreNeedsPassword(int retry) {}
        public void coreUpdateViewer(int page, boolean fit, int discard, boolean tonemap, int brightness) {}
        public void coreUpdateViewer(String XML, String preview, String contentType) {}
        public void coreRenderStart() {}
        public void coreRenderUpdate() {}
        public void coreRenderReady() {}
        public void coreFileClose(boolean closeForOpen, boolean wasReallyOpen) {}
        public void coreSettingUpdated(String setting) {}
        public void coreSettingsWarning() {}
        public void coreSettingsSaved() {}
        public void coreSettingsCancelled() {}
        public void coreSaveStart() {}
        public void coreSaveProgress(int pos, int max) {}
        public void coreSaveReady(File file) {}
        public void corePrintPreviewInput(JPanel input) {}
        public void corePrintPreviewStart() {}
        public void corePrintPreviewProgress(int pos, int max) {}
        public void corePrintPreviewReady(File JPEG, int orientation) {}
        public void corePrintStart() {}
        public void corePrintReady() {}
        public void coreEnd() {}
    }

    @BeforeEach
    void start() throws Exception {
        // the source keeps converted keys in ~/tmp and empties that folder
        gUserHome = System.getProperty("user.home");
        System.setProperty("user.home", new File(gFolder, "home").getPath());
        gEvidence = copy("evidence.jp2", new File(gFolder, "evidence"));
        copy("grey12.jp2", new File(gFolder, "evidence"));
        gCore = new OVCore();
        gCore.createControls();
        // Only the followed callbacks become queue entries; coreFileOpen carries the page it
        // reports, which the tests await as "open 4" or "open 5", and the XML update is stored,
        // not queued.
        gCore.addCoreListener(new OVCoreListenerAdapter() {
            @Override
            public void coreStart() { gEvents.add("start"); }
            @Override
            public void corePluginsLoaded() { gEvents.add("plugins"); }
            @Override
            public void coreFileOpen(int page, boolean bufferVideo) { gEvents.add("open " + page); }
            @Override
            public void coreUpdateViewer(String XML, String preview, String contentType) { gXML = XML; }
            @Override
            public void coreError(int page, GSMDTextInfo error, GSMDTextInfo details) { gEvents.add("error " + gCore.getText(error) + " | " + gCore.getText(details)); }
            @Override
            public void coreSettingsSaved() { gEvents.add("settings saved"); }
            @Override
            public void coreSaveReady(File file) { gEvents.add("saved " + file); }
            @Override
            public void coreNeedsPassword(int retry) { gEvents.add("password " + retry); }
        });
        // The same four arguments are used again in changedSettingIsSavedAndReadBack, so the
        // reread object finds the file written here.
        GSMDSettings settings = new GSMDSettings(gCore.getApplicationName(), gCore.getApplicationFolder(), "Offline Viewer 3", new File(gFolder, "user").getPath());
        // Both overlay names listed here are checked as loaded plugins in
        // violatorMarkerIsPaintedWhereTheXMLSaysIt.
        settings.setSetting("overlays", "ViolatorMarker;ANPR");
        // The encrypted sample in the last test opens only with this key present in the folder.
        copy("camera.key", new File(gFolder, "keys"));
        settings.setSetting("keyFolder", new File(gFolder, "keys").getPath());
        // the trusted fingerprints: none yet
        Files.write(new File(gFolder, "trusted.txt").toPath(), new byte[0]);
        // The path stays fixed; the signed-evidence test overwrites the file and asks the core to
        // load it again.
        settings.setSetting("trustedfingerprints", new File(gFolder, "trusted.txt").getPath());
        gCore.setSettings(settings);
        // the window's viewers, each in its panel
        gImageViewer = new GSMDVIViewer();
        // These panels are kept nowhere; each only gives a viewer a parent container.
        new JPanel().add(gImageViewer);
        gCore.setImageViewer(gImageViewer);
        GSMDVIViewer plate = new GSMDVIViewer();
        new JPanel().add(plate);
        gCore.setPlateViewer(plate);
        GSMDBasicViewer video = new GSMDBasicViewer();
        new JPanel().add(video);
        gCore.setVideoViewer(video);
        // Kept in a field so a test can read the recent-file history.
        gRecentFiles = new OVHistoryRecentFilesViewer();
        new JPanel().add(gRecentFiles);
        gCore.setHistoryRecentFilesViewer(gRecentFiles);
        // Every test starts only after the plugins event, so the overlays are loaded; if it never
        // comes within 30 seconds, setup fails.
        new Thread(gCore).start();
        await("plugins");
    }

    @AfterEach
    void stop() throws InterruptedException {
        gCore.terminate();
        // Waits at most 100 times 100 ms, 10 seconds, with no assertion, so a core that does not
        // stop still lets the home folder be restored.
        for (int i = 0; i < 100 && !gCore.isStopped(); i++)
            Thread.sleep(100);
        System.setProperty("user.home", gUserHome);
    }

    private void open(File file) throws InterruptedException {
        // Every caller of this helper opens a file whose open event reports page 4; the video and
        // signed samples report page 5 and are awaited directly.
        gCore.doAction("Open", 0, file.getPath());
        await("open 4");
    }

    @Test
    void openedEvidenceShowsItsImageAndXML() throws Exception {
        open(gEvidence);
        assertEquals(1, gCore.getImageCount());
        assertEquals(new Dimension(2560, 1920), gCore.getImageDimensions(0));
        // The XML comes after the open event, so this polls up to 300 times 100 ms for the
        // sample's camera text.
        for (int i = 0; i < 300 && !gXML.contains("SAMPLE-0001"); i++)
            Thread.sleep(100);
        assertTrue(gXML.contains("SAMPLE-0001"), gXML);
        assertEquals("87", gCore.getXMLReader().getXMLElement("/DALLETIA/ImageInfo/EventData/Speed", true).getText());
        // the history knows the file
        assertEquals("evidence.jp2", gRecentFiles.getHistory().getRecentFiles()[0].getFilename());
    }

    @Test
    void tonemapValuesOfTheXMLReachTheSourceAsLittleEndianWords() throws Exception {
        // the image XML given the 64 values of a tonemap curve, each two bytes in a word of four
        byte[] jp2 = Files.readAllBytes(gEvidence.toPath());
        // ISO-8859-1 maps each byte to one char and back, so string indexes equal byte offsets and
        // the text can be written out unchanged.
        String data = new String(jp2, "ISO-8859-1");
        // The box is the last "xml <?xml" before ImageInfo; stepping back 4 bytes reaches its
        // length field, which sits in front of the 4-byte type "xml ".
        int box = data.lastIndexOf("xml <?xml", data.indexOf("<ImageInfo>")) - 4;
        // ByteBuffer reads big-endian by default, matching the box's length field, and the length
        // counts the 8-byte header, so end is the first byte after the box.
        int end = box + ByteBuffer.wrap(jp2, box, 4).getInt();
        // 63 values with commas and one without make the 64 values, all 0A0B.
        String xml = data.substring(box + 8, end).replace("</EventData>", "</EventData><HdrState><Values>" + "0A0B,".repeat(63) + "0A0B</Values></HdrState>");
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        changed.write(jp2, 0, box);
        // The new length is the content plus the 8 header bytes; with one byte per char,
        // xml.length() is the byte count.
        changed.write(ByteBuffer.allocate(4).putInt(xml.length() + 8).array());
        changed.write(("xml " + xml).getBytes("ISO-8859-1"));
        changed.write(jp2, end, jp2.length - end);
        Files.write(gEvidence.toPath(), changed.toByteArray());
        open(gEvidence);
        for (int i = 0; i < 300 && !gXML.contains("SAMPLE-0001"); i++)
            Thread.sleep(100);
        byte[] curve = gImageViewer.getSource().getTonemapParameters(0);
        // The curve holds 64 words of 4 bytes, 256 bytes; the first word, bytes 0 to 3, and the
        // last, bytes 252 to 255, must both read 0B 0A 00 00: value 0x0A0B, low byte first, padded
        // with zeros.
        assertEquals("0B 0A 00 00 0B 0A 00 00", String.format("%02X %02X %02X %02X %02X %02X %02X %02X", curve[0], curve[1], curve[2], curve[3], curve[252], curve[253], curve[254], curve[255]));
    }

    @Test
    void aBareFileNameLeavesTheCoreRunning() throws Exception {
        // a name with no folder part, as typed on the command line in the file's own folder
        gCore.doAction("Open", 0, "missing.jp2");
        // No event is awaited for the bare name; await skips any error it caused, and this open
        // proves the core still handles actions.
        open(gEvidence);
        assertEquals("evidence.jp2", gCore.getFilename());
    }

    @Test
    void nextAndPreviousFileOfTheFolder() throws Exception {
        open(gEvidence);
        // The evidence folder holds only the two samples copied in start, so the next file after
        // evidence.jp2 is grey12.jp2 here, and previous leads back.
        gCore.doAction("FileNext", 4, null);
        await("open 4");
        assertEquals("grey12.jp2", gCore.getFilename());
        assertEquals(new Dimension(64, 48), gCore.getImageDimensions(0));
        gCore.doAction("FilePrevious", 4, null);
        await("open 4");
        assertEquals("evidence.jp2", gCore.getFilename());
    }

    @Test
    void violatorMarkerIsPaintedWhereTheXMLSaysIt() throws Exception {
        open(gEvidence);
        for (int i = 0; i < 300 && !gXML.contains("SAMPLE-0001"); i++)
            Thread.sleep(100);
        assertTrue(gCore.getOverlayPlugins().keySet().containsAll(java.util.List.of("ANPR", "ViolatorMarker")));
        // the image fitted into a 256x192 viewport: scale 0.1; the marker spans (320,240)-(1120,880)
        BufferedImage canvas = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
        gImageViewer.getOverlay().paintOverlay(canvas.createGraphics(), 0, 0, true, 0.5, 0.5, 2560, 1920, 0, 0, 0, 256, 192);
        // At scale 0.1 the marker spans x 32 to 112 and y 24 to 88; (70,24) lies on its top edge
        // and (32,50) on its left edge.
        assertEquals(OVColors.clAmbreroPink.getRGB(), canvas.getRGB(70, 24));
        assertEquals(OVColors.clAmbreroPink.getRGB(), canvas.getRGB(32, 50));
        // A new TYPE_INT_RGB image starts black, so a pixel inside the marker that keeps black
        // shows only the outline is painted.
        assertEquals(Color.BLACK.getRGB(), canvas.getRGB(70, 50));
    }

    @Test
    void changedSettingIsSavedAndReadBack() throws Exception {
        gCore.doAction("SetViolatorMarkerType", 12, "cross");
        gCore.doAction("Save", 12, null);
        await("settings saved");
        // A fresh settings object reads only what was written to disk, so a value kept only in
        // memory would fail here; the default "" makes a missing setting fail too.
        GSMDSettings reread = new GSMDSettings(gCore.getApplicationName(), gCore.getApplicationFolder(), "Offline Viewer 3", new File(gFolder, "user").getPath());
        assertEquals("cross", reread.getSetting("violatorMarkerType", ""));
    }

    @Test
    void fileThatIsNoEvidenceReportsTheCoresError() throws Exception {
        // a text file under an evidence name is no JP2: GS_FILE_FORMAT_ERROR
        gCore.doAction("Open", 0, copy("notes.txt", gFolder, "notes.jp2").getPath());
        // The listener builds "error <error text> | <details text>", so the start checks the error
        // text and the end checks the details against the helper's text for code -101.
        String error = await("error");
        assertTrue(error.startsWith("error " + gCore.getText(gCore.getTexts().getTextOpenError()) + " | "), error);
        assertTrue(error.endsWith(OVCoreHelper.GSMDErrorToString(-101)), error);
    }

    /** Answers the next file dialog with the file, as a user would. */
    private static void choose(File file) {
        // Polls every 100 ms for up to 300 rounds for a showing window holding a file chooser, and
        // returns after the first approval, so each call answers one dialog.
        Thread answer = new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window window : Window.getWindows()) {
                    JFileChooser chooser = window.isShowing() ? find(window) : null;
                    if (chooser != null) {
                        // The selection runs on the event dispatch thread, where Swing components
                        // are to be touched.
                        SwingUtilities.invokeLater(() -> {
                            chooser.setSelectedFile(file);
                            chooser.approveSelection();
                        });
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        });
        answer.start();
    }

    /**
     * Searches the component tree depth first and returns the first file chooser found, or null.
     */
    private static JFileChooser find(java.awt.Container container) {
        for (java.awt.Component component : container.getComponents()) {
            if (component instanceof JFileChooser)
                return (JFileChooser) component;
            JFileChooser inner = component instanceof java.awt.Container ? find((java.awt.Container) component) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    @Test
    void imageAndXMLAreSavedAsFiles() throws Exception {
        org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the save dialog needs a display (xvfb-run)");
        open(gEvidence);
        File jpeg = new File(gFolder, "saved.jpg");
        // The answering thread starts before the Save action, so it is already watching when the
        // dialog appears.
        choose(jpeg);
        gCore.doAction("Save", 4, "0,0,0");
        await("saved");
        BufferedImage image = ImageIO.read(jpeg);
        // The saved JPEG has the evidence's full width of 2560.
        assertEquals(2560, image.getWidth());
        File xml = new File(gFolder, "saved.xml");
        choose(xml);
        gCore.doAction("Save", 7, null);
        await("saved");
        assertTrue(new String(Files.readAllBytes(xml.toPath()), "UTF-8").contains("<Speed>87</Speed>"));
    }

    @Test
    void videoFramesReachTheVideoViewer() throws Exception {
        gCore.doAction("Open", 0, copy("video.mj2", gFolder).getPath());
        await("open 5");
        // The video sample has 4 frames, and the video viewer's source must report the same count.
        assertEquals(4, gCore.getFrameCount()[0]);
        assertEquals(new Dimension(160, 120), gCore.getVideoDimensions());
        assertEquals(4, gCore.getVideoViewer().getSource().getFrameCount(0));
    }

    @Test
    void signedEvidenceIsTrustedByItsFingerprintAndEncryptedOpensWithThePassword() throws Exception {
        gCore.doAction("Open", 0, copy("signed.mj2.p7s", gFolder).getPath());
        await("open 5");
        // Trimmed so a line end in the sample file does not break the comparison.
        String fingerprint = new String(Files.readAllBytes(sample("fingerprints.txt").toPath()), "US-ASCII").trim();
        assertEquals(fingerprint, gCore.getFingerprint());
        assertEquals("Sample camera", gCore.getFingerprintName());
        // The trusted file written in start is empty, so the fingerprint is not trusted yet.
        assertEquals(false, gCore.isFingerprintTrusted());
        // REPLACE_EXISTING is needed because start already created this file.
        Files.copy(sample("fingerprints.txt").toPath(), new File(gFolder, "trusted.txt").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        gCore.doAction("LoadTrustedFingerprints", 5, new File(gFolder, "trusted.txt").getPath());
        // Loading runs on the core's thread and sends no followed event, so the test polls for up
        // to 10 seconds.
        for (int i = 0; i < 100 && !gCore.isFingerprintTrusted(); i++)
            Thread.sleep(100);
        assertTrue(gCore.isFingerprintTrusted());

        // the key in the key folder wants its passphrase
        gCore.doAction("Open", 0, copy("encrypted.cge", gFolder).getPath());
        // The first request arrives with retry -1 and the request after a wrong passphrase with
        // retry 1.
        await("password -1");
        gCore.doAction("PasswordOK", 2, "wrong");
        // asked again after the wrong one
        await("password 1");
        gCore.doAction("PasswordOK", 2, "secret");
        await("open 4");
        assertEquals(new Dimension(2560, 1920), gCore.getImageDimensions(0));
        // The encrypted sample reports the same fingerprint as the signed one.
        assertEquals(fingerprint, gCore.getFingerprint());
    }

    @Test
    void xmlIsStyledWithTheStylesheetForEvidenceData() throws Exception {
        // Both settings are set on the live settings object, and setXSLT applies them before the
        // file opens.
        gCore.getSettings().setSetting("xmlViewType", "Evidence data");
        // The path is relative to the working directory, so the test must run from the project
        // root.
        gCore.getSettings().setSetting("xmlstylesheet", new File("docs/example/summary.xsl").getAbsolutePath());
        gCore.setXSLT();
        open(gEvidence);
        for (int i = 0; i < 300 && !gXML.contains("Summary"); i++)
            Thread.sleep(100);
        // the styled view of <Summary><Camera>SAMPLE-0001</Camera><Excess>37</Excess></Summary>
        assertTrue(gXML.contains("Summary") && gXML.contains("SAMPLE-0001") && gXML.contains("37") && !gXML.contains("ImageInfo"), gXML);
    }
}
