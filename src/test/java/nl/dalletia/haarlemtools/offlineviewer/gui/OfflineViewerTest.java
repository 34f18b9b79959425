/*
 * Runs the real viewer in-process through OfflineViewer.main, with user.home and the application
 * folder redirected into a temporary folder, and drives its window the way a user would. Each test
 * clicks buttons on the event thread, dispatches synthetic key and mouse events or moves the
 * pointer with a Robot. It then polls with until, because the viewer answers asynchronously. Modal
 * file and print dialogs are answered from background threads, started before the click that opens
 * them. start and close bracket every test: close fires the window-closing listeners and disposes
 * the frame. One test instead starts a second JVM through WithoutLibrary.
 */
package nl.dalletia.haarlemtools.offlineviewer.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDBasicViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnails;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.offlineviewer.offlineviewer.OfflineViewer;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;

/**
 * The viewer as its users start it, OfflineViewer.main, driven through its window; on a virtual
 * display (xvfb-run).
 */
class OfflineViewerTest {

    /**
     * A fresh folder for each test holds the copied samples, the "user" application folder passed
     * as -appdir and the "home" folder used as user.home.
     */
    @TempDir
    File gFolder;

    /**
     * Stays null when the display assumption skips the test, which makes close return early.
     */
    private OVGUI gGUI;
    /**
     * The real user.home, put back in close.
     */
    private String gUserHome;
    /**
     * The layer-0 component of the image page, found in start; it stays null when the viewer
     * starts without a file.
     */
    private GSMDVIViewer gImageViewer;

    /** Waits until the condition holds, asking it on the event thread. */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        // 300 polls, 100 ms apart, give a condition about 30 s before the AssertionError.
        for (int i = 0; i < 300; i++) {
            boolean[] result = new boolean[1];
            // Reading Swing state on the event thread keeps it consistent with the viewer's own
            // updates.
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result[0] = condition.call();
                } catch (Exception ex) {
                    // An exception, such as a component not built yet, counts as "not yet" rather
                    // than failing the wait.
                    result[0] = false;
                }
            });
            if (result[0])
                return;
            Thread.sleep(100);
        }
        throw new AssertionError("never: " + what);
    }

    /**
     * Disposed windows from earlier tests are no longer displayable, so only the live viewer
     * window is returned.
     */
    private static OVGUI findWindow() {
        for (Frame frame : Frame.getFrames())
            if (frame instanceof OVGUI && frame.isDisplayable())
                return (OVGUI) frame;
        return null;
    }

    private static <T> T find(Container container, Class<T> type) {
        return find(container, type, component -> true);
    }

    /** The first component of the type, searched depth first, that matches. */
    private static <T> T find(Container container, Class<T> type, Predicate<T> match) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && match.test(type.cast(component)))
                return type.cast(component);
            // Children are searched before the next sibling, which gives the depth-first order.
            T inner = component instanceof Container ? find((Container) component, type, match) : null;
            if (inner != null)
                return inner;
        }
        return null;
    }

    /** Answers the next dialog as a user would: a file dialog with the file, another by pressing the button. */
    private static void answer(File file, String button) {
        // A dialog opened by a click blocks that click's invokeAndWait, so the answer must come
        // from another thread. This one polls for about 30 s and then gives up without failing
        // anything.
        new Thread(() -> {
            for (int i = 0; i < 300; i++) {
                for (Window window : Window.getWindows()) {
                    // The main window and hidden windows are skipped, so only a newly shown dialog
                    // is answered.
                    if (!window.isShowing() || window instanceof OVGUI)
                        continue;
                    JFileChooser chooser = find(window, JFileChooser.class);
                    javax.swing.AbstractButton press = button == null ? null : findButton(window, button);
                    // A file chooser is preferred when a file is given; with neither a chooser
                    // match nor a button, polling goes on.
                    if (chooser != null && file != null) {
                        SwingUtilities.invokeLater(() -> {
                            chooser.setSelectedFile(file);
                            chooser.approveSelection();
                        });
                        // Returning after the first answer means one call answers exactly one
                        // dialog.
                        return;
                    }
                    if (press != null) {
                        SwingUtilities.invokeLater(press::doClick);
                        return;
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }).start();
    }

    private static javax.swing.AbstractButton findButton(Container container, String text) {
        return find(container, javax.swing.AbstractButton.class, button -> text.equals(button.getText()));
    }

    /**
     * Copies a sample from the test resources on first use; later calls reuse the copy in the
     * temporary folder.
     */
    private File sample(String name) throws Exception {
        File file = new File(gFolder, name);
        if (!file.exists())
            Files.copy(Paths.get(getClass().getResource("/samples/" + name).toURI()), file.toPath());
        return file;
    }

    private static void onEventThread(Runnable task) throws Exception {
        SwingUtilities.invokeAndWait(task);
    }

    @BeforeEach
    void start(TestInfo test) throws Exception {
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the viewer's window needs a display (xvfb-run)");
        // the source keeps converted keys in ~/tmp and empties that folder
        gUserHome = System.getProperty("user.home");
        // Pointing user.home into the temporary folder keeps that emptying away from the real home
        // folder.
        System.setProperty("user.home", new File(gFolder, "home").getPath());
        File evidence = new File(gFolder, "evidence.jp2");
        // The seeded settings file must exist before main runs, because the viewer reads its
        // settings while starting.
        if (test.getTestMethod().get().getName().equals("polygonIsDrawnWithItsToggle")) {
            new File(gFolder, "user").mkdirs();
            Files.write(new File(gFolder, "user/OfflineViewer3.properties.user").toPath(), "overlays=ViolatorMarker;Polygon\n".getBytes("UTF-8"));
        }
        Files.copy(Paths.get(getClass().getResource("/samples/evidence.jp2").toURI()), evidence.toPath());
        // Only the drop-page test starts without a file, so that the viewer shows its empty start
        // page.
        boolean withFile = !test.getTestMethod().get().getName().equals("startsOnTheDropPage");
        // -appdir is the same "user" folder that the settings tests later read back from.
        OfflineViewer.main(withFile ? new String[] {evidence.getPath(), "-appdir", new File(gFolder, "user").getPath()}
                : new String[] {"-appdir", new File(gFolder, "user").getPath()});
        // The window appears after main returns, so it is polled for rather than looked up once.
        until("the window", () -> findWindow() != null);
        gGUI = findWindow();
        if (!withFile)
            return;
        // Waiting for the file name in the label makes sure the image page is filled before any
        // test inspects the viewer.
        until("the image page", () -> gGUI.paImageViewer.isShowing() && gGUI.laFilename.getText().equals("evidence.jp2"));
        // If more than one component sits on layer 0, the last one is kept, and the cast expects
        // it to be the image viewer.
        for (Component component : gGUI.paImageViewer.getComponents())
            if (gGUI.paImageViewer.getLayer(component) == 0)
                gImageViewer = (GSMDVIViewer) component;
    }

    @AfterEach
    void close() throws Exception {
        // Restored before the early return, so a skipped test also puts user.home back.
        if (gUserHome != null)
            System.setProperty("user.home", gUserHome);
        if (gGUI == null)
            return;
        // what closing the window does, short of the exit; it waits for the core to stop
        Thread closing = new Thread(() -> {
            for (WindowListener listener : gGUI.getWindowListeners())
                listener.windowClosing(new WindowEvent(gGUI, WindowEvent.WINDOW_CLOSING));
        });
        closing.start();
        closing.join(20000);
        assertFalse(closing.isAlive(), "the core did not stop");
        // Disposing makes the frame undisplayable, so findWindow in the next test cannot return
        // it.
        onEventThread(gGUI::dispose);
    }

    @Test
    void startsOnTheDropPage() throws Exception {
        // no file and no history yet: the drop label invites a file
        until("the drop page", () -> gGUI.laDrop.isShowing() && gGUI.laDrop.getText().equals("Click or drag a file here to open"));
    }

    @Test
    void fileOnTheCommandLineIsShownOnTheImagePage() throws Exception {
        assertEquals(1, gImageViewer.getSource().getTotalImageCount());
        // The sample's full width is 2560, reported once the source has read its dimensions.
        until("the image", () -> gImageViewer.getSource().getDimensions(0, 0).width == 2560);
    }

    @Test
    void zoomBrightnessAndOverlayButtonsChangeTheView() throws Exception {
        until("fitted", () -> gImageViewer.isFit());
        onEventThread(gGUI.btnMenuZoomIn::doClick);
        until("zoomed in", () -> !gImageViewer.isFit());
        // The shift is read after zooming, so the brighter step is checked as exactly one more.
        int shift = gImageViewer.getShift();
        onEventThread(gGUI.btnMenuBrighter::doClick);
        until("brighter", () -> gImageViewer.getShift() == shift + 1);

        onEventThread(gGUI.btnMenuZoomFit::doClick);
        until("fitted again", () -> gImageViewer.isFit());
        // the marker spans (320,240)-(1120,880) of 2560x1920; fitted into 256x192 its top edge is at y 24
        BufferedImage[] canvas = new BufferedImage[1];
        Callable<Boolean> markerShown = () -> {
            canvas[0] = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
            // Each call paints the overlay alone onto a new canvas, so a marker painted earlier
            // cannot satisfy a later check.
            gImageViewer.getOverlay().paintOverlay(canvas[0].createGraphics(), 0, 0, true, 0.5, 0.5, 2560, 1920, 0, 0, 0, 256, 192);
            // The fit scale is 2560/256 = 10, so the marker runs from x 32 to 112 and y 24 to 88.
            // Pixel (70, 24) therefore lies on its top edge.
            return canvas[0].getRGB(70, 24) == OVColors.clAmbreroPink.getRGB();
        };
        until("the marker", markerShown);
        // Two presses of the same toggle hide and then show the marker again.
        onEventThread(gGUI.btnMenuOverlayVM::doClick);
        until("no marker", () -> !markerShown.call());
        onEventThread(gGUI.btnMenuOverlayVM::doClick);
        until("the marker again", markerShown);
    }

    @Test
    void xmlPageShowsTheXMLAndFindsAWord() throws Exception {
        // A KEY_TYPED 'x' with Alt held, sent to the background panel, opens the XML page.
        onEventThread(() -> gGUI.paBackground.dispatchEvent(new KeyEvent(gGUI.paBackground, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
                InputEvent.ALT_DOWN_MASK, KeyEvent.VK_UNDEFINED, 'x')));
        until("the XML page", () -> gGUI.meXML.isShowing() && gGUI.meXML.getText().contains("SAMPLE-0001"));
        // Setting the find field's text starts the search; no Enter is sent.
        onEventThread(() -> gGUI.edMenuXMLFind.setText("Location"));
        until("the hits", () -> gGUI.meXML.getHighlighter().getHighlights().length > 0);
        // the first of six: the opening and closing tags of the street, area and plate locations
        assertEquals("1/6", gGUI.laMenuXMLFindInfo.getText());
    }

    @Test
    void settingSavedWithTheSaveButtonAndDiscardWarns() throws Exception {
        onEventThread(gGUI.btnMenuSettings::doClick);
        until("the settings page", () -> gGUI.cbSettingsViolatorMarker.isShowing());
        onEventThread(() -> gGUI.cbSettingsViolatorMarker.setSelectedIndex(1));
        Thread.sleep(500);
        onEventThread(gGUI.btnMenuSave::doClick);
        until("the page before", () -> gGUI.paImageViewer.isShowing());
        // A separate settings instance on the same user folder reads what Save wrote. Index 1 of
        // the marker list is stored as "cross".
        GSMDSettings reread = new GSMDSettings("OfflineViewer3", new File("."), "Offline Viewer 3", new File(gFolder, "user").getPath());
        assertEquals("cross", reread.getSetting("violatorMarkerType", ""));

        onEventThread(gGUI.btnMenuSettings::doClick);
        until("the settings page", () -> gGUI.cbSettingsViolatorMarker.isShowing());
        onEventThread(() -> gGUI.cbSettingsViolatorMarker.setSelectedIndex(3));
        Thread.sleep(500);
        // Discarding with an unsaved change shows the warning page instead of leaving the settings
        // page.
        onEventThread(gGUI.btnMenuDiscard::doClick);
        until("the warning page", () -> gGUI.laSettingsWarningTitle.isShowing());
    }

    @Test
    void printPreviewPagesAndThePrintDialog() throws Exception {
        onEventThread(gGUI.btnMenuPrintPreviewLandscape::doClick);
        nl.dalletia.haarlemtools.jgsmedia.basic.GSMDImage[] preview = new nl.dalletia.haarlemtools.jgsmedia.basic.GSMDImage[1];
        // The assignment inside the condition records the preview image, so the portrait check can
        // watch the same component. Landscape means wider than high.
        until("the landscape page", () -> gGUI.paSPPPreview.isShowing() && (preview[0] = find(gGUI.paSPPPreview, nl.dalletia.haarlemtools.jgsmedia.basic.GSMDImage.class)).getImage() != null
                && preview[0].getImage().getWidth(null) > preview[0].getImage().getHeight(null));
        onEventThread(gGUI.btnMenuPrintPreviewPortrait::doClick);
        until("the portrait page", () -> preview[0].getImage() != null && preview[0].getImage().getWidth(null) < preview[0].getImage().getHeight(null));
        // the system's print dialog opens; this test cancels it
        boolean[] asked = new boolean[1];
        // The watcher cancels the first shown print ServiceDialog that has a Cancel button and
        // then stops, because asked is set.
        new Thread(() -> {
            for (int i = 0; i < 300 && !asked[0]; i++) {
                for (Window window : Window.getWindows())
                    if (window.isShowing() && window.getClass().getName().equals("sun.print.ServiceDialog") && findButton(window, "Cancel") != null) {
                        asked[0] = true;
                        SwingUtilities.invokeLater(findButton(window, "Cancel")::doClick);
                    }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }).start();
        // The watcher is already polling before this click opens the print dialog.
        onEventThread(gGUI.btnMenuPrint::doClick);
        until("the print dialog", () -> asked[0]);
    }

    /**
     * Answers the save dialog with video.avi, then asks ffprobe every 200 ms, up to 150 times
     * (about 30 s), for the number of frames written. ffprobe must be on the PATH.
     */
    private void saveVideo() throws Exception {
        File avi = new File(gFolder, "video.avi");
        answer(avi, null);
        onEventThread(gGUI.btnMenuSaveVideo::doClick);
        String frames = "";
        for (int i = 0; i < 150 && !frames.equals("4"); i++) {
            Thread.sleep(200);
            // -count_frames makes ffprobe decode the stream, and csv=p=0 prints the bare count.
            // With stderr merged, an incomplete file yields error text rather than "4", so polling
            // goes on.
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0",
                    avi.getPath()).redirectErrorStream(true).start();
            frames = new String(probe.getInputStream().readAllBytes(), "UTF-8").trim();
            probe.waitFor();
        }
        // every frame of the MJ2 is in the video
        assertEquals("4", frames);
    }

    @Test
    void videoAndFrameAreSaved() throws Exception {
        // The open dialog is answered with the MJ2 sample before the Open button is clicked.
        answer(sample("video.mj2"), null);
        onEventThread(gGUI.btnMenuOpen::doClick);
        until("the video page", () -> gGUI.pgVideoViewer.isShowing() && gGUI.laFilename.getText().equals("video"));
        // the viewer runs the ffmpeg of its application folder: the classes folder here
        File ffmpeg = new File(gImageViewer.getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath(), "ffmpeg");
        // The link is removed in finally, so the classes folder does not keep it after the video
        // is saved.
        Files.createSymbolicLink(ffmpeg.toPath(), Paths.get("/usr/bin/ffmpeg"));
        try {
            saveVideo();
        } finally {
            ffmpeg.delete();
        }
        File frame = new File(gFolder, "frame.jpg");
        answer(frame, null);
        onEventThread(gGUI.btnMenuSaveFrame::doClick);
        // Both checks are needed because the file can exist, and even have bytes, before it is a
        // readable image.
        until("the frame", () -> frame.length() > 0 && javax.imageio.ImageIO.read(frame) != null);
        // 160 is the width of the MJ2's frames, so the frame is saved at full size.
        assertEquals(160, javax.imageio.ImageIO.read(frame).getWidth());
    }

    /** Whether the pixel is about this red, green and blue. */
    private static boolean near(BufferedImage image, int x, int y, int red, int green, int blue) {
        int rgb = image.getRGB(x, y);
        // The summed channel distance must be under 60. For example, (200,10,250) against
        // (255,0,255) gives 55+10+5 = 70, which is not near.
        return Math.abs(((rgb >> 16) & 0xff) - red) + Math.abs(((rgb >> 8) & 0xff) - green) + Math.abs((rgb & 0xff) - blue) < 60;
    }

    /** Clicks the thumbnail that shows a patch of about this red, green and blue, once it is drawn. */
    private boolean clickThumbnail(int red, int green, int blue) {
        // Paints the thumbnail strip at its own size, so image coordinates are also component
        // coordinates for the click. It returns false while the wanted thumbnail is not drawn yet,
        // letting until retry.
        GSMDThumbnails thumbnails = find(gGUI.paThumbs, GSMDThumbnails.class);
        BufferedImage shown = new BufferedImage(thumbnails.getWidth(), thumbnails.getHeight(), BufferedImage.TYPE_INT_RGB);
        thumbnails.paintToImage(shown);
        for (int y = 0; y < shown.getHeight() - 4; y++)
            for (int x = 0; x < shown.getWidth() - 4; x++)
                if (near(shown, x, y, red, green, blue) && near(shown, x + 4, y + 4, red, green, blue)) {
                    thumbnails.dispatchEvent(new MouseEvent(thumbnails, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false));
                    return true;
                }
        return false;
    }

    /** Whether the video page shows the frame, by its label and by the red of its middle pixel. */
    private boolean showsFrame(String label, int red) {
        GSMDBasicViewer viewer = find(gGUI.pgVideoViewer, GSMDBasicViewer.class);
        BufferedImage shown = new BufferedImage(viewer.getWidth(), viewer.getHeight(), BufferedImage.TYPE_INT_RGB);
        viewer.paintToImage(shown);
        // The expected middle colour is (red, 255-red, 0); red 60 gives (60,195,0), the same
        // colour the folder's thumbnail is clicked by.
        return gGUI.laMenuVideoInfo.getText().equals(label) && near(shown, shown.getWidth() / 2, shown.getHeight() / 2, red, 255 - red, 0);
    }

    @Test
    void videoFramesStepAndPlay() throws Exception {
        // the container: its JP2s, then the MJ2 (the magenta of its test pattern) and the video folder video1
        answer(sample("evidence.cge"), null);
        onEventThread(gGUI.btnMenuOpen::doClick);
        // The container holds two videos: the MJ2 and the video folder.
        until("the container", () -> gGUI.laFilename.getText().equals("evidence") && gImageViewer.getSource().getVideoCount() == 2);
        until("the MJ2's thumbnail", () -> clickThumbnail(255, 0, 255));
        // The label reads frame number over frame count, so "1/4" is the first of the MJ2's four
        // frames.
        until("the video page", () -> gGUI.pgVideoViewer.isShowing() && gGUI.laMenuVideoInfo.getText().equals("1/4"));
        onEventThread(gGUI.btnMenuVideoNext::doClick);
        until("the second frame", () -> gGUI.laMenuVideoInfo.getText().equals("2/4"));
        onEventThread(gGUI.btnMenuVideoPrevious::doClick);
        until("the first frame", () -> gGUI.laMenuVideoInfo.getText().equals("1/4"));

        // the folder's frames, red 60, 120 and 180 (its thumbnail shows the first), stepped through and back
        until("the folder's thumbnail", () -> clickThumbnail(60, 195, 0));
        until("the folder's first frame", () -> showsFrame("1/3", 60));
        onEventThread(gGUI.btnMenuVideoNext::doClick);
        until("its second frame", () -> showsFrame("2/3", 120));
        onEventThread(gGUI.btnMenuVideoNext::doClick);
        until("its third frame", () -> showsFrame("3/3", 180));
        onEventThread(gGUI.btnMenuVideoPrevious::doClick);
        until("its second frame again", () -> showsFrame("2/3", 120));
        onEventThread(gGUI.btnMenuVideoPrevious::doClick);
        until("its first frame again", () -> showsFrame("1/3", 60));
        // played through, the video stops at its last frame; played with repeat, the first follows it
        onEventThread(gGUI.btnMenuVideoPlayPause::doClick);
        // Playback from the first frame must both reach "3/3" and stop by itself.
        until("the last frame", () -> gGUI.laMenuVideoInfo.getText().equals("3/3") && !find(gGUI.pgVideoViewer, GSMDBasicViewer.class).isPlaying());
        onEventThread(gGUI.btnMenuVideoRepeat::doClick);
        onEventThread(gGUI.btnMenuVideoPlayPause::doClick);
        // With repeat on, playing from the last frame wraps to the first.
        until("the first frame after the last", () -> showsFrame("1/3", 60));
        // Pausing again leaves nothing playing when close runs.
        onEventThread(gGUI.btnMenuVideoPlayPause::doClick);
    }

    /** Presses and lets go of a key, as the viewer's key listener takes it (on its release). */
    private void key(int code) throws Exception {
        Thread.sleep(150); // a release of the same key within 100 ms is dropped
        // Only the release is sent, since the listener acts on it.
        onEventThread(() -> gGUI.paBackground.dispatchEvent(new KeyEvent(gGUI.paBackground, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    void downAndUpWalkTheContainersThumbnails() throws Exception {
        answer(sample("evidence.cge"), null);
        onEventThread(gGUI.btnMenuOpen::doClick);
        until("the container", () -> gGUI.laFilename.getText().equals("evidence") && gImageViewer.getSource().getVideoCount() == 2);
        GSMDBasicViewer videoViewer = find(gGUI.pgVideoViewer, GSMDBasicViewer.class);
        // One step down from the first image reaches image index 1, and the next step goes to the
        // MJ2. So the container has two images, then the MJ2 and the folder, and last the XML
        // page.
        key(KeyEvent.VK_DOWN);
        until("the second image", () -> gGUI.paImageViewer.isShowing() && gImageViewer.getIndex() == 1);
        key(KeyEvent.VK_DOWN);
        until("the MJ2", () -> gGUI.pgVideoViewer.isShowing() && videoViewer.getVideoIndex() == 0);
        key(KeyEvent.VK_DOWN);
        until("the folder's first frame", () -> videoViewer.getVideoIndex() == 1 && showsFrame("1/3", 60));
        key(KeyEvent.VK_DOWN);
        until("the XML page", () -> gGUI.meXML.isShowing());
        // Up walks the same order back, page by page.
        key(KeyEvent.VK_UP);
        until("the folder again", () -> gGUI.pgVideoViewer.isShowing() && videoViewer.getVideoIndex() == 1);
        key(KeyEvent.VK_UP);
        until("the MJ2 again", () -> gGUI.pgVideoViewer.isShowing() && videoViewer.getVideoIndex() == 0);
        key(KeyEvent.VK_UP);
        until("the second image again", () -> gGUI.paImageViewer.isShowing() && gImageViewer.getIndex() == 1);
    }

    @Test
    void polygonIsDrawnWithItsToggle() throws Exception {
        // this test's settings load the Polygon plug-in (see start)
        until("the polygon toggle", () -> gGUI.jToggleButton1.isShowing());
        onEventThread(gGUI.jToggleButton1::doClick);
        // four clicks on the image, as a user draws the polygon, right of the violator marker
        Robot robot = new Robot();
        java.awt.Point origin = gImageViewer.getLocationOnScreen();
        // Positions are fractions of the viewer's width and height, giving four corners to the
        // right of the marker.
        for (double[] at : new double[][] {{0.55, 0.35}, {0.8, 0.4}, {0.75, 0.7}, {0.6, 0.65}}) {
            robot.mouseMove(origin.x + (int) (gImageViewer.getWidth() * at[0]), origin.y + (int) (gImageViewer.getHeight() * at[1]));
            robot.delay(300);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            robot.delay(500);
        }
        until("the four corners", () -> gImageViewer.getPolygon().size() == 4);
        // its outline, fitted into 256 x 192 (a tenth of the image): pink halfway along each side
        java.awt.Point[] corners = new java.util.TreeMap<>(gImageViewer.getPolygon()).values().toArray(new java.awt.Point[4]);
        BufferedImage canvas = new BufferedImage(256, 192, BufferedImage.TYPE_INT_RGB);
        onEventThread(() -> gImageViewer.getOverlay().paintOverlay(canvas.createGraphics(), 0, 0, true, 0.5, 0.5, 2560, 1920, 0, 0, 0, 256, 192));
        for (int i = 0; i < 4; i++) {
            // Summing two corners and dividing by 20 halves for the midpoint and divides by the
            // fit scale of 10. Corners (1400,600) and (2000,700), for example, give pixel (170,
            // 65).
            int x = (corners[i].x + corners[(i + 1) % 4].x) / 20;
            int y = (corners[i].y + corners[(i + 1) % 4].y) / 20;
            boolean pink = false;
            // A 3x3 neighbourhood allows the drawn line to be a pixel off the computed midpoint.
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++) {
                    int rgb = canvas.getRGB(x + dx, y + dy);
                    // Pink here means red above 180, green below 100 and blue above 150.
                    pink |= ((rgb >> 16) & 0xff) > 180 && ((rgb >> 8) & 0xff) < 100 && (rgb & 0xff) > 150;
                }
            assertTrue(pink, "side " + i + " at " + x + "," + y);
        }
    }

    @Test
    void historyFillsFiltersAndClears() throws Exception {
        OVHistoryViewer recent = find(gGUI.paHistoryRecentFilesList, OVHistoryViewer.class);
        // Closing the file leads to the history page, where the just-closed file is the one recent
        // entry.
        onEventThread(gGUI.btnMenuClose::doClick);
        until("the history page with the file", () -> gGUI.pgHistory.isShowing() && recent.getHistory().getRecentFiles().length == 1
                && recent.getPreferredSize().height > 0);
        // The list's height with one entry is the yardstick; a filter that matches nothing makes
        // it shorter.
        int oneItem = recent.getPreferredSize().height;
        onEventThread(() -> gGUI.edHistoryFind.setText("no such file"));
        until("nothing that matches", () -> recent.getPreferredSize().height < oneItem);
        // "evid" matches part of evidence.jp2, bringing the single entry back.
        onEventThread(() -> gGUI.edHistoryFind.setText("evid"));
        until("the file again", () -> recent.getPreferredSize().height == oneItem);
        // Clearing empties the history, and the page falls back to the drop label.
        onEventThread(gGUI.btnMenuHistoryClear::doClick);
        until("an empty history", () -> recent.getHistory().getRecentFiles().length == 0 && gGUI.laDrop.isShowing());
    }

    @Test
    void languageFromItsTranslateFileChangesTheTexts() throws Exception {
        // the English texts file is written as the viewer starts
        File english = new File(gFolder, "user/OfflineViewer3_ENG.translate");
        // The file is written while the viewer starts, so it is polled for.
        until("the English texts", english::isFile);
        // The same ISO-8859-1 charset is used for reading and writing, so every other text is
        // copied byte for byte.
        String texts = new String(Files.readAllBytes(english.toPath()), "ISO-8859-1");
        assertTrue(texts.contains("=Click or drag a file here to open"));
        // The new NED file differs from the English one only in the drop label's text.
        Files.write(new File(gFolder, "user/OfflineViewer3_NED.translate").toPath(),
                texts.replace("=Click or drag a file here to open", "=Klik of sleep een bestand hierheen").getBytes("ISO-8859-1"));
        onEventThread(gGUI.btnMenuSettings::doClick);
        until("the settings page", () -> gGUI.cbSettingsLanguage.isShowing());
        // the settings page lists the languages it finds when it is filled again
        onEventThread(gGUI.btnMenuDiscard::doClick);
        until("the image page", () -> gGUI.paImageViewer.isShowing());
        onEventThread(gGUI.btnMenuSettings::doClick);
        // Two entries: English and the language of the new file.
        until("both languages", () -> gGUI.cbSettingsLanguage.isShowing() && gGUI.cbSettingsLanguage.getItemCount() == 2);
        onEventThread(() -> {
            // The non-English entry is chosen by elimination, so its displayed name is never
            // assumed.
            for (int i = 0; i < gGUI.cbSettingsLanguage.getItemCount(); i++)
                if (!"English".equals(gGUI.cbSettingsLanguage.getItemAt(i)))
                    gGUI.cbSettingsLanguage.setSelectedIndex(i);
        });
        // The new text takes effect as soon as the language is selected, without pressing Save.
        until("the Dutch text", () -> gGUI.laDrop.getText().equals("Klik of sleep een bestand hierheen"));
    }

    @Test
    void aboutSourceAndTrustIcon() throws Exception {
        // the unsigned sample: no fingerprint, so the trust icon says unknown
        until("the trust icon", () -> gGUI.icoFingerprintCheck.getIcon() != null);
        // The icon's description tells which trust state is shown.
        assertEquals("fingerprint_unknown", ((javax.swing.ImageIcon) gGUI.icoFingerprintCheck.getIcon()).getDescription());
        // A KEY_TYPED 'u' with Alt held opens the source structure page.
        onEventThread(() -> gGUI.paBackground.dispatchEvent(new KeyEvent(gGUI.paBackground, KeyEvent.KEY_TYPED, System.currentTimeMillis(),
                InputEvent.ALT_DOWN_MASK, KeyEvent.VK_UNDEFINED, 'u')));
        // a block a box: jP, ftyp, jp2h with ihdr and colr, two xml and jp2c
        until("the structure", () -> gGUI.paSource.isShowing() && find(gGUI.paSource, OVSourceViewer.class).getPreferredSize().height > 7 * 32);
        onEventThread(gGUI.btnMenuSettings::doClick);
        // The About button is pressed from the settings page, which is why settings are opened
        // first.
        onEventThread(gGUI.btnMenuAbout::doClick);
        until("the about page", () -> gGUI.laAboutVersion.isShowing());
        // The expected version comes from the same property reader the viewer uses, and the label
        // text is the failure message.
        assertTrue(gGUI.laAboutVersion.getText().contains(nl.dalletia.haarlemtools.offlineviewer.util.PropertyReader.getInstance().getVersion()), gGUI.laAboutVersion.getText());
    }

    /**
     * Runs the viewer in a JVM of its own that cannot find the media library, and prints
     * "critfail" when the window shows the critical-failure page.
     */
    public static class WithoutLibrary {
        /**
         * A watcher closes every message-box dialog for about 30 s, not just the first, so the
         * start can go on to the failure page. System.exit ends the child JVM, whose GUI threads
         * would otherwise keep it alive. Its exit is what lets the parent's read of the output
         * finish.
         */
        public static void main(String[] args) throws Exception {
            // the start reports the missing library in a message box first
            new Thread(() -> {
                for (int i = 0; i < 300; i++) {
                    for (Window window : Window.getWindows())
                        if (window.isShowing() && window instanceof javax.swing.JDialog
                                && ((javax.swing.JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane)
                            SwingUtilities.invokeLater(window::dispose);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }).start();
            OfflineViewer.main(args);
            // until and findWindow are the outer class's static helpers, working the same way in
            // this JVM.
            until("the failure page", () -> findWindow() != null && findWindow().laCritFailDetails.isShowing());
            System.out.println("critfail");
            System.exit(0);
        }
    }

    @Test
    void withoutTheMediaLibraryTheFailurePageIsShown() throws Exception {
        // The child runs the same Java installation and class path as the test.
        File javaBin = new File(System.getProperty("java.home"), "bin/java");
        // The child gets its own home and a new "alone" application folder, so nothing from the
        // in-process viewer is shared.
        ProcessBuilder builder = new ProcessBuilder(javaBin.getPath(), "-Duser.home=" + new File(gFolder, "home"), "-cp", System.getProperty("java.class.path"),
                WithoutLibrary.class.getName(), "-appdir", new File(gFolder, "alone").getPath());
        // the working folder holds no library and nothing points the loader at one
        builder.environment().remove("LD_LIBRARY_PATH");
        // The temporary folder becomes the child's working folder.
        builder.directory(gFolder);
        // stdout and stderr are merged, so both the library message and "critfail" are read from
        // one stream.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        // readAllBytes returns only once the child closes its output, that is, when it exits.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        process.waitFor();
        // The viewer itself prints this message when it finds no usable library.
        assertTrue(output.contains("No compatible GS Media Library found"), output);
        assertTrue(output.contains("critfail"), output);
    }
}
