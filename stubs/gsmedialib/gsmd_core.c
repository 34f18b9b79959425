/*
 * Stand-in for the native media library GSMediaLib: memory registry, start-up, files,
 * CGE containers (tar archives) and the crypto calls (CMS through libcrypto).
 */
#include "gsmd.h"

#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/cms.h>
#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/x509.h>

typedef struct Entry { void *p; int kind; size_t size; struct Entry *next; } Entry;
static Entry *gEntries = NULL;
static pthread_mutex_t gLock = PTHREAD_MUTEX_INITIALIZER;

static Entry **find(void *p)
{
	Entry **e = &gEntries;
	while (*e && (*e)->p != p) e = &(*e)->next;
	return e;
}

void *reg_alloc(int kind, size_t size)
{
	Entry *e = malloc(sizeof(Entry));
	void *p = calloc(1, size ? size : 1);
	if (!e || !p) { free(e); free(p); return NULL; }
	e->p = p; e->kind = kind; e->size = size;
	pthread_mutex_lock(&gLock);
	e->next = gEntries; gEntries = e;
	pthread_mutex_unlock(&gLock);
	return p;
}

void *reg_realloc(void *p, size_t size)
{
	void *q = NULL;
	pthread_mutex_lock(&gLock);
	Entry *e = *find(p);
	if (e && (q = realloc(p, size ? size : 1)) != NULL) { e->p = q; e->size = size; }
	pthread_mutex_unlock(&gLock);
	return q;
}

/* Frees p when the library handed it out as the given kind (0: any kind). */
int reg_free(void *p, int kind)
{
	pthread_mutex_lock(&gLock);
	Entry **e = find(p), *f = *e;
	if (p && f && (kind == 0 || f->kind == kind)) *e = f->next; else f = NULL;
	pthread_mutex_unlock(&gLock);
	if (!f) return GSMD_ERROR_DEALLOCATE;
	free(f->p); free(f);
	return GS_OK;
}

int reg_known(void *p, size_t *size)
{
	pthread_mutex_lock(&gLock);
	Entry *e = p ? *find(p) : NULL;
	if (e && size) *size = e->size;
	pthread_mutex_unlock(&gLock);
	return e != NULL;
}

char *reg_strdup(const char *s, size_t n)
{
	char *r = reg_alloc(K_STR, n + 1);
	if (r) memcpy(r, s, n);
	return r;
}

int out_buffer(int reusedata, void **out, int *outsize, size_t size)
{
	size_t old;
	void *p = NULL;
	if (!out || !outsize) return GS_PARAMS;
	if (reusedata && reg_known(*out, &old)) p = old == size ? *out : reg_realloc(*out, size);
	else p = reg_alloc(K_BUF, size);
	if (!p) return GS_OUT_OF_MEMORY;
	*out = p;
	*outsize = (int) size;
	return GS_OK;
}

/* ---- start-up ---- */

const char *gsmd_lib_version(void) { return "4.5.0-standin"; }
int gsmd_lib_init(void) { return GS_OK; }
int gsmd_lib_finalize(void) { return GS_OK; }

/* ---- files ---- */

int gsmd_io_file_open(const char *filename, void **filedata, int *filedatasize)
{
	if (!filename) return GS_PARAM1;
	if (!filedata || !filedatasize) return GS_PARAMS;
	FILE *f = fopen(filename, "rb");
	if (!f) return GS_CANNOT_OPEN_FILE;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *p = n >= 0 && n < 0x7fffffff ? reg_alloc(K_BUF, (size_t) n) : NULL;
	if (!p) { fclose(f); return GS_OUT_OF_MEMORY; }
	size_t got = fread(p, 1, (size_t) n, f);
	fclose(f);
	if (got != (size_t) n) { reg_free(p, 0); return GS_CANNOT_READ; }
	*filedata = p;
	*filedatasize = (int) n;
	return GS_OK;
}

int gsmd_io_file_close(void *filedata, int filedatasize) { (void) filedatasize; return reg_free(filedata, 0); }

int gsmd_io_file_save(const char *filename, void *filedata, int filedatasize)
{
	if (!filename) return GS_PARAM1;
	FILE *f = fopen(filename, "wb");
	if (!f) return GS_CANNOT_OPEN_FILE;
	size_t n = filedata && filedatasize > 0 ? (size_t) filedatasize : 0;
	int ok = fwrite(filedata, 1, n, f) == n;
	return fclose(f) == 0 && ok ? GS_OK : GS_CANNOT_WRITE;
}

/* The CMS content type of DER data: 1 signedData, 2 envelopedData, 0 anything else. */
static int encryption_of(const unsigned char *d, int n)
{
	static const unsigned char oid[] = { 0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x07 };
	if (!d || n < 16 || d[0] != 0x30) return 0;
	int i = 2;
	if (d[1] & 0x80) i += d[1] & 0x7f;
	if (i + 11 > n || memcmp(d + i, oid, sizeof oid) != 0) return 0;
	return d[i + 10] == 2 ? 1 : d[i + 10] == 3 ? 2 : 0;
}

static int is_tar(const unsigned char *d, int n) { return n >= 512 && memcmp(d + 257, "ustar", 5) == 0; }

static int type_of(const unsigned char *d, int n)
{
	return jp2_recognize(d, n) ? 1 : is_tar(d, n) ? 2 : 0;
}

int gsmd_io_file_recognize(void *filedata, int filedatasize, int *filetype)
{
	if (!filetype) return GS_PARAM3;
	*filetype = filedata ? type_of(filedata, filedatasize) : 0;
	return GS_OK;
}

int gsmd_jp2_analyze(void *filedata, int filedatasize, void **report, int *reportsize);
int gsmd_cge_analyze(void *filedata, int filedatasize, void **report, int *reportsize);

/* The structure of the data as the viewer's source page reads it: the boxes of a JP2 or MJ2, the
   entries of a container, or one block for data that is signed or encrypted or unknown. */
int gsmd_io_analyze(void *filedata, int filedatasize, void **resultdata, int *resultdatasize, int *resultdataencryption, int *resultdatatype)
{
	if (!resultdata || !resultdatasize || !resultdataencryption || !resultdatatype) return GS_PARAMS;
	int n = filedata ? filedatasize : 0;
	int enc = encryption_of(filedata, n), type = enc ? 0 : type_of(filedata, n), res = GS_FILE_FORMAT_ERROR;
	if (type == 1) res = gsmd_jp2_analyze(filedata, n, resultdata, resultdatasize);
	if (type == 2) res = gsmd_cge_analyze(filedata, n, resultdata, resultdatasize);
	if (res != GS_OK) {
		char line[64];
		int len = snprintf(line, sizeof line, "<UNKNOWN> 00000000 %08X 00000000\n", (unsigned) n);
		if (!(*resultdata = reg_strdup(line, (size_t) len))) return GS_OUT_OF_MEMORY;
		*resultdatasize = len;
	}
	*resultdataencryption = enc;
	*resultdatatype = type;
	return GS_OK;
}

int gsmd_io_analysis_close(void *resultdata, int resultdatasize) { (void) resultdatasize; return reg_free(resultdata, K_STR); }

/* ---- CGE containers: tar archives ---- */

typedef struct { char *name; size_t offset, size; } CGEFile;
typedef struct { unsigned char *data; int count; CGEFile *files; } CGE;

static size_t octal(const unsigned char *p, int n)
{
	size_t v = 0;
	for (int i = 0; i < n && p[i] >= '0' && p[i] <= '7'; i++) v = v * 8 + (p[i] - '0');
	return v;
}

/* The "path" record of a pax extended header, or NULL. */
static char *pax_path(const unsigned char *p, size_t n)
{
	size_t i = 0;
	while (i < n) {
		size_t len = 0, j = i;
		while (j < n && p[j] >= '0' && p[j] <= '9') len = len * 10 + (p[j++] - '0');
		if (len == 0 || i + len > n) break;
		if (len > j - i + 6 && memcmp(p + j, " path=", 6) == 0) return strndup((const char *) p + j + 6, len - (j - i) - 7);
		i += len;
	}
	return NULL;
}

static void cge_free(CGE *c)
{
	for (int i = 0; i < c->count; i++) free(c->files[i].name);
	free(c->files);
	free(c->data);
}

int gsmd_cge_open(void *filedata, int filedatasize, void **cge)
{
	if (!filedata) return GS_PARAM1;
	if (!cge) return GS_PARAM3;
	if (!is_tar(filedata, filedatasize)) return GS_FILE_FORMAT_ERROR;
	CGE *c = reg_alloc(K_CGE, sizeof(CGE));
	if (!c || !(c->data = malloc((size_t) filedatasize))) { reg_free(c, 0); return GS_OUT_OF_MEMORY; }
	memcpy(c->data, filedata, (size_t) filedatasize);
	char *longname = NULL;
	size_t pos = 0, n = (size_t) filedatasize;
	while (pos + 512 <= n && c->data[pos] != 0) {
		const unsigned char *h = c->data + pos;
		size_t size = octal(h + 124, 12), start = pos + 512;
		char type = (char) h[156];
		if (start + size > n) break;
		if (type == 'x' || type == 'L') {
			free(longname);
			longname = type == 'x' ? pax_path(c->data + start, size) : strndup((const char *) c->data + start, size);
		} else if (type == '0' || type == '\0') {
			char name[257] = "";
			if (h[345]) snprintf(name, sizeof name, "%.155s/%.100s", (const char *) h + 345, (const char *) h);
			else snprintf(name, sizeof name, "%.100s", (const char *) h);
			CGEFile *f = realloc(c->files, sizeof(CGEFile) * (size_t) (c->count + 1));
			if (!f) break;
			c->files = f;
			f[c->count].name = longname ? longname : strdup(name);
			f[c->count].offset = start;
			f[c->count++].size = size;
			longname = NULL;
		} else if (type != 'g') {
			free(longname);
			longname = NULL;
		}
		pos = start + (size + 511) / 512 * 512;
	}
	free(longname);
	*cge = c;
	return GS_OK;
}

int gsmd_cge_close(void *cge)
{
	if (!reg_known(cge, NULL)) return GSMD_ERROR_DEALLOCATE;
	cge_free(cge);
	return reg_free(cge, K_CGE);
}

static CGEFile *cge_file(void *cge, int fileindex)
{
	CGE *c = cge;
	return reg_known(cge, NULL) && fileindex >= 0 && fileindex < c->count ? &c->files[fileindex] : NULL;
}

int gsmd_cge_get_file_count(void *cge, int *count)
{
	if (!reg_known(cge, NULL)) return GS_PARAM1;
	if (!count) return GS_PARAM2;
	*count = ((CGE *) cge)->count;
	return GS_OK;
}

int gsmd_cge_get_filename(void *cge, int fileindex, void **filename)
{
	CGEFile *f = cge_file(cge, fileindex);
	if (!f) return GSMD_ERROR_NOTFOUND;
	if (!filename) return GS_PARAM3;
	return (*filename = reg_strdup(f->name, strlen(f->name))) ? GS_OK : GS_OUT_OF_MEMORY;
}

/* The name stays owned by the container; the data is a copy freed with gsmd_io_file_close. */
int gsmd_cge_file_open_ext(void *cge, int fileindex, void **filename, void **filedata, int *filedatasize, int *encryption)
{
	CGEFile *f = cge_file(cge, fileindex);
	if (!f) return GSMD_ERROR_NOTFOUND;
	if (!filename || !filedata || !filedatasize) return GS_PARAMS;
	unsigned char *p = reg_alloc(K_BUF, f->size);
	if (!p) return GS_OUT_OF_MEMORY;
	memcpy(p, ((CGE *) cge)->data + f->offset, f->size);
	*filename = f->name;
	*filedata = p;
	*filedatasize = (int) f->size;
	if (encryption) *encryption = encryption_of(p, (int) f->size);
	return GS_OK;
}

/* A report of the container's entries: a line each with the entry's offset and size (hex) and its name. */
int gsmd_cge_analyze(void *filedata, int filedatasize, void **report, int *reportsize)
{
	void *cge;
	if (!report || !reportsize) return GS_PARAMS;
	int res = gsmd_cge_open(filedata, filedatasize, &cge);
	if (res != GS_OK) return res;
	CGE *c = cge;
	size_t cap = 1;
	for (int i = 0; i < c->count; i++) cap += strlen(c->files[i].name) + 48;
	char *text = malloc(cap);
	size_t len = 0;
	if (text) text[0] = 0;
	for (int i = 0; text && i < c->count; i++)
		len += (size_t) snprintf(text + len, cap - len, "file %08zX %08zX 00000000 %s\n", c->files[i].offset, c->files[i].size, c->files[i].name);
	*report = text ? reg_strdup(text, len) : NULL;
	free(text);
	gsmd_cge_close(cge);
	if (!*report) return GS_OUT_OF_MEMORY;
	*reportsize = (int) len;
	return GS_OK;
}

int gsmd_cge_analysis_close(void *report, int reportsize) { (void) reportsize; return reg_free(report, K_STR); }

/* ---- crypto with libcrypto: CMS signedData is verified, envelopedData decrypted with a key of
   the key list; a key file is a PEM private key, kept encrypted by its passphrase ---- */

int gsmd_crypto_init(void) { return GS_OK; }
int gsmd_crypto_finalize(void) { return GS_OK; }

int gsmd_crypto_get_encryption(void *filedata, int filedatasize, int *encryption)
{
	if (!encryption) return GS_PARAM3;
	*encryption = encryption_of(filedata, filedatasize);
	return GS_OK;
}

typedef struct { int count; char **names; } KeyList;

int gsmd_crypto_keylist_open(void **keylist)
{
	if (!keylist) return GS_PARAM1;
	return (*keylist = reg_alloc(K_KEYLIST, sizeof(KeyList))) ? GS_OK : GS_OUT_OF_MEMORY;
}

/* The whole file as a NUL-terminated text, or NULL. */
static char *read_text(const char *filename)
{
	FILE *f = filename ? fopen(filename, "rb") : NULL;
	if (!f) return NULL;
	fseek(f, 0, SEEK_END);
	long n = ftell(f);
	fseek(f, 0, SEEK_SET);
	char *text = n >= 0 ? malloc((size_t) n + 1) : NULL;
	if (text && fread(text, 1, (size_t) n, f) == (size_t) n) text[n] = 0;
	else { free(text); text = NULL; }
	fclose(f);
	return text;
}

int gsmd_crypto_keylist_add(void *keylist, const char *keysetfilename)
{
	KeyList *k = keylist;
	if (!reg_known(keylist, NULL)) return GS_PARAM1;
	char *text = read_text(keysetfilename);
	if (!text) return GS_CANNOT_OPEN_FILE;
	int iskey = strstr(text, "PRIVATE KEY-----") != NULL;
	free(text);
	if (!iskey) return GS_FILE_FORMAT_ERROR;
	char **names = realloc(k->names, sizeof(char *) * (size_t) (k->count + 1));
	if (!names) return GS_OUT_OF_MEMORY;
	k->names = names;
	names[k->count++] = strdup(keysetfilename);
	return GS_OK;
}

int gsmd_crypto_keylist_get_count(void *keylist, int *count)
{
	if (!reg_known(keylist, NULL)) return GS_PARAM1;
	if (!count) return GS_PARAM2;
	*count = ((KeyList *) keylist)->count;
	return GS_OK;
}

int gsmd_crypto_keylist_remove(void *keylist, int keysetindex)
{
	KeyList *k = keylist;
	if (!reg_known(keylist, NULL)) return GS_PARAM1;
	if (keysetindex < 0 || keysetindex >= k->count) return GS_PARAM2;
	free(k->names[keysetindex]);
	memmove(k->names + keysetindex, k->names + keysetindex + 1, sizeof(char *) * (size_t) (k->count - keysetindex - 1));
	k->count--;
	return GS_OK;
}

int gsmd_crypto_keylist_close(void *keylist)
{
	KeyList *k = keylist;
	if (!reg_known(keylist, NULL)) return GSMD_ERROR_DEALLOCATE;
	for (int i = 0; i < k->count; i++) free(k->names[i]);
	free(k->names);
	return reg_free(keylist, K_KEYLIST);
}

int gsmd_crypto_close_keyset(int keysethandle) { return keysethandle >= 0 ? GS_OK : GS_PARAM1; }

typedef struct { void *cipher; int owner; } KeyChain;

int gsmd_crypto_keychain_open(void **keychain)
{
	if (!keychain) return GS_PARAM1;
	return (*keychain = reg_alloc(K_KEYCHAIN, sizeof(KeyChain))) ? GS_OK : GS_OUT_OF_MEMORY;
}

int gsmd_crypto_rsacipher_open(void **cipher)
{
	if (!cipher) return GS_PARAM1;
	return (*cipher = reg_alloc(K_CIPHER, 1)) ? GS_OK : GS_OUT_OF_MEMORY;
}

int gsmd_crypto_keychain_setrsacipher(void *keychain, void *cipher, int makeowner)
{
	KeyChain *k = keychain;
	if (!reg_known(keychain, NULL)) return GS_PARAM1;
	if (!reg_known(cipher, NULL)) return GS_PARAM2;
	if (k->owner && k->cipher != cipher) reg_free(k->cipher, K_CIPHER);
	k->cipher = cipher;
	k->owner = makeowner;
	return GS_OK;
}

int gsmd_crypto_keychain_close(void *keychain)
{
	KeyChain *k = keychain;
	if (!reg_known(keychain, NULL)) return GSMD_ERROR_DEALLOCATE;
	if (k->owner) reg_free(k->cipher, K_CIPHER);
	return reg_free(keychain, K_KEYCHAIN);
}

/* Hands the password to libcrypto; none makes an encrypted key fail to load, never prompt. */
static int give_password(char *buf, int size, int rwflag, void *password)
{
	(void) rwflag;
	int n = password ? (int) strlen(password) : 0;
	if (n > size) n = size;
	if (n) memcpy(buf, password, (size_t) n);
	return n;
}

static EVP_PKEY *load_key(const char *filename, const char *password, int *encrypted)
{
	char *text = read_text(filename);
	if (!text) return NULL;
	*encrypted = strstr(text, "ENCRYPTED") != NULL;
	BIO *bio = BIO_new_mem_buf(text, -1);
	EVP_PKEY *key = bio ? PEM_read_bio_PrivateKey(bio, NULL, give_password, (void *) password) : NULL;
	BIO_free(bio);
	free(text);
	ERR_clear_error();
	return key;
}

/* "AB:CD:..": the SHA-1 of the certificate, as openssl x509 -fingerprint prints it. */
static char *fingerprint_of(X509 *cert)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int n = 0;
	char text[3 * EVP_MAX_MD_SIZE + 1] = "";
	if (!X509_digest(cert, EVP_sha1(), md, &n)) return NULL;
	for (unsigned int i = 0; i < n; i++) sprintf(text + 3 * i, i + 1 < n ? "%02X:" : "%02X", md[i]);
	return reg_strdup(text, strlen(text));
}

/* Unwraps signed and enveloped layers in place; the fingerprint is only ever that of a signer whose
   signature over the content was verified. */
static int smart_decrypt(KeyList *keys, const char *password, void *filedata, int filedatasize, int *decryptedfiledatasize, int *keyused, void **fingerprintname, void **fingerprint)
{
	if (!filedata) return GS_PARAMS;
	if (fingerprintname) *fingerprintname = NULL;
	if (fingerprint) *fingerprint = NULL;
	int size = filedatasize, res = GS_OK, enc;
	for (int layer = 0; res == GS_OK && layer < 4 && (enc = encryption_of(filedata, size)) != 0; layer++) {
		BIO *in = BIO_new_mem_buf(filedata, size), *out = BIO_new(BIO_s_mem());
		CMS_ContentInfo *cms = in && out ? d2i_CMS_bio(in, NULL) : NULL;
		res = cms ? GS_OK : GSMD_ERROR_DATACORRUPT;
		if (cms && enc == 1) {
			if (!CMS_verify(cms, NULL, NULL, NULL, out, CMS_NO_SIGNER_CERT_VERIFY | CMS_BINARY)) res = GS_SIGNATURE_ERROR;
			STACK_OF(X509) *signers = res == GS_OK ? CMS_get0_signers(cms) : NULL;
			X509 *cert = signers && sk_X509_num(signers) > 0 ? sk_X509_value(signers, 0) : NULL;
			if (cert && fingerprint && fingerprintname) {
				char name[256] = "";
				if (X509_NAME_get_text_by_NID(X509_get_subject_name(cert), NID_commonName, name, sizeof name) < 0)
					X509_NAME_oneline(X509_get_subject_name(cert), name, sizeof name);
				reg_free(*fingerprint, K_STR);
				reg_free(*fingerprintname, K_STR);
				*fingerprint = fingerprint_of(cert);
				*fingerprintname = reg_strdup(name, strlen(name));
			}
			sk_X509_free(signers);
		} else if (cms) {
			/* no usable key asks for one; a key that its password does not open asks for the password */
			res = GS_NEED_KEY;
			for (int i = 0; keys && i < keys->count && res != GS_OK; i++) {
				int encrypted = 0;
				EVP_PKEY *key = load_key(keys->names[i], password, &encrypted);
				if (!key && encrypted) res = GS_WRONG_PASSWORD;
				if (key && CMS_decrypt(cms, key, NULL, NULL, out, CMS_BINARY)) {
					res = GS_OK;
					if (keyused) *keyused = i + 1;
				}
				EVP_PKEY_free(key);
				ERR_clear_error();
			}
		}
		if (res == GS_OK) {
			char *content;
			long len = BIO_get_mem_data(out, &content);
			if (len < 0 || len > size) res = GSMD_ERROR_DATACORRUPT;
			else { memmove(filedata, content, (size_t) len); size = (int) len; }
		}
		CMS_ContentInfo_free(cms);
		BIO_free(in);
		BIO_free(out);
		ERR_clear_error();
	}
	if (res != GS_OK) {
		reg_free(*fingerprint, K_STR);
		reg_free(*fingerprintname, K_STR);
		*fingerprint = *fingerprintname = NULL;
		return res;
	}
	if (decryptedfiledatasize) *decryptedfiledatasize = size;
	return GS_OK;
}

int gsmd_crypto_smart_decrypt(void *keylist, int *keysethandle, const char *password, void *filedata, int filedatasize, int *decryptedfiledatasize, void **fingerprintname, void **fingerprint)
{
	void *name = NULL, *print = NULL;
	if (keysethandle) *keysethandle = 0;
	int res = smart_decrypt(reg_known(keylist, NULL) ? keylist : NULL, password, filedata, filedatasize, decryptedfiledatasize, keysethandle, &name, &print);
	if (fingerprintname) *fingerprintname = name; else reg_free(name, K_STR);
	if (fingerprint) *fingerprint = print; else reg_free(print, K_STR);
	return res;
}

int gsmd_crypto_smart_decrypt_all(void *keylist, void *keychain, const char *password, void *filedata, int filedatasize, int *decryptedfiledatasize, void **fingerprintname, void **fingerprint)
{
	(void) keychain;
	return gsmd_crypto_smart_decrypt(keylist, NULL, password, filedata, filedatasize, decryptedfiledatasize, fingerprintname, fingerprint);
}

/* Writes the PEM key as the key file keylist_add reads: the key set's name, then the private key,
   encrypted with the password given (kept as it is when its own passphrase protects it). */
int gsmd_crypto_pem_to_p15(const char *keysetfilename, const char *outfilename, const char *signname, const char *password)
{
	int encrypted = 0;
	char *text = read_text(keysetfilename);
	if (!text) return GS_CANNOT_OPEN_FILE;
	EVP_PKEY *key = load_key(keysetfilename, password, &encrypted);
	int res = key || (encrypted && strstr(text, "PRIVATE KEY-----")) ? GS_OK : GS_FILE_FORMAT_ERROR;
	FILE *f = res == GS_OK && outfilename ? fopen(outfilename, "wb") : NULL;
	if (res == GS_OK && !f) res = GS_CANNOT_OPEN_OUTPUT;
	if (f) {
		fprintf(f, "Key set: %s\n", signname ? signname : "");
		if (key) {
			BIO *out = BIO_new_fp(f, BIO_NOCLOSE);
			int ok = out && PEM_write_bio_PKCS8PrivateKey(out, key, password && *password ? EVP_aes_256_cbc() : NULL, NULL, 0, NULL, (void *) password);
			BIO_free(out);
			if (!ok) res = GS_CANNOT_WRITE;
		} else fputs(strstr(text, "-----BEGIN"), f);
		if (fclose(f) != 0) res = GS_CANNOT_WRITE;
	}
	EVP_PKEY_free(key);
	free(text);
	ERR_clear_error();
	return res;
}
