import javax.microedition.lcdui.Image;

/**
 * The sparkle effect: twinkling stars scattered over a rectangle. Each star plays the frames of
 * the sparkle image (a horizontal strip) once, then reappears somewhere else.
 */
public class Animation {

    /** Image index of the sparkle strip in use. */
    public static int current;

    /** Number of frames in the strip. */
    private static int frames = 1;

    /** Seed of the star positions. */
    private static int seed;

    /** Lifetime of one star in ms. */
    private static final int LIFE = 600;

    /** Selects the strip img of the given frame count, and a seed for the star positions. */
    public static void init(int img, int frameCount, int positionSeed) {
        current = img;
        frames = frameCount;
        seed = positionSeed;
    }

    /**
     * Draws the stars over rect {x, y, w, h}, offset by (dx, dy). amount is the density (stars per
     * 20000 square pixels, at least one), and time runs modulo period.
     */
    public static void draw(Assets assets, int[] rect, int amount, int time, int period,
                            int dx, int dy) {
        Image image = Assets.images[current];
        if (image == null || rect[2] <= 0 || rect[3] <= 0) {
            return;
        }
        int fw = image.getWidth() / frames;
        int fh = image.getHeight();
        int count = rect[2] * rect[3] * amount / 20000 + 1;
        int t = time % period;
        for (int i = 0; i < count; i++) {
            int local = t + i * LIFE / count;
            int cycle = local / LIFE;
            int hash = (seed + 1) * 73856093 ^ i * 19349663 ^ cycle * 83492791;
            hash ^= hash >>> 13;
            hash *= 0x5bd1e995;
            hash ^= hash >>> 15;
            int x = rect[0] + (hash >>> 1) % rect[2];
            int y = rect[1] + (hash >>> 16) % rect[3];
            int frame = local % LIFE * frames / LIFE;
            assets.drawFrame(current, fw, fh, frame, x - (fw >> 1) + dx, y - (fh >> 1) + dy);
        }
    }
}
