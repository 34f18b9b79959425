/*
 * Draws lane boundaries over the viewer image and, in debug mode, a vehicle track, a reference
 * axis and a lens opening. xmlUpdated rebuilds the camera info from the viewer's XML and then
 * calls update. update builds every line set as 3D points, passes them through
 * OVHelper.transform3Dto2D with that camera info and stores the resulting 2D lines in fields. Each
 * paint maps those stored lines to the viewport with OVHelper.getLineOnImage and draws them. paint
 * only reads the fields, so it shows whatever the last update produced.
 */
package nl.dalletia.haarlemtools.plugins.overlays.lanes.overlay;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHMath;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVHelper;
import nl.dalletia.haarlemtools.offlineviewerplugin.data.OVCameraInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.data.OVPoint3D;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.plugins.overlays.lanes.common.LanesPlugin;

import org.jdom.Document;
import org.jdom.Element;

public class Lanes extends LanesPlugin
{
	private final int[] gVersion = {1, 0, 1, 0};
	/**
	 * Set by xmlUpdated from OVHelper.createCameraInfo. It is held as Object and is only read as
	 * OVCameraInfo after an instanceof check in update.
	 */
	private Object gCameraInfo = null;
	/**
	 * One inner array per lane, holding its left boundary plus, for the last lane only, a right
	 * boundary. Entries are null where the transform gave fewer than two points.
	 */
	private Line2D[][] gLaneLines = new Line2D[0][];
	/**
	 * Replaced as a whole by update, never edited in place.
	 */
	private Line2D[] gVehiclePath = new Line2D[0];
	/**
	 * Null when the transform returned fewer than two points.
	 */
	private Line2D gXAxis = new Line2D.Double();
	private Line2D[] gLensOpening = new Line2D[0];

	public Lanes()
	{
	}

	/**
	 * Debug lines appear only when the viewer property overlaydebug equals yes in any letter case.
	 * The default value and a missing viewer both give false.
	 */
	private boolean overlayDebugOn()
	{
		OfflineViewerInterface vviewer = getViewer();
		if (vviewer == null)
			return false;

		String ods = vviewer.getProperty("overlaydebug", "no");
		return (ods.equalsIgnoreCase("yes"));
	}

	@Override
	public void paint(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight, double pixelScale)
	{
		OfflineViewerInterface vviewer = getViewer();
		if (vviewer == null)
		{
			System.out.println("Viewer == null !!");
			return;
		}

		// All four line sets are remapped on every paint, so a change of pan, fit or discard needs
		// no new call to update.
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		Line2D[][] lanes = getLaneBoundaries(discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
		Line2D[] vehiclePath = getVehiclePath(discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
		Line2D axis = getXAxis(discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
		Line2D[] lensOpening = getLensOpening(discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);

		// The stroke width follows the pixel scale, rounded: 1.4 gives 1 and 2.5 gives 3. A scale
		// below 0.5 gives 0, which BasicStroke draws as the thinnest possible line.
		int strokeWidth2 = (int)Math.round(1.0*pixelScale);
		Stroke oldStroke = g2d.getStroke();
		g2d.setStroke(new BasicStroke(strokeWidth2));

		g2d.setColor(OVColors.clAmbreroPink);
		for (Line2D[] lane : lanes)
			for (Line2D line : lane)
				OVHelper.drawLine(g2d, line);

		g2d.setColor(Color.RED);
		for (Line2D vehicleLine : vehiclePath)
			OVHelper.drawLine(g2d, vehicleLine);

		g2d.setColor(Color.ORANGE);
		OVHelper.drawLine(g2d, axis);

		// The lens lines are drawn in the same orange as the axis.
		for (Line2D lensLine : lensOpening)
			OVHelper.drawLine(g2d, lensLine);

		// Restores the caller's stroke so later painters are unaffected; the color is left
		// changed.
		g2d.setStroke(oldStroke);
	}

	/**
	 * Maps the stored lane lines into viewport coordinates. The lane and line layout stays the
	 * same, and null lines stay null.
	 */
	private Line2D[][] getLaneBoundaries(int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
	{
		int totalDiscard = OVHelper.getTotalDiscard(discard, imageWidth, imageHeight, gCameraInfo);
		Dimension highResImageDimensions = OVHelper.getHighResImageDimensions(0, imageWidth, imageHeight, gCameraInfo);
		// Image height scaled to the high-res width. For example, imageWidth 1280, imageHeight 960
		// and a high-res width of 5120 give 3840.
		int highResImageTotalHeight = (int)Math.round((highResImageDimensions.width / (double)imageWidth) * imageHeight);

		// Ratio of the high-res height to that scaled height, applied to Y only before mapping.
		// With a high-res height of 3600 and the 3840 above, it is 0.9375.
		double yMult = 1.0 / highResImageTotalHeight * highResImageDimensions.height;

		// The field is read once, and the loop works on that same array throughout.
		Line2D[][] lanes = gLaneLines;
		Line2D[][] result = new Line2D[lanes.length][];

		for (int i=0; i<lanes.length; i++)
		{
			Line2D[] lane = lanes[i];
			result[i] = new Line2D[lane.length];

			for (int j=0; j<lane.length; j++)
			{
				Line2D line = lane[j];
				result[i][j] = (line == null) ? null : OVHelper.getLineOnImage(line.getX1(), line.getY1() * yMult, line.getX2(), line.getY2() * yMult, totalDiscard, fit, cx, cy, highResImageDimensions.width, highResImageTotalHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
			}
		}
		return result;
	}

	/**
	 * Applies the same scaling and mapping as for lanes, but only in debug mode. Otherwise it
	 * returns an empty array, so paint draws nothing.
	 */
	private Line2D[] getVehiclePath(int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
	{
		if (overlayDebugOn())
		{
			int totalDiscard = OVHelper.getTotalDiscard(discard, imageWidth, imageHeight, gCameraInfo);
			Dimension highResImageDimensions = OVHelper.getHighResImageDimensions(0, imageWidth, imageHeight, gCameraInfo);
			int highResImageTotalHeight = (int)Math.round((highResImageDimensions.width / (double)imageWidth) * imageHeight);

			double yMult = 1.0 / highResImageTotalHeight * highResImageDimensions.height;

			Line2D[] path = gVehiclePath;
			Line2D[] result = new Line2D[path.length];

			for (int i=0; i<path.length; i++)
			{
				Line2D line = path[i];
				result[i] = (line == null) ? null : OVHelper.getLineOnImage(line.getX1(), line.getY1() * yMult, line.getX2(), line.getY2() * yMult, totalDiscard, fit, cx, cy, highResImageDimensions.width, highResImageTotalHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
			}
			return result;
		}
		else
			return new Line2D[0];
	}

	/**
	 * Returns null outside debug mode or when update stored no axis.
	 */
	private Line2D getXAxis(int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
	{
		if (overlayDebugOn())
		{
			int totalDiscard = OVHelper.getTotalDiscard(discard, imageWidth, imageHeight, gCameraInfo);
			Dimension highResImageDimensions = OVHelper.getHighResImageDimensions(0, imageWidth, imageHeight, gCameraInfo);
			int highResImageTotalHeight = (int)Math.round((highResImageDimensions.width / (double)imageWidth) * imageHeight);

			double yMult = 1.0 / highResImageTotalHeight * highResImageDimensions.height;

			Line2D axis = gXAxis;
			Line2D result = (axis == null) ? null : OVHelper.getLineOnImage(axis.getX1(), axis.getY1() * yMult, axis.getX2(), axis.getY2() * yMult, totalDiscard, fit, cx, cy, highResImageDimensions.width, highResImageTotalHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
			return result;
		}
		else
			return null;
	}

	/**
	 * Applies the same mapping to the lens lines; outside debug mode it returns an empty array.
	 */
	private Line2D[] getLensOpening(int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
	{
		if (overlayDebugOn())
		{
			int totalDiscard = OVHelper.getTotalDiscard(discard, imageWidth, imageHeight, gCameraInfo);
			Dimension highResImageDimensions = OVHelper.getHighResImageDimensions(0, imageWidth, imageHeight, gCameraInfo);
			int highResImageTotalHeight = (int)Math.round((highResImageDimensions.width / (double)imageWidth) * imageHeight);

			double yMult = 1.0 / highResImageTotalHeight * highResImageDimensions.height;

			Line2D[] path = gLensOpening;
			Line2D[] result = new Line2D[path.length];

			for (int i=0; i<path.length; i++)
			{
				Line2D line = path[i];
				result[i] = (line == null) ? null : OVHelper.getLineOnImage(line.getX1(), line.getY1() * yMult, line.getX2(), line.getY2() * yMult, totalDiscard, fit, cx, cy, highResImageDimensions.width, highResImageTotalHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
			}
			return result;
		}
		else
			return new Line2D[0];
	}

	/**
	 * Rebuilds every stored line set from the viewer's XML using the current gCameraInfo, so
	 * xmlUpdated must set the camera info first. Without a viewer or an XML reader, only the lane
	 * lines are cleared.
	 */
	public void update()
	{
		OfflineViewerInterface vviewer = getViewer();
		GSMDXMLReader xml = (vviewer == null) ? null : vviewer.getXMLReader();
		if ((vviewer == null) || (xml == null))
		{
			clear();
			return;
		}

		ArrayList<Element> laneElements = xml.getXMLElements("/DALLETIA/SystemInfo/Configuration/Lanes/Lane", true);
		Element dtflElement = xml.getXMLElement("/DALLETIA/SystemInfo/Configuration/RT4/Tracking/DistanceToFirstLane", true);
		double distanceToFirstLane = OVHelper.getValueInMeters(dtflElement);

		int laneCount = laneElements.size();
		Line2D[][] llresult = new Line2D[laneCount][];
		// Running lateral position. It starts at the distance to the first lane and grows by each
		// lane's width, so each lane's left line sits where the previous lane ended. For example,
		// a distance of 2 and widths of 3.5 and 3 give lines at 2, 5.5 and, for the last lane's
		// right side, 8.5.
		double offset = distanceToFirstLane;
		for (int l=0; l<laneCount; l++)
		{
			String laneNumber = laneElements.get(l).getAttributeValue("Number");

			// Neighbouring lanes share a boundary, so only the last lane adds a right line.
			int laneLineCount = ((l < laneCount-1) ? 1 : 2);
			llresult[l] = new Line2D[laneLineCount];

			OVPoint3D[] left3D = new OVPoint3D[2];
			// Boundary lines run along the first coordinate from 5 to 80 at the current lateral
			// offset.
			left3D[0] = new OVPoint3D(5, offset, 0);
			left3D[1] = new OVPoint3D(80, offset, 0);

			// The width is looked up by the lane's Number attribute. The offset is advanced after
			// the left points are built and before the right points, so the right line lands one
			// width further out.
			Element RT4LaneWidthElement = xml.getXMLElement("/DALLETIA/SystemInfo/Configuration/RT4/Tracking/Lane[@Number=\""+laneNumber+"\"]/Width", true);
			double laneWidth = OVHelper.getValueInMeters(RT4LaneWidthElement);

			offset += laneWidth;

			Point2D[] left2D = OVHelper.transform3Dto2D(left3D, gCameraInfo);
			// A null is stored when the transform returns fewer than two points, and
			// getLaneBoundaries keeps that null.
			llresult[l][0] = (left2D.length < 2) ? null : new Line2D.Double(left2D[0], left2D[1]);

			if (laneLineCount > 1)
			{
				OVPoint3D[] right3D = new OVPoint3D[2];
				right3D[0] = new OVPoint3D(5, offset, 0);
				right3D[1] = new OVPoint3D(80, offset, 0);

				Point2D[] right2D = OVHelper.transform3Dto2D(right3D, gCameraInfo);
				llresult[l][1] = (right2D.length < 2) ? null : new Line2D.Double(right2D[0], right2D[1]);
			}
		}
		gLaneLines = llresult;

		// Vehicle positions come from each EMea element's XPos and YPos, read with a cm unit
		// argument.
		ArrayList<Element> EMeas = xml.getXMLElements("/DALLETIA/Page/ImageInfo/EMea", true);
		int index = 0;
		OVPoint3D[] vehicleLocations = new OVPoint3D[EMeas.size()];
		for (Element EMea : EMeas)
		{
			// Null elements are skipped without taking a slot. So index, not the list size, counts
			// the positions, and trailing array slots may stay null.
			if (EMea == null)
				continue;

			Element XPosElement = EMea.getChild("XPos");
			Element YPosElement = EMea.getChild("YPos");

			double XPos = OVHelper.getValueInMeters(XPosElement, "cm");
			double YPos = OVHelper.getValueInMeters(YPosElement, "cm");

			vehicleLocations[index] = new OVPoint3D(XPos, YPos, 0);
			index++;
		}

		int locationCount = index;
		Line2D[] vpresult = new Line2D[locationCount];
		// Direction test on the first coordinate. It is true when there are no positions or when
		// the last position lies beyond the first.
		boolean receding = ((locationCount <= 0) || (vehicleLocations[locationCount-1].getX() - vehicleLocations[0].getX() > 0));
		for (int i=0; i<locationCount; i++)
		{
			OVPoint3D[] veh3D = new OVPoint3D[2];
			// The first segment starts at 0 when receding, or at 80 otherwise, at the first
			// position's lateral coordinate; each later segment joins two consecutive positions.
			// For example, X values of 10, 20, 30 give 0 to 10, 10 to 20 and 20 to 30. X values of
			// 30, 20, 10 give 80 to 30, 30 to 20 and 20 to 10.
			if (i == 0)
				veh3D[0] = new OVPoint3D(receding ? 0 : 80, vehicleLocations[i].getY(), 0);
			else
				veh3D[0] = new OVPoint3D(vehicleLocations[i-1].getX(), vehicleLocations[i-1].getY(), 0);

			veh3D[1] = new OVPoint3D(vehicleLocations[i].getX(), vehicleLocations[i].getY(), 0);

			Point2D[] veh2D = OVHelper.transform3Dto2D(veh3D, gCameraInfo);

			vpresult[i] = (veh2D.length < 2) ? null : new Line2D.Double(veh2D[0], veh2D[1]);
		}
		gVehiclePath = vpresult;

		OVPoint3D[] axis3D = new OVPoint3D[2];
		// The reference axis runs from the origin to 80 along the first coordinate.
		axis3D[0] = new OVPoint3D(0, 0, 0);
		axis3D[1] = new OVPoint3D(80, 0, 0);
		Point2D[] axis2D = OVHelper.transform3Dto2D(axis3D, gCameraInfo);
		gXAxis = (axis2D.length < 2) ? null : new Line2D.Double(axis2D[0], axis2D[1]);

		OVPoint3D[] lens3D = new OVPoint3D[4];
        double lensWidth, lensHeight;
		double camYaw, camPitch, camRoll;
		double camX, camY, camZ;
        // Half extents of the lens opening at distance 80, computed as the tangent of half each
        // lens angle times 80; a half angle whose tangent is 0.5 gives 40. Without an
        // OVCameraInfo, including when gCameraInfo is null, a fixed 10 by 10 opening with zero
        // offset and rotation is used.
        if (gCameraInfo != null && gCameraInfo instanceof OVCameraInfo)
		{
			OVCameraInfo info = (OVCameraInfo)gCameraInfo;
			lensWidth = Math.tan(JGSMDHMath.angleToRadians(info.getCameraLensAzi() / 2.0)) * 80;
			lensHeight = Math.tan(JGSMDHMath.angleToRadians(info.getCameraLensElev() / 2.0)) * 80;
			camYaw = info.getCameraYaw();
			camPitch = info.getCameraPitch();
			camRoll = info.getCameraRoll();
			camX = info.getCameraOffsetX();
			camY = info.getCameraOffsetY();
			camZ = info.getCameraOffsetZ();
		}
		else
		{
			lensWidth = 10;
			lensHeight = 10;
			camYaw = 0;
			camPitch = 0;
			camRoll = 0;
			camX = 0;
			camY = 0;
			camZ = 0;
		}

		// Each corner at distance 80 is shifted by the camera offset, then rotated by the negated
		// roll, pitch and yaw in that order. Reordering these steps changes the result, because
		// rotations do not commute.
		lens3D[0] = OVHelper.rotateXYAxisYaw(OVHelper.rotateXZAxisPitch(OVHelper.rotateYZAxisRoll(OVHelper.translate3D(new OVPoint3D(80, -lensWidth, -lensHeight), camX, camY, camZ), -camRoll), -camPitch), -camYaw);
		lens3D[1] = OVHelper.rotateXYAxisYaw(OVHelper.rotateXZAxisPitch(OVHelper.rotateYZAxisRoll(OVHelper.translate3D(new OVPoint3D(80,  lensWidth, -lensHeight), camX, camY, camZ), -camRoll), -camPitch), -camYaw);
		lens3D[2] = OVHelper.rotateXYAxisYaw(OVHelper.rotateXZAxisPitch(OVHelper.rotateYZAxisRoll(OVHelper.translate3D(new OVPoint3D(80,  lensWidth,  lensHeight), camX, camY, camZ), -camRoll), -camPitch), -camYaw);
		lens3D[3] = OVHelper.rotateXYAxisYaw(OVHelper.rotateXZAxisPitch(OVHelper.rotateYZAxisRoll(OVHelper.translate3D(new OVPoint3D(80, -lensWidth,  lensHeight), camX, camY, camZ), -camRoll), -camPitch), -camYaw);

		Point2D[] lens2D = OVHelper.transform3Dto2D(lens3D, gCameraInfo);
		// Builds a closed outline: each point joins the next and the last joins the first, so four
		// points give four lines. If the transform returns fewer points, the line count shrinks to
		// match; a single point gives one zero-length line.
		gLensOpening = new Line2D[lens2D.length];
		for (int i=0; i<lens2D.length-1; i++)
			gLensOpening[i] = new Line2D.Double(lens2D[i], lens2D[i+1]);
		if (lens2D.length > 0)
			gLensOpening[lens2D.length-1] = new Line2D.Double(lens2D[lens2D.length-1], lens2D[0]);
	}

	@Override
	public void propertyUpdated(String property)
	{
	}

	@Override
	public void xmlUpdated()
	{
		OfflineViewerInterface vviewer = getViewer();
		GSMDXMLReader xml = (vviewer == null) ? null : vviewer.getXMLReader();
		// Without a viewer, a 5120 by 3840 image and a databar height of zero are assumed.
		Dimension fullImageDims = (vviewer == null) ? new Dimension(5120, 3840) : vviewer.getHighResImageDimensions();
		int fullImageDBHeight = (vviewer == null) ? 0 : vviewer.getHighResDatabarHeight();
		// The camera info must be rebuilt before update, which reads it for every transform.
		gCameraInfo = OVHelper.createCameraInfo(xml, fullImageDims, fullImageDBHeight);
		update();
	}

	@Override
	public boolean hasOverlay(int index)
	{
		// The overlay is offered for every image index.
		return true;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	@Override
	public void clear()
	{
		// Only the lane lines are reset; the other stored line sets keep their last values.
		gLaneLines = new Line2D[0][];
	}

	@Override
	public void languageChanged()
	{
		updateTexts();
	}

	public void updateTexts()
	{
		getViewer();
	}

	@Override
	public int[] getVersion()
	{
		return gVersion;
	}

	@Override
	public GSMDTextInfo getDescription(int type)
	{
		// Bit 8 of the type mask selects the overlay text, matching the 8 returned by getType.
		// Both texts hold the same string.
		if ((type & 8) == 8)
			return gTextOverlayDescription;
		else
			return gTextDescription;
	}

	@Override
	public String getName()
	{
		return "Lanes";
	}

	@Override
	public int getType()
	{
		return 8;
	}

	@Override
	public int getPaintableArea()
	{
		return AREA_IMAGE;
	}

	@Override
	public void setPolygon(HashMap<String, Point> gPolygon)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setPolygonList(ArrayList<HashMap<String, Point>> gPolygonList)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setCustomLinewidth(int linewidth)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setXML(Document xmlDoc)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
