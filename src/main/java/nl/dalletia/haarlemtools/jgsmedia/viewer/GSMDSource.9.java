package nl.dalletia.haarlemtools.jgsmedia.viewer;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHString;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;

public class GSMDSource {
    private final boolean              gIsWindows;
    private final GSMDLibrary          gMediaLib                    = new GSMDLibrary();
    private int                        gDatabarPosition             = 1;
    private boolean                    gForceDatabarPosition        = false;
    private final PointerByReference   gFileData                    = new PointerByReference();
    private final IntByReference       gFileDataSize                = new IntByReference();
    private final PointerByReference   gKeyList                     = new PointerByReference();
    private final PointerByReference   gKeyChain                    = new PointerByReference();
    private String                     gXML                         = "";
    private String[]                   gXMLs                        = new String[0];
    private int                        gJP2Result                   = 0;
    private int                        gJP2At                       = 10;
    private String                     gPassword                    = "";
    private final PointerByReference[] gRedLUTs                     = { new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference() };
    private final PointerByReference[] gGreenLUTs                   = { new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference() };
    private final PointerByReference[] gBlueLUTs                    = { new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference() };
    private final PointerByReference[] gAlphaLUTs                   = { new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference() };
    private final IntByReference[]     gLUTSizes                    = { new IntByReference(0), new IntByReference(0),
            new IntByReference(0), new IntByReference(0), new IntByReference(0) };
    // ES and CGE
    private final PointerByReference   gCGE                         = new PointerByReference();
    private boolean                    gCGEOpen                     = false;
    private boolean                    gEvidenceContainerNotSigned  = false;
    private String                     gEvidenceContainerFingerPrint     = "";
    private String                     gEvidenceContainerFingerPrintName = "";
    private String                     gAnalysis                    = "";
    private int                        gAnalysisOriginalEncryption  = 0;
    private int                        gAnalysisEncryption          = 0;
    private int                        gAnalysisFileType            = 0;
    private final ArrayList<JP2>       gJP2s                        = new ArrayList<JP2>();
    private int                        gAuxvideoFramerate           = -1;
    private static final String        ASCII_255                    = new Character((char) 255).toString();
    private static final String        ASCII_218                    = new Character((char) 218).toString();

    // helper structure holding one MJPEG frame
    class GSMDFramePointerByReference {
        private final Pointer gPointer;
        private final int     gSize;
        private final int     gResult;
        private final int     gResultAt;
        private final int     gPosition;

        public GSMDFramePointerByReference(final Pointer pointer, final int size, final int result, final int resultAt, final int position) {
            gPointer = pointer;
            gSize = size;
            gResult = result;
            gResultAt = resultAt;
            gPosition = position;
        }

        public Pointer getPointer() {
            return gPointer;
        }

        public int getSize() {
            return gSize;
        }

        public int getResult() {
            return gResult;
        }

        public int getResultAt() {
            return gResultAt;
        }

        public int getPosition() {
            return gPosition;
        }
    }

    /**
     * Opens a file and fills the per-entry lists and XML strings. The previous contents are
     * dropped first by close(). The returned code is also stored in gJP2Result. gJP2At records the
     * last stage reached: 0 for the file read, 1 or 2 for decryption, 3 for container open and 4
     * for image open. Listeners learn the outcome through notifyOpen or notifyFailed.
     */
    public int open(final File f, final int databarPosition) {
        close();
        // Integer.MIN_VALUE means "no forced position". Any other value, including 0 or a negative
        // one, is kept as a forced databar position. Without forcing, the position starts at 1.
        gForceDatabarPosition = databarPosition != Integer.MIN_VALUE;
        gDatabarPosition = gForceDatabarPosition ? databarPosition : 1;
        // A missing file returns early with this code. No lookup tables are opened and no listener
        // is notified on this path.
        if (!f.exists()) {
            return -719134601;
        }
        // One set of colour lookup tables is opened for each of the five slots 0..4. The slot
        // count must match the length of the gRedLUTs, gGreenLUTs, gBlueLUTs, gAlphaLUTs and
        // gLUTSizes arrays.
        for (int s = 0; s <= 4; s++) {
            gMediaLib.gsmd_color_open_lookuptables(s, 0, gRedLUTs[s], gGreenLUTs[s], gBlueLUTs[s], gAlphaLUTs[s], gLUTSizes[s]);
        }
        final String filename = getAbsolutePath(f);
        // gMediaLib is final and always assigned, so the -13 branch cannot be reached here.
        gJP2Result = gMediaLib == null ? -13 : gMediaLib.gsmd_io_file_open(filename, gFileData, gFileDataSize);
        gJP2At = 0;
        if (!isError(gJP2Result)) {
            final IntByReference pDecryptedSize = new IntByReference(0);
            final IntByReference pEncryption = new IntByReference(0);
            final PointerByReference pFingerPrintName = new PointerByReference();
            final PointerByReference pFingerPrint = new PointerByReference();
            final PointerByReference pAnalysis = new PointerByReference();
            final IntByReference pAnalysisSize = new IntByReference(0);
            final IntByReference pFileType = new IntByReference(0);
            // The first analysis runs on the raw, possibly encrypted bytes. Its encryption result
            // is kept as the "original" encryption before decryption changes the data.
            final int anres = gMediaLib.gsmd_io_analyze(gFileData.getValue(), gFileDataSize.getValue(), pAnalysis, pAnalysisSize, pEncryption, pFileType);
            if (isError(anres)) {
                gAnalysis = "";
                // Result -101 from analysis is recorded as encryption kind 2. Any other failure is
                // recorded as 0.
                gAnalysisOriginalEncryption = anres == -101 ? 2 : 0;
                gAnalysisEncryption = gAnalysisOriginalEncryption;
                gAnalysisFileType = 0;
            } else {
                final String analysis = pAnalysis.getValue().getString(0);
                gAnalysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                gAnalysisOriginalEncryption = pEncryption.getValue();
                gAnalysisEncryption = gAnalysisOriginalEncryption;
                gAnalysisFileType = pFileType.getValue();
                gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
            }
            // Decryption uses the current key list, key chain and password. On success the buffer
            // gFileData is read with the decrypted size, which replaces gFileDataSize. The
            // fingerprint strings are copied and then handed back to the library.
            gJP2Result = gMediaLib.gsmd_crypto_smart_decrypt_all(gKeyList.getValue(), gKeyChain.getValue(), gPassword, gFileData.getValue(),
                    gFileDataSize.getValue(), pDecryptedSize, pFingerPrintName, pFingerPrint);
            // Stage 1 is set when the analysed encryption is 1, otherwise stage 2. The stage is
            // set whether or not decryption succeeded.
            gJP2At = pEncryption.getValue() == 1 ? 1 : 2;
            if (!isError(gJP2Result)) {
                gFileDataSize.setValue(pDecryptedSize.getValue());
                if (pFingerPrint.getValue() == Pointer.NULL) {
                    // A null fingerprint marks the container as not signed. This flag is only ever
                    // set to true here.
                    gEvidenceContainerNotSigned = true;
                    gEvidenceContainerFingerPrint = "";
                } else {
                    gEvidenceContainerFingerPrint = pFingerPrint.getValue().getString(0);
                    gMediaLib.gsmd_jp2_xml_close(pFingerPrint.getValue(), -1);
                }
                if (pFingerPrintName.getValue() == Pointer.NULL) {
                    gEvidenceContainerFingerPrintName = "";
                } else {
                    gEvidenceContainerFingerPrintName = pFingerPrintName.getValue().getString(0);
                    gMediaLib.gsmd_jp2_xml_close(pFingerPrintName.getValue(), -1);
                }
            }
        }
        // The second analysis runs on the decrypted data. It decides the branch below: type 2 is a
        // container, 3 or 4 is a DCI file, and anything else is opened as JP2. When analysis fails
        // the type is taken as 1, so the plain JP2 path is used. gAnalysisOriginalEncryption is
        // left as the value from the first analysis.
        if (!isError(gJP2Result)) {
            final PointerByReference pAnalysis = new PointerByReference();
            final IntByReference pAnalysisSize = new IntByReference(0);
            final IntByReference pFileType = new IntByReference();
            final IntByReference pEncryption = new IntByReference(0);
            int res = gMediaLib.gsmd_io_analyze(gFileData.getValue(), gFileDataSize.getValue(), pAnalysis, pAnalysisSize, pEncryption, pFileType);
            if (isError(res)) {
                gAnalysis = "";
                gAnalysisEncryption = 0;
                gAnalysisFileType = 0;
            } else {
                final String analysis = pAnalysis.getValue().getString(0);
                gAnalysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                gAnalysisEncryption = pEncryption.getValue();
                gAnalysisFileType = pFileType.getValue();
                gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
            }
            final int fileType = isError(res) ? 1 : pFileType.getValue();
            if (fileType == 2) {
                gJP2Result = gMediaLib.gsmd_cge_open(gFileData.getValue(), gFileDataSize.getValue(), gCGE);
                gJP2At = 3;
                // The file count and file names are still queried when the container open failed.
                // In that case the count call is expected to fail, and the count falls back to 0.
                gCGEOpen = !isError(gJP2Result);
                final IntByReference pFileCount = new IntByReference();
                final int fileCount = isError(gMediaLib.gsmd_cge_get_file_count(gCGE.getValue(), pFileCount)) ? 0 : pFileCount.getValue();
                final PointerByReference pJP2Filename = new PointerByReference();
                for (int i = 0; i < fileCount; i++) {
                    final int resssss = gMediaLib.gsmd_cge_get_filename(gCGE.getValue(), i, pJP2Filename);
                    // A negative result while reading a name is kept only if no earlier error or
                    // code is stored. This keeps the first failure.
                    if (resssss >= 0) {
                        final String CGEJP2filename = pJP2Filename.getValue() == Pointer.NULL ? "" : pJP2Filename.getValue().getString(0);
                        final String ext = getFileExt(CGEJP2filename);
                        final String CGEJP2filenameNoExt = CGEJP2filename.substring(0, CGEJP2filename.length() - ext.length());
                        if (!CGEJP2filename.isEmpty()) {
                            int num = 0;
                            String sortfilename = CGEJP2filename;
                            // Duplicate names in the container get a numeric suffix before the
                            // extension so that both stay in gCGESort. The suffix uses "%4d",
                            // which pads with spaces. For example, a second "a.jp2" becomes "a_
                            // 1.jp2" and a third becomes "a_   2.jp2".
                            while (gCGESort.containsKey(sortfilename)) {
                                num++;
                                sortfilename = CGEJP2filenameNoExt + "_" + String.format("%4d", num) + ext;
                            }
                            gCGESort.put(sortfilename, i);
                        }
                        if (pJP2Filename.getValue() != Pointer.NULL) {
                            gMediaLib.gsmd_jp2_xml_close(pJP2Filename.getValue(), -1);
                        }
                    } else {
                        if (gJP2Result == 0) {
                            gJP2Result = resssss;
                        }
                    }
                }
                // The frame rate is worked out from the names collected in gCGESort. This must
                // happen before the loop below, which walks gCGESort, and before gCGESort is
                // cleared.
                gAuxvideoFramerate = determineFramerateFromAuxVideoJPGs();
                final IntByReference pFileDataSize = new IntByReference();
                final PointerByReference pFileData = new PointerByReference();
                final PointerByReference pFilename = new PointerByReference();
                final IntByReference pDecryptedSize = new IntByReference(0);
                final PointerByReference pFingerPrintName = new PointerByReference();
                final PointerByReference pFingerPrint = new PointerByReference();
                final PointerByReference pJP2 = new PointerByReference();
                pEncryption.setValue(0);
                // Video frames are grouped by their lower-case top folder name. Each group holds a
                // map from an increasing frame position to that frame's buffer. framePosition
                // counts across all folders, so the positions within one folder are ordered but
                // not contiguous.
                final TreeMap<String, TreeMap<Integer, GSMDFramePointerByReference>> mpegs = new TreeMap<String, TreeMap<Integer, GSMDFramePointerByReference>>(
                        new GSMDStringComparator());
                int framePosition = 1;
                for (final Map.Entry<String, Integer> entry : gCGESort.entrySet()) {
                    res = gMediaLib.gsmd_cge_file_open_ext(gCGE.getValue(), entry.getValue(), pFilename, pFileData, pFileDataSize, pEncryption);
                    gJP2At = 0;
                    // Result -2 from opening an entry skips that entry silently. Any other error
                    // adds an empty entry named after the outer file, so the failure still shows
                    // in the list.
                    if (res == -2) {
                        continue;
                    } else {
                        if (isError(res)) {
                            addJP2(-1, new JP2(Pointer.NULL, false, false, "", "", pFileData.getValue(), pFileDataSize.getValue(), f.getName(), "", 0, 0, 0));
                            continue;
                        }
                    }
                    // Leading "./" and then "/" are stripped, so the first path segment is the
                    // folder name. For example, "./video1/0001.jpg" gives folder "video1".
                    String jp2Filename = GSMDHString
                            .neverStartWith(GSMDHString.neverStartWith(pFilename.getValue() == Pointer.NULL ? "" : pFilename.getValue().getString(0), "./"),
                                    "/");
                    String jp2FilenameLo = jp2Filename.toLowerCase();
                    final int pos = jp2FilenameLo.indexOf("/");
                    String foldername = pos >= 0 ? GSMDHString.left(jp2FilenameLo, pos) : "";
                    // A .tar entry is passed to readTar. Processing then carries on, so the entry
                    // also reaches the checks below.
                    if (jp2FilenameLo.endsWith(".tar")) {
                        System.out.println("Read Swiss catch-cam tar");
                        readTar(jp2FilenameLo, pFileData, pFileDataSize);
                    }
                    // JPEG files under a folder whose name starts with "video" are kept as MJPEG
                    // frames, not as separate images. Their buffers are stored raw, with no
                    // analysis or decryption.
                    if (foldername.startsWith("video") && (jp2FilenameLo.endsWith(".jpg") || jp2FilenameLo.endsWith(".jpeg"))) {
                        gJP2Result = res;
                        gJP2At = 4;
                        final String jp2FilenameLoNoExt = jp2FilenameLo.endsWith(".jpg") ? GSMDHString.left(jp2FilenameLo, -4) : GSMDHString.left(
                                jp2FilenameLo, -5);
                        TreeMap<Integer, GSMDFramePointerByReference> frames = mpegs.get(foldername);
                        if (frames == null) {
                            frames = new TreeMap<Integer, GSMDFramePointerByReference>(new JGSMDIntegerComparator());
                        }
                        final GSMDFramePointerByReference pFrame = new GSMDFramePointerByReference(pFileData.getValue(), pFileDataSize.getValue(), gJP2Result,
                                gJP2At, framePosition);
                        frames.put(framePosition++, pFrame);
                        mpegs.put(foldername, frames);
                    } else {
                        // Non-frame entries are analysed before decryption so the original
                        // encryption can be recorded. Only .jp2, .mj2, .mj2.p7s and .sdi entries
                        // go on to be decrypted and opened. Other entries are analysed and then
                        // dropped.
                        pAnalysisSize.setValue(0);
                        final IntByReference pAnalysisEncryption = new IntByReference(0);
                        final IntByReference pAnalysisType = new IntByReference(0);
                        final int anres = gMediaLib.gsmd_io_analyze(pFileData.getValue(), pFileDataSize.getValue(), pAnalysis, pAnalysisSize, pAnalysisEncryption,
                                pAnalysisType);
                        String jp2Analysis;
                        int jp2AnalysisOriginalEncryption;
                        int jp2AnalysisEncryption;
                        int jp2AnalysisFileType;

                        if (isError(anres)) {
                            jp2Analysis = "";
                            jp2AnalysisOriginalEncryption = anres == -101 ? 2 : 0;
                            jp2AnalysisEncryption = jp2AnalysisOriginalEncryption;
                            jp2AnalysisFileType = 0;
                        } else {
                            final String analysis = pAnalysis.getValue().getString(0);
                            jp2Analysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                            jp2AnalysisOriginalEncryption = pAnalysisEncryption.getValue();
                            jp2AnalysisEncryption = jp2AnalysisOriginalEncryption;
                            jp2AnalysisFileType = pAnalysisType.getValue();
                            gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
                        }
                        if (jp2FilenameLo.endsWith(".jp2") || jp2FilenameLo.endsWith(".mj2") || jp2FilenameLo.endsWith(".mj2.p7s")
                                || jp2FilenameLo.endsWith(".sdi")) {
                            gJP2Result = gMediaLib.gsmd_crypto_smart_decrypt_all(gKeyList.getValue(), gKeyChain.getValue(), gPassword, pFileData.getValue(),
                                    pFileDataSize.getValue(), pDecryptedSize, pFingerPrintName, pFingerPrint);
                            gJP2At = pEncryption.getValue() == 1 ? 1 : 2;
                            if (isError(gJP2Result)) {
                                // Entries whose names start with "exit." are added at index 0 and
                                // not appended. This puts them first in the list, even when their
                                // decryption failed.
                                if (jp2FilenameLo.startsWith("exit.")) {
                                    addJP2(0, new JP2(Pointer.NULL, false, false, "", "", Pointer.NULL, 0, jp2Filename, jp2Analysis, jp2AnalysisOriginalEncryption,
                                            jp2AnalysisEncryption, jp2AnalysisFileType));
                                } else {
                                    addJP2(-1, new JP2(Pointer.NULL, false, false, "", "", Pointer.NULL, 0, jp2Filename, jp2Analysis,
                                            jp2AnalysisOriginalEncryption, jp2AnalysisEncryption, jp2AnalysisFileType));
                                }
                            } else {
                                pFileDataSize.setValue(pDecryptedSize.getValue());
                                pAnalysisSize.setValue(0);
                                pAnalysisEncryption.setValue(0);
                                pAnalysisType.setValue(0);
                                // Analysis is run again on the decrypted bytes. The encryption and
                                // type are updated only when it succeeds. The original encryption
                                // from before decryption is kept.
                                res = gMediaLib.gsmd_io_analyze(pFileData.getValue(), pFileDataSize.getValue(), pAnalysis, pAnalysisSize, pAnalysisEncryption,
                                        pAnalysisType);
                                if (!isError(res)) {
                                    final String analysis = pAnalysis.getValue().getString(0);
                                    jp2Analysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                                    jp2AnalysisEncryption = pAnalysisEncryption.getValue();
                                    jp2AnalysisFileType = pAnalysisType.getValue();
                                    gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
                                }
                                String fingerPrint;
                                String fingerPrintName;
                                if (pFingerPrint.getValue() == Pointer.NULL) {
                                    fingerPrint = "";
                                } else {
                                    fingerPrint = pFingerPrint.getValue().getString(0);
                                    gMediaLib.gsmd_jp2_xml_close(pFingerPrint.getValue(), -1);
                                }
                                if (pFingerPrintName.getValue() == Pointer.NULL) {
                                    fingerPrintName = "";
                                } else {
                                    fingerPrintName = pFingerPrintName.getValue().getString(0);
                                    gMediaLib.gsmd_jp2_xml_close(pFingerPrintName.getValue(), -1);
                                }
                                // This tests pFileType from the outer container analysis, not
                                // pAnalysisType for this entry. The outer type is 2 on this path.
                                if (!isError(res) && pFileType.getValue() != 0) {
                                    gJP2Result = gMediaLib.gsmd_jp2_open(pFileData.getValue(), pFileDataSize.getValue(), pJP2);
                                    gJP2At = 4;
                                    if (jp2FilenameLo.startsWith("exit.")) {
                                        addJP2(0, new JP2(pJP2.getValue(), false, !isError(gJP2Result), fingerPrint, fingerPrintName, pFileData.getValue(),
                                                pFileDataSize.getValue(), jp2Filename, jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption,
                                                jp2AnalysisFileType));
                                    } else {
                                        addJP2(-1, new JP2(pJP2.getValue(), false, !isError(gJP2Result), fingerPrint, fingerPrintName, pFileData.getValue(),
                                                pFileDataSize.getValue(), jp2Filename, jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption,
                                                jp2AnalysisFileType));
                                    }
                                }
                            }
                        }
                    }
                }
                // gCGESort is emptied after use. The next open therefore starts without names left
                // over from this container.
                gCGESort.clear();
                // process mpegs
                for (final String videoname : mpegs.keySet()) {
                    final TreeMap<Integer, GSMDFramePointerByReference> frames = mpegs.get(videoname);
                    final ArrayList<GSMDFramePointerByReference> lFrames = new ArrayList<GSMDFramePointerByReference>();
                    boolean isError;
                    if (frames != null) {
                        isError = false;
                        for (final GSMDFramePointerByReference frame : frames.values()) {
                            lFrames.add(frame);
                            if (isError(frame.getResult())) {
                                isError = true;
                            }
                        }
                        // Each video folder becomes one MJPEG entry. It is an error entry when any
                        // of its frames carried an error result. The entry takes the container's
                        // fingerprint and encryption, with file type 999.
                        addJP2(-1, new JP2(lFrames, false, !isError, gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, null, 0, videoname, "",
                                gAnalysisOriginalEncryption, gAnalysisEncryption, 999));
                    }
                }
            } else if (fileType == 3 || fileType == 4) {
                final PointerByReference pDCI = new PointerByReference();
                gJP2Result = gMediaLib.gsmd_dci_open(gFileData.getValue(), gFileDataSize.getValue(), pDCI);
                addJP2(-1, new JP2(pDCI.getValue(), true, !isError(gJP2Result), gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, Pointer.NULL, 0,
                        f.getName(), gAnalysis, gAnalysisOriginalEncryption, gAnalysisEncryption, gAnalysisFileType));
                gJP2At = 4;
            } else {
                final PointerByReference pJP2 = new PointerByReference();
                gJP2Result = gMediaLib.gsmd_jp2_open(gFileData.getValue(), gFileDataSize.getValue(), pJP2);
                addJP2(-1, new JP2(pJP2.getValue(), false, !isError(gJP2Result), gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, Pointer.NULL, 0,
                        f.getName(), gAnalysis, gAnalysisOriginalEncryption, gAnalysisEncryption, gAnalysisFileType));
                gJP2At = 4;
            }
        }
        final IntByReference pPageCount = new IntByReference(0);
        final IntByReference pDBTop = new IntByReference(0);
        boolean hasXML = false;
        final String linebreak = gIsWindows ? "\r\n" : "\n";
        // gXMLs is indexed by each entry's index. This relies on the indexes of gJP2s running from
        // 0 to size-1 after addJP2 has done its inserts.
        gXMLs = new String[gJP2s.size()];
        if (!isError(gJP2Result)) {
            for (final JP2 jp2 : gJP2s) {
                gXMLs[jp2.getIndex()] = "";
                String jp2xml = "";
                boolean hasjp2xml = false;
                if (jp2.isDCI()) {
                    if (!isError(gJP2Result)) {
                        final PointerByReference pXML = new PointerByReference();
                        final IntByReference pXMLSize = new IntByReference(0);
                        hasXML = true;
                        hasjp2xml = true;
                        if (gMediaLib.gsmd_dci_xml_open(jp2.getJP2(), pXML, pXMLSize) >= 0) {
                            // The library's size bounds the text. The string is cut to that size
                            // because the buffer may not end right after the XML.
                            String xml = pXMLSize.getValue() <= 0 ? "" : pXML.getValue().getString(0);
                            if (xml.length() > pXMLSize.getValue()) {
                                xml = xml.substring(0, pXMLSize.getValue());
                            }
                            // Everything up to and including the "<?xml ... ?>" declaration is
                            // dropped. One shared declaration is added around the combined XML
                            // below.
                            int pos = xml.indexOf("?>");
                            if (pos >= 0) {
                                xml = xml.substring(pos + 2);
                            }
                            while (xml.startsWith("\r") || xml.startsWith("\n")) {
                                xml = xml.substring(1);
                            }
                            // Line endings are normalised to the platform. On Windows "\n" becomes
                            // "\r\n", and the original "\r\n" pairs, which turn into "\r\r\n", are
                            // folded back.
                            if (gIsWindows) {
                                xml = xml.replaceAll("\n", "\r\n");
                                xml = xml.replaceAll("\r\r", "\r");
                            } else {
                                xml = xml.replaceAll("\r", "");
                            }
                            // Closing tags ("</") and self-closing ends ("/>") are hidden behind
                            // placeholders while "><" is split onto separate lines. They are then
                            // restored.
                            xml = xml.replaceAll("</", "%stsl;");
                            xml = xml.replaceAll("/>", "%slgt;");
                            xml = xml.replaceAll("><", ">" + linebreak + "<");
                            xml = xml.replaceAll("%stsl;", "</");
                            xml = xml.replaceAll("%slgt;", "/>");
                            xml = xml.replaceAll("<<", "<");
                            // Trailing bytes 255 and 218 left at the end of the buffer are trimmed
                            // off.
                            while (xml.endsWith(ASCII_255) || xml.endsWith(ASCII_218)) {
                                xml = xml.substring(0, xml.length() - 1);
                            }
                            // This uses a non-short-circuit "&". Both sides are evaluated, but the
                            // result is the same as with "&&". An unclosed MinDistance element is
                            // closed just before "</RadarSettings>".
                            if (xml.contains("<MinDistance") & !xml.contains("</MinDistance>")) {
                                xml = xml.replaceAll("</RadarSettings>", "</MinDistance>" + linebreak + "</RadarSettings>");
                            }
                            // For XML that starts mid-document, with closing tags whose openers
                            // are missing, the missing openers and a warning are added in front.
                            // This lets the fragment nest correctly.
                            if (xml.startsWith("<Image_Quality>") && xml.contains("</Combine>") && !xml.contains("<Combine>") && xml.contains("</Camera>")
                                    && !xml.contains("<Camera>") && xml.contains("</EnforcementConfiguration>") && !xml.contains("<EnforcementConfiguration>")
                                    && xml.contains("</SystemInfo") && !xml.contains("<SystemInfo>")) {
                                xml = "<SystemInfo>" + linebreak + "<SystemSummary>" + linebreak + "</SystemSummary>" + linebreak
                                        + "<EnforcementConfiguration>" + linebreak + "<Camera>" + linebreak + "<Combine>" + linebreak
                                        + "<Warning>Incomplete XML data! Data before this point has been automatically generated by OfflineViewer</Warning>"
                                        + linebreak + xml;
                            }
                            if (!jp2xml.isEmpty()) {
                                jp2xml += linebreak;
                            }
                            jp2xml += xml;
                            gMediaLib.gsmd_dci_xml_close(pXML.getValue(), pXMLSize.getValue());
                            pXMLSize.setValue(0);
                        }
                    }
                } else if (jp2.gIsMJPEG) {
                    // MJPEG entries add no XML. Only getFrames is called for them.
                    jp2.getFrames();
                } else {
                    int imageCount = 0;
                    int frameCount = 0;
                    final IntByReference pCount = new IntByReference(0);
                    //
                    // Frame analysis
                    //
                    if (gMediaLib.gsmd_jp2_get_frame_count(jp2.getJP2(), pCount) >= 0) {
                        frameCount = pCount.getValue();
                    }
                    // A non-zero "on top" flag maps to databar position -1 and zero maps to 1. The
                    // video-level position is stored at index -1.
                    if (gMediaLib.gsmd_jp2_is_video_databar_on_top(jp2.getJP2(), pDBTop) >= 0) {
                        final int dbpos = pDBTop.getValue() != 0 ? -1 : 1;
                        jp2.updateDatabarPosition(-1, dbpos);
                    }
                    //
                    // Image analysis
                    //
                    if (gMediaLib.gsmd_jp2_get_page_count(jp2.getJP2(), pPageCount) < 0) {
                        pPageCount.setValue(0);
                    }
                    // Files with no pages keep their images on page 0. Files with pages number
                    // them from 1, and image indexes keep counting across pages. For example,
                    // pages holding 2 and 3 images give indexes 0..1 and 2..4.
                    if (pPageCount.getValue() <= 0) {
                        if (gMediaLib.gsmd_jp2_get_image_count(jp2.getJP2(), 0, pCount) < 0) {
                            pCount.setValue(0);
                        }
                        imageCount = pCount.getValue();
                        if (gMediaLib.gsmd_jp2_is_page_databar_on_top(jp2.getJP2(), 0, pDBTop) >= 0) {
                            final int dbpos = pDBTop.getValue() != 0 ? -1 : 1;
                            for (int i = 0; i < imageCount; i++) {
                                jp2.updateDatabarPosition(i, dbpos);
                            }
                        }
                    } else {
                        for (int p = 1; p <= pPageCount.getValue(); p++) {
                            if (gMediaLib.gsmd_jp2_get_image_count(jp2.getJP2(), p, pCount) < 0) {
                                pCount.setValue(0);
                            }
                            if (gMediaLib.gsmd_jp2_is_page_databar_on_top(jp2.getJP2(), p, pDBTop) >= 0) {
                                final int dbpos = pDBTop.getValue() != 0 ? -1 : 1;
                                for (int i = 0; i < pCount.getValue(); i++) {
                                    jp2.updateDatabarPosition(imageCount + i, dbpos);
                                }
                            }
                            imageCount += pCount.getValue();
                        }
                    }

                    jp2.updateCount(imageCount, frameCount);

                    if (!isError(gJP2Result)) {
                        if (frameCount > 0) {
                            final IntByReference pWidth = new IntByReference(0);
                            final IntByReference pHeight = new IntByReference(0);
                            final IntByReference pPalette = new IntByReference(0);
                            final IntByReference pDuration = new IntByReference(0);
                            // A frame whose dimensions cannot be read gets duration 0. Listeners
                            // are told through notifyFrameFailed, and the loop goes on with the
                            // next frame.
                            for (int i = 0; i < frameCount; i++) {
                                final int framePos = i;
                                final int dimres = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2.getJP2(), i, 0, pWidth, pHeight, pPalette, pDuration);
                                if (dimres >= 0) {
                                    jp2.updateFramePosition(framePos, pDuration.getValue());
                                } else {
                                    jp2.updateFramePosition(framePos, 0);
                                    notifyFrameFailed(this, dimres, 4, jp2.getIndex(), 0, 0, 0, false, 0, 0);
                                }
                            }
                        }
                        final IntByReference pXMLCount = new IntByReference(0);
                        final PointerByReference pXML = new PointerByReference();
                        final IntByReference pXMLSize = new IntByReference(0);
                        hasXML = true;
                        hasjp2xml = true;
                        //
                        // Metadata analysis
                        //
                        for (int p = 0; p <= pPageCount.getValue(); p++) {
                            final int xmlCount = gMediaLib.gsmd_jp2_get_xml_count(jp2.getJP2(), p, pXMLCount) >= 0 ? pXMLCount.getValue() : 0;
                            for (int i = 0; i < xmlCount; i++) {
                                if (gMediaLib.gsmd_jp2_xml_open(jp2.getJP2(), p, i, pXML, pXMLSize) >= 0) {
                                    String xml = pXMLSize.getValue() <= 0 ? "" : pXML.getValue().getString(0);
                                    if (xml.length() > pXMLSize.getValue()) {
                                        xml = xml.substring(0, pXMLSize.getValue());
                                    }
                                    int pos = xml.indexOf("?>");
                                    if (pos >= 0) {
                                        xml = xml.substring(pos + 2);
                                    }
                                    while (xml.startsWith("\r") || xml.startsWith("\n")) {
                                        xml = xml.substring(1);
                                    }
                                    if (gIsWindows) {
                                        xml = xml.replaceAll("\n", "\r\n");
                                        xml = xml.replaceAll("\r\r", "\r");
                                    } else {
                                        xml = xml.replaceAll("\r", "");
                                    }
                                    // Unlike the DCI path, closing tags are not protected here.
                                    // "><" is split everywhere.
                                    xml = xml.replaceAll("><", ">" + linebreak + "<");
                                    xml = xml.replaceAll("<<", "<");
                                    while (xml.endsWith(ASCII_255) || xml.endsWith(ASCII_218)) {
                                        xml = xml.substring(0, xml.length() - 1);
                                    }
                                    if (xml.contains("<MinDistance") && !xml.contains("</MinDistance>")) {
                                        xml = xml.replaceAll("</RadarSettings>", "</MinDistance>" + linebreak + "</RadarSettings>");
                                    }
                                    if (xml.startsWith("<Image_Quality>") && xml.contains("</Combine>") && !xml.contains("<Combine>") && xml.contains("</Camera>")
                                            && !xml.contains("<Camera>") && xml.contains("</EnforcementConfiguration>") && !xml.contains("<EnforcementConfiguration>")
                                            && xml.contains("</SystemInfo") && !xml.contains("<SystemInfo>")) {
                                        xml = "<SystemInfo>" + linebreak + "<SystemSummary>" + linebreak + "</SystemSummary>" + linebreak
                                                + "<EnforcementConfiguration>" + linebreak + "<Camera>" + linebreak + "<Combine>" + linebreak
                                                + "<Warning>Incomplete XML data! Data before this point has been automatically generated by OfflineViewer</Warning>"
                                                + linebreak + xml;
                                    }
                                    if (!jp2xml.isEmpty()) {
                                        jp2xml += linebreak;
                                    }
                                    jp2xml += xml;
                                    gMediaLib.gsmd_jp2_xml_close(pXML.getValue(), pXMLSize.getValue());
                                    pXMLSize.setValue(0);
                                }
                            }
                        }
                    }
                }
                if (!gXML.isEmpty()) {
                    gXML += linebreak;
                }
                gXML += jp2xml;
                // Each entry's own XML is wrapped in a declaration and a DALLETIA root. The combined
                // gXML is wrapped once after the loop and is not wrapped per entry.
                if (hasjp2xml) {
                    jp2xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + linebreak + "<DALLETIA>" + linebreak + jp2xml + linebreak + "</DALLETIA>";
                }
                gXMLs[jp2.getIndex()] = jp2xml;
            }
        }
        if (hasXML) {
            gXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + linebreak + "<DALLETIA>" + linebreak + gXML + linebreak + "</DALLETIA>";
        }
        // A result of 0 or above is reported as success with code 0. A negative result that
        // isError does not count as an error is reported as a success carrying that code. All
        // other results are reported as failures.
        if (gJP2Result >= 0) {
            notifyOpen(null, 0, gJP2At);
        } else if (!isError(gJP2Result)) {
            notifyOpen(null, gJP2Result, gJP2At);
        } else {
            notifyFailed(null, gJP2Result, gJP2At);
        }
        return gJP2Result;
    }

    /**
     * Opens from a stream with databar position 1, so the position is forced, not the default.
     */
    public int open(final InputStream stream) {
        return open(stream, 1);
    }
}
