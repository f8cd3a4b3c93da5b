import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The hub's shared state: the own avatar and the world, the build's features, the account, news
 * and dirty flags, the frame time and the pictures the hub screens share; and the driver that
 * loads MenuScreen and hands it frames, keys and paints for BaseCanvas.
 */
public final class DCTreat {
    /** The hub's logo image and the frame data of the level stars and bar. */
    private static final int LOGO = 0x10072;
    private static final int[] STAR_BAR_FRAMES = {0x20014, 0x20015, 0x20016, 0x20017};
    /** The hub's sprites that the card game draws: the seat props 4 to 7 and the seat base 208. */
    private static final int[] GAME_SPRITES = {4, 5, 6, 7, 208};

    /** The hub's screens. */
    public static MenuScreen menu;
    private static int loadStep;

    /** The local user's avatar, also player 0 of the world; the card game draws it at seat 0. */
    public static Avatar player;
    /** The world (village) of the hub. */
    public static Player world;

    /** The build has the online parts. Off until the network client is in place. */
    public static boolean online;
    public static boolean extrasEnabled;
    public static boolean inviteEnabled;
    public static boolean newsEnabled;
    public static boolean portalEnabled;
    /**
     * 1 is the offline profile (no world name or code, no visits, the low level limits); going
     * online sets 0.
     */
    public static int mode = 1;

    /** Set while the server wants a login before any action but 5. */
    public static boolean loginRequired;
    /** Online sessions counted up to 5, then 6 once the account prompt was shown. */
    public static int sessionCount;
    /** A name entered before an online registration, used by screen 16. */
    public static String pendingName;

    public static boolean hasNews;
    public static String newsText;
    public static String newsAction;
    public static String newsUrl;

    /** Dirty flags: the motto changed, coins were earned. */
    public static boolean nameChanged;
    public static boolean scoreChanged;
    /** A returning user: screen 47 then uses its welcome-back line. */
    public static boolean returning;
    /** The action whose overlay was open when the hub paused: 12 extras, 5 statistics. */
    public static int lastAction;
    /** Milliseconds since the last frame; the hub's widgets and sprites animate by it. */
    public static int frameTime;
    /** Makes the next centred screen draw the world under it once. */
    public static boolean repaintWorld;

    public static Image logo;
    public static Sprite starFull;
    public static Sprite starEmpty;
    public static Sprite barEmpty;
    public static Sprite barFull;
    /** The filled width of the level bar at 100%. */
    public static int barWidth;

    /** Item tags: Integer tag to Vector {String name, Integer}. Filled by a sync. */
    public static Hashtable tagNames = new Hashtable();
    /** A sync settles the pending coin bonus against the server's score. */
    public static boolean syncBonus;
    /** A merge also takes the other side's motto. */
    public static boolean copyGroupName;

    /** 0 no account, 1 and 2 partly set up, 3 complete. Offline there is none. */
    public static int accountState() {
        return 0;
    }

    /** The account's user id; empty offline. */
    public static String getUserId() {
        return "";
    }

    /** Opens a link on the device; a link the device cannot open is dropped. */
    public static void openUrl(String url) {
        try {
            Main.getInstance().platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }

    /**
     * Called as the tab bar is drawn over the world: while it slides, the screen under it keeps
     * redrawing the world.
     */
    public static void prepareFrame() {
        repaintWorld = true;
    }

    /** Makes the own avatar, its world (restored from RMS when saved) and the hub's shared pictures. */
    public static void start() {
        player = new Avatar();
        world = new Player(player);
        logo = Device.loadImage(LOGO);
        starFull = new Sprite(Sprite.loadFrames(STAR_BAR_FRAMES[0]), false);
        starEmpty = new Sprite(Sprite.loadFrames(STAR_BAR_FRAMES[1]), false);
        barEmpty = new Sprite(Sprite.loadFrames(STAR_BAR_FRAMES[2]), false);
        barFull = new Sprite(Sprite.loadFrames(STAR_BAR_FRAMES[3]), false);
        barWidth = barFull.width();
        menu = new MenuScreen();
        loadStep = 0;
    }

    /** One loading step of the hub; true once it is loaded. Its sprites are the game's tiles too. */
    public static boolean load() {
        loadStep = menu.loadStep(loadStep);
        for (int i = 0; loadStep == 1 && i < GAME_SPRITES.length; i++) {
            menu.requireSprite(GAME_SPRITES[i]);
        }
        Assets.tiles = MenuScreen.sprites;
        return loadStep >= MenuScreen.spriteCount();
    }

    /** One frame of the hub; returns the action code MenuScreen reports. */
    public static int update(int delta) {
        frameTime = delta;
        return menu.update(delta);
    }

    public static void paint(Graphics g) {
        menu.paint(g);
    }

    public static void onKey(int kind, int code) {
        menu.onKey(kind, code);
    }

    /**
     * Acts on a hub action code: 20 saves the avatar and the world, 21 keeps the options, 4 (the
     * reset) deletes them and starts the hub anew.
     */
    public static void act(int action) {
        if (action == 20) {
            world.save();
        } else if (action == 21) {
            Utils.updateOptions();
        } else if (action == 4) {
            try {
                RecordStore.deleteRecordStore("world");
            } catch (Exception e) {
            }
            MenuScreen.sprites = null;
            start();
        }
    }
}
