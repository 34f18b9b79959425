/*
 * Swing file chooser filter that accepts directories and files ending in .jpg or .jpeg; the name
 * is lowercased first, so .JPG also passes.
 */
package nl.dalletia.haarlemtools.offlineviewer.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class DialogJPEGFilesFilter extends FileFilter {
    @Override
    public boolean accept(File file) {
        String loname = file.getName().toLowerCase();
        return (loname.endsWith(".jpg") || loname.endsWith(".jpeg") || file.isDirectory());
    }

    @Override
    public String getDescription() {
        return "JPEG images (\"*.jpg\", \"*.jpeg\")";
    }
}
