package nl.dalletia.haarlemtools.mdjcomponents.containers;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * Generic panel that looks like a rounded rectangle and also has a swing like line around the rectangle.
 */
public class RoundRectPanel extends JPanel {
	private int gBorderSize       = 10;
	private Color gRoundRectColor = Color.white;
	private int gCornerSize       = 10;
    private boolean gPaintLine    = false;
	private Color gLineColor      = Color.white;
	
	/**
	 * Creates a new instance.
	 * 
	 * @param layout
	 *            The surface LayoutManager.
	 * @param isDoubleBuffered
	 *            Whether to double buffered or not.
	 */
	public RoundRectPanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	/**
	 * Creates a new instance with doublebuffer.
	 * 
	 * @param layout
	 *            The surface LayoutManager.
	 */
	public RoundRectPanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param isDoubleBuffered
	 *            Whether to double buffered or not.
	 */
	public RoundRectPanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	/**
	 * Creates a new instance with double buffer.
	 */
	public RoundRectPanel() {
		super(true);
	}

	/**
	 * Gets the border size.
	 * 
	 * @return The size.
	 */
	public int getBorderSize() {
		return gBorderSize;
	};
	
	/**
	 * Sets the border size size.
	 * 
	 * @param value
	 *            The size.
	 */
	public void setBorderSize(int value) {
		// Negative sizes are stored as 0 so the border offsets never push the shape outside the
		// panel.
		int newValue = (value < 0) ? 0 : value;
		if (newValue != gBorderSize) {
			gBorderSize = newValue;
			repaint();
		}
	}
	
    /**
     * Determine the roundrectangle color.
     * 
     * @param value
     *            The color.
     */
    public void setRoundRectangleColor(Color value) {
        // Compares references, not colour values, so an equal but distinct Color instance still
        // triggers a repaint.
        if (value != gRoundRectColor) {
            gRoundRectColor = value;
            repaint();
        }
    }
	
	/**
	 * Gets the roundrectangle color.
	 * 
	 * @return The color.
	 */
	public Color getRoundRectangleColor() {
		return gRoundRectColor;
	}

    /**
     * Determine the line color.
     * 
     * @param value
     *            The color.
     */
    public void setLineColor(Color value) {
        if (gLineColor != value) {
            gLineColor = value;
            repaint();
        }
    }
	
	/**
	 * Gets the line color.
	 * 
	 * @return The color.
	 */
	public Color getLineColor() {
		return gLineColor;
	}
	
    /**
     * Determine if the line should be drawn.
     * 
     * @param value
     *            The boolean.
     */
    public void setPaintLine(boolean value) {
        if (gPaintLine != value) {
            gPaintLine = value;
            repaint();
        }
    }
	
	/**
	 * Gets whether to draw the line or not.
	 * 
	 * @return The boolean.
	 */
	public boolean getPaintLine() {
		return gPaintLine;
	}

	/**
	 * Gets the cornersize of the rectangle.
	 * 
	 * @return The size.
	 */
	public int getCornerSize() {
	    return gCornerSize;
	}
	
    /**
     * Sets the cornersize of the rectangle.
     * 
     * @param value
     *            The size.
     */
	public void setCornerSize(int value) {
	    int newValue = (value < 0) ? 0 : value;
	    if (gCornerSize != newValue) {
	        gCornerSize = newValue;
	        repaint();
	    }
	}

	/**
	 * Paints the component.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		// Draw anti alias
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHints(hints);

        //Calculate radius (must not exceed half of the width and height inside the border)
        int len = 8;
        // Radius is capped at half the smaller side left inside the border. Example: 100 by 60
        // with border 10 leaves 40, so a corner size of 30 is limited to 20; a negative result
        // clamps to 0.
        int cornerSize = Math.min(gCornerSize, Math.max(0, (Math.min((getWidth()), (getHeight())) - (2 * gBorderSize))/2));
    
        // The outline must be painted before the fill; reversing the order would cover the rounded
        // rectangle with the line colour.
        if (gPaintLine) {
            //--- Draw line around rectangle ---
            g2d.setPaint(new GradientPaint(getWidth()/2, 0, getLineColor(), getWidth()/2, getHeight(), getLineColor()));
            
            // The outline is the same octagon as the fill below, grown by one pixel on every side,
            // so after the fill paints over it only a one pixel ring remains.
            int[] xPointsLine = {gBorderSize - 1, 
                         gBorderSize + cornerSize - 1,
                         getWidth() - (gBorderSize + cornerSize) + 1,
                         getWidth() - gBorderSize + 1,
                         getWidth() - gBorderSize + 1,
                         getWidth() - (gBorderSize + cornerSize) + 1,
                         gBorderSize + cornerSize - 1,
                         gBorderSize - 1};
            
            int[] yPointsLine = {gBorderSize + cornerSize - 1, 
                         gBorderSize - 1, 
                         gBorderSize - 1,
                         gBorderSize + cornerSize - 1,
                         getHeight() - (gBorderSize + cornerSize) + 1,
                         getHeight() - gBorderSize + 1,
                         getHeight() - gBorderSize + 1,
                         getHeight() - (gBorderSize + cornerSize) + 1};

            //Rectangle
            g2d.fillPolygon(xPointsLine, yPointsLine, len);

            //Left-top corner
            g2d.fillOval(gBorderSize - 1, gBorderSize - 1, cornerSize * 2 + 2, cornerSize * 2 + 2);
            
            //Right-top corner
            g2d.fillOval(getWidth() - (cornerSize * 2 + gBorderSize) - 1, gBorderSize - 1, cornerSize * 2 + 2, cornerSize * 2 + 2);

            //Right-bottom corner
            g2d.fillOval(getWidth() - (cornerSize * 2 + gBorderSize) - 1, getHeight() - (cornerSize * 2 + gBorderSize) - 1, cornerSize * 2 + 2, cornerSize * 2 + 2);

            //Left-bottom corner
            g2d.fillOval(gBorderSize - 1, getHeight() - (cornerSize * 2 + gBorderSize) - 1, cornerSize * 2 + 2, cornerSize * 2 + 2);
        }
        
        //--- Draw roundrect ---
        g2d.setPaint(new GradientPaint(getWidth()/2, 0, getRoundRectangleColor(), getWidth()/2, getHeight(), getRoundRectangleColor()));
        
        // The eight points cut each corner diagonally; the four ovals below round those cut
        // corners off.
        int[] xPoints = {gBorderSize,
                         gBorderSize + cornerSize,
                         getWidth() - (gBorderSize + cornerSize),
                         getWidth() - gBorderSize,
                         getWidth() - gBorderSize,
                         getWidth() - (gBorderSize + cornerSize),
                         gBorderSize + cornerSize,
                         gBorderSize};
        
        int[] yPoints = {gBorderSize + cornerSize, 
                         gBorderSize, 
                         gBorderSize,
                         gBorderSize + cornerSize,
                         getHeight() - (gBorderSize + cornerSize),
                         getHeight() - gBorderSize,
                         getHeight() - gBorderSize,
                         getHeight() - (gBorderSize + cornerSize)};

        //Rectangle
        g2d.fillPolygon(xPoints, yPoints, len);

        //Left-top corner
        g2d.fillOval(gBorderSize, gBorderSize, cornerSize * 2, cornerSize * 2);

        //Right-top corner
        g2d.fillOval(getWidth() - (cornerSize * 2 + gBorderSize), gBorderSize, cornerSize * 2, cornerSize * 2);

        //Right-bottom corner
        g2d.fillOval(getWidth() - (cornerSize * 2 + gBorderSize), getHeight() - (cornerSize * 2 + gBorderSize), cornerSize * 2, cornerSize * 2);

        //Left-bottom corner
        g2d.fillOval(gBorderSize, getHeight() - (cornerSize * 2 + gBorderSize), cornerSize * 2, cornerSize * 2);
	}
}
