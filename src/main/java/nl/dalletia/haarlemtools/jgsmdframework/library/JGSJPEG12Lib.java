/*
 * Binds a native library through JNA and declares its functions as Java methods, grouped into
 * library setup, result checks, compression, decompression and image comparison. The open calls
 * hand back a native handle through a PointerByReference, and later calls take that handle as a
 * plain Pointer. Results come back as int codes, with sizes and dimensions written into the
 * IntByReference arguments.
 */
package nl.dalletia.haarlemtools.jgsmdframework.library;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public interface JGSJPEG12Lib extends Library
{
	/**
	 * The library name depends on whether os.name contains "windows", ignoring case. Loading
	 * happens when the interface is first initialized.
	 */
	JGSJPEG12Lib INSTANCE = (JGSJPEG12Lib)Native.loadLibrary( ( (System.getProperty("os.name", "")).toLowerCase().contains("windows") ? "libGSJPEG12" : "GSJPEG12" ), JGSJPEG12Lib.class);

	/**
	 * Calls through this wrapper are serialized on one lock; calls through INSTANCE are not.
	 */
	JGSJPEG12Lib SYNC_INSTANCE = (JGSJPEG12Lib)Native.synchronizedLibrary(INSTANCE);
	
	String gsj12_lib_version();

	int gsj12_lib_init();
	int gsj12_lib_finalize();
	
	int gsj12_lib_iserror(int errorCode);
	int gsj12_lib_iswarning(int warningCode);	
	int gsj12_lib_isok(int result);

	//compression
	int gsj12_jpg_open( Pointer hInputBuffer, int inputBufferSize, int compressQuality, int scaleFactor, int writeIsotechInfo, PointerByReference hCompressHandle, IntByReference hErrorCode );
	int gsj12_jpg_close( Pointer hCompressHandle, int writeIsotechInfo );

	//decompression
	int gsj12_jpg_decompress_open( Pointer hJPEG, int jpegSize, PointerByReference hDecompressHandle );
	int gsj12_jpg_decompress_close( Pointer hDecompressHandle );

	int gsj12_jpg_decompress_get_image_dimensions( Pointer hDecompressHandle, int scaleFactor, IntByReference hWidth, IntByReference hHeight, IntByReference hComponents );
	int gsj12_jpg_decompress_get_image_dimensions_area( Pointer hDecompressHandle, int scaleFactor, int left, int top, int width, int height, IntByReference hWidth, IntByReference hHeight, IntByReference hComponents );

	/**
	 * optionCount is passed separately because the native side receives the options array without
	 * its length.
	 */
	int gsj12_jpg_decompress_image_open( Pointer hDecompressHandle, int scaleFactor, int[] options, int optionCount, PointerByReference hImageHandle, IntByReference hWidth, IntByReference hHeight, IntByReference hStride, IntByReference hComponents );
	int gsj12_jpg_decompress_image_open_area( Pointer hDecompressHandle, int scaleFactor, int left, int top, int width, int height, int[] options, int optionCount, PointerByReference hImageHandle, IntByReference hWidth, IntByReference hHeight, IntByReference hStride, IntByReference hComponents );

	int gsj12_jpg_decompress_image_close( Pointer hImageHandle, int freeImageMemory );

	/**
	 * The difference between the two images is written into hDiff.
	 */
	int gsj12_jpg_image_compare( Pointer hImage1, int image1AllocatedBytes, Pointer hImage2, int image2AllocatedBytes, DoubleByReference hDiff );
}
