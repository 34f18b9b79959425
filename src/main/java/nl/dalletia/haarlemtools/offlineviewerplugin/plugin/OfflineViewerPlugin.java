/*
 * Base class for every plugin. The class holds the viewer reference between initPlugin and
 * finalizePlugin, and getViewer fails outside that window. addText registers a text once per
 * distinct value and returns the same GSMDTextInfo on later calls. Each new value is also added to
 * a list in the form "ID=value", which getTexts, getText and getTextCount read. The TYPE_ values
 * are distinct bits.
 */
package nl.dalletia.haarlemtools.offlineviewerplugin.plugin;

import java.util.ArrayList;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextID;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;

/**
 * OfflineViewer/Plugin support
 */
public abstract class OfflineViewerPlugin
{
	/**
	 * Holds one entry per distinct text value, kept in the order the values were first added.
	 */
	private final ArrayList<String> gTexts = new ArrayList<String>();

	/**
	 * Finds texts already added. GSMDStringComparator decides when two keys count as equal.
	 */
	private final TreeMap<String, GSMDTextInfo> gTextInfos = new TreeMap<String, GSMDTextInfo>(new GSMDStringComparator());

	private OfflineViewerInterface gViewer;

	final public static int TYPE_NONE = 0;
	final public static int TYPE_OFFENSEINFO = 1;
	final public static int TYPE_SAVE = 2;
	final public static int TYPE_PRINT = 4;
	final public static int TYPE_OVERLAY = 8;

	public abstract int[] getVersion();

	public abstract GSMDTextInfo getDescription(int type);

	public abstract String getName();

	public abstract int getType();

	public abstract void languageChanged();

	public void initPlugin(OfflineViewerInterface viewer)
	{
		this.gViewer = viewer;
	}

	protected OfflineViewerInterface getViewer()
	{
		// Fails when called before initPlugin or after finalizePlugin.
		if (gViewer == null)
			throw new RuntimeException("OfflineViewerInterface is not initialized !");

		return gViewer;
	}

	public void finalizePlugin()
	{
		this.gViewer = null;
	}

	public String[] getTexts()
	{
		// Gives callers a new array, so changing it does not affect the stored list.
		String[] result = new String[gTexts.size()];
		gTexts.toArray(result);
		return result;
	}

	public String getText(int index)
	{
		if ((index < 0) || (index >= gTexts.size()))
			return "";

		// String.split drops trailing empty strings. "X=Hello" gives ["X", "Hello"], but "X="
		// gives only ["X"].
		String[] temp = gTexts.get(index).split("=");

		// return last part, either the default text or, when that is empty, the TextID
		return temp[temp.length - 1];
	}

	public int getTextCount()
	{
		return gTexts.size();
	}

	protected GSMDTextInfo addText(String TextID)
	{
		// A null TextID and an empty one both become "", so they share a single entry.
		String addValue = ((TextID == null) || TextID.isEmpty()) ? "" : TextID;
		GSMDTextInfo result = gTextInfos.get(addValue);

		if (result == null)
		{
			// Only the first call for a value creates the GSMDTextInfo. Later calls return that
			// same instance and add nothing to gTexts.
			result = new GSMDTextInfo(GSMDTextID.stringToTextID(addValue, false), addValue);
			gTextInfos.put(addValue, result);
			String ID = result.getTextIDObject().toString();
			gTexts.add(ID + "=" + addValue);
		}

		return result;
	}
}
