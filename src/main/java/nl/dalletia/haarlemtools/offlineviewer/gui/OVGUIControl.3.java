package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.URL;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDBasicViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnails;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnailsListener;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCore;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCoreHelper;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.DocumentUpdateListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.GSMDImageListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.GSMDVideoListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.KeyReleaseListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.MouseClickedListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OfflineViewerUpdateListener;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPluginListItem;

/**
 * Controller that wires the viewer widgets, menus and settings controls of OVGUI to OVCore by
 * turning UI events into doAction and setProperty calls.
 */
public class OVGUIControl extends JGSMDBaseObject {

	private final OVGUI gGUI;
	private int gCurrentPage = -1;
	private int gPrintOrientation = 0;
	private final KeyListener gMainKeySink;
	private final FocusListener gMainFocusSink;
	private OVCore gCore = null;

	private final GSMDVIViewer gImageViewer = new GSMDVIViewer();
	private final GSMDBasicViewer gVideoViewer = new GSMDBasicViewer();
	private final GSMDThumbnails gThumbnails = new GSMDThumbnails();

	private final OfflineViewerUpdateListener gMenuUpdateListener, gThumbsUpdateListener, gPasswordUpdateListener, gSettingsUpdateListener, gSettingsWarningUpdateListener, gErrorUpdateListener;
	private boolean gUpdatingSettings = false;
	private boolean gVideoPlaying = false;


	public void initListeners() {
		gImageViewer.addViewerListener(new GSMDImageListener() {
			@Override
			public void viewerZoom(int value) {
				if (gCore != null)
					gCore.doAction("Zoom", gCurrentPage, String.valueOf(value));
			}
		});
		gImageViewer.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent me) {
				// Dragging ends any distance measurement, and the image is repainted only when a
				// measurement was actually cleared.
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
					Dimension dims = gCore.getMouseDif(pt);
					gGUI.laCoords.setText("(DX " + String.valueOf(dims.width) + ", DY " + String.valueOf(dims.height) + ")");
					gImageViewer.repaint();
				} else {
					// Moving without shift drops a pending distance measurement, repainting only
					// when one existed, before the plain coordinates are shown.
					if (gCore.clearMouseDif())
						gImageViewer.repaint();
					gGUI.laCoords.setText("(X " + String.valueOf(pt.x) + ", Y " + String.valueOf(pt.y) + ")");
				}
				revalidateCoordsLabel();
			}
		});
		gVideoViewer.addViewerListener(new GSMDVideoListener() {

			@Override
			public void viewerVideoPlay() {
				// gVideoPlaying is kept next to the viewer's own isPlaying so the slider listener
				// can tell user drags apart from playback.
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

			// Progress updates refresh the menu so the position slider and buttons follow
			// playback.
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

		gThumbnails.addThumbnailsListener(new GSMDThumbnailsListener() {
			@Override
			public void thumbnailsStillClicked(int index) {
				// The viewer is switched to image mode before the index is set, and only then is
				// page 4 shown.
				gImageViewer.showImages();
				gImageViewer.setIndex(index);
				showPage(4);
			}

			@Override
			public void thumbnailsVideoClicked(int index) {
				// The viewer is switched to video mode before the video index is set and buffered.
				gVideoViewer.showVideo();
				gVideoViewer.setVideoIndex(index);
				// -1 is passed to bufferVideo before the video page is shown.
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

			@Override
			public void thumbnailsCustomClicked(int index) {
				// click action is used for specifying which page to use in the print preview
				if (gCore != null)
					gCore.doAction("PrintPreviewPage", gCurrentPage, String.valueOf(index) + "," + String.valueOf(gPrintOrientation));
			}
		});

		linkButtons(gGUI.paTop, Color.white, gMenuUpdateListener);
		linkButtons(gGUI.paMenu, Color.white, gMenuUpdateListener);
		linkButtons(gGUI.paBottomMenu, Color.white, gMenuUpdateListener);
		linkButtons(gGUI.pgHistory, Color.white, gMenuUpdateListener);
		// Dragging the slider during playback would fight with the progress updates, so stepping
		// happens only when both the viewer and the local play flag report the video as stopped.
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
		// Warning and error panels use the light error colour as their button background; the
		// folder and file rows below use light gray.
		linkButtons(gGUI.paSettingsWarning, OVColors.clErrorLight, gSettingsWarningUpdateListener);
		linkButtons(gGUI.paError, OVColors.clErrorLight, gErrorUpdateListener);
		linkButtons(gGUI.paISettings, Color.white, gSettingsUpdateListener);
		linkButtons(gGUI.paSettingsDefaultSaveFolder, OVColors.clGrayLight, gSettingsUpdateListener);
		linkButtons(gGUI.paSettingsFingerprintsFile, OVColors.clGrayLight, gSettingsUpdateListener);

		// Every settings combo listener returns early while gUpdatingSettings is true, so
		// selection changes fired during registration are not sent to the core; it must be set
		// before the combo listeners are added and cleared after them.
		gUpdatingSettings = true;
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
					int itemIndex = OVGUIHelper.getItemIndex(ie.getSource(), item);

					// Index 0 turns the virtual keyboard on and any other index turns it off;
					// "store" is passed to both actions alike.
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

					// Index 1 and any index outside 0 to 4 map to discard limit "1", so an unknown
					// selection falls back to the same value as index 1.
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

					// Only index 0 enables instant buffering; every other index sends "no".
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

					// Index 1 sends "1", 2 sends "-1", 3 sends "0", and index 0 or any other index
					// sends the text of Integer.MIN_VALUE ("-2147483648").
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

					// Here index 1, not index 0, is the one that sends "yes".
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
					// Index 0 or any unlisted index yields "Static"; the core always receives one
					// of the five fixed strings, never the combo's own text.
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
					// The item is only type-checked here; the value sent is the string mapped from
					// the index, not the item itself.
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
					// Only index 1 means "No"; index 0 and any other index send "Yes".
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
					switch (itemIndex) {
					// Index 0 or any unlisted index falls back to "rectangle".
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
					// Index 0 and any index other than 1 both send "Raw XML".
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
				// Index 1 or any index other than 0, 2 and 3 sends "Only triggerline".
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

		// From here on, settings changes made by the user reach the core. The text field listeners
		// below also check this flag, so programmatic fills that set it first are not echoed back
		// as property writes.
		gUpdatingSettings = false;

		gGUI.laDrop.addMouseListener(new MouseClickedListener() {
			@Override
			public void mouseClicked(MouseEvent me) {
				if (gCore != null) {
					// Page 1 is shown and any progress indicator hidden before the open dialog is
					// started by the core.
					showPage(1);
					hideProgress();
					gCore.doAction("Open", gCurrentPage, null);
				}
			}
		});

		// The main key and focus sinks are attached to both the frame and the background panel so
		// input on either reaches them.
		OVGUIHelper.trapKeyboard(gGUI, gMainKeySink);
		OVGUIHelper.trapKeyboard(gGUI.paBackground, gMainKeySink);
		OVGUIHelper.trapFocus(gGUI, gMainFocusSink);
		OVGUIHelper.trapFocus(gGUI.paBackground, gMainFocusSink);


		// Each edit writes its property at once; this listener uses gCore without a null check,
		// unlike the combo listeners.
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

		gGUI.meXML.addHyperlinkListener(new HyperlinkListener() {
			@Override
			public void hyperlinkUpdate(HyperlinkEvent he) {
				// Only activation (a click) opens the link; hover enter and exit events are
				// ignored. The link target is passed to the core's Open action as a string.
				if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					URL url = he.getURL();
					gCore.doAction("Open", gCurrentPage, url.toString());
				}
			}
		});
	}

}
