/*
 * Draws six histograms (red, green, blue, hue, saturation and brightness), summed over the tiles
 * of the image that a linked viewer currently shows from a shared tile source. Source callbacks
 * and viewer setters record a cache invalidation level and, while the component is active, call
 * prepaint. prepaint walks the tile grid, fetches full or best-effort tiles into two point-keyed
 * caches, and drops tiles that are no longer on the grid. Each cached tile counts its histograms
 * on its own background thread and asks for a repaint when done. paint sums the ready tiles into a
 * double buffer and copies it to the screen, while beginUpdate and endUpdate hold back prepaint
 * and repaint until a batch of changes ends.
 */
package nl.dalletia.haarlemtools.jgsmedia.viewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.ImagingOpException;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDPointComparator;

import org.imgscalr.Scalr;

/**
 * Index, frame, shift, tonemap and video state are read from the linked viewer in gViewer, so most
 * setters here ignore their argument and only rebuild the cache. Zoom, video and polygon members
 * return fixed values or throw UnsupportedOperationException.
 */
public class GSMDHistogramViewer extends Component implements GSMDSourceListener, GSMDViewer {
	// Media rendering (cache) sources and images
	private GSMDSource gSource = null;
	/**
	 * Icon drawn centred behind the histograms when there is no error and nothing is loading; it
	 * also stands in for the error or loading icon when those are null.
	 */
	private ImageIcon gBackgroundImage = null;
	/**
	 * Shown while gOpening is set or the source is rendering; falls back to gBackgroundImage when
	 * null.
	 */
	private ImageIcon gLoadingImage = null;
	/**
	 * Shown when the source reports errors; this takes priority over the loading and background
	 * icons.
	 */
	private ImageIcon gErrorImage = null;
	/**
	 * Set by the open and render-start callbacks and cleared by stop, failure, close and idle
	 * checks. While it is set, paint shows the loading icon and skips the histograms.
	 */
	private boolean gOpening = false;
    
	// GUI state
	private boolean gImageVisible = true;
	private boolean gMouseActive = true;
	/**
	 * Set between beginUpdate and endUpdate; prepaint and paint only record their work in
	 * gNeedsUpdate or gNeedsRepaint while it holds.
	 */
	private boolean gUpdating = false;
	/**
	 * Reentry guard: a prepaint or paint that arrives while a prepaint is running is recorded
	 * instead of nested.
	 */
	private boolean gPreparing = false;
	/**
	 * Records a prepaint that was skipped because of gUpdating or gPreparing; prepaint, paint and
	 * endUpdate replay it later.
	 */
	private boolean gNeedsUpdate = false;
	/**
	 * Records a paint that only blitted the old buffer because the cache was busy.
	 */
	private boolean gNeedsRepaint = false;
	/**
	 * While false, callbacks and setters still record cache invalidation but skip prepaint and
	 * repaint; setActive runs both whenever the flag changes.
	 */
	private boolean gActive = false;
	/**
	 * Pending cache action: 0 none, 1 mark every cached tile invalid, 2 clear both caches. The
	 * action is applied at the start of the next prepaint or paint.
	 */
	private byte gInvalidateCache = 0;

	// Double buffered renderer and tiles caches
	private final TreeMap<Point, GSMDCachedTile>gCachedTiles = new TreeMap<>(new JGSMDPointComparator());
	/**
	 * Tiles of the databar image at dbIndex, keyed by tile column and row like gCachedTiles; they
	 * stay empty when the linked viewer gives no databar index.
	 */
	private final TreeMap<Point, GSMDCachedTile>gCachedDBTiles = new TreeMap<>(new JGSMDPointComparator());

	// Viewer link
	private GSMDViewer gViewer = null;

	// Internals
	private Image gDoubleBuffer = null;
	/**
	 * Registered listeners, kept free of duplicates by addViewerListener.
	 */
	private final ArrayList<GSMDViewerListener>gListeners = new ArrayList<>();

	/**
	 * One tile image plus its six 256-bin histograms. The histograms are filled once by a
	 * background thread started from calculateHisto. The used and invalid flags drive prepaint's
	 * mark-and-sweep and its decisions on when to replace a tile.
	 */
	class GSMDCachedTile {
		private boolean gUnused = false;
		private boolean gInvalid = false;
		/**
		 * 0 for a tile fetched from the source at full quality, otherwise the effort reported by
		 * the best-effort tile. prepaint replaces a tile whose effort is above 0 once the full
		 * tile is available, and queues one above 2 for best-effort work.
		 */
		private final int gEffort;

		private final long[] gRedHistogram = new long[256];
		private final long[] gGreenHistogram = new long[256];
		private final long[] gBlueHistogram = new long[256];
		private final long[] gHueHistogram = new long[256];
		private final long[] gSaturationHistogram = new long[256];
		private final long[] gLuminosityHistogram = new long[256];
		/**
		 * Counts every pixel of the image, width times height, before any rows are skipped by
		 * discardY; it is 0 for a null image.
		 */
		private final long gPixelCount;
		private boolean gCalculatingHisto = false;
		/**
		 * Set only at the end of a complete count. paint adds a tile's histograms to the totals
		 * only after this is true.
		 */
		private boolean gHistoReady = false;

		/**
		 * Built once in the constructor and captures the image and discardY, so a tile cannot be
		 * recounted against a different image.
		 */
		private final Runnable gCalculator;

		/**
		 * discardY is the signed databar height on this tile, from getDatabarHeightOnTile. A
		 * negative value skips that many rows at the top, a positive one skips that many at the
		 * bottom.
		 */
		public GSMDCachedTile(final BufferedImage image, final int discardY, final int effort) {
			gEffort = effort;

			final int imageWidth = image == null ? 0 : image.getWidth();
			final int imageHeight = image == null ? 0 : image.getHeight();
			gPixelCount = imageWidth * imageHeight;

			gCalculator = new Runnable() {
				@Override
				public void run() {
					// Clears the counts before counting, so nothing read while the thread runs
					// carries over from a previous use of the arrays.
					for (int i = 0; i < 256; i++) {
						gRedHistogram[i] = 0;
						gGreenHistogram[i] = 0;
						gBlueHistogram[i] = 0;
						gHueHistogram[i] = 0;
						gSaturationHistogram[i] = 0;
						gLuminosityHistogram[i] = 0;
					}

					// An empty or null image returns here, before gHistoReady is set and with
					// gCalculatingHisto still true. calculateHisto then never starts again, and
					// paint never adds this tile.
					if ((imageWidth <= 0) || (imageHeight <= 0)) return;

					// Each lookup tolerates a null image so the branches below can choose a
					// channel count from the buffer alone.
					final int imageType = image == null ? Integer.MIN_VALUE : image.getType();
					final WritableRaster raster = image == null ? null : image.getRaster();
					final DataBuffer buffer = raster == null ? null : raster.getDataBuffer();
					byte[] pixels;
					int channelCount;

					// With no buffer the channel count is 0, which makes the counting step return
					// without marking the tile ready.
					if (buffer == null) {
						pixels = new byte[0];
						channelCount = 0;
					} else if (buffer instanceof DataBufferInt) {
						// Pixels packed into ints are unpacked into one byte per channel, so the
						// counting loops below can walk both buffer kinds by the same byte
						// offsets.
						final int[] ipixels = ((DataBufferInt)buffer).getData();

						// Only the packed RGB and ARGB types are unpacked; any other int layout
						// gets channel count 0 and produces no counts.
						if ((imageType == BufferedImage.TYPE_INT_RGB) || (imageType == BufferedImage.TYPE_INT_ARGB)) {
							channelCount = imageType == BufferedImage.TYPE_INT_ARGB ? 4 : 3;
							pixels = new byte[imageWidth * imageHeight * channelCount];
							// Example for ARGB with channelCount 4: pixel 0 writes bytes 0, 1 and
							// 2, and pixel 1 writes bytes 4, 5 and 6. The fourth byte of each
							// pixel stays zero and is never read.
							int rwalker = 0;
							int gwalker = 1;
							int bwalker = 2;

							for (int i = 0; i < ipixels.length; i++) {
								pixels[rwalker] = (byte)(ipixels[i] >> 16 & 0xFF);
								pixels[gwalker] = (byte)(ipixels[i] >> 8 & 0xFF);
								pixels[bwalker] = (byte)(ipixels[i] & 0xFF);
								rwalker += channelCount;
								gwalker += channelCount;
								bwalker += channelCount;
							}
						} else {
							pixels = new byte[0];
							channelCount = 0;
						}
					} else {
						// For byte buffers the channel count comes from the buffer size. For
						// example, a 100 by 100 tile backed by 30000 bytes gives 3 channels.
						pixels = ((DataBufferByte)buffer).getData();
						channelCount = pixels.length / (imageWidth * imageHeight);
					}

					// Converts skipped rows into byte offsets. Example: a 256-pixel-wide,
					// 3-channel tile with discardY -40 starts at 40*256*3 = 30720; with discardY
					// 40 and height 88 it stops at 48*256*3 = 36864.
					final int offsetY = (discardY < 0 ? Math.abs(discardY) : 0) * imageWidth * channelCount;
					final int maxY = (discardY < 0 ? imageHeight : imageHeight - discardY) * imageWidth * channelCount;

					if (channelCount < 1) {
						return;
					} else if (channelCount == 1) { // Gray
						// One byte per pixel: the gray value goes into the red, green, blue and
						// brightness bins, and hue and saturation always go to bin 0.
						for (int i = offsetY; i < maxY; i++) {
							final int upix = pixels[i] & 0xFF;

							gRedHistogram[upix] += 1;
							gGreenHistogram[upix] += 1;
							gBlueHistogram[upix] += 1;
							gHueHistogram[0] += 1;
							gSaturationHistogram[0] += 1;
							gLuminosityHistogram[upix] += 1;
						}
					} else if (channelCount == 2) { // Gray & alpha channel
						// Reads the first byte of each two-byte pair as the gray value and steps
						// over the second.
						for (int i = offsetY; i < maxY; i += 2) {
							final int upix = pixels[i] & 0xFF;

							gRedHistogram[upix] += 1;
							gGreenHistogram[upix] += 1;
							gBlueHistogram[upix] += 1;
							gHueHistogram[0] += 1;
							gSaturationHistogram[0] += 1;
							gLuminosityHistogram[upix] += 1;
						}
					} else { // RGB & alpha channel
						final float[] hsb = new float[3];

						// Reads the first three bytes of each pixel as red, green and blue in that
						// order; a fourth byte, if present, is stepped over.
						for (int i = offsetY; i < maxY; i += channelCount) {
							final int upixr = pixels[i] & 0xFF;
							gRedHistogram[upixr] += 1;

							final int upixg = pixels[i + 1] & 0xFF;
							gGreenHistogram[upixg] += 1;

							final int upixb = pixels[i + 2] & 0xFF;
							gBlueHistogram[upixb] += 1;

							// RGBtoHSB gives components from 0 to 1, and scaling by 255 and
							// rounding maps them onto bins 0 to 255. For example, a hue of 0.5
							// gives 127.5, which rounds to bin 128.
							Color.RGBtoHSB(upixr, upixg, upixb, hsb);

							final int upixh = Math.round(hsb[0] * 255f);
							gHueHistogram[upixh] += 1;

							final int upixs = Math.round(hsb[1] * 255f);
							gSaturationHistogram[upixs] += 1;

							final int upixl = Math.round(hsb[2] * 255f);
							gLuminosityHistogram[upixl] += 1;
						}
					}

					// Ready is set before the calculating flag is cleared, and repaint only
					// schedules a paint, so paint picks up the finished counts on a later pass.
					gHistoReady = true;
					gCalculatingHisto = false;
					GSMDHistogramViewer.this.repaint();
				}
			};
		}

		/**
		 * Starts at most one counting thread per tile; once the tile is ready or a count is
		 * running, further calls do nothing.
		 */
		public void calculateHisto() {
			if (!gCalculatingHisto && !gHistoReady) {
				gCalculatingHisto = true;
				final Thread t = new Thread(gCalculator);
				t.start();
			}
		}

		public boolean isCalculating() {
			return gCalculatingHisto;
		}

		public boolean isReady() {
			return gHistoReady;
		}

		public long getPixelCount() {
			return gPixelCount;
		}

		public long[] getRedHistogram() {
			return gRedHistogram;
		}

		public long[] getGreenHistogram() {
			return gGreenHistogram;
		}

		public long[] getBlueHistogram() {
			return gBlueHistogram;
		}

		public long[] getHueHistogram() {
			return gHueHistogram;
		}

		public long[] getSaturationHistogram() {
			return gSaturationHistogram;
		}

		public long[] getLuminosityHistogram() {
			return gLuminosityHistogram;
		}

		/**
		 * An invalid tile stays in the cache, so its histograms can still be summed by paint until
		 * prepaint puts a fresh tile at its point.
		 */
		public void invalidate() {
			gInvalid = true;
		}

		public boolean isInvalid() {
			return gInvalid;
		}

		/**
		 * prepaint marks every tile unused, marks each one still on the grid as used, then removes
		 * the rest.
		 */
		public void markUsed() {
			gUnused = false;
		}

		public void markUnused() {
			gUnused = true;
		}

		public boolean isUnused() {
			return gUnused;
		}

		public int getEffort() {
			return gEffort;
		}
	}

	/**
	 * Returns the image resized exactly to width by height with imgscalr. An image that is not a
	 * BufferedImage is first drawn into a new ARGB image. If resizing throws either caught
	 * exception, the unscaled image is returned.
	 */
	private static BufferedImage scaleTile(final Image tile, final int width, final int height) {
		if (tile == null) return null;

		BufferedImage src;

		if (tile instanceof BufferedImage) {
			src = (BufferedImage)tile;
		} else {
			src = new BufferedImage(tile.getWidth(null), tile.getHeight(null), BufferedImage.TYPE_INT_ARGB);
			final Graphics g = src.createGraphics();
			g.drawImage(tile, 0, 0, null);
		}

		BufferedImage result;

		try {
			result = Scalr.resize(src, Scalr.Method.ULTRA_QUALITY, Scalr.Mode.FIT_EXACT, width, height);
		} catch (IllegalArgumentException ex) {
			result = src;
		} catch (ImagingOpException ex) {
			result = src;
		}

		return result;
	}

	/**
	 * Mixes two colours by weight. alpha 0 gives roughly all of c1, and 255 gives mostly c2 plus
	 * 1/256 of c1. Example with alpha 0x20 = 32: revAlpha 223, prim 224/256 = 0.875, sec 33/256 ≈
	 * 0.129, so each channel is about 87.5% of c1 plus 12.9% of c2. Alpha outside 0..255 is
	 * clamped.
	 */
	private Color alphaBlend(final Color c1, final Color c2, final int alpha) {
		int revAlpha = Math.max(0, Math.min(255, (255 - alpha)));
		double prim = (revAlpha + 1) / (double)256;
		double sec = (256 - revAlpha) / (double)256;

		int ra = (int)Math.floor(c1.getRed() * prim);
		int ga = (int)Math.floor(c1.getGreen() * prim);
		int ba = (int)Math.floor(c1.getBlue() * prim);

		ra += (int)Math.floor(c2.getRed() * sec);
		ga += (int)Math.floor(c2.getGreen() * sec);
		ba += (int)Math.floor(c2.getBlue() * sec);

		return new Color(ra, ga, ba);
	}

	/**
	 * Adds part into overall bin by bin, over the shorter of the two lengths.
	 */
	private static void addHistogram(final long[] overall, final long[] part) {
		int minLen = Math.min(overall.length, part.length);

		for (int i = 0; i < minLen; i++) {
			overall[i] += part[i];
		}
	}

	/**
	 * Draws light gray guide lines. Columns split the width into 32, 16, 8, 4 or 2 parts, or none
	 * at 10 pixels or less. Rows mark fixed fractions of all pixels.
	 */
	private static void drawHistogramGrid(final Graphics2D g2d, final int left, final int top, final int width, final int height, final long maxValue, final long pixelCount) {
		double hstep;
		int hstepCount;

		// Example: width 300 is above 160, so 32 columns of 9.375 pixels each; width 50 gives 8
		// columns of 6.25 pixels.
		if (width > 160) {
			hstep = width / 32d;
			hstepCount = 32;
		} else if (width > 80) {
			hstep = width / 16d;
			hstepCount = 16;
		} else if (width > 40) {
			hstep = width / 8d;
			hstepCount = 8;
		} else if (width > 20) {
			hstep = width / 4d;
			hstepCount = 4;
		} else if (width > 10) {
			hstep = width / 2d;
			hstepCount = 2;
		} else {
			hstep = 0;
			hstepCount = 0;
		}

		// fullHeight is the bar height in pixels that a bin holding every pixel would reach, given
		// that maxValue fills height. When maxValue is 0, this becomes 0 or Long.MAX_VALUE, and
		// both give no rows.
		long fullHeight = Math.round(height / (double)maxValue * pixelCount);
		double vstep;
		int vstepCount;

		// Each branch spaces rows at a fixed fraction of all pixels. Example: height 100, maxValue
		// 2000 and pixelCount 20000 give fullHeight 1000, so vstep is 10 pixels (1% of the pixels)
		// and vstepCount is round(100/1000*100) = 10 rows.
		if (fullHeight > 500) {
			vstep = fullHeight / (double)100;
			vstepCount = (int)Math.round(100 / (double)fullHeight * height);
		} else if (fullHeight > 250) {
			vstep = fullHeight / (double)50;
			vstepCount = (int)Math.round(50 / (double)fullHeight * height);
		} else if (fullHeight > 50) {
			vstep = fullHeight / (double)10;
			vstepCount = (int)Math.round(10 / (double)fullHeight * height);
		} else if (fullHeight > 25) {
			vstep = fullHeight / (double)5;
			vstepCount = (int)Math.round(5 / (double)fullHeight * height);
		} else if (fullHeight > 10) {
			vstep = fullHeight / (double)2;
			vstepCount = (int)Math.round(2 / (double)fullHeight * height);
		} else {
			vstep = 0;
			vstepCount = 0;
		}

		g2d.setColor(new Color(0xE7, 0xE7, 0xE7));

		for (int i = 0; i < hstepCount; i++) {
			if (i % 16 == 0) g2d.setStroke(new BasicStroke(5f));
			else if (i % 8 == 0) g2d.setStroke(new BasicStroke(3f));
			else if (i % 4 == 0) g2d.setStroke(new BasicStroke(2f));
			else g2d.setStroke(new BasicStroke(1f));

			// Clamps the line into the box, so rounding never draws on the column just past the
			// right edge.
			int value = Math.max(left, Math.min(left + width - 1, (int)Math.round(left + hstep * i)));
			g2d.drawLine(value, top, value, top + height - 1);
		}

		for (int i = 0; i < vstepCount; i++) {
			// Row strokes thicken at multiples of 10, 50 and 100 rows, with row 0 always the
			// thickest.
			if (i % 100 == 0) g2d.setStroke(new BasicStroke(5f));
			else if (i % 50 == 0) g2d.setStroke(new BasicStroke(3f));
			else if (i % 10 == 0) g2d.setStroke(new BasicStroke(2f));
			else g2d.setStroke(new BasicStroke(1f));

			// Rows are measured up from the bottom edge, so row 0 is clamped onto the last pixel
			// row of the box.
			int value = Math.max(top, Math.min(top + height - 1, (int)Math.round((top + height) - (vstep * i))));
			g2d.drawLine(left, value, left + width - 1, value);
		}		
	}

	/**
	 * Draws one histogram into the box: a gray background above each bar, the grid, bars tinted
	 * from the from colour to the to colour across the bins, and a border. Bars are scaled so the
	 * largest bin fills the height.
	 */
	private static void drawRGBHistogram(final Graphics2D g2d, final long[] histo, final long pixelCount, final int left, final int top, final int width, final int height, final int fromR, final int toR, final int fromG, final int toG, final int fromB, final int toB, final boolean ready) {
		// Clips to the box, so bars widened by ceil and the thick grid strokes do not spill into
		// the next strip.
		g2d.setClip(left, top, width, height);

		double itemWidth = width / (double)histo.length;
		double stepR = (toR - fromR) / (double)histo.length;
		double stepG = (toG - fromG) / (double)histo.length;
		double stepB = (toB - fromB) / (double)histo.length;
		// With 256 bins the background gray falls from 255 to about 223 over 32 levels, left to
		// right.
		double stepX = 32d / histo.length;
		long maxValue = 0;

		for (final long entry : histo) {
			if (entry > maxValue) maxValue = entry;
		}

		// Half-transparent drawing signals that loading is still under way; the caller passes
		// ready as false then.
		final int alpha = ready ? 0xFF : 0x80;

		for (int i = 0; i < histo.length; i++) {
			int gray = (int)Math.round(0xFF - (stepX * i));
			int w = (int)Math.ceil(itemWidth);
			// With maxValue 0 the ratio is 0/0 = NaN and Math.round gives 0, so the background
			// column fills the whole height.
			int h = (int)Math.round(height / (double)maxValue * histo[i]);
			int ih = height - h;
			int x = (int)Math.floor(itemWidth * i) + left;

			g2d.setColor(new Color(gray, gray, gray, alpha));
			g2d.fillRect(x, top, w, ih);
		}

		// The grid is drawn over the background but under the coloured bars.
		GSMDHistogramViewer.drawHistogramGrid(g2d, left, top, width, height, maxValue, pixelCount);

		// An all-zero histogram stops here, leaving only the background and grid, with no bars and
		// no border.
		if (maxValue <= 0) return;

		for (int i = 0; i < histo.length; i++) {
			// Colour is interpolated per bin. Example for red from 0 to 255: stepR is 255/256, so
			// bin 128 gives round(127.5) = 128.
			int red = (int)Math.round(fromR + (stepR * i));
			int green = (int)Math.round(fromG + (stepG * i));
			int blue = (int)Math.round(fromB + (stepB * i));
			int w = (int)Math.ceil(itemWidth);
			int h = (int)Math.round(height / (double)maxValue * histo[i]);
			int x = (int)Math.floor(itemWidth * i) + left;
			int y = height - h + top;

			g2d.setColor(new Color(red, green, blue, alpha));
			g2d.fillRect(x, y, w, h);
		}

		// The border goes on last, so it lies over the bar edges.
		g2d.setColor(new Color(0xE7, 0xE7, 0xE7));
		g2d.drawRect(left, top, width - 1, height - 1);
	}

	/**
	 * Same layout as drawRGBHistogram, but each bar's colour comes from HSBtoRGB on hue,
	 * saturation and brightness interpolated from their from values to their to values.
	 */
	private static void drawHSLHistogram(final Graphics2D g2d, final long[] histo, final long pixelCount, final int left, final int top, final int width, final int height, final double fromH, final double toH, final double fromS, final double toS, final double fromL, final double toL, final boolean ready) {
		g2d.setClip(left, top, width, height);

		final double itemWidth = width / (double)histo.length;
		final double stepH = (toH - fromH) / (double)histo.length;
		final double stepS = (toS - fromS) / (double)histo.length;
		final double stepL = (toL - fromL) / (double)histo.length;
		final double stepX = 32d / histo.length;
		long maxValue = 0;

		for (final long entry : histo) {
			if (entry > maxValue) maxValue = entry;
		}

		final int alpha = ready ? 0xFF : 0x80;

		for (int i = 0; i < histo.length; i++) {
			int gray = (int)Math.round(0xFF - (stepX * i));
			int w = (int)Math.ceil(itemWidth);
			int h = (int)Math.round(height / (double)maxValue * histo[i]);
			int ih = height - h;
			int x = (int)Math.floor(itemWidth * i) + left;

			g2d.setColor(new Color(gray, gray, gray, alpha));
			g2d.fillRect(x, top, w, ih);
		}

		GSMDHistogramViewer.drawHistogramGrid(g2d, left, top, width, height, maxValue, pixelCount);

		if (maxValue <= 0) return;

		for (int i = 0; i < histo.length; i++) {
			float hue = (float)(fromH + (stepH * i));
			float saturation = (float)(fromS + (stepS * i));
			float luminosity = (float)(fromL + (stepL * i));
			int w = (int)Math.ceil(itemWidth);
			int h = (int)Math.round(height / (double)maxValue * histo[i]);
			int x = (int)Math.floor(itemWidth * i) + left;
			int y = height - h + top;
			// The HSB colour is split into channels again so the ready-dependent alpha can be
			// applied.
			final Color clr = new Color(Color.HSBtoRGB(hue, saturation, luminosity));

			g2d.setColor(new Color(clr.getRed(), clr.getGreen(), clr.getBlue(), alpha));
			g2d.fillRect(x, y, w, h);
		}

		g2d.setColor(new Color(0xE7, 0xE7, 0xE7));
		g2d.drawRect(left, top, width - 1, height - 1);
	}

	/**
	 * Keeps the stronger of the pending and the new action. For example, invalidateCache(true)
	 * followed by invalidateCache(false) still clears both caches.
	 */
	private void invalidateCache(final boolean clear) {
		final byte invalidateCache = clear ? (byte)2 : (byte)1;
		gInvalidateCache = (byte)Math.max(gInvalidateCache, invalidateCache);
	}

	/**
	 * The frame index is encoded as minus the frame plus one, so frame 0 becomes -1 and frame 3
	 * becomes -4. That value or the image index is cropped by the source when there is one, and
	 * the choice depends on whether the linked viewer shows video.
	 */
	private int getCurrentIndex() {
		final int frameIndex = gSource == null ? -(getFrameIndex() + 1) : gSource.cropIndex(-(getFrameIndex() + 1));
		final int index = gSource == null ? getIndex() : gSource.cropIndex(getIndex());

		return isVideoShowing() ? frameIndex : index;
	}

	/**
	 * Returns an empty rectangle when there is no source; otherwise it reads tile size, image size
	 * and databar height for the given index and discard level.
	 */
	private Rectangle getAllTiles(final int index, final int discardLevel) {
		if (gSource == null) return new Rectangle();

		final int tileWidth = gSource.getTileWidth();
		final int tileHeight = gSource.getTileHeight();
		final int databarHeight = gSource.getDatabarHeight(index, discardLevel);
		final Dimension imageDims = gSource.getDimensions(index, discardLevel);

		return getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height, databarHeight);
	}

	private Rectangle getAllTiles(final int tileWidth, final int tileHeight, final int imageWidth, final int imageHeight, final int databarHeight) {
		// Grid bounds in tile units, with a negative databar height shifting the image top above
		// row 0. Example: 256-pixel tiles, a 1000 by 600 image and databar -40 give topY -40 and
		// bottomY 560, so rows -1 to 2 and columns 0 to 3, as Rectangle(0, -1, 4, 4).
		final double topY = databarHeight < 0 ? databarHeight : 0;
		final double bottomY = topY + imageHeight;
		final int tilesLeft = 0;
		final int tilesTop = (int)Math.floor(topY / tileHeight);
		final int tilesRight = (int)Math.ceil(imageWidth / (double)tileWidth);
		final int tilesBottom = (int)Math.ceil(bottomY / tileHeight);

		return new Rectangle(tilesLeft, tilesTop, tilesRight - tilesLeft, tilesBottom - tilesTop);
	}

	/**
	 * An open clears both caches and marks loading, so paint shows the loading icon until render
	 * stops.
	 */
	@Override
	public void sourceOpen(final int warning, final int at) {
		invalidateCache(true);
		gOpening = true;

		if (gActive) {
			prepaint(true);
			repaint();
		}
	}

	/**
	 * Refreshes with prepaint(false), so no tiles are requested for the failed source.
	 */
	@Override
	public void sourceFailed(final int error, final int at) {
		invalidateCache(true);
		gOpening = false;

		if (gActive) {
			prepaint(false);
			repaint();
		}
	}

	@Override
	public void sourceTileRenderStart() {
		gOpening = true;
	}

	@Override
	public void sourceTileReady(final int JP2Index, final int index, final int discardLevel, final int shiftLevel, final boolean tonemap, final int left, final int top) {
		if (!gActive) return;

		final Point pIndex = gSource == null ? (new Point()) : gSource.getJP2Index(getCurrentIndex());

		if (((shiftLevel == getShift()) || (tonemap && isTonemapped())) && (JP2Index == pIndex.x) && (index == pIndex.y)) {
			final Rectangle tileRect = getAllTiles(index, discardLevel);

			// The tile must also lie on the tile grid of the current image at the reported discard
			// level.
			if (tileRect.contains(left, top)) {
				prepaint(true);
				repaint();
			}
		}
	}

	@Override
	public void sourceTileFailed(final int error, final int at, final int JP2Index, final int index, final int discardLevel, final int shiftLevel, final boolean tonemap, final int left, final int top) {
		if (!gActive) return;

		final Point pIndex = gSource == null ? (new Point()) : gSource.getJP2Index(getCurrentIndex());

		if (((shiftLevel == getShift()) || (tonemap && isTonemapped())) && (JP2Index == pIndex.x) && (index == pIndex.y)) {
			final Rectangle tileRect = getAllTiles(index, discardLevel);

			if (tileRect.contains(left, top)) {
				prepaint(true);
				repaint();
			}
		}
	}

	@Override
	public void sourceTileRenderStop() {
		gOpening = false;
	}

	@Override
	public void sourceFrameRenderStart() {
		gOpening = true;
	}

	@Override
	public void sourceFrameReady(final int JP2Index, final int index, final int discardLevel, final int shiftLevel, final boolean tonemap, final int left, final int top) {
		if (!gActive) return;

		final Point pIndex = gSource == null ? (new Point()) : gSource.getJP2Index(getCurrentIndex());

		if (((shiftLevel == getShift()) || (tonemap && isTonemapped())) && (JP2Index == pIndex.x) && (index == pIndex.y)) {
			prepaint(true);
			repaint();
		}
	}

	@Override
	public void sourceFrameFailed(final int error, final int at, final int JP2Index, final int index, final int discardLevel, final int shiftLevel, final boolean tonemap, final int left, final int top) {
		if (!gActive) return;

		final Point pIndex = gSource == null ? (new Point()) : gSource.getJP2Index(getCurrentIndex());

		if (((shiftLevel == getShift()) || (tonemap && isTonemapped())) && (JP2Index == pIndex.x) && (index == pIndex.y)) {
			prepaint(true);
			repaint();
		}
	}

	@Override
	public void sourceFrameRenderStop() {
		gOpening = false;
	}

	@Override
	public void sourceDatabarPositionUpdated(final int oldValue, final int newValue) {
		gOpening = false;

		if (gActive) {
			prepaint(true);
			repaint();
		}
	}

	@Override
	public void sourceClose() {
		invalidateCache(true);
		gOpening = false;

		if (gActive) {
			prepaint(false);
			repaint();
		}
	}
	
	@Override
	public boolean verifyComplete(final BufferedImage img) {
		return (img == null) ? true : verifyComplete(img.getWidth(), img.getHeight());
	}
	
	@Override
	public boolean verifyComplete(final int width, final int height) {
		boolean result = true;

		if ((gSource != null) && gSource.isOpen()) {
			final int index = getCurrentIndex();
			final int shiftLevel = getShift();
			final boolean tonemap = isTonemapped();
			final int tileWidth = gSource.getTileWidth();
			final int tileHeight = gSource.getTileHeight();
			final Dimension imageDims = gSource.getDimensions(index, 0);
			final int databarHeight = gSource.getDatabarHeight(index, 0);
			final Rectangle tileRect = getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height, databarHeight);

			for (int y = tileRect.y; y < tileRect.y + tileRect.height; y++) {
				for (int x = tileRect.x; x < tileRect.x + tileRect.width; x++) {
					// Case 1 falls through, so a just-requested tile also makes the result false.
					switch (gSource.getTileStatus(index, 0, shiftLevel, tonemap, x, y)) {
						case 1:
							gSource.requestTile(index, 0, shiftLevel, tonemap, x, y, true);

							// Deliberate fall-through
						case 2:
						case 3:
							result = false;
							break;
					}
				}
			}
		}
		
		return result;
	}

	@Override
	public void prepaint(final boolean requestTiles) {
		// A call during an update batch or a running prepaint is only recorded; endUpdate, paint
		// or the tail of this method replays it.
		if (gUpdating || gPreparing) {
			gNeedsUpdate = true;
			return;
		}

		gNeedsUpdate = false;
		gPreparing = true;

		// Level 2 drops everything, level 1 keeps tiles but marks them invalid so they are rebuilt
		// below.
		if (gInvalidateCache == 2) {
			gCachedTiles.clear();
			gCachedDBTiles.clear();
		} else if (gInvalidateCache == 1) {
			Iterator<Point> it = gCachedTiles.keySet().iterator();

			while (it.hasNext()) {
				final GSMDCachedTile tile = gCachedTiles.get(it.next());

				if (tile == null) {
					it.remove();
				} else {
					tile.invalidate();
				}
			}

			Iterator<Point> itdb = gCachedDBTiles.keySet().iterator();

			while (itdb.hasNext()) {
				final GSMDCachedTile tile = gCachedDBTiles.get(itdb.next());

				if (tile == null) {
					itdb.remove();
				} else {
					tile.invalidate();
				}
			}
		}

		gInvalidateCache = 0;

		if ((gSource != null) && gSource.isOpen()) {
			final int discardLevel = 0;
			final int index = getCurrentIndex();
			// Video frames have no databar image; Integer.MIN_VALUE makes dbDims empty, so the
			// databar grid below has no tiles.
			final int dbIndex = isVideoShowing() ? Integer.MIN_VALUE : getDatabarIndex();
			final int shiftLevel = getShift();
			final boolean tonemap = isTonemapped();
			final int tileWidth = gSource.getTileWidth();
			final int tileHeight = gSource.getTileHeight();
			final Dimension imageDims = gSource.getDimensions(index, 0);

			// An empty image ends the loading state. A negative width is passed on to the source
			// as a failure along with the height.
			if ((imageDims.width <= 0) || (imageDims.height <= 0)) {
				gOpening = false;

				if (imageDims.width < 0) {
					gSource.notifyFailed(this, imageDims.width, imageDims.height);
				}
			}

			final Dimension dbDims = dbIndex == Integer.MIN_VALUE ? (new Dimension()) : gSource.getDimensions(dbIndex, 0);
			final int databarHeight = gSource.getDatabarHeight(index, 0);
			final Rectangle tileRect = getAllTiles(tileWidth, tileHeight, imageDims.width, imageDims.height, databarHeight);
			final Rectangle dbTileRect = getAllTiles(tileWidth, tileHeight, dbDims.width, dbDims.height, databarHeight);
			// Mark phase: every tile starts unused, and the grid walk below marks the ones it
			// still needs.
			Iterator<Point> it = gCachedTiles.keySet().iterator();

			while (it.hasNext()) {
				final GSMDCachedTile tile = gCachedTiles.get(it.next());

				if (tile == null) {
					it.remove();
				} else {
					tile.markUnused();
				}
			}

			it = gCachedDBTiles.keySet().iterator();

			while (it.hasNext()) {
				final GSMDCachedTile tile = gCachedDBTiles.get(it.next());

				if (tile == null) {
					it.remove();
				} else {
					tile.markUnused();
				}
			}

			// Points whose tile is missing, invalid or of effort above 2, to be filled after the
			// grid walk so that fresh tiles are only built once per pass.
			final ArrayList<Point> bestEffortRequests = new ArrayList<>();

			for (int y = tileRect.y; y < tileRect.y + tileRect.height; y++) {
				for (int x = tileRect.x; x < tileRect.x + tileRect.width; x++) {
					final Point pt = new Point(x, y);
					GSMDCachedTile tile = gCachedTiles.get(pt);

					if (gSource == null) {
						if (tile != null) {
							tile.markUsed();
							tile.calculateHisto();
						}
					} else {
						// Tile status drives the action: 1, 2 and 3 reuse any cached tile and
						// queue best-effort work, 1 also requests the tile when requestTiles is
						// set, and 4 fetches the tile from the source.
						switch (gSource.getTileStatus(index, 0, shiftLevel, tonemap, x, y)) {
							case 1: // Time to build the best effort tile
								if ((tile == null) || tile.isInvalid() || (tile.getEffort() > 2)) {
									bestEffortRequests.add(pt);
								}

								if (tile != null) {
									tile.markUsed();
									tile.calculateHisto();
								}

								// Requests go out after the cached tile is marked, so a slow
								// source does not cause the tile to be swept.
								if (requestTiles) {
									gSource.requestTile(index, 0, shiftLevel, tonemap, x, y, true);
								}

								break;
							case 2:
							case 3:
								if ((tile == null) || tile.isInvalid() || (tile.getEffort() > 2)) {
									bestEffortRequests.add(pt);
								}

								if (tile != null) {
									tile.markUsed();
									tile.calculateHisto();
								}

								break;
							case 4: // Always cache the rendered tiles without further scaling
								if ((tile == null) || tile.isInvalid() || (tile.getEffort() > 0)) {
									// A cached tile is replaced once the full tile is available
									// unless it already has effort 0 and is valid, so best-effort
									// tiles are upgraded.
									tile = new GSMDCachedTile(gSource.getTile(index, 0, shiftLevel, tonemap, x, y, false), getDatabarHeightOnTile(index, x, y, 0), 0);
									gCachedTiles.put(pt,tile);
								}

								tile.markUsed();
								tile.calculateHisto();
								break;
						}
					}
				}
			}

			for (final Point bestEffortRequest : bestEffortRequests) {
				GSMDCachedTile tile = gCachedTiles.get(bestEffortRequest);

				// Only missing or invalid tiles are rebuilt here; a valid tile queued only because
				// its effort is above 2 is left as it is.
				if ((tile == null) || tile.isInvalid()) {
					switch (gSource.getTileStatus(index, 0, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y)) {
						case 1:
						case 2:
						case 3: // Generate best effort tile
							final int maxFallback = 2;
							final int maxFallforward = 5;
							final int minDiscard = discardLevel;
							final int maxDiscard = 5;
							// Allowed discard levels are built around level 0 with up to 2 levels
							// back and 5 forward, clamped to 0 through 5.
							final int[] allowedDiscardLevels = GSMDSource.getAllowedDiscardLevels(discardLevel, maxFallback, maxFallforward, minDiscard, maxDiscard);
							final GSMDBestEffortTile[] beTiles = gSource.getTileBestEffort(index, 0, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, false, allowedDiscardLevels);

							// Each non-null image replaces the tile at this point, so the last
							// non-null entry in the array is the one kept.
							for (final GSMDBestEffortTile beTile : beTiles) {
								final BufferedImage tileImage = beTile.getImage();

								if (tileImage != null) {
									tile = new GSMDCachedTile(tileImage, getDatabarHeightOnTile(index, bestEffortRequest.x, bestEffortRequest.y, 0), beTile.getEffort());
									gCachedTiles.put(bestEffortRequest, tile);
								}
							}

							break;
						case 4: // Always cache the rendered tiles without further scaling
							tile = new GSMDCachedTile(gSource.getTile(index, 0, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, false), getDatabarHeightOnTile(index, bestEffortRequest.x, bestEffortRequest.y, 0), 0);
							gCachedTiles.put(bestEffortRequest, tile);
							break;
					}
				}
			}

			bestEffortRequests.clear();
			// Sweep phase. Newly built tiles start with gUnused false, so they survive even though
			// they were not marked in this pass.
			it = gCachedTiles.keySet().iterator();

			while (it.hasNext()) {
				final GSMDCachedTile tile = gCachedTiles.get(it.next());

				if ((tile == null) || tile.isUnused()) {
					it.remove();
				}
			}

			// Same walk as above for the databar image, using dbIndex for status and fetches.
			for (int y = dbTileRect.y; y < dbTileRect.y + dbTileRect.height; y++) {
				for (int x = dbTileRect.x; x < dbTileRect.x + dbTileRect.width; x++) {
					final Point pt = new Point(x, y);
					GSMDCachedTile tile = gCachedDBTiles.get(pt);

					if (gSource == null) {
						if (tile != null) {
							tile.markUsed();
							tile.calculateHisto();
						}
					} else {
						switch (gSource.getTileStatus(dbIndex, 0, shiftLevel, tonemap, x, y)) {
							case 1: // Time to build the best effort tile
								if ((tile == null) || tile.isInvalid() || (tile.getEffort() > 2)) {
									bestEffortRequests.add(pt);
								}

								if (tile != null) {
									tile.markUsed();
									tile.calculateHisto();
								}

								if (requestTiles) {
									gSource.requestTile(dbIndex, 0, shiftLevel, tonemap, x, y, true);
								}

								break;
							case 2:
							case 3:
								if ((tile == null) || tile.isInvalid() || (tile.getEffort() > 2)) {
									bestEffortRequests.add(pt);
								}

								if (tile != null) {
									tile.markUsed();
									tile.calculateHisto();
								}

								break;
							case 4: // Always cache the rendered tiles without further scaling
								if ((tile == null) || tile.isInvalid() || (tile.getEffort() > 0)) {
									tile = new GSMDCachedTile(gSource.getTile(dbIndex, 0, shiftLevel, tonemap, x, y, false), getDatabarHeightOnTile(index, x, y, 0), 0);
									gCachedDBTiles.put(pt,tile);
								}

								tile.markUsed();
								tile.calculateHisto();
								break;
						}
					}
				}
			}

			for (final Point bestEffortRequest : bestEffortRequests) {
				GSMDCachedTile tile = gCachedDBTiles.get(bestEffortRequest);

				if ((tile == null) || tile.isInvalid()) {
					switch (gSource.getTileStatus(index, 0, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y)) {
						case 1:
						case 2:
						case 3: // Generate best effort tile
							final int maxFallback = 2;
							final int maxFallforward = 5;
							final int minDiscard = discardLevel;
							final int maxDiscard = 5;
							final int[] allowedDiscardLevels = GSMDSource.getAllowedDiscardLevels(discardLevel, maxFallback, maxFallforward, minDiscard, maxDiscard);
							final GSMDBestEffortTile[] beTiles = gSource.getTileBestEffort(index, 0, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, false, allowedDiscardLevels);

							for (final GSMDBestEffortTile beTile : beTiles) {
								final BufferedImage tileImage = beTile.getImage();

								if (tileImage != null) {
									tile = new GSMDCachedTile(tileImage, getDatabarHeightOnTile(index, bestEffortRequest.x, bestEffortRequest.y, 0), beTile.getEffort());
									gCachedDBTiles.put(bestEffortRequest, tile);
								}
							}

							break;
						case 4: // Always cache the rendered tiles without further scaling
							tile = new GSMDCachedTile(gSource.getTile(index, 0, shiftLevel, tonemap, bestEffortRequest.x, bestEffortRequest.y, false), getDatabarHeightOnTile(index, bestEffortRequest.x, bestEffortRequest.y, 0), 0);
							gCachedDBTiles.put(bestEffortRequest, tile);
							break;
					}
				}
			}

			it = gCachedDBTiles.keySet().iterator();

			while (it.hasNext()) {
				final GSMDCachedTile tile = gCachedDBTiles.get(it.next());

				if ((tile == null) || tile.isUnused()) {
					it.remove();
				}
			}
		}

		// The guard is released before replaying a prepaint recorded meanwhile, so the replay is
		// not recorded again.
		gPreparing = false;
		final boolean nu = !gUpdating && gNeedsUpdate;
		
		if (nu) prepaint(true);

		// Loading ends only when the source is neither rendering nor holding queued tiles.
		if ((gSource == null) || (!gSource.isRendering() && !gSource.hasTilesQueued())) {
			gOpening = false;
		}
	}
	
	@Override
	public boolean paintToImage(final BufferedImage img) {
		if (img == null) return false;

		if ((img.getWidth() > 0) && (img.getHeight() > 0)) {
			paint(img.getGraphics(), img.getWidth(), img.getHeight());
		}
		
		return true;
	}

	@Override
	public void paint(final Graphics g) {
		super.paint(g);
		paint(g, getWidth(), getHeight());
	}
	
	/**
	 * Builds the frame in gDoubleBuffer: gradient background, a centred status icon, and then,
	 * when ready, the six histograms from ready tiles. Tiles not yet counted have their count
	 * started. While the cache is busy it only blits the previous buffer.
	 */
	public void paint(final Graphics g, final int width, final int height) {
		// The old buffer is shown unchanged, which may be null before the first full paint.
		if (gUpdating || gPreparing) {
			gNeedsRepaint = true;
			g.drawImage(gDoubleBuffer, 0, 0, null);
			return;
		}

		if (gInvalidateCache == 2) {
			gCachedTiles.clear();
			gCachedDBTiles.clear();
		} else if (gInvalidateCache == 1) {
			Iterator<Point> it = gCachedTiles.keySet().iterator();

			while (it.hasNext()) {
				final GSMDCachedTile tile = gCachedTiles.get(it.next());

				if (tile == null) {
					it.remove();
				} else {
					tile.invalidate();
				}
			}

			it = gCachedDBTiles.keySet().iterator();

			while (it.hasNext()) {
				final GSMDCachedTile tile = gCachedDBTiles.get(it.next());

				if (tile == null) {
					it.remove();
				} else {
					tile.invalidate();
				}
			}
		}

		gInvalidateCache = 0;

		final Dimension d = new Dimension(width, height);
		
		if ((d.width <= 0) || (d.height <= 0)) {
			final Graphics2D g2d = (Graphics2D)g;
			final Color shade = alphaBlend(getBackground(), new Color(0x99, 0xC0, 0x27), 0x20);

			g2d.setPaint(new GradientPaint((width / 2), 0, getBackground(), (width / 2), height, shade));
			gPreparing = false;
			return;
		}

		// Set up the repaint state and double buffer
		if ((gDoubleBuffer == null) || (gDoubleBuffer.getWidth(null) != d.width) || (gDoubleBuffer.getHeight(null) != d.height)) {
			// createImage returns null when the component is not displayable, for example in
			// paintToImage before it is shown, so a plain ARGB image is used then.
			gDoubleBuffer = createImage(d.width, d.height);
			if (gDoubleBuffer == null) gDoubleBuffer = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		}

		final Graphics2D g2d = (Graphics2D)gDoubleBuffer.getGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		// Paint the backgound
		final Color shade = alphaBlend(getBackground(), new Color(0x99, 0xC0, 0x27), 0x20);

		// Vertical gradient from the background colour at the top to the background tinted by a
		// fixed colour at weight 0x20 at the bottom.
		g2d.setPaint(new GradientPaint((width / 2), 0, getBackground(), (width / 2), height, shade));
		g2d.fillRect(0, 0, width, height);

		// Paint the special imagery, if any
		final ImageIcon errorImage = gErrorImage == null ? gBackgroundImage : gErrorImage;
		final ImageIcon loadingImage = gLoadingImage == null ? gBackgroundImage : gLoadingImage;
		// Histograms are drawn only when this holds. With a source, it also requires that nothing
		// is loading or rendering.
		final boolean ready = (gSource == null) || (!gOpening && !gSource.isRendering());

		// Icon priority: error, then loading, then background.
		if ((gSource != null) && gSource.hasErrors()) {
			if (errorImage != null) {
				// The icon is shrunk to fit each axis separately and stretched to exactly that
				// size. For example, a 64 by 64 icon in a 50 by 300 area is drawn at 50 by 64.
				final int icoWidth = Math.min(width, errorImage.getIconWidth());
				final int icoHeight = Math.min(height, errorImage.getIconHeight());
				final int icoPosX = (width - icoWidth) / 2;
				final int icoPosY = (height - icoHeight) / 2;

				g2d.drawImage(scaleTile(errorImage.getImage(), icoWidth, icoHeight), icoPosX, icoPosY, null);
			}
		} else if ((gSource != null) && (gOpening || gSource.isRendering())) {
			if (loadingImage != null) {
				final int icoWidth = Math.min(width, loadingImage.getIconWidth());
				final int icoHeight = Math.min(height, loadingImage.getIconHeight());
				final int icoPosX = (width - icoWidth) / 2;
				final int icoPosY = (height - icoHeight) / 2;

				g2d.drawImage(scaleTile(loadingImage.getImage(), icoWidth, icoHeight), icoPosX, icoPosY, null);
			}
		} else if (gBackgroundImage != null) {
			final int icoWidth = Math.min(width, gBackgroundImage.getIconWidth());
			final int icoHeight = Math.min(height, gBackgroundImage.getIconHeight());
			final int icoPosX = (width - icoWidth) / 2;
			final int icoPosY = (height - icoHeight) / 2;

			g2d.drawImage(scaleTile(gBackgroundImage.getImage(), icoWidth, icoHeight), icoPosX, icoPosY, null);
		}

		// Histograms summed over all cached tiles
		final long[] redHistogram = new long[256];
		final long[] greenHistogram = new long[256];
		final long[] blueHistogram = new long[256];
		final long[] hueHistogram = new long[256];
		final long[] saturationHistogram = new long[256];
		final long[] luminosityHistogram = new long[256];

		// Sums the image tiles only. Each tile is marked used, and tiles that are not ready start
		// their count and show up in a later paint through the repaint at the end of their count.
		if ((gSource != null) && gSource.isOpen() && gImageVisible && ready) {
			// Add the histograms of the ready tiles, start calculating the others
			Iterator<Point> it = gCachedTiles.keySet().iterator();
			// Counts pixels of ready tiles only and is passed to the grid to space its rows.
			long pixelCount = 0;

			while (it.hasNext()) {
				final GSMDCachedTile tile = gCachedTiles.get(it.next());

				if (tile == null) {
					it.remove();
				} else {
					tile.markUsed();

					if (tile.isReady()) {
						pixelCount += tile.getPixelCount();
						addHistogram(redHistogram, tile.getRedHistogram());
						addHistogram(greenHistogram, tile.getGreenHistogram());
						addHistogram(blueHistogram, tile.getBlueHistogram());
						addHistogram(hueHistogram, tile.getHueHistogram());
						addHistogram(saturationHistogram, tile.getSaturationHistogram());
						addHistogram(luminosityHistogram, tile.getLuminosityHistogram());
					} else {
						tile.calculateHisto();
					}
				}
			}

			// Databar tiles are marked unused here, and their histograms are not added to the
			// totals.
			it = gCachedDBTiles.keySet().iterator();

			while (it.hasNext()) {
				final GSMDCachedTile tile = gCachedDBTiles.get(it.next());

				if (tile == null) {
					it.remove();
				} else {
					tile.markUnused();
				}
			}

			// Paint the histogram
			final double histoHeight = d.height / (double)2;
			// The top half holds five equal strips and the bottom half holds brightness. Example:
			// height 400 gives strips of 40 at y 0, 40, 80, 120 and 160, and brightness from y 200
			// with height 200.
			final double smallHistoHeight = histoHeight / 5d;

			GSMDHistogramViewer.drawRGBHistogram(g2d, redHistogram, pixelCount, 0, 0, d.width, (int)Math.round(smallHistoHeight), 0, 255, 0, 0, 0, 0, ready);
			GSMDHistogramViewer.drawRGBHistogram(g2d, greenHistogram, pixelCount, 0, (int)Math.round(smallHistoHeight), d.width, (int)Math.round(smallHistoHeight), 0, 0, 0, 255, 0, 0, ready);
			GSMDHistogramViewer.drawRGBHistogram(g2d, blueHistogram, pixelCount, 0, (int)Math.round(smallHistoHeight * 2), d.width, (int)Math.round(smallHistoHeight), 0, 0, 0, 0, 0, 255, ready);
			// Hue runs from 0 to 1 at full saturation and brightness 0.5; the saturation and
			// brightness strips below are gray ramps from black to white.
			GSMDHistogramViewer.drawHSLHistogram(g2d, hueHistogram, pixelCount, 0, (int)Math.round(smallHistoHeight * 3), d.width, (int)Math.round(smallHistoHeight), 0, 1, 1, 1, 0.5, 0.5, ready);
			GSMDHistogramViewer.drawHSLHistogram(g2d, saturationHistogram, pixelCount, 0, (int)Math.round(smallHistoHeight * 4), d.width, (int)Math.round(smallHistoHeight), 0, 0, 0, 0, 0, 1, ready);
			GSMDHistogramViewer.drawHSLHistogram(g2d, luminosityHistogram, pixelCount, 0, (int)Math.round(histoHeight), d.width, (int)Math.round(histoHeight), 0, 0, 0, 0, 0, 1, ready);
		}

		// Paint everything to the component
		gPreparing = true;

		gNeedsRepaint = false;

		gPreparing = false;
		final boolean nr = gNeedsRepaint;
		final boolean nu = gNeedsUpdate;

		g.drawImage(gDoubleBuffer, 0, 0, null);

		// Work recorded while the cache was busy is replayed later on the event thread, so it does
		// not run inside this paint.
		if (nr || nu) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (nu) GSMDHistogramViewer.this.prepaint(true);
					if (nr) GSMDHistogramViewer.this.repaint();
				}
			});
		}
	}

	@Override
	public GSMDSource getSource() {
		return gSource;
	}

	/**
	 * Switching sources stops first, re-registers this viewer as a listener on the new source
	 * only, and clears the cache.
	 */
	@Override
	public void setSource(final GSMDSource value) {
		if (gSource != value) {
			// stop clears the cache and refreshes against the old source before it is detached.
			stop();

			if (gSource != null) {
				gSource.removeSourceListener(this);
			}

			gSource = value;

			if (gSource != null) {
				gSource.addSourceListener(this);
			}

			invalidateCache(true);

			if (gActive) {
				prepaint(true);
				repaint();
			}
		}
	}

	@Override
	public boolean showVideo() {
		return false; // Not supported
	}

	@Override
	public boolean showImages() {
		return false; // Not supported
	}

	@Override
	public boolean isPlaying() {
		return false; // Not supported
	}

	@Override
	public void setBackgroundImage(final ImageIcon value) {
		// Changing any of the three icons triggers a full refresh while active; setting the same
		// icon again does nothing.
		if (gBackgroundImage != value) {
			gBackgroundImage = value;

			if (gActive) {
				prepaint(true);
				repaint();
			}
		}
	}

	@Override
	public ImageIcon getBackgroundImage() {
		return gBackgroundImage;
	}

	@Override
	public void setLoadingImage(final ImageIcon value) {
		if (gLoadingImage != value) {
			gLoadingImage = value;

			if (gActive) {
				prepaint(true);
				repaint();
			}
		}
	}

	@Override
	public ImageIcon getLoadingImage() {
		return gLoadingImage;
	}

	@Override
	public void setErrorImage(final ImageIcon value) {
		if (gErrorImage != value) {
			gErrorImage = value;

			if (gActive) {
				prepaint(true);
				repaint();
			}
		}
	}

	@Override
	public ImageIcon getErrorImage() {
		return gErrorImage;
	}

	/**
	 * The index getters read the linked viewer and return 0 when there is none.
	 */
	@Override
	public int getIndex() {
		return gViewer == null ? 0 : gViewer.getIndex();
	}

	@Override
	public int getFrameIndex() {
		return gViewer == null ? 0 : gViewer.getFrameIndex();
	}

	@Override
	public int getContinuousIndex() {
		return gViewer == null ? 0 : gViewer.getContinuousIndex();
	}

	@Override
	public int getContinuousFrameIndex() {
		return gViewer == null ? 0 : gViewer.getContinuousFrameIndex();
	}

	/**
	 * The value is ignored because the index is read from the linked viewer; this only clears the
	 * cache and refreshes, and it always returns false.
	 */
	@Override
	public boolean setIndex(final int value) {
		invalidateCache(true);

		if (gActive) {
			prepaint(true);
			repaint();
		}

		return false;
	}

	@Override
	public boolean setZoom(final int value) {
		return false;
	}

	@Override
	public int getZoom() {
		return 0;
	}

	@Override
	public boolean setFit(final boolean value) {
		return false;
	}

	@Override
	public boolean isFit() {
		return true; // The histogram is always full sized
	}

	@Override
	public boolean setShift(final int value) {
		// Shift and tonemap changes only mark tiles invalid, so the old histograms stay on screen
		// until the new tiles replace them.
		invalidateCache(false);

		if (gActive) {
			prepaint(true);
			repaint();
		}

		return false;
	}

	@Override
	public int getShift() {
		return gViewer == null ? 0 : gViewer.getShift();
	}
	
	@Override
	public boolean setTonemap(final boolean value) {
		invalidateCache(false);

		if (gActive) {
			prepaint(true);
			repaint();
		}

		return false;
	}
	
	@Override
	public boolean isTonemapped() {
		return gViewer == null ? false : gViewer.isTonemapped();
	}

	/**
	 * Playback and stepping calls ignore their arguments, clear the cache, refresh when active,
	 * and return false.
	 */
	@Override
	public boolean play() {
		invalidateCache(true);

		if (gActive) {
			prepaint(true);
			repaint();
		}

		return false;
	}

	@Override
	public boolean pause() {
		invalidateCache(true);

		if (gActive) {
			prepaint(true);
			repaint();
		}

		return false;
	}

	@Override
	public boolean stepForward() {
		invalidateCache(true);

		if (gActive) {
			prepaint(true);
			repaint();
		}

		return false;
	}

	@Override
	public boolean stepBack() {
		invalidateCache(true);

		if (gActive) {
			prepaint(true);
			repaint();
		}

		return false;
	}

	@Override
	public boolean stepTo(final int value) {
		invalidateCache(true);

		if (gActive) {
			prepaint(true);
			repaint();
		}

		return false;
	}

	@Override
	public boolean stop() {
		invalidateCache(true);

		if (gActive) {
			prepaint(true);
			repaint();
		}

		return false;
	}

	@Override
	public boolean addViewerListener(final GSMDViewerListener listener) {
		// A listener already present is not added again, and the result is false.
		if (gListeners.contains(listener)) return false;

		return gListeners.add(listener);
	}

	@Override
	public boolean removeViewerListener(final GSMDViewerListener listener) {
		if (!gListeners.contains(listener)) return false;

		return gListeners.remove(listener);
	}

	/**
	 * Returns true when the stored flag equals value after the call, which is always the case
	 * here. A change clears the cache.
	 */
	@Override
	public boolean setImageVisible(final boolean value) {
		if (value != gImageVisible) {
			gImageVisible = value;
			invalidateCache(true);

			if (gActive) {
				prepaint(true);
				repaint();
			}
		}

		return (value == gImageVisible);
	}

	@Override
	public boolean isImageVisible() {
		return gImageVisible;
	}

	@Override
	public boolean setMouseActive(final boolean value) {
		if (value != gMouseActive) {
			gMouseActive = value;
		}

		return (value == gMouseActive);
	}

	@Override
	public boolean isMouseActive() {
		return gMouseActive;
	}

	/**
	 * A single flag, not a counter: nested begin calls are ended by the first endUpdate.
	 */
	@Override
	public void beginUpdate() {
		gUpdating = true;
	}

	@Override
	public void endUpdate() {
		// Replays the prepaint and repaint recorded during the batch, in that order.
		if (gUpdating) {
			gUpdating = false;

			final boolean nu = gNeedsUpdate;
			final boolean nr = gNeedsRepaint;

			if (nu) prepaint(true);
			if (nr) repaint();
		}
	}

	@Override
	public Rectangle getVisibleArea() {
		// The whole image at discard level 0, or an empty rectangle when there is no linked viewer
		// or no source.
		if ((gViewer == null) || (gSource == null)) return new Rectangle();

		final Dimension imageDims = gSource.getDimensions(getCurrentIndex(), 0);
		
		return new Rectangle(0, 0, imageDims.width, imageDims.height);
	}

	@Override
	public boolean bufferVideo(final int delay) {
		return false; // Not supported
	}
	
	@Override
	public void setZoomLimit(final int value) {
		// Not supported
	}

	@Override
	public int getZoomLimit() {
		return 0; // Not supported
	}

	@Override
	public int getAdditionalWait() {
		// Both wait accessors throw UnsupportedOperationException.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void setAdditionalWait(final int additionalWait) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getAppliedZoom() {
		return 0; // Not supported
	}

	@Override
	public HashMap<String,Point> getPolygon() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ArrayList<HashMap<String,Point>> getPolygonList() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean has201402SeparateDatabar() {
		return false; // Not supported
	}

	@Override
	public void set201402SeparateDatabar(boolean value) {
		// Not supported
	}

	@Override
	public boolean isVideoShowing() {
		return gViewer == null ? false : gViewer.isVideoShowing();
	}

	@Override
	public boolean isVideoRepeating() {
		return gViewer == null ? false : gViewer.isVideoRepeating();
	}

	@Override
	public void setVideoRepeating(final boolean value) {
		// Not supported
	}

	@Override
	public boolean setVideoIndex(final int value) {
		invalidateCache(true);

		if (gActive) {
			prepaint(true);
			repaint();
		}

		return false;
	}

	@Override
	public int getVideoIndex() {
		return 0;
	}

	@Override
	public boolean linkViewer(final GSMDViewer viewer) {
		return false; // Not supported
	}

	@Override
	public boolean unlinkViewer(final GSMDViewer viewer) {
		return false; // Not supported
	}

	@Override
	public void unlinkAll() {
		// Not supported
	}

	/**
	 * Unlinks from the old viewer, links to the new one, and clears the cache. Passing the current
	 * viewer does nothing.
	 */
	public void setViewer(final GSMDViewer value) {
		if (value != gViewer) {
			if (gViewer != null) gViewer.unlinkViewer(this);
			gViewer = value;
			if (gViewer != null) gViewer.linkViewer(this);

			invalidateCache(true);

			if (gActive) {
				prepaint(true);
				repaint();
			}
		}
	}

	public GSMDViewer getViewer() {
		return gViewer;
	}

	public int getDatabarIndex() {
		// Integer.MIN_VALUE when the linked viewer is missing or not a GSMDVIViewer, which
		// prepaint reads as having no databar tiles.
		return ((gViewer == null) || !(gViewer instanceof GSMDVIViewer)) ? Integer.MIN_VALUE : ((GSMDVIViewer)gViewer).getDatabarIndex();
	}

	/**
	 * Returns the signed number of databar rows inside tile (left, top), in tile pixels at the
	 * given discard level, with the sign of the source's databar height.
	 */
	private int getDatabarHeightOnTile(final int index, final int left, final int top, final int discard) {
		if (gSource == null) return 0;

		// Tile, image and databar sizes are scaled by 2 to the power of discard into one common
		// pixel space.
		final double pw2disc = GSMDHMath.pow(2.0, discard);
		final int absTileWidth = (int)Math.round(gSource.getTileWidth() * pw2disc);
		final int absTileHeight = (int)Math.round(gSource.getTileHeight() * pw2disc);
		final Dimension dims = gSource.getDimensions(index, 0);
		final int absImageWidth = (int)(dims.width * pw2disc);
		final int absImageHeight = (int)(dims.height * pw2disc);
		final int absDatabarHeight = (int)(gSource.getDatabarHeight(index, 0) * pw2disc);	
		final Rectangle imageBounds = new Rectangle(0, 0, absImageWidth, absImageHeight);
		// A negative databar height places the bar at the top of the image, a positive one at the
		// bottom, and zero gives an empty bar and sign 0.
		final Rectangle databarBounds = new Rectangle(0, absDatabarHeight < 0 ? 0 : absImageHeight - absDatabarHeight, absImageWidth, Math.abs(absDatabarHeight));
		final int sign = absDatabarHeight < 0 ? -1 : (absDatabarHeight > 0 ? 1 : 0);
		final Rectangle aoi = new Rectangle(left * absTileWidth, top * absTileHeight, absTileWidth, absTileHeight);
		final Rectangle dbaoi = new Rectangle();

		// The tile area is first cut to the image, so a tile sticking out past the image edge
		// counts only its real rows.
		Rectangle.intersect(aoi, imageBounds, aoi);
		Rectangle.intersect(databarBounds, aoi, dbaoi);

		// An empty intersection can yield a negative height, which max clamps to 0. Example: 256
		// tiles, a 1000 by 600 image and databar 40 give tile row 2 the rows 512 to 600, of which
		// 560 to 600 lie in the bar, so the result is 40; row 1 gives 0.
		return sign * (int)Math.round(Math.max(0, Math.min(aoi.height, dbaoi.height)) / pw2disc);
	}

	public boolean isActive() {
		return gActive;
	}

	/**
	 * Any change of the flag, including deactivation, runs one prepaint and repaint. Returns true
	 * once the flag equals value.
	 */
	public boolean setActive(final boolean value) {
		if (gActive != value) {
			gActive = value;
			prepaint(true);
			repaint();
		}

		return (gActive == value);
	}
}
