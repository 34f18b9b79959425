package nl.dalletia.haarlemtools.jgsmdframework.gui.controls;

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
import javax.swing.Timer;

/** Round rectangle button. Button with
 * a description, icon and special effects for floating over an
 * application.
 */
public class JGSMDRoundRectButton extends JGSMDButton {
    /** Determines the border size. */
    private int gBorderSize = 0;
    /** Determines the button's color when it's in focus. */
    private Color gFocusedBackgroundColor = Color.white;
    /** Determines the button's corner size. */
    private int gCornerSize = 5;
	// No initializers: the super constructor sets both through setIcon before they would run.
	private Icon gIcon;
	private Icon gDownIcon;
    /* For the repeat-java-invocation stuff*/
    private int gRepeat = 4;
    private Timer gRepeatTimer = null;

	public JGSMDRoundRectButton(final String parText, final Icon parIcon){
		super(parText, parIcon);
        this.setContentAreaFilled(false);
        this.setFocusPainted(false);
        // Add a mouse listener to enable the button's repeat activity
        this.addMouseListener(new MouseListener(){
            public void mouseClicked(MouseEvent me){
                // Do nothing
            }
            public void mousePressed(MouseEvent me){
                // A timer of an earlier press that is still held is stopped first, and a disabled
                // button does not repeat.
                if( gRepeatTimer != null) { gRepeatTimer.stop(); gRepeatTimer = null; }
                if (!isEnabled()) return;
                // The delay is 1000 divided by the repeat factor; with the default of 4 the action
                // repeats every 250 ms.
                gRepeatTimer = new Timer( 1000/gRepeat, // timer delay in ms
                    new ActionListener()
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // Do all action listeners
                            Action action = getAction();
                            if (action != null){
                                 action.actionPerformed(e);
                            }
                            // The timer's own event is passed on, so listeners see the timer as
                            // the source, not the button.
                            for (ActionListener ea : getActionListeners()){
                                ea.actionPerformed(e);
                            }
                       }
                    }
                );
                // Repeating starts only after the button has been held for one second, so a normal
                // click does not repeat.
                gRepeatTimer.setInitialDelay(1000);
                gRepeatTimer.start(); // Start the timer
            }
            public void mouseReleased(MouseEvent me){
                // Releasing the button stops the repeat; the timer is dropped so the next press
                // builds a fresh one with the current repeat factor.
                if( gRepeatTimer != null) { gRepeatTimer.stop(); gRepeatTimer = null; }
            }
            public void mouseEntered(MouseEvent me){
                // Do nothing
            }
            public void mouseExited(MouseEvent me){
                // Do nothing
            }
        } );
	}

    /** Constructor with only a text string and no icon.
     * @param parText : String, the text string
     */
    public JGSMDRoundRectButton(String parText){
        this(parText, null);
    }
    /** Constructor with only an icon and no text string.
     * @param parIcon : Icon, the icon
     */
    public JGSMDRoundRectButton(Icon parIcon){
        this("Untitled", parIcon);
    }
    /** Direct constructor.
     * @param parAction : Action, the action to be performed
     */
    public JGSMDRoundRectButton(Action parAction){
        this(null, null);
        setAction(parAction);
    }
    /** Direct constructor.
     */
    public JGSMDRoundRectButton(){
        this("Untitled", null);
    }

    /** Return the size of the border of the button.
     * @return int: the border of the button
     */
    public int getBorderSize(){
        return gBorderSize;
    }

    /** Sets the size of the border of the button.
     * The button is instantly repainted.
     * @param parValue : int, the border of the button
     */
    public void setBorderSize(int parValue){
        gBorderSize = (parValue < 0)? 0 : parValue;
        repaint();
    }
    /** Return the fill color when the button is focused.
     * @return Color: the color of the button when it is focused
     */
    public Color getFocusedBackgroundColor(){
        return gFocusedBackgroundColor;
    }

    /** Sets the color of the button when focused.
     * The button is instantly repainted.
     * @param parValue : Color, the new color of the button
     */
    public void setFocusedBackgroundColor(Color parValue){
        gFocusedBackgroundColor = parValue;
        repaint();
    }
    /** Return the corners' size of the round rectangle.
     * @return int: the size of the corners
     */
    public int getCornerSize(){
        return gCornerSize;
    }

    /** Sets the corners' size of the round rectangle button.
     * The button is instantly repainted.
     * @param parValue : int, the new corners' size of the round rectangle button.
     */
    public void setCornerSize(int parValue){
        gCornerSize = (parValue < 0)? 0 : parValue;
        repaint();
    }
    /** Return the repeat factor of the button.
     * @return int: the number of times the action is performed every second
     */
    public int getRepeat(){
        return gRepeat;
    }
    /** Sets the repeat factor of the button.
     * The repeat factor determines the number of times the action is
     * performed every second.
     * @param parValue : int, the new repeat factor
     */
    public void setRepeat(int parValue){
        // Only values from 1 to 9 are accepted; others are silently ignored, which also keeps the
        // timer delay division from being by zero.
        if (parValue > 0 && parValue < 10 && gRepeat != parValue){
            gRepeat = parValue;
        }
     }
     @Override
     public void setIcon(Icon parValue){
        gIcon = parValue;
        if (parValue == null){
            gDownIcon  = null;
        }
        else {
            // The pressed icon is a slightly smaller copy of the icon, at least 1x1
            int tW = Math.max(1, parValue.getIconWidth() - 6);
            int tH = Math.max(1, parValue.getIconHeight() - 6);
            BufferedImage iconImage = new BufferedImage(
                                              Math.max(1, parValue.getIconWidth()),
                                              Math.max(1, parValue.getIconHeight()),
                                              BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = iconImage.createGraphics();
            // The original icon is painted into an image of full size so it can be scaled into the
            // pressed image.
            gIcon.paintIcon(this, g2d, 0, 0);

            BufferedImage downIconImage = new BufferedImage(
                                              tW,
                                              tH,
                                              BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2dd = downIconImage.createGraphics();
            g2dd.drawImage(iconImage, 0, 0, tW, tH, null);
            gDownIcon = new ImageIcon(downIconImage);
        }
        super.setIcon(parValue);
     }
     @Override
     public void paintComponent(Graphics parG){
        Graphics2D g2d = (Graphics2D) parG;
        g2d.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC
        );
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        );
        // Paint the originally round rectangle
        int len=8;
        int tPow = gCornerSize;
        int tBrdrSize = gBorderSize;
        Color bckgrnd = getBackground();
        if (getModel().isArmed()){
            tBrdrSize += 5;
            // While armed, the corner size is scaled to the narrower inner width; example: width
            // 100, border 0 and corner 5 give round(5 / 100 * 80) = 4.
            tPow = (int) Math.round((double)tPow/(getWidth() - (gBorderSize * 2)) *(getWidth() - ((gBorderSize + 10) * 2)));
            // The icon is swapped during painting, so the pressed look follows the armed state
            // without a separate listener.
            super.setIcon(gDownIcon);
        } else {
            if (hasFocus()){
                bckgrnd = getFocusedBackgroundColor();
            }
            super.setIcon(gIcon);
        }
        // The corner is capped at half the smaller inner side, so opposite corners never overlap.
        tPow = Math.min(tPow, Math.max(0, (Math.min(getWidth(), getHeight()) - 2 * gBorderSize)/2));
        // Both gradient ends use the same color, so the fill is in fact solid.
        g2d.setPaint(new GradientPaint(
              getWidth()/2, 0, bckgrnd, getWidth()/2, getHeight(), bckgrnd
        ));
        // The eight points form an octagon with the corners cut off; the four ovals below round
        // the cuts.
        int[] xPoints = { tBrdrSize,
                          tBrdrSize + tPow,
                          getWidth() - (tBrdrSize + tPow),
                          getWidth() - tBrdrSize,
                          getWidth() - tBrdrSize,
                          getWidth() - (tBrdrSize + tPow),
                          tBrdrSize + tPow,
                          tBrdrSize
        };
        int[] yPoints = { tBrdrSize + tPow,
                          tBrdrSize,
                          tBrdrSize,
                          tBrdrSize + tPow,
                          getHeight() - (tBrdrSize + tPow),
                          getHeight() - tBrdrSize,
                          getHeight() - tBrdrSize,
                          getHeight() - (tBrdrSize + tPow)
        };
        g2d.fillPolygon(xPoints, yPoints, len);
        g2d.fillOval(tBrdrSize, tBrdrSize, tPow * 2, tPow * 2);
        g2d.fillOval(getWidth() - (tPow *2 + tBrdrSize), tBrdrSize, tPow * 2, tPow * 2);
        g2d.fillOval(getWidth() - (tPow * 2 + tBrdrSize), getHeight() - (tPow * 2 + tBrdrSize), tPow * 2, tPow * 2);
        g2d.fillOval(tBrdrSize, getHeight() - (tPow * 2 + tBrdrSize), tPow * 2, tPow * 2);
        // The inherited painting runs last so text and icon are drawn over the custom background,
        // which works because content area filling is turned off.
        super.paintComponent(g2d);
     }
     
}
