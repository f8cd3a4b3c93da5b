/*
 * Draws and animates a card-table HUD on an lcdui Graphics surface: seat avatars, the local hand
 * fan, played cards, a tray, score pages with a bar chart, a result panel, toasts and popups.
 * Positions live in two fixed-point layers. Targets are set by the layout methods and handleEvent
 * (slotPositions, slotScale, animPos, pendingTurn), and applyStep eases the current values
 * (slotScreenPos, slotZoom, displayPos, ani, playerPos, animOffset) toward them each frame for the
 * draw methods to read. init runs first with gameScreen set, reset needs session set, and
 * layoutScreen must rerun after the screen size changes. busyUntil lets callers wait until
 * animations and toasts finish.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 牌桌 HUD 渲染器，负责座位与手牌布局、出牌动画、计分表和文字提示。
 */
public final class TableScreen {
    private static final int SCRATCH_SIZE = 4;
    /**
     * Shared output buffer: placeSlot and placeFocus write x,y into the first two entries,
     * drawCardIcon stores the caller's clip rectangle in all four, and drawPanel uses it as an
     * effect rectangle, so results must be read before the next such call.
     */
    private static final int[] scratchPos = new int[SCRATCH_SIZE];
    /** 按玩家人数（2~4 人）排列的座位视图槽位。 */
    private static final int[][] fanTable = new int[][]{{0, 2}, {0, 1, 2}, {0, 1, 2, 3}};
    /** 定点数的 1.0 */
    private static final int FIXED_ONE = 8192;
    /** 最大玩家人数 */
    private static final int PLAYER_COUNT_MAX = 4;
    /** 逐帧逼近目标位置时使用的步进系数 */
    private static final int STEP_DAMPING = 910;

    public static GameScreen gameScreen;
    public static GameState session;
    /**
     * Offset table loaded in init, holding x,y pairs relative to the screen center: rows 0 to 3
     * are indexed by view slot times two (seat cards, played-card spot, face-down stack, focus
     * point), row 4 by widget index times two.
     */
    private static int[][] layoutTable;
    /**
     * Target screen positions of 20 card slots: 0 to 12 for hand cards, 13 to 15 for the tray, 16
     * to 19 one per seat; slotScreenPos holds the eased current positions in fixed point.
     */
    private static int[][] slotPositions;
    /**
     * Target scale of each slot in percent; slotZoom holds the eased current scale as percent
     * times FIXED_ONE.
     */
    private static int[] slotScale;
    private static int[][] slotScreenPos;
    private static int[] slotZoom;
    /**
     * Per seat [x, y, scale] of the played card as drawn, eased toward animPos, the per-seat
     * target of the same shape.
     */
    private static int[][] displayPos;
    private static int[][] animPos;
    /**
     * Number of hand cards placed by the last layoutBidsFull; useAltLayout records whether that
     * layout counted bids, which makes layoutSeatCards skip used cards.
     */
    private static int visibleCount;
    private static boolean useAltLayout;
    /**
     * 104 random offsets for the face-down stacks: 4 view slots times 13 cards times an x and a y.
     */
    private static int[] jitter;
    public static Assets canvas;
    public static Menu hudPanel;
    private static int centerX;
    private static int centerY;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Bit 1 enables the focus timer drawn by drawSelection, bit 8 the turn icon drawn by
     * drawPlayedCards; handleEvent sets both at once with the value 9.
     */
    public static int inputFlags;
    private static int bottomY;
    public static int topY;
    private static int labelY;
    public static int footerY;
    public static int panelTop;
    public static int rowHeight;
    public static int contentHeight;
    public static int altContentHeight;
    public static int infoWidth;
    public static int infoX;
    public static boolean hasScroll;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int gridWidth;
    private static int gridInnerWidth;
    public static int[] columnOffsets;
    private static int cellWidth;
    public static int perPage;
    private static int labelWidth;
    /**
     * Slide distance of the reward sheet avatars in pixels; animOffset eases toward it in fixed
     * point while the phase is 7 or 22.
     */
    public static int pendingTurn;
    public static int animOffset;
    /**
     * Eased fixed-point x,y of the marker over the active seat's played card; ani is the eased
     * focus point where the timer is drawn.
     */
    public static int[] playerPos;
    public static int[] ani;
    public static int focusSlot;
    public static int timeNow;
    public static int elapsed;
    /**
     * isBusy reports true until this time; it is raised by extendBusy and by toasts, and cleared
     * to 0 by clearBusy.
     */
    private static int busyUntil;
    private static String toastText;
    /**
     * toastText split into display lines, shown one at a time from toastLine until toastExpire.
     */
    private static String[] toastLines;
    private static int toastLine;
    private static int toastSlot;
    private static int toastExpire;
    private static int ellipsisWidth;
    private static boolean toastKeep;
    /**
     * Totals copied when event kind 7 fires; drawScale grows the bars from these toward
     * session.totals.
     */
    private static int[] scores;
    private static int scoreShown;
    public static ReelState[] avatars;
    private static Sprite[] widgets;
    /**
     * x, y, width, height of the played card the effect is drawn over, or null when no effect is
     * shown.
     */
    public static int[] dragRect;
    /**
     * Per seat sprite ids for the turn marker and the score label icon, chosen in reset.
     */
    private static int[] turnIcons;
    private static int[] scoreIcons;
    public static Menu popup;

    /**
     * 座位号对应的视图槽位。
     */
    private static int seatOffset(int seat) {
        // Row 2 (four players) is the fallback for a player count below 2; otherwise the row is
        // playerCount minus 2, so three players, seat 2 give fanTable[1][2] = 2, and two players,
        // seat 1 give slot 2, the opposite corner.
        int row = 2;
        if (GameState.playerCount >= 2) {
            row = GameState.playerCount - 2;
        }
        return fanTable[row][seat];
    }

    /**
     * 视图槽位对应的座位号，没有则返回 -1。
     */
    private static int seatIndex(int offset) {
        // Reverse lookup by linear scan of the same row; with two players view slots 1 and 3 have
        // no seat, so callers skip them on -1. Unlike seatOffset this expects playerCount from 2
        // to 4.
        int[] row = fanTable[GameState.playerCount - 2];
        for (int i = 0; i < row.length; i++) {
            if (row[i] == offset) {
                return i;
            }
        }
        return -1;
    }

    public static void init() {
        // layoutTable must be loaded and hudPanel created before layoutScreen, which reads the
        // focus row of the table and resizes the panel; gameScreen must already be set because
        // layoutScreen reads gameScreen.inGame.
        layoutTable = (int[][]) GameScreen.loadGrid(3);
        hudPanel = new Menu();
        hudPanel.setStyle(2, 1, 0);
        layoutScreen();
        Effects.play(49, 6, 7);
        // The slot arrays are created after layoutScreen, so on the first call its null check
        // skips the tray and seat slot placement; reset runs layoutScreen again once they exist.
        slotScreenPos = new int[20][2];
        slotPositions = new int[20][2];
        slotScale = new int[20];
        slotZoom = new int[20];
        ani = new int[2];
    }

    public static void reset() {
        // Per-seat arrays come before layoutScreen, because in game it calls layoutBids and
        // resetPositions, which write into them.
        animPos = new int[4][3];
        ArrayUtil.fill(slotScale, 100);
        displayPos = new int[4][3];
        // Hand slots are parked at the bottom center before layoutScreen places the tray and seat
        // slots.
        layoutSlots();
        layoutScreen();
        scores = new int[4];
        // The eased scale starts equal to the target, 100 × 8192 = 819200, so no card grows in
        // from zero.
        ArrayUtil.fill(slotZoom, 100 * FIXED_ONE);
        initJitter();
        ani = new int[2];
        playerPos = new int[2];
        focusSlot = 0;
        // Four table widgets taken from Assets.widgets 4 to 7, drawn by drawTable at the row 4
        // offsets of layoutTable.
        widgets = new Sprite[4];
        widgets[0] = Assets.widgets[4];
        widgets[1] = Assets.widgets[5];
        widgets[2] = Assets.widgets[6];
        widgets[3] = Assets.widgets[7];
        busyUntil = 0;
        layoutBids(session.isSelecting(), false);
        resetPositions(false);
        clearToast();
        turnIcons = new int[4];
        scoreIcons = new int[4];
        for (int i = 0; i < 4; i++) {
            // In team mode seats alternate between turn icons 42 and 41 by parity, so seats i and
            // i + 2 share one; otherwise every seat uses 40.
            if (GameState.isTeamMode()) {
                turnIcons[i] = (i & 1) == 0 ? 42 : 41;
                scoreIcons[i] = 55;
            } else {
                turnIcons[i] = 40;
                scoreIcons[i] = 55;
            }
        }
    }

    /**
     * Places a seat's label anchor at one of four corners around the center. Bit 0 of offset xor
     * bit 1 picks the side and bit 1 the half: offsets 0, 1, 2, 3 give (dx, dy) = (-1,-1), (1,-1),
     * (1,1), (-1,1).
     */
    private static void placeSlot(int[] out, int slotIndex, int flags) {
        int offset = seatOffset(slotIndex);
        int dx = ((offset ^ (offset << 1)) & 2) - 1;
        int dy = (offset & 2) - 1;
        // The distance is (110 + screenWidth) >> 2 because + binds tighter than >>; on a 240-pixel
        // screen that is 87, so offset 1 sits at x = 120 + 87 = 207.
        out[0] = centerX + dx * (110 + screenWidth >> 2);
        // Flag 4 shifts left and flag 8 right by 14; flag 0x10 lifts by 28 and returns, so it wins
        // over 0x20, which lowers by 28. Callers pass 20 (left and up), 16 (up), 32 (down) and 36
        // (left and down).
        if ((flags & 4) != 0) {
            out[0] -= 14;
        } else if ((flags & 8) != 0) {
            out[0] += 14;
        }
        // Rows sit 30 above or below center, then 24 higher: with centerY 160 the upper seats are
        // at 106 and the lower ones at 166.
        out[1] = centerY + dy * 30 - 24;
        if ((flags & 0x10) != 0) {
            out[1] -= 28;
            return;
        }
        if ((flags & 0x20) != 0) {
            out[1] += 28;
        }
    }

    /**
     * Sets every seat's played-card target to its corner shifted left and up (flags 20) at 100
     * percent scale; with immediate the drawn position and scale jump there too, otherwise
     * applyStep moves them.
     */
    public static void resetPositions(boolean immediate) {
        for (int i = 0; i < GameState.playerCount; i++) {
            placeSlot(scratchPos, i, 20);
            int px = scratchPos[0];
            int py = scratchPos[1];
            animPos[i][0] = px * FIXED_ONE;
            animPos[i][1] = py * FIXED_ONE;
            animPos[i][2] = 100 * FIXED_ONE;
            if (immediate) {
                displayPos[i][0] = px * FIXED_ONE;
                displayPos[i][1] = py * FIXED_ONE;
                displayPos[i][2] = 100 * FIXED_ONE;
            }
        }
    }

    private static void copyTargets() {
        for (int i = 0; i < GameState.playerCount; i++) {
            // Only x and y are copied, so every card heads to the active seat's target while
            // keeping its own scale target.
            animPos[i][0] = animPos[session.activeSeat][0];
            animPos[i][1] = animPos[session.activeSeat][1];
        }
    }

    /**
     * Jumps drawn positions to their targets but leaves the drawn scale to keep easing.
     */
    public static void snapDisplay() {
        for (int i = 0; i < GameState.playerCount; i++) {
            displayPos[i][0] = animPos[i][0];
            displayPos[i][1] = animPos[i][1];
        }
    }

    private static void layoutSlots() {
        // Only the 13 hand slots are parked, target and current alike, at the horizontal center of
        // the bottom edge, so cards laid out later without snapping rise from there; slots 13 to
        // 19 are set by layoutScreen.
        for (int i = 0; i < 13; i++) {
            slotPositions[i][0] = screenWidth / 2;
            slotPositions[i][1] = screenHeight;
            slotScreenPos[i][0] = ArrayUtil.toFixed(slotPositions[i][0]);
            slotScreenPos[i][1] = ArrayUtil.toFixed(slotPositions[i][1]);
        }
    }

    private static void initJitter() {
        // Sized for drawTable's index (offset * 13 + cardIdx) * 2 plus 1: 4 offsets × 13 cards × 2
        // axes = 104.
        jitter = new int[104];
        for (int i = 0; i < jitter.length; i++) {
            jitter[i] = GameScreen.nextRandom(2);
        }
    }

    public static void layoutScreen() {
        // Recomputes every screen-dependent metric from screenWidth, screenHeight and the font
        // metrics; the score list fills the panel height minus one text line.
        listWidth = screenWidth - 8;
        listHeight = GameScreen.panelHeight;
        rowHeight = ArrayUtil.max(Assets.textHeight, 23);
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        gridWidth = listHeight - Assets.lineHeight;
        gridInnerWidth = listWidth;
        cellWidth = ArrayUtil.max(28, 27);
        // Rows per score page: a panel 200 high with 16-pixel lines gives (200 - 16) / 28 = 6. If
        // that is fewer than the player count it is capped at 2.
        perPage = gridWidth / cellWidth;
        if (perPage < GameState.playerCount) {
            perPage = ArrayUtil.min(2, perPage);
        }
        ellipsisWidth = Assets.textWidth("...", 0);
        // 按四人桌计算布局，之后恢复实际人数
        int savedCount = GameState.playerCount;
        GameState.playerCount = PLAYER_COUNT_MAX;
        // With four players seat 2 maps to the lower-right slot 2, so this measures the y of the
        // lower seat labels, lowered by 28.
        placeSlot(scratchPos, 2, 32);
        // Hand row top is the midpoint of that label y minus 32 and screenHeight minus the font
        // height, since - and + bind tighter than >>.
        topY = screenHeight - DrawUtil.fontHeight() + scratchPos[1] - 32 >> 1;
        // The tray, 42 high, sits 5 pixels above the hand, so panelTop is topY - 47.
        panelTop = topY - 42 - 5;
        placeFocus(scratchPos, 3);
        // True when the tray top less 13 is at or below the focus point of view slot 3;
        // drawBidTray gets this as its pointer flag, and its arrow stem needs exactly that room.
        hasScroll = panelTop - 13 >= scratchPos[1];
        // Action bar 20 above the bottom, but never above the hand row plus 34.
        bottomY = ArrayUtil.max(screenHeight - 4 - 16, topY + 32 + 2);
        placeSlot(scratchPos, 0, 16);
        labelY = scratchPos[1] - 2;
        // The toast bubble is one text line plus one pixel tall; drawToast draws it down to this
        // y.
        labelY = Assets.lineHeight + 1;
        // The real count is restored before the seat slots below, which are sized by playerCount.
        GameState.playerCount = savedCount;
        int screenW = screenWidth;
        int y = panelTop + 8 - 3;
        int[][] positions = slotPositions;
        if (positions != null) {
            // Three tray slots 23 apart, centered: on a 240 screen x starts at (240 - 46) >> 1 =
            // 97, so the middle card lands at 120.
            int x = screenW - 68 + 22 >> 1;
            for (int i = 0; i < 3; i++) {
                int slot = 13 + i;
                positions[slot][0] = x;
                positions[slot][1] = y;
                slotScale[slot] = 100;
                x += 23;
            }
            // Seat slots are centered as n cells of 22 with 1-pixel gaps; four players on 240
            // pixels give (240 - 91 + 22) >> 1 = 85, then 108, 131, 154.
            int seatX = screenWidth - (GameState.playerCount * 22 + (GameState.playerCount - 1) * 1) + 22 >> 1;
            for (int i = 0; i < GameState.playerCount; i++) {
                int slot = 16 + i;
                positions[slot][0] = seatX;
                positions[slot][1] = y;
                slotScale[slot] = 100;
                seatX += 23;
            }
        }
        // contentHeight is the popup's inner list height; altContentHeight also gives up the
        // scroll arrow sprite's height for the scrolling case in drawPopupBox.
        if (popup != null) {
            GameScreen.fitMenu(popup, GameScreen.panelWidth, GameScreen.panelHeight);
            contentHeight = popup.menuHeight - popup.menuTop - 6;
            int arrowHeight = 0;
            if (Assets.sprites[103] != null) {
                arrowHeight = Assets.sprites[103].getHeight();
            }
            altContentHeight = contentHeight - arrowHeight;
        }
        hudPanel.setSize(screenWidth - 8, GameScreen.panelHeight);
        listX = centerX - listWidth / 2;
        listY = centerY - listHeight / 2 + Assets.lineHeight;
        labelWidth = 40;
        // Column widths for drawRow: first icon, partner icon (21 only in team mode), an empty
        // column and the score label; drawRow reads entries 1 and 2 as icon x positions and entry
        // 4 as the label x.
        int[] gaps = {21, 0, 0, labelWidth};
        if (GameState.isTeamMode()) {
            gaps[1] = 21;
        }
        columnOffsets = Assets.spread(gaps, new int[]{1, 0, 1, 1, 1}, hudPanel.menuWidth);
        // Coordinates shift with the screen, so in game the hand is re-laid and both hand slots
        // and seat cards snap instead of sliding from stale positions.
        if (gameScreen.inGame) {
            layoutBids(session.isSelecting(), true);
            resetPositions(true);
        }
        // The effect rectangle was in old screen coordinates, so it is dropped.
        dragRect = null;
    }

    /**
     * Advances all animations by one frame: now is the clock used for toasts, busy time and
     * pulses, delta the milliseconds since the last step, phase the game phase.
     */
    public static void applyStep(int now, int delta, int phase) {
        timeNow = now;
        elapsed += delta;
        int i;
        if (slotPositions != null) {
            for (i = 0; i < slotPositions.length; i++) {
                // Every slot, unused ones included, eases position and scale with STEP_DAMPING
                // toward its target.
                ArrayUtil.moveTowards(slotScreenPos[i], 0, slotPositions[i][0], slotPositions[i][1], STEP_DAMPING, FIXED_ONE);
                slotZoom[i] = ArrayUtil.approach(slotZoom[i], slotScale[i] * FIXED_ONE, STEP_DAMPING, FIXED_ONE);
            }
        }
        if (focusSlot >= 0) {
            placeFocus(scratchPos, focusSlot);
            // (0, 0) counts as unset, so the first frame jumps to the focus point instead of
            // sliding in from the screen corner; a fresh ani array starts there.
            if (ani[0] == 0 && ani[1] == 0) {
                ani[0] = ArrayUtil.toFixed(scratchPos[0]);
                ani[1] = ArrayUtil.toFixed(scratchPos[1]);
            }
            ArrayUtil.moveTowards(ani, 0, scratchPos[0], scratchPos[1], STEP_DAMPING, FIXED_ONE);
        }
        // The marker over the active seat only follows once that seat's played card has finished
        // growing to 100 percent.
        if (session.activeSeat >= 0 && session.playedCards[session.activeSeat] != 0
                && ArrayUtil.toInt(displayPos[session.activeSeat][2]) == 100) {
            placeFocus(scratchPos, session.activeSeat);
            if (playerPos[0] == 0 && playerPos[1] == 0) {
                playerPos[0] = ArrayUtil.toFixed(scratchPos[0]);
                playerPos[1] = ArrayUtil.toFixed(scratchPos[1]);
            }
            ArrayUtil.moveTowards(playerPos, 0, scratchPos[0], scratchPos[1], STEP_DAMPING, FIXED_ONE);
        }
        // Only seats with a played card animate; moveTowardsPair eases the drawn [x, y, scale]
        // toward animPos.
        for (i = 0; i < GameState.playerCount; i++) {
            if (session.playedCards[i] != 0) {
                ArrayUtil.moveTowardsPair(displayPos[i], animPos[i], STEP_DAMPING, FIXED_ONE);
            }
        }
        if (toastText != null && timeNow >= toastExpire) {
            toastLine++;
            if (toastKeep && toastLine >= toastLines.length) {
                toastLine = 0;
            }
            if (toastLine >= toastLines.length) {
                clearToast();
            } else {
                toastExpire = timeNow + 2500;
                if (busyUntil < toastExpire) {
                    busyUntil = toastExpire;
                }
            }
        }
        // Phase 13 grows the score bars: 0 for the first 500 ms, then linear to 100 over 1500 ms,
        // so elapsed 1250 gives 750 * 100 / 1500 = 50. Phases 7 and 22 slide the reward sheet
        // avatars.
        if (phase != 7 && phase != 22) {
            if (phase == 13) {
                scoreShown = elapsed < 500 ? 0 : ArrayUtil.min(100, (elapsed - 500) * 100 / 1500);
            }
        } else {
            animOffset = ArrayUtil.approach(animOffset, pendingTurn * FIXED_ONE, STEP_DAMPING, FIXED_ONE);
        }
        if (avatars != null) {
            for (i = 0; i < avatars.length; i++) {
                avatars[i].addTicks(delta);
            }
        }
        if (hudPanel != null) {
            hudPanel.update(delta);
        }
        if (popup != null) {
            popup.update(delta);
        }
    }

    private static void placeFocus(int[] out, int seat) {
        // Focus point of a seat from layoutTable row 3, whose x,y pairs are stored at offset * 2
        // and offset * 2 + 1.
        int offset = seatOffset(seat);
        out[0] = centerX + layoutTable[3][offset << 1];
        out[1] = centerY + layoutTable[3][(offset << 1) + 1];
    }

    public static final void buildCardImages() {
        // Renders the portrait icon sheets; the images are created once, and newSheets tells
        // drawCardSheet whether to fill every cell or only the first.
        boolean newSheets = false;
        if (Assets.sprites[104] == null) {
            // 105 × 92 holds 5 columns of 21-pixel cells by 4 rows of 23, room for the 18 cells
            // drawCardSheet fills.
            Assets.sprites[104] = Image.createImage(105, 92);
            Assets.sprites[105] = Image.createImage(105, 92);
            Assets.sprites[106] = Image.createImage(105, 92);
            newSheets = true;
        }
        drawCardSheet(104, newSheets, 4);
        drawCardSheet(105, newSheets, 4);
        drawCardSheet(106, newSheets, 4);
    }

    private static void drawCardSheet(int sheetId, boolean firstTime, int rows) {
        // Cell idx -1 to 16 goes to column (idx + 1) / rows and row (idx + 1) % rows; with rows 4,
        // idx 16 is cell 17 at column 4, row 1, so at x 84, y 23.
        Graphics g = Assets.sprites[sheetId].getGraphics();
        for (int idx = -1; idx <= 16; idx++) {
            int cellX = (idx + 1) / rows * 21;
            int cellY = (idx + 1) % rows * 23;
            g.setClip(cellX, cellY, 21, 23);
            // Each sheet has its own background sprite, 44, 45 or 46; the portraits drawn over it
            // are the same on all three.
            if (sheetId == 104) {
                DrawUtil.drawImage(g, Assets.sprites[44], cellX, cellY, 0);
            } else if (sheetId == 105) {
                DrawUtil.drawImage(g, Assets.sprites[45], cellX, cellY, 0);
            } else if (sheetId == 106) {
                DrawUtil.drawImage(g, Assets.sprites[46], cellX, cellY, 0);
            }
            ReelState avatar = null;
            // Cell 0 shows the default avatar, cells 1 to 16 the avatars encoded in the first
            // column of levelData rows 0 to 15, and the last cell sprite 47.
            if (idx == -1) {
                avatar = makeDefaultAvatar();
            } else if (idx < 16) {
                avatar = avatarFromCode(GameScreen.levelData[idx][0]);
            }
            // The two clips, 17 × 21 and 19 × 19, together cover a 19 × 21 area inside a one-pixel
            // border minus its four corner pixels, so each portrait is drawn twice to fill that
            // shape.
            for (int layer = 0; layer < 2; layer++) {
                if (layer == 0) {
                    g.setClip(cellX + 1 + 1, cellY + 1, 17, 21);
                } else {
                    g.setClip(cellX + 1, cellY + 1 + 1, 19, 19);
                }
                if (idx < 16) {
                    // Generation 1 avatars are drawn 3 pixels further right than others.
                    avatar.draw(g, cellX + (avatar.generation == 1 ? 15 : 12), cellY + 68, false, false, false);
                } else {
                    DrawUtil.drawImage(g, Assets.sprites[47], cellX + 1, cellY + 23 - 19 - 1, 0);
                }
            }
            // After the first build only cell 0, the default avatar, is redrawn, since the loop
            // ends after its first pass.
            if (!firstTime) {
                return;
            }
        }
    }

    public static void buildAvatars() {
        // Avatars draw with Assets.widgets, so nothing is built until those are loaded, and
        // avatars keeps its previous value.
        if (Assets.widgets == null) {
            return;
        }
        int count;
        avatars = new ReelState[count = GameState.playerCount];
        for (int i = 0; i < count; i++) {
            ReelState avatar;
            // A card code of -1 selects the default avatar; any other code indexes levelData.
            byte code = session.cardCodes[i];
            if (code == -1) {
                avatar = makeDefaultAvatar();
            } else {
                avatar = avatarFromCode(GameScreen.levelData[code][0]);
            }
            if (avatar != null) {
                avatars[i] = avatar;
            }
        }
    }

    private static ReelState makeDefaultAvatar() {
        ReelState av;
        // Copies name, generation, scatter count, the five rows and group name from
        // DCTreat.currentReel when it exists and is unlocked; otherwise a plain new ReelState is
        // used.
        if (DCTreat.currentReel == null || !DCTreat.currentReel.isUnlocked()) {
            av = new ReelState();
        } else {
            av = new ReelState(DCTreat.currentReel.name, DCTreat.currentReel.generation, true);
            av.scatterCount = DCTreat.currentReel.scatterCount;
            for (int i = 0; i < 5; i++) {
                av.setRow(i, DCTreat.currentReel.getRow(i));
            }
            av.groupName = DCTreat.currentReel.getGroupName();
        }
        // Avatars share the widget sprites and start their tick count fresh.
        av.sprites = Assets.widgets;
        av.resetTick();
        return av;
    }

    /**
     * 由压缩编码生成形象：最高两位为标志，低 30 位每 6 位一行。
     */
    public static final ReelState avatarFromCode(int code) {
        // Bit 31 sets generation 1 and bit 30 a scatter count of 1; the name is empty.
        int generation = (code & 0x80000000) != 0 ? 1 : 0;
        int scatter = (code & 0x40000000) != 0 ? 1 : 0;
        ReelState av = new ReelState("", generation, true);
        av.scatterCount = scatter;
        int shift = 4;
        int row = 0;
        // Rows 0 to 4 take bits 29-24, 23-18, 17-12, 11-6 and 5-0. code >> shift * 6 & 0x3f parses
        // as (code >> (shift * 6)) & 63, and the mask drops the sign bits, so row 0 of 0x45000000
        // is 5.
        while (shift >= 0) {
            av.setRow(row, code >> shift * 6 & 0x3f);
            shift--;
            row++;
        }
        av.sprites = Assets.widgets;
        av.resetTick();
        return av;
    }

    private static void drawBackdrop() {
        // Centers a 220 × 228 play area: taller screens get bands above and below, each
        // (screenHeight - 228) >> 1 high, so 46 on a 320 screen with the lower band from y 274;
        // wider screens get black side bars.
        if (228 < screenHeight) {
            canvas.fillRect(screenWidth - 220 >> 1, 0, 220, screenHeight - 228 >> 1, 6303762);
            canvas.fillRect(screenWidth - 220 >> 1, screenHeight - (screenHeight - 228 >> 1), 220, screenHeight - 228 >> 1, 4722184);
        }
        if (220 < screenWidth) {
            canvas.fillRect(0, 0, screenWidth - 220 >> 1, screenHeight, 0);
            canvas.fillRect(screenWidth - (screenWidth - 220 >> 1), 0, screenWidth - 220 >> 1, screenHeight, 0);
        }
        canvas.drawSprite(11, centerX, centerY, 3, 0);
    }

    public static void drawTable() {
        drawBackdrop();
        // Cards and seat cards are hidden while phase 19 is current or pending.
        boolean cardsReady = !gameScreen.hasPhase(19) && gameScreen.getPhase() != 19;
        for (int i = 0; i < widgets.length; i++) {
            widgets[i].draw(canvas.graphics, centerX + layoutTable[4][i * 2], centerY + layoutTable[4][i * 2 + 1]);
        }
        if (cardsReady) {
            // View slots 0 and 1 draw their seat cards under the center sprite 26, slot 1
            // mirrored; slots with no seat (seatIndex -1) are skipped.
            for (int i = 0; i < 2; i++) {
                int offsetX = layoutTable[0][i << 1];
                int offsetY = layoutTable[0][(i << 1) + 1];
                int idx = seatIndex(i);
                if (avatars != null && idx != -1) {
                    drawSeatCard(idx, offsetX, offsetY, i == 1, false);
                }
            }
        }
        canvas.drawSprite(26, centerX, centerY, 3, 0);
        if (GameState.isTeamMode()) {
            canvas.drawSprite(27, centerX, centerY - 4, 3, 0);
        }
        // Per seat: the played-card marker at row 1 and the face-down stack at row 2, each card 2
        // pixels right and 1 pixel down for slots 1 and 3 or up for slots 0 and 2, plus jitter.
        if (cardsReady) {
            for (int seat = 0; seat < GameState.playerCount; seat++) {
                int offset = seatOffset(seat);
                if (session.playedCards[seat] != 0) {
                    canvas.drawFrame(29, 10, 6, offset, centerX + layoutTable[1][offset << 1], centerY + layoutTable[1][(offset << 1) + 1]);
                }
                int step = offset != 0 && offset != 2 ? 1 : -1;
                for (int cardIdx = 0; cardIdx < session.getCount(seat); cardIdx++) {
                    canvas.drawFrame(28, 10, 6, offset,
                            centerX + layoutTable[2][offset << 1] + cardIdx * 2 + jitter[(offset * 13 + cardIdx) * 2],
                            centerY + layoutTable[2][(offset << 1) + 1] + cardIdx * step + jitter[(offset * 13 + cardIdx) * 2 + 1]);
                }
            }
            // Slots 2 and 3 draw the second seat card layer last, so it covers the stacks; slot 2
            // is mirrored.
            for (int i = 2; i < 4; i++) {
                int idx = seatIndex(i);
                if (avatars != null && idx != -1) {
                    drawSeatCard(idx, layoutTable[0][i << 1], layoutTable[0][(i << 1) + 1], i == 2, true);
                }
            }
        }
    }

    public static void drawActionBar() {
        // Left to right: a 16-pixel button, a 4 gap, the label of text width + 16, a 4 gap and a
        // second button, 40 + labelW in all, centered.
        int phase = gameScreen.getPhase();
        // The buttons are disabled only in phase 10 while the local seat holds more than one card.
        boolean enabled = phase != 10 || session.getCount(GameState.localSeat) <= 1;
        String label = GameScreen.labels[108];
        int labelW = Assets.textWidth(label, 0) + 16;
        int startX = screenWidth / 2 - (40 + labelW) / 2;
        drawActionButton(startX, bottomY, 0, enabled);
        startX += 20;
        // The label is highlighted on the local seat's turn in phase 10.
        boolean labelHighlight = session.getCurrentSeat() == GameState.localSeat && phase == 10;
        int labelBg = labelHighlight ? 9489472 : 6842472;
        int labelIcon = labelHighlight ? 34 : 36;
        canvas.drawLabel(labelIcon, startX, bottomY, labelW, 16, labelBg, label);
        int nextX = startX + (labelW + 4);
        drawActionButton(nextX, bottomY, 1, enabled);
    }

    private static void drawActionButton(int x, int y, int arrowIdx, boolean enabled) {
        // Enabled buttons use the plain label's sprite and color and disabled ones the highlighted
        // label's; arrowIdx picks the frame of sprite 33.
        int bg = enabled ? 36 : 34;
        int fg = enabled ? 6842472 : 9489472;
        canvas.drawRounded(bg, x, y, 16, 16, fg);
        canvas.drawFrame(33, 7, 7, arrowIdx, x + 4, y + 4);
    }

    public static void drawToast() {
        // Bubble width is the text plus 8 or half the screen, whichever is larger, centered on the
        // canvas.
        if (toastLines != null) {
            int textW = Assets.textWidth(toastLines[toastLine], 0);
            int width = ArrayUtil.max(textW + 8, screenWidth / 2);
            int x = canvas.width - width >> 1;
            canvas.fillBevel(x + 3, 1, width - 6, labelY - 6, 16043373, 16051417);
            int textY = labelY - Assets.lineHeight >> 1;
            canvas.drawTextLine(toastLines[toastLine], centerX, textY, 0, 17);
            // Seat parity matches placeSlot's sides: seats 1 and 2 give (2 ^ 1) & 2 = 2 and (4 ^
            // 2) & 2 = 2, putting the tail width / 8 right of middle, and seats 0 and 3 put it
            // left.
            placeFocus(scratchPos, toastSlot);
            // 气泡尾巴朝向说话者一侧
            int tailX = x + ((width >> 1) - ((((toastSlot << 1) ^ toastSlot) & 2) != 0 ? -1 : 1) * (width >> 3));
            int tailY = -2 + (labelY - 1);
            // The tail reaches two thirds of the way to the speaker's focus point, and at least 4
            // pixels down.
            canvas.fillRectPairMode(tailX, tailY, 13, (scratchPos[0] - tailX) * 2 / 3,
                    ArrayUtil.max((scratchPos[1] - tailY) * 2 / 3, 4), 16051417, 0);
        }
    }

    private static void drawSeatCard(int idx, int offsetX, int offsetY, boolean mirrored, boolean opponents) {
        // Seats beyond the avatars array are skipped. The lower layer (opponents false) draws
        // frame sprite 248 when mirrored or 3, then the avatar; the upper layer draws icon 31 or
        // 30 and sprite 70 + code * 2, plus 1 when mirrored.
        if (avatars != null && avatars.length > idx) {
            ReelState seat = avatars[idx];
            int x = offsetX + centerX;
            int y = offsetY + centerY;
            if (!opponents) {
                int sprite = mirrored ? 248 : 3;
                Assets.widgets[sprite].draw(canvas.graphics, x, y);
                seat.draw(canvas.graphics, x, y, mirrored, false, false);
                return;
            }
            if (mirrored) {
                canvas.drawIcon(31, x, y);
                canvas.drawSprite(70 + session.cardCodes[idx] * 2 + 1, x + 21, y + 17, 33, 0);
                return;
            }
            canvas.drawIcon(30, x, y);
            canvas.drawSprite(70 + session.cardCodes[idx] * 2, x + 24, y + 17, 33, 0);
        }
    }

    public static void layoutBids(boolean evenSpacing, boolean snap) {
        // Bids are counted instead of hand cards while selecting or in phase 29.
        layoutBidsFull(evenSpacing, snap, session.isSelecting() || gameScreen.getPhase() == 29);
    }

    public static void layoutBidsFull(boolean evenSpacing, boolean snap, boolean useSortCounts) {
        int count = countFor(GameState.localSeat, useSortCounts);
        // With no cursor (-1) the cards are always evenly spaced.
        if (gameScreen.cursor == -1) {
            evenSpacing = true;
        }
        if (count > 0) {
            int i;
            int[] gaps = new int[count];
            int totalWidth = 0;
            int preWidth = 0;
            for (i = 0; i < count; i++) {
                // Each gap is the distance from card i to its neighbor on the anchor's side, so
                // the anchor gets 0. Even spacing uses min(23, (screenWidth - 8) / count): four
                // cards on 240 give gaps 0, 23, 23, 23.
                if (evenSpacing) {
                    int gap = ArrayUtil.min(23, (screenWidth - 8) / count);
                    slotScale[i] = 100;
                    gaps[i] = i == ArrayUtil.max(0, gameScreen.cursor) ? 0 : gap;
                } else {
                    // In fan mode cards shrink and crowd with distance from the cursor: 0 gives
                    // 100% at gap 0, 1 gives 91% at 23, 2 gives 83% at 14, farther 75% at 10.
                    int dist = gameScreen.cursor != -1 ? i - gameScreen.cursor : 0;
                    switch (ArrayUtil.abs(dist)) {
                        case 0:
                            slotScale[i] = 100;
                            gaps[i] = 0;
                            break;
                        case 1:
                            slotScale[i] = 91;
                            gaps[i] = 23;
                            break;
                        case 2:
                            slotScale[i] = 83;
                            gaps[i] = 14;
                            break;
                        default:
                            slotScale[i] = 75;
                            gaps[i] = 10;
                            break;
                    }
                }
                totalWidth += gaps[i];
                if (i < gameScreen.cursor) {
                    preWidth += gaps[i];
                }
                slotPositions[i][1] = topY;
            }
            // Centers the run and offsets by the widths left of the cursor: five cards, cursor 2
            // give gaps 14, 23, 0, 23, 14, total 74, pre 37, so on 240 pixels the cards sit at 83,
            // 97, 120, 143, 157.
            int startX = (screenWidth - totalWidth) / 2 + preWidth;
            int anchor = gameScreen.cursor;
            if (anchor < 0) {
                anchor = 0;
            } else if (anchor >= count) {
                anchor = count - 1;
            }
            visibleCount = count;
            useAltLayout = useSortCounts;
            // Positions are built outward from the clamped anchor, rightward by adding each card's
            // gap and leftward by subtracting it.
            slotPositions[anchor][0] = startX;
            for (i = anchor + 1; i < count; i++) {
                slotPositions[i][0] = slotPositions[i - 1][0] + gaps[i];
            }
            for (i = anchor - 1; i >= 0; i--) {
                slotPositions[i][0] = slotPositions[i + 1][0] - gaps[i];
            }
            // Snapping copies all 20 slots, tray and seat slots included, so nothing slides after
            // the relayout.
            if (snap) {
                for (i = 0; i < slotScreenPos.length; i++) {
                    slotScreenPos[i][0] = ArrayUtil.toFixed(slotPositions[i][0]);
                    slotScreenPos[i][1] = ArrayUtil.toFixed(slotPositions[i][1]);
                }
            }
        }
    }

    private static int countFor(int seat, boolean useSortCounts) {
        if (useSortCounts) {
            return session.getBids(seat);
        }
        return session.getCount(seat);
    }

    public static void setSlot(int slot, int point) {
        // Starts tray slot 13 + slot at the current position of hand slot point, so the card
        // slides from the hand to its tray target.
        slotScreenPos[13 + slot][0] = slotScreenPos[point][0];
        slotScreenPos[13 + slot][1] = slotScreenPos[point][1];
    }

    public static void layoutSeats() {
        // Draws the hand in overlap order: cards left of the cursor left to right, then the rest
        // from the right end back to the cursor, so the cursor card lands on top; five cards with
        // cursor 2 draw 0, 1, 4, 3, 2.
        int cursor = gameScreen.cursor >= 0 ? gameScreen.cursor : 0;
        for (int i = 0; i < visibleCount; i++) {
            int seat;
            boolean left;
            boolean right;
            // Cards left of the cursor show only their left-side marks and cards right of it only
            // their right-side marks, as neighbors cover the rest; cards within 2 of the cursor
            // show both.
            if (i < cursor) {
                seat = i;
                left = true;
                right = false;
            } else {
                seat = visibleCount - 1 - (i - cursor);
                left = false;
                right = true;
            }
            if (ArrayUtil.abs(gameScreen.cursor - seat) <= 2) {
                left = true;
                right = true;
            }
            // Cards are drawn with the dim sprite set while selecting before the local seat has 3
            // tricks, or on the local seat's turn for entries flagged in session.passed.
            boolean hidden = session.isSelecting() && session.getTricks(GameState.localSeat) < 3
                    || session.getCurrentSeat() == GameState.localSeat && session.passed[seat];
            layoutSeatCards(seat, !hidden, left, right);
        }
    }

    public static void drawPlayedCards() {
        // Runs one pass past the last seat; that extra pass draws the active seat, which is
        // skipped in order, and then returns.
        for (int seat = 0; seat <= GameState.playerCount; seat++) {
            if (seat != session.activeSeat) {
                // 当前座位最后绘制，使其位于最上层
                if (seat == GameState.playerCount) {
                    seat = session.activeSeat;
                }
                // With bit 8 of inputFlags the current seat gets its turn icon above its corner.
                if ((inputFlags & 8) != 0 && seat == session.getCurrentSeat()) {
                    placeSlot(scratchPos, seat, 16);
                    canvas.drawSprite(turnIcons[seat], scratchPos[0], scratchPos[1], 17, 0);
                }
                int scale = ArrayUtil.toInt(displayPos[seat][2]);
                if (session.playedCards[seat] != 0) {
                    drawCardFace(ArrayUtil.toInt(displayPos[seat][0]), ArrayUtil.toInt(displayPos[seat][1]), session.playedCards[seat], scale);
                }
                // The effect plays over dragRect only while the active card is at full scale and
                // isBusy holds during play.
                if (seat == session.activeSeat && session.playedCards[seat] != 0 && scale == 100 && session.isPlaying() && isBusy() && dragRect != null) {
                    Effects.draw(canvas, dragRect, 90, elapsed, 20000, 0, 0);
                }
                if (seat == session.activeSeat) {
                    return;
                }
            }
        }
    }

    public static void drawSeatLabels() {
        // Each label is the score icon then the hand value, at the corner shifted left and down
        // (flags 36), starting (16 - width) >> 1 from its x, with the number 12 pixels after the
        // icon.
        for (int i = 0; i < GameState.playerCount; i++) {
            placeSlot(scratchPos, i, 36);
            int hand = GameState.toDisplay(session.handValues[i]);
            int w = digitCount(hand);
            int x = scratchPos[0] + (16 - w >> 1);
            int y = scratchPos[1] - 11;
            canvas.drawIcon(scoreIcons[i], x, y);
            x += 12;
            drawNumber(hand, x, y, 0);
        }
    }

    public static void setFocus(int slot, boolean force) {
        // With force the eased point jumps to the new focus; otherwise applyStep slides ani there.
        focusSlot = slot;
        if (force) {
            placeFocus(scratchPos, focusSlot);
            ani[0] = ArrayUtil.toFixed(scratchPos[0]);
            ani[1] = ArrayUtil.toFixed(scratchPos[1]);
        }
    }

    public static void drawSelection() {
        // Bit 1 of inputFlags enables the timer at the eased focus point and, once the active seat
        // has played, icon 56 over the marker point.
        if ((inputFlags & 1) != 0) {
            scratchPos[0] = ArrayUtil.toInt(ani[0]);
            scratchPos[1] = ArrayUtil.toInt(ani[1]);
            drawTimer(scratchPos);
            if (session.playedCards[session.activeSeat] != 0) {
                int x = ArrayUtil.toInt(playerPos[0]) - 8;
                int y = ArrayUtil.toInt(playerPos[1]) - 14;
                canvas.drawIcon(56, x, y);
            }
        }
    }

    public static void drawTimerAt(int seat) {
        placeFocus(scratchPos, seat);
        drawTimer(scratchPos);
    }

    private static void drawTimer(int[] pos) {
        // After 500 ms the sprite bobs: progress gains 3 per 500 ms, and hand runs 0, 1, 2, 2, 1,
        // 0 as progress % 6 goes 0 to 5, lifting the sprite that many pixels.
        int hand = 0;
        if (elapsed > 500) {
            int progress = (elapsed - 500) * 3 / 500;
            hand = progress % 6;
            if (hand >= 3) {
                hand = 5 - hand;
            }
        }
        canvas.drawSprite(38, pos[0], pos[1] - hand, 33, 0);
    }

    private static void drawCardFace(int x, int y, int code, int scale) {
        // Card code: low nibble minus 2 is the rank, high nibble minus 1 the suit, and high
        // nibbles 2 and 4 draw red. 0x2B gives rank 9, suit 1, red, and face art frame 0.
        int rank = (code & 0xf) - 2;
        int suit = (code >> 4) - 1;
        boolean red = suit + 1 == 4 || suit + 1 == 2;
        // A played card is 28 × 44 at 100 percent.
        int width = 28 * scale / 100;
        int height = 44 * scale / 100;
        canvas.drawScaled(20, 28, 44, 0, x, y, width, height);
        // Ranks 9 to 11 get a 28 × 31 picture at the bottom and rank 12 a large suit; every card
        // has rank and suit in its top corners, and cards without a picture also at the bottom.
        if (rank >= 9 && rank < 12) {
            int faceW = 28 * scale / 100;
            int faceH = 31 * scale / 100;
            canvas.drawScaled(21, 28, 31, rank - 9, x, y + (44 - faceH), faceW, faceH);
        } else {
            if (rank == 12) {
                canvas.drawFramed(24, 17, 17, suit, x + 5, y + 13);
            }
            canvas.drawFramed(22, 10, 11, rank * 2 + (red ? 1 : 0), x + width - 10 - 2, y + height - 11 - 2);
            canvas.drawFramed(23, 11, 11, suit, x + 2, y + height - 11 - 2);
        }
        canvas.drawFramed(22, 10, 11, rank * 2 + (red ? 1 : 0), x + 2, y + 2);
        canvas.drawFramed(23, 11, 11, suit, x + width - 11 - 2, y + 2);
        // Flagged cards get a glow 6 pixels larger each way, stepping every 128 ms through frames
        // 0, 1, 2, 2, 1, 0.
        if (GameState.cardFlag(code) != 0) {
            int pulse = (timeNow >> 7) % 6;
            if (pulse >= 3) {
                pulse = 6 - pulse - 1;
            }
            canvas.drawScaled(25, 34, 50, pulse, x - 3, y - 3, width + 34 - 28, height + 50 - 44);
        }
        canvas.flush();
    }

    private static void layoutSeatCards(int visibleIdx, boolean bright, boolean showTop, boolean showBottom) {
        // Draws hand card visibleIdx at its eased slot; its code is the visibleIdx-th hand entry,
        // skipping entries in the used list when the layout counted bids.
        int[][] hand = session.cards[GameState.localSeat];
        int[][] exclude = session.used[GameState.localSeat];
        int x = slotScreenPos[visibleIdx][0] / FIXED_ONE;
        // Lowers shrunken cards so their bottoms line up with full-size ones: at 75% oy = 32 - 24
        // = 8, and the 24-high card ends at 32 like a full one.
        int oy = 32 - 32 * slotZoom[visibleIdx] / FIXED_ONE / 100;
        int y = slotScreenPos[visibleIdx][1] / FIXED_ONE + oy;
        int code = -1;
        int[] codes = ArrayUtil.ids(hand);
        int count = ArrayUtil.count(hand);
        int visibleIndex = 0;
        for (int i = 0; i < count; i++) {
            if (!useAltLayout || ArrayUtil.indexOf(exclude, 0, codes[i]) == -1) {
                if (visibleIndex == visibleIdx) {
                    code = codes[i];
                    break;
                }
                visibleIndex++;
            }
        }
        if (code != -1) {
            // The cursor highlight is hidden while selecting in sort mode.
            boolean cursor = visibleIdx == gameScreen.cursor && (!session.isSelecting() || !gameScreen.sortMode);
            drawCard(x, y, code, slotZoom[visibleIdx] / FIXED_ONE, bright, cursor, showTop, showBottom);
        }
    }

    private static void drawCard(int x, int y, int code, int scale, boolean big, boolean highlight, boolean showTop, boolean showBottom) {
        // Hand card 22 × 32 at 100 percent, centered on x; big picks the bright sprite set, and
        // red suits pick the odd rank frame as in drawCardFace.
        int rank = (code & 0xf) - 2;
        int suit = (code >> 4) - 1;
        int width = 22 * scale / 100;
        int height = 32 * scale / 100;
        int drawX = x - (width >> 1);
        int rankIdx = big ? 15 : 14;
        int suitIdx = big ? 17 : 16;
        int faceIdx = big ? 19 : 18;
        canvas.drawScaled(big ? 13 : 12, 22, 32, 0, drawX, y, width, height);
        int pipIdx = suit + 1 != 4 && suit + 1 != 2 ? 0 : 1;
        int cornerX = drawX + 2;
        int cornerY = y + 2;
        // Top-left rank and bottom-left suit belong to showTop, top-right suit and bottom-right
        // rank to showBottom.
        if (showTop) {
            canvas.drawFramed(rankIdx, 6, 6, rank * 2 + pipIdx, cornerX, cornerY);
        }
        if (showBottom) {
            canvas.drawFramed(suitIdx, 7, 7, suit, drawX + width - 2 - 7, cornerY);
        }
        // Picture art for ranks 9 to 11 fills the card below the corner marks only when both sides
        // are visible.
        if (showTop && showBottom && rank >= 9 && rank < 12) {
            int faceW = 22 * scale / 100;
            int faceH = height - 2 - 6 - 1;
            canvas.drawScaled(faceIdx, 22, 23, rank - 9, drawX, y + height - faceH, faceW, faceH);
        } else {
            if (showTop) {
                int sx = drawX + 2;
                int sy = y + 32 * scale / 100 - 7 - 2;
                canvas.drawFramed(suitIdx, 7, 7, suit, sx, sy);
            }
            if (showBottom) {
                int rx = drawX + 22 * scale / 100 - 2;
                int ry = y + 32 * scale / 100 - 2;
                canvas.drawFramed(rankIdx, 6, 6, rank * 2 + pipIdx, rx - 6, ry - 6);
            }
        }
        // The highlight frame is 24 × 35, centered on the card by half the size difference.
        if (highlight) {
            int hlW = 24 * scale / 100;
            int hlH = 35 * scale / 100;
            int dx = (hlW - width) / 2;
            int dy = (hlH - height) / 2;
            canvas.drawScaled(51, 24, 35, 0, drawX - dx, y - dy, hlW, hlH);
        }
        canvas.flush();
    }

    /**
     * 处理桌面事件：高 8 位为事件类型，其后 12 位与低 12 位为参数。
     */
    public static void handleEvent(int eventType) {
        // 0x0500A003 splits into kind 0x05000000 (83886080), value 10 and seat 3.
        int kind = eventType & ~0xffffff;
        int value = (eventType & 0xfff000) >> 12;
        int seat = (eventType & 0xfff) >> 0;
        switch (kind) {
            // Kind 1 extends the busy time by value milliseconds.
            case 16777216:
                extendBusy(value);
                return;
            case 33554432:
                // Kind 2 turns off the timer and the turn icon.
                inputFlags = 0;
                return;
            case 50331648:
                // Kind 3: when shift is positive the hand is re-parked and re-laid evenly; focus
                // jumps to seat (dealer + shift) % playerCount, so dealer 3, shift 2 with four
                // players gives seat 1.
                if (session.shift > 0) {
                    layoutSlots();
                    layoutBids(true, false);
                }
                setFocus((GameState.dealer + session.shift) % GameState.playerCount, true);
                return;
            case 67108864:
                // Kind 4 resets every seat's target and enables the timer and the turn icon.
                resetPositions(false);
                inputFlags |= 9;
                dragRect = null;
                return;
            case 83886080:
                // Kind 5 restarts elapsed and moves focus to seat; the flow waits 1 s unless the
                // round is over or the seat is 0.
                elapsed = 0;
                setFocus(seat, false);
                if (!GameState.isRoundOver() && seat != 0) {
                    extendBusy(1000);
                    return;
                }
                break;
            case 100663296:
                // Kind 6 sets the effect rectangle to the active seat's target card, 28 × 44 like
                // drawCardFace, and waits 2 s.
                if (seat > 0) {
                    dragRect = new int[]{ArrayUtil.toInt(animPos[session.activeSeat][0]), ArrayUtil.toInt(animPos[session.activeSeat][1]), 28, 44};
                    Effects.type = session.getMoveCount() > 0 ? 50 : 49;
                    extendBusy(2000);
                    setFocus(session.activeSeat, false);
                    return;
                }
                break;
            case 117440512:
                // Kind 7 copies totals as the bars' starting values, sends every played card to
                // the active seat's target, waits 2 s and hides the turn icons.
                if (seat > 0) {
                    elapsed = 0;
                    System.arraycopy(session.totals, 0, scores, 0, session.totals.length);
                    copyTargets();
                    extendBusy(2000);
                    inputFlags &= ~8;
                }
                break;
            case 184549376: {
                // Kind 11: seat value plays a card. The local card starts at the cursor's hand
                // slot at 595781 / 8192 ≈ 72.7%, or 32 / 44; others start at their row 1 spot at
                // 286720 / 8192 = 35%. applyStep grows both to 100% at animPos.
                int seat2 = value;
                int slot = gameScreen.cursor;
                if (seat2 == GameState.localSeat) {
                    displayPos[GameState.localSeat][0] = slotScreenPos[slot][0];
                    displayPos[GameState.localSeat][1] = slotScreenPos[slot][1];
                    displayPos[GameState.localSeat][2] = 595781;
                } else {
                    int offset = seatOffset(seat2);
                    displayPos[seat2][0] = ArrayUtil.toFixed(centerX + layoutTable[1][offset * 2]);
                    displayPos[seat2][1] = ArrayUtil.toFixed(centerY + layoutTable[1][offset * 2 + 1]);
                    displayPos[seat2][2] = 286720;
                }
                // The local hand is re-laid without snapping, so the remaining cards ease
                // together.
                if (seat2 == GameState.localSeat) {
                    layoutBids(false, false);
                } else if (!GameState.isRoundOver()) {
                    extendBusy(1000);
                }
                if (GameState.isRoundOver() && !GameState.autoPlay) {
                    extendBusy(1000);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    public static void showHint(int seat, int hintType, boolean includeCard) {
        // With includeCard the message index moves by the seat's card code, or by 16 for the local
        // seat; nothing shows when muted or when that message is null.
        if (!GameState.isMuted()) {
            if (includeCard) {
                if (seat != GameState.localSeat) {
                    hintType += session.cardCodes[seat];
                } else {
                    hintType += 16;
                }
            }
            String message = GameScreen.messages[hintType];
            if (message != null) {
                showTextToast(message, seat, false);
            }
        }
    }

    public static void extendBusy(int millis) {
        // Only raises busyUntil; a shorter request never cuts a longer wait.
        if (busyUntil < timeNow + millis) {
            busyUntil = timeNow + millis;
        }
    }

    public static boolean isBusy() {
        return busyUntil > timeNow;
    }

    public static void restart() {
        clearBusy();
        clearToast();
    }

    public static void clearBusy() {
        busyUntil = 0;
    }

    private static final int drawNumber(int value, int x, int y, int flags) {
        // Glyphs are 7 × 11 frames of sprite 32, digit d as frame d and '-' as frame 11, advancing
        // 6 so neighbors overlap by a pixel. Flag 1 centers: "42" is 13 wide, so x moves left 6;
        // flag 2 lifts by 5. Returns the x after the last glyph.
        char[] buf = ArrayUtil.toChars(value, false);
        if ((flags & 1) != 0) {
            int overlap = (buf.length - 1) * -1;
            x -= buf.length * 7 + overlap >> 1;
        }
        if ((flags & 2) != 0) {
            y -= 5;
        }
        for (int i = 0; i < buf.length; i++) {
            char c = buf[i];
            int digit = c - 48;
            if (c == '-') {
                canvas.drawFrame(32, 7, 11, 11, x, y);
            } else if (digit >= 0) {
                canvas.drawFrame(32, 7, 11, digit, x, y);
            }
            x += 6;
        }
        return x;
    }

    /**
     * 数字以小号字绘制时的像素宽度。
     */
    private static int digitCount(int value) {
        // Counts digits plus a sign at drawNumber's 6-pixel advance: -123 gives 4 * 6 + 1 = 25.
        int digits = 0;
        for (; ArrayUtil.abs(value) >= 10; value /= 10) {
            digits++;
        }
        digits++;
        if (value < 0) {
            digits++;
        }
        return digits * 6 + 1;
    }

    public static void showResult(boolean success) {
        // Relayout after showing, since columnOffsets are spread over the panel's width.
        String message = GameScreen.labels[success ? 113 : 112];
        hudPanel.show(message, (Image) null, 1);
        layoutScreen();
    }

    public static void drawPage(int page) {
        // Pages up to (itemCount - 1) / perPage list rows, and the page after them draws the bar
        // chart: 5 items at 2 per page give row pages 0, 1, 2 and the chart on page 3.
        canvas.drawWidget(hudPanel, 0, 0, 3, 0, 0);
        if (page < (GameState.getItemCount() - 1) / perPage + 1) {
            if (GameState.isTeamMode()) {
                drawRowsSelected(page * perPage);
                return;
            }
            drawRowsPlain(page * perPage);
            return;
        }
        drawScale();
    }

    private static void drawRowsSelected(int base) {
        // Row 0 gets its own fill and a border; later rows get the second fill and no border
        // (-99).
        int count = ArrayUtil.min(perPage, GameState.getItemCount() - base);
        int[] offsets = Assets.layoutCells(count, cellWidth, gridWidth, 0, true);
        for (int i = 0; i < count; i++) {
            int y = listY + offsets[0] + i * offsets[2];
            int idx = base + i;
            int fill = idx == 0 ? 4678862 : 14110806;
            int border = idx == 0 ? 10199567 : -99;
            drawRow(y, idx, session.getScoreAt(idx), fill, border);
        }
    }

    private static void drawRowsPlain(int base) {
        // Only the first row is boxed, and only while the round is still running.
        int count = ArrayUtil.min(perPage, GameState.getItemCount() - base);
        int[] offsets = Assets.layoutCells(count, cellWidth, gridWidth, 0, true);
        for (int i = 0; i < count; i++) {
            int y = listY + offsets[0] + i * offsets[2];
            int idx = base + i;
            int box = idx == 0 && !GameState.isRoundOver() ? 10199567 : -99;
            drawRow(y, idx, session.getScoreAt(idx), box, box);
        }
    }

    /** 颜色为 -99 时表示不绘制对应的底色。 */
    private static void drawRow(int y, int idx, int score, int fillColor, int borderColor) {
        // The border is 4 pixels taller than the fill and starts 2 above it.
        if (borderColor != -99) {
            canvas.fillRectPair(listX, y - 2, gridInnerWidth, cellWidth + 4, borderColor, borderColor);
        }
        if (fillColor != -99) {
            canvas.fillRectPair(listX + 2, y, gridInnerWidth - 4, cellWidth, fillColor, fillColor);
        }
        byte code = session.cardCodes[idx];
        // One icon per row, or two in team mode: seat idx and seat idx + 2. A code of -1 uses
        // sheet 106 at frame 0.
        for (int side = 1; side <= 2; side++) {
            int sheet = code != -1 ? 104 : 106;
            drawCardIcon(sheet, 1 + code, listX + columnOffsets[side], y + (cellWidth - 23) / 2);
            if (!GameState.isTeamMode()) {
                break;
            }
            code = session.cardCodes[idx + 2];
        }
        int labelX = listX + columnOffsets[4];
        int textY = y + (cellWidth - 15) / 2;
        // Outside team mode the label is highlighted when this score equals the best score, so
        // tied rows all light up.
        if (!GameState.isTeamMode()) {
            int fill = session.getBestScore() == score ? 16768512 : 10199567;
            canvas.fillRectPair(labelX, textY, labelWidth, 15, fill, fill);
        }
        // Centers the 11-pixel sprite 48 plus the number's width inside the 40-pixel label.
        int numberX = labelX + (labelWidth - (11 + digitCount(score))) / 2;
        textY += 7;
        canvas.drawSprite(48, numberX, textY, 2, 0);
        numberX += 11;
        drawNumber(score, numberX, textY, 2);
    }

    private static void drawScale() {
        // Bar chart of session.totals: one bar per player, or two in team mode, over slots spread
        // across the list width.
        boolean isTeam = GameState.isTeamMode();
        int bars = !isTeam ? GameState.playerCount : 2;
        int slotW;
        int slotH;
        int[] poses;
        if (!isTeam) {
            slotW = 21;
            slotH = 23;
            int[] sizes = new int[GameState.playerCount];
            int[] gaps = new int[GameState.playerCount + 1];
            for (int i = 0; i < GameState.playerCount; i++) {
                sizes[i] = 21;
                gaps[i] = 1;
            }
            gaps[GameState.playerCount] = 1;
            poses = Assets.spread(sizes, gaps, gridInnerWidth);
        } else {
            slotW = 54;
            slotH = 31;
            poses = Assets.spread(new int[]{54, 54}, new int[]{2, 1, 2}, gridInnerWidth);
        }
        // inner is the bar range after reserving 15 for the score box below and 14 for the bar
        // cap.
        int baseY = listY + gridWidth - 5 - slotH;
        int top = listY + 5 + Assets.textHeight;
        int bottom = baseY;
        int inner = baseY - top - 15 - 14;
        int zeroY = bottom - 15;
        int maxY = top - Assets.textHeight;
        canvas.drawText(Integer.toString(GameState.maxScore), listX + 4, maxY, 0);
        canvas.graphics.setColor(10199567);
        canvas.graphics.drawLine(listX + 2, maxY + Assets.textHeight, listX + gridInnerWidth - 4, maxY + Assets.textHeight);
        int midValue = GameState.maxScore >> 1;
        // The midline is at half of maxScore: with maxScore 100 its label sits inner / 2 below
        // top.
        int midY = top + inner * (GameState.maxScore - midValue) / GameState.maxScore - Assets.textHeight;
        canvas.drawText(Integer.toString(midValue), listX + 4, midY, 0);
        canvas.graphics.setColor(10199567);
        canvas.graphics.drawLine(listX + 2, midY + Assets.textHeight, listX + gridInnerWidth - 4, midY + Assets.textHeight);
        int baseLabelY = top + inner - Assets.textHeight;
        canvas.drawText("0", listX + 4, baseLabelY, 0);
        canvas.graphics.setColor(10199567);
        canvas.graphics.drawLine(listX + 2, baseLabelY + Assets.textHeight, listX + gridInnerWidth - 4, baseLabelY + Assets.textHeight);
        for (int b = 0; b < bars; b++) {
            int cx = listX + poses[b + 1];
            int barX = cx + slotW / 2 - 6;
            // Bar length is the copied score plus scoreShown percent of the gain, capped at inner
            // + 14: inner 100, maxScore 100, copied 20, total 60, scoreShown 50 give 20 + 20 = 40;
            // negative lengths draw an empty bar.
            int partA = inner * scores[b] / GameState.maxScore;
            int len = ArrayUtil.min(partA + inner * scoreShown * (session.totals[b] - scores[b]) / GameState.maxScore / 100, inner + 14);
            int y = zeroY - len;
            if (len < 0) {
                y = zeroY;
                len = 0;
            }
            // The column starts 7 above its top, under the 14-pixel cap sprite.
            canvas.fillCell(barX, y - 7, 13, len + 7, 10041376);
            canvas.drawFrame(43, 13, 14, 0, barX, y - 14);
            // Only the local seat's slot is outlined, and only while the round runs.
            drawBidSlot(cx, bottom - 15, b, GameState.localSeat == b && !GameState.isRoundOver(), isTeam, isTeam, session.totals[b]);
        }
    }

    private static int lowestTotal() {
        // Integer.MAX_VALUE when there are no players.
        int min = Integer.MAX_VALUE;
        for (int i = 0; i < GameState.playerCount; i++) {
            min = ArrayUtil.min(min, session.totals[i]);
        }
        return min;
    }

    public static void drawBidSlot(int x, int y, int seat, boolean active, boolean wide, boolean split, int score) {
        int bg;
        // Every box holding the lowest total is highlighted, ties included; negative scores never
        // are.
        if (score >= 0 && score == lowestTotal()) {
            bg = 16768512;
        } else {
            bg = 10199567;
        }
        // Sizes: wide 54 × 31 for two icons, split 29 × 31, plain 21 × 23.
        int width = wide ? 54 : split ? 29 : 21;
        int height = wide ? 31 : split ? 31 : 23;
        int midX = x + width / 2;
        int boxY = y + 15;
        canvas.fillCell(midX - 14, y, 29, 15, bg);
        drawNumber(score, midX, y + 2, 1);
        if (split) {
            // Split boxes take their color from seat parity, the same two colors drawRowsSelected
            // and drawPanel use.
            int bg2 = (seat & 1) == 0 ? 4678862 : 14110806;
            if (active) {
                canvas.fillRectPair(x - 3, boxY - 3, width + 6, height + 6, 10199567, 10199567);
            }
            canvas.fillRectPair(x, boxY, width, height, bg2, bg2);
            int iconX = x + 4;
            int iconY = boxY + 4;
            byte code = session.cardCodes[seat];
            drawCardIcon(code != -1 ? 104 : 106, 1 + code, iconX, iconY);
            if (wide) {
                iconX += 25;
                // The wide box adds the icon of seat + 2.
                byte partnerCode = session.cardCodes[seat + 2];
                drawCardIcon(partnerCode != -1 ? 104 : 106, 1 + partnerCode, iconX, iconY);
                return;
            }
        } else {
            byte code = session.cardCodes[seat];
            int sheet = code != -1 ? 104 : 106;
            if (active) {
                canvas.fillRectPair(x - 2, boxY, 25, 27, 10199567, 10199567);
            }
            drawCardIcon(sheet, 1 + code, x, boxY + 2);
        }
    }

    public static void drawPanel() {
        // Result panel: a bonus area, a title line and two 27-pixel rows spread down the panel;
        // the first entry is centered on the first row, the rest share the second.
        boolean team = GameState.isTeamMode();
        int panelW = GameScreen.panelWidth;
        int panelH = GameScreen.panelHeight;
        int panelX = centerX - panelW / 2;
        int panelY = centerY - panelH / 2;
        canvas.fillRounded(panelX, panelY, panelW, panelH, 11712334);
        String rankLabel = DrawUtil.format(GameScreen.labels[127], new String[]{Integer.toString(1)}) + " ";
        int labelWidth = Assets.textWidth(rankLabel, 1);
        // Outside team mode the bonus shows when seatOrder puts seat 0 first or the round is over;
        // in team mode it shows whenever getTrump is not 1.
        boolean showBonus = session.seatOrder[0] == 0 || GameState.isRoundOver();
        boolean topForTrump = team && session.getTrump() != 1;
        boolean tied;
        if (team) {
            tied = session.getTrump() == -1;
            showBonus = topForTrump || tied;
        } else {
            // A non-team tie means the first two in seatOrder have equal totals.
            tied = showBonus && session.totals[session.seatOrder[0]] == session.totals[session.seatOrder[1]];
        }
        // Each entry holds 8 padding, the place label, a 2 gap and a 21-pixel icon, plus 25 for a
        // second icon in team mode.
        int textW = 8 + labelWidth + 2 + 21;
        if (team) {
            textW += 25;
        }
        int[] pads = {2, 1, 1, 1, 2};
        int[] sizes = new int[]{showBonus ? 87 : 0, Assets.fontHeight(1), 27, 27};
        int[] targetPositions = Assets.spread(sizes, pads, panelH);
        if (showBonus) {
            canvas.drawSprite(57, centerX, panelY + targetPositions[1], 1, 0);
            Effects.type = 49;
            scratchPos[0] = centerX - 64;
            scratchPos[1] = panelY + targetPositions[1];
            scratchPos[2] = 128;
            scratchPos[3] = 87;
            Effects.draw(canvas, scratchPos, 50, elapsed, 20000, 0, 0);
            String bonusLabel = GameScreen.labels[109];
            if (GameState.isRoundOver()) {
                bonusLabel = GameScreen.labels[128];
            }
            canvas.drawTextBox(bonusLabel, centerX, panelY + targetPositions[2], 1, 1, 0);
        } else if (team) {
            canvas.drawTextBox(GameScreen.labels[110], centerX, panelY + targetPositions[2], 1, 1, 0);
        }
        int[] baseWidths = new int[GameState.playerCount - 1];
        int[] startX = new int[baseWidths.length + 1];
        ArrayUtil.fill(baseWidths, textW);
        ArrayUtil.fill(startX, 1);
        startX[startX.length - 1] = 2;
        startX[0] = 2;
        int[] posForPlayers = Assets.spread(baseWidths, startX, panelW);
        boolean drawBoxes = !GameState.isRoundOver();
        // place starts at 1 and rises only when the next total differs, so ties share a place:
        // totals 50, 50, 30 give places 1, 1, 2.
        int place = 1;
        for (int i = 0; i < GameState.playerCount; i++) {
            int x1;
            int y1;
            if (i == 0) {
                x1 = centerX - textW / 2;
                y1 = panelY + targetPositions[3];
            } else {
                x1 = team ? centerX - textW / 2 : panelX + posForPlayers[i];
                y1 = panelY + targetPositions[4];
            }
            // Seat 0's entry is boxed while the round runs, highlighted only with a bonus and no
            // tie; without a bonus the title line states its place using label 122 + place - 1.
            if (!team && session.seatOrder[i] == 0) {
                if (drawBoxes) {
                    int col = showBonus && !tied ? 16768512 : 10199567;
                    canvas.fillRectPair(x1, y1, textW, 27, col, col);
                }
                if (!showBonus) {
                    String finalBid = DrawUtil.format(GameScreen.labels[126], new String[]{GameScreen.labels[122 + place - 1]});
                    canvas.drawTextBox(finalBid, centerX, panelY + targetPositions[2], 1, 1, 0);
                }
            }
            int teamIndex = 0;
            if (team) {
                int bg;
                // Team 0 (seats 0 and 2) always gets the first color and sits on the first row
                // when getTrump is not 1, on the second otherwise.
                if (topForTrump && i == 0 || !topForTrump && i == 1) {
                    bg = 4678862;
                    teamIndex = 0;
                } else {
                    bg = 14110806;
                    teamIndex = 1;
                }
                if (drawBoxes) {
                    canvas.fillRectPair(x1, y1, textW + 4, 27, bg, bg);
                }
            }
            x1 += 4;
            y1 += 13;
            String order = DrawUtil.format(GameScreen.labels[127], new String[]{Integer.toString(place)});
            canvas.drawTextBox(order, x1, y1, 1, 2, 0);
            int iconX = x1 + (labelWidth + 2);
            if (team) {
                iconX += 4;
                byte code = session.cardCodes[teamIndex];
                drawCardIcon(code != -1 ? 104 : 106, 1 + code, iconX, y1 - 11);
                iconX += 25;
                byte partnerCode = session.cardCodes[2 + teamIndex];
                drawCardIcon(partnerCode != -1 ? 104 : 106, 1 + partnerCode, iconX, y1 - 11);
                // Team mode has only two rows, so drawing ends after the second.
                if (i == 1) {
                    return;
                }
                if (!tied) {
                    place++;
                }
            } else {
                byte code = session.cardCodes[session.seatOrder[i]];
                drawCardIcon(code != -1 ? 104 : 106, 1 + code, iconX, y1 - 11);
                if (i < GameState.playerCount - 1 && session.totals[session.seatOrder[i]] != session.totals[session.seatOrder[i + 1]]) {
                    place++;
                }
            }
        }
    }

    public static void showTextToast(String text, int seat, boolean pinned) {
        // Pinned toasts loop their lines until replaced or cleared.
        toastKeep = pinned;
        showToast(text, seat, 2500);
    }

    public static void showToast(String text, int seat, int syncDelay) {
        // A null text clears the toast.
        if (text == null) {
            clearToast();
            return;
        }
        // While the round runs the text is prefixed with the speaker's name through format 119:
        // label 25 + c for card code c, label 111 for -1.
        if (!GameState.isRoundOver()) {
            String label;
            byte code = session.cardCodes[seat];
            if (code >= 0) {
                label = GameScreen.labels[25 + code];
            } else {
                label = GameScreen.labels[111];
            }
            text = DrawUtil.format(GameScreen.labels[119], new String[]{label, text});
        }
        toastText = text;
        toastSlot = seat;
        int width = screenWidth - 8;
        // Text wider than the screen less 8 is wrapped to leave room for "...", which is appended
        // to every line but the last to show that more follows.
        if (Assets.textWidth(text, 0) <= width) {
            toastLines = new String[]{text};
        } else {
            toastLines = Assets.wrapText(text, width - ellipsisWidth, 0);
            for (int i = 0; i < toastLines.length - 1; i++) {
                toastLines[i] = new StringBuffer().append(toastLines[i]).append("...").toString();
            }
        }
        toastLine = 0;
        // The first line lasts syncDelay; later lines get 2500 ms each in applyStep.
        toastExpire = timeNow + syncDelay;
        if (busyUntil < toastExpire) {
            busyUntil = toastExpire;
        }
    }

    private static void clearToast() {
        toastText = null;
        toastLines = null;
        toastExpire = -1;
        toastKeep = false;
    }

    public static void drawRewardSheet(int[] rankSlots, ReelState left, ReelState right, int event) {
        // Event 7 uses title 114, draws marked ranks from sheet 105 and adds a bonus line; other
        // events use title 115.
        boolean eventFlag = event == 7;
        String title = GameScreen.labels[event == 7 ? 114 : 115];
        canvas.setColors(12285730, 10699793);
        canvas.drawTextWrapped(title, 0, 0, 1, 17);
        int handH = ArrayUtil.max(2 * Assets.textHeight, 28);
        canvas.fillCell(0, 54, canvas.width, handH, 12875555);
        // pad is a sixteenth of the screen: 240 gives 15, so the pulsing span is 210 + 7 plus 0 to
        // 6 pixels, changing every 128 ms.
        int pad = screenWidth >> 4;
        int width = screenWidth - (pad << 1);
        canvas.drawSpan(canvas.width / 2, 106, width + (timeNow >> 7) % (pad >> 1) + (pad >> 1), pad >> 1, 16777215, 16777215, 1);
        // Selection frame 23 × 25, centered in the strip.
        canvas.drawBar(pad + (width + 2 - 1 - 21 - 2 >> 1), 94, 23, 25, 3, 12875555, 16777215);
        // Icons are clipped to the strip; ArrayUtil maps rankSlots to the first and last visible
        // entries and each one's x.
        canvas.setClip(pad, 95, width, 23);
        int start = ArrayUtil.firstIndex(rankSlots, width, 21, 20);
        int end = ArrayUtil.lastIndex(rankSlots, width, 21, 20);
        for (; start < end; start++) {
            int x = ArrayUtil.positionIn(rankSlots, start, width, 21, 20, 21);
            int rank = session.getRank(start);
            int sheet = eventFlag && session.isMarked(start) ? 105 : 104;
            drawCardIcon(sheet, 1 + rank, pad + x - 10, 95);
        }
        canvas.flush();
        int selected = ArrayUtil.selected(rankSlots);
        int rank = session.getRank(selected);
        // Text is centered in the band: one line normally, two with the bonus line.
        int textY = 54 + (handH - (eventFlag ? 2 : 1) * Assets.textHeight >> 1);
        if (eventFlag && session.isMarked(selected)) {
            canvas.drawIcon(6, 69, textY + Assets.textHeight / 2);
        }
        canvas.drawText(GameScreen.labels[8 + rank], 86, textY, 0);
        if (eventFlag) {
            String bonus = DrawUtil.format(GameScreen.labels[119], new String[]{GameScreen.labels[118], Integer.toString(session.tricks[1 + session.getRank(selected)])});
            canvas.drawText(bonus, 86, textY + Assets.textHeight, 0);
        }
        // Avatars slide as animOffset eases toward pendingTurn × FIXED_ONE: with pendingTurn 40
        // and an offset of 0, the left one moves from x -5 to 35 and the right one from 35 to 75.
        int leftXPos = 35 - pendingTurn + animOffset / FIXED_ONE;
        Assets.widgets[3].draw(canvas.graphics, leftXPos, 91);
        left.draw(canvas.graphics, leftXPos, 91, false, false, false);
        int rightXPos = 35 + animOffset / FIXED_ONE;
        Assets.widgets[3].draw(canvas.graphics, rightXPos, 91);
        right.draw(canvas.graphics, rightXPos, 91, false, false, false);
    }

    /**
     * 绘制 21x23 的卡片图标，四个角各裁掉一个像素。
     */
    public static void drawCardIcon(int sprite, int index, int x, int y) {
        // Three passes intersect the caller's clip: rows 1 to 21 at full width, then rows 0 and 22
        // without their end pixels. The caller's clip is kept in scratchPos, overwriting it.
        canvas.save();
        canvas.getClip(scratchPos);
        canvas.clipRect(x, y + 1, 21, 21);
        canvas.drawFrame(sprite, 21, 23, index, x, y);
        canvas.setClip(scratchPos[0], scratchPos[1], scratchPos[2], scratchPos[3]);
        canvas.clipRect(x + 1, y, 19, 1);
        canvas.drawFrame(sprite, 21, 23, index, x, y);
        canvas.setClip(scratchPos[0], scratchPos[1], scratchPos[2], scratchPos[3]);
        canvas.clipRect(x + 1, y + 23 - 1, 19, 1);
        canvas.drawFrame(sprite, 21, 23, index, x, y);
        canvas.restore();
    }

    public static void drawPopupBox(int scrollY, int totalHeight) {
        // Lists session.tricks from the last entry down: row r shows entry tricks.length - 1 - r.
        int y = canvas.height - popup.menuHeight >> 1;
        int topY = y + popup.menuTop + 2;
        int x = (canvas.width - popup.menuWidth >> 1) + 5;
        canvas.drawWidget(popup, 0, 0, 3, 0, 0);
        int visibleHeight = contentHeight;
        int maxRows = (visibleHeight + 2) / (rowHeight + 2);
        boolean scrollable = false;
        // If fewer than 17 rows fit, the list scrolls and gives up the arrow heights; each row
        // takes rowHeight + 2.
        if (maxRows < 17) {
            visibleHeight = altContentHeight;
            maxRows = (visibleHeight + 2) / (rowHeight + 2);
            scrollable = true;
        }
        int arrowH = 0;
        int arrowW = 0;
        if (scrollable) {
            // Sprite 103 stacks two arrow frames, so each is half its height; the up arrow shows
            // only when scrolled.
            arrowH = Assets.sprites[103].getHeight() >> 1;
            arrowW = Assets.sprites[103].getWidth();
            if (scrollY > 0) {
                canvas.drawFrame(103, arrowW, arrowH, 0, canvas.width - arrowW >> 1, topY);
            }
            topY += arrowH;
        }
        topY += 2;
        canvas.save();
        canvas.setClip(x, topY, canvas.width - (x << 1), visibleHeight);
        // One extra row covers the partly visible one: scrollY 30 with 25-pixel rows (rowHeight
        // 23) starts at row 1, drawn 5 pixels above the clip top.
        int rowsTotal = maxRows + 1;
        int firstRow = scrollY / (rowHeight + 2);
        int drawY = topY - scrollY % (rowHeight + 2);
        for (int i = 0; i < rowsTotal; i++) {
            int row = i + firstRow;
            int logical = session.tricks.length - 1 - row;
            if (row >= 0 && logical >= 0) {
                int owner = session.getSuit(logical);
                int cardX = x;
                // Entries with no owner (-1) get a background band and the default icon.
                if (owner == -1) {
                    canvas.fillCell(cardX - 2, drawY, canvas.width - 2 * cardX + 4, rowHeight, 10199567);
                }
                drawCardIcon(owner != -1 ? 104 : 106, 1 + owner, cardX, drawY);
                cardX += 25;
                int textY = drawY + ArrayUtil.max(0, rowHeight - Assets.textHeight) / 2;
                String label = DrawUtil.format(GameScreen.labels[127], new String[]{Integer.toString(row + 1)}) + " ";
                canvas.drawTextLine(label + GameScreen.labels[8 + owner], cardX, textY, 0, 20);
                // The right column shows tricks at the entry's sortOrder, right-aligned at the
                // margin.
                canvas.drawTextLine("" + session.tricks[session.sortOrder[logical]], canvas.width - x, textY, 0, 24);
                drawY += rowHeight + 2;
            }
        }
        canvas.restore();
        // The down arrow shows while content remains below.
        if (scrollable && scrollY + visibleHeight < totalHeight) {
            int arrowY = canvas.height - arrowH - y;
            canvas.drawFrame(103, arrowW, arrowH, 1, canvas.width - arrowW >> 1, arrowY);
        }
    }

    public static void drawBidBar(int contentH, boolean buying) {
        // Spreads the bar, the content and a font line down the screen, and records the footer
        // line's y in footerY.
        int barHeight = ArrayUtil.max(3 * Assets.lineHeight, 36);
        int[] gaps = {1, 1, 1, 0};
        int[] sizes = new int[]{barHeight, contentH, DrawUtil.fontHeight()};
        int[] y = Assets.spread(sizes, gaps, screenHeight);
        footerY = y[2];
        if (buying) {
            // Per player a marker frame left of, right of, above or below the sprite 1 center,
            // each with its own frame index.
            int[][] dxy = {{-18, -6, 0}, {12, -6, 3}, {-6, -18, 1}, {-6, 12, 2}};
            int cx = screenWidth >> 2;
            int cy = y[1] + (barHeight >> 1);
            canvas.drawSprite(1, cx, cy, 3, 0);
            int teamIcon = !GameState.isTeamMode() ? 2 : 3;
            for (int i = 0; i < GameState.playerCount; i++) {
                canvas.drawFrame(teamIcon, 12, 12, dxy[i][2], cx + dxy[i][0], cy + dxy[i][1]);
            }
            int right = infoX;
            int yy = y[1];
            // Three right-column labels, each clipped to infoWidth and shifted left by the size of
            // its board row.
            for (int i = 0; i < 3; i++) {
                canvas.save();
                canvas.setClip(right, yy, infoWidth, Assets.lineHeight);
                canvas.drawText(gameScreen.rightLabels[i], right - ArrayUtil.sizeOf(gameScreen.boardRows[i]), yy, 1);
                canvas.restore();
                yy += Assets.lineHeight;
            }
        }
    }

    public static void drawPopupSprite(Menu menu, int index, int rows, int totalRows) {
        // Opening animation: while rows < totalRows the box is scaled by rows / totalRows, so 3 of
        // 6 gives half size, and no content is drawn.
        Graphics g = canvas.graphics;
        int menuWidth = menu.menuWidth;
        int menuHeight = menu.menuHeight;
        // Indices -1 to 15 cover the portrait icons, which get a 31-pixel header with icon and
        // name.
        int iconHeight = index >= -1 && index < 16 ? 31 : 0;
        int flyWidth = menuWidth + 16;
        int flyHeight = menuHeight + iconHeight + 12;
        if (rows < totalRows) {
            flyWidth = flyWidth * rows / totalRows;
            flyHeight = flyHeight * rows / totalRows;
        }
        int x = canvas.width - flyWidth >> 1;
        int y = canvas.height - flyHeight >> 1;
        canvas.drawRounded(53, x, y, flyWidth, flyHeight, 10078289);
        if (rows >= totalRows) {
            int innerX = x + 4;
            int innerY = y + 4;
            int innerW = flyWidth - 8;
            int innerH = flyHeight - 8 - iconHeight;
            if (iconHeight != 0) {
                drawCardIcon(104, 1 + index, innerX + 4, innerY + 4);
                int textX = innerX + 4 + 31;
                int textY = innerY + 4 + 11;
                String name;
                if (index == -1) {
                    name = GameScreen.labels[111];
                } else {
                    name = GameScreen.labels[8 + index];
                }
                canvas.drawTextLine(name, textX, textY, 0, 6);
                innerY += 31;
            }
            // White inner panel with its corner pixels left out, in three fills.
            g.setColor(16777215);
            g.fillRect(innerX + 1, innerY, innerW - 2, 1);
            g.fillRect(innerX, innerY + 1, innerW, innerH - 1);
            g.fillRect(innerX + 1, innerY + innerH - 1, innerW - 2, 1);
            menu.draw(g, innerX + 4, innerY);
        }
    }

    public static void showPopup(String text) {
        // layoutScreen fits the new popup and recomputes contentHeight and altContentHeight.
        popup = GameScreen.createMenu(text, null, true);
        popup.setSelection(-1, 0);
        layoutScreen();
    }

    public static void drawPopupList(Menu menu, int index, int pulse) {
        canvas.drawWidget(popup, 0, 0, 3, 0, 0);
        int top = popup.menuTop;
        int bottom = popup.menuHeight;
        // The height left below the header, less the menu and a 32-pixel icon row, is split into
        // three equal gaps: above the icons, between them and the menu, and below.
        int gap = (bottom - top - menu.menuHeight - 32) / 3;
        int y = (screenHeight - bottom >> 1) + top + gap;
        int[] xs = Assets.layoutRow(GameState.playerCount, 21, canvas.width, 7);
        int x = xs[0];
        for (int i = 0; i < GameState.playerCount; i++) {
            int offset = 9;
            if (i == index || index < 0) {
                // The selected icon, or all when index is negative, drops from 9 to 0 pixels over
                // each 500 ms: pulse 250 gives 9 - 4 = 5.
                offset = 9 - 9 * (pulse % 500) / 500;
            }
            drawCardIcon(104, 1 + session.cardCodes[i], x, y + offset);
            x += xs[2];
        }
        int menuY = (screenHeight - bottom >> 1) + top + (gap << 1) + 32;
        menu.draw(canvas.graphics, screenWidth - popup.menuWidth >> 1, menuY);
    }

    public static void drawBidCards() {
        // The tray holds 3 cards from slot 13 and takes its full style at 3; the pointer shows
        // only when hasScroll.
        boolean full = ArrayUtil.count(gameScreen.bidCards) == 3;
        drawBidTray(gameScreen.bidCards, 3, panelTop, hasScroll, full, 13);
        // The sort arrow sits midway between panelTop + 32 and the hand row, with frame 1 in sort
        // mode.
        int arrowY = (panelTop + 32 + topY >> 1) - 3;
        int arrowX = screenWidth - 14 >> 1;
        if (ArrayUtil.count(gameScreen.bidCards) > 0 || gameScreen.sortMode) {
            canvas.drawFramed(62, 14, 15, gameScreen.sortMode ? 1 : 0, arrowX, arrowY);
        }
    }

    public static void drawBidTray(int[][] cards, int slots, int y, boolean pointer, boolean full, int firstSlot) {
        // Nine-slice frame of 8 × 8 tiles, 42 high: frames 0 to 3 are corners, 4 and 6 side edges,
        // 5 top, 7 bottom, 9 fill and 8 the top-edge notch. Three slots give inner 62 and a tray
        // 78 pixels wide.
        int innerW = slots * 22 - 4;
        int trayW = innerW + 16;
        int x = screenWidth - trayW >> 1;
        int sheet = full ? 59 : 58;
        canvas.drawFrame(sheet, 8, 8, 0, x, y);
        canvas.drawFrame(sheet, 8, 8, 1, x, y + 42 - 8);
        canvas.drawTiled(sheet, 8, 8, 4, x, y + 8, 8, 26);
        x += 8;
        canvas.drawTiled(sheet, 8, 8, 9, x, y + 8, innerW, 26);
        // With the pointer the top edge is split around the notch: (62 - 8) >> 1 = 27 pixels on
        // each side.
        int topW = pointer ? innerW - 8 >> 1 : innerW;
        canvas.drawTiled(sheet, 8, 8, 5, x, y, topW, 8);
        if (pointer) {
            canvas.drawFrame(sheet, 8, 8, 8, x + topW, y);
            canvas.drawTiled(sheet, 8, 8, 5, x + topW + 8, y, topW, 8);
        }
        canvas.drawTiled(sheet, 8, 8, 7, x, y + 42 - 8, innerW, 8);
        int rightX = x + innerW;
        canvas.drawFrame(sheet, 8, 8, 2, rightX, y);
        canvas.drawFrame(sheet, 8, 8, 3, rightX, y + 42 - 8);
        canvas.drawTiled(sheet, 8, 8, 6, rightX, y + 8, 8, 26);
        // Cards show at full size at the eased positions of the slots from firstSlot; a 0 entry
        // leaves its slot empty.
        int count = ArrayUtil.min(ArrayUtil.count(cards), slots);
        for (int i = 0; i < count; i++) {
            int cx = ArrayUtil.toInt(slotScreenPos[firstSlot + i][0]);
            int cy = ArrayUtil.toInt(slotScreenPos[firstSlot + i][1]);
            int code = ArrayUtil.elementAt(cards, i);
            if (code != 0) {
                drawCard(cx, cy, code, 100, false, gameScreen.sortMode && gameScreen.pickIndex == i, true, true);
            }
        }
        if (pointer) {
            // 从托盘上沿引一条折线指向目标座位
            int arrowSheet = full ? 61 : 60;
            int seat = session.targetSeat(session.getCurrentSeat());
            int arrowX = screenWidth - 8 >> 1;
            placeFocus(scratchPos, seat);
            // The stem rises from the tray top to 13 below the target seat's focus point, then an
            // arm runs sideways to 20 short of its x; nothing is drawn when either length is not
            // positive.
            int stemH = ArrayUtil.max(0, y - scratchPos[1] - 13);
            boolean toRight = scratchPos[0] > screenWidth >> 1;
            int armW = ArrayUtil.abs(scratchPos[0] - (screenWidth >> 1)) - 20;
            if (stemH > 0 && armW > 0) {
                canvas.drawTiled(arrowSheet, 10, 13, 4, arrowX, y - stemH, 10, stemH);
                int armY = y - stemH - 13;
                canvas.drawFrame(arrowSheet, 10, 13, toRight ? 0 : 3, arrowX, armY);
                if (toRight) {
                    canvas.drawTiled(arrowSheet, 10, 13, 5, arrowX + 10, armY, armW, 13);
                    canvas.drawFrame(arrowSheet, 10, 13, 1, arrowX + armW + 10, armY);
                    return;
                }
                canvas.drawTiled(arrowSheet, 10, 13, 5, arrowX - armW, armY, armW, 13);
                canvas.drawFrame(arrowSheet, 10, 13, 2, arrowX - armW - 10, armY);
            }
        }
    }
}
