/*
 * Abstract base for a document backed by one file on disk. Subclasses supply clearData, loadData
 * and saveData, while load and save wrap them with existence checks, error reporting through
 * addError, and bookkeeping of the file's timestamp and existence. load records the timestamp seen
 * on disk, and save compares against it according to the overwrite mode, so a file changed on disk
 * since loading can be refused. Static helpers read images, UTF-8 text and TrueType fonts from
 * URLs or streams, returning null on failure.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.files;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import javax.imageio.ImageIO;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDError;

public abstract class JGSMDFile extends JGSMDBaseObject {

	private final File gFile;
	
	/**
	 * Long.MIN_VALUE marks that no timestamp has been recorded; File.lastModified returns 0 for a
	 * missing file, so the two cannot match by accident.
	 */
	private long gLastModified = Long.MIN_VALUE;
	private boolean gOpen = false, gEdited = false, gExists = false;
	private int gOverwriteMode = OVERWRITE_NONE;
	private boolean gAllowCreateFolders = true;
	
	public static final int OVERWRITE_NONE = 0;
	public static final int OVERWRITE_UNCHANGED = 1;
	/**
	 * Only this exact value skips both disk checks in save. Any other value besides OVERWRITE_NONE
	 * and OVERWRITE_UNCHANGED still requires a prior load of an existing file, but no timestamp
	 * comparison.
	 */
	public static final int OVERWRITE_ALWAYS = 3347;
	
	public JGSMDFile(File file) {
		gFile = file;
	}

	/**
	 * Falls back to the absolute path when canonicalisation throws IOException; load reaches this
	 * only after its own null check.
	 */
	public String getFullPath() {
		try {
			return gFile.getCanonicalPath();
		} catch (IOException ex) {
			return gFile.getAbsolutePath();
		}
	}
	
	protected File getFile() {
		return gFile;
	}
	
	public void setOverwriteMode(int value) {
		gOverwriteMode = value;
	}
	
	public int getOverwriteMode() {
		return gOverwriteMode;
	}
	
	protected abstract void clearData();
	protected abstract boolean loadData();
	
	/**
	 * Final, so subclasses cannot skip the reset. State and data are cleared first, so a failed
	 * load leaves the object closed and empty, and gOpen ends up as whatever loadData reports.
	 */
	public final boolean load() {
		gExists = false;
		gLastModified = Long.MIN_VALUE;
		gOpen = false;
		clearData();
		if (gFile==null) {
			addError(new JGSMDError(this, "load", "Source file cannot be NULL"));
			return false;
		}
		if (!gFile.exists()) {
			addError(new JGSMDError(this, "load", new FileNotFoundException(getFullPath())));
			return false;
		}
		gExists = gFile.exists();
		gLastModified = gFile.lastModified();
		gOpen = loadData();
		return gOpen;
	}
	
	public boolean isOpen() {
		return gOpen;
	}
	
	public boolean isCreateFoldersAllowed() {
		return gAllowCreateFolders;
	}
	
	public void setAllowCreateFolders(boolean value) {
		gAllowCreateFolders = value;
	}
	
	protected abstract boolean saveData();
	
	/**
	 * Checks run in order: null file; an existing file under OVERWRITE_NONE; then, unless
	 * OVERWRITE_ALWAYS, the file must have been loaded, and under OVERWRITE_UNCHANGED the disk
	 * timestamp must equal the recorded one. Example: loaded at 1000 and changed externally to
	 * 2000, the save fails under OVERWRITE_UNCHANGED but writes under OVERWRITE_ALWAYS.
	 */
	public boolean save() {
		if (gFile==null) {
			addError(new JGSMDError(this, "save", "Source file cannot be NULL"));
			return false;
		}
		if ((gFile.exists())&&(gOverwriteMode==OVERWRITE_NONE)) {
			addError(new JGSMDError(this, "save", "File exists, overwrite not permitted"));
			return false;
		}
		if (gOverwriteMode!=OVERWRITE_ALWAYS) {
			// This test only fires for a file that already exists on disk.
			if ((!gOpen)&&(gFile.exists())) {
				addError(new JGSMDError(this, "save", "Overwrite not permitted, unless file is loaded from disk first"));
				return false;
			}

			long modified = gFile.lastModified();
			if ((gOverwriteMode==OVERWRITE_UNCHANGED)&&(modified!=gLastModified)) {
				addError(new JGSMDError(this, "save", "File has changed on disk, overwrite not permitted"));
				return false;
			}
		}
		File folder = gFile.getParentFile();
		boolean result = true;
		// Missing parent folders are made only when allowed; if they are disallowed or mkdirs
		// fails, saveData is never called.
		if ((folder!=null)&&(!folder.exists())) {
			result = gAllowCreateFolders && folder.mkdirs();
		}
		result = result && saveData();
		// Refreshing the timestamp after the write means the next OVERWRITE_UNCHANGED save
		// compares against this write, not the original load.
		if (result) {
			gEdited = false;
			gOpen = true;
			gExists = gFile.exists();
			gLastModified = gFile.lastModified();
		}
		return result;
	}
	
	public boolean isEdited() {
		return gEdited;
	}
	
	protected void setEdited() {
		gEdited = true;
	}
	
	/**
	 * Compares current disk state with what the last load or save recorded; a null file counts as
	 * absent with timestamp Long.MIN_VALUE. Example: a loaded file that is deleted now reports
	 * false for exists against a recorded true, so this returns true.
	 */
	public boolean isFileEdited() {
		boolean exists = (gFile==null? false : gFile.exists());
		long modified = (gFile==null? Long.MIN_VALUE : gFile.lastModified());
		return ((modified!=gLastModified)||(exists!=gExists));
	}
	
	/**
	 * Only the data is emptied; the open, edited and timestamp state stays as it was.
	 */
	public void clear() {
		clearData();
	}
	
	/**
	 * ImageIO.read gives null when no reader matches the format, and the caught exceptions are
	 * mapped to null as well.
	 */
	public static Image getImageFromURL(URL url) {
		if (url==null) return null;
		Image image;
		try {
			image = ImageIO.read(url);
		} catch (IllegalArgumentException ex) {
			image = null;
		} catch (IOException ex) {
			image = null;
		}
		return image;
	}
	
	public static Image getImageFromStream(InputStream stream) {
		if (stream==null) return null;
		Image image;
		try {
			image = ImageIO.read(stream);
		} catch (IllegalArgumentException ex) {
			image = null;
		} catch (IOException ex) {
			image = null;
		}
		return image;
	}
	
    public static String getStringFromURL(URL url) {
		if (url==null) return null;
		InputStream in;
		try {
			in = url.openStream();
		} catch (IOException ex) {
			return null;
		}
		String result = getStringFromStream(in);
		try {
			in.close();
		} catch (IOException ex) {
			//ignore
		}
    	return result;
    }

    public static String getStringFromStream(InputStream stream) {
		if (stream==null) return null;
        // Decodes as UTF-8, and an empty stream yields an empty string rather than null. Closing
        // the Scanner also closes the stream passed in.
        Scanner scanner = new Scanner(stream, "UTF-8");
        // "\\A" makes the whole stream a single token
        scanner.useDelimiter("\\A");
        String result = (scanner.hasNext()? scanner.next() : "");
        scanner.close();
    	return result;
    }

    public static Font getFontFromURL(URL url) {
		if (url==null) return null;
		InputStream in;
		try {
			in = url.openStream();
		} catch (IOException ex) {
			return null;
		}
		Font result = getFontFromStream(in);
		try {
			in.close();
		} catch (IOException ex) {
			//ignore
		}
    	return result;
    }
    
    public static Font getFontFromStream(InputStream stream) {
		if (stream==null) return null;
		try {
			// Only TrueType data is accepted; anything else ends in FontFormatException and a null
			// result.
			Font result = Font.createFont(Font.TRUETYPE_FONT, stream); 
			return result;
		} catch (FontFormatException ex) {
			return null;
		} catch (IOException ex) {
			return null;
		}
    }

}
