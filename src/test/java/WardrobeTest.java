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
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && !Phone.canvas.isInStack(0); i++) {
            Phone.sleep(50);
        }
        Phone.waitState(0);
        // Row 6 (the first item that costs, a shirt) costs 315 coins.
        Phone.canvas.addPoints(315, true);
        assertEquals(315, DCTreat.player.getTotal());
        assertEquals(unlocked + 1, DCTreat.player.unlockedCount());
        assertEquals(315, new Player(new Avatar("", 0, true)).player(0).getTotal());
        // The points are the town's too: at 2700 its level rises to 2, whose items coins then pay.
        Phone.canvas.addPoints(2385, true);
        assertEquals(2, new Player(new Avatar("", 0, true)).level);
        assertTrue("row 13 (level 2) paid", DCTreat.player.unlockedCount() >= 13);
        // Back in the hub (Exit), the wardrobe's shirts show it unlocked at once.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(1001);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.reach(11);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.reach(13);
        assertTrue(Phone.hubText(), Phone.hubText().indexOf("|" + DCTreat.player.getItemName(6) + "|") > 0);
        assertEquals("the shirt paid for", 0, Phone.hubMenu().getLocked(2));
    }
}
