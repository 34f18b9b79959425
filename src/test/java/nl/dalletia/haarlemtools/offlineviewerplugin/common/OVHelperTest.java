/*
 * Unit tests for OVHelper's static helpers: mapping image fractions and pixels into a viewport,
 * clipping the image and databar areas, reading XML lengths in metres, projecting 3D points
 * through a camera built from XML, and totalling discard levels. Each test passes literal inputs
 * and checks exact results, so the expected numbers encode the scaling and centring rules. The
 * tests share no state.
 */
package nl.dalletia.haarlemtools.offlineviewerplugin.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.Test;

import nl.dalletia.haarlemtools.offlineviewerplugin.data.OVCameraInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.data.OVPoint3D;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

class OVHelperTest {

    @Test
    void rectangleOfImageFractionsFitsOrZoomsIntoTheViewport() {
        // a 4000x3000 image fitted into 800x800 at (10,20): scale 0.2, 100 pixels down
        assertEquals(new Rectangle(210, 420, 200, 150), OVHelper.getRectOnImage(0.25, 0.5, 0.5, 0.75, 0, true, 0.5, 0.5, 4000, 3000, 10, 20, 800, 800));
        // zoomed at discard 1 around the centre: the 800x600 viewport shows 1600x1200 pixels from (1200,900)
        assertEquals(new Rectangle(-100, 300, 500, 375), OVHelper.getRectOnImage(0.25, 0.5, 0.5, 0.75, 1, false, 0.5, 0.5, 4000, 3000, 0, 0, 800, 600));
        assertEquals(new java.awt.Point(210, 420), OVHelper.getPointOnImage(0.25, 0.5, 0, true, 0.5, 0.5, 4000, 3000, 10, 20, 800, 800));
    }

    @Test
    void lineOfImagePixelsFitsOrZoomsIntoTheViewport() {
        Line2D fitted = OVHelper.getLineOnImage(1000, 1500, 2000, 3000, 0, true, 0.5, 0.5, 4000, 3000, 0, 0, 800, 800);
        // Line2D has no value equality, so the lines are compared through their integer bounds.
        // Here (1000,1500) maps to (200,100+300) = (200,400).
        assertEquals(new Line2D.Double(200, 400, 400, 700).getBounds(), fitted.getBounds());
        Line2D zoomed = OVHelper.getLineOnImage(1000, 1500, 2000, 3000, 1, false, 0.5, 0.5, 4000, 3000, 0, 0, 800, 600);
        // (2000-1200)*0.5 = 400 and (3000-900)*0.5 = 1050. The end lies below the 600-pixel
        // viewport.
        assertEquals(new Line2D.Double(-100, 300, 400, 1050).getBounds(), zoomed.getBounds());
    }

    @Test
    void clipSeparatesImageAndDatabar() {
        Graphics2D g2d = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).createGraphics();
        OVHelper.clipArea(g2d, OfflineViewerOverlayPlugin.AREA_IMAGE, 0, 0, true, 0.5, 0.5, 100, 100, 20, 0, 0, 100, 100);
        // A databar height of 20 leaves the image clip with 100-20 = 80 rows.
        assertEquals(new Rectangle(0, 0, 100, 80), g2d.getClipBounds());
        OVHelper.clipArea(g2d, OfflineViewerOverlayPlugin.AREA_DATABAR, 0, 0, true, 0.5, 0.5, 100, 100, -20, 0, 0, 100, 100);
        // With -20, the databar clip covers the top 20 rows.
        assertEquals(new Rectangle(0, 0, 100, 20), g2d.getClipBounds());
    }

    @Test
    void valuesAreReadInMetres() {
        Element distance = new Element("Distance").setText("250");
        assertEquals(0.0, OVHelper.getValueInMeters(null), 1e-9);
        // Without a unit, the value is taken as metres.
        assertEquals(250.0, OVHelper.getValueInMeters(distance), 1e-9);
        assertEquals(2.5, OVHelper.getValueInMeters(distance, "cm"), 1e-9);
        distance.setAttribute("Unit", "mm");
        // The element's own Unit attribute overrides the default unit passed in, so 250 mm is 0.25
        // m.
        assertEquals(0.25, OVHelper.getValueInMeters(distance, "cm"), 1e-9);
    }

    @Test
    void cameraFromTheXMLProjectsItsAxisOntoTheImageCentre() throws Exception {
        Document document = new SAXBuilder().build(new StringReader("<DALLETIA><SystemInfo><Configuration><Camera>"
                + "<FocalLength Unit=\"mm\">25</FocalLength><OffsetZ>5</OffsetZ></Camera></Configuration></SystemInfo></DALLETIA>"));
        // a 20 pixel databar is not part of the camera's image
        OVCameraInfo camera = OVHelper.createCameraInfo(null, document, new Dimension(2560, 1940), 20);
        assertEquals(0.025, camera.getCameraFocalLength(), 1e-9);
        // (50,0,5) lies at the camera height OffsetZ = 5, on the axis.
        Point2D[] points = OVHelper.transform3Dto2D(new OVPoint3D[] {new OVPoint3D(50, 0, 5), new OVPoint3D(-10, 0, 5)}, camera);
        // the point behind the camera is dropped
        assertEquals(1, points.length);
        assertEquals(1280.0, points[0].getX(), 1e-6);
        assertEquals(960.0, points[0].getY(), 1e-6);
        // pitched up by 10 degrees, its axis still meets the image centre
        camera.setCameraPitch(10);
        double pitch = Math.toRadians(10);
        // This point lies 50 m along the axis tilted up by 10 degrees.
        points = OVHelper.transform3Dto2D(new OVPoint3D[] {new OVPoint3D(50 * Math.cos(pitch), 0, 5 + 50 * Math.sin(pitch))}, camera);
        assertEquals(960.0, points[0].getY(), 1e-6);
        // A null camera yields an empty array rather than an exception.
        assertEquals(0, OVHelper.transform3Dto2D(new OVPoint3D[] {new OVPoint3D(50, 0, 5)}, null).length);
    }

    @Test
    void totalDiscardCountsTheHalvingsToTheCameraImage() {
        OVCameraInfo camera = new OVCameraInfo();
        assertEquals(3, OVHelper.getTotalDiscard(1, 1280, 960, camera));
        // Without a camera, the total equals the discard passed in.
        assertEquals(1, OVHelper.getTotalDiscard(1, 1280, 960, null));
    }
}
