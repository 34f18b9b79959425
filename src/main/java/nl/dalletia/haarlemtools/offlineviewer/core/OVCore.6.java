package nl.dalletia.haarlemtools.offlineviewer.core;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import javax.swing.JTextArea;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMediaLibInterface;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDSettings;
import nl.dalletia.haarlemtools.jgsmedia.files.GSMDXML;
import nl.dalletia.haarlemtools.jgsmedia.renderer.GSMDRenderListener;
import nl.dalletia.haarlemtools.jgsmedia.renderer.GSMDRenderer;
import nl.dalletia.haarlemtools.jgsmedia.translate.GSMDTranslate;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDSource;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDViewer;
import nl.dalletia.haarlemtools.offlineviewer.io.LogStreamReader;
import nl.dalletia.haarlemtools.offlineviewer.text.OVText;
import nl.dalletia.haarlemtools.offlineviewerplugin.interfaces.OfflineViewerInterface;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerIOPlugin;
import nl.dalletia.haarlemtools.offlineviewerplugin.plugin.OfflineViewerPlugin;

/**
 * The core of the application.
 */
public class OVCore extends JGSMDBaseObject implements Runnable, OfflineViewerInterface {
    
    private final OVText gText;
    private final ArrayList<OVCoreListener> gListeners = new ArrayList<>();
    
    //Properties
    private GSMDSettings gSettings = null;
    private GSMDViewer gImageViewer = null;
    
    private boolean gOverlayToggle = false;

    private final GSMediaLibInterface gsMLib;
    private final GSMDSource gSource;
    
    private boolean fCanDecrypt = false;

    private final GSMDXML gXMLParse = new GSMDXML();
    private final boolean[] gFit = new boolean[24];
    private final boolean[] gTonemap = new boolean[24];
    private final int[] gDiscard = new int[24];
    private final int[] gBrightness = new int[24];
    private final TreeMap<String, OfflineViewerIOPlugin> gPlugins = new TreeMap<>(new GSMDStringComparator());
    private File gFile = null;
    private String gTempFolderPath = null;
    private final GSMDRenderer gVideoRenderer = new GSMDRenderer();
    private final ArrayList<File> gPrintPages = new ArrayList<>();
    private final ArrayList<File> gPrintJPEGs = new ArrayList<>();
    private final ArrayList<File> gVideoFrames = new ArrayList<>();
    private final TreeSet<String> gTrustedFingerprints = new TreeSet<>(new GSMDStringComparator());
    private GSMDTranslate gTranslate = null;
    private final OVHistory gHistory = new OVHistory();
    
    private synchronized void notifyPrintPreviewSelected(final int index, final int orientation) {
        final ArrayList<File> JPEGs = new ArrayList<>();
        OVCoreHelper.filterPrintJPEGs(JPEGs, gPrintPages, orientation);
        // Falls back to the first JPEG when the index is out of range; with no JPEGs at all the
        // listeners get null.
        final File JPEG = index >= 0 && index < JPEGs.size() ? JPEGs.get(index) : JPEGs.size() > 0 ? JPEGs.get(0) : null;
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.corePrintPreviewReady(JPEG, orientation);
        });
    }
    
    /**
     * Runs the error and the empty preview inside one notify block for each listener, so a preview
     * waiting on this orientation is always closed, even on failure.
     */
    private synchronized void notifyPrintPreviewFailed(final int orientation, final Exception error, final int errorType) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreError(10, gText.getTextPrintError(), gText.getTextPrintError().deriveData(error));
                listener.corePrintPreviewReady(null, orientation);
            }
        });
    }
    
    private synchronized void notifyPrintStart() {
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.corePrintStart();
        });
    }
    
    private synchronized void notifyPrintReady() {
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.corePrintReady();
        });
    }
    
    private synchronized void notifyPrintFailed(final Exception error) {
        notify(() -> {
            for (OVCoreListener listener : gListeners) {
                listener.coreError(4519, gText.getTextPrintError(), gText.getTextPrintError().deriveData(error));
                listener.corePrintReady();
            }
        });
    }

    /**
     * Asks for garbage collection first, so image handles that may still hold these files can be
     * released before deleting.
     */
    private synchronized void clearPrintJPEGs() {
        System.gc();

        for (File f : gPrintJPEGs) {
            //Stop when a file can't be deleted; the list is kept
            if (f.exists())
                if (!f.delete()) return;
        }
        gPrintJPEGs.clear();
    }
    
    private synchronized void clearPrintPages() {
        System.gc();
        
        for (File f : gPrintPages) {
            //Stop when a file can't be deleted; the list is kept
            if (f.exists())
                if (!f.delete()) return;
        }
        gPrintPages.clear();
    }
    
    private synchronized void notifyTrustedFingerprintsUpdated() {
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.coreTrustedFingerprintsUpdated();
        });
    }
    
    /**
     * Settings are saved and the libraries are finalized before the temp files are removed and
     * listeners get coreEnd. The crypto part is finalized only when decryption was enabled.
     * History is purged last.
     */
    private synchronized void notifyEnd() {
        gSettings.saveAll();
        gSource.setTempKeyFolder(null);
        if (fCanDecrypt)
            gsMLib.gsmd_crypto_finalize();
        gsMLib.gsmd_lib_finalize();
        
        //Cleanup print stuff
        clearPrintJPEGs();
        clearPrintPages();
        
        //Finalize plugins
        for (OfflineViewerPlugin plugin : gPlugins.values())
            plugin.finalizePlugin();
        
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.coreEnd();
        });
        
        gHistory.purge();
    }
    
    /**
     * Each line of the file becomes one fingerprint. A missing file leaves the set empty, and a
     * read error empties it again, so a partial load is never kept. Listeners are told in every
     * case.
     */
    private synchronized void loadTrustedFingerprints(File file) {
        gTrustedFingerprints.clear();
        if (file.exists())
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            while ((line = br.readLine()) != null)
                gTrustedFingerprints.add(line);
            br.close();
        } catch (IOException ex) {
            gTrustedFingerprints.clear();
        }
        notifyTrustedFingerprintsUpdated();
    }
    
    /**
     * Listeners get the current fit, discard, tonemap and brightness for the page, so the viewer
     * always gets the whole state and not just the one changed value.
     */
    private synchronized void toggleTonemap(final int page) {
        gTonemap[page + 1] = !gTonemap[page + 1];
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
        });
    }
    
    private synchronized void toggleFit(final int page) {
        gFit[page + 1] = !gFit[page + 1];
        notify(() -> {
            for (OVCoreListener listener : gListeners)
                listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
        });
    }
    
    /**
     * The value is clamped to 0..4. With updateFit, fit mode is switched off and listeners are
     * told even if the value is unchanged, as long as fit was on. Pages are stored at page + 1, so
     * page -1 uses slot 0 and the arrays take pages -1..22.
     */
    private synchronized void setDiscard(final int page, final int value, boolean updateFit) {
        final int newValue = Math.min(4, Math.max(0, value));
        if (updateFit) {
            if (gFit[page + 1] || gDiscard[page + 1] != newValue) {
                gDiscard[page + 1] = newValue;
                gFit[page + 1] = false;
                notify(() -> {
                    for (OVCoreListener listener : gListeners)
                        listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
                });
            }
        } else {
            if (gDiscard[page + 1] != newValue) {
                gDiscard[page + 1] = newValue;
                notify(() -> {
                    for (OVCoreListener listener : gListeners)
                        listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
                });
            }
        }
    }
    
    /**
     * Same clamping and rules as setDiscard, with tonemap taking the place of fit.
     */
    private synchronized void setBrightness(final int page, final int value, boolean updateTonemap) {
        final int newValue = Math.min(4, Math.max(0, value));
        if (updateTonemap) {
            if (gTonemap[page + 1] || gBrightness[page + 1] != newValue) {
                gBrightness[page + 1] = newValue;
                gTonemap[page + 1] = false;
                notify(() -> {
                    for (OVCoreListener listener : gListeners)
                        listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
                });
            }
        } else {
            if (gBrightness[page + 1] != newValue) {
                gBrightness[page + 1] = newValue;
                notify(() -> {
                    for (OVCoreListener listener : gListeners)
                        listener.coreUpdateViewer(page, gFit[page + 1], gDiscard[page + 1], gTonemap[page + 1], gBrightness[page + 1]);
                });
            }
        }
    }
    
    private synchronized void setFile(final File value) {
        gFile = value;
    }
    
    /**
     * The setting is stored and announced before its side effects run. A language change is
     * reported only when the effective language really changes, which may differ from the value
     * given.
     */
    private synchronized void setSetting(String setting, String value) {
        gSettings.setSetting(setting, value);
        notifySettingUpdated(setting);
        
        //Process some settings
        if (setting.equalsIgnoreCase("language") && gTranslate != null) {
            String oldLanguage = gTranslate.getLanguage();
            gTranslate.setLanguage(value);
            String newLanguage = gTranslate.getLanguage();
            gXMLParse.setProperty("language", newLanguage);
            if (!newLanguage.equalsIgnoreCase(oldLanguage))
                notifyLanguageChanged();
        } else if (setting.equalsIgnoreCase("printPlugin")) {
            setPrintPlugin(value);
        } else if (setting.equalsIgnoreCase("savePlugin")) {
            setSavePlugin(value);
        } else if (setting.equalsIgnoreCase("infoPlugin")) {
            setInfoPlugin(value);
        } else if (setting.equalsIgnoreCase("keyFolder")) {
            //Change the source key folder too
            System.out.println("OVCore::setSetting keyfolder" + value);
            gSource.setKeyFolder(new File(value));
        } else if (setting.equalsIgnoreCase("overlay")) {
            gOverlayToggle = false;
            gImageViewer.repaint();
        } else if (!setting.equalsIgnoreCase("flipOverlay")) {
            if (setting.equalsIgnoreCase("violatorMarkerType")) {
                gImageViewer.repaint();
            } else if (setting.equalsIgnoreCase("xmlViewType")) {
                gImageViewer.repaint();
            } else if (setting.equalsIgnoreCase("triggerlineType")) {
                gImageViewer.repaint();
            }
        }
    }

    private synchronized void setPassword(String password) {
        gSource.setPassword(password);
    }

    private synchronized void saveAs(final File f, final int index, final int shift, final boolean tonemap) {
        // A negative result is an error code. Save-ready is still sent for the file either way.
        int result = gSource.saveAs(f, index, 0, shift, tonemap);
        if (result < 0)
            notifyError(4, gText.getTextSaveImageError(), gText.getTextSaveImageErrorDetails().deriveData(OVCoreHelper.GSMDErrorToString(result)));
        notifySaveReady(f);
    }
    
    /**
     * Walks the frame counts and counts only sources with at least one frame. Example: counts {0,
     * 5, 3} with video index 1 give 2. If the index is past the last such source, it returns the
     * position of the last counted one, or 0 when none has frames.
     */
    private int getJP2IndexFromVideoIndex(int videoIndex) {
        //Map the video index to a source index, skipping sources without frames
        final int[] frameCount = gSource.getFrameCounts();
        int foundIndex = -1;
        for (int i = 0; i < frameCount.length; i ++) {
            if (frameCount[i] > 0) foundIndex ++;
            if (foundIndex >= videoIndex) return i;
        }
        return Math.max(0, foundIndex);
    }
    
    /**
     * Renders one frame per call. Each finished render calls this again with frameIndex + 1, and
     * the frame after the last available one starts FFMPEG on the collected JPEGs. Only the first
     * call (frameIndex 0) sends the save-start notification.
     */
    private synchronized void saveVideo(final File f, final int videoIndex, final boolean tonemap, final int shift, final int frameIndex) {
        if (frameIndex == 0) notifySaveStart();
        // The frame file name must match the "~frame_%04d.jpg" pattern in the FFMPEG input
        // argument, or FFMPEG will not find the frames.
        final File tempJPEG = new File(gTempFolderPath + String.format("/~frame_%04d.jpg", frameIndex));

        //Render listener
        GSMDRenderListener listener = new GSMDRenderListener() {
            @Override
            public void renderReady(File file) {
                //Render frame-ready
                gVideoFrames.add(file);
                saveVideo(f, videoIndex, tonemap, shift, frameIndex + 1);
            }

            @Override
            public void renderFailed() {
                //Delete temp file when failed
                if (tempJPEG.exists()) tempJPEG.delete();
                
                notifySaveFailed(gVideoRenderer.getError(), gVideoRenderer.getErrorType());
            }

            @Override
            public void renderProgress(int pos, int max) {
                //Update progress
                notifySaveProgress(pos, max);
            }
        };
        
        int JP2Index = getJP2IndexFromVideoIndex(videoIndex);
        
        //If frames available: render
        int cIndex = getContinuousIndex(JP2Index, -(frameIndex + 1));
        if (frameIndex < gSource.getFrameCount(JP2Index) - 1) {
            //Render next frame
            gVideoRenderer.render(tempJPEG, cIndex, false, 0, tonemap, shift, new Rectangle(), new Dimension(), Color.white, listener);
        } else {
            //Start FFMpeg
            Exception error = null;
            Process ffmpg = null;
            LogStreamReader lsr = null;
            try {
                //Check FFMPEG executable
                File appFolder = getApplicationFolder();
                File ffmpeg = new File(appFolder, "ffmpeg");
                File ffmpegwin = new File(appFolder, "ffmpeg.exe");
                // Exactly one of the two executables must exist. Both or neither stores an error
                // and skips starting the process, and the waiting thread then reports the error.
                if (ffmpeg.exists() && ffmpegwin.exists())
                    error = new IOException("Only one version of FFMPEG may be present ('ffmpeg.exe' for Windows or 'ffmpeg' for Linux");
                else if (!ffmpeg.exists() && !ffmpegwin.exists())
                    error = new IOException("FFMPEG not found");   
                
                if (error == null) {
                    
                    //Create filename
                    String outfilename = JGSMDHFile.getFullPath(f);
                    boolean gMP4Video = false;
                    String codec = gMP4Video ? "mpeg4" : "mjpeg";

                    //Calculate frame-rate
                    final int totalFrameTime = gSource.getFramePosition(JP2Index, gSource.getFrameCount(JP2Index) - 1);
                    double frameRate = -1.0;
                    // For the first source the rate comes from frame count over total time in
                    // seconds. Example: 30 frames over 2000 ms gives 15. Only source 1 uses the
                    // auxiliary rate; any other source leaves -1.0.
                    if (JP2Index == 0)
                        frameRate = (int)Math.round(gSource.getFrameCount(JP2Index) / (totalFrameTime / 1000.0));
                    else if (JP2Index == 1)
                        frameRate = gSource.getAuxvideoFramerate();
                    
                    int gVBR = 1;

                    final String[] ffmpegcmd = {
                        JGSMDHFile.getFullPath(ffmpeg),
                        "-y",
                        "-r", String.valueOf(frameRate),
                        "-i", gTempFolderPath.replaceAll("%", "%%") + "/~frame_%04d.jpg",
                        "-vcodec", codec,
                        "-q:v", String.valueOf(gVBR),
                        "-r", String.valueOf(frameRate),
                        "-an",
                        //Add file extension
                        outfilename + (outfilename.toLowerCase().endsWith(".avi") ? "" : (gMP4Video ? "X" + videoIndex + ".avi" : "X" + videoIndex + ".avi"))
                    };

                    ProcessBuilder builder = new ProcessBuilder(ffmpegcmd);
                    // Merges stderr into stdout so the single log reader drains all output and the
                    // process cannot block on a full pipe.
                    builder.redirectErrorStream(true);
                    ffmpg = builder.start(); 
                    lsr = new LogStreamReader("FFMPEG", ffmpg, gVideoFrames);
                    Thread th = new Thread(lsr, "LogStreamReader");
                    th.start();
                }
            } catch (IOException ex) {
                //Store error
                error = ex;
            }
            
            //Required for final functional instance
            final Exception ferror = error;
            final Process fffmpeg = ffmpg;
            final LogStreamReader flsr = lsr;
            //Wait for FFMPEG on a separate thread
            Thread t = new Thread(() -> {
                //Wait for FFMPEG
                if (fffmpeg != null)
                    try {
                        fffmpeg.waitFor();
                    } catch (InterruptedException ex) {}
                if (flsr != null) flsr.terminate();
                
                if (ferror == null) {
                    notifySaveReady(f);
                } else {
                    notifyError(5, gText.getTextSaveVideoError(), gText.getTextSaveVideoErrorDetails().deriveData(ferror));
                    // A failed video save still sends save-ready, with null, so listeners waiting
                    // on the save can finish.
                    notifySaveReady(null);
                }
            });
            t.start();
        }
    }
    
    private synchronized void saveXML(File file) {
        saveXML(new int[] {}, file);
    }
    
    /**
     * An empty index array is what the single-argument overload passes. Save-ready is sent even
     * after a write error.
     */
    private synchronized void saveXML(int[] indexes, File file) {
        String xml = gSource.getXML(indexes);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(xml);
        } catch (IOException ex) {
            notifyError(7, gText.getTextSaveXMLError(), gText.getTextSaveXMLErrorDetails().deriveData(ex));
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (IOException ex) {}
        }
        
        notifySaveReady(file);
    }
    
    private synchronized void requestVideo(int videoIndex, int discard, int shift, boolean tonemap) {
        int JP2Index = getJP2IndexFromVideoIndex(videoIndex);
        gSource.requestVideo(JP2Index, discard, shift, tonemap);
    }

    private synchronized void print(PrinterJob printJob, int orientation, String text) {
        //Create pageformat
        PageFormat pf = printJob.defaultPage();
        Paper paper = new Paper();
        // Units are 1/72 inch, so 36 is half an inch on every side of the default paper.
        double margin = 36; // half inch
        paper.setImageableArea(margin, margin, paper.getWidth() - margin * 2, paper.getHeight() - margin * 2);
        pf.setPaper(paper);
        pf.setOrientation(orientation);
        
        //Small text
        JTextArea printMe = new JTextArea(text);
        printMe.setBackground(Color.white);
        printMe.setForeground(Color.black);
        printMe.setFont(new Font("Tahoma",Font.PLAIN,8));
        printMe.setLineWrap(true);
        printMe.setWrapStyleWord(true);

        //Send to printer
        printJob.setPrintable(printMe.getPrintable(null, null), pf);
        try {
            printJob.print();
            notifyPrintReady();
        } catch (PrinterException ex) {
            notifyPrintFailed(ex);
        }
    }
}
