import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The ranking row shows the ladder of the 16 characters and the player, without the lesson, and back returns. */
public class RankingTest {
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
        assertEquals(17, board.rankOrder.length);
        assertEquals("the player at 1000 is above four characters", 4, board.indexOfSeat(-1));
        assertEquals("the lowest character", 0, board.orderAt(0));
        assertEquals("the highest character", 15, board.orderAt(16));
        assertEquals("back", 5, Device.softKeys[0]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(0);
    }
}
