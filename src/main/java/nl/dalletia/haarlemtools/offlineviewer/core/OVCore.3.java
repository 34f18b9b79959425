package nl.dalletia.haarlemtools.offlineviewer.core;

import java.awt.Component;
import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.TreeSet;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;
import nl.dalletia.haarlemtools.jgsmedia.dialogs.GSMDFileChooser;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXML;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTranslate;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDOverlay;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnails;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.offlineviewer.gui.OVHistoryViewer;
import nl.dalletia.haarlemtools.offlineviewer.gui.OVSourceViewer;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerIOPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OVCore extends JGSMDBaseObject implements Runnable, OfflineViewerInterface
{
    /**
     * This is empty when the property is absent, so the Windows check below fails and the key
     * folder is taken as configured.
     */
    private final String OS = System.getProperty("os.name", "");
    private static final Logger LOGGER = LoggerFactory.getLogger(OVCore.class);
    private final OVText gText;
    private final ArrayList<OVCoreListener> gListeners = new ArrayList<>();
    private GSMDSettings gSettings = null;
    private boolean gTerminated = false;
    private GSMDViewer gImageViewer = null;
    private GSMDViewer gPlateViewer = null;
    private GSMDViewer gVideoViewer = null;
    private GSMDViewer gHistogramViewer = null;
    private OVSourceViewer gSourceViewer = null;
    private GSMDThumbnails gThumbnailsViewer = null;
    private final GSMediaLibInterface gsMLib;
    private final GSMDSource gSource;
    private final GSMDXML gXMLParse = new GSMDXML();
    private final GSMDXMLReader gXMLReader;
    /**
     * The five per-type arrays share the same indexing: slot = type + 1, so type -1 maps to slot
     * 0.
     */
    private final boolean[] gFit = new boolean[24];
    private final boolean[] gTonemap = new boolean[24];
    private final int[] gDiscard = new int[24];
    private final int[] gBrightness = new int[24];
    private final int[] gPageFormat = new int[24];
    private OfflineViewerIOPlugin gSavePlugin = null;
    private OfflineViewerIOPlugin gPrintPlugin = null;
    private OfflineViewerIOPlugin gInfoPlugin = null;
    private GSMDFileChooser gDialog = null;
    private Component gDialogCenter = null;
    private String gTempFolderPath = null;
    /**
     * These are kept in the order given by GSMDStringComparator, so duplicates under that
     * comparator are stored once. They are cleared whenever the settings are removed.
     */
    private final TreeSet<String> gTrustedFingerprints = new TreeSet<>(new GSMDStringComparator());
    private final GSMDOverlay gImageOverlay;
    private GSMDTranslate gTranslate = null;
    private final OVHistory gHistory = new OVHistory();

    /**
     * The stylesheet is reselected before each parse so that a change to the xmlViewType setting
     * takes effect on the next load.
     */
    public void loadXml(String value) {
        setXSLT();
        gXMLParse.setXML(value, 20);
    }

    public void reloadXML() {
        loadXml(gSource.getXML());
    }

    private static boolean isHighresImage(int imageWidth) {
        // The comparison is strict, so a width of exactly 2500 is not high resolution.
        return imageWidth > 2500;
    }

    public void createControls() {
        gDialog = new GSMDFileChooser();
    }

    public void addCoreListener(OVCoreListener listener) {
        gListeners.add(listener);
    }

    public void removeCoreListener(OVCoreListener listener) {
        gListeners.remove(listener);
    }

    /**
     * This uses the raw URL path, which is not URL-decoded, so a name with a space contains "%20".
     * The result is only checked for ".jar".
     */
    private static String getJarName()
    {
        return new File(OVCore.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
    }

    private static boolean runningFromJAR()
    {
        String jarName = getJarName();

        // This matches ".jar" anywhere in the file name, not only as the extension.
        return (jarName.contains(".jar"));
    }

    public static String getProgramDirectory()
    {
        if (runningFromJAR())
        {
            return getCurrentJARDirectory();
        }
        return getCurrentProjectDirectory();
    }

    private static String getCurrentProjectDirectory()
    {
        // An empty path resolves against the working directory, so the result depends on where the
        // process was started.
        return new File("").getAbsolutePath();
    }

    private static String getCurrentJARDirectory()
    {
        try
        {
            // Going through toURI decodes escaped characters such as "%20" before the parent
            // folder is taken.
            return new File(OVCore.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI().getPath())
                    .getParent();
        }
        catch (URISyntaxException exception)
        {
            System.err.println(exception.getMessage());
            // Returns null on failure, and getProgramDirectory passes that null on to its callers.
            return null;
        }
    }

    public void setSettings(GSMDSettings settings) {
        // The comparison is by identity, so passing the same settings instance again reapplies
        // nothing, even if its contents have changed.
        if (gSettings != settings) {
            gSettings = settings;
            // Clearing the settings returns everything to the same defaults the else branch uses
            // when a setting is absent. Examples are the -1.0 and 999.0 normalization percentages
            // and "ENG" as the language. The image, video and plate viewers must already be set
            // here, because they are dereferenced without a null check.
            if (gSettings == null) {
                updateFontSize(gDialog, "1");
                gImageViewer.unlinkAll();
                gVideoViewer.unlinkAll();
                gPlateViewer.unlinkAll();
                gTranslate = null;
                gXMLParse.setProperty("language", "ENG");
                File gTempFolder = null;
                gTempFolderPath = null;
                gPrintPlugin = null;
                gSavePlugin = null;
                gInfoPlugin = null;
                gTrustedFingerprints.clear();
                gSource.setKeyFolder(null);
                gSource.setTempKeyFolder(null);
                gSource.setNormalizeLowPct(-1.0);
                gSource.setNormalizeHighPct(999.0);
                gXMLParse.setXSLT(null);
                gHistory.setHistoryFolder(null);

                notifySettingUpdated("compactUI");
                notifySettingUpdated("useoldpadlockicon");
                notifySettingUpdated("databarseparate201402");
                notifySettingUpdated("databarPosition");
                notifySettingUpdated("violatorMarkerType");
                notifySettingUpdated("triggerlineType");
                notifySettingUpdated("historyFilesFolders");
                notifySettingUpdated("historyPopularRecent");
            }
            else {
                File gTempFolder = new File(gSettings.getAppDataFolderPath()+"/tmp");
                gSource.setTempKeyFolder(new File(gTempFolder, "Keys"));
                // The string default and the numeric fallback are kept equal, so a missing setting
                // and an unparsable one give the same value.
                double normLo = JGSMDHString.toDouble(getSetting("normalizationLowPct", "-1"), -1.0);
                double normHi = JGSMDHString.toDouble(getSetting("normalizationHighPct", "999"), 999.0);
                gSource.setNormalizeLowPct(normLo);
                gSource.setNormalizeHighPct(normHi);

                updateFontSize(gDialog, getSetting("fontsize", "1"));

                String language;
                if (gSettings == null) {
                    language = "ENG";
                }
                else {
                    language = gSettings.getSetting("language", "ENG");
                }

                gTranslate = new GSMDTranslate(getApplicationName(), gSettings.getAppDataFolderPath(), gSettings.getProgAppDataFolderPath(), language, gText.getTexts());
                gXMLParse.setProperty("language", gTranslate.getLanguage());

                if (!gTempFolder.exists()) {
                    gTempFolder.mkdirs();
                }
                // The full path is recorded even if mkdirs failed, so the folder may not exist.
                gTempFolderPath = JGSMDHFile.getFullPath(gTempFolder);

                File file = new File(gSettings.getSetting("trustedfingerprints", gSettings.getAppDataFolderPath()+"/fingerprints.txt"));
                loadTrustedFingerprints(file);

                // The current plugin's name is the default, so a missing setting keeps whichever
                // plugin is active. On the first call no plugin exists yet and the default is "".
                String printpluginname = (gPrintPlugin == null) ? "" : gPrintPlugin.getName();
                setPrintPlugin(gSettings.getSetting("printPlugin", printpluginname));
                String savepluginname = (gSavePlugin == null) ? "" : gSavePlugin.getName();
                setSavePlugin(gSettings.getSetting("savePlugin", savepluginname));
                String infopluginname = (gInfoPlugin == null) ? "" : gInfoPlugin.getName();
                setInfoPlugin(gSettings.getSetting("infoPlugin", infopluginname));

                File keyFolder = new File(getApplicationFolder(), "Keys");
                LOGGER.info("programdir {}", getProgramDirectory());

                String keyFolder1 = gSettings.getSetting("keyFolder", JGSMDHFile.getFullPath(keyFolder));

                // On Windows a relative "./" key folder is resolved against the program directory
                if (OS.toLowerCase().contains("windows") && (keyFolder1).startsWith("./"))
                {
                    // Drops the leading "./" and prefixes the program directory. For example,
                    // "./Keys" becomes "<programdir>/Keys". If the JAR location cannot be parsed,
                    // the program directory is null and the result starts with "null/".
                    keyFolder1 = getProgramDirectory() + "/" + keyFolder1.substring(2);
                    LOGGER.info(">> {}", keyFolder1);
                    gSource.setKeyFolder(new File(keyFolder1));
                }
                else
                {
                    gSource.setKeyFolder(new File(gSettings.getSetting("keyFolder", JGSMDHFile.getFullPath(keyFolder))));
                }

                // Fit stays on unless the setting is exactly "no", ignoring case. Tonemap works
                // the other way: it stays off only for "no", so any other text, such as "yes" or
                // "1", turns it on.
                boolean defaultImageFit = !gSettings.getSetting("defaultImageFit", "yes").equalsIgnoreCase("no");
                boolean defaultVideoFit = !gSettings.getSetting("defaultVideoFit", "yes").equalsIgnoreCase("no");
                boolean defaultImageTonemap = !gSettings.getSetting("defaultImageTonemap", "no").equalsIgnoreCase("no");
                boolean defaultVideoTonemap = !gSettings.getSetting("defaultVideoTonemap", "no").equalsIgnoreCase("no");
                int defaultImageDiscard = JGSMDHString.toInteger(gSettings.getSetting("defaultImageDiscard", "2"), 2);
                int defaultVideoDiscard = JGSMDHString.toInteger(gSettings.getSetting("defaultVideoDiscard", "2"), 2);
                int defaultImageShift = JGSMDHString.toInteger(gSettings.getSetting("defaultImageShift", "0"), 0);
                int defaultVideoShift = JGSMDHString.toInteger(gSettings.getSetting("defaultVideoShift", "0"), 0);

                // Per-type defaults, indexed by type + 1; only types 4 and 5 get the configured values
                for (int i = -1; i <= 17; i++) {
                    gFit[i+1] = (i == 4) ? defaultImageFit : ((i == 5) ? defaultVideoFit : false);
                    gTonemap[i+1] = (i == 4) ? defaultImageTonemap : ((i == 5) ? defaultVideoTonemap : false);
                    gDiscard[i+1] = (i == 4) ? defaultImageDiscard : ((i == 5) ? defaultVideoDiscard : 0);
                    gBrightness[i+1] = (i == 4) ? defaultImageShift : ((i == 5) ? defaultVideoShift : 0);
                    gPageFormat[i+1] = 0;
                }

                File XSLTFile = new File(gSettings.getSetting("xmlstylesheet", gSettings.getAppDataFolderPath()+"/xmlstylesheet.xsl"));
                setXSLT();
                notifySettingUpdated("compactUI");
                notifySettingUpdated("useoldpadlockicon");
                notifySettingUpdated("databarseparate201402");
                notifySettingUpdated("databarPosition");
                notifySettingUpdated("violatorMarkerType");
                notifySettingUpdated("triggerlineType");
                // The history folder is set only after the display notifications, and the history
                // notifications follow it, so history listeners see the new folder.
                gHistory.setHistoryFolder(new File(gSettings.getAppDataFolderPath()+"/history"));
                notifySettingUpdated("historyFilesFolders");
                notifySettingUpdated("historyPopularRecent");
            }
        }
    }

    public void setXSLT(){
        // Only the exact, case-sensitive value "Evidence data" applies the stylesheet. Any other
        // value shows the XML without a transform. The result of setXSLT is held in res and
        // nothing reads it.
        String xmlViewTypeString = getSetting("xmlViewType", "Raw XML");
        File XSLTFile = new File(gSettings.getSetting("xmlstylesheet", gSettings.getAppDataFolderPath()+"/xmlstylesheet.xsl"));
        Throwable res =  null;
        if ("Evidence data".equals(xmlViewTypeString)) {
            res = gXMLParse.setXSLT(XSLTFile);
        }
        else {
            res = gXMLParse.setXSLT(null);
        }
    }

    public GSMDSettings getSettings()
    {
        return gSettings;
    }

    @Override
    public String getText(GSMDTextInfo value)
    {
        // Returns "" when either the key is null or no translation has been loaded yet, that is
        // before settings are first applied or after they are cleared.
        return value != null && gTranslate != null ? gTranslate.getText(value) : "";
    }

    public void terminate() {
        gTerminated = true;
    }

    public boolean isTerminated() {
        return gTerminated;
    }

    /**
     * The old viewer is detached from the shared source and overlay before the new one is
     * attached, so a replaced viewer keeps no reference to them. Passing the current viewer again
     * does nothing.
     */
    public void setImageViewer(GSMDViewer viewer) {
        if (gImageViewer != viewer) {
            if (gImageViewer != null) {
                gImageViewer.setSource(null);
                if (gImageViewer instanceof GSMDVIViewer) {
                    ((GSMDVIViewer)gImageViewer).setOverlay(null);
                }
            }
            gImageViewer = viewer;
            if (gImageViewer != null) {
                gImageViewer.setSource(gSource);
                if (gImageViewer instanceof GSMDVIViewer) {
                    ((GSMDVIViewer)gImageViewer).setOverlay(gImageOverlay);
                }
            }
        }
    }

    public GSMDViewer getImageViewer() {
        return gImageViewer;
    }

    public void setPlateViewer(GSMDViewer viewer) {
        if (gPlateViewer != viewer) {
            if (gPlateViewer != null) {
                gPlateViewer.setSource(null);
            }
            gPlateViewer = viewer;
            if (gPlateViewer != null) {
                // The plate viewer is hidden unless plateCutout is "yes", ignoring case. The cast
                // means the viewer passed here must be a GSMDVIViewer, or a ClassCastException is
                // thrown.
                if (!getSetting("plateCutout", "no").equalsIgnoreCase("yes")) {
                    ((GSMDVIViewer)gPlateViewer).setVisible(false);
                }
                gPlateViewer.setSource(gSource);
            }
        }
    }

    public GSMDViewer getPlateViewer() {
        return gPlateViewer;
    }

    public void setVideoViewer(GSMDViewer viewer) {
        if (gVideoViewer != viewer) {
            if (gVideoViewer != null) {
                gVideoViewer.setSource(null);
            }
            gVideoViewer = viewer;
            if (gVideoViewer != null) {
                gVideoViewer.setSource(gSource);
                // The zoom limit is read from a property rather than a setting, and it defaults to
                // 1 when the property is missing or unparsable.
                int defaultFitDiscard = JGSMDHString.toInteger(getProperty("videoDiscardLimit", "1"), 1);
                gVideoViewer.setZoomLimit(defaultFitDiscard);
            }
        }
    }

    public GSMDViewer getVideoViewer() {
        return gVideoViewer;
    }

    /**
     * The history is linked to the same thumbnails viewer that is given the source and the XML
     * reader, and the old one is unlinked from all three.
     */
    public void setThumbnailsViewer(GSMDThumbnails viewer) {
        if (gThumbnailsViewer != viewer) {
            if (gThumbnailsViewer != null) {
                gThumbnailsViewer.setSource(null);
                gThumbnailsViewer.setXMLReader(null);
                gHistory.setThumbnailsViewer(null);
            }
            gThumbnailsViewer = viewer;
            if (gThumbnailsViewer != null) {
                gThumbnailsViewer.setSource(gSource);
                gThumbnailsViewer.setXMLReader(gXMLReader);
                gHistory.setThumbnailsViewer(gThumbnailsViewer);
            }
        }
    }

    public GSMDThumbnails getThumbnailsViewer() {
        return gThumbnailsViewer;
    }

    public void setHistogramViewer(GSMDViewer viewer) {
        if (gHistogramViewer != viewer) {
            if (gHistogramViewer != null) {
                gHistogramViewer.setSource(null);
                if (gHistogramViewer instanceof GSMDVIViewer) {
                    ((GSMDVIViewer)gHistogramViewer).setOverlay(null);
                }
            }
            gHistogramViewer = viewer;
            if (gHistogramViewer != null) {
                gHistogramViewer.setSource(gSource);
                if (gHistogramViewer instanceof GSMDVIViewer) {
                    ((GSMDVIViewer)gHistogramViewer).setOverlay(gImageOverlay);
                }
            }
        }
    }

    public GSMDViewer getHistogramViewer() {
        return gHistogramViewer;
    }

    public void setSourceViewer(OVSourceViewer viewer) {
        if (gSourceViewer != viewer) {
            if (gSourceViewer != null) {
                gSourceViewer.setSource(null);
            }
            gSourceViewer = viewer;
            if (gSourceViewer != null) {
                gSourceViewer.setSource(gSource);
            }
        }
    }

    public OVSourceViewer getSourceViewer() {
        return gSourceViewer;
    }

    public void setDialogCenter(Component value) {
        // This only stores the component. Nothing else is refreshed when it changes.
        if (gDialogCenter != value) {
            gDialogCenter = value;
        }
    }

    public Component getDialogCenter() {
        return gDialogCenter;
    }

    public void setHistoryRecentFilesViewer(OVHistoryViewer viewer) {
        gHistory.setRecentFilesViewer(viewer);
    }

    public OVHistoryViewer getHistoryRecentFilesViewer() {
        return gHistory.getRecentFilesViewer();
    }

    public void setHistoryRecentFoldersViewer(OVHistoryViewer viewer) {
        gHistory.setRecentFoldersViewer(viewer);
    }

    public OVHistoryViewer getHistoryRecentFoldersViewer() {
        return gHistory.getRecentFoldersViewer();
    }

    public void setHistoryPopularFilesViewer(OVHistoryViewer viewer) {
        gHistory.setPopularFilesViewer(viewer);
    }

    public OVHistoryViewer getHistoryPopularFilesViewer() {
        return gHistory.getPopularFilesViewer();
    }

    public void setHistoryPopularFoldersViewer(OVHistoryViewer viewer) {
        gHistory.setPopularFoldersViewer(viewer);
    }

    public OVHistoryViewer getHistoryPopularFoldersViewer() {
        return gHistory.getPopularFoldersViewer();
    }

    /**
     * Texts passed before a translation exists are dropped and are not queued for later.
     */
    public void setGUITexts(String texts[]) {
        if (gTranslate != null) {
            gTranslate.appendTexts(0, texts);
        }
    }

    public String getMediaLibVersion()
    {
        return gsMLib.gsmd_lib_version();
    }
}
