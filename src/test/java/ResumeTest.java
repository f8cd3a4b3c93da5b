import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * A quick game left when the system hides the app is saved in the phone's records with the profile
 * that counts it: started again on them, the card game's menu opens on Resume; a new game over it
 * asks first (No keeps the saved game, Yes drops it and deals anew); Resume continues it where it
 * stopped, with the points and games played; the lesson opened from the in-game menu interrupts
 * it, and leaving the lesson resumes it again. A game whose MIDlet is ended mid-deal resumes too,
 * its hand spread in the exchange.
 */
public class ResumeTest {
    /**
     * An earlier run of the program in a JVM of its own, on records kept in files under user.home:
     * "play" goes into a quick game and hides the app there; "yes" starts a new game over the saved
     * one and ends the MIDlet mid-deal as the emulator ends it (destroyApp); "resume" resumes; "hub"
     * only starts. Prints what the player is left with (in the hub: the screen it shows and the card
     * game's points and unlocks).
     */
    public static void main(String[] args) throws Exception {
        int exit = 1;
        try {
            GameCanvas game = Phone.start("--rms", "file");
            if (args[0].equals("play")) {
                Phone.toCardGame();
                Phone.press(Phone.FIRE);
                Phone.quitLesson();
                Phone.playUntil(10);
                // a second at the table earns a point of play time
                Phone.sleep(1000);
                game.hideNotify();
                Phone.sleep(300);
            } else if (args[0].equals("yes")) {
                toMenu();
                Phone.press(Phone.DOWN);
                Phone.press(Phone.FIRE);
                Phone.waitState(1);
                Phone.press(Phone.LEFT_SOFT);
                Phone.playUntil(9, 10);
                org.microemu.MIDletBridge.getMIDletAccess(Main.getInstance()).destroyApp(true);
            } else if (args[0].equals("resume")) {
                toMenu();
                Phone.press(Phone.FIRE);
                Phone.playUntil(9, 10);
                // Resumed in the exchange, the hand is spread evenly around the cursor's card.
                java.lang.reflect.Field f = GameEngine.class.getDeclaredField("cellTarget");
                f.setAccessible(true);
                int[][] x = (int[][]) f.get(null);
                assertTrue("the first two cards apart", x[0][0] < x[1][0]);
            }
            System.out.println("LEFT WITH " + (args[0].equals("hub") ? Phone.settle() + " " + game.playPoints + " " + game.unlockLevel : game.hasSavedGame() + " " + seen()));
            exit = 0;
        } finally {
            System.exit(exit);
        }
    }

    /** Past the hub's Play to the card game's menu. */
    static void toMenu() throws Exception {
        assertEquals("hub screen", 1001, Phone.settle());
        Phone.press(Phone.FIRE);
        Phone.waitState(0);
    }

    /** State, trick, the player's hand and the totals; the games played and the points. */
    static String seen() throws Exception {
        CoderState board = GameEngine.gameState;
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("statistics");
        f.setAccessible(true);
        return Phone.canvas.currentState() + " " + board.stepCount + " "
                + Arrays.toString(ArrayUtil.toArray(board.hands[0])).replace(" ", "") + Arrays.toString(board.seatTotals)
                + " " + ((int[]) f.get(null))[0] + " " + Phone.canvas.playPoints;
    }

    /** Runs main of a test class (the first arg) in a JVM with this user.home; its output goes to a file there. */
    static Process run(Path home, String... main) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>(Arrays.asList(java, "-Duser.home=" + home, "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(main));
        return new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(home.resolve("run.txt").toFile()).start();
    }

    /** What the run was left with, or all its output when it failed. */
    static String leftWith(Process run, Path home) throws Exception {
        run.waitFor();
        List<String> out = Files.readAllLines(home.resolve("run.txt"));
        String last = out.isEmpty() ? "" : out.get(out.size() - 1);
        return last.startsWith("LEFT WITH ") ? last.substring(10) : out.stream().collect(Collectors.joining("\n"));
    }

    /** A new user.home with the records of this one as they are now. */
    static Path copy(Path home) throws Exception {
        Path copy = Files.createTempDirectory("phone");
        for (Path p : Files.walk(home.resolve(".microemulator")).collect(Collectors.toList())) {
            Files.copy(p, copy.resolve(home.relativize(p)), StandardCopyOption.REPLACE_EXISTING);
        }
        return copy;
    }

    @Test
    public void aGameSavedInOneRunResumesInTheNext() throws Exception {
        Path home = Files.createTempDirectory("phone");
        String played = leftWith(run(home, "ResumeTest", "play"), home);
        assertTrue(played, played.startsWith("true 10 "));
        Path copy = copy(home);
        Process yes = run(copy, "ResumeTest", "yes");

        System.setProperty("user.home", home.toString());
        GameCanvas game = Phone.start("--rms", "file");
        toMenu();
        assertEquals("the menu opens on Resume", 1, game.screens[0].selection);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(0);
        assertTrue("No keeps the saved game", game.hasSavedGame());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(10);
        assertEquals("Resume continues where it stopped", played, "true " + seen());

        String renewed = leftWith(yes, copy);
        assertTrue(renewed, renewed.startsWith("true 9 0 ["));
        assertTrue("Yes deals anew", !renewed.split(" ")[3].equals(played.split(" ")[3]));
        Process resumed = run(copy, "ResumeTest", "resume");

        CoderState board = GameEngine.gameState;
        int[] hand = ArrayUtil.toArray(board.hands[0]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(24);
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.quitLesson();
        Phone.waitState(24);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(10);
        assertEquals(-1, CoderState.gameType);
        assertArrayEquals("the lesson returns to the game", hand, ArrayUtil.toArray(board.hands[0]));
        assertEquals("the game ended with the MIDlet resumes", renewed, leftWith(resumed, copy));
    }
}
