/*
 * Starts a hot-seat game from the card game's third row, past the lesson and the tip at state 26.
 * It then fills the seat list (state 20, screens[20]): a start with no seats is refused, and two
 * seats get avatars from the picker (22). At the hand-over prompt (23) both players in turn pick
 * three cards to pass before the table reaches state 29.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hot-seat: seats and avatars chosen, fewer than two refused, the hand-over prompt and the passed cards. */
public class HotSeatTest {
    @Test
    public void twoSeatsPlayWithHandOverAndPassedCards() throws Exception {
        GameCanvas game = Phone.start();
        Phone.toCardGame();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.quitLesson();
        Phone.waitState(26);
        Phone.sleep(600);
        Phone.press(Phone.FIRE);
        Phone.waitState(20);
        Menu seats = game.screens[20];
        assertEquals("a fresh profile has no seats", 0, seats.selection);

        // FIRE on row 0 with no seats taken opens state 21 instead of a game; RIGHT_SOFT returns
        // to the list.
        Phone.press(Phone.FIRE);
        Phone.waitState(21);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(20);

        for (int seat = 1; seat <= 2; seat++) {
            Phone.press(Phone.DOWN);
            assertEquals(seat, seats.selection);
            Phone.press(Phone.FIRE);
            Phone.waitState(22);
            // For seat 2 only, the picker is stepped back 15 times by calling keyPressed and
            // keyReleased on the canvas directly.
            for (int i = 0; seat == 2 && i < 15; i++) {
                game.keyPressed(Phone.LEFT);
                game.keyReleased(Phone.LEFT);
            }
            Phone.press(Phone.RIGHT);
            Phone.sleep(400);
            Phone.press(Phone.FIRE);
            Phone.waitState(20);
        }
        // Seat 2, given the avatar second from the bottom of the ladder (below the player's
        // place), is opened once more: OK keeps the avatar it opens on.
        int avatar = GameEngine.gameState.seatCodes[1];
        Phone.press(Phone.FIRE);
        Phone.waitState(22);
        Phone.press(Phone.FIRE);
        Phone.waitState(20);
        assertEquals("a seat reopens on its avatar", avatar, GameEngine.gameState.seatCodes[1]);
        // From row 2 the first DOWN reaches the empty row 3 and the second wraps to row 0, the
        // start row.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("only the seats taken and one empty one can be chosen", 0, seats.selection);
        Phone.press(Phone.FIRE);
        Phone.waitState(23);
        assertTrue(CoderState.isMultiplayer());
        assertEquals(2, CoderState.playerCount);
        // For each player: FIRE at prompt 23 opens the pass screen 9, three FIREs pick three
        // cards, and a fourth returns to the prompt for the next player.
        for (int player = 1; player <= 2; player++) {
            Phone.sleep(300);
            Phone.press(Phone.FIRE);
            Phone.waitState(9);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            assertEquals("three cards picked", 3, ArrayUtil.size(game.pickedCards));
            Phone.press(Phone.FIRE);
            Phone.waitState(23);
        }
        // With both players' cards passed, FIRE at the prompt leads to state 29.
        Phone.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitState(29);
    }
}
