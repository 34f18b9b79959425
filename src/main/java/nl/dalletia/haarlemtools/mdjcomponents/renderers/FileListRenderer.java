/*
 * Wraps a File for list display, showing its name, or its canonical path when the name is empty
 * (as for a filesystem root), else "".
 */
package nl.dalletia.haarlemtools.mdjcomponents.renderers;

import java.io.File;
import java.io.IOException;

public class FileListRenderer {

	private final File gFile;

	public FileListRenderer(File file) {
		gFile = file;
	}

	public File getFile() {return gFile;}

	@Override
	public String toString() {
		if (gFile == null) return "";
		String name = gFile.getName();
		if (name.isEmpty()) {
			try {return gFile.getCanonicalPath();} catch (IOException ex) {return "";}
		}
		return name;
	}
}
