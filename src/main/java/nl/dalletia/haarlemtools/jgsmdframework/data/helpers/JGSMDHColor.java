/*
 * Converts colours to greyscale and rescales 0 to 255 channel values into the 0 to 1 float range,
 * for separate ints or a java.awt.Color.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.helpers;

import java.awt.Color;

public class JGSMDHColor {
	
	public static int[] RGB255ToGrey(final int r, final int g, final int b) {
		// The weights 0.21, 0.72 and 0.07 sum to 1, so in-range input gives a grey from 0 to 255.
		// Pure red 255,0,0 gives round(53.55) = 54.
		final int lum = (int)Math.round(0.21 * r + 0.72 * g + 0.07 * b);
		
		return(new int[] {lum, lum, lum});
	}
	
	public static Color ColorToGrey(final Color value) {
		final int lum = (int)Math.round(0.21 * value.getRed() + 0.72 * value.getGreen() + 0.07 * value.getBlue());
		
		return(new Color(lum, lum, lum));
	}
	
	public static float[] RGB255ToRGB1(final int r, final int g, final int b) {
		// Each channel is multiplied by 1/255, so 255 maps to 1.0 and 128 to about 0.502.
		return(new float[] {(1f / 255f) * r, (1f / 255f) * g, (1f / 255f) * b});
	}
	
	public static float[] colorToRGB1(final Color value) {
		return(new float[] {(1f / 255f) * value.getRed(), (1f / 255f) * value.getGreen(), (1f / 255f) * value.getBlue()});
	}

	public static float[] RGB255ToRGB1Grey(final int r, final int g, final int b) {
		final int[] grgb = RGB255ToGrey(r, g, b);
		
		return(new float[] {(1f / 255f) * grgb[0], (1f / 255f) * grgb[1], (1f / 255f) * grgb[2]});
	}
	
	public static float[] colorToRGB1Grey(final Color value) {
		final Color gcolor = ColorToGrey(value);
		
		return(new float[] {(1f / 255f) * gcolor.getRed(), (1f / 255f) * gcolor.getGreen(), (1f / 255f) * gcolor.getBlue()});
	}
	
}
