/*
 * Checks the card rules on a CoderState built by table: which cards seat 0 may play, who takes a
 * trick, the value of taken cards under each game type, the passing direction round by round, and
 * a save and restore through writeState and readState. configure and gameType are static, so each
 * table call resets what an earlier test changed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the card-game jobs rest on, through CoderState's own methods once the program runs:
 * legal plays, the trick winner, scoring per game type, passing directions, save and restore.
 * Cards are suit << 4 | rank: 0x10 hearts (the point suit), 0x40 spades (0x4C the queen).
 */
public class RulesTest {
    /**
     * Action words for applyAction: the kind sits in the top byte, a seat is ORed in shifted left
     * by 12, and PLAY also carries the card in the low bits, so PLAY | 1 << 12 | 0x28 is seat 1
     * playing 0x28.
     */
    private static final int START = 0x02000000, ROUND = 0x03000000, LEAD = 0x04000000, PLAY = 0x0B000000;

    @BeforeClass
    public static void startProgram() throws Exception {
        Phone.start();
        Phone.toCardGame();
    }

    /**
     * Seats past hands.length get no cards here and keep whatever reset left them.
     */
    private static CoderState table(int players, int gameType, int[][] hands) {
        CoderState.configure(players, 25, 1, gameType);
        CoderState b = new CoderState();
        b.reset();
        for (int s = 0; s < hands.length; s++) {
            for (int i = 0; i < hands[s].length; i++) {
                ArrayUtil.add(b.hands[s], hands[s][i]);
            }
        }
        return b;
    }

    /**
     * The assertions compare these cards with seat 0's hand, in hand order.
     */
    private static int[] playable(CoderState b) {
        int[][] out = ArrayUtil.newList();
        b.collectPlayable(out, 0);
        return ArrayUtil.toArray(out);
    }

    @Test
    public void aCardMustFollowTheLeadAndHeartsWaitUntilBroken() {
        CoderState b = table(4, -1, new int[][] {{0x12, 0x25, 0x3A}, {0x28}});
        assertArrayEquals("no heart lead while unbroken", new int[] {0x25, 0x3A}, playable(b));
        b.applyAction(LEAD | 1 << 12, true);
        b.applyAction(PLAY | 1 << 12 | 0x28, true);
        assertArrayEquals("follow the lead suit", new int[] {0x25}, playable(b));
        // Dropping 0x25 leaves seat 0 void in suit 2, so the heart and 0x3A both become legal.
        ArrayUtil.removeAt(b.hands[0], 1);
        assertArrayEquals("void in the lead suit: anything", new int[] {0x12, 0x3A}, playable(b));
        b = table(4, -1, new int[][] {{0x12, 0x1D}});
        assertArrayEquals("only hearts left: a heart may lead", new int[] {0x12, 0x1D}, playable(b));
    }

    @Test
    public void theHighestCardOfTheLeadSuitTakesTheTrick() {
        // Seat 0 leads suit 2. Seat 1's 0x2C outranks 0x25 and 0x22, and 0x4E has a higher rank
        // but the wrong suit, so seat 1 wins and leads next.
        CoderState b = table(4, -1, new int[][] {{0x25}, {0x2C}, {0x4E}, {0x22}});
        b.applyAction(LEAD, true);
        int[] cards = {0x25, 0x2C, 0x4E, 0x22};
        for (int s = 0; s < 4; s++) {
            b.applyAction(PLAY | s << 12 | cards[s], true);
        }
        assertEquals(1, b.trickLead);
    }

    @Test
    public void scoringFollowsTheGameType() {
        CoderState b = table(4, -1, new int[][] {{0x12, 0x1E, 0x4C, 0x3B}});
        // Seat 0's hand serves as a pile of taken cards. Type 1 gives 2 + 13 = 15. Type 2 takes 10
        // off for 0x3B, giving 5. Type 3 sums the heart ranks, 2 + 14 = 16, and ignores the other
        // two cards.
        int[][] taken = b.hands[0];
        assertEquals("quick game: a heart is 1", 2, CoderState.totalValue(taken));
        CoderState.gameType = 1;
        assertEquals("queen of spades 13", 15, CoderState.totalValue(taken));
        CoderState.gameType = 2;
        assertEquals("and jack of diamonds -10", 5, CoderState.totalValue(taken));
        CoderState.gameType = 3;
        assertEquals("a heart counts its rank", 16, CoderState.totalValue(taken));
        // All the hearts in one seat's tricks: that seat gives its points to each of the others.
        CoderState.gameType = -1;
        // Deck places 0 to 12 go to seat 0 and the rest are spread over seats 1 to 3. The asserts
        // expect those thirteen cards to be the hearts, so seat 0 scores 0 and seat 2 scores 13.
        int[] deck = CoderState.newDeck();
        for (int c = 0; c < 52; c++) {
            ArrayUtil.add(b.takenCards[c < 13 ? 0 : c % 3 + 1], deck[c]);
        }
        assertEquals(0, b.scoreOf(0));
        assertEquals(13, b.scoreOf(2));
    }

    @Test
    public void passingTurnsLeftRightAcrossThenKeeps() {
        // The four rounds give directions 1, 2, 3 and 0. Seat 0 receives from seats 3, 1 and 2,
        // then from no one (-1).
        CoderState b = table(4, -1, new int[0][]);
        int[] seen = new int[8];
        for (int r = 0; r < 4; r++) {
            b.applyAction(ROUND, true);
            seen[2 * r] = b.direction;
            seen[2 * r + 1] = b.neighborOf(0);
        }
        assertArrayEquals("direction, and the seat seat 0 receives from", new int[] {1, 3, 2, 1, 3, 2, 0, -1}, seen);
        b = table(2, 5, new int[0][]);
        b.applyAction(ROUND, true);
        int first = b.direction;
        b.applyAction(ROUND, true);
        assertArrayEquals("two players: across, then keep", new int[] {3, 0}, new int[] {first, b.direction});
    }

    @Test
    public void aGameSavedWhilePassingRestoresItsLeader() throws Exception {
        CoderState b = table(4, -1, new int[0][]);
        b.initRatings();
        // The state is saved in the middle of the first pass with seat 2 named to lead; the
        // nonzero total for seat 1 checks that totals are saved too.
        b.applyAction(START, true);
        b.applyAction(ROUND, true);
        b.applyAction(LEAD | 2 << 12, true);
        b.seatTotals[1] = 7;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        b.writeState(new DataOutputStream(bytes));

        CoderState c = new CoderState();
        c.initRatings();
        c.reset();
        c.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(1, c.direction);
        assertEquals(2, c.leader);
        assertEquals("the first trick is led from here", 2, c.trickLead);
        assertEquals(7, c.seatTotals[1]);
        for (int s = 0; s < 4; s++) {
            assertArrayEquals(ArrayUtil.toArray(b.hands[s]), ArrayUtil.toArray(c.hands[s]));
        }
    }
}
