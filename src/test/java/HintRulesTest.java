/*
 * Tests for findHint and for the reshuffle that updateBoardState starts, each on a freshly loaded
 * level 1. snapshot records the index and destination of every cell, so the tests can assert that
 * searching for a hint leaves every piece where it was.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Hints (findHint) and the reshuffle that starts when no swap is left. */
public class HintRulesTest {

    /**
     * Device's state is static, so each test reloads level 1 to clear out the board, score and
     * flags left by earlier tests.
     */
    @Before
    public void emptyLevel() throws Exception {
        Board.load(1);
    }

    /**
     * Three ints per cell, column by column: index, destX, destY.
     */
    private static int[] snapshot() {
        int[] seen = new int[3 * Device.boardCols * Device.boardRows];
        int i = 0;
        for (int col = 0; col < Device.boardCols; col++) {
            for (int row = 0; row < Device.boardRows; row++) {
                seen[i++] = Board.at(col, row).index;
                seen[i++] = Board.at(col, row).destX;
                seen[i++] = Board.at(col, row).destY;
            }
        }
        return seen;
    }

    @Test
    public void findsASwapThatMakesARunAndLeavesTheBoardAsItWas() {
        // Colour 4 lies in columns 0, 1 and 3, with a background piece in column 2; swapping (2,
        // 0) with (3, 0) gives three in a row, and the hint holds the two cells as col, row, col,
        // row.
        Board.lay("44.4");
        int[] before = snapshot();
        int[] hint = new int[4];
        assertTrue(Device.findHint(hint, false));
        assertArrayEquals(new int[]{2, 0, 3, 0}, hint);
        assertArrayEquals(before, snapshot());
    }

    @Test
    public void withNoSwapThereIsNoHint() {
        // With no rows given, every cell gets the (c + r) % 3 pattern, where no swap makes a run;
        // findHint overwrites all four 1s with -1.
        Board.lay();
        int[] before = snapshot();
        int[] hint = {1, 1, 1, 1};
        assertFalse(Device.findHint(hint, false));
        assertArrayEquals(new int[]{-1, -1, -1, -1}, hint);
        assertArrayEquals(before, snapshot());
    }

    @Test
    public void withNoSwapLeftTheBoardStartsToReshuffle() throws Exception {
        Board.lay();
        // A zero timer lets this updateBoardState call run the search at once; the cursor is given
        // a piece so the test can check that the selection is dropped.
        Board.set(Device.class, "hintSearchTimerMs", 0L);
        Actor cursor = Device.playerSprites[0];
        cursor.parts[0] = Board.at(0, 0);
        assertTrue(Device.allSpritesSettled());
        Device.updateBoardState();
        assertTrue(Device.reshuffling);
        assertEquals(2000L, Device.reshuffleTimerMs);
        assertEquals(-1, ((int[]) Board.get(Device.class, "hintRect"))[0]);
        assertNull(cursor.parts[0]);
        assertTrue(Device.playerSprites[1].hasFlag(64));
        // The centre is the mean of the board's left and right bounds; each piece, (5, 5)
        // included, is sent there for the shuffle.
        int centreX = (Device.boardBounds[0] + Device.boardBounds[2]) / 2;
        assertEquals(centreX, Board.at(5, 5).destX);
    }
}
