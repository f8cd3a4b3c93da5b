import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The list and dialog widget: a title over rows of selectable items, wrapped text, option
 * choices, sliders and text inputs, with two soft keys and scrolling. The owner feeds keys to
 * onKey and calls update once per frame, which reports {1, rowId} when a row is activated (fire,
 * soft key 0 or 4, a changed choice or slider) and {0, softKeyId} for any other soft key. The menu
 * takes the whole size it is given; paint draws the title and rows but no background.
 */
public class Menu {

    private static final int ITEM = 0;
    private static final int TEXT = 1;
    private static final int CHOICE = 2;
    private static final int SLIDER = 3;
    private static final int INPUT = 4;

    /** Margin between the menu edge and the rows. */
    private static final int PAD = 4;

    private static final int TEXT_COLOR = 0x000000;
    private static final int LOCKED_COLOR = 0x808080;
    private static final int SELECT_COLOR = 0xFFFFFF;
    private static final int EDGE_COLOR = 0x603012;

    /** The laid-out size, title included. */
    public int width, height;

    /** Height of the title bar, 0 without a title. */
    public int titleHeight;

    /** The selected row, -1 for none. */
    public int selection = -1;

    /** 0 selectable list, 1 information list, 2 text dialog (text centred). */
    private int format;

    private String title;
    private Image titleImage;

    /** Row type, -1 for an unset row. */
    private int[] types = new int[0];
    private String[] texts;
    private Image[][] images;
    private Sprite[] icons;
    private int[] ids;
    private int[] locked;
    private boolean[] hidden;
    private String[][] options;
    private int[] values;
    private int[] limits;
    private int[] inputKinds;
    private String[] inputs;

    /** Wrapped text and height of each row, valid while dirty is false. */
    private String[][] lines;
    private int[] rowHeights;
    private boolean dirty = true;

    /** Width of the icon column, height of all rows, and the scroll position in pixels. */
    private int iconWidth;
    private int contentHeight;
    private int scroll;

    /** Soft key ids, left then right; -1 for none. */
    private int[] softKeys = { -1, -1 };

    /** The event that update reports next. */
    private int[] event;

    /** True while keys type into the selected input row. */
    private boolean editing;

    /** Time in ms, for the input cursor. */
    private int time;

    /** Empties the menu and gives it room for rows rows of the given format. */
    public void init(int format, int rows, int style) {
        this.format = format;
        types = new int[rows];
        for (int i = 0; i < rows; i++) {
            types[i] = -1;
        }
        texts = new String[rows];
        images = new Image[rows][];
        icons = new Sprite[rows];
        ids = new int[rows];
        locked = new int[rows];
        hidden = new boolean[rows];
        options = new String[rows][];
        values = new int[rows];
        limits = new int[rows];
        inputKinds = new int[rows];
        inputs = new String[rows];
        lines = new String[rows][];
        rowHeights = new int[rows];
        title = null;
        titleImage = null;
        titleHeight = 0;
        selection = -1;
        scroll = 0;
        softKeys = new int[] { -1, -1 };
        event = null;
        editing = false;
        dirty = true;
    }

    public void setTitle(String text, Image image, int style) {
        title = text;
        titleImage = image;
        titleHeight = 0;
        if (text != null || image != null) {
            titleHeight = Assets.fontHeightOf(1);
            if (image != null) {
                titleHeight = Math.max(titleHeight, image.getHeight());
            }
            titleHeight += 6;
        }
        dirty = true;
    }

    /**
     * Kind 0 is a selectable row reporting id, kind 1 static text. icons holds the normal,
     * selected and locked images (or one image to show when text is null). Setting a row again
     * replaces it and shows it again.
     */
    public void setItem(int row, int kind, String text, Image[] icons, int id) {
        setRow(row, kind == 1 ? TEXT : ITEM, text, id);
        images[row] = icons;
    }

    /** A row with a sprite icon. */
    public void setIconItem(int row, int kind, String text, Sprite icon, int id) {
        setItem(row, kind, text, null, id);
        icons[row] = icon;
    }

    /** Replaces the sprite icon of a row; null removes it. */
    public void setIcon(int row, Sprite icon) {
        icons[row] = icon;
        dirty = true;
    }

    /** Drops the icon of the rows reporting id (the "new" mark). */
    public void clearNew(int id) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == ITEM && ids[i] == id) {
                icons[i] = null;
            }
        }
        dirty = true;
    }

    /** A row cycling through options with left and right. The array is kept, not copied. */
    public void setChoice(int row, String label, Image[] icons, String[] options, Object unused,
                          int id) {
        setRow(row, CHOICE, label, id);
        images[row] = icons;
        this.options[row] = options;
    }

    public void setChoiceIndex(int row, int index) {
        values[row] = index;
    }

    /** The option index of a choice row or the value of a slider row. */
    public int value(int row) {
        return values[row];
    }

    /** A row with a value 0..max changed by left and right. */
    public void setSlider(int row, String label, Sprite icon, int value, int max, int id) {
        setRow(row, SLIDER, label, id);
        icons[row] = icon;
        values[row] = value;
        limits[row] = max;
    }

    /**
     * A text input row under a label. Kind 3 takes digits only and is shown masked. maxLen 0
     * means no limit.
     */
    public void setInput(int row, int kind, String value, String label, Object unused,
                         int maxLen, int flags) {
        setRow(row, INPUT, label, -1);
        inputs[row] = value == null ? "" : value;
        inputKinds[row] = kind;
        limits[row] = maxLen;
    }

    public String inputText(int row) {
        return inputs[row];
    }

    public boolean hasInput() {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == INPUT) {
                return true;
            }
        }
        return false;
    }

    /** While editing, printable keys type into the selected input row. */
    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /** Starts editing the inputs. */
    public void activate() {
        editing = true;
    }

    /** 1 greys the row out; it still reports when activated. */
    public void setLocked(int row, int state) {
        locked[row] = state;
    }

    public int getLocked(int row) {
        return locked[row];
    }

    public void hideItem(int row) {
        hidden[row] = true;
        dirty = true;
    }

    /** Soft key id for side 0 (left) or 1 (right); -1 for none. */
    public void setSoftKey(int id, int side) {
        softKeys[side] = id;
    }

    /** The soft key id on a side, for the soft-key bar. */
    public int softKey(int side) {
        return softKeys[side];
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        dirty = true;
    }

    /** Lays the rows out in the given size and scrolls the selection into view. */
    public void center() {
        showSelection();
    }

    public void layout(int w, int h) {
        setSize(w, h);
        center();
    }

    public void select(int row) {
        selection = row;
        showSelection();
    }

    /** Selects row (-1 for none) and sets the scroll position. */
    public void select(int row, int scrollPos) {
        selection = row;
        scroll = scrollPos;
    }

    /** Back to the first row, unscrolled, with no pending event and no editing. */
    public void reset() {
        selection = -1;
        scroll = 0;
        event = null;
        editing = false;
        dirty = true;
        showSelection();
    }

    /** Lays out again and puts the menu's soft keys on the device's soft-key bar. */
    public void refresh() {
        dirty = true;
        showSelection();
        Device.clearSoftKeys();
        for (int side = 0; side < 2; side++) {
            if (softKeys[side] != -1) {
                Device.setSoftKey(softKeys[side], side);
            }
        }
    }

    /** Advances time and returns the pending event, or null. */
    public int[] update(int delta) {
        time += delta;
        int[] result = event;
        event = null;
        return result;
    }

    /**
     * Kind 0 is a press, 2 a repeat (moves only), 3 a soft key with code the soft-key id; other
     * kinds are ignored. For presses, code is the raw key.
     */
    public void onKey(int code, int kind) {
        measure();
        if (kind == 3) {
            int type = selectable(selection) ? types[selection] : -1;
            if ((code == 0 || code == 4) && type != -1 && type != INPUT) {
                fire();
            } else {
                event = new int[] { 0, code };
            }
            return;
        }
        if (kind != 0 && kind != 2) {
            return;
        }
        if (editing && kind == 0 && selectable(selection) && types[selection] == INPUT
                && type(code)) {
            return;
        }
        switch (Device.keyCode(code)) {
            case Canvas.KEY_NUM2:
                move(-1);
                break;
            case Canvas.KEY_NUM8:
                move(1);
                break;
            case Canvas.KEY_NUM4:
                change(-1);
                break;
            case Canvas.KEY_NUM6:
                change(1);
                break;
            case Canvas.KEY_NUM5:
                if (kind == 0) {
                    fire();
                }
                break;
            default:
                break;
        }
    }

    /** Draws the title and the visible rows in width x height at (x, y). */
    public void paint(Graphics g, int x, int y) {
        measure();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (titleHeight > 0) {
            g.clipRect(x, y, width, titleHeight);
            if (titleImage != null) {
                g.drawImage(titleImage, x + PAD, y + (titleHeight >> 1),
                            Graphics.VCENTER | Graphics.LEFT);
            }
            if (title != null) {
                g.setColor(TEXT_COLOR);
                Assets.fonts[1].drawString(g, title, x + (width >> 1),
                    y + ((titleHeight - Assets.fontHeightOf(1)) >> 1),
                    Graphics.TOP | Graphics.HCENTER);
            }
            g.setClip(clipX, clipY, clipW, clipH);
        }
        int top = y + titleHeight + PAD;
        int view = viewHeight();
        g.clipRect(x, top, width, view);
        int rowY = top - scroll;
        for (int i = 0; i < types.length; i++) {
            int h = rowHeights[i];
            if (h > 0 && rowY + h > top && rowY < top + view) {
                paintRow(g, i, x + PAD, rowY, width - 2 * PAD, h);
            }
            rowY += h;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        // scroll marks at the right edge
        g.setColor(EDGE_COLOR);
        int mx = x + width - PAD - 3;
        if (scroll > 0) {
            g.fillTriangle(mx - 4, top + 4, mx + 4, top + 4, mx, top);
        }
        if (scroll < maxScroll()) {
            int by = top + view;
            g.fillTriangle(mx - 4, by - 4, mx + 4, by - 4, mx, by);
        }
    }

    /** Vertical gradient from top to bottom colour in steps bands. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int top, int bottom,
                                    int steps) {
        for (int i = 0; i < steps; i++) {
            int y0 = y + h * i / steps;
            int y1 = y + h * (i + 1) / steps;
            int color = top;
            if (steps > 1) {
                color = 0;
                for (int shift = 0; shift <= 16; shift += 8) {
                    int a = top >> shift & 0xFF;
                    int b = bottom >> shift & 0xFF;
                    color |= a + (b - a) * i / (steps - 1) << shift;
                }
            }
            g.setColor(color);
            g.fillRect(x, y0, w, y1 - y0);
        }
    }

    private void setRow(int row, int type, String text, int id) {
        types[row] = type;
        texts[row] = text;
        ids[row] = id;
        images[row] = null;
        icons[row] = null;
        locked[row] = 0;
        hidden[row] = false;
        values[row] = 0;
        dirty = true;
    }

    private boolean selectable(int row) {
        return row >= 0 && row < types.length && types[row] >= 0 && types[row] != TEXT
            && !hidden[row];
    }

    private int viewHeight() {
        return height - titleHeight - 2 * PAD;
    }

    private int maxScroll() {
        return Math.max(0, contentHeight - viewHeight());
    }

    /** Reports the selected row, or steps a choice, or starts editing an input. */
    private void fire() {
        if (!selectable(selection)) {
            return;
        }
        switch (types[selection]) {
            case ITEM:
            case SLIDER:
                event = new int[] { 1, ids[selection] };
                break;
            case CHOICE:
                change(1);
                break;
            case INPUT:
                editing = true;
                break;
            default:
                break;
        }
    }

    /** Steps the choice or slider of the selected row and reports the row. */
    private void change(int dir) {
        if (!selectable(selection)) {
            return;
        }
        int row = selection;
        if (types[row] == CHOICE && options[row] != null && options[row].length > 0) {
            int n = options[row].length;
            values[row] = (values[row] + dir + n) % n;
        } else if (types[row] == SLIDER) {
            values[row] = Math.max(0, Math.min(limits[row], values[row] + dir));
        } else {
            return;
        }
        event = new int[] { 1, ids[row] };
    }

    /** Moves the selection to the next selectable row, wrapping, or scrolls a plain text menu. */
    private void move(int dir) {
        int n = types.length;
        int row = selection < 0 ? (dir > 0 ? -1 : n) : selection;
        for (int i = 0; i < n; i++) {
            row = (row + dir + n) % n;
            if (selectable(row)) {
                selection = row;
                showSelection();
                return;
            }
        }
        scroll = Math.max(0, Math.min(maxScroll(), scroll + dir * Assets.lineHeight));
    }

    /** Types a raw key into the selected input row; false when the key is not text. */
    private boolean type(int code) {
        String s = inputs[selection];
        if (code == 8 || code == -8 || code == 127) {
            if (s.length() > 0) {
                inputs[selection] = s.substring(0, s.length() - 1);
            }
            return true;
        }
        if (code < 32 || code > 0xFFFF
                || inputKinds[selection] == 3 && (code < '0' || code > '9')) {
            return false;
        }
        if (limits[selection] <= 0 || s.length() < limits[selection]) {
            inputs[selection] = s + (char) code;
        }
        return true;
    }

    /** Fixes an invalid selection and scrolls the selected row into view. */
    private void showSelection() {
        measure();
        if (!selectable(selection)) {
            selection = -1;
            for (int i = 0; i < types.length && selection < 0; i++) {
                if (selectable(i)) {
                    selection = i;
                }
            }
        }
        if (selection >= 0) {
            int rowTop = 0;
            for (int i = 0; i < selection; i++) {
                rowTop += rowHeights[i];
            }
            if (rowTop < scroll) {
                scroll = rowTop;
            } else if (rowTop + rowHeights[selection] > scroll + viewHeight()) {
                scroll = rowTop + rowHeights[selection] - viewHeight();
            }
        }
        scroll = Math.max(0, Math.min(maxScroll(), scroll));
    }

    /** Wraps the row texts to the width and sums the row heights. */
    private void measure() {
        if (!dirty) {
            return;
        }
        dirty = false;
        int lineH = Assets.lineHeight;
        iconWidth = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] >= 0 && types[i] != TEXT && !hidden[i]) {
                iconWidth = Math.max(iconWidth, iconWidth(i));
            }
        }
        int rowWidth = width - 2 * PAD - 4;
        contentHeight = 0;
        for (int i = 0; i < types.length; i++) {
            int h = 0;
            lines[i] = null;
            if (types[i] >= 0 && !hidden[i]) {
                int textWidth = types[i] == TEXT ? rowWidth : rowWidth - iconWidth;
                lines[i] = texts[i] == null ? new String[0]
                    : Assets.wrapText(texts[i], Math.max(textWidth, 1), 0);
                h = lines[i].length * lineH;
                switch (types[i]) {
                    case ITEM:
                        h = Math.max(h, iconHeight(i));
                        break;
                    case TEXT:
                        if (texts[i] == null) {
                            h = iconHeight(i);
                        }
                        break;
                    case CHOICE:
                        h = Math.max(h + lineH, iconHeight(i));
                        break;
                    case SLIDER:
                        h = Math.max(h + 12, iconHeight(i));
                        break;
                    default:
                        h += lineH + 4;
                        break;
                }
                h += 4;
            }
            rowHeights[i] = h;
            contentHeight += h;
        }
    }

    private Image image(int row) {
        Image[] set = images[row];
        if (set == null || set.length == 0) {
            return null;
        }
        int which = locked[row] != 0 ? 2 : (row == selection ? 1 : 0);
        return set[Math.min(which, set.length - 1)];
    }

    private int iconWidth(int row) {
        Image img = image(row);
        if (img != null) {
            return img.getWidth() + 4;
        }
        return icons[row] != null ? icons[row].width() + 4 : 0;
    }

    private int iconHeight(int row) {
        Image img = image(row);
        if (img != null) {
            return img.getHeight();
        }
        return icons[row] != null ? icons[row].height() : 0;
    }

    private void paintRow(Graphics g, int row, int x, int y, int w, int h) {
        int type = types[row];
        int lineH = Assets.lineHeight;
        TextFont font = Assets.fonts[0];
        if (row == selection && type != TEXT) {
            g.setColor(SELECT_COLOR);
            g.fillRoundRect(x, y, w, h, 6, 6);
            g.setColor(EDGE_COLOR);
            g.drawRoundRect(x, y, w - 1, h - 1, 6, 6);
        }
        int tx = x + 2;
        int ty = y + 2;
        Image img = image(row);
        if (type == TEXT) {
            if (texts[row] == null && img != null) {
                g.drawImage(img, x + (w >> 1), ty, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            if (img != null) {
                g.drawImage(img, tx, y + (h >> 1), Graphics.VCENTER | Graphics.LEFT);
            } else if (icons[row] != null) {
                Sprite icon = icons[row];
                icon.paint(g, tx + icon.anchorX(), y + ((h - icon.height()) >> 1) + icon.anchorY());
            }
            tx += iconWidth;
        }
        g.setColor(locked[row] != 0 ? LOCKED_COLOR : TEXT_COLOR);
        String[] text = lines[row];
        int textY = type == ITEM ? y + ((h - text.length * lineH) >> 1) : ty;
        for (int i = 0; i < text.length; i++) {
            if (type == TEXT && format == 2) {
                font.drawString(g, text[i], x + (w >> 1), textY, Graphics.TOP | Graphics.HCENTER);
            } else {
                font.drawString(g, text[i], tx, textY, Graphics.TOP | Graphics.LEFT);
            }
            textY += lineH;
        }
        int right = x + w - 4;
        if (type == CHOICE) {
            String option = options[row] != null && values[row] < options[row].length
                ? options[row][values[row]] : "";
            font.drawString(g, "<", tx, textY, Graphics.TOP | Graphics.LEFT);
            font.drawString(g, option, (tx + right) >> 1, textY, Graphics.TOP | Graphics.HCENTER);
            font.drawString(g, ">", right, textY, Graphics.TOP | Graphics.RIGHT);
        } else if (type == SLIDER && limits[row] > 0) {
            int step = (right - tx) / limits[row];
            for (int i = 0; i < limits[row]; i++) {
                if (i < values[row]) {
                    g.fillRect(tx + i * step, textY + 2, step - 2, 8);
                } else {
                    g.drawRect(tx + i * step, textY + 2, step - 3, 7);
                }
            }
        } else if (type == INPUT) {
            int boxW = right - tx;
            g.setColor(0xFFFFFF);
            g.fillRect(tx, textY, boxW, lineH + 2);
            g.setColor(EDGE_COLOR);
            g.drawRect(tx, textY, boxW - 1, lineH + 1);
            String shown = inputs[row];
            if (inputKinds[row] == 3) {
                StringBuffer mask = new StringBuffer();
                for (int i = 0; i < shown.length(); i++) {
                    mask.append('*');
                }
                shown = mask.toString();
            }
            while (shown.length() > 0 && font.stringWidth(shown) > boxW - 6) {
                shown = shown.substring(1);
            }
            g.setColor(TEXT_COLOR);
            font.drawString(g, shown, tx + 2, textY + 1, Graphics.TOP | Graphics.LEFT);
            if (editing && row == selection && time / 500 % 2 == 0) {
                int cx = tx + 3 + font.stringWidth(shown);
                g.drawLine(cx, textY + 2, cx, textY + lineH - 1);
            }
        }
    }
}
