/*
 * Every test class shares one running game per JVM. start boots it headless and keeps its canvas;
 * every other helper reads or writes GameCanvas and Unit statics by reflection, or sends key
 * events to the canvas and then polls those statics until the game shows it has reacted. The key
 * helpers wait both for the game to accept input and for a frame to consume the press, which keeps
 * a test's steps in step with the game's own frame loop. The navigation helpers chain these waits
 * on screenState and currentState to move between screens and menus.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts Wolfman in MicroEmulator's headless mode (one game a test class, as surefire forks a JVM a
 * class) and drives its GameCanvas with MIDP key codes; reads and sets the game's statics by name.
 */
public abstract class GameHarness {
    /**
     * Digit keys use their character codes ('1' is 49, '5' is 53, '*' is 42), as MIDP key codes
     * do; the negative codes are the device's soft, fire and arrow keys.
     */
    static final int K1 = 49, K2 = 50, K3 = 51, K5 = 53, STAR = 42;
    static final int LSOFT = -6, RSOFT = -7, FIRE = -5, LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2;
    /**
     * Set once by start and used by every key helper; it is null before start runs.
     */
    static GameCanvas canvas;

    /** Starts the MIDlet; jad is the path of a file of app properties, or null. */
    static void start(String jad) {
        // The system application class loader loads the MIDlet from the test's own class path, so
        // the GameCanvas cast here and read by reflection is the class the game runs.
        List<String> args = new ArrayList<String>(Arrays.asList(
                "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system"));
        if (jad != null) {
            args.addAll(Arrays.asList("--propertiesjad", jad));
        }
        args.add("Wolfman");
        Headless.main(args.toArray(new String[0]));
        canvas = (GameCanvas) get("instance");
    }

    /** Start, language (first entry), sound on, splash and title, then the main menu. */
    static void startToMainMenu(String jad) {
        start(jad);
        waitMenu(2);
        key(K5);
        soundOnToMenu(3);
    }

    /** From the sound prompt, sound on, past splash and title to the menu shown after the title. */
    static void soundOnToMenu(int menu) {
        waitMenu(1);
        key(DOWN);
        key(K5);
        // The title counts as ready only after more than 45 frames on screen 50, so the 5 that
        // follows lands well into the title rather than as it appears.
        waitUntil("title", () -> i("screenState") == 50 && i("frameTicks") > 45, 20000);
        key(K5);
        waitMenu(menu);
    }

    /**
     * getDeclaredField finds private fields of that exact class only, not inherited ones; an
     * unknown name fails the test as an AssertionError instead of a checked exception.
     */
    static Field field(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Static fields only: the null receiver would fail for an instance field.
     */
    static Object get(Class<?> c, String name) {
        try {
            return field(c, name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class<?> c, String name, Object value) {
        try {
            field(c, name).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get(GameCanvas.class, name);
    }

    static void set(String name, Object value) {
        set(GameCanvas.class, name, value);
    }

    /**
     * Any numeric field, whether byte, short, int or long, reads back as an int through Number.
     */
    static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    static int unit(String name) {
        return ((Number) get(Unit.class, name)).intValue();
    }

    /** Calls a GameCanvas static method by name and argument count. */
    static Object call(String name, Object... args) {
        // The first declared method with that name and argument count is called, so overloads that
        // differ only in parameter types are not told apart; reflection unboxes the boxed
        // arguments for primitive parameters.
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    // Rethrows the game method's own exception rather than the reflection wrapper,
                    // so a test failure shows the real cause.
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** The row of menuTable of a menu: title, entries (0x10000 hides one), soft keys. */
    static int[] row(int menu) {
        return ((int[][]) get("menuTable"))[menu];
    }

    /** The text of an id in the language loaded now. */
    static String text(int id) {
        return (String) call("textById", id);
    }

    static void waitUntil(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // Polls every 5 ms; on timeout, the failure names the screen and menu state the game was
        // stuck in.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + i("screenState") + ", menu "
                        + i("currentState") + ")");
            }
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for menu state m on the menu screen (10). */
    static void waitMenu(int m) {
        waitUntil("menu " + m, () -> i("screenState") == 10 && i("currentState") == m, 20000);
    }

    /** Presses a key once the game takes input, holds it until a frame has read it, releases it. */
    static void key(int code) {
        hold(code);
        release(code);
    }

    static void hold(int code) {
        // Waits until inputBlockFrames is 0 before pressing, then until pendingPresses drops back
        // to 0, which shows a frame has taken the press; the 150 ms pause that follows keeps the
        // key down across further frames.
        waitUntil("input", () -> i("inputBlockFrames") == 0, 5000);
        canvas.keyPressed(code);
        waitUntil("key " + code + " read", () -> ((Long) get("pendingPresses")) == 0L, 5000);
        sleep(150);
    }

    static void release(int code) {
        canvas.keyReleased(code);
    }

    /** Moves the focus of the current menu with the down key to row r, then chooses it with 5. */
    static void choose(int row) {
        // Hidden rows are skipped by the game's own navigation; the cap of 21 steps turns a row
        // the menu never reaches into a failure instead of an endless loop.
        for (int n = 0; i("focusIndex") != row; n++) {
            if (n > 20) {
                fail("row " + row + " not reachable in menu " + i("currentState"));
            }
            key(DOWN);
        }
        key(K5);
    }

    static Unit player() {
        return (Unit) get(Unit.class, "player");
    }

    /** Pages through the dialog box on screen 20 with key 5, back to play. */
    static void closeDialog() {
        waitUntil("dialog", () -> i("screenState") == 20, 10000);
        long end = System.currentTimeMillis() + 10000;
        while (i("screenState") == 20 && System.currentTimeMillis() < end) {
            // Key 5 is sent only while briefingPhase is 1; in other phases the loop just polls,
            // and after 10 s it stops paging and demands play screen 101.
            if (i("briefingPhase") == 1) {
                key(K5);
            }
            sleep(5);
        }
        waitUntil("play", () -> i("screenState") == 101, 5000);
    }

    /** From play, through the pause menu and its quit confirmation, to the main menu. */
    static void quitLevel() {
        // The right soft key opens pause menu 12; its row 5 leads to confirmation menu 17, whose
        // row 1 returns to main menu 3.
        key(RSOFT);
        waitMenu(12);
        choose(5);
        waitMenu(17);
        choose(1);
        waitMenu(3);
    }

    /** Walks right, striking any enemy just ahead, until done or the timeout. */
    static void walkRight(String what, BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // Right is released before failing so it does not stay pressed into the next test.
                canvas.keyReleased(RIGHT);
                fail("walking right: timed out waiting for " + what + " at x " + (player().posX >> 10));
            }
            boolean foe = false;
            for (int k = 0; k < i("enemyCount"); k++) {
                Unit e = ((Unit[]) get("enemies"))[k];
                // Positions are fixed point with 10 fractional bits, so >> 10 gives pixels; a live
                // enemy counts as a threat from 10 px behind the player to 33 px ahead.
                int dx = (e.posX - player().posX) >> 10;
                foe |= !e.dead && dx > -10 && dx < 34;
            }
            // Right is let go before each strike, and walking resumes only on play screen 101, so
            // presses never reach a menu or dialog.
            if (foe) {
                canvas.keyReleased(RIGHT);
                canvas.keyPressed(FIRE);
                sleep(30);
                canvas.keyReleased(FIRE);
            } else if (i("screenState") == 101) {
                canvas.keyPressed(RIGHT);
            }
            sleep(70);
        }
        canvas.keyReleased(RIGHT);
    }

    /** Record 1 of the game's store, WRMS. */
    static byte[] record() throws Exception {
        // With createIfNecessary false, opening fails if the store does not exist instead of
        // creating an empty one; the finally block always closes the store again.
        RecordStore rs = RecordStore.openRecordStore("WRMS", false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }
}
