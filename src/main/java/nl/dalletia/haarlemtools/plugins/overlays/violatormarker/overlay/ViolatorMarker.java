/*
 * Draws a violator marker over the first image of a viewed record, using a rectangle read from the
 * viewer's XML document. xmlUpdated reads the Top, Left, Bottom and Right values, stores them as
 * fractions of the image size in four parallel arrays and sets the overlay flag. paint turns those
 * fractions back into a rectangle for the current view. It draws that rectangle as a plain
 * rectangle, a cross, a plus or a cross with rectangle, chosen by the viewer property
 * violatorMarkerType. propertyUpdated reruns the parse when that property changes, and clear
 * zeroes every fraction and the flag. The methods that use the viewer return early or clear state
 * when getViewer gives null.
 */
package nl.dalletia.haarlemtools.plugins.overlays.violatormarker.overlay;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.HashMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVHelper;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.plugins.overlays.violatormarker.common.ViolatorMarkerPlugin;

import org.jdom.Document;
import org.jdom.Element;

public class ViolatorMarker extends ViolatorMarkerPlugin {

    /**
     * Length of each of the four coordinate arrays. Every index passed in from outside is clamped
     * to 0..9 against this value.
     */
    private static final int IMAGE_INFO_PATH_SIZE = 10;
    private final int[] gVersion = new int[] { 1, 0, 0, 0 };
    /**
     * Left edge of the marking per image, as a fraction of image width. An index whose four values
     * are all zero counts as having no marking.
     */
    private double[] gVehicleLeft = new double[]{0,0,0,0,0,0,0,0,0,0};
    private double[] gVehicleTop = new double[]{0,0,0,0,0,0,0,0,0,0};
    private double[] gVehicleRight = new double[]{0,0,0,0,0,0,0,0,0,0};
    private double[] gVehicleBottom = new double[]{0,0,0,0,0,0,0,0,0,0};
    /**
     * Set by xmlUpdated when either marker element exists in the XML, even if its coordinates turn
     * out invalid. hasOverlay also needs a nonzero marking.
     */
    private boolean gHasOverlay = false;

    /**
     * Helper function
     *
     * Calculates a rectangle on the image that represents the relative vehicle marking
     *
     * @param index the index of the requested image
     * @param discard how many times the image has been subsampled
     * @param fit whether the image fits in the viewport, or otherwise must be translated
     * @param cx center X
     * @param cy center Y
     * @return Rectangle on the image of the relative vehicle marking
     */
    public Rectangle getVehicleMarking(int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
        // Out-of-range indexes are clamped rather than rejected, so 12 reads slot 9 and -1 reads
        // slot 0.
        index = Math.max(0, Math.min(IMAGE_INFO_PATH_SIZE - 1, index));
        // The stored fractions, together with the subsampling and viewport geometry, go to
        // OVHelper.getRectOnImage, which builds the rectangle in drawing coordinates.
        return OVHelper.getRectOnImage(gVehicleLeft[index],gVehicleTop[index],gVehicleRight[index],gVehicleBottom[index],discard,fit,cx,cy,imageWidth,imageHeight,viewportLeft,viewportTop,viewportWidth,viewportHeight);
    }

    public boolean hasVehicleMarking(int index) {
        index = Math.max(0, Math.min(IMAGE_INFO_PATH_SIZE - 1, index));
        // A slot counts as marked as soon as any one of its four fractions is nonzero. Slots reset
        // by clear or by an invalid rectangle read all zeros.
        return (gVehicleLeft[index] != 0 || gVehicleTop[index] != 0 || gVehicleRight[index] != 0 || gVehicleBottom[index] != 0);
    }

    @Override
    public boolean hasOverlay(int currImage) {
        return gHasOverlay && hasVehicleMarking(currImage);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void paint(Graphics g, int currImage, int discardImage, boolean fittedImage, double offsetX, double offsetY, int imageWidth, int imageHeight, int viewLeft, int viewTop, int viewWidth, int viewHeight, double canvasScale) {

        final OfflineViewerInterface vviewer = getViewer();
        if (vviewer == null) { return; }

        // canvas settings
        final Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // get the rectangle for the violator
        final Rectangle vmRect = getVehicleMarking(currImage, discardImage, fittedImage, offsetX, offsetY, imageWidth, imageHeight, viewLeft, viewTop, viewWidth, viewHeight);

        // Perform some checks on the property violatorMarkerType for the preferred drawing mode
        final String violatorMarkerType = vviewer.getProperty("violatorMarkerType","rectangle");
        final boolean isOverlayPlus      = violatorMarkerType.equalsIgnoreCase("plus");
        final boolean isOverlayCross     = violatorMarkerType.equalsIgnoreCase("cross");
        final boolean isOverlayCrosstangle = violatorMarkerType.equalsIgnoreCase("cross+rectangle");
        final boolean isOverlayEnabled  = !violatorMarkerType.equalsIgnoreCase("disabled");
        // The half-length of the cross arms in full-resolution pixels. Integer.parseInt throws
        // NumberFormatException if the property is not a plain integer.
        final int violatorMarkerHalf  = Integer.parseInt(vviewer.getProperty("violatorMarkerHalf", "100"));

        // Determine the length of a cross line
        final int crossSize = (int)Math.round(violatorMarkerHalf / JGSMDHMath.pow(2,discardImage));

        // Line widths follow the canvas scale, so canvasScale 1.5 gives strokes of 3 and 6 pixels.
        final int strokeWidth2 = (int)Math.round(2d*canvasScale);
        final int strokeWidth4 = (int)Math.round(4d*canvasScale);

        // Painting stops early only when all three hold together: no stored marking, type set to
        // disabled, and an empty rectangle.
        if (!hasVehicleMarking(currImage) && !isOverlayEnabled && vmRect.isEmpty()) {
            return;
        }

        // Saved so the shared Graphics stroke can be put back after drawing. The colour set below
        // is not restored.
        final Stroke oldStroke = g2d.getStroke();

        // Draw violator marker overlay if the property holds it
        if (isOverlayCross) {
            drawOverlayCross(g2d, strokeWidth4, vmRect, crossSize);
        }
        else if (isOverlayPlus) {
            g2d.setStroke(new BasicStroke(strokeWidth4));
            g2d.setColor(OVColors.clAmbreroPink);
            // Centre of the marking rectangle, rounded to the nearest pixel.
            final int midX = vmRect.x+(int)Math.round(vmRect.width /2d);
            final int midY = vmRect.y+(int)Math.round(vmRect.height/2d);
            // Gap around the centre left undrawn. With crossSize 50 it is round(16.67) = 17, so
            // each arm runs from 17 to 50 pixels out and the centre stays open.
            final int plusL = Math.round(crossSize/3f);
            g2d.drawLine(midX, midY-crossSize, midX, midY-plusL);
            g2d.drawLine(midX, midY+plusL, midX, midY+crossSize);
            g2d.drawLine(midX-crossSize, midY, midX-plusL, midY);
            g2d.drawLine(midX+plusL, midY, midX+crossSize, midY);
        }
        else if (isOverlayCrosstangle) {
            drawOverlayCross(g2d, strokeWidth4, vmRect, crossSize);
            g2d.setStroke(new BasicStroke(strokeWidth2));
            g2d.setColor(OVColors.clAmbreroPink);
            g2d.drawRect(vmRect.x,vmRect.y,vmRect.width,vmRect.height);
        }
        else {
            // Any type other than cross, plus or cross+rectangle ends up here and draws the plain
            // rectangle.
            g2d.setStroke(new BasicStroke(strokeWidth2));
            g2d.setColor(OVColors.clAmbreroPink);
            g2d.drawRect(vmRect.x,vmRect.y,vmRect.width,vmRect.height);
        }

        // revert to old stroke settings
        g2d.setStroke(oldStroke);

    }

    @Override
    public void propertyUpdated(String property) {
        // The parse in xmlUpdated depends on this property, because disabled clears the data. It
        // is rerun before repainting so the stored marking matches the new mode.
        if (property.equalsIgnoreCase("violatorMarkerType")) {
            xmlUpdated();
            doRepaint();
        }
    }

    @Override
    public void xmlUpdated() {

        // try to acquire viewer and document
        final OfflineViewerInterface vviewer = getViewer();
        // Both a viewer and a loaded XML reader are needed. Without either, all stored markings
        // are dropped.
        final GSMDXMLReader xml = vviewer == null ? null : vviewer.getXMLReader();
        if (vviewer == null || xml == null) {
            clear();
            return;
        }

        // build the list of imageInfo paths for either document layout
        final String[] imageInfoPaths = new String[IMAGE_INFO_PATH_SIZE];
        // The document can be laid out in two ways. Without a Page element, images are
        // /DALLETIA/ImageInfo[1..10]; with one, each image is /DALLETIA/Page[1..10]/ImageInfo.
        // XPath indexes start at 1, hence i+1.
        if (xml.getXMLElement("/DALLETIA/Page/ImageInfo", true) == null) {
            for (int i = 0; i < imageInfoPaths.length; i++) {
                imageInfoPaths[i] = "/DALLETIA/ImageInfo[" + (i+1) + "]";
            }
        }
        else {
            for (int i = 0; i < imageInfoPaths.length; i++) {
                imageInfoPaths[i] = "/DALLETIA/Page[" + (i+1) + "]/ImageInfo";
            }
        }

        // default, will be enabled if anything is found
        boolean hasOverlay = false;

        // Perform some checks on the property violatorMarkerType for the preferred drawing mode
        final String violatorMarkerType = vviewer.getProperty("violatorMarkerType",   "rectangle");
        final boolean isOverlayEnabled  = !violatorMarkerType.equalsIgnoreCase("disabled");

        // parse the violatormarker
        if (isOverlayEnabled) {
            // Only the first image's marker is parsed. The other nine slots keep whatever they
            // held, which after clear is zero.
            final int indexOfVm = 0;

            final Element baselineCheck = xml.getXMLElement(imageInfoPaths[indexOfVm] + "/Aux/ViolatorMarker", true);
            // The marker directly under Aux takes precedence. The one under Aux/Anpr is used only
            // when the first is absent.
            final boolean isBaseline = baselineCheck != null;
            final Element DZCheck = xml.getXMLElement(imageInfoPaths[indexOfVm] + "/Aux/Anpr/ViolatorMarker", true);

            if (isBaseline || DZCheck != null) hasOverlay = true;
            String vmTopXPath, vmLeftXPath, vmBottomXPath, vmRightXPath;
            if (isBaseline) {
                vmTopXPath = imageInfoPaths[indexOfVm] + "/Aux/ViolatorMarker/Top";
                vmLeftXPath = imageInfoPaths[indexOfVm] + "/Aux/ViolatorMarker/Left";
                vmBottomXPath = imageInfoPaths[indexOfVm] + "/Aux/ViolatorMarker/Bottom";
                vmRightXPath = imageInfoPaths[indexOfVm] + "/Aux/ViolatorMarker/Right";
            } else {
                vmTopXPath = imageInfoPaths[indexOfVm] + "/Aux/Anpr/ViolatorMarker/Top";
                vmLeftXPath = imageInfoPaths[indexOfVm] + "/Aux/Anpr/ViolatorMarker/Left";
                vmBottomXPath = imageInfoPaths[indexOfVm] + "/Aux/Anpr/ViolatorMarker/Bottom";
                vmRightXPath = imageInfoPaths[indexOfVm] + "/Aux/Anpr/ViolatorMarker/Right";
            }
            final Dimension imageSize = vviewer.getImageDimensions(indexOfVm);

            //get the elements
            final Element vmTopItem = xml.getXMLElement(vmTopXPath, true);
            final Element vmLeftItem = xml.getXMLElement(vmLeftXPath, true);
            final Element vmBottomItem = xml.getXMLElement(vmBottomXPath, true);
            final Element vmRightItem = xml.getXMLElement(vmRightXPath, true);
            // Missing elements or text that does not parse as an integer become 0, which the size
            // check below then treats as no marking.
            final int vmTop = vmTopItem == null ? 0 : JGSMDHString.toInteger(vmTopItem.getText(), 0);
            final int vmLeft = vmLeftItem == null ? 0 : JGSMDHString.toInteger(vmLeftItem.getText(), 0);
            final int vmRight = vmRightItem == null ? 0 : JGSMDHString.toInteger(vmRightItem.getText(), 0);
            final int vmBottom = vmBottomItem == null ? 0 : JGSMDHString.toInteger(vmBottomItem.getText(), 0);

            // Only a rectangle with positive width and height is stored. Zero-size or inverted
            // boxes reset the slot to zero, so hasVehicleMarking reports false.
            if (vmRight - vmLeft > 0 && vmBottom - vmTop > 0) {
                // Pixel values become fractions of the image size, so an image 2000 wide with Left
                // 500 stores 0.25.
                gVehicleLeft[indexOfVm] = (1d / imageSize.width) * vmLeft;

                final int dbHeight = vviewer.getDatabarHeight(indexOfVm);
                // A negative databar height shifts the marking down by its magnitude. With height
                // 1000, Top 200 and a databar height of -100, the stored value is (200 + 100) /
                // 1000 = 0.3. A zero or positive databar height adds nothing.
                gVehicleTop[indexOfVm] = (1d / imageSize.height) * (vmTop + (dbHeight >= 0 ? 0 : -dbHeight));
                gVehicleRight[indexOfVm] = (1d / imageSize.width) * vmRight;
                gVehicleBottom[indexOfVm] = (1d / imageSize.height) * (vmBottom + (dbHeight >= 0 ? 0 : -dbHeight));
            } else {
                gVehicleLeft[indexOfVm] = 0;
                gVehicleTop[indexOfVm] = 0;
                gVehicleRight[indexOfVm] = 0;
                gVehicleBottom[indexOfVm] = 0;
            }
        }
        else  this.clear();

        gHasOverlay = hasOverlay;

        // Repaints after every parse, including when the overlay is disabled, so a cleared marker
        // disappears from the view.
        doRepaint();

    }

    @Override
    public void languageChanged() {}

    @Override
    public int[] getVersion() {
        // Returns the field's own array, so a caller that changes it changes the version reported
        // afterwards.
        return gVersion;
    }

    @Override
    public GSMDTextInfo getDescription(int plugType) {
        // Bitmask test: the overlay description is returned when plugType contains every bit of
        // getType. For example, 12 & 8 = 8 matches, while 4 & 8 = 0 gives the plain description.
        if ((plugType & getType()) == getType()) {
            return gTextOverlayDescription;
        }
        return gTextDescription;
    }

    @Override
    public String getName() {
        return "ViolatorMarker";
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public void clear() {
        // Fresh zeroed arrays replace the old ones, so every index reads as unmarked afterwards.
        gVehicleLeft = new double[]{0,0,0,0,0,0,0,0,0,0};
        gVehicleTop = new double[]{0,0,0,0,0,0,0,0,0,0};
        gVehicleRight = new  double[]{0,0,0,0,0,0,0,0,0,0};
        gVehicleBottom = new  double[]{0,0,0,0,0,0,0,0,0,0};
        gHasOverlay = false;
    }

    @Override
    public int getPaintableArea() {
        return AREA_IMAGE;
    }

    /**
     * Should not be implemented for the violator-marker
     */
    @Override
    public void setPolygon(HashMap<String, Point> gPolygon) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Should not be implemented for the violator-marker
     */
    @Override
    public void setCustomLinewidth(int pixels) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Must not be implemented for the violator-marker
     */
    @Override
    public void setXML(Document xmlDoc) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    private void doRepaint() {
        final OfflineViewerInterface vviewer = getViewer();
        // Without a viewer there is nothing to redraw, so the request is dropped.
        if (vviewer != null) { vviewer.repaint(); }
    }

    private void drawOverlayCross(final Graphics2D g2d, final int strokeWidth4, final Rectangle vmRect, final int crossSize) {
        g2d.setStroke(new BasicStroke(strokeWidth4));
        g2d.setColor(OVColors.clAmbreroPink);
        final int midX = vmRect.x + (int) Math.round(vmRect.width / 2d);
        final int midY = vmRect.y + (int) Math.round(vmRect.height / 2d);
        // Two diagonals through the rectangle's centre, each reaching crossSize pixels out along
        // both axes. With crossSize 50 the ends lie at (midX±50, midY±50).
        g2d.drawLine(midX - crossSize, midY - crossSize, midX + crossSize, midY + crossSize);
        g2d.drawLine(midX - crossSize, midY + crossSize, midX + crossSize, midY - crossSize);
    }
}
