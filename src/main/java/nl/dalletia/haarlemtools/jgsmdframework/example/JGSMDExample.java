package nl.dalletia.haarlemtools.jgsmdframework.example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import nl.dalletia.haarlemtools.jgsmdframework.data.containers.JGSMDDataStruct;
import nl.dalletia.haarlemtools.jgsmdframework.data.files.JGSMDFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.files.JGSMDIniFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.files.JGSMDXMLFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHCommandLine;
import nl.dalletia.haarlemtools.jgsmdframework.data.items.JGSMDCommandLineParameter;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The framework as a caller uses it: an INI file read, changed, saved and read back; an XML file
 * transformed with a stylesheet; a command line parsed into a data structure.
 * Arguments: a folder holding example.ini, evidence.xml and summary.xsl (a copy of docs/example),
 * then the command line to parse, e.g. -name Sample -count 3.
 */
public class JGSMDExample {

	public static void main(String[] args) {
		// The folder is required; the command-line options after it may be left out.
		if (args.length < 1) {
			System.out.println("usage: JGSMDExample <folder> [-name <text>] [-count <number>]");
			return;
		}
		File folder = new File(args[0]);

		JGSMDIniFile ini = new JGSMDIniFile(new File(folder, "example.ini"));
		if (!ini.load()) {
			System.out.println("INI: cannot read " + ini.getFullPath() + ": " + Arrays.toString(ini.getErrors()));
			return;
		}
		// A missing key reads as 0, so the first run saves 1.
		int runs = ini.readInteger("viewer", "runs", 0);
		System.out.println("INI: language " + ini.readString("viewer", "language", "?") + ", runs " + runs);
		ini.writeInteger("viewer", "runs", runs + 1);
		// The save writes over example.ini, which exists because it was just loaded.
		ini.setOverwriteMode(JGSMDFile.OVERWRITE_ALWAYS);
		ini.save();
		// A fresh object reads the file again, so the count printed is what was written, or -1
		// when the key is missing.
		JGSMDIniFile reread = new JGSMDIniFile(new File(folder, "example.ini"));
		reread.load();
		System.out.println("INI: runs saved and read back as " + reread.readInteger("viewer", "runs", -1));

		JGSMDXMLFile xml = new JGSMDXMLFile(new File(folder, "evidence.xml"));
		// The stylesheet is set only when the XML loaded.
		if (!xml.load() || !xml.setXSLT(new File(folder, "summary.xsl"))) {
			System.out.println("XML: cannot read or transform: " + Arrays.toString(xml.getErrors()));
			return;
		}
		System.out.println("XML: transformed:");
		// The root is printed after the stylesheet has been applied.
		System.out.print(new XMLOutputter(Format.getPrettyFormat()).outputString(xml.getXMLRoot()));
		System.out.println();

		ArrayList<JGSMDCommandLineParameter> params = new ArrayList<JGSMDCommandLineParameter>();
		params.add(new JGSMDCommandLineParameter("name", '-', 1));
		params.add(new JGSMDCommandLineParameter("count", '-', 1));
		JGSMDDataStruct options = new JGSMDDataStruct();
		// The folder is left out. With only the folder given, an empty array is parsed and both
		// defaults are printed.
		JGSMDHCommandLine.parse(Arrays.copyOfRange(args, 1, args.length), params, options);
		System.out.println("Command line: name " + options.getString("name", "(none)") + ", count " + options.getInteger("count", 0));
	}
}
