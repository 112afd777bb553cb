import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Stars at the end of a level (computeStars): time and moves rated apart, then averaged. */
public class StarRulesTest {

    /** Limits of 120 s and 30 moves, of which the given amounts are used; -99 turns a limit off. */
    private static int stars(long msUsed, int movesUsed) throws Exception {
        Device.setTimeLeft(msUsed == -99 ? -99 : 120000);
        Device.setMoveLimit(movesUsed == -99 ? -99 : 30);
        if (msUsed != -99) {
            Board.set(Device.class, "timeLeftMs", 120000 - msUsed);
        }
        if (movesUsed != -99) {
            Board.set(Device.class, "movesLeft", 30 - movesUsed);
        }
        return Device.computeStars();
    }

    @Test
    public void usingLessThanHalfGivesThree() throws Exception {
        assertEquals(3, stars(59999, 14));
    }

    @Test
    public void usingHalfToTwoThirdsGivesTwo() throws Exception {
        assertEquals(2, stars(60000, 15));
        assertEquals(2, stars(79999, 19));
    }

    @Test
    public void usingTwoThirdsOrMoreGivesOne() throws Exception {
        assertEquals(1, stars(80000, 20));
        assertEquals(1, stars(120000, 30));
    }

    @Test
    public void timeAndMovesAreRatedApartAndTheAverageRoundsDown() throws Exception {
        assertEquals(2, stars(0, 30));
        assertEquals(2, stars(120000, 0));
        assertEquals(1, stars(60000, 30));
    }

    @Test
    public void aLimitThatIsOffCountsAsThree() throws Exception {
        assertEquals(2, stars(-99, 30));
        assertEquals(2, stars(120000, -99));
        assertEquals(3, stars(-99, -99));
    }
}
