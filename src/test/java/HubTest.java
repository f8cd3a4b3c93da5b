import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hub's first start, its main screen and tab view, the daily message and the hint popup. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTest {
    /** user.home of the run: the records are kept in files there, so a second start can read them. */
    static Path home;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("phone");
        System.setProperty("user.home", home.toString());
        Phone.start("--rms", "file");
    }

    @Test
    public void a_firstStartMakesTheAvatarAndSavesIt() throws Exception {
        Phone.hubKey(1003, Phone.LEFT_SOFT);
        Phone.reach(42);
        assertTrue(Phone.hubText().indexOf("Create an avatar") >= 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(16);
        // Change (the left soft key) steps the option as Right does.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.hubKey(43, Phone.LEFT_SOFT);
        Phone.hubKey(44, Phone.LEFT_SOFT);
        Phone.reach(1001);
        assertEquals(1, DCTreat.player.generation);
        assertEquals(1, DCTreat.player.bodyVariant);
        // The next start restores the saved world and avatar through the same constructor.
        Player saved = new Player(new Avatar("", 0, true));
        assertFalse("no tour on the next start", saved.intro);
        assertTrue(saved.player(0).isRegistered());
        assertEquals(1, saved.player(0).generation);
        assertEquals(1, saved.player(0).bodyVariant);
    }

    @Test
    public void b_tabViewAndMainScreen() throws Exception {
        // The emulator's Resize at the same size: the hub lays out again and keeps going.
        Phone.canvas.sizeChanged(240, 320);
        assertEquals(0, Phone.tab());
        Phone.press(Phone.UP);
        assertEquals("wardrobe", 2, Phone.tab());
        Phone.press(Phone.RIGHT);
        assertEquals("scores", 4, Phone.tab());
        Phone.press(Phone.RIGHT);
        assertEquals("town", 3, Phone.tab());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(74);
        assertTrue(Phone.hubText().startsWith("Play|My town|Options|Guide|Help|"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.reach(1001);
        assertEquals("the tab left", 3, Phone.tab());
    }

    @Test
    public void c_aReturnAfterDaysIsGreeted() throws Exception {
        // Saved as a run three days ago left it.
        DCTreat.player.lastDay -= 3;
        DCTreat.world.save();
        Phone.press(Phone.FIRE);
        Phone.hubKey(69, Phone.RIGHT_SOFT);
        Phone.reach(65);
        assertTrue(Phone.hubText(), Phone.hubText().indexOf("away for a few days") > 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(1001);
        assertEquals("a second start that day is not greeted", "1001 0 0", ResumeTest.leftWith(ResumeTest.run(home, "ResumeTest", "hub"), home));
    }

    @Test
    public void d_theHintOfTheNextStartBringsItsSpeaker() throws Exception {
        Random random = BaseCanvas.random;
        // Utils.random() gives 6: the tip that asks to play cards.
        BaseCanvas.random = new Random() {
            public int nextInt() {
                return 12;
            }
        };
        // 1000 is the screen a registered player's next start opens.
        DCTreat.menu.nextScreen = 1000;
        Phone.reach(8);
        BaseCanvas.random = random;
        assertEquals("Hi! Play cards to earn coins for new clothes.|", Phone.hubText());
        assertEquals(2, DCTreat.world.playerCount);
        assertEquals(2, new Player(new Avatar("", 0, true)).playerCount);
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(1001);
        assertEquals(0, Phone.tab());
    }
}
