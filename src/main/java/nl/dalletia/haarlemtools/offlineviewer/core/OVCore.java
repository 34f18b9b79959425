/*
 * Central controller of the viewer application. The constructor searches candidate folders for the
 * native media library through JNA and builds the shared GSMDSource, the XML parser and two
 * overlays. Windows, the thumbnail viewer and the history viewers are attached through setters,
 * and setSettings derives per-page defaults, plugins, keys and language from a settings object.
 * run() is meant for its own thread: it loads the IO and overlay plugins, then drains the action
 * queue that doAction fills from other threads, until terminate() is called. Every result goes to
 * OVCoreListener objects through notify* methods, each of which queues its work with
 * SwingUtilities.invokeLater. The settings, the dialog and the viewers must be set before run()
 * starts and before any file is opened, because those paths use them without null checks.
 */
package nl.dalletia.haarlemtools.offlineviewer.core;
import java.awt.Component;
import java.awt.Point;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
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
import com.sun.jna.Native;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Locale;
import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHArray;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLParsingListener;
import nl.dalletia.haarlemtools.jgsmedia.renderer.GSMDRenderListener;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSourceListener;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.offlineviewer.gui.OVHistoryViewer;
import nl.dalletia.haarlemtools.offlineviewer.io.LogStreamReader;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVHelper;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OVNoRenderException;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPlugin;
import nl.dalletia.haarlemtools.plugins.overlays.polygon.common.PolygonPlugin;
import nl.dalletia.haarlemtools.plugins.overlays.triggerlines.overlay.OverlayDrawer;
import org.jdom.Element;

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
        private static final String HKPHASE42013 = "HKPHASE42013";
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
        /**
         * SLF4J logger. It records the program directory and the resolved key folder in
         * setSettings, and interrupts in executeAndWait; most other messages go straight to
         * standard out.
         */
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
         * Panel that shows the raw source. setSourceViewer gives the new panel gSource and
         * detaches the previous panel, the same pattern the other viewer setters follow.
         */
        private OVSourceViewer gSourceViewer = null;
	
	/**
	 * Toggle the marker overlay in the open viewer.
	 */
	private boolean gOverlayToggle = false;
	/**
	 * Per-plugin hide flags flipped by the AnimViolatorMarkerOverlay, AnimTriggerlinesOverlay,
	 * AnimLanesOverlay and AnimANPROverlay actions. The image overlay skips a plugin whose flag is
	 * true; the print overlay paints a plugin only when its flag is false; the is*Visible methods
	 * combine them with isOverlayEnabled.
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
         * Set by notifyStart only when gsmd_crypto_init returns zero or more. notifyEnd calls
         * gsmd_crypto_finalize only when it is true, so finalize runs only after a successful
         * crypto init.
         */
        private boolean fCanDecrypt = false;
        
        /**
         * True from the start of openFile until the source listener reports sourceOpen or
         * sourceFailed. sourceClose passes it to listeners as closeForOpen and leaves gFile in
         * place while it is set.
         */
        private boolean gSourceOpening = false;
        
        /**
         * Set true in sourceOpen and false in sourceFailed. It is handed to listeners as the
         * wasOpen flag on a source close and on PasswordCancel.
         */
        private boolean gSourceIsOpen = false;
        
        /**
         * Shared parser for every XML path. setXML starts a parse, and the listener attached in
         * the constructor calls notifyXMLReady when the parse finishes, whether it worked or not.
         * Every call passes 20 as the second argument.
         */
        private final GSMDXML       gXMLParse = new GSMDXML();
        /**
         * Reader created from gXMLParse once its listener is attached. The thumbnails viewer, the
         * triggerline drawer in the image overlay and getXMLReader all share this one reader.
         */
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
	 * IO plugins currently in use, looked up by name in gPlugins by setSavePlugin, setPrintPlugin
	 * and setInfoPlugin. Each is null when its setting is empty or names no loaded plugin.
	 */
	private OfflineViewerIOPlugin gSavePlugin = null;
	private OfflineViewerIOPlugin gPrintPlugin = null;
	/**
	 * First page JPEG written by the plugin print preview. It is reset to null before each
	 * preview, so the first page of that preview is the one passed to notifyPrintPreviewReady.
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
         * Parent component for every file dialog in selectFile. It may stay null, and JFileChooser
         * then centres the dialog on the screen.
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
	 * Temporary render targets of a print preview, deleted by clearPrintJPEGs; the finished page
	 * images are kept apart in gPrintPages.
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
         * Chooser filter for XML files; selectFile installs it for file type 4, which the XML save
         * actions use.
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
         * Tracks recent and popular files and folders. openFile and the Close action update it,
         * setSettings points it at a folder under the app data path, and notifyEnd purges it at
         * shutdown.
         */
        private final OVHistory gHistory = new OVHistory();
	/**
	 * Overlay plugin registry.
	 */
	public final TreeMap<String, OfflineViewerOverlayPlugin> gOverlayPlugins = new TreeMap<String, OfflineViewerOverlayPlugin>(new GSMDStringComparator());
	/**
	 * Names of the overlay plugins the image overlay paints, in the order run() added them. Each
	 * name is a key into gOverlayPlugins.
	 */
	private final ArrayList<String> gOverlayLayers = new ArrayList<String>();
        /**
         * Names of the overlay plugins drawn by the print overlay through gRenderer, used for
         * print previews and for image saves that include overlays. run() fills it from the
         * printOverlays setting and keeps only names of loaded plugins.
         */
        private final ArrayList<String> gOverlayPrintLayers = new ArrayList<String>();

	/**
	 * Library search order: the application folder, then every gs*media* folder inside it, then
	 * all subfolders of each such folder, then the working directory, and on systems whose name
	 * lacks "windows" also /usr/lib. The first folder that loads ends the search; if none does, an
	 * UnsatisfiedLinkError listing the folders ends construction.
	 */
	public OVCore() {
		// Load the GS Media Library
		ArrayList<File> libFolders = new ArrayList<File>();

		libFolders.add(getApplicationFolder());
		// listFiles returns null when the application folder cannot be read, which is why the
		// result is checked before use.
		File gsmediadirs[] = findGSMediaFolders(getApplicationFolder());
		if (gsmediadirs != null && gsmediadirs.length > 0) {
			libFolders.addAll(Arrays.asList(gsmediadirs));
			for (File gsmd : gsmediadirs) {
				getSubFolders(gsmd, libFolders);
			}
		}

		libFolders.add(new java.io.File("."));
		
		// OS comes from the os.name system property, with an empty default, and is lower-cased for
		// every platform check in this class.
		if(!OS.toLowerCase().contains("windows"))
			libFolders.add(new java.io.File("/usr/lib"));
		
		GSMediaLibInterface lib = null;
		for (File folder : libFolders) {
			// loadGSMediaLibrary sets jna.library.path to this folder before each try and returns
			// null on a link or class error, so the loop simply moves on to the next folder.
			lib = loadGSMediaLibrary(JGSMDHFile.getFullPath(folder));
			if (lib != null)
				break;
		}
		
		if(lib==null) {
			StringBuilder dirs = new StringBuilder(libFolders.get(0).getPath());
			for (File dir : libFolders) {
				dirs.append(";").append(dir.getPath());
			}
			throw new UnsatisfiedLinkError("GS Media Library not found in: " + dirs);
		}
		
		gsMLib = lib;
		gSource = new GSMDSource(gsMLib);
		gXMLParse.setProperty("language", "ENG");	// currently always use ENG	
		
		// OVText takes the native library version, so it can only be built after gsMLib has been
		// assigned.
		gText = new OVText(VERSION, this.getMediaLibVersion());
		
		gDefaultSavePlugin = new OfflineViewerPluginListItem(gText.getTextDefaultSavePlugin());
		gDefaultPrintPlugin = new OfflineViewerPluginListItem(gText.getTextDefaultPrintPlugin());
		gDefaultInfoPlugin = new OfflineViewerPluginListItem(gText.getTextDefaultInfoPlugin());
		
		// Overlay for the image and histogram viewers. The shorter paintOverlay overload forwards
		// to the full one with a viewport origin of (0, 0).
		gImageOverlay = new GSMDOverlay() {
			@Override
			public void paintOverlay(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int databarHeight, int viewportWidth, int viewportHeight) {
				paintOverlay(g, index, discard, fit, cx, cy, imageWidth, imageHeight, databarHeight, 0, 0, viewportWidth, viewportHeight);
			}
			
			@Override
			public void paintOverlay(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int databarHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
				Graphics2D g2d = (Graphics2D)g;
				
				// Plugin layers are drawn only when the global overlay flag is off and the image
				// is wider than 2500 pixels. The compare rectangle further down is drawn in every
				// case.
				if(!gOverlayToggle && OVCore.isHighresImage(imageWidth)) {
					for(String layer : gOverlayLayers) {
						OfflineViewerOverlayPlugin plugin = gOverlayPlugins.get(layer);
						
						if(plugin != null) {
							// Each plugin gets its own clip before painting, so one plugin's clip
							// never limits the next one.
							int paintableArea = plugin.getPaintableArea();
							OVHelper.clipArea(g2d, paintableArea, index, discard, fit, cx, cy, imageWidth, imageHeight, databarHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
							// Only the four names tested here can be hidden one by one, compared
							// without regard to case; any other plugin name falls to false and is
							// painted.
							if( plugin.getName().equalsIgnoreCase("TriggerLines") ? gTriggerlinesOverlayToggle :
								plugin.getName().equalsIgnoreCase("ViolatorMarker") ? gViolatorMarkerOverlayToggle :
								plugin.getName().equalsIgnoreCase("Lanes") ? gLanesOverlayToggle : 
								plugin.getName().equalsIgnoreCase("ANPR") ? gANPROverlayToggle :
								false) {
								continue;
							} else {
								// Polygon and loops plugins take their shape from the image
								// viewer: the whole polygon list when it has entries, otherwise
								// the viewer's single polygon.
								if((plugin.getName().equalsIgnoreCase("polygon") || plugin.getName().equalsIgnoreCase("loops")) && plugin instanceof PolygonPlugin) {
									
									if (gImageViewer.getPolygonList().size() > 0){
										plugin.setPolygonList(gImageViewer.getPolygonList());
									}else {
										plugin.setPolygon(gImageViewer.getPolygon());
									}
								}
								
								// The default matches the value SetTriggerlineType stores when it
								// gets no data.
								String triggerlinesTypeString = getProperty("triggerlineType","Only triggerline");
								
								if (plugin.getName().equalsIgnoreCase("TriggerLines")){
									// "None" skips the triggerline layer. Both 10% marking modes
									// go straight to the plugin's own paint. Any other value first
									// tries coordinates stored in the XML.
									if ("None".equalsIgnoreCase(triggerlinesTypeString)) {
										continue;
									}else if("Add 10% markings".equalsIgnoreCase(triggerlinesTypeString)||"Only 10% markings".equalsIgnoreCase(triggerlinesTypeString)) {
										//do nothing
									} else {									
										// check if existing triggerline values are available in XML
										OverlayDrawer gOverlayDrawer = new OverlayDrawer();
										// A new drawer is made for each paint and given the
										// current XML document. When that XML holds triggerline
										// coordinates they are drawn directly and the plugin's own
										// paint is skipped for this layer; an IOException from
										// drawing is printed and the layer still counts as done.
										gOverlayDrawer.setViewer(OVCore.this);
										gOverlayDrawer.open(gXMLReader.getXMLDoc());
									
										if(gOverlayDrawer.isXMLTriggerlineCoordinateAvailable()==true) {
											System.out.println("Draw triggerline from XML coordinates");
											try {
												gOverlayDrawer.drawTriggerline(null, g, index, discard, fit, cx, cy, imageWidth,
														imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight,1, -1);
											} catch (IOException e) {
												e.printStackTrace();
											}
											continue;
										}
									}
								}
								
								// On screen the scale factor is fixed at 1.0; the print overlay
								// instead passes a scale computed from the viewport size.
								plugin.paint(g, index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight, 1.0);
							}
						}
					}
				}
				// The clip is widened to image, databar and viewer areas together, replacing
				// whatever clip the last plugin left, before the compare rectangle is drawn.
				OVHelper.clipArea(g2d, OfflineViewerOverlayPlugin.AREA_IMAGE + OfflineViewerOverlayPlugin.AREA_DATABAR + OfflineViewerOverlayPlugin.AREA_VIEWER, index, discard, fit, cx, cy, imageWidth, imageHeight, databarHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
				// getMouseDif returns an empty rectangle unless both compare points are set and an
				// image viewer exists, and the drawing below is then skipped.
				Rectangle cmpRect = getMouseDif(index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
				if(!cmpRect.isEmpty()) {
					Stroke oldStroke = g2d.getStroke(); 
					g2d.setStroke(new BasicStroke(2));
					g2d.setColor(Color.black);
					// XOR against white makes the black outline invert what lies beneath, so it
					// shows on light and dark pixels alike. setPaintMode and the saved stroke then
					// restore the Graphics state for the painting that follows.
					g2d.setXORMode(Color.white);
					g2d.drawRect(cmpRect.x, cmpRect.y, cmpRect.width, cmpRect.height);
					g2d.setPaintMode();
					g2d.setStroke(oldStroke); 
				}
			}
		};
		
		// Overlay installed on gRenderer, so it applies to print previews and to image saves that
		// use a render job. It walks gOverlayPrintLayers, has no triggerline or polygon handling,
		// and passes each plugin a scale derived from the viewport size.
		GSMDOverlay gPrintOverlay = new GSMDOverlay() {
			@Override
			public void paintOverlay(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int databarHeight, int viewportWidth, int viewportHeight) {
				paintOverlay(g, index, discard, fit, cx, cy, imageWidth, imageHeight, databarHeight, 0, 0, viewportWidth, viewportHeight);
			}
			
			@Override
			public void paintOverlay(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int databarHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
				Graphics2D g2d = (Graphics2D)g;
				// OVHelper turns the viewport size into a pixel scale, so plugins draw in
				// proportion to the rendered output size.
				double pixelScale = OVHelper.calcPixelScale(viewportWidth, viewportHeight);
				
				if(!gOverlayToggle && OVCore.isHighresImage(imageWidth)) {
					for(String layer : gOverlayPrintLayers) {
						OfflineViewerOverlayPlugin plugin = gOverlayPlugins.get(layer);
						if(plugin != null) {
							// The test is inverted compared with the screen overlay: a named
							// plugin is painted when its hide flag is off, and any other name
							// always evaluates to true.
							if( plugin.getName().equalsIgnoreCase("TriggerLines") ? !gTriggerlinesOverlayToggle :
								plugin.getName().equalsIgnoreCase("ViolatorMarker") ? !gViolatorMarkerOverlayToggle :
								plugin.getName().equalsIgnoreCase("Lanes") ? !gLanesOverlayToggle : 
								plugin.getName().equalsIgnoreCase("ANPR") ? !gANPROverlayToggle :
								true) {
								int paintableArea = plugin.getPaintableArea();
								OVHelper.clipArea(g2d, paintableArea, index, discard, fit, cx, cy, imageWidth, imageHeight, databarHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
								plugin.paint(g, index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight, pixelScale);
							}
						}
					}
				}
			}
		};
		
		// Outside Windows the keyboard support starts at -1, which makes showKeyboard return
		// without doing anything.
		if(!OS.toLowerCase().contains("windows"))
			gVirtualKeyboardSupport = -1;

		// The per-page arrays are indexed by page + 1, so pages -1 to 17 fill slots 0 to 18 of the
		// 24. Pages 4 and 5 start fitted at discard 2; every other page starts unfitted at 0 with
		// no tonemap and no brightness shift.
		for(int i = -1; i <= 17; i++) {
			gFit[i+1] = (i == 4 || i == 5);
			gTonemap[i+1] = false;
			gDiscard[i+1] = (i == 4 || i == 5) ? 2 : 0;
			gBrightness[i+1] = 0;
			gPageFormat[i+1] = 0;
		}
		gXMLParse.setParamNameColor(OVColors.clDalletia);
		
		// note that this listener is NOT called in the same thread as the UI controller created from this starter object
		// so do NOT directly change variables owned by that thread, because it may interfere with the proper flow of things
		// (notify events must be synchronized since they can arrive from sub threads and must be dispatched to the EDT in that order!)
		gXMLParse.addXMLParsingListener(new GSMDXMLParsingListener() {
			@Override
			public void XMLReady() {
				// Success and failure both go to notifyXMLReady, which reads the parser's error
				// type to choose between styled output and the plain fallback view.
				notifyXMLReady();
			}
			
			@Override
			public void XMLFailed() {
				notifyXMLReady();
			}
			
			@Override
			public void XMLUpdate() {}
		});
		gXMLReader = gXMLParse.createReader();

		// note that this listener is NOT called in the same thread as the UI controller created from this starter object
		// so do NOT directly change variables owned by that thread, because it may interfere with the proper flow of things
		// (notify events must be synchronized since they can arrive from sub threads and must be dispatched to the EDT in that order!)
		GSMDSourceListener gSourceListener = new GSMDSourceListener() {
			@Override
			public void sourceOpen(int warning, int at) {
				// sourceOpen ends the opening phase and marks the source open. The video viewer is
				// stepped back to position 0, so a video viewer must be attached before any file
				// is opened.
				gSourceOpening = false;
				gSourceIsOpen = true;
				gVideoViewer.stepTo(0); 
				// With startAtFirstImage set to "yes" the page is forced to 4 and the image viewer
				// jumps to index 0. Otherwise the page from the last FileNext or FilePrevious
				// action is used, 4 at start.
				boolean startAtStart = getSetting("startAtFirstImage", "no").equalsIgnoreCase("yes");
				int page = startAtStart ? 4 : gPreferredViewerPage;
				if(startAtStart)
					gImageViewer.setIndex(0);
				// A preferred page with nothing to show is set to -1, and the first page with
				// content is then taken: 4 when there are images, 5 when there are frames, 6 when
				// gActiveXMLPlugin is set, otherwise 7. Example: preferred page 4 with no images
				// and 30 frames ends on page 5.
				if(page == 4 && gSource.getTotalImageCount() <= 0)
					page = -1;
				else
				if(page == 5 && gSource.getTotalFrameCount() <= 0)
					page = -1;
				else
				if(page == 6 && gActiveXMLPlugin == null)
					page = -1;
				if(page == -1) {
					if(gSource.getTotalImageCount() > 0)
						page = 4;
					else
					if(gSource.getTotalFrameCount() > 0)
						page = 5;
					else
					if(gActiveXMLPlugin != null)
						page = 6;
					else
						page = 7;
				}
				
				// The XML embedded in the source is handed to the parser here; its result reaches
				// listeners later through notifyXMLReady.
				gXMLParse.setXML(gSource.getXML(), 20);

				// The plate viewer is asked to show index 1, and the index it then reports is
				// clamped to the image range before dimensions are read.
				if(gPlateViewer != null) {
					gPlateViewer.setIndex(1); // show plate
					int index = gPlateViewer.getIndex();
					int imageCount = gSource.getTotalImageCount();
					// Clamp example: with 3 images and index 5, min(2, 5) gives 2 and max(0, 2)
					// keeps 2; with 0 images the inner min gives -1 and the outer max turns it
					// into 0.
					index = Math.max(0, Math.min(imageCount - 1, index));
					Dimension dims = gSource.getDimensions(index, 0);
					// The image before the chosen one decides visibility: when it has no size
					// (0x0, as for index 0) the plate viewer is shown, when its width-to-height
					// ratio is below 0.3 it is hidden, and otherwise visibility stays as it was.
					// Example: a 120x500 image gives 0.24, so the viewer is hidden.
					Dimension dbDims = index > 0 ? gSource.getDimensions(index - 1, 0) : new Dimension();
					if(dbDims.height == 0 && dbDims.width == 0)
						((GSMDVIViewer)gPlateViewer).setVisible(true);
					else
					if(((double)dbDims.width / (double)dbDims.height) < 0.3)
						((GSMDVIViewer)gPlateViewer).setVisible(false);
					gPlateViewer.setTonemap(true);
					// Sizing always uses image 1, whatever index was chosen: the width is capped
					// at 300 and the height keeps the aspect ratio. Example: a 1200x400 image
					// gives 300 wide and round(400 / 1200 * 300) = 100 high.
					dims = gSource.getDimensions(1, 0); // get panoramic image dimensions
					Dimension limDims = new Dimension(Math.min(300, dims.width), (int)Math.round(((double)dims.height / (double)dims.width) * Math.min(300, dims.width)));
					((Component)gPlateViewer).setMinimumSize(limDims);
					((Component)gPlateViewer).setMaximumSize(limDims);
					((Component)gPlateViewer).setPreferredSize(limDims);
					// Minimum, maximum and preferred size are all the same value, so the layout
					// cannot stretch the plate viewer; revalidating the parent makes the new size
					// take effect.
					OVCoreHelper.revalidate(((Component)gPlateViewer).getParent());
				}
				// Listeners get the chosen page through the Swing event queue, after the XML parse
				// has been started.
				notifyOpen(page);
			}

			@Override
			public void sourceFailed(int error, int at) {
				gSourceOpening = false;
				gSourceIsOpen = false;
				gVideoViewer.stepTo(0);
				// Error -27 reported with an at value of 2 asks the user for a password with retry
				// 0, and no open error is reported.
				if(at == 2 && error == -27)
					notifyWantPassword(0);
				else {
					// Any other failure chooses a page exactly as sourceOpen does, so whatever was
					// read can still be shown. The open error is then sent with types 0, 4, 5, 7
					// and 6, in that order.
					boolean startAtStart = getSetting("startAtFirstImage", "no").equalsIgnoreCase("yes");
					int page = startAtStart ? 4 : gPreferredViewerPage;
					if(startAtStart)
						gImageViewer.setIndex(0);
					if(page == 4 && gSource.getTotalImageCount() <= 0)
						page = -1;
					else
					if(page == 5 && gSource.getTotalFrameCount() <= 0)
						page = -1;
					else
					if(page == 6 && gActiveXMLPlugin == null)
						page = -1;
					if(page == -1) {
						if(gSource.getTotalImageCount() > 0)
							page = 4;
						else
						if(gSource.getTotalFrameCount() > 0)
							page = 5;
						else
						if(gActiveXMLPlugin != null)
							page = 6;
						else
							page = 7;
					}
					gXMLParse.setXML(gSource.getXML(), 20);
					notifyOpen(page);
					notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(error)));
					notifyError(4, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(error)));
					notifyError(5, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(error)));
					notifyError(7, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(error)));
					notifyError(6, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(error)));
				}
			}

			@Override
			public void sourceTileRenderStart() {
				notifyRenderStart();
			}

			@Override
			public void sourceTileReady(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
				notifyRenderUpdate();
			}

			@Override
			public void sourceTileFailed(int error, int at, int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
				// A negative tile index is reported as a video error with type 5 and any other
				// index as an image error with type 4. A render update follows in both cases so
				// the viewers redraw.
				if(index < 0)
					notifyError(5, gText.getTextVideoError(), gText.getTextVideoErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(error)));
				else
					notifyError(4, gText.getTextImageError(), gText.getTextImageErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(error)));
				notifyRenderUpdate();
			}

			@Override
			public void sourceTileRenderStop() {
				notifyRenderReady();
			}

			@Override
			public void sourceClose() {
				// Every overlay plugin clears its data before listeners hear about the close.
				// gFile is dropped only when no open is in progress, so the file just set by
				// openFile survives a close reported while gSourceOpening is true.
				for(OfflineViewerOverlayPlugin plugin : gOverlayPlugins.values()) {
					plugin.clear();
				}
				notifyClose(gSourceOpening, gSourceIsOpen);
				if(!gSourceOpening)
					gFile = null;
			}

			@Override
			public void sourceFrameRenderStart() {
				notifyRenderStart();
			}

			@Override
			public void sourceFrameReady(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
				notifyRenderUpdate();
			}

			@Override
			public void sourceFrameFailed(int error, int at, int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
				notifyError(5, gText.getTextVideoError(), gText.getTextVideoErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(error)));
				notifyRenderUpdate();
			}

			@Override
			public void sourceDatabarPositionUpdated(int oldValue, int newValue) {
				notifyRenderUpdate();
			}

			@Override
			public void sourceFrameRenderStop() {
				notifyRenderReady();
			}};
		// Both renderers read from the same source. Only gRenderer carries the print overlay;
		// gVideoRenderer renders the video frames for saveVideo without overlays.
		gSource.addSourceListener(gSourceListener);
		gRenderer.setSource(gSource);
		gRenderer.setOverlay(gPrintOverlay);
		gVideoRenderer.setSource(gSource);
	}

    /**
     * setXSLT reapplies the stylesheet chosen by xmlViewType before the parse starts, so a changed
     * view type takes effect. Settings must already be set, because setXSLT reads them without a
     * null check.
     */
    public void loadXml(String value) {
        setXSLT();
        gXMLParse.setXML(value, 20);
    }

    /**
     * Parses again the XML currently held by the source, picking up the present stylesheet choice.
     */
    public void reloadXML() {
        loadXml(gSource.getXML());
    }

    /**
     * Strictly greater than 2500: an image 2500 wide gets no plugin overlays, while one 2501 wide
     * does.
     */
    private static boolean isHighresImage(int imageWidth) {
        return imageWidth > 2500;
    }

    /**
     * Must run before any selectFile call, because every branch there uses gDialog without a null
     * check.
     */
    public void createControls() {
        gDialog = new GSMDFileChooser();
    }

    /**
     * Each listener receives every notify* event, run later on the Swing event thread.
     */
    public void addCoreListener(OVCoreListener listener) {
        gListeners.add(listener);
    }

    public void removeCoreListener(OVCoreListener listener) {
        gListeners.remove(listener);
    }

    /**
     * File name part of the class's code source location: the jar name when packaged, or the
     * folder name when running from compiled classes.
     */
    private static String getJarName()
    {
        return new File(OVCore.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getName();
    }

    /**
     * Only tests whether that name contains ".jar".
     */
    private static boolean runningFromJAR()
    {
        String jarName = getJarName();

        return (jarName.contains(".jar"));
    }

    /**
     * The jar's folder when packaged, otherwise the working directory. setSettings uses it to
     * resolve key folders given as "./..." on Windows.
     */
    public static String getProgramDirectory()
    {
        if (runningFromJAR())
        {
            return getCurrentJARDirectory();
        }
        return getCurrentProjectDirectory();
    }

    private static String getCurrentProjectDirectory()
    {
        return new File("").getAbsolutePath();
    }

    private static String getCurrentJARDirectory()
    {
        try
        {
            // toURI decodes escaped characters such as %20 in the location before the path is
            // taken. A malformed URI prints its message and yields null.
            return new File(OVCore.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI().getPath())
                    .getParent();
        }
        catch (URISyntaxException exception)
        {
            System.err.println(exception.getMessage());
            return null;
        }
    }

    /**
     * Assigning a different settings object rebuilds everything derived from it; passing the
     * object already held does nothing. With null, the image, video and plate viewers are unlinked
     * and every derived value returns to its default, so those three viewers must be set first.
     */
    public void setSettings(GSMDSettings settings) {
        if (gSettings != settings) {
            gSettings = settings;
            if (gSettings == null) {
                // A font factor of 1 leaves the dialog fonts at their present size; updateFontSize
                // returns at once while the dialog is still null.
                updateFontSize(gDialog, "1");
                gImageViewer.unlinkAll();
                gVideoViewer.unlinkAll();
                gPlateViewer.unlinkAll();
                gTranslate = null;
                gXMLParse.setProperty("language", "ENG");
                File gTempFolder = null;
                gTempFolderPath = null;
                gPrintPlugin = null;
                gSavePlugin = null;
                gInfoPlugin = null;
                gTrustedFingerprints.clear();
                gSource.setKeyFolder(null);
                gSource.setTempKeyFolder(null);
                // -1 and 999 are the same fallbacks the non-null branch uses when the
                // normalization settings are missing or not numeric.
                gSource.setNormalizeLowPct(-1.0);
                gSource.setNormalizeHighPct(999.0);
                gXMLParse.setXSLT(null);
                gHistory.setHistoryFolder(null);

                // Listeners and overlay plugins are told about each display-related setting so
                // they read it again, now from its default.
                notifySettingUpdated("compactUI");
                notifySettingUpdated("useoldpadlockicon");
                notifySettingUpdated("databarseparate201402");
                notifySettingUpdated("databarPosition");
                notifySettingUpdated("violatorMarkerType");
                notifySettingUpdated("triggerlineType");
                notifySettingUpdated("historyFilesFolders");
                notifySettingUpdated("historyPopularRecent");
            }
            else {
                // Temporary files, including a Keys subfolder handed to the source as its
                // temporary key folder, live under tmp in the app data folder.
                File gTempFolder = new File(gSettings.getAppDataFolderPath()+"/tmp");
                gSource.setTempKeyFolder(new File(gTempFolder, "Keys"));
                double normLo = JGSMDHString.toDouble(getSetting("normalizationLowPct", "-1"), -1.0);
                double normHi = JGSMDHString.toDouble(getSetting("normalizationHighPct", "999"), 999.0);
                gSource.setNormalizeLowPct(normLo);
                gSource.setNormalizeHighPct(normHi);

                // fontsize acts as a factor on the current font sizes: 1.25 turns a 12 point font
                // into 15.
                updateFontSize(gDialog, getSetting("fontsize", "1"));

                String language;
                if (gSettings == null) {
                    language = "ENG";
                }
                else {
                    language = gSettings.getSetting("language", "ENG");
                }

                // The translator is rebuilt for each new settings object from the application
                // name, both data folders, the stored language and the built-in texts. The parser
                // then uses whatever language the translator reports, which may differ from the
                // value requested.
                gTranslate = new GSMDTranslate(getApplicationName(), gSettings.getAppDataFolderPath(), gSettings.getProgAppDataFolderPath(), language, gText.getTexts());
                gXMLParse.setProperty("language", gTranslate.getLanguage());

                // The temporary folder is created if it is missing; saveVideo and printPreview
                // write their JPEGs into gTempFolderPath.
                if (!gTempFolder.exists()) {
                    gTempFolder.mkdirs();
                }
                gTempFolderPath = JGSMDHFile.getFullPath(gTempFolder);

                // The fingerprint list defaults to fingerprints.txt in the app data folder.
                // Loading it replaces the trusted set and notifies listeners.
                File file = new File(gSettings.getSetting("trustedfingerprints", gSettings.getAppDataFolderPath()+"/fingerprints.txt"));
                loadTrustedFingerprints(file);

                // The plugin already in use serves as the fallback name, so a missing setting
                // keeps the current choice. Before run() has loaded any plugin the lookup finds
                // nothing and the plugin stays null; run() applies these settings again
                // afterwards.
                String printpluginname = (gPrintPlugin == null) ? "" : gPrintPlugin.getName();
                setPrintPlugin(gSettings.getSetting("printPlugin", printpluginname));
                String savepluginname = (gSavePlugin == null) ? "" : gSavePlugin.getName();
                setSavePlugin(gSettings.getSetting("savePlugin", savepluginname));
                String infopluginname = (gInfoPlugin == null) ? "" : gInfoPlugin.getName();
                setInfoPlugin(gSettings.getSetting("infoPlugin", infopluginname));

                // The default key folder is Keys inside the application folder.
                File keyFolder = new File(getApplicationFolder(), "Keys");
                LOGGER.info("programdir {}", getProgramDirectory());

                String keyFolder1 = gSettings.getSetting("keyFolder", JGSMDHFile.getFullPath(keyFolder));

                // On Windows a relative "./" key folder is resolved against the program directory
                if (OS.toLowerCase().contains("windows") && (keyFolder1).startsWith("./"))
                {
                    // Example: a keyFolder of "./Keys" with program directory C:\OV becomes
                    // C:\OV/Keys; substring(2) removes the leading "./".
                    keyFolder1 = getProgramDirectory() + "/" + keyFolder1.substring(2);
                    LOGGER.info(">> {}", keyFolder1);
                    gSource.setKeyFolder(new File(keyFolder1));
                }
                else
                {
                    // Every other value, including absolute paths, and relative paths on other
                    // systems, is passed to the source as stored.
                    gSource.setKeyFolder(new File(gSettings.getSetting("keyFolder", JGSMDHFile.getFullPath(keyFolder))));
                }

                // Fit defaults to on and is off only for "no"; tonemap defaults to off and is on
                // for any value other than "no".
                boolean defaultImageFit = !gSettings.getSetting("defaultImageFit", "yes").equalsIgnoreCase("no");
                boolean defaultVideoFit = !gSettings.getSetting("defaultVideoFit", "yes").equalsIgnoreCase("no");
                boolean defaultImageTonemap = !gSettings.getSetting("defaultImageTonemap", "no").equalsIgnoreCase("no");
                boolean defaultVideoTonemap = !gSettings.getSetting("defaultVideoTonemap", "no").equalsIgnoreCase("no");
                // Discard and shift fall back to 2 and 0 when the stored text is not a number.
                int defaultImageDiscard = JGSMDHString.toInteger(gSettings.getSetting("defaultImageDiscard", "2"), 2);
                int defaultVideoDiscard = JGSMDHString.toInteger(gSettings.getSetting("defaultVideoDiscard", "2"), 2);
                int defaultImageShift = JGSMDHString.toInteger(gSettings.getSetting("defaultImageShift", "0"), 0);
                int defaultVideoShift = JGSMDHString.toInteger(gSettings.getSetting("defaultVideoShift", "0"), 0);

                // Per-type defaults, indexed by type + 1; only types 4 and 5 get the configured values
                for (int i = -1; i <= 17; i++) {
                    // This loop overwrites every per-page change made since start, such as a zoom
                    // chosen on the image page, with the new defaults.
                    gFit[i+1] = (i == 4) ? defaultImageFit : ((i == 5) ? defaultVideoFit : false);
                    gTonemap[i+1] = (i == 4) ? defaultImageTonemap : ((i == 5) ? defaultVideoTonemap : false);
                    gDiscard[i+1] = (i == 4) ? defaultImageDiscard : ((i == 5) ? defaultVideoDiscard : 0);
                    gBrightness[i+1] = (i == 4) ? defaultImageShift : ((i == 5) ? defaultVideoShift : 0);
                    gPageFormat[i+1] = 0;
                }

                File XSLTFile = new File(gSettings.getSetting("xmlstylesheet", gSettings.getAppDataFolderPath()+"/xmlstylesheet.xsl"));
                setXSLT();
                notifySettingUpdated("compactUI");
                notifySettingUpdated("useoldpadlockicon");
                notifySettingUpdated("databarseparate201402");
                notifySettingUpdated("databarPosition");
                notifySettingUpdated("violatorMarkerType");
                notifySettingUpdated("triggerlineType");
                // History lives in the history subfolder of the app data folder.
                gHistory.setHistoryFolder(new File(gSettings.getAppDataFolderPath()+"/history"));
                notifySettingUpdated("historyFilesFolders");
                notifySettingUpdated("historyPopularRecent");
            }
        }
    }

    /**
     * Only the exact, case-sensitive view type "Evidence data" applies the stylesheet file; any
     * other value, including the default "Raw XML", clears it. The stylesheet path defaults to
     * xmlstylesheet.xsl in the app data folder, and settings must be set.
     */
    public void setXSLT(){
        String xmlViewTypeString = getSetting("xmlViewType", "Raw XML");
        File XSLTFile = new File(gSettings.getSetting("xmlstylesheet", gSettings.getAppDataFolderPath()+"/xmlstylesheet.xsl"));
        Throwable res =  null;
        if ("Evidence data".equals(xmlViewTypeString)) {
            res = gXMLParse.setXSLT(XSLTFile);
        }
        else {
            res = gXMLParse.setXSLT(null);
        }
    }

    public GSMDSettings getSettings()
    {
        return gSettings;
    }

    /**
     * Returns an empty string when either the text info or the translator is missing, so callers
     * never get null.
     */
    @Override
    public String getText(GSMDTextInfo value)
    {
        return value != null && gTranslate != null ? gTranslate.getText(value) : "";
    }

    /**
     * Only raises the flag. The run loop checks it once per pass, after the current action is
     * done, then runs its shutdown steps; isStopped becomes true when those are finished.
     */
    public void terminate() {
        gTerminated = true;
    }

    public boolean isTerminated() {
        return gTerminated;
    }

    /**
     * Detaches the old viewer from the source and from the overlay before attaching the new one.
     * Only GSMDVIViewer instances get the overlay; passing the same viewer does nothing, and null
     * only detaches.
     */
    public void setImageViewer(GSMDViewer viewer) {
        if (gImageViewer != viewer) {
            if (gImageViewer != null) {
                gImageViewer.setSource(null);
                if (gImageViewer instanceof GSMDVIViewer) {
                    ((GSMDVIViewer)gImageViewer).setOverlay(null);
                }
            }
            gImageViewer = viewer;
            if (gImageViewer != null) {
                gImageViewer.setSource(gSource);
                if (gImageViewer instanceof GSMDVIViewer) {
                    ((GSMDVIViewer)gImageViewer).setOverlay(gImageOverlay);
                }
            }
        }
    }

    public GSMDViewer getImageViewer() {
        return gImageViewer;
    }

    /**
     * A newly attached plate viewer is hidden unless plateCutout is "yes"; the cast requires it to
     * be a GSMDVIViewer, and reading the setting requires settings to be set.
     */
    public void setPlateViewer(GSMDViewer viewer) {
        if (gPlateViewer != viewer) {
            if (gPlateViewer != null) {
                gPlateViewer.setSource(null);
            }
            gPlateViewer = viewer;
            if (gPlateViewer != null) {
                if (!getSetting("plateCutout", "no").equalsIgnoreCase("yes")) {
                    ((GSMDVIViewer)gPlateViewer).setVisible(false);
                }
                gPlateViewer.setSource(gSource);
            }
        }
    }

    public GSMDViewer getPlateViewer() {
        return gPlateViewer;
    }

    public void setVideoViewer(GSMDViewer viewer) {
        if (gVideoViewer != viewer) {
            if (gVideoViewer != null) {
                gVideoViewer.setSource(null);
            }
            gVideoViewer = viewer;
            if (gVideoViewer != null) {
                gVideoViewer.setSource(gSource);
                // The zoom limit comes from videoDiscardLimit, default 1, the same setting the
                // SetVideoDiscardLimit action updates; text that is not a number also gives 1.
                int defaultFitDiscard = JGSMDHString.toInteger(getProperty("videoDiscardLimit", "1"), 1);
                gVideoViewer.setZoomLimit(defaultFitDiscard);
            }
        }
    }

    public GSMDViewer getVideoViewer() {
        return gVideoViewer;
    }

    /**
     * The thumbnails viewer receives the source and the shared XML reader, and gHistory is told
     * about it; the previous viewer loses all three.
     */
    public void setThumbnailsViewer(GSMDThumbnails viewer) {
        if (gThumbnailsViewer != viewer) {
            if (gThumbnailsViewer != null) {
                gThumbnailsViewer.setSource(null);
                gThumbnailsViewer.setXMLReader(null);
                gHistory.setThumbnailsViewer(null);
            }
            gThumbnailsViewer = viewer;
            if (gThumbnailsViewer != null) {
                gThumbnailsViewer.setSource(gSource);
                gThumbnailsViewer.setXMLReader(gXMLReader);
                gHistory.setThumbnailsViewer(gThumbnailsViewer);
            }
        }
    }

    public GSMDThumbnails getThumbnailsViewer() {
        return gThumbnailsViewer;
    }

    /**
     * A GSMDVIViewer used for the histogram shares the image overlay, so its plugin layers and the
     * compare rectangle appear there as well.
     */
    public void setHistogramViewer(GSMDViewer viewer) {
        if (gHistogramViewer != viewer) {
            if (gHistogramViewer != null) {
                gHistogramViewer.setSource(null);
                if (gHistogramViewer instanceof GSMDVIViewer) {
                    ((GSMDVIViewer)gHistogramViewer).setOverlay(null);
                }
            }
            gHistogramViewer = viewer;
            if (gHistogramViewer != null) {
                gHistogramViewer.setSource(gSource);
                if (gHistogramViewer instanceof GSMDVIViewer) {
                    ((GSMDVIViewer)gHistogramViewer).setOverlay(gImageOverlay);
                }
            }
        }
    }

    public GSMDViewer getHistogramViewer() {
        return gHistogramViewer;
    }

    public void setSourceViewer(OVSourceViewer viewer) {
        if (gSourceViewer != viewer) {
            if (gSourceViewer != null) {
                gSourceViewer.setSource(null);
            }
            gSourceViewer = viewer;
            if (gSourceViewer != null) {
                gSourceViewer.setSource(gSource);
            }
        }
    }

    public OVSourceViewer getSourceViewer() {
        return gSourceViewer;
    }

    public void setDialogCenter(Component value) {
        if (gDialogCenter != value) {
            gDialogCenter = value;
        }
    }

    public Component getDialogCenter() {
        return gDialogCenter;
    }

    /**
     * The history viewers are stored in gHistory, not in this class.
     */
    public void setHistoryRecentFilesViewer(OVHistoryViewer viewer) {
        gHistory.setRecentFilesViewer(viewer);
    }

    public OVHistoryViewer getHistoryRecentFilesViewer() {
        return gHistory.getRecentFilesViewer();
    }

    public void setHistoryRecentFoldersViewer(OVHistoryViewer viewer) {
        gHistory.setRecentFoldersViewer(viewer);
    }

    public OVHistoryViewer getHistoryRecentFoldersViewer() {
        return gHistory.getRecentFoldersViewer();
    }

    public void setHistoryPopularFilesViewer(OVHistoryViewer viewer) {
        gHistory.setPopularFilesViewer(viewer);
    }

    public OVHistoryViewer getHistoryPopularFilesViewer() {
        return gHistory.getPopularFilesViewer();
    }

    public void setHistoryPopularFoldersViewer(OVHistoryViewer viewer) {
        gHistory.setPopularFoldersViewer(viewer);
    }

    public OVHistoryViewer getHistoryPopularFoldersViewer() {
        return gHistory.getPopularFoldersViewer();
    }

    /**
     * Adds the GUI texts to the translator; the call does nothing until setSettings has created
     * one.
     */
    public void setGUITexts(String texts[]) {
        if (gTranslate != null) {
            gTranslate.appendTexts(0, texts);
        }
    }

    public String getMediaLibVersion()
    {
        return gsMLib.gsmd_lib_version();
    }

    /**
     * Worker loop. It initialises the native library, loads plugins and overlays, then handles
     * queued actions until terminate() is called, and finally shuts everything down. Settings must
     * be set beforehand, because they are read here without a null check.
     */
    @Override
    public void run() {
        gStopped = false;
        // notifyStart initialises the native library; if that fails it terminates the core, and
        // the action loop below never runs.
        notifyStart();
        // push the language
        notifyLanguageChanged();
        // Load the plugins
        loadPlugin(String.format("nl.dalletia.haarlemtools.plugins.%s.plugin.%s", "DZPDF2014".toLowerCase(Locale.ENGLISH), "DZPDF2014"));
        // Each class name is the package segment, lower-cased with the English locale so locale
        // casing rules cannot change it, followed by the class name. A plugin that fails to load
        // reports an error and is skipped.
        loadPlugin(String.format("nl.dalletia.haarlemtools.plugins.%s.plugin.%s", "HKPHASE42013".toLowerCase(Locale.ENGLISH), "HKPHASE42013"));
        loadPlugin(String.format("nl.dalletia.haarlemtools.plugins.%s.plugin.%s", "SpeedHK".toLowerCase(Locale.ENGLISH), "SpeedHK"));
        // hook up the plugins
        String printpluginname = gPrintPlugin == null ? "" : gPrintPlugin.getName();
        // The plugin choices are applied again now that gPlugins has entries; the earlier calls in
        // setSettings ran against an empty registry.
        setPrintPlugin(gSettings.getSetting("printPlugin", printpluginname));
        String savepluginname = gSavePlugin == null ? "" : gSavePlugin.getName();
        setSavePlugin(gSettings.getSetting("savePlugin", savepluginname));
        String infopluginname = gInfoPlugin == null ? "" : gInfoPlugin.getName();
        setInfoPlugin(gSettings.getSetting("infoPlugin", infopluginname));
        // Overlays
        loadOverlays();
        // The overlays setting is a semicolon-separated list with ViolatorMarker as default. Every
        // loaded overlay whose key matches an entry, ignoring case, becomes a painted layer.
        String overlaysStr = gSettings.getSetting("overlays", "ViolatorMarker");
        String[] overlays = JGSMDHString.split(overlaysStr, ";");
        // Layers are added in the iteration order of gOverlayPlugins, which GSMDStringComparator
        // defines, not in the order of the setting.
        for (String overlayPlugin : gOverlayPlugins.keySet()) {
            boolean found = false;
            for (String overlay : overlays) {
                if (overlayPlugin.equalsIgnoreCase(overlay)) {
                    found = true;
                    break;
                }
            }
            if (found) {
                gOverlayLayers.add(overlayPlugin);
            } else {
                gOverlayLayers.remove(overlayPlugin);
            }
        }
        String printOverlaysStr = gSettings.getSetting("printOverlays", "ViolatorMarker");
        String[] printOverlays = JGSMDHString.split(printOverlaysStr, ";");
        // Print layers keep the order of printOverlays and are kept only when the map, through its
        // comparator, holds that name.
        for (String printOverlay : printOverlays) {
            if (gOverlayPlugins.containsKey(printOverlay)) {
                gOverlayPrintLayers.add(printOverlay);
            }
        }
        // notify if we're done
        notifyPluginsLoaded();
        // wait a moment
        OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(300);
        // run
        int repeats = 0;
        // action and repeats persist across passes. An action that doAction merged several times
        // is handled as often as getRepeat reports before the next one is taken; when the count is
        // 0 or less it is still handled once.
        OVCoreAction action = null;
        // Each pass ends with a 10 ms sleep, so an idle core checks the queue about a hundred
        // times a second.
        while (!isTerminated()) {
            // get the next action
            if (repeats <= 0) {
                // The queue is a synchronized list, and doAction adds to it from other threads
                // while this loop removes from its head.
                if (gActionQueue.size() > 0) {
                    // take an action from the queue
                    action = gActionQueue.remove(0);
                    repeats = action.getRepeat();
                } else {
                    // pause
                    action = null;
                }
            }
            if (action != null) {
                // do the action
                if (action.isAction("Open", Integer.MIN_VALUE)) {
                    // Open a file
                    boolean valid = action.getData() == null ? true : verifyFile(action.getData());
                    // Null data means no file was named: the dialog below asks for one. Otherwise
                    // the name must pass the accepted-files filter before it is opened.
                    String fname = action.getData() == null ? null : action.getData();
                    // Remove prefix file:/
                    if (JGSMDHString.startsWithIgnoreCase(fname, "file:/")) {
                        if (JGSMDHString.startsWithIgnoreCase(fname, "file:///")) {
                            fname = JGSMDHString.right(fname, -"file:///".length());
                        } else if (JGSMDHString.startsWithIgnoreCase(fname, "file://")) {
                            fname = JGSMDHString.right(fname, -"file://".length());
                            int pos = fname.indexOf("/");
                            if (pos >= 0) {
                                fname = JGSMDHString.right(fname, -(pos + 1));
                            }
                        } else {
                            fname = JGSMDHString.right(fname, -"file:/".length());
                        }
                    }
                    // A null name, or a folder, opens the file dialog. A file picked from a folder
                    // is checked again; cancelling leaves valid true and f null, which reaches the
                    // branch that keeps or closes the current source.
                    File f = (fname == null ? selectFile(0, getFileInLoadFolder(null)) : new File(fname));
                    if (f != null && f.isDirectory()) {
                        // this is a folder, retry with file select
                        f = selectFile(0, f);
                        valid = (f == null ? true : verifyFile(JGSMDHFile.getFullPath(f)));
                    }
                    if (valid && f != null) {
                        // See if the f has another location
                        File folder = f.getParentFile();
                        // A parent path starting with "." is resolved against the last load
                        // folder, trying in order: that folder plus the path, its parent plus the
                        // path, the bare name in the last folder, and finally the first candidate
                        // even if it is missing. gLastLoadFolder follows the folder actually used.
                        String path = folder == null ? "" : folder.getPath();

                        File ff;
                        if (path.startsWith(".")) {
                            File sfo = new File(gLastLoadFolder, path);
                            File sf = new File(sfo, f.getName());
                            if (sf.exists()) {
                                ff = sf;
                                gLastLoadFolder = sfo;
                            } else {
                                // also search in parent
                                File pfo = new File(gLastLoadFolder == null ? null : gLastLoadFolder.getParentFile(), path);
                                File pf = new File(pfo, f.getName());
                                if (pf.exists()) {
                                    ff = pf;
                                    gLastLoadFolder = pfo;
                                } else {
                                    // okay so we still don't have a file to open
                                    // just look in the current folder then
                                    File cf = new File(gLastLoadFolder, f.getName());
                                    if (cf.exists()) {
                                        ff = cf;
                                    } else {
                                        // just try the subfolder then
                                        ff = sf;
                                        gLastLoadFolder = sfo;
                                    }
                                }
                            }
                        } else {
                            // no relative path, just open the file
                            gLastLoadFolder = folder;
                            ff = f;
                        }
                        // Open the file
                        try {
                            int result = openFile(ff);
                            OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(500);
                            // -26 is turned into -27, so both lead to a password request; the
                            // check against -26 that follows is therefore always true.
                            if (result == -26) {
                                // handle as a password request
                                result = -27;
                            }
                            // This result code triggers the empty-file warning and is then handled
                            // like any other result by the checks below.
                            if (result == -719134301) {
                                notifyEmpty();
                            }
                            if (result != -26) {
                                if (result == -27) {
                                    // password popup needed
                                    notifyWantPassword(-1);
                                } else if (GSMDSource.isError(result)) {
                                    if (result == -25) { //file has encryption
                                        // The JVM's sun.arch.data.model value picks one of two
                                        // fixed Windows install paths where openssl.exe is looked
                                        // for.
                                        String model = System.getProperty("sun.arch.data.model");
                                        File openssl = null;

                                        if (model.equalsIgnoreCase("32")) {
                                            openssl = new File("c:/Program Files/Vendor/OfflineViewer/openssl.exe");
                                        } else {
                                            openssl = new File("c:/Program Files (x86)/Vendor/OfflineViewer/openssl.exe");
                                        }
                                        if (openssl.exists()) {
                                            String theSource = ff.getAbsolutePath();
                                            // The target name drops the last four characters of
                                            // the source path and adds ".tar"; for example
                                            // C:/in/a.p7s becomes C:/in/a.tar.
                                            String theTarget = ff.getAbsolutePath().substring(0, theSource.length() - 4) + ".tar";
                                            String theKey = "";

                                            File[] listOfFiles = gSource.getKeyFolder().listFiles();
                                            System.out.println("getKeyFolder: " + gSource.getKeyFolder() + " " + gSource.getKeyFolder().getAbsolutePath());
                                            if (listOfFiles != null) {
                                                System.out.println("nr of keys: " + listOfFiles.length);
                                            }
                                            // try each key until the file is decrypted
                                            for (File file : listOfFiles) {
                                                // Each .key file in the key folder is tried in turn
                                                // with openssl smime -decrypt. The first attempt
                                                // that leaves a target file behind has that file
                                                // opened and stops the loop; -1 and -2 from
                                                // executeAndWait mean the command could not be
                                                // started or was refused.
                                                if (file.isFile() && file.getName().endsWith(".key")) {
                                                    theKey = gSource.getKeyFolder().getAbsolutePath() + "/" + file.getName();
                                                    System.out.println("Key: " + theKey);
                                                    String cmd = openssl.getAbsolutePath() + "  smime -decrypt -binary -in \"" + theSource + "\" -inform DER -out \"" + theTarget + "\" -inkey \"" + theKey + "\"";
                                                    System.out.println("Running: " + cmd);
                                                    byte cmdresult = executeAndWait(cmd);
                                                    File fT = new File(theTarget);
                                                    if (fT.exists() && !fT.isDirectory()) {
                                                        openFile(fT);
                                                        break;
                                                    } else if ( cmdresult == -1) {
                                                        System.out.println("Could not execute "+cmd);
                                                    } else if ( cmdresult == -2) {
                                                        System.out.println("Not allowed to execute "+cmd);
                                                    }
                                                }
                                            }
                                        } else {
                                            System.out.println("Could find " + openssl.getAbsolutePath());
                                        }
                                    } else {
                                        // close the viewer
                                        notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(result)));
                                        notifyClose(false, false);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // close the viewer and show an error
                            notifyClose(false, false);
                            notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(e));
                        }
                    } else {
                        // keep an open source, otherwise close
                        if (gSource.isOpen()) {
                            // When the dialog is cancelled while a source is still open, the open
                            // source is announced again with this fixed page code instead of being
                            // closed.
                            notifyOpen(0x11a7);
                        } else {
                            notifyClose(false, false);
                            // The invalid-file error is shown only when the name failed the
                            // filter, not when the dialog was simply cancelled.
                            if(!valid)
                                notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(-719134995)));
                        }
                    }
                } else if (action.isAction("SelectDefaultLoadFolder", Integer.MIN_VALUE)) {
                    // Set load folder
                    File f = selectFile(3, getFileInLoadFolder(null));
                    if (f != null) {
                        if (!f.exists()) {
                            // A path that does not exist falls back to the working directory.
                            f = new File(".");
                        }
                        // The last load folder becomes the parent of the chosen folder, while the
                        // setting stores the chosen folder itself; a canonical path is stored when
                        // it can be resolved, else the absolute path.
                        gLastLoadFolder = f.getParentFile();
                        String foldername;
                        try {
                            foldername = f.getCanonicalPath();
                        } catch (IOException ex) {
                            foldername = f.getAbsolutePath();
                        }
                        setSetting("defaultLoadFolder", foldername);
                    }
                } else if (action.isAction("SelectDefaultSaveFolder", Integer.MIN_VALUE)) {
                    // Set save folder
                    File f = selectFile(3, getFileInLoadFolder(null));
                    if (f != null) {
                        if (!f.exists()) {
                            f = new File(".");
                        }
                        // Same steps as the load-folder case: the dialog starts in the load
                        // folder, and the result updates the save folder and defaultSaveFolder.
                        gLastSaveFolder = f.getParentFile();
                        String foldername;
                        try {
                            foldername = f.getCanonicalPath();
                        } catch (IOException ex) {
                            foldername = f.getAbsolutePath();
                        }
                        setSetting("defaultSaveFolder", foldername);
                    }
                } else if (action.isAction("SelectKeyFolder", Integer.MIN_VALUE)) {
                    // Set key folder
                    File f = selectFile(3, getFileInLoadFolder(null));
                    if (f != null) {
                        if (!f.exists()) {
                            // A key folder that does not exist falls back to the application
                            // folder; setSetting passes the stored value on to the source.
                            f = getApplicationFolder();
                        }
                        String foldername;
                        try {
                            foldername = f.getCanonicalPath();
                        } catch (IOException ex) {
                            foldername = f.getAbsolutePath();
                        }
                        setSetting("keyFolder", foldername);
                    }
                } else if (action.isAction("SelectFingerprintsFile", Integer.MIN_VALUE)) {
                    // Set fingerprints file
                    File f = selectFile(5, getFileInLoadFolder(null));
                    if (f != null) {
                        if (!f.exists()) {
                            // Only the path is stored here; setSetting does not reload the trusted
                            // set, which the LoadTrustedFingerprints action does.
                            f = getApplicationFolder();
                        }
                        String filename;
                        try {
                            filename = f.getCanonicalPath();
                        } catch (IOException ex) {
                            filename = f.getAbsolutePath();
                        }
                        setSetting("trustedfingerprints", filename);
                    }
                } else if (action.isAction("SetLanguage", Integer.MIN_VALUE)) {
                    // Set the language
                    String language = (action.getData() == null ? "ENG" : action.getData());
                    // setSetting switches the translator and notifies a language change only when
                    // the resulting language really differs.
                    setSetting("language", language);
                } else if (action.isAction("SettingsSetPrintPlugin", Integer.MIN_VALUE)) {
                    // Set the print plugin
                    String plugin = (action.getData() == null ? "" : action.getData());
                    // setSetting also makes the plugin with that name the active print plugin.
                    setSetting("printPlugin", plugin);
                } else if (action.isAction("FileNext", Integer.MIN_VALUE)) {
                    // The page sent with the action becomes the preferred page that sourceOpen
                    // uses for the next file.
                    gPreferredViewerPage = action.getPage();
                    File f = null;
                    if (gFile != null) {
                        File folder = gFile.getParentFile();
                        // Neighbours are the files accepted by the filter, sorted by path; the one
                        // after gFile is chosen, wrapping to the first after the last. Example:
                        // files a, b, c with gFile c opens a.
                        File[] files = folder.listFiles(gAllDalletiaFilesFilter);
                        // Sort the files
                        Arrays.sort(files);
                        if (files.length <= 0) {
                            f = null;
                        } else if (!gFile.equals(files[files.length - 1])) {
                            boolean isNext = false;
                            for (File file : files) {
                                if (isNext) {
                                    f = file;
                                    break;
                                } else if (file.equals(gFile)) {
                                    isNext = true;
                                }
                            }
                        } else {
                            // wrap around
                            f = files[0];
                        }
                    }
                    // With no current file, no match or no neighbour, the open dialog asks for a
                    // file; cancelling it closes the viewer.
                    if (f == null) {
                        // The file was not found or there is no next file
                        f = selectFile(0, getFileInLoadFolder(null));
                    }
                    if (f == null) {
                        // Okay, just close the image
                        notifyClose(false, false);
                    } else {
                        // Open the file
                        gLastLoadFolder = f.getParentFile();
                        try {
                            int result = openFile(f);
                            if (result == -719134301) {
                                notifyEmpty();
                            } else if (result == -27) {
                                // password popup needed
                                notifyWantPassword(-1);
                            } else if (GSMDSource.isError(result)) {
                                // close the viewer
                                notifyClose(false, false);
                                notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(result)));
                            }
                        } catch (Exception ex) {
                            notifyClose(false, false);
                            notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(ex));
                        }
                    }
                } else if (action.isAction("FilePrevious", Integer.MIN_VALUE)) {
                    // Mirror of FileNext: the file before gFile is chosen, wrapping from the first
                    // to the last. Example: a, b, c with gFile a opens c.
                    gPreferredViewerPage = action.getPage();
                    File f = null;
                    if (gFile != null) {
                        File folder = gFile.getParentFile();
                        File[] files = folder.listFiles(gAllDalletiaFilesFilter);
                        // Sort the files
                        Arrays.sort(files);
                        if (files.length <= 0) {
                            f = null;
                        } else if (!gFile.equals(files[0])) {
                            File prevFile = null;
                            for (File file : files) {
                                if (file.equals(gFile)) {
                                    // When gFile is missing from the listing the loop never
                                    // matches, f stays null, and the dialog is shown.
                                    f = prevFile;
                                    break;
                                }
                                prevFile = file;
                            }
                        } else {
                            // wrap around
                            f = files[files.length - 1];
                        }
                    }
                    if (f == null) {
                        // The file was not found or there is no previous file
                        f = selectFile(0, getFileInLoadFolder(null));
                    }
                    if (f == null) {
                        // Okay, just close the image
                        notifyClose(false, false);
                    } else {
                        // Open the file
                        gLastLoadFolder = f.getParentFile();
                        try {
                            int result = openFile(f);
                            if (result == -719134301) {
                                notifyEmpty();
                            } else if (result == -27) {
                                // password popup needed
                                notifyWantPassword(-1);
                            } else if (GSMDSource.isError(result)) {
                                // close the viewer
                                notifyClose(false, false);
                                notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(result)));
                            }
                        } catch (Exception ex) {
                            notifyClose(false, false);
                            notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(ex));
                        }
                    }
                } else if (action.isAction("PasswordOK", Integer.MIN_VALUE)) {
                    // Set the password and try to (re)open the source
                    setPassword(action.getData());
                    // The password is set on the source before the same gFile is opened again.
                    // Another -27 asks again with retry 1, whereas a first request uses -1.
                    try {
                        int result = openFile(gFile);
                        if (result == -27) {
                            // password popup needed
                            notifyWantPassword(1);
                        } else if (GSMDSource.isError(result)) {
                            // close the viewer
                            notifyClose(false, false);
                            notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(result)));
                        }
                    } catch (Exception ex) {
                        notifyClose(false, false);
                        notifyError(0, gText.getTextOpenError(), gText.getTextOpenErrorDetails().deriveData(ex));
                    }
                } else if (action.isAction("PasswordCancel", Integer.MIN_VALUE)) {
                    // Cancel opening, close the current file
                    notifyClose(false, gSourceIsOpen);
                } else if (action.isAction("Tonemap", Integer.MIN_VALUE)) {
                    // Without data the page's tonemap flag is toggled. With a number, that number
                    // is set as the brightness without touching tonemap; text that is not a number
                    // is ignored.
                    if (action.getData() == null) {
                        // Just work with the value set by the viewer
                        toggleTonemap(action.getPage());
                    } else {
                        try {
                            int ivalue = Integer.parseInt(action.getData());
                            setBrightness(action.getPage(), ivalue, false);
                        } catch (NumberFormatException e) {
                            // Ignored
                        }
                    }
                } else if (action.isAction("ZoomFit", Integer.MIN_VALUE)) {
                    // Without data the fit flag is toggled; with a number the discard level is set
                    // without changing fit.
                    if (action.getData() == null) {
                        // Just work with the value set by the viewer
                        toggleFit(action.getPage());
                    } else {
                        try {
                            int ivalue = Integer.parseInt(action.getData());
                            setDiscard(action.getPage(), ivalue, false);
                        } catch (NumberFormatException e) {
                            // Ignored
                        }
                    }
                } else if (action.isAction("ZoomIn", Integer.MIN_VALUE)) {
                    // Zooming in lowers the discard level by one and turns fit off. setDiscard
                    // clamps to 0..4, so at discard 0 zooming in only clears fit.
                    setDiscard(action.getPage(), getDiscard(action.getPage()) - 1, true);
                } else if (action.isAction("ZoomOut", Integer.MIN_VALUE)) {
                    setDiscard(action.getPage(), getDiscard(action.getPage()) + 1, true);
                } else if (action.isAction("Zoom", Integer.MIN_VALUE)) {
                    try {
                        // The trimmed data is the absolute discard level, clamped to 0..4, and it
                        // also turns fit off.
                        int ivalue = Integer.parseInt(action.getData().trim());
                        setDiscard(action.getPage(), ivalue, true);
                    } catch (NumberFormatException e) {
                        // Ignored
                    }
                } else if (action.isAction("Brighter", Integer.MIN_VALUE)) {
                    // While tonemapped, brightness keeps its value and only tonemap is switched
                    // off. Otherwise it moves one step, clamped to 0..4, so Brighter at 4 changes
                    // nothing.
                    if (isTonemapped(action.getPage())) {
                        setBrightness(action.getPage(), getBrightness(action.getPage()), true);
                    } else {
                        setBrightness(action.getPage(), getBrightness(action.getPage()) + 1, true);
                    }
                } else if (action.isAction("Darker", Integer.MIN_VALUE)) {
                    if (isTonemapped(action.getPage())) {
                        setBrightness(action.getPage(), getBrightness(action.getPage()), true);
                    } else {
                        setBrightness(action.getPage(), getBrightness(action.getPage()) - 1, true);
                    }
                } else if (action.isAction("Brightness", Integer.MIN_VALUE)) {
                    try {
                        int ivalue = Integer.parseInt(action.getData().trim());
                        setBrightness(action.getPage(), ivalue, true);
                    } catch (NumberFormatException e) {
                        // Ignored
                    }
                } else if (action.isAction("AnimOverlay", Integer.MIN_VALUE)) {
                    // The global flag hides every layer in both the screen and the print overlay;
                    // the image viewer repaints to show the change, so it must be set.
                    gOverlayToggle = !gOverlayToggle;
                    gImageViewer.repaint();
                } else if (action.isAction("AnimViolatorMarkerOverlay", Integer.MIN_VALUE)) {
                    gViolatorMarkerOverlayToggle = !gViolatorMarkerOverlayToggle;
                    gImageViewer.repaint();
                } else if (action.isAction("AnimTriggerlinesOverlay", Integer.MIN_VALUE)) {
                    gTriggerlinesOverlayToggle = !gTriggerlinesOverlayToggle;
                    gImageViewer.repaint();
                } else if (action.isAction("AnimLanesOverlay", Integer.MIN_VALUE)) {
                    gLanesOverlayToggle = !gLanesOverlayToggle;
                    gImageViewer.repaint();
                } else if (action.isAction("AnimANPROverlay", Integer.MIN_VALUE)) {
                    gANPROverlayToggle = !gANPROverlayToggle;
                    gImageViewer.repaint();
                } else if (action.isAction("Save", Integer.MIN_VALUE)) {
                    // The page decides what is saved: 4 an image, 7 the whole XML, 19 chosen XML
                    // parts, and the settings pages store pending setting changes. Any other page
                    // does nothing.
                    switch (action.getPage()) {
                        case 4:
                            // Show the 'get filename' dialog
                            File f = selectFile(1, getSelectedFile());
                            if (f == null) {
                                notifySaveReady(null);
                            } else {
                                gLastSaveFolder = f.getParentFile();
                                // parse the data
                                String[] dataParts = action.getData().split(",");
                                // Data is "index,shift,tonemap"; missing or invalid parts become
                                // 0, 0 and false. Example: "2,1,1" saves image 2 with shift 1,
                                // tonemapped.
                                int index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                                int shift = (dataParts.length > 1 ? JGSMDHString.toInteger(dataParts[1], 0) : 0);
                                boolean tonemap = (dataParts.length > 2 ? !dataParts[2].equalsIgnoreCase("0") : false);
                                // Check if we need to use a render job to save
                                boolean isOverlayEnabled = !gOverlayToggle;
                                // A render job is used only when overlays are not hidden globally
                                // and at least one print layer has an overlay for this image;
                                // otherwise the source writes the image directly without overlays.
                                if (isOverlayEnabled) {
                                    isOverlayEnabled = false;
                                    for (String layer : gOverlayPrintLayers) {
                                        OfflineViewerOverlayPlugin plugin = gOverlayPlugins.get(layer);
                                        if (plugin != null && plugin.hasOverlay(index)) {
                                            isOverlayEnabled = true;
                                            break;
                                        }
                                    }
                                }
                                if (isOverlayEnabled) {
                                    // Save with a GSMDRenderer job
                                    GSMDRenderListener listener = new GSMDRenderListener() {

                                        @Override
                                        public void renderReady(File tempFile) {
                                            notifySaveReady(tempFile);
                                        }

                                        @Override
                                        public void renderFailed() {
                                            notifySaveFailed(gRenderer.getError(), gRenderer.getErrorType());
                                        }

                                        @Override
                                        public void renderProgress(int pos, int max) {
                                            notifySaveProgress(pos, max);
                                        }

                                    };
                                    // The render goes to f with fit on, discard 0, an empty frame
                                    // and a 0x0 size. The listener turns completion, failure and
                                    // progress into save notifications.
                                    gRenderer.render(f, index, true, 0, tonemap, shift, new Rectangle(), new Dimension(0, 0), Color.white, listener);
                                } else {
                                    // save at once
                                    this.saveAs(f, index, shift, tonemap);
                                }
                            }
                            break;
                        case 7:
                            // Show the 'get filename' dialog
                            File fo = selectFile(4, getSelectedFile());
                            if (fo == null) {
                                notifySaveReady(null);
                            } else {
                                gLastLoadFolder = fo.getParentFile();
                                saveXML(fo);
                            }
                            break;
                        case 19:
                            // Show the 'get filename' dialog
                            String[] options = JGSMDHString.split(action.getData(), ",");
                            // Data is "separate,all,index,...". A first field of "0" saves each
                            // listed index to its own file; any other value saves into one file,
                            // where a second field other than "0" means every part. Example:
                            // "0,0,3,5" asks twice, proposing names ending in ~4.xml and ~6.xml.
                            boolean separate = options[0].equalsIgnoreCase("0");
                            boolean all = !options[1].equalsIgnoreCase("0");
                            if (separate) {
                                // save each selected frame in a separate file
                                for (int i = 2; i < options.length; i++) {
                                    // The index is wrapped in a one-element array for
                                    // saveXML(int[], File). Entries that are not numbers parse to
                                    // Integer.MIN_VALUE and are skipped.
                                    final int[] index = new int[]{JGSMDHString.toInteger(options[i], Integer.MIN_VALUE)};
                                    if (index[0] > Integer.MIN_VALUE) {
                                        File foo = selectFile(4, getSelectedFile(), index[0]);
                                        if (foo == null) {
                                            notifySaveReady(null);
                                        } else {
                                            gLastLoadFolder = foo.getParentFile();
                                            saveXML(index, foo);
                                        }
                                    }
                                }
                            } else {
                                // save all selected frames in one file
                                File foo = selectFile(4, getSelectedFile());
                                if (foo == null) {
                                    notifySaveReady(null);
                                } else {
                                    gLastLoadFolder = foo.getParentFile();
                                    // With all set, the empty array is passed, the same one
                                    // saveXML(File) uses for the full XML; otherwise invalid
                                    // entries stay in as Integer.MIN_VALUE.
                                    final int[] indexes = (all ? new int[0] : new int[options.length - 2]);
                                    for (int i = 0; i < indexes.length; i++) {
                                        indexes[i] = JGSMDHString.toInteger(options[i + 2], Integer.MIN_VALUE);
                                    }
                                    saveXML(indexes, foo);
                                }
                            }
                            break;
                        case 3:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 21:
                            // save the changed settings
                            gSettings.saveChanges();
                            notifySettingsSaved();
                            break;
                    }
                } else if (action.isAction("SaveFrame", Integer.MIN_VALUE)) {
                    // Show the 'get filename' dialog
                    File f = selectFile(1, getSelectedFile());
                    if (f == null) {
                        notifySaveReady(null);
                    } else {
                        // Unlike Save, a frame is always written directly through the source
                        // without overlays, and the load folder rather than the save folder is
                        // updated.
                        gLastLoadFolder = f.getParentFile();
                        // parse the data
                        String[] dataParts = action.getData().split(",");
                        int index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                        int shift = (dataParts.length > 1 ? JGSMDHString.toInteger(dataParts[1], 0) : 0);
                        boolean tonemap = (dataParts.length > 2 ? !dataParts[2].equalsIgnoreCase("0") : false);
                        saveAs(f, index, shift, tonemap);
                    }
                } else if (action.isAction("SaveVideo", Integer.MIN_VALUE)) {
                    // Show the 'get filename' dialog
                    File f = selectFile(2, getSelectedFile());
                    gVideoViewer.getVideoIndex();
                    if (f == null) {
                        notifySaveReady(null);
                    } else {
                        gLastLoadFolder = f.getParentFile();
                        // parse the data
                        String[] dataParts = action.getData().split(",");
                        int index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                        int shift = (dataParts.length > 1 ? JGSMDHString.toInteger(dataParts[1], 0) : 0);
                        boolean tonemap = (dataParts.length > 2 ? !dataParts[2].equalsIgnoreCase("0") : false);
                        // saveVideo starts at frame 0 and, from each render callback, calls itself
                        // for the next frame until all frames exist; FFmpeg then builds the file.
                        saveVideo(f, index, tonemap, shift, 0);
                    }
                } else if (action.isAction("RequestVideo", Integer.MIN_VALUE)) {
                    // parse the data
                    String[] dataParts = action.getData().split(",");
                    // Data is "index,discard,shift,tonemap"; the video index is mapped to a source
                    // index before buffering is requested.
                    int index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                    int discard = (dataParts.length > 1 ? JGSMDHString.toInteger(dataParts[1], 0) : 0);
                    int shift = (dataParts.length > 2 ? JGSMDHString.toInteger(dataParts[2], 0) : 0);
                    boolean tonemap = (dataParts.length > 3 ? !dataParts[3].equalsIgnoreCase("0") : false);
                    requestVideo(index, discard, shift, tonemap);
                } else if (action.isAction("Discard", Integer.MIN_VALUE)) {
                    // On settings pages a discard warns about unsaved changes or reports a cancel.
                    // Pages 10 and 11 end printing and delete the page files. Pages 19, 20 and 22
                    // end a save with no file.
                    switch (action.getPage()) {
                        case 3:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 21:
                            // prompt if we still have to save
                            if (gSettings.isChanged()) {
                                notifySettingsWarning();
                            } else {
                                // no changes, just notify cancelled
                                notifySettingsCancelled();
                            }
                            break;
                        case 10:
                        case 11:
                            notifyPrintReady();
                            clearPrintJPEGs();
                            clearPrintPages();
                            break;
                        case 19:
                        case 20:
                        case 22:
                            // tell the code that it's over
                            notifySaveReady(null);
                            break;
                    }
                } else if (action.isAction("Close", Integer.MIN_VALUE)) {
                    // Close a file
                    switch (action.getPage()) {
                        // Only pages 4 to 7 close the source; history is updated before the close.
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            // close
                            gHistory.update();
                            gSource.close();
                            break;
                    }

                } else if (action.isAction("Cancel", Integer.MIN_VALUE)) {
                    // like when pressing the 'cancel' button for the settings pane
                    switch (action.getPage()) {
                        case 3:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            // The language flag is read before discardChanges runs. If the
                            // language had changed, the translator and parser go back to the
                            // stored language and listeners are told.
                            boolean languageChanged = gSettings.isChanged("language");
                            gSettings.discardChanges();
                            // notify that the settings were cancelled
                            notifySettingsCancelled();
                            if (languageChanged) {
                                gTranslate.setLanguage(gSettings.getSetting("language", gTranslate.getLanguage()));
                                gXMLParse.setProperty("language", gTranslate.getLanguage());
                                notifyLanguageChanged();
                            }
                            break;
                    }
                } else if (action.isAction("Undo", Integer.MIN_VALUE)) {
                    // Undo a change
                    switch (action.getPage()) {
                        case 3:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                            // A non-null result is passed on as the name of the reverted setting,
                            // and a reverted language is applied to the translator and parser
                            // again.
                            String undo = gSettings.undo();
                            if (undo != null) {
                                // notify that the setting was updated
                                notifySettingUpdated(undo);
                                if (undo.equalsIgnoreCase("language")) {
                                    gTranslate.setLanguage(gSettings.getSetting("language", gTranslate.getLanguage()));
                                    gXMLParse.setProperty("language", gTranslate.getLanguage());
                                    notifyLanguageChanged();
                                }
                            }
                            break;
                    }
                } else if (action.isAction("PrintPreview", Integer.MIN_VALUE)) {
                    // Show the print preview
                    // parse the data if any
                    int index;
                    boolean fit;
                    int discard;
                    boolean tonemap;
                    int shift;
                    java.awt.Rectangle frame;
                    int orientation;
                    int page;
                    boolean noinput;

                    // Data is "index,fit,discard,tonemap,shift,x,y,w,h,orientation,noinput".
                    // Without data the defaults are image 0, fitted, page 0, an empty frame.
                    // Example: "1,0,2,0,0,10,20,300,200,1,1" previews image 1 at discard 2, framed
                    // at (10,20) size 300x200, orientation 1, skipping input.
                    String indexStr = action.getData();
                    if (indexStr == null || indexStr.isEmpty()) {
                        // use default values
                        index = 0;
                        fit = true;
                        discard = 0;
                        tonemap = false;
                        shift = 0;
                        frame = new Rectangle();
                        orientation = 0;
                        page = 0;
                        noinput = false;
                    } else {
                        // parse the input
                        String[] dataParts = action.getData().split(",");
                        index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                        fit = (dataParts.length > 1 ? !dataParts[1].equalsIgnoreCase("0") : false);
                        discard = (dataParts.length > 2 ? JGSMDHString.toInteger(dataParts[2], 0) : 0);
                        tonemap = (dataParts.length > 3 ? !dataParts[3].equalsIgnoreCase("0") : false);
                        shift = (dataParts.length > 4 ? JGSMDHString.toInteger(dataParts[4], 0) : 0);
                        int x = (dataParts.length > 5 ? JGSMDHString.toInteger(dataParts[5], 0) : 0);
                        int y = (dataParts.length > 6 ? JGSMDHString.toInteger(dataParts[6], 0) : 0);
                        int w = (dataParts.length > 7 ? JGSMDHString.toInteger(dataParts[7], 0) : 0);
                        int h = (dataParts.length > 8 ? JGSMDHString.toInteger(dataParts[8], 0) : 0);
                        frame = new Rectangle(x, y, w, h);
                        orientation = (dataParts.length > 9 ? JGSMDHString.toInteger(dataParts[9], 0) : 0);
                        noinput = (dataParts.length > 10 ? !dataParts[10].equalsIgnoreCase("0") : false);
                        page = action.getPage();
                    }
                    // Check if the plugin has input data
                    JPanel input = (gPrintPlugin == null ? null : gPrintPlugin.getPrintPreviewInput());
                    // When the print plugin offers an input panel and noinput is off, only the
                    // panel is sent to listeners and no rendering starts here.
                    if (noinput || input == null) {
                        // Start rendering
                        notifyPrintPreviewStart();
                        // Cleared so that the first page written by this preview becomes the one
                        // reported at the end.
                        gFirstPrintPreviewPage = null;

                        // render all the pages
                        printPreview(page, index, fit, discard, tonemap, shift, frame, orientation);
                    } else {
                        // Print Preview input
                        notifyPrintPreviewInput(input);
                    }
                } else if (action.isAction("PrintPreviewPage", Integer.MIN_VALUE)) {
                    // parse the data
                    String orientationStr = action.getData();
                    int orientation;
                    int index;
                    // Data is "index,orientation". A missing orientation uses the page format
                    // stored for the last previewed source page, and notifyPrintPreviewSelected
                    // falls back to the first page for an index out of range.
                    if (orientationStr == null || orientationStr.isEmpty()) {
                        // use default values
                        orientation = getPageFormat(gPrintSourcePage);
                        index = 0;
                    } else {
                        // parse the input
                        String[] dataParts = action.getData().split(",");
                        orientation = (dataParts.length > 1 ? JGSMDHString.toInteger(dataParts[1], 0) : getPageFormat(gPrintSourcePage));
                        index = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                    }
                    notifyPrintPreviewSelected(index, orientation);

                } else if (action.isAction("Print", Integer.MIN_VALUE)) {
                    // parse the data
                    int orientation;
                    String text;
                    String orientationStr = action.getData();
                    // Data is "orientation,text", split into at most two parts so the text may
                    // contain commas. A print plugin can refuse the text through canPrint, which
                    // ends the print at once.
                    if (orientationStr == null || orientationStr.isEmpty()) {
                        // use default values
                        orientation = getPageFormat(gPrintSourcePage);
                        text = null;
                    } else {
                        // parse the input
                        String[] dataParts = JGSMDHString.split(orientationStr, ",", 2);
                        orientation = (dataParts.length > 0 ? JGSMDHString.toInteger(dataParts[0], 0) : 0);
                        text = (dataParts.length > 1 ? dataParts[1] : null);
                    }

                    if (gPrintPlugin != null && !gPrintPlugin.canPrint(text)) {
                        // Cannot print
                        notifyPrintReady();
                    } else {
                        // printDialog blocks this worker thread until the user confirms or
                        // cancels; a cancel ends the print without an error.
                        final PrinterJob printJob = PrinterJob.getPrinterJob();
                        if (printJob.printDialog()) {

                            notifyPrintStart();
                            print(printJob, orientation);
                        } else {
                            notifyPrintReady();
                        }
                    }
                    // free some memory again
                    clearPrintJPEGs();
                    // Preview files are deleted whether the print ran, was cancelled or was
                    // refused.
                    clearPrintPages();
                } else if (action.isAction("LoadTrustedFingerprints", Integer.MIN_VALUE)) {
                    // load up the fingerprints
                    File file = new File(action.getData());
                    // Replaces the trusted set with the lines of the given file and notifies
                    // listeners.
                    loadTrustedFingerprints(file);
                } else if (action.isAction("GimmeSomeKeys", Integer.MIN_VALUE)) {
                    // show the keyboard, store in settings
                    if (action.getData() == null) {
                        // Null data shows the keyboard now; any data only stores virtualKeyboard
                        // as "yes", which showKeyboard checks before launching.
                        showKeyboard();
                    } else {
                        setSetting("virtualKeyboard", "yes");
                    }
                } else if (action.isAction("KeyboardGTFO", Integer.MIN_VALUE)) {
                    // hide the keyboard, store in settings
                    if (action.getData() == null) {
                        hideKeyboard();
                    } else {
                        setSetting("virtualKeyboard", "no");
                    }
                } else if (action.isAction("SetVideoDiscardLimit", Integer.MIN_VALUE)) {
                    // set the video discard limit, store in settings
                    if (action.getData() != null) {
                        // The limit is read back through the settings, so text that is not a
                        // number becomes 1 before it reaches the video viewer.
                        setSetting("videoDiscardLimit", action.getData());
                        int defaultFitDiscard = JGSMDHString.toInteger(gSettings.getSetting("videoDiscardLimit", "1"), 1);
                        if (gVideoViewer != null) {
                            gVideoViewer.setZoomLimit(defaultFitDiscard);
                        }
                    }
                } else if (action.isAction("SetInstantVideoBuffering", Integer.MIN_VALUE)) {
                    // Start buffering immediately after loading the video?
                    if (action.getData() == null) {
                        // This action and the setting actions after it store a fixed default when
                        // no data is given, otherwise the data exactly as received.
                        setSetting("bufferVideoOnLoad", "no");
                    } else {
                        setSetting("bufferVideoOnLoad", action.getData());
                    }
                } else if (action.isAction("StartAtFirstImage", Integer.MIN_VALUE)) {
                    // Start at the first image after loading?
                    if (action.getData() == null) {
                        setSetting("startAtFirstImage", "no");
                    } else {
                        setSetting("startAtFirstImage", action.getData());
                    }
                } else if (action.isAction("Overlay", Integer.MIN_VALUE)) {
                    // set the first overlay to appear, store in settings
                    if (action.getData() == null) {
                        setSetting("overlay", "none");
                    } else {
                        setSetting("overlay", action.getData());
                    }
                } else if (action.isAction("FlipOverlay", Integer.MIN_VALUE)) {
                    // always start the overlay upside down or not, store in settings
                    if (action.getData() == null) {
                        setSetting("flipOverlay", "no");
                    } else {
                        setSetting("flipOverlay", action.getData());
                    }
                } else if (action.isAction("SetViolatorMarkerType", Integer.MIN_VALUE)) {
                    // what kind of violator marker to draw, store in settings
                    if (action.getData() == null) {
                        setSetting("violatorMarkerType", "rectangle");
                    } else {
                        setSetting("violatorMarkerType", action.getData());
                    }
                } else if (action.isAction("SetXMLViewType", Integer.MIN_VALUE)) {
                    // what kind of XML view type for the XML, store in settings
                    if (action.getData() == null) {
                        setSetting("xmlViewType", "Raw XML");
                    } else {
                        setSetting("xmlViewType", action.getData());
                    }
                } else if (action.isAction("SetTriggerlineType", Integer.MIN_VALUE)) {
                    // what kind of triggerline to draw, store in settings
                    if (action.getData() == null) {
                        setSetting("triggerlineType", "Only triggerline");
                    } else {
                        setSetting("triggerlineType", action.getData());
                    }
                } else if (action.isAction("SetHistoryFilesFolders", Integer.MIN_VALUE)) {
                    // show files or folders in the most recently used list
                    if (action.getData() == null) {
                        setSetting("historyFilesFolders", "0");
                    } else {
                        setSetting("historyFilesFolders", action.getData());
                    }
                } else if (action.isAction("SetHistoryPopularRecent", Integer.MIN_VALUE)) {
                    // show popular or recent items in the most recently used list
                    if (action.getData() == null) {
                        setSetting("historyPopularRecent", "0");
                    } else {
                        setSetting("historyPopularRecent", action.getData());
                    }
                } else if (action.isAction("SetDatabarPosition", Integer.MIN_VALUE)) {
                    // show the databar on which side information?
                    if (action.getData() == null) {
                        // Integer.MIN_VALUE is the unset position; openFile and the reopen action
                        // read the setting back with that same fallback.
                        setSetting("databarPosition", String.valueOf(Integer.MIN_VALUE));
                    } else {
                        setSetting("databarPosition", action.getData());
                    }
                    // Only a flag is raised here; needsReopen reports it, and a later reopen
                    // action applies the new position and clears it.
                    gSourceNeedsReopen = true;
                } else if (action.isAction("reopen", Integer.MIN_VALUE)) {
                    // re-open the source after it has gotten new settings
                    gSourceNeedsReopen = false;
                    // Reopens with the stored databar position, or Integer.MIN_VALUE when it is
                    // unset or not numeric.
                    int dp = JGSMDHString.toInteger(getSetting("databarPosition", String.valueOf(Integer.MIN_VALUE)), Integer.MIN_VALUE);

                    gSource.reopen(dp);
                } else if (action.isAction("HistoryClear", Integer.MIN_VALUE)) {
                    // clear the most recently used list
                    gHistory.clear();
                    // Clearing the history also tells listeners that the file is closed.
                    notifyClose(false, false);
                }
                // repeat this action later on
                repeats--;
            }
            // short pause
            OVCoreHelper.sleepWithoutAnnoyingWarningFromNetbeans(10);
        }
        // Quitting
        gHistory.update();
        // After the loop, history is written first, the source drops the library, and notifyEnd
        // finalises the library and plugins. gStopped is set last, so isStopped turns true only
        // after all of that.
        gSource.setMediaLibInterface(null);
        notifyEnd();
        gStopped = true;
    }

    /**
     * Loads the overlays listed in the settings (a semicolon separated list of
     * overlay class names) and adds them to the overlay plugins map.
     */
    private void loadOverlays() {
        String overlaysStr = gSettings.getSetting("overlays", "ViolatorMarker");
        String[] overlays = JGSMDHString.split(overlaysStr, ";");

        for (String classOfOverlay : overlays) {
            try {
                // Class names follow the overlay package pattern: "ViolatorMarker" loads
                // nl.dalletia.haarlemtools.plugins.overlays.violatormarker.overlay.ViolatorMarker.
                Class<?> clazz = Class.forName(String.format("nl.dalletia.haarlemtools.plugins.overlays.%s.overlay.%s",
                        classOfOverlay.toLowerCase(Locale.ENGLISH), classOfOverlay));
                // asSubclass throws ClassCastException for a class that is not an overlay plugin,
                // and getConstructor requires a public constructor without arguments.
                Class<? extends OfflineViewerOverlayPlugin> runClass = clazz.asSubclass(OfflineViewerOverlayPlugin.class);
                Constructor<? extends OfflineViewerOverlayPlugin> cref = runClass.getConstructor();
                OfflineViewerOverlayPlugin overlayPlugin = cref.newInstance();

                // The plugin is given this core as its viewer interface and its texts are added to
                // the translator, which must therefore already exist.
                overlayPlugin.initPlugin(this);
                gTranslate.appendTexts(0, overlayPlugin.getTexts());

                // The map key is the name exactly as written in the setting, found by matching the
                // class's simple name without regard to case.
                for (String overlay : overlays) {
                    if (clazz.getSimpleName().equalsIgnoreCase(overlay)) {
                        gOverlayPlugins.put(overlay, overlayPlugin);
                        System.out.printf("Overlay %s is loaded\n", overlay);
                        break;
                    }
                }
            } catch (ClassNotFoundException | NoSuchMethodException ex) {
                // A missing class or constructor is reported as an invalid plugin; errors while
                // creating or casting are reported as a failed plugin. In both cases the loop goes
                // on with the next name.
                System.err.printf("Overlay is failed to load : %s\n", ex);
                notifyError(0, gText.getTextPluginInvalidTitle(), gText.getTextPluginInvalidDetails().deriveData(classOfOverlay, ex));
            } catch (InstantiationException | IllegalAccessException
                    | InvocationTargetException | NoClassDefFoundError | ClassCastException ex) {
                notifyError(0, gText.getTextPluginFailedTitle(), gText.getTextPluginFailedDetails().deriveData(classOfOverlay, ex));
            }
        }
    }

    /**
     * Loads an io plugin and adds it to the list of plugins.
     *
     * @param className The fully qualified class name of the plugin.
     */
    private void loadPlugin(String className) {
        // The registry key is the full class name, so printPlugin, savePlugin and infoPlugin
        // settings must hold that full name for setPrintPlugin and the others to find the plugin.
        try {
            Class<?> clazz = Class.forName(className);
            Class<? extends OfflineViewerIOPlugin> runClass = clazz.asSubclass(OfflineViewerIOPlugin.class);
            Constructor<? extends OfflineViewerIOPlugin> cref = runClass.getConstructor();
            OfflineViewerIOPlugin plugin = cref.newInstance();

            plugin.initPlugin(this);
            gTranslate.appendTexts(0, plugin.getTexts());

            // A plugin is registered only after initPlugin and the text import both succeed.
            gPlugins.put(className, plugin);
            System.out.printf("Plugin %s is loaded\n%n", className);
        } catch (ClassNotFoundException | NoSuchMethodException ex) {
            notifyError(0, gText.getTextPluginInvalidTitle(), gText.getTextPluginInvalidDetails().deriveData(className, ex));
        } catch (InstantiationException | IllegalAccessException
                | InvocationTargetException | NoClassDefFoundError | ClassCastException ex) {
            notifyError(0, gText.getTextPluginFailedTitle(), gText.getTextPluginFailedDetails().deriveData(className, ex));
        }
    }

    /**
     * Gets the core thread's running status.
     *
     * @return True if the thread is currently stopped, false if it is running
     */
    public boolean isStopped() {
        return gStopped;
    }

    /**
     * Every notification goes through invokeLater, so listeners run on the Swing event thread in
     * the order the notify calls were made.
     */
    private void notify(Runnable notification) {
        SwingUtilities.invokeLater(notification);
    }

    /**
     * Runs on the core thread. A negative gsmd_lib_init result reports a start error and
     * terminates; otherwise crypto is initialised and fCanDecrypt records whether that worked.
     */
    private synchronized void notifyStart() {
        int res;

        res = gsMLib.gsmd_lib_init();
        fCanDecrypt = false;

        if (res < 0) {
            notifyError(Integer.MAX_VALUE, gText.getTextStartError(), gText.getTextStartErrorDetails());
            terminate();
        } else {
            res = gsMLib.gsmd_crypto_init();

            if (res >= 0) {
                fCanDecrypt = true;
            }
        }

        // Reset the key folder so it is applied again after initialisation
        File f = gSource.getKeyFolder();
        gSource.setKeyFolder(null);
        gSource.setKeyFolder(f);

        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreStart();
            }
        });
    }

    private synchronized void notifyPluginsLoaded() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.corePluginsLoaded();
            }
        });
    }

    /**
     * The active print, save and info plugins are told inside the same event-thread task, right
     * after the listeners.
     */
    private synchronized void notifyLanguageChanged() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreLanguageChanged();
            }

            if (gPrintPlugin != null) {
                gPrintPlugin.languageChanged();
            }
            if (gSavePlugin != null) {
                gSavePlugin.languageChanged();
            }
            if (gInfoPlugin != null) {
                gInfoPlugin.languageChanged();
            }
        });
    }

    private synchronized void notifyOpen(final int page) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                // bufferVideoOnLoad is read for each listener when the task runs, so it reflects
                // the setting at dispatch time, not at queue time.
                boolean bufferVideoOnOpen = (gSettings == null) ? false : gSettings.getSetting("bufferVideoOnLoad", "no").equalsIgnoreCase("yes");
                listener.coreFileOpen(page, bufferVideoOnOpen);
            }
        });
    }

    private synchronized void notifyRenderStart() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreRenderStart();
            }
        });
    }

    private synchronized void notifyRenderUpdate() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreRenderUpdate();
            }
        });
    }

    private synchronized void notifyRenderReady() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreRenderReady();
            }
        });
    }

    /**
     * Called from the parser's thread. Error type 0 counts as success: databar positions and
     * tonemap parameters go into the source, overlay plugins hear that the XML changed, and
     * listeners get the styled HTML.
     */
    private synchronized void notifyXMLReady() {
        if (gXMLParse.getErrorType() == 0) {
            // A Databar_on_top of "0" sets position 1, any other text -1. A SystemInfo
            // DatabarPosition, if present, then overrides with index -1, "Top" giving -1 and
            // anything else 1.
            Element dbtop = gXMLParse.getXMLElement("/DALLETIA/FileInfo/JPEG2000/Databar_on_top", true);
            if (dbtop != null) {
                gSource.setDatabarPosition((dbtop.getText().equals("0")) ? 1 : -1);
            }
            Element dbpos = gXMLParse.getXMLElement("/DALLETIA/SystemInfo/DatabarPosition", true);
            if (dbpos != null) {
                gSource.overrideDatabarPosition(-1, (dbpos.getText().equalsIgnoreCase("Top")) ? -1 : 1);
            }

            // Exactly ten ImageInfo entries are probed, one for each tonemap slot 0 to 9.
            String[] imageInfoPaths = new String[10];
            String commonImageInfoPath;
            // Two layouts are handled: without Page elements the nth ImageInfo is read, otherwise
            // the ImageInfo of the Page whose Id is n. Example: i = 0 gives /DALLETIA/ImageInfo[1]
            // or /DALLETIA/Page[@Id='1']/ImageInfo.
            if ((gXMLParse.getXMLElement("/DALLETIA/Page/ImageInfo", true)) == null) {
                commonImageInfoPath = "/DALLETIA/ImageInfo";
                for (int i = 0; i < 10; ++i) {
                    imageInfoPaths[i] = "/DALLETIA/ImageInfo[" + (i + 1) + "]";
                }
            } else {
                commonImageInfoPath = "/DALLETIA/Page/ImageInfo";
                for (int i = 0; i < 10; ++i) {
                    imageInfoPaths[i] = "/DALLETIA/Page[@Id='" + (i + 1) + "']/ImageInfo";
                }
            }

            for (int i = 0; i < 10; ++i) {
                Element tpar = gXMLParse.getXMLElement(imageInfoPaths[i] + "/HdrState/Values", true);
                byte[] values;
                // HdrState values are turned into a byte array for the source. A missing element,
                // an empty value, or a value ending with the fixed run of zero entries tested
                // above clears that slot to null.
                if (tpar != null) {
                    String valueStr = tpar.getText();
                    if (!valueStr.endsWith("0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0")
                            && !valueStr.isEmpty()) {
                        values = JGSMDHArray.stringToByteArray(valueStr, true);
                        gSource.setTonemapParameters(i, values);
                    } else {
                        gSource.setTonemapParameters(i, null);
                    }
                } else {
                    gSource.setTonemapParameters(i, null);
                }

                Element pdbpos = gXMLParse.getXMLElement(imageInfoPaths[i] + "/DatabarPosition", true);
                if (pdbpos != null) {
                    gSource.overrideDatabarPosition(i, (pdbpos.getText().equalsIgnoreCase("Top")) ? -1 : 1);
                }
            }

            for (OfflineViewerOverlayPlugin plugin : gOverlayPlugins.values()) {
                plugin.xmlUpdated();
            }

            // Both strings are read on this thread and captured, so listeners get the output of
            // this parse even if another parse starts.
            final String styledPreview = gXMLParse.getStyledXMLPreview();
            final String styledXML = gXMLParse.getStyledXML();

            notify(() -> {
                for (OVCoreListener listener : gListeners) {
                    listener.coreUpdateViewer(styledXML, styledPreview, "text/html");
                }
            });
        } else {
            // When failed to parse, show the plain XML as fallback
            String tmp = gXMLParse.getXMLPreview().replaceAll("></", "&gtlt;/");
            // "></" is masked first so that "><" can become a line break without splitting an
            // element from its closing tag, and the mask is then undone. Example: "<a><b></b></a>"
            // becomes "<a>", a newline, then "<b></b></a>".
            tmp = tmp.replaceAll("><", ">\n<");
            final String styledPreview = tmp.replaceAll("&gtlt;/", "></");
            tmp = gXMLParse.getXML().replaceAll("></", "&gtlt;/");
            tmp = tmp.replaceAll("><", ">\n<");
            final String styledXML = tmp.replaceAll("&gtlt;/", "></");

            for (OfflineViewerOverlayPlugin plugin : gOverlayPlugins.values()) {
                plugin.clear();
            }

            notify(() -> {
                for (OVCoreListener listener : gListeners) {
                    listener.coreError(7,
                            gText.getTextXMLParserError(), gText.getTextXMLParserErrorDetails().deriveData(gXMLParse.getError()));
                    listener.coreUpdateViewer(styledXML, styledPreview, "text/plain");
                    // The error is reported with type 7. Overlay plugins were cleared, so
                    // listeners are also asked to read the overlay setting again.
                    listener.coreSettingUpdated("overlay");
                }
            });
        }
    }

    /**
     * Get the real mouse position on the image
     *
     * @param pos The position of the mouse
     *
     * @return The mouse position
     */
    public Point getMousePositionOnImage(Point pos) {
        // Converts a viewer point to image pixels. The viewer returns a 0..1 position that is
        // scaled by the image size, and a negative databar height is added to y. Example: (0.5,
        // 0.5) on a 2000x1000 image with databar -40 gives (1000, 460); the result is also stored
        // in gSource.mouseOnImage.
        if (getImageViewer() == null) {
            return pos;
        }

        int index = getImageViewer().getIndex();

        int iindex = Math.max(0, Math.min(10, index));

        Dimension dims = gSource.getDimensions(iindex, 0);

        int imageWidth = dims.width;
        int imageHeight = dims.height;

        Point2D pt = ((GSMDVIViewer) getImageViewer()).getPositionOnImage(pos);

        int dbh = gSource.getDatabarHeight(index, 0);
        int y = (int) Math.round(pt.getY() * imageHeight) + ((dbh < 0) ? dbh : 0);

        gSource.mouseOnImage = new Point((int) Math.round(pt.getX() * imageWidth), y);

        return gSource.mouseOnImage;
    }

    /**
     * Gets the rectangle between the compare origin and the compare point in
     * viewer coordinates.
     *
     * @param index The image index
     * @param discard The discard level
     * @param fit Whether the image is fitted
     * @param cx The center X position
     * @param cy The center Y position
     * @param imageWidth The image width
     * @param imageHeight The image height
     * @param viewportLeft The left side of the viewport
     * @param viewportTop The top side of the viewport
     * @param viewportWidth The width of the viewport
     * @param viewportHeight The height of the viewport
     *
     * @return The rectangle, or an empty rectangle when there is nothing to compare.
     */
    public Rectangle getMouseDif(int index, int discard, boolean fit,
            double cx, double cy, int imageWidth, int imageHeight,
            int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {

        // The corners are ordered so a drag in any direction gives the same rectangle, turned into
        // 0..1 fractions of the image, then mapped to viewer pixels. Example: origin (300,200) and
        // point (100,50) on a 1000x500 image give fractions (0.1,0.1) and (0.3,0.4).
        if ((gViewerCompareOrigin == null) || (gViewerComparePoint == null)
                || (getImageViewer() == null)) {
            return new Rectangle();
        }

        int tlx = Math.min(gViewerComparePoint.x, gViewerCompareOrigin.x);
        int tly = Math.min(gViewerComparePoint.y, gViewerCompareOrigin.y);
        int brx = Math.max(gViewerComparePoint.x, gViewerCompareOrigin.x);
        int bry = Math.max(gViewerComparePoint.y, gViewerCompareOrigin.y);
        double dtlx = (1.0 / imageWidth) * tlx;
        double dtly = (1.0 / imageHeight) * tly;
        double dbrx = (1.0 / imageWidth) * brx;
        double dbry = (1.0 / imageHeight) * bry;

        Point tl = ((GSMDVIViewer) getImageViewer()).getPositionOnViewer(new Point2D.Double(dtlx, dtly));
        Point br = ((GSMDVIViewer) getImageViewer()).getPositionOnViewer(new Point2D.Double(dbrx, dbry));

        return new Rectangle(tl.x, tl.y, br.x - tl.x, br.y - tl.y);
    }

    /**
     * The log line is written at once on the calling thread; listeners receive the error later on
     * the event thread.
     */
    private synchronized void notifyError(final int type,
            final GSMDTextInfo error, final GSMDTextInfo details) {
        System.out.println("notifyError " + error.getDefaultText() + " " + gListeners.size());

        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreError(type, error, details);
            }
        });
    }

    private synchronized void notifyClose(final boolean closeForOpen, final boolean wasOpen) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreFileClose(closeForOpen, wasOpen);
            }
        });
    }

    private synchronized void notifyWantPassword(final int retry) {
        System.err.println("nr of listeners " + gListeners.size());
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreNeedsPassword(retry);
            }
        });
    }

    /**
     * Sent as an error with type Integer.MAX_VALUE, the same type notifyStart uses for a failed
     * start.
     */
    private synchronized void notifyEmpty() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreError(Integer.MAX_VALUE,
                        gText.getTextEmptyFileWarning(), gText.getTextEmptyFileWarningDetails());
            }
        });
    }

    private synchronized void notifySettingsWarning() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSettingsWarning();
            }
        });
    }

    private synchronized void notifySettingsSaved() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSettingsSaved();
            }
        });
    }

    private synchronized void notifySettingsCancelled() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSettingsCancelled();
            }
        });
    }

    /**
     * Overlay plugins are told right away on the calling thread, listeners later on the event
     * thread.
     */
    private synchronized void notifySettingUpdated(String setting) {
        for (OfflineViewerOverlayPlugin plugin : gOverlayPlugins.values()) {
            if (plugin != null) {
                plugin.propertyUpdated(setting);
            }
        }

        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSettingUpdated(setting);
            }
        });
    }

    private synchronized void notifySaveStart() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSaveStart();
            }
        });
    }

    private synchronized void notifySaveProgress(final int pos, final int max) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSaveProgress(pos, max);
            }
        });
    }

    private synchronized void notifySaveFailed(Exception error, int errorType) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreError(10, gText.getTextPrintError(), gText.getTextPrintError().deriveData(error));
                listener.coreSaveReady(null);
            }
        });
    }

    private synchronized void notifySaveReady(final File file) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreSaveReady(file);
            }
        });
    }

    private synchronized void notifyPrintPreviewInput(final JPanel printInput) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.corePrintPreviewInput(printInput);
            }
        });
    }

    private synchronized void notifyPrintPreviewStart() {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.corePrintPreviewStart();
            }
        });
    }

    private synchronized void notifyPrintPreviewProgress(final int pos, final int max) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.corePrintPreviewProgress(pos, max);
            }
        });
    }

    /**
     * Before listeners are told, the page JPEGs matching the orientation are added as custom
     * thumbnails; the file passed on is the first page written.
     */
    private synchronized void notifyPrintPreviewReady(final File JPEG,
            final int orientation) {
        if (gThumbnailsViewer != null) {
            ArrayList<File> JPEGs = new ArrayList<>();
            OVCoreHelper.filterPrintJPEGs(JPEGs, gPrintPages, orientation);
            for (File f : JPEGs) {
                gThumbnailsViewer.addCustomThumbnail(f);
            }
        }

        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.corePrintPreviewReady(JPEG, orientation);
            }
        });
    }

    private synchronized void notifyPrintPreviewSelected(final int index, final int orientation) {
        final ArrayList<File> JPEGs = new ArrayList<>();
        OVCoreHelper.filterPrintJPEGs(JPEGs, gPrintPages, orientation);
        // An index out of range falls back to the first matching page, and to null when none
        // matches. Example: 3 pages and index 5 select page 0.
        final File JPEG = index >= 0 && index < JPEGs.size() ? JPEGs.get(index) : JPEGs.size() > 0 ? JPEGs.get(0) : null;
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.corePrintPreviewReady(JPEG, orientation);
        });
    }
    
    private synchronized void notifyPrintPreviewFailed(final int orientation, final Exception error, final int errorType) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreError(10, gText.getTextPrintError(), gText.getTextPrintError().deriveData(error));
                listener.corePrintPreviewReady(null, orientation);
            }
        });
    }
    
    private synchronized void notifyPrintStart() {
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.corePrintStart();
        });
    }
    
    private synchronized void notifyPrintReady() {
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.corePrintReady();
        });
    }
    
    private synchronized void notifyPrintFailed(final Exception error) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreError(4519, gText.getTextPrintError(), gText.getTextPrintError().deriveData(error));
                listener.corePrintReady();
            }
        });
    }

    /**
     * System.gc is called before deleting. Files already deleted stay listed until a later call
     * empties the list; they are passed over then because they no longer exist.
     */
    private synchronized void clearPrintJPEGs() {
        System.gc();

        for (File f : gPrintJPEGs) {
            //Stop when a file can't be deleted; the list is kept
            if (f.exists())
                if (!f.delete()) return;
        }
        gPrintJPEGs.clear();
    }
    
    private synchronized void clearPrintPages() {
        System.gc();
        
        for (File f : gPrintPages) {
            //Stop when a file can't be deleted; the list is kept
            if (f.exists())
                if (!f.delete()) return;
        }
        gPrintPages.clear();
    }
    
    private synchronized void notifyTrustedFingerprintsUpdated() {
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.coreTrustedFingerprintsUpdated();
        });
    }
    
    /**
     * Shutdown order: settings are saved and the temporary key folder released, crypto is
     * finalised only if its init worked, then the library, then the print files are deleted and
     * plugins finalised; listeners hear coreEnd, and history is purged last.
     */
    private synchronized void notifyEnd() {
        gSettings.saveAll();
        gSource.setTempKeyFolder(null);
        if (fCanDecrypt)
            gsMLib.gsmd_crypto_finalize();
        gsMLib.gsmd_lib_finalize();
        
        //Cleanup print stuff
        clearPrintJPEGs();
        clearPrintPages();
        
        //Finalize plugins
        for (OfflineViewerPlugin plugin : gPlugins.values())
            plugin.finalizePlugin();
        
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.coreEnd();
        });
        
        gHistory.purge();
    }
    
    /**
     * Each line of the file becomes one fingerprint exactly as written, with duplicates merged by
     * the set's comparator. A missing file leaves the set empty and a read error empties it again;
     * listeners are notified either way.
     */
    private synchronized void loadTrustedFingerprints(File file) {
        gTrustedFingerprints.clear();
        if (file.exists())
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null)
                gTrustedFingerprints.add(line);
            br.close();
        } catch (IOException ex) {
            gTrustedFingerprints.clear();
        }
        notifyTrustedFingerprintsUpdated();
    }
    
    /**
     * The listener task reads the arrays when it runs, so it reports the state at dispatch time
     * rather than at the moment of the toggle.
     */
    private synchronized void toggleTonemap(final int page) {
        gTonemap[page + 1] = !gTonemap[page + 1];
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
        });
    }
    
    private synchronized void toggleFit(final int page) {
        gFit[page + 1] = !gFit[page + 1];
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
        });
    }
    
    /**
     * Discard is clamped to 0..4. With updateFit the change also ends fit mode, and listeners hear
     * of it even when only fit changed; without it only a new discard value notifies. Example: fit
     * on at discard 2, ZoomIn gives discard 1 with fit off.
     */
    private synchronized void setDiscard(final int page, final int value, boolean updateFit) {
        final int newValue = Math.min(4, Math.max(0, value));
        if (updateFit) {
            if (gFit[page + 1] || gDiscard[page + 1] != newValue) {
                gDiscard[page + 1] = newValue;
                gFit[page + 1] = false;
                notify(() -> {
                    for (OVCoreListener listener : gListeners)
                        listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
                });
            }
        } else {
            if (gDiscard[page + 1] != newValue) {
                gDiscard[page + 1] = newValue;
                notify(() -> {
                    for (OVCoreListener listener : gListeners)
                        listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
                });
            }
        }
    }
    
    /**
     * Same pattern for brightness: clamped to 0..4, and updateTonemap switches tonemapping off.
     * Example: tonemapped at brightness 2, Brighter keeps 2 and turns tonemap off.
     */
    private synchronized void setBrightness(final int page, final int value, boolean updateTonemap) {
        final int newValue = Math.min(4, Math.max(0, value));
        if (updateTonemap) {
            if (gTonemap[page + 1] || gBrightness[page + 1] != newValue) {
                gBrightness[page + 1] = newValue;
                gTonemap[page + 1] = false;
                notify(() -> {
                    for (OVCoreListener listener : gListeners)
                        listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
                });
            }
        } else {
            if (gBrightness[page + 1] != newValue) {
                gBrightness[page + 1] = newValue;
                notify(() -> {
                    for (OVCoreListener listener : gListeners)
                        listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
                });
            }
        }
    }
    
    private synchronized void setFile(final File value) {
        gFile = value;
    }
    
    /**
     * Stores the value, tells plugins and listeners, then applies side effects for a few names. A
     * language change is announced only when the translator really ends up on another language,
     * and "overlay" resets the global hide flag and repaints, which requires the image viewer.
     */
    private synchronized void setSetting(String setting, String value) {
        gSettings.setSetting(setting, value);
        notifySettingUpdated(setting);
        
        //Process some settings
        if (setting.equalsIgnoreCase("language") && gTranslate != null) {
            String oldLanguage = gTranslate.getLanguage();
            gTranslate.setLanguage(value);
            String newLanguage = gTranslate.getLanguage();
            gXMLParse.setProperty("language", newLanguage);
            if (!newLanguage.equalsIgnoreCase(oldLanguage))
                notifyLanguageChanged();
        } else if (setting.equalsIgnoreCase("printPlugin")) {
            setPrintPlugin(value);
        } else if (setting.equalsIgnoreCase("savePlugin")) {
            setSavePlugin(value);
        } else if (setting.equalsIgnoreCase("infoPlugin")) {
            setInfoPlugin(value);
        } else if (setting.equalsIgnoreCase("keyFolder")) {
            //Change the source key folder too
            System.out.println("OVCore::setSetting keyfolder" + value);
            gSource.setKeyFolder(new File(value));
        } else if (setting.equalsIgnoreCase("overlay")) {
            gOverlayToggle = false;
            gImageViewer.repaint();
        } else if (!setting.equalsIgnoreCase("flipOverlay")) {
            if (setting.equalsIgnoreCase("violatorMarkerType")) {
                gImageViewer.repaint();
            } else if (setting.equalsIgnoreCase("xmlViewType")) {
                gImageViewer.repaint();
            } else if (setting.equalsIgnoreCase("triggerlineType")) {
                gImageViewer.repaint();
            }
        }
    }

    private synchronized void setPassword(String password) {
        gSource.setPassword(password);
    }

    /**
     * Saves through the source at discard 0. A negative result reports an image save error, and
     * notifySaveReady(f) is sent in every case.
     */
    private synchronized void saveAs(final File f, final int index, final int shift, final boolean tonemap) {
        int result = gSource.saveAs(f, index, 0, shift, tonemap);
        if (result < 0)
            notifyError(4, gText.getTextSaveImageError(), gText.getTextSaveImageErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(result)));
        notifySaveReady(f);
    }
    
    /**
     * foundIndex counts sources that have frames, starting at -1, and the first source where the
     * count reaches videoIndex is returned. Example: frame counts {0,30,0,12} with video index 1
     * return 3. When no source reaches it, max(0, foundIndex) is returned.
     */
    private int getJP2IndexFromVideoIndex(int videoIndex) {
        //Map the video index to a source index, skipping sources without frames
        final int[] frameCount = gSource.getFrameCounts();
        int foundIndex = -1;
        for (int i = 0; i < frameCount.length; i ++) {
            if (frameCount[i] > 0) foundIndex ++;
            if (foundIndex >= videoIndex) return i;
        }
        return Math.max(0, foundIndex);
    }
    
    /**
     * Renders one frame per call into ~frame_NNNN.jpg in the temp folder, and each render callback
     * calls saveVideo for the next frame. Once frameIndex reaches the frame count FFmpeg is
     * started. Example: frame 7 is written as ~frame_0007.jpg.
     */
    private synchronized void saveVideo(final File f, final int videoIndex, final boolean tonemap, final int shift, final int frameIndex) {
        if (frameIndex == 0) notifySaveStart();
        final File tempJPEG = new File(gTempFolderPath + String.format("/~frame_%04d.jpg", frameIndex));

        //Render listener
        GSMDRenderListener listener = new GSMDRenderListener() {
            @Override
            public void renderReady(File file) {
                //Render frame-ready
                gVideoFrames.add(file);
                saveVideo(f, videoIndex, tonemap, shift, frameIndex + 1);
            }

            @Override
            public void renderFailed() {
                //Delete temp file when failed
                if (tempJPEG.exists()) tempJPEG.delete();
                
                notifySaveFailed(gVideoRenderer.getError(), gVideoRenderer.getErrorType());
            }

            @Override
            public void renderProgress(int pos, int max) {
                //Update progress
                notifySaveProgress(pos, max);
            }
        };
        
        int JP2Index = getJP2IndexFromVideoIndex(videoIndex);
        
        //If frames available: render
        int cIndex = getContinuousIndex(JP2Index, -(frameIndex + 1));
        // cIndex gives the source's continuous index for the frame, using the negative form
        // -(frameIndex + 1), so frame 0 is -1.
        if (frameIndex < gSource.getFrameCount(JP2Index)) {
            //Render next frame
            gVideoRenderer.render(tempJPEG, cIndex, false, 0, tonemap, shift, new Rectangle(), new Dimension(), Color.white, listener);
        } else {
            //Start FFMpeg
            Exception error = null;
            Process ffmpg = null;
            LogStreamReader lsr = null;
            try {
                //Check FFMPEG executable
                File appFolder = getApplicationFolder();
                File ffmpeg = new File(appFolder, "ffmpeg");
                File ffmpegwin = new File(appFolder, "ffmpeg.exe");
                // Exactly one of ffmpeg and ffmpeg.exe must sit in the application folder. With
                // both or neither an error is stored, FFmpeg is not started, and the waiting
                // thread below reports the failure.
                if (ffmpeg.exists() && ffmpegwin.exists())
                    error = new IOException("Only one version of FFMPEG may be present ('ffmpeg.exe' for Windows or 'ffmpeg' for Linux");
                else if (!ffmpeg.exists() && !ffmpegwin.exists())
                    error = new IOException("FFMPEG not found");   
                
                if (error == null) {
                    
                    //Create filename
                    String outfilename = JGSMDHFile.getFullPath(f);
                    boolean gMP4Video = false;
                    String codec = gMP4Video ? "mpeg4" : "mjpeg";

                    //Calculate frame-rate
                    final int totalFrameTime = gSource.getFramePosition(JP2Index, gSource.getFrameCount(JP2Index) - 1);
                    double frameRate = -1.0;
                    if (JP2Index == 0)
                        frameRate = (int)Math.round(gSource.getFrameCount(JP2Index) / (totalFrameTime / 1000.0));
                    else if (JP2Index == 1)
                        frameRate = gSource.getAuxvideoFramerate();
                    
                    int gVBR = 1;

                    // "%" in the temp path is doubled so FFmpeg's pattern syntax treats it as a
                    // literal, and %04d then matches the frame names. -y overwrites, -an leaves
                    // out audio, and a name without .avi gets "X" plus the index plus ".avi", so
                    // "clip" becomes clipX0.avi.
                    final String[] ffmpegcmd = {
                        JGSMDHFile.getFullPath(ffmpeg),
                        "-y",
                        "-r", String.valueOf(frameRate),
                        "-i", gTempFolderPath.replaceAll("%", "%%") + "/~frame_%04d.jpg",
                        "-vcodec", codec,
                        "-q:v", String.valueOf(gVBR),
                        "-r", String.valueOf(frameRate),
                        "-an",
                        //Add file extension
                        outfilename + (outfilename.toLowerCase().endsWith(".avi") ? "" : (gMP4Video ? "X" + videoIndex + ".avi" : "X" + videoIndex + ".avi"))
                    };

                    ProcessBuilder builder = new ProcessBuilder(ffmpegcmd);
                    // Error output is merged into standard output so one LogStreamReader thread
                    // reads everything; it is also handed the list of rendered frame files.
                    builder.redirectErrorStream(true);
                    ffmpg = builder.start(); 
                    lsr = new LogStreamReader("FFMPEG", ffmpg, gVideoFrames);
                    Thread th = new Thread(lsr, "LogStreamReader");
                    th.start();
                }
            } catch (IOException ex) {
                //Store error
                error = ex;
            }
            
            //Required for final functional instance
            final Exception ferror = error;
            final Process fffmpeg = ffmpg;
            final LogStreamReader flsr = lsr;
            //Wait for FFMPEG on a separate thread
            Thread t = new Thread(() -> {
                //Wait for FFMPEG
                if (fffmpeg != null)
                    try {
                        // Waiting happens on a separate thread, so this synchronized method
                        // returns at once. An interrupt ends the wait and is ignored.
                        fffmpeg.waitFor();
                    } catch (InterruptedException ex) {}
                if (flsr != null) flsr.terminate();
                
                if (ferror == null) {
                    notifySaveReady(f);
                } else {
                    notifyError(5, gText.getTextSaveVideoError(), gText.getTextSaveVideoErrorDetails().deriveData(ferror));
                    notifySaveReady(null);
                }
            });
            t.start();
        }
    }
    
    private synchronized void saveXML(File file) {
        saveXML(new int[] {}, file);
    }
    
    /**
     * Writes the source XML for the given indexes with FileWriter, which uses the platform default
     * charset. A write error is reported with type 7, and notifySaveReady(file) follows either
     * way.
     */
    private synchronized void saveXML(int[] indexes, File file) {
        String xml = gSource.getXML(indexes);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(xml);
        } catch (IOException ex) {
            notifyError(7, gText.getTextSaveXMLError(), gText.getTextSaveXMLErrorDetails().deriveData(ex));
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (IOException ex) {}
        }
        
        notifySaveReady(file);
    }
    
    private synchronized void requestVideo(int videoIndex, int discard, int shift, boolean tonemap) {
        int JP2Index = getJP2IndexFromVideoIndex(videoIndex);
        gSource.requestVideo(JP2Index, discard, shift, tonemap);
    }

    private synchronized void print(PrinterJob printJob, int orientation, String text) {
        //Create pageformat
        PageFormat pf = printJob.defaultPage();
        Paper paper = new Paper();
        double margin = 36; // half inch
        paper.setImageableArea(margin, margin, paper.getWidth() - margin * 2, paper.getHeight() - margin * 2);
        pf.setPaper(paper);
        pf.setOrientation(orientation);
        
        //Small text
        JTextArea printMe = new JTextArea(text);
        printMe.setBackground(Color.white);
        printMe.setForeground(Color.black);
        printMe.setFont(new Font("Tahoma",Font.PLAIN,8));
        printMe.setLineWrap(true);
        printMe.setWrapStyleWord(true);

        //Send to printer
        printJob.setPrintable(printMe.getPrintable(null, null), pf);
        try {
            printJob.print();
            notifyPrintReady();
        } catch (PrinterException ex) {
            notifyPrintFailed(ex);
        }
    }

	/**
	 * The margins are 36 points, half an inch at 72 points per inch, on every side of a default
	 * Paper. Example: 612x792 US Letter leaves a 540x720 area at (36,36). Each page index prints
	 * one preview JPEG scaled into that area.
	 */
	private synchronized void print(final PrinterJob printJob, final int orientation) {
		PageFormat pf = printJob.defaultPage();
		Paper paper = new Paper();
		
		double margin = 36; // half inch
		
		paper.setImageableArea(margin, margin, paper.getWidth() - margin * 2, paper.getHeight() - margin * 2);
		
		pf.setPaper(paper);
		
		pf.setOrientation(orientation);
		
		final ArrayList<File> JPEGs = new ArrayList<File>();
		
		// Only the page images matching the requested orientation are printed.
		OVCoreHelper.filterPrintJPEGs(JPEGs, gPrintPages, orientation);
		
		printJob.setPrintable(( graphics, pageFormat, pageIndex) -> {
			if(pageIndex >= 0 && pageIndex < JPEGs.size()) {
				// The image is loaded anew on each call, since the printing system may ask for the
				// same page more than once; a load failure becomes a PrinterException.
				Object result = OVCoreHelper.openImage(JPEGs.get(pageIndex));
				if(result instanceof Exception) throw new PrinterException(((Exception)result).getLocalizedMessage()); 
				Image image = (Image) result;
				
				Graphics2D g2d = (Graphics2D) graphics;
				
				// ceil for the origin and floor for the size keep the drawn image inside the
				// imageable area.
				g2d.drawImage(image, (int) Math.ceil(pageFormat.getImageableX()), (int) Math.ceil(pageFormat.getImageableY()), (int) Math.floor(pageFormat.getImageableWidth()), (int) Math.floor(pageFormat.getImageableHeight()), null);
				
				return Printable.PAGE_EXISTS; 
			} else {
				return Printable.NO_SUCH_PAGE;
			}
		}, pf);
		
		try {
			printJob.print();
			
			notifyPrintReady();
		} catch(PrinterException ex) {
			notifyPrintFailed(ex);
		}
	}

	/**
	 * Deletes earlier preview files, records the source page for later orientation lookups, and
	 * starts at page 0, layer 0; with no print plugin the single-render branch below runs instead.
	 */
	private synchronized void printPreview(final int page, final int index, final boolean fit, final int discard, final boolean tonemap, final int shift, final Rectangle frame, final int orientation) {
		clearPrintJPEGs();
		clearPrintPages();
		
		gPrintSourcePage = page;
		
		printPreview(gPrintPlugin, null, page, index, fit, discard, tonemap, shift, frame, orientation, 0, 0, null, 0);
	}

	/**
	 * Resumable preview builder. It draws the layers of page i from (pageIndex, layerIndex)
	 * onward; when a layer needs a render it starts one and returns, and the render callback calls
	 * back with the partly drawn image and the next position. Finished pages are written as JPEGs;
	 * only the final call reports the result.
	 */
	private synchronized void printPreview(final OfflineViewerPlugin plugin, final BufferedImage pageImage, final int page, final int index, final boolean fit, final int discard, final boolean tonemap, final int shift, final Rectangle frame, final int orientation, final int pageIndex, final int layerIndex, final Exception renderError, final int renderErrorType) {
		if(gThumbnailsViewer != null) {
			gThumbnailsViewer.clearCustomThumbnails();
		}
		
		if(plugin != null) { // Custom generator
			boolean allSkipped = true;
			
			final int preferredOrientation = gPrintPlugin.getPreferredOrientation();
			
			// initPrint runs only on the first call, never when resuming from a render callback.
			if(pageIndex == 0 && layerIndex == 0) gPrintPlugin.initPrint(page, preferredOrientation);
			
			int pagecount = gPrintPlugin.getPrintPageCount();

			// Temp file for render job
			File tempJPEG = new File(gTempFolderPath + "/~print_image" + (preferredOrientation == PageFormat.PORTRAIT ? "_portrait" : "_landscape") + ".jpg");
			// The shared render target is listed so clearPrintJPEGs deletes it; each render
			// callback clears that list again.
			gPrintJPEGs.add(tempJPEG);
			
			boolean queued = false;
			
			// A fresh page image is needed unless a render callback handed in the one already
			// being drawn.
			boolean newPage = pageImage == null;
			
			for(int i = pageIndex; i < pagecount; i++) {
				boolean pageRendered = false;
				final File pageJPEG = new File(gTempFolderPath + "/~print" + (preferredOrientation == PageFormat.PORTRAIT ? "_portrait" : "_landscape") + "_" + i + ".jpg");
				final Dimension printDimensions = gPrintPlugin.getPrintPageDimensions(i);

				// do remaining layers of the page
				final int printLayerCount = gPrintPlugin.getPrintPageLayerCount(i);
				
				// Each page gets its own RGB buffer sized by the plugin; a resumed page keeps what
				// its earlier layers drew.
				final BufferedImage newPageImage = newPage ? new BufferedImage(printDimensions.width, printDimensions.height, BufferedImage.TYPE_INT_RGB) : pageImage;
				
				if(newPageImage != null) {
					Graphics2D g2d = newPage ? newPageImage.createGraphics() : ((Graphics2D)newPageImage.getGraphics());
					
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					 
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					
					// The first page resumes at layerIndex, and later pages start at layer 0.
					for(int l = i == pageIndex ? layerIndex : 0; l < printLayerCount; l++) {
						Exception error = gPrintPlugin.paintPrintPage(i, l, g2d, printDimensions);
	
						// OVNoRenderException marks a layer that drew nothing. It is not reported
						// as an error, and a page with only such layers is never written.
						boolean noRender = error instanceof OVNoRenderException;
						pageRendered = pageRendered || !noRender; // mark as page with render if rendered
						
						if(error != null && !noRender) {
							notifyError(10, gText.getTextPrintError(), gText.getTextPrintErrorDetails().deriveData(error));
						}
						
						// Position after this layer: the next layer of the same page, or layer 0
						// of the next page after the last layer. Example: with 3 layers, l = 2
						// gives (i + 1, 0).
						final int qpageIndex = l < printLayerCount - 1 ? i : i + 1;
						final int qlayerIndex = l < printLayerCount - 1 ? l + 1 : 0;
	
						if(gPrintPlugin.needsRender(true)) {
							queued = true;
	
							final Rectangle printBounds = gPrintPlugin.getRenderBounds();
							final boolean renderTone;
							final int renderShift;
							
							// Colour settings copy the image, plate or video viewer when the
							// plugin returns 1, 3 or 2, and otherwise come from the plugin.
							// Position settings below are chosen the same way but independently.
							if(gPrintPlugin.getRenderAsColor() == 1) {
								renderTone = gImageViewer.isTonemapped();
								renderShift = gImageViewer.getShift();
							} else if(gPrintPlugin.getRenderAsColor() == 3) {
								renderTone = gPlateViewer.isTonemapped();
								renderShift = gPlateViewer.getShift();
							} else if(gPrintPlugin.getRenderAsColor() == 2) {
								renderTone = gVideoViewer.isTonemapped();
								renderShift = gVideoViewer.getShift();
							} else {
								renderTone = gPrintPlugin.isRenderTonemap();
								renderShift = gPrintPlugin.getRenderShiftLevel();
							}
		
							final boolean renderFit;
							final int renderDiscard;
		
							if(gPrintPlugin.getRenderAsPosition() == 1) {
								renderFit = gImageViewer.isFit();
								renderDiscard = gImageViewer.getZoom();
							} else if(gPrintPlugin.getRenderAsPosition() == 3) {
								renderFit = gPlateViewer.isFit();
								renderDiscard = gPlateViewer.getZoom();
							} else if(gPrintPlugin.getRenderAsPosition() == 2) {
								renderFit = gVideoViewer.isFit();
								renderDiscard = gVideoViewer.getZoom();
							} else {
								renderFit = gPrintPlugin.isRenderFit();
								renderDiscard = gPrintPlugin.getRenderDiscardLevel();
							}
							
							GSMDRenderListener listener = new GSMDRenderListener() {
								public void renderReady(File tempFile) {
									notifyPrintPreviewProgress(100, 100); // report render progress as complete
									
									// The rendered image is drawn onto the page unless this layer
									// was a no-render one, and also onto the plugin's copy canvas
									// when it offers one.
									if(!noRender) {
										OVCoreHelper.renderImage(g2d, tempJPEG, printBounds);
									}
									
									if(gPrintPlugin.getRenderCopyCanvas() != null) {
										OVCoreHelper.renderImage((Graphics2D) gPrintPlugin.getRenderCopyCanvas(), tempJPEG, printBounds);
									}
									
									// temp jpeg not needed anymore
									clearPrintJPEGs();
									
									printPreview(plugin, newPageImage, page, index, fit, discard, tonemap, shift, frame, orientation, qpageIndex, qlayerIndex, null, 0);
								}
			
								public void renderFailed() {
									notifyPrintPreviewProgress(100, 100); // report render progress as complete
									
									// temp jpeg not needed anymore
									clearPrintJPEGs();
									
									// A failed render still resumes the preview, passing the
									// renderer's error so the final step reports a failed preview.
									printPreview(plugin, newPageImage, page, index, fit, discard, tonemap, shift, frame, orientation, qpageIndex, qlayerIndex, gRenderer.getError(), gRenderer.getErrorType());
								}
			
								public void renderProgress(int pos, int max) {
									notifyPrintPreviewProgress(pos, max);
								}
							};
							
							gRenderer.render(tempJPEG, gPrintPlugin.getRenderIndex(), renderFit, renderDiscard, renderTone, renderShift, gPrintPlugin.getRenderFrame(), printBounds.getSize(), Color.white, listener);
							break; // the render listener resumes the preview with the next layer
						}
					}
					
					// Pages after the first in this call always get a new buffer.
					newPage = true;
					
					if(queued) break; // only render one page at a time
					// Only pages with at least one drawn layer are written and listed, and the
					// first one written is remembered for the ready notification.
					if(pageRendered) {
						allSkipped = false;
						gPrintPages.add(pageJPEG);
						
						try {
							ImageIO.write(newPageImage, "jpg", pageJPEG);
							
							// mark first print preview
							if(gFirstPrintPreviewPage == null) gFirstPrintPreviewPage = pageJPEG;
						} catch (IOException ex) {
							notifyError(10, gText.getTextPrintError(), gText.getTextPrintErrorDetails().deriveData(ex));
						}
					}
				} else {
					notifyError(10, gText.getTextPrintError(), gText.getTextPrintErrorDetails().deriveData(new NullPointerException("Creating offscreen buffer failed")));
				}
			}
			
			// Reached only when no render is pending, meaning the whole document is done: the
			// plugin's print is closed and the outcome reported. renderError comes from the last
			// resumption only.
			if(!queued) {
				gPrintPlugin.closePrint();
				
				if(renderErrorType == 0) { // no print rendering errors encountered
					if(allSkipped) { // nothing printed so close immediately
						notifyPrintReady();
					} else { // notify the user a print is ready for preview
						notifyPrintPreviewReady(gFirstPrintPreviewPage, preferredOrientation);
					}
				} else {
					notifyPrintPreviewFailed(orientation, renderError, renderErrorType);
				}
			}
		} else {	
			// Without a plugin one page is rendered at a fixed 2100x3000 portrait or 3000x2100
			// landscape size, and it is listed before the render finishes.
			File tempJPG = new File(gTempFolderPath + "/~print" + (orientation == PageFormat.PORTRAIT ? "_portrait" : "_landscape") + ".jpg");
	
			gPrintPages.add(tempJPG);
	
			GSMDRenderListener listener = new GSMDRenderListener() {
				public void renderReady(File tempFile) {
					notifyPrintPreviewReady(gPrintPages.size() > 0 ? gPrintPages.get(0) : null, orientation);
				}
	
				public void renderFailed() {
					notifyPrintPreviewFailed(orientation, gRenderer.getError(), gRenderer.getErrorType());
					
					// temp jpegs not needed anymore
					clearPrintJPEGs();
					clearPrintPages();
				}
	
				public void renderProgress(int pos, int max) {
					notifyPrintPreviewProgress(pos, max);
				}
			};
	
			if(orientation == PageFormat.PORTRAIT) {
				gRenderer.render(tempJPG, index, fit, discard, tonemap, shift, frame, new Dimension(2100, 3000), Color.white, listener);
			} else {
				gRenderer.render(tempJPG, index, fit, discard, tonemap, shift, frame, new Dimension(3000, 2100), Color.white, listener);
			}
		}
	}
	
	// action methods
	public synchronized void doAction(String action, int page, String data) {
		// Called from any thread. A request matching the last queued one by name and page, with
		// equal data where two nulls count as equal, raises that entry's repeat count instead of
		// adding a new one. Example: two quick ZoomIn requests for page 4 become a single entry.
		if(gActionQueue.size() > 0 && gActionQueue.get(gActionQueue.size() - 1).isAction(action, page)
				&& Objects.equals(gActionQueue.get(gActionQueue.size() - 1).getData(), data)) { // if last action is the same, repeat it
			OVCoreAction lastAction = gActionQueue.get(gActionQueue.size() - 1);
			
			lastAction.incRepeat();
		} else { // create a new action
			gActionQueue.add(new OVCoreAction(action, page, data));
		}
	}
	
	/* handles window state saving */
	public synchronized void saveWindowState(int left, int top, int width, int height, boolean maximized) {
		// Stored as "left, top, width, height, 0|1", for example "10, 20, 800, 600, 0", and
		// written to disk at once, but only when it differs from the stored text.
		String newState = left + ", " + top + ", " + width + ", " + height + ", " + (maximized ? "1" : "0");
		String oldState = getSetting("windowState", "");
		
		if(!newState.equalsIgnoreCase(oldState)) {
			setSetting("windowState", newState);
			
			gSettings.saveChanges();
		}
	}

	/* returns available languages */
	public synchronized String[] getAvailableLanguages() {
		// Languages come from the translation files in the app data folder, with English added
		// when no file maps to it. When the folder does not exist, English is the only entry.
		File appDataFolder = gSettings.getAppDataFolder();
		
		ArrayList<String> languages = new ArrayList<String>();
		boolean foundEnglish = false;
		
		String[] result;
		
		if(appDataFolder.exists()) {
			File[] translateFiles = appDataFolder.listFiles(gTranslateFileFilter);
			
			for(File translateFile : translateFiles) {
				String language;
				String filename = translateFile.getName();
				
				if(filename.toLowerCase().endsWith(".translate")) {
					// ".translate" has 10 characters, so for "x_ENG.translate" the substring runs
					// from 13 to 10 characters before the end and yields "ENG"; other names use
					// their last three characters.
					language = OVCoreHelper.lang3ToLang(filename.substring(filename.length() - (3 + ".translate".length()), filename.length() - ".translate".length()));
				} else {
					language = OVCoreHelper.lang3ToLang(filename.substring(filename.length() - 3));
				}
				
				if(language.equalsIgnoreCase("english")) foundEnglish = true;
				
				languages.add(language);
			}
			
			// if not found append English
			if(!foundEnglish) languages.add("English");
			
			result = new String[languages.size()];
			languages.toArray(result);
		} else {
			result = new String[1];
			result[0] = "English";
		}
		
		return result;
	}
	
	public synchronized OfflineViewerPluginListItem[] getAvailablePlugins() {
		// The no-argument form uses mask 7, which admits every type made only of the three lowest
		// bits.
		return getAvailablePlugins(7);
	}
	
	/**
	 * A plugin is listed when all of its type bits are inside the mask: (types & type) == type.
	 * Example: mask 7 admits types 1, 2, 4 and 3, while mask 2 rejects type 3. A missing plugin
	 * counts as type 0 and always passes.
	 */
	public synchronized OfflineViewerPluginListItem[] getAvailablePlugins(int types) {
		ArrayList<OfflineViewerPluginListItem> plugins = new ArrayList<OfflineViewerPluginListItem>();
		
		Iterator<String> it = gPlugins.keySet().iterator();
		
		while(it.hasNext()) {
			String keyname = it.next();
			
			OfflineViewerPlugin plugin = gPlugins.get(keyname);
			
			int pluginType = plugin == null ? 0 : plugin.getType();
			
			if((types & pluginType) == pluginType) {
				OfflineViewerPluginListItem item = new OfflineViewerPluginListItem(keyname, plugin, pluginType);
				
				item.setTranslate(gTranslate);
				
				plugins.add(item);
			}
		}
		
		OfflineViewerPluginListItem[] result = new OfflineViewerPluginListItem[plugins.size()];
		
		plugins.toArray(result);
		
		return result;
	}

	public synchronized OfflineViewerPluginListItem getDefaultSavePlugin() { return gDefaultSavePlugin; }
	
	public synchronized OfflineViewerPluginListItem getDefaultPrintPlugin() { return gDefaultPrintPlugin; }

	public synchronized OfflineViewerPluginListItem getDefaultInfoPlugin() { return gDefaultInfoPlugin; }

	// settings methods
	public synchronized String getSetting(String setting, String defaultValue) {
		// Two adjustments to the raw value: a three-letter language code becomes a name through
		// lang3ToLang, and "overlay" reads as "none" while the global overlay flag is on, unless
		// overlayButtonFunc is "move".
		String result = gSettings.getSetting(setting, defaultValue);
		
		// Language fix
		if(setting.equalsIgnoreCase("language") && result.length() == 3) {
			return OVCoreHelper.lang3ToLang(result);
		} else if(setting.equalsIgnoreCase("overlay")) { // Get true overlay setting
			String func = getSetting("overlayButtonFunc", "toggle");
			
			if(!func.equalsIgnoreCase("move")) {
				return gOverlayToggle ? "none" : result;
			} else {
				return result;
			}
		} else {
			return result;
		}
	}
	
	// display related methods
	public synchronized boolean isRendering() {
		return gSource.isRendering();
	}
	/**
	 * All per-page getters read slot page + 1, so page -1 maps to slot 0.
	 */
	public synchronized boolean isFit(int page) { return gFit[page + 1]; }
	public synchronized boolean isDrawPloygon(int page) { return gTonemap[page + 1]; }			
	public synchronized boolean isTonemapped(int page) { return gTonemap[page + 1]; }	
	public synchronized int getBrightness(int page) { return gBrightness[page + 1]; }		
	public synchronized int getDiscard(int page) { return gDiscard[page + 1]; }		
	public synchronized int getPageFormat(int page) { return gPageFormat[page + 1]; }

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
		return getFilename(gFile == null ? "" : gFile.getName());
	}
	/**
	 * The first matching source suffix, tested in order, is removed. Examples: "car.mj2.p7s",
	 * "car.mj2", "car.cge.p7s" and "car.sdi" all give "car". A name that matches none comes back
	 * unchanged, and null becomes an empty string.
	 */
	public static String getFilename(String filename)
	{
		String result = filename == null ? "" : filename;
		if (result.toLowerCase().endsWith(".mj2.p7s"))
			result = result.substring(0, result.length() - ".mj2.p7s".length());
		else if (result.toLowerCase().endsWith(".mj2"))
			result = result.substring(0, result.length() - ".mj2".length());
		else if (JGSMDHString.matchesMask(result.toLowerCase(), "*.mj2*.p7s")) 
		{
			int i = JGSMDHString.lastIndexOf(result.toLowerCase(), ".mj2"); 
			result = result.substring(0, i);
		}
		else if (JGSMDHString.matchesMask(result.toLowerCase(), "* mj2 (*).p7s"))
		{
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
		// The type is what follows the base name and its dot, with a trailing ".p7s" removed.
		// Example: "car.mj2.p7s" gives "mj2"; a name from which nothing was stripped gives an
		// empty string.
		String result = gFile == null ? "" : gFile.getName();
		String filename = getFilename();
		if (filename.equalsIgnoreCase(result))
			return "";
		else
		{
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
		// Canonical path when it can be resolved, absolute path otherwise, and an empty string
		// when no file is set.
		try
		{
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
		// The last save folder, else the defaultSaveFolder setting, else the working directory.
		File saveFolder = gLastSaveFolder == null ? new File(getSetting("defaultSaveFolder", ".")) : gLastSaveFolder;
		return OVCoreHelper.getFileInFolder(file, saveFolder);
	}

	private File getFileInLoadFolder(File file)
	{
		// The last load folder, else the defaultLoadFolder setting, else the working directory.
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
		// Applies the same filter that FileNext and FilePrevious use when listing neighbouring
		// files.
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
            // Integer.MIN_VALUE means the proposed name gets no numbered suffix.
            return selectFile(fileType, def, Integer.MIN_VALUE);
        }

    /**
     * A negative i keeps the extension; otherwise "~" and i + 1 go in front. Example: (".xml", 0)
     * gives "~1.xml", while (".xml", Integer.MIN_VALUE) gives ".xml".
     */
    private String makeExtension(String ext, int i) {
        return i < 0 ? ext : "~" + (i + 1) + ext;
    }

    /**
     * Shows a modal chooser from the calling thread and returns null on cancel. Save types 1
     * (JPEG), 2 (AVI) and 4 (XML) propose def with its extension replaced, in the save folder;
     * folder, text and source-file types start in the load folder.
     */
    public File selectFile(int fileType, File def, int n) {
        // Get file in save or open folder.
        File result;

        gDialog.resetChoosableFileFilters();
        if (fileType == 1) { // JPEG
            gDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            gDialog.addChoosableFileFilter(gDialogJPEGFilesFilter);
            gDialog.setFileFilter(gDialogJPEGFilesFilter);
            String ext = makeExtension(".jpg", n);
            // A folder as default proposes "*" plus the extension inside it; a file gets its
            // extension replaced and is moved to the save folder. def must not be null in this
            // branch.
            File f = def.isDirectory() ? new File(def, "*" + ext) : getFileInSaveFolder(OVCoreHelper.changeFileExt(def, ext));
            boolean dialogReady = false;
            // setSelectedFile can throw IndexOutOfBoundsException. The fallback selects the parent
            // folder first and retries every 100 ms until both calls succeed.
            while (!dialogReady) {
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
        } else if (fileType == 2) { // AVI
            gDialog.setFileSelectionMode(JFileChooser.FILES_ONLY);
            gDialog.addChoosableFileFilter(gDialogAVIFilesFilter);
            gDialog.setFileFilter(gDialogAVIFilesFilter);
            int index = gVideoViewer.getVideoIndex();
            // AVI names carry the current video index; index 1 with no numbered suffix gives
            // "-1.avi".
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
            // In folder mode the selection is set before the chooser switches to directories only,
            // and def is used only when it is a folder.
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
            // This branch alone checks def for null before testing whether it is a folder.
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
        // gFile is set before opening, even to null, so PasswordOK later reopens the same file. Up
        // to 50 attempts, 100 ms apart and so about 5 seconds, are made while the source throws
        // ConcurrentModificationException; if all fail the result stays -10.
        setFile(file);
        int result;
        if (file != null)
        {
            gSourceOpening = true;
            int attempt = 0;
            result = -10;
            // Retry while the source is being modified concurrently.
            while (attempt < 50)
            {
                try
                {
                	// Databar position from the settings; Integer.MIN_VALUE when it is unset or
                	// not numeric.
                	int offset = JGSMDHString.toInteger(gSettings.getSetting("databarPosition", ""), Integer.MIN_VALUE);
                    result = gSource.open(file, offset);
                    gHistory.update();
                    // History records the file only when the open succeeded.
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
    
    /**
     * The name is looked up in gPlugins, whose keys are full class names. Selecting the plugin
     * already in use sends nothing; a change triggers notifyLanguageChanged so listeners and
     * plugins refresh their texts.
     */
    private synchronized void setSavePlugin(String pluginName)
    {
        OfflineViewerIOPlugin plugin = pluginName == null || pluginName.isEmpty() ? null : gPlugins.get(pluginName);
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
		// The source's index mapping returns the JP2 index in x, and only that part is used.
		Point jp2Index = gSource.getJP2Index(index);
    	return gSource.getRenderedFrameCount(jp2Index.x, discard, shift, tonemap);
	}	

	/**
	 * Returns 1 when the command ran, whatever its exit code, -1 when it could not be started, and
	 * -2 when a security manager refused it. An interrupt while waiting is logged and still
	 * returns 1.
	 */
	private byte executeAndWait(String cmd)
	{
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
	
	/**
	 * Starts the process without waiting, with the same 1, -1 and -2 results.
	 */
	private byte execute(String cmd)
	{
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
	
	/**
	 * Acts only when support is not negative and virtualKeyboard is "yes". The tasklist output is
	 * searched for osk.exe or tabtip.exe so a running keyboard is not started twice; then the
	 * first keyboard program found is started, else "tabtip" and then "osk" by name. The start
	 * result becomes the new support value, so -1 or -2 blocks later tries.
	 */
	private void showKeyboard() {
		boolean enabled = gSettings.getSetting("virtualKeyboard", "no").equalsIgnoreCase("yes");
		if (gVirtualKeyboardSupport>=0 && enabled) 
		{
			// Do nothing when a virtual keyboard is already running.
			StringBuilder pidInfo = new StringBuilder();
			try
			{
			    Process p = Runtime.getRuntime().exec("tasklist");
			    BufferedReader inStringlogs;
            	inStringlogs = new BufferedReader(new InputStreamReader(p.getInputStream()));
            	String s;
            	while ((s = inStringlogs.readLine()) != null) 
            	{
            		pidInfo.append(s);
            	}
            	inStringlogs.close();				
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
			gVirtualKeyboardSupport = result;
			return;
		}
	}

	private void hideKeyboard() {
	}

    public byte getVirtualKeyboardSupport() {
        return gVirtualKeyboardSupport;
    }

    public boolean needsReopen() {
        return gSourceNeedsReopen;
    }

    @Override
    public synchronized File getSelectedFile() {
        return gFile;
    }

    @Override
    public Dimension getImageDimensions(int index) {
        return gSource.getDimensions(index, 0);
    }

    @Override
    public Dimension getHighResImageDimensions() {
        return gSource.getHighResDimensions(0);
    }

    @Override
    public int getDatabarHeight(int index) {
        return gSource.getDatabarHeight(index, 0);
    }

    @Override
    public int getHighResDatabarHeight() {
        return gSource.getHighResDatabarHeight(0);
    }

    @Override
    public Dimension getVideoDimensions() {
        return gSource.getDimensions(-1, 0);
    }

    @Override
    public synchronized int getImageCount() {
        return gSource.getTotalImageCount();
    }

    @Override
    public synchronized int getVideoCount() {
        return gSource.getVideoCount();
    }

    @Override
    public synchronized int getFrameRate(int vidIndex) {
        // Video index 1 reports the aux video rate; every other index gets a fixed 12.
        if (vidIndex == 1) { // Auxvideo
            return gSource.getAuxvideoFramerate();
        }
        return 12;
    }

    @Override
    public synchronized int[] getFrameCount() {
        // Sources without frames are dropped so positions line up with video indexes, and an empty
        // outcome becomes {0}, never an empty array. Example: {0,30,0,12} gives {30,12}.
        int[] frameCounts = gSource.getFrameCounts();
        // Remove 0 values from array
        ArrayList<Integer> tmp = new ArrayList<>();
        for (int frameCount : frameCounts) {
            if (frameCount > 0) {
                tmp.add(frameCount);
            }
        }
        if (tmp.size() <= 0) {
            return new int[]{0};
        }
        int[] result = new int[tmp.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tmp.get(i);
        }
        return result;
    }

    @Override
    public synchronized GSMDXMLReader getXMLReader() {
        return gXMLReader;
    }

    @Override
    public synchronized String getProperty(String name, String defaultValue) {
        return gSettings.getSetting(name, defaultValue);
    }

    @Override
    public synchronized void setProperty(String name, String value) {
        if (gSettings.setSetting(name, value)) {
            notifySettingUpdated(name);
        }
    }

    @Override
    public boolean isFingerprintTrusted() {
        // The TreeSet lookup uses GSMDStringComparator, so that comparator decides which
        // fingerprints count as equal.
        return gTrustedFingerprints.contains(getFingerprint());
    }

    @Override
    public synchronized String[] getFingerprints() {
        // Frames use indexes -frameCount to -1 and images 0 to imageCount - 1, shifted to start at
        // slot 0. Example: 2 frames and 3 images fill slots 0 to 4 with indexes -2, -1, 0, 1 and
        // 2.
        String[] result = new String[gSource.getTotalFrameCount() + gSource.getTotalImageCount()];
        // Frames use negative indices, images non-negative ones
        int offset = gSource.getTotalFrameCount();
        for (int i = -offset; i < gSource.getTotalImageCount(); i++) {
            result[i + offset] = gSource.getFingerPrint(i);
        }
        return result;
    }

    @Override
    public String getFingerprint() {
        return gSource.getFingerPrint();
    }

    @Override
    public String getFingerprintName() {
        return gSource.getFingerPrintName();
    }

    @Override
    public synchronized int[][] getFramePosition() {
        // Same filtering as getFrameCount, one position array per source that has frames; {{0}}
        // when no source has any.
        int[][] framePositionses = gSource.getFramePositions();
        // Remove empty arrays
        ArrayList<ArrayList<Integer>> tmp = new ArrayList<>();
        for (int[] framePositions : framePositionses) {
            if (framePositions.length > 0) {
                ArrayList<Integer> tmpp = new ArrayList<>();
                for (int framePosition : framePositions) {
                    tmpp.add(framePosition);
                }
                tmp.add(tmpp);
            }
        }
        if (tmp.size() <= 0) {
            return new int[][]{{0}};
        }
        int[][] result = new int[tmp.size()][];
        for (int i = 0; i < result.length; i++) {
            ArrayList<Integer> tmpp = tmp.get(i);
            result[i] = new int[tmpp.size()];
            for (int j = 0; j < result[i].length; j++) {
                result[i][j] = tmpp.get(j);
            }
        }
        return result;
    }

    /**
     * The first point after a clear becomes the fixed origin, and later points move the compare
     * corner. The returned size is point minus origin and may be negative. Example: origin (10,10)
     * and point (4,30) give (-6, 20).
     */
    public Dimension getMouseDif(Point pt) {
        if (gViewerCompareOrigin == null) {
            gViewerCompareOrigin = pt;
        }
        gViewerComparePoint = pt;

        return new Dimension(gViewerComparePoint.x - gViewerCompareOrigin.x, gViewerComparePoint.y - gViewerCompareOrigin.y);
    }

    /**
     * Returns true when either point was set, which is when the compare rectangle disappears from
     * the overlay.
     */
    public boolean clearMouseDif() {
        boolean result = false;
        if (gViewerCompareOrigin != null) {
            gViewerCompareOrigin = null;
            result = true;
        }
        if (gViewerComparePoint != null) {
            gViewerComparePoint = null;
            result = true;
        }
        return result;
    }

    @Override
    public void addImageViewer(GSMDViewer viewer) {
        // Linking and unlinking go through the main viewers, so the image, video and plate viewers
        // must be set first.
        gImageViewer.linkViewer(viewer);
    }

    @Override
    public void removeImageViewer(GSMDViewer viewer) {
        gImageViewer.unlinkViewer(viewer);
    }

    @Override
    public void addVideoViewer(GSMDViewer viewer) {
        gVideoViewer.linkViewer(viewer);
    }

    @Override
    public void removeVideoViewer(GSMDViewer viewer) {
        gVideoViewer.unlinkViewer(viewer);
    }

    @Override
    public void addPlateViewer(GSMDViewer viewer) {
        gPlateViewer.linkViewer(viewer);
    }

    @Override
    public void removePlateViewer(GSMDViewer viewer) {
        gPlateViewer.unlinkViewer(viewer);
    }

    public TreeMap<String, OfflineViewerOverlayPlugin> getOverlayPlugins() {
        return gOverlayPlugins;
    }

    /**
     * True when at least one loaded overlay plugin reports itself enabled; null entries are passed
     * over.
     */
    public boolean isOverlayEnabled() {
        boolean isOverlayEnabled = false;
        for (OfflineViewerOverlayPlugin plugin : gOverlayPlugins.values()) {
            if (plugin != null) {
                if (plugin.isEnabled()) {
                    isOverlayEnabled = true;
                    break;
                }
            }
        }
        return isOverlayEnabled;
    }

    /**
     * Each visibility check combines the any-plugin enabled test with the global flag or its own
     * per-name hide flag.
     */
    public boolean isOverlayVisible() {
        return isOverlayEnabled() && (!gOverlayToggle);
    }

    public boolean isTriggerLinesOverlayVisible() {
        return isOverlayEnabled() && (!gTriggerlinesOverlayToggle);
    }

    public boolean isViolatorMarkerOverlayVisible() {
        return isOverlayEnabled() && (!gViolatorMarkerOverlayToggle);
    }

    public boolean isLanesverlayVisible() {
        return isOverlayEnabled() && (!gLanesOverlayToggle);
    }

    public boolean isANPRoverlayVisible() {
        return isOverlayEnabled() && (!gANPROverlayToggle);
    }

    public OVText getTexts() {
        return gText;
    }

    @Override
    public boolean addError(Throwable value) {
        return super.addError(value);
    }

    /**
     * Walks the component tree depth first and multiplies every font size by the factor, so
     * repeated calls compound. Example: 1.5 turns 10 into 15, and a second call makes it 22.5. A
     * size that is not a number counts as 1.0.
     */
    public void updateFontSize(Container c, String size) {
        if (c == null) {
            return;
        }
        double dSize = JGSMDHString.toDouble(size, 1.0);
        for (Component cmp : c.getComponents()) {
            if (cmp instanceof Container) {
                updateFontSize((Container) cmp, size);
            }
            float rsize = (float) (cmp.getFont().getSize() * dSize);
            cmp.setFont(cmp.getFont().deriveFont(rsize));
        }
    }

    @Override
    public boolean isImageTonemapped() {
        // The image page state is kept under page 4 and the video state under page 5.
        return isTonemapped(4);
    }

    @Override
    public int getImageBrightness() {
        return getBrightness(4);
    }

    @Override
    public boolean isVideoTonemapped() {
        return isTonemapped(5);
    }

    @Override
    public int getVideoBrightness() {
        return getBrightness(5);
    }

    @Override
    public GSMDSource cloneSource() {
        return gSource.cloneSource();
    }

    @Override
    public void reportSaveImageError(Throwable value) {
        // Each save error is sent three times, with types 4, 9 and 8; the video variants use 5 and
        // the XML variants 7 in place of 4.
        GSMDTextInfo caption = gText.getTextSaveImageError();
        GSMDTextInfo text = gText.getTextSaveImageErrorDetails().deriveData(value);
        notifyError(4, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportSaveImageError(int value) {
        GSMDTextInfo caption = gText.getTextSaveImageError();
        GSMDTextInfo text = gText.getTextSaveImageErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(value));
        notifyError(4, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportSaveVideoError(Throwable value) {
        GSMDTextInfo caption = gText.getTextSaveVideoError();
        GSMDTextInfo text = gText.getTextSaveVideoErrorDetails().deriveData(value);
        notifyError(5, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportSaveVideoError(int value) {
        GSMDTextInfo caption = gText.getTextSaveVideoError();
        GSMDTextInfo text = gText.getTextSaveVideoErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(value));
        notifyError(5, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportSaveXMLError(Throwable value) {
        GSMDTextInfo caption = gText.getTextSaveXMLError();
        GSMDTextInfo text = gText.getTextSaveXMLErrorDetails().deriveData(value);
        notifyError(7, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportSaveXMLError(int value) {
        GSMDTextInfo caption = gText.getTextSaveXMLError();
        GSMDTextInfo text = gText.getTextSaveXMLErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(value));
        notifyError(7, caption, text);
        notifyError(9, caption, text);
        notifyError(8, caption, text);
    }

    @Override
    public void reportPrintError(Throwable value) {
        // Print errors go out with types 11, 10 and 32118; the numeric variant also sends type 14.
        GSMDTextInfo caption = gText.getTextPrintError();
        GSMDTextInfo text = gText.getTextPrintErrorDetails().deriveData(value);
        notifyError(11, caption, text);
        notifyError(10, caption, text);
        notifyError(32118, caption, text);
        }

    @Override
    public void reportPrintError(int value) {
        GSMDTextInfo caption = gText.getTextPrintError();
        GSMDTextInfo text = gText.getTextPrintErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(value));
        notifyError(11, caption, text);
        notifyError(10, caption, text);
        notifyError(14, caption, text);
        notifyError(32118, caption, text);
        }

    /**
     * Computed once and cached. Running from the application's jar or exe uses its parent folder,
     * one level higher when that folder is named dist; running from build/classes uses the folder
     * two levels up; otherwise the location itself if it is a folder, else its parent. On a
     * conversion error the working directory is used.
     */
    public File getApplicationFolder() {
        if (gApplicationFolder == null) {
            URL applicationURL = getClass().getProtectionDomain().getCodeSource().getLocation();
            File applicationFolder;
            try {
                File applicationFile = JGSMDHFile.fromURL(applicationURL);
                if (applicationFile.getName().equalsIgnoreCase("OfflineViewer.jar")) {
                    applicationFolder = applicationFile.getParentFile();
                    if ((applicationFolder.isDirectory())
                            && (applicationFolder.getName().equalsIgnoreCase("dist"))) {
                        applicationFolder = applicationFolder.getParentFile();
                    }
                } else if (applicationFile.getName().equalsIgnoreCase("OfflineViewer.exe")) {
                    applicationFolder = applicationFile.getParentFile();
                    if ((applicationFolder.isDirectory())
                            && (applicationFolder.getName().equalsIgnoreCase("dist"))) {
                        applicationFolder = applicationFolder.getParentFile();
                    }
                } else if ((applicationFile.isDirectory())
                        && (applicationFile.getName().equalsIgnoreCase("classes"))
                        && (applicationFile.getParentFile().getName().equalsIgnoreCase("build"))) {
                    applicationFolder = applicationFile.getParentFile().getParentFile();
                } else {
                    if (applicationFile.isDirectory()) {
                        applicationFolder = applicationFile;
                    } else {
                        applicationFolder = applicationFile.getParentFile();
                    }
                }
            } catch (IOException | URISyntaxException ex) {
                applicationFolder = JGSMDHFile.getFullFile(new File("."));
            }
            gApplicationFolder = applicationFolder;
        }
        return gApplicationFolder;
    }

    /**
     * Computed once and cached; the default name stays when the settings folder is missing or
     * holds no matching subfolder.
     */
    public String getApplicationName() {
        if (gApplicationName == null) {
            String appname = "OfflineViewer3";
            // A subfolder of Settings/DALLETIA whose name starts with "offlineviewer3", in any case,
            // overrides the default name. When several match, the first one listFiles returns
            // wins, and listFiles gives no guaranteed order.
            File appSettingsFolder = new File(getApplicationFolder(), "Settings/DALLETIA");
            if (appSettingsFolder.exists()) {
                File[] subDirs = appSettingsFolder.listFiles((File file) -> (file.isDirectory() && (file.getName().toLowerCase().startsWith("offlineviewer3"))));
                if (subDirs.length > 0) {
                    appname = subDirs[0].getName();
                }
            }
            gApplicationName = appname;
        }
        return gApplicationName;
    }

    /**
     * Load the dll/so/dylib in the folder path as GSMediaLibrary
     *
     * @param libraryPath folder that holds the library
     * @return the synchronized library, or null when no compatible library was found
     */
    private GSMediaLibInterface loadGSMediaLibrary(String libraryPath) {
        // jna.library.path is set to the folder before loading, so JNA searches there; the library
        // is named libGSMediaLib on Windows and GSMediaLib elsewhere. Native.synchronizedLibrary
        // wraps the proxy so calls from different threads are serialised.
        GSMediaLibInterface synclib;
        System.setProperty("jna.library.path", libraryPath);
        try {
            GSMediaLibInterface lib = Native.loadLibrary(OS.toLowerCase().contains("windows") ? "libGSMediaLib" : "GSMediaLib", GSMediaLibInterface.class);
            synclib = (GSMediaLibInterface) Native.synchronizedLibrary(lib);
            System.out.println("Compatible GS Media Library found in: " + libraryPath);
        } catch (UnsatisfiedLinkError ex) {
            synclib = null;
            System.out.println("No compatible GS Media Library found in: " + libraryPath);
            System.out.println("UnsatisfiedLinkError" + ex.getMessage());
        } catch (NoClassDefFoundError ex) {
            synclib = null;
            System.out.println("No compatible GS Media Library found in: " + libraryPath);
            System.out.println("NoClassDefFoundError" + ex.getMessage());
        }
        return synclib;
    }

    /**
     * Adds folders depth first, each level in descending path order ignoring case. Example:
     * subfolders a and b of x give x/b, then the subfolders of b, then x/a.
     */
    private void getSubFolders(File folder, ArrayList<File> folders) {
        File[] fs = folder.listFiles((File file) -> (file.isDirectory()));
        TreeSet<File> sortFiles = new TreeSet<>((File t, File t1) -> {
            String path = t == null ? "" : JGSMDHFile.getFullPath(t);
            String path1 = t1 == null ? "" : JGSMDHFile.getFullPath(t1);
            return -1 * path.compareToIgnoreCase(path1);
        });
        sortFiles.addAll(Arrays.asList(fs));
        File[] fss = new File[sortFiles.size()];
        sortFiles.toArray(fss);
        for (File f : fss) {
            folders.add(f);
            getSubFolders(f, folders);
        }
    }

    private File[] findGSMediaFolders(File folder) {
        // Keeps folders whose lower-cased name matches the mask gs*media*, for example GSMedia or
        // gs-media-x64.
        return folder.listFiles((File file, String string) -> JGSMDHString.matchesMask(string.toLowerCase(), "gs*media*") && new File(file, string).isDirectory());
    }

    /**
     * Repaints both main viewers, so both must be set.
     */
    @Override
    public void repaint() {
        gImageViewer.repaint();
        gVideoViewer.repaint();
    }

    public int getContinuousIndex(int JP2Index, int index) {
        return gSource.getContinuousIndex(JP2Index, index);
    }
}
