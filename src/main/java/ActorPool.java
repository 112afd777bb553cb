/**
 * A fixed-size stack of spare actors: put returns one, take hands one out again.
 */
public class ActorPool {

    private final Actor[] actors;
    private int size = 0;

    public ActorPool(int capacity) {
        actors = new Actor[capacity];
    }

    public void put(Actor actor) {
        actors[size++] = actor;
    }

    public Actor take() {
        Actor actor = actors[--size];
        actors[size] = null;
        return actor;
    }
}
