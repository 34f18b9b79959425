/*
 * Read-only view of a remembered folder: path, folder, hash, visit records, thumbnails and a query
 * match test.
 */
package nl.dalletia.haarlemtools.offlineviewer.core;

import java.io.File;

public interface OVHistoryFolder {

	public String   getPath();
	public File     getFolder();
	public String   getHash();
	public boolean  match(String query);
	public long[]   getVisits();
	public File[]   getThumbnails();

}//interface OVHistoryFolder
