import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Visiting players: the guessing game and its coins, the own card, the motto. Tab 1 and the town
 * menu's motto row open only in an online world, so the player goes online with the stand-in
 * server, a second member (Robin) joins the town there, and a sync brings Robin and the item types.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitTest {
    @BeforeClass
    public static void start() throws Exception {
        OnlineTest.firstRun();
        DCTreat.sessionCount = 0;
        OnlineTest.townRow(0);
        Phone.hubKey(41, Phone.LEFT_SOFT);
        assertEquals(1001, Phone.settle());
        StandInServer.Town town = Phone.server.towns.get(DCTreat.world.code);
        StandInServer.Person robin = new StandInServer.Person();
        StandInServer.Person ann = town.members.get(0);
        robin.name = "Robin";
        robin.avatar = new java.util.Hashtable(ann.avatar);
        robin.counts = ann.counts;
        robin.town = town;
        town.members.add(robin);
        Phone.server.people.add(robin);
        // The town's pay table syncs with its left soft key.
        OnlineTest.townRow(3);
        Phone.hubKey(69, Phone.LEFT_SOFT);
        assertEquals(1001, Phone.settle());
        assertEquals(2, DCTreat.world.playerCount);
        for (int i = 0; i < 3 && Phone.tab() != 1; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(1, Phone.tab());
        Phone.sleep(700);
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
        Phone.hubKey(1001, Phone.FIRE);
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
        assertEquals("You|Ann\\n\"Hello!\"|", Phone.hubText());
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
        OnlineTest.townRow(1);
        Phone.reach(10);
        for (int i = 0; i < 6; i++) {
            Phone.press(8);
        }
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
