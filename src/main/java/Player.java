import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world (village) of the hub: 110 tiles on a ground of columns x rows cells of 24 x 12 px,
 * the lamps' lights, the players living in its houses, and the world's name, code, level and
 * points. The world and its players are kept in the record store "world".
 */
public final class Player {
    /** Stream with the layout: columns, rows, 5 tab points (x, y), 110 tiles (type, x, y), 220 light bytes. */
    private static final int LAYOUT = 0x4003E;

    /** {type, x, y} per tile; type 0 is an empty tile. */
    public int[][] tiles = new int[110][3];
    /** Two light types (0 none, 1 to 3) per tile, for the lamp tiles 18 to 20. */
    public byte[] lights = new byte[220];
    public Background background;
    public int columns;
    public int rows;
    public String name = "";
    public String code = "";
    public int level = 1;
    public int points;
    public int invites;
    public int playerCount;
    /** A new world: the hub opens with the camera tour. */
    public boolean intro = true;
    /** Set when the world was saved without being asked; the hub then tells once. */
    public boolean autoSaved;
    public boolean giftShown;
    private boolean gift;
    private Avatar[] players;
    private int[][] tabPoints = new int[5][2];
    private Sprite[] sprites;

    /**
     * The ground: one image repeated over the world. paint draws the part of the world from sx, sy
     * into the w x h box at x, y.
     */
    public static final class Background {
        private final Image image;

        Background(Image image) {
            this.image = image;
        }

        public void paint(Graphics g, int x, int y, int w, int h, int sx, int sy) {
            int iw = image.getWidth();
            int ih = image.getHeight();
            for (int ty = y - sy % ih; ty < y + h; ty += ih) {
                for (int tx = x - sx % iw; tx < x + w; tx += iw) {
                    g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /** The world of the own avatar, restored from the record store when one was saved. */
    public Player(Avatar own) {
        players = new Avatar[] {own};
        playerCount = 1;
        own.session = this;
        byte[] saved = Device.readRecord("world");
        try {
            if (saved != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
                name = in.readUTF();
                code = in.readUTF();
                level = in.readInt();
                points = in.readInt();
                invites = in.readInt();
                giftShown = in.readBoolean();
                setPlayerCount(in.readInt());
                for (int i = 0; i < playerCount; i++) {
                    players[i].read(in);
                }
                intro = false;
            }
        } catch (Exception e) {
        }
    }

    /** The tile type's sprite in the hub's sprite table. */
    public static int spriteIndex(int type) {
        return type;
    }

    /** Reads the layout, makes the ground from the image and gives every avatar the sprites. */
    public void load(Sprite[] sprites, Image image) {
        this.sprites = sprites;
        for (int i = 0; i < playerCount; i++) {
            players[i].sprites = sprites;
        }
        background = new Background(image);
        DataInputStream in = Device.openStream(LAYOUT);
        try {
            columns = in.readInt();
            rows = in.readInt();
            for (int i = 0; i < 5; i++) {
                tabPoints[i][0] = in.readInt();
                tabPoints[i][1] = in.readInt();
            }
            for (int i = 0; i < 110; i++) {
                for (int j = 0; j < 3; j++) {
                    tiles[i][j] = in.readInt();
                }
            }
            in.readFully(lights);
            in.close();
        } catch (IOException e) {
        }
        placePlayers();
    }

    /** Writes the world and every player to the record store. */
    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            out.writeUTF(code);
            out.writeInt(level);
            out.writeInt(points);
            out.writeInt(invites);
            out.writeBoolean(giftShown);
            out.writeInt(playerCount);
            for (int i = 0; i < playerCount; i++) {
                players[i].write(out);
            }
            Device.writeRecord("world", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Animates the players. */
    public void update(int deltaMillis) {
        for (int i = 0; i < playerCount; i++) {
            players[i].addTicks(deltaMillis);
        }
    }

    /** Registered on the server: the server gave the world its code. */
    public boolean isOnline() {
        return code.length() > 0;
    }

    /** A gift waits on the server. Both the check and the icon read the same flag. */
    public boolean hasGift(boolean check) {
        return gift;
    }

    public void setGift(boolean value) {
        gift = value;
    }

    /** The points at which the next level is reached: the level limits summed up to this level. */
    public int levelTarget() {
        int[] limits = (DCTreat.mode != 1 && isOnline()) ? MenuScreen.limitsHigh : MenuScreen.limitsLow;
        int target = 0;
        for (int i = 1; i <= level && i < limits.length; i++) {
            target += limits[i];
        }
        return target;
    }

    public Avatar player(int index) {
        return players[index];
    }

    public String playerName(int index) {
        return players[index].name;
    }

    /** Keeps the first players; new ones are fresh avatars. */
    public void setPlayerCount(int count) {
        Avatar[] list = new Avatar[count];
        for (int i = 0; i < count; i++) {
            list[i] = (i < playerCount) ? players[i] : new Avatar();
            list[i].session = this;
            list[i].sprites = sprites;
        }
        players = list;
        playerCount = count;
        placePlayers();
    }

    public int playerX(int index) {
        return tiles[players[index].tile][1];
    }

    public int playerY(int index) {
        return tiles[players[index].tile][2];
    }

    /** Players in the houses of types 45 to 47 face the other way. */
    public boolean isFlipped(int index) {
        return tiles[players[index].tile][0] >= 45;
    }

    /** The camera's target for a tab; tabs past 4 look at the players, as tab 1 does. */
    public int tabX(int tab) {
        return tabPoints[tab < 5 ? tab : 1][0];
    }

    public int tabY(int tab) {
        return tabPoints[tab < 5 ? tab : 1][1];
    }

    /** Player i lives in the i-th house tile (types 1 to 3 and 45 to 47). */
    private void placePlayers() {
        int p = 0;
        for (int i = 0; i < 110 && p < playerCount; i++) {
            int type = tiles[i][0];
            if ((type >= 1 && type <= 3) || (type >= 45 && type <= 47)) {
                players[p].tile = i;
                p++;
            }
        }
    }
}
