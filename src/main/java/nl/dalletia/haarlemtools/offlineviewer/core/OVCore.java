package nl.dalletia.haarlemtools.offlineviewer.core;
import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;
import nl.dalletia.haarlemtools.jgsmedia.dialogs.GSMDFileChooser;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXML;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.jgsmedia.renderer.GSMDRenderer;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTranslate;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDOverlay;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnails;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.offlineviewer.gui.OVSourceViewer;
import nl.dalletia.haarlemtools.offlineviewer.io.AllDalletiaFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.DialogAVIFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.DialogAllDalletiaFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.DialogJPEGFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.DialogTextFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.DialogXMLFilesFilter;
import nl.dalletia.haarlemtools.offlineviewer.io.TranslateFileFilter;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewer.util.PropertyReader;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerIOPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPluginListItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central core of the OfflineViewer. It is Runnable so that queued actions can run on a separate
 * thread, and it implements the plugin-facing interface so that plugins call back into it.
 */
public class OVCore extends JGSMDBaseObject
    implements Runnable, OfflineViewerInterface
{
        /**
         * The OfflineViewer version.
         */
        private static final String VERSION = PropertyReader.getInstance().getVersion();
        /**
         * Recognized DZ PDF document type.
         */
        private static final String DZPDF2014 = "DZPDF2014";
        /**
         * Recognized document type name, alongside DZPDF2014; matched as an exact string, so the
         * spelling and case must stay as written.
         */
        private static final String HKPHASE42013 = "HKPHASE42013";
        /**
         * Document type name compared as a plain string; unlike the other type names it is in
         * mixed case, so any match against it depends on that exact case.
         */
        private static final String SPEED_HK = "SpeedHK";
        
        /**
         * String containing information about the OS that the application runs on.
         */
        private final String OS = System.getProperty( "os.name", "" );
        
        /**
         * Format pattern whose two %s slots are filled in order, first with the package segment
         * and then with the class name, to build a fully qualified plugin class name. For example,
         * with "foo" and "FooPlugin" it gives nl.dalletia.haarlemtools.plugins.foo.plugin.FooPlugin.
         */
        private static final String PLUGIN_CLASS_TEMPLATE = "nl.dalletia.haarlemtools.plugins.%s.plugin.%s";
        /**
         * Same two-slot pattern for overlay classes. With "bar" and "BarOverlay" it gives
         * nl.dalletia.haarlemtools.plugins.overlays.bar.overlay.BarOverlay. Renaming a package
         * segment here changes every class name that is looked up through it.
         */
        private static final String OVERLAY_CLASS_TEMPLATE = "nl.dalletia.haarlemtools.plugins.overlays.%s.overlay.%s";
        private final static Logger LOGGER = LoggerFactory.getLogger(OVCore.class);
    
        /**
         * Text resources.
         */
        private final OVText gText;
        
        /**
	 * List of attached listeners.
	 */
        private final ArrayList< OVCoreListener > gListeners = new ArrayList< OVCoreListener >();
	
        /**
         * The settings object used for reading and writing configuration files.
         */
        private GSMDSettings gSettings = null;
			
        /**
	 * Set once the core is terminated.
	 */
	private boolean gTerminated = false;
	
        /**
         * The GSMDViewer window that pops up on the screen if we open an image.
         */
	private GSMDViewer gImageViewer = null;
	/**
         * The GSMDViewer window for the plate.
         */
	private GSMDViewer gPlateViewer = null;
	/**
         * The GSMDViewer window that pops up on the screen if we open a video.
         */
	private GSMDViewer gVideoViewer = null;
	/**
         * The GSMDViewer window that pops up on the screen if we view a histogram.
         */
	private GSMDViewer gHistogramViewer = null;
        
        /**
         * Viewer that shows the raw content of the open source; it stays null until it is first
         * created.
         */
        private OVSourceViewer gSourceViewer = null;
	
	/**
	 * Toggle the marker overlay in the open viewer.
	 */
	private boolean gOverlayToggle = false;
	/**
	 * Per-overlay visibility flags. Each one is independent of the general gOverlayToggle and
	 * starts off.
	 */
	private boolean gViolatorMarkerOverlayToggle = false;
	private boolean gTriggerlinesOverlayToggle = false;
	private boolean gLanesOverlayToggle = false;
	private boolean gANPROverlayToggle = false;
        
        /**
         * The thumbnails viewer.
         */
        private GSMDThumbnails gThumbnailsViewer = null;
	
	/**
         * The media library interface provides interface and controls over the media of the open source.
         */
	private final GSMediaLibInterface gsMLib;
	/**
         * The GSMDSource provides source functionality.
         */
	private final GSMDSource gSource;
	
	/**
	 * Keep track of the last set preferred page.
	 */
	private int gPreferredViewerPage = 4;
	
	/**
	 * The active XML plugin; never assigned.
	 */
	private final Object gActiveXMLPlugin = null;
	
	/**
	 * Toggle for detecting if there is an threadbased action running. If true, the action is stopped, else started.
	 */
	private boolean gStopped = true;
	/**
	 * Queue containing the requested actions
	 */
        private final List<OVCoreAction> gActionQueue = Collections.synchronizedList(new ArrayList< OVCoreAction >());
        
        /**
         * Records whether the open source can be decrypted; it starts false until this is known.
         */
        private boolean fCanDecrypt = false;
        
        /**
         * Set while a source is being opened. Together with gSourceIsOpen it tells "in progress"
         * apart from "done", so both flags have to be kept consistent with each other.
         */
        private boolean gSourceOpening = false;
        
        private boolean gSourceIsOpen = false;
        
        /**
         * XML parser and reader used for source metadata. The parser is created here; the reader
         * is final, so it is assigned exactly once during construction.
         */
        private final GSMDXML       gXMLParse = new GSMDXML();
        private final GSMDXMLReader gXMLReader;
           
         /**
         * Fixed array of toggles for the viewers.
         * These toggles are used to determine if a viewer is zoomed to fit the window.
         */
        private final boolean[] gFit = new boolean[24];
        
        /**
         * Fixed array of toggles for the viewers.
         * These toggles are used to determine if tonemapping is on or off.
         */
        private final boolean[] gTonemap = new boolean[24];
        
        /**
         * Fixed array of toggles for the viewers.
         * These toggles are used to detect this tonemapping is discard or not.
         */
        private final int[] gDiscard = new int[24];
        /**
         * Fixed array of toggles for the viewers.
         * These toggles are used to set the brightness.
         */
        private final int[] gBrightness = new int[24];
        /**
         * Fixed of toggles for the viewers.
         * These toggles are used to set the preferred zooming.
         */
        private final int[] gPageFormat = new int[24];
	
	/**
	 * Holds the path of last loaded file.
	 */
	private File gLastLoadFolder = null;
	/**
	 * Holds the path of last saved file.
	 */
	private File gLastSaveFolder = null;
	
	/**
	 * Registry of IO plugins.
	 */
	private final TreeMap<String, OfflineViewerIOPlugin> gPlugins = new TreeMap<String, OfflineViewerIOPlugin>(new GSMDStringComparator());
	
	/**
	 * Plugins chosen for save, print and info actions; each stays null until one is selected.
	 */
	private OfflineViewerIOPlugin gSavePlugin = null;
	private OfflineViewerIOPlugin gPrintPlugin = null;
	/**
	 * First rendered print preview page; it stays null until a preview has been rendered.
	 */
	private File gFirstPrintPreviewPage = null;
	private OfflineViewerIOPlugin gInfoPlugin = null;
		
	/**
	 * Reference to the selected file
	 */
	private File gFile = null;
        
        /**
         * Reference to the file dialog
         */
        private GSMDFileChooser gDialog = null;

        /**
         * Component that the file dialog is centred on; a null value leaves the placement to the
         * dialog.
         */
        private Component gDialogCenter = null;
		
        /**
	 * The temporary working path of the OfflineViewer.
	 */
	private String gTempFolderPath = null;
	
        /**
         * This renderer is for normal rendering cycles for displaying the image or a page of the video in the viewer.
         */
	private final GSMDRenderer gRenderer = new GSMDRenderer();
        /**
         * This renderer is for separate render cycles on video, apart from the one used for displaying.
         */
	private final GSMDRenderer gVideoRenderer = new GSMDRenderer();
	
	/**
	 * References to rendered pages.
	 */
	private final ArrayList<File> gPrintPages = new ArrayList<File>( );
	/**
	 * Rendered print output as JPEG files, kept apart from gPrintPages so the two lists can be
	 * handled separately.
	 */
	private final ArrayList<File> gPrintJPEGs = new ArrayList<File>( );
        
        /**
         * Reference to the rendered frames of the video
         */
        private final ArrayList<File> gVideoFrames = new ArrayList<File>( );
	
	/**
	 * The current used page in the source for printing.
	 */
	private int gPrintSourcePage = -1;
	
	/**
	 * Trusted fingerprints.
	 */
	private final TreeSet< String > gTrustedFingerprints = new TreeSet< String >( new GSMDStringComparator() );
        
	/**
	 * Origin for the viewerCompare plugin.
	 */
	private Point gViewerCompareOrigin = null;
	/**
	 * Comparation point for the viewerCompare plugin.
	 */
	private Point gViewerComparePoint = null;
	
	/**
	 * This defines if a virtual keyboard is supported.
	 */
	private byte gVirtualKeyboardSupport = 0;
        
        /**
         * This indicates that the source needs to be reopened.
         */
        private boolean gSourceNeedsReopen = false;
        /**
         * Overlay for the image viewer.
         */
        private final GSMDOverlay gImageOverlay;
        /**
         * This is an JGSMD filter to filter out all allowed files
         */
        private final FileFilter gAllDalletiaFilesFilter = new AllDalletiaFilesFilter();
        /**
         * This is an JGSMD filter to filter files that contains translation information.
         */
        private final FileFilter gTranslateFileFilter = new TranslateFileFilter();
        /**
         * This is a filter that is used by the Open dialog to filter out any dalletia files
         */
        private final javax.swing.filechooser.FileFilter gDialogAllDalletiaFilesFilter = new DialogAllDalletiaFilesFilter();
        /**
         * This is a filter that is used by the Open dialog to filter out any text files
         */
        private final javax.swing.filechooser.FileFilter gDialogTextFilesFilter = new DialogTextFilesFilter();
        /**
         * This is a filter that is used by the Open dialog to filter out any JPG files
         */
        private final javax.swing.filechooser.FileFilter gDialogJPEGFilesFilter = new DialogJPEGFilesFilter();
        /**
         * This is a filter that is used by the Open dialog to filter out any AVI files
         */
        private final javax.swing.filechooser.FileFilter gDialogAVIFilesFilter = new DialogAVIFilesFilter();
        /**
         * This is a filter that is used by the Open dialog to filter out any XML files.
         */
        private final javax.swing.filechooser.FileFilter gDialogXMLFilesFilter = new DialogXMLFilesFilter();
        /**
         * Translation support.
         */
        private GSMDTranslate gTranslate = null;
	/**
	 * Default plugins.
	 */
	private final OfflineViewerPluginListItem gDefaultSavePlugin;
	/**
	 * Default print and info plugin entries. They are final and are set during construction, next
	 * to gDefaultSavePlugin.
	 */
	private final OfflineViewerPluginListItem gDefaultPrintPlugin;
	private final OfflineViewerPluginListItem gDefaultInfoPlugin;
        /**
         * This is the path of the OV application files
         */
        private File gApplicationFolder = null;
        /**
         * This is the name of the OfflineViewer without extension.
         */
        private String gApplicationName = null;
        
        /**
         * History of opened items, created together with the core.
         */
        private final OVHistory gHistory = new OVHistory();
	/**
	 * Overlay plugin registry.
	 */
	public final TreeMap<String, OfflineViewerOverlayPlugin> gOverlayPlugins = new TreeMap<String, OfflineViewerOverlayPlugin>(new GSMDStringComparator());
	/**
	 * Names of the overlay layers used for display, kept in insertion order. gOverlayPrintLayers
	 * holds the separate set used when printing.
	 */
	private final ArrayList<String> gOverlayLayers = new ArrayList<String>();
        private final ArrayList<String> gOverlayPrintLayers = new ArrayList<String>();
}
