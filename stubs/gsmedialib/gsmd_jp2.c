/*
 * Stand-in for the native media library GSMediaLib: JP2 and MJ2 files. Page 0 holds the
 * file's `xml ` boxes; each `jp2c` codestream is a page of its own (1..N) with one image; the
 * samples of an MJ2's video track are its frames. Codestreams are decoded with libopenjp2
 * into plane-ordered 16-bit samples scaled to 12 bits.
 */
#include "gsmd.h"

#include <openjpeg.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { size_t off, len; } Span;
typedef struct { Span data; int ok, x0, y0, w, h, comps, numres, duration; } Stream;
typedef struct { unsigned char *data; size_t size; int nxml, ncs, nfr; Span *xml; Stream *cs, *fr; } JP2;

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

/* ---- MJ2: the samples of the first video track, each a codestream or a JP2 holding one ---- */

/* The first box of the type in [pos, end), its content in *content; 0 when there is none. */
static int find_box(const unsigned char *d, size_t pos, size_t end, const char *type, Span *content)
{
	while (pos + 8 <= end) {
		uint64_t len = be32(d + pos), head = 8;
		if (len == 1 && pos + 16 <= end) { len = (uint64_t) be32(d + pos + 8) << 32 | be32(d + pos + 12); head = 16; }
		else if (len == 0) len = end - pos;
		if (len < head || len > end - pos) return 0;
		if (memcmp(d + pos + 4, type, 4) == 0) { content->off = pos + head; content->len = len - head; return 1; }
		pos += len;
	}
	return 0;
}

/* Finds a box down a path of nested boxes such as "mdia/minf/stbl/stsz". */
static int find_path(const unsigned char *d, Span in, const char *path, Span *out)
{
	Span box = in;
	for (const char *p = path; *p; p += p[4] ? 5 : 4)
		if (!find_box(d, box.off, box.off + box.len, p, &box)) return 0;
	*out = box;
	return 1;
}

static void read_movie(JP2 *j, size_t pos, size_t end)
{
	const unsigned char *d = j->data;
	Span trak, hdlr, mdhd, stsz, stco, stsc, stts;
	int co64 = 0;
	while (find_box(d, pos, end, "trak", &trak)) {
		pos = trak.off + trak.len;
		if (!find_path(d, trak, "mdia/hdlr", &hdlr) || hdlr.len < 12 || memcmp(d + hdlr.off + 8, "vide", 4) != 0) continue;
		if (!find_path(d, trak, "mdia/mdhd", &mdhd) || !find_path(d, trak, "mdia/minf/stbl/stsz", &stsz) || !find_path(d, trak, "mdia/minf/stbl/stsc", &stsc)
				|| !find_path(d, trak, "mdia/minf/stbl/stts", &stts)) return;
		if (!find_path(d, trak, "mdia/minf/stbl/stco", &stco)) {
			if (!find_path(d, trak, "mdia/minf/stbl/co64", &stco)) return;
			co64 = 1;
		}
		uint32_t timescale = be32(d + mdhd.off + (d[mdhd.off] == 1 ? 20 : 12));
		uint32_t fixed = be32(d + stsz.off + 4), count = be32(d + stsz.off + 8);
		uint32_t chunks = be32(d + stco.off + 4), entries = be32(d + stsc.off + 4), times = be32(d + stts.off + 4);
		if (count > (stsz.len - 12) / 4 + (fixed ? count : 0) || chunks > (stco.len - 8) / (co64 ? 8 : 4) || entries > (stsc.len - 8) / 12 || times > (stts.len - 8) / 8) return;
		if (!(j->fr = calloc(count + 1, sizeof(Stream)))) return;
		uint32_t sample = 0, time = 0, left = times ? be32(d + stts.off + 8) : 0;
		for (uint32_t e = 0; e < entries && sample < count; e++) {
			const unsigned char *entry = d + stsc.off + 8 + 12 * e;
			uint32_t first = be32(entry), last = e + 1 < entries ? be32(entry + 12) : chunks + 1, per = be32(entry + 4);
			for (uint32_t c = first; c < last && c <= chunks && sample < count; c++) {
				uint64_t off = co64 ? (uint64_t) be32(d + stco.off + 8 + 8 * (c - 1)) << 32 | be32(d + stco.off + 12 + 8 * (c - 1)) : be32(d + stco.off + 8 + 4 * (c - 1));
				for (uint32_t k = 0; k < per && sample < count; k++, sample++) {
					uint32_t size = fixed ? fixed : be32(d + stsz.off + 12 + 4 * sample);
					if (off + size > j->size) return;
					Stream *s = &j->fr[j->nfr++];
					Span inner;
					s->data.off = off;
					s->data.len = size;
					/* a sample that is a JP2 file holds its codestream in a jp2c box */
					if (size >= 12 && memcmp(d + off + 4, "jP  ", 4) == 0 && find_box(d, off, off + size, "jp2c", &inner)) s->data = inner;
					while (left == 0 && time + 1 < times) left = be32(d + stts.off + 8 + 8 * ++time);
					s->duration = timescale && times ? (int) ((uint64_t) be32(d + stts.off + 12 + 8 * time) * 1000 / timescale) : 0;
					if (left) left--;
					off += size;
				}
			}
		}
		return;
	}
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
		else if (memcmp(type, "moov", 4) == 0) read_movie(j, pos + head, pos + len);
		pos += len;
	}
	j->cs = calloc((size_t) j->ncs + 1, sizeof(Stream));
	for (int i = 0; i < j->ncs && j->cs; i++) {
		j->cs[i].data = cs[i];
		read_header(j, &j->cs[i]);
	}
	for (int i = 0; i < j->nfr; i++) read_header(j, &j->fr[i]);
	free(cs);
	*jp2 = j;
	return GS_OK;
}

int gsmd_jp2_close(void *jp2)
{
	JP2 *j = jp2;
	if (!reg_known(jp2, NULL)) return GSMD_ERROR_DEALLOCATE;
	free(j->data); free(j->xml); free(j->cs); free(j->fr);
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

/* The stream of an image (page 1.., index 0) or of a frame (page -1, index 0..). */
static int stream_of(void *jp2, int pageindex, int index, Stream **stream)
{
	JP2 *j = handle(jp2);
	if (!j) return GS_PARAM1;
	if (pageindex >= 0 && (pageindex < 1 || pageindex > j->ncs)) return GS_PARAM2;
	if (pageindex >= 0 ? index != 0 : index < 0 || index >= j->nfr) return pageindex >= 0 ? GS_PARAM3 : GS_PARAM2;
	*stream = pageindex >= 0 ? &j->cs[pageindex - 1] : &j->fr[index];
	return (*stream)->ok ? GS_OK : GSMD_ERROR_DATACORRUPT;
}

/* The area (clipped to the image, full-resolution coordinates) and its size at the discard level. */
static int area_of(Stream *s, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, Area *a)
{
	if (discardlevel < 0 || discardlevel > 30) return GS_PARAMS;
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

/* Decodes the area of the stream at the discard level into *imagedata. */
static int decode(void *jp2, Stream *s, int discardlevel, Area *a, int reusedata, void **imagedata, int *imagedatasize)
{
	Decoder d;
	int r = discardlevel < s->numres - 1 ? discardlevel : s->numres - 1;
	int ch = s->comps >= 3 ? 3 : 1;
	int res = decoder_open(&d, ((JP2 *) jp2)->data + s->data.off, s->data.len);
	if (res == GS_OK && !(opj_set_decoded_resolution_factor(d.codec, (OPJ_UINT32) r)
			&& opj_set_decode_area(d.codec, d.image, s->x0 + a->ax, s->y0 + a->ay, s->x0 + a->ax1, s->y0 + a->ay1)
			&& opj_decode(d.codec, d.stream, d.image) && opj_end_decompress(d.codec, d.stream))) res = GSMD_ERROR_DATACORRUPT;
	if (res == GS_OK) res = out_buffer(reusedata, imagedata, imagedatasize, (size_t) a->w * a->h * ch * 2);
	if (res == GS_OK) {
		uint16_t *out = *imagedata;
		for (int c = 0; c < ch; c++) {
			opj_image_comp_t *comp = &d.image->comps[c];
			int shift = (int) comp->prec - 12;
			for (int y = 0; y < a->h; y++) {
				const OPJ_INT32 *row = comp->data + (size_t) ((int64_t) y * comp->h / a->h) * comp->w;
				for (int x = 0; x < a->w; x++) {
					int v = row[(int64_t) x * comp->w / a->w];
					v = shift > 0 ? v >> shift : v << -shift;
					*out++ = (uint16_t) (v < 0 ? 0 : v > 4095 ? 4095 : v);
				}
			}
		}
	}
	decoder_close(&d);
	return res;
}

int gsmd_jp2_get_image_dimensions_area(void *jp2, int pageindex, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *left, int *top, int *width, int *height, int *palette, int *alpha, double *scalex, double *scaley, void **iprop)
{
	Stream *s;
	Area a;
	int res = pageindex < 0 ? GS_PARAM2 : stream_of(jp2, pageindex, index, &s);
	if (res == GS_OK) res = area_of(s, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, &a);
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
	(void) rowgaps; (void) threads;
	int res = pageindex < 0 ? GS_PARAM2 : stream_of(jp2, pageindex, index, &s);
	if (res == GS_OK) res = area_of(s, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, &a);
	if (res == GS_OK) res = decode(jp2, s, discardlevel, &a, reusedata, imagedata, imagedatasize);
	if (res != GS_OK) return res;
	if (width) *width = a.w;
	if (height) *height = a.h;
	set_props(s, left, top, palette, alpha, scalex, scaley, iprop);
	return GS_OK;
}

int gsmd_jp2_image_open(void *jp2, int pageindex, int index, int discardlevel, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *left, int *top, int *width, int *height, int *palette, int *alpha, double *scalex, double *scaley, void **iprop, int *threads)
{
	return gsmd_jp2_image_open_area(jp2, pageindex, index, discardlevel, 0, 0, -1, -1, rowgaps, reusedata, imagedata, imagedatasize, left, top, width, height, palette, alpha, scalex, scaley, iprop, threads);
}

int gsmd_jp2_object_close(void *imagedata, int imagedatasize) { (void) imagedatasize; return reg_free(imagedata, K_BUF); }

/* ---- MJ2 frames; durations in milliseconds ---- */

int gsmd_jp2_get_frame_count(void *jp2, int *count)
{
	JP2 *j = handle(jp2);
	if (!j) return GS_PARAM1;
	if (!count) return GS_PARAM2;
	*count = j->nfr;
	return GS_OK;
}

int gsmd_jp2_get_frame_dimensions_area(void *jp2, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *width, int *height, int *palette, int *duration)
{
	Stream *s;
	Area a;
	int res = stream_of(jp2, -1, index, &s);
	if (res == GS_OK) res = area_of(s, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, &a);
	if (res != GS_OK) return res;
	if (width) *width = a.w;
	if (height) *height = a.h;
	if (duration) *duration = s->duration;
	set_props(s, NULL, NULL, palette, NULL, NULL, NULL, NULL);
	return GS_OK;
}

int gsmd_jp2_get_frame_dimensions(void *jp2, int index, int discardlevel, int *width, int *height, int *palette, int *duration)
{
	return gsmd_jp2_get_frame_dimensions_area(jp2, index, discardlevel, 0, 0, -1, -1, width, height, palette, duration);
}

int gsmd_jp2_frame_open_area(void *jp2, int index, int discardlevel, int aoileft, int aoitop, int aoiwidth, int aoiheight, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *width, int *height, int *palette, int *duration, int *threads)
{
	Stream *s;
	Area a;
	(void) rowgaps; (void) threads;
	int res = stream_of(jp2, -1, index, &s);
	if (res == GS_OK) res = area_of(s, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, &a);
	if (res == GS_OK) res = decode(jp2, s, discardlevel, &a, reusedata, imagedata, imagedatasize);
	if (res != GS_OK) return res;
	if (width) *width = a.w;
	if (height) *height = a.h;
	if (duration) *duration = s->duration;
	set_props(s, NULL, NULL, palette, NULL, NULL, NULL, NULL);
	return GS_OK;
}

int gsmd_jp2_frame_open(void *jp2, int index, int discardlevel, int *rowgaps, int reusedata, void **imagedata, int *imagedatasize, int *width, int *height, int *palette, int *duration, int *threads)
{
	return gsmd_jp2_frame_open_area(jp2, index, discardlevel, 0, 0, -1, -1, rowgaps, reusedata, imagedata, imagedatasize, width, height, palette, duration, threads);
}

/* ---- structure report: a line a box, "type offset size padding" (hex), indented by four spaces a
   level, as the viewer's source page reads it; a box cut short is followed by a <MISSING> line ---- */

typedef struct { char *text; size_t len, cap; } Text;

static void add_text(Text *t, const char *line)
{
	size_t n = strlen(line);
	if (t->len + n + 1 > t->cap) {
		size_t cap = (t->len + n + 1) * 2;
		char *p = realloc(t->text, cap);
		if (!p) return;
		t->text = p;
		t->cap = cap;
	}
	memcpy(t->text + t->len, line, n + 1);
	t->len += n;
}

static void report_boxes(Text *t, const unsigned char *d, size_t pos, size_t end, int depth)
{
	static const char *super = "jp2h moov trak mdia minf stbl dinf edts res  uinf";
	while (pos + 8 <= end) {
		uint64_t len = be32(d + pos), head = 8;
		if (len == 1 && pos + 16 <= end) { len = (uint64_t) be32(d + pos + 8) << 32 | be32(d + pos + 12); head = 16; }
		else if (len == 0) len = end - pos;
		char line[96], type[5] = { 0 };
		for (int i = 0; i < 4; i++) type[i] = d[pos + 4 + i] >= 32 && d[pos + 4 + i] < 127 ? (char) d[pos + 4 + i] : '?';
		uint64_t have = len < head || len > end - pos ? end - pos : len;
		snprintf(line, sizeof line, "%*s%s %08llX %08llX %08llX\n", depth * 4, "", type, (unsigned long long) pos, (unsigned long long) have, 0ULL);
		add_text(t, line);
		if (have != len) {
			snprintf(line, sizeof line, "%*s<MISSING> %08llX %08llX\n", depth * 4, "", (unsigned long long) (pos + have), (unsigned long long) (len > have ? len - have : 0));
			add_text(t, line);
			return;
		}
		if (strstr(super, type)) report_boxes(t, d, pos + head, pos + len, depth + 1);
		pos += len;
	}
}

int gsmd_jp2_analyze(void *filedata, int filedatasize, void **report, int *reportsize)
{
	if (!filedata) return GS_PARAM1;
	if (!report || !reportsize) return GS_PARAMS;
	if (!jp2_recognize(filedata, filedatasize)) return GS_FILE_FORMAT_ERROR;
	Text t = { NULL, 0, 0 };
	report_boxes(&t, filedata, 0, (size_t) filedatasize, 0);
	*report = t.text ? reg_strdup(t.text, t.len) : NULL;
	free(t.text);
	if (!*report) return GS_OUT_OF_MEMORY;
	*reportsize = (int) t.len;
	return GS_OK;
}

int gsmd_jp2_analysis_close(void *report, int reportsize) { (void) reportsize; return reg_free(report, K_STR); }
