package nl.dalletia.haarlemtools.plugins.overlays.anpr.common;

import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

/**
 * This is an abstract class containing some common functions used by the ANPR plugins
 * 
 */
public abstract class ANPRPlugin extends OfflineViewerOverlayPlugin {
	/** String of the info description */
	public final String gTextDescriptionStr = "ANPR";
	/** Text used by the info description */
	public final GSMDTextInfo gTextDescription;
	/** String of the overlay description */
	public final String gTextOverlayDescriptionStr = "ANPR";
	/** Text used by the overlay */
	public final GSMDTextInfo gTextOverlayDescription;

	/**
	 * Both texts are registered at construction so the final fields are set before any caller asks
	 * for a description.
	 */
	public ANPRPlugin() {
		gTextDescription = addText(gTextDescriptionStr);
		gTextOverlayDescription = addText(gTextOverlayDescriptionStr);
	}

	/**
	 * Gets a text from the language strings
	 * 
	 * @param txt Text info object containing the selected string
	 * 
	 * @return Translation
	 */
	public String getText(GSMDTextInfo txt) {
		// Without a viewer there is no translation source, so the default text of the info object
		// is returned instead.
		OfflineViewerInterface vviewer = getViewer();
		return vviewer == null ? txt.getDefaultText() : vviewer.getText(txt);
	}

}
