/*
 * Checks how Device fills the gaps on level 1's board. Each test empties cells by hand, moving the
 * actor into spareSprites, then runs dropColumns or the private advanceSpritesDown by reflection.
 * It asserts which actor ends in which cell, where it heads on screen and how many spares are
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Drops and refills (dropColumns) and the one-row slides after a quiet scan (advanceSpritesDown). */
public class DropRulesTest {

    @Before
    public void emptyLevel() throws Exception {
        // Every test starts from level 1 laid with no rows, so each cell holds a plain piece of
        // colour (c + r) % 3 on a plain tile.
        Board.load(1);
        Board.lay();
    }

    /** Takes the piece off the board into the spares, as a clear does. */
    private static Actor clear(int col, int row) {
        // The same actor joins the spares, so a test can check by identity that a refill reuses
        // it.
        Actor piece = Board.at(col, row);
        Device.cellGrid[col][row] = null;
        Device.spareSprites.addElement(piece);
        return piece;
    }

    private static int rowY(int row) {
        return Device.cellToScreen(0, row)[1];
    }

    @Test
    public void piecesFallIntoTheGapsAndSparesFallInFromAboveTheBoard() {
        // With rows 5 and 6 cleared below five pieces, each piece falls two rows (row 0 to 2, row
        // 4 to 6). The spares fill rows 1 and 0, starting one and two cell heights above the
        // board.
        Actor[] above = new Actor[5];
        for (int row = 0; row < 5; row++) {
            above[row] = Board.at(3, row);
        }
        Actor first = clear(3, 5);
        Actor second = clear(3, 6);
        Device.dropColumns();
        for (int row = 0; row < 5; row++) {
            assertSame(above[row], Board.at(3, row + 2));
            assertEquals(rowY(row + 2), above[row].destY);
        }
        assertSame(first, Board.at(3, 1));
        assertSame(second, Board.at(3, 0));
        assertEquals(rowY(1), first.destY);
        assertEquals(-Device.cellHeight, first.posY);
        assertEquals(-2 * Device.cellHeight, second.posY);
        assertTrue(first.subType >= 0 && first.subType <= 5);
        assertEquals(0, Device.spareSprites.size());
    }

    @Test
    public void aBlockedTileStopsTheFall() {
        // Tile 5 blocks (3, 2): row 4's piece drops to row 5, rows 2 and 3 stay empty, row 1 keeps
        // its piece, and both cleared actors stay spare.
        Device.tileMap[3][2] = 5;
        clear(3, 2);
        Actor top = Board.at(3, 1);
        Actor fourth = Board.at(3, 4);
        clear(3, 5);
        Device.dropColumns();
        assertSame(fourth, Board.at(3, 5));
        assertNull(Board.at(3, 3));
        assertNull(Board.at(3, 2));
        assertSame(top, Board.at(3, 1));
        assertEquals(2, Device.spareSprites.size());
    }

    @Test
    public void aStoneStaysAndStopsTheFall() {
        Actor stone = Board.at(3, 3);
        // Colour 7 makes a stone, which stays in place while nothing above it passes, so row 4
        // stays empty and one spare is left.
        stone.start(false, 7, -1);
        Actor fourth = Board.at(3, 4);
        clear(3, 5);
        Device.dropColumns();
        assertSame(fourth, Board.at(3, 5));
        assertNull(Board.at(3, 4));
        assertSame(stone, Board.at(3, 3));
        assertEquals(1, Device.spareSprites.size());
    }

    private static boolean slide() throws Exception {
        // Board.call matches on name and argument count, so the int array goes in as the one
        // argument; the result tells whether any piece moved.
        return (Boolean) Board.call("advanceSpritesDown", (Object) new int[]{0, 1, -1});
    }

    /** Turns column 1 into stones, which never slide, so only column 0 can fill its gaps. */
    private static void stonesInColumnOne() {
        for (int row = 0; row < Device.boardRows; row++) {
            Board.at(1, row).start(false, 7, -1);
        }
    }

    @Test
    public void onePiecePerColumnSlidesStraightDownOneRow() throws Exception {
        // On the full board nothing moves. With rows 6 and 7 of column 0 empty, one call moves
        // only row 5's piece, to row 6, leaving rows 5 and 7 empty.
        assertFalse(slide());
        stonesInColumnOne();
        Actor fourth = Board.at(0, 4);
        Actor fifth = Board.at(0, 5);
        clear(0, 6);
        clear(0, 7);
        assertTrue(slide());
        assertSame(fifth, Board.at(0, 6));
        assertEquals(rowY(6), fifth.destY);
        assertNull(Board.at(0, 5));
        assertNull(Board.at(0, 7));
        assertSame(fourth, Board.at(0, 4));
    }

    @Test
    public void aPieceSlidesDiagonallyPastABlockedCell() throws Exception {
        for (int row = 0; row < 4; row++) {
            Board.at(1, row).start(false, 7, -1);
        }
        Device.tileMap[1][4] = 5;
        clear(1, 4);
        clear(1, 5);
        Actor piece = Board.at(0, 4);
        // The stones at rows 0 to 3 and the blocked tile at row 4 leave nothing above (1, 5) in
        // its column, so the piece at (0, 4) slides across into it.
        assertTrue(slide());
        assertSame(piece, Board.at(1, 5));
        assertEquals(Device.cellToScreen(1, 5)[0], piece.destX);
        assertNull(Board.at(0, 4));
    }
}
