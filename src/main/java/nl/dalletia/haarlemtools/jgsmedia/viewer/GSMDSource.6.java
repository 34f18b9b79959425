package nl.dalletia.haarlemtools.jgsmedia.viewer;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;

public class GSMDSource {
	
	private	final GSMDLibrary				gMediaLib = new GSMDLibrary();

	private int								gTileWidth = 640;
	private int								gTileHeight = 480;
	
	private final IntByReference			gThreads = new IntByReference(-1);
	
	private final PointerByReference[]		gRedLUTs = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};
	private final PointerByReference[]		gGreenLUTs = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};
	private final PointerByReference[]		gBlueLUTs = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};
	private final PointerByReference[]		gAlphaLUTs = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};

	private final TreeMap<Integer, JP2>		gJP2Map = new TreeMap<Integer, JP2>(new JGSMDIntegerComparator());
	
	private double							gNormalizeLowPct = -1;
	private double							gNormalizeHighPct = 999;

	class GSMDFramePointerByReference {
		
		private final Pointer		gPointer;
		private final int			gSize;
		private final int			gResult;
		private final int			gResultAt;
		private final int			gPosition;
		
		public GSMDFramePointerByReference(Pointer aPointer, int aSize, int aResult, int aResultAt, int aPosition) {
			gPointer = aPointer;
			gSize = aSize;
			gResult = aResult;
			gResultAt = aResultAt;
			gPosition = aPosition;
		}
		
		public Pointer getPointer() {
			return gPointer;
		}
		
		public int getSize() {
			return gSize;
		}

		public int getResult() {
			return gResult;
		}
		
		public int getResultAt() {
			return gResultAt;
		}
		
		public int getPosition() {
			return gPosition;
		}
	}
	
	/**
	 * Writes one tile: opens the tile area, optionally normalizes and tone maps it,
	 * and encodes the result as JPEG.
	 */
	class GSMDTileWriter extends GSMDWriter {
		
		private final int			gIndex;
		private final int			gDiscardLevel;
		private final int			gShiftLevel;
		private final int			gLeft;
		private final int			gTop;
		private final int 			gTileWidth;
		private final int			gTileHeight;
		private int					gImageWidth;
		private int					gImageHeight;
		private final int			gDatabarHeight;
		private final double		gNormalizeLowPct;
		private final double		gNormalizeHighPct;

		private final PointerByReference	pJPEGData = new PointerByReference();
		private final IntByReference		pJPEGDataSize = new IntByReference(0);
		
		private BufferedImage		pJPEG = null;
		private int					gJPEGWidth = 0;
		private int					gJPEGHeight = 0;
		
		@Override
		public void performWrite() {
			
			IntByReference					pPageIndex = new IntByReference(0);
			IntByReference					pIndex = new IntByReference(0);
			IntByReference					pIsFrame = new IntByReference(0);
			
			JP2								jp2 = gJP2Map.get(getJP2ID());
			
			if (jp2 == null) {
				
				jp2 = new JP2();
				
			}
			
			// Each return path after this point calls unlock(), so the lock is never left held.
			if (!lock(jp2)) return;
			
			if (!jp2.isOpen()) {
				
				unlock();
				
				return;
				
			}
			
			if (jp2.isMJPEG()) {
				
				pPageIndex.setValue(0);
				pIndex.setValue(gIndex);
				pIsFrame.setValue(1);
				
			} else {
			
				if (getIndices(jp2.getJP2(), jp2.isDCI(), gIndex, pPageIndex, pIndex, pIsFrame) < 0) {
					
					unlock();
					
					return;
					
				}
				
			}
			
			GSMDFramePointerByReference[]	mpegFrames = jp2.isMJPEG() ?
					                                        jp2.getFrames() : new GSMDFramePointerByReference[0];
			GSMDFramePointerByReference		mpegFrame;
			GSMDFramePointerByReference		mpegPreviousFrame;
						
			if (gIndex < 0) {
				
				// A negative index selects a motion JPEG frame, counted from one: -1 is frames[0].
				// The previous frame is used only for its position, which gives the frame
				// duration.
				int absIndex = Math.abs(gIndex) - 1;
				
				mpegFrame = absIndex >= 0 && absIndex < mpegFrames.length ? mpegFrames[absIndex] : null;
				mpegPreviousFrame = absIndex - 1 >= 0 && absIndex - 1 < mpegFrames.length ? mpegFrames[absIndex - 1] : null;
				
			} else {

				mpegFrame = null;
				mpegPreviousFrame = null;
				
			}
			
			BufferedImage mpegFrameImage = loadBufferedImage(mpegFrame);
			int	mpegFramePosition = mpegFrame == null ? 0 : mpegFrame.getPosition();
			int mpegPreviousFramePosition = mpegPreviousFrame == null ? 0 : mpegPreviousFrame.getPosition();
			
			if (gImageWidth <= 0 || gImageHeight <= 0) {
				
				if (jp2.isMJPEG()) {
					
					if (mpegFrameImage == null) {
						
						gImageWidth = 0;
						gImageHeight = 0;
						
					} else {
					
						IntByReference	pWidth = new IntByReference(0);
						IntByReference	pHeight = new IntByReference(0);
						int				res = getFrameDimensions(mpegFrameImage, gDiscardLevel, pWidth, pHeight);
						
						if (isError(res)) {
							
							gImageWidth = 0;
							gImageHeight = 0;
							
						} else {
							
							gImageWidth = pWidth.getValue();
							gImageHeight = pHeight.getValue();
							
						}
						
					}	
					
				} else {
					
					if (gMediaLib == null) {
						
						gImageWidth = 0;
						gImageHeight = 0;
						
					} else {
					
						IntByReference			pLeft = new IntByReference(0);
						IntByReference			pTop = new IntByReference(0);
						IntByReference			pWidth = new IntByReference(0);
						IntByReference			pHeight = new IntByReference(0);
						IntByReference			pPalette = new IntByReference(0);
						IntByReference			pAlpha = new IntByReference(0);
						IntByReference			pDuration = new IntByReference(0);
						DoubleByReference		pScaleX = new DoubleByReference(0);
						DoubleByReference		pScaleY = new DoubleByReference(0);
						PointerByReference		pIProperty = new PointerByReference();
						int						res;
						
						if (pIsFrame.getValue() == 0) {
							
							res = getImageDimensions(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProperty);
							
						} else {
							
							res = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, pWidth, pHeight, pPalette, pDuration);
							
						}
						
						if (isError(res)) {
							
							gImageWidth = 0;
							gImageHeight = 0;
							
						} else {
							
							gImageWidth = pWidth.getValue();
							gImageHeight = pHeight.getValue();
							
						}
						
					}
					
				}
				
			}
			
			double		pw2disc = GSMDHMath.pow(2, gDiscardLevel);
			double		pw2tdisc = GSMDHMath.pow(2, 2);
			int			absTileWidth = (int) Math.round(gTileWidth * pw2disc);
			int			absTileHeight = (int) Math.round(gTileHeight * pw2disc);
			// The tile grid is in full-resolution pixels: at discard level 2 a 640x480 tile covers
			// 2560x1920 source pixels, so tile column 3 starts at x = 7680.
			Rectangle 	aoi = new Rectangle(gLeft * absTileWidth, gTop * absTileHeight, absTileWidth, absTileHeight);
			int			absImageWidth = (int) (gImageWidth * pw2disc);
			int			absImageHeight = (int) (gImageHeight * pw2disc);
			Rectangle 	imageBounds = new Rectangle(0, 0, absImageWidth, absImageHeight);
						
			// Clipping to the image bounds makes edge tiles narrower or shorter than a full tile,
			// and a tile wholly outside the image ends up with an empty area.
			Rectangle.intersect(aoi, imageBounds, aoi);
			
			int 		absDatabarHeight = (int) (gDatabarHeight * pw2disc);
			// The histogram and tone map images are opened with an optimal discard of 2, so the
			// databar height is scaled by a fixed 2^2 here, not by the tile's own discard level.
			int			imageDatabarHeight = (int) (absDatabarHeight / pw2tdisc);
			// A negative databar height places the bar at the top of the image and a positive one
			// at the bottom. Zero gives an empty bar, so aoiDatabarHeight is then 0.
			Rectangle	dbAOI = new Rectangle(0, absDatabarHeight < 0 ? 0 : absImageHeight - absDatabarHeight, absImageWidth, Math.abs(absDatabarHeight));
			int			sign = absDatabarHeight < 0 ? -1 : absDatabarHeight > 0 ? 1 : 0;
			
			Rectangle.intersect(dbAOI, aoi, dbAOI);
			
			// This is the part of the databar that falls inside this tile, scaled back to decoded
			// pixels and carrying the sign of the bar's position. For example, a 100-pixel bar at
			// discard 1 is 200 full-resolution pixels; if 120 of them fall in the tile, the value
			// is 60.
			int			aoiDatabarHeight = sign * (int) Math.round(Math.max(0, Math.min(aoi.height, dbAOI.height)) / pw2disc);
			
			int result = 0;
			
			if (gMediaLib == null) {
				
				unlock();
				
				return;
				
			}
			
			// These are the writer's dimensions and palette before this tile. If any of them
			// change, the cached 12-bit and 8-bit buffers no longer fit and are released below.
			int			prevWidth = jp2.getWriterWidth().getValue();
			int			prevHeight = jp2.getWriterHeight().getValue();
			int			prevPalette = jp2.getWriterPalette().getValue();
			
			if (mpegFrameImage != null) {
				
				result = jp2.isOpen() && !isStopping() ? getFrameDimensionsArea(mpegFrameImage, gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterWidth(), jp2.getWriterHeight()) : -719134300;
				jp2.getWriterPalette().setValue(1);
				jp2.getWriterDuration().setValue(mpegFramePosition - mpegPreviousFramePosition);
				jp2.getWriterLeft().setValue(0);
				jp2.getWriterTop().setValue(0);
				jp2.getWriterScaleX().setValue(1.0);
				jp2.getWriterScaleY().setValue(1.0);
				jp2.getWriterIProperty().setValue(Pointer.NULL);
				
			} else {
			
				if (pIsFrame.getValue() == 0) {
					
					result = jp2.isOpen() && !isStopping() ? getImageDimensionsArea(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterLeft(), jp2.getWriterTop(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterAlpha(), jp2.getWriterScaleX(), jp2.getWriterScaleY(), jp2.getWriterIProperty()) : -719134300;
					jp2.getWriterDuration().setValue(0);
					
				} else {
					
					result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jp2_get_frame_dimensions_area(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterDuration()) : -719134300;
					jp2.getWriterLeft().setValue(0);
					jp2.getWriterTop().setValue(0);
					jp2.getWriterScaleX().setValue(0.0);
					jp2.getWriterScaleY().setValue(0.0);
					jp2.getWriterIProperty().setValue(Pointer.NULL);
					
				}
				
			}
			
			// The second argument tags the stage that produced the result: 5 for dimensions, 6 for
			// decoding, 8 for color processing and 9 for encoding.
			setResult(result, 5);
			
			if (!isError(result) && !jp2.isMJPEG()) {
				
				if (prevWidth != jp2.getWriterWidth().getValue() || prevHeight != jp2.getWriterHeight().getValue() || prevPalette != jp2.getWriterPalette().getValue()) {
					
					if (jp2.getWriterImage12DataSize().getValue() > 0) {
						
						Pointer	ptr = jp2.getWriterImage12Data().getValue();
						int		ptrSize = jp2.getWriterImage12DataSize().getValue();

						// The reference is cleared before the buffer is closed, so the open call
						// below sees size 0 and allocates a new buffer instead of reusing the
						// freed one.
						jp2.getWriterImage12Data().setValue(Pointer.NULL);
						jp2.getWriterImage12DataSize().setValue(0);
						
						objectClose(jp2.isDCI(), ptr, ptrSize);
						
					}
					
					if (jp2.getWriterImage8DataSize().getValue() > 0) {
						
						Pointer	ptr = jp2.getWriterImage8Data().getValue();
						int		ptrSize = jp2.getWriterImage8DataSize().getValue();

						jp2.getWriterImage8Data().setValue(Pointer.NULL);
						jp2.getWriterImage8DataSize().setValue(0);
						
						gMediaLib.gsmd_color_image_close(ptr, ptrSize, 0);
						
					}
					
				}
				
				if (pIsFrame.getValue() == 0) {
				
					// Reuse flag: 1 asks the library to decode into the existing 12-bit buffer,
					// and 0 asks it to allocate one.
					result = jp2.isOpen() && !isStopping() ? imageOpenArea(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, null, jp2.getWriterImage12DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage12Data(), jp2.getWriterImage12DataSize(), jp2.getWriterLeft(), jp2.getWriterTop(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterAlpha(), jp2.getWriterScaleX(), jp2.getWriterScaleY(), jp2.getWriterIProperty(), gThreads) : -719134300;
					jp2.getWriterDuration().setValue(0);
					
				} else {
					
					result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jp2_frame_open_area(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, null, jp2.getWriterImage12DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage12Data(), jp2.getWriterImage12DataSize(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterDuration(), gThreads) : -719134300;
					jp2.getWriterLeft().setValue(0);
					jp2.getWriterTop().setValue(0);
					jp2.getWriterScaleX().setValue(0.0);
					jp2.getWriterScaleY().setValue(0.0);
					jp2.getWriterIProperty().setValue(Pointer.NULL);
					
				}

				setResult(result, 6);
				
			}

			// If the source closed or a stop was requested during decoding, the tile is marked
			// failed so that no stale data gets encoded.
			if (!isError(result) && (!jp2.isOpen() || isStopping())) {
				
				result = -719134300; 
				
			}
			
			if (!isError(result) && !jp2.isMJPEG()) {
				
				boolean					isBW = jp2.getWriterPalette().getValue() == 0;
				boolean					isYCbCr = jp2.getWriterPalette().getValue() == 2;
				PointerByReference		pImageData = new PointerByReference();
				IntByReference			pImageDataSize = new IntByReference(0);
				PointerByReference		pRGBImageData = new PointerByReference();
				IntByReference			pRGBImageDataSize = new IntByReference(0);
				IntByReference			pImageLeft = new IntByReference(0);
				IntByReference			pImageTop = new IntByReference(0);
				IntByReference			pImageWidth = new IntByReference(0);
				IntByReference			pImageHeight = new IntByReference(0);
				IntByReference			pImageDuration = new IntByReference(0);
				IntByReference			pImagePalette = new IntByReference(0);
				IntByReference			pImageAlpha = new IntByReference(0);
				DoubleByReference		pImageScaleX = new DoubleByReference(1.0);
				DoubleByReference		pImageScaleY = new DoubleByReference(1.0);
				PointerByReference		pImageIProp = new PointerByReference();
				// Sentinel meaning "no reduced-size image opened yet". The tone-map step checks it
				// so the image is not decoded a second time when normalization already opened it.
				int						imageRes =	(int) 0x80000000;
				
				Pointer					hueLUT = jp2.getWriterNormalizeHueLut();
				Pointer					saturationLUT = jp2.getWriterNormalizeSaturationLut();
				Pointer					luminosityLUT = jp2.getWriterNormalizeLuminosityLut();
				Pointer					alphaLUT = jp2.getWriterNormalizeAlphaLut();
					
				if (isNormalized()) {
					
					// Normalization tables are cached per index. If a cached set belongs to
					// another index, it is freed first and rebuilt below.
					if ((hueLUT != Pointer.NULL || saturationLUT != Pointer.NULL || luminosityLUT != Pointer.NULL || alphaLUT != Pointer.NULL) && jp2.getWriterNormalizeIndex() != gIndex) {
						
						jp2.freeNormalizeLuts();
						
						hueLUT = Pointer.NULL;
						saturationLUT = Pointer.NULL;
						luminosityLUT = Pointer.NULL;
						alphaLUT = Pointer.NULL;
						
					}
					
					// The tables are rebuilt if any one of the four is missing, because the lookup
					// needs all of them.
					if (hueLUT == Pointer.NULL || saturationLUT == Pointer.NULL || luminosityLUT == Pointer.NULL || alphaLUT == Pointer.NULL) {
						
						PointerByReference	pHueHisto = new PointerByReference();
						PointerByReference	pSaturationHisto = new PointerByReference();
						PointerByReference	pLuminosityHisto = new PointerByReference();
						PointerByReference	pAlphaHisto = new PointerByReference();
						IntByReference 		pHistoSize = new IntByReference(0);
						PointerByReference	pRGBData = new PointerByReference();
						IntByReference 		pRGBDataSize = new IntByReference(0);
						
						if (pIsFrame.getValue() == 0) {
							
							int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
							
							imageRes = imageOpen(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
	
						} else {
							
							int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
							
							imageRes = gMediaLib.gsmd_jp2_frame_open(jp2.getJP2(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
							
						}

						if (!isError(imageRes) && isYCbCr) {
							
							result = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 2, 0, pRGBData, pRGBDataSize);
							
						}
						
						if (!isError(imageRes)) {
							
							PointerByReference	pHSLData = new PointerByReference();
							IntByReference 		pHSLDataSize = new IntByReference(0);
							int 				hslRes;
							
							if (isYCbCr) {
								
								hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
								
							} else {
								
								hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
								
							}
							
							if (!isError(hslRes)) {
								
								hslRes = gMediaLib.gsmd_color_hsl_open_histograms(pHSLData.getValue(), pHSLDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, pHueHisto, pSaturationHisto, pLuminosityHisto, pAlphaHisto, pHistoSize);
								
							}

							if (pHSLDataSize.getValue() > 0) {
								
								gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
								
							}								

							if (!isError(hslRes)) {
								
								// Histogram bins of luminosity below the low percentage and above
								// the high percentage are cut off before the tables are built.
								// With the default -1 and 999, nothing is cut.
								hslRes = gMediaLib.gsmd_color_hsl_histogram_discard(pLuminosityHisto.getValue(), pHistoSize.getValue(), gNormalizeLowPct, gNormalizeHighPct);
								
							}	
								
							PointerByReference	pHueLUT = new PointerByReference();
							PointerByReference	pSaturationLUT = new PointerByReference();
							PointerByReference	pLuminosityLUT = new PointerByReference();
							PointerByReference	pAlphaLUT = new PointerByReference();
							IntByReference		pLUTSize = new IntByReference();
								
							if (!isError(hslRes)) {
									
								hslRes = gMediaLib.gsmd_color_hsl_open_lookuptables_normalize(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue(), pHueLUT, pSaturationLUT, pLuminosityLUT, pAlphaLUT, pLUTSize);
									
							}
									
							if (pHistoSize.getValue() > 0) {
								
								gMediaLib.gsmd_color_hsl_close_histograms(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue());
								
							}									
								
							if (!isError(hslRes)) {
								
								hueLUT = pHueLUT.getValue();
								saturationLUT = pSaturationLUT.getValue();
								luminosityLUT = pLuminosityLUT.getValue();
								alphaLUT = pAlphaLUT.getValue();
								
								jp2.setWriterNormalizeLuts(hueLUT, saturationLUT, luminosityLUT, alphaLUT, pLUTSize.getValue());
								jp2.setWriterNormalizeIndex(gIndex);								
									
							}

						}
						
						// The RGB copy made only for YCbCr sources is released once the histograms
						// are built. The decoded image in pImageData stays open for tone mapping.
						if (pRGBDataSize.getValue() > 0) {
							
							gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);
							
						}								
						
					}
					
				}
				
				PointerByReference	pRGBData = new PointerByReference();
				IntByReference 		pRGBDataSize = new IntByReference(0);

				if (isNormalized()) {
				
					PointerByReference	pHSLData = new PointerByReference();
					IntByReference 		pHSLDataSize = new IntByReference(0);

					if (isYCbCr) {
						
						result = gMediaLib.gsmd_color_ycbcr422_to_rgb(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 2, 0, pRGBData, pRGBDataSize);
						
					}
									
					if (!isError(result)) {

						if (isYCbCr) {
							
							result = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 1, 0, pHSLData, pHSLDataSize);
							
						} else {
							
							result = gMediaLib.gsmd_color_rgb_to_hsl(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 1, 0, pHSLData, pHSLDataSize);
							
						}
						
					}
								
					if (!isError(result)) {
						
						result = gMediaLib.gsmd_color_hsl_lookup(pHSLData.getValue(), pHSLDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), hueLUT, saturationLUT, luminosityLUT, alphaLUT, aoiDatabarHeight, Pointer.NULL, Pointer.NULL, Pointer.NULL, Pointer.NULL);
						
					}
						
					if (!isError(result)) {
											
						// The HSL result is written back into pRGBData, reusing that buffer when
						// it was already allocated for YCbCr input. For RGB input, a new buffer is
						// allocated.
						result = gMediaLib.gsmd_color_hsl_to_rgb(pHSLData.getValue(), pHSLDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 1, pRGBDataSize.getValue() > 0 ? 1 : 0, pRGBData, pRGBDataSize);
						
					}
					
					if (pHSLDataSize.getValue() > 0) {
						
						gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
						
					}								
										
				}
				
				if (!isError(result)) {
					
					if (isToneMapped()) {
						
						Pointer				parameters = jp2.getWriterTonemapParameters().getValue();
						
						// Tone map parameters are cached per index in the same way as the
						// normalization tables. A stale set is freed before new ones are computed.
						if (parameters != Pointer.NULL && jp2.getWriterTonemapIndex() != gIndex) {
							
							jp2.freeTonemapParameters();
							
							parameters = Pointer.NULL;
							
						}
						
						if (parameters == Pointer.NULL) {
							
							int RGBRes;
							
							// This compares against the same 0x80000000 sentinel assigned above.
							// It is true only if the normalization step did not already open the
							// reduced-size image.
							if (imageRes == 0x80000000) {
							
								if (pIsFrame.getValue() == 0) {
									
									int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
									
									imageRes = imageOpen(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
			
								} else {

									int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
									
									imageRes = gMediaLib.gsmd_jp2_frame_open(jp2.getJP2(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
									
								}

							}

							if (imageRes >= 0) {
							
								if (isYCbCr) {
									
									RGBRes = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 0, 0, pRGBImageData, pRGBImageDataSize);
									
									// For YCbCr, the source image is closed right after conversion
									// because only the RGB copy is needed. The close below
									// therefore takes the RGB branch.
									objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());

								} else {
									
									RGBRes = imageRes;
									
								}
								
							} else {
								
								RGBRes = imageRes;
								
							}
							
							if (RGBRes >= 0) {
								
								// Stored parameters for this index take priority. Only when none
								// load are they computed from the reduced-size image.
								if (loadTonemapParameters(jp2, gIndex)) {
									
									parameters = jp2.getWriterTonemapParameters().getValue();
									jp2.setWriterTonemapIndex(gIndex);
									
								} else {
									
									if (isBW) {
										
										if (gMediaLib.gsmd_color_tonemap_bw_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
											
											parameters = jp2.getWriterTonemapParameters().getValue();
											jp2.setWriterTonemapIndex(gIndex);
											
										} else {
											
											parameters = Pointer.NULL;
											
										}
										
									} else if (isYCbCr) {
										
										if (gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
											
											parameters = jp2.getWriterTonemapParameters().getValue();
											jp2.setWriterTonemapIndex(gIndex);
											
										} else {
											
											parameters = Pointer.NULL;
											
										}																	
										
									} else {
										
										if (gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
											
											parameters = jp2.getWriterTonemapParameters().getValue();
											jp2.setWriterTonemapIndex(gIndex);
											
										} else {
											
											parameters = Pointer.NULL;
											
										}
										
									}
									
								}
								
							} else {
								
								parameters = Pointer.NULL;
								
							}
							
						}

						// Exactly one of the two reduced-size images is still open here: the RGB
						// copy, or the original when there was no conversion.
						if (pRGBImageDataSize.getValue() > 0) {
							
							gMediaLib.gsmd_color_image_close(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), 1);
							
						} else {
							
							objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());
							
						}
						
						if (isNormalized()) {
														
							if (!isError(result)) {
								
								// When the tile was normalized, the tone map input is the RGB
								// result of the HSL step, not the cached 12-bit data.
								result = gMediaLib.gsmd_color_rgb_tonemap(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
								
							}

						} else if (isBW) {
							
							result = gMediaLib.gsmd_color_bw_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
							
						} else if (isYCbCr) {
							
							result = gMediaLib.gsmd_color_ycbcr422_to_rgb_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
							
						} else {
							
							result = gMediaLib.gsmd_color_rgb_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
							
						}
						
					} else {
						
						if (pImageDataSize.getValue() > 0) {
							
							objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());
							
						}
						
						if (isNormalized()) {
														
							// Tables at gShiftLevel are applied to the image and the level-0
							// tables to the databar rows. gShiftLevel must therefore be between 0
							// and 4.
							result = gMediaLib.gsmd_color_rgb_lookup(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());

						} else if (isBW) {
							
							result = gMediaLib.gsmd_color_bw_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
							
						} else if (isYCbCr) {
							
							result = gMediaLib.gsmd_color_ycbcr422_to_rgb_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
							
						} else {
							
							result = gMediaLib.gsmd_color_rgb_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
							
						}
						
					}
					
				}
				
				// The normalized RGB buffer is released on every path, whether or not the lookup
				// or tone mapping succeeded.
				if (pRGBDataSize.getValue() != 0) {
					
					gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);
					
				}
				
				setResult(result, 8);
				
			}
			
			if (jp2.isMJPEG()) {
				
				if (!isError(result)) {
					
					// A motion JPEG tile is cropped from the already decoded frame image. No JPEG
					// bytes are produced, so the data size is reset to 0.
					pJPEG = cropImage(mpegFrameImage, gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height);
					
				} else {
					
					pJPEG = null;
					
				}
				
				pJPEGDataSize.setValue(0);
				gJPEGWidth = jp2.getWriterWidth().getValue();
				gJPEGHeight = jp2.getWriterHeight().getValue();
				
				setResult(result, 9);
				
			} else {
				
				pJPEG = null;

				if (!isError(result)) {
					
					// 75 is the JPEG quality passed to the encoder.
					result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jpg_open(jp2.getWriterImage8Data().getValue(), jp2.getWriterImage8DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 75, pJPEGData, pJPEGDataSize) : -719134300;
					gJPEGWidth = jp2.getWriterWidth().getValue();
					gJPEGHeight = jp2.getWriterHeight().getValue();
					
					setResult(result, 9);
					
				} else if (result == -1) {
					
					int palette = gMediaLib.gsmd_color_get_444_channel_count(jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(),  0);
					
					if (palette >= 3) {
						
						result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jpg_open(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 75, pJPEGData, pJPEGDataSize) : -719134300; 
						
						setResult(result, 9);
						
					}
					
				}
				
			}
			
			unlock();
		}
		
	}
	
}
