/*
 * java.io FileFilter that accepts lowercase-compared names ending in .mj2, .mj2.p7s, .sdi, .cge,
 * .jp2 or .dci, plus names matching the two .p7s masks checked through JGSMDHString.matchesMask.
 * Directories are not accepted unless their name matches.
 */
package nl.dalletia.haarlemtools.offlineviewer.io;

import java.io.File;
import java.io.FileFilter;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;

public class AllDalletiaFilesFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        String loname = file.getName().toLowerCase();
        return loname.endsWith(".mj2") || loname.endsWith(".mj2.p7s") || loname.endsWith(".sdi") ||
                loname.endsWith(".cge") || loname.endsWith(".jp2") || loname.endsWith(".dci") ||
                JGSMDHString.matchesMask(loname, "*.mj2*.p7s") ||
                JGSMDHString.matchesMask(loname, "* mj2 (*).p7s");
    }
}
