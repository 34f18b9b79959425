package nl.dalletia.haarlemtools.mdjcomponents.containers;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

public class GradientPanel extends JPanel{
	public static final int		GRADIENT_HORIZONTAL		= 0;
	public static final int		GRADIENT_VERTICAL		= 1;
	public static final int		GRADIENT_DIAGONALDOWN	= 2;
	public static final int		GRADIENT_DIAGONALUP	    = 3;
	
	private Color			 	gGradientStart			= Color.white;
	private Color			 	gGradientEnd			= Color.white;
	private int					gGradientOrientation	= GRADIENT_HORIZONTAL;

	/**
	 * Creates a new instance.
	 * 
	 * @param layout
	 *            The surface LayoutManager.
	 * @param isDoubleBuffered
	 *            Whether to double buffered or not.
	 */
	public GradientPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	/**
	 * Creates a new instance with doublebuffer.
	 * 
	 * @param layout
	 *            The surface LayoutManager.
	 */
	public GradientPanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param isDoubleBuffered
	 *            Whether to double buffered or not.
	 */
	public GradientPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	/**
	 * Creates a new instance with double buffer.
	 */
	public GradientPanel() {
		super(true);
	}

	/**
	 * Gets the start of the gradient.
	 * 
	 * @return The gradient start.
	 */
	public Color getGradientStart() {
		return gGradientStart;
	};

	/**
	 * Sets the start of the gradient.
	 * 
	 * @param value
	 *            The gradient start.
	 */
	public void setGradientStart(Color value) {
		// The colour setters do not repaint, so a change only shows on the next repaint triggered
		// elsewhere.
		gGradientStart = value;
	}

	/**
	 * Gets the end of the gradient.
	 * 
	 * @return The gradient end.
	 */
	public Color getGradientEnd() {
		return gGradientEnd;
	};

	/**
	 * Sets the end of the gradient.
	 * 
	 * @param value
	 *            The gradient end.
	 */
	public void setGradientEnd(Color value) {
		gGradientEnd = value;
	}

	/**
	 * Gets the orientation of the gradient.
	 * 
	 * @return The gradient orientation.
	 */
	public int getGradientOrientation() {
		return gGradientOrientation;
	};

	/**
	 * Sets the orientation of the gradient.
	 * 
	 * @param value
	 *            The gradient orientation.
	 */
	public void setGradientOrientation(int value) {
		gGradientOrientation = value;
	}
	
	// Implementation
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		int w = getWidth();
		int h = getHeight();
		GradientPaint gp;
		// Any unknown orientation falls through to the horizontal gradient in the default branch.
		switch (gGradientOrientation) {
		case GRADIENT_VERTICAL:
			gp = new GradientPaint(0, 0, gGradientStart, 0, h, gGradientEnd);
			break;
		case GRADIENT_DIAGONALDOWN:
			gp = new GradientPaint(0, 0, gGradientStart, w, h, gGradientEnd);
			break;
		case GRADIENT_DIAGONALUP:
			// Diagonal up runs from the bottom-left corner to the top-right, crossing
			// diagonal down.
			gp = new GradientPaint(0, h, gGradientStart, w, 0, gGradientEnd);
		break;
		default:
			gp = new GradientPaint(0, 0, gGradientStart, w, 0, gGradientEnd);
		}
		g2d.setPaint(gp);
		// The gradient covers the whole panel after the superclass paint, so it hides the normal
		// background colour.
		g2d.fillRect(0, 0, w, h);
	}
}
