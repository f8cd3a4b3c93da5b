import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online jobs with the stand-in server running, in order on one phone: going online and
 * syncing, news and the reminder, the account, leaderboards and the device links; then a second
 * phone that went online starts again on its records.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    static StandInServer server;

    @BeforeClass
    public static void start() throws Exception {
        firstRun();
    }

    /** Starts online and makes the avatar Ann on a new phone, as a player does the first time. */
    static void firstRun() throws Exception {
        Phone.startOnline();
        server = Phone.server;
        // Four online sessions went before this one: entering the tab view online counts the fifth.
        DCTreat.sessionCount = 4;
        newPlayer("Ann");
    }

    /** Makes the avatar with the name, as a player does the first time. */
    static void newPlayer(String name) throws Exception {
        int[][] steps = {{1003, Phone.LEFT_SOFT}, {42, Phone.LEFT_SOFT}, {80, Phone.FIRE}, {16, Phone.RIGHT_SOFT}};
        for (int[] step : steps) {
            Phone.hubKey(step[0], step[1]);
        }
        Phone.press(Phone.FIRE);
        Phone.type(name);
        Phone.hubKey(90, Phone.FIRE);
        Phone.hubKey(43, Phone.LEFT_SOFT);
        Phone.hubKey(44, Phone.LEFT_SOFT);
    }

    /**
     * A run of the program in a JVM of its own, on records kept in files under user.home, with the
     * test's stand-in server (args[1] is its properties file). "online": a new phone makes the
     * avatar Cleo and takes its town online, its fourth online session. "again": the next start
     * (the fifth), Yes and back, then No on the reminder, the town menu, a sync from the town
     * status and the list of towns refreshed. Prints the screens it went through and the town menu.
     */
    public static void main(String[] args) throws Exception {
        int exit = 1;
        try {
            Phone.start("--rms", "file", "--propertiesjad", args[1]);
            String seen = "";
            if (args[0].equals("online")) {
                DCTreat.sessionCount = 3;
                newPlayer("Cleo");
                townRow(0);
                Phone.hubKey(41, Phone.LEFT_SOFT);
            } else {
                for (int key : new int[] {Phone.LEFT_SOFT, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT, Phone.LEFT_SOFT}) {
                    seen += Phone.settle() + " ";
                    Phone.press(key);
                }
                toTab(3);
                Phone.reach(68);
                seen += Phone.hubText() + " ";
                backTo(1001);
                townRow(3);
                Phone.hubKey(69, Phone.LEFT_SOFT);
                townRow(4);
                Phone.press(Phone.DOWN);
                Phone.hubKey(67, Phone.FIRE);
                waitFor(67);
                backTo(68);
                backTo(1001);
            }
            System.out.println("LEFT WITH " + seen + Phone.settle() + " " + DCTreat.loginRequired);
            exit = 0;
        } finally {
            System.exit(exit);
        }
    }

    /** Waits until the screen shows with its soft keys (a popup's come a moment after it), then a little more. */
    static void waitFor(int screen) throws Exception {
        Phone.reach(screen);
        Phone.sleep(500);
    }

    /** From the tab view to tab 3 (the town menu) or 4 (scores), then select it. */
    static void toTab(int target) throws Exception {
        assertEquals(1001, Phone.settle());
        java.lang.reflect.Field tab = MenuScreen.class.getDeclaredField("selectedTab");
        tab.setAccessible(true);
        int t = tab.getInt(DCTreat.menu);
        if (t != target) {
            Phone.press(new int[] {3, 3, 3, 4, 0}[t] == target ? Phone.LEFT : Phone.RIGHT);
            Phone.sleep(1000);
        }
        Phone.hubKey(1001, Phone.FIRE);
        Phone.sleep(600);
    }

    /** From the tab view to the town menu, then its row. */
    static void townRow(int row) throws Exception {
        toTab(3);
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.hubKey(68, Phone.FIRE);
    }

    @Test
    public void a_goingOnlineSendsTheAvatarAndTheGiftComesBack() throws Exception {
        townRow(0);
        Phone.hubKey(41, Phone.LEFT_SOFT);
        waitFor(8);
        StandInServer.Town town = server.towns.get(DCTreat.world.code);
        assertEquals("Ann", town.members.get(0).name);
        assertEquals(new Integer(DCTreat.player.getRow(0)), town.members.get(0).avatar.get("ht"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.sleep(500);
        waitFor(8);
        assertEquals(StandInServer.GIFT, town.members.get(0).coins);
        assertEquals(StandInServer.GIFT, DCTreat.player.getTotal());
        assertTrue(!DCTreat.world.hasGift(false));
        assertTrue("the item types come with the town", DCTreat.tagNames.size() > 0);
    }

    @Test
    public void b_newsOpensItsLinkAndTheFifthSessionRemindsToRegister() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.sleep(300);
        assertEquals(server.url() + "news", server.arrived.get(0));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.hubKey(102, Phone.LEFT_SOFT);
        assertEquals(93, Phone.settle());
    }

    @Test
    public void c_registeringAndSettingThePinCompleteTheAccount() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.type("ann@mail.org");
        Phone.press(Phone.DOWN);
        Phone.hubKey(93, Phone.FIRE);
        Phone.hubKey(94, Phone.LEFT_SOFT);
        assertEquals("ann@mail.org", server.towns.get(DCTreat.world.code).members.get(0).contact);
        townRow(2);
        Phone.hubKey(82, Phone.LEFT_SOFT);
        Phone.hubKey(97, Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.type("4321");
        Phone.press(Phone.DOWN);
        Phone.hubKey(96, Phone.FIRE);
        Phone.hubKey(95, Phone.LEFT_SOFT);
        assertEquals(3, DCTreat.accountState());
        assertEquals("4321", server.towns.get(DCTreat.world.code).members.get(0).pin);
        townRow(2);
        assertEquals(82, Phone.settle());
        backTo(68);
        backTo(1001);
    }

    static void backTo(int screen) throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        waitFor(screen);
    }

    @Test
    public void e_leaderboardsAreBuiltFromTheStoredScores() throws Exception {
        StandInServer.Person rich = new StandInServer.Person();
        rich.name = "Zed";
        rich.coins = 500;
        server.people.add(rich);
        toTab(4);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.hubKey(85, Phone.FIRE);
        Phone.hubKey(91, Phone.FIRE);
        waitFor(92);
        int ann = server.towns.get(DCTreat.world.code).members.get(0).coins;
        assertEquals("Richest players|1. Zed: 500|2. Ann: " + ann + "|", Phone.hubText());
        backTo(91);
        backTo(85);
        backTo(1001);
    }

    @Test
    public void f_invitesExtrasAndThePortalReachTheDevice() throws Exception {
        server.arrived.clear();
        backTo(74);
        Phone.hubKey(74, Phone.FIRE);
        Phone.hubKey(70, Phone.LEFT_SOFT);
        backTo(74);
        row74(3);
        row74(4);
        assertEquals(server.url() + "portal", server.arrived.get(0));
        assertEquals(server.url() + "extras", server.arrived.get(1));
        assertTrue(server.arrived.get(2).startsWith("sms:?subject=Join%20me"));
        // A tip that rolls the news again (Utils.random() gives 2) opens its link as well.
        java.util.Random random = BaseCanvas.random;
        BaseCanvas.random = new java.util.Random() {
            public int nextInt() {
                return 4;
            }
        };
        DCTreat.menu.nextScreen = 1000;
        waitFor(8);
        BaseCanvas.random = random;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(server.url() + "news", server.arrived.get(3));
    }

    @Test
    public void g_aTownOnlineStaysOnlineAfterARestartAndItsFifthStartReminds() throws Exception {
        Path home = Files.createTempDirectory("phone");
        String jad = server.jad();
        String online = ResumeTest.leftWith(ResumeTest.run(home, "OnlineTest", "online", jad), home);
        assertEquals("1001 false", online);
        String again = ResumeTest.leftWith(ResumeTest.run(home, "OnlineTest", "again", jad), home);
        assertTrue("the reminder: Yes opens the form, No closes it\n" + again, again.startsWith("102 93 102 103 "));
        assertTrue("still online: the town menu, then a sync\n" + again,
                again.contains("|Account|") && again.endsWith(" 1001 false"));
        List<StandInServer.Person> cleo = server.people.stream().filter(p -> p.name.equals("Cleo")).collect(Collectors.toList());
        assertEquals("one player on the server", 1, cleo.size());
        assertTrue("the refreshed list leaves the gift", cleo.get(0).town.gift && cleo.get(0).coins == 0);
    }

    /** Selects row of the main screen 74; the screen stays. */
    static void row74(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.hubKey(74, Phone.FIRE);
        waitFor(74);
    }

}
