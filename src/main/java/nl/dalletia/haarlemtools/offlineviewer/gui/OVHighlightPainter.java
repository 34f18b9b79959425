/*
 * Highlight painter that only passes its color on to the default Swing painter.
 */
package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.Color;

import javax.swing.text.DefaultHighlighter;

/**
 * Highlights certain stuff in textboxes
 */
public class OVHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {

    public OVHighlightPainter(Color color) {
        super(color);
    }
}
