import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite drawn from frame data. The data is a short[]: [0] frame count n, [1..n] the
 * offset of each frame record. A record is {part count, duration ms} followed by 5-short parts
 * {dx, dy, w, h, src} relative to the anchor: src >= 0 draws Assets.images[src] at (dx, dy), a
 * negative src fills the w x h box with colour 0xRGB = src & 0xFFF (each digit doubled).
 */
public final class Sprite {
    private final short[] data;
    private final boolean loop;
    private int frame;
    private int time;
    // Bounds of all frames around the anchor, which is always inside them.
    private int left;
    private int top;
    private int right;
    private int bottom;

    /** Frame data of a file-2 media id: the file is the count of shorts, then the shorts. */
    public static short[] loadFrames(int id) {
        try {
            DataInputStream in = Device.openStream(id);
            short[] data = new short[in.readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readShort();
            }
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Strip index of an image of a file-3 media id cut into count strips stacked top to bottom. */
    public static Image loadImage(int id, int index, int count) {
        Image img = Device.loadImage(id);
        int h = img.getHeight() / count;
        return Image.createImage(img, 0, index * h, img.getWidth(), h, 0);
    }

    /** The frame-data sets of the three sprite slots; they all hold the same data, so the first is used. */
    public Sprite(short[][] sets, boolean loop) {
        this(sets[0], loop);
    }

    public Sprite(short[] frames, boolean loop) {
        this.data = frames;
        this.loop = loop;
        for (int f = 0; f < data[0]; f++) {
            int r = data[1 + f];
            for (int p = r + 2; p < r + 2 + 5 * data[r]; p += 5) {
                left = Math.min(left, data[p]);
                top = Math.min(top, data[p + 1]);
                right = Math.max(right, data[p] + data[p + 2]);
                bottom = Math.max(bottom, data[p + 1] + data[p + 3]);
            }
        }
    }

    /** Draws the current frame with its anchor at x, y. */
    public void paint(Graphics g, int x, int y) {
        int r = data[1 + frame];
        for (int p = r + 2; p < r + 2 + 5 * data[r]; p += 5) {
            int src = data[p + 4];
            if (src >= 0) {
                g.drawImage(Assets.images[src], x + data[p], y + data[p + 1], Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor((src >> 8 & 15) * 0x110000 + (src >> 4 & 15) * 0x1100 + (src & 15) * 0x11);
                g.fillRect(x + data[p], y + data[p + 1], data[p + 2], data[p + 3]);
            }
        }
    }

    public void setFrame(int f) {
        frame = f;
        time = 0;
    }

    /** Advances the animation; a frame of duration 0 holds, and without loop the last frame holds. */
    public void update(int deltaMs) {
        time += deltaMs;
        int duration;
        while ((duration = data[data[1 + frame] + 1]) > 0 && time >= duration
                && (loop || frame < data[0] - 1)) {
            time -= duration;
            frame = (frame + 1) % data[0];
        }
    }

    public int anchorX() {
        return -left;
    }

    public int anchorY() {
        return -top;
    }

    public int width() {
        return right - left;
    }

    public int height() {
        return bottom - top;
    }

    public short[] frameData() {
        return data;
    }

    /** Start of the current frame's record in frameData(). */
    public int frameOffset() {
        return data[1 + frame];
    }
}
