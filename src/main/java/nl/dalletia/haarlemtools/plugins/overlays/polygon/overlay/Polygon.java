/*
 * Draws polygon outlines over a viewer image as an overlay plugin. Polygons arrive as maps of
 * named points through setPolygon or setPolygonList; paint draws the list when it is non-empty and
 * the single map otherwise, and DrawPolygon walks each map's points in sorted key order. Each
 * segment is first stored through pointsUpdated as coordinates relative to the image size in four
 * per-image arrays, then mapped back to viewport pixels by OVHelper.getPointOnImage and drawn. The
 * viewer property violatorMarkerType and the viewer's XML decide whether stored coordinates are
 * kept or cleared, and clear resets the arrays and the overlay flag.
 */
package nl.dalletia.haarlemtools.plugins.overlays.polygon.overlay;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVHelper;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.plugins.overlays.polygon.common.PolygonPlugin;

import org.jdom.Document;
import org.jdom.Element;

public class Polygon extends PolygonPlugin {
    // plugin specific information
    private final int gVersion[]                = new int[]{1, 0, 0, 0};
    /**
     * Relative coordinates, as fractions of image width and height, of the latest stored segment
     * for each of ten image slots; all four zero in a slot means no marking.
     */
    private double gPx1[] = new double[]{0,0,0,0,0,0,0,0,0,0};
    private double gPy1[] = new double[]{0,0,0,0,0,0,0,0,0,0};
    private double gPx2[] = new double[]{0,0,0,0,0,0,0,0,0,0};
    private double gPy2[] = new double[]{0,0,0,0,0,0,0,0,0,0};
    /**
     * Set by pointsUpdated from whether the viewer XML holds a ViolatorMarker for the image, and
     * reset to false by clear.
     */
    private boolean gHasOverlay                 = false;
    /**
     * Drawn by paint only while gPolygonList is empty; its keys decide the order in which vertices
     * are joined.
     */
    HashMap<String, Point> gPolygon = new HashMap<String, Point>();
    ArrayList<HashMap<String,Point>> gPolygonList = new ArrayList<HashMap<String,Point>>();

    public boolean hasVehicleMarking(int index) {
        // Negative indexes read slot 0, and a segment stored exactly as 0,0 to 0,0 counts as no
        // marking.
        int iindex = Math.max(0, Math.min(10, index));
        return (gPx1[iindex] != 0 || gPy1[iindex] != 0 || gPx2[iindex] != 0 || gPy2[iindex] != 0);
    }

    @Override
    public boolean hasOverlay(int index) {
        // Both the XML marker flag and a stored segment for that image are needed.
        return gHasOverlay && hasVehicleMarking(index);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void paint(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight, double pixelScale) {
        OfflineViewerInterface vviewer = getViewer();
        if (vviewer==null) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,  RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // flag to indicate what kind of rendering we want to perform
        String PolygonType = vviewer.getProperty("violatorMarkerType", "rectangle");

        // Any value other than "cross" or "disabled", including the default "rectangle", takes the
        // polygon-drawing branch.
        boolean isOverlayCross      = PolygonType.equalsIgnoreCase("cross");
        boolean isOverlayEnabled    = !PolygonType.equalsIgnoreCase("disabled");

        // Stroke widths follow pixelScale; for example 1.5 gives round(3.0) = 3 and round(6.0) =
        // 6.
        int strokeWidth2 = (int)Math.round(2*pixelScale);
        int strokeWidth4 = (int)Math.round(4*pixelScale);


        if (isOverlayEnabled) {
            // Saved so the caller's stroke is put back once drawing ends.
            Stroke oldStroke = g2d.getStroke();
            if (isOverlayCross) {
                g2d.setStroke(new BasicStroke(strokeWidth4));
                g2d.setColor(OVColors.clAmbreroPink);
            } else {
                g2d.setStroke(new BasicStroke(strokeWidth2));
                g2d.setColor(OVColors.clAmbreroPink);
                // A non-empty list takes precedence over the single gPolygon map.
                if (gPolygonList.size() > 0) {
                    Iterator iter = gPolygonList.iterator();
                    while (iter.hasNext()) {
                        HashMap<String,Point> iPolygon = (HashMap<String,Point>)iter.next();
                        DrawPolygon(iPolygon, index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight, g2d);
                    }
                } else
                    DrawPolygon(gPolygon, index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight, g2d);
            }

            // restore stroke
            g2d.setStroke(new BasicStroke(strokeWidth2));
            g2d.setColor(OVColors.clGrayLight);
            g2d.setStroke(oldStroke);
        }
    }
    /**
     * Joins consecutive points of one polygon with lines on the given Graphics2D, closing the
     * shape when there are enough points.
     */
    private void DrawPolygon(HashMap<String,Point> hPolygon, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight, Graphics2D g2d) {
        Point p;
        String k;
        Point pOld = null;
        Point pOrigin = null;
        // TreeSet sorts keys as strings, so "10" sorts before "2"; keys must be named so their
        // string order is the vertex order, for example zero-padded.
        SortedSet<String> keys = new TreeSet<String>(hPolygon.keySet());
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            k = (String)iter.next();
            p = (Point)hPolygon.get(k);
            if (pOld != null) {
                // Each segment is round-tripped: stored as relative coordinates for this image,
                // then converted to viewport pixels with the current fit and centre, so the line
                // follows zoom and scroll. This also overwrites the stored segment and
                // gHasOverlay, leaving the last segment drawn.
                pointsUpdated(pOld.x, pOld.y, p.x, p.y, index);
                Point p1 = OVHelper.getPointOnImage(gPx1[index], gPy1[index], discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
                Point p2 = OVHelper.getPointOnImage(gPx2[index], gPy2[index], discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
                System.err.printf("p1p2a: (%d %d, %d %d)\n", p1.x, p1.y, p2.x, p2.y);
                g2d.drawLine(p1.x, p1.y, p2.x, p2.y);
            } else
                pOrigin = p;

            pOld = p;
            System.err.printf("Point: %s(%d %d)\n", k, p.x, p.y);
        }
        // The closing edge from the last point back to the first is drawn only with at least three
        // points; keys a, b, c give a-b, b-c and c-a, while two points give a single line.
        if (pOld != null && pOrigin != null && (keys.size() > (3-1))) {
                System.err.printf("Line: (%d %d, %d %d)\n", pOld.x, pOld.y, pOrigin.x, pOrigin.y);
                pointsUpdated(pOld.x, pOld.y, pOrigin.x, pOrigin.y, index);
                Point p1 = OVHelper.getPointOnImage(gPx1[index], gPy1[index], discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
                Point p2 = OVHelper.getPointOnImage(gPx2[index], gPy2[index], discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
                System.err.printf("p1p2b: (%d %d, %d %d)\n", p1.x, p1.y, p2.x, p2.y);
                g2d.drawLine(p1.x, p1.y, p2.x, p2.y);
        }
    }

    @Override
    public void propertyUpdated(String property) {
        // doRepaint if the violatorMarkerType property was updated
        if (property.equalsIgnoreCase("violatorMarkerType")) {
            // Re-checks the XML before repainting so the new marker type takes effect at once.
            xmlUpdated();
            doRepaint();
        }
    }

    private void doRepaint() {
        OfflineViewerInterface vviewer = getViewer();
        if (vviewer!=null) {
            vviewer.repaint();
        }
    }

    @Override
    public void xmlUpdated() {
        OfflineViewerInterface vviewer = getViewer();
        GSMDXMLReader xml              = (vviewer==null ? null : vviewer.getXMLReader());
        // With a viewer and XML loaded the stored coordinates are kept; if either is missing they
        // are cleared.
        if (vviewer != null && xml != null) {
            return;
        }

        // clear the current positions
        clear();
    }
    // stores the given line segment (image pixels) as relative coordinates for the given image
    public void pointsUpdated(int vmLeft, int vmTop, int vmRight, int vmBottom, int index) {
        OfflineViewerInterface vviewer = getViewer();
        GSMDXMLReader xml              = (vviewer==null ? null : vviewer.getXMLReader());
        if (vviewer != null && xml != null) {
            String[] imageInfoPaths = new String[10];

            // Supports two XML layouts: ImageInfo directly under DALLETIA, or one ImageInfo per Page,
            // each numbered 1..10 for XPath.
            if (xml.getXMLElement("/DALLETIA/Page/ImageInfo", true) == null)
                for (int i=0; i<10; i++)
                    imageInfoPaths[i] = "/DALLETIA/ImageInfo["+String.valueOf(i+1)+"]";
            else
                for (int i=0; i<10; i++)
                    imageInfoPaths[i] = "/DALLETIA/Page["+String.valueOf(i+1)+"]/ImageInfo";

            boolean hasOverlay = false;

            String PolygonType = vviewer.getProperty("violatorMarkerType", "rectangle");
            boolean isOverlayEnabled = !PolygonType.equalsIgnoreCase("disabled");

            if (isOverlayEnabled) {
                // XPath positions are 1-based, so slot i reads the (i+1)th ImageInfo or Page built
                // above.
                int i = Math.max(0, Math.min(10, index));
                // A ViolatorMarker under Aux or under Aux/Anpr sets the overlay flag; the
                // coordinates are stored whether or not one is found.
                Element baselineCheck = xml.getXMLElement(imageInfoPaths[i] + "/Aux/ViolatorMarker", true);

                boolean isBaseline = (baselineCheck != null);
                Element DZCheck  = xml.getXMLElement(imageInfoPaths[i] + "/Aux/Anpr/ViolatorMarker", true);
                if (isBaseline || DZCheck != null) {
                    hasOverlay = true;
                }
                Dimension imageSize = vviewer.getImageDimensions(i);
                int dbHeight  = vviewer.getDatabarHeight(i);
                // Pixels become fractions of the image size, and a negative databar height is
                // added back to the vertical values; for a 1000x500 image with databar -20, left
                // 100 and top 50 give 0.1 and (50+20)/500 = 0.14.
                gPx1[i] = (1.0 / imageSize.width) * (vmLeft);
                gPy1[i] = (1.0/imageSize.height) * (vmTop + (dbHeight>=0 ? 0 : -dbHeight));
                gPx2[i] = (1.0 / imageSize.width) * (vmRight);
                gPy2[i] = (1.0/imageSize.height) * (vmBottom + (dbHeight>=0 ? 0 : -dbHeight));
                System.err.printf("pointsUpdated: (%f %f %f %f), (%d %d %d %d), (%d %d)\n", gPx1[i], gPy1[i], gPx2[i], gPy2[i], vmLeft, vmTop, vmRight, vmBottom, imageSize.width, imageSize.height);
            } else {
                // clear the current positions
                clear();
            }
            // Ends up false when the marker type is "disabled", because that path leaves
            // hasOverlay unset.
            gHasOverlay = hasOverlay;
            return;
        }

        // clear the current positions
        clear();
    }

    @Override
    public void setXML(Document xmlDoc) {
        // Overlay XML is read from the viewer's reader instead, so any direct call throws.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void languageChanged() {
        updateTexts();
    }
    public void updateTexts() {
        // Only fetches the viewer; translated text is looked up on each call through getText.
        getViewer();
    }
    @Override
    public int[] getVersion() {
        return gVersion;
    }

    @Override
    public GSMDTextInfo getDescription(int type) {
        // Bit 8 selects the overlay description; type 9 gives 9 & 8 = 8 and the overlay text, type
        // 4 gives the plain description.
        if ((type & 8) == 8) {
            return gTextOverlayDescription;
        } else {
            return gTextDescription;
        }
    }

    @Override
    public String getName() {
        return "Polygon";
    }

    @Override
    public int getType() {
        // Matches the overlay bit that getDescription tests.
        return 8;
    }

    @Override
    public void clear() {
        // Fresh zeroed arrays, so every slot reads as having no marking afterwards.
        gPx1 = new double[]{0,0,0,0,0,0,0,0,0,0};
        gPy1 = new double[]{0,0,0,0,0,0,0,0,0,0};
        gPx2 = new double[]{0,0,0,0,0,0,0,0,0,0};
        gPy2 = new double[]{0,0,0,0,0,0,0,0,0,0};
        gHasOverlay = false;
    }

    @Override
    public int getPaintableArea() {
        // Painting is confined to the image area.
        return AREA_IMAGE;
    }

    @Override
    public void setPolygonList(ArrayList<HashMap<String,Point>> gPolygonList) {
        // Keeps the caller's list itself, so later changes to it appear at the next paint.
        this.gPolygonList = gPolygonList;
    }
    public HashMap<String,Point> getPolygon() {
        return this.gPolygon;
    }
    @Override
    public void setPolygon(HashMap<String,Point> gPolygon) {
        this.gPolygon = gPolygon;
    }

    @Override
    public void setCustomLinewidth(int linewidth) {
        // Stroke width comes only from pixelScale in paint, so calls here throw.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
