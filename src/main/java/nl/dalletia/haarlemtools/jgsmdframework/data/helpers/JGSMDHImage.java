/*
 * Image helpers built on Java2D, with a box blur and resizing as the core. Every resize variant
 * ends in resize, which stretches to the exact target size. smoothResize blurs once before
 * shrinking, and gradualResize shrinks in repeated 0.75 steps to soften the loss of detail. crop
 * intersects the image bounds with a list of rectangles.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.helpers;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.HashMap;
import java.util.Map;

public class JGSMDHImage {
    
    /**
     * Builds an mx-by-my kernel of equal weights that sum to 1; a 3x3 kernel gives each weight
     * 1/9. EDGE_NO_OP copies the border pixels the kernel cannot cover without filtering them. The
     * filter writes to a new image and leaves the source unchanged.
     */
    public static BufferedImage blurImage(BufferedImage image,int mx,int my) {
      int len=mx*my;
      float[] blurKernel = new float[len];
      float xth = 1f / len;
      for (int i = 0; i < len; i++) blurKernel[i] = xth;
      Map map = new HashMap();
      map.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      map.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
      map.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      RenderingHints hints = new RenderingHints(map);
      BufferedImageOp op = new ConvolveOp(new Kernel(mx, my, blurKernel),ConvolveOp.EDGE_NO_OP, hints);
      return op.filter(image, null);
    }
    
    public static BufferedImage resize(BufferedImage image,int width,int height) {
        int type;
        BufferedImage resizedImage;
        Graphics2D g;
        // Type 0 is TYPE_CUSTOM, which cannot be used to build a new image, so TYPE_INT_ARGB is
        // used instead.
        type=(image.getType()==0) ? BufferedImage.TYPE_INT_ARGB : image.getType();
        resizedImage = new BufferedImage(width, height, type);
        g = resizedImage.createGraphics();
        // Src replaces destination pixels, alpha included, instead of blending with them.
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        // Stretches to width and height independently, so the aspect ratio is not kept.
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return resizedImage;
    } 
    
    public static BufferedImage smoothResize(BufferedImage image,int width,int height) {
        int w=image.getWidth();
        int h=image.getHeight();
        double scaleX=(double)width/(double)w;
        double scaleY=(double)height/(double)h;
        // The smaller axis ratio decides. For 200x100 to 100x100 the ratios are 0.5 and 1.0, so
        // the scale is 0.5 and the image is blurred first.
        double scale=Math.min(scaleX, scaleY);
        if (w==width && h==height) return resize(image,width,height);
        if (scale>1.0) return resize(image,width,height);
        return resize(blurImage(image,3,3),width,height);
    } 
    
    public static BufferedImage gradualResize(BufferedImage image,int width,int height) {
        int w=image.getWidth();
        int h=image.getHeight();
        double scaleX=(double)width/(double)w;
        double scaleY=(double)height/(double)h;
        double scale=Math.min(scaleX, scaleY);
        if (w==width && h==height) return resize(image,width,height);
        if (scale>1.0) return resize(image,width,height); // Up Scale so resize in 1 step
        // The intermediate sizes are always measured from the original size. For 1000x1000 to
        // 400x400 (scale 0.4), the steps give 750, 563 and 422, and the loop stops at 0.316. The
        // final resize then brings the image to 400.
        double step=0.75d;
        double appliedScale=step;
        BufferedImage tmp=image;
        while (appliedScale>scale){
            tmp=resize(tmp,
                (int)Math.round((double)w*appliedScale),
                (int)Math.round((double)h*appliedScale)
            );
            appliedScale=appliedScale*step;
        }
        // Catches the final mismatch, and also covers the case where the loop never ran, such as a
        // scale between 0.75 and 1.
        if (tmp.getWidth()!=width || tmp.getHeight()!=height)
            tmp=resize(tmp,width,height);
        return tmp;
    } 
    
    public static BufferedImage crop(BufferedImage image,Rectangle[] crops){
        // Starts from the full image bounds and intersects them with each rectangle. An empty
        // crops array therefore returns the image itself.
        Rectangle result=new Rectangle(0,0,image.getWidth(),image.getHeight());
        for (Rectangle crop:crops) result=result.intersection(crop);
        if (result.isEmpty()) return null;
        if (result.x==0 && result.y==0 && 
            result.width==image.getWidth() && 
            result.height==image.getHeight())
            return image;
        // getSubimage shares the pixel data of the source, so drawing on the result changes the
        // original.
        return image.getSubimage(result.x, result.y, result.width, result.height);
    }
    
}
