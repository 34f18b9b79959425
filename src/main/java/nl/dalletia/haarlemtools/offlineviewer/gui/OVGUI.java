/*
 * Builds the viewer's main window as a GridBagLayout content pane with five columns: menu, line,
 * page area (with a line and the bottom bar under it), line and thumbnails bar, all under a top
 * bar that spans the five. Every component is a package-private final field created with the
 * frame, so classes of this package reach it directly. The constructor fills the bars, has
 * addPages register each page as a card of plMain, then adds the outer parts and packs. Buttons
 * get their action names through button and toggle, and the constraints of every cell come from
 * one of the two at helpers.
 */
package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import nl.dalletia.haarlemtools.mdjcomponents.components.Line;
import nl.dalletia.haarlemtools.mdjcomponents.containers.GradientPanel;
import nl.dalletia.haarlemtools.mdjcomponents.containers.ImagePanel;
import nl.dalletia.haarlemtools.mdjcomponents.containers.RoundRectPanel;
import nl.dalletia.haarlemtools.mdjcomponents.controls.RoundRectButton;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPluginListItem;

/**
 * The main window form of the viewer. It only holds and lays out the components; OVGUIControl
 * fills, links and drives them. A button's name is the action it stands for: "btnMenu" + action
 * in the menus, the history page and the top bar, "btn" + action on the thumbnails bar and the
 * password page, "btnSettingsWarning" + action and "btnSettings" + action on the settings pages.
 * The pages are the cards of plMain, named as OVGUIControl.showPage shows them.
 */
public class OVGUI extends JFrame {

	// Window parts
	final JPanel paBackground = new JPanel(new GridBagLayout());
	/**
	 * Fades from white to dark gray; row 0 holds the file line and row 1 the error panel, both
	 * laid out in the constructor.
	 */
	final GradientPanel paTop = new GradientPanel(new GridBagLayout());
	final JPanel paMenu = new JPanel(new GridBagLayout());
	final JPanel paBottomMenu = new JPanel(new GridBagLayout());
	final JPanel paThumbs = new JPanel(new GridBagLayout());
	/**
	 * Holds one card per page. The card names given in addPages are the keys a page is shown by,
	 * so renaming one there without renaming its callers leaves that page unreachable.
	 */
	final JPanel plMain = new JPanel(new CardLayout());
	/**
	 * All three separators come from line: one pixel thick, and stretched along their length by
	 * the fill of the cell they are added to.
	 */
	final Line lnMenuSeparator = line(Line.ORIENTATION_VERTICAL);
	final Line lnBottomSeparator = line(Line.ORIENTATION_HORIZONTAL);
	final Line lnThumbSeparator = line(Line.ORIENTATION_VERTICAL);

	// Top bar: the open file, its fingerprint and offence, the cursor, zoom and brightness
	final JLabel icoFile = new JLabel();
	final JLabel laFilename = new JLabel();
	final JLabel icoFingerprintCheck = new JLabel();
	final JLabel laFingerprint = new JLabel();
	final JLabel icoOffenseType = new JLabel();
	final JLabel laOffenseText = new JLabel();
	final JLabel laCoords = new JLabel();
	/**
	 * Both bars range from 0 to 4, so any level put on them has to be one of those five steps.
	 */
	final JProgressBar pbZoom = new JProgressBar(0, 4);
	final JProgressBar pbBrightness = new JProgressBar(0, 4);
	/**
	 * A rounded panel in the error colors. Its close button is created in the constructor and kept
	 * in no field, so it can be found only by its name, btnErrorClose.
	 */
	final RoundRectPanel paError = new RoundRectPanel(new GridBagLayout());
	final JLabel laErrorTitle = new JLabel();
	final JLabel laErrorText = new JLabel();

	// Menu
	final RoundRectButton btnMenuOpen = button("btnMenuOpen", "Open");
	/**
	 * Listed in the order the constructor stacks them. The action is carried by the component name
	 * passed here, not by the field name.
	 */
	final RoundRectButton btnMenuFilePrevious = button("btnMenuFilePrevious", "Previous file");
	final RoundRectButton btnMenuFileNext = button("btnMenuFileNext", "Next file");
	final JSeparator sepMenuFile = new JSeparator();
	final RoundRectButton btnMenuSave = button("btnMenuSave", "Save");
	final RoundRectButton btnMenuPrint = button("btnMenuPrint", "Print");
	final RoundRectButton btnMenuPrintPreviewLandscape = button("btnMenuPrintPreviewLandscape", "Landscape");
	final RoundRectButton btnMenuPrintPreviewPortrait = button("btnMenuPrintPreviewPortrait", "Portrait");
	final JSeparator sepMenuPrint = new JSeparator();
	final RoundRectButton btnMenuClose = button("btnMenuClose", "Close");
	final JSeparator sepMenuClose = new JSeparator();
	final RoundRectButton btnMenuZoomIn = button("btnMenuZoomIn", "Zoom in");
	/**
	 * Made with toggle, like Tonemap and the overlay entries below, and not with button.
	 */
	final RoundRectButton btnMenuZoomFit = toggle("btnMenuZoomFit", "Fit");
	final RoundRectButton btnMenuZoomOut = button("btnMenuZoomOut", "Zoom out");
	final RoundRectButton btnMenuBrighter = button("btnMenuBrighter", "Brighter");
	final RoundRectButton btnMenuDarker = button("btnMenuDarker", "Darker");
	final RoundRectButton btnMenuTonemap = toggle("btnMenuTonemap", "Tonemap");
	/**
	 * The field name and the action name differ here. The action is btnMenuAnimOverlay, and the
	 * four overlay entries below also have Anim and a longer overlay word in their names.
	 */
	final RoundRectButton btnMenuOverlay = toggle("btnMenuAnimOverlay", "Overlay");
	final RoundRectButton btnMenuOverlayVM = toggle("btnMenuAnimViolatorMarkerOverlay", "Violator marker");
	final RoundRectButton btnMenuOverlayTriggerline = toggle("btnMenuAnimTriggerlinesOverlay", "Trigger lines");
	final RoundRectButton btnMenuOverlayLanes = toggle("btnMenuAnimLanesOverlay", "Lanes");
	final RoundRectButton btnMenuOverlayANPR = toggle("btnMenuAnimANPROverlay", "Plates");
	/**
	 * A plain Swing toggle button rather than a RoundRectButton, and it gets no name, so it falls
	 * outside the btnMenu naming.
	 */
	final JToggleButton jToggleButton1 = new JToggleButton("Polygon");
	final RoundRectButton btnMenuHistogram = button("btnMenuHistogram", "Histogram");
	final JSeparator sepMenuHistogram = new JSeparator();
	final RoundRectButton btnMenuHistoryClear = button("btnMenuHistoryClear", "Clear history");
	final RoundRectButton btnMenuSettings = button("btnMenuSettings", "Settings");
	final RoundRectButton btnMenuSaveSettings = button("btnMenuSaveSettings", "Save settings");
	final RoundRectButton btnMenuPrintSettings = button("btnMenuPrintSettings", "Print settings");
	final RoundRectButton btnMenuInfoSettings = button("btnMenuInfoSettings", "Info settings");
	final RoundRectButton btnMenuShortcuts = button("btnMenuShortcuts", "Shortcuts");
	final JSeparator sepMenuSettings = new JSeparator();
	final RoundRectButton btnMenuUndo = button("btnMenuUndo", "Undo");
	final RoundRectButton btnMenuDiscard = button("btnMenuDiscard", "Discard");
	final RoundRectButton btnMenuAbout = button("btnMenuAbout", "About");
	final JSeparator sepMenuAbout = new JSeparator();
	/**
	 * Has the same name as btnMenuSettings, so under the naming rule both stand for the settings
	 * action. It sits at the end of the menu, followed by its own separator.
	 */
	final RoundRectButton btnMenuSettingsLo = button("btnMenuSettings", "Settings");
	final JSeparator sepMenuSettingsLo = new JSeparator();

	// Bottom menu: video, frame and XML find
	final RoundRectButton btnMenuVideoPrevious = button("btnMenuVideoPrevious", "<");
	final RoundRectButton btnMenuVideoPlayPause = button("btnMenuVideoPlayPause", "Play");
	final RoundRectButton btnMenuVideoNext = button("btnMenuVideoNext", ">");
	final RoundRectButton btnMenuVideoRepeat = button("btnMenuVideoRepeat", "Repeat");
	final JLabel laMenuVideoInfo = new JLabel();
	/**
	 * Its range starts at 0 to 0, which gives it a single position until its maximum is set.
	 */
	final JSlider sbMenuVideoPosition = new JSlider(0, 0);
	final JProgressBar pbMenuVideoProgress = new JProgressBar();
	final JLabel icoMenuVideoRender = new JLabel("...");
	final RoundRectButton btnMenuSaveFrame = button("btnMenuSaveFrame", "Save frame");
	final RoundRectButton btnMenuSaveVideo = button("btnMenuSaveVideo", "Save video");
	final RoundRectButton btnMenuXMLFind = button("btnMenuXMLFind", "Find");
	/**
	 * Holds the find field and its info label so they take one cell of the bottom bar between the
	 * save buttons and the Find button.
	 */
	final JPanel paMenuXMLFind = new JPanel(new GridBagLayout());
	final JTextField edMenuXMLFind = new JTextField(20);
	final JLabel laMenuXMLFindInfo = new JLabel();
	final JPanel paMenuBottomFill = new JPanel();

	// Thumbnails bar
	final RoundRectButton btnThumbsUp = button("btnThumbsUp", "^");
	final RoundRectButton btnThumbsDown = button("btnThumbsDown", "v");

	// Pages
	final ImagePanel pgDrop = new ImagePanel(new GridBagLayout());
	final JLabel laDrop = new JLabel("", SwingConstants.CENTER);
	final JPanel pgHistory = new JPanel(new GridBagLayout());
	final JLabel laHistory = new JLabel();
	/**
	 * The item order is what a selected index refers to, so a new choice has to go where the code
	 * that reads the index expects it.
	 */
	final JComboBox<String> cbHistoryFilesFolders = new JComboBox<String>(new String[] {"Files", "Folders", "Files and folders", "Recent files, popular folders"});
	final JComboBox<String> cbHistoryPopularRecent = new JComboBox<String>(new String[] {"Recent", "Popular", "Recent and popular"});
	final JTextField edHistoryFind = new JTextField(20);
	final JPanel paHistoryRecentFiles = new JPanel(new BorderLayout());
	// The two titles without a combo beside them start with their text: the font-size pass measures
	// each row before the language texts arrive
	final JLabel laHistoryRecentFiles = new JLabel("Recent files:");
	final JPanel paHistoryRecentFilesList = new JPanel(new BorderLayout());
	/**
	 * Each list panel is the view of its scroll pane, so its rows scroll within the share of the
	 * history page that addPages gives that section.
	 */
	final JScrollPane spHistoryRecentFiles = new JScrollPane(paHistoryRecentFilesList);
	final JPanel paHistoryPopularFiles = new JPanel(new BorderLayout());
	final JLabel laHistoryPopularFiles = new JLabel();
	/**
	 * addPages puts it beside the popular files title. The popular folders combo below has the
	 * same five periods.
	 */
	final JComboBox<String> cbHistoryPopularFiles = new JComboBox<String>(new String[] {"All time", "Today", "This week", "This month", "This year"});
	final JPanel paHistoryPopularFilesList = new JPanel(new BorderLayout());
	final JScrollPane spHistoryPopularFiles = new JScrollPane(paHistoryPopularFilesList);
	final JPanel paHistoryRecentFolders = new JPanel(new BorderLayout());
	final JLabel laHistoryRecentFolders = new JLabel("Recent folders:");
	final JPanel paHistoryRecentFoldersList = new JPanel(new BorderLayout());
	final JScrollPane spHistoryRecentFolders = new JScrollPane(paHistoryRecentFoldersList);
	final JPanel paHistoryPopularFolders = new JPanel(new BorderLayout());
	final JLabel laHistoryPopularFolders = new JLabel();
	final JComboBox<String> cbHistoryPopularFolders = new JComboBox<String>(new String[] {"All time", "Today", "This week", "This month", "This year"});
	final JPanel paHistoryPopularFoldersList = new JPanel(new BorderLayout());
	final JScrollPane spHistoryPopularFolders = new JScrollPane(paHistoryPopularFoldersList);

	final JLabel laWaitTitle = new JLabel("", SwingConstants.CENTER);
	/**
	 * A CardLayout that shows either laWaitDetails (card noprogress) or pbWaitProgress (card
	 * progress) in the same place. This keeps the wait page's layout steady when the progress bar
	 * takes over.
	 */
	final JPanel paWaitDetails = new JPanel(new CardLayout());
	final JLabel laWaitDetails = new JLabel("", SwingConstants.CENTER);
	final JProgressBar pbWaitProgress = new JProgressBar();
	final JLabel icoWaitBottom = new JLabel();

	final JLabel laPasswordTitle = new JLabel();
	final JLabel laPasswordText = new JLabel();
	/**
	 * The row of password field and buttons under the password title and text. Its Cancel button
	 * is kept in no field and is found by the name btnPasswordCancel.
	 */
	final JPanel pgViewerPassword = new JPanel(new FlowLayout());
	final JPasswordField edPassword = new JPasswordField(20);
	final RoundRectButton btnPasswordOK = button("btnPasswordOK", "OK");

	final JLabel laSettingsWarningTitle = new JLabel();
	final JLabel laSettingsWarningDetails = new JLabel();
	/**
	 * Holds Save and Discard. The Discard button's name is btnSettingsWarningCancel, so the name,
	 * not the text, decides its action.
	 */
	final JPanel paSettingsWarning = new JPanel(new FlowLayout());

	/**
	 * A JLayeredPane has no layout manager of its own, which is why addPages gives it a
	 * GridBagLayout.
	 */
	final JLayeredPane paImageViewer = new JLayeredPane();
	final JPanel pgVideoViewer = new JPanel(new BorderLayout());
	/**
	 * Set read-only in addPages and shown inside a scroll pane as the card xml.
	 */
	final JEditorPane meXML = new JEditorPane();
	final JPanel paSPPPreview = new JPanel(new BorderLayout());
	final JPanel pgPrint = new JPanel(new BorderLayout());
	final JPanel paHistogram = new JPanel(new BorderLayout());
	final JPanel paSource = new JPanel(new BorderLayout());
	final JScrollPane spSource = new JScrollPane(paSource);

	/**
	 * The general settings, as rows of three grid columns, built in addPages.
	 */
	final RoundRectPanel paISettings = new RoundRectPanel(new GridBagLayout());
	final JLabel laSettingsLanguage = new JLabel();
	final JComboBox<String> cbSettingsLanguage = new JComboBox<String>();
	final JLabel laSettingsVirtualKeyboard = new JLabel();
	final JComboBox<String> cbSettingsVirtualKeyboard = new JComboBox<String>(new String[] {"Yes", "No"});
	final JLabel laSettingsVideoQuality = new JLabel();
	final JComboBox<String> cbSettingsVideoQuality = new JComboBox<String>(new String[] {"Full", "High", "Medium", "Low", "Lowest"});
	final JLabel laSettingsVideoBuffering = new JLabel();
	final JComboBox<String> cbSettingsVideoBuffering = new JComboBox<String>(new String[] {"Yes", "No"});
	final JLabel laSettingsDatabarPosition = new JLabel();
	/**
	 * As with the other combos, the position of an item is its meaning: index 0 takes the position
	 * from the file, 3 hides the databar.
	 */
	final JComboBox<String> cbSettingsDatabarPosition = new JComboBox<String>(new String[] {"From the file", "Bottom", "Top", "None"});
	final JLabel laSettingsStartAt = new JLabel();
	final JComboBox<String> cbSettingsStartAt = new JComboBox<String>(new String[] {"Preferred page", "First image"});
	final JLabel laSettingsOverlay = new JLabel();
	final JComboBox<String> cbSettingsOverlay = new JComboBox<String>(new String[] {"Static", "Moving", "Highlight", "Highlight moving", "None"});
	/**
	 * Pairs its own label and combo in one panel, weighted 0.3 to 0.7. The settings loop therefore
	 * treats it as a one-cell row spanning all three columns.
	 */
	final JPanel paSettingsFlipOverlay = new JPanel(new GridBagLayout());
	final JLabel laSettingsFlipOverlay = new JLabel();
	final JComboBox<String> cbSettingsFlipOverlay = new JComboBox<String>(new String[] {"Yes", "No"});
	final JLabel laSettingsViolatorMarker = new JLabel();
	final JComboBox<String> cbSettingsViolatorMarker = new JComboBox<String>(new String[] {"Rectangle", "Cross", "Cross and rectangle", "Plus"});
	/**
	 * Neither this combo nor the trigger line combo has a label field. addPages gives each a fixed
	 * English JLabel.
	 */
	final JComboBox<String> cbSettingsXMLView = new JComboBox<String>(new String[] {"Raw XML", "Evidence data"});
	final JComboBox<String> cbSettingsTriggerline = new JComboBox<String>(new String[] {"None", "Only triggerline", "Add 10% markings", "Only 10% markings"});
	final JLabel laSettingsDefaultLoadFolder = new JLabel();
	final JTextField edSettingsDefaultLoadFolder = new JTextField(30);
	final JLabel laSettingsDefaultSaveFolder = new JLabel();
	/**
	 * The text field and select button share this panel, so the row has two cells. The load folder
	 * and key folder rows instead put their button in a third column.
	 */
	final JPanel paSettingsDefaultSaveFolder = new JPanel(new GridBagLayout());
	final JTextField edSettingsDefaultSaveFolder = new JTextField(30);
	final JLabel laSettingsKeyFolder = new JLabel();
	final JTextField edSettingsKeyFolder = new JTextField(30);
	final JLabel laSettingsFingerprintsFile = new JLabel();
	final JPanel paSettingsFingerprintsFile = new JPanel(new GridBagLayout());
	final JTextField edSettingsFingerprintsFile = new JTextField(30);

	final JLabel laSettingsSavePlugin = new JLabel();
	/**
	 * The three plugin combos start empty and hold OfflineViewerPluginListItem entries, not text.
	 */
	final JComboBox<OfflineViewerPluginListItem> cbSettingsSavePlugin = new JComboBox<OfflineViewerPluginListItem>();
	final JLabel laSettingsSaveOptions = new JLabel();
	final JLabel laSettingsSaveNoOptions = new JLabel();
	final JLabel laSettingsPrintPlugin = new JLabel();
	final JComboBox<OfflineViewerPluginListItem> cbSettingsPrintPlugin = new JComboBox<OfflineViewerPluginListItem>();
	final JLabel laSettingsPrintOptions = new JLabel();
	final JLabel laSettingsPrintNoOptions = new JLabel();
	/**
	 * Only the print settings page has a panel for plugin options; the save and info pages have
	 * just their option labels.
	 */
	final JPanel paSettingsPrintPluginOptions = new JPanel(new GridBagLayout());
	final JLabel laSettingsInfoPlugin = new JLabel();
	final JComboBox<OfflineViewerPluginListItem> cbSettingsInfoPlugin = new JComboBox<OfflineViewerPluginListItem>();
	final JLabel laSettingsInfoOptions = new JLabel();
	final JLabel laSettingsInfoNoOptions = new JLabel();
	final JLabel laSettingsShortcutAction = new JLabel();
	final JComboBox<String> cbSettingsShortcutAction = new JComboBox<String>();
	final JLabel laSettingsShortcutKey = new JLabel();
	final JComboBox<String> cbSettingsShortcutKey = new JComboBox<String>();
	final JLabel laSettingsShortcutModifiers = new JLabel();
	/**
	 * The three modifier boxes are created without text.
	 */
	final JCheckBox chSettingsShortcutALT = new JCheckBox();
	final JCheckBox chSettingsShortcutCTRL = new JCheckBox();
	final JCheckBox chSettingsShortcutSHIFT = new JCheckBox();

	final JLabel laAboutTitle = new JLabel("", SwingConstants.CENTER);
	final JLabel laAboutVersion = new JLabel("", SwingConstants.CENTER);
	final JLabel laCritFailDetails = new JLabel();
	final JLabel laSelectXML = new JLabel();
	final JLabel laSelectXMLSingleFile = new JLabel();
	final JComboBox<String> cbSelectXMLSingleFile = new JComboBox<String>(new String[] {"One file", "A file each"});
	final JPanel paSelectXML = new JPanel(new GridBagLayout());

	/**
	 * Sets the content pane before anything is added, so every add in the constructor and in
	 * addPages ends up inside paBackground.
	 */
	public OVGUI() {
		super("OfflineViewer");
		// Closing this window ends the whole program, not just the frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setContentPane(paBackground);
		paBackground.setBackground(Color.white);

		// Top bar, 60 pixels high (the minimum setCompactUI gives it); the error panel sits in it,
		// below the file line, and both fit: OVGUIControl.updateFontSize keeps each panel at the
		// height it has at the start, when no error is shown
		paTop.setGradientStart(Color.white);
		paTop.setGradientEnd(OVColors.clGrayDark);
		// Width 0 in both sizes lets the grid decide the width; only the 60-pixel height is fixed.
		paTop.setMinimumSize(new Dimension(0, 60));
		paTop.setPreferredSize(new Dimension(0, 60));
		// The order of this array is the column order of the file line, from left to right.
		Component[] top = {icoFile, laFilename, icoFingerprintCheck, laFingerprint, icoOffenseType, laOffenseText, laCoords, pbZoom, pbBrightness};
		// Each part takes column i of row 0. Only laFilename (i == 1) has weightx 1.0, so it
		// absorbs all spare width and the parts after it keep their preferred widths at the right.
		for (int i = 0; i < top.length; i++)
			paTop.add(top[i], at(i, 0, 1, 1, i == 1 ? 1.0 : 0.0, 0.0, new Insets(2, 5, 2, 5)));
		paError.setRoundRectangleColor(OVColors.clErrorLight);
		paError.setLineColor(OVColors.clErrorDark);
		paError.add(laErrorTitle, at(0, 0, 1, 1, 1.0, 0.0, new Insets(2, 10, 0, 10)));
		paError.add(laErrorText, at(0, 1, 1, 1, 1.0, 0.0, new Insets(0, 10, 2, 10)));
		// The close button takes column 1 across both rows, beside the title and the text.
		paError.add(button("btnErrorClose", "X"), at(1, 0, 1, 2, 0.0, 0.0, new Insets(2, 5, 2, 5)));
		// Spans top.length, which is 9 columns, so the error panel runs the full width under the
		// file line.
		paTop.add(paError, at(0, 1, top.length, 1, 1.0, 0.0, new Insets(0, 5, 2, 5)));
		// Spans the five columns of paBackground that the outer layout below uses.
		paBackground.add(paTop, at(0, 0, 5, 1, 1.0, 0.0, new Insets(0, 0, 0, 0)));

		// Menu, top to bottom
		Component[] menu = {btnMenuOpen, btnMenuFilePrevious, btnMenuFileNext, sepMenuFile, btnMenuSave, btnMenuPrint,
			btnMenuPrintPreviewLandscape, btnMenuPrintPreviewPortrait, sepMenuPrint, btnMenuClose, sepMenuClose,
			btnMenuZoomIn, btnMenuZoomFit, btnMenuZoomOut, btnMenuBrighter, btnMenuDarker, btnMenuTonemap,
			btnMenuOverlay, btnMenuOverlayVM, btnMenuOverlayTriggerline, btnMenuOverlayLanes, btnMenuOverlayANPR,
			jToggleButton1, btnMenuHistogram, sepMenuHistogram, btnMenuHistoryClear, btnMenuSettings,
			btnMenuSaveSettings, btnMenuPrintSettings, btnMenuInfoSettings, btnMenuShortcuts, sepMenuSettings,
			btnMenuUndo, btnMenuDiscard, btnMenuAbout, sepMenuAbout, btnMenuSettingsLo, sepMenuSettingsLo};
		// Each entry takes row i of column 0. With the 38 entries that fills rows 0 to 37.
		for (int i = 0; i < menu.length; i++)
			paMenu.add(menu[i], at(0, i, 1, 1, 1.0, 0.0, new Insets(2, 5, 2, 5)));
		// This filler at row menu.length is the only cell with weighty 1.0, so it takes all spare
		// height and the entries stay packed at the top instead of spreading out.
		paMenu.add(new JPanel(), at(0, menu.length, 1, 1, 1.0, 1.0, new Insets(0, 0, 0, 0)));
		// The 150-pixel width is the width the menu column asks for when the frame is packed.
		paMenu.setPreferredSize(new Dimension(150, 600));

		// Bottom menu: the video controls take columns 0-6 (OVGUIControl.setCompactUI lays them
		// out again), the frame and find controls follow
		paBottomMenu.add(btnMenuVideoPrevious, at(0, 0, 1, 2, 0.0, 0.0, new Insets(0, 0, 0, 0)));
		// Each button spans rows 0 and 1, so it sits centered against the slider and progress bar
		// in column 5.
		paBottomMenu.add(btnMenuVideoPlayPause, at(1, 0, 1, 2, 0.0, 0.0, new Insets(0, 0, 0, 0)));
		paBottomMenu.add(btnMenuVideoNext, at(2, 0, 1, 2, 0.0, 0.0, new Insets(0, 0, 0, 0)));
		paBottomMenu.add(btnMenuVideoRepeat, at(3, 0, 1, 2, 0.0, 0.0, new Insets(0, 0, 0, 0)));
		paBottomMenu.add(laMenuVideoInfo, at(4, 0, 1, 2, 0.0, 0.0, new Insets(0, 10, 0, 0)));
		// The slider and progress bar share column 5 in two rows. They are the only video parts
		// with weightx 1.0, so that column stretches.
		paBottomMenu.add(sbMenuVideoPosition, at(5, 0, 1, 1, 1.0, 0.0, new Insets(10, 10, 0, 0)));
		paBottomMenu.add(pbMenuVideoProgress, at(5, 1, 1, 1, 1.0, 0.0, new Insets(0, 10, 10, 0)));
		paBottomMenu.add(icoMenuVideoRender, at(6, 0, 1, 2, 0.0, 0.0, new Insets(0, 10, 0, 0)));
		paBottomMenu.add(btnMenuSaveFrame, at(7, 0, 1, 2, 0.0, 0.0, new Insets(0, 10, 0, 0)));
		paBottomMenu.add(btnMenuSaveVideo, at(8, 0, 1, 2, 0.0, 0.0, new Insets(0, 5, 0, 0)));
		// Inside its panel, the find field takes the spare width and the info label keeps its own
		// width.
		paMenuXMLFind.add(edMenuXMLFind, at(0, 0, 1, 1, 1.0, 0.0, new Insets(5, 5, 5, 5)));
		paMenuXMLFind.add(laMenuXMLFindInfo, at(1, 0, 1, 1, 0.0, 0.0, new Insets(5, 5, 5, 5)));
		// Columns 5, 9 and 11 each have weight 1.0, so the spare width of the bar is split equally
		// among the slider column, the find panel and the fill.
		paBottomMenu.add(paMenuXMLFind, at(9, 0, 1, 2, 1.0, 0.0, new Insets(0, 0, 0, 0)));
		paBottomMenu.add(btnMenuXMLFind, at(10, 0, 1, 2, 0.0, 0.0, new Insets(0, 5, 0, 5)));
		// the fill, shown on the pages without these controls, holds the bar at their height, the
		// height OVGUIControl.updateFontSize keeps
		Dimension fill = new Dimension(10, paBottomMenu.getPreferredSize().height);
		// The height was measured before the fill was added, so it covers only the controls
		// already in the bar. One example is column 5's two rows with their 10-pixel insets. It is
		// set as both the minimum and the preferred height.
		paMenuBottomFill.setMinimumSize(fill);
		paMenuBottomFill.setPreferredSize(fill);
		paBottomMenu.add(paMenuBottomFill, at(11, 0, 1, 2, 1.0, 0.0, new Insets(0, 0, 0, 0)));

		// Thumbnails bar: OVGUIControl puts the thumbnails in row 1
		paThumbs.add(btnThumbsUp, at(0, 0, 1, 1, 1.0, 0.0, new Insets(2, 2, 2, 2)));
		// The down button goes in row 2, which leaves row 1 free between the two buttons.
		paThumbs.add(btnThumbsDown, at(0, 2, 1, 1, 1.0, 0.0, new Insets(2, 2, 2, 2)));
		paThumbs.setPreferredSize(new Dimension(120, 100));

		// The pages have to be cards of plMain before pack below runs, because a CardLayout's
		// preferred size is that of its largest card.
		addPages();

		// The wide layout, as OVGUIControl.setCompactUI(false) builds it
		paBackground.add(paMenu, at(0, 1, 1, 3, 0.0, 1.0, GridBagConstraints.VERTICAL, GridBagConstraints.NORTHWEST));
		// Columns 0 to 4 are menu, line, pages, line and thumbnails. The menu, both lines and the
		// thumbnails bar span rows 1 to 3, the height of the page, the bottom line and the bottom
		// bar together.
		paBackground.add(lnMenuSeparator, at(1, 1, 1, 3, 0.0, 1.0, GridBagConstraints.VERTICAL, GridBagConstraints.NORTHWEST));
		// The only cell with both weights at 1.0, so the page area gets whatever width and height
		// the fixed parts leave.
		paBackground.add(plMain, at(2, 1, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH, GridBagConstraints.CENTER));
		paBackground.add(lnBottomSeparator, at(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH));
		// Row 3 has no vertical weight, so the bottom bar keeps its preferred height and is
		// anchored to the bottom edge.
		paBackground.add(paBottomMenu, at(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL, GridBagConstraints.SOUTH));
		paBackground.add(lnThumbSeparator, at(3, 1, 1, 3, 0.0, 1.0, GridBagConstraints.VERTICAL, GridBagConstraints.EAST));
		paBackground.add(paThumbs, at(4, 1, 1, 3, 0.0, 1.0, GridBagConstraints.VERTICAL, GridBagConstraints.EAST));
		// Sizes the frame to the preferred sizes gathered above. For example, the width is the
		// 150-pixel menu, plus the 120-pixel thumbnails bar, plus the widest card and the lines.
		pack();
	}

	/**
	 * The 23 pages, as cards of plMain.
	 */
	private void addPages() {
		// The drop label fills the whole drop page, with a 20-pixel margin on each side.
		pgDrop.add(laDrop, at(0, 0, 1, 1, 1.0, 1.0, new Insets(20, 20, 20, 20)));
		plMain.add(pgDrop, "drop");

		// The options row is the only row of the history page with weighty 0, so it keeps its
		// height above the four sections.
		JPanel historyOptions = new JPanel(new FlowLayout(FlowLayout.LEFT));
		historyOptions.add(laHistory);
		historyOptions.add(cbHistoryFilesFolders);
		historyOptions.add(cbHistoryPopularRecent);
		historyOptions.add(edHistoryFind);
		pgHistory.add(historyOptions, at(0, 0, 1, 1, 1.0, 0.0, new Insets(0, 0, 0, 0)));
		JPanel[] histories = {paHistoryRecentFiles, paHistoryPopularFiles, paHistoryRecentFolders, paHistoryPopularFolders};
		JLabel[] titles = {laHistoryRecentFiles, laHistoryPopularFiles, laHistoryRecentFolders, laHistoryPopularFolders};
		JScrollPane[] lists = {spHistoryRecentFiles, spHistoryPopularFiles, spHistoryRecentFolders, spHistoryPopularFolders};
		// The arrays run in parallel: index i takes the panel, title and scroll pane of the same
		// section.
		for (int i = 0; i < histories.length; i++) {
			JPanel title = new JPanel(new FlowLayout(FlowLayout.LEFT));
			title.add(titles[i]);
			// Only the popular sections, at index 1 and 3, get a period combo next to their title.
			if (i == 1)
				title.add(cbHistoryPopularFiles);
			if (i == 3)
				title.add(cbHistoryPopularFolders);
			histories[i].add(title, BorderLayout.NORTH);
			histories[i].add(lists[i], BorderLayout.CENTER);
			// Each section takes row i + 1 with weighty 1.0, so the four lists share the height
			// below the options row equally.
			pgHistory.add(histories[i], at(0, i + 1, 1, 1, 1.0, 1.0, new Insets(0, 0, 0, 0)));
		}
		plMain.add(pgHistory, "history");

		// The wait page is kept in no field. Its parts are reached through the fields of its
		// title, details and icon.
		JPanel pgWait = new JPanel(new GridBagLayout());
		// A CardLayout shows its first card at the start, so the details label is visible until
		// the progress card is shown.
		paWaitDetails.add(laWaitDetails, "noprogress");
		paWaitDetails.add(pbWaitProgress, "progress");
		pgWait.add(laWaitTitle, at(0, 0, 1, 1, 1.0, 0.0, new Insets(10, 10, 10, 10)));
		pgWait.add(paWaitDetails, at(0, 1, 1, 1, 1.0, 0.0, new Insets(10, 10, 10, 10)));
		pgWait.add(icoWaitBottom, at(0, 2, 1, 1, 1.0, 0.0, new Insets(10, 10, 10, 10)));
		plMain.add(pgWait, "wait");

		pgViewerPassword.add(edPassword);
		pgViewerPassword.add(btnPasswordOK);
		pgViewerPassword.add(button("btnPasswordCancel", "Cancel"));
		// Title, text and the field-and-buttons row are stacked by page, each aligned to the left.
		plMain.add(page(laPasswordTitle, laPasswordText, pgViewerPassword), "password");

		paSettingsWarning.add(button("btnSettingsWarningSave", "Save"));
		paSettingsWarning.add(button("btnSettingsWarningCancel", "Discard"));
		plMain.add(page(laSettingsWarningTitle, laSettingsWarningDetails, paSettingsWarning), "settingswarning");

		paImageViewer.setLayout(new GridBagLayout());
		plMain.add(paImageViewer, "imageviewer");
		plMain.add(pgVideoViewer, "videoviewer");
		// The info, savepreview, save and selectvideoframe cards are plain empty panels kept in no
		// field, so they are reached only as cards of plMain.
		plMain.add(new JPanel(), "info");
		meXML.setEditable(false);
		plMain.add(new JScrollPane(meXML), "xml");
		plMain.add(new JPanel(), "savepreview");
		plMain.add(new JPanel(), "save");
		plMain.add(paSPPPreview, "printpreview");
		plMain.add(pgPrint, "print");

		paISettings.setRoundRectangleColor(OVColors.clGrayLight);
		paSettingsFlipOverlay.add(laSettingsFlipOverlay, at(0, 0, 1, 1, 0.3, 0.0, new Insets(0, 0, 0, 5)));
		paSettingsFlipOverlay.add(cbSettingsFlipOverlay, at(1, 0, 1, 1, 0.7, 0.0, new Insets(0, 0, 0, 0)));
		paSettingsDefaultSaveFolder.add(edSettingsDefaultSaveFolder, at(0, 0, 1, 1, 1.0, 0.0, new Insets(0, 0, 0, 5)));
		paSettingsDefaultSaveFolder.add(button("btnSettingsSelectDefaultSaveFolder", "..."), at(1, 0, 1, 1, 0.0, 0.0, new Insets(0, 0, 0, 0)));
		paSettingsFingerprintsFile.add(edSettingsFingerprintsFile, at(0, 0, 1, 1, 1.0, 0.0, new Insets(0, 0, 0, 5)));
		paSettingsFingerprintsFile.add(button("btnSettingsSelectFingerprintsFile", "..."), at(1, 0, 1, 1, 0.0, 0.0, new Insets(0, 0, 0, 0)));
		// Each inner array is one row, with its cells from left to right. A row can have one, two
		// or three cells.
		Component[][] rows = {{laSettingsLanguage, cbSettingsLanguage}, {laSettingsVirtualKeyboard, cbSettingsVirtualKeyboard},
			{laSettingsVideoQuality, cbSettingsVideoQuality}, {laSettingsVideoBuffering, cbSettingsVideoBuffering},
			{laSettingsDatabarPosition, cbSettingsDatabarPosition}, {laSettingsStartAt, cbSettingsStartAt},
			{laSettingsOverlay, cbSettingsOverlay}, {paSettingsFlipOverlay}, {laSettingsViolatorMarker, cbSettingsViolatorMarker},
			{new JLabel("XML view"), cbSettingsXMLView}, {new JLabel("Trigger lines"), cbSettingsTriggerline},
			{laSettingsDefaultLoadFolder, edSettingsDefaultLoadFolder, button("btnSettingsSelectDefaultLoadFolder", "...")},
			{laSettingsDefaultSaveFolder, paSettingsDefaultSaveFolder},
			{laSettingsKeyFolder, edSettingsKeyFolder, button("btnSettingsSelectKeyFolder", "...")},
			{laSettingsFingerprintsFile, paSettingsFingerprintsFile}};
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < rows[y].length; x++) {
				// Each row fills three columns. A one-cell row spans all 3. Otherwise the last
				// cell spans 3 - x: in a two-cell row the label takes 1 column and the control
				// takes 3 - 1 = 2, and in a three-cell row each cell takes 1.
				int width = rows[y].length == 1 ? 3 : (x == rows[y].length - 1 ? 3 - x : 1);
				// The label column has weight 0 and keeps its width, so the columns holding the
				// controls take the spare width.
				paISettings.add(rows[y][x], at(x, y, width, 1, x == 0 ? 0.0 : 1.0, 0.0, new Insets(4, 10, 4, 10)));
			}
		}
		// The filler after the last row takes the spare height and keeps the rows packed at the
		// top of the panel.
		paISettings.add(new JPanel(), at(0, rows.length, 3, 1, 1.0, 1.0, new Insets(0, 0, 0, 0)));
		// Put in a scroll pane so the rows can still be reached when the window is lower than the
		// panel.
		plMain.add(new JScrollPane(paISettings), "settings");

		// The plugin settings, shortcuts, about, critfail and selectxml pages are plain stacks
		// built by page.
		plMain.add(page(laSettingsSavePlugin, cbSettingsSavePlugin, laSettingsSaveOptions, laSettingsSaveNoOptions), "savesettings");
		plMain.add(page(laSettingsPrintPlugin, cbSettingsPrintPlugin, laSettingsPrintOptions, laSettingsPrintNoOptions, paSettingsPrintPluginOptions), "printsettings");
		plMain.add(page(laSettingsInfoPlugin, cbSettingsInfoPlugin, laSettingsInfoOptions, laSettingsInfoNoOptions), "infosettings");
		plMain.add(page(laSettingsShortcutAction, cbSettingsShortcutAction, laSettingsShortcutKey, cbSettingsShortcutKey,
			laSettingsShortcutModifiers, chSettingsShortcutALT, chSettingsShortcutCTRL, chSettingsShortcutSHIFT), "shortcuts");
		plMain.add(page(laAboutTitle, laAboutVersion), "about");
		plMain.add(page(laCritFailDetails), "critfail");
		plMain.add(page(laSelectXML, laSelectXMLSingleFile, cbSelectXMLSingleFile, paSelectXML), "selectxml");
		plMain.add(new JPanel(), "selectvideoframe");
		plMain.add(paHistogram, "histogram");
		plMain.add(spSource, "source");
	}

	/**
	 * A page of components under each other.
	 */
	private static JPanel page(Component... components) {
		// A vertical BoxLayout lines its components up by their alignmentX. Mixing values would
		// shift them sideways, so every one is set to the left.
		JPanel page = new JPanel();
		page.setLayout(new BoxLayout(page, BoxLayout.Y_AXIS));
		for (Component component : components) {
			// setAlignmentX belongs to JComponent, so a plain AWT component is added as it is.
			if (component instanceof javax.swing.JComponent)
				((javax.swing.JComponent) component).setAlignmentX(Component.LEFT_ALIGNMENT);
			page.add(component);
		}
		return page;
	}

	/**
	 * Sets the component name that carries the button's action, as the class comment describes. It
	 * is used for all buttons that are not toggles.
	 */
	private static RoundRectButton button(String name, String text) {
		RoundRectButton button = new RoundRectButton(text);
		button.setName(name);
		return button;
	}

	/**
	 * Like button, but built through the three-argument RoundRectButton constructor. It is used
	 * for the Fit, Tonemap and overlay entries.
	 */
	private static RoundRectButton toggle(String name, String text) {
		RoundRectButton button = new RoundRectButton(text, null, true);
		button.setName(name);
		return button;
	}

	/**
	 * The 1 by 1 preferred size makes the line one pixel thick. Its length comes from the fill of
	 * its cell: vertical for the side lines and horizontal for the bottom line.
	 */
	private static Line line(int orientation) {
		Line line = new Line();
		line.setOrientation(orientation);
		line.setForeground(OVColors.clGrayDark);
		line.setPreferredSize(new Dimension(1, 1));
		return line;
	}

	/**
	 * Fills the cell in both directions and centers it, with the caller's insets. Every part added
	 * through this overload therefore stretches to its cell.
	 */
	private static GridBagConstraints at(int x, int y, int width, int height, double weightx, double weighty, Insets insets) {
		GridBagConstraints gbc = at(x, y, width, height, weightx, weighty, GridBagConstraints.BOTH, GridBagConstraints.CENTER);
		gbc.insets = insets;
		return gbc;
	}

	/**
	 * Leaves the insets at the GridBagConstraints default of zero. The caller chooses fill and
	 * anchor, as the outer layout does to keep its separators and bars at one edge.
	 */
	private static GridBagConstraints at(int x, int y, int width, int height, double weightx, double weighty, int fill, int anchor) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = width;
		gbc.gridheight = height;
		gbc.weightx = weightx;
		gbc.weighty = weighty;
		gbc.fill = fill;
		gbc.anchor = anchor;
		return gbc;
	}
}
