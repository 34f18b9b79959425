/*
 * Checks two static helpers of GSMDSource without opening any media. The first, isError, sorts
 * result codes into successes, errors and a band of warnings. The second, getAllowedDiscardLevels,
 * builds the list of allowed discard levels from five integer arguments.
 */
package nl.dalletia.haarlemtools.jgsmedia.viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GSMDSourceTest {

    @Test
    void resultCodesAreErrorsOutsideTheWarningBand() {
        assertFalse(GSMDSource.isError(0));
        assertFalse(GSMDSource.isError(3));
        assertTrue(GSMDSource.isError(-1));
        assertTrue(GSMDSource.isError(-26));
        // the band (-719134600, -719133000] holds warnings, a skipped codestream among them
        assertFalse(GSMDSource.isError(-719133000));
        assertTrue(GSMDSource.isError(-719132999));
        assertFalse(GSMDSource.isError(-719134599));
        assertTrue(GSMDSource.isError(-719134600));
        // A code in the warning band can also be a skipped one and is still not an error.
        assertTrue(GSMDSource.isSkipped(-719134300));
        assertFalse(GSMDSource.isError(-719134300));
    }

    @Test
    void allowedDiscardLevelsAreClampedToTheRangeAndZero() {
        assertArrayEquals(new int[] {1, 2, 3, 4}, GSMDSource.getAllowedDiscardLevels(2, 1, 4, 1, 3));
        // The lower bound -3 produces nothing below 0, so the list starts at zero.
        assertArrayEquals(new int[] {0, 1, 2}, GSMDSource.getAllowedDiscardLevels(0, -3, 5, 3, 2));
        // With the last two arguments zero, only the first argument, 3, remains.
        assertArrayEquals(new int[] {3}, GSMDSource.getAllowedDiscardLevels(3, 0, 5, 0, 0));
        // a minimum above the maximum wins
        assertArrayEquals(new int[] {6}, GSMDSource.getAllowedDiscardLevels(2, 6, 4, 1, 1));
    }
}
