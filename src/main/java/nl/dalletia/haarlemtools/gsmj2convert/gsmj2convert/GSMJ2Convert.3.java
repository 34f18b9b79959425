package nl.dalletia.haarlemtools.gsmj2convert.gsmj2convert;

import com.sun.jna.Native;
import java.io.File;
import java.util.List;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;

public class GSMJ2Convert {

	private static final String OS = System.getProperty("os.name", "");

	private static File createFile(String filename) {
		if ((filename == null) || filename.isEmpty()) {
			return null;
		}
		return new File(filename);
	}

	private static GSMediaLibInterface loadGSMediaLibrary(String libraryPath) {
		GSMediaLibInterface synclib = null;
		System.setProperty("jna.library.path", libraryPath);
		try {
			// On Windows the library file name carries the "lib" prefix.
			GSMediaLibInterface lib = Native.loadLibrary((OS.toLowerCase().contains("windows") ? "libGSMediaLib" : "GSMediaLib"), GSMediaLibInterface.class);
			// Calls go through a synchronized wrapper so threads never enter the native library at
			// once.
			synclib = (GSMediaLibInterface) Native.synchronizedLibrary(lib);
			System.out.println("Compatible GS Media Library found in: " + libraryPath);
		} catch (UnsatisfiedLinkError | NoClassDefFoundError ex) {
			synclib = null;
			System.out.println("No compatible GS Media Library found in: " + libraryPath);
		}
		return synclib;
	}

	private static void getSubFolders(File folder, List<File> folders) {
		// listFiles returns null for an unreadable folder, which makes the loop throw.
		File[] subFolders = folder.listFiles(File::isDirectory);
		for (File subFolder : subFolders) {
			folders.add(subFolder);
			getSubFolders(subFolder, folders);
		}
	}

	private static File[] findGSMediaFolders(File folder) {
		return folder.listFiles((dir, name) -> JGSMDHString.matchesMask(name.toLowerCase(), "gs*media*"));
	}

	private static String mergeXML(List<String> xmls, int[] indices, String fullXML) {
		// The full document is reused only when every part is selected or no selection is given; a
		// null fullXML always forces a rebuild from the parts.
		if (((indices == null) || (indices.length == xmls.size())) && (fullXML != null)) {
			return fullXML;
		} else {
			StringBuilder xml = new StringBuilder();
			String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
			String xmlStartTag = "<DALLETIA>";
			String xmlEndTag = "</DALLETIA>";
			String xmlLineBreak = "\r\n";

			// Strip the header and root tags of each part, then wrap the joined parts in one root
			for (String xmlPart : xmls) {
				if (xml.length() > 0) {
					xml.append(xmlLineBreak);
				}
				if (JGSMDHString.startsWithIgnoreCase(xmlPart, xmlHeader)) {
					// Header, CRLF, root start tag and CRLF are cut as one block: 38 + 2 + 7 + 2 =
					// 49 leading characters, so each part must use exactly that layout.
					xmlPart = JGSMDHString.right(xmlPart, -(xmlHeader.length() + 2 * xmlLineBreak.length() + xmlStartTag.length()));
				}
				if (JGSMDHString.endsWithIgnoreCase(xmlPart, xmlEndTag)) {
					// Cuts the CRLF and closing root tag, 2 + 8 = 10 trailing characters.
					xmlPart = JGSMDHString.left(xmlPart, -(xmlEndTag.length() + xmlLineBreak.length()));
				}
				xml.append(xmlPart);
			}

			xml = new StringBuilder(xmlHeader + xmlLineBreak + xmlStartTag + xmlLineBreak + xml + xmlLineBreak + xmlEndTag);

			return xml.toString();
		}
	}
}
