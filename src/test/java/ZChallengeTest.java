import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules of the challenge mode (menu item 2, state 9): the map's rows open from the board cells,
 * and a target game records its level's cell only at or above the target. Runs after the other
 * classes, since recording a result changes the saved totals.
 */
public class ZChallengeTest {

    @Test(timeout = 30000)
    public void d_mapUnlocksRowsFromTheBoardCells() {
        GameHarness.start();
        int[] cells = (int[]) GameHarness.get("boardCells");
        int[] saved = cells.clone();
        java.util.Arrays.fill(cells, 0);
        for (int i = 0; i < 10; i++)
            cells[i] = 5000;
        GameHarness.call("countFilledRows");
        assertEquals("two full rows open the third", 2, GameHarness.get("enemyTimer"));
        cells[3] = 0;
        GameHarness.call("countFilledRows");
        assertEquals("a gap in the first row keeps the rest locked", 0, GameHarness.get("enemyTimer"));
        System.arraycopy(saved, 0, cells, 0, 20);
    }

    @Test(timeout = 30000)
    public void e_targetGameRecordsTheCellOnlyAtOrAboveTheTarget() throws Exception {
        GameHarness.start();
        int[] cells = (int[]) GameHarness.get("boardCells");
        int saved = cells[1];
        GameHarness.set("bonusAvailable", true);
        GameHarness.set("nextLevel", 2); // target $10,000
        cells[1] = 0;
        GameHarness.set("recordId", 999999);
        GameHarness.call("finishRound2");
        assertEquals("below the target", 0, cells[1]);
        GameHarness.set("recordId", 1000000);
        GameHarness.call("finishRound2");
        assertEquals("at the target", 10000, cells[1]);
        GameHarness.set("recordId", 2000000);
        GameHarness.call("finishRound2");
        GameHarness.set("recordId", 1500000);
        GameHarness.call("finishRound2");
        assertEquals("a lower result keeps the best", 20000, cells[1]);
        cells[1] = saved;
        GameHarness.set("bonusAvailable", false);
    }
}
