/*
 * Holds an image file name together with its BufferedImage; both are fixed in the constructor and
 * only read back through the getters.
 */
package nl.dalletia.haarlemtools.gsmj2convert.gsmj2convert;

import java.awt.image.BufferedImage;

class CatchCamImageInfo {

    private final String          imageFilename;
    private final BufferedImage   image;

    public CatchCamImageInfo(String imageFilename, BufferedImage image) {
        this.imageFilename = imageFilename;
        this.image = image;
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public BufferedImage getImage() {
        return image;
    }
    
}
