package nl.dalletia.haarlemtools.jgsmedia.core;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

/****
 * 
 * This is the GSMDRendererObject Class which is used to create objects or sub-objects
 * for the GSMDPlayerRenderer class.
 * 
 *
 */
public class GSMDRendererObject {
	/**
	 * Null means no scaling: every scale() call returns its input size unchanged.
	 */
	private final Dimension gReferenceSize;
	
	/****
	 * 
	 * This function constructs a GSMDRendererObject object without a reference size.
	 * 
	 * 
	 */
	public GSMDRendererObject() {
		gReferenceSize = null;
	}
	
	/****
	 * 
	 * This function constructs a GSMDRendererObject object with a given reference size.
	 * 
	 * @param refSize The reference size.
	 * @see Dimension
	 */
	public GSMDRendererObject(Dimension refSize) {
		gReferenceSize = refSize;
	}
	
	/**
	 * Uses the smaller axis ratio so scaled content keeps its aspect and fits both ways; e.g.
	 * reference 800x600 and size 1600x900 give min(2.0, 1.5) = 1.5.
	 */
	private double getScaleFactor(Dimension size) {
		if(gReferenceSize == null) {
			return 1.0;
		} else {
			double xf = (double) size.width / (double) gReferenceSize.width;
			double yf = (double) size.height / (double) gReferenceSize.height;
			return Math.min(xf, yf);
		}
	}
	
	
	/****
	 * 
	 * This function scales a given value of an integer to match the current
	 * renderer size in relation to the reference size.
	 * 
	 * @param value The integer value to scale.
	 * @param size The current renderer size.
	 * @return The integer value scaled to match the current  renderer size in relation to the reference size.
	 */
	protected int scale(int value, Dimension size) {
		// Rounds to nearest; with factor 1.5 a value of 5 becomes 8.
		return (int) Math.round((double) value * getScaleFactor(size));
	}
	
	/****
	 * 
	 * This function scales a given value of a Point to match the current
	 * renderer size in relation to the reference size.
	 * 
	 * @param value The Point value to scale.
	 * @param size The current renderer size.
	 * @return The Point value scaled to match the current renderer size in relation to the reference size.
	 * @see Point
	 */
	protected Point scale(Point value, Dimension size) {
		return new Point((int) Math.round((double) value.x * getScaleFactor(size)),
				(int) Math.round((double) value.y * getScaleFactor(size)));
	}
	
	
	/****
	 * 
	 * This function scales a given value of a Dimension to match the current
	 * renderer size in relation to the reference size.
	 * 
	 * @param value The Dimension value to scale.
	 * @param size The current renderer size.
	 * @return The Dimension value scaled to match the current renderer size in relation to the reference size.
	 * @see Dimension
	 */
	protected Dimension scale(Dimension value, Dimension size) {
		return new Dimension((int) Math.round((double) value.width * getScaleFactor(size)),
				(int) Math.round((double) value.height * getScaleFactor(size)));
	}
	
	/****
	 * 
	 * This function scales a given value of a Font to match the current
	 * renderer size in relation to the reference size.
	 * 
	 * @param value The Font value to scale.
	 * @param size The current renderer size.
	 * @return The Font value scaled to match the current renderer size in relation to the reference size.
	 * @see Font
	 */
	protected Font scale(Font value, Dimension size) {
		// Font size is scaled as a float without rounding, so fractional point sizes are kept.
		return value.deriveFont((float) ((double) value.getSize() * getScaleFactor(size)));
	}
}
