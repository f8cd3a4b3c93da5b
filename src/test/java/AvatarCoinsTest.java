import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** How earned coins pay the wardrobe's items in order: up to the world's level, cheaper below it. */
public class AvatarCoinsTest {
    static Avatar avatar(int level) {
        BaseCanvas.random = new Random();
        Avatar a = new Avatar("", 0, true);
        new Player(a).level = level;
        return a;
    }

    @Test
    public void coinsUnlockOnlyItemsUpToTheWorldLevel() {
        Avatar a = avatar(1);
        assertEquals("rows 0 to 5 are free", 5, a.unlockedCount());
        a.addWinnings(5000);
        // Rows 6 to 12 are level 1 (2630 coins); row 13 is level 2 and stays locked.
        assertEquals(12, a.unlockedCount());
        assertEquals(5000, a.getTotal());
        assertTrue(a.hasPending());
    }

    @Test
    public void itemsBelowTheWorldLevelCostHalf() {
        Avatar low = avatar(1);
        low.addWinnings(158);
        assertEquals(5, low.unlockedCount());
        Avatar high = avatar(2);
        high.addWinnings(158);
        assertEquals("row 6 (315) paid with 158", 6, high.unlockedCount());
    }
}
