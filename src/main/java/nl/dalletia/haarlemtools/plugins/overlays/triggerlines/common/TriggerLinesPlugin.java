package nl.dalletia.haarlemtools.plugins.overlays.triggerlines.common;

import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

/**
 * Base for trigger line overlays; the two description texts are registered through addText as
 * instance fields, so each plugin instance registers its own copies.
 */
public abstract class TriggerLinesPlugin extends OfflineViewerOverlayPlugin {

    public final String gTextDescriptionStr = "Trigger lines";
    public final GSMDTextInfo gTextDescription = addText(gTextDescriptionStr);
    public final String gTextOverlayDescriptionStr = "Trigger lines";
    public final GSMDTextInfo gTextOverlayDescription = addText(gTextOverlayDescriptionStr);
    public String gXml;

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
}
