/*
 * Paints a translucent vertical gradient over the whole component, then a white gloss that fades
 * downward over its top half, before any child components are painted. The opacity scales the
 * alpha of both layers, and the color setters trigger a repaint at once.
 */
package nl.dalletia.haarlemtools.mdjcomponents.containers;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import javax.swing.JComponent;

// Shadow Panel
public class ShadowPanel extends JComponent{
	private float			 	fOpacity				= 67f / 100;
	private Color			 	fStartColor				= new Color(255, 255, 255);
	private Color			 	fEndColor				= new Color(255, 255, 255);

	public void setOpacity(float value) {
		// The value is clamped to 0..1 so that the alpha values computed in paint stay within
		// 0..255; for example, 1.5 becomes 1.
		fOpacity = Math.min(1, Math.max(0, value));
	}
	
	public float getOpacity() {
		return fOpacity;
	}
	
	public Color getStartColor() {
		return fStartColor;
	}

	public void setStartColor(Color value) {
		fStartColor = value;
		repaint();
	}

	public Color getEndColor() {
		return fEndColor;
	}

	public void setEndColor(Color value) {
		fEndColor = value;
		repaint();
	}
	
	// Implementation
	private void fillPolygon(Graphics2D g2d, int[] xPoints, int[] yPoints) {
		GeneralPath polygon = new GeneralPath(GeneralPath.WIND_EVEN_ODD, xPoints.length);
		polygon.moveTo(xPoints[0],  yPoints[0]);

		for (int i = 1; i < xPoints.length; i++) {
			polygon.lineTo(xPoints[i],  yPoints[i]);
		}
		polygon.closePath();
		g2d.fill(polygon);
	}

	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D) g;
		
		// Reflection
		g2d.setPaint(new GradientPaint(getWidth()/2, 0, new Color(fStartColor.getRed(), fStartColor.getGreen(), fStartColor.getBlue(), Math.round(fOpacity * 150)), getWidth()/2, getHeight(), new Color(fEndColor.getRed(), fEndColor.getGreen(), fEndColor.getBlue(), Math.round(fOpacity * 255))));
		// The start alpha is opacity times 150 and the end alpha is opacity times 255, so at the
		// default 0.67 they come to 101 and 171.
		g2d.fillRect(0, 0, getWidth(), getHeight());
		
		// Gloss
		Color to = new Color(255, 255, 255, Math.round(fOpacity * 10));
		Color from = new Color(255, 255, 255, Math.round(fOpacity * 230));
		g2d.setPaint(new GradientPaint(getWidth()/2, 0, from, getWidth()/2, getHeight()/2, to));
		g2d.fillRect(0, 0, getWidth(), getHeight()/2);

		// Children are painted last, so they appear above both gradient layers.
		super.paint(g);
	}
}
