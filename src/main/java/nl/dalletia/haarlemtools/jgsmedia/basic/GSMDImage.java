/*
 * AWT component that paints its background colour and then an optional image, with an optional
 * one-pixel border. The fit mode decides how the image is drawn. FIT_IMAGE scales it to fit inside
 * the component while keeping its aspect ratio, and centres it. The other modes draw it at natural
 * size, either centred or at the top left. FIT_FRAME also pins the component's minimum, maximum,
 * preferred and current size to the image size; setImage and setFit both recompute that size.
 */
package nl.dalletia.haarlemtools.jgsmedia.basic;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

public class GSMDImage extends Component {
    private Image gImage = null;
    /**
     * Defaults to FIT_IMAGE; setFit keeps the value within FIT_NONE to FIT_FRAME.
     */
    private int gFit = FIT_IMAGE;
    private boolean gCenter = true;
    
    private Color gBorderColor = null;
    
    /**
     * Unbounded maximum size that is restored when the component leaves FIT_FRAME.
     */
    private static final Dimension SIZE_MAX = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    private static final Dimension SIZE_MIN = new Dimension();
    
    public Image getImage() {
        return gImage;
    }
    
    public void setImage(Image value) {
        // Compares by reference, so setting the same Image object again neither resizes nor
        // repaints.
        if(gImage != value) {
            gImage = value;
            
            // Size the component to the image
            if(gFit == FIT_FRAME) {
                // getWidth returns -1 while the image size is not yet known, so the size is
                // clamped to zero.
                Dimension imageSize = gImage == null? SIZE_MIN : new Dimension(Math.max(0, gImage.getWidth(this)), Math.max(0, gImage.getHeight(this)));
                
                setMinimumSize(imageSize);
                setMaximumSize(imageSize);
                setPreferredSize(imageSize);
                setSize(imageSize);
            }
            
            // Update visual
            repaint();
        }
    }
    
    public int getFit() {
        return gFit;
    }
    
    public void setFit(int value) {
        // Clamp to the known fit modes
        int realValue = Math.max(FIT_NONE, Math.min(FIT_FRAME, value));
        
        // For example, setFit(5) becomes FIT_FRAME and setFit(-1) becomes FIT_NONE; a value that
        // maps to the current mode does nothing.
        if(realValue != gFit) {
            gFit = realValue;
            
            if(gFit == FIT_FRAME) {
                Dimension imageSize = gImage == null? SIZE_MIN : new Dimension(Math.max(0, gImage.getWidth(this)), Math.max(0, gImage.getHeight(this)));
                
                setMinimumSize(imageSize);
                setMaximumSize(imageSize);
                setPreferredSize(imageSize);
                setSize(imageSize);
            } else {
                // Leaving FIT_FRAME frees the minimum and maximum sizes but keeps the preferred
                // and current size that were pinned.
                setMinimumSize(SIZE_MIN);
                setMaximumSize(SIZE_MAX);
            }
            
            // Update visual
            repaint();
        }
    }
    
    public boolean isCenter() {
        return gCenter;
    }
    
    public void setCenter(boolean value) {
        if(gCenter != value) {
            gCenter = value;
            
            repaint();
        }
    }
    
    public Color getBorderColor() {
        return gBorderColor;
    }
    
    public void setBorderColor(Color value) {
        if(value != gBorderColor) {
            gBorderColor = value;
            
            repaint();
        }
    }
    
    @Override
    public void paint(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        
        // Paint the background
        g2d.setColor(getBackground());
        g2d.fillRect(0, 0, getWidth(), getHeight());
        
        // Paint the image
        if(gImage == null) return;
        
        int imageWidth = gImage.getWidth(this);
        int imageHeight = gImage.getHeight(this);
        // A negative size means the dimensions are not known yet, so only the background is drawn
        // until a later repaint.
        if(imageWidth < 0 || imageHeight < 0) return;
        // The border is one pixel wide, and the image is moved or shrunk by this margin to make
        // room for it.
        int borderMargin = gBorderColor == null ? 0 : 1;
        
        double scaleX, scaleY, scale;
        int drawLeft, drawTop, drawWidth, drawHeight;
        
        if(gFit == FIT_IMAGE) {
            
            scaleX = (double)getWidth() / imageWidth;
            scaleY = (double)getHeight() / imageHeight;
            // Taking the smaller ratio keeps the whole image visible. For example, a 200x100 image
            // in a 100x100 component gives a scale of 0.5 and is drawn 100x50 at left 0, top 25.
            scale = Math.min(scaleX, scaleY);
            
            drawLeft = (int)Math.floor((getWidth() - (imageWidth * scale)) / 2.0d);
            drawTop = (int)Math.floor((getHeight() - (imageHeight * scale)) / 2.0d);
            
            drawWidth = (int)Math.round(imageWidth * scale);
            drawHeight = (int)Math.round(imageHeight * scale);
            
            // Draw the border rectangle
            if(gBorderColor != null) {
                g2d.setColor(gBorderColor);
                // In this mode the border takes the outer pixel ring of the scaled area, and the
                // image is shrunk by one pixel on each side to fit inside it.
                g2d.drawRect(drawLeft, drawTop, drawWidth - 1, drawHeight - 1);
            }
            
            // Draw the image
            g2d.drawImage(gImage,
                          drawLeft + borderMargin,
                          drawTop + borderMargin,
                          drawWidth - (2 * borderMargin),
                          drawHeight - (2 * borderMargin),
                          this);
            
        } else {
            
            if(gCenter) {
                // The offsets go negative when the image is larger than the component. For
                // example, a 200-wide image in a 100-wide component starts at -50 and is cropped
                // evenly on both sides.
                drawLeft = (int)Math.floor((getWidth() - imageWidth) / 2.0d);
                drawTop = (int)Math.floor((getHeight() - imageHeight) / 2.0d);
                
                // Draw the border rectangle
                if(gBorderColor != null) {
                    g2d.setColor(gBorderColor);
                    // At natural size the outline is drawn around the image instead of taking
                    // pixels from it, and the image is drawn borderMargin pixels in.
                    g2d.drawRect(drawLeft,
                                 drawTop,
                                 imageWidth + (2 * borderMargin),
                                 imageHeight + (2 * borderMargin));
                }
                
                // Draw the image
                g2d.drawImage(gImage, drawLeft + borderMargin, drawTop + borderMargin, this);
            } else {
                
                // Draw the border rectangle
                if(gBorderColor != null) {
                    g2d.setColor(gBorderColor);
                    // Without centring, the image and its border are anchored at the top-left
                    // corner and are clipped on the right and bottom when the component is smaller
                    // than the image.
                    g2d.drawRect(0,
                                 0,
                                 imageWidth + (2 * borderMargin),
                                 imageHeight + (2 * borderMargin));
                }
                
                // Draw the image
                g2d.drawImage(gImage, borderMargin, borderMargin, this);
            }
        }
    }
    
    public static final int FIT_NONE = 0;
    public static final int FIT_IMAGE = 1;
    public static final int FIT_FRAME = 2;
}
