import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The device layer, all static: texts by id, images, sounds and streams by media id, the screen
 * size, key normalising, the soft-key bar registry and labels, the volume and app properties.
 */
public final class Device {
    /** The canvas the keys and the size come from; set by BaseCanvas. */
    static Canvas canvas;
    /** Lines of /text.txt; null until first used (BaseCanvas.clearStrings drops it). */
    static String[] texts;
    /** Soft-key ids on the left and right of the bar, -1 = none. */
    static int[] softKeys = {-1, -1};

    // Flat text index of the first entry of groups 0..9 of the packed text ids.
    private static final int[] GROUP_START = {0, 14, 34, 73, 0, 0, 0, 0, 0, 449};
    // Packed media groups (5 and up): group, file, first entry.
    private static final int[][] MEDIA_GROUPS = {
        {15, 1, 110}, {18, 1, 120}, {19, 1, 124}, {26, 2, 24}, {28, 2, 49}
    };
    /** Flat text id of soft key 0's label; soft key n's label is the text that follows by n. */
    private static final int SOFT_KEY_TEXTS = 121;
    private static final Hashtable labels = new Hashtable();
    private static int volume = -1;
    private static Player music;
    private static Player sound;
    private static Promotion promotion;

    private Device() {
    }

    /** Text by flat id or packed (group << 16) | index id. */
    public static String text(int id) {
        if (texts == null) {
            texts = readLines("/text.txt");
        }
        return texts[GROUP_START[id >>> 16] + (id & 0xFFFF)];
    }

    /** Replaces {0}, {1}, ... by the args in one left-to-right pass. */
    public static String format(String pattern, String[] args) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '{' && i + 2 < pattern.length() && pattern.charAt(i + 2) == '}'
                    && pattern.charAt(i + 1) - '0' >= 0 && pattern.charAt(i + 1) - '0' < args.length) {
                sb.append(args[pattern.charAt(i + 1) - '0']);
                i += 3;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** Image of a file-1 or file-3 media id, or null when it cannot be read. */
    public static Image loadImage(int id) {
        try {
            return Image.createImage(path(id, ".png"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Stream of a file-2 or file-4 media id. */
    public static DataInputStream openStream(int id) {
        return new DataInputStream(Device.class.getResourceAsStream(path(id, ".bin")));
    }

    public static void playSound(int id, int loops) {
        if (sound != null) {
            sound.close();
        }
        sound = play(id, loops);
    }

    public static void playMusic(int id, int loops) {
        stopMusic();
        music = play(id, loops);
    }

    public static void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    /** Volume 0..5, kept in RMS (default 3). */
    public static int volume() {
        if (volume < 0) {
            byte[] b = readRecord("volume");
            volume = b != null ? b[0] : 3;
        }
        return volume;
    }

    public static void setVolume(int v) {
        volume = v;
        if (music != null) {
            ((VolumeControl) music.getControl("VolumeControl")).setLevel(v * 20);
        }
    }

    public static void saveVolume(int v) {
        writeRecord("volume", new byte[] {(byte) v});
    }

    /** Record 1 of the named record store, or null when it has none. */
    static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps data as record 1 of the named record store. */
    static void writeRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Normalises a raw key to keypad codes: up 50, down 56, left 52, right 54, fire 53. */
    public static int keyCode(int raw) {
        if (raw >= Canvas.KEY_NUM0 && raw <= Canvas.KEY_NUM9) {
            return raw;
        }
        int action = 0;
        try {
            action = canvas.getGameAction(raw);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP:
                return Canvas.KEY_NUM2;
            case Canvas.DOWN:
                return Canvas.KEY_NUM8;
            case Canvas.LEFT:
                return Canvas.KEY_NUM4;
            case Canvas.RIGHT:
                return Canvas.KEY_NUM6;
            case Canvas.FIRE:
                return Canvas.KEY_NUM5;
            default:
                return raw;
        }
    }

    public static int width() {
        return canvas.getWidth();
    }

    public static int height() {
        return canvas.getHeight();
    }

    /** Height of the soft-key bar: one line of the bar font plus a 2-pixel margin. */
    public static int softKeyHeight() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).getHeight() + 2;
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /** App property "prop-n" of the MIDlet, or null. */
    public static String property(int n) {
        return Main.getInstance().getAppProperty("prop-" + n);
    }

    /** The promotion named by app property "promotion"; its text is null when there is none. */
    public static Promotion promotion() {
        if (promotion == null) {
            promotion = new Promotion(Main.getInstance().getAppProperty("promotion"));
        }
        return promotion;
    }

    public static void clearSoftKeys() {
        softKeys[0] = -1;
        softKeys[1] = -1;
    }

    /** Puts soft key id on the bar: side 1 is the right; side 0 takes the left, or the right once the left is used. */
    public static void setSoftKey(int id, int side) {
        if (side == 0 && softKeys[0] != -1) {
            side = 1;
        }
        softKeys[side] = id;
    }

    /** Gives soft key id a label of its own, such as custom key 102. */
    public static void setSoftKeyLabel(int id, String label) {
        labels.put(new Integer(id), label);
    }

    public static String softKeyLabel(int id) {
        String label = (String) labels.get(new Integer(id));
        return label != null ? label : text(SOFT_KEY_TEXTS + id);
    }

    /** The soft-key id (Integer) that raw key is on the given side, or null. */
    public static Object commandFor(int key, int side) {
        boolean onSide = side == 0 ? (key == -6 || key == -21) : (key == -7 || key == -22);
        return onSide && softKeys[side] != -1 ? new Integer(softKeys[side]) : null;
    }

    /** Role of a soft-key id: 2 back (5, 13), 3 no (7), 0 select/confirm for the others. */
    public static int softKeyIndex(int key) {
        return key == 5 || key == 13 ? 2 : key == 7 ? 3 : 0;
    }

    /** Resource path of a media id: (file << 16) | entry, or a packed group of 5 and up. */
    private static String path(int id, String ext) {
        int file = id >>> 16;
        int entry = id & 0xFFFF;
        for (int i = 0; i < MEDIA_GROUPS.length; i++) {
            if (MEDIA_GROUPS[i][0] == file) {
                file = MEDIA_GROUPS[i][1];
                entry += MEDIA_GROUPS[i][2];
                break;
            }
        }
        return "/" + file + "/" + entry + ext;
    }

    /** Plays /1/<entry>.wav; a missing file or a failing player is silently skipped. */
    private static Player play(int id, int loops) {
        InputStream in = Device.class.getResourceAsStream(path(id, ".wav"));
        if (in == null || volume() == 0) {
            return null;
        }
        try {
            Player p = Manager.createPlayer(in, "audio/x-wav");
            p.realize();
            p.setLoopCount(loops);
            ((VolumeControl) p.getControl("VolumeControl")).setLevel(volume() * 20);
            p.start();
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /** Lines of a UTF-8 resource; the text after the last line break is the last line, if any. */
    static String[] readLines(String name) {
        try {
            InputStream in = Device.class.getResourceAsStream(name);
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                bs.write(buf, 0, n);
            }
            in.close();
            String s = new String(bs.toByteArray(), "UTF-8");
            Vector lines = new Vector();
            int start = 0;
            while (start < s.length()) {
                int end = s.indexOf('\n', start);
                if (end < 0) {
                    end = s.length();
                }
                String line = s.substring(start, end);
                if (line.endsWith("\r")) {
                    line = line.substring(0, line.length() - 1);
                }
                lines.addElement(line);
                start = end + 1;
            }
            String[] out = new String[lines.size()];
            lines.copyInto(out);
            return out;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /** A promotion offered in the hub: its text, or null. */
    public static final class Promotion {
        private final String text;

        Promotion(String text) {
            this.text = text;
        }

        public String text() {
            return text;
        }
    }
}
