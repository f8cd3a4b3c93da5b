import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * STAND-IN, not part of the program: a plain HTTP server on this machine in place of the game's
 * server, which cannot be had. It keeps in memory what clients send (players with their avatars,
 * items and coins, accounts, towns) and answers from it in the client's typed form (see Network).
 * It also stands in for the phone's messaging and browser, which MicroEmulator only names: every
 * link the program hands to the device (SMS invites, extras, portal) arrives in {@link #arrived}
 * and is printed. main starts it with MicroEmulator for the README's run command.
 */
public final class StandInServer {
    /** Coins a waiting gift gives. */
    static final int GIFT = 100;
    private static final String DEVICE = "MIDlet requests that the device handle the following URL: ";

    /** What the device was asked to open or send, in order. */
    public final List<String> arrived = new ArrayList<String>();
    public final Map<String, Person> sessions = new HashMap<String, Person>();
    public final List<Person> people = new ArrayList<Person>();
    public final Map<String, Town> towns = new HashMap<String, Town>();
    public final HttpServer http;
    private final Random random = new Random();

    /** A player: its avatar as last sent, coins, account and towns. */
    public static final class Person {
        public Hashtable avatar = new Hashtable();
        public Vector counts = new Vector();
        public String name;
        public int coins;
        public String pin;
        public boolean pinSet;
        public String contact = "";
        public Town town;
        public List<Town> towns = new ArrayList<Town>();
        boolean newsSeen;
    }

    public static final class Town {
        public String name;
        public String code;
        public int level = 1;
        public int points;
        public boolean gift = true;
        public List<Person> members = new ArrayList<Person>();
    }

    /** Starts on the port (0: any free one) of this machine. */
    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                if (text != null && text.startsWith(DEVICE)) {
                    deliver(text.substring(DEVICE.length()));
                }
            }
        });
        System.out.println("Stand-in server on " + url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** A MIDlet properties file (for MicroEmulator's --propertiesjad) naming this server and its links. */
    public String jad() throws IOException {
        File f = File.createTempFile("standin", ".jad");
        f.deleteOnExit();
        FileWriter w = new FileWriter(f);
        w.write("MIDlet-Name: Hearts hub\nMIDlet-Vendor: stand-in\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: Hearts hub,,Main\nServer-URL: " + url() + "\nExtras-URL: " + url() + "extras\n"
                + "prop-10: " + url() + "portal\npromotion: New card games on our website\n");
        w.close();
        return f.getPath();
    }

    public synchronized void deliver(String link) {
        arrived.add(link);
        System.out.println("Arrived on the stand-in device: " + link);
    }

    /**
     * Starts the stand-in server on any free port, then MicroEmulator's window with the given
     * options and the app properties naming the server.
     */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(0);
        String[] all = new String[args.length + 2];
        all[0] = "--propertiesjad";
        all[1] = server.jad();
        System.arraycopy(args, 0, all, 2, args.length);
        org.microemu.app.Main.main(all);
    }

    private void handle(HttpExchange x) throws IOException {
        byte[] body;
        if (x.getRequestMethod().equals("GET")) {
            // A link opened on the stand-in device, or a look at what arrived.
            deliver(x.getRequestURI().toString());
            body = ("Arrived:\n" + String.join("\n", arrived) + "\n").getBytes("UTF-8");
        } else {
            Hashtable q = (Hashtable) read(new DataInputStream(x.getRequestBody()));
            Hashtable a;
            synchronized (this) {
                a = answer(x.getRequestURI().getPath().substring(1), q);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes), a);
            body = bytes.toByteArray();
        }
        x.sendResponseHeaders(200, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private Hashtable answer(String op, Hashtable q) {
        Hashtable a = new Hashtable();
        Person p = sessions.get(q.get("sid"));
        if (op.equals("online")) {
            p = new Person();
            p.pin = "" + (1000 + random.nextInt(9000));
            people.add(p);
            take(p, q);
            enter(p, newTown((String) q.get("town")));
            return session(p);
        } else if (op.equals("login")) {
            for (Person each : people) {
                if (each.name.equals(q.get("user")) && each.pin.equals(q.get("pin"))) {
                    return session(each);
                }
            }
            a.put("err", "pin");
            return a;
        } else if (p == null) {
            a.put("err", "login");
            return a;
        } else if (op.equals("sync")) {
            take(p, q);
            if (num(q, "claim") == 1 && p.town.gift) {
                p.town.gift = false;
                p.coins += GIFT;
            }
        } else if (op.equals("join")) {
            Town t = towns.get(((String) q.get("code")).trim().toUpperCase());
            if (t == null) {
                a.put("err", "code");
                return a;
            }
            enter(p, t);
        } else if (op.equals("world")) {
            enter(p, q.get("code") != null ? towns.get(q.get("code")) : newTown((String) q.get("name")));
        } else if (op.equals("register")) {
            p.contact = (String) q.get("contact");
            return account(p, a);
        } else if (op.equals("pin")) {
            p.pin = (String) q.get("pin");
            p.pinSet = true;
            account(p, a);
            a.put("sid", q.get("sid"));
            a.put("user", p.name);
            a.put("pin", p.pin);
            return a;
        } else if (op.equals("boards")) {
            return boards(p);
        }
        return town(p, a);
    }

    private Hashtable session(Person p) {
        String sid = Long.toHexString(random.nextLong());
        sessions.put(sid, p);
        Hashtable a = new Hashtable();
        a.put("sid", sid);
        a.put("user", p.name);
        a.put("pin", p.pin);
        account(p, a);
        return town(p, a);
    }

    private static Hashtable account(Person p, Hashtable a) {
        a.put("state", (p.contact.length() > 0 ? 2 : 0) + (p.pinSet ? 1 : 0));
        a.put("uid", p.contact);
        return a;
    }

    /** Takes the avatar, items, coins and the town's level and points the client sent. */
    private static void take(Person p, Hashtable q) {
        p.avatar = new Hashtable(q);
        for (String key : new String[] {"sid", "counts", "name", "coins", "level", "points", "claim", "town"}) {
            p.avatar.remove(key);
        }
        p.counts = (Vector) q.get("counts");
        p.name = (String) q.get("name");
        p.coins = num(q, "coins");
        if (p.town != null) {
            p.town.level = num(q, "level");
            p.town.points = num(q, "points");
        }
    }

    private Town newTown(String name) {
        Town t = new Town();
        t.name = name;
        do {
            t.code = "";
            for (int i = 0; i < 6; i++) {
                t.code += (char) ('A' + random.nextInt(26));
            }
        } while (towns.containsKey(t.code));
        towns.put(t.code, t);
        return t;
    }

    private static void enter(Person p, Town t) {
        if (p.town != null) {
            p.town.members.remove(p);
        }
        p.town = t;
        t.members.add(p);
        if (!p.towns.contains(t)) {
            p.towns.add(t);
        }
    }

    /** The player's town: the player first, then the other members; its towns; news once. */
    /** The item types a player can collect: tag to {name, value}. */
    private static Hashtable tags() {
        Hashtable tags = new Hashtable();
        String[] names = {"Flower", "Kite", "Cake"};
        for (int i = 0; i < names.length; i++) {
            Vector type = new Vector();
            type.add(names[i]);
            type.add(i + 1);
            tags.put(i + 1, type);
        }
        return tags;
    }

    private Hashtable town(Person p, Hashtable a) {
        Town t = p.town;
        a.put("town", t.name);
        a.put("code", t.code);
        a.put("level", t.level);
        a.put("points", t.points);
        a.put("invites", t.members.size() - 1);
        a.put("gift", t.gift ? 1 : 0);
        Vector players = new Vector();
        players.add(entry(p));
        for (Person m : t.members) {
            if (m != p) {
                players.add(entry(m));
            }
        }
        a.put("players", players);
        Vector list = new Vector();
        for (Town each : p.towns) {
            Hashtable w = new Hashtable();
            w.put("name", each.name);
            w.put("code", each.code);
            list.add(w);
        }
        a.put("worlds", list);
        a.put("tags", tags());
        if (!p.newsSeen) {
            p.newsSeen = true;
            Hashtable news = new Hashtable();
            news.put("text", "Hi{0}! The town fair is open this week.");
            news.put("action", "See");
            news.put("url", url() + "news");
            a.put("news", news);
        }
        return a;
    }

    private static Hashtable entry(Person p) {
        Hashtable e = new Hashtable(p.avatar);
        e.put("name", p.name);
        e.put("scr", p.coins);
        e.put("counts", p.counts);
        return e;
    }

    /** Two leaderboards from the stored coins and town points: the top 5 and the asking row. */
    private Hashtable boards(Person me) {
        List<Person> byCoins = new ArrayList<Person>(people);
        byCoins.sort((x, y) -> y.coins - x.coins);
        List<Town> byPoints = new ArrayList<Town>(towns.values());
        byPoints.sort((x, y) -> y.points - x.points);
        Hashtable t = new Hashtable();
        t.put("coins", board("Richest players", byCoins.size(), byCoins.indexOf(me), i -> byCoins.get(i).name, i -> byCoins.get(i).coins));
        t.put("towns", board("Best towns", byPoints.size(), byPoints.indexOf(me.town), i -> byPoints.get(i).name, i -> byPoints.get(i).points));
        Hashtable names = new Hashtable();
        names.put("0", "coins");
        names.put("1", "towns");
        Hashtable a = new Hashtable();
        a.put("t", t);
        a.put("names", names);
        return a;
    }

    private static Hashtable board(String title, int size, int own, java.util.function.IntFunction<String> name,
            java.util.function.IntUnaryOperator score) {
        List<String[]> rows = new ArrayList<String[]>();
        rows.add(new String[] {"rank", "name", "score"});
        for (int i = 0; i < size; i++) {
            if (i < 5 || i == own) {
                rows.add(new String[] {"" + (i + 1), name.apply(i), "" + score.applyAsInt(i)});
            }
        }
        Hashtable b = new Hashtable();
        b.put("tl", title);
        b.put("td", rows.toArray(new String[0][]));
        return b;
    }

    private static int num(Hashtable q, String key) {
        return q.get(key) == null ? 0 : ((Integer) q.get(key)).intValue();
    }

    private static void write(DataOutputStream out, Object o) throws IOException {
        if (o instanceof Integer) {
            out.writeByte('i');
            out.writeInt((Integer) o);
        } else if (o instanceof String) {
            out.writeByte('s');
            out.writeUTF((String) o);
        } else if (o instanceof Hashtable) {
            Hashtable<?, ?> t = (Hashtable<?, ?>) o;
            out.writeByte('h');
            out.writeInt(t.size());
            for (Map.Entry<?, ?> e : t.entrySet()) {
                write(out, e.getKey());
                write(out, e.getValue());
            }
        } else if (o instanceof Vector) {
            Vector<?> v = (Vector<?>) o;
            out.writeByte('v');
            out.writeInt(v.size());
            for (Object each : v) {
                write(out, each);
            }
        } else {
            String[][] grid = (String[][]) o;
            out.writeByte('t');
            out.writeInt(grid.length);
            for (String[] row : grid) {
                out.writeInt(row.length);
                for (String cell : row) {
                    out.writeUTF(cell);
                }
            }
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        int type = in.readByte();
        if (type == 's') {
            return in.readUTF();
        }
        int n = in.readInt();
        if (type == 'i') {
            return n;
        } else if (type == 'h') {
            Hashtable<Object, Object> t = new Hashtable<Object, Object>();
            for (int i = 0; i < n; i++) {
                Object key = read(in);
                t.put(key, read(in));
            }
            return t;
        }
        Vector<Object> v = new Vector<Object>();
        for (int i = 0; i < n; i++) {
            v.add(read(in));
        }
        return v;
    }
}
