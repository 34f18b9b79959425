package nl.dalletia.haarlemtools.offlineviewer.gui;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.JFrame;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCore;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OfflineViewerUpdateListener;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerIOPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPluginListItem;

/**
 * This class is the 'controlling body' of the GUI class.
 *
 */
public class OVGUIControl extends JGSMDBaseObject {

	private final KeyListener gMainKeySink;
	private final FocusListener gMainFocusSink;
	private Component gTrappedPrintSettings = null;
	private OVCore gCore = null;
	private final OfflineViewerUpdateListener gMenuUpdateListener;
	private final OfflineViewerUpdateListener gSettingsUpdateListener;
	private boolean gUpdatingSettings = false;
	private final OVGUI gGUI;

	/**
	 * This routine will save the state of the window to settings.
	 * 
	 */
	public void saveState() {
		// Without a core there is nowhere to store the state, so nothing is saved.
		if (this.gCore != null) {
			Rectangle frameBounds = gGUI.getBounds();
			// The window counts as maximized only when both the horizontal and the vertical
			// maximized bits are set.
			this.gCore.saveWindowState(frameBounds.x, frameBounds.y, frameBounds.width, frameBounds.height, (gGUI.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH);
		}
	}

	/**
	 * This routine will synchronize the value of the GUI controls (settings) with the database of application settings.
	 * 
	 */
	public void updateSettings() {
		// Marks that the controls are being filled from settings, so change handlers that read
		// this flag can tell programmatic updates from user edits; it is cleared only at the very
		// end.
		this.gUpdatingSettings = true;
		this.gGUI.edSettingsDefaultLoadFolder.setText((this.gCore == null) ? "." : this.gCore.getSetting("defaultLoadFolder", "."));
		this.gGUI.edSettingsDefaultSaveFolder.setText((this.gCore == null) ? "." : this.gCore.getSetting("defaultSaveFolder", "."));
		this.gGUI.edSettingsKeyFolder.setText((this.gCore == null) ? "{programdata}/Keys" : this.gCore.getSetting("keyFolder", "{programdata}/Keys"));
		this.gGUI.edSettingsFingerprintsFile.setText((this.gCore == null) ? "{programdata}/fingerprints.txt" : this.gCore.getSetting("trustedfingerprints", "{programdata}/fingerprints.txt"));
		
		// Without a core every setting falls back to the same default as used with getSetting, so
		// the panel still shows consistent values.
		String[] languages = (this.gCore == null) ? new String[0] : this.gCore.getAvailableLanguages();
		String selectedLanguage = (this.gCore == null) ? "ENG" : this.gCore.getSetting("language", "ENG");
		this.gGUI.cbSettingsLanguage.removeAllItems();
		for (String language : languages) {
			this.gGUI.cbSettingsLanguage.addItem(language);
			// The language whose name matches the setting, ignoring case, becomes selected; if
			// none matches, the box keeps whatever selection adding items gave it.
			if (language.equalsIgnoreCase(selectedLanguage)) this.gGUI.cbSettingsLanguage.setSelectedIndex(this.gGUI.cbSettingsLanguage.getItemCount() - 1);
		}
		
		String vkenabled = (this.gCore == null) ? "no" : this.gCore.getSetting("virtualKeyboard", "no"); 
		boolean vksupported = (this.gCore == null) ? false : (this.gCore.getVirtualKeyboardSupport() >= 0);
		if (vksupported) {
			this.gGUI.cbSettingsVirtualKeyboard.setEnabled(true);
			// Index 0 of the virtual-keyboard box means "yes", index 1 means "no"; the selection
			// is left untouched when the keyboard is not supported.
			this.gGUI.cbSettingsVirtualKeyboard.setSelectedIndex(vkenabled.equalsIgnoreCase("yes") ? 0 : 1);
		} else {
			this.gGUI.cbSettingsVirtualKeyboard.setEnabled(false);
		}
		
		String vq = (this.gCore == null) ? "1" : this.gCore.getSetting("videoDiscardLimit", "1");
		// Discard limits "0" to "4" map directly to box indexes; any other value, including the
		// default "1", selects index 1.
		if (vq.equalsIgnoreCase("0"))
			this.gGUI.cbSettingsVideoQuality.setSelectedIndex(0);
		else if (vq.equalsIgnoreCase("2"))
			this.gGUI.cbSettingsVideoQuality.setSelectedIndex(2);
		else if (vq.equalsIgnoreCase("3"))
			this.gGUI.cbSettingsVideoQuality.setSelectedIndex(3);
		else if (vq.equalsIgnoreCase("4"))
			this.gGUI.cbSettingsVideoQuality.setSelectedIndex(4);
		else
			this.gGUI.cbSettingsVideoQuality.setSelectedIndex(1);
		
		// An absent databar position falls back to Integer.MIN_VALUE as text, which matches none
		// of "0", "1" or "-1" and so selects index 0. Note the mapping is not one to one: "0"
		// selects index 3, "1" selects 1 and "-1" selects 2.
		String dp = (this.gCore == null) ? String.valueOf(Integer.MIN_VALUE) : this.gCore.getSetting("databarPosition", String.valueOf(Integer.MIN_VALUE));
		if (dp.equalsIgnoreCase("0"))
			this.gGUI.cbSettingsDatabarPosition.setSelectedIndex(3);
		else if (dp.equalsIgnoreCase("1"))
			this.gGUI.cbSettingsDatabarPosition.setSelectedIndex(1);
		else if (dp.equalsIgnoreCase("-1"))
			this.gGUI.cbSettingsDatabarPosition.setSelectedIndex(2);
		else
			this.gGUI.cbSettingsDatabarPosition.setSelectedIndex(0);
		
		String vr = (this.gCore == null) ? "no" : this.gCore.getSetting("bufferVideoOnLoad", "no");
		this.gGUI.cbSettingsVideoBuffering.setSelectedIndex(vr.equalsIgnoreCase("yes") ? 0 : 1);
		
		String sp = (this.gCore == null) ? "no" : this.gCore.getSetting("startAtFirstImage", "no");
		// The index order here is reversed from the other yes/no boxes: "yes" selects index 1.
		this.gGUI.cbSettingsStartAt.setSelectedIndex(sp.equalsIgnoreCase("yes") ? 1 : 0);
		
		String ol = (this.gCore == null) ? "None" : this.gCore.getSetting("overlay", "None");
		if (ol.equalsIgnoreCase("Static"))
			this.gGUI.cbSettingsOverlay.setSelectedIndex(0);
		else if (ol.equalsIgnoreCase("Moving"))
			this.gGUI.cbSettingsOverlay.setSelectedIndex(1);
		else if (ol.equalsIgnoreCase("Highlight"))
			this.gGUI.cbSettingsOverlay.setSelectedIndex(2);
		else if (ol.equalsIgnoreCase("Highlight moving"))
			this.gGUI.cbSettingsOverlay.setSelectedIndex(3);
		else
			this.gGUI.cbSettingsOverlay.setSelectedIndex(4);
		
		String fl = (this.gCore == null) ? "no" : this.gCore.getSetting("flipOverlay", "no");
		this.gGUI.cbSettingsFlipOverlay.setSelectedIndex(fl.equalsIgnoreCase("yes") ? 0 : 1);
		
		String vmt = (this.gCore == null) ? "rectangle" : this.gCore.getSetting("violatorMarkerType", "rectangle");
		if (vmt.equalsIgnoreCase("cross"))
			this.gGUI.cbSettingsViolatorMarker.setSelectedIndex(1);
		else if (vmt.equalsIgnoreCase("cross+rectangle"))
			this.gGUI.cbSettingsViolatorMarker.setSelectedIndex(2);
		else if (vmt.equalsIgnoreCase("plus"))
			this.gGUI.cbSettingsViolatorMarker.setSelectedIndex(3);
		else
			this.gGUI.cbSettingsViolatorMarker.setSelectedIndex(0);
		// The string "Disabled" hides both the label and the box; the box itself still gets index
		// 0 above, because "Disabled" matches none of the marker names.
		if (vmt.equalsIgnoreCase("Disabled")) {
			if (this.gGUI.laSettingsViolatorMarker.isVisible()) this.gGUI.laSettingsViolatorMarker.setVisible(false);
			if (this.gGUI.cbSettingsViolatorMarker.isVisible()) this.gGUI.cbSettingsViolatorMarker.setVisible(false);
		} else {
			if (!this.gGUI.laSettingsViolatorMarker.isVisible()) this.gGUI.laSettingsViolatorMarker.setVisible(true);
			if (!this.gGUI.cbSettingsViolatorMarker.isVisible()) this.gGUI.cbSettingsViolatorMarker.setVisible(true);
		}
		
		String xmlViewTypeString = (this.gCore == null) ? "Raw XML" : this.gCore.getSetting("xmlViewType", "Raw XML");
		this.gGUI.cbSettingsXMLView.getSelectedIndex();
		if (xmlViewTypeString.equalsIgnoreCase("Evidence data")) this.gGUI.cbSettingsXMLView.setSelectedIndex(1); else this.gGUI.cbSettingsXMLView.setSelectedIndex(0);
		
		String triggerlineTypeString = (this.gCore == null) ? "Only triggerline" : this.gCore.getSetting("triggerlineType", "Only triggerline");
		// The triggerline box is selected by item text, so the stored value must equal one of its
		// items exactly.
		this.gGUI.cbSettingsTriggerline.setSelectedItem(triggerlineTypeString);
		
		OfflineViewerPluginListItem[] infoplugins = (this.gCore == null) ? new OfflineViewerPluginListItem[0] : this.gCore.getAvailablePlugins(1);
		OfflineViewerPluginListItem[] saveplugins = (this.gCore == null) ? new OfflineViewerPluginListItem[0] : this.gCore.getAvailablePlugins(2);
		// Plugin lists are requested by type code: 1 for info, 2 for save and 12 for print.
		OfflineViewerPluginListItem[] printplugins = (this.gCore == null) ? new OfflineViewerPluginListItem[0] : this.gCore.getAvailablePlugins(12);
		String selectedSavePlugin = (this.gCore == null) ? "" : this.gCore.getSetting("savePlugin", "");
		String selectedPrintPlugin = (this.gCore == null) ? "" : this.gCore.getSetting("printPlugin", "");
		String selectedInfoPlugin = (this.gCore == null) ? "" : this.gCore.getSetting("infoPlugin", "");
		
		this.gGUI.cbSettingsSavePlugin.removeAllItems();
		this.gGUI.cbSettingsPrintPlugin.removeAllItems();
		this.gGUI.cbSettingsInfoPlugin.removeAllItems();
		// The default plugin of each kind is placed first, so when no listed plugin name matches
		// the stored setting the default stays selected.
		if (this.gCore != null) {
			this.gGUI.cbSettingsSavePlugin.addItem(this.gCore.getDefaultSavePlugin());
			this.gGUI.cbSettingsPrintPlugin.addItem(this.gCore.getDefaultPrintPlugin());
			this.gGUI.cbSettingsInfoPlugin.addItem(this.gCore.getDefaultInfoPlugin());
		}
		for (OfflineViewerPluginListItem plugin : infoplugins) {
			this.gGUI.cbSettingsInfoPlugin.addItem(plugin);
			if (plugin.getName().equalsIgnoreCase(selectedInfoPlugin)) this.gGUI.cbSettingsInfoPlugin.setSelectedIndex(this.gGUI.cbSettingsInfoPlugin.getItemCount() - 1);
		}
		for (OfflineViewerPluginListItem plugin : saveplugins) {
			this.gGUI.cbSettingsSavePlugin.addItem(plugin);
			if (plugin.getName().equalsIgnoreCase(selectedSavePlugin)) this.gGUI.cbSettingsSavePlugin.setSelectedIndex(this.gGUI.cbSettingsSavePlugin.getItemCount() - 1);
		}
		for (OfflineViewerPluginListItem plugin : printplugins) {
			this.gGUI.cbSettingsPrintPlugin.addItem(plugin);
			if (plugin.getName().equalsIgnoreCase(selectedPrintPlugin)) this.gGUI.cbSettingsPrintPlugin.setSelectedIndex(this.gGUI.cbSettingsPrintPlugin.getItemCount() - 1);
		}
		
		OfflineViewerIOPlugin printplugin = (this.gCore == null) ? null : this.gCore.getPrintPlugin();
		Component printsettings = (printplugin == null) ? null : printplugin.getPrintSettings();
		// The previously embedded print settings component is released from the main key and focus
		// sinks before it is removed from the panel, so listeners are not left on a component that
		// is no longer shown.
		if (this.gTrappedPrintSettings != null) {
			OVGUIHelper.unTrapKeyboard(this.gTrappedPrintSettings, this.gMainKeySink);
			OVGUIHelper.unTrapFocus(this.gTrappedPrintSettings, this.gMainFocusSink);
		}
		// Walks the panel backwards because removing a component shifts the indexes of the ones
		// after it; the "no options" label is kept and only toggled visible.
		for (int i=(this.gGUI.paSettingsPrintPluginOptions.getComponentCount() - 1);i>=0;i--) {
			Component comp = this.gGUI.paSettingsPrintPluginOptions.getComponent(i);
			if (comp != this.gGUI.laSettingsPrintNoOptions) {
				this.gGUI.paSettingsPrintPluginOptions.remove(comp);
			}
		}
		if (printsettings == null) {
			this.gGUI.laSettingsPrintNoOptions.setVisible(true);
			// Even without a settings component the plugin is told its settings are hidden.
			if (printplugin != null) printplugin.hidePrintSettings();
			OVGUIHelper.revalidate(this.gGUI.paSettingsPrintPluginOptions);
			this.gGUI.paSettingsPrintPluginOptions.repaint();
		} else {
			this.gTrappedPrintSettings = printsettings;
			this.gGUI.laSettingsPrintNoOptions.setVisible(false);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1;
			gbc.weighty = 1;
			// The plugin's component fills the whole panel at grid cell 0,0, growing in both
			// directions.
			this.gGUI.paSettingsPrintPluginOptions.add(printsettings, gbc);
			if (printplugin != null) printplugin.showPrintSettings();
			OVGUIHelper.revalidate(this.gGUI.paSettingsPrintPluginOptions);
			this.gGUI.paSettingsPrintPluginOptions.repaint();
			// Keys and focus in the plugin's component are routed to the main sinks after it is
			// added, and the component is remembered so the next update can undo this.
			OVGUIHelper.trapKeyboard(printsettings, this.gMainKeySink);
			OVGUIHelper.trapFocus(printsettings, this.gMainFocusSink);
		}
		// Listeners are notified only after every control has been filled, so they see a complete
		// set of values.
		this.gSettingsUpdateListener.update(null, Color.white);
		this.gMenuUpdateListener.update(null, Color.white);
		this.gUpdatingSettings = false;
	}

}
