/*
 * An entry in a list of plugins. The description and version are taken once when the entry is
 * built, from a plugin or from a bare description; the second way leaves the name empty and the
 * version null. toString returns the description, translated once setTranslate has supplied a
 * translator.
 */
package nl.dalletia.haarlemtools.offlineviewerplugin.plugin;

import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTranslate;

public class OfflineViewerPluginListItem
{
	private final String gName;
	private final GSMDTextInfo gDescription;
	private final int[] gVersion;

	private GSMDTranslate gTranslate;

	public OfflineViewerPluginListItem(String name, OfflineViewerPlugin plugin, int type)
	{
		this.gName = name;
		// Read once here, so later changes in the plugin are not seen by this entry.
		this.gDescription = plugin.getDescription(type);
		this.gVersion = plugin.getVersion();
	}

	public OfflineViewerPluginListItem(GSMDTextInfo description)
	{
		this.gName = "";
		this.gDescription = description;
		this.gVersion = null;
	}

	public GSMDTranslate getTranslate()
	{
		return this.gTranslate;
	}

	public void setTranslate(GSMDTranslate value)
	{
		this.gTranslate = value;
	}

	@Override
	public String toString()
	{
		return getDescription();
	}

	public String getName()
	{
		return this.gName;
	}

	public String getDescription()
	{
		// Without a translator this returns the default text, or "" if there is no description.
		String defaultText = this.gDescription == null ? "" : this.gDescription.getDefaultText();
		return this.gTranslate == null ? defaultText : this.gTranslate.getText(this.gDescription);
	}

	public int[] getVersion()
	{
		return this.gVersion;
	}
}
