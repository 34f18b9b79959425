package nl.dalletia.haarlemtools.offlineviewer.gui;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.TreeMap;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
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
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPlugin;

/**
 * GUI control functionality.
 */

public class OVGUIControl extends JGSMDBaseObject {
	private final TreeMap<Integer, RoundRectButton> gDownButtons = new TreeMap<Integer, RoundRectButton>(new JGSMDIntegerComparator());
	private RoundRectButton gMenuDownButton = null;
	private int gCurrentPage = -1;
	private int gPreviousPage = -1;
	private int gDesiredPage = 32118; // page that is shown again when page 4519 is requested
	private int gPasswordFailed = 0;
	private boolean gXMLUpdated = false;
	private String gXML = "";
	private String gXMLContentType = "text/plain";
	private String gXMLSearchPattern = "";
	private OVCore gCore = null;
	
	private final GSMDVIViewer gImageViewer = new GSMDVIViewer();
	private final GSMDVIViewer gPlateViewer = new GSMDVIViewer();
	private final GSMDBasicViewer gVideoViewer = new GSMDBasicViewer();
	private final GSMDHistogramViewer gHistogramViewer = new GSMDHistogramViewer();
	private final OVSourceViewer gSourceViewer = new OVSourceViewer();
	private final GSMDThumbnails gThumbnails = new GSMDThumbnails();

	private final OfflineViewerUpdateListener gMenuUpdateListener;
	private final OfflineViewerUpdateListener gThumbsUpdateListener;
	private final OfflineViewerUpdateListener gErrorUpdateListener;

    private ImageIcon gOffenseTypeIcon = null;
    private final OVGUI gGUI;
	private final OVCheckBoxes gXMLOptions = new OVCheckBoxes();
	private final GSMDTextInfo gTextRunFailed = new GSMDTextInfo(new GSMDTextID("OfflineViewer failed to start"), "OfflineViewer failed to start", new Object[0]); 
	private final GSMDTextInfo gTextRunFailedDetails = new GSMDTextInfo(new GSMDTextID("Please verify that the application has been installed properly"), "Please verify that the application has been installed properly", new Object[0]);
	private final OVHistoryViewer gRecentFilesViewer = new OVHistoryRecentFilesViewer();
	private final OVHistoryViewer gPopularFilesViewer = new OVHistoryPopularFilesViewer();
	private final OVHistoryViewer gRecentFoldersViewer = new OVHistoryRecentFoldersViewer();
	private final OVHistoryViewer gPopularFoldersViewer = new OVHistoryPopularFoldersViewer();
    
    /**
     * Show a page, or go to previous page.
     * @param page New page. 
     */
    
    public final void showPage(int page) {
        // These three values mean no page was given, so the call returns before any state or view
        // changes.
        if( (page == 32118) || (page == Integer.MAX_VALUE) || (page == -1) ) return; // no page given
        
        int realpage;
        
        // Page 4519 is not shown itself. It resolves to gDesiredPage, the last page that was
        // recorded as desired below. Until one is recorded, that is 32118, which reaches the
        // default case and shows the drop or history card.
        if( page == 4519 )
        	realpage = gDesiredPage;
        else
        	realpage = page;
        
        // Re-requesting the current page returns early, so widgets keep their state and nothing is
        // repainted.
        if( gCurrentPage == realpage ) return; // already at desired page
        
        // The histogram is switched off at once and switched on again only by the invokeLater at
        // the end, and only when page 21 is shown.
        gHistogramViewer.setActive( false ); // deactivate histogram viewer, will reactivate only when it's shown again
    	
        // The print plugin's preview input and settings are hidden before leaving pages 11 and 14.
        // Otherwise they would stay on screen over the next card.
        if( (gCurrentPage == 11) && (gCore != null) && (gCore.getPrintPlugin() != null) ) gCore.getPrintPlugin().hidePrintPreviewInput();
        if( (gCurrentPage == 14) && (gCore != null) && (gCore.getPrintPlugin() != null) ) gCore.getPrintPlugin().hidePrintSettings();
        
		// gPreviousPage is not updated when leaving these pages (settings, dialogs, wait, source
		// and similar). Returning from one of them therefore goes back to the page shown before
		// it, not to another overlay.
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

        // These pages become current but are never stored in gDesiredPage, so a later request for
        // 4519 skips them. Every other page is also remembered as the desired page.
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
        
        // Video playback is stopped on any page change, including a change to the video page
        // itself.
        if( gVideoViewer.isPlaying() ) gVideoViewer.stop(); // stop video if playing
        
        // This is null when no down button is registered for the page.
        gMenuDownButton = gDownButtons.get( realpage );
        gErrorUpdateListener.update( null, OVColors.clErrorLight );
     
        // Coordinates are shown only on the image viewer page.
        gGUI.laCoords.setVisible( realpage == 4 );

        if( (realpage == 4) || 
        	(realpage == 5) 
          ) 
        {
        	// With no core, the viewer is set up with fixed defaults. When settings changed, the
        	// core reopens the file instead of updating the viewer in place.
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

        // Pages 4 to 11 show the file header: filename, fingerprint, file-type icon and offense
        // info.
        if( (realpage > 3) && (realpage < 12) ) // file is shown or is being saved
        {
            gGUI.laFilename.setText( gCore == null ? "" : gCore.getFilename() );
            gGUI.laFilename.setVisible( true );
            
            // The icon name gets "_signed" only when a core exists. A file type "JP2" gives
            // "file_jp2_signed". With no core it stays "file_".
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
            checkFingerprint();
            
            gGUI.icoFile.setIcon( OVGUIHelper.loadIcon( this, iconName ) );
            gGUI.icoFile.setVisible( true );

            gGUI.icoOffenseType.setIcon( gOffenseTypeIcon );
            gGUI.icoOffenseType.setVisible( true );
           
            final String textDash = gCore == null ? "<not found>" : getText( gCore.getTexts().getTextDash() );
            gGUI.laOffenseText.setText( textDash );
            // The offense text is visible only when an info plugin is loaded. Without one, the
            // label is filled but hidden.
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

        gThumbsUpdateListener.update( null, Color.white );
        // plMain must use a CardLayout, or this cast throws. Every case below picks a card by its
        // name.
        CardLayout cl = (CardLayout)gGUI.plMain.getLayout();
        
        switch( realpage )
        {
        	// Unknown pages show the drop card when all four history lists are null or empty, and
        	// the history card otherwise. Both branches break, so nothing falls into case 1.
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
        			// All history lists are scrolled back to the top before the card is shown.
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
        			// The repeat texts are used only after more than one failed password attempt.
        			pwdt = getText( gPasswordFailed > 1 ? txts.getTextPasswordRepeatTitle() : txts.getTextPasswordTitle() );
        			pwdd = getText( gPasswordFailed > 1 ? txts.getTextPasswordRepeatDetails().deriveData( "\""+gCore.getFilename()+"\"" ) : txts.getTextPasswordDetails().deriveData( "\""+gCore.getFilename()+"\"" ) );
        		}
        		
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
		    	int index = gImageViewer.getIndex();
		    	gThumbnails.selectImage( index );
		    	cl.show( gGUI.plMain, "imageviewer" );
				gImageViewer.prepaint( true );
				gImageViewer.repaint();
				gPlateViewer.prepaint( true );
				gPlateViewer.repaint();
		    	break;
    		case 5: // video viewer
		    	int findex = gVideoViewer.getFrameIndex();
		    	// Only the first entry of the frame count array is used. It is 0 when there is no
		    	// core.
		    	int framecount = gCore == null ? 0 : gCore.getFrameCount()[ 0 ];
		    	int oldMaximum = gGUI.sbMenuVideoPosition.getMaximum();
		
				gThumbnails.selectVideo(0);
		    	
		    	// atEnd is measured against the old maximum, before it changes. When playback sat
		    	// at the last frame and the video has since grown, the position jumps to the new
		    	// end. With old maximum 99, frame 99 and 150 frames, the new maximum is 149, so
		    	// the viewer steps to frame 149.
		    	boolean atEnd = (findex >= oldMaximum);
		
		    	// set video navigator bar
	        	gGUI.sbMenuVideoPosition.setMaximum( gCore == null ? findex : framecount-1 );
        	
	        	// The minimum is set only when the maximum is positive, so an empty or one-frame
	        	// video leaves the bar's range as it was.
	        	if( gGUI.sbMenuVideoPosition.getMaximum() > 0 ) gGUI.sbMenuVideoPosition.setMinimum(0);
	        	
	        	if( atEnd && (oldMaximum < gGUI.sbMenuVideoPosition.getMaximum()) )
	        	{
	        		final int endPosition = Math.max( findex, gGUI.sbMenuVideoPosition.getMaximum() );

	        		gVideoViewer.stepTo(endPosition); 
	    		    gGUI.sbMenuVideoPosition.setValue( endPosition );
	        	}
	        	else
	        		gGUI.sbMenuVideoPosition.setValue( findex );
		    
	        	// The frame label is 1-based. Frame index 0 of 150 frames shows "1/150".
	        	gGUI.laMenuVideoInfo.setText( String.valueOf( findex+1 )+"/"+String.valueOf( framecount ) );
            	cl.show( gGUI.plMain, "videoviewer" );
				gVideoViewer.prepaint( true );
				gVideoViewer.repaint();
				gVideoViewer.bufferVideo( 1000 );
		    	break;
		            
    		case 6: // info
            	cl.show( gGUI.plMain, "info" );
            	break;
            	
    		case 7: // XML
    			// The XML text is reloaded only after an update. This keeps the caret and any
    			// search highlights when the user returns to an unchanged document.
    			if( gXMLUpdated )
    			{
    				gXMLUpdated = false;
    				
    				gGUI.meXML.setContentType( gXMLContentType );
    				gGUI.meXML.setText( gXML );
    				// The caret is reset so the document opens scrolled to the top.
    				gGUI.meXML.setCaretPosition( 0 );
    				
    		        final String pattern = gGUI.edMenuXMLFind.getText();

    		        // The pattern already in the find field is applied again to the new text. An
    		        // empty pattern clears the old highlights.
    		        if( pattern.isEmpty() ) // clear previous highlights
    		        	removeHighlights( gGUI.meXML, gGUI.laMenuXMLFindInfo );
    		        else
    		        {
    		        	gXMLSearchPattern = pattern;
    		        	highlight( gGUI.meXML, gGUI.laMenuXMLFindInfo, pattern );
    		        }
    			}
    			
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
				if( (gCore != null) && (gCore.getPrintPlugin() != null) ) gCore.getPrintPlugin().showPrintPreviewInput(); // show print preview input
				break;
				
    		case 12: // settings
    			final boolean overlayEnabled = gCore.isOverlayEnabled();

    			// The overlay controls are shown only when the core has overlays enabled. The ANPR
    			// overlay button is always hidden here.
    			gGUI.laSettingsOverlay.setVisible( overlayEnabled );
    	        gGUI.cbSettingsOverlay.setVisible( overlayEnabled );
    	        gGUI.paSettingsFlipOverlay.setVisible( overlayEnabled );
    	        gGUI.btnMenuOverlayANPR.setVisible( false );
            	cl.show( gGUI.plMain, "settings" );
            	break;
            	
    		case 13: // save settings
    			cl.show( gGUI.plMain, "savesettings" );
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
            	// An error is reported on this page only when the source viewer found errors.
            	// Incomplete files get a different message from invalid ones.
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
        		// The text depends on the OS name and the JVM's data model property ("64",
        		// "unknown" or another value). This lets the user pick a matching native library
        		// or install option.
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
        		
            	// All menus, separators and thumbnails are hidden so that only the failure card
            	// remains.
            	gGUI.paMenu.setVisible( false );
            	gGUI.lnMenuSeparator.setVisible( false );
            	gGUI.lnBottomSeparator.setVisible( false );
            	gGUI.paBottomMenu.setVisible( false );
            	gGUI.paThumbs.setVisible( false );
            	gGUI.lnThumbSeparator.setVisible( false );
            	
            	showError( 18, gTextRunFailed, gTextRunFailedDetails );
            	cl.show( gGUI.plMain, "critfail" );
            	break;

            case 19: // select XML
            	String[] jp2s = gImageViewer.getSource().getJP2Files();
            	
            	// This overwrites the array returned by getJP2Files with plain filenames.
            	for( int i = 0; i < jp2s.length; i++ )
            		jp2s[ i ] = OVCore.getFilename( jp2s[ i ] );
            	
            	// The panel is emptied before rebuilding so checkboxes from an earlier visit are
            	// not doubled.
            	gGUI.paSelectXML.removeAll();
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
                
                // At least one checkbox is assumed, since index 0 is read without a check. Every
                // checkbox ends up selected.
                JCheckBox[] checkboxes = gXMLOptions.getCheckBoxes();

                // The first box is anchored SOUTH and the last NORTH with weighty 1.0. The extra
                // height lands below the last row, with the boxes packed together in between. With
                // a single file, first and last are the same box; the second add moves it to the
                // NORTH constraints.
                checkboxes[ 0 ].setSelected(true); // first checked by default
                gGUI.paSelectXML.add( checkboxes[ 0 ], c );
                c.gridy++;
                c.anchor = GridBagConstraints.CENTER;
                c.weighty = 0.0d;
                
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
        
        // Activation is queued on the event thread, so it runs after the card switch above has
        // been handled.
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

}
