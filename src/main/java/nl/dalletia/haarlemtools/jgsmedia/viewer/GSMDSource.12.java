package nl.dalletia.haarlemtools.jgsmedia.viewer;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;

public class GSMDSource {
    
    private final GSMDLibrary gMediaLib = new GSMDLibrary();
    
    private final PointerByReference gStreamData = new PointerByReference();
    private final IntByReference gStreamDataSize = new IntByReference();
    
    private final IntByReference gThreads = new IntByReference(-1);
    
    private final PointerByReference[] gRedLUTs = {new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference()};
    private final PointerByReference[] gGreenLUTs = {new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference()};
    private final PointerByReference[] gBlueLUTs = {new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference()};
    private final PointerByReference[] gAlphaLUTs = {new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference()};
    
    private final ArrayList<JP2> gJP2s = new ArrayList<>();
    
    private double gNormalizeLowPct = -1.0;
    private double gNormalizeHighPct = 999.0;
    
    class GSMDFramePointerByReference {
        private final Pointer gPointer;
        private final int gSize;
        private final int gResult;
        private final int gResultAt;
        private final int gPosition;
        
        public GSMDFramePointerByReference(Pointer pointer, int size, int result, int resultAt, int position){
            gPointer = pointer;
            gSize = size;
            gResult = result;
            gResultAt = resultAt;
            gPosition = position;
        }
        
        public Pointer getPointer(){
            return gPointer;
        }
        
        public int getSize(){
            return gSize;
        }
        
        public int getResult(){
            return gResult;
        }
        
        public int getResultAt(){
            return gResultAt;
        }
        
        public int getPosition(){
            return gPosition;
        }
    }
    
    private int saveAs(File f, int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap){
        if(gMediaLib == null){
            return -13;
        }
        
        // An out-of-range JP2Index yields an empty JP2 whose isOpen check fails below, but the
        // getID call on the next line indexes the list directly and throws for such an index
        // before that check is reached.
        JP2 jp2 = (JP2Index >= 0 && JP2Index < gJP2s.size()) ? gJP2s.get(JP2Index) : new JP2();
        boolean JP2Open = jp2.isOpen();
        Pointer jp2Pointer = jp2.getJP2();
        boolean isDCI = jp2.isDCI();
        boolean isMPEG = jp2.isMJPEG();
        gJP2s.get(JP2Index).getID();
        
        // The databar height is scaled back up by 2^discardLevel and then divided by 4, which
        // gives its height at discard level 2, the level the analysis decodes request; for example
        // 32 rows at discard 1 become 64, then 16.
        double pw2disc = GSMDHMath.pow(2.0, discardLevel);
        double pw2tdisc = GSMDHMath.pow(2.0, 2.0);
        int absDatabarHeight = (int)(getDatabarHeight(JP2Index, index, discardLevel) * pw2disc);
        int imageDatabarHeight = (int)(absDatabarHeight / pw2tdisc);
        
        if(!JP2Open){
            return -13;
        }
        
        String filename = getAbsolutePath(f);
        String loname = filename.toLowerCase();
        int res = -1;
        if(isMPEG){
            if(loname.endsWith(".jpg")){
                if(index >= 0){
                    res = -3;
                } else {
                    GSMDFramePointerByReference[] frames = jp2.getFrames();
                    // For MJPEG sources only negative indices name frames: -1 selects frame 0, -2
                    // frame 1 and so on; zero and positive indices are rejected with -3.
                    int absIndex = Math.abs(index) - 1;
                    if(absIndex >= 0 && absIndex < frames.length){
                        GSMDFramePointerByReference frame = frames[absIndex];
                        BufferedImage image = loadBufferedImage(frame);
                        // Only the MJPEG branch honours the ".jpg" extension; any other name
                        // leaves res at -1 for these sources.
                        BufferedImage resizedImage = resizeImage(image, discardLevel);
                        File jpf = new File(filename);
                        try {
                            ImageIO.write(resizedImage, "jpg", jpf);
                            res = 0;
                        } catch (IOException ex) {
                            res = -14;
                        }
                    } else {
                        res = -3;
                    }
                }
            }
        } else {
            if(loname.endsWith(".jpg")){
                PointerByReference pImage12Data = new PointerByReference();
                IntByReference pImage12DataSize = new IntByReference(0);
                PointerByReference pImage8Data = new PointerByReference();
                IntByReference pImage8DataSize = new IntByReference(0);
                PointerByReference pJPEGData = new PointerByReference();
                IntByReference pJPEGDataSize = new IntByReference(0);
                IntByReference pLeft = new IntByReference(0);
                IntByReference pTop = new IntByReference(0);
                IntByReference pWidth = new IntByReference(0);
                IntByReference pHeight = new IntByReference(0);
                IntByReference pPalette = new IntByReference(0);
                IntByReference pAlpha = new IntByReference(0);
                IntByReference pDuration = new IntByReference(0);
                IntByReference pPageIndex = new IntByReference(0);
                IntByReference pIndex = new IntByReference(0);
                IntByReference pIsFrame = new IntByReference(0);
                DoubleByReference pScaleX = new DoubleByReference(0.0);
                DoubleByReference pScaleY = new DoubleByReference(0.0);
                PointerByReference pIProperty = new PointerByReference(Pointer.NULL);
                // The combined index is split into a page and an index, and pIsFrame tells whether
                // it refers to a still image or to a frame, which decides the decode call used.
                res = getIndices(jp2Pointer, isDCI, index, pPageIndex, pIndex, pIsFrame);
                if(res >= 0){
                    if(pIsFrame.getValue() == 0){
                        res = imageOpen(jp2Pointer, isDCI, pPageIndex.getValue(), pIndex.getValue(), discardLevel, null, 0, pImage12Data, pImage12DataSize, pLeft, pTop, pWidth, pHeight, pPalette, pAlpha, pScaleX, pScaleY, pIProperty, gThreads);
                    } else {
                        res = gMediaLib.gsmd_jp2_frame_open(jp2Pointer, pIndex.getValue(), discardLevel, null, 0, pImage12Data, pImage12DataSize, pWidth, pHeight, pPalette, pDuration, gThreads);
                    }
                }
                if(!isError(res)){
                    int dbh = getDatabarHeight(JP2Index, index, discardLevel);
                    // Palette 0 is treated as black and white and palette 2 as YCbCr 4:2:2; every
                    // other value takes the RGB paths.
                    boolean isBW = (pPalette.getValue() == 0);
                    boolean isYCbCr = (pPalette.getValue() == 2);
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
                    DoubleByReference pImageScaleX = new DoubleByReference(1.0);
                    DoubleByReference pImageScaleY = new DoubleByReference(1.0);
                    PointerByReference pImageIProp = new PointerByReference();
                    int imageRes = Integer.MIN_VALUE;
                    Pointer hueLUT = jp2.getWriterNormalizeHueLut();
                    Pointer saturationLUT = jp2.getWriterNormalizeSaturationLut();
                    Pointer luminosityLUT = jp2.getWriterNormalizeLuminosityLut();
                    Pointer alphaLUT = jp2.getWriterNormalizeAlphaLut();
                    if(isNormalized()){
                        // Cached normalize tables belong to the image index they were built for;
                        // when the requested index differs they are freed and rebuilt, so a cache
                        // hit only happens when saving the same index twice in a row.
                        if((hueLUT != Pointer.NULL || saturationLUT != Pointer.NULL || luminosityLUT != Pointer.NULL || alphaLUT != Pointer.NULL) && jp2.getWriterNormalizeIndex() != index){
                            jp2.freeNormalizeLuts();
                            hueLUT = saturationLUT = luminosityLUT = alphaLUT = Pointer.NULL;
                        }
                        if(hueLUT == Pointer.NULL || saturationLUT == Pointer.NULL || luminosityLUT == Pointer.NULL || alphaLUT == Pointer.NULL){
                            PointerByReference pHueHisto = new PointerByReference();
                            PointerByReference pSaturationHisto = new PointerByReference();
                            PointerByReference pLuminosityHisto = new PointerByReference();
                            PointerByReference pAlphaHisto = new PointerByReference();
                            IntByReference pHistoSize = new IntByReference(0);
                            PointerByReference pRGBData = new PointerByReference();
                            IntByReference pRGBDataSize = new IntByReference(0);
                            if(pIsFrame.getValue() == 0){
                                // Histograms and tonemap statistics are taken from a separate,
                                // coarser decode chosen for analysis, not from the full-resolution
                                // image being saved, so the tables come out the same whatever
                                // discard level the caller asked for.
                                int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
                                // The reuse flag passed here is 1 only when pImageData already
                                // holds a buffer; on this first analysis decode the size is still
                                // zero, so a fresh buffer is allocated.
                                imageRes = imageOpen(jp2Pointer, isDCI, pPageIndex.getValue(), pIndex.getValue(), discard, null, (pImageDataSize.getValue() > 0) ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
                            } else {
                                int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
                                imageRes = gMediaLib.gsmd_jp2_frame_open(jp2Pointer, pIndex.getValue(), discard, null, (pImageDataSize.getValue() > 0) ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
                            }
                            if(!isError(imageRes) && isYCbCr){
                                // YCbCr data must be turned into RGB first because the HSL
                                // conversion below accepts RGB input only.
                                res = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 2, 0, pRGBData, pRGBDataSize);
                            }
                            if(!isError(imageRes)){
                                PointerByReference pHSLData = new PointerByReference();
                                IntByReference pHSLDataSize = new IntByReference(0);
                                int hslRes = -1;
                                if(isYCbCr){
                                    hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                                } else {
                                    hslRes = gMediaLib.gsmd_color_rgb_to_hsl(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                                }
                                if(!isError(hslRes)){
                                    hslRes = gMediaLib.gsmd_color_hsl_open_histograms(pHSLData.getValue(), pHSLDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, pHueHisto, pSaturationHisto, pLuminosityHisto, pAlphaHisto, pHistoSize);
                                }
                                // The HSL buffer is released whenever one was allocated, even if
                                // building the histograms failed.
                                if(pHSLDataSize.getValue() > 0){
                                    gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
                                }
                                if(!isError(hslRes)){
                                    // Only the luminosity histogram is clipped with the low and
                                    // high percentages; the defaults of -1 and 999 lie outside 0
                                    // to 100.
                                    hslRes = gMediaLib.gsmd_color_hsl_histogram_discard(pLuminosityHisto.getValue(), pHistoSize.getValue(), gNormalizeLowPct, gNormalizeHighPct);
                                }
                                PointerByReference pHueLUT = new PointerByReference();
                                PointerByReference pSaturationLUT = new PointerByReference();
                                PointerByReference pLuminosityLUT = new PointerByReference();
                                PointerByReference pAlphaLUT = new PointerByReference();
                                IntByReference pLUTSize = new IntByReference();
                                if(!isError(hslRes)){
                                    hslRes = gMediaLib.gsmd_color_hsl_open_lookuptables_normalize(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue(), pHueLUT, pSaturationLUT, pLuminosityLUT, pAlphaLUT, pLUTSize);
                                }
                                if(pHistoSize.getValue() > 0){
                                    gMediaLib.gsmd_color_hsl_close_histograms(pHueHisto.getValue(), pSaturationHisto.getValue(), pLuminosityHisto.getValue(), pAlphaHisto.getValue(), pHistoSize.getValue());
                                }
                                if(!isError(hslRes)){
                                    hueLUT = pHueLUT.getValue();
                                    saturationLUT = pSaturationLUT.getValue();
                                    luminosityLUT = pLuminosityLUT.getValue();
                                    alphaLUT = pAlphaLUT.getValue();
                                    // The new tables are handed to the JP2, which owns and later
                                    // frees them, keyed by this index for reuse on the next save.
                                    jp2.setWriterNormalizeLuts(hueLUT, saturationLUT, luminosityLUT, alphaLUT, pLUTSize.getValue());
                                    jp2.setWriterNormalizeIndex(index);
                                }
                            }
                            if(pRGBDataSize.getValue() > 0){
                                gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);
                            }
                        }
                    }
                    PointerByReference pRGBData = new PointerByReference();
                    IntByReference pRGBDataSize = new IntByReference(0);
                    if(isNormalized()){
                        PointerByReference pHSLData = new PointerByReference();
                        IntByReference pHSLDataSize = new IntByReference(0);
                        if(isYCbCr){
                            // The full-resolution image goes through the same path as the analysis
                            // image: YCbCr to RGB, then to HSL, then the lookup.
                            res = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 2, 0, pRGBData, pRGBDataSize);
                        }
                        if(!isError(res)){
                            if(isYCbCr){
                                res = gMediaLib.gsmd_color_rgb_to_hsl(pRGBData.getValue(), pRGBDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                            } else {
                                res = gMediaLib.gsmd_color_rgb_to_hsl(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 1, 0, pHSLData, pHSLDataSize);
                            }
                        }
                        if(!isError(res)){
                            res = gMediaLib.gsmd_color_hsl_lookup(pHSLData.getValue(), pHSLDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), hueLUT, saturationLUT, luminosityLUT, alphaLUT, dbh, Pointer.NULL, Pointer.NULL, Pointer.NULL, Pointer.NULL);
                        }
                        if(!isError(res)){
                            // The reuse flag is 1 when an RGB buffer already exists from the YCbCr
                            // step, so the normalized result is written back into it.
                            res = gMediaLib.gsmd_color_hsl_to_rgb(pHSLData.getValue(), pHSLDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 1, (pRGBDataSize.getValue() > 0) ? 1 : 0, pRGBData, pRGBDataSize);
                        }
                        if(pHSLDataSize.getValue() > 0){
                            gMediaLib.gsmd_color_image_close(pHSLData.getValue(), pHSLDataSize.getValue(), 0);
                        }
                    }
                    if(!isError(res)){
                        if(tonemap){
                            Pointer parameters = jp2.getWriterTonemapParameters().getValue();
                            if(parameters != Pointer.NULL && jp2.getWriterTonemapIndex() != index){
                                jp2.freeTonemapParameters();
                                parameters = Pointer.NULL;
                            }
                            if(parameters == Pointer.NULL){
                                // Integer.MIN_VALUE is the marker that no analysis decode has run
                                // yet; when normalization already decoded the analysis image, that
                                // buffer is reused here instead of being decoded a second time.
                                if(imageRes == Integer.MIN_VALUE){
                                    if(pIsFrame.getValue() == 0){
                                        int discard = getOptimalImageDiscard(jp2.getJP2(), jp2.isDCI(), pPageIndex.getValue(), pIndex.getValue(), 2);
                                        imageRes = imageOpen(jp2Pointer, isDCI, pPageIndex.getValue(), pIndex.getValue(), discard, null, (pImageDataSize.getValue() > 0) ? 1 : 0, pImageData, pImageDataSize, pImageLeft, pImageTop, pImageWidth, pImageHeight, pImagePalette, pImageAlpha, pImageScaleX, pImageScaleY, pImageIProp, gThreads);
                                    } else {
                                        int discard = getOptimalFrameDiscard(jp2.getJP2(), pIndex.getValue(), 2);
                                        imageRes = gMediaLib.gsmd_jp2_frame_open(jp2Pointer, pIndex.getValue(), discard, null, (pImageDataSize.getValue() > 0) ? 1 : 0, pImageData, pImageDataSize, pImageWidth, pImageHeight, pImagePalette, pImageDuration, gThreads);
                                    }
                                }
                                int RGBRes;
                                if(imageRes >= 0){
                                    if(isYCbCr){
                                        RGBRes = gMediaLib.gsmd_color_ycbcr422_to_rgb(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), 0, 0, pRGBImageData, pRGBImageDataSize);
                                        // For YCbCr input only the RGB conversion is needed from
                                        // here on, so the analysis buffer is released straight
                                        // away and pRGBImageData becomes the one that must be
                                        // freed below.
                                        objectClose(isDCI, pImageData.getValue(), pImageDataSize.getValue());
                                    } else {
                                        RGBRes = imageRes;
                                    }
                                } else {
                                    RGBRes = imageRes;
                                }
                                if(RGBRes >= 0){
                                    // Stored tonemap parameters take priority; the parameters are
                                    // computed from the analysis image only when loading them
                                    // fails.
                                    if(loadTonemapParameters(jp2, index)){
                                        parameters = jp2.getWriterTonemapParameters().getValue();
                                        jp2.setWriterTonemapIndex(index);
                                    } else {
                                        if(isBW){
                                            if(gMediaLib.gsmd_color_tonemap_bw_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0){
                                                parameters = jp2.getWriterTonemapParameters().getValue();
                                                jp2.setWriterTonemapIndex(index);
                                            } else {
                                                parameters = Pointer.NULL;
                                            }
                                        } else if(isYCbCr) {
                                            if(gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0){
                                                parameters = jp2.getWriterTonemapParameters().getValue();
                                                jp2.setWriterTonemapIndex(index);
                                            } else {
                                                parameters = Pointer.NULL;
                                            }
                                        } else {
                                            if(gMediaLib.gsmd_color_tonemap_rgb_parameters_open(pImageData.getValue(), pImageDataSize.getValue(), pImageWidth.getValue(), pImageHeight.getValue(), imageDatabarHeight, jp2.getWriterTonemapParameters()) >= 0){
                                                parameters = jp2.getWriterTonemapParameters().getValue();
                                                jp2.setWriterTonemapIndex(index);
                                            } else {
                                                parameters = Pointer.NULL;
                                            }
                                        }
                                    }
                                } else {
                                    parameters = Pointer.NULL;
                                }
                            }
                            // Exactly one of the two analysis buffers is still held at this point:
                            // the RGB copy for YCbCr input, or the decoded image for the other
                            // palettes.
                            if(pRGBImageDataSize.getValue() > 0){
                                gMediaLib.gsmd_color_image_close(pRGBImageData.getValue(), pRGBImageDataSize.getValue(), 1);
                            } else {
                                objectClose(isDCI, pImageData.getValue(), pImageDataSize.getValue());
                            }
                            if(isNormalized()){
                                // With normalization the RGB buffer holds the normalized pixels,
                                // so tonemapping reads from it rather than from the decoded 12-bit
                                // image.
                                if(!isError(res)){
                                    res = gMediaLib.gsmd_color_rgb_tonemap(pRGBData.getValue(), pRGBDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), dbh, 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize, parameters);
                                }
                            } else {
                                if(isBW){
                                    res = gMediaLib.gsmd_color_bw_tonemap(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), dbh, 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize, parameters);
                                } else if(isYCbCr){
                                    res = gMediaLib.gsmd_color_ycbcr422_to_rgb_tonemap(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), dbh, 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize, parameters);
                                } else {
                                    res = gMediaLib.gsmd_color_rgb_tonemap(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), dbh, 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize, parameters);
                                }
                            }
                        } else {
                            // Without tonemapping, the lookup tables selected by shiftLevel are
                            // used instead, so any analysis image decoded for normalization is no
                            // longer needed and is released here.
                            if(pImageDataSize.getValue() > 0){
                                objectClose(isDCI, pImageData.getValue(), pImageDataSize.getValue());
                            }
                            if(isNormalized()){
                                // Index 0 of each lookup table array is passed as a second table
                                // set next to the shiftLevel entry, so shiftLevel must lie between
                                // 0 and 4 to stay inside the five-entry arrays.
                                res = gMediaLib.gsmd_color_rgb_lookup(pRGBData.getValue(), pRGBDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), gRedLUTs[shiftLevel].getValue(), gGreenLUTs[shiftLevel].getValue(), gBlueLUTs[shiftLevel].getValue(), gAlphaLUTs[shiftLevel].getValue(), dbh, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize);
                            } else {
                                if(isBW){
                                    res = gMediaLib.gsmd_color_bw_lookup(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), gRedLUTs[shiftLevel].getValue(), gAlphaLUTs[shiftLevel].getValue(), dbh, gRedLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize);
                                } else if(isYCbCr){
                                    res = gMediaLib.gsmd_color_ycbcr422_to_rgb_lookup(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), gRedLUTs[shiftLevel].getValue(), gGreenLUTs[shiftLevel].getValue(), gBlueLUTs[shiftLevel].getValue(), gAlphaLUTs[shiftLevel].getValue(), dbh, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize);
                                } else {
                                    res = gMediaLib.gsmd_color_rgb_lookup(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), gRedLUTs[shiftLevel].getValue(), gGreenLUTs[shiftLevel].getValue(), gBlueLUTs[shiftLevel].getValue(), gAlphaLUTs[shiftLevel].getValue(), dbh, gRedLUTs[0].getValue(), gGreenLUTs[0].getValue(), gBlueLUTs[0].getValue(), gAlphaLUTs[0].getValue(), 0, (pImage8DataSize.getValue() > 0) ? 1 : 0, pImage8Data, pImage8DataSize);
                                }
                            }
                        }
                    }
                    if(pRGBDataSize.getValue() != 0){
                        gMediaLib.gsmd_color_image_close(pRGBData.getValue(), pRGBDataSize.getValue(), 1);
                    }
                }
                // The 12-bit buffer is freed before the JPEG encode on the success path to lower
                // peak memory; the later check frees it on every other path, and resetting the
                // size to zero stops a double close.
                if(!isError(res)){
                    if(pImage12DataSize.getValue() > 0){
                        objectClose(isDCI, pImage12Data.getValue(), pImage12DataSize.getValue());
                        pImage12DataSize.setValue(0);
                    }
                    // The 8-bit result is encoded at JPEG quality 75.
                    res = gMediaLib.gsmd_jpg_open(pImage8Data.getValue(), pImage8DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 75, pJPEGData, pJPEGDataSize);
                } else if(res == -1){
                    int channelCount = gMediaLib.gsmd_color_get_444_channel_count(pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 0);
                    if(channelCount >= 3){
                        res = gMediaLib.gsmd_jpg_open(pImage12Data.getValue(), pImage12DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 75, pJPEGData, pJPEGDataSize);
                    }
                }
                if(pImage12DataSize.getValue() > 0){
                    objectClose(isDCI, pImage12Data.getValue(), pImage12DataSize.getValue());
                    pImage12DataSize.setValue(0);
                }
                if(pImage8DataSize.getValue() > 0){
                    gMediaLib.gsmd_color_image_close(pImage8Data.getValue(), pImage8DataSize.getValue(), 0);
                    pImage8DataSize.setValue(0);
                }
                if(!isError(res)){
                    res = gMediaLib.gsmd_io_file_save(filename, pJPEGData.getValue(), pJPEGDataSize.getValue());
                }
                if(pJPEGDataSize.getValue() > 0){
                    gMediaLib.gsmd_jpg_close(pJPEGData.getValue(), pJPEGDataSize.getValue());
                    pJPEGDataSize.setValue(0);
                }
            } else if(loname.endsWith(".jp2") || loname.endsWith(".mj2")){
                // .jp2 and .mj2 names write out the stream data held by this source as they are,
                // whatever JP2Index, index or discard level were given.
                res = gMediaLib.gsmd_io_file_save(filename, gStreamData.getValue(), gStreamDataSize.getValue());
            }
        }
        // retry at the next discard level
        if(res == -16){
            res = saveAs(f, JP2Index, index, discardLevel+1, shiftLevel, tonemap);
        }
        return res;
    }
}
