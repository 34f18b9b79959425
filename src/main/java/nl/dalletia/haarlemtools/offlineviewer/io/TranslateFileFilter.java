package nl.dalletia.haarlemtools.offlineviewer.io;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts names ending in .translate, ignoring case.
 */
public class TranslateFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        String loname = file.getName().toLowerCase();
        return (loname.endsWith(".translate"));
    }
}
