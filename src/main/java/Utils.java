import javax.microedition.lcdui.Graphics;

/**
 * Small helpers of the hub: the frame drawn around its panels, the day-gap texts, interpolation,
 * random numbers and the options.
 */
public final class Utils {
    /** Colours of the panel frame: the outer line and the band inside it. */
    private static final int BORDER_DARK = 0x3E4A16;
    private static final int BORDER_LIGHT = 0xE8EBC2;

    /** The frame's thickness in pixels, drawn outside the panel. */
    public static int borderSize() {
        return 4;
    }

    /**
     * Draws the frame around the panel at x, y, w, h. Style 4 adds a pointer under the left part of
     * the bottom edge and style 8 one under the right part (Graphics.LEFT and RIGHT); 0 adds none.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h, int style) {
        int b = borderSize();
        g.setColor(BORDER_DARK);
        g.fillRect(x - b, y - b, w + (b << 1), b);
        g.fillRect(x - b, y + h, w + (b << 1), b);
        g.fillRect(x - b, y, b, h);
        g.fillRect(x + w, y, b, h);
        g.setColor(BORDER_LIGHT);
        g.drawRect(x - 2, y - 2, w + 3, h + 3);
        if (style == Graphics.LEFT || style == Graphics.RIGHT) {
            int px = (style == Graphics.LEFT) ? x + (w >> 2) : x + w - (w >> 2);
            int py = y + h + b;
            g.setColor(BORDER_DARK);
            g.fillTriangle(px - 6, py - 1, px + 6, py - 1, px, py + 10);
        }
    }

    /**
     * The text id that says how long the player was away, or -1 while a gap of under two days
     * gets no message: 545 for two to six days, 546 for one to four weeks, 547 for a month or more.
     */
    public static int dayText(int days) {
        if (days >= 30) {
            return 547;
        }
        if (days >= 7) {
            return 546;
        }
        if (days >= 2) {
            return 545;
        }
        return -1;
    }

    /**
     * w * v / 256 in long arithmetic, so a weight up to 1024 times a fixed-point coordinate does
     * not overflow.
     */
    public static int scale(int w, int v) {
        return (int) (((long) w * v) / 256);
    }

    /** A non-negative random int. */
    public static int random() {
        return BaseCanvas.random.nextInt() >>> 1;
    }

    /** Keeps the options: the volume is the only one, and it is stored for the next start. */
    public static void updateOptions() {
        Device.saveVolume(Device.volume());
    }
}
