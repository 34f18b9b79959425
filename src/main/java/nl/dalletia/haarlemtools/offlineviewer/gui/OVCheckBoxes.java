/*
 * Builds one JCheckBox per option label, styled with 12-point plain Tahoma, gray text and a white
 * background, and hands the array out. Call setOptions before getCheckBoxes, or the getter returns
 * an empty array.
 */
package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;

/**
 * The checkboxes
 */
public class OVCheckBoxes {

    private ButtonGroup gGroup = null;
    /**
     * Starts empty, so a caller that loops over the boxes before setOptions runs sees no boxes
     * rather than null.
     */
    private JCheckBox[] gCheckboxes = new JCheckBox[0];

    public void setOptions(String[] options) {
        gGroup = new ButtonGroup();
        gCheckboxes = new JCheckBox[options.length];
        for (int i = 0; i < options.length; i++) {
            gCheckboxes[i] = new JCheckBox(options[i]);
            Font font = new Font("Tahoma", Font.PLAIN, 12);
            gCheckboxes[i].setFont(font);
            gCheckboxes[i].setForeground(OVColors.clGrayText);
            gCheckboxes[i].setBackground(Color.white);
        }
    }

    public JCheckBox[] getCheckBoxes() {
        return gCheckboxes;
    }
}
