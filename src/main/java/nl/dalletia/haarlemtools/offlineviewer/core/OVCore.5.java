package nl.dalletia.haarlemtools.offlineviewer.core;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHArray;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXML;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTranslate;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnails;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerIOPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

import org.jdom.Element;

public class OVCore extends JGSMDBaseObject
        implements Runnable, OfflineViewerInterface {

    private final OVText gText;
    private final ArrayList<OVCoreListener> gListeners = new ArrayList<>();
    private GSMDSettings gSettings = null;
    private GSMDThumbnails gThumbnailsViewer = null;
    private final GSMediaLibInterface gsMLib;
    private final GSMDSource gSource;
    private boolean gStopped = true;
    private boolean fCanDecrypt = false;
    private final GSMDXML gXMLParse = new GSMDXML();
    private final TreeMap<String, OfflineViewerIOPlugin> gPlugins = new TreeMap<>(new GSMDStringComparator());
    private OfflineViewerIOPlugin gSavePlugin = null;
    private OfflineViewerIOPlugin gPrintPlugin = null;
    private OfflineViewerIOPlugin gInfoPlugin = null;
    private final ArrayList<File> gPrintPages = new ArrayList<>();
    private Point gViewerCompareOrigin = null;
    private Point gViewerComparePoint = null;
    private GSMDTranslate gTranslate = null;
    public final TreeMap<String, OfflineViewerOverlayPlugin> gOverlayPlugins = new TreeMap<>(new GSMDStringComparator());

    /**
     * Loads the overlays listed in the settings (a semicolon separated list of
     * overlay class names) and adds them to the overlay plugins map.
     */
    private void loadOverlays() {
        // With no "overlays" setting only ViolatorMarker is loaded. The setting must be loaded
        // before this runs, because gSettings is read here without a null check.
        String overlaysStr = gSettings.getSetting("overlays", "ViolatorMarker");
        String[] overlays = JGSMDHString.split(overlaysStr, ";");

        for (String classOfOverlay : overlays) {
            try {
                // The package segment is the lower-cased overlay name and the class keeps the
                // given case, e.g. "ViolatorMarker" resolves to
                // ...overlays.violatormarker.overlay.ViolatorMarker. Locale.ENGLISH keeps
                // lower-casing stable in locales with special casing rules.
                Class<?> clazz = Class.forName(String.format("nl.dalletia.haarlemtools.plugins.overlays.%s.overlay.%s",
                        classOfOverlay.toLowerCase(Locale.ENGLISH), classOfOverlay));
                Class<? extends OfflineViewerOverlayPlugin> runClass = clazz.asSubclass(OfflineViewerOverlayPlugin.class);
                Constructor<? extends OfflineViewerOverlayPlugin> cref = runClass.getConstructor();
                OfflineViewerOverlayPlugin overlayPlugin = cref.newInstance();

                // Initialisation and text registration happen before the map insert, so an
                // exception in initPlugin leaves the overlay out of the map.
                overlayPlugin.initPlugin(this);
                gTranslate.appendTexts(0, overlayPlugin.getTexts());

                // The inner loop keys the plugin by the name as written in the settings whose
                // spelling matches the loaded class, ignoring case. A name listed twice loads two
                // instances, and the later one replaces the earlier entry in the map.
                for (String overlay : overlays) {
                    if (clazz.getSimpleName().equalsIgnoreCase(overlay)) {
                        gOverlayPlugins.put(overlay, overlayPlugin);
                        System.out.printf("Overlay %s is loaded\n", overlay);
                        break;
                    }
                }
            } catch (ClassNotFoundException | NoSuchMethodException ex) {
                System.err.printf("Overlay is failed to load : %s\n", ex);
                notifyError(0, gText.getTextPluginInvalidTitle(), gText.getTextPluginInvalidDetails().deriveData(classOfOverlay, ex));
            } catch (InstantiationException | IllegalAccessException
                    | InvocationTargetException | NoClassDefFoundError | ClassCastException ex) {
                notifyError(0, gText.getTextPluginFailedTitle(), gText.getTextPluginFailedDetails().deriveData(classOfOverlay, ex));
            }
        }
    }

    /**
     * Loads an io plugin and adds it to the list of plugins.
     *
     * @param className The fully qualified class name of the plugin.
     */
    private void loadPlugin(String className) {
        try {
            Class<?> clazz = Class.forName(className);
            // asSubclass throws ClassCastException for a class that does not implement the plugin
            // type; that is reported as a failed plugin, not an invalid one.
            Class<? extends OfflineViewerIOPlugin> runClass = clazz.asSubclass(OfflineViewerIOPlugin.class);
            Constructor<? extends OfflineViewerIOPlugin> cref = runClass.getConstructor();
            OfflineViewerIOPlugin plugin = cref.newInstance();

            plugin.initPlugin(this);
            gTranslate.appendTexts(0, plugin.getTexts());

            // Plugins are keyed by full class name, so loading the same class again replaces the
            // earlier instance.
            gPlugins.put(className, plugin);
            System.out.printf("Plugin %s is loaded\n%n", className);
        } catch (ClassNotFoundException | NoSuchMethodException ex) {
            notifyError(0, gText.getTextPluginInvalidTitle(), gText.getTextPluginInvalidDetails().deriveData(className, ex));
        } catch (InstantiationException | IllegalAccessException
                | InvocationTargetException | NoClassDefFoundError | ClassCastException ex) {
            notifyError(0, gText.getTextPluginFailedTitle(), gText.getTextPluginFailedDetails().deriveData(className, ex));
        }
    }

    /**
     * Gets the core thread's running status.
     *
     * @return True if the thread is currently stopped, false if it is running
     */
    public boolean isStopped() {
        return gStopped;
    }

    /**
     * All listener callbacks are posted to the Swing event thread, so listeners run asynchronously
     * and in posting order, after the synchronized notify method has returned.
     */
    private void notify(Runnable notification) {
        SwingUtilities.invokeLater(notification);
    }

    private synchronized void notifyStart() {
        int res;

        res = gsMLib.gsmd_lib_init();
        // Decryption is assumed unavailable until the crypto library reports success; a negative
        // result from crypto init leaves it false.
        fCanDecrypt = false;

        // A failed library init reports an error and terminates, but the key folder reset and the
        // start notification below still run.
        if (res < 0) {
            notifyError(Integer.MAX_VALUE, gText.getTextStartError(), gText.getTextStartErrorDetails());
            terminate();
        } else {
            res = gsMLib.gsmd_crypto_init();

            if (res >= 0) {
                fCanDecrypt = true;
            }
        }

        // Reset the key folder so it is applied again after initialisation
        File f = gSource.getKeyFolder();
        // Setting null and then the same folder forces the source to treat it as a change and
        // reapply the keys.
        gSource.setKeyFolder(null);
        gSource.setKeyFolder(f);

        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreStart();
            }
        });
    }

    private synchronized void notifyPluginsLoaded() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.corePluginsLoaded();
            }
        });
    }

    private synchronized void notifyLanguageChanged() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreLanguageChanged();
            }

            if (gPrintPlugin != null) {
                gPrintPlugin.languageChanged();
            }
            if (gSavePlugin != null) {
                gSavePlugin.languageChanged();
            }
            if (gInfoPlugin != null) {
                gInfoPlugin.languageChanged();
            }
        });
    }

    private synchronized void notifyOpen(final int page) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                // The buffering setting is read when the event runs, not when open was requested;
                // with no settings loaded it defaults to false.
                boolean bufferVideoOnOpen = (gSettings == null) ? false : gSettings.getSetting("bufferVideoOnLoad", "no").equalsIgnoreCase("yes");
                listener.coreFileOpen(page, bufferVideoOnOpen);
            }
        });
    }

    private synchronized void notifyRenderStart() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreRenderStart();
            }
        });
    }

    private synchronized void notifyRenderUpdate() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreRenderUpdate();
            }
        });
    }

    private synchronized void notifyRenderReady() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreRenderReady();
            }
        });
    }

    private synchronized void notifyXMLReady() {
        if (gXMLParse.getErrorType() == 0) {
            Element dbtop = gXMLParse.getXMLElement("/DALLETIA/FileInfo/JPEG2000/Databar_on_top", true);
            if (dbtop != null) {
                // Databar_on_top "0" maps to position 1 and any other text maps to -1; the
                // SystemInfo value, if present, then overrides it for all images (index -1).
                gSource.setDatabarPosition((dbtop.getText().equals("0")) ? 1 : -1);
            }
            Element dbpos = gXMLParse.getXMLElement("/DALLETIA/SystemInfo/DatabarPosition", true);
            if (dbpos != null) {
                gSource.overrideDatabarPosition(-1, (dbpos.getText().equalsIgnoreCase("Top")) ? -1 : 1);
            }

            String[] imageInfoPaths = new String[10];
            String commonImageInfoPath;
            // Two XML layouts are supported: per-page ImageInfo under Page elements matched by Id,
            // or repeated top-level ImageInfo elements. XPath indices start at 1, so slot i uses i
            // + 1. Only 10 images are ever read.
            if ((gXMLParse.getXMLElement("/DALLETIA/Page/ImageInfo", true)) == null) {
                commonImageInfoPath = "/DALLETIA/ImageInfo";
                for (int i = 0; i < 10; ++i) {
                    imageInfoPaths[i] = "/DALLETIA/ImageInfo[" + (i + 1) + "]";
                }
            } else {
                commonImageInfoPath = "/DALLETIA/Page/ImageInfo";
                for (int i = 0; i < 10; ++i) {
                    imageInfoPaths[i] = "/GATSO/Page[@Id='" + (i + 1) + "']/ImageInfo";
                }
            }

            for (int i = 0; i < 10; ++i) {
                Element tpar = gXMLParse.getXMLElement(imageInfoPaths[i] + "/HdrState/Values", true);
                byte[] values;
                if (tpar != null) {
                    String valueStr = tpar.getText();
                    // Tonemap values that are empty or end in a long run of zeros are treated as
                    // absent and cleared to null. Every slot is set or cleared, so values from a
                    // previous file do not carry over.
                    if (!valueStr.endsWith("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0")
                            && !valueStr.isEmpty()) {
                        values = JGSMDHArray.stringToByteArray(valueStr, true);
                        gSource.setTonemapParameters(i, values);
                    } else {
                        gSource.setTonemapParameters(i, null);
                    }
                } else {
                    gSource.setTonemapParameters(i, null);
                }

                Element pdbpos = gXMLParse.getXMLElement(imageInfoPaths[i] + "/DatabarPosition", true);
                if (pdbpos != null) {
                    // A per-image DatabarPosition overrides the global one: "Top" is -1, anything
                    // else is 1.
                    gSource.overrideDatabarPosition(i, (pdbpos.getText().equalsIgnoreCase("Top")) ? -1 : 1);
                }
            }

            // Overlays are told about new XML before listeners are notified, so they are updated
            // by the time the viewer refreshes.
            for (OfflineViewerOverlayPlugin plugin : gOverlayPlugins.values()) {
                plugin.xmlUpdated();
            }

            final String styledPreview = gXMLParse.getStyledXMLPreview();
            final String styledXML = gXMLParse.getStyledXML();

            notify(() -> {
                for (OVCoreListener listener : gListeners) {
                    listener.coreUpdateViewer(styledXML, styledPreview, "text/html");
                }
            });
        } else {
            // When failed to parse, show the plain XML as fallback
            String tmp = gXMLParse.getXMLPreview().replaceAll("></", "&gtlt;/");
            tmp = tmp.replaceAll("><", ">\n<");
            final String styledPreview = tmp.replaceAll("&gtlt;/", "></");
            tmp = gXMLParse.getXML().replaceAll("></", "&gtlt;/");
            tmp = tmp.replaceAll("><", ">\n<");
            final String styledXML = tmp.replaceAll("&gtlt;/", "></");

            // Overlays are cleared and told the overlay setting changed so they stop showing data
            // from the failed XML.
            for (OfflineViewerOverlayPlugin plugin : gOverlayPlugins.values()) {
                plugin.clear();
            }

            notify(() -> {
                for (OVCoreListener listener : gListeners) {
                    // Each listener receives the parse error followed by the plain-text fallback
                    // in the same event.
                    listener.coreError(7,
                            gText.getTextXMLParserError(), gText.getTextXMLParserErrorDetails().deriveData(gXMLParse.getError()));
                    listener.coreUpdateViewer(styledXML, styledPreview, "text/plain");
                    listener.coreSettingUpdated("overlay");
                }
            });
        }
    }

    /**
     * Get the real mouse position on the image
     *
     * @param pos The position of the mouse
     *
     * @return The mouse position
     */
    public Point getMousePositionOnImage(Point pos) {
        if (getImageViewer() == null) {
            return pos;
        }

        int index = getImageViewer().getIndex();

        // Clamps the viewer index to 0..10 before asking the source for dimensions, so an
        // out-of-range index such as -1 reads image 0 and 12 reads image 10; the databar height
        // below still uses the unclamped index.
        int iindex = Math.max(0, Math.min(10, index));

        Dimension dims = gSource.getDimensions(iindex, 0);

        int imageWidth = dims.width;
        int imageHeight = dims.height;

        Point2D pt = ((GSMDVIViewer) getImageViewer()).getPositionOnImage(pos);

        int dbh = gSource.getDatabarHeight(index, 0);
        // The viewer position is normalised (0..1), so it is scaled by the image size. A negative
        // databar height is added to shift y up, e.g. 0.5 * 1000 + (-40) gives 460; a positive
        // height leaves y unchanged.
        int y = (int) Math.round(pt.getY() * imageHeight) + ((dbh < 0) ? dbh : 0);

        // The result is also stored on the source so other code reading mouseOnImage sees the
        // latest position.
        gSource.mouseOnImage = new Point((int) Math.round(pt.getX() * imageWidth), y);

        return gSource.mouseOnImage;
    }

    /**
     * Gets the rectangle between the compare origin and the compare point in
     * viewer coordinates.
     *
     * @param index The image index
     * @param discard The discard level
     * @param fit Whether the image is fitted
     * @param cx The center X position
     * @param cy The center Y position
     * @param imageWidth The image width
     * @param imageHeight The image height
     * @param viewportLeft The left side of the viewport
     * @param viewportTop The top side of the viewport
     * @param viewportWidth The width of the viewport
     * @param viewportHeight The height of the viewport
     *
     * @return The rectangle, or an empty rectangle when there is nothing to compare.
     */
    public Rectangle getMouseDif(int index, int discard, boolean fit,
            double cx, double cy, int imageWidth, int imageHeight,
            int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {

        // Both compare points and an image viewer are needed; otherwise an empty rectangle at 0,0
        // is returned rather than null.
        if ((gViewerCompareOrigin == null) || (gViewerComparePoint == null)
                || (getImageViewer() == null)) {
            return new Rectangle();
        }

        // Min and max make the rectangle independent of drag direction, so width and height below
        // are never negative in image space.
        int tlx = Math.min(gViewerComparePoint.x, gViewerCompareOrigin.x);
        int tly = Math.min(gViewerComparePoint.y, gViewerCompareOrigin.y);
        int brx = Math.max(gViewerComparePoint.x, gViewerCompareOrigin.x);
        int bry = Math.max(gViewerComparePoint.y, gViewerCompareOrigin.y);
        // Image pixel corners are turned into normalised 0..1 coordinates, e.g. x 300 on a 1200
        // wide image gives 0.25, which the viewer maps back to screen pixels. A zero width or
        // height yields infinity or NaN here.
        double dtlx = (1.0 / imageWidth) * tlx;
        double dtly = (1.0 / imageHeight) * tly;
        double dbrx = (1.0 / imageWidth) * brx;
        double dbry = (1.0 / imageHeight) * bry;

        Point tl = ((GSMDVIViewer) getImageViewer()).getPositionOnViewer(new Point2D.Double(dtlx, dtly));
        Point br = ((GSMDVIViewer) getImageViewer()).getPositionOnViewer(new Point2D.Double(dbrx, dbry));

        return new Rectangle(tl.x, tl.y, br.x - tl.x, br.y - tl.y);
    }

    private synchronized void notifyError(final int type,
            final GSMDTextInfo error, final GSMDTextInfo details) {
        // The listener count is logged at call time, but listeners are iterated later on the event
        // thread, so the count may differ.
        System.out.println("notifyError " + error.getDefaultText() + " " + gListeners.size());

        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreError(type, error, details);
            }
        });
    }

    private synchronized void notifyClose(final boolean closeForOpen, final boolean wasOpen) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreFileClose(closeForOpen, wasOpen);
            }
        });
    }

    private synchronized void notifyWantPassword(final int retry) {
        System.err.println("nr of listeners " + gListeners.size());
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreNeedsPassword(retry);
            }
        });
    }

    private synchronized void notifyEmpty() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreError(Integer.MAX_VALUE,
                        gText.getTextEmptyFileWarning(), gText.getTextEmptyFileWarningDetails());
            }
        });
    }

    private synchronized void notifySettingsWarning() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSettingsWarning();
            }
        });
    }

    private synchronized void notifySettingsSaved() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSettingsSaved();
            }
        });
    }

    private synchronized void notifySettingsCancelled() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSettingsCancelled();
            }
        });
    }

    private synchronized void notifySettingUpdated(String setting) {
        for (OfflineViewerOverlayPlugin plugin : gOverlayPlugins.values()) {
            if (plugin != null) {
                plugin.propertyUpdated(setting);
            }
        }

        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSettingUpdated(setting);
            }
        });
    }

    private synchronized void notifySaveStart() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSaveStart();
            }
        });
    }

    private synchronized void notifySaveProgress(final int pos, final int max) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSaveProgress(pos, max);
            }
        });
    }

    private synchronized void notifySaveFailed(Exception error, int errorType) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                // A save failure is reported with the print error text, and every listener is then
                // sent a save-ready event with a null file so it can end its save state.
                listener.coreError(10, gText.getTextPrintError(), gText.getTextPrintError().deriveData(error));
                listener.coreSaveReady(null);
            }
        });
    }

    private synchronized void notifySaveReady(final File file) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSaveReady(file);
            }
        });
    }

    private synchronized void notifyPrintPreviewInput(final JPanel printInput) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.corePrintPreviewInput(printInput);
            }
        });
    }

    private synchronized void notifyPrintPreviewStart() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.corePrintPreviewStart();
            }
        });
    }

    private synchronized void notifyPrintPreviewProgress(final int pos, final int max) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.corePrintPreviewProgress(pos, max);
            }
        });
    }

    private synchronized void notifyPrintPreviewReady(final File JPEG,
            final int orientation) {
        // Print pages filtered by orientation are added as thumbnails only when a thumbnail viewer
        // is set; the listeners are notified either way.
        if (gThumbnailsViewer != null) {
            ArrayList<File> JPEGs = new ArrayList<>();
            OVCoreHelper.filterPrintJPEGs(JPEGs, gPrintPages, orientation);
            for (File f : JPEGs) {
                gThumbnailsViewer.addCustomThumbnail(f);
            }
        }

        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.corePrintPreviewReady(JPEG, orientation);
            }
        });
    }
}
