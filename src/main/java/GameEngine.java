/*
 * Lays out and paints a card-game table screen on a MIDP canvas: the seats, the local hand, played
 * cards, a three-card pick track, speech toasts, result pages, a score chart and several popups.
 * All state is static and shared. layoutAll derives pixel geometry from the screen size. update
 * steps the animated positions, kept in 8192-based fixed point, toward their targets by the ticks
 * and milliseconds it is given, and the draw methods read those positions. handleCommand turns
 * packed game events into new targets and message holds, and init must run before refreshLayout,
 * both before update or any draw call, since those index the arrays the two allocate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameEngine {

	public static GameCanvas canvas;

	public static CoderState gameState;

	/**
	 * Table geometry from resource 3, as x,y pairs relative to the screen centre: row 0 holds seat
	 * sprite offsets, row 1 balloon offsets, row 2 face-down pile offsets and row 3 seat anchor
	 * points, each indexed by slot times two; row 4 holds the four button offsets by button index.
	 */
	private static int[][] cellLayout;

	/**
	 * Pixel target of each of the 20 animated card cells: 0 to 12 are hand cards, 13 to 15 the
	 * pick track and 16 to 19 a one-card-per-player row laid out by layoutAll.
	 */
	private static int[][] cellTarget;

	/**
	 * Target scale of each cell in percent; layoutSlots shrinks hand cards away from the cursor to
	 * 91, 83 or 75.
	 */
	private static int[] cellScale;

	/**
	 * Current cell position in fixed point, stepped toward cellTarget in update and read by the
	 * hand and track drawing.
	 */
	private static int[][] cellOrigin;

	/**
	 * Current cell scale in fixed point; 0xc8000 is 100 × 8192, full size.
	 */
	private static int[] cellZoom;

	/**
	 * Per seat [x, y, scale] of the card that seat has played, in fixed point; update moves it
	 * only while that seat's seatPlayed entry is non-zero.
	 */
	private static int[][] playedPos;

	/**
	 * Per seat destination for playedPos, set by resetPositions and pointed at one seat by
	 * alignToSelected.
	 */
	private static int[][] targetPos;

	/**
	 * Number of hand cells placed by the last layoutSlots call; positionCards draws that many.
	 */
	private static int visibleCount;
	/**
	 * Copy of layoutSlots' alternativeCount that tells drawHandSlot to skip cards already in
	 * passedCards.
	 */
	private static boolean skipSetAside;
	/**
	 * 104 offsets, two per card for 4 slots × 13 cards, added to each face-down card's x and y in
	 * drawTable at index (slot * 13 + card) * 2.
	 */
	private static int[] jitter;

	public static Assets imageBank;

	public static Menu panel;

	private static int centerX;

	private static int centerY;

	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Bit 1 enables drawSelection and bit 8 the active-player icon in drawCards; command type 4
	 * sets both, type 7 clears bit 8 and type 2 clears every bit.
	 */
	public static int uiFlags;

	/**
	 * Y of the pass button row, at least 46 px below topY so it clears the 44 px hand.
	 */
	private static int buttonY;

	/**
	 * Y of the hand row; layoutSlots gives every hand cell this target y.
	 */
	public static int topY;

	/**
	 * Height of the toast band at the top of the screen, one font line plus 1.
	 */
	private static int toastHeight;

	/**
	 * Set by drawInfo to rows[2] of its band split.
	 */
	public static int layoutEnd;

	/**
	 * Top of the 54 px pick track, 59 px above topY.
	 */
	public static int bottomY;

	/**
	 * Row height of drawHistory, at least 23 and at least one text line.
	 */
	public static int rowHeight;

	/**
	 * Popup list height below the title; shortListHeight leaves room for the scroll arrow image.
	 */
	public static int listHeight;
	public static int shortListHeight;

	public static int infoTextWidth;

	public static int infoX;

	/**
	 * True when the track top less 13 px is at or below seat 3's anchor; drawTurnInfo then asks
	 * drawTrack for its pointer arrow.
	 */
	public static boolean scrollable;

	/**
	 * Left edge of the results rows inside a centred area 12 px narrower than the screen.
	 */
	private static int contentX;

	/**
	 * Top of the results rows, one font line below the top of the centred panel area.
	 */
	private static int listY;

	private static int innerWidth;

	private static int innerHeight;

	/**
	 * Panel height less one font line; pageSize is this divided by itemHeight.
	 */
	private static int contentHeight;

	private static int contentWidth;

	/**
	 * Column x offsets of a results row from Assets.distribute; drawStatCell reads entries 1, 2
	 * and 4.
	 */
	public static int[] labelOffsets;

	private static int itemHeight;

	/**
	 * Results rows per page; drawPage shows the chart after the last page of rows.
	 */
	public static int pageSize;

	/**
	 * Width of the score label box in a results row, 44 px.
	 */
	private static int rowSpan;

	/**
	 * Scroll goal in pixels for the end screen.
	 */
	public static int targetScroll;

	/**
	 * Fixed-point scroll that update moves toward targetScroll × 8192 in states 7 and 22.
	 */
	public static int scrollValue;

	/**
	 * Fixed-point marker position over the leading seat's card; (0,0) means not yet placed and is
	 * snapped on first use.
	 */
	public static int[] lastSelectedPos;

	/**
	 * Fixed-point turn marker position following selectedSeat; (0,0) likewise means unplaced.
	 */
	public static int[] selectionPos;

	/**
	 * Player index the turn marker follows; a negative value stops update from moving it.
	 */
	public static int selectedSeat;

	/**
	 * Last ticks value passed to update; toast deadlines, message holds and the glow and arrow
	 * pulses are measured against it.
	 */
	public static int frameTime;

	/**
	 * Sum of deltaMillis since command type 5 or 7 last reset it; drives the marker bounce, bar
	 * growth and Animation timing.
	 */
	public static int elapsedTime;

	/**
	 * frameTime value until which hasMessage is true; holdMessage, queueMessage and the toast step
	 * only raise it, and clearExpiry zeroes it.
	 */
	private static int messageExpiry;

	/**
	 * Non-null while a toast is active; update only steps lines while it is set.
	 */
	private static String toastText;

	/**
	 * Toast text split to fit the screen, shown one line at a time.
	 */
	private static String[] toastLines;

	private static int toastLineIndex;

	/**
	 * Player the toast tail points at.
	 */
	private static int toastTarget;

	/**
	 * frameTime at which the current toast line ends.
	 */
	private static int toastDeadline;

	/**
	 * Width of "...", reserved on each wrapped toast line.
	 */
	private static int ellipsisWidth;

	/**
	 * When set, the toast restarts at its first line instead of ending.
	 */
	private static boolean toastLoop;

	/**
	 * Seat totals copied by command type 7; drawChart grows each bar from this value toward
	 * seatTotals.
	 */
	private static int[] playerScores;

	/**
	 * Bar growth in percent, 0 to 100, driven by elapsedTime in state 13.
	 */
	private static int barScale;

	/**
	 * One avatar per player index, advanced by update and drawn by drawPlayerSprite.
	 */
	public static Avatar[] playerAnimations;

	/**
	 * Four tiles painted at layout row 4 by drawTable.
	 */
	private static Sprite[] buttons;

	/**
	 * [x, y, 39, 61] pixel rectangle for the trick animation around the leading card; null while
	 * no animation is shown, and cleared by each layoutAll.
	 */
	public static int[] dragRect;

	/**
	 * Image id per player shown above the active player when uiFlags bit 8 is set.
	 */
	private static int[] iconIds;

	/**
	 * Image id per player drawn beside its score in drawScores.
	 */
	private static int[] iconFrames;

	/**
	 * Dialog created by setTitle; layoutAll derives listHeight and shortListHeight from it once it
	 * exists.
	 */
	public static Menu popup;

	/**
	 * Shared output buffer of placeSlot, placeSeat and getClip; each caller reads it right after
	 * filling it, so any of those calls in between overwrites the values.
	 */
	private static int[] scratchRect = new int[4];

	// table positions used for 2, 3 and 4 players
	private static final int[][] slotOrder = { { 0, 2 }, { 0, 1, 2 }, { 0, 1, 2, 3 } };

	/**
	 * Maps a player index to a table slot through the slotOrder row for the player count, using
	 * the four-player row when fewer than two players are set; with two players, player 1 sits in
	 * slot 2, opposite player 0.
	 */
	private static int slotAt(int player) {
		int row = 2;
		if (CoderState.playerCount >= 2) {
			row = CoderState.playerCount - 2;
		}
		return slotOrder[row][player];
	}

	/**
	 * Inverse of slotAt: returns the player seated at a slot, or -1 for an empty slot, as slots 1
	 * and 3 are with two players.
	 */
	private static int slotIndexOf(int position) {
		int[] positions = slotOrder[CoderState.playerCount - 2];
		for (int i = 0; i < positions.length; i++) {
			if (positions[i] == position) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads the layout table and creates the panel before layoutAll, which reads cellLayout
	 * through placeSeat and sizes the panel. cellTarget is still null during this layoutAll, so
	 * its card-cell block is skipped; the 20-cell arrays are allocated afterwards.
	 */
	public static void init() {
		cellLayout = (int[][]) GameCanvas.loadResource(3);

		panel = new Menu();
		panel.init(2, 1, 0);

		layoutAll();

		Animation.init(49, 6, 7);

		cellOrigin = new int[20][2];
		cellTarget = new int[20][2];
		cellScale = new int[20];
		cellZoom = new int[20];
		selectionPos = new int[2];
	}

	/**
	 * targetPos and playedPos are allocated before layoutAll, because layoutAll calls
	 * resetPositions when a saved state exists.
	 */
	public static void refreshLayout() {
		//初期化
		targetPos = new int[4][3];
		// Every cell starts at target scale 100, so track and row cells keep full size unless
		// layoutSlots changes hand cells.
		ArrayUtil.fill(cellScale, 100);

		playedPos = new int[4][3];

		// resetCells writes into cellTarget and cellOrigin from init, so init must already have
		// run.
		resetCells();
		layoutAll();

		playerScores = new int[4];
		// Current scales also start at full size, so cards do not grow in on the first frame.
		ArrayUtil.fill(cellZoom, 0xc8000);

		initJitter();

		selectionPos = new int[2];
		lastSelectedPos = new int[2];
		selectedSeat = 0;

		buttons = new Sprite[4];

		buttons[0] = Assets.tiles[4];
		buttons[1] = Assets.tiles[5];
		buttons[2] = Assets.tiles[6];
		buttons[3] = Assets.tiles[7];

		messageExpiry = 0;
		// Lays out the hand for the current phase, counting matching cards while passing.
		updateCursor(gameState.isPassing(), false);

		//位置初期化
		resetPositions(false);

		clearToast();

		iconIds = new int[4];
		iconFrames = new int[4];

		// Pair mode alternates icon 42 for even seats and 41 for odd ones; otherwise every seat
		// uses 40.
		for (int i = 0; i < 4; i++) {
			if (CoderState.isPairMode()) {
				iconIds[i] = (i & 1) == 0 ? 42 : 41;
				iconFrames[i] = 57;
			}
			else {
				iconIds[i] = 40;
				iconFrames[i] = 57;
			}
		}
	}

	/**
	 * Writes a point near a slot's corner of the table into buffer[0..1]. The direction signs come
	 * from bit arithmetic: slot 0 gives (-1,-1), slot 1 (+1,-1), slot 2 (+1,+1) and slot 3
	 * (-1,+1), so slots run clockwise from top left. Flags shift the point: 0x4 left and 0x8 right
	 * by 19, 0x10 up and 0x20 down by 37, with 0x10 taking precedence over 0x20.
	 */
	private static void placeSlot(int[] buffer, int position, int flags) {
		int pos = slotAt(position);
		int dirX = ((pos ^ pos << 1) & 2) - 1;
		int dirY = (pos & 2) - 1;
		// + binds tighter than >>, so the offset is (110 + screenWidth) / 4: at width 240 that is
		// 87 px from the centre.
		buffer[0] = centerX + dirX * (110 + screenWidth >> 2);
		if ((flags & 0x4) != 0) {
			buffer[0] -= 19;
		} else if ((flags & 0x8) != 0) {
			buffer[0] += 19;
		}
		// 39 px above or below the centre, then raised 24 px.
		buffer[1] = centerY + dirY * 39 - 24;
		if ((flags & 0x10) != 0) {
			buffer[1] -= 37;
			return;
		}
		if ((flags & 0x20) != 0) {
			buffer[1] += 37;
		}
	}

	/**
	 * Sets each seat's played-card destination to its slot point moved left and up (flags 0x14) at
	 * full scale. With reset, playedPos is snapped there as well so nothing animates; otherwise
	 * update slides played cards from where they are.
	 */
	public static void resetPositions(boolean reset) {
		for (int i = 0; i < CoderState.playerCount; i++) {
			placeSlot(scratchRect, i, 0x14);
			int x = scratchRect[0];
			int y = scratchRect[1];

			targetPos[i][0] = x * 8192;
			targetPos[i][1] = y * 8192;
			targetPos[i][2] = 0xc8000;
			if (reset) {
				playedPos[i][0] = x * 8192;
				playedPos[i][1] = y * 8192;
				playedPos[i][2] = 0xc8000;
			}
		}
	}

	/**
	 * Points every seat's destination at the trickLead seat's destination so update slides all
	 * played cards onto it; destination scales are left as they are.
	 */
	private static void alignToSelected() {
		for (int i = 0; i < CoderState.playerCount; i++) {
			targetPos[i][0] = targetPos[gameState.trickLead][0];
			targetPos[i][1] = targetPos[gameState.trickLead][1];
		}
	}

	/**
	 * Snaps only x and y of each played card to its destination; the scale keeps animating.
	 */
	public static void copyPositions() {
		for (int i = 0; i < CoderState.playerCount; i++) {
			playedPos[i][0] = targetPos[i][0];
			playedPos[i][1] = targetPos[i][1];
		}
	}

	/**
	 * Puts the 13 hand cells, target and current position alike, at the bottom centre, so a
	 * following layoutSlots without updateWhole makes them slide up from there.
	 */
	private static void resetCells() {
		for (int i = 0; i < 13; i++) {
			cellTarget[i][0] = screenWidth / 2;
			cellTarget[i][1] = screenHeight;
			cellOrigin[i][0] = ArrayUtil.toFixed(cellTarget[i][0]);
			cellOrigin[i][1] = ArrayUtil.toFixed(cellTarget[i][1]);
		}
	}

	/**
	 * Drawn once per refreshLayout, so the pile offsets stay fixed from frame to frame.
	 */
	private static void initJitter() {
		jitter = new int[104];
		for (int i = 0; i < jitter.length; i++) {
			jitter[i] = GameCanvas.randomInt(2);
		}
	}

	/**
	 * Recomputes all geometry from the screen size, fonts, panel height and popup; it must run
	 * again after any of those change, as setTitle and showResultPage do.
	 */
	public static void layoutAll() {
		innerWidth = screenWidth - 12;
		innerHeight = GameCanvas.panelHeight;
		rowHeight = ArrayUtil.max(Assets.lineHeight, 23);
		centerX = screenWidth >> 1;
		centerY = screenHeight >> 1;

		//ランク
		contentHeight = innerHeight - Assets.fontHeight;
		contentWidth = innerWidth;
		itemHeight = ArrayUtil.max(28, 27);
		pageSize = contentHeight / itemHeight;
		// When fewer rows fit than there are players, a page is cut to at most two rows, so three
		// rows that would fit for four players drop to two.
		if (pageSize < CoderState.playerCount) {
			pageSize = ArrayUtil.min(2, pageSize);
		}

		// Measured once per layout so queueMessage can wrap toast text with room for the ellipsis.
		ellipsisWidth = Assets.stringWidth("...", 0);

		// measure the layout as if four players were seated
		int oldCount = CoderState.playerCount;
		// Forces the four-player slot order so hand, track and button positions do not depend on
		// the player count; the old count is restored below.
		CoderState.playerCount = 4;
		placeSlot(scratchRect, 2, 32);
		// Midway between slot 2 lowered by 37 and the soft-key line, less the 44 px card height:
		// (screenHeight - softKeyHeight + y - 44) / 2.
		topY = screenHeight - Device.softKeyHeight() + scratchRect[1] - 44 >> 1;
		bottomY = topY - 54 - 5;
		placeSeat(scratchRect, 3);
		scrollable = bottomY - 13 >= scratchRect[1];
		// The pass button sits 22 px above the screen bottom but never closer than 46 px below
		// topY.
		buttonY = ArrayUtil.max(screenHeight - 6 - 16, topY + 44 + 2);
		placeSlot(scratchRect, 0, 16);
		toastHeight = scratchRect[1] - 2;
		// Only this second value of toastHeight is kept.
		toastHeight = Assets.fontHeight + 1;
		CoderState.playerCount = oldCount;

		//1P用カードのレイアウト
		int showCardY = bottomY + 8 - 3;

		// Runs only once init has allocated cellTarget. Cells 13 to 15 form a three-card row
		// centred on the screen at bottomY + 5, 29 px apart; at width 240 the first centre is (240
		// - 86 + 28) / 2 = 91, giving 91, 120 and 149.
		int[][] slots = cellTarget;
		if (slots != null) {
			int x = (screenWidth - 86 + 28 >> 1);
			for (int i = 0; i < 3; i++) {
				int index = 13 + i;
				slots[index][0] = x;
				slots[index][1] = showCardY;
				cellScale[index] = 100;
				x += 29;
			}

			// Cells from 16 hold one card per player, centred the same way: four players at width
			// 240 give (240 - 115 + 28) / 2 = 76, then 105, 134 and 163.
			x = screenWidth - (CoderState.playerCount * 28 + (CoderState.playerCount - 1) * 1) + 28 >> 1;
			for (int i = 0; i < CoderState.playerCount; i++) {
				int index = 16 + i;
				slots[index][0] = x;
				slots[index][1] = showCardY;
				cellScale[index] = 100;
				x += 29;
			}
		}

		if (popup != null) {
			GameCanvas.layoutMenu(popup, GameCanvas.panelWidth, GameCanvas.panelHeight);

			// shortListHeight further subtracts the height of scroll arrow image 105 when it is
			// loaded.
			listHeight = popup.height - popup.titleHeight - 6;
			int arrowHeight = 0;
			if (Assets.images[105] != null) {
				arrowHeight = Assets.images[105].getHeight();
			}
			shortListHeight = listHeight - arrowHeight;
		}
		panel.setSize(screenWidth - 12, GameCanvas.panelHeight);

		contentX = centerX - innerWidth / 2;
		listY = centerY - innerHeight / 2 + Assets.fontHeight;

		rowSpan = 44;
		// Column sizes for a results row: a 21 px icon, a second 21 px icon only in pair mode, and
		// the rowSpan-wide score label, spread with the gap values over the panel width.
		int[] columns = {
			21,
			0,
			0,
			rowSpan
		};
		if (CoderState.isPairMode()) {
			columns[1] = 21;
		}

		labelOffsets = Assets.distribute(columns, new int[] {
			1, 0, 1, 1, 1
		}, panel.width);

		// When resuming a saved game, hand and played cards are snapped to the new layout
		// (updateWhole, reset) instead of sliding from old coordinates.
		if (canvas.hasSavedState) {
			updateCursor(gameState.isPassing(), true);
			resetPositions(true);
		}
		// dragRect holds pixel coordinates of the old layout, so it is dropped.
		dragRect = null;
	}

	/**
	 * ticks replaces frameTime, deltaMillis adds to elapsedTime, and state selects the
	 * state-specific animation. Each moving value is passed to an approach call with the same 910
	 * and 8192 arguments.
	 */
	public static void update(int ticks, int deltaMillis, int state) {
		frameTime = ticks;
		elapsedTime += deltaMillis;

		// positions and scales are 8192-based fixed point
		if (cellTarget != null) {
			for (int i = 0; i < cellTarget.length; i++) {
				// マスの移動
				ArrayUtil.approachPoint(cellOrigin[i], 0, cellTarget[i][0], cellTarget[i][1], 910, 8192);

				// マスの拡大
				cellZoom[i] = ArrayUtil.approachValue(cellZoom[i], cellScale[i] * 8192, 910, 8192);
			}
		}
		// An unplaced (0,0) marker is snapped to the seat first, so it does not slide in from the
		// screen's top-left corner.
		if (selectedSeat >= 0) {
			placeSeat(scratchRect, selectedSeat);
			if (selectionPos[0] == 0 && selectionPos[1] == 0) {
				selectionPos[0] = ArrayUtil.toFixed(scratchRect[0]);
				selectionPos[1] = ArrayUtil.toFixed(scratchRect[1]);
			}
			ArrayUtil.approachPoint(selectionPos, 0, scratchRect[0], scratchRect[1], 910, 8192);
		}
		// The card marker starts following only once the leading seat's card has grown to scale
		// 100.
		if (gameState.trickLead >= 0 && gameState.seatPlayed[gameState.trickLead] != 0
				&& ArrayUtil.fromFixed(playedPos[gameState.trickLead][2]) == 100) {
			placeSeat(scratchRect, gameState.trickLead);
			if (lastSelectedPos[0] == 0 && lastSelectedPos[1] == 0) {
				lastSelectedPos[0] = ArrayUtil.toFixed(scratchRect[0]);
				lastSelectedPos[1] = ArrayUtil.toFixed(scratchRect[1]);
			}
			ArrayUtil.approachPoint(lastSelectedPos, 0, scratchRect[0], scratchRect[1], 910, 8192);
		}

		for (int i = 0; i < CoderState.playerCount; i++) {
			if (gameState.seatPlayed[i] != 0) {
				ArrayUtil.approachArray(playedPos[i], targetPos[i], 910, 8192);
			}
		}

		if (toastText != null && frameTime >= toastDeadline) {
			toastLineIndex++;
			if (toastLoop && toastLineIndex >= toastLines.length) {
				toastLineIndex = 0;
			}
			if (toastLineIndex >= toastLines.length) {
				clearToast();
			}
			else {
				toastDeadline = frameTime + 2500;
				if (messageExpiry < toastDeadline) {
					messageExpiry = toastDeadline;
				}
			}
		}

		if (state == 7 || state == 22) {
			scrollValue = ArrayUtil.approachValue(scrollValue, targetScroll * 8192, 910, 8192);
		}
		else if (state == 13) {
			// 0 for the first 500 ms, then linear to 100 at 2000 ms: at 1250 ms it is 750 × 100 /
			// 1500 = 50.
			barScale = (elapsedTime < 500) ? 0
					: ArrayUtil.min(100, (elapsedTime - 500) * 100 / 1500);
		}
		if (playerAnimations != null) {
			for (int i = 0; i < playerAnimations.length; i++) {
				// Avatars advance in milliseconds, independent of the ticks value.
				playerAnimations[i].addTicks(deltaMillis);
			}
		}
		if (panel != null) {
			panel.update(deltaMillis);
		}
		if (popup != null) {
			popup.update(deltaMillis);
		}
	}

	/**
	 * Writes a player's seat anchor from layout row 3 by its slot; used for the markers, the toast
	 * tail and the track pointer.
	 */
	private static void placeSeat(int[] buffer, int position) {
		int slot = slotAt(position);
		buffer[0] = centerX + cellLayout[3][slot << 1];
		buffer[1] = centerY + cellLayout[3][(slot << 1) + 1];
	}

	/**
	 * Creates the three 105 × 92 icon sheets 106, 107 and 108 on the first call and repaints into
	 * them on later ones. 105 × 92 is 5 columns of 21 by 4 rows of 23, room for the 18 cells
	 * drawn.
	 */
	public final static void prepareImages() {
		boolean create = false;
		if (Assets.images[106] == null) {
			Assets.images[106] = Image.createImage(105, 92);
			Assets.images[107] = Image.createImage(105, 92);
			Assets.images[108] = Image.createImage(105, 92);
			create = true;
		}

		renderCardImages(106, create, 4);
		renderCardImages(107, create, 4);
		renderCardImages(108, create, 4);
	}

	/**
	 * Paints 21 × 23 cells over the sheet's background image (44, 45 or 46). Cell index + 1 fills
	 * columns top to bottom, four per column: index 5 lands in column 1, row 2, at (21, 46). Index
	 * -1 is defaultSprite, 0 to 15 are the stageTable avatars and 16 is image 47.
	 */
	private static void renderCardImages(int imageId, boolean create, int rows) {
		Image image = Assets.images[imageId];
		Graphics graphics = image.getGraphics();

		for (int index = -1; index <= 16; index++) {
			int x = (index + 1) / rows * 21;
			int y = (index + 1) % rows * 23;

			graphics.setClip(x, y, 21, 23);

			if (imageId == 106) {
				graphics.drawImage(Assets.images[44], x, y, 0);
			} else if (imageId == 107) {
				graphics.drawImage(Assets.images[45], x, y, 0);
			} else if (imageId == 108) {
				graphics.drawImage(Assets.images[46], x, y, 0);
			}

			Avatar sprite = null;

			if (index == -1) {
				sprite = defaultSprite();
			}
			else if (index < 16) {
				sprite = spriteFor(GameCanvas.stageTable[index][0]);
			}

			// Two clip passes, 17 × 21 and 19 × 19, cover the cell except its corner pixels, so
			// the portrait gets clipped corners.
			for (int pass = 0; pass < 2; pass++) {
				if (pass == 0) {
					graphics.setClip(x + 1 + 1, y + 1, 17, 21);
				} else {
					graphics.setClip(x + 1, y + 1 + 1, 19, 19);
				}
				if (index < 16) {
					// Generation 1 avatars are drawn 15 px in instead of 12.
					sprite.draw(graphics, x +
							(sprite.generation == 1 ? 15 : 12),
							y + 68, false, false, false);
				}
				else {
					graphics.drawImage(Assets.images[47],
							x + 1, y + 23 - 19 - 1,
							 0);
				}
			}

			// On a repaint (create false) the loop stops after the first cell, so only the
			// defaultSprite cell is redrawn and the rest keep what the first call drew.
			if (!create) {
				return;
			}
		}
	}

	/**
	 * Rebuilds playerAnimations: seat code -1 gets defaultSprite and any other code the stageTable
	 * avatar for that code. Nothing happens until Assets.tiles is loaded.
	 */
	public static void createPlayerSprites() {
		if (Assets.tiles != null) {
			int n = (playerAnimations = new Avatar[CoderState.playerCount]).length;
			for (int i = 0; i < n; i++) {
				Avatar p = null;
				final byte code = gameState.seatCodes[i];
				if (code == -1) {
					p = defaultSprite();
				} else {
					p = spriteFor(GameCanvas.stageTable[code][0]);
				}

				if (p != null) {
					playerAnimations[i] = p;
				}
			}
		}
	}

	/**
	 * When DCTreat.player is registered, its name, generation, body variant, five part rows and
	 * nickname are copied; otherwise a default Avatar is used. Either way the avatar draws with
	 * Assets.tiles and has resetTick called.
	 */
	private static Avatar defaultSprite() {
		Avatar p;
		if (DCTreat.player != null && DCTreat.player.isRegistered()) {
			p = new Avatar(DCTreat.player.name, DCTreat.player.generation, true);
			p.bodyVariant = DCTreat.player.bodyVariant;
			for (int i = 0; i < 5; i++) {
				p.setRow(i, DCTreat.player.getRow(i));
			}

			p.nickname = DCTreat.player.getNickname();
		}
		else {
			p = new Avatar();
		}

		p.sprites = Assets.tiles;
		p.resetTick();

		return p;
	}

	/**
	 * The highest six-bit field goes to row 0 and the lowest to row 4. For seed 0x40000041, kind
	 * is 0, variant is 1, row 3 gets 1 from bits 6 to 11 and row 4 gets 1 from bits 0 to 5.
	 */
	public final static Avatar spriteFor(int seed) {
		// bit 31: kind, bit 30: variant, then five 6-bit parts
		int kind = (seed & 0x80000000) != 0 ? 1 : 0;
		int variant = (seed & 0x40000000) != 0 ? 1 : 0;
		Avatar p = new Avatar("", kind, true);
		p.bodyVariant = variant;
		for (int i = 4; i >= 0; i--) {
			int frame = (seed >> (i * 6)) & 0x3F;

			p.setRow(4 - i, frame);
		}
		p.sprites = Assets.tiles;
		p.resetTick();
		return p;
	}

	/**
	 * Fills bands outside a centred 320 × 400 area: coloured top and bottom bands when the screen
	 * is taller than 400, black side bands when wider than 320, then the table image 11 at the
	 * centre. On a 240 × 320 screen no band is filled.
	 */
	private static void drawBackdrop() {
		if (400 < screenHeight) {
			imageBank.fillRect((screenWidth - 320) >> 1, 0, 320,
					(screenHeight - 400) >> 1, 0x603012);
			imageBank.fillRect((screenWidth - 320) >> 1,
					screenHeight - ((screenHeight - 400) >> 1), 320,
					(screenHeight - 400) >> 1, 0x480E08);
		}
		if (320 < screenWidth) {
			imageBank.fillRect(0, 0, (screenWidth - 320) >> 1, screenHeight, 0);
			imageBank.fillRect(screenWidth - ((screenWidth - 320) >> 1), 0,
					(screenWidth - 320) >> 1, screenHeight, 0);
		}

		/* 台 */
		imageBank.drawAligned(11, centerX, centerY, 3, 0);
	}

	/**
	 * Paints in layers: backdrop, the four buttons, the top two slots' avatars, table images 26
	 * and 27 (pair mode), each seat's balloon and face-down pile, then the bottom two slots drawn
	 * over the table. Seats are hidden while state 19 is current or on the stack.
	 */
	public static void drawTable() {
		/* 背景 */
		drawBackdrop();

		boolean showSeats = !canvas.isInStack(19) && canvas.currentState() != 19;

		for (int i = 0; i < buttons.length; i++) {
			buttons[i].paint(imageBank.graphics,
					centerX + cellLayout[4][i * 2],
					centerY + cellLayout[4][i * 2 + 1]);
		}
		if (showSeats) {
			// Slots 0 and 1 are drawn before the table images; slot 1 is mirrored.
			for (int i = 0; i < 2; i++) {
				int x = cellLayout[0][i << 1];
				int y = cellLayout[0][(i << 1) + 1];

				int index = slotIndexOf(i);

				if (playerAnimations != null && index != -1) {
					drawPlayerSprite(index, x, y, i == 1, false);
				}
			}
		}

		imageBank.drawAligned(26, centerX, centerY, 3, 0);
		if (CoderState.isPairMode()) {
			imageBank.drawAligned(27, centerX, centerY - 4, 3, 0);
		}
		if (showSeats) {
			for (int player = 0; player < CoderState.playerCount; player++) {
				int slot = slotAt(player);

				//吹き出し
				if (gameState.seatPlayed[player] != 0) {
					// A balloon appears at a seat that has a card down, its frame chosen by slot.
					imageBank.drawFrame(29, 10, 6, slot,
							centerX + cellLayout[1][slot << 1],
							centerY + cellLayout[1][(slot << 1) + 1]);
				}

				// Piles on slots 0 and 2 step up 1 px per card and on 1 and 3 step down, each card
				// also 2 px further right plus its jitter; slot 1, card 3 is offset by (6 +
				// jitter[32], 3 + jitter[33]).
				int step = slot != 0 && slot != 2 ? 1 : -1;
				/* プレイヤーのカード */
				for (int c = 0; c < gameState.handSize(player); c++) {
					imageBank.drawFrame(28, 10, 6, slot,
							centerX + cellLayout[2][slot << 1] + c * 2 + jitter[(slot * 13 + c) * 2],
							centerY + cellLayout[2][(slot << 1) + 1] + c * step + jitter[(slot * 13 + c) * 2 + 1]);
				}
			}
			// Slots 2 and 3 are drawn after the table with selected true, which paints a frame
			// image and portrait instead of the animated avatar; slot 2 is mirrored.
			for (int player = 2; player < 4; player++) {
				int index = slotIndexOf(player);

				if (playerAnimations != null && index != -1) {
					drawPlayerSprite(index, cellLayout[0][player << 1],
							cellLayout[0][(player << 1) + 1], (player == 2), true);
				}
			}
		}
	}

	/**
	 * A 16 px frame, the title cell 22 px further on and titleWidth wide, then a second frame 6 px
	 * after the title: titleWidth + 44 in all, centred. The frames are dimmed unless the state is
	 * 10 and the local hand holds more than one card; the title is highlighted when it is the
	 * local seat's turn in state 10.
	 */
	public static void drawPassButton() {
		int action = canvas.currentState();
		final boolean dimmed = action != 10
				|| gameState.handSize(CoderState.localSeat) <= 1;
		String str = GameCanvas.stringTable[108];

		final int titleWidth = Assets.stringWidth(str, 0) + 16;

		int x = screenWidth / 2 - (44 + titleWidth) / 2;
		drawButtonFrame(x, buttonY, 0, dimmed);

		x += 22;

		boolean highlighted = gameState.activePlayer() == CoderState.localSeat && action == 10;

		int color = highlighted ? 0x90CC40 : 0x686868;

		int icon = highlighted ? 34 : 36;

		imageBank.drawButton(icon, x, buttonY,
				titleWidth, 16, color, str);

		x += titleWidth + 6;

		drawButtonFrame(x, buttonY, 1, dimmed);
	}

	/**
	 * A dimmed frame gets the grey colours and any other the green, the reverse of the title
	 * highlight.
	 */
	private static void drawButtonFrame(int x, int y, int type, boolean dimmed) {
		int frame = dimmed ? 36 : 34;
		int color = dimmed ? 0x686868 : 0x90CC40;

		imageBank.fillFramed(frame, x, y, 16, 16, color);
		imageBank.drawFrame(33, 7, 7, type, x + 4, y + 4);
	}

	/**
	 * The balloon is at least half the screen wide and centred on the imageBank width, with a tail
	 * from near its centre toward the speaker's seat.
	 */
	public static void drawToast() {
		if (toastLines != null) {
			int boxWidth = ArrayUtil.max(Assets.stringWidth(toastLines[toastLineIndex], 0) + 12, screenWidth / 2);
			int boxX = imageBank.width - boxWidth >> 1;
			int edgeColor = 0xF4CD6D;
			int fillColor = 0xF4ECD9;

			imageBank.drawBalloon(boxX + 3, 1, boxWidth - 6, toastHeight - 6,
					edgeColor, fillColor);
			int textY = toastHeight - Assets.fontHeight >> 1;

			imageBank.drawTextAnchored(toastLines[toastLineIndex], centerX, textY, 0, 17);

			// the balloon tail points at the speaking seat
			placeSeat(scratchRect, toastTarget);
			// The tail base is an eighth of the width left of centre for toastTarget 0 and 3 and
			// right of it for 1 and 2; the tail reaches two thirds of the way to the seat anchor
			// and at least 6 px down.
			int tailX = boxX + ((boxWidth >> 1)
					- (((toastTarget << 1 ^ toastTarget) & 2) != 0 ? -1 : 1) * (boxWidth >> 3));
			int tailY = -2 + (toastHeight - 1);
			imageBank.drawTail(tailX, tailY, 13, (scratchRect[0] - tailX) * 2 / 3,
					ArrayUtil.max((scratchRect[1] - tailY) * 2 / 3, 6), fillColor, 0);
		}
	}

	/**
	 * player indexes playerAnimations and x, y are relative to the centre. Unselected draws a
	 * pedestal tile (208 mirrored, else 3) and the animated avatar; selected draws frame image 31
	 * or 30 and the portrait image 72 + 2 × seat code, plus 1 when mirrored.
	 */
	private static void drawPlayerSprite(int player, int x, int y,
			boolean mirrored, boolean selected) {
		if (playerAnimations != null
				&& playerAnimations.length > player) {
			Avatar anim = playerAnimations[player];
			x += centerX;
			y += centerY;

			if (!selected) {
				int tile = mirrored ? 208 : 3;
				Assets.tiles[tile].paint(imageBank.graphics, x, y);
				anim.draw(imageBank.graphics, x, y, mirrored, false, false);
			} else if (mirrored) {
				imageBank.drawImage(31, x, y);
				imageBank.drawAligned(
						72 + gameState.seatCodes[player] * 2 + 1,
						x + 21, y + 17, 33, 0);
			} else {
				imageBank.drawImage(30, x, y);
				imageBank.drawAligned(72
						+ gameState.seatCodes[player] * 2,
						x + 24, y + 17, 33, 0);
			}
		}
	}

	/**
	 * Counts only matching cards while passing or in state 29.
	 */
	public static void updateCursor(boolean resetScale, boolean updateWhole) {
		boolean alternateLayout = gameState.isPassing() || canvas.currentState() == 29;

		layoutSlots(resetScale, updateWhole, alternateLayout);
	}

	/**
	 * Cell i's gap w[i] is its distance to the neighbour on the cursor side, and the cursor cell's
	 * gap is 0. Without resetScale the cursor's neighbours get gaps 29, 18 then 14 and scales 91,
	 * 83 then 75; with resetScale, forced when the cursor is -1, cards are full size and evenly
	 * spaced. A count of 0 leaves the cells untouched.
	 */
	public static void layoutSlots(boolean resetScale, boolean updateWhole,
			boolean alternativeCount) {
		int total = slotCount(CoderState.localSeat, alternativeCount);
		if (canvas.cursor == -1) {
			resetScale = true;
		}

		if (total > 0) {
			int lastSlot = total;
			int[] w = new int[lastSlot];
			int t = 0;
			int beforeCursor = 0;
			for (int i = 0; i < lastSlot; i++) {
				if (resetScale) {
					// With 13 cards at width 240 the spacing is min(29, 228 / 13 = 17) = 17, so
					// the centres run 18, 35, up to 222.
					int delta = ArrayUtil.min(29, (screenWidth - 12) / total);
					cellScale[i] = 100;
					w[i] = i == ArrayUtil.max(0, canvas.cursor) ? 0 : delta;
				} else {
					// 選択中のスケール
					int offset = (canvas.cursor != -1) ? i - canvas.cursor : 0;

					switch (ArrayUtil.abs(offset)) {
					case 0:
						cellScale[i] = 100;
						w[i] = 0;
						break;

					case 1:
						cellScale[i] = 91;
						w[i] = 29;
						break;

					case 2:
						cellScale[i] = 83;
						w[i] = 18;
						break;
					default:
						cellScale[i] = 75;
						w[i] = 14;
						break;
					}
				}

				t += w[i];
				if (i < canvas.cursor) {
					beforeCursor += w[i];
				}

				cellTarget[i][1] = topY;
			}

			// beforeCursor is the spacing before the cursor, so this start x places the cursor
			// card where the centred row would have it.
			int startX = (screenWidth - t) / 2 + beforeCursor;
			// Five cards, cursor 2, width 240: w is 18, 29, 0, 29, 18, t is 94 and beforeCursor
			// 47, so startX is 73 + 47 = 120 and the centres are 73, 91, 120, 149, 167. The anchor
			// index is the cursor clamped into the cell range.
			int startIndex;
			if ((startIndex = canvas.cursor) < 0) {
				startIndex = 0;
			} else if (startIndex >= lastSlot) {
				startIndex = lastSlot - 1;
			}
			visibleCount = lastSlot;
			skipSetAside = alternativeCount;
			cellTarget[startIndex][0] = startX;

			for (int i = startIndex + 1; i < lastSlot; i++) {
				cellTarget[i][0] = cellTarget[i - 1][0] + w[i];
			}
			for (int i = startIndex - 1; i >= 0; i--) {
				cellTarget[i][0] = cellTarget[i + 1][0] - w[i];
			}
			// Snaps all 20 current positions to their targets, track and row cells included.
			if (updateWhole) {
				for (int i = 0; i < cellOrigin.length; i++) {
					cellOrigin[i][0] = ArrayUtil.toFixed(cellTarget[i][0]);
					cellOrigin[i][1] = ArrayUtil.toFixed(cellTarget[i][1]);
				}
			}
		}
	}

	private static int slotCount(int seat, boolean alternativeCount) {
		if (alternativeCount) {
			return gameState.countMatching(seat);
		}
		return gameState.handSize(seat);
	}

	/**
	 * Starts track cell 13 + trackSlot at the current position of hand cell handCell, so the card
	 * appears to move from the hand.
	 */
	public static void copyCell(int trackSlot, int handCell) {
		cellOrigin[13 + trackSlot][0] = cellOrigin[handCell][0];
		cellOrigin[13 + trackSlot][1] = cellOrigin[handCell][1];
	}

	/**
	 * Drawing toward the cursor from both ends leaves the cursor card on top: six cards with the
	 * cursor at 2 are drawn 0, 1, 5, 4, 3, 2. Cards left of the cursor show only left corner
	 * indices, cards right of it only right ones, and cards within two of it both.
	 */
	public static void positionCards() {
		int i = (canvas.cursor >= 0) ? canvas.cursor : 0;
		for (int j = 0; j < visibleCount; j++) {
			int pos;
			boolean left;
			boolean right;

			// cards left of the cursor are drawn first, the rest from the right end
			if (j < i) {
				pos = j;
				left = true;
				right = false;
			} else {
				pos = visibleCount - 1 - (j - i);
				left = false;
				right = true;
			}

			if (ArrayUtil.abs(canvas.cursor - pos) <= 2) {
				left = true;
				right = true;
			}

			// While passing, every card is enabled until three are in passedCards; otherwise a card is
			// enabled only on this player's turn and if playable[pos] is set.
			boolean playable = ((gameState.isPassing() && gameState
					.meldCount(CoderState.localSeat) < 3) || (gameState
					.activePlayer() == CoderState.localSeat && gameState.playable[pos]));

			drawHandSlot(pos, !playable, left, right);
		}
	}

	/**
	 * The loop runs one step past the last seat; that step is redirected to trickLead, whose own
	 * turn was skipped, and the return after drawing it ends the loop.
	 */
	public static void drawCards() {
		// トリック: the leading seat is drawn last, on top
		for (int player = 0; player <= CoderState.playerCount; player++) {
			if (player != gameState.trickLead) {
				if (player == CoderState.playerCount) {
					player = gameState.trickLead;
				}

				// With uiFlags bit 8 the active player's icon is drawn 37 px above their slot
				// point.
				if ((uiFlags & 0x8) != 0 && player == gameState.activePlayer()) {
					placeSlot(scratchRect, player, 16);
					imageBank.drawAligned(iconIds[player],
							scratchRect[0], scratchRect[1], 17, 0);
				}

				// カードのスケール
				int scale = ArrayUtil.fromFixed(playedPos[player][2]);

				if (gameState.seatPlayed[player] != 0) {
					drawCard(
							ArrayUtil.fromFixed(playedPos[player][0]),
							ArrayUtil.fromFixed(playedPos[player][1]),
							gameState.seatPlayed[player], scale);
				}

				// The trick animation plays over the leading card only once it is full size, every
				// seat has played, a message hold is running and command type 6 has set dragRect.
				if (player == gameState.trickLead
						&& gameState.seatPlayed[player] != 0
						&& scale == 100 && gameState.allPlayed()
						&& hasMessage() && dragRect != null) {
					Animation.draw(imageBank,
							dragRect,
							90,
							elapsedTime, 20000, 0, 0);
				}
				if (player == gameState.trickLead) {
					return;
				}
			}
		}
	}

	/**
	 * For each seat, draws its icon and the total of its taken cards at the slot point moved left
	 * and down (flags 0x24), the icon offset by (27 - digit width) / 2; a total of 7 is 7 px wide,
	 * so the icon sits 10 px in.
	 */
	public static void drawScores() {
		for (int player = 0; player < CoderState.playerCount; player++) {
			placeSlot(scratchRect, player, 36);
			final int count = CoderState.totalValue(gameState.takenCards[player]);
			final int width = digitWidth(count);
			int x = scratchRect[0] + (27 - width >> 1);
			int y = scratchRect[1] - 11;
			imageBank.drawImage(iconFrames[player], x, y);
			x += 12;
			drawNumber(count, x, y, 0);
		}
	}

	/**
	 * With snap set, the marker jumps to the seat instead of sliding.
	 */
	public static void setSelectedSeat(int seat, boolean snap) {
		selectedSeat = seat;
		if (snap) {
			placeSeat(scratchRect, selectedSeat);
			selectionPos[0] = ArrayUtil.toFixed(scratchRect[0]);
			selectionPos[1] = ArrayUtil.toFixed(scratchRect[1]);
		}
	}

	/**
	 * Runs only with uiFlags bit 1; image 58 marks the leading card once that seat has played.
	 */
	public static void drawSelection() {
		if ((uiFlags & 1) != 0) {
			scratchRect[0] = ArrayUtil.fromFixed(selectionPos[0]);
			scratchRect[1] = ArrayUtil.fromFixed(selectionPos[1]);
			drawTurnMarker(scratchRect);

			//カードの位置
			if (gameState.seatPlayed[gameState.trickLead] != 0) {
				int x = ArrayUtil.fromFixed(lastSelectedPos[0]) - 8;
				int y = ArrayUtil.fromFixed(lastSelectedPos[1]) - 14;
				imageBank.drawImage(58, x, y);
			}
		}
	}

	/**
	 * Places the marker at the seat's anchor with no animation.
	 */
	public static void drawTurnMarkerAt(int seat) {
		placeSeat(scratchRect, seat);
		drawTurnMarker(scratchRect);
	}

	/**
	 * Image 38 rises by 0, 1, 2, 2, 1, 0 px, one step per third of 500 ms after the first 500 ms
	 * of elapsedTime; at 1000 ms the phase is 1500 / 500 = 3, a 2 px lift.
	 */
	private static void drawTurnMarker(int positions[]) {
		int bounce = 0;
		if (elapsedTime > 500) {
			bounce = ((elapsedTime - 500) * 3) / 500 % 6;
			if (bounce >= 3) {
				bounce = 5 - bounce;
			}
		}
		imageBank.drawAligned(38, positions[0],
				positions[1] - bounce, 33, 0);
	}

	/**
	 * Draws a played card, 39 × 61 scaled to scale percent, with value and suit tiles in its
	 * corners. Values 9 to 11 show a portrait from image 21, value 12 a large suit tile. Card 0x2C
	 * has value 12 - 2 = 10 and suit 1, so it is red with portrait frame 1.
	 */
	private static void drawCard(int x, int y, int card, int scale) {
		// low nibble: rank + 2, high bits: suit + 1
		final int val = (card & 0xf) - 2;
		final int suit = (card >> 4) - 1;
		final boolean isRed = suit + 1 == 4 || suit + 1 == 2;

		final int w = 39 * scale / 100;
		final int h = 61 * scale / 100;

		imageBank.drawFrameScaled(20, 39, 61, 0, x, y, w, h);
		if (val >= 9 && val < 12) {
			final int pW = 39 * scale / 100;
			final int pH = 44 * scale / 100;
			imageBank.drawFrameScaled(21, 39, 44, val - 9, x, y + (61 - pH), pW, pH);
		} else {
			if (val == 12) {
				imageBank.drawTile(24, 17, 17, suit, x + 11, y + 22);
			}
			imageBank.drawTile(22, 10, 11, val * 2 + (isRed ? 1 : 0), x + w - 10 - 2, y + h - 11 - 2);
			imageBank.drawTile(23, 11, 11, suit, x + 2, y + h - 11 - 2);
		}
		imageBank.drawTile(
				22,
				10,
				11,
				val * 2
						+ (isRed ? 1 : 0),
				x + 2,
				y + 2);
		imageBank.drawTile(
				23,
				11,
				11,
				suit,
				x + w - 11 - 2,
				 y + 2);

		if (CoderState.cardValue(card) != 0) {
			// The glow frame cycles 0, 1, 2, 2, 1, 0, one step per 128 frameTime units, and
			// extends 6 px beyond each edge.
			int glow = (frameTime >> 7) % 6;
			if (glow >= 3) {
				glow = 6 - glow - 1;
			}

			imageBank.drawFrameScaled(25, 51, 73, glow, x - 6, y - 6, w + 51 - 39, h + 73 - 61);
		}

		imageBank.resetClip();
	}

	/**
	 * Draws hand cell position. Slot numbers count only the cards shown, so while skipSetAside
	 * is set, cards already in passedCards are skipped and the remaining ones close up.
	 */
	private static void drawHandSlot(int position, boolean disabled, boolean left, boolean right) {
		final int[][] hand = gameState.hands[CoderState.localSeat];
		final int[][] passed = gameState.passedCards[CoderState.localSeat];

		int x = (cellOrigin[position][0] / 8192);
		// A scaled card moves down by 44 less its height so bottoms stay level: at scale 83 the
		// height is 44 × 83 / 100 = 36, so y moves down 8 and the card still ends 44 px below the
		// cell's y.
		int y = (44 - 44 * cellZoom[position] / 8192 / 100);
		y += cellOrigin[position][1] / 8192;
		int card = -1;

		int[] cards = ArrayUtil.values(hand);
		int handSize = ArrayUtil.size(hand);
		int slot = 0;
		// card stays -1 when position lies past the shown cards, and then nothing is drawn.
		for (int j = 0; j < handSize; j++) {
			// while passing, cards already set aside are skipped
			if (skipSetAside
					&& ArrayUtil.indexOf(passed, 0, cards[j]) != -1) {
				continue;
			}
			if (slot == position) {
				card = cards[j];
				break;
			}

			slot++;
		}

		if (card != -1) {
			// The cursor card gets the selection frame, except while a card is being dragged
			// during passing.
			boolean selected = position == canvas.cursor
					&& (!gameState.isPassing() || !canvas.dragging);
			drawCardFace(x, y, card,
					cellZoom[position] / 8192,
					disabled, selected, left, right);
		}
	}

	/**
	 * Draws a 28x44 hand card centred horizontally on midX. disabled swaps in the other image set.
	 */
	private static void drawCardFace(int midX, int y, int card, int scale, boolean disabled, boolean selected, boolean left, boolean right) {
		// カード
		final int value = (card & 0xf) - 2;
		int suit = (card >> 4) - 1;

		int w = 28 * scale / 100;
		int h = 44 * scale / 100;

		int x = midX - (w >> 1);

		int valueImageId = disabled ? 15 : 14;
		int suitImageId = disabled ? 17 : 16;
		int portraitImageId = disabled ? 19 : 18;
		int cardImageId = disabled ? 13 : 12;

		imageBank.drawFrameScaled(cardImageId,
				28,
				44, 0, x, y, w, h);

		boolean isRed = suit + 1 == 4 || suit + 1 == 2;

		int cornerX = x + 2;
		int cornerY = y + 2;

		// left and right select which corner indices are drawn.
		if (left) {
			imageBank.drawTile(valueImageId, 10, 11,
					value * 2 + (isRed ? 1 : 0),
					cornerX, cornerY);
		}
		if (right) {
			imageBank.drawTile(suitImageId, 11, 11, suit, x + w - 2 - 11, cornerY);
		}

		// The portrait appears only when both corners are shown, filling from 14 px below the top
		// to the card bottom.
		if (left && right && value >= 9 && value < 12) {
			int newW = 28 * scale / 100;
			int newH = h - 2 - 11 - 1;
			imageBank.drawFrameScaled(portraitImageId, 28,
					31, value - 9, x, y + h - newH, newW, newH);
		} else {
			if (left) {
				int suitX = x + 2;
				int suitY = y + 44 * scale / 100 - 11 - 2;
				imageBank.drawTile(suitImageId,
						11,
						11,
						suit,
						suitX,
						suitY);
			}
			if (right) {
				int rightX = x + 28 * scale / 100 - 2;
				int bottomEdge = y + 44 * scale / 100 - 2;
				imageBank.drawTile(
						valueImageId,
						10,
						11,
						value * 2 + (isRed ? 1 : 0),
						rightX - 10,
						bottomEdge - 11);
			}
		}

		if (selected) {
			/* マークと選択を表す表示 */
			int selectW = 30 * scale / 100;
			int selectH = 47 * scale / 100;
			// The 30 × 47 selection frame is centred on the card; at scale 100 it extends 1 px
			// left and 1 px up.
			int wDiff = (selectW - w) / 2;
			int hDiff = (selectH - h) / 2;

			imageBank.drawFrameScaled(
					51,
					30,
					47, 0, x - wDiff, y - hDiff, selectW, selectH);
		}
		imageBank.resetClip();
	}

	/**
	 * The case labels are type × 2^24 for types 1, 2, 3, 4, 5, 6, 7 and 11; any other type does
	 * nothing.
	 */
	public static void handleCommand(int command) {
		// top byte: command type, then two 12-bit arguments
		int c2 = command & ~0xffffff;
		int c1 = (command & 0xfff000) >> 12;
		int c0 = (command & 0xfff) >> 0;
		switch (c2) {
		case 16777216:
			// Type 1 holds messages for c1 ms, at most 4095.
			holdMessage(c1);
			return;
		case 33554432:
			uiFlags = 0;
			return;

		// Type 3 after the first phase restarts the hand cells from the bottom at full scale; the
		// marker then snaps to (dealer + phaseCount) mod playerCount, so dealer 3 in phase 2 with
		// four players gives seat 1.
		case 50331648:
			if (gameState.phaseCount > 0) {
				resetCells();
				updateCursor(true, false);
			}
			setSelectedSeat((CoderState.dealer + gameState.phaseCount) % CoderState.playerCount, true);
			return;
		// Type 4 sends played cards back to their seats, enables the turn marker and active icon,
		// and drops any trick animation.
		case 67108864:
			resetPositions(false);
			uiFlags |= 9;
			dragRect = null;
			return;
		// Type 5 restarts elapsedTime, so the marker bounce starts over, and slides the marker to
		// seat c0; in single player a seat other than 0 holds messages for 1000.
		case 83886080:
			elapsedTime = 0;
			setSelectedSeat(c0, false);
			if (!CoderState.isMultiplayer() && c0 != 0) {
				holdMessage(1000);
				return;
			}
			break;

		// Type 6 with c0 > 0 takes the leading seat's destination in pixels at card size 39 × 61
		// as the animation area; animation 50 plays when the played cards carry value, else 49.
		case 100663296:
			if (c0 > 0) {
				dragRect = new int[] {
						ArrayUtil.fromFixed(targetPos[gameState.trickLead][0]),
						ArrayUtil.fromFixed(targetPos[gameState.trickLead][1]),
						39, 61 };
				Animation.current = gameState.totalPlayedValue() > 0 ? 50 : 49;
				holdMessage(2000);
				setSelectedSeat(gameState.trickLead, false);
				return;
			}
			break;
		// Type 7 with c0 > 0 copies seatTotals into playerScores as the bar starting heights,
		// restarts elapsedTime for barScale, gathers played cards onto the leading seat, holds
		// 2000 and hides the active icon.
		case 117440512:
			if (c0 > 0) {
				elapsedTime = 0;
				System.arraycopy(gameState.seatTotals, 0,
						playerScores, 0,
						gameState.seatTotals.length);
				alignToSelected();
				holdMessage(2000);
				uiFlags &= ~0x8;
			}
			break;
		// Type 11: c1 is the seat that played. The local card starts at the cursor's hand cell,
		// read before updateCursor re-lays the hand; other seats start at their balloon at scale
		// 35 (0x46000 / 8192). update then grows both to targetPos.
		case 184549376: {
			int player = c1;
			final int cursor = canvas.cursor;
			if (player == CoderState.localSeat) {
				playedPos[CoderState.localSeat][0] = cellOrigin[cursor][0];
				playedPos[CoderState.localSeat][1] = cellOrigin[cursor][1];
				playedPos[CoderState.localSeat][2] = 590898;
			}
			else {
				int slot = slotAt(player);
				playedPos[player][0] = ArrayUtil
						.toFixed(centerX + cellLayout[1][slot * 2]);
				playedPos[player][1] = ArrayUtil
						.toFixed(centerY + cellLayout[1][slot * 2 + 1]);
				playedPos[player][2] = 0x46000;
			}
			if (player == CoderState.localSeat) {
				updateCursor(false, false);
			} else if (!CoderState.isMultiplayer()) {
				holdMessage(1000);
			}

			// A live multiplayer game, not a replay, also holds messages for 1000.
			if (CoderState.isMultiplayer()
					&& !CoderState.replaying) {
				holdMessage(1000);
				return;
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Shows hint message from hintTable. With bySeat, the index is offset by the seat code, or by
	 * 16 for localSeat. Nothing is shown for a special deal or a null entry.
	 */
	public static void showTip(int player, int message, boolean bySeat) {
		if (!CoderState.isTutorial()) {
			int index = message;
			String hint = null;
			if (bySeat) {
				if (player != CoderState.localSeat) {
					index += gameState.seatCodes[player];
				}
				else {
					index += 16;
				}
			}
			if ((hint = GameCanvas.hintTable[index]) != null) {
				announce(hint, player, false);
			}
		}
	}

	/**
	 * Never shortens a longer hold already running.
	 */
	public static void holdMessage(int minimumUntilMillis) {
		if (messageExpiry < frameTime + minimumUntilMillis) {
			messageExpiry = frameTime + minimumUntilMillis;
		}
	}

	/**
	 * True while frameTime is before messageExpiry.
	 */
	public static boolean hasMessage() {
		if (messageExpiry > frameTime) {
			return true;
		}
		return false;
	}

	public static void clearMessages() {
		clearExpiry();
		clearToast();
	}

	public static void clearExpiry() {
		messageExpiry = 0;
	}

	/**
	 * Digits come from strip image 32 (7 × 11 frames, frame 11 for '-') placed 6 px apart, so n
	 * characters span 6n + 1, the same as digitWidth. Centring three digits moves x left by (-2 +
	 * 21) / 2 = 9. Returns the x after the last character.
	 */
	private final static int drawNumber(int number, int x,
			int y, int align) {
		char[] chars = ArrayUtil.toDigits(number, false);

		// bit 1: centre horizontally, bit 2: raise by half a digit
		if ((align & 1) != 0) {
			x -= ((chars.length - 1) * -1
					+ chars.length * 7) >> 1;
		}

		if ((align & 2) != 0) {
			y -= 5;
		}

		for (int j = 0; j < chars.length; j++) {
			final int ch = chars[j] - '0';
			if (chars[j] == '-') {
				imageBank.drawFrame(32, 7, 11, 11, x, y);
			}
			else if (ch >= 0) {
				imageBank.drawFrame(32, 7, 11, ch, x, y);
			}

			x += 6;
		}

		return x;
	}

	/**
	 * Counts digits plus one for a minus sign: -120 gives 4 characters, 25 px.
	 */
	private static int digitWidth(int count) {
		int n = 0;
		for (; ArrayUtil.abs(count) >= 10; count /= 10) {
			n++;
		}
		n++;
		if (count < 0) {
			n++;
		}
		return n * 6 + 1;
	}

	public static void showResultPage(boolean displayPopup) {
		String str = GameCanvas.stringTable[(displayPopup ? 113 : 112)];

		panel.setTitle(str, null, 1);

		// Relayout, since labelOffsets depend on the panel's width.
		layoutAll();
	}

	/**
	 * Pages up to ceil(seatCount / pageSize) - 1 list pageSize rows each and any later page shows
	 * the chart; 4 seats with pageSize 2 give row pages 0 and 1 and the chart on page 2.
	 */
	public static void drawPage(int page) {
		imageBank.drawMenu(panel, 0, 0, 3, 0, 0);

		if (page < (CoderState.seatCount() - 1) / pageSize + 1) {
			if (CoderState.isPairMode()) {
				drawTeamRows(page * pageSize);
			} else {
				drawSeatRows(page * pageSize);
			}
		}
		else {
			drawChart();
		}
	}

	/**
	 * Row 0 gets its own fill with an edge in the same colour; other rows another fill and no edge
	 * (-99). spread's entries 0 and 2 give the first offset and the step.
	 */
	private static void drawTeamRows(int offset) {
		final int count = ArrayUtil.min(pageSize, CoderState.seatCount() - offset);
		int[] spacing = Assets.spread(count, itemHeight, contentHeight, 0, true);
		for (int i = 0; i < count; i++) {
			int rowY = listY + spacing[0] + i * spacing[2];
			final int subIndex = offset + i;
			int fill = subIndex == 0 ? 0x4764CE : 0xD75056;
			int rgb = subIndex == 0 ? 0x9BA20F : -99;
			drawStatCell(rowY, subIndex,
					gameState.scoreOf(subIndex),
					fill, rgb);
		}
	}

	/**
	 * Only in single player is row 0 highlighted, with fill and edge in one colour.
	 */
	private static void drawSeatRows(int offset) {
		final int count = ArrayUtil.min(pageSize, CoderState.seatCount() - offset);
		final int[] spacing = Assets.spread(count, itemHeight, contentHeight, 0, true);

		for (int i = 0; i < count; i++) {
			final int rowY = listY + spacing[0] + i * spacing[2];
			final int subIndex = offset + i;

			// -99 means no fill
			int rgb = subIndex == 0 && !CoderState.isMultiplayer() ? 0x9BA20F : -99;

			drawStatCell(rowY, subIndex,
					gameState.scoreOf(subIndex),
					rgb, rgb);
		}
	}

	/**
	 * Edge box 2 px larger all round, inner fill, the seat's icon and in pair mode the partner at
	 * seat + 2 in the next column, then the score label. Icons use sheet 106, or 108 for code -1,
	 * at frame 1 + code.
	 */
	private static void drawStatCell(int y, int seat, int score,
			int rowFillColor, int rowEdgeColor) {
		if (rowEdgeColor != -99) {
			imageBank.fillBox(contentX, y - 2, contentWidth,
					itemHeight + 4, rowEdgeColor, rowEdgeColor);
		}
		if (rowFillColor != -99) {
			imageBank.fillBox(contentX + 2, y, contentWidth - 4,
					itemHeight, rowFillColor, rowFillColor);
		}

		byte code = gameState.seatCodes[seat];
		for (int i = 1; i <= 2; i++) {
			drawCardIcon(code != -1 ? 106 : 108, 1 + code,
					contentX + labelOffsets[i],
					y + (itemHeight - 23) / 2);

			if (!CoderState.isPairMode()) {
				break;
			}

			code = gameState.seatCodes[seat + 2];
		}

		int labelX = contentX + labelOffsets[4];

		int labelY = y + (itemHeight - 15) / 2;
		// Outside pair mode the label box is highlighted when score equals totalScore().
		if (!CoderState.isPairMode()) {
			boolean currentPlayer = (gameState.totalScore() == score);
			int rgb = currentPlayer ? 0xFFDE00 : 0x9BA20F;
			imageBank.fillBox(labelX, labelY, rowSpan, 15, rgb, rgb);
		}

		// Icon image 48 (11 px) and digits are centred together in rowSpan: a two-digit score
		// leaves 44 - (11 + 13) = 20, so the group starts 10 px in.
		int numberX = labelX + (rowSpan - (11 + digitWidth(score))) / 2;

		labelY += 7;
		imageBank.drawAligned(48, numberX, labelY, 2, 0);
		numberX += 11;

		drawNumber(score, numberX, labelY, 2);
	}

	/**
	 * Bar chart of seatTotals against targetScore, per team in pair mode or per player: reference
	 * lines at the target, half of it and 0, then for each column a bar, a cap image and a score
	 * box. Boxes sit 5 px above the content bottom and the graph spans from a line below listY + 5
	 * down to 29 px above the boxes.
	 */
	private static void drawChart() {
		boolean pairMode = CoderState.isPairMode();
		int teamCount = pairMode ? 2 : CoderState.playerCount;
		/* 結果の表示 */
		int boxW;
		int boxH;
		int[] columns;
		if (!pairMode) {
			boxW = 21;
			boxH = 23;
			int[] sizes = new int[CoderState.playerCount];
			int[] gaps = new int[CoderState.playerCount + 1];
			for (int i = 0; i < CoderState.playerCount; i++) {
				sizes[i] = 21;
				gaps[i] = 1;
			}
			gaps[CoderState.playerCount] = 1;
			columns = Assets.distribute(sizes, gaps, contentWidth);
		} else {
			boxW = 60;
			boxH = 35;
			columns = Assets.distribute(new int[] {
					60, 60 }, new int[] {
					2, 1, 2 }, contentWidth);
		}

		int boxY = listY + contentHeight - 5 - boxH;
		int graphY = listY + 5 + Assets.lineHeight;
		int graphH = boxY - graphY - 15 - 14;
		int barBottom = boxY - 15;

		//100の線
		int lineY = graphY - Assets.lineHeight;
		imageBank.drawText(Integer.toString(CoderState.targetScore),
				contentX + 6, lineY + 2, 0);
		imageBank.graphics.setColor(0x9BA20F);
		imageBank.graphics.drawLine(contentX + 2, lineY
				+ Assets.lineHeight, contentX
				+ contentWidth - 4, lineY + Assets.lineHeight);

		//50の線
		int half = CoderState.targetScore >> 1;
		// The half line lies graphH × (target - half) / target below graphY: with target 100 and
		// graphH 120 it is 60 px down.
		lineY = graphY + graphH
				* (CoderState.targetScore - half)
				/ CoderState.targetScore
				- Assets.lineHeight;

		imageBank.drawText(Integer.toString(half),
				contentX + 6, lineY + 2, 0);
		imageBank.graphics.setColor(0x9BA20F);
		imageBank.graphics.drawLine(contentX + 2, lineY
				+ Assets.lineHeight, contentX
				+ contentWidth - 4, lineY + Assets.lineHeight);
		//0の線
		lineY = graphY + graphH - Assets.lineHeight;

		imageBank.drawText("0", contentX + 6, lineY + 2, 0);
		imageBank.graphics.setColor(0x9BA20F);
		imageBank.graphics.drawLine(contentX + 2, lineY
				+ Assets.lineHeight, contentX
				+ contentWidth - 4, lineY + Assets.lineHeight);

		for (int i = 0; i < teamCount; i++) {
			int colX = contentX + columns[i + 1];
			int barX = colX + boxW / 2 - 6;

			// the bar grows from the previous total towards the new one
			int previous = graphH * playerScores[i] / CoderState.targetScore;
			// Previous height plus barScale percent of the change: graphH 100, target 100, totals
			// 40 then 60 and barScale 50 give 40 + 100 × 50 × 20 / 100 / 100 = 50 px. Length is
			// capped at graphH + 14 and a negative one becomes 0.
			int grown = previous + graphH * barScale * (gameState.seatTotals[i] - playerScores[i])
					/ CoderState.targetScore / 100;
			int len = ArrayUtil.min(grown, graphH + 14);
			int barY = barBottom - len;
			if (len < 0) {
				barY = barBottom;
				len = 0;
			}

			imageBank.fillBar(barX, barY - 7, 13, len + 7, 0x993820);
			imageBank.drawFrame(43, 13, 14, 0, barX, barY - 14);

			// Box 15 px above boxY, marked current for the local seat in single player.
			drawScoreBox(colX,
					boxY - 15, i,
					(CoderState.localSeat == i)
							&& !CoderState.isMultiplayer(),
					pairMode, pairMode,
					gameState.seatTotals[i]);
		}
	}

	/**
	 * Smallest seatTotals entry over playerCount seats, Integer.MAX_VALUE when there are none.
	 */
	private static int lowestTotal() {
		int result = Integer.MAX_VALUE;
		for (int i = 0; i < CoderState.playerCount; i++) {
			result = ArrayUtil.min(result,
					gameState.seatTotals[i]);
		}
		return result;
	}

	/**
	 * Box size is 60 × 35 for doubleWidth, 33 × 35 for doubleHeight alone, else 21 × 23, with a 33
	 * × 15 value bar centred above it. doubleHeight fills the box by seat parity and adds icons of
	 * seat and, with doubleWidth, seat + 2; current adds a 3 px frame. Otherwise one icon, backed
	 * by a box when current.
	 */
	public static void drawScoreBox(int x, int y, int seat, boolean current, boolean doubleWidth, boolean doubleHeight, int value) {
		int color;
		// The highlight goes to a non-negative value equal to lowestTotal.
		if (value >= 0 && value == lowestTotal()) {
			color = 0xFFDE00;
		} else {
			color = 0x9BA20F;
		}

		int w = doubleWidth ? 60 : (doubleHeight ? 33 : 21);
		int h = doubleWidth ? 35 : (doubleHeight ? 35 : 23);

		int rX = x + w / 2;

		int ty = y + 15;
		//点数表示
		imageBank.fillBar(rX - 16, y, 33, 15, color);
		drawNumber(value, rX, y + 2, 1);

		if (doubleHeight) {
			int teamColor = ((seat & 1) == 0) ? 0x4764CE : 0xD75056;
			if (current) {
				imageBank.fillBox(x - 3, ty - 3, w + 6, h + 6, 0x9BA20F, 0x9BA20F);
			}
			imageBank.fillBox(x, ty, w, h, teamColor, teamColor);
			int iconX = x + 6;
			int iconY = ty + 6;

			byte code = gameState.seatCodes[seat];
			drawCardIcon(code != -1 ? 106 : 108, 1 + code, iconX, iconY);

			if (doubleWidth) {
				iconX += 27;
				byte partnerCode = gameState.seatCodes[seat + 2];
				drawCardIcon(partnerCode != -1 ? 106 : 108, 1 + partnerCode, iconX, iconY);
			}
		}
		else {
			byte code = gameState.seatCodes[seat];
			int imageId = code != -1 ? 106 : 108;

			if (current) {
				imageBank.fillBox(x - 2, ty, 25, 27, 0x9BA20F, 0x9BA20F);
			}
			drawCardIcon(imageId, 1 + code, x, ty + 2);
		}
	}

	/**
	 * Bands from distribute: trophy area (87 px or none), a text line, the first-place banner and
	 * a row for the rest. Outside pair mode rows follow seatOrder and a rank goes up only when the
	 * next total differs, so totals 30, 30, 45 rank 1, 1, 2. In pair mode two team rows are drawn
	 * and the loop returns after the second.
	 */
	public static void drawScorePanel() {
		boolean isPairMode = CoderState.isPairMode();
		final int panelW = GameCanvas.panelWidth;
		final int panelH = GameCanvas.panelHeight;

		int x = centerX - panelW / 2;

		int top = centerY - panelH / 2;

		imageBank.fillPanel(x, top, panelW, panelH, 0xB2B74E);

		String widthCalcStr = Device.format(GameCanvas.stringTable[127], new String[] { Integer
				.toString(1) }) + " ";

		// Width of the rank 1 label plus a space in font 1; it reserves the label column in every
		// banner.
		final int widthMax = Assets.stringWidth(widthCalcStr, 1);

		// showTrophy: the trophy header is shown
		boolean showTrophy = gameState.seatOrder[0] == 0 || CoderState.isMultiplayer();

		// In pair mode teamCount is 1 when compareTotals is not 1, which also shows the trophy,
		// and -1 is a draw. With teamCount 1 row 0 shows team 0, otherwise team 1 comes first.
		int teamCount = isPairMode && gameState.compareTotals() != 1 ? 1 : 0;

		boolean isDraw;
		if (isPairMode) {
			isDraw = gameState.compareTotals() == -1;
			showTrophy = teamCount != 0 || isDraw;
		} else {
			// Outside pair mode, isDraw is a tie between the top two totals.
			isDraw = showTrophy && gameState.seatTotals[gameState.seatOrder[0]] == gameState.seatTotals[gameState.seatOrder[1]];
		}

		// Label, gap and one 21 px icon; pair mode adds 27 px for the partner icon.
		int bannerW = 12 + widthMax + 2 + 21;

		if (isPairMode) {
			bannerW += 27;
		}

		int[] yPos = Assets.distribute(new int[] {
				(showTrophy ? 87 : 0),
				Assets.fontHeightOf(1),
				27, 27 }, new int[] { 2, 1, 1, 1, 2 },
				panelH);
		// Animation 49 plays over a 128 × 87 area centred under trophy image 59.
		if (showTrophy) {
			imageBank.drawAligned(59, centerX, top + yPos[1], 1, 0);
			Animation.current = 49;
			scratchRect[0] = centerX - 64;
			scratchRect[1] = top + yPos[1];
			scratchRect[2] = 128;
			scratchRect[3] = 87;
			Animation.draw(imageBank, scratchRect, 50, elapsedTime, 20000, 0, 0);
			String hint = GameCanvas.stringTable[109];
			if (CoderState.isMultiplayer()) {
				hint = GameCanvas.stringTable[128];
			}

			imageBank.drawTextStyled(hint, centerX, top + yPos[2], 1, 1, 0);
		}
		else if (isPairMode) {
			imageBank.drawTextStyled(GameCanvas.stringTable[110],
					centerX, top + yPos[2],
					1, 1, 0);
		}

		// One banner width per row after the first, outer gap weights 2 and inner 1.
		int[] sizes = new int[CoderState.playerCount - 1];
		int[] weights = new int[sizes.length + 1];
		ArrayUtil.fill(sizes, bannerW);
		ArrayUtil.fill(weights, 1);
		weights[weights.length - 1] = 2;
		weights[0] = 2;
		final int[] columns = Assets.distribute(sizes, weights, panelW);

		boolean show = !CoderState.isMultiplayer();
		final int h = 27;
		int bannerX;
		int bannerY;
		String str;
		int rank = 1;
		for (int player = 0; player < CoderState.playerCount; player++) {
			if (player == 0) {
				bannerX = centerX - bannerW / 2;
				bannerY = top + yPos[3];
			} else {
				bannerX = isPairMode ? centerX - bannerW / 2
						: x + columns[player];
				bannerY = top + yPos[4];
			}
			// Seat 0's row: in single player its banner is gold when the trophy shows without a
			// draw, plain otherwise; without a trophy the header names the rank held at that row.
			if (!isPairMode && gameState.seatOrder[player] == 0) {
				if (show) {
					int rgb = (showTrophy && !isDraw) ? 0xFFDE00
							: 0x9BA20F;
					imageBank.fillBox(bannerX, bannerY, bannerW, h, rgb, rgb);
				}
				if (!showTrophy) {
					str = Device.format(GameCanvas.stringTable[126],
							new String[] { GameCanvas.stringTable[122 + rank - 1] });

					imageBank.drawTextStyled(str, centerX, top + yPos[2], 1, 1, 0);
				}
			}
			int team = 0;
			if (isPairMode) {
				int rgb;
				if (teamCount != 0 && player == 0
						|| teamCount == 0 && player == 1) {
					rgb = 0x4764CE;
					team = 0;
				} else {
					rgb = 0xD75056;
					team = 1;
				}
				if (show) {
					imageBank.fillBox(bannerX, bannerY, bannerW + 6, h, rgb, rgb);
				}
			}
			bannerX += 6;
			bannerY += 13;

			str = Device.format(GameCanvas.stringTable[127], new String[] { Integer
					.toString(rank) });
			imageBank.drawTextStyled(str, bannerX, bannerY, 1, 2, 0);

			int iconX = bannerX + (widthMax + 2);
			if (isPairMode) {
				iconX += 6;
				byte cardCode = gameState.seatCodes[team];
				drawCardIcon(cardCode != -1 ? 106 : 108, 1 + cardCode, iconX, bannerY - 11);

				iconX += 27;
				cardCode = gameState.seatCodes[2 + team];
				drawCardIcon(cardCode != -1 ? 106 : 108, 1 + cardCode, iconX, bannerY - 11);

				if (player == 1) {
					return;
				}
				if (!isDraw) {
					rank++;
				}
			}
			else {
				byte cardCode = gameState.seatCodes[gameState.seatOrder[player]];
				drawCardIcon(cardCode != -1 ? 106 : 108, 1 + cardCode, iconX, bannerY - 11);

				if (player < CoderState.playerCount - 1
						&& gameState.seatTotals[gameState.seatOrder[player]] != gameState.seatTotals[gameState.seatOrder[player + 1]]) {
					rank++;
				}
			}
		}
	}

	/**
	 * Each line of an announced toast lasts 2500.
	 */
	public static void announce(String message, int player, boolean loop) {
		toastLoop = loop;
		queueMessage(message, player, 2500);
	}

	public static void queueMessage(String message, int player, int toastDuration) {
		if (message == null) {
			clearToast();
			return;
		}
		if (!CoderState.isMultiplayer()) {
			String speaker;
			byte code = gameState.seatCodes[player];
			if (code >= 0) {
				speaker = GameCanvas.stringTable[25
						+ code];
			} else {
				speaker = GameCanvas.stringTable[111];
			}
			message = Device.format(GameCanvas.stringTable[119], new String[] {
					speaker, message });
		}

		toastText = message;
		toastTarget = player;

		int maxWidth = screenWidth - 2 * 4;

		if (Assets.stringWidth(message, 0) <= maxWidth) {
			toastLines = new String[] { message };
		} else {
			toastLines = Assets.wrapText(message, maxWidth - ellipsisWidth, 0);
			//広すぎる場合...を付加
			for (int i = 0; i < toastLines.length - 1; i++) {
				toastLines[i] = toastLines[i] + "...";
			}
		}
		toastLineIndex = 0;
		toastDeadline = frameTime + toastDuration;
		if (messageExpiry < toastDeadline) {
			messageExpiry = toastDeadline;
		}
	}

	private static void clearToast() {
		toastText = null;
		toastLines = null;
		// With toastText null, update never reads this deadline.
		toastDeadline = -1;
		toastLoop = false;
	}

	/**
	 * State 7 is the challenge variant: title 114, sheet 107 for occupied entries and a points
	 * line. Two avatars slide with scrollValue: left at 35 - targetScroll + scrollValue / 8192,
	 * right at 35 + scrollValue / 8192. With targetScroll 80, as scrollValue / 8192 goes from 0 to
	 * 80, the left one moves from -45 to 35 and the right from 35 to 115.
	 */
	public static void drawEndScreen(int[] playerRatings, Avatar current,
			Avatar previous, int state) {
		boolean isChallenge = state == 7;

		String title = GameCanvas.stringTable[(state == 7) ? 114 : 115];
		//背景
		imageBank.fillBackground(0xBB7722, 0xA34411);
		imageBank.drawTitle(title, 0, 0, 1, 17);

		int headerH = ArrayUtil.max(2 * Assets.lineHeight, 28);

		imageBank.fillBar(0, 47, imageBank.width, headerH, 0xC47723);

		// At width 240 margin is 15 and stripW 210; the arrow span pulses from 217 to 223, one
		// step per 128 frameTime units.
		int margin = screenWidth >> 4;
		int stripW = screenWidth - (margin << 1);
		imageBank.drawArrows(imageBank.width / 2, 103,
				stripW + (frameTime >> 7) % (margin >> 1) + (margin >> 1),
				margin >> 1, 0xffffff, 0xffffff, 1);

		// A 23 × 25 frame box centred in the strip, at margin + (stripW - 22) / 2.
		imageBank.drawFrameBox(margin + (stripW + 2 - 1 - 21 - 2 >> 1), 91, 23, 25, 3, 0xC47723, 0xffffff);
		imageBank.setClip(margin, 92, stripW, 23);
		int index = ArrayUtil.firstVisible(playerRatings, stripW, 21, 20);
		int last = ArrayUtil.lastVisible(playerRatings, stripW, 21, 20);
		for (; index < last; index++) {
			int iconX = ArrayUtil.offsetOf(playerRatings, index, stripW,
					21, 20, 21);
			int codeValue = gameState.seatAt(index);
			int imageId = isChallenge && gameState.isOccupied(index) ? 107 : 106;

			drawCardIcon(imageId,
					1 + codeValue, margin + iconX - 10, 92);
		}
		imageBank.resetClip();

		int seatID = ArrayUtil.getSelection(playerRatings);
		int seatCode = gameState.seatAt(seatID);
		// Text is centred in the header, two lines in the challenge variant.
		int textY = 47 + (headerH - (isChallenge ? 2 : 1) * Assets.lineHeight >> 1);

		if (isChallenge && gameState.isOccupied(seatID)) {
			imageBank.drawImage(6, 62, textY + Assets.lineHeight / 2);
		}

		imageBank.drawText(GameCanvas.stringTable[8 + seatCode], 86, textY, 0);
		if (isChallenge) {
			//点数
			String points = Device.format(GameCanvas.stringTable[119],
					new String[] {
							GameCanvas.stringTable[118],
							Integer.toString(gameState.ratings[1 + gameState.seatAt(seatID)]) });
			imageBank.drawText(points, 86, textY + Assets.lineHeight, 0);
		}

		int leftX = 35 - targetScroll + scrollValue / 8192;
		Assets.tiles[3].paint(imageBank.graphics, leftX, 86);
		current.draw(imageBank.graphics, leftX, 86, false, false, false);

		int rightX = 35 + scrollValue / 8192;
		Assets.tiles[3].paint(imageBank.graphics, rightX, 86);
		previous.draw(imageBank.graphics, rightX, 86, false, false, false);
	}

	public static void drawCardIcon(int imageId, int frame, int x, int y) {
		// drawn in three clipped strips to get rounded corners
		imageBank.saveClip();
		// The caller's clip is kept in scratchRect and reapplied between passes; the middle pass
		// covers rows 1 to 21 at full width, the top and bottom rows are inset 1 px each side.
		imageBank.getClip(scratchRect);
		imageBank.clipRect(x, y + 1, 21, 21);
		imageBank.drawFrame(imageId, 21, 23, frame, x, y);
		imageBank.setClip(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3]);

		imageBank.clipRect(x + 1, y, 19, 1);
		imageBank.drawFrame(imageId, 21, 23, frame, x, y);
		imageBank.setClip(scratchRect[0], scratchRect[1], scratchRect[2], scratchRect[3]);

		imageBank.clipRect(x + 1, y + 23 - 1, 19, 1);
		imageBank.drawFrame(imageId, 21, 23, frame, x,
				y);
		imageBank.restoreClip();
	}

	/**
	 * Rows are rowHeight + 3 apart and scrollPixel gives the first row and its offset: rowHeight
	 * 23 and scrollPixel 60 start at row 2, drawn 8 px above the list top. count + 1 rows are
	 * drawn so a partly visible last row is filled.
	 */
	public static void drawHistory(int scrollPixel, int totalHeight) {
		final int popupY = imageBank.height - popup.height >> 1;
		int listTop = popupY + popup.titleHeight + 2;

		int rowX = ((imageBank.width - popup.width) >> 1) + 5;

		imageBank.drawMenu(popup, 0, 0, 3, 0, 0);

		int limitH = listHeight;
		int count = (limitH + 3) / (rowHeight + 3);

		boolean showArrows = false;
		// When fewer than 17 rows fit, the shorter list height is used with arrows: frame 0 of
		// image 105 above when scrolled, frame 1 below while more lies past the bottom.
		if (count < 17) {
			limitH = shortListHeight;
			count = (limitH + 3) / (rowHeight + 3);
			showArrows = true;
		}

		int arrowH = 0;
		int arrowW = 0;
		if (showArrows) {
			arrowH = Assets.images[105].getHeight() >> 1;
			arrowW = Assets.images[105].getWidth();

			if (scrollPixel > 0) {
				imageBank.drawFrame(105, arrowW,
						arrowH, 0, (imageBank.width - arrowW)
								>> 1, listTop);
			}

			listTop += arrowH;
		}

		listTop += 2;

		imageBank.saveClip();

		imageBank.setClip(rowX, listTop, imageBank.width - (rowX << 1),
				limitH);

		int rows = count + 1;
		int startIndex = scrollPixel / (rowHeight + 3);
		int drawY = listTop - scrollPixel % (rowHeight + 3);

		for (int row = 0; row < rows; row++) {
			// 並び順を逆にする
			int index = row + startIndex;
			// Entries run backward from the end of ratings; rows before the first entry are
			// skipped.
			int plNo = gameState.ratings.length - 1 - index;
			if (index < 0 || plNo < 0) {
				continue;
			}
			int seatID = gameState.orderAt(plNo);
			int dX = rowX;

			// A row for seat code -1 is highlighted.
			if (seatID == -1) {
				imageBank.fillBar(dX - 2, drawY, imageBank.width - 2
						* dX + 4, rowHeight, 0x9BA20F);
			}

			drawCardIcon(
					seatID != -1 ? 106 : 108,
					1 + seatID, dX, drawY);

			dX += 25;

			int sy = drawY + ArrayUtil.max(0, rowHeight - Assets.lineHeight) / 2;

			String place = Device
					.format(GameCanvas.stringTable[127],
							new String[] { Integer
									.toString(index + 1) })
					+ " ";

			imageBank.drawTextAnchored(place + GameCanvas.stringTable[8 + seatID], dX, sy, 0, 20);

			imageBank.drawTextAnchored(""
					+ gameState.ratings[gameState.rankOrder[plNo]],
					imageBank.width - rowX, sy, 0, 24);

			drawY += rowHeight + 3;
		}

		imageBank.restoreClip();

		// 下矢印
		if (showArrows
				&& (scrollPixel + limitH < totalHeight)) {
			int arrowY = imageBank.height - arrowH - popupY;

			imageBank.drawFrame(105,
					arrowW, arrowH, 1,
					(imageBank.width - arrowW) >> 1,
					arrowY);
		}
	}

	/**
	 * Splits the height into header, mainOffset and soft-key bands and stores rows[2] in layoutEnd
	 * even without info. With hasInfo it draws a table icon with one seat icon per player to its
	 * left, right, top and bottom, and three card-name lines clipped to infoTextWidth and shifted
	 * left by each line's display offset.
	 */
	public static void drawInfo(int mainOffset, boolean hasInfo) {
		final int headerH = ArrayUtil.max(3 * Assets.fontHeight, 36);

		final int[] rows = Assets.distribute(new int[] { headerH, mainOffset,
				Device.softKeyHeight() }, new int[] { 1, 1, 1, 0 }, screenHeight);
		layoutEnd = rows[2];
		if (hasInfo) {
			final int[][] iconOffsets = {
					{ -18, -6, 0 },
					{ 12, -6, 3 },
					{ -6, -18, 1 },
					{ -6, 12, 2 }, };
			final int iconX = screenWidth >> 2;
			final int iconY = rows[1] + (headerH >> 1);
			imageBank.drawAligned(1, iconX, iconY, 3, 0);
			int imageID = (!CoderState.isPairMode()) ? 2
					: 3;
			for (int i = 0; i < CoderState.playerCount; i++) {
				imageBank.drawFrame(
						imageID,
						12,
						12,
						iconOffsets[i][2],
						iconX + iconOffsets[i][0],
						iconY + iconOffsets[i][1]);
			}

			final int xPos = infoX;
			int textY = rows[1];

			for (int j = 0; j < 3; j++) {
				imageBank.saveClip();
				imageBank.setClip(xPos, textY, infoTextWidth, Assets.fontHeight);
				imageBank.drawText(canvas.cardNames[j],
						xPos - ArrayUtil.toPixels(canvas.cardDisplays[j]),
						textY, 1);
				imageBank.restoreClip();

				textY += Assets.fontHeight;
			}
		}
	}

	/**
	 * Grows with value / max: 200 px wide at full size is 50 px at value 1 of 4, and contents are
	 * drawn only once value reaches max. Seats -1 to 15 add a 31 px header with icon and name
	 * (stringTable 111 for -1). The content area is white with 1 px cut corners and the menu is
	 * painted 4 px in.
	 */
	public static void drawPanel(Menu panel, int seat, int value, int max) {
		Graphics g = imageBank.graphics;

		final int uiHeaderH = seat >= -1 && seat < 16 ? 31 : 0;

		int width = panel.width + 16;
		int height = panel.height + uiHeaderH + 12;

		// the panel grows until value reaches max
		if (value < max) {
			width = width * value / max;
			height = height * value / max;
		}

		int panelX = imageBank.width - width >> 1;

		int panelY = imageBank.height - height >> 1;

		imageBank.fillFramed(53, panelX, panelY, width, height,
				0x99C851);

		if (value >= max) {
			// コンテンツ描画
			int x = panelX + 4;
			int y = panelY + 4;

			int innerW = width - 8;
			int innerH = height - 8 - uiHeaderH;

			if (uiHeaderH != 0) {
				//アイコン
				drawCardIcon(
						106,
						1 + seat, x + 4,
						y + 4);

				int titleX = x + 4 + 31;
				int titleY = y + 4 + 11;
				String drawTitleStr;
				if (seat == -1) {
					drawTitleStr = GameCanvas.stringTable[111];
				}
				else {
					drawTitleStr = GameCanvas.stringTable[8 + seat];
				}

				imageBank.drawTextAnchored(drawTitleStr, titleX, titleY, 0, 6);

				y += 31;
			}

			g.setColor(0xffffff);
			g.fillRect(x + 1, y, innerW - 2, 1);
			g.fillRect(x, y + 1, innerW, innerH - 1);
			g.fillRect(x + 1, y + innerH - 1, innerW - 2, 1);
			panel.paint(g, x + 4, y);
		}
	}

	/**
	 * Replaces popup with a new dialog, calls select(-1, 0) and reruns layoutAll so the list
	 * heights match it.
	 */
	public static void setTitle(String text) {
		popup = GameCanvas.createDialog(
				text, null, true);
		popup.select(-1, 0);

		layoutAll();
	}

	/**
	 * The free height is split into three spaces around the 32 px icon band and the menu. Icons
	 * rest 9 px down; the given seat, or every seat when seat is negative, rises from 9 to 0 over
	 * each 500 ms, so 250 ms in gives 9 - 4 = 5.
	 */
	public static void drawPopupSeats(Menu selectionMenu,
			int seat, int time) {
		imageBank.drawMenu(popup, 0, 0, 3, 0, 0);

		final int headerH = popup.titleHeight;
		final int popupH = popup.height;
		final int space = (popupH - headerH - selectionMenu.height - 32) / 3;
		final int iconY = (screenHeight - popupH >> 1) + headerH + space;

		int[] slots = Assets.spreadEven(CoderState.playerCount, 21, imageBank.width, 7);

		int iconX = slots[0];

		for (int playerNo = 0; playerNo < CoderState.playerCount; playerNo++) {
			// the selected seat bounces every 500 ms
			int bounce = 9;
			if (playerNo == seat || seat < 0) {
				bounce = 9 - 9 * (time % 500) / 500;
			}

			drawCardIcon(106,
					1 + gameState.seatCodes[playerNo], iconX, iconY + bounce);
			iconX += slots[2];
		}

		int menuY = (screenHeight - popupH >> 1) + headerH + (space << 1) + 32;

		selectionMenu.paint(imageBank.graphics, screenWidth - popup.width >> 1, menuY);
	}

	/**
	 * Image 55 (144 px) centred 33 px above the bottom, with 27 px tiles of image 56 outward from
	 * 72 px each side of the middle; at width 240 right tiles sit at 192 and 219 and left ones at
	 * 21 and -6.
	 */
	public static void drawArrows() {
		final int x = screenWidth - 144 >> 1;
		final int y = screenHeight - 33;

		imageBank.drawImage(55, x, y);

		final int middle = screenWidth >> 1;
		for (int offset = 72; offset < middle; offset += 27) {
			imageBank.drawImage(56, middle + offset, y);
			imageBank.drawImage(56, middle - offset - 27, y);
		}
	}

	/**
	 * Track of canvas.pickedCards at bottomY using cells 13 to 15, small style when three are
	 * picked, pointer when scrollable. Tile 64 appears once cards are picked or a drag is under
	 * way, frame 1 while dragging.
	 */
	public static void drawTurnInfo() {
		boolean full = ArrayUtil.size(canvas.pickedCards) == 3;

		drawTrack(canvas.pickedCards, 3, bottomY, scrollable, full,
				13);

		final int y = ((bottomY + 44 + topY) >> 1) - 3;

		final int dX = (screenWidth - 14) >> 1;

		if (ArrayUtil.size(canvas.pickedCards) > 0 || canvas.dragging) {
			imageBank.drawTile(64, 14, 15,
					(canvas.dragging ? 1 : 0), dX, y);
		}
	}

	/**
	 * Frame of 8 × 8 tiles (image 60, or 61 when small): corners, 38 px sides and edges around
	 * trackXSize = capacity × 28 - 4, so capacity 3 gives 80 px inside a centred 96 × 54 frame.
	 * Cards come from cellOrigin[firstCell + i] for up to capacity entries, zero entries skipped,
	 * the dragged one drawn selected.
	 */
	public static void drawTrack(int[][] hand, int capacity, int trackY,
			boolean showPointer, boolean small, int firstCell) {
		final int trackXSize = capacity * 28 - 4;

		int x = screenWidth - (trackXSize + 16) >> 1;

		int imageId = small ? 61 : 60;

		// 左端描写
		imageBank.drawFrame(imageId, 8, 8, 0, x, trackY);
		imageBank.drawFrame(imageId, 8, 8, 1, x, trackY + 54 - 8);
		imageBank.fillTiles(imageId, 8, 8, 4, x, trackY + 8,
				8, 38);
		x += 8;

		// 中央部
		imageBank.fillTiles(imageId, 8, 8, 9, x, trackY + 8,
				trackXSize, 38);

		// When showPointer is set, the top edge splits around an 8 px notch: capacity 3 gives 80 = 36
		// + 8 + 36.
		int topW = showPointer ? trackXSize - 8 >> 1 : trackXSize;

		imageBank.fillTiles(imageId, 8, 8, 5, x, trackY, topW,
				8);
		if (showPointer) {
			imageBank.drawFrame(imageId, 8, 8, 8, x + topW, trackY);
			imageBank.fillTiles(imageId, 8, 8, 5, x + topW + 8,
					trackY, topW, 8);
		}
		imageBank.fillTiles(imageId, 8, 8, 7, x, trackY + 54
				- 8, trackXSize,
				8);

		int rightX = x + trackXSize;
		// 右端描写
		imageBank.drawFrame(imageId, 8, 8, 2, rightX, trackY);
		imageBank.drawFrame(imageId, 8, 8, 3, rightX, trackY
				+ 54 - 8);
		imageBank.fillTiles(imageId, 8, 8, 6, rightX,
				trackY + 8, 8, 38);

		final int count = ArrayUtil.min(ArrayUtil.size(hand), capacity);
		for (int cardIndex = 0; cardIndex < count; cardIndex++) {
			int dX = ArrayUtil.fromFixed(cellOrigin[firstCell + cardIndex][0]);
			int dY = ArrayUtil.fromFixed(cellOrigin[firstCell + cardIndex][1]);

			int card;
			if ((card = ArrayUtil.get(hand, cardIndex)) != 0) {
				drawCardFace(dX, dY, card,
						100, false, (canvas.dragging
						&& canvas.dragIndex == cardIndex), true,
						true);
			}
		}

		// The pointer is a shaft up from the notch whose elbow row lands on the next seat's anchor
		// y, an elbow (frame 0 right, 3 left), a run of the horizontal distance less 20 px and a
		// head (frame 1 right, 2 left); nothing is drawn unless both lengths are positive.
		if (showPointer) {
			// arrow from the track to the seat that plays next
			final int arrowImage = small ? 63 : 62;
			final int seat = gameState
					.wrapSeat(gameState.activePlayer());
			final int arrowX = screenWidth - 8 >> 1;
			placeSeat(scratchRect, seat);
			int rise = ArrayUtil.max(0, trackY - scratchRect[1] - 13);
			boolean toRight = scratchRect[0] > (screenWidth >> 1);
			int span = ArrayUtil.abs(scratchRect[0] - (screenWidth >> 1)) - 20;
			if (rise > 0 && span > 0) {
				imageBank.fillTiles(arrowImage, 10, 13, 4, arrowX, trackY
						- rise, 10, rise);

				int arrowY = trackY - rise - 13;
				imageBank.drawFrame(arrowImage, 10, 13, toRight ? 0
						: 3, arrowX, arrowY);

				if (toRight) {
					imageBank.fillTiles(arrowImage, 10, 13, 5,
							arrowX + 10, arrowY, span, 13);
					imageBank.drawFrame(arrowImage, 10, 13, 1,
							arrowX + span + 10, arrowY);
					return;
				}
				imageBank.fillTiles(arrowImage, 10, 13, 5,
						arrowX - span, arrowY, span, 13);
				imageBank.drawFrame(arrowImage, 10, 13, 2,
						arrowX - span - 10, arrowY);
			}
		}
	}

}
