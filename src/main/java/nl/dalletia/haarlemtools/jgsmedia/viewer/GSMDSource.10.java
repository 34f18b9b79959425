package nl.dalletia.haarlemtools.jgsmedia.viewer;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDHString;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDIntegerComparator;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDLibrary;
import nl.dalletia.haarlemtools.jgsmedia.core.GSMDStringComparator;

public class GSMDSource {
    private final boolean gIsWindows;
    private final GSMDLibrary gMediaLib = new GSMDLibrary();
    private int gDatabarPosition = 1;
    private boolean gForceDatabarPosition = false;
    private final PointerByReference gFileData = new PointerByReference();
    private final IntByReference gFileDataSize = new IntByReference();
    private final PointerByReference gStreamData = new PointerByReference();
    private final IntByReference gStreamDataSize = new IntByReference();
    private final PointerByReference gKeyList = new PointerByReference();
    private final PointerByReference gKeyChain = new PointerByReference();
    private String gXML = "";
    private int gJP2Result = 0;
    private int gJP2At = 10;
    private String gPassword = "";
    private final PointerByReference[] gRedLUTs = {new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference()};
    private final PointerByReference[] gGreenLUTs = {new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference()};
    private final PointerByReference[] gBlueLUTs = {new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference()};
    private final PointerByReference[] gAlphaLUTs = {new PointerByReference(), new PointerByReference(),
            new PointerByReference(), new PointerByReference(), new PointerByReference()};
    private final IntByReference[] gLUTSizes = {new IntByReference(0), new IntByReference(0), new IntByReference(0),
            new IntByReference(0), new IntByReference(0)};
    private final PointerByReference gCGE = new PointerByReference();
    private boolean gCGEOpen = false;
    private String gEvidenceContainerFingerPrint = "";
    private String gEvidenceContainerFingerPrintName = "";
    private String gAnalysis = "";
    private int gAnalysisOriginalEncryption = 0;
    private int gAnalysisEncryption = 0;
    private int gAnalysisFileType = 0;
    private final ArrayList<JP2> gJP2s = new ArrayList<JP2>();
    private static final String ASCII_255 = Character.toString((char) 255);
    private static final String ASCII_218 = Character.toString((char) 218);

    class GSMDFramePointerByReference {

        private final Pointer gPointer;
        private final int gSize;
        private final int gResult;
        private final int gResultAt;
        private final int gPosition;

        public GSMDFramePointerByReference(Pointer pointer, int size, int result, int resultAt, int position) {
            this.gPointer = pointer;
            this.gSize = size;
            this.gResult = result;
            this.gResultAt = resultAt;
            this.gPosition = position;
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
     * Opens a media source from the given stream: the data is analysed and
     * decrypted, CGE containers are unpacked into their JP2 files and video
     * frames, and the XML metadata of all entries is collected into one document.
     */
    public int open(InputStream stream, int databarPosition) {
        int res;

        // Resets the state of any earlier open first. Without this, the XML, JP2 list and native
        // handles of the previous source would mix into this one.
        close();
        // Integer.MIN_VALUE is the sentinel for "no forced position". Any other value, including 0
        // or negatives, is taken as a forced databar position. Without a forced value, the
        // position falls back to 1.
        gForceDatabarPosition = (databarPosition != Integer.MIN_VALUE);
        if (gForceDatabarPosition) {
            gDatabarPosition = databarPosition;
        } else {
            gDatabarPosition = 1;
        }
        if (gMediaLib == null) {
            return -13;
        }
        // Opens one lookup-table set per index 0..4, which matches the five-element LUT arrays.
        // Changing the loop bound without resizing those arrays would overrun them.
        for (int s = 0; s <= 4; s++) {
            gMediaLib.gsmd_color_open_lookuptables(s, 0, gRedLUTs[s], gGreenLUTs[s], gBlueLUTs[s], gAlphaLUTs[s], gLUTSizes[s]);
        }
        gJP2Result = 0;
        gJP2At = 0;
        byte[] fileData;
        try {
            // The stream's available() count is taken as the whole data size, and one read fills
            // the buffer. A stream that reports less than its full length is therefore read only
            // partly.
            gStreamDataSize.setValue(stream.available());
            fileData = new byte[gStreamDataSize.getValue()];
            stream.read(fileData, 0, gStreamDataSize.getValue());
        } catch (IOException ex) {
            fileData = null;
            gJP2Result = -11;
        }
        if (!isError(gJP2Result)) {
            // The native buffer is sized to the stream size. When the read failed, fileData is
            // null and zero bytes are copied.
            gStreamData.setValue(new Memory(gStreamDataSize.getValue()));
            if (gStreamData.getValue() != null ) {
            gStreamData.getValue().write(0, fileData, 0, fileData == null ? 0 : fileData.length);
            }
        }
        if (!isError(gJP2Result)) {
            IntByReference pDecryptedSize = new IntByReference(0);
            PointerByReference pFingerPrintName = new PointerByReference();
            PointerByReference pFingerPrint = new PointerByReference();
            IntByReference pEncryption = new IntByReference(0);
            PointerByReference pAnalysis = new PointerByReference();
            IntByReference pAnalysisSize = new IntByReference(0);
            IntByReference pFileType = new IntByReference(0);

            // This first analysis runs before decryption, so it records the original encryption
            // state. An analysis result of -101 is mapped to encryption 2.
            int anres = gMediaLib.gsmd_io_analyze(gFileData.getValue(), gFileDataSize.getValue(), pAnalysis, pAnalysisSize, pEncryption, pFileType);

            if (isError(anres)) {
                gAnalysis = "";
                gAnalysisOriginalEncryption = anres == -101 ? 2 : 0;
                gAnalysisEncryption = gAnalysisOriginalEncryption;
                gAnalysisFileType = 0;
            } else {
                String analysis = pAnalysis.getValue().getString(0);
                gAnalysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                gAnalysisOriginalEncryption = pEncryption.getValue();
                gAnalysisEncryption = gAnalysisOriginalEncryption;
                gAnalysisFileType = pFileType.getValue();
                gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
            }

            // Decryption works on the native stream buffer. The decrypted length comes back in
            // pDecryptedSize and is stored as the file data size below.
            gJP2Result = gMediaLib.gsmd_crypto_smart_decrypt_all(gKeyList.getValue(), gKeyChain.getValue(),
                    gPassword, gStreamData.getValue(), gStreamDataSize.getValue(), pDecryptedSize, pFingerPrintName, pFingerPrint);
            // gJP2At records the stage reached: 1 or 2 here, depending on the encryption that was
            // reported.
            gJP2At = pEncryption.getValue() == 1 ? 1 : 2;
            if (!isError(gJP2Result)) {
                gFileDataSize.setValue(pDecryptedSize.getValue());
                // Each returned fingerprint string is copied into Java and then released through
                // the library. A null pointer leaves the field empty.
                if (pFingerPrint.getValue() == Pointer.NULL) {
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
        // Second analysis, on the decrypted data. Only the current encryption and file type are
        // replaced. gAnalysisOriginalEncryption keeps the value from before decryption.
        if (!isError(gJP2Result)) {
            PointerByReference pAnalysis = new PointerByReference();
            IntByReference pAnalysisSize = new IntByReference(0);
            IntByReference pFileType = new IntByReference();

            IntByReference pEncryption = new IntByReference(0);
            res = gMediaLib.gsmd_io_analyze(gFileData.getValue(), gFileDataSize.getValue(), pAnalysis, pAnalysisSize, pEncryption, pFileType);

            if (isError(res)) {
                gAnalysis = "";
                gAnalysisEncryption = 0;
                gAnalysisFileType = 0;
            } else {
                String analysis = pAnalysis.getValue().getString(0);
                gAnalysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                gAnalysisEncryption = pEncryption.getValue();
                gAnalysisFileType = pFileType.getValue();
                gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
            }

            // When the analysis fails, the type is treated as 1, so the data falls through to the
            // plain JP2 open at the end.
            int fileType;
            if (isError(res)) {
                fileType = 1;
            } else {
                fileType = pFileType.getValue();
            }
            // Type 2 is a container whose entries are listed, sorted and opened one by one. Types
            // 3 and 4 go to the DCI open, and anything else is opened as a single JP2.
            if (fileType == 2) {
                gJP2Result = gMediaLib.gsmd_cge_open(gStreamData.getValue(), gStreamDataSize.getValue(), gCGE);
                gJP2At = 3;
                gCGEOpen = !isError(gJP2Result);
                IntByReference pFileCount = new IntByReference();
                int fileCount;
                // When the file count cannot be read, the count is 0 and no entries are listed.
                if (isError(gMediaLib.gsmd_cge_get_file_count(gCGE.getValue(), pFileCount))) {
                    fileCount = 0;
                } else {
                    fileCount = pFileCount.getValue();
                }
                PointerByReference pJP2Filename = new PointerByReference();
                for (int i = 0; i < fileCount; i++) {

                    int resssss = gMediaLib.gsmd_cge_get_filename(gCGE.getValue(), i, pJP2Filename);

                    if (resssss >= 0) {
                        String CGEJP2filename = pJP2Filename.getValue() == Pointer.NULL ? "" : pJP2Filename.getValue().getString(0);

                        String ext = getFileExt(CGEJP2filename);
                        String CGEJP2filenameNoExt = CGEJP2filename.substring(0, CGEJP2filename.length() - ext.length());

                        // Entries with an empty name are never added to gCGESort, so they are
                        // never opened below.
                        if (!CGEJP2filename.isEmpty()) {
                            int num = 0;
                            String sortfilename = CGEJP2filename;
                            // Repeated names get a numbered suffix so that each entry keeps its
                            // own key. %4d pads with spaces: a second "a.jp2" becomes "a_
                            // 1.jp2", and a third becomes "a_   2.jp2".
                            while (gCGESort.containsKey(sortfilename)) {
                                num++;
                                sortfilename = CGEJP2filenameNoExt + "_" + String.format("%4d", num) + ext;
                            }
                            gCGESort.put(sortfilename, i);
                        }
                        if (pJP2Filename.getValue() != Pointer.NULL) {
                            gMediaLib.gsmd_jp2_xml_close(pJP2Filename.getValue(), -1);
                        }
                    } else if (gJP2Result == 0) {
                        gJP2Result = resssss;
                    }
                }
                
                IntByReference pFileDataSize = new IntByReference();
                PointerByReference pFileData = new PointerByReference();
                PointerByReference pFilename = new PointerByReference();
                IntByReference pDecryptedSize = new IntByReference(0);
                PointerByReference pFingerPrintName = new PointerByReference();
                PointerByReference pFingerPrint = new PointerByReference();
                PointerByReference pJP2 = new PointerByReference();
                IntByReference pAnalysisEncryption;
                IntByReference pAnalysisType;

                pEncryption.setValue(0);
                TreeMap<String, TreeMap<Integer, GSMDFramePointerByReference>> mpegs = new TreeMap<String, TreeMap<Integer, GSMDFramePointerByReference>>(new GSMDStringComparator());

                // Entries are opened in the order of gCGESort's values, not in their index order
                // inside the container.
                for (Integer i : gCGESort.values()) {
                    res = gMediaLib.gsmd_cge_file_open_ext(gCGE.getValue(), i, pFilename, pFileData, pFileDataSize, pEncryption);
                    gJP2At = 0;
                    // A result of -2 skips the entry without adding anything.
                    if (res == -2) {
                        // entry is skipped
                    } else if (isError(res)) {
                        // Any other failure still adds an empty placeholder entry, so the failure
                        // shows up in the list.
                        addJP2(-1, new JP2(Pointer.NULL, false, false, "", "", Pointer.NULL, 0, "", "", 0, 0, 0));
                    } else {
                        String jp2Filename = GSMDHString.neverStartWith(GSMDHString.neverStartWith(
                                pFilename.getValue() == Pointer.NULL ? "" : pFilename.getValue().getString(0), "./"), "/");
                        
                        // The folder is the lowercased first path segment, taken after any leading
                        // "./" or "/" is removed. A name without "/" has an empty folder.
                        String jp2FilenameLo = jp2Filename.toLowerCase();
                        int pos = jp2FilenameLo.indexOf("/");
                        String foldername ;
                        if (pos >= 0) {
                            foldername = GSMDHString.left(jp2FilenameLo, pos);
                        } else {
                            foldername = "";
                        }
                        // JPEG files inside a folder whose name starts with "video" are video
                        // frames. They are grouped per folder instead of being opened as images.
                        if (foldername.startsWith("video") && ( jp2FilenameLo.endsWith(".jpg") || jp2FilenameLo.endsWith(".jpeg"))) {
                            gJP2Result = res;
                            gJP2At = 4;
                            // The negative count strips the extension: 4 characters for ".jpg", 5
                            // for ".jpeg".
                            String jp2FilenameLoNoExt = jp2FilenameLo.endsWith(".jpg") ? GSMDHString.left(jp2FilenameLo, -4) : GSMDHString.left(jp2FilenameLo, -5);
                            
                            int poss = jp2FilenameLoNoExt.lastIndexOf("_");
                            int framePosition;
                            if (poss >= 0) {
                                  // Keeps the text after the last underscore as the frame
                                  // position. For "video1/clip_0040.jpg" this gives "0040", so the
                                  // position is 40. Text that is not numeric, or a missing
                                  // underscore, gives 0.
                                  String msStr = GSMDHString.right(jp2FilenameLoNoExt, -(poss + 1));
                                    System.out.printf("msStr: %s\n",msStr);
                                  framePosition = GSMDHString.toInteger(msStr, 0);
                            } else {
                                framePosition = 0;
                            }
                            // Frames are grouped per folder and keyed by position, so a video is
                            // built in position order, not in the order the entries were opened.
                            TreeMap<Integer, GSMDFramePointerByReference> frames = mpegs.get(foldername);
                            if (frames == null) {
                                frames = new TreeMap<Integer, GSMDFramePointerByReference>(new JGSMDIntegerComparator());
                            }
                            GSMDFramePointerByReference pFrame = new GSMDFramePointerByReference(pFileData.getValue(), pFileDataSize.getValue(), gJP2Result, gJP2At, framePosition);
                            // A second frame with the same position replaces the earlier one.
                            frames.put(framePosition, pFrame);
                            mpegs.put(foldername, frames);
                        } else {
                            pAnalysisSize.setValue(0);
                            pAnalysisEncryption = new IntByReference(0);
                            pAnalysisType = new IntByReference(0);
                            String jp2Analysis;
                            int jp2AnalysisOriginalEncryption;
                            int jp2AnalysisEncryption;
                            int jp2AnalysisFileType;

                            int anres = gMediaLib.gsmd_io_analyze(pFileData.getValue(), pFileDataSize.getValue(), pAnalysis, pAnalysisSize, pAnalysisEncryption, pAnalysisType);

                            if (isError(anres)) {
                                jp2Analysis = "";
                                jp2AnalysisOriginalEncryption = anres == -101 ? 2 : 0;
                                jp2AnalysisEncryption = jp2AnalysisOriginalEncryption;
                                jp2AnalysisFileType = 0;
                            } else {
                                String analysis = pAnalysis.getValue().getString(0);
                                jp2Analysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                                jp2AnalysisOriginalEncryption = pAnalysisEncryption.getValue();
                                jp2AnalysisEncryption = jp2AnalysisOriginalEncryption;
                                jp2AnalysisFileType = pAnalysisType.getValue();
                                gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
                            }

                            // Only .jp2, .mj2, .mj2.p7s and .sdi entries are decrypted and opened.
                            // Other non-video files add no entry.
                            if (jp2FilenameLo.endsWith(".jp2") || jp2FilenameLo.endsWith(".mj2") || jp2FilenameLo.endsWith(".mj2.p7s") || jp2FilenameLo.endsWith(".sdi")) {
                                gJP2Result = gMediaLib.gsmd_crypto_smart_decrypt_all(gKeyList.getValue(), gKeyChain.getValue(),
                                        gPassword, pFileData.getValue(), pFileDataSize.getValue(), pDecryptedSize, pFingerPrintName, pFingerPrint);
                                gJP2At = pEncryption.getValue() == 1 ? 1 : 2;
                               
                                
                                if (isError(gJP2Result)) {
                                    // Entries whose name starts with "exit." are added with index
                                    // 0. All other entries use -1.
                                    if (jp2FilenameLo.startsWith("exit.")) {
                                        addJP2(0, new JP2(Pointer.NULL, false, false, "", "", Pointer.NULL, 0, "",
                                                jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption, jp2AnalysisFileType));
                                    } else {
                                        addJP2(-1, new JP2(Pointer.NULL, false, false, "", "", Pointer.NULL, 0, "",
                                                jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption, jp2AnalysisFileType));
                                    }
                                } else {
                                    // From here on the entry size is the decrypted size, and the
                                    // entry is analysed again on that data.
                                    pFileDataSize.setValue(pDecryptedSize.getValue());
                                    pAnalysisSize.setValue(0);
                                    pAnalysisEncryption.setValue(0);
                                    pAnalysisType.setValue(0);

                                    res = gMediaLib.gsmd_io_analyze(pFileData.getValue(), pFileDataSize.getValue(), pAnalysis, pAnalysisSize, pAnalysisEncryption, pAnalysisType);

                                    if (!isError(res)) {
                                        String analysis = pAnalysis.getValue().getString(0);
                                        jp2Analysis = GSMDHString.left(analysis, pAnalysisSize.getValue());
                                        jp2AnalysisEncryption = pAnalysisEncryption.getValue();
                                        jp2AnalysisFileType = pAnalysisType.getValue();
                                        gMediaLib.gsmd_io_analysis_close(pAnalysis.getValue(), pAnalysisSize.getValue());
                                    }

                                    // The per-entry fingerprint strings are copied and then
                                    // released in the same way as the container's.
                                    String fingerPrint;
                                    if (pFingerPrint.getValue() == Pointer.NULL) {
                                        fingerPrint = "";
                                    } else {
                                        fingerPrint = pFingerPrint.getValue().getString(0);
                                        gMediaLib.gsmd_jp2_xml_close(pFingerPrint.getValue(), -1);
                                    }
                                    String fingerPrintName;
                                    if (pFingerPrintName.getValue() == Pointer.NULL) {
                                        fingerPrintName = "";
                                    } else {
                                        fingerPrintName = pFingerPrintName.getValue().getString(0);
                                        gMediaLib.gsmd_jp2_xml_close(pFingerPrintName.getValue(), -1);
                                    }
                                    if (!isError(res) && pFileType.getValue() != 0) {
                                        gJP2Result = gMediaLib.gsmd_jp2_open(pFileData.getValue(), pFileDataSize.getValue(), pJP2);
                                        gJP2At = 4;

                                        if (jp2FilenameLo.startsWith("exit.")) {
                                            addJP2(0, new JP2(pJP2.getValue(), false, !isError(gJP2Result), fingerPrint, fingerPrintName,
                                                    pFileData.getValue(), pFileDataSize.getValue(), "", jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption, jp2AnalysisFileType));
                                        } else {
                                                addJP2(-1, new JP2(pJP2.getValue(), false, !isError(gJP2Result), fingerPrint, fingerPrintName,
                                                        pFileData.getValue(), pFileDataSize.getValue(), "", jp2Analysis, jp2AnalysisOriginalEncryption, jp2AnalysisEncryption, jp2AnalysisFileType));
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
                // Emptied after use, so the next open starts with no sorted names.
                gCGESort.clear();

                for (String videoname : mpegs.keySet()) {
                    TreeMap<Integer, GSMDFramePointerByReference> frames = mpegs.get(videoname);

                    ArrayList<GSMDFramePointerByReference> lFrames = new ArrayList<GSMDFramePointerByReference>();
                    if (frames != null) {
                        // A video entry is flagged as failed when any one of its frames carries an
                        // error result.
                        boolean isError = false;
                        for (GSMDFramePointerByReference frame : frames.values()) {
                            lFrames.add(frame);
                            if (isError(frame.getResult())) {
                                isError = true;
                            }
                        }
                        // Video entries carry the container's fingerprint and encryption values,
                        // with file type 999 and the folder name as the video name.
                        addJP2(-1, new JP2(lFrames, false, !isError, gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, null, 0, videoname,
                                "", gAnalysisOriginalEncryption, gAnalysisEncryption, 999));
                    }

                }

            } else if (fileType == 3 || fileType == 4) {
                PointerByReference pDCI = new PointerByReference();
                gJP2Result = gMediaLib.gsmd_dci_open(gFileData.getValue(), gFileDataSize.getValue(), pDCI);
                addJP2(-1, new JP2(pDCI.getValue(), true, !isError(gJP2Result), gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, Pointer.NULL, 0, "", gAnalysis, gAnalysisOriginalEncryption, gAnalysisEncryption, gAnalysisFileType));
                gJP2At = 4;
            } else {
                PointerByReference pJP2 = new PointerByReference();
                gJP2Result = gMediaLib.gsmd_jp2_open(gStreamData.getValue(), gStreamDataSize.getValue(), pJP2);
                addJP2(-1, new JP2(pJP2.getValue(), false, !isError(gJP2Result), gEvidenceContainerFingerPrint, gEvidenceContainerFingerPrintName, Pointer.NULL, 0, "", gAnalysis, gAnalysisOriginalEncryption, gAnalysisEncryption, gAnalysisFileType));
                gJP2At = 4;
            }
        }
        IntByReference pPageCount = new IntByReference(0);
        boolean hasXML = false;
        String linebreak = gIsWindows ? "\r\n" : "\n";
        if (!isError(gJP2Result)) {
            for (JP2 jp2 : gJP2s) {
                // DCI entries have their XML collected once. The clean-up below matches the JP2
                // branch step for step.
                if (jp2.isDCI()) {
                    if (!isError(gJP2Result)) {
                        PointerByReference pXML = new PointerByReference();
                        IntByReference pXMLSize = new IntByReference(0);
                        hasXML = true;
                        if (gMediaLib.gsmd_dci_xml_open(jp2.getJP2(), pXML, pXMLSize) >= 0) {
                            String xml = pXMLSize.getValue() <= 0 ? "" : pXML.getValue().getString(0);
                            // The text is read up to a terminating zero, so it is cut to the
                            // reported size to drop any bytes past the end.
                            if (xml.length() > pXMLSize.getValue()) {
                                xml = xml.substring(0, pXMLSize.getValue());
                            }
                            int pos;
                            // Removes the XML declaration. A single declaration is added around
                            // the combined document at the end.
                            pos = xml.indexOf("?>");
                            if (pos >= 0) {
                                xml = xml.substring(pos + 2);
                            }
                            while (xml.startsWith("\r") || xml.startsWith("\n")) {
                                xml = xml.substring(1);
                            }
                            if (gIsWindows) {
                                // Converts LF to CRLF, then collapses the "\r\r" that existing
                                // CRLF pairs turn into. For example, "\r\n" becomes "\r\r\n",
                                // which becomes "\r\n" again.
                                xml = xml.replaceAll("\n", "\r\n");
                                xml = xml.replaceAll("\r\r", "\r");
                            } else {
                                xml = xml.replaceAll("\r", "");
                            }

                            // Puts each adjacent tag on its own line. A doubled "<" is then
                            // reduced to one.
                            xml = xml.replaceAll("><", ">" + linebreak + "<");
                            xml = xml.replaceAll("<<", "<");

                            // Trailing characters with codes 255 and 218 are removed, so the XML
                            // ends at its last real character.
                            while (xml.endsWith(ASCII_255) || xml.endsWith(ASCII_218)) {
                                xml = xml.substring(0, xml.length() - 1);
                            }
                            // An opened MinDistance element that is never closed gets its closing
                            // tag before </RadarSettings>.
                            if ((xml.contains("<MinDistance") & !xml.contains("</MinDistance>"))) {
                                xml = xml.replaceAll("</RadarSettings>", "</MinDistance>" + linebreak + "</RadarSettings>");
                            }
                            // A fragment that starts mid-document, with closing tags whose opening
                            // tags are missing, gets the missing opening tags prepended. A warning
                            // element is added so the XML stays well nested.
                            if (xml.startsWith("<Image_Quality>") && xml.contains("</Combine>")
                                    && !xml.contains("<Combine>") && xml.contains("</Camera>")
                                    && !xml.contains("<Camera>") && xml.contains("</EnforcementConfiguration>")
                                    && !xml.contains("<EnforcementConfiguration>") && xml.contains("</SystemInfo")
                                    && !xml.contains("<SystemInfo>")) {
                                xml = "<SystemInfo>"
                                        + linebreak + "<SystemSummary>" + linebreak + "</SystemSummary>"
                                        + linebreak + "<EnforcementConfiguration>" + linebreak + "<Camera>"
                                        + linebreak + "<Combine>" + linebreak
                                        + "<Warning>Incomplete XML data! Data before this point has been automatically generated by OfflineViewer</Warning>"
                                        + linebreak + xml;
                            }
                            // Separate XML fragments are joined with a line break.
                            if (!gXML.isEmpty()) {
                                gXML = gXML + linebreak;
                            }
                            gXML = gXML + xml;

                            // The native XML is released after copying, and the size is reset
                            // before the next use.
                            gMediaLib.gsmd_dci_xml_close(pXML.getValue(), pXMLSize.getValue());
                            pXMLSize.setValue(0);
                        }
                    }
                } else if (jp2.gIsMJPEG) {
                    // nothing to collect for MJPEG sources
                } else {
                    int imageCount = 0;
                    int frameCount = 0;

                    IntByReference pCount = new IntByReference(0);
                    if (gMediaLib.gsmd_jp2_get_frame_count(jp2.getJP2(), pCount) >= 0) {
                        frameCount = pCount.getValue();
                    }

                    if (gMediaLib.gsmd_jp2_get_page_count(jp2.getJP2(), pPageCount) < 0) {
                        pPageCount.setValue(0);
                    }
                    // Without pages, the image count of page 0 is used. With pages, the counts of
                    // pages 1..N are summed, and a failed count adds 0.
                    if (pPageCount.getValue() <= 0) {
                        if (gMediaLib.gsmd_jp2_get_image_count(jp2.getJP2(), 0, pCount) < 0) {
                            pCount.setValue(0);
                        }
                        imageCount = pCount.getValue();
                    } else {
                        for (int p = 1; p <= pPageCount.getValue(); p++) {
                            if (gMediaLib.gsmd_jp2_get_image_count(jp2.getJP2(), p, pCount) < 0) {
                                pCount.setValue(0);
                            }
                            imageCount = imageCount + pCount.getValue();
                        }
                    }
                    jp2.updateCount(imageCount, frameCount);

                    if (!isError(gJP2Result)) {
                        if (frameCount > 0) {
                            IntByReference pWidth = new IntByReference(0);
                            IntByReference pHeight = new IntByReference(0);
                            IntByReference pPalette = new IntByReference(0);
                            IntByReference pDuration = new IntByReference(0);
                            // Each frame's duration is stored by its index. A frame whose
                            // dimensions cannot be read gets duration 0.
                            for (int i = 0; i < frameCount; i++) {
                                int framePos = i;
                                int result = gMediaLib.gsmd_jp2_get_frame_dimensions(jp2.getJP2(), i, 0, pWidth, pHeight, pPalette, pDuration);
                                if (result >= 0) {
                                    jp2.updateFramePosition(framePos, pDuration.getValue());
                                } else {
                                    jp2.updateFramePosition(framePos, 0);
                                }
                                
                            }
                        }

                        IntByReference pXMLCount = new IntByReference(0);
                        PointerByReference pXML = new PointerByReference();
                        IntByReference pXMLSize = new IntByReference(0);
                        hasXML = true;
                        // The page loop includes both 0 and the page count, so XML at document
                        // level and on every page is collected. With no pages, only page 0 is
                        // read.
                        for (int p = 0; p <= pPageCount.getValue(); p++) {
                            int xmlCount;
                            if (gMediaLib.gsmd_jp2_get_xml_count(jp2.getJP2(), p, pXMLCount) >= 0) {
                                xmlCount = pXMLCount.getValue();
                            } else {
                                xmlCount = 0;
                            }
                            for (int i = 0; i < xmlCount; i++) {
                                if (gMediaLib.gsmd_jp2_xml_open(jp2.getJP2(), p, i, pXML, pXMLSize) >= 0) {
                                    String xml = pXMLSize.getValue() <= 0 ? "" : pXML.getValue().getString(0);
                                    if (xml.length() > pXMLSize.getValue()) {
                                        xml = xml.substring(0, pXMLSize.getValue());
                                    }
                                    int pos;
                                    pos = xml.indexOf("?>");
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

                                    xml = xml.replaceAll("><", ">" + linebreak + "<");
                                    xml = xml.replaceAll("<<", "<");

                                    while (xml.endsWith(ASCII_255) || xml.endsWith(ASCII_218)) {
                                        xml = xml.substring(0, xml.length() - 1);
                                    }
                                    if ((xml.contains("<MinDistance") & !xml.contains("</MinDistance>"))) {
                                        xml = xml.replaceAll("</RadarSettings>", "</MinDistance>" + linebreak + "</RadarSettings>");
                                    }

                                    if (xml.startsWith("<Image_Quality>") && xml.contains("</Combine>")
                                            && !xml.contains("<Combine>") && xml.contains("</Camera>")
                                            && !xml.contains("<Camera>") && xml.contains("</EnforcementConfiguration>")
                                            && !xml.contains("<EnforcementConfiguration>") && xml.contains("</SystemInfo")
                                            && !xml.contains("<SystemInfo>")) {
                                        xml = "<SystemInfo>"
                                                + linebreak + "<SystemSummary>" + linebreak + "</SystemSummary>"
                                                + linebreak + "<EnforcementConfiguration>" + linebreak + "<Camera>"
                                                + linebreak + "<Combine>" + linebreak
                                                + "<Warning>Incomplete XML data! Data before this point has been automatically generated by OfflineViewer</Warning>"
                                                + linebreak + xml;
                                    }
                                    if (!gXML.isEmpty()) {
                                        gXML = gXML + linebreak;
                                    }
                                    gXML = gXML + xml;

                                    gMediaLib.gsmd_jp2_xml_close(pXML.getValue(), pXMLSize.getValue());
                                    pXMLSize.setValue(0);
                                }
                            }
                        }

                    }
                }
            }
        }
        // Wraps all fragments in one declaration and one root element, so the result is a single
        // XML document.
        if (hasXML) {
            gXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + linebreak + "<DALLETIA>" + linebreak + gXML + linebreak + "</DALLETIA>";
        }

        // Non-negative results are reported as opened with code 0. Negative results that are not
        // errors are reported as opened with their code, and errors as failed.
        if (gJP2Result >= 0) {
            notifyOpen(null, 0, gJP2At);
        } else if (!isError(gJP2Result)) {
            notifyOpen(null, gJP2Result, gJP2At);
        } else {
            notifyFailed(null, gJP2Result, gJP2At);
        }

        return gJP2Result;
    }

}
