package nl.dalletia.haarlemtools.offlineviewer.gui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JToggleButton;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDBasicViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDHistogramViewer;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnails;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDVIViewer;
import nl.dalletia.haarlemtools.mdjcomponents.controls.RoundRectButton;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCore;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.MouseEnterExitListener;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OfflineViewerUpdateListener;

public class OVGUIControl extends JGSMDBaseObject
{

  // Fields
  private                 RoundRectButton           gActiveButton           = null;

  private                 int                       gCurrentPage            = -1;
  private                 int                       gDesiredPage            = 32118;

  private                 int                       gPrintOrientation       = 0;

  private                 String                    gWindowState            = "";

  private                 String                    gXMLSearchPattern       = "";

  private                 OVCore                    gCore                   = null;          // core
  private final           GSMDVIViewer              gImageViewer            = new GSMDVIViewer();       // data viewers
  private final           GSMDVIViewer              gPlateViewer            = new GSMDVIViewer();
  private final           GSMDBasicViewer           gVideoViewer            = new GSMDBasicViewer();
  private final           GSMDHistogramViewer       gHistogramViewer        = new GSMDHistogramViewer();
  private final           OVSourceViewer            gSourceViewer           = new OVSourceViewer();
  private final           GSMDThumbnails            gThumbnails             = new GSMDThumbnails();
  private final           OfflineViewerUpdateListener gMenuUpdateListener;                              // update listener
  private                 boolean                   gVideoPlaying           = false;
  private                 boolean                   gVideoRendering         = false;
  private final           OVGUI                     gGUI;                       // GUI displaying the data
  private final           OVHistoryViewer           gRecentFilesViewer      = new OVHistoryRecentFilesViewer();
  private final           OVHistoryViewer           gPopularFilesViewer     = new OVHistoryPopularFilesViewer();
  private final           OVHistoryViewer           gRecentFoldersViewer    = new OVHistoryRecentFoldersViewer();
  private final           OVHistoryViewer           gPopularFoldersViewer   = new OVHistoryPopularFoldersViewer();

  /**
   * Wires every direct child of comp that is a RoundRectButton, JRadioButton or JToggleButton to
   * the listener; nested containers are not searched. The checks must stay in this order because
   * JRadioButton is a subclass of JToggleButton: testing the toggle case first would send radio
   * buttons to click instead of select.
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
          @Override
          public void mouseEntered(MouseEvent me)
          {
            // gActiveButton is shared by every button linked through this object, so only one
            // button counts as hovered at a time. The guard stops repeated enter events from
            // sending duplicate update notifications.
            if (gActiveButton != btn)
            {
              // update active button
              gActiveButton = btn;
              // notify listener of hover change
              listener.update(btn,background);
            }
          }

          @Override
          public void mouseExited(MouseEvent me)
          {
            // Only clear the hover state if this button still owns it. An exit arriving after
            // another button has already taken over must not wipe out the newer hover.
            if (gActiveButton == btn)
            {
              // update active button
              gActiveButton = null;
              // notify listener of hover change
              listener.update(btn,background);
            }
          }
        });
        // Each component gets exactly one set of listeners; continue skips the later type checks.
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
        // Without this continue a radio button would also match the JToggleButton check below and
        // get a second, click-based listener.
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
   * Translates a GUI action name into a core call. Nothing happens while no core is set. The data
   * string is built first, from the viewers and the page still on screen, because the white page
   * shown further down changes gCurrentPage.
   */
  private void buttonClicked(String action)
  {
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
        // With more than one JP2 carrying XML, the user must first pick records on page 19.
        // Returning here means the save is not passed to the core yet; the Save from page 19
        // completes it.
        if (gImageViewer.getSource().getNrOfJP2sWithXML() > 1)
        {
          // multiple XML records: choose which ones to save
          showPage(19);
          return;
        }
        // A single XML record needs no selection data; the core gets null.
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
        // Resulting format: save-mode flag, all-checked flag, then the positions of the checked
        // boxes. Example: combo index 0, three boxes with the first and third checked gives
        // "1,0,0,2".
        String subdata = "";
        boolean allChecked = true;
        for (int i=0; i<gGUI.paSelectXML.getComponentCount(); i++)
        {
          Component comp = gGUI.paSelectXML.getComponent(i);
          // Only check boxes advance index, so labels or other components in the panel do not
          // shift the positions.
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
        // This block uses exact names, so "PrintPreviewPortrait" and "PrintPreviewLandscape" do
        // not match "PrintPreview" and keep the current page visible. curPage was captured above,
        // so the core still receives the page the action started from.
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
        // An empty pattern removes filtering from all four history panels rather than filtering on
        // an empty string. All panels always share the same filter state.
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
   * Swaps the core this GUI feeds. Setting the same instance again does nothing. The old core is
   * detached and the viewer placeholder images cleared before the new core is attached, so the
   * viewers are never registered with two cores at once. Passing null leaves the GUI with no core,
   * and buttonClicked then ignores all actions.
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
        // The plate viewer is attached along with the other viewers but has no placeholder images
        // set here.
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
   * Restores window bounds from a comma-separated "left,top,width,height,maximized" string, taken
   * from the core setting "windowState" or from gWindowState when no core is set. Example:
   * "10,20,800,600,1" places an 800x600 window at (10,20) and maximizes it.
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
      // A single unreadable number aborts the whole restore, so the window is never given partial
      // bounds. Fewer than five parts, including an empty string, also leaves the window
      // unchanged.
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

      // Only "1", in either case, means maximized; any other value restores the normal state.
      maximized = stateStrParts[4].equalsIgnoreCase("1");

      // set bounds of window
      gGUI.setBounds(new Rectangle(left,top,width,height));

      // Bitwise changes keep any other extended-state bits as they are and touch only the
      // maximized bits.
      if (maximized) gGUI.setExtendedState(gGUI.getExtendedState() | Frame.MAXIMIZED_BOTH);
      else gGUI.setExtendedState(gGUI.getExtendedState() & ~Frame.MAXIMIZED_BOTH);
    }
  }

  /**
   * Stores the rendering flag and fires an update with no button so the listener refreshes the
   * controls. The viewers are suspended around the update so they are redrawn once rather than for
   * each change.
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

}
