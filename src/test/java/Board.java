import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Test helper: a real level board in the test class loader, and reflection on private members. */
final class Board {

    private static Phone phone;

    private Board() {
    }

    /** The game, started once: it also sets up the emulated device the test-loaded classes draw on. */
    static synchronized Phone phone() throws Exception {
        if (phone == null) {
            phone = Phone.start();
            // past the splash, the game has read its record and loaded its texts
            phone.waitForState(1);
        }
        return phone;
    }

    /** Loads a level the way the game does (startLevel, then the load steps). */
    static void load(int level) throws Exception {
        phone();
        Device.resetState();
        Device.startLevel(level);
        for (int step = 0; step <= 8; step++) {
            Device.initPhase(step);
            if (Device.gameStatus != 1) {
                throw new IllegalStateException("load step " + step + " failed");
            }
        }
        Device.scanPending = false;
        Device.dropPending = false;
        Device.needRescan = false;
        Device.comboCount = 0;
        Device.score = 0;
    }

    /**
     * Lays pieces on the loaded board, rows top down: a digit is a plain piece of that colour, any
     * other character a piece of the background, colours 0 to 2 laid so that no swap makes a run.
     * Every tile becomes plain.
     */
    static void lay(String... rows) {
        for (int r = 0; r < Device.boardRows; r++) {
            for (int c = 0; c < Device.boardCols; c++) {
                char ch = r < rows.length && c < rows[r].length() ? rows[r].charAt(c) : '.';
                Device.tileMap[c][r] = 0;
                int colour = Character.isDigit(ch) ? ch - '0' : (c + r) % 3;
                at(c, r).start(false, colour, -1);
            }
        }
    }

    static Actor at(int col, int row) {
        return Device.cellGrid[col][row];
    }

    /** Makes the piece at the cell a special piece of the colour and type. */
    static Actor special(int col, int row, int colour, int type) {
        at(col, row).start(true, colour, type);
        return at(col, row);
    }

    /** One node of a level tree in NodeParser's format: type, id, length, attribute and child counts. */
    static byte[] node(int type, int id, int[] attrs, byte[]... kids) {
        int length = 20 + 4 * attrs.length;
        for (byte[] kid : kids) {
            length += kid.length;
        }
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(length);
        b.putInt(type).putInt(id).putInt(length).putInt(attrs.length / 2).putInt(kids.length);
        for (int v : attrs) {
            b.putInt(v);
        }
        for (byte[] kid : kids) {
            b.put(kid);
        }
        return b.array();
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : Device.class.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
