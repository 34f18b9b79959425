package nl.dalletia.haarlemtools.offlineviewer.core;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import javax.swing.JPanel;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXML;
import nl.dalletia.haarlemtools.jgsmedia.renderer.GSMDRenderListener;
import nl.dalletia.haarlemtools.jgsmedia.renderer.GSMDRenderer;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTranslate;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.offlineviewer.io.AllDalletiaFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerIOPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

/**
 * The core for OfflineViewer.
 */
public class OVCore extends JGSMDBaseObject implements Runnable, OfflineViewerInterface {

    private final OVText gText;
    private GSMDSettings gSettings = null;
    private GSMDViewer gImageViewer = null;
    private GSMDViewer gVideoViewer = null;
    private boolean gOverlayToggle = false;
    private boolean gViolatorMarkerOverlayToggle = false;
    private boolean gTriggerlinesOverlayToggle = false;
    private boolean gLanesOverlayToggle = false;
    private boolean gANPROverlayToggle = false;
    private final GSMDSource gSource;
    private int gPreferredViewerPage = 4;
    private boolean gStopped = true;
    private final List<OVCoreAction> gActionQueue = Collections.synchronizedList(new ArrayList<>());
    private boolean gSourceIsOpen = false; // For "close" operation when canceling the opening of a new source
    private final GSMDXML gXMLParse = new GSMDXML();
    private File gLastLoadFolder = null; // for the default folder to search
    private File gLastSaveFolder = null; // for the default folder to put the file
    private OfflineViewerIOPlugin gSavePlugin = null;
    private OfflineViewerIOPlugin gPrintPlugin = null;
    private File gFirstPrintPreviewPage = null;
    private OfflineViewerIOPlugin gInfoPlugin = null;
    private File gFile = null;
    private final GSMDRenderer gRenderer = new GSMDRenderer();
    private int gPrintSourcePage = -1;
    private boolean gSourceNeedsReopen = false;
    private final FileFilter gAllDalletiaFilesFilter = new AllDalletiaFilesFilter();
    private GSMDTranslate gTranslate = null;
    private final OVHistory gHistory = new OVHistory();
    public final TreeMap<String, OfflineViewerOverlayPlugin> gOverlayPlugins = new TreeMap<>(new GSMDStringComparator());
    private final ArrayList<String> gOverlayLayers = new ArrayList<>();
    private final ArrayList<String> gOverlayPrintLayers = new ArrayList<>();

    @Override
    public void run() {
        gStopped = false;
        notifyStart();
        // push the language
        notifyLanguageChanged();
        // Load the plugins
        loadPlugin(String.format("nl.dalletia.haarlemtools.plugins.%s.plugin.%s", "DZPDF2014".toLowerCase(Locale.ENGLISH), "DZPDF2014"));
        loadPlugin(String.format("nl.dalletia.haarlemtools.plugins.%s.plugin.%s", "HKPHASE42013".toLowerCase(Locale.ENGLISH), "HKPHASE42013"));
        loadPlugin(String.format("nl.dalletia.haarlemtools.plugins.%s.plugin.%s", "SpeedHK".toLowerCase(Locale.ENGLISH), "SpeedHK"));
        // hook up the plugins
        String printpluginname = gPrintPlugin == null ? "" : gPrintPlugin.getName();
        setPrintPlugin(gSettings.getSetting("printPlugin", printpluginname));
        String savepluginname = gSavePlugin == null ? "" : gSavePlugin.getName();
        setSavePlugin(gSettings.getSetting("savePlugin", savepluginname));
        String infopluginname = gInfoPlugin == null ? "" : gInfoPlugin.getName();
        setInfoPlugin(gSettings.getSetting("infoPlugin", infopluginname));
        // Overlays
        loadOverlays();
        String overlaysStr = gSettings.getSetting("overlays", "ViolatorMarker");
        String[] overlays = JGSMDHString.split(overlaysStr, ";");
        for (String overlayPlugin : gOverlayPlugins.keySet()) {
            boolean found = false;
            for (String overlay : overlays) {
                if (overlayPlugin.equalsIgnoreCase(overlay)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                gOverlayLayers.add(overlayPlugin);
            } else {
                gOverlayLayers.remove(overlayPlugin);
            }
        }
        String printOverlaysStr = gSettings.getSetting("printOverlays", "ViolatorMarker");
        String[] printOverlays = JGSMDHString.split(printOverlaysStr, ";");
        for (String printOverlay : printOverlays) {
            if (gOverlayPlugins.containsKey(printOverlay)) {
                gOverlayPrintLayers.add(printOverlay);
            }
        }
        // notify if we're done
        notifyPluginsLoaded();
        // wait a moment
        OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(300);
        // run
        int repeats = 0;
        OVCoreAction action = null;
        while (!isTerminated()) {
            // get the next action
            if (repeats <= 0) {
                if (gActionQueue.size() > 0) {
                    // take an action from the queue
                    action = gActionQueue.remove(0);
                    repeats = action.getRepeat();
                } else {
                    // pause
                    action = null;
                }
            }
            if (action != null) {
                // do the action
                if (action.isAction("Open", Integer.MIN_VALUE)) {
                    // Open a file
                    boolean valid = action.getData() == null ? true : verifyFile(action.getData());
                    String fname = action.getData() == null ? null : action.getData();
                    // Remove prefix file:/
                    if (JGSMDHString.startsWithIgnoreCase(fname, "file:/")) {
                        if (JGSMDHString.startsWithIgnoreCase(fname, "file:///")) {
                            fname = JGSMDHString.right(fname, -"file:///".length());
                        } else if (JGSMDHString.startsWithIgnoreCase(fname, "file://")) {
                            fname = JGSMDHString.right(fname, -"file://".length());
                            int pos = fname.indexOf("/");
                            if (pos >= 0) {
                                fname = JGSMDHString.right(fname, -(pos + 1));
                            }
                        } else {
                            fname = JGSMDHString.right(fname, -"file:/".length());
                        }
                    }
                    File f = (fname == null ? selectFile(0, getFileInLoadFolder(null)) : new File(fname));
                    if (f != null && f.isDirectory()) {
                        // this is a folder, retry with file select
                        f = selectFile(0, f);
                        valid = (f == null ? true : verifyFile(JGSMDHFile.getFullPath(f)));
                    }
                    if (valid && f != null) {
                        // See if the f has another location
                        File folder = f.getParentFile();
                        String path = folder.getPath();

                        File ff;
                        if (path.startsWith(".")) {
                            File sfo = new File(gLastLoadFolder, path);
                            File sf = new File(sfo, f.getName());
                            if (sf.exists()) {
                                ff = sf;
                                gLastLoadFolder = sfo;
                            } else {
                                // also search in parent
                                File pfo = new File(gLastLoadFolder.getParentFile(), path);
                                File pf = new File(pfo, f.getName());
                                if (pf.exists()) {
                                    ff = pf;
                                    gLastLoadFolder = pfo;
                                } else {
                                    // okay so we still don't have a file to open
                                    // just look in the current folder then
                                    File cf = new File(gLastLoadFolder, f.getName());
                                    if (cf.exists()) {
                                        ff = cf;
                                    } else {
                                        // just try the subfolder then
                                        ff = sf;
                                        gLastLoadFolder = sfo;
                                    }
                                }
                            }
                        } else {
                            // no relative path, just open the file
                            gLastLoadFolder = folder;
                            ff = f;
                        }
                        // Open the file
                        try {
                            int result = openFile(ff);
                            OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(500);
                            if (result == -26) {
                                // handle as a password request
                                result = -27;
                            }
                            if (result == -719134301) {
                                notifyEmpty();
                            }
                            if (result != -26) {
                                if (result == -27) {
                                    // password popup needed
                                    notifyWantPassword(-1);
                                } else if (GSMDSource.isError(result)) {
                                    if (result == -25) { //file has encryption
                                        String model = System.getProperty("sun.arch.data.model");
                                        File openssl = null;

                                        if (model.equalsIgnoreCase("32")) {
                                            openssl = new File("c:/Program Files/Vendor/OfflineViewer/openssl.exe");
                                        } else {
                                            openssl = new File("c:/Program Files (x86)/Vendor/OfflineViewer/openssl.exe");
                                        }
                                        if (openssl.exists()) {
                                            String theSource = ff.getAbsolutePath();
                                            String theTarget = ff.getAbsolutePath().substring(0, theSource.length() - 4) + ".tar";
                                            String theKey = "";

                                            File[] listOfFiles = gSource.getKeyFolder().listFiles();
                                            System.out.println("getKeyFolder: " + gSource.getKeyFolder() + " " + gSource.getKeyFolder().getAbsolutePath());
                                            if (listOfFiles != null) {
                                                System.out.println("nr of keys: " + listOfFiles.length);
                                            }
                                            // try each key until the file is decrypted
                                            for (File file : listOfFiles) {
                                                if (file.isFile() && file.getName().endsWith(".key")) {
                                                    theKey = gSource.getKeyFolder().getAbsolutePath() + "/" + file.getName();
                                                    System.out.println("Key: " + theKey);
                                                    String cmd = openssl.getAbsolutePath() + "  smime -decrypt -binary -in \"" + theSource + "\" -inform DER -out \"" + theTarget + "\" -inkey \"" + theKey + "\"";
                                                    System.out.println("Running: " + cmd);
                                                    byte cmdresult = executeAndWait(cmd);
                                                    File fT = new File(theTarget);
                                                    if (fT.exists() && !fT.isDirectory()) {
                                                        openFile(fT);
                                                        break;
                                                    } else if ( cmdresult == -1) {
                                                        System.out.println("Could not execute "+cmd);
                                                    } else if ( cmdresult == -2) {
                                                        System.out.println("Not allowed to execute "+cmd);
                                                    }
                                                }
                                            }
                                        } else {
                                            System.out.println("Could find " + openssl.getAbsolutePath());
                                        }
                                    } else {
                                        // close the viewer
                                        notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(result)));
                                        notifyClose(false, false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // close the viewer and show an error
                            notifyClose(false, false);
                            notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(e));
                        }
                    } else {
                        // keep an open source, otherwise close
                        if (gSource.isOpen()) {
                            notifyOpen(0x11a7);
                        } else {
                            notifyClose(false, false);
                            if(!valid)
                                notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(-719134995)));
                        }
                    }
                } else if (action.isAction("SelectDefaultLoadFolder", Integer.MIN_VALUE)) {
                    // Set load folder
                    File f = selectFile(3, getFileInLoadFolder(null));
                    if (f != null) {
                        if (!f.exists()) {
                            f = new File(".");
                        }
                        gLastLoadFolder = f.getParentFile();
                        String foldername;
                        try {
                            foldername = f.getCanonicalPath();
                        } catch (IOException ex) {
                            foldername = f.getAbsolutePath();
                        }
                        setSetting("defaultLoadFolder", foldername);
                    }
                } else if (action.isAction("SelectDefaultSaveFolder", Integer.MIN_VALUE)) {
                    // Set save folder
                    File f = selectFile(3, getFileInLoadFolder(null));
                    if (f != null) {
                        if (!f.exists()) {
                            f = new File(".");
                        }
                        gLastSaveFolder = f.getParentFile();
                        String foldername;
                        try {
                            foldername = f.getCanonicalPath();
                        } catch (IOException ex) {
                            foldername = f.getAbsolutePath();
                        }
                        setSetting("defaultSaveFolder", foldername);
                    }
                } else if (action.isAction("SelectKeyFolder", Integer.MIN_VALUE)) {
                    // Set key folder
                    File f = selectFile(3, getFileInLoadFolder(null));
                    if (f != null) {
                        if (!f.exists()) {
                            f = getApplicationFolder();
                        }
                        String foldername;
                        try {
                            foldername = f.getCanonicalPath();
                        } catch (IOException ex) {
                            foldername = f.getAbsolutePath();
                        }
                        setSetting("keyFolder", foldername);
                    }
                } else if (action.isAction("SelectFingerprintsFile", Integer.MIN_VALUE)) {
                    // Set fingerprints file
                    File f = selectFile(5, getFileInLoadFolder(null));
                    if (f != null) {
                        if (!f.exists()) {
                            f = getApplicationFolder();
                        }
                        String filename;
                        try {
                            filename = f.getCanonicalPath();
                        } catch (IOException ex) {
                            filename = f.getAbsolutePath();
                        }
                        setSetting("trustedfingerprints", filename);
                    }
                } else if (action.isAction("SetLanguage", Integer.MIN_VALUE)) {
                    // Set the language
                    String language = (action.getData() == null ? "ENG" : action.getData());
                    setSetting("language", language);
                } else if (action.isAction("SettingsSetPrintPlugin", Integer.MIN_VALUE)) {
                    // Set the print plugin
                    String plugin = (action.getData() == null ? "" : action.getData());
                    setSetting("printPlugin", plugin);
                } else if (action.isAction("FileNext", Integer.MIN_VALUE)) {
                    gPreferredViewerPage = action.getPage();
                    File f = null;
                    if (gFile != null) {
                        File folder = gFile.getParentFile();
                        File[] files = folder.listFiles(gAllDalletiaFilesFilter);
                        // Sort the files
                        Arrays.sort(files);
                        if (files.length <= 0) {
                            f = null;
                        } else if (!gFile.equals(files[files.length - 1])) {
                            boolean isNext = false;
                            for (File file : files) {
                                if (isNext) {
                                    f = file;
                                    break;
                                } else if (file.equals(gFile)) {
                                    isNext = true;
                                }
                            }
                        } else {
                            // wrap around
                            f = files[0];
                        }
                    }
                    if (f == null) {
                        // The file was not found or there is no next file
                        f = selectFile(0, getFileInLoadFolder(null));
                    }
                    if (f == null) {
                        // Okay, just close the image
                        notifyClose(false, false);
                    } else {
                        // Open the file
                        gLastLoadFolder = f.getParentFile();
                        try {
                            int result = openFile(f);
                            if (result == -719134301) {
                                notifyEmpty();
                            } else if (result == -27) {
                                // password popup needed
                                notifyWantPassword(-1);
                            } else if (GSMDSource.isError(result)) {
                                // close the viewer
                                notifyClose(false, false);
                                notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(result)));
                            }
                        } catch (Exception ex) {
                            notifyClose(false, false);
                            notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(ex));
                        }
                    }
                } else if (action.isAction("FilePrevious", Integer.MIN_VALUE)) {
                    gPreferredViewerPage = action.getPage();
                    File f = null;
                    if (gFile != null) {
                        File folder = gFile.getParentFile();
                        File[] files = folder.listFiles(gAllDalletiaFilesFilter);
                        // Sort the files
                        Arrays.sort(files);
                        if (files.length <= 0) {
                            f = null;
                        } else if (!gFile.equals(files[0])) {
                            File prevFile = null;
                            for (File file : files) {
                                if (file.equals(gFile)) {
                                    f = prevFile;
                                    break;
                                }
                                prevFile = file;
                            }
                        } else {
                            // wrap around
                            f = files[files.length - 1];
                        }
                    }
                    if (f == null) {
                        // The file was not found or there is no previous file
                        f = selectFile(0, getFileInLoadFolder(null));
                    }
                    if (f == null) {
                        // Okay, just close the image
                        notifyClose(false, false);
                    } else {
                        // Open the file
                        gLastLoadFolder = f.getParentFile();
                        try {
                            int result = openFile(f);
                            if (result == -719134301) {
                                notifyEmpty();
                            } else if (result == -27) {
                                // password popup needed
                                notifyWantPassword(-1);
                            } else if (GSMDSource.isError(result)) {
                                // close the viewer
                                notifyClose(false, false);
                                notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(result)));
                            }
                        } catch (Exception ex) {
                            notifyClose(false, false);
                            notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(ex));
                        }
                    }
                } else if (action.isAction("PasswordOK", Integer.MIN_VALUE)) {
                    // Set the password and try to (re)open the source
                    setPassword(action.getData());
                    try {
                        int result = openFile(gFile);
                        if (result == -27) {
                            // password popup needed
                            notifyWantPassword(1);
                        } else if (GSMDSource.isError(result)) {
                            // close the viewer
                            notifyClose(false, false);
                            notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(result)));
                        }
                    } catch (Exception ex) {
                        notifyClose(false, false);
                        notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(ex));
                    }
                } else if (action.isAction("PasswordCancel", Integer.MIN_VALUE)) {
                    // Cancel opening, close the current file
                    notifyClose(false, gSourceIsOpen);
                } else if (action.isAction("Tonemap", Integer.MIN_VALUE)) {
                    if (action.getData() == null) {
                        // Just work with the value set by the viewer
                        toggleTonemap(action.getPage());
                    } else {
                        try {
                            int ivalue = Integer.parseInt(action.getData());
                            setBrightness(action.getPage(), ivalue, false);
                        } catch (NumberFormatException e) {
                            // Ignored
                        }
                    }
                } else if (action.isAction("ZoomFit", Integer.MIN_VALUE)) {
                    if (action.getData() == null) {
                        // Just work with the value set by the viewer
                        toggleFit(action.getPage());
                    } else {
                        try {
                            int ivalue = Integer.parseInt(action.getData());
                            setDiscard(action.getPage(), ivalue, false);
                        } catch (NumberFormatException e) {
                            // Ignored
                        }
                    }
                } else if (action.isAction("ZoomIn", Integer.MIN_VALUE)) {
                    setDiscard(action.getPage(), getDiscard(action.getPage()) - 1, true);
                } else if (action.isAction("ZoomOut", Integer.MIN_VALUE)) {
                    setDiscard(action.getPage(), getDiscard(action.getPage()) + 1, true);
                } else if (action.isAction("Zoom", Integer.MIN_VALUE)) {
                    try {
                        int ivalue = Integer.parseInt(action.getData().trim());
                        setDiscard(action.getPage(), ivalue, true);
                    } catch (NumberFormatException e) {
                        // Ignored
                    }
                } else if (action.isAction("Brighter", Integer.MIN_VALUE)) {
                    if (isTonemapped(action.getPage())) {
                        setBrightness(action.getPage(), getBrightness(action.getPage()), true);
                    } else {
                        setBrightness(action.getPage(), getBrightness(action.getPage()) + 1, true);
                    }
                } else if (action.isAction("Darker", Integer.MIN_VALUE)) {
                    if (isTonemapped(action.getPage())) {
                        setBrightness(action.getPage(), getBrightness(action.getPage()), true);
                    } else {
                        setBrightness(action.getPage(), getBrightness(action.getPage()) - 1, true);
                    }
                } else if (action.isAction("Brightness", Integer.MIN_VALUE)) {
                    try {
                        int ivalue = Integer.parseInt(action.getData().trim());
                        setBrightness(action.getPage(), ivalue, true);
                    } catch (NumberFormatException e) {
                        // Ignored
                    }
                } else if (action.isAction("AnimOverlay", Integer.MIN_VALUE)) {
                    gOverlayToggle = !gOverlayToggle;
                    gImageViewer.repaint();
                } else if (action.isAction("AnimViolatorMarkerOverlay", Integer.MIN_VALUE)) {
                    gViolatorMarkerOverlayToggle = !gViolatorMarkerOverlayToggle;
                    gImageViewer.repaint();
                } else if (action.isAction("AnimTriggerlinesOverlay", Integer.MIN_VALUE)) {
                    gTriggerlinesOverlayToggle = !gTriggerlinesOverlayToggle;
                    gImageViewer.repaint();
                } else if (action.isAction("AnimLanesOverlay", Integer.MIN_VALUE)) {
                    gLanesOverlayToggle = !gLanesOverlayToggle;
                    gImageViewer.repaint();
                } else if (action.isAction("AnimANPROverlay", Integer.MIN_VALUE)) {
                    gANPROverlayToggle = !gANPROverlayToggle;
                    gImageViewer.repaint();
                } else if (action.isAction("Save", Integer.MIN_VALUE)) {
                    switch (action.getPage()) {
                        case 4:
                            // Show the 'get filename' dialog
                            File f = selectFile(1, getSelectedFile());
                            if (f == null) {
                                notifySaveReady(null);
                            } else {
                                gLastSaveFolder = f.getParentFile();
                                // parse the data
                                String[] dataParts = action.getData().split(",");
                                int index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                                int shift = (dataParts.length > 1 ? JGSMDHString.toInteger(dataParts[1], 0) : 0);
                                boolean tonemap = (dataParts.length > 2 ? !dataParts[2].equalsIgnoreCase("0") : false);
                                // Check if we need to use a render job to save
                                boolean isOverlayEnabled = !gOverlayToggle;
                                if (isOverlayEnabled) {
                                    isOverlayEnabled = false;
                                    for (String layer : gOverlayPrintLayers) {
                                        OfflineViewerOverlayPlugin plugin = gOverlayPlugins.get(layer);
                                        if (plugin != null && plugin.hasOverlay(index)) {
                                            isOverlayEnabled = true;
                                            break;
                                        }
                                    }
                                }
                                if (isOverlayEnabled) {
                                    // Save with a GSMDRenderer job
                                    GSMDRenderListener listener = new GSMDRenderListener() {

                                        @Override
                                        public void renderReady(File tempFile) {
                                            notifySaveReady(tempFile);
                                        }

                                        @Override
                                        public void renderFailed() {
                                            notifySaveFailed(gRenderer.getError(), gRenderer.getErrorType());
                                        }

                                        @Override
                                        public void renderProgress(int pos, int max) {
                                            notifySaveProgress(pos, max);
                                        }

                                    };
                                    gRenderer.render(f, index, true, 0, tonemap, shift, new Rectangle(), new Dimension(0, 0), Color.white, listener);
                                } else {
                                    // save at once
                                    this.saveAs(f, index, shift, tonemap);
                                }
                            }
                            break;
                        case 7:
                            // Show the 'get filename' dialog
                            File fo = selectFile(4, getSelectedFile());
                            if (fo == null) {
                                notifySaveReady(null);
                            } else {
                                gLastLoadFolder = fo.getParentFile();
                                saveXML(fo);
                            }
                            break;
                        case 19:
                            // Show the 'get filename' dialog
                            String[] options = JGSMDHString.split(action.getData(), ",");
                            boolean separate = options[0].equalsIgnoreCase("0");
                            boolean all = !options[1].equalsIgnoreCase("0");
                            if (separate) {
                                // save each selected frame in a separate file
                                for (int i = 2; i < options.length; i++) {
                                    final int[] index = new int[]{JGSMDHString.toInteger(options[i], Integer.MIN_VALUE)};
                                    if (index[0] > Integer.MIN_VALUE) {
                                        File foo = selectFile(4, getSelectedFile(), index[0]);
                                        if (foo == null) {
                                            notifySaveReady(null);
                                        } else {
                                            gLastLoadFolder = foo.getParentFile();
                                            saveXML(index, foo);
                                        }
                                    }
                                }
                            } else {
                                // save all selected frames in one file
                                File foo = selectFile(4, getSelectedFile());
                                if (foo == null) {
                                    notifySaveReady(null);
                                } else {
                                    gLastLoadFolder = foo.getParentFile();
                                    final int[] indexes = (all ? new int[0] : new int[options.length - 2]);
                                    for (int i = 0; i < indexes.length; i++) {
                                        indexes[i] = JGSMDHString.toInteger(options[i + 2], Integer.MIN_VALUE);
                                    }
                                    saveXML(indexes, foo);
                                }
                            }
                            break;
                        case 3:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 21:
                            // save the changed settings
                            gSettings.saveChanges();
                            notifySettingsSaved();
                            break;
                    }
                } else if (action.isAction("SaveFrame", Integer.MIN_VALUE)) {
                    // Show the 'get filename' dialog
                    File f = selectFile(1, getSelectedFile());
                    if (f == null) {
                        notifySaveReady(null);
                    } else {
                        gLastLoadFolder = f.getParentFile();
                        // parse the data
                        String[] dataParts = action.getData().split(",");
                        int index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                        int shift = (dataParts.length > 1 ? JGSMDHString.toInteger(dataParts[1], 0) : 0);
                        boolean tonemap = (dataParts.length > 2 ? !dataParts[2].equalsIgnoreCase("0") : false);
                        saveAs(f, index, shift, tonemap);
                    }
                } else if (action.isAction("SaveVideo", Integer.MIN_VALUE)) {
                    // Show the 'get filename' dialog
                    File f = selectFile(2, getSelectedFile());
                    gVideoViewer.getVideoIndex();
                    if (f == null) {
                        notifySaveReady(null);
                    } else {
                        gLastLoadFolder = f.getParentFile();
                        // parse the data
                        String[] dataParts = action.getData().split(",");
                        int index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                        int shift = (dataParts.length > 1 ? JGSMDHString.toInteger(dataParts[1], 0) : 0);
                        boolean tonemap = (dataParts.length > 2 ? !dataParts[2].equalsIgnoreCase("0") : false);
                        saveVideo(f, index, tonemap, shift, 0);
                    }
                } else if (action.isAction("RequestVideo", Integer.MIN_VALUE)) {
                    // parse the data
                    String[] dataParts = action.getData().split(",");
                    int index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                    int discard = (dataParts.length > 1 ? JGSMDHString.toInteger(dataParts[1], 0) : 0);
                    int shift = (dataParts.length > 2 ? JGSMDHString.toInteger(dataParts[2], 0) : 0);
                    boolean tonemap = (dataParts.length > 3 ? !dataParts[3].equalsIgnoreCase("0") : false);
                    requestVideo(index, discard, shift, tonemap);
                } else if (action.isAction("Discard", Integer.MIN_VALUE)) {
                    switch (action.getPage()) {
                        case 3:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 21:
                            // prompt if we still have to save
                            if (gSettings.isChanged()) {
                                notifySettingsWarning();
                            } else {
                                // no changes, just notify cancelled
                                notifySettingsCancelled();
                            }
                            break;
                        case 10:
                        case 11:
                            notifyPrintReady();
                            clearPrintJPEGs();
                            clearPrintPages();
                            break;
                        case 19:
                        case 20:
                        case 22:
                            // tell the code that it's over
                            notifySaveReady(null);
                            break;
                    }
                } else if (action.isAction("Close", Integer.MIN_VALUE)) {
                    // Close a file
                    switch (action.getPage()) {
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            // close
                            gHistory.update();
                            gSource.close();
                            break;
                    }

                } else if (action.isAction("Cancel", Integer.MIN_VALUE)) {
                    // like when pressing the 'cancel' button for the settings pane
                    switch (action.getPage()) {
                        case 3:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            boolean languageChanged = gSettings.isChanged("language");
                            gSettings.discardChanges();
                            // notify that the settings were cancelled
                            notifySettingsCancelled();
                            if (languageChanged) {
                                gTranslate.setLanguage(gSettings.getSetting("language", gTranslate.getLanguage()));
                                gXMLParse.setProperty("language", gTranslate.getLanguage());
                                notifyLanguageChanged();
                            }
                            break;
                    }
                } else if (action.isAction("Undo", Integer.MIN_VALUE)) {
                    // Undo a change
                    switch (action.getPage()) {
                        case 3:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            String undo = gSettings.undo();
                            if (undo != null) {
                                // notify that the setting was updated
                                notifySettingUpdated(undo);
                                if (undo.equalsIgnoreCase("language")) {
                                    gTranslate.setLanguage(gSettings.getSetting("language", gTranslate.getLanguage()));
                                    gXMLParse.setProperty("language", gTranslate.getLanguage());
                                    notifyLanguageChanged();
                                }
                            }
                            break;
                    }
                } else if (action.isAction("PrintPreview", Integer.MIN_VALUE)) {
                    // Show the print preview
                    // parse the data if any
                    int index;
                    boolean fit;
                    int discard;
                    boolean tonemap;
                    int shift;
                    java.awt.Rectangle frame;
                    int orientation;
                    int page;
                    boolean noinput;

                    String indexStr = action.getData();
                    if (indexStr == null || indexStr.isEmpty()) {
                        // use default values
                        index = 0;
                        fit = true;
                        discard = 0;
                        tonemap = false;
                        shift = 0;
                        frame = new Rectangle();
                        orientation = 0;
                        page = 0;
                        noinput = false;
                    } else {
                        // parse the input
                        String[] dataParts = action.getData().split(",");
                        index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                        fit = (dataParts.length > 1 ? !dataParts[1].equalsIgnoreCase("0") : false);
                        discard = (dataParts.length > 2 ? JGSMDHString.toInteger(dataParts[2], 0) : 0);
                        tonemap = (dataParts.length > 3 ? !dataParts[3].equalsIgnoreCase("0") : false);
                        shift = (dataParts.length > 4 ? JGSMDHString.toInteger(dataParts[4], 0) : 0);
                        int x = (dataParts.length > 5 ? JGSMDHString.toInteger(dataParts[5], 0) : 0);
                        int y = (dataParts.length > 6 ? JGSMDHString.toInteger(dataParts[6], 0) : 0);
                        int w = (dataParts.length > 7 ? JGSMDHString.toInteger(dataParts[7], 0) : 0);
                        int h = (dataParts.length > 8 ? JGSMDHString.toInteger(dataParts[8], 0) : 0);
                        frame = new Rectangle(x, y, w, h);
                        orientation = (dataParts.length > 9 ? JGSMDHString.toInteger(dataParts[9], 0) : 0);
                        noinput = (dataParts.length > 10 ? !dataParts[10].equalsIgnoreCase("0") : false);
                        page = action.getPage();
                    }
                    // Check if the plugin has input data
                    JPanel input = (gPrintPlugin == null ? null : gPrintPlugin.getPrintPreviewInput());
                    if (noinput || input == null) {
                        // Start rendering
                        notifyPrintPreviewStart();
                        gFirstPrintPreviewPage = null;

                        // render all the pages
                        printPreview(page, index, fit, discard, tonemap, shift, frame, orientation);
                    } else {
                        // Print Preview input
                        notifyPrintPreviewInput(input);
                    }
                } else if (action.isAction("PrintPreviewPage", Integer.MIN_VALUE)) {
                    // parse the data
                    String orientationStr = action.getData();
                    int orientation;
                    int index;
                    if (orientationStr == null || orientationStr.isEmpty()) {
                        // use default values
                        orientation = getPageFormat(gPrintSourcePage);
                        index = 0;
                    } else {
                        // parse the input
                        String[] dataParts = action.getData().split(",");
                        orientation = (dataParts.length > 1 ? JGSMDHString.toInteger(dataParts[1], 0) : getPageFormat(gPrintSourcePage));
                        index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                    }
                    notifyPrintPreviewSelected(index, orientation);

                } else if (action.isAction("Print", Integer.MIN_VALUE)) {
                    // parse the data
                    int orientation;
                    String text;
                    String orientationStr = action.getData();
                    if (orientationStr == null || orientationStr.isEmpty()) {
                        // use default values
                        orientation = getPageFormat(gPrintSourcePage);
                        text = null;
                    } else {
                        // parse the input
                        String[] dataParts = JGSMDHString.split(orientationStr, ",", 2);
                        orientation = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                        text = (dataParts.length > 1 ? dataParts[1] : null);
                    }

                    if (gPrintPlugin != null && !gPrintPlugin.canPrint(text)) {
                        // Cannot print
                        notifyPrintReady();
                    } else {
                        final PrinterJob printJob = PrinterJob.getPrinterJob();
                        if (printJob.printDialog()) {

                            notifyPrintStart();
                            print(printJob, orientation);
                        } else {
                            notifyPrintReady();
                        }
                    }
                    // free some memory again
                    clearPrintJPEGs();
                    clearPrintPages();
                } else if (action.isAction("LoadTrustedFingerprints", Integer.MIN_VALUE)) {
                    // load up the fingerprints
                    File file = new File(action.getData());
                    loadTrustedFingerprints(file);
                } else if (action.isAction("GimmeSomeKeys", Integer.MIN_VALUE)) {
                    // show the keyboard, store in settings
                    if (action.getData() == null) {
                        showKeyboard();
                    } else {
                        setSetting("virtualKeyboard", "yes");
                    }
                } else if (action.isAction("KeyboardGTFO", Integer.MIN_VALUE)) {
                    // hide the keyboard, store in settings
                    if (action.getData() == null) {
                        hideKeyboard();
                    } else {
                        setSetting("virtualKeyboard", "no");
                    }
                } else if (action.isAction("SetVideoDiscardLimit", Integer.MIN_VALUE)) {
                    // set the video discard limit, store in settings
                    if (action.getData() != null) {
                        setSetting("videoDiscardLimit", action.getData());
                        int defaultFitDiscard = JGSMDHString.toInteger(gSettings.getSetting("videoDiscardLimit", "1"), 1);
                        if (gVideoViewer != null) {
                            gVideoViewer.setZoomLimit(defaultFitDiscard);
                        }
                    }
                } else if (action.isAction("SetInstantVideoBuffering", Integer.MIN_VALUE)) {
                    // Start buffering immediately after loading the video?
                    if (action.getData() == null) {
                        setSetting("bufferVideoOnLoad", "no");
                    } else {
                        setSetting("bufferVideoOnLoad", action.getData());
                    }
                } else if (action.isAction("StartAtFirstImage", Integer.MIN_VALUE)) {
                    // Start at the first image after loading?
                    if (action.getData() == null) {
                        setSetting("startAtFirstImage", "no");
                    } else {
                        setSetting("startAtFirstImage", action.getData());
                    }
                } else if (action.isAction("Overlay", Integer.MIN_VALUE)) {
                    // set the first overlay to appear, store in settings
                    if (action.getData() == null) {
                        setSetting("overlay", "none");
                    } else {
                        setSetting("overlay", action.getData());
                    }
                } else if (action.isAction("FlipOverlay", Integer.MIN_VALUE)) {
                    // always start the overlay upside down or not, store in settings
                    if (action.getData() == null) {
                        setSetting("flipOverlay", "no");
                    } else {
                        setSetting("flipOverlay", action.getData());
                    }
                } else if (action.isAction("SetViolatorMarkerType", Integer.MIN_VALUE)) {
                    // what kind of violator marker to draw, store in settings
                    if (action.getData() == null) {
                        setSetting("violatorMarkerType", "rectangle");
                    } else {
                        setSetting("violatorMarkerType", action.getData());
                    }
                } else if (action.isAction("SetXMLViewType", Integer.MIN_VALUE)) {
                    // what kind of XML view type for the XML, store in settings
                    if (action.getData() == null) {
                        setSetting("xmlViewType", "Raw XML");
                    } else {
                        setSetting("xmlViewType", action.getData());
                    }
                } else if (action.isAction("SetTriggerlineType", Integer.MIN_VALUE)) {
                    // what kind of triggerline to draw, store in settings
                    if (action.getData() == null) {
                        setSetting("triggerlineType", "Only triggerline");
                    } else {
                        setSetting("triggerlineType", action.getData());
                    }
                } else if (action.isAction("SetHistoryFilesFolders", Integer.MIN_VALUE)) {
                    // show files or folders in the most recently used list
                    if (action.getData() == null) {
                        setSetting("historyFilesFolders", "0");
                    } else {
                        setSetting("historyFilesFolders", action.getData());
                    }
                } else if (action.isAction("SetHistoryPopularRecent", Integer.MIN_VALUE)) {
                    // show popular or recent items in the most recently used list
                    if (action.getData() == null) {
                        setSetting("historyPopularRecent", "0");
                    } else {
                        setSetting("historyPopularRecent", action.getData());
                    }
                } else if (action.isAction("SetDatabarPosition", Integer.MIN_VALUE)) {
                    // show the databar on which side information?
                    if (action.getData() == null) {
                        setSetting("databarPosition", String.valueOf(Integer.MIN_VALUE));
                    } else {
                        setSetting("databarPosition", action.getData());
                    }
                    gSourceNeedsReopen = true;
                } else if (action.isAction("reopen", Integer.MIN_VALUE)) {
                    // re-open the source after it has gotten new settings
                    gSourceNeedsReopen = false;
                    int dp = JGSMDHString.toInteger(getSetting("databarPosition", String.valueOf(Integer.MIN_VALUE)), Integer.MIN_VALUE);

                    gSource.reopen(dp);
                } else if (action.isAction("HistoryClear", Integer.MIN_VALUE)) {
                    // clear the most recently used list
                    gHistory.clear();
                    notifyClose(false, false);
                }
                // repeat this action later on
                repeats--;
            }
            // short pause
            OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(10);
        }
        // Quitting
        gHistory.update();
        gSource.setMediaLibInterface(null);
        notifyEnd();
        gStopped = true;
    }
}
