/*
 * Abstract adapter that gives empty bodies to the show, video, buffering, progress and pan
 * callbacks of GSMDViewerListener, so subclasses implement only the viewer methods not stubbed
 * here.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewerListener;

public abstract class GSMDImageListener implements GSMDViewerListener {
    @Override public void viewerShowImage () {;}
    @Override public void viewerShowVideo () {;}
    @Override public void viewerVideoBuffering() {;}
    @Override public void viewerVideoBuffered () {;}
    @Override public void viewerVideoPlay () {;}
    @Override public void viewerVideoPause () {;}
    @Override public void viewerVideoStop () {;}
    @Override public void viewerVideoProgress (int pos, int maxpos, int max) {;}
    @Override public void viewerPan(int X, int Y) {;}
}
