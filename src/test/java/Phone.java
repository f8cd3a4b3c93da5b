import org.microemu.app.Headless;

/** Starts the program headless in MicroEmulator on a 240x320 screen and presses its keys. */
public final class Phone {
    /** Raw codes of the left and right soft keys and the keypad keys as the emulator sends them. */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static GameCanvas canvas;

    /** The stand-in server of an online start. */
    static StandInServer server;

    /** Starts the program with the stand-in server running; its app properties name the server. */
    static GameCanvas startOnline() throws Exception {
        server = new StandInServer(0);
        return start("--propertiesjad", server.jad());
    }

    /**
     * Starts the MIDlet Main (with extra MicroEmulator options, which override the defaults, e.g.
     * "--rms", "file" for records kept under user.home) and waits until its first screen runs.
     */
    static GameCanvas start(String... options) throws Exception {
        System.setProperty("java.awt.headless", "true");
        String[] args = {"--device", "phone/device.xml", "--rms", "memory", "--appclassloader", "system"};
        String[] all = new String[args.length + options.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        all[all.length - 1] = "Main";
        Headless.main(all);
        for (int i = 0; i < 200 && (Device.canvas == null || ((BaseCanvas) Device.canvas).displayMode != 4); i++) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas) Device.canvas;
        return canvas;
    }

    /** The first start as a player makes it: past the tour and the welcome, the avatar made, then Play. */
    static void toCardGame() throws Exception {
        int[][] steps = {{1003, LEFT_SOFT}, {42, LEFT_SOFT}, {16, RIGHT_SOFT}, {43, LEFT_SOFT}, {44, LEFT_SOFT}, {1001, FIRE}};
        for (int i = 0; i < steps.length; i++) {
            hubKey(steps[i][0], steps[i][1]);
        }
        for (int i = 0; i < 100 && canvas.frameCount > 0 && !canvas.isInStack(0); i++) {
            sleep(50);
        }
    }

    /** Waits until the hub shows the screen, then presses the key there. */
    static void hubKey(int screen, int code) throws Exception {
        for (int i = 0; i < 100 && (DCTreat.menu.screenId != screen || DCTreat.menu.nextScreen != -1); i++) {
            sleep(50);
        }
        org.junit.Assert.assertEquals("hub screen", screen, DCTreat.menu.screenId);
        press(code);
    }

    /** Presses and releases a key, then lets a few frames run. */
    static void press(int code) throws InterruptedException {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        Thread.sleep(300);
    }

    /** Types text into the input being edited, one key per character. */
    static void type(String text) throws InterruptedException {
        for (int i = 0; i < text.length(); i++) {
            canvas.keyPressed(text.charAt(i));
            canvas.keyReleased(text.charAt(i));
            Thread.sleep(110);
        }
        Thread.sleep(200);
    }

    /** Waits for the hub to settle on a screen; closes hint popups (screen 8) on the way to the tab view. */
    static int settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            sleep(150);
            if (DCTreat.menu.nextScreen == -1 && DCTreat.menu.screenId == 8) {
                press(Device.softKeys[0] == 14 ? LEFT_SOFT : RIGHT_SOFT);
            } else if (DCTreat.menu.nextScreen == -1 && DCTreat.menu.screenId != -1 && DCTreat.menu.screenId != 1000) {
                sleep(300);
                return DCTreat.menu.screenId;
            }
        }
        return DCTreat.menu.screenId;
    }

    /** The first start up to the tab view: past the tour and the welcome, the avatar made as offered. */
    static void firstStart() throws Exception {
        int[][] steps = {{1003, LEFT_SOFT}, {42, LEFT_SOFT}, {16, RIGHT_SOFT}, {43, LEFT_SOFT}, {44, LEFT_SOFT}};
        for (int i = 0; i < steps.length; i++) {
            hubKey(steps[i][0], steps[i][1]);
        }
        reach(1001);
    }

    /** Waits until the hub shows the screen with its soft keys (after any camera move) and fails when it does not. */
    static void reach(int screen) throws Exception {
        for (int i = 0; i < 100 && (DCTreat.menu.screenId != screen || DCTreat.menu.nextScreen != -1
                || Device.softKeys[0] == -1 && Device.softKeys[1] == -1); i++) {
            sleep(50);
        }
        org.junit.Assert.assertEquals("hub screen", screen, DCTreat.menu.screenId);
    }

    /** The tab selected in the hub's tab view. */
    static int tab() throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("selectedTab");
        f.setAccessible(true);
        return f.getInt(DCTreat.menu);
    }

    /** The widget of the hub screen shown. */
    static Menu hubMenu() throws Exception {
        java.lang.reflect.Field f = MenuScreen.class.getDeclaredField("widgets");
        f.setAccessible(true);
        return ((Menu[]) f.get(DCTreat.menu))[DCTreat.menu.screenId];
    }

    /** The title and row texts of the hub screen shown, as the player reads them. */
    static String hubText() throws Exception {
        Menu m = hubMenu();
        StringBuffer sb = new StringBuffer();
        for (String name : new String[] {"title", "texts"}) {
            java.lang.reflect.Field f = Menu.class.getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(m);
            Object[] all = v instanceof Object[] ? (Object[]) v : new Object[] {v};
            for (int i = 0; i < all.length; i++) {
                sb.append(all[i] != null ? all[i] + "|" : "");
            }
        }
        return sb.toString();
    }

    /** Waits up to 20 s until the card game shows the state, and fails when it does not. */
    static void waitState(int state) throws Exception {
        for (int i = 0; i < 400 && canvas.currentState() != state; i++) {
            sleep(50);
        }
        org.junit.Assert.assertEquals("card game state", state, canvas.currentState());
        sleep(100);
    }

    /** Past the lesson forced on a first menu choice as a player gets past it: pause, quit, yes. */
    static void quitLesson() throws Exception {
        waitState(17);
        press(RIGHT_SOFT);
        press(DOWN);
        press(FIRE);
        waitState(6);
        press(LEFT_SOFT);
    }

    /**
     * Plays as the player until one of the states shows: OK on messages and the exchange view,
     * the first three cards passed, the cursor's card played, animations skipped (up) while the
     * computer seats play.
     */
    static int playUntil(int... states) throws Exception {
        for (long end = System.currentTimeMillis() + 240000; System.currentTimeMillis() < end; ) {
            int s = canvas.currentState();
            for (int i = 0; i < states.length; i++) {
                if (s == states[i]) {
                    sleep(300);
                    return s;
                }
            }
            if (s == 17 || s == 29) {
                press(FIRE);
            } else if (s == 9) {
                press(FIRE);
                press(FIRE);
                press(FIRE);
                press(FIRE);
            } else if (s == 10) {
                press(FIRE);
            } else if (s == 8 || s == 11) {
                canvas.keyPressed(UP);
                canvas.keyReleased(UP);
                sleep(60);
            } else {
                sleep(50);
            }
        }
        org.junit.Assert.fail("still in state " + canvas.currentState() + ", trick " + GameEngine.gameState.stepCount);
        return -1;
    }

    /** The screen as the emulator last showed it. */
    static java.awt.image.BufferedImage screen() {
        return (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory
                .getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    static void sleep(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
