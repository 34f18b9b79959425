/*
 * Paints a filled rounded rectangle inset from the panel edges by the border size, optionally with
 * a thin outline in a second color drawn beneath it. The setters clamp negative sizes to zero and
 * call repaint only when the stored value actually changes. paintComponent builds each rounded
 * shape from an eight-point polygon plus four corner circles, all sized by a corner radius clamped
 * to fit the inset area.
 */
package nl.dalletia.haarlemtools.jgsmdframework.gui.containers;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;

public class JGSMDRoundRectPanel extends JGSMDPanel
{
	private int gBorderSize = 10;
	private Color gRoundRectColor = Color.white;
	private int gCornerSize = 10;
	private boolean gPaintLine = false;
	private Color gLineColor = Color.white;
	
	public JGSMDRoundRectPanel(LayoutManager layout, boolean isDoubleBuffered) {super(layout, isDoubleBuffered);}
	public JGSMDRoundRectPanel(LayoutManager layout) {super(layout);}
	public JGSMDRoundRectPanel(boolean isDoubleBuffered) { super(isDoubleBuffered); }
	/**
	 * Passing true routes through JGSMDPanel's boolean constructor, which also installs a
	 * GridBagLayout.
	 */
	public JGSMDRoundRectPanel() { super(true); }
	
	public int getBorderSize() { return gBorderSize; }
	public void setBorderSize(int value) 
	{ 
		// A negative border is stored as zero, so the painted shape never extends past the panel
		// edges.
		int newValue = (value < 0 ? 0 : value);
		if (newValue != gBorderSize)
		{
			gBorderSize = newValue; 
			repaint();
		}
	}
	
	public Color getRoundRectangleColor(){return gRoundRectColor;}
	public void setRoundRectangleColor(Color value)
	{
		if (value != gRoundRectColor )
		{
			gRoundRectColor = value;
			repaint();
		}
	}
	
	public void setLineColor(Color value)
	{
		if (gLineColor != value)
		{
			gLineColor = value;
			repaint();
		}
	}
	
	public Color getLineColor() { return gLineColor; }
	
	public void setPaintLine(boolean value)
	{
		if (gPaintLine != value)
		{
			gPaintLine = value;
			repaint();
		}
	}
	
	public boolean getPaintLine() {return gPaintLine;}
	
	public int getCornerSize()
	{
		return gCornerSize;
	}
	
	public void setCornerSize(int value)
	{
		int newValue = (value < 0 ? 0 : value);
		if (gCornerSize != newValue)
		{
			gCornerSize = newValue;
			repaint();	
		}
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D)g;
        RenderingHints hints = 
        new RenderingHints(
        		RenderingHints.KEY_ANTIALIASING,
        		RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHints(hints);
        
        // Each point array below lists the eight vertices of a rectangle whose four corners are
        // cut diagonally.
        final int len = 8;
        // Keeps the corner radius within half the inset width or height. For example, with a
        // 100x60 panel and border 10, (60 - 20) / 2 = 20, so a corner size of 30 becomes 20; if
        // the border exceeds half the smaller side, the result is 0 and the corners are square.
        int cornerSize = Math.min(gCornerSize, Math.max(0, ((Math.min(getWidth(), getHeight()) - (2 * gBorderSize)) / 2)));
        
        // The outline is painted first so the main fill covers its interior, leaving only a
        // one-pixel ring visible.
        if (gPaintLine)
        {
        	// Both gradient ends use the same color, so this produces a solid fill.
        	g2d.setPaint(new GradientPaint(getWidth() / 2,0,getLineColor(),getWidth() / 2,getHeight(), getLineColor()));
            // Every coordinate here is pushed one pixel outward compared with the main polygon
            // below, which forms the visible outline.
            int[] xPointsLine = {
            		gBorderSize - 1, 
            		gBorderSize + cornerSize - 1,
            		getWidth() - (gBorderSize + cornerSize) + 1,
            		getWidth() - gBorderSize + 1,
            		getWidth() - gBorderSize + 1,
            		getWidth() - (gBorderSize + cornerSize) + 1,
            		gBorderSize + cornerSize - 1,
            		gBorderSize - 1
        	};
            
            int[] yPointsLine = {
            		gBorderSize + cornerSize - 1,
            		gBorderSize - 1,
            		gBorderSize - 1,
            		gBorderSize + cornerSize - 1,
            		getHeight() - (gBorderSize + cornerSize) + 1,
            		getHeight() - gBorderSize + 1,
            		getHeight() - gBorderSize + 1,
            		getHeight() - (gBorderSize + cornerSize) + 1
            };
            
            g2d.fillPolygon(xPointsLine, yPointsLine, len);
            
            // The outline circles are two pixels larger than the fill circles and start one pixel
            // further out, so the ring continues around each corner.
            g2d.fillOval(gBorderSize - 1, gBorderSize - 1, (cornerSize * 2) + 2, (cornerSize * 2) + 2);
            g2d.fillOval(getWidth() - ((cornerSize * 2) + gBorderSize) - 1, gBorderSize - 1, (cornerSize * 2) + 2, (cornerSize * 2) + 2);
            g2d.fillOval(getWidth() - ((cornerSize * 2) + gBorderSize) - 1, getHeight() - ((cornerSize * 2) + gBorderSize) - 1, (cornerSize * 2) + 2, (cornerSize * 2) + 2);
            g2d.fillOval(gBorderSize - 1, getHeight() - ((cornerSize * 2) + gBorderSize) - 1, (cornerSize * 2) + 2, (cornerSize * 2) + 2);
        }
        
		
		g2d.setPaint(new GradientPaint(getWidth() / 2,0,getRoundRectangleColor(),getWidth() / 2,getHeight(), getRoundRectangleColor()));
        int[] xPoints = {
        		gBorderSize, 
        		gBorderSize + cornerSize,
        		getWidth() - (gBorderSize + cornerSize),
        		getWidth() - gBorderSize,
        		getWidth() - gBorderSize,
        		getWidth() - (gBorderSize + cornerSize),
        		gBorderSize + cornerSize,
        		gBorderSize
    	};
        
        int[] yPoints = {
        		gBorderSize + cornerSize,
        		gBorderSize,
        		gBorderSize,
        		gBorderSize + cornerSize,
        		getHeight() - (gBorderSize + cornerSize),
        		getHeight() - gBorderSize,
        		getHeight() - gBorderSize,
        		getHeight() - (gBorderSize + cornerSize)
        };
        
        g2d.fillPolygon(xPoints, yPoints, len);
        // Each circle has diameter 2 * cornerSize and sits flush in one inset corner, so its arc
        // fills the diagonal notch cut from the polygon.
        g2d.fillOval(gBorderSize, gBorderSize, (cornerSize * 2), (cornerSize * 2));
        g2d.fillOval(getWidth() - ((cornerSize * 2) + gBorderSize), gBorderSize, (cornerSize * 2), (cornerSize * 2));
        g2d.fillOval(getWidth() - ((cornerSize * 2) + gBorderSize), getHeight() - ((cornerSize * 2) + gBorderSize), (cornerSize * 2), (cornerSize * 2));
        g2d.fillOval(gBorderSize, getHeight() - ((cornerSize * 2) + gBorderSize), (cornerSize * 2), (cornerSize * 2));	
	}
}
