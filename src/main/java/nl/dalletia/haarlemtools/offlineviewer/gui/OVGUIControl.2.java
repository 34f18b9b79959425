package nl.dalletia.haarlemtools.offlineviewer.gui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmdframework.data.threads.JGSMDRunnable;
import nl.dalletia.haarlemtools.jgsmedia.basic.GSMDImage;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDBasicViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDHistogramViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnails;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.mdjcomponents.controls.RoundRectButton;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCore;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.DataFlavorInfo;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OVHistoryViewerKeyListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OVHistoryViewerListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OfflineViewerUpdateListener;
import nl.dalletia.haarlemtools.offlineviewer.text.GSMDTextInfoPair;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;

/**
 * Wires the viewer window's controls to the core. It builds the embedded viewers, the history
 * lists, the drag-and-drop targets, the key and focus sinks and the per-panel button update
 * listeners. Pages are identified by plain integers (gCurrentPage); the same numbers are used in
 * the visibility tables below.
 */
public class OVGUIControl extends JGSMDBaseObject {
    /**
     * Maps a page number to the menu button that opens that page. It is kept sorted by the integer
     * comparator.
     */
    private final TreeMap<Integer, RoundRectButton> gDownButtons = new TreeMap<Integer, RoundRectButton>(new JGSMDIntegerComparator());
    private RoundRectButton gMenuDownButton = null;
    private RoundRectButton gActiveButton = null;
    /**
     * Starts at -1, meaning no page has been shown yet. The thumbnail listener treats -1 as a page
     * with disabled buttons.
     */
    private int gCurrentPage = -1;
    private int gPrintOrientation = 0;
    private final KeyListener gMainKeySink;
    private final FocusListener gMainFocusSink;
    private final TreeMap<Integer, GSMDTextInfoPair> gErrors = new TreeMap<Integer, GSMDTextInfoPair>(new JGSMDIntegerComparator());
    private OVCore gCore = null;
    private final GSMDVIViewer gImageViewer = new GSMDVIViewer();
    private final GSMDVIViewer gPlateViewer = new GSMDVIViewer();
    private final GSMDBasicViewer gVideoViewer = new GSMDBasicViewer();
    private final GSMDHistogramViewer gHistogramViewer = new GSMDHistogramViewer();
    private final OVSourceViewer gSourceViewer = new OVSourceViewer();
    private final GSMDThumbnails gThumbnails = new GSMDThumbnails();
    private final GSMDImage gPrintPreview = new GSMDImage();
    private final DropTargetListener gDropTargetListener;
    private final OfflineViewerUpdateListener gMenuUpdateListener;
    private final OfflineViewerUpdateListener gThumbsUpdateListener;
    private final OfflineViewerUpdateListener gPasswordUpdateListener;
    private final OfflineViewerUpdateListener gSettingsUpdateListener;
    private final OfflineViewerUpdateListener gSettingsWarningUpdateListener;
    private final OfflineViewerUpdateListener gErrorUpdateListener;
    private boolean gVideoPlaying = false;
    private boolean gVideoRendering = false;
    private boolean gCompactUI = false;
    private ImageIcon gPlayIcon = null;
    private ImageIcon gPauseIcon = null;
    private final OVGUI gGUI;
    private final OVHistoryViewer gRecentFilesViewer = new OVHistoryRecentFilesViewer();
    private final OVHistoryViewer gPopularFilesViewer = new OVHistoryPopularFilesViewer();
    private final OVHistoryViewer gRecentFoldersViewer = new OVHistoryRecentFoldersViewer();
    private final OVHistoryViewer gPopularFoldersViewer = new OVHistoryPopularFoldersViewer();

    /**
     * Every field is set up here, and the listeners capture them, so showPage(1) must stay the
     * final step: page updates need the listeners that are assigned further down.
     */
    public OVGUIControl(OVGUI gui) {
        super();
        gGUI = gui;

        // The keys are page numbers; they match the settings group {12, 14, 13, 15, 16, 17} used
        // in the menu update.
        gDownButtons.put(12, gGUI.btnMenuSettings);
        gDownButtons.put(14, gGUI.btnMenuPrintSettings);
        gDownButtons.put(13, gGUI.btnMenuSaveSettings);
        gDownButtons.put(15, gGUI.btnMenuInfoSettings);
        gDownButtons.put(16, gGUI.btnMenuShortcuts);
        gDownButtons.put(17, gGUI.btnMenuAbout);

        gGUI.meXML.setHighlighter(new OVHighlighter());
        gGUI.paError.setVisible(false);
        gGUI.btnThumbsUp.setVisible(false);
        gGUI.btnThumbsDown.setVisible(false);
        gGUI.setMinimumSize(new Dimension(900, 810));
        gGUI.setPreferredSize(new Dimension(900, 810));
        gGUI.setSize(new Dimension(900, 810));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gGUI.paImageViewer.add(gImageViewer, gbc);
        // Layer 0 keeps the main image below the plate viewer, which shares the same grid cell.
        gGUI.paImageViewer.setLayer(gImageViewer, 0);

        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.NONE;
        // The plate viewer keeps the fill NONE and NORTHEAST anchor set just above, so it sits as
        // a fixed 100x100 inset in the top-right corner instead of stretching.
        gPlateViewer.setMinimumSize(new Dimension(100, 100));
        gPlateViewer.setPreferredSize(new Dimension(100, 100));
        // Index 1 selects the second image of the set for the plate inset.
        gPlateViewer.setIndex(1);
        gPlateViewer.showImages();
        gPlateViewer.setFit(true);
        gGUI.paImageViewer.add(gPlateViewer, gbc);
        // The plate viewer is layered on top of the image viewer
        gGUI.paImageViewer.setLayer(gPlateViewer, 1);
        gGUI.laFingerprint.setText("");
        gGUI.laFilename.setText("");

        // When no core is attached, the built-in defaults are used: 0 for the wait and 3 for the
        // discard limit. The property fallback for the discard limit is 1 instead.
        int defaultAdditionalWait = gCore == null ? 0 : JGSMDHString.toInteger(gCore.getProperty("additionalWait", "0"), 0);
        int defaultFitDiscard = gCore == null ? 3 : JGSMDHString.toInteger(gCore.getProperty("videoDiscardLimit", "1"), 1);

        gVideoViewer.setZoomLimit(defaultFitDiscard);

        gGUI.pgVideoViewer.add(gVideoViewer);
        gGUI.paHistogram.add(gHistogramViewer);

        gSourceViewer.setFont(gGUI.paSource.getFont());
        gGUI.paSource.add(gSourceViewer);
        // Speed up scrolling
        gGUI.spSource.getVerticalScrollBar().setUnitIncrement(16);

        gThumbnails.setShowVideo(true);
        gThumbnails.setShowXML(true);
        gThumbnails.setForeground(OVColors.clGrayText);
        gThumbnails.setButtonColor(OVColors.clDalletia);
        gThumbnails.setLightButtonColor(OVColors.clDalletiaDark);
        gThumbnails.setDarkButtonColor(OVColors.clDalletiaDark);
        // The constraints object was changed for the plate viewer, so every field is reset before
        // adding the thumbnails in row 1.
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gGUI.paThumbs.add(gThumbnails, gbc);
        gThumbnails.setVisible(false);

        gPrintPreview.setFit(1);
        gPrintPreview.setCenter(true);
        gPrintPreview.setBackground(Color.white);
        gPrintPreview.setBorderColor(OVColors.clGrayDark);

        gGUI.paSPPPreview.add(gPrintPreview);

        // A null icon is passed on to the history viewers when the resource cannot be read.
        BufferedImage dimage;
        try {
            dimage = ImageIO.read(getClass().getResource("/offlineviewer/resources/edit-clear64.png"));
        } catch (IOException e) {
            dimage = null;
        }

        // One listener serves both history combo boxes. It derives which of the four history
        // panels are shown.
        ActionListener historyListener = new ActionListener() {

            /**
             * Sets the minimum, maximum, preferred and current size of the container to the given width and height.
             */
            private void setSizes(Container panel, int width, int height) {
                Dimension size = new Dimension(width, height);
                panel.setMinimumSize(size);
                panel.setMaximumSize(size);
                panel.setPreferredSize(size);
                panel.setSize(size);
            }

            @Override
            public void actionPerformed(ActionEvent ae) {
                int filesFolderIndex = gGUI.cbHistoryFilesFolders.getSelectedIndex();
                int popularRecentIndex = gGUI.cbHistoryPopularRecent.getSelectedIndex();
                // Index 0 shows files only, 1 shows folders only, and 2 or more shows both. The
                // popular/recent combo follows the same pattern.
                boolean filesVisible = filesFolderIndex == 0 || filesFolderIndex >= 2;
                boolean foldersVisible = filesFolderIndex == 1 || filesFolderIndex >= 2;
                boolean recentVisible = popularRecentIndex == 0 || popularRecentIndex >= 2;
                boolean popularVisible = popularRecentIndex == 1 || popularRecentIndex >= 2;
                // Index 3 swaps the recent/popular choice for folders only. For example,
                // files/folders = 3 with popular/recent = 0 shows recent files and popular
                // folders.
                boolean foldersInverted = filesFolderIndex == 3;
                boolean recentFoldersVisible = (recentVisible && !foldersInverted) || (popularVisible && foldersInverted);
                boolean popularFoldersVisible = (popularVisible && !foldersInverted) || (recentVisible && foldersInverted);

                gGUI.paHistoryRecentFiles.setVisible(filesVisible && recentVisible);
                gGUI.paHistoryPopularFiles.setVisible(filesVisible && popularVisible);
                gGUI.paHistoryRecentFolders.setVisible(foldersVisible && recentFoldersVisible);
                gGUI.paHistoryPopularFolders.setVisible(foldersVisible && popularFoldersVisible);

                // Each panel is fixed to a quarter of the page height, so up to four panels stack
                // without overflowing.
                Dimension size = gGUI.pgHistory.getSize();
                setSizes(gGUI.paHistoryRecentFiles, size.width, size.height / 4);
                setSizes(gGUI.paHistoryPopularFiles, size.width, size.height / 4);
                setSizes(gGUI.paHistoryRecentFolders, size.width, size.height / 4);
                setSizes(gGUI.paHistoryPopularFolders, size.width, size.height / 4);

                gGUI.pgHistory.revalidate();
                // A null event means the call comes from the initial setup just below. In that
                // case the selection is not written back or saved.
                if (gCore != null && ae != null) {
                    gCore.doAction("SetHistoryFilesFolders", gCurrentPage, String.valueOf(filesFolderIndex));
                    gCore.doAction("SetHistoryPopularRecent", gCurrentPage, String.valueOf(popularRecentIndex));
                    // The save is sent with page 12, the settings page key, whatever page is
                    // current.
                    gCore.doAction("Save", 12, null);
                }
            }
        };

        gGUI.cbHistoryFilesFolders.addActionListener(historyListener);
        gGUI.cbHistoryPopularRecent.addActionListener(historyListener);

        // Manually invoke the listener in order to do the setup
        historyListener.actionPerformed(null);

        gRecentFilesViewer.setDeletingIcon(dimage);
        gRecentFilesViewer.setName("hsRecentFiles");
        gGUI.paHistoryRecentFilesList.add(gRecentFilesViewer);
        gRecentFilesViewer.setFont(gGUI.laHistoryRecentFiles.getFont());
        gRecentFilesViewer.setFocusable(true);

        OVHistoryViewerKeyListener recentFilesListener = new OVHistoryViewerKeyListener(gGUI.spHistoryRecentFiles, gRecentFilesViewer);
        gRecentFilesViewer.addKeyListener(recentFilesListener);
        gGUI.spHistoryRecentFiles.addKeyListener(recentFilesListener);
        gGUI.spHistoryRecentFiles.getVerticalScrollBar().setUnitIncrement(16);
        // Refreshes the hover position only once scrolling settles, so a drag on the scrollbar
        // does not refresh on every tick.
        gGUI.spHistoryRecentFiles.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            @Override
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                if (!ae.getValueIsAdjusting()) {
                    gRecentFilesViewer.updateMousePosition();
                }
            }
        });

        gRecentFilesViewer.addViewerListener(new OVHistoryViewerListener() {

            @Override
            public void fileSelected(File file) {
                // Entries whose file no longer exists on disk are ignored. The wait page is shown
                // before the open is requested.
                if (file != null && file.exists()) {
                    showPage(1);
                    gCore.doAction("Open", gCurrentPage, JGSMDHFile.getFullPath(file));
                }
            }
        });

        gGUI.cbHistoryPopularFiles.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                ((OVHistoryPopularFilesViewer)gPopularFilesViewer).setType(gGUI.cbHistoryPopularFiles.getSelectedIndex());
            }
        });
        gPopularFilesViewer.setDeletingIcon(dimage);
        gPopularFilesViewer.setName("hsPopularFiles");
        gGUI.paHistoryPopularFilesList.add(gPopularFilesViewer);
        gPopularFilesViewer.setFont(gGUI.laHistoryPopularFiles.getFont());
        gPopularFilesViewer.setFocusable(true);

        OVHistoryViewerKeyListener popularFilesListener = new OVHistoryViewerKeyListener(gGUI.spHistoryPopularFiles, gPopularFilesViewer);
        gPopularFilesViewer.addKeyListener(popularFilesListener);
        gGUI.spHistoryPopularFiles.addKeyListener(popularFilesListener);
        gGUI.spHistoryPopularFiles.getVerticalScrollBar().setUnitIncrement(16);
        gGUI.spHistoryPopularFiles.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            @Override
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                if (!ae.getValueIsAdjusting()) {
                    gPopularFilesViewer.updateMousePosition();
                }
            }
        });

        gPopularFilesViewer.addViewerListener(new OVHistoryViewerListener() {

            @Override
            public void fileSelected(File file) {
                if (file != null && file.exists()) {
                    showPage(1);
                    gCore.doAction("Open", gCurrentPage, JGSMDHFile.getFullPath(file));
                }
            }
        });

        gRecentFoldersViewer.setDeletingIcon(dimage);
        gRecentFoldersViewer.setName("hsRecentFolders");
        gGUI.paHistoryRecentFoldersList.add(gRecentFoldersViewer);
        gRecentFoldersViewer.setFont(gGUI.laHistoryRecentFolders.getFont());
        gRecentFoldersViewer.setFocusable(true);
        OVHistoryViewerKeyListener recentFoldersListener = new OVHistoryViewerKeyListener(gGUI.spHistoryRecentFolders, gRecentFoldersViewer);
        gRecentFoldersViewer.addKeyListener(recentFoldersListener);
        gGUI.spHistoryRecentFolders.addKeyListener(recentFoldersListener);
        gGUI.spHistoryRecentFolders.getVerticalScrollBar().setUnitIncrement(16);
        gGUI.spHistoryRecentFolders.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            @Override
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                if (!ae.getValueIsAdjusting()) {
                    gRecentFoldersViewer.updateMousePosition();
                }
            }
        });

        gRecentFoldersViewer.addViewerListener(new OVHistoryViewerListener() {

            @Override
            public void fileSelected(File file) {
                if (file != null && file.exists()) {
                    showPage(1);
                    gCore.doAction("Open", gCurrentPage, JGSMDHFile.getFullPath(file));
                }
            }
        });

        gGUI.cbHistoryPopularFolders.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                ((OVHistoryPopularFoldersViewer)gPopularFoldersViewer).setType(gGUI.cbHistoryPopularFolders.getSelectedIndex());
            }
        });
        gPopularFoldersViewer.setDeletingIcon(dimage);
        gPopularFoldersViewer.setName("hsPopularFolders");
        gGUI.paHistoryPopularFoldersList.add(gPopularFoldersViewer);
        gPopularFoldersViewer.setFont(gGUI.laHistoryPopularFolders.getFont());
        gPopularFoldersViewer.setFocusable(true);
        OVHistoryViewerKeyListener popularFoldersListener = new OVHistoryViewerKeyListener(gGUI.spHistoryPopularFolders, gPopularFoldersViewer);
        gPopularFoldersViewer.addKeyListener(popularFoldersListener);
        gGUI.spHistoryPopularFolders.addKeyListener(popularFoldersListener);
        gGUI.spHistoryPopularFolders.getVerticalScrollBar().setUnitIncrement(16);
        gGUI.spHistoryPopularFolders.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            @Override
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                if (!ae.getValueIsAdjusting()) {
                    gPopularFoldersViewer.updateMousePosition();
                }
            }
        });

        gPopularFoldersViewer.addViewerListener(new OVHistoryViewerListener() {

            @Override
            public void fileSelected(File file) {
                if (file != null && file.exists()) {
                    showPage(1);
                    gCore.doAction("Open", gCurrentPage, JGSMDHFile.getFullPath(file));
                }
            }
        });

        try {
            BufferedImage image = ImageIO.read(getClass().getResource("/offlineviewer/resources/favicon.png"));
            gGUI.setIconImage(image);
        } catch (IOException e) {
            // The window icon is optional; a missing icon is ignored.
        }

        // Updates the main menu and bottom menu buttons for the current page. Also handles the
        // polygon toggle click.
        gMenuUpdateListener = new OfflineViewerUpdateListener() {
            private boolean gUpdating = false;
            private boolean gWantUpdate = false;

            @Override
            public void click(RoundRectButton sender) {
                // Button names carry the prefix "btnMenu", so "btnMenuOpen" dispatches as "Open".
                // A button with a shorter name would throw here.
                OVGUIControl.this.buttonClicked(sender.getName().substring("btnMenu".length()));
            }

            @Override
            public void select(JRadioButton sender) {
                // Do nothing
            }

            @Override
            public void update(RoundRectButton orgsender, Color background) {
                // Re-entrant calls made while an update is running only set a flag. One more full
                // pass runs at the end instead of nesting.
                if (gUpdating) { // Suppress tons of re-renders
                    gWantUpdate = true;
                    return;
                }
                gUpdating = true;
                gWantUpdate = false;
                // The page is remembered so that a page change during this pass triggers another
                // pass at the end.
                int updatePage = gCurrentPage;
                ArrayList<RoundRectButton> senders = new ArrayList<RoundRectButton>();
                if (orgsender == null) { // Update all
                    for (java.awt.Component comp : gGUI.paMenu.getComponents()) {
                        if (comp instanceof RoundRectButton) {
                            senders.add((RoundRectButton)comp);
                        }
                    }
                    for (java.awt.Component comp : gGUI.paBottomMenu.getComponents()) {
                        if (comp instanceof RoundRectButton) {
                            senders.add((RoundRectButton)comp);
                        }
                    }
                } else { // Update 1
                    senders.add(orgsender);
                }
                // The start page (0) uses the visibility table of page 4. The enabled rule still
                // checks the real page 0.
                int lookalikepage = gCurrentPage == 0 ? 4 : gCurrentPage;
                int vidIndex = gVideoViewer.getVideoIndex();
                // getFrameCount is indexed by the video index, which must be within the core's
                // frame count array.
                int frameCount = gCore == null ? 0 : gCore.getFrameCount()[vidIndex];
                int index = gVideoViewer.getFrameIndex();
                int totalIndex = gCore == null ? index : gCore.getContinuousIndex(vidIndex, index);
                int renderedFrameCount = gCore == null ? 0 : gCore.getRenderedFrameCount(totalIndex, gVideoViewer.getAppliedZoom(), gVideoViewer.getShift(), gVideoViewer.isTonemapped());
                int discard = gCore == null ? 0 : gCore.getDiscard(gCurrentPage);
                int brightness = gCore == null ? 0 : gCore.getBrightness(gCurrentPage);
                boolean tonemap = gCore == null ? false : gCore.isTonemapped(gCurrentPage);
                boolean drawpolygon = gCore == null ? false : gCore.isDrawPloygon(gCurrentPage);
                boolean settingsChanged = gCore == null ? false : gCore.isSettingsChanged();
                boolean fit = gCore == null ? false : gCore.isFit(gCurrentPage);
                boolean rendering = gVideoRendering;
                // Orientation 0 is landscape and 1 is portrait, as matched by the print preview
                // buttons below.
                int orientation = gCore == null ? 0 : gPrintOrientation;
                String overlay = gCore == null ? "none" : gCore.getSetting("overlay", "none");
                boolean overlayVisible = !overlay.equalsIgnoreCase("none");
                boolean overlayEnabled = gCore == null ? false : gCore.isOverlayEnabled();
                String overlayButtonFunc = gCore == null ? "toggle" : gCore.getSetting("overlayButtonFunc", "toggle");
                String violatorMarkerOverlayButtonFunc = gCore == null ? "toggle" : gCore.getSetting("violatorMarkerOverlayButtonFunc", "toggle");
                String triggerlinesOverlayButtonFunc = gCore == null ? "toggle" : gCore.getSetting("triggerlinesOverlayButtonFunc", "toggle");
                // Any value other than "move" counts as toggle mode, including unknown values.
                boolean overlayButtonFuncToggle = !overlayButtonFunc.equalsIgnoreCase("move");
                boolean violatorMarkerOverlayButtonFuncToggle = !violatorMarkerOverlayButtonFunc.equalsIgnoreCase("move");
                boolean triggerlinesOverlayButtonFuncToggle = !triggerlinesOverlayButtonFunc.equalsIgnoreCase("move");

                boolean isOverlayVisible = gCore == null ? false : gCore.isOverlayVisible();
                boolean isTriggerLinesOverlayVisible = gCore == null ? false : gCore.isTriggerLinesOverlayVisible();
                boolean isViolatorMarkerOverlayVisible = gCore == null ? false : gCore.isViolatorMarkerOverlayVisible();
                boolean isLanesOverlayVisible = gCore == null ? false : gCore.isLanesverlayVisible();
                boolean isANPROverlayVisible = gCore == null ? false : gCore.isANPRoverlayVisible();

                gGUI.btnMenuZoomFit.setToggled(fit);
                gGUI.btnMenuTonemap.setToggled(tonemap);
                gGUI.btnMenuOverlay.setToggled(isOverlayVisible);
                gGUI.btnMenuOverlayTriggerline.setToggled(isTriggerLinesOverlayVisible);
                gGUI.btnMenuOverlayVM.setToggled(isViolatorMarkerOverlayVisible);
                gGUI.btnMenuOverlayLanes.setToggled(isLanesOverlayVisible);
                gGUI.btnMenuOverlayANPR.setToggled(isANPROverlayVisible);
                // The bottom menu is hidden on the start page and on the print preview page (10).
                gGUI.paBottomMenu.setVisible(lookalikepage != 10 && gCurrentPage != 0);
                gGUI.lnBottomSeparator.setVisible(lookalikepage != 10);
                boolean repeat = gVideoViewer.isVideoRepeating();

                for (RoundRectButton sender : senders) {

                    // Controls are disabled on the start, password and settings warning pages
                    boolean btnEnabled = sender == gGUI.btnMenuHistoryClear || ((sender == gGUI.btnMenuOpen || sender == gGUI.btnMenuSettingsLo || ((sender == gGUI.btnMenuFileNext || sender == gGUI.btnMenuFilePrevious) && gCore != null && gCore.getSelectedFile() != null) || gCurrentPage != 0) && (sender != gGUI.btnMenuZoomIn || discard > 0 || fit) && (sender != gGUI.btnMenuZoomOut || discard < 4 || fit) && (sender != gGUI.btnMenuVideoPrevious || gVideoViewer.getFrameIndex() > 0) && (sender != gGUI.btnMenuVideoNext || gVideoViewer.getFrameIndex() < frameCount - 1) && (sender != gGUI.btnMenuBrighter || brightness < 4 || tonemap) && (sender != gGUI.btnMenuDarker || brightness > 0 || tonemap) && (sender != gGUI.btnMenuOverlay || overlayVisible || overlayButtonFuncToggle) && (sender != gGUI.btnMenuOverlayVM || overlayVisible || violatorMarkerOverlayButtonFuncToggle) && (sender != gGUI.btnMenuOverlayTriggerline || overlayVisible || triggerlinesOverlayButtonFuncToggle) && (sender != gGUI.btnMenuSave || gCurrentPage == 4 || gCurrentPage == 20 || gCurrentPage == 19 || gCurrentPage == 5 || gCurrentPage == 7 || settingsChanged) && (sender != gGUI.btnMenuUndo || settingsChanged) && gCurrentPage != 2 && gCurrentPage != 3 && gCurrentPage != 1);

                    // The button is drawn active only when it is enabled and is the pressed menu
                    // button, the active button, or a toggle whose state is currently on.
                    OVGUIHelper.setButtonActive(sender, btnEnabled && (sender == gMenuDownButton || sender == gActiveButton || sender == gGUI.btnMenuTonemap && tonemap || sender == gGUI.btnMenuZoomFit && fit || sender == gGUI.btnMenuVideoRepeat && repeat || sender == gGUI.btnMenuPrintPreviewLandscape && orientation == 0 || sender == gGUI.btnMenuPrintPreviewPortrait && orientation == 1 || sender == gGUI.btnMenuOverlay && isOverlayVisible || sender == gGUI.btnMenuOverlayTriggerline && isTriggerLinesOverlayVisible || sender == gGUI.btnMenuOverlayVM && isViolatorMarkerOverlayVisible || sender == gGUI.btnMenuOverlayLanes && isLanesOverlayVisible || sender == gGUI.btnMenuOverlayANPR && isANPROverlayVisible), background);
                    sender.setEnabled(btnEnabled);

                    // Lists the pages on which each button is visible, compared against
                    // lookalikepage. An empty list hides the button on every page.
                    int[] pages;
                    if (sender == gGUI.btnMenuSettings || sender == gGUI.btnMenuPrintSettings || sender == gGUI.btnMenuSaveSettings || sender == gGUI.btnMenuInfoSettings || sender == gGUI.btnMenuShortcuts || sender == gGUI.btnMenuAbout) {
                        pages = new int[] { 12, 14, 13, 15, 16, 17 };
                    } else if (sender == gGUI.btnMenuUndo) {
                        pages = new int[] { 12, 14, 13, 15, 16, 17, 21 };
                    } else if (sender == gGUI.btnMenuZoomIn || sender == gGUI.btnMenuZoomFit || sender == gGUI.btnMenuZoomOut || sender == gGUI.btnMenuDarker || sender == gGUI.btnMenuTonemap || sender == gGUI.btnMenuBrighter) {
                        pages = new int[] { 4, 5 };
                    } else if (sender == gGUI.btnMenuOverlay) {
                        pages = new int[] { 4 };
                    } else if (sender == gGUI.btnMenuOverlayTriggerline) {
                        pages = new int[] { 4 };
                    } else if (sender == gGUI.btnMenuOverlayVM) {
                        pages = new int[] { 4 };
                    } else if (sender == gGUI.btnMenuOverlayLanes) {
                        pages = new int[] { 4 };
                    } else if (sender == gGUI.btnMenuOverlayANPR) {
                        pages = new int[] { 4 };
                    } else if (sender == gGUI.btnMenuHistoryClear) {
                        pages = new int[] { 0, 4 };
                    } else if (sender == gGUI.btnMenuVideoNext || sender == gGUI.btnMenuVideoPlayPause || sender == gGUI.btnMenuVideoPrevious || sender == gGUI.btnMenuSaveFrame || sender == gGUI.btnMenuSaveVideo || sender == gGUI.btnMenuSaveFrame || sender == gGUI.btnMenuVideoRepeat) {
                        pages = new int[] { 5 };
                    } else if (sender == gGUI.btnMenuSave) {
                        pages = new int[] { 4, 7, 12, 13, 14, 15, 16, 17, 19, 20, 21 };
                    } else if (sender == gGUI.btnMenuPrint) {
                        pages = new int[] { 4, 7, 10, 11 };
                    } else if (sender == gGUI.btnMenuPrintPreviewLandscape || sender == gGUI.btnMenuPrintPreviewPortrait) {
                        pages = new int[] { 10 };
                    } else if (sender == gGUI.btnMenuDiscard) {
                        pages = new int[] { 12, 14, 10, 13, 15, 16, 11, 17, 19, 20, 21, 22 };
                    } else if (sender == gGUI.btnMenuClose) {
                        pages = new int[] { 4, 5, 6, 7 };
                    } else if (sender == gGUI.btnMenuXMLFind) {
                        pages = new int[] { 7 };
                    } else if (sender == gGUI.btnMenuHistogram) {
                        pages = new int[] {};
                    } else {
                        pages = new int[] { 4, 5, 6, 7 };
                    }

                    // History clear starts as visible, so it shows on every page regardless of its
                    // list.
                    boolean isVisible = sender == gGUI.btnMenuHistoryClear; // Multi page history clear feature
                    for (int page : pages) {
                        if (page == lookalikepage) {
                            isVisible = true;
                            break;
                        }
                    }

                    // The overlay button stays hidden while overlays are disabled, even on page 4.
                    if(sender == gGUI.btnMenuOverlay && !overlayEnabled){
                        sender.setVisible(false);
                    }
                    else{
                        sender.setVisible(isVisible);
                    }
                }



                // The polygon toggle shows only when a "Polygon" overlay plugin is loaded and the
                // overlay settings label is hidden.
                if (gCore != null && gCore.gOverlayPlugins != null && !gGUI.laSettingsOverlay.isVisible()) {
                    enableOverlayToggleButtons(overlayEnabled);
                    OfflineViewerOverlayPlugin thePlugin = gCore.gOverlayPlugins.get("Polygon");
                    if (thePlugin != null) {
                        gGUI.jToggleButton1.setVisible(true);
                    }
                    else{
                        gGUI.jToggleButton1.setVisible(false);
                    }
                }
                else{
                    gGUI.jToggleButton1.setVisible(false);
                }

                // These settings buttons are always hidden
                gGUI.btnMenuSaveSettings.setVisible(false);
                gGUI.btnMenuInfoSettings.setVisible(false);
                gGUI.btnMenuShortcuts.setVisible(false);

                // Each separator follows the visibility of the buttons it belongs to, so this must
                // run after the loop.
                gGUI.sepMenuSettings.setVisible(gGUI.btnMenuSettings.isVisible() || gGUI.btnMenuSaveSettings.isVisible() || gGUI.btnMenuPrintSettings.isVisible() || gGUI.btnMenuInfoSettings.isVisible() || gGUI.btnMenuShortcuts.isVisible());
                gGUI.sepMenuAbout.setVisible(gGUI.btnMenuAbout.isVisible());
                gGUI.sepMenuPrint.setVisible(gGUI.btnMenuPrintPreviewLandscape.isVisible());
                gGUI.sepMenuSettingsLo.setVisible(gGUI.btnMenuSettingsLo.isVisible());
                gGUI.sepMenuClose.setVisible(gGUI.btnMenuClose.isVisible());
                gGUI.sepMenuHistogram.setVisible(gGUI.btnMenuHistogram.isVisible());
                gGUI.sepMenuFile.setVisible(gCurrentPage != 17);

                GSMDViewer viewer = gCurrentPage == 5 ? gVideoViewer : (gCurrentPage == 4 ? gImageViewer : null);
                if (viewer != null) {
                    gGUI.pbBrightness.setValue(viewer.getShift());
                    // The bar runs opposite to the zoom level: zoom 0 shows 4, and zoom 4 shows 0.
                    gGUI.pbZoom.setValue(4 - viewer.getZoom());
                }
                gGUI.pbZoom.setVisible(gCurrentPage == 4 || gCurrentPage == 5);
                gGUI.pbBrightness.setVisible(gCurrentPage == 4 || gCurrentPage == 5);

                gGUI.laMenuVideoInfo.setVisible(gCurrentPage == 5);
                gGUI.sbMenuVideoPosition.setVisible(gCurrentPage == 5);
                gGUI.icoMenuVideoRender.setVisible(gCurrentPage == 5 && rendering);
                gGUI.pbMenuVideoProgress.setVisible(gCurrentPage == 5 && rendering);
                gGUI.paMenuBottomFill.setVisible(gCurrentPage != 5 && gCurrentPage != 7);

                gGUI.laWaitTitle.setVisible(gCurrentPage == 1);
                gGUI.paWaitDetails.setVisible(gCurrentPage == 1);
                gGUI.icoWaitBottom.setVisible(gCurrentPage == 1);

                // The find panel is resized only when its visibility changes, which avoids a
                // relayout on every update.
                if (gGUI.btnMenuXMLFind.isVisible() != gGUI.paMenuXMLFind.isVisible()) {
                    gGUI.paMenuXMLFind.setVisible(gGUI.btnMenuXMLFind.isVisible());
                    Dimension dims = new Dimension(gGUI.paBottomMenu.getSize().width, gGUI.paMenuXMLFind.getPreferredSize().height);
                    gGUI.paMenuXMLFind.setMinimumSize(dims);
                    gGUI.paMenuXMLFind.setPreferredSize(dims);
                    gGUI.paMenuXMLFind.setSize(dims);
                    gGUI.paBottomMenu.revalidate();
                }
                int findex = gVideoViewer.getFrameIndex();
                int oldMaximum = gGUI.sbMenuVideoPosition.getMaximum();
                // If the position was at the old last frame and more frames are now known, the
                // viewer follows to the new end. For example, with the maximum at 9, frame 9 shown
                // and 15 frames now known, the viewer steps to 14.
                boolean atEnd = oldMaximum >= 0 && findex >= oldMaximum;
                gGUI.sbMenuVideoPosition.setMaximum(gCore == null ? findex : frameCount - 1);
                if (atEnd && oldMaximum < gGUI.sbMenuVideoPosition.getMaximum()) {
                    int endPosition = Math.max(findex, gGUI.sbMenuVideoPosition.getMaximum());
                    gVideoViewer.stepTo(endPosition);
                    gGUI.sbMenuVideoPosition.setValue(endPosition);
                } else {
                    gGUI.sbMenuVideoPosition.setValue(findex);
                }
                // The label shows the frame as 1-based, for example "3/120" for frame index 2.
                gGUI.laMenuVideoInfo.setText(String.valueOf(gVideoViewer.getFrameIndex() + 1) + "/" + String.valueOf(frameCount));

                gGUI.pbMenuVideoProgress.setMaximum(frameCount);
                gGUI.pbMenuVideoProgress.setValue(renderedFrameCount);

                // The icon is replaced only when it differs, which avoids repaints on every pass.
                if (gVideoPlaying) {
                    if (gGUI.btnMenuVideoPlayPause.getIcon() != gPauseIcon) {
                        gGUI.btnMenuVideoPlayPause.setIcon(gPauseIcon);
                    }
                } else {
                    if (gGUI.btnMenuVideoPlayPause.getIcon() != gPlayIcon) {
                        gGUI.btnMenuVideoPlayPause.setIcon(gPlayIcon);
                    }
                }

                // The guard is cleared before the possible recursion, so the repeat pass runs
                // fully.
                gUpdating = false;
                if (gWantUpdate || updatePage != gCurrentPage) {
                    update(null, background);
                }
            }

            @Override
            public void click(JToggleButton sender) {
                if(sender.isSelected()){
                    // The toggle directly sets polygon drawing on the main image viewer.
                    gImageViewer.setDrawPolygon(true);
                }
                else{
                    gImageViewer.setDrawPolygon(false);
                }
            }
        };

        // Updates the thumbnail panel's buttons and the kinds of thumbnails shown for the current
        // page.
        gThumbsUpdateListener = new OfflineViewerUpdateListener() {

            @Override
            public void click(RoundRectButton sender) {
                // Thumbnail button names are stripped of "btn" only, so "btnThumbsUp" dispatches
                // as "ThumbsUp".
                OVGUIControl.this.buttonClicked(sender.getName().substring("btn".length()));
            }

            @Override
            public void select(JRadioButton sender) {
                // Do nothing
            }

            @Override
            public void update(RoundRectButton orgsender, Color background) {
                ArrayList<RoundRectButton> senders = new ArrayList<RoundRectButton>();
                if (orgsender == null) { // Update all
                    for (java.awt.Component comp : gGUI.paThumbs.getComponents()) {
                        if (comp instanceof RoundRectButton) {
                            senders.add((RoundRectButton)comp);
                        }
                    }
                } else { // Update 1
                    senders.add(orgsender);
                }

                for (RoundRectButton sender : senders) {
                    int lookalikepage = gCurrentPage;

                    // Scroll buttons are disabled at the matching end of the thumbnail list.
                    boolean btnEnabled = gCurrentPage != 0 && gCurrentPage != -1 && gCurrentPage != 2 && gCurrentPage != 3 && gCurrentPage != 1 && (sender != gGUI.btnThumbsUp || !gThumbnails.isScrollAtStart()) && (sender != gGUI.btnThumbsDown || !gThumbnails.isScrollAtEnd());

                    OVGUIHelper.setButtonActive(sender, btnEnabled && sender == gActiveButton, background);
                    if (sender.isEnabled() != btnEnabled) {
                        sender.setEnabled(btnEnabled);
                    }
                    if (sender == gGUI.btnThumbsUp || sender == gGUI.btnThumbsDown) {
                        // The scroll buttons are also hidden in the compact layout.
                        sender.setVisible((lookalikepage == 4 || lookalikepage == 5 || lookalikepage == 6 || lookalikepage == 7 || lookalikepage == 10) && !gCompactUI);
                    } else {
                        sender.setVisible(lookalikepage == 4 || lookalikepage == 5 || lookalikepage == 6 || lookalikepage == 7 || lookalikepage == 10);
                    }
                }

                // On the print preview page (10) the thumbnail panel shows only when a print
                // plugin exists. This reads gCore when the page is 10.
                gGUI.paThumbs.setVisible(gCurrentPage != 12 && gCurrentPage != 13 && gCurrentPage != 14 && gCurrentPage != 15 && gCurrentPage != 16 && gCurrentPage != 17 && gCurrentPage != 18 && gCurrentPage != 0 && (gCurrentPage != 10 || gCore.getPrintPlugin() != null));
                gGUI.lnThumbSeparator.setVisible(gCurrentPage != 12 && gCurrentPage != 13 && gCurrentPage != 14 && gCurrentPage != 15 && gCurrentPage != 16 && gCurrentPage != 18 && gCurrentPage != 0 && gCurrentPage != 17);

                gThumbnails.setVisible(gCurrentPage != 0 && gCurrentPage != 2 && gCurrentPage != 3 && gCurrentPage != 1 && gCurrentPage != 20 && gCurrentPage != 19 && gCurrentPage != 21 && gCurrentPage != 22);
                // Stills and video thumbnails appear only when the core has content of that kind.
                // Video is checked on the first video only.
                gThumbnails.setShowStills(gCore == null ? false : (gCurrentPage != 10 && gCurrentPage != 11 && gCore.getImageCount() > 0));
                gThumbnails.setShowVideo(gCore == null ? false : (gCurrentPage != 10 && gCurrentPage != 11 && gCore.getFrameCount()[0] > 0));
                gThumbnails.setShowXML(gCurrentPage != 10 && gCurrentPage != 11);
                // Page 10 shows only custom thumbnails; pages 10 and 11 hide the XML entry.
                gThumbnails.setShowCustom(gCurrentPage == 10);
            }

            @Override
            public void click(JToggleButton sender) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };

        // All password page buttons are always shown and enabled.
        gPasswordUpdateListener = new OfflineViewerUpdateListener() {

            @Override
            public void click(RoundRectButton sender) {
                OVGUIControl.this.buttonClicked(sender.getName().substring("btn".length()));
            }

            @Override
            public void select(JRadioButton sender) {
                // Do nothing
            }

            @Override
            public void update(RoundRectButton orgsender, Color background) {
                ArrayList<RoundRectButton> senders = new ArrayList<RoundRectButton>();
                if (orgsender == null) { // Update all
                    for (java.awt.Component comp : gGUI.pgViewerPassword.getComponents()) {
                        if (comp instanceof RoundRectButton) {
                            senders.add((RoundRectButton)comp);
                        }
                    }
                } else { // Update 1
                    senders.add(orgsender);
                }
                for (RoundRectButton sender : senders) {
                    OVGUIHelper.setButtonActive(sender, sender == gActiveButton, background);
                    sender.setEnabled(true);
                    sender.setVisible(true);
                }
            }

            @Override
            public void click(JToggleButton sender) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };

        gSettingsWarningUpdateListener = new OfflineViewerUpdateListener() {

            @Override
            public void click(RoundRectButton sender) {
                OVGUIControl.this.buttonClicked(sender.getName().substring("btnSettingsWarning".length()));
            }

            @Override
            public void select(JRadioButton sender) {
                // Do nothing
            }

            @Override
            public void update(RoundRectButton orgsender, Color background) {
                ArrayList<RoundRectButton> senders = new ArrayList<RoundRectButton>();
                if (orgsender == null) { // Update all
                    for (java.awt.Component comp : gGUI.paSettingsWarning.getComponents()) {
                        if (comp instanceof RoundRectButton) {
                            senders.add((RoundRectButton)comp);
                        }
                    }
                } else { // Update 1
                    senders.add(orgsender);
                }
                for (RoundRectButton sender : senders) {
                    OVGUIHelper.setButtonActive(sender, sender == gActiveButton, background);
                    sender.setEnabled(true);
                    sender.setVisible(true);
                }
            }

            @Override
            public void click(JToggleButton sender) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };

        // Error panel listener. Errors are stored per page in gErrors.
        gErrorUpdateListener = new OfflineViewerUpdateListener() {

            @Override
            public void click(RoundRectButton sender) {
                // Dismissing removes only the current page's error and then refreshes the panel,
                // which hides it when no error is left.
                gErrors.remove(gCurrentPage);
                gErrorUpdateListener.update(null, OVColors.clErrorLight);
            }

            @Override
            public void select(JRadioButton sender) {
                // Do nothing
            }

            @Override
            public void update(RoundRectButton orgsender, Color background) {
                ArrayList<RoundRectButton> senders = new ArrayList<RoundRectButton>();
                if (orgsender == null) { // Update all
                    for (java.awt.Component comp : gGUI.paError.getComponents()) {
                        if (comp instanceof RoundRectButton) {
                            senders.add((RoundRectButton)comp);
                        }
                    }
                } else { // Update 1
                    senders.add(orgsender);
                }
                for (RoundRectButton sender : senders) {
                    OVGUIHelper.setButtonActive(sender, sender == gActiveButton, background);
                    sender.setEnabled(true);
                    sender.setVisible(true);
                    // The panel is hidden when the current page has no stored error.
                    GSMDTextInfoPair error = gErrors.get(gCurrentPage);
                    if (error == null) {
                        gGUI.paError.setVisible(false);
                    } else {
                        gGUI.laErrorTitle.setText(OVGUIControl.this.getText(error.getTitle()));
                        gGUI.laErrorText.setText(OVGUIControl.this.getText(error.getDetails()));
                        gGUI.paError.setVisible(true);
                    }
                }
            }

            @Override
            public void click(JToggleButton sender) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };

        // Setting button names are stripped of "btnSettings" before dispatch.
        gSettingsUpdateListener = new OfflineViewerUpdateListener() {

            @Override
            public void click(RoundRectButton sender) {
                OVGUIControl.this.buttonClicked(sender.getName().substring("btnSettings".length()));
            }

            @Override
            public void select(JRadioButton sender) {
                // Do nothing
            }

            @Override
            public void update(RoundRectButton orgsender, Color background) {
                ArrayList<RoundRectButton> senders = new ArrayList<RoundRectButton>();
                if (orgsender == null) { // Update all
                    for (java.awt.Component comp : gGUI.paISettings.getComponents()) {
                        if (comp instanceof RoundRectButton) {
                            senders.add((RoundRectButton)comp);
                        }
                    }
                } else { // Update 1
                    senders.add(orgsender);
                }
                for (RoundRectButton sender : senders) {
                    OVGUIHelper.setButtonActive(sender, sender == gActiveButton, background);
                    sender.setEnabled(true);
                    sender.setVisible(true);
                }
            }

            @Override
            public void click(JToggleButton sender) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
        gGUI.cbSettingsLanguage.removeAllItems();

        gGUI.laDrop.setToolTipText(null);
        // Accepts files dropped onto the viewer, the history lists and the XML view, and opens
        // each one.
        gDropTargetListener = new DropTargetListener() {

            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                Transferable tr = dtde.getTransferable();
                DataFlavor[] flavors = tr.getTransferDataFlavors();
                // Drags carrying no supported flavour are rejected while they are still hovering.
                if (!OVGUIHelper.isSupportedDataFlavor(flavors)) {
                    dtde.rejectDrag();
                }
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                Transferable tr = dtde.getTransferable();
                DataFlavor[] flavors = tr.getTransferDataFlavors();
                if (!OVGUIHelper.isSupportedDataFlavor(flavors)) {
                    dtde.rejectDrag();
                }
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                Transferable tr = dtde.getTransferable();
                DataFlavor[] flavors = tr.getTransferDataFlavors();
                // Only flavour types 1 and 2 are handled. Other types complete without accepting
                // or finishing the drop.
                DataFlavorInfo flavorInfo = OVGUIHelper.getSupportedDataFlavor(flavors);
                List list;
                ArrayList<File> vFiles = new ArrayList<File>();
                File[] files;
                int index = 0;
                // Flavor type 1: text with one file per line
                if (flavorInfo.getFlavorType() == 1) {
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        BufferedReader read = new BufferedReader(flavorInfo.getFlavor().getReaderForText(tr));
                        String filename = read.readLine();
                        while (filename != null) {
                            try {
                                File tst = new File(filename);// check if file exists
                                // A line is taken as a plain path when that file exists. Otherwise
                                // it is treated as a URI.
                                if (tst.exists()) {
                                    vFiles.add(new File(filename));
                                } else {// the line is a file URI: strip the scheme and decode spaces
                                    filename = filename.substring(7).replace("%20", " ");
                                    if (filename.startsWith("localhost"))
                                        filename = filename.substring(9);
                                    vFiles.add(new File(filename));
                                }
                                filename = read.readLine();
                            } catch (IOException e) {
                            }

                        }
                    } catch (IOException ex) {
                        dtde.dropComplete(false);
                        return;
                    } catch (UnsupportedFlavorException ex) {
                        dtde.dropComplete(false);
                        return;
                    }
                    files = new File[vFiles.size()];
                    for (File vFile : vFiles) {
                        files[index] = vFile;
                        index++;
                    }
                    // Drops that come from this application itself are accepted but open nothing.
                    if (!dtde.isLocalTransfer() && files.length > 0) {
                        for (File selectedFile : files) {
                            if (gCore != null) {
                                showPage(1);
                                hideProgress();
                                try {
                                    // The canonical path is preferred; the absolute path is used
                                    // when it cannot be resolved.
                                    gCore.doAction("Open", gCurrentPage, selectedFile.getCanonicalPath());
                                } catch (IOException ex) {
                                    gCore.doAction("Open", gCurrentPage, selectedFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                    dtde.dropComplete(true);
                // Flavor type 2: a list of files
                } else if (flavorInfo.getFlavorType() == 2) {
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        // The list is expected to hold File objects; any other element type fails
                        // the cast below.
                        list = (List)tr.getTransferData(flavorInfo.getFlavor());
                    } catch (UnsupportedFlavorException ex) {
                        dtde.dropComplete(false);
                        return;
                    } catch (IOException ex) {
                        dtde.dropComplete(false);
                        return;
                    }
                    files = new File[list.size()];
                    for (Object list1 : list) {
                        files[index] = (File)list1;
                        index++;
                    }
                    if (!dtde.isLocalTransfer() && files.length > 0) {
                        for (File selectedFile : files) {
                            if (gCore != null) {
                                showPage(1);
                                hideProgress();
                                try {
                                    gCore.doAction("Open", gCurrentPage, selectedFile.getCanonicalPath());
                                } catch (IOException ex) {
                                    gCore.doAction("Open", gCurrentPage, selectedFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                    dtde.dropComplete(true);
                }
            }
        };

        // Each listed component gets its own drop target that shares the one listener.
        new DropTarget(gGUI.laDrop, gDropTargetListener);
        new DropTarget(gImageViewer, gDropTargetListener);
        new DropTarget(gVideoViewer, gDropTargetListener);
        new DropTarget(gGUI.meXML, gDropTargetListener);

        new DropTarget(gGUI.paHistoryRecentFiles, gDropTargetListener);
        new DropTarget(gGUI.spHistoryRecentFiles, gDropTargetListener);
        new DropTarget(gGUI.paHistoryRecentFilesList, gDropTargetListener);
        new DropTarget(gRecentFilesViewer, gDropTargetListener);

        new DropTarget(gGUI.paHistoryPopularFiles, gDropTargetListener);
        new DropTarget(gGUI.spHistoryPopularFiles, gDropTargetListener);
        new DropTarget(gGUI.paHistoryPopularFilesList, gDropTargetListener);
        new DropTarget(gPopularFilesViewer, gDropTargetListener);

        new DropTarget(gGUI.paHistoryRecentFolders, gDropTargetListener);
        new DropTarget(gGUI.spHistoryRecentFolders, gDropTargetListener);
        new DropTarget(gGUI.paHistoryRecentFoldersList, gDropTargetListener);
        new DropTarget(gRecentFoldersViewer, gDropTargetListener);

        new DropTarget(gGUI.paHistoryPopularFolders, gDropTargetListener);
        new DropTarget(gGUI.spHistoryPopularFolders, gDropTargetListener);
        new DropTarget(gGUI.paHistoryPopularFoldersList, gDropTargetListener);
        new DropTarget(gPopularFoldersViewer, gDropTargetListener);

        // Global shortcuts: Alt plus a character for page selection, and plain keys for
        // navigation.
        gMainKeySink = new KeyListener() {
            private long gFirstPress = 0;
            private long gLastPress = 0;
            private int gLastPressKeyCode = KeyEvent.VK_CLEAR;

            private long gLastRelease = 0;
            private int gLastReleaseKeyCode = KeyEvent.VK_CLEAR;

            private void selectImage(int index) {
                if (gCurrentPage == 6 || gCurrentPage == 4 || gCurrentPage == 5 || gCurrentPage == 7) {
                    gImageViewer.showImages();
                    // Switches the main viewer to stills and then to the chosen image before the
                    // page is shown.
                    gImageViewer.setIndex(index);
                    showPage(4);
                } else if (gCurrentPage == 10 && gCore != null) {
                    // On print preview the index and orientation are sent as "index,orientation",
                    // for example "2,1".
                    gCore.doAction("PrintPreviewPage", gCurrentPage, String.valueOf(index) + "," + String.valueOf(gPrintOrientation));
                }
            }

            private void selectVideo() {
                if (gCurrentPage == 6 || gCurrentPage == 4 || gCurrentPage == 7) {
                    gVideoViewer.showVideo();
                    // Step -1 is passed when entering the video page.
                    gVideoViewer.stepTo(-1);
                    showPage(5);
                } else if (gCurrentPage == 5) {
                    buttonClicked("VideoPlayPause");
                }
            }

            private void selectSource() {
                if (gCurrentPage == 6 || gCurrentPage == 4 || gCurrentPage == 7) {
                    showPage(22);
                }
            }

            private void selectAbout() {
                showPage(17);
            }

            private void selectXML() {
                if (gCurrentPage == 6 || gCurrentPage == 4 || gCurrentPage == 5 || gCurrentPage == 7) {
                    showPage(7);
                }
            }

            @Override
            public void keyTyped(KeyEvent ke) {
                // Typed characters act only while Alt is held.
                if (!ke.isAltDown()) {
                    return;
                }
                switch (ke.getKeyChar()) {
                    case '1':
                        selectImage(0);
                        break;
                    case '2':
                        selectImage(1);
                        break;
                    case '3':
                        selectImage(2);
                        break;
                    case '4':
                        selectImage(3);
                        break;
                    case '5':
                        selectImage(4);
                        break;
                    case '6':
                        selectImage(5);
                        break;
                    case '7':
                        selectImage(6);
                        break;
                    case '8':
                        selectImage(7);
                        break;
                    case '9':
                        selectImage(8);
                        break;
                    // '0' selects the tenth image (index 9), following the key order on the
                    // keyboard.
                    case '0':
                        selectImage(9);
                        break;
                    case 'v':
                        selectVideo();
                        break;
                    case 'x':
                        selectXML();
                        break;
                    case '-':
                        if (gCurrentPage == 4 || gCurrentPage == 5)
                            buttonClicked("darker");
                        break;

                    case 'm':
                        if (gCurrentPage == 4) {
                            buttonClicked("AnimOverlay");
                            // The menu refresh runs 100 ms later on its own thread, after the
                            // overlay action has taken effect.
                            Runnable update = new JGSMDRunnable(100) {
                                @Override
                                protected void performTask() {
                                    gMenuUpdateListener.update(null, Color.white);
                                }
                            };
                            Thread t = new Thread(update);
                            t.start();
                        }
                        break;

                    case '+':
                        if (gCurrentPage == 4 || gCurrentPage == 5)
                            buttonClicked("brighter");
                        break;
                    case 's':
                        if (gCurrentPage == 4)
                            buttonClicked("save");
                        else if (gCurrentPage == 5)
                            buttonClicked("saveframe");
                        break;
                    case 'a':
                        if (gCurrentPage == 5)
                            buttonClicked("savevideo");
                        break;
                    case 'p':
                        // Ignored while a text field has focus, so that typing 'p' does not print.
                        if (!(gGUI.getFocusOwner() instanceof JTextField) && gGUI.btnMenuPrint.isVisible())
                            buttonClicked("print");
                        break;
                    case 'o':
                        if (gCurrentPage == 6 || gCurrentPage == 4 || gCurrentPage == 0 || gCurrentPage == 5 || gCurrentPage == 7)
                            buttonClicked("open");
                        break;
                    case 't':
                        if (gCurrentPage == 6 || gCurrentPage == 4 || gCurrentPage == 0 || gCurrentPage == 5 || gCurrentPage == 7)
                            buttonClicked("settings");
                        break;
                    case 'i':
                        selectAbout();
                        break;
                    case 'u':
                        selectSource();
                        break;
                }
            }

            @Override
            public void keyPressed(KeyEvent ke) {
                Calendar now = Calendar.getInstance();
                long millis = now.getTimeInMillis();
                // A repeat of the same key within 100 ms is dropped.
                if (gLastPressKeyCode == ke.getKeyCode() && millis - gLastPress < 100) {
                    return;
                }
                // A different key starts a new hold; gFirstPress marks when that hold began.
                if (gLastPressKeyCode != ke.getKeyCode()) {
                    gFirstPress = millis;
                }
                gLastPress = millis;
                gLastPressKeyCode = ke.getKeyCode();
                if (gCurrentPage == 5) {
                    // Frame stepping fires once on the first press, then repeats only after the
                    // key has been held for 1000 ms.
                    if (gFirstPress == gLastPress || gLastPress > gFirstPress + 1000) {
                        if (ke.getKeyCode() == KeyEvent.VK_LEFT) {
                            buttonClicked("videoprevious");
                        } else if (ke.getKeyCode() == KeyEvent.VK_RIGHT) {
                            buttonClicked("videonext");
                        }
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent ke) {
                // Releasing the held key resets the code, so the next press counts as a new first
                // press.
                if (gLastPressKeyCode == ke.getKeyCode()) {
                    gLastPressKeyCode = KeyEvent.VK_CLEAR;
                }
                Calendar now = Calendar.getInstance();
                long millis = now.getTimeInMillis();
                // A release of the same key within 100 ms is dropped.
                if (gLastReleaseKeyCode == ke.getKeyCode() && millis - gLastRelease < 100) {
                    return;
                }
                gLastRelease = millis;
                gLastReleaseKeyCode = ke.getKeyCode();
                if (gCurrentPage == 0) {
                    if (ke.isControlDown()) {
                        if (ke.getExtendedKeyCode() == KeyEvent.VK_F) { // Control-F
                            gGUI.edHistoryFind.grabFocus();
                            gGUI.edHistoryFind.selectAll();
                        } else if (ke.getExtendedKeyCode() == KeyEvent.VK_G) { // Control-G
                            buttonClicked("HistoryFind");
                        }
                    } else if (ke.getKeyCode() == KeyEvent.VK_F3) {
                        buttonClicked("HistoryFind");
                    } else if (ke.getKeyCode() == KeyEvent.VK_ENTER && ke.getSource() == gGUI.edHistoryFind) {
                        if (gGUI.paHistoryRecentFiles.isVisible()) {
                            gRecentFilesViewer.grabFocus();
                        } else if (gGUI.paHistoryPopularFiles.isVisible()) {
                            gPopularFilesViewer.grabFocus();
                        } else if (gGUI.paHistoryRecentFolders.isVisible()) {
                            gRecentFoldersViewer.grabFocus();
                        } else if (gGUI.paHistoryPopularFolders.isVisible()) {
                            gPopularFoldersViewer.grabFocus();
                        }
                    }
                } else if (gCurrentPage == 6 || gCurrentPage == 7) {
                    // Ctrl shortcuts apply only on page 7. On page 6, Ctrl falls through to the
                    // other keys.
                    if (ke.isControlDown() && gCurrentPage == 7) {
                        if (ke.getExtendedKeyCode() == KeyEvent.VK_F) { // Control-F
                            gGUI.edMenuXMLFind.grabFocus();
                            gGUI.edMenuXMLFind.selectAll();
                        } else if (ke.getExtendedKeyCode() == KeyEvent.VK_G) { // Control-G
                            buttonClicked("XMLFind");
                        }
                    } else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        buttonClicked("Close");
                    } else if (ke.getKeyCode() == KeyEvent.VK_F3) {
                        buttonClicked("XMLFind");
                    } else if (ke.getKeyCode() == KeyEvent.VK_ENTER && ke.getSource() == gGUI.edMenuXMLFind) {
                        buttonClicked("XMLFind");
                    } else if (ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                        buttonClicked("fileprevious");
                    } else if (ke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                        buttonClicked("filenext");
                    } else if (ke.getKeyCode() == KeyEvent.VK_UP) {
                        gThumbnails.selectUp();
                    } else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
                        gThumbnails.selectDown();
                    }
                } else if (gCurrentPage == 4) {
                    if (ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                        buttonClicked("fileprevious");
                    } else if (ke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                        buttonClicked("filenext");
                    } else if (ke.getKeyCode() == KeyEvent.VK_UP) {
                        gThumbnails.selectUp();
                    } else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
                        gThumbnails.selectDown();
                    } else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        buttonClicked("Close");
                    }
                } else if (gCurrentPage == 5) {
                    if (ke.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
                        buttonClicked("fileprevious");
                    } else if (ke.getKeyCode() == KeyEvent.VK_PAGE_UP) {
                        buttonClicked("filenext");
                    } else if (ke.getKeyCode() == KeyEvent.VK_UP) {
                        gThumbnails.selectUp();
                    } else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
                        gThumbnails.selectDown();
                    } else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        buttonClicked("Close");
                    } else if (ke.getKeyCode() == KeyEvent.VK_LEFT) {
                        // Frame stepping is handled in keyPressed.
                    } else if (ke.getKeyCode() == KeyEvent.VK_RIGHT) {
                        // Frame stepping is handled in keyPressed.
                    }
                } else if (gGUI.btnMenuDiscard.isVisible()) {
                    if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        buttonClicked("discard");
                    }
                }
            }
        };

        gMainFocusSink = new FocusListener() {

            @Override
            public void focusGained(FocusEvent fe) {
                Object source = fe.getSource();
                // Any text or password field gaining focus tells the core, using Integer.MIN_VALUE
                // as the page argument.
                if (source != null && gCore != null && (source instanceof JTextField || source instanceof JPasswordField)) {
                    gCore.doAction("GimmeSomeKeys", Integer.MIN_VALUE, null);
                }
            }

            @Override
            public void focusLost(FocusEvent fe) {
            }
        };

        // Delayed automatic find when the document is changed.
        gGUI.edMenuXMLFind.getDocument().addDocumentListener(new DocumentListener() {

            /**
             * Pending delayed search; replaced on every document change.
             */
            private JGSMDRunnable gDelayTimer = null;

            private void startTimer() {
                // Each edit cancels the pending search, so the find runs only 300 ms after the
                // last change.
                if (gDelayTimer != null) {
                    gDelayTimer.terminate();
                }
                gDelayTimer = new JGSMDRunnable(300, false) {
                    @Override
                    protected void performTask() {
                        OVGUIControl.this.buttonClicked("XMLFind");
                    }
                };
                Thread t = new Thread(gDelayTimer);
                t.start();
            }

            @Override
            public void insertUpdate(DocumentEvent de) {
                startTimer();
            }

            @Override
            public void removeUpdate(DocumentEvent de) {
                startTimer();
            }

            @Override
            public void changedUpdate(DocumentEvent de) {
                startTimer();
            }

        });

        // Delayed automatic find when the document is changed.
        gGUI.edHistoryFind.getDocument().addDocumentListener(new DocumentListener() {

            /**
             * Pending delayed search; replaced on every document change.
             */
            private JGSMDRunnable gDelayTimer = null;

            private void startTimer() {
                if (gDelayTimer != null) {
                    gDelayTimer.terminate();
                }
                gDelayTimer = new JGSMDRunnable(300, false) {
                    @Override
                    protected void performTask() {
                        OVGUIControl.this.buttonClicked("HistoryFind");
                    }
                };
                Thread t = new Thread(gDelayTimer);
                t.start();
            }

            @Override
            public void insertUpdate(DocumentEvent de) {
                startTimer();
            }

            @Override
            public void removeUpdate(DocumentEvent de) {
                startTimer();
            }

            @Override
            public void changedUpdate(DocumentEvent de) {
                startTimer();
            }

        });

        Object Self = this;

        // The icons must be loaded before showPage triggers a menu update, which sets the
        // play/pause icon.
        gPlayIcon = OVGUIHelper.loadIcon(Self, "media-playback-start");
        gPauseIcon = OVGUIHelper.loadIcon(Self, "media-playback-pause");

        hideProgress();
        showPage(1);
    }

}
