/*
 * Plays a multi-frame JPEG 2000 stream on an AWT component through a native media library. open
 * loads the data and asks the library for the frame count. render or play starts a writer thread
 * that decodes each frame, colour-maps it through lookup tables, JPEG-encodes it and appends it to
 * the shared synchronized gFrames list. A reader thread walks gFrames by time position and passes
 * each image to setFrame, which schedules paint. Changing discard or shift sets gChanged, so the
 * next render or play frees and rebuilds every frame; close stops both threads, frees native
 * buffers and reports to the registered listeners.
 */
package nl.dalletia.haarlemtools.jgsmedia.basic;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import nl.dalletia.haarlemtools.jgsmedia.core.GSMDVideoFrame;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;

public class GSMDBasicVideo extends Component {
    
    /**
     * Background job that turns stream frames into GSMDVideoFrame entries. It runs on a new Thread
     * started by render or play, which first set gStopped to false.
     */
    class GSMDBasicVideoWriter implements Runnable {

        /**
         * gStop is a request flag that run polls between native calls; gStopped is true whenever
         * no run is active.
         */
        private boolean gStop = false;
        private boolean gStopped = true;

        public void run() {
            notifyVideoRenderStart();

            ArrayList<GSMDVideoFrame> tempFrames = new ArrayList<GSMDVideoFrame>();

            // Without a library the run ends at once and reports not ready, resetting both flags
            // so a later run can start.
            if (gMediaLibInterface == null) {
                gStopped = true;
                gStop = false;
                notifyVideoRenderStop(false);
                return;
            }

            gStopped = false;

            // Discard and shift are read once, so setter calls during a pass do not affect it; the
            // setters also set gChanged, which makes the next render or play restart from scratch.
            final int shift = gShift;
            final int discard = gDiscard;
            final PointerByReference pRedLUT = new PointerByReference();
            final PointerByReference pGreenLUT = new PointerByReference();
            final PointerByReference pBlueLUT = new PointerByReference();
            final PointerByReference pAlphaLUT = new PointerByReference();
            final PointerByReference pDBRedLUT = new PointerByReference();
            final PointerByReference pDBGreenLUT = new PointerByReference();
            final PointerByReference pDBBlueLUT = new PointerByReference();
            final PointerByReference pDBAlphaLUT = new PointerByReference();
            final IntByReference pLUTSize = new IntByReference();
            final IntByReference pDBLUTSize = new IntByReference();

            // Two table sets are opened: one built with the chosen shift for the picture area, and
            // one with shift 0 for the data bar rows below it.
            gMediaLibInterface.gsmd_color_open_lookuptables(shift, 0, pRedLUT, pGreenLUT, pBlueLUT, pAlphaLUT, pLUTSize);
            gMediaLibInterface.gsmd_color_open_lookuptables(0, 0, pDBRedLUT, pDBGreenLUT, pDBBlueLUT, pDBAlphaLUT, pDBLUTSize);

            final PointerByReference pImageData = new PointerByReference();
            final IntByReference pImageDataSize = new IntByReference();
            // After the first success, imageOpen and image8Open make the later calls pass 1 so the
            // library reuses the buffers from the previous frame; both buffers are freed once
            // after the loop.
            boolean imageOpen = false;
            final PointerByReference pImage8Data = new PointerByReference();
            final IntByReference pImage8DataSize = new IntByReference();
            boolean image8Open = false;
            final PointerByReference pJPEGData = new PointerByReference();
            final IntByReference pJPEGDataSize = new IntByReference();
            final IntByReference pWidth = new IntByReference();
            final IntByReference pHeight = new IntByReference();
            final IntByReference pPalette = new IntByReference();
            final IntByReference pDuration = new IntByReference();
            final IntByReference pThreads = new IntByReference(-1);
            int res;
            int offset = 0;
            // A frame that fails to decode or convert is skipped, so gFrames can end shorter than
            // gFrameCount and a list index need not match the stream frame number.
            for (int i = 0; i < gFrameCount; ++i) {

                res = gMediaLibInterface.gsmd_jp2_frame_open(gJP2.getValue(), i, discard, null, imageOpen ? 1 : 0, pImageData, pImageDataSize, pWidth, pHeight, pPalette, pDuration, pThreads);
                
                // Besides ending the loop, this sets gCorrupt, which notifyVideoRenderStop passes
                // to every listener.
                if (res == -719134999) { // corrupt stream
                    gCorrupt = true;
                    break;
                } else if (res < 0) {
                    
                    if (gStop) break;
                    
                    continue;
                }

                // A frame's position is the running sum of durations up to and including that
                // frame; with 40 per frame, frame 0 gets 40 and frame 1 gets 80. The reader
                // compares these positions against elapsed milliseconds.
                offset += pDuration.getValue();
                imageOpen = true;

                if (gStop)
                    break;
                
                // The picture area is taken as 4:3 of the width, and the remaining rows form the
                // data bar: width 640 gives 480 picture rows, so height 496 leaves a 16-row bar.
                final int imgHeight = (int)Math.round((double)pWidth.getValue() / 4d * 3d);
                final int databarHeight = pHeight.getValue() - imgHeight;
                // Each branch maps the raw frame through the lookup tables into the shared 8-bit
                // buffer pImage8Data; the bar rows use the unshifted tables.
                switch (pPalette.getValue()) {
                    case 0: // BW
                        res = gMediaLibInterface.gsmd_color_bw_lookup(pImageData.getValue(), pImageDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), pRedLUT.getValue(), pAlphaLUT.getValue(), databarHeight, pDBRedLUT.getValue(), pDBAlphaLUT.getValue(), 0, image8Open ? 1 : 0, pImage8Data, pImage8DataSize);
                        break;
                    case 2: // YCbCr422
                        res = gMediaLibInterface.gsmd_color_ycbcr422_to_rgb_lookup(pImageData.getValue(), pImageDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), pRedLUT.getValue(), pGreenLUT.getValue(), pBlueLUT.getValue(), pAlphaLUT.getValue(), databarHeight, pDBRedLUT.getValue(), pDBGreenLUT.getValue(), pDBBlueLUT.getValue(), pDBAlphaLUT.getValue(), 0, image8Open ? 1 : 0, pImage8Data, pImage8DataSize);
                        break;
                    default: // RGB
                        res = gMediaLibInterface.gsmd_color_rgb_lookup(pImageData.getValue(), pImageDataSize.getValue(), pWidth.getValue(), pHeight.getValue(), pRedLUT.getValue(), pGreenLUT.getValue(), pBlueLUT.getValue(), pAlphaLUT.getValue(), databarHeight, pDBRedLUT.getValue(), pDBGreenLUT.getValue(), pDBBlueLUT.getValue(), pDBAlphaLUT.getValue(), 0, image8Open ? 1 : 0, pImage8Data, pImage8DataSize);
                        break;
                }
                
                if (res < 0) {

                    if (gStop) break;
                    
                    continue;
                } else {
                    
                    image8Open = true;
                }
                
                if (gStop) break;
                
                // Encodes the 8-bit image at quality 75. The resulting pointer is stored in the
                // frame, and render, play and close release it with gsmd_jpg_close when they clear
                // gFrames.
                res = gMediaLibInterface.gsmd_jpg_open(pImage8Data.getValue(), pImage8DataSize.getValue(), pWidth.getValue(), pHeight.getValue(), 75, pJPEGData, pJPEGDataSize);
                
                if (gStop) break;
                
                if (res >= 0) {

                    final GSMDVideoFrame frameObj = new GSMDVideoFrame(
                            i, 
                            pJPEGData.getValue(), 
                            pJPEGDataSize.getValue(), 
                            pWidth.getValue(), 
                            pHeight.getValue(),
                            offset
                    );

                    tempFrames.add(frameObj);                

                    // Frames reach the shared list five at a time, so the reader sees the list
                    // grow in steps of five; the remainder is flushed after the loop.
                    if (tempFrames.size() >= 5) {

                        for (GSMDVideoFrame f : tempFrames)
                            gFrames.add(f);

                        tempFrames.clear();
                    }
                }                

                if (gStop) break;
                
                // Besides informing listeners, this shows frame 0 as soon as nothing is on screen
                // yet.
                notifyVideoRenderProgress(i, gFrameCount);
            }
            
            // Flushes the frames held back from the last batch, including when the loop ended
            // through a stop request.
            if (tempFrames.size() >= 0) {
                
                for (GSMDVideoFrame f : tempFrames)
                    gFrames.add(f);
                
                tempFrames.clear();
            }

            // The reused decode and 8-bit buffers are released once here, and only if a frame ever
            // opened them.
            if (imageOpen) {
                gMediaLibInterface.gsmd_jp2_object_close(pImageData.getValue(), pImageDataSize.getValue());
            }

            if (image8Open) {
                gMediaLibInterface.gsmd_color_image_close(pImage8Data.getValue(), pImage8DataSize.getValue(), 0);
            }

            gMediaLibInterface.gsmd_color_close_lookuptables(pRedLUT.getValue(), pGreenLUT.getValue(), pBlueLUT.getValue(), pAlphaLUT.getValue(), pLUTSize.getValue());
            gMediaLibInterface.gsmd_color_close_lookuptables(pDBRedLUT.getValue(), pDBGreenLUT.getValue(), pDBBlueLUT.getValue(), pDBAlphaLUT.getValue(), pDBLUTSize.getValue());

            gStopped = true;
            gStop = false;
            
            // ready is true only when every stream frame became a list entry.
            notifyVideoRenderStop(gFrames.size() >= gFrameCount);
        }

        public void stop() {
            
            // An idle writer ignores the request, so gStop is not left set to end the next run
            // early.
            if (gStopped) return; // Already stopped...
            
            gStop = true;          
        }

        public boolean isStopped() {
            return gStopped;
        }

    }
    
    /**
     * Playback job. It advances gIndex through gFrames in step with the wall clock, and the step
     * methods move gIndex by hand only while no run is active.
     */
    class GSMDBasicVideoReader implements Runnable {

        private boolean gPause = false;
        private boolean gStop = false;
        /**
         * gIndex survives between runs, so play resumes where a pause left off.
         */
        private int gIndex = 0;
        private boolean gStopped = true;

        public void run() {
            
            gStopped = false;           

            // A run that starts at or past the end of the rendered frames rewinds to the first
            // frame.
            if (gIndex >= gFrames.size()) {
                gIndex = 0;                
            }
            
            notifyVideoPlay();
            
            Calendar prevTime = Calendar.getInstance();
            long timeDif = 0;
            Calendar currentTime;
            int gFramesStartSize;
            int gFramesSize = gFrames.size();
            // Starting the clock at the current frame's position lets the timing after a resume
            // carry on from that frame.
            double position = (gIndex > 0 && gIndex < gFramesSize) ? gFrames.get(gIndex).getPosition() : 0;
            double prevposition = position;
            double absposition = 0;
            int since = 0;
            double fac;
            double renderSpeed;
            double timeLeft;
            double timeNeeded;
            gFramesStartSize = gFramesSize;
            GSMDVideoFrame frame = (gIndex < gFrames.size()) ? gFrames.get(gIndex) : null;
            GSMDVideoFrame prevFrame;
            boolean startFrame = true;
            // Running averages of the sleep time and of the index step; -1 marks that no delay has
            // been measured yet.
            double middelay = -1;
            double midframestep = 1;
            int i;
            int delay;
            int framestep;
            int previndex;
            while (!gPause && !gStop) {
                
                currentTime = Calendar.getInstance();
                
                timeDif = currentTime.getTimeInMillis() - prevTime.getTimeInMillis();                
                
                prevTime = currentTime;
                
                absposition += timeDif;

                // fac slows playback while rendering is behind. For example, 20 new frames in 1000
                // ms gives 0.02 frames per ms; 80 frames left need 4000 ms. If the last rendered
                // frame sits at 3000 and the position is 2000, timeLeft is 1000 and fac is 4, so
                // time runs at a quarter speed. The assignment in the next condition also
                // refreshes gFramesSize.
                if (gFramesSize >= gFrameCount) {

                    fac = 1;
                } else if ((gFramesSize = gFrames.size()) < gFrameCount && gWriter.isStopped()) {

                    fac = 1;
                } else if (gFramesSize > 0 && gFramesSize < gFrameCount) {

                    renderSpeed = (double)(gFramesSize - gFramesStartSize) / absposition;
                    timeLeft = gFrames.get(gFramesSize - 1).getPosition() - (position + timeDif);
                    timeNeeded = (gFrameCount - gFramesSize) / renderSpeed;

                    fac = (timeLeft <= 0) ? 1 : Math.max(1, timeNeeded / timeLeft);
                } else {
                    
                    fac = 1;
                }                
                
                // The position is not advanced until the first frame has been shown, so playback
                // starts exactly at that frame's time.
                position += startFrame ? 0 : timeDif / fac;
                
                previndex = gIndex;
                
                // The index has run past the rendered frames: either wait for the writer or end
                // playback.
                if (gIndex >= gFramesSize) {

                    if (gFrameCount > gFramesSize) {
                    
                        notifyVideoBuffering();

                        // Waits up to 50 × 100 ms, about 5 seconds. It stops early if the writer
                        // ended short. It resumes once one frame exists for a first frame, or ten
                        // beyond the index otherwise, capped at gFrameCount: at gIndex 30 it waits
                        // for 40 frames.
                        for (i = 0; i < 50; i++) {                            

                            if ((gFramesSize = gFrames.size()) < gFrameCount && gWriter.isStopped()) {
                                
                                gStop = true;
                                break;
                            }
                            
                            if (gFramesSize >= Math.min(gIndex + (startFrame ? 1 : 10), gFrameCount)) {
                                
                                break;
                            }

                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ex) {
                            }
                        }

                        notifyVideoBuffered();                    

                        // Resetting the clock keeps the buffering wait from counting as elapsed
                        // playback time.
                        prevTime = Calendar.getInstance();
                    } else {
                        
                        // Every frame is rendered and the index is past the end, so playback is
                        // finished.
                        gStop = true;
                    }
                } else {

                    notifyVideoProgress(gIndex, gFramesSize, gFrameCount);

                    if (frame != null) {
                        
                        startFrame = false;
                        
                        BufferedImage renderedFrame = frame.getRenderedFrame();

                        if (renderedFrame != null) {                 
                            setFrame(renderedFrame, frame.getWidth(), frame.getHeight());
                        }
                    }
                    
                    // The compound assignment casts gIndex + midframestep to int, so an average
                    // step of 1.5 advances one frame and 2.5 advances two.
                    gIndex += midframestep;
                }
                
                prevFrame = frame;
                // If the next frame is not rendered yet, the previous one is kept so the checks
                // below still have a frame.
                frame = (gIndex < gFramesSize) ? gFrames.get(gIndex) : prevFrame;
                
                // While the position is before the frame's time or less than 500 ms past it, the
                // loop sleeps until that time. Otherwise playback has fallen behind, and framestep
                // becomes the distance to the first later frame whose position is still ahead,
                // with no delay.
                if (frame != null && (position < frame.getPosition() + 500)) {
                    
                    delay = Math.max(0, (int)Math.floor(frame.getPosition() - position));
                    framestep = 1;
                } else {
                                     
                    framestep = 1;
                    for (i = gIndex + 1; i < gFrames.size(); ++i) {
                        
                        if (position < gFrames.get(i).getPosition()) {
                            
                            framestep = i - gIndex;
                            break;
                        }
                    }
                    
                    delay = 0;
                }
                
                // Averaging smooths sudden jumps: a previous step of 1 and a new step of 3 give 2.
                midframestep = (double)(midframestep + framestep) / 2d;
                middelay = middelay < 0 ? delay : ((double)(middelay + delay) / 2d);
  
                try {
                    Thread.sleep((int)Math.floor(middelay));
                } catch (InterruptedException ex) {
                }
            }

            // After the loop the current frame is shown again, or the last frame if the index ran
            // past the end; i is -1 and nothing is drawn when the list is empty.
            i = gIndex < gFrames.size() ? gIndex : (gFrames.size() - 1);

            if (i >= 0) {
                frame = gFrames.get(i);

                notifyVideoProgress(i, gFrames.size(), gFrameCount);

                BufferedImage renderedFrame = frame.getRenderedFrame();
                setFrame(renderedFrame, frame.getWidth(), frame.getHeight());
            }

            // gStop tells a stop apart from a pause. Both flags are cleared so the next run starts
            // clean, while gIndex is kept.
            if (gStop)
                notifyVideoStop();
            else
                notifyVideoPause();

            gPause = false;
            gStop = false;
            gStopped = true;
        }

        public void pause() {
            
            // A pause request on an idle reader is ignored, so it cannot end the next run at once.
            if (gStopped) return; // Already stopped...
            
            gPause = true;
        }

        /**
         * On a running reader, stop only ends the run and keeps the index; once stopped, a further
         * stop rewinds to frame 0. close relies on this when it calls stop.
         */
        public void stop() {
            
            if (gStopped)
                gIndex = 0;
            else
                gStop = true;
        }

        public boolean isStopped() {
            return gStopped;
        }

        public boolean stepForward() {
            // Stepping works only while no run is active and only within frames already rendered;
            // the return value says whether the frame changed.
            if (gStopped && gIndex < (gFrames.size() - 1)) {

                ++gIndex;

                notifyVideoProgress(gIndex, gFrames.size(), gFrameCount);

                GSMDVideoFrame frame = gFrames.get(gIndex);
                BufferedImage renderedFrame = frame.getRenderedFrame();

                setFrame(renderedFrame, frame.getWidth(), frame.getHeight());

                return true;
            } else {

                return false;
            }
        }

        public boolean stepBack() {
            if (gStopped && gIndex > 0) {

                --gIndex;

                notifyVideoProgress(gIndex, gFrames.size(), gFrameCount);
                
                GSMDVideoFrame frame = gFrames.get(gIndex);
                BufferedImage renderedFrame = frame.getRenderedFrame();

                setFrame(renderedFrame, frame.getWidth(), frame.getHeight());

                return true;
            } else {

                return false;
            }
        }

        /**
         * Jumps to any rendered frame while stopped; an out-of-range value or a running reader
         * leaves the index unchanged and returns false.
         */
        public boolean stepTo(int value)
        {
            if (gStopped && value >= 0 && value < gFrames.size()) {
               
                gIndex = value;

                notifyVideoProgress(gIndex, gFrames.size(), gFrameCount);

                GSMDVideoFrame frame = gFrames.get(gIndex);
                BufferedImage renderedFrame = frame.getRenderedFrame();

                setFrame(renderedFrame, frame.getWidth(), frame.getHeight());

                return true;
            } else {
                
                return false;
            }
        }
    }
    
    private GSMediaLibInterface gMediaLibInterface = null;
    /**
     * gReadThread and gWriteThread are replaced by each play or render; only the runnables' flags
     * are used to track state.
     */
    private Thread gReadThread = null;
    private Thread gWriteThread = null;
    private final GSMDBasicVideoReader gReader = new GSMDBasicVideoReader();
    private final GSMDBasicVideoWriter gWriter = new GSMDBasicVideoWriter();
    private BufferedImage gCurrentFrame = null;
    private int gCurrentFrameWidth = 0;
    private int gCurrentFrameHeight = 0;
    private int gDiscard = 1;
    private int gShift = 0;
    private final PointerByReference gJP2 = new PointerByReference();
    private boolean gJP2Open = false;
    /**
     * True when gFrames must be rebuilt before playback. open, close, setDiscard and setShift set
     * it, and render and play clear it when they restart the writer.
     */
    private boolean gChanged = true;   
    /**
     * Shared by the writer (adds), the reader (reads) and render, play and close (remove and
     * free). The list wrapper guards single calls, not the size check and get pairs in the reader.
     */
    private final List<GSMDVideoFrame> gFrames = Collections.synchronizedList(new ArrayList<GSMDVideoFrame>());
    /**
     * Number of frames the library reports for the open stream; 0 when the query fails, so the
     * writer loop then does nothing.
     */
    private int gFrameCount;
    private final ArrayList<GSMDBasicVideoListener> gListeners = new ArrayList<GSMDBasicVideoListener>();
    /**
     * Set when a repaint is pending so that frames arriving before paint runs do not queue extra
     * repaint requests.
     */
    private boolean gRepainting = false;
    private boolean gCorrupt = false;
    private final PointerByReference gFileData = new com.sun.jna.ptr.PointerByReference();
    private final IntByReference gFileDataSize = new com.sun.jna.ptr.IntByReference(0);
    
    /**
     * Only the first frame after a paint requests a repaint; later calls just overwrite the
     * fields, so paint draws the newest frame.
     */
    private synchronized void setFrame(BufferedImage frame, int width, int height) {
               
        gCurrentFrame = frame;
        gCurrentFrameWidth = width;
        gCurrentFrameHeight = height;
        
        if (!gRepainting) {            
                        
            gRepainting = true;            
            
            repaint();
        }
    }
    
    /**
     * Splits the absolute path on the separator, escaping the backslash because split takes a
     * regex. It walks the parts from last to first, drops "." and skips a ".." together with the
     * part before it, and then rejoins with File.separator. On Windows, C:\a\b\..\c becomes
     * C:\a\c.
     */
    private String getAbsolutePath(File f)
    {
        String result = f.getAbsolutePath();
        String sep = File.separator.equals("\\") ? "\\\\" : File.pathSeparator;
        String[] parts = result.split(sep);

        result = "";

        for (int i = parts.length - 1; i >= 0; --i) {

            if (parts[i].equals("..")) {

                --i;
                continue;
            }

            if (parts[i].equals(".")) {

                continue;
            }

            result = parts[i] + (result.isEmpty() ? "" : File.separator + result);
        }

        return result;
    }
    
    /**
     * The frame is centred in the component over a background fill. Clearing gRepainting here lets
     * the next setFrame request another repaint.
     */
    @Override
    public void paint(Graphics g) {
                
	Graphics2D g2d = (Graphics2D) g;
        
        final int frameLeft = (this.getWidth() - gCurrentFrameWidth) / 2;
        final int frameTop = (this.getHeight() - gCurrentFrameHeight) / 2;        
                
	g2d.setBackground(this.getBackground());
	g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
        
        if (gCurrentFrame != null)
            g2d.drawImage(gCurrentFrame, frameLeft, frameTop, null);
        
        gRepainting = false;
    }
    
    public void setMediaLib(GSMediaLibInterface value) {
        gMediaLibInterface = value;
    }
    
    public GSMediaLibInterface getMediaLib() {
        return gMediaLibInterface;
    }
        
    /**
     * Any earlier stream is closed first. The file is loaded, opened as JP2, and its load buffer
     * is released right after gsmd_jp2_open. No frames are rendered here; gChanged makes the next
     * render or play build them.
     */
    public boolean open(File f)  {
        
        close();
        
        if (gMediaLibInterface == null || !f.exists()) return false;
        
        int res;
        
        final PointerByReference pFileData = new com.sun.jna.ptr.PointerByReference();
        final IntByReference pFileDataSize = new com.sun.jna.ptr.IntByReference();
        
        res = gMediaLibInterface.gsmd_io_file_open(getAbsolutePath(f), pFileData, pFileDataSize);        
        if (res < 0) return false;
        
        res = 0;
        if (res < 0) return false;
        
        res = gMediaLibInterface.gsmd_jp2_open(pFileData.getValue(), pFileDataSize.getValue(), gJP2);
        
        gMediaLibInterface.gsmd_io_file_close(pFileData.getValue(), pFileDataSize.getValue());
        
        if (res < 0) return false;
        
        gJP2Open = true;        
        gChanged = true;
        
        IntByReference pFrameCount = new IntByReference();
        
        if (gMediaLibInterface.gsmd_jp2_get_frame_count(gJP2.getValue(), pFrameCount) >= 0)
            gFrameCount = pFrameCount.getValue();
        else
            gFrameCount = 0;
        
        invalidate();
        
        notifyVideoOpen();
        
        return true;        
    }
    
    /**
     * The whole stream is read up to its end. The copy in native Memory is kept in
     * gFileData for the life of the open video.
     */
    public boolean open(InputStream stream)  {
        
        close();
        
        if (gMediaLibInterface == null || stream == null) return false;
        
        int res;
        int fileDataSize;
        byte [] fileData;
        
        try {
            
            fileData = stream.readAllBytes();
            fileDataSize = fileData.length;
            
        } catch (IOException ex) {
            
            return false;
        }
        
        // An empty stream is rejected before any native memory is allocated.
        if (fileDataSize == 0) return false;
        
        // Holding the Memory object in gFileData keeps JNA from freeing its native block through
        // garbage collection while the library works on it.
        final Pointer pFileData = new Memory(fileDataSize);
        pFileData.write(0, fileData, 0, fileData.length);
        
        gFileData.setValue(pFileData);
        gFileDataSize.setValue(fileDataSize);
        
        res = 0;
        if (res < 0) return false;
        
        res = gMediaLibInterface.gsmd_jp2_open(pFileData, fileDataSize, gJP2);
        if (res < 0) return false;
                
        gJP2Open = true;        
        gChanged = true;
        
        IntByReference pFrameCount = new IntByReference();
        
        if (gMediaLibInterface.gsmd_jp2_get_frame_count(gJP2.getValue(), pFrameCount) >= 0)
            gFrameCount = pFrameCount.getValue();
        else
            gFrameCount = 0;
        
        invalidate();
        
        notifyVideoOpen();
        
        return true;        
    }
    
    /**
     * Clamped to 0..4, so setDiscard(7) stores 4. Marking gChanged makes the next render or play
     * discard the current frames.
     */
    public void setDiscard(int value) {
        gDiscard = Math.max(0, Math.min(4, value));
        gChanged = true;
    }
    
    public int getDiscard() {
        return gDiscard;
    }
    
    /**
     * Clamped to 0..4 like discard; it selects the lookup tables used for the picture area on the
     * next render.
     */
    public void setShift(int value) {
        gShift = Math.max(0, Math.min(4, value));
        gChanged = true;
    }
    
    public int getShift() {        
        return gShift;
    }
    
    /**
     * Refused while playing. With nothing changed it returns true without work. Otherwise it stops
     * the writer, waits up to 3000 × 10 ms (30 s), and frees every frame's JPEG buffer. It marks
     * the writer as running before starting the thread, so isRendering is true at once.
     */
    public boolean render() {
        
        if (!gReader.isStopped()) return false;
        
        if (gChanged) {
            
            gChanged = false;   
            
            gWriter.stop();

            int i;
            for (i = 0; i < 3000 && !gWriter.isStopped(); i++) {

                try {
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                }
            }

            for (i = gFrames.size() - 1; i >= 0; i--) {

                GSMDVideoFrame frame = gFrames.remove(i);

                if (frame != null) {

                    Pointer JPEGData = frame.getJPEGData();
                    int JPEGDataSize = frame.getJPEGDataSize();                    

                    if (gMediaLibInterface != null) {

                        gMediaLibInterface.gsmd_jpg_close(JPEGData, JPEGDataSize);
                    }
                }
            }            

            gWriter.gStopped = false;
            gWriteThread = new Thread(gWriter);
            gWriteThread.start();
        }
        
        
        return true;
    }
    
    /**
     * Repeats render's rebuild when needed and then starts the reader. It waits up to 100 × 10 ms
     * for the reader to report running. If the writer is still busy, the reader buffers until
     * frames arrive.
     */
    public boolean play() {
                
        if (gReader.isStopped()) {
            
            if (gChanged) {
                
                gChanged = false;   
                
                gWriter.stop();
 
                int i;
                for (i = 0; i < 3000 && !gWriter.isStopped(); i++) {

                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                    }
                }
                
                for (i = gFrames.size() - 1; i >= 0; i--) {

                    GSMDVideoFrame frame = gFrames.remove(i);

                    if (frame != null) {

                        Pointer JPEGData = frame.getJPEGData();
                        int JPEGDataSize = frame.getJPEGDataSize();                        
                        
                        if (gMediaLibInterface != null) {

                            gMediaLibInterface.gsmd_jpg_close(JPEGData, JPEGDataSize);
                        }
                    }
                }

                gWriter.gStopped = false;
                gWriteThread = new Thread(gWriter);
                gWriteThread.start();
            }                                    
            
            gReadThread = new Thread(gReader);                        
            gReadThread.start();             
        }       
        
        for (int i = 0; i < 100; i++) {

            if (!gReader.isStopped()) return true;

            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
        
        return !gReader.isStopped();
    }
    
    /**
     * Only requests a pause, then waits up to one second for the reader to finish its loop; the
     * result says whether it did.
     */
    public boolean pause() {
        
        gReader.pause();
 
        for (int i = 0; i < 100; i++) {
            
            if (gReader.isStopped()) return true;
            
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
        
        return gReader.isStopped();
    }
    
    public boolean stepForward() {        
        return gReader.stepForward();
    }
    
    public boolean stepBack() {        
        return gReader.stepBack();
    }
    
    public boolean stepTo(int value) {        
        return gReader.stepTo(value);
    }
    
    /**
     * Total frames in the stream, which can exceed getRenderedFrameCount while rendering is under
     * way or after frames were skipped.
     */
    public int getFrameCount() {
        return gFrameCount;
    }
    
    public int getRenderedFrameCount() {
        return gFrames.size();
    }
    
    /**
     * Ends a running reader, or rewinds gIndex when already stopped, then waits up to one second
     * for the reader to report stopped.
     */
    public boolean stop() {
        
        gReader.stop();
        
        for (int i = 0; i < 100; i++) {
            
            if (gReader.isStopped()) return true;
            
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
        
        return gReader.isStopped();
    }
    
    /**
     * The reader is stopped before the writer, and both before any frame is freed, so neither
     * thread touches a released buffer. Afterwards the display and flags are reset.
     */
    public boolean close() {
        
        stop();
        
        gWriter.stop();
                
        int i;
        for (i = 0; i < 3000 && !gWriter.isStopped(); i++) {

            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
            }
        }
        
        notifyVideoClose();
        
        for (i = gFrames.size() - 1; i >= 0; i--) {
            
            GSMDVideoFrame frame = gFrames.remove(i);
            
            if (frame != null) {
                
                Pointer JPEGData = frame.getJPEGData();
                int JPEGDataSize = frame.getJPEGDataSize();                

                if (gMediaLibInterface != null) {
                    
                    gMediaLibInterface.gsmd_jpg_close(JPEGData, JPEGDataSize);
                }
            }
        }
        
        gChanged = true;
        gCurrentFrame = null;
        gCurrentFrameWidth = 0;
        gCurrentFrameHeight = 0;
        gCorrupt = false;
        invalidate();
        
        if (!gJP2Open) return true;
        
        if (gMediaLibInterface == null) return false;
        
        // If the native close fails, gJP2Open stays true and close returns false, so a later close
        // tries again.
        gJP2Open = gMediaLibInterface.gsmd_jp2_close(gJP2.getValue()) < 0;
        
        return !gJP2Open;        
    }
    
    public boolean isPlaying()
    {
        // True while a reader run is active, including buffering waits.
        return !gReader.isStopped();
    }
    
    public boolean isRendering()
    {
        return !gWriter.isStopped();
    }
    
    /**
     * Listener calls run under the component lock on whichever thread fires them: the reader, the
     * writer or the caller of open or close.
     */
    private synchronized void notifyVideoPlay() {
        
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoPlay();
        }
    }
    
    private synchronized void notifyVideoPause() {
        
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoPause();
        }
    }
    
    private synchronized void notifyVideoStop() {
        
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoStop();
        }
    }
    
    private synchronized void notifyVideoOpen() {
        
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoOpen();
        }
    }
    
    private synchronized void notifyVideoClose() {
        
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoClose();
        }
    }
    
    private synchronized void notifyVideoProgress(int pos, int maxpos, int max) {
        
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoProgress(pos, maxpos, max);
        }
    }
    
    private synchronized void notifyVideoRenderStart() {
     
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoRenderStart();
        }
    }
    
    private synchronized void notifyVideoRenderProgress(int pos, int max) {
        
        // Show the first frame as soon as one is available
        if (gCurrentFrame == null)
            gReader.stepTo(0);
        
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoRenderProgress(pos, max);            
        }
    }
    
    /**
     * gCorrupt goes to every listener with the ready flag, so they can tell a damaged stream from
     * an early stop.
     */
    private synchronized void notifyVideoRenderStop(boolean ready) {
        
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoRenderStop(ready, gCorrupt);
        }
    }
    
    private synchronized void notifyVideoBuffering() {
        
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoBuffering();
        }
    }
    
    private synchronized void notifyVideoBuffered() {
       
        for (GSMDBasicVideoListener listener : gListeners)
        {
            listener.videoBuffered();
        }
    }
    
    /**
     * A listener already registered is not added twice, and the call returns false.
     */
    public boolean addVideoListener(GSMDBasicVideoListener listener)
    {
        if (gListeners.contains(listener)) return false;
                        
        return gListeners.add(listener);
    }
    
    /**
     * Returns false when the listener was never registered.
     */
    public boolean removeVideoListener(GSMDBasicVideoListener listener)
    {
        if (!gListeners.contains(listener)) return false;
                        
        return gListeners.remove(listener);
    }


}
