import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The drawing context: a Graphics with its size, a clip stack, fills, frames cut from the image
 * table, text in two fonts and menu panels. The static part holds the image and sprite tables and
 * the text metrics. Colours are 0xRRGGBB.
 */
public class Assets {

    /** Images by index. The base loads 0..104, the game adds the rest. */
    public static Image[] images;

    /** The platform's sprite table. Null until the hub has loaded it. */
    public static Sprite[] tiles;

    /** Font 0 is the content font and font 1 the bold header font. */
    public static final TextFont[] fonts = { TextFont.PLAIN, TextFont.BOLD };

    /** Height of a one-line box of font 0. */
    public static int fontHeight = fonts[0].height();

    /** Line pitch of font 0 text. */
    public static int lineHeight = fontHeight + 2;

    /** Colour of plain text. */
    private static final int TEXT_COLOR = 0x000000;

    /** Outline colour of styled text and panel borders. */
    private static final int EDGE_COLOR = 0x603012;

    static {
        // The hub draws with the same two fonts; MenuScreen never assigns them itself.
        MenuScreen.font = fonts[0];
        MenuScreen.altFont = fonts[1];
    }

    /** The current target. */
    public Graphics graphics;

    /** Size of the current target. */
    public int width, height;

    /** Saved clips, four ints each. */
    private int[] clips = new int[32];
    private int clipDepth;

    /** Retargets the context onto g with the given size, and clips to the whole of it. */
    public void bind(Graphics g, int w, int h) {
        graphics = g;
        width = w;
        height = h;
        clipDepth = 0;
        resetClip();
    }

    public static int fontHeightOf(int font) {
        return fonts[font].height();
    }

    public static int stringWidth(String s, int font) {
        return fonts[font].stringWidth(s);
    }

    /**
     * Splits text into lines no wider than maxWidth. A real line feed and the literal two
     * characters \n both break the line; words longer than a line are cut.
     */
    public static String[] wrapText(String text, int maxWidth, int font) {
        java.util.Vector lines = new java.util.Vector();
        TextFont f = fonts[font];
        int start = 0;
        int len = text.length();
        while (start <= len) {
            int end = text.indexOf("\\n", start);
            int lf = text.indexOf('\n', start);
            int skip = 2;
            if (lf >= 0 && (end < 0 || lf < end)) {
                end = lf;
                skip = 1;
            }
            if (end < 0) {
                end = len;
            }
            String para = text.substring(start, end);
            while (f.stringWidth(para) > maxWidth && para.length() > 1) {
                int cut = para.length();
                while (cut > 1 && f.stringWidth(para.substring(0, cut)) > maxWidth) {
                    cut--;
                }
                int space = para.lastIndexOf(' ', cut);
                if (space > 0) {
                    cut = space;
                }
                lines.addElement(para.substring(0, cut));
                para = para.substring(space > 0 ? cut + 1 : cut);
            }
            lines.addElement(para);
            start = end + skip;
            if (end == len) {
                break;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Shares the free space total - sum(sizes) among the gaps before, between and after the
     * items, in proportion to weights (sizes.length + 1 entries). result[k + 1] is the start of
     * item k.
     */
    public static int[] distribute(int[] sizes, int[] weights, int total) {
        int free = total;
        int weightSum = 0;
        for (int i = 0; i < sizes.length; i++) {
            free -= sizes[i];
        }
        for (int i = 0; i < weights.length; i++) {
            weightSum += weights[i];
        }
        int[] result = new int[sizes.length + 1];
        int used = 0;
        int weight = 0;
        for (int k = 0; k < sizes.length; k++) {
            weight += weights[k];
            result[k + 1] = used + (weightSum == 0 ? 0 : free * weight / weightSum);
            used += sizes[k];
        }
        return result;
    }

    /**
     * An evenly spaced column of count items inside total, margin kept free at both ends. With
     * edges, gaps also go before the first and after the last item. Returns {first, gap, pitch}.
     */
    public static int[] spread(int count, int itemSize, int total, int margin, boolean edges) {
        int free = total - 2 * margin - count * itemSize;
        int gaps = edges ? count + 1 : count - 1;
        int gap = gaps > 0 ? Math.max(0, free / gaps) : 0;
        int first = margin + (edges ? gap : (count == 1 ? free / 2 : 0));
        return new int[] { first, gap, itemSize + gap };
    }

    /** A row of count items, gap apart, centred in total. Returns {first, gap, pitch}. */
    public static int[] spreadEven(int count, int itemSize, int total, int gap) {
        int rowWidth = count * itemSize + (count - 1) * gap;
        return new int[] { (total - rowWidth) >> 1, gap, itemSize + gap };
    }

    public void resetClip() {
        graphics.setClip(0, 0, width, height);
    }

    public void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h) {
        graphics.clipRect(x, y, w, h);
    }

    /** Writes the clip as x, y, w, h. */
    public void getClip(int[] out) {
        out[0] = graphics.getClipX();
        out[1] = graphics.getClipY();
        out[2] = graphics.getClipWidth();
        out[3] = graphics.getClipHeight();
    }

    public void saveClip() {
        if (clipDepth * 4 == clips.length) {
            int[] bigger = new int[clips.length * 2];
            System.arraycopy(clips, 0, bigger, 0, clips.length);
            clips = bigger;
        }
        clips[clipDepth * 4] = graphics.getClipX();
        clips[clipDepth * 4 + 1] = graphics.getClipY();
        clips[clipDepth * 4 + 2] = graphics.getClipWidth();
        clips[clipDepth * 4 + 3] = graphics.getClipHeight();
        clipDepth++;
    }

    public void restoreClip() {
        clipDepth--;
        graphics.setClip(clips[clipDepth * 4], clips[clipDepth * 4 + 1],
                         clips[clipDepth * 4 + 2], clips[clipDepth * 4 + 3]);
    }

    public void fillRect(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    /** A bar with its corner pixels cut. */
    public void fillBar(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRect(x + 1, y, w - 2, h);
        graphics.fillRect(x, y + 1, w, h - 2);
    }

    /** A bar filled with one colour and outlined with the other. */
    public void fillBox(int x, int y, int w, int h, int fill, int edge) {
        fillBar(x, y, w, h, fill);
        graphics.setColor(edge);
        graphics.drawLine(x + 1, y, x + w - 2, y);
        graphics.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
        graphics.drawLine(x, y + 1, x, y + h - 2);
        graphics.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
    }

    /** A large rounded panel. */
    public void fillPanel(int x, int y, int w, int h, int rgb) {
        graphics.setColor(rgb);
        graphics.fillRoundRect(x, y, w, h, 10, 10);
        graphics.setColor(EDGE_COLOR);
        graphics.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
    }

    /** A box with a vertical two-colour gradient. */
    public void fillPanel(int x, int y, int w, int h, int top, int bottom) {
        Menu.fillGradient(graphics, x, y, w, h, top, bottom, 4);
    }

    /** The whole surface in a two-colour gradient. */
    public void fillBackground(int top, int bottom) {
        Menu.fillGradient(graphics, 0, 0, width, height, top, bottom, 4);
    }

    /**
     * A box filled with rgb whose border comes from image img cut into 3x3 cells: corners 0, 2,
     * 6, 8, left and right edges 1 and 7, top and bottom edges 3 and 5 (column-major).
     */
    public void fillFramed(int img, int x, int y, int w, int h, int rgb) {
        fillBar(x, y, w, h, rgb);
        Image image = images[img];
        if (image == null) {
            return;
        }
        int cw = image.getWidth() / 3;
        int ch = image.getHeight() / 3;
        saveClip();
        clipRect(x, y, w, h);
        fillTiles(img, cw, ch, 3, x + cw, y, w - 2 * cw, ch);
        fillTiles(img, cw, ch, 5, x + cw, y + h - ch, w - 2 * cw, ch);
        fillTiles(img, cw, ch, 1, x, y + ch, cw, h - 2 * ch);
        fillTiles(img, cw, ch, 7, x + w - cw, y + ch, cw, h - 2 * ch);
        drawFrame(img, cw, ch, 0, x, y);
        drawFrame(img, cw, ch, 2, x, y + h - ch);
        drawFrame(img, cw, ch, 6, x + w - cw, y);
        drawFrame(img, cw, ch, 8, x + w - cw, y + h - ch);
        restoreClip();
    }

    /** The body of a speech balloon. */
    public void drawBalloon(int x, int y, int w, int h, int edge, int fill) {
        graphics.setColor(fill);
        graphics.fillRoundRect(x, y, w, h, 10, 10);
        graphics.setColor(edge);
        graphics.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
    }

    /** A balloon tail: a triangle with a base centred on (x, y) pointing to (x + dx, y + dy). */
    public void drawTail(int x, int y, int base, int dx, int dy, int rgb, int style) {
        graphics.setColor(rgb);
        graphics.fillTriangle(x - (base >> 1), y, x + (base >> 1), y, x + dx, y + dy);
    }

    /** A box of colour fill inside an edge-coloured rounded frame of the given corner size. */
    public void drawFrameBox(int x, int y, int w, int h, int border, int fill, int edge) {
        graphics.setColor(edge);
        graphics.fillRoundRect(x, y, w, h, border * 2, border * 2);
        graphics.setColor(fill);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
    }

    /**
     * A left and a right arrow centred on (cx, cy), their tips span apart; each is size pixels
     * tall and filled with fill, outlined with edge.
     */
    public void drawArrows(int cx, int cy, int span, int size, int fill, int edge, int style) {
        int half = size >> 1;
        int left = cx - (span >> 1);
        int right = cx + (span >> 1);
        graphics.setColor(fill);
        graphics.fillTriangle(left, cy, left + half, cy - half, left + half, cy + half);
        graphics.fillTriangle(right, cy, right - half, cy - half, right - half, cy + half);
        graphics.setColor(edge);
        graphics.drawLine(left, cy, left + half, cy - half);
        graphics.drawLine(left, cy, left + half, cy + half);
        graphics.drawLine(right, cy, right - half, cy - half);
        graphics.drawLine(right, cy, right - half, cy + half);
    }

    /** A whole image with its top-left at (x, y). */
    public void drawImage(int img, int x, int y) {
        if (images[img] != null) {
            graphics.drawImage(images[img], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** A whole image placed by an MIDP anchor, with a Sprite transform. */
    public void drawAligned(int img, int x, int y, int anchor, int transform) {
        Image image = images[img];
        if (image != null) {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
                                x, y, imageAnchor(anchor));
        }
    }

    /**
     * Cell frame of an image cut into fw x fh cells, numbered column by column, with its top-left
     * at (x, y). It draws inside the current clip and keeps it.
     */
    public void drawFrame(int img, int fw, int fh, int frame, int x, int y) {
        saveClip();
        graphics.clipRect(x, y, fw, fh);
        drawCell(img, fw, fh, frame, x, y);
        restoreClip();
    }

    /** Like drawFrame, but sets the clip to the cell and leaves it; callers reset it after a run. */
    public void drawTile(int img, int fw, int fh, int frame, int x, int y) {
        graphics.setClip(x, y, fw, fh);
        drawCell(img, fw, fh, frame, x, y);
    }

    /** Draws the image so that cell frame lands at (x, y); the clip must already cut the rest. */
    private void drawCell(int img, int fw, int fh, int frame, int x, int y) {
        Image image = images[img];
        if (image != null) {
            int rows = Math.max(1, image.getHeight() / fh);
            graphics.drawImage(image, x - frame / rows * fw, y - frame % rows * fh,
                               Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Cell frame scaled to w x h (nearest pixel). */
    public void drawFrameScaled(int img, int fw, int fh, int frame, int x, int y, int w, int h) {
        Image image = images[img];
        if (image == null || w <= 0 || h <= 0) {
            return;
        }
        if (w == fw && h == fh) {
            drawFrame(img, fw, fh, frame, x, y);
            return;
        }
        int rows = Math.max(1, image.getHeight() / fh);
        int sx = frame / rows * fw;
        int sy = frame % rows * fh;
        int sw = Math.min(fw, image.getWidth() - sx);
        int sh = Math.min(fh, image.getHeight() - sy);
        if (sw <= 0 || sh <= 0) {
            return;
        }
        int[] src = new int[sw * sh];
        image.getRGB(src, 0, sw, sx, sy, sw, sh);
        int[] dst = new int[w * h];
        for (int j = 0; j < h; j++) {
            int row = j * fh / h;
            for (int i = 0; i < w; i++) {
                int col = i * fw / w;
                dst[j * w + i] = row < sh && col < sw ? src[row * sw + col] : 0;
            }
        }
        // Only the part inside the clip and the screen is handed on: the emulator refuses pixels
        // off the screen, and a clip may lie off it.
        int cx = Math.max(Math.max(x, graphics.getClipX()), 0);
        int cy = Math.max(Math.max(y, graphics.getClipY()), 0);
        int cw = Math.min(Math.min(x + w, graphics.getClipX() + graphics.getClipWidth()), width) - cx;
        int ch = Math.min(Math.min(y + h, graphics.getClipY() + graphics.getClipHeight()), height) - cy;
        if (cw > 0 && ch > 0) {
            graphics.drawRGB(dst, (cy - y) * w + cx - x, w, cx, cy, cw, ch, true);
        }
    }

    /** Cell frame repeated over the area x, y, w, h. */
    public void fillTiles(int img, int fw, int fh, int frame, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0 || fw <= 0 || fh <= 0) {
            return;
        }
        saveClip();
        clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += fh) {
            for (int tx = x; tx < x + w; tx += fw) {
                drawFrame(img, fw, fh, frame, tx, ty);
            }
        }
        restoreClip();
    }

    /** A button framed with image img, filled with rgb, with text centred in it. */
    public void drawButton(int img, int x, int y, int w, int h, int rgb, String text) {
        fillFramed(img, x, y, w, h, rgb);
        drawTextAnchored(text, x + (w >> 1), y + (h >> 1), 0, Graphics.VCENTER | Graphics.HCENTER);
    }

    /** Text with its top-left at (x, y). */
    public void drawText(String text, int x, int y, int font) {
        drawTextAnchored(text, x, y, font, Graphics.TOP | Graphics.LEFT);
    }

    /** Text placed by an MIDP anchor; VCENTER centres the line on y. */
    public void drawTextAnchored(String text, int x, int y, int font, int anchor) {
        graphics.setColor(TEXT_COLOR);
        drawString(text, x, y, font, anchor);
    }

    /** White text with a dark outline, placed like drawTextAnchored. */
    public void drawTextStyled(String text, int x, int y, int font, int anchor, int style) {
        graphics.setColor(EDGE_COLOR);
        drawString(text, x - 1, y, font, anchor);
        drawString(text, x + 1, y, font, anchor);
        drawString(text, x, y - 1, font, anchor);
        drawString(text, x, y + 1, font, anchor);
        graphics.setColor(0xFFFFFF);
        drawString(text, x, y, font, anchor);
    }

    /** The screen title: styled text placed by anchor on the surface, offset by (dx, dy). */
    public void drawTitle(String text, int dx, int dy, int font, int anchor) {
        int x = alignX(width, 0, anchor) + dx;
        int y = alignY(height, fontHeightOf(font), anchor) + dy;
        if ((anchor & Graphics.TOP) != 0) {
            y += 6;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= 6;
        }
        drawTextStyled(text, x, y, font, (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT))
                       | Graphics.TOP, 0);
    }

    /**
     * A menu panel placed by anchor on the surface, offset by (dx, dy). While time is below
     * duration the frame grows from its centre in proportion and the content is hidden; from
     * duration on (and with duration 0) it is drawn fully open.
     */
    public void drawMenu(Menu menu, int dx, int dy, int anchor, int time, int duration) {
        int w = menu.width;
        int h = menu.height;
        int x = alignX(width, w, anchor) + dx;
        int y = alignY(height, h, anchor) + dy;
        if (time < duration) {
            int t = Math.max(time, 0);
            int cx = x + (w >> 1);
            int cy = y + (h >> 1);
            w = w * t / duration;
            h = h * t / duration;
            x = cx - (w >> 1);
            y = cy - (h >> 1);
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        Menu.fillGradient(graphics, x, y, w, h, 0xF4CD6D, 0xF4ECD9, 4);
        graphics.setColor(EDGE_COLOR);
        graphics.drawRect(x, y, w - 1, h - 1);
        if (time >= duration) {
            if (menu.titleHeight > 0) {
                fillRect(x + 1, y + 1, w - 2, menu.titleHeight - 1, 0xC47723);
            }
            menu.paint(graphics, x, y);
        }
    }

    /** drawMenu without the x offset. */
    public void drawPanel(Menu menu, int dy, int anchor, int time, int duration) {
        drawMenu(menu, 0, dy, anchor, time, duration);
    }

    private void drawString(String text, int x, int y, int font, int anchor) {
        TextFont f = fonts[font];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.height() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.height();
        }
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        f.drawString(graphics, text, x, y, Graphics.TOP | (h == 0 ? Graphics.LEFT : h));
    }

    /** Left edge of a box of width w placed in total by the horizontal part of anchor. */
    private static int alignX(int total, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return (total - w) >> 1;
        }
        return (anchor & Graphics.RIGHT) != 0 ? total - w : 0;
    }

    /** Top edge of a box of height h placed in total by the vertical part of anchor. */
    private static int alignY(int total, int h, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return (total - h) >> 1;
        }
        return (anchor & Graphics.BOTTOM) != 0 ? total - h : 0;
    }

    /** An anchor that MIDP accepts for images: missing parts default to TOP and LEFT. */
    private static int imageAnchor(int anchor) {
        if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
            anchor |= Graphics.LEFT;
        }
        if ((anchor & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM)) == 0) {
            anchor |= Graphics.TOP;
        }
        return anchor;
    }
}
