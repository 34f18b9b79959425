package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.TreeMap;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCore;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OfflineViewerUpdateListener;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerIOPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPluginListItem;

/**
 * Controls the offline viewer GUI: settings updates, plugin selection, history combo boxes,
 * progress display and print input panels.
 */
public class OVGUIControl extends JGSMDBaseObject {

    private int gCurrentPage = -1;

    private int gPreviousPage = -1;

    private int gDesiredPage = 32118;

    private final OVGUI gGUI;

    private OVCore gCore = null;

    private final GSMDVIViewer gImageViewer = new GSMDVIViewer();

    private final OfflineViewerUpdateListener gMenuUpdateListener;

    private final OfflineViewerUpdateListener gSettingsUpdateListener;

    private boolean gUpdatingSettings = false;

    private boolean gOldPadlock = false;

    public void updateSetting(final String setting) {
        // This flag stays true for the whole update so listeners can tell programmatic changes
        // from user edits. Every exit path has to reset it, which is why the language branch
        // clears it before its early return.
        gUpdatingSettings = true;

        if (setting.equalsIgnoreCase("defaultLoadFolder")) {
            gGUI.edSettingsDefaultLoadFolder.setText((gCore == null) ? "." : gCore.getSetting("defaultLoadFolder", "."));
        } else if (setting.equalsIgnoreCase("defaultSaveFolder")) {
            gGUI.edSettingsDefaultSaveFolder.setText((gCore == null) ? "." : gCore.getSetting("defaultSaveFolder", "."));
        } else if (setting.equalsIgnoreCase("keyFolder")) {
            gGUI.edSettingsKeyFolder.setText((gCore == null) ? "{programdata}/Keys" : gCore.getSetting("keyFolder", "{programdata}/Keys"));
        } else if (setting.equalsIgnoreCase("trustedfingerprints")) {
            gGUI.edSettingsFingerprintsFile.setText((gCore == null) ? "{programdata}/fingerprints.txt" : gCore.getSetting("trustedfingerprints", "{programdata}/fingerprints.txt"));
        } else if (setting.equalsIgnoreCase("language")) {
            final String lang = (gCore == null) ? "ENG" : gCore.getSetting("language", "ENG");
            final int count = gGUI.cbSettingsLanguage.getItemCount();
            for (int i = 0; i < count; i++) {
                if (gGUI.cbSettingsLanguage.getItemAt(i).equalsIgnoreCase(lang)) {
                    gGUI.cbSettingsLanguage.setSelectedIndex(i);

                    gSettingsUpdateListener.update(null, Color.white);
                    gMenuUpdateListener.update(null, Color.white);

                    gUpdatingSettings = false;
                    // A matched language returns here after notifying the listeners itself. When
                    // no item matches, the selection is left unchanged and control falls through
                    // to the common notification at the end.
                    return;
                }
            }
        } else if (setting.equalsIgnoreCase("savePlugin")) {
            final String plugin = (gCore == null) ? "" : gCore.getSetting("savePlugin", "");
            // An unknown or empty plugin name falls back to index 0, the first entry in the list.
            int selected = 0;
            for (int i = 0; i < gGUI.cbSettingsSavePlugin.getItemCount(); i++) {
                final OfflineViewerPluginListItem li = gGUI.cbSettingsSavePlugin.getItemAt(i);
                if (li.getName().equalsIgnoreCase(plugin)) {
                    selected = i;
                    break;
                }
            }
            gGUI.cbSettingsSavePlugin.setSelectedIndex(selected);
        } else if (setting.equalsIgnoreCase("printPlugin")) {
            final String plugin = (gCore == null) ? "" : gCore.getSetting("printPlugin", "");
            int selected = 0;
            for (int i = 0; i < gGUI.cbSettingsPrintPlugin.getItemCount(); i++) {
                final OfflineViewerPluginListItem li = gGUI.cbSettingsPrintPlugin.getItemAt(i);
                if (li.getName().equalsIgnoreCase(plugin)) {
                    selected = i;
                    break;
                }
            }
            gGUI.cbSettingsPrintPlugin.setSelectedIndex(selected);

            final OfflineViewerIOPlugin printplugin = (gCore == null) ? null : gCore.getPrintPlugin();
            final Component printsettings = (printplugin == null) ? null : printplugin.getPrintSettings();

            // Release the keyboard and focus traps of the previous print settings component.
            if (gTrappedPrintSettings != null) {
                OVGUIHelper.unTrapKeyboard(gTrappedPrintSettings, gMainKeySink);
                OVGUIHelper.unTrapFocus(gTrappedPrintSettings, gMainFocusSink);
            }

            // The loop runs backwards so that removing a child does not shift the indices still to
            // be visited. The "no options" label is kept and only toggled.
            for (int i = gGUI.paSettingsPrintPluginOptions.getComponentCount() - 1; i >= 0; i--) {
                final Component comp = gGUI.paSettingsPrintPluginOptions.getComponent(i);
                if (comp != gGUI.laSettingsPrintNoOptions) {
                    gGUI.paSettingsPrintPluginOptions.remove(comp);
                }
            }

            if (printsettings == null) {
                // Enable the "no settings" label...
                gGUI.laSettingsPrintNoOptions.setVisible(true);

                if (printplugin != null) {
                    printplugin.hidePrintSettings();
                }
                OVGUIHelper.revalidate(gGUI.paSettingsPrintPluginOptions);
                gGUI.paSettingsPrintPluginOptions.repaint();
            } else {
                // This remembers the component now trapped so the next print plugin change can
                // untrap it. When no settings component exists, the old reference is kept, so a
                // later change untraps it again.
                gTrappedPrintSettings = printsettings;
                gGUI.laSettingsPrintNoOptions.setVisible(false);
                final GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 0;
                // The value 1 is GridBagConstraints.BOTH, so the plugin's settings component fills
                // the options panel in both directions.
                gbc.fill = 1;
                gbc.weightx = 1.0D;
                gbc.weighty = 1.0D;

                gGUI.paSettingsPrintPluginOptions.add(printsettings, gbc);

                if (printplugin != null) {
                    printplugin.showPrintSettings();
                }
                OVGUIHelper.revalidate(gGUI.paSettingsPrintPluginOptions);
                gGUI.paSettingsPrintPluginOptions.repaint();

                // Trapping happens only after the component is added and shown, so keys and focus
                // from it reach the main sinks.
                OVGUIHelper.trapKeyboard(printsettings, gMainKeySink);
                OVGUIHelper.trapFocus(printsettings, gMainFocusSink);
            }
        } else if (setting.equalsIgnoreCase("infoPlugin")) {
            final String plugin = (gCore == null) ? "" : gCore.getSetting("infoPlugin", "");
            int selected = 0;
            for (int i = 0; i < gGUI.cbSettingsInfoPlugin.getItemCount(); i++) {
                final OfflineViewerPluginListItem li = gGUI.cbSettingsInfoPlugin.getItemAt(i);
                if (li.getName().equalsIgnoreCase(plugin)) {
                    selected = i;
                    break;
                }
            }
            gGUI.cbSettingsInfoPlugin.setSelectedIndex(selected);
        } else if (setting.equalsIgnoreCase("compactUI")) {
            final String compactUIStr = (gCore == null) ? "" : gCore.getSetting("compactUI", "");
            this.setCompactUI(compactUIStr.equalsIgnoreCase("yes"));
        } else if (setting.equalsIgnoreCase("useoldpadlockicon")) {
            final String oldPadlockIconStr = (gCore == null) ? "" : gCore.getSetting("useoldpadlockicon", "");
            gOldPadlock = oldPadlockIconStr.equalsIgnoreCase("yes");
            checkFingerprint();
        } else if (setting.equalsIgnoreCase("databarseparate201402")) {
            // The variable name is reused from the padlock branch, but here it holds the
            // separate-databar setting.
            final String oldPadlockIconStr = (gCore == null) ? "" : gCore.getSetting("databarseparate201402", "");
            gImageViewer.set201402SeparateDatabar(oldPadlockIconStr.equalsIgnoreCase("yes"));
        } else if (setting.equalsIgnoreCase("historyFilesFolders") ||
                   setting.equalsIgnoreCase("historyPopularRecent")) {
            // Listeners are detached while the selections are restored so that setting the index
            // does not feed the change straight back as a user action; they are reattached below.
            final ActionListener[] ffListeners = removeActionListeners(gGUI.cbHistoryFilesFolders);
            final ActionListener[] prListeners = removeActionListeners(gGUI.cbHistoryPopularRecent);

            final String filesFoldersStr = (gCore == null) ? "0" : gCore.getSetting("historyFilesFolders", "0");
            // Non-numeric text becomes 0. The value is used directly as a combo index, so it must
            // lie within the box's item range.
            final int filesFolders = JGSMDHString.toInteger(filesFoldersStr, 0);
            if (gGUI.cbHistoryFilesFolders.getSelectedIndex() != filesFolders) {
                gGUI.cbHistoryFilesFolders.setSelectedIndex(filesFolders);
            }

            final String popularRecentStr = (gCore == null) ? "0" : gCore.getSetting("historyPopularRecent", "0");
            final int popularRecent = JGSMDHString.toInteger(popularRecentStr, 0);
            if (gGUI.cbHistoryPopularRecent.getSelectedIndex() != popularRecent) {
                gGUI.cbHistoryPopularRecent.setSelectedIndex(popularRecent);
            }

            // The restored listeners are run once by hand only when the history page is the one
            // showing, which refreshes the visible lists without triggering the combo box itself.
            addActionListeners(gGUI.cbHistoryFilesFolders, ffListeners, gCurrentPage == getPage(gGUI.cbHistoryFilesFolders));
            // Both flags compare against the page of cbHistoryFilesFolders, so the popular/recent
            // listeners fire only when the current page matches that box's page.
            addActionListeners(gGUI.cbHistoryPopularRecent, prListeners, gCurrentPage == getPage(gGUI.cbHistoryFilesFolders));

        }

        gSettingsUpdateListener.update(null, Color.white);
        gMenuUpdateListener.update(null, Color.white);

        gUpdatingSettings = false;
    }

    /**
     * This returns the detached listeners in their original order so addActionListeners can
     * restore them.
     */
    private ActionListener[] removeActionListeners(final JComboBox box) {
        final ActionListener[] result = box.getActionListeners();
        for (final ActionListener l : result) {
            box.removeActionListener(l);
        }
        return result;
    }

    private void addActionListeners(final JComboBox box, final ActionListener[] listeners, final boolean performAction) {
        for (final ActionListener l : listeners) {
            box.addActionListener(l);
            if (performAction) {
                // Listeners are called with a null event, so any listener attached to these boxes
                // must not read the event argument.
                l.actionPerformed(null);
            }
        }
    }

    public final void showPreviousPage() {
        // On page 0 there is nothing to go back to. From any other page the stored previous page
        // is shown, which may be -1 before any navigation.
        if (gCurrentPage != 0) {
            showPage(gPreviousPage);
        }
    }

    public final void showDesiredPage() {
        showPage(gDesiredPage);
    }

    /**
     * Shows the progress bar with the given position and maximum.
     * @param pos
     * @param max
     */
    public final void showProgress(final int pos, final int max) {
        CardLayout cl = (CardLayout) (gGUI.paWaitDetails.getLayout());
        cl.show(gGUI.paWaitDetails, "progress");

        gGUI.pbWaitProgress.setMaximum(max);
        gGUI.pbWaitProgress.setValue(pos);
    }

    /**
     * Hides the progress bar.
     */
    public final void hideProgress() {
        CardLayout cl = (CardLayout) (gGUI.paWaitDetails.getLayout());
        cl.show(gGUI.paWaitDetails, "noprogress");
    }

    public final void showPrintPreview() {
        // Page 10 is the print preview page. The progress bar is hidden because the preview has
        // finished building.
        showPage(10);
        hideProgress();
    }

    private final KeyListener gMainKeySink;

    private final FocusListener gMainFocusSink;

    private Component gTrappedPrintSettings = null;

    private JPanel gPrintInput = null;

    public void setPrintPreviewInput(final JPanel value) {
        // The print input panel is placed on the pgPrint panel...
        if (value != gPrintInput) {
            if (gPrintInput != null) {
                OVGUIHelper.unTrapKeyboard(gPrintInput, gMainKeySink);
                OVGUIHelper.unTrapFocus(gPrintInput, gMainFocusSink);
                // The old panel is untrapped before it is removed, so it keeps no links to the
                // main key and focus sinks.
                gGUI.pgPrint.remove(gPrintInput);
            }

            gPrintInput = value;

            if (gPrintInput != null) {
                gGUI.pgPrint.add(gPrintInput);

                OVGUIHelper.trapKeyboard(gPrintInput, gMainKeySink);
                OVGUIHelper.trapFocus(gPrintInput, gMainFocusSink);
            }
        }
    }

    public void enableOverlayToggleButtons(final boolean overlaysEnabled) {
        if ((gCore == null) || (gCore.getOverlayPlugins() == null)) {
            return;
        }

        final TreeMap<String, OfflineViewerOverlayPlugin> overlayPlugins = gCore.getOverlayPlugins();

        // All overlay buttons are hidden first, then only those with a matching loaded plugin are
        // shown. Disabling overlays therefore leaves every button hidden.
        gGUI.btnMenuOverlayVM.setVisible(false);
        gGUI.btnMenuOverlayTriggerline.setVisible(false);
        gGUI.btnMenuOverlayLanes.setVisible(false);
        gGUI.btnMenuOverlayANPR.setVisible(false);

        if (!overlaysEnabled) {
            return;
        }

        String pluginName = "";
        for (final OfflineViewerOverlayPlugin plugin : overlayPlugins.values()) {
            if (plugin == null) {
                continue;
            }

            pluginName = plugin.getName();

            // Matching on the plugin name is exact and case-sensitive, and any other name has no
            // button. A null plugin entry is skipped.
            if (pluginName.equals("ViolatorMarker")) {
                gGUI.btnMenuOverlayVM.setVisible(true);
            }

            if (pluginName.equals("TriggerLines")) {
                gGUI.btnMenuOverlayTriggerline.setVisible(true);
            }

            if (pluginName.equals("Lanes")) {
                gGUI.btnMenuOverlayLanes.setVisible(true);
            }

            if (pluginName.equals("ANPR")) {
                gGUI.btnMenuOverlayANPR.setVisible(true);
            }
        }
    }
}
