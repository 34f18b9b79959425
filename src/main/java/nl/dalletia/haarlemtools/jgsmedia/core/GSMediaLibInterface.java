/*
 * Binds a native media library into Java through JNA: each abstract method is looked up by its
 * exact name as a C symbol, and the int constants name the codes passed in and out of those calls.
 * Callers get opaque native handles back through PointerByReference out-parameters, pass those
 * Pointers to later calls in the same family, and finally hand them to the matching close call,
 * because JNA does not free native memory it did not allocate. Scalar results come back through
 * IntByReference and DoubleByReference. Nearly every method returns an int that can be compared
 * with GS_OK and the GS_ and GSMD_ codes. Two shared proxies are built when the interface is first
 * initialised: INSTANCE calls straight through, and SYNC_INSTANCE sends every call through one
 * lock.
 */
package nl.dalletia.haarlemtools.jgsmedia.core;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * No options map is passed to Native.loadLibrary, so JNA uses no function mapper and each method
 * name must equal the exported symbol character for character. A misspelt or renamed method still
 * compiles and only fails with UnsatisfiedLinkError when it is first called. Argument order and
 * Java types must also match the C prototypes, since JNA cannot check them.
 */
public interface GSMediaLibInterface extends Library 
{
    /**
     * Picks the library name from os.name. On Windows JNA is asked for libGSMediaLib and searches
     * for libGSMediaLib.dll. Elsewhere it is asked for GSMediaLib, which JNA turns into
     * libGSMediaLib.so or libGSMediaLib.dylib, so every platform ends at a file with the lib
     * prefix. A missing os.name becomes an empty string and takes the non-Windows branch. If
     * loading throws, later reads of INSTANCE or SYNC_INSTANCE fail too, while the int constants
     * stay usable because they are compile-time constants.
     */
    public static final GSMediaLibInterface INSTANCE = (GSMediaLibInterface)Native.loadLibrary((System.getProperty("os.name", "").toLowerCase().contains("windows")) ? "libGSMediaLib" : "GSMediaLib", GSMediaLibInterface.class);
	/**
	 * Wraps INSTANCE so that each call through this proxy holds one lock for the whole native
	 * call, which serialises callers on different threads. Calls made directly on INSTANCE skip
	 * that lock, so mixing the two proxies gives no mutual exclusion between them. Handles from
	 * either proxy are the same native pointers and can be passed to the other.
	 */
	public static final GSMediaLibInterface SYNC_INSTANCE = (GSMediaLibInterface) Native.synchronizedLibrary(INSTANCE);
	
	/**
	 * Encryption codes 0 to 2, matching the IntByReference encryption out-parameters of
	 * gsmd_io_file_open_ext, gsmd_io_analyze and gsmd_crypto_get_encryption; read them with
	 * getValue() after the call.
	 */
	public static final int GSMD_ENCRYPTION_NONE = 0;
	public static final int GSMD_ENCRYPTION_SIGNED = 1;
	public static final int GSMD_ENCRYPTION_ENCRYPTED = 2;
	
	/**
	 * File type codes 0 to 4, with UNKNOWN at 0. A new IntByReference() starts at 0, so a filetype
	 * out-parameter that the native side never writes reads back as UNKNOWN rather than as a real
	 * type.
	 */
	public static final int GSMD_FILETYPE_UNKNOWN = 0;
	public static final int GSMD_FILETYPE_JP2 = 1;
	public static final int GSMD_FILETYPE_CGE = 2;
	public static final int GSMD_FILETYPE_DCI8 = 3;
	public static final int GSMD_FILETYPE_DCI12 = 4;
	
	/**
	 * Each alpha variant is exactly 3 above its base layout: BW 0 to BWA 3, RGB 1 to RGBA 4,
	 * YCBCR422 2 to YCBCRA422 5. So code - 3 gives the base for codes 3 to 5.
	 */
	public static final int GSMD_PALETTE_BW = 0;
	public static final int GSMD_PALETTE_RGB = 1;
	public static final int GSMD_PALETTE_YCBCR422 = 2;
	public static final int GSMD_PALETTE_BWA = 3;
	public static final int GSMD_PALETTE_RGBA = 4;
	public static final int GSMD_PALETTE_YCBCRA422 = 5;
	
	/**
	 * Ordering codes 0 to 2 overlap the palette and file type numbers, so a bare int does not show
	 * which set it belongs to.
	 */
	public static final int GSMD_ORDER_PIXEL = 0;
	public static final int GSMD_ORDER_PIXEL_INVERSE = 1;
	public static final int GSMD_ORDER_PLANE = 2;
	
	/**
	 * Zero, the same number as the first index for the int page parameters of the gsmd_jp2_ calls.
	 */
	public static final int GSMD_PAGE_MAIN = 0;
	
	/* Error codes */
	public static final int GS_OK = 0;
	/**
	 * GS_PARAMn equals -n for n from 1 to 8, so a returned -3 maps to GS_PARAM3; -9 follows as
	 * GS_PARAMS.
	 */
	public static final int GS_PARAM1 = -1;
	public static final int GS_PARAM2 = -2;
	public static final int GS_PARAM3 = -3;
	public static final int GS_PARAM4 = -4;
	public static final int GS_PARAM5 = -5;
	public static final int GS_PARAM6 = -6;
	public static final int GS_PARAM7 = -7;
	public static final int GS_PARAM8 = -8;
	public static final int GS_PARAMS = -9;
	/**
	 * File and I/O failures continue on from the parameter codes, running -10 to -16.
	 */
	public static final int GS_CANNOT_OPEN_FILE = -10;
	public static final int GS_CANNOT_OPEN_INPUT = -11;
	public static final int GS_CANNOT_OPEN_OUTPUT = -12;
	public static final int GS_CANNOT_READ = -13;
	public static final int GS_CANNOT_WRITE = -14;
	public static final int GS_CANNOT_SEEK = -15;
	public static final int GS_OUT_OF_MEMORY = -16;
	/**
	 * Crypto failures occupy -20 to -28, which leaves -17 to -19 unnamed here; a status in that
	 * gap matches no constant and has to fall to a default branch.
	 */
	public static final int GS_CRYPT_CANNOT_INIT = -20;
	public static final int GS_CRYPT_CANNOT_OPEN = -21;
	public static final int GS_CRYPT_CANNOT_CLOSE = -22;
	public static final int GS_CANNOT_DECRYPT = -23;
	public static final int GS_CANNOT_ENCRYPT = -24;
	public static final int GS_CANNOT_VERIFY = -25;
	public static final int GS_NEED_KEY = -26;
	public static final int GS_WRONG_PASSWORD = -27;
	public static final int GS_SIGNATURE_ERROR = -28;
	/**
	 * Sits far below the other small GS_ codes, so a range test such as status >= -28 does not
	 * cover it.
	 */
	public static final int GS_FILE_FORMAT_ERROR = -101;
	
	/**
	 * Lies outside the -719134300 to -719134305 run that holds the other warnings, so a warning
	 * test by range has to handle it separately.
	 */
	public static final int GSMD_WARNING_EMPTYIMAGE = -719133000;
	/**
	 * Consecutive values: SKIPPED is -719134300 and each later name is one lower, down to EOF at
	 * -719134305. Like every GS_ and GSMD_ failure code these are negative, so a status < 0 test
	 * alone cannot tell a warning from an error.
	 */
	public static final int GSMD_WARNING_SKIPPED = -719134300;
	public static final int GSMD_WARNING_EMPTY = -719134301;
	public static final int GSMD_WARNING_NOXML = -719134302;
	public static final int GSMD_WARNING_GARBAGE = -719134303;
	public static final int GSMD_WARNING_DATACORRUPT = -719134304;
	public static final int GSMD_WARNING_EOF = -719134305;
	
	/**
	 * Error values run down by one, from DEALLOCATE at -719134600 to PARAM20 at -719134615.
	 */
	public static final int GSMD_ERROR_DEALLOCATE = -719134600;
	public static final int GSMD_ERROR_NOTFOUND = -719134601;
	public static final int GSMD_ERROR_JPEGLIB = -719134602;
	public static final int GSMD_ERROR_JPEGLIBFATAL = -719134603;
	/**
	 * Continues the GS_PARAMn numbering: GSMD_ERROR_PARAMn equals -719134595 - n for n from 9 to
	 * 20, so n = 12 gives -719134607.
	 */
	public static final int GSMD_ERROR_PARAM9 = -719134604;
	public static final int GSMD_ERROR_PARAM10 = -719134605;
	public static final int GSMD_ERROR_PARAM11 = -719134606;
	public static final int GSMD_ERROR_PARAM12 = -719134607;
	public static final int GSMD_ERROR_PARAM13 = -719134608;
	public static final int GSMD_ERROR_PARAM14 = -719134609;
	public static final int GSMD_ERROR_PARAM15 = -719134610;
	public static final int GSMD_ERROR_PARAM16 = -719134611;
	public static final int GSMD_ERROR_PARAM17 = -719134612;
	public static final int GSMD_ERROR_PARAM18 = -719134613;
	public static final int GSMD_ERROR_PARAM19 = -719134614;
	public static final int GSMD_ERROR_PARAM20 = -719134615;
	/**
	 * This second run counts upward, from DATACORRUPT at -719134999 to INCOMPATIBLE at -719134995,
	 * so its names are listed in the opposite numeric direction from the block above.
	 */
	public static final int GSMD_ERROR_DATACORRUPT = -719134999;
	public static final int GSMD_ERROR_NOJ2C = -719134998;
	public static final int GSMD_ERROR_INCOMPLETEDATA = -719134997;
	public static final int GSMD_ERROR_INVALIDTHREAD = -719134996;
	public static final int GSMD_ERROR_INCOMPATIBLE = -719134995;
	
	/* Functions */
	public String gsmd_lib_version();
	/**
	 * This call and gsmd_lib_finalize return an int that can be compared with the codes above.
	 */
	public int gsmd_lib_init();
	public int gsmd_lib_finalize();
	/**
	 * Each classifier takes one status value and returns a plain int rather than a Java boolean,
	 * so callers compare the result with 0 themselves.
	 */
	public int gsmd_lib_iserror(int code);
	public int gsmd_lib_iswarning(int code);
	public int gsmd_lib_isok(int code);
	
	/**
	 * JNA converts String arguments to NUL-terminated native strings in the platform default
	 * encoding, or in jna.encoding if that is set, so characters outside that encoding reach the
	 * native side altered. The opened handle is read with file.getValue() and later passed as the
	 * Pointer of gsmd_io_file_close.
	 */
	public int gsmd_io_file_open(String name, PointerByReference file, IntByReference filetype);
	/**
	 * Reports encryption and page count through out-parameters in place of filetype. Its handle is
	 * closed the same way as the one from gsmd_io_file_open.
	 */
	public int gsmd_io_file_open_ext(String name, PointerByReference file, IntByReference encryption, IntByReference pages);
	/**
	 * JNA leaves the caller's Pointer variable unchanged after this call, so a closed handle must
	 * not be passed to any later call.
	 */
	public int gsmd_io_file_close(Pointer file, int flags);
	public int gsmd_io_file_save(String name, Pointer image, int flags);
	/**
	 * Reads caller-owned native memory. JNA passes only the raw address and does no length check,
	 * so data must point to at least size bytes, for example a com.sun.jna.Memory block.
	 */
	public int gsmd_io_file_recognize(Pointer data, int size, IntByReference filetype);
	/**
	 * Returns an analysis handle together with encryption, filetype and pages in one call; that
	 * handle goes to gsmd_io_analysis_close, not to gsmd_io_file_close.
	 */
	public int gsmd_io_analyze(Pointer data, int size, PointerByReference analysis, IntByReference encryption, IntByReference filetype, IntByReference pages);
	public int gsmd_io_analysis_close(Pointer analysis, int flags);
	
	/**
	 * Starts the gsmd_crypto_ group; gsmd_crypto_finalize is declared further down as its
	 * counterpart.
	 */
	public int gsmd_crypto_init();
	/**
	 * The keylist handle from here is passed by Pointer to the add, count, filename, remove and
	 * move calls, and to gsmd_crypto_keylist_close.
	 */
	public int gsmd_crypto_keylist_open(PointerByReference keylist);
	public int gsmd_crypto_keylist_add(Pointer keylist, String name);
	public int gsmd_crypto_keylist_get_count(Pointer keylist, IntByReference count);
	/**
	 * The name comes back as a raw Pointer, not a Java String. Read it with
	 * getValue().getString(0), which copies the NUL-terminated bytes into a Java String.
	 */
	public int gsmd_crypto_keylist_get_filename(Pointer keylist, int index, PointerByReference name);
	public int gsmd_crypto_keylist_remove(Pointer keylist, int index);
	public int gsmd_crypto_keylist_move(Pointer keylist, int from, int to);
	public int gsmd_crypto_keylist_close(Pointer keylist);
	/**
	 * A keyset is identified by an int written into id, not by a Pointer. That id is what
	 * gsmd_crypto_decrypt and gsmd_crypto_keychain_setkeysethandle take, and what
	 * gsmd_crypto_close_keyset receives.
	 */
	public int gsmd_crypto_open_keyset(String path, IntByReference id);
	public int gsmd_crypto_close_keyset(int id);
	public int gsmd_crypto_get_encryption(Pointer image, int flags, IntByReference encryption);
	/**
	 * Besides the signed flag, two Pointers come back, original and signature; read each from its
	 * own PointerByReference after the call.
	 */
	public int gsmd_crypto_remove_signature(Pointer image, int flags, IntByReference signed, PointerByReference original, PointerByReference signature);
	/**
	 * input_size is a Java int, so one call can describe at most Integer.MAX_VALUE bytes. The
	 * result size and buffer come back through output_size and output, and keyused returns one
	 * more Pointer.
	 */
	public int gsmd_crypto_decrypt(int id, String password, Pointer input, int input_size, IntByReference output_size, PointerByReference output, PointerByReference keyused);
	/**
	 * Takes a keylist handle instead of a keyset id, and reports needkey as an extra int
	 * out-parameter next to the returned status.
	 */
	public int gsmd_crypto_smart_decrypt(Pointer keylist, IntByReference needkey, String password, Pointer input, int input_size, IntByReference output_size, PointerByReference output, PointerByReference keyused);
	public int gsmd_crypto_finalize();
	/**
	 * All four arguments are Java Strings converted on each call; JNA passes a null String to the
	 * native side as a NULL pointer.
	 */
	public int gsmd_crypto_pem_to_p15(String pemfile, String p15file, String password, String keyname);
	
	/* RSA cipher functions */
	public int gsmd_crypto_fingerprint_close(Pointer keylist, Pointer fingerprint);
	/**
	 * The cipher handle from here is what gsmd_crypto_decrypt_rsa, gsmd_crypto_smart_decrypt_rsa
	 * and gsmd_crypto_keychain_setrsacipher take, and what gsmd_crypto_rsacipher_close receives.
	 */
	public int gsmd_crypto_rsacipher_open(PointerByReference cipher);
	public int gsmd_crypto_rsacipher_close(Pointer cipher);
	/**
	 * Unlike the other decrypt calls, output is a plain Pointer rather than a PointerByReference.
	 * The caller therefore allocates that native memory, and written reports back an int count.
	 */
	public int gsmd_crypto_decrypt_rsa(Pointer cipher, Pointer input, Pointer output, int length, int flags, IntByReference written);
	/**
	 * Takes a keylist and a cipher handle together, and returns two separate Pointers, keyused and
	 * keyused2, next to the output buffer.
	 */
	public int gsmd_crypto_smart_decrypt_rsa(Pointer keylist, Pointer cipher, PointerByReference keyused, String password, Pointer input, int input_size, IntByReference output_size, PointerByReference output, PointerByReference keyused2);
	/**
	 * The RSA key handle from here is what gsmd_crypto_keychain_setrsakey takes and what
	 * gsmd_crypto_close_rsakey receives.
	 */
	public int gsmd_crypto_open_rsakey(String keyfile, PointerByReference key);
	public int gsmd_crypto_close_rsakey(Pointer key);
	/**
	 * Here the keyset is a String argument, not the int id used by the other keyset calls.
	 */
	public int gsmd_crypto_getkeysettype(String keyset, IntByReference type);
	
	/* Key chain functions with key and decryption cipher as params */
	public int gsmd_crypto_keychain_open(PointerByReference keychain);
	/**
	 * Each setter takes a handle plus an int dispose, and the matching is...owner getter returns
	 * an int for the same slot. Code can read that value back instead of tracking it in Java.
	 * gsmd_crypto_keychain_close ends the keychain handle.
	 */
	public int gsmd_crypto_keychain_setrsacipher(Pointer keychain, Pointer cipher, int dispose);
	public int gsmd_crypto_keychain_getrsacipher(Pointer keychain, PointerByReference cipher);
	public int gsmd_crypto_keychain_hasrsacipher(Pointer keychain, IntByReference hasrsakey);
	public int gsmd_crypto_keychain_isrsacipherowner(Pointer keychain, IntByReference owner);
	public int gsmd_crypto_keychain_setrsakey(Pointer keychain, Pointer key, int dispose);
	public int gsmd_crypto_keychain_getrsakey(Pointer keychain, PointerByReference key);
	public int gsmd_crypto_keychain_hasrsakey(Pointer keychain, IntByReference hasrsakey);
	public int gsmd_crypto_keychain_isrsakeyowner(Pointer keychain, IntByReference owner);
	/**
	 * This slot holds the int id from gsmd_crypto_open_keyset, not a Pointer.
	 */
	public int gsmd_crypto_keychain_setkeysethandle(Pointer keychain, int id, int dispose);
	public int gsmd_crypto_keychain_getkeysethandle(Pointer keychain, IntByReference id);
	public int gsmd_crypto_keychain_haskeysethandle(Pointer keychain, IntByReference haskeyset);
	public int gsmd_crypto_keychain_iskeysethandleowner(Pointer keychain, IntByReference owner);
	public int gsmd_crypto_keychain_close(Pointer keychain);
	/**
	 * Takes the keylist and keychain handles together with the password and input buffer.
	 * output_size, output and keyused come back as they do in gsmd_crypto_smart_decrypt.
	 */
	public int gsmd_crypto_smart_decrypt_all(Pointer keylist, Pointer keychain, String password, Pointer input, int input_size, IntByReference output_size, PointerByReference output, PointerByReference keyused);

	/**
	 * Fills four table Pointers and a channel count. gsmd_color_close_lookuptables takes the same
	 * four Pointers and an int channels, so keep all five values together.
	 */
	public int gsmd_color_open_lookuptables(int origin, int target, PointerByReference lookup1, PointerByReference lookup2, PointerByReference lookup3, PointerByReference lookup4, IntByReference channels);
	public int gsmd_color_close_lookuptables(Pointer lookup1, Pointer lookup2, Pointer lookup3, Pointer lookup4, int channels);
	/**
	 * These four size helpers take only ints and return an int, and use no handle, so they can run
	 * before any image buffer exists.
	 */
	public int gsmd_color_get_422_channel_count(int palette, int input_size, int output_size, int channels);
	public int gsmd_color_get_444_channel_count(int palette, int input_size, int output_size, int channels);
	public int gsmd_color_get_422_image_size(int palette, int input_size, int output_size, int channels);
	public int gsmd_color_get_444_image_size(int palette, int input_size, int output_size, int channels);
	/**
	 * The conversions share one shape: an input Pointer with width, height, offset, image_size and
	 * channel_count goes in, and a new buffer comes back through output with its size in
	 * data_size.
	 */
	public int gsmd_color_ycbcr422_to_ycbcr444(Pointer input, int width, int height, int offset, int image_size, int channel_count, PointerByReference output, IntByReference data_size);
	public int gsmd_color_ycbcr422_to_rgb(Pointer input, int width, int height, int offset, int image_size, int channel_count, PointerByReference output, IntByReference data_size);
	public int gsmd_color_ycbcr444_to_rgb(Pointer input, int width, int height, int offset, int image_size, int channel_count, PointerByReference output, IntByReference data_size);
	/**
	 * Has no offset argument, unlike the neighbouring conversions, so argument lists cannot be
	 * copied between them unchanged.
	 */
	public int gsmd_color_rgb_plane_to_pixel(Pointer input, int width, int height, int image_size, int channel_count, PointerByReference output, IntByReference data_size);
	/**
	 * JNA matches these seventeen parameters by position only. Swapping r_in with r_out still
	 * compiles and passes the wrong tables to the native side.
	 */
	public int gsmd_color_rgb_lookup(Pointer input, int width, int height, int offset, Pointer r_in, Pointer g_in, Pointer b_in, Pointer a_in, int channels_in, Pointer r_out, Pointer g_out, Pointer b_out, Pointer a_out, int channels_out, int palette, PointerByReference output, IntByReference data_size);
	public int gsmd_color_ycbcr422_to_rgb_lookup(Pointer input, int width, int height, int offset, Pointer r_in, Pointer g_in, Pointer b_in, Pointer a_in, int channels_in, Pointer r_out, Pointer g_out, Pointer b_out, Pointer a_out, int channels_out, int palette, PointerByReference output, IntByReference data_size);
	public int gsmd_color_ycbcr444_to_rgb_lookup(Pointer input, int width, int height, int offset, Pointer r_in, Pointer g_in, Pointer b_in, Pointer a_in, int channels_in, Pointer r_out, Pointer g_out, Pointer b_out, Pointer a_out, int channels_out, int palette, PointerByReference output, IntByReference data_size);
	/**
	 * The parameters handle from here is the last argument of the tonemap conversions, and
	 * gsmd_color_tonemap_parameters_close receives it.
	 */
	public int gsmd_color_tonemap_rgb_parameters_open(Pointer input, int width, int height, int offset, int palette, PointerByReference parameters);
	public int gsmd_color_rgb_tonemap(Pointer input, int width, int height, int offset, int image_size, int channel_count, int palette, PointerByReference output, IntByReference data_size, Pointer parameters);
	public int gsmd_color_ycbcr422_to_rgb_tonemap(Pointer input, int width, int height, int offset, int image_size, int channel_count, int palette, PointerByReference output, IntByReference data_size, Pointer parameters);
	public int gsmd_color_ycbcr444_to_rgb_tonemap(Pointer input, int width, int height, int offset, int image_size, int channel_count, int palette, PointerByReference output, IntByReference data_size, Pointer parameters);
	/**
	 * Unlike the RGB lookups, the y and a tables are interleaved: y_in, y_out, channels_in, then
	 * a_in, a_out, channels_out.
	 */
	public int gsmd_color_bw_lookup(Pointer input, int width, int height, int offset, Pointer y_in, Pointer y_out, int channels_in, Pointer a_in, Pointer a_out, int channels_out, int palette, PointerByReference output, IntByReference data_size);
	public int gsmd_color_tonemap_bw_parameters_open(Pointer input, int width, int height, int offset, int palette, PointerByReference parameters);
	public int gsmd_color_bw_tonemap(Pointer input, int width, int height, int offset, int image_size, int channel_count, int palette, PointerByReference output, IntByReference data_size, Pointer parameters);
	/**
	 * Takes a second image (alpha, offset2, width2, height2, palette2) and mode, opacity, x_scale
	 * and y_scale as ints. All four blend functions share exactly this parameter list.
	 */
	public int gsmd_color_ycbcr422_alphablend(Pointer input, int width, int height, int offset, int image_size, int channel_count, int palette, Pointer alpha, int offset2, int width2, int height2, int palette2, int mode, int opacity, int x_scale, int y_scale, PointerByReference output, IntByReference data_size);
	public int gsmd_color_ycbcr444_alphablend(Pointer input, int width, int height, int offset, int image_size, int channel_count, int palette, Pointer alpha, int offset2, int width2, int height2, int palette2, int mode, int opacity, int x_scale, int y_scale, PointerByReference output, IntByReference data_size);
	public int gsmd_color_rgb_alphablend(Pointer input, int width, int height, int offset, int image_size, int channel_count, int palette, Pointer alpha, int offset2, int width2, int height2, int palette2, int mode, int opacity, int x_scale, int y_scale, PointerByReference output, IntByReference data_size);
	public int gsmd_color_bw_alphablend(Pointer input, int width, int height, int offset, int image_size, int channel_count, int palette, Pointer alpha, int offset2, int width2, int height2, int palette2, int mode, int opacity, int x_scale, int y_scale, PointerByReference output, IntByReference data_size);
	/**
	 * Takes palette and image_size along with the Pointer, so keep those two values next to any
	 * image passed here.
	 */
	public int gsmd_color_image_close(Pointer image, int palette, int image_size);
	public int gsmd_color_tonemap_parameters_close(Pointer parameters);

	public int gsmd_color_rgb_to_hsl(Pointer input, int width, int height, int offset, int image_size, int channel_count, PointerByReference output, IntByReference data_size);
	public int gsmd_color_hsl_to_rgb(Pointer input, int width, int height, int offset, int image_size, int channel_count, PointerByReference output, IntByReference data_size);
	/**
	 * Fills four histogram Pointers and a channel count; gsmd_color_hsl_close_histograms takes the
	 * same five values.
	 */
	public int gsmd_color_hsl_open_histograms(Pointer input, int width, int height, int offset, int image_size, PointerByReference h_in, PointerByReference s_in, PointerByReference l_in, PointerByReference a_in, IntByReference channels);
	/**
	 * low and high are doubles passed by value, and input is paired with a palette here instead of
	 * width and height.
	 */
	public int gsmd_color_hsl_histogram_discard(Pointer input, int palette, double low, double high);
	public int gsmd_color_hsl_close_histograms(Pointer h_in, Pointer s_in, Pointer l_in, Pointer a_in, int channels);
	/**
	 * This call fills four table Pointers with no table input. The _normalize variant builds four
	 * out tables from four in tables.
	 */
	public int gsmd_color_hsl_open_lookuptables(PointerByReference h_in, PointerByReference s_in, PointerByReference l_in, PointerByReference a_in, IntByReference channels);
	public int gsmd_color_hsl_open_lookuptables_normalize(Pointer r_in, Pointer g_in, Pointer b_in, Pointer a_in, int channels_in, PointerByReference r_out, PointerByReference g_out, PointerByReference b_out, PointerByReference a_out, IntByReference channels_out);
	/**
	 * Unlike the conversions, this call has no output or data_size parameter.
	 */
	public int gsmd_color_hsl_lookup(Pointer input, int width, int height, int offset, Pointer h_in, Pointer s_in, Pointer l_in, Pointer a_in, int channels_in, Pointer h_out, Pointer s_out, Pointer l_out, Pointer a_out);
	public int gsmd_color_hsl_close_lookuptables(Pointer h_in, Pointer s_in, Pointer l_in, Pointer a_in, int channels_in);
	
	/**
	 * JNA passes each IntByReference by address with its current value, so whatever the caller
	 * stored in width, height, x_offset and y_offset before the call is visible to the native
	 * side. Read them again afterwards. output_scale returns a double.
	 */
	public int gsmd_transform_get_fit(IntByReference width, IntByReference height, IntByReference x_offset, IntByReference y_offset, int crop, int fit, int forcescale, int input_width, int input_height, DoubleByReference output_scale);
	/**
	 * scale is a bare Pointer, so the caller allocates native memory for it, such as a
	 * com.sun.jna.Memory block, and reads the result from there; passing null gives the native
	 * side a NULL address.
	 */
	public int gsmd_transform_discardlevel_to_scale(int discardlevel, Pointer scale);
	/**
	 * The scale goes in by value as a double, and the chosen index comes back through idx.
	 */
	public int gsmd_transform_scale_to_nearest_discardlevel(double scale, int max_discardlevel, IntByReference idx);
	/**
	 * width and height go in by address with their current values, so set them before the call and
	 * read the same objects afterwards.
	 */
	public int gsmd_transform_scale(IntByReference width, IntByReference height, double x_scale, double y_scale);

	/**
	 * The jp2 handle from here is passed as image to the page, image, frame, xml and video calls,
	 * and gsmd_jp2_close receives it. data is caller-allocated native memory of size bytes.
	 */
	public int gsmd_jp2_open(Pointer data, int size, PointerByReference jp2);
	public int gsmd_jp2_get_page_count(Pointer image, IntByReference count);
	public int gsmd_jp2_get_page_dimensions(Pointer image, int idx, IntByReference width, IntByReference height, IntByReference palette, IntByReference max_discardlevel);
	public int gsmd_jp2_get_xml_count(Pointer image, int page, IntByReference count);
	public int gsmd_jp2_get_xml_indices(Pointer image, int page, IntByReference xml_current, IntByReference xml_total);
	public int gsmd_jp2_get_absolute_xml_index(Pointer image, int page, int xml_index, IntByReference absolute_index);
	/**
	 * The XML comes back as a Pointer and a size, and gsmd_jp2_xml_close takes that Pointer and
	 * size together.
	 */
	public int gsmd_jp2_xml_open(Pointer image, int page, int xml_index, PointerByReference xml, IntByReference size);
	public int gsmd_jp2_xml_close(Pointer xml, int xmlsize);
	public int gsmd_jp2_get_image_count(Pointer image, int page, IntByReference count);
	public int gsmd_jp2_get_frame_count(Pointer image, IntByReference count);
	public int gsmd_jp2_get_image_layer_count(Pointer image, int page, int image_index, IntByReference count);
	public int gsmd_jp2_get_frame_layer_count(Pointer image, int frame, IntByReference count);
	public int gsmd_jp2_get_indices(Pointer image, int absolute_index, IntByReference page, IntByReference image_index, IntByReference layer);
	public int gsmd_jp2_get_absolute_index(Pointer image, int page, int index_in_page, int index_in_image, IntByReference absolute_index);
	/**
	 * framerate_real and framerate_decimal are DoubleByReference here but IntByReference in
	 * gsmd_jp2_video_open, so reference objects cannot be shared between the two calls.
	 */
	public int gsmd_jp2_get_image_dimensions(Pointer image, int page, int image_index, int layer, IntByReference width, IntByReference height, IntByReference palette, IntByReference max_discardlevel, IntByReference max_layer, IntByReference video_width, DoubleByReference framerate_real, DoubleByReference framerate_decimal, PointerByReference gmi);
	public int gsmd_jp2_get_image_dimensions_area(Pointer image, int page, int image_index, int layer, int x_offset, int y_offset, int width, int height, IntByReference width2, IntByReference height2, IntByReference palette, IntByReference max_discardlevel, IntByReference max_layer, IntByReference video_width, DoubleByReference framerate_real, DoubleByReference framerate_decimal, PointerByReference gmi);
	/**
	 * Here the real part is an IntByReference and the decimal part a DoubleByReference, unlike
	 * gsmd_jp2_get_image_dimensions. Each Java reference type must match the C prototype, because
	 * JNA cannot check it.
	 */
	public int gsmd_jp2_get_image_layer_dimensions(Pointer image, int page, int image_idx, int layer_idx, int level_hint, IntByReference width, IntByReference height, IntByReference palette, IntByReference level, IntByReference video_width, IntByReference video_framerate_real, DoubleByReference video_framerate_decimal, DoubleByReference capture_framerate, PointerByReference gmi);
	public int gsmd_jp2_get_image_layer_dimensions_area(Pointer image, int page, int image_idx, int layer_idx, int x_offset, int y_offset, int width, int height, int level_hint, IntByReference width2, IntByReference height2, IntByReference palette, IntByReference level, IntByReference video_width, IntByReference video_framerate_real, DoubleByReference video_framerate_decimal, DoubleByReference capture_framerate, PointerByReference gmi);
	/**
	 * JNA copies the limits array to native memory before the call and back afterwards, without
	 * passing its length. The array must therefore hold at least as many entries as the native
	 * side uses.
	 */
	public int gsmd_jp2_image_open(Pointer image, int page, int image_index, int layer, int[] limits, int max_discardlevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, IntByReference discardlevel, IntByReference frame, IntByReference total_frames, IntByReference max_discardlevel2, DoubleByReference x_scale, DoubleByReference y_scale, PointerByReference gmi, IntByReference used_layer);
	public int gsmd_jp2_image_open_area(Pointer image, int page, int image_index, int layer, int x_offset, int y_offset, int width, int height, int[] limits, int max_discardlevel, PointerByReference output, IntByReference width2, IntByReference height2, IntByReference palette, IntByReference discardlevel, IntByReference frame, IntByReference total_frames, IntByReference max_discardlevel2, DoubleByReference x_scale, DoubleByReference y_scale, PointerByReference gmi, IntByReference used_layer);
	/**
	 * A single int limit goes in and limit2 comes out, in place of a limits array.
	 */
	public int gsmd_jp2_image_layer_open(Pointer image, int page, int image_index, int layer, int limit, IntByReference limit2, int max_discardlevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, IntByReference discardlevel, IntByReference frame, IntByReference total_frames, IntByReference max_discardlevel2, DoubleByReference x_scale, DoubleByReference y_scale, PointerByReference gmi, IntByReference used_layer);
	public int gsmd_jp2_image_layer_open_area(Pointer image, int page, int image_index, int layer, int x_offset, int y_offset, int width, int height, int limit, IntByReference limit2, int max_discardlevel, PointerByReference output, IntByReference width2, IntByReference height2, IntByReference palette, IntByReference discardlevel, IntByReference frame, IntByReference total_frames, IntByReference max_discardlevel2, DoubleByReference x_scale, DoubleByReference y_scale, PointerByReference gmi, IntByReference used_layer);
	/**
	 * The page variants have no image_index or layer argument, and they report used_layer through
	 * their own reference.
	 */
	public int gsmd_jp2_page_open(Pointer image, int page, int limit, IntByReference limit2, int max_discardlevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, IntByReference max_discardlevel2, PointerByReference gmi, IntByReference used_layer);
	public int gsmd_jp2_page_open_area(Pointer image, int page, int x_offset, int y_offset, int width, int height, int limit, IntByReference limit2, int max_discardlevel, PointerByReference output, IntByReference width2, IntByReference height2, IntByReference palette, IntByReference max_discardlevel2, PointerByReference gmi, IntByReference used_layer);
	/**
	 * max_layer is an input int here, while the image dimension calls return max_layer as an
	 * out-parameter.
	 */
	public int gsmd_jp2_get_frame_dimensions(Pointer image, int frame, int max_layer, IntByReference width, IntByReference height, IntByReference palette, IntByReference max_discardlevel);
	public int gsmd_jp2_get_frame_dimensions_area(Pointer image, int frame, int x_offset, int y_offset, int width, int height, int max_layer, IntByReference width2, IntByReference height2, IntByReference palette, IntByReference max_discardlevel);
	public int gsmd_jp2_get_frame_layer_dimensions(Pointer image, int frame, int index_in_frame, int level_hint, IntByReference width, IntByReference height, IntByReference palette, IntByReference level, IntByReference width2, IntByReference height2, IntByReference palette2);
	public int gsmd_jp2_get_frame_layer_dimensions_area(Pointer image, int frame, int index_in_frame, int x_offset, int y_offset, int width, int height, int level_hint, IntByReference width2, IntByReference height2, IntByReference palette, IntByReference level, IntByReference width3, IntByReference height3, IntByReference palette2);
	/**
	 * Frame opens add max_size and needmask. The layer variants also return discardlevel2,
	 * mask_width and mask_height.
	 */
	public int gsmd_jp2_frame_open(Pointer image, int frame, int max_size, int[] limits, int max_discardlevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, IntByReference discardlevel, IntByReference max_discardlevel2, IntByReference needmask);
	public int gsmd_jp2_frame_open_area(Pointer image, int frame, int x_offset, int y_offset, int width, int height, int max_size, int[] limits, int max_discardlevel, PointerByReference output, IntByReference width2, IntByReference height2, IntByReference palette, IntByReference discardlevel, IntByReference max_discardlevel2, IntByReference needmask);
	public int gsmd_jp2_frame_layer_open(Pointer image, int frame, int index_in_frame, int max_size, IntByReference limit2, int max_discardlevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, IntByReference discardlevel, IntByReference max_discardlevel2, IntByReference needmask, IntByReference discardlevel2, IntByReference mask_width, IntByReference mask_height);
	public int gsmd_jp2_frame_layer_open_area(Pointer image, int frame, int index_in_frame, int x_offset, int y_offset, int width, int height, int max_size, IntByReference limit2, int max_discardlevel, PointerByReference output, IntByReference width2, IntByReference height2, IntByReference palette, IntByReference discardlevel, IntByReference max_discardlevel2, IntByReference needmask, IntByReference discardlevel2, IntByReference mask_width, IntByReference mask_height);
	/**
	 * The video handle from output is passed with the page Pointer to
	 * gsmd_jp2_video_next_frame_open and gsmd_jp2_video_close, so keep the two together.
	 */
	public int gsmd_jp2_video_open(Pointer image, int page, int max_discardlevel, PointerByReference output, IntByReference frame_total, IntByReference width, IntByReference height, IntByReference palette, IntByReference max_discardlevel2, IntByReference framerate_real, IntByReference framerate_decimal, IntByReference max_index_in_page, IntByReference discardlevel);
	/**
	 * Each call returns a frame buffer through output, together with frame_current and frame_total
	 * as ints.
	 */
	public int gsmd_jp2_video_next_frame_open(Pointer page, Pointer video, int limit, PointerByReference output, IntByReference frame_current, IntByReference frame_total, IntByReference width, IntByReference height, IntByReference palette, IntByReference discardlevel, IntByReference max_discardlevel, IntByReference framerate_real, IntByReference framerate_decimal);
	public int gsmd_jp2_video_close(Pointer page, Pointer video);
	/**
	 * Takes a type int alongside the Pointer; no named constant for that int is declared here.
	 */
	public int gsmd_jp2_object_close(Pointer object, int gsmd_jp2_object_type);
	public int gsmd_jp2_close(Pointer image);
	/**
	 * Reports frame_total, which gsmd_jp2_analysis_close takes as its second argument along with
	 * the analysis handle.
	 */
	public int gsmd_jp2_analyze(Pointer data, int size, PointerByReference analysis, IntByReference frame_total);
	/**
	 * Takes only width and height ints and no image handle, and returns the databar through a
	 * PointerByReference.
	 */
	public int gsmd_jp2_get_page_databar_height(int width, int height, PointerByReference databar);
	public int gsmd_jp2_analysis_close(Pointer analysis, int frame_total);
	/**
	 * is_on_top is an int flag read after the call. The video variant takes a page Pointer instead
	 * of an image and page index.
	 */
	public int gsmd_jp2_is_page_databar_on_top(Pointer image, int page, IntByReference is_on_top);
	public int gsmd_jp2_is_video_databar_on_top(Pointer page, IntByReference is_on_top);
	
	/**
	 * filesize is passed both here and to gsmd_jpg_close, so keep it with the jpg handle;
	 * subsampling comes back as an int.
	 */
	public int gsmd_jpg_open(Pointer data, int size, int filesize, int jpegmode, int max_discardlevel, PointerByReference jpg, IntByReference subsampling);
	public int gsmd_jpg_close(Pointer jpg, int filesize);
	public int gsmd_jpg_decompress_get_image_dimensions(Pointer jpg, int jpegmode, IntByReference width, IntByReference height, IntByReference max_discardlevel);
	public int gsmd_jpg_decompress_get_image_dimensions_area(Pointer jpg, int x_offset, int y_offset, int width, int height, int jpegmode, IntByReference width2, IntByReference height2, IntByReference max_discardlevel);
	/**
	 * limits follows the same copy-in, copy-out int[] rule as the jp2 image opens.
	 */
	public int gsmd_jpg_decompress_image_open(Pointer jpg, int jpegmode, int[] limits, int max_discardlevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, IntByReference discardlevel, IntByReference max_discardlevel2);
	public int gsmd_jpg_decompress_image_open_area(Pointer jpg, int x_offset, int y_offset, int width, int height, int jpegmode, int[] limits, int max_discardlevel, PointerByReference output, IntByReference width2, IntByReference height2, IntByReference palette, IntByReference discardlevel, IntByReference max_discardlevel2);
	/**
	 * Takes images_total as its second argument rather than a size.
	 */
	public int gsmd_jpg_decompress_image_close(Pointer jpg, int images_total);

	/**
	 * JNA copies the returned native char* into a Java String, returns null for NULL, and does not
	 * free the native string.
	 */
	public String gscl_version();
	/**
	 * Returns void, so nothing on the Java side reports whether it worked.
	 */
	public void gscl_initjp2();
	/**
	 * Decoded pixels arrive through output along with width, height and palette. gscl_freeimg is
	 * the only release call for such buffers declared here.
	 */
	public int gscl_jp2filetoraw12(String filename, int discardLevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, int mode);
	/**
	 * The area variants add x, y, area_width and area_height at the end, after mode, instead of
	 * placing them next to the source as the gsmd_ area calls do.
	 */
	public int gscl_jp2filetoraw12_area(String filename, int discardLevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, int mode, int x, int y, int area_width, int area_height);
	public int gscl_jp2memtoraw12(Pointer data, int size, int discardLevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, int mode);
	public int gscl_jp2memtoraw12_area(Pointer data, int size, int discardLevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, int mode, int x, int y, int area_width, int area_height);
	
	/**
	 * Has the same argument list as its raw12 counterpart, so moving between the 12 and 16
	 * families is a change of name only.
	 */
	public int gscl_jp2filetoraw16(String filename, int discardLevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, int mode);
	public int gscl_jp2filetoraw16_area(String filename, int discardLevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, int mode, int x, int y, int area_width, int area_height);
	public int gscl_jp2memtoraw16(Pointer data, int size, int discardLevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, int mode);
	public int gscl_jp2memtoraw16_area(Pointer data, int size, int discardLevel, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, int mode, int x, int y, int area_width, int area_height);
	
	/**
	 * Returns void, so a wrong argument is not reported back to Java; pass the Pointer obtained
	 * from output.getValue() of a gscl_ decode.
	 */
	public void gscl_freeimg(Pointer output);
	
	/**
	 * The flag is a plain int. gaps is an IntByReference whose current value reaches the native
	 * side by address.
	 */
	public int gscl_reuseimgmemory(int yes);
	public int gscl_setrowgaps(IntByReference gaps);
	/**
	 * These queries return the same width, height and palette outputs as the decoders, without
	 * pixel data.
	 */
	public int gscl_jp2filegetdims(String path, int discardlevel, IntByReference width, IntByReference height, IntByReference palette);
	public int gscl_jp2memgetdims(Pointer data, int size, int discardlevel, IntByReference width, IntByReference height, IntByReference palette);
	
	/**
	 * Returns void; the thread count is passed straight through as an int.
	 */
	public void gscl_setmaxthreads(int threads);
	
	/**
	 * XML from these two calls is released with gscl_freexml, not with gsmd_jp2_xml_close.
	 */
	public int gscl_jp2filegetxml(String path, int xml_index, PointerByReference xml);
	public int gscl_jp2memgetxml(Pointer data, int size, int xml_index, PointerByReference xml);
	public void gscl_freexml(Pointer xml);
	public int gscl_jp2filecountstreams(String path, IntByReference count);
	public int gscl_jp2memcountstreams(Pointer data, int size, IntByReference count);
	public int gscl_jp2filecountxmls(String path, IntByReference count);
	public int gscl_jp2memcountxmls(Pointer data, int size, IntByReference count);
	public int gscl_jp2memtomapped8(Pointer data, int size, int discardLevel, PointerByReference output_mapped, IntByReference width, IntByReference height, IntByReference palette);
	public int gscl_jp2filetomapped8(String filename, int discardLevel, PointerByReference output_mapped, IntByReference width, IntByReference height, IntByReference palette);

	/**
	 * A second crypto group with its own init and finalize, separate from the gsmd_crypto_ pair.
	 */
	public int gscl_init_crypto();
	public int gscl_finalize_crypto();
	/**
	 * Keyset ids are ints, as with gsmd_crypto_open_keyset, and gscl_close_keyset receives them.
	 */
	public int gscl_load_keyset(String path, IntByReference id);
	public int gscl_close_keyset(int id);
	/**
	 * Unlike gsmd_crypto_decrypt there is no output_size out-parameter, so this signature does not
	 * report the size of output.
	 */
	public int gscl_decrypt_sdi(int id, String password, Pointer input, int input_size, PointerByReference output, PointerByReference keyused);
	
	/* gsmd_cge_ C library declarations */
	public int gsmd_cge_open(Pointer cge, int cge_size, PointerByReference cge_handle);
	/**
	 * Takes the cge_handle from gsmd_cge_open; gsmd_cge_close receives that handle at the end.
	 */
	public int gsmd_cge_get_file_count(Pointer cge_handle, IntByReference file_count);
	public int gsmd_cge_get_filename(Pointer cge_handle, int file_idx, PointerByReference file_name);
	/**
	 * Opens one entry by index and returns both a file_handle and the file bytes with file_size.
	 * The _ext variant also returns storage_type.
	 */
	public int gsmd_cge_file_open(Pointer cge_handle, int file_idx, PointerByReference file_handle, PointerByReference file, IntByReference file_size);
	public int gsmd_cge_file_open_ext(Pointer cge_handle, int file_idx, PointerByReference file_handle, PointerByReference file, IntByReference file_size, IntByReference storage_type);
	/**
	 * Takes a size along with the handle, so keep file_size next to the handle from
	 * gsmd_cge_file_open.
	 */
	public int gsmd_cge_file_close(Pointer img_handle, int img_size);
	/**
	 * The folder path is a String converted in the platform encoding on each call.
	 */
	public int gsmd_cge_file_save(Pointer cge_handle, int file_idx, String non_existing_folder);
	public int gsmd_cge_close(Pointer cge_handle);
	/**
	 * Reports error_code separately from the returned int, so check both.
	 */
	public int gsmd_cge_analyze(Pointer cge, int cge_size, PointerByReference cge_handle, IntByReference error_code);
	/**
	 * Takes file_count as its second argument along with the handle.
	 */
	public int gsmd_cge_analysis_close(Pointer cge_handle, int file_count);
	


	/* gsmd_pgm_ C library declarations */
	public int gsmd_pgm_open(Pointer jp2k_jpip, int jp2k_jpip_size, int width_hint, int height_hint, PointerByReference p16, PointerByReference jp2image, PointerByReference ret, IntByReference width, IntByReference height);
	/**
	 * Takes the three Pointers from gsmd_pgm_open plus data_size and width_xml, neither of which
	 * gsmd_pgm_open returns, so the caller supplies them itself.
	 */
	public int gsmd_pgm_close(Pointer p16, Pointer jp2image, Pointer ret, int data_size, int width_xml);
	
	/* gsmd_ppm_ C library declarations */
	public int gsmd_ppm_open(Pointer rgb888_data, int data_size, int width_hint, int height_hint, PointerByReference ppm, IntByReference width, IntByReference height);
	/**
	 * Takes data_size and width_xml as well as the ppm Pointer from gsmd_ppm_open.
	 */
	public int gsmd_ppm_close(Pointer ppm, int data_size, int width_xml);


	/* gsmd_dci_ C library declarations */
	public int gsmd_dci_open(Pointer data, int size, PointerByReference dci);
	/**
	 * The XML comes back as a Pointer and xml_size, but gsmd_dci_xml_close takes the Pointer with
	 * an xml_occurrences int instead of the size.
	 */
	public int gsmd_dci_xml_open(Pointer dci, PointerByReference xml, IntByReference xml_size);
	public int gsmd_dci_xml_close(Pointer xml, int xml_occurrences);
	/**
	 * halve_width is an int passed by value; gsmd_dci_image_open and gsmd_dci_image_close also
	 * take it.
	 */
	public int gsmd_dci_get_image_dimensions(Pointer dci, int halve_width, IntByReference width, IntByReference height, IntByReference palette);
	public int gsmd_dci_get_image_dimensions_area(Pointer dci, int x_offset, int y_offset, int width_wanted, int height_wanted, int halve_width, IntByReference width, IntByReference height, IntByReference palette);
	/**
	 * JNA copies dimensions in and out like the limits arrays above, with no length passed.
	 */
	public int gsmd_dci_image_open(Pointer dci, int halve_width, int[] dimensions, int max_dimension, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, IntByReference discardlevel, IntByReference max_discardlevel);
	public int gsmd_dci_image_open_area(Pointer dci, int x_offset, int y_offset, int areawidth, int areaheight, int halve_width, int[] dimensions, int max_dimension, PointerByReference output, IntByReference width, IntByReference height, IntByReference palette, IntByReference discardlevel, IntByReference max_discardlevel);
	public int gsmd_dci_image_close(Pointer dci, int halve_width);
	/**
	 * Receives the dci handle from gsmd_dci_open.
	 */
	public int gsmd_dci_close(Pointer dci);
	/**
	 * is_on_top is an int read after the call, as in the jp2 databar queries.
	 */
	public int gsmd_dci_is_databar_on_top(Pointer dci, IntByReference is_on_top);
}
