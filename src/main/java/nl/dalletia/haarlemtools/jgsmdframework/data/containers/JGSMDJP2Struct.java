/*
 * Parses a text listing of JPEG 2000 blocks into a tree under a fixed root item. The listing has
 * one block per line, with four spaces of indentation per nesting level. While parsing it counts
 * the items of each block type. From those counts it derives frame, page, image and XML totals and
 * records structural problems through addError without stopping the parse. load starts with clear,
 * so each call replaces the previous tree, counts and errors.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.containers;

import nl.dalletia.haarlemtools.jgsmdframework.data.base.JGSMDBaseObject;
import nl.dalletia.haarlemtools.jgsmdframework.data.helpers.JGSMDHString;
import nl.dalletia.haarlemtools.jgsmdframework.data.items.JGSMDJP2StructItem;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDErrorJP2StructInvalid;

public class JGSMDJP2Struct extends JGSMDBaseObject
    {

    /**
     * Root item with the lowest possible level. It holds the top-level items and is kept across
     * clear, which only empties its sub-items.
     */
    private final JGSMDJP2StructItem gRoot = new JGSMDJP2StructItem(Integer.MAX_VALUE, null, null, null, null, Integer.MIN_VALUE);
    /**
     * Number of items per block type, keyed by the type number as a string.
     */
    private final JGSMDDataStruct gItemCounts = new JGSMDDataStruct();
    /**
     * Number of image headers per page, keyed by the page number as a string.
     */
    private final JGSMDDataStruct gImageCounts = new JGSMDDataStruct();
    private int gPageCount = 0;
    private int gFrameCount = 0;
    private int gImageCount = 0;
    private int gXMLCount = 0;
    
    public JGSMDJP2Struct() {
        }

    public void clear() {
        gRoot.getSubItems().clear();
        gItemCounts.clear();
        gImageCounts.clear();
        gPageCount = 0;
        gFrameCount = 0;
        gImageCount = 0;
        gXMLCount = 0;
        clearErrors();
        }

    /**
     * Returns true in every case. A null array leaves the struct empty with no errors, and any
     * problems show up only as recorded errors.
     */
    public boolean load(String[] data) {
        clear();
        JGSMDJP2StructItem parentItem = gRoot;
        if (data == null)
            return true;
        for (String line : data) {
            int level = 0;
            // Each leading group of four spaces adds one level, so a line indented by eight spaces
            // has level 2.
            while (line.startsWith("    ")) {
                line = line.substring(4);
                level++;
                }
            int pos = 0;
            // The block ID is the first four characters unless the line starts with "<UNKNOWN>".
            // The start, length and drift fields follow as eight-character fields, and pos moves
            // past each field by its actual length plus one separator character.
            String blockID = (line.startsWith("<UNKNOWN>") ? "<UNKNOWN>" : JGSMDHString.left(line, 4));
            pos += blockID.length()+1;
            String blockStart = JGSMDHString.mid(line, pos, 8);
            pos += blockStart.length()+1;
            String blockLength = JGSMDHString.mid(line, pos, 8);
            pos += blockLength.length()+1;
            String blockDrift = JGSMDHString.mid(line, pos, 8);
            int blockType = JGSMDJP2StructItem.blockIDToBlockType(blockID, level);
            String blockTypeStr = String.valueOf(blockType);
            int cnt = gItemCounts.getInteger(blockTypeStr, 0);
            gItemCounts.setInteger(blockTypeStr, cnt+1);
            // Each image header of a page counts as an image of that page; pages are numbered
            // from 1 in the order they are listed.
            if (blockType == 1304) {
                // The page number is the count of type-10 items (the page count used below) seen
                // so far, so image headers listed before any such item are counted under page "0".
                String pageStr = String.valueOf(gItemCounts.getInteger(String.valueOf(10), 0));
                gImageCounts.setInteger(pageStr, gImageCounts.getInteger(pageStr, 0)+1);
                }
            // Walks up from the previous item to the nearest one above this level, the parent;
            // items are linked into the tree through setParent.
            parentItem = (parentItem == null ? null : parentItem.getParent(level - 1));
            JGSMDJP2StructItem item = new JGSMDJP2StructItem(blockType, blockID, blockStart, blockLength, blockDrift, level);
            item.setParent(parentItem);
            parentItem = item;
            }
        // Check for Motion JPEG
        int movieDataCount = gItemCounts.getInteger(String.valueOf(6), 0);
        int movieHeaderCount = gItemCounts.getInteger(String.valueOf(4), 0);
        int movieDataRefCount = gItemCounts.getInteger(String.valueOf(9), 0);
        gFrameCount = gItemCounts.getInteger(String.valueOf(1200), 0);
        // The movie checks run only when at least one movie-related count is non-zero. Each
        // missing part adds its own error, so a lone frame item produces three errors.
        if ((movieDataCount > 0) || (movieHeaderCount > 0) || (movieDataRefCount > 0) || (gFrameCount > 0)) {
            if (movieHeaderCount == 0)
                addError(new JGSMDErrorJP2StructInvalid("Movie header not found"));
            if (movieDataRefCount == 0)
                addError(new JGSMDErrorJP2StructInvalid("Movie data reference not found"));
            if (movieDataCount == 0)
                addError(new JGSMDErrorJP2StructInvalid("Movie contains no data"));
            if (gFrameCount == 0)
                addError(new JGSMDErrorJP2StructInvalid("Movie contains no frames"));
            }
        // Check for still JPEG2000
        gImageCount = gItemCounts.getInteger(String.valueOf(8), 0);
        gPageCount = gItemCounts.getInteger(String.valueOf(10), 0);
        int pageImageHeaderCount = gItemCounts.getInteger(String.valueOf(1304), 0);
        int mainXMLCount = gItemCounts.getInteger(String.valueOf(7), 0);
        int pageXMLCount = gItemCounts.getInteger(String.valueOf(1303), 0);
        gXMLCount = mainXMLCount+pageXMLCount;
        // With pages present, the page XML count must equal the page count and exactly one main
        // XML block must exist. The images must also cover the pages and match the page image
        // headers, and only the first failing image comparison is reported.
        if ((gPageCount > 0) || (pageImageHeaderCount > 0)) {
            if (pageXMLCount < gPageCount)
                addError(new JGSMDErrorJP2StructInvalid("One or more pages contain no XML"));
            else if (pageXMLCount > gPageCount)
                addError(new JGSMDErrorJP2StructInvalid("One or more pages contain multiple XML blocks, or one or more pages have invalid or missing headers"));
            if (mainXMLCount > 1)
                addError(new JGSMDErrorJP2StructInvalid("One main XML block expected, multiple found"));
            else if (mainXMLCount < 1)
                addError(new JGSMDErrorJP2StructInvalid("File contains no main XML"));
            if (gPageCount > gImageCount)
                addError(new JGSMDErrorJP2StructInvalid("Less images than expected"));
            else if (pageImageHeaderCount > gImageCount)
                addError(new JGSMDErrorJP2StructInvalid("Less images than expected"));
            else if (pageImageHeaderCount < gImageCount)
                addError(new JGSMDErrorJP2StructInvalid("One or more images have no header"));
            }
        else {
            // Without pages, one image more than the number of main XML blocks is expected. For
            // example, 2 images with 1 main XML passes, while 3 images gives "no related XML".
            if (gImageCount > mainXMLCount+1)
                addError(new JGSMDErrorJP2StructInvalid("One or more images have no related XML"));
            else if (gImageCount < mainXMLCount+1)
                addError(new JGSMDErrorJP2StructInvalid("Less images than expected"));
            }
        return true;
        }
    
/** PROPERTIES **/
    
    public int getFrameCount() {
        return gFrameCount;
        }

    public int getPageCount() {
        return gPageCount;
        }

    public int getImageCount() {
        return gImageCount;
        }

    public int getImageCount(int page) {
        // Returns 0 for a page with no counted image headers. Pages are numbered from 1, in the
        // order they were counted during load.
        return gImageCounts.getInteger(String.valueOf(page), 0);
        }
    
    public int getXMLCount() {
        return gXMLCount;
        }

    public JGSMDJP2StructItem getRoot() {
        // Returns the root field itself, so its sub-items are the ones the next clear or load
        // empties.
        return gRoot;
        }

    }
