/*
 * Decides whether a path is a regular file whose name matches one, or every, mask in a list, using
 * JGSMDHString.matchesMask. accept first checks the parent folder against the folder exclude
 * masks, then the file name and full path against the file exclude masks. Only a file that passes
 * both is tested against the include masks. A null or empty array from the constructor becomes an
 * empty array.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.filters;

import java.io.File;
import java.io.FileFilter;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;

public class JGSMDFileFilter implements FileFilter {
	
	private final String[] gMasks;
	private final boolean gMatchAll;
	private final String[] gExcludeFileMasks;
	private final String[] gExcludeFolderMasks;
	
	public JGSMDFileFilter(final boolean matchAll, final String[] excludeFolderMasks, final String[] excludeFileMasks, final String... masks) {
		gMasks = ((masks != null) && (masks.length > 0)) ? masks : new String[0];
		gMatchAll = matchAll;
		gExcludeFileMasks = (excludeFileMasks == null) ? new String[0] : excludeFileMasks;
		gExcludeFolderMasks = (excludeFolderMasks == null) ? new String[0] : excludeFolderMasks;
	}
	
	public String[] getMasks() {
		return(gMasks);
	}
	
	public boolean isMatchAll() {
		return(gMatchAll);
	}
	
	public String[] getExcludeFolderMasks() {
		return(gExcludeFolderMasks);
	}
	
	public String[] getExcludeFileMasks() {
		return(gExcludeFileMasks);
	}
	
	@Override
	public boolean accept(final File file) {
		boolean result;
		
		if(file.isFile()) {
			// An empty include list accepts every regular file before any exclude mask is looked
			// at.
			result = (gMasks.length <= 0);
			
			if(!result) {
				final File folder = file.getParentFile();
				final String foldername = folder.getName();
				boolean exclude = false;
				
				for(final String mask:gExcludeFolderMasks) {
					if(JGSMDHString.matchesMask(foldername, mask)) {
						exclude = true;
						break;
					} else if(JGSMDHString.matchesMask(JGSMDHFile.getFullPath(folder), mask)) {
						exclude = true;
						break;
					}
				}
				
				final String filename = file.getName();
				if(!exclude) {				
					// File exclude masks are checked only when the folder was not excluded. Each
					// mask is tried against the name and then the full path.
					for(final String mask:gExcludeFileMasks) {
						if(JGSMDHString.matchesMask(filename, mask)) {
							exclude = true;
							break;
						} else if(JGSMDHString.matchesMask(JGSMDHFile.getFullPath(file), mask)) {
							exclude = true;
							break;
						}
					}
				}
				
				if(!exclude) {
					// In match-all mode one failing mask rejects the file. In match-any mode one
					// matching mask accepts it. An excluded file stays rejected because result is
					// still false.
					if(gMatchAll) {
						result = true;
						
						for(final String mask:gMasks) {
							if(!JGSMDHString.matchesMask(filename, mask)) {
								result = false;
								break;
							}
						}
					} else {
						for(final String mask:gMasks) {
							if(JGSMDHString.matchesMask(filename, mask)) {
								result = true;
								break;
							}
						}
					}
				}
			}
		} else {
			result = false;
		}
		
		return(result);
	}

}
