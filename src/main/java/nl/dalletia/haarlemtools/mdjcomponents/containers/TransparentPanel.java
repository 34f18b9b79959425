/*
 * Paints a see-through vertical gradient in the background color over the whole component, then
 * runs the normal paint so children draw on top of it. setOpacity clamps the opacity to the range
 * 0 to 1.
 */
package nl.dalletia.haarlemtools.mdjcomponents.containers;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

public class TransparentPanel extends JComponent {
private float fOpacity = 0.67f;

public void setOpacity ( float value ) {
	fOpacity = Math.min(1, Math.max(0, value));
	}

public float getOpacity () {
	return fOpacity;
	}

public void paint ( Graphics g ) {
	Graphics2D g2d = (Graphics2D)g;
	// Alpha goes from opacity*150 at the top to opacity*255 at the bottom; the default 0.67 gives
	// 101 at the top and 171 at the bottom.
	g2d.setPaint(new GradientPaint(this.getWidth()/2, 0, new Color(this.getBackground().getRed(), this.getBackground().getGreen(), this.getBackground().getBlue(), Math.round(fOpacity * 150)),
				 this.getWidth()/2, this.getHeight(), new Color(this.getBackground().getRed(), this.getBackground().getGreen(), this.getBackground().getBlue(), Math.round(fOpacity * 255))));
	g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
	super.paint(g);
	}
}
