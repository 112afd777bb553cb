import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Reads the game's data packs and gives random numbers. A pack is a classpath resource laid out as
 * an int entry count, an int length per entry, then the entries one after another (big-endian).
 * One pack is open at a time, from beginResource to endResource.
 */
public final class Util {

    private static byte[] data;
    private static int entryCount;
    private static int readPos;

    private static final Random random = new Random();

    private Util() {
    }

    public static void beginResource(String name) {
        InputStream in = Util.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no pack " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            in.close();
            data = out.toByteArray();
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read pack " + name);
        }
        readPos = 0;
        entryCount = intAt(0);
    }

    public static void endResource() {
        data = null;
    }

    private static int intAt(int pos) {
        return ((data[pos] & 0xFF) << 24) | ((data[pos + 1] & 0xFF) << 16) | ((data[pos + 2] & 0xFF) << 8)
                | (data[pos + 3] & 0xFF);
    }

    private static int entryStart(int entry) {
        int pos = 4 + 4 * entryCount;
        for (int i = 0; i < entry; i++) {
            pos += intAt(4 + 4 * i);
        }
        return pos;
    }

    /** Positions readInt and skipBytes at the start of the entry. */
    public static void seekEntry(int entry) {
        readPos = entryStart(entry);
    }

    public static int readInt() throws IOException {
        if (readPos + 4 > data.length) {
            throw new EOFException();
        }
        readPos += 4;
        return intAt(readPos - 4);
    }

    public static void skipBytes(int count) throws IOException {
        if (readPos + count > data.length) {
            throw new EOFException();
        }
        readPos += count;
    }

    /** A copy of the whole entry. */
    public static byte[] readBytes(int entry) {
        byte[] bytes = new byte[intAt(4 + 4 * entry)];
        System.arraycopy(data, entryStart(entry), bytes, 0, bytes.length);
        return bytes;
    }

    /** From min up to but not including max. */
    public static int randomRange(int min, int max) {
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min);
    }

    public static int generateSessionId() {
        return random.nextInt() & 0x7FFFFFFF;
    }
}
