/*
 * Card-playing agent for one seat. applyCommand follows the game's command stream to track the
 * cards this seat has not seen and which seats failed to follow a lead suit. choosePass picks
 * three cards to hand off. selectBest picks a card to play: it is called first with level 0 and
 * then with rising levels, and each call deals the unseen cards at random into a copy of the
 * shared state, searches every candidate and adds weighted scores into sums until it returns a
 * card instead of -1. initShared must run before any search, because the static states and work
 * list are shared by all instances.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StreamModel {

    private final int player;

    private int blockSize;

    /**
     * Number of levels per shift step: with 16, levels 0 to 15 search at shift 0, levels 16 to 31
     * at shift 1, and so on.
     */
    private int step;

    private int limit;

    private int threshold;

    /**
     * Cards this seat has not seen. It is reset to a full deck on command 0x03000000, shrunk as
     * other seats play, and cleared of the seat's own hand lazily by refreshUnseen.
     */
    private final int[][] unseenCards;

    private boolean dirty;

    /**
     * One bit per lead suit and seat, set when that seat played off the lead suit.
     */
    private int flags;

    private int leadCard;

    private int[] candidates;

    /**
     * Cap on the product of branching factors along a search path; zero means no cap.
     */
    private int widthCap;

    private int[] sums;

    private int total;

    private long deadline;

    private boolean timed;

    /**
     * Counts evaluate calls so the clock is read only on every sixteenth one.
     */
    private int calls;

    private static CoderState sharedState;

    private static CoderState searchState;

    private static int[][] workList;

    private static final int[] order = new int[4];

    public static void initShared() {
        searchState = new CoderState();
        sharedState = new CoderState();
        workList = ArrayUtil.newList();
    }

    public static void releaseShared() {
        searchState = null;
        sharedState = null;
        workList = null;
    }

    public StreamModel(int playerId) {
        player = playerId;
        unseenCards = ArrayUtil.newList();
    }

    public static CoderState getShared() {
        return sharedState;
    }

    public final void configure(int timeHint) {
        blockSize = 128;
        step = 16;
        // With blockSize 128 this gives 128 * 12 / 128 + 1 = 13, the largest shift selectBest will
        // use.
        limit = (blockSize * 12) / 128 + 1;
        dirty = false;
        // Keeps bits 8 to 15 of the hint, so 0x0312 gives 0x0300; a hint with those bits clear
        // falls back to 1024.
        threshold = timeHint & 0xFF00;
        if (threshold == 0) {
            threshold = 1024;
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public final void applyCommand(int command) {
        // top byte: command type, bits 12-23: player, low 12 bits: card
        int type = command & ~0xFFFFFF;
        // For example 0x0B002031 gives type 0x0B000000, from 2 and card 0x031.
        int from = (command & 0xFFF000) >> 12;
        int card = command & 0xFFF;
        if (type == 0x04000000) {
            leadCard = 0;
            return;
        }
        int leadSuit;
        if (type == 0x0B000000) {
            // The model's own plays are taken out of unseenCards elsewhere, by refreshUnseen from
            // its own hand, so they are not removed here.
            if (from != player) {
                ArrayUtil.remove(unseenCards, card);
            }
            // The first card played after leadCard was cleared becomes the lead card.
            if (leadCard == 0) {
                leadCard = card;
            }
            if (((leadSuit = leadCard & 0xF0) > 0) && ((card & 0xF0) != leadSuit)) {
                // Each lead suit above zero picks a group of four bits, (leadSuit >> 4) - 1 times
                // 4, and the seat picks the bit inside it. For example lead suit 0x20 from seat 2
                // sets bit 4 + 2 = 6.
                flags |= (1 << (((leadSuit >> 4) - 1) << 2)) << from;
            }
            return;
        }
        // Sets dirty so the seat's own hand is removed from the fresh deck at the next level-0
        // selectBest.
        if (type == 0x03000000) {
            dirty = true;
            ArrayUtil.assign(unseenCards, CoderState.newDeck());
            flags = 0;
        }
    }

    public final int choosePass(int[][] chosen) {
        ArrayUtil.copy(sharedState.hands[player], workList);
        boolean counting;
        if (((CoderState.gameType == 1) || (CoderState.gameType == 2))) {
            counting = true;
        } else {
            counting = false;
        }
        if (counting) {
            // Counts the cards whose suit bits equal 64; with three or fewer, card 76 is passed,
            // and then ranks 14 and 13 of that suit.
            int total = ArrayUtil.countMatching(workList, 64, 0xF0);
            if (total <= 3) {
                ArrayUtil.move(workList, chosen, 76, -1);
            }
            for (int rank = 14; rank >= 13; rank--) {
                ArrayUtil.move(workList, chosen, 0x40 | rank, -1);
            }
        }
        for (int suit = 32; suit <= (counting ? 48 : 64); suit += 16) {
            int total = ArrayUtil.countMatching(workList, suit, 0xF0);
            // A suit is passed whole only if it fits in the slots left. For example, with one card
            // chosen, a two-card suit passes since 2 <= 3 - 1, and the hand is left void in it.
            if (total <= 3 - ArrayUtil.size(chosen)) {
                ArrayUtil.move(workList, chosen, suit, 0xF0);
            }
        }
        int rank = 14;
        int suit = 64;
        // Fills chosen up to three cards, walking suit down from 64 to 16 and then to the next
        // lower rank.
        while (ArrayUtil.size(chosen) < 3) {
            ArrayUtil.move(workList, chosen, suit | rank, -1);
            if (--suit < 16) {
                suit = 64;
                rank--;
            }
        }
        return 0;
    }

    public final int selectBest(int level) {
        // Level 0 starts a new decision: it fixes the candidate list, clears the weighted sums and
        // sets a one-second deadline.
        if (level == 0) {

            refreshUnseen();
            sharedState.collectPlayable(workList, player);
            candidates = ArrayUtil.toArray(workList);
            sums = new int[candidates.length];
            total = 0;
            calls = 0;
            deadline = System.currentTimeMillis() + 1000L;
        }
        int maxShift = ArrayUtil.min(sharedState.cardsLeft(), limit);
        // The shift sets both the search depth in tricks and the weight 1 << shift of this pass.
        int shift = ArrayUtil.min(level / step, maxShift);
        // Levels 0 and 1 never check the clock, so at least those passes always finish.
        timed = level > 1;
        // At shift 0 the cap is 4 to the power level, for example 16 at level 2; deeper shifts
        // search without a width cap.
        widthCap = ((shift == 0) ? (1 << (level << 1)) : 0);
        sharedState.copyTo(searchState, player);
        dealHiddenCards();
        int[] best = new int[CoderState.seatCount()];
        int[] passScores = new int[candidates.length];
        boolean abort = false;
        for (int i = 0; i < candidates.length; i++) {
            int savedIndex = searchState.readIndex;
            // playCard changes searchState; resetting writeIndex to savedIndex and draining the
            // actions undoes it before the next candidate.
            searchState.playCard(player, candidates[i]);
            // A negative result means the deadline passed inside the search. That pass is then
            // dropped whole, since searchState was left mid-play and passScores[] is incomplete.
            if (searchNode(best, shift, candidates.length) < 0) {
                abort = true;
                break;
            }
            // Scores are weighted by 1 << shift, so passes searched deeper count more in the mean.
            passScores[i] = (best[CoderState.seatParity(player)]) << shift;
            searchState.writeIndex = savedIndex;
            searchState.drainActions();

        }
        if (!abort) {
            total += 1 << shift;
            for (int i = 0; i < candidates.length; i++) {
                sums[i] += passScores[i];
            }
            // Asks the caller for the next level until (level + 1) / step reaches maxShift. For
            // example, with maxShift 13 and step 16 it returns -1 up to level 206 and a card at
            // level 207.
            if ((level + 1) / step < maxShift) {
                return -1;
            }
        }
        if (level > 0) {
            for (int i = 0; i < candidates.length; i++) {
                // Turns the sums into a weighted mean; an aborted pass adds neither its scores nor
                // its weight.
                sums[i] /= total;
            }
        }

        return candidates[ArrayUtil.argMax(sums)];
    }

    private void refreshUnseen() {
        if (!dirty) {

            return;
        }
        int[][] cards;
        int count = ArrayUtil.size(cards = sharedState.hands[player]);
        dirty = false;
        for (int i = 0; i < count; i++) {
            ArrayUtil.remove(unseenCards, ArrayUtil.get(cards, i));
        }

        return;
    }

    /**
     * Fills every hidden card (value 0) in searchState's hands with shuffled cards from
     * unseenCards, so each pass samples one possible deal. unseenCards must hold at least as many
     * cards as there are hidden slots.
     */
    private void dealHiddenCards() {
        ArrayUtil.shuffle(unseenCards, BaseCanvas.random);
        int index = 0;
        for (int pid = 0; pid < CoderState.playerCount; pid++) {
            int count = ArrayUtil.size(searchState.hands[pid]);
            for (int k = 0; k < count; k++) {
                if (ArrayUtil.get(searchState.hands[pid], k) == 0) {
                    int card = ArrayUtil.get(unseenCards, index++);
                    ArrayUtil.set(searchState.hands[pid], k, card);
                }
            }
            ArrayUtil.sort(ArrayUtil.values(searchState.hands[pid]), 0, ArrayUtil.size(searchState.hands[pid]) - 1);
        }

        return;
    }

    private int searchNode(int[] score, int depth, int width) {
        while (true) {
            // Steps the game forward one action at a time; action types other than the three
            // handled here are applied and the loop goes on.
            if (!searchState.hasPending()) {
                searchState.runAction();
            }
            int event = searchState.nextAction();
            searchState.applyAction(event, true);
            int type = event & ~0xFFFFFF;
            int pid;
            int n;
            int[] child;
            // A seat is to play. Each playable card is tried, or only the first once width reaches
            // widthCap, and width grows by the branching factor n for the child calls.
            if (type == 0x05000000) {
                pid = event & 0xFFF;
                ArrayUtil.fill(score, Integer.MIN_VALUE);
                child = new int[CoderState.seatCount()];
                boolean limited;
                if ((limited = ((widthCap > 0) && (width >= widthCap)))) {
                    n = 1;
                } else {
                    n = 0;
                    int k = 0;
                    while ((k = searchState.findPlayable(k, pid)) >= 0) {
                        n++;
                        k++;
                    }
                }
                int card = searchState.findPlayable(0, pid);
                while (card >= 0) {
                    int savedIndex = searchState.readIndex;
                    searchState.playCard(pid, card);
                    if (searchNode(child, depth, n * width) < 0) {

                        return -1;
                    }
                    int j;
                    // Keeps the child result that is best at the index seatParity gives for the
                    // seat to play, so each seat picks its own best line.
                    if (child[(j = CoderState.seatParity(pid))] > score[j]) {
                        System.arraycopy(child, 0, score, 0, CoderState.seatCount());
                    }
                    searchState.writeIndex = savedIndex;
                    searchState.drainActions();

                    if (limited) {
                        break;
                    }
                    card = searchState.findPlayable(card + 1, pid);
                }

                return 0;
            } else if (type == 0x07000000) {
                // Each 0x07000000 action uses up one level of depth; the position is scored when
                // depth runs out or the width cap is reached.
                if (((--depth > 0) && ((widthCap <= 0) || (width < widthCap)))) {
                    continue;
                }

                return evaluate(score);
            } else if (type == 0x08000000) {

                return evaluate(score);
            }
        }
    }

    private int evaluate(int[] score) {
        ++calls;
        // Returns -1 once the deadline has passed, which unwinds every searchNode call and aborts
        // the pass.
        if (((calls & 15) == 0) && timed) {
            if (System.currentTimeMillis() > deadline) {

                return -1;
            }
        }
        int slots = CoderState.seatCount();
        for (int pid = 0; pid < slots; pid++) {
            // Points taken are negated and turned to fixed point, so taking fewer points scores
            // higher.
            score[pid] = -ArrayUtil.toFixed(CoderState.countSeatScore(pid, searchState.takenCards));
        }
        int total = ArrayUtil.sum(score);
        for (int pid = 0; pid < slots; pid++) {
            // Each seat's score is measured against the mean of the others, using the total taken
            // before the loop. For example, -4, -2 and 0 over three seats become -3, 0 and 3.
            score[pid] -= (total - score[pid]) / (slots - 1);
        }

        return 1;
    }

    /**
     * Writes the fields in the same order load reads them; leadCard, the candidates and the sums
     * are not saved.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(blockSize);
        stream.writeInt(step);
        stream.writeInt(limit);
        stream.writeInt(threshold);
        stream.writeBoolean(dirty);
        stream.writeInt(flags);

        int size = ArrayUtil.size(unseenCards);
        stream.writeInt(size);
        for (int k = 0; k < size; ++k) {
            stream.writeInt(ArrayUtil.get(unseenCards, k));
        }
    }

    public final void load(DataInputStream stream) throws IOException {
        blockSize = stream.readInt();
        step = stream.readInt();
        limit = stream.readInt();
        threshold = stream.readInt();
        dirty = stream.readBoolean();
        flags = stream.readInt();
        int size = stream.readInt();
        ArrayUtil.setSize(unseenCards, size);
        for (int k = 0; k < size; ++k) {
            ArrayUtil.set(unseenCards, k, stream.readInt());
        }
    }

}
