package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.util.TreeMap;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDBasicViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCore;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OfflineViewerUpdateListener;
import nl.dalletia.haarlemtools.offlineviewer.text.GSMDTextInfoPair;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;

public class OVGUIControl extends JGSMDBaseObject {
    // gCurrentPage: the page/panel currently shown.
    private int gCurrentPage = -1;
    private int gPreviousPage = -1;
    private int gDesiredPage = 32118;
    private int gPasswordFailed = 0;
    private boolean gXMLUpdated = false;
    private String gXML = "";
    private String gXMLContentType = "text/plain";
    private String gXMLSearchPattern = "";
    
    // gErrors: errors to show, per page.
    private final TreeMap<Integer, GSMDTextInfoPair> gErrors = new TreeMap<>(new JGSMDIntegerComparator());
    
    
    // gCore: core (may be null)
    private OVCore gCore = null;
    
    // gImageViewer: image viewer
    private final GSMDVIViewer gImageViewer = new GSMDVIViewer();
    
    // gVideoViewer: video viewer-related
    private final GSMDBasicViewer gVideoViewer = new GSMDBasicViewer();
    
    // gMenuUpdateListener: listens for image/video info updates
    // gErrorUpdateListener: listens for errors
    private final OfflineViewerUpdateListener gMenuUpdateListener;
    private final OfflineViewerUpdateListener gErrorUpdateListener;
    
    // Old padlock / new fingerprint
    private boolean gOldPadlock = false;
    
    // Play / Pause icons for video
    private ImageIcon gPlayIcon = null;
    private ImageIcon gPauseIcon = null;
    
    
    private final OVGUI gGUI;
    private boolean gFindNoMatches = true;

    public void checkFingerprint() {
        boolean trusted;
        // With no core the check counts as untrusted, and the icon gets no trusted or unknown
        // suffix.
        if (gCore == null) {
            trusted = false;
        } else {
            trusted = true;
            trusted &= gCore.isFingerprintTrusted();
        }
        // The icon name is the prefix, an underscore and a suffix; with no core the suffix is
        // empty, for example "fingerprint_".
        String checkIconName = (gOldPadlock ? "padlock" : "fingerprint") + "_" + (gCore == null ? "" : (trusted ? "trusted" : "unknown"));
        gGUI.icoFingerprintCheck.setIcon(OVGUIHelper.loadIcon(this, checkIconName));
    }
    
    public final void showError(int page, GSMDTextInfo error, GSMDTextInfo details) {
        // Integer.MAX_VALUE, 32118 and 4519 are special page values; any other value is used as
        // the page key directly, and a later error for the same page replaces the earlier one.
        if (page == Integer.MAX_VALUE) {
            // All pages
            for (int i = -1; i < 18; i++) {
                System.out.println("put sa");
                gErrors.put(i, new GSMDTextInfoPair(error, details));
            }
            
        } else if (page == 32118) {
            // Current page
            System.out.println("page current");
            
            // While page 1 is current, the error is also filed under the previous page, so it is
            // still there when that page comes back after the wait.
            if (gCurrentPage == 1) {
                System.out.println("page wait");
                gErrors.put(gPreviousPage, new GSMDTextInfoPair(error, details));
            }
            gErrors.put(gCurrentPage, new GSMDTextInfoPair(error, details));
            
        } else if (page == 4519) {
            // Desired page
            System.out.println("page desired");
            gErrors.put(gDesiredPage, new GSMDTextInfoPair(error, details));
        } else {
            gErrors.put(page, new GSMDTextInfoPair(error, details));
        }
        // Listeners are told after the map changes, so they see the new error when they run.
        gErrorUpdateListener.update(null, OVColors.clErrorLight);
    }
    
    @Override
    public final void clearErrors() {
        // Removes errors for all pages and hides the error panel.
        gErrors.clear();
        gGUI.paError.setVisible(false);
    }
    
    public final String getText(GSMDTextInfo value) {
        // Without a core the default text is used, so texts can be read before a core is set.
        return gCore == null ? value.getDefaultText() : gCore.getText(value);
    }

    public final void updateTexts() {
        gErrorUpdateListener.update(null, OVColors.clErrorLight);

        // With no core no label is changed, but the error listener above is still notified.
        if (gCore != null) {
            OVText txts = gCore.getTexts();

            gGUI.laOffenseText.setText(getText(txts.getTextDash()));

            gGUI.laDrop.setText(getText(txts.getTextDrop()));
            gGUI.laWaitDetails.setText(getText(txts.getTextWaitDetails()));
            gGUI.laWaitTitle.setText(getText(txts.getTextWaitTitle()));
            gGUI.laAboutTitle.setText(getText(txts.getTextAboutTitle()));
            gGUI.laAboutVersion.setText(getText(txts.getTextAboutDetails()));
            gGUI.laSettingsWarningTitle.setText(getText(txts.getTextSettingsWarningTitle()));
            gGUI.laSettingsWarningDetails.setText(getText(txts.getTextSettingsWarningDetails()));
            // After more than one failed password the repeat texts are shown instead of the
            // first-attempt texts.
            gGUI.laPasswordTitle.setText(getText(gPasswordFailed > 1 ? txts.getTextPasswordRepeatTitle() : txts.getTextPasswordTitle()));
            gGUI.laPasswordText.setText(getText(gPasswordFailed > 1 ? txts.getTextPasswordRepeatDetails() : txts.getTextPasswordDetails()));


            gGUI.laSettingsDefaultLoadFolder.setText(getText(txts.getTextSettingsDefaultLoadFolder()) + ":");
            gGUI.laSettingsDefaultSaveFolder.setText(getText(txts.getTextSettingsDefaultSaveFolder()) + ":");
            gGUI.laSettingsKeyFolder.setText(getText(txts.getTextSettingsKeyFolder()) + ":");
            gGUI.laSettingsFingerprintsFile.setText(getText(txts.getTextSettingsFingerprints()) + ":");
            gGUI.laSettingsLanguage.setText(getText(txts.getTextSettingsLanguage()) + ":");
            gGUI.laSettingsVirtualKeyboard.setText(getText(txts.getTextSettingsKeyboard()) + ":");
            gGUI.laSettingsVideoQuality.setText(getText(txts.getTextSettingsVideoQuality()) + ":");
            gGUI.laSettingsVideoBuffering.setText(getText(txts.getTextSettingsVideoBuffering()) + ":");
            gGUI.laSettingsDatabarPosition.setText(getText(txts.getTextSettingsDatabarPosition()) + ":");
            gGUI.laSettingsStartAt.setText(getText(txts.getTextSettingsOpenFileAt()) + ":");
            gGUI.laSettingsOverlay.setText(getText(txts.getTextSettingsOverlay()) + ":");
            gGUI.laSettingsFlipOverlay.setText(getText(txts.getTextSettingsFlipOverlay()) + ":");
            gGUI.laSettingsViolatorMarker.setText(getText(txts.getTextSettingsViolatorMarker()) + ":");
            gGUI.laSettingsSavePlugin.setText(getText(txts.getTextSettingsSavePlugin()) + ":");
            gGUI.laSettingsSaveOptions.setText(getText(txts.getTextSettingsSaveOptions()) + ":");
            gGUI.laSettingsSaveNoOptions.setText(getText(txts.getTextSettingsNoOptions()));
            gGUI.laSettingsPrintPlugin.setText(getText(txts.getTextSettingsPrintPlugin()) + ":");
            gGUI.laSettingsPrintOptions.setText(getText(txts.getTextSettingsPrintOptions()) + ":");
            gGUI.laSettingsPrintNoOptions.setText(getText(txts.getTextSettingsNoOptions()));
            gGUI.laSettingsInfoPlugin.setText(getText(txts.getTextSettingsInfoPlugin()) + ":");
            gGUI.laSettingsInfoOptions.setText(getText(txts.getTextSettingsInfoOptions()) + ":");
            gGUI.laSettingsInfoNoOptions.setText(getText(txts.getTextSettingsNoOptions()));

            gGUI.laSettingsShortcutAction.setText(getText(txts.getTextSettingsShortcutAction()) + ":");
            gGUI.laSettingsShortcutModifiers.setText(getText(txts.getTextSettingsShortcutModifiers()) + ":");
            gGUI.laSettingsShortcutKey.setText(getText(txts.getTextSettingsShortcutKey()) + ":");
            gGUI.chSettingsShortcutALT.setText(getText(txts.getTextSettingsShortcutALT()) + ":");
            gGUI.chSettingsShortcutCTRL.setText(getText(txts.getTextSettingsShortcutCTRL()) + ":");
            gGUI.chSettingsShortcutSHIFT.setText(getText(txts.getTextSettingsShortcutSHIFT()) + ":");

            gGUI.laHistory.setText(getText(txts.getTextHistory()) + ":");
            gGUI.laHistoryRecentFiles.setText(getText(txts.getTextHistoryRecentFiles()) + ":");
            gGUI.laHistoryPopularFiles.setText(getText(txts.getTextHistoryPopularFiles()) + ":");
            gGUI.laHistoryRecentFolders.setText(getText(txts.getTextHistoryRecentFolders()) + ":");
            gGUI.laHistoryPopularFolders.setText(getText(txts.getTextHistoryPopularFolders()) + ":");

            // The no-matches text is refreshed only while a search is in the field and found
            // nothing, so an empty search field keeps its info label as it is.
            if (gFindNoMatches && !gGUI.edMenuXMLFind.getText().isEmpty()) {
                gGUI.laMenuXMLFindInfo.setText(getText(txts.getTextFindNoMatches()));
            }

            updateComboBox(gGUI.cbSettingsVirtualKeyboard, txts.getTextYes(), txts.getTextNo());
            updateComboBox(gGUI.cbSettingsVideoQuality, txts.getTextVideoQualityBest(), txts.getTextVideoQualityGood(), txts.getTextVideoQualityMedium(), txts.getTextVideoQualityLow(), txts.getTextVideoQualityMinimal());
            updateComboBox(gGUI.cbSettingsVideoBuffering, txts.getTextYes(), txts.getTextNo());
            updateComboBox(gGUI.cbSettingsDatabarPosition, txts.getTextDatabarAuto(), txts.getTextDatabarBottom(), txts.getTextDatabarTop(), txts.getTextDatabarNone());
            updateComboBox(gGUI.cbSettingsStartAt, txts.getTextStartAtSelection(), txts.getTextStartAtStart());
            updateComboBox(gGUI.cbSettingsOverlay, txts.getTextOverlayStatic(), txts.getTextOverlayMoving(), txts.getTextOverlayHighlight(), txts.getTextOverlayHighlightMoving(), txts.getTextOverlayNone());
            updateComboBox(gGUI.cbSettingsFlipOverlay, txts.getTextYes(), txts.getTextNo());
            updateComboBox(gGUI.cbSettingsViolatorMarker, txts.getTextViolatorMarkerRectangle(), txts.getTextViolatorMarkerCross(), txts.getTextViolatorMarkerCrosstangle(), txts.getTextViolatorMarkerPlus());
            updateComboBox(gGUI.cbHistoryFilesFolders, txts.getTextHistoryFiles(), txts.getTextHistoryFolders(), txts.getTextHistoryFilesAndFolders(), txts.getTextHistoryFilesAndFoldersInverted());
            updateComboBox(gGUI.cbHistoryPopularRecent, txts.getTextHistoryRecent(), txts.getTextHistoryPopular(), txts.getTextHistoryPopularAndRecent());

            updateComboBox(gGUI.cbHistoryPopularFiles, txts.getTextHistoryPopularToday(), txts.getTextHistoryPopularThisWeek(), txts.getTextHistoryPopularThisMonth(), txts.getTextHistoryPopularThisYear(), txts.getTextHistoryPopularAllTime());
            updateComboBox(gGUI.cbHistoryPopularFolders, txts.getTextHistoryPopularToday(), txts.getTextHistoryPopularThisWeek(), txts.getTextHistoryPopularThisMonth(), txts.getTextHistoryPopularThisYear(), txts.getTextHistoryPopularAllTime());

            gGUI.laSelectXML.setText(getText(txts.getTextSelectXMLs()) + ":");
            gGUI.laSelectXMLSingleFile.setText(getText(txts.getTextSaveAsSingleFile()) + ":");
            updateComboBox(gGUI.cbSelectXMLSingleFile, txts.getTextYes(), txts.getTextNo());
            
            setTooltipTexts(txts);
        }
    }

    private void setTooltipTexts(OVText txts) {
        gGUI.btnMenuAbout.setToolTipText(getText(txts.getTextTooltipAbout()));
        gGUI.btnMenuBrighter.setToolTipText(getText(txts.getTextTooltipBrighten()));
        gGUI.btnMenuClose.setToolTipText(getText(txts.getTextTooltipClose()));
        gGUI.btnMenuDarker.setToolTipText(getText(txts.getTextTooltipDarken()));
        gGUI.btnMenuOpen.setToolTipText(getText(txts.getTextTooltipOpen()));
        gGUI.btnMenuSave.setToolTipText(getText(txts.getTextTooltipSave()));
        gGUI.btnMenuSettings.setToolTipText(getText(txts.getTextTooltipSettings()));
        gGUI.btnMenuSettingsLo.setToolTipText(getText(txts.getTextTooltipSettings()));
        gGUI.btnMenuTonemap.setToolTipText(getText(txts.getTextTooltipTonemap()));
        gGUI.btnMenuUndo.setToolTipText(getText(txts.getTextTooltipUndo()));
        gGUI.btnMenuDiscard.setToolTipText(getText(txts.getTextTooltipDiscard()));

        gGUI.btnMenuFileNext.setToolTipText(getText(txts.getTextTooltipFileNext()));
        gGUI.btnMenuFilePrevious.setToolTipText(getText(txts.getTextTooltipFilePrevious()));
        gGUI.btnMenuHistogram.setToolTipText(getText(txts.getTextTooltipHistogram()));
        gGUI.btnMenuHistoryClear.setToolTipText(getText(txts.getTextTooltipHistoryClear()));
        gGUI.btnMenuInfoSettings.setToolTipText(getText(txts.getTextTooltipInfoSettings()));
        gGUI.btnMenuOverlayVM.setToolTipText(getText(txts.getTextTooltipOverlayVM()));
        gGUI.btnMenuOverlayTriggerline.setToolTipText(getText(txts.getTextTooltipOverlayTriggerline()));
        gGUI.btnMenuOverlayLanes.setToolTipText(getText(txts.getTextTooltipOverlayLanes()));
        gGUI.btnMenuOverlayANPR.setToolTipText(getText(txts.getTextTooltipOverlayANPR()));
        gGUI.btnMenuOverlay.setToolTipText(getText(txts.getTextTooltipOverlay()));
        gGUI.btnMenuPrint.setToolTipText(getText(txts.getTextTooltipPrint()));
        gGUI.btnMenuZoomFit.setToolTipText(getText(txts.getTextTooltipZoomfit()));
        gGUI.btnMenuZoomIn.setToolTipText(getText(txts.getTextTooltipZoomIn()));
        gGUI.btnMenuZoomOut.setToolTipText(getText(txts.getTextTooltipZoomOut()));
    }
    
    // Returns the page on which the given combo box is shown
    private int getPage(JComboBox box) {
        // Checks go from history boxes (page 0), the XML selection box (19), the general settings
        // boxes (12), the shortcut boxes (16), to the plugin boxes (13 to 15); anything else gives
        // 32118.
        if (box != gGUI.cbHistoryFilesFolders && box != gGUI.cbHistoryPopularFiles
                && box != gGUI.cbHistoryPopularFolders && box != gGUI.cbHistoryPopularRecent) {
            if (box == gGUI.cbSelectXMLSingleFile) {
                return 19;
            }
            if (box != gGUI.cbSettingsDatabarPosition && box != gGUI.cbSettingsFlipOverlay
                    && box != gGUI.cbSettingsLanguage && box != gGUI.cbSettingsOverlay && box != gGUI.cbSettingsStartAt
                    && box != gGUI.cbSettingsVideoBuffering && box != gGUI.cbSettingsVideoQuality
                    && box != gGUI.cbSettingsViolatorMarker && box != gGUI.cbSettingsVirtualKeyboard
                    && box != gGUI.cbSettingsXMLView) {
                if (box != gGUI.cbSettingsShortcutAction && box != gGUI.cbSettingsShortcutKey) {
                    if (box == gGUI.cbSettingsInfoPlugin) {
                        return 15;
                    }
                    if (box == gGUI.cbSettingsPrintPlugin) {
                        return 14;
                    }
                    if (box == gGUI.cbSettingsSavePlugin) {
                        return 13;
                    }
                    return 32118;
                }
                return 16;
            }
            return 12;
        }
        return 0;
    }
    
    /**
     * Replaces all items with the translated texts in the order given; the order must match the
     * indexes the settings use, because only the selected index is kept.
     */
    public void updateComboBox(JComboBox box, GSMDTextInfo... texts) {
        int index = box.getSelectedIndex();

        // Item listeners are detached while items are rebuilt, so removeAllItems and addItem do
        // not fire selection events as if the user had changed the setting.
        ItemListener[] listeners = box.getItemListeners();
        for (ItemListener listener : listeners) {
            box.removeItemListener(listener);
        }

        ActionListener[] alisteners = removeActionListeners(box);

        box.removeAllItems();
        for (GSMDTextInfo text : texts) {
            box.addItem(getText(text));
            // Reselects the old index as soon as enough items exist, so the selection survives the
            // rebuild. If the old index was -1 nothing is selected, and if it is past the new item
            // count the selection is left to the combo box.
            if (box.getItemCount() == index + 1) {
                box.setSelectedIndex(index);
            }
        }

        for (ItemListener listener : listeners) {
            box.addItemListener(listener);
        }

        // The third argument is true only when the box belongs to the page now shown; boxes
        // getPage does not place map to 32118, which gCurrentPage holds only if it has been set to
        // that value.
        addActionListeners(box, alisteners, gCurrentPage == getPage(box));
    }
    
    public void updateViewer(int page, boolean fit, int discard, boolean tonemap, int brightness, boolean bufferVideo) {
        // Page 5 shows the video viewer, page 4 the image viewer
        GSMDViewer viewer = page == 5 ? gVideoViewer : page == 4 ? gImageViewer : null;
        
        // Pages other than 4 and 5 have no viewer, so nothing is updated and the menu is not
        // notified.
        if (viewer == null) {
            return;
        }
        
        // Every change from here to endUpdate is grouped in one update; the only early return is
        // before beginUpdate, so each begin has a matching end.
        viewer.beginUpdate();
        
        if (fit) {
            viewer.setFit(fit);
            if (viewer == gVideoViewer) {
                // Additional wait
                int defaultAdditionalWait = gCore == null ? 0 : JGSMDHString.toInteger(gCore.getProperty("additionalWait", "0"), 0);
                gVideoViewer.setAdditionalWait(defaultAdditionalWait);
                
                // Zoom to fit discard limit
                int defaultFitDiscard = gCore == null ? 3 : JGSMDHString.toInteger(gCore.getProperty("videoDiscardLimit", "1"), 1);
                viewer.setZoomLimit(defaultFitDiscard);
            }
            
            if (gCore != null) {
                // Reports the zoom chosen by fitting, so it is read after setFit and after the
                // video zoom limit is set.
                gCore.doAction("ZoomFit", gCurrentPage, String.valueOf(viewer.getZoom()));
            }
        } else {
            if (viewer == gVideoViewer) {
                // Reset the zoom limit set by zoom to fit
                viewer.setZoomLimit(0);
            }
            // When not fitting, discard is used as the zoom value.
            viewer.setZoom(discard);
        }
        
        // Set shift or tone mapping
        if (tonemap) {
            viewer.setTonemap(tonemap);
        } else {
            viewer.setShift(brightness);
        }
        
        // Set play/pause icon depending on whether video is playing
        if (viewer.isPlaying()) {
            // Only sets the icon when it differs, so the button is not updated again with the same
            // icon.
            if (gGUI.btnMenuVideoPlayPause.getIcon() != gPauseIcon) {
                gGUI.btnMenuVideoPlayPause.setIcon(gPauseIcon);
            }
        } else {
            if (gGUI.btnMenuVideoPlayPause.getIcon() != gPlayIcon) {
                gGUI.btnMenuVideoPlayPause.setIcon(gPlayIcon);
            }
        }
        
        // Notify the menu of the update
        gMenuUpdateListener.update(null, Color.white);
        
        // Buffering starts only for the video viewer, after its zoom and shift are set.
        if (viewer == gVideoViewer && bufferVideo) {
            viewer.bufferVideo(-1);
        }
        
        viewer.endUpdate();
    }
    
    /**
     * The preview argument is not used here.
     */
    public void updateViewer(String XML, String preview, String contentType) {
        gXML = XML;
        gXMLContentType = contentType;
        
        // Page 7 shows the XML
        if (gCurrentPage == 7) {
            gGUI.meXML.setContentType(gXMLContentType);
            gGUI.meXML.setText(XML);
            // Scrolls back to the top after new text replaces the old.
            gGUI.meXML.setCaretPosition(0);
            
            String pattern = gGUI.edMenuXMLFind.getText();
            if (pattern.isEmpty()) {
                removeHighlights(gGUI.meXML, gGUI.laMenuXMLFindInfo);
            } else {
                // The pattern is stored only when it is not empty; with an empty field the earlier
                // pattern is kept and highlights are removed.
                gXMLSearchPattern = pattern;
                highlight(gGUI.meXML, gGUI.laMenuXMLFindInfo, pattern);
            }
            
        } else {
            // Mark the XML as changed so it is shown later
            gXMLUpdated = true;
        }
        gMenuUpdateListener.update(null, Color.white);
    }
}
