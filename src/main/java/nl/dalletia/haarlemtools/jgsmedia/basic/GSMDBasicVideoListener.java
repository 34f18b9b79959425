package nl.dalletia.haarlemtools.jgsmedia.basic;

/**
 * Callbacks for the states of a video: open and close, rendering with a position out of a total,
 * buffering, play, pause and stop, and playback progress in milliseconds.
 */
public interface GSMDBasicVideoListener {
    public void videoOpen();
    public void videoClose();
    
    public void videoRenderStart();
    public void videoRenderProgress(int Position, int Total);
    public void videoRenderStop(boolean Completed, boolean Failed);
    
    public void videoBuffering();
    public void videoBuffered();
    
    public void videoPlay();
    public void videoPause();
    public void videoStop();
    
    public void videoProgress(int TimeMS, int Total, int Buffered);
}
