/*
 * Drives the main menu's statistics, options, help, about and more-games screens through
 * GameHarness key presses, then checks the game's fields and the DOND and AMT record stores behind
 * them. Each test starts on the main menu with toMenu and ends back on it with backAtMenu, so the
 * next test finds the menu taking keys. Values are set straight into fields, and saveGameResult,
 * recordScore and the private persist methods are called by reflection, so stored data can be
 * written, spoiled in memory and then read back. Winnings fields hold cents: a gameWinnings of
 * 7500000 shows up as 75000 dollars.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The main menu's other screens: statistics, options with reset, help, about and "more games", and
 * the record stores DOND and AMT they read and write.
 */
public class MenuScreensTest {

    /** Moves the main-menu cursor to the row of menu item id and selects it. */
    static void choose(int item) {
        // Finds the row that holds the item id; an id missing from menuItems runs past the end and
        // throws ArrayIndexOutOfBoundsException.
        int[] items = (int[]) GameHarness.get("menuItems");
        int row = 0;
        while (items[row] != item)
            row++;
        // Only DOWN is pressed, so the loop ends once the cursor, moving on from wherever it
        // stands, reaches the row; FIRE then selects it.
        while ((Integer) GameHarness.get("menuCursor") != row)
            GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
    }

    /** Waits for state s and for the input delay that each state change starts. */
    static void await(int s) {
        // Fails after five seconds if the state never comes; the pause that follows lets the input
        // delay started by the change run out, so the next press is not dropped.
        GameHarness.waitState(s, 5000);
        GameHarness.sleep(300);
    }

    /** Waits for the main menu and for its opening wipe, after which it takes keys. */
    static void backAtMenu() {
        await(8);
        // Keys pressed before wipeHalfHeight reaches 126 are not taken, so the wipe is awaited
        // before the next step or test presses anything.
        GameHarness.waitFor(() -> (Integer) GameHarness.get("wipeHalfHeight") == 126, 5000, "the menu wipe");
        GameHarness.sleep(200);
    }

    /**
     * Calls the canvas's method of that name taking one boolean, with setAccessible letting a
     * private one run; these tests pass false to read the stores into the fields and true to write
     * the fields out.
     */
    static void persist(String method, boolean write) throws Exception {
        Method m = GameHarness.gameClass().getDeclaredMethod(method, boolean.class);
        m.setAccessible(true);
        m.invoke(GameHarness.canvas(), write);
    }

    static int records(String store) throws Exception {
        // Opens the store, creating it empty if missing, and closes it in finally so counting
        // never leaves it open.
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            return rs.getNumRecords();
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test(timeout = 60000)
    public void statisticsShowsWhatASavedGameWrote() throws Exception {
        GameHarness.toMenu();
        // Total before the save, so the check below can add exactly this game's 75,000 dollars.
        long total = (Long) GameHarness.get("totalWonDollars");
        // a game ends with NO DEAL for $75,000 and is saved as a played game saves it
        GameHarness.set("noDealMax", 0);
        GameHarness.set("noDealMin", 0);
        GameHarness.set("dealAccepted", false);
        GameHarness.set("challengeMode", false);
        GameHarness.set("gameWinnings", 7500000);
        // Both calls run as at the end of a played game: saveGameResult writes the DOND statistics
        // and recordScore puts the result in the AMT history.
        GameHarness.call("saveGameResult");
        GameHarness.call("recordScore");
        // Spoils the in-memory copies with values no save wrote, so the assertions pass only if
        // the statistics screen and persistScores read the stores again.
        GameHarness.set("noDealMax", -1);
        GameHarness.set("totalWonDollars", -1L);
        ((int[]) GameHarness.get("resultHistory"))[19] = -5;

        // Menu item 4 opens the statistics screen, state 12.
        choose(4);
        await(12);
        assertEquals("highest without a deal, read from DOND", 7500000, GameHarness.get("noDealMax"));
        // 7500000 cents is 75000 dollars, added once to the saved total.
        assertEquals(total + 75000, ((Long) GameHarness.get("totalWonDollars")).longValue());
        assertEquals("view 0: totals", 0, GameHarness.get("statsView"));
        // RIGHT and LEFT flip statsView between its two views.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("view 1: the graph", 1, GameHarness.get("statsView"));
        GameHarness.press(GameHarness.LEFT);
        assertEquals(0, GameHarness.get("statsView"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        backAtMenu();
        // A fresh array of zeros, so reading AMT must put 75000, the result in dollars, in the
        // last slot.
        GameHarness.set("resultHistory", new int[20]);
        persist("persistScores", false);
        assertEquals("the graph's last result, read from AMT", 75000, ((int[]) GameHarness.get("resultHistory"))[19]);
    }

    @Test(timeout = 60000)
    public void resetEmptiesBothStoresAndNoKeepsThem() throws Exception {
        GameHarness.toMenu();
        // 2500 cents gives a last result of 25 in AMT, checked after the NO answer below.
        GameHarness.set("gameWinnings", 2500);
        GameHarness.call("saveGameResult");
        GameHarness.call("recordScore");
        // Item 5 opens options, state 27; DOWN then FIRE on the reset row asks the question, state
        // 29.
        choose(5);
        await(27);
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        await(29);
        // NO must leave both stores alone, so the last result still reads 25.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        assertEquals("NO goes back to the options", 27, GameHarness.state());
        assertEquals(25, ((int[]) GameHarness.get("resultHistory"))[19]);
        // The cursor is still on the reset row, so FIRE asks again; YES passes through state 28
        // before options return.
        GameHarness.press(GameHarness.FIRE);
        await(29);
        GameHarness.press(GameHarness.LEFT_SOFT);
        await(28);
        await(27);

        // Reading both stores after the reset shows what it left: zero totals and bests, no name
        // and no saved name.
        persist("persistGame", false);
        persist("persistScores", false);
        assertEquals(0L, GameHarness.get("totalWonDollars"));
        assertEquals(0, GameHarness.get("noDealMax"));
        assertEquals(0, GameHarness.get("offerMax"));
        assertEquals("", GameHarness.get("enteredName"));
        assertFalse("no saved name", (Boolean) GameHarness.get("hasSavedName"));
        assertArrayEquals(new int[20], (int[]) GameHarness.get("levelBestWinnings"));
        // An empty AMT reads back as -1 in each of the 20 slots, not 0.
        int[] none = new int[20];
        java.util.Arrays.fill(none, -1);
        assertArrayEquals("no results in AMT", none, (int[]) GameHarness.get("resultHistory"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        backAtMenu();
    }

    @Test(timeout = 60000)
    public void soundOptionStopsThePlayerAndPlaySoundHonoursIt() throws Exception {
        GameHarness.toMenu();
        // Kept so the sound setting can be put back at the end.
        boolean was = (Boolean) GameHarness.get("soundEnabled");
        GameHarness.set("soundEnabled", false);
        // With sound off, playTrack leaves musicPlayer null.
        GameHarness.call("playTrack", 3);
        assertNull("no player while the sound is off", GameHarness.get("musicPlayer"));
        choose(5);
        await(27);
        // Options open on row 9, the sound row, so FIRE toggles sound without moving.
        assertEquals("the cursor starts on the sound row", 9, GameHarness.get("menuCursor"));
        GameHarness.press(GameHarness.FIRE);
        assertTrue((Boolean) GameHarness.get("soundEnabled"));
        GameHarness.sleep(1000); // here the MIDI player fails to open, slowly: no sound device
        // a player that records its calls stands in for the one that could not open
        final List<String> calls = new ArrayList<String>();
        // Player is loaded through the game's own class loader, so the proxy implements the same
        // Player type the game's field holds; a class from another loader would be a distinct
        // type.
        Class<?> player = GameHarness.gameClass().getClassLoader().loadClass("javax.microedition.media.Player");
        GameHarness.set("musicPlayer", Proxy.newProxyInstance(player.getClassLoader(), new Class<?>[] { player },
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    // Every call is logged; getState reports the player as started, and other
                    // methods return null, which a primitive-returning method other than getState
                    // could not unbox.
                    return method.getName().equals("getState") ? 400 : null; // STARTED
                }));
        GameHarness.press(GameHarness.FIRE);
        // Turning sound off must call stop and close on the current player and drop it.
        GameHarness.waitFor(() -> !(Boolean) GameHarness.get("soundEnabled"), 3000, "the sound to be off");
        assertTrue("the player is stopped: " + calls, calls.contains("stop") && calls.contains("close"));
        assertNull(GameHarness.get("musicPlayer"));
        GameHarness.set("soundEnabled", was);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        backAtMenu();
    }

    @Test(timeout = 60000)
    public void helpPagesWrapAndScrollAndControlsGoBack() {
        GameHarness.toMenu();
        choose(6);
        await(24);
        // FIRE on the first help row opens the page view, state 25, on page 0.
        GameHarness.press(GameHarness.FIRE);
        await(25);
        assertEquals("page 1", 0, GameHarness.get("menuCursor"));
        // Twenty copies of one line give a page long enough that DOWN scrolls by one and UP
        // scrolls back.
        GameHarness.set("helpPageLines", java.util.Collections.nCopies(20, "line").toArray(new String[0])); // a long page
        GameHarness.press(GameHarness.DOWN);
        assertEquals("down scrolls the page", 1, GameHarness.get("menuScroll"));
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameHarness.get("menuScroll"));
        // Pages wrap both ways: LEFT from 0 gives 15 and RIGHT from 15 gives 0, each setting that
        // page's helpPageMessage.
        GameHarness.press(GameHarness.LEFT);
        assertEquals("left from page 1 wraps to page 16", 15, GameHarness.get("menuCursor"));
        assertEquals(219, GameHarness.get("helpPageMessage"));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals("and right wraps back", 0, GameHarness.get("menuCursor"));
        assertEquals(184, GameHarness.get("helpPageMessage"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        await(24);
        // Row 1 of the help menu opens the controls screen, 26; back from it must leave the cursor
        // on that row.
        GameHarness.press(GameHarness.DOWN, GameHarness.FIRE);
        await(26);
        GameHarness.press(GameHarness.RIGHT_SOFT);
        await(24);
        assertEquals("back on the controls row", 1, GameHarness.get("menuCursor"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        backAtMenu();
    }

    @Test(timeout = 60000)
    public void aboutTurnsElevenLinesAPageAndStopsAtTheEnds() {
        GameHarness.toMenu();
        // Line count read at runtime, so the expected last page follows whatever aboutLines holds.
        int lines = ((String[]) GameHarness.get("aboutLines")).length;
        choose(7);
        await(16);
        GameHarness.press(GameHarness.LEFT);
        assertEquals("no page before the first", 0, GameHarness.get("aboutFirstLine"));
        // Ten RIGHT presses reach the end when there are at most eleven pages; extra presses must
        // not move past the last.
        for (int i = 0; i < 10; i++)
            GameHarness.press(GameHarness.RIGHT);
        int last = (lines - 1) / 11 * 11;
        assertEquals("the last page holds the last line", last, GameHarness.get("aboutFirstLine"));
        while ((Integer) GameHarness.get("aboutFirstLine") > 0)
            GameHarness.press(GameHarness.LEFT);
        assertEquals(0, GameHarness.get("aboutFirstLine"));
        GameHarness.press(GameHarness.RIGHT_SOFT);
        backAtMenu();
    }

    @Test(timeout = 60000)
    public void moreGamesSavesTheVisitAndReturnsToTheMenu() throws Exception {
        GameHarness.toMenu();
        // Item 3 must be on the menu for choose(3) to find it.
        assertTrue("the promo row is shown", (Boolean) GameHarness.get("moreGamesEnabled"));
        GameHarness.set("moreGamesVisited", false);
        choose(3);
        await(15);
        // Opening the screen sets the flag and writes DOND at once; element 1 of the DOND record
        // reads 1.
        assertTrue("the visit is saved", (Boolean) GameHarness.get("moreGamesVisited"));
        assertEquals(1, GameFlowTest.record("DOND")[1]);
        GameHarness.press(GameHarness.DOWN);
        // DOWN is not a leaving key, so the state stays 15; FIRE leaves.
        assertEquals("a key that is not leaving stays on the Engine screen", 15, GameHarness.state());
        GameHarness.press(GameHarness.FIRE);
        backAtMenu();
        // Clearing the field and then reading DOND shows the flag came from the store.
        GameHarness.set("moreGamesVisited", false);
        persist("persistGame", false);
        assertTrue("the visit is read back", (Boolean) GameHarness.get("moreGamesVisited"));
        choose(3);
        await(15);
        // RIGHT_SOFT leaves this screen as FIRE did.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        backAtMenu();
    }

    @Test(timeout = 60000)
    public void withoutPromoTheCursorSkipsMoreGames() {
        GameHarness.toMenu();
        // Hides item 3; the finally shows it again even when the assertion fails, so later tests
        // still find the promo row.
        GameHarness.set("moreGamesEnabled", false);
        try {
            // From row 1, DOWN must land on item 4, statistics, skipping the hidden row.
            GameHarness.set("menuCursor", 1);
            GameHarness.press(GameHarness.DOWN);
            int[] items = (int[]) GameHarness.get("menuItems");
            assertEquals("challenge is followed by statistics", 4, items[(Integer) GameHarness.get("menuCursor")]);
        } finally {
            GameHarness.set("moreGamesEnabled", true);
        }
        GameHarness.press(GameHarness.UP, GameHarness.UP);
    }

    @Test(timeout = 60000)
    public void recordStoresRoundTrip() throws Exception {
        GameHarness.toMenu();
        int[] cells = (int[]) GameHarness.get("levelBestWinnings");
        int[] scores = (int[]) GameHarness.get("resultHistory");
        // Copies of the arrays and the name fields, written back in finally so those parts of the
        // stores end as the test found them.
        int[] savedCells = cells.clone();
        int[] savedScores = scores.clone();
        String name = (String) GameHarness.get("enteredName");
        boolean hasSavedName = (Boolean) GameHarness.get("hasSavedName");
        try {
            for (int i = 0; i < 20; i++) {
                // Distinct values per slot: cells[19] = 19000 and scores[19] = 7 * 19 - 1 = 132,
                // while scores[0] = -1.
                cells[i] = 1000 * i;
                scores[i] = 7 * i - 1;
            }
            GameHarness.set("enteredName", "ann");
            GameHarness.set("hasSavedName", true);
            GameHarness.set("offerMin", 123456);
            // 9876543210 does not fit in an int, so the round trip checks the dollar total is kept
            // as a long.
            GameHarness.set("totalWonDollars", 9876543210L);
            GameHarness.set("totalWonCents", 42);
            persist("persistGame", true);
            persist("persistScores", true);
            // Fresh arrays and zeroed fields, so every value checked below must come from the
            // stores.
            GameHarness.set("levelBestWinnings", new int[20]);
            GameHarness.set("resultHistory", new int[20]);
            GameHarness.set("enteredName", "");
            GameHarness.set("hasSavedName", false);
            GameHarness.set("offerMin", 0);
            GameHarness.set("totalWonDollars", 0L);
            GameHarness.set("totalWonCents", 0);
            persist("persistGame", false);
            persist("persistScores", false);
            // The name reads back with its first letter capitalized.
            assertEquals("the name is saved capitalized", "Ann", GameHarness.get("enteredName"));
            assertTrue((Boolean) GameHarness.get("hasSavedName"));
            assertEquals(123456, GameHarness.get("offerMin"));
            assertEquals(9876543210L, GameHarness.get("totalWonDollars"));
            assertEquals(42, GameHarness.get("totalWonCents"));
            assertEquals(19000, ((int[]) GameHarness.get("levelBestWinnings"))[19]);
            assertEquals(132, ((int[]) GameHarness.get("resultHistory"))[19]);
            assertEquals(-1, ((int[]) GameHarness.get("resultHistory"))[0]);
            // After repeated writes each store still holds one record, so a write replaces the
            // record rather than adding one.
            assertEquals("one record a store", 1, records("DOND"));
            assertEquals(1, records("AMT"));
        } finally {
            GameHarness.set("levelBestWinnings", savedCells);
            GameHarness.set("resultHistory", savedScores);
            GameHarness.set("enteredName", name);
            GameHarness.set("hasSavedName", hasSavedName);
            persist("persistGame", true);
            persist("persistScores", true);
        }
    }
}
