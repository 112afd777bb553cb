import java.util.Vector;

/**
 * Picks event ids in a tick-based round, limited by each event's remaining count and an optional
 * wall-clock cooldown.
 */
public class EventScheduler {

	private final Vector events;

	private final Vector readyEvents;

	private int tick;

	private long cooldown = 0;

	private long lastTime = 0;

	public EventScheduler(int capacity) {
		events = new Vector(capacity);
		readyEvents = new Vector(capacity);
		tick = 1;
	}


	public void setCooldown(long cooldownMs) {
		cooldown = cooldownMs;
	}

	/**
	 * period must not be zero, because nextEvent takes tick modulo period. An event is only
	 * returned while its count is above zero.
	 */
	public void addEvent(int id, int period, int count) {
		SchedulerEvent e = new SchedulerEvent();
		e.id = id;
		e.period = period;
		e.count = count;
		events.addElement(e);
	}

	public int nextEvent() {
		long currentTime = System.currentTimeMillis();

		// Any call within the cooldown also moves lastTime forward, so calls spaced closer than
		// the cooldown keep returning -1.
		if (lastTime + cooldown > currentTime) {
			lastTime = currentTime;
			return -1;
		}

		int size = events.size();

		for (int i = 0; i < size; i++) {
			SchedulerEvent e = (SchedulerEvent) events.elementAt(i);

			if (tick % e.period == 0 && e.count > 0) {
				readyEvents.addElement(e);
			}
		}

		advanceTick(1);

		// When at most one event is ready, readyEvents is not cleared, so a lone entry stays there
		// into the next call unless this call spends it. The fallback instead walks events
		// round-robin from the current tick and returns the first one with count left.
		if (readyEvents.size() <= 1) {
			size = events.size();

			for (int i = 0; i < size; i++) {
				SchedulerEvent e = (SchedulerEvent) events.elementAt(tick % size);

				if (e != null && e.count > 0) {
					e.count--;
					if (e.count == 0) {
						readyEvents.removeElement(e);
					}
					lastTime = currentTime;
					return e.id;
				}

				advanceTick(1);
			}
			return -1;
		}

		// Picks one of the several ready events at random, then clears the ready list for the next
		// call.
		int index = Util.randomRange(0, readyEvents.size());

		SchedulerEvent selected = (SchedulerEvent) readyEvents.elementAt(index);

		readyEvents.removeAllElements();

		if (selected != null) {
			selected.count--;
			lastTime = currentTime;
			return selected.id;
		}

		return -1;
	}

	/**
	 * If tick overflows past the int maximum, it wraps back to 1 so the modulo tests stay
	 * non-negative.
	 */
	private void advanceTick(int steps) {
		tick += steps;

		if (tick < 0) {
			tick = 1;
		}
	}

}
