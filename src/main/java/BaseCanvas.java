import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine base of the card game: a Canvas running the main loop thread (one frame about every
 * 50 ms), the state stack, the loading steps, the soft-key bar, the pause panel, the statistics
 * pages, the RMS saves of the profile and the game snapshot, and the switch between the hub
 * (MenuScreen, driven through DCTreat) and the card game.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {
    public static Random random;

    /** Panel of each state, indexed by state id; filled and reused by the subclass. */
    public Menu[] screens;
    /** Ms since the current state was entered. */
    public int stateTime;
    public boolean repaintNeeded;
    /** Left and right soft-key ids of a state without a panel, -1 = none. */
    public int leftSoftKey = -1;
    public int rightSoftKey = -1;
    public int screenWidth;
    public int screenHeight;
    public Assets surface;
    /** The resumable game snapshot, null = none; kept in RMS. */
    public byte[] saveData;
    /** The profile blob written by saveState; kept in RMS. */
    public byte[] persistedData;
    public int unlockLevel;
    /** Points accumulated by addPoints. */
    public int playPoints;
    /** 0 while loading, 4 while the game runs. */
    public int displayMode;
    /** Ms without a key; the game is paused when it passes IDLE_PAUSE. */
    public int idleTime;
    /** The pause panel: row 0 continues, row gameRow is the game's own row. */
    public Menu pausePanel;
    public int gameRow = 1;
    /** Frames run since the game started. */
    public int frameCount;
    /** Size of the base's own panels (pause panel, statistics pages). */
    public int infoWidth;
    public int infoHeight;

    private static final int IDLE_PAUSE = 120000;
    // playPoints that raise unlockLevel to 1 and 2.
    private static final int[] UNLOCK_POINTS = {500, 2000};

    private final int[] stack = new int[32];
    protected int depth;
    // Input events as {kind, code} pairs, queued by the event thread.
    private final int[] queue = new int[64];
    private int queued;
    private boolean paused;
    private int pauseTime;
    private boolean hidden;
    private boolean resized = true;
    private int loadStep;
    private int statsPage = -1;
    /** The hub is shown rather than the card game. */
    private boolean hub;
    private boolean hubLoaded;
    private int achievements;
    private byte[] storedProfile;
    private byte[] storedGame;
    private Thread thread;

    /**
     * firstGameState: states below it are menus; firstGameState + stateCount states exist.
     * cmdInts and cmdLabelTextIds (two command ids and their label texts) are not used here.
     */
    protected BaseCanvas(int firstGameState, int stateCount, int imageCount, int[] cmdInts,
            int[] cmdLabelTextIds) {
        setFullScreenMode(true);
        Device.canvas = this;
        random = new Random();
        screens = new Menu[firstGameState + stateCount];
        surface = new Assets();
        Assets.images = new Image[imageCount];
        for (int i = 0; i < 105; i++) {
            try {
                Assets.images[i] = Image.createImage("/img/" + i + ".png");
            } catch (IOException e) {
            }
        }
        persistedData = storedProfile = readRecord(1);
        saveData = storedGame = readRecord(2);
        byte[] b = readRecord(3);
        if (b != null) {
            achievements = (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255;
        }
        pausePanel = new Menu();
        pausePanel.init(0, 2, 0);
        pausePanel.setItem(0, 0, Device.softKeyLabel(15), null, 1);
        pausePanel.setSoftKey(0, 0);
        pausePanel.setSoftKey(5, 1);
    }

    public abstract void setState(int state, boolean reentered);

    public abstract void loadPart(boolean dataPhase, int step);

    public abstract int loadPartCount(boolean dataPhase);

    public abstract void handleKey(int state, int kind, int code);

    public abstract void handleEvent(int state, int clock, int delta);

    public abstract void renderState(int state, Assets renderer);

    public abstract void onResize();

    public abstract void saveState();

    public abstract void onAcceptEvent(int[] result);

    public abstract void onDestroy();

    public abstract int getMaxPlayers();

    public abstract void buildStats(int page);

    public abstract void setStatsPos(int kind, int code);

    public abstract void scrollStats(int delta);

    public abstract void paintStats(Graphics g, int page);

    /** The main loop: one frame about every 50 ms until the MIDlet quits. */
    public void run() {
        long start = System.currentTimeMillis();
        int last = 0;
        while (!Main.getInstance().quitRequested) {
            int clock = (int) (System.currentTimeMillis() - start);
            frame(clock, Math.min(clock - last, 250));
            last = clock;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(10, 50 - (int) (System.currentTimeMillis() - start - clock)));
            } catch (InterruptedException e) {
            }
        }
        store();
        Main.getInstance().refresh();
    }

    private void frame(int clock, int delta) {
        if (resized) {
            resized = false;
            screenWidth = getWidth();
            screenHeight = getHeight();
            infoWidth = screenWidth * 90 / 100;
            infoHeight = (screenHeight - Device.softKeyHeight()) * 90 / 100;
            onResize();
            if (paused) {
                pausePanel.layout(infoWidth, infoHeight);
            }
        }
        if (!hubLoaded) {
            if (DCTreat.menu == null) {
                DCTreat.start();
            }
            long end = System.currentTimeMillis() + 40;
            while (!hubLoaded && System.currentTimeMillis() < end) {
                hubLoaded = DCTreat.load();
            }
            return;
        }
        if (loadStep < loadPartCount(true) + loadPartCount(false)) {
            int n = loadPartCount(true);
            loadPart(loadStep < n, loadStep < n ? loadStep : loadStep - n);
            if (++loadStep == n + loadPartCount(false) && displayMode == 0) {
                startGame();
            }
            return;
        }
        stateTime += delta;
        idleTime += delta;
        frameCount++;
        if (hub && hidden) {
            DCTreat.menu.pause();
        } else if (hidden || idleTime > IDLE_PAUSE && !paused && statsPage < 0 && !hub) {
            idleTime = 0;
            if (!paused) {
                onVisibility(true);
            }
        }
        hidden = false;
        setSoftKeys();
        while (queued > 0) {
            int kind;
            int code;
            synchronized (queue) {
                kind = queue[0];
                code = queue[1];
                queued -= 2;
                System.arraycopy(queue, 2, queue, 0, queued);
            }
            idleTime = 0;
            Object soft = Device.commandFor(code, 0);
            if (soft == null) {
                soft = Device.commandFor(code, 1);
            }
            if (soft != null) {
                if (kind != 0) {
                    continue;
                }
                kind = 3;
                code = ((Integer) soft).intValue();
            }
            key(kind, code);
            setSoftKeys();
        }
        if (paused) {
            pauseTime += delta;
            int[] r = pausePanel.update(delta);
            if (r != null && r[0] == 1 && r[1] == 1) {
                onVisibility(false);
            } else if (r != null && r[0] == 1) {
                onAcceptEvent(r);
            }
        } else if (statsPage >= 0) {
            scrollStats(delta);
        } else if (hub) {
            act(DCTreat.update(delta));
        } else {
            handleEvent(currentState(), clock, delta);
        }
        storeChanges();
    }

    /** The first screen after loading is the hub. */
    private void startGame() {
        onEnter();
        hub = true;
    }

    /** Closing the root state of the card game returns to the hub. */
    private void closeRoot() {
        hub = true;
        if (DCTreat.player.hasPending()) {
            DCTreat.player.commitPending();
            DCTreat.menu.buildReels();
        }
        DCTreat.menu.buildPayTable();
    }

    /** Acts on the hub's action code: play and statistics here, the game's part of a reset; DCTreat the rest. */
    private void act(int action) {
        if (action == 1) {
            hub = false;
            if (depth == 0) {
                enterState(0);
            } else {
                returnToState(0);
            }
            return;
        } else if (action == 17) {
            openStats();
        } else if (action == 4) {
            onDestroy();
            saveData = null;
            hubLoaded = false;
        }
        DCTreat.act(action);
        if (action != 0 && DCTreat.menu.screenId == -1 && DCTreat.menu.nextScreen == -1) {
            DCTreat.menu.nextScreen = 74;
        }
    }

    private void key(int kind, int code) {
        if (paused) {
            if (kind == 3 && code == 5) {
                onVisibility(false);
            } else {
                pausePanel.onKey(code, kind);
            }
        } else if (statsPage >= 0) {
            int op = Device.keyCode(code);
            if (kind == 3 && code == 5) {
                statsPage = -1;
                DCTreat.repaintWorld = true;
            } else if (kind == 0 && horizontalDir(op) != 0) {
                statsPage = (statsPage + horizontalDir(op) + getMaxPlayers()) % getMaxPlayers();
                buildStats(statsPage);
            } else {
                setStatsPos(kind, code);
            }
        } else if (hub) {
            DCTreat.onKey(kind, code);
        } else {
            handleKey(currentState(), kind, code);
        }
    }

    /** Fills the soft-key bar from the pause panel, the stats pages, the state's panel or leftSoftKey/rightSoftKey. */
    private void setSoftKeys() {
        if (hub && !paused && statsPage < 0) {
            return;
        }
        Menu m = paused ? pausePanel : statsPage >= 0 ? null : screens[currentState()];
        Device.softKeys[0] = m != null ? m.softKey(0) : statsPage >= 0 ? -1 : leftSoftKey;
        Device.softKeys[1] = m != null ? m.softKey(1) : statsPage >= 0 ? 5 : rightSoftKey;
    }

    /** Opens the statistics pages at the first page. */
    public void openStats() {
        statsPage = 0;
        buildStats(0);
    }

    protected void paint(Graphics g) {
        if (loadStep < loadPartCount(true) + loadPartCount(false)) {
            g.setColor(0xA34411);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xFFE080);
            g.fillRect(getWidth() / 8, getHeight() / 2 - 3,
                    getWidth() * 3 / 4 * loadStep / (loadPartCount(true) + loadPartCount(false)), 6);
            return;
        }
        surface.bind(g, screenWidth, screenHeight);
        if (statsPage >= 0) {
            surface.fillBackground(0xBB7722, 0xA34411);
            paintStats(g, statsPage);
        } else if (hub) {
            DCTreat.paint(g);
        } else {
            renderState(currentState(), surface);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        int h = Device.softKeyHeight();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0x5A2408);
        g.fillRect(0, screenHeight - h, screenWidth, h);
        g.setColor(0xFFFFFF);
        if (Device.softKeys[0] != -1) {
            g.drawString(Device.softKeyLabel(Device.softKeys[0]), 2, screenHeight - 1,
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        if (Device.softKeys[1] != -1) {
            g.drawString(Device.softKeyLabel(Device.softKeys[1]), screenWidth - 2, screenHeight - 1,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
        if (paused) {
            surface.bind(g, screenWidth, screenHeight);
            surface.drawMenu(pausePanel, 0, 0, 3, pauseTime, 400);
        }
        repaintNeeded = false;
    }

    protected void keyPressed(int code) {
        queueKey(0, code);
    }

    protected void keyReleased(int code) {
        queueKey(1, code);
    }

    protected void keyRepeated(int code) {
        queueKey(2, code);
    }

    private void queueKey(int kind, int code) {
        synchronized (queue) {
            if (queued < queue.length) {
                queue[queued++] = kind;
                queue[queued++] = code;
            }
        }
    }

    protected void showNotify() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** The system hides the app: the game is paused on the next frame. */
    protected void hideNotify() {
        hidden = displayMode == 4;
    }

    protected void sizeChanged(int w, int h) {
        resized = true;
    }

    /** Pushes s and makes it current. */
    public void enterState(int s) {
        stack[depth++] = s;
        stateTime = 0;
        setState(s, false);
    }

    /** Pops the current state; the one below is re-entered. */
    public void closeState() {
        if (depth <= 1) {
            closeRoot();
            return;
        }
        depth--;
        stateTime = 0;
        setState(stack[depth - 1], true);
    }

    public int currentState() {
        return stack[depth - 1];
    }

    public void replaceState(int s) {
        stack[depth - 1] = s;
        stateTime = 0;
        setState(s, false);
    }

    /** Pops until s is on top; when s is not in the stack, the stack becomes [s]. */
    public void returnToState(int s) {
        while (depth > 1 && stack[depth - 1] != s) {
            depth--;
        }
        stack[0] = depth == 1 ? s : stack[0];
        stateTime = 0;
        setState(s, true);
    }

    public boolean isInStack(int s) {
        for (int i = 0; i < depth; i++) {
            if (stack[i] == s) {
                return true;
            }
        }
        return false;
    }

    /** Drops every state below the current one. */
    public void clearStack() {
        stack[0] = stack[depth - 1];
        depth = 1;
    }

    public void saveStack(DataOutputStream out) throws IOException {
        out.writeByte(depth);
        for (int i = 0; i < depth; i++) {
            out.writeByte(stack[i]);
        }
    }

    /** Reads a stack written by saveStack; only with apply does it replace the stack. */
    public void loadStack(DataInputStream in, boolean apply) throws IOException {
        int n = in.readByte();
        for (int i = 0; i < n; i++) {
            int s = in.readByte();
            if (apply) {
                stack[i] = s;
            }
        }
        if (apply) {
            depth = n;
        }
    }

    /** Re-enters the top of a stack restored by loadStack, coming from prevState. */
    public void restoreState(int prevState, int newState) {
        stateTime = 0;
        setState(newState, true);
    }

    public boolean hasSavedGame() {
        return saveData != null;
    }

    public DataInputStream openSaveData() {
        return new DataInputStream(new ByteArrayInputStream(saveData));
    }

    /** A stream over the profile, or null when there is none. */
    public DataInputStream openSettings() {
        return persistedData == null ? null : new DataInputStream(new ByteArrayInputStream(persistedData));
    }

    /** Records achievement id once, in RMS; announce is set when the player reached it just now. */
    public void unlockAchievement(int id, boolean announce) {
        achievements |= 1 << id;
        writeRecord(3, new byte[] {(byte) (achievements >> 24), (byte) (achievements >> 16),
            (byte) (achievements >> 8), (byte) achievements});
    }

    /**
     * Adds points to playPoints; at the end of a game unlockLevel rises with the points. The
     * points are the town's points too (its level rises as they reach its target) and the avatar's
     * coins.
     */
    public void addPoints(int points, boolean endOfGame) {
        playPoints += points;
        DCTreat.world.points += points;
        while (DCTreat.world.level < 5 && DCTreat.world.points >= DCTreat.world.levelTarget()) {
            DCTreat.world.level++;
        }
        DCTreat.player.addWinnings(points);
        DCTreat.scoreChanged = true;
        DCTreat.world.save();
        while (endOfGame && unlockLevel < UNLOCK_POINTS.length && playPoints >= UNLOCK_POINTS[unlockLevel]) {
            unlockLevel++;
        }
    }

    /** op 52 (left) gives -1, 54 (right) +1, others 0. */
    public int horizontalDir(int op) {
        return op == KEY_NUM4 ? -1 : op == KEY_NUM6 ? 1 : 0;
    }

    /** op 50 (up) gives -1, 56 (down) +1, others 0. */
    public int verticalDir(int op) {
        return op == KEY_NUM2 ? -1 : op == KEY_NUM8 ? 1 : 0;
    }

    private static final int[] CHART_COLORS = {0xE04020, 0x3070E0, 0x40B040, 0xE0C020};

    /** A pie of values in the left half of the box, with its legend of labels on the right. */
    public void drawPieChart(Graphics g, int x, int y, int w, int h, int[] values, String[] labels) {
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += values[i];
        }
        int d = Math.min(w / 2, h) - 4;
        int angle = 90;
        int lineHeight = g.getFont().getHeight();
        for (int i = 0; i < values.length; i++) {
            int arc = i == values.length - 1 ? 450 - angle : values[i] * 360 / sum;
            g.setColor(CHART_COLORS[i % CHART_COLORS.length]);
            g.fillArc(x + 2, y + (h - d) / 2, d, d, angle, arc);
            angle += arc;
            g.fillRect(x + d + 6, y + 2 + i * lineHeight, 6, 6);
            g.setColor(0x000000);
            g.drawString(labels[i], x + d + 14, y + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Columns of values from the bottom of the box, scaled to the highest value. */
    public void drawBarChart(Graphics g, int x, int y, int w, int h, int[] values) {
        int max = 1;
        for (int i = 0; i < values.length; i++) {
            max = Math.max(max, values[i]);
        }
        int step = w / values.length;
        for (int i = 0; i < values.length; i++) {
            int bar = values[i] * h / max;
            g.setColor(CHART_COLORS[1]);
            g.fillRect(x + i * step + 1, y + h - bar, step - 2, bar);
        }
        g.setColor(0xFFFFFF);
        g.drawLine(x, y + h, x + w, y + h);
    }

    /** Before a statistics page is built: the screen is repainted whole. */
    public void resetScreen() {
        repaintNeeded = true;
    }

    /** Reads /d<n>.txt: tables 1 and 2 as String[] (one per line), the others as int[][] rows of comma-separated ints. */
    public static Object loadResource(int n) {
        String[] lines = Device.readLines("/d" + n + ".txt");
        if (n == 1 || n == 2) {
            return lines;
        }
        int[][] rows = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int count = line.length() == 0 ? 0 : 1;
            for (int j = line.indexOf(','); j >= 0; j = line.indexOf(',', j + 1)) {
                count++;
            }
            rows[i] = new int[count];
            for (int j = 0, start = 0; j < count; j++) {
                int end = line.indexOf(',', start);
                end = end < 0 ? line.length() : end;
                rows[i][j] = Integer.parseInt(line.substring(start, end).trim());
                start = end + 1;
            }
        }
        return rows;
    }

    /** Drops the base's text cache; texts are read again when next used. */
    public void clearStrings() {
        Device.texts = null;
    }

    /** Frees heavy resources: the music player. */
    public void releaseSlots() {
        Device.stopMusic();
    }

    /** true pauses the game and shows the pause panel; false resumes. */
    public void onVisibility(boolean pause) {
        paused = pause;
        pauseTime = 0;
        repaintNeeded = true;
        if (pause) {
            pausePanel.select(0);
            pausePanel.layout(infoWidth, infoHeight);
        }
    }

    /** The game is entered: it runs from now on. */
    public void onEnter() {
        displayMode = 4;
        idleTime = 0;
    }

    /** The game session stops: a running game is paused, then profile and snapshot go to RMS now. */
    public void onStop() {
        if (displayMode == 4 && !hub && !paused) {
            onVisibility(true);
        }
        saveState();
        store();
    }

    private void storeChanges() {
        if (persistedData != storedProfile || saveData != storedGame) {
            store();
        }
    }

    private void store() {
        writeRecord(1, persistedData);
        writeRecord(2, saveData);
        storedProfile = persistedData;
        storedGame = saveData;
    }

    // RMS store "game": record 1 profile, 2 snapshot, 3 achievements; an empty record means none.
    private static byte[] readRecord(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            byte[] b = rs.getNumRecords() >= id ? rs.getRecord(id) : null;
            rs.closeRecordStore();
            return b != null && b.length > 0 ? b : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(int id, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("game", true);
            while (rs.getNumRecords() < 3) {
                rs.addRecord(new byte[0], 0, 0);
            }
            byte[] b = data == null ? new byte[0] : data;
            rs.setRecord(id, b, 0, b.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
