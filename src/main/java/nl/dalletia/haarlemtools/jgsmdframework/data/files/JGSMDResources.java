/*
 * Locates and loads bundled resources under a base path through the class of an owner object. Each
 * URL method appends a fixed extension to the name under the base path and asks Class.getResource.
 * Each content method turns that URL into an image, text or font through JGSMDFile's static
 * helpers, which return null when the URL is null or reading fails.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.files;

import java.awt.Font;
import java.awt.Image;
import java.net.URL;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;

public class JGSMDResources extends JGSMDBaseObject  {
	
	/**
	 * Only its runtime class is used, so lookups go through that class's loader and package.
	 */
	private final Object gResourceOwner;
	
	private final String gResourcePath;
	
	public JGSMDResources(Object resourceOwner) {
		gResourceOwner = resourceOwner;
		// The leading slash makes Class.getResource resolve from the class-path root rather than
		// the owner's package.
		gResourcePath = "/common/resources/";
	}
	
	public JGSMDResources(Object resourceOwner, String resourcePath) {
		gResourceOwner = resourceOwner;
		// A path without a leading slash is resolved by getResource relative to the owner class's
		// package.
		gResourcePath = JGSMDHString.alwaysEndWith(resourcePath, "/"); 
	}

	public final URL getIconURLFromResource(String name) {
		// Example with the default path: the name "open" looks up "/common/resources/open.png".
		// getResource returns null when nothing matches, and getImageFromURL passes that null
		// through.
		return gResourceOwner.getClass().getResource(gResourcePath + name + ".png");
	}
	
	public final URL getJPEGURLFromResource(String name) {
		return gResourceOwner.getClass().getResource(gResourcePath + name + ".jpg");
	}
	
	public final URL getXSLURLFromResource(String name) {
		return gResourceOwner.getClass().getResource(gResourcePath + name + ".xsl");
	}

	public final URL getHTMLURLFromResource(String name) {
		return gResourceOwner.getClass().getResource(gResourcePath + name + ".html");
	}
	
	public final URL getHelpURLFromResource(String name) {
		return gResourceOwner.getClass().getResource(gResourcePath + name + ".help");
	}
	
	public final URL getFontURLFromResource(String name) {
		return gResourceOwner.getClass().getResource(gResourcePath + name + ".ttf");
	}
	
	public final Image getIconFromResource(String name) {
		URL url = getIconURLFromResource(name);
		return JGSMDFile.getImageFromURL(url);
	}
	
	public final Image getJPEGFromResource(String name) {
		URL url = getJPEGURLFromResource(name);
		return JGSMDFile.getImageFromURL(url);
	}
	
	/**
	 * Text resources are decoded as UTF-8 by getStringFromURL.
	 */
	public final String getXSLFromResource(String name) {
		URL url = getXSLURLFromResource(name);
		return JGSMDFile.getStringFromURL(url);
	}
	
	public final String getHTMLFromResource(String name) {
		URL url = getHTMLURLFromResource(name);
		return JGSMDFile.getStringFromURL(url);
	}

	public final String getHelpFromResource(String name) {
		URL url = getHelpURLFromResource(name);
		return JGSMDFile.getStringFromURL(url);
	}

	/**
	 * The font file must hold TrueType data; anything else yields null.
	 */
	public final Font getFontFromResource(String name) {
		URL url = getFontURLFromResource(name);
		return JGSMDFile.getFontFromURL(url);
	}
	
}
