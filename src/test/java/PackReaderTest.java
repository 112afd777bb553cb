/*
 * Tests Util's pack reading on the shipped packs /5 and /6: whole entries, reads from an entry's
 * start, and ends of data. A further test runs EventTranslator.reset on a tree cut off partway
 * through. It uses its own class loader, PackFive, which defines the game's classes afresh, so
 * their statics are separate from the ones other tests share. The loader serves a pack built in
 * the test as /5, and System.out is captured to check what gets logged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The pack reader: an entry read whole and from its start, reads past the end, and what
 * EventTranslator does about them. */
public class PackReaderTest {

    @Test
    public void anEntryIsReadWholeOrIntByIntFromItsStart() throws Exception {
        // The tree is read twice, once as a copy of the whole entry and once int by int after
        // seekEntry: type, id, the length that fills the entry, then the int at byte 12 of the
        // copy.
        Util.beginResource("/5");
        byte[] tree = Util.readBytes(70);
        Util.seekEntry(70);
        // the level tree: its root node (type 20, id 0) fills the whole entry
        assertEquals(20, Util.readInt());
        assertEquals(0, Util.readInt());
        assertEquals(tree.length, Util.readInt());
        assertEquals(ByteBuffer.wrap(tree).getInt(12), Util.readInt());
        // The entry at index Levels.count is expected to be empty.
        assertEquals(0, Util.readBytes(Levels.count).length);
        Util.endResource();
    }

    /** Entry 2 of pack /6 is the last one, 26 bytes long. */
    private static void atLastEntryOfPackSix() {
        Util.beginResource("/6");
        Util.seekEntry(2);
    }

    @Test
    public void anIntPastTheEndThrows() throws Exception {
        atLastEntryOfPackSix();
        // 20 skipped bytes plus one int reach byte 24 of 26; the next int would end at 28. The end
        // checks compare against the whole pack's length, so only the last entry's end is caught.
        Util.skipBytes(20);
        Util.readInt();
        assertThrows(IOException.class, Util::readInt);
    }

    @Test
    public void skippingPastTheEndThrows() throws Exception {
        atLastEntryOfPackSix();
        // Skipping exactly 26 bytes is allowed, since only going past the end throws.
        Util.skipBytes(26);
        assertThrows(IOException.class, () -> Util.skipBytes(1));
    }

    /**
     * Runs EventTranslator.reset in its own copy of the game classes, whose pack /5 holds a level
     * tree cut off inside its third goal.
     */
    @Test
    public void aCutOffTreeIsLoggedAndWhatWasReadIsKept() throws Exception {
        // A level block with id 1 holds three goal nodes; cutting 6 bytes lands inside the third
        // node, the 28-byte type 24 node, while every length field still gives the uncut size.
        byte[] tree = Board.node(20, 0, new int[0], Board.node(21, 1, new int[]{31, 60, 22, -1},
                Board.node(26, 0, new int[]{27, 500}),
                Board.node(25, 0, new int[]{20, 13, 27, 4}),
                Board.node(24, 0, new int[]{27, 9})));
        tree = Arrays.copyOf(tree, tree.length - 6);
        // 71 entries, the first 70 of length 0, so entry 70 starts right after the header and
        // holds the tree.
        ByteBuffer pack = ByteBuffer.allocate(4 + 4 * 71 + tree.length);
        pack.putInt(71);
        for (int i = 0; i < 70; i++) {
            pack.putInt(0);
        }
        pack.putInt(tree.length).put(tree);
        ClassLoader game = new PackFive(pack.array());

        // Whatever reset prints is captured, and the finally block puts System.out back even if
        // reset throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            Class<?> translator = game.loadClass("EventTranslator");
            translator.getMethod("reset").invoke(translator.getDeclaredConstructor().newInstance());
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains("parse binary"));

        // Device is fetched through the same loader to reach that copy's statics; its types differ
        // from the test loader's, so all access is by reflection.
        Class<?> device = game.loadClass("Device");
        Object tracker = device.getField("progressTracker").get(null);
        Vector<?> goals = (Vector<?>) tracker.getClass().getMethod("getListeners").invoke(tracker);
        int[] read = new int[goals.size()];
        for (int i = 0; i < read.length; i++) {
            read[i] = (Integer) Phone.invoke(goals.elementAt(i).getClass(), goals.elementAt(i), "getType");
        }
        // All three goals are kept, the one whose node was cut off included; the piece goal keeps
        // its value 4.
        assertArrayEquals(new int[]{0, 1, 3}, read);
        assertEquals(4, Phone.invoke(goals.elementAt(1).getClass(), goals.elementAt(1), "getValue"));
        java.lang.reflect.Field time = device.getDeclaredField("timeLeftMs");
        time.setAccessible(true);
        // The 60 in the level block's attributes comes back as 60000 ms.
        assertEquals(60000L, time.get(null));
    }

    /** Loads the game's classes on its own, and serves the given bytes as pack /5. */
    private static final class PackFive extends URLClassLoader {
        /**
         * The bytes returned for resource name "5".
         */
        private final byte[] pack;

        PackFive(byte[] pack) throws Exception {
            // The game classes come from target/classes; anything else is delegated to the test's
            // own loader.
            super(new URL[]{new File("target/classes").toURI().toURL()}, PackReaderTest.class.getClassLoader());
            this.pack = pack;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Classes with no package that exist in target/classes are defined here, child first,
            // so the game gets fresh copies; everything else, test classes included, is delegated.
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c == null && name.indexOf('.') < 0 && findResource(name + ".class") != null) {
                    c = findClass(name);
                }
                return c != null ? c : super.loadClass(name, resolve);
            }
        }

        @Override
        public InputStream getResourceAsStream(String name) {
            // Class.getResourceAsStream("/5") drops the leading slash before asking the loader, so
            // the pack is matched as "5".
            return "5".equals(name) ? new ByteArrayInputStream(pack) : super.getResourceAsStream(name);
        }
    }
}
