import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The program starts through Main in the emulator, and Play reaches the card game's main menu. */
public class MainMenuTest {
    @Test
    public void playReachesTheCardGameMenuWhichAnswersKeys() throws Exception {
        GameCanvas game = Phone.start();
        Phone.toCardGame();
        assertEquals(0, game.currentState());
        Menu menu = game.screens[0];
        int first = menu.selection;
        Phone.press(Phone.DOWN);
        assertEquals(first + 1, menu.selection);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertTrue("select opens the row's screen", game.currentState() != 0);
    }
}
