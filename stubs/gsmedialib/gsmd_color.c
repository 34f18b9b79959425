/*
 * Stand-in for the native media library GSMediaLib: lookup tables from 12-bit samples to
 * 8-bit pixels, JPEG encoding with libjpeg, and the image calls whose formats are not
 * supported here (they answer a GSMD error code, never an image).
 */
#include "gsmd.h"

#include <setjmp.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

#define LUT_SIZE 4096

/* Shift level 0 maps the 12-bit range onto 8 bits; each level above it doubles the brightness. */
int gsmd_color_open_lookuptables(int shiftlevel, int negative, void **redlut, void **greenlut, void **bluelut, void **alphalut, int *lutsize)
{
	if (shiftlevel < 0 || shiftlevel > 4) return GS_PARAM1;
	if (!redlut || !greenlut || !bluelut || !alphalut || !lutsize) return GS_PARAMS;
	void **luts[] = { redlut, greenlut, bluelut, alphalut };
	for (int l = 0; l < 4; l++) {
		unsigned char *t = reg_alloc(K_LUT, LUT_SIZE);
		if (!t) return GS_OUT_OF_MEMORY;
		for (int v = 0; v < LUT_SIZE; v++) {
			int o = l == 3 ? v >> 4 : v >> (4 - shiftlevel);
			o = o > 255 ? 255 : o;
			t[v] = (unsigned char) (negative && l < 3 ? 255 - o : o);
		}
		*luts[l] = t;
	}
	*lutsize = LUT_SIZE;
	return GS_OK;
}

int gsmd_color_close_lookuptables(void *redlut, void *greenlut, void *bluelut, void *alphalut, int lutsize)
{
	(void) lutsize;
	int res = GS_OK;
	void *luts[] = { redlut, greenlut, bluelut, alphalut };
	for (int l = 0; l < 4; l++) if (reg_free(luts[l], K_LUT) != GS_OK) res = GSMD_ERROR_DEALLOCATE;
	return res;
}

/* Maps channels planes of 12-bit samples to 8-bit pixels; |databarheight| rows at the bottom
   (> 0) or top (< 0) take the databar tables. Order 0 is RGB per pixel, 1 BGR, 2 planes. */
static int lookup(void *imagedata, int imagedatasize, int width, int height, int channels, unsigned char **luts, int databarheight, unsigned char **dbluts, int order, int reusedata, void **outimagedata, int *outimagedatasize)
{
	if (!imagedata) return GS_PARAM1;
	if (width <= 0 || height <= 0) return GS_PARAMS;
	size_t n = (size_t) width * height;
	if ((size_t) imagedatasize < n * channels * 2) return GS_PARAM2;
	for (int c = 0; c < channels; c++) if (!luts[c] || (databarheight && !dbluts[c])) return GS_PARAMS;
	int res = out_buffer(reusedata, outimagedata, outimagedatasize, n * channels);
	if (res != GS_OK) return res;
	const uint16_t *in = imagedata;
	unsigned char *out = *outimagedata;
	int db = databarheight < 0 ? -databarheight : databarheight;
	for (int y = 0; y < height; y++) {
		int isdb = databarheight > 0 ? y >= height - db : y < db;
		for (int c = 0; c < channels; c++) {
			const unsigned char *t = isdb ? dbluts[c] : luts[c];
			int oc = order == 1 ? channels - 1 - c : c;
			for (int x = 0; x < width; x++) {
				size_t i = (size_t) y * width + x;
				out[order == 2 ? oc * n + i : i * channels + oc] = t[in[c * n + i] & 0xfff];
			}
		}
	}
	return GS_OK;
}

int gsmd_color_bw_lookup(void *imagedata, int imagedatasize, int width, int height, void *lut, void *alphalut, int databarheight, void *dblut, void *dbalphalut, int order, int reusedata, void **outimagedata, int *outimagedatasize)
{
	(void) alphalut; (void) dbalphalut;
	unsigned char *luts[] = { lut }, *dbluts[] = { dblut };
	return lookup(imagedata, imagedatasize, width, height, 1, luts, databarheight, dbluts, order, reusedata, outimagedata, outimagedatasize);
}

int gsmd_color_rgb_lookup(void *imagedata, int imagedatasize, int width, int height, void *redlut, void *greenlut, void *bluelut, void *alphalut, int databarheight, void *dbredlut, void *dbgreenlut, void *dbbluelut, void *dbalphalut, int order, int reusedata, void **outimagedata, int *outimagedatasize)
{
	(void) alphalut; (void) dbalphalut;
	unsigned char *luts[] = { redlut, greenlut, bluelut }, *dbluts[] = { dbredlut, dbgreenlut, dbbluelut };
	return lookup(imagedata, imagedatasize, width, height, 3, luts, databarheight, dbluts, order, reusedata, outimagedata, outimagedatasize);
}

int gsmd_color_image_close(void *imagedata, int imagedatasize, int isInt16) { (void) imagedatasize; (void) isInt16; return reg_free(imagedata, K_BUF); }

/* ---- tonemap: the parameters are a curve of 256 bytes, one per 16 steps of the 12-bit input
   (the same block the viewer reads from the XML HdrState/Values); NULL maps linearly ---- */

#define CURVE_SIZE 256

/* Stretches the 1st to 99th percentile of the image's samples (databar rows left out) over 0..255. */
static int tonemap_parameters_open(void *imagedata, int imagedatasize, int width, int height, int channels, int databarheight, void **parameters)
{
	if (!imagedata) return GS_PARAM1;
	if (width <= 0 || height <= 0 || !parameters) return GS_PARAMS;
	size_t n = (size_t) width * height, total = 0, histogram[LUT_SIZE] = { 0 };
	if ((size_t) imagedatasize < n * channels * 2) return GS_PARAM2;
	const uint16_t *in = imagedata;
	int db = databarheight < 0 ? -databarheight : databarheight;
	for (int c = 0; c < channels; c++)
		for (int y = databarheight < 0 ? db : 0; y < (databarheight > 0 ? height - db : height); y++)
			for (int x = 0; x < width; x++, total++) histogram[in[c * n + (size_t) y * width + x] & 0xfff]++;
	int lo = 0, hi = LUT_SIZE - 1;
	size_t sum = 0;
	while (lo < LUT_SIZE - 1 && (sum += histogram[lo]) <= total / 100) lo++;
	sum = 0;
	while (hi > 0 && (sum += histogram[hi]) <= total / 100) hi--;
	if (hi <= lo) { lo = 0; hi = LUT_SIZE - 1; }
	unsigned char *curve = reg_alloc(K_BUF, CURVE_SIZE);
	if (!curve) return GS_OUT_OF_MEMORY;
	for (int i = 0; i < CURVE_SIZE; i++) {
		int v = (i * 16 + 8 - lo) * 255 / (hi - lo);
		curve[i] = (unsigned char) (v < 0 ? 0 : v > 255 ? 255 : v);
	}
	*parameters = curve;
	return GS_OK;
}

int gsmd_color_tonemap_bw_parameters_open(void *imagedata, int imagedatasize, int width, int height, int databarheight, void **parameters)
{
	return tonemap_parameters_open(imagedata, imagedatasize, width, height, 1, databarheight, parameters);
}

int gsmd_color_tonemap_rgb_parameters_open(void *imagedata, int imagedatasize, int width, int height, int databarheight, void **parameters)
{
	return tonemap_parameters_open(imagedata, imagedatasize, width, height, 3, databarheight, parameters);
}

int gsmd_color_tonemap_parameters_close(void *parameters) { return reg_free(parameters, K_BUF); }

/* Maps through the curve; the databar rows keep the linear mapping so they stay readable. */
static int tonemap(void *imagedata, int imagedatasize, int width, int height, int channels, int databarheight, int order, int reusedata, void **outimagedata, int *outimagedatasize, void *parameters)
{
	unsigned char table[LUT_SIZE], linear[LUT_SIZE];
	for (int v = 0; v < LUT_SIZE; v++) {
		linear[v] = (unsigned char) (v >> 4);
		table[v] = parameters ? ((unsigned char *) parameters)[v >> 4] : linear[v];
	}
	unsigned char *luts[] = { table, table, table }, *dbluts[] = { linear, linear, linear };
	return lookup(imagedata, imagedatasize, width, height, channels, luts, databarheight, dbluts, order, reusedata, outimagedata, outimagedatasize);
}

int gsmd_color_bw_tonemap(void *imagedata, int imagedatasize, int width, int height, int databarheight, int order, int reusedata, void **outimagedata, int *outimagedatasize, void *parameters)
{
	return tonemap(imagedata, imagedatasize, width, height, 1, databarheight, order, reusedata, outimagedata, outimagedatasize, parameters);
}

int gsmd_color_rgb_tonemap(void *imagedata, int imagedatasize, int width, int height, int databarheight, int order, int reusedata, void **outimagedata, int *outimagedatasize, void *parameters)
{
	return tonemap(imagedata, imagedatasize, width, height, 3, databarheight, order, reusedata, outimagedata, outimagedatasize, parameters);
}

/* ---- JPEG: jpg_open encodes 8-bit grey or RGB pixels ---- */

typedef struct { struct jpeg_error_mgr mgr; jmp_buf jump; } JpegError;

static void jpeg_fail(j_common_ptr cinfo) { longjmp(((JpegError *) cinfo->err)->jump, 1); }

int gsmd_jpg_open(void *imagedata, int imagedatasize, int width, int height, int quality, void **jpgdata, int *jpgdatasize)
{
	if (!imagedata) return GS_PARAM1;
	if (width <= 0 || height <= 0) return GS_PARAMS;
	if (!jpgdata || !jpgdatasize) return GS_PARAMS;
	int channels = (int) (imagedatasize / ((size_t) width * height));
	if (channels != 1 && channels != 3) return GS_PARAM2;
	struct jpeg_compress_struct cinfo;
	JpegError err;
	unsigned char *volatile buf = NULL;
	unsigned long len = 0;
	cinfo.err = jpeg_std_error(&err.mgr);
	err.mgr.error_exit = jpeg_fail;
	if (setjmp(err.jump)) { jpeg_destroy_compress(&cinfo); free(buf); return GSMD_ERROR_JPEGLIB; }
	jpeg_create_compress(&cinfo);
	jpeg_mem_dest(&cinfo, (unsigned char **) &buf, &len);
	cinfo.image_width = (JDIMENSION) width;
	cinfo.image_height = (JDIMENSION) height;
	cinfo.input_components = channels;
	cinfo.in_color_space = channels == 3 ? JCS_RGB : JCS_GRAYSCALE;
	jpeg_set_defaults(&cinfo);
	jpeg_set_quality(&cinfo, quality, TRUE);
	jpeg_start_compress(&cinfo, TRUE);
	while (cinfo.next_scanline < cinfo.image_height) {
		JSAMPROW row = (unsigned char *) imagedata + (size_t) cinfo.next_scanline * width * channels;
		jpeg_write_scanlines(&cinfo, &row, 1);
	}
	jpeg_finish_compress(&cinfo);
	jpeg_destroy_compress(&cinfo);
	void *out = reg_alloc(K_BUF, len);
	if (out) memcpy(out, buf, len);
	free(buf);
	if (!out) return GS_OUT_OF_MEMORY;
	*jpgdata = out;
	*jpgdatasize = (int) len;
	return GS_OK;
}

int gsmd_jpg_close(void *jpgdata, int jpgdatasize) { (void) jpgdatasize; return reg_free(jpgdata, K_BUF); }

/* ---- not supported by this stand-in: normalize, YCbCr, RAW/PPM, reports, DCI ---- */

#define UNSUPPORTED { return GSMD_ERROR_INCOMPATIBLE; }
int gsmd_color_rgb_to_hsl(void *imagedata, int imagedatasize, int width, int height, int isInt16, int reusedata, void **outimagedata, int *outimagedatasize) UNSUPPORTED
int gsmd_color_hsl_to_rgb(void *imagedata, int imagedatasize, int width, int height, int isInt16, int reusedata, void **outimagedata, int *outimagedatasize) UNSUPPORTED
int gsmd_color_hsl_open_histograms(void *imagedata, int imagedatasize, int width, int height, int databarheight, void **huehisto, void **saturationhisto, void **luminosityhisto, void **alphahisto, int *histosize) UNSUPPORTED
int gsmd_color_hsl_close_histograms(void *huehisto, void *saturationhisto, void *luminosityhisto, void *alphahisto, int histosize) UNSUPPORTED
int gsmd_color_hsl_histogram_discard(void *histo, int histosize, double lopct, double hipct) UNSUPPORTED
int gsmd_color_hsl_open_lookuptables_normalize(void *huehisto, void *saturationhisto, void *luminosityhisto, void *alphahisto, int histosize, void **huelut, void **saturationlut, void **luminositylut, void **alphalut, int *lutsize) UNSUPPORTED
int gsmd_color_hsl_lookup(void *imagedata, int imagedatasize, int width, int height, void *huelut, void *saturationlut, void *luminositylut, void *alphalut, int databarheight, void *dbhuelut, void *dbsaturationlut, void *dbluminositylut, void *dbalphalut) UNSUPPORTED
int gsmd_color_hsl_close_lookuptables(void *huelut, void *saturationlut, void *luminositylut, void *alphalut, int lutsize) UNSUPPORTED
int gsmd_color_ycbcr422_to_rgb(void *imagedata, int imagedatasize, int width, int height, int order, int reusedata, void **outimagedata, int *outimagedatasize) UNSUPPORTED
int gsmd_color_ycbcr422_to_rgb_lookup(void *imagedata, int imagedatasize, int width, int height, void *redlut, void *greenlut, void *bluelut, void *alphalut, int databarheight, void *dbredlut, void *dbgreenlut, void *dbbluelut, void *dbalphalut, int order, int reusedata, void **outimagedata, int *outimagedatasize) UNSUPPORTED
int gsmd_color_ycbcr422_to_rgb_tonemap(void *imagedata, int imagedatasize, int width, int height, int databarheight, int order, int reusedata, void **outimagedata, int *outimagedatasize, void *parameters) UNSUPPORTED
int gsmd_color_rgb_plane_to_pixel(void *imagedata, int imagedatasize, int width, int height, int reusedata, void **outimagedata, int *outimagedatasize) UNSUPPORTED
int gsmd_color_get_444_channel_count(int imagedatasize, int width, int height, int isInt16) UNSUPPORTED
int gsmd_ppm_open(void *imagedata, int imagedatasize, int width, int height, void **ppm, int *ppmsize, int *isInt16) UNSUPPORTED
int gsmd_ppm_close(void *ppm, int ppmsize, int isInt16) UNSUPPORTED
int gsmd_jp2_analyze(void *filedata, int filedatasize, void **report, int *reportsize) UNSUPPORTED
int gsmd_jp2_analysis_close(void *report, int reportsize) UNSUPPORTED
int gsmd_cge_analyze(void *filedata, int filedatasize, void **report, int *reportsize) UNSUPPORTED
int gsmd_cge_analysis_close(void *report, int reportsize) UNSUPPORTED
int gsmd_dci_open(void *filedata, int filedatasize, void **dci) UNSUPPORTED
int gsmd_dci_close(void *dci) UNSUPPORTED
int gsmd_dci_xml_open(void *dci, void **xmldata, int *xmldatasize) UNSUPPORTED
int gsmd_dci_xml_close(void *xmldata, int xmldatasize) UNSUPPORTED
int gsmd_dci_get_image_dimensions(void *dci, int discardlevel, int *width, int *height, int *palette) UNSUPPORTED
int gsmd_dci_get_image_dimensions_area(void *dci, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *width, int *height, int *palette) UNSUPPORTED
int gsmd_dci_image_open(void *dci, int discardlevel, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *width, int *height, int *palette, int *threads) UNSUPPORTED
int gsmd_dci_image_open_area(void *dci, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *width, int *height, int *palette, int *threads) UNSUPPORTED
int gsmd_dci_image_close(void *data, int datasize) UNSUPPORTED
