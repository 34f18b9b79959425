package nl.dalletia.haarlemtools.jgsmdframework.gui.helpers;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;

/**
 * The Class JGSMDHGraphics.
 */
public class JGSMDHGraphics
{
	/**
	 * String width.
	 *
	 * @param value the value
	 * @param g the g
	 * @return the int
	 */
	public static int stringWidth( String value, Graphics g )
	{
		// The cast assumes every Graphics passed in is a Graphics2D; any other subclass throws
		// ClassCastException.
		Graphics2D g2d = (Graphics2D)g;
		FontMetrics fm = g2d.getFontMetrics( );

		return fm.stringWidth( value );
	}

	/**
	 * Crop string.
	 *
	 * @param value the value
	 * @param g the g
	 * @param width the width
	 * @return the string
	 */
	public static String cropString( String value, Graphics g, int width )
	{
		Graphics2D g2d = (Graphics2D)g;
		FontMetrics fm = g2d.getFontMetrics( );

		int sw = fm.stringWidth( value );

		String walker = value;
		String result = value;

		// Drops one character per pass until the text plus the "..." suffix fits, or no text is
		// left; a value already within width is returned unchanged.
		while ( sw > width && !walker.isEmpty() )
		{
			// JGSMDHString.left with -1 is used here to shorten walker by one character each
			// iteration.
			walker = JGSMDHString.left( walker, -1 );
			result = walker + "...";

			sw = fm.stringWidth( result );
		}

		return result;		
	}
}
