/*
 * Stand-in for the native media library GSMediaLib: shared declarations.
 * It is not the real library; it does the work the Java callers need with Debian's
 * libopenjp2 (JPEG 2000), libjpeg (JPEG) and libcrypto (CMS).
 */
#ifndef GSMD_STANDIN_H
#define GSMD_STANDIN_H

#include <stddef.h>

#define GS_OK 0
#define GS_PARAM1 -1
#define GS_PARAM2 -2
#define GS_PARAM3 -3
#define GS_PARAMS -9
#define GS_CANNOT_OPEN_FILE -10
#define GS_CANNOT_OPEN_OUTPUT -12
#define GS_CANNOT_READ -13
#define GS_CANNOT_WRITE -14
#define GS_OUT_OF_MEMORY -16
#define GS_NEED_KEY -26
#define GS_WRONG_PASSWORD -27
#define GS_SIGNATURE_ERROR -28
#define GS_FILE_FORMAT_ERROR -101
#define GSMD_ERROR_DEALLOCATE -719134600
#define GSMD_ERROR_NOTFOUND -719134601
#define GSMD_ERROR_JPEGLIB -719134602
#define GSMD_ERROR_INCOMPATIBLE -719134995
#define GSMD_ERROR_NOJ2C -719134998
#define GSMD_ERROR_DATACORRUPT -719134999

/* Kinds of what the library hands out; every close call frees through the registry. */
enum { K_BUF = 1, K_STR, K_JP2, K_CGE, K_LUT, K_KEYLIST, K_KEYCHAIN, K_CIPHER };

void *reg_alloc(int kind, size_t size);
void *reg_realloc(void *p, size_t size);
int reg_free(void *p, int kind);
int reg_known(void *p, size_t *size);
char *reg_strdup(const char *s, size_t n);

/* Places *out for a result of size bytes: reuses the caller's buffer when asked and known. */
int out_buffer(int reusedata, void **out, int *outsize, size_t size);

/* 1 when the data starts like a JP2 or MJ2 file. */
int jp2_recognize(const unsigned char *d, int n);

#endif
