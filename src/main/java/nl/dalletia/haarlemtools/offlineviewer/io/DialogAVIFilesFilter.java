/*
 * Swing file chooser filter that lists directories, so the user can navigate, and files whose
 * lowercase name ends in .avi.
 */
package nl.dalletia.haarlemtools.offlineviewer.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class DialogAVIFilesFilter extends FileFilter {
    @Override
    public boolean accept(File file) {
        String loname = file.getName().toLowerCase();

        return (loname.endsWith(".avi") || file.isDirectory());
    }

    @Override
    public String getDescription() {
        return "AVI video (\"*.avi\")";
    }
}
