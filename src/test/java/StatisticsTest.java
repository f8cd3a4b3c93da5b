/*
 * Goes from the card game to the hub and opens the statistics entry on tab 4. It checks that the
 * quick game was counted, that the pages cycle 0, 1, 2 and wrap both ways, and that leaving gives
 * page -1 with the hub's corner colour as before.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The statistics pages from the hub's collections: the table, the pie of game types, the rating bars; back, the hub drawn anew. */
public class StatisticsTest {
    static int statsPage() throws Exception {
        // Reads the private page index by reflection; after leaving the pages the test expects -1.
        java.lang.reflect.Field f = BaseCanvas.class.getDeclaredField("statsPage");
        f.setAccessible(true);
        return f.getInt(Phone.canvas);
    }

    /** The colour shown at the screen's top left. */
    static int corner() {
        return Phone.screen().getRGB(2, 2);
    }

    @Test
    public void pagesShowTheGamesPlayed() throws Exception {
        Phone.start();
        Phone.toCardGame();
        Phone.press(Phone.FIRE);
        Phone.quitLesson();
        Phone.quitLesson();
        Phone.waitState(0);
        Phone.sleep(300);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(1001);
        // Presses LEFT at most five times, until the hub reports tab 4.
        for (int i = 0; i < 5 && Phone.tab() != 4; i++) {
            Phone.press(Phone.LEFT);
        }
        Phone.press(Phone.FIRE);
        Phone.reach(85);
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("statistics");
        f.setAccessible(true);
        assertEquals("the quick game counts in the pie", 1, ((int[]) f.get(null))[4]);
        // The corner pixel is sampled before the pages open, for comparison after returning.
        int hub = corner();
        Phone.press(Phone.FIRE);
        assertEquals(0, statsPage());
        Phone.press(Phone.RIGHT);
        assertEquals(1, statsPage());
        Phone.press(Phone.RIGHT);
        assertEquals(2, statsPage());
        Phone.press(Phone.RIGHT);
        assertEquals("the pages wrap", 0, statsPage());
        Phone.press(Phone.LEFT);
        assertEquals(2, statsPage());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, statsPage());
        Phone.reach(85);
        assertEquals("the hub is drawn again", hub, corner());
    }
}
