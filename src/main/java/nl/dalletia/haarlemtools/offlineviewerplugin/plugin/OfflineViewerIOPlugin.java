package nl.dalletia.haarlemtools.offlineviewerplugin.plugin;

import static nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface.RENDERAS_NONE;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;

/**
 * Base for offense-info, save and print plugins; it also holds a single pending render request
 * that the host polls through needsRender.
 */
public abstract class OfflineViewerIOPlugin extends OfflineViewerPlugin
{
	/**
	 * All render fields together form one pending request; every requestRender or requestRenderAs
	 * call overwrites it, so earlier unpolled requests are lost.
	 */
	private boolean gNeedsRender = false;
	private int gRenderIndex = 0;
	private boolean gRenderFit = true;
	private int gRenderDiscard = 0;
	private boolean gRenderTonemap = false;
	private int gRenderShift = 0;
	/**
	 * Initial empty rectangles keep the getters non-null until a request stores a caller-supplied,
	 * possibly null, frame.
	 */
	private Rectangle gRenderFrame = new Rectangle();
	private Rectangle gRenderBounds = new Rectangle();
	/**
	 * Stays null until a request that takes a canvas sets it.
	 */
	private Graphics gRenderCopyCanvas = null;
	private int gRenderAsColor = RENDERAS_NONE;
	private int gRenderAsPosition = RENDERAS_NONE;

	// offense info methods

	public abstract String getStyledXML();

	public abstract JPanel getOffenseInfoSettings();

	public abstract void showOffenseInfoSettings();

	public abstract void hideOffenseInfoSettings();

	public abstract boolean initOffenseInfo();

	public abstract GSMDTextInfo getOffsenseInfoText();

	public abstract ImageIcon getOffenseInfoTypeIcon();

	public abstract int getOffenseInfoTableCount();

	public abstract GSMDTextInfo getOffenseInfoTableDescription(int tableIndex);

	public abstract void paintOffenseInfoTableThumbnail(Graphics thumbnail, int tableIndex, Dimension maxSize);

	public abstract Dimension getOffenseInfoTableDimensions(int tableIndex);

	public abstract GSMDTextInfo getOffenseInfoTableCell(int tableIndex, int rowIndex, int columnIndex);

	public abstract void closeOffenseInfo();

	// save methods

	public abstract JPanel getSavePreviewInput();

	public abstract void showSavePreviewInput();

	public abstract void hideSavePreviewInput();

	public abstract JPanel getSaveSettings();

	public abstract void showSaveSettings();

	public abstract void hideSaveSettings();

	public abstract boolean initSave(int savePages);

	public abstract int getSaveFileCount();

	public abstract int getSaveFileLayerCount(int fileIndex);

	public abstract Dimension getSaveFileDimensions(int fileIndex);

	public abstract String getSaveFilename(int fileIndex);

	public abstract boolean paintSaveFile(int fileIndex, int layerIndex, Graphics canvas, Dimension size);

	public abstract void closeSave();

	// print methods

	public abstract JPanel getPrintPreviewInput();

	public abstract void showPrintPreviewInput();

	public abstract void hidePrintPreviewInput();

	public abstract JPanel getPrintSettings();

	public abstract void showPrintSettings();

	public abstract void hidePrintSettings();

	public abstract boolean initPrint(int printPages, int printSelection);

	public abstract int getPreferredOrientation();

	public abstract int getPrintPageCount();

	public abstract int getPrintPageLayerCount(int pageIndex);

	public abstract Dimension getPrintPageDimensions(int pageIndex);

	public abstract Exception paintPrintPage(int pageIndex, int layerIndex, Graphics canvas, Dimension size);

	public abstract void closePrint();

	// query support

	public abstract boolean canPreview(String key);

	public abstract boolean canPrint(String key);

	// public methods
	//

	/**
	 * Check if the plugin is requesting a render-call, and if this
	 * is necessary clear the request flag
	 * 
	 * @param clear request flag
	 * @return true if a render call is needed
	 */
	public boolean needsRender(boolean clear)
	{
		// Read before clearing, so a call with clear=true still reports the pending request once.
		boolean result = gNeedsRender;

		if (clear)
			gNeedsRender = false;

		return result;
	}

	/**
	 * Fetch the current index pointed at by the render request
	 * 
	 * @return requested index
	 */
	public int getRenderIndex()
	{
		return gRenderIndex;
	}

	/**
	 * Is fitting to the canvas requested ?
	 * 
	 * @return fit flag
	 */
	public boolean isRenderFit()
	{
		return gRenderFit;
	}

	/**
	 * Fetch number of times that the render request wants the image to be
	 * discarded
	 * 
	 * @return requested discard level
	 */
	public int getRenderDiscardLevel()
	{
		return gRenderDiscard;
	}

	/**
	 * Is tonemapping requested ?
	 * 
	 * @return tonemap flag
	 */
	public boolean isRenderTonemap()
	{
		return gRenderTonemap;
	}

	/**
	 * Fetch number of times that the render request wants an image-shift to be
	 * applied
	 * 
	 * @return requested shift level
	 */
	public int getRenderShiftLevel()
	{
		return gRenderShift;
	}

	/**
	 * Fetch the requested frame-position
	 * 
	 * @return frame-position as Rectangle
	 */
	public Rectangle getRenderFrame()
	{
		// Returns the stored reference itself, so the caller and the requester share one object.
		return gRenderFrame;
	}

	/**
	 * Fetch the requested bounds
	 * 
	 * @return bounds as Rectangle
	 */
	public Rectangle getRenderBounds()
	{
		return gRenderBounds;
	}

	/**
	 * Fetch the requested color-rendering method
	 * 
	 * @return color-rendering
	 */
	public int getRenderAsColor()
	{
		return gRenderAsColor;
	}

	/**
	 * Fetch the requested position-rendering method
	 * 
	 * @return position-rendering
	 */
	public int getRenderAsPosition()
	{
		return gRenderAsPosition;
	}

	/**
	 * Fetch the Graphics object used to render or copy to
	 * 
	 * @return Graphics handle or null if not used
	 */
	public Graphics getRenderCopyCanvas()
	{
		return gRenderCopyCanvas;
	}

	// support methods
	//

	/**
	 * Method to request a render-call, leaving canvas and rendering methods
	 * unchanged
	 * 
	 * @param index
	 *            requested file-index
	 * @param isFitting
	 *            true if image must be fit to canvas
	 * @param discardLevel
	 *            number of discards
	 * @param isTonemap
	 *            true if image must be tonemapped
	 * @param shiftLevel
	 *            number of shift/brightness levels
	 * @param frame
	 *            frame-position as Rectangle
	 * @param bounds
	 *            bounds as Rectangle
	 */
	protected void requestRender(int index, boolean isFitting, int discardLevel, boolean isTonemap, int shiftLevel,
			Rectangle frame, Rectangle bounds)
	{
		// This overload leaves canvas, color- and position-rendering from the previous request in
		// place, so they may still belong to an older request.
		gNeedsRender = true;
		gRenderIndex = index;
		gRenderFit = isFitting;
		gRenderDiscard = discardLevel;
		gRenderTonemap = isTonemap;
		gRenderShift = shiftLevel;
		gRenderFrame = frame;
		gRenderBounds = bounds;
	}

	/**
	 * Method to request a render-call without a special rendering method
	 * 
	 * @param index
	 *            requested file-index
	 * @param isFitting
	 *            true if image must be fit to canvas
	 * @param discardLevel
	 *            number of discards
	 * @param isTonemap
	 *            true if image must be tonemapped
	 * @param shiftLevel
	 *            number of shift/brightness levels
	 * @param frame
	 *            frame-position as Rectangle
	 * @param bounds
	 *            bounds as Rectangle
	 * @param canvas
	 *            canvas for special rendering
	 */
	protected void requestRender(int index, boolean isFitting, int discardLevel, boolean isTonemap, int shiftLevel,
			Rectangle frame, Rectangle bounds, Graphics canvas)
	{
		gNeedsRender = true;
		gRenderIndex = index;
		gRenderFit = isFitting;
		gRenderDiscard = discardLevel;
		gRenderTonemap = isTonemap;
		gRenderShift = shiftLevel;
		gRenderFrame = frame;
		gRenderBounds = bounds;
		gRenderCopyCanvas = canvas;
		// Resets both rendering methods, so a request through this overload never inherits a
		// renderAs value.
		gRenderAsColor = RENDERAS_NONE;
		gRenderAsPosition = RENDERAS_NONE;
	}

	/**
	 * Method to request a render-call with a supported color- and
	 * position-rendering method
	 * 
	 * @param index
	 *            requested file-index
	 * @param renderAs
	 *            color- and position-rendering method
	 * @param frame
	 *            frame-position as Rectangle or null
	 * @param bounds
	 *            bounds as Rectangle
	 * @param canvas
	 *            canvas for special rendering
	 */
	protected void requestRenderAs(int index, int renderAs, Rectangle frame, Rectangle bounds, Graphics canvas)
	{
		gNeedsRender = true;
		gRenderIndex = index;
		// Fit, discard, tonemap and shift are forced to neutral values; only renderAs drives this
		// request.
		gRenderFit = false;
		gRenderDiscard = 0;
		gRenderTonemap = false;
		gRenderShift = 0;
		gRenderFrame = frame;
		gRenderBounds = bounds;
		gRenderCopyCanvas = canvas;
		gRenderAsColor = renderAs;
		// The same renderAs value is used for both color and position rendering.
		gRenderAsPosition = renderAs;
	}

	/**
	 * Method to request a render-call with a supported color-rendering method
	 * 
	 * @param index
	 *            requested file-index
	 * @param isFit
	 *            isFitting to canvas
	 * @param discardLevel
	 *            number of discards
	 * @param renderAs
	 *            color-rendering method
	 * @param frame
	 *            frame-position as Rectangle or null
	 * @param bounds
	 *            bounds as Rectangle
	 * @param canvas
	 *            canvas for special rendering
	 */
	protected void requestRenderAs(int index, boolean isFit, int discardLevel, int renderAs, Rectangle frame,
			Rectangle bounds, Graphics canvas)
	{
		gNeedsRender = true;
		gRenderIndex = index;
		gRenderFit = isFit;
		gRenderDiscard = discardLevel;
		gRenderTonemap = false;
		gRenderShift = 0;
		gRenderFrame = frame;
		gRenderBounds = bounds;
		gRenderCopyCanvas = canvas;
		gRenderAsColor = renderAs;
		// Literal 0 equals RENDERAS_NONE, so only color rendering is requested here.
		gRenderAsPosition = 0;
	}

	/**
	 * Method to request a render-call with a supported position-rendering method
	 * 
	 * @param index
	 *            requested file-index
	 * @param renderAs
	 *            position-rendering method
	 * @param isTonemap
	 *            true if image must be tonemapped
	 * @param shiftLevel
	 *            number of shift/brightness levels
	 * @param frame
	 *            frame-position as Rectangle or null
	 * @param bounds
	 *            bounds as Rectangle
	 * @param canvas
	 *            canvas for special rendering
	 */
	protected void requestRenderAs(int index, int renderAs, boolean isTonemap, int shiftLevel, Rectangle frame,
			Rectangle bounds, Graphics canvas)
	{
		gNeedsRender = true;
		gRenderIndex = index;
		gRenderFit = false;
		gRenderDiscard = 0;
		gRenderTonemap = isTonemap;
		gRenderShift = shiftLevel;
		gRenderFrame = frame;
		gRenderBounds = bounds;
		gRenderCopyCanvas = canvas;
		// Literal 0 equals RENDERAS_NONE, so only position rendering is requested here.
		gRenderAsColor = 0;
		gRenderAsPosition = renderAs;
	}
}
