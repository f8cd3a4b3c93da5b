import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of the program's two text fonts: a MIDP font with its width, height and drawing. The
 * caller sets the colour.
 */
public class TextFont {

    /** The content font (Assets font 0, MenuScreen.font). */
    public static final TextFont PLAIN =
        new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    /** The header font (Assets font 1, MenuScreen.altFont). */
    public static final TextFont BOLD =
        new TextFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

    private final Font font;

    private TextFont(Font font) {
        this.font = font;
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public int height() {
        return font.getHeight();
    }

    /** Draws s with an MIDP text anchor. */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }
}
