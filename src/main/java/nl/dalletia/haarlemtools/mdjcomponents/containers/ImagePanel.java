package nl.dalletia.haarlemtools.mdjcomponents.containers;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * General purpose panel for showing backing images.
 */
public class ImagePanel extends JPanel {
	private BufferedImage	 	gBackgroundImage 		= null;
	private int					gAnchor					= CENTER;
	
	public static final int CENTER      = 0;
	public static final int NORTH       = 1;
	public static final int NORTHEAST   = 2;
	public static final int EAST        = 3;
	public static final int SOUTHEAST   = 4;
	public static final int SOUTH       = 5;
	public static final int SOUTHWEST   = 6;
	public static final int WEST        = 7;
	public static final int NORTHWEST   = 8;

	/**
	 * Creates a new instance.
	 * 
	 * @param layout
	 *            The surface LayoutManager.
	 * @param isDoubleBuffered
	 *            Whether to double buffered or not.
	 */
	public ImagePanel(LayoutManager layout, boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

	/**
	 * Creates a new instance with doublebuffer.
	 * 
	 * @param layout
	 *            The surface LayoutManager.
	 */
	public ImagePanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Creates a new instance.
	 * 
	 * @param isDoubleBuffered
	 *            Whether to double buffered or not.
	 */
	public ImagePanel(boolean isDoubleBuffered) {
		super(isDoubleBuffered);
	}

	/**
	 * Creates a new instance with double buffer.
	 */
	public ImagePanel() {
		super(true);
	}

	/**
	 * Sets the background image used for the panel.
	 * 
	 * @param value
	 *            The image.
	 */
	public void setBackgroundImage(BufferedImage value) {
		// Setting null is allowed and simply stops drawing an image.
		gBackgroundImage = value;
		repaint();
	}
	
	/**
	 * Gets the background image used for the panel.
	 * 
	 * @return The image.
	 */
	public BufferedImage getBackgroundImage() {
		return gBackgroundImage;
	}
	
	/**
	 * Sets the anchor position of the panel.
	 * 
	 * @param value
	 *            The anchor.
	 */
	public void setAnchor(int value) {
		gAnchor = value;
		repaint();
	}
	
	/**
	 * Gets the anchor position of the panel.
	 * 
	 * @return The anchor.
	 */
	public int getAnchor() {
		return gAnchor;
	}
		
	/**
	 * Indicates the painting of the component.
	 */
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2d = (Graphics2D) g;
		// Draw anti alias
		RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHints(hints);
		
		//Draw background image
		if ( gBackgroundImage != null) {
		    int left;
		    int top;
	        // Offsets can go negative when the image is larger than the panel, which crops the
	        // image on the anchored side instead of scaling it.
	        switch (gAnchor) {
	        case NORTH:
	            // Integer halving rounds toward zero: a panel 101 wide with an image 50 wide gives
	            // left 25, putting the spare pixel on the right.
	            left = ( ( getWidth() - gBackgroundImage.getWidth() ) / 2 );
	            top = 0;
	            break;
	            
	        case NORTHEAST:
	            left = ( getWidth() - gBackgroundImage.getWidth() );
	            top = 0;
	            break;                  
	               
	        case EAST:
	            left = ( getWidth() - gBackgroundImage.getWidth() );
                top = ( ( getHeight() - gBackgroundImage.getHeight() ) / 2 );
	            break;

	        case SOUTHEAST:
	            left = ( getWidth() - gBackgroundImage.getWidth() );
                top = ( getHeight() - gBackgroundImage.getHeight() );
                break;
                
	        case SOUTH:
	            left = ( ( getWidth() - gBackgroundImage.getWidth() ) / 2 );
	            top = ( getHeight() - gBackgroundImage.getHeight() );
	            break;	            
	            
            case SOUTHWEST:
                left = 0;
                top = ( getHeight() - gBackgroundImage.getHeight() );
                break;
                
            case WEST:
                left = 0;
                top = ( ( getHeight() - gBackgroundImage.getHeight() ) / 2 );
                break;
             
	        case NORTHWEST:
	            left = 0;
	            top = 0;
	            break;
	            
	        // Unknown anchor values are treated as CENTER.
	        default:
                left = ( ( getWidth() - gBackgroundImage.getWidth() ) / 2 );
                top = ( ( getHeight() - gBackgroundImage.getHeight() ) / 2 );            
        }
	        
			// The image is drawn at its own size; no scaling to the panel is applied.
			g.drawImage(gBackgroundImage, left, top, null);
		}
	}
}
