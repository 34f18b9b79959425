/*
 * java.io FileFilter that accepts names ending in .jar in any letter case; other directories are
 * rejected.
 */
package nl.dalletia.haarlemtools.offlineviewer.io;

import java.io.File;
import java.io.FileFilter;

public class JarFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        String loname = file.getName().toLowerCase();
        return (loname.endsWith(".jar"));
    }
}
