/*
 * Runs the game's menu as a screen state machine: screen ids below 1000 index Menu widgets kept in
 * the widgets array, and ids of 1000 and up are map modes in which a camera pans over the world
 * while tab or player labels are drawn. Loading is split into calls to loadStep, which read the
 * sprite id table, load images and the world, fetch one sprite per call and finally build all
 * widgets and tabs and choose the first screen. After that the owner calls onKey for input, update
 * once per frame and paint to draw. Handlers do not switch screens directly but set nextScreen,
 * which update applies through setScreen at the start of the next frame; onKey and paint do
 * nothing while a switch is pending. update also returns an action code, with its arguments in
 * args, for work done outside this class.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state lives in instance fields, while the sprite table, fonts, images and layout sizes are
 * static so the static builders such as makeMenu, addTitle and buildPlayerMenu can read them
 * without an instance.
 */
public final class MenuScreen {
    
    /** The screen currently shown. */
    public int screenId = -1;

    /** The next screen to show. */
    public int nextScreen = -1;

    /** The screen to return to after the sound dialog is closed. */
    public int previousScreen;

    /** Keeps the widget state when the next screen is shown. */
    private boolean busy;

    /** The sprites used in the menu. */
    public static Sprite[] sprites;

    /** The load status of each sprite. */
    private byte[] spriteFlags;

    /** The progress targets for each level. */
    public static int[] limitsHigh = new int[] {0, 28500, 48000, 60000, 120000};
    /**
     * Offline counterpart of limitsHigh: buildPayTable divides by limitsHigh[level] when the world
     * is online outside mode 1 and by this table otherwise, and only for levels below 5. Example:
     * level 2 offline with 1500 points remaining gives barWidth * (4500 - 1500) / 4500, two thirds
     * of the bar.
     */
    public static int[] limitsLow = new int[] {0, 2700, 4500, 5600, 11100};

    /**
     * Title text per tab index; buildTabs fills entries 0 to 4 from device texts and leaves the
     * other entries null, so tabs 5 to 13 get null titles.
     */
    private String[] tabLabels;
    
    /** The tab movements. */
    private static final byte[] leftTab = new byte[] {3, 3, 3, 4, 0};
    /**
     * Together with leftTab, upTab and downTab, maps each of the five map tabs to its neighbour:
     * onKey uses upTab for key 2, downTab for key 8, leftTab for key 4 and this table for key 6.
     * From tab 0 these give 2, 1, 3 and 4; from tab 4, key 6 leads to 3.
     */
    private static final byte[] rightTab = new byte[] {4, 4, 4, 0, 3};
    private static final byte[] upTab = new byte[] {2, 0, 1, 2, 2};
    private static final byte[] downTab = new byte[] {1, 2, 0, 1, 1};

    /** The tab currently selected. */
    private int selectedTab;

    /**
     * Twice the tab title height, set by buildTabs. paintTabs moves tabOffset 10 pixels per paint
     * toward 0 on map screens and toward this value on widget screens, so the tab label slides up
     * into view and back down.
     */
    private static int slideMax;

    /**
     * Progress of the current camera move from 0 to 1024; advanceMove adds elapsed milliseconds
     * and snaps to exactly 1024 on arrival, and every caller tests for a value below 1024 to know
     * whether a move is still running.
     */
    private int moveProgress;

    /**
     * Camera centre in the fixed-point form of ArrayUtil.toFixed. paintWorld converts it back and
     * subtracts half the screen to find the top-left corner.
     */
    private int cameraX;

    /**
     * Camera centre row, in the same fixed-point form as cameraX.
     */
    private int cameraY;

    /**
     * Fixed-point end point of the current camera move, written only by startMove; advanceMove
     * copies it into the camera on arrival. targetY is its row.
     */
    private int targetX;

    private int targetY;

    /**
     * Fixed-point point where the current move began; advanceMove weights it by 1024 minus the
     * progress, so it dominates early in the move. startY is its row.
     */
    private int startX;

    private int startY;

    // Action handed to the caller of update().
    private int pendingAction = 0;
    /**
     * Action code returned by update(). onKey blocks key input while it equals 21.
     */
    private int reportedAction = 0;
    /**
     * Menus indexed by widget screen id, with 107 slots. Ids are sparse: only slots a build method
     * has filled are non-null, and setScreen, update and paint index this array directly with
     * screenId, so a screen must be built before it is queued. Slot 48 and the slots after it hold
     * per-player statistics.
     */
    private Menu[] widgets;

    // Slide screen fields.
    private int slideOffset;

    /**
     * True while a freshly launched widget screen zooms in; updateSlide derives slideOffset from
     * slideElapsed while it is set.
     */
    private boolean sliding;

    /**
     * Direction of the sideways slide between reel screens: 1 after key 4, -1 after key 6 and 0
     * when no slide runs; paintSlide uses it to place the old and the new menu.
     */
    private int slideDir;

    /**
     * Pixels still to travel in the sideways slide; updateSlide subtracts 35 per frame, so a 240
     * pixel slide ends after 7 frames.
     */
    private int slideDistance;

    /**
     * Reel screen being left, painted beside the new one while slideDir is not 0.
     */
    private int transitionFrom;

    /**
     * Loaded once in load step 1 and handed to the world in step 2; releaseImages clears it so the
     * next load reads it again.
     */
    private static Image backgroundImage;

    /**
     * Image tiled over the whole screen by paintWorld when its overlay flag is set; loaded in the
     * same step as backgroundImage.
     */
    private static Image overlayImage;
  
    /**
     * Correct answers counted during one visit. It is handed to advanceBy when the result screen
     * 2 is closed and reset when a new visit starts.
     */
    private int attemptCount;

    /**
     * World player browsed on screen 1002 and asked about in the guessing flow. Keys 4 and 6 wrap
     * it through 0 to playerCount minus 1, and clampPlayer resets it to 0 when the count shrinks
     * below it.
     */
    private int playerIndex;

    /**
     * Event index currently asked about; showNextResult sets it from the browsed player's
     * pickRandomFlag, where -1 means nothing is left, and values below 5 are continued differently
     * from the rest on screens 3 and 4.
     */
    private int resultCode;
    
    /** Content width and height. */
    public static int contentWidth;

    public static int contentHeight;

    private int panelX;

    /**
     * Names of the save slots, listed by buildSaveList; the row for slot i returns i, which
     * updateMain uses to send saveIds[i] with action 9. Both arrays are read at the same index,
     * and a slot whose name equals the current world name gets no row.
     */
    public String[] saveSlots;

    public String[] saveIds;

    /**
     * Whether the focused player is drawn flipped; focusCurrentPlayer sets it and places the
     * camera on the player's other side, and paintPopup passes it to paintFrame as the border
     * style.
     */
    private boolean flipped;

    /**
     * Milliseconds until a chosen answer is evaluated, or negative when none is pending. Answering
     * sets 1500; updateMain counts down except on pause screen 99, and paintPopup shows the
     * feedback box while it is at least 300, so for the first 1200 milliseconds.
     */
    private int timerTicks = -1;

    /**
     * Text drawn in the feedback box; set together with chosenAnswer.
     */
    private String overlayMessage;

    /**
     * Answer picked on screen 5 or 6: 1 from soft key action 2 and 2 from action 7. On screen 5 it
     * is compared with the player's event value; on screen 6 it is stored with setFlag.
     */
    private int chosenAnswer;

    /**
     * Arguments for the action code update returns; each handler writes them together with the
     * code, for example the typed save name with action 9, the two form fields with action 7 or
     * the selected table index with action 13.
     */
    public String args[] = new String[3];

    /**
     * Per reel slot 0 to 4, the widget row that shows the equipped mark, so an equip can clear the
     * old row's icon and mark the new one. Allocated once and kept across buildReels calls.
     */
    private int[] markedRows;

    /** The resource ids of the sprites. */
    private int[] spriteIds;

    /** Camera waypoints of the intro, in tiles. */
    private static final int[][] stepTable = new int[][]{
        {23, 21}, {19, 23}, {13, 25}, {9, 26}
    };

    /**
     * Index of the stepTable waypoint the camera is heading to during intro pans and on screen 42.
     */
    private int stepIndex;

    /**
     * Milliseconds spent in the current intro pan or on screen 1004; intro pans stop taking new
     * waypoints after 4000.
     */
    private int stepTime;

    /**
     * Title-only menus drawn as the label at the bottom of the map, indexed by tab; entry 11 shows
     * the browsed player's name on screen 1002.
     */
    private Menu[] tabs;

    /**
     * Banner with the world name and level, drawn across the top by paint while isOverlayActive
     * holds; only built for an online world.
     */
    private Menu overlayWidget;

    private boolean overlayShown;

    /**
     * Milliseconds the banner stays; update counts it down only while the banner is active and
     * clears overlayShown when it reaches 0.
     */
    private int overlayTimer;

    /**
     * Two light kinds per map tile taken from the world, at indexes 2i and 2i+1 for tile i; 0
     * means no light, 1 and 2 choose their own sprites and any other value a third.
     */
    private byte[] lightTypes;

    /**
     * Picture on the help screen, loaded the first time buildHelp runs and dropped by
     * releaseImages.
     */
    private static Image helpImage;

    /**
     * Events shown in a row by showNextResult; it is raised on each call and the flow ends with
     * the summary once it passes 5.
     */
    private int repeatCount;

    /**
     * Name typed on screen 77, set when action 6 is requested from that screen.
     */
    public static String enteredName;

    /**
     * Screen that login screen 101 returns to through its back key, stored by requestAction and
     * the game menu rows that need a login.
     */
    private int savedScreen;

    /**
     * Set on the first visit to the tab screen with an online world, so the session count grows
     * once per instance.
     */
    private boolean tallied;

    /**
     * Set when screen 102 opens form 93, so that form's back key returns to 102 once instead of
     * going to 82.
     */
    private boolean askedOnce;

    /**
     * Screen reached by the back key of error screen 104 and message screen 105.
     */
    private int errorScreen;

    /**
     * Label for the hint's extra soft key, or null when the hint has none.
     */
    private String hintSub;

    /**
     * Which handler the hint's key 102 runs: 5 requests action 5, 6 goes online, 25 opens the news
     * link, and -1 means none.
     */
    private int hintKind;

    /**
     * Milliseconds since the zoom-in began; updateSlide reads it before adding the frame time, and
     * its effect caps at 512.
     */
    private int slideElapsed;

    /**
     * True while the camera flies to a player before a popup opens; onKey ignores keys on 1002
     * during it, advanceMove runs at double speed and paint draws only the world.
     */
    private boolean moving;

    /**
     * Set by onKey when select is pressed on the tab screen and handled by the next update, so tab
     * actions run inside update instead of inside the key event. Being static, it is shared by all
     * instances.
     */
    private static boolean selectPressed;

    /**
     * Half the player height plus 5, set in the final load step; paintHud places its bars with it.
     */
    private int panelY;

    /**
     * False while the player is not registered: then the end of the 1004 pan, or select on it,
     * opens screen 43 instead of returning to the map.
     */
    public boolean canReturn = true;

    /**
     * Downward offset of the tab label in pixels, between 0 and slideMax; it starts at slideMax so
     * the label rises into view.
     */
    private int tabOffset;

    /**
     * When set and online, tab 3 first shows offer screen 76 and then clears the flag; a submit on
     * form 83 clears it too.
     */
    public static boolean showIntro;

    /**
     * Lets pickHint check for a gift only on its first call with an online world outside mode 1.
     */
    public static boolean firstRun = true;

    /** The font used for content. */
    public static TextFont font;

    /** The alt font for headers and footers. */
    public static TextFont altFont;

    /**
     * Makes paintHud draw the intro panel only on the first frame of each zoom-in; it is rearmed
     * once slideOffset returns to 0.
     */
    private static boolean panelShown = true;

    public MenuScreen() {
        // Leaves 14 pixels on each side plus the border twice: on a 240 pixel wide screen with a
        // border of 4, contentWidth is 240 - 28 - 8 = 204. The height also leaves out the soft key
        // bar and 56 pixels.
        contentWidth = Device.width() - 28 - (Utils.borderSize() << 1);
        contentHeight = (Device.height() - Device.softKeyHeight() - 56) - (Utils.borderSize() << 1);
    }

    /**
     * Marks the sprites this menu draws so later load steps fetch them; it must run after step 0
     * allocates the flags. Ids passed to requireOptional end as flag 5 once loaded and are kept by
     * releaseImages, while required ones end as 2 and are freed.
     */
    private void markSprites() {
        Avatar.requireSprites(this);

        requireSprite(3);
        requireSprite(248);
        requireSprite(239);
        requireSprite(240);
        requireSprite(241);
        requireSprite(242);
        requireSprite(243);
        requireSprite(244);
        requireSprite(245);
        requireSprite(251);
        requireSprite(252);
        requireSprite(249);
        requireSprite(250);
        requireSprite(253);
        requireSprite(254);
        requireSprite(259);
        requireSprite(258);
        requireSprite(267);
        requireOptional(257);
        requireSprite(266);
        requireSprite(263);
        requireSprite(262);
        requireOptional(264);
        requireSprite(260);
        requireSprite(256);
        requireSprite(255);
        requireSprite(261);
        requireSprite(265);
        requireOptional(268);
        requireSprite(269);
    }

    /**
     * Picks at most one hint and shows it on popup screen 8, else goes straight to map tab 0.
     * Sources are tried in order: a gift on the first online run, pending news, an even chance to
     * suggest going online when registered with an offline world, then a random choice. hintSub
     * and hintKind record the optional extra action that key 102 runs from screen 8.
     */
    private void pickHint() {
        String hint = null;
        hintSub = null;
        hintKind = -1;

        if (DCTreat.online && DCTreat.mode != 1) {
            if (firstRun) {
                // giftShown is set whatever the result, so the gift check runs once per world;
                // when there is no gift, setGift(false) is stored.
                if (!DCTreat.world.giftShown) {
                    if (DCTreat.world.hasGift(true)) {
                        hint = Device.text(401);
                        hintSub = Device.text(244);
                        hintKind = 5;
                    } else {
                        DCTreat.world.setGift(false);
                    }
                    DCTreat.world.giftShown = true;
                }
                firstRun = false;
            }
        }

        if (hint == null) {
            if (DCTreat.hasNews) {
                // Pending news is shown once: the flag is cleared as soon as the text is taken.
                DCTreat.hasNews = false;
                hint = DCTreat.newsText;
                if (DCTreat.newsAction != null) {
                    hintSub = DCTreat.newsAction;
                    hintKind = 25;
                }
            }
        }

        if (DCTreat.online) {
            if (hint == null) {
                if (DCTreat.player.isRegistered() &&
                    DCTreat.mode != 1) {
                    if (!DCTreat.world.isOnline() && Utils.random() % 2 == 0) {
                        hint = Device.text(526);
                        hintSub = Device.text(228);
                        hintKind = 6;
                    }
                }
            }
        }
        
        if (hint == null) {
            // A value 0 to 8 picks the fallback: 0 extras, 1 invites, 2 to 4 news, 5 the online
            // world, 6 and 7 fixed texts. Each branch also needs its feature, so for example
            // outcome 3 with news disabled, or outcome 8, leaves hint null and opens tab 0.
            int outcome = Utils.random() % 9;
            if (DCTreat.extrasEnabled && outcome == 0) {
                hint = Device.text(517);
            } else if (DCTreat.online &&
                       DCTreat.world.isOnline() &&
                       DCTreat.inviteEnabled && outcome == 1) {
                if (DCTreat.world.invites > 0) {
                    hint = Device.text(518);
                } else {
                    hint = Device.text(519);
                }
            } else if (DCTreat.newsEnabled && outcome >= 2 && outcome <= 4) {
                hint = DCTreat.newsText;
                if (DCTreat.newsAction != null) {
                    hintSub = DCTreat.newsAction;
                    hintKind = 25;
                }
            } else if (DCTreat.online && DCTreat.world.isOnline() && outcome == 5) {
                hint = Device.text(523);
            } else if (outcome == 6) {
                hint = Device.text(522);
            } else if (outcome == 7) {
                hint = Device.text(521);
            }
        }

        // An empty hint counts as none.
        if (hint != null && hint.length() > 0) {
            String name = DCTreat.player.name;
            // A non-empty name gets a leading space before it is put into the template; a null or
            // empty name goes in as it is.
            if (DCTreat.player.name != null && DCTreat.player.name.length() > 0) {
                name = " " + name;
            }
            String safeText = Device.format(hint, new String[] { name });
            // Screen 8 is rebuilt each time. With an extra action, soft key 102 takes slot 0 and
            // the close key 14 moves to slot 1; it is laid out to half the screen height because
            // screens 0 to 8 are drawn as popups.
            widgets[8] = newWidget(2, 1, -1);
            widgets[8].setItem(0, 1, safeText, null, 0);
            widgets[8].setSoftKey(14, 0);
            if (hintSub != null) {
                Device.setSoftKeyLabel(102, hintSub);
                widgets[8].setSoftKey(102, 0);
                widgets[8].setSoftKey(14, 1);
            }
            widgets[8].layout(contentWidth, Device.height() >> 1);
            nextScreen = 8;
        } else {
            // Without a hint the map opens directly; enterTab may still queue the daily message
            // instead.
            enterTab(0, false);
        }
    }

    /**
     * Creates a new widgets array, so every menu not rebuilt here is gone, then builds the group
     * chosen by part (1 status, 2 reels, 3 game, 4 settings, 5 options, 6 levels, 7 help) or all
     * of them for -1. The menus after the groups, including main screen 74, are built on every
     * call. It reads the sprite table, so it runs after the load steps have fetched the sprites.
     */
    private void buildWidgets(int part) {
        widgets = new Menu[107];

        if (part == -1 || part == 2) {
            buildReels();
        }

        if (part == -1 || part == 4) {
            buildSettings();
        }

        if (part == -1 || part == 1) {
            buildStatus();
        }

        if (part == -1 || part == 3) {
            buildGame();
        }

        if (part == -1 || part == 6) {
            buildLevelMenu();
        }

        if (part == -1 || part == 5) {
            buildOptions();
        }

        if (part == -1 || part == 7) {
            buildHelp();
        }

        // The character creation screens are built only for unregistered players.
        if (!DCTreat.player.isRegistered()) {
            if (widgets[36] == null) {
                buildSideMenu();
            }
        }

        widgets[46] = makeMenu(269, 270, null, 2, 7);

        if (DCTreat.online) {
            widgets[21] = makeMenu(407, 406, null, 1, 0);

            // Screens 40 and 41 are needed only when the world is offline or mode is 1.
            if (!DCTreat.world.isOnline() ||
                DCTreat.mode == 1) {
                widgets[40] = makeMenu(410, 411, null, 2, 7);
                widgets[41] = makeMenu(410, 412, null, 2, 7);
            }
        }
        
        widgets[65] = makeMenu(508, -1, null, 1, 0);
        
        // Game main screen.
        int y = 0;
        // y counts rows of screen 74, so rows close up when optional entries are left out. Without
        // portal, extras and invites the five rows return 508, 1001, 78, 75 and 17.
        if (DCTreat.portalEnabled) {
            widgets[74] = newWidget(0, 8, 524);    
        } else {
            widgets[74] = newWidget(0, 8, -1);
        }
        
        if (DCTreat.portalEnabled) {
            String message = null;
            Sprite icon = sprites[266];
            // The promotion row is added only when the platform returns text for it.
            message = Device.promotion().text();
            if (message != null) {
                // The last argument is the id returned when the row is picked; updateMain's case
                // 74 turns a few ids into actions and opens any other id as a screen.
                widgets[74].setIconItem(y++, 0, message, icon, 518);
            }
        }
        if (DCTreat.portalEnabled) {
            widgets[74].setIconItem(y++, 0, Device.text(525), sprites[260], 508);
        } else {
            widgets[74].setIconItem(y++, 0, Device.text(370), sprites[260], 508);
        }
        widgets[74].setIconItem(y++, 0, Device.text(378), sprites[258], 1001);
        if (DCTreat.extrasEnabled) {
            widgets[74].setIconItem(y++, 0, Device.text(251), sprites[266], 507);
        }
        if (DCTreat.inviteEnabled) {
            widgets[74].setIconItem(y++, 0, Device.text(256), sprites[265], 502);
        }
        widgets[74].setIconItem(y++, 0, Device.text(267), sprites[256], 78);
        widgets[74].setIconItem(y++, 0, Device.text(427), sprites[263], 75);
        widgets[74].setIconItem(y, 0, Device.text(375), sprites[259], 17);

        // The height leaves room for the logo that paintCenter draws above screen 74, the margins
        // and the soft key bar.
        widgets[74].layout(contentWidth - 30, (Device.height() -
                (DCTreat.logo.getHeight() + 10) - 8 - Device.softKeyHeight()));
        widgets[74].setSoftKey(0, 0);
        widgets[74].setSoftKey(6, 1);

        if (DCTreat.online) {
            widgets[42] = makeMenu(456, 457, null, 12, 13);
        } else {
            widgets[42] = makeMenu(456, 458, null, 12, 13);
        }

        widgets[43] = makeMenu(459, 460, null, 12, 0);

        widgets[44] = makeMenu(461, 462, null, 1, 0);

        // Offer screens 76 and 77 exist only while showIntro is set.
        if (DCTreat.online && showIntro) {
            widgets[76] = makeMenu(448, 449, null, 2, 7);
            widgets[77] = newWidget(0, 2, 451);
            // Picking row 1 returns 504 (0x1F8); with a non-empty input that requests action 6 and
            // stores the name in enteredName.
            widgets[77].setInput(0, 0, "", Device.text(497), null, 20, 0);
            widgets[77].setItem(1, 0, Device.text(496), null, 504);
            widgets[77].setSoftKey(1, 0);
            widgets[77].setSoftKey(5, 1);
            widgets[77].layout(contentWidth, contentHeight);
        }

        if (DCTreat.online) {
            widgets[19] = makeMenu(447, 400, null, 2, 7);
            widgets[20] = makeMenu(513, 399, null, 2, 7);

            widgets[100] = makeMenu(556, 557, null, 1, 0);
            widgets[101] = makeMenu(447, 559, null, 1, 5);
            widgets[102] = makeMenu(528, 561, null, 2, 7);
            widgets[103] = makeMenu(528, 284, null, 1, 0);
        }

        // Screen 99 is the pause dialog queued by pause: one row and only key 15, which returns to
        // previousScreen; slot 1 is cleared with -1.
        widgets[99] = new Menu();
        widgets[99].init(1, 1, 3);
        widgets[99].setItem(0, 1, Device.text(280), null, 0);
        widgets[99].layout(contentWidth, contentHeight);
        widgets[99].setSoftKey(15, 0);
        widgets[99].setSoftKey(-1, 1);
               
        if (DCTreat.portalEnabled) {
            // Property 10 is the link opened by key 20 on screen 70; when it is missing or
            // "nolink", screen 70 gets no key in slot 0.
            String link = Device.property(10);
            if (link != null && !link.equals("nolink")) {
                widgets[70] = makeMenu(252, 253, null, 20, 5);
            } else {
                widgets[70] = makeMenu(252, 266, null, 0, 5);
            }
        }
    }

    /**
     * Builds the character creation screens: prompt 36, body choice 16 and, online only, name
     * entry 90, choice screen 80 and the two-field form 83. Row 0x53 on screen 80 opens form 83
     * through the default id handling in updateMain.
     */
    private void buildSideMenu() {
        widgets[36] = makeMenu(408, 409, null, 1, 5);

        widgets[16] = newWidget(0, 3, 362);
        // Changing these choices returns 501 and 500, which updateMain writes into the player's
        // generation and bodyVariant at once.
        widgets[16].setChoice(0, Device.text(366),
                         null, new String[]
            {
            Device.text(367), Device.text(368)}, null, 501);
        String[] numbers = new String[] {
            Device.text(364), Device.text(365)};
        // Half the usable height, since paintSlide draws screen 16 in the lower part above the
        // player's avatar.
        int dataHeight = (Device.height() - Device.softKeyHeight()) >> 1;
        widgets[16].setChoice(1, Device.text(363), null, numbers, null, 500);
        widgets[16].layout(contentWidth, dataHeight);
        widgets[16].setSoftKey(4, 0);
        widgets[16].setSoftKey(10, 1);

        if (DCTreat.online) {
            widgets[90] = newWidget(0, 1, 470);
            widgets[90].setInput(0, 0, null, Device.text(450), null, 12, 0);
            widgets[90].layout(contentWidth, contentHeight);
            widgets[90].setSoftKey(3, 0);
            widgets[90].setSoftKey(5, 1);

            widgets[80] = newWidget(0, 2, 456);
            widgets[80].setItem(0, 0, Device.text(463), null, 16);
            widgets[80].setItem(1, 0, Device.text(464), null, 0x53);
            widgets[80].layout(contentWidth, contentHeight);
            widgets[80].setSoftKey(0, 0);
            widgets[80].setSoftKey(5, 1);

            widgets[83] = new Menu();
            widgets[83].init(0, 3, 0);
            widgets[83].setTitle(Device.text(488), null, 1);
            widgets[83].setInput(0, 0, "", Device.text(450), null, 12, 0);
            widgets[83].setInput(1, 3, "", Device.text(489), null, 4, 0);
            widgets[83].setItem(2, 0, Device.text(488), null, 0x1FD);
            widgets[83].setSoftKey(0, 0);
            widgets[83].setSoftKey(5, 1);
            widgets[83].layout(contentWidth, Device.height() -
                ((Device.softKeyHeight() + 4) << 1));
            widgets[83].activate();
        }
    }

    /**
     * Help screen 17: text, picture, text, with only the back key 5 in slot 1.
     */
    private void buildHelp() {
        Menu helpMenu = new Menu();
        helpMenu.init(1, 3, 1);
        helpMenu.setTitle(Device.text(375), null, 1);
        
        String message = null;
        if (DCTreat.portalEnabled) {
            // With the portal enabled the template gets an extra text preceded by the two
            // characters backslash and n; otherwise the placeholder is filled with nothing.
            message = Device.format(Device.text(376),
                                    new String[] {
                        "\\n" + Device.text(613)});
        } else {
            message = Device.format(Device.text(376),
                                    new String[] {
                        ""});
        }
        helpMenu.setItem(0, 1, message, null, 0);

        if (helpImage == null) {
            helpImage = Device.loadImage(0x10073);
        }
        helpMenu.setItem(1, 1, null,
                         new Image[] {helpImage}, 0);

        helpMenu.setItem(2, 1, Device.text(377), null, 0);
        helpMenu.setSoftKey(5, 1);
        helpMenu.layout(contentWidth,
                        contentHeight);
        widgets[17] = helpMenu;
    }

    /**
     * Options screen 78: the volume slider in row 4 and an entry in row 8 that returns 37, which
     * updateMain opens as screen 37; that screen's wording depends on whether the game is online.
     */
    private void buildOptions() {
        Menu optionMenu = newWidget(0, 20, 267);
        addTitle(optionMenu);
            
        optionMenu.setIconItem(8, 0, Device.text(276), sprites[268], 37);
        if (DCTreat.online) {
            widgets[37] = makeMenu(277, 278, null, 2, 7);
        } else {
            widgets[37] = makeMenu(277, 279, null, 2, 7);
        }

        Utils.updateOptions();
        optionMenu.layout(contentWidth, contentHeight);
        optionMenu.setSoftKey(0, 0);
        optionMenu.setSoftKey(5, 1);
        widgets[78] = optionMenu;
    }

    /**
     * Screen 75 lists up to seven information entries, each opening screen 26 plus its index, then
     * optional entries in rows 10 to 12 opening 23, 24 and 25. The back keys of these screens
     * return to 75.
     */
    private void buildLevelMenu() {
        widgets[75] = newWidget(0, 13, 427);

        // Title and detail text ids in pairs; entry i uses pairs[2i] and pairs[2i+1], so entry 2
        // uses 13 and 12. Only the first 14 values are read.
        int[] pairs = {
              9, 8, 11, 10, 13, 12, 15, 14, 17, 16, 19, 18, 21, 20,
              -2, -2, -2, -2, -2, -2};
        
        for (int i = 0; i < 7; i++) {
            buildStatLine(i, pairs[i << 1], pairs[(i << 1) | 1]); 
        }
        
        widgets[75].setIconItem(10, 0, Device.text(428), sprites[263], 23);
        if (DCTreat.online) {
            widgets[23] = makeMenu(428, 429, null, 0,
                                   5);
        } else {
            widgets[23] = makeMenu(428, 430, null, 0,
                                   5);
        }

        if (DCTreat.inviteEnabled && DCTreat.online) {
            widgets[75].setIconItem(11, 0, Device.text(431), sprites[263], 24);
            widgets[24] = makeMenu(431, 432, null, 0, 5);
        }

        if (DCTreat.online) {
            widgets[75].setIconItem(12, 0, Device.text(433), sprites[263], 25);
            widgets[25] = makeMenu(433, 434, null, 0, 5);
        }

        widgets[75].layout(contentWidth, contentHeight);
        widgets[75].setSoftKey(0, 0);
        widgets[75].setSoftKey(5, 1);        
    }

    /**
     * Builds the status and guessing screens: 22 and the player screens 0 to 6 are popups laid out
     * to half the screen height, 10 edits the nickname and 9 confirms it.
     */
    private void buildStatus() {
        widgets[22] = makeMenu(371, 413, null, 12, 5);

        // Screen 0 is filled per player by showPlayerPanel before it is shown.
        widgets[0] = makeMenu(371, -1, null, 2, 7);
        widgets[0].layout(contentWidth, Device.height() >> 1);
        
        widgets[1] = newWidget(2, 1, 415);
        widgets[1].setItem(0, 1,
                          Device.format(Device.text(416),
                        new String[] {
                    ("" + DCTreat.player.name),
                    ("" + DCTreat.player.getNickname())}),
                            null, 0);
        widgets[1].setSoftKey(1, 0);
        widgets[1].layout(contentWidth, Device.height() >> 1);

        // Screens 5 and 6 ask about an event; their actions 2 and 7 pick answers 1 and 2.
        widgets[5] = makeMenu(417, -1, null, 2, 7);
        widgets[5].layout(contentWidth, Device.height() >> 1);

        widgets[6] = makeMenu(419, -1, null, 2, 7);
        widgets[6].layout(contentWidth, Device.height() >> 1);

        // Screens 3 and 4 report a right or wrong answer; key 12 continues the flow and key 28
        // jumps to the summary.
        widgets[3] = makeMenu(420, 421, null, 12, 28);
        widgets[3].layout(contentWidth, Device.height() >> 1);
        widgets[4] = makeMenu(422, 423, null, 12, 28);
        widgets[4].layout(contentWidth, Device.height() >> 1);
        
        widgets[2] = makeMenu(426, -1, null, 1, 0);
        widgets[2].layout(contentWidth, Device.height() >> 1);

        widgets[10] = newWidget(0, 2, 380);
        widgets[10].setInput(0, 1,
                               DCTreat.player.getNickname(),
                            Device.text(392), null, 0XFF, 1);
        widgets[10].layout(contentWidth, Device.height() >> 1);
        widgets[10].setSoftKey(1, 0);
 
        widgets[9] = makeMenu(391, 394, null, 1, 0);
    }

    /**
     * Builds game menu 68 and its sub-screens. The row list depends on online state and mode 1;
     * row 3 and pay table 69 are always built, and row 6 only with extras.
     */
    private void buildGame() {
        widgets[45] = makeMenu(373, 414, null, 12, 5);

        widgets[68] = newWidget(0, 8, 437);
        if (DCTreat.online) {
            if (DCTreat.inviteEnabled && DCTreat.mode != 1 &&
                DCTreat.world.isOnline()) {
                widgets[68].setItem(0, 0, Device.text(381), null, 502);
            }

            if (DCTreat.mode == 1) {
                // Row 1 is left out only when the session id is an empty string; a null id still
                // adds it.
                if ((Network.sessionId != null && Network.sessionId.length() > 0) ||
                    Network.sessionId == null) { 
                    widgets[68].setItem(1, 0, Device.text(513), null, 41);
                }
            } else {
                widgets[68].setItem(1, 0, Device.text(385), null, 10);
                widgets[68].setItem(2, 0, Device.text(527), null, 0x201);
                
                // Screens 93 to 98, 66, 38 and the save list exist only online outside mode 1.
                widgets[98] = makeMenu(528, 543, null, 2, 7);  
                widgets[94] = makeMenu(528, 537, null, 1, 0);
                widgets[95] = makeMenu(528, 538, null, 1, 0);
                widgets[97] = new Menu();
                widgets[97].init(0, 2, 0);
                widgets[97].setTitle(Device.text(528), null, 1);
                widgets[97].setItem(0, 0,
                                 Device.text(539), null, 0x5D);
                widgets[97].setItem(1, 0,
                                 Device.text(540), null, 0x60);
                widgets[97].setSoftKey(0, 0);
                widgets[97].setSoftKey(5, 1);
                widgets[97].layout(contentWidth, contentHeight);
            
                widgets[93] = new Menu();
                widgets[93].init(0, 3, 0);
                widgets[93].setTitle(Device.text(528), null, 1);
                widgets[93].setInput(0, 2, Device.property(8),
                                     Device.text(487), null, 12, 0);
                widgets[93].setItem(1, 0,
                                     Device.text(486), null, 0x1FE);
                widgets[93].setSoftKey(0, 0);
                widgets[93].setSoftKey(5, 1);
                widgets[93].layout(contentWidth, contentHeight);

                widgets[96] = new Menu();
                widgets[96].init(0, 3, 0);
                widgets[96].setTitle(Device.text(528), null, 1);
                widgets[96].setInput(0, 3, "", Device.text(489), null, 4, 0);
                widgets[96].setItem(1, 0,
                                     Device.text(486), null, 0x202);
                widgets[96].setSoftKey(0, 0);
                widgets[96].setSoftKey(5, 1);
                widgets[96].layout(contentWidth, contentHeight);
            
                // Row 4 returns 504, which opens the save list or the login screen; row 5 returns
                // 0x42, opening screen 66 or the login screen.
                widgets[68].setItem(4, 0, Device.text(383), null, 0x1F8);
                widgets[68].setItem(5, 0, Device.text(382), null, 0x42);
                widgets[66] = newWidget(0, 2, 382);
                widgets[66].setInput(0, 1, "", Device.text(387), null, 0x18, 0);
                widgets[66].setSoftKey(1, 0);
                widgets[66].setSoftKey(5, 1);
                widgets[66].setItem(1, 0, Device.text(382),
                                    null, 0x1F7);
                widgets[66].layout(contentWidth, contentHeight);

                widgets[38] = makeMenu(389, 390, null, 2, 7);

                buildSaveList();
            }
        }

        widgets[68].setItem(3, 0, Device.text(384), null, 0x45);

        // The pay table (screen 69) is built as part of this group, and again on the return from the
        // card game.
        buildPayTable();

        if (DCTreat.extrasEnabled) {
            widgets[68].setItem(6, 0, Device.text(251), null, 0x1FB);
        }

        widgets[68].setSoftKey(0, 0);
        widgets[68].setSoftKey(5, 1);
        widgets[68].layout(contentWidth, contentHeight);
    }

    /**
     * Adds information entry index to screen 75 and builds its detail screen 26 plus index, unless
     * the detail text is empty; then both the row and the screen are skipped. Entry 6 gets online
     * extras appended to its text.
     */
    private void buildStatLine(int index, int titleId, int detailId) {
        String message = Device.text(detailId);
        if (message != null && message.length() > 0) {
            if (index == 6) {
                if (DCTreat.online) {
                    message += Device.text(436);
                }
                if (DCTreat.online && DCTreat.inviteEnabled) {
                    message += Device.text(435);
                }    
            }
            widgets[75].setIconItem(index, 0, Device.text(titleId), sprites[263], 26 + index);
            widgets[26 + index] = makeMenu(titleId, -1, null, 0, 5);
            widgets[26 + index].setItem(0, 1, message, null, 0);
            widgets[26 + index].layout(contentWidth, contentHeight);
        }
    }

    /**
     * Puts the volume slider in row 4 of an options menu, starting at Device.volume(); moving it
     * returns 0x66, which updateMain uses to apply, save and sample the volume.
     */
    public static void addTitle(Menu menu) {
        menu.setSlider(4, Device.text(272), sprites[264], Device.volume(), 5, 0X66);
    }

    /**
     * Builds a one-row text dialog titled by text id title, with message text id or none for -1,
     * formatted with replacements when given, and laid out to the content size. A key of 0 leaves
     * its slot empty; submitKey goes into slot 1 and rightKey into slot 0.
     */
    public static Menu makeMenu(int title, int message,
                                String[] replacements, int rightKey,
                                int submitKey) {
        Menu menu = newWidget(1, 1, title);
        if (message != -1) {
            String phrase = Device.text(message);
            if (replacements != null) {
                phrase = Device.format(phrase, replacements);
            }
            menu.setItem(0, 1, phrase, null, 0);
        }
        menu.layout(contentWidth, contentHeight);
        if (submitKey != 0) {
            menu.setSoftKey(submitKey, 1);
        }
        if (rightKey != 0) {
            menu.setSoftKey(rightKey, 0);
        }
        return menu;
    }

    /**
     * Builds screen 85 and the player's own statistics at 48. Online it adds player list 86, whose
     * rows open the statistics screens 0x30 + i for each other player with a positive total;
     * offline row 1 opens 48 directly.
     */
    public final void buildSettings() {
        widgets[85] = newWidget(0, 5, 452);
        widgets[85].setItem(0, 0, Device.text(0X202), null, 0X204);
        widgets[48] = buildPlayerMenu(0);
        // Show player scores.
        if (DCTreat.online) {
            widgets[85].setItem(1, 0, Device.text(454),
                                null, 0x56);

            // One row for the player and one per other player, plus a spare; other players without
            // a total keep empty rows.
            widgets[86] = newWidget(0, 2 + DCTreat.world.playerCount, 0);
            widgets[86].setTitle(Device.text(0X1EB), null, 1);
            widgets[86].setItem(0, 0, Device.text(495), null, 0x30);

            if (DCTreat.world.isOnline()) {
                for (int i = 1; i < DCTreat.world.playerCount; i++) {
                    if (DCTreat.world.player(i).getTotalCount() > 0) {
                        widgets[86].setItem(i, 0,
                                            DCTreat.world.player(i).name,
                                            null, 0x30 + i);
                        widgets[0x30 + i] = buildPlayerMenu(i);
                    }
                }
            }
            widgets[86].setSoftKey(0, 0);
            widgets[86].setSoftKey(5, 1);
            widgets[86].layout(contentWidth, contentHeight);
        } else {
            widgets[85].setItem(1, 0,
                                Device.text(0x1EF), null,
                                0x30);
        }
        
        if (DCTreat.online && DCTreat.mode != 1) {
            widgets[85].setItem(2, 0,
                     Device.text(490), null, 0x1FF);
        }

        widgets[85].setSoftKey(0, 0);
        widgets[85].setSoftKey(5, 1);
        widgets[85].layout(contentWidth, contentHeight);
    }

    /**
     * Statistics menu for player: two passes over DCTreat.tagNames, the first counting tags with a
     * positive count to size the menu, the second writing one row per such tag in the same
     * enumeration order. With 3 such tags len is 5 and the menu gets 6 rows, of which 0 to 2 are
     * filled. With none, player 0 gets a placeholder line.
     */
    private static Menu buildPlayerMenu(int player) {
        Menu menu = new Menu();
        int len = 2;
        if (DCTreat.tagNames != null) { 
            Enumeration e = DCTreat.tagNames.keys();
            while (e.hasMoreElements()) {
                Integer k = (Integer) e.nextElement();
                Vector v = null;
                if ((v = (Vector) DCTreat.tagNames.get(k)) != null) {
                    int count = DCTreat.world.player(player).
                                getCount(k.intValue());
            
                    if (count > 0) 
                        len++;               
                }
            }
        }
     
        menu.init(2, len + 1, 0);        
        if (player == 0) {
            menu.setTitle(Device.text(0x1EF), null, 1);
            if (len == 2)
                menu.setItem(0, 1, Device.text(560), null, 0);
        } else {
            menu.setTitle(DCTreat.world.playerName(player),
                          null, 1);
        }
        
        if (DCTreat.tagNames != null && len > 2) { 
            Enumeration e = DCTreat.tagNames.keys();
            int row = 0;
            while (e.hasMoreElements()) {
                Integer k = (Integer) e.nextElement();
                Vector v = null;
                if ((v = (Vector) DCTreat.tagNames.get(k)) != null) {
                    String name = (String) v.elementAt(0);
                    ((Integer) v.elementAt(1)).intValue();
                    int count = DCTreat.world.player(player).
                                getCount(k.intValue());
            
                    if (count > 0) {            
                        // Each row names the tag, the first element of its vector, and shows the
                        // player's count for it.
                        String message = Device.format(Device.text(0x1B8),
                                                       new String[] {
                                    name, ("" + count)});

                        menu.setItem(row++, 1, message, null, 0);               
                    }
                }
            }
        }
                
        menu.layout(contentWidth, contentHeight);
        menu.setSoftKey(5, 1);

        return menu;
    }

    /**
     * Pay table screen 69: title, five stars filled up to the world level, and below level 5 a
     * progress bar toward the next level. Outside mode 1 it also shows the world code and gets key
     * 0x1D, which requests action 5.
     */
    public final void buildPayTable() {
        widgets[69] = new Menu();
        widgets[69].init(1, 7, 1);
        if (DCTreat.mode != 1) {
            widgets[69].setTitle(DCTreat.world.name,  
                                 null, 1);
        } else {
            widgets[69].setTitle(Device.text(0x1F8),
                                 null, 1);            
        }
        
        int level = DCTreat.world.level;
        // A new mutable image starts white, so it is filled with the menu colour first; it is five
        // star widths plus 2 pixels each wide and 3 pixels taller than a star.
        Image stars = Image.createImage(5 * (DCTreat.starFull.width() + 2),
                                        DCTreat.starFull.height() + 3);
        Graphics g = stars.getGraphics();
        g.setColor(0xB2B74E);
        g.fillRect(0, 0, stars.getWidth(), stars.getHeight());
        // Starting at the anchor offset puts the first star's left edge at 0; stars below the
        // level are full, so level 3 gives three full and two empty stars.
        int x = DCTreat.starFull.anchorX();
        for (int i = 0; i < 5; i++) {
            if (i < level) { 
                DCTreat.starFull.paint(g, x, 0);
            } else {
                DCTreat.starEmpty.paint(g, x, 0);
            }
            x += DCTreat.starFull.width() + 2;
        }
        widgets[69].setItem(2, 1, null, new Image[] {stars}, 0);

        if (level < 5) {
            widgets[69].setItem(3, 1, Device.text(501), null, 0);
            Image levelImage = Image.createImage(DCTreat.barEmpty.width() + 2, DCTreat.barEmpty.height() + 3);
      
            // Fill width is the share of the level limit already earned: with limitsHigh[1] of
            // 28500 and 14250 points remaining, width is barWidth * 14250 / 28500, half the bar.
            int targetValue = DCTreat.world.levelTarget();
            int remaining = targetValue - DCTreat.world.points;
            int width;
            
            if (DCTreat.mode != 1 &&
                DCTreat.world.isOnline()) {
                width = DCTreat.barWidth * (limitsHigh[level] - remaining) / limitsHigh[level];
            } else {
                width = DCTreat.barWidth * (limitsLow[level] - remaining) / limitsLow[level];
            }

            g = levelImage.getGraphics();
            g.setColor(0xB2B74E);
            g.fillRect(0, 0, levelImage.getWidth(), levelImage.getHeight());
            DCTreat.barEmpty.paint(g, DCTreat.barEmpty.anchorX(), 0);
            // Clipping to width shows the full bar only over the earned part, with the empty bar
            // visible to its right.
            g.setClip(0, 0, width, DCTreat.barEmpty.height());
            DCTreat.barFull.paint(g, DCTreat.barEmpty.anchorX(), 0);
            widgets[69].setItem(4, 1, null,
                                new Image[] {levelImage}, 0);
        }

        if (DCTreat.mode != 1) {
            widgets[69].setItem(5, 1,
                                Device.format(Device.text(500), new String[] {
                            DCTreat.world.code}),
                                null, 0);
            widgets[69].setItem(6, 1, Device.text(0X266), null, 0);
            widgets[69].setSoftKey(0x1D, 0);
        }
        widgets[69].setSoftKey(5, 1);
        widgets[69].layout(contentWidth, contentHeight);
    }

    /**
     * Save list 67: one row per slot at the slot's own index, then a row returning 89 that opens
     * name entry 89, and a last row returning 505, which requests action 10. Also builds entry
     * screen 89, whose picked row with a non-empty name requests action 9 with that name.
     */
    private void buildSaveList() {
        int extra = 2;
        if (saveSlots != null) {
            extra = 2 + saveSlots.length;
        }
        widgets[67] = newWidget(0, extra, 393);
        if (saveSlots != null) {
            for (int i = 0; i < saveSlots.length; i++) {
                // The current world's own slot is skipped, which leaves its row empty.
                if (!saveSlots[i].equals(DCTreat.world.name)) {
                    widgets[67].setItem(i, 0, saveSlots[i], null, i);
                }
            }
        }
        widgets[67].setItem(extra - 2, 0,
                            Device.text(398), null, 89);
        widgets[67].setItem(extra - 1, 0,
                            Device.text(499), null, 0x1F9);
        widgets[67].setSoftKey(0, 0);
        widgets[67].setSoftKey(5, 1);
        widgets[67].layout(contentWidth, contentHeight);

        widgets[89] = newWidget(0, 2, -1);
        widgets[89].setTitle(Device.text(0X1F0), null, 1);
        widgets[89].setInput(0, 0,
                             "", Device.text(0X1F1), null, 0X18, 0);
        widgets[89].setItem(1, 0, Device.text(0X1F0),
                            null, 0X1F8);
        widgets[89].setSoftKey(0, 0);
        widgets[89].setSoftKey(5, 1);
        widgets[89].layout(contentWidth, contentHeight);
    }

    /**
     * Fills reel screens 11 to 15, one per item slot, with every named item of that slot. An
     * item's row is its running count within the slot, so the first item lands in row 1. Items
     * beyond unlockedCount get the lock icon and a locked row; unlocked ones get the new icon, the
     * equipped mark or no icon. Screen 104 is the message shown when a locked item is picked.
     */
    public final void buildReels() {
        if (markedRows == null) {
            markedRows = new int[5];
        }

        int[] counts = new int[5];
        for (int i = 11; i < 16; i++) {
            widgets[i] = newWidget(0, 15, 0);
            widgets[i].setTitle(Avatar.slotName(i - 11), null, 1);
        }

        for (int j = 0; j < Avatar.itemCount(); j++) {
            String name = DCTreat.player.getItemName(j);
            if (name.length() > 0) {
                int slot = DCTreat.player.itemSlot(j);
                counts[slot]++;
                if (j > DCTreat.player.unlockedCount()) {
                    widgets[11 + slot].setIconItem(counts[slot], 0, name, sprites[241], j);
                    widgets[11 + slot].setLocked(counts[slot], 1);
                } else {
                    Sprite icon = null;
                    // A new item shows the new icon instead of the equipped mark, and then
                    // markedRows is not updated for it.
                    if (Avatar.isBitSet(j)) {
                        icon = sprites[242];
                    } else {
                        // The equipped item is the one whose index equals the slot's row from
                        // getRow; its row is remembered so the mark can be moved later.
                        boolean selected = (DCTreat.player.getRow(slot) == j); 
                        if (selected) {
                            icon = sprites[240];
                            markedRows[slot] = counts[slot];
                        }
                    }
                    widgets[11 + slot].setIconItem(counts[slot], 0, name, icon, j);
                }
            }
        }

        for (int i = 11; i < 16; i++) {
            widgets[i].layout(contentWidth,
                              ((Device.height() - Device.softKeyHeight()) >> 1));
            widgets[i].setSoftKey(0, 0);
            widgets[i].setSoftKey(10, 1);      
        }

        widgets[0x68] = makeMenu(515, 516, null, 0, 5);
    }

    /**
     * Creates a menu with format and row count, titled by text id titleIndex unless it is -1;
     * layout and keys are left to the caller.
     */
    private static Menu newWidget(int format, int rows,
                                  int titleIndex) {
        Menu menu = new Menu();
        menu.init(format, rows, 0);
        if (titleIndex != -1) {
            menu.setTitle(Device.text(titleIndex), null, 1);
        }
        return menu;
    }

    /**
     * Number of loading steps: 0 to 2 prepare, 3 to 274 fetch sprites 0 to 271, and 275 builds the
     * menus. loadStep returns the next step, so loading is complete once it returns 276.
     */
    public static int spriteCount() {
        return 276;
    }

    /**
     * Runs one loading step and returns the step to run next. Step 0 reads the sprite id table and
     * marks needed sprites, step 1 loads the two static images, step 2 loads the world and marks
     * its tile sprites, steps 3 to 274 fetch one sprite each, and any later step builds all
     * widgets and tabs and chooses the first screen. Steps must run in order since each uses what
     * the earlier ones set.
     */
    public final int loadStep(int step) {
        if (step == 0) {
            if (sprites == null) {
                sprites = new Sprite[272];
            }
            DCTreat.player.sprites = sprites;

            // Entry 0 is never read and stays 0. An IOException is swallowed, leaving the
            // remaining ids 0, which the fetch steps skip.
            DataInputStream in = Device.openStream(0x4003D);
            try {
                spriteIds = new int[272];
                spriteFlags = new byte[272];
                for (int i = 1; i < 272; i++) {
                    spriteIds[i] = in.readInt();
                }
                in.close();
            } catch (IOException e) {
            }
            
            // Flag values used here: 0 unmarked, 1 required, 4 optional, and 2 or 5 once a
            // required or optional sprite is loaded; entries at 3 are cleared back to 0.
            for (int i = 0; i < sprites.length; i++) {
                if (spriteFlags[i] == 3) {
                    sprites[i] = null;
                    spriteFlags[i] = 0;
                }
            }   
            markSprites();
        } else if (step == 1) {
            if (backgroundImage == null) {
                backgroundImage = Sprite.loadImage(0x30020, 0, 0X01);
            }
            if (overlayImage == null) {
                overlayImage = Sprite.loadImage(0x3001E, 0, 0X01);
            }
        } else if (step == 2) {
            DCTreat.world.load(sprites, backgroundImage);
            lightTypes = DCTreat.world.lights;
            int[][] tiles = DCTreat.world.tiles;
            // Each of the 110 map tiles with a nonzero kind marks the sprite for that kind, so the
            // sprites shown on this map get fetched.
            for (int i = 0; i < 110; i++) {
                if (tiles[i][0] != 0) {
                    requireSprite(Player.spriteIndex(tiles[i][0]));
                }
            }
        } else if (step < (spriteCount() - 1)) {
            // Loads one sprite per step; empty entries are skipped.
            int i = step - 3;    
            // Skips ahead over ids of 0 or -1, nulling those sprites, until an entry with a real
            // id is reached, which costs one step whether or not it is loaded. Example: step 10
            // reads index 7; if ids 7 and 8 are 0, the loop stops at index 9 and returns 13.
            // Reaching step 275 returns it, so the next call builds the menus.
            do {
                if (spriteIds[i] != -1 && spriteIds[i] != 0) {
                    if (spriteIds[i] == -1) {
                        sprites[i] = null;
                    } else if (i == 240 || i == 259 ||
                               i == 258 || i == 267 || i == 257 || i == 266 ||
                               i == 263 || i == 262 || i == 264 || i == 260 ||
                               i == 256 || i == 255 || i == 261 || i == 268 ||
                               i == 269 || i == 265 ||
                               i == 240 || i == 241 || i == 242) {
                        // Only marked sprites are loaded; a sprite already present is kept and
                        // just gets its loaded flag.
                        if (spriteFlags[i] == 1 || spriteFlags[i] == 4) {
                            if (sprites[i] == null) {
                                // These menu sprites are built from three references to the same
                                // frame data, and only sprite 261 passes true as the second
                                // argument.
                                short[] data = Sprite.loadFrames(spriteIds[i]);
                                sprites[i] = new Sprite(new short[][]
                                {data, data, data}, i == 261);
                            }
                            // Required sprites end at 2, which releaseImages frees, and optional
                            // ones at 5, which it keeps.
                            if (spriteFlags[i] == 1) {
                                spriteFlags[i] = 2;
                            } else {
                                spriteFlags[i] = 5;
                            }                        
                        }
                    } else {
                        if (spriteFlags[i] == 1 ||
                            spriteFlags[i] == 4) {
                            // The nine listed sprites, among them the scroll arrows and the three
                            // light sprites, are created with loop set.
                            boolean loop =
                                    i == 254 || i == 253 ||
                                    i == 251 || i == 252 ||
                                    i == 250 || i == 249 ||
                                    i == 243 || i == 244 || 
                                    i == 245;
                            if (sprites[i] == null) {
                                sprites[i] = new Sprite(Sprite.loadFrames(spriteIds[i]), loop);
                            } 
                            if (spriteFlags[i] == 1) {
                                spriteFlags[i] = 2;                
                            } else {
                                spriteFlags[i] = 5;
                            }    
                        }
                    }
                    return step + 1;
                }
                step++;
                sprites[i] = null;
                i = step - 3;
            } while (step != (spriteCount() - 1));
            return step;
        } else {
            // Final step: panel sizes come from the player height, so the player must be loaded;
            // then all widgets and tabs are built.
            panelX = DCTreat.player.height() + 20;

            panelY = (DCTreat.player.height() >> 1) + 5;
            buildWidgets(-1);
            buildTabs();
            // A screen queued before loading ended is kept; otherwise unregistered players start
            // on main screen 74 with returning disabled and registered ones on hint screen 1000.
            if (nextScreen == -1) {
                if (!DCTreat.player.isRegistered()) {
                    canReturn = false;
                    nextScreen = 74;
                } else {
                    canReturn = true;
                    nextScreen = 1000;
                }
            }

            // A world with its intro pending overrides that choice with an intro pan: 1005 when
            // online and registered, else 1003.
            if (DCTreat.world.intro) {
                if (DCTreat.online &&
                    DCTreat.player.isRegistered()) {  
                    nextScreen = 1005;    
                } else {
                    nextScreen = 1003;
                }
                overlayTimer = 0;
            } else {
                // Select the origin tab.
                moveProgress = 1024;
                // Without an intro the camera is placed on tab 0 with the move already complete,
                // and an online world shows its banner for 10 seconds.
                selectedTab = 0;
                tabs[selectedTab].reset();
                cameraX = ArrayUtil.toFixed(DCTreat.world.tabX(0));
                cameraY = ArrayUtil.toFixed(DCTreat.world.tabY(0));
                if (DCTreat.world.isOnline()) {                      
                    buildPlayerLine();
                    overlayShown = true;
                    overlayTimer = 10000;
                }
            }
        }

        return step + 1;
    }

    /**
     * Builds the banner across the full screen width, only for an online world; the old banner is
     * dropped first.
     */
    private void buildPlayerLine() {
        if (DCTreat.world.isOnline()) {
            overlayWidget = null;
            overlayWidget = new Menu();
            overlayWidget.init(1, 1, 1);
            overlayWidget.setTitle(Device.format(Device.text(510),
                                        new String[] { DCTreat.world.name,
                                    "" + DCTreat.world.level}),
                                 null, 1);
            overlayWidget.layout(Device.width(), Device.height());
        }
    }

    /**
     * Builds the map tab labels: tab width is two thirds of the screen, capped so the side arrows
     * of sprite 251 fit on both sides, or 15/16 of the screen when that sprite is missing.
     * Example: 240 pixels wide with a 12 pixel arrow gives min(160, 216) = 160. Label 11 starts
     * empty and is renamed by updateTabPanel, and the label starts fully pushed down with
     * tabOffset equal to slideMax.
     */
    private void buildTabs() {
        tabLabels = new String[14];
        tabLabels[0] = Device.text(370);
        tabLabels[2] = Device.text(372);
        tabLabels[3] = Device.text(373);
        tabLabels[4] = Device.text(374);
        tabLabels[1] = Device.text(371);
        
        int tabWidth = ((Device.width() / 3) << 1);
        if (sprites[251] != null) {
            tabWidth = Math.min(tabWidth,
                                Device.width() -
                                (sprites[251].width() << 1));
        } else {
            tabWidth = Device.width() - (Device.width() >> 4);
        }
        tabs = new Menu[15];
        for (int i = 0; i < 14; i++) {
            tabs[i] = new Menu();
            tabs[i].init(2, 1, 1);
            tabs[i].setTitle(tabLabels[i],
                             null, 1);
            tabs[i].layout(tabWidth, 100);
        }
        
        tabs[11] = new Menu();
        tabs[11].init(2, 1, 1);
        tabs[11].setTitle("", null, 1);
        tabs[11].layout(tabWidth, 100);
 
        slideMax = tabs[0].titleHeight << 1;
        tabOffset = slideMax;
    }

    /**
     * Marks sprite id as required. Ids outside 1 to 271 are ignored, and only an unmarked sprite
     * changes, so an optional or already loaded one keeps its flag.
     */
    public final void requireSprite(int id) {
        if (id <= 0 || id >= 272) {
            return;
        }

        if (spriteFlags[id] == 0) {
            spriteFlags[id] = 1;
        }    
    }

    /**
     * Marks sprite id as optional with flag 4; it is loaded like a required sprite but kept by
     * releaseImages.
     */
    private void requireOptional(int id) {
        if (id <= 0 || id >= 272) {
            return;
        }

        if (spriteFlags[id] == 0) {
            spriteFlags[id] = 4;
        }    
    }

    /**
     * Handles one key event. type 0 events are read by key code and type 3 events by soft key
     * index; nothing happens while a screen switch is pending. Widget screens pass keys to the
     * current menu, except slide keys on reel screens and submit on the name screens; map screens
     * move the tab selection, browse players or skip intro pans.
     */
    public final void onKey(int type, int key) {
        if (nextScreen != -1) {
            return;
        }
        int code = Device.keyCode(key);
        
        boolean select =
            (type == 0) &&
            (code == Canvas.KEY_NUM5);
        // action is key 5 with no command bound to it in slot 1; select additionally counts soft
        // key index 0 below.
        boolean action =
            (select) &&
            (Device.commandFor(key, 1) == null);

        boolean action2 = false;
        if (type == 3) {
            int id = Device.softKeyIndex(key);
            select |= (id == 0);
            // Soft key indexes 2 and 3 form the second action, used to leave the map screens.
            action2 = (id == 2 || id == 3);
        }

        if (screenId < 1000) {
            if (type == 0) {
                if (isReelScreen(screenId)) {
                    // Keys 4 and 6 switch to the neighbouring reel screen instead of reaching the
                    // menu.
                    if (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6) {
                        beginSlide(code);
                        return;
                    }
                }
            }

            // On name screen 90, the action key or a type 3 event with key 1 applies the typed
            // name if it has at least 3 characters; shorter names are ignored but the key is still
            // consumed.
            if ((action || (type == 3 && key == 1)) &&
                screenId == 90) {
                String name = widgets[90].inputText(0);
                if (name.length() >= 3) {
                    applyName(name);
                }
                return;
            }
            if ((action || (type == 3 && key == 1)) &&
                screenId == 10) {
                submitName();
                return;
            }
            // Keys are dropped while action 19 waits to be reported or while the last reported
            // action is 21, which the options screen's back key sends.
            if (pendingAction == 19 || reportedAction == 21) {
                return;
            }
    
            if (screenId != -1) {
                widgets[screenId].onKey(key, type);
            }
        } else {
            if (screenId == 1001) {
                if (select) {
                    selectPressed = true;
                    return;
                }

                if (type == 0) {
                    // In mode 1 tab 1 is skipped by applying the same move again: from tab 0, key
                    // 8 leads to 1 and then to downTab[1] = 2.
                    if (code == Canvas.KEY_NUM2) {
                        selectedTab = upTab[selectedTab];
                        if (DCTreat.mode == 1 &&
                            selectedTab == 1) {
                            selectedTab = upTab[selectedTab];
                        }
                    } else if (code == Canvas.KEY_NUM8) {
                        selectedTab = downTab[selectedTab];
                        if (DCTreat.mode == 1 &&
                            selectedTab == 1) {
                            selectedTab = downTab[selectedTab];
                        }
                    } else if (code == Canvas.KEY_NUM4) {
                        selectedTab = leftTab[selectedTab];
                        if (DCTreat.mode == 1 &&
                            selectedTab == 1) {
                            selectedTab = leftTab[selectedTab];
                        }
                    } else if (code == Canvas.KEY_NUM6) {
                        selectedTab = rightTab[selectedTab];
                        if (DCTreat.mode == 1 &&
                            selectedTab == 1) {
                            selectedTab = rightTab[selectedTab];
                        }
                    }

                    // Every type 0 key, arrow or not, starts a camera move from the current
                    // position to the selected tab and resets its label.
                    startMove(ArrayUtil.fromFixed(cameraX), ArrayUtil.fromFixed(cameraY),
                              DCTreat.world.tabX(selectedTab),
                              DCTreat.world.tabY(selectedTab));
                    tabs[selectedTab].reset();
                } else if (action2) {
                    this.nextScreen = 74;
                }
            } else if (screenId == 1002) {
                // All keys are ignored while the camera flies to the player.
                if (moving) {
                    return;
                }
                if (select &&
                    !moving) {
                    showPlayerPanel();
                    return;
                } 
                if (action2 &&
                    !moving) {
                    enterTab(1, false);
                    return;
                }
                if (type == 0 &&
                    !moving) {
                    if (code == Canvas.KEY_NUM4 || code == Canvas.KEY_NUM6) {
                        if (code == Canvas.KEY_NUM4) {
                            // Browsing wraps: from player 0, key 4 goes to the last player, and
                            // past the last one key 6 returns to 0.
                            if (--playerIndex < 0) {
                                playerIndex = DCTreat.world.playerCount - 1;
                            }
                            updateTabPanel();
                        } else {
                            playerIndex++;
                            if (playerIndex >= DCTreat.world.playerCount) {
                                playerIndex = 0;
                            }
                            updateTabPanel();
                        }
                        startMove(ArrayUtil.fromFixed(cameraX), ArrayUtil.fromFixed(cameraY),
                                  DCTreat.world.playerX(playerIndex),
                                  DCTreat.world.playerY(playerIndex));
                        return;
                    }
                }
            } else if (select) {
                // Select skips an intro pan and goes where its natural end in updateSpecial would
                // lead.
                if (screenId == 1003) {
                    nextScreen = 42;
                } else if (screenId == 1004) {
                    if (!canReturn) {
                        nextScreen = 43;
                    } else {
                        enterTab(0, false);
                    }
                } else if (screenId == 1005) {
                    if (DCTreat.inviteEnabled) {
                        nextScreen = 47;
                    } else {
                        enterTab(0, false);
                    }
                }
            }
        }    
    }

    /**
     * Starts a camera move: places the camera at pixel point cx, cy, stores start and target in
     * fixed-point form and resets progress to 0, so the following advanceMove calls interpolate
     * between them.
     */
    private void startMove(int cx, int cy, int tx, int ty) {
        cameraX = ArrayUtil.toFixed(cx);
        cameraY = ArrayUtil.toFixed(cy);
        startX = cameraX;
        startY = cameraY;
        targetX = ArrayUtil.toFixed(tx);
        targetY = ArrayUtil.toFixed(ty);
        moveProgress = 0;
    }

    /**
     * Queues the neighbouring reel screen and starts the sideways slide. Key 6 moves forward and
     * wraps 15 to 11; key 4 moves back and wraps 11 to 15. The distance is the screen width minus
     * half the side margin.
     */
    private void beginSlide(int code) {
        int next = screenId;
        slideDir = (code == Canvas.KEY_NUM4) ? 1 : -1;
        transitionFrom = screenId;
        slideDistance = Device.width() -
                ((Device.width() - contentWidth) >> 1);
        if (code == Canvas.KEY_NUM6) {
            next = screenId + 1;
            if (next > 15) {
                next = 11;
            }
        } else if (code == Canvas.KEY_NUM4) {
            next = screenId - 1;
            if (next < 11) {
                next = 15;
            }
        }
        nextScreen = next;
    }

    /**
     * Pans the camera to a tab's map position and queues tab screen 1001. checkDaily runs after
     * that, so a daily message (screen 65) replaces 1001 in nextScreen; its key 1 then opens 1001.
     */
    private void enterTab(int tab, boolean clear) {
        startMove(ArrayUtil.fromFixed(cameraX), ArrayUtil.fromFixed(cameraY), DCTreat.world.tabX(tab), DCTreat.world.tabY(tab));
        this.nextScreen = 1001;
        checkDaily();
        this.selectedTab = tab;
        tabs[selectedTab].reset();
    }

    /**
     * Fills popup 0 about the browsed player and flies the camera to it; when the flight ends,
     * update queues screen 1 for player 0 and screen 0 for others. Resets the correct-answer count
     * for this visit.
     */
    private void showPlayerPanel() {
        Avatar player = DCTreat.world.player(playerIndex);
        String text = Device.format(Device.text(0x1D7),
                                    new String[] {
                    player.getNickname()});
        widgets[0].setTitle(player.name, null, 1);
        widgets[0].setItem(0, 1, text, null, 0);
        widgets[0].layout(contentWidth, Device.height() >> 1);
        focusCurrentPlayer();
        attemptCount = 0;
    }

    /**
     * Names tab label 11 after the browsed player, at half the screen width, and restarts sprite
     * 253 from frame 0.
     */
    private void updateTabPanel() {
        tabs[11].setTitle(DCTreat.world.player(playerIndex).name, null, 1);
        tabs[11].layout(Device.width() >> 1, 100);
        sprites[253].setFrame(0);
    }

    /**
     * Summary popup 2: one of four texts chosen by whether the browsed player is registered and
     * whether attemptCount is exactly 1, filled with the count. Closing it adds the count to the
     * player's progress.
     */
    private void showAttempt() {
        String text;
        Avatar player = DCTreat.world.player(playerIndex);
        if (player.isRegistered()) {
            if (attemptCount == 1) {
                text = Device.format(Device.text(0x1DB),
                                     new String[] {
                            ("" + attemptCount)});
            } else {
                text = Device.format(Device.text(0x1DA),
                                     new String[] {
                            ("" + attemptCount)});
            }
        } else {
            if (attemptCount == 1) {
                text = Device.format(Device.text(0x1D9),
                                     new String[] {
                            ("" + attemptCount)});
            } else {
                text = Device.format(Device.text(0x1D8),
                                     new String[] {
                            ("" + attemptCount)});
            }
        }
        
        widgets[2].setTitle(player.name, null, 1);
        widgets[2].setItem(0, 1, text, null, 0);
        widgets[2].layout(contentWidth, Device.height() >> 1);
        nextScreen = 2;
    }

    public static boolean isReelScreen(int screen) {
        return screen >= 11 && screen <= 15;
    }

    /**
     * Turns the selected tab into a screen or action when select was pressed on the map. Tabs 2 to
     * 4 need a registered player and otherwise open prompt 36. Tab 3 chooses among the pay table,
     * the game menu, the offer screen and the offline notice by feature flags, mode and showIntro.
     * busy is cleared so the next screen opens reset.
     */
    private void handleTabAction() {
        busy = false;
        switch (selectedTab) {
            case 0: {
                this.nextScreen = 1001;
                pendingAction = 1;
                break;
            }
            case 1: {
                // Tab 1 opens player browsing 1002 for an online world and notice 22 for an
                // offline one.
                resultCode = 0;
                if (!DCTreat.world.isOnline()) {
                    nextScreen = 22;
                } else {
                    nextScreen = 1002;
                }
                break;
            }
            case 2: { 
                if (!DCTreat.player.isRegistered()) {
                    nextScreen = 36;
                } else {
                    DCTreat.player.saveRows();
                    nextScreen = 11;
                }
                break;
            }
            case 3: {
                if (!DCTreat.player.isRegistered()) {
                    nextScreen = 36;
                } else {
                    if (!DCTreat.extrasEnabled && !DCTreat.online) {
                        nextScreen = 69;
                    } else if (DCTreat.mode == 1) {
                        nextScreen = 68;
                    } else if (showIntro) {
                        nextScreen = 76;
                        showIntro = false;
                    } else if (!DCTreat.world.isOnline()) {
                        nextScreen = 45;
                    } else {
                        nextScreen = 68;
                    }
                }
                break;
            }
            case 4: {
                if (!DCTreat.player.isRegistered()) {
                    nextScreen = 36;
                } else {
                    nextScreen = 85;
                }    
                break;
            }
            case 5: {
                nextScreen = 78;
                break;
            }
            case 6: {
                nextScreen = 75;
                break;
            }
            case 7: {
                nextScreen = 17;
                break;
            }
            case 8: {
                enterTab(8, false);
                pendingAction = 3;
                break;
            }
            case 9: {
                pendingAction = 31;
                break;
            }
            case 10: {
                setInviteText(Device.text(0xFE),
                             Device.text(0x1F7));
                enterTab(10, false);
                pendingAction = 2;
                break;
            }
        }
    }

    /**
     * Shows the next event about the browsed player on screen 5, or the summary once
     * pickRandomFlag returns -1 or more than 5 events were shown in a row. Example: with
     * repeatCount 5 the call raises it to 6 and ends with the summary, resetting it to 0. Events
     * 0, 1 and 3 fill their text with a liked or disliked item, or a name, chosen by whether the
     * event value is 1.
     */
    private void showNextResult() {
        Avatar player = DCTreat.world.player(playerIndex);
        resultCode = player.pickRandomFlag();
        repeatCount++;
        if (resultCode == -1 ||
            repeatCount > 5) {
            repeatCount = 0;
            showAttempt();
        } else {
            widgets[5].setTitle(DCTreat.world.playerName(playerIndex),
                                null, 1);
            String text = Device.text(Avatar.eventTexts[resultCode]);
            if (resultCode == 3) {
                if (player.eventValue(resultCode) ==
                    1) {
                    text = Device.format(text,
                                         new String[] {
                                player.likedItem(4)});
                } else {
                    text = Device.format(text,
                                         new String[] {
                                player.dislikedItem(4)});
                }
            } else if (resultCode == 0) {
                boolean heart = player.eventValue(resultCode) ==
                                1;
                text = Device.format(text,
                                     new String[] {
                            player.pickName(heart)});
            } else if (resultCode == 1) {
                if (player.eventValue(resultCode) ==
                    1) {
                    text = Device.format(text,
                                         new String[] {
                                player.likedItem(2)});
                } else {
                    text = Device.format(text,
                                         new String[] {
                                player.dislikedItem(2)});
                }
            }
            widgets[5].setItem(0, 1, text, null, 0);
            widgets[5].layout(contentWidth, Device.height() >> 1);
            nextScreen = 5;
        }
    }

    /**
     * Runs one frame and returns the action for the caller. Order matters: a queued screen is
     * applied first so this frame works on it, then the slides advance, then the camera flight,
     * the widget screen or the map screen updates, then the banner and shared sprites, and last
     * the action hand-off.
     */
    public final int update(int deltaMillis) {
        if (nextScreen != -1) {
            setScreen(nextScreen);
            nextScreen = -1;
        }
        updateSlide(deltaMillis);

        // During a camera flight the screen itself is not updated. When the flight ends on hint
        // screen 8, setScreen(8) runs while moving is still true, so it sets the widget up without
        // starting another flight; otherwise screen 1 or 0 is queued for the player popups.
        if (moving) {
            if (moveProgress < 1024) {
                advanceMove(deltaMillis);
            } else {
                if (screenId == 8) {
                    setScreen(8);
                } else {
                    if (playerIndex == 0) {
                        nextScreen = 1;
                    } else {
                        nextScreen = 0;
                    }
                }
                moving = false;
            }
        } else if (screenId < 1000) {
            updateMain(deltaMillis);
        } else {
            updateSpecial(deltaMillis);
        }

        // The banner and the gift icon share the top of the screen: the gift sprite animates only
        // while the banner is not shown.
        if (isOverlayActive()) {
            overlayWidget.update(DCTreat.frameTime);
            overlayTimer -= deltaMillis;
            if (overlayTimer <= 0) {
                overlayShown = false;
            }
        } else if (DCTreat.world.hasGift(false)) {
            sprites[261].update(DCTreat.frameTime);
        }

        sprites[254].update(DCTreat.frameTime);
        sprites[253].update(DCTreat.frameTime);
        sprites[243].update(DCTreat.frameTime);
        sprites[244].update(DCTreat.frameTime);
        sprites[245].update(DCTreat.frameTime);
 
        // Each action reaches the caller for exactly one frame. For example, with pendingAction
        // set to 6 and reportedAction 0, this frame returns 6 and clears pendingAction. On the next
        // frame pendingAction (0) again differs from reportedAction (6), so 0 is returned. Any
        // reported action other than 0, 2, 3 and 17 also drops screenId to -1.
        if (pendingAction != reportedAction) {
            reportedAction = pendingAction;
            pendingAction = 0;
            if (reportedAction != 3 && reportedAction != 2 &&
                reportedAction != 0 && reportedAction != 17) {
                screenId = -1;
            }
        }

        return reportedAction;
    }

    /**
     * Per-frame work for the map screens. 1000 runs pickHint, which always queues another screen.
     * 1001 animates the world and tab label, moves the camera and handles a select stored by
     * onKey. 1002 keeps the camera moving to the browsed player. 1003 and 1005 walk the intro
     * waypoints, and 1004 waits after its pan.
     */
    private void updateSpecial(int deltaMillis) {
        switch (screenId) {
            case 1000:
                pickHint();
                break;
            case 1001: {
                DCTreat.world.update(DCTreat.frameTime);
                sprites[251].update(DCTreat.frameTime);
                sprites[252].update(DCTreat.frameTime);
                sprites[250].update(DCTreat.frameTime);
                sprites[249].update(DCTreat.frameTime);

                tabs[selectedTab].update(DCTreat.frameTime);

                if (moveProgress < 1024) {
                    advanceMove(deltaMillis);
                }

                if (selectPressed) {
                    // The select stored by onKey is handled here and then cleared.
                    handleTabAction();
                    selectPressed = false;
                }
                break;
            }
            case 1002: {
                DCTreat.world.update(DCTreat.frameTime);
                tabs[11].update(DCTreat.frameTime);
                advanceMove(deltaMillis);
                break;
            }
            case 1003:
            case 1005: {
                stepTime += deltaMillis;
                if (moveProgress < 1024) {
                    advanceMove(deltaMillis);
                } else {
                    // After each arrival the next waypoint is taken. Waypoints are in tiles,
                    // converted with the 24 by 12 tile size that paintWorld also uses, so {13, 25}
                    // is pixel (312, 300). The walk ends after 4000 milliseconds or once the
                    // camera sits exactly on the last waypoint, which advanceMove's snap to the
                    // target makes possible.
                    stepIndex++;
                    if (stepTime < 4000 &&
                        ((stepTable[3][0] * 24) !=
                         ArrayUtil.fromFixed(cameraX) ||
                         (stepTable[3][1] * 12) !=
                         ArrayUtil.fromFixed(cameraY))) {
                        startMove(ArrayUtil.fromFixed(cameraX),
                                  ArrayUtil.fromFixed(cameraY),
                                  stepTable[stepIndex][0] * 24,
                                  stepTable[stepIndex][1] * 12);
                    } else {
                        // End of the intro: 1003 opens dialog 42; 1005 opens screen 47 when
                        // invites are enabled, else the map.
                        if (screenId == 1003) {
                            nextScreen = 42;
                        } else {
                            if (DCTreat.inviteEnabled) {
                                nextScreen = 47;
                            } else {
                                enterTab(0, false);
                            }
                        }
                    }
                }
                break;
            }
            case 1004: {
                // The wait starts only after the camera arrives. setScreen sets stepTime to 0 when
                // coming from name screen 90, giving a 4 second pause, and to 4000 otherwise, so
                // the screen leaves on arrival.
                if (moveProgress < 1024) {
                    advanceMove(deltaMillis);
                } else {
                    stepTime += deltaMillis;
                    if (stepTime >= 4000) {
                        if (!canReturn) {
                            nextScreen = 43;
                        } else {
                            enterTab(0, false);
                        }
                    }   
                }
                break;
            }
        }
    }

    /**
     * Per-frame work for widget screens: the answer timer, the camera pan behind dialog 42, the
     * current menu's update and the handling of what it returns. actionData[0] is 0 for a soft
     * key, whose id is in actionData[1], and 1 for a picked row, whose action id is there.
     */
    private void updateMain(int deltaMillis) {
        if (timerTicks >= 0) {
            // The timer pauses while the pause dialog 99 is shown.
            if (screenId != 99) {
                timerTicks -= deltaMillis;
            }
            if (timerTicks < 0) {
                // On screen 5 a match with the player's event value counts as correct and opens 3,
                // else 4. On screen 6 the answer is stored as the player's own flag and the next
                // event follows.
                if (screenId == 5) {
                    if (DCTreat.world.player(playerIndex).eventValue(resultCode) == chosenAnswer) {
                        attemptCount++;
                        nextScreen = 3;
                    } else {
                        nextScreen = 4;
                    }
                } else {
                    DCTreat.player.setFlag(resultCode, chosenAnswer);
                    showNextResult();
                }
            }
        } 

        if (screenId == 42) {
            // Dialog 42 keeps panning through the waypoints behind it and stops at the last one.
            if (moveProgress < 1024) {
                advanceMove(deltaMillis);
            } else {
                if (stepIndex < stepTable.length - 1) {
                    stepIndex++;
                    startMove(ArrayUtil.fromFixed(cameraX), ArrayUtil.fromFixed(cameraY), stepTable[stepIndex][0] * 24, stepTable[stepIndex][1] * 12);
                }
            }
        }

        int[] actionData = widgets[screenId].update(DCTreat.frameTime);
        if (actionData != null) {
            // busy is cleared on any action; handlers that should keep the next screen's state set
            // it again.
            busy = false;
        }

        // Soft key actions; a plain break falls through to the name and slot handling below.
        actions: {
            if (actionData != null &&
                actionData[0] == 0) {
                switch (actionData[1]) {
                    // Key 1 mostly returns to the current map tab; the listed screens go to
                    // specific screens or actions instead.
                    case 1: {
                        if (screenId == 44) {
                            canReturn = true;
                            enterTab(0, false);
                            pendingAction = 20;
                        } else if (screenId == 7) {
                            nextScreen = 68;
                        } else if (screenId == 9) {
                            nextScreen = 68;
                        } else if (screenId == 36) {
                            if (DCTreat.online) {
                                nextScreen = 0x50;
                            } else {
                                nextScreen = 16;
                            }
                        } else if (screenId == 1) {
                            nextScreen = 1002;
                        } else if (screenId == 2) {
                            // Progress is added even for 0 correct answers, but the score flag is
                            // set only for a positive count; reels are rebuilt when the player has
                            // pending items.
                            if (attemptCount > 0) {
                                DCTreat.scoreChanged = true;
                            }
                            DCTreat.player.advanceBy(attemptCount);
                            if (DCTreat.player.hasPending()) {
                                buildReels();
                            }
                            nextScreen = 1002;
                        } else if (screenId == 101) {
                            pendingAction = 22;
                        } else if (screenId == 65) {
                            nextScreen = 1001;
                        } else {
                            // These screens, including statistics screens 48 to 64, do nothing on
                            // key 1.
                            if (screenId != 83 &&
                                screenId != 16 &&
                                screenId != 82 &&
                                screenId != 66 &&
                                screenId != 89 &&
                                (screenId < 48 || screenId > 64)) {
                                enterTab(selectedTab, true);
                            }
                        }
                        break actions;
                    }
                    case 2: {
                        if (screenId == 46) {
                            Main.getInstance().quitRequested = true;
                        } else if (screenId == 19) {
                            requestAction(5);
                            return;
                        } else if (screenId == 18) {
                            requestAction(5);
                        } else if (screenId == 47) {
                            setInviteText(Device.format(Device.text(0x1DC), new String[] {DCTreat.world.code}),
                                         Device.format(Device.text(0x1F6), new String[] {DCTreat.world.code}));
                            enterTab(0, false);
                            pendingAction = 2;
                        } else if (screenId == 40 ||
                                   screenId == 41 || screenId == 20) {
                            // Going online from screens 40, 41 or 20: mode 0, no login detour and
                            // action 6.
                            DCTreat.mode = 0; 
                            DCTreat.loginRequired = false;
                            pendingAction = 6;
                        } else if ((screenId == 5 ||
                                    screenId == 6) && timerTicks <= 0) {
                            // An answer is taken only when none is pending; soft keys are cleared
                            // so no second answer arrives during the 1500 millisecond wait.
                            timerTicks = 1500;
                            chosenAnswer = 1;
                            overlayMessage = Device.text(228);
                            Device.clearSoftKeys();
                        } else if (screenId == 0) {
                            // Before asking, the browsed player is initialised from DCTreat.player
                            // through initFromOther.
                            DCTreat.world.player(playerIndex).initFromOther(DCTreat.player);
                            showNextResult();
                        } else if (screenId == 37) {
                            // Key 2 on screen 37 drops the banner and reports action 4.
                            overlayWidget = null;
                            overlayShown = false;
                            pendingAction = 4;
                        } else if (screenId == 76) {
                            nextScreen = 77;
                        } else if (screenId == 102) {
                            buildPrompt();
                            askedOnce = true;
                            nextScreen = 93;
                        }
                        break actions;
                    }
                    case 5: {
                        // Back keys set busy so the screen they return to keeps its state instead
                        // of being reset.
                        busy = true;
                        if (screenId == 90) {
                            nextScreen = 16;
                        } else if (screenId == 80) {
                            nextScreen = 42;
                        } else if (screenId == 78) {
                            nextScreen = 74;
                            // Leaving options reports action 21, and onKey drops keys while it is
                            // the last reported action.
                            pendingAction = 21;
                        } else if (screenId == 17 || screenId == 75 || screenId == 70) {
                            nextScreen = 74;
                        } else if (screenId == 89) {
                            nextScreen = 67;
                        } else if (DCTreat.online && (screenId == 67 || screenId == 82 ||
                                                      screenId == 69 || screenId == 66)) {
                            nextScreen = 68;
                        } else if (!DCTreat.online && screenId == 69) {
                            if (!DCTreat.extrasEnabled) {
                                enterTab(selectedTab, true);
                            } else {
                                nextScreen = 68;
                            }
                        } else if (screenId == 97 || screenId == 98) {
                            nextScreen = 82;
                        } else if (screenId == 96) {
                            nextScreen = 97;
                        } else if (screenId == 93) {
                            // From form 93, account state 0 returns to 102 once if that screen
                            // opened the form, else to 82; other states go to 97.
                            if (DCTreat.accountState() == 0) {
                                if (askedOnce) {
                                    askedOnce = false;
                                    nextScreen = 102;
                                } else {
                                    nextScreen = 82;
                                }
                            } else {
                                nextScreen = 97;
                            }
                        } else if (screenId == 23 || screenId == 24 || screenId == 25 ||
                                   (screenId >= 26 && screenId <= 35)) {
                            nextScreen = 75;
                        } else if (screenId == 86) {
                            nextScreen = 85;
                        } else if (screenId >= 48 && screenId <= 64) {
                            if (DCTreat.online && DCTreat.mode != 1) {
                                nextScreen = 86;
                            } else {
                                nextScreen = 85;
                            }
                        } else if (screenId == 36) {
                            nextScreen = 42;
                        } else if (screenId == 104 || screenId == 105) {
                            // Error and message screens return to the screen stored in
                            // errorScreen.
                            nextScreen = errorScreen;
                        } else if (screenId == 83) {
                            nextScreen = 80;
                        } else if (screenId == 92) {
                            nextScreen = 91;
                        } else if (screenId == 101) {
                            // Back from login screen 101 returns to the screen that needed the
                            // login.
                            nextScreen = savedScreen;
                        } else if (screenId == 91) {
                            // Back from screen 91 reports action 15 and returns to settings 85.
                            pendingAction = 15;
                            nextScreen = 85;
                        } else {
                            // Any other back key returns to the current map tab.
                            enterTab(selectedTab, true);
                        }
                        break actions;
                    }
                    case 6: {
                        nextScreen = 46;
                        break actions;
                    }
                    case 7: {
                        if (screenId == 46) {
                            nextScreen = 74;
                        } else if (screenId == 37) {
                            nextScreen = 78;
                        } else if (screenId == 19 ||
                                   screenId == 20) {
                            nextScreen = 1004;
                            pendingAction = 20;
                        } else if ((screenId == 5 ||
                                    screenId == 6) && timerTicks <= 0) {
                            timerTicks = 1500;
                            overlayMessage = Device.text(233);
                            chosenAnswer = 2;
                            Device.clearSoftKeys();
                        } else if (screenId == 76) {
                            if (!DCTreat.player.isRegistered()) {
                                nextScreen = 36;
                            } else {
                                if (!DCTreat.world.isOnline()) {
                                    nextScreen = 41;
                                }
                            }
                        } else if (screenId == 0) {
                            nextScreen = 1002;
                        } else if (screenId == 102) {
                            nextScreen = 103;
                        } else {
                            if (screenId == 41) {
                                pendingAction = 20;
                            }                    
                            enterTab(selectedTab, true);
                            return;
                        }
                        break actions;
                    }
                    // Soft key 10 is set on the reel screens and screen 16; its plain break, like
                    // the ones at the end of cases 28 and 30 for other screens, reaches the
                    // handling below the switch.
                    case 10:
                        break;
                    case 12: {
                        if (screenId == 22) {
                            nextScreen = 40;
                        } else if (screenId == 45) {
                            nextScreen = 41;
                        } else if (screenId == 42) {
                            if (DCTreat.online) {
                                nextScreen = 0x50;
                            } else {
                                nextScreen = 16;
                            }
                        } else if (screenId == 43) {
                            nextScreen = 44;
                        } else if (screenId == 3 ||
                                   screenId == 4) {
                            // Continuing after an answer: for an event below 5, another index from
                            // the own player's pickIndex(false) is asked on screen 6; for later
                            // events, screen 6 asks only if the own flag is still unset. Otherwise
                            // the next event is shown.
                            if (resultCode < 5) {
                                resultCode = DCTreat.player.pickIndex(false);
                                if (resultCode != -1) {
                                    // Screen 6 uses the text id right after the event's own text.
                                    widgets[6].setItem(0, 1, Device.text(Avatar.eventTexts[resultCode] + 1), null, 0);
                                    widgets[6].layout(contentWidth, Device.height() >> 1);
                                    nextScreen = 6;
                                    break actions;
                                }
                            } else {
                                boolean answered = DCTreat.player.isFlagSet(resultCode);
                                if (!answered) {
                                    widgets[6].setItem(0, 1, Device.text(Avatar.eventTexts[resultCode] + 1),
                                                       null, 0);
                                    widgets[6].layout(contentWidth, Device.height() >> 1);
                                    nextScreen = 6;
                                    break actions;
                                }
                            }
                            showNextResult();
                        } else if (screenId == 82) {
                            nextScreen = 97;
                        }
                        break actions;
                    }
                    case 13: {
                        nextScreen = 74;
                        break actions;
                    }
                    case 14: {
                        if (screenId == 8) {
                            enterTab(0, true);
                        }
                        break actions;
                    }
                    case 15: {
                        busy = true;
                        if (screenId == 99) {
                            // Closing the pause dialog: after last action 12 it reports action 3,
                            // after 5 it reports 17 and sets screenId to 85 before the queued
                            // return, and otherwise it just returns. Music restarts except when
                            // returning to 78, 37, 79 or 105, the screens on which setScreen stops
                            // it or which are reached from them.
                            if (DCTreat.lastAction == 12) {
                                pendingAction = 3;
                                nextScreen = previousScreen;
                            } else if (DCTreat.lastAction == 5) {
                                pendingAction = 17;
                                screenId = 85;
                                nextScreen = previousScreen;
                                playRandomSound();
                            } else {
                                nextScreen = previousScreen;
                                if (previousScreen != 78 &&
                                    previousScreen != 37 &&
                                    previousScreen != 79 && previousScreen != 105) {
                                    playRandomSound();
                                }
                            }
                        }
                        break actions;
                    }
                    // Browser.
                    case 20: {
                        if (screenId == 70) {
                            String url = Device.property(10);
                            // Property 10 set to "nolink" opens nothing.
                            if (!url.equals("nolink")) {
                                DCTreat.openUrl(url);
                            }
                        }
                        break actions;
                    }
                    // Case 30 has no break when the screen is not 82, so it continues into case
                    // 28.
                    case 30:
                        if (screenId == 82) {
                            nextScreen = 93;
                            break actions;
                        }
                    case 28: {
                        if (screenId == 3 ||
                            screenId == 4) {
                            repeatCount = 0;
                            showAttempt();
                            break actions;
                        }
                        break;
                    }
                    case 29: {
                        requestAction(5);
                        break actions;
                    }
                    case 102: {
                        // The hint's extra key: kind 5 requests action 5, kind 6 goes online like
                        // key 2 on screen 40, and kind 25 opens the news link; if opening throws,
                        // news is turned off.
                        if (hintKind == 5) {
                            requestAction(5);
                        } else if (hintKind == 6) {
                            DCTreat.mode = 0;
                            DCTreat.loginRequired = false;
                            pendingAction = 6;
                        } else if (hintKind == 25) {
                            try {
                                DCTreat.openUrl(DCTreat.newsUrl);
                            } catch (Exception ex) {
                                DCTreat.newsEnabled = false;
                                DCTreat.hasNews = false;
                            }
                        }
                        break actions;
                    }
                    default:
                        break actions;
                }

                // Confirming screen 16: online without a pending name opens name entry 90, and
                // with one the name is applied and action 18 reported. Offline the player is reset
                // and the pan to the new character starts.
                if (screenId == 16) {
                    if (DCTreat.online) {
                        if (DCTreat.pendingName == null) {
                            nextScreen = 90;
                            return;
                        }
                        applyName(DCTreat.pendingName);
                        DCTreat.pendingName = null;
                        pendingAction = 18;
                        return;
                    }
                    DCTreat.player.reset(true);
                    buildReels();
                    nextScreen = 1004;
                    return;
                }
                // Leaving the reels: new items online outside mode 1 open notice 19 for an online
                // world or 20 otherwise; with new items in other cases action 20 is reported along
                // with the pan 1004.
                if (isReelScreen(screenId)) {
                    if (DCTreat.online &&
                        DCTreat.player.hasNewItems() &&
                        DCTreat.world.isOnline() &&
                        DCTreat.mode != 1) {
                        nextScreen = 19;
                        return;
                    }
                    if (DCTreat.online &&
                        DCTreat.player.hasNewItems() &&
                        DCTreat.mode != 1) {
                        nextScreen = 20;
                        return;
                    }
                    if (DCTreat.player.hasNewItems()) {
                        pendingAction = 20;
                    }
                    nextScreen = 1004;
                    return;
                }
            }
        }

        if (actionData != null &&
            actionData[0] == 1) {
            // A row picked on a reel screen: row ids are item indexes, so one past unlockedCount
            // is locked and opens message 104 with a way back; a different unlocked item is
            // equipped and the mark moved.
            if (screenId >= 11 &&
                screenId <= 15) {
                int index = screenId - 11;
                if (actionData[1] > DCTreat.player.unlockedCount()) {
                    errorScreen = screenId;
                    nextScreen = 0x68;
                } else if (actionData[1] !=
                           DCTreat.player.getRow(index)) {
                    DCTreat.player.setRow(index, actionData[1]);
                    // Move the selection mark to the new item.
                    int oldRow = markedRows[screenId - 11];
                    // The new row is the menu's selection, which produced this action.
                    int newRow = widgets[screenId].selection;

                    widgets[screenId].setIcon(newRow, sprites[240]);
                    widgets[screenId].setIcon(oldRow, null);
                    // Equipping clears the item's new bit so the new icon does not come back.
                    Avatar.setBit(actionData[1], false);
                    markedRows[screenId - 11] = newRow;

                    widgets[screenId].select(newRow);
                    widgets[screenId].layout(widgets[screenId].width,
                                             widgets[screenId].height);
                    widgets[screenId].refresh();               
                }
            } else { 
                switch (screenId) {
                    case 16: {
                        if (actionData[1] == 500) {
                            DCTreat.player.bodyVariant = widgets[16].value(1);
                            return;
                        }
                        if (actionData[1] == 501) {
                            DCTreat.player.generation = widgets[16].value(0);
                            return;
                        }
                        break;
                    }
                    case 66: {
                        if (actionData[1] == 503) {
                            // requestAction may send the player to the login screen instead;
                            // args[0] is written in both cases.
                            requestAction(8);
                            args[0] = widgets[66].inputText(0);
                            return;
                        }
                        break;
                    }
                    case 67: {
                        // Row 89 opens the name entry, 505 requests action 10, and any other row
                        // is a slot index whose id goes with action 9.
                        if (actionData[1] == 89) {
                            nextScreen = actionData[1];
                            return;
                        }
                        if (actionData[1] == 505) {
                            requestAction(10);
                            return;
                        }
                        requestAction(9);
                        args[0] = saveIds[actionData[1]];
                        return;
                    }
                    case 68:
                        // Row 504 opens the save list, rebuilt from saveSlots, or the login screen
                        // first when a login is required.
                        if (actionData[1] == 0x1F8) {
                            if (DCTreat.loginRequired) {
                                savedScreen = screenId;
                                nextScreen = 101;
                            } else {
                                buildSaveList();
                                nextScreen = 67;
                            }
                            break;
                        }
                        if (DCTreat.inviteEnabled &&
                            actionData[1] == 0x1F6) {
                            setInviteText(Device.format(Device.text(0x1DC), new String[] {DCTreat.world.code}),
                                         Device.format(Device.text(0x1F6), new String[] {DCTreat.world.code}));
                            nextScreen = 68;
                            pendingAction = 2;
                            break;
                        } else if (DCTreat.extrasEnabled &&
                                   actionData[1] == 0x1FB) {
                            nextScreen = 68;
                            pendingAction = 3;
                            break;   
                        } else if (actionData[1] == 0x201) {
                            buildPrompt(); 
                            nextScreen = 82;
                            break;
                        } else if (actionData[1] == 0x42) {
                            if (DCTreat.loginRequired) {
                                savedScreen = screenId;
                                nextScreen = 101;
                            } else {
                                nextScreen = actionData[1];
                            }
                            break;
                        } else {
                            nextScreen = actionData[1];
                            break;
                        }
                    case 74:
                        // Main screen rows: 0x1FA requests action 5, 0x1FB reports action 3, 0x1F6
                        // action 2 with invite text, 0x1FC action 1 and 518 action 31; 1001 sends
                        // an unregistered player to intro 1003, and any other id opens that
                        // screen.
                        if (actionData[1] == 0x1FA) {
                            requestAction(5);
                            break; 
                        } else if (DCTreat.extrasEnabled &&
                                   actionData[1] == 0x1FB) {
                            nextScreen = 74;
                            pendingAction = 3;
                            break;   
                        } else if (DCTreat.inviteEnabled &&
                                   actionData[1] == 0x1F6) {
                            setInviteText(Device.text(0xFE), Device.text(0x1F7));
                            nextScreen = 74;
                            pendingAction = 2;
                            // busy keeps screen 74's state when it is reopened after the invite
                            // action.
                            busy = true;
                            break;
                        } else if (actionData[1] == 0x1FC) {
                            nextScreen = 74;
                            pendingAction = 1;
                            break;
                        } else if (actionData[1] == 518) {
                            pendingAction = 31;
                            break;
                        } else if (actionData[1] == 1001 &&
                                   !DCTreat.player.isRegistered()) {
                            nextScreen = 1003;
                            break;
                        } else {
                            nextScreen = actionData[1];
                            break;
                        }
                    case 75: {
                        nextScreen = actionData[1];
                        break;
                    }
                    case 77: {
                        if (actionData[1] == 0x1F8 &&
                            widgets[77].inputText(0).length() > 0) {
                            requestAction(6);
                            enteredName = widgets[77].inputText(0);
                        }
                        break;
                    }
                    case 78: {
                        if (actionData[1] == 0x66) {
                            // Applies the slider's new volume, saves it and plays a sample sound.
                            Device.setVolume(widgets[78].value(4));
                            Device.saveVolume(widgets[78].value(4));
                            Device.playSound(0x10079, 1);
                        } else if (actionData[1] == 0x25) {
                            nextScreen = 37;
                        } else {
                            Utils.updateOptions();
                        }
                        break;
                    }
                    case 79:
                    case 97: {
                        // Row 515 opens screen 96 in account state 2 and requests action 16
                        // otherwise.
                        if (actionData[1] == 515) {
                            if (DCTreat.accountState() == 2) {
                                nextScreen = 96;
                            } else {
                                requestAction(16);
                            }
                            break;
                        }
                        nextScreen = actionData[1];
                        break;
                    }
                    case 0X53: {
                        // The form submits directly, without the login detour of requestAction,
                        // and clears loginRequired and showIntro.
                        if (actionData[1] == 0x1FD) {
                            args[0] = widgets[0X53].inputText(0);
                            args[1] = widgets[0X53].inputText(1);                        
                            pendingAction = 7; 
                            DCTreat.loginRequired = false;
                            showIntro = false;
                        }
                        break;
                    }
                    case 85: {
                        // Row 0x1FF checks registration and world state before requesting action
                        // 12; 0x204 reports action 17 and stays on 85.
                        if (actionData[1] == 0x1FF) {
                            validateAndStart();
                            break;
                        } else if (actionData[1] == 0x204) {
                            nextScreen = 85;
                            pendingAction = 17;
                            break;                       
                        } else {
                            nextScreen = actionData[1];
                            break;
                        }
                    }
                    case 89: {
                        if (actionData[1] == 0x1F8 &&
                            widgets[89].inputText(0).length() > 0) {
                            requestAction(9);
                            args[0] = widgets[89].inputText(0);
                        }
                        break;
                    }
                    case 91: {
                        if (actionData[1] == 0x200) {
                            requestAction(13);
                            // The picked table's index is sent as a string.
                            args[0] = "" + widgets[91].selection;
                        }
                        break;
                    }
                    case 93: {
                        if (actionData[1] == 0x1FE) {
                            args[0] = widgets[93].inputText(0);
                            pendingAction = 11;
                        }
                        break;
                    }
                    case 96: {
                        if (actionData[1] == 0x202) {
                            args[0] = DCTreat.player.name;
                            args[1] = widgets[96].inputText(0);
                            pendingAction = 14;
                        }
                        break;
                    }
                    default: {
                        // Screens without their own case open the returned id as a screen when it
                        // is positive; 0 does nothing.
                        if (actionData[1] > 0) {
                            nextScreen = actionData[1];
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Requests action 12 only for a registered player with an online world; otherwise opens prompt
     * 36 or notice 40.
     */
    private void validateAndStart() {
        if (!DCTreat.player.isRegistered()) {
            nextScreen = 36;
        } else if (!DCTreat.world.isOnline()) {
            nextScreen = 40;
        } else {
            requestAction(12);
        }
    }

    /**
     * Stores a nickname that has a non-space character, shows confirmation 9 with it and marks the
     * name changed; an all-space name is ignored.
     */
    private void submitName() {
        String name = widgets[10].inputText(0);
        if (!hasText(name)) {
            return;
        }
        DCTreat.player.nickname = name;
        String header = Device.format(Device.text(0x18A),
                                      new String[] {
                            DCTreat.player.getNickname()});
        widgets[9].setItem(0, 1, header, null, 0);
        widgets[9].layout(contentWidth, Device.height() >> 1);
        nextScreen = 9;
        DCTreat.nameChanged = true;
    }

    /**
     * True when s has any character other than a space: "  a" gives true, while "   " and "" give
     * false.
     */
    private static boolean hasText(String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) != ' ') {
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the two slide animations by one frame. The zoom-in shrinks slideOffset as
     * slideElapsed grows: offset = min(contentWidth - contentWidth * min(elapsed, 512) / 512,
     * contentWidth - 10). Example: width 200 and 256 milliseconds elapsed give 200 - 100 = 100.
     * The sideways slide drops 35 pixels per frame, independent of the frame time.
     */
    private void updateSlide(int deltaMillis) {
        if (sliding) {
            int maxSpeed = contentWidth;
            int time = Math.min(slideElapsed, 512);
            maxSpeed *= time;
            maxSpeed >>= 9;
            slideElapsed += deltaMillis;
            slideOffset = Math.min(contentWidth - maxSpeed, contentWidth - 10);

            if (slideOffset < 0) {
                slideOffset = 0;
                sliding = false;
            }
        }

        if (slideDir != 0) {
            slideDistance = slideDistance - 35;
            if (slideDistance <= 0) {
                slideDistance = 0;
                slideDir = 0;
            }
        }
    }

    /**
     * Starts the camera flight that precedes a player popup and sets moving. On hint screen 8 the
     * target is player 1, on browsing tab 11 the browsed player, and otherwise coordinates 0, 0
     * before the offsets below.
     */
    private void focusCurrentPlayer() {
        int dx = 0;
        int dy = 0;
        // Hint screen 8 needs a player 1, so a default second player is created and the world
        // saved when it has fewer than two.
        if (screenId == 8) {
            if (DCTreat.world.playerCount < 2) {
                DCTreat.world.setPlayerCount(2);
                DCTreat.world.player(1).generation = 0;
                DCTreat.world.player(1).name = Device.text(0x1A2);
                DCTreat.world.player(1).assignRow(0, 10);
                DCTreat.world.player(1).assignRow(1, 0);
                DCTreat.world.player(1).assignRow(2, 3);
                DCTreat.world.player(1).assignRow(3, 4);
                DCTreat.world.player(1).assignRow(4, 5);
                DCTreat.world.save();
            }
            dx = DCTreat.world.playerX(1);
            dy = DCTreat.world.playerY(1);
            flipped = DCTreat.world.isFlipped(1);
        } else if (selectedTab == 11) {
            dx = DCTreat.world.playerX(playerIndex);
            dy = DCTreat.world.playerY(playerIndex);
            flipped = DCTreat.world.isFlipped(playerIndex);
        }
        // The camera aims a third of the screen width beside the player, to the right normally and
        // to the left when flipped, and above it by half of player height plus half screen.
        // Example: player at row 300, height 40 on a 320 screen gives 300 - (40 + 160) / 2 = 200.
        int tx = dx + Device.width() / 3;
        if (flipped) {
            tx = dx - Device.width() / 3;
        }
        int sh = Device.height() >> 1;
        int ty = dy - ((DCTreat.player.height() + sh) >> 1);
        // The start row is clamped at 0; moving makes advanceMove run at double speed and blocks
        // keys on 1002 until update ends the flight.
        startMove(ArrayUtil.fromFixed(cameraX), Math.max(ArrayUtil.fromFixed(cameraY), 0),
                  tx, ty);
        moving = true;
        Device.clearSoftKeys();
    }

    /**
     * Makes screen current and prepares it: map screens set up their camera move and soft keys,
     * widget screens their zoom-in, reset and editing state. Called by update for queued switches,
     * by refresh, and by update again to finish screen 8 after its flight.
     */
    private void setScreen(int screen) {
        // Reel screens and popups 0 to 8 open without the zoom-in.
        boolean launched = !(isReelScreen(screen)
                                || isPopupScreen(screen));
        int oldScreen = screenId;
        screenId = screen;

        // Leaving a reel clears the new marks of that slot's items, except when going to error 104
        // or pause 99, after which the same reel comes back.
        if (isReelScreen(oldScreen) &&
            screen != 104 && screen != 99) { 
            for (int j = 0; j < Avatar.itemCount(); j++) {
                if (DCTreat.player.itemSlot(j) == (oldScreen - 11) &&
                    Avatar.isBitSet(j)) {
                    widgets[oldScreen].clearNew(j);            
                    Avatar.setBit(j, false);
                }
            }
        }

        if (screen == 1001) {
            // The session count rises once per instance on reaching the map with an online world,
            // capped at 5, and is saved.
            if (DCTreat.world.isOnline() && !tallied) {
                tallied = true;
                if (DCTreat.sessionCount < 5) {
                    DCTreat.sessionCount++;
                }
                Network.save();
            }
            // An autosave notice or, at exactly 5 sessions with account state 0, summary 102
            // replaces the map; screenId is changed directly so the widget set-up at the end
            // applies to it. Raising the count to 6 makes 102 appear only once.
            if (DCTreat.world.autoSaved) {
                DCTreat.world.autoSaved = false;
                screenId = 21;
                launched = false;
            } else {
                if (DCTreat.sessionCount == 5 &&
                    DCTreat.accountState() == 0) {
                    screenId = 102;
                    DCTreat.sessionCount++;
                    Network.save();
                } else {
                    tabs[selectedTab].refresh();
                    Device.clearSoftKeys();
                    Device.setSoftKey(0, 0);
                    Device.setSoftKey(13, 0);
                }
            }
        } else if (screen == 1003) {
            Device.clearSoftKeys();
            Device.setSoftKey(14, 0);
            // Intro pans start at waypoint 0 and head for waypoint 1; updateSpecial takes the
            // rest.
            stepIndex = 1;
            stepTime = 0;
            startMove(stepTable[0][0] * 24,
                      stepTable[0][1] * 12,
                      stepTable[stepIndex][0] * 24,
                      stepTable[stepIndex][1] * 12);
        } else if (screen == 1004) {
            Device.clearSoftKeys();
            Device.setSoftKey(14, 0);
            if (oldScreen == 90) {
                stepTime = 0;
            } else {
                stepTime = 4000;
            }
            startMove(ArrayUtil.fromFixed(cameraX), ArrayUtil.fromFixed(cameraY), DCTreat.world.playerX(0), DCTreat.world.playerY(0)
                      - DCTreat.player.height());
        } else if (screen == 1005) {
            Device.clearSoftKeys();
            Device.setSoftKey(14, 0);
            // Screen 47 is rebuilt with the world name, its text chosen by DCTreat.returning.
            int line = DCTreat.returning ? 0x1FB : 0x1FA;

            widgets[47] = makeMenu(0x1F9, line, new String[] {
                DCTreat.world.name},
                                   2, 7);
            stepIndex = 1;
            stepTime = 0;
            startMove(stepTable[0][0] * 24,
                      stepTable[0][1] * 12,
                      stepTable[stepIndex][0] * 24,
                      stepTable[stepIndex][1] * 12);
        } else if (screen == 1002) {
            // Browsing starts by panning to the browsed player and showing its name in label 11.
            startMove(ArrayUtil.fromFixed(cameraX), ArrayUtil.fromFixed(cameraY),
                      DCTreat.world.playerX(playerIndex),
                      DCTreat.world.playerY(playerIndex));
            Device.clearSoftKeys();
            Device.setSoftKey(0, 0);
            Device.setSoftKey(5, 0);
            updateTabPanel();
            selectedTab = 11;
            tabs[selectedTab].reset();
        } else if (screen != oldScreen &&
                   (screen == 78 || screen == 37 || screen == 79)) {
            Device.stopMusic();
        }

        // Hint screen 8 first flies the camera unless it is already moving; its widget is set up
        // when update calls setScreen again after the flight.
        if (screenId == 8 && !moving) {
            focusCurrentPlayer();
        } else if (screenId < 1000) {         
            if (launched) {
                // A launched screen starts its zoom-in at two thirds of the content width.
                slideOffset = (contentWidth << 1) / 3;
                slideElapsed = 0;
                sliding = true;
            } else {
                slideOffset = 0;
                sliding = false;
            }

            // Unless busy, the menu is reset. With busy set it keeps its state, and busy is
            // cleared except on options 78 or when the last reported action is 2.
            if (!busy) {
                widgets[screenId].reset();
            } else {
                if (screenId != 78 && reportedAction != 2) {
                    busy = false;
                }   
            }
            widgets[screenId].refresh();
            // Screens 10 and 0x5a (90) always open in editing mode, other screens only when they
            // hold an input.
            if (screen == 0x0a || screen == 0x5a) {
                widgets[screenId].setEditing(true);
            } else {
                if (widgets[screenId].hasInput()) {
                    widgets[screenId].setEditing(true);
                }
            }
        }
    }

    /**
     * Moves the camera by the elapsed time: progress grows by deltaMillis, or twice that during a
     * player flight, so at 16 milliseconds per frame a move takes 64 frames, or 32. The start is
     * weighted by 1024 minus progress and the target by progress through Utils.scale; on arrival
     * the camera is set exactly to the target so equality tests on it hold.
     */
    private void advanceMove(int deltaMillis) {
        if (moving) {
            moveProgress += (deltaMillis << 1);
        } else {
            moveProgress += deltaMillis;
        }
        if (moveProgress < 1024) {
            cameraX = (Utils.scale(1024 - moveProgress,
                                   startX) + Utils.scale(moveProgress, targetX)) >> 2;
            cameraY = (Utils.scale(1024 - moveProgress,
                                   startY) + Utils.scale(moveProgress, targetY)) >> 2;
        } else {
            cameraX = targetX;
            cameraY = targetY;
            moveProgress = 1024;
        }
    }

    /**
     * Draws the current screen. Nothing is drawn while a switch is pending, since the new screen
     * is only set up in the next update.
     */
    public final void paint(Graphics g) {
        if (nextScreen != -1) {
            return;
        }

        // Map screens and camera flights draw the world; the tab label is left out during intro
        // pans and flights.
        if (screenId > 1000 || moving) {
            paintWorld(g, false);
            if (screenId != 1003 && screenId != 1004 && screenId != 1005 &&
                !moving) {
                paintTabs(g);
            }
        } else {
            if (isPopupScreen(screenId)) {
                paintPopup(g);
            } else if (isReelScreen(screenId) ||
                    screenId == 16) {
                paintSlide(g);
            } else {
                if (screenId == 104) {
                    Menu.fillGradient(g, 0, 0, Device.width(),
                                      Device.height(), 12285730, 10699793, 4);
                } else {
                    // Other widget screens repaint the world only when DCTreat.repaintWorld is
                    // set, and clear it; the tab label is drawn while it slides away.
                    if (DCTreat.repaintWorld) {
                        DCTreat.repaintWorld = false;
                        paintWorld(g, true);
                    }
       
                    if (tabOffset < slideMax) {
                        paintTabs(g);
                    }
                }
                paintCenter(g);
            }
        }

        // The top banner when active, else the gift sprite when a gift waits.
        if (!isOverlayActive()) {
            if (DCTreat.world.hasGift(false)) {
                sprites[261].paint(g, sprites[261].anchorX(), sprites[261].anchorY());
            }
        } else {
            Utils.drawBorder(g, 0, 0, Device.width(),
                             overlayWidget.titleHeight, 0);
            overlayWidget.paint(g, 0, 0);
        }
    }

    /**
     * The banner shows only on map screens, where isAtRest is false.
     */
    public final boolean isOverlayActive() {
        return overlayShown && !isAtRest();
    }

    /**
     * Popup: the world behind, the menu centred horizontally 10 pixels below the top, and the
     * answer feedback box over it during the first 1200 milliseconds of the answer wait.
     */
    private void paintPopup(Graphics g) {
        paintWorld(g, false);
        int W = widgets[screenId].width;
        int H = widgets[screenId].height;
        int x = (Device.width() - W) >> 1;
        int y = 10;

        paintFrame(g, x, y, W, H, flipped ? Graphics.RIGHT : Graphics.LEFT);
        widgets[screenId].paint(g, x, y);

        // Answer feedback box.
        if (timerTicks >= 300) {
            // The box fills a quarter of the screen height below the middle, on the right half, or
            // 20 pixels from the left with border style 4 when the browsed player is flipped.
            // Example: 240 by 320 gives a 100 by 80 box at (120, 160). Its colour shows which
            // answer was picked.
            int bx = Device.width() >> 1;
            int by = Device.height() >> 1;
            int bw = (Device.width() >> 1) - 20;
            int bh = Device.height() >> 2;
            int border = 8;
            if (DCTreat.world.isFlipped(playerIndex)) {
                bx = 20;
                border = 4;
            }
            if (chosenAnswer == 2) {
                g.setColor(13591605);
            } else {
                g.setColor(8507189);
            }
            g.fillRect(bx, by, bw, bh);
            Utils.drawBorder(g, bx, by, bw, bh, border);
            g.setColor(0);
            int tx = bx + ((bw - font.stringWidth(overlayMessage)) >> 1);
            int ty = by + ((bh - font.height()) >> 1);
            font.drawString(g, overlayMessage, tx, ty, 20);
        }
    }

    /**
     * Centred widget frame; main screen 74 sits below the logo. During the zoom-in the frame
     * shrinks by slideOffset around its centre, to at least 5 pixels, and the contents are drawn
     * only once the offset is 0. Example: 200 by 150 with offset 100 gives 100 by 50.
     */
    private void paintCenter(Graphics g) {
        int W = widgets[screenId].width;
        int H = widgets[screenId].height;
        int x = (Device.width() - W) >> 1;
        int y = (Device.height() - H) >> 1;
        if (screenId == 74) {
            Device.drawImage(g, DCTreat.logo,
                             Device.width() >> 1, 4, 17);
            y = DCTreat.logo.getHeight() + 10 + 4;
        }
        if (slideOffset != 0) {
            int cx = Device.width() >> 1;
            int cy = y + (H >> 1);
            H = Math.max(H - slideOffset, 5);
            y = cy - (H >> 1);
            W = Math.max(W - slideOffset, 5);
            x = cx - (W >> 1);
        }
        paintFrame(g, x, y, W, H, 0);
        if (slideOffset == 0) {
            widgets[screenId].paint(g, x, y);
        }
    }

    /**
     * Reel and body screens sit above the soft keys with a 5 pixel gap; the zoom-in keeps the
     * bottom edge fixed and grows upward.
     */
    private void paintSlide(Graphics g) {
        int W = widgets[screenId].width;
        int H = widgets[screenId].height;
        int x = (Device.width() - W) >> 1;
        int y = Device.height() - Device.softKeyHeight() - H - 5;
        if (slideOffset != 0) {
            y += H;
            H = Math.max(H - slideOffset, 5);
            y -= H;
            W = Math.max(W - slideOffset, 5);
        }
        
        paintHud(g);

        // Paint icon for current slot.
        if (screenId >= 11 && screenId <= 15) {
            // The slot icon frame is the slot index, drawn at the frame's right edge with an arrow
            // on each side of it.
            int index = screenId - 11; 
            int iconX = x + W;
            sprites[239].setFrame(index);
            sprites[239].paint(g, iconX, y - 3);
            int arrowX = iconX - sprites[239].anchorX();
            int arrowY = (y - 3) - sprites[239].anchorY() + (sprites[239].height() >> 1);
            sprites[251].paint(g, arrowX, arrowY);
            arrowX = arrowX + sprites[239].width();
            sprites[252].paint(g, arrowX, arrowY);        
        }

        // During a sideways slide both reels are drawn. With slideDir 1 the new one starts
        // slideDistance to the left of x and moves right to x, while the old one moves from width
        // minus slideDistance off the right edge; slideDir -1 mirrors this. When the menu is
        // contentWidth wide, slideDistance starts at width minus x, so the old reel starts exactly
        // at x.
        if (slideDir == -1) {
            paintFrame(g, (x - (Device.width() - x - slideDistance)), y, W, H, 0);
            widgets[transitionFrom].paint(g, (x - (Device.width() - x - slideDistance)), y);
            paintFrame(g, x + slideDistance, y, W, H, 0);
            widgets[screenId].paint(g, x + slideDistance, y);
        } else if (slideDir == 1) {
            paintFrame(g, x + (Device.width() - x - slideDistance), y, W, H, 0);
            widgets[transitionFrom].paint(g, x + (Device.width() - x - slideDistance), y);
            paintFrame(g, x - slideDistance, y, W, H, 0);
            widgets[screenId].paint(g, x - slideDistance, y);
        } else {
            paintFrame(g, x, y, W, H, 0);
            if (slideOffset == 0) {
                widgets[screenId].paint(g, x, y);
            }
        }   
    }
    
    /**
     * Screens 0 to 8 are popups drawn over the world.
     */
    private static boolean isPopupScreen(int i) {
        return i >= 0 && i <= 8;
    }

    /**
     * Draws the map: the camera centre minus half the screen gives the top-left corner, clamped to
     * the world's pixel size of 24 per column and 12 per row. Example: centre (100, 50) on a 240
     * by 320 screen gives (-20, -110), clamped to (0, 0). paintOverlay tiles overlayImage over the
     * result.
     */
    public final void paintWorld(Graphics g, boolean paintOverlay) {
        int SW = Device.width();
        int SH = Device.height();

        int x = ArrayUtil.fromFixed(cameraX) - (SW >> 1);
        int y = ArrayUtil.fromFixed(cameraY) - (SH >> 1);
        x = Math.min(Math.max(x, 0),
                     ((DCTreat.world.columns * 24) - SW));
        y = Math.min(Math.max(y, 0), 12 *
                     DCTreat.world.rows - SH);
        DCTreat.world.background.paint(g, 0, 0, SW, SH, x, y);

        int[][] tiles = DCTreat.world.tiles;
        for (int i = 0; i < 110; i++) {
            if (tiles[i][0] != 0) {
                int id = Player.spriteIndex(tiles[i][0]);
                Sprite spr = sprites[id];
                if (spr != null) {
                    int ty = tiles[i][2] - y;
                    int tx = tiles[i][1] - x;
                    // A tile sprite is drawn only when its rectangle overlaps the screen.
                    if ((tx - spr.anchorX()) < SW &&
                        (ty - spr.anchorY()) < SH &&
                        (tx - spr.anchorX()) > -spr.width() &&
                        (ty - spr.anchorY()) > -spr.height()) {
                        spr.paint(g, tx, ty);
                    }
                        
                    // Tile kinds 1 to 3 and 45 to 47 hold players: each player on this tile is
                    // drawn at it, whether the tile sprite was visible or not, with the fourth
                    // argument true for kinds 45 to 47 and the fifth true for the browsed player
                    // on 1002.
                    if (tiles[i][0] == 1 ||
                        tiles[i][0] == 2 ||
                        tiles[i][0] == 3 || 
                        tiles[i][0] == 45 ||
                        tiles[i][0] == 46 || 
                        tiles[i][0] == 47) {
                        for (int p = 0; p < DCTreat.world.playerCount; p++) {
                            Avatar player = DCTreat.world.player(p);
                            if (player.tile == i) {
                                player.draw(g, tx, ty,
                                         (tiles[i][0] == 45 ||
                                          tiles[i][0] == 46 ||
                                          tiles[i][0] == 47), screenId == 1002 && p == playerIndex, false);
                            }
                        }
                    } else if (tiles[i][0] == 18 ||
                               tiles[i][0] == 19 || tiles[i][0] == 20) {
                        // Kinds 18 to 20 carry two lights whose positions are read from the
                        // sprite's current frame data, starting two values past the frame offset
                        // and 5 values apart, as x and y relative to the tile.
                        short[] frame = spr.frameData();

                        int offset = spr.frameOffset();

                        offset += 2;
                        int j = i << 1;
                        for (int k = 0; k < 2; k++) {
                            if (lightTypes[j] != 0) {
                                Sprite light = sprites[245];
                                // Light kind 1 uses sprite 243, kind 2 sprite 244 and any other
                                // nonzero kind sprite 245.
                                switch (lightTypes[j]) {
                                    case 1: {
                                        light = sprites[243];
                                        break;
                                    }
                                    case 2: {
                                        light = sprites[244];
                                        break;
                                    }
                                }
                                int ly = ty + frame[offset + 1];
                                int lx = tx + frame[offset];
                                if ((lx - light.anchorX()) < SW &&
                                    (ly - light.anchorY()) < SH &&
                                    (lx - light.anchorX()) >
                                        -light.width() &&
                                    (ly - light.anchorY()) >
                                        -light.height()) {
                                    light.paint(g, lx, ly);
                                }
                            }
                            j++;
                            offset += 5;
                        }
                    }
                }
            }
        }   

        if (paintOverlay) {
            for (int j = 0; j < Device.width();
                    j += overlayImage.getWidth()) {
                for (int k = 0; k < Device.height();
                        k += overlayImage.getHeight()) {
                    Device.drawImage(g, overlayImage, j, k, 20);
                }
            }
        }
    }

    /**
     * Background for reel and body screens: a gradient shortened by twice slideOffset, two bars
     * above the middle, and on these screens the avatar on sprite 3 at a fifth of the screen
     * width, pulled left by slideOffset during the zoom-in.
     */
    private void paintHud(Graphics g) {
        boolean slotScreen = screenId >= 11 && screenId <= 15;
        int overlayOff = Device.width() / 5 - slideOffset;
        int barHeight = 3;
        // cy is a quarter of the usable height plus half the player height. Example: 320 high, 30
        // pixel soft keys and a 40 pixel player give (320 - 30 + 80) / 4 = 92.
        int cy = (Device.height() - Device.softKeyHeight()
                  + (DCTreat.player.height() << 1)) >> 2;
        int barY = cy - panelY - 5;

        // The intro panel is painted once at the start of each zoom-in and rearmed when it
        // finishes.
        if (slideOffset > 0 && panelShown) {
            paintIntroPanel(g);
            panelShown = false;
        }
        if (slideOffset <= 0 && !panelShown) {
            panelShown = true;
        }

        Menu.fillGradient(g, 0, 0, Device.width(),
                          Device.height() - (slideOffset << 1), 
                          12285730, 10699793, 4);
        g.setColor(196, 119, 35);
        g.fillRect(0, cy - panelY, Device.width(), barHeight);
        g.fillRect(0, barY, Device.width(), panelY - 5);

        if (slotScreen || screenId == 16) {
            sprites[3].paint(g, overlayOff,
                             cy);
            DCTreat.player.draw(g,
                                 overlayOff, cy, false, false, true);
        }
    }

    /**
     * Popups use their own gradient colours; style is passed to Utils.drawBorder for the border.
     */
    private void paintFrame(Graphics g, int x, int y, int w, int h, int style) {
        if (isPopupScreen(screenId)) {
            Menu.fillGradient(g, x, y, w, h, 16043373, 16051417, 4);
        } else {
            Menu.fillGradient(g, x, y, w, h, 10397814, 12632627, 4);   
        }
        
        Utils.drawBorder(g, x, y, w, h, style);
    }

    /**
     * Draws the label of the selected tab 25 pixels above the bottom, shifted down by tabOffset,
     * which moves 10 pixels per paint toward 0 on map screens and toward slideMax elsewhere. Side
     * arrows always show; the up and down arrows do not show on 1002, where only left and right
     * browse.
     */
    private void paintTabs(Graphics g) {
        DCTreat.prepareFrame();
        if (screenId >= 1000 &&
            tabOffset > 0) {
            tabOffset -= 10;
        } else if (screenId < 1000 &&
                   tabOffset < slideMax) {
            tabOffset += 10;
        }
        int W = tabs[selectedTab].width;
        int H = tabs[selectedTab].titleHeight;
        int x = (Device.width() - W) >> 1;
        int y = Device.height() - 25 - H;
        int my = y + tabOffset;

        Utils.drawBorder(g, x, my, W, tabs[selectedTab].titleHeight, 0);
        tabs[selectedTab].paint(g, x, my);

        // Paint scroll arrows.
        sprites[251].paint(g, x - 2, my +
                           (H >> 1));
        sprites[252].paint(g, (x + W + 2), my + (H >> 1));

        if (screenId != 1002) {
            sprites[250].paint(g, (x + (W >> 1)), my - 2);
            sprites[249].paint(g, (x + (W >> 1)), my + H + 2);
        }
        if (screenId == 1002) {
            return;
        }
        sprites[250].paint(g, (x + (W >> 1)), my - 2);
        sprites[249].paint(g, (x + (W >> 1)), my + H + 2);
    }

    /**
     * Frees the required sprites (flag 2) and sets them back to 0 so the next load fetches them
     * again; optional ones (flag 5) stay. The static images are dropped too, and the load steps
     * reload them because they check for null.
     */
    public final void releaseImages() {
        for (int i = 0; i < sprites.length; i++) {
            if (spriteFlags[i] == 2) {
                if (sprites[i] != null) { 
                    sprites[i] = null;
                    spriteFlags[i] = 0;
                }
            }
        }
        overlayImage = null;
        backgroundImage = null;
        helpImage = null;
    }

    /**
     * True on widget screens and before any screen (-1); false on map screens 1000 and up.
     */
    public final boolean isAtRest() {
        return screenId < 1000;
    }

    /**
     * Stores today's day number on first use. On a later day it asks Utils.dayText for a text id
     * for the gap, for example a gap of 2 when two days passed; if there is one it queues message
     * 65, then stores the day and saves the world. A gap with no text (-1) leaves the stored day,
     * so the gap keeps growing.
     */
    private void checkDaily() {
        if (DCTreat.player.lastDay == 0) {
            DCTreat.player.lastDay = today();
        } else {
            if (DCTreat.player.lastDay != today()) {
                int diff = today() - DCTreat.player.lastDay;
                int desc = Utils.dayText(diff);
                if (desc != -1) {
                    String text = Device.format(Device.text(0x1FD),
                                                new String[] {
                                    Device.text(desc)});
                    widgets[65].setItem(0, 1, text, null, 0);
                    widgets[65].layout(contentWidth, contentHeight);
                    nextScreen = 65;
                    DCTreat.player.lastDay = today();
                    DCTreat.world.save();
                }
            }
        }
    }

    /**
     * Starts one of three music tracks at random; any remainder other than 1 or 2 picks the first
     * track.
     */
    public static void playRandomSound() {
        int soundId = 0x10076;
        int tone = Utils.random() % 3;
        
        if (tone == 1) {
            soundId = 0x10077;
        } else if (tone == 2) {
            soundId = 0x10078;
        }
        Device.playMusic(soundId, -1);
    }

    /**
     * Whole days since the epoch in UTC: milliseconds divided by 86,400,000.
     */
    private static int today() {
        long t = System.currentTimeMillis();
        return (int) (t / (24L * 60L * 60L * 1000L));
    }

    /**
     * Table list 91: names maps "0" up to size - 1 to keys of t, and each row shows that table's
     * "tl" title. Every row returns 0x200, and the selection index is sent with action 13.
     */
    public final void buildScores(Hashtable t, Hashtable names) {
        int size = names.size();
        widgets[91] = new Menu();
        widgets[91].init(0, size, 0);
        widgets[91].setTitle(Device.text(490),
                             null, 1);
        for (int i = 0; i < size; i++) {
            Hashtable data =
                    (Hashtable) t.get(names.get("" + i));
            widgets[91].setItem(i, 0, (String) data.get("tl"),
                null, 0X200);
        }
        widgets[91].setSoftKey(0, 0);
        widgets[91].setSoftKey(5, 1);
        widgets[91].layout(contentWidth, contentHeight);
    }

    /**
     * Table screen 92 from the "td" rows of table in all; row 0 holds column names and locates the
     * "rank" column. Each later row is joined as rank plus ". ", the second-last column plus ": ",
     * the last column, and others plus a space: {"7", "abc", "120"} with rank first gives "7. abc:
     * 120". The extra row holds a single "..." line placed before the first rank that skips ahead;
     * with ranks 1, 2, 3, 8 it goes before 8.
     */
    public final void buildTable(Hashtable all, String table) {
        Hashtable data = (Hashtable) all.get(table);
        String[][] dataItems = (String[][]) data.get("td");
        widgets[92] = new Menu();
        widgets[92].init(1, dataItems.length + 1, 0);
        widgets[92].setTitle((String) data.get("tl"),
                             null, 1);
        int rankIndex = -1;
        for (int i = 0; i < dataItems[0].length; i++) {
            if (dataItems[0][i].equals("rank")) {
                rankIndex = i;
                break;
            }
        }

        int last = 1;
        boolean gapShown = false;
        int line = 0;

        for (int i = 1; i < dataItems.length; i++) {
            String message = "";
            for (int j = 0; j < dataItems[i].length; j++) {
                if (j == rankIndex) {
                    message += dataItems[i][j] + ". ";
                } else if (j == (dataItems[i].length - 2)) {
                    message += dataItems[i][j] + ": ";
                } else if (j == (dataItems[i].length - 1)) {
                    message += dataItems[i][j];    
                } else {
                    message += dataItems[i][j] + " ";
                }
            }
            // Show a gap marker once where the ranks stop being consecutive.
            if (rankIndex > -1 && !gapShown) {
                int rank = Integer.parseInt(dataItems[i][rankIndex]);
                if (rank > last + 1) {
                    widgets[92].setItem(line++, 1, "...",
                                        null, 0);
                    gapShown = true;
                }
                last = rank;
            }
            widgets[92].setItem(line++, 1, message, null, 0);
        }

        widgets[92].setSoftKey(5, 1);
        widgets[92].layout(contentWidth, contentHeight);
    }    
    
    /**
     * Summary 82 with the player's name, id, level and total, then a closing text and key by
     * account state: 0 adds key 0x1E, which opens 93, 1 and 2 add key 12, which opens 97, and 3
     * adds none. An id shorter than 4 characters is replaced by a fixed text.
     */
    public final void buildPrompt() {
        widgets[82] = new Menu();
        widgets[82].init(1, 5, 0);
        widgets[82].setTitle(Device.text(527),
                             null, 1);

        String message = Device.format(Device.text(0x211), new String[] {DCTreat.player.name});

        widgets[82].setItem(0, 1, message, null, 0);

        if (DCTreat.getUserId().length() >= 4) {
            message = Device.format(Device.text(0x212),
                                    new String[] {
                            ("" + DCTreat.getUserId())});
        } else {
            message = Device.format(Device.text(0x212),
                                    new String[] {
                                 Device.text(0x220)});
        }
        widgets[82].setItem(1, 1, message, null, 0);
        message = Device.format(Device.text(0x213),
                                new String[] {
                            ("" + DCTreat.player.getLevel())});

        widgets[82].setItem(2, 1, message, null, 0);
        message = Device.format(Device.text(0x214),
                                new String[] {
                            ("" + DCTreat.player.getTotal())});
        widgets[82].setItem(3, 1, message, null, 0);
        String intro;
        switch (DCTreat.accountState()) {
            case 0: {
                intro = new StringBuffer()
                                .append("\\n").append(Device.text(0x215)).toString();
                widgets[82].setItem(4, 1, intro, null, 0);
                widgets[82].setSoftKey(0x1E, 0);
                break;
            }
            case 1:
            case 2: {
                intro = new StringBuffer()
                                .append("\\n").append(Device.text(0x216)).toString();

                widgets[82].setItem(0x4, 1, intro, null, 0);
                widgets[82].setSoftKey(0xc, 0);
                break;
            }
            case 3: {
                intro = new StringBuffer()
                                .append("\\n").append(Device.text(0x217)).toString();

                widgets[82].setItem(0x4, 1, intro, null, 0);
                break;
            }
        }  

        widgets[82].setSoftKey(5, 1);
        widgets[82].layout(contentWidth, contentHeight);
    }

    /**
     * Sets the current screen up again, resetting its menu unless busy.
     */
    public final void refresh() {
        if (screenId != -1) {
            setScreen(screenId);
        }
    }

    /**
     * Resets the player, names it and rebuilds the reels for the fresh item state, then pans to
     * the new character on 1004.
     */
    private void applyName(String name) {
        DCTreat.player.reset(true);
        DCTreat.player.name = name;
        buildReels();
        nextScreen = 1004;
    }

    /** Shows text on message screen 105 (title 447); its back key opens screen back. */
    public final void showMessage(int text, int back) {
        // The back key 5 of this dialog returns to errorScreen through updateMain.
        widgets[105] = makeMenu(447, text, null, 0, 5);
        errorScreen = back;
        nextScreen = 105;
    }

    /**
     * Queues pause dialog 99 and remembers the screen to return to, cancelling any flight. Does
     * nothing with no screen or when the dialog is already shown or queued.
     */
    public final void pause() {
        if (screenId != 99 && screenId != -1 && nextScreen != 99) {
            moving = false;
            previousScreen = screenId;
            nextScreen = 99;
        }
    }

    /**
     * Draws the world with overlay and an empty frame of the content size in the middle.
     */
    private void paintIntroPanel(Graphics g) {
        paintWorld(g, true);
        int x = (Device.width() - contentWidth) >> 1;
        int y = (Device.height() - contentHeight) >> 1;
        Menu.fillGradient(g, x, y,
                          contentWidth,
                          contentHeight,
                          10397814, 12632627, 4);
        Utils.drawBorder(g, x, y,
                         contentWidth,
                         contentHeight, 0);
    }

    /**
     * While login is required, every action except 5 detours through screen 101 and remembers
     * where to return.
     */
    private void requestAction(int action) {
        if (DCTreat.loginRequired &&
            action != 5) {
            savedScreen = screenId;
            nextScreen = 101;
        } else {
            pendingAction = action;
        }
    }
        
    /**
     * Passes the invite subject and text to Invite; callers report action 2 afterwards.
     */
    private static void setInviteText(String subject, String message) {
        Invite.setSubject(subject);
        Invite.setMessage(message);
    }

    /**
     * Drops the tab labels and every menu; buildWidgets and buildTabs in the final load step build
     * them again.
     */
    public final void clearCaches() {
        tabLabels = null;
        tabs = null;
        widgets = new Menu[107];
    }
    
    /**
     * Resets the browsed player to 0 when count no longer covers it.
     */
    public final void clampPlayer(int count) {
        if (playerIndex >= count) {
            playerIndex = 0;
        }
    }
}
