package nl.dalletia.haarlemtools.offlineviewerplugin.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXML;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.offlineviewerplugin.data.OVCameraInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.data.OVPoint3D;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Static helpers shared by the overlays: the mapping between image and viewport, units, the
 * 3-D camera projection and colours.
 */
public class OVHelper {
	/**
	 * Where the camera settings stand in the file's XML.
	 */
	private static final String CONFIGURATION = "/DALLETIA/SystemInfo/Configuration/";

	/**
	 * Maps a rectangle given as fractions of the image onto viewport pixels. In fit mode the image
	 * is scaled to fit the viewport and centred, so a 4000x3000 image in an 800x800 viewport scales
	 * by 0.2 and is offset 100 vertically. Otherwise cx,cy is the view centre as a fraction of the
	 * image and each viewport pixel covers 2^discard image pixels. Left/top are floored and
	 * right/bottom ceiled so the rectangle never shrinks.
	 */
	public static Rectangle getRectOnImage(double left, double top, double right, double bottom, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
	{
		if (fit)
		{
			double imageScaleX = (double) viewportWidth / (double) imageWidth;
			double imageScaleY = (double) viewportHeight / (double) imageHeight;
			// The smaller scale keeps the whole image in view; the other axis gets the spare room,
			// split evenly as margin on both sides.
			double imageScale = Math.min(imageScaleX, imageScaleY);
			double scaledImageWidth = imageWidth * imageScale;
			double scaledImageHeight = imageHeight * imageScale;
			double imageOffsetX = (viewportWidth - scaledImageWidth) / 2.0;
			double imageOffsetY = (viewportHeight - scaledImageHeight) / 2.0;

			int markLeft = (int) Math.floor((double) scaledImageWidth * left + imageOffsetX) + viewportLeft;
			int markTop = (int) Math.floor((double) scaledImageHeight * top + imageOffsetY) + viewportTop;
			int markRight = (int) Math.ceil((double) scaledImageWidth * right + imageOffsetX) + viewportLeft;
			int markBottom = (int) Math.ceil((double) scaledImageHeight * bottom + imageOffsetY) + viewportTop;

			return new Rectangle(markLeft, markTop, markRight - markLeft, markBottom - markTop);
		} else
		{
			double abscx = cx * imageWidth;
			double abscy = cy * imageHeight;
			// The span of image pixels the viewport shows: with discard 2, an 800-pixel viewport
			// covers 800 * 4 = 3200 image pixels.
			double viewWidth = viewportWidth * JGSMDHMath.pow(2, discard);
			double viewHeight = viewportHeight * JGSMDHMath.pow(2, discard);
			// The image coordinate at the viewport's edge; it is negative when the view centre
			// lies near the image's left or top border.
			double viewLeft = abscx - viewWidth / 2.0;
			double viewTop = abscy - viewHeight / 2.0;
			double mLeft = (left * imageWidth) - viewLeft;
			double mTop = (top * imageHeight) - viewTop;
			double mRight = (right * imageWidth) - viewLeft;
			double mBottom = (bottom * imageHeight) - viewTop;

			// Width and height are ceiled from the scaled difference rather than from ceiled right
			// minus floored left. With discard 1, a left of 10.5 and a right of 13 give x 10 and
			// width ceil(2.5 / 2) = 2.
			return new Rectangle((int) Math.floor(mLeft / JGSMDHMath.pow(2, discard)), (int) Math.floor(mTop / JGSMDHMath.pow(2, discard)), (int) Math.ceil((mRight / JGSMDHMath.pow(2, discard)) - (mLeft / JGSMDHMath.pow(2, discard))), (int) Math.ceil((mBottom / JGSMDHMath.pow(2, discard)) - (mTop / JGSMDHMath.pow(2, discard))));
		}
	}

	/**
	 * The top-left corner of getRectOnImage() for a point given as fractions of the image.
	 */
	public static Point getPointOnImage(double x, double y, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
	{
		// With left equal to right the rectangle has no size; only its location is used, and both
		// coordinates of that location are floored.
		return getRectOnImage(x, y, x, y, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight).getLocation();
	}

	private static Line2D createLineInRect(int x1, int y1, int x2, int y2, int vx1, int vy1, int vx2, int vy2)
	{
		Line2D line = new Line2D.Double(x1, y1, x2, y2);
		return line;
	}

	/**
	 * Same mapping as getRectOnImage(), except that x and y are image pixels, not fractions: lines
	 * arrive in full-resolution pixels, which fit mode scales by imageScale and zoomed mode offsets.
	 */
	public static Line2D getLineOnImage(double x1, double y1, double x2, double y2, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
	{
		if (fit)
		{
			double imageScaleX = viewportWidth / (double) imageWidth;
			double imageScaleY = viewportHeight / (double) imageHeight;
			double imageScale = Math.min(imageScaleX, imageScaleY);
			double scaledImageWidth = imageWidth * imageScale;
			double scaledImageHeight = imageHeight * imageScale;
			double imageOffsetX = (viewportWidth - scaledImageWidth) / 2.0;
			double imageOffsetY = (viewportHeight - scaledImageHeight) / 2.0;

			int markX1 = (int) Math.floor(imageScale * x1 + imageOffsetX) + viewportLeft;
			int markY1 = (int) Math.floor(imageScale * y1 + imageOffsetY) + viewportTop;
			// The first end is always floored and the second always ceiled, whatever the direction
			// of the line.
			int markX2 = (int) Math.ceil(imageScale * x2 + imageOffsetX) + viewportLeft;
			int markY2 = (int) Math.ceil(imageScale * y2 + imageOffsetY) + viewportTop;

			return createLineInRect(markX1, markY1, markX2, markY2, viewportLeft, viewportTop, viewportWidth, viewportHeight);
		} else
		{
			double abscx = cx * imageWidth;
			double abscy = cy * imageHeight;
			double viewWidth = viewportWidth * JGSMDHMath.pow(2, discard);
			double viewHeight = viewportHeight * JGSMDHMath.pow(2, discard);
			double viewLeft = abscx - (viewWidth / 2.0);
			double viewTop = abscy - (viewHeight / 2.0);
			double mX1 = x1 - viewLeft;
			double mY1 = y1 - viewTop;
			double mX2 = x2 - viewLeft;
			double mY2 = y2 - viewTop;

			// Here x and y are image pixels, so they are offset directly, without scaling by
			// imageWidth or imageHeight.
			return createLineInRect((int) Math.floor(mX1 / JGSMDHMath.pow(2, discard)), (int) Math.floor(mY1 / JGSMDHMath.pow(2, discard)), (int) Math.ceil(mX2 / JGSMDHMath.pow(2, discard)), (int) Math.ceil(mY2 / JGSMDHMath.pow(2, discard)), viewportLeft, viewportTop, viewportWidth, viewportHeight);
		}
	}

	/**
	 * Draws the line, if there is one.
	 */
	public static void drawLine(Graphics2D g2d, Line2D line)
	{
		if (line != null)
			g2d.draw(line);
	}

	/**
	 * Clips g2d to the union of the areas asked (OfflineViewerOverlayPlugin.AREA_IMAGE, AREA_DATABAR
	 * and AREA_VIEWER): the image without its databar, the databar (at the bottom for a positive
	 * height, at the top for a negative one, in full-resolution pixels) and the whole viewport.
	 */
	public static void clipArea(Graphics2D g2d, int area, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int databarHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
	{
		// The databar's share of the image height, at most 1, and 0 for an image with no height: a
		// 150-pixel bar on a 3000-pixel image gives 0.05.
		double databar = imageHeight <= 0 ? 0.0 : Math.min(1.0, Math.abs(databarHeight) / (double) imageHeight);
		// A negative databarHeight puts the bar at the top, so the image part starts below it; a
		// positive one ends the image part above the bar.
		double imageTop = databarHeight < 0 ? databar : 0.0;
		double imageBottom = databarHeight > 0 ? 1.0 - databar : 1.0;
		Area clip = new Area();
		if ((area & OfflineViewerOverlayPlugin.AREA_IMAGE) != 0)
			clip.add(new Area(getRectOnImage(0.0, imageTop, 1.0, imageBottom, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight)));
		// A zero databarHeight adds no databar rectangle, even when AREA_DATABAR is asked for.
		if ((area & OfflineViewerOverlayPlugin.AREA_DATABAR) != 0 && databarHeight != 0)
			clip.add(new Area(getRectOnImage(0.0, databarHeight < 0 ? 0.0 : imageBottom, 1.0, databarHeight < 0 ? imageTop : 1.0, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight)));
		if ((area & OfflineViewerOverlayPlugin.AREA_VIEWER) != 0)
			clip.add(new Area(new Rectangle(viewportLeft, viewportTop, viewportWidth, viewportHeight)));
		// setClip replaces any clip set before. With none of the three flags the area is empty,
		// and nothing drawn afterwards shows.
		g2d.setClip(clip);
	}

	/**
	 * The stroke scale of a drawing of this size, so that lines keep the proportion they have in
	 * a screen viewport of about 1000 pixels; never below 1.
	 */
	public static double calcPixelScale(int viewportWidth, int viewportHeight)
	{
		// A 4000x3000 drawing gives 4.0; any viewport of at most 1000 pixels on both sides gives
		// 1.
		return Math.max(1.0, Math.max(viewportWidth, viewportHeight) / 1000.0);
	}

	/**
	 * The size of the image the camera recorded: the camera's image size when cameraInfo is an
	 * OVCameraInfo, else the image's own size.
	 */
	public static Dimension getHighResImageDimensions(int index, int imageWidth, int imageHeight, Object cameraInfo)
	{
		// The camera's sizes are rounded to whole pixels.
		if (cameraInfo instanceof OVCameraInfo)
			return new Dimension((int) Math.round(((OVCameraInfo) cameraInfo).getImageWidth()), (int) Math.round(((OVCameraInfo) cameraInfo).getImageHeight()));
		return new Dimension(imageWidth, imageHeight);
	}

	/**
	 * The discard level relative to the camera's image: the viewer's discard plus the halvings
	 * between the camera's image width and the image's, e.g. 1 for a 5120 wide camera image shown
	 * from a 2560 wide image.
	 */
	public static int getTotalDiscard(int discard, int imageWidth, int imageHeight, Object cameraInfo)
	{
		Dimension highRes = getHighResImageDimensions(0, imageWidth, imageHeight, cameraInfo);
		// Without a positive width on both sides there is no ratio, so the viewer's discard stands
		// unchanged.
		if (imageWidth <= 0 || highRes.width <= 0)
			return discard;
		// Rounding the base-2 log snaps ratios that are not powers of two: 5120 over 2000 is about
		// 1.36 halvings and counts as 1.
		return discard + (int) Math.round(Math.log(highRes.width / (double) imageWidth) / Math.log(2.0));
	}

	/**
	 * The element's value in metres, read in its Unit attribute (mm, cm, dm, m or km) or else in
	 * metres; 0 for no element.
	 */
	public static double getValueInMeters(Element element)
	{
		return getValueInMeters(element, "m");
	}

	/**
	 * The element's value in metres, read in its Unit attribute or else in defaultUnit; 0 for no
	 * element.
	 */
	public static double getValueInMeters(Element element, String defaultUnit)
	{
		if (element == null)
			return 0.0;
		// Text that does not read as a number counts as 0.
		double value = JGSMDHString.toDouble(element.getTextTrim(), 0.0);
		String unit = element.getAttributeValue("Unit");
		// The unit is matched without regard to case or surrounding spaces; an unknown unit leaves
		// the value as it is, that is, as metres.
		unit = (unit == null ? defaultUnit : unit).trim().toLowerCase();
		// For example, 1500 with Unit mm gives 1.5, and 2 with Unit km gives 2000.
		return unit.equals("mm") ? value / 1000.0 : unit.equals("cm") ? value / 100.0 : unit.equals("dm") ? value / 10.0 : unit.equals("km") ? value * 1000.0 : value;
	}

	/**
	 * Projects road points (X along the road, Y sideways, Z up, in metres) into the camera's
	 * image pixels; points behind the camera are dropped, so fewer points may come back.
	 */
	public static Point2D[] transform3Dto2D(OVPoint3D[] points, Object cameraInfo)
	{
		List<Point2D> result = new ArrayList<Point2D>();
		// Without an OVCameraInfo no point can be projected, so an empty array comes back.
		if (cameraInfo instanceof OVCameraInfo) {
			double[] matrix = ((OVCameraInfo) cameraInfo).getCameraMatrix();
			for (OVPoint3D point : points) {
				double[] screen = new double[3];
				// The fourth coordinate of 1 makes the point homogeneous, so the translation in
				// the camera matrix applies to it.
				GSMDHMath.GetScreenPoint(matrix, new double[] {point.getX(), point.getY(), point.getZ(), 1.0}, screen);
				// Points with a third screen coordinate of zero or less are dropped, as are points
				// whose x or y came out as NaN.
				if (screen[2] > 0 && !Double.isNaN(screen[0]) && !Double.isNaN(screen[1]))
					result.add(new Point2D.Double(screen[0], screen[1]));
			}
		}
		// Points keep their input order, but once any are dropped the indices no longer match
		// those of points.
		return result.toArray(new Point2D[result.size()]);
	}

	/**
	 * The point moved by x, y and z.
	 */
	public static OVPoint3D translate3D(OVPoint3D point, double x, double y, double z)
	{
		return new OVPoint3D(point.getX() + x, point.getY() + y, point.getZ() + z);
	}

	/**
	 * The point multiplied by a 3x3 rotation matrix of GSMDHMath.
	 */
	private static OVPoint3D rotate(OVPoint3D point, double[] rotation)
	{
		double[] result = new double[3];
		// This is a 3x3 by 3x1 product, so the result is the rotated point as a column.
		GSMDHMath.MdotM(result, rotation, point.asArray(), 3, 3, 1);
		return new OVPoint3D(result[0], result[1], result[2]);
	}

	/**
	 * Turns the point about the Z axis, as the camera matrix turns for yaw.
	 */
	public static OVPoint3D rotateXYAxisYaw(OVPoint3D point, double degrees)
	{
		double[] rotation = new double[9];
		// The rotation builders take radians; callers pass degrees.
		GSMDHMath.MakeRotZMatrix(rotation, JGSMDHMath.angleToRadians(degrees));
		return rotate(point, rotation);
	}

	/**
	 * Turns the point about the Y axis, as the camera matrix turns for pitch.
	 */
	public static OVPoint3D rotateXZAxisPitch(OVPoint3D point, double degrees)
	{
		double[] rotation = new double[9];
		GSMDHMath.MakeRotYMatrix(rotation, JGSMDHMath.angleToRadians(degrees));
		return rotate(point, rotation);
	}

	/**
	 * Turns the point about the X axis, as the camera matrix turns for roll.
	 */
	public static OVPoint3D rotateYZAxisRoll(OVPoint3D point, double degrees)
	{
		double[] rotation = new double[9];
		GSMDHMath.MakeRotXMatrix(rotation, JGSMDHMath.angleToRadians(degrees));
		return rotate(point, rotation);
	}

	/**
	 * The camera and radar of the file's XML, read through xml; see the method below.
	 */
	public static OVCameraInfo createCameraInfo(GSMDXMLReader xml, Dimension fullImageDims, int fullImageDatabarHeight)
	{
		return createCameraInfo(xml, null, fullImageDims, fullImageDatabarHeight);
	}

	/**
	 * The camera and radar of the file's XML (read through xml, or else from document), under
	 * /DALLETIA/SystemInfo/Configuration/Camera and /Radar: FocalLength (mm unless a Unit is
	 * given), OffsetX/Y/Z (m), Yaw, Pitch and Roll (degrees), and for the radar also
	 * YawApproaching and YawReceding. The image size is the full image without its databar;
	 * values the XML does not hold keep OVCameraInfo's defaults.
	 */
	public static OVCameraInfo createCameraInfo(GSMDXMLReader xml, Document document, Dimension fullImageDims, int fullImageDatabarHeight)
	{
		OVCameraInfo info = new OVCameraInfo();
		// The image size goes first: only the camera setters rebuild the matrix from it.
		if (fullImageDims != null) {
			info.setImageWidth(fullImageDims.width);
			// The databar is taken off whether it sits at the top or the bottom: a 3000-pixel-high
			// image with a 150-pixel bar leaves 2850 for the camera.
			info.setImageHeight(fullImageDims.height - Math.abs(fullImageDatabarHeight));
		}
		Element e;
		// Only the focal length defaults to millimetres; the offsets default to metres. Every
		// value is stored in metres.
		if ((e = find(xml, document, "Camera/FocalLength")) != null) info.setCameraFocalLength(getValueInMeters(e, "mm"));
		if ((e = find(xml, document, "Camera/OffsetX")) != null) info.setCameraOffsetX(getValueInMeters(e));
		if ((e = find(xml, document, "Camera/OffsetY")) != null) info.setCameraOffsetY(getValueInMeters(e));
		if ((e = find(xml, document, "Camera/OffsetZ")) != null) info.setCameraOffsetZ(getValueInMeters(e));
		// Angles are read as plain numbers. Text that is not a number keeps the current value,
		// whereas an offset that is not a number becomes 0.
		if ((e = find(xml, document, "Camera/Yaw")) != null) info.setCameraYaw(JGSMDHString.toDouble(e.getTextTrim(), info.getCameraYaw()));
		if ((e = find(xml, document, "Camera/Pitch")) != null) info.setCameraPitch(JGSMDHString.toDouble(e.getTextTrim(), info.getCameraPitch()));
		if ((e = find(xml, document, "Camera/Roll")) != null) info.setCameraRoll(JGSMDHString.toDouble(e.getTextTrim(), info.getCameraRoll()));
		if ((e = find(xml, document, "Radar/OffsetX")) != null) info.setRadarOffsetX(getValueInMeters(e));
		if ((e = find(xml, document, "Radar/OffsetY")) != null) info.setRadarOffsetY(getValueInMeters(e));
		if ((e = find(xml, document, "Radar/OffsetZ")) != null) info.setRadarOffsetZ(getValueInMeters(e));
		if ((e = find(xml, document, "Radar/YawApproaching")) != null) info.setRadarYawApproaching(JGSMDHString.toDouble(e.getTextTrim(), info.getRadarYawApproaching()));
		if ((e = find(xml, document, "Radar/YawReceding")) != null) info.setRadarYawReceding(JGSMDHString.toDouble(e.getTextTrim(), info.getRadarYawReceding()));
		if ((e = find(xml, document, "Radar/Pitch")) != null) info.setRadarPitch(JGSMDHString.toDouble(e.getTextTrim(), info.getRadarPitch()));
		if ((e = find(xml, document, "Radar/Roll")) != null) info.setRadarRoll(JGSMDHString.toDouble(e.getTextTrim(), info.getRadarRoll()));
		return info;
	}

	/**
	 * The first element at the path under the configuration, or null.
	 */
	private static Element find(GSMDXMLReader xml, Document document, String path)
	{
		// When xml is given, document is never consulted.
		if (xml != null)
			return xml.getXMLElement(CONFIGURATION + path, true);
		// With neither xml nor document every lookup gives null, so every setting keeps its
		// default.
		List<Element> elements = document == null ? null : new GSMDXML().getXMLElements(document, CONFIGURATION + path);
		return elements == null || elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * The colour at a brightness between half and full: value 0 of max gives the full colour, and
	 * higher values darker ones, or with brighter set, value max the full colour and lower values
	 * darker ones.
	 */
	public static Color adjustBrightness(Color color, int value, int max, boolean brighter)
	{
		// value is clamped to the range 0 to max; a max of 0 or less counts as part 0.
		double part = max <= 0 ? 0.0 : Math.max(0.0, Math.min(1.0, value / (double) max));
		// Value 50 of 100 gives a factor of 0.75 either way; value 100 gives 0.5, or 1.0 with
		// brighter set.
		double factor = brighter ? 0.5 + 0.5 * part : 1.0 - 0.5 * part;
		// The factor stays between 0.5 and 1, so the channels remain in range; alpha is kept as it
		// is.
		return new Color((int) Math.round(color.getRed() * factor), (int) Math.round(color.getGreen() * factor), (int) Math.round(color.getBlue() * factor), color.getAlpha());
	}
}
