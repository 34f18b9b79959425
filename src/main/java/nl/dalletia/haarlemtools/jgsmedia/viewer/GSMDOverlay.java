package nl.dalletia.haarlemtools.jgsmedia.viewer;

import java.awt.Graphics;

/**
 * Represents an object used when painting an overlay onto an object.
 */
public interface GSMDOverlay {

	/**
	 * Draws an overlay to the specified Graphics area with the specified
	 * boundaries. The boundaries can be used for optimisation. The images are
	 * assumed to be viewed in scaled down mode.
	 * 
	 * @param graphic
	 *            The Graphics area to paint onto.
	 * @param x
	 *            The x-component of the top-left point where the overlay should
	 *            be put.
	 * @param y
	 *            The y-component of the top-left point where the overlay should
	 *            be put.
	 * @param wantedScaleDown
	 *            The scaledown that is requested by renderer.
	 * @param gotScaleDown
	 *            The scaledown that was achieved after processing.
	 * @param width
	 *            Width of overlay;
	 * @param height
	 *            Height of overlay;
	 */
	public void paintOverlay(Graphics graphic, int x, int y, boolean scaledDown, double scaleFactor, double zoomFactor, int wantedScaleDown, int gotScaleDown, int width, int height, int shift);

	/**
	 * Draws an overlay to the specified Graphics area with the specified
	 * boundaries. The boundaries can be used for optimisation.
	 * 
	 * @param graphic
	 *            The Graphics area to paint onto.
	 * @param x
	 *            The x-component of the top-left point where the overlay should
	 *            be put.
	 * @param y
	 *            The y-component of the top-left point where the overlay should
	 *            be put.
	 * @param wantedScaleDown
	 *            The scale down that is requested by renderer.
	 * @param gotScaleDown
	 *            The scale down that was achieved after processing.
	 * @param width
	 *            Width of overlay;
	 * @param height
	 *            Height of overlay;
	 * @param fieldWidth
	 *            Width of the complete video or image.
	 * @param fieldHeight
	 *            Height of the complete video or image.
	 */
	public void paintOverlay(Graphics graphic, int x, int y, boolean scaledDown, double scaleFactor, double zoomFactor, int wantedScaleDown, int gotScaleDown, int width, int height, int shift, int fieldWidth, int fieldHeight);
}
