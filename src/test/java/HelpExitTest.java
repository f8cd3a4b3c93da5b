/*
 * Shares one session across three tests run in name order. The class start makes the first-start
 * profile and opens menu 74 with the right soft key. Each test returns to 74 before the next
 * begins, except the last, which ends the program.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, the guide with its topics and About, pause and resume, and the exit confirm that ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpExitTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.firstStart();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(74);
    }

    @Test
    public void a_helpAndGuide() throws Exception {
        // UP from the top row of 74 reaches Help, the last row of "Play|My
        // town|Options|Guide|Help|", so the selection wraps.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.reach(17);
        assertTrue(Phone.hubText(), Phone.hubText().startsWith("Help|Move with the arrow keys"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(74);
        // The selection stays on Help, so one more UP lands on Guide, screen 75.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.reach(75);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.reach(27);
        assertTrue(Phone.hubText().startsWith("Coins|"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(75);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.reach(23);
        assertEquals("About|Version 1.0.|", Phone.hubText());
        Phone.press(Phone.RIGHT_SOFT);
        // RIGHT_SOFT leaves About for the guide, and a second RIGHT_SOFT on 75 returns to 74.
        Phone.hubKey(75, Phone.RIGHT_SOFT);
        Phone.reach(74);
    }

    @Test
    public void b_pauseAndResume() throws Exception {
        // hideNotify is the call made when the canvas is hidden; it brings up screen 99, and
        // LEFT_SOFT resumes to 74.
        Phone.canvas.hideNotify();
        Phone.reach(99);
        assertEquals("Paused|", Phone.hubText());
        Phone.press(Phone.LEFT_SOFT);
        Phone.reach(74);
    }

    @Test
    public void c_exitAfterConfirmEndsTheMidlet() throws Exception {
        // The first exit confirm (46) is declined with RIGHT_SOFT; the second is accepted with
        // LEFT_SOFT.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(46);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(74);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.reach(46);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Main.getInstance().quitRequested);
        // If frameCount is unchanged 300 ms after the quit request, the canvas has stopped running
        // its frames.
        int frames = Phone.canvas.frameCount;
        Phone.sleep(300);
        assertEquals("the main loop ended", frames, Phone.canvas.frameCount);
    }
}
