import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BootTest {

    @Test(timeout = 60000)
    public void bootLeavesStateZeroForTheLoadingScreen() {
        GameHarness.start();
        GameHarness.waitFor(() -> GameHarness.state() != 0, 20000, "gameState to leave 0");
        assertEquals("first state after boot is the loading screen", 1, GameHarness.state());
    }
}
