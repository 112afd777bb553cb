/*
 * Tests the level tree as EventTranslator.reset reads it into Device's statics: goals, time and
 * move limits, spawners and the hint rectangle. The goals helper reads the shipped tree after
 * startLevel. parse builds small trees with Board.node and writes them straight into Util's
 * private data and readPos, skipping beginResource and the pack header. Each call overwrites what
 * the last one left in Device.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.Test;

/** The level tree (pack /5 entry 70) as EventTranslator reads it through NodeParser. */
public class LevelTreeTest {

    /** The goals of a level, read from the shipped tree the way loadLevelMap does. */
    private static Vector<?> goals(int level) {
        // startLevel picks the level, and reset reads its block from the tree; the goals end up as
        // the progress tracker's listeners.
        Device.startLevel(level);
        new EventTranslator().reset();
        return Device.progressTracker.getListeners();
    }

    private static Command goal(int level, int index) {
        return (Command) goals(level).elementAt(index);
    }

    /**
     * A score goal (type 0) keeps its target in amount, every other type in value; pair fields the
     * test does not give are expected as -1.
     */
    private static void assertGoal(Command goal, int type, int value, int... pairs) {
        assertEquals(type, goal.getType());
        assertEquals(value, type == 0 ? goal.getAmount() : goal.getValue());
        int[] expected = {-1, -1, -1, -1};
        System.arraycopy(pairs, 0, expected, 0, pairs.length);
        assertArrayEquals(expected, new int[]{goal.firstKind(), goal.firstLevel(), goal.secondKind(), goal.secondLevel()});
    }

    /** Parses a tree built here, after a reset for a level the shipped tree does not have. */
    private static void parse(byte[] tree) throws Exception {
        // The trees built here give their level block the id 51.
        Device.levelIndex = 50;
        EventTranslator translator = new EventTranslator();
        translator.reset();
        // The tree goes in with no pack header, so NodeParser reads the root node from byte 0.
        Board.set(Util.class, "data", tree);
        Board.set(Util.class, "readPos", 0);
        new NodeParser().parseNode(translator);
    }

    /**
     * Going through Number reads the limit fields whether they are int or long.
     */
    private static long limit(String field) throws Exception {
        return ((Number) Board.get(Device.class, field)).longValue();
    }

    @Test
    public void theLevelsBlockIsPickedByItsId() {
        // Levels 0 and 8 each hold one score goal, of 1000 and 1200; level 4 holds two goals.
        assertEquals(1, goals(0).size());
        assertGoal(goal(0, 0), 0, 1000);
        assertEquals(1, goals(8).size());
        assertGoal(goal(8, 0), 0, 1200);
        assertEquals(2, goals(4).size());
    }

    @Test
    public void timeLimitsAreInMillisecondsAndMoveLimitsInMovesAndMinusOneIsOff() throws Exception {
        // The limit a level does not use reads -99: level 0 has 180000 ms and no move limit, level
        // 1 has 30 moves and no time limit.
        goals(0);
        assertEquals(180000, limit("timeLeftMs"));
        assertEquals(-99, limit("movesLeft"));
        goals(1);
        assertEquals(-99, limit("timeLeftMs"));
        assertEquals(30, limit("movesLeft"));
    }

    @Test
    public void aPairOfKeysGivesOnePieceOnceBothHalvesAreThere() {
        // Level 4: a combination goal of value 1 for (4, 3) with (3, 1), then a goal of 10 kind-0
        // pieces at any level.
        assertGoal(goal(4, 0), 2, 1, 4, 3, 3, 1);
        assertGoal(goal(4, 1), 1, 10, 0, -1);
    }

    @Test
    public void aSingleKeyGivesAPieceAtOnce() {
        assertGoal(goal(7, 0), 1, 5, 7, -1);
        assertGoal(goal(10, 0), 1, 4, 8, -1);
    }

    @Test
    public void theTileGoalGetsItsValue() {
        assertGoal(goal(5, 0), 3, 12);
    }

    @Test
    public void aSecondKeyAfterASingleKeyIsSkippedAndAHalfWaitsInEitherOrder() throws Exception {
        // Root 20, level block 21 with id 51, and two goal nodes whose attributes are (key, value)
        // pairs; the expected result is a piece goal of 4 and a combination goal of 2 for (1, 1)
        // with (5, 3).
        parse(Board.node(20, 0, new int[0], Board.node(21, 51, new int[0],
                Board.node(25, 0, new int[]{20, 13, 10, 3, 27, 4}),
                Board.node(23, 0, new int[]{20, 12, 10, 2, 10, 6, 20, 14, 27, 2}))));
        Vector<?> goals = Device.progressTracker.getListeners();
        assertGoal((Command) goals.elementAt(0), 1, 4, 6, -1);
        assertGoal((Command) goals.elementAt(1), 2, 2, 1, 1, 5, 3);
    }

    @Test
    public void theParseStopsAfterTheLevelsBlockInsideAGroup() throws Exception {
        // The level block sits in a group (type 19) and is followed by a score node and a second
        // group; neither is read, so no goal appears.
        parse(Board.node(20, 0, new int[0],
                Board.node(19, 0, new int[0], Board.node(21, 51, new int[0]), Board.node(26, 0, new int[]{27, 500})),
                Board.node(19, 0, new int[0])));
        assertEquals(0, Device.progressTracker.getListeners().size());
    }

    @Test
    public void theHintIsShiftedByTheCutOffRows() throws Exception {
        // A fresh hintRect, and the board height and slot height the shift depends on, are set
        // before the parse.
        Board.set(Device.class, "hintRect", new int[4]);
        Device.boardRows = 8;
        Device.tileSlotH = 10;
        parse(Board.node(20, 0, new int[0], Board.node(21, 51, new int[]{42, 2, 41, 3, 44, 2, 43, 1})));
        assertArrayEquals(new int[]{2, 1, 2, 0}, (int[]) Board.get(Device.class, "hintRect"));
    }

    /** The (id, period, count) entries of a spawner. */
    private static int[] entries(String spawner) throws Exception {
        // EventScheduler's events list is private, so it is read by reflection and flattened into
        // (id, period, count) triples.
        Object scheduler = Board.get(Device.class, spawner);
        java.lang.reflect.Field field = EventScheduler.class.getDeclaredField("events");
        field.setAccessible(true);
        Vector<?> events = (Vector<?>) field.get(scheduler);
        int[] flat = new int[3 * events.size()];
        for (int i = 0; i < events.size(); i++) {
            SchedulerEvent e = (SchedulerEvent) events.elementAt(i);
            flat[3 * i] = e.id;
            flat[3 * i + 1] = e.period;
            flat[3 * i + 2] = e.count;
        }
        return flat;
    }

    @Test
    public void spawnerSlotsAreMappedAndMissingPieceSlotsGetTheDefaults() throws Exception {
        final int all = Integer.MAX_VALUE;
        // Level 11's item spawner holds ids 0 to 5. Level 10's level spawner holds one set entry
        // and two with id -1 for the missing slots, and no spawner 1 exists.
        goals(11);
        assertArrayEquals(new int[]{0, 1, all, 1, 1, all, 2, 1, all, 3, 1, all, 4, 1, all, 5, 23, all},
                entries("itemSpawner"));
        goals(10);
        assertArrayEquals(new int[]{8, 4, 3, -1, 1, all, -1, 1, all}, entries("levelSpawner"));
        assertFalse(Device.hasSpawner(1));
    }
}
