import java.util.Hashtable;
import java.util.Vector;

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

    /** The build has the online parts: on when the app property Server-URL names the server. */
    public static boolean online;
    public static boolean extrasEnabled;
    public static boolean inviteEnabled;
    public static boolean newsEnabled;
    public static boolean portalEnabled;
    /**
     * 1 is the offline profile (no world name or code, no visits, the low level limits); going
     * online sets 0, kept with the account.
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

    /** Item types: Integer tag to Vector {String name, Integer}; a sync brings the server's. */
    public static Hashtable tagNames = new Hashtable();
    /** A sync settles the pending coin bonus against the server's score. */
    public static boolean syncBonus;
    /** A merge also takes the other side's motto. */
    public static boolean copyGroupName;

    /** 0 no account, 1 and 2 partly set up, 3 complete. Offline there is none. */
    public static int accountState() {
        return Network.accountState;
    }

    /** The account's user id (the phone or e-mail registered); empty offline. */
    public static String getUserId() {
        return Network.userId;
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
        player = new Avatar("", 0, true);
        world = new Player(player);
        online = Network.address() != null;
        inviteEnabled = online;
        extrasEnabled = Main.getInstance().getAppProperty("Extras-URL") != null;
        portalEnabled = Device.property(10) != null;
        Network.load();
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
        } else if (action == 2) {
            Invite.send();
        } else if (action == 3) {
            openUrl(Main.getInstance().getAppProperty("Extras-URL"));
        } else if (action == 31) {
            menu.nextScreen = 70;
        } else if (action == 13) {
            menu.buildTable(boards, (String) boardNames.get(menu.args[0]));
            menu.nextScreen = 92;
        } else if (action == 15) {
            boards = null;
        } else if (online && action >= 5 && action <= 22) {
            serve(action);
        }
    }

    /** The leaderboards of the last action 12: key to {"tl" title, "td" rows}, and "0".."n-1" to keys. */
    private static Hashtable boards;
    private static Hashtable boardNames;

    /**
     * The server's part of a hub action: 5 sync (claims a waiting gift), 6 and 18 go online, 7 and
     * 22 log in, 8 join a world by code, 9 switch to or create a world, 10 refresh the world list,
     * 11 register an account, 12 leaderboards, 14 set the PIN. A refusal shows a message screen.
     */
    private static void serve(int action) {
        String[] args = menu.args;
        Hashtable q = new Hashtable();
        String op = "sync";
        if (action == 5 || action == 6 || action == 10 || action == 18) {
            player.toTable(q, true);
            Vector counts = new Vector();
            player.collectCounts(counts);
            q.put("counts", counts);
            q.put("name", player.name);
            q.put("coins", new Integer(player.getTotal()));
            q.put("level", new Integer(world.level));
            q.put("points", new Integer(world.points));
            q.put("claim", new Integer(action == 5 && world.hasGift(false) ? 1 : 0));
            if (action == 6 || action == 18) {
                op = "online";
                q.put("town", MenuScreen.enteredName != null ? MenuScreen.enteredName
                        : world.name.length() > 0 ? world.name : player.name);
            }
        } else if (action == 7 || action == 22) {
            op = "login";
            q.put("user", action == 7 ? args[0] : "" + Network.user);
            q.put("pin", action == 7 ? args[1] : "" + Network.pin);
        } else if (action == 8) {
            op = "join";
            q.put("code", args[0]);
        } else if (action == 9) {
            op = "world";
            boolean known = false;
            for (int i = 0; menu.saveIds != null && i < menu.saveIds.length; i++) {
                known |= menu.saveIds[i].equals(args[0]);
            }
            q.put(known ? "code" : "name", args[0]);
        } else if (action == 11) {
            op = "register";
            q.put("contact", args[0]);
        } else if (action == 12) {
            op = "boards";
        } else if (action == 14) {
            op = "pin";
            q.put("name", args[0]);
            q.put("pin", args[1]);
        } else {
            return;
        }
        Hashtable a = Network.call(op, q);
        String err = a == null ? "net" : (String) a.get("err");
        if (err != null && err.equals("login")) {
            loginRequired = true;
            menu.nextScreen = 1000;
        } else if (err != null) {
            // 541: wrong name or PIN, 542: no world has the code, 543: the server did not answer.
            int text = err.equals("pin") ? 541 : err.equals("code") ? 542 : 543;
            menu.showMessage(text, err.equals("pin") && action == 7 ? 83 : err.equals("code") ? 66 : 1000);
        } else if (action == 11 || action == 14) {
            Network.take(a);
            menu.nextScreen = action == 11 ? 94 : 95;
        } else if (action == 12) {
            boards = (Hashtable) a.get("t");
            boardNames = (Hashtable) a.get("names");
            menu.buildScores(boards, boardNames);
            menu.nextScreen = 91;
        } else {
            if (action == 7) {
                player.reset(true);
            }
            apply(a, action == 7 || action == 22);
            Network.take(a);
            menu.clearCaches();
            menu.nextScreen = action == 10 ? 67 : 1000;
            menu.loadStep(MenuScreen.spriteCount() - 1);
        }
    }

    /**
     * Takes the world of a server answer: its name, code, level, points, invites and gift, the
     * players (the own one first, its outfit only when restoreOwn), the list of worlds for screen
     * 67 and the news.
     */
    private static void apply(Hashtable a, boolean restoreOwn) {
        world.name = (String) a.get("town");
        world.code = (String) a.get("code");
        world.level = ((Integer) a.get("level")).intValue();
        world.points = ((Integer) a.get("points")).intValue();
        world.invites = ((Integer) a.get("invites")).intValue();
        world.setGift(((Integer) a.get("gift")).intValue() == 1);
        world.intro = false;
        Vector players = (Vector) a.get("players");
        world.setPlayerCount(players.size());
        // The coins the server gives back include the ones earned here.
        player.winnings = 0;
        player.bonus = 0;
        for (int i = 0; i < players.size(); i++) {
            Hashtable p = (Hashtable) players.elementAt(i);
            world.player(i).name = (String) p.get("name");
            world.player(i).loadFrom(p, (Vector) p.get("counts"), i > 0 || restoreOwn);
        }
        Vector worlds = (Vector) a.get("worlds");
        menu.saveSlots = new String[worlds.size()];
        menu.saveIds = new String[worlds.size()];
        for (int i = 0; i < worlds.size(); i++) {
            menu.saveSlots[i] = (String) ((Hashtable) worlds.elementAt(i)).get("name");
            menu.saveIds[i] = (String) ((Hashtable) worlds.elementAt(i)).get("code");
        }
        tagNames = (Hashtable) a.get("tags");
        Hashtable news = (Hashtable) a.get("news");
        if (news != null) {
            hasNews = true;
            newsEnabled = true;
            newsText = (String) news.get("text");
            newsAction = (String) news.get("action");
            newsUrl = (String) news.get("url");
        }
        mode = 0;
        loginRequired = false;
        world.save();
        menu.clampPlayer(world.playerCount);
    }
}
