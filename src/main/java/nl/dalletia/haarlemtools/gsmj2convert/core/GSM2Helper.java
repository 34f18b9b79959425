package nl.dalletia.haarlemtools.gsmj2convert.core;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCoreHelper;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Static helpers of the converter.
 */
public class GSM2Helper {

	/**
	 * The converter's data folder: DALLETIA/<application name> in the user's folder, where its
	 * settings are kept. The command line has no option that moves it.
	 */
	public static File getAppDataFolder(String[] args) {
		// Each call makes a new GSMJ2ConvertApp, so the application folder and the variant name
		// are looked up again every time.
		return new File(JGSMDHFile.getUserFolder(), "DALLETIA/" + new GSMJ2ConvertApp().getApplicationName());
	}

	public static String getFullPath(File value) {
		return JGSMDHFile.getFullPath(value);
	}

	public static String changeFileExt(String filename, String ext) {
		return OVCoreHelper.changeFileExt(filename, ext);
	}

	public static String getFileExt(String filename) {
		return GSMDSource.getFileExt(filename);
	}

	public static void sleepWithoutAnnoyingWarningFromNetbeans(int millis) {
		OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(millis);
	}

	/**
	 * The signed databar height of a frame, position 0 (or below) at the top, 1 at the bottom.
	 */
	public static int getDatabarHeight(Dimension dims, int pos) {
		// Only the sign of pos reaches GSMDSource, so 1 and 5 give the same height, as do 0 and
		// -3.
		return GSMDSource.getDatabarHeight(dims, pos > 0 ? 1 : -1);
	}

	/**
	 * Adds the numbers of a list such as "0,2..4" (single numbers and ranges, negative ones
	 * included) to the set; items that are no number are skipped.
	 */
	public static void integersToList(String value, TreeSet<Integer> list) {
		// A null list adds nothing. Items are split on commas only, so "0, 2" works because range
		// trims each item.
		for (String item : JGSMDHString.split(value == null ? "" : value, ",")) {
			int[] range = range(item);
			// A reversed range such as "4..2" or an item that is no number gives first > last, so
			// nothing is added.
			for (int i = range[0]; i <= range[1]; i++)
				list.add(i);
		}
	}

	/**
	 * Adds the images and frames of an exclude list such as "0:0..9, 1:3, -2..-1" to the set:
	 * x is the JP2 index in a container plus one, or 0 for any, y the image or frame index.
	 */
	public static void excludesToList(String value, TreeSet<Point> list) {
		for (String block : JGSMDHString.split(value == null ? "" : value, ",")) {
			int colon = block.indexOf(':');
			// "1:3" gives x 2, since the JP2 index is stored plus one. A prefix that is no number,
			// or "-1", gives 0, which is any JP2.
			int jp2 = colon < 0 ? 0 : JGSMDHString.toInteger(block.substring(0, colon).trim(), -1) + 1;
			int[] range = range(colon < 0 ? block : block.substring(colon + 1));
			// A prefix below -1 makes jp2 negative, so the block adds nothing.
			for (int i = range[0]; jp2 >= 0 && i <= range[1]; i++)
				list.add(new Point(jp2, i));
		}
	}

	/**
	 * "a..b" or "a" as {first, last}, or an empty range when it is no number or range.
	 */
	private static int[] range(String item) {
		String text = item.trim();
		// The search starts at index 1, so a ".." at the very start is not taken as the separator.
		// "..5" then reads as no number and gives an empty range.
		int dots = text.indexOf("..", 1);
		// Integer.MIN_VALUE marks a part that is no number, so that value itself cannot be used as
		// a bound.
		int first = JGSMDHString.toInteger(dots < 0 ? text : text.substring(0, dots).trim(), Integer.MIN_VALUE);
		int last = dots < 0 ? first : JGSMDHString.toInteger(text.substring(dots + 2).trim(), Integer.MIN_VALUE);
		// {0, -1} is an empty range, because the callers loop while first <= last.
		return first == Integer.MIN_VALUE || last == Integer.MIN_VALUE ? new int[] {0, -1} : new int[] {first, last};
	}

	/**
	 * The folder in outRoot at the place that parent has in inRoot, created when missing, or
	 * outRoot when parent does not lie in inRoot.
	 */
	public static File mirrorFolder(File parent, File inRoot, File outRoot) {
		String in = getFullPath(inRoot);
		String path = getFullPath(parent);
		// The separator check keeps a sibling such as "/a/in2" from counting as inside root
		// "/a/in". parent equal to inRoot also gives outRoot. Both '/' and the platform separator
		// are accepted.
		if (path.length() <= in.length() || !path.startsWith(in) || (path.charAt(in.length()) != '/' && path.charAt(in.length()) != File.separatorChar))
			return outRoot;
		// The +1 skips the separator: "/a/in/x/y" under root "/a/in" gives outRoot/x/y.
		File folder = new File(outRoot, path.substring(in.length() + 1));
		folder.mkdirs();
		return folder;
	}

	/**
	 * Moves each file from the folder from to the same place in the folder to; the exceptions
	 * of the files that could not be moved are returned. Files outside from keep their name in
	 * to. root is the output folder both lie in.
	 */
	public static Exception[] moveFiles(File[] files, File from, File to, File root) {
		List<Exception> result = new ArrayList<Exception>();
		for (File file : files) {
			// When the parent lies outside from, the file goes straight into to.
			File target = mirrorFolder(file.getParentFile(), from, to);
			try {
				// mirrorFolder only creates folders below outRoot. This call also creates to
				// itself when the file lies outside from.
				Files.createDirectories(target.toPath());
				// A file of the same name already at the target is replaced.
				Files.move(file.toPath(), new File(target, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				// A failed file does not stop the rest; the exceptions keep the order of files.
				result.add(ex);
			}
		}
		return result.toArray(new Exception[result.size()]);
	}

	/**
	 * Whether the last piece laid out was element text, which its closing tag then follows on
	 * the same line.
	 */
	private static boolean gAfterText = false;

	/**
	 * A piece of the converter's XML layout, taken in document order: markup (text false) starts
	 * a new line indented by two spaces a level, with its runs of white space folded, except a
	 * closing tag right after element text and the XML declaration; element text (text true) is
	 * trimmed and kept on the line of its tags, so no value changes. Blank pieces give nothing.
	 * Lines break with CRLF, the layout the converter's XML merge cuts its parts by.
	 */
	public static String alignString(String value, int indent, boolean text) {
		// In markup, runs of white space become one space. In text, only the ends are trimmed, so
		// inner spacing stays.
		String piece = text ? value.trim() : value.trim().replaceAll("\\s+", " ");
		// A closing tag right after text stays on that line, giving "<a>x</a>". Markup after a
		// blank text piece starts a new line.
		boolean inline = text || (gAfterText && piece.startsWith("</")) || piece.startsWith("<?xml");
		// This state is static and shared by every caller, so the pieces of two documents must not
		// be laid out interleaved.
		gAfterText = text && !piece.isEmpty();
		if (piece.isEmpty() || inline)
			return piece;
		// At indent 2 this gives CRLF followed by four spaces, then the piece.
		StringBuilder result = new StringBuilder("\r\n");
		for (int i = 0; i < indent; i++)
			result.append("  ");
		return result.append(piece).toString();
	}

	/**
	 * A speed in metres per second from a value in km/h (the default), mph or m/s, as its Unit
	 * says.
	 */
	private static double toSpeed(String value, String unit) {
		double speed = JGSMDHString.toDouble(value.trim(), 0.0);
		String u = unit == null ? "km/h" : unit.trim().toLowerCase();
		// 1 mph is 0.44704 m/s, and 36 km/h / 3.6 is 10 m/s. Any unit containing "mi" counts as
		// mph. Any other unit that is not m/s is read as km/h.
		return u.equals("m/s") ? speed : u.contains("mph") || u.contains("mi") ? speed * 0.44704 : speed / 3.6;
	}

	public static double elementToSpeed(Element element) {
		return toSpeed(element.getText(), element.getAttributeValue("Unit"));
	}

	public static double attributeToSpeed(Attribute attribute) {
		// An attribute carries no unit, so its value is read as km/h.
		return toSpeed(attribute.getValue(), null);
	}

	/**
	 * A delay in milliseconds from a value in ms (the default) or s, as its Unit says.
	 */
	private static double toDelay(String value, String unit) {
		double delay = JGSMDHString.toDouble(value.trim(), 0.0);
		// 2.5 with Unit "s" gives 2500 ms. Any other unit is taken as ms.
		return unit != null && unit.trim().equalsIgnoreCase("s") ? delay * 1000.0 : delay;
	}

	public static double elementToDelay(Element element) {
		return toDelay(element.getText(), element.getAttributeValue("Unit"));
	}

	public static double attributeToDelay(Attribute attribute) {
		return toDelay(attribute.getValue(), null);
	}

	/**
	 * Makes the output of a legacy stylesheet plain XML as the earlier converter wrote it: the
	 * namespaces that the stylesheet declared on the result's elements are dropped.
	 */
	public static void applyCompat(Document document) {
		// A document without a root element is left as it is.
		if (document.hasRootElement())
			dropNamespaces(document.getRootElement());
	}

	private static void dropNamespaces(Element element) {
		// The declarations are walked on a copy, so removing them does not change the list being
		// iterated.
		for (Object namespace : new ArrayList<Object>(element.getAdditionalNamespaces()))
			element.removeNamespaceDeclaration((Namespace) namespace);
		// Only extra declarations are dropped. The namespace an element or attribute itself is in
		// stays.
		for (Object child : element.getChildren())
			dropNamespaces((Element) child);
	}
}
