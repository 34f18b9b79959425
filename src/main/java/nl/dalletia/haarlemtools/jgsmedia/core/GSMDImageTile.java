/*
 * Holds one image tile at a fixed position, backed either by native JPEG bytes that the media
 * library owns or by an image that is already decoded. Native bytes are released through the
 * library's close call. That happens in close(), or in toBufferedImage when close() arrives while
 * a decode is reading them. The gClosed and gJPEGLocked flags are changed only under the tile's
 * lock and coordinate this hand-off.
 */
package nl.dalletia.haarlemtools.jgsmedia.core;

import com.sun.jna.Pointer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GSMDImageTile {
	/**
	 * Native JPEG bytes and their length; freeJPEG resets them to Pointer.NULL and 0.
	 */
	private Pointer gJPEGData;
	private int gJPEGDataSize;
	private BufferedImage gJPEG;
	
	private final int gJP2Index, gIndex, gDiscardLevel, gShiftLevel, gLeft, gTop, gWidth, gHeight;
	private final boolean gTonemap;
	/**
	 * gJPEGLocked is set while toBufferedImage reads the native bytes, so close() leaves the
	 * freeing to it.
	 */
	private boolean gClosed = false, gJPEGLocked = false;
	
	/**
	 * Tile backed by native JPEG bytes, which the tile later frees through the media library.
	 */
	public GSMDImageTile(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, 
			int left, int top, Pointer JPEGData, int JPEGDataSize, int width, int height) {
		gJP2Index = JP2Index;
		gIndex = index;
		gDiscardLevel = discardLevel;
		gShiftLevel = shiftLevel;
		gTonemap = tonemap;
		
		gLeft = left;
		gTop = top;
		
		gJPEGData = JPEGData;
		gJPEGDataSize = JPEGDataSize;
		gJPEG = null;
		
		gWidth = width;
		gHeight = height;
	}
	
	/**
	 * Tile backed by an already decoded image; it holds no native bytes, so isNativeJPEG reports
	 * false.
	 */
	public GSMDImageTile(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, 
			int left, int top, BufferedImage JPEG, int width, int height) {
		gJP2Index = JP2Index;
		gIndex = index;
		gDiscardLevel = discardLevel;
		gShiftLevel = shiftLevel;
		gTonemap = tonemap;
		
		gLeft = left;
		gTop = top;
		
		gJPEGData = null;
		gJPEGDataSize = 0;
		
		gJPEG = JPEG;
		
		gWidth = width;
		gHeight = height;
	}
		
	/**
	 * Writes the native bytes to the first free name in the working directory: tile.jpg, then
	 * tile.1.jpg, tile.2.jpg and so on.
	 */
	private void saveJPEG(GSMDLibrary mediaLib) {
		Pointer ptr = gJPEGData;
		int ptrSize = gJPEGDataSize;
		File file = new File("./tile.jpg");
		int num = 1;
		
		while(file.exists()) {
			file = new File("./tile." + String.valueOf(num) + ".jpg");
			++num;
		}
		
		String filename;
		try {
			filename = file.getCanonicalPath();
		} catch (IOException ex) {
			filename = file.getAbsolutePath();
		}
		
		mediaLib.gsmd_io_file_save(filename, ptr, ptrSize);
	}
	
	/**
	 * Fields are cleared before the native close, so the getters report no data afterward.
	 */
	private void freeJPEG(GSMDLibrary mediaLib) {
		Pointer ptr = gJPEGData;
		int ptrSize = gJPEGDataSize;
		gJPEGData = Pointer.NULL;
		gJPEGDataSize = 0;
		gJPEG = null;
		//Free JPEG Data
		mediaLib.gsmd_jpg_close(ptr, ptrSize);
	}
	
	/**
	 * Repeated calls do nothing; during a decode this only marks the tile closed.
	 */
	public synchronized void close(GSMDLibrary mediaLib) {
		if(!gClosed) {
			gClosed = true;
			
			if(!gJPEGLocked) {
				freeJPEG(mediaLib);
			}
		}
	}
	
	public int getJP2Index() { return gJP2Index; }
	
	public int getIndex() { return gIndex; }
	public int getDiscardLevel() { return gDiscardLevel; }
	public int getShiftLevel() { return gShiftLevel; }
	public boolean isTonemapped() { return gTonemap; }
	
	public int getLeft() { return gLeft; }
	public int getTop() { return gTop; }
	
	/**
	 * Both return empty values once the tile is closed or when it holds a decoded image instead of
	 * native bytes.
	 */
	public Pointer getJPEGData() { return (!gClosed && isNativeJPEG() ? gJPEGData : Pointer.NULL); }
	public int getJPEGDataSize() { return (!gClosed && isNativeJPEG() ? gJPEGDataSize : 0); }
	
	public BufferedImage getJPEG() { return gJPEG; }
	
	public boolean isNativeJPEG() { return (gJPEG == null); }
	public int getWidth() { return gWidth; }
	public int getHeight() { return gHeight; }
	
	public BufferedImage toBufferedImage(GSMDLibrary mediaLib) {
		boolean isnative;
		synchronized(this) {
			gJPEGLocked = true;
			
			// The flag is set before this check, so a concurrent close() cannot free the bytes
			// between the check and the read below.
			isnative = !gClosed && ((gJPEGDataSize > 0 && gJPEGData != Pointer.NULL) || gJPEG != null);
		}
		
		if(isnative) {
			if(gJPEG != null) {
				return gJPEG;
			}
		} else {
			// No image data available: return a white tile of the tile size
			BufferedImage img = new BufferedImage(gWidth, gHeight, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = img.createGraphics();
			
			g2d.setColor(Color.white);
			g2d.fillRect(0, 0, gWidth, gHeight);
			
			synchronized(this) {
				if(gClosed && gJPEGDataSize > 0) {
					freeJPEG(mediaLib);
				}
				
				gJPEGLocked = false;
			}
			return img;
		}
		
		ByteArrayInputStream JPEGStream;
		
		try {
			// Copies the native bytes into a Java array, so decoding no longer touches the native
			// buffer.
			JPEGStream = new ByteArrayInputStream(gJPEGData.getByteArray(0, gJPEGDataSize));
		} catch(Exception ex) { JPEGStream = null; }
		
		BufferedImage result;
		try {
			result = ImageIO.read(JPEGStream);
		} catch (IOException ex) {
			result = null;
		}
		
		// If close() came during the read, the deferred free happens here before the flag is
		// released.
		synchronized(this) {
			if(gClosed && gJPEGDataSize > 0) {
				freeJPEG(mediaLib);
			}
			
			gJPEGLocked = false;
		}
		
		return result;
	}
}
