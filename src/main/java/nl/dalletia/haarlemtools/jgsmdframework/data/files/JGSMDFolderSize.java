/*
 * Walks a file tree once at construction and totals the folders, the files and the bytes of plain
 * files under it; the getters only report those totals. A plain file given as the root counts as
 * one file with its own length.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.files;

import java.io.File;

public class JGSMDFolderSize {
	
    private long gFileCount = 0, gFolderCount = 0, gFolderSize = 0;
    
    public JGSMDFolderSize(File folder) {
		getFolderSize(folder);
    }
    
    /**
     * Example: a folder holding one subfolder with files of 10 and 20 bytes gives 2 folders, 2
     * files and 30 bytes.
     */
    private void getFolderSize(File folder) {
		if (folder.isDirectory()) {
			// only the top folder initialises the count, subfolders are counted in the loop
			if (gFolderCount == 0) gFolderCount = 1;
		    // listFiles returns null for an unreadable folder or on an I/O error, and that case is
		    // treated as empty.
		    File[] files = (folder.exists()? folder.listFiles() : new File[]{});
		    if (files == null) files = new File[]{};
			for (File file : files) { 
				if (file.isDirectory()) {
					gFolderCount++;
				    getFolderSize(file);
				} else {
					gFileCount++;
			    	gFolderSize += file.length();
				}
			}
		} else {
			// Reached only for a non-directory root, since recursion descends into directories
			// alone.
			gFileCount = 1;
	    	gFolderSize = (folder.exists()? folder.length() : 0);
		}
	}
	
    public long getFolderCount() {
    	return gFolderCount;
    }

    public long getFileCount() {
    	return gFileCount;
    }

    public long getFolderSize() {
    	return gFolderSize;
    }

}
