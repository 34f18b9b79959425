/*
 * Static helpers for the viewer core, with no shared state: turning numeric status codes and
 * three-letter language codes into display text and back, replacing file extensions (with special
 * rules for .jp2, .mj2, .cge, .sdi and signed .p7s names), loading and drawing images with
 * failures returned as values instead of thrown, picking print-page JPEGs by orientation, moving a
 * file name into another folder, and forcing a Swing layout pass. The image-to-viewport mapping
 * methods pass straight through to OVHelper.
 */
package nl.dalletia.haarlemtools.offlineviewer.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVHelper;

public class OVCoreHelper {

	/**
	 * An InterruptedException is caught and dropped, so the call can return before millis have
	 * passed and the caller is not told of the interrupt.
	 */
	public static void sleepWithoutAnnoyingWarningFromNetbeans(int millis) {
		try {Thread.sleep(millis);} catch (InterruptedException ex) {/* no problem */}
	}//sleepWithoutAnnoyingWarningFromNetbeans

	/**
	 * Maps a core status code to a readable message: 0 is success, small negatives cover
	 * parameter, file, memory and credential problems, and the large negatives cover content and
	 * extra-parameter errors. Unlisted codes come back as their number, e.g. -17 gives "-17"; -26
	 * and -27 give the same text.
	 */
	public static String GSMDErrorToString(int error) {
		switch (error) {

			case  0:
				return "operation completed successfully";

			case -1:
				return "invalid 1st parameter passed to function";
			case -2:
				return "invalid 2nd parameter passed to function";
			case -3:
				return "invalid 3rd parameter passed to function";
			case -4:
				return "invalid 4th parameter passed to function";
			case -5:
				return "invalid 5th parameter passed to function";
			case -6:
				return "invalid 6th parameter passed to function";
			case -7:
				return "invalid 7th parameter passed to function";
			case -8:
				return "invalid 8th parameter passed to function";
			case -9:
				return "invalid parameter passed to function";
			case -10:
				return "file is unreadable or has been moved";
			case -11:
				return "JPEG2000 content cannot be opened, may be corrupt";
			case -12:
				return "JPEG2000 content cannot be written, may be locked";
			case -13:
				return "a problem occurred while reading data, may be corrupt or unavailable";
			case -14:
				return "a problem occurred while writing data, may be locked";
			case -15:
				return "a problem occurred while seeking through data, may be corrupt or unavailable";
			case -16:
				return "out of memory or memory unaccessible, please restart OfflineViewer";
			case -20:
				return "decryption library won't initialise, may not be compatible with this OS type/version";
			case -21:
				return "invalid credentials (key or password)";
			case -22:
				return "failed to properly close a keyset";
			case -23:
				return "file cannot be decrypted with the currently available credentials";
			case -24:
				return "file cannot be encrypted with the currently available credentials";
			case -25:
				return "a data object has unexpectedly expired";
			case -26:
				return "this file needs a(nother) key to decrypt";
			case -27:
				return "this file needs a(nother) key to decrypt";
			case -28:
				return "the digital signature does not match the file contents.";

			case -101:
				return "file is corrupt or not of a type supported by OfflineViewer";

			case -719133000:
				return "one or more images without content found";

			case -719134300:
				return "skipped an operation, already done before";
			case -719134301:
				return "file has no content";
			case -719134302:
				return "file has no XML";
			case -719134303:
				return "file contains garbage data";
			case -719134304:
				return "file contents appear corrupt";
			case -719134305:
				return "file doesn't contain an end-of-file marker";
			case -719134600:
				return "failed to properly release allocated memory space";
			case -719134601:
				return "data neccessary for this operation is missing";
			case -719134602:
				return "a problem occurred while processing JPEG content";
			case -719134603:
				return "something blew up while processing JPEG content";
			case -719134604:
				return "invalid 9th parameter passed to function";
			case -719134605:
				return "invalid 10th parameter passed to function";
			case -719134606:
				return "invalid 11th parameter passed to function";
			case -719134607:
				return "invalid 12th parameter passed to function";
			case -719134608:
				return "invalid 13th parameter passed to function";
			case -719134609:
				return "invalid 14th parameter passed to function";
			case -719134610:
				return "invalid 15th parameter passed to function";
			case -719134611:
				return "invalid 16th parameter passed to function";
			case -719134612:
				return "invalid 17th parameter passed to function";
			case -719134613:
				return "invalid 18th parameter passed to function";
			case -719134614:
				return "invalid 19th parameter passed to function";
			case -719134615:
				return "invalid 20th parameter passed to function";

			case -719134995:
				return "operation is not supported";
			case -719134996:
				return "internal error";
			case -719134997:
				return "expected more content, parts seem to be missing or corrupt";
			case -719134998:
				return "JPEG2000 codestream expected but not found";
			case -719134999:
				return "encountered invalid content";

			default:
				return String.valueOf(error);

		}//switch
	}//GSMDErrorToString

	/**
	 * Pure pass-through to OVHelper with identical arguments; any mapping rules live there.
	 */
	public static Point getPointOnImage(double x, double y, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
		return OVHelper.getPointOnImage(x, y, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
	}//getPointOnImage

	/**
	 * Same pass-through as getPointOnImage, for a left/top/right/bottom rectangle.
	 */
	public static Rectangle getRectOnImage(double left, double top, double right, double bottom, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
		return OVHelper.getRectOnImage(left, top, right, bottom, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
	}//getRectOnImage

	/**
	 * Turns a three-letter code into a display name, ignoring case. Some languages have two codes,
	 * one giving the name in that language and one the English name, e.g. deu gives Deutsch and
	 * ger gives German. Unlisted codes give "Unknown"; a null code throws NullPointerException.
	 */
	public static String lang3ToLang(String lang3) {

		if (lang3.equalsIgnoreCase("eng")) {
			return "English";
		}
		if (lang3.equalsIgnoreCase("deu")) {
			return "Deutsch";
		}
		if (lang3.equalsIgnoreCase("ger")) {
			return  "German";
		}
		if (lang3.equalsIgnoreCase("ned")) {
			return "Nederlands";
		}
		if (lang3.equalsIgnoreCase("dut")) {
			return "Dutch";
		}
		if (lang3.equalsIgnoreCase("cym")) {
			return "Cymraeg";
		}
		if (lang3.equalsIgnoreCase("wel")) {
			return "Welsh";
		}
		if (lang3.equalsIgnoreCase("fra")) {
			return "Français";
		}
		if (lang3.equalsIgnoreCase("fre")) {
			return "French";
		}
		if (lang3.equalsIgnoreCase("esp")) {
			return "Español";
		}
		if (lang3.equalsIgnoreCase("spa")) {
			return "Spanish";
		}
		if (lang3.equalsIgnoreCase("chi")) {
			return "Chinese";
		}
		if (lang3.equalsIgnoreCase("ara")) {
			return "العَرَبِيةُ";
		}

		// no known translation
		return "Unknown";

	}//lang3ToLang

	/**
	 * Reverse of lang3ToLang, also ignoring case, so each name it returns for a known code maps
	 * back to that code, e.g. Deutsch to deu and German to ger. "Arabic" is accepted as well and
	 * shares ara with the Arabic-script name. Unlisted names fall back to eng instead of failing.
	 */
	public static String langToLang3(String lang3) {

		if (lang3.equalsIgnoreCase("English")) {
			return "eng";
		}
		if (lang3.equalsIgnoreCase("Deutsch")) {
			return "deu";
		}
		if (lang3.equalsIgnoreCase("German")) {
			return  "ger";
		}
		if (lang3.equalsIgnoreCase("Nederlands")) {
			return "ned";
		}
		if (lang3.equalsIgnoreCase("Dutch")) {
			return "dut";
		}
		if (lang3.equalsIgnoreCase("Cymraeg")) {
			return "cym";
		}
		if (lang3.equalsIgnoreCase("Welsh")) {
			return "wel";
		}
		if (lang3.equalsIgnoreCase("Français")) {
			return "fra";
		}
		if (lang3.equalsIgnoreCase("French")) {
			return "fre";
		}
		if (lang3.equalsIgnoreCase("Español")) {
			return "esp";
		}
		if (lang3.equalsIgnoreCase("Spanish")) {
			return "spa";
		}
		if (lang3.equalsIgnoreCase("Chinese")) {
			return "chi";
		}
		if (lang3.equalsIgnoreCase("العَرَبِيةُ")) {
			return "ara";
		}
		if (lang3.equalsIgnoreCase("Arabic")) {
			return "ara";
		}

		// no known translation: return default (eng)
		return "eng";

	}//langToLang3

	/**
	 * Works on the absolute path, so a relative file comes back absolute; a null file gives a File
	 * named just ext, e.g. new File(".xml").
	 */
	public static File changeFileExt(File f, String ext) {
		return new File(changeFileExt(f == null ? "" : f.getAbsolutePath(), ext));
	}

	/**
	 * The path with its extension replaced by ext, by the same rules as the File form, without
	 * making the path absolute.
	 */
	public static String changeFileExt(String absPath, String ext) {
		int pos;

		// Suffix tests run on a lowercase copy, so SCAN.JP2 is handled like scan.jp2, while the
		// cut is made in the original string so its case is kept. Example: "C:/in/Scan.JP2" with
		// ".xml" gives pos = length-4 and "C:/in/Scan.xml"; ext therefore has to carry its own
		// dot.
		if (absPath.toLowerCase().endsWith(".jp2") || absPath.toLowerCase().endsWith(".mj2") || absPath.toLowerCase().endsWith(".cge") || absPath.toLowerCase().endsWith(".sdi")) {

			// known four-character extension
			pos = absPath.length()-4;

		} else if (absPath.toLowerCase().endsWith(".mj2.p7s")) {

			// signed .mj2 file
			pos = absPath.length()-8;

		} else if (JGSMDHString.matchesMask(absPath.toLowerCase(), "*.mj2*.p7s")) {

			// signed file with text between .mj2 and .p7s
			pos = JGSMDHString.lastIndexOf(absPath.toLowerCase(), ".mj2");

		} else if (JGSMDHString.matchesMask(absPath.toLowerCase(), "* mj2 (*).p7s")) {

			// signed file named "... mj2 (...).p7s"
			pos = JGSMDHString.lastIndexOf(absPath.toLowerCase(), " mj2 (");

		} else {

			// Unknown
			pos = absPath.lastIndexOf(".");

		}//if

		String absPathNoExt;
		// A negative pos means no dot was found, e.g. "/data/readme" with ".txt" gives
		// "/data/readme.txt".
		if (pos >= 0) {
			absPathNoExt = absPath.substring(0, pos);
		} else {
			absPathNoExt = absPath;
		}//if

		return absPathNoExt + ext;

	}//changeFileExt

	/**
	 * Reads an image with ImageIO and returns it, or returns (not throws) an IOException wrapping
	 * a read error or an OutOfMemoryError, so callers test the result with instanceof.
	 * ImageIO.read gives null when no reader fits the data, so null is also possible.
	 */
	public static Object openImage(File value) {
		// open file as image for reading
		try (FileInputStream istream = new FileInputStream(value)) {
			// read image
			Image result = ImageIO.read(istream);
			// done
			return result;
		} catch (IOException ex) {
			// return exception
			return new IOException(ex);
		} catch (OutOfMemoryError ex) {
			// return exception
			return new IOException(ex);
		}
	}//openImage

	/**
	 * Lists files whose lowercased name starts with ~print_portrait when orientation is
	 * PageFormat.PORTRAIT, otherwise ~print_landscape, and ends in .jpg; e.g.
	 * ~Print_Portrait_2.JPG matches for PORTRAIT. A missing folder gives an empty array, but
	 * listFiles itself returns null for a non-directory or on an I/O error.
	 */
	public static File[] getJPEGsFromPageFolder(File folder, final int orientation) {
		if (folder.exists()) {return folder.listFiles(new FileFilter() {public boolean accept(File file) {String loname = file.getName().toLowerCase(); String orientationStr = (orientation == PageFormat.PORTRAIT ? "_portrait" : "_landscape"); return loname.startsWith("~print"+orientationStr) && loname.endsWith(".jpg");}});}
		return new File[0];
	}//getJPEGsFromPageFolder

	/**
	 * Applies the same name rule as getJPEGsFromPageFolder to an in-memory list, appending matches
	 * to dest in src order without clearing dest first.
	 */
	public static void filterPrintJPEGs(ArrayList<File> dest, ArrayList<File> src, int orientation) {
		for (File file : src) {String loname = file.getName().toLowerCase(); String orientationStr = (orientation == PageFormat.PORTRAIT ? "_portrait" : "_landscape"); if (loname.startsWith("~print"+orientationStr) && loname.endsWith(".jpg")) {dest.add(file);}}
	}//filterPrintJPEGs

	/**
	 * Draws the decoded BufferedImage scaled to fill bounds exactly, ignoring aspect ratio.
	 * Returns null after drawing; otherwise openImage's result (an IOException, or null) is passed
	 * back.
	 */
	public static Object renderImage(Graphics2D g2d, File file, Rectangle bounds) {
		Object result = openImage(file);
		if (result instanceof BufferedImage) {BufferedImage image = (BufferedImage)result;result = null;g2d.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, null);}
		return result;
	}//renderImage

	public static File getFileInFolder(File file, File folder) {
		// no file given: return the folder itself
		if (file == null) {return folder;}
		// select desired file in different folder
		try {
			// Example: file /in/a.jp2 and folder /out give /out/a.jp2; the canonical form resolves
			// links and ".." where possible, and the absolute path is the fallback when that
			// fails.
			return new File(folder.getCanonicalPath() + "/" + file.getName());
		} catch (IOException ex) {
			return new File(folder.getAbsolutePath() + "/" + file.getName());
		}
	}//getFileInFolder

	/**
	 * Each fallback is reached only through NoSuchMethodError, so where revalidate exists only the
	 * first call runs; other exceptions propagate to the caller.
	 */
	public static void revalidate(Component comp) {
		// window.revalidate() hasn't always been available
		try {
			// latest method
			comp.revalidate();
		} catch (NoSuchMethodError  er) {
			// old method of enforcing revalidation
			try {
				// invalidate must come first, because validate only lays out a component that is
				// marked invalid.
				comp.invalidate();
				comp.validate();
			} catch (NoSuchMethodError err) {
				// go deeper (recursively) if method can't be found
				Container parent = comp.getParent();
				// Recursion stops at a component with no parent, where nothing further is
				// attempted.
				if (parent != null) {revalidate(parent);} // if
			} // try
		}//try
	}//revalidate

}//class OVCoreHelper
