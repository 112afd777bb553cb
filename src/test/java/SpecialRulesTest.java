/*
 * Checks what a finished special piece clears and scores, and what tryCombine makes from two
 * pieces, on the board of level 1 that Board sets up. Each test begins from a freshly loaded level
 * with no goals in Device.progressTracker. Board.special(col, row, subtype, type) places a special
 * piece, and Board.at reads a cell's Actor. The tests compare each cell's done flag, the score,
 * and the kind, targetType, subType and timer of the resulting pieces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** What a finished special piece sets off (triggerSpecial), and how two specials combine (tryCombine). */
public class SpecialRulesTest {

    @Before
    public void emptyLevel() throws Exception {
        Board.load(1);
        Board.lay();
        // Goals added by an earlier test would otherwise still be counting here;
        // theGoalsAreToldAboutThePairAndEachPiece relies on this list holding only its own two
        // goals.
        Device.progressTracker.clear();
    }

    /** Finishes the piece the way a clear does, which sets off its effect. */
    private static void finish(Actor piece) throws Exception {
        Board.call("settleSprite", piece, false);
    }

    /** Asserts which cells were cleared: those for which the rule is true. */
    private static void assertCleared(String what, java.util.function.BiPredicate<Integer, Integer> cleared) {
        for (int col = 0; col < Device.boardCols; col++) {
            for (int row = 0; row < Device.boardRows; row++) {
                // Every cell is compared in both directions, so a cell cleared without cause fails
                // just as a cell missed does.
                assertEquals(what + " at " + col + "," + row, cleared.test(col, row), Board.at(col, row).done);
            }
        }
    }

    @Test
    public void anAreaPieceClearsTheCellsAroundIt() throws Exception {
        finish(Board.special(3, 3, 4, 1));
        assertCleared("area", (c, r) -> Math.abs(c - 3) <= 1 && Math.abs(r - 3) <= 1);
        assertEquals(50, Device.score);
        // A clear sets dropPending so that the board drops pieces into the emptied cells
        // afterwards.
        assertTrue(Device.dropPending);
    }

    @Test
    public void aRowPieceClearsItsRow() throws Exception {
        finish(Board.special(3, 3, 4, 3));
        assertCleared("row", (c, r) -> r == 3);
        assertEquals(100, Device.score);
    }

    @Test
    public void aColumnPieceClearsItsColumn() throws Exception {
        finish(Board.special(3, 3, 4, 4));
        assertCleared("column", (c, r) -> c == 3);
    }

    @Test
    public void aColourPieceClearsEveryPieceOfItsColour() throws Exception {
        // Row strings give one character per column: this puts subtype-4 pieces at (0,0) and (7,7)
        // alongside the special at (3,3), so all three of them must be cleared.
        Board.lay("4", "", "", "", "", "", "", ".......4");
        finish(Board.special(3, 3, 4, 5));
        // The rule reads subType after the clear, so it covers every cell of colour 4, including
        // the special piece itself.
        assertCleared("colour", (c, r) -> Board.at(c, r).subType == 4);
        assertEquals(5, Board.at(0, 0).targetType);
        assertEquals(80, Device.score);
    }

    @Test
    public void aCrossPieceClearsThreeColumns() throws Exception {
        finish(Board.special(3, 3, 4, 6));
        assertCleared("three columns", (c, r) -> c >= 2 && c <= 4);
    }

    @Test
    public void aBoardPieceClearsTheWholeBoard() throws Exception {
        finish(Board.special(6, 1, 4, 8));
        assertCleared("board", (c, r) -> true);
        assertEquals(1000, Device.score);
    }

    /** Combines a piece of type typeA at (2,2) with one of typeB at (3,2); -1 is a plain piece. */
    private static Actor combine(int typeA, int colourB, int typeB) throws Exception {
        // A type-5 piece is made with subtype -1, and any other special with subtype 4.
        Actor a = Board.special(2, 2, typeA == 5 ? -1 : 4, typeA);
        Actor b = Board.at(3, 2);
        // The first argument is false only for a plain piece (typeB -1), which is how
        // aColourPieceAndAPlainPiece gets an ordinary neighbour.
        b.start(typeB != -1, colourB, typeB);
        // The merge is read from b, the piece in the second position, which is the one these tests
        // inspect.
        assertTrue((Boolean) Board.call("tryCombine", a, b));
        return b;
    }

    private static void assertSpecial(int type, Actor piece) {
        // 104 is the kind a combined special gets, while plain pieces keep kind 2 (see
        // plainPiecesDoNotCombine).
        assertEquals(104, piece.kind);
        assertEquals(type, piece.targetType);
    }

    @Test
    public void twoAreaPiecesMakeABiggerArea() throws Exception {
        assertSpecial(2, combine(1, 3, 1));
    }

    @Test
    public void twoLinePiecesMakeACross() throws Exception {
        assertSpecial(7, combine(3, 3, 4));
    }

    @Test
    public void aLineAndAnAreaPieceMakeThreeColumns() throws Exception {
        assertSpecial(6, combine(4, 3, 1));
    }

    @Test
    public void twoColourPiecesMakeABoardPiece() throws Exception {
        assertSpecial(8, combine(5, -1, 5));
    }

    @Test
    public void aColourPieceAndAPlainPieceMakeAColourPieceOfThatColour() throws Exception {
        Actor b = combine(5, 3, -1);
        assertSpecial(5, b);
        assertEquals(3, b.subType);
    }

    @Test
    public void aColourPieceAndALinePieceTurnThatColourIntoLinePiecesInTurn() throws Exception {
        // The subtype-4 pieces lie at (2,0), (4,0), (2,5) and (6,6); b at (3,2) is also given
        // subtype 4 by combine.
        Board.lay("..4.4", "", "", "", "", "..4", "......4");
        Actor b = combine(5, 4, 3);
        assertEquals(2, b.kind);
        assertEquals(4, b.subType);
        // column by column; b, already a line piece, keeps its place in the timer order
        int[][] spread = {{2, 0, 3, 300}, {2, 5, 4, 600}, {4, 0, 3, 1200}, {6, 6, 4, 1500}};
        // Each row is {col, row, type, timer}: the types alternate 3, 4, 3, 4, and the timers go
        // up by 300 in column order; 900 is skipped because it falls to b in column 3, between
        // columns 2 and 4.
        for (int[] s : spread) {
            Actor piece = Board.at(s[0], s[1]);
            assertSpecial(s[2], piece);
            assertEquals(s[3], piece.timer);
        }
        // (3,0) is empty in the laid-out row 0, so it is not colour 4 and stays unchanged with
        // targetType -1.
        assertEquals(-1, Board.at(3, 0).targetType);
    }

    @Test
    public void aColourPieceAndAnAreaPieceTurnThatColourIntoAreaPieces() throws Exception {
        Board.lay("..4.4");
        combine(5, 4, 1);
        assertSpecial(1, Board.at(2, 0));
        assertSpecial(1, Board.at(4, 0));
    }

    @Test
    public void plainPiecesDoNotCombine() throws Exception {
        assertFalse((Boolean) Board.call("tryCombine", Board.at(2, 2), Board.at(3, 2)));
        assertEquals(2, Board.at(3, 2).kind);
    }

    @Test
    public void theGoalsAreToldAboutThePairAndEachPiece() throws Exception {
        // The first goal takes pairs and starts at 2; the second takes single pieces and starts at
        // 5. Combining an area piece with a line piece of colour 3 should take one from the first
        // and two from the second, one for each piece.
        Command pairs = new Command(2);
        pairs.addPair(-1, 3);
        pairs.addPair(-1, 1);
        pairs.setValue(2);
        Command pieces = new Command(1);
        pieces.addPair(-1, -1);
        pieces.setValue(5);
        Device.progressTracker.add(pairs);
        Device.progressTracker.add(pieces);
        combine(1, 3, 3);
        assertEquals(1, pairs.getRemaining());
        assertEquals(3, pieces.getRemaining());
    }
}
