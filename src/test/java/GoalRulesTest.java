/*
 * Unit tests for Command goals. Each goal is built directly with the constructor, addPair and
 * setValue or setAmount. Pieces or cleared-tile counts are fed in through apply and applyPair, and
 * the tests check getRemaining and check. Device.score is static state that the tests set by hand.
 * Only the slime test loads a level through Board and writes Device's private placedCount by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level goals (Command): what each type counts and what is still missing. */
public class GoalRulesTest {

    /**
     * A bare Actor with no board or sprite setup; subType holds the kind and targetType the level,
     * the two fields a goal's pairs are matched against.
     */
    private static Actor piece(int kind, int level) {
        Actor piece = new Actor();
        piece.subType = kind;
        piece.targetType = level;
        return piece;
    }

    /**
     * Reads the pairs two at a time as (kind, level): goal(2, 5, 4, 3, -1, 1) adds (4, 3), then
     * (-1, 1), then sets the value 5.
     */
    private static Command goal(int type, int value, int... pairs) {
        Command goal = new Command(type);
        for (int i = 0; i < pairs.length; i += 2) {
            goal.addPair(pairs[i], pairs[i + 1]);
        }
        goal.setValue(value);
        return goal;
    }

    @Test
    public void aScoreGoalMissesThePointsNotYetScored() {
        // A score goal takes its target from setAmount and measures Device.score against it: 500 -
        // 300 leaves 200, while 600 gives 0 rather than -100.
        Command goal = new Command(0);
        goal.setAmount(500);
        Device.score = 300;
        assertEquals(200, goal.getRemaining());
        assertFalse(goal.check());
        Device.score = 600;
        assertEquals(0, goal.getRemaining());
        assertTrue(goal.check());
    }

    @Test
    public void aPieceGoalCountsPiecesOfItsKindAndLevel() {
        // Three pieces of kind 2 at level 4 are needed; of the first three applies only the first
        // matches, so 3 - 1 = 2 are left, and the next two finish the goal.
        Command goal = goal(1, 3, 2, 4);
        goal.apply(piece(2, 4));
        goal.apply(piece(2, -1));
        goal.apply(piece(3, 4));
        assertEquals(2, goal.getRemaining());
        goal.apply(piece(2, 4));
        goal.apply(piece(2, 4));
        assertTrue(goal.check());
    }

    @Test
    public void minusOneMatchesAnyKindOrLevel() {
        // Of the four pieces, anyKind matches the first two (level 3) and anyLevel the second and
        // third (kind 5); each counts 2, so 9 - 2 = 7.
        Command anyKind = goal(1, 9, -1, 3);
        Command anyLevel = goal(1, 9, 5, -1);
        for (Actor p : new Actor[]{piece(0, 3), piece(5, 3), piece(5, -1), piece(1, 1)}) {
            anyKind.apply(p);
            anyLevel.apply(p);
        }
        assertEquals(7, anyKind.getRemaining());
        assertEquals(7, anyLevel.getRemaining());
    }

    @Test
    public void aCombinationGoalCountsThePairInEitherOrder() {
        // Only the first two applyPair calls hold both halves, (4, 3) and a level-1 piece, in
        // either order; the two same-half pairs and the single apply add nothing, so 5 - 2 = 3.
        Command goal = goal(2, 5, 4, 3, -1, 1);
        goal.applyPair(piece(4, 3), piece(0, 1));
        goal.applyPair(piece(2, 1), piece(4, 3));
        goal.applyPair(piece(4, 3), piece(4, 3));
        goal.applyPair(piece(2, 1), piece(2, 1));
        goal.apply(piece(4, 3));
        assertEquals(3, goal.getRemaining());
    }

    @Test
    public void aTileGoalCountsClearedTilesOnly() {
        // 12 - 5 leaves 7; a further 8 tiles bring it to 0, not below; a piece does not count
        // toward a tile goal, and a piece goal ignores tile counts.
        Command goal = goal(3, 12);
        goal.apply(5);
        goal.apply(piece(0, -1));
        assertEquals(7, goal.getRemaining());
        goal.apply(8);
        assertEquals(0, goal.getRemaining());
        assertTrue(goal.check());
        Command pieces = goal(1, 2, -1, -1);
        pieces.apply(4);
        assertEquals(2, pieces.getRemaining());
    }

    @Test
    public void aSlimeGoalMissesTheSlimeStillOnTheBoard() throws Exception {
        // Kind-6 pieces sit at (0, 0) and (1, 1); the goal's remaining count follows placedCount
        // (3) rather than its value 1, drops to 2 once the piece at (0, 0) is settled, and check
        // passes only after placedCount falls to 1.
        Board.load(1);
        Board.lay("6", ".6");
        Board.set(Device.class, "placedCount", 3);
        Command goal = goal(1, 1, 6, -1);
        assertEquals(3, goal.getRemaining());
        Board.call("settleSprite", Board.at(0, 0), false);
        assertEquals(2, goal.getRemaining());
        assertFalse(goal.check());
        Board.set(Device.class, "placedCount", 1);
        assertTrue(goal.check());
    }
}
