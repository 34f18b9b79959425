/*
 * Read-only view of a remembered file: name, path, folder, own and parent hash, visits, thumbnails
 * grouped as image, video, XML and custom, and a name-and-parent match.
 */
package nl.dalletia.haarlemtools.offlineviewer.core;

import java.io.File;

public interface OVHistoryItem {

	public String   getFilename();
	public String   getPath();
	public File     getFolder();
	public String   getHash();
	public String   getParentHash();
	public boolean  match(String filename, String parent);
	public long[]   getVisits();
	public File[]   getImageThumbnails();
	public File[]   getVideoThumbnails();
	public File[]   getXMLThumbnails();
	public File[]   getCustomThumbnails();

}//interface OVHistoryItem
