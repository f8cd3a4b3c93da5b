/*
 * Runs the world tests against the server that Phone.startOnline brings up, borrowing OnlineTest's
 * first run and its hub helpers so both classes walk the screens the same way. The class setup
 * makes the avatar Ann, resets the session count and takes the town online from town row 0. Name
 * order then runs the join and create test before the lost-session test on that shared phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Worlds with the stand-in server running: joining by code, creating, and a login the server asks for again. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineWorldsTest {
    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        OnlineTest.firstRun();
        // Overrides the count of 4 that firstRun set.
        DCTreat.sessionCount = 0;
        server = Phone.server;
        OnlineTest.townRow(0);
        Phone.hubKey(41, Phone.LEFT_SOFT);
    }

    static void townRow(int row) throws Exception {
        OnlineTest.townRow(row);
    }

    static void waitFor(int screen) throws Exception {
        OnlineTest.waitFor(screen);
    }

    static void backTo(int screen) throws Exception {
        OnlineTest.backTo(screen);
    }

    @Test
    public void a_anUnknownCodeIsToldAndAJoinedWorldIsOneCreatedBefore() throws Exception {
        // The first world's code is kept so that, once a new world named Hill has replaced it,
        // typing that code on row 5 must bring it back, and the menu must then hold two save
        // slots.
        String first = DCTreat.world.code;
        townRow(5);
        Phone.press(Phone.FIRE);
        Phone.type("NOSUCH");
        Phone.press(Phone.DOWN);
        Phone.hubKey(66, Phone.FIRE);
        waitFor(105);
        backTo(66);
        backTo(68);
        backTo(1001);
        townRow(4);
        Phone.hubKey(67, Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.type("Hill");
        Phone.press(Phone.DOWN);
        Phone.hubKey(89, Phone.FIRE);
        Phone.settle();
        assertEquals("Hill", DCTreat.world.name);
        assertTrue(!first.equals(DCTreat.world.code));
        townRow(5);
        Phone.press(Phone.FIRE);
        Phone.type(first);
        Phone.press(Phone.DOWN);
        Phone.hubKey(66, Phone.FIRE);
        Phone.settle();
        assertEquals(first, DCTreat.world.code);
        assertEquals(2, DCTreat.menu.saveSlots.length);
    }

    @Test
    public void b_aLostSessionAsksForTheLoginAgain() throws Exception {
        // With the server's sessions cleared, the next sync from row 3 must set loginRequired. The
        // login from row 5 must clear it and leave exactly one session on the server.
        server.sessions.clear();
        townRow(3);
        Phone.hubKey(69, Phone.LEFT_SOFT);
        Phone.settle();
        assertTrue(DCTreat.loginRequired);
        townRow(5);
        Phone.hubKey(101, Phone.LEFT_SOFT);
        Phone.settle();
        assertTrue(!DCTreat.loginRequired);
        assertEquals(1, server.sessions.size());
    }
}
