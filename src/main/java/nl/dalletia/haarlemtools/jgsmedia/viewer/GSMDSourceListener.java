package nl.dalletia.haarlemtools.jgsmedia.viewer;

/**
 * Represents an object that can receive updates of information from the media
 * source object in order to display information to the user.
 */
public interface GSMDSourceListener {

	/**
	 * Stage codes for the error argument of the failure callbacks; keep the values stable, since
	 * listeners compare against these numbers.
	 */
	public static final int AT_IO = 0;
	public static final int AT_REMOVESIGN = 1;
	public static final int AT_DECRYPT = 2;
	public static final int AT_CGE = 3;
	public static final int AT_JP2 = 4;
	public static final int AT_DIMENSIONS = 5;
	public static final int AT_RAW12 = 6;
	public static final int AT_XML = 7;
	public static final int AT_RAW8 = 8;
	public static final int AT_JPEG = 9;
	/**
	 * Catch-all for any failure that none of the stages above names; new stages must take a new
	 * number rather than reuse this one.
	 */
	public static final int AT_OTHER = 10;
	
	/**
	 * Indicates that the source is open.
	 * 
	 * @param sourceType
	 *            The source type as reported by the GSMediaSource object.type.
	 * @param tileCount The number of discard levels per camera
	 */
	public void sourceOpen(int sourceType, int tileCount);

	/**
	 * Indicates that the source is not to be opened.
	 * 
	 * @param error
	 *            The error message.
	 * @param sourceType
	 *            The source type attempted to open as reported by the
	 *            GSMediaSource object.
	 */
	public void sourceFailed(int sourceType, int error);

	/**
	 * Indicates that a tile render has been started.
	 */
	public void sourceTileRenderStart();

	/**
	 * Indicates that a tile is now ready for display.
	 * 
	 * @param x
	 *            The x position of the tile.
	 * @param y
	 *            The y position of the tile.
	 */
	public void sourceTileReady(int x, int y, int tileWidth, int tileHeight, boolean scaledDown, int wantedScaleDown, int gotScaleDown);

	/**
	 * Indicates that a tile rendering has failed.
	 * 
	 * @param x
	 *            The x position of the tile.
	 * @param y
	 *            The y position of the tile.
	 * @param error
	 *            The error message.
	 * @param attempt
	 *            The current number of attempts.
	 */
	public void sourceTileFailed(int x, int y, int tileWidth, int tileHeight, int attempt, int error, boolean scaledDown, int wantedScaleDown, int gotScaleDown);

	/**
	 * Indicates that hte tile rendering has been stopped.
	 */
	public void sourceTileRenderStop();

	/**
	 * Indicates that a frame render has been started.
	 */
	public void sourceFrameRenderStart();

	/**
	 * Indicates that a frame is now ready for display.
	 * 
	 * @param x
	 *            The x position of the frame.
	 * @param y
	 *            The y position of the frame.
	 */
	public void sourceFrameReady(int x, int y, int imageWidth, int imageHeight, boolean scaledDown, int wantedScaleDown, int gotScaleDown);

	/**
	 * Indicates that a frame rendering has failed.
	 * 
	 * @param x
	 *            The x position of the frame.
	 * @param y
	 *            The y position of the frame.
	 * @param error
	 *            The error message.
	 * @param attempt
	 *            The current number of attempts.
	 */
	public void sourceFrameFailed(int x, int y, int imageWidth, int imageHeight, int attempt, int error, boolean scaledDown, int wantedScaleDown, int gotScaleDown);

	/**
	 * Indicates that hte frame rendering has been stopped.
	 */
	public void sourceFrameRenderStop();

	/**
	 * Indicates the position to update the databar with.
	 * 
	 * @param frameId
	 *            The current frame id.
	 * @param totalFrames
	 *            The total number of frames.
	 */
	public void sourceDatabarPositionUpdated(int frameId, int totalFrames);

	/**
	 * Indicates that the source has been closed.
	 */
	public void sourceClose();

}
