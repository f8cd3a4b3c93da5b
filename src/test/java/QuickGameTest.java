import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

/**
 * A quick game from the card game's menu: past the forced lesson, three cards passed to the left,
 * a deal played trick by trick against the computer seats, the results page by page, then the
 * game-over summary and back to the menu. A first-time tip quit there counts and pays nothing. The
 * records then hold the game's points and unlocks for the next start.
 */
public class QuickGameTest {
    @Test
    public void quickGameRunsToItsSummaryAndBackToTheMenu() throws Exception {
        Path home = Files.createTempDirectory("phone");
        System.setProperty("user.home", home.toString());
        GameCanvas game = Phone.start("--rms", "file");
        Phone.toCardGame();
        assertEquals("quick game row", 2, game.screens[0].selection);
        Phone.press(Phone.FIRE);
        Phone.quitLesson();
        CoderState board = GameEngine.gameState;

        assertEquals(9, Phone.playUntil(9));
        assertEquals(-1, CoderState.gameType);
        assertEquals(25, CoderState.targetScore);
        assertEquals("first deal passes to the left", 1, board.direction);
        assertEquals(13, board.handSize(0));

        while (board.stepCount < 13) {
            if (Phone.playUntil(10) == 10 && board.stepCount < 13) {
                Phone.press(Phone.FIRE);
            }
        }
        // Before the last trick the totals are set far apart, so that this deal ends the game
        // with the player alone lowest.
        int[] totals = {0, 40, 40, 40};
        System.arraycopy(totals, 0, board.seatTotals, 0, 4);
        assertEquals(13, Phone.playUntil(13));
        int sum = -120;
        for (int s = 0; s < 4; s++) {
            assertEquals("every card played", 0, board.handSize(s));
            sum += board.seatTotals[s];
        }
        assertTrue("13 hearts, or 39 when one seat took them all: " + sum, sum == 13 || sum == 39);

        int pages = (CoderState.seatCount() - 1) / GameEngine.pageSize + 1;
        for (int i = 0; i < pages; i++) {
            assertEquals(13, game.currentState());
            Phone.press(Phone.FIRE);
            assertEquals(i + 1, game.roundStep);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        assertEquals("the player won", 0, board.seatOrder[0]);
        Phone.press(Phone.FIRE);
        Phone.waitState(0);
        // The records as the game's end left them, for a later start (as after the hub's Exit).
        String points = game.playPoints + " " + game.unlockLevel;
        Phone.sleep(200);
        Path copy = ResumeTest.copy(home);
        Process restart = ResumeTest.run(copy, "ResumeTest", "hub");

        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("statistics");
        f.setAccessible(true);
        int[] statistics = ((int[]) f.get(null)).clone();
        int coins = DCTreat.player.getTotal();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.quitLesson();
        Phone.waitState(0);
        assertArrayEquals("no game was played", statistics, (int[]) f.get(null));
        assertEquals(coins, DCTreat.player.getTotal());

        assertEquals("a start on the records has the game's points and unlocks", "1001 " + points,
                ResumeTest.leftWith(restart, copy));
    }
}
