/*
 * Reads trigger line coordinates, vehicle marker rectangles and databar positions for up to ten
 * pages from a parsed XML document, then draws lines and markers onto a Graphics or into JPEG
 * files that are rewritten in place. open must run first to fill the per-page pixel state;
 * setImageSize then turns each page's marker into fractions of the full-resolution image, which
 * getVehicleMarking and drawViolatorMarker map to output pixels through OVHelper. When no page has
 * DetectionLines, trigger line drawing goes to a freshly built TriggerLines plugin instead. Every
 * XPath lookup records its outcome in one shared error field, and clear resets the per-page arrays
 * and databar settings but not the trigger lines, the overlay flag or the document.
 */
package nl.dalletia.haarlemtools.plugins.overlays.triggerlines.overlay;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVHelper;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class OverlayDrawer
{
   /**
    * Number of pages handled: every per-page array has this length and open builds this many XPath
    * prefixes, so page indexes run from 0 to 9.
    */
   private static final int                  IMAGE_INFO_PATH_SIZE = 10;
   private static final Logger               LOGGER               = LoggerFactory.getLogger(OverlayDrawer.class);

   /**
    * Full-resolution size per page, set by setImageSize as the decoded size times 2 to the discard
    * level; zero until then.
    */
   private int[]                             gImageWidth          = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private int[]                             gImageHeight         = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

   // Triggerline variables
   private boolean                           gLegacyTriggerline   = true;
   /**
    * One slot per child of DetectionLines, in document order, so at most four lines fit; a later
    * page with DetectionLines overwrites the slots written by an earlier one.
    */
   private final Line2D                      lines[]              = new Line2D[4];
   /**
    * Rounded coordinates of the last line parsed in open; drawTriggerline only prints them and
    * draws from lines instead.
    */
   private int                               gTriggerlineX1;
   private int                               gTriggerlineY1;
   private int                               gTriggerlineX2;
   private int                               gTriggerlineY2;
   // Vehicle marker variables
   private int[]                             gVehicleLeftPx       = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private int[]                             gVehicleTopPx        = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private int[]                             gVehicleRightPx      = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   private int[]                             gVehicleBottomPx     = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
   /**
    * The same edges as fractions of the full-resolution size, filled by setImageSize; all four at
    * 0.0 means the page has no marking.
    */
   private double[]                          gVehicleLeft         = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
   private double[]                          gVehicleTop          = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
   private double[]                          gVehicleRight        = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
   private double[]                          gVehicleBottom       = { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
   // Databar
   private boolean                           gHasOverlay          = false;
   private Exception                         gXPathError          = null;
   /**
    * Document-wide databar side from FileInfo: -1 for top, 1 for bottom, 0 when the element was
    * absent.
    */
   private int                               gDatabarPosition     = 0;
   /**
    * Databar side per page index, -1 for top and 1 otherwise; key -1 holds the SystemInfo setting,
    * which applies to pages without their own entry.
    */
   private final TreeMap<Integer, Integer>   gDatabarPositions    = new TreeMap<>(new JGSMDIntegerComparator());

   /**
    * Marker type names are compared case-insensitively in drawViolatorMarker; any other name draws
    * a plain rectangle.
    */
   public static final String                MARKER_RECTANGLE     = "rectangle";
   public static final String                MARKER_CROSS         = "cross";
   public static final String                MARKER_PLUS          = "plus";
   public static final String                MARKER_CROSSTANGLE   = "cross+rectangle";

   /**
    * Replaced by a new TriggerLines instance each time legacy drawing is set up.
    */
   public OfflineViewerOverlayPlugin         triggerlinesPlugin;
   private Document                          xmlDoc;
   private OfflineViewerInterface            gViewer;

   /**
    * Returns the first node the XPath matches, which may be an Element, an attribute or text; a
    * successful query clears gXPathError, a JDOMException is stored there, and null or empty input
    * returns null without touching it.
    */
   private Object getXMLElementOrAttribute(Document XMLDoc, String xpath)
   {
      if (XMLDoc == null || xpath == null || xpath.isEmpty())
         return null;

      try
      {
         Object result = XPath.selectSingleNode(XMLDoc, xpath);
         gXPathError = null;
         return result;
      } catch (JDOMException ex)
      {
         gXPathError = ex;
         return null;
      }
   }

   private Element getXMLElement(Document XMLDoc, String xpath)
   {
      // Cleared first so a null document or path leaves no error from an earlier lookup.
      gXPathError = null;
      Object result = getXMLElementOrAttribute(XMLDoc, xpath);
      if (result == null)
         return null;

      if (result instanceof Element)
         return (Element) result;

      // A match that is not an Element, such as an attribute, counts as a failure so callers only
      // ever get elements.
      gXPathError = new JDOMException("Object found, but not an Element");
      return null;
   }

   /**
    * Only creates and configures the plugin; painting happens in drawTriggerline, which builds its
    * own instance.
    */
   public void drawLegacyTriggerLine()
   {
      triggerlinesPlugin = new TriggerLines();
      triggerlinesPlugin.initPlugin(gViewer);
      triggerlinesPlugin.setXML(xmlDoc);
   }

   /**
    * False before open runs, because gLegacyTriggerline starts as true.
    */
   public boolean isXMLTriggerlineCoordinateAvailable()
   {
      return !gLegacyTriggerline;
   }

   public void open(Document xmlDoc)
   {
      this.xmlDoc = xmlDoc;
      // try new XML structure otherwise old one
      String[] imageInfoPaths = new String[IMAGE_INFO_PATH_SIZE];
      // Documents with /DALLETIA/Page/ImageInfo use one Page element per image. Otherwise the
      // ImageInfo elements sit directly under /DALLETIA. Both layouts produce exactly
      // IMAGE_INFO_PATH_SIZE page paths, and each is 1-based in XPath.
      if (getXMLElement(xmlDoc, "/DALLETIA/Page/ImageInfo") == null)
      {
         for (int i = 0; i < imageInfoPaths.length; i++)
         {
            imageInfoPaths[i] = "/DALLETIA/ImageInfo[" + (i + 1) + "]";
         }
      } else
      {
         for (int i = 0; i < imageInfoPaths.length; i++)
         {
            imageInfoPaths[i] = "/DALLETIA/Page[" + (i + 1) + "]/ImageInfo";
         }
      }

      boolean hasOverlay = false;
      // Reset on every open so a document without DetectionLines falls back to legacy drawing even
      // after one that had them.
      gLegacyTriggerline = true;
      for (int i = 0; i < imageInfoPaths.length; i++)
      {
         // Detection lines
         String x1path = imageInfoPaths[i] + "/Aux/Anpr/DetectionLines";
         Element triggerlineElement = getXMLElement(xmlDoc, x1path);
         if (triggerlineElement != null)
         {
            gLegacyTriggerline = false;
            String x1, y1, x2, y2;
            // Each child is one line whose first four children hold x1, y1, x2, y2 in that order;
            // a value such as 120.6 is parsed as a double and rounded to 121, and text that is not
            // a number throws NumberFormatException out of open.
            List detectionLinesElements = triggerlineElement.getChildren();
            for (int j = 0; j < detectionLinesElements.size(); j++)
            {
               Element line = (Element) detectionLinesElements.get(j);
               x1 = ((Element) line.getChildren().get(0)).getText();
               y1 = ((Element) line.getChildren().get(1)).getText();
               x2 = ((Element) line.getChildren().get(2)).getText();
               y2 = ((Element) line.getChildren().get(3)).getText();

               gTriggerlineX1 = (int) Math.round(Double.parseDouble(x1));
               gTriggerlineY1 = (int) Math.round(Double.parseDouble(y1));
               gTriggerlineX2 = (int) Math.round(Double.parseDouble(x2));
               gTriggerlineY2 = (int) Math.round(Double.parseDouble(y2));
               lines[j] = new Line2D.Double(gTriggerlineX1, gTriggerlineY1, gTriggerlineX2, gTriggerlineY2);
            }
         }

         // Vehicle marker
         Element baselineCheck = getXMLElement(xmlDoc, imageInfoPaths[i] + "/Aux/ViolatorMarker");
         // When both marker locations exist, the Aux one wins over the Aux/Anpr one.
         boolean isBaseline = (baselineCheck != null);
         Element DZCheck = getXMLElement(xmlDoc, imageInfoPaths[i] + "/Aux/Anpr/ViolatorMarker");
         if (isBaseline || DZCheck != null)
            hasOverlay = true;

         String vmTopXPath, vmLeftXPath, vmBottomXPath, vmRightXPath;
         if (isBaseline)
         {
            vmTopXPath = imageInfoPaths[i] + "/Aux/ViolatorMarker/Top";
            vmLeftXPath = imageInfoPaths[i] + "/Aux/ViolatorMarker/Left";
            vmBottomXPath = imageInfoPaths[i] + "/Aux/ViolatorMarker/Bottom";
            vmRightXPath = imageInfoPaths[i] + "/Aux/ViolatorMarker/Right";
         } else
         {
            vmTopXPath = imageInfoPaths[i] + "/Aux/Anpr/ViolatorMarker/Top";
            vmLeftXPath = imageInfoPaths[i] + "/Aux/Anpr/ViolatorMarker/Left";
            vmBottomXPath = imageInfoPaths[i] + "/Aux/Anpr/ViolatorMarker/Bottom";
            vmRightXPath = imageInfoPaths[i] + "/Aux/Anpr/ViolatorMarker/Right";
         }

         Element vmTopItem = getXMLElement(xmlDoc, vmTopXPath);
         Element vmLeftItem = getXMLElement(xmlDoc, vmLeftXPath);
         Element vmBottomItem = getXMLElement(xmlDoc, vmBottomXPath);
         Element vmRightItem = getXMLElement(xmlDoc, vmRightXPath);

         // A missing edge becomes 0, which usually makes width or height non-positive so
         // setImageSize clears the marking.
         int vmTop = (vmTopItem == null ? 0 : JGSMDHString.toInteger(vmTopItem.getText(), 0));
         int vmLeft = (vmLeftItem == null ? 0 : JGSMDHString.toInteger(vmLeftItem.getText(), 0));
         int vmRight = (vmRightItem == null ? 0 : JGSMDHString.toInteger(vmRightItem.getText(), 0));
         int vmBottom = (vmBottomItem == null ? 0 : JGSMDHString.toInteger(vmBottomItem.getText(), 0));
         gVehicleLeftPx[i] = vmLeft;
         gVehicleTopPx[i] = vmTop;
         gVehicleRightPx[i] = vmRight;
         gVehicleBottomPx[i] = vmBottom;

         // Databar position per page
         Element pdbpos = getXMLElement(xmlDoc, imageInfoPaths[i] + "/DatabarPosition");
         if (pdbpos != null)
            gDatabarPositions.put(i, pdbpos.getText().equalsIgnoreCase("Top") ? -1 : 1);
      }
      gHasOverlay = hasOverlay;

      // Databar position
      Element dbtop = getXMLElement(xmlDoc, "/DALLETIA/FileInfo/JPEG2000/Databar_on_top");
      // Text 0 means bottom (1); any other text means top (-1).
      if (dbtop != null)
         gDatabarPosition = dbtop.getText().equals("0") ? 1 : -1;
      Element dbpos = getXMLElement(xmlDoc, "/DALLETIA/SystemInfo/DatabarPosition");
      if (dbpos != null)
         gDatabarPositions.put(-1, dbpos.getText().equalsIgnoreCase("Top") ? -1 : 1);
   }

   /**
    * Stores the full resolution size of a page and rescales its vehicle
    * marker to relative coordinates.
    * 
    * @return the full resolution databar height, negative when the databar is
    *         on top
    */
   public int setImageSize(int index, int discardLevel, int width, int height, int databarHeight)
   {
      // A negative index changes nothing and reports no databar height; indexes must stay below
      // IMAGE_INFO_PATH_SIZE because the arrays have that length.
      if (index < 0)
         return 0;

      // Only logged; the method carries on with the given size.
      if (width == 0 || height == 0)
         LOGGER.error("Unable to set image siz. Dimensions are not valid, width : {}, height : {}", width, height);
      Integer io = index;

      // Each discard level halves the decoded size, so level 2 gives scl 4 and a decoded width of
      // 1000 is stored as 4000.
      int scl = (int) Math.round(Math.pow(2, discardLevel));
      gImageWidth[index] = width * scl;
      gImageHeight[index] = height * scl;

      int fullDatabarHeight = databarHeight * scl;

      int dbpos;

      // Order of precedence: page entry, then the FileInfo setting, then the SystemInfo entry
      // under key -1, and finally the sign of the given databarHeight.
      if (gDatabarPositions.containsKey(io))
      {
         // Databar position is known on page level, overrule global setting(s).
         dbpos = gDatabarPositions.get(io);
      } else
      {
         if (gDatabarPosition != 0)
            dbpos = gDatabarPosition;
         else if (gDatabarPositions.containsKey(-1))
            dbpos = gDatabarPositions.get(-1);
         else
            dbpos = fullDatabarHeight < 0 ? -1 : 1;
      }
      // With the databar on top, its full height is added to the marker's top and bottom before
      // dividing by the image height.
      int offset = dbpos < 0 ? Math.abs(fullDatabarHeight) : 0;

      // Example: left 400 and right 800 on an image stored as 4000 wide give 0.1 and 0.2; a marker
      // with zero or negative width or height is stored as all zeros.
      if (gVehicleRightPx[index] - gVehicleLeftPx[index] > 0 && gVehicleBottomPx[index] - gVehicleTopPx[index] > 0)
      {
         gVehicleLeft[index] = (1.0 / (double) gImageWidth[index]) * gVehicleLeftPx[index];
         gVehicleTop[index] = (1.0 / (double) gImageHeight[index]) * (gVehicleTopPx[index] + offset);
         gVehicleRight[index] = (1.0 / (double) gImageWidth[index]) * gVehicleRightPx[index];
         gVehicleBottom[index] = (1.0 / (double) gImageHeight[index]) * (gVehicleBottomPx[index] + offset);
      } else
      {
         gVehicleLeft[index] = 0.0;
         gVehicleTop[index] = 0.0;
         gVehicleRight[index] = 0.0;
         gVehicleBottom[index] = 0.0;
      }

      // Example: databarHeight 30 at scl 4 with the databar on top returns -120; on the bottom it
      // returns 120.
      return dbpos * Math.abs(fullDatabarHeight);
   }

   /**
    * Maps a rectangle given as fractions of the image onto viewport pixels; see
    * OVHelper.getRectOnImage.
    */
   public static Rectangle getRectOnImage(double left, double top, double right, double bottom, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
   {
      return OVHelper.getRectOnImage(left, top, right, bottom, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
   }

   public Rectangle getVehicleMarking(int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
   {
      // Out-of-range indexes are clamped to 0..9, so they read the first or last page instead of
      // failing.
      index = Math.max(0, Math.min(IMAGE_INFO_PATH_SIZE - 1, index));
      return getRectOnImage(gVehicleLeft[index], gVehicleTop[index], gVehicleRight[index], gVehicleBottom[index], discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
   }

   public boolean hasVehicleMarking(int index)
   {
      index = Math.max(0, Math.min(IMAGE_INFO_PATH_SIZE - 1, index));
      return gVehicleLeft[index] != 0.0 || gVehicleTop[index] != 0.0 || gVehicleRight[index] != 0.0 || gVehicleBottom[index] != 0.0;
   }

   /**
    * 10, 5 and 2 pixels for discard levels 0, 1 and 2; any other level, negative ones included,
    * gives 1.
    */
   private int getLineWidth(int discard)
   {
      int lw = 10;
      switch (discard)
      {
         case 0:
            lw = 10;
            break;
         case 1:
            lw = 5;
            break;
         case 2:
            lw = 2;
            break;
         default:
            lw = 1;
      }

      return lw;
   }

   /**
    * Maps a line given in image pixels onto viewport pixels; see OVHelper.getLineOnImage.
    */
   public static Line2D getLineOnImage(double x1, double y1, double x2, double y2, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight)
   {
      return OVHelper.getLineOnImage(x1, y1, x2, y2, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
   }

   /**
    * Returns the first page whose frame width exceeds 2500, or 0 if none does. This only reads the
    * Page based layout, so documents with ImageInfo directly under /DALLETIA always give 0. A
    * non-numeric width throws NumberFormatException.
    */
   public int getLowestHighResPageIndex()
   {
      // Stays -1 until a page qualifies, then becomes 0 if none did.
      int lowestPageIndex = -1;
      for (int pageIndex = 0; pageIndex < 10; pageIndex++)
      {
         String imageInfoPath = "/DALLETIA/Page[" + (pageIndex + 1) + "]/ImageInfo";

         Element element = getXMLElement(xmlDoc, imageInfoPath);
         if (element == null)
            continue;

         Element widthElement = getXMLElement(xmlDoc, imageInfoPath + "/FIH/Frame/Width");
         if (widthElement == null)
            continue;

         String width = widthElement.getText();
         if (Integer.parseInt(width) > 2500)
         {
            lowestPageIndex = pageIndex;
            break;
         }
      }

      if (lowestPageIndex == -1)
         lowestPageIndex = 0;

      return lowestPageIndex;
   }

   /**
    * With a jpeg, the file is read, drawn on through its own graphics and written back; without
    * one, drawing goes onto g and nothing is written.
    */
   public void drawTriggerline(File jpeg, Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight, int pixelScale, int lineWidth) throws IOException
   {

      if (jpeg != null && !jpeg.exists())
      {
         throw new FileNotFoundException("File not found: " + jpeg);
      }

      BufferedImage image = null;
      Graphics2D g2d;

      if (jpeg != null)
      {
         try
         {
            image = ImageIO.read(jpeg);
            g2d = image.createGraphics();
         } catch (IOException e)
         {
            throw new IOException("Error reading file: " + jpeg, e);
         }
      } else
      {
         g2d = (Graphics2D) g;
      }

      // pixelScale is the stroke width unless a positive lineWidth is given.
      int strokeWidth4 = Math.round(pixelScale);
      if (lineWidth > 0)
      {
         lineWidth = lineWidth <= 0 ? getLineWidth(discard) : lineWidth;
         strokeWidth4 = lineWidth;
      }

      // Legacy drawing uses the read image's size as the viewport size, so this path expects a
      // jpeg.
      if (gLegacyTriggerline)
      {
         triggerlinesPlugin = new TriggerLines();
         triggerlinesPlugin.initPlugin(gViewer);
         triggerlinesPlugin.setXML(xmlDoc);
         triggerlinesPlugin.xmlUpdated();
         triggerlinesPlugin.setCustomLinewidth(strokeWidth4);

         imageWidth = image.getWidth();
         imageHeight = image.getHeight();
         // Passes the stored full-resolution size of the page and the whole image as the viewport,
         // with centre 0.5, 0.5.
         triggerlinesPlugin.paint(g2d, index, discard, fit, 0.5, 0.5, gImageWidth[index], gImageHeight[index], viewportLeft, viewportTop, imageWidth, imageHeight, 1.0);
      }

      // The lowest high resolution page uses lines[0], every other page
      // uses lines[1]
      if (!gLegacyTriggerline)
      {
         Line2D line;
         // getLowestHighResPageIndex queries the XML again on every call.
         if (index == getLowestHighResPageIndex())
         {
            line = lines[0];
         } else {
            line = lines[1];
         }
         // A negative lineWidth selects viewport drawing: the stored line is rescaled from
         // high-resolution image coordinates into the viewport. Otherwise the line is drawn in its
         // stored coordinates, taken down to the discard level of the image.
         if (lineWidth < 0)
         {
            g2d.setStroke(new BasicStroke(strokeWidth4));
            g2d.setColor(OVColors.clAmbreroPink);
            System.out.println("draw triggerline with linewidth " + strokeWidth4 + " " + gTriggerlineX1 + " " + gTriggerlineY1 + " " + gTriggerlineX2 + " " + gTriggerlineY2);
            int totalDiscard = OVHelper.getTotalDiscard(discard, imageWidth, imageHeight, null);
            Dimension highResImageDimensions = OVHelper.getHighResImageDimensions(0, imageWidth, imageHeight, null);
            // Example: a 1000 by 800 image whose high-resolution size is 4000 by 3000 gives a
            // total height of 3200 and a yMult of 3000 / 3200 = 0.9375.
            int highResImageTotalHeight = (int) Math.round(((double) highResImageDimensions.width / (double) imageWidth) * (double) imageHeight);
            double yMult = (1.0 / (double) highResImageTotalHeight) * (double) highResImageDimensions.height;
            Line2D actualLine = getLineOnImage(line.getX1(), line.getY1() * yMult, line.getX2(), line.getY2() * yMult, totalDiscard, fit, cx, cy, highResImageDimensions.width, highResImageTotalHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
            // The previous stroke is put back so a caller's Graphics keeps its own stroke after
            // drawing.
            Stroke oldStroke = g2d.getStroke();
            g2d.setStroke(new BasicStroke(strokeWidth4));
            g2d.setColor(OVColors.clAmbreroPink);
            OVHelper.drawLine(g2d, actualLine);
            g2d.setStroke(oldStroke);
         } else
         {
            // Coordinates are divided by 2 to the discard level, so discard 1 halves them to match
            // the smaller image.
            double scale = JGSMDHMath.pow(2, discard);
            g2d.setStroke(new BasicStroke(lineWidth));
            g2d.setColor(OVColors.clAmbreroPink);
            OVHelper.drawLine(g2d, new Line2D.Double(line.getX1() / scale, line.getY1() / scale, line.getX2() / scale, line.getY2() / scale));
         }
      }

      // When drawing went onto g there is no image to write.
      if (image == null)
         return;

      if (jpeg == null)
         throw new IOException("Error writing file jpeg output file is null");

      try
      {
         // The JPEG overwrites the file it was read from.
         ImageIO.write(image, "jpg", jpeg);
         g2d.dispose();
      } catch (IOException e)
      {
         g2d.dispose();
         throw new IOException("Error writing file: " + jpeg, e);
      }
   }

   /**
    * jpeg must not be null; the marker is mapped onto the whole image with fit off and centre 0.5,
    * 0.5, drawn and written back into the same file.
    */
   public void drawViolatorMarker(File jpeg, int index, int discard, int lineWidth, String violatorMarkerType, int gViolatorMarkerHalf) throws IOException
   {
      if (!jpeg.exists())
      {
         throw new FileNotFoundException("File not found: " + jpeg);
      }

      BufferedImage image;
      try
      {
         image = ImageIO.read(jpeg);
      } catch (IOException e)
      {
         throw new IOException("Error reading file: " + jpeg, e);
      }
      Graphics2D g2d = image.createGraphics();

      int drawWidth = image.getWidth();
      int drawHeight = image.getHeight();

      // convert vehiclemarking to jpeg scale
      Rectangle vmRect = getVehicleMarking(index, discard, false, 0.5, 0.5, gImageWidth[index], gImageHeight[index], 0, 0, drawWidth, drawHeight);

      boolean drawOverlay = false;
      boolean isOverlayPlus = violatorMarkerType.equalsIgnoreCase(MARKER_PLUS);
      boolean isOverlayCross = violatorMarkerType.equalsIgnoreCase(MARKER_CROSS);
      boolean isOverlayCrosstangle = violatorMarkerType.equalsIgnoreCase(MARKER_CROSSTANGLE);
      // Half the marker size scaled to the discard level, e.g. 64 at discard 2 gives 16.
      int crossSize = (int) Math.round(gViolatorMarkerHalf / JGSMDHMath.pow(2, discard));

      if (gHasOverlay)
      {
         // An empty rectangle, including one from a page whose marking was cleared, draws nothing
         // and only prints a notice.
         if (vmRect.isEmpty())
         {
            System.out.println("   Violator marking rectangle is empty");
         } else
         {
            // A lineWidth of zero or less falls back to the width for the discard level.
            int lw = lineWidth <= 0 ? getLineWidth(discard) : lineWidth;
            g2d.setStroke(new BasicStroke(lw));
            g2d.setColor(OVColors.clAmbreroPink);
            drawOverlay(g2d, vmRect, isOverlayPlus, isOverlayCross, isOverlayCrosstangle, crossSize);
            drawOverlay = true;
            System.out.println("   Violator marking " + violatorMarkerType + " location: " + vmRect.x + ", " + vmRect.y + ", " + vmRect.width + ", " + vmRect.height);
         }
      } else
      {
         System.out.println("   Image has no overlay");
      }

      if (drawOverlay)
         drawOverlay(g2d, vmRect, isOverlayPlus, isOverlayCross, isOverlayCrosstangle, crossSize);

      try
      {
         ImageIO.write(image, "jpg", jpeg);
         g2d.dispose();
      } catch (IOException e)
      {
         g2d.dispose();
         throw new IOException("Error writing file: " + jpeg, e);
      }
   }

   /**
    * Cross is checked before plus and plus before cross+rectangle; any other type draws a
    * rectangle only.
    */
   private void drawOverlay(Graphics2D g2d, Rectangle vmRect, boolean isOverlayPlus, boolean isOverlayCross, boolean isOverlayCrosstangle, int crossSize)
   {
      if (isOverlayCross)
         drawOverlayCross(g2d, vmRect, crossSize);
      else if (isOverlayPlus)
         drawPlus(vmRect, crossSize, g2d);
      else if (isOverlayCrosstangle)
      {
         drawOverlayCross(g2d, vmRect, crossSize);
         g2d.drawRect(vmRect.x, vmRect.y, vmRect.width, vmRect.height);
      } else
         g2d.drawRect(vmRect.x, vmRect.y, vmRect.width, vmRect.height);
   }

   /**
    * Both diagonals of a square reaching crossSize from the rectangle's centre in each direction,
    * independent of the rectangle's own size.
    */
   private void drawOverlayCross(Graphics2D g2d, Rectangle vmRect, int crossSize)
   {
      int midX = vmRect.x + (int) Math.round(vmRect.width / 2.0);
      int midY = vmRect.y + (int) Math.round(vmRect.height / 2.0);
      g2d.drawLine(midX - crossSize, midY - crossSize, midX + crossSize, midY + crossSize);
      g2d.drawLine(midX - crossSize, midY + crossSize, midX + crossSize, midY - crossSize);
   }

   private void drawPlus(Rectangle vmRect, int crossSize, Graphics2D g2d)
   {
      // This fixed 16 pixel stroke replaces the caller's width and stays set on g2d afterwards.
      g2d.setStroke(new BasicStroke(16.0f));
      int midX = vmRect.x + (int) Math.round(vmRect.width / 2.0);
      int midY = vmRect.y + (int) Math.round(vmRect.height / 2.0);
      // The arms leave a gap around the centre of a third of crossSize; with crossSize 30 each arm
      // runs from 10 to 30 pixels out.
      int plusL = (int) Math.round(crossSize / 3.0f);

      g2d.drawLine(midX, midY - crossSize, midX, midY - plusL);
      g2d.drawLine(midX, midY + plusL, midX, midY + crossSize);
      g2d.drawLine(midX - crossSize, midY, midX - plusL, midY);
      g2d.drawLine(midX + plusL, midY, midX + crossSize, midY);
   }

   /**
    * Fresh arrays are assigned rather than refilled, so arrays handed out earlier are not
    * affected.
    */
   public void clear()
   {
      gImageWidth = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      gImageHeight = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      gVehicleLeft = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
      gVehicleTop = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
      gVehicleRight = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
      gVehicleBottom = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0 };
      gVehicleLeftPx = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      gVehicleTopPx = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      gVehicleRightPx = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      gVehicleBottomPx = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
      gDatabarPositions.clear();
      gDatabarPosition = 0;
   }

   /**
    * Reflects only the most recent XPath lookup, which is null after any successful one.
    */
   public Exception getXPathError()
   {
      return gXPathError;
   }

   /**
    * Used to initialise the TriggerLines plugin, so it should be set before any legacy drawing.
    */
   public void setViewer(OfflineViewerInterface viewer)
   {
      gViewer = viewer;
   }
}
