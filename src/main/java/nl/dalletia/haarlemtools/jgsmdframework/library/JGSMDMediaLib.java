/*
 * Declares a JNA binding to a native media library and the integer codes its functions exchange.
 * INSTANCE loads the library once, when the interface is first initialised. JNA then routes each
 * interface method to the exported native function of the same name. SYNC_INSTANCE wraps that same
 * instance so that calls made through it run one at a time. Apart from the functions declared
 * String or void, each bound function returns an int status, with GS_OK as zero and the errors and
 * warnings below as negative values. Results come back through the ByReference out-parameters, and
 * native objects come out as Pointers that are later passed to a close call of the same group,
 * such as gsmd_jp2_open and gsmd_jp2_close.
 */
package nl.dalletia.haarlemtools.jgsmdframework.library;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Extending Library lets Native.loadLibrary build a proxy that implements this interface. The
 * fields are implicitly public, static and final even where those modifiers are left out. So the
 * int codes below are compile-time constants, and callers can read them without triggering the
 * library load.
 */
public interface JGSMDMediaLib extends Library
{
	// Get a singleton
	static final JGSMDMediaLib INSTANCE = (JGSMDMediaLib)Native.loadLibrary(
				(System.getProperty("os.name", "").toLowerCase().contains("windows")) ? "libGSMediaLib" : "GSMediaLib", JGSMDMediaLib.class);
	/**
	 * Native.synchronizedLibrary returns a proxy that takes one lock around every call, so two
	 * threads calling through SYNC_INSTANCE never run this library's native code at the same time.
	 * Calls through INSTANCE take no lock. Both fields reach the same loaded library, so a call
	 * through INSTANCE can overlap one through SYNC_INSTANCE.
	 */
	static final JGSMDMediaLib SYNC_INSTANCE = (JGSMDMediaLib)Native.synchronizedLibrary(INSTANCE);
	
	/**
	 * Encryption kinds are numbered 0 to 2, and only zero means neither signed nor encrypted.
	 */
	final static int GSMD_ENCRYPTION_NONE			= 0;
	final static int GSMD_ENCRYPTION_SIGNED			= 1;
	final static int GSMD_ENCRYPTION_ENCRYPTED		= 2;

	/**
	 * File types are numbered 0 to 4, with zero for an unrecognised type. gsmd_io_file_open and
	 * gsmd_io_file_recognize both hand a type back as an int through a FileType reference.
	 */
	final static int GSMD_FILETYPE_UNKNOWN			= 0;
	final static int GSMD_FILETYPE_JP2				= 1;
	final static int GSMD_FILETYPE_CGE				= 2;
	final static int GSMD_FILETYPE_DCI8				= 3;
	final static int GSMD_FILETYPE_DCI12			= 4;

	/**
	 * Palettes 0 to 2 have no alpha channel, and 3 to 5 repeat them in the same order with alpha
	 * added. Each alpha palette is therefore its base palette plus three; for example, RGB 1
	 * becomes RGBA 4.
	 */
	final static int GSMD_PALETTE_BW				= 0;	// Single channel; brightness
	final static int GSMD_PALETTE_RGB				= 1;	// Red, green, blue
	final static int GSMD_PALETTE_YCBCR422			= 2;	// Luminance (Y), chrominance blue-difference (Cb), chrominance red-difference (Cr) subsampled 4:2:2
	final static int GSMD_PALETTE_BWA				= 3;	// Single channel; brightness with alpha
	final static int GSMD_PALETTE_RGBA				= 4;	// Red, green, blue with alpha
	final static int GSMD_PALETTE_YCBCRA422			= 5;	// Luminance (Y), chrominance blue-difference (Cb), chrominance red-difference (Cr) subsampled 4:2:2 with alpha
	
	/**
	 * For a two-pixel RGB image, pixel order stores r g b r g b, while plane order stores r r g g
	 * b b.
	 */
	final static int GSMD_ORDER_PIXEL				= 0;	// In the output, 1 entire pixel will be stored before the next; rgb rgb rgb
	final static int GSMD_ORDER_PIXEL_INVERSE		= 1;	// All channels are stored inversely by pixel
	final static int GSMD_ORDER_PLANE				= 2;	// In the output, channel data blocks will be one after another; rrrrrrrrrrrrr ggggggggggggg bbbbbbbbbbbbb
	
	// GSMediaLib pages
	final static int GSMD_PAGE_MAIN					= 0;
	
	// Common GSMD errors
	public static final int GS_OK					= 0;
	/**
	 * GS_PARAMn is -n for n from 1 to 8, so the code for the third parameter is -3.
	 */
	public static final int GS_PARAM1				= -1;
	public static final int GS_PARAM2				= -2;
	public static final int GS_PARAM3				= -3;
	public static final int GS_PARAM4				= -4;
	public static final int GS_PARAM5				= -5;
	 
	public static final int GS_PARAM6				= -6;
	public static final int GS_PARAM7				= -7;
	public static final int GS_PARAM8				= -8;
	/**
	 * GS_PARAMS takes -9, so there is no -9 code for a ninth parameter. GSMD_ERROR_PARAM9 and the
	 * codes after it sit in the library's own block instead.
	 */
	public static final int GS_PARAMS				= -9;
	 
	/**
	 * -10 lies between the parameter codes and the input/output codes.
	 */
	public static final int GS_CANNOT_OPEN_FILE		= -10;
	 
	/**
	 * Input and output failures run from -11 to -16 without gaps.
	 */
	public static final int GS_CANNOT_OPEN_INPUT	= -11;
	public static final int GS_CANNOT_OPEN_OUTPUT	= -12;
	public static final int GS_CANNOT_READ			= -13;
	public static final int GS_CANNOT_WRITE			= -14;
	public static final int GS_CANNOT_SEEK			= -15;
	public static final int GS_OUT_OF_MEMORY		= -16;
	          
	/**
	 * Crypto codes run from -20 to -28, leaving -17 to -19 unassigned.
	 */
	public static final int GS_CRYPT_CANNOT_INIT	= -20;
	public static final int GS_CRYPT_CANNOT_OPEN	= -21;
	public static final int GS_CRYPT_CANNOT_CLOSE	= -22;
	public static final int GS_CANNOT_DECRYPT		= -23; 
	public static final int GS_CANNOT_ENCRYPT 		= -24; 
	public static final int GS_CANNOT_VERIFY		= -25;
	public static final int GS_NEED_KEY				= -26;
	public static final int GS_WRONG_PASSWORD		= -27;
	 
	public static final int GS_SIGNATURE_ERROR		= -28;
	
	/**
	 * The format error lies well outside the small ranges above, at -101.
	 */
	public static final int GS_FILE_FORMAT_ERROR	= -101;
	
	// GSMediaLib-specific warnings
	public static final int GSMD_WARNING_EMPTYIMAGE 		= -719133000;
		     
	/**
	 * These warnings fill -719134300 to -719134305, one below another. The empty-image warning at
	 * -719133000 lies 1300 above that block. gsmd_lib_iswarning takes any such code as its
	 * argument.
	 */
	public static final int GSMD_WARNING_SKIPPED			= -719134300;
	public static final int GSMD_WARNING_EMPTY				= -719134301;
	public static final int GSMD_WARNING_NOXML				= -719134302;
	public static final int GSMD_WARNING_GARBAGE			= -719134303;
	public static final int GSMD_WARNING_DATACORRUPT		= -719134304;
	public static final int GSMD_WARNING_EOF				= -719134305;
		     
	// GSMediaLib-specific error codes		     
	public static final int GSMD_ERROR_DEALLOCATE			= -719134600;
	/**
	 * Library errors start at -719134600 and count down by one: not found is -719134601, and the
	 * two JPEG library errors are -719134602 and -719134603.
	 */
	public static final int GSMD_ERROR_NOTFOUND				= -719134601;
	public static final int GSMD_ERROR_JPEGLIB				= -719134602;
	public static final int GSMD_ERROR_JPEGLIBFATAL			= -719134603;
		     
	/**
	 * GSMD_ERROR_PARAMn continues the GS_PARAMn series for n from 9 to 20, with the value
	 * -719134595 minus n. So PARAM9 is -719134604 and PARAM20 is -719134615.
	 */
	public static final int GSMD_ERROR_PARAM9				= -719134604;
	public static final int GSMD_ERROR_PARAM10				= -719134605;
	public static final int GSMD_ERROR_PARAM11				= -719134606;
	public static final int GSMD_ERROR_PARAM12				= -719134607;
	public static final int GSMD_ERROR_PARAM13				= -719134608;
		     
	public static final int GSMD_ERROR_PARAM14				= -719134609;
	public static final int GSMD_ERROR_PARAM15				= -719134610;
	public static final int GSMD_ERROR_PARAM16				= -719134611;
	public static final int GSMD_ERROR_PARAM17				= -719134612;
	public static final int GSMD_ERROR_PARAM18				= -719134613;
		     
	public static final int GSMD_ERROR_PARAM19				= -719134614;
	public static final int GSMD_ERROR_PARAM20				= -719134615;
		     
	/**
	 * Data errors count upward from -719134999 instead of down, ending at -719134995 for
	 * incompatible input. They never overlap the parameter codes, which stop at -719134615.
	 */
	public static final int GSMD_ERROR_DATACORRUPT			= -719134999;
	public static final int GSMD_ERROR_NOJ2C				= -719134998;
	public static final int GSMD_ERROR_INCOMPLETEDATA		= -719134997;
	public static final int GSMD_ERROR_INVALIDTHREAD		= -719134996;
	public static final int GSMD_ERROR_INCOMPATIBLE			= -719134995;

	// GSMediaLib: general functions: info
	String gsmd_lib_version();
	 
	// GSMediaLib: general functions: initialization
	int gsmd_lib_init();
	/**
	 * Init and finalize take no handle, so they act on no object passed from Java.
	 */
	int gsmd_lib_finalize();
	         
	// GSMediaLib: general functions: error handling
	int gsmd_lib_iserror(int Error);
	/**
	 * Because the three checks are declared int rather than boolean, callers receive the raw
	 * native value and must compare it themselves.
	 */
	int gsmd_lib_iswarning(int Error);
	int gsmd_lib_isok(int Error);
	    
	// GSMediaLib: IO functions
	int gsmd_io_file_open(String FileName, PointerByReference Handle, IntByReference FileType);
	/**
	 * The _ext form takes the same inputs and adds a Properties out-value. Both forms fill Handle
	 * with a native pointer that gsmd_io_file_close later takes as a plain Pointer.
	 */
	int gsmd_io_file_open_ext(String FileName, PointerByReference Handle, IntByReference FileType, IntByReference Properties);
	int gsmd_io_file_close(Pointer Handle, int Options);
	/**
	 * Size is an int, so a buffer described to this call cannot exceed Integer.MAX_VALUE bytes.
	 * The same limit holds for every InputSize, ImageSize and DataSize parameter below.
	 */
	int gsmd_io_file_save(String FileName, Pointer Data, int Size);
	/**
	 * Recognition works on bytes already in native memory rather than on a file name, and the type
	 * arrives through FileType.
	 */
	int gsmd_io_file_recognize(Pointer Data, int Size, IntByReference FileType);
	/**
	 * Analysis of an open handle yields a results pointer with its size, plus the image width and
	 * height. The results pointer is then passed to gsmd_io_analysis_close.
	 */
	int gsmd_io_analyze(Pointer Handle, int Options, PointerByReference Results, IntByReference ResultsSize, IntByReference Width, IntByReference Height);
	int gsmd_io_analysis_close(Pointer Results, int Options);
	     
	// GSMediaLib: encryption initialization functions
	int gsmd_crypto_init();
	/**
	 * A key list is created through a PointerByReference and then addressed by that Pointer. Files
	 * are added by name, counted, read back by index, removed and reordered, and the list is
	 * released with gsmd_crypto_keylist_close.
	 */
	int gsmd_crypto_keylist_open(PointerByReference KeyList);
	int gsmd_crypto_keylist_add(Pointer KeyList, String FileName);
	int gsmd_crypto_keylist_get_count(Pointer KeyList, IntByReference Count);
	/**
	 * The file name arrives as a native Pointer, not a Java String, so JNA does not copy it. The
	 * caller reads the text from that pointer, for example with Pointer.getString(0).
	 */
	int gsmd_crypto_keylist_get_filename(Pointer KeyList, int Index, PointerByReference FileName);
	int gsmd_crypto_keylist_remove(Pointer KeyList, int Index);
	int gsmd_crypto_keylist_move(Pointer KeyList, int FromIndex, int ToIndex);
	int gsmd_crypto_keylist_close(Pointer KeyList);
	/**
	 * Keysets are identified by an int handle rather than a Pointer. That int is what
	 * gsmd_crypto_decrypt and gsmd_crypto_close_keyset take.
	 */
	int gsmd_crypto_open_keyset(String FileName, IntByReference Handle);
	int gsmd_crypto_close_keyset(int Handle);

	// GSMediaLib: decryption functions
	int gsmd_crypto_get_encryption(Pointer Handle, int Page, IntByReference EncryptionType);
	/**
	 * This call works on an open handle and a page number; GSMD_PAGE_MAIN is the only page
	 * constant defined here. It returns a result buffer, its size, and a separate SignatureInfo
	 * pointer.
	 */
	int gsmd_crypto_remove_signature(Pointer Handle, int Page, IntByReference ResultSize, PointerByReference Result, PointerByReference SignatureInfo);
	/**
	 * Plain decrypt needs an explicit keyset handle and the input bytes. The smart variant instead
	 * starts from an open handle, fills KeySetHandle through a reference, and takes a password and
	 * test data.
	 */
	int gsmd_crypto_decrypt(int KeySetHandle, String UserData, Pointer Input, int InputSize, IntByReference ResultSize, PointerByReference Result, PointerByReference SignatureInfo);
	int gsmd_crypto_smart_decrypt(Pointer Handle, IntByReference KeySetHandle, String Password, Pointer TestData, int Size, IntByReference ResultSize, PointerByReference Result, PointerByReference SignatureInfo);

	// GSMediaLib: encryption finalization functions
	int gsmd_crypto_finalize();
	     
	/**
	 * All four arguments are Java Strings, which JNA converts to native C strings for the duration
	 * of the call.
	 */
	int gsmd_crypto_pem_to_p15(String PemFile, String Pkcs15File, String PinOrPassword, String Options);
	int gsmd_crypto_fingerprint_close(Pointer Fingerprint, Pointer Options);

	// GSMediaLib: RSA functions
	int gsmd_crypto_rsacipher_open(PointerByReference Handle);
	/**
	 * The RSA cipher follows the same open/close pattern: rsacipher_open fills a Pointer, which
	 * the RSA decrypt calls and rsacipher_close then take.
	 */
	int gsmd_crypto_rsacipher_close(Pointer Handle);
	/**
	 * This call writes into an Output pointer that the caller supplies and reports only the size
	 * through ResultSize. The smart variant below returns a new Result pointer instead.
	 */
	int gsmd_crypto_decrypt_rsa(Pointer Handle, Pointer Input, Pointer Output, int Page, int Options, IntByReference ResultSize);
	int gsmd_crypto_smart_decrypt_rsa(Pointer Handle, Pointer Input, PointerByReference KeySetHandle, String Password, Pointer TestData, int Size, IntByReference ResultSize, PointerByReference Result, PointerByReference SignatureInfo);
	     
	/**
	 * RSA keys are opened from a file name into a Pointer and closed by that Pointer.
	 * gsmd_crypto_getkeysettype takes a file name rather than an open key.
	 */
	int gsmd_crypto_open_rsakey(String Filename, PointerByReference Handle);
	int gsmd_crypto_close_rsakey(Pointer Handle);

	int gsmd_crypto_getkeysettype(String Filename, IntByReference KeysetType);

	// GSMediaLib: keychain functions
	int gsmd_crypto_keychain_open(PointerByReference Keychain);
	/**
	 * The keychain has three slots: RSA cipher, RSA key and keyset handle. Each slot has a set,
	 * get, has and is-owner call. The set calls take an Options int, and the is-owner calls report
	 * through WeAreOwner.
	 */
	int gsmd_crypto_keychain_setrsacipher(Pointer Keychain, Pointer RSACipher, int Options);
	int gsmd_crypto_keychain_getrsacipher(Pointer Keychain, PointerByReference RSACipher);
	int gsmd_crypto_keychain_hasrsacipher(Pointer Keychain, IntByReference Exists);
	int gsmd_crypto_keychain_isrsacipherowner(Pointer Keychain, IntByReference WeAreOwner);
	int gsmd_crypto_keychain_setrsakey(Pointer Keychain, Pointer RSAKey, int Options);
	int gsmd_crypto_keychain_getrsakey(Pointer Keychain, PointerByReference RSAKey);
	int gsmd_crypto_keychain_hasrsakey(Pointer Keychain, IntByReference Exists);
	int gsmd_crypto_keychain_isrsakeyowner(Pointer Keychain, IntByReference WeAreOwner);
	int gsmd_crypto_keychain_setkeysethandle(Pointer Keychain, int KeysetHandle, int Options);
	int gsmd_crypto_keychain_getkeysethandle(Pointer Keychain, IntByReference KeysetHandle);
	int gsmd_crypto_keychain_haskeysethandle(Pointer Keychain, IntByReference Exists);
	int gsmd_crypto_keychain_iskeysethandleowner(Pointer Keychain, IntByReference WeAreOwner);
	int gsmd_crypto_keychain_close(Pointer Keychain);

	/**
	 * This decrypt takes a whole keychain instead of a single keyset handle. Like the other
	 * decrypt calls, it returns a result, its size and signature info.
	 */
	int gsmd_crypto_smart_decrypt_all(Pointer Input, Pointer Keychain, String UserData, Pointer TestData, int Size, IntByReference ResultSize, PointerByReference Result, PointerByReference SignatureInfo);

	// GSMediaLib: color transformation functions: lookup tables
	int gsmd_color_open_lookuptables(int Palette, int Depth, PointerByReference RLut, PointerByReference GLut, PointerByReference BLut, PointerByReference ALut, IntByReference ElementCount);
	/**
	 * gsmd_color_open_lookuptables returns four table pointers and one element count. All four
	 * pointers are passed back together here, along with a Bits value.
	 */
	int gsmd_color_close_lookuptables(Pointer RLut, Pointer GLut, Pointer BLut, Pointer ALut, int Bits);

	// GSMediaLib: color transformation functions: chroma subsampling
	int gsmd_color_get_422_channel_count(int Palette, int Width, int Height, int Bytes);
	int gsmd_color_get_444_channel_count(int Palette, int Width, int Height, int Bytes);

	int gsmd_color_get_422_image_size(int Palette, int Width, int Height, int Bytes);
	int gsmd_color_get_444_image_size(int Palette, int Width, int Height, int Bytes);

	// GSMediaLib: color transformation functions: ycbcr transformations
	int gsmd_color_ycbcr422_to_ycbcr444(Pointer Image, int ImageSize, int Width, int Height, int Depth, int Options, PointerByReference Result, IntByReference ResultSize);
	/**
	 * The YCbCr and RGB conversions share one shape: input pointer, size, width, height, depth and
	 * options go in, and a new image pointer and its size come out.
	 */
	int gsmd_color_ycbcr422_to_rgb(Pointer Image, int ImageSize, int Width, int Height, int Depth, int Options, PointerByReference Result, IntByReference ResultSize);
	int gsmd_color_ycbcr444_to_rgb(Pointer Image, int ImageSize, int Width, int Height, int Depth, int Options, PointerByReference Result, IntByReference ResultSize);

	// GSMediaLib: color transformation functions: rgb transformations
	int gsmd_color_rgb_plane_to_pixel(Pointer Image, int ImageSize, int Width, int Height, int Depth, PointerByReference Result, IntByReference ResultSize);
	/**
	 * The lookup variants take the four tables from gsmd_color_open_lookuptables as separate
	 * pointers, along with a second pair of width and height values.
	 */
	int gsmd_color_rgb_lookup(Pointer In, int InSize, int Width, int Height, Pointer RLut, Pointer GLut, Pointer BLut, Pointer ALut, int Depth, Pointer Result, Pointer ResultSize, Pointer Dummy1, 
			Pointer Dummy2, int Width2, int Height2, PointerByReference ResultImage, IntByReference ResultImageSize);
	         
	int gsmd_color_ycbcr422_to_rgb_lookup(Pointer Image, int ImageSize, int Width, int Height, Pointer RLut, Pointer GLut, Pointer BLut, Pointer ALut, 
			int Depth, Pointer ResultImage, Pointer ResultImageSize, Pointer Dummy1, Pointer Dummy2, int Width2, int Height2, PointerByReference Result, IntByReference ResultSize);

	int gsmd_color_ycbcr444_to_rgb_lookup(Pointer Image, int ImageSize, int Width, int Height, Pointer RLut, Pointer GLut, Pointer BLut, Pointer ALut, 
			int Depth, Pointer ResultImage, Pointer ResultImageSize, Pointer Dummy1, Pointer Dummy2, int Width2, int Height2, PointerByReference Result, IntByReference ResultSize);

	/**
	 * Tone mapping takes two steps. First a parameters object is opened from the image. It is then
	 * passed as the last argument of a tonemap call and released with
	 * gsmd_color_tonemap_parameters_close.
	 */
	int gsmd_color_tonemap_rgb_parameters_open(Pointer Image, int ImageSize, int Width, int Height, int Depth, PointerByReference Parameters);
	/**
	 * The RGB tonemap places its Dummy int right after ImageSize, while the YCbCr tonemaps place
	 * it after Depth, so arguments cannot be passed in the same order to both.
	 */
	int gsmd_color_rgb_tonemap(Pointer Image, int ImageSize, int Dummy, int Width, int Height, int Depth, int Options, PointerByReference Result, IntByReference ResultSize, Pointer Parameters);
	int gsmd_color_ycbcr422_to_rgb_tonemap(Pointer Image, int ImageSize, int Width, int Height, int Depth, int Dummy, int Options, PointerByReference Result, IntByReference ResultSize, Pointer Parameters);
	         
	int gsmd_color_ycbcr444_to_rgb_tonemap(Pointer Image, int ImageSize, int Width, int Height, int Depth, int Dummy, int Options, PointerByReference Result, IntByReference ResultSize, Pointer Parameters);

	// GSMediaLib: color transformation functions: bw transformations
	int gsmd_color_bw_lookup(Pointer Image, int ImageSize, int Width, int Height, Pointer RLut, Pointer GLut, int Depth, Pointer ALut, Pointer Result, int WidthOut, 
			int HeightOut, PointerByReference ResultImage, IntByReference ResultImageSize);

	/**
	 * The black-and-white tone map has its own parameters call, which takes the same inputs as the
	 * RGB one.
	 */
	int gsmd_color_tonemap_bw_parameters_open(Pointer Image, int ImageSize, int Width, int Height, int Depth, PointerByReference Parameters);
	/**
	 * This call takes a BWChannels int and a Bits int, unlike the RGB tonemap, which takes Depth
	 * and Options.
	 */
	int gsmd_color_bw_tonemap(Pointer Image, int ImageSize, int Width, int Height, int BWChannels, int Dummy, int Bits, PointerByReference Result, IntByReference ResultSize, Pointer Parameters);

	// GSMediaLib: color transformation functions: alphachannel blend
	int gsmd_color_ycbcr422_alphablend(Pointer Image, int ImageSize, int Width, int Height, int Dummy1, int Dummy2, int Dummy3, Pointer AlphaImage, int Dummy4, int Dummy5, int Dummy6, int Dummy7, int Dummy8, int Dummy9,
			int Dummy10, int Dummy11, PointerByReference ResultImage, IntByReference ResultImageSize);

	/**
	 * The alphablend variants share one parameter list: the image, an alpha image, unnamed int
	 * placeholders, and a result pointer with its size. Only the function name selects the colour
	 * model.
	 */
	int gsmd_color_ycbcr444_alphablend(Pointer Image, int ImageSize, int Width, int Height, int Dummy1, int Dummy2, int Dummy3, Pointer AlphaImage, int Dummy4, int Dummy5, int Dummy6, int Dummy7, int Dummy8, int Dummy9,
			int Dummy10, int Dummy11, PointerByReference ResultImage, IntByReference ResultImageSize);
	         
	int gsmd_color_rgb_alphablend(Pointer Image, int ImageSize, int Width, int Height, int Dummy1, int Dummy2, int Dummy3, Pointer AlphaImage, int Dummy4, int Dummy5, int Dummy6, int Dummy7, int Dummy8, int Dummy9,
			int Dummy10, int Dummy11, PointerByReference ResultImage, IntByReference ResultImageSize);

	int gsmd_color_bw_alphablend(Pointer Image, int ImageSize, int Width, int Height, int Dummy1, int Dummy2, int Dummy3, Pointer AlphaImage, int Dummy4, int Dummy5, int Dummy6, int Dummy7, int Dummy8, int Dummy9,
			int Dummy10, int Dummy11, PointerByReference ResultImage, IntByReference ResultImageSize);

	// GSMediaLib: color transformation functions: memory management
	int gsmd_color_image_close(Pointer Image, int Dummy1, int Dummy2);
	/**
	 * Parameters from either tone-map parameters call are released here.
	 */
	int gsmd_color_tonemap_parameters_close(Pointer Parameters);

	// GSMediaLib: color transformation functions: hsl transformations
	int gsmd_color_rgb_to_hsl(Pointer RgbImage, int ImageSize, int Width, int Height, int Dummy1, int Dummy2, PointerByReference HslImage, IntByReference HslImageSize);
	/**
	 * Conversions in both directions have the same parameter shape, and each fills a new image
	 * pointer and its size.
	 */
	int gsmd_color_hsl_to_rgb(Pointer HslImage, int ImageSize, int Width, int Height, int Dummy1, int Dummy2, PointerByReference RgbImage, IntByReference RgbImageSize);

	/**
	 * Histograms come out as four pointers sharing one element count.
	 * gsmd_color_hsl_close_histograms takes all four back together with a Dimension.
	 */
	int gsmd_color_hsl_open_histograms(Pointer HslImage, int Dummy1, int Dummy2, int ImageSize, int Width, PointerByReference HistogramH, PointerByReference HistogramS, PointerByReference HistogramL, PointerByReference HistogramExtra, IntByReference HistogramElementCount);
	/**
	 * Discarding works on one histogram at a time, using a double Low and High and an int
	 * PercentageStart.
	 */
	int gsmd_color_hsl_histogram_discard(Pointer Histogram, int PercentageStart, double Low, double High);
	int gsmd_color_hsl_close_histograms(Pointer HistogramH, Pointer HistogramS, Pointer HistogramL, Pointer HistogramExtra, int Dimension);

	int gsmd_color_hsl_open_lookuptables(PointerByReference LutH, PointerByReference LutS, PointerByReference LutL, PointerByReference LutExtra, IntByReference LutElementCount);
	/**
	 * The normalize variant builds the tables from the four histograms and their element count,
	 * whereas the plain open call takes no input at all.
	 */
	int gsmd_color_hsl_open_lookuptables_normalize(Pointer HistogramH, Pointer HistogramS, Pointer HistogramL, Pointer HistogramExtra, int Elements, PointerByReference LutH, PointerByReference LutS, PointerByReference LutL, PointerByReference LutExtra, IntByReference LutElementCount);
	         
	int gsmd_color_hsl_lookup(Pointer HslImage, int ImageSize, int Width, int Height, Pointer A, Pointer B, Pointer C, Pointer D, int Dummy1, Pointer E, Pointer F, Pointer G, Pointer H);
	         
	/**
	 * All four HSL tables are released in one call, together with a Dimension.
	 */
	int gsmd_color_hsl_close_lookuptables(Pointer LutH, Pointer LutS, Pointer LutL, Pointer LutExtra, int Dimension);

	// GSMediaLib: transformation functions: image sampling
	int gsmd_transform_get_fit(IntByReference OffsetX, IntByReference OffsetY, IntByReference Width, IntByReference Height, int FinalWidth, int FinalHeight, int OriginalWidth, int OriginalHeight, int FitMode, DoubleByReference ScaleFactor);

	int gsmd_transform_discardlevel_to_scale(int FactorExponent, Pointer Buffer3);
	/**
	 * The scale arrives as a double, and the matching exponent is returned as an int through
	 * FactorExponent.
	 */
	int gsmd_transform_scale_to_nearest_discardlevel(double ScaleFactor, int Dimension, IntByReference FactorExponent);

	/**
	 * Width and Height are passed by reference, with a separate ratio for each axis, so one call
	 * covers both dimensions.
	 */
	int gsmd_transform_scale(IntByReference Width, IntByReference Height, double WidthRatio, double HeightRatio);

	// GSMediaLib: JP2 Functions: initialization
	int gsmd_jp2_open(Pointer Input, int InputSize, PointerByReference Jp2File);
	/**
	 * A JP2 container is opened from bytes in native memory. Every query below takes the resulting
	 * Jp2File pointer first, then usually a page number.
	 */
	int gsmd_jp2_get_page_count(Pointer Jp2File, IntByReference PageCount);
	int gsmd_jp2_get_page_dimensions(Pointer Jp2File, int PageNr, IntByReference Width, IntByReference Height, IntByReference ImageFormat, IntByReference Bits);

	/**
	 * XML entries are counted per page, bounded by a first and last index, and converted from a
	 * page-local index to an absolute one.
	 */
	int gsmd_jp2_get_xml_count(Pointer Jp2File, int Page, IntByReference Count);
	int gsmd_jp2_get_xml_indices(Pointer Jp2File, int Page, IntByReference FirstXmlIndex, IntByReference LastXmlIndex);
	int gsmd_jp2_get_absolute_xml_index(Pointer Jp2File, int Page, int XmlIndex, IntByReference AbsoluteXmlIndex);
	/**
	 * The XML pointer and its size come back together, and both go into gsmd_jp2_xml_close.
	 */
	int gsmd_jp2_xml_open(Pointer Jp2File, int Page, int XmlIndex, PointerByReference Xml, IntByReference XmlSize);
	int gsmd_jp2_xml_close(Pointer Xml, int XmlSize);

	int gsmd_jp2_get_image_count(Pointer Jp2File, int Page, IntByReference ImagesOnPage);
	int gsmd_jp2_get_frame_count(Pointer Jp2File, IntByReference FramesInFile);

	/**
	 * Layer counts are available per image on a page and per frame in the file.
	 */
	int gsmd_jp2_get_image_layer_count(Pointer Jp2File, int Page, int ImageOnPage, IntByReference LayersInImage);
	int gsmd_jp2_get_frame_layer_count(Pointer Jp2File, int Frame, IntByReference LayersInFrame);

	/**
	 * These two calls convert in opposite directions between a linear frame number and the triple
	 * of page, image on page and video frame.
	 */
	int gsmd_jp2_get_indices(Pointer Jp2File, int LinearFrameNr, IntByReference PageNr, IntByReference ImageOnPage, IntByReference VideoFrame);
	int gsmd_jp2_get_absolute_index(Pointer Jp2File, int PageNr, int ImageOnPage, int VideoFrame, IntByReference LinearFrameNr);


	/**
	 * Dimension queries come in four forms: the whole image, an area given by OffsetX, OffsetY,
	 * Width and Height, and the same two for a single layer. Each reports reduced size, possible
	 * reduce levels, format, bits, bytes per pixel and max rate.
	 */
	int gsmd_jp2_get_image_dimensions(Pointer Jp2File, int PageNr, int ImageOnPage, int Frame, IntByReference ReducedWidth, IntByReference ReducedHeight, IntByReference ReduceLevelsPossible, IntByReference ImageFormat, IntByReference Bits, 
			IntByReference CodeBufferWritten, DoubleByReference BytesPerPixel, DoubleByReference MaxRate, PointerByReference MainHeaderInfoBinary);

	int gsmd_jp2_get_image_dimensions_area(Pointer Jp2File, int PageNr, int ImageOnPage, int Frame, int OffsetX, int OffsetY, int Width, int Height, IntByReference ReducedWidth, IntByReference ReducedHeight, 
			IntByReference ReduceLevelsPossible, IntByReference ImageFormat, IntByReference Bits, IntByReference CodeBufferWritten, DoubleByReference BytesPerPixel, 
			DoubleByReference MaxRate, PointerByReference MainHeaderInfoBinary);
	         
	int gsmd_jp2_get_image_layer_dimensions(Pointer Jp2File, int PageNr, int ImageOnPage, int FrameNr, int LayerNr, IntByReference ReducedWidth, IntByReference ReducedHeight, IntByReference ReduceLevelsPossible, 
			IntByReference ImageFormat, IntByReference Bits, IntByReference CodeBufferWritten, DoubleByReference BytesPerPixel, DoubleByReference MaxRate, PointerByReference MainHeaderInfoBinary);

	int gsmd_jp2_get_image_layer_dimensions_area(Pointer Jp2File, int PageNr, int ImageOnPage, int FrameNr, int LayerNr, int OffsetX, int OffsetY, int Width, int Height, IntByReference ReducedWidth, IntByReference ReducedHeight, 
			IntByReference ReduceLevelsPossible, IntByReference ImageFormat, IntByReference Bits, IntByReference CodeBufferWritten, DoubleByReference BytesPerPixel,
			DoubleByReference MaxRate, PointerByReference MainHeaderInfoBinary);
	         
	/**
	 * RequestedLayers is an int array. JNA copies it into native memory for the call and copies
	 * any changes back into the Java array afterwards.
	 */
	int gsmd_jp2_image_open(Pointer Jp2File, int PageNr, int ImageOnPage, int Frame, int[] RequestedLayers, int BytesReserved, PointerByReference OutImage, IntByReference OutputSize, 
			IntByReference NR, IntByReference NC, IntByReference ColorModel, IntByReference BitsPerChannel, IntByReference NumberCompNR, IntByReference HeaderInfoBinary, 
			DoubleByReference BytesPerPixel, DoubleByReference MaxRate, PointerByReference AdditionalImageInfo, IntByReference Dummy1);
	         
	/**
	 * The area form adds the rectangle and also returns the size of AdditionalImageInfo through
	 * its own reference.
	 */
	int gsmd_jp2_image_open_area(Pointer Jp2File, int PageNr, int ImageOnPage, int Frame, int OffsetX, int OffsetY, int Width, int Height, int[] RequestedLayers, int BytesReserved, 
			PointerByReference OutImage, IntByReference OutputSize, IntByReference NR, IntByReference NC, IntByReference ColorModel, IntByReference BitsPerChannel, 
			IntByReference NumberCompNR, IntByReference HeaderInfoBinary, 
			DoubleByReference BytesPerPixel, DoubleByReference MaxRate, PointerByReference AdditionalImageInfo, IntByReference AdditionalImageInfoSize);
	         
	/**
	 * The layer open fills MemoryHandle with the decoded data. Its area form adds a
	 * TotalReductions reference just before Options.
	 */
	int gsmd_jp2_image_layer_open(Pointer Jp2File, int PageNr, int ImageOnPage, int Frame, int LayerRequested, IntByReference Dummy1, int Options, 
			PointerByReference MemoryHandle, IntByReference ReducedWidth, IntByReference ReducedHeight, IntByReference ImageFormat, IntByReference Bits, 
			IntByReference ReduceLevelsPossible, IntByReference Dummy2, IntByReference Dummy3, DoubleByReference BytesPerPixel, DoubleByReference MaxRate, 
			PointerByReference MainHeaderInfoBinary, IntByReference MainHeaderInfoBinarySize);
	         
	int gsmd_jp2_image_layer_open_area(Pointer Jp2File, int PageNr, int ImageOnPage, int Frame, int LayerRequested, int OffsetX, int OffsetY, int Width, int Height, IntByReference TotalReductions, 
			int Options, PointerByReference MemoryHandle, IntByReference ReducedWidth, IntByReference ReducedHeight, IntByReference ImageFormat, IntByReference Bits, 
			IntByReference ReduceLevelsPossible, IntByReference Dummy1, IntByReference Dummy2, DoubleByReference BytesPerPixel, 
			DoubleByReference MaxRate, PointerByReference MainHeaderInfoBinary, IntByReference MainHeaderInfoBinarySize);
	         
	/**
	 * The page open takes the desired ColorModel as an input and NrOfBits by reference.
	 */
	int gsmd_jp2_page_open(Pointer Jp2File, int PageNr, int ColorModel, IntByReference NrOfBits, int BytesReserved, PointerByReference MemoryHandle, IntByReference OutputSize, 
			IntByReference NR, IntByReference NC, IntByReference BitsPerChannel, PointerByReference MainHeaderInfoBinary, IntByReference HeaderInfoSize);
	         
	int gsmd_jp2_page_open_area(Pointer Jp2File, int PageNr, int OffsetX, int OffsetY, int Width, int Height, int DesiredColorModel, IntByReference TotalReductions, 
			int BytesReserved, PointerByReference MemoryHandle, IntByReference OutputSize, IntByReference NR, IntByReference NC, IntByReference BitsPerChannel, 
			PointerByReference MainHeaderInfoBinary, IntByReference MainHeaderInfoBinarySize);

	/**
	 * The frame dimensions are reported the same way as the image ones, with the area form adding
	 * the rectangle.
	 */
	int gsmd_jp2_get_frame_dimensions(Pointer Jp2File, int PageNr, int Frame, IntByReference ReducedWidth, IntByReference ReducedHeight, IntByReference MaxRateSize, IntByReference ReduceLevelsPossible);
	int gsmd_jp2_get_frame_dimensions_area(Pointer Jp2File, int PageNr, int Frame, int OffsetX, int OffsetY, int Width, int Height, IntByReference ReducedWidth, IntByReference ReducedHeight, IntByReference MaxRateSize,
			IntByReference ReduceLevelsPossible);

	int gsmd_jp2_get_frame_layer_dimensions(Pointer Jp2File, int PageNr, int Frame, int Layer, IntByReference ReducedWidth, IntByReference ReducedHeight, IntByReference MaxRate, 
			IntByReference ReduceLevelsPossible,IntByReference Bits, IntByReference Dummy1, IntByReference Dummy2);
	         
	int gsmd_jp2_get_frame_layer_dimensions_area(Pointer Jp2File, int PageNr, int Frame, int Layer, int OffsetX, int OffsetY, int Width, int Height, IntByReference ReducedWidth, IntByReference ReducedHeight, 
			IntByReference ImageFormat, IntByReference Bits, IntByReference CodeBufferWritten, IntByReference BytesPerPixel, IntByReference MaxRate);

	/**
	 * The frame open uses the same RequestedLayers array as the image open and writes its data
	 * through MemoryHandle.
	 */
	int gsmd_jp2_frame_open(Pointer Jp2File, int PageNr, int Frame, int[] RequestedLayers, int BytesReserved, PointerByReference MemoryHandle, IntByReference OutputSize, IntByReference NR, 
			IntByReference NC, IntByReference ColorModel, IntByReference BitsPerChannel, IntByReference MainHeaderInfoBinary);
	         
	int gsmd_jp2_frame_open_area(Pointer Jp2File, int PageNr, int Frame, int OffsetX, int OffsetY, int Width, int Height, int[] RequestedLayers, int BytesReserved, 
			PointerByReference MemoryHandle, IntByReference OutputSize, IntByReference NR, IntByReference NC, IntByReference ColorModel, IntByReference BitsPerChannel, 
			IntByReference MainHeaderInfoBinary);
	         
	int gsmd_jp2_frame_layer_open(Pointer Jp2File, int PageNr, int Frame, int Layer, IntByReference MemoryHandle, int ColorModel, PointerByReference NrOfBits, IntByReference OutputSize, 
			IntByReference NR, IntByReference NC, IntByReference BitsPerChannel, IntByReference nSamplesX, IntByReference nSamplesY, IntByReference ImageFormat, IntByReference LayerBitstream, IntByReference MainHeaderInfoBinary);

	int gsmd_jp2_frame_layer_open_area(Pointer Jp2File, int PageNr, int Frame, int Layer, int OffsetX, int OffsetY, int Width, int Height, IntByReference MemoryHandle, int ColorModel, 
			PointerByReference NrOfBits, IntByReference OutputSize, IntByReference NR, IntByReference NC, IntByReference BitsPerChannel, 
			IntByReference nSamplesX, IntByReference nSamplesY, IntByReference ImageFormat, IntByReference LayerBitstream, IntByReference MainHeaderInfoBinary);
	         
	// GSMediaLib: JP2 Functions: video handling
	int gsmd_jp2_video_open(Pointer Jp2File, int BackgroundColor, int OutColorModel, PointerByReference Video, IntByReference ReducedWidth, IntByReference ReducedHeight, IntByReference ReducesPossible, 
			IntByReference Bits, IntByReference Dummy1, IntByReference Dummy2, IntByReference Dummy3, IntByReference Dummy4, IntByReference MainHeaderInfoBinary);
	         
	/**
	 * Each next-frame call returns the next bitmap and its size. The Jp2File and Video pointers
	 * are both passed on every step, and both are also passed to gsmd_jp2_video_close.
	 */
	int gsmd_jp2_video_next_frame_open(Pointer Jp2File, Pointer Video, int OutColorModel, PointerByReference Bitmap, IntByReference BitmapSize, IntByReference NR, IntByReference NC, 
			IntByReference ColorModel, IntByReference Bits, IntByReference Vertical_Reductions, IntByReference Dummy1, IntByReference Dummy2, 
			IntByReference MainHeaderInfoBinary);
	         
	int gsmd_jp2_video_close(Pointer Jp2File, Pointer Video);

	int gsmd_jp2_object_close(Pointer Object, int Dummy);
	/**
	 * The container pointer from gsmd_jp2_open is released here.
	 */
	int gsmd_jp2_close(Pointer Jp2File);

	/**
	 * The analysis result and its size come back together, and the result pointer goes into
	 * gsmd_jp2_analysis_close.
	 */
	int gsmd_jp2_analyze(Pointer Jp2File, int Dummy1, PointerByReference AnalysisResult, IntByReference AnalysisSize);
	int gsmd_jp2_get_page_databar_height(Pointer Jp2File, int PageNr, PointerByReference DatabarHeight);

	int gsmd_jp2_analysis_close(Pointer AnalysisResult, int Dummy);

	/**
	 * The page query needs a PageNr and the video query does not; both report through an int
	 * Result.
	 */
	int gsmd_jp2_is_page_databar_on_top(Pointer Jp2File, int PageNr, IntByReference Result);
	int gsmd_jp2_is_video_databar_on_top(Pointer Jp2File, IntByReference Result);
	     
	// GSMediaLib: JPG Functions
	int gsmd_jpg_open(Pointer Input, int InputSize, int DesiredPixelFormat, int DesiredColorComponents, int DesiredHeight, PointerByReference Jpg, IntByReference PixelCount);
	/**
	 * Closing takes the Jpg pointer together with an ErrorReason int.
	 */
	int gsmd_jpg_close(Pointer Jpg, int ErrorReason);

	/**
	 * Decompression runs through a handle. Open it from the bytes, query dimensions with a
	 * ColorModel, and open the decoded image or an area of it. Release the image with
	 * gsmd_jpg_decompress_image_close and the handle with gsmd_jpg_decompress_close.
	 */
	int gsmd_jpg_decompress_open(Pointer Input, int InputSize, int Dummy, PointerByReference MemoryHandle);
	int gsmd_jpg_decompress_close(Pointer MemoryHandle);

	/**
	 * The full query reports a stride, a height and a count of relevant pixels. The area query
	 * reports relevant pixels, a height and X steps.
	 */
	int gsmd_jpg_decompress_get_image_dimensions(Pointer MemoryHandle, int ColorModel, IntByReference OutputStride, IntByReference OutputHeight, IntByReference RelevantOutputPixels);
	int gsmd_jpg_decompress_get_image_dimensions_area(Pointer MemoryHandle, int ColorModel, int OffsetX, int OffsetY, int Width, int Height,
			IntByReference RelevantOutPixels, IntByReference OutHeight, IntByReference OutXSteps);
	         
	int gsmd_jpg_decompress_image_open(Pointer MemoryHandle, int ColorModel, int[] Dummy1, int Dummy2, PointerByReference MemoryHandleImage, IntByReference Dummy3, 
			IntByReference PixelWidth, IntByReference PixelHeight, IntByReference ChannelCount, IntByReference ColorModel2);
	         
	int gsmd_jpg_decompress_image_open_area(Pointer MemoryHandle, int ColorModel, int OffsetX, int OffsetY, int Width, int Height, int[] Dummy1, int Dummy2, PointerByReference MemoryHandleImage, 
			IntByReference Dummy3, IntByReference NR, IntByReference NC, IntByReference ChannelCount, IntByReference ColorModel2);
	         
	int gsmd_jpg_decompress_image_close(Pointer ImageData, int Dummy);

	// GSMediaLib: JP2Convert Functions
	String gscl_version();
	/**
	 * This setup call returns void, so nothing tells the caller whether it worked.
	 */
	void gscl_initjp2();

	/**
	 * Conversion to raw 12- or 16-bit output comes in a file-name form and a memory-buffer form.
	 * Each has an _area form that adds four int arguments, and each takes a ReuseMemory int per
	 * call.
	 */
	int gscl_jp2filetoraw12(String Filename, int LayerReduce, PointerByReference Result, IntByReference ResultSize, IntByReference ResultWidth, IntByReference ResultHeight, int ReuseMemory);
	int gscl_jp2filetoraw12_area(String Filename, int LayerReduce, PointerByReference Result, IntByReference ResultSize, IntByReference ResultWidth, IntByReference ResultHeight, int ReuseMemory,
			int Dummy1, int Dummy2, int Dummy3, int Dummy4);
	         
	int gscl_jp2memtoraw12(Pointer Input, int InputSize, int LayerReduce, PointerByReference Result, IntByReference ResultSize, IntByReference ResultWidth, IntByReference ResultHeight, int ReuseMemory);
	int gscl_jp2memtoraw12_area(Pointer Input, int InputSize, int LayerReduce, PointerByReference Result, IntByReference ResultSize, IntByReference ResultWidth,
			IntByReference ResultHeight, int ReuseMemory, int Dummy1, int Dummy2, int Dummy3, int Dummy4);
	         
	int gscl_jp2filetoraw16(String Filename, int LayerReduce, PointerByReference Result, IntByReference ResultSize, IntByReference ResultWidth, IntByReference ResultHeight, int ReuseMemory);
	int gscl_jp2filetoraw16_area(String Filename, int LayerReduce, PointerByReference Result, IntByReference ResultSize, IntByReference ResultWidth, IntByReference ResultHeight, int ReuseMemory,
			int Dummy1, int Dummy2, int Dummy3, int Dummy4);
	             
	int gscl_jp2memtoraw16(Pointer Input, int InputSize, int LayerReduce, PointerByReference Result, IntByReference ResultSize, IntByReference ResultWidth, IntByReference ResultHeight, int ReuseMemory);
	int gscl_jp2memtoraw16_area(Pointer Input, int InputSize, int LayerReduce, PointerByReference Result, IntByReference ResultSize, IntByReference ResultWidth,
			IntByReference ResultHeight, int ReuseMemory, int Dummy1, int Dummy2, int Dummy3, int Dummy4);

	/**
	 * Images from the raw and mapped conversions come back as Pointers. gscl_freeimg takes such a
	 * pointer and returns nothing.
	 */
	void gscl_freeimg(Pointer Image);
	int gscl_reuseimgmemory(int ResetMemory);
	/**
	 * Gaps is passed by reference rather than by value.
	 */
	int gscl_setrowgaps(IntByReference Gaps);

	/**
	 * These queries take the same LayerReduce as the conversions and report width, height and
	 * image format without producing a result buffer.
	 */
	int gscl_jp2filegetdims(String Filename, int LayerReduce, IntByReference ResultWidth, IntByReference ResultHeight, IntByReference ResultImageFormat);
	int gscl_jp2memgetdims(Pointer Input, int InputSize, int LayerReduce, IntByReference ResultWidth, IntByReference ResultHeight, IntByReference ResultImageFormat);

	/**
	 * Setting the thread limit returns no status.
	 */
	void gscl_setmaxthreads(int MaxThreads);

	/**
	 * XML comes back as a native pointer, which is released with gscl_freexml; that call returns
	 * nothing.
	 */
	int gscl_jp2filegetxml(String Filename, int Dummy, PointerByReference Result);
	int gscl_jp2memgetxml(Pointer Input, int InputSize, int Dummy, PointerByReference Result);

	void gscl_freexml(Pointer InputXml);		

	/**
	 * Stream and XML counts exist in file and memory forms, each returning the count through a
	 * reference.
	 */
	int gscl_jp2filecountstreams(String Filename, IntByReference ResultStreamCount);
	int gscl_jp2memcountstreams(Pointer Input, int InputSize, IntByReference ResultStreamCount);

	int gscl_jp2filecountxmls(String Filename, IntByReference ResultXmlCount);
	int gscl_jp2memcountxmls(Pointer Input, int InputSize, IntByReference ResultXmlCount);

	/**
	 * Unlike the raw conversions, the mapped conversions take no ReuseMemory argument.
	 */
	int gscl_jp2memtomapped8(Pointer Input, int InputSize, int LayerReduce, PointerByReference Result, IntByReference ResultSize, IntByReference ResultWidth, IntByReference ResultHeight);
	int gscl_jp2filetomapped8(String Filename, int LayerReduce, PointerByReference Result, IntByReference ResultSize, IntByReference ResultWidth, IntByReference ResultHeight);

	int gscl_init_crypto();
	int gscl_finalize_crypto();
	/**
	 * As in gsmd_crypto_open_keyset, a loaded keyset is identified by an int handle, which is then
	 * passed to gscl_decrypt_sdi and gscl_close_keyset.
	 */
	int gscl_load_keyset(String SdpKeyFileNr, IntByReference KeysetHandle);
	int gscl_close_keyset(int KeysetHandle);

	/**
	 * This call returns result and signature-info pointers but no result size, unlike
	 * gsmd_crypto_decrypt.
	 */
	int gscl_decrypt_sdi(int KeysetHandle, String UserDataOrPassword, Pointer Data, int DataSize, PointerByReference Result, PointerByReference SignatureInfo);

	// GSMediaLib: CGE functions
	int gsmd_cge_open(Pointer Input, int InputSize, PointerByReference Cge);
	/**
	 * A CGE container is opened from bytes, and its files are then counted and addressed by index
	 * through the Cge pointer.
	 */
	int gsmd_cge_get_file_count(Pointer Cge, IntByReference FileCount);
	int gsmd_cge_get_filename(Pointer Cge, int FileIndex, PointerByReference Filename);
	int gsmd_cge_file_open(Pointer Cge, int FileIndex, PointerByReference Dummy1, PointerByReference DataOut, IntByReference DataOutSize);
	/**
	 * The _ext form also returns the name, data, size and an Encryption int. The data pointer goes
	 * to gsmd_cge_file_close.
	 */
	int gsmd_cge_file_open_ext(Pointer Cge, int FileIndex, PointerByReference FileName, PointerByReference FileData, IntByReference DataSize, IntByReference Encryption);
	int gsmd_cge_file_close(Pointer File, int Dummy);
	/**
	 * Saving writes one entry, chosen by index, into the given folder path.
	 */
	int gsmd_cge_file_save(Pointer Cge, int FileIndex, String FolderPath);
	int gsmd_cge_close(Pointer Cge);

	int gsmd_cge_analyze(Pointer Cge, int Dummy1, PointerByReference AnalysisResult, IntByReference AnalysisSize);
	/**
	 * The analysis result from gsmd_cge_analyze is released here.
	 */
	int gsmd_cge_analysis_close(Pointer CgeAnalysisResult, int Dummy);
	     
	// GSMediaLib: PGM and PPM functions
	int gsmd_pgm_open(Pointer Input, int InputSize, int A, int B, PointerByReference Pgm, PointerByReference C, PointerByReference D, IntByReference Width, IntByReference Height);
	int gsmd_pgm_close(Pointer Pgm, Pointer A, Pointer B, int C, int D);

	/**
	 * PPM data, like PGM, is opened from bytes with width and height returned through references,
	 * and released by its own close call.
	 */
	int gsmd_ppm_open(Pointer Input, int InputSize, int A, int B, PointerByReference Ppm, IntByReference Width, IntByReference Height);
	int gsmd_ppm_close(Pointer Ppm, int A, int B);

	// GSMediaLib: DCI functions
	int gsmd_dci_open(Pointer Input, int InputSize, PointerByReference DciFile);
	/**
	 * A DCI file is opened from bytes, and its XML is returned as a pointer and size that go to
	 * gsmd_dci_xml_close.
	 */
	int gsmd_dci_xml_open(Pointer DciFile, PointerByReference Xml, IntByReference XmlSize);
	int gsmd_dci_xml_close(Pointer Xml, int Dummy);
	/**
	 * Dimension queries take a ColorModel int and report width, height and pixel size; the area
	 * form adds the rectangle.
	 */
	int gsmd_dci_get_image_dimensions(Pointer DciFile, int ColorModel, IntByReference Width, IntByReference Height, IntByReference PixelSize);
	int gsmd_dci_get_image_dimensions_area(Pointer DciFile, int ColorModel, int OffsetX, int OffsetY, int Width, int Height, IntByReference ImageWidth, IntByReference ImageHeight, IntByReference PixelSiz);
	int gsmd_dci_image_open(Pointer DciFile, int PageNr, int[] ColorModel, int CodeBufferSize, PointerByReference Dummy1, IntByReference MemoryHandle, IntByReference PixelSize, IntByReference MaxRate, IntByReference Width, IntByReference Height);
	int gsmd_dci_image_open_area(Pointer DciFile, int PageNr, int OffsetX, int OffsetY, int Width, int Height, int[] ColorModel, int CodeBufferSize, PointerByReference Dummy1, IntByReference MemoryHandle, IntByReference PixelSize, IntByReference MaxRate, IntByReference ImageWidth, IntByReference ImageHeight);
	int gsmd_dci_image_close(Pointer MemoryHandle, int Dummy);
	int gsmd_dci_close(Pointer DciFile);
	/**
	 * Whether the databar is on top is reported through an int Result.
	 */
	int gsmd_dci_is_databar_on_top(Pointer DciFile, IntByReference Result);	         
}
