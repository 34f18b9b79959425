/*
 * Callback interface for a click on a RoundRectButton or JToggleButton, a colour update for a
 * RoundRectButton, and a JRadioButton selection.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import java.awt.Color;

import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import nl.dalletia.haarlemtools.mdjcomponents.controls.RoundRectButton;

public interface OfflineViewerUpdateListener {
    public void click(RoundRectButton button);
    public void click(JToggleButton toggle);
    public void update(RoundRectButton button, Color color);
    public void select(JRadioButton button);
}
