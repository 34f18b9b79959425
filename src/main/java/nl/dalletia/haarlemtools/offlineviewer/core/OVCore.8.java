package nl.dalletia.haarlemtools.offlineviewer.core;
import java.awt.Component;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ConcurrentModificationException;
import java.util.TreeMap;

import javax.swing.JFileChooser;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.dialogs.GSMDFileChooser;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXML;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.offlineviewer.io.AllDalletiaFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.DialogAVIFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.DialogAllDalletiaFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.DialogJPEGFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.DialogTextFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.DialogXMLFilesFilter;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerIOPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for the main program interaction.
 */
public class OVCore extends JGSMDBaseObject implements Runnable, OfflineViewerInterface
{
	private static final Logger LOGGER = LoggerFactory.getLogger(OVCore.class);

	/// Settings variable.
	private GSMDSettings gSettings = null;	
	/// Variable holding video viewer instance.
	private GSMDViewer gVideoViewer = null;
	/// Variable holding source instance.
	private final GSMDSource gSource;
	/// Flag to check if source is opening.
	private boolean gSourceOpening = false;
	/// Variable holding xml parser instance.
	private final GSMDXML gXMLParse = new GSMDXML();

	// Last load and save folders.
	/// Variable holding last visited folder (for loading files).
	private File gLastLoadFolder = null;

	/// Variable holding last visited folder (for saving files).
	private File gLastSaveFolder = null;

	// Plugins
	/// Variable holding all plug-ins.
	private final TreeMap<String, OfflineViewerIOPlugin> gPlugins = new TreeMap<>(new GSMDStringComparator());

	/// Variable holding the active save plug-in.
	private OfflineViewerIOPlugin gSavePlugin = null;

	/// Variable holding the active print plug-in.
	private OfflineViewerIOPlugin gPrintPlugin = null;

	/// Variable holding the active information plug-in.
	private OfflineViewerIOPlugin gInfoPlugin = null;

	// Some values for the virtual keyboard behavior
	/// Result of the last attempt to start the virtual keyboard (negative on failure).
	private byte gVirtualKeyboardSupport = 0;
	
	// Opened file.
	/// Current opened source file name.
	private File gFile = null;

	/// File selection dialog.
	private GSMDFileChooser gDialog = null;

	/// Father component for selection dialog.
	private Component gDialogCenter = null;

	// File filters.
	private final FileFilter gAllDalletiaFilesFilter = new AllDalletiaFilesFilter();
	private final javax.swing.filechooser.FileFilter gDialogAllDalletiaFilesFilter = new DialogAllDalletiaFilesFilter();
	private final javax.swing.filechooser.FileFilter gDialogTextFilesFilter = new DialogTextFilesFilter();
	private final javax.swing.filechooser.FileFilter gDialogJPEGFilesFilter = new DialogJPEGFilesFilter();
	private final javax.swing.filechooser.FileFilter gDialogAVIFilesFilter = new DialogAVIFilesFilter();
	private final javax.swing.filechooser.FileFilter gDialogXMLFilesFilter = new DialogXMLFilesFilter();

	/// History of opened files.
	private final OVHistory gHistory = new OVHistory();
	
	// Formatted XML styled.
	public synchronized String getStyledXML()
	{
		return gXMLParse.getStyledXML();
	}
	
	/**
	 * Getter for file name.
	 * 
	 * @return File name of current source.
	 */
	public synchronized String getFilename()
	{
		// With no open source this returns an empty string rather than null.
		return getFilename(gFile == null ? "" : gFile.getName());
	}
	public static String getFilename(String filename)
	{
		String result = filename == null ? "" : filename;
		// The two-part suffix is tested before the plain ".mj2" suffix so that "clip.mj2.p7s"
		// becomes "clip" and not "clip.mj2.p7s" left untouched.
		if (result.toLowerCase().endsWith(".mj2.p7s"))
			result = result.substring(0, result.length() - ".mj2.p7s".length());
		else if (result.toLowerCase().endsWith(".mj2"))
			result = result.substring(0, result.length() - ".mj2".length());
		else if (JGSMDHString.matchesMask(result.toLowerCase(), "*.mj2*.p7s")) 
		{
			// This handles names with extra text between ".mj2" and ".p7s"; cutting at the last
			// ".mj2" keeps any earlier ".mj2" that is part of the base name.
			int i = JGSMDHString.lastIndexOf(result.toLowerCase(), ".mj2"); 
			result = result.substring(0, i);
		}
		else if (JGSMDHString.matchesMask(result.toLowerCase(), "* mj2 (*).p7s"))
		{
			// This handles names like "clip mj2 (2).p7s"; everything from the last " mj2 (" onward
			// is dropped, giving "clip".
			int i = JGSMDHString.lastIndexOf(result.toLowerCase(), " mj2 (");
			result = result.substring(0, i);
		}
		else if (result.toLowerCase().endsWith(".cge.p7s"))
			result = result.substring(0, result.length() - ".cge.p7s".length());
		else if (result.toLowerCase().endsWith(".cge"))
			result = result.substring(0, result.length() - ".cge".length());
		else if (result.toLowerCase().endsWith(".sdi"))
			result = result.substring(0, result.length() - ".sdi".length());
		else if (result.toLowerCase().endsWith(".jp2.p7s"))
			result = result.substring(0, result.length() - ".jp2".length());
		else if (result.toLowerCase().endsWith(".jp2.p7s"))
			result = result.substring(0, result.length() - ".jp2".length());
		
		return result;
	}

	/**
	 * Getter for file type (mj2, cge).
	 * 
	 * @return File type of current source.
	 */
	public synchronized String getFileType()
	{
		// The type is whatever follows the base name and its dot, with a trailing ".p7s" removed.
		// For example, "clip.mj2.p7s" gives base "clip", then "mj2.p7s", then "mj2".
		String result = gFile == null ? "" : gFile.getName();
		String filename = getFilename();
		// The comparison ignores case because getFilename matches suffixes case-insensitively and
		// keeps the original case. When nothing was stripped there is no type.
		if (filename.equalsIgnoreCase(result))
			return "";
		else
		{
			// The +1 skips the separator character that follows the base name.
			result = result.substring(filename.length() + 1);
			if (result.toLowerCase().endsWith(".p7s"))
				result = result.substring(0, result.length() - ".p7s".length());
		}
		return result;
	}

	/**
	 * Getter for file path.
	 * 
	 * @return File path of current source.
	 */
	public synchronized String getFilepath()
	{
		try
		{
			// The canonical path resolves "." and ".." parts. If that fails with an I/O error, the
			// absolute path is used instead, so a path string is always returned.
			return gFile == null ? "" : gFile.getCanonicalPath();
		}
		catch (IOException ex)
		{
			return gFile == null ? "" : gFile.getAbsolutePath();
		}
	}

	// Helpers to place a file in the last visited folder.
	private File getFileInSaveFolder(File file)
	{
		// With no folder visited yet, the "defaultSaveFolder" setting is used, falling back to the
		// working directory.
		File saveFolder = gLastSaveFolder == null ? new File(getSetting("defaultSaveFolder", ".")) : gLastSaveFolder;
		return OVCoreHelper.getFileInFolder(file, saveFolder);
	}

	private File getFileInLoadFolder(File file)
	{
		// With no folder visited yet, the "defaultLoadFolder" setting is used, falling back to the
		// working directory.
		File loadFolder = gLastLoadFolder == null ? new File(getSetting("defaultLoadFolder", ".")) : gLastLoadFolder;
		return OVCoreHelper.getFileInFolder(file, loadFolder);
	}

	/**
	 * Verify if the given file is accepted as a Dalletia file.
	 *       
	 * @param filename Filename to verify
	 * @return <code>true</code> if it is accepted.
	 */
	public boolean verifyFile(String filename)
	{
		// Only the name is checked by the filter; the file need not exist.
		File file = new File(filename);
		return gAllDalletiaFilesFilter.accept(file);
	}

	/**
	 * Method to select a file given certain file type. This method can be
	 * used to get a JPEG name for saving, getting a XML filename
	 * for loading etc. The name in the lastvisited folder is presented.
	 * 
	 * @param fileType Type of file to select: 1 JPEG, 2 AVI, 3 folder,
	 *                 4 XML, 5 text, any other value a Dalletia file.
	 * @param def Default filename to present.
	 * @return Name of file to get, save etc.
	 */
        public File selectFile(int fileType, File def) {
            // Integer.MIN_VALUE, like any negative n, means no "~number" part in the proposed
            // name.
            return selectFile(fileType, def, Integer.MIN_VALUE);
        }

    private String makeExtension(String ext, int i) {
        // A negative i leaves the extension as it is. Otherwise the 1-based counter goes in front
        // of it, for example i = 0 with ".jpg" gives "~1.jpg".
        return i < 0 ? ext : "~" + (i + 1) + ext;
    }

    /**
     * Types 1, 2 and 4 show a save dialog. Types 3, 5 and any other value show an open dialog. The
     * result is null when the dialog is cancelled. Only the last branch accepts a null def; the
     * other branches call def.isDirectory() directly.
     */
    public File selectFile(int fileType, File def, int n) {
        // Get file in save or open folder.
        File result;

        // Filters from an earlier call are cleared first, so only the filter for this file type is
        // offered.
        gDialog.resetChoosableFileFilters();
        if (fileType == 1) { // JPEG
            gDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            gDialog.addChoosableFileFilter(gDialogJPEGFilesFilter);
            gDialog.setFileFilter(gDialogJPEGFilesFilter);
            String ext = makeExtension(".jpg", n);
            // A directory given as def is offered as a "*" pattern inside it. Otherwise def gets
            // the new extension and is placed in the last save folder.
            File f = def.isDirectory() ? new File(def, "*" + ext) : getFileInSaveFolder(OVCoreHelper.changeFileExt(def, ext));
            boolean dialogReady = false;
            while (!dialogReady) {
                try {
                    // setSelectedFile can throw IndexOutOfBoundsException. In that case the parent
                    // folder is selected first and the file again, retrying every 100 ms until it
                    // succeeds; this inner loop has no attempt limit.
                    gDialog.setSelectedFile(f);
                    dialogReady = true;
                } catch (IndexOutOfBoundsException ex) {
                    while (true) {
                        try {
                            gDialog.setSelectedFile(f.getParentFile());
                            gDialog.setSelectedFile(f);
                            break;
                        } catch (IndexOutOfBoundsException ex1) {
                            OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(100);
                        }
                    }
                    dialogReady = true;
                }
            }
            // The save dialog does not apply the filter to the chosen name, so the result may have
            // any extension.
            if (gDialog.showSaveDialog(gDialogCenter) == JFileChooser.APPROVE_OPTION)
                result = gDialog.getSelectedFile();
            else
                result = null;
        } else if (fileType == 2) { // AVI
            gDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            gDialog.addChoosableFileFilter(gDialogAVIFilesFilter);
            gDialog.setFileFilter(gDialogAVIFilesFilter);
            int index = gVideoViewer.getVideoIndex();
            // The current video index goes into the name, so "clip" with index 2 and n = 0 becomes
            // "clip-2~1.avi".
            String ext = makeExtension("-" + Integer.toString(index) + ".avi", n);
            File f = def.isDirectory() ? new File(def, "*" + ext) : getFileInSaveFolder(OVCoreHelper.changeFileExt(def, ext));
            boolean dialogReady = false;
            while (! dialogReady) {
                try {
                    gDialog.setSelectedFile(f);
                    dialogReady = true;
                } catch (IndexOutOfBoundsException ex) {
                    while (true) {
                        try {
                            gDialog.setSelectedFile(f.getParentFile());
                            gDialog.setSelectedFile(f);
                            break;
                        } catch (IndexOutOfBoundsException ex1) {
                            OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(100);
                        }
                    }
                    dialogReady = true;
                }
            }
            if (gDialog.showSaveDialog(gDialogCenter) == JFileChooser.APPROVE_OPTION)
                result = gDialog.getSelectedFile();
            else
                result = null;
        } else if (fileType == 4) { // XML
            gDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            gDialog.addChoosableFileFilter(gDialogXMLFilesFilter);
            gDialog.setFileFilter(gDialogXMLFilesFilter);
            String ext = makeExtension(".xml", n);
            File f = def.isDirectory() ? new File(def, "*" + ext) : getFileInSaveFolder(OVCoreHelper.changeFileExt(def, ext));
            boolean dialogReady = false;
            while (! dialogReady) {
                try {
                    gDialog.setSelectedFile(f);
                    dialogReady = true;
                } catch (IndexOutOfBoundsException ex) {
                    while (true) {
                        try {
                            gDialog.setSelectedFile(f.getParentFile());
                            gDialog.setSelectedFile(f);
                            break;
                        } catch (IndexOutOfBoundsException ex1) {
                            OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(100);
                        }
                    }
                    dialogReady = true;
                }
            }
            if (gDialog.showSaveDialog(gDialogCenter) == JFileChooser.APPROVE_OPTION)
                result = gDialog.getSelectedFile();
            else
                result = null;
        } else if (fileType == 3) { // Folder
            // The null file places the selection on the load folder itself.
            File f = def.isDirectory() ? new File(def, "*") : getFileInLoadFolder(null);
            boolean dialogReady = false;
            while (! dialogReady) {
                try {
                    gDialog.setSelectedFile(f);
                    dialogReady = true;
                } catch (IndexOutOfBoundsException ex) {
                    while (true) {
                        try {
                            gDialog.setSelectedFile(f.getParentFile());
                            gDialog.setSelectedFile(f);
                            break;
                        } catch (IndexOutOfBoundsException ex1) {
                            OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(100);
                        }
                    }
                    dialogReady = true;
                }
            }
            // The selection mode is switched to folders after the initial selection is set, so a
            // directory can be returned.
            gDialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            if (gDialog.showOpenDialog(gDialogCenter) == JFileChooser.APPROVE_OPTION)
                result = gDialog.getSelectedFile();
            else
                result = null;
        } else if (fileType == 5) { // Text

            File f = def.isDirectory() ? new File(def, "*") : getFileInLoadFolder(new File("*"));
            boolean dialogReady = false;
            while (! dialogReady) {
                try {
                    gDialog.setSelectedFile(f);
                    dialogReady = true;
                } catch (IndexOutOfBoundsException ex) {
                    while (true) {
                        try {
                            gDialog.setSelectedFile(f.getParentFile());
                            gDialog.setSelectedFile(f);
                            break;
                        } catch (IndexOutOfBoundsException ex1) {
                            OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(100);
                        }
                    }
                    dialogReady = true;
                }
            }
            
            // Show text files only; ask again until a text file is chosen or the dialog is cancelled.
            gDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            gDialog.addChoosableFileFilter(gDialogTextFilesFilter);
            gDialog.setFileFilter(gDialogTextFilesFilter);
            result = null;
            // A file the text filter rejects, for example one typed in by hand, reopens the dialog
            // instead of being returned.
            while (gDialog.showOpenDialog(gDialogCenter) == JFileChooser.APPROVE_OPTION)
            {
                File selectedFile = gDialog.getSelectedFile();
                if (gDialogTextFilesFilter.accept(selectedFile))
                {
                    result = selectedFile;
                    break;
                }
            }
        } else {
            // A null def is allowed here and falls back to a "*" pattern in the last load folder.
            File f = def != null && def.isDirectory() ? new File(def, "*") : getFileInLoadFolder(new File("*"));
            boolean dialogReady = false;
            while (! dialogReady) {
                try {
                    gDialog.setSelectedFile(f);
                    dialogReady = true;
                } catch (IndexOutOfBoundsException ex) {
                    while (true) {
                        try {
                            gDialog.setSelectedFile(f.getParentFile());
                            gDialog.setSelectedFile(f);
                            break;
                        } catch (IndexOutOfBoundsException ex1) {
                            OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(100);
                        }
                    }
                    dialogReady = true;
                }
            }
            
            // Show Dalletia files only; ask again until a Dalletia file is chosen or the dialog is cancelled.
            gDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            gDialog.addChoosableFileFilter(gDialogAllDalletiaFilesFilter);
            gDialog.setFileFilter(gDialogAllDalletiaFilesFilter);
            result = null;
            while (gDialog.showOpenDialog(gDialogCenter) == JFileChooser.APPROVE_OPTION)
            {
                File selectedFile = gDialog.getSelectedFile();
                // A file rejected by the filter reopens the dialog, so any non-null result has
                // passed the filter.
                if (gDialogAllDalletiaFilesFilter.accept(selectedFile))
                {
                    result = selectedFile;
                    break;
                }
            }
        }
        return result;
    }

    // File load/close methods.
    /**
     * Opens a source (MJ2/CGE) file.
     * 
     * @param file Name of the source file to open.
     * @return Error code.
     */
    public synchronized int openFile(File file)
    {
        // The file is recorded before opening, so it is kept even when the open fails or file is
        // null.
        setFile(file);
        int result;
        if (file != null)
        {
            gSourceOpening = true;
            int attempt = 0;
            // -10 is returned when file is null, or when all 50 attempts hit a concurrent
            // modification.
            result = -10;
            // Retry while the source is being modified concurrently.
            while (attempt < 50)
            {
                try
                {
                	// A missing or non-numeric "databarPosition" setting becomes
                	// Integer.MIN_VALUE, which is passed on as the offset.
                	int offset = JGSMDHString.toInteger(gSettings.getSetting("databarPosition", ""), Integer.MIN_VALUE);
                    result = gSource.open(file, offset);
                    gHistory.update();
                    // The history records the file only when the source reports no error for the
                    // open; otherwise it records null.
                    gHistory.setFile(GSMDSource.isError(result) ? null : file);
                    break;
                }
                catch (ConcurrentModificationException ex)
                {
                    result = -10;
                    OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(100);
                    attempt++;
                }
            }
        }
        else
            result = -10;
        return result;
    }
    
    private synchronized void setSavePlugin(String pluginName)
    {
        // A null or empty name clears the active plug-in, as does a name that is not registered.
        OfflineViewerIOPlugin plugin = pluginName == null || pluginName.isEmpty() ? null : gPlugins.get(pluginName);
        // Listeners are notified only when the plug-in actually changes, not on every call. This
        // comparison is by reference.
        if (gSavePlugin != plugin)
        {
            gSavePlugin = plugin;
            notifyLanguageChanged();
        }
    }
    /**
     * Gets the active plug-in that is used for saving.
     * 
     * @return Active save IO plug-in or <code>null</code>.
     */
    public synchronized OfflineViewerIOPlugin getSavePlugin()
    {
        return gSavePlugin;        
    }
    
    private synchronized void setPrintPlugin(String pluginName)
    {
        // A null or empty name clears the active plug-in, as does a name that is not registered.
        OfflineViewerIOPlugin plugin = pluginName == null || pluginName.isEmpty() ? null : gPlugins.get(pluginName);
        if (gPrintPlugin != plugin)
        {
        	System.out.println("plugin with name " + pluginName + " found");
            gPrintPlugin = plugin;
            notifyLanguageChanged();
        }
    }    
    /**
     * Gets the active plug-in that is used for printing.
     * 
     * @return Active print IO plug-in or <code>null</code>.
     */
    public synchronized OfflineViewerIOPlugin getPrintPlugin()
    {
        return gPrintPlugin;        
    }
    
    private synchronized void setInfoPlugin(String pluginName)
    {
        // A null or empty name clears the active plug-in, as does a name that is not registered.
        OfflineViewerIOPlugin plugin = pluginName == null || pluginName.isEmpty() ? null : gPlugins.get(pluginName);
        if (gInfoPlugin != plugin)
        {
            gInfoPlugin = plugin;
            notifyLanguageChanged();
        }
    }
    /**
     * Gets the active plug-in that is used for information.
     * 
     * @return Active information IO plug-in or <code>null</code>.
     */
    public synchronized OfflineViewerIOPlugin getInfoPlugin()
    {
        return gInfoPlugin;        
    }
    
    /**
     * Gets all plug-ins.
     * 
     * @return All plug-ins.
     */
    public synchronized OfflineViewerIOPlugin[] getPlugins()
    {
        // The array is a snapshot in the order set by the map's comparator. Later changes to the
        // registry do not affect it.
        OfflineViewerIOPlugin[] result = new OfflineViewerIOPlugin[gPlugins.size()];
        gPlugins.values().toArray(result);
        return result;
    }    
    /**
     * Gets the settings changed flag.
     * 
     * @return <code>true</code> if settings are changed, otherwise <code>false</code>.
     */
    public synchronized boolean isSettingsChanged()
    {
    	return gSettings.isChanged();
    }
    
	/**
	 * Getter for the rendered frame count of the video at the given index.
	 * 
	 * @return Rendered frame count.
	 */
	public synchronized int getRenderedFrameCount(int index, int discard, int shift, boolean tonemap)
	{
		// The video index is first mapped to a JP2 index, and only its x part is used as the
		// stream index.
		Point jp2Index = gSource.getJP2Index(index);
    	return gSource.getRenderedFrameCount(jp2Index.x, discard, shift, tonemap);
	}	

	private byte executeAndWait(String cmd)
	{
		// The return codes are 1 for started, -1 for an I/O error and -2 for a security refusal.
		// An interrupted wait still returns 1.
		byte result = 1;
		try
		{
			try 
			{
				Runtime.getRuntime().exec(cmd).waitFor();
			} 
			catch (InterruptedException ex) 
			{
				LOGGER.error("", ex);
			}
		}
		catch (SecurityException ex)
		{
			result = -2;
		}
		catch (IOException ex)
		{
			result = -1;
		}	
		return result;
	}
	
	private byte execute(String cmd)
	{
		// The return codes are the same as in executeAndWait, but this method does not wait for
		// the process to finish.
		byte result = 1;
		try
		{
			Runtime.getRuntime().exec(cmd);
		}
		catch (SecurityException ex)
		{
			result = -2;
		}
		catch (IOException ex)
		{
			result = -1;
		}	
		return result;
	}
	
	private void showKeyboard() {
		boolean enabled = gSettings.getSetting("virtualKeyboard", "no").equalsIgnoreCase("yes");
		// A negative result from an earlier attempt stops all further attempts for the lifetime of
		// this object.
		if (gVirtualKeyboardSupport>=0 && enabled) 
		{
			// Do nothing when a virtual keyboard is already running.
			StringBuilder pidInfo = new StringBuilder();
			try
			{
			    // The process list is searched for a keyboard that is already running, so a second
			    // copy is not started. If the listing fails, the keyboard is started anyway.
			    Process p = Runtime.getRuntime().exec("tasklist");
			    BufferedReader inStringlogs;
            	inStringlogs = new BufferedReader(new InputStreamReader(p.getInputStream()));
            	String s;
            	while ((s = inStringlogs.readLine()) != null) 
            	{
            		pidInfo.append(s);
            	}
            	inStringlogs.close();				
            	// Both names are compared in lower case, so a match does not depend on how the
            	// process list capitalises them.
            	if (pidInfo.toString().toLowerCase().contains("osk.exe") || pidInfo.toString().toLowerCase().contains("tabtip.exe"))
            	{
					return;
				}
			}
			catch (IOException ex)
			{	
			}        							
			byte result = 0;
			File tabtip = new File("C:\\Program Files\\Common Files\\Microsoft Shared\\ink\\TabTip.exe");
			File tabtip32 = new File("C:\\Program Files (x86)\\Common Files\\Microsoft Shared\\ink\\TabTip.exe");
			File osk = new File("C:\\WINDOWS\\system32\\osk.exe");
			String cmd = "";
			// The installed executables are tried in a fixed order: the 64-bit touch keyboard, the
			// 32-bit one, then the on-screen keyboard.
			if (tabtip.exists()) // Touch screen keyboard.
			{
				cmd = tabtip.getAbsolutePath();
				result = execute(cmd);
			}
			else
			if (tabtip32.exists()) // Touch screen keyboard.
			{
					cmd = tabtip32.getAbsolutePath();
					result = execute(cmd);
			}
			else
			if (osk.exists()) // On-screen keyboard.
			{
				cmd = osk.getAbsolutePath();
				result = execute(cmd);
			}
			else
			{
	        	// If none of those paths exist, the commands are run by bare name. "osk" is tried
	        	// only when "tabtip" could not be started.
	        	cmd = "tabtip";
	        	result = execute(cmd); // Open virtual keyboard.
	        	if (result==-1 || result==-2) {
		        	cmd = "osk";
		        	result = execute(cmd); // Open virtual keyboard.        			
	        	}
			}
			if (result==-1)
			{
                System.out.println("Could not execute " + cmd);
			}
			else
			if (result==-2)
			{
                System.out.println("Not allowed to execute " + cmd);
			}
			// The result of this attempt is stored, so a failure here turns off later attempts.
			gVirtualKeyboardSupport = result;
			return;
		}
	}

	private void hideKeyboard() {
	}
}
