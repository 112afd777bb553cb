import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game as a player's phone does, in MicroEmulator (headless, 240x320,
 * pointer events) inside the test JVM, and reaches the game's classes, which MicroEmulator loads
 * on its own, through reflection.
 */
final class Phone {

    static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, FIRE = 8, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final ClassLoader game;

    private Phone(ClassLoader game) {
        this.game = game;
    }

    /** Starts the MIDlet and waits until its loop runs. */
    static Phone start() throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[]{"--quiet", "--resizableDevice", "240", "320", "--propertiesjad", "target/game.jad",
                "--appclasspath", "target/classes", "GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, game);
    }

    Object get(String className, String field) throws Exception {
        Field f = field(type(className), field);
        return f.get(null);
    }

    void set(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a static method of the game, on the test thread. */
    Object call(String className, String method, Object... args) throws Exception {
        return invoke(type(className), null, method, args);
    }

    static Object invoke(Class<?> c, Object target, String method, Object... args) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    int state() throws Exception {
        return (Integer) get("GameBase", "state");
    }

    Object canvas() throws Exception {
        return get("GameBase", "canvas");
    }

    /** Presses and releases a key on the canvas, as the phone's keypad does. */
    void key(int keyCode) throws Exception {
        invoke(canvas().getClass(), canvas(), "keyPressed", keyCode);
        invoke(canvas().getClass(), canvas(), "keyReleased", keyCode);
        frames(3);
    }

    void tap(int x, int y) throws Exception {
        invoke(canvas().getClass(), canvas(), "pointerPressed", x, y);
        frames(3);
        invoke(canvas().getClass(), canvas(), "pointerReleased", x, y);
        frames(3);
    }

    /** Lets the game loop run a few frames. */
    void frames(int count) throws InterruptedException {
        Thread.sleep(40L * count);
    }

    /** Waits until the game is in a state, failing after a while. */
    void waitForState(int wanted) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", not " + wanted);
            }
            Thread.sleep(20);
        }
        frames(3);
    }
}
