import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The wardrobe: items per slot, equipping, the locked notice, the save on leaving, items paid by coins. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WardrobeTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.firstStart();
    }

    @Test
    public void a_equipAnUnlockedItemAndLeaveSavesTheOutfit() throws Exception {
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.reach(11);
        assertTrue(Phone.hubText(), Phone.hubText().startsWith("Hats|No hat|Baseball cap|Sun hat|"));
        int hat = DCTreat.player.getRow(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("the cap is worn", DCTreat.player.getRow(0) != hat);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.reach(104);
        assertTrue(Phone.hubText().startsWith("Locked|"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(11);
        Phone.press(Phone.RIGHT);
        Phone.reach(12);
        assertTrue(Phone.hubText().startsWith("Hair|"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(1001);
        assertEquals(DCTreat.player.getRow(0), new Player(new Avatar("", 0, true)).player(0).getRow(0));
    }

    @Test
    public void b_coinsFromPlayUnlockTheNextItem() throws Exception {
        int unlocked = DCTreat.player.unlockedCount();
        // Row 6 (the first item that costs) costs 315 coins.
        Phone.canvas.recordPlayTime(315, true);
        assertEquals(315, DCTreat.player.getTotal());
        assertEquals(unlocked + 1, DCTreat.player.unlockedCount());
        assertEquals(315, new Player(new Avatar("", 0, true)).player(0).getTotal());
    }
}
