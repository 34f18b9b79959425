/*
 * Swing file chooser counterpart of AllDalletiaFilesFilter. It accepts directories plus the same
 * lowercase extensions and .p7s masks, and supplies the extension list as the dialog description.
 */
package nl.dalletia.haarlemtools.offlineviewer.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;

public class DialogAllDalletiaFilesFilter extends FileFilter {
    @Override
    public boolean accept(File file) {
        // A null file or null name is logged and rejected instead of throwing a
        // NullPointerException at toLowerCase.
        if (file == null) {
            System.out.println("File is null!");
            return false;
        }
        if (file.getName() == null) {
            System.out.println("File is null!");
            return false;
        }
        String loname = file.getName().toLowerCase();

        // The extensions and masks match AllDalletiaFilesFilter; keep both lists and the description
        // in step.
        return (loname.endsWith(".mj2") || loname.endsWith(".mj2.p7s") || loname.endsWith(".sdi") ||
                loname.endsWith(".cge") || loname.endsWith(".jp2") || loname.endsWith(".dci") ||
                file.isDirectory() || JGSMDHString.matchesMask(loname, "*.mj2*.p7s") ||
                JGSMDHString.matchesMask(loname, "* mj2 (*).p7s"));
    }

    @Override
    public String getDescription() {
        return "DALLETIA Evidence Package (\"*.mj2\", \"*.mj2.p7s\", \"*.sdi\", \"*.cge\", \"*.jp2\", " +
                "\"*.dci\")";
    }
}
