/*
 * Keeps a persistent history of viewed files and their folders on disk, ranks them for recent,
 * popular and trash lists, and trims the stored data to a size limit. setFile records a visit: it
 * finds or creates the folder and item records, takes them out of every sorted map, adds a
 * timestamp, writes them to disk and puts them back. update then copies the thumbnail viewer's
 * images into the item's folder and clears the pending visit. setHistoryFolder loads a whole
 * history tree on a background thread and merges it into the maps only if the root has not changed
 * meanwhile. The gHistory monitor guards the maps, and gHistorySize keeps a running byte total
 * that purge compares with MAX_HISTORYSIZE.
 */
package nl.dalletia.haarlemtools.offlineviewer.core;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDLongComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.comparators.JGSMDStringComparator;
import nl.dalletia.haarlemtools.jgsmdframework.data.hash.JGSMDMD5Hash;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHArray;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHFile;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHMath;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmedia.viewer.GSMDThumbnails;
import nl.dalletia.haarlemtools.offlineviewer.gui.OVHistoryViewer;

/**
 * On disk the history is a tree: the root holds one directory per visited parent folder, named by
 * the hex MD5 of its full path, and each of these holds one directory per visited file, named by
 * the hex MD5 of the file name. Each level keeps an Index.txt listing its child paths, so
 * reloading reads the index instead of scanning the directory.
 */
public class OVHistory {

    /**
     * One hasher is shared by hashFolder and hashFile, so both produce names in the same hex form.
     */
    private final JGSMDMD5Hash gMD5Hash = new JGSMDMD5Hash();

    /**
     * When this is set, update writes the viewer's current thumbnails into the visited item's
     * folder; when it is null, update only flushes and clears the visit.
     */
    private GSMDThumbnails gThumbnailsViewer = null;
    private OVHistoryViewer gRecentFilesViewer = null;
    private OVHistoryViewer gRecentFoldersViewer = null;
    private OVHistoryViewer gPopularFilesViewer = null;
    private OVHistoryViewer gPopularFoldersViewer = null;
    /**
     * Root of the on-disk history; every item and folder record builds its paths under this
     * directory.
     */
    private File gHistoryFolder = null;
    private File gFile = null;
    /**
     * The item visited last by setFile, kept until update writes its thumbnails and sets it back
     * to null.
     */
    private OVHistoryItemImpl gVisit = null;
    /**
     * Running byte total of record files and thumbnails. Each write subtracts the old size of a
     * record before saving and adds the new size after it, so the total follows the files on disk
     * without rescanning them.
     */
    private long gHistorySize = 0L;

    /**
     * Folder records keyed by folder hash. Its monitor also guards the fourteen sorted maps, which
     * every reader and writer locks on together with it.
     */
    private final TreeMap<String, OVHistoryFolderImpl> gHistory = new TreeMap<>(new JGSMDStringComparator());

    /**
     * One visited file: its display name and path, timestamps of its visits, visibility flags and
     * four kinds of thumbnail files, loaded from and saved to File.txt inside its hash folder.
     */
    class OVHistoryItemImpl
        implements OVHistoryItem {

        private final String gFilename;
        private final String gPath;
        /**
         * The item's own hash directory, nested inside gParentFolder, which is named by the parent
         * hash.
         */
        private final File gFolder;
        private final File gParentFolder;
        private final String gHash;
        private final String gParentHash;
        /**
         * Maps each visit's millisecond time to its position in gVisits, so adding a time that is
         * already present is rejected without scanning the list.
         */
        private final TreeMap<Long, Integer> gVisitIndex = new TreeMap<>(new JGSMDLongComparator());
        private final ArrayList<Long> gVisits = new ArrayList<>();
        /**
         * Thumbnail lists are indexed by the number taken from each file name and may hold null
         * slots where a number was skipped.
         */
        private final ArrayList<File> gImageThumbnails = new ArrayList<>();
        private final ArrayList<File> gVideoThumbnails = new ArrayList<>();
        private final ArrayList<File> gXMLThumbnails = new ArrayList<>();
        private final ArrayList<File> gCustomThumbnails = new ArrayList<>();
        /**
         * Persisted as the third line of File.txt as two characters, one per flag, where "0" means
         * hidden and anything else means shown.
         */
        private boolean gVisibleRecent = true;
        private boolean gVisiblePopular = true;

        /**
         * Cached sum of thumbnail file lengths, while gSize holds the length of File.txt alone;
         * getSize adds the two.
         */
        private long gThumbnailsSize = 0L;
        private long gSize = 0L;

        /**
         * Puts file into list at the position parsed from posStr, growing the list with nulls as
         * needed. Example: with list [a, b] and position 4 the list becomes [a, b, null, null,
         * file]. With position 1, where b already sits, file is inserted and b moves to slot 2.
         */
        private void addThumbnail(ArrayList<File> list, String posStr, File file) {
            int pos = JGSMDHString.toInteger(posStr, Integer.MIN_VALUE);
            // A negative position, including the Integer.MIN_VALUE default passed for the parse,
            // drops the file from the lists entirely.
            if (pos >= 0) {
                // Padding makes pos a valid index, so the get and set that follow cannot go out of
                // range.
                while (pos >= list.size()) {
                    list.add(null);
                }
                // A free padding slot is filled in place, while an occupied one is shifted right
                // so neither file is lost.
                if (list.get(pos) == null) {
                    list.set(pos, file);
                } else {
                    list.add(pos, file);
                }
            }
        }

        /**
         * Builds the record from disk when File.txt exists; otherwise it uses the given filename
         * and path and starts with no visits. Thumbnails are picked up from the item folder in
         * either case.
         */
        public OVHistoryItemImpl(File historyFolder, String parentFileHashStr, String fileHashStr, String filename, String path) {
            // Paths follow the layout historyFolder/parentHash/fileHash, matching what hashFolder
            // and hashFile produce.
            gParentFolder = new File(historyFolder, parentFileHashStr);
            gFolder = new File(gParentFolder, fileHashStr);
            gHash = fileHashStr;
            gParentHash = parentFileHashStr;

            File file = new File(gFolder, OVHistory.FILENAME_FILE);
            if (file.exists()) {
                String[] content = JGSMDHFile.loadStrings(file);
                // The file length is counted even when loading yields no content, so gHistorySize
                // still reflects the bytes on disk.
                gSize = file.length();
                if (null == content) {
                    gFilename = filename;
                    gPath = path;
                } else {
                    // Lines missing from a short file fall back to the constructor arguments. The
                    // folder loader passes empty strings here and relies on File.txt to supply the
                    // real values.
                    gFilename = (content.length > 0) ? content[0] : filename;
                    gPath = (content.length > 1) ? content[1] : path;
                    if (content.length > 2) {
                        // For a flag line of "10" the item stays in recent lists but is hidden
                        // from popular ones; a line of one character leaves the popular flag at
                        // its default of true.
                        gVisibleRecent = !JGSMDHString.left(content[2], 1).equalsIgnoreCase("0");
                        gVisiblePopular = !JGSMDHString.mid(content[2], 1, 1).equalsIgnoreCase("0");
                    }
                    // From the fourth line on, each line is a visit time in milliseconds. Negative
                    // or unparsable values are skipped, and repeated times are kept only once
                    // through gVisitIndex.
                    for (int i = 3; i < content.length; i++) {
                        long mil = JGSMDHString.toLong(content[i], Integer.MIN_VALUE);
                        if (mil >= 0) {
                            if (!gVisitIndex.containsKey(mil)) {
                                boolean result = gVisits.add(mil);
                                if (result) {
                                    gVisitIndex.put(mil, gVisits.size() - 1);
                                }
                            }
                        }
                    }
                }
            } else {
                gFilename = filename;
                gPath = path;
            }

            File indexFile = new File(gFolder, OVHistory.FILENAME_INDEX);
            // listThumbnails reads the folder's Index.txt when present; otherwise it scans for
            // .jpg files and writes that index.
            File[] thumbnailFiles = listThumbnails(gFolder, indexFile);
            if (null != thumbnailFiles) {
                for (File thumbnailFile : thumbnailFiles) {
                    if (JGSMDHString.startsWithIgnoreCase(thumbnailFile.getName(), "I")) {
                        addThumbnail(gImageThumbnails, JGSMDHString.mid(thumbnailFile.getName(), 1, -4), thumbnailFile);
                    } else if (JGSMDHString.startsWithIgnoreCase(thumbnailFile.getName(), "V")) {
                        addThumbnail(gVideoThumbnails, JGSMDHString.mid(thumbnailFile.getName(), 1, -4), thumbnailFile);
                    } else if (JGSMDHString.startsWithIgnoreCase(thumbnailFile.getName(), "X")) {
                        addThumbnail(gXMLThumbnails, JGSMDHString.mid(thumbnailFile.getName(), 1, -4), thumbnailFile);
                    } else if (JGSMDHString.startsWithIgnoreCase(thumbnailFile.getName(), "C")) {
                        addThumbnail(gCustomThumbnails, JGSMDHString.mid(thumbnailFile.getName(), 1, -4), thumbnailFile);
                    } else {
                        addThumbnail(gCustomThumbnails, "", thumbnailFile);
                    }
                }
            }
        }

        @Override
        public String getFilename() {
            return gFilename;
        }

        @Override
        public String getPath() {
            return gPath;
        }

        @Override
        public File getFolder() {
            return gFolder;
        }

        @Override
        public String getHash() {
            return gHash;
        }

        @Override
        public String getParentHash() {
            return gParentHash;
        }

        @Override
        public boolean match(String parentHash, String hash) {
            // Compares both hashes ignoring case; parentHash and hash must not be null.
            return parentHash.equalsIgnoreCase(gParentHash) && hash.equalsIgnoreCase(gHash);
        }

        /**
         * Orders by parent hash, then by file hash, both ignoring case, so items in the same
         * folder are adjacent. A null argument sorts after this item.
         */
        public int compareTo(OVHistoryItemImpl value) {
            if (null == value) {
                return -1;
            }
            int res = gParentHash.compareToIgnoreCase(value.gParentHash);
            if (0 == res) {
                res = gHash.compareToIgnoreCase(value.gHash);
            }
            return res;
        }

        /**
         * Any new visit makes the item shown in both recent and popular lists again, even when the
         * time is rejected as a duplicate. It returns false only for a millisecond already
         * recorded.
         */
        public boolean addVisit(Calendar time) {
            gVisibleRecent = true;
            gVisiblePopular = true;
            Long mil = time.getTimeInMillis();
            if (gVisitIndex.containsKey(mil)) {
                return false;
            }
            boolean result = gVisits.add(mil);
            if (result) {
                gVisitIndex.put(mil, gVisits.size() - 1);
            }
            return result;
        }

        /**
         * Merges another record of the same file: a flag becomes shown if either side is shown,
         * and visit times are added in the other's order, skipping times already present.
         */
        public void addVisits(OVHistoryItemImpl item) {
            gVisibleRecent |= item.gVisibleRecent;
            gVisiblePopular |= item.gVisiblePopular;
            for (Long mil : item.gVisits) {
                if (!gVisitIndex.containsKey(mil)) {
                    boolean result = gVisits.add(mil);
                    if (result) {
                        gVisitIndex.put(mil, gVisits.size() - 1);
                    }
                }
            }
        }

        @Override
        public long[] getVisits() {
            Long[] tmp = new Long[gVisits.size()];
            gVisits.toArray(tmp);
            return JGSMDHArray.longObjectsToLongs(tmp);
        }

        /**
         * An index inside the list replaces that slot and returns the previous file. Any other
         * index, including negative ones, appends at the end and returns null; for example, index
         * 5 on a list of size 2 lands in slot 2.
         */
        public File setImageThumbnail(int index, File value) {
            if (index >= 0 && index < gImageThumbnails.size()) {
                return gImageThumbnails.set(index, value);
            }
            gImageThumbnails.add(value);
            return null;
        }

        @Override
        public File[] getImageThumbnails() {
            File[] result = new File[gImageThumbnails.size()];
            gImageThumbnails.toArray(result);
            return result;
        }

        public File setVideoThumbnail(int index, File value) {
            if (index >= 0 && index < gVideoThumbnails.size()) {
                return gVideoThumbnails.set(index, value);
            }
            gVideoThumbnails.add(value);
            return null;
        }

        @Override
        public File[] getVideoThumbnails() {
            File[] result = new File[gVideoThumbnails.size()];
            gVideoThumbnails.toArray(result);
            return result;
        }

        public File setXMLThumbnail(int index, File value) {
            if (index >= 0 && index < gXMLThumbnails.size()) {
                return gXMLThumbnails.set(index, value);
            }
            gXMLThumbnails.add(value);
            return null;
        }

        @Override
        public File[] getXMLThumbnails() {
            File[] result = new File[gXMLThumbnails.size()];
            gXMLThumbnails.toArray(result);
            return result;
        }

        public File setCustomThumbnail(int index, File value) {
            if (index >= 0 && index < gCustomThumbnails.size()) {
                return gCustomThumbnails.set(index, value);
            }
            gCustomThumbnails.add(value);
            return null;
        }

        @Override
        public File[] getCustomThumbnails() {
            File[] result = new File[gCustomThumbnails.size()];
            gCustomThumbnails.toArray(result);
            return result;
        }

        /**
         * Concatenates the four lists in the order image, video, XML, custom, keeping null padding
         * slots, so the result length is the sum of the four sizes.
         */
        public File[] getThumbnails() {
            File[] result = new File[gImageThumbnails.size() +
                    gVideoThumbnails.size() +
                    gXMLThumbnails.size() +
                    gCustomThumbnails.size()];
            File[] imageThumbs = getImageThumbnails();
            File[] videoThumbs = getVideoThumbnails();
            File[] XMLThumbs = getXMLThumbnails();
            File[] customThumbs = getCustomThumbnails();
            int offset = 0;
            for (File imageThumb : imageThumbs) {
                result[offset] = imageThumb;
                offset++;
            }
            for (File videoThumb : videoThumbs) {
                result[offset] = videoThumb;
                offset++;
            }
            for (File XMLThumb : XMLThumbs) {
                result[offset] = XMLThumb;
                offset++;
            }
            for (File customThumb : customThumbs) {
                result[offset] = customThumb;
                offset++;
            }
            return result;
        }

        /**
         * Deletes the thumbnail files named by the folder's index, or found by a .jpg scan, and
         * returns true only if every deletion succeeded. It does not change the in-memory lists or
         * the cached size.
         */
        public boolean deleteThumbnails() {
            File indexFile = new File(gFolder, OVHistory.FILENAME_INDEX);
            File[] thumbnailFiles = listThumbnails(gFolder, indexFile);
            boolean result = true;
            for (File file : thumbnailFiles) {
                result &= file.delete();
            }
            return result;
        }

        /**
         * Removes the item's hash folder with its contents; the parent hash folder is passed to
         * deleteFolder only after that succeeds.
         */
        public boolean delete() {
            boolean result = JGSMDHFile.deleteFolder(gFolder, true);
            if (result) {
                JGSMDHFile.deleteFolder(gParentFolder, false);
            }
            return result;
        }

        /**
         * Writes File.txt and keeps gHistorySize in step. On first save it creates the item folder
         * and records it in both the parent's and the root's Index.txt, because loading walks
         * those indexes instead of scanning.
         */
        public boolean update() {
            // The old size leaves the total here and the new size is added after the write. If
            // mkdirs fails it returns with the old size already taken out.
            gHistorySize -= getSize();
            if (!getFolder().exists()) {
                if (!getFolder().mkdirs()) {
                    return false;
                }
                File folder = getFolder().getParentFile();
                File indexFile = new File(folder, OVHistory.FILENAME_INDEX);
                // Passing the new folder makes listFolders append it to an existing index; without
                // an index the directory scan finds it, since mkdirs has just created it.
                File[] folders = listFolders(folder, indexFile, getFolder());
                saveFileList(indexFile, folders);
                File historyFolder = folder.getParentFile();
                File historyIndexFile = new File(historyFolder, OVHistory.FILENAME_INDEX);
                File[] historyFolders = listFolders(historyFolder, historyIndexFile, folder);
                saveFileList(historyIndexFile, historyFolders);
            }
            // Three header lines, for name, path and flags, then one line per visit, the same
            // layout the constructor reads back.
            String[] content = new String[gVisits.size() + 3];
            content[0] = gFilename;
            content[1] = gPath;
            content[2] = (gVisibleRecent ? "1" : "0") + (gVisiblePopular ? "1" : "0");
            for (int i = 0; i < gVisits.size(); i++) {
                content[i + 3] = String.valueOf(gVisits.get(i));
            }
            File file = new File(getFolder(), OVHistory.FILENAME_FILE);
            boolean result = JGSMDHFile.saveStrings(file, content);
            // The length is read after the write, so the next subtraction in update removes
            // exactly what was added here.
            gSize = file.length();
            gHistorySize += getSize();
            return result;
        }

        /**
         * Checks the original file at gPath/gFilename, not the history folder; loaders use it to
         * drop records of deleted files.
         */
        public boolean fileExists() {
            File folder = new File(gPath);
            File file = new File(folder, gFilename);
            return file.exists();
        }

        /**
         * Hiding is persisted at once by update, so it survives a reload even if the caller never
         * saves again.
         */
        public void hideFromRecent() {
            gVisibleRecent = false;
            update();
        }

        public boolean isVisibleRecent() {
            return gVisibleRecent;
        }

        public void hideFromPopular() {
            gVisiblePopular = false;
            update();
        }

        public boolean isVisiblePopular() {
            return gVisiblePopular;
        }

        /**
         * Uses the cached thumbnail size, which is recomputed only when it is zero, plus the
         * length of File.txt as last read or written.
         */
        public long getSize() {
            return getThumbnailsSize(false) + gSize;
        }

        /**
         * The cached total is trusted only while it is positive, so an item without thumbnails is
         * recounted on every call. Null padding slots count as zero.
         */
        public long getThumbnailsSize(boolean recalc) {
            if (recalc || !(gThumbnailsSize > 0)) {
                gThumbnailsSize = 0L;
                for (File file : getImageThumbnails()) {
                    gThumbnailsSize += (null == file) ? 0L : file.length();
                }
                for (File file : getVideoThumbnails()) {
                    gThumbnailsSize += (null == file) ? 0L : file.length();
                }
                for (File file : getXMLThumbnails()) {
                    gThumbnailsSize += (null == file) ? 0L : file.length();
                }
                for (File file : getCustomThumbnails()) {
                    gThumbnailsSize += (null == file) ? 0L : file.length();
                }
            }
            return gThumbnailsSize;
        }
    }

    /**
     * One visited parent folder: its path, visit times, flags and the items visited inside it,
     * persisted as Folder.txt in the folder's hash directory.
     */
    class OVHistoryFolderImpl
        implements OVHistoryFolder {

        private final String gPath;
        private final File gFolder;
        private final String gHash;
        private final TreeMap<Long, Integer> gVisitIndex = new TreeMap<>(new JGSMDLongComparator());
        private final ArrayList<Long> gVisits = new ArrayList<>();
        /**
         * Items keyed by their file hash, which is also the name of each item's subdirectory.
         */
        private final TreeMap<String, OVHistoryItemImpl> gItems = new TreeMap<>(new JGSMDStringComparator());
        private boolean gVisibleRecent = true;
        private boolean gVisiblePopular = true;
        /**
         * Length of Folder.txt only; the items' sizes are counted separately in gHistorySize.
         */
        private long gSize = 0L;

        /**
         * Loads the path, flags and visits from Folder.txt, then builds an item for each
         * subdirectory listed in the folder's index. Without Folder.txt it starts empty, with no
         * items.
         */
        public OVHistoryFolderImpl(File historyFolder, String fileHashStr, String path) {
            gFolder = new File(historyFolder, fileHashStr);
            gHash = fileHashStr;

            File file = new File(gFolder, OVHistory.FILENAME_FOLDER);
            if (file.exists()) {
                String[] content = JGSMDHFile.loadStrings(file);
                // File lines are path, two-character flags, then visit times from the third line,
                // one fewer header line than File.txt.
                gSize = file.length();
                if (null == content) {
                    gPath = path;
                } else {
                    gPath = (content.length > 0) ? content[0] : path;
                    if (content.length > 1) {
                        gVisibleRecent = !JGSMDHString.left(content[1], 1).equalsIgnoreCase("0");
                        gVisiblePopular = !JGSMDHString.mid(content[1], 1, 1).equalsIgnoreCase("0");
                    }
                    for (int i = 2; i < content.length; i++) {
                        long mil = JGSMDHString.toLong(content[i], Integer.MIN_VALUE);
                        if (mil >= 0) {
                            if (!gVisitIndex.containsKey(mil)) {
                                boolean result = gVisits.add(mil);
                                if (result) {
                                    gVisitIndex.put(mil, gVisits.size() - 1);
                                }
                            }
                        }
                    }
                }
                File indexFile = new File(gFolder, OVHistory.FILENAME_INDEX);
                // A null newFolder lists existing entries only, and on the first load writes an
                // index of the subdirectories found.
                File[] fileFolders = listFolders(gFolder, indexFile, null);
                for (File fileFolder : fileFolders) {
                    // Items start with empty name and path and take their real values from their
                    // own File.txt; those whose original file no longer exists are left out.
                    OVHistoryItemImpl item = new OVHistoryItemImpl(historyFolder, fileHashStr, fileFolder.getName(), "", "");
                    if (item.fileExists()) {
                        gItems.put(fileFolder.getName(), item);
                    }
                }
            } else {
                gPath = path;
            }
        }

        @Override
        public String getPath() {
            return gPath;
        }

        @Override
        public File getFolder() {
            return gFolder;
        }

        @Override
        public String getHash() {
            return gHash;
        }

        @Override
        public boolean match(String hash) {
            // Case-insensitive, so upper- and lower-case hex of the same hash match.
            return hash.equalsIgnoreCase(gHash);
        }

        /**
         * Orders by hash alone, ignoring case; a null argument sorts after this folder.
         */
        public int compareTo(OVHistoryFolderImpl value) {
            if (null == value) {
                return -1;
            }
            int res = gHash.compareToIgnoreCase(value.gHash);
            return res;
        }

        /**
         * Makes the folder shown again and records the visit. A duplicate millisecond returns
         * false before item is registered, so only new times add the item to gItems.
         */
        public boolean addVisit(Calendar time, OVHistoryItemImpl item) {
            gVisibleRecent = true;
            gVisiblePopular = true;
            Long mil = time.getTimeInMillis();
            if (gVisitIndex.containsKey(mil)) {
                return false;
            }
            boolean result = gVisits.add(mil);
            if (result) {
                gVisitIndex.put(mil, gVisits.size() - 1);
            }
            gItems.put(item.getHash(), item);
            return result;
        }

        /**
         * Merges another record of the same folder. Flags are ORed, new times are appended, and
         * items the other holds are either adopted or have their visits merged into the matching
         * item here.
         */
        public void addVisits(OVHistoryFolderImpl folder) {
            gVisibleRecent |= folder.gVisibleRecent;
            gVisiblePopular |= folder.gVisiblePopular;
            for (Long mil : folder.gVisits) {
                if (!gVisitIndex.containsKey(mil)) {
                    boolean result = gVisits.add(mil);
                    if (result) {
                        gVisitIndex.put(mil, gVisits.size() - 1);
                    }
                }
            }
            for (OVHistoryItemImpl item : folder.getItems()) {
                OVHistoryItemImpl currentItem = gItems.get(item.getHash());
                if (null == currentItem) {
                    gItems.put(item.getHash(), item);
                } else {
                    currentItem.addVisits(item);
                    // Putting the same object back under the same key leaves gItems as it was.
                    gItems.put(currentItem.getHash(), currentItem);
                }
            }
        }

        @Override
        public long[] getVisits() {
            Long[] tmp = new Long[gVisits.size()];
            gVisits.toArray(tmp);
            return JGSMDHArray.longObjectsToLongs(tmp);
        }

        public boolean delete() {
            // Deletes the folder's hash directory with everything in it, items included.
            return JGSMDHFile.deleteFolder(gFolder, true);
        }

        /**
         * Same pattern as the item update: take the old size out of the total, create the
         * directory and list it in the root index on first save, write Folder.txt, then add the
         * new size.
         */
        public boolean update() {
            gHistorySize -= getSize();
            if (!getFolder().exists()) {
                if (!getFolder().mkdirs()) {
                    return false;
                }
                File historyFolder = getFolder().getParentFile();
                File historyIndexFile = new File(historyFolder, OVHistory.FILENAME_INDEX);
                File[] historyFolders = listFolders(historyFolder, historyIndexFile, getFolder());
                saveFileList(historyIndexFile, historyFolders);
            }
            // Two header lines, path and flags, followed by visit times, matching what the
            // constructor reads.
            String[] content = new String[gVisits.size() + 2];
            content[0] = gPath;
            content[1] = (gVisibleRecent ? "1" : "0") + (gVisiblePopular ? "1" : "0");
            for (int i = 0; i < gVisits.size(); i++) {
                content[i + 2] = String.valueOf(gVisits.get(i));
            }
            File file = new File(getFolder(), OVHistory.FILENAME_FOLDER);
            boolean result = JGSMDHFile.saveStrings(file, content);
            gSize = file.length();
            gHistorySize += getSize();
            return result;
        }

        public OVHistoryItemImpl get(String hash) {
            return gItems.get(hash);
        }

        public OVHistoryItemImpl[] getItems() {
            OVHistoryItemImpl[] result = new OVHistoryItemImpl[gItems.size()];
            gItems.values().toArray(result);
            return result;
        }

        /**
         * Checks that the original folder still exists; setHistoryFolder skips records whose
         * folder is gone.
         */
        public boolean folderExists() {
            File folder = new File(gPath);
            return folder.exists();
        }

        /**
         * Picks an item's preview in the order image, video, XML, custom, taking slot 0 of the
         * first non-empty list. That slot may hold a padding null.
         */
        private File getThumbnail(OVHistoryItemImpl item) {
            if (null == item) {
                return null;
            }
            File[] imageThumbnails = item.getImageThumbnails();
            if (imageThumbnails.length > 0) {
                return imageThumbnails[0];
            }
            File[] videoThumbnails = item.getVideoThumbnails();
            if (videoThumbnails.length > 0) {
                return videoThumbnails[0];
            }
            File[] xmlThumbnails = item.getXMLThumbnails();
            if (xmlThumbnails.length > 0) {
                return xmlThumbnails[0];
            }
            File[] customThumbnails = item.getCustomThumbnails();
            if (customThumbnails.length > 0) {
                return customThumbnails[0];
            }
            return null;
        }

        @Override
        public File[] getThumbnails() {
            // Up to ten thumbnails, the first available one of each item in turn.
            File[] result = new File[10];
            OVHistoryItemImpl[] items = getItems();
            File thumbnail;
            int index = 0;
            for (int i = 0; i < 10; i++) {
                if (index >= items.length) {
                    result[i] = null;
                } else {
                    // Skips items that yield no preview. Example: for items [A without thumbnails,
                    // B with one], slot 0 gets B's file and slots 1 to 9 stay null because index
                    // has reached the end. If the last item tried has none, its slot is null too.
                    do {
                        thumbnail = getThumbnail(items[index++]);
                    } while (null == thumbnail && index < items.length);
                    result[i] = thumbnail;
                }
            }
            return result;
        }

        public void hideFromRecent() {
            gVisibleRecent = false;
            update();
        }

        public boolean isVisibleRecent() {
            return gVisibleRecent;
        }

        public void hideFromPopular() {
            gVisiblePopular = false;
            update();
        }

        public boolean isVisiblePopular() {
            return gVisiblePopular;
        }

        /**
         * Deletes thumbnail files of items hidden from both recent and popular; the records and
         * visit data stay.
         */
        public void purge() {
            OVHistoryItemImpl[] items = new OVHistoryItemImpl[gItems.size()];
            gItems.values().toArray(items);
            for (OVHistoryItemImpl item : items) {
                if (!item.isVisiblePopular() && !item.isVisibleRecent()) {
                    item.deleteThumbnails();
                }
            }
        }

        public long getSize() {
            return gSize;
        }
    }

    /**
     * Ranks two visit sets by how many fall within timeLimit of now, then by latest visit. A
     * negative timeLimit, such as TIMESPAN_FOREVER, counts every visit. The arguments go to
     * compare in reverse order, so higher counts and later visits come first under the usual
     * compare sign.
     */
    private int compareVisits(long[] visits, long[] visits1, long timeLimit) {
        long now = Calendar.getInstance().getTimeInMillis();
        // Starting at zero means an empty set has a latest visit of 0 and ranks below any set with
        // a positive timestamp.
        long max = 0L;
        long max1 = 0L;
        int cnt;
        int cnt1;
        if (timeLimit < 0) {
            cnt = visits.length;
            cnt1 = visits1.length;
            for (long visit : visits) {
                if (visit > max) {
                    max = visit;
                }
            }
            for (long visit1 : visits1) {
                if (visit1 > max1) {
                    max1 = visit1;
                }
            }
        } else {
            cnt = cnt1 = 0;
            for (long visit : visits) {
                // Example with TIMESPAN_DAY of 86,400,000 ms: a visit two hours old counts, one
                // three days old does not, but the old one can still be the latest time used to
                // break a tie.
                if ((now - visit) <= timeLimit) {
                    cnt++;
                }
                if (visit > max) {
                    max = visit;
                }
            }
            for (long visit1 : visits1) {
                if ((now - visit1) <= timeLimit) {
                    cnt1++;
                }
                if (visit1 > max1) {
                    max1 = visit1;
                }
            }
        }
        // Because the count depends on the current clock, the same two items can compare
        // differently later, which is why the windowed maps are cleaned through removeKey.
        int res = JGSMDHMath.compare(cnt1, cnt);
        if (0 == res) {
            res = JGSMDHMath.compare(max1, max);
        }
        return res;
    }
    /**
     * Compares only the latest timestamp of each set, with arguments reversed as in compareVisits,
     * so the most recently visited side comes first. Two empty sets, or equal latest times,
     * compare as 0.
     */
    private int compareMostRecentVisits(long[] visits, long[] visits1) {
        long max = 0L;
        long max1 = 0L;
        for (long visit : visits) {
            if (visit > max) {
                max = visit;
            }
        }
        for (long visit1 : visits1) {
            if (visit1 > max1) {
                max1 = visit1;
            }
        }
        return JGSMDHMath.compare(max1, max);
    }
    private int compareLeastRecentVisits(long[] visits, long[] visits1) {
        // Negating gives the reverse of the recent order, so the least recently visited comes
        // first; the trash maps rely on this to offer the oldest entries to purge first.
        return -compareMostRecentVisits(visits, visits1);
    }

    /**
     * Null-safe identity comparison: nulls sort last, and non-null items go to compareTo on parent
     * and file hash.
     */
    private int compareItem(OVHistoryItemImpl t, OVHistoryItemImpl t1) {
        if (null == t) {
            if (null == t1) {
                return 0;
            }
            return 1;
        }
        if (null == t1) {
            return -1;
        }
        return t.compareTo(t1);
    }

    /**
     * Null-safe identity comparison for folders: nulls sort last, and non-null folders compare by
     * hash.
     */
    private int compareFolder(OVHistoryFolderImpl t, OVHistoryFolderImpl t1) {
        if (null == t) {
            if (null == t1) {
                return 0;
            }
            return 1;
        }
        if (null == t1) {
            return -1;
        }
        return t.compareTo(t1);
    }

    /**
     * Removes key by identity, walking the entries, so it is found even when the clock has moved
     * its place in a windowed order.
     */
    private <K> void removeKey(TreeMap<K, String> map, K key) {
        map.entrySet().removeIf(entry -> entry.getKey() == key);
    }

    /**
     * True if any item is shown in recent or popular; purge keeps a trash folder that still has
     * such items.
     */
    private boolean hasVisibleItems(OVHistoryFolderImpl folder) {
        for (OVHistoryItemImpl item : folder.getItems()) {
            if (item.isVisibleRecent() || item.isVisiblePopular()) {
                return true;
            }
        }
        return false;
    }

    /**
     * All fourteen ranking maps share one shape: identical records compare equal, any others are
     * ordered by their visits, and the String value is only the hash. Because the order depends on
     * visit data, an entry must be removed before its visits change and put back after, as setFile
     * does.
     */
    private final TreeMap<OVHistoryItemImpl, String> gRecentFiles = new TreeMap<>(new Comparator<OVHistoryItemImpl>() {
        @Override
        public int compare(OVHistoryItemImpl t, OVHistoryItemImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int itemRes = compareItem(t, t1);
            // Only when the two records are the same item does the result stay 0; otherwise the
            // latest visit decides.
            return (0 == itemRes) ? itemRes : compareMostRecentVisits(visits, visits1);
        }

    });

    /**
     * Popular for the last day: visits within TIMESPAN_DAY of now are counted first, and the
     * latest visit breaks ties.
     */
    private final TreeMap<OVHistoryItemImpl, String> gPopularFilesDay = new TreeMap<>(new Comparator<OVHistoryItemImpl>() {
        @Override
        public int compare(OVHistoryItemImpl t, OVHistoryItemImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int itemRes = compareItem(t, t1);
            return (0 == itemRes) ? itemRes : compareVisits(visits, visits1, TIMESPAN_DAY);
        }

    });

    private final TreeMap<OVHistoryItemImpl, String> gPopularFilesWeek = new TreeMap<>(new Comparator<OVHistoryItemImpl>() {
        @Override
        public int compare(OVHistoryItemImpl t, OVHistoryItemImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int itemRes = compareItem(t, t1);
            return (0 == itemRes) ? itemRes : compareVisits(visits, visits1, TIMESPAN_WEEK);
        }

    });

    private final TreeMap<OVHistoryItemImpl, String> gPopularFilesMonth = new TreeMap<>(new Comparator<OVHistoryItemImpl>() {
        @Override
        public int compare(OVHistoryItemImpl t, OVHistoryItemImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int itemRes = compareItem(t, t1);
            return (0 == itemRes) ? itemRes : compareVisits(visits, visits1, TIMESPAN_MONTH);
        }

    });

    private final TreeMap<OVHistoryItemImpl, String> gPopularFilesYear = new TreeMap<>(new Comparator<OVHistoryItemImpl>() {
        @Override
        public int compare(OVHistoryItemImpl t, OVHistoryItemImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int itemRes = compareItem(t, t1);
            return (0 == itemRes) ? itemRes : compareVisits(visits, visits1, TIMESPAN_YEAR);
        }

    });

    /**
     * TIMESPAN_FOREVER is negative, so this map counts all visits regardless of age.
     */
    private final TreeMap<OVHistoryItemImpl, String> gPopularFiles = new TreeMap<>(new Comparator<OVHistoryItemImpl>() {
        @Override
        public int compare(OVHistoryItemImpl t, OVHistoryItemImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int itemRes = compareItem(t, t1);
            return (0 == itemRes) ? itemRes : compareVisits(visits, visits1, TIMESPAN_FOREVER);
        }

    });

    /**
     * Trash lists hidden items with the oldest last visit first, the order purge walks when
     * freeing space.
     */
    private final TreeMap<OVHistoryItemImpl, String> gTrashFiles = new TreeMap<>(new Comparator<OVHistoryItemImpl>() {
        @Override
        public int compare(OVHistoryItemImpl t, OVHistoryItemImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int itemRes = compareItem(t, t1);
            return (0 == itemRes) ? itemRes : compareLeastRecentVisits(visits, visits1);
        }

    });

    /**
     * The folder maps mirror the item maps, using compareFolder for identity and the folder's own
     * visit times for order.
     */
    private final TreeMap<OVHistoryFolderImpl, String> gRecentFolders = new TreeMap<>(new Comparator<OVHistoryFolderImpl>() {
        @Override
        public int compare(OVHistoryFolderImpl t, OVHistoryFolderImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int folderRes = compareFolder(t, t1);
            return (0 == folderRes) ? folderRes : compareMostRecentVisits(visits, visits1);
        }

    });

    private final TreeMap<OVHistoryFolderImpl, String> gPopularFoldersDay = new TreeMap<>(new Comparator<OVHistoryFolderImpl>() {
        @Override
        public int compare(OVHistoryFolderImpl t, OVHistoryFolderImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int folderRes = compareFolder(t, t1);
            return (0 == folderRes) ? folderRes : compareVisits(visits, visits1, TIMESPAN_DAY);
        }

    });

    private final TreeMap<OVHistoryFolderImpl, String> gPopularFoldersWeek = new TreeMap<>(new Comparator<OVHistoryFolderImpl>() {
        @Override
        public int compare(OVHistoryFolderImpl t, OVHistoryFolderImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int folderRes = compareFolder(t, t1);
            return (0 == folderRes) ? folderRes : compareVisits(visits, visits1, TIMESPAN_WEEK);
        }

    });

    private final TreeMap<OVHistoryFolderImpl, String> gPopularFoldersMonth = new TreeMap<>(new Comparator<OVHistoryFolderImpl>() {
        @Override
        public int compare(OVHistoryFolderImpl t, OVHistoryFolderImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int folderRes = compareFolder(t, t1);
            return (0 == folderRes) ? folderRes : compareVisits(visits, visits1, TIMESPAN_MONTH);
        }

    });

    private final TreeMap<OVHistoryFolderImpl, String> gPopularFoldersYear = new TreeMap<>(new Comparator<OVHistoryFolderImpl>() {
        @Override
        public int compare(OVHistoryFolderImpl t, OVHistoryFolderImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int folderRes = compareFolder(t, t1);
            return (0 == folderRes) ? folderRes : compareVisits(visits, visits1, TIMESPAN_YEAR);
        }

    });

    private final TreeMap<OVHistoryFolderImpl, String> gPopularFolders = new TreeMap<>(new Comparator<OVHistoryFolderImpl>() {
        @Override
        public int compare(OVHistoryFolderImpl t, OVHistoryFolderImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int folderRes = compareFolder(t, t1);
            return (0 == folderRes) ? folderRes : compareVisits(visits, visits1, TIMESPAN_FOREVER);
        }

    });

    /**
     * Trash folders, oldest last visit first, walked by purge when item deletion alone is not
     * enough.
     */
    private final TreeMap<OVHistoryFolderImpl, String> gTrashFolders = new TreeMap<>(new Comparator<OVHistoryFolderImpl>() {
        @Override
        public int compare(OVHistoryFolderImpl t, OVHistoryFolderImpl t1) {
            long[] visits = (null == t) ? new long[0] : t.getVisits();
            long[] visits1 = (null == t1) ? new long[0] : t1.getVisits();
            int folderRes = compareFolder(t, t1);
            return (0 == folderRes) ? folderRes : compareLeastRecentVisits(visits, visits1);
        }

    });

    /**
     * Names of the per-item record, per-folder record and per-directory child index stored inside
     * the history tree.
     */
    public static final String FILENAME_FILE = "File.txt";
    public static final String FILENAME_FOLDER = "Folder.txt";
    public static final String FILENAME_INDEX = "Index.txt";

    /**
     * 60 × 60 × 24 × 1000 = 86,400,000 ms; a month is taken as 30 days and a year as 365.
     */
    public static final long TIMESPAN_DAY = 60L * 60L * 24L * 1000L;
    public static final long TIMESPAN_WEEK = 7L * TIMESPAN_DAY;
    public static final long TIMESPAN_MONTH = 30L * TIMESPAN_DAY;
    public static final long TIMESPAN_YEAR = 365L * TIMESPAN_DAY;
    /**
     * Any negative value makes compareVisits count every visit, so only its sign matters here.
     */
    public static final long TIMESPAN_FOREVER = Integer.MIN_VALUE;

    /**
     * 1024³ = 1,073,741,824 bytes; purge starts removing data only once gHistorySize exceeds this.
     */
    public static final long MAX_HISTORYSIZE = 1024L * 1024L * 1024L;

    /**
     * Detaches the previous viewer by giving it a null history, then attaches and paints the new
     * one. Setting the same viewer again does nothing.
     */
    public void setRecentFilesViewer(OVHistoryViewer value) {
        if (gRecentFilesViewer != value) {
            if (null != gRecentFilesViewer) {
                gRecentFilesViewer.setHistory(null);
            }
            gRecentFilesViewer = value;
            if (null != gRecentFilesViewer) {
                gRecentFilesViewer.setHistory(this);
                gRecentFilesViewer.prepaint();
                gRecentFilesViewer.repaint();
            }
        }
    }

    public OVHistoryViewer getRecentFilesViewer() {
        return gRecentFilesViewer;
    }

    public void setPopularFilesViewer(OVHistoryViewer value) {
        if (gPopularFilesViewer != value) {
            if (null != gPopularFilesViewer) {
                gPopularFilesViewer.setHistory(null);
            }
            gPopularFilesViewer = value;
            if (null != gPopularFilesViewer) {
                gPopularFilesViewer.setHistory(this);
                gPopularFilesViewer.prepaint();
                gPopularFilesViewer.repaint();
            }
        }
    }

    public OVHistoryViewer getPopularFilesViewer() {
        return gPopularFilesViewer;
    }

    public void setRecentFoldersViewer(OVHistoryViewer value) {
        if (gRecentFoldersViewer != value) {
            if (null != gRecentFoldersViewer) {
                gRecentFoldersViewer.setHistory(null);
            }
            gRecentFoldersViewer = value;
            if (null != gRecentFoldersViewer) {
                gRecentFoldersViewer.setHistory(this);
                gRecentFoldersViewer.prepaint();
                gRecentFoldersViewer.repaint();
            }
        }
    }

    public OVHistoryViewer getRecentFoldersViewer() {
        return gRecentFoldersViewer;
    }

    public void setPopularFoldersViewer(OVHistoryViewer value) {
        if (gPopularFoldersViewer != value) {
            if (null != gPopularFoldersViewer) {
                gPopularFoldersViewer.setHistory(null);
            }
            gPopularFoldersViewer = value;
            if (null != gPopularFoldersViewer) {
                gPopularFoldersViewer.setHistory(this);
                gPopularFoldersViewer.prepaint();
                gPopularFoldersViewer.repaint();
            }
        }
    }

    public OVHistoryViewer getPopularFoldersViewer() {
        return gPopularFoldersViewer;
    }

    public boolean isEmpty() {
        return gHistory.isEmpty();
    }

    /**
     * Only a reference is kept; update reads the thumbnail counts and saves files from it when a
     * visit is flushed.
     */
    public void setThumbnailsViewer(GSMDThumbnails viewer) {
        if (gThumbnailsViewer != viewer) {
            gThumbnailsViewer = viewer;
        }
    }

    public GSMDThumbnails getThumbnailsViewer() {
        return gThumbnailsViewer;
    }

    /**
     * Returns the child directories recorded in indexFile that still exist, appending newFolder
     * when it is not already listed. Without an index it scans folder for subdirectories and
     * writes them as the new index. It returns an empty array when neither exists.
     */
    private File[] listFolders(File folder, File indexFile, File newFolder) {
        File[] result;
        if (indexFile.exists()) {
            // A null newFolder counts as already found, so nothing is appended.
            boolean found = null == newFolder;
            String[] folderPaths = JGSMDHFile.loadStrings(indexFile);
            ArrayList<File> folders = new ArrayList<>();
            File ffolder;
            for (String folderPath : folderPaths) {
                ffolder = new File(folderPath);
                // The match test uses fileCompare, so a listed path that no longer exists still
                // counts as found; it is then filtered out below, and newFolder is not added back.
                if (!(found) && 0 == JGSMDHFile.fileCompare(newFolder, ffolder)) {
                    found = true;
                }
                if (ffolder.exists()) {
                    folders.add(ffolder);
                }
            }
            if (!(found)) {
                folders.add(newFolder);
            }
            result = new File[folders.size()];
            folders.toArray(result);
        } else if (null != folder && folder.exists()) {
            result = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.isDirectory();
                }
            });
            saveFileList(indexFile, result);
        } else {
            result = new File[0];
        }
        return result;
    }

    /**
     * Returns the thumbnail files listed in the folder's Index.txt that still exist, or, without
     * an index, the .jpg files found in folder, which are then saved as the index.
     */
    private File[] listThumbnails(File folder, File indexFile) {
        File[] result;
        if (indexFile.exists()) {
            String[] filePaths = JGSMDHFile.loadStrings(indexFile);
            ArrayList<File> files = new ArrayList<>();
            File ffile;
            for (String filePath : filePaths) {
                ffile = new File(filePath);
                if (ffile.exists()) {
                    files.add(ffile);
                }
            }
            result = new File[files.size()];
            files.toArray(result);
        } else if (null != folder && folder.exists()) {
            result = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // The extension check ignores case, so ".JPG" files are picked up too.
                    return file.isFile() && JGSMDHString.endsWithIgnoreCase(file.getName(), ".jpg");
                }
            });
            saveFileList(indexFile, result);
        } else {
            result = new File[0];
        }
        return result;
    }

    /**
     * Writes one full path per line and skips nulls, such as padding slots. A null or empty list
     * writes nothing, so an existing index file is left unchanged.
     */
    private void saveFileList(File indexFile, File[] list) {
        if (null == list || list.length <= 0) {
            return;
        }
        ArrayList<String> result = new ArrayList<>();
        for (File file : list) {
            if (null != file) {
                result.add(JGSMDHFile.getFullPath(file));
            }
        }
        JGSMDHFile.saveStrings(indexFile, result.toArray(new String[result.size()]));
    }

    /**
     * Switching roots flushes the pending visit into the old history, clears all in-memory state
     * under the lock, then loads the new root on a separate thread.
     */
    public void setHistoryFolder(File value) {
        if (gHistoryFolder != value) {
            // This runs before gHistoryFolder changes, so the pending visit's thumbnails go to the
            // previous root.
            update();
            synchronized (gHistory) {
                gHistoryFolder = value;
                gHistory.clear();
                gRecentFiles.clear();
                gPopularFiles.clear();
                gPopularFilesDay.clear();
                gPopularFilesWeek.clear();
                gPopularFilesMonth.clear();
                gPopularFilesYear.clear();
                gTrashFiles.clear();
                gRecentFolders.clear();
                gPopularFolders.clear();
                gPopularFoldersDay.clear();
                gPopularFoldersWeek.clear();
                gPopularFoldersMonth.clear();
                gPopularFoldersYear.clear();
                gTrashFolders.clear();
                gHistorySize = 0L;
            }
            if (null != gHistoryFolder && gHistoryFolder.exists()) {
                Runnable load = new Runnable() {

                    // Captures the root at creation time, so the loader keeps working on it even
                    // if gHistoryFolder changes while it runs.
                    private final File historyFolder = gHistoryFolder;

                    @Override
                    public void run() {
                        // Disk reading and record building happen outside the lock; the results
                        // are gathered in local lists and merged in one locked block afterwards.
                        int historySize = 0;
                        ArrayList<OVHistoryFolderImpl> history = new ArrayList<>();
                        ArrayList<OVHistoryFolderImpl> recentFolders = new ArrayList<>();
                        ArrayList<OVHistoryFolderImpl> popularFoldersDay = new ArrayList<>();
                        ArrayList<OVHistoryFolderImpl> popularFoldersWeek = new ArrayList<>();
                        ArrayList<OVHistoryFolderImpl> popularFoldersMonth = new ArrayList<>();
                        ArrayList<OVHistoryFolderImpl> popularFoldersYear = new ArrayList<>();
                        ArrayList<OVHistoryFolderImpl> popularFolders = new ArrayList<>();
                        ArrayList<OVHistoryFolderImpl> trashFolders = new ArrayList<>();
                        ArrayList<OVHistoryItemImpl> recentFiles = new ArrayList<>();
                        ArrayList<OVHistoryItemImpl> popularFilesDay = new ArrayList<>();
                        ArrayList<OVHistoryItemImpl> popularFilesWeek = new ArrayList<>();
                        ArrayList<OVHistoryItemImpl> popularFilesMonth = new ArrayList<>();
                        ArrayList<OVHistoryItemImpl> popularFilesYear = new ArrayList<>();
                        ArrayList<OVHistoryItemImpl> popularFiles = new ArrayList<>();
                        ArrayList<OVHistoryItemImpl> trashFiles = new ArrayList<>();
                        File indexFile = new File(historyFolder, OVHistory.FILENAME_INDEX);
                        OVHistoryFolderImpl hFolder;
                        File[] folders = listFolders(historyFolder, indexFile, null);
                        for (File folder : folders) {
                            // Each record starts with an empty path and takes it from Folder.txt;
                            // if the original folder no longer exists, the record and its items
                            // are skipped.
                            hFolder = new OVHistoryFolderImpl(historyFolder, folder.getName(), "");
                            if (hFolder.folderExists()) {
                                historySize += hFolder.getSize();
                                history.add(hFolder);
                                if (hFolder.isVisibleRecent()) {
                                    recentFolders.add(hFolder);
                                }
                                if (hFolder.isVisiblePopular()) {
                                    popularFoldersDay.add(hFolder);
                                    popularFoldersWeek.add(hFolder);
                                    popularFoldersMonth.add(hFolder);
                                    popularFoldersYear.add(hFolder);
                                    popularFolders.add(hFolder);
                                }
                                // Trash holds records hidden from both recent and popular, the
                                // ones purge may remove.
                                if (!hFolder.isVisiblePopular() && !hFolder.isVisibleRecent()) {
                                    trashFolders.add(hFolder);
                                }
                                // Items are counted and ranked only if their original file still
                                // exists; the folder constructor has already dropped the others.
                                for (OVHistoryItemImpl item : hFolder.getItems()) {
                                    if (item.fileExists()) {
                                        historySize += item.getSize();
                                        if (item.isVisibleRecent()) {
                                            recentFiles.add(item);
                                        }
                                        if (item.isVisiblePopular()) {
                                            popularFilesDay.add(item);
                                            popularFilesWeek.add(item);
                                            popularFilesMonth.add(item);
                                            popularFilesYear.add(item);
                                            popularFiles.add(item);
                                        }
                                        if (!item.isVisiblePopular() && !item.isVisibleRecent()) {
                                            trashFiles.add(item);
                                        }
                                    }
                                }
                            }
                        }
                        synchronized (gHistory) {
                            // If the root was switched while this thread ran, the loaded data
                            // belongs to the old root and is discarded without repainting.
                            if (historyFolder != gHistoryFolder) {
                                return;
                            }
                            gHistorySize += historySize;
                            for (OVHistoryFolderImpl folder : history) {
                                // A visit recorded by setFile during loading may already sit under
                                // this hash. Its visits are merged into the loaded record, which
                                // then replaces it.
                                OVHistoryFolderImpl removed = gHistory.put(folder.getHash(), folder);
                                if (null != removed) {
                                    folder.addVisits(removed);
                                    gHistory.put(folder.getHash(), folder);
                                }
                            }
                            for (OVHistoryFolderImpl folder : recentFolders) {
                                gRecentFolders.put(folder, folder.getHash());
                            }
                            for (OVHistoryFolderImpl folder : popularFolders) {
                                gPopularFolders.put(folder, folder.getHash());
                            }
                            for (OVHistoryFolderImpl folder : popularFoldersDay) {
                                gPopularFoldersDay.put(folder, folder.getHash());
                            }
                            for (OVHistoryFolderImpl folder : popularFoldersWeek) {
                                gPopularFoldersMonth.put(folder, folder.getHash());
                            }
                            for (OVHistoryFolderImpl folder : popularFoldersMonth) {
                                gPopularFoldersWeek.put(folder, folder.getHash());
                            }
                            for (OVHistoryFolderImpl folder : popularFoldersYear) {
                                gPopularFoldersYear.put(folder, folder.getHash());
                            }
                            for (OVHistoryFolderImpl folder : trashFolders) {
                                gTrashFolders.put(folder, folder.getHash());
                            }
                            for (OVHistoryItemImpl item : recentFiles) {
                                gRecentFiles.put(item, item.getHash());
                            }
                            for (OVHistoryItemImpl item : popularFiles) {
                                gPopularFiles.put(item, item.getHash());
                            }
                            for (OVHistoryItemImpl item : popularFilesDay) {
                                gPopularFilesDay.put(item, item.getHash());
                            }
                            for (OVHistoryItemImpl item : popularFilesWeek) {
                                gPopularFilesMonth.put(item, item.getHash());
                            }
                            for (OVHistoryItemImpl item : popularFilesMonth) {
                                gPopularFilesWeek.put(item, item.getHash());
                            }
                            for (OVHistoryItemImpl item : popularFilesYear) {
                                gPopularFilesYear.put(item, item.getHash());
                            }
                            for (OVHistoryItemImpl item : trashFiles) {
                                gTrashFiles.put(item, item.getHash());
                            }
                        }
                        // Runs outside the lock; repaintViewers itself hands the painting to the
                        // Swing event thread.
                        repaintViewers();
                    }

                };
                Thread loadThread = new Thread(load);
                // The caller returns before loading finishes; until then the lists stay empty
                // except for visits added through setFile.
                loadThread.start();
            }
        }
    }

    public File getHistoryFolder() {
        return gHistoryFolder;
    }

    /**
     * Hashes the full path of a directory as UTF-8 text and returns it as hex, the name of that
     * folder's directory in the history tree.
     */
    private String hashFolder(File value) {
        String path = JGSMDHFile.getFullPath(value);
        byte[] folderHash = gMD5Hash.getStringHash(path, "UTF-8");
        return JGSMDHString.bytesToHex(folderHash);
    }

    /**
     * Hashes only the file name, not its path, so files with the same name in different folders
     * share a hash and are kept apart by the parent hash directory.
     */
    private String hashFile(File value) {
        String path = value.getName();
        byte[] fileHash = gMD5Hash.getStringHash(path, "UTF-8");
        return JGSMDHString.bytesToHex(fileHash);
    }

    /**
     * Records a visit to value. Choosing a different file first flushes the previous visit through
     * update; choosing the same file again does nothing.
     */
    public void setFile(File value) {
        if (value != gFile) {
            if (null != gFile) {
                update();
            }
            gFile = value;
            if (null != gFile) {
                File parentFile = gFile.getParentFile();
                final String parentPath = JGSMDHFile.getFullPath(parentFile);
                final String parentFileHashStr = hashFolder(parentFile);
                final String path = gFile.getName();
                final String fileHashStr = hashFile(gFile);
                synchronized (gHistory) {
                    // A folder seen for the first time gets a record built from disk, or an empty
                    // one when its directory does not exist yet.
                    OVHistoryFolderImpl folder = gHistory.get(parentFileHashStr);
                    if (null == folder) {
                        folder = new OVHistoryFolderImpl(gHistoryFolder, parentFileHashStr, parentPath);
                    }
                    gVisit = folder.get(fileHashStr);
                    if (null == gVisit) {
                        gVisit = new OVHistoryItemImpl(gHistoryFolder, parentFileHashStr, fileHashStr, path, parentPath);
                    } else if (!gVisit.match(parentFileHashStr, fileHashStr)) {
                        gVisit.delete();
                        gVisit = new OVHistoryItemImpl(gHistoryFolder, parentFileHashStr, fileHashStr, path, parentPath);
                    }
                    // Both records leave the size total and every ranking map before their visits
                    // change, since the maps order by visits and a changed key could not be found
                    // again.
                    gHistorySize -= gVisit.getSize();
                    gRecentFiles.remove(gVisit);
                    removeKey(gPopularFilesDay, gVisit);
                    removeKey(gPopularFilesWeek, gVisit);
                    removeKey(gPopularFilesMonth, gVisit);
                    removeKey(gPopularFilesYear, gVisit);
                    gPopularFiles.remove(gVisit);
                    gTrashFiles.remove(gVisit);
                    gHistorySize -= folder.getSize();
                    gRecentFolders.remove(folder);
                    removeKey(gPopularFoldersDay, folder);
                    removeKey(gPopularFoldersWeek, folder);
                    removeKey(gPopularFoldersMonth, folder);
                    removeKey(gPopularFoldersYear, folder);
                    gPopularFolders.remove(folder);
                    gTrashFolders.remove(folder);
                    // The item is stored before the folder so the folder registers the saved item;
                    // the folder's update also writes its directory entry in the root index if it
                    // is new.
                    gVisit.addVisit(Calendar.getInstance());
                    gVisit.update();
                    folder.addVisit(Calendar.getInstance(), gVisit);
                    folder.update();
                    // Sizes are added back after both writes, balancing the subtractions made
                    // above.
                    gHistorySize += folder.getSize();
                    gHistory.put(parentFileHashStr, folder);
                    gHistorySize += gVisit.getSize();
                    gRecentFiles.put(gVisit, fileHashStr);
                    gPopularFilesDay.put(gVisit, fileHashStr);
                    gPopularFilesWeek.put(gVisit, fileHashStr);
                    gPopularFilesMonth.put(gVisit, fileHashStr);
                    gPopularFilesYear.put(gVisit, fileHashStr);
                    gPopularFiles.put(gVisit, fileHashStr);
                    // addVisit has just set both flags to true, so in this path the item never
                    // goes into trash; the check mirrors the loader's rule.
                    if (!gVisit.isVisiblePopular() && !gVisit.isVisibleRecent()) {
                        gTrashFiles.put(gVisit, fileHashStr);
                    }
                    gRecentFolders.put(folder, parentFileHashStr);
                    gPopularFoldersDay.put(folder, parentFileHashStr);
                    gPopularFoldersWeek.put(folder, parentFileHashStr);
                    gPopularFoldersMonth.put(folder, parentFileHashStr);
                    gPopularFoldersYear.put(folder, parentFileHashStr);
                    gPopularFolders.put(folder, parentFileHashStr);
                    if (!folder.isVisiblePopular() && !folder.isVisibleRecent()) {
                        gTrashFolders.put(folder, folder.getHash());
                    }
                }
            }
        }
    }

    public File getFile() {
        return gFile;
    }

    /**
     * Flushes the pending visit: it makes sure the item directory exists and is indexed, writes
     * the thumbnail viewer's images beside File.txt, and then forgets the visit. It returns false,
     * leaving gVisit set, when there is no root or visit, or the directory cannot be made.
     */
    public boolean update() {
        if (null == gHistoryFolder || null == gVisit) {
            return false;
        }
        // Same first-save indexing as the item update, needed when setFile's write did not create
        // the directory.
        if (!gVisit.getFolder().exists()) {
            if (!gVisit.getFolder().mkdirs()) {
                return false;
            }
            File folder = gVisit.getFolder().getParentFile();
            File indexFile = new File(folder, OVHistory.FILENAME_INDEX);
            File[] folders = listFolders(folder, indexFile, gVisit.getFolder());
            saveFileList(indexFile, folders);
            File historyFolder = folder.getParentFile();
            File historyIndexFile = new File(historyFolder, OVHistory.FILENAME_INDEX);
            File[] historyFolders = listFolders(historyFolder, historyIndexFile, folder);
            saveFileList(historyIndexFile, historyFolders);
        }
        if (null != gThumbnailsViewer) {
            int index = 0;
            gHistorySize -= gVisit.getSize();
            File saveFile;
            // Files are named by type letter and slot, such as "I0.jpg", the pattern the item
            // constructor parses back into list positions.
            for (int i = 0; i < gThumbnailsViewer.getImageThumbnailCount(); i++) {
                saveFile = new File(gVisit.getFolder(), "I" + String.valueOf(index) + ".jpg");
                gThumbnailsViewer.saveImageThumbnail(i, saveFile);
                gVisit.setImageThumbnail(i, saveFile);
                index++;
            }
            index = 0;
            for (int i = 0; i < gThumbnailsViewer.getVideoThumbnailCount(); i++) {
                saveFile = new File(gVisit.getFolder(), "V" + String.valueOf(index) + ".jpg");
                gThumbnailsViewer.saveVideoThumbnail(i, saveFile);
                gVisit.setVideoThumbnail(i, saveFile);
                index++;
            }
            index = 0;
            for (int i = 0; i < gThumbnailsViewer.getXMLThumbnailCount(); i++) {
                saveFile = new File(gVisit.getFolder(), "X" + String.valueOf(index) + ".jpg");
                gThumbnailsViewer.saveXMLThumbnail(i, saveFile);
                gVisit.setXMLThumbnail(i, saveFile);
                index++;
            }
            index = 0;
            for (int i = 0; i < gThumbnailsViewer.getCustomThumbnailCount(); i++) {
                saveFile = new File(gVisit.getFolder(), "C" + String.valueOf(index) + ".jpg");
                gThumbnailsViewer.saveCustomThumbnail(i, saveFile);
                gVisit.setCustomThumbnail(i, saveFile);
                index++;
            }
            // Forces a recount, because the cached size may be stale after files were overwritten
            // or added.
            gVisit.getThumbnailsSize(true);
            File indexFile = new File(gVisit.getFolder(), OVHistory.FILENAME_INDEX);
            // Rewrites the item's index from its current lists so a reload finds exactly these
            // files; null slots are left out.
            saveFileList(indexFile, gVisit.getThumbnails());
            gHistorySize += gVisit.getSize();
        }
        // Clearing the visit makes a second call return false, so thumbnails are saved once per
        // visit.
        gVisit = null;
        repaintViewers();
        return true;
    }

    /**
     * Each getter copies the map keys under the lock, in the map's ranking order, so callers can
     * iterate the array while other threads change the maps.
     */
    public OVHistoryItem[] getRecentFiles() {
        synchronized (gHistory) {
            OVHistoryItem[] result = new OVHistoryItem[gRecentFiles.size()];
            gRecentFiles.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryItem[] getPopularFiles() {
        synchronized (gHistory) {
            OVHistoryItem[] result = new OVHistoryItem[gPopularFiles.size()];
            gPopularFiles.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryItem[] getPopularFilesToday() {
        synchronized (gHistory) {
            OVHistoryItem[] result = new OVHistoryItem[gPopularFilesDay.size()];
            gPopularFilesDay.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryItem[] getPopularFilesThisWeek() {
        synchronized (gHistory) {
            OVHistoryItem[] result = new OVHistoryItem[gPopularFilesWeek.size()];
            gPopularFilesWeek.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryItem[] getPopularFilesThisMonth() {
        synchronized (gHistory) {
            OVHistoryItem[] result = new OVHistoryItem[gPopularFilesMonth.size()];
            gPopularFilesMonth.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryItem[] getPopularFilesThisYear() {
        synchronized (gHistory) {
            OVHistoryItem[] result = new OVHistoryItem[gPopularFilesYear.size()];
            gPopularFilesYear.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryFolder[] getRecentFolders() {
        synchronized (gHistory) {
            OVHistoryFolder[] result = new OVHistoryFolder[gRecentFolders.size()];
            gRecentFolders.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryFolder[] getPopularFolders() {
        synchronized (gHistory) {
            OVHistoryFolder[] result = new OVHistoryFolder[gPopularFolders.size()];
            gPopularFolders.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryFolder[] getPopularFoldersToday() {
        synchronized (gHistory) {
            OVHistoryFolder[] result = new OVHistoryFolder[gPopularFoldersDay.size()];
            gPopularFoldersDay.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryFolder[] getPopularFoldersThisWeek() {
        synchronized (gHistory) {
            OVHistoryFolder[] result = new OVHistoryFolder[gPopularFoldersWeek.size()];
            gPopularFoldersWeek.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryFolder[] getPopularFoldersThisMonth() {
        synchronized (gHistory) {
            OVHistoryFolder[] result = new OVHistoryFolder[gPopularFoldersMonth.size()];
            gPopularFoldersMonth.keySet().toArray(result);
            return result;
        }
    }

    public OVHistoryFolder[] getPopularFoldersThisYear() {
        synchronized (gHistory) {
            OVHistoryFolder[] result = new OVHistoryFolder[gPopularFoldersYear.size()];
            gPopularFoldersYear.keySet().toArray(result);
            return result;
        }
    }

    /**
     * Hides file from the list shown by viewer, not from disk: the viewer's identity decides
     * whether the file or folder record is taken out of the recent or popular maps, and the hidden
     * flag is saved through update.
     */
    public void deleteFile(OVHistoryViewer viewer, File file) {
        final String folderHash = hashFolder(file);
        final String fileHash = hashFile(file);
        final String parentHash = hashFolder(file.getParentFile());
        boolean needsUpdate = false;
        synchronized (gHistory) {
            // A path that is itself a visited folder finds its folder record here and leaves item
            // null. Otherwise the parent folder is looked up, and the item is found by its name
            // hash.
            OVHistoryFolderImpl folder = gHistory.get(folderHash);
            OVHistoryItemImpl item = null;
            if (null == folder) {
                folder = gHistory.get(parentHash);
                if (null == folder) {
                    item = null;
                }
                else {
                    item = folder.get(fileHash);
                }
            }
            if (viewer == getRecentFilesViewer()) {
                if (null != item) {
                    gRecentFiles.remove(item);
                    item.hideFromRecent();
                    needsUpdate = true;
                }
            } else if (viewer == getPopularFilesViewer()) {
                if (null != item) {
                    // Windowed maps are cleared by identity through removeKey because their order
                    // depends on the current time.
                    removeKey(gPopularFilesYear, item);
                    removeKey(gPopularFilesMonth, item);
                    removeKey(gPopularFilesWeek, item);
                    removeKey(gPopularFilesDay, item);
                    gPopularFiles.remove(item);
                    item.hideFromPopular();
                    needsUpdate = true;
                }
            } else if (viewer == getRecentFoldersViewer()) {
                if (null != folder) {
                    gRecentFolders.remove(folder);
                    folder.hideFromRecent();
                    needsUpdate = true;
                }
            } else if (viewer == getPopularFoldersViewer()) {
                if (null != folder) {
                    removeKey(gPopularFoldersYear, folder);
                    removeKey(gPopularFoldersMonth, folder);
                    removeKey(gPopularFoldersWeek, folder);
                    removeKey(gPopularFoldersDay, folder);
                    gPopularFolders.remove(folder);
                    folder.hideFromPopular();
                    needsUpdate = true;
                }
            }
        }
        // Repainting happens after the lock is released and only if some record changed.
        if (needsUpdate) {
            repaintViewers();
        }
    }

    /**
     * Frees space in stages only while gHistorySize exceeds MAX_HISTORYSIZE: first thumbnails of
     * trash items, then whole trash items oldest first, then trash folders with no visible items,
     * then thumbnails of hidden items from the end of the recent order.
     */
    public void purge() {
        OVHistoryItemImpl[] trashItems = new OVHistoryItemImpl[gTrashFiles.size()];
        gTrashFiles.keySet().toArray(trashItems);
        if (gHistorySize > MAX_HISTORYSIZE) {
            for (OVHistoryItemImpl item : trashItems) {
                // Flags are checked again because a trash entry may have been shown again by a
                // later visit since it went into gTrashFiles.
                if (!item.isVisiblePopular() && !item.isVisibleRecent()) {
                    gHistorySize -= item.getThumbnailsSize(false);
                    item.deleteThumbnails();
                }
            }
            if (gHistorySize > MAX_HISTORYSIZE) {
                // Deletes whole item records in trash order, least recently visited first, and
                // stops as soon as the total falls to the limit.
                for (OVHistoryItemImpl item : trashItems) {
                    if (!item.isVisiblePopular() && !item.isVisibleRecent()) {
                        gHistorySize -= item.getSize();
                        item.delete();
                        gTrashFiles.remove(item);
                        gRecentFiles.remove(item);
                        gPopularFiles.remove(item);
                        removeKey(gPopularFilesDay, item);
                        removeKey(gPopularFilesWeek, item);
                        removeKey(gPopularFilesMonth, item);
                        removeKey(gPopularFilesYear, item);
                        if (gHistorySize <= MAX_HISTORYSIZE) {
                            break;
                        }
                    }
                }
                OVHistoryFolderImpl[] trashFolders = new OVHistoryFolderImpl[gTrashFolders.size()];
                gTrashFolders.keySet().toArray(trashFolders);
                if (gHistorySize > MAX_HISTORYSIZE) {
                    for (OVHistoryFolderImpl folder : trashFolders) {
                        // A folder is deleted only if hidden itself and none of its items are
                        // still shown, since deleting the folder directory removes its items with
                        // it.
                        if (!folder.isVisiblePopular() && !folder.isVisibleRecent() && !hasVisibleItems(folder)) {
                            gHistorySize -= folder.getSize();
                            folder.delete();
                            gTrashFolders.remove(folder);
                            gRecentFolders.remove(folder);
                            gPopularFolders.remove(folder);
                            removeKey(gPopularFoldersDay, folder);
                            removeKey(gPopularFoldersWeek, folder);
                            removeKey(gPopularFoldersMonth, folder);
                            removeKey(gPopularFoldersYear, folder);
                            if (gHistorySize <= MAX_HISTORYSIZE) {
                                break;
                            }
                        }
                    }
                    OVHistoryItemImpl[] items = new OVHistoryItemImpl[gRecentFiles.size()];
                    gRecentFiles.keySet().toArray(items);
                    if (gHistorySize > MAX_HISTORYSIZE) {
                        // Walking backwards starts from the end of the recent order, the least
                        // recently visited files, and stops once the total falls to the limit.
                        for (int i = items.length - 1; i >= 0; i--) {
                            OVHistoryItemImpl item = items[i];
                            if (!item.isVisiblePopular() && !item.isVisibleRecent()) {
                                gHistorySize -= item.getThumbnailsSize(false);
                                item.deleteThumbnails();
                                if (gHistorySize <= MAX_HISTORYSIZE) {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the whole history tree on disk first, then empties every map and resets the size and
     * pending visit under the lock.
     */
    public void clear() {
        JGSMDHFile.deleteFolder(gHistoryFolder, true);
        synchronized (gHistory) {
            gVisit = null;
            gHistorySize = 0;
            gHistory.clear();
            gRecentFiles.clear();
            gPopularFilesDay.clear();
            gPopularFilesWeek.clear();
            gPopularFilesMonth.clear();
            gPopularFilesYear.clear();
            gPopularFiles.clear();
            gTrashFiles.clear();
            gRecentFolders.clear();
            gPopularFoldersDay.clear();
            gPopularFoldersWeek.clear();
            gPopularFoldersMonth.clear();
            gPopularFoldersYear.clear();
            gPopularFolders.clear();
            gTrashFolders.clear();
        }
        repaintViewers();
    }

    /**
     * Repaints only when all four viewers are set, and posts the work to the Swing event thread
     * because callers include the background loader.
     */
    private void repaintViewers() {
        if (null != gRecentFilesViewer && null != gPopularFilesViewer && null != gRecentFoldersViewer && null != gPopularFoldersViewer) {
            SwingUtilities.invokeLater(()
                    -> {
                gRecentFilesViewer.prepaint();
                gRecentFilesViewer.repaint();
                gPopularFilesViewer.prepaint();
                gPopularFilesViewer.repaint();
                gRecentFoldersViewer.prepaint();
                gRecentFoldersViewer.repaint();
                gPopularFoldersViewer.prepaint();
                gPopularFoldersViewer.repaint();
            });
        }
    }

}
