import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game as a player's phone does, in MicroEmulator (headless, 240x320,
 * pointer events) inside the test JVM, and reaches the game's classes, which MicroEmulator loads
 * on its own, through reflection. Every start gets a new class loader, so the game's statics
 * start fresh.
 *
 * <p>The record store: Headless keeps it in memory by default, a new empty one per start. To keep
 * it across a restart in the same JVM, {@link #start(File)} passes {@code --rms file}, which
 * makes MicroEmulator write it to files under {@code Config.getConfigPath()} (normally
 * ~/.microemulator); that path is pointed at the given directory through Config's private
 * {@code meHome}, so the tests never touch the user's home.
 */
final class Phone {

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_5 = 53;
    static final String RECORD = "/bb_rec.sav";

    final ClassLoader game;
    final Object midlet;

    private Phone(Object midlet) {
        this.midlet = midlet;
        this.game = midlet.getClass().getClassLoader();
    }

    /** Starts the MIDlet with a fresh memory record store and waits until its loop runs. */
    static Phone start() throws Exception {
        return start(null);
    }

    /** Starts the MIDlet; with rmsHome the record store is kept in files there (see above). */
    static Phone start(File rmsHome) throws Exception {
        return start(rmsHome, 240, 320);
    }

    /** Starts the MIDlet on a screen of the given size. */
    static Phone start(File rmsHome, int width, int height) throws Exception {
        Object before = MIDletBridge.getCurrentMIDlet();
        String rms = "memory";
        if (rmsHome != null) {
            Field home = Config.class.getDeclaredField("meHome");
            home.setAccessible(true);
            home.set(null, rmsHome);
            rms = "file";
        }
        Headless.main(new String[]{"--quiet", "--rms", rms, "--resizableDevice", "" + width, "" + height, "--propertiesjad",
                "target/game.jad", "--appclasspath", "target/classes", "GameMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Ends the game loop, as the game's own quit does (state -1); a dead loop is left as it is. */
    void quit() throws Exception {
        set("GameBase", "state", -1);
        for (int n = 0; n < 100 && !destroyed(); n++) {
            Thread.sleep(20);
        }
    }

    /** True once the game's MIDlet is no longer the phone's current one (notifyDestroyed). */
    boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    // -- the game's fields and methods

    Class<?> type(String name) throws Exception {
        return Class.forName(name, true, game);
    }

    Object get(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    int i(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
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
                    // a method handle, not Method.invoke: after a few calls Method.invoke makes an
                    // accessor class, which MicroEmulator's class loader refuses (IllegalAccessError)
                    m.setAccessible(true);
                    Object[] all = new Object[args.length + (target == null ? 0 : 1)];
                    System.arraycopy(args, 0, all, all.length - args.length, args.length);
                    if (target != null) {
                        all[0] = target;
                    }
                    try {
                        return MethodHandles.lookup().unreflect(m).invokeWithArguments(all);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new IllegalStateException(t);
                    }
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    int state() throws Exception {
        return i("GameBase", "state");
    }

    Canvas canvas() throws Exception {
        return (Canvas) get("GameBase", "canvas");
    }

    /** The save record as the phone's record store holds it, or null when there is none. */
    byte[] record() throws Exception {
        for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            if (name.equals(RECORD)) {
                RecordStore store = RecordStore.openRecordStore(RECORD, false);
                try {
                    return store.getRecord(1);
                } finally {
                    store.closeRecordStore();
                }
            }
        }
        return null;
    }

    // -- input

    /** Presses and releases a key on the canvas, as the phone's keypad does. */
    void key(int keyCode) throws Exception {
        invoke(canvas().getClass(), canvas(), "keyPressed", keyCode);
        invoke(canvas().getClass(), canvas(), "keyReleased", keyCode);
        settle();
    }

    /** Presses the phone's key for a game action (Canvas.UP, FIRE...). */
    void press(int gameAction) throws Exception {
        key(canvas().getKeyCode(gameAction));
    }

    /** Presses the screen, holds it for a frame of the game, releases it. */
    void tap(int x, int y) throws Exception {
        invoke(canvas().getClass(), canvas(), "pointerPressed", x, y);
        settle();
        invoke(canvas().getClass(), canvas(), "pointerReleased", x, y);
        settle();
    }

    /**
     * Waits until the game loop has run a whole frame with the input given so far: GameBase hands
     * the input that arrived to the next frame and drops it at the start of the one after.
     */
    void settle() throws Exception {
        waitFor("the game to take the input", () -> {
            for (String f : new String[]{"keyArrived", "keyReleased"}) {
                for (boolean b : (boolean[]) get("GameBase", f)) {
                    if (b) {
                        return false;
                    }
                }
            }
            for (String f : new String[]{"pointerArrived", "pointerEvents"}) {
                for (int p : (int[]) get("GameBase", f)) {
                    if (p != -1) {
                        return false;
                    }
                }
            }
            return true;
        });
        frames(1);
    }

    /** Moves a menu's selection to a row with the down key, then presses fire. */
    void pick(int row) throws Exception {
        for (int n = 0; i("ItemMenu", "selectedIndex") != row; n++) {
            if (n > 8) {
                throw new AssertionError("the menu selection does not reach row " + row);
            }
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    /** Taps the middle of a menu row. */
    void tapRow(int row) throws Exception {
        tap(i("ItemMenu", "startX") + i("ItemMenu", "itemWidth") / 2,
                i("ItemMenu", "startY") + row * i("ItemMenu", "rowStride") + i("ItemMenu", "itemHeight") / 2);
    }

    // -- time

    /** Lets the game loop run a few frames. */
    void frames(int count) throws InterruptedException {
        Thread.sleep(40L * count);
    }

    /** Waits for a condition, failing after 10 s (a stuck or dead game loop). */
    void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what + " (state " + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the game is in a state, failing after a while. */
    void waitForState(int wanted) throws Exception {
        waitFor("state " + wanted, () -> state() == wanted);
        frames(3);
    }

    // -- navigation shared by the tests

    /** The splash waits 3 s by the clock and takes no input: its start time is moved back. */
    void skipSplash() throws Exception {
        waitFor("the splash", () -> get("MainScreen", "splashSprite") != null);
        set("MainScreen", "phaseStartTime", 0L);
    }

    /** From the start: the first language, no sound, to the help screen. */
    static Phone toHelp() throws Exception {
        Phone phone = start();
        phone.skipSplash();
        phone.waitForState(1);
        phone.pick(0);
        phone.waitForState(2);
        phone.pick(0);
        phone.waitForState(3);
        return phone;
    }

    /** From the start to the help screen, then on to the main menu. */
    static Phone toMainMenu() throws Exception {
        Phone phone = toHelp();
        phone.press(Canvas.FIRE);
        phone.waitForState(4);
        return phone;
    }

    /** From the main menu to the intro of the first level. */
    void toIntro() throws Exception {
        pick(0);
        waitForState(13);
        press(Canvas.FIRE);
        waitForState(10);
    }

    /** From a level intro through its pages and the loading to the board, its item dialog closed. */
    void toBoard() throws Exception {
        while (state() == 10) {
            key(SOFT_RIGHT);
        }
        waitForState(11);
        if ((Boolean) get("Device", "overlayVisible")) {
            key(SOFT_RIGHT);
        }
        waitForIdle();
    }

    /** Waits until the board is still and takes input, two samples a few frames apart. */
    void waitForIdle() throws Exception {
        waitFor("a still board", () -> idle() && sleep() && idle());
    }

    boolean idle() throws Exception {
        return state() != 11 || !(Boolean) get("Device", "inputLocked") && !(Boolean) get("Device", "scanPending")
                && !(Boolean) get("Device", "dropPending") && !(Boolean) get("Device", "slidePending");
    }

    private boolean sleep() throws InterruptedException {
        frames(3);
        return true;
    }

    /** The subtype of the piece in a board cell, -1 for none. */
    int piece(int col, int row) throws Exception {
        Object a = cell(col, row);
        return a == null ? -1 : (Integer) get(a, "subType");
    }

    Object cell(int col, int row) throws Exception {
        return ((Object[]) ((Object[]) get("Device", "cellGrid"))[col])[row];
    }

    /** Taps the middle of a board cell. */
    void tapCell(int col, int row) throws Exception {
        int[] b = (int[]) get("Device", "boardBounds");
        int w = i("Device", "cellWidth");
        tap(b[0] + col * w + w / 2, b[1] + row * i("Device", "cellHeight") + w / 2);
    }
}
