package nl.dalletia.haarlemtools.plugins.overlays.anpr.common;

import java.awt.Rectangle;

/**
 * Represents an ANPR number plate with a location and confidence score
 * 
 */
public class OVANPRPlate {

	/** Coordinates of the plate location */
	private final Rectangle gArea;
	/** Confidence score of the plate detection */
	private final double gConfidence;

	/**
	 * Creates an ANPR number plate
	 * 
	 * @param area Location of the plate
	 * @param conf confidence score of the plate detection
	 */
	public OVANPRPlate(Rectangle area, double conf) {
		// The rectangle is stored as given; callers that change it afterwards also change what
		// this plate reports.
		gArea = area;
		gConfidence = conf;
	}

	/**
	 * Gets the confidence score of the plate
	 * 
	 * @return Plate confidence value
	 */
	public double getConfidence() {
		// Holds the raw value read for the plate; the overlay treats 1000 as the top of the range
		// when colouring.
		return gConfidence;
	}

	/**
	 * Gets the area of the plate
	 * 
	 * @return Location of the plate
	 */
	public Rectangle getArea() {
		return gArea;
	}

}
