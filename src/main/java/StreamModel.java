import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StreamModel {

    private final int player;

    private int blockSize;

    private int step;

    private int limit;

    private int threshold;

    private final int[][] history;

    private boolean dirty;

    private int flags;

    private int pending;

    private int[] costs;

    private int offset;

    private int[] sums;

    private int total;

    private long deadline;

    private boolean timed;

    private int calls;

    private static CoderState stateA;

    private static CoderState stateB;

    private static int[][] tables;

    private static final int[] order = new int[4];

    public static void initShared() {
        stateB = new CoderState();
        stateA = new CoderState();
        tables = ArrayUtil.newList();
    }

    public static void releaseShared() {
        stateB = null;
        stateA = null;
        tables = null;
    }

    public StreamModel(int playerId) {
        player = playerId;
        history = ArrayUtil.newList();
    }

    public static CoderState getShared() {
        return stateA;
    }

    public final void configure(int timeHint) {
        blockSize = 128;
        step = 16;
        limit = (blockSize * 12) / 128 + 1;
        dirty = false;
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
        // Bits 12-23 give the seat that issued the command; bit 24 and up stay in type and are
        // compared whole, so 0x04000000 etc. must match exactly.
        int from = (command & 0xFFF000) >> 12;
        int card = command & 0xFFF;
        if (type == 0x04000000) {
            pending = 0;
            return;
        }
        int rating;
        if (type == 0x0B000000) {
            // The model's own plays are taken out of history elsewhere, by refreshHistory from its
            // own hand, so they are not removed here.
            if (from != player) {
                ArrayUtil.remove(history, card);
            }
            // The first card seen after a 0x04000000 reset becomes the reference card; later cards
            // whose 0xF0 group differs from it are recorded in flags.
            if (pending == 0) {
                pending = card;
            }
            if (((rating = pending & 0xF0) > 0) && ((card & 0xF0) != rating)) {
                // Each rating above zero picks a group of four bits, (rating >> 4) - 1 times 4,
                // and the seat picks the bit inside it. For example rating 0x20 from seat 2 sets
                // bit 4 + 2 = 6.
                flags |= (1 << (((rating >> 4) - 1) << 2)) << from;
            }
            return;
        }
        if (type == 0x03000000) {
            dirty = true;
            ArrayUtil.assign(history, CoderState.newDeck());
            flags = 0;
        }
    }

    public final int fillTable(int[][] deck) {
        ArrayUtil.copy(stateA.hands[player], tables);
        boolean counting;
        if (((CoderState.gameType == 1) || (CoderState.gameType == 2))) {
            counting = true;
        } else {
            counting = false;
        }
        if (counting) {
            int total = ArrayUtil.countMatching(tables, 64, 0xF0);
            if (total <= 3) {
                ArrayUtil.move(tables, deck, 76, -1);
            }
            for (int rank = 14; rank >= 13; rank--) {
                ArrayUtil.move(tables, deck, 0x40 | rank, -1);
            }
        }
        // Without counting the groups 32, 48 and 64 are tested; with counting only 32 and 48.
        for (int rank = 32; rank <= (counting ? 48 : 64); rank += 16) {
            int total = ArrayUtil.countMatching(tables, rank, 0xF0);
            if (total <= 3 - ArrayUtil.size(deck)) {
                ArrayUtil.move(tables, deck, rank, 0xF0);
            }
        }
        int suit = 14;
        int rank = 64;
        // Fills the deck up to three cards, walking rank down from 64 to 16 and then to the next
        // lower suit.
        while (ArrayUtil.size(deck) < 3) {
            ArrayUtil.move(tables, deck, rank | suit, -1);
            if (--rank < 16) {
                rank = 64;
                suit--;
            }
        }
        return 0;
    }

    public final int selectBest(int level) {
        if (level == 0) {

            refreshHistory();
            stateA.collectPlayable(tables, player);
            costs = ArrayUtil.toArray(tables);
            sums = new int[costs.length];
            total = 0;
            calls = 0;
            deadline = System.currentTimeMillis() + 1000L;
        }
        int maxShift = ArrayUtil.min(stateA.cardsLeft(), limit);
        // Search depth grows by one every step levels. With step 16, levels 0-15 give 0, 16-31
        // give 1, up to maxShift.
        int shift = ArrayUtil.min(level / step, maxShift);
        timed = level > 1;
        // With shift 0 the search caps branching: once width reaches 4^level, a chooser node tries
        // only its first move. For level 2 that cap is 16.
        offset = ((shift == 0) ? (1 << (level << 1)) : 0);
        stateA.copyTo(stateB, player);
        assignLabels();
        int slots = CoderState.seatCount();
        int[] best = new int[slots];
        int[] card = new int[costs.length];
        boolean abort = false;
        for (int i = 0; i < costs.length; i++) {
            int owner = stateB.readIndex;
            stateB.addDeal(player, costs[i]);
            int code;
            // A negative code means the deadline passed inside the search. That pass is then
            // dropped whole, since stateB was left mid-play and card[] is incomplete.
            if ((code = searchNode(best, shift, costs.length)) < 0) {
                abort = true;
                break;
            }
            // The score is shifted by the depth so that deeper passes weigh more; total adds the
            // same weight, so sums / total is a weighted mean.
            card[i] = (best[CoderState.seatParity(player)]) << shift;
            stateB.writeIndex = owner;
            stateB.drainActions();

        }
        if (!abort) {
            total += (1) << shift;
            for (int i = 0; i < costs.length; i++) {
                sums[i] += card[i];
            }
            // -1 asks the caller to call again with the next level; the move is only chosen once
            // the depth would reach maxShift or a pass runs out of time.
            if ((level + 1) / step < maxShift) {
                return -1;
            }
        }
        // At level 0 sums are only compared, not divided, since the single pass has weight 1.
        if (level > 0) {
            for (int i = 0; i < costs.length; i++) {
                sums[i] /= total;
            }
        }
        int best2 = costs[ArrayUtil.argMax(sums)];

        return best2;
    }

    private void refreshHistory() {
        if (!dirty) {

            return;
        }
        int[][] cards;
        int count = ArrayUtil.size(cards = stateA.hands[player]);
        dirty = false;
        for (int i = 0; i < count; i++) {
            ArrayUtil.remove(history, ArrayUtil.get(cards, i));
        }

        return;
    }

    /**
     * Fills every hidden card (value 0) in stateB's hands with shuffled cards from history, so
     * each pass samples one possible deal. history must hold at least as many cards as there are
     * hidden slots.
     */
    private void assignLabels() {
        ArrayUtil.shuffle(history, BaseCanvas.random);
        int index = 0;
        for (int pid = 0; pid < CoderState.playerCount; pid++) {
            int count = ArrayUtil.size(stateB.hands[pid]);
            for (int k = 0; k < count; k++) {
                if (ArrayUtil.get(stateB.hands[pid], k) == 0) {
                    int card = ArrayUtil.get(history, index++);
                    ArrayUtil.set(stateB.hands[pid], k, card);
                }
            }
            ArrayUtil.sort(ArrayUtil.values(stateB.hands[pid]), 0, ArrayUtil.size(stateB.hands[pid]) - 1);
        }

        return;
    }

    private int searchNode(int[] score, int level, int width) {
        while (true) {
            if (!stateB.hasPending()) {
                stateB.runAction();
            }
            int event = stateB.nextAction();
            stateB.applyAction(event, true);
            int type = event & ~0xFFFFFF;
            int pid;
            int n;
            int[] child;
            if (type == 0x05000000) {
                pid = event & 0xFFF;
                ArrayUtil.fill(score, Integer.MIN_VALUE);
                child = new int[CoderState.seatCount()];
                boolean limited;
                // limited holds for the whole node; after the first move the loop breaks.
                if ((limited = ((offset > 0) && (width >= offset))) == true) {
                    n = 1;
                } else {
                    n = 0;
                    int k = 0;
                    while ((k = stateB.findPlayable(k, pid)) >= 0) {
                        n++;
                        k++;
                    }
                }
                int card = stateB.findPlayable(0, pid);
                while (card >= 0) {
                    int owner = stateB.readIndex;
                    stateB.addDeal(pid, card);
                    int code;
                    // width is multiplied by the move count at each chooser node, so it tracks how
                    // many lines are open above this point.
                    if ((code = searchNode(child, level, n * width)) < 0) {

                        return -1;
                    }
                    int j;
                    if (child[(j = CoderState.seatParity(pid))] > score[j]) {
                        System.arraycopy(child, 0, score, 0, CoderState.seatCount());
                    }
                    stateB.writeIndex = owner;
                    stateB.drainActions();

                    if (limited == true) {
                        break;
                    }
                    card = stateB.findPlayable(card + 1, pid);
                }

                return 0;
            } else if (type == 0x07000000) {
                // Each 0x07000000 event lowers the depth left; the search stops there when depth
                // runs out or the width cap is hit.
                if (((--level > 0) && ((offset <= 0) || (width < offset)))) {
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
        // The clock is read only every 16th leaf, and only when level > 1, so early passes always
        // finish.
        if (((calls & 15) == 0) && (timed == true)) {
            if (System.currentTimeMillis() > deadline) {

                return -1;
            }
        }
        int slots = CoderState.seatCount();
        for (int pid = 0; pid < slots; pid++) {
            score[pid] = -ArrayUtil.toFixed(CoderState.countSeatScore(pid, stateB.discards));
        }
        int total = ArrayUtil.sum(score);
        for (int pid = 0; pid < slots; pid++) {
            // Each seat's score is its own points minus the mean of the others'. For three slots
            // with -4, -2, 0: total -6, and the first becomes -4 - (-2 / 2) = -3.
            score[pid] -= (total - score[pid]) / (slots - 1);
        }

        return 1;
    }

    public final void save(DataOutputStream stream) throws IOException {
        stream.writeInt(blockSize);
        stream.writeInt(step);
        stream.writeInt(limit);
        stream.writeInt(threshold);
        stream.writeBoolean(dirty);
        stream.writeInt(flags);

        int size = ArrayUtil.size(history);
        stream.writeInt(size);
        for (int k = 0; k < size; ++k) {
            stream.writeInt(ArrayUtil.get(history, k));
        }
    }

    /**
     * Fields must be read in the same order save writes them.
     */
    public final void load(DataInputStream stream) throws IOException {
        blockSize = stream.readInt();
        step = stream.readInt();
        limit = stream.readInt();
        threshold = stream.readInt();
        dirty = stream.readBoolean();
        flags = stream.readInt();
        int size = stream.readInt();
        ArrayUtil.setSize(history, size);
        for (int k = 0; k < size; ++k) {
            ArrayUtil.set(history, k, stream.readInt());
        }
    }

}
