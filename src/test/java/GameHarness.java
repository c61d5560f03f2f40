import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM in MicroEmulator's headless runner, in this process, and lets a
 * test press keys and read the game's fields.
 *
 * "--appclassloader system" makes MicroEmulator load GloftDOND with the ordinary class loader, so
 * GloftDOND.canvas and GameCanvas's statics seen here are the game's own. Headless adds
 * "--rms memory" itself: record stores live in this JVM only, and are shared by all tests in it.
 */
public final class GameHarness {

    /** Time to let the game loop (a frame each 50 ms or more) see a key change. */
    public static final long KEY_PAUSE_MS = 120;

    /** MicroEmulator's key codes (its default keyboard mapping). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42, POUND = 35;

    private static boolean started;

    private GameHarness() {
    }

    /** Starts the MIDlet if no test has yet, then waits until its canvas is on the screen. */
    public static synchronized GameCanvas start() {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            Thread boot = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] { "--resizableDevice", "240", "320",
                            "--appclassloader", "system", "--rms", "memory",
                            "--propertiesjad", "game.jad", "GloftDOND" });
                }
            }, "headless-boot");
            boot.setDaemon(true);
            boot.start();
        }
        waitFor(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return GloftDOND.canvas != null && GloftDOND.canvas.isShown();
            }
        }, 20000, "the MIDlet to start and show its GameCanvas (see MicroEmulator's log above)");
        return GloftDOND.canvas;
    }

    /** Polls cond every 10 ms; fails with a message if it is not true within timeoutMs. */
    public static void waitFor(BooleanSupplier cond, long timeoutMs) {
        waitFor(cond, timeoutMs, "a condition");
    }

    public static void waitFor(BooleanSupplier cond, long timeoutMs, String what) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out after " + timeoutMs + " ms waiting for " + what
                        + " (gameState=" + GameCanvas.gameState + ", subState=" + GameCanvas.subState + ")");
            sleep(10);
        }
    }

    /** Presses and releases one key, pausing so the game loop sees each half. */
    public static void press(int keyCode) {
        GameCanvas canvas = GloftDOND.canvas;
        if (canvas == null)
            throw new IllegalStateException("start() first");
        canvas.keyPressed(keyCode);
        sleep(KEY_PAUSE_MS);
        canvas.keyReleased(keyCode);
        sleep(KEY_PAUSE_MS);
    }

    /** Presses keys one after another. */
    public static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++)
            press(keyCodes[i]);
    }

    /** Reads any field of GameCanvas, static or (on the running canvas) not, public or not. */
    public static Object field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : GloftDOND.canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("no readable GameCanvas field " + name, e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AssertionError("interrupted", e);
        }
    }
}
