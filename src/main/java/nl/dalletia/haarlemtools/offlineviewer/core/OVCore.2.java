package nl.dalletia.haarlemtools.offlineviewer.core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXML;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLParsingListener;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXMLReader;
import nl.dalletia.haarlemtools.jgsmedia.renderer.GSMDRenderer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDOverlay;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSourceListener;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewer.util.PropertyReader;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVHelper;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPluginListItem;
import nl.dalletia.haarlemtools.plugins.overlays.polygon.common.PolygonPlugin;
import nl.dalletia.haarlemtools.plugins.overlays.triggerlines.overlay.OverlayDrawer;

/**
 * Main class for the Offline Viewer. 
 */
public class OVCore extends JGSMDBaseObject implements Runnable, OfflineViewerInterface {

	/** Version of the Offline Viewer. */
	private static final String VERSION = PropertyReader.getInstance().getVersion();
	
	private final String OS = System.getProperty("os.name", "");						// operating system name

	private final OVText gText;														// full text class
	
	// object variables
	private GSMDViewer gImageViewer = null;											// image viewer
	private GSMDViewer gPlateViewer = null;											// plate viewer
	private GSMDViewer gVideoViewer = null;											// video viewer
	
	private boolean gOverlayToggle = false;											// global toggle for overlay
	private boolean gViolatorMarkerOverlayToggle = false;							// toggle for violator marker overlay
	private boolean gTriggerlinesOverlayToggle = false;								// toggle for triggerlines overlay
	private boolean gLanesOverlayToggle = false;									// toggle for lanes overlay
	private boolean gANPROverlayToggle = false;										// toggle for ANPR overlay
	
	private final GSMediaLibInterface gsMLib;										// GS Media Library
	private final GSMDSource gSource;												// GS Media Source	
	
	private int gPreferredViewerPage = 4;											// the prefered viewer page, initial set to image
	private final Object gActiveXMLPlugin = null;									// the active xml plugin
	private boolean gSourceOpening = false;											// keeps track if the source is opening
	private boolean gSourceIsOpen = false;											// keeps track if the source is in a opened state
	private final GSMDXML gXMLParse = new GSMDXML();								// object that parses the XML
	private final GSMDXMLReader gXMLReader;											// reader of the parsed XML
	private final boolean[] gFit = new boolean[24];									// fit toggle for images + all tabs
	private final boolean[] gTonemap = new boolean[24];								// tonemap toggle for images + all tabs
	private final int[] gDiscard = new int[24];										// pixels to discard of the resolution for images + all tabs
	private final int[] gBrightness = new int[24];									// brightness (offset) for images + all tabs
	private final int[] gPageFormat = new int[24];									// page format for images + all tabs
	
	private File gFile = null;														// the previous source that was opening or already was open
	
	// renderer variables
	private final GSMDRenderer gRenderer = new GSMDRenderer();						// imagify renderer
	private final GSMDRenderer gVideoRenderer = new GSMDRenderer();					// video renderer
	
	// variables
	private byte gVirtualKeyboardSupport = 0;										// 0 = new overlays must NOT use REdraw = yes, 1 = new overlays must use REdraw = yes, -1 = new overlays get a choice
	
	// overlays
	private final GSMDOverlay gImageOverlay;										// overlay for image viewers
	
	private final OfflineViewerPluginListItem gDefaultSavePlugin;					// default save plugin
	private final OfflineViewerPluginListItem gDefaultPrintPlugin;					// default print plugin
	private final OfflineViewerPluginListItem gDefaultInfoPlugin;					// default info plugin
	
	/** Sorted siplay list of overlay-plugins: map name versus plugin. <br/><br/> Other references to plugins should be lookups into this list. In this way we can support selected plugins and active plugins on default save/print/info. */ 
	public final TreeMap<String, OfflineViewerOverlayPlugin> gOverlayPlugins = new TreeMap<String, OfflineViewerOverlayPlugin>(new GSMDStringComparator());
	
	/** Input multi-select list of overlay-plugins.  */
	private final ArrayList<String> gOverlayLayers = new ArrayList<String>();
	/**	Currently active selected list of overlay-plugins for print. */
	private final ArrayList<String> gOverlayPrintLayers = new ArrayList<String>();
	
	public OVCore() {
		// Load the GS Media Library
		ArrayList<File> libFolders = new ArrayList<File>();

		libFolders.add(getApplicationFolder());
		File gsmediadirs[] = findGSMediaFolders(getApplicationFolder());
		if (gsmediadirs != null && gsmediadirs.length > 0) {
			libFolders.addAll(Arrays.asList(gsmediadirs));
			for (File gsmd : gsmediadirs) {
				getSubFolders(gsmd, libFolders);
			}
		}

		// The folders are searched in this order: application folder, GS Media folders with their
		// subfolders, the working directory, then /usr/lib off Windows. The first folder that
		// loads the library wins.
		libFolders.add(new java.io.File("."));
		
		if(!OS.toLowerCase().contains("windows"))
			libFolders.add(new java.io.File("/usr/lib"));
		
		GSMediaLibInterface lib = null;
		for (File folder : libFolders) {
			lib = loadGSMediaLibrary(JGSMDHFile.getFullPath(folder));
			if (lib != null)
				break;
		}
		
		if(lib==null) {
			// The first folder appears twice in the message, because the builder starts with it
			// and the loop appends it again.
			StringBuilder dirs = new StringBuilder(libFolders.get(0).getPath());
			for (File dir : libFolders) {
				dirs.append(";").append(dir.getPath());
			}
			// Construction fails hard without the native library, so no OVCore exists in that
			// case.
			throw new UnsatisfiedLinkError("GS Media Library not found in: " + dirs);
		}
		
		gsMLib = lib;
		gSource = new GSMDSource(gsMLib);
		gXMLParse.setProperty("language", "ENG");	// currently always use ENG	
		
		gText = new OVText(VERSION, this.getMediaLibVersion());
		
		gDefaultSavePlugin = new OfflineViewerPluginListItem(gText.getTextDefaultSavePlugin());
		gDefaultPrintPlugin = new OfflineViewerPluginListItem(gText.getTextDefaultPrintPlugin());
		gDefaultInfoPlugin = new OfflineViewerPluginListItem(gText.getTextDefaultInfoPlugin());
		
		gImageOverlay = new GSMDOverlay() {
			@Override
			public void paintOverlay(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int databarHeight, int viewportWidth, int viewportHeight) {
				paintOverlay(g, index, discard, fit, cx, cy, imageWidth, imageHeight, databarHeight, 0, 0, viewportWidth, viewportHeight);
			}
			
			@Override
			public void paintOverlay(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int databarHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
				Graphics2D g2d = (Graphics2D)g;
				
				if(!gOverlayToggle && OVCore.isHighresImage(imageWidth)) {
					for(String layer : gOverlayLayers) {
						OfflineViewerOverlayPlugin plugin = gOverlayPlugins.get(layer);
						
						if(plugin != null) {
							int paintableArea = plugin.getPaintableArea();
							// The clip is set before the skip test, so a skipped layer still
							// leaves its clip on g2d. The final clipArea after the loop resets the
							// clip before the selection rectangle is drawn.
							OVHelper.clipArea(g2d, paintableArea, index, discard, fit, cx, cy, imageWidth, imageHeight, databarHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
							// This chain is true when the named overlay's toggle is set, which
							// skips that layer on screen. Names not in the chain are always
							// painted. The print overlay uses the negated form, so the two share
							// the same toggle meaning.
							if( plugin.getName().equalsIgnoreCase("TriggerLines") ? gTriggerlinesOverlayToggle :
								plugin.getName().equalsIgnoreCase("ViolatorMarker") ? gViolatorMarkerOverlayToggle :
								plugin.getName().equalsIgnoreCase("Lanes") ? gLanesOverlayToggle : 
								plugin.getName().equalsIgnoreCase("ANPR") ? gANPROverlayToggle :
								false) {
								continue;
							} else {
								// Only plugins named polygon or loops that really are
								// PolygonPlugin receive the viewer's polygon data. A polygon list
								// takes precedence over a single polygon when the list is not
								// empty.
								if((plugin.getName().equalsIgnoreCase("polygon") || plugin.getName().equalsIgnoreCase("loops")) && plugin instanceof PolygonPlugin) {
									
									if (gImageViewer.getPolygonList().size() > 0){
										plugin.setPolygonList(gImageViewer.getPolygonList());
									}else {
										plugin.setPolygon(gImageViewer.getPolygon());
									}
								}
								
								String triggerlinesTypeString = getProperty("triggerlineType","Only triggerline");
								
								if (plugin.getName().equalsIgnoreCase("TriggerLines")){
									// With triggerlineType "None" the trigger lines layer is not
									// painted at all. The two 10% settings always fall through to
									// the plugin's own paint call.
									if ("None".equalsIgnoreCase(triggerlinesTypeString)) {
										continue;
									}else if("Add 10% markings".equalsIgnoreCase(triggerlinesTypeString)||"Only 10% markings".equalsIgnoreCase(triggerlinesTypeString)) {
										//do nothing
									} else {									
										// check if existing triggerline values are available in XML
										OverlayDrawer gOverlayDrawer = new OverlayDrawer();
										gOverlayDrawer.setViewer(OVCore.this);
										gOverlayDrawer.open(gXMLReader.getXMLDoc());
									
										// When the XML holds trigger line coordinates, those are
										// drawn and the plugin paint is skipped. An IOException
										// from that drawing is only printed, and the layer is
										// still skipped.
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
								
								plugin.paint(g, index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight, 1.0);
							}
						}
					}
				}
				OVHelper.clipArea(g2d, OfflineViewerOverlayPlugin.AREA_IMAGE + OfflineViewerOverlayPlugin.AREA_DATABAR + OfflineViewerOverlayPlugin.AREA_VIEWER, index, discard, fit, cx, cy, imageWidth, imageHeight, databarHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
				Rectangle cmpRect = getMouseDif(index, discard, fit, cx, cy, imageWidth, imageHeight, viewportLeft, viewportTop, viewportWidth, viewportHeight);
				if(!cmpRect.isEmpty()) {
					Stroke oldStroke = g2d.getStroke(); 
					g2d.setStroke(new BasicStroke(2));
					g2d.setColor(Color.black);
					// XOR mode keeps the selection rectangle visible on both light and dark
					// pixels. Paint mode and the previous stroke are restored afterwards, so later
					// drawing is not affected.
					g2d.setXORMode(Color.white);
					g2d.drawRect(cmpRect.x, cmpRect.y, cmpRect.width, cmpRect.height);
					g2d.setPaintMode();
					g2d.setStroke(oldStroke); 
				}
			}
		};
		
		GSMDOverlay gPrintOverlay = new GSMDOverlay() {
			@Override
			public void paintOverlay(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int databarHeight, int viewportWidth, int viewportHeight) {
				paintOverlay(g, index, discard, fit, cx, cy, imageWidth, imageHeight, databarHeight, 0, 0, viewportWidth, viewportHeight);
			}
			
			@Override
			public void paintOverlay(Graphics g, int index, int discard, boolean fit, double cx, double cy, int imageWidth, int imageHeight, int databarHeight, int viewportLeft, int viewportTop, int viewportWidth, int viewportHeight) {
				Graphics2D g2d = (Graphics2D)g;
				// The print overlay scales plugin drawing to the output size, where the screen
				// overlay always passes 1.0.
				double pixelScale = OVHelper.calcPixelScale(viewportWidth, viewportHeight);
				
				if(!gOverlayToggle && OVCore.isHighresImage(imageWidth)) {
					for(String layer : gOverlayPrintLayers) {
						OfflineViewerOverlayPlugin plugin = gOverlayPlugins.get(layer);
						if(plugin != null) {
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
		
		// Off Windows, new overlays get a choice for REdraw (-1). On Windows they keep 0.
		if(!OS.toLowerCase().contains("windows"))
			gVirtualKeyboardSupport = -1;

		// Index i+1 maps page -1 to slot 0, so pages -1..17 fill slots 0..18. Only pages 4 and 5
		// (image and video) start with fit on and discard 2; every other page starts unfitted at
		// full resolution.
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
				// The opening and open flags are updated before anything is notified, so
				// sourceClose and other callbacks see the current state.
				gSourceOpening = false;
				gSourceIsOpen = true;
				// Resets video to frame 0 on both open and failure.
				gVideoViewer.stepTo(0); 
				boolean startAtStart = getSetting("startAtFirstImage", "no").equalsIgnoreCase("yes");
				int page = startAtStart ? 4 : gPreferredViewerPage;
				if(startAtStart)
					gImageViewer.setIndex(0);
				// A preferred page whose content is missing (no images, no frames or no XML
				// plugin) falls back to -1. The cascade below then picks the first page that has
				// content, in the order 4, 5, 6, and otherwise 7.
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
				
				// The XML is handed to the parser before notifyOpen. Parsing finishes later
				// through the XMLReady callback.
				gXMLParse.setXML(gSource.getXML(), 20);

				if(gPlateViewer != null) {
					// Index 1 holds the plate image. The panoramic dimensions are read from index
					// 1 as well.
					gPlateViewer.setIndex(1); // show plate
					int index = gPlateViewer.getIndex();
					int imageCount = gSource.getTotalImageCount();
					// Clamps the plate index into 0..imageCount-1. With imageCount 0 the upper
					// bound is -1, so the index becomes 0.
					index = Math.max(0, Math.min(imageCount - 1, index));
					Dimension dims = gSource.getDimensions(index, 0);
					// A zero-sized Dimension stands for "no previous image", which keeps the plate
					// viewer visible. A previous image narrower than 0.3 of its height hides it.
					Dimension dbDims = index > 0 ? gSource.getDimensions(index - 1, 0) : new Dimension();
					if(dbDims.height == 0 && dbDims.width == 0)
						((GSMDVIViewer)gPlateViewer).setVisible(true);
					else
					if(((double)dbDims.width / (double)dbDims.height) < 0.3)
						((GSMDVIViewer)gPlateViewer).setVisible(false);
					gPlateViewer.setTonemap(true);
					dims = gSource.getDimensions(1, 0); // get panoramic image dimensions
					// Caps the plate viewer width at 300 pixels and keeps the aspect ratio. For
					// example, a 1200x400 image gives a 300x100 size. The same value is used as
					// minimum, maximum and preferred size, so layout cannot resize the viewer.
					Dimension limDims = new Dimension(Math.min(300, dims.width), (int)Math.round(((double)dims.height / (double)dims.width) * Math.min(300, dims.width)));
					((Component)gPlateViewer).setMinimumSize(limDims);
					((Component)gPlateViewer).setMaximumSize(limDims);
					((Component)gPlateViewer).setPreferredSize(limDims);
					OVCoreHelper.revalidate(((Component)gPlateViewer).getParent());
				}
				notifyOpen(page);
			}

			@Override
			public void sourceFailed(int error, int at) {
				gSourceOpening = false;
				gSourceIsOpen = false;
				gVideoViewer.stepTo(0);
				// Error -27 at stage 2 asks for a password instead of reporting a failure. No page
				// is opened in that case.
				if(at == 2 && error == -27)
					notifyWantPassword(0);
				else {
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
					// The failure path still opens a page and hands the source XML to the parser
					// before reporting the error. This lets every page show its own error below.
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
				// A negative index means a video tile, so the error goes to page 5. Any other
				// index reports to the image page 4.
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
				// Every overlay plugin drops its data on close, even while a new source is
				// opening.
				for(OfflineViewerOverlayPlugin plugin : gOverlayPlugins.values()) {
					plugin.clear();
				}
				notifyClose(gSourceOpening, gSourceIsOpen);
				// While a new source is opening, gFile keeps pointing at that file. Only a plain
				// close forgets it.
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
		gSource.addSourceListener(gSourceListener);
		// The print renderer paints gPrintOverlay, and the video renderer gets no overlay.
		gRenderer.setSource(gSource);
		gRenderer.setOverlay(gPrintOverlay);
		gVideoRenderer.setSource(gSource);
	}
	
}
