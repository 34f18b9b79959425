/*
 * Swing file chooser filter that accepts directories and files ending in .xml, compared in lower
 * case so .XML matches too.
 */
package nl.dalletia.haarlemtools.offlineviewer.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class DialogXMLFilesFilter extends FileFilter {
    @Override
    public boolean accept(File file) {
        String loname = file.getName().toLowerCase();
        return (loname.endsWith(".xml") || file.isDirectory());
    }

    @Override
    public String getDescription() {
        return "XML document (\"*.xml\")";
    }
}
