package nl.dalletia.haarlemtools.plugins.overlays.anpr.overlay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVHelper;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.plugins.overlays.anpr.common.ANPRPlugin;
import nl.dalletia.haarlemtools.plugins.overlays.anpr.common.OVANPRPlate;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Plugin used to show the ANPR region of interest, regions and number plates on screen. The region
 * of interest and the regions are only shown when the viewer property anprdebug is set to yes.
 * 
 */
public class ANPR extends ANPRPlugin {
	/** Version number of the overlay */
	private final int[] gVersion = new int[] { 1, 0, 0, 1 };

	/** Region of Interest left relative location */
	private double[] gANPRROILeft = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** Region of Interest top relative location */
	private double[] gANPRROITop = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** Region of Interest right relative location */
	private double[] gANPRROIRight = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/** Region of Interest bottom relative location */
	private double[] gANPRROIBottom = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/** ANPR regions left relative location */
	private double[][] gANPRRegionsLeft = new double[10][];
	/** ANPR regions top relative location */
	private double[][] gANPRRegionsTop = new double[10][];
	/** ANPR regions right relative location */
	private double[][] gANPRRegionsRight = new double[10][];
	/** ANPR regions bottom relative location */
	private double[][] gANPRRegionsBottom = new double[10][];

	/** ANPR plate left relative location */
	private double[][] gANPRPlatesLeft = new double[10][];
	/** ANPR plate top relative location */
	private double[][] gANPRPlatesTop = new double[10][];
	/** ANPR plate right relative location */
	private double[][] gANPRPlatesRight = new double[10][];
	/** ANPR plate bottom relative location */
	private double[][] gANPRPlatesBottom = new double[10][];
	/** ANPR plate confidence values */
	private double[][] gANPRPlatesConfidence = new double[10][];

	/** Maximum value of the confidence values */
	private final int CONF_MAX = 1000;

	/**
	 * Helper function to figure out if the debug overview is enabled
	 * 
	 * @return True if enabled
	 */
	private boolean anprDebugOn() {
		// With no viewer attached the debug shapes stay hidden, so only plates can be drawn.
		OfflineViewerInterface vviewer = getViewer();
		if (vviewer == null)
			return false;
		// The property defaults to "no", and any case of "yes" turns debug drawing on.
		String anprdebug = vviewer.getProperty("anprdebug", "no");
		return anprdebug.equalsIgnoreCase("yes");
	}

	// / Debugging Functions

	/**
	 * Gets the Region of Interest location for an ANPR image
	 * 
	 * @param index Image index to get the ROI location for
	 * @param discard Image discard hint. Used to translate relative locations to the appropriate
	 *            image coordinates.
	 * @param fit Image fit hint (true if the image is scaled to fit the complete viewport). Used
	 *            to translate relative locations to the appropriate image coordinates.
	 * @param cx Center X coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param cy Center Y coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param imageWidth Width of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param imageHeight Height of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportLeft Left coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportTop Top coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportWidth Width of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * @param viewportHeight Height of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * 
	 * @return Location rectangle in view coordinates of the ROI or empty rectangle if no ROI is set
	 *         for this image
	 * 
	 */
	public Rectangle getANPRROI(int index, int discard, boolean fit, double cx, double cy, int imageWidth,
			int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
		// Outside debug mode an empty rectangle is returned, which paint skips because isEmpty is
		// true.
		if (anprDebugOn()) {
			// Storage holds ten images, so the index is clamped to 0..9; for example -3 reads
			// image 0 and 12 reads image 9 rather than throwing.
			int iindex = Math.max(0, Math.min(9, index));
			return OVHelper.getRectOnImage(gANPRROILeft[iindex], gANPRROITop[iindex], gANPRROIRight[iindex],
					gANPRROIBottom[iindex], discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop,
					viewportWidth, viewportHeight);
		} else {
			return new Rectangle();
		}
	}

	/**
	 * Gets the amount of ANPR regions returned by the ANPR engine
	 * 
	 * @param index Image index to get the regions for
	 * @param discard Image discard hint. Used to translate relative locations to the appropriate
	 *            image coordinates.
	 * @param fit Image fit hint (true if the image is scaled to fit the complete viewport). Used
	 *            to translate relative locations to the appropriate image coordinates.
	 * @param cx Center X coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param cy Center Y coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param imageWidth Width of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param imageHeight Height of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportLeft Left coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportTop Top coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportWidth Width of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * @param viewportHeight Height of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * 
	 * @return Count of the amount of ANPR regions
	 */
	public int getANPRRegionCount(int index, int discard, boolean fit, double cx, double cy, int imageWidth,
			int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
		if (anprDebugOn()) {
			int iindex = Math.max(0, Math.min(9, index));
			// A null slot means no XML was read for this image since the last clear, which counts
			// as zero regions.
			return gANPRRegionsLeft[iindex] == null ? 0 : gANPRRegionsLeft[iindex].length;
		} else {
			return 0;
		}
	}

	/**
	 * Gets an ANPR region rectangle in view coordinates for a specific image.
	 * 
	 * @param index Image index to get the regions for
	 * @param rindex Index of the region to get
	 * @param discard Image discard hint. Used to translate relative locations to the appropriate
	 *            image coordinates.
	 * @param fit Image fit hint (true if the image is scaled to fit the complete viewport). Used
	 *            to translate relative locations to the appropriate image coordinates.
	 * @param cx Center X coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param cy Center Y coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param imageWidth Width of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param imageHeight Height of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportLeft Left coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportTop Top coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportWidth Width of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * @param viewportHeight Height of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * 
	 * @return Location rectangle in view coordinates
	 * 
	 */
	public Rectangle getANPRRegion(int index, int rindex, int discard, boolean fit, double cx, double cy,
			int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
		if (anprDebugOn()) {
			// The count also covers debug mode and null slots, so a zero here guards the array
			// reads below.
			int rcount = getANPRRegionCount(index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft,
					viewportTop, viewportWidth, viewportHeight);
			if (rcount == 0) {
				return new Rectangle();
			} else {
				int iindex = Math.max(0, Math.min(9, index));
				// The region index is clamped into the stored range; with 4 regions, a request for
				// 7 returns region 3.
				int irindex = Math.max(0, Math.min(rcount - 1, rindex));
				return OVHelper.getRectOnImage(gANPRRegionsLeft[iindex][irindex], gANPRRegionsTop[iindex][irindex],
						gANPRRegionsRight[iindex][irindex], gANPRRegionsBottom[iindex][irindex], discard, fit, cx, cy,
						imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
			}
		} else {
			return new Rectangle();
		}
	}

	/**
	 * Gets all ANPR regions rectangles in view coordinates for a specific image.
	 * 
	 * @param index Image index to get the regions for
	 * @param discard Image discard hint. Used to translate relative locations to the appropriate
	 *            image coordinates.
	 * @param fit Image fit hint (true if the image is scaled to fit the complete viewport). Used
	 *            to translate relative locations to the appropriate image coordinates.
	 * @param cx Center X coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param cy Center Y coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param imageWidth Width of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param imageHeight Height of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportLeft Left coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportTop Top coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportWidth Width of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * @param viewportHeight Height of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * 
	 * @return Array of location rectangles in view coordinates
	 */
	public Rectangle[] getANPRRegions(int index, int discard, boolean fit, double cx, double cy, int imageWidth,
			int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
		if (anprDebugOn()) {
			int rcount = getANPRRegionCount(index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft,
					viewportTop, viewportWidth, viewportHeight);
			// Each entry is fetched through getANPRRegion, so every region gets the same clamping
			// and coordinate translation.
			Rectangle[] result = new Rectangle[rcount];
			for (int i = 0; i < rcount; i++) {
				result[i] = getANPRRegion(index, i, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft,
						viewportTop, viewportWidth, viewportHeight);
			}
			return result;
		} else {
			return new Rectangle[0];
		}
	}

	/**
	 * Gets the amount of number plates returned by the ANPR engine
	 * 
	 * @param index Image index to get the plates for
	 * @param discard Image discard hint. Used to translate relative locations to the appropriate
	 *            image coordinates.
	 * @param fit Image fit hint (true if the image is scaled to fit the complete viewport). Used
	 *            to translate relative locations to the appropriate image coordinates.
	 * @param cx Center X coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param cy Center Y coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param imageWidth Width of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param imageHeight Height of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportLeft Left coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportTop Top coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportWidth Width of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * @param viewportHeight Height of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * 
	 * @return Count of the amount of ANPR plates
	 */
	public int getANPRPlateCount(int index, int discard, boolean fit, double cx, double cy, int imageWidth,
			int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
		// Unlike regions and ROI, the plate count does not depend on the debug property, so plates
		// are shown in normal use.
		int iindex = Math.max(0, Math.min(9, index));
		return gANPRPlatesLeft[iindex] == null ? 0 : gANPRPlatesLeft[iindex].length;
	}

	/**
	 * Gets an ANPR number plate rectangle in view coordinates for a specific image.
	 * 
	 * @param index Image index to get the number plates for
	 * @param rindex Index of the number plate to get
	 * @param discard Image discard hint. Used to translate relative locations to the appropriate
	 *            image coordinates.
	 * @param fit Image fit hint (true if the image is scaled to fit the complete viewport). Used
	 *            to translate relative locations to the appropriate image coordinates.
	 * @param cx Center X coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param cy Center Y coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param imageWidth Width of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param imageHeight Height of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportLeft Left coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportTop Top coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportWidth Width of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * @param viewportHeight Height of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * 
	 * @return Location of number plate in a rectangle in view coordinates and the confidence score
	 *         of the plate
	 * 
	 */
	public OVANPRPlate getANPRPlate(int index, int rindex, int discard, boolean fit, double cx, double cy,
			int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
		int rcount = getANPRPlateCount(index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop,
				viewportWidth, viewportHeight);
		if (rcount == 0) {
			// With no plates an empty rectangle and zero confidence are returned, never null.
			return new OVANPRPlate(new Rectangle(), 0);
		} else {
			int iindex = Math.max(0, Math.min(9, index));
			// With 2 plates, a rindex of 5 is clamped to 1 and a negative one to 0.
			int irindex = Math.max(0, Math.min(rcount - 1, rindex));
			return new OVANPRPlate(OVHelper.getRectOnImage(gANPRPlatesLeft[iindex][irindex],
					gANPRPlatesTop[iindex][irindex], gANPRPlatesRight[iindex][irindex],
					gANPRPlatesBottom[iindex][irindex], discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft,
					viewportTop, viewportWidth, viewportHeight), gANPRPlatesConfidence[iindex][irindex]);
		}
	}

	/**
	 * Gets an array of all ANPR plates for a specific image.
	 * 
	 * @param index Image index to get the number plates for
	 * @param discard Image discard hint. Used to translate relative locations to the appropriate
	 *            image coordinates.
	 * @param fit Image fit hint (true if the image is scaled to fit the complete viewport). Used
	 *            to translate relative locations to the appropriate image coordinates.
	 * @param cx Center X coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param cy Center Y coordinate of the image scroll position in the viewport. Used to change
	 *            the translation between relative locations and view locations.
	 * @param imageWidth Width of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param imageHeight Height of the Image in pixels. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportLeft Left coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportTop Top coordinate of the viewport. Used to change the translation between
	 *            relative locations and view locations.
	 * @param viewportWidth Width of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * @param viewportHeight Height of the viewport. Used to change the translation between relative
	 *            locations and view locations.
	 * 
	 * @return Array of locations and the confidence scores of returned number plates
	 */
	public OVANPRPlate[] getANPRPlates(int index, int discard, boolean fit, double cx, double cy, int imageWidth,
			int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
		int rcount = getANPRPlateCount(index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop,
				viewportWidth, viewportHeight);
		// A count of zero yields an empty array, so paint's loop needs no null check.
		OVANPRPlate[] result = new OVANPRPlate[rcount];
		for (int i = 0; i < rcount; i++) {
			result[i] = getANPRPlate(index, i, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop,
					viewportWidth, viewportHeight);
		}
		return result;
	}

	@Override
	public void paint(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth,
			int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight, double pixelScale) {
		OfflineViewerInterface vviewer = getViewer();
		if (vviewer == null) {
			return;
		}
		// The cast assumes the viewer always passes a Graphics2D; any other Graphics throws
		// ClassCastException.
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Collect all squares
		Rectangle roiRect = getANPRROI(index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop,
				viewportWidth, viewportHeight);
		Rectangle[] regionRects = getANPRRegions(index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft,
				viewportTop, viewportWidth, viewportHeight);
		OVANPRPlate[] plateRects = getANPRPlates(index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft,
				viewportTop, viewportWidth, viewportHeight);
		// Paint all collected squares
		int strokeWidth = 2;
		// The 2-pixel line is scaled to the display, so at a pixelScale of 1.5 the stroke is 3
		// pixels.
		int strokeWidth2 = (int) Math.round(strokeWidth * pixelScale);
		// Empty rectangles mark both unset entries and debug mode being off, so they are never
		// drawn.
		if (!roiRect.isEmpty()) {
			// The previous stroke is put back after each shape so other painters sharing this
			// Graphics keep their settings.
			Stroke oldStroke = g2d.getStroke();
			g2d.setStroke(new BasicStroke(strokeWidth2));
			g2d.setColor(Color.red);
			g2d.drawRect(roiRect.x, roiRect.y, roiRect.width, roiRect.height);
			g2d.setStroke(oldStroke);
		}
		for (int j = 0; j < regionRects.length; j++) {
			Rectangle regionRect = regionRects[j];
			if (!regionRect.isEmpty()) {
				Stroke oldStroke = g2d.getStroke();
				g2d.setStroke(new BasicStroke(strokeWidth2));
				// Each region gets a different shade of blue by its position among all regions.
				g2d.setColor(OVHelper.adjustBrightness(Color.BLUE, j, regionRects.length, false));
				g2d.drawRect(regionRect.x, regionRect.y, regionRect.width, regionRect.height);
				g2d.setStroke(oldStroke);
			}
		}
		for (OVANPRPlate plateRect1 : plateRects) {
			Rectangle plateRect = plateRect1.getArea();
			// Confidence is rounded to an int and shaded against CONF_MAX, so a value of 500 sits
			// halfway along the green scale.
			int plateConf = (int) Math.round(plateRect1.getConfidence());
			if (!plateRect.isEmpty()) {
				Stroke oldStroke = g2d.getStroke();
				g2d.setStroke(new BasicStroke(strokeWidth2));
				g2d.setColor(OVHelper.adjustBrightness(Color.GREEN, plateConf, CONF_MAX, true));
				g2d.drawRect(plateRect.x, plateRect.y, plateRect.width, plateRect.height);
				g2d.setStroke(oldStroke);
			}
		}
	}

	@Override
	public void propertyUpdated(String property) {
		// Switching anprdebug rereads the XML and repaints so the ROI and regions show or hide at
		// once.
		if (property.equalsIgnoreCase("anprdebug")) {
			xmlUpdated();
			doRepaint();
		}
	}

	/**
	 * Shortcut to repaint the image if viewer not null
	 */
	private void doRepaint() {
		OfflineViewerInterface vviewer = getViewer();
		if (vviewer != null) {
			vviewer.repaint();
		}
	}

	@Override
	public void xmlUpdated() {
		OfflineViewerInterface vviewer = getViewer();
		GSMDXMLReader xml = vviewer == null ? null : vviewer.getXMLReader();
		// Without a viewer or loaded XML all stored shapes are dropped, so nothing stale is
		// painted.
		if ((vviewer == null) || (xml == null)) {
			clear();
		} else {
			String[] imageInfoPaths = new String[10];
			// If the first image info sits under a Page element, every image is read from its own
			// Page; otherwise the ImageInfo elements are read directly under the root.
			if (xml.getXMLElement("/DALLETIA/Page/ImageInfo", true) == null) {
				for (int i = 0; i < 10; i++) {
					// XPath positions start at 1, so slot 0 reads ImageInfo[1].
					imageInfoPaths[i] = "/DALLETIA/ImageInfo[" + String.valueOf(i + 1) + "]";
				}
			} else {
				for (int i = 0; i < 10; i++) {
					imageInfoPaths[i] = "/DALLETIA/Page[" + String.valueOf(i + 1) + "]/ImageInfo";
				}
			}
			for (int i = 0; i < 10; i++) {
				// XPath for ROI
				String roiTopXPath = imageInfoPaths[i] + "/Aux/Anpr/Roi/Top";
				String roiLeftXPath = imageInfoPaths[i] + "/Aux/Anpr/Roi/Left";
				String roiBottomXPath = imageInfoPaths[i] + "/Aux/Anpr/Roi/Bottom";
				String roiRightXPath = imageInfoPaths[i] + "/Aux/Anpr/Roi/Right";
				// XPath for regions
				String locationXPath = imageInfoPaths[i] + "/Aux/Anpr/Areas/Location";
				// The %d is replaced below with the 1-based location number.
				String regTopXPath = imageInfoPaths[i] + "/Aux/Anpr/Areas/Location[%d]/Top";
				String regLeftXPath = imageInfoPaths[i] + "/Aux/Anpr/Areas/Location[%d]/Left";
				String regBottomXPath = imageInfoPaths[i] + "/Aux/Anpr/Areas/Location[%d]/Bottom";
				String regRightXPath = imageInfoPaths[i] + "/Aux/Anpr/Areas/Location[%d]/Right";
				// XPath for plates
				String platesXPath = imageInfoPaths[i] + "/Aux/Anpr/NumberPlates/Plate/Location";
				String plateTopXPath = imageInfoPaths[i] + "/Aux/Anpr/NumberPlates/Plate/Location[%d]/Top";
				String plateLeftXPath = imageInfoPaths[i] + "/Aux/Anpr/NumberPlates/Plate/Location[%d]/Left";
				String plateBottomXPath = imageInfoPaths[i] + "/Aux/Anpr/NumberPlates/Plate/Location[%d]/Bottom";
				String plateRightXPath = imageInfoPaths[i] + "/Aux/Anpr/NumberPlates/Plate/Location[%d]/Right";
				// This path has no position, so every plate of an image reads the same confidence
				// element.
				String plateConfXPath = imageInfoPaths[i] + "/Aux/Anpr/NumberPlates/Plate/Confidence";
				// Get RelativeImage information
				Dimension d = vviewer.getImageDimensions(i);
				// RetrieveRegionInfo
				Element roiTopItem = xml.getXMLElement(roiTopXPath, true);
				// Missing elements and text that does not parse both become 0, which later fails
				// the size check.
				Element roiLeftItem = xml.getXMLElement(roiLeftXPath, true);
				Element roiBottomItem = xml.getXMLElement(roiBottomXPath, true);
				Element roiRightItem = xml.getXMLElement(roiRightXPath, true);
				// Retrieve ROI rect
				int roiTop = roiTopItem == null ? 0 : JGSMDHString.toInteger(roiTopItem.getText(), 0);
				int roiLeft = roiLeftItem == null ? 0 : JGSMDHString.toInteger(roiLeftItem.getText(), 0);
				int roiRight = roiRightItem == null ? 0 : JGSMDHString.toInteger(roiRightItem.getText(), 0);
				int roiBottom = roiBottomItem == null ? 0 : JGSMDHString.toInteger(roiBottomItem.getText(), 0);
				// Only a rectangle with positive width and height is kept; anything else is stored
				// as all zeros and ends up empty on screen.
				if (((roiRight - roiLeft) > 0) && ((roiBottom - roiTop) > 0)) {
					// Pixel values become fractions of the image size; on a 2000 pixel wide image
					// a left of 500 becomes 0.25. The image dimensions must be non-zero, or the
					// result is infinite or NaN.
					gANPRROILeft[i] = (1.0 / d.width) * roiLeft;
					gANPRROITop[i] = (1.0 / d.height) * roiTop;
					gANPRROIRight[i] = (1.0 / d.width) * roiRight;
					gANPRROIBottom[i] = (1.0 / d.height) * roiBottom;
				} else {
					gANPRROILeft[i] = 0;
					gANPRROITop[i] = 0;
					gANPRROIRight[i] = 0;
					gANPRROIBottom[i] = 0;
				}
				// Retrieve Regions
				ArrayList<Element> locations = xml.getXMLElements(locationXPath, true);
				// Arrays are resized to the number of Location elements found, so the counts used
				// for drawing always match the last XML read.
				int rcount = locations.size();
				gANPRRegionsLeft[i] = new double[rcount];
				gANPRRegionsTop[i] = new double[rcount];
				gANPRRegionsRight[i] = new double[rcount];
				gANPRRegionsBottom[i] = new double[rcount];
				for (int j = 0; j < rcount; j++) {
					Element regTopItem = xml.getXMLElement(String.format(regTopXPath, j + 1), true);
					Element regLeftItem = xml.getXMLElement(String.format(regLeftXPath, j + 1), true);
					Element regBottomItem = xml.getXMLElement(String.format(regBottomXPath, j + 1), true);
					Element regRightItem = xml.getXMLElement(String.format(regRightXPath, j + 1), true);
					int regTop = regTopItem == null ? 0 : JGSMDHString.toInteger(regTopItem.getText(), 0);
					int regLeft = regLeftItem == null ? 0 : JGSMDHString.toInteger(regLeftItem.getText(), 0);
					int regRight = regRightItem == null ? 0 : JGSMDHString.toInteger(regRightItem.getText(), 0);
					int regBottom = regBottomItem == null ? 0 : JGSMDHString.toInteger(regBottomItem.getText(), 0);
					if (((regRight - regLeft) > 0) && ((regBottom - regTop) > 0)) {
						gANPRRegionsLeft[i][j] = (1.0 / d.width) * regLeft;
						gANPRRegionsTop[i][j] = (1.0 / d.height) * regTop;
						gANPRRegionsRight[i][j] = (1.0 / d.width) * regRight;
						gANPRRegionsBottom[i][j] = (1.0 / d.height) * regBottom;
					} else {
						gANPRRegionsLeft[i][j] = 0;
						gANPRRegionsTop[i][j] = 0;
						gANPRRegionsRight[i][j] = 0;
						gANPRRegionsBottom[i][j] = 0;
					}
				}
				// Retrieve Plates
				ArrayList<Element> plates = xml.getXMLElements(platesXPath, true);
				int pcount = plates.size();
				// All five plate arrays get the same length, which the getters rely on when they
				// index them with one clamped index.
				gANPRPlatesLeft[i] = new double[pcount];
				gANPRPlatesTop[i] = new double[pcount];
				gANPRPlatesRight[i] = new double[pcount];
				gANPRPlatesBottom[i] = new double[pcount];
				gANPRPlatesConfidence[i] = new double[pcount];
				for (int j = 0; j < pcount; j++) {
					Element regTopItem = xml.getXMLElement(String.format(plateTopXPath, j + 1), true);
					Element regLeftItem = xml.getXMLElement(String.format(plateLeftXPath, j + 1), true);
					Element regBottomItem = xml.getXMLElement(String.format(plateBottomXPath, j + 1), true);
					Element regRightItem = xml.getXMLElement(String.format(plateRightXPath, j + 1), true);
					Element regConfItem = xml.getXMLElement(plateConfXPath, true);
					int regTop = regTopItem == null ? 0 : JGSMDHString.toInteger(regTopItem.getText(), 0);
					int regLeft = regLeftItem == null ? 0 : JGSMDHString.toInteger(regLeftItem.getText(), 0);
					int regRight = regRightItem == null ? 0 : JGSMDHString.toInteger(regRightItem.getText(), 0);
					int regBottom = regBottomItem == null ? 0 : JGSMDHString.toInteger(regBottomItem.getText(), 0);
					int regConf = regConfItem == null ? 0 : JGSMDHString.toInteger(regConfItem.getText(), 0);
					if (((regRight - regLeft) > 0) && ((regBottom - regTop) > 0)) {
						gANPRPlatesLeft[i][j] = (1.0 / d.width) * regLeft;
						gANPRPlatesTop[i][j] = (1.0 / d.height) * regTop;
						gANPRPlatesRight[i][j] = (1.0 / d.width) * regRight;
						gANPRPlatesBottom[i][j] = (1.0 / d.height) * regBottom;
					} else {
						gANPRPlatesLeft[i][j] = 0;
						gANPRPlatesTop[i][j] = 0;
						gANPRPlatesRight[i][j] = 0;
						gANPRPlatesBottom[i][j] = 0;
					}
					// The confidence is stored even when the box is invalid, but such a plate is
					// never drawn.
					gANPRPlatesConfidence[i][j] = regConf;
				}
			}
			// Repainting only follows a successful read; the clear path does not repaint.
			doRepaint();
		}
	}

	@Override
	public boolean hasOverlay(int index) {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public void clear() {
		// Fresh arrays replace the old ones, so ROI values reset to zero and region and plate
		// slots become null, which the count methods read as zero.
		gANPRROILeft = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		gANPRROITop = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		gANPRROIRight = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		gANPRROIBottom = new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		gANPRRegionsLeft = new double[10][];
		gANPRRegionsTop = new double[10][];
		gANPRRegionsRight = new double[10][];
		gANPRRegionsBottom = new double[10][];
		gANPRPlatesLeft = new double[10][];
		gANPRPlatesTop = new double[10][];
		gANPRPlatesRight = new double[10][];
		gANPRPlatesBottom = new double[10][];
		gANPRPlatesConfidence = new double[10][];
	}

	@Override
	public void languageChanged() {
		updateTexts();
	}

	public void updateTexts() {
		getViewer();
	}

	@Override
	public void setXML(Document xmlDoc) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int[] getVersion() {
		return gVersion;
	}

	@Override
	public GSMDTextInfo getDescription(int type) {
		// Bit 8 selects the overlay description and matches the type that getType reports.
		if ((type & 8) == 8)
			return gTextOverlayDescription;
		else
			return gTextDescription;
	}

	@Override
	public String getName() {
		return "ANPR";
	}

	@Override
	public int getType() {
		return 8;
	}

	@Override
	public int getPaintableArea() {
		return AREA_IMAGE;
	}

	@Override
	public void setPolygon(HashMap<String, Point> gPolygon) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setPolygonList(ArrayList<HashMap<String, Point>> gPolygonList) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setCustomLinewidth(int linewidth) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
