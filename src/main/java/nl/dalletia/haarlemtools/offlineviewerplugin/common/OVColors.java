/*
 * Holds shared java.awt.Color constants built from 24-bit RGB hex values, so every colour is fully
 * opaque; java.awt.Color is immutable, so these shared static instances cannot be altered by any
 * user.
 */
package nl.dalletia.haarlemtools.offlineviewerplugin.common;

import java.awt.Color;

public class OVColors {
	public final static Color clDalletia = new Color(0x85bd3b);
	public final static Color clDalletiaLight = new Color(0xa4d064);
	public final static Color clDalletiaDark = new Color(0x729f31);
	public final static Color clErrorLight = new Color(0xffefef);
	public final static Color clErrorDark = new Color(0xd22c2c);
	public final static Color clGrayLight = new Color(0xfafafa);
	public final static Color clGrayDark = new Color(0xe7e7e7);
	public final static Color clGrayText = new Color(0x666666);
	public final static Color clAmbreroPink = new Color(0xff00f0);
	public final static Color clRed = new Color(0xff0000);
}
