/*
 * Decides whether a path is a regular file whose name ends with one, or all, of a set of
 * extensions. Settings are fixed at construction, and null or empty arrays become empty arrays, so
 * the loops never see null. accept checks three things in order: the parent folder against the
 * folder exclude masks, then the file against the file exclude masks, and only then the
 * extensions.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.filters;

import java.io.File;
import java.io.FileFilter;

import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;

public class JGSMDFileExtensionFilter implements FileFilter {
	
	private final String[] gExtensions;
	private final boolean gMatchAll;
	private final String[] gExcludeFileMasks;
	private final String[] gExcludeFolderMasks;
	
	public JGSMDFileExtensionFilter(final boolean matchAll, final String[] excludeFolderMasks, final String[] excludeFileMasks, final String... extensions) {
		gExtensions = ((extensions != null) && (extensions.length > 0)) ? extensions : new String[0];
		gMatchAll = matchAll;
		gExcludeFileMasks = (excludeFileMasks == null) ? new String[0] : excludeFileMasks;
		gExcludeFolderMasks = (excludeFolderMasks == null) ? new String[0] : excludeFolderMasks;
	}
	
	public String[] getExtensions() {
		return(gExtensions);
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
			// With no extensions, every regular file is accepted at once and neither exclude list
			// is consulted.
			result = (gExtensions.length <= 0);
			
			if(!result) {
				final File folder = file.getParentFile();
				final String foldername = folder.getName();
				boolean exclude = false;
				
				// Each folder mask is tried against the bare parent folder name and then against
				// its full path from JGSMDHFile.getFullPath. A hit on either excludes the file.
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
					// Match-all needs every extension as a suffix, for example a.tar.gz with
					// .tar.gz and .gz. Match-any accepts on the first suffix found. An excluded
					// file keeps the false set above.
					if(gMatchAll) {
						result = true;
						
						for(String extension:gExtensions) {
							if(!JGSMDHString.endsWithIgnoreCase(filename, extension)) {
								result = false;
								break;
							}
						}
					} else {
						for(String extension:gExtensions) {
							if(JGSMDHString.endsWithIgnoreCase(filename, extension)) {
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
