/*
 * Checks the layout that MainScreen writes into saveBuffer and its unlock rules, by calling the
 * game's static methods and reading the buffer back through GameBase.readInt. The record store is
 * shared with the running game, so each test is wrapped: the Before step copies record 1 if the
 * store exists, and the After step writes that copy back, or deletes a store the test created. The
 * buffer is laid out as 12 bytes of header ints, then one 6-byte slot per level, then one flag
 * byte per entry of slotFlags starting at headerSize.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The layout of the save record (MainScreen.saveBuffer) and the unlock rules. */
public class SaveRecordTest {

    private static final String STORE = "/bb_rec.sav";

    /**
     * Three cases drive putTheRecordBack: null means no store existed before the test, so any
     * store left behind is deleted; an empty array means the store existed with no records, so
     * nothing is written back; otherwise these bytes go back into record 1.
     */
    private byte[] kept;

    /** The record store is shared with the running game; its record is put back after each test. */
    private static boolean stored() {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && java.util.Arrays.asList(stores).contains(STORE);
    }

    @Before
    public void keepTheRecord() throws Exception {
        Board.phone();
        if (stored()) {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            // An empty array stands for a store with no records, so the After step leaves that
            // store alone instead of calling setRecord on a record that is not there.
            kept = store.getNumRecords() > 0 ? store.getRecord(1) : new byte[0];
            store.closeRecordStore();
        }
    }

    @After
    public void putTheRecordBack() throws Exception {
        if (kept == null) {
            if (stored()) {
                RecordStore.deleteRecordStore(STORE);
            }
        } else if (kept.length > 0) {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            store.setRecord(1, kept, 0, kept.length);
            store.closeRecordStore();
        }
    }

    private static byte[] tables(String name) throws Exception {
        return (byte[]) Board.get(MainScreen.class, name);
    }

    private static int at(int offset) {
        return GameBase.readInt(MainScreen.saveBuffer, offset);
    }

    @Test
    public void theRecordHoldsTheLanguageTheVersionEachLevelAndTheFlags() throws Exception {
        Board.set(MainScreen.class, "language", 3);
        // Slot n starts at 12 + 6 * n: its byte 0 holds the byte passed here, byte 1 the unlock
        // flag (read in the next test) and bytes 2..5 an int. For level 2 that gives the byte at
        // 24 and the int at 26.
        MainScreen.storeSlot(2, (byte) 3, 123456);
        MainScreen.storeSlot(12, (byte) 1, 77);
        tables("slotFlags")[4] = 1;
        MainScreen.saveRecordStore(true);
        // 90 = 12 header bytes + 13 slots of 6 bytes, and the 11 bytes from 90 to 101 are the flag
        // table, so slotFlags[4] ends up at offset 94.
        assertEquals(90, MainScreen.headerSize);
        assertEquals(101, MainScreen.saveSize);
        assertEquals(3, at(0));
        assertEquals(100, at(8));
        assertEquals(3, MainScreen.saveBuffer[12 + 6 * 2]);
        assertEquals(123456, at(12 + 6 * 2 + 2));
        assertEquals(1, MainScreen.saveBuffer[12 + 6 * 12]);
        assertEquals(77, at(12 + 6 * 12 + 2));
        assertEquals(1, MainScreen.saveBuffer[MainScreen.headerSize + 4]);
        assertEquals(0, MainScreen.saveBuffer[MainScreen.headerSize + 3]);
    }

    @Test
    public void theFirstLevelIsAlwaysOpenAndWinningOpensTheNextOne() throws Exception {
        // This is the game's own table, not a copy, so the fill and the later write to unlocked[0]
        // change the state that packSlotData and unpackSlotData read.
        byte[] unlocked = tables("slotUnlocked");
        java.util.Arrays.fill(unlocked, (byte) 0);
        MainScreen.unlockNext(4);
        MainScreen.unlockNext(12);
        MainScreen.packSlotData();
        byte[] written = new byte[13];
        for (int level = 0; level < 13; level++) {
            written[level] = MainScreen.saveBuffer[12 + 6 * level + 1];
        }
        // unlockNext(4) opens level 5, unlockNext(12) on the last of the 13 levels opens nothing,
        // and level 0 comes out as 1 even though the whole table was zeroed.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0}, written);
        // It is cleared again so the assertion that follows can only pass if unpackSlotData sets
        // level 0 back to 1.
        unlocked[0] = 0;
        MainScreen.unpackSlotData();
        assertEquals(1, unlocked[0]);
        assertEquals(1, unlocked[5]);
        assertEquals(0, unlocked[4]);
    }
}
