package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;

import nl.dalletia.haarlemtools.mdjcomponents.controls.RoundRectButton;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.DataFlavorInfo;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;

/**
 * This class contains some functions and definitions that are used over the complete applicationlayer
 */
public class OVGUIHelper {

    /**
     * Returns the index of an object in a combobox
     * @param source
     * @param item
     * @return
     */
    public static int getItemIndex(Object source, Object item) {
        JComboBox combo = (JComboBox) source;
        for (int i = 0; i < combo.getItemCount(); i++) {
            // Matches by reference, not equals(), so an equal but distinct object gives -1.
            if ((item == combo.getItemAt(i))) {
                return i;
            }
        }
        // Also returned for an empty combobox.
        return -1;
    }

    /**
     * This makes sure keyboard keys are captured on all components
     * @param comp
     * @param listener
     */
    public static void trapKeyboard(Component comp, KeyListener listener) {
        // The listener is added to the component first, then to every child, so nested panels also
        // report keys.
        comp.addKeyListener(listener);

        // Recursively loop through all controls
        if (comp instanceof Container) {
            Container cont = (Container) comp;
            for (Component sub : cont.getComponents()) {
                trapKeyboard(sub, listener);
            }
        }
    }
    
    /**
     * Undo trapKeyboard
     * @param comp
     * @param listener
     */
    public static void unTrapKeyboard(Component comp, KeyListener listener) {
        // Must be called with the same listener instance passed to trapKeyboard, or nothing is
        // removed.
        comp.removeKeyListener(listener);

        // Recursively loop through all controls
        if (comp instanceof Container) {
            Container cont = (Container) comp;
            for (Component sub : cont.getComponents()) {
                unTrapKeyboard(sub, listener);
            }
        }
    }

    /**
     * Sets the focuslistener
     * @param comp
     * @param listener
     */
    public static void trapFocus(Component comp, FocusListener listener) {
        comp.addFocusListener(listener);

        // Recursively loop through all controls
        if (comp instanceof Container) {
            Container cont = (Container) comp;
            for (Component sub : cont.getComponents()) {
                trapFocus(sub, listener);
            }
        }
    }
    
    
    /**
     * Undo trapFocus
     * @param comp
     * @param listener
     */
    public static void unTrapFocus(Component comp, FocusListener listener) {
        // Must be called with the same listener instance passed to trapFocus.
        comp.removeFocusListener(listener);

        // Recursively loop through all controls
        if (comp instanceof Container) {
            Container cont = (Container) comp;
            for (Component sub : cont.getComponents()) {
                unTrapFocus(sub, listener);
            }
        }
    }


    /**
     * Sets a background color, depending on the state of the button
     * @param button
     * @param active
     * @param background 
     */
    public static void setButtonActive(RoundRectButton button, boolean active, Color background) {
        // Active buttons get the highlight color
        if ((active && !button.isToggleButton()) || (active && button.isToggleButton() && button.isToggled())) {
            // A toggle button only gets the highlight when it is both active and toggled;
            // otherwise it falls back to the caller's color.
            button.setBackground(OVColors.clDalletia);
            button.setFocusedBackgroundColor(OVColors.clDalletia);
        } else {
            button.setBackground(background);
            button.setFocusedBackgroundColor(background);
        }
    }
    
    /**
     * Check if we support this flavor 
     * @param flavors
     * @return
     */
    public static DataFlavorInfo getSupportedDataFlavor(DataFlavor[] flavors) {
        // Use best text flavor
        DataFlavor flavor = DataFlavor.selectBestTextFlavor(flavors);

        // If not available, get the first one
        flavor = flavor == null && flavors.length > 0 ? flavors[0] : flavor;

        // Getting nothing is always bad
        if (flavor == null) {
            // Type 0 means unsupported; reached only when the flavor array is empty.
            return new DataFlavorInfo(flavor, 0);
        }

        // Define supported types (1 = uri list, 2 = java file list)
        DataFlavor flavLinux;
        try {
            // This constructor can throw if the class name cannot be resolved; flavLinux then
            // stays null and never matches.
            flavLinux = new DataFlavor("text/uri-list;class=java.io.Reader");
        } catch (ClassNotFoundException ex) {
            flavLinux = null;
        }
        DataFlavor flavWindows = DataFlavor.javaFileListFlavor;
        // The best text flavor is tried first, so a uri list wins over a file list when both are
        // offered.
        if (flavor.equals(flavLinux)) {
            return new DataFlavorInfo(flavor, 1);
        }
        if (flavor.equals(flavWindows)) {
            return new DataFlavorInfo(flavor, 2);
        }

        // Search the other flavors for a supported one
        for (DataFlavor flavor1 : flavors) {
            // The first matching entry in array order decides the type.
            if (flavor1.equals(flavLinux)) {
                return new DataFlavorInfo(flavor1, 1);
            } else if (flavor1.equals(flavWindows)) {
                return new DataFlavorInfo(flavor1, 2);
            }
        }

        // Default fall-back
        return new DataFlavorInfo(flavor, 0);
    }
    
    /**
     * Check if we support this flavor 
     * @param flavors
     * @return
     */
    public static boolean isSupportedDataFlavor(DataFlavor[] flavors) {
        // True only when a uri list (1) or java file list (2) flavor is present.
        return getSupportedDataFlavor(flavors).getFlavorType() != 0;
    }
    
    /** 
     * Load an icon from jar, be sure to check the return value
     * @param sender
     * @param name
     * @return
     */
    public static ImageIcon loadIcon(Object sender, String name) {
        // Empty name
        if(name == null)
            return null;
        
        // The path is absolute within the classpath; a name of "open" looks up
        // /offlineviewer/resources/open.png.
        URL imgURL = sender.getClass().getResource("/offlineviewer/resources/" + name + ".png");
        if(imgURL != null) {
            return new ImageIcon(imgURL, name);
        } else {
           return null;
        }
}
    
    /**
     * This refreshes a combobox, by setting all items again
     * @param box 
     */
    public static void refreshComboBox(JComboBox box) {
        // Read before the items are removed, because removeAllItems changes the selection.
        int index = box.getSelectedIndex();
        
        // Remove and get all listeners
        ItemListener[] listeners = box.getItemListeners();
        for (ItemListener listener : listeners) {
            // Listeners are detached so the remove and re-add steps do not fire item events.
            box.removeItemListener(listener);
        }
        
        // Copy all items
        Object[] items = new Object[box.getItemCount()];
        for (int i = 0; i < box.getItemCount(); i++) {
            items[i] = box.getItemAt(i);
        }
        
        // Clear all items and set them again
        box.removeAllItems();
        for (Object item : items) {
            box.addItem(item);
            // The old index is reselected as soon as enough items exist; with index -1 nothing is
            // selected.
            if(box.getItemCount() == index + 1)
                box.setSelectedIndex(index);
        }
        
        // Reattach listeners
        for (ItemListener listener : listeners) {
            box.addItemListener(listener);
        }        
    }
    
    
    /**
     * Sleeps without the IDE warning on Thread.sleep
     * @param millis
     */
    public static void sleepWithoutAnnoyingWarningFromNetbeans(int millis) {
        try {
            // An interrupt ends the sleep early, and the interrupt flag is not restored.
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Not interested
        }
    }

    /**
     * Revalidates a component, falling back to invalidate/validate or the parent
     * when revalidate is not available
     * @param comp
     */
    public static void revalidate(Component comp) {
        try {
            comp.revalidate();
        } catch (NoSuchMethodError er) {
            try {
                comp.invalidate();
                comp.validate();
            } catch (NoSuchMethodError err) {
                Container parent = comp.getParent();

                // No more parents?
                if (parent != null) {
                    // Walks up until a parent supports one of the calls or no parent is left.
                    OVGUIHelper.revalidate(parent);
                }
            }
        }
    }
}
