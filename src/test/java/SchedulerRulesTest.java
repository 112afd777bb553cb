/*
 * Tests EventScheduler's picks by calling addEvent(id, period, count), setCooldown and nextEvent
 * directly and counting which ids come back. The cases cover: picking only the events that are
 * due, capping each event at its count, holding back picks during a cooldown, and the fallback
 * order used when nothing is due; -1 means nothing was picked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The spawn picks of EventScheduler. */
public class SchedulerRulesTest {

    /**
     * Used as a count so that an event is never spent within a test's few hundred picks.
     */
    private static final int ALWAYS = Integer.MAX_VALUE;

    private static int[] picks(EventScheduler s, int count) {
        int[] ids = new int[count];
        for (int i = 0; i < count; i++) {
            ids[i] = s.nextEvent();
        }
        return ids;
    }

    @Test
    public void onlyEventsDueByTheirPeriodArePickedWhenSeveralAreDue() {
        EventScheduler s = new EventScheduler(3);
        s.addEvent(1, 1, ALWAYS);
        s.addEvent(2, 1, ALWAYS);
        s.addEvent(3, 5000, ALWAYS);
        int[] seen = new int[4];
        // 300 picks are enough for both due events to appear; meanwhile event 3, with period 5000,
        // must not come up even once.
        for (int id : picks(s, 300)) {
            seen[id]++;
        }
        assertEquals(0, seen[3]);
        assertTrue(seen[1] > 0 && seen[2] > 0);
    }

    @Test
    public void anEventIsPickedNoMoreOftenThanItsCount() {
        EventScheduler s = new EventScheduler(2);
        s.addEvent(1, 1, 2);
        s.addEvent(2, 1, 3);
        int[] seen = new int[3];
        for (int id : picks(s, 5)) {
            seen[id]++;
        }
        // Five picks use up exactly the counts 2 and 3, so the scheduler has nothing left and the
        // next two picks return -1.
        assertArrayEquals(new int[]{0, 2, 3}, seen);
        assertArrayEquals(new int[]{-1, -1}, picks(s, 2));
    }

    @Test
    public void aSpentEventIsNotPickedWhenAnotherFallsDue() {
        // Run 40 times because the choice among due events varies from run to run (the first test
        // expects both ids to show up), so a single passing run would not show that spent event 1
        // is always skipped.
        for (int trial = 0; trial < 40; trial++) {
            EventScheduler s = new EventScheduler(2);
            s.addEvent(1, 1, 1);
            s.addEvent(2, 2, 5);
            assertEquals(1, s.nextEvent());
            assertEquals("trial " + trial, 2, s.nextEvent());
        }
    }

    @Test
    public void aCooldownHoldsBackThePickAfterAnEvent() {
        EventScheduler s = new EventScheduler(1);
        s.addEvent(1, 1, ALWAYS);
        s.setCooldown(60000);
        assertEquals(1, s.nextEvent());
        assertEquals(-1, s.nextEvent());
    }

    @Test
    public void withNothingDueTheFallbackWalksTheEventsInTurnSkippingSpentOnes() {
        EventScheduler s = new EventScheduler(3);
        s.addEvent(1, 5000, ALWAYS);
        s.addEvent(2, 5000, 0);
        s.addEvent(3, 5000, ALWAYS);
        // None of the events is due with period 5000, and event 2 has count 0, so the fallback
        // alternates between 3 and 1, starting at 3; a scheduler whose only event is spent returns
        // -1.
        assertArrayEquals(new int[]{3, 1, 3, 1}, picks(s, 4));
        EventScheduler spent = new EventScheduler(1);
        spent.addEvent(1, 5000, 0);
        assertEquals(-1, spent.nextEvent());
    }
}
