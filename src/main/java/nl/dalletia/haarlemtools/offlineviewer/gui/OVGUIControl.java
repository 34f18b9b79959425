package nl.dalletia.haarlemtools.offlineviewer.gui;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Shape;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.TreeMap;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmedia.basic.GSMDImage;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextID;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTextInfo;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDBasicViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDHistogramViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnails;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.mdjcomponents.controls.RoundRectButton;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCore;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OfflineViewerUpdateListener;
import nl.dalletia.haarlemtools.offlineviewer.text.GSMDTextInfoPair;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmdframework.data.threads.JGSMDRunnable;
import nl.dalletia.haarlemtools.jgsmdframework.gui.helpers.JGSMDHGraphics;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnailsListener;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCoreHelper;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.DataFlavorInfo;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.DocumentUpdateListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.GSMDImageListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.GSMDVideoListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.KeyReleaseListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.MouseClickedListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.MouseEnterExitListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OVHistoryViewerKeyListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OVHistoryViewerListener;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerIOPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerOverlayPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPluginListItem;

/**
 * class OVGUIControl
 *     Controlling layer between OVGUI and OVCore
 */
public class OVGUIControl extends JGSMDBaseObject
{
  // -- Private fields --

  private final TreeMap<Integer, RoundRectButton> gDownButtons = new TreeMap<Integer, RoundRectButton>(new JGSMDIntegerComparator());

  // Menu button, active button
  private RoundRectButton gMenuDownButton = null;
  /**
   * Button currently under the mouse pointer. The mouse listener that linkButtons installs sets it
   * on enter and clears it on exit, and each update listener draws the matching button as active,
   * so hover feedback depends on this single shared field.
   */
  private RoundRectButton gActiveButton = null;

  // Contains current page
  private int gCurrentPage = -1;
  // Contains previous page
  private int gPreviousPage = -1;

  /**
   * Page to return to after transient pages such as the wait card. showPage stores here every page
   * it shows outside its transient set. The start value 32118 is one that showPage ignores, so
   * showDesiredPage does nothing until such a page has been shown.
   */
  private int gDesiredPage = 32118;

  // Password fail count
  private int gPasswordFailed = 0;

  // XML updated flag
  private boolean gXMLUpdated = false;

  // XML string
  private String gXML = "";

  /**
   * Content type applied to meXML together with gXML. Both the XML page and updateViewer set the
   * content type before setting the text, so the pane switches its editor kit first and then
   * parses the text with it.
   */
  private String gXMLContentType = "text/plain";

  // Prefered orientation of printout
  private int gPrintOrientation = 0;

  // Window state
  private String gWindowState = "";

  // XML search pattern
  private String gXMLSearchPattern = "";

  // Central shortcuts
  private final KeyListener gMainKeySink;

  /**
   * Focus counterpart of gMainKeySink. trapFocus attaches it to the window, the background panel
   * and plugin panels placed in the window, and it sends the GimmeSomeKeys action when a text or
   * password field gains focus.
   */
  private final FocusListener gMainFocusSink;

  // Component from where focus to print settings can be returned
  private Component gTrappedPrintSettings = null;

  // Error list
  private final TreeMap<Integer, GSMDTextInfoPair> gErrors = new TreeMap<Integer, GSMDTextInfoPair>(new JGSMDIntegerComparator());

  // OVCore
  private OVCore gCore = null;

  // GUI Parts
  private final GSMDVIViewer gImageViewer = new GSMDVIViewer();
  /**
   * Second image viewer in a higher layer of paImageViewer, anchored top-right at a fixed 100 by
   * 100. setCore hands it to the core through setPlateViewer, and showPage prepaints and repaints
   * it together with the main image viewer on page 4.
   */
  private final GSMDVIViewer gPlateViewer = new GSMDVIViewer();
  private final GSMDBasicViewer gVideoViewer = new GSMDBasicViewer();
  private final GSMDHistogramViewer gHistogramViewer = new GSMDHistogramViewer();
  private final OVSourceViewer gSourceViewer = new OVSourceViewer();
  /**
   * Thumbnail strip that selects stills, videos, XML or custom print pages; its listener in
   * initListeners switches pages, and the thumbs update listener decides which kinds of thumbnail
   * it shows on each page.
   */
  private final GSMDThumbnails gThumbnails = new GSMDThumbnails();

  // Print preview
  private final GSMDImage gPrintPreview = new GSMDImage();

  /* -- Private properties ----------------------------------------------- */

  // Drop target listener
  private final DropTargetListener gDropTargetListener;

  // Update listeners
  private final OfflineViewerUpdateListener gMenuUpdateListener;

  /**
   * Drives the thumbnail column buttons: their enabled state, their visibility per page and the
   * still, video, XML and custom flags of gThumbnails.
   */
  private final OfflineViewerUpdateListener gThumbsUpdateListener;

  /**
   * Drives the buttons on the password page; every such button is enabled and visible, and only
   * the hover look changes.
   */
  private final OfflineViewerUpdateListener gPasswordUpdateListener;

  /**
   * Drives the settings page buttons, including those in the default save folder and fingerprints
   * file rows that initListeners links to it.
   */
  private final OfflineViewerUpdateListener gSettingsUpdateListener;

  /**
   * Drives the buttons on the settings warning panel, drawn on the error background colour.
   */
  private final OfflineViewerUpdateListener gSettingsWarningUpdateListener;

  /**
   * Drives the error panel: its button removes the error stored for the current page, and update
   * shows or hides the panel from gErrors.
   */
  private final OfflineViewerUpdateListener gErrorUpdateListener;

  // Settings update in progress
  private boolean gUpdatingSettings = false;

  // Video playing
  private boolean gVideoPlaying = false;

  // Video rendering
  private boolean gVideoRendering = false;

  // Compact user interface
  private boolean gCompactUI = false;

  // Old padlock
  private boolean gOldPadlock = false;

  // Print input panel
  private JPanel gPrintInput = null;

  private int count = 15;

  private boolean first = true;

  // Offense type image
  private ImageIcon gOffenseTypeIcon = null;

  // Play/pause icon
  private ImageIcon gPlayIcon = null;
  /**
   * Icons swapped onto the play/pause button. The menu update and updateViewer compare the current
   * icon by reference and call setIcon only when it differs, so repeated updates leave an
   * unchanged icon alone.
   */
  private ImageIcon gPauseIcon = null;

  /**
   * Window whose widgets this class drives. The constructor dereferences many of its components
   * straight away, so the window must have built them before this controller is created.
   */
  private final OVGUI gGUI;

  // XML options
  private final OVCheckBoxes gXMLOptions = new OVCheckBoxes();

  // Run failed warning text
  private final String gTextRunFailedStr = "OfflineViewer failed to start";
  /**
   * Fixed text pair used by page 18 through showError. The ID and the default text are the same
   * string, so getText shows this English text when no core is set.
   */
  private final GSMDTextInfo gTextRunFailed = new GSMDTextInfo(new GSMDTextID(gTextRunFailedStr), gTextRunFailedStr, new Object[0]);

  // Run failed details warning text
  private final String gTextRunFailedDetailsStr = "Please verify that the application has been installed properly";
  /**
   * Detail line shown under gTextRunFailed on page 18; like the title its ID equals its default
   * text.
   */
  private final GSMDTextInfo gTextRunFailedDetails = new GSMDTextInfo(new GSMDTextID(gTextRunFailedDetailsStr), gTextRunFailedDetailsStr, new Object[0]);

  // Highlight painters
  private final Highlighter.HighlightPainter gHighlightPainter = new OVHighlightPainter(OVColors.clGrayDark);

  /**
   * Painter for the current find match; gHighlightPainter marks the other matches. Both are
   * OVHighlightPainter instances, which is the type highlight and removeHighlights test for, so
   * they remove only their own highlights and leave any others in the pane.
   */
  private final Highlighter.HighlightPainter gActiveHighlightPainter = new OVHighlightPainter(OVColors.clDalletiaDark);

  /**
   * Find state shared by highlight and removeHighlights. gFindIndex is the zero-based match shown
   * as current, gFindCount the number of matches found by the last search, gFindPattern the last
   * pattern searched, and gFindNoMatches whether that search found nothing, which updateTexts
   * reads to retranslate the message.
   */
  private int gFindIndex = 0;
  private int gFindCount = 0;
  private String gFindPattern = "";
  private boolean gFindNoMatches = true;

  // Highlighter
  class OVHighlighter extends DefaultHighlighter
  {
    // Access token
    private final Object gAccessToken = new Object();

    /**
     * Every highlighter operation takes the same private lock. The delayed XML search calls
     * buttonClicked from a thread it starts itself, which leads into highlight, while Swing paints
     * on its own thread. Locking add, change, remove, install and paint keeps them from
     * interleaving over the highlight list.
     */
    @Override
    public Object addHighlight(final int p0, final int p1, final HighlightPainter p) throws BadLocationException
    {
      synchronized (gAccessToken)
      {
        return super.addHighlight(p0, p1, p);
      }
    }

    /**
     * changeHighlight moves an existing highlight under the same lock, so a move cannot overlap a
     * removal run by a search.
     */
    @Override
    public void changeHighlight(final Object tag, final int p0, final int p1) throws BadLocationException
    {
      synchronized (gAccessToken)
      {
        super.changeHighlight(tag, p0, p1);
      }
    }

    /**
     * Installing and removing the highlighter also take the lock, so swapping it on a text
     * component cannot happen while a search is adding highlights.
     */
    @Override
    public void deinstall(final JTextComponent c)
    {
      synchronized (gAccessToken)
      {
        super.deinstall(c);
      }
    }

    /**
     * Returns the highlight array under the lock; highlight and removeHighlights iterate over this
     * array while calling removeHighlight.
     */
    @Override
    public Highlighter.Highlight[] getHighlights()
    {
      synchronized (gAccessToken)
      {
        return super.getHighlights();
      }
    }

    @Override
    public void install(final JTextComponent c)
    {
      synchronized (gAccessToken)
      {
        super.install(c);
      }
    }

    /**
     * Painting holds the lock, so it never sees a highlight list that a search is halfway through
     * rebuilding.
     */
    @Override
    public void paint(final Graphics g)
    {
      synchronized (gAccessToken)
      {
        super.paint(g);
      }
    }

    /**
     * Layered painting is serialized in the same way as plain painting.
     */
    @Override
    public void paintLayeredHighlights(final Graphics g, final int p0, final int p1, final Shape viewBounds, final JTextComponent editor, final View view)
    {
      synchronized (gAccessToken)
      {
        super.paintLayeredHighlights(g, p0, p1, viewBounds, editor, view);
      }
    }

    /**
     * Clearing every highlight is serialized with the search thread as well.
     */
    @Override
    public void removeAllHighlights()
    {
      synchronized (gAccessToken)
      {
        super.removeAllHighlights();
      }
    }

    /**
     * Single removals, which highlight and removeHighlights issue in a loop, each take the lock.
     */
    @Override
    public void removeHighlight(final Object tag)
    {
      synchronized (gAccessToken)
      {
        super.removeHighlight(tag);
      }
    }
  }

  // History viewers
  private final OVHistoryViewer gRecentFilesViewer = new OVHistoryRecentFilesViewer();
  /**
   * All four history lists are wired the same way in the constructor: a deleting icon, a name, a
   * font, a shared key listener, a scroll listener and an open-on-select listener. setCore then
   * hands them to the core.
   */
  private final OVHistoryViewer gPopularFilesViewer = new OVHistoryPopularFilesViewer();
  private final OVHistoryViewer gRecentFoldersViewer = new OVHistoryRecentFoldersViewer();
  private final OVHistoryViewer gPopularFoldersViewer = new OVHistoryPopularFoldersViewer();

    /**
     * Builds the static part of the UI. It places the viewers, wires the history lists, the update
     * listeners, the drop targets and the key and focus sinks, and ends on the wait page. gCore is
     * still null throughout, so each core-dependent value takes its fallback. initListeners and
     * setCore must follow before the window reacts to user input.
     */
    public OVGUIControl(OVGUI gui) {
        super();
        gGUI = gui;

        // Settings-family pages mapped to the menu button that looks pressed while that page is
        // shown. showPage looks the new page up here into gMenuDownButton, which is null for every
        // page not in this map.
        gDownButtons.put(12, gGUI.btnMenuSettings);
        gDownButtons.put(14, gGUI.btnMenuPrintSettings);
        gDownButtons.put(13, gGUI.btnMenuSaveSettings);
        gDownButtons.put(15, gGUI.btnMenuInfoSettings);
        gDownButtons.put(16, gGUI.btnMenuShortcuts);
        gDownButtons.put(17, gGUI.btnMenuAbout);

        // Installs the locking highlighter before any search can add highlights to the XML pane.
        gGUI.meXML.setHighlighter(new OVHighlighter());
        gGUI.paError.setVisible(false);
        gGUI.btnThumbsUp.setVisible(false);
        gGUI.btnThumbsDown.setVisible(false);
        // Minimum, preferred and current size are all 900 by 810, so the window opens at its
        // minimum; setCompactUI later sets all three to 900 by 850.
        gGUI.setMinimumSize(new Dimension(900, 810));
        gGUI.setPreferredSize(new Dimension(900, 810));
        gGUI.setSize(new Dimension(900, 810));

        // Constraints for the single grid cell of paImageViewer: fill both ways with full weight,
        // so the image viewer takes the whole panel.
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
        // setLayer puts the image viewer in layer 0; the plate viewer goes into layer 1 below, so
        // it is painted over the image.
        gGUI.paImageViewer.setLayer(gImageViewer, 0);

        gbc.anchor = GridBagConstraints.NORTHEAST;
        gbc.fill = GridBagConstraints.NONE;
        // The plate viewer reuses the same grid cell but, with fill NONE and anchor NORTHEAST,
        // keeps its fixed 100 by 100 size in the top-right corner instead of stretching.
        gPlateViewer.setMinimumSize(new Dimension(100, 100));
        gPlateViewer.setPreferredSize(new Dimension(100, 100));
        gPlateViewer.setIndex(1);
        gPlateViewer.showImages();
        gPlateViewer.setFit(true);
        gGUI.paImageViewer.add(gPlateViewer, gbc);
        // The plate viewer is layered on top of the image viewer
        gGUI.paImageViewer.setLayer(gPlateViewer, 1);
        gGUI.laFingerprint.setText("");
        gGUI.laFilename.setText("");

        int defaultAdditionalWait = gCore == null ? 0 : JGSMDHString.toInteger(gCore.getProperty("additionalWait", "0"), 0);
        // gCore is still null here, so defaultFitDiscard is 3 and the video viewer starts with a
        // zoom limit of 3. updateViewer replaces the limit with the videoDiscardLimit property
        // once fit mode is applied with a core.
        int defaultFitDiscard = gCore == null ? 3 : JGSMDHString.toInteger(gCore.getProperty("videoDiscardLimit", "1"), 1);

        gVideoViewer.setZoomLimit(defaultFitDiscard);

        gGUI.pgVideoViewer.add(gVideoViewer);
        gGUI.paHistogram.add(gHistogramViewer);

        // The source viewer takes the panel font so the core-driven font scaling in updateFontSize
        // reaches its text as well.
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
        // Thumbnails stay hidden until the thumbs update listener shows them on a page outside 0,
        // 1, 2, 3, 19, 20, 21 and 22.
        gThumbnails.setVisible(false);

        // Print preview image: fitted, centered and bordered on white. updatePreview later sets
        // its image and sizes it to the rendered page.
        gPrintPreview.setFit(1);
        gPrintPreview.setCenter(true);
        gPrintPreview.setBackground(Color.white);
        gPrintPreview.setBorderColor(OVColors.clGrayDark);

        gGUI.paSPPPreview.add(gPrintPreview);

        // Deleting icon shared by all four history lists; an IOException while reading leaves it
        // null, and null is then passed to every list.
        BufferedImage dimage;
        try {
            dimage = ImageIO.read(getClass().getResource("/offlineviewer/resources/edit-clear64.png"));
        } catch (IOException e) {
            dimage = null;
        }

        // Shared by both history combo boxes. From the two selections it derives which of the four
        // history panels show, gives each panel a quarter of the history page height and, when
        // fired by a real event, stores both choices in the core. A null event marks a
        // programmatic call that only lays the panels out.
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

            // Reads both combo indices on every call, so either combo changing recomputes the full
            // layout from the current state of both.
            @Override
            public void actionPerformed(ActionEvent ae) {
                int filesFolderIndex = gGUI.cbHistoryFilesFolders.getSelectedIndex();
                int popularRecentIndex = gGUI.cbHistoryPopularRecent.getSelectedIndex();
                // filesFolderIndex 0 shows files, 1 folders, 2 and 3 both; popularRecentIndex 0
                // shows recent, 1 popular, 2 and above both.
                boolean filesVisible = filesFolderIndex == 0 || filesFolderIndex >= 2;
                boolean foldersVisible = filesFolderIndex == 1 || filesFolderIndex >= 2;
                boolean recentVisible = popularRecentIndex == 0 || popularRecentIndex >= 2;
                boolean popularVisible = popularRecentIndex == 1 || popularRecentIndex >= 2;
                // Index 3 swaps the pairing for folders: folders are listed under the opposite
                // recent or popular choice. Example: filesFolderIndex 3 with popularRecentIndex 0
                // shows recent files, and since recentFoldersVisible comes out false and
                // popularFoldersVisible true, it shows popular folders beside them.
                boolean foldersInverted = filesFolderIndex == 3;
                boolean recentFoldersVisible = (recentVisible && !foldersInverted) || (popularVisible && foldersInverted);
                boolean popularFoldersVisible = (popularVisible && !foldersInverted) || (recentVisible && foldersInverted);

                gGUI.paHistoryRecentFiles.setVisible(filesVisible && recentVisible);
                gGUI.paHistoryPopularFiles.setVisible(filesVisible && popularVisible);
                gGUI.paHistoryRecentFolders.setVisible(foldersVisible && recentFoldersVisible);
                gGUI.paHistoryPopularFolders.setVisible(foldersVisible && popularFoldersVisible);

                // Every panel, shown or hidden, is fixed to the page width and a quarter of the
                // page height. Example: with a 800 pixel high history page each panel is 200 high,
                // however many of them are visible.
                Dimension size = gGUI.pgHistory.getSize();
                setSizes(gGUI.paHistoryRecentFiles, size.width, size.height / 4);
                setSizes(gGUI.paHistoryPopularFiles, size.width, size.height / 4);
                setSizes(gGUI.paHistoryRecentFolders, size.width, size.height / 4);
                setSizes(gGUI.paHistoryPopularFolders, size.width, size.height / 4);

                gGUI.pgHistory.revalidate();
                // Sends both choices and then Save. A null event, as from the constructor or from
                // addActionListeners, skips this, so loading the combos from settings does not
                // write those settings straight back.
                if (gCore != null && ae != null) {
                    gCore.doAction("SetHistoryFilesFolders", gCurrentPage, String.valueOf(filesFolderIndex));
                    gCore.doAction("SetHistoryPopularRecent", gCurrentPage, String.valueOf(popularRecentIndex));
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
        // Focusable so showPage and the Enter handling of the history filter can move keyboard
        // focus onto the list.
        gRecentFilesViewer.setFocusable(true);

        // One OVHistoryViewerKeyListener serves both the list and its scroll pane, so keys reach
        // it whichever of the two holds focus.
        OVHistoryViewerKeyListener recentFilesListener = new OVHistoryViewerKeyListener(gGUI.spHistoryRecentFiles, gRecentFilesViewer);
        gRecentFilesViewer.addKeyListener(recentFilesListener);
        gGUI.spHistoryRecentFiles.addKeyListener(recentFilesListener);
        gGUI.spHistoryRecentFiles.getVerticalScrollBar().setUnitIncrement(16);
        // Calls updateMousePosition only once a scroll has settled (getValueIsAdjusting false),
        // not on every intermediate step of a thumb drag.
        gGUI.spHistoryRecentFiles.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {

            @Override
            public void adjustmentValueChanged(AdjustmentEvent ae) {
                if (!ae.getValueIsAdjusting()) {
                    gRecentFilesViewer.updateMousePosition();
                }
            }
        });

        // Opening from the recent files list; the three other lists use the same handler.
        gRecentFilesViewer.addViewerListener(new OVHistoryViewerListener() {

            @Override
            public void fileSelected(File file) {
                // A picked file is opened only if it still exists. showPage(1) runs first, so
                // gCurrentPage is 1 when Open is sent, and the core receives page 1 as the origin.
                if (file != null && file.exists()) {
                    showPage(1);
                    gCore.doAction("Open", gCurrentPage, JGSMDHFile.getFullPath(file));
                }
            }
        });

        // The period combo retypes the popular files list. The cast relies on the field holding an
        // OVHistoryPopularFilesViewer, as its initializer does.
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

        // Recent folders list, wired the same way as the two file lists.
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

        // Period combo for popular folders, mirroring the popular files combo and relying on the
        // same kind of cast.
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

        // Window icon from the bundled resource; a read failure leaves the default icon.
        try {
            BufferedImage image = ImageIO.read(getClass().getResource("/offlineviewer/resources/favicon.png"));
            gGUI.setIconImage(image);
        } catch (IOException e) {
            // The window icon is optional; a missing icon is ignored.
        }

        // Menu update listener: recomputes toggled, enabled, active and visible state for the side
        // and bottom menu buttons, then the separators, bars and video controls that depend on
        // them. Almost every state change in this class ends with update(null, Color.white) on it.
        gMenuUpdateListener = new OfflineViewerUpdateListener() {
            // gUpdating marks an update in progress and gWantUpdate records that another one was
            // asked for meanwhile. Nested requests, such as those fired by the scroll bar change
            // listener when update sets its value, are folded into one rerun at the end instead of
            // recursing.
            private boolean gUpdating = false;
            private boolean gWantUpdate = false;

            @Override
            public void click(RoundRectButton sender) {
                // Button names start with btnMenu, which is cut off to form the action:
                // btnMenuZoomIn becomes ZoomIn.
                OVGUIControl.this.buttonClicked(sender.getName().substring("btnMenu".length()));
            }

            @Override
            public void select(JRadioButton sender) {
                // Do nothing
            }

            // Recomputes either every RoundRectButton directly in paMenu and paBottomMenu
            // (orgsender null) or just the one hovered button, reading core state and falling back
            // to neutral values when no core is set.
            @Override
            public void update(RoundRectButton orgsender, Color background) {
                if (gUpdating) { // Suppress tons of re-renders
                    gWantUpdate = true;
                    return;
                }
                gUpdating = true;
                gWantUpdate = false;
                // Page at the start of the pass, compared at the end. If a nested call switched
                // pages, the values computed here are stale, so update runs again.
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
                // Page 0 is treated like the image page 4 when matching the page lists below, so
                // buttons listed for page 4 are also visible on the start page. Enablement still
                // uses gCurrentPage, so most of them stay disabled there.
                int lookalikepage = gCurrentPage == 0 ? 4 : gCurrentPage;
                int vidIndex = gVideoViewer.getVideoIndex();
                // getFrameCount gives one count per video, and vidIndex picks the count for the
                // video shown; the button rules and the position bar use it.
                int frameCount = gCore == null ? 0 : gCore.getFrameCount()[vidIndex];
                int index = gVideoViewer.getFrameIndex();
                // Continuous frame index across all videos, used to ask the core how many frames
                // are already rendered at the current zoom, shift and tonemap; the progress bar
                // shows that number.
                int totalIndex = gCore == null ? index : gCore.getContinuousIndex(vidIndex, index);
                int renderedFrameCount = gCore == null ? 0 : gCore.getRenderedFrameCount(totalIndex, gVideoViewer.getAppliedZoom(), gVideoViewer.getShift(), gVideoViewer.isTonemapped());
                int discard = gCore == null ? 0 : gCore.getDiscard(gCurrentPage);
                int brightness = gCore == null ? 0 : gCore.getBrightness(gCurrentPage);
                boolean tonemap = gCore == null ? false : gCore.isTonemapped(gCurrentPage);
                boolean drawpolygon = gCore == null ? false : gCore.isDrawPloygon(gCurrentPage);
                boolean settingsChanged = gCore == null ? false : gCore.isSettingsChanged();
                boolean fit = gCore == null ? false : gCore.isFit(gCurrentPage);
                boolean rendering = gVideoRendering;
                int orientation = gCore == null ? 0 : gPrintOrientation;
                // An overlay setting of none, compared ignoring case, makes overlayVisible false.
                // The three button function settings then decide whether each overlay button stays
                // enabled in that case: any value but move counts as toggle and keeps it enabled.
                String overlay = gCore == null ? "none" : gCore.getSetting("overlay", "none");
                boolean overlayVisible = !overlay.equalsIgnoreCase("none");
                boolean overlayEnabled = gCore == null ? false : gCore.isOverlayEnabled();
                String overlayButtonFunc = gCore == null ? "toggle" : gCore.getSetting("overlayButtonFunc", "toggle");
                String violatorMarkerOverlayButtonFunc = gCore == null ? "toggle" : gCore.getSetting("violatorMarkerOverlayButtonFunc", "toggle");
                String triggerlinesOverlayButtonFunc = gCore == null ? "toggle" : gCore.getSetting("triggerlinesOverlayButtonFunc", "toggle");
                boolean overlayButtonFuncToggle = !overlayButtonFunc.equalsIgnoreCase("move");
                boolean violatorMarkerOverlayButtonFuncToggle = !violatorMarkerOverlayButtonFunc.equalsIgnoreCase("move");
                boolean triggerlinesOverlayButtonFuncToggle = !triggerlinesOverlayButtonFunc.equalsIgnoreCase("move");

                boolean isOverlayVisible = gCore == null ? false : gCore.isOverlayVisible();
                boolean isTriggerLinesOverlayVisible = gCore == null ? false : gCore.isTriggerLinesOverlayVisible();
                boolean isViolatorMarkerOverlayVisible = gCore == null ? false : gCore.isViolatorMarkerOverlayVisible();
                boolean isLanesOverlayVisible = gCore == null ? false : gCore.isLanesverlayVisible();
                boolean isANPROverlayVisible = gCore == null ? false : gCore.isANPRoverlayVisible();

                // Toggle states are copied from the core before the loop, so the active look
                // computed in the loop agrees with them.
                gGUI.btnMenuZoomFit.setToggled(fit);
                gGUI.btnMenuTonemap.setToggled(tonemap);
                gGUI.btnMenuOverlay.setToggled(isOverlayVisible);
                gGUI.btnMenuOverlayTriggerline.setToggled(isTriggerLinesOverlayVisible);
                gGUI.btnMenuOverlayVM.setToggled(isViolatorMarkerOverlayVisible);
                gGUI.btnMenuOverlayLanes.setToggled(isLanesOverlayVisible);
                gGUI.btnMenuOverlayANPR.setToggled(isANPROverlayVisible);
                // The bottom menu hides on page 0 and on print preview page 10. Its separator
                // hides on 10 only, because page 0 is matched here as 4.
                gGUI.paBottomMenu.setVisible(lookalikepage != 10 && gCurrentPage != 0);
                gGUI.lnBottomSeparator.setVisible(lookalikepage != 10);
                // Repeat mode is read once so the loop can draw the repeat button as active.
                boolean repeat = gVideoViewer.isVideoRepeating();

                // History clear is always enabled. Any other button needs a page other than 1, 2
                // and 3, and a page other than 0 unless it is Open, the low settings button, or
                // next/previous file with a file selected. Further: zoom in needs discard above 0
                // or fit, zoom out discard below 4 or fit, brighter brightness below 4 or tonemap,
                // darker above 0 or tonemap, previous/next frame a frame to move to, Undo a
                // settings change, and Save a change or page 4, 5, 7, 19 or 20. Example: discard 0
                // without fit disables zoom in.
                for (RoundRectButton sender : senders) {

                    // Controls are disabled on the start, password and settings warning pages
                    boolean btnEnabled = sender == gGUI.btnMenuHistoryClear || ((sender == gGUI.btnMenuOpen || sender == gGUI.btnMenuSettingsLo || ((sender == gGUI.btnMenuFileNext || sender == gGUI.btnMenuFilePrevious) && gCore != null && gCore.getSelectedFile() != null) || gCurrentPage != 0) && (sender != gGUI.btnMenuZoomIn || discard > 0 || fit) && (sender != gGUI.btnMenuZoomOut || discard < 4 || fit) && (sender != gGUI.btnMenuVideoPrevious || gVideoViewer.getFrameIndex() > 0) && (sender != gGUI.btnMenuVideoNext || gVideoViewer.getFrameIndex() < frameCount - 1) && (sender != gGUI.btnMenuBrighter || brightness < 4 || tonemap) && (sender != gGUI.btnMenuDarker || brightness > 0 || tonemap) && (sender != gGUI.btnMenuOverlay || overlayVisible || overlayButtonFuncToggle) && (sender != gGUI.btnMenuOverlayVM || overlayVisible || violatorMarkerOverlayButtonFuncToggle) && (sender != gGUI.btnMenuOverlayTriggerline || overlayVisible || triggerlinesOverlayButtonFuncToggle) && (sender != gGUI.btnMenuSave || gCurrentPage == 4 || gCurrentPage == 20 || gCurrentPage == 19 || gCurrentPage == 5 || gCurrentPage == 7 || settingsChanged) && (sender != gGUI.btnMenuUndo || settingsChanged) && gCurrentPage != 2 && gCurrentPage != 3 && gCurrentPage != 1);

                    // The active look needs the button enabled and also pressed for the page,
                    // hovered, or matching a toggled state: tonemap, fit, repeat, print
                    // orientation 0 for landscape or 1 for portrait, or the matching overlay
                    // shown.
                    OVGUIHelper.setButtonActive(sender, btnEnabled && (sender == gMenuDownButton || sender == gActiveButton || sender == gGUI.btnMenuTonemap && tonemap || sender == gGUI.btnMenuZoomFit && fit || sender == gGUI.btnMenuVideoRepeat && repeat || sender == gGUI.btnMenuPrintPreviewLandscape && orientation == 0 || sender == gGUI.btnMenuPrintPreviewPortrait && orientation == 1 || sender == gGUI.btnMenuOverlay && isOverlayVisible || sender == gGUI.btnMenuOverlayTriggerline && isTriggerLinesOverlayVisible || sender == gGUI.btnMenuOverlayVM && isViolatorMarkerOverlayVisible || sender == gGUI.btnMenuOverlayLanes && isLanesOverlayVisible || sender == gGUI.btnMenuOverlayANPR && isANPROverlayVisible), background);
                    sender.setEnabled(btnEnabled);

                    // Pages on which each button is visible; buttons not listed show on pages 4 to
                    // 7. The histogram button gets an empty list, so this loop hides it on every
                    // page.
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

                    // History clear starts out visible whatever its page list says, so it shows on
                    // every page the menu listener handles.
                    boolean isVisible = sender == gGUI.btnMenuHistoryClear; // Multi page history clear feature
                    for (int page : pages) {
                        if (page == lookalikepage) {
                            isVisible = true;
                            break;
                        }
                    }

                    // The overlay button is hidden outright when the core reports overlays
                    // disabled, overriding its page list.
                    if(sender == gGUI.btnMenuOverlay && !overlayEnabled){
                        sender.setVisible(false);
                    }
                    else{
                        sender.setVisible(isVisible);
                    }
                }



                // On the image page the polygon toggle shows only when a "Polygon" overlay plugin
                // is loaded and the overlay settings label is shown, as it is while overlays are
                // enabled.
                if (gCore != null && gCore.gOverlayPlugins != null && gCurrentPage == 4 && gGUI.laSettingsOverlay.isVisible()) {
                    // enableOverlayToggleButtons first hides the four overlay buttons, then shows
                    // those whose plugins are loaded. This overrides the page-list visibility from
                    // the loop, but only on page 4 with the overlay settings label showing.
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

                // Separators follow the visibility of the buttons they group, so they are computed
                // after the loop and after the forced hides above.
                gGUI.sepMenuSettings.setVisible(gGUI.btnMenuSettings.isVisible() || gGUI.btnMenuSaveSettings.isVisible() || gGUI.btnMenuPrintSettings.isVisible() || gGUI.btnMenuInfoSettings.isVisible() || gGUI.btnMenuShortcuts.isVisible());
                gGUI.sepMenuAbout.setVisible(gGUI.btnMenuAbout.isVisible());
                gGUI.sepMenuPrint.setVisible(gGUI.btnMenuPrintPreviewLandscape.isVisible());
                gGUI.sepMenuSettingsLo.setVisible(gGUI.btnMenuSettingsLo.isVisible());
                gGUI.sepMenuClose.setVisible(gGUI.btnMenuClose.isVisible());
                gGUI.sepMenuHistogram.setVisible(gGUI.btnMenuHistogram.isVisible());
                gGUI.sepMenuFile.setVisible(gCurrentPage != 17);

                // The zoom and brightness bars mirror the viewer of page 4 or 5. The zoom bar
                // shows 4 minus the viewer zoom, so zoom 0 reads 4 and zoom 4 reads 0.
                GSMDViewer viewer = gCurrentPage == 5 ? gVideoViewer : (gCurrentPage == 4 ? gImageViewer : null);
                if (viewer != null) {
                    gGUI.pbBrightness.setValue(viewer.getShift());
                    gGUI.pbZoom.setValue(4 - viewer.getZoom());
                }
                // Both bars are hidden on every page other than the image and video pages.
                gGUI.pbZoom.setVisible(gCurrentPage == 4 || gCurrentPage == 5);
                gGUI.pbBrightness.setVisible(gCurrentPage == 4 || gCurrentPage == 5);

                // Frame info and the position bar show only on the video page; the render icon and
                // progress bar also need gVideoRendering, set by updateRender.
                gGUI.laMenuVideoInfo.setVisible(gCurrentPage == 5);
                gGUI.sbMenuVideoPosition.setVisible(gCurrentPage == 5);
                gGUI.icoMenuVideoRender.setVisible(gCurrentPage == 5 && rendering);
                gGUI.pbMenuVideoProgress.setVisible(gCurrentPage == 5 && rendering);
                gGUI.paMenuBottomFill.setVisible(gCurrentPage != 5 && gCurrentPage != 7);

                gGUI.laWaitTitle.setVisible(gCurrentPage == 1);
                gGUI.paWaitDetails.setVisible(gCurrentPage == 1);
                gGUI.icoWaitBottom.setVisible(gCurrentPage == 1);

                // The XML find panel follows the visibility of the find button. It is resized to
                // the bottom menu width only when that visibility changes, so the layout is not
                // redone on every update.
                if (gGUI.btnMenuXMLFind.isVisible() != gGUI.paMenuXMLFind.isVisible()) {
                    gGUI.paMenuXMLFind.setVisible(gGUI.btnMenuXMLFind.isVisible());
                    Dimension dims = new Dimension(gGUI.paBottomMenu.getSize().width, gGUI.paMenuXMLFind.getPreferredSize().height);
                    gGUI.paMenuXMLFind.setMinimumSize(dims);
                    gGUI.paMenuXMLFind.setPreferredSize(dims);
                    gGUI.paMenuXMLFind.setSize(dims);
                    gGUI.paBottomMenu.revalidate();
                }
                // Keeps the position bar on the last frame while frames are still arriving. If the
                // viewer sat at or past the old maximum and the maximum grew, it jumps to the new
                // end. Example: old maximum 49 at frame 49 with frameCount now 80 gives maximum
                // 79, so the viewer steps to 79.
                int findex = gVideoViewer.getFrameIndex();
                int oldMaximum = gGUI.sbMenuVideoPosition.getMaximum();
                boolean atEnd = oldMaximum >= 0 && findex >= oldMaximum;
                gGUI.sbMenuVideoPosition.setMaximum(gCore == null ? findex : frameCount - 1);
                if (atEnd && oldMaximum < gGUI.sbMenuVideoPosition.getMaximum()) {
                    int endPosition = Math.max(findex, gGUI.sbMenuVideoPosition.getMaximum());
                    gVideoViewer.stepTo(endPosition);
                    gGUI.sbMenuVideoPosition.setValue(endPosition);
                } else {
                    gGUI.sbMenuVideoPosition.setValue(findex);
                }
                // The frame counter is one-based: frame index 0 of 80 frames reads 1/80.
                gGUI.laMenuVideoInfo.setText(String.valueOf(gVideoViewer.getFrameIndex() + 1) + "/" + String.valueOf(frameCount));

                gGUI.pbMenuVideoProgress.setMaximum(frameCount);
                gGUI.pbMenuVideoProgress.setValue(renderedFrameCount);

                // setIcon runs only when the shown icon is not already the right one for
                // gVideoPlaying.
                if (gVideoPlaying) {
                    if (gGUI.btnMenuVideoPlayPause.getIcon() != gPauseIcon) {
                        gGUI.btnMenuVideoPlayPause.setIcon(gPauseIcon);
                    }
                } else {
                    if (gGUI.btnMenuVideoPlayPause.getIcon() != gPlayIcon) {
                        gGUI.btnMenuVideoPlayPause.setIcon(gPlayIcon);
                    }
                }

                // The guard is released before the rerun so the recursive call is not swallowed.
                // The rerun always covers every button, whether a request came in during this pass
                // or the page changed.
                gUpdating = false;
                if (gWantUpdate || updatePage != gCurrentPage) {
                    update(null, background);
                }
            }

            // Toggle buttons that linkButtons finds in the menu panels end up here and switch
            // polygon drawing on the image viewer to match their selected state, without a core
            // action.
            @Override
            public void click(JToggleButton sender) {
                if(sender.isSelected()){
                    gImageViewer.setDrawPolygon(true);
                }
                else{
                    gImageViewer.setDrawPolygon(false);
                }
            }
        };

        // Thumbs update listener: enables and shows the thumbnail column buttons per page and sets
        // which kinds of thumbnail gThumbnails lists.
        gThumbsUpdateListener = new OfflineViewerUpdateListener() {

            @Override
            public void click(RoundRectButton sender) {
                // Thumbnail buttons carry a btn prefix, so btnThumbsUp yields ThumbsUp, which
                // buttonClicked turns into a scroll of -10.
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

                    // Disabled on pages -1, 0, 1, 2 and 3. The up button is also disabled when the
                    // strip is scrolled to its start, and the down button when it is at its end.
                    boolean btnEnabled = gCurrentPage != 0 && gCurrentPage != -1 && gCurrentPage != 2 && gCurrentPage != 3 && gCurrentPage != 1 && (sender != gGUI.btnThumbsUp || !gThumbnails.isScrollAtStart()) && (sender != gGUI.btnThumbsDown || !gThumbnails.isScrollAtEnd());

                    OVGUIHelper.setButtonActive(sender, btnEnabled && sender == gActiveButton, background);
                    // setEnabled is called only on a real change, unlike in the menu listener.
                    if (sender.isEnabled() != btnEnabled) {
                        sender.setEnabled(btnEnabled);
                    }
                    // Visible on pages 4, 5, 6, 7 and 10. The two scroll buttons are also hidden
                    // in the compact UI, where setCompactUI hides them as well.
                    if (sender == gGUI.btnThumbsUp || sender == gGUI.btnThumbsDown) {
                        sender.setVisible((lookalikepage == 4 || lookalikepage == 5 || lookalikepage == 6 || lookalikepage == 7 || lookalikepage == 10) && !gCompactUI);
                    } else {
                        sender.setVisible(lookalikepage == 4 || lookalikepage == 5 || lookalikepage == 6 || lookalikepage == 7 || lookalikepage == 10);
                    }
                }

                // The column hides on pages 0 and 12 to 18, and on print preview page 10 when the
                // core has no print plugin. The separator uses the same list without the page 10
                // rule.
                gGUI.paThumbs.setVisible(gCurrentPage != 12 && gCurrentPage != 13 && gCurrentPage != 14 && gCurrentPage != 15 && gCurrentPage != 16 && gCurrentPage != 17 && gCurrentPage != 18 && gCurrentPage != 0 && (gCurrentPage != 10 || gCore.getPrintPlugin() != null));
                gGUI.lnThumbSeparator.setVisible(gCurrentPage != 12 && gCurrentPage != 13 && gCurrentPage != 14 && gCurrentPage != 15 && gCurrentPage != 16 && gCurrentPage != 18 && gCurrentPage != 0 && gCurrentPage != 17);

                gThumbnails.setVisible(gCurrentPage != 0 && gCurrentPage != 2 && gCurrentPage != 3 && gCurrentPage != 1 && gCurrentPage != 20 && gCurrentPage != 19 && gCurrentPage != 21 && gCurrentPage != 22);
                // Still and video thumbnails show only outside pages 10 and 11, and only if the
                // core has at least one image or at least one frame in the first video. Page 10
                // shows the custom thumbnails instead, which pick the print preview page.
                gThumbnails.setShowStills(gCore == null ? false : (gCurrentPage != 10 && gCurrentPage != 11 && gCore.getImageCount() > 0));
                gThumbnails.setShowVideo(gCore == null ? false : (gCurrentPage != 10 && gCurrentPage != 11 && gCore.getFrameCount()[0] > 0));
                gThumbnails.setShowXML(gCurrentPage != 10 && gCurrentPage != 11);
                gThumbnails.setShowCustom(gCurrentPage == 10);
            }

            @Override
            public void click(JToggleButton sender) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };

        // Password page listener; its buttons carry a btn prefix, which is removed to form the
        // action, as with btnPasswordOK.
        gPasswordUpdateListener = new OfflineViewerUpdateListener() {

            @Override
            public void click(RoundRectButton sender) {
                OVGUIControl.this.buttonClicked(sender.getName().substring("btn".length()));
            }

            @Override
            public void select(JRadioButton sender) {
                // Do nothing
            }

            // Every RoundRectButton directly in pgViewerPassword is enabled and visible; only the
            // hover look depends on gActiveButton.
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

        // Settings warning listener; names start with btnSettingsWarning, which is removed to form
        // the action.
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

        // Error panel listener: its click discards the current page's error rather than sending an
        // action.
        gErrorUpdateListener = new OfflineViewerUpdateListener() {

            @Override
            public void click(RoundRectButton sender) {
                // Removes only the error stored for the current page, then refreshes, which hides
                // the panel when that page has no error left.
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
                    // The panel is shown or hidden inside the loop, once per button in paError.
                    // Title and text go through getText each time, so updateTexts retranslates a
                    // shown error by calling update.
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

        // Settings page listener; names start with btnSettings, so btnSettingsX yields the action
        // X.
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
        // The language list starts empty; updateSettings fills it from the core's languages.
        gGUI.cbSettingsLanguage.removeAllItems();

        gGUI.laDrop.setToolTipText(null);
        // The drop listener accepts drags only when OVGUIHelper recognises one of the offered
        // flavors. On drop it reads the files either as lines of text (type 1) or as a file list
        // (type 2), then shows the wait page and sends Open for each file.
        gDropTargetListener = new DropTargetListener() {

            // Unsupported content is rejected as soon as the drag enters and again on each move,
            // so it cannot be dropped.
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                Transferable tr = dtde.getTransferable();
                DataFlavor[] flavors = tr.getTransferDataFlavors();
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

            // Builds a File array from the drop data and opens it; read failures end the drop as
            // failed without opening anything.
            @Override
            public void drop(DropTargetDropEvent dtde) {
                Transferable tr = dtde.getTransferable();
                DataFlavor[] flavors = tr.getTransferDataFlavors();
                DataFlavorInfo flavorInfo = OVGUIHelper.getSupportedDataFlavor(flavors);
                List list;
                ArrayList<File> vFiles = new ArrayList<File>();
                File[] files;
                int index = 0;
                // Flavor type 1: text with one file per line
                if (flavorInfo.getFlavorType() == 1) {
                    // acceptDrop comes before the data is read, which the drag and drop API
                    // requires before getTransferData or a text reader may be used.
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        // Reads the text flavor line by line; a line is either an existing path or
                        // a file URI.
                        BufferedReader read = new BufferedReader(flavorInfo.getFlavor().getReaderForText(tr));
                        String filename = read.readLine();
                        while (filename != null) {
                            try {
                                File tst = new File(filename);// check if file exists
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
                    // Copies the collected files into an array in drop order.
                    files = new File[vFiles.size()];
                    for (File vFile : vFiles) {
                        files[index] = vFile;
                        index++;
                    }
                    // Drags that start inside this application are accepted but open nothing. Each
                    // file shows the wait page and sends Open with its canonical path, or with its
                    // absolute path if resolving the canonical one throws.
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
                    // The drop is reported complete even when it came from inside the application
                    // and opened nothing.
                    dtde.dropComplete(true);
                // Flavor type 2: a list of files
                } else if (flavorInfo.getFlavorType() == 2) {
                    // The list flavor is accepted the same way before its data is read.
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        list = (List)tr.getTransferData(flavorInfo.getFlavor());
                    } catch (UnsupportedFlavorException ex) {
                        dtde.dropComplete(false);
                        return;
                    } catch (IOException ex) {
                        dtde.dropComplete(false);
                        return;
                    }
                    // Each element of the transferred list is cast to File and kept in order.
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

        // The same listener serves every drop surface, including each history panel, its scroll
        // pane, list panel and list, so a drop anywhere on the image, video, XML or history page
        // opens files.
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

        // Main key sink: keyTyped handles Alt shortcuts, keyPressed steps video frames with
        // hold-to-repeat timing, and keyReleased handles per-page keys such as Escape, F3 and the
        // page keys.
        gMainKeySink = new KeyListener() {
            // Press timing: gFirstPress is when the current key first went down, gLastPress the
            // last press that passed the 100 ms filter, and gLastPressKeyCode that key, reset to
            // VK_CLEAR on release.
            private long gFirstPress = 0;
            private long gLastPress = 0;
            private int gLastPressKeyCode = KeyEvent.VK_CLEAR;

            // Release timing, kept apart from presses and based on the event time rather than the
            // clock.
            private long gLastRelease = 0;
            private int gLastReleaseKeyCode = KeyEvent.VK_CLEAR;

            // Alt+digit target. On pages 4 to 7 it shows image index on the image page. On print
            // preview page 10 it asks the core to preview that page in the current orientation:
            // index 2 in portrait sends 2,1.
            private void selectImage(int index) {
                if (gCurrentPage == 6 || gCurrentPage == 4 || gCurrentPage == 5 || gCurrentPage == 7) {
                    gImageViewer.showImages();
                    gImageViewer.setIndex(index);
                    showPage(4);
                } else if (gCurrentPage == 10 && gCore != null) {
                    gCore.doAction("PrintPreviewPage", gCurrentPage, String.valueOf(index) + "," + String.valueOf(gPrintOrientation));
                }
            }

            // On pages 4, 6 and 7 it switches the video viewer to video, steps it with -1 and
            // shows the video page; on the video page itself it toggles play and pause.
            private void selectVideo() {
                if (gCurrentPage == 6 || gCurrentPage == 4 || gCurrentPage == 7) {
                    gVideoViewer.showVideo();
                    // Stepping before showPage means the page opens with the viewer already
                    // positioned.
                    gVideoViewer.stepTo(-1);
                    showPage(5);
                } else if (gCurrentPage == 5) {
                    buttonClicked("VideoPlayPause");
                }
            }

            // The source page 22 opens only from the info, image and XML pages.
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

            // Only Alt combinations count. Digits 1 to 9 select images 0 to 8 and 0 selects image
            // 9; the letters map to video, XML, darker, brighter, overlay, save, save video,
            // print, open, settings, about and source, each limited to the pages where it applies.
            @Override
            public void keyTyped(KeyEvent ke) {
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
                    // Alt+0 selects the tenth image, index 9, following the keyboard row order.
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

                    // Alt+m on the image page sends AnimOverlay, then starts a thread with a
                    // JGSMDRunnable built with 100 that refreshes the menu, so the overlay buttons
                    // are redrawn after the action.
                    case 'm':
                        if (gCurrentPage == 4) {
                            buttonClicked("AnimOverlay");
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
                    // Alt+p is ignored while a text field has focus, and needs the print button to
                    // be visible on the current page.
                    case 'p':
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

            // Frame stepping happens on press so it can repeat while an arrow is held. Presses of
            // the same key closer than 100 ms apart are dropped without updating the timestamps.
            @Override
            public void keyPressed(KeyEvent ke) {
                Calendar now = Calendar.getInstance();
                long millis = now.getTimeInMillis();
                // Example of holding Right with 30 ms auto-repeat: the press at 0 ms steps;
                // repeats at 30, 60 and 90 ms are dropped; the one at 120 ms passes the filter but
                // does not step because 120 is within 1000 ms of the first press.
                if (gLastPressKeyCode == ke.getKeyCode() && millis - gLastPress < 100) {
                    return;
                }
                if (gLastPressKeyCode != ke.getKeyCode()) {
                    gFirstPress = millis;
                }
                gLastPress = millis;
                gLastPressKeyCode = ke.getKeyCode();
                if (gCurrentPage == 5) {
                    // Steps on the first press of a key and, while it is held, on filtered repeats
                    // more than one second later. After that second, stepping runs at the rate the
                    // 100 ms filter lets through.
                    if (gFirstPress == gLastPress || gLastPress > gFirstPress + 1000) {
                        if (ke.getKeyCode() == KeyEvent.VK_LEFT) {
                            buttonClicked("videoprevious");
                        } else if (ke.getKeyCode() == KeyEvent.VK_RIGHT) {
                            buttonClicked("videonext");
                        }
                    }
                }
            }

            // Most page shortcuts act on release. Releasing the pressed key resets
            // gLastPressKeyCode, so the next press of that key counts as a new first press.
            @Override
            public void keyReleased(KeyEvent ke) {
                if (gLastPressKeyCode == ke.getKeyCode()) {
                    gLastPressKeyCode = KeyEvent.VK_CLEAR;
                }
                // A release of the same key within 100 ms of the last one is dropped, which also
                // drops the copy of a release that the frame and the background panel both report.
                long millis = ke.getWhen();
                // Uses the event timestamp, so the two copies of one release, from the frame and
                // from the background panel, compare equal and the second is dropped.
                if (gLastReleaseKeyCode == ke.getKeyCode() && millis - gLastRelease < 100) {
                    return;
                }
                gLastRelease = millis;
                gLastReleaseKeyCode = ke.getKeyCode();
                // Start page: Ctrl+F focuses and selects the history filter, Ctrl+G and F3
                // refilter, and Enter in the filter moves focus to the first visible history list,
                // searched in the order recent files, popular files, recent folders, popular
                // folders.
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
                    // Pages 6 and 7: Ctrl+F and Ctrl+G work on XML page 7 only. Escape closes, F3
                    // or Enter in the find field finds the next match, Page Down and Page Up move
                    // to the previous and next file, and Up and Down move the thumbnail selection.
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
                    // The image page shares the file and thumbnail keys; Escape closes the file.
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
                    // The video page has the same keys. The arrow branches are empty because
                    // stepping is done on press.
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
                    // Any other page with the discard button showing treats Escape as discard.
                    if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        buttonClicked("discard");
                    }
                }
            }
        };

        // Focus sink: only focus gains matter; losing focus does nothing.
        gMainFocusSink = new FocusListener() {

            @Override
            public void focusGained(FocusEvent fe) {
                Object source = fe.getSource();
                // Fires for text and password fields, and only with a core. Integer.MIN_VALUE is
                // passed as the page, the same value the settings combos pass for settings not
                // tied to a page.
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

            // Each change terminates the runnable started by the previous change and starts a
            // fresh one built with 300 and false that calls XMLFind, so a burst of edits leaves
            // one pending search.
            private void startTimer() {
                if (gDelayTimer != null) {
                    gDelayTimer.terminate();
                }
                // The search runs on the new thread, which is why the highlighter serializes its
                // operations.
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

            // Same delay scheme for the history filter, ending in HistoryFind, which filters all
            // four history lists.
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

        // Self is this controller, passed to loadIcon as the reference object for loading the two
        // icons.
        Object Self = this;

        gPlayIcon = OVGUIHelper.loadIcon(Self, "media-playback-start");
        gPauseIcon = OVGUIHelper.loadIcon(Self, "media-playback-pause");

        // The window opens on the wait card with the progress card hidden. gCurrentPage moves from
        // -1 to 1, gPreviousPage takes -1, and gDesiredPage keeps its start value.
        hideProgress();
        showPage(1);
    }

	/**
	 * Installs the event handlers that forward user input to the core; call it once after the
	 * constructor. The settings combos get their item listeners while gUpdatingSettings is true,
	 * and the key and focus sinks are trapped on the window here. Handlers that check gCore do
	 * nothing until setCore supplies a core.
	 */
	public void initListeners() {
		gImageViewer.addViewerListener(new GSMDImageListener() {
			@Override
			public void viewerZoom(int value) {
				if (gCore != null)
					gCore.doAction("Zoom", gCurrentPage, String.valueOf(value));
			}
		});
		// Pointer positions are converted to image coordinates by the core and shown in laCoords,
		// which is resized to its new text after each change by revalidateCoordsLabel.
		gImageViewer.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent me) {
				// A drag clears the core's stored point, repainting only when clearMouseDif
				// returns true, and shows the plain position.
				if (gCore.clearMouseDif())
					gImageViewer.repaint();
				Point pt = gCore.getMousePositionOnImage(me.getPoint());
				gGUI.laCoords.setText("(X " + String.valueOf(pt.x) + ", Y " + String.valueOf(pt.y) + ")");
				revalidateCoordsLabel();
			}

			@Override
			public void mouseMoved(MouseEvent me) {
				Point pt = gCore.getMousePositionOnImage(me.getPoint());

				// with shift held, show the distance instead of the position
				if ((me.getModifiersEx() & 0x40) == 64) {
					// With Shift held (0x40 is InputEvent.SHIFT_DOWN_MASK) the label shows the
					// distance the core measures from its stored point, and the viewer repaints to
					// draw it. Without Shift the point is cleared and the viewer repaints only
					// when clearMouseDif returns true.
					Dimension dims = gCore.getMouseDif(pt);
					gGUI.laCoords.setText("(DX " + String.valueOf(dims.width) + ", DY " + String.valueOf(dims.height) + ")");
					gImageViewer.repaint();
				} else {
					if (gCore.clearMouseDif())
						gImageViewer.repaint();
					gGUI.laCoords.setText("(X " + String.valueOf(pt.x) + ", Y " + String.valueOf(pt.y) + ")");
				}
				revalidateCoordsLabel();
			}
		});
		// Video events set the play flag and refresh the menu; viewerVideoProgress refreshes on
		// every progress report, which keeps the position bar and counter moving.
		gVideoViewer.addViewerListener(new GSMDVideoListener() {

			@Override
			public void viewerVideoPlay() {
				gVideoPlaying = true;
				gMenuUpdateListener.update(null, Color.white);
			}

			@Override
			public void viewerVideoPause() {
				gVideoPlaying = false;
				gMenuUpdateListener.update(null, Color.white);
			}

			@Override
			public void viewerVideoStop() {
				gVideoPlaying = false;
				gMenuUpdateListener.update(null, Color.white);
			}

			@Override
			public void viewerVideoProgress(int pos, int maxpos, int max) {
				gMenuUpdateListener.update(null, Color.white);
			}

			@Override
			public void viewerZoom(int value) {
				if (gCore != null)
					gCore.doAction("Zoom", gCurrentPage, String.valueOf(value));
			}
		});

		// Thumbnail clicks switch the page and pick the item; visibility and scroll events refresh
		// the thumbnail buttons so the up and down buttons track the scroll ends.
		gThumbnails.addThumbnailsListener(new GSMDThumbnailsListener() {
			@Override
			public void thumbnailsStillClicked(int index) {
				gImageViewer.showImages();
				gImageViewer.setIndex(index);
				showPage(4);
			}

			// A video thumbnail selects that video, calls bufferVideo with -1 and then shows the
			// video page.
			@Override
			public void thumbnailsVideoClicked(int index) {
				gVideoViewer.showVideo();
				gVideoViewer.setVideoIndex(index);
				gVideoViewer.bufferVideo(-1);
				showPage(5);
			}

			@Override
			public void thumbnailsXMLClicked(int index) {
				showPage(7);
			}

			@Override
			public void thumbnailsUpdate(int[] stills, int[] videos, int[] XMLs, int[] customs) {
				gThumbsUpdateListener.update(null, Color.white);
			}

			@Override
			public void thumbnailsVisible(int[] stills, int[] videos, int[] XMLs, int[] customs) {
				gThumbsUpdateListener.update(null, Color.white);
			}

			@Override
			public void thumbnailsScrollAtStart() {
				gThumbsUpdateListener.update(null, Color.white);
			}

			@Override
			public void thumbnailsScrollAtEnd() {
				gThumbsUpdateListener.update(null, Color.white);
			}

			// Custom thumbnails appear on page 10; the data is the index and the orientation, so
			// index 1 in orientation 0 sends 1,0.
			@Override
			public void thumbnailsCustomClicked(int index) {
				// click action is used for specifying which page to use in the print preview
				if (gCore != null)
					gCore.doAction("PrintPreviewPage", gCurrentPage, String.valueOf(index) + "," + String.valueOf(gPrintOrientation));
			}
		});

		// Every RoundRectButton, radio button and toggle button directly inside these panels is
		// linked to the menu listener on a white background; nested children are not scanned.
		linkButtons(gGUI.paTop, Color.white, gMenuUpdateListener);
		linkButtons(gGUI.paMenu, Color.white, gMenuUpdateListener);
		linkButtons(gGUI.paBottomMenu, Color.white, gMenuUpdateListener);
		linkButtons(gGUI.pgHistory, Color.white, gMenuUpdateListener);
		// Moving the position bar steps the video only while it is paused. During playback the
		// menu update itself moves the bar, and that movement must not be fed back into stepTo.
		gGUI.sbMenuVideoPosition.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				// only step the video when it is not playing
				if (!gVideoViewer.isPlaying() && !gVideoPlaying) {
					gVideoViewer.stepTo(gGUI.sbMenuVideoPosition.getValue());
					gMenuUpdateListener.update(null, Color.white);
				}
			};
		});
		linkButtons(gGUI.paThumbs, Color.white, gThumbsUpdateListener);
		linkButtons(gGUI.pgViewerPassword, Color.white, gPasswordUpdateListener);
		// Enter and Escape in the password field confirm or cancel, with the current page as
		// origin.
		gGUI.edPassword.addKeyListener(new KeyReleaseListener() {
			@Override
			public void keyReleased(KeyEvent ke) {
				if (gCore != null) {
					if (ke.getKeyCode() == KeyEvent.VK_ENTER)
						gCore.doAction("PasswordOK", gCurrentPage, null);
					else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE)
						gCore.doAction("PasswordCancel", gCurrentPage, null);
				}
			}
		});
		// Warning and error panels are linked with the light error colour so their hover look
		// matches their background.
		linkButtons(gGUI.paSettingsWarning, OVColors.clErrorLight, gSettingsWarningUpdateListener);
		linkButtons(gGUI.paError, OVColors.clErrorLight, gErrorUpdateListener);
		linkButtons(gGUI.paISettings, Color.white, gSettingsUpdateListener);
		linkButtons(gGUI.paSettingsDefaultSaveFolder, OVColors.clGrayLight, gSettingsUpdateListener);
		linkButtons(gGUI.paSettingsFingerprintsFile, OVColors.clGrayLight, gSettingsUpdateListener);

		// gUpdatingSettings stays true while the item listeners are added and is cleared
		// afterwards. Each listener returns at once while it is set, which is how updateSettings
		// and updateSetting change selections without sending actions.
		gUpdatingSettings = true;
		// Selected languages are converted with OVCoreHelper.langToLang3 before being sent; only
		// String items are forwarded.
		gGUI.cbSettingsLanguage.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					if (item instanceof String)
						gCore.doAction("SetLanguage", gCurrentPage, OVCoreHelper.langToLang3((String)item));
				}
			}
		});
		gGUI.cbSettingsSavePlugin.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					if (item instanceof OfflineViewerPlugin)
						gCore.doAction("SettingsSetSavePlugin", gCurrentPage, ((OfflineViewerPlugin)item).getName());
				}
			}
		});
		gGUI.cbSettingsPrintPlugin.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					if (item instanceof OfflineViewerPluginListItem)
						gCore.doAction("SettingsSetPrintPlugin", gCurrentPage, ((OfflineViewerPluginListItem)item).getName());
				}
			}
		});
		gGUI.cbSettingsInfoPlugin.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					if (item instanceof OfflineViewerPlugin)
						gCore.doAction("SettingsSetInfoPlugin", gCurrentPage, ((OfflineViewerPlugin)item).getName());
				}
			}
		});
		gGUI.cbSettingsVirtualKeyboard.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					// Index 0, which updateSettings selects for virtualKeyboard yes, sends
					// GimmeSomeKeys; any other index sends KeyboardGTFO. Both carry store.
					int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

					if (itemIndex == 0)
						gCore.doAction("GimmeSomeKeys", gCurrentPage, "store");
					else
						gCore.doAction("KeyboardGTFO", gCurrentPage, "store");
				}
			}
		});
		gGUI.cbSettingsVideoQuality.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

					// Indices 0, 2, 3 and 4 send the same digit as the discard limit; index 1 and
					// any other index send 1. updateSettings maps the values back the same way.
					if (itemIndex == 0)
						gCore.doAction("SetVideoDiscardLimit", Integer.MIN_VALUE, "0");
					else if (itemIndex == 2)
						gCore.doAction("SetVideoDiscardLimit", Integer.MIN_VALUE, "2");
					else if (itemIndex == 3)
						gCore.doAction("SetVideoDiscardLimit", Integer.MIN_VALUE, "3");
					else if (itemIndex == 4)
						gCore.doAction("SetVideoDiscardLimit", Integer.MIN_VALUE, "4");
					else
						gCore.doAction("SetVideoDiscardLimit", Integer.MIN_VALUE, "1");
				}
			}
		});
		gGUI.cbSettingsVideoBuffering.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

					// Index 0 sends yes and any other index no; updateSettings reads
					// bufferVideoOnLoad back to the same indices.
					if (itemIndex == 0)
						gCore.doAction("SetInstantVideoBuffering", Integer.MIN_VALUE, "yes");
					else
						gCore.doAction("SetInstantVideoBuffering", Integer.MIN_VALUE, "no");
				}
			}
		});
		gGUI.cbSettingsDatabarPosition.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

					// Indices map 1 to 1, 2 to -1, 3 to 0, and 0 or anything else to
					// Integer.MIN_VALUE, the same table updateSettings uses when reading
					// databarPosition.
					if (itemIndex == 1)
						gCore.doAction("SetDatabarPosition", Integer.MIN_VALUE, "1");
					else if (itemIndex == 2)
						gCore.doAction("SetDatabarPosition", Integer.MIN_VALUE, "-1");
					else if (itemIndex == 3)
						gCore.doAction("SetDatabarPosition", Integer.MIN_VALUE, "0");
					else
						gCore.doAction("SetDatabarPosition", Integer.MIN_VALUE, String.valueOf(Integer.MIN_VALUE));
				}
			}
		});
		gGUI.cbSettingsStartAt.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

					// Index 1 sends yes and any other index no; updateSettings selects 1 for
					// startAtFirstImage yes.
					if (itemIndex == 1)
						gCore.doAction("StartAtFirstImage", Integer.MIN_VALUE, "yes");
					else
						gCore.doAction("StartAtFirstImage", Integer.MIN_VALUE, "no");
				}
			}
		});
		gGUI.cbSettingsOverlay.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

					String itemStr;
					// Indices 0 to 4 map to Static, Moving, Highlight, Highlight moving and None;
					// the action is sent only when the item is a String.
					switch (itemIndex) {
						case 2:
							itemStr = "Highlight";
							break;
						case 3:
							itemStr = "Highlight moving";
							break;
						case 4:
							itemStr = "None";
							break;
						case 1:
							itemStr = "Moving";
							break;
						default:
							itemStr = "Static";
					}
					if (item instanceof String)
						gCore.doAction("Overlay", Integer.MIN_VALUE, itemStr);
				}
			}
		});
		gGUI.cbSettingsFlipOverlay.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

					String itemStr;
					// Index 1 sends No and any other index Yes; updateSettings selects 0 for
					// flipOverlay yes and 1 otherwise.
					switch (itemIndex) {
						case 1:
							itemStr = "No";
							break;
						default:
							itemStr = "Yes";
					}
					if (item instanceof String)
						gCore.doAction("FlipOverlay", Integer.MIN_VALUE, itemStr);
				}
			}
		});
		gGUI.cbSettingsViolatorMarker.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

					String itemStr;
					// Indices 1 to 3 map to cross, cross+rectangle and plus; index 0 and any other
					// index map to rectangle, matching updateSettings.
					switch (itemIndex) {
					case 1:
						itemStr = "cross";
						break;
					case 2:
						itemStr = "cross+rectangle";
						break;
					case 3:
						itemStr = "plus";
						break;
					default:
						itemStr = "rectangle";
					}

					if (item instanceof String)
						gCore.doAction("SetViolatorMarkerType", Integer.MIN_VALUE, itemStr);
				}
			}
		});
		gGUI.cbSettingsXMLView.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				if (gUpdatingSettings)
					return;

				if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
					Object item = ie.getItem();
					int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

					String itemStr;
					// Index 1 sends Evidence data; every other index sends Raw XML.
					switch (itemIndex) {
						case 0:
							itemStr = "Raw XML";
							break;
						case 1:
							itemStr = "Evidence data";
							break;
						default:
							itemStr = "Raw XML";
							break;
					}

					if (item instanceof String)
						gCore.doAction("SetXMLViewType", Integer.MIN_VALUE, itemStr);
				}
			}
		});

		gGUI.cbSettingsTriggerline.addItemListener(ie -> {
			if (gUpdatingSettings)
				return;

			if ((ie.getStateChange() == ItemEvent.SELECTED) && (gCore != null)) {
				Object item = ie.getItem();
				int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

				String itemStr;
				// Indices 0, 2 and 3 map to None, Add 10% markings and Only 10% markings; index 1
				// and any other index map to Only triggerline.
				switch (itemIndex) {
					case 0:
						itemStr = "None";
						break;
					case 2:
						itemStr = "Add 10% markings";
						break;
					case 3:
						itemStr = "Only 10% markings";
						break;
					default:
						itemStr = "Only triggerline";
						break;
				}

				if (item instanceof String)
					gCore.doAction("SetTriggerlineType", Integer.MIN_VALUE, itemStr);
			}
		});

		// Listener setup is done, so user changes to the combos are sent to the core from now on.
		gUpdatingSettings = false;

		// A click on the drop label shows the wait page and sends Open with no path, leaving the
		// choice of file to the core.
		gGUI.laDrop.addMouseListener(new MouseClickedListener() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if (gCore != null) {
					showPage(1);
					hideProgress();
					gCore.doAction("Open", gCurrentPage, null);
				}
			}
		});

		// Both the frame and the background panel carry the key sink, and keyReleased drops the
		// duplicate release this causes.
		OVGUIHelper.trapKeyboard(gGUI, gMainKeySink);
		OVGUIHelper.trapKeyboard(gGUI.paBackground, gMainKeySink);
		OVGUIHelper.trapFocus(gGUI, gMainFocusSink);
		OVGUIHelper.trapFocus(gGUI.paBackground, gMainFocusSink);


		// The folder and file fields write to core properties on every edit, except while settings
		// are being loaded into them.
		gGUI.edSettingsDefaultLoadFolder.getDocument().addDocumentListener(new DocumentUpdateListener() {
			@Override
			public void updateField() {
				if (!gUpdatingSettings)
					gCore.setProperty("defaultLoadFolder", gGUI.edSettingsDefaultLoadFolder.getText());
			}
		});
		gGUI.edSettingsDefaultSaveFolder.getDocument().addDocumentListener(new DocumentUpdateListener() {
			@Override
			public void updateField() {
				if (!gUpdatingSettings)
					gCore.setProperty("defaultSaveFolder", gGUI.edSettingsDefaultSaveFolder.getText());
			}
		});
		gGUI.edSettingsKeyFolder.getDocument().addDocumentListener(new DocumentUpdateListener() {
			@Override
			public void updateField() {
				if (!gUpdatingSettings)
					gCore.setProperty("keyFolder", gGUI.edSettingsKeyFolder.getText());
			}
		});
		gGUI.edSettingsFingerprintsFile.getDocument().addDocumentListener(new DocumentUpdateListener() {
			@Override
			public void updateField() {
				if (!gUpdatingSettings)
					gCore.setProperty("trustedfingerprints", gGUI.edSettingsFingerprintsFile.getText());
			}
		});

		// Activated links in the XML pane are opened through the core with the link URL as text.
		gGUI.meXML.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent he) {
				if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					URL url = he.getURL();
					gCore.doAction("Open", gCurrentPage, url.toString());
				}
			}
		});
	}

  /**
   * Wires each direct child of comp. RoundRectButtons get a click forwarder and a hover tracker,
   * radio buttons a select forwarder and toggle buttons a click forwarder, all aimed at listener;
   * other children are left alone.
   */
  private void linkButtons(JComponent comp, final Color background, final OfflineViewerUpdateListener listener)
  {
    for (int i=0; i<comp.getComponentCount(); i++)
    {
      // is this a usable button
      if (comp.getComponent(i) instanceof RoundRectButton)
      {
        // yes
        // create reference
        final RoundRectButton btn = (RoundRectButton)comp.getComponent(i);
        // install button listener
        btn.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent ae)
          {
            // delegate click to listener
            listener.click(btn);
          }
        });
        // install mouse listener
        btn.addMouseListener(new MouseEnterExitListener()
        {
          // Entering makes this the active button and updates just this button with the panel
          // background; entering the button that is already active does nothing.
          @Override
          public void mouseEntered(MouseEvent me)
          {
            if (gActiveButton != btn)
            {
              // update active button
              gActiveButton = btn;
              // notify listener of hover change
              listener.update(btn,background);
            }
          }

          // Clearing happens only if this button is still the active one, so a late exit event
          // after entering another button does not wipe that button's hover.
          @Override
          public void mouseExited(MouseEvent me)
          {
            if (gActiveButton == btn)
            {
              // update active button
              gActiveButton = null;
              // notify listener of hover change
              listener.update(btn,background);
            }
          }
        });
        // A RoundRectButton is handled once; skipping the remaining checks stops it getting a
        // second listener should it also match a later type.
        continue;
      }

      // is this a usable radio button
      if (comp.getComponent(i) instanceof JRadioButton)
      {
        // yes
        // create reference
        final JRadioButton btn = (JRadioButton)comp.getComponent(i);
        // install button listener
        btn.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent ae)
          {
            // delegate selection to listener
            listener.select(btn);
          }
        });
        continue;
      }

      // is this a usable toggle button
      if (comp.getComponent(i) instanceof JToggleButton)
      {
        // yes
        // create reference
        final JToggleButton btn = (JToggleButton)comp.getComponent(i);
        // install button listener
        btn.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent ae)
          {
            // delegate click to listener
            listener.click(btn);
          }
        });
        continue;
      }
    }
  }

  /**
   * Turns an action name from a button or shortcut into work, comparing names ignoring case. Some
   * actions are handled here, such as page switches, video stepping, scrolling and searches; the
   * rest go to gCore.doAction with the page the action came from and a data string built from
   * viewer state. Without a core nothing happens.
   */
  private void buttonClicked(String action)
  {
    // Data formats: Save on page 4 sends image index, shift and tonemap flag, e.g. 3,2,0;
    // SaveFrame and SaveVideo send the same with the frame or video index. Print on 4 or 11 sends
    // index, fit flag, applied zoom, tonemap flag, shift, visible x, y, width, height and the page
    // format for gDesiredPage. PasswordOK sends the field's password.
    if (gCore != null)
    {
      // variables for core
      String data;

      // process action
      if (action.equalsIgnoreCase("PasswordOK"))
      {
        /** OK: continue processing XML data */

        // read password from password field
        data = new String(gGUI.edPassword.getPassword());
      }
      else
      if ((action.equalsIgnoreCase("Save")) && (gCurrentPage == 7))
      {
        /** Save: Save XML - but first check if Select XML is possible */

        // look up the JP2 index for the total image count
        int imageCount = gImageViewer.getSource().getTotalImageCount();
        gImageViewer.getSource().getJP2Index(imageCount);
        // With more than one XML-bearing file, Save on the XML page opens the select XML page 19
        // and returns; the save is sent later by Save on that page. With one or none it continues
        // with null data.
        if (gImageViewer.getSource().getNrOfJP2sWithXML() > 1)
        {
          // multiple XML records: choose which ones to save
          showPage(19);
          return;
        }
        data = null;
      }
      else
      if ((action.equalsIgnoreCase("Save")) && (gCurrentPage == 19))
      {
        /** Save: Save XML - initiated from Select XML dialog */

        // get save mode
        data = gGUI.cbSelectXMLSingleFile.getSelectedIndex() == 0 ? "1" : "0";

        // add all checked stuff to that
        int index=0;
        // Example: single file chosen (index 0, giving 1) with three boxes of which the first and
        // third are checked gives 1, then ,0 because not all are checked, then ,0,2, so 1,0,0,2 is
        // sent.
        String subdata = "";
        boolean allChecked = true;
        // Only JCheckBox children are counted, so index is the checkbox position and ignores other
        // components in the panel.
        for (int i=0; i<gGUI.paSelectXML.getComponentCount(); i++)
        {
          Component comp = gGUI.paSelectXML.getComponent(i);
          if (comp instanceof JCheckBox)
          {
            if (((JCheckBox)comp).isSelected()) subdata += "," + String.valueOf(index);
            else allChecked = false;
            index++;
          }
        }
        // add all-checked property
        data += (allChecked ? ",1" : ",0") + subdata;
      }
      else
      if ((action.equalsIgnoreCase("Save")) && (gCurrentPage == 4))
      {
        /** Save: Save Current Image (with tonemapping and shift) */

        data = String.valueOf(gImageViewer.getContinuousIndex()) + "," +
               String.valueOf(gImageViewer.getShift()) + "," +
               (gImageViewer.isTonemapped() ? "1" : "0");
      }
      else
      if ((action.equalsIgnoreCase("SaveFrame")) && (gCurrentPage == 5))
      {
        /** Save: Save Current Frame */

        data = String.valueOf(gVideoViewer.getContinuousFrameIndex()) + "," +
               String.valueOf(gVideoViewer.getShift()) + "," +
               (gVideoViewer.isTonemapped() ? "1" : "0");
      }
      else
      if ((action.equalsIgnoreCase("SaveVideo")) && (gCurrentPage == 5))
      {
        /** Save: Save Current Video */

        data = String.valueOf(gVideoViewer.getVideoIndex()) + "," +
               String.valueOf(gVideoViewer.getShift()) + "," +
               (gVideoViewer.isTonemapped() ? "1" : "0");
      }
      else
      if ((action.equalsIgnoreCase("Print")) && (gCurrentPage == 4))
      {
        /** Print: Print Image (direct link between current page and print) */

        // get current visible rect
        Rectangle visibleRect = gImageViewer.getVisibleArea();
        // get print parameters as string to pass to data string
        data = String.valueOf(gImageViewer.getIndex()) + "," +
               (gImageViewer.isFit() ? "1" : "0") + "," +
               String.valueOf(gImageViewer.getAppliedZoom()) + "," +
               (gImageViewer.isTonemapped() ? "1" : "0") + "," +
               String.valueOf(gImageViewer.getShift()) + "," +
               String.valueOf(visibleRect.x) + "," +
               String.valueOf(visibleRect.y) + "," +
               String.valueOf(visibleRect.width) + "," +
               String.valueOf(visibleRect.height) + "," +
               String.valueOf(gCore.getPageFormat(gDesiredPage));
      }
      else
      if ((action.equalsIgnoreCase("Print")) && (gCurrentPage == 7))
      {
        /** Print: Print XML (direct link between current page and print) */

        // get xml as string to pass to data string
        data = String.valueOf(gCore.getPageFormat(gDesiredPage)) + "," +
               gCore.getXMLReader().getXML();
      }
      else
      if ((action.equalsIgnoreCase("Print")) && (gCurrentPage == 11))
      {
        /** Print: Print Image (direct link between current page and print) */

        // get current visible rect
        Rectangle visibleRect = gImageViewer.getVisibleArea();
        // get print parameters as string to pass to data string
        data = String.valueOf(gImageViewer.getIndex()) + "," +
               (gImageViewer.isFit() ? "1" : "0") + "," +
               String.valueOf(gImageViewer.getAppliedZoom()) + "," +
               (gImageViewer.isTonemapped() ? "1" : "0") + "," +
               String.valueOf(gImageViewer.getShift()) + "," +
               String.valueOf(visibleRect.x) + "," +
               String.valueOf(visibleRect.y) + "," +
               String.valueOf(visibleRect.width) + "," +
               String.valueOf(visibleRect.height) + "," +
               String.valueOf(gCore.getPageFormat(gDesiredPage)+","+1);
      }
      else
      if ((action.equalsIgnoreCase("PrintPreviewPortrait")) && (gDesiredPage == 4))
      {
        /** Print Preview Portrait: Print Image (direct link between current page and print) */

        // get current visible rect
        Rectangle visibleRect = gImageViewer.getVisibleArea();
        // get print parameters as string to pass to data string
        data = String.valueOf(gImageViewer.getIndex()) + "," +
               (gImageViewer.isFit() ? "1" : "0") + "," +
               String.valueOf(gImageViewer.getAppliedZoom()) + "," +
               (gImageViewer.isTonemapped() ? "1" : "0") + "," +
               String.valueOf(gImageViewer.getShift()) + "," +
               String.valueOf(visibleRect.x) + "," +
               String.valueOf(visibleRect.y) + "," +
               String.valueOf(visibleRect.width) + "," +
               String.valueOf(visibleRect.height) + "," +
               "1";
      }
      else
      if ((action.equalsIgnoreCase("PrintPreviewLandscape")) && (gDesiredPage == 4))
      {
        /** Print Preview Landscape: Print Image (direct link between current page and print) */

        // get current visible rect
        Rectangle visibleRect = gImageViewer.getVisibleArea();
        // get print parameters as string to pass to data string
        data = String.valueOf(gImageViewer.getIndex()) + "," +
               (gImageViewer.isFit() ? "1" : "0") + "," +
               String.valueOf(gImageViewer.getAppliedZoom()) + "," +
               (gImageViewer.isTonemapped() ? "1" : "0") + "," +
               String.valueOf(gImageViewer.getShift()) + "," +
               String.valueOf(visibleRect.x) + "," +
               String.valueOf(visibleRect.y) + "," +
               String.valueOf(visibleRect.width) + "," +
               String.valueOf(visibleRect.height) + "," +
               "0";
      }
      else
      if ((action.equalsIgnoreCase("Print")) && (gCurrentPage == 10))
      {
        /** Print Page: Print current image page */

        // get print direction to pass as string to data string
        data = String.valueOf(gPrintOrientation);
      }
      else data = null;

      // store current page
      int curPage = gCurrentPage;

      // make sure white page is shown on open, save or print
      if ((action.equalsIgnoreCase("Open")) ||
          (action.equalsIgnoreCase("Print")) ||
          (action.equalsIgnoreCase("PrintPreview")) ||
          (action.equalsIgnoreCase("Save")) ||
          (action.equalsIgnoreCase("SaveFrame")) ||
          (action.equalsIgnoreCase("SaveVideo")) ||
          (action.equalsIgnoreCase("FileNext")) ||
          (action.equalsIgnoreCase("FilePrevious")))
      {
        // Open, print, save and file navigation first show the wait card with the bar hidden.
        // curPage was taken before this, so the core still gets the page the action came from.
        // Print from 4 or 11 then goes out as PrintPreview with page 4 and from 7 with page 7,
        // while Print on 10 falls through with the orientation as data.
        showPage(1);
        hideProgress();
      }

      /** Settings dialog handling */

      if (action.equalsIgnoreCase("Settings"))
      {
        // show settings page
        showPage(12);
      }
      else
      if (action.equalsIgnoreCase("SaveSettings"))
      {
        // show save settings page
        showPage(13);
      }
      else
      if (action.equalsIgnoreCase("PrintSettings"))
      {
        // show print settings page
        showPage(14);
      }
      else
      if (action.equalsIgnoreCase("InfoSettings"))
      {
        // show info settings page
        showPage(15);
      }
      else
      if (action.equalsIgnoreCase("Shortcuts"))
      {
        // show shortcuts page
        showPage(16);
      }
      else
      if (action.equalsIgnoreCase("About"))
      {
        // show about page
        showPage(17);
      }
      else
      if (action.equalsIgnoreCase("VideoPlayPause"))
      {
        // check if currently playing
        if (gVideoPlaying) { gVideoViewer.pause(); }
        else { gCore.doAction("RequestVideo",curPage,String.valueOf(gVideoViewer.getVideoIndex())+","+String.valueOf(gVideoViewer.getAppliedZoom())+","+String.valueOf(gVideoViewer.getShift())+","+(gVideoViewer.isTonemapped() ? "1" : "0")); gVideoViewer.play(); }
      }
      else
      if (action.equalsIgnoreCase("VideoPrevious"))
      {
        // check if currently playing
        if (gVideoPlaying) { gVideoViewer.pause(); }
        // step back one frame
        gVideoViewer.stepBack();
      }
      else
      if (action.equalsIgnoreCase("VideoNext"))
      {
        // check if currently playing
        if (gVideoPlaying) { gVideoViewer.pause(); }
        // step forward one frame
        gVideoViewer.stepForward();
      }
      else
      if (action.equalsIgnoreCase("VideoRepeat"))
      {
        // toggle repeat mode
        gVideoViewer.setVideoRepeating(!gVideoViewer.isVideoRepeating());
      }
      else
      if (action.equalsIgnoreCase("ThumbsUp"))
      {
        // scroll thumbnails up
        gThumbnails.scrollBy(-10);
      }
      else
      if (action.equalsIgnoreCase("ThumbsDown"))
      {
        // scroll thumbnails down
        gThumbnails.scrollBy(10);
      }
      else
      if ((action.equalsIgnoreCase("PrintPreviewLandscape")) ||
          (action.equalsIgnoreCase("PrintPreviewPortrait")))
      {
        // start print preview using defined data
        // as specified above (either direct image or print page action)
        gCore.doAction("PrintPreview",curPage,data);
      }
      else
      if ((action.equalsIgnoreCase("Print")) && ((curPage == 4) || (curPage == 11)))
      {
        // start print preview using defined data
        // as specified above (either direct image or print page action)
        gCore.doAction("PrintPreview",4,data);
      }
      else
      if ((action.equalsIgnoreCase("Print")) && (curPage == 7))
      {
        // start print preview using defined data
        // as specified above (either direct image or print page action)
        gCore.doAction("PrintPreview",7,data);
      }
      else
      if (action.equalsIgnoreCase("XMLFind"))
      {
        // search in XML Text
        String pattern = gGUI.edMenuXMLFind.getText();
        // remove highlights if text is empty
        if (pattern.isEmpty()) removeHighlights(gGUI.meXML,gGUI.laMenuXMLFindInfo);
        else
        {
          // store pattern to apply to from now on
          gXMLSearchPattern = pattern;
          // search and highlight in XML text
          highlight(gGUI.meXML, gGUI.laMenuXMLFindInfo, pattern);
        }
      }
      else
      if (action.equalsIgnoreCase("HistoryFind"))
      {
        // get current history filter
        String pattern = gGUI.edHistoryFind.getText();
        // An empty filter clears filtering on all four history lists; otherwise all four get the
        // same pattern.
        if (pattern.isEmpty())
        {
          // clear all active filters
          gRecentFilesViewer.clearFilter();
          gRecentFoldersViewer.clearFilter();
          gPopularFilesViewer.clearFilter();
          gPopularFoldersViewer.clearFilter();
        }
        else
        {
          // apply filter to all history panels
          gRecentFilesViewer.setFilter(pattern);
          gRecentFoldersViewer.setFilter(pattern);
          gPopularFilesViewer.setFilter(pattern);
          gPopularFoldersViewer.setFilter(pattern);
        }
      }
      else
      if (action.equalsIgnoreCase("histogram"))
      {
        /** Histogram: Show histogram summary of current image */
        // set right viewer
        gHistogramViewer.setViewer(gCurrentPage == 5 ? gVideoViewer : gImageViewer);

        // show histogram page
        showPage(21);
      }
      else
      if (action.equalsIgnoreCase("HistoryClear"))
      {
        // show white page
        showPage(1);
        // performClear action
        gCore.doAction(action,curPage,data);
      }
      else
      {
        // no special action - perform action as specified above!
        gCore.doAction(action,curPage,data);
      }
    }
  }

  /**
   * Switches the core. The old core is told to drop every viewer and the viewers lose their state
   * icons; the new core gets the viewers, the window as dialog owner and the history lists, and
   * the viewers get icons. Then the font size, the current page's viewer settings and the settings
   * controls are loaded from it. Setting the same core again does nothing.
   */
  public void setCore(OVCore value)
  {
    // check if update is needed
    if (gCore != value)
    {
      // check current
      if (gCore != null)
      {
        // remove everything
        gCore.setImageViewer(null);
        gCore.setVideoViewer(null);
        gCore.setThumbnailsViewer(null);
        gCore.setHistogramViewer(null);
        gCore.setSourceViewer(null);
        gCore.setDialogCenter(null);
        gCore.setHistoryRecentFilesViewer(null);
        gCore.setHistoryPopularFilesViewer(null);
        gCore.setHistoryRecentFoldersViewer(null);
        gCore.setHistoryPopularFoldersViewer(null);
        // remove images
        gImageViewer.setBackgroundImage(null);
        gImageViewer.setErrorImage(null);
        gImageViewer.setLoadingImage(null);
        // remove images
        gVideoViewer.setBackgroundImage(null);
        gVideoViewer.setErrorImage(null);
        gVideoViewer.setLoadingImage(null);
        // remove images
        gThumbnails.setBackgroundImage(null);
        gThumbnails.setErrorImage(null);
        gThumbnails.setLoadingImage(null);
        // remove images
        gHistogramViewer.setBackgroundImage(null);
        gHistogramViewer.setErrorImage(null);
        gHistogramViewer.setLoadingImage(null);
        // remove images
        gSourceViewer.setBackgroundImage(null);
        gSourceViewer.setErrorImage(null);
        gSourceViewer.setLoadingImage(null);
      }
      // add new
      gCore = value;
      // check new
      if (gCore != null)
      {
        // add everything
        gCore.setImageViewer(gImageViewer);
        // Registering order: viewers, dialog owner and history lists first, so the font, viewer
        // and settings updates below already reach a core that knows its viewers.
        gCore.setPlateViewer(gPlateViewer);
        gCore.setVideoViewer(gVideoViewer);
        gCore.setThumbnailsViewer(gThumbnails);
        gCore.setHistogramViewer(gHistogramViewer);
        gCore.setSourceViewer(gSourceViewer);
        gCore.setDialogCenter(gGUI);
        gCore.setHistoryRecentFilesViewer(gRecentFilesViewer);
        gCore.setHistoryPopularFilesViewer(gPopularFilesViewer);
        gCore.setHistoryRecentFoldersViewer(gRecentFoldersViewer);
        gCore.setHistoryPopularFoldersViewer(gPopularFoldersViewer);
        // add images
        gImageViewer.setBackgroundImage(OVGUIHelper.loadIcon(this,"image-x-generic_100"));
        gImageViewer.setErrorImage(OVGUIHelper.loadIcon(this,"image-missing_100"));
        gImageViewer.setLoadingImage(OVGUIHelper.loadIcon(this,"image-loading_100"));
        // add images
        gVideoViewer.setBackgroundImage(OVGUIHelper.loadIcon(this,"video-x-generic_100"));
        gVideoViewer.setErrorImage(OVGUIHelper.loadIcon(this,"video-missing_100"));
        gVideoViewer.setLoadingImage(OVGUIHelper.loadIcon(this,"video-loading_100"));
        // add images
        gThumbnails.setBackgroundImage(null);
        gThumbnails.setErrorImage(OVGUIHelper.loadIcon(this,"image-missing"));
        gThumbnails.setLoadingImage(OVGUIHelper.loadIcon(this,"image-loading"));
        // add images
        gHistogramViewer.setBackgroundImage(null);
        gHistogramViewer.setErrorImage(OVGUIHelper.loadIcon(this,"image-missing_100"));
        gHistogramViewer.setLoadingImage(OVGUIHelper.loadIcon(this,"image-loading_100"));
        // add images
        gSourceViewer.setBackgroundImage(null);
        gSourceViewer.setErrorImage(OVGUIHelper.loadIcon(this,"image-missing_100"));
        gSourceViewer.setLoadingImage(OVGUIHelper.loadIcon(this,"image-loading_100"));
        // update font size
        updateFontSize(gGUI,gCore.getSetting("fontsize","1"));
        // update x,y,z label (now font is set)
        revalidateCoordsLabel();
        // update viewer settings (fit, discard, tonemap, brightness) to new core values
        updateViewer(gCurrentPage,gCore.isFit(gCurrentPage),gCore.getDiscard(gCurrentPage),gCore.isTonemapped(gCurrentPage),gCore.getBrightness(gCurrentPage),false);
        // update settings to settings in core
        updateSettings();
      }
    }
  }

  public OVCore getCore()
  {
    return gCore;
  }

  /**
   * Restores window bounds and maximized state from a string like 100,50,900,810,1, read from the
   * core's windowState setting or, without a core, from gWindowState. Fewer than five parts are
   * ignored, and a non-integer among the first four returns without change.
   */
  public void restoreState()
  {
    // get window state and get it as string
    String stateStr = (gCore == null ? gWindowState : gCore.getSetting("windowState",""));

    // parse string
    String[] stateStrParts = stateStr.split(",");

    // check if number of elements is enough
    if (stateStrParts.length >= 5)
    {
      // try to convert number of elements to integers
      int left, top, width, height;
      boolean maximized;
      try
      {
        left = Integer.valueOf(stateStrParts[0].trim());
        top = Integer.valueOf(stateStrParts[1].trim());
        width = Integer.valueOf(stateStrParts[2].trim());
        height = Integer.valueOf(stateStrParts[3].trim());
      }
      catch (NumberFormatException ex)
      {
        // cant read out string - return
        return;
      }

      // Only 1, in any case, counts as maximized; fields after the fifth are ignored.
      maximized = stateStrParts[4].equalsIgnoreCase("1");

      // set bounds of window
      gGUI.setBounds(new Rectangle(left,top,width,height));

      // Only the MAXIMIZED_BOTH bits are set or cleared, so other extended state bits stay as they
      // were.
      if (maximized) gGUI.setExtendedState(gGUI.getExtendedState() | Frame.MAXIMIZED_BOTH);
      else gGUI.setExtendedState(gGUI.getExtendedState() & ~Frame.MAXIMIZED_BOTH);
    }
  }

  /**
   * Records the render flag and refreshes the menu while all three viewers are between beginUpdate
   * and endUpdate, closing them in reverse order of opening.
   */
  public void updateRender(final boolean rendering)
  {
    // store flag for video rendering
    gVideoRendering = rendering;

    // suspend viewer updates
    gImageViewer.beginUpdate();
    gPlateViewer.beginUpdate();
    gVideoViewer.beginUpdate();

    // generate pseudo action in event listening code
    gMenuUpdateListener.update(null,Color.white);

    // resume viewer updates
    gVideoViewer.endUpdate();
    gPlateViewer.endUpdate();
    gImageViewer.endUpdate();
  }

	/**
	 * This routine will save the state of the window to settings.
	 * 
	 */
	public void saveState() {
		// Sends the bounds and the maximized flag to the core; without a core nothing is saved.
		if (this.gCore != null) {
			Rectangle frameBounds = gGUI.getBounds();
			this.gCore.saveWindowState(frameBounds.x, frameBounds.y, frameBounds.width, frameBounds.height, (gGUI.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH);
		}
	}

	/**
	 * This routine will synchronize the value of the GUI controls (settings) with the database of application settings.
	 * 
	 */
	public void updateSettings() {
		// Loads every settings control from the core, or defaults without one, while
		// gUpdatingSettings keeps the listeners from echoing the changes back. It ends by
		// refreshing the settings and menu buttons.
		this.gUpdatingSettings = true;
		// Folder and file fields get the stored value or the default shown; the document listeners
		// skip these edits because the flag is set.
		this.gGUI.edSettingsDefaultLoadFolder.setText((this.gCore == null) ? "." : this.gCore.getSetting("defaultLoadFolder", "."));
		this.gGUI.edSettingsDefaultSaveFolder.setText((this.gCore == null) ? "." : this.gCore.getSetting("defaultSaveFolder", "."));
		this.gGUI.edSettingsKeyFolder.setText((this.gCore == null) ? "{programdata}/Keys" : this.gCore.getSetting("keyFolder", "{programdata}/Keys"));
		this.gGUI.edSettingsFingerprintsFile.setText((this.gCore == null) ? "{programdata}/fingerprints.txt" : this.gCore.getSetting("trustedfingerprints", "{programdata}/fingerprints.txt"));
		
		// Rebuilds the language list and selects the entry equal, ignoring case, to the stored
		// language. With no match the combo keeps the first entry, which addItem selects when the
		// list was empty.
		String[] languages = (this.gCore == null) ? new String[0] : this.gCore.getAvailableLanguages();
		String selectedLanguage = (this.gCore == null) ? "ENG" : this.gCore.getSetting("language", "ENG");
		this.gGUI.cbSettingsLanguage.removeAllItems();
		for (String language : languages) {
			this.gGUI.cbSettingsLanguage.addItem(language);
			if (language.equalsIgnoreCase(selectedLanguage)) this.gGUI.cbSettingsLanguage.setSelectedIndex(this.gGUI.cbSettingsLanguage.getItemCount() - 1);
		}
		
		String vkenabled = (this.gCore == null) ? "no" : this.gCore.getSetting("virtualKeyboard", "no"); 
		// Support counts when getVirtualKeyboardSupport is 0 or more; otherwise the combo is
		// disabled and its selection is left unchanged.
		boolean vksupported = (this.gCore == null) ? false : (this.gCore.getVirtualKeyboardSupport() >= 0);
		if (vksupported) {
			this.gGUI.cbSettingsVirtualKeyboard.setEnabled(true);
			this.gGUI.cbSettingsVirtualKeyboard.setSelectedIndex(vkenabled.equalsIgnoreCase("yes") ? 0 : 1);
		} else {
			this.gGUI.cbSettingsVirtualKeyboard.setEnabled(false);
		}
		
		// Example: videoDiscardLimit 3 selects index 3, and an unknown value such as 7 selects
		// index 1.
		String vq = (this.gCore == null) ? "1" : this.gCore.getSetting("videoDiscardLimit", "1");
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
		
		// 0 selects index 3, 1 index 1, -1 index 2, anything else index 0, the reverse of the
		// combo's listener table.
		String dp = (this.gCore == null) ? String.valueOf(Integer.MIN_VALUE) : this.gCore.getSetting("databarPosition", String.valueOf(Integer.MIN_VALUE));
		if (dp.equalsIgnoreCase("0"))
			this.gGUI.cbSettingsDatabarPosition.setSelectedIndex(3);
		else if (dp.equalsIgnoreCase("1"))
			this.gGUI.cbSettingsDatabarPosition.setSelectedIndex(1);
		else if (dp.equalsIgnoreCase("-1"))
			this.gGUI.cbSettingsDatabarPosition.setSelectedIndex(2);
		else
			this.gGUI.cbSettingsDatabarPosition.setSelectedIndex(0);
		
		// The key read here is bufferVideoOnLoad; yes selects index 0 and anything else index 1.
		String vr = (this.gCore == null) ? "no" : this.gCore.getSetting("bufferVideoOnLoad", "no");
		this.gGUI.cbSettingsVideoBuffering.setSelectedIndex(vr.equalsIgnoreCase("yes") ? 0 : 1);
		
		String sp = (this.gCore == null) ? "no" : this.gCore.getSetting("startAtFirstImage", "no");
		this.gGUI.cbSettingsStartAt.setSelectedIndex(sp.equalsIgnoreCase("yes") ? 1 : 0);
		
		// Static, Moving, Highlight and Highlight moving select 0 to 3; any other value, including
		// the None default, selects 4.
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
		
		// An unknown marker type selects index 0. The type Disabled also hides the label and
		// combo, and each visibility call runs only when the state changes.
		String vmt = (this.gCore == null) ? "rectangle" : this.gCore.getSetting("violatorMarkerType", "rectangle");
		if (vmt.equalsIgnoreCase("cross"))
			this.gGUI.cbSettingsViolatorMarker.setSelectedIndex(1);
		else if (vmt.equalsIgnoreCase("cross+rectangle"))
			this.gGUI.cbSettingsViolatorMarker.setSelectedIndex(2);
		else if (vmt.equalsIgnoreCase("plus"))
			this.gGUI.cbSettingsViolatorMarker.setSelectedIndex(3);
		else
			this.gGUI.cbSettingsViolatorMarker.setSelectedIndex(0);
		if (vmt.equalsIgnoreCase("Disabled")) {
			if (this.gGUI.laSettingsViolatorMarker.isVisible()) this.gGUI.laSettingsViolatorMarker.setVisible(false);
			if (this.gGUI.cbSettingsViolatorMarker.isVisible()) this.gGUI.cbSettingsViolatorMarker.setVisible(false);
		} else {
			if (!this.gGUI.laSettingsViolatorMarker.isVisible()) this.gGUI.laSettingsViolatorMarker.setVisible(true);
			if (!this.gGUI.cbSettingsViolatorMarker.isVisible()) this.gGUI.cbSettingsViolatorMarker.setVisible(true);
		}
		
		// Evidence data selects index 1; any other value selects Raw XML at index 0.
		String xmlViewTypeString = (this.gCore == null) ? "Raw XML" : this.gCore.getSetting("xmlViewType", "Raw XML");
		this.gGUI.cbSettingsXMLView.getSelectedIndex();
		if (xmlViewTypeString.equalsIgnoreCase("Evidence data")) this.gGUI.cbSettingsXMLView.setSelectedIndex(1); else this.gGUI.cbSettingsXMLView.setSelectedIndex(0);
		
		// The triggerline combo is selected by item equality with the stored string, unlike the
		// other combos, which are set by index.
		String triggerlineTypeString = (this.gCore == null) ? "Only triggerline" : this.gCore.getSetting("triggerlineType", "Only triggerline");
		this.gGUI.cbSettingsTriggerline.setSelectedItem(triggerlineTypeString);
		
		// Plugin lists for the info, save and print combos come from getAvailablePlugins with
		// codes 1, 2 and 12 respectively. Each combo starts with the core's default plugin, then
		// selects the entry whose name matches the stored setting, ignoring case.
		OfflineViewerPluginListItem[] infoplugins = (this.gCore == null) ? new OfflineViewerPluginListItem[0] : this.gCore.getAvailablePlugins(1);
		OfflineViewerPluginListItem[] saveplugins = (this.gCore == null) ? new OfflineViewerPluginListItem[0] : this.gCore.getAvailablePlugins(2);
		OfflineViewerPluginListItem[] printplugins = (this.gCore == null) ? new OfflineViewerPluginListItem[0] : this.gCore.getAvailablePlugins(12);
		String selectedSavePlugin = (this.gCore == null) ? "" : this.gCore.getSetting("savePlugin", "");
		String selectedPrintPlugin = (this.gCore == null) ? "" : this.gCore.getSetting("printPlugin", "");
		String selectedInfoPlugin = (this.gCore == null) ? "" : this.gCore.getSetting("infoPlugin", "");
		
		this.gGUI.cbSettingsSavePlugin.removeAllItems();
		this.gGUI.cbSettingsPrintPlugin.removeAllItems();
		this.gGUI.cbSettingsInfoPlugin.removeAllItems();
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
		
		// The print plugin's settings component replaces whatever the options panel held: traps on
		// the previous component are released, every child except the no-options label is removed,
		// and the new component, if any, is added filling the cell.
		OfflineViewerIOPlugin printplugin = (this.gCore == null) ? null : this.gCore.getPrintPlugin();
		Component printsettings = (printplugin == null) ? null : printplugin.getPrintSettings();
		if (this.gTrappedPrintSettings != null) {
			OVGUIHelper.unTrapKeyboard(this.gTrappedPrintSettings, this.gMainKeySink);
			OVGUIHelper.unTrapFocus(this.gTrappedPrintSettings, this.gMainFocusSink);
		}
		// Removal runs from the last index down, so removing a child does not shift the ones still
		// to be visited.
		for (int i=(this.gGUI.paSettingsPrintPluginOptions.getComponentCount() - 1);i>=0;i--) {
			Component comp = this.gGUI.paSettingsPrintPluginOptions.getComponent(i);
			if (comp != this.gGUI.laSettingsPrintNoOptions) {
				this.gGUI.paSettingsPrintPluginOptions.remove(comp);
			}
		}
		// Without a settings component only the no-options label remains, and the plugin, if any,
		// is told to hide its settings.
		if (printsettings == null) {
			this.gGUI.laSettingsPrintNoOptions.setVisible(true);
			if (printplugin != null) printplugin.hidePrintSettings();
			OVGUIHelper.revalidate(this.gGUI.paSettingsPrintPluginOptions);
			this.gGUI.paSettingsPrintPluginOptions.repaint();
		} else {
			// Remembered so the next swap can untrap it; the key and focus sinks are attached so
			// shortcuts keep working inside the plugin panel.
			this.gTrappedPrintSettings = printsettings;
			this.gGUI.laSettingsPrintNoOptions.setVisible(false);
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1;
			gbc.weighty = 1;
			this.gGUI.paSettingsPrintPluginOptions.add(printsettings, gbc);
			if (printplugin != null) printplugin.showPrintSettings();
			OVGUIHelper.revalidate(this.gGUI.paSettingsPrintPluginOptions);
			this.gGUI.paSettingsPrintPluginOptions.repaint();
			OVGUIHelper.trapKeyboard(printsettings, this.gMainKeySink);
			OVGUIHelper.trapFocus(printsettings, this.gMainFocusSink);
		}
		// Buttons are refreshed while the flag is still set, then the flag is cleared so later
		// edits reach the core.
		this.gSettingsUpdateListener.update(null, Color.white);
		this.gMenuUpdateListener.update(null, Color.white);
		this.gUpdatingSettings = false;
	}

    /**
     * Refreshes the control for one setting name, compared ignoring case, from the core with the
     * same defaults as updateSettings, then refreshes the settings and menu buttons. An unknown
     * name only does those refreshes.
     */
    public void updateSetting(final String setting) {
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
            // A matching language is selected and the method returns early after the same
            // refreshes and flag reset as the end; with no match the selection stays and the
            // common tail runs.
            final String lang = (gCore == null) ? "ENG" : gCore.getSetting("language", "ENG");
            final int count = gGUI.cbSettingsLanguage.getItemCount();
            for (int i = 0; i < count; i++) {
                if (gGUI.cbSettingsLanguage.getItemAt(i).equalsIgnoreCase(lang)) {
                    gGUI.cbSettingsLanguage.setSelectedIndex(i);

                    gSettingsUpdateListener.update(null, Color.white);
                    gMenuUpdateListener.update(null, Color.white);

                    gUpdatingSettings = false;
                    return;
                }
            }
        } else if (setting.equalsIgnoreCase("savePlugin")) {
            final String plugin = (gCore == null) ? "" : gCore.getSetting("savePlugin", "");
            // Falls back to index 0, the default plugin that updateSettings puts first, when no
            // name matches.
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

            // Same print settings swap as in updateSettings, repeated here because a new print
            // plugin brings a new settings component.
            final OfflineViewerIOPlugin printplugin = (gCore == null) ? null : gCore.getPrintPlugin();
            final Component printsettings = (printplugin == null) ? null : printplugin.getPrintSettings();

            // Release the keyboard and focus traps of the previous print settings component.
            if (gTrappedPrintSettings != null) {
                OVGUIHelper.unTrapKeyboard(gTrappedPrintSettings, gMainKeySink);
                OVGUIHelper.unTrapFocus(gTrappedPrintSettings, gMainFocusSink);
            }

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
                gTrappedPrintSettings = printsettings;
                gGUI.laSettingsPrintNoOptions.setVisible(false);
                final GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 0;
                gbc.gridy = 0;
                gbc.fill = 1;
                gbc.weightx = 1.0D;
                gbc.weighty = 1.0D;

                gGUI.paSettingsPrintPluginOptions.add(printsettings, gbc);

                if (printplugin != null) {
                    printplugin.showPrintSettings();
                }
                OVGUIHelper.revalidate(gGUI.paSettingsPrintPluginOptions);
                gGUI.paSettingsPrintPluginOptions.repaint();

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
            // compactUI yes switches to the compact layout; any other value restores the normal
            // one.
            final String compactUIStr = (gCore == null) ? "" : gCore.getSetting("compactUI", "");
            this.setCompactUI(compactUIStr.equalsIgnoreCase("yes"));
        } else if (setting.equalsIgnoreCase("useoldpadlockicon")) {
            final String oldPadlockIconStr = (gCore == null) ? "" : gCore.getSetting("useoldpadlockicon", "");
            // The fingerprint icon is refreshed too, so the padlock or fingerprint icon set shows
            // at once.
            gOldPadlock = oldPadlockIconStr.equalsIgnoreCase("yes");
            checkFingerprint();
        } else if (setting.equalsIgnoreCase("databarseparate201402")) {
            final String oldPadlockIconStr = (gCore == null) ? "" : gCore.getSetting("databarseparate201402", "");
            // Only yes turns on the separate databar mode of the image viewer.
            gImageViewer.set201402SeparateDatabar(oldPadlockIconStr.equalsIgnoreCase("yes"));
        } else if (setting.equalsIgnoreCase("historyFilesFolders") ||
                   setting.equalsIgnoreCase("historyPopularRecent")) {
            // Both history combos lose their action listeners while their indices are restored, so
            // historyListener does not fire and save the values it is being loaded from.
            final ActionListener[] ffListeners = removeActionListeners(gGUI.cbHistoryFilesFolders);
            final ActionListener[] prListeners = removeActionListeners(gGUI.cbHistoryPopularRecent);

            final String filesFoldersStr = (gCore == null) ? "0" : gCore.getSetting("historyFilesFolders", "0");
            final int filesFolders = JGSMDHString.toInteger(filesFoldersStr, 0);
            if (gGUI.cbHistoryFilesFolders.getSelectedIndex() != filesFolders) {
                gGUI.cbHistoryFilesFolders.setSelectedIndex(filesFolders);
            }

            final String popularRecentStr = (gCore == null) ? "0" : gCore.getSetting("historyPopularRecent", "0");
            final int popularRecent = JGSMDHString.toInteger(popularRecentStr, 0);
            if (gGUI.cbHistoryPopularRecent.getSelectedIndex() != popularRecent) {
                gGUI.cbHistoryPopularRecent.setSelectedIndex(popularRecent);
            }

            // The listeners are added back and run with a null event only when the start page 0 is
            // current, which lays out the panels without saving. getPage returns 0 for the history
            // combos.
            addActionListeners(gGUI.cbHistoryFilesFolders, ffListeners, gCurrentPage == getPage(gGUI.cbHistoryFilesFolders));
            addActionListeners(gGUI.cbHistoryPopularRecent, prListeners, gCurrentPage == getPage(gGUI.cbHistoryFilesFolders));

        }

        // Shared tail for every setting name except a matched language.
        gSettingsUpdateListener.update(null, Color.white);
        gMenuUpdateListener.update(null, Color.white);

        gUpdatingSettings = false;
    }

    /**
     * Removes and returns every action listener of box, so the caller can put them back after a
     * programmatic change.
     */
    private ActionListener[] removeActionListeners(final JComboBox box) {
        final ActionListener[] result = box.getActionListeners();
        for (final ActionListener l : result) {
            box.removeActionListener(l);
        }
        return result;
    }

    /**
     * Re-adds the listeners in their original order and, if asked, runs each once with a null
     * event, which historyListener reads as a programmatic call.
     */
    private void addActionListeners(final JComboBox box, final ActionListener[] listeners, final boolean performAction) {
        for (final ActionListener l : listeners) {
            box.addActionListener(l);
            if (performAction) {
                l.actionPerformed(null);
            }
        }
    }

    /**
     * Returns to the last page outside the overlay set that showPage tracks; from page 0 it does
     * nothing.
     */
    public final void showPreviousPage() {
        if (gCurrentPage != 0) {
            showPage(gPreviousPage);
        }
    }

    /**
     * Does nothing until a page outside showPage's transient set has been shown, because
     * gDesiredPage starts at 32118.
     */
    public final void showDesiredPage() {
        showPage(gDesiredPage);
    }

    /**
     * Shows the progress bar with the given position and maximum.
     * @param pos
     * @param max
     */
    public final void showProgress(final int pos, final int max) {
        // paWaitDetails is a CardLayout with progress and noprogress cards; showing the bar also
        // sets its range, e.g. pos 3 of max 10.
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

    /**
     * Print preview is page 10; the wait progress is hidden once the preview is shown.
     */
    public final void showPrintPreview() {
        showPage(10);
        hideProgress();
    }

    /**
     * Swaps the print input panel on pgPrint. The old one loses its key and focus traps before
     * removal and the new one gets them, so shortcuts keep working inside it; passing the current
     * panel again does nothing.
     */
    public void setPrintPreviewInput(final JPanel value) {
        // The print input panel is placed on the pgPrint panel...
        if (value != gPrintInput) {
            if (gPrintInput != null) {
                OVGUIHelper.unTrapKeyboard(gPrintInput, gMainKeySink);
                OVGUIHelper.unTrapFocus(gPrintInput, gMainFocusSink);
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

    /**
     * Shows the overlay buttons for the overlay plugins that are loaded. Without a core or plugin
     * map nothing changes. Otherwise the four buttons are hidden first and, if overlays are
     * enabled, shown again one by one for plugins named ViolatorMarker, TriggerLines, Lanes and
     * ANPR.
     */
    public void enableOverlayToggleButtons(final boolean overlaysEnabled) {
        if ((gCore == null) || (gCore.getOverlayPlugins() == null)) {
            return;
        }

        final TreeMap<String, OfflineViewerOverlayPlugin> overlayPlugins = gCore.getOverlayPlugins();

        gGUI.btnMenuOverlayVM.setVisible(false);
        gGUI.btnMenuOverlayTriggerline.setVisible(false);
        gGUI.btnMenuOverlayLanes.setVisible(false);
        gGUI.btnMenuOverlayANPR.setVisible(false);

        if (!overlaysEnabled) {
            return;
        }

        // Names are compared exactly, case included; null entries in the plugin map are skipped.
        String pluginName = "";
        for (final OfflineViewerOverlayPlugin plugin : overlayPlugins.values()) {
            if (plugin == null) {
                continue;
            }

            pluginName = plugin.getName();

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

    /**
     * Show a page, or go to previous page.
     * @param page New page. 
     */
    
    public final void showPage(int page) {
        // 32118, Integer.MAX_VALUE and -1 are ignored without any change. 4519 stands for
        // gDesiredPage, so showPage(4519) returns to the last non-transient page.
        if( (page == 32118) || (page == Integer.MAX_VALUE) || (page == -1) ) return; // no page given
        
        int realpage;
        
        if( page == 4519 )
        	realpage = gDesiredPage;
        else
        	realpage = page;
        
        // Asking for the page already shown returns before any refresh, so the error panel and
        // menu are not updated either.
        if( gCurrentPage == realpage ) return; // already at desired page
        
        // The histogram viewer is switched off here and switched on again at the end only for page
        // 21.
        gHistogramViewer.setActive( false ); // deactivate histogram viewer, will reactivate only when it's shown again
    	
        // Leaving print page 11 or print settings page 14 tells the print plugin to hide its input
        // or its settings.
        if( (gCurrentPage == 11) && (gCore != null) && (gCore.getPrintPlugin() != null) ) gCore.getPrintPlugin().hidePrintPreviewInput();
        if( (gCurrentPage == 14) && (gCore != null) && (gCore.getPrintPlugin() != null) ) gCore.getPrintPlugin().hidePrintSettings();
        
		// The page being left becomes gPreviousPage unless it is one of the overlay pages listed
		// here. Example: going from 4 to 12 to 14 leaves gPreviousPage at 4, so showPreviousPage
		// returns to the image page.
		if( (gCurrentPage != 12) &&
            (gCurrentPage != 13) &&
            (gCurrentPage != 14) &&
            (gCurrentPage != 15) &&
            (gCurrentPage != 16) &&
            (gCurrentPage != 11) &&
            (gCurrentPage != 17) &&
            (gCurrentPage != 19) &&
            (gCurrentPage != 20) &&
            (gCurrentPage != 21) &&
            (gCurrentPage != 1) &&
            (gCurrentPage != 22)
		  ) gPreviousPage = gCurrentPage;

        // Transient pages change gCurrentPage only; any other page also becomes gDesiredPage, the
        // page that showPage(4519) and showDesiredPage return to.
        if( (realpage == -1) || 
        	(realpage == 2) || 
    		(realpage == 10) || 
    		(realpage == 11) || 
    		(realpage == 8) || 
    		(realpage == 3) || 
    		(realpage == 0) || 
    		(realpage == 1) || 
    		(realpage == 19) || 
    		(realpage == 20) || 
    		(realpage == 21) || 
    		(realpage == 22) ) 
        {
        	gCurrentPage = realpage;
        }
        else
        {
        	gDesiredPage = realpage;
            gCurrentPage = realpage;
        }
        
        // Leaving or changing the page stops any playing video.
        if( gVideoViewer.isPlaying() ) gVideoViewer.stop(); // stop video if playing
        
        // Settings-family pages look their button up in gDownButtons; every other page gets null,
        // so no menu button looks pressed.
        gMenuDownButton = gDownButtons.get( realpage );
        gErrorUpdateListener.update( null, OVColors.clErrorLight );
     
        // Pointer coordinates are shown only on the image page.
        gGUI.laCoords.setVisible( realpage == 4 );

        // Image and video pages refresh their viewer from the core. If the core needs a reopen to
        // apply changed settings it gets a reopen request instead, and without a core default
        // viewer settings are used. Other pages refresh only the menu.
        if( (realpage == 4) || 
        	(realpage == 5) 
          ) 
        {
        	if( gCore == null )
        		updateViewer( gCurrentPage, true, 2, false, 0, false ); // init viewer
        	else if( gCore.needsReopen() )  // open again to apply settings changes
        	{
       			gCore.doAction( "reopen", Integer.MIN_VALUE, "" ); // reopen
        		gMenuUpdateListener.update( null, Color.white );
        	}
            else
        		updateViewer( gCurrentPage, gCore.isFit( realpage ), gCore.getDiscard( realpage ), gCore.isTonemapped( realpage ), gCore.getBrightness( realpage ), false ); // update viewer
        }
        else
        	gMenuUpdateListener.update( null, Color.white );

        // Pages 4 to 11 show the file header: name, fingerprint text and check icon, file type
        // icon, offense icon and the dash text. The dash text shows only with an info plugin.
        if( (realpage > 3) && (realpage < 12) ) // file is shown or is being saved
        {
            gGUI.laFilename.setText( gCore == null ? "" : gCore.getFilename() );
            gGUI.laFilename.setVisible( true );
            
            // Icon name is file_ plus the lower-cased file type, with _signed added whenever a
            // core is set; a core reporting type JPG gives file_jpg_signed, and with no core the
            // name is just file_.
            String iconName = "file_"+(gCore == null ? "" : gCore.getFileType().toLowerCase());

            if( gCore == null )
            	gGUI.laFingerprint.setText( "" );
            else
            {
            	gGUI.laFingerprint.setText( gCore.getFingerprintName()+" - "+gCore.getFingerprint() );
                iconName += "_signed";
            }
            
            gGUI.laFingerprint.setVisible( true );
            
            gGUI.icoFingerprintCheck.setVisible( true );
            // checkFingerprint picks the trusted or unknown icon from the core.
            checkFingerprint();
            
            gGUI.icoFile.setIcon( OVGUIHelper.loadIcon( this, iconName ) );
            gGUI.icoFile.setVisible( true );

            gGUI.icoOffenseType.setIcon( gOffenseTypeIcon );
            gGUI.icoOffenseType.setVisible( true );
           
            final String textDash = gCore == null ? "<not found>" : getText( gCore.getTexts().getTextDash() );
            gGUI.laOffenseText.setText( textDash );
            gGUI.laOffenseText.setVisible( (gCore != null) && (gCore.getInfoPlugin() != null) );
        }
        else
        {
			// hide filename
			gGUI.laFilename.setVisible( false );
            
            // hide fingerprint
            gGUI.laFingerprint.setVisible( false );
            gGUI.icoFingerprintCheck.setVisible( false );
            
            // hide file type
            gGUI.icoFile.setVisible( false );
            gGUI.icoOffenseType.setVisible( false );
            gGUI.laOffenseText.setVisible( false );
        }

        // Thumbnail buttons are refreshed for the new page before its card is shown.
        gThumbsUpdateListener.update( null, Color.white );
        CardLayout cl = (CardLayout)gGUI.plMain.getLayout();
        
        switch( realpage )
        {
        	// Any page without its own case, such as 0, shows the drop card when all four history
        	// lists are empty (a null history counts as empty). Otherwise it shows the history
        	// card scrolled to the top with focus on the recent files list.
        	default: // drop page, or history when there is any
        		boolean recentFilesEmpty = gRecentFilesViewer.getHistory() == null ? true : gRecentFilesViewer.getHistory().isEmpty();
        		boolean popularFilesEmpty = gPopularFilesViewer.getHistory() == null ? true : gPopularFilesViewer.getHistory().isEmpty();
        		boolean recentFoldersEmpty = gRecentFoldersViewer.getHistory() == null ? true : gRecentFoldersViewer.getHistory().isEmpty();
        		boolean popularFoldersEmpty = gPopularFoldersViewer.getHistory() == null ? true : gPopularFoldersViewer.getHistory().isEmpty();
        		
        		if( recentFilesEmpty && popularFilesEmpty && recentFoldersEmpty && popularFoldersEmpty ) { // history is empty
        			cl.show( gGUI.plMain, "drop" );
            		break;
        		}
        		else
        		{
        			gGUI.spHistoryRecentFiles.getVerticalScrollBar().setValue(0);
        			gGUI.spHistoryPopularFiles.getVerticalScrollBar().setValue(0);
        			gGUI.spHistoryRecentFolders.getVerticalScrollBar().setValue(0);
        			gGUI.spHistoryPopularFolders.getVerticalScrollBar().setValue(0);
            		cl.show( gGUI.plMain, "history" );
					gRecentFilesViewer.grabFocus();
					gRecentFilesViewer.updateMousePosition();
            		gMenuUpdateListener.update( null, Color.white );
            		break;
        		}
        		
        	// The wait card takes focus on the background panel, so the key sink keeps receiving
        	// keys while the wait card is shown.
        	case 1: // wait
        		gGUI.paBackground.grabFocus();
        		cl.show( gGUI.plMain, "wait" );
        		break;
        	
    		case 2: // password
        		String pwdt, pwdd;
        		
        		if( gCore == null )
        		{
        			pwdt = pwdd = "<not found>";
        		}
        		else
        		{
        			final OVText txts = gCore.getTexts();
        			// The repeat texts are used once gPasswordFailed exceeds 1; the file name goes
        			// to deriveData in double quotes.
        			pwdt = getText( gPasswordFailed > 1 ? txts.getTextPasswordRepeatTitle() : txts.getTextPasswordTitle() );
        			pwdd = getText( gPasswordFailed > 1 ? txts.getTextPasswordRepeatDetails().deriveData( "\""+gCore.getFilename()+"\"" ) : txts.getTextPasswordDetails().deriveData( "\""+gCore.getFilename()+"\"" ) );
        		}
        		
				// The password card shows only the detail text; the title is blanked and the
				// field, its panel and OK are hidden.
				gGUI.laPasswordTitle.setText( "" );
				gGUI.laPasswordText.setText( pwdd );
				gGUI.edPassword.setVisible( false );
				gGUI.pgViewerPassword.setVisible( false );
				gGUI.btnPasswordOK.setVisible( false );
            	cl.show( gGUI.plMain, "password" );
				break;
    		case 3: // settings warning
            	cl.show( gGUI.plMain, "settingswarning" );
            	break;
		    case 4: // image viewer
		    	// The thumbnail strip follows the image being shown, then both image viewers
		    	// prepaint and repaint.
		    	int index = gImageViewer.getIndex();
		    	gThumbnails.selectImage( index );
		    	cl.show( gGUI.plMain, "imageviewer" );
				gImageViewer.prepaint( true );
				gImageViewer.repaint();
				gPlateViewer.prepaint( true );
				gPlateViewer.repaint();
		    	break;
    		case 5: // video viewer
		    	// The video card uses the frame count of the first video for its bar and counter,
		    	// and keeps the bar at the end when frames have been added.
		    	int findex = gVideoViewer.getFrameIndex();
		    	int framecount = gCore == null ? 0 : gCore.getFrameCount()[ 0 ];
		    	int oldMaximum = gGUI.sbMenuVideoPosition.getMaximum();
		
				gThumbnails.selectVideo(gVideoViewer.getVideoIndex());
		    	
		    	boolean atEnd = (findex >= oldMaximum);
		
		    	// set video navigator bar
	        	gGUI.sbMenuVideoPosition.setMaximum( gCore == null ? findex : framecount-1 );
        	
	        	// The minimum is set to 0 only when the maximum is positive.
	        	if( gGUI.sbMenuVideoPosition.getMaximum() > 0 ) gGUI.sbMenuVideoPosition.setMinimum(0);
	        	
	        	if( atEnd && (oldMaximum < gGUI.sbMenuVideoPosition.getMaximum()) )
	        	{
	        		final int endPosition = Math.max( findex, gGUI.sbMenuVideoPosition.getMaximum() );

	        		gVideoViewer.stepTo(endPosition); 
	    		    gGUI.sbMenuVideoPosition.setValue( endPosition );
	        	}
	        	else
	        		gGUI.sbMenuVideoPosition.setValue( findex );
		    
	        	gGUI.laMenuVideoInfo.setText( String.valueOf( findex+1 )+"/"+String.valueOf( framecount ) );
            	cl.show( gGUI.plMain, "videoviewer" );
				gVideoViewer.prepaint( true );
				gVideoViewer.repaint();
				// The video page starts buffering with 1000 each time it is shown.
				gVideoViewer.bufferVideo( 1000 );
		    	break;
		            
    		case 6: // info
            	cl.show( gGUI.plMain, "info" );
            	break;
            	
    		case 7: // XML
    			// XML that arrived while another page was shown is loaded now. Any find pattern is
    			// applied again, since setText replaces the document and its highlights.
    			if( gXMLUpdated )
    			{
    				gXMLUpdated = false;
    				
    				gGUI.meXML.setContentType( gXMLContentType );
    				gGUI.meXML.setText( gXML );
    				gGUI.meXML.setCaretPosition( 0 );
    				
    		        final String pattern = gGUI.edMenuXMLFind.getText();

    		        if( pattern.isEmpty() ) // clear previous highlights
    		        	removeHighlights( gGUI.meXML, gGUI.laMenuXMLFindInfo );
    		        else
    		        {
    		        	gXMLSearchPattern = pattern;
    		        	highlight( gGUI.meXML, gGUI.laMenuXMLFindInfo, pattern );
    		        }
    			}
    			
    			// The first XML thumbnail is selected and focus goes to the find field, so typing
    			// starts a search at once.
    			gThumbnails.selectXML(0);
            	cl.show( gGUI.plMain, "xml" );
            	gGUI.edMenuXMLFind.requestFocus();
            	break;
        	
    		case 8: // save preview
            	cl.show( gGUI.plMain, "savepreview" );
            	break;
            	
    		case 9: // save
            	cl.show( gGUI.plMain, "save" );
            	break;

    		case 10: // print preview
            	cl.show( gGUI.plMain, "printpreview" );
            	break;

		    case 11: // print
		    	cl.show( gGUI.plMain, "print" );
				// Entering the print page shows the plugin's input; leaving it hides the input
				// again at the top of showPage.
				if( (gCore != null) && (gCore.getPrintPlugin() != null) ) gCore.getPrintPlugin().showPrintPreviewInput(); // show print preview input
				break;
				
    		case 12: // settings
    			// The overlay label, combo and flip panel show only when the core has overlays
    			// enabled, and the ANPR button is hidden on the settings page.
    			final boolean overlayEnabled = gCore.isOverlayEnabled();

    			gGUI.laSettingsOverlay.setVisible( overlayEnabled );
    	        gGUI.cbSettingsOverlay.setVisible( overlayEnabled );
    	        gGUI.paSettingsFlipOverlay.setVisible( overlayEnabled );
    	        gGUI.btnMenuOverlayANPR.setVisible( false );
            	cl.show( gGUI.plMain, "settings" );
            	break;
            	
    		case 13: // save settings
    			cl.show( gGUI.plMain, "savesettings" );
				// Save and info settings pages ask their plugins to show settings; print settings
				// hides them again on leaving.
				if( (gCore != null) && (gCore.getSavePlugin() != null) ) gCore.getSavePlugin().showSaveSettings(); // show save settings
				break;
            	
    		case 14: // print settings
            	OfflineViewerPlugin printplugin = gCore == null ? null : gCore.getPrintPlugin();
            	
    			cl.show( gGUI.plMain, "printsettings" );
    			if( printplugin != null ) gCore.getPrintPlugin().showPrintSettings(); // show print settings
    			break;

    		case 15: // info settings
            	cl.show( gGUI.plMain, "infosettings" );
    			if( (gCore != null) && (gCore.getInfoPlugin() != null) ) gCore.getInfoPlugin().showOffenseInfoSettings(); // show info settings
    			break;

    		case 16: // shortcuts
            	cl.show( gGUI.plMain, "shortcuts" );
            	break;
            	
    		case 17: // about
            	cl.show( gGUI.plMain, "about" );
            	break;

        	case 22: // source
            	gGUI.btnMenuDiscard.grabFocus();
            	gGUI.spSource.getVerticalScrollBar().setValue(0);
            	cl.show( gGUI.plMain, "source" );
            	// If the source viewer has errors, an incomplete-file or invalid-file error is
            	// stored for page 22 and shown through showError.
            	if( gSourceViewer.hasErrors() )
            		if( gSourceViewer.isIncomplete() )
            			showError( 22, gCore.getTexts().getTextIncompleteFile(), gCore.getTexts().getTextIncompleteFileDetails() );
            		else
            			showError( 22, gCore.getTexts().getTextInvalidFile(), gCore.getTexts().getTextInvalidFileDetails() );
    			break;

    		case 21: // histogram
                gGUI.paBackground.grabFocus();
            	cl.show( gGUI.plMain, "histogram" );
            	break;

            case 18: // application failed to start
        		// Advice text depends on os.name (windows, then mac, else the library
        		// instructions) and on the JVM property sun.arch.data.model, which reads 32, 64 or
        		// unknown.
        		final String mdl = System.getProperty( "sun.arch.data.model" );
        		final String os = System.getProperty( "os.name" );
        		String txt; 
        		
        		if( JGSMDHString.containsIgnoreCase( os, "windows", 0 ) )
        		{
        			if( mdl.equalsIgnoreCase( "unknown" ) )
        				txt = "Please re-install OfflineViewer, making sure to enable 64-bit support if 64-bit Java has been installed. If 32-bit Java is installed, then 64-bit support must be disabled.\n\nIf the problem persists, be sure to uninstall OfflineViewer completely before re-installing.";
        			else if( mdl.equalsIgnoreCase( "64" ) )
        				txt = "Please re-install OfflineViewer, making sure 64-bit support is enabled.\n\nIf the problem persists, be sure to uninstall OfflineViewer completely before re-installing.";
        			else
        				txt = "Please re-install OfflineViewer, making sure 64-bit support is disabled.\n\nIf the problem persists, be sure to uninstall OfflineViewer completely before re-installing.";
        		}
        		else if( JGSMDHString.containsIgnoreCase( os, "mac", 0 ) )
        			txt = "The application bundle may have gotten corrupted. If the problem persists after re-downloading and re-installing, then this version of OfflineViewer is likely not compatible with the currently installed version of OS-X";
        		else
        		{
        			if( mdl.equalsIgnoreCase( "unknown" ) )
        				txt = "OfflineViewer uses the libGSMediaLib.so library for image processing. This library can be found in the GSMediaLib folder. Inside the GSMediaLib there are three folders named 'Ubuntu 10', 'Ubuntu 12' and 'Ubuntu 14'. Open the folder most closely reflecting the currently installed version of Linux. Inside the folder you will find a 32-bit version of the libGSMediaLib.so file, as well as a folder named '64-bit', which contains the 64-bit version of the libGSMediaLib.so. Please select the appropriate file based on which version of Java has been installed. The library should be copied to a folder present in the system path, for example '/usr/lib/'. Be sure to close OfflineViewer before copying the library. Also, copying to '/usr/lib' requires sudo for root access rights.\n\nIf the problem persists, be sure to uninstall OfflineViewer completely before re-installing.";
        			else if( mdl.equalsIgnoreCase( "64" ) )
        				txt = "OfflineViewer uses the libGSMediaLib.so library for image processing. This library can be found in the GSMediaLib folder. Inside the GSMediaLib there are three folders named 'Ubuntu 10', 'Ubuntu 12' and 'Ubuntu 14'. Open the folder most closely reflecting the currently installed version of Linux. Inside the folder you will find a folder named '64-bit', which contains the 64-bit version of the libGSMediaLib.so. Please select this file. The library should be copied to a folder present in the system path, for example '/usr/lib/'. Be sure to close OfflineViewer before copying the library. Also, copying to '/usr/lib' requires sudo for root access rights.\n\nIf the problem persists, be sure to uninstall OfflineViewer completely before re-installing.";
        			else
        				txt = "OfflineViewer uses the libGSMediaLib.so library for image processing. This library can be found in the GSMediaLib folder. Inside the GSMediaLib there are three folders named 'Ubuntu 10', 'Ubuntu 12' and 'Ubuntu 14'. Open the folder most closely reflecting the currently installed version of Linux. Inside the folder you will find a 32-bit version of the libGSMediaLib.so. Please select this file. The library should be copied to a folder present in the system path, for example '/usr/lib/'. Be sure to close OfflineViewer before copying the library. Also, copying to '/usr/lib' requires sudo for root access rights.\n\nIf the problem persists, be sure to uninstall OfflineViewer completely before re-installing.";
        		}

        		gGUI.laCritFailDetails.setText( txt );
        		
            	// The failure page hides the menus, separators and thumbnails so only the failure
            	// card and its error show.
            	gGUI.paMenu.setVisible( false );
            	gGUI.lnMenuSeparator.setVisible( false );
            	gGUI.lnBottomSeparator.setVisible( false );
            	gGUI.paBottomMenu.setVisible( false );
            	gGUI.paThumbs.setVisible( false );
            	gGUI.lnThumbSeparator.setVisible( false );
            	
            	// The error is stored for page 18 itself, which is the page being shown.
            	showError( 18, gTextRunFailed, gTextRunFailedDetails );
            	cl.show( gGUI.plMain, "critfail" );
            	break;

            case 19: // select XML
            	// Lists the JP2 files by name only, one checkbox per file, built by gXMLOptions.
            	String[] jp2s = gImageViewer.getSource().getJP2Files();
            	
            	for( int i = 0; i < jp2s.length; i++ )
            		jp2s[ i ] = OVCore.getFilename( jp2s[ i ] );
            	
            	gGUI.paSelectXML.removeAll();
            	// The old checkboxes are removed before gXMLOptions builds the new set, so the
            	// panel holds one box per file.
            	gXMLOptions.setOptions( jp2s );
            	
        		final GridBagConstraints c = new GridBagConstraints();
        		
        		c.anchor = GridBagConstraints.SOUTH;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.gridheight = 1;
                c.gridwidth = 1;
                c.gridx = 0;
                c.gridy = 0;
                c.insets = new Insets(0, 0, 0, 0);
                c.ipadx = 0;
                c.ipady = 0;
                c.weightx = 1.0d;
                c.weighty = 0.0d;
                
                JCheckBox[] checkboxes = gXMLOptions.getCheckBoxes();

                // Every box starts checked, so Save on page 19 sends all-checked unless the user
                // unticks some. The first box is anchored south and the last north with all the
                // vertical weight.
                checkboxes[ 0 ].setSelected(true); // first checked by default
                gGUI.paSelectXML.add( checkboxes[ 0 ], c );
                c.gridy++;
                c.anchor = GridBagConstraints.CENTER;
                c.weighty = 0.0d;
                
                // Boxes between the first and the last are added at the center anchor on
                // consecutive grid rows.
                for( int ci = 1; ci < checkboxes.length-1; ci++ ) // all others except first and last are checked by default too
                {
                    checkboxes[ ci ].setSelected(true);
                    gGUI.paSelectXML.add( checkboxes[ ci ], c );
                    c.gridy++;
                }
                c.anchor = GridBagConstraints.NORTH;
                c.weighty = 1.0d;
                checkboxes[ checkboxes.length-1 ].setSelected(true);
                gGUI.paSelectXML.add( checkboxes[ checkboxes.length-1 ], c );
            	
            	cl.show( gGUI.plMain, "selectxml" );
            	checkboxes[ 0 ].grabFocus();
            	break;
            	
            case 20: // select video frames
            	gGUI.paBackground.grabFocus();
            	cl.show( gGUI.plMain, "selectvideoframe" );
            	break;
        	
        }
        
        // Histogram activity is set after the current events are processed: on for page 21, off
        // for any other page.
        if( realpage == 21 )
        	SwingUtilities.invokeLater( new Runnable() {
        		@Override
				public void run()
        		{
        			gHistogramViewer.setActive( true );
        		}
        	});
        else
        	SwingUtilities.invokeLater( new Runnable() {
        		@Override
				public void run()
        		{
        			gHistogramViewer.setActive( false );
        		}
        	});
    }

    /**
     * Picks the fingerprint check icon: fingerprint or padlock, depending on gOldPadlock, plus
     * _trusted or _unknown from the core. Examples: fingerprint_trusted or padlock_unknown;
     * without a core the name is just fingerprint_ or padlock_.
     */
    public void checkFingerprint() {
        boolean trusted;
        if (gCore == null) {
            trusted = false;
        } else {
            trusted = true;
            trusted &= gCore.isFingerprintTrusted();
        }
        String checkIconName = (gOldPadlock ? "padlock" : "fingerprint") + "_" + (gCore == null ? "" : (trusted ? "trusted" : "unknown"));
        gGUI.icoFingerprintCheck.setIcon(OVGUIHelper.loadIcon(this, checkIconName));
    }
    
    /**
     * Stores an error text pair in gErrors under a page key and refreshes the error panel, which
     * shows the error stored for the current page.
     */
    public final void showError(int page, GSMDTextInfo error, GSMDTextInfo details) {
        // Integer.MAX_VALUE stores the error for pages -1 to 17, nineteen entries; pages 18 and
        // above keep their own. 32118 means the current page and 4519 the desired page.
        if (page == Integer.MAX_VALUE) {
            // All pages
            for (int i = -1; i < 18; i++) {
                System.out.println("put sa");
                gErrors.put(i, new GSMDTextInfoPair(error, details));
            }
            
        } else if (page == 32118) {
            // Current page
            System.out.println("page current");
            
            // While the wait page is shown the error is also stored for the previous page, so it
            // still shows after the wait ends and that page returns.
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
        gErrorUpdateListener.update(null, OVColors.clErrorLight);
    }
    
    /**
     * Drops every stored error and hides the panel at once.
     */
    @Override
    public final void clearErrors() {
        gErrors.clear();
        gGUI.paError.setVisible(false);
    }
    
    /**
     * Without a core the built-in default text is used, otherwise the core's translation.
     */
    public final String getText(GSMDTextInfo value) {
        return gCore == null ? value.getDefaultText() : gCore.getText(value);
    }

    /**
     * Retranslates every label, tooltip and combo from the core's texts and refreshes the error
     * panel; without a core only the error panel is refreshed.
     */
    public final void updateTexts() {
        gErrorUpdateListener.update(null, OVColors.clErrorLight);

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
            // Password texts switch to the repeat variants after more than one failure, as on the
            // password page.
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

            // The no-matches message is retranslated only if the last search found nothing and the
            // find field is not empty.
            if (gFindNoMatches && !gGUI.edMenuXMLFind.getText().isEmpty()) {
                gGUI.laMenuXMLFindInfo.setText(getText(txts.getTextFindNoMatches()));
            }

            // updateComboBox rebuilds each combo in the new language while keeping its selected
            // index.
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

    /**
     * Sets translated tooltips on the menu buttons; the two settings buttons share one text.
     */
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
        // Returns the page on which a combo is shown: 0 for the history combos, 19 for the select
        // XML combo, 12 for the general settings combos, 16 for the shortcut combos and 15, 14 or
        // 13 for the info, print and save plugin combos. Any other combo gets 32118, which
        // showPage never sets as current, so it never matches gCurrentPage.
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
     * Replaces a combo's items with translated texts and keeps the selection index. Item and
     * action listeners are detached during the rebuild so no change reaches the core, and the
     * action listeners run once afterwards when the combo's page is current.
     */
    public void updateComboBox(JComboBox box, GSMDTextInfo... texts) {
        int index = box.getSelectedIndex();

        // Detaches and keeps the item listeners, since removeAllItems and addItem fire selection
        // events.
        ItemListener[] listeners = box.getItemListeners();
        for (ItemListener listener : listeners) {
            box.removeItemListener(listener);
        }

        // Action listeners are detached through removeActionListeners, so they can be re-added
        // with the optional run.
        ActionListener[] alisteners = removeActionListeners(box);

        box.removeAllItems();
        for (GSMDTextInfo text : texts) {
            box.addItem(getText(text));
            // The old index is restored once enough items exist. Example: index 2 of five items is
            // selected again right after the third item is added; with index -1 no match happens
            // and addItem's own selection stays.
            if (box.getItemCount() == index + 1) {
                box.setSelectedIndex(index);
            }
        }

        for (ItemListener listener : listeners) {
            box.addItemListener(listener);
        }

        // Runs the action listeners once with a null event only if the combo's page is showing;
        // historyListener then relays out without saving.
        addActionListeners(box, alisteners, gCurrentPage == getPage(box));
    }
    
    /**
     * Applies fit, zoom, tonemap or shift to the viewer of page 5 (video) or page 4 (image); other
     * pages return at once. The changes are bracketed by beginUpdate and endUpdate, and the menu
     * is refreshed inside the bracket.
     */
    public void updateViewer(int page, boolean fit, int discard, boolean tonemap, int brightness, boolean bufferVideo) {
        // Page 5 shows the video viewer, page 4 the image viewer
        GSMDViewer viewer = page == 5 ? gVideoViewer : page == 4 ? gImageViewer : null;
        
        if (viewer == null) {
            return;
        }
        
        viewer.beginUpdate();
        
        // Fit mode also gives the video viewer its additional wait and zoom limit from the core
        // properties, with 0 and 3 as the values without a core. The core is then told the zoom
        // that fit produced.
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
                // ZoomFit carries the viewer's zoom after fitting, so the core can follow the zoom
                // chosen by fit mode.
                gCore.doAction("ZoomFit", gCurrentPage, String.valueOf(viewer.getZoom()));
            }
        } else {
            if (viewer == gVideoViewer) {
                // Reset the zoom limit set by zoom to fit
                viewer.setZoomLimit(0);
            }
            // Outside fit mode the discard value becomes the zoom; the video zoom limit is first
            // reset to 0, replacing the limit that fit mode set.
            viewer.setZoom(discard);
        }
        
        // Set shift or tone mapping
        if (tonemap) {
            // Tonemap and shift are exclusive here: with tonemap on, the brightness value is not
            // applied.
            viewer.setTonemap(tonemap);
        } else {
            viewer.setShift(brightness);
        }
        
        // Set play/pause icon depending on whether video is playing
        if (viewer.isPlaying()) {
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
        
        // Buffering is started only for the video viewer and only when asked, after the menu
        // refresh.
        if (viewer == gVideoViewer && bufferVideo) {
            viewer.bufferVideo(-1);
        }
        
        viewer.endUpdate();
    }
    
    /**
     * Stores new XML and its content type. If the XML page is showing the text is loaded and
     * searched now; otherwise gXMLUpdated defers that to the next showPage(7).
     */
    public void updateViewer(String XML, String preview, String contentType) {
        gXML = XML;
        gXMLContentType = contentType;
        
        // Page 7 shows the XML
        if (gCurrentPage == 7) {
            // The content type is set before the text, so the pane uses the matching editor kit,
            // and the caret goes back to the top.
            gGUI.meXML.setContentType(gXMLContentType);
            gGUI.meXML.setText(XML);
            gGUI.meXML.setCaretPosition(0);
            
            String pattern = gGUI.edMenuXMLFind.getText();
            if (pattern.isEmpty()) {
                removeHighlights(gGUI.meXML, gGUI.laMenuXMLFindInfo);
            } else {
                gXMLSearchPattern = pattern;
                highlight(gGUI.meXML, gGUI.laMenuXMLFindInfo, pattern);
            }
            
        } else {
            // Mark the XML as changed so it is shown later
            gXMLUpdated = true;
        }
        // Refreshes the menu in either case so the XML-dependent buttons reflect the new data.
        gMenuUpdateListener.update(null, Color.white);
    }

    /**
     * Request that the user must enter a password.
     * 
     * @param aRetry negative for the first request, otherwise the number of failed attempts to add
     */
    public void requestPassword(int aRetry)
    {
        // A negative aRetry resets the count to 1 for a first request; otherwise the failures are
        // added. Example: -1 gives 1, then a retry of 1 gives 2, which switches to the repeat
        // texts.
        gPasswordFailed = aRetry < 0 ? 1 : gPasswordFailed + aRetry;
        System.out.println("requestpassword "+aRetry);
        // If the password page is already shown, its text is updated in place, since showPage(2)
        // would return early for the same page.
        if (gCurrentPage == 2) {
            System.out.println("page_password");
            String pwsdt;
            String pwdd;
            if (gCore == null) {
                System.out.println("gcore is null");
                pwsdt = "<not found>";
                pwdd = "<not found>";
            } else {
                OVText txts = gCore.getTexts();
                pwsdt = getText(gPasswordFailed > 1 ? txts.getTextPasswordRepeatTitle() : txts.getTextPasswordTitle());
                pwdd = getText(gPasswordFailed > 1 ? txts.getTextPasswordRepeatDetails() : txts.getTextPasswordDetails());
            }
            // As on the password card, the title is blanked and the field hidden.
            gGUI.laPasswordTitle.setText("");
            gGUI.laPasswordText.setText(pwdd);
            gGUI.edPassword.setVisible(false);
        } else {
            System.out.println("showpage password   ");
            showPage(2);
        }
    }

    /**
     * Clear the password error count.
     */
    public void clearPasswordError()
    {
        // A later requestPassword with a negative count starts from 1 again anyway; this resets
        // the count between files.
        gPasswordFailed = 0;
    }

    /**
     * Update the preview images of the print dialog.
     * 
     * @param aPDFFile - the file with the new print preview image
     * @param aOrientation - the print orientation
     */
    public void updatePreview(File aPDFFile, int aOrientation)
    {
        // Loads the rendered print page as an image. A load error clears the preview and stores a
        // print error for page 10, which shows while the preview is on screen.
        gPrintOrientation = aOrientation;
        if (aPDFFile != null) {
            Object res = OVCoreHelper.openImage(aPDFFile);
            if (res instanceof Exception) {
                gPrintPreview.setImage(null);
                if (gCore != null) {
                    OVText txts = gCore.getTexts();
                    showError(10, txts.getTextPrintError(), txts.getTextPrintErrorDetails().deriveData((Exception)res));
                }
            } else {
                gPrintPreview.setImage((Image)res);
            }
        } else {
            gPrintPreview.setImage(null);
        }
        // Scales the preview so its longer side is 1000 pixels. Example: a 2000 by 1414 image
        // gives factors 0.5 and about 0.707, so 0.5 is used and the size becomes 1000 by 707. With
        // no image both sizes are 0, the product of 0 and an infinite factor is NaN, and
        // Math.round turns it into 0.
        int imw = gPrintPreview.getImage() == null ? 0 : gPrintPreview.getImage().getWidth(null);
        int imh = gPrintPreview.getImage() == null ? 0 : gPrintPreview.getImage().getHeight(null);
        double facx = 1000.0 / (double)imw;
        double facy = 1000.0 / (double)imh;
        double fac = Math.min(facx, facy);
        Dimension viewerDims = new Dimension((int)Math.round((double)imw * fac), (int)Math.round((double)imh * fac));
        gPrintPreview.setMaximumSize(viewerDims);
        gPrintPreview.setMinimumSize(viewerDims);
        gPrintPreview.setPreferredSize(viewerDims);
        gPrintPreview.setSize(viewerDims);
        // The menu is refreshed only while the print preview page is showing.
        if (gCurrentPage == 10) {
            gMenuUpdateListener.update(null, Color.white);
        }
    }

    /**
     * Make the user interface more compact by changing the layout.
     * @param value true to make the user interface compact
     */
    public void setCompactUI(boolean value)
    {
        // Rebuilds the layout of paBackground and paBottomMenu. Every managed component is removed
        // first and added back with new grid constraints, so calling this twice with the same
        // value gives the same layout.
        gGUI.paBackground.remove(gGUI.paError);
        gGUI.paBackground.remove(gGUI.paMenu);
        gGUI.paBackground.remove(gGUI.lnMenuSeparator);
        gGUI.paBackground.remove(gGUI.plMain);
        gGUI.paBackground.remove(gGUI.lnBottomSeparator);
        gGUI.paBackground.remove(gGUI.paBottomMenu);
        gGUI.paBackground.remove(gGUI.lnThumbSeparator);
        gGUI.paBackground.remove(gGUI.paThumbs);
        gGUI.paBottomMenu.remove(gGUI.btnMenuVideoPrevious);
        gGUI.paBottomMenu.remove(gGUI.btnMenuVideoPlayPause);
        gGUI.paBottomMenu.remove(gGUI.btnMenuVideoNext);
        gGUI.paBottomMenu.remove(gGUI.btnMenuVideoRepeat);
        gGUI.paBottomMenu.remove(gGUI.laMenuVideoInfo);
        gGUI.paBottomMenu.remove(gGUI.sbMenuVideoPosition);
        gGUI.paBottomMenu.remove(gGUI.pbMenuVideoProgress);
        gGUI.paBottomMenu.remove(gGUI.icoMenuVideoRender);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        // Compact layout: the bottom menu spans five columns on row 1 above the separator, the
        // main area fills row 3, and the menu and thumbnail column sit to its right. The video
        // controls follow the position bar and progress bar in the bottom menu.
        if (value) {
            // the compact UI
            gGUI.paThumbs.setMinimumSize(new Dimension(90, 100));
            // The thumbnail column narrows to 90 pixels and loses its scroll buttons in compact
            // mode.
            gGUI.paThumbs.setPreferredSize(new Dimension(90, 100));
            gGUI.btnThumbsUp.setVisible(false);
            gGUI.btnThumbsDown.setVisible(false);
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.gridwidth = 5;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            // The same constraints object is reused and only the fields that differ are changed
            // before each add, so the order of these assignments matters.
            gGUI.paBackground.add(gGUI.paBottomMenu, gbc);
            gbc.gridy = 2;
            gGUI.paBackground.add(gGUI.lnBottomSeparator, gbc);
            gbc.gridy = 3;
            gbc.gridwidth = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.weighty = 1.0;
            gGUI.paBackground.add(gGUI.plMain, gbc);
            gbc.gridx = 1;
            gbc.fill = GridBagConstraints.VERTICAL;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.weightx = 0.0;
            gGUI.paBackground.add(gGUI.lnMenuSeparator, gbc);
            gbc.gridx = 2;
            gGUI.paBackground.add(gGUI.paMenu, gbc);
            gbc.gridx = 3;
            gGUI.paBackground.add(gGUI.lnThumbSeparator, gbc);
            gbc.gridx = 4;
            gGUI.paBackground.add(gGUI.paThumbs, gbc);
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.SOUTH;
            gbc.weightx = 1.0;
            gbc.weighty = 0.0;
            gbc.insets = new Insets(10, 10, 0, 0);
            gGUI.paBottomMenu.add(gGUI.sbMenuVideoPosition, gbc);
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.insets = new Insets(0, 10, 10, 0);
            gGUI.paBottomMenu.add(gGUI.pbMenuVideoProgress, gbc);
            gbc.gridx = 1;
            gbc.gridy = 0;
            gbc.gridheight = 2;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.weightx = 0.0;
            gbc.insets = new Insets(0, 10, 0, 0);
            gGUI.paBottomMenu.add(gGUI.icoMenuVideoRender, gbc);
            gbc.gridx = 2;
            gGUI.paBottomMenu.add(gGUI.laMenuVideoInfo, gbc);
            gbc.gridx = 3;
            gbc.fill = GridBagConstraints.NONE;
            gGUI.paBottomMenu.add(gGUI.btnMenuVideoPrevious, gbc);
            gbc.gridx = 4;
            gbc.insets = new Insets(0, 0, 0, 0);
            gGUI.paBottomMenu.add(gGUI.btnMenuVideoPlayPause, gbc);
            gbc.gridx = 5;
            gGUI.paBottomMenu.add(gGUI.btnMenuVideoNext, gbc);
            gbc.gridx = 6;
            gGUI.paBottomMenu.add(gGUI.btnMenuVideoRepeat, gbc);
        } else {
            // the normal UI
            gGUI.paThumbs.setMinimumSize(new Dimension(120, 100));
            // Normal layout: the menu runs down the left over rows 1 to 3, the main area sits in
            // column 2 with the bottom menu below it, and the thumbnails, 120 pixels wide, run
            // down the right.
            gGUI.paThumbs.setPreferredSize(new Dimension(120, 100));
            gGUI.btnThumbsUp.setVisible(true);
            gGUI.btnThumbsDown.setVisible(true);
            gbc.gridx = 0;
            gbc.gridy = 1;
            gbc.gridwidth = 1;
            gbc.gridheight = 3;
            gbc.fill = GridBagConstraints.VERTICAL;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 0.0;
            gbc.weighty = 1.0;
            gGUI.paBackground.add(gGUI.paMenu, gbc);
            gbc.gridx = 1;
            gGUI.paBackground.add(gGUI.lnMenuSeparator, gbc);
            gbc.gridx = 2;
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.weightx = 1.0;
            gGUI.paBackground.add(gGUI.plMain, gbc);
            gbc.gridy = 2;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.anchor = GridBagConstraints.NORTH;
            gbc.weighty = 0.0;
            gGUI.paBackground.add(gGUI.lnBottomSeparator, gbc);
            gbc.gridy = 3;
            gbc.anchor = GridBagConstraints.SOUTH;
            gGUI.paBackground.add(gGUI.paBottomMenu, gbc);
            gbc.gridx = 3;
            gbc.gridy = 1;
            gbc.gridheight = 3;
            gbc.fill = GridBagConstraints.VERTICAL;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.weightx = 0.0;
            gbc.weighty = 1.0;
            gGUI.paBackground.add(gGUI.lnThumbSeparator, gbc);
            gbc.gridx = 4;
            gGUI.paBackground.add(gGUI.paThumbs, gbc);
            // In the normal bottom menu the video buttons come first, then the info label, with
            // the position and progress bars stacked in column 5 and the render icon last.
            gbc.gridx = 0; 
            gbc.gridy = 0; 
            gbc.gridheight = 2; 
            gbc.fill = GridBagConstraints.NONE; 
            gbc.anchor = GridBagConstraints.WEST; 
            gbc.weightx = 0.0; 
            gbc.weighty = 0.0; 
            gGUI.paBottomMenu.add(gGUI.btnMenuVideoPrevious, gbc); 
            gbc.gridx = 1; 
            gGUI.paBottomMenu.add(gGUI.btnMenuVideoPlayPause, gbc); 
            gbc.gridx = 2; 
            gGUI.paBottomMenu.add(gGUI.btnMenuVideoNext, gbc); 
            gbc.gridx = 3; 
            gGUI.paBottomMenu.add(gGUI.btnMenuVideoRepeat, gbc);
            gbc.gridx = 4; 
            gbc.insets = new Insets(0, 10, 0, 0); 
            gGUI.paBottomMenu.add(gGUI.laMenuVideoInfo, gbc);
            gbc.gridx = 5; 
            gbc.gridheight = 1;
            gbc.fill = GridBagConstraints.HORIZONTAL; 
            gbc.anchor = GridBagConstraints.SOUTH; 
            gbc.weightx = 1.0; 
            gbc.insets = new Insets(10, 10, 0, 0); 
            gGUI.paBottomMenu.add(gGUI.sbMenuVideoPosition, gbc);
            gbc.gridx = 5; 
            gbc.gridy = 1;
            gbc.anchor = GridBagConstraints.NORTH; 
            gbc.insets = new Insets(0, 10, 10, 0); 
            gGUI.paBottomMenu.add(gGUI.pbMenuVideoProgress, gbc);
            gbc.gridx = 6;
            gbc.gridy = 0;
            gbc.gridheight = 2;
            gbc.anchor = GridBagConstraints.EAST; 
            gbc.weightx = 0.0;
            gbc.insets = new Insets(0, 10, 0, 0); 
            gGUI.paBottomMenu.add(gGUI.icoMenuVideoRender, gbc);
        }
        // The flag is stored after the rebuild; the thumbs update listener reads it to keep the
        // scroll buttons hidden in compact mode.
        gCompactUI = value;
        final int minimumAppWidth = 900;
        final int minimumAppHeight = 850;
        gGUI.setMinimumSize(new Dimension(minimumAppWidth, minimumAppHeight));
        gGUI.setPreferredSize(new Dimension(minimumAppWidth, minimumAppHeight));
        gGUI.setSize(new Dimension(minimumAppWidth, minimumAppHeight));
        // The top panel keeps a minimum height of 60 in both layouts.
        gGUI.paTop.setMinimumSize(new Dimension(0, 60));
    }

    /**
     * Show the application.
     */
    public void show()
    {
        gGUI.setVisible(true);
    }

    /**
     * @return the current page in the gui
     */
    public int getCurrentPage()
    {
        return gCurrentPage;
    }

    /**
     * Adds the specified component listener to receive component events from this component.
     *
     * @param l the component listener.
     */
    public void addComponentListener(ComponentListener l)
    {
        gGUI.addComponentListener(l);
    }

    /**
     * Adds the specified window listener to receive window events from this window.
     *
     * @param l the window listener.
     */
    public void addWindowListener(WindowListener l)
    {
        gGUI.addWindowListener(l);
    }

    /**
     * Update the font size of the container and all its children.
     *
     * @param c the container to update
     * @param size the font scale factor as text
     */
    public void updateFontSize(Container c, String size)
    {
        double dSize = JGSMDHString.toDouble(size, 1.0);
        // minY and maxY bound the children vertically before scaling; the space outside that span
        // is kept as ymargin.
        int minY = c.getHeight();
        int maxY = 0;
        int oh = c.getHeight();
        for (Component cmp : c.getComponents()) {
            minY = Math.min(minY, cmp.getY());
            maxY = Math.max(maxY, cmp.getY()+cmp.getHeight());
        }
        // Example: a 100 pixel panel whose children span y 10 to 80 has a margin of 30. If they
        // span 10 to 120 after scaling, the panel becomes 140 high.
        int ymargin = oh - (maxY - minY);
        minY = c.getHeight();
        maxY = 0;
        // Children are scaled depth first, so inner panels have their new height before this level
        // measures its span.
        for (Component cmp : c.getComponents()) {
            if (cmp instanceof Container) {
                updateFontSize((Container)cmp, size);
            }
            // Every component's font is scaled, containers included, so their own text grows as
            // well.
            float rsize = (float)((double)cmp.getFont().getSize() * dSize);
            cmp.setFont(cmp.getFont().deriveFont(rsize));
            // An 18 point label becomes 28 pixels high; empty labels keep their height.
            if ((cmp instanceof JComboBox) || ((cmp instanceof JLabel) && !(((JLabel)cmp).getText().isEmpty()))) {
                int h = cmp.getFont().getSize()+10;
                cmp.setMinimumSize(new Dimension(cmp.getWidth(), h));
                cmp.setPreferredSize(new Dimension(cmp.getWidth(), h));
                cmp.setSize(cmp.getWidth(), h);
            }
        }
        for (Component cmp : c.getComponents()) {
            minY = Math.min(minY, cmp.getY());
            maxY = Math.max(maxY, cmp.getY()+cmp.getHeight());
        }
        // Only panels are resized to the new span; other containers keep their size.
        if (c instanceof JPanel) {
            int h = maxY-minY+ymargin;
            c.setMinimumSize(new Dimension(c.getWidth(), h));
            c.setPreferredSize(new Dimension(c.getWidth(), h));
            c.setSize(c.getWidth(), h);
        }
        OVGUIHelper.revalidate(c);
    }
    
    /**
     * Sizes laCoords to its current text by measuring a throwaway label with the same text and
     * font, then revalidates the parent so the neighbouring widgets reflow.
     */
    public void revalidateCoordsLabel()
    {
        final JLabel tmpLabel = new JLabel(gGUI.laCoords.getText());
        tmpLabel.setFont(gGUI.laCoords.getFont());
        final Dimension size = tmpLabel.getPreferredSize();
        gGUI.laCoords.setMinimumSize(size);
        gGUI.laCoords.setMaximumSize(size);
        gGUI.laCoords.setPreferredSize(size);
        gGUI.laCoords.setSize(size);
        OVGUIHelper.revalidate(gGUI.laCoords.getParent());
    }

    /**
     * Fallback window state used by restoreState when no core is set.
     */
    public void setWindowState(String value)
    {
        gWindowState = value;
    }

    /**
     * Highlights every occurrence of pattern in textComp, ignoring case, and marks one as current.
     * Searching the same pattern again moves the current mark to the next match and wraps, while a
     * new pattern starts at the first. info shows index/total or the no-matches text.
     */
    private void highlight(final JTextComponent textComp, final JLabel info, final String pattern)
    {
        // Only this class's OVHighlightPainter highlights are removed, so other highlights in the
        // pane survive a new search.
        final Highlighter hilite = textComp.getHighlighter();
        final Highlighter.Highlight[] hilites = hilite.getHighlights();
        for (final Highlighter.Highlight hilite1 : hilites) {
            if (hilite1.getPainter() instanceof OVHighlightPainter) {
                hilite.removeHighlight(hilite1);
            }
        }
        // Example with text abcABCabc and pattern abc: matches at 0, 3 and 6. The first search
        // marks 0 and shows 1/3, repeats show 2/3 and 3/3, and the next repeat wraps gFindIndex
        // from 3 back to 0.
        if (pattern.isEmpty() || !pattern.equals(gFindPattern)) {
            gFindPattern = pattern;
            gFindIndex = 0;
        } else {
            gFindIndex++;
            if (gFindIndex >= gFindCount) {
                gFindIndex = 0;
            }
        }
        // foundPos stays 0 when nothing matches, so the caret goes to the start of the text.
        int foundPos = 0;
        int findCount = 0;
        int foundPosIndex = -1;
        final ArrayList<Integer> positions = new ArrayList<>();
        try {
            final Document doc = textComp.getDocument();
            String text = doc.getText(0, doc.getLength());
            // Both text and pattern are upper-cased so indexOf matches regardless of case.
            final String upText = text.toUpperCase();
            final String upPattern = pattern.toUpperCase();
            final int textLength = text.length();
            final int patternLength = pattern.length();
            int pos = 0;
            // Search for pattern
            while (patternLength > 0 && (pos = upText.indexOf(upPattern, pos)) >= 0) {
                // The match whose running number equals gFindIndex becomes current; all matches
                // are collected for highlighting.
                if (findCount == gFindIndex) {
                    positions.add(pos);
                    foundPos = pos;
                    foundPosIndex = positions.size()-1;
                } else {
                    positions.add(pos);
                }
                // Moving past the whole match keeps matches from overlapping: aa in aaaa gives two
                // matches, not three.
                pos += patternLength;
                findCount++;
            }
            // Each match is painted, the one at foundPos with the active painter and the rest with
            // the normal one.
            for (Integer position : positions) {
                if (position == foundPos) {
                    hilite.addHighlight(position, Math.min(position + patternLength, textLength-1), gActiveHighlightPainter);
                } else {
                    hilite.addHighlight(position, Math.min(position + patternLength, textLength-1), gHighlightPainter);
                }
            }
        } catch (BadLocationException e) { 
        }
        // gFindCount stores this search's total so the next repeat knows where to wrap.
        gFindCount = findCount;
        // The caret jumps to the current match, which scrolls it into view in the pane.
        textComp.setCaretPosition(foundPos);
        // The message follows the XML find field's text rather than pattern, so an empty field
        // clears it.
        if (gGUI.edMenuXMLFind.getText().isEmpty()) {
            info.setText("");
        } else {
            final OVText txts = gCore == null ? null : gCore.getTexts();
            final String noMatchesStr = txts == null ? "Not found" : getText(txts.getTextFindNoMatches());
            // No match gives the translated no-matches text, or Not found without a core;
            // otherwise the one-based position and the total, e.g. 2/3.
            gFindNoMatches = foundPosIndex < 0;
            info.setText(gFindNoMatches ? noMatchesStr : String.format("%d/%d", foundPosIndex + 1, positions.size()));
        }
        // The label is fixed to the measured width of its new text so the find panel layout does
        // not jump.
        int stringWidth = JGSMDHGraphics.stringWidth(info.getText(), info.getGraphics());
        final java.awt.Dimension size = info.getPreferredSize();
        size.width = stringWidth;
        info.setMinimumSize(size);
        info.setMaximumSize(size);
        info.setPreferredSize(size);
        info.setSize(size);
        info.getParent().revalidate();
    }

    /**
     * Public entry that searches the XML pane and reports in the XML find label.
     */
    public void highlight(final String pattern)
    {
        highlight(gGUI.meXML, gGUI.laMenuXMLFindInfo, pattern);
    }
    
    /**
     * Removes this class's highlights from textComp and resets the find state, so the next search
     * starts at the first match.
     */
    private void removeHighlights(final JTextComponent textComp, final JLabel info) 
    {
        final Highlighter hilite = textComp.getHighlighter();
        final Highlighter.Highlight[] hilites = hilite.getHighlights();
        for (final Highlighter.Highlight hilite1 : hilites) {
            if (hilite1.getPainter() instanceof OVHighlightPainter) {
                hilite.removeHighlight(hilite1);
            }
        }
        // Clearing gFindPattern makes the next search count as a new pattern, starting at the
        // first match.
        gFindIndex = 0;
        gFindCount = 0;
        gFindPattern = "";
        info.setText("");
        final java.awt.Dimension size = info.getPreferredSize();
        // The label's width is set to 0, so it takes no space while empty.
        size.width = 0;
        info.setMinimumSize(size);
        info.setMaximumSize(size);
        info.setPreferredSize(size);
        info.setSize(size);
        info.getParent().revalidate();
    }

    /**
     * Public entry that clears the XML pane's find highlights and label.
     */
    public void removeHighlights()
    {
        removeHighlights(gGUI.meXML, gGUI.laMenuXMLFindInfo);
    }
}
