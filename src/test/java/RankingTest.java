/*
 * Opens the fourth row of the card game's menu, passes state 17 with fire and checks the ladder in
 * state 19. It then checks the scroll against the emulator's screen image. playerRow finds the
 * player's row by its pixel colour, so the row's drawn position can be compared before and after
 * scrolling.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ranking row shows the ladder of the 16 characters and the player, without the lesson, scrolls, and back returns. */
public class RankingTest {
    /** The top of the first screen line that is mostly the player's row colour. */
    static int playerRow() {
        java.awt.image.BufferedImage screen = Phone.screen();
        // Scans from the top and ignores alpha. A line counts once more than half its width
        // matches, for example 121 of 240 pixels. Returns -1 when no line does.
        for (int y = 0; y < screen.getHeight(); y++) {
            int n = 0;
            for (int x = 0; x < screen.getWidth(); x++) {
                n += (screen.getRGB(x, y) & 0xFFFFFF) == 0x9BA20F ? 1 : 0;
            }
            if (n > screen.getWidth() / 2) {
                return y;
            }
        }
        return -1;
    }

    @Test
    public void rankingShowsTheLadderAndGoesBack() throws Exception {
        GameCanvas game = Phone.start();
        Phone.toCardGame();
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(17);
        Phone.press(Phone.FIRE);
        Phone.waitState(19);
        CoderState board = GameEngine.gameState;
        // 17 entries: the 16 characters plus the player, who is looked up as seat -1.
        assertEquals(17, board.rankOrder.length);
        assertEquals("the player at 1000 is above four characters", 4, board.indexOfSeat(-1));
        assertEquals("the lowest character", 0, board.orderAt(0));
        assertEquals("the highest character", 15, board.orderAt(16));
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("scrollOffset");
        f.setAccessible(true);
        int scroll = f.getInt(game);
        int row = playerRow();
        // Holding UP for 800 ms must scroll by more than 23 pixels. Screen line plus offset stays
        // constant: if the offset falls from 100 to 60, the row must move 40 lines down.
        game.keyPressed(Phone.UP);
        Phone.sleep(800);
        game.keyReleased(Phone.UP);
        Phone.sleep(300);
        assertTrue("scrolled up", f.getInt(game) < scroll - 23);
        assertEquals("the player's row moves with the list", row + scroll, playerRow() + f.getInt(game));
        assertEquals("back", 5, Device.softKeys[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(0);
    }
}
