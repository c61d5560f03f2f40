/*
 * Chooses exit from the main menu, confirms with the left soft key, and waits until the current
 * MIDlet is no longer the one captured before exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit game, YES: the game loop ends and destroys the MIDlet. That ends the game for the JVM, so
 * this class runs last (surefire runOrder alphabetical).
 */
public class ZzExitTest {
    @Test(timeout = 60000)
    public void exitYesEndsTheLoopAndDestroysTheMIDlet() {
        GameHarness.toMenu();
        // Kept so the wait can compare by identity and end once the bridge no longer returns this
        // MIDlet.
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        PauseTest.chooseMenuItem(8);
        // Menu item 8 opens the exit confirmation, state 17.
        assertEquals(17, GameHarness.state());
        PauseTest.until(() -> (Boolean) GameHarness.get("exitRequested"), GameHarness.LEFT_SOFT);
        assertTrue((Boolean) GameHarness.get("exitRequested"));
        GameHarness.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 10000, "the MIDlet to be destroyed");
    }
}
