import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * A quick game left when the system hides the app is saved; the lesson opened from the in-game
 * menu interrupts it, and leaving the lesson resumes the saved game where it stopped (the in-game
 * menu over the player's turn).
 */
public class ResumeTest {
    @Test
    public void aHiddenGameIsSavedAndResumesWhereItStopped() throws Exception {
        GameCanvas game = Phone.start();
        Phone.toCardGame();
        Phone.press(Phone.FIRE);
        Phone.quitLesson();
        CoderState board = GameEngine.gameState;
        assertEquals(10, Phone.playUntil(10));

        game.hideNotify();
        Phone.sleep(300);
        assertNotNull("hiding the app saves the game", game.saveData);
        Phone.press(Phone.FIRE);
        assertEquals(10, game.currentState());
        int[] hand = ArrayUtil.toArray(board.hands[0]);
        int trick = board.stepCount;
        int[] totals = (int[]) board.seatTotals.clone();

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(24);
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.quitLesson();
        Phone.waitState(24);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(10);
        assertEquals(-1, CoderState.gameType);
        assertEquals(trick, board.stepCount);
        assertArrayEquals(hand, ArrayUtil.toArray(board.hands[0]));
        assertArrayEquals(totals, board.seatTotals);
    }
}
