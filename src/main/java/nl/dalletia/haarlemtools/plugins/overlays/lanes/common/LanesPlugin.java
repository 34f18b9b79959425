/*
 * Abstract base for the lane overlay plugin. It registers two translatable texts with the plugin
 * base through addText and resolves any text through the attached viewer.
 */
package nl.dalletia.haarlemtools.plugins.overlays.lanes.common;

import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

public abstract class LanesPlugin extends OfflineViewerOverlayPlugin
{
	public final String gTextDescriptionStr = "Lane marking";
	public final GSMDTextInfo gTextDescription = addText(gTextDescriptionStr);
	public final String gTextOverlayDescriptionStr = "Lane marking";
	public final GSMDTextInfo gTextOverlayDescription = addText(gTextOverlayDescriptionStr);

	public LanesPlugin()
	{
	}

	public String getText(GSMDTextInfo txt)
	{
		OfflineViewerInterface vviewer = getViewer();
		// Without a viewer the text's own default is returned, so descriptions still resolve
		// before the plugin is attached.
		return (vviewer == null) ? txt.getDefaultText() : vviewer.getText(txt);
	}

}
