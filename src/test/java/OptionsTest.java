/*
 * Tests two options rows on one phone with records in memory. The setup runs the first start and
 * then presses right soft from the tab view to screen 74, where each test begins and ends, in name
 * order. record reads back what a store holds so the tests can check what was written.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The options: the volume kept for the next start, and the reset after its confirm. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.firstStart();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(74);
    }

    /**
     * Opens the store and creates it when it is absent, so a store with no records reads as null
     * instead of failing. Otherwise record id 1 is returned.
     */
    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        rs.closeRecordStore();
        return b;
    }

    @Test
    public void a_volumeIsKept() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.reach(78);
        int volume = Device.volume();
        Phone.press(Phone.LEFT);
        assertEquals(volume - 1, Device.volume());
        // The first byte of the "volume" record must follow the key press at once, so a later
        // start can read the lowered level.
        assertEquals(volume - 1, record("volume")[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(74);
    }

    @Test
    public void b_resetAfterConfirmStartsAnew() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.reach(78);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.reach(37);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(78);
        // Right soft on confirm screen 37 backs out without a reset, so the world record must
        // still exist. Left soft confirms, and after it the store is empty and the player is
        // unregistered.
        assertTrue(record("world") != null);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.reach(37);
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(1003);
        assertEquals(null, record("world"));
        assertFalse(DCTreat.player.isRegistered());
    }
}
