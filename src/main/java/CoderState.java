/*
 * Holds the state of a trick-taking card game for up to four seats and drives it through a log of
 * packed integer actions. Moves are appended with passCard, playCard or markEnds; drainActions
 * applies the queued codes through applyAction, and runAction looks at the last applied code to
 * queue what follows, returning false only after the game-over action. Lowering writeIndex below
 * readIndex and draining undoes actions in reverse, which undoToMark uses to rewind and then
 * replay. Game settings are static and shared by every instance, while per-game state is copied by
 * copyTo or saved by writeState and restored in the same order by readState. A rating table ranks
 * the local player against 16 opponents and is adjusted by scoreRound.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CoderState {
    /**
     * Weight per standing position used by scoreRound when not in pair mode.
     */
    private static final int[] seatWeights;

    /**
     * Weight per standing position used by scoreRound in pair mode.
     */
    private static final int[] pairWeights;

    /**
     * evaluateResult compares the highest side total against this.
     */
    public static int targetScore;

    /**
     * Static, so one value serves every instance; the action handlers take seats modulo it and
     * need it positive.
     */
    public static int playerCount;

    /**
     * 0 selects pair mode (seats 0/2 against 1/3); 1 ranks seats individually by total.
     */
    public static int variant;

    /**
     * 4 seals one card per seat, 254 is multiplayer, 255 is the tutorial deal; 1, 2 and 3 change
     * cardValue.
     */
    public static int gameType;

    public static int dealer;

    /**
     * The only seat whose playable flags are kept.
     */
    public static int localSeat;

    /**
     * Set by undoToMark and cleared by markUndo or once nextAction consumes the last pending code;
     * while set, a third pass does not append the exchange.
     */
    public static boolean replaying;

    /**
     * Log position saved by markUndo; -1 means no mark.
     */
    public static int undoMark;

    /**
     * Rounds completed; runAction adds it to dealer to pick each round's first leader.
     */
    public int phaseCount;

    /**
     * 0 during the passing phase, then the 1-based number of the current trick.
     */
    public int stepCount;

    /**
     * Grows by one per card played and per seat completing a pass; only its value modulo
     * playerCount, offset from leader, matters.
     */
    public int turnIndex;

    /**
     * Suit 0x10 cards cannot lead or be played on another suit while this is false.
     */
    private boolean heartsBroken;

    /**
     * Type of the last applied code, or the whole code now on top of the log after an undo.
     */
    public int lastMove;

    public int leader;

    /**
     * Per-seat ArrayUtil lists of card codes, sorted after each deal, exchange and undone pass.
     */
    public int[][][] hands;

    /**
     * Passing direction 1 to 3 handled by neighborOf; 0 means this round has no pass.
     */
    public int direction = 0;

    /**
     * Cards a seat has chosen to pass during the passing phase.
     */
    public int [][][] passedCards;

    /**
     * Cards each seat has won in tricks this round, scored by countSeatScore.
     */
    public int [][][] takenCards;

    /**
     * In gameType 4, the trick whose winner also takes the sealed cards; -1 until a trick carries
     * points.
     */
    public int sealedRound;

    /**
     * One card per seat held out of the hand in gameType 4.
     */
    public byte[] sealedCards;

    /**
     * Cleared at every new round and saved with the state.
     */
    public boolean[] seatDone;

    /**
     * Rating code per seat; a code c reads ratings[c + 1], so -1 is the local player.
     */
    public byte[] seatCodes;

    /**
     * Index 0 is the local player, 1 to 16 the stage opponents.
     */
    public int[] ratings;

    /**
     * Indices into ratings in the order sortRanks leaves them.
     */
    public int[] rankOrder;

    /**
     * Seat whose card currently wins the trick.
     */
    public int trickLead;

    /**
     * Legality of each position in localSeat's hand.
     */
    public boolean[] playable;

    /**
     * Seats in standing order, rebuilt whenever totals change.
     */
    public int[] seatOrder;

    /**
     * Scratch for the three decoded fields, reused by every applyAction call.
     */
    private final int[] decoded;

    /**
     * Pool of ranking slots drawn from by occupy.
     */
    private final int[][] deckBuffer;

    /**
     * The action log; codes before readIndex are applied, codes from readIndex to writeIndex are
     * pending.
     */
    private int[] actions;

    private int actionCount;

    /**
     * Cursor: number of codes currently applied.
     */
    public int readIndex;

    /**
     * Position the cursor is driven toward; below readIndex means pending undo.
     */
    public int writeIndex;

    /**
     * Card each seat has on the table, 0 when it has none.
     */
    public int[] seatPlayed;

    /**
     * Tricks taken this round per seat; zeroed at round end through negated amounts so undo can
     * restore them.
     */
    public final byte[] seatScores;

    /**
     * Running game totals per seat, added to at each round end.
     */
    public int[] seatTotals;

    /**
     * Rounds with direction 0 start with stepCount 1 and so skip this phase.
     */
    public final boolean isPassing() {
        if (stepCount == 0) {
            return true;
        }
        return false;
    }

    /**
     * Tricks still to play: a hand holds 13 cards, or 12 in gameType 4 where one is sealed. After
     * the 13th trick stepCount is 14, giving 13 - 14 + 1 = 0; in gameType 4 it reaches 0 when
     * stepCount is 13.
     */
    public final int cardsLeft() {
        return 13 - stepCount + 1 + (gameType == 4 ? -1 : 0);
    }

    /**
     * turnIndex counts from the leader: with leader 2, turnIndex 3 and four players the seat to
     * act is (3 + 2) % 4 = 1. Returns -1 when playerCount is not positive.
     */
    public final int activePlayer() {
        if (playerCount > 0) {
            return (turnIndex + leader) % playerCount;
        }
        return -1;
    }
    /**
     * Storage is sized for four seats regardless of playerCount; the log starts with room for 32
     * codes and doubles when full.
     */
    public CoderState() {
        this.deckBuffer = ArrayUtil.newList();
        this.playable = new boolean[13];
        this.seatPlayed = new int[4];
        this.seatScores = new byte[4];
        this.seatTotals = new int[4];
        this.hands = new int[4][][];
        for (int i = 0; i < 4; i++) {
            this.hands[i] = ArrayUtil.newList();
        }
        this.seatCodes = new byte[4];
        this.passedCards = new int[4][][];
        this.takenCards = new int[4][][];
        for (int i = 0; i < 4; i++) {
            this.passedCards[i] = ArrayUtil.newList();
            this.takenCards[i] = ArrayUtil.newList();
        }
        this.sealedCards = new byte[4];
        this.seatDone = new boolean[4];
        this.actions = new int[32];
        this.decoded = new int[3];
    }

    /**
     * Sets the shared settings, picks a random dealer and clears the undo mark and replay flag. It
     * has to run before any action is handled, since the handlers take seats modulo playerCount.
     */
    public static void configure(int newPlayers, int newTarget, int newVariant, int newType) {
        playerCount = newPlayers;
        targetScore = newTarget;
        variant = newVariant;
        gameType = newType;
        dealer = GameCanvas.randomInt(playerCount);
        GameEngine.setSelectedSeat(dealer, true);
        replaying = false;
        undoMark = -1;
        // localSeat follows the random dealer only in the alternate deal; otherwise it is seat 0.
        if (isMultiplayer()) {
            localSeat = dealer;
        } else {
            localSeat = 0;
        }
    }

    public static void setDealer(int newDealer) {
        // Out-of-range values are ignored and the old dealer stays.
        if (newDealer >= 0 && newDealer < playerCount) {
            dealer = newDealer;
        }
    }

    /**
     * Empties the log and every seat's hands, piles, trick counts and totals for a new game.
     * direction returns to 0 so the first round's increment makes it 1; trickLead and seatOrder
     * are recomputed from the cleared arrays while leader keeps its value.
     */
    public final void reset() {
        actionCount = 0;
        readIndex = 0;
        writeIndex = 0;
        ArrayUtil.fill(seatPlayed, 0);
        ArrayUtil.fill(seatTotals, 0);
        ArrayUtil.fillBytes(seatScores, (byte)0);
        direction = 0;
        updateTrickLead();
        for (int i = 0; i < 4; i++) {
            ArrayUtil.clear(hands[i]);
            ArrayUtil.clear(passedCards[i]);
            ArrayUtil.clear(takenCards[i]);
        }
        updateSeatOrder();
        phaseCount = 0;
        turnIndex = 0;
        stepCount = 0;
    }

    /**
     * Queues the start of a game: applying the first code zeroes phaseCount, turnIndex and
     * stepCount, and once the second is applied runAction queues the first deal.
     */
    public final void markEnds() {
        appendAction(33554432);
        appendAction(1073741824);
    }

    /**
     * Only queues the pass; applying it moves the card from the hand to the passed list.
     */
    public final void passCard(int seat, int card) {
        pushAction(805306368, seat, card);
    }

    /**
     * Queues a play without checking legality; applying it puts the card on the table, removes it
     * from the hand, rescores the trick and advances turnIndex.
     */
    public final void playCard(int seat, int card) {
        pushAction(184549376, seat, card);
    }

    /**
     * Applying the status code changes no state, and runAction queues nothing after it, so play
     * halts until a pass or play is appended.
     */
    private void addStatus() {
        // The status argument is 0 before the first step, 2 once heartsBroken is set, and 1
        // otherwise.
        pushAction(83886080, (stepCount == 0) ? 0 : (heartsBroken ? 2 : 1), (leader + turnIndex) % playerCount);
    }

    // Packs the action type in the top byte and two 12-bit arguments (bit 0x800 marks a negative value).
    private void pushAction(int type, int first, int second) {
        // Example: -3 becomes 3 | 0x800 = 0x803. Magnitudes must stay within 11 bits, up to 2047,
        // as nothing masks them before shifting into place.
        if (first < 0)
            first = -first | 0x800;
        if (second < 0)
            second = -second | 0x800;
        appendAction(type | first << 12 | second << 0);
    }

    /**
     * Writes at writeIndex and drops everything after it, so appending after an undo discards the
     * redo tail; actionCount ends as writeIndex. When full, the array doubles, e.g. the 33rd code
     * grows 32 slots to 64.
     */
    private void appendAction(int code) {
        actionCount = writeIndex++;
        if (actionCount == actions.length) {
            int[] grown = new int[actionCount * 2];
            System.arraycopy(actions, 0, grown, 0, actionCount);
            actions = grown;
        }
        actions[actionCount++] = code;
    }

    /**
     * Moves the cursor one step toward writeIndex and returns the code it crosses: forward it
     * returns actions[readIndex] and then advances, backward it lowers readIndex first and returns
     * the code being undone. With nothing pending it steps backward, so callers check hasPending
     * first. replaying stays on only while more steps remain.
     */
    public final int nextAction() {
        int[] acts = actions;
        int idx;
        if (writeIndex > readIndex) {
            idx = readIndex;
            readIndex = idx + 1;
        } else {
            readIndex = idx = readIndex - 1;
        }
        int code = acts[idx];
        if (replaying)
            replaying &= hasPending();
        return code;
    }

    /**
     * Codes appended by applyAction during the loop raise writeIndex and are drained in the same
     * call.
     */
    public final void drainActions() {
        while (hasPending())
            processNext();
    }

    /**
     * The direction is taken before nextAction moves the cursor, because afterwards readIndex may
     * equal writeIndex.
     */
    private boolean processNext() {
        if (writeIndex == readIndex)
            return false;
        boolean forward = (writeIndex > readIndex);
        applyAction(nextAction(), forward);
        return true;
    }

    public final boolean hasPending() {
        if (writeIndex != readIndex) {
            return true;
        }
        return false;
    }

    /**
     * Discards the first min(readIndex, writeIndex) + count codes and shifts the rest down, moving
     * both cursors by the same amount. Example: readIndex 10, writeIndex 11, count 0 drops ten
     * applied codes and leaves the pending one at index 0 with cursors 0 and 1.
     */
    private void trimActions(int count) {
        int excess;
        if ((excess = ArrayUtil.min(readIndex, writeIndex) + count) > 0) {
            actionCount -= excess;
            System.arraycopy(actions, excess, actions, 0, actionCount);
            readIndex -= excess;
            writeIndex -= excess;
        }
    }

    public final void markUndo() {
        replaying = false;
        undoMark = readIndex;
    }

    /**
     * Rewinds by draining with writeIndex lowered to the mark, undoing each later code in reverse,
     * then restores writeIndex so those codes stay queued for replay. The bounds check skips the
     * rewind when no mark is set or the log has been cut below it.
     */
    public final void undoToMark() {
        if (undoMark >= 0 && undoMark < actionCount) {
            int savedWrite = writeIndex;
            writeIndex = undoMark;
            drainActions();
            updateTrickLead();
            writeIndex = savedWrite;
            replaying = true;
        }
    }

    /**
     * Queues what follows the last applied code, and does nothing while codes are pending or none
     * has been applied. Each branch reads that code's type and raw 12-bit fields and appends
     * follow-ups for the caller to drain.
     */
    public final boolean runAction() {
        if (!hasPending() && readIndex != 0) {
            int code;
            int type = (code = actions[readIndex - 1]) & 0xFF << 24;
            int first = (code & 0xFFF << 12) >> 12;
            int second = (code & 0xFFF << 0) >> 0;
            switch (type) {
                // After a deal, queue the first leader, the dealer offset by completed rounds
                // (dealer 1, phaseCount 2, four seats gives seat 3), then drop all applied history
                // so undo cannot reach back before this round.
                case 50331648:
                    pushAction(67108864, (dealer + phaseCount) % playerCount, 0);
                    trimActions(0);
                    GameEngine.holdMessage(1500);
                    return true;

                case 67108864:
                    addStatus();
                    return true;

                // Trick over: once play has begun every table card goes to the winner's pile, plus
                // each sealed card on the trick stored in sealedRound in gameType 4. Passing
                // leader on lets undoing the step advance restore it.
                case 100663296:
                    if (stepCount > 0) {
                        for (int s = 0; s < playerCount; s++) {
                            pushAction(822083584, trickLead, seatPlayed[s]);
                            if (gameType == 4 && sealedRound == stepCount)
                                pushAction(822083584, trickLead, sealedCards[s]);
                        }
                    }
                    pushAction(117440512, first, second);
                    return true;

                // Step advanced: clear the table, each code keeping the card for undo. If cards
                // remain the winner leads next; otherwise each seat's or pair's score goes into
                // seatTotals, then either game over when evaluateResult reports 2, or trick counts
                // are zeroed and a new deal is queued.
                case 117440512: {
                    for (int s = 0; s < playerCount; s++)
                        pushAction(268435456, s, seatPlayed[s]);
                    if (cardsLeft() > 0) {
                        pushAction(67108864, trickLead, 0);
                        return true;
                    }
                    int n = isPairMode() ? (playerCount >> 1) : playerCount;
                    for (int s = 0; s < n; s++)
                        pushAction(218103808, s, scoreOf(s));
                    pushAction(134217728, turnIndex, 0);
                    pushAction(150994944, turnIndex, 0);
                    if (evaluateResult() == 2) {
                        pushAction(167772160, 0, 0);
                        return true;
                    }
                    for (int s = 0; s < playerCount; s++)
                        pushAction(251658240, s, -seatScores[s]);
                    pushAction(50331648, phaseCount, 0);
                    return true;
                }

                case 167772160:
                    return false;

                // A suit 0x10 card played before the break queues it. When turnIndex reaches a
                // multiple of playerCount every seat has played: the winner's trick count rises,
                // gameType 4 records a first point-carrying trick in sealedRound, and the trick
                // end is queued; otherwise the next seat is asked.
                case 184549376:
                    if (!heartsBroken && (second & 0xF0) == 16)
                        pushAction(234881024, 0, 0);
                    if (turnIndex % playerCount == 0) {
                        pushAction(251658240, trickLead, 1);
                        if (gameType == 4 && sealedRound <= 0 && totalPlayedValue() > 0)
                            sealedRound = stepCount;
                        pushAction(100663296, leader, 1);
                        return true;
                    }
                    break;

                // turnIndex rises only on a seat's third pass, so after a first or second pass the
                // same seat is asked again. After the last seat nothing is queued here, since
                // applying that pass appended the exchange.
                case 805306368:
                    if (turnIndex % playerCount != 0)
                        break;
                    return true;

                // Exchange done: the passing phase ends through the trick-end path, which at
                // stepCount 0 takes no cards and only advances to the first trick.
                case 838860800:
                    if (turnIndex % playerCount == 0)
                        pushAction(100663296, leader, 0);
                    return true;

                // Game start: deal the first round.
                case 1073741824:
                    pushAction(50331648, phaseCount, 0);
                    return true;

                // Any other last code queues nothing.
                default:
                    return true;
            }
            // Reached by the break in the play and pass branches: the seat now in turn is asked to
            // move.
            addStatus();
            return true;
        }
        return true;
    }

    /**
     * Applies one code forward, or reverses it when isForward is false; each reverse branch must
     * restore what its forward branch changed so undo and replay land on the same state. Backward,
     * readIndex is already lowered, so lastMove takes the whole code below the one undone.
     */
    public final void applyAction(int code, boolean isForward) {
        decodeAction(decoded, code);
        int type = decoded[0];
        int first = decoded[1];
        int second = decoded[2];
        lastMove = (isForward ? type : actions[readIndex - 1]);
        switch (type) {
            // Undoing the game start changes nothing.
            case 33554432:
                if (isForward) {
                    phaseCount = 0;
                    turnIndex = 0;
                    this.stepCount = 0;
                    return;
                }
                break;

            // New round: four seats cycle direction 1, 2, 3, 0; two seats alternate 3 and 0, since
            // (0 + 1) % 2 = 1 is forced to 3. With no pass, stepCount starts at 1 and turnIndex at
            // playerCount, a multiple that keeps activePlayer on the leader. Undoing only empties
            // hands.
            case 50331648:
                if (isForward) {
                    turnIndex = 0;
                    this.stepCount = 0;
                    trickLead = 0;
                    heartsBroken = false;
                    ArrayUtil.fillFlags(seatDone, false);
                    direction = (direction + 1) % playerCount;
                    if (playerCount == 2 && direction != 0)
                        direction = 3;
                    if (direction == 0) {
                        turnIndex = playerCount;
                        this.stepCount = 1;
                    }
                    sealedRound = -1;
                    dealCards();
                    return;
                }
                for (int s = 0; s < playerCount; s++)
                    ArrayUtil.clear(hands[s]);
                break;

            case 67108864:
                if (isForward) {
                    leader = trickLead = first;
                    return;
                }
                break;

            // Backward restores leader from the argument the trick-end code passed along.
            case 117440512:
                if (isForward) {
                    this.stepCount++;
                    return;
                }
                this.stepCount--;
                leader = first;
                return;

            // Undo also restores turnIndex from the argument saved when the code was queued and
            // sets heartsBroken to true.
            case 150994944:
                if (isForward) {
                    phaseCount++;
                    return;
                }
                phaseCount--;
                turnIndex = first;
                heartsBroken = true;
                return;

            // Undo reinserts the card before the first larger one so the hand stays sorted, e.g.
            // 0x25 goes between 0x23 and 0x29, then empties the table slot.
            case 184549376: {
                if (isForward) {
                    seatPlayed[first] = second;
                    ArrayUtil.remove(hands[first], second);
                    updateTrickLead();
                    turnIndex++;
                    return;
                }
                int count = ArrayUtil.size(hands[first]);
                int[] cards = ArrayUtil.values(hands[first]);
                int pos;
                for (pos = 0; pos < count && cards[pos] < second; pos++);
                ArrayUtil.insert(hands[first], pos, second);
                seatPlayed[first] = 0;
                turnIndex--;
                updateTrickLead();
                return;
            }

            // Either way standings are rebuilt from the changed totals.
            case 218103808:
                if (isForward) {
                    seatTotals[first] += second;
                } else {
                    seatTotals[first] -= second;
                }
                updateSeatOrder();
                break;

            case 234881024:
                heartsBroken = isForward;
                return;

            // Round end queues the negated trick count here, which zeroes it; undo adds it back.
            case 251658240:
                if (isForward) {
                    seatScores[first] += second;
                    return;
                }
                seatScores[first] -= second;
                return;

            case 268435456:
                if (isForward) {
                    seatPlayed[first] = 0;
                    return;
                }
                seatPlayed[first] = second;
                return;

            // The seat's third card advances turnIndex; when every seat has three, or the round
            // has no pass, the exchange is appended and drained in the same pass. Undo returns the
            // card and re-sorts the hand, lowering turnIndex only if the seat had all three.
            case 805306368:
                if (isForward) {
                    ArrayUtil.remove(hands[first], second);
                    ArrayUtil.add(passedCards[first], second);
                    if (ArrayUtil.size(passedCards[first]) == 3) {
                        turnIndex++;
                        // A replay after undoToMark finds the follow-up still queued.
                        if (allMeldsComplete() && !replaying) {
                            appendAction(838860800);
                            return;
                        }
                    }
                    break;
                }
                if (ArrayUtil.size(passedCards[first]) == 3)
                    turnIndex--;
                ArrayUtil.remove(passedCards[first], second);
                ArrayUtil.add(hands[first], second);
                ArrayUtil.sort(ArrayUtil.values(hands[first]), 0, ArrayUtil.size(hands[first]) - 1);
                return;

            case 822083584:
                if (isForward) {
                    ArrayUtil.add(takenCards[first], second);
                    return;
                }
                ArrayUtil.remove(takenCards[first], second);
                return;

            case 838860800:
                if (isForward) {
                    resolveMelds();
                    return;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Inverse of pushAction: the type keeps its top byte in place so it compares with the same
     * constants, and a field with 0x800 set becomes negative, e.g. 0x803 gives -3.
     */
    private static void decodeAction(int[] out, int code) {
        out[0] = code & 0xFF << 24;
        out[1] = (code & 0xFFF << 12) >> 12;
        out[2] = (code & 0xFFF << 0) >> 0;
        if ((out[1] & 0x800) != 0)
            out[1] = -(out[1] & ~0x800);
        if ((out[2] & 0x800) != 0)
            out[2] = -(out[2] & ~0x800);
    }

    /**
     * Each code has the suit index plus one in the high nibble and the rank 2..14 in the low, e.g.
     * suit 0 rank index 0 gives (1 << 4) + 2 = 0x12. The 0xF0 suit masks rely on this, and since 0
     * is never a card it marks an empty table slot.
     */
    public static int[] newDeck() {
        int[] deck = new int[52];
        int index = 0;
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 13; rank++) {
                deck[index++] = (suit + 1 << 4) + rank + 2;
            }
        }
        return deck;
    }

    /**
     * The tutorial gives each seat its scripted cards, skipping negative entries, and pads to 13
     * with card 34. Otherwise the shuffled deck is dealt round-robin, so three seats use only the
     * first 39 cards, and gameType 4 pops one card per seat into sealedCards.
     */
    private void dealCards() {
        for (int s = 0; s < playerCount; s++) {
            ArrayUtil.clear(hands[s]);
            ArrayUtil.clear(passedCards[s]);
            ArrayUtil.clear(takenCards[s]);
        }
        int total = 13 * playerCount;
        if (isTutorial()) {
            for (int s = 0; s < playerCount; s++) {
                int [] fixed = GameCanvas.tutorialScript[s + 1];
                for (int k = 0; k < fixed.length; k++) {
                    if (fixed[k] >= 0)
                        addToHand(s, fixed[k]);
                }
                while (ArrayUtil.size(hands[s]) < 13)
                    addToHand(s, 34);
            }
        } else {
            int[] deck;
            ArrayUtil.shuffle((deck = newDeck()), BaseCanvas.random, 0, deck.length);
            for (int c = 0; c < total; c++)
                addToHand(c % playerCount, deck[c]);
            if (gameType == 4)
                for (int s = 0; s < playerCount; s++)
                    sealedCards[s] = (byte)ArrayUtil.pop(hands[s]);
        }
        for (int s = 0; s < playerCount; s++)
            ArrayUtil.sort(ArrayUtil.values(hands[s]), 0, ArrayUtil.size(hands[s]) - 1);
        updatePlayable();
    }

    public final int cardAt(int seat, int index) {
        return ArrayUtil.get(hands[seat], index);
    }

    private static int rankOf(int card) {
        return card & 0xF;
    }

    private void addToHand(int seat, int card) {
        ArrayUtil.add(hands[seat], card);
    }

    /**
     * 0 when the leader has not played yet, so the seat to act is leading.
     */
    private int leadSuit() {
        return seatPlayed[leader] & 0xF0;
    }

    private boolean canPlay(int index, int seat) {
        return isLegal(ArrayUtil.get(hands[seat], index), seat);
    }

    private boolean isLegal(int card, int seat) {
        int suit;
        // Suit 0x10 cards are held back until heartsBroken is set. They are allowed if the seat
        // holds no other suit; otherwise they cannot lead and cannot be played while the seat can
        // follow the lead suit. Other cards must follow the lead suit when the seat holds it.
        if ((suit = card & 0xF0) == 16 && !heartsBroken) {
            if (!hasSuit(seat, 64) && !hasSuit(seat, 48) && !hasSuit(seat, 32))
                return true;
            if (leadSuit() == 0 || hasSuit(seat, leadSuit()))
                return false;
        } else if (leadSuit() != 0 && suit != leadSuit() && hasSuit(seat, leadSuit())) {
            return false;
        }
        return true;
    }

    public final int handSize(int seat) {
        return ArrayUtil.size(hands[seat]);
    }

    /**
     * Counts hand cards that do not also appear in the seat's passed list.
     */
    public final int countMatching(int seat) {
        int size = handSize(seat);
        int[] cards = ArrayUtil.values(hands[seat]);
        int count = 0;
        for (int c = 0; c < size; c++) {
            if (ArrayUtil.indexOf(passedCards[seat], 0, cards[c]) == -1)
                count++;
        }
        return count;
    }

    public final int meldCount(int seat) {
        return ArrayUtil.size(passedCards[seat]);
    }

    public final void collectPlayable(int[][] out, int seat) {
        ArrayUtil.clear(out);
        int count = ArrayUtil.size(hands[seat]);
        for (int idx = 0; idx < count; idx++) {
            if (canPlay(idx, seat))
                ArrayUtil.add(out, ArrayUtil.get(hands[seat], idx));
        }
    }

    /**
     * Reads the list's count from hands[seat][0][0] and its cards from hands[seat][1] directly.
     * Returns the first legal card at or above minCard, the lowest such card while the hand is
     * sorted, or -1.
     */
    public final int findPlayable(int minCard, int seat) {
        int n = hands[seat][0][0];
        for (int idx = 0; idx < n; idx++) {
            int card;
            if ((card = hands[seat][1][idx]) >= minCard && isLegal(card, seat))
                return card;
        }
        return -1;
    }

    /**
     * Matches a card whose bits under 240 (0xF0) equal the suit.
     */
    private boolean hasSuit(int seat, int suit) {
        if (ArrayUtil.indexOfMasked(hands[seat], 0, suit, 240) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * True when B cannot beat A: it is off-suit or A ranks higher. Example: 0x25 then 0x2A share a
     * suit and 5 < 10, so false and 0x2A wins.
     */
    private static boolean outranks(int cardA, int cardB) {
        int suitA = cardA & 0xF0;
        int rankA = rankOf(cardA);
        int suitB = cardB & 0xF0;
        int rankB = rankOf(cardB);
        if (suitA != suitB)
            return true;
        if (rankA > rankB)
            return true;
        return false;
    }

    /**
     * The best card stays in the lead suit because only a same-suit card replaces it.
     */
    private void updateTrickLead() {
        trickLead = leader;
        for (int i = 1; i < playerCount; i++) {
            int seat = (leader + i) % playerCount;
            // A seat with no card yet (0) never takes over, so an empty table keeps the leader.
            if (seatPlayed[seat] != 0 && !outranks(seatPlayed[trickLead], seatPlayed[seat]))
                trickLead = seat;
        }
    }

    public final boolean allPlayed() {
        for (int i = 0; i < playerCount; i++) {
             if (seatPlayed[i] == 0)
                 return false;
        }
        return true;
    }

    /**
     * variant 1 orders seats by seatTotals through sortWithIndex, which permutes seatOrder with
     * the keys. Otherwise pair 0/2 comes first only when its total is strictly lower, so a tie
     * lists pair 1/3 first.
     */
    private void updateSeatOrder() {
        if (variant == 1) {
            int[] keys = new int[playerCount];
            seatOrder = new int[playerCount];
            for (int i = 0; i < playerCount; i++) {
                keys[i] = seatTotals[i];
                seatOrder[i] = i;
            }
            ArrayUtil.sortWithIndex(keys, seatOrder, 0, playerCount - 1);
            return;
        }
        if (compareTotals() == 0) {
            seatOrder = new int[] { 0, 2, 1, 3 };
            return;
        }
        seatOrder = new int[] { 1, 3, 0, 2 };
    }

    public final void updatePlayable() {
        // Only localSeat's hand is tracked. Entries past its size keep stale values, and
        // hasPlayable reads no further than the size.
        for (int i = 0; i < handSize(localSeat); i++) {
            if (canPlay(i, localSeat)) {
                playable[i] = true;
                continue;
            }
            playable[i] = false;
        }
    }

    public final boolean hasPlayable() {
        int size = handSize(localSeat);
        for (int i = 0; i < size; i++) {
            if (playable[i])
                return true;
        }
        return false;
    }

    /**
     * The local player starts at 1000 and opponents 1 to 16 take column 2 of the stage rows.
     * Without a stage table both arrays stay null and the rating methods cannot run.
     */
    public final void initRatings() {
        if (GameCanvas.stageTable != null) {
            ratings = new int[17];
            rankOrder = new int[17];
            ratings[0] = 1000;
            for (int i = 0; i < 16; i++)
                ratings[i + 1] = GameCanvas.stageTable[i][2];
            sortRanks();
        } else {
            ratings = null;
            rankOrder = null;
        }
    }

    /**
     * Sorts a copy, so ratings keeps its order and only rankOrder is permuted.
     */
    private void sortRanks() {
        int[] sorted = new int[ratings.length];
        for (int i = 0; i < rankOrder.length; i++) {
            sorted[i] = ratings[i];
            rankOrder[i] = i;
        }
        ArrayUtil.sortWithIndex(sorted, rankOrder, 0, ratings.length - 1);
    }

    /**
     * Subtracting 1 turns a ratings index back into a seat code, so the local player reads -1.
     */
    public final int orderAt(int index) {
        return rankOrder[index] - 1;
    }

    /**
     * Example: with the player at position 5, indices 0 to 4 map directly and 5 reads position 6.
     */
    public final int seatAt(int index) {
        // Skip over the player's own slot in the ranking.
        if (index >= indexOfSeat(-1))
            index++;
        return rankOrder[index] - 1;
    }

    public final int indexOfSeat(int seat) {
        for (int idx = 0; idx < rankOrder.length; idx++) {
            if (rankOrder[idx] == seat + 1)
                return idx;
        }
        return -1;
    }

    /**
     * Rates the seats stored in seatCodes[0] and [1]: each stakes 20% of its rating into a pot
     * shared by the weight of its standing position. The first listed gets its share minus its
     * stake, rounded to tens, the other the opposite. Example without pairs: ratings 1000 and 1200
     * stake 200 and 240, pot 440; placed first and second, weights 4 and 2 sum to 6, so the first
     * gets 440 * 4 / 6 = 293 and delta (293 - 200 + 5) / 10 * 10 = 90, the second -90.
     */
    public final int[][] scoreRound() {
        int[] weights = isPairMode() ? pairWeights : seatWeights;
        int total = 0;
        int weightSum = 0;
        for (int s = 0; s < playerCount; s++) {
            int seatIdx;
            if ((seatIdx = seatOrder[s]) < 2) {
                total += percentOf(seatCodes[seatIdx], 20);
                weightSum += weights[s];
            }
        }
        int[][] result = new int[2][2];
        int resultIndex = 0;
        for (int s = 0; s < playerCount; s++) {
            int seatIdx;
            if ((seatIdx = seatOrder[s]) < 2) {
                int percent = percentOf(seatCodes[seatIdx], 20);
                int share = total * weights[s] / weightSum;
                // If one of the two finished first but its share is under its stake plus 50, it
                // gains a flat 50, the seat at the partner position (2 in pairs, else 1) loses 50,
                // and the loop stops.
                if (s == 0 && share < percent + 50) {
                    int partner = isPairMode() ? 2 : 1;
                    result[0] = new int[] { seatCodes[seatOrder[0]], 50 };
                    result[1] = new int[] { seatCodes[seatOrder[partner]], -50 };
                    break;
                }
                int delta;
                if (resultIndex == 0) {
                    delta = (share - percent + 5) / 10 * 10;
                } else {
                    delta = -result[0][1];
                }
                result[resultIndex] = new int[] { seatCodes[seatIdx], delta };
                resultIndex++;
            }
        }
        for (int s = 0; s < result.length; s++)
            adjustRating(result[s][0], result[s][1]);
        sortRanks();
        return result;
    }

    private void adjustRating(int seat, int delta) {
        ratings[seat + 1] += delta;
        // Ratings never drop below 500, and only seat code -1's new rating goes to
        // GameCanvas.recordTime.
        if (ratings[seat + 1] < 500)
            ratings[seat + 1] = 500;
        if (seat == -1)
            GameCanvas.recordTime(ratings[seat + 1]);
    }

    /**
     * Takes a seat code, not a seat; integer division truncates, e.g. 1234 at 20 gives 246.
     */
    private int percentOf(int seat, int percent) {
        return ratings[seat + 1] * percent / 100;
    }

    /**
     * True for positions at least three past the local player's rank position.
     */
    public final boolean isOccupied(int seat) {
        if (seat >= indexOfSeat(-1) + 3)
            return true;
        return false;
    }

    /**
     * The tutorial gets fixed codes. Otherwise, outside multiplayer, seats 1 to 3 draw from a pool
     * of 16 ranking slots, each drawn slot mapped through seatAt so the player's own position is
     * skipped. choice -1 makes all three draws random; multiplayer keeps the existing codes.
     */
    public final void occupy(int choice) {
        if (isTutorial()) {
            seatCodes[0] = -1;
            seatCodes[1] = 1;
            seatCodes[2] = 6;
            seatCodes[3] = 4;
        } else if (!isMultiplayer()) {
            seatCodes[0] = -1;
            ArrayUtil.clear(deckBuffer);
            for (int c = 0; c < 16; c++)
                ArrayUtil.add(deckBuffer, c);
            for (int s = 1; s < 4; s++) {
                int pick;
                if (s == 1 && choice != -1) {
                    pick = choice;
                } else if (s == 2 && choice != -1) {
                    pick = ArrayUtil.positionOf(deckBuffer, indexOfSeat(-1));
                } else if (choice >= 0) {
                    pick = ArrayUtil.positionOf(deckBuffer, choice);
                } else {
                    pick = GameCanvas.randomInt(ArrayUtil.size(deckBuffer));
                }
                seatCodes[s] = (byte)seatAt(ArrayUtil.removeAt(deckBuffer, pick));
            }
        }
        GameEngine.createPlayerSprites();
    }

    /**
     * Returns 0 while no side reaches targetScore, else 2, or 1 when the lowest total is shared.
     * Sides are every seat under variant 1, else seats 0 and 1, each joined by seat + 2 in pair
     * mode. Example: totals 40 and 60 against 50 give 2; 60 and 60 give 1.
     */
    public final int evaluateResult() {
        int max = 0;
        int min = Integer.MAX_VALUE;
        int tied = 0;
        int teams = (variant == 1) ? playerCount : 2;
        for (int team = 0; team < teams; team++) {
            int total = seatTotals[team];
            if (isPairMode())
                total += seatTotals[team + 2];
            if (total > max)
                max = total;
            if (total == min) {
                tied = 1;
            } else if (total < min) {
                tied = 0;
                min = total;
            }
        }
        if (max >= targetScore) {
            if (tied != 0)
                return 1;
            return 2;
        }
        return 0;
    }

    public static final int oppositeSeat(int seat) {
        return (seat + 2) % 4;
    }

    /**
     * Scores a seat, with its partner in pair mode, from taken piles. Only once every dealt card
     * is taken, everyone but a side that took all cards gets 13 * playerCount, and a side alone
     * holding positive points gets minus that amount while all others get plus. Example, four
     * seats, gameType 0, seat 2 took all 52: seat 0 scores 52 + 13 = 65, seat 2 scores -13 + 13 =
     * 0.
     */
    public static int countSeatScore(int seat, int[][][] seatHands) {
        boolean pairMode;
        int score = 0;
        int total = 0;
        for (int s = 0; s < playerCount; s++)
            total += ArrayUtil.size(seatHands[s]);
        pairMode = isPairMode();
        if (total == 13 * playerCount) {
            int completeSeat;
            if ((completeSeat = findCompleteSeat(seatHands)) >= 0 && completeSeat != seat)
                score += 13 * playerCount;
            int soleWinner;
            if ((soleWinner = findSweeper(seatHands)) >= 0) {
                int winnerScore = sumValues(seatHands[soleWinner]);
                if (pairMode)
                    winnerScore += sumValues(seatHands[oppositeSeat(soleWinner)]);
                score += seat == soleWinner ? -winnerScore : winnerScore;
            }
        }
        int result = score + totalValue(seatHands[seat]);
        if (pairMode)
            result += totalValue(seatHands[oppositeSeat(seat)]);
        return result;
    }

    /**
     * First seat, or pair in pair mode, holding 13 * playerCount taken cards, else -1.
     */
    public static int findCompleteSeat(int[][][] seatHands) {
        int seats = seatCount();
        boolean pairMode = isPairMode();
        for (int s = 0; s < seats; s++) {
            int total = ArrayUtil.size(seatHands[s]);
            if (pairMode)
                total += ArrayUtil.size(seatHands[oppositeSeat(s)]);
            if (total == 13 * playerCount)
                return s;
        }
        return -1;
    }

    /**
     * The one side with a positive point sum, or -1 when none or several have one.
     */
    public static int findSweeper(int[][][] seatHands) {
        int seats = seatCount();
        boolean pairMode = isPairMode();
        int winners = 0;
        int winner = 0;
        for (int s = 0; s < seats; s++) {
            int value = sumValues(seatHands[s]);
            if (pairMode)
                value += sumValues(seatHands[oppositeSeat(s)]);
            if (value > 0) {
                winners++;
                winner = s;
            }
        }
        if (winners == 1)
            return winner;
        return -1;
    }

    /**
     * Only positive values count, so the -10 card of gameType 2 is skipped here but counted by
     * totalValue.
     */
    public static final int sumValues(int[][] cards) {
        int sum = 0;
        int count = ArrayUtil.size(cards);
        for (int i = 0; i < count; i++) {
            int value;
            if ((value = cardValue(ArrayUtil.get(cards, i))) > 0)
                sum += value;
        }
        return sum;
    }

    /**
     * Suit 0x10 cards score 1, or their rank in gameType 3 (0x1C gives 12); card 76 scores 13 in
     * types 1 and 2; card 59 scores -10 in type 2; anything else, including slot value 0, scores
     * 0.
     */
    public static final int cardValue(int card) {
        if ((gameType == 1 || gameType == 2) && card == 76)
            return 13;
        if (gameType == 2 && card == 59)
            return -10;
        if ((card & 0xF0) == 16) {
            if (gameType == 3)
                return card & 0xF;
            return 1;
        }
        return 0;
    }

    public static final int totalValue(int[][] cards) {
        int sum = 0;
        int count = ArrayUtil.size(cards);
        for (int i = 0; i < count; i++)
            sum += cardValue(ArrayUtil.get(cards, i));
        return sum;
    }

    /**
     * Points on the table; gameType 4 uses a positive value to fix sealedRound.
     */
    public final int totalPlayedValue() {
        int sum = 0;
        for (int i = 0; i < playerCount; i++)
            sum += cardValue(seatPlayed[i]);
        return sum;
    }

    public final int scoreOf(int seat) {
        return countSeatScore(seat, takenCards);
    }

    /**
     * Lowest seat score, capped at 0 because the running minimum starts there.
     */
    public final int totalScore() {
        int total = 0;
        for (int i = 0; i < playerCount; i++)
            total = ArrayUtil.min(scoreOf(i), total);
        return total;
    }

    /**
     * 1 when pair 1/3 has the lower sum, 0 when pair 0/2 has, -1 on a tie.
     */
    public final int compareTotals() {
        int first = seatTotals[0] + seatTotals[2];
        int second;
        if ((second = seatTotals[1] + seatTotals[3]) < first)
            return 1;
        if (first < second)
            return 0;
        return -1;
    }

    /**
     * In pair mode seats 0 and 2 map to side 0 and seats 1 and 3 to side 1.
     */
    public static int seatParity(int seat) {
        if (variant == 0)
            return seat & 1;
        return seat;
    }

    public static boolean isPairMode() {
        if (variant == 0)
            return true;
        return false;
    }

    public static int seatCount() {
        if (isPairMode())
            return 2;
        return playerCount;
    }

    public static boolean isTutorial() {
        if (gameType == 255)
            return true;
        return false;
    }

    public static boolean isMultiplayer() {
        if (gameType == 254)
            return true;
        return false;
    }

    /**
     * True once every seat has passed three cards, or at once when this round has no pass.
     */
    private boolean allMeldsComplete() {
        if (direction == 0)
            return true;
        for (int i = 0; i < playerCount; i++) {
            if (meldCount(i) != 3)
                return false;
        }
        return true;
    }

    /**
     * First each seat takes the passed pile of neighborOf(seat) into its hand and that pile is
     * emptied, so every pile is collected before the second loop. Then, before each hand is
     * sorted, three cards read from it at indices -1, -2 and -3 are inserted at the front of that
     * seat's passed list.
     */
    private void resolveMelds() {
        for (int i = 0; i < playerCount; i++) {
            int target;
            if ((target = neighborOf(i)) >= 0 && target < playerCount) {
                for (int j = 0; j < ArrayUtil.size(passedCards[target]); j++) {
                    int card = ArrayUtil.get(passedCards[target], j);
                    ArrayUtil.add(hands[i], card);
                }
                ArrayUtil.clear(passedCards[target]);
            }
        }
        for (int i = 0; i < playerCount; i++) {
            int target;
            if ((target = neighborOf(i)) >= 0 && target < playerCount) {
                for (int j = 0; j < 3; j++) {
                    int card = ArrayUtil.get(hands[i], -1 - j);
                    ArrayUtil.insert(passedCards[i], 0, card);
                }
            }
            ArrayUtil.sort(ArrayUtil.values(hands[i]), 0, ArrayUtil.size(hands[i]) - 1);
        }
    }

    /**
     * Seat whose passed cards this seat receives; with four seats and direction 1, seat 0 receives
     * from seat 3. Direction 0 gives -1, which resolveMelds skips.
     */
    public final int neighborOf(int seat) {
        int neighbor = -1;
        switch (direction) {
            case 1:
                neighbor = (seat + (playerCount - 1)) % playerCount;
                break;
            case 2:
                neighbor = (seat + 1) % playerCount;
                break;
            case 3:
                neighbor = (seat + (playerCount >> 1)) % playerCount;
                break;
        }
        return neighbor;
    }

    /**
     * The seat that receives this seat's cards, wrapped by ArrayUtil.wrap: direction 1 sends seat
     * 3's cards to seat 0. Direction 0 returns the seat itself.
     */
    public final int wrapSeat(int seat) {
        if (direction == 1) {
            seat++;
        } else if (direction == 2) {
            seat--;
        } else if (direction == 3) {
            seat += playerCount >> 1;
        }
        return ArrayUtil.wrap(seat, playerCount);
    }

    public final void writeState(DataOutputStream stream) throws IOException {
        // readState must read fields in exactly this order. dealer and sealedRound are written as
        // one byte each, so they must lie in -128..127. Only playerCount hands are written, but
        // all four passedCards and takenCards are.
        stream.writeInt(actionCount);
        // The whole log is saved, including codes past readIndex still pending or kept for redo.
        for (int i = 0; i < actionCount; i++)
            stream.writeInt(actions[i]);
        stream.writeInt(readIndex);
        stream.writeInt(writeIndex);
        stream.writeInt(targetScore);
        stream.writeInt(playerCount);
        stream.writeInt(variant);
        stream.writeInt(gameType);
        stream.writeByte(dealer);
        stream.writeInt(phaseCount);
        stream.writeInt(turnIndex);
        stream.writeInt(stepCount);
        stream.writeInt(leader);
        stream.writeInt(localSeat);
        stream.writeBoolean(heartsBroken);
        stream.writeInt(lastMove);
        stream.writeBoolean(replaying);
        stream.writeInt(undoMark);
        for (int i = 0; i < playerCount; i++)
            writeHand(hands[i], stream);
        for (int i = 0; i < seatPlayed.length; i++)
            stream.writeInt(seatPlayed[i]);
        stream.write(seatScores);
        for (int i = 0; i < seatTotals.length; i++)
            stream.writeInt(seatTotals[i]);
        stream.write(seatCodes);
        stream.writeInt(direction);
        for (int i = 0; i < 4; i++) {
            writeHand(passedCards[i], stream);
            writeHand(takenCards[i], stream);
            stream.writeBoolean(seatDone[i]);
        }
        stream.write(sealedCards);
        stream.writeByte(sealedRound);
    }

    /**
     * A count followed by that many card ints, the layout readHand expects.
     */
    private static void writeHand(int[][] cards, DataOutputStream stream) throws IOException {
        int count = ArrayUtil.size(cards);
        stream.writeInt(count);
        for (int i = 0; i < count; i++)
            stream.writeInt(ArrayUtil.get(cards, i));
    }

    /**
     * Rebuilds the log by re-appending each code, growing the array as needed, then puts back the
     * saved cursors over the writeIndex that appending left. It also overwrites the shared static
     * settings. trickLead, playable flags, seatOrder and rankOrder are recomputed last, so
     * initRatings must already have set ratings.
     */
    public final void readState(DataInputStream stream) throws IOException {
        int count = stream.readInt();
        actionCount = writeIndex = 0;
        for (int i = 0; i < count; i++)
            appendAction(stream.readInt());
        actionCount = count;
        readIndex = stream.readInt();
        writeIndex = stream.readInt();
        targetScore = stream.readInt();
        playerCount = stream.readInt();
        variant = stream.readInt();
        gameType = stream.readInt();
        dealer = stream.readByte();
        phaseCount = stream.readInt();
        turnIndex = stream.readInt();
        stepCount = stream.readInt();
        leader = stream.readInt();
        localSeat = stream.readInt();
        heartsBroken = stream.readBoolean();
        lastMove = stream.readInt();
        replaying = stream.readBoolean();
        undoMark = stream.readInt();
        for (int i = 0; i < playerCount; i++)
            readHand(hands[i], stream);
        // Hands past playerCount were not saved, so they are emptied.
        for (int s = playerCount; s < 4; s++)
            ArrayUtil.clear(hands[s]);
        for (int i = 0; i < seatPlayed.length; i++)
            seatPlayed[i] = stream.readInt();
        stream.readFully(seatScores);
        for (int i = 0; i < seatTotals.length; i++)
            seatTotals[i] = stream.readInt();
        stream.readFully(seatCodes);
        direction = stream.readInt();
        for (int i = 0; i < 4; i++) {
            readHand(passedCards[i], stream);
            readHand(takenCards[i], stream);
            seatDone[i] = stream.readBoolean();
        }
        stream.readFully(sealedCards);
        sealedRound = stream.readByte();
        updateTrickLead();
        updatePlayable();
        updateSeatOrder();
        sortRanks();
    }

    private static void readHand(int[][] cards, DataInputStream stream) throws IOException {
        int count = stream.readInt();
        // Resizes the list to the saved count before each slot is set.
        ArrayUtil.setSize(cards, count);
        for (int i = 0; i < count; i++)
            ArrayUtil.set(cards, i, stream.readInt());
    }

    /**
     * Copies the game into target as one seat sees it: with seat 0 or more every other hand
     * becomes a blank list of the same size, while a negative seat copies all hands. Passed piles
     * are emptied instead of copied; seatDone and ratings are not copied, and static settings are
     * shared already.
     */
    public final void copyTo(CoderState target, int seat) {
        // The target log grows only when too small; entries past actionCount keep their old
        // values.
        if (target.actions.length < actionCount)
            target.actions = new int[actionCount];
        System.arraycopy(actions, 0, target.actions, 0, actionCount);
        target.actionCount = actionCount;
        target.readIndex = readIndex;
        target.writeIndex = writeIndex;
        target.phaseCount = phaseCount;
        target.turnIndex = turnIndex;
        target.stepCount = stepCount;
        target.lastMove = lastMove;
        target.heartsBroken = heartsBroken;
        target.leader = leader;
        for (int s = 0; s < playerCount; s++) {
            if (s != seat && seat >= 0) {
                target.hands[s] = ArrayUtil.blankList(ArrayUtil.size(hands[s]));
            } else {
                ArrayUtil.copy(hands[s], target.hands[s]);
            }
        }
        System.arraycopy(seatPlayed, 0, target.seatPlayed, 0, seatPlayed.length);
        System.arraycopy(seatScores, 0, target.seatScores, 0, target.seatScores.length);
        System.arraycopy(seatTotals, 0, target.seatTotals, 0, target.seatTotals.length);
        System.arraycopy(seatCodes, 0, target.seatCodes, 0, target.seatCodes.length);
        target.direction = direction;
        for (int s = 0; s < playerCount; s++) {
            ArrayUtil.clear(target.passedCards[s]);
            ArrayUtil.copy(takenCards[s], target.takenCards[s]);
        }
        System.arraycopy(sealedCards, 0, target.sealedCards, 0, sealedCards.length);
        target.sealedRound = sealedRound;
        target.updateTrickLead();
    }

    static {
        // Without pairs first place weighs 4 and second 2; with pairs both members of the first
        // pair in seatOrder weigh 4.
        seatWeights = new int[] { 4, 2, 1, 0 };
        pairWeights = new int[] { 4, 4, 1, 1 };
    }
}
