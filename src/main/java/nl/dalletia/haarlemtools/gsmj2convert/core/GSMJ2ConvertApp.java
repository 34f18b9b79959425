package nl.dalletia.haarlemtools.gsmj2convert.core;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;

/**
 * The converter as an application: its name and the folder it runs from.
 */
public class GSMJ2ConvertApp {
	private static final String NAME = "GSMJ2Convert";
	private File gApplicationFolder = null;
	private String gApplicationName = null;

	/**
	 * The folder of the jar (or of "dist" above it), above a classes folder (above build for
	 * build/classes), or the folder the classes stand in.
	 */
	public File getApplicationFolder() {
		if (gApplicationFolder == null) {
			// The location is the jar file, or the classes folder when the classes run unpacked.
			URL url = getClass().getProtectionDomain().getCodeSource().getLocation();
			File folder;
			try {
				File file = JGSMDHFile.fromURL(url);
				if (file.isDirectory()) {
					// a classes folder stands where the jar would: in target (or build, whose parent holds the application)
					folder = !file.getName().equalsIgnoreCase("classes") ? file : file.getParentFile().getName().equalsIgnoreCase("build") ? file.getParentFile().getParentFile() : file.getParentFile();
				} else {
					folder = file.getParentFile();
					// A jar in dist belongs to the application folder above it.
					if (folder.getName().equalsIgnoreCase("dist"))
						folder = folder.getParentFile();
				}
			} catch (IOException | URISyntaxException ex) {
				// When the location cannot be made a file, the working folder is used.
				folder = JGSMDHFile.getFullFile(new File("."));
			}
			// It is computed once per instance and kept.
			gApplicationFolder = folder;
		}
		return gApplicationFolder;
	}

	/**
	 * "GSMJ2Convert", or the name of a Settings/DALLETIA folder of the application folder that
	 * starts with it (a variant with its own settings).
	 */
	public String getApplicationName() {
		if (gApplicationName == null) {
			gApplicationName = NAME;
			// listFiles gives null when the folder is missing. The prefix match ignores case. With
			// several variants, the first that listFiles gives is taken, and that order is not
			// fixed.
			File[] variants = new File(getApplicationFolder(), "Settings/DALLETIA").listFiles((File file) -> file.isDirectory() && file.getName().toLowerCase().startsWith(NAME.toLowerCase()));
			if (variants != null && variants.length > 0)
				gApplicationName = variants[0].getName();
		}
		return gApplicationName;
	}
}
