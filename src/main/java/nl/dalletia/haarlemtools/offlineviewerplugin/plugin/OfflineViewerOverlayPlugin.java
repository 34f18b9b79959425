package nl.dalletia.haarlemtools.offlineviewerplugin.plugin;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdom.Document;

/**
 * Base for plugins that draw on top of the image, the databar or the whole viewer.
 */
public abstract class OfflineViewerOverlayPlugin extends OfflineViewerPlugin
{
	/**
	 * Bit flags, combined with OR in getPaintableArea; for example 0x01|0x02 = 0x03 means image
	 * plus databar. They are public static but not final.
	 */
	public static int AREA_IMAGE = 0x01;
	public static int AREA_DATABAR = 0x02;
	public static int AREA_VIEWER = 0x04;

	// main methods
	//

	public abstract void setCustomLinewidth(int customLineWidth);

	/**
	 * Gets the full layout on each call, so the plugin needs no geometry state of its own between
	 * paints.
	 */
	public abstract void paint(Graphics canvas, int xOffset, int yOffset, boolean isFitting, double scaleX,
			double scaleY, int imageWidth, int imageHeight, int databarHeight, int viewerWidth, int viewerHeight,
			int mediaType, double zoomLevel);

	public abstract void propertyUpdated(String propertyName);

	public abstract void xmlUpdated();

	// support methods

	/**
	 * Store a polygon for this plugin to draw. Only for convenience
	 * 
	 * @param polygon
	 *            polygon to draw
	 */
	public abstract void setPolygon(HashMap<String, Point> polygon);

	/**
	 * Store a list of polygons for this plugin to draw. Only for convenience
	 * 
	 * @param polygon
	 *            list of polygons to draw
	 */
	public abstract void setPolygonList(ArrayList<HashMap<String, Point>> polygon);

	/**
	 * Is this file drawable ?
	 * 
	 * @param fileIndex
	 *            index of file
	 * @return true if drawable
	 */
	public abstract boolean hasOverlay(int fileIndex);

	/**
	 * Is this plugin enabled ?
	 * 
	 * @return enabled flag
	 */
	public abstract boolean isEnabled();

	/**
	 * Clear all drawn items
	 */
	public abstract void clear();

	/**
	 * Get the desired painting area
	 * 
	 * @return logical OR of the desired areas
	 */
	public abstract int getPaintableArea();

	public abstract void setXML(Document xml);
}
