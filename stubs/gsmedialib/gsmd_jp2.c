/*
 * Stand-in for the native media library GSMediaLib: JP2 files. Page 0 holds the file's
 * `xml ` boxes; each `jp2c` codestream is a page of its own (1..N) with one image, decoded
 * with libopenjp2 into plane-ordered 16-bit samples scaled to 12 bits.
 */
#include "gsmd.h"

#include <openjpeg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { size_t off, len; } Span;
typedef struct { Span data; int ok, x0, y0, w, h, comps, numres; } Stream;
typedef struct { unsigned char *data; size_t size; int nxml, ncs, moov; Span *xml; Stream *cs; } JP2;

static uint32_t be32(const unsigned char *p) { return (uint32_t) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

int jp2_recognize(const unsigned char *d, int n)
{
	return d && n >= 12 && (memcmp(d + 4, "jP  ", 4) == 0 || memcmp(d + 4, "ftyp", 4) == 0);
}

static int add_span(Span **list, int *count, size_t off, size_t len)
{
	Span *l = realloc(*list, sizeof(Span) * (size_t) (*count + 1));
	if (!l) return 0;
	l[*count].off = off;
	l[(*count)++].len = len;
	*list = l;
	return 1;
}

/* ---- decoding from memory with libopenjp2 ---- */

typedef struct { const unsigned char *p; size_t n, pos; } Mem;

static OPJ_SIZE_T mem_read(void *buf, OPJ_SIZE_T nb, void *user)
{
	Mem *m = user;
	if (m->pos >= m->n) return (OPJ_SIZE_T) -1;
	if (nb > m->n - m->pos) nb = m->n - m->pos;
	memcpy(buf, m->p + m->pos, nb);
	m->pos += nb;
	return nb;
}

static OPJ_OFF_T mem_skip(OPJ_OFF_T nb, void *user)
{
	Mem *m = user;
	if (nb < 0 && (size_t) -nb > m->pos) nb = -(OPJ_OFF_T) m->pos;
	if (nb > 0 && (size_t) nb > m->n - m->pos) nb = (OPJ_OFF_T) (m->n - m->pos);
	m->pos += (size_t) nb;
	return nb;
}

static OPJ_BOOL mem_seek(OPJ_OFF_T nb, void *user)
{
	Mem *m = user;
	if (nb < 0 || (size_t) nb > m->n) return OPJ_FALSE;
	m->pos = (size_t) nb;
	return OPJ_TRUE;
}

static void quiet(const char *msg, void *user) { (void) msg; (void) user; }

typedef struct { Mem mem; opj_stream_t *stream; opj_codec_t *codec; opj_image_t *image; } Decoder;

static void decoder_close(Decoder *d)
{
	if (d->image) opj_image_destroy(d->image);
	if (d->codec) opj_destroy_codec(d->codec);
	if (d->stream) opj_stream_destroy(d->stream);
}

static int decoder_open(Decoder *d, const unsigned char *p, size_t n)
{
	opj_dparameters_t prm;
	memset(d, 0, sizeof *d);
	d->mem.p = p;
	d->mem.n = n;
	d->stream = opj_stream_create(OPJ_J2K_STREAM_CHUNK_SIZE, OPJ_TRUE);
	d->codec = opj_create_decompress(OPJ_CODEC_J2K);
	if (!d->stream || !d->codec) return GS_OUT_OF_MEMORY;
	opj_stream_set_user_data(d->stream, &d->mem, NULL);
	opj_stream_set_user_data_length(d->stream, n);
	opj_stream_set_read_function(d->stream, mem_read);
	opj_stream_set_skip_function(d->stream, mem_skip);
	opj_stream_set_seek_function(d->stream, mem_seek);
	opj_set_info_handler(d->codec, quiet, NULL);
	opj_set_warning_handler(d->codec, quiet, NULL);
	opj_set_error_handler(d->codec, quiet, NULL);
	opj_set_default_decoder_parameters(&prm);
	if (!opj_setup_decoder(d->codec, &prm) || !opj_read_header(d->stream, d->codec, &d->image)) return GSMD_ERROR_DATACORRUPT;
	return GS_OK;
}

static void read_header(JP2 *j, Stream *s)
{
	Decoder d;
	if (decoder_open(&d, j->data + s->data.off, s->data.len) == GS_OK && d.image->numcomps > 0) {
		opj_codestream_info_v2_t *info = opj_get_cstr_info(d.codec);
		s->x0 = (int) d.image->x0;
		s->y0 = (int) d.image->y0;
		s->w = (int) (d.image->x1 - d.image->x0);
		s->h = (int) (d.image->y1 - d.image->y0);
		s->comps = (int) d.image->numcomps;
		s->numres = info ? (int) info->m_default_tile_info.tccp_info[0].numresolutions : 1;
		s->ok = 1;
		opj_destroy_cstr_info(&info);
	}
	decoder_close(&d);
}

/* ---- the JP2 handle ---- */

int gsmd_jp2_open(void *filedata, int filedatasize, void **jp2)
{
	if (!filedata) return GS_PARAM1;
	if (!jp2) return GS_PARAM3;
	if (!jp2_recognize(filedata, filedatasize)) return GS_FILE_FORMAT_ERROR;
	JP2 *j = reg_alloc(K_JP2, sizeof(JP2));
	if (!j || !(j->data = malloc((size_t) filedatasize))) { reg_free(j, 0); return GS_OUT_OF_MEMORY; }
	memcpy(j->data, filedata, (size_t) filedatasize);
	j->size = (size_t) filedatasize;
	Span *cs = NULL;
	for (size_t pos = 0; pos + 8 <= j->size;) {
		uint64_t len = be32(j->data + pos), head = 8;
		if (len == 1 && pos + 16 <= j->size) { len = (uint64_t) be32(j->data + pos + 8) << 32 | be32(j->data + pos + 12); head = 16; }
		else if (len == 0) len = j->size - pos;
		if (len < head || len > j->size - pos) break;
		const unsigned char *type = j->data + pos + 4;
		if (memcmp(type, "xml ", 4) == 0) add_span(&j->xml, &j->nxml, pos + head, len - head);
		else if (memcmp(type, "jp2c", 4) == 0) add_span(&cs, &j->ncs, pos + head, len - head);
		else if (memcmp(type, "moov", 4) == 0) j->moov = 1;
		pos += len;
	}
	j->cs = calloc((size_t) j->ncs + 1, sizeof(Stream));
	for (int i = 0; i < j->ncs && j->cs; i++) {
		j->cs[i].data = cs[i];
		read_header(j, &j->cs[i]);
	}
	free(cs);
	*jp2 = j;
	return GS_OK;
}

int gsmd_jp2_close(void *jp2)
{
	JP2 *j = jp2;
	if (!reg_known(jp2, NULL)) return GSMD_ERROR_DEALLOCATE;
	free(j->data); free(j->xml); free(j->cs);
	return reg_free(jp2, K_JP2);
}

static JP2 *handle(void *jp2) { return reg_known(jp2, NULL) ? jp2 : NULL; }

int gsmd_jp2_get_page_count(void *jp2, int *count)
{
	JP2 *j = handle(jp2);
	if (!j) return GS_PARAM1;
	if (!count) return GS_PARAM2;
	*count = j->ncs;
	return GS_OK;
}

int gsmd_jp2_get_image_count(void *jp2, int pageindex, int *count)
{
	JP2 *j = handle(jp2);
	if (!j) return GS_PARAM1;
	if (pageindex < 0 || pageindex > j->ncs) return GS_PARAM2;
	if (!count) return GS_PARAM3;
	*count = pageindex > 0 ? 1 : 0;
	return GS_OK;
}

int gsmd_jp2_get_xml_count(void *jp2, int pageindex, int *count)
{
	JP2 *j = handle(jp2);
	if (!j) return GS_PARAM1;
	if (pageindex < 0 || pageindex > j->ncs) return GS_PARAM2;
	if (!count) return GS_PARAM3;
	*count = pageindex == 0 ? j->nxml : 0;
	return GS_OK;
}

int gsmd_jp2_xml_open(void *jp2, int pageindex, int xmlindex, void **xmldata, int *xmldatasize)
{
	JP2 *j = handle(jp2);
	if (!j) return GS_PARAM1;
	if (pageindex != 0 || xmlindex < 0 || xmlindex >= j->nxml) return GSMD_ERROR_NOTFOUND;
	if (!xmldata || !xmldatasize) return GS_PARAMS;
	Span s = j->xml[xmlindex];
	if (!(*xmldata = reg_strdup((const char *) j->data + s.off, s.len))) return GS_OUT_OF_MEMORY;
	*xmldatasize = (int) s.len;
	return GS_OK;
}

/* Closes an XML text, and with size -1 any string the library handed out. */
int gsmd_jp2_xml_close(void *xmldata, int xmldatasize) { (void) xmldatasize; return reg_free(xmldata, K_STR); }

int gsmd_jp2_get_indices(void *jp2, int absoluteindex, int *pageindex, int *index, int *isframe)
{
	JP2 *j = handle(jp2);
	if (!j) return GS_PARAM1;
	if (!pageindex || !index || !isframe) return GS_PARAMS;
	if (absoluteindex >= j->ncs) return GSMD_ERROR_NOTFOUND;
	*isframe = absoluteindex < 0;
	*pageindex = absoluteindex < 0 ? 0 : absoluteindex + 1;
	*index = absoluteindex < 0 ? -absoluteindex - 1 : 0;
	return GS_OK;
}

int gsmd_jp2_is_page_databar_on_top(void *jp2, int pageindex, int *ontop) { (void) jp2; (void) pageindex; (void) ontop; return GSMD_ERROR_NOTFOUND; }
int gsmd_jp2_is_video_databar_on_top(void *jp2, int *ontop) { (void) jp2; (void) ontop; return GSMD_ERROR_NOTFOUND; }

/* ---- image dimensions and decoding ---- */

static int ceil_shift(int v, int d) { return (int) (((int64_t) v + ((int64_t) 1 << d) - 1) >> d); }

typedef struct { int ax, ay, ax1, ay1, w, h; } Area;

/* The area (clipped to the image, full-resolution coordinates) and its size at the discard level. */
static int image_area(void *jp2, int pageindex, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, Stream **stream, Area *a)
{
	JP2 *j = handle(jp2);
	if (!j) return GS_PARAM1;
	if (pageindex < 1 || pageindex > j->ncs) return GS_PARAM2;
	if (index != 0) return GS_PARAM3;
	if (discardlevel < 0 || discardlevel > 30) return GS_PARAMS;
	Stream *s = &j->cs[pageindex - 1];
	if (!s->ok) return GSMD_ERROR_DATACORRUPT;
	if (aoiwidth < 0) { aoileft = aoitop = 0; aoiwidth = s->w; aoiheight = s->h; }
	a->ax = aoileft < 0 ? 0 : aoileft > s->w ? s->w : aoileft;
	a->ay = aoitop < 0 ? 0 : aoitop > s->h ? s->h : aoitop;
	a->ax1 = aoileft + aoiwidth > s->w ? s->w : aoileft + aoiwidth;
	a->ay1 = aoitop + aoiheight > s->h ? s->h : aoitop + aoiheight;
	if (a->ax1 <= a->ax || a->ay1 <= a->ay) return GS_PARAMS;
	a->w = ceil_shift(a->ax1, discardlevel) - ceil_shift(a->ax, discardlevel);
	a->h = ceil_shift(a->ay1, discardlevel) - ceil_shift(a->ay, discardlevel);
	if (a->w < 1) a->w = 1;
	if (a->h < 1) a->h = 1;
	*stream = s;
	return GS_OK;
}

static void set_props(Stream *s, int *left, int *top, int *palette, int *alpha, double *scalex, double *scaley, void **iprop)
{
	if (left) *left = 0;
	if (top) *top = 0;
	if (palette) *palette = s->comps >= 3 ? 1 : 0;
	if (alpha) *alpha = 0;
	if (scalex) *scalex = 1.0;
	if (scaley) *scaley = 1.0;
	if (iprop) *iprop = NULL;
}

int gsmd_jp2_get_image_dimensions_area(void *jp2, int pageindex, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *left, int *top, int *width, int *height, int *palette, int *alpha, double *scalex, double *scaley, void **iprop)
{
	Stream *s;
	Area a;
	int res = image_area(jp2, pageindex, index, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, &s, &a);
	if (res != GS_OK) return res;
	if (width) *width = a.w;
	if (height) *height = a.h;
	set_props(s, left, top, palette, alpha, scalex, scaley, iprop);
	return GS_OK;
}

int gsmd_jp2_get_image_dimensions(void *jp2, int pageindex, int index, int discardlevel, int *left, int *top, int *width, int *height, int *palette, int *alpha, double *scalex, double *scaley, void **iprop)
{
	return gsmd_jp2_get_image_dimensions_area(jp2, pageindex, index, discardlevel, 0, 0, -1, -1, left, top, width, height, palette, alpha, scalex, scaley, iprop);
}

int gsmd_jp2_image_open_area(void *jp2, int pageindex, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *left, int *top, int *width, int *height, int *palette, int *alpha, double *scalex, double *scaley, void **iprop, int *threads)
{
	Stream *s;
	Area a;
	Decoder d;
	(void) rowgaps; (void) threads;
	int res = image_area(jp2, pageindex, index, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, &s, &a);
	if (res != GS_OK) return res;
	int r = discardlevel < s->numres - 1 ? discardlevel : s->numres - 1;
	int ch = s->comps >= 3 ? 3 : 1;
	res = decoder_open(&d, ((JP2 *) jp2)->data + s->data.off, s->data.len);
	if (res == GS_OK && !(opj_set_decoded_resolution_factor(d.codec, (OPJ_UINT32) r)
			&& opj_set_decode_area(d.codec, d.image, s->x0 + a.ax, s->y0 + a.ay, s->x0 + a.ax1, s->y0 + a.ay1)
			&& opj_decode(d.codec, d.stream, d.image) && opj_end_decompress(d.codec, d.stream))) res = GSMD_ERROR_DATACORRUPT;
	if (res == GS_OK) res = out_buffer(reusedata, imagedata, imagedatasize, (size_t) a.w * a.h * ch * 2);
	if (res == GS_OK) {
		uint16_t *out = *imagedata;
		for (int c = 0; c < ch; c++) {
			opj_image_comp_t *comp = &d.image->comps[c];
			int shift = (int) comp->prec - 12;
			for (int y = 0; y < a.h; y++) {
				const OPJ_INT32 *row = comp->data + (size_t) ((int64_t) y * comp->h / a.h) * comp->w;
				for (int x = 0; x < a.w; x++) {
					int v = row[(int64_t) x * comp->w / a.w];
					v = shift > 0 ? v >> shift : v << -shift;
					*out++ = (uint16_t) (v < 0 ? 0 : v > 4095 ? 4095 : v);
				}
			}
		}
		if (width) *width = a.w;
		if (height) *height = a.h;
		set_props(s, left, top, palette, alpha, scalex, scaley, iprop);
	}
	decoder_close(&d);
	return res;
}

int gsmd_jp2_image_open(void *jp2, int pageindex, int index, int discardlevel, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *left, int *top, int *width, int *height, int *palette, int *alpha, double *scalex, double *scaley, void **iprop, int *threads)
{
	return gsmd_jp2_image_open_area(jp2, pageindex, index, discardlevel, 0, 0, -1, -1, rowgaps, reusedata, imagedata, imagedatasize, left, top, width, height, palette, alpha, scalex, scaley, iprop, threads);
}

int gsmd_jp2_object_close(void *imagedata, int imagedatasize) { (void) imagedatasize; return reg_free(imagedata, K_BUF); }

/* ---- MJ2 frames: not supported by this stand-in yet ---- */

int gsmd_jp2_get_frame_count(void *jp2, int *count)
{
	JP2 *j = handle(jp2);
	if (!j) return GS_PARAM1;
	if (!count) return GS_PARAM2;
	*count = 0;
	return j->moov ? GSMD_ERROR_INCOMPATIBLE : GS_OK;
}

int gsmd_jp2_get_frame_dimensions(void *jp2, int index, int discardlevel, int *width, int *height, int *palette, int *duration)
{ return GSMD_ERROR_INCOMPATIBLE; }
int gsmd_jp2_get_frame_dimensions_area(void *jp2, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *width, int *height, int *palette, int *duration)
{ return GSMD_ERROR_INCOMPATIBLE; }
int gsmd_jp2_frame_open(void *jp2, int index, int discardlevel, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *width, int *height, int *palette, int *duration, int *threads)
{ return GSMD_ERROR_INCOMPATIBLE; }
int gsmd_jp2_frame_open_area(void *jp2, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *width, int *height, int *palette, int *duration, int *threads)
{ return GSMD_ERROR_INCOMPATIBLE; }
