/*
 * Defines what a plugin can ask of the viewer that hosts it. Plugins can read media details such
 * as sizes, counts, frame data and fingerprints, and reach the XML reader, texts and stored
 * properties. They can register or remove viewers for images, videos and plates, report save and
 * print errors, and ask for a repaint. An implementation reaches a plugin through
 * OfflineViewerPlugin.initPlugin, and getViewer returns it.
 */
package nl.dalletia.haarlemtools.offlineviewerplugin.interfaces;

import java.awt.Dimension;
import java.io.File;

import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;

public interface OfflineViewerInterface
{
	/**
	 * Page ids run in order from PAGE_START (0x00) to PAGE_SOURCE (0x16). PAGE_NONE (-1) is the
	 * value for no page.
	 */
	final int PAGE_NONE = -0x01;
	final int PAGE_START = 0x00;
	final int PAGE_WAIT = 0x01;
	final int PAGE_PASSWORD = 0x02;
	final int PAGE_SETTINGSWARNING = 0x03;
	final int PAGE_IMAGE = 0x04;
	final int PAGE_VIDEO = 0x05;
	final int PAGE_INFO = 0x06;
	final int PAGE_XML = 0x07;
	final int PAGE_SAVEPREVIEW = 0x08;
	final int PAGE_SAVE = 0x09;
	final int PAGE_PRINTPREVIEW = 0x0A;
	final int PAGE_PRINT = 0x0B;
	final int PAGE_SETTINGS = 0x0C;
	final int PAGE_SAVESETTINGS = 0x0D;
	final int PAGE_PRINTSETTINGS = 0x0E;
	final int PAGE_INFOSETTINGS = 0x0F;
	final int PAGE_SHORTCUTS = 0x10;
	final int PAGE_ABOUT = 0x11;
	final int PAGE_RUNFAILED = 0x12;
	final int PAGE_SELECTXML = 0x13;
	final int PAGE_SELECTVIDEOFRAME = 0x14;
	final int PAGE_HISTOGRAM = 0x15;
	final int PAGE_SOURCE = 0x16;
	/**
	 * These two values lie far outside the 0x00 to 0x16 page range, so they can never equal a real
	 * page id.
	 */
	final int PAGE_CURRENT = 0x7D76;
	final int PAGE_DESIRED = 0x11A7;

	/**
	 * These are the color and position rendering methods that OfflineViewerIOPlugin stores.
	 * RENDERAS_NONE equals the literal 0 that its single-method requestRenderAs overloads write.
	 */
	final int RENDERAS_NONE = 0x00;
	final int RENDERAS_IMAGE = 0x01;
	final int RENDERAS_VIDEO = 0x02;
	final int RENDERAS_PLATE = 0x03;

	File getSelectedFile();

	Dimension getImageDimensions(int imageIndex);

	Dimension getHighResImageDimensions();

	Dimension getVideoDimensions();

	int getDatabarHeight(int imageIndex);

	int getHighResDatabarHeight();

	int getImageCount();

	int getVideoCount();

	int getFrameRate(int videoIndex);

	int[] getFrameCount();

	int[][] getFramePosition();

	boolean isFingerprintTrusted();

	String[] getFingerprints();

	String getFingerprint();

	String getFingerprintName();

	GSMDXMLReader getXMLReader();

	String getText(GSMDTextInfo text);

	String getProperty(String name, String defaultValue);

	void setProperty(String name, String value);

	/**
	 * Each add method has a matching remove method for the same kind of viewer.
	 */
	void addImageViewer(GSMDViewer viewer);

	void removeImageViewer(GSMDViewer viewer);

	void addVideoViewer(GSMDViewer viewer);

	void removeVideoViewer(GSMDViewer viewer);

	void addPlateViewer(GSMDViewer viewer);

	void removePlateViewer(GSMDViewer viewer);

	boolean isImageTonemapped();

	int getImageBrightness();

	boolean isVideoTonemapped();

	int getVideoBrightness();

	GSMDSource cloneSource();

	/**
	 * Each report method has two overloads, one taking a Throwable and one taking a numeric error
	 * code.
	 */
	void reportSaveImageError(Throwable t);

	void reportSaveImageError(int errorCode);

	void reportSaveVideoError(Throwable t);

	void reportSaveVideoError(int errorCode);

	void reportSaveXMLError(Throwable t);

	void reportSaveXMLError(int errorCode);

	void reportPrintError(Throwable t);

	void reportPrintError(int errorCode);

	void repaint();
}
