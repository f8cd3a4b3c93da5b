/*
 * Runs the lesson from the first menu choice and checks that it refuses cards outside its script.
 * play moves the cursor, read through the private board, onto a scripted card. The test passes the
 * three scripted cards, plays two scripted cards, then clicks through until the lesson gives way
 * to the quick game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The lesson on the first menu choice: scripted deal and messages; only the scripted cards are taken. */
public class TutorialTest {
    static GameCanvas game;

    /** The card under the player's cursor. */
    static int card() throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("board");
        f.setAccessible(true);
        return ((CoderState) f.get(game)).cardAt(CoderState.localSeat, game.cursor);
    }

    /** Plays the card with the arrow keys and fire; a wrong one first gets the correction. */
    static void play(int wanted) throws Exception {
        Phone.playUntil(10);
        // Firing on any other card must bring the correction (state 17) before play resumes in
        // state 10.
        if (card() != wanted) {
            Phone.press(Phone.FIRE);
            Phone.waitState(17);
            Phone.playUntil(10);
        }
        // At most 13 steps to the right cover a full hand.
        for (int i = 0; i < 13 && card() != wanted; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertTrue("the scripted card is taken", Phone.canvas.currentState() != 10);
    }

    @Test
    public void lessonRunsOnFirstUseAndRefusesOtherCards() throws Exception {
        game = Phone.start();
        Phone.toCardGame();
        Phone.press(Phone.FIRE);
        Phone.playUntil(9);
        assertTrue("the first choice runs the lesson", CoderState.isTutorial());

        // Four presses on the card under the cursor try to pass it; the lesson shows its
        // correction and picks nothing.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitState(17);
        assertEquals("other cards are not passed", 0, ArrayUtil.size(game.pickedCards));
        Phone.playUntil(9);
        int[] pass = GameCanvas.tutorialScript[1];
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 13 && card() != pass[i]; k++) {
                Phone.press(Phone.LEFT);
            }
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.FIRE);
        play(GameCanvas.tutorialScript[0][0]);
        play(GameCanvas.tutorialScript[0][1]);
        // FIRE dismisses each message (state 17) and UP is pressed otherwise, with at most 300
        // presses.
        for (int i = 0; i < 300 && CoderState.isTutorial(); i++) {
            Phone.press(game.currentState() == 17 ? Phone.FIRE : Phone.UP);
        }
        assertEquals("after the lesson the chosen quick game starts", -1, CoderState.gameType);
    }
}
