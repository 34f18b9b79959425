package nl.dalletia.haarlemtools.jgsmedia.core;

import com.sun.jna.Pointer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/****
 * 
 * This is the GSMDVideoFrame Class which is returned when requesting a video frame at a given
 * position. It stores the JPEG frame, and can render it.
 * 
 *
 */
public class GSMDVideoFrame {
	/**
	 * Immutable holder; the pointer is stored as given and this class never releases it.
	 */
	private final int gIndex, gPosition;
	private final Pointer gJPEGData;
	private final int gJPEGDataSize;
	private final int gWidth, gHeight;
	
	/**
	 * 
	 * The constructor for the GSMDVideoFrame object, takes in the frame index, JPEG data,
	 * frame width, frame height, and frame position by milliseconds
	 * 
	 * @param index The frame's index.
	 * @param JPEGData The frame's JPEG data.
	 * @param JPEGDataSize The frame's JPEG data size.
	 * @param width The frame's decoded width.
	 * @param height The frame's decoded height.
	 * @param position The frame's position (in millisecond).
	 */
	public GSMDVideoFrame(int index, Pointer JPEGData, int JPEGDataSize, int width, int height, int position) {		
		gIndex = index;
		gPosition = position;
		gWidth = width;
		gHeight = height;
		gJPEGData = JPEGData;
		gJPEGDataSize = JPEGDataSize;
	}
	
	/**
	 * 
	 * This function returns the current frame index.
	 * 
	 * @return The frame index.
	 */
	public int getIndex() { return gIndex; }
	
	/**
	 * 
	 * This function returns the current frame position (as milliseconds).
	 * 
	 * @return The frame position.
	 */
	public int getPosition() { return gPosition; }
	
	/**
	 * 
	 * This function returns the current frame's decoded width.
	 * 
	 * @return The decoded width.
	 */
	public int getWidth() { return gWidth; }
	
	/**
	 * 
	 * This function returns the current frame's decoded height.
	 * 
	 * @return The decoded height.
	 */
	public int getHeight() { return gHeight; }
	
	/**
	 * 
	 * This function returns the current frame's JPEG data.
	 * 
	 * @return The JPEG data.
	 */
	public Pointer getJPEGData() { return gJPEGData; }
	
	/**
	 * 
	 * This function returns the current frame's JPEG data size.
	 * 
	 * @return The JPEG data size.
	 */
	public int getJPEGDataSize() { return gJPEGDataSize; }
	
	
	/**
	 * 
	 * This function uses the GSMDVideoFrame's JPEG data to decode a BufferedImage
	 * with the decoded frame content. If the data cannot be read, null is returned.
	 * 
	 * @return The decoded frame {@link BufferedImage}.
	 */
	public BufferedImage getRenderedFrame() {
		// Copies the native bytes each call, so every call decodes afresh and returns a new image.
		ByteArrayInputStream JPEGStream;
		
		try {
			JPEGStream = new ByteArrayInputStream(gJPEGData.getByteArray(0, gJPEGDataSize));
		} catch(Exception ex) { JPEGStream = null; }

		BufferedImage result;
		try {
			result = ImageIO.read(JPEGStream);
		} catch (IOException ex) {
			result = null;
		}
		
		return result;
	}
}
