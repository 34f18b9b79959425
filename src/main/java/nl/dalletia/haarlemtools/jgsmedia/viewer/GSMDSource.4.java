package nl.dalletia.haarlemtools.jgsmedia.viewer;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;

/**
 * Viewer-side source that turns JP2, DCI or Motion JPEG media into 8 bit JPEG tiles through the
 * native media library, with per-shift-level lookup tables and optional normalization and
 * tonemapping.
 */
public class GSMDSource {

  private final GSMDLibrary gMediaLib = new GSMDLibrary();
  private int gTileWidth = 640;
  private int gTileHeight = 480;
  private final IntByReference gThreads = new IntByReference(-1);
  // Lookup tables per shift level
  private final PointerByReference[] gRedLUTs = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};
  private final PointerByReference[] gGreenLUTs = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};
  private final PointerByReference[] gBlueLUTs = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};
  private final PointerByReference[] gAlphaLUTs = {new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference(), new PointerByReference()};
  /**
   * Keyed by the JP2 ID that each writer resolves through getJP2ID().
   */
  private final TreeMap<Integer, JP2> gJP2Map = new TreeMap<>(new JGSMDIntegerComparator());
  /**
   * Passed as low and high percentages to the luminosity histogram discard when normalization LUTs
   * are built.
   */
  private double gNormalizeLowPct = -1.0;
  private double gNormalizeHighPct = 999.0;

  /**
   * Immutable holder for one Motion JPEG frame: native pointer, size, result codes and position;
   * the position is used to derive frame duration.
   */
  class GSMDFramePointerByReference {

    private final Pointer gPointer;
    private final int gSize;
    private final int gResult;
    private final int gResultAt;
    private final int gPosition;

    public GSMDFramePointerByReference(Pointer pPointer, int pSize, int pResult, int pResultAt, int pPosition) {
      gPointer = pPointer;
      gSize = pSize;
      gResult = pResult;
      gResultAt = pResultAt;
      gPosition = pPosition;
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
   * Renders every missing tile of one image or frame at a given discard and shift level into a
   * GSMDTiledImage, holding the JP2 lock for the whole run.
   */
  class GSMDImageWriter extends GSMDWriter {

    private final int gIndex;
    private final int gDiscardLevel;
    private final int gShiftLevel;
    private final boolean gToneMapped;
    private final int gTileWidth;
    private final int gTileHeight;
    private int gImageWidth;
    private int gImageHeight;
    private final int gDatabarHeight;
    private final double gNormalizeLowPct;
    private final double gNormalizeHighPct;
    private GSMDTiledImage gImage = null;

    @Override
    public void performWrite() {
      IntByReference pPageIndex = new IntByReference(0);
      IntByReference pIndex = new IntByReference(0);
      IntByReference pIsFrame = new IntByReference(0);

      // An ID without a map entry yields a fresh JP2, which the isOpen check below turns into an
      // early return.
      JP2 jp2 = gJP2Map.get(getJP2ID());
      if (jp2 == null) {
        jp2 = new JP2();
      }
      // Every return after a successful lock must call unlock(), including the early exits below.
      if (!lock(jp2)) return;
      if (!jp2.isOpen()) {
        unlock();
        return;
      }

      if (jp2.isMJPEG()) {
        // Motion JPEG frames are addressed directly by index
        pPageIndex.setValue(0);
        pIndex.setValue(gIndex);
        pIsFrame.setValue(1);
      } else {
        // Resolve page index, index and frame flag
        if (getIndices(jp2.getJP2(), jp2.isDCI(), gIndex, pPageIndex, pIndex, pIsFrame) < 0) {
          unlock();
          return;
        }
      }

      // Select current and previous motion JPEG frame
      GSMDFramePointerByReference[] mpegFrames = jp2.isMJPEG() ? jp2.getFrames() : new GSMDFramePointerByReference[0];
      GSMDFramePointerByReference mpegFrame, mpegPreviousFrame;
      if (gIndex < 0) {
        // A negative index selects a Motion JPEG frame one-based: -1 is frame 0 with no previous
        // frame, and -3 is frame 2 with frame 1 as previous. Indices outside the frame list leave
        // the frame null.
        int absIndex = Math.abs(gIndex) - 1;
        mpegFrame = (0 <= absIndex && absIndex < mpegFrames.length) ? mpegFrames[absIndex] : null;
        mpegPreviousFrame = (0 <= absIndex - 1 && absIndex - 1 < mpegFrames.length) ? mpegFrames[absIndex - 1] : null;
      } else {
        mpegFrame = null;
        mpegPreviousFrame = null;
      }
      BufferedImage mpegFrameImage = loadBufferedImage(mpegFrame);
      // A missing frame counts as position 0, so the first frame's duration equals its own
      // position.
      int mpegFramePosition = mpegFrame == null ? 0 : mpegFrame.getPosition();
      int mpegPreviousFramePosition = mpegPreviousFrame == null ? 0 : mpegPreviousFrame.getPosition();

      // Determine dimensions of the scaled image if unknown
      if (gImageWidth <= 0 || gImageHeight <= 0) {
        if (jp2.isMJPEG()) {
          if (mpegFrameImage == null) {
            gImageWidth = 0;
            gImageHeight = 0;
          } else {
            IntByReference pWidth = new IntByReference(0);
            IntByReference pHeight = new IntByReference(0);
            int res = getFrameDimensions(mpegFrameImage,gDiscardLevel, pWidth, pHeight);
            if (isError(res)) {
              gImageWidth = 0;
              gImageHeight = 0;
            } else {
              gImageWidth = pWidth.getValue();
              gImageHeight = pHeight.getValue();
            }
          }
        } else if (gMediaLib == null) {
          gImageWidth = 0;
          gImageHeight = 0;
        } else {
          IntByReference pLeft = new IntByReference(0);
          IntByReference pTop = new IntByReference(0);
          IntByReference pWidth = new IntByReference(0);
          IntByReference pHeight = new IntByReference(0);
          IntByReference pPalette = new IntByReference(0);
          IntByReference pAlpha = new IntByReference(0);
          IntByReference pDuration = new IntByReference(0);
          DoubleByReference pScaleX = new DoubleByReference(0d);
          DoubleByReference pScaleY = new DoubleByReference(0d);
          PointerByReference pIProperty = new PointerByReference();
          int res;
          if (pIsFrame.getValue() == 0) {
            res = getImageDimensions(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProperty);
          } else {
            res = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, pWidth, pHeight, pPalette, pDuration);
          }
          if (res < 0) {
            gImageWidth = 0;
            gImageHeight = 0;
          } else {
            gImageWidth = pWidth.getValue();
            gImageHeight = pHeight.getValue();
          }
        }
      }

      // Convert tile, image and databar sizes to full resolution coordinates
      double pw2disc = GSMDHMath.pow(2d, gDiscardLevel);
      // Fixed factor 4, matching the discard level 2 used below for the full-frame histogram and
      // tonemap images.
      double pw2tdisc = GSMDHMath.pow(2d, 2d);
      // Tile sizes are scaled up to full resolution coordinates. For example, discard level 2
      // turns a 640 wide tile into 2560.
      int absTileWidth = (int) Math.round(gTileWidth * pw2disc);
      int absTileHeight = (int) Math.round(gTileHeight * pw2disc);
      int absImageWidth = (int) (gImageWidth * pw2disc);
      int absImageHeight = (int) (gImageHeight * pw2disc);
      int absDatabarHeight = (int) (gDatabarHeight * pw2disc);
      // Databar height at the factor-4 scale of the full-frame analysis images. For example,
      // discard level 1 and a databar height of 20 give 40 at full resolution and 10 here.
      int imageDatabarHeight = (int) ((double) absDatabarHeight/pw2tdisc);
      gImage = new GSMDTiledImage(jp2.getIndex(), gIndex, gDiscardLevel, gShiftLevel, gToneMapped, gImageWidth, gImageHeight, gTileWidth, gTileHeight);
      Point[] tiles = gImage.getMissingTiles();
      Rectangle dbaoi = new Rectangle();
      Rectangle imageBounds = new Rectangle(0, 0, absImageWidth, absImageHeight);
      // A negative databar height puts the bar at the top (y = 0) and a positive one at the bottom
      // edge; the rectangle height is always the absolute value.
      Rectangle databarBounds = new Rectangle(0, absDatabarHeight < 0 ? 0: absImageHeight - absDatabarHeight, absImageWidth, Math.abs(absDatabarHeight));

      // Render missing tiles
      int sign = absDatabarHeight < 0 ? -1 : absDatabarHeight > 0 ? 1 : 0;
      PointerByReference pJPEGData = new PointerByReference();
      IntByReference pJPEGDataSize = new IntByReference(0);
      for (Point tile : tiles) {
        // Determine area of interest
        Rectangle aoi = new Rectangle(tile.x * absTileWidth, tile.y * absTileHeight, absTileWidth, absTileHeight);
        // Clipping to the image makes edge tiles narrower or shorter than a full tile.
        Rectangle.intersect(aoi, imageBounds, aoi);
        Rectangle.intersect(databarBounds, aoi, dbaoi);
        // The databar part of this tile, converted back to scaled pixels with the side sign
        // restored. A tile that misses the bar gets 0.
        int aoiDatabarHeight = sign * (int) Math.round(Math.max(0, Math.min(aoi.height, dbaoi.height)) / pw2disc);

        if (gMediaLib != null) {
          // Get dimensions of the tile area
          int prevWidth = jp2.getWriterWidth().getValue();
          int prevHeight = jp2.getWriterHeight().getValue();
          int prevPalette = jp2.getWriterPalette().getValue();
          int result;
          if (mpegFrameImage != null) {
            // When the source is closed or the writer is stopping, the native call is skipped and
            // the error code is used, so the remaining steps fall through.
            result = jp2.isOpen() && !isStopping() ? getFrameDimensionsArea(mpegFrameImage, gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterWidth(), jp2.getWriterHeight()) : -719134300;
            // Motion JPEG tiles are treated as palette 1. Their duration is the position gap to
            // the previous frame, and they have no offset and unit scale.
            jp2.getWriterPalette().setValue(1);
            jp2.getWriterDuration().setValue(mpegFramePosition - mpegPreviousFramePosition);
            jp2.getWriterLeft().setValue(0);
            jp2.getWriterTop().setValue(0);
            jp2.getWriterScaleX().setValue(1d);
            jp2.getWriterScaleY().setValue(1d);
            jp2.getWriterIProperty().setValue(null);
          } else if (pIsFrame.getValue() == 0) {
            result = jp2.isOpen() && !isStopping() ? getImageDimensionsArea(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterLeft(), jp2.getWriterTop(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterAlpha(), jp2.getWriterScaleX(), jp2.getWriterScaleY(), jp2.getWriterIProperty()) : -719134300;
            jp2.getWriterDuration().setValue(0);
          } else {
            // The frame variant returns no offset, alpha, scale or property, so those writer
            // fields are reset to avoid reusing values from an earlier image.
            result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jp2_get_frame_dimensions_area(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterDuration()) : -719134300;
            jp2.getWriterLeft().setValue(0);
            jp2.getWriterTop().setValue(0);
            jp2.getWriterAlpha().setValue(0);
            jp2.getWriterScaleX().setValue(0d);
            jp2.getWriterScaleY().setValue(0d);
            jp2.getWriterIProperty().setValue(null);
          }
          // The last argument identifies the pipeline stage (5 dimensions, 6 data, 8 color, 9
          // JPEG) under which this tile's result is recorded.
          setResult(tile.x, tile.y, result, 5);

          // Get data of scaled image
          if (!isError(result) && !jp2.isMJPEG()) {
            // A changed size or palette makes the cached 12 bit buffer unusable, so it is freed
            // before the open-area call allocates a new one.
            if (prevWidth != jp2.getWriterWidth().getValue() || prevHeight != jp2.getWriterHeight().getValue() || prevPalette != jp2.getWriterPalette().getValue()) {
              jp2.freeData();
            }
            if (pIsFrame.getValue() == 0) {
              // A nonzero existing buffer size tells the library to reuse the cached buffer
              // instead of allocating.
              result = jp2.isOpen() && !isStopping() ? imageOpenArea(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, null, jp2.getWriterImage12DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage12Data(), jp2.getWriterImage12DataSize(), jp2.getWriterLeft(), jp2.getWriterTop(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterAlpha(), jp2.getWriterScaleX(), jp2.getWriterScaleY(), jp2.getWriterIProperty(), gThreads) : -719134300;
              jp2.getWriterDuration().setValue(0);
            } else {
              result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jp2_frame_open_area(jp2.getJP2(), pIndex.getValue(), gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height, null, jp2.getWriterImage12DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage12Data(), jp2.getWriterImage12DataSize(), jp2.getWriterWidth(), jp2.getWriterHeight(), jp2.getWriterPalette(), jp2.getWriterDuration(), gThreads) : -719134300;
              jp2.getWriterLeft().setValue(0);
              jp2.getWriterTop().setValue(0);
              jp2.getWriterScaleX().setValue(0d);
              jp2.getWriterScaleY().setValue(0d);
              jp2.getWriterIProperty().setValue(null);
            }
            setResult(tile.x, tile.y, result, 6);
          }

          // Abort when the source was closed or the writer is stopping
          if (!isError(result) && (!jp2.isOpen() || isStopping())) {
            result = -719134300;
          }

          // Convert scaled data to 8 bit image data
          if (!isError(result) && !jp2.isMJPEG()) {
            // Palette 0 is handled as black and white and palette 2 as YCbCr 4:2:2; any other
            // value takes the RGB path.
            boolean isBW = jp2.getWriterPalette().getValue() == 0;
            boolean isYCbCr = jp2.getWriterPalette().getValue() == 2;
            PointerByReference pImageData = new PointerByReference();
            IntByReference pImageDataSize = new IntByReference(0);
            PointerByReference pRGBImageData = new PointerByReference();
            IntByReference pRGBImageDataSize = new IntByReference(0);
            IntByReference pImageLeft = new IntByReference(0);
            IntByReference pImageTop = new IntByReference(0);
            IntByReference pImageWidth = new IntByReference(0);
            IntByReference pImageHeight = new IntByReference(0);
            IntByReference pImageDuration = new IntByReference(0);
            IntByReference pImagePalette = new IntByReference(0);
            IntByReference pImageAlpha = new IntByReference(0);
            DoubleByReference pImageScaleX = new DoubleByReference(1d);
            DoubleByReference pImageScaleY = new DoubleByReference(1d);
            PointerByReference pImageIProp = new PointerByReference();
            // Sentinel meaning the full frame has not been opened yet, so the tonemap step can
            // reuse a frame opened for normalization.
            int imageRes = Integer.MIN_VALUE;
            Pointer hueLUT = jp2.getWriterNormalizeHueLut();
            Pointer saturationLUT = jp2.getWriterNormalizeSaturationLut();
            Pointer luminosityLUT = jp2.getWriterNormalizeLuminosityLut();
            Pointer alphaLUT = jp2.getWriterNormalizeAlphaLut();

            // Get normalization LUTs
            if (isNormalized()) {
              // Normalization LUTs are cached per image index. A LUT set that belongs to another
              // index is dropped and rebuilt.
              if ((hueLUT != null || saturationLUT != null || luminosityLUT != null || alphaLUT != null) && jp2.getWriterNormalizeIndex() != gIndex) {
                jp2.freeNormalizeLuts();
                hueLUT = null;
                saturationLUT = null;
                luminosityLUT = null;
                alphaLUT = null;
              }
              if (hueLUT == null || saturationLUT == null || luminosityLUT == null || alphaLUT == null) {
                // Get full frame at discard level 2 for normalization
                PointerByReference pHueHisto = new PointerByReference();
                PointerByReference pSaturationHisto = new PointerByReference();
                PointerByReference pLuminosityHisto = new PointerByReference();
                PointerByReference pAlphaHisto = new PointerByReference();
                IntByReference pHistoSize = new IntByReference(0);
                PointerByReference pRGBData = new PointerByReference();
                IntByReference pRGBDataSize = new IntByReference(0);
                if (pIsFrame.getValue() == 0) {
                  // Histograms come from the whole frame at about discard level 2, not from this
                  // tile, so every tile of the image uses the same LUTs.
                  int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
                  imageRes = imageOpen(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
                } else {
                  int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
                  imageRes = gMediaLib.gsmd_jp2_frame_open(jp2.getJP2(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
                }

                if (!isError(imageRes) && isYCbCr) {
                  result = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 2, 0, pRGBData, pRGBDataSize);
                }

                // Get histograms of image
                if (!isError(imageRes)) {
                  PointerByReference pHSLData = new PointerByReference();
                  IntByReference pHSLDataSize = new IntByReference(0);
                  int hslRes;
                  if (isYCbCr) {
                    hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                  } else {
                    hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                  }
                  if (!isError(hslRes)) {
                    hslRes = gMediaLib.gsmd_color_hsl_open_histograms(pHSLData.getValue(), pHSLDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, pHueHisto, pSaturationHisto, pLuminosityHisto, pAlphaHisto, pHistoSize);
                  }
                  // HSL data is released whenever it was allocated, even if the histogram step
                  // failed.
                  if (pHSLDataSize.getValue() > 0) gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
                  if (!isError(hslRes)) {
                    // Clips the luminosity histogram to the configured low and high percentages
                    // before the LUTs are derived from it.
                    hslRes = gMediaLib.gsmd_color_hsl_histogram_discard(pLuminosityHisto.getValue(), pHistoSize.getValue(), gNormalizeLowPct, gNormalizeHighPct);
                  }

                  // Create normalization LUTs and release media library memory
                  PointerByReference pHueLUT = new PointerByReference();
                  PointerByReference pSaturationLUT = new PointerByReference();
                  PointerByReference pLuminosityLUT = new PointerByReference();
                  PointerByReference pAlphaLUT = new PointerByReference();
                  IntByReference pLUTSize = new IntByReference();
                  if (!isError(hslRes)) {
                    hslRes = gMediaLib.gsmd_color_hsl_open_lookuptables_normalize(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue(), pHueLUT, pSaturationLUT, pLuminosityLUT, pAlphaLUT, pLUTSize);
                  }
                  // Histograms are closed before the LUTs are stored; the LUTs are separate
                  // allocations owned by the JP2 afterwards.
                  if (pHistoSize.getValue() > 0) gMediaLib.gsmd_color_hsl_close_histograms(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue());

                  // Store LUT after histogram cleanup
                  if (!isError(hslRes)) {
                    hueLUT = pHueLUT.getValue();
                    saturationLUT = pSaturationLUT.getValue();
                    luminosityLUT = pLuminosityLUT.getValue();
                    alphaLUT = pAlphaLUT.getValue();
                    jp2.setWriterNormalizeLuts(hueLUT, saturationLUT, luminosityLUT, alphaLUT, pLUTSize.getValue());
                    jp2.setWriterNormalizeIndex(gIndex);
                  }
                }

                // Release media library memory
                if (pRGBDataSize.getValue() > 0) gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);
              }
            }

            // Normalize image
            PointerByReference pRGBData = new PointerByReference();
            IntByReference pRGBDataSize = new IntByReference(0);
            // Normalization runs on this tile's 12 bit data, with YCbCr first converted to RGB,
            // then HSL lookup and back to RGB. The tonemap and lookup steps below then read
            // pRGBData instead of the cached 12 bit buffer.
            if (isNormalized()) {
              PointerByReference pHSLData = new PointerByReference();
              IntByReference pHSLDataSize = new IntByReference(0);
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
                // The tile's signed databar height is passed here, unlike the full-frame analysis,
                // which used imageDatabarHeight.
                result = gMediaLib.gsmd_color_hsl_lookup(pHSLData.getValue(), pHSLDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), hueLUT, saturationLUT, luminosityLUT, alphaLUT, aoiDatabarHeight, null, null, null, null);
              }
              if (!isError(result)) {
                result = gMediaLib.gsmd_color_hsl_to_rgb(pHSLData.getValue(), pHSLDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 1, pRGBDataSize.getValue() > 0 ? 1 : 0, pRGBData, pRGBDataSize);
              }

              // Release media library memory
              if (pHSLDataSize.getValue() > 0) gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
            }

            // Tonemap image or apply lookup tables
            if (!isError(result)) {
              if (isToneMapped()) {
                // Load tonemap parameters
                Pointer parameters = jp2.getWriterTonemapParameters().getValue();
                // Tonemap parameters are cached per image index, like the normalization LUTs.
                if (parameters != null && jp2.getWriterTonemapIndex() != gIndex) {
                  jp2.freeTonemapParameters();
                  parameters = null;
                }

                // Get image if no tonemap parameters set
                if (parameters == null) {

                  // Get full frame at discard level 2 for tonemapping
                  if (imageRes == Integer.MIN_VALUE) {
                    if (pIsFrame.getValue() == 0) {
                      int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
                      imageRes = imageOpen(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
                    } else {
                      int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
                      imageRes = gMediaLib.gsmd_jp2_frame_open(jp2.getJP2(), pIndex.getValue(), discard, null, pImageDataSize.getValue() > 0 ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
                    }
                  }

                  // Convert YCbCr image if required
                  int RGBRes;
                  if (imageRes >= 0) {
                    if (isYCbCr) {
                      RGBRes = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 0, 0, pRGBImageData, pRGBImageDataSize);
                      // After conversion only the RGB copy is needed, so the YCbCr source frame is
                      // closed here.
                      objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());
                    } else {
                      RGBRes = imageRes;
                    }
                  } else {
                    RGBRes = imageRes;
                  }

                  // Determine tonemap parameters
                  if (RGBRes >= 0) {
                    // Parameters loaded for this index take precedence over deriving them from the
                    // frame histogram.
                    if (loadTonemapParameters(jp2, gIndex)) {
                      parameters = jp2.getWriterTonemapParameters().getValue();
                      jp2.setWriterTonemapIndex(gIndex);
                    } else if (isBW) {
                      if (gMediaLib.gsmd_color_tonemap_bw_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
                        parameters = jp2.getWriterTonemapParameters().getValue();
                        jp2.setWriterTonemapIndex(gIndex);
                      } else {
                        parameters = null;
                      }
                    } else if (isYCbCr) {
                      if (gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
                        parameters = jp2.getWriterTonemapParameters().getValue();
                        jp2.setWriterTonemapIndex(gIndex);
                      } else {
                        parameters = null;
                      }
                    } else {
                      if (gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0) {
                        parameters = jp2.getWriterTonemapParameters().getValue();
                        jp2.setWriterTonemapIndex(gIndex);
                      } else {
                        parameters = null;
                      }
                    }

                    // Release media library memory
                    if (pRGBImageDataSize.getValue() > 0) {
                      gMediaLib.gsmd_color_image_close(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), 1);
                    } else {
                      objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());
                    }
                  } else {
                    // Without a full frame the tonemap calls below get null parameters.
                    parameters = null;
                  }
                }

                // Create image from scaled data
                if (isNormalized()) {
                  // Normalized data is already RGB, so the RGB tonemap is used whatever the
                  // palette.
                  if (!isError(result)) {
                    result = gMediaLib.gsmd_color_rgb_tonemap(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
                  }
                } else {
                  if (isBW) {
                    result = gMediaLib.gsmd_color_bw_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
                  } else if (isYCbCr) {
                    result = gMediaLib.gsmd_color_ycbcr422_to_rgb_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
                  } else {
                    result = gMediaLib.gsmd_color_rgb_tonemap(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), aoiDatabarHeight, 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize(), parameters);
                  }
                }
              } else {
                // Remove full resolution frame if it was retrieved above
                if (pImageDataSize.getValue() > 0) objectClose(jp2.isDCI(), pImageData.getValue(), pImageDataSize.getValue());

                // Create image from scaled data
                if (isNormalized()) {
                  // The table set for gShiftLevel is paired with the set at level 0, so both must
                  // have been created before tiles render.
                  result = gMediaLib.gsmd_color_rgb_lookup(pRGBData.getValue(), pRGBDataSize.getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
                } else {
                  if (isBW) {
                    result = gMediaLib.gsmd_color_bw_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
                  } else if (isYCbCr) {
                    result = gMediaLib.gsmd_color_ycbcr422_to_rgb_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
                  } else {
                    result = gMediaLib.gsmd_color_rgb_lookup(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), gRedLUTs[gShiftLevel].getValue(), gGreenLUTs[gShiftLevel].getValue(), gBlueLUTs[gShiftLevel].getValue(), gAlphaLUTs[gShiftLevel].getValue(), aoiDatabarHeight, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, jp2.getWriterImage8DataSize().getValue() > 0 ? 1 : 0, jp2.getWriterImage8Data(), jp2.getWriterImage8DataSize());
                  }
                }
              }
            }

            // Release media library memory
            if (pRGBDataSize.getValue() != 0) gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);

            setResult(tile.x, tile.y, result, 8);
          }

          // Create JPEG data or buffered image of tile
          BufferedImage pJPEG = null;
          if (jp2.isMJPEG()) {
            if (!isError(result)) {
              // Create buffered image of tile
              pJPEG = cropImage(mpegFrameImage, gDiscardLevel, aoi.x, aoi.y, aoi.width, aoi.height);
            }
            pJPEGDataSize.setValue(0);
            setResult(tile.x, tile.y, result, 9);
          } else {
            if (!isError(result)) {
              // Encodes the 8 bit tile at quality 75.
              result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jpg_open(jp2.getWriterImage8Data().getValue(), jp2.getWriterImage8DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 75, pJPEGData, pJPEGDataSize) : -719134300;
              setResult(tile.x, tile.y, result, 9);
            } else if (result == -1) {
              int channelCount = gMediaLib.gsmd_color_get_444_channel_count(jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 0);
              if (channelCount >= 3) {
                result = jp2.isOpen() && !isStopping() ? gMediaLib.gsmd_jpg_open(jp2.getWriterImage12Data().getValue(), jp2.getWriterImage12DataSize().getValue(), jp2.getWriterWidth().getValue(), jp2.getWriterHeight().getValue(), 75, pJPEGData, pJPEGDataSize) : -719134300;
                setResult(tile.x, tile.y, result, 9);
              }
            }
          }

          // Mark tile as rendered
          if (!isError(result)) {
            // Only successful tiles are marked rendered, so failed or aborted tiles stay in the
            // missing set for a later pass.
            gImage.setRendered(tile.x, tile.y, gTileWidth, gTileHeight, pJPEGData.getValue(), pJPEGDataSize.getValue(), pJPEG);
          }
        }

      }

      unlock();
    }

  }

}
