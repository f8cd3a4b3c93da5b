import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Visiting players: the guessing game and its coins, the own card, the motto. Tab 1 and the town
 * menu's motto row open only for a world that is online, so the world is set up as a sync leaves it
 * (a second player, the item tags) and the screens are opened as those rows open them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.firstStart();
        Vector tag = new Vector();
        tag.addElement("Seashell");
        tag.addElement(new Integer(0));
        DCTreat.tagNames.put(new Integer(1), tag);
        DCTreat.world.setPlayerCount(2);
        DCTreat.world.player(1).name = "Robin";
    }

    /** Answers the statement on screen 5 rightly or wrongly and waits for the verdict. */
    static void answer(boolean right) throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("resultCode");
        f.setAccessible(true);
        boolean yes = DCTreat.world.player(1).eventValue(f.getInt(DCTreat.menu)) == 1;
        Phone.press(yes == right ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        Phone.reach(right ? 3 : 4);
    }

    @Test
    public void a_theGuessingGamePaysCoinsForRightAnswers() throws Exception {
        DCTreat.menu.nextScreen = 1002;
        Phone.reach(1002);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.reach(0);
        assertTrue(Phone.hubText(), Phone.hubText().startsWith("Robin|"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(5);
        answer(false);
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(6);
        assertTrue(Phone.hubText().startsWith("About you|"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(5);
        answer(true);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(2);
        assertEquals("Robin|You got 1 answer right.|", Phone.hubText());
        int coins = DCTreat.player.getTotal();
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(1002);
        assertEquals(coins + 25, DCTreat.player.getTotal());
        assertTrue(DCTreat.scoreChanged);
    }

    @Test
    public void b_theOwnCardAndBack() throws Exception {
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.reach(1);
        assertEquals("You|\\n\"Hello!\"|", Phone.hubText());
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(1002);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(1001);
        assertEquals(1, Phone.tab());
        Phone.press(Phone.UP);
        assertEquals(0, Phone.tab());
    }

    @Test
    public void c_editTheMotto() throws Exception {
        DCTreat.menu.nextScreen = 10;
        Phone.reach(10);
        Phone.press(8);
        Phone.press(8);
        Phone.press(8);
        Phone.press(8);
        Phone.press(8);
        Phone.press(8);
        Phone.type("Hi all");
        Phone.press(Phone.FIRE);
        Phone.reach(9);
        assertEquals("Motto|Your new motto:\\n\"Hi all\"|", Phone.hubText());
        assertEquals("Hi all", DCTreat.player.getNickname());
        assertTrue(DCTreat.nameChanged);
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(68);
    }
}
