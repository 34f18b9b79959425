package nl.dalletia.haarlemtools.jgsmedia.viewer;

/**
 * Listens for certain events that take place inside a GSMultimediaViewer
 * object.
 */
public interface GSMDViewerListener {

	/**
	 * Indicates that a still has just been set.
	 */
	public void viewerShowImage();

	/**
	 * Indicates that a video has just been set.
	 */
	public void viewerShowVideo();

	/**
	 * Indicates a video has just started to be buffered.
	 */
	public void viewerVideoBuffering();

	/**
	 * Indicates a video has just been buffered.
	 */
	public void viewerVideoBuffered();

	/**
	 * Indicates that a video has just started playing. This is not triggered by
	 * a video which loops and so never stopped.
	 */
	public void viewerVideoPlay();

	/**
	 * Indicates that a video has just been paused. This does occur when a video
	 * reached its end
	 */
	public void viewerVideoPause();

	/**
	 * Indicates that a video has just been stopped.
	 */
	public void viewerVideoStop();

	/**
	 * Indicates that a video has just changed a frame being viewed.
	 * 
	 * @param totalTime
	 *            The total running time of the video.
	 * @param playTime
	 *            The total time played of the video.
	 * @param playPercentage
	 *            The play percentage of the video.
	 */
	public void viewerVideoProgress(int totalTime, int playTime, int playPercentage);

	/**
	 * Indicates that a still has just been moved over.
	 * 
	 * @param dx
	 *            The extra x offset.
	 * @param dy
	 *            The extra y offset.
	 */
	public void viewerPan(int dx, int dy);

	/**
	 * Indicates that a still has just been zoomed.
	 * 
	 * @param index
	 *            The new zoom index.
	 */
	public void viewerZoom(int index);
}
