package nl.dalletia.haarlemtools.offlineviewer.gui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ComponentListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmdframework.gui.helpers.JGSMDHGraphics;
import nl.dalletia.haarlemtools.jgsmedia.basic.GSMDImage;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCore;
import nl.dalletia.haarlemtools.offlineviewer.core.OVCoreHelper;
import nl.dalletia.haarlemtools.offlineviewer.interfaces.OfflineViewerUpdateListener;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewerplugin.common.OVColors;

/**
 * The controller for the gui.
 */
public class OVGUIControl extends JGSMDBaseObject
{
    private int gCurrentPage = -1;
    private int gPasswordFailed = 0;
    private int gPrintOrientation = 0;
    private String gWindowState = "";
    private OVCore gCore = null;
    private final GSMDImage gPrintPreview = new GSMDImage();
    private final OfflineViewerUpdateListener gMenuUpdateListener;
    private boolean gCompactUI = false;
    private final OVGUI gGUI;
    private final Highlighter.HighlightPainter gHighlightPainter = new OVHighlightPainter(OVColors.clGrayDark);
    private final Highlighter.HighlightPainter gActiveHighlightPainter = new OVHighlightPainter(OVColors.clDalletiaDark);
    private int gFindIndex = 0;
    private int gFindCount = 0;
    private String gFindPattern = "";
    private boolean gFindNoMatches = true;
    
    /**
     * Request that the user must enter a password.
     * 
     * @param aRetry negative for the first request, otherwise the number of failed attempts to add
     */
    public void requestPassword(int aRetry)
    {
        // A negative aRetry marks a first request and resets the count to 1; otherwise aRetry is
        // added. For example, a count of 1 and aRetry 1 gives 2, which selects the repeat texts.
        gPasswordFailed = aRetry < 0 ? 1 : gPasswordFailed + aRetry;
        System.out.println("requestpassword "+aRetry);
        // When the password page (2) is already shown, only its texts are refreshed; otherwise the
        // page is switched to and the texts are not touched here.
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
                // A count above 1 selects the repeat title and details, so the first request
                // (count 1) shows the normal texts.
                pwsdt = getText(gPasswordFailed > 1 ? txts.getTextPasswordRepeatTitle() : txts.getTextPasswordTitle());
                pwdd = getText(gPasswordFailed > 1 ? txts.getTextPasswordRepeatDetails() : txts.getTextPasswordDetails());
            }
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
        int imw = gPrintPreview.getImage() == null ? 0 : gPrintPreview.getImage().getWidth(null);
        int imh = gPrintPreview.getImage() == null ? 0 : gPrintPreview.getImage().getHeight(null);
        // Scales the preview to fit a 1000 by 1000 box while keeping its aspect ratio. For
        // example, a 2000x1000 image gives facx 0.5 and facy 1.0, so fac 0.5 and the size is
        // 1000x500.
        double facx = 1000.0 / (double)imw;
        double facy = 1000.0 / (double)imh;
        double fac = Math.min(facx, facy);
        Dimension viewerDims = new Dimension((int)Math.round((double)imw * fac), (int)Math.round((double)imh * fac));
        // All four sizes are pinned to the same value so the layout cannot stretch or shrink the
        // preview.
        gPrintPreview.setMaximumSize(viewerDims);
        gPrintPreview.setMinimumSize(viewerDims);
        gPrintPreview.setPreferredSize(viewerDims);
        gPrintPreview.setSize(viewerDims);
        // The menu listener is only notified while the print page (10) is shown.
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
        // Every managed component is removed first so each mode rebuilds the layout from scratch.
        // Otherwise constraints from the other mode would remain in place.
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
        // In compact mode the bottom menu takes the top row across all five columns. The main
        // view, menu and thumbnails then share row 3 beside each other.
        if (value) {
            // the compact UI
            gGUI.paThumbs.setMinimumSize(new Dimension(90, 100));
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
            // In compact mode the position slider and progress bar are stacked in column 0 and
            // take the spare width. The render icon, info label and buttons follow them to the
            // right.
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
            gGUI.paThumbs.setPreferredSize(new Dimension(120, 100));
            gGUI.btnThumbsUp.setVisible(true);
            gGUI.btnThumbsDown.setVisible(true);
            // In normal mode the menu and thumbnails span rows 1 to 3 on the left and right. The
            // main view and bottom menu are stacked in column 2 between them.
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
            gbc.gridx = 0; 
            gbc.gridy = 0; 
            gbc.gridheight = 2; 
            gbc.fill = GridBagConstraints.NONE; 
            gbc.anchor = GridBagConstraints.WEST; 
            gbc.weightx = 0.0; 
            gbc.weighty = 0.0; 
            // The buttons span two rows so they sit beside the slider and progress bar, which are
            // stacked in column 5.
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
        // Stored only after the layout has been rebuilt.
        gCompactUI = value;
        // Both modes use the same 900x850 minimum and initial window size.
        final int minimumAppWidth = 900;
        final int minimumAppHeight = 850;
        gGUI.setMinimumSize(new Dimension(minimumAppWidth, minimumAppHeight));
        gGUI.setPreferredSize(new Dimension(minimumAppWidth, minimumAppHeight));
        gGUI.setSize(new Dimension(minimumAppWidth, minimumAppHeight));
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
        // Text that cannot be parsed falls back to 1.0, so fonts keep their size.
        double dSize = JGSMDHString.toDouble(size, 1.0);
        int minY = c.getHeight();
        int maxY = 0;
        int oh = c.getHeight();
        for (Component cmp : c.getComponents()) {
            minY = Math.min(minY, cmp.getY());
            maxY = Math.max(maxY, cmp.getY()+cmp.getHeight());
        }
        // This is the vertical space not covered by the children, and it is kept after resizing.
        // For example, a height of 200 with children from y 20 to 170 spans 150, which gives a
        // margin of 50.
        int ymargin = oh - (maxY - minY);
        minY = c.getHeight();
        maxY = 0;
        for (Component cmp : c.getComponents()) {
            if (cmp instanceof Container) {
                // Child containers are handled first so their new heights are known before this
                // container measures its children again.
                updateFontSize((Container)cmp, size);
            }
            // The current size is multiplied by the factor. For example, 12 with "1.5" becomes 18.
            float rsize = (float)((double)cmp.getFont().getSize() * dSize);
            cmp.setFont(cmp.getFont().deriveFont(rsize));
            // Combo boxes and labels with text get a height of font size plus 10 (18 becomes 28).
            // Empty labels keep their height.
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
        // Only panels are resized to the new span of their children plus the original margin.
        if (c instanceof JPanel) {
            int h = maxY-minY+ymargin;
            c.setMinimumSize(new Dimension(c.getWidth(), h));
            c.setPreferredSize(new Dimension(c.getWidth(), h));
            c.setSize(c.getWidth(), h);
        }
        OVGUIHelper.revalidate(c);
    }
    
    public void revalidateCoordsLabel()
    {
        // A temporary label measures the text, so the result is not the size pinned on laCoords by
        // an earlier call.
        final JLabel tmpLabel = new JLabel(gGUI.laCoords.getText());
        tmpLabel.setFont(gGUI.laCoords.getFont());
        final Dimension size = tmpLabel.getPreferredSize();
        gGUI.laCoords.setMinimumSize(size);
        gGUI.laCoords.setMaximumSize(size);
        gGUI.laCoords.setPreferredSize(size);
        gGUI.laCoords.setSize(size);
        OVGUIHelper.revalidate(gGUI.laCoords.getParent());
    }

    public void setWindowState(String value)
    {
        gWindowState = value;
    }

    private void highlight(final JTextComponent textComp, final JLabel info, final String pattern)
    {
        final Highlighter hilite = textComp.getHighlighter();
        final Highlighter.Highlight[] hilites = hilite.getHighlights();
        // Only highlights drawn with this class's painters are removed; others stay in place.
        for (final Highlighter.Highlight hilite1 : hilites) {
            if (hilite1.getPainter() instanceof OVHighlightPainter) {
                hilite.removeHighlight(hilite1);
            }
        }
        // A new or empty pattern restarts at the first match. Repeating the same pattern moves to
        // the next match and wraps around. For example, with 3 matches, index 2 becomes 3, which
        // wraps to 0.
        if (pattern.isEmpty() || !pattern.equals(gFindPattern)) {
            gFindPattern = pattern;
            gFindIndex = 0;
        } else {
            gFindIndex++;
            if (gFindIndex >= gFindCount) {
                gFindIndex = 0;
            }
        }
        int foundPos = 0;
        int findCount = 0;
        int foundPosIndex = -1;
        final ArrayList<Integer> positions = new ArrayList<>();
        try {
            final Document doc = textComp.getDocument();
            String text = doc.getText(0, doc.getLength());
            // Both text and pattern are upper-cased so the search ignores case.
            final String upText = text.toUpperCase();
            final String upPattern = pattern.toUpperCase();
            final int textLength = text.length();
            final int patternLength = pattern.length();
            int pos = 0;
            // Search for pattern
            while (patternLength > 0 && (pos = upText.indexOf(upPattern, pos)) >= 0) {
                if (findCount == gFindIndex) {
                    positions.add(pos);
                    foundPos = pos;
                    foundPosIndex = positions.size()-1;
                } else {
                    positions.add(pos);
                }
                pos += patternLength;
                findCount++;
            }
            for (Integer position : positions) {
                // The match at foundPos gets the active painter and all others get the normal
                // painter.
                if (position == foundPos) {
                    hilite.addHighlight(position, Math.min(position + patternLength, textLength-1), gActiveHighlightPainter);
                } else {
                    hilite.addHighlight(position, Math.min(position + patternLength, textLength-1), gHighlightPainter);
                }
            }
        } catch (BadLocationException e) { 
        }
        // The count is kept so the next call with the same pattern knows where to wrap.
        gFindCount = findCount;
        // The caret moves to the selected match so it scrolls into view.
        textComp.setCaretPosition(foundPos);
        // The info text is driven by the find field, not by the pattern argument.
        if (gGUI.edMenuXMLFind.getText().isEmpty()) {
            info.setText("");
        } else {
            final OVText txts = gCore == null ? null : gCore.getTexts();
            final String noMatchesStr = txts == null ? "Not found" : getText(txts.getTextFindNoMatches());
            // No selected index means no match. Otherwise the position is shown 1-based, for
            // example "2/5".
            gFindNoMatches = foundPosIndex < 0;
            info.setText(gFindNoMatches ? noMatchesStr : String.format("%d/%d", foundPosIndex + 1, positions.size()));
        }
        int stringWidth = JGSMDHGraphics.stringWidth(info.getText(), info.getGraphics());
        final java.awt.Dimension size = info.getPreferredSize();
        // The label width is pinned to the rendered text width so the label grows or shrinks with
        // each result.
        size.width = stringWidth;
        info.setMinimumSize(size);
        info.setMaximumSize(size);
        info.setPreferredSize(size);
        info.setSize(size);
        info.getParent().revalidate();
    }

    public void highlight(final String pattern)
    {
        highlight(gGUI.meXML, gGUI.laMenuXMLFindInfo, pattern);
    }
    
    private void removeHighlights(final JTextComponent textComp, final JLabel info) 
    {
        final Highlighter hilite = textComp.getHighlighter();
        final Highlighter.Highlight[] hilites = hilite.getHighlights();
        for (final Highlighter.Highlight hilite1 : hilites) {
            if (hilite1.getPainter() instanceof OVHighlightPainter) {
                hilite.removeHighlight(hilite1);
            }
        }
        // The search state is reset so the next search starts at the first match.
        gFindIndex = 0;
        gFindCount = 0;
        gFindPattern = "";
        info.setText("");
        final java.awt.Dimension size = info.getPreferredSize();
        // A zero width collapses the empty label in its parent's layout.
        size.width = 0;
        info.setMinimumSize(size);
        info.setMaximumSize(size);
        info.setPreferredSize(size);
        info.setSize(size);
        info.getParent().revalidate();
    }

    public void removeHighlights()
    {
        removeHighlights(gGUI.meXML, gGUI.laMenuXMLFindInfo);
    }
}
