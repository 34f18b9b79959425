/*
 * Abstract adapter that stubs the show, buffering and pan callbacks of GSMDViewerListener, leaving
 * the play, pause, stop and progress callbacks for subclasses.
 */
package nl.dalletia.haarlemtools.offlineviewer.interfaces;

import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewerListener;

public abstract class GSMDVideoListener implements GSMDViewerListener {
    @Override public void viewerShowImage () {;}
    @Override public void viewerShowVideo () {;}
    @Override public void viewerVideoBuffering() {;}
    @Override public void viewerVideoBuffered () {;}
    @Override public void viewerPan(int X, int Y) {;}
}
