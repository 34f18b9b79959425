package nl.dalletia.haarlemtools.plugins.overlays.polygon.common;

import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

/**
 * Base for polygon overlay plugins; both description texts are registered for translation when the
 * plugin is constructed.
 */
public abstract class PolygonPlugin extends OfflineViewerOverlayPlugin {
    public final String gTextDescriptionStr = "Polygon";
    public final GSMDTextInfo gTextDescription;
    public final String gTextOverlayDescriptionStr = "Polygon";
    public final GSMDTextInfo gTextOverlayDescription;

    public PolygonPlugin() {
        super();

        // add all texts that require translation to the translation handler
        gTextDescription        = addText(gTextDescriptionStr);
        gTextOverlayDescription = addText(gTextOverlayDescriptionStr);
    }
    /**
     * Falls back to the untranslated default text while no viewer is attached.
     */
    public String getText(GSMDTextInfo txt) {
        // get the viewer
        OfflineViewerInterface vviewer = getViewer();

        // get the text based on the current application language
        return ((vviewer == null) ? txt.getDefaultText() : vviewer.getText(txt));
    }
}
