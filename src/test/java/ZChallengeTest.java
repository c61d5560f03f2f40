/*
 * Drives the challenge mode through GameHarness by pressing keys and reading or writing game
 * fields by name, then checks what the game holds. The helpers chain the screens: toMap ends on
 * the map (challengeScreen 1), startLevel passes screens 3 and 5, answerQuiz loops until the
 * screen leaves 5, and leave returns to state 8. Tests d, e and g write the shared
 * levelBestWinnings array directly and copy the saved values back at their end, so a failed
 * assertion leaves the cells changed for later tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The challenge mode (menu item 2, state 9): instructions, the map, a level's quiz up to its
 * target, a lost quiz, the ending, and the rules they rest on. Runs after the other classes, since
 * the rule tests change the saved cells.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZChallengeTest {

    static int challengeScreen() {
        return (Integer) GameHarness.get("challengeScreen");
    }

    static void waitLife(int n, long timeoutMs) {
        // Both conditions must hold, so a challengeScreen value left over from an earlier run does
        // not count once the game is outside state 9.
        GameHarness.waitFor(() -> GameHarness.state() == 9 && challengeScreen() == n, timeoutMs, "challengeScreen " + n);
    }

    /** From the main menu through name entry into the challenge; ends on the map (challengeScreen 1). */
    static void toMap() {
        GameHarness.toMenu();
        int[] items = (int[]) GameHarness.get("menuItems");
        // Steps the cursor down until the item under it is 2, the challenge entry; there is no
        // bound, so the test timeout ends the loop if no item is 2.
        while (items[(Integer) GameHarness.get("menuCursor")] != 2)
            GameHarness.press(GameHarness.DOWN);
        GameHarness.throughNameEntry(9, 5000);
        // Name entry can land on the instructions (screen 2); the left soft key goes from there to
        // the map, as test c also relies on.
        if (challengeScreen() == 2)
            GameHarness.press(GameHarness.LEFT_SOFT);
        waitLife(1, 5000);
    }

    /** From the map: back to the instructions, to name entry, to the main menu. */
    static void leave() {
        // Stops as soon as state 8 is reached, with presses half a second apart; waitState fails
        // the test if five presses did not get there.
        for (int i = 0; i < 5 && GameHarness.state() != 8; i++) {
            GameHarness.press(GameHarness.RIGHT_SOFT);
            GameHarness.sleep(500);
        }
        GameHarness.waitState(8, 5000);
    }

    /** Fire on the map's level, through the level intro and the loader, to the quiz. */
    static int startLevel() {
        GameHarness.press(GameHarness.FIRE);
        // The first fire opens the level intro (screen 3), where selectedLevel already names the
        // chosen level.
        waitLife(3, 5000);
        int level = (Integer) GameHarness.get("selectedLevel");
        GameHarness.press(GameHarness.FIRE);
        // The second fire goes through the loader, so this wait gets a longer timeout than the
        // others.
        waitLife(5, 10000);
        return level;
    }

    /** Answers each question, right or wrong, until the result screen (challengeScreen 6). */
    static void answerQuiz(boolean right) {
        while (challengeScreen() == 5) {
            // While no answer is awaited or a banner is still opening, the loop only sleeps and
            // polls again.
            boolean ready = (Boolean) GameHarness.get("awaitingAnswer") && !(Boolean) GameHarness.get("bannerOpening");
            // A shown question banner is dismissed with fire before any answer is chosen.
            if (ready && (Boolean) GameHarness.get("questionBannerShown")) {
                GameHarness.press(GameHarness.FIRE);
            } else if (ready) {
                int q = (Integer) GameHarness.get("currentQuestion");
                int correct = ((int[]) GameHarness.get("correctAnswers"))[q];
                // A wrong choice maps 1 to 2, 2 to 3 and 3 to 1, so with answers 1 to 3 it always
                // differs from the correct one; for example correct 3 gives 3 % 3 + 1 = 1.
                int want = right ? correct : correct % 3 + 1;
                while ((Integer) GameHarness.get("barIndex") != want)
                    GameHarness.press(GameHarness.DOWN);
                GameHarness.press(GameHarness.FIRE);
            }
            GameHarness.sleep(100);
        }
    }

    @Test(timeout = 120000)
    public void a_wonQuizLeadsToTheLevelsTarget() {
        toMap();
        int level = startLevel();
        answerQuiz(true);
        assertTrue("the quiz is won", (Boolean) GameHarness.get("finalWin"));
        GameHarness.press(GameHarness.FIRE);
        waitLife(7, 5000);
        // Levels count from 1 and the targets array from 0.
        int target = ((int[]) GameHarness.get("levelTargets"))[level - 1];
        String shown = String.join(" ", (String[]) GameHarness.get("wrappedText"));
        // Commas are removed so that a shown "$10,000" matches "$10000".
        assertTrue(shown, shown.replace(",", "").contains("$" + target));
        assertEquals("the target game's check reads this level", level, GameHarness.get("targetLevel"));
        // Jumps straight to the main menu so the target game never runs.
        GameHarness.call("setState", 8); // back to the main menu without the target game
    }

    @Test(timeout = 120000)
    public void b_lostQuizReturnsToTheMap() {
        toMap();
        int level = startLevel();
        // Kept so the test can show that a lost quiz leaves the level's best result untouched.
        int before = ((int[]) GameHarness.get("levelBestWinnings"))[level - 1];
        answerQuiz(false);
        assertFalse("a second wrong answer loses", (Boolean) GameHarness.get("finalWin"));
        assertEquals("two wrong answers end it", 2, GameHarness.get("wrongCount"));
        GameHarness.press(GameHarness.FIRE);
        waitLife(1, 5000);
        assertEquals(before, ((int[]) GameHarness.get("levelBestWinnings"))[level - 1]);
        leave();
    }

    @Test(timeout = 120000)
    public void c_instructionsScrollAndLockedRowsAreRefused() {
        toMap();
        GameHarness.press(GameHarness.RIGHT_SOFT);
        waitLife(2, 5000);
        // Entering the instructions puts the scroll at 0, so two downs give 2 and one up gives 1.
        GameHarness.press(GameHarness.DOWN, GameHarness.DOWN);
        assertEquals("down scrolls the text", 2, GameHarness.get("menuScroll"));
        GameHarness.press(GameHarness.UP);
        assertEquals(1, GameHarness.get("menuScroll"));
        GameHarness.press(GameHarness.LEFT_SOFT);
        waitLife(1, 5000);
        int open = (Integer) GameHarness.get("fullRowCount");
        // fullRowCount is the index of the first row that is not full; that row is open (two full
        // rows open the third), so the cursor can reach it.
        while ((Integer) GameHarness.get("mapRow") != open)
            GameHarness.press(GameHarness.DOWN);
        // With fewer than three full rows, the row after the open one is locked and a down press
        // must leave mapRow where it is.
        if (open < 3) {
            GameHarness.press(GameHarness.DOWN);
            assertEquals("a locked row is refused", open, GameHarness.get("mapRow"));
        }
        leave();
    }

    @Test(timeout = 30000)
    public void d_mapUnlocksRowsFromTheBoardCells() {
        GameHarness.start();
        int[] cells = (int[]) GameHarness.get("levelBestWinnings");
        int[] saved = cells.clone();
        java.util.Arrays.fill(cells, 0);
        // Twenty cells form four rows of five, so cells 0 to 9 fill rows 0 and 1.
        for (int i = 0; i < 10; i++)
            cells[i] = 5000;
        GameHarness.call("countFilledRows");
        assertEquals("two full rows open the third", 2, GameHarness.get("fullRowCount"));
        // Emptying one cell of row 0 drops the count to 0, so counting stops at the first
        // incomplete row instead of adding up every full row.
        cells[3] = 0;
        GameHarness.call("countFilledRows");
        assertEquals("a gap in the first row keeps the rest locked", 0, GameHarness.get("fullRowCount"));
        System.arraycopy(saved, 0, cells, 0, 20);
    }

    @Test(timeout = 30000)
    public void e_targetGameRecordsTheCellOnlyAtOrAboveTheTarget() throws Exception {
        GameHarness.start();
        int[] cells = (int[]) GameHarness.get("levelBestWinnings");
        int saved = cells[1];
        GameHarness.set("challengeMode", true);
        GameHarness.set("selectedLevel", 2); // target $10,000
        GameHarness.set("mapRow", 0); // the map's selection, row 0, column 1
        GameHarness.set("mapColumn", 1);
        cells[1] = 0;
        // gameWinnings is in units a hundredth of the dollars stored in the cell: 1000000 is the
        // $10,000 target and stores 10000, while 999999 falls one short.
        GameHarness.set("gameWinnings", 999999);
        GameHarness.call("saveGameResult");
        assertEquals("below the target", 0, cells[1]);
        GameHarness.set("gameWinnings", 1000000);
        GameHarness.call("saveGameResult");
        assertEquals("at the target", 10000, cells[1]);
        assertEquals("the selection moves on to the next empty cell", 3, GameHarness.get("selectedLevel"));
        // Saving moved the selection to level 3, so it is set back to level 2 before each further
        // save.
        GameHarness.set("selectedLevel", 2);
        GameHarness.set("gameWinnings", 2000000);
        GameHarness.call("saveGameResult");
        GameHarness.set("selectedLevel", 2);
        GameHarness.set("gameWinnings", 1500000);
        // 1500000 would store 15000, lower than the 20000 kept from 2000000, so the cell stays at
        // 20000.
        GameHarness.call("saveGameResult");
        assertEquals("a lower result keeps the best", 20000, cells[1]);
        cells[1] = saved;
        GameHarness.set("challengeMode", false);
    }

    @Test(timeout = 180000)
    public void f_cheatsUnlockRowsAndShowTheAnswerAndTheQuizComesFromTheTable() {
        toMap();
        GameHarness.press(49, 57, 55, 51, 35, 51); // cheatSeqB
        assertEquals("all rows open", 3, GameHarness.get("fullRowCount"));
        GameHarness.press(49, 49, 57, 55, 51, 35); // cheatSeqA
        assertTrue((Boolean) GameHarness.get("cheatAllOn"));
        // Row 3, column 4 is level 3 * 5 + 4 + 1 = 20, the same layout that makes row 0, column 1
        // level 2 in test e; level 20 uses index 19 of levelQuestionTypes.
        while ((Integer) GameHarness.get("mapRow") != 3)
            GameHarness.press(GameHarness.UP);
        while ((Integer) GameHarness.get("mapColumn") != 4)
            GameHarness.press(GameHarness.LEFT);
        assertEquals(20, startLevel());
        int[] types = ((int[][]) GameHarness.get("levelQuestionTypes"))[19];
        int[] ids = (int[]) GameHarness.get("questionIds");
        assertEquals(types.length, ids.length);
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < ids.length; i++) {
            // Each type owns a band of offsets within a block of 150 ids: type 1 is 0 to 9, type 2
            // is 10 to 17, type 3 is 18 to 24, and type 0 allows only 0; for example id 162 has
            // offset 12 and must be type 2.
            int offset = ids[i] % 150;
            int[] from = {0, 0, 10, 18}, to = {0, 9, 17, 24};
            assertTrue("question " + i + " of type " + types[i] + " at offset " + offset,
                    offset >= from[types[i]] && offset <= to[types[i]]);
            // Set.add returns false for an id already seen, so a repeated question fails here.
            assertTrue("no repeats", seen.add(ids[i]));
        }
        answerQuiz(false);
        GameHarness.press(GameHarness.FIRE);
        waitLife(1, 5000);
        // Both cheat flags are cleared so later tests start with the rows locked again.
        GameHarness.set("cheatAllOn", false);
        GameHarness.set("unlockAll", false);
        leave();
    }

    @Test(timeout = 60000)
    public void g_allCellsFilledLeadThroughTheEndingToMoreGames() {
        GameHarness.toMenu();
        int[] cells = (int[]) GameHarness.get("levelBestWinnings");
        int[] saved = cells.clone();
        // Kept as an Object so whatever value it held is restored unchanged.
        Object left = GameHarness.get("clearedLevelCount");
        // Every cell at 5000 counts as filled, so the game sees all levels cleared.
        java.util.Arrays.fill(cells, 5000);
        GameHarness.set("challengeMode", true);
        GameHarness.call("setState", 21); // as after a level's target game
        GameHarness.waitState(16, 10000); // all cleared (challengeScreen 8), then About
        assertTrue("About in its completion mode", (Boolean) GameHarness.get("challengeJustCompleted"));
        // pressUntil repeats the key until the given state: 14 is the closing screen, 15 the
        // more-games screen, and fire there returns to the menu (state 8).
        GameHarness.pressUntil(GameHarness.LEFT_SOFT, 14); // the closing screen
        GameHarness.pressUntil(GameHarness.FIRE, 15); // more games
        GameHarness.pressUntil(GameHarness.FIRE, 8);
        System.arraycopy(saved, 0, cells, 0, 20);
        GameHarness.set("clearedLevelCount", left);
    }
}
