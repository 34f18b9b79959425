package nl.dalletia.haarlemtools.jgsmedia.viewer;

/**
 * Represents an object that can read properties from a cgetasmedia source.
 */
public interface GSMDImagePropertiesReader {

	/**
	 * Initializes the image properties reader based on a source file and
	 * prepares it for reading. Returns true if successful.
	 * 
	 * @param source
	 *            The source file for which the source views can be read.
	 * @return True if success.
	 */
	public boolean open(String source);

	/**
	 * Returns the height, in pixels, of the image databar section
	 * 
	 * @return Size
	 */
	public int getImageDatabarHeight();

	/**
	 * Returns the height, in pixels, of the video databar section
	 * 
	 * @return Size
	 */
	public int getVideoDatabarHeight();

	/**
	 * Closes the image properties reader and releases any resources.
	 */
	public void close();

}
