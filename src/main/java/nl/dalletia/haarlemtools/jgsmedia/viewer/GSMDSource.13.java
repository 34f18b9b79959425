package nl.dalletia.haarlemtools.jgsmedia.viewer;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDImageTile;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;

import org.imgscalr.Scalr;

public class GSMDSource {

	private final GSMDLibrary              gMediaLib                     = new GSMDLibrary();
	private final TreeMap<GSMDImageID, GSMDTiledImage> gImages           = new TreeMap<GSMDImageID, GSMDTiledImage>(new GSMDImageIDComparator());
	private int                            gTileWidth                    = 640;
	private int                            gTileHeight                   = 480;
	private final List<GSMDID>             gRenderIDLoPrioQueue          = Collections.synchronizedList(new ArrayList<GSMDID>());
	private final Map<GSMDID, GSMDWriter>  gRenderQueue                  = Collections.synchronizedMap(new TreeMap<GSMDID, GSMDWriter>(new GSMDIDComparator()));
	private final TreeSet<GSMDTileID>      gFailures                     = new TreeSet<GSMDTileID>(new GSMDTileIDComparator());
	private GSMDID                         gRenderingID                  = null;
	private final TreeMap<Integer, Integer> gOverrideDatabarPositions    = new TreeMap<Integer, Integer>(new JGSMDIntegerComparator());
	private final PointerByReference       gFileData                     = new PointerByReference();
	private final IntByReference           gFileDataSize                 = new IntByReference();
	private final PointerByReference       gStreamData                   = new PointerByReference();
	private final IntByReference           gStreamDataSize               = new IntByReference();
	private String                         gXML                          = "";
	private boolean                        gHasErrors                    = false;
	private final PointerByReference[]     gRedLUTs                      = {new PointerByReference(), new PointerByReference(),
			new PointerByReference(), new PointerByReference(), new PointerByReference()};
	private final PointerByReference[]     gGreenLUTs                    = {new PointerByReference(), new PointerByReference(),
			new PointerByReference(), new PointerByReference(), new PointerByReference()};
	private final PointerByReference[]     gBlueLUTs                     = {new PointerByReference(), new PointerByReference(),
			new PointerByReference(), new PointerByReference(), new PointerByReference()};
	private final PointerByReference[]     gAlphaLUTs                    = {new PointerByReference(), new PointerByReference(),
			new PointerByReference(), new PointerByReference(), new PointerByReference()};
	private final IntByReference[]         gLUTSizes                     = {new IntByReference(0), new IntByReference(0), new IntByReference(0),
			new IntByReference(0), new IntByReference(0)};
	private final PointerByReference       gCGE                          = new PointerByReference();
	private boolean                        gCGEOpen                      = false;
	private String                         gEvidenceContainerFingerPrint = "";
	private String                         gEvidenceContainerFingerPrintName = "";
	private String                         gAnalysis                     = "";
	/**
	 * The ID generator starts near the int minimum, so generated JP2 IDs grow upward from the
	 * lowest values. gMinJP2ID marks the lowest ID still current.
	 */
	private int                            gJP2IDGen                     = -2147483647;
	private int                            gMinJP2ID                     = gJP2IDGen;
	private final TreeMap<Integer, JP2>    gJP2Map                       = new TreeMap<Integer, JP2>(new JGSMDIntegerComparator());
	private final ArrayList<JP2>           gJP2s                         = new ArrayList<JP2>();

	abstract class GSMDID {
		public abstract boolean equals(GSMDID other);

		public abstract int compareTo(GSMDID other);
	}
    
	/**
	 * Closes the GSMDSource object.
	 * As a result, no more tiles or images of this object can be obtained.
	 */
	public void close(){
        gAnalysis = "";
        // gMinJP2ID is moved up to the current generator value, so IDs handed out before this
        // close are below the minimum. gJP2IDGen itself is not reset.
        gMinJP2ID = gJP2IDGen;
		notifyClose(null);
		stopRendering();
		// The JP2 list is copied and the shared collections are cleared before each JP2 is closed,
		// so the loop does not iterate a list that the close calls may touch.
		ArrayList<JP2> tmpJP2s = new ArrayList<JP2>(); 
		tmpJP2s.addAll(gJP2s);
		gJP2s.clear();
		gJP2Map.clear();
		for (JP2 jp2: tmpJP2s){
			jp2.close();
		}
		// The handle is cleared and the flag is reset before the native close, so a repeated close
		// does not free it twice.
		if (gCGEOpen) {
			gCGEOpen = false;
			Pointer ptr = gCGE.getValue();
			gCGE.setValue(Pointer.NULL);
			gMediaLib.gsmd_cge_close(ptr);
		}
		clearTiles();
		gFailures.clear();
		gEvidenceContainerFingerPrintName = "";
		gEvidenceContainerFingerPrint     = "";
		gXML                              = "";
		gHasErrors                        = false;
		// Stream data is only detached here and not released through the library.
		gStreamData.setValue(Pointer.NULL);
		gStreamDataSize.setValue(0);
		gOverrideDatabarPositions.clear();
		// File data is only released when the size is positive. The pointer and size are cleared
		// before the native call.
		if (gFileDataSize.getValue() > 0){
            Pointer  ptr     = gFileData.getValue();
            int      ptrSize = gFileDataSize.getValue();
            gFileData.setValue(Pointer.NULL);
            gFileDataSize.setValue(0);
			gMediaLib.gsmd_io_file_close(ptr, ptrSize);
		}
		// There are five lookup-table slots, one for each entry in the arrays, indexed 0 to 4.
		// Each slot is reset before its native tables are released, and a slot with size 0 is
		// never passed to the native close.
		for (int s = 0; s <= 4; s ++){
            Pointer ptrRed   = gRedLUTs[s].getValue();
            Pointer ptrGreen = gGreenLUTs[s].getValue();
            Pointer ptrBlue  = gBlueLUTs[s].getValue();
            Pointer ptrAlpha = gAlphaLUTs[s].getValue();
            int     ptrSize  = gLUTSizes[s].getValue();
            gRedLUTs[s].setValue(Pointer.NULL);
            gGreenLUTs[s].setValue(Pointer.NULL);
            gBlueLUTs[s].setValue(Pointer.NULL);
            gAlphaLUTs[s].setValue(Pointer.NULL);
            gLUTSizes[s].setValue(0);
            if (ptrSize > 0){
				gMediaLib.gsmd_color_close_lookuptables(ptrRed, ptrGreen, ptrBlue, ptrAlpha, ptrSize);
	            gLUTSizes[s].setValue(0);
            }
		}
	}
	
	/**
	 * Returns the number of evenly sized tiles of a certain discard level.
	 * Tiles are evenly sized and have a set width and height. Tile sizes are not dependent on discard level.
	 * The number of tiles does vary depending on the image size, which is influenced by the discard level.
	 * @param index the index of the image.
	 * @param discardLevel is the level at which the tiles are discarded.
	 * @return the number of tiles horizontally.
	 */
	public int getTileCountX(int index, int discardLevel){
		// Partial tiles at the right edge count as one whole tile. For example, a width of 1300
		// with 640-pixel tiles gives 3.
		return (int)Math.ceil(getDimensions(index, discardLevel).getWidth() / gTileWidth);
	}
	
	/**
	 * Returns the number of evenly sized tiles of a certain discard level.
	 * Tiles are evenly sized and have a set width and height. Tile sizes are not dependent on discard level.
	 * The number of tiles does vary depending on the image size, which is influenced by the discard level.
	 * @param index the index of the image.
	 * @param discardLevel is the level at which the tiles are discarded.
	 * @return the number of tiles vertically.
	 */
	public int getTileCountY(int index, int discardLevel){
		return (int)Math.ceil(getDimensions(index, discardLevel).getHeight() / gTileHeight);
	}
	
	/**
	 * Converts 2D pixel coordinates to tile index values.
	 * @param X is the x coordinate of the pixel.
	 * @param Y is the y coordinate of the pixel.
	 * @return the point with its x and y referring to tile index values. 
	 */
	public Point getTileIndex(int X, int Y){
		// This uses integer division, so negative coordinates round toward zero rather than down.
		return new Point(X / gTileWidth, Y / gTileHeight);
	}
	
	/**
	 * Gets the tile of the given image.
	 * If the tile is not available yet, null is returned and the tile is queued for rendering.
	 * @param index is the index of the image.
	 * @param discardLevel is the level at which the location are valid. Valid locations can be obtained from getTileCountX, getTileCountY and getTileIndex.
	 * @param shiftLevel is the AND level at which the pixel values should be interpreted.
	 * @param prioHigh indicates whether rendering of the requested tile should be prioritized.
	 * @param tonemap indicates pixel values should be mapped to the given ranges.
	 * @param left is the left of the tile, with the discard level of discardLevel.
	 * @param top is the top of the tile, with the discard level of discardLevel.
	 * @return a BufferedImage of the tile specified, or null if an error occurred or the tile is not available.
	 */
	public BufferedImage getTile(int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh){
		Point JP2Index = getJP2Index(index);
		return getTile(JP2Index.x, JP2Index.y, discardLevel, shiftLevel, tonemap, left, top, prioHigh);
	}
	
	private BufferedImage getTile(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh){
		GSMDImageID ID = new GSMDImageID(JP2Index, index, discardLevel, shiftLevel, tonemap);
		int         status = getTileStatus(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top);
		// Status codes are: 1 means queueable, 2 queued, 3 rendering, 4 available. Any other
		// value, including -1 for failed, yields null and does not queue the tile.
		switch (status){
		case 1: // queueable
			queueTile(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top, prioHigh);
			return null;
		case 2: // queued
			return null;
		case 3: // rendering
			return null;
		case 4: // available
			GSMDTiledImage image = gImages.get(ID);
			GSMDImageTile  tile  = image == null ? null : image.getTile(left, top);
			return tile  == null ? null : tile.toBufferedImage(gMediaLib);
		default:
			return null;
		}
	}
	
	/**
	 * Obtains an array of best effort tiles available.
	 * <p>
	 * The top left coordinate of the array tiles if suppressed from the Location 
	 * automatically and the top left tile coordinate is available in the BestEffortTile.
	 * </p>
	 * Tile data retrieved with this method may not be available due to performance.
	 * @param index is the index of the image.
	 * @param discardLevel is the level at which the location are valid. Valid locations can be obtained from getTileCountX, getTileCountY and getTileIndex.
	 * @param shiftLevel is the AND level at which the pixel values should be interpreted.
	 * @param tonemap indicates pixel values should be mapped to the given ranges.
	 * @param left is the left of the tile, with the discard level of discardLevel.
	 * @param top is the top of the tile, with the discard level of discardLevel.
	 * @param prioHigh indicates whether rendering of the requested tile should be prioritized.
	 * @param allowedDiscardLevels specifies which other discard levels are allowed to be returned. None if null.
	 * @return the best effort tiles.
	 */
	public GSMDBestEffortTile[] getTileBestEffort(int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh, int[] allowedDiscardLevels){
        Point JP2Index = getJP2Index(index);
        return getTileBestEffort(JP2Index.x, JP2Index.y, discardLevel, shiftLevel, tonemap, left, top, prioHigh, allowedDiscardLevels);
	}
	
	private Point[] getOverlappingTiles(int discardLevel, int left, int top, int overlapDiscardLevel){
		if (discardLevel == overlapDiscardLevel){
			return new Point[]{new Point(left, top)};
		} else {
			double srcfac    = GSMDHMath.pow(2, discardLevel);
			double dstfac    = GSMDHMath.pow(2, overlapDiscardLevel);
			// The tile grid is rescaled by 2^(discardLevel - overlapDiscardLevel). For example,
			// tile (3,5) at level 1 overlaps the single tile (1,2) at level 2, and tile (1,1) at
			// level 2 overlaps the 2x2 block (2,2) to (3,3) at level 1.
			int    dstLeft   = (int)Math.floor(left * srcfac / dstfac);
			int    dstTop    = (int)Math.floor(top  * srcfac / dstfac);
			// dstSize is at least 1, so a coarser level always yields one tile, and a finer level
			// yields a square block.
			int    dstSize   = (int)Math.ceil(  1  * srcfac / dstfac);
			Point[] result   = new Point[dstSize * dstSize];
			int     index    = 0;
			for (int y = 0; y < dstSize; y ++){
				for (int x = 0; x < dstSize; x ++){
					result[index] = new Point(dstLeft + x, dstTop + y);
					index ++;
				}
			}
			return result;
		}
	}

	private Point getOverlappingTilePosition(int discardLevel, int left, int top, int overlapDiscardLevel, int overlapLeft, int overlapTop, int tileWidth, int tileHeight){
		if (discardLevel == overlapDiscardLevel){
			return new Point(0, 0);
		} else {
			//Pixel position of the overlapping tile relative to this tile
			double srcfac  = GSMDHMath.pow(2, discardLevel);
			double dstfac  = GSMDHMath.pow(2, overlapDiscardLevel);
			// This gives the pixel offset, within tile (left, top), of the overlapping tile after
			// it is rescaled. It is negative when the overlapping tile starts before this tile.
			return new Point(
					(int)Math.floor(((overlapLeft / srcfac * dstfac) - left) * tileWidth),
					(int)Math.floor(((overlapTop  / srcfac * dstfac) - top ) * tileHeight)
			);
		}
	}

	private Dimension scaleDimension(Dimension value, int srcDiscardLevel, int dstDiscardLevel){
		if (dstDiscardLevel == srcDiscardLevel){
			return value;
		} else {
			double srcfac  = GSMDHMath.pow(2, srcDiscardLevel);
			double dstfac  = GSMDHMath.pow(2, dstDiscardLevel);
			return new Dimension(
					(int)Math.round(value.width  * srcfac / dstfac),
					(int)Math.round(value.height * srcfac / dstfac)
			);
		}
	}
	
	private BufferedImage scaleImage(BufferedImage image, int width, int height){
		if (image == null){
			return null;
		} else if ((image.getWidth() == width) && (image.getHeight() == height)){
			return image;
		} else if ((image.getWidth() > 0) && (image.getHeight() > 0)) {
			return Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_EXACT, width, height);
		} else {
			return image;
		}
	}
	
	private GSMDBestEffortTile[] getTileBestEffort(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh, int[] allowedDiscardLevels){
		GSMDImageID ID     = new GSMDImageID(JP2Index, index, discardLevel, shiftLevel, tonemap);
		int         status = getTileStatus(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top);
		Point       location = new Point(left, top);
		switch (status){
		case 1: // queueable
			queueTile(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top, prioHigh);
			break;
		case 2: // queued
			break;
		case 3: // rendering
			break;
		case 4: // available
			GSMDTiledImage image = gImages.get(ID);
			GSMDImageTile  tile  = image == null ? null : image.getTile(left, top);
			// An available tile is returned at its own discard level with no substitution, even if
			// its image conversion is null.
			return new GSMDBestEffortTile[]{new GSMDBestEffortTile(location, tile == null ? null : tile.toBufferedImage(gMediaLib), discardLevel, discardLevel)};
		default:
		}
		
		TreeSet<Integer> allowedDiscardLevelsList = new TreeSet<Integer>(new JGSMDIntegerComparator());
		if (allowedDiscardLevels != null){
			for (int allowedDiscardLevel: allowedDiscardLevels){
				allowedDiscardLevelsList.add(allowedDiscardLevel);
			}
		}
		
		int[]   discardLevels;
		// The order in which other discard levels are tried depends on the requested level. For
		// example, level 1 tries 2, then 0, then 4, 3 and 5. Only levels listed in
		// allowedDiscardLevels are used, so a null or empty array always yields the single empty
		// placeholder tile.
		if (discardLevel <= 0){
			discardLevels = new int[]{1, 2, 3, 4, 5};
		} else if (discardLevel >= 5){
			discardLevels = new int[]{4, 3, 2, 1, 0};
		} else {
			switch (discardLevel){
			case 1:
				discardLevels = new int[]{2, 0, 4, 3, 5};
				break;
			case 2:
				discardLevels = new int[]{3, 1, 4, 0, 5};
				break;
			case 3:
				discardLevels = new int[]{4, 2, 5, 1, 0};
				break;
			default: //4
				discardLevels = new int[]{5, 3, 2, 1, 0};
				break;
			}
		}
		
		int tileWidth  = this.gTileWidth;
		int tileHeight = this.gTileHeight;
		for (int bestEffortDiscardLevel: discardLevels){
			if (allowedDiscardLevelsList.contains(bestEffortDiscardLevel)){
				int imageStatus = getImageStatus(JP2Index, index, bestEffortDiscardLevel, shiftLevel, tonemap);
				// Only an image whose status is 2 is looked at for substitute tiles. Every
				// overlapping tile at that level must have status 4, or the level is skipped.
				if (imageStatus == 2){
					Point[] tiles        = getOverlappingTiles(discardLevel, left, top, bestEffortDiscardLevel);
					int[] tilesStatus    = getTilesStatus(JP2Index, index, bestEffortDiscardLevel, shiftLevel, tonemap, tiles);

					boolean complete = true;
					for (int tileStatus: tilesStatus){
						if (tileStatus != 4){
							complete = false;
							break;
						}
					}
					
					if (complete){
						GSMDImageID  bID = new GSMDImageID(JP2Index, index, bestEffortDiscardLevel, shiftLevel, tonemap);
						GSMDTiledImage image = gImages.get(bID);
						// A coarser substitute level can cover more than one requested-level tile,
						// so the covered tiles are all returned. A finer level composes into the
						// single requested tile.
						Point[]      sTiles = bestEffortDiscardLevel > discardLevel ? getOverlappingTiles(bestEffortDiscardLevel, tiles[0].x, tiles[0].y, discardLevel) : new Point[]{new Point(left, top)};
						GSMDBestEffortTile[] resultTiles = new GSMDBestEffortTile[sTiles.length];
						BufferedImage[] tileImages = new BufferedImage[tiles.length];
						for (int i = 0; i < tiles.length; i ++){
							Point          ptile  = tiles[i];
							GSMDImageTile tile   = image == null ? null : image.getTile(ptile.x, ptile.y);
							int           currentTileWidth  = tile == null ? 0 : tile.getWidth();
							int           currentTileHeight = tile == null ? 0 : tile.getHeight();
							// Each source tile is scaled by 2^(src - dst). For example, a 640x480
							// tile from level 2, shown at level 1, becomes 1280x960 before it is
							// clipped.
							Dimension     tDims  = scaleDimension(new Dimension(currentTileWidth, currentTileHeight), bestEffortDiscardLevel, discardLevel);
							BufferedImage tImage = tile == null ? null : tile.toBufferedImage(gMediaLib);
							tileImages[i] = scaleImage(tImage, tDims.width, tDims.height);
							// If any overlapping tile is missing or cannot be converted, the whole
							// best-effort result is an empty array rather than a partial mosaic.
							if (tileImages[i] == null){
								return new GSMDBestEffortTile[0];
							}
						}
						for (int i = 0; i < sTiles.length; i ++){
							Point[] tileImageLocations = new Point[tiles.length];
							int maxwidth  = 0;
							int maxheight = 0;
							for (int j = 0; j < tiles.length; j ++){
								Point ptile = tiles[j];
								tileImageLocations[j] = getOverlappingTilePosition(discardLevel, sTiles[i].x, sTiles[i].y, bestEffortDiscardLevel, ptile.x, ptile.y, tileWidth, tileHeight);
								int tiWidth  = tileImages[j] == null ? 0 : tileImages[j].getWidth();
								int tiHeight = tileImages[j] == null ? 0 : tileImages[j].getHeight();
								int width    = tileImageLocations[j].x + tiWidth;
								int height   = tileImageLocations[j].y + tiHeight;
								if (width > maxwidth){
									maxwidth = width;
								}
								if (height > maxheight){
									maxheight = height;
								}
							}
							// The composed image is clipped to one tile size, because the offset
							// pieces can extend past it.
							maxwidth = Math.min(maxwidth, tileWidth);
							maxheight = Math.min(maxheight, tileHeight);
							BufferedImage result;
							if ((maxwidth > 0) && (maxheight > 0)){
								result = new BufferedImage(maxwidth, maxheight, BufferedImage.TYPE_INT_RGB);
								Graphics2D g2d = result.createGraphics();
								// Areas that no piece covers stay white.
								g2d.setColor(Color.white);
								g2d.fillRect(0, 0, result.getWidth(), result.getHeight());
								for (int t = 0; t < tileImages.length; t ++){
									g2d.drawImage(tileImages[t], tileImageLocations[t].x, tileImageLocations[t].y, null);
								}
								result.flush();
							} else {
								result = null;
							}
							resultTiles[i] = new GSMDBestEffortTile(sTiles[i], result, discardLevel, bestEffortDiscardLevel);
						}
						return resultTiles;
					}
				}
			}
		}
		
		return new GSMDBestEffortTile[]{new GSMDBestEffortTile(location, null, discardLevel, discardLevel)};
	}
	
	/**
	 * Requests the rendering of a tile.
	 * If not yet available, the tile is put in the queue for rendering.
	 * @param index is the index of the image.
	 * @param discardLevel is the level at which the location are valid. Valid locations can be obtained from getTileCountX, getTileCountY and getTileIndex.
	 * @param shiftLevel is the AND level at which the pixel values should be interpreted.
	 * @param tonemap indicates pixel values should be mapped to the given ranges.
	 * @param left is the left of the tile, with the discard level of discardLevel.
	 * @param top is the top of the tile, with the discard level of discardLevel.
	 * @param prioHigh indicates whether rendering of the requested tile should be prioritized.
	 * @return the tile status.
	 */
	public int requestTile(int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh){
		Point JP2Index = getJP2Index(index);
		return requestTile(JP2Index.x, JP2Index.y, discardLevel, shiftLevel, tonemap, left, top, prioHigh);
	}
	
	private int requestTile(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top, boolean prioHigh){
		int  status = getTileStatus(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top);
		if (status == 1){
			queueTile(JP2Index, index, discardLevel, shiftLevel, tonemap, left, top, prioHigh);
			// A newly queued tile is reported as 2 (queued), so callers see the state after this
			// call.
			return 2;
		} else {
			return status;
		}
	}
	
	/**
	 * Requests the rendering of an image.
	 * If not yet available, the image is put in the queue for rendering.
	 * Missing tiles of a partly rendered image are queued for rendering.
	 * @param index is the index of the image.
	 * @param discardLevel is the level at which the location are valid. Valid locations can be obtained from getTileCountX, getTileCountY and getTileIndex.
	 * @param shiftLevel is the AND level at which the pixel values should be interpreted.
	 * @param tonemap indicates pixel values should be mapped to the given ranges.
	 * @param prioHigh indicates the rendering should be prioritized.
	 * @return the image status.
	 */
	public int requestImage(int index, int discardLevel, int shiftLevel, boolean tonemap, boolean prioHigh){
		Point JP2Index = getJP2Index(index);
		return requestImage(JP2Index.x, JP2Index.y, discardLevel, shiftLevel, tonemap, prioHigh);
	}
	
	private int requestImage(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, boolean prioHigh){
		GSMDImageID   imageID = new GSMDImageID(JP2Index, index, discardLevel, shiftLevel, tonemap);
		GSMDTiledImage image   = gImages.get(imageID);
		boolean containsImageID;
		// The render queue map is synchronized, but containsKey is also wrapped in a lock on it,
		// so the check sees a consistent state relative to the queue edits made under the same
		// lock.
		synchronized(gRenderQueue){
			containsImageID = gRenderQueue.containsKey(imageID);
		}
		if (containsImageID){
			return 2;
		} else if ((image == null) || !image.hasRenderedTiles()){
			queueImage(JP2Index, index, discardLevel, shiftLevel, tonemap, prioHigh);
			return 2;
		} else {
			// res starts at 4 and takes the lowest status of the missing tiles. Failed tiles are
			// ignored, so an image whose only missing tiles failed reports 4.
			int         res       = 4;
			Point[]     tiles     = image.getMissingTiles();
			getContinuousIndex(JP2Index, index);
			for (Point tile: tiles){
				int status;
				GSMDTileID    tileID  = new GSMDTileID(JP2Index, index, discardLevel, shiftLevel, tonemap, tile.x, tile.y);
				boolean containsTileID;
				synchronized(gRenderQueue){
					containsTileID = gRenderQueue.containsKey(tileID);
				}
				if ((gRenderingID != null) && gRenderingID.equals(tileID)){
					status = 3;  // rendering
				} else if (containsTileID) {
					status = 2;  // queued
				} else if (gFailures.contains(tileID)){
					status = -1; // failed
				} else {
					status = 1;  // queueable
				}
				if (status == 1){
					queueTile(JP2Index, index, discardLevel, shiftLevel, tonemap, tile.x, tile.y, prioHigh);
					// A freshly queued tile counts as queued (2).
					res = Math.min(res, 2);
				} else if (status == -1){
					//skip
				} else {
					res = Math.min(res, status);
				}
			}
			return res;
		}
	}
	
	/**
	 * Requests the rendering of an sequence.
	 * If not yet available, the frame is put in the queue for rendering.
	 * Previous request video render jobs are aborted.
	 * @param JP2Index is the index of the stream indicating the video file.
	 * @param discardLevel is the level at which the location are valid. Valid locations can be obtained from getTileCountX, getTileCountY and getTileIndex.
	 * @param shiftLevel is the AND level at which the pixel values should be interpreted.
	 * @param tonemap indicates pixel values should be mapped to the given ranges.
	 * @return the image status.
	 */
	public int requestVideo(int JP2Index, int discardLevel, int shiftLevel, boolean tonemap){
		int frameCount        = getFrameCount(JP2Index);
		int     res           = 4;
		ArrayList<GSMDID> tempIDQueue = new ArrayList<GSMDID>();
		// Both queues are edited together under the gRenderQueue lock, so that an ID is never
		// removed from the map while the list still holds it.
		synchronized (gRenderQueue) {
			Iterator<GSMDID> it = gRenderIDLoPrioQueue.iterator();
			while (it.hasNext()){
				GSMDID ID = it.next();
				int    foundIndex;
				int    foundDiscardLevel;
				int    foundShiftLevel;
				boolean    foundTonemap;
				if (ID instanceof GSMDTileID){
					foundIndex        = ((GSMDTileID)ID).index;
					foundDiscardLevel = ((GSMDTileID)ID).discardLevel;
					foundShiftLevel   = ((GSMDTileID)ID).shiftLevel;
					foundTonemap      = ((GSMDTileID)ID).tonemap;
				} else if (ID instanceof GSMDImageID){
					foundIndex        = ((GSMDImageID)ID).index;
					foundDiscardLevel = ((GSMDImageID)ID).discardLevel;
					foundShiftLevel   = ((GSMDImageID)ID).shiftLevel;
					foundTonemap      = ((GSMDImageID)ID).tonemap;
				} else {
					continue;
				}
				// This drops queued low-priority work for video frames, which have a negative
				// index, at the same discard level, when the shift level matches or both requests
				// are tonemapped. Requests for still images and other discard levels are kept and
				// re-added after the new frames.
				if ((foundIndex < 0) && (foundDiscardLevel == discardLevel) && ((foundShiftLevel == shiftLevel) || (foundTonemap && tonemap))){
					gRenderQueue.remove(ID);
				} else {
					tempIDQueue.add(ID);
				}
			}
			// The list is emptied here and rebuilt later. The new frame requests are queued first,
			// and the surviving older IDs are appended after them, so the new frames come earlier
			// in the low-priority order.
			gRenderIDLoPrioQueue.clear();
		}
		// Video frames are addressed with negative image indexes, so stream frame N maps to
		// -(start + N + 1). For example, a video start of 0 gives frames -1, -2, -3, and so on,
		// and the loop counts downward from there.
		int    videoStart  = -(getVideoStart(JP2Index) + 1);
		for (int i = videoStart; i > videoStart - frameCount; i --){ //Video frames have negative indexes
			res = Math.min(requestImage(i, discardLevel, shiftLevel, tonemap, false), res); 
		}
		// The surviving IDs are restored under the same lock that the first pass used.
		Iterator<GSMDID> itt = tempIDQueue.iterator();
		synchronized (gRenderQueue) {
			while (itt.hasNext()){
				gRenderIDLoPrioQueue.add(itt.next());
			}
		}
		return res;
	}
}
