import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas the game is shown on. It owns the back buffer that the game draws into, runs the
 * game loop on its own thread, turns key codes into logical keys and records the pointer.
 * Key releases and pointer presses and releases are collected as they arrive and handed to the
 * game one frame at a time: what arrived before a frame starts is what that frame sees. A key
 * release that the game sends itself from inside a frame is seen by that frame.
 */
public abstract class GameBase extends Canvas implements Runnable {

    /** 0 at start is the splash; -1 ends the game. */
    public static int state = 0;
    public static GameBase canvas;
    /** Draws into the back buffer, which the loop copies to the screen after every frame. */
    public static Graphics graphics;

    public static int pointerX = 0;
    public static int pointerY = 0;

    private static int canvasWidth = 240;
    private static int canvasHeight = 320;
    private static long loopDelay = 15;
    private static long maxPause = 1000;

    // logical keys: 1 up, 2 down, 3 left, 4 right, 5 fire, 7..15 digits 1..9, 16 '*', 17 '#',
    // 18 left soft key, 19 right soft key
    private static final int KEY_COUNT = 20;
    private static final int[] keyCodes = new int[KEY_COUNT];
    private static final boolean[] keyRepeats = new boolean[KEY_COUNT];
    private static final boolean[] keyDown = new boolean[KEY_COUNT];
    private static final boolean[] keyReleased = new boolean[KEY_COUNT];
    private static final boolean[] keyArrived = new boolean[KEY_COUNT];

    private static boolean pointerDown = false;
    // the press and release points of this frame and those arrived since it started; -1: none
    private static final int[] pointerEvents = new int[]{-1, -1, -1, -1};
    private static final int[] pointerArrived = new int[]{-1, -1, -1, -1};

    private static boolean shownPending = false;
    private static boolean hiddenPending = false;

    private static Image backBuffer;
    private static Thread loopThread;

    private final GameMidlet midlet;
    private final Display display;

    protected GameBase(Object midlet, Object display) {
        this.midlet = (GameMidlet) midlet;
        this.display = (Display) display;
        canvas = this;
        backBuffer = Image.createImage(canvasWidth, canvasHeight);
        graphics = backBuffer.getGraphics();
    }

    public static void setCanvasWidth(int width) {
        canvasWidth = width;
    }

    public static void setCanvasHeight(int height) {
        canvasHeight = height;
    }

    public static void setLoopDelay(long ms) {
        loopDelay = ms;
    }

    public static void setMaxPause(long ms) {
        maxPause = ms;
    }

    /** Shows the canvas and starts the loop. */
    public void start() {
        display.setCurrent(this);
        new Thread(this).start();
    }

    public void run() {
        loopThread = Thread.currentThread();
        initGame();
        while (state != -1) {
            long frameStart = System.currentTimeMillis();
            beginFrame();
            renderFrame();
            repaint();
            serviceRepaints();
            long wait = loopDelay - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(Math.max(1, Math.min(wait, maxPause)));
            } catch (InterruptedException e) {
                break;
            }
        }
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** Hands the input that arrived since the last frame to this one and runs pending hooks. */
    private void beginFrame() {
        boolean shown;
        boolean hidden;
        synchronized (keyArrived) {
            for (int k = 0; k < KEY_COUNT; k++) {
                keyReleased[k] = keyArrived[k];
                keyArrived[k] = false;
            }
            for (int i = 0; i < 4; i++) {
                pointerEvents[i] = pointerArrived[i];
                pointerArrived[i] = -1;
            }
            shown = shownPending;
            hidden = hiddenPending;
            shownPending = hiddenPending = false;
        }
        if (hidden) {
            onHide();
        }
        if (shown) {
            onShow();
        }
    }

    /** Called once on the loop thread before the first frame. */
    public void initGame() {
    }

    /** Runs when the canvas is hidden. */
    public void onHide() {
    }

    /** Runs when the canvas is shown. */
    public void onShow() {
    }

    /** Draws one frame into graphics. */
    public abstract void renderFrame();

    protected void showNotify() {
        synchronized (keyArrived) {
            shownPending = true;
        }
    }

    protected void hideNotify() {
        synchronized (keyArrived) {
            hiddenPending = true;
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The game draws a fixed picture, so the phone's own bars are hidden. The back buffer then
     * covers the whole screen the canvas has, so what is drawn with getWidth()/getHeight() shows.
     */
    public void hideAll() {
        setFullScreenMode(true);
        backBuffer = Image.createImage(Math.max(canvasWidth, getWidth()), Math.max(canvasHeight, getHeight()));
        graphics = backBuffer.getGraphics();
    }

    /** Checks that a data pack can be opened before the rest of the data is read from it. */
    public static void setupResource(String name) {
        Util.beginResource(name);
        Util.endResource();
    }

    // -- keys

    /** Binds a key code to a logical key; with repeat set, held-key repeats count as releases. */
    public static void setupKey(boolean repeat, int keyCode, int key) {
        keyCodes[key] = keyCode;
        keyRepeats[key] = repeat;
    }

    private static int keyFor(int keyCode) {
        for (int k = 1; k < KEY_COUNT; k++) {
            if (keyCodes[k] == keyCode) {
                return k;
            }
        }
        return -1;
    }

    public void keyPressed(int keyCode) {
        int k = keyFor(keyCode);
        if (k > 0) {
            keyDown[k] = true;
        }
    }

    public void keyRepeated(int keyCode) {
        int k = keyFor(keyCode);
        if (k > 0 && keyRepeats[k]) {
            synchronized (keyArrived) {
                keyArrived[k] = true;
            }
        }
    }

    public void keyReleased(int keyCode) {
        int k = keyFor(keyCode);
        if (k > 0) {
            keyDown[k] = false;
            synchronized (keyArrived) {
                (Thread.currentThread() == loopThread ? keyReleased : keyArrived)[k] = true;
            }
        }
    }

    public static boolean isKeyDown(int key) {
        return keyDown[key];
    }

    /** True in the frame after the key was released. */
    public static boolean isKeyReleased(int key) {
        return keyReleased[key];
    }

    public static void clearKeys() {
        synchronized (keyArrived) {
            for (int k = 0; k < KEY_COUNT; k++) {
                keyDown[k] = keyReleased[k] = keyArrived[k] = false;
            }
        }
    }

    public static boolean upPressed() {
        return keyReleased[1];
    }

    public static boolean downPressed() {
        return keyReleased[2];
    }

    public static boolean leftPressed() {
        return keyReleased[3];
    }

    public static boolean rightPressed() {
        return keyReleased[4];
    }

    /** Fire or the '5' key. */
    public static boolean firePressed() {
        return keyReleased[5] || keyReleased[11];
    }

    /** The right soft key. */
    public static boolean backPressed() {
        return keyReleased[19];
    }

    // -- pointer

    protected void pointerPressed(int x, int y) {
        synchronized (keyArrived) {
            pointerDown = true;
            pointerX = pointerArrived[0] = x;
            pointerY = pointerArrived[1] = y;
        }
    }

    protected void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    protected void pointerReleased(int x, int y) {
        synchronized (keyArrived) {
            pointerDown = false;
            pointerX = pointerArrived[2] = x;
            pointerY = pointerArrived[3] = y;
        }
    }

    private static boolean inside(int px, int py, int x, int y, int w, int h) {
        return px >= 0 && px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean pointerPressedIn(int x, int y, int w, int h) {
        return inside(pointerEvents[0], pointerEvents[1], x, y, w, h);
    }

    public static boolean pointerReleasedIn(int x, int y, int w, int h) {
        return inside(pointerEvents[2], pointerEvents[3], x, y, w, h);
    }

    public static boolean pointerDownIn(int x, int y, int w, int h) {
        return pointerDown && inside(pointerX, pointerY, x, y, w, h);
    }

    public static void clearPointer() {
        synchronized (keyArrived) {
            pointerDown = false;
            for (int i = 0; i < 4; i++) {
                pointerEvents[i] = pointerArrived[i] = -1;
            }
        }
    }

    // -- settings and the save record

    public static void setSoundOn(boolean on) {
        GameConfig.soundEnabled = on;
    }

    public static boolean isSoundOn() {
        return GameConfig.soundEnabled;
    }

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static void writeByte(byte[] data, int offset, byte value) {
        data[offset] = value;
    }

    /** Big-endian. */
    public static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }
}
