import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, shows it and ends the application once quitRequested is set.
 */
public final class Main extends MIDlet {
    private static Main instance;
    /** Set by the hub's exit confirm; the MIDlet ends on the next refresh. */
    public boolean quitRequested;
    private GameCanvas canvas;

    public Main() {
        instance = this;
    }

    public static Main getInstance() {
        return instance;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    /** The system pauses the MIDlet: the game is paused as when the app is hidden. */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    /** The MIDlet ends: the game and the profile are kept as a pause keeps them, for the next start. */
    protected void destroyApp(boolean unconditional) {
        canvas.onStop();
    }

    /** Repaints after a state change, and ends the MIDlet once quitting was asked for. */
    public void refresh() {
        if (quitRequested) {
            notifyDestroyed();
            return;
        }
        if (canvas != null) {
            canvas.repaint();
        }
    }
}
