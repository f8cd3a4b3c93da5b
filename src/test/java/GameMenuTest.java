/*
 * Plays into a card game past the lesson and opens the in-game menu (state 24, screens[24]) with
 * the right soft key. Row 0 opens the player view (27), rows 1 to 7 each open a help page (25) and
 * come back, and row 8 starts the lesson again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu: each player's taken cards and score, the help topics, and the lesson again. */
public class GameMenuTest {
    @Test
    public void menuShowsPlayersHelpTopicsAndStartsTheLesson() throws Exception {
        GameCanvas game = Phone.start();
        Phone.toCardGame();
        Phone.press(Phone.FIRE);
        Phone.quitLesson();
        Phone.playUntil(8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(24);
        Menu menu = game.screens[24];

        Phone.press(Phone.FIRE);
        Phone.waitState(27);
        // Four RIGHT presses give scrollIndex 1, 2, 3 and then 0, so the view wraps after the
        // fourth player.
        for (int i = 1; i <= 4; i++) {
            Phone.press(Phone.RIGHT);
            assertEquals("the next player's cards and score", i % 4, game.scrollIndex);
        }
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(24);

        for (int topic = 1; topic <= 7; topic++) {
            Phone.press(Phone.DOWN);
            assertEquals(topic, menu.selection);
            Phone.press(Phone.FIRE);
            Phone.waitState(25);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitState(24);
        }
        Phone.press(Phone.DOWN);
        assertEquals(8, menu.selection);
        Phone.press(Phone.FIRE);
        Phone.playUntil(17);
        assertTrue("the lesson runs from the menu", CoderState.isTutorial());
    }
}
