/*
 * Swing file chooser filter that accepts directories and files ending in .txt in any letter case,
 * and describes them to the user as a fingerprint list.
 */
package nl.dalletia.haarlemtools.offlineviewer.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class DialogTextFilesFilter extends FileFilter {
    @Override
    public boolean accept(File file) {
        String loname = file.getName().toLowerCase();
        return (loname.endsWith(".txt") || file.isDirectory());
    }

    @Override
    public String getDescription() {
        return "Text file containing trusted fingerprints (\"*.txt\")";
    }
}
