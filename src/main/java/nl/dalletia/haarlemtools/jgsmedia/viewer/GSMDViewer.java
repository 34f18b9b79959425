package nl.dalletia.haarlemtools.jgsmedia.viewer;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * Represents a viewer that can show and manipulate cgetasmedia imagery data.
 * This object is used both for multimedia stream and still multimedia display.
 */
public interface GSMDViewer {

	/**
	 * Gets a property value: Additional Wait Time (ms)
	 * 
	 * @return The value.
	 */
	public int getAdditionalWait();

	/**
	 * Sets a property value: Additional Wait Time (ms)
	 * 
	 * @param value
	 *            The value.
	 */
	public void setAdditionalWait(int value);

	/**
	 * Gets the polygon.
	 * 
	 * @return The polygon.
	 */
	public HashMap<String, Point> getPolygon();

	/**
	 * Gets the current polygon list.
	 * 
	 * @return The polygon list.
	 */
	public ArrayList<HashMap<String, Point>> getPolygonList();

	/**
	 * Verifies if a view of the given size is ready for displaying.
	 * 
	 * @param width
	 *            The width of the view to verify.
	 * @param height
	 *            The height of the view to verify.
	 * @return True if the view is ready.
	 */
	public boolean verifyComplete(int width, int height);

	/**
	 * Verifies if a frame is ready for displaying.
	 * 
	 * @param frame
	 *            The frame to verify.
	 * @return True if the frame is ready.
	 */
	public boolean verifyComplete(BufferedImage frame);

	/**
	 * Paints the currently viewed frame onto an image.
	 * 
	 * @param frame
	 *            The image to paint onto.
	 * @return True if successful.
	 */
	public boolean paintToImage(BufferedImage frame);

	/**
	 * Indicates that the object should be repainted.
	 */
	public void repaint();

	/**
	 * Enables/disables prepaint.
	 * 
	 * @param value
	 *            New value for prepaint.
	 */
	public void prepaint(boolean value);

	/**
	 * Gets the source object used as the source for the view.
	 * 
	 * @return The object.
	 */
	public GSMDSource getSource();

	/**
	 * Sets the source object used as the source for the view.
	 * 
	 * @param value
	 *            The source.
	 */
	public void setSource(GSMDSource value);

	/**
	 * Returns true if if we show video.
	 * 
	 * @return The value.
	 */
	public boolean showVideo();

	/**
	 * Returns true if if we show images.
	 * 
	 * @return The value.
	 */
	public boolean showImages();

	/**
	 * Returns true if the video is playing.
	 * 
	 * @return The value.
	 */
	public boolean isPlaying();

	/**
	 * Sets the background image used when no cameras are used.
	 * 
	 * @param value
	 *            The image.
	 */
	public void setBackgroundImage(ImageIcon value);

	/**
	 * Returns the background image used when no cameras are used.
	 * 
	 * @return The image.
	 */
	public ImageIcon getBackgroundImage();

	/**
	 * Sets the image used when a camera is loading.
	 * 
	 * @param value
	 *            The image.
	 */
	public void setLoadingImage(ImageIcon value);

	/**
	 * Returns the image used when a camera is loading.
	 * 
	 * @return The image.
	 */
	public ImageIcon getLoadingImage();

	/**
	 * Sets the image used when a camera and/or discard level is not available.
	 * 
	 * @param value
	 *            The image.
	 */
	public void setErrorImage(ImageIcon value);

	/**
	 * Returns the image used when a camera and/or discard level is not
	 * available.
	 * 
	 * @return The image.
	 */
	public ImageIcon getErrorImage();

	/**
	 * Gets the continuous index / logical position from which is viewed.
	 * 
	 * @return The frame ID / logical position.
	 */
	public int getContinuousIndex();

	/**
	 * Gets the index from which the object is looking at a source.
	 * 
	 * @return The frame ID / logical position.
	 */
	public int getIndex();

	/**
	 * Gets the continuous index / real position from which is viewed. The
	 * difference between this one and getContinuousIndex is that this does not
	 * contain empty values counted as frames. A value of -1 can appear if no
	 * frames are available, this does not necessarily mean this is a more
	 * logical representation, more of a technical one, which is needed for
	 * comparison to external data.
	 * 
	 * @return The frame ID / real position.
	 */
	public int getContinuousFrameIndex();

	/**
	 * Gets the frame index from which the object is looking at a source. This
	 * does not contain empty values counted as frames. A value of -1 can appear
	 * if no frames are available, this does not necessarily mean this is a more
	 * logical representation, more of a technical one, which is needed for
	 * comparison to external data.
	 * 
	 * @return The frame ID / real position.
	 */
	public int getFrameIndex();

	/**
	 * Requests that the object looks for a still at a source. The discard level
	 * and pixel in the center are kept. Returns true on success.
	 * 
	 * @param value
	 *            The still index.
	 * @return True on success.
	 */
	public boolean setIndex(int value);

	/**
	 * Requests that the object looks for a video at a source. Returns true on
	 * success.
	 * 
	 * @param value
	 *            The video id.
	 * @return True on success.
	 */
	public boolean setVideoIndex(int value);

	/**
	 * Gets the video id which the object is viewing.
	 * 
	 * @return The video id.
	 */
	public int getVideoIndex();

	/**
	 * Sets the user-requested discard level for viewing.
	 * 
	 * @param value
	 *            The discard level.
	 */
	public boolean setZoom(int value);
	
	/**
	 * Gets the user-requested zoom level.
	 * 
	 * @return The discard level.
	 */
	public int getZoom();

	/**
	 * Sets the value used to indicate if the still fits the whole size of the
	 * viewer.
	 * 
	 * @param value
	 *            The value to set.
	 * @return True if fit property changed.
	 */
	public boolean setFit(boolean value);

	/**
	 * Gets the value used to indicate if the still fits the whole size of the
	 * viewer.
	 * 
	 * @return True if fitting.
	 */
	public boolean isFit();

	/**
	 * Sets offset multiplier.
	 * 
	 * @param value
	 *            Offset multiplier.
	 * @return True on change.
	 */
	public boolean setShift(int value);

	/**
	 * Gets offset multiplier.
	 * 
	 * @return Offset multiplier.
	 */
	public int getShift();

	/**
	 * Sets the flag that determines if the picture should be tone mapped.
	 */
	public boolean setTonemap(boolean tonemap);

	/**
	 * Gets the flag that determines if the picture is tone mapped.
	 */
	public boolean isTonemapped();

	/**
	 * Plays the currently loaded cgetasmedia.
	 * 
	 * @return True if the video actually got played.
	 */
	public boolean play();

	/**
	 * Pauses the currently playing cgetasmedia after displaying the current
	 * frame.
	 * 
	 * @return True if the video actually got paused.
	 */
	public boolean pause();

	/**
	 * Shows the next frame in the media.
	 * 
	 * @return True if the frame actually got viewed.
	 */
	public boolean stepForward();

	/**
	 * Shows the previous frame in the media.
	 * 
	 * @return True if the frame actually got viewed.
	 */
	public boolean stepBack();

	/**
	 * Goes to the specified frame in the media.
	 * 
	 * @param frame
	 *            The frame number.
	 * @return True if the frame actually got viewed.
	 */
	public boolean stepTo(int frame);

	/**
	 * Stops playing the cgetasmedia and goes back to the first frame.
	 * 
	 * @return True if the video actually got stopped.
	 */
	public boolean stop();

	/**
	 * Adds a listener to the object.
	 * 
	 * @param listener
	 *            The listener to add.
	 */
	public boolean addViewerListener(GSMDViewerListener listener);

	/**
	 * Removes a listener from the object.
	 * 
	 * @param listener
	 *            The listener to remove.
	 */
	public boolean removeViewerListener(GSMDViewerListener listener);

	/**
	 * Sets the value indicating if image should be shown.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public boolean setImageVisible(boolean value);

	/**
	 * Gets the value indicating if image should be shown.
	 * 
	 * @return True if showable.
	 */
	public boolean isImageVisible();

	/**
	 * Indicates if mouse/keyboard activities should be processed.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public boolean setMouseActive(boolean value);

	/**
	 * Indicates if mouse/keyboard activities are processed.
	 * 
	 * @return True if active.
	 */
	public boolean isMouseActive();

	/**
	 * Begins updating the video
	 */
	public void beginUpdate();

	/**
	 * Ends updating the video
	 */
	public void endUpdate();

	/**
	 * Gets the visible area size. Both x and y may be negative, signaling
	 * offset from center-center.
	 * 
	 * @return The size.
	 */
	public Rectangle getVisibleArea();

	/**
	 * Requests the flow to a give frame to be started to be buffered. Returns
	 * true on success.
	 * 
	 * @param offsetTime
	 *            The offset in the video in ms.
	 * @return True if succeeded.
	 */
	public boolean bufferVideo(int offsetTime);

	/**
	 * Sets the value to limit the zoom to scaledown.
	 * 
	 * @param value
	 *            The value to set.
	 */
	public void setZoomLimit(int value);

	/**
	 * Gets the scaledown to limit the zoom to.
	 * 
	 * @return The limited scaledown.
	 */
	public int getZoomLimit();

	/**
	 * Gets the scale down used for viewing.
	 * 
	 * @return The used scaledown.
	 */
	public int getAppliedZoom();

	/**
	 * Checks if missing and error frames should be shown separately from the
	 * databar.
	 * 
	 * @return True if shown separately.
	 */
	public boolean has201402SeparateDatabar();

	/**
	 * Sets to indicate if errors should be displayed separately from the
	 * databard.
	 * 
	 * @param value
	 *            Show state
	 */
	public void set201402SeparateDatabar(boolean value);

	/**
	 * Return true if viewer has loaded a video
	 * 
	 * @return Show state
	 */
	public boolean isVideoShowing();

	/**
	 * Return true if viewer has loaded a video which is repeating
	 * 
	 * @return Repetition state
	 */
	public boolean isVideoRepeating();

	/**
	 * Set the repetition/looping property of a video.
	 * 
	 * @param value
	 *            Repetition state
	 */
	public void setVideoRepeating(boolean value);

	/**
	 * Links a second GSMultimediaViewer to this one. All events that take place
	 * in this object will also take place in the other one. Returns true if
	 * successful.
	 * 
	 * @param viewer
	 *            The second viewer.
	 * @return True if linked.
	 */
	public boolean linkViewer(GSMDViewer viewer);

	/**
	 * Unlinks a second GSMultimediaViewer from this one. Returns true if
	 * successful.
	 * 
	 * @param viewer
	 *            The second viewer.
	 * @return True if unlinked.
	 */
	public boolean unlinkViewer(GSMDViewer viewer);

	/**
	 * Unlinks all viewers from this one.
	 */
	public void unlinkAll();

}
