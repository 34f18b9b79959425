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
   * Holds null until a button is made active.
   */
  private RoundRectButton gActiveButton = null;

  // Contains current page
  private int gCurrentPage = -1;
  // Contains previous page
  private int gPreviousPage = -1;

  /**
   * This initial value differs from the -1 used for the current and previous page.
   */
  private int gDesiredPage = 32118;

  // Password fail count
  private int gPasswordFailed = 0;

  // XML updated flag
  private boolean gXMLUpdated = false;

  // XML string
  private String gXML = "";

  /**
   * The content type starts as plain text, matching the empty gXML string.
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
   * Together with gMainKeySink, this is final, so it is assigned exactly once during construction.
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
  private final GSMDVIViewer gPlateViewer = new GSMDVIViewer();
  private final GSMDBasicViewer gVideoViewer = new GSMDBasicViewer();
  private final GSMDHistogramViewer gHistogramViewer = new GSMDHistogramViewer();
  private final OVSourceViewer gSourceViewer = new OVSourceViewer();
  private final GSMDThumbnails gThumbnails = new GSMDThumbnails();

  // Print preview
  private final GSMDImage gPrintPreview = new GSMDImage();

  /* -- Private properties ----------------------------------------------- */

  // Drop target listener
  private final DropTargetListener gDropTargetListener;

  // Update listeners
  private final OfflineViewerUpdateListener gMenuUpdateListener;

  /**
   * Each update listener is final, so each is set exactly once during construction and is never
   * replaced afterwards.
   */
  private final OfflineViewerUpdateListener gThumbsUpdateListener;

  private final OfflineViewerUpdateListener gPasswordUpdateListener;

  private final OfflineViewerUpdateListener gSettingsUpdateListener;

  private final OfflineViewerUpdateListener gSettingsWarningUpdateListener;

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
   * Both play and pause icons start as null, so they must be set before either one is shown.
   */
  private ImageIcon gPauseIcon = null;

  /**
   * The GUI reference is final, so this control stays bound to one OVGUI for its whole lifetime.
   */
  private final OVGUI gGUI;

  // XML options
  private final OVCheckBoxes gXMLOptions = new OVCheckBoxes();

  // Run failed warning text
  private final String gTextRunFailedStr = "OfflineViewer failed to start";
  /**
   * This initializer reads gTextRunFailedStr, so it must stay declared after that field because
   * field initializers run in declaration order.
   */
  private final GSMDTextInfo gTextRunFailed = new GSMDTextInfo(new GSMDTextID(gTextRunFailedStr), gTextRunFailedStr, new Object[0]);

  // Run failed details warning text
  private final String gTextRunFailedDetailsStr = "Please verify that the application has been installed properly";
  /**
   * This depends on gTextRunFailedDetailsStr being declared above it, for the same ordering reason
   * as gTextRunFailed.
   */
  private final GSMDTextInfo gTextRunFailedDetails = new GSMDTextInfo(new GSMDTextID(gTextRunFailedDetailsStr), gTextRunFailedDetailsStr, new Object[0]);

  // Highlight painters
  private final Highlighter.HighlightPainter gHighlightPainter = new OVHighlightPainter(OVColors.clGrayDark);

  /**
   * The active painter uses a different colour from gHighlightPainter, which lets one match stand
   * out from the other highlighted matches.
   */
  private final Highlighter.HighlightPainter gActiveHighlightPainter = new OVHighlightPainter(OVColors.clDalletiaDark);

  /**
   * Find state starts with no pattern, a count of zero and gFindNoMatches set, so no match counts
   * as current before the first search.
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
     * Adding a highlight is guarded by the same lock as painting and removal, so a paint pass
     * never sees a half-updated highlight list.
     */
    @Override
    public Object addHighlight(final int p0, final int p1, final HighlightPainter p) throws BadLocationException
    {
      // Every override takes this one per-instance lock, so painting and highlight changes on the
      // same highlighter never interleave, even when called from different threads.
      synchronized (gAccessToken)
      {
        return super.addHighlight(p0, p1, p);
      }
    }

    @Override
    public void changeHighlight(final Object tag, final int p0, final int p1) throws BadLocationException
    {
      synchronized (gAccessToken)
      {
        super.changeHighlight(tag, p0, p1);
      }
    }

    @Override
    public void deinstall(final JTextComponent c)
    {
      synchronized (gAccessToken)
      {
        super.deinstall(c);
      }
    }

    /**
     * The returned array is obtained under the lock, so it is read while no add, change or remove
     * is running on this highlighter.
     */
    @Override
    public Highlighter.Highlight[] getHighlights()
    {
      synchronized (gAccessToken)
      {
        return super.getHighlights();
      }
    }

    /**
     * Installing and deinstalling also hold the lock, so attaching to or detaching from a text
     * component cannot overlap a paint or highlight change.
     */
    @Override
    public void install(final JTextComponent c)
    {
      synchronized (gAccessToken)
      {
        super.install(c);
      }
    }

    @Override
    public void paint(final Graphics g)
    {
      synchronized (gAccessToken)
      {
        super.paint(g);
      }
    }

    /**
     * Layered painting shares the lock with the mutators, so a highlight cannot be removed while
     * it is being drawn.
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
     * Clearing all highlights holds the lock, so a concurrent paint waits until the list is empty
     * instead of iterating over it mid-clear.
     */
    @Override
    public void removeAllHighlights()
    {
      synchronized (gAccessToken)
      {
        super.removeAllHighlights();
      }
    }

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
  private final OVHistoryViewer gPopularFilesViewer = new OVHistoryPopularFilesViewer();
  private final OVHistoryViewer gRecentFoldersViewer = new OVHistoryRecentFoldersViewer();
  private final OVHistoryViewer gPopularFoldersViewer = new OVHistoryPopularFoldersViewer();
}
