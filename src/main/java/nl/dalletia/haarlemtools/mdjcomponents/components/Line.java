package nl.dalletia.haarlemtools.mdjcomponents.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Line2D;

import javax.swing.JComponent;

public class Line extends JComponent {
	private int		 		gStyle			= STYLE_PLAIN;
	private float 			gDash			= 2;
	private Stroke 			gStroke			= new BasicStroke();
	private int				gOrientation	= 0;

	public static final int STYLE_PLAIN 				= 0;
	public static final int STYLE_DASHED 				= 1;
	public static final int ORIENTATION_HORIZONTAL 		= 0;
	public static final int ORIENTATION_VERTICAL 		= 1;

	/**
	 * Gets the style to use for the line.
	 * 
	 * @return The style.
	 */
	public int getStyle() {
		return gStyle;
	};

	/**
	 * Sets the style to use for the line.
	 * 
	 * @param value
	 *            The style.
	 */
	public void setStyle(int value) {
		if (gStyle != value) {
			gStyle = value;
			switch (gStyle) {
			case STYLE_DASHED:
				// A single-element dash array gives equal dash and gap, so a dash of 2 draws 2
				// pixels on and 2 off at width 1.
				gStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { gDash }, 0);
				break;
			default:
				gStroke = new BasicStroke();
				break;
			}
			repaint();
		}
	}

	/**
	 * Gets the orientation to use for the line.
	 * 
	 * @return The orientation.
	 */
	public int getOrientation() {
		return gOrientation;
	};

	/**
	 * Sets the orientation to use for the line.
	 * 
	 * @param value
	 *            The orientation.
	 */
	public void setOrientation(int value) {
		// Any value other than ORIENTATION_HORIZONTAL draws a vertical line.
		gOrientation = value;
		repaint();
	}

	/**
	 * Gets the dash length.
	 * 
	 * @return The length.
	 */
	public float getDash() {
		return gDash;
	};

	/**
	 * Sets the dash length.
	 * 
	 * @param value
	 *            The length.
	 */
	public void setDash(float value) {
		if (gDash != value) {
			gDash = value;
			// The stroke is rebuilt here because it captures gDash when created; changing gDash
			// alone would leave a dashed line with the old length.
			switch (gStyle) {
			case STYLE_DASHED:
				gStroke = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[] { gDash }, 0);
				break;
			default:
				gStroke = new BasicStroke();
				break;
			}
			repaint();
		}
	}

	@Override
	public Color getForeground() {
		return super.getForeground();
	};

	@Override
	public void setForeground(Color foreground) {
		super.setForeground(foreground);
	}

	@Override
	public Color getBackground() {
		return super.getBackground();
	};

	@Override
	public void setBackground(Color background) {
		super.setBackground(background);
	}

	// ==========================================
	// Implementation
	// ==========================================

	@Override
	public void paintComponent(Graphics g) {
		// The stroke set below stays on this Graphics, so painting relies on Swing handing each
		// paint a fresh graphics context.
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		// Draw anti alias
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHints(hints);
		g2d.setStroke(gStroke);
		if (gOrientation == ORIENTATION_HORIZONTAL) {
			// The line runs through the middle of the component; integer halving puts it on row 2
			// when the height is 5.
			g2d.draw(new Line2D.Double(0, getHeight()/2, getWidth(), getHeight()/2));
		} else {
			g2d.draw(new Line2D.Double(getWidth()/2, 0, getWidth()/2, getHeight()));
		}
	}
}
