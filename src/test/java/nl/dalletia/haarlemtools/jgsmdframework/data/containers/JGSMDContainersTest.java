/*
 * Uses two framework containers as a caller does: a key-value store whose undo steps back through
 * earlier values, and a JP2 box tree loaded from a text listing of boxes.
 */
package nl.dalletia.haarlemtools.jgsmdframework.data.containers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import nl.dalletia.haarlemtools.jgsmdframework.data.items.JGSMDJP2StructItem;
import nl.dalletia.haarlemtools.jgsmdframework.error.JGSMDErrorJP2StructUnexpectedItem;

/**
 * The framework's containers as a caller uses them.
 */
class JGSMDContainersTest {

    @Test
    void undoBringsBackTheEarlierValueOrNone() {
        JGSMDSaveUndoDataStruct data = new JGSMDSaveUndoDataStruct();
        // The second set stacks over the first; the first undo brings back 50 and the second
        // removes the key altogether.
        data.set("brightness", 50);
        data.set("brightness", 80);
        data.undo();
        assertEquals(50, data.get("brightness"));
        data.undo();
        assertFalse(data.contains("brightness"));
    }

    @Test
    void nestedBlocksStandUnderTheirParents() {
        JGSMDJP2Struct struct = new JGSMDJP2Struct();
        // Each line holds a four-character box id, then offset, size and padding in hex; four
        // leading spaces place a box under the unindented box before it.
        struct.load(new String[] {"jP   00000000 0000000c 00000000", "ftyp 0000000c 00000014 00000000", "jp2h 00000020 0000002d 00000000",
            "    ihdr 00000028 00000016 00000000", "    colr 0000003e 0000000f 00000000", "xml  0000004d 0000026e 00000000",
            "jp2c 000002bb 00001a41 00000000"});
        JGSMDJP2StructItem root = struct.getRoot();
        // Box ids keep their trailing spaces, as in "xml ".
        assertEquals(Arrays.asList("jP  ", "ftyp", "jp2h", "xml ", "jp2c"), root.getSubItems().stream().map(JGSMDJP2StructItem::getID).toList());
        JGSMDJP2StructItem header = root.getSubItems().get(2);
        assertEquals(Arrays.asList("ihdr", "colr"), header.getSubItems().stream().map(JGSMDJP2StructItem::getID).toList());
        // Child boxes point back at their parent.
        assertSame(header, header.getSubItems().get(1).getParent());
        // the root reports what it lacks (no movie or colour header), but no nested block as its own
        assertFalse(Arrays.stream(root.getErrors()).anyMatch(error -> error.getClass() == JGSMDErrorJP2StructUnexpectedItem.class), Arrays.toString(root.getErrors()));
    }
}
