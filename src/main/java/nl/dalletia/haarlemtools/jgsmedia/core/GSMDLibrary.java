/*
 * Wraps a GSMediaLibInterface so that every native call passes through one lock and one null check
 * on a single Java object. A caller first hands in the library with setLibrary, then calls the
 * gsmd_* wrappers. Each wrapper takes this instance's monitor, forwards its arguments unchanged
 * and in order, and returns the library's integer status. Other results come back through the JNA
 * ByReference holders and int arrays the caller supplies, which the wrappers neither read nor
 * change. Only gsmd_io_analyze also turns a thrown java.lang.Error into the status -10.
 */
package nl.dalletia.haarlemtools.jgsmedia.core;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.DoubleByReference;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

/**
 * The only state is the library reference, so several instances may wrap the same
 * GSMediaLibInterface. The lock is per instance, so two instances that share one library do not
 * serialize calls against each other.
 */
public class GSMDLibrary 
{
	// The library to work with.
	private GSMediaLibInterface gMediaLib = null;
	
	// Set the library to work with.
	public void setLibrary(GSMediaLibInterface value)
	{
		// This assignment is not inside the instance lock, so it does not wait for a wrapper that
		// is already running a native call.
		gMediaLib = value;
	}

	// Get the selected library
	public GSMediaLibInterface getLibrary()
	{
		// Returns the reference as stored, which is null until setLibrary has been given a
		// library. Calling the interface through this reference skips the instance lock that the
		// wrappers take.
		return gMediaLib;
	}

	// Wrappers, serialized on this instance. Each returns -1 when no library is set.
	public int gsmd_jp2_close (Pointer jp2) 
	{
		// The monitor is held for the whole native call. While one thread is inside any wrapper,
		// every other thread calling any wrapper on this instance waits, so a long image decode
		// also holds up a simple close call.
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_close(jp2);
		}
	}
	
	public int gsmd_io_file_close(Pointer filedata, int filedatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_io_file_close(filedata, filedatasize);
		}
	}
	

	/**
	 * The four trailing holders are passed by address for the library to write. On the -1 and -10
	 * paths they keep whatever the caller put in them.
	 */
	public int gsmd_io_analyze(Pointer filedata, int filedatasize,PointerByReference resultdata,IntByReference resultdatasize,IntByReference resultdataencryption,IntByReference resultdatatype) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			// Only this wrapper guards its call. Any java.lang.Error, such as the
			// UnsatisfiedLinkError JNA raises when it cannot bind a function, becomes a return
			// value instead of unwinding the calling thread. RuntimeExceptions are not caught and
			// still propagate.
			try
			{
				return gMediaLib.gsmd_io_analyze(filedata,filedatasize,resultdata,resultdatasize,resultdataencryption,resultdatatype);
			}catch(java.lang.Error error)
			{
				// This value differs from the -1 that the no-library check returns.
				return -10;
			}
		}
	}

	/**
	 * Takes a plain Pointer and int where gsmd_io_analyze takes holders named resultdata and
	 * resultdatasize. getValue() on those holders yields values of exactly these types.
	 */
	public int gsmd_io_analysis_close(Pointer resultdata, int resultdatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_io_analysis_close(resultdata,resultdatasize);
		}
	}
	

	/**
	 * Passes absoluteindex through with no range check and supplies pageindex, index and isframe
	 * as holders for the library. Any range handling is left to the library.
	 */
	public int gsmd_jp2_get_indices (Pointer jp2,int absoluteindex, IntByReference pageindex,IntByReference index,IntByReference isframe) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_get_indices(jp2,absoluteindex,pageindex,index,isframe);
		}
	}

	/**
	 * The 13 arguments are forwarded in order. Each ByReference is handed to native code as the
	 * address of its own storage, and a null holder is passed as a NULL pointer. This applies to
	 * the DoubleByReference pair scalex and scaley and to the iprop PointerByReference as well.
	 */
	public int gsmd_jp2_get_image_dimensions (Pointer jp2,int pageindex, int index,int discardlevel,IntByReference left,IntByReference top,IntByReference width,IntByReference height,IntByReference palette,IntByReference alpha,DoubleByReference scalex,DoubleByReference scaley,PointerByReference iprop) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_get_image_dimensions(jp2,pageindex,index,discardlevel,left,top,width,height,palette,alpha,scalex,scaley,iprop);
		}
	}
	

	/**
	 * This frame form has no pageindex. In place of left, top, alpha, scalex, scaley and iprop it
	 * carries a duration holder.
	 */
	public int gsmd_jp2_get_frame_dimensions (Pointer jp2,int index,int discardlevel,IntByReference width,IntByReference height,IntByReference palette,IntByReference duration) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_get_frame_dimensions(jp2,index,discardlevel,width,height,palette,duration);
		}
	}
	

	/**
	 * Same as gsmd_jp2_get_image_dimensions with aoileft, aoitop, aoiwidth and aoiheight inserted
	 * after discardlevel. All four are int, so a swapped pair still compiles, and only the order
	 * in this call decides which value the library sees.
	 */
	public int gsmd_jp2_get_image_dimensions_area (Pointer jp2,int pageindex, int index,int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,IntByReference left,IntByReference top,IntByReference width,IntByReference height,IntByReference palette,IntByReference alpha,DoubleByReference scalex,DoubleByReference scaley,PointerByReference iprop) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_get_image_dimensions_area(jp2,pageindex,index,discardlevel,aoileft,aoitop,aoiwidth,aoiheight,left,top,width,height,palette,alpha,scalex,scaley,iprop);
		}
	}

	/**
	 * The frame counterpart of the area call: the four aoi ints follow discardlevel, and width,
	 * height, palette and duration come back through holders.
	 */
	public int gsmd_jp2_get_frame_dimensions_area (Pointer jp2,int index,int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,IntByReference width,IntByReference height,IntByReference palette,IntByReference duration) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_get_frame_dimensions_area(jp2,index,discardlevel,aoileft,aoitop,aoiwidth,aoiheight,width,height,palette,duration);
		}
	}
	

	/**
	 * Both values are forwarded as given. The caller's own Pointer variable is not cleared and
	 * still holds the same address afterwards.
	 */
	public int gsmd_jp2_object_close(Pointer imagedata,int imagedatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_object_close(imagedata,imagedatasize);
		}
	}

	/**
	 * isInt16 is an int, not a boolean, so any value the caller passes reaches the library
	 * unchanged.
	 */
	public int gsmd_color_image_close (Pointer imagedata,int imagedatasize,int isInt16) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_image_close(imagedata,imagedatasize,isInt16);
		}
	}

	/**
	 * JNA hands the rowgaps int[] to native code as a pointer to its elements, and a null array as
	 * NULL. reusedata is forwarded without any interpretation on the Java side. With the aoi
	 * rectangle added, 22 arguments go through in order.
	 */
	public int gsmd_jp2_image_open_area (Pointer jp2, int pageindex,int index,int discardlevel,int aoileft, int aoitop,int aoiwidth,int aoiheight,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize,IntByReference left,IntByReference top,IntByReference width,IntByReference height,IntByReference palette,IntByReference alpha,DoubleByReference scalex,DoubleByReference scaley,PointerByReference iprop,IntByReference threads) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_image_open_area(jp2,pageindex,index,discardlevel,aoileft,aoitop,aoiwidth,aoiheight,rowgaps,reusedata,imagedata,imagedatasize,left,top,width,height,palette,alpha,scalex,scaley,iprop,threads);
		}
	}

	/**
	 * Mirrors gsmd_jp2_image_open_area without pageindex, left, top, alpha, scalex, scaley and
	 * iprop, and with duration added. 16 arguments are forwarded in order.
	 */
	public int gsmd_jp2_frame_open_area (Pointer jp2, int index,int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize,IntByReference width,IntByReference height,IntByReference palette,IntByReference duration,IntByReference threads) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_frame_open_area(jp2,index,discardlevel,aoileft,aoitop,aoiwidth,aoiheight,rowgaps,reusedata,imagedata,imagedatasize,width,height,palette,duration,threads);
		}
	}
	
	/**
	 * Takes the plain Pointer value that matches the parameters PointerByReference of both tonemap
	 * parameter openers, the bw one and the rgb one.
	 */
	public int gsmd_color_tonemap_parameters_close (Pointer parameters) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_tonemap_parameters_close(parameters);
		}
	}

	/**
	 * The whole-image form of gsmd_jp2_image_open_area, without the four aoi ints, forwarding 18
	 * arguments.
	 */
	public int gsmd_jp2_image_open (Pointer jp2, int pageindex,int index,int discardlevel,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize,IntByReference left,IntByReference top,IntByReference width,IntByReference height,IntByReference palette,IntByReference alpha,DoubleByReference scalex,DoubleByReference scaley,PointerByReference iprop,IntByReference threads) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_image_open(jp2,pageindex,index,discardlevel,rowgaps,reusedata,imagedata,imagedatasize,left,top,width,height,palette,alpha,scalex,scaley,iprop,threads);
		}
	}

	/**
	 * The whole-frame form of gsmd_jp2_frame_open_area, forwarding 12 arguments.
	 */
	public int gsmd_jp2_frame_open (Pointer jp2, int index,int discardlevel,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize,IntByReference width,IntByReference height,IntByReference palette,IntByReference duration,IntByReference threads) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_frame_open(jp2,index,discardlevel,rowgaps,reusedata,imagedata,imagedatasize,width,height,palette,duration,threads);
		}
	}
	

	/**
	 * width, height and databarheight are separate ints. Nothing here checks them against
	 * imagedatasize.
	 */
	public int gsmd_color_tonemap_bw_parameters_open (Pointer imagedata,int imagedatasize,int width,int height,int databarheight,PointerByReference parameters) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_tonemap_bw_parameters_open(imagedata,imagedatasize,width,height,databarheight,parameters);
		}
	}
	

	/**
	 * Takes parameters as a plain Pointer, the type that getValue() returns from the holder of
	 * gsmd_color_tonemap_bw_parameters_open. Output goes to the outimagedata and outimagedatasize
	 * holders, which are separate from the input imagedata.
	 */
	public int gsmd_color_bw_tonemap (Pointer imagedata,int imagedatasize, int width,int height,int databarheight,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize,Pointer parameters) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_bw_tonemap(imagedata,imagedatasize,width,height,databarheight,order,reusedata,outimagedata,outimagedatasize,parameters);
		}
	}

	/**
	 * Four table Pointers are passed in this order: lut and alphalut, then databarheight, then
	 * dblut and dbalphalut. All share the type Pointer, so the compiler cannot catch a swapped
	 * pair.
	 */
	public int gsmd_color_bw_lookup (Pointer imagedata,int imagedatasize, int width,int height,Pointer lut, Pointer alphalut,int databarheight,Pointer dblut, Pointer dbalphalut,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_bw_lookup(imagedata,imagedatasize, width,height,lut,alphalut,databarheight,dblut,dbalphalut,order,reusedata,outimagedata,outimagedatasize);
		}
	}

	/**
	 * Takes no tonemap parameters and no lookup tables, only the image, its sizes, order and
	 * reusedata.
	 */
	public int gsmd_color_ycbcr422_to_rgb (Pointer imagedata,int imagedatasize, int width,int height,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_ycbcr422_to_rgb(imagedata,imagedatasize, width,height,order,reusedata,outimagedata,outimagedatasize);
		}
	}
	

	/**
	 * Same argument shape as gsmd_color_tonemap_bw_parameters_open. The parameters holder it fills
	 * in is what the rgb and ycbcr422 tonemap wrappers take by value.
	 */
	public int gsmd_color_tonemap_rgb_parameters_open (Pointer imagedata,int imagedatasize,int width,int height,int databarheight,PointerByReference parameters) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_tonemap_rgb_parameters_open(imagedata,imagedatasize,width,height,databarheight,parameters);
		}
	}
	

	/**
	 * Combines the ycbcr422 conversion arguments with a databarheight and a plain parameters
	 * Pointer, forwarding 10 arguments.
	 */
	public int gsmd_color_ycbcr422_to_rgb_tonemap (Pointer imagedata,int imagedatasize, int width,int height,int databarheight,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize,Pointer parameters) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_ycbcr422_to_rgb_tonemap(imagedata,imagedatasize, width,height,databarheight,order,reusedata,outimagedata,outimagedatasize,parameters);
		}
	}

	/**
	 * Eight table Pointers go in a fixed order: red, green, blue and alpha, then databarheight,
	 * then the db tables in the same colour order. With the image and output arguments that makes
	 * 17 arguments.
	 */
	public int gsmd_color_ycbcr422_to_rgb_lookup (Pointer imagedata,int imagedatasize, int width,int height,Pointer redlut, Pointer greenlut, Pointer bluelut, Pointer alphalut,int databarheight,Pointer dbredlut, Pointer dbgreenlut, Pointer dbbluelut, Pointer dbalphalut,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_ycbcr422_to_rgb_lookup(imagedata,imagedatasize, width,height,redlut,greenlut,bluelut,alphalut,databarheight,dbredlut,dbgreenlut,dbbluelut,dbalphalut,order,reusedata,outimagedata,outimagedatasize);
		}
	}
	

	/**
	 * Identical in shape to gsmd_color_ycbcr422_to_rgb_tonemap, so only the method chosen tells
	 * the library which input layout to expect.
	 */
	public int gsmd_color_rgb_tonemap (Pointer imagedata,int imagedatasize, int width,int height,int databarheight,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize,Pointer parameters) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_rgb_tonemap(imagedata,imagedatasize, width,height,databarheight,order,reusedata,outimagedata,outimagedatasize,parameters);
		}
	}

	/**
	 * Same 17-argument layout as gsmd_color_ycbcr422_to_rgb_lookup.
	 */
	public int gsmd_color_rgb_lookup (Pointer imagedata,int imagedatasize, int width,int height,Pointer redlut, Pointer greenlut, Pointer bluelut, Pointer alphalut,int databarheight,Pointer dbredlut, Pointer dbgreenlut, Pointer dbbluelut, Pointer dbalphalut,int order,int reusedata,PointerByReference outimagedata,IntByReference outimagedatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_rgb_lookup(imagedata,imagedatasize, width,height,redlut,greenlut,bluelut,alphalut,databarheight,dbredlut,dbgreenlut,dbbluelut,dbalphalut,order,reusedata,outimagedata,outimagedatasize);
		}
	}

	/**
	 * quality is forwarded with no range check. The encoded result comes back through jpgdata and
	 * jpgdatasize, whose getValue() types match what gsmd_jpg_close takes.
	 */
	public int gsmd_jpg_open (Pointer imagedata,int imagedatasize, int width,int height,int quality,PointerByReference jpgdata,IntByReference jpgdatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jpg_open(imagedata,imagedatasize, width,height,quality,jpgdata,jpgdatasize);
		}
	}

	/**
	 * Has no ByReference argument, so whatever it computes comes back as the int result itself.
	 * All four arguments are plain ints and no image pointer is passed.
	 */
	public int gsmd_color_get_444_channel_count (int imagedatasize,int width,int height, int isInt16) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_get_444_channel_count(imagedatasize,width,height,isInt16);
		}
	}
	

	/**
	 * The reverse of gsmd_color_hsl_to_rgb, with an identical argument list.
	 */
	public int gsmd_color_rgb_to_hsl (Pointer imagedata,int imagedatasize, int width,int height, int isInt16, int reusedata,PointerByReference outimagedata, IntByReference outimagedatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_rgb_to_hsl(imagedata,imagedatasize, width,height,isInt16,reusedata,outimagedata,outimagedatasize);
		}
	}

	/**
	 * Shares the argument order of gsmd_color_rgb_to_hsl, including isInt16 before reusedata.
	 */
	public int gsmd_color_hsl_to_rgb (Pointer imagedata,int imagedatasize, int width,int height, int isInt16, int reusedata,PointerByReference outimagedata, IntByReference outimagedatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_hsl_to_rgb(imagedata,imagedatasize, width,height,isInt16,reusedata,outimagedata,outimagedatasize);
		}
	}
	

	/**
	 * Unlike the rgb and bw lookup wrappers, it takes no order, no reusedata and no output
	 * holders. No separate output buffer is passed to the library.
	 */
	public int gsmd_color_hsl_lookup(Pointer imagedata,int imagedatasize,int width,int height,Pointer huelut,Pointer saturationlut,Pointer luminositylut,Pointer alphalut,int databarheight,Pointer dbhuelut,Pointer dbsaturationlut,Pointer dbluminositylut,Pointer dbalphalut) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_hsl_lookup(imagedata,imagedatasize,width,height,huelut,saturationlut,luminositylut,alphalut,databarheight,dbhuelut,dbsaturationlut,dbluminositylut,dbalphalut);
		}
	}
	

	/**
	 * Four histogram Pointers share one histosize. Four table holders and a single lutsize holder
	 * are passed alongside them.
	 */
	public int gsmd_color_hsl_open_lookuptables_normalize(Pointer huehisto,Pointer saturationhisto,Pointer luminosityhisto,Pointer alphahisto,int histosize,PointerByReference huelut,PointerByReference saturationlut,PointerByReference luminositylut,PointerByReference alphalut,IntByReference lutsize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_hsl_open_lookuptables_normalize(huehisto,saturationhisto,luminosityhisto,alphahisto,histosize,huelut,saturationlut,luminositylut,alphalut,lutsize);
		}
	}
	

	/**
	 * One lutsize is given for all four tables, matching the single lutsize holder that both hsl
	 * table openers fill in.
	 */
	public int gsmd_color_hsl_close_lookuptables (Pointer huelut,Pointer saturationlut,Pointer luminositylut,Pointer alphalut,int lutsize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_hsl_close_lookuptables(huelut,saturationlut,luminositylut,alphalut,lutsize);
		}
	}

	/**
	 * Four histogram holders share one histosize holder, matching the single histosize that
	 * gsmd_color_hsl_close_histograms and the normalize opener take.
	 */
	public int gsmd_color_hsl_open_histograms (Pointer imagedata,int imagedatasize, int width,int height, int databarheight, PointerByReference huehisto, PointerByReference saturationhisto, PointerByReference luminosityhisto, PointerByReference alphahisto,IntByReference histosize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_hsl_open_histograms(imagedata,imagedatasize, width,height,databarheight,huehisto,saturationhisto,luminosityhisto,alphahisto,histosize);
		}
	}
	
	/**
	 * Works on one histogram Pointer at a time. lopct and hipct are doubles forwarded with no
	 * check on their range or their order.
	 */
	public int gsmd_color_hsl_histogram_discard(Pointer histo,int histosize,double lopct,double hipct) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_hsl_histogram_discard(histo,histosize,lopct,hipct);
		}
	}
	
	/**
	 * The four histograms are given with one shared histosize, in the same hue, saturation,
	 * luminosity, alpha order as the opener.
	 */
	public int gsmd_color_hsl_close_histograms (Pointer huehisto,Pointer saturationhisto,Pointer luminosityhisto,Pointer alphahisto,int histosize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_hsl_close_histograms(huehisto,saturationhisto,luminosityhisto,alphahisto,histosize);
		}
	}

	/**
	 * Needs no image or histogram input; only the four table holders and lutsize are passed.
	 */
	public int gsmd_color_hsl_open_lookuptables(PointerByReference huelut,PointerByReference saturationlut,PointerByReference luminositylut,PointerByReference alphalut,IntByReference lutsize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_hsl_open_lookuptables(huelut,saturationlut,luminositylut,alphalut,lutsize);
		}
	}

	/**
	 * The keylist holder is passed by address, and getValue() afterwards gives the Pointer that
	 * the other keylist wrappers take.
	 */
	public int gsmd_crypto_keylist_open (PointerByReference keylist) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_crypto_keylist_open(keylist);
		}
	}

	public int gsmd_jpg_close (Pointer jpgdata,int jpgdatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jpg_close(jpgdata,jpgdatasize);
		}
	}
	

	/**
	 * Takes the keylist by value. The caller's Pointer is left unchanged after the call.
	 */
	public int gsmd_crypto_keylist_close (Pointer keylist) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_crypto_keylist_close(keylist);
		}
	}
	

	/**
	 * JNA converts keysetfilename to a native C string for the duration of the call, and a null
	 * String is passed as NULL.
	 */
	public int gsmd_crypto_keylist_add (Pointer keylist,String keysetfilename) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_crypto_keylist_add(keylist,keysetfilename);
		}
	}

	/**
	 * All four arguments are Strings, so this call needs no handle from any other wrapper.
	 */
	public int gsmd_crypto_pem_to_p15 (String keysetfilename,String outfilename,String signname,String password) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_crypto_pem_to_p15(keysetfilename,outfilename,signname,password);
		}
	}
	
	/**
	 * count is a holder passed by address, and it is left untouched when the no-library result is
	 * returned.
	 */
	public int gsmd_crypto_keylist_get_count(Pointer keylist,IntByReference count) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;		
			return gMediaLib.gsmd_crypto_keylist_get_count(keylist,count);
		}
	}
	
	/**
	 * keysetindex is forwarded without any check against gsmd_crypto_keylist_get_count.
	 */
	public int gsmd_crypto_keylist_remove(Pointer keylist,int keysetindex) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;		
			return gMediaLib.gsmd_crypto_keylist_remove(keylist,keysetindex);
		}
	}

	/**
	 * shiftlevel and negative are plain ints. The four table holders and lutsize have the same
	 * types that gsmd_color_close_lookuptables takes after getValue().
	 */
	public int gsmd_color_open_lookuptables (int shiftlevel,int negative, PointerByReference redlut, PointerByReference greenlut, PointerByReference bluelut, PointerByReference alphalut,IntByReference lutsize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_open_lookuptables(shiftlevel,negative,redlut,greenlut,bluelut,alphalut,lutsize);
		}
	}

	/**
	 * filename is converted by JNA to a native string. filedata and filedatasize are holders whose
	 * values match the parameters of gsmd_io_file_close and of the other filedata wrappers.
	 */
	public int gsmd_io_file_open(String filename,PointerByReference filedata,IntByReference filedatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_io_file_open(filename,filedata,filedatasize);
		}
	}
	
	/**
	 * Reads from filedata and filedatasize and writes encryption through its holder. No keylist or
	 * keychain is involved.
	 */
	public int gsmd_crypto_get_encryption(Pointer filedata,int filedatasize,IntByReference encryption) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;	
			return gMediaLib.gsmd_crypto_get_encryption(filedata,filedatasize,encryption);
		}
	}
	
	
	/**
	 * There is no output-buffer holder, only decryptedfiledatasize, fingerprintname and
	 * fingerprint. filedata is therefore the only data Pointer passed. keysethandle is an
	 * IntByReference passed by address.
	 */
	public int gsmd_crypto_smart_decrypt(Pointer keylist,IntByReference keysethandle,String password,Pointer filedata,int filedatasize,IntByReference decryptedfiledatasize,PointerByReference fingerprintname,PointerByReference fingerprint) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;		
			return gMediaLib.gsmd_crypto_smart_decrypt(keylist,keysethandle,password,filedata,filedatasize,decryptedfiledatasize,fingerprintname,fingerprint);
		}
	}
	
	public int gsmd_jp2_xml_close (Pointer xmldata,int xmldatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_xml_close(xmldata,xmldatasize);
		}
	}
	
	/**
	 * filetype is an IntByReference that the library fills in, and nothing else is returned
	 * besides the status.
	 */
	public int gsmd_io_file_recognize (Pointer filedata,int filedatasize,IntByReference filetype) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_io_file_recognize(filedata,filedatasize,filetype);
		}
	}
	
	/**
	 * Builds a cge handle from an in-memory filedata buffer; getValue() on the cge holder gives
	 * the Pointer that the other cge wrappers take.
	 */
	public int gsmd_cge_open(Pointer filedata,int filedatasize,PointerByReference cge) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_cge_open(filedata,filedatasize,cge);
		}
	}
	
	public int gsmd_cge_get_file_count(Pointer cge,IntByReference count) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_cge_get_file_count(cge,count);
		}
	}
	
	/**
	 * fileindex is forwarded without any check against gsmd_cge_get_file_count. The name comes
	 * back as a raw Pointer, not a Java String.
	 */
	public int gsmd_cge_get_filename(Pointer cge,int fileindex,PointerByReference filename) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_cge_get_filename(cge,fileindex,filename);
		}
	}
	
	/**
	 * Combines the filename lookup with data and encryption holders. filename stays a raw Pointer,
	 * as in gsmd_cge_get_filename.
	 */
	public int gsmd_cge_file_open_ext (Pointer cge, int fileindex,PointerByReference filename,PointerByReference filedata,IntByReference filedatasize,IntByReference encryption) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_cge_file_open_ext(cge,fileindex,filename,filedata,filedatasize,encryption);
		}
	}
	
	/**
	 * Opens from an in-memory buffer rather than a path; getValue() on the jp2 holder yields the
	 * Pointer taken by the other jp2 wrappers.
	 */
	public int gsmd_jp2_open(Pointer filedata,int filedatasize,PointerByReference jp2) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_open(filedata,filedatasize,jp2);
		}
	}
	
	public int gsmd_jp2_get_frame_count(Pointer jp2,IntByReference count) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_get_frame_count(jp2,count);
		}
	}
	
	/**
	 * ontop is an int holder rather than a boolean; the page-level counterpart takes a pageindex
	 * as well.
	 */
	public int gsmd_jp2_is_video_databar_on_top(Pointer jp2,IntByReference ontop) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_is_video_databar_on_top(jp2,ontop);
		}
	}
	
	public int gsmd_jp2_get_page_count(Pointer jp2,IntByReference count) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_get_page_count(jp2,count);
		}
	}
	
	/**
	 * pageindex is forwarded without any check against gsmd_jp2_get_page_count.
	 */
	public int gsmd_jp2_get_image_count(Pointer jp2,int pageindex,IntByReference count) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_get_image_count(jp2,pageindex,count);
		}
	}
	
	public int gsmd_jp2_is_page_databar_on_top(Pointer jp2,int pageindex,IntByReference ontop) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_is_page_databar_on_top(jp2,pageindex,ontop);
		}
	}
	
	public int gsmd_jp2_get_xml_count(Pointer jp2,int pageindex,IntByReference count) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_get_xml_count(jp2,pageindex,count);
		}
	}
	
	/**
	 * xmlindex is unchecked against gsmd_jp2_get_xml_count. The returned data and size match the
	 * arguments of gsmd_jp2_xml_close.
	 */
	public int gsmd_jp2_xml_open(Pointer jp2,int pageindex,int xmlindex,PointerByReference xmldata,IntByReference xmldatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_jp2_xml_open(jp2,pageindex,xmlindex,xmldata,xmldatasize);
		}
	}
	
	/**
	 * Writes from memory to the named file, with filename converted to a native string by JNA.
	 */
	public int gsmd_io_file_save (String filename, Pointer filedata,int filedatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_io_file_save(filename,filedata,filedatasize);
		}
	}
	
	public int gsmd_cge_close (Pointer cge) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_cge_close(cge);
		}
	}
	
	/**
	 * One lutsize is given for all four tables, in the same red, green, blue, alpha order as
	 * gsmd_color_open_lookuptables.
	 */
	public int gsmd_color_close_lookuptables (Pointer redlut, Pointer greenlut, Pointer bluelut, Pointer alphalut,int lutsize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_color_close_lookuptables(redlut,greenlut,bluelut,alphalut,lutsize);
		}
	}
	
	/**
	 * Opens from an in-memory buffer in the same way as gsmd_jp2_open, but yields a dci handle
	 * instead.
	 */
	public int gsmd_dci_open (Pointer filedata,int filedatasize,PointerByReference dci) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_dci_open(filedata,filedatasize,dci);
		}
	}
	
	public int gsmd_dci_xml_open(Pointer dci,PointerByReference xmldata,IntByReference xmldatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_dci_xml_open(dci,xmldata,xmldatasize);
		}
	}
	
	public int gsmd_dci_xml_close (Pointer xmldata,int xmldatasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_dci_xml_close(xmldata,xmldatasize);
		}
	}
	
	/**
	 * Has no pageindex or index argument, unlike the jp2 dimension wrappers, and reports only
	 * width, height and palette.
	 */
	public int gsmd_dci_get_image_dimensions (Pointer dci, int discardlevel,IntByReference width,IntByReference height,IntByReference palette) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_dci_get_image_dimensions(dci,discardlevel,width,height,palette);
		}
	}
	
	/**
	 * Inserts the four aoi ints after discardlevel, in the same order as the jp2 area wrappers.
	 */
	public int gsmd_dci_get_image_dimensions_area (Pointer dci, int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,IntByReference width,IntByReference height,IntByReference palette) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_dci_get_image_dimensions_area(dci,discardlevel,aoileft,aoitop,aoiwidth,aoiheight,width,height,palette);
		}
	}

	/**
	 * Has the same rowgaps and reusedata handling as the jp2 open wrappers, but no left, top,
	 * alpha, scale or iprop holders.
	 */
	public int gsmd_dci_image_open (Pointer dci,int discardlevel,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize,IntByReference width,IntByReference height,IntByReference palette,IntByReference threads) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_dci_image_open(dci,discardlevel,rowgaps,reusedata,imagedata,imagedatasize,width,height,palette,threads);
		}
	}

	/**
	 * The area form of gsmd_dci_image_open, with the aoi ints after discardlevel, forwarding 14
	 * arguments.
	 */
	public int gsmd_dci_image_open_area (Pointer dci,int discardlevel,int aoileft,int aoitop,int aoiwidth,int aoiheight,int[] rowgaps,int reusedata,PointerByReference imagedata,IntByReference imagedatasize,IntByReference width,IntByReference height,IntByReference palette,IntByReference threads) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_dci_image_open_area(dci,discardlevel,aoileft,aoitop,aoiwidth,aoiheight,rowgaps,reusedata,imagedata,imagedatasize,width,height,palette,threads);
		}
	}
	
	/**
	 * Takes the data and size by value, leaving the caller's Pointer unchanged.
	 */
	public int gsmd_dci_image_close(Pointer data,int datasize) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_dci_image_close(data,datasize);
		}
	}
	
	public int gsmd_dci_close (Pointer dci) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_dci_close(dci);
		}
	}
	
	/**
	 * Like the jp2 databar checks, it reports through an int holder.
	 */
	public int gsmd_dci_is_databar_on_top(Pointer dci,IntByReference ontop) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_dci_is_databar_on_top(dci,ontop);
		}
	}

	/**
	 * The keychain holder is passed by address; its value is what gsmd_crypto_smart_decrypt_all
	 * and gsmd_crypto_keychain_setrsacipher take.
	 */
	public int gsmd_crypto_keychain_open(PointerByReference keychain) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_crypto_keychain_open(keychain);
		}
	}
	
	public int gsmd_crypto_keychain_close(Pointer keychain) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_crypto_keychain_close(keychain);
		}
	}
	
	/**
	 * Differs from gsmd_crypto_smart_decrypt only in its second argument, a keychain Pointer where
	 * that method takes an IntByReference keysethandle. The other seven arguments match in order
	 * and type.
	 */
	public int gsmd_crypto_smart_decrypt_all(Pointer keylist,Pointer keychain,String password,Pointer filedata,int filedatasize,IntByReference decryptedfiledatasize,PointerByReference fingerprintname,PointerByReference fingerprint) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;		
			return gMediaLib.gsmd_crypto_smart_decrypt_all(keylist,keychain,password,filedata,filedatasize,decryptedfiledatasize,fingerprintname,fingerprint);
		}
	}
	
	/**
	 * Like the keychain opener, it writes a handle into its holder for
	 * gsmd_crypto_keychain_setrsacipher and gsmd_crypto_rsacipher_close to use.
	 */
	public int gsmd_crypto_rsacipher_open(PointerByReference cipher) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_crypto_rsacipher_open(cipher);
		}
	}
	
	public int gsmd_crypto_rsacipher_close(Pointer cipher) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_crypto_rsacipher_close(cipher);
		}
	}
	
	/**
	 * makeowner is an int forwarded exactly as given. The keychain and cipher are both plain
	 * Pointers, so the compiler cannot catch a swap between them.
	 */
	public int gsmd_crypto_keychain_setrsacipher(Pointer keychain,Pointer cipher,int makeowner) 
	{
		synchronized(this)
		{
			if(gMediaLib==null) return -1;
			return gMediaLib.gsmd_crypto_keychain_setrsacipher(keychain,cipher,makeowner);
		}
	}
}
