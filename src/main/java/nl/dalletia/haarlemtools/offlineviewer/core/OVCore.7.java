package nl.dalletia.haarlemtools.offlineviewer.core;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.renderer.GSMDRenderListener;
import nl.dalletia.haarlemtools.jgsmedia.renderer.GSMDRenderer;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTranslate;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnails;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.offlineviewer.io.TranslateFileFilter;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OVNoRenderException;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerIOPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPluginListItem;

public class OVCore extends JGSMDBaseObject implements Runnable, OfflineViewerInterface {
	private final OVText gText;
	private GSMDSettings gSettings = null;
	private GSMDViewer gImageViewer = null;
	private GSMDViewer gPlateViewer = null;
	private GSMDViewer gVideoViewer = null;
	private boolean gOverlayToggle = false;
	private GSMDThumbnails gThumbnailsViewer = null;
	private final GSMDSource gSource;
	private final List<OVCoreAction> gActionQueue = Collections.synchronizedList(new ArrayList<>());
	private final boolean[] gFit = new boolean[24];
	private final boolean[] gTonemap = new boolean[24];
	private final int[] gDiscard = new int[24];
	private final int[] gBrightness = new int[24];
	private final int[] gPageFormat = new int[24];
	private final TreeMap<String, OfflineViewerIOPlugin> gPlugins = new TreeMap<>(new GSMDStringComparator());
	private OfflineViewerIOPlugin gPrintPlugin = null;
	private File gFirstPrintPreviewPage = null;
	private String gTempFolderPath = null;
	private final GSMDRenderer gRenderer = new GSMDRenderer();
	private final ArrayList<File> gPrintPages = new ArrayList<>();
	private final ArrayList<File> gPrintJPEGs = new ArrayList<>();
	private int gPrintSourcePage = -1;
	private final FileFilter gTranslateFileFilter = new TranslateFileFilter();
	private GSMDTranslate gTranslate = null;
	private final OfflineViewerPluginListItem gDefaultSavePlugin;
	private final OfflineViewerPluginListItem gDefaultPrintPlugin;
	private final OfflineViewerPluginListItem gDefaultInfoPlugin;
	
	private synchronized void print(final PrinterJob printJob, final int orientation) {
		PageFormat pf = printJob.defaultPage();
		Paper paper = new Paper();
		
		double margin = 36; // half inch
		
		paper.setImageableArea(margin, margin, paper.getWidth() - margin * 2, paper.getHeight() - margin * 2);
		
		pf.setPaper(paper);
		
		pf.setOrientation(orientation);
		
		final ArrayList<File> JPEGs = new ArrayList<File>();
		
		// Only the page files that match the requested orientation are printed, and each list
		// index is one printer page.
		OVCoreHelper.filterPrintJPEGs(JPEGs, gPrintPages, orientation);
		
		printJob.setPrintable(( graphics, pageFormat, pageIndex) -> {
			if(pageIndex >= 0 && pageIndex < JPEGs.size()) {
				Object result = OVCoreHelper.openImage(JPEGs.get(pageIndex));
				// The helper returns either an Image or an Exception. A failure to load is
				// rethrown so the print job aborts instead of printing a blank page.
				if(result instanceof Exception) throw new PrinterException(((Exception)result).getLocalizedMessage()); 
				Image image = (Image) result;
				
				Graphics2D g2d = (Graphics2D) graphics;
				
				// The origin is rounded up and the size rounded down, so the scaled image stays
				// inside the half-inch imageable area.
				g2d.drawImage(image, (int) Math.ceil(pageFormat.getImageableX()), (int) Math.ceil(pageFormat.getImageableY()), (int) Math.floor(pageFormat.getImageableWidth()), (int) Math.floor(pageFormat.getImageableHeight()), null);
				
				return Printable.PAGE_EXISTS; 
			} else {
				return Printable.NO_SUCH_PAGE;
			}
		}, pf);
		
		try {
			printJob.print();
			
			// notifyPrintReady is reached only if print() returns without a PrinterException.
			notifyPrintReady();
		} catch(PrinterException ex) {
			notifyPrintFailed(ex);
		}
	}

	/**
	 * This resets the page and temp-file lists before a new preview, then starts the chain at page
	 * 0, layer 0 with no carried image and no error.
	 */
	private synchronized void printPreview(final int page, final int index, final boolean fit, final int discard, final boolean tonemap, final int shift, final Rectangle frame, final int orientation) {
		clearPrintJPEGs();
		clearPrintPages();
		
		gPrintSourcePage = page;
		
		printPreview(gPrintPlugin, null, page, index, fit, discard, tonemap, shift, frame, orientation, 0, 0, null, 0);
	}

	private synchronized void printPreview(final OfflineViewerPlugin plugin, final BufferedImage pageImage, final int page, final int index, final boolean fit, final int discard, final boolean tonemap, final int shift, final Rectangle frame, final int orientation, final int pageIndex, final int layerIndex, final Exception renderError, final int renderErrorType) {
		if(gThumbnailsViewer != null) {
			gThumbnailsViewer.clearCustomThumbnails();
		}
		
		if(plugin != null) { // Custom generator
			boolean allSkipped = true;
			
			final int preferredOrientation = gPrintPlugin.getPreferredOrientation();
			
			// initPrint runs only on the first entry (page 0, layer 0). Re-entries from render
			// callbacks reuse the plugin state set up here.
			if(pageIndex == 0 && layerIndex == 0) gPrintPlugin.initPrint(page, preferredOrientation);
			
			int pagecount = gPrintPlugin.getPrintPageCount();

			// Temp file for render job
			File tempJPEG = new File(gTempFolderPath + "/~print_image" + (preferredOrientation == PageFormat.PORTRAIT ? "_portrait" : "_landscape") + ".jpg");
			// The render target is tracked in gPrintJPEGs so that clearPrintJPEGs can drop it once
			// the render callback has used it.
			gPrintJPEGs.add(tempJPEG);
			
			boolean queued = false;
			
			// A null pageImage means this pass starts a new page. A non-null one is the
			// half-painted page carried over from a render callback.
			boolean newPage = pageImage == null;
			
			for(int i = pageIndex; i < pagecount; i++) {
				boolean pageRendered = false;
				final File pageJPEG = new File(gTempFolderPath + "/~print" + (preferredOrientation == PageFormat.PORTRAIT ? "_portrait" : "_landscape") + "_" + i + ".jpg");
				final Dimension printDimensions = gPrintPlugin.getPrintPageDimensions(i);

				// do remaining layers of the page
				final int printLayerCount = gPrintPlugin.getPrintPageLayerCount(i);
				
				final BufferedImage newPageImage = newPage ? new BufferedImage(printDimensions.width, printDimensions.height, BufferedImage.TYPE_INT_RGB) : pageImage;
				
				if(newPageImage != null) {
					Graphics2D g2d = newPage ? newPageImage.createGraphics() : ((Graphics2D)newPageImage.getGraphics());
					
					g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
							RenderingHints.VALUE_INTERPOLATION_BICUBIC);
					 
					g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
					
					// The first page resumes at layerIndex because earlier layers were already
					// painted into pageImage before a render was queued; later pages always start
					// from layer 0.
					for(int l = i == pageIndex ? layerIndex : 0; l < printLayerCount; l++) {
						Exception error = gPrintPlugin.paintPrintPage(i, l, g2d, printDimensions);
	
						// OVNoRenderException is not reported as an error. It only marks a layer
						// that drew nothing, and if every layer does so the page is not saved.
						boolean noRender = error instanceof OVNoRenderException;
						pageRendered = pageRendered || !noRender; // mark as page with render if rendered
						
						if(error != null && !noRender) {
							notifyError(10, gText.getTextPrintError(), gText.getTextPrintErrorDetails().deriveData(error));
						}
						
						// When l is the last layer, the resume point moves to layer 0 of the next
						// page, so a render queued on the last layer continues with page i + 1.
						final int qpageIndex = l < printLayerCount - 1 ? i : i + 1;
						final int qlayerIndex = l < printLayerCount - 1 ? l + 1 : 0;
	
						if(gPrintPlugin.needsRender(true)) {
							queued = true;
	
							final Rectangle printBounds = gPrintPlugin.getRenderBounds();
							final boolean renderTone;
							final int renderShift;
							
							// Values 1, 3 and 2 take tonemap and shift from the image, plate and
							// video viewers. Any other value takes the plugin's own settings.
							// Position below follows the same mapping.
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
									
									// noRender comes from the layer that queued this render, so
									// the rendered image is only composited onto the page when
									// that layer actually draws.
									if(!noRender) {
										OVCoreHelper.renderImage(g2d, tempJPEG, printBounds);
									}
									
									if(gPrintPlugin.getRenderCopyCanvas() != null) {
										OVCoreHelper.renderImage((Graphics2D) gPrintPlugin.getRenderCopyCanvas(), tempJPEG, printBounds);
									}
									
									// temp jpeg not needed anymore
									clearPrintJPEGs();
									
									// A null error with type 0 is passed so that a successful
									// render does not mark the job as failed.
									printPreview(plugin, newPageImage, page, index, fit, discard, tonemap, shift, frame, orientation, qpageIndex, qlayerIndex, null, 0);
								}
			
								public void renderFailed() {
									notifyPrintPreviewProgress(100, 100); // report render progress as complete
									
									// temp jpeg not needed anymore
									clearPrintJPEGs();
									
									printPreview(plugin, newPageImage, page, index, fit, discard, tonemap, shift, frame, orientation, qpageIndex, qlayerIndex, gRenderer.getError(), gRenderer.getErrorType());
								}
			
								public void renderProgress(int pos, int max) {
									notifyPrintPreviewProgress(pos, max);
								}
							};
							
							gRenderer.render(tempJPEG, gPrintPlugin.getRenderIndex(), renderFit, renderDiscard, renderTone, renderShift, gPrintPlugin.getRenderFrame(), printBounds.getSize(), Color.white, listener);
							// Only one render runs at a time, and the listener re-enters
							// printPreview with the same page image and the next layer, so this
							// loop must stop here.
							break; // the render listener resumes the preview with the next layer
						}
					}
					
					// After the first page, every later page gets a fresh buffer. Only the page
					// resumed from a callback reuses the passed-in image.
					newPage = true;
					
					// Once a render is queued, the current page is left unsaved. It is written
					// only when the listener's callback finishes its remaining layers, so one page
					// is rendered per pass.
					if(queued) break; // only render one page at a time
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
			
			// Finishing is skipped while a render is pending, because the callback's re-entry will
			// reach this point again after the last layer.
			if(!queued) {
				gPrintPlugin.closePrint();
				
				// Only the error passed in from a failed render's re-entry is seen here. Errors
				// from paintPrintPage or from writing a page are notified directly and do not
				// block the preview.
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
			File tempJPG = new File(gTempFolderPath + "/~print" + (orientation == PageFormat.PORTRAIT ? "_portrait" : "_landscape") + ".jpg");
	
			gPrintPages.add(tempJPG);
	
			GSMDRenderListener listener = new GSMDRenderListener() {
				public void renderReady(File tempFile) {
					// The preview shows the first registered page, which on this path is the
					// single tempJPG added above.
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
				// The page size depends on orientation: 2100 x 3000 for portrait and 3000 x 2100
				// for landscape.
				gRenderer.render(tempJPG, index, fit, discard, tonemap, shift, frame, new Dimension(2100, 3000), Color.white, listener);
			} else {
				gRenderer.render(tempJPG, index, fit, discard, tonemap, shift, frame, new Dimension(3000, 2100), Color.white, listener);
			}
		}
	}
	
	// action methods
	public synchronized void doAction(String action, int page, String data) {
		// Repeated identical actions for the same page are folded into one queue entry by raising
		// its repeat count instead of adding a new entry.
		if(gActionQueue.size() > 0 && gActionQueue.get(gActionQueue.size() - 1).isAction(action, page)) { // if last action is the same, repeat it
			OVCoreAction lastAction = gActionQueue.get(gActionQueue.size() - 1);
			
			lastAction.incRepeat();
		} else { // create a new action
			gActionQueue.add(new OVCoreAction(action, page, data));
		}
	}
	
	/* handles window state saving */
	public synchronized void saveWindowState(int left, int top, int width, int height, boolean maximized) {
		String newState = left + ", " + top + ", " + width + ", " + height + ", " + (maximized ? "1" : "0");
		String oldState = getSetting("windowState", "");
		
		// Settings are saved only when the state string changes. For example, "10, 20, 800, 600,
		// 0" is compared with the stored value ignoring case.
		if(!newState.equalsIgnoreCase(oldState)) {
			setSetting("windowState", newState);
			
			gSettings.saveChanges();
		}
	}

	/* returns available languages */
	public synchronized String[] getAvailableLanguages() {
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
					// Takes the three letters just before ".translate". For example,
					// "x_eng.translate" gives "eng".
					language = OVCoreHelper.lang3ToLang(filename.substring(filename.length() - (3 + ".translate".length()), filename.length() - ".translate".length()));
				} else {
					// Files without the ".translate" suffix use their last three characters as the
					// language code.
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
			// With no app data folder, only English is returned.
			result = new String[1];
			result[0] = "English";
		}
		
		return result;
	}
	
	public synchronized OfflineViewerPluginListItem[] getAvailablePlugins() {
		// The default mask 7 lists every plugin whose type bits fall within the lowest three.
		return getAvailablePlugins(7);
	}
	
	public synchronized OfflineViewerPluginListItem[] getAvailablePlugins(int types) {
		ArrayList<OfflineViewerPluginListItem> plugins = new ArrayList<OfflineViewerPluginListItem>();
		
		Iterator<String> it = gPlugins.keySet().iterator();
		
		while(it.hasNext()) {
			String keyname = it.next();
			
			OfflineViewerPlugin plugin = gPlugins.get(keyname);
			
			int pluginType = plugin == null ? 0 : plugin.getType();
			
			// A plugin is listed only if all of its type bits are within types. A null plugin has
			// type 0 and always matches.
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
		String result = gSettings.getSetting(setting, defaultValue);
		
		// Language fix
		if(setting.equalsIgnoreCase("language") && result.length() == 3) {
			return OVCoreHelper.lang3ToLang(result);
		} else if(setting.equalsIgnoreCase("overlay")) { // Get true overlay setting
			String func = getSetting("overlayButtonFunc", "toggle");
			
			// Unless the overlay button is set to "move", an active toggle makes the overlay read
			// as "none" without changing the stored value.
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
	 * Per-page arrays are offset by one, so page -1 maps to slot 0. Valid pages run from -1 to 22.
	 */
	public synchronized boolean isFit(int page) { return gFit[page + 1]; }
	/**
	 * This reads the tonemap array, so it always returns the same value as isTonemapped.
	 */
	public synchronized boolean isDrawPloygon(int page) { return gTonemap[page + 1]; }			
	public synchronized boolean isTonemapped(int page) { return gTonemap[page + 1]; }	
	public synchronized int getBrightness(int page) { return gBrightness[page + 1]; }		
	public synchronized int getDiscard(int page) { return gDiscard[page + 1]; }		
	public synchronized int getPageFormat(int page) { return gPageFormat[page + 1]; }
}
