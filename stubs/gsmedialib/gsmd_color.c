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
#include <math.h>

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

/* ---- tonemap: the parameters are a block of 256 bytes, a curve of 64 little-endian 32-bit
   words, one per 64 steps of the 12-bit input (the same block the viewer reads from the XML
   HdrState/Values); NULL maps linearly ---- */

#define CURVE_SIZE 64

/* Stretches the 1st to 99th percentile of the image's linear samples (databar rows left out) over
   0..255 through a display gamma of 2.2, which lifts the shadows. */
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
	unsigned char *curve = reg_alloc(K_BUF, CURVE_SIZE * 4);
	if (!curve) return GS_OUT_OF_MEMORY;
	for (int i = 0; i < CURVE_SIZE; i++) {
		double v = (i * 64 + 32 - lo) / (double) (hi - lo);
		curve[i * 4] = (unsigned char) (v <= 0 ? 0 : v >= 1 ? 255 : 255 * pow(v, 1 / 2.2) + 0.5);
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
		const unsigned char *word = parameters ? (const unsigned char *) parameters + (v >> 6) * 4 : NULL;
		table[v] = !word ? linear[v] : word[1] || word[2] || word[3] ? 255 : word[0];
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

/* ---- normalize: HSL planes of 12-bit values, histograms and lookup tables of 4096 entries ---- */

/* The channel count of 16-bit planes of this size: 1 (grey) or 3 (colour), else 0. */
static int channels_of(int imagedatasize, int width, int height)
{
	size_t n = (size_t) width * height * 2;
	return width <= 0 || height <= 0 ? 0 : (size_t) imagedatasize == n ? 1 : (size_t) imagedatasize == 3 * n ? 3 : 0;
}

/* Converts planes between RGB and HSL (hue, saturation, luminosity, each 0..4095) into three planes;
   a grey plane is grey RGB, or the luminosity of a grey HSL. */
static int convert_hsl(void *imagedata, int imagedatasize, int width, int height, int tohsl, int reusedata, void **outimagedata, int *outimagedatasize)
{
	if (!imagedata) return GS_PARAM1;
	int ch = channels_of(imagedatasize, width, height);
	if (!ch) return GS_PARAM2;
	size_t n = (size_t) width * height;
	int res = out_buffer(reusedata, outimagedata, outimagedatasize, n * 3 * 2);
	if (res != GS_OK) return res;
	const uint16_t *in = imagedata;
	uint16_t *out = *outimagedata;
	for (size_t i = 0; i < n; i++) {
		if (ch == 1) {
			out[i] = out[n + i] = tohsl ? 0 : in[i];
			out[2 * n + i] = in[i];
			continue;
		}
		double a = in[i] / 4095.0, b = in[n + i] / 4095.0, c = in[2 * n + i] / 4095.0, o[3];
		if (tohsl) {
			double max = a > b ? (a > c ? a : c) : (b > c ? b : c), min = a < b ? (a < c ? a : c) : (b < c ? b : c), d = max - min;
			double l = (max + min) / 2, h = 0, sat = 0;
			if (d > 0) {
				sat = l > 0.5 ? d / (2 - max - min) : d / (max + min);
				h = max == a ? (b - c) / d + (b < c ? 6 : 0) : max == b ? (c - a) / d + 2 : (a - b) / d + 4;
				h /= 6;
			}
			o[0] = h; o[1] = sat; o[2] = l;
		} else {
			double h = a, sat = b, l = c;
			double q = l < 0.5 ? l * (1 + sat) : l + sat - l * sat, p = 2 * l - q;
			for (int k = 0; k < 3; k++) {
				double t = h + (1 - k) / 3.0;
				t = t < 0 ? t + 1 : t > 1 ? t - 1 : t;
				o[k] = sat == 0 ? l : t < 1 / 6.0 ? p + (q - p) * 6 * t : t < 0.5 ? q : t < 2 / 3.0 ? p + (q - p) * (2 / 3.0 - t) * 6 : p;
			}
		}
		for (int k = 0; k < 3; k++) out[k * n + i] = (uint16_t) (o[k] * 4095.0 + 0.5);
	}
	return GS_OK;
}

int gsmd_color_rgb_to_hsl(void *imagedata, int imagedatasize, int width, int height, int isInt16, int reusedata, void **outimagedata, int *outimagedatasize)
{
	(void) isInt16;
	return convert_hsl(imagedata, imagedatasize, width, height, 1, reusedata, outimagedata, outimagedatasize);
}

int gsmd_color_hsl_to_rgb(void *imagedata, int imagedatasize, int width, int height, int isInt16, int reusedata, void **outimagedata, int *outimagedatasize)
{
	(void) isInt16;
	return convert_hsl(imagedata, imagedatasize, width, height, 0, reusedata, outimagedata, outimagedatasize);
}

/* Four tables of size entries: counts of the planes (databar rows left out), or lookup tables. */
static int open_tables(void **t0, void **t1, void **t2, void **t3, size_t entry)
{
	void **t[] = { t0, t1, t2, t3 };
	for (int k = 0; k < 4; k++) {
		if (!t[k]) return GS_PARAMS;
		if (!(*t[k] = reg_alloc(K_LUT, LUT_SIZE * entry))) return GS_OUT_OF_MEMORY;
	}
	return GS_OK;
}

static int close_tables(void *t0, void *t1, void *t2, void *t3)
{
	return gsmd_color_close_lookuptables(t0, t1, t2, t3, LUT_SIZE);
}

int gsmd_color_hsl_open_histograms(void *imagedata, int imagedatasize, int width, int height, int databarheight, void **huehisto, void **saturationhisto, void **luminosityhisto, void **alphahisto, int *histosize)
{
	if (!imagedata) return GS_PARAM1;
	int ch = channels_of(imagedatasize, width, height);
	if (!ch) return GS_PARAM2;
	int res = open_tables(huehisto, saturationhisto, luminosityhisto, alphahisto, sizeof(uint32_t));
	if (res != GS_OK) return res;
	size_t n = (size_t) width * height;
	const uint16_t *in = imagedata;
	uint32_t *h[] = { *huehisto, *saturationhisto, *luminosityhisto };
	int db = databarheight < 0 ? -databarheight : databarheight;
	for (int y = databarheight < 0 ? db : 0; y < (databarheight > 0 ? height - db : height); y++)
		for (int x = 0; x < width; x++)
			for (int k = 0; k < 3; k++)
				h[k][in[(ch == 1 ? 0 : k) * n + (size_t) y * width + x] & 0xfff] += ch == 1 && k < 2 ? 0 : 1;
	if (histosize) *histosize = LUT_SIZE;
	return GS_OK;
}

int gsmd_color_hsl_close_histograms(void *huehisto, void *saturationhisto, void *luminosityhisto, void *alphahisto, int histosize)
{
	(void) histosize;
	return close_tables(huehisto, saturationhisto, luminosityhisto, alphahisto);
}

/* Empties the lowest lopct and the highest hipct (fractions) of the counts. */
int gsmd_color_hsl_histogram_discard(void *histo, int histosize, double lopct, double hipct)
{
	if (!reg_known(histo, NULL)) return GS_PARAM1;
	if (histosize != LUT_SIZE) return GS_PARAM2;
	uint32_t *h = histo;
	uint64_t total = 0;
	for (int i = 0; i < LUT_SIZE; i++) total += h[i];
	double cut[2] = { lopct * total, hipct * total };
	for (int side = 0; side < 2; side++)
		for (int k = 0; k < LUT_SIZE && cut[side] > 0; k++) {
			uint32_t *bin = &h[side ? LUT_SIZE - 1 - k : k];
			double take = *bin < cut[side] ? *bin : cut[side];
			*bin -= (uint32_t) take;
			cut[side] -= take;
		}
	return GS_OK;
}

/* Stretches the luminosity that is left in its histogram over the full range; hue, saturation and alpha stay. */
int gsmd_color_hsl_open_lookuptables_normalize(void *huehisto, void *saturationhisto, void *luminosityhisto, void *alphahisto, int histosize, void **huelut, void **saturationlut, void **luminositylut, void **alphalut, int *lutsize)
{
	(void) huehisto; (void) saturationhisto; (void) alphahisto;
	if (!reg_known(luminosityhisto, NULL)) return GS_PARAM3;
	if (histosize != LUT_SIZE) return GS_PARAMS;
	int res = open_tables(huelut, saturationlut, luminositylut, alphalut, sizeof(uint16_t));
	if (res != GS_OK) return res;
	const uint32_t *h = luminosityhisto;
	int lo = 0, hi = LUT_SIZE - 1;
	while (lo < hi && h[lo] == 0) lo++;
	while (hi > lo && h[hi] == 0) hi--;
	uint16_t *t[] = { *huelut, *saturationlut, *luminositylut, *alphalut };
	for (int v = 0; v < LUT_SIZE; v++) {
		int l = hi > lo ? (v - lo) * (LUT_SIZE - 1) / (hi - lo) : v;
		t[0][v] = t[1][v] = t[3][v] = (uint16_t) v;
		t[2][v] = (uint16_t) (l < 0 ? 0 : l > LUT_SIZE - 1 ? LUT_SIZE - 1 : l);
	}
	if (lutsize) *lutsize = LUT_SIZE;
	return GS_OK;
}

int gsmd_color_hsl_close_lookuptables(void *huelut, void *saturationlut, void *luminositylut, void *alphalut, int lutsize)
{
	(void) lutsize;
	return close_tables(huelut, saturationlut, luminositylut, alphalut);
}

/* Maps the HSL planes in place; databar rows go through the second tables, or stay when those are NULL. */
int gsmd_color_hsl_lookup(void *imagedata, int imagedatasize, int width, int height, void *huelut, void *saturationlut, void *luminositylut, void *alphalut, int databarheight, void *dbhuelut, void *dbsaturationlut, void *dbluminositylut, void *dbalphalut)
{
	(void) alphalut; (void) dbalphalut;
	if (!imagedata) return GS_PARAM1;
	int ch = channels_of(imagedatasize, width, height);
	if (!ch) return GS_PARAM2;
	if (!huelut || !saturationlut || !luminositylut) return GS_PARAMS;
	size_t n = (size_t) width * height;
	uint16_t *img = imagedata, *luts[] = { huelut, saturationlut, luminositylut }, *dbluts[] = { dbhuelut, dbsaturationlut, dbluminositylut };
	int db = databarheight < 0 ? -databarheight : databarheight;
	for (int y = 0; y < height; y++) {
		int isdb = databarheight > 0 ? y >= height - db : y < db;
		for (int k = ch == 1 ? 2 : 0; k < 3; k++) {
			const uint16_t *t = isdb ? dbluts[k] : luts[k];
			uint16_t *row = img + (ch == 1 ? 0 : k) * n + (size_t) y * width;
			for (int x = 0; t && x < width; x++) row[x] = t[row[x] & 0xfff];
		}
	}
	return GS_OK;
}

/* ---- RAW and PPM: 16-bit samples of 12 bits ---- */

int gsmd_color_get_444_channel_count(int imagedatasize, int width, int height, int isInt16)
{
	return width <= 0 || height <= 0 ? GS_PARAMS : (int) (imagedatasize / ((size_t) width * height * (isInt16 ? 2 : 1)));
}

int gsmd_color_rgb_plane_to_pixel(void *imagedata, int imagedatasize, int width, int height, int reusedata, void **outimagedata, int *outimagedatasize)
{
	if (!imagedata) return GS_PARAM1;
	if (channels_of(imagedatasize, width, height) != 3) return GS_PARAM2;
	int res = out_buffer(reusedata, outimagedata, outimagedatasize, (size_t) imagedatasize);
	if (res != GS_OK) return res;
	size_t n = (size_t) width * height;
	const uint16_t *in = imagedata;
	uint16_t *out = *outimagedata;
	for (size_t i = 0; i < n; i++)
		for (int k = 0; k < 3; k++) out[3 * i + k] = in[k * n + i];
	return GS_OK;
}

/* A binary PPM (colour, pixel-ordered input) or PGM (grey) with maximum 4095 and 16-bit samples. */
int gsmd_ppm_open(void *imagedata, int imagedatasize, int width, int height, void **ppm, int *ppmsize, int *isInt16)
{
	if (!imagedata) return GS_PARAM1;
	int ch = channels_of(imagedatasize, width, height);
	if (!ch) return GS_PARAM2;
	if (!ppm || !ppmsize) return GS_PARAMS;
	char head[64];
	int len = snprintf(head, sizeof head, "P%d\n%d %d\n4095\n", ch == 3 ? 6 : 5, width, height);
	unsigned char *out = reg_alloc(K_BUF, (size_t) len + (size_t) imagedatasize);
	if (!out) return GS_OUT_OF_MEMORY;
	memcpy(out, head, (size_t) len);
	const uint16_t *in = imagedata;
	for (int i = 0; i < imagedatasize / 2; i++) {
		out[len + 2 * i] = (unsigned char) (in[i] >> 8);
		out[len + 2 * i + 1] = (unsigned char) in[i];
	}
	*ppm = out;
	*ppmsize = len + imagedatasize;
	if (isInt16) *isInt16 = 1;
	return GS_OK;
}

int gsmd_ppm_close(void *ppm, int ppmsize, int isInt16) { (void) ppmsize; (void) isInt16; return reg_free(ppm, K_BUF); }

/* ---- not supported by this stand-in: YCbCr and DCI, whose formats the callers show too little of ---- */

#define UNSUPPORTED { return GSMD_ERROR_INCOMPATIBLE; }
int gsmd_color_ycbcr422_to_rgb(void *imagedata, int imagedatasize, int width, int height, int order, int reusedata, void **outimagedata, int *outimagedatasize) UNSUPPORTED
int gsmd_color_ycbcr422_to_rgb_lookup(void *imagedata, int imagedatasize, int width, int height, void *redlut, void *greenlut, void *bluelut, void *alphalut, int databarheight, void *dbredlut, void *dbgreenlut, void *dbbluelut, void *dbalphalut, int order, int reusedata, void **outimagedata, int *outimagedatasize) UNSUPPORTED
int gsmd_color_ycbcr422_to_rgb_tonemap(void *imagedata, int imagedatasize, int width, int height, int databarheight, int order, int reusedata, void **outimagedata, int *outimagedatasize, void *parameters) UNSUPPORTED
int gsmd_dci_open(void *filedata, int filedatasize, void **dci) UNSUPPORTED
int gsmd_dci_close(void *dci) UNSUPPORTED
int gsmd_dci_xml_open(void *dci, void **xmldata, int *xmldatasize) UNSUPPORTED
int gsmd_dci_xml_close(void *xmldata, int xmldatasize) UNSUPPORTED
int gsmd_dci_get_image_dimensions(void *dci, int discardlevel, int *width, int *height, int *palette) UNSUPPORTED
int gsmd_dci_get_image_dimensions_area(void *dci, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *width, int *height, int *palette) UNSUPPORTED
int gsmd_dci_image_open(void *dci, int discardlevel, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *width, int *height, int *palette, int *threads) UNSUPPORTED
int gsmd_dci_image_open_area(void *dci, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *width, int *height, int *palette, int *threads) UNSUPPORTED
int gsmd_dci_image_close(void *data, int datasize) UNSUPPORTED
