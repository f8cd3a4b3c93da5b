/*
 * Drives one shared phone session through two hub screens, the town status and the collections,
 * with the second test starting where the first ends. The class start runs once and NAME_ASCENDING
 * runs a_ before b_, so b_ starts from screen 1001, where a_ ends, and its LEFT press moves from
 * tab 3 to tab 4. hubText gives a screen's texts, each followed by '|'.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The town status (tab 3) and the collections (tab 4): the card game's statistics and the own items. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CollectionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.firstStart();
    }

    /**
     * The canvas has no accessor for statsPage, so the private field is read on the running canvas
     * by reflection.
     */
    static int statsPage() throws Exception {
        java.lang.reflect.Field f = BaseCanvas.class.getDeclaredField("statsPage");
        f.setAccessible(true);
        return f.getInt(Phone.canvas);
    }

    @Test
    public void a_townStatus() throws Exception {
        Phone.press(Phone.LEFT);
        assertEquals(3, Phone.tab());
        Phone.press(Phone.FIRE);
        Phone.reach(69);
        assertTrue(Phone.hubText(), Phone.hubText().startsWith("My town|Next level:|"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(1001);
    }

    @Test
    public void b_statisticsAndOwnItems() throws Exception {
        Phone.press(Phone.LEFT);
        assertEquals(4, Phone.tab());
        Phone.press(Phone.FIRE);
        Phone.reach(85);
        assertEquals("Scores|Statistics|My items|", Phone.hubText());
        Phone.press(Phone.FIRE);
        assertEquals("the card game's statistics", 0, statsPage());
        Phone.press(Phone.RIGHT);
        assertEquals(1, statsPage());
        Phone.press(Phone.RIGHT_SOFT);
        // After RIGHT_SOFT the statistics are closed and the page reads -1, before screen 85 is
        // shown again.
        assertEquals(-1, statsPage());
        Phone.reach(85);
        // DOWN then FIRE opens screen 48, which for a fresh profile only says that no items are
        // collected.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.reach(48);
        assertEquals("My items|You have not collected any items yet.|", Phone.hubText());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(85);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(1001);
    }
}
