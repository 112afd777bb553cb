/*
 * Tests scanLine's run finding and scanMatches' grouping, specials, scoring, tile and stone
 * effects, on level 1 reloaded before each test. Board.lay draws each board, and the load resets
 * score, comboCount and needRescan. The scores follow a pattern: a group of 3, 4 or 5 is worth 10,
 * 20 or 30 per piece. That total is multiplied by the combo count after the pass increments it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Run finding (scanLine), grouping, specials and scoring of scanMatches. */
public class MatchRulesTest {

    /**
     * Reloading gives each test an empty level and zeroed static counters.
     */
    @Before
    public void emptyLevel() throws Exception {
        Board.load(1);
    }

    /**
     * start receives the column and row of the run's first cell, its leftmost or topmost.
     */
    private static boolean run(int col, int row, boolean horizontal, int[] start) {
        return Device.scanLine(col, row, horizontal, null, -1, -1, start);
    }

    @Test
    public void aRunOfThreeIsFoundFromEachOfItsCellsWithItsStart() {
        // Colour 4 fills row 0 from column 2 to 4, and colour 5 fills column 0 from row 5 to 7.
        Board.lay("..444", "", "", "", "", "5", "5", "5");
        int[] start = new int[2];
        for (int col = 2; col <= 4; col++) {
            assertTrue(run(col, 0, true, start));
            assertArrayEquals(new int[]{2, 0}, start);
            assertFalse(run(col, 0, false, start));
        }
        // Scanning from the middle of the vertical run still reports its top cell, (0, 5).
        assertTrue(run(0, 6, false, start));
        assertArrayEquals(new int[]{0, 5}, start);
    }

    @Test
    public void twoInARowAreNoRun() {
        // The background piece in column 4 splits the colour-4 pieces into a pair and a single.
        Board.lay("..44.4");
        assertFalse(run(2, 0, true, null));
        assertFalse(run(5, 0, true, null));
    }

    @Test
    public void aTileThatTakesNoPartBreaksTheRun() {
        Board.lay("..444");
        // A tile value of 3 on the middle cell stops the run from both sides.
        Device.tileMap[3][0] = 3;
        assertFalse(run(2, 0, true, null));
        assertFalse(run(3, 0, true, null));
    }

    @Test
    public void aFinishedPieceStartsNoRun() {
        Board.lay("..444");
        Board.at(2, 0).finishMove();
        assertFalse(run(2, 0, true, null));
    }

    /** Scans once and checks the special made on the cell and that it asks for a rescan. */
    private static void special(int col, int row, int type) {
        // Kind 2 on a piece that is not done marks a freshly made special, and needRescan asks for
        // another pass.
        assertTrue(Device.scanMatches(1));
        assertEquals(type, Board.at(col, row).targetType);
        assertEquals(2, Board.at(col, row).kind);
        assertFalse(Board.at(col, row).done);
        assertTrue(Device.needRescan);
    }

    @Test
    public void aTMakesAnAreaPiece() {
        // Row 0 from column 2 to 4 meets column 3 from row 0 to 2, five pieces; the special goes
        // to (2, 0).
        Board.lay("..444", "...4", "...4");
        special(2, 0, 1);
    }

    @Test
    public void anLMakesAnAreaPiece() {
        // Column 2 from row 1 to 3 meets row 3 from column 2 to 4; the special forms at the top of
        // the vertical arm, (2, 1).
        Board.lay("", "..4", "..4", "..444");
        special(2, 1, 1);
    }

    @Test
    public void fiveInALineMakeAColourPieceThatTheRescanStartsWithoutScoringAgain() {
        Board.lay("", "", "", "", "", "", "", "..44444");
        special(2, 7, 5);
        int scored = Device.score;
        for (int col = 2; col <= 6; col++) {
            // Setting posX to destX moves the pieces onto their targets, so the next pass sees
            // them arrived.
            Board.at(col, 7).posX = Board.at(col, 7).destX;
        }
        assertTrue(Device.scanMatches(1));
        Actor piece = Board.at(2, 7);
        assertEquals(104, piece.kind);
        assertEquals(5, piece.targetType);
        assertEquals(-1, piece.subType);
        for (int col = 3; col <= 6; col++) {
            assertTrue(Board.at(col, 7).done);
        }
        // The second pass turns the colour piece into kind 104 with subType -1 and clears the
        // other four without adding to the score.
        assertEquals(scored, Device.score);
        assertFalse(Device.needRescan);
    }

    @Test
    public void fourAcrossMakeAColumnPiece() {
        Board.lay("", "", "..4444");
        special(2, 2, 4);
    }

    @Test
    public void fourDownMakeARowPiece() {
        Board.lay("", ".4", ".4", ".4", ".4");
        special(1, 1, 3);
    }

    @Test
    public void theSpecialFormsOnThePickedPieceOfTheRun() {
        // Part 0 of the cursor picks (4, 2), so the column piece forms there instead of at the
        // run's left end, and (2, 2) stays plain and is sent to (4, 2).
        Board.lay("", "", "..4444");
        Device.playerSprites[0].parts[0] = Board.at(4, 2);
        assertTrue(Device.scanMatches(1));
        assertEquals(4, Board.at(4, 2).targetType);
        assertEquals(-1, Board.at(2, 2).targetType);
        assertEquals(Board.at(4, 2).destX, Board.at(2, 2).destX);
    }

    @Test
    public void aPlainRunIsClearedAndScoresSizeTimesBonus() {
        // Two separate runs of three: 2 groups × 3 pieces × 10 = 60 at combo 1.
        Board.lay("", "", "", "...444", "", "4", "4", "4");
        assertTrue(Device.scanMatches(1));
        for (int col = 3; col <= 5; col++) {
            assertTrue(Board.at(col, 3).done);
        }
        assertTrue(Board.at(0, 6).done);
        // (2, 3) sits next to the run but has a different colour, so it stays.
        assertFalse(Board.at(2, 3).done);
        assertFalse(Device.needRescan);
        assertEquals(2 * 3 * 10, Device.score);
        assertEquals(1, Device.comboCount);
    }

    @Test
    public void aRunOfFourScoresAsOneGroupOfFour() {
        Board.lay("", "", "", "...4444");
        assertTrue(Device.scanMatches(1));
        assertEquals(4 * 20, Device.score);
    }

    @Test
    public void crossingRunsAreOneGroup() {
        // Column 2 from row 1 to 3 and row 2 from column 1 to 3 share (2, 2): one group of 5 × 30
        // = 150.
        Board.lay("", "..4", ".444", "..4");
        assertTrue(Device.scanMatches(1));
        assertEquals(5 * 30, Device.score);
    }

    @Test
    public void theComboMultipliesAndAPassWithoutMatchesEndsIt() {
        Board.lay("", "", "", "...444");
        // The combo goes from 2 to 3 in this pass, so the group scores 3 × 3 × 10 = 90.
        Device.comboCount = 2;
        assertTrue(Device.scanMatches(1));
        assertEquals(3 * 3 * 10, Device.score);
        assertEquals(3, Device.comboCount);
        Board.lay();
        assertFalse(Device.scanMatches(1));
        assertEquals(0, Device.comboCount);
    }

    @Test
    public void aGroupHoldingASpecialPieceScoresThreeTimes() {
        Board.lay("", "", "", "...444");
        // A type-0 special of colour 4 still joins the run, and the group scores 3 × 10 × 3 = 90.
        Board.special(4, 3, 4, 0);
        assertTrue(Device.scanMatches(1));
        assertEquals(3 * 10 * 3, Device.score);
    }

    @Test
    public void aRunOnJellyClearsItAndTellsTheTileGoal() {
        Board.lay("", "", "", "...444");
        // The tile under the run's middle piece is set to 1, and the tile goal is made the
        // tracker's only listener, so the count can drop only here: 5 - 1 = 4.
        Device.tileMap[4][3] = 1;
        Command tiles = new Command(3);
        tiles.setValue(5);
        Device.progressTracker.clear();
        Device.progressTracker.add(tiles);
        Device.scanMatches(1);
        assertEquals(0, Device.tileMap[4][3]);
        assertEquals(4, tiles.getRemaining());
    }

    @Test
    public void aStoneNextToARunTakesOneOfItsTwoHits() {
        // The colour-7 piece below the run's first cell takes one hit; a fresh run laid in row 2
        // gives the second hit and clears it.
        Board.lay("", "", "...444", "...7");
        assertTrue(Device.scanMatches(1));
        assertEquals(1, Board.at(3, 3).steps);
        assertFalse(Board.at(3, 3).done);
        for (int col = 3; col <= 5; col++) {
            Board.at(col, 2).start(false, 4, -1);
        }
        assertTrue(Device.scanMatches(1));
        assertTrue(Board.at(3, 3).done);
    }
}
