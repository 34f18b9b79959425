/*
 * Parses the text structure analysis of a GSMDSource into a tree of blocks and paints it as
 * nested, color-coded rectangles, with a centered status image behind them. openAnalysis builds
 * gBlocks from the source's analysis lines and resizes this component and its parent to fit; paint
 * then walks that list with paintBlock, which sizes each box with measureBlock. The source's open
 * and failure callbacks rebuild the tree and its close callback clears it, while the tile and
 * frame callbacks do nothing. The gUpdating and gRepainting flags stop prepaint and paint from
 * re-entering each other, and postponed work is queued with SwingUtilities.invokeLater.
 */
package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImagingOpException;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSourceListener;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;

import org.imgscalr.Scalr;

public class OVSourceViewer extends JComponent implements GSMDSourceListener {
    private GSMDSource gSource = null;
    private ImageIcon gBackgroundImage = null;
    private ImageIcon gLoadingImage = null;
    private ImageIcon gErrorImage = null;
    /**
     * gUpdating and gRepainting mark work in progress; gNeedsUpdate and gNeedsRepaint record
     * requests that arrived meanwhile, so they can be replayed once the work ends.
     */
    private boolean gUpdating = false;
    private boolean gNeedsUpdate = false;
    private boolean gRepainting = false;
    private boolean gNeedsRepaint = false;
    /**
     * Set by openAnalysis from the block flags and reported by hasErrors.
     */
    private boolean gHasErrors = false;
    private boolean gIncomplete = false;
    /**
     * Top-level blocks in display order; nested blocks hang off each block's own list.
     */
    private final ArrayList<OVSourceBlock> gBlocks = new ArrayList<>();
    
    /**
     * One parsed analysis line. Its layout is groups of four spaces giving the nesting depth, then
     * a type field, then three eight-digit hex fields (offset, size, padding) with one separator
     * character after each.
     */
    class OVSourceBlock {
	private final String gType;
	private String gOffsetStr;
	private int gOffset;
	private final String gSizeStr;
	private final int gSize;
	private final String gPadStr;
	private final int gPad;
	private final int gDepth;
	private final boolean gSigned;
    
	private OVSourceBlock gParent = null;
	private boolean gUnexpected = false;
	private final ArrayList<OVSourceBlock> gBlocks = new ArrayList<>();

	/**
	 * For "    jp2c 00000010 00000020 00000000" the loop strips one group of spaces, so depth is
	 * 1, type is "jp2c", offset is 16, size is 32 and padding is 0.
	 */
	public OVSourceBlock(String line, boolean signed) {
	    gSigned = signed;
	    String remainder = line;
	    String type = GSMDHString.left(remainder, 4);
	    int depth = 0;
    
	    while (type.equalsIgnoreCase("    ")) {
		++depth;
		remainder = GSMDHString.right(remainder, -4);
		type = GSMDHString.left(remainder, 4);
	    }
	
	    // Types starting with "<" can be longer than four characters, so the type runs up to the
	    // first space; without a space, five characters are dropped as for an ordinary type.
	    if (GSMDHString.startsWithIgnoreCase(type, "<")) {
		int pos = remainder.indexOf(" ");
		if (pos >= 0) {
		    type = GSMDHString.left(remainder, pos);
		    remainder = GSMDHString.right(remainder, -(pos + 1));
		} else {
		    remainder = GSMDHString.right(remainder, -5);
		}
	    } else {
		remainder = GSMDHString.right(remainder, -5);
	    }
	    
	    gType = type;
	    gOffsetStr = GSMDHString.left(remainder, 8);
	    remainder = GSMDHString.right(remainder, -9);
	    // Hex parse with 0 passed as the default value.
	    gOffset = GSMDHString.toInteger(gOffsetStr, 0, 16);
	    gSizeStr = GSMDHString.left(remainder, 8);
	    remainder = GSMDHString.right(remainder, -9);
	    gSize = GSMDHString.toInteger(gSizeStr, 0, 16);
	    gPadStr = GSMDHString.left(remainder, 8);
	    gPad = GSMDHString.toInteger(gPadStr, 0, 16);
	    gDepth = depth;
	}
	
	/**
	 * Zero or negative sizes count as empty, which paintBlock draws light gray.
	 */
	public boolean isEmpty() {
	    return gSize <= 0;
	}
	public boolean isUnknown() {
	    return gType.equalsIgnoreCase("<UNKNOWN>");
	}
	public boolean isMissing() {
	    return gType.equalsIgnoreCase("<MISSING>");
	}
	
	public String getType() {
	    return gType;
	}
	/**
	 * Builds the label text. For an unexpected block whose padding is -3 this gives "jp2c: not
	 * expected here and actual size is incorrect (-3)"; positive padding gets a "+".
	 */
	public String getTypeExt() {
	    if (gType.equalsIgnoreCase("<MISSING>")) {
		return "MISSING BLOCK(S): expected more content";
	    } else if (gType.equalsIgnoreCase("<UNKNOWN>")) {
		return "UNKNOWN BLOCK: block has unknown type, or was not expected here";
	    } else {
		String comment;
		
		if (isUnexpected() && isIncorrectSize()) {
		    String sign = getPadding() > 0 ? "+" : "-";
		    comment = ": not expected here and actual size is incorrect (" + sign + Math.abs(getPadding()) + ")";
		} else if (isUnexpected()) {
		    comment = ": not expected here";
		} else if (isIncorrectSize()) {
		    String sign = getPadding() > 0 ? "+" : "-";
		    comment = ": actual size is incorrect (" + sign + Math.abs(getPadding()) + ")";
		} else {
		    comment = "";
		}
		
		return gType + comment;
	    }
	}
	public String getOffsetStr() {
	    return gOffsetStr;
	}
	public int getOffset() {
	    return gOffset;
	}
	public String getSizeStr() {
	    return gSizeStr;
	}
	public int getSize() {
	    return gSize;
	}
	public String getPaddingStr() {
	    return gPadStr;
	}
	public int getPadding() {
	    return gPad;
	}
	public int getDepth() {
	    return gDepth;
	}
	public OVSourceBlock getParent() {
	    return gParent;
	}
	public void setParent(OVSourceBlock value) {
	    gParent = value;
	}
	public ArrayList<OVSourceBlock> getBlocks() {
	    return gBlocks;
	}
		
	/**
	 * Places this block straight after the given one. Offset 0x10, size 0x20 and padding 0 give
	 * offset 0x30, stored again as the text "00000030".
	 */
	public void moveAfter(OVSourceBlock value) {
	    if (value == null) {
		return;
	    }
	    
	    gOffset = value.getOffset() + value.getSize() + value.getPadding();
	    gOffsetStr = GSMDHString.padZerosLeft(Integer.toHexString(gOffset), 8);
	}
	
	public boolean isUnexpected() {
	    return gUnexpected;
	}
	public void setUnexpected(boolean value) {
	    gUnexpected = value;
	}
	
	/**
	 * Padding is reported as a size error only in unsigned analyses; with a signature present,
	 * nonzero padding is accepted.
	 */
	public boolean isIncorrectSize() {
	    return !gSigned && gPad != 0;
	}
    }

    /**
     * Block for the start or end part of a digital signature; only the labels change, and the
     * status checks still read the parsed type.
     */
    class OVSignatureSourceBlock extends OVSourceBlock {
	private final int gPart;
	
	public static final int PART_START = 0;
	public static final int PART_END = 1;

	public OVSignatureSourceBlock(String line, int part, boolean signed) {
	    super(line, signed);
	    gPart = part;
	}
	
	/**
	 * Reads the parsed type from the superclass, so the label reads "(MISSING)" only when the line
	 * itself was <MISSING>.
	 */
	public String getType() {
	    String type = super.getType();
	    String stype = gPart == PART_END ? "END" : "START";
	    
	    if (type.equalsIgnoreCase("<MISSING>")) {
		return "<SIGNATURE " + stype + " (MISSING)>";
	    } else {
		return "<SIGNATURE " + stype + ">";
	    }
	}
        public String getTypeExt() {
	    String type = super.getType();
	    String stype = gPart == PART_END ? "END" : "START";
	    String ptype = gPart == PART_END ? "second" : "first";
	    
	    if (type.equalsIgnoreCase("<MISSING>")) {
		return "MISSING SIGNATURE " + stype + ": expected " + ptype + " part of digital signature here";
	    } else {
		return "SIGNATURE " + stype + ": " + ptype + " part of digital signature";
	    }
	}
	public int getPart() {
	    return gPart;
	}
    }
       
    public OVSourceViewer() {
	super();
    }
    
    /**
     * If a paint or update is running, the request is only recorded. Otherwise any repaint or
     * update recorded earlier is replayed later on the event thread.
     */
    public void prepaint(boolean requestTiles) {
	if (gUpdating || gRepainting) {
	    gNeedsUpdate = true;
	    return;
	}
	
	gNeedsUpdate = false;
	gUpdating = true;
	
	gUpdating = false;
	
	final boolean nr = gNeedsRepaint;
	final boolean nu = gNeedsUpdate;
	
	if (nr || nu) {
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    if (nu) {
			prepaint(true);
		    }
		    if (nr) {
			repaint();
		    }
		}
	    });
	}
    }
    
    /**
     * Returns false only for a null image; an image with no area counts as success but is not
     * drawn to.
     */
    public boolean paintToImage(BufferedImage img) {
	if (img == null) {
	    return false;
	}
	
	int w = img.getWidth();
	int h = img.getHeight();
	
	if (w <= 0 || h <= 0) {
	    return true;
	}
	
	Graphics g = img.getGraphics();
	paint(g, w, h);
	return true;
    }

    @Override
    public void paint(Graphics g) {
	// The component's own painting runs first, then the tree is drawn at the current component
	// size.
	super.paint(g);
	paint(g, getWidth(), getHeight());
    }
    
    /**
     * Non-BufferedImage tiles are first copied into an ARGB image, because Scalr works on
     * BufferedImage. If Scalr rejects the size or the operation fails, the unscaled image is
     * returned instead.
     */
    private static BufferedImage scaleTile(Image tile, int width, int height) {
	if (tile == null) {
	    return null;
	}
	
	BufferedImage src;
	
	if (tile instanceof BufferedImage) {
	    src = (BufferedImage)tile;
	} else {
	    src = new BufferedImage(tile.getWidth(null), tile.getHeight(null), BufferedImage.TYPE_INT_ARGB);
	    Graphics g = src.createGraphics();
	    g.drawImage(tile, 0, 0, null);
	}
	
	BufferedImage result;
	try {
	    result = Scalr.resize(src, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.FIT_EXACT, width, height, new BufferedImageOp[] {});
	} catch (IllegalArgumentException ex) {
	    result = src;
	} catch (ImagingOpException ex) {
	    result = src;
	}
	
	return result;
    }        
    
    public final Color clDarkOrange = new Color(238, 159, 56);
    
    /**
     * Returns the running height after this block: 40 for its label band, the height of each
     * child, then an 8-pixel gap. From 0, a block with two leaf children gives 40, then 88, then
     * 136, then 144.
     */
    private int measureBlock(OVSourceBlock block, int height) {
	int result = height + 40;
	
	for (OVSourceBlock subBlock : block.getBlocks()) {
	    result = measureBlock(subBlock, result);
	}
	
	result += 8;	
	return result;
    }
    
    /**
     * Draws one block and its children, and returns where the next sibling starts. Its height is
     * the 40-pixel band plus the measured children; its width shrinks by twice the indent plus 16,
     * so each nesting level is narrower on both sides.
     */
    private Point paintBlock(Graphics g, OVSourceBlock block, Point offset) {
	int blockHeight = 40;
	
	for (OVSourceBlock subBlock : block.getBlocks()) {
	    blockHeight = measureBlock(subBlock, blockHeight);
	}
	
	Graphics2D g2d = (Graphics2D)g;
	int w = getWidth() - (offset.x * 2 + 16);
	Rectangle rect = new Rectangle(offset.x, offset.y, w, blockHeight);
	
        // Three translucent fills, each shifted by one pixel, form a soft shadow below and to the
        // right of the box.
        g2d.setColor(new Color(128, 128, 128, 32));
        g2d.fillRect(rect.x + 2, rect.y + 2, rect.width, rect.height);
        g2d.fillRect(rect.x + 1, rect.y + 1, rect.width + 2, rect.height + 2);
        g2d.fillRect(rect.x, rect.y, rect.width + 4, rect.height + 4);
	// The order sets precedence: a block that is both unexpected and the wrong size shows the
	// wrong-size color. An unknown signature placeholder gets its own color, while other unknown
	// blocks show orange.
	if (block.isMissing()) {
	    g2d.setColor(OVColors.clErrorDark);
        } else if (block.isIncorrectSize()) {
	    g2d.setColor(clDarkOrange);
	} else if (block.isUnexpected()) {
	    g2d.setColor(Color.orange);
	} else if (block.isUnknown()) {
	    g2d.setColor(block instanceof OVSignatureSourceBlock ? OVColors.clDalletiaDark : Color.orange);
        } else if (block.isEmpty()) {
            g2d.setColor(Color.lightGray);
        } else {
            g2d.setColor(OVColors.clDalletia);
	}
	g2d.fillRect(rect.x, rect.y, rect.width, rect.height);
	
        g2d.setColor(Color.white);
        g2d.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
        g2d.setColor(Color.white);
	g2d.setFont(getFont());
	
	g2d.drawString(block.getTypeExt(), rect.x + 8, rect.y + 8 + getFontMetrics(getFont()).getHeight());
	
	// Children start 8 pixels in and just below the label band, and each child's returned point
	// places the next one.
	Point walkerOffset = new Point(offset.x + 8, offset.y + 40);
	for (OVSourceBlock subBlock : block.getBlocks()) {
	    walkerOffset = paintBlock(g, subBlock, walkerOffset);
	}
		
	// The 8-pixel gap matches the one measureBlock adds, so painted and measured heights agree.
	return new Point(offset.x, offset.y + blockHeight + 8);
    }    
    
    /**
     * Paints the status image and then the block tree. The background fill uses the component's
     * size, while the image is centered within the given width and height.
     */
    public void paint(Graphics g, int width, int height) {
	if (gUpdating || gRepainting) {
	    gNeedsRepaint = true;
	    return;
	}
	
	gNeedsRepaint = false;
	gRepainting = true;
	
	Dimension dims = getSize();
	Graphics2D g2d = (Graphics2D)g;
	g2d.setColor(getBackground());
	g2d.fillRect(0, 0, dims.width, dims.height);
	
	// Without a specific error or loading image, the background image stands in.
	ImageIcon errorImage = gErrorImage == null ? gBackgroundImage : gErrorImage;
	ImageIcon loadingImage = gLoadingImage == null ? gBackgroundImage : gLoadingImage;
	
	if (gSource != null && gSource.hasErrors()) {
	    if (errorImage != null) {
		// The image is shrunk to fit the area but never enlarged beyond its own size, then
		// centered.
		int icoWidth = Math.min(width, errorImage.getIconWidth());
		int icoHeight = Math.min(height, errorImage.getIconHeight());
		int icoPosX = (width - icoWidth) / 2;
		int icoPosY = (height - icoHeight) / 2;
		g2d.drawImage(scaleTile(errorImage.getImage(), icoWidth, icoHeight), icoPosX, icoPosY, null);
	    }
	} else if (gSource != null && gSource.isRendering()) {
	    if (loadingImage != null) {
		int icoWidth = Math.min(width, loadingImage.getIconWidth());
		int icoHeight = Math.min(height, loadingImage.getIconHeight());
		int icoPosX = (width - icoWidth) / 2;
		int icoPosY = (height - icoHeight) / 2;
		g2d.drawImage(scaleTile(loadingImage.getImage(), icoWidth, icoHeight), icoPosX, icoPosY, null);
	    }
	} else if (gBackgroundImage != null) {
	    int icoWidth = Math.min(width, gBackgroundImage.getIconWidth());
	    int icoHeight = Math.min(height, gBackgroundImage.getIconHeight());
	    int icoPosX = (width - icoWidth) / 2;
	    int icoPosY = (height - icoHeight) / 2;
	    g2d.drawImage(scaleTile(gBackgroundImage.getImage(), icoWidth, icoHeight), icoPosX, icoPosY, null);
	}
	
	Point offset = new Point(8, 8);
	// filePart tracks where the last block sat within one file: -1 before any block, 0 signature
	// start, 1 top-level "jP  " box, 2 any other block, 3 signature end. A negative space adds a
	// gap before the block and a positive one adds it after.
	int filePart = -1;
	for (OVSourceBlock block : gBlocks) {
	    int space;
	    
	    if (block instanceof OVSignatureSourceBlock) {
		if (((OVSignatureSourceBlock)block).getPart() == OVSignatureSourceBlock.PART_END) {
		    filePart = 3;
		    space = 32;
		} else {
		    // A signature start that follows an unfinished file begins a new file, so it is pushed
		    // 32 pixels down. In an unsigned container, a second top-level "jP  " after other
		    // blocks (filePart 2) gets the same gap.
		    space = (filePart >= 0 && filePart < 3) ? -32 : 0;
		    filePart = 0;
		}
	    } else if (block.getType().equalsIgnoreCase("jP  ") && block.getDepth() == 0) {
		space = (filePart >= 1 && filePart < 3) ? -32 : 0;
		filePart = 1;		
	    } else {
		space = 0;
		filePart = 2;
	    }
	    
	    if (space < 0) {
		offset.y += Math.abs(space);
	    }
	    offset = paintBlock(g, block, offset);
	    if (space > 0) {
		offset.y += space;
	    }
	}
	
	// Cleared before replaying, so the deferred calls are not blocked by this paint.
	gRepainting = false;
	
	final boolean nr = gNeedsRepaint;
	final boolean nu = gNeedsUpdate;
	
	if (nr || nu) {
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    if (nu) {
			prepaint(true);
		    }
		    if (nr) {
			repaint();
		    }
		}
	    });
	}	
    }
    
    public GSMDSource getSource() {
	return gSource;
    }

    /**
     * Moves this listener from the old source to the new one, so only the current source's
     * callbacks arrive here.
     */
    public void setSource(GSMDSource value) {
	if (gSource != value) {
	    if (gSource != null) {
		gSource.removeSourceListener(this);
	    }
	    gSource = value;
	    if (gSource != null) {
		gSource.addSourceListener(this);
	    }
	    
	    prepaint(true);
	    repaint();
	}
    }
    
    /**
     * Null-safe helpers; a null walker has depth 0 and no parent, which ends the climb in
     * openAnalysis.
     */
    private int getDepth(OVSourceBlock value) {
	return value == null ? 0 : value.getDepth();
    }

    private OVSourceBlock getParent(OVSourceBlock value) {
	return value == null ? null : value.getParent();
    }
    
    /**
     * Rebuilds the block tree from scratch. Index -1 asks the source for its whole analysis;
     * per-file entries are read only for the container type.
     */
    private void openAnalysis() {
	closeAnalysis();
	if (gSource == null) {
	    return;
	}
	
	boolean missingEnd = false;
	boolean hasErrors = false;
	
        String analysis = gSource.getAnalysis(-1);
	int analysisOriginalEncryption = gSource.getAnalysisOriginalEncryption(-1);
	int analysisEncryption = gSource.getAnalysisEncryption(-1);
	int analysisFileType = gSource.getAnalysisFileType(-1);
	
	String[] jp2Analysis;
	int[] jp2AnalysisOriginalEncryption;
	int[] jp2AnalysisEncryption;
	int[] jp2AnalysisFileType;
	
	// file type 2 is a container holding several JP2 files, each with its own analysis
	if (analysisFileType == 2) { 
	    String[] files = gSource.getJP2Files();
	    int len = files.length;
	    
	    jp2Analysis = new String[len];
	    jp2AnalysisOriginalEncryption = new int[len];
	    jp2AnalysisEncryption = new int[len];
	    jp2AnalysisFileType = new int[len];
	    
	    for (int i = 0; i < len; i++) {
		jp2Analysis[i] = gSource.getAnalysis(i);
		jp2AnalysisOriginalEncryption[i] = gSource.getAnalysisOriginalEncryption(i);
		jp2AnalysisEncryption[i] = gSource.getAnalysisEncryption(i);
		jp2AnalysisFileType[i] = gSource.getAnalysisFileType(i);
	    }	    
	} else {
	    jp2Analysis = new String[] { analysis };
	    jp2AnalysisOriginalEncryption = new int[] { analysisOriginalEncryption };
	    jp2AnalysisEncryption = new int[] { analysisEncryption };
	    jp2AnalysisFileType = new int[] { analysisFileType };	    
	}
	
	// If the last file's analysis starts with <MISSING>, the view is marked incomplete even when
	// it has no signature.
	if (jp2Analysis.length > 0 && GSMDHString.startsWithIgnoreCase(jp2Analysis[jp2Analysis.length - 1], "<MISSING>")) {
	    missingEnd = true;
	}

	for (int i = 0; i < jp2Analysis.length; i++) {
	    final String panalysis = jp2Analysis[i];
	    final int panalysisOriginalEncryption = jp2AnalysisOriginalEncryption[i];
	    final int panalysisEncryption = jp2AnalysisEncryption[i];
	    final int panalysisFileType = jp2AnalysisFileType[i];

	    // encryption types 1 and 2 are the signed variants
	    boolean wasSigned = panalysisOriginalEncryption == 1 || panalysisOriginalEncryption == 2;
	    boolean isSigned = panalysisEncryption == 1 || panalysisEncryption == 2;

	    // An empty analysis adds one unknown block and moves on to the next file.
	    if (panalysis == null || panalysis.isEmpty()) {
		gBlocks.add(new OVSourceBlock("<UNKNOWN> 00000000 00000000", isSigned)); 
		continue;
	    }
	    String[] lines = GSMDHString.split(panalysis, "\n");
    
	    OVSourceBlock walker = null;

	    OVSourceBlock signatureStartBlock;
	    OVSourceBlock signatureEndBlock;
	    int startIndex;
	    boolean moveSignatureEnd;
	    int endIndex;

	    // In a signed analysis the first and last lines must be top-level <UNKNOWN> entries, which
	    // are shown as the signature parts and left out of the normal block loop. Otherwise
	    // placeholder <MISSING> parts with fixed sizes are inserted, and the loop covers every
	    // line.
	    if (isSigned) {
		String signatureStartStr = lines.length < 1 ? "" : lines[0];
		String signatureEndStr = lines.length < 2 ? "" : lines[lines.length - 1];

		final OVSignatureSourceBlock _signatureStartBlock = new OVSignatureSourceBlock(signatureStartStr, OVSignatureSourceBlock.PART_START, isSigned);
		final OVSignatureSourceBlock _signatureEndBlock = new OVSignatureSourceBlock(signatureEndStr, OVSignatureSourceBlock.PART_END, isSigned);

		signatureStartBlock = _signatureStartBlock;
		signatureEndBlock = _signatureEndBlock;

		if (_signatureStartBlock.isUnknown() && _signatureStartBlock.getDepth() <= 0) {
		    startIndex = 1;
		} else {
		    signatureStartBlock = new OVSignatureSourceBlock("<MISSING> 00000000 00000036", OVSignatureSourceBlock.PART_START, isSigned);
		    startIndex = 0;
		}

		if (_signatureEndBlock.isUnknown() && _signatureEndBlock.getDepth() <= 0) {
		    moveSignatureEnd = false;
		    endIndex = lines.length - 1;
		} else {
		    // Unlike the real end line, this placeholder carries offset 0, so it is moved after
		    // the last block below.
		    signatureEndBlock = new OVSignatureSourceBlock("<MISSING> 00000000 0000062F", OVSignatureSourceBlock.PART_END, isSigned);
		    moveSignatureEnd = true;
		    endIndex = lines.length;
		    missingEnd = true;
		}
	    } else {
		// A file that was signed but is no longer gets <UNKNOWN> signature placeholders; these are
		// colored as signature blocks and not counted as errors.
		if (wasSigned) {
		    signatureStartBlock = new OVSignatureSourceBlock("<UNKNOWN> 00000000 00000036", OVSignatureSourceBlock.PART_START, isSigned);
		    signatureEndBlock = new OVSignatureSourceBlock("<UNKNOWN> 00000000 0000062F", OVSignatureSourceBlock.PART_END, isSigned);
		    startIndex = 0;
		    endIndex = lines.length;
		    moveSignatureEnd = true;
		} else {
		    signatureStartBlock = null;
		    signatureEndBlock = null;
		    startIndex = 0;
		    endIndex = lines.length;		
		    moveSignatureEnd = false;
		}		    
	    }

	    if (signatureStartBlock != null) {
		gBlocks.add(signatureStartBlock);
		walker = signatureStartBlock;
	    }

	    for (int j = startIndex; j < endIndex; j++) {
		String line = lines[j];

		OVSourceBlock block = new OVSourceBlock(line, isSigned);

		// Climbs from the previous block up to the nearest ancestor that is shallower than the new
		// line, so that ancestor becomes the parent. A depth-0 line climbs to null and is added at
		// the top level.
		while (block.getDepth() <= getDepth(walker)) {
		    walker = getParent(walker);
		    if (walker == null) {
			break;
		    }
		}

		if (block.getDepth() > 0 && walker != null) {
		    // Inside an mdat box only jp2c children are expected; any other child is flagged.
		    if (walker.getType().equalsIgnoreCase("mdat") && !block.getType().equalsIgnoreCase("jp2c")) {
			block.setUnexpected(true);
		    }
		    walker.getBlocks().add(block);
		    block.setParent(walker);
		} else {
		    gBlocks.add(block);
		}

		walker = block;
	    }

	    if (signatureEndBlock != null) {
		// Uses the last top-level block of all files so far; in a multi-file container this is the
		// current file's last top-level block.
		if (moveSignatureEnd && gBlocks.size() > 0) {
		    signatureEndBlock.moveAfter(gBlocks.get(gBlocks.size() - 1));
		}
		gBlocks.add(signatureEndBlock);
	    }
	}
	
	gIncomplete = missingEnd;
	
	// Repeats paint's layout to find the total height: the same 32-pixel file gaps and the same
	// per-block measure, plus the final 8-pixel margin.
	int height = 40;
	int filePart = -1;
	
	for (OVSourceBlock block : gBlocks) {
	    // Errors are missing, unexpected or wrongly sized blocks and unknown blocks, except
	    // unknown signature placeholders, which are the normal form of a signature.
	    if ((block.isMissing() || block.isUnexpected() || block.isIncorrectSize()) || (block.isUnknown() && !(block instanceof OVSignatureSourceBlock))) {
		hasErrors = true;
	    }
	    
	    if (block instanceof OVSignatureSourceBlock) {
		if (((OVSignatureSourceBlock)block).getPart() == OVSignatureSourceBlock.PART_END) {
		    filePart = 3;
		    height += 32;
		} else {
		    if (filePart >= 0 && filePart < 3) {
			height += 32;
		    }
		    filePart = 0;
		}
	    } else if (block.getType().equalsIgnoreCase("jP  ") && block.getDepth() == 0) {
		if (filePart >= 1 && filePart < 3) {
		    height += 32;
		}
		filePart = 1;		
	    } else {
		filePart = 2;
	    }

	    height = measureBlock(block, height);
	}
	height += 8;
	
	gHasErrors = hasErrors;

	// The width stays and the height is fixed to the content, so the component neither grows nor
	// shrinks from it.
	Dimension dims = getSize();
	Dimension ndims = new Dimension(dims.width, height);
	setMinimumSize(ndims);
	setMaximumSize(ndims);
	setPreferredSize(ndims);
	setSize(ndims);
	
	// The enclosing container gets the same fixed size and is revalidated, so its layout picks up
	// the new height.
	Container parentPanel = getParent();
	parentPanel.setMinimumSize(ndims);
	parentPanel.setMaximumSize(ndims);
	parentPanel.setPreferredSize(ndims);
	parentPanel.setSize(ndims);
	parentPanel.revalidate();
    }
    
    private void closeAnalysis() {
	gBlocks.clear();
	gIncomplete = false;
	gHasErrors = false;
    }
    
    public void refresh() {
	openAnalysis();
    }
    
    /**
     * Opening and failure both rebuild, so a failed source still shows whatever analysis it
     * reports.
     */
    public void sourceOpen(int warning, int at) {
	openAnalysis();
    }

    public void sourceFailed(int error, int at) {
	openAnalysis();
    }
     
    /**
     * The block view depends only on the analysis text, so tile, frame and databar events are
     * ignored.
     */
    public void sourceTileRenderStart() {
    }

    public void sourceTileReady(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
    }

    public void sourceTileFailed(int error, int at, int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
    }

    public void sourceTileRenderStop() {
    }

    public void sourceFrameRenderStart() {
    }

    public void sourceFrameReady(int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
    }

    public void sourceFrameFailed(int error, int at, int JP2Index, int index, int discardLevel, int shiftLevel, boolean tonemap, int left, int top) {
    }

    public void sourceFrameRenderStop() {
    }

    public void sourceDatabarPositionUpdated(int oldValue, int newValue) {
    }    
    
    @Override
    public void sourceClose() {
	closeAnalysis();
    }

    /**
     * Image setters compare by reference and repaint only when a different object is set.
     */
    public void setBackgroundImage(ImageIcon value) {
	if (gBackgroundImage != value) {
	    gBackgroundImage = value;
	    
	    prepaint(true);
	    repaint();
	}
    }

    public ImageIcon getBackgroundImage() {
	return gBackgroundImage;
    }

    public void setLoadingImage(ImageIcon value) {
	if (gLoadingImage != value) {
	    gLoadingImage = value;
	    
	    prepaint(true);
	    repaint();
	}
    }

    public ImageIcon getLoadingImage() {
	return gLoadingImage;
    }
    
    public void setErrorImage(ImageIcon value) {
	if (gErrorImage != value) {
	    gErrorImage = value;
	    
	    prepaint(true);
	    repaint();
	}
    }

    public ImageIcon getErrorImage() {
	return gErrorImage;
    }
    
    /**
     * True when the last file's analysis started with <MISSING> or a signed file lacked its
     * signature end line.
     */
    public boolean isIncomplete() {
	return gIncomplete;
    }
    
    public boolean hasErrors() {
	return gHasErrors;
    }
}
