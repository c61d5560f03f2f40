/*
 * JUnit tests that drive the running game through GameHarness, reading and writing GameCanvas
 * fields by reflection. The methods run in name order and share one emulator, its in-memory record
 * stores and the game's state. So each test starts where the last left off: the menu test needs
 * the boot test first, and the deal test compares the total won with what the no-deal game left.
 * play walks a whole quick game by keys and records the cases left at each offer, which the game
 * tests check against PER_ROUND.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the game in one MicroEmulator for the whole class, in order: boot, the menu, a quick game
 * with NO DEAL, one with DEAL, then the rules those games rest on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    /**
     * Cases opened before each of the nine offers; with the own case taken from 26, 25 remain,
     * giving 19, 14, 10, 7, 5, 4, 3, 2 and 1 left.
     */
    static final int[] PER_ROUND = {6, 5, 4, 3, 2, 1, 1, 1, 1};

    @Test(timeout = 60000)
    public void a_bootShowsTheLoadingScreen() {
        GameHarness.start();
        // start puts the first entry in the list, so a second one means the state has changed at
        // least once.
        GameHarness.waitFor(() -> GameHarness.statesSeen.size() > 1, 20000, "gameState to leave 0");
        assertEquals("the logo, then the loading screen", Arrays.asList(0, 1), GameHarness.statesSeen.subList(0, 2));
    }

    @Test(timeout = 90000)
    public void b_soundPromptAndTitleLeadToTheMenu() {
        GameHarness.toMenu();
        assertEquals("the boot chain", Arrays.asList(0, 1, 4, 3, 2, 5, 6, 7, 8), GameHarness.statesSeen.subList(0, 9));
        String[] messages = (String[]) GameHarness.get("messages");
        for (int i = 1; i <= 8; i++)
            assertTrue("menu item " + i, messages[i].length() > 0);
        // The cursor's position after boot is not assumed, so UP is pressed until it is at 0.
        while ((Integer) GameHarness.get("menuCursor") != 0)
            GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the cursor moves down", 1, GameHarness.get("menuCursor"));
        GameHarness.press(GameHarness.UP);
        assertEquals(0, GameHarness.get("menuCursor"));
    }

    /** Plays a quick game from the main menu by keys; returns the cases left at each offer. */
    static List<Integer> play(boolean deal) {
        GameHarness.waitState(8, 20000);
        GameHarness.sleep(1500);
        GameHarness.startQuickGame();
        List<Integer> left = new ArrayList<Integer>();
        boolean atOffer = false;
        int revealsSeen = 0;
        long end = System.currentTimeMillis() + 400000;
        // State 8 is the main menu, where the game returns at its end.
        while (GameHarness.state() != 8) {
            assertTrue("the game ends in time", System.currentTimeMillis() < end);
            int sub = GameHarness.subState();
            int phase = ((Number) GameHarness.get("bankerPhase")).intValue();
            if (GameHarness.state() == 10 && sub == 4 && phase == 8) {
                // The loop runs many times while one offer stays on screen, so atOffer records
                // countRemaining once per offer.
                if (!atOffer)
                    left.add((Integer) GameHarness.call("countRemaining"));
                atOffer = true;
                boolean noDeal = (Boolean) GameHarness.get("alternateLayout");
                // The selection is read from alternateLayout, true meaning NO DEAL; when it is not
                // the wanted answer RIGHT is pressed and the loop checks again, so FIRE only ever
                // confirms the wanted one.
                if (deal && noDeal || !deal && !noDeal) {
                    GameHarness.press(GameHarness.RIGHT);
                    continue;
                }
                if (deal) // no second offer after the deal
                    GameHarness.set("random", new Random() {
                        public int nextInt() {
                            return 99;
                        }
                    });
            } else {
                atOffer = false;
            }
            // When the reveal reaches step 3, the count of characters shown must be the last index
            // plus one.
            if (GameHarness.state() == 10 && sub == 4 && phase == 7 && (Integer) GameHarness.get("offerRevealStep") == 3) {
                int last = (Integer) GameHarness.get("offerLastDigit"), shown = (Integer) GameHarness.get("offerDigitsShown");
                if (shown != 0) { // 0: the pause has just ended
                    assertEquals("every character of the offer is revealed", last + 1, shown);
                    revealsSeen++;
                }
            }
            // Inside the banker's phases other than the offer, the test only waits, and the phases
            // run on their own; everywhere else FIRE moves the game on.
            if (GameHarness.state() == 10 && sub == 4 && phase != 8)
                GameHarness.sleep(phase == 7 ? 50 : 300); // the reveal's last pause lasts only 20 frames
            else
                GameHarness.press(GameHarness.FIRE);
        }
        // A plain Random again, so the fixed nextInt set for a deal does not carry into later
        // tests.
        GameHarness.set("random", new Random());
        assertTrue("an offer's reveal was seen whole", revealsSeen > 0);
        return left;
    }

    static int storedInt(byte[] record, int offset) {
        // Four bytes low first: 10 27 00 00 in hex reads as 10000.
        return record[offset] & 0xFF | (record[offset + 1] & 0xFF) << 8 | (record[offset + 2] & 0xFF) << 16
                | (record[offset + 3] & 0xFF) << 24;
    }

    static byte[] record(String store) throws Exception {
        // false means the store must already exist, so a game that never saved fails here; the
        // store is closed even when the read throws.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test(timeout = 480000)
    public void c_quickGameWithNoDealIsPlayedToTheEndAndSaved() throws Exception {
        GameHarness.start();
        List<Integer> left = play(false);
        // Each offer comes after the round's cases: 6, 5, 4, 3, 2, then one at a time.
        List<Integer> expected = new ArrayList<Integer>();
        // n counts down from 25 by each round's cases.
        for (int i = 0, n = 25; i < PER_ROUND.length; i++)
            expected.add(n -= PER_ROUND[i]);
        assertEquals(expected, left);
        int won = (Integer) GameHarness.get("gameWinnings");
        int[] scores = (int[]) GameHarness.get("resultHistory");
        // gameWinnings is in cents, while the results and the AMT record hold whole dollars, at
        // entry 19 and 8 bytes apart in AMT.
        assertEquals("the own case's amount ends the results", won / 100, scores[19]);
        assertEquals(won / 100, storedInt(record("AMT"), 19 * 8));
        assertEquals("no-deal result", won, GameHarness.get("noDealMax"));
        byte[] dond = record("DOND");
        // From byte 209 to the end the DOND record holds the total as Latin-1 text.
        assertEquals("total won, stored as text", String.valueOf(GameHarness.get("totalWonDollars")),
                new String(dond, 209, dond.length - 209, "ISO-8859-1"));
        assertEquals(won / 100, ((Long) GameHarness.get("totalWonDollars")).longValue());
    }

    @Test(timeout = 480000)
    public void d_dealAtTheFirstOfferIsPaidAndSaved() throws Exception {
        GameHarness.start();
        long before = (Long) GameHarness.get("totalWonDollars");
        List<Integer> left = play(true);
        int won = (Integer) GameHarness.get("gameWinnings");
        assertEquals("the offer taken is the amount won", GameHarness.get("currentOffer"), won);
        assertEquals("the deal ends the offers", 1, left.size());
        assertEquals(won, GameHarness.get("offerMax"));
        // The record stores persist across tests, so the total grows by this game's dollars on top
        // of the earlier game's.
        assertEquals(before + won / 100, ((Long) GameHarness.get("totalWonDollars")).longValue());
        assertEquals(won / 100, storedInt(record("AMT"), 19 * 8));
        assertNotNull(GameHarness.get("enteredName"));
    }

    @Test(timeout = 30000)
    public void e_shuffleGivesEachValueOnce() {
        GameHarness.start();
        for (int n = 0; n < 20; n++) {
            GameHarness.call("shuffleCases");
            int[] values = ((int[]) GameHarness.get("caseValues")).clone();
            Arrays.sort(values);
            // Sorted, the 26 values must be exactly 0 to 25, each index once.
            for (int i = 0; i < 26; i++)
                assertEquals(i, values[i]);
        }
    }

    @Test(timeout = 30000)
    public void f_offerIsTheGrownAverageOfTheValuesInPlay() {
        GameHarness.start();
        boolean[] opened = (boolean[]) GameHarness.get("caseOpened");
        boolean[] revealed = (boolean[]) GameHarness.get("prizeRevealed");
        Arrays.fill(opened, true);
        Arrays.fill(revealed, true);
        opened[3] = opened[4] = false; // two cases left, and the own one
        revealed[10] = revealed[13] = false; // $250 and $1,000 still in play
        GameHarness.set("selectedCase", 18); // the own case holds $10,000
        // The growth index is set so the offer's percentage is known, and the call is expected to
        // move it on.
        GameHarness.set("offerGrowthIndex", 1);
        // (10000 + 250 + 1000) * 100 / 3 = 374999, 30% of it rounded down to whole dollars.
        assertEquals(112400, GameHarness.call("computePayout"));
        assertEquals("the next offer grows by the next step", 2, GameHarness.get("offerGrowthIndex"));
        revealed[13] = true;
        GameHarness.set("offerGrowthIndex", 1);
        revealed[0] = false; // 50 cents count as cents
        // Each value is divided by three on its own: 333333 + 8333 + 16 = 341682, 30% of it is
        // 102504, cut to 102500 cents.
        assertEquals((1000000 / 3 + 25000 / 3 + 50 / 3) * 30 / 100 / 100 * 100, GameHarness.call("computePayout"));
    }

    @Test(timeout = 30000)
    public void g_moneyIsShownInDollarsWithThousandsSeparators() throws Exception {
        GameHarness.start();
        // Cents are dropped: 123456789 cents shows as $1,234,567.
        assertEquals("$1,234,567", format(123456789));
        assertEquals("$250", format(25000));
        assertEquals("$1,000", format(100000));
    }

    static String format(int cents) throws Exception {
        Class<?> game = GameHarness.gameClass();
        Object canvas = GameHarness.canvas();
        // formatAmount gives the dollar text, and addThousandsSeparators then puts in the commas.
        String amount = (String) game.getMethod("formatAmount", int.class).invoke(canvas, cents);
        return (String) game.getMethod("addThousandsSeparators", String.class).invoke(canvas, amount);
    }
}
