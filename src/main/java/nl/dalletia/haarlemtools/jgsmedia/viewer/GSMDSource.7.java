package nl.dalletia.haarlemtools.jgsmedia.viewer;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;

/**
 * Mediates between the viewer and the native media library: opens images through it, queues tile
 * and image render jobs, and collects their results into tiled images.
 */
public class GSMDSource
{
	String userPath;
	private final boolean gIsWindows;

	private final GSMDLibrary gMediaLib = new GSMDLibrary();

	private final TreeMap<GSMDImageID, GSMDTiledImage> gImages = new TreeMap<GSMDImageID, GSMDTiledImage>(new GSMDImageIDComparator());
	private int gTileWidth = 640;
	private int gTileHeight = 480;

	private final List<GSMDID> gRenderIDHiPrioQueue = Collections.synchronizedList(new ArrayList<GSMDID>());
	private final List<GSMDID> gRenderIDLoPrioQueue = Collections.synchronizedList(new ArrayList<GSMDID>());

	private final Map<GSMDID, GSMDWriter> gRenderQueue = Collections.synchronizedMap(new TreeMap<GSMDID, GSMDWriter>(new GSMDIDComparator()));
	private final TreeSet<GSMDTileID> gFailures = new TreeSet<GSMDTileID>(new GSMDTileIDComparator());
	private GSMDID gRenderingID = null;

	private int gDatabarPosition = 1;
	private boolean gForceDatabarPosition = false;
	private final TreeMap<Integer, Integer> gOverrideDatabarPositions = new TreeMap<Integer, Integer>(new JGSMDIntegerComparator());
	
	private final PointerByReference gKeyList = new PointerByReference();
	private final PointerByReference gKeyChain = new PointerByReference();

	private boolean gRendering = false;

	private File gKeyFolder = new File("./Keys");

	private final TreeMap<Integer, JP2> gJP2Map = new TreeMap<Integer, JP2>(new JGSMDIntegerComparator());
	private final ArrayList<JP2> gJP2s = new ArrayList<JP2>();

	private GSMDWriter gCurrentWriter = null;

	public GSMDSource()
	{
		gIsWindows = System.getProperty("os.name").toLowerCase().contains("windows");
	}
	
	public GSMDSource(GSMediaLibInterface lib)
	{
		// The temp folder is under the user profile on Windows and under the home directory
		// elsewhere. mkdirs creates any missing parents.
		if (System.getProperty("os.name").toLowerCase().contains("windows"))
			userPath = System.getenv("USERPROFILE")+"\\Vendor\\tmp";
		else
			userPath = System.getProperty("user.home")+"/tmp";
		new File(userPath).mkdirs();
		
		gMediaLib.setLibrary(lib);
		// Key handling and key loading run only when a library is set.
		if (gMediaLib.getLibrary() != null)
		{
			gMediaLib.gsmd_crypto_keylist_open(gKeyList);
			// The RSA cipher is attached only after the keychain has opened successfully, which is
			// shown by a non-negative result.
			if (gMediaLib.gsmd_crypto_keychain_open(gKeyChain) >= 0)
			{
				PointerByReference cipher = new PointerByReference();
				if (gMediaLib.gsmd_crypto_rsacipher_open(cipher) >= 0)
					gMediaLib.gsmd_crypto_keychain_setrsacipher(gKeyChain.getValue(), cipher.getValue(), 1);
			}
	
			addKeys(gKeyFolder);
		}
		gIsWindows = System.getProperty("os.name").toLowerCase().contains("windows");
	}

	public int getImageDimensions(Pointer jp2, boolean isDCI, int pageindex, int index, int discardlevel, IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette, IntByReference alpha, DoubleByReference scalex, DoubleByReference scaley, PointerByReference iprop)
	{
		// Outputs that the DCI call does not fill keep these neutral defaults: no offset, no
		// alpha, unit scale.
		left.setValue(0);
		top.setValue(0);
		alpha.setValue(0);
		scalex.setValue(1);
		scaley.setValue(1);
		return isDCI ? gMediaLib.gsmd_dci_get_image_dimensions(jp2, discardlevel, width, height, palette) : gMediaLib.gsmd_jp2_get_image_dimensions(jp2, pageindex, index, discardlevel, left, top, width, height, palette, alpha, scalex, scaley, iprop);
	}

	private int getImageDimensionsArea(Pointer jp2, boolean isDCI, int pageindex, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette, IntByReference alpha, DoubleByReference scalex, DoubleByReference scaley, PointerByReference iprop)
	{
		left.setValue(0);
		top.setValue(0);
		alpha.setValue(0);
		scalex.setValue(1);
		scaley.setValue(1);
		return isDCI ? gMediaLib.gsmd_dci_get_image_dimensions_area(jp2, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, width, height, palette) : gMediaLib.gsmd_jp2_get_image_dimensions_area(jp2, pageindex, index, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, left, top, width, height, palette, alpha, scalex, scaley, iprop);
	}

	public int getOptimalImageDiscard(Pointer jp2, boolean isDCI, int pageindex, int index, int discardlevel)
	{
		IntByReference left = new IntByReference();
		IntByReference top = new IntByReference();
		IntByReference width = new IntByReference();
		IntByReference height = new IntByReference();
		IntByReference palette = new IntByReference();
		IntByReference alpha = new IntByReference();
		DoubleByReference scalex = new DoubleByReference();
		DoubleByReference scaley = new DoubleByReference();
		PointerByReference iprop = new PointerByReference();
		// Dimensions are read at discard level 0 (full resolution), so the thresholds below apply
		// to the full image size.
		int res = getImageDimensions(jp2, isDCI, pageindex, index, 0, left, top, width, height, palette, alpha, scalex, scaley, iprop);
		if (isError(res))
			return discardlevel;

		// The smaller side picks a ceiling on the discard level, and the caller's level is never
		// raised. For example, a 1500 side with a requested level of 3 returns 2.
		int size = Math.min(width.getValue(), height.getValue());
		if (size <= 500)
			return Math.min(0, discardlevel);
		if (size <= 1000)
			return Math.min(1, discardlevel);
		if (size <= 2000)
			return Math.min(2, discardlevel);
		if (size <= 4000)
			return Math.min(3, discardlevel);
		return Math.min(4, discardlevel);
	}

	public int getOptimalFrameDiscard(Pointer jp2, int index, int discardlevel)
	{
		IntByReference width = new IntByReference();
		IntByReference height = new IntByReference();
		IntByReference palette = new IntByReference();
		IntByReference duration = new IntByReference();
		// Unlike the image variant, this reads the frame at the requested discard level, and its
		// thresholds are half as large.
		int res = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2, index, discardlevel, width, height, palette, duration);
		if (isError(res))
			return discardlevel;

		int size = Math.min(width.getValue(), height.getValue());
		if (size <= 250)
			return Math.min(0, discardlevel);
		if (size <= 500)
			return Math.min(1, discardlevel);
		if (size <= 1000)
			return Math.min(2, discardlevel);
		if (size <= 2000)
			return Math.min(3, discardlevel);
		return Math.min(4, discardlevel);
	}

	public int getIndices(Pointer jp2, boolean isDCI, int absoluteindex, IntByReference pageindex, IntByReference index, IntByReference isframe)
	{
		pageindex.setValue(0);
		index.setValue(0);
		isframe.setValue(0);
		// DCI sources have no page or frame indices; the result is 0 with all outputs zeroed.
		return isDCI ? 0 : gMediaLib.gsmd_jp2_get_indices(jp2, absoluteindex, pageindex, index, isframe);
	}

	public int imageOpen(Pointer jp2, boolean isDCI, int pageindex, int index, int discardlevel, int[] rowgaps, int reusedata, PointerByReference imagedata, IntByReference imagedatasize, IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette, IntByReference alpha, DoubleByReference scalex, DoubleByReference scaley, PointerByReference iprop, IntByReference threads)
	{
		left.setValue(0);
		top.setValue(0);
		alpha.setValue(0);
		scalex.setValue(1);
		scaley.setValue(1);
		// iprop is cleared so that a DCI open, which never sets it, leaves no stale pointer.
		iprop.setValue(Pointer.NULL);
		return isDCI ? gMediaLib.gsmd_dci_image_open(jp2, discardlevel, rowgaps, reusedata, imagedata, imagedatasize, width, height, palette, threads) : gMediaLib.gsmd_jp2_image_open(jp2, pageindex, index, discardlevel, rowgaps, reusedata, imagedata, imagedatasize, left, top, width, height, palette, alpha, scalex, scaley, iprop, threads);
	}

	public int imageOpenArea(Pointer jp2, boolean isDCI, int pageindex, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int[] rowgaps, int reusedata, PointerByReference imagedata, IntByReference imagedatasize, IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette, IntByReference alpha, DoubleByReference scalex, DoubleByReference scaley, PointerByReference iprop, IntByReference threads)
	{
		left.setValue(0);
		top.setValue(0);
		alpha.setValue(0);
		scalex.setValue(1);
		scaley.setValue(1);
		iprop.setValue(Pointer.NULL);
		return isDCI ? gMediaLib.gsmd_dci_image_open_area(jp2, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, rowgaps, reusedata, imagedata, imagedatasize, width, height, palette, threads) : gMediaLib.gsmd_jp2_image_open_area(jp2, pageindex, index, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, rowgaps, reusedata, imagedata, imagedatasize, left, top, width, height, palette, alpha, scalex, scaley, iprop, threads);
	}

	public int objectClose(boolean isDCI, Pointer imagedata, int imagedatasize)
	{
		return isDCI ? gMediaLib.gsmd_dci_image_close(imagedata, imagedatasize) : gMediaLib.gsmd_jp2_object_close(imagedata, imagedatasize);
	}

	public int getDatabarHeight(int index, int discard)
	{		
		Point JP2Index = getJP2Index(index);
		return getDatabarHeight(JP2Index.x, JP2Index.y, discard);
	}
	
	private int getDatabarHeight(int JP2Index, int index, int discardLevel)
	{		
		// An out-of-range JP2 index gets a fresh JP2 instance; only an open JP2 gives a nonzero
		// height.
		JP2 jp2 = JP2Index >= 0 && JP2Index < gJP2s.size() ? gJP2s.get(JP2Index) : new JP2();
		if (jp2.isOpen())
		{
			Dimension dims = getDimensions(JP2Index, index, discardLevel);
			// picture height assuming a 4:3 aspect, falling back to 3:2; the rest is the databar
			int imgHeight = (int) Math.round((double) dims.width / 4.0 * 3.0);
			// When the frame is shorter than the 4:3 estimate, a 3:2 picture is tried instead. For
			// example, width 600 and height 420: 4:3 gives 450, which is over 420, so 3:2 gives
			// 400 and leaves 20.
			if (dims.height < imgHeight)
				imgHeight = (int) Math.round((double) dims.width / 3.0 * 2.0);

			int databarPosition;
			// A forced position overrides both the per-index overrides and the position stored in
			// the JP2.
			if (gForceDatabarPosition)
				databarPosition = gDatabarPosition;
			else
			{
				// All negative (video) indices share the single override key -1.
				Integer io = index < 0 ? -1 : index;
				databarPosition = gOverrideDatabarPositions.containsKey(io) ? gOverrideDatabarPositions.get(io) : jp2.getDatabarPosition(index);
			}
			// The databar is the height left over after the estimated picture, scaled by the
			// position factor. For example, width 640 and height 520 give a 480 picture, leaving
			// 40; a factor of 1 returns 40, and 0 returns 0. Zero is returned when no leftover
			// exists.
			return dims.height < imgHeight ? 0 : databarPosition * (dims.height - imgHeight);
		}
		return 0;
	}

	/**
	 * Handles a finished writer: it drops the job from all queues, stores the result into gImages
	 * and notifies listeners. The return value is true only for tile or image writers.
	 */
	private boolean finalizeWriter(GSMDWriter sender)
	{
		boolean result = false;
		if (sender != null)
		{
			if (sender instanceof GSMDTileWriter)
			{
				// The tile key uses the writer's JP2 index, while the image key below uses the
				// index of the JP2 found by ID, which becomes -1 if that JP2 is no longer mapped.
				GSMDTileID tileID = new GSMDTileID(((GSMDTileWriter) sender).getJP2Index(), ((GSMDTileWriter) sender).getIndex(), ((GSMDTileWriter) sender).getDiscardLevel(), ((GSMDTileWriter) sender).getShiftLevel(), ((GSMDTileWriter) sender).isToneMapped(), ((GSMDTileWriter) sender).getLeft(), ((GSMDTileWriter) sender).getTop());

				JP2 jp2 = gJP2Map.get(((GSMDTileWriter) sender).getJP2ID());
				Integer JP2Index = jp2 == null ? -1 : jp2.getIndex();
				GSMDImageID imageID = new GSMDImageID(JP2Index, ((GSMDTileWriter) sender).getIndex(), ((GSMDTileWriter) sender).getDiscardLevel(), ((GSMDTileWriter) sender).getShiftLevel(), ((GSMDTileWriter) sender).isToneMapped());
				GSMDTiledImage image = gImages.get(imageID);
				boolean isTrash = ((GSMDTileWriter) sender).isDead() || isReadError(sender.getResult());
				// The tiled image is created on the first usable tile result. Dead writers and
				// read errors never create or touch one.
				if (!isTrash && image == null)
				{
					image = new GSMDTiledImage(JP2Index, ((GSMDTileWriter) sender).getIndex(), ((GSMDTileWriter) sender).getDiscardLevel(), ((GSMDTileWriter) sender).getShiftLevel(), ((GSMDTileWriter) sender).isToneMapped(), ((GSMDTileWriter) sender).getImageWidth(), ((GSMDTileWriter) sender).getImageHeight(), gTileWidth, gTileHeight);
					gImages.put(imageID, image);
				}

				// All three queues are changed under the gRenderQueue lock, the same lock
				// bumpQueue holds while taking jobs.
				synchronized (gRenderQueue)
				{
					gRenderQueue.remove(tileID);
					gRenderIDHiPrioQueue.remove(tileID);
					gRenderIDLoPrioQueue.remove(tileID);
				}
				if (tileID.equals(gRenderingID))
				{
					gRenderingID = null;
					gRendering = false;
				}

				if (!isTrash)
				{
					// A failed tile is recorded in gFailures and its region is marked rendered
					// with no data. Skipped results update nothing and send no notification.
					if (isError(sender.getResult()))
					{
						gFailures.add(tileID);
						image.setRendered(((GSMDTileWriter) sender).getLeft(), ((GSMDTileWriter) sender).getTop(), ((GSMDTileWriter) sender).getWidth(), ((GSMDTileWriter) sender).getHeight(), Pointer.NULL, 0, null);
						notifyTileFailed(null, sender.getResult(), sender.getResultAt(), ((GSMDTileWriter) sender).getJP2Index(), ((GSMDTileWriter) sender).getIndex(), ((GSMDTileWriter) sender).getDiscardLevel(), ((GSMDTileWriter) sender).getShiftLevel(), ((GSMDTileWriter) sender).isToneMapped(), ((GSMDTileWriter) sender).getLeft(), ((GSMDTileWriter) sender).getTop());
					}
					else if (!isSkipped(sender.getResult()))
					{
						image.setRendered(((GSMDTileWriter) sender).getLeft(), ((GSMDTileWriter) sender).getTop(), ((GSMDTileWriter) sender).getWidth(), ((GSMDTileWriter) sender).getHeight(), ((GSMDTileWriter) sender).getJPEGData(), ((GSMDTileWriter) sender).getJPEGDataSize(), ((GSMDTileWriter) sender).getJPEG());
						notifyTileReady(null, ((GSMDTileWriter) sender).getJP2Index(), ((GSMDTileWriter) sender).getIndex(), ((GSMDTileWriter) sender).getDiscardLevel(), ((GSMDTileWriter) sender).getShiftLevel(), ((GSMDTileWriter) sender).isToneMapped(), ((GSMDTileWriter) sender).getLeft(), ((GSMDTileWriter) sender).getTop());
					}
				}
				result = true;
			}
			else if (sender instanceof GSMDImageWriter)
			{
				GSMDTiledImage image = ((GSMDImageWriter) sender).getImage();
				JP2 jp2 = gJP2Map.get(((GSMDImageWriter) sender).getJP2ID());
				Integer JP2Index = jp2 == null ? -1 : jp2.getIndex();
				GSMDImageID imageID = new GSMDImageID(JP2Index, ((GSMDImageWriter) sender).getIndex(), ((GSMDImageWriter) sender).getDiscardLevel(), ((GSMDImageWriter) sender).getShiftLevel(), ((GSMDImageWriter) sender).isToneMapped());

				synchronized (gRenderQueue)
				{
					gRenderQueue.remove(imageID);
					gRenderIDHiPrioQueue.remove(imageID);
					gRenderIDLoPrioQueue.remove(imageID);
				}
				if (imageID.equals(gRenderingID))
				{
					gRenderingID = null;
					gRendering = false;
				}
				boolean isTrash = ((GSMDImageWriter) sender).isDead() || isReadError(sender.getResult());
				if (!isTrash && image != null)
				{
					// A completed image replaces any earlier one with the same key, and the
					// replaced image is closed through the library.
					GSMDTiledImage oldImage = gImages.put(imageID, image);
					if (oldImage != null)
						oldImage.close(gMediaLib);

					int cntX = image.getTileCountX();
					int cntY = image.getTileCountY();
					for (int y = 0; y < cntY; y++)
						for (int x = 0; x < cntX; x++)
						{
							// Results here are indexed by tile grid position, so failure IDs carry
							// x and y tile coordinates rather than the pixel offsets the tile
							// writer uses.
							int res = ((GSMDImageWriter) sender).getResult(x, y);
							if (isError(res))
							{
								gFailures.add(new GSMDTileID(((GSMDImageWriter) sender).getJP2Index(), ((GSMDImageWriter) sender).getIndex(), ((GSMDImageWriter) sender).getDiscardLevel(), ((GSMDImageWriter) sender).getShiftLevel(), ((GSMDImageWriter) sender).isToneMapped(), x, y));
								notifyTileFailed(null, res, ((GSMDImageWriter) sender).getResultAt(x, y), ((GSMDImageWriter) sender).getJP2Index(), ((GSMDImageWriter) sender).getIndex(), ((GSMDImageWriter) sender).getDiscardLevel(), ((GSMDImageWriter) sender).getShiftLevel(), ((GSMDImageWriter) sender).isToneMapped(), x, y);
							}
							else if (!isSkipped(res))
								notifyTileReady(null, ((GSMDImageWriter) sender).getJP2Index(), ((GSMDImageWriter) sender).getIndex(), ((GSMDImageWriter) sender).getDiscardLevel(), ((GSMDImageWriter) sender).getShiftLevel(), ((GSMDImageWriter) sender).isToneMapped(), x, y);
						}
				}

				result = true;
			}
		}
		// Clearing the current writer lets the next bumpQueue start another job.
		if (sender == gCurrentWriter)
			gCurrentWriter = null;
		return result;
	}

	/**
	 * Starts the next queued writer on a new thread. It returns false while a writer is still
	 * active, and otherwise true.
	 */
	private boolean bumpQueue()
	{
		boolean stopping = false;
		// The rendering flag is read before locking, so the start notification fires only on a
		// change from idle to rendering.
		boolean isRendering = gRendering;
		synchronized (gRenderQueue)
		{
			if (gCurrentWriter != null)
				return false;

			if (gRenderIDHiPrioQueue.size() <= 0 && gRenderIDLoPrioQueue.size() <= 0)
				stopping = true;
			else
			{
				if (!isRendering)
					notifyTileRenderStart(null);
				gRendering = true;
				// High-priority IDs are drained first. IDs whose writer is no longer in
				// gRenderQueue are discarded until one with a writer is found.
				while (gCurrentWriter == null && gRenderIDHiPrioQueue.size() > 0)
				{
					gRenderingID = gRenderIDHiPrioQueue.remove(0);
					gCurrentWriter = gRenderQueue.get(gRenderingID);
				}
				while (gCurrentWriter == null && gRenderIDLoPrioQueue.size() > 0)
				{
					gRenderingID = gRenderIDLoPrioQueue.remove(0);
					gCurrentWriter = gRenderQueue.get(gRenderingID);
				}
			}
		}
		// Empty queues end the rendering run and notify the stop.
		if (stopping)
		{
			gRenderingID = null;
			notifyTileRenderStop(null);
			gRendering = false;
		}
		else
		{
			if (gCurrentWriter == null)
			{
				gRenderingID = null;
				notifyTileRenderStop(null);
				gRendering = false;
			}
			Thread writerThread = new Thread(gCurrentWriter);
			writerThread.start();
		}
		return true;
	}
	
	/**
	 * Maps a per-JP2 index to a global one. Videos use negative numbers and images use positive
	 * ones. For example, a video start of 5 with index -2 gives -7, and an image start of 10 with
	 * index 3 gives 13.
	 */
	public int getContinuousIndex(int JP2Index, int index)
	{
		if (index < 0)
		{
			int start = getVideoStart(JP2Index);
			return -(start + Math.abs(index));
		}
		else
		{
			int start = getImageStart(JP2Index);
			return start + index;
		}
	}
}
