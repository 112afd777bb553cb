/**
 * One entry of an EventScheduler: an id handed out every period ticks while count is above zero.
 */
public class SchedulerEvent {

    public int id;

    public int period;

    public int count;
}
