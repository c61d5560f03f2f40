/*
 * Test helper that boots the game once per JVM and gives every test the same running GameCanvas.
 * start launches MicroEmulator on a daemon thread and waits for the MIDlet to publish its canvas.
 * It keeps that canvas and the GameCanvas class from the MIDlet's loader, and starts a thread that
 * logs state changes into statesSeen. After that, get, set and call reach fields and methods by
 * reflection, press sends keys straight to the canvas, and waitFor polls a condition until a
 * deadline.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's headless runner, in this process, and lets a
 * test press keys and read the game's fields.
 *
 * MicroEmulator loads the MIDlet with its own class loader, which rewrites the game's resource
 * reads to the MIDlet's resources as on a phone. So the game's classes seen by the test are not
 * the ones the game runs: its fields are read by reflection on the running MIDlet's classes.
 * Headless adds "--rms memory" itself: record stores live in this JVM only.
 */
public final class GameHarness {

    /** Time to let the game loop (a frame each 50 ms or more) see a key change. */
    public static final long KEY_PAUSE_MS = 120;

    /** MicroEmulator's key codes (its default keyboard mapping). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    /**
     * Guarded by the synchronized start, so only the first caller launches the emulator.
     */
    private static boolean started;
    private static Class<?> game;
    private static Object canvas;
    /** The game states in the order they were seen, from the start on. */
    public static final java.util.List<Integer> statesSeen = new java.util.concurrent.CopyOnWriteArrayList<Integer>();

    private GameHarness() {
    }

    /** Starts the MIDlet if no test has yet, then waits until its canvas is on the screen. */
    public static synchronized void start() {
        if (!started) {
            started = true;
            // Set before MicroEmulator starts, so AWT runs without a display.
            System.setProperty("java.awt.headless", "true");
            // Headless.main runs on its own daemon thread so start can return and the JVM can exit
            // when the tests end; the arguments give a 240 by 320 device, in-memory record stores
            // and the game.jad properties.
            Thread boot = new Thread(() -> Headless.main(new String[] { "--resizableDevice", "240", "320",
                    "--rms", "memory", "--propertiesjad", "game.jad", "GloftDOND" }), "headless-boot");
            boot.setDaemon(true);
            boot.start();
        }
        waitFor(() -> {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet == null || !midlet.getClass().getName().equals("GloftDOND"))
                return false;
            try {
                // The canvas is read from the MIDlet's static field and GameCanvas is loaded
                // through the MIDlet's class loader, so both belong to the running copy.
                canvas = midlet.getClass().getField("canvas").get(null);
                game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // The canvas field stays null until startApp has built it, so the wait goes on until
            // then.
            return canvas != null;
        }, 20000, "the MIDlet to start and show its GameCanvas (see MicroEmulator's log above)");
        if (statesSeen.isEmpty()) {
            statesSeen.add(state());
            Thread watch = new Thread(() -> {
                // Polls every 5 ms and appends a state only when it differs from the last one
                // seen; it stops after 50 entries.
                while (statesSeen.size() < 50) {
                    if (state() != statesSeen.get(statesSeen.size() - 1))
                        statesSeen.add(state());
                    sleep(5);
                }
            }, "state-watch");
            watch.setDaemon(true);
            watch.start();
        }
    }

    /** Starts the game if needed and answers the boot screens until the main menu (state 8) shows. */
    public static void toMenu() {
        start();
        long end = System.currentTimeMillis() + 60000;
        while (state() != 8) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no main menu; gameState=" + state() + ", subState=" + subState());
            // FIRE answers the boot screens in states 6 and 7; the others move on by themselves.
            if (state() == 6 || state() == 7)
                press(FIRE);
            sleep(50);
        }
        sleep(1500); // the menu opens with a wipe before it takes keys
    }

    /** From the main menu, starts a quick game by keys: item 1, a typed or the saved name, state 10. */
    public static void startQuickGame() {
        while ((Integer) get("menuCursor") != 0)
            press(UP);
        throughNameEntry(10, 15000);
    }

    /** Opens the menu item under the cursor through the name screen, typed or saved, to gameState s. */
    public static void throughNameEntry(int s, long timeoutMs) {
        // FIRE is repeated until gameState 19, the name screen this method goes through.
        pressUntil(FIRE, 19); // the menu takes keys once its wipe has opened
        sleep(500);
        if (!(Boolean) get("choosingSavedName")) {
            // Without a saved name, five key presses type one, then DOWN is pressed before the
            // final FIRE.
            press(50, 50, 50, 51, 55);
            sleep(1500);
            press(DOWN);
        }
        press(FIRE);
        waitState(s, timeoutMs);
    }

    /** Presses the key again until gameState is s. */
    public static void pressUntil(int keyCode, int s) {
        waitFor(() -> {
            // The key is pressed on every poll, so each try takes about 240 ms of press pauses.
            press(keyCode);
            return state() == s;
        }, 10000, "gameState " + s);
    }

    /** Polls cond every 10 ms; fails with a message if it is not true within timeoutMs. */
    public static void waitFor(BooleanSupplier cond, long timeoutMs, String what) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what
                        + (game == null ? "" : " (gameState=" + state() + ", subState=" + subState() + ")"));
            sleep(10);
        }
    }

    /** Waits until the game is in state s. */
    public static void waitState(int s, long timeoutMs) {
        waitFor(() -> state() == s, timeoutMs, "gameState " + s);
    }

    public static Class<?> gameClass() {
        return game;
    }

    public static Object canvas() {
        return canvas;
    }

    public static int state() {
        return (Integer) get("gameState");
    }

    public static int subState() {
        return (Integer) get("subState");
    }

    /** Presses and releases one key, pausing so the game loop sees each half. */
    public static void press(int keyCode) {
        // keyPressed and keyReleased are called on the canvas directly from the test thread, with
        // a KEY_PAUSE_MS wait after each.
        call("keyPressed", keyCode);
        sleep(KEY_PAUSE_MS);
        call("keyReleased", keyCode);
        sleep(KEY_PAUSE_MS);
    }

    /** Presses keys one after another. */
    public static void press(int... keyCodes) {
        for (int keyCode : keyCodes)
            press(keyCode);
    }

    private static Field field(String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared in GameCanvas itself, whatever their access;
        // setAccessible lets private ones be read and written.
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Reads any field of GameCanvas, static or (on the running canvas) not, public or not. */
    public static Object get(String name) {
        try {
            // For a static field the canvas argument is ignored.
            return field(name).get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("no readable GameCanvas field " + name, e);
        }
    }

    /** Writes a GameCanvas field, for a test that sets up a board or a record. */
    public static void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("no writable GameCanvas field " + name, e);
        }
    }

    /** Calls a GameCanvas method that takes int arguments or none. */
    public static Object call(String name, int... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = int.class;
                values[i] = args[i];
            }
            // The parameter list is all int, so a method with any other parameter types is not
            // found.
            Method m = game.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(canvas, values);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot call GameCanvas." + name, e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before failing, so the interruption is not lost.
            Thread.currentThread().interrupt();
            throw new AssertionError("interrupted", e);
        }
    }
}
