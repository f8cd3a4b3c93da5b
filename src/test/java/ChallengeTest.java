import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A challenge from the card game's menu: a locked variant gives its notice, the first variant at
 * its first target is started, an unlocked opponent is taken from the ladder, a deal is played,
 * and the player's win changes the ratings and shows the ladder. The lesson before it leaves no
 * game to resume, and a pause then offers to quit the game. A Partners game lost after it is no win.
 */
public class ChallengeTest {
    @Test
    public void challengeRunsFromSetupToTheLadder() throws Exception {
        GameCanvas game = Phone.start();
        Phone.toCardGame();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.quitLesson();
        Phone.waitState(4);
        Phone.press(Phone.FIRE);
        Phone.waitState(3);
        game.hideNotify();
        Phone.sleep(300);
        assertNull("a pause saves no game", game.saveData);
        java.lang.reflect.Field texts = Menu.class.getDeclaredField("texts");
        texts.setAccessible(true);
        assertEquals("the quit row names its question's game", "Quit game", ((String[]) texts.get(game.pausePanel))[game.gameRow]);
        Phone.press(Phone.RIGHT_SOFT);
        CoderState board = GameEngine.gameState;

        Menu setup = game.screens[3];
        Phone.press(Phone.DOWN);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("two-player variant", 2, CoderState.playerCount);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(3);
        Phone.press(Phone.DOWN);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.LEFT);
        }
        assertEquals(0, setup.value(1));
        assertEquals(4, CoderState.playerCount);
        assertEquals(0, CoderState.gameType);
        assertEquals(15, CoderState.targetScore);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);

        Phone.waitState(7);
        int own = board.indexOfSeat(-1);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals("a locked opponent is not taken", 7, game.currentState());
        Phone.press(Phone.LEFT);
        int opponent = board.seatAt(own + 2);
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        assertTrue("at the table", game.isInStack(8));
        assertEquals(opponent, board.seatCodes[1]);

        // Before the last trick the totals are set far apart: the player wins, the opponent is second.
        playDeal(board, new int[] {0, 30, 60, 60});
        int[] ratings = (int[]) board.ratings.clone();
        assertEquals(13, Phone.playUntil(13));
        while (game.currentState() == 13) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitState(14);
        Phone.press(Phone.FIRE);
        assertEquals("rating changes", 15, Phone.playUntil(15));
        assertTrue("the winner gains rating", board.ratings[0] > ratings[0]);
        assertTrue("the opponent loses it", board.ratings[opponent + 1] < ratings[opponent + 1]);
        Phone.press(Phone.FIRE);
        assertEquals("the ladder", 19, Phone.playUntil(19));
        Phone.press(Phone.FIRE);
        Phone.waitState(0);

        // Partners, once unlocked: a game that the player's side ends with more points is no win.
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("statistics");
        f.setAccessible(true);
        int wins = ((int[]) f.get(null))[1];
        game.unlockLevel = 2;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The challenge's tips (states 17 and 4) are closed on the way to its setup.
        for (int i = 0; i < 40 && game.currentState() != 3; i++) {
            if (game.currentState() == 17 || game.currentState() == 4) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(50);
        }
        Phone.waitState(3);
        Phone.press(Phone.DOWN);
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertTrue("partners", CoderState.isPairMode());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        Phone.press(Phone.FIRE);
        // The player's side is past the target before the last trick, by more than a deal can give the
        // other side (52 and the points, when the player's side takes every card): it ends the game behind.
        int far = CoderState.targetScore + 100;
        playDeal(board, new int[] {far, 0, far, 0});
        Phone.playUntil(13);
        for (int i = 0; i < 20 && game.currentState() != 0; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitState(0);
        assertEquals("a lost game is no win", wins, ((int[]) f.get(null))[1]);
    }

    /** Plays the deal as the player; before its last trick the totals are set to these. */
    static void playDeal(CoderState board, int[] totals) throws Exception {
        while (board.stepCount < 13) {
            if (Phone.playUntil(10) == 10 && board.stepCount < 13) {
                Phone.press(Phone.FIRE);
            }
        }
        System.arraycopy(totals, 0, board.seatTotals, 0, 4);
    }
}
