import org.microemu.app.Headless;

/** Starts the program headless in MicroEmulator on a 240x320 screen and presses its keys. */
public final class Phone {
    /** Raw codes of the left and right soft keys and the keypad keys as the emulator sends them. */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static GameCanvas canvas;

    /** Starts the MIDlet Main and waits until its first screen runs. */
    static GameCanvas start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--device", "phone/device.xml", "--rms", "memory", "--appclassloader", "system", "Main"});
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

    /** Paints the screen as the emulator would and writes it as a PNG picture. */
    static void shot(String file) throws Exception {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        canvas.paint(img.getGraphics());
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 240, 320, rgb, 0, 240);
        javax.imageio.ImageIO.write(out, "png", new java.io.File(file));
    }

    static void sleep(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
