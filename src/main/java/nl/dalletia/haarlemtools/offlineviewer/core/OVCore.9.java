package nl.dalletia.haarlemtools.offlineviewer.core;

import com.sun.jna.Native;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.TreeSet;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

public class OVCore extends JGSMDBaseObject implements Runnable, OfflineViewerInterface {

    private final String OS = System.getProperty("os.name", "");
    private final OVText gText; // Text resources for locale aware interface
    private GSMDSettings gSettings = null; // Settings object
    private GSMDViewer gImageViewer = null; // Instance of the primary image viewer
    private GSMDViewer gPlateViewer = null; // Instance of the plate viewer
    private GSMDViewer gVideoViewer = null; // Instance of the primary video viewer

    private boolean gOverlayToggle = false; // Global disable for overlays
    private boolean gViolatorMarkerOverlayToggle = false;
    private boolean gTriggerlinesOverlayToggle = false;
    private boolean gLanesOverlayToggle = false;
    private boolean gANPROverlayToggle = false;

    private final GSMDSource gSource; // Current compiled GSMD(S) file representation
    private final GSMDXMLReader gXMLReader;    // XML Reader instance 
    private File gFile = null; // Selected dalletia compiled media data file (gsmd(s))
    // Keeps track of all trusted camera fingerprints
    private final TreeSet<String> gTrustedFingerprints = new TreeSet<>(new GSMDStringComparator());

    private Point gViewerCompareOrigin = null; // Viewer compare
    private Point gViewerComparePoint = null;
    private byte gVirtualKeyboardSupport = 0;
    private boolean gSourceNeedsReopen = false;
    // Offline viewer specific information
    private File gApplicationFolder = null;    // Folder that contains the executable
    private String gApplicationName = null;    // Name of the executable

    // Overlay plugins
    public final TreeMap<String, OfflineViewerOverlayPlugin> gOverlayPlugins = new TreeMap<>(new GSMDStringComparator());

    public byte getVirtualKeyboardSupport() {
        return gVirtualKeyboardSupport;
    }

    public boolean needsReopen() {
        return gSourceNeedsReopen;
    }

    @Override
    public synchronized File getSelectedFile() {
        return gFile;
    }

    @Override
    public Dimension getImageDimensions(int index) {
        return gSource.getDimensions(index, 0);
    }

    @Override
    public Dimension getHighResImageDimensions() {
        return gSource.getHighResDimensions(0);
    }

    @Override
    public int getDatabarHeight(int index) {
        return gSource.getDatabarHeight(index, 0);
    }

    @Override
    public int getHighResDatabarHeight() {
        return gSource.getHighResDatabarHeight(0);
    }

    @Override
    public Dimension getVideoDimensions() {
        return gSource.getDimensions(-1, 0);
    }

    @Override
    public synchronized int getImageCount() {
        return gSource.getTotalImageCount();
    }

    @Override
    public synchronized int getVideoCount() {
        return gSource.getVideoCount();
    }

    @Override
    public synchronized int getFrameRate(int vidIndex) {
        // Index 1 takes its rate from the source's aux video; every other index reports a fixed
        // 12.
        if (vidIndex == 1) { // Auxvideo
            return gSource.getAuxvideoFramerate();
        }
        return 12;
    }

    @Override
    public synchronized int[] getFrameCount() {
        // Only positive frame counts are kept, so callers see one entry per video that has frames.
        // For example {0, 40, 0, 12} becomes {40, 12}.
        int[] frameCounts = gSource.getFrameCounts();
        // Remove 0 values from array
        ArrayList<Integer> tmp = new ArrayList<>();
        for (int frameCount : frameCounts) {
            if (frameCount > 0) {
                tmp.add(frameCount);
            }
        }
        // When no video has frames the result is {0} and never an empty array, so callers can
        // always read element 0.
        if (tmp.size() <= 0) {
            return new int[]{0};
        }
        int[] result = new int[tmp.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tmp.get(i);
        }
        return result;
    }

    @Override
    public synchronized GSMDXMLReader getXMLReader() {
        return gXMLReader;
    }

    @Override
    public synchronized String getProperty(String name, String defaultValue) {
        return gSettings.getSetting(name, defaultValue);
    }

    @Override
    public synchronized void setProperty(String name, String value) {
        if (gSettings.setSetting(name, value)) {
            notifySettingUpdated(name);
        }
    }

    @Override
    public boolean isFingerprintTrusted() {
        return gTrustedFingerprints.contains(getFingerprint());
    }

    @Override
    public synchronized String[] getFingerprints() {
        // Frame fingerprints come first, then image fingerprints. With 3 frames and 2 images the
        // array has 5 slots: indices -3..-1 fill slots 0..2 and 0..1 fill slots 3..4.
        String[] result = new String[gSource.getTotalFrameCount() + gSource.getTotalImageCount()];
        // Frames use negative indices, images non-negative ones
        int offset = gSource.getTotalFrameCount();
        // The loop bound is read from the source on each pass, so the source must not change while
        // it runs; the method is synchronized for this reason.
        for (int i = -offset; i < gSource.getTotalImageCount(); i++) {
            result[i + offset] = gSource.getFingerPrint(i);
        }
        return result;
    }

    @Override
    public String getFingerprint() {
        return gSource.getFingerPrint();
    }

    @Override
    public String getFingerprintName() {
        return gSource.getFingerPrintName();
    }

    @Override
    public synchronized int[][] getFramePosition() {
        // Empty position arrays are dropped in the same way as zero frame counts in getFrameCount,
        // so the two results stay aligned per video.
        int[][] framePositionses = gSource.getFramePositions();
        // Remove empty arrays
        ArrayList<ArrayList<Integer>> tmp = new ArrayList<>();
        for (int[] framePositions : framePositionses) {
            if (framePositions.length > 0) {
                ArrayList<Integer> tmpp = new ArrayList<>();
                for (int framePosition : framePositions) {
                    tmpp.add(framePosition);
                }
                tmp.add(tmpp);
            }
        }
        // When all arrays are empty the result is {{0}}, never an empty array, so result[0][0] can
        // always be read.
        if (tmp.size() <= 0) {
            return new int[][]{{0}};
        }
        int[][] result = new int[tmp.size()][];
        for (int i = 0; i < result.length; i++) {
            ArrayList<Integer> tmpp = tmp.get(i);
            result[i] = new int[tmpp.size()];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = tmpp.get(j);
            }
        }
        return result;
    }

    /**
     * The first point passed after a clear becomes the origin, so the first call always returns
     * 0x0. Later calls return the offset from that origin, for example origin (10,20) and point
     * (15,12) give 5x-8.
     */
    public Dimension getMouseDif(Point pt) {
        if (gViewerCompareOrigin == null) {
            gViewerCompareOrigin = pt;
        }
        gViewerComparePoint = pt;

        return new Dimension(gViewerComparePoint.x - gViewerCompareOrigin.x, gViewerComparePoint.y - gViewerCompareOrigin.y);
    }

    /**
     * Returns true only when there was some state to clear, so the caller can tell whether a
     * compare drag had been in progress.
     */
    public boolean clearMouseDif() {
        boolean result = false;
        if (gViewerCompareOrigin != null) {
            gViewerCompareOrigin = null;
            result = true;
        }
        if (gViewerComparePoint != null) {
            gViewerComparePoint = null;
            result = true;
        }
        return result;
    }

    @Override
    public void addImageViewer(GSMDViewer viewer) {
        gImageViewer.linkViewer(viewer);
    }

    @Override
    public void removeImageViewer(GSMDViewer viewer) {
        gImageViewer.unlinkViewer(viewer);
    }

    @Override
    public void addVideoViewer(GSMDViewer viewer) {
        gVideoViewer.linkViewer(viewer);
    }

    @Override
    public void removeVideoViewer(GSMDViewer viewer) {
        gVideoViewer.unlinkViewer(viewer);
    }

    @Override
    public void addPlateViewer(GSMDViewer viewer) {
        gPlateViewer.linkViewer(viewer);
    }

    @Override
    public void removePlateViewer(GSMDViewer viewer) {
        gPlateViewer.unlinkViewer(viewer);
    }

    public TreeMap<String, OfflineViewerOverlayPlugin> getOverlayPlugins() {
        return gOverlayPlugins;
    }

    /**
     * Null entries in the plugin map are skipped. With no plugins, or with none enabled, every
     * overlay check below returns false.
     */
    public boolean isOverlayEnabled() {
        boolean isOverlayEnabled = false;
        for (OfflineViewerOverlayPlugin plugin : gOverlayPlugins.values()) {
            if (plugin != null) {
                if (plugin.isEnabled()) {
                    isOverlayEnabled = true;
                    break;
                }
            }
        }
        return isOverlayEnabled;
    }

    public boolean isOverlayVisible() {
        // Each toggle is a hide flag: true hides that overlay even while some plugin is enabled.
        return isOverlayEnabled() && (!gOverlayToggle);
    }

    public boolean isTriggerLinesOverlayVisible() {
        return isOverlayEnabled() && (!gTriggerlinesOverlayToggle);
    }

    public boolean isViolatorMarkerOverlayVisible() {
        return isOverlayEnabled() && (!gViolatorMarkerOverlayToggle);
    }

    public boolean isLanesverlayVisible() {
        return isOverlayEnabled() && (!gLanesOverlayToggle);
    }

    public boolean isANPRoverlayVisible() {
        return isOverlayEnabled() && (!gANPROverlayToggle);
    }

    public OVText getTexts() {
        return gText;
    }

    @Override
    public boolean addError(Throwable value) {
        return super.addError(value);
    }

    public void updateFontSize(Container c, String size) {
        if (c == null) {
            return;
        }
        // The size is a scale factor and falls back to 1.0 when it does not parse. It is applied
        // to each component's current font, so calling this twice with "1.5" gives 2.25 times the
        // original size.
        double dSize = JGSMDHString.toDouble(size, 1.0);
        for (Component cmp : c.getComponents()) {
            if (cmp instanceof Container) {
                // Child containers are scaled first, and then the container itself is scaled as
                // one of its parent's components. Each component is therefore scaled once per
                // call.
                updateFontSize((Container) cmp, size);
            }
            float rsize = (float) (cmp.getFont().getSize() * dSize);
            cmp.setFont(cmp.getFont().deriveFont(rsize));
        }
    }

    @Override
    public boolean isImageTonemapped() {
        return isTonemapped(4);
    }

    @Override
    public int getImageBrightness() {
        return getBrightness(4);
    }

    @Override
    public boolean isVideoTonemapped() {
        return isTonemapped(5);
    }

    @Override
    public int getVideoBrightness() {
        return getBrightness(5);
    }

    @Override
    public GSMDSource cloneSource() {
        return gSource.cloneSource();
    }

    @Override
    public void reportSaveImageError(Throwable value) {
        GSMDTextInfo caption = gText.getTextSaveImageError();
        GSMDTextInfo text = gText.getTextSaveImageErrorDetails().deriveData(value);
        // The same message goes to several notify targets, so each listening part of the interface
        // gets the error.
        notifyError(4, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportSaveImageError(int value) {
        GSMDTextInfo caption = gText.getTextSaveImageError();
        // The numeric error code is turned into readable text before it is put into the details
        // message.
        GSMDTextInfo text = gText.getTextSaveImageErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(value));
        notifyError(4, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportSaveVideoError(Throwable value) {
        GSMDTextInfo caption = gText.getTextSaveVideoError();
        GSMDTextInfo text = gText.getTextSaveVideoErrorDetails().deriveData(value);
        notifyError(5, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportSaveVideoError(int value) {
        GSMDTextInfo caption = gText.getTextSaveVideoError();
        GSMDTextInfo text = gText.getTextSaveVideoErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(value));
        notifyError(5, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportSaveXMLError(Throwable value) {
        GSMDTextInfo caption = gText.getTextSaveXMLError();
        GSMDTextInfo text = gText.getTextSaveXMLErrorDetails().deriveData(value);
        notifyError(7, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportSaveXMLError(int value) {
        GSMDTextInfo caption = gText.getTextSaveXMLError();
        GSMDTextInfo text = gText.getTextSaveXMLErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(value));
        notifyError(7, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportPrintError(Throwable value) {
        GSMDTextInfo caption = gText.getTextPrintError();
        GSMDTextInfo text = gText.getTextPrintErrorDetails().deriveData(value);
        notifyError(11, caption, text);
        notifyError(10, caption, text);
        notifyError(32118, caption, text);
        }

    @Override
    public void reportPrintError(int value) {
        GSMDTextInfo caption = gText.getTextPrintError();
        GSMDTextInfo text = gText.getTextPrintErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(value));
        notifyError(11, caption, text);
        notifyError(10, caption, text);
        notifyError(14, caption, text);
        notifyError(32118, caption, text);
        }

    public File getApplicationFolder() {
        if (gApplicationFolder == null) {
            // The code source location is a jar or exe when the application is packaged, and a
            // build/classes folder when it runs from a development build.
            URL applicationURL = getClass().getProtectionDomain().getCodeSource().getLocation();
            File applicationFolder;
            try {
                File applicationFile = JGSMDHFile.fromURL(applicationURL);
                if (applicationFile.getName().equalsIgnoreCase("OfflineViewer.jar")) {
                    applicationFolder = applicationFile.getParentFile();
                    // A packaged jar or exe inside a "dist" folder resolves to the folder above
                    // "dist".
                    if ((applicationFolder.isDirectory())
                            && (applicationFolder.getName().equalsIgnoreCase("dist"))) {
                        applicationFolder = applicationFolder.getParentFile();
                    }
                } else if (applicationFile.getName().equalsIgnoreCase("OfflineViewer.exe")) {
                    applicationFolder = applicationFile.getParentFile();
                    if ((applicationFolder.isDirectory())
                            && (applicationFolder.getName().equalsIgnoreCase("dist"))) {
                        applicationFolder = applicationFolder.getParentFile();
                    }
                } else if ((applicationFile.isDirectory())
                        && (applicationFile.getName().equalsIgnoreCase("classes"))
                        && (applicationFile.getParentFile().getName().equalsIgnoreCase("build"))) {
                    // For build/classes, the folder two levels up is the application folder.
                    applicationFolder = applicationFile.getParentFile().getParentFile();
                } else {
                    if (applicationFile.isDirectory()) {
                        applicationFolder = applicationFile;
                    } else {
                        applicationFolder = applicationFile.getParentFile();
                    }
                }
            } catch (IOException | URISyntaxException ex) {
                // When the location cannot be turned into a file, the full path of the working
                // directory is used instead.
                applicationFolder = JGSMDHFile.getFullFile(new File("."));
            }
            // The result is cached. It is resolved only on the first call.
            gApplicationFolder = applicationFolder;
        }
        return gApplicationFolder;
    }

    public String getApplicationName() {
        if (gApplicationName == null) {
            String appname = "OfflineViewer3";
            // A subfolder of Settings/DALLETIA whose name starts with "offlineviewer3", in any case,
            // overrides the default name. When several match, the first one listFiles returns
            // wins, and listFiles gives no guaranteed order.
            File appSettingsFolder = new File(getApplicationFolder(), "Settings/DALLETIA");
            if (appSettingsFolder.exists()) {
                File[] subDirs = appSettingsFolder.listFiles((File file) -> (file.isDirectory() && (file.getName().toLowerCase().startsWith("offlineviewer3"))));
                // listFiles returns null on an I/O error even when the folder exists.
                if (subDirs.length > 0) {
                    appname = subDirs[0].getName();
                }
            }
            gApplicationName = appname;
        }
        return gApplicationName;
    }

    /**
     * Load the dll/so/dylib in the folder path as GSMediaLibrary
     *
     * @param libraryPath folder that holds the library
     * @return the synchronized library, or null when no compatible library was found
     */
    private GSMediaLibInterface loadGSMediaLibrary(String libraryPath) {
        GSMediaLibInterface synclib;
        // JNA searches this system property, so it has to be set before loadLibrary. Each call
        // replaces the path that a previous call set.
        System.setProperty("jna.library.path", libraryPath);
        try {
            // On Windows the library file carries a "lib" prefix; on other systems JNA adds the
            // platform prefix and suffix itself.
            GSMediaLibInterface lib = Native.loadLibrary(OS.toLowerCase().contains("windows") ? "libGSMediaLib" : "GSMediaLib", GSMediaLibInterface.class);
            // The wrapper serializes every call into the native library, so the library can be
            // used from several threads.
            synclib = (GSMediaLibInterface) Native.synchronizedLibrary(lib);
            System.out.println("Compatible GS Media Library found in: " + libraryPath);
        } catch (UnsatisfiedLinkError ex) {
            synclib = null;
            System.out.println("No compatible GS Media Library found in: " + libraryPath);
            System.out.println("UnsatisfiedLinkError" + ex.getMessage());
        } catch (NoClassDefFoundError ex) {
            synclib = null;
            System.out.println("No compatible GS Media Library found in: " + libraryPath);
            System.out.println("NoClassDefFoundError" + ex.getMessage());
        }
        return synclib;
    }

    private void getSubFolders(File folder, ArrayList<File> folders) {
        // listFiles returns null when the folder can't be read, and Arrays.asList would then fail.
        File[] fs = folder.listFiles((File file) -> (file.isDirectory()));
        // The comparator inverts a case-insensitive full-path comparison, so siblings come out in
        // reverse order. Paths that differ only in case count as duplicates, and only one of them
        // is kept.
        TreeSet<File> sortFiles = new TreeSet<>((File t, File t1) -> {
            String path = t == null ? "" : JGSMDHFile.getFullPath(t);
            String path1 = t1 == null ? "" : JGSMDHFile.getFullPath(t1);
            return -1 * path.compareToIgnoreCase(path1);
        });
        sortFiles.addAll(Arrays.asList(fs));
        File[] fss = new File[sortFiles.size()];
        sortFiles.toArray(fss);
        // The walk is depth-first: each folder is added and then its whole subtree, before the
        // next sibling.
        for (File f : fss) {
            folders.add(f);
            getSubFolders(f, folders);
        }
    }

    private File[] findGSMediaFolders(File folder) {
        // Names are lowercased before they are matched, so "GSMedia", "gs_media_x" and similar
        // names all match the "gs*media*" mask.
        return folder.listFiles((File file, String string) -> JGSMDHString.matchesMask(string.toLowerCase(), "gs*media*"));
    }

    @Override
    public void repaint() {
        gImageViewer.repaint();
        gVideoViewer.repaint();
    }

    public int getContinuousIndex(int JP2Index, int index) {
        return gSource.getContinuousIndex(JP2Index, index);
    }

}
