package nl.dalletia.haarlemtools.jgsmedia.viewer;

/**
 * Listener for events on a thumbnails list.
 * 
 */
public interface GSMDThumbnailsListener {

	/**
	 * The user clicked on a still thumbnail
	 * 
	 * @param index
	 *            Frame Index
	 */
	public void thumbnailsStillClicked(int index);

	/**
	 * The user clicked on a video thumbnail
	 * 
	 * @param index
	 *            First Frame Index
	 */
	public void thumbnailsVideoClicked(int index);

	/**
	 * The user clicked on a XML thumbnail
	 * 
	 * @param index
	 *            Frame Index
	 */
	public void thumbnailsXMLClicked(int index);

	/**
	 * The user clicked on a custom thumbnail
	 * 
	 * @param index
	 *            Frame Index
	 */
	public void thumbnailsCustomClicked(int index);

	/**
	 * The main data (videos/stills) indexes were updated.
	 * 
	 * @param stills
	 *            The stills indexes.
	 * @param videos
	 *            The videos first indexes.
	 * @param xml
	 *            The optional XML indexes.
	 * @param custom
	 *            The optional custom indexes.
	 */
	public void thumbnailsUpdate(int[] stills, int[] videos, int[] xml, int[] custom);

	/**
	 * The main data (videos/stills) indexes of the visible thumbnails were
	 * updated.
	 * 
	 * @param stills
	 *            The visible stills indexes.
	 * @param videos
	 *            The visible videos first indexes.
	 * @param xml
	 *            The visible optional XML indexes.
	 * @param custom
	 *            The visible optional custom indexes.
	 */
	public void thumbnailsVisible(int[] stills, int[] videos, int[] xml, int[] custom);

	/**
	 * Indicates that the list is scrolled to the beginning.
	 */
	public void thumbnailsScrollAtStart();

	/**
	 * Indicates that the list is scrolled to the end.
	 */
	public void thumbnailsScrollAtEnd();

}
