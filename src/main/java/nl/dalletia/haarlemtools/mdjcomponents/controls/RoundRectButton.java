/*
 * A JButton that paints its own rounded-rectangle background and turns off the look-and-feel fill.
 * While the button is armed, paintComponent shrinks that shape and swaps in a smaller pressed
 * icon, which setIcon builds ahead of time. A mouse listener shares state with painting through
 * mouseentered and toggled. On release it flips toggled. When a repeat rate is set, it also runs a
 * Swing Timer while the button is held, which fires the action and the listeners over and over.
 */
package nl.dalletia.haarlemtools.mdjcomponents.controls;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.Timer;

public class RoundRectButton extends JButton {
private int gBorderSize = 0;
private Color gFocusedBackgroundColor = Color.white;
private int gCornerSize = 5;
// No initializers: the super constructor sets both through setIcon before they would run.
private Icon gIcon;
private Icon gDownIcon;
/**
 * Repeats per second while held; 0 turns repeating off.
 */
private double gRepeat = 0.0;
private Timer gRepeatTimer = null;
private int timerCount = 0;
private boolean visible = true;
private boolean isToggleButton = false;
/**
 * True while the pointer is over the button; the release and paint code both read it.
 */
private boolean mouseentered;
private boolean toggled = false;
public boolean isToggleButton() {
	return this.isToggleButton;
}
public boolean isToggled() {
	return this.toggled;
}

public RoundRectButton ( String text, Icon icon ) {
	this(text, icon, false);
	}

public RoundRectButton ( String text, Icon icon, boolean toggle ) {
	super(text, icon);
	this.isToggleButton = toggle;
	if (this.isToggleButton) {
		this.setBackground(Color.WHITE);
	}
	setContentAreaFilled(false);
	setFocusPainted(false);
	addMouseListener(new MouseListener() {
			public void mouseClicked ( MouseEvent me ) {
			}
			public void mousePressed ( MouseEvent me ) {
				if (gRepeat == 0.0) {
					gRepeatTimer = null;
					return;
				}
				// Stops any earlier timer so two timers never run at once.
				if (gRepeatTimer != null) {
					gRepeatTimer.stop();
					gRepeatTimer = null;
				}
				// A disabled button does not repeat.
				if (!isEnabled()) return;
				// The period is 1000/gRepeat ms, so a rate of 4 gives 250 ms; the first firing
				// waits the 1 s initial delay.
				gRepeatTimer = new Timer((int) Math.round(1000 / gRepeat), new ActionListener() {
						public void actionPerformed ( ActionEvent ae ) {
							// The count carries over between presses; a firing that sees it above
							// 15 stops the timer and resets it to 0, yet still sends its events.
							if (timerCount++ > 15) {
								System.out.println("timer not stopped: stop timer!");
								gRepeatTimer.stop();
								timerCount = 0;
							}
							// Each firing calls the Action and then every listener directly, with
							// the timer's event.
							Action action = getAction();
							if (action != null) {
								action.actionPerformed(ae);
							}
							for (ActionListener ls : getActionListeners()) {
								ls.actionPerformed(ae);
							}
						}
					}
				);
				gRepeatTimer.setInitialDelay(1000);
				gRepeatTimer.start();
			}

			public void mouseReleased ( MouseEvent me ) {
				// The timer stops even on a disabled button, so a repeat never outlives the press.
				if (gRepeatTimer != null) {
					gRepeatTimer.stop();
					gRepeatTimer = null;
				}
				if (!isEnabled() ) return;
				if (isToggleButton) {
					// The toggle flips only if the release happens over the button.
					if (mouseentered) {
						toggled = !toggled;
					}
				}
			}

			public void mouseEntered ( MouseEvent me ) {
				mouseentered = true;
			}

			public void mouseExited ( MouseEvent me ) {
				mouseentered = false;
			}
		}
		);
	}

public RoundRectButton ( String text ) {
	this(text, null);
	}

public RoundRectButton ( Icon icon ) {
	this("Untitled", icon);
	}

public RoundRectButton ( Action action ) {
	this(null, null);
	setAction(action);
	}

public RoundRectButton ( boolean toggle ) {
	this("Untitled", null, toggle);
	}

public RoundRectButton ( ) {
	this("Untitled", null);
	}

public void setToggled (boolean toggled) {
	this.toggled = toggled;
	}
	
public int getBorderSize () {
	return gBorderSize;
	}

public void setBorderSize ( int value ) {
	gBorderSize = (value < 0 ? 0 : value);
	repaint();
	}

public Color getFocusedBackgroundColor () {
	return gFocusedBackgroundColor;
	}

public void setFocusedBackgroundColor ( Color value ) {
	gFocusedBackgroundColor = value;
	repaint();
	}

public int getCornerSize () {
	return gCornerSize;
	}

public void setCornerSize ( int value ) {
	gCornerSize = (value < 0 ? 0 : value);
	repaint();
	}

public void pressed () {}

public double getRepeat () {
	return gRepeat;
	}

public void setRepeat ( double value ) {
	// Values outside [0, 100), NaN included, are ignored.
	if (!((value >= 0) && (value < 100))) return;
	if (gRepeat != value) {
		gRepeat = value;
	}
}

/**
 * Builds the pressed icon 6 px smaller in each dimension, so a 32x32 icon becomes 26x26, and at
 * least 1x1.
 */
public void setIcon ( Icon value ) {
	gIcon = value;
	if (value == null) {
		gDownIcon = null;
	} else {
		int w = Math.max(1, value.getIconWidth() - 6);
		int h = Math.max(1, value.getIconHeight() - 6);
		// The full-size image is at least 1x1, because BufferedImage rejects zero sizes.
		BufferedImage iconImage = new BufferedImage(Math.max(1, value.getIconWidth()), Math.max(1, value.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = iconImage.createGraphics();
		gIcon.paintIcon(this, g2d, 0, 0);
		BufferedImage downIconImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2dd = downIconImage.createGraphics();
		// Draws the full icon scaled down into the smaller image.
		g2dd.drawImage(iconImage, 0, 0, w, h, null);
		gDownIcon = new ImageIcon(downIconImage);
	}
	super.setIcon(value);
	}
	
public void setVisible ( boolean aFlag ) {
	// Kept so paintComponent can skip painting on its own.
	visible = aFlag;
	super.setVisible(aFlag);
	}

public void paintComponent ( Graphics g ) {
	if (!visible) return;
	Graphics2D g2d = (Graphics2D)g;
	g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	int len = 8;
	int cornerSize = gCornerSize;
	int borderSize = gBorderSize;
	Color bckgrnd = getBackground();
	if (getModel().isArmed() ) {
		borderSize += 5;
		// The corner scales by the ratio of the inner widths; width 100, border 0, corner 5 gives
		// round(5/100*80) = 4.
		cornerSize = (int) Math.round(cornerSize / (double)(this.getWidth() - (gBorderSize * 2)) * (this.getWidth() - ((gBorderSize + 10) * 2)));
		// super.setIcon skips the override, so the pressed icon is not rebuilt from itself.
		super.setIcon(gDownIcon);
	} else {
		if (hasFocus() ) {
			bckgrnd = getFocusedBackgroundColor();
		}
		super.setIcon(gIcon);
	}
	if (mouseentered) {
	}
	if (isToggleButton) {
		// A toggle button that is hovered but not toggled paints white.
		if (mouseentered && !toggled) {
			bckgrnd = Color.WHITE;
		}
	}
	// The corner is capped at half the smaller inner side; a 40x20 button with border 2 caps it at
	// 8.
	cornerSize = Math.min(cornerSize, Math.max(0, (Math.min(this.getWidth(), this.getHeight()) - 2 * gBorderSize) / 2));
	g2d.setPaint(new GradientPaint(getWidth()/2, 0, bckgrnd, this.getWidth()/2, this.getHeight(), bckgrnd));
	// An octagon with each corner cut by cornerSize; the four ovals below round off those cuts.
	int[] xPoints = new int[]{borderSize, borderSize + cornerSize, this.getWidth() - (borderSize + cornerSize), this.getWidth() - borderSize, this.getWidth() - borderSize, this.getWidth() - (borderSize + cornerSize), borderSize + cornerSize, borderSize};
	int[] yPoints = new int[]{borderSize + cornerSize, borderSize, borderSize, borderSize + cornerSize, this.getHeight() - (borderSize + cornerSize), this.getHeight() - borderSize, this.getHeight() - borderSize, this.getHeight() - (borderSize + cornerSize)};
	g2d.fillPolygon(xPoints, yPoints, len);
	g2d.fillOval(borderSize, borderSize, cornerSize * 2, cornerSize * 2);
	g2d.fillOval(this.getWidth() - ((cornerSize * 2) + borderSize), borderSize, cornerSize * 2, cornerSize * 2);
	g2d.fillOval(this.getWidth() - ((cornerSize * 2) + borderSize), this.getHeight() - ((cornerSize * 2) + borderSize), cornerSize * 2, cornerSize * 2);
	g2d.fillOval(borderSize, this.getHeight() - ((cornerSize * 2) + borderSize), cornerSize * 2, cornerSize * 2);
	// The superclass draws the text and icon over the shape.
	super.paintComponent(g2d);
	}
}
