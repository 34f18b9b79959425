package nl.dalletia.haarlemtools.plugins.overlays.violatormarker.common;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;

import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

/**
 * Base for the violator marker overlay; it shows a single marked region, so polygon lists from the
 * overlay framework are rejected.
 */
public abstract class ViolatorMarkerPlugin extends OfflineViewerOverlayPlugin {

    public final String gTextDescriptionStr = "Violator marking";
    public final GSMDTextInfo gTextDescription = addText(gTextDescriptionStr);
    public final String gTextOverlayDescriptionStr = "Violator marking";
    public final GSMDTextInfo gTextOverlayDescription = addText(gTextOverlayDescriptionStr);

    /**
     * getText : Fetch the translated string value of the GSMDTextInfo input in the
     * selected language.
     *
     * @param  txt The GSMDTextInfo holding the String value that should be fetched.
     * @return The fetched String value.
     */
    public String getText(GSMDTextInfo txt) {
        final OfflineViewerInterface vviewer = getViewer();
        // Without a viewer there is no selected language, so the untranslated default text is
        // returned instead.
        return vviewer == null ? txt.getDefaultText() : vviewer.getText(txt);
    }

    /**
     * Should not be implemented for the violator-marker
     */
    @Override
    public void setPolygonList(ArrayList<HashMap<String, Point>> gPolygonList) {
        // Any caller that passes polygons to this overlay gets an exception, so callers must not
        // treat all overlay plugins alike here.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
