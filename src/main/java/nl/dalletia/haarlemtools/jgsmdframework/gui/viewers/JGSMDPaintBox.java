package nl.dalletia.haarlemtools.jgsmdframework.gui.viewers;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import nl.dalletia.haarlemtools.jgsmdframework.gui.base.JGSMDComponent;

/**
 * The Class JGSMDPaintBox.
 */
public class JGSMDPaintBox extends JGSMDComponent
{
	/**
	 * The g canvas c x.
	 */
	private double gCanvasCX = 0.5;
	
	/**
	 * The g canvas c y.
	 */
	private double gCanvasCY = 0.5;
	
	/**
	 * The g canvas.
	 */
	private BufferedImage gCanvas = null;
	
	/**
	 * Instantiates a new jGSMD paint box.
	 */
	public JGSMDPaintBox()
	{
		super();	
	}
	
	/**
	 * Pan canvas X.
	 *
	 * @param value the value
	 * @return the int
	 */
	public int panCanvasX( int value )
	{
		// Panning in pixels is done through the fractional position, so the real move can be
		// smaller than asked once clamped at an edge.
		int oldX = getCanvasX();
		
		int newX = oldX + value;
		
		int resultX = setCanvasX(newX);
		
		// Returns the pixels actually moved, e.g. from 90 on a 101 wide canvas asking +20 gives
		// 100, so 10.
		return (resultX - oldX);
	}

	/**
	 * Pan canvas Y.
	 *
	 * @param value the value
	 * @return the int
	 */
	public int panCanvasY( int value )
	{
		int oldY = getCanvasY();
		
		int newY = oldY + value;
		
		int resultY = setCanvasY(newY);
		
		return (resultY - oldY);
	}
	
	/**
	 * Pan canvas CX.
	 *
	 * @param value the value
	 * @return the double
	 */
	public double panCanvasCX( double value )
	{
		double oldCX = gCanvasCX;
		
		gCanvasCX = Math.max( 0, Math.min( 1, oldCX + value ) );
				
		// The sign is opposite to panCanvasX: old minus new, so a positive pan that moves returns
		// a negative delta.
		return (oldCX - gCanvasCX);
	}

	/**
	 * Pan canvas CY.
	 *
	 * @param value the value
	 * @return the double
	 */
	public double panCanvasCY( double value )
	{
		double oldCY = gCanvasCY;
		
		gCanvasCY = Math.max( 0, Math.min( 1, oldCY + value ) );
				
		return (oldCY - gCanvasCY);
	}	
	
	/**
	 * Gets the canvas X.
	 *
	 * @return the canvas X
	 */
	public int getCanvasX()
	{
		// Position is a fraction 0..1 of the last pixel index, e.g. 0.5 on a 101 wide canvas gives
		// 50; an empty canvas gives 0.
		int canvasWidth = Math.max( 0, getCanvasWidth() - 1 );
		
		return (int)Math.round(gCanvasCX * canvasWidth);		
	}

	/**
	 * Gets the canvas Y.
	 *
	 * @return the canvas Y
	 */
	public int getCanvasY()
	{
		int canvasHeight = Math.max( 0, getCanvasHeight() - 1 );
		
		return (int)Math.round(gCanvasCY * canvasHeight);		
	}
	
	/**
	 * Gets the canvas width.
	 *
	 * @return the canvas width
	 */
	public int getCanvasWidth()
	{
		return ( (gCanvas == null) ? 0 : gCanvas.getWidth() );
	}

	/**
	 * Gets the canvas height.
	 *
	 * @return the canvas height
	 */
	public int getCanvasHeight()
	{
		return ( (gCanvas == null) ? 0 : gCanvas.getHeight() );
	}
	
	/**
	 * Gets the canvas CX.
	 *
	 * @return the canvas CX
	 */
	public double getCanvasCX()
	{
		return gCanvasCX;	
	}
	
	/**
	 * Gets the canvas CY.
	 *
	 * @return the canvas CY
	 */
	public double getCanvasCY()
	{
		return gCanvasCY;	
	}
	
	/**
	 * Sets the canvas X.
	 *
	 * @param value the value
	 * @return the int
	 */
	public int setCanvasX( int value )
	{
		int canvasWidth = Math.max( 0, getCanvasWidth() - 1 );
		
		int newX = Math.max( 0, Math.min(canvasWidth, value) );
		
		// With no canvas or a one pixel canvas, width here is 0, so the fraction is kept as it
		// is.
		if (canvasWidth > 0)
			setCanvasCX( (1/(double)canvasWidth) * newX );
		
		return newX;
	}

	/**
	 * Sets the canvas Y.
	 *
	 * @param value the value
	 * @return the int
	 */
	public int setCanvasY( int value )
	{
		int canvasHeight = Math.max( 0, getCanvasHeight() - 1 );
		
		int newY = Math.max( 0, Math.min(canvasHeight, value) );
		
		if (canvasHeight > 0)
			setCanvasCY( ( 1/(double)canvasHeight ) * newY );
		
		return newY;
	}
	
	/**
	 * Sets the canvas CX.
	 *
	 * @param value the value
	 * @return the double
	 */
	public double setCanvasCX( double value )
	{
		// Keeping the fraction in 0..1 keeps the pixel position inside the canvas whatever its
		// size.
		gCanvasCX = Math.max( 0, Math.min(1, value) );
		
		return gCanvasCX;
	}
	
	/**
	 * Sets the canvas CY.
	 *
	 * @param value the value
	 * @return the double
	 */
	public double setCanvasCY( double value )
	{
		gCanvasCY = Math.max( 0, Math.min(1, value) );
		
		return gCanvasCY;
	}
	
	/**
	 * Update.
	 *
	 * @param canvas the canvas
	 */
	public void update( BufferedImage canvas )
	{
		// The position is held as a fraction, so after swapping in a canvas of a different size
		// the view keeps the same relative spot.
		gCanvas = canvas;
	}
	
	/**
	 * Paint.
	 *
	 * @param g the g
	 */
	@Override
	public void paint(Graphics g)
	{
        paint(g, 0, 0, getWidth(), getHeight());
	}
	
	/**
	 * Paint.
	 *
	 * @param g the g
	 * @param left the left
	 * @param top the top
	 * @param width the width
	 * @param height the height
	 */
	public void paint(Graphics g, int left, int top, int width, int height)
	{
        g.setColor(getBackground());
        // The background is filled from the origin with the given size, not from left and top.
        g.fillRect(0, 0, width, height);		
		
        // The canvas is shifted by the requested left edge minus the scroll position, so the
        // scroll point lands at that left edge.
        int cleft = left - getCanvasX();
        int ctop = top - getCanvasY();
        
        g.drawImage( gCanvas, cleft, ctop, null );
	}	
}
