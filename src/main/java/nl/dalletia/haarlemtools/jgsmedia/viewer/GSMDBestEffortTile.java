/*
 * Holds one rendered tile image with its location and a grade of how closely the discard level
 * actually obtained matches the one that was asked for. The grade is fixed in the constructor and
 * read back through getters, and lower numbers mean a closer match.
 */
package nl.dalletia.haarlemtools.jgsmedia.viewer;

import java.awt.Point;
import java.awt.image.BufferedImage;

/**
 * Used by the Haarlem viewer cgetasmedia engine to present the best effort
 * achieved for a tile
 */
public class GSMDBestEffortTile {

    private final BufferedImage gImage;
    private final Point gLocation;
    private final int gEffort;
    
    public static final int TRY_PERFECT         = 0;
    public static final int TRY_BESTESTEFFORT   = 1;    
    public static final int TRY_BESTEFFORT      = 2;
    public static final int TRY_GREATEFFORT     = 3;
    public static final int TRY_GOODEFFORT      = 4;
    public static final int TRY_MEH             = 5;
    
    
    public GSMDBestEffortTile(Point location, BufferedImage image, int wantedDiscard, int actualDiscard) {
        gLocation = location;
        //Calculate effort values
        if (actualDiscard == wantedDiscard) {
            gEffort = TRY_PERFECT;
        }
        else if (actualDiscard == wantedDiscard - 1) {
            gEffort = TRY_BESTESTEFFORT;
        }
        else if (actualDiscard == wantedDiscard + 1) {
            gEffort = TRY_BESTEFFORT;
        }
        else if (actualDiscard == wantedDiscard - 2) {
            gEffort = TRY_GREATEFFORT;
        }
        else if (actualDiscard == wantedDiscard + 2) {
            gEffort = TRY_GOODEFFORT;
        }
        else {
            gEffort = TRY_MEH;
        }
        gImage = image;
    }
    
    public BufferedImage getImage() {
        return gImage;
    }

    public int getEffort() {
        return gEffort;
    }
    
    public Point getLocation() {
        return gLocation;
    }
    
}
