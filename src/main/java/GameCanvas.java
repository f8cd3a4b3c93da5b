/*
 * Runs a card game for up to four seats on a MIDP canvas. Data and images load in parts, setState
 * builds a Menu for each numbered state, handleKey handles key presses and pointer releases, and
 * handleEvent advances play on each tick. During play, board (a CoderState) queues packed int
 * events; processQueue applies them and passes them to processEvent, which moves between keypad
 * states 9 and 10 and AI state 11, where resolveAction asks the StreamModel of seats 1 to 3 for a
 * move. saveState and loadState keep a profile of ratings, points, timing samples, tip bits,
 * statistics and six settings bytes, while saveGame and restoreGame keep a resumable match
 * snapshot whose field order must agree. Static tables and GameEngine fields are shared with the
 * drawing code, so states that index stringTable, hintTable or stageTable depend on loadPart
 * having filled them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas
{
    /**
     * Two pause-menu icons built in the constructor from frame resources; updateLayout puts index
     * 1 on the pause panel header and index 0 on the game row.
     */
    private static Sprite[] menuBars;

    /**
     * Set by onResize to 80% of the device width and height; layoutMenu uses them as the default
     * dialog size when it is given a width of 0, and refreshPanel scales some states from them.
     */
    public static int panelWidth;
    public static int panelHeight;

    /**
     * Filled lazily by loadPart in the data phase and set back to null by clearStrings, so code
     * reading them runs only after the matching part has been loaded again.
     */
    public static String[] stringTable;
    public static String[] hintTable;

    /**
     * One row per stage: column 0 goes to GameEngine.spriteFor for the stage picture and column 1
     * configures an AI model in openSlotMenu, while stringTable[42+stage] holds the stage caption.
     */
    public static int[][] stageTable;
    /**
     * Row 0 lists the card the player must play at each step, row 1 the three cards the player
     * must pass, row seat+1 an AI seat's three passes followed by its plays, and row 5 the packed
     * events that advance the lesson.
     */
    public static int[][] tutorialScript;

    /**
     * Set once initGame has run, so later data passes in loadPart skip it.
     */
    private boolean loaded;
    /**
     * True while a match is running and worth snapshotting; saveGame drops saveData when it is
     * false, and endRound uses it to decide whether the match counts in the statistics and pays
     * points.
     */
    public boolean hasSavedState;
    private boolean showingMenu;

    /**
     * Fourteen profile counters: 0 games started, 1 to 3 qualifying results with the current and
     * best streak, 4 to 6 games per kind for the pie chart, 7 to 10 result-page counts, 11 the
     * best recordTime score, 12 samples recorded and 13 samples per timingSamples column.
     */
    private static int[] statistics;
    private Menu statsPanel;

    /**
     * Score history for the bar chart, MAX_PRE_RESTART_TIMES columns wide; recordTime compacts it
     * when it is full and fillHistogram reads it back.
     */
    public static int[] timingSamples;

    /**
     * Milliseconds spent in states 7 to 12 since the last game start event; endRound turns it into
     * points, and lastTick marks how much of it updateTimer has already credited.
     */
    private int tickCount;
    private int lastTick;
    /**
     * Persisted flag for whether the lesson has been offered; until it is set, onChoice sends the
     * first menu choice through startTutorial.
     */
    private boolean actionDone;
    /**
     * Bit mask of tips already shown, one bit per tip id, persisted with the profile so each tip
     * appears once.
     */
    private int shownHints;
    /**
     * Six persisted bytes: 0 to 3 are the seat codes chosen in state 20 (-1 for an empty seat), 4
     * is the variant choice and 5 the cost column picked in state 3.
     */
    private byte[] settings;

    /**
     * 0 when the AI seat in state 11 must pass cards; otherwise the event source (1 or 2) that
     * asked it to play.
     */
    private int mode;
    /**
     * Seat whose AI move resolveAction computes, and whose view is copied into the shared model
     * when state 11 opens.
     */
    private int selectedIndex;

    /**
     * Cards the player has taken out of the hand to pass, at most three; dragIndex points into it
     * while dragging.
     */
    public int[][] pickedCards;

    /**
     * Counts consecutive checkMatch calls in a counted game where seat 0's taken cards sum to
     * zero; three in a row unlock achievement 1.
     */
    private int emptyStreak;
    /**
     * Seat to hand the device to in multiplayer; showConfirm switches localSeat to it, or shows
     * the end notice when it is negative.
     */
    private int pendingSlot;

    /**
     * The game model, created before loadState because the profile fills its ratings, and
     * published as GameEngine.gameState so drawing code sees the same board.
     */
    private final CoderState board;
    /**
     * Marks seats whose moves come from the keypad; resetRound sets all four in multiplayer and
     * only seat 0 otherwise, and processEvent sends unmarked seats to AI state 11.
     */
    public boolean[] slotEnabled = new boolean[4];
    /**
     * AI models for seats 1 to 3; index 0 stays null, so every loop over the array skips it.
     */
    private StreamModel[] playerSlots;
    /**
     * Effort passed to selectBest; reset when state 11 opens and raised on each tick until the
     * model returns a move.
     */
    private int searchLevel;
    /**
     * Index into the local hand, or -1 when no card is highlighted.
     */
    public int cursor;
    /**
     * Result page currently shown in state 13.
     */
    public int roundStep;

    /**
     * Picks the left soft key in state 19 and lets OK leave the ladder for the menu.
     */
    public boolean levelCleared;
    /**
     * Asks state 5 to reconfigure the standard game before dealing; menu choice 65548 sets it and
     * declining the resume prompt clears it.
     */
    public boolean needsReset;

    /**
     * Menu choice held back while the first lesson runs; endRound replays it through onChoice
     * afterwards, and -1 means none.
     */
    private int pendingTarget;
    /**
     * Seat whose score box the score view in state 27 shows.
     */
    public int scrollIndex;
    /**
     * State to open once the resume question in state 1 has been answered.
     */
    private int nextState;
    /**
     * Lets OK close dialog states 4, 12 and 26 only when the dialog was built with a confirm key.
     */
    private boolean waitingReply;

    /**
     * Three text scrollers for the settings screen, one per entry in cardNames, configured to
     * GameEngine.infoTextWidth so long names can scroll.
     */
    public int[][] cardDisplays;
    public String[] cardNames;
    public int lastVariant;
    /**
     * Selector over the 16 ladder positions used by stage pickers 7 and 22; it is animated on
     * ticks.
     */
    private int[] pickOrder;
    /**
     * Sprite of the stage being shown, with previousStage holding the one sliding out; moveToStage
     * moves the old value across before loading the new one.
     */
    private Avatar currentStage;
    private Avatar previousStage;

    /**
     * Ladder view in state 19: totalHeight is the content height, visibleHeight the window,
     * scrollOffset the top pixel, scrollDir 2 lowers the offset and 1 raises it, and
     * scrollRemainder holds milliseconds not yet turned into pixels.
     */
    private int visibleHeight;
    private int totalHeight;
    private int scrollOffset;
    private int scrollDir;
    private int scrollRemainder;

    /**
     * Text still to show in state 17, split into parts at each ###.
     */
    private String pendingMessage;
    /**
     * Position in the lesson's event script: -1 before the first step and 0xFFFF once the last
     * message is queued, which handleEvent detects to end the lesson.
     */
    private int transitionIndex;
    /**
     * Delay handed with the message; setState moves state 17 on to the self-closing state 28 when
     * it is positive.
     */
    private int pendingDelay;

    /**
     * Budgets per variant: the row comes from rowIndexMap and the column from settings[5], and
     * updateSelection copies the chosen row into rowLabels for the choice list.
     */
    private static final int[][] costTable = {
        {15, 25, 50},
        {25, 50, 100},
        {100, 200, 400}
    };
    // maps the chosen game variant to a costTable row
    private static final int[] rowIndexMap = {
        0, 1, 1, 2, 0, 1, 1
    };
    /**
     * Labels of the current cost row, one per costTable column, rewritten in updateSelection each
     * time the settings screen changes.
     */
    public String[] rowLabels;

    /**
     * Passed to the BaseCanvas constructor with COMMAND_LABELS, one entry each for the two
     * commands.
     */
    private static final int[] COMMAND_TYPES = {3, 2};
    private static final int[] COMMAND_LABELS = {196617, 196618};

    /**
     * Scratch list: renderState refills it with the sealed cards, and chooseHint searches its
     * contents for specific cards.
     */
    public int[][] grid = ArrayUtil.newList();
    /**
     * True while the player moves a picked card; left and right then move dragIndex instead of the
     * hand cursor.
     */
    public boolean dragging;
    public int dragIndex;
    /**
     * Set by checkMatch when a complete seat or a sweeper is found, and cleared by setState case
     * 13 when it counts the result, so each counts once.
     */
    public boolean matchedRow = false;
    public boolean matchedCol = false;

    public GameCanvas()
    {
        super(5, 25, 114, COMMAND_TYPES, COMMAND_LABELS);
        board = new CoderState();
        GameEngine.gameState = board;
        GameEngine.canvas = this;

        // The profile is read before anything else uses statistics, settings or the ratings, which
        // it may fill on the already created board.
        loadState();
        menuBars = new Sprite[2];
        short[] frames = Sprite.loadFrames(1703942);
        menuBars[0] = new Sprite(new short[][] {frames, frames, null}, false);
        short[] frames1 = Sprite.loadFrames(1835015);
        menuBars[1] = new Sprite(new short[][] {frames1, frames1, null}, false);

        pickedCards = ArrayUtil.newList();

        cardNames = new String[3];
        cardDisplays = new int[3][];
        for (int i = 0; i < 3; i++)
        {
            // Each card name gets its own scroller; updateSelection sets their widths and
            // handleEvent advances them in state 3.
            cardDisplays[i] = ArrayUtil.newScroller(2000, 1000, 66);
        }
    }

    /**
     * In the data phase, text and data are loaded lazily. Otherwise images and slots are prepared
     * for the given resource group.
     */
    public final void loadPart(boolean dataPhase, int id)
    {
        // Data parts: 0 sets up the game tables once, 1 loads the main strings and 2 the hint
        // strings, each skipped when already present.
        if(dataPhase)
        {
            if(id == 0 && !loaded)
            {
                initGame();
            }
            else if(id == 1 && stringTable == null)
            {
                loadText(0);
            }
            else if(id == 2 && hintTable == null)
            {
                loadText(1);
            }
        }
        else
        {
            // Resource parts: 0 creates the AI models if missing and prepares images, 1 loads
            // image 105 and the four seat icon buffers, 2 builds player sprites and layout.
            if(id == 0)
            {
                ensureSlots();
                GameEngine.prepareImages();
            }
            else if(id == 1)
            {
                // Image 105 is loaded once; images 109 to 112 are blank 21 by 23 buffers that
                // refreshSlots draws the seat icons into.
                if(Assets.images[105] == null)
                    Assets.images[105] = Device.loadImage(983042);
                for(int i = 0; i < 4; i++)
                    if(Assets.images[109+i] == null)
                        Assets.images[109+i] = Image.createImage(21, 23);
            }
            else if(id == 2)
            {
                GameEngine.createPlayerSprites();
                GameEngine.refreshLayout();
            }
        }
    }

    public final int loadPartCount(boolean dataPhase)
    {
        // Both phases have three parts, ids 0 to 2 in loadPart.
        return 3;
    }

    /**
     * Loads the stage table and lesson script, sizes rowLabels to the cost columns and initialises
     * GameEngine; ratings are created only if the profile held none.
     */
    private void initGame()
    {
        stageTable = (int[][]) BaseCanvas.loadResource(4);
        tutorialScript = (int[][]) BaseCanvas.loadResource(0);
        rowLabels = new String[costTable[0].length];

        GameEngine.init();

        // recordTime and fillHistogram divide by this samples-per-column count, so a stored zero
        // is raised to 1.
        if(statistics[13] == 0)
        {
            statistics[13] = 1;
        }

        if (board.ratings == null || board.rankOrder == null)
        {
            board.initRatings();
        }
        // The ladder selector covers 16 positions, matching the cap of 15 used when state 7 opens.
        pickOrder = ArrayUtil.newSelector(16);

        loaded = true;
    }

    /**
     * Creates the shared model state and the three AI models only when they are missing, so it can
     * be called before every use.
     */
    private void ensureSlots()
    {
        if(playerSlots == null)
        {
            // releaseSlots frees the shared part and nulls the array, so this block rebuilds both;
            // slot 0 is the local player and gets no model.
            StreamModel.initShared();
            playerSlots = new StreamModel[4];
            for (int i = 1; i < 4; i++)
            {
                playerSlots[i] = new StreamModel(i);
            }
        }
    }

    /**
     * Also drops the two text tables, so the next data pass in loadPart reloads them.
     */
    public final void clearStrings()
    {
        super.clearStrings();

        stringTable = null;
        hintTable = null;
    }

    /**
     * Table 0 is the main string table and table 1 the hint table, each read from its own
     * resource.
     */
    private static void loadText(int table)
    {
        if(table == 0)
        {
            // Entries 104 and 83 are format strings filled once with entry 120, so later reads get
            // the finished text.
            stringTable = (String[])BaseCanvas.loadResource(1);

            stringTable[104] = Device.format(stringTable[104], new String[]{stringTable[120]});
            stringTable[83] = Device.format(stringTable[83], new String[]{stringTable[120]});
        }
        else if(table == 1)
        {
            hintTable = (String[])BaseCanvas.loadResource(2);
        }
    }

    /**
     * Releases the shared model and the AI models together; ensureSlots rebuilds them on demand.
     */
    public final void releaseSlots()
    {
        super.releaseSlots();
        StreamModel.releaseShared();
        playerSlots = null;
    }

    private void announceHint()
    {
        // Starts at the seat opposite the local one and steps back one seat at a time (adding
        // playerCount-1 is minus one modulo playerCount) until it reaches a seat that exists and
        // is not the local one. For example, with two players, local seat 0 and an opposite seat
        // of 2, the loop gives (2+1)%2 = 1.
        int next = CoderState.oppositeSeat(CoderState.localSeat);
        while (next >= CoderState.playerCount || next == CoderState.localSeat)
        {
            next = (next + (CoderState.playerCount-1)) % CoderState.playerCount;
        }
        // Direction 1 maps to hintTable[35], so board.direction must be at least 1 here.
        int hintIndex = 35 + board.direction-1;
        GameEngine.announce(
            hintTable[hintIndex],
            next,
            true
        );
    }

    /**
     * Builds the screen for the state being entered. With reentered set, the state is being
     * re-entered or restored, so one-time setup such as sounds and panel rebuilding is skipped.
     */
    public final void setState(int next, boolean reentered)
    {
        // Soft keys start unset; play states below set their own ids, and handleKey receives those
        // ids as pointer codes.
        leftSoftKey = -1;
        rightSoftKey = -1;
        repaintNeeded = true;
        GameEngine.elapsedTime = 0;

        Menu panel = null;
        switch(next)
        {
            case 0:
            {
                // The main menu is rebuilt on re-entry only after a game ended, when endRound sets
                // showingMenu.
                if(reentered && !showingMenu)
                {
                    break;
                }
                // Rows are filled by id: row 1 is resume (only with a saved game) and rows 2 to 5
                // are the other choices; handleEvent passes the chosen id to onChoice.
                panel = createMenu(Device.text(3), 6, 0, 13);
                Image[] menuIcons = new Image[]
                {
                    Assets.images[5], Assets.images[5], Assets.images[5]
                };
                panel.setItem(2, 0, Device.text(65548), menuIcons, 65548);

                Image[] settingsIcons = new Image[]
                {
                    Assets.images[4], Assets.images[4], Assets.images[4]
                };
                panel.setItem(3, 0, Device.text(65553), settingsIcons, 65553);
                panel.setItem(5, 0, Device.text(65554), settingsIcons, 65554);

                Image[] helpIcons = new Image[]
                {
                    Assets.images[10], Assets.images[10], Assets.images[10]
                };
                panel.setItem(4, 0, Device.text(65549), helpIcons, 65549);

                if(super.hasSavedGame())
                {
                    Image[] resumeIcons = new Image[]
                    {
                        Assets.images[8], Assets.images[8], Assets.images[8]
                    };
                    panel.setItem(1, 0, Device.text(65551), resumeIcons, 65551);
                }

                showingMenu = false;
                break;
            }

            case 1:
                panel = new Menu();
                panel.init(2, 1, 0);

                panel.setTitle(Device.text(196611), null, 1);
                panel.setSoftKey(2, 0);

                panel.setSoftKey(7, 1);
                panel.setItem(0, 1, Device.text(196612), null, 0);
                break;

            case 3:
                if(!reentered)
                {
                    // The settings screen starts at four players until updateSelection configures
                    // the chosen variant.
                    CoderState.playerCount = 4;

                    // The first seven strings are the variant names offered in choice row 1; row 2
                    // offers the current cost row.
                    String[] userNames = new String[7];
                    for(int i = 0; i < 7; i++)
                        userNames[i] = stringTable[i];

                    panel = createMenu(Device.text(131081), 3, 0, 5);

                    Image[] otherPlayerImages = new Image[]
                    {
                        Assets.images[8], Assets.images[8], Assets.images[6]
                    };
                    panel.setItem(0, 0, Device.text(65550), otherPlayerImages, 65550);

                    Image[] choiceImages = new Image[]
                    {
                        Assets.images[9], Assets.images[9], Assets.images[9]
                    };
                    panel.setChoice(1, Device.text(131082), choiceImages, userNames, null, 131082);
                    panel.setChoice(2, Device.text(131083), choiceImages, rowLabels, null, 131082);

                    // Indices come from the saved settings, so the screen reopens on the last
                    // choice.
                    panel.setChoiceIndex(1, settings[4]);
                    panel.setChoiceIndex(2, settings[5]);
                    lastVariant = -1; // force refresh

                    // Stored before updateSelection runs, because that method writes the lock flag
                    // straight into screens[3].
                    screens[3] = panel;
                    updateSelection(0);
                    showPrompt(7);
                }
                break;

            case 5:
                if(needsReset)
                {
                    // configure(4, 25, 1, -1) is the standard four-player setup with no challenge
                    // type.
                    CoderState.configure(4, 25, 1, -1);
                    needsReset = false;
                }

                // Clears pending text and resets the board before dealing; resetRound then decides
                // which seats take keypad input and rebuilds the player sprites.
                clearPending();
                resetRound();
                GameEngine.refreshLayout();
                board.markEnds();

                // A single-player challenge (gameType other than -1) opens the stage picker in
                // state 7 first; lessons, multiplayer and other games go straight to play state 8.
                if(CoderState.isTutorial() || CoderState.isMultiplayer())
                    openSlotMenu();
                else if(CoderState.gameType != -1)
                    replaceState(7);
                else
                    openSlotMenu();

                // In multiplayer the device is handed to the dealer first, with the notice forced.
                if(CoderState.isMultiplayer())
                    queueExit(CoderState.dealer, true);

                saveState();
                updateLayout();
                break;

            case 6:
            {
                String text;
                if(CoderState.isTutorial())
                    text = Device.text(65547);
                else
                    text = Device.text(65545);
                panel = new Menu();
                panel.init(2, 1, 3);
                panel.setSoftKey(2, 0);
                panel.setSoftKey(7, 1);
                panel.setItem(0, 1, text, null, 0);
                break;
            }

            case 7:
            {
                if(!reentered)
                {
                    // Opening the picker fresh selects the ladder position of the player's own
                    // entry, capped at 15 to stay inside the 16-position selector; reentering
                    // keeps the current selection.
                    int randomIndex = ArrayUtil.min(15, board.indexOfSeat(-1));
                    ArrayUtil.setSelection(pickOrder, randomIndex);
                }

                int curTarget = ArrayUtil.getSelection(pickOrder);
                int curStage = board.seatAt(curTarget);

                currentStage = GameEngine.spriteFor(stageTable[curStage][0]);
                previousStage = currentStage;

                panel = createDialog(null, stringTable[42+curStage], false);
                panel.setSoftKey(0, 0);
                break;
            }

            case 8:
                // Entering play marks the match as worth snapshotting on pause.
                hasSavedState = true;

                // Soft key 9 pauses and 27 opens the help menu; handleKey acts on these same
                // values when they come back as pointer codes.
                leftSoftKey = 9;
                rightSoftKey = 27;

                if(!CoderState.isTutorial())
                {
                    clearStack();
                }
                break;

            case 9:
                leftSoftKey = 9;
                // The pass key (10) shows only when exactly three cards are picked and none is
                // being dragged; handleKey recomputes it after every key.
                rightSoftKey = ArrayUtil.size(pickedCards) == 3 && !dragging ? 10 : 0;
                if(!reentered)
                {
                    // Starts in the middle of the hand; for example, 13 cards give index 6.
                    cursor = board.handSize(CoderState.localSeat) >> 1;
                }
                ArrayUtil.fillFlags(board.playable, true);

                GameEngine.updateCursor(false, false);
                announceHint();
                break;

            case 10:
                leftSoftKey = 9;
                rightSoftKey = 27;
                // If the highlighted card is no longer playable, moveCursor with retry set
                // searches left from the current position for a playable one.
                board.updatePlayable();
                if(cursor != -1 && board.playable[cursor]) break;
                moveCursor(-1, true);
                break;

            case 11:
                leftSoftKey = 9;
                rightSoftKey = 27;
                // The shared model gets a fresh copy of the board as seen by selectedIndex, and
                // the search restarts at level 0.
                searchLevel = 0;
                board.copyTo(StreamModel.getShared(), selectedIndex);
                break;

            case 12:
                leftSoftKey = 1;
                break;

            case 13:
            {
                leftSoftKey = 1;
                rightSoftKey = 9;
                roundStep = 0;
                GameEngine.showResultPage(false);

                // Counters change only in a single-player game outside the lesson.
                if(isPlaying())
                {
                    statistics[7]++;

                    // Three exclusive cases: seat 0's taken list holds 13 cards per player
                    // (counter 10, once per matchedRow), seat 0's value equals the total over all
                    // seats (counter 9, once per matchedCol), or it is zero (counter 8).
                    int[][] slots = board.takenCards[0];
                    int ownCards = CoderState.sumValues(slots);
                    int allCards = 0;
                    for(int i = 0; i < CoderState.playerCount; i++)
                        allCards += CoderState.sumValues(board.takenCards[i]);
                    if(ArrayUtil.size(slots) == 13 * CoderState.playerCount)
                    {
                        if(matchedRow)
                        {
                            matchedRow = false;
                            statistics[10]++;
                        }
                    }
                    else if(ownCards == allCards)
                    {
                        if(matchedCol)
                        {
                            matchedCol = false;
                            statistics[9]++;
                        }
                    }
                    else if(ownCards == 0)
                    {
                        statistics[8]++;
                    }
                }

                // Tip 11 is shown only once; after that, the row or column tip is tried instead.
                if(!showPrompt(11))
                    showPrompt(-1);

                break;
            }

            case 14:
                leftSoftKey = 1;
                // The sound plays only when seat 0 is first in seatOrder and the state is entered
                // fresh.
                if(board.seatOrder[0] == 0 && !reentered)
                {
                    Device.playSound(1245184, 1);
                }
                break;

            case 15:
                if(!reentered)
                {
                    panel = new Menu();
                    panel.init(2, 4, 3);
                    panel.setTitle(Device.text(196615), null, 1);
                    panel.setSoftKey(1, 0);
                    // list the rewards earned this round
                    int[][] rewards;
                    // scoreRound returns pairs of reward kind, which indexes stringTable from 8,
                    // and amount; positive amounts get a plus sign. A null result skips the list
                    // and opens the ladder instead.
                    if((rewards = board.scoreRound()) != null)
                    {
                        for(int i = 0; i < rewards.length; i++)
                        {
                            String str = stringTable[8+rewards[i][0]] + "  ";
                            str += rewards[i][1] > 0 ? "+" : "";
                            panel.setItem(i, 1, str+rewards[i][1], null, 0);
                        }
                        int total;
                        if((total = 17 - board.indexOfSeat(-1)) >= 1 && total <= 1)
                        {
                            unlockAchievement(0, true);
                        }

                        saveState();

                        showPrompt(12);
                        break;
                    }

                    // With no rewards, the ladder opens right away with levelCleared set, so OK
                    // there returns to the menu.
                    levelCleared = true;
                    enterState(19);
                }
                break;

            case 16:
                panel = createDialog(Device.text(196619), Device.text(196620), true);
                break;

            case 17:
                // A message queued with a positive delay moves on to state 28, which closes itself
                // once stateTime passes pendingDelay.
                if(!reentered && pendingDelay > 0)
                    enterState(28);
                break;

            case 19:
            {
                GameEngine.setTitle(Device.text(65554));

                // Soft key 1 when a stage has just been cleared, otherwise 5.
                leftSoftKey = levelCleared ? 1 : 5;

                // The ladder has 16 rows of rowHeight+3 plus 48 pixels; the full list height is
                // used when the content fits, and the short one otherwise.
                totalHeight = 16*GameEngine.rowHeight+48;
                if(totalHeight < GameEngine.listHeight)
                {
                    visibleHeight = GameEngine.listHeight;
                }
                else
                {
                    visibleHeight = GameEngine.shortListHeight;
                }

                // Centres the player's row in the window, then clamps to the range 0 to
                // totalHeight-visibleHeight. Example: with rowHeight 20, a window of 200 and the
                // player at ladder index 5, y = 11 and offset = 11*23+10-100 = 163, inside 0 to
                // 168.
                int y = 16-board.indexOfSeat(-1);
                scrollDir = 0;
                scrollRemainder = 0;
                scrollOffset = y*(GameEngine.rowHeight+3)+(GameEngine.rowHeight>>1)-(visibleHeight>>1);
                scrollOffset = ArrayUtil.max(scrollOffset, 0);
                scrollOffset = ArrayUtil.min(scrollOffset, totalHeight-visibleHeight);

                showPrompt(10);
                break;
            }

            case 20:
                if(!reentered)
                {
                    panel = createMenu(Device.text(65549), 6, 0, 5);

                    Image[] menuIcons = new Image[]
                    {
                        Assets.images[8], Assets.images[8], Assets.images[8]
                    };
                    // Row 0 is the start button; rows 1 to 4 are the seats that refreshSlots adds.
                    panel.setItem(0, 0, Device.text(65550), menuIcons, 65550);
                    screens[20] = panel;

                    // The saved seat codes are copied onto the board so the seat list reopens as
                    // it was left.
                    System.arraycopy(settings, 0, board.seatCodes, 0, 4);

                    showPrompt(9);
                }

                refreshSlots();
                // gameType -1 marks a game set up here rather than a challenge, which later
                // decides whether state 5 opens the picker.
                CoderState.gameType = -1;
                updateLayout();
                break;

            case 21:
                panel = createDialog(Device.text(65549), Device.text(131078), false);
                break;

            case 22:
            {
                int i;
                // A negative code means the seat is empty, so the picker opens on a random stage.
                if((i = board.seatCodes[selectedSlot()]) < 0)
                {
                    // pick a random stage not used by an earlier seat
                    int j;
                    // j stays 1 only if no seat before selectedSlot() holds i, and the loop
                    // repeats until it does; with at most three earlier seats and 16 stages, a
                    // free stage always exists.
                    do
                    {
                        i = randomInt(16);
                        j = 1;
                        for(int k = 0; k < selectedSlot(); k++)
                            j &= board.seatCodes[k] != i ? 1 : 0;
                    }
                    while(j == 0);
                }

                // The selector skips the player's own place on the ladder (as seatAt does).
                ArrayUtil.setSelection(pickOrder, board.indexOfSeat(i)-(board.indexOfSeat(i) > board.indexOfSeat(-1) ? 1 : 0));
                currentStage = GameEngine.spriteFor(stageTable[i][0]);
                previousStage = currentStage;

                panel = createDialog(null, stringTable[42+i], false);
                panel.setSoftKey(0, 0);
                break;
            }

            case 23:
                GameEngine.setTitle(Device.text(65549));
                if(!reentered)
                {
                    Device.playSound(1245185, 1);
                }
                break;

            case 24:
                if(!reentered)
                {
                    panel = createMenu(Device.text(65552), 9, 0, 5);

                    for(int i = 0; i < 7; i++)
                    {
                        String text;
                        // Only topics whose title string, stringTable[58+2i+1], is present and
                        // non-empty get a row; row and id are both 1+i, and handleEvent maps the
                        // id back to its text pair.
                        if((text = stringTable[58+(i<<1)+1]) != null && text.length() > 0)
                        {
                            panel.setItem(1+i, 0, text, null, 1+i);
                        }
                    }
                    panel.setItem(0, 0, Device.text(131072), null, 0);
                    // Row 8 restarts the lesson and is left out while the lesson itself runs.
                    if(!CoderState.isTutorial())
                        panel.setItem(8, 0, Device.text(65555), null, 8);
                }
                break;

            case 27:
                if(reentered)
                {
                    break;
                }

                // The score view dialog is built once per entry, and scrollSlots fills its text
                // for the seat at scrollIndex.
                screens[27] = createDialog(null, "", false);
                scrollIndex = 0;
                scrollSlots(0);

                // Bits 2 and 4 of uiFlags stay set while the score view is open; renderState skips
                // scores and hands while bit 2 is set, and finishTurn clears both bits.
                GameEngine.uiFlags |= 6;
                break;

            case 28:
                leftSoftKey = 9;
                rightSoftKey = 27;
                break;

            case 29:
                leftSoftKey = 1;
                rightSoftKey = 9;
                GameEngine.announce(hintTable[38], board.neighborOf(CoderState.localSeat), true);
                GameEngine.updateCursor(true, true);
                break;

            default:
                break;
        }
        // States that built a panel replace their screen; the others keep whatever screen they
        // already had.
        if(panel != null) screens[next] = panel;
        refreshPanel();
        Main.getInstance().refresh();
    }

    /**
     * Builds a list menu; -1 for either key leaves that soft key unset, and a null title leaves
     * the menu without one.
     */
    private static Menu createMenu(String title, int rows, int leftKey, int rightKey)
    {
        Menu panel;
        panel = new Menu();
        panel.init(0, rows, 0);
        if(leftKey != -1)
            panel.setSoftKey(leftKey, 0);

        if(rightKey != -1)
            panel.setSoftKey(rightKey, 1);

        if(title != null)
            panel.setTitle(title, null, 1);
        return panel;
    }
    /**
     * Builds a one-row text dialog: a confirm dialog gets soft key 1 on the left, any other gets
     * soft key 5 on the right.
     */
    public static Menu createDialog(String title, String text, boolean isConfirm)
    {
        Menu menu = new Menu();
        menu.init(2, 1, 0);

        if(title != null)
            menu.setTitle(title, null, 1);

        if(isConfirm) menu.setSoftKey(1, 0);
        else menu.setSoftKey(5, 1);
        menu.setItem(0, 1, text, null, 0);
        return menu;
    }

    /**
     * Sizes the current state's screen. Stage pickers, settings, messages, seat list, score view
     * and handover each get their own size, and the rest take the default centred panel.
     */
    private void refreshPanel()
    {
        int st = currentState();
        Menu m;
        if((m = screens[st]) != null)
        {
            if(st == 7 || st == 22)
            {
                // Stage pickers reserve 121 pixels, the soft key bar and a 6 pixel margin for the
                // stage picture; renderState draws them at the matching bottom offset.
                int h = Device.height()-Device.softKeyHeight()-6-121;
                layoutMenu(m, panelWidth, h);
            }
            else if(st == 3)
            {
                layoutMenu(m, panelWidth, panelHeight*66/100);
                m.center();
            }
            else if(st == 17)
            {
                layoutMenu(m, panelWidth, panelHeight*50/100);
            }
            else if(st == 20)
            {
                layoutMenu(m, panelWidth, panelHeight);
            }
            else if(st == 27)
            {
                // The score view leaves 43 pixels on the left for the score box, and its height is
                // 35% of the screen but at least 38.
                int w = screenWidth-33-10;
                int h = screenHeight*35/100;
                if (h < 38) h = 38;
                layoutMenu(m, w, h);
            }
            else if(st == 23)
            {
                layoutMenu(m, 0, 0);
                m.setSize(panelWidth, panelHeight-m.titleHeight-42);
                m.center();
            }
            else
            {
                layoutMenu(m, 0, 0);
            }
        }
    }

    /**
     * A width of 0 asks for the default size panelWidth by panelHeight, centred; any other width
     * is applied with the given height and no centring.
     */
    public static void layoutMenu(Menu menu, int width, int height)
    {
        if(menu != null)
        {
            if(width == 0)
            {
                menu.setSize(panelWidth, panelHeight);
                menu.center();
            }
            else
            {
                menu.setSize(width, height);
            }
        }
    }

    /**
     * kind 0 is a key press and kind 3 a pointer release carrying a soft key or item code; kind 2
     * is ignored, and so is all input while stateTime is negative.
     */
    public final void handleKey(int state, int kind, int code)
    {
        if(stateTime < 0 || kind == 2) return;

        boolean keyPressed = kind == 0;
        boolean pointerReleased = kind == 3;
        int op = Device.keyCode(code);
        // OK means KEY_NUM5 on a key press, or a pointer release with code 0, 1, 2 or 4.
        boolean ok = (keyPressed && op == KEY_NUM5) ||
            (pointerReleased &&
            (code == 1 || code == 0 || code == 4 || code == 2));
        int dx = horizontalDir(op);
        int dy = verticalDir(op);

        // Pointer codes 9, 27, 13 and 5 act the same in every state and return before the
        // per-state handling.
        if (pointerReleased)
        {
            if (code == 9)
            {
                onVisibility(true);
                return;
            }

            if (code == 27)
            {
                enterState(24);
                return;
            }
            // Codes 13 and 5 back out: the score view closes through finishTurn, screens 2, 20 and
            // 3 return to the main menu, and any other state just closes.
            if (code == 13 || code == 5)
            {
                if(state == 27)
                    finishTurn(false);
                else if (state != 2 && state != 20 && state != 3)
                    closeState();
                else
                    returnToState(0);
                return;
            }
        }

        switch(currentState())
        {
            case 1:
                // Accepting restores the saved match and ends it at once, so its result is counted
                // and saveData is dropped before the chosen state opens; if the restore fails, the
                // chosen state still opens.
                if (ok)
                {
                    if (restoreGame(false))
                    {
                        hasSavedState = true;
                        endRound(false);
                    }
                    replaceState(nextState);
                    return;
                }
                // Code 7 declines: the pending reset request is dropped and the prompt closes.
                if (pointerReleased && code == 7)
                {
                    needsReset = false;
                    closeState();
                    return;
                }
                break;

            case 4:
            case 12:
            case 26:
                if (ok && waitingReply)
                {
                    closeState();
                }
                break;

            case 6:
                // Anything but OK or code 2 is ignored here, except code 7, which closes the
                // dialog and pauses again.
                if (!ok && (!pointerReleased || code != 2))
                {
                    if (pointerReleased && code == 7)
                    {
                        closeState();
                        onVisibility(true);
                    }
                    break;
                }
                // Confirming ends the round and then carries on with endRound's usual next step.
                closeState();
                endRound(true);
                break;

            case 7:
                // On OK a free stage is occupied and play starts; an occupied stage ignores OK,
                // while left and right slide the preview.
                if(ok && !board.isOccupied(ArrayUtil.getSelection(pickOrder)))
                {
                    // occupy the shown stage right away if it is still free
                    board.occupy(ArrayUtil.getSelection(pickOrder));
                    openSlotMenu();
                    break;
                }
                if(keyPressed && dx != 0)
                {
                    moveToStage(pickOrder, dx, true);
                }
                break;

            case 8:
            case 11:
                if(keyPressed)
                {
                    // Key 2 dismisses messages during play and while the AI is thinking.
                    if(op == KEY_NUM2)
                    {
                        GameEngine.clearMessages();
                        break;
                    }
                    // While the board is passing, the cursor does not move.
                    if(!board.isPassing() && dx != 0)
                    {
                        moveCursor(dx, false);
                    }
                }
                break;

            case 9:
            {
                // The pass key, by OK while it is shown or by pointer code 10, clears messages and
                // passes the three picked cards.
                if (ok && rightSoftKey == 10 ||
                    pointerReleased && code == 10)
                {
                    GameEngine.clearMessages();

                    moveCards(4);

                    break;
                }

                // Other keys: left and right move the hand cursor, or the drag position when
                // dragging with more than one pick; up or down toggles dragging, which is refused
                // when nothing is picked.
                if (!ok && (!pointerReleased || code != 0))
                {
                    if(keyPressed && dx != 0)
                    {
                        if(!dragging)
                        {
                            cursor = ArrayUtil.wrap(cursor+dx, board.handSize(CoderState.localSeat));
                            GameEngine.updateCursor(false, false);
                        }
                        else if(ArrayUtil.size(pickedCards) > 1)
                        {
                            dragIndex = ArrayUtil.wrap(dragIndex+dx, ArrayUtil.size(pickedCards));
                        }
                    }
                    else if(keyPressed && dy != 0)
                    {
                        dragging = !dragging;
                        if(dragging && ArrayUtil.size(pickedCards) == 0)
                        {
                            dragging = false;
                        }
                    }
                }
                else
                {
                    // OK returns the dragged card while dragging; otherwise it picks the card
                    // under the cursor as long as fewer than three are picked.
                    int cardCount = ArrayUtil.size(pickedCards);
                    GameEngine.clearExpiry();

                    if(dragging) moveCards(1);
                    else if(cardCount < 3) moveCards(3);
                }

                rightSoftKey = ArrayUtil.size(pickedCards) == 3 && !dragging ? 10 : 0;
                repaintNeeded = true;

                break;
            }
            case 10:
                if(keyPressed)
                {
                    if(op == KEY_NUM5)
                    {
                        GameEngine.clearMessages();

                        // A card is played only when this state is current, the local seat is the
                        // active player and the state has settled.
                        if(state == 10
                            && board.activePlayer() == CoderState.localSeat
                            && stateTime >= 0)
                        {
                            int card = board.cardAt(CoderState.localSeat, cursor);
                            // In the lesson the card must match row 0 of tutorialScript for this
                            // step (step 1 expects tutorialScript[0][0]); otherwise the text
                            // stringTable[105+stepCount] is shown and nothing is played.
                            if(CoderState.isTutorial() && card != tutorialScript[0][board.stepCount-1])
                            {
                                queueMessage(stringTable[105+board.stepCount], 0);
                                break;
                            }
                            board.playCard(CoderState.localSeat, card);
                            closeState();
                        }

                        break;
                    }
                    if(dx != 0)
                    {
                        moveCursor(dx, false);
                    }
                }
                break;

            case 13:
                if(ok)
                {
                    // Number of result pages, rounded up: with 4 seats and a page size of 3,
                    // (4-1)/3+1 = 2.
                    int total = (CoderState.seatCount()-1)/GameEngine.pageSize+1;

                    // Each OK shows the next page; only after the last one does evaluateResult
                    // decide to close (0), open dialog 16 (1) or replace this state with state 14
                    // (2).
                    if(roundStep < total)
                    {
                        roundStep++;
                        GameEngine.elapsedTime = 0;
                        GameEngine.showResultPage(roundStep == total);
                        break;
                    }
                    switch(board.evaluateResult())
                    {
                        case 0:
                            closeState();
                            break;
                        case 1:
                            enterState(16);
                            break;
                        case 2:
                            replaceState(14);
                            break;
                        default:
                            break;
                    }
                }
                break;

            case 14:
                if(ok)
                {
                    endRound(true);
                }
                break;

            case 15:
                if(ok)
                {
                    levelCleared = true;
                    enterState(19);
                }
                break;

            case 16:
                if(ok)
                {
                    // Goes back to play state 8, closing everything stacked above it.
                    returnToState(8);
                }
                break;

            case 17:
                if(ok)
                {
                    // Restarting stateTime replays the panel animation for the next part; when no
                    // part is left, the message state closes.
                    stateTime = 0;
                    if(!flushMessage())
                    {
                        closeState();
                    }
                }
                break;

            case 18:
                if(ok)
                {
                    closeState();
                }
                break;

            case 19:
                if(keyPressed)
                {
                    if(op == KEY_NUM2)
                    {
                        // Key 2 scrolls toward the top (the offset falls) and key 8 toward the
                        // bottom; input of kind 1 stops scrolling.
                        scrollDir = 2;
                    }
                    else if(op == KEY_NUM8)
                    {
                        scrollDir = 1;
                    }
                }

                if(kind == 1)
                {
                    scrollDir = 0;
                }

                if(levelCleared && ok)
                {
                    returnToState(0);
                }
                break;

            case 20:
                if(pointerReleased && code == 8)
                {
                    // remove the selected seat and shift the following ones up
                    int slot = selectedSlot();
                    // Only occupied seats can be removed. Example: seats [3, 7, 9, -1] with seat 1
                    // removed become [3, 9, -1, -1], which are then copied back into settings.
                    if(slot < countOccupied())
                    {
                        System.arraycopy(board.seatCodes, slot+1, board.seatCodes, slot, 3-slot);
                        board.seatCodes[3] = -1;
                        System.arraycopy(board.seatCodes, 0, settings, 0, 4);
                        refreshSlots();
                    }
                }
                break;

            case 22:
                if(keyPressed && dx != 0)
                {
                    moveToStage(pickOrder, dx, false);
                    break;
                }
                if(ok)
                {
                    // The stage under the selector becomes this seat's code and is saved into
                    // settings before the picker closes.
                    board.seatCodes[selectedSlot()] = (byte) board.seatAt(ArrayUtil.getSelection(pickOrder));
                    System.arraycopy(board.seatCodes, 0, settings, 0, 4);
                    closeState();
                }
                break;

            case 23:
                if(ok)
                {
                    closeState();
                    // After more than one step, the board rolls back to its mark, the view returns
                    // to play if that state is beneath, positions are rebuilt and the step notice
                    // is shown.
                    if(board.stepCount > 1)
                    {
                        board.undoToMark();

                        if (currentState() != 8 && isInStack(8))
                        {
                            returnToState(8);
                        }

                        GameEngine.resetPositions(false);
                        GameEngine.copyPositions();
                        showStepNotice(true);
                        break;
                    }
                    // At the first step, with a passing direction and the local seat not yet done,
                    // the seat is marked done and state 29 opens with no card highlighted or
                    // playable.
                    if(board.stepCount == 1 && board.direction != 0 && !board.seatDone[CoderState.localSeat])
                    {
                        cursor = -1;
                        ArrayUtil.fillFlags(board.playable, false);

                        board.seatDone[CoderState.localSeat] = true;
                        enterState(29);
                    }
                }
                break;

            case 27:
                if(keyPressed && dx != 0)
                {
                    scrollSlots(dx);
                }
                break;

            case 28:
                if(keyPressed)
                {
                    closeState();
                }
                break;

            case 29:
                if(ok)
                {
                    GameEngine.clearMessages();
                    closeState();
                    GameEngine.layoutSlots(false, false, false);
                }
                break;

            default:
                break;
        }
        // Key 1 toggles the score view during play.
        if(keyPressed && op == KEY_NUM1)
        {
            if(state == 27)
            {
                finishTurn(true);
            }
            else if(state >= 8 && state <= 11)
            {
                enterState(27);
            }
        }

        // Send the same input to the menu or dialog that's currently displayed, if any
        Menu m;
        if((m = screens[state]) != null)
        {
            m.onKey(code, kind);
            // The vertical direction goes to updateSelection so the seat list can wrap around its
            // hidden rows.
            updateSelection(keyPressed ? verticalDir(op) : 0);
        }
    }

    /**
     * Keeps settings and the game configuration in line with the menu on screen, for the settings
     * screen (3) and the seat list (20); forward is the vertical key direction, or 0 when there is
     * none.
     */
    private void updateSelection(int forward)
    {
        int curState = currentState();
        Menu m = screens[curState];
        if(curState == 3 && m != null)
        {
            // Both choices are read back on every call, so settings follows what the screen shows.
            settings[4] = (byte)m.value(1);
            settings[5] = (byte)m.value(2);

            byte curChoice = settings[4];
            // Worked example: variant 5 maps to row 1, {25, 50, 100}; with column 2 the budget is
            // 100, and the switch below configures a two-player game.
            int []curTable = costTable[rowIndexMap[curChoice]];
            for(int k = 0; k < curTable.length; k++)
            {
                rowLabels[k] = Integer.toString(curTable[k]);
            }

            int budget = curTable[settings[5]];

            // Variants 0 to 4 configure four players with third argument 1, variant 5 two players
            // with 1, and variant 6 four players with 0.
            switch(curChoice)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    CoderState.configure(4, budget, 1, curChoice);
                    break;

                case 5:
                    CoderState.configure(2, budget, 1, curChoice);
                    break;

                case 6:
                    CoderState.configure(4, budget, 0, curChoice);
                    break;

                default:
                    break;
            }

            // the last two variants need enough unlock progress
            boolean locked =
            curChoice >= 5 && (curChoice
            != 5 || unlockLevel < 1) && (curChoice
            != 6 || unlockLevel < 2);
            // Variant 5 stays locked until unlockLevel reaches 1 and variant 6 until it reaches 2;
            // the flag sits on row 0, the start button, and handleEvent refuses to start while it
            // is set.
            screens[3].setLocked(0, locked ? 1 : 0);

            // Names and scrollers are rebuilt only when the variant changes; the middle name
            // depends on pair mode, which configure has just set.
            if(curChoice != lastVariant)
            {
                lastVariant = curChoice;

                cardNames[0] = stringTable[curChoice];
                cardNames[1] = stringTable[CoderState.isPairMode() ? 116 : 117];
                cardNames[2] = stringTable[87+curChoice];

                for(int i = 0; i < 3; i++)
                {
                    ArrayUtil.configure(cardDisplays[i], GameEngine.infoTextWidth,
                        Assets.stringWidth(cardNames[i], 1));
                }

            }
        }
        else if(curState == 20)
        {
            // Rows after the first empty seat are hidden, so a selection beyond row slotAmount+1
            // is pulled back: a non-positive direction picks the first empty seat's row and a
            // positive one wraps to row 0. Example: with two seats filled, selection 4 with
            // forward 1 becomes 0.
            int slotAmount = countOccupied();
            int slot;
            if((slot = m.selection) > slotAmount+1)
            {
                slot = forward <= 0 ? slotAmount+1 : 0;
                m.select(slot);
            }
            // Seat rows get soft key 4 and, for a filled seat only, soft key 8, which handleKey
            // uses to remove that seat; row 0 gets keys 0 and 5.
            if(slot >= 1)
            {
                m.setSoftKey(4, 0);
                m.setSoftKey(board.seatCodes[slot-1] != -1 ? 8 : -1, 1);
            }
            else
            {
                m.setSoftKey(0, 0);
                m.setSoftKey(5, 1);
            }
            repaintNeeded = true;
        }
    }

    /**
     * Moves the cursor to the next playable card in the given direction, wrapping around the hand.
     * With retry the current card is tried first. This loops forever if no card is
     * playable while the player is still active.
     */
    private void moveCursor(int step, boolean retry)
    {
        if(board.hasPlayable())
        {
            // With retry the first step lands back on the current card, so that card is checked
            // before its neighbours.
            if(retry) cursor -= step;
            do
            {
                // Move to the next playable card, wrapping around the hand
                cursor += step;
                if(cursor < 0)
                    cursor = board.handSize(CoderState.localSeat)-1;
                else if(cursor > board.handSize(CoderState.localSeat)-1)
                    cursor = 0;
            }
            while(!board.playable[cursor] && board.activePlayer() == CoderState.localSeat);
            GameEngine.updateCursor(false, false);
        }
    }

    /**
     * Per-tick update: first acts on a button the current menu reports as chosen, then runs the
     * per-state game update, and finally ends the lesson once its script is finished.
     */
    public final void handleEvent(int state, int clock, int delta)
    {
        Menu m = screens[state];

        // In display mode 4 the pickers, ladder, setup screens and reply dialog keep idleTime at
        // 0.
        if(displayMode == 4 && (state == 7 || state >= 19
            && state <= 22 || state == 26
            || isInStack(19)))
        {
            idleTime = 0;
        }

        int []result;
        // Menu.update returns {1, id} when an item has been chosen.
        if(m != null && (result = m.update(delta)) != null
            && result[0] == 1)
        {
            int buttonId = result[1];
            switch(currentState())
            {
                case 0:
                    onChoice(buttonId);
                    break;
                case 3:
                    if(buttonId == 65550)
                    {
                        if(screens[3].getLocked(0) == 0)
                        {
                            enterState(5);
                            break;
                        }
                        // Choosing a locked variant shows stringTable[121] as a plain notice
                        // instead of starting.
                        queueMessage(stringTable[121], -1);
                    }
                    break;
                case 20:
                    if(buttonId == 65550)
                    {
                        int count;
                        // The seat game needs at least two filled seats; with fewer, dialog 21
                        // opens instead.
                        if ((count = countOccupied()) < 2)
                        {
                            enterState(21);
                            break;
                        }
                        CoderState.configure(count, 25, 1, 254);
                        replaceState(5);
                        break;
                    }
                    // Any other row opens the stage picker for that seat.
                    enterState(22);
                    break;

                case 24:
                {
                    if(buttonId == 8)
                    {
                        // Restarting the lesson snapshots the running match first, so it can be
                        // resumed afterwards.
                        saveGame();
                        startTutorial();
                        break;
                    }
                    if(buttonId == 0)
                    {
                        enterState(27);
                        break;
                    }
                    // Topic ids 1 to 7 map to string pairs: id 3 gives textId 62, with body
                    // stringTable[62] and title stringTable[63].
                    int textId = 58+((buttonId-1)<<1);
                    screens[25] = createDialog(stringTable[textId+1],
                        stringTable[textId],
                        false);
                    enterState(25);
                    break;
                }
                default:
                    break;
            }
        }

        // States 5 to 18 advance the table: state 11 computes an AI move, and the others drain the
        // board's event queue.
        if(state >= 5 && state < 19)
        {
            GameEngine.update(clock, delta, state);
            if(state == 11)
            {
                resolveAction();
            }
            else
            {
                processQueue();
            }
        }
        else if(state == 22)
        {
            GameEngine.update(clock, delta, state);
            ArrayUtil.animate(pickOrder, 512, 256);
        }
        else if(state == 27)
        {
            GameEngine.elapsedTime += delta;
        }
        else if(state == 19)
        {
            updateScroll(delta);
        }
        else if(state == 3)
        {
            for(int i = 0; i < 3; i++)
            {
                ArrayUtil.advance(cardDisplays[i], delta);
            }
        }

        // Play time is counted only in states 7 to 12, and endRound pays it out.
        if(state >= 7 && state < 13)
        {
            tickCount += delta;
            ArrayUtil.animate(pickOrder, 512, 256);
        }
        else if(state == 18)
        {
            // The step notice closes by itself after two seconds.
            if(stateTime > 2000)
            {
                closeState();
            }
        }
        else if(state == 28)
        {
            GameEngine.update(clock, delta, state);
            if(stateTime > pendingDelay)
            {
                closeState();
            }
        }
        else if(state == 29)
        {
            GameEngine.update(clock, delta, state);
        }

        if(transitionIndex == 65535) // the lesson has shown its last message
        {
            endRound(true);
        }
    }

    /**
     * Maps a main-menu choice to the next state. The first choice other than 65554 in a profile
     * starts the lesson instead and is kept in pendingTarget.
     */
    private void onChoice(int identifier)
    {
        pendingTarget = -1;

        // actionDone is saved at once, so the lesson is offered only once even if the game is left
        // during it.
        if(!actionDone && identifier != 65554)
        {
            actionDone = true;
            saveState();

            pendingTarget = identifier;
            startTutorial();
            return;
        }

        switch(identifier)
        {
            case 65548:
                needsReset = true;
                nextState = 5;
                break;

            case 65549:
                nextState = 20;
                break;

            // Resume restores the snapshot directly, without the resume prompt.
            case 65551:
                retryRound();
                return;

            case 65553:
                nextState = 3;
                break;

            case 65554:
                levelCleared = false;
                nextState = 19;
                break;

            default:
                break;
        }

        // A saved match holds back every choice except the ladder (19): state 1 asks about it
        // first, then opens nextState.
        if(super.hasSavedGame() && nextState != 19)
        {
            enterState(1);
            return;
        }
        enterState(nextState);
    }

    /**
     * Runs an AI or tutorial move for selectedIndex every tick while in state 11. A negative
     * result from the model means it is not ready, so the state stays open and the next tick tries
     * again with a higher searchLevel.
     */
    private void resolveAction()
    {
        if(mode == 0)
        {
            // In the lesson no model is asked, so quantity stays 0 and the scripted passes happen
            // on the first tick.
            int quantity = 0;
            if(!CoderState.isTutorial())
            {
                ArrayUtil.clear(pickedCards);
                quantity = playerSlots[selectedIndex].choosePass(pickedCards);
            }
            if(quantity >= 0)
            {
                // Three cards are passed, taken from the model's picks or from the seat's script
                // row.
                for(int i = 0; i < 3; i++)
                {
                    int type;
                    if(CoderState.isTutorial())
                    {
                        // In the tutorial, the AI moves come from fixed tutorialScript rows instead
                        // of the models.
                        type = tutorialScript[selectedIndex+1][i];
                    }
                    else
                    {
                        type = ArrayUtil.get(pickedCards, i);
                    }
                    board.passCard(selectedIndex, type);
                }
                closeState();
            }
        }
        else
        {
            int card;
            if(CoderState.isTutorial())
            {
                // Script rows begin with three passes, so the play for step n sits at index 3+n-1.
                int offset = 3+board.stepCount-1;
                card = tutorialScript[selectedIndex+1][offset];
            }
            else
            {
                card = playerSlots[selectedIndex].selectBest(searchLevel);
            }
            if(card >= 0)
            {
                board.playCard(selectedIndex, card);
                closeState();
            }
        }
        // Raised on every tick, whether or not a move was found.
        searchLevel++;
    }

    /**
     * Drains board events only while play state 8 is current and no message is on screen, so a
     * message holds the queue until it is cleared.
     */
    private void processQueue()
    {
        while(board.hasPending() && !GameEngine.hasMessage() && currentState() == 8)
        {
            int event = board.nextAction();
            board.applyAction(event, true);

            // In single-player games, each AI model for seats 1 to 3 sees every event so its view
            // of the table stays current; seat 0 has no model.
            if(!CoderState.isMultiplayer())
            {
                for(int i = 0; i < playerSlots.length; i++)
                {
                    if(i != 0) playerSlots[i].applyCommand(event);
                }
            }
            processEvent(event);
            GameEngine.handleCommand(event);

            if(CoderState.isTutorial())
                advanceTutorial(event);
        }
        // Once nothing is queued and no message blocks, the board is asked for its next action,
        // which can fill the queue again.
        if (!GameEngine.hasMessage() && !board.hasPending())
        {
            board.runAction();
        }
    }

    // an event holds its type in the top byte, a source in bits 12-23 and a target in bits 0-11
    private void processEvent(int event)
    {
        // Example: 0x05001002 gives type 0x05000000, from 1 and to 2.
        int type = event & 0xFF000000;
        int from = (event & 0x00FFF000) >> 12;
        int to = (event & 0x00000FFF) >> 0;
        switch(type)
        {
            // Type 0x02000000 restarts play-time counting and bumps the counter for the kind of
            // game; single-player games also show tip gameType, or tip 8, once.
            case 33554432:
                tickCount = 0;
                lastTick = 0;
                if(CoderState.isMultiplayer())
                {
                    statistics[6]++;
                }
                else if(!CoderState.isTutorial())
                {
                    statistics[0]++;

                    if(CoderState.gameType != -1)
                    {
                        statistics[5]++;
                    }
                    else if(CoderState.targetScore == 25)
                    {
                        statistics[4]++;
                    }
                }

                if(!CoderState.isMultiplayer() && !CoderState.isTutorial())
                {
                    showPrompt(CoderState.gameType != -1 ? CoderState.gameType : 8);
                }
                emptyStreak = 0;
                break;

            // Type 0x03000000 clears the highlight.
            case 50331648:
                cursor = -1;
                GameEngine.updateCursor(true, false);
                break;

            // Type 0x04000000: when replaying, the cursor moves to the first playable card and the
            // step notice shows; otherwise a multiplayer handover to seat from is offered, forced
            // after the first turn.
            case 67108864:
                if(CoderState.replaying)
                {
                    cursor = -1;
                    board.updatePlayable();

                    moveCursor(1, true);
                    showStepNotice(false);
                    break;
                }
                queueExit(from, board.turnIndex > 0);
                break;

            // Type 0x05000000 asks the seat in to to act: from 0 means pass, 1 or 2 means play.
            // Keypad seats go to state 9 or 10, and other seats go to AI state 11 with mode set to
            // from.
            case 83886080:
            {
                int slot = to;
                if(from == 0)
                {
                    if(slotEnabled[slot])
                    {
                        moveCards(0);
                        enterState(9);
                    }
                    else
                    {
                        mode = 0;
                        selectedIndex = slot;
                        enterState(11);
                    }
                }
                else if(from == 1 || from == 2)
                {
                    // Hint 0 is announced over the leader's seat, except while replaying a
                    // multiplayer game.
                    if(slot == board.leader && (!CoderState.isMultiplayer() || !CoderState.replaying))
                    {
                        GameEngine.announce(hintTable[0], slot, false);
                    }
                    if(slotEnabled[slot])
                    {
                        if(!CoderState.isMultiplayer() || !CoderState.replaying)
                        {
                            board.updatePlayable();
                            moveCursor(1, true);
                            enterState(10);
                        }
                    }
                    else
                    {
                        mode = from;
                        selectedIndex = slot;
                        enterState(11);
                    }
                }
                queueExit(slot, false);
                break;
            }

            // Type 0x06000000: a nonzero target shows a tip for the trick; a zero target following
            // a move of this same type in a single-player game with a passing direction marks the
            // local seat done and opens state 29.
            case 100663296:
                if(to > 0)
                {
                    chooseHint();
                    break;
                }
                if(board.lastMove == 100663296
                    && !CoderState.isMultiplayer()
                    && board.direction != 0)
                {
                    board.seatDone[CoderState.localSeat] = true;
                    enterState(29);
                }
                break;

            // Type 0x08000000 checks the taken piles for a complete seat or a sweeper.
            case 134217728:
                checkMatch();
                break;

            // Type 0x09000000: a live multiplayer game offers the end notice through pendingSlot
            // -1; otherwise the result pages open.
            case 150994944:
                if(CoderState.isMultiplayer() && !CoderState.replaying)
                {
                    queueExit(-1, true);
                }
                else
                {
                    enterState(13);
                }
                if(!CoderState.replaying)
                    Device.playSound(1179651, 1);
                break;

            // Type 0x0B000000: a card left seat from; if that was the local hand, the cursor is
            // pulled back inside it. Example: a hand shrinking to 5 with the cursor at 5 moves the
            // cursor to 4.
            case 184549376:
                if(!CoderState.replaying)
                    Device.playSound(1179650, 1);
                if(from == CoderState.localSeat
                    && cursor >= board.handSize(from))
                {
                    cursor = ArrayUtil.max(0,
                        board.handSize(from)-1);
                }
                break;

            // Type 0x0F000000 sets the undo mark in multiplayer.
            case 251658240:
                if(CoderState.isMultiplayer())
                {
                    board.markUndo();
                }
                break;

            // Type 0x30000000: once meldCount for the local seat is 3, no card is highlighted or
            // playable.
            case 805306368:
                if(board.meldCount(CoderState.localSeat) == 3)
                {
                    cursor = -1;
                    GameEngine.updateCursor(true, true);
                    ArrayUtil.fillFlags(board.playable, false);
                }
                break;

            // Type 0x40000000 shows the first player animation's nickname for four seconds in
            // single-player games when one is set.
            case 1073741824:
            {
                String name;
                if(!CoderState.isMultiplayer()
                    && !CoderState.isTutorial()
                    && (name = GameEngine.playerAnimations[0].getNickname()) != null
                    && name.length() > 0)
                {
                    GameEngine.queueMessage(name, 0, 4000);
                }
                break;
            }

            default:
                break;
        }
    }


    /**
     * True only for single-player games outside the lesson; these are the games that feed the
     * result counters.
     */
    private static boolean isPlaying()
    {
        return !CoderState.isMultiplayer() && !CoderState.isTutorial();
    }


    /**
     * Chooses which tip bubble to show. Hints 39 and 40 depend on tutorial flags,
     * and 41 is the last round of challenge 4, shown for 5 s. A seat holding stage 6 with at most
     * one human turns hint 1 into 17, without animation.
     */
    private final void chooseHint()
    {
        int hint;

        boolean enableAnim = true;

        // With a positive played value, hint 39 shows when card 76 is on grid and scores positive;
        // otherwise it is 18, or 1 at step 13 when the trick leader is the sweeper. With no value,
        // card 59 on grid scoring negative gives 40, and anything else gives 1.
        int all = board.totalPlayedValue();
        if (CoderState.gameType == 4
            && board.stepCount == board.sealedRound)
        {
            hint = 41;
            enableAnim = false;
        }
        else if(all > 0)
        {
            if(ArrayUtil.indexOf(grid, 0, 76) >= 0
                && CoderState.cardValue(76) > 0)
            {
                hint = 39;
                enableAnim = false;
            }
            else if (board.stepCount != 13
                || board.trickLead != CoderState.findSweeper(board.takenCards))
            {
                hint = 18;
            }
            else
            {
                hint = 1;
            }
        }
        else if(ArrayUtil.indexOf(grid, 0, 59) >= 0
            && CoderState.cardValue(59) < 0)
        {
            hint = 40;
            enableAnim = false;
        }
        else
        {
            hint = 1;
        }

        if(hint == 1
            && board.seatCodes[board.trickLead] == 6
            && board.cardsLeft() <= 1)
        {
            enableAnim = false;
            hint += 16;
        }

        if(hint != -1)
        {
            GameEngine.showTip(
                board.trickLead,
                hint,
                enableAnim
            );
            if(hint == 41)
            {
                GameEngine.holdMessage(5000);
            }
        }
    }


    /**
     * Runs after a trick: a complete seat takes precedence over a sweeper, and each sets the flag
     * that setState case 13 counts once.
     */
    private final void checkMatch()
    {
        int valueRow = CoderState.findCompleteSeat(board.takenCards);
        int valueCol = CoderState.findSweeper(board.takenCards);
        if(valueRow >= 0)
        {
            matchedRow = true;
            GameEngine.showTip(valueRow, 43, false);
        }
        else if(valueCol >= 0)
        {
            matchedCol = true;
            GameEngine.showTip(valueCol, 42, false);
        }

        if(isPlaying())
        {
            // Three checks in a row with seat 0 holding nothing of value unlock achievement 1 and
            // restart the count.
            if(CoderState.sumValues(board.takenCards[0]) == 0)
                emptyStreak++;
            else
                emptyStreak = 0;

            if(emptyStreak >= 3)
            {
                emptyStreak = 0;
                unlockAchievement(1, false);
            }
        }
    }


    /**
     * Only live multiplayer games hand over; replays and single-player games ignore the request.
     */
    private void queueExit(int slot, boolean force)
    {
        if(CoderState.isMultiplayer() && !CoderState.replaying)
        {
            pendingSlot = slot;
            showConfirm(force);
        }
    }


    /**
     * A notice is shown when the player changes, or always when force is set. This switches
     * currentPlayer as a side effect.
     */
    private void showConfirm(boolean force)
    {
        String msg = null;
        if(pendingSlot < 0)
            msg = Device.text(131080);
        else if(pendingSlot != CoderState.localSeat || force)
        {
            CoderState.localSeat = pendingSlot;
            msg = Device.format(Device.text(131079), new String[]{
                Integer.toString(1+CoderState.localSeat)});
        }
        if(msg != null)
        {
            Menu panel;
            // The handover dialog is built once and reused, with only its text replaced.
            if((panel = screens[23]) == null)
            {
                panel = new Menu();
                panel.init(2, 1, 3);
                panel.setSoftKey(1, 0);

                screens[23] = panel;
            }
            panel.setItem(0, 1, msg, null, 0);
            enterState(23);
        }
    }


    /**
     * Shows the handover notice again when a multiplayer match resumes, first closing help topic
     * 25 if asked to, and skipped when the notice is already up.
     */
    private void resumeTurn(boolean closeHelp)
    {
        if(closeHelp && currentState() == 25)
        {
            closeState();
        }
        if(currentState() != 23)
        {
            showConfirm(true);
        }
    }


    /**
     * Chooses where a message goes by the current state: the seat setup uses dialog 26, menu
     * states below 5 use dialog 4, and play states queue it for state 17.
     */
    private void queueMessage(String msg, int delay)
    {
        int curState;
        if((curState = currentState()) == 20)
        {
            screens[26] = createDialog(
                Device.text(65549),
                msg,
                true
            );
            enterState(26);
            waitingReply = true;
            return;
        }
        if(curState < 5)
        {
            // A negative delay turns the dialog into a plain notice, with no confirm key and no
            // closing on OK.
            waitingReply = delay >= 0;
            screens[4] = createDialog(
                Device.text(65553),
                msg,
                waitingReply
            );
            enterState(4);
            return;
        }
        pendingMessage = msg;

        // Only when a part was shown does state 17 open; the delay is kept so state 17 can decide
        // whether to pass to the self-closing state 28.
        if(flushMessage())
        {
            pendingDelay = delay;
            enterState(17);
        }
    }

    // shows the next "###"-separated part of the pending message
    private boolean flushMessage()
    {
        // Example: "A###B" shows A and leaves B; the next call shows B and clears pendingMessage.
        // Returns false when nothing is pending.
        if(pendingMessage != null)
        {
            String part;
            int separator;
            if((separator = pendingMessage.indexOf("###")) == -1)
            {
                part = pendingMessage;
                pendingMessage = null;
            }
            else
            {
                part = pendingMessage.substring(0, separator);
                pendingMessage = pendingMessage.substring(separator+"###".length());
            }

            Menu panel = createDialog(null, part, true);
            panel.setSoftKey(1, 0);
            panel.setSoftKey(9, 1);
            screens[17] = panel;

            refreshPanel();
            repaintNeeded = true;
            return true;
        }

        return false;
    }


    /**
     * Compares each board event with the lesson's next expected event in tutorialScript[5]; before
     * the first step transitionIndex is -1 and the expected event is 0. Events of type 0x2000000
     * match whatever the script expects.
     */
    private void advanceTutorial(int checkEvent)
    {
        int eventType = checkEvent & 0xFF000000;
        int eventFrom = (checkEvent & 0x00FFF000) >> 12;
        int eventTo   = (checkEvent & 0x00000FFF) >> 0;

        int tutorialEvent = transitionIndex >= 0 ?
            tutorialScript[5][transitionIndex] : 0;

        int tutorialFrom = (tutorialEvent & 0x00FFF000)
                            >> 12;
        int tutorialTo   = (tutorialEvent & 0x00000FFF) >> 0;

        // 0xFFF in the expected event matches any source or target
        if(eventType == 0x2000000 ||
            eventType == (tutorialEvent & 0xFF000000)
            && (tutorialFrom == 0xFFF || tutorialFrom == eventFrom)
            && (tutorialTo   == 0xFFF || tutorialTo   == eventTo  ))
        {
            // A match advances the step and queues its text, stringTable[94+index], with an 800 ms
            // delay; after index 10 the script is marked finished.
            if((++transitionIndex) < 11)
            {
                queueMessage(
                    stringTable[94+transitionIndex], 800
                );
            }
            else
            {
                transitionIndex = 0xFFFF;
            }
        }
    }

    public final void renderState(int state, Assets renderer)
    {
        GameEngine.imageBank = renderer;

        // Menu states below 5 draw only the background, plus the info area of the settings screen
        // once its panel animation has run 400 ms.
        if(state < 5)
        {
            renderer.fillBackground(12285730, 10699793);

            switch(state)
            {
                case 3:
                    GameEngine.drawInfo(screens[state].height,
                        stateTime >= 400
                    );
                    break;
                default:
                    break;
            }
        }
        else
        {
            // a message shown over the help screen hides the board
            boolean hideBoard = state == 17 && isInStack(19);
            boolean showSealed = CoderState.gameType == 4 &&
                board.stepCount == board.sealedRound;
            boolean showHands = true;
            if(state == 18 || CoderState.isMultiplayer() && CoderState.replaying)
            {
                showHands = false;
            }

            // Setup, dialog and pause states draw a plain background; every other state except the
            // stage picker and ladder draws the table.
            if((state >= 20 &&
                state <= 23) ||
                state == 26 ||
                state == 6)
            {
                renderer.fillBackground(12285730, 10699793);
            }
            else if(state != 7 &&
                state != 19)
            {
                GameEngine.drawTable();

                GameEngine.drawArrows();
                if((GameEngine.uiFlags & 2) == 0 && !hideBoard)
                {
                    if(state == 10)
                    {
                        GameEngine.drawSelection();
                    }
                    GameEngine.drawScores();
                    if(showHands)
                    {
                        GameEngine.positionCards();
                    }
                }
            }

            switch(state)
            {
                case 7:
                case 22:
                    GameEngine.drawEndScreen(pickOrder, currentStage, previousStage, state);
                    break;

                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 17:
                case 28:
                    if (state == 17 && hideBoard) break;
                    if (board.isPassing())
                    {
                        if(board.direction != 0
                            && state == 9
                            && board.activePlayer() == CoderState.localSeat)
                        {
                            GameEngine.drawTurnInfo();
                        }
                    }
                    else
                    {
                        GameEngine.drawPassButton();
                        // In challenge 4 at the sealed round, grid is refilled with each seat's
                        // sealed cards and drawn as one track.
                        if(showSealed)
                        {
                            ArrayUtil.clear(grid);
                            for(int i = 0; i < CoderState.playerCount; i++)
                            {
                                ArrayUtil.add(grid, board.sealedCards[i]);
                            }
                            GameEngine.drawTrack(grid, CoderState.playerCount,
                                GameEngine.bottomY, false, true,
                                16);
                        }
                        GameEngine.drawCards();
                    }

                    surface.resetClip();
                    GameEngine.drawToast();

                    break;

                case 13:
                    GameEngine.drawPage(roundStep);
                    break;

                case 14:
                    GameEngine.drawScorePanel();
                    break;

                case 19:
                    GameEngine.drawTable();
                    GameEngine.drawHistory(scrollOffset,
                        totalHeight
                    );
                    break;

                case 27:
                    GameEngine.drawTurnMarkerAt(scrollIndex);
                    break;

                case 29:
                    if(board.stepCount == 0 || CoderState.isMultiplayer())
                    {
                        GameEngine.drawTrack(
                            board.passedCards[CoderState.localSeat],
                            3,
                            GameEngine.bottomY,
                            false, true,
                            13
                        );
                    }
                    if(CoderState.isMultiplayer())
                    {
                        GameEngine.drawTurnMarkerAt(CoderState.localSeat);
                    }
                    break;

                default:
                    break;
            }
        }

        Menu panel;
        if((panel = screens[currentState()]) != null)
        {
            renderer.resetClip();

            if(state == 3)
                renderer.drawMenu(panel, 0, GameEngine.layoutEnd,
                    17, stateTime, 400);
            else if(state == 7 || state == 22)
                renderer.drawMenu(panel, 0, -Device.softKeyHeight()-6, 33, stateTime, 400);
            else if(state == 17)
                GameEngine.drawPanel(panel, 7,
                            stateTime, 400);
            else if(state == 23)
                GameEngine.drawPopupSeats(panel,
                    board.cardsLeft() == 0 ? -1 : CoderState.localSeat,
                    stateTime);
            else if(state == 18)
                renderer.drawMenu(panel, 0, 0,
                    3, 0, 0);
            else if(state == 27)
            {
                // The score view sits at the bottom with the panel on the right and the seat's
                // score box on the left; in pair mode seats share totals by parity, so seat 3
                // shows total 1.
                int posY = screenHeight-panel.height;
                surface.fillPanel(0, posY, screenWidth, panel.height, 10397814, 12632627);

                panel.paint(surface.graphics,
                    screenWidth-panel.width, posY);
                boolean pairMode = CoderState.isPairMode();
                int total = pairMode ?
                    board.seatTotals[scrollIndex&1] :
                    board.seatTotals[scrollIndex];
                GameEngine.drawScoreBox(0, posY, scrollIndex, !pairMode,
                    false, pairMode, total);
                // The arrow x position moves in 2 pixel steps through six positions, one every 128
                // ms.
                GameEngine.imageBank.drawArrows(screenWidth >> 1,
                    screenHeight >> 1, screenWidth-48+((
                    stateTime >> 7) % 6 << 1),
                    12, 16771101, 16771101, 1);
            }
            else
                renderer.drawMenu(panel, 0, 0,
                    3, stateTime, 400);
        }
    }
    /**
     * Example: with Device.width() 240 and screenWidth 240, panelWidth is 192, infoX 96 and
     * infoTextWidth 139.
     */
    public final void onResize()
    {
        panelWidth = Device.width()*80/100;
        panelHeight = Device.height()*80/100;
        // The current panel is resized only once frames have run and a state is on the stack.
        if(super.frameCount > 0 && depth > 0)
            refreshPanel();
        GameEngine.screenWidth = screenWidth;
        GameEngine.screenHeight = screenHeight;

        GameEngine.infoX = (screenWidth<<1)/5;
        GameEngine.infoTextWidth = screenWidth-GameEngine.infoX-5;

        if(displayMode == 4)
        {
            GameEngine.layoutAll();
        }
    }

    /**
     * Writes the profile as one byte array: a flag, the rating and rank entries when present,
     * points, unlock level, timing samples, the lesson flag, tip bits, 14 counters and six
     * settings bytes. persistedData is assigned last, so a failed write leaves it as it was.
     */
    public final void saveState()
    {
        try
        {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);

            if(board.ratings == null)
            {
                ds.writeInt(0);
            }
            else
            {
                ds.writeInt(1);

                for(int i = 0; i < board.ratings.length; i++)
                    ds.writeInt(board.ratings[i]);
                for(int i = 0; i < board.rankOrder.length; i++)
                    ds.writeInt(board.rankOrder[i]);
            }
            ds.writeInt(playPoints);
            ds.writeInt(unlockLevel);

            for(int i = 0; i < timingSamples.length; i++)
                ds.writeInt(timingSamples[i]);

            ds.writeByte(actionDone ? 1 : 0);
            ds.writeInt(shownHints);

            for(int i = 0; i < 14; i++)
                ds.writeInt(statistics[i]);

            ds.write(settings);
            persistedData = bs.toByteArray();
        }
        catch (Exception e)
        {
        }
    }
    /**
     * Defaults are set first, so a missing or short profile leaves the remaining fields at their
     * reset values. loadState reads 17 values each into board.ratings and board.rankOrder, which
     * must match the lengths that saveState writes.
     */
    private void loadState()
    {
        resetState();

        try
        {
            // Without a stored profile, the defaults from resetState stay in place.
            DataInputStream ds = openSettings();
            if(ds == null)
            {
                return;
            }

            if(ds.readInt() > 0)
            {
                board.ratings = new int[17];
                for(int i = 0; i < board.ratings.length; i++)
                    board.ratings[i] = ds.readInt();
                board.rankOrder = new int[17];
                for(int i = 0; i < board.rankOrder.length; i++)
                    board.rankOrder[i] = ds.readInt();
            }

            playPoints = ds.readInt();
            unlockLevel = ds.readInt();

            for(int i = 0; i < timingSamples.length; i++)
                timingSamples[i] = ds.readInt();

            actionDone = ds.readByte() == 1;
            shownHints = ds.readInt();

            for(int i = 0; i < 14; i++)
                statistics[i] = ds.readInt();

            ds.readFully(settings);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Sets the profile fields to their defaults: seat settings empty (-1), variant and cost
     * choices 0, and all counters 0 except the samples-per-column divisor.
     */
    private void resetState()
    {
        playPoints = 0;
        unlockLevel = 0;

        actionDone = false;
        shownHints = 0;

        statistics = new int[14];
        timingSamples = new int[MAX_PRE_RESTART_TIMES];
        // recordTime and fillHistogram divide by this value, so it starts at 1.
        statistics[13] = 1;

        settings = new byte[6];
        for(int j = 0; j < 4; j++)
            settings[j] = -1;
    }

    /**
     * Finishes the current match: records the result, credits play time and a placing bonus, saves
     * the profile and, with proceed set, decides where to go next.
     */
    private void endRound(boolean proceed)
    {
        transitionIndex = -1;

        showingMenu = true;

        if (!CoderState.isTutorial()) saveData = null;
        // Neither it nor the lesson's table is saved again by a later pause. Only a game being
        // played counts and pays.
        boolean played = hasSavedState;
        hasSavedState = false;

        if (played && !CoderState.isMultiplayer() &&
            !CoderState.isTutorial())
        {
            // A qualifying result is evaluateResult 2 with seat 0 first in seatOrder, or in pair
            // mode seats 0 and 2 together below seats 1 and 3. It raises the total and the current
            // streak, and the best streak follows; anything else resets the current streak.
            if (board.evaluateResult() == 2 && (
                 !CoderState.isPairMode()
               && board.seatOrder[0] == 0
                || CoderState.isPairMode() &&
                    board.seatTotals[0] + board.seatTotals[2] <
                    board.seatTotals[1] + board.seatTotals[3]))
            {
                statistics[1]++;
                statistics[2]++;
                if(statistics[2] > statistics[3])
                {
                    statistics[3] = statistics[2];
                }
            }
            else
            {
                statistics[2] = 0;
            }
        }

        if(played && board.seatOrder != null)
        {
            // updateTimer first credits the time since the last credit at the base rate; the bonus
            // below is paid on the whole tickCount.
            updateTimer();

            int bonus;
            if(!CoderState.isPairMode())
            {
                if(board.seatOrder[0] == 0)
                {
                    // The second seat's total against the player's: at least double gives 250.
                    if(board.seatTotals[board.seatOrder[1]] >= board.seatTotals[0]*200/100)
                    {
                        bonus = 250;
                    }
                    else if(board.seatTotals[board.seatOrder[1]] >= board.seatTotals[0]*175/100)
                    {
                        bonus = 220;
                    }
                    else if(board.seatTotals[board.seatOrder[1]] >= board.seatTotals[0]*150/100)
                    {
                        bonus = 200;
                    }
                    else
                    {
                        bonus = 175;
                    }
                }
                else if(board.seatOrder[1] == 0)
                {
                    bonus = 150;
                }
                else if(board.seatOrder[2] == 0)
                {
                    bonus = 130;
                }
                else if(board.seatOrder[2] < board.seatOrder[3]*50/100)
                {
                    bonus = 100;
                }
                else
                {
                    bonus = 110;
                }
            }
            else
            {
                // When seats 0 and 2 total less than seats 1 and 3, the bonus grows with the
                // ratio, e.g. 40 against 90 gives 250 because 90 >= 80; otherwise it is 100 below
                // half, or 125.
                int scoreA = board.seatTotals[0]
                            +board.seatTotals[2];
                int scoreB = board.seatTotals[1]
                            +board.seatTotals[3];

                if(scoreA < scoreB)
                {
                    if(scoreB >= scoreA*200/100)
                    {
                        bonus = 250;
                    }
                    else if(scoreB >= scoreA*175/100)
                    {
                        bonus = 220;
                    }
                    else if(scoreB >= scoreA*150/100)
                    {
                        bonus = 200;
                    }
                    else
                    {
                        bonus = 175;
                    }
                }
                else
                {
                    if(scoreB < scoreA*50/100)
                    {
                        bonus = 100;
                    }
                    else
                    {
                        bonus = 125;
                    }
                }
            }

            // Example: 120 s of play (tickCount 120000) with bonus 250 adds 120*190/60 = 380
            // points; a bonus of 60 would add nothing.
            addPoints(tickCount/1000*(bonus-60)/60, true);
        }

        saveState();

        // With proceed set, the lesson resumes a saved match, replays the held menu choice or
        // returns to the menu; a challenge whose state 14 is current goes on to rewards in state
        // 15; everything else returns to the menu.
        if (proceed)
        {
            if(CoderState.isTutorial())
            {
                if (hasSavedGame())
                {
                    retryRound();
                }
                else if(pendingTarget > 0)
                {
                    onChoice(pendingTarget);
                }
                else
                {
                    returnToState(0);
                }
            }
            else if(CoderState.isMultiplayer())
            {
                returnToState(0);
            }
            else if(CoderState.gameType == -1 ||
                currentState() != 14)
            {
                returnToState(0);
            }
            else
            {
                enterState(15);
            }
        }
    }
    /**
     * Credits whole seconds since the last credit at one point each; lastTick moves even when less
     * than a second has passed, so the fraction is not carried.
     */
    private void updateTimer()
    {
        int timeAmt = tickCount-lastTick;
        lastTick = tickCount;

        addPoints(timeAmt/1000*60/60, false);
    }
    /**
     * Builds saveData, the resumable game snapshot. The field order must match restoreGame.
     * Tutorials are never saved, and without hasSavedState any old snapshot is dropped. The
     * profile, with the time just credited, is written with it.
     */
    private void saveGame()
    {
        updateTimer();
        saveState();

        if(CoderState.isTutorial())
        {
            return;
        }
        if(!hasSavedState)
        {
            saveData = null;
            return;
        }

        try
        {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bs);

            // Order: state stack, board, models for seats 1 to 3, cursor and AI fields, timers,
            // uiFlags, pendingSlot, picked cards as a count byte followed by one byte each, then
            // emptyStreak.
            super.saveStack(ds);
            board.writeState(ds);

            for(int i = 1; i < 4; i++)
                playerSlots[i].save(ds);

            ds.writeInt(cursor);
            ds.writeInt(mode);
            ds.writeInt(selectedIndex);
            ds.writeInt(tickCount);
            ds.writeInt(lastTick);
            ds.writeInt(GameEngine.uiFlags);

            ds.writeInt(pendingSlot);

            int quantity = ArrayUtil.size(pickedCards);
            ds.writeByte(quantity);
            for(int i = 0; i < quantity; i++)
            {
                ds.writeByte((byte) ArrayUtil.get(pickedCards, i));
            }
            ds.writeInt(emptyStreak);
            // saveData is replaced only after every field has been written, so a failure keeps the
            // previous snapshot.
            saveData = bs.toByteArray();
        }
        catch(Exception e)
        {
        }
    }
    /**
     * Reads saveData in the order saveGame wrote it and returns false on any exception; resume is
     * passed to loadStack and, in multiplayer, also brings up the handover notice.
     */
    private boolean restoreGame(boolean resume)
    {
        try
        {
            DataInputStream ds = openSaveData();
            super.loadStack(ds, resume);
            // The board is reset before reading, so nothing from the previous deal survives.
            board.reset();
            board.readState(ds);

            // The models may have been released by releaseSlots, so they are recreated before
            // loading.
            ensureSlots();
            for(int i = 1; i < 4; i++)
                playerSlots[i].load(ds);

            cursor = ds.readInt();
            mode = ds.readInt();
            selectedIndex = ds.readInt();
            tickCount = ds.readInt();
            lastTick = ds.readInt();
            GameEngine.uiFlags = ds.readInt();

            pendingSlot = ds.readInt();

            byte quantity = ds.readByte();
            ArrayUtil.clear(pickedCards);
            for(int i = 0; i < quantity; i++)
                ArrayUtil.add(pickedCards, ds.readByte());
            emptyStreak = ds.readInt();

            if(resume && CoderState.isMultiplayer())
            {
                resumeTurn(true);
            }

            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * An accept result of {1, 0} opens state 6 and runs the resume path of onVisibility.
     */
    public final void onAcceptEvent(int []result)
    {
        if(result[0] == 1 && result[1] == 0)
        {
            enterState(6);
            onVisibility(false);
        }
    }

    /**
     * Pausing unwinds to state 6 and closes it, snapshots a running match and refreshes the pause
     * panel; resuming refreshes the current panel and, for a running multiplayer match, shows the
     * handover notice.
     */
    public final void onVisibility(boolean pause)
    {
        super.onVisibility(pause);

        if (!pause)
        {
            repaintNeeded = true;
            refreshPanel();
            if(CoderState.isMultiplayer() && hasSavedState && currentState() != 6)
            {
                resumeTurn(false);
            }
        }

        if(pause)
        {
            if(isInStack(6))
            {
                returnToState(6);
            }
            if(currentState() == 6)
            {
                closeState();
            }
            if(hasSavedState)
            {
                saveGame();
            }
            updateLayout();
            if(pausePanel != null) pausePanel.refresh();
        }
    }
    public final void onEnter()
    {
        super.onEnter();
    }
    /**
     * Resets the profile fields; when the tables were never loaded, the stored profile and ratings
     * are dropped, otherwise fresh ratings are created and the reset profile is saved.
     */
    public final void onDestroy()
    {
        resetState();
        if(stageTable == null)
        {
            persistedData = null;
            board.ratings = null;
            board.rankOrder = null;
            return;
        }
        board.initRatings();
        saveState();
    }

    public final int getMaxPlayers()
    {
        return 3;
    }

    /**
     * Builds the statistics panel for page 0 (seven text rows), page 1 (pie chart title) or page 2
     * (bar chart title); paintStats draws the charts under it.
     */
    public final void buildStats(int page)
    {
        resetScreen();
        stateTime = 0;

        statsPanel = new Menu();
        statsPanel.init(1, 7, 0);

        String header = null;
        switch(page)
        {
            case 0:
            {
                header = Device.text(589889);

                String pattern = Device.text(196646);
                buildText(statsPanel, 0, pattern, Device.text(196648),
                    Integer.toString(statistics[0]));

                int winRate;
                // Rates guard against zero games: 3 qualifying results out of 8 games give 3*100/8
                // = 37%.
                if(statistics[0] == 0) winRate = 0;
                else winRate = statistics[1]*100
                    /statistics[0];
                buildText(statsPanel, 1, pattern, Device.text(196649),
                    winRate+"%");

                buildText(statsPanel, 2, pattern, Device.text(196650),
                        Integer.toString(statistics[2]));
                buildText(statsPanel, 3, pattern, Device.text(196651),
                        Integer.toString(statistics[3]));

                int emptyRate;
                if(statistics[7] == 0) emptyRate = 0;
                else emptyRate = statistics[8]*100
                            /statistics[7];
                buildText(statsPanel, 4, pattern, Device.text(196652),
                        emptyRate+"%");
                buildText(statsPanel, 5, pattern, Device.text(196653),
                        Integer.toString(statistics[9]));
                buildText(statsPanel, 6, pattern, Device.text(196654),
                        Integer.toString(statistics[10]));

                break;
            }
            case 1:
                header = Device.text(196648);
                break;
            case 2:
                header = Device.text(196655);
                break;
            default:
                break;
        }
        if(header != null)
            statsPanel.setTitle(header, null, 1);

        statsPanel.setSize(infoWidth, infoHeight);
    }

    private static void buildText(Menu statsPanel, int row, String pattern, String name, String value)
    {
        statsPanel.setItem(row, 1, Device.format(pattern,
            new String[]{name, value}), null, 0);
    }
    public final void setStatsPos(int kind, int code)
    {
        if(statsPanel != null)
            statsPanel.onKey(code, kind);
    }
    public final void scrollStats(int delta)
    {
        if(statsPanel != null)
        {
            stateTime += delta;
            statsPanel.update(delta);
        }
    }
    /**
     * Charts appear only after the panel's 400 ms animation, inside the panel area below its
     * title.
     */
    public final void paintStats(Graphics g, int page)
    {
        if (statsPanel == null) return;

        surface.bind(g, Device.width(),
            Device.height());

        surface.drawPanel(statsPanel, 0, 3, stateTime, 400);

        if (stateTime < 400) return;

        int chartWidth = statsPanel.width;
        int chartHeight = statsPanel.height;

        int centerX = (Device.width()-chartWidth)>>1;
        int centerY = (Device.height()-chartHeight)>>1;

        int fontHeight = statsPanel.titleHeight;
        chartHeight = chartHeight-fontHeight;
        centerY += fontHeight;

        // The pie chart includes only game kinds that have been played at least once.
        if(page == 1)
        {
            int []counts = new int[3];
            String []names = new String[3];

            int count = 0;
            if(statistics[4] > 0)
            {
                counts[count] = statistics[4];
                names[count] = Device.text(65548);
                count++;
            }
            if(statistics[5] > 0)
            {
                counts[count] = statistics[5];
                names[count] = Device.text(65553);
                count++;
            }
            if(statistics[6] > 0)
            {
                counts[count] = statistics[6];
                names[count] = Device.text(65549);
                count++;
            }

            int []slices = new int[count];
            String []sliceNames = new String[count];
            System.arraycopy(counts, 0, slices, 0, count);
            System.arraycopy(names, 0, sliceNames, 0, count);

            // append each share as a percentage
            if(count > 0)
            {
                int sum = 0;
                for(int k = 0; k < count; k++)
                {
                    sum += slices[k];
                }
                for(int k = 0; k < count; k++)
                {
                    // The percent is in fixed point (8192 = 1), and adding 4096, one half, rounds
                    // it.
                    int percent = ArrayUtil.toFixed(100*slices[k])/sum;
                    sliceNames[k] = sliceNames[k] + " "+ArrayUtil.fixedToString(
                        percent + 4096)+"%";
                }
            }

            drawPieChart(g, centerX, centerY,
                chartWidth, chartHeight,
                slices, sliceNames);
        }
        else if(page == 2)
        {
            int []data;

            data = new int[10];
            fillHistogram(data);

            drawBarChart(g, centerX, centerY+2+10,
                chartWidth-5, chartHeight-14, data);
        }
    }

    /**
     * Keeps a compact score history: each timingSamples column holds the average of statistics[13]
     * samples, while the column being filled holds a running sum until it is full; statistics[11]
     * keeps the best score.
     */
    public static void recordTime(int score)
    {
        statistics[11] = ArrayUtil.max(score,
            statistics[11]);

        // once all columns are full, neighbouring columns are averaged
        // together and each column covers twice as many samples
        int colIndex;
        // Example: with 1 sample per column and 20 recorded, the 21st call doubles to 2 per
        // column, averages pairs into columns 0 to 9, clears 10 to 19 and adds to column 10; the
        // 22nd call completes column 10 and divides it by 2.
        if((colIndex = statistics[12]/
            statistics[13]) == MAX_PRE_RESTART_TIMES)
        {
            statistics[13] = statistics[13]<<1;

            int i = 0, j = 0;
            while(i < MAX_PRE_RESTART_TIMES)
            {
                timingSamples[j] = timingSamples[i]+timingSamples[i+1];
                timingSamples[j] = timingSamples[j]>>1;

                i += 2;
                j++;
            }
            for(int k = MAX_PRE_RESTART_TIMES>>1;
                k < MAX_PRE_RESTART_TIMES; k++)
            {
                timingSamples[k] = 0;
            }

            colIndex = colIndex>>1;
        }


        timingSamples[colIndex] += score;

        statistics[12]++;
        if(statistics[12]%
            statistics[13] == 0)
        {
            timingSamples[colIndex] /=
            statistics[13];
        }
    }

    private static final int MAX_PRE_RESTART_TIMES = 20;
    /**
     * Fills ten bars: with fewer than ten samples they are copied as they are; otherwise bar k
     * takes the column holding sample (k+1)*count/10-1.
     */
    private static void fillHistogram(int []data)
    {
        // Number of columns for the stats chart
        final int column = 10;

        ArrayUtil.fill(data, 0);

        if (statistics[12] < column)
        {
            System.arraycopy(timingSamples, 0,
                data, 0,
                statistics[12]);
            return;
        }

        int i = statistics[12];
        int j = statistics[13];
        for(int k = 0; k < column; k++)
        {
            // Example: 25 samples at 2 per column: bar 9 reads sample 24 in column 12, which holds
            // one sample, so it is divided by 25%2 = 1. This division is reached only when the
            // count is not a multiple of the column size.
            int index = (k+1)*i/column-1;

            int value = timingSamples[index/j];

            if(index/j == i/j)
                value = value/(i%j);
            data[k] = value;
        }
    }
    /**
     * Counts seats whose code is not negative; the seat list uses it to limit selection and to
     * require two seats before starting.
     */
    private int countOccupied()
    {
        int count = 0;
        for(int j = 0; j < 4; j++)
        {
            if(board.seatCodes[j] >= 0)
            {
                count++;
            }
        }
        return count;
    }

    /**
     * Redraws the four seat icons into images 109 to 112 and rebuilds rows 1 to 4: a filled seat
     * shows stage icon 1+code and a numbered title, an empty one icon 17 and a generic title.
     */
    private void refreshSlots()
    {
        Menu panel = screens[20];
        int curSel = panel.selection;
        for(int i = 0; i < 4; i++)
        {
            Image img = Assets.images[109+i];
            surface.bind(img.getGraphics(), img.getWidth(),
                img.getHeight());

            String title;

            if (board.seatCodes[i] >= 0 &&
                board.seatCodes[i] < 16)
            {
                GameEngine.drawCardIcon(
                    106,
                    1 + board.seatCodes[i],
                    0, 0
                );
                title = Device.format(Device.text(131074),
                    new String[] {Integer.toString(i+1)}
                );
            }
            else
            {
                GameEngine.drawCardIcon(
                    106,
                    17,
                    0, 0
                );
                title = Device.text(131075);
            }
            panel.setItem(i+1, 0, title,
                    new Image[]{
                        Assets.images[109+i],
                        Assets.images[109+i],
                        Assets.images[109+i]
                    }, i);

            // hide every seat after the first empty one
            if(board.seatCodes[i] >= 0) continue;
            // The loop variable is reused to hide the remaining rows, after which the outer loop
            // ends.
            for(i = i+1; i < 4; i++)
            {
                panel.hideItem(i+1);
            }
            break;
        }
        // The previous selection is restored after the rows change, and updateSelection pulls it
        // back if it now points at a hidden row.
        refreshPanel();
        panel.select(curSel);
        updateSelection(0);
    }
    /**
     * Row 0 is the start button, so row n is seat n-1.
     */
    private int selectedSlot()
    {
        return screens[20].selection-1;
    }
    /**
     * Slides to the next stage preview. It does nothing when the selector cannot move. The
     * markTaken flag marks occupied stages as taken.
     */
    private void moveToStage(int []selector, int step, boolean markTaken)
    {
        if(!ArrayUtil.moveSelection(selector, step))
            return;

        // Starts the slide one screen width away on the side opposite the step, with the scroll at
        // 0.
        GameEngine.targetScroll = -step*screenWidth;
        GameEngine.scrollValue = 0;
        previousStage = currentStage;

        int target = ArrayUtil.getSelection(selector);
        int stage = board.seatAt(target);
        currentStage = GameEngine.spriteFor(stageTable[stage][0]);

        if(markTaken && board.isOccupied(target))
        {
            screens[currentState()].setItem(0, 1,
                Device.text(196629), null, 0);
        }
        else
        {
            screens[currentState()].setItem(0, 1,
                stringTable[42+stage], null, 0);
        }

        refreshPanel();
    }
    /**
     * Clearing the sign bit keeps the result in 0 to ceil-1; for example, nextInt -5 becomes
     * 2147483643, and modulo 16 gives 11.
     */
    public static int randomInt(int ceil)
    {
        return (random.nextInt()&0x7fffffff)%ceil;
    }
    /**
     * Example: four players, index 0 and step -1 give (0-1+4)%4 = 3.
     */
    private void scrollSlots(int step)
    {
        scrollIndex = (scrollIndex+step+CoderState.playerCount)%CoderState.playerCount;

        byte stage = board.seatCodes[scrollIndex];

        String title;
        if(CoderState.isMultiplayer())
        {
            title = Device.format(Device.text(131074),
                new String[] {Integer.toString(scrollIndex+1)}
            );
        }
        else
        {
            // Single-player seats show the name from stringTable[8+stage], joined with the stage
            // caption when there is one.
            title = stringTable[8+stage];
            if(stringTable[42+stage] != null)
            {
                title = Device.format(Device.text(196646),
                    new String[] {title, stringTable[42+stage]});
            }
        }
        screens[27].setItem(0, 1,
            title, null, 0);
        refreshPanel();
    }

    /**
     * Sets up the four-player lesson (type 255) with seat 1 dealing; from the menu it enters state
     * 5, while during play the stack unwinds to 8, which is then replaced by 5.
     */
    private void startTutorial()
    {
        if(hasSavedState)
        {
            GameEngine.clearMessages();
        }

        CoderState.configure(4, 25, 1, 255);
        CoderState.setDealer(1);

        transitionIndex = -1;

        if(currentState() < 5)
        {
            enterState(5);
        }
        else
        {
            returnToState(8);
            replaceState(5);
        }
    }
    /**
     * Gives each AI model column 1 of its stage row, or 0 for an empty seat, then starts play in
     * state 8.
     */
    private void openSlotMenu()
    {
        if(!CoderState.isMultiplayer())
        {
            for(int i = 1; i < 4; i++)
            {
                int medals = 0;
                if(board.seatCodes[i] >= 0)
                {
                    medals = stageTable[
                        board.seatCodes[i]][1];
                }
                playerSlots[i].configure(medals);
            }
        }
        replaceState(8);
    }

    /**
     * Restores the snapshot and rebuilds the screen for the restored state; if it cannot be read,
     * the snapshot is dropped and the menu opens.
     */
    private void retryRound()
    {
        int previousState = currentState();

        clearPending();

        if(restoreGame(true))
        {
            hasSavedState = true;
            resetRound();
            super.restoreState(previousState, currentState());
            updateLayout();
            GameEngine.refreshLayout();
            return;
        }

        saveData = null;
        returnToState(0);
    }
    /**
     * Drops queued text and resets the board, then calls occupy(-1).
     */
    private void clearPending()
    {
        pendingMessage = null;
        board.reset();
        board.occupy(-1);
    }
    /**
     * Only multiplayer makes every seat keypad-driven; seat 0 takes keypad input in every game.
     */
    private void resetRound()
    {
        ArrayUtil.fillFlags(slotEnabled, CoderState.isMultiplayer());
        slotEnabled[0] = true;

        GameEngine.createPlayerSprites();
    }

    public final void onStop()
    {
        super.onStop();
        hasSavedState = false;
    }

    /**
     * Queues the tip with the given id, or a row/column match tip for -1.
     */
    private boolean showPrompt(int tipId)
    {
        String text = null;
        if(tipId == -1)
        {
            if(CoderState.findCompleteSeat(board.takenCards) != -1)
                text = queueText(14, null);
            else if(CoderState.findSweeper(board.takenCards) != -1)
                text = queueText(13, null);
        }
        else
        {
            text = queueText(tipId, null);
        }

        if(text != null)
        {
            // saveState runs here so that the tip's bit in shownHints is stored as soon as the
            // tip is queued.
            queueMessage(text, 0);
            saveState();
            return true;
        }
        return false;
    }

    /**
     * Returns the tip text the first time the tip is asked for, appended to the prefix.
     */
    private String queueText(int tipId, String prefix)
    {
        // Example: tip 12 uses bit 4096; once it is set, later calls return the prefix unchanged,
        // or null without one.
        int bit = 1<<tipId;
        if((shownHints & bit) == 0)
        {
            shownHints |= bit;
            // With a prefix the tip is appended after ###, so flushMessage shows it as a separate
            // page.
            return (prefix != null ? prefix+"###" : "")
                +stringTable[72+tipId];
        }
        return prefix;
    }

    /**
     * Builds the step notice once and reuses it; align picks between the two notice texts before
     * state 18 opens.
     */
    private void showStepNotice(boolean align)
    {
        Menu panel;
        if((panel = screens[18]) == null)
        {
            panel = new Menu();
            panel.init(2, 1, 3);
            panel.setSoftKey(1, 0);
            screens[18] = panel;
        }
        panel.setItem(0, 1,
            Device.text(align ? 131076 : 131077), null, 0);
        enterState(18);
    }


    /**
     * Sets the pause panel icons and its game-row text, which differs for the lesson, then resizes
     * the panel.
     */
    private void updateLayout()
    {
        int title = CoderState.isTutorial() ?
            65546 : 65544;
        pausePanel.setIcon(0, menuBars[1]);
        pausePanel.setIconItem(gameRow, 0,
            Device.text(title), menuBars[0], 0);
        pausePanel.setSize(infoWidth, infoHeight);
    }
    /**
     * Closes the score view and clears its uiFlags bits; with closeHelp set, the help menu beneath
     * it is closed too.
     */
    private void finishTurn(boolean closeHelp)
    {
        closeState();
        GameEngine.uiFlags &= ~6;
        if (closeHelp && currentState() == 24)
        {
            closeState();
        }
    }

    /**
     * Turns elapsed milliseconds into pixels at one row per 300 ms and keeps the unused time.
     * Example: rowHeight 20 and 50 ms give 50*20/300 = 3 pixels, with 45 ms used and 5 ms carried
     * over.
     */
    private void updateScroll(int delta)
    {
        scrollRemainder += delta;

        int scrollMod = scrollRemainder*GameEngine.rowHeight/300;

        scrollRemainder -= scrollMod*300/GameEngine.rowHeight;
        if(scrollDir == 2)
        {
            scrollOffset -= scrollMod;
        }
        else if(scrollDir == 1)
        {
            scrollOffset += scrollMod;
        }

        scrollOffset = ArrayUtil.max(scrollOffset, 0);
        scrollOffset = ArrayUtil.min(scrollOffset, totalHeight
            -visibleHeight);

        if(GameEngine.popup != null)
        {
            GameEngine.popup.update(delta);
        }
    }

    /**
     * Action 0 empties the picks and ends dragging; the other actions move cards between the
     * active hand and pickedCards, keeping cursor and dragIndex valid.
     */
    private void moveCards(int action)
    {
        if(action == 0)
        {
            ArrayUtil.clear(pickedCards);
            dragging = false;
            dragIndex = 0;
        } // Put the dragged card back into the player's cards
        else if(action == 1)
        {
            // Example: three picks with index 2 removed leave two and move dragIndex to 1;
            // removing the last pick sends it to -1, which resets it to 0 and ends dragging.
            int readyCard = ArrayUtil.removeAt(pickedCards, dragIndex);
            if(dragIndex == ArrayUtil.size(pickedCards))
            {
                dragIndex--;
            }
            if(dragIndex < 0)
            {
                dragIndex = 0;
                dragging = false;
            }

            int curSlot = board.activePlayer();
            // The hand is sorted again, and the cursor follows the returned card to its new place.
            ArrayUtil.add(board.hands[curSlot], readyCard);
            ArrayUtil.sort(
                ArrayUtil.values(board.hands[curSlot]),
                0,
                ArrayUtil.size(board.hands[curSlot])-1
            );

            int index;
            if((index = ArrayUtil.indexOf(board.hands[curSlot],
                0, readyCard)) != -1)
            {
                cursor = index;
            }
            GameEngine.updateCursor(false, false);
        } // Put all picked cards back
        else if(action == 2)
        {
            // Each pass removes the card at dragIndex, so the loop ends once the list is empty.
            while(ArrayUtil.size(pickedCards) > 0)
            {
                dragging = true;
                moveCards(1);
            }
        } // Play the picked cards
        else if(action == 4)
        {
            // In the lesson all three scripted pass cards in tutorialScript[1] must be picked;
            // otherwise the picks go back and stringTable[105] is shown.
            if(CoderState.isTutorial())
            {
                for(int i = 0; i < 3; i++)
                {
                    int type = tutorialScript[1][i];
                    if(ArrayUtil.indexOf(pickedCards,
                        0, type) == -1)
                    {
                        moveCards(2);
                        queueMessage(stringTable[105], 0);
                        return;
                    }
                }
            }
            for(int i = 0; i < 3; i++)
            {
                // Each picked card is added back to the active hand before passCard is called with
                // it.
                int readyCard = ArrayUtil.get(pickedCards, i);
                ArrayUtil.add(
                    board.hands[board.activePlayer()],
                    readyCard
                );
                board.passCard(board.activePlayer(), readyCard);
            }
            closeState();
        } // Pick the card under the cursor
        else if(action == 3)
        {
            int lastCursor = cursor;
            int lastSize = ArrayUtil.size(pickedCards);

            // Example: a 13-card hand with the cursor on index 12 leaves 12 cards and moves the
            // cursor to 11.
            int readyCard = ArrayUtil.removeAt(board.hands[board.activePlayer()], cursor);
            if(cursor == board.handSize(board.activePlayer()))
            {
                cursor--;
            }

            ArrayUtil.add(pickedCards, readyCard);
            dragIndex = ArrayUtil.size(pickedCards)-1;

            GameEngine.copyCell(lastSize, lastCursor);
            GameEngine.updateCursor(false, false);
        }
    }
}
