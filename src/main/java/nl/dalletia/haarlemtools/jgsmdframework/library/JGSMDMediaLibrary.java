package nl.dalletia.haarlemtools.jgsmdframework.library;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * Thin wrapper over a JGSMDMediaLib instance. Every native call is made while holding this
 * object's monitor, so calls through one wrapper never run in parallel, even on different handles.
 */
public class JGSMDMediaLibrary {

	/**
	 * Stays null until setLibrary is called. Each wrapper method checks it and returns -1 instead
	 * of calling through.
	 */
	private JGSMDMediaLib gMediaLib;

	/**
	 * Starts with no library, so every call returns -1 until setLibrary supplies one.
	 */
	public JGSMDMediaLibrary() {
		gMediaLib = null;
	}

	/**
	 * Accepts null, which puts the wrapper back into the state where every call returns -1 without
	 * touching its out-parameters.
	 */
	public void setLibrary(JGSMDMediaLib value) {
		gMediaLib = value;
	}
	
	/**
	 * May return null when no library has been set.
	 */
	public JGSMDMediaLib getLibrary() {
		return gMediaLib;		
	}
	
	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_close(Pointer jp2) {
		// Locking on this makes the null check and the native call one step under the same monitor
		// that every other method here holds.
		synchronized (this) {
			// The -1 is returned before any native call, so no reference argument is written.
			// Callers must not read the out-values after a -1.
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_close(jp2);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_io_file_close(Pointer filedata,int filedatasize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_io_file_close(filedata, filedatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_get_indices(Pointer jp2,int absoluteindex,IntByReference pageindex,IntByReference index,IntByReference isframe) {
		// Splits absoluteindex into pageindex and index, and sets isframe to tell which space the
		// index belongs to. The result is written through the three references.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_get_indices(jp2,absoluteindex,pageindex,index,isframe);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_get_image_dimensions(Pointer jp2,int pageindex, int index, int discardlevel, IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette,IntByReference alpha,DoubleByReference scalex, DoubleByReference scaley,PointerByReference iprop) {
		// Nothing is decoded here. The geometry, the palette and alpha values, the scale factors
		// and the iprop pointer are all written through the references.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_get_image_dimensions(jp2, pageindex, index, discardlevel, left, top, width, height, palette, alpha, scalex, scaley, iprop);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_get_frame_dimensions(Pointer jp2,int index,int discardlevel, IntByReference width, IntByReference height, IntByReference palette,IntByReference duration) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_get_frame_dimensions(jp2, index, discardlevel, width, height, palette, duration);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_get_image_dimensions_area(Pointer jp2,int pageindex,int index,int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette,IntByReference alpha,DoubleByReference scalex, DoubleByReference scaley,PointerByReference iprop) {
		// Like gsmd_jp2_get_image_dimensions, but limited to the area of interest given by
		// aoileft, aoitop, aoiwidth and aoiheight.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_get_image_dimensions_area(jp2, pageindex, index, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, left, top, width, height, palette, alpha, scalex, scaley, iprop);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_get_frame_dimensions_area(Pointer jp2,int index,int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,IntByReference width, IntByReference height, IntByReference palette, IntByReference duration) {
		// The frame counterpart of the area query. Frames take one index and report duration in
		// place of position, alpha and scale.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_get_frame_dimensions_area(jp2, index, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, width, height, palette, duration);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_object_close(Pointer imagedata,int imagedatasize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_object_close(imagedata, imagedatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_image_close(Pointer imagedata,int imagedatasize,int isInt16) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_image_close(imagedata, imagedatasize, isInt16);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_image_open_area(Pointer jp2,int pageindex,int index,int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize,
			IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette,IntByReference alpha,DoubleByReference scalex, DoubleByReference scaley,PointerByReference iprop,IntByReference threads) {
		// The lock is held for the whole native decode. A long decode blocks every other call made
		// through this wrapper, including the close calls.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			// The address of the decoded buffer and its size come back in imagedata and
			// imagedatasize. They are the pair that the close calls here take as arguments.
			return gMediaLib.gsmd_jp2_image_open_area(jp2, pageindex, index, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, rowgaps, reusedata, imagedata, imagedatasize,
					left, top, width, height, palette, alpha, scalex, scaley, iprop, threads);		
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_frame_open_area(Pointer jp2,int index,int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize, 
			IntByReference width, IntByReference height, IntByReference palette,IntByReference duration,IntByReference threads) {
		// A frame decode holds the same single lock as the page-image decode above.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_frame_open_area(jp2, index, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, rowgaps, reusedata, imagedata, imagedatasize, 
					width, height, palette, duration, threads);			
		}
	}
	
	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_tonemap_parameters_close(Pointer parameters) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_tonemap_parameters_close(parameters);
		}
	}
	
	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_image_open(Pointer jp2,int pageindex,int index,int discardlevel,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize,
			IntByReference left, IntByReference top, IntByReference width, IntByReference height, IntByReference palette, IntByReference alpha,DoubleByReference scalex, DoubleByReference scaley,PointerByReference iprop,IntByReference threads) {
		// Decodes the whole image, with no area of interest. Otherwise it follows the
		// gsmd_jp2_image_open_area contract.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_image_open(jp2, pageindex, index, discardlevel, rowgaps, reusedata, imagedata, imagedatasize, left, top, width, height, palette, alpha, scalex, scaley, iprop, threads);			
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_frame_open(Pointer jp2,int index,int discardlevel,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize, IntByReference width, IntByReference height, IntByReference palette,IntByReference duration,IntByReference threads) {
		// The whole-frame decode. Its outputs are written only when a library is set.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_frame_open(jp2, index, discardlevel, rowgaps, reusedata, imagedata, imagedatasize, width, height, palette, duration, threads);			
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_tonemap_bw_parameters_open(Pointer imagedata,int imagedatasize,int width,int height,int databarheight,PointerByReference parameters) {
		// Writes a parameters handle through the reference. That handle is the one the bw tonemap
		// takes and the one gsmd_color_tonemap_parameters_close receives.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_tonemap_bw_parameters_open(imagedata, imagedatasize, width, height, databarheight, parameters);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_bw_tonemap(Pointer imagedata,int imagedatasize,int width,int height,int databarheight,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize,Pointer parameters) {
		// The output buffer comes back through outimagedata and outimagedatasize. The reusedata
		// and order flags are passed on without being checked here.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_bw_tonemap(imagedata, imagedatasize, width, height, databarheight, order, reusedata, outimagedata, outimagedatasize, parameters);			
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_bw_lookup(Pointer imagedata,int imagedatasize,int width,int height,Pointer lut,Pointer alphalut,int databarheight,Pointer dblut,Pointer dbalphalut,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) {
		// The lut, alphalut, dblut and dbalphalut pointers are forwarded as raw pointers. Their
		// size is never checked on this side.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_bw_lookup(imagedata, imagedatasize, width, height, lut, alphalut, databarheight, dblut, dbalphalut, order, reusedata, outimagedata, outimagedatasize);			
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_ycbcr422_to_rgb(Pointer imagedata,int imagedatasize,int width,int height,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) {
		// Converts with no tonemap and no lookup. It takes no databarheight.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_ycbcr422_to_rgb(imagedata, imagedatasize, width, height, order, reusedata, outimagedata, outimagedatasize);	
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_tonemap_rgb_parameters_open(Pointer imagedata,int imagedatasize,int width,int height,int databarheight,PointerByReference parameters) {
		// The rgb counterpart of gsmd_color_tonemap_bw_parameters_open. It returns a parameters
		// handle for the rgb tonemap calls.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_tonemap_rgb_parameters_open(imagedata, imagedatasize, width, height, databarheight, parameters);	
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_ycbcr422_to_rgb_tonemap(Pointer imagedata,int imagedatasize,int width,int height,int databarheight,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize,Pointer parameters) {
		// Does the conversion and the tonemap in one native call, using the handle from
		// gsmd_color_tonemap_rgb_parameters_open.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_ycbcr422_to_rgb_tonemap(imagedata, imagedatasize, width, height, databarheight, order, reusedata, outimagedata, outimagedatasize, parameters);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_ycbcr422_to_rgb_lookup(Pointer imagedata,int imagedatasize,int width,int height,Pointer redlut,Pointer greenlut,Pointer bluelut,Pointer alphalut,int databarheight,Pointer dbredlut,Pointer dbgreenlut,Pointer dbbluelut,Pointer dbalphalut,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) {
		// Takes separate red, green, blue and alpha tables, plus a second set with the db prefix,
		// and forwards all of them as pointers.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_ycbcr422_to_rgb_lookup(imagedata, imagedatasize, width, height, redlut, greenlut, bluelut, alphalut, databarheight, dbredlut, dbgreenlut, dbbluelut, dbalphalut, order, reusedata, outimagedata, outimagedatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_rgb_plane_to_pixel(Pointer imagedata,int imagedatasize,int width,int height,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) {
		// Takes no order or databarheight argument. Only reusedata controls how the output buffer
		// is handled.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_rgb_plane_to_pixel(imagedata, imagedatasize, width, height, reusedata, outimagedata, outimagedatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_rgb_tonemap(Pointer imagedata,int imagedatasize,int width,int height,int databarheight,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize,Pointer parameters) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_rgb_tonemap(imagedata, imagedatasize, width, height, databarheight, order, reusedata, outimagedata, outimagedatasize, parameters);
		}	
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_rgb_lookup(Pointer imagedata,int imagedatasize,int width,int height,Pointer redlut,Pointer greenlut,Pointer bluelut,Pointer alphalut,int databarheight,Pointer dbredlut,Pointer dbgreenlut,Pointer dbbluelut,Pointer dbalphalut,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_rgb_lookup(imagedata, imagedatasize, width, height, redlut, greenlut, bluelut, alphalut, databarheight, dbredlut, dbgreenlut, dbbluelut, dbalphalut, order, reusedata, outimagedata, outimagedatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jpg_open(Pointer imagedata,int imagedatasize,int width,int height,int quality,PointerByReference jpgdata,IntByReference jpgdatasize) {
		// The encoded result comes back in jpgdata and jpgdatasize. gsmd_jpg_close takes that same
		// pair.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jpg_open(imagedata, imagedatasize, width, height, quality, jpgdata, jpgdatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_get_444_channel_count(int imagedatasize,int width,int height,int isInt16) {
		// Returns its result directly instead of through a reference. A -1 from this method
		// therefore cannot be told apart from a -1 the library itself returns.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_get_444_channel_count(imagedatasize, width, height, isInt16);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_rgb_to_hsl(Pointer imagedata,int imagedatasize,int width,int height,int isInt16,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) {
		// The isInt16 flag is forwarded unchanged. The same flag goes to gsmd_color_image_close
		// when the buffer is released.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_rgb_to_hsl(imagedata, imagedatasize, width, height, isInt16, reusedata, outimagedata, outimagedatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_hsl_to_rgb(Pointer imagedata,int imagedatasize,int width,int height,int isInt16,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_hsl_to_rgb(imagedata, imagedatasize, width, height, isInt16, reusedata, outimagedata, outimagedatasize);	
		}
	}
	
	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_hsl_lookup(Pointer imagedata,int imagedatasize,int width,int height,Pointer huelut,Pointer saturationlut,Pointer luminositylut,Pointer alphalut,int databarheight,Pointer dbhuelut,Pointer dbsaturationlut,Pointer dbluminositylut,Pointer dbalphalut) {
		// Has no order, reusedata or output-buffer arguments, unlike the rgb lookup calls. Any
		// result has to come back through imagedata.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_hsl_lookup(imagedata, imagedatasize, width, height, huelut, saturationlut, luminositylut, alphalut, databarheight, dbhuelut, dbsaturationlut, dbluminositylut, dbalphalut);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_hsl_open_lookuptables_normalize(Pointer huehisto,Pointer saturationhisto,Pointer luminosityhisto,Pointer alphahisto,int histosize,PointerByReference huelut,PointerByReference saturationlut,PointerByReference luminositylut,PointerByReference alphalut,IntByReference lutsize) {
		// Builds the hue, saturation, luminosity and alpha tables from the four histograms of size
		// histosize. The new tables and lutsize are written through the references.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_hsl_open_lookuptables_normalize(huehisto, saturationhisto, luminosityhisto, alphahisto, histosize, huelut, saturationlut, luminositylut, alphalut, lutsize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_hsl_close_lookuptables(Pointer huelut,Pointer saturationlut,Pointer luminositylut,Pointer alphalut,int lutsize) {
		// Takes the four table pointers and lutsize, in the same order that the open calls write
		// them.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_hsl_close_lookuptables(huelut, saturationlut, luminositylut, alphalut, lutsize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_hsl_open_histograms(Pointer imagedata,int imagedatasize,int width,int height,int databarheight,PointerByReference huehisto,PointerByReference saturationhisto,PointerByReference luminosityhisto,PointerByReference alphahisto,IntByReference histosize) {
		// Writes four histogram pointers and one shared histosize through the references.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_hsl_open_histograms(imagedata, imagedatasize, width, height, databarheight, huehisto, saturationhisto, luminosityhisto, alphahisto, histosize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_hsl_histogram_discard(Pointer histo,int histosize,double lopct,double hipct) {
		// Works on one histogram at a time. lopct and hipct are forwarded as doubles with no range
		// check here.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_hsl_histogram_discard(histo, histosize, lopct, hipct);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_hsl_close_histograms(Pointer huehisto,Pointer saturationhisto,Pointer luminosityhisto,Pointer alphahisto,int histosize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_hsl_close_histograms(huehisto, saturationhisto, luminosityhisto, alphahisto, histosize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_hsl_open_lookuptables(PointerByReference huelut,PointerByReference saturationlut,PointerByReference luminositylut,PointerByReference alphalut,IntByReference lutsize) {
		// Opens tables without any histogram input, unlike
		// gsmd_color_hsl_open_lookuptables_normalize.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_hsl_open_lookuptables(huelut, saturationlut, luminositylut, alphalut, lutsize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_keylist_open(PointerByReference keylist) {
		// The keylist handle written here is the one the add, remove, get_count and smart_decrypt
		// calls take.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_keylist_open(keylist);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jpg_close(Pointer jpgdata,int jpgdatasize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jpg_close(jpgdata, jpgdatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_keylist_close(Pointer keylist) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_keylist_close(keylist);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_keylist_add(Pointer keylist,String keysetfilename) {
		// keysetfilename is passed as a Java String, and JNA marshals it to a native string for
		// the call.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_keylist_add(keylist, keysetfilename);
		}
	}

	// Возвращается код ошибки медиа библиотеки.
	public int gsmd_crypto_pem_to_p15(String keysetfilename, String outfilename, String signname, String password) {
		// All four arguments are Strings, including the password. Like every other method, it
		// returns -1 without calling through when no library is set.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_pem_to_p15(keysetfilename, outfilename, signname, password);
		}
	}
	
	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_keylist_get_count(Pointer keylist,IntByReference count) {
		// The count is written only on a real call. After a -1 the reference keeps whatever it
		// held before.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_keylist_get_count(keylist, count);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_keylist_remove(Pointer keylist,int keysetindex) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_keylist_remove(keylist, keysetindex);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_open_lookuptables(int shiftlevel,int negative,PointerByReference redlut,PointerByReference greenlut,PointerByReference bluelut,PointerByReference alphalut,IntByReference lutsize) {
		// shiftlevel and negative are forwarded unchanged. The rgb and alpha tables and lutsize
		// come back through the references.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_open_lookuptables(shiftlevel, negative, redlut, greenlut, bluelut, alphalut, lutsize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_io_file_open(String filename,PointerByReference filedata,IntByReference filedatasize) {
		// Reads the named file and returns its data and size through the references.
		// gsmd_io_file_close takes that same pair.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_io_file_open(filename, filedata, filedatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_get_encryption(Pointer filedata,int filedatasize,IntByReference encryption) {
		// Writes the encryption value for the given file data through the reference.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_get_encryption(filedata, filedatasize, encryption);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_smart_decrypt(Pointer keylist, IntByReference keysethandle,String password,Pointer filedata,int filedatasize,IntByReference decryptedfiledatasize,PointerByReference fingerprintname,PointerByReference fingerprint) {
		// Decrypts using one keylist. keysethandle is passed by reference, so the library can both
		// read and update it.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_smart_decrypt(keylist, keysethandle, password, filedata, filedatasize, decryptedfiledatasize, fingerprintname, fingerprint);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_xml_close(Pointer xmldata,int xmldatasize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_xml_close(xmldata, xmldatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_io_file_recognize(Pointer filedata,int filedatasize,IntByReference filetype) {
		// Writes filetype for the data through the reference. This method does not choose a
		// decoder.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_io_file_recognize(filedata, filedatasize, filetype);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_cge_open(Pointer filedata,int filedatasize,PointerByReference cge) {
		// The cge handle written here is the one the count, filename, file_open_ext and close
		// calls take.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_cge_open(filedata, filedatasize, cge);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_cge_get_file_count(Pointer cge,IntByReference count) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_cge_get_file_count(cge, count);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_cge_get_filename(Pointer cge,int fileindex,PointerByReference filename) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_cge_get_filename(cge, fileindex, filename);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_cge_file_open_ext(Pointer cge,int fileindex,PointerByReference filename,PointerByReference filedata,IntByReference filedatasize,IntByReference encryption) {
		// Gives back a name, data, size and encryption value for one entry at fileindex.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_cge_file_open_ext(cge, fileindex, filename, filedata, filedatasize, encryption);
		}

	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_open(Pointer filedata,int filedatasize,PointerByReference jp2) {
		// The jp2 handle written here is the one every gsmd_jp2_* query and decode above takes, up
		// to gsmd_jp2_close.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_open(filedata, filedatasize, jp2);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_get_frame_count(Pointer jp2,IntByReference count) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_get_frame_count(jp2, count);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_is_video_databar_on_top(Pointer jp2,IntByReference ontop) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_is_video_databar_on_top(jp2, ontop);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_get_page_count(Pointer jp2,IntByReference count) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_get_page_count(jp2, count);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_get_image_count(Pointer jp2,int pageindex,IntByReference count) {
		// Counts images within one page. pageindex is forwarded without a bounds check.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_get_image_count(jp2, pageindex, count);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_is_page_databar_on_top(Pointer jp2,int pageindex,IntByReference ontop) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_is_page_databar_on_top(jp2, pageindex, ontop);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_get_xml_count(Pointer jp2,int pageindex,IntByReference count) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_get_xml_count(jp2, pageindex, count);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_jp2_xml_open(Pointer jp2,int pageindex,int xmlindex,PointerByReference xmldata,IntByReference xmldatasize) {
		// The XML buffer and its size come back through the references. gsmd_jp2_xml_close takes
		// that pair.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_jp2_xml_open(jp2, pageindex, xmlindex, xmldata, xmldatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_io_file_save(String filename,Pointer filedata,int filedatasize) {
		// Writes filedatasize bytes from filedata to filename through the native call.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_io_file_save(filename, filedata, filedatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_cge_close(Pointer cge) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_cge_close(cge);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_color_close_lookuptables(Pointer redlut,Pointer greenlut,Pointer bluelut,Pointer alphalut,int lutsize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_color_close_lookuptables(redlut, greenlut, bluelut, alphalut, lutsize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_dci_open(Pointer filedata,int filedatasize,PointerByReference dci) {
		// The dci handle written here is the one the gsmd_dci_* calls take, up to gsmd_dci_close.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_dci_open(filedata, filedatasize, dci);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_dci_xml_open(Pointer dci,PointerByReference xmldata,IntByReference xmldatasize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_dci_xml_open(dci, xmldata, xmldatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_dci_xml_close(Pointer xmldata,int xmldatasize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_dci_xml_close(xmldata, xmldatasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_dci_get_image_dimensions(Pointer dci,int discardlevel,IntByReference width,IntByReference height,IntByReference palette) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_dci_get_image_dimensions(dci, discardlevel, width, height, palette);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_dci_get_image_dimensions_area(Pointer dci,int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,	IntByReference width,IntByReference height,IntByReference palette) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_dci_get_image_dimensions_area(dci, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, width, height, palette);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_dci_image_open(Pointer dci,int discardlevel,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize,IntByReference width,IntByReference height,IntByReference palette,IntByReference threads) {
		// Holds the shared lock for the whole decode. The rowgaps array is passed straight through
		// to the native call.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_dci_image_open(dci, discardlevel, rowgaps, reusedata, imagedata, imagedatasize, width, height, palette, threads);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_dci_image_open_area(Pointer dci,int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize,IntByReference width,IntByReference height,IntByReference palette,IntByReference threads) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_dci_image_open_area(dci, discardlevel, aoileft, aoitop, aoiwidth, aoiheight, rowgaps, reusedata, imagedata, imagedatasize, width, height, palette, threads);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_dci_image_close(Pointer data,int datasize) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_dci_image_close(data, datasize);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_dci_close(Pointer dci) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_dci_close(dci);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_dci_is_databar_on_top(Pointer dci,IntByReference ontop) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_dci_is_databar_on_top(dci, ontop);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_keychain_open(PointerByReference keychain) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_keychain_open(keychain);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_keychain_close(Pointer keychain) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_keychain_close(keychain);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_smart_decrypt_all(Pointer keylist,Pointer keychain,String password,Pointer filedata,int filedatasize,IntByReference decryptedfiledatasize,PointerByReference fingerprintname,PointerByReference fingerprint) {
		// Takes a keychain in addition to the keylist, in contrast to gsmd_crypto_smart_decrypt,
		// which takes a keysethandle.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_smart_decrypt_all(keylist, keychain, password, filedata, filedatasize, decryptedfiledatasize, fingerprintname, fingerprint);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_rsacipher_open(PointerByReference cipher) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_rsacipher_open(cipher);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_rsacipher_close(Pointer cipher) {
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_rsacipher_close(cipher);
		}
	}

	// Returns media library error code (-1 if no library is set)
	public int gsmd_crypto_keychain_setrsacipher(Pointer keychain,Pointer cipher,int makeowner) {
		// makeowner is forwarded as an int flag. Whether the keychain then takes over the cipher
		// is decided by the library, not here.
		synchronized (this) {
			if (gMediaLib == null)
				return -1;

			return gMediaLib.gsmd_crypto_keychain_setrsacipher(keychain, cipher, makeowner);
		}
	}

}
