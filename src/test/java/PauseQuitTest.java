import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A quick game whose first deal leaves the lowest total shared: the tie notice, play on to the
 * next deal, then soft key 9 pauses (the game is saved), the quit row asks and ends the game, and
 * its time counts. A later pause on the menu must not save the ended game again.
 */
public class PauseQuitTest {
    @Test
    public void tiePlaysOnAndQuitEndsTheGameWithItsTime() throws Exception {
        GameCanvas game = Phone.start();
        Phone.toCardGame();
        Phone.press(Phone.FIRE);
        Phone.quitLesson();
        CoderState board = GameEngine.gameState;

        assertEquals(13, Phone.playUntil(13));
        int[] totals = {30, 10, 10, 20};
        System.arraycopy(totals, 0, board.seatTotals, 0, 4);
        while (game.currentState() == 13) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitState(16);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.playUntil(9));
        assertEquals("the second deal passes to the right", 2, board.direction);

        int points = game.playPoints;
        assertEquals("pause", 9, Device.softKeys[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertNotNull("pausing saves the game", game.saveData);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(6);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(0);
        assertNull(game.saveData);
        assertTrue("the game time counts", game.playPoints > points);

        game.hideNotify();
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        assertNull("nothing to resume", game.saveData);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertTrue("a new game without asking", game.currentState() != 1);
    }
}
