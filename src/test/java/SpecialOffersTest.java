/*
 * Forces each special offer with a cheat key, plays a real game up to it and accepts it, then
 * checks the winnings, the AMT result and the total won; two further tests drive handleBetInput
 * directly through lastKey values. Cheats are turned on by keys 1, 3, 1 on the menu and stay on
 * until cheatsOff runs after the class. Randomness is pinned by replacing the game's random field
 * with a Random whose nextInt always returns one value, and finishAndCheckSaved puts a normal
 * Random back. Amounts are in cents: a deal of 500000 is $5,000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The offers after a DEAL (211 take back your case, 212 mystery case, 213 double or nothing) and
 * the prize offer, each forced by a cheat key from a new game with cheats on; then the bet's rules
 * and the gamble's payout.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpecialOffersTest {

    static int phase() {
        // Read as Number so the check works whatever numeric type bankerPhase holds.
        return ((Number) GameHarness.get("bankerPhase")).intValue();
    }

    static boolean atOffer() {
        // State 10, subState 4 and bankerPhase 8 together mean the DEAL / NO DEAL question is
        // waiting.
        return GameHarness.state() == 10 && GameHarness.subState() == 4 && phase() == 8;
    }

    static void fixRandom(final int value) {
        // Only nextInt() is overridden; draws through other Random methods still vary.
        GameHarness.set("random", new Random() {
            public int nextInt() {
                return value;
            }
        });
    }

    /** Turns cheats on by 1, 3, 1 on the main menu, starts a quick game, plays to the first offer. */
    static void newGameWithCheats() {
        GameHarness.toMenu();
        if (!(Boolean) GameHarness.get("cheatEntered"))
            GameHarness.press(49, 51, 49);
        assertTrue("1, 3, 1 turns cheats on", (Boolean) GameHarness.get("cheatEntered"));
        GameHarness.startQuickGame();
        toOffer();
    }

    /** Opens cases by fire until the banker's DEAL / NO DEAL question. */
    static void toOffer() {
        long end = System.currentTimeMillis() + 120000;
        while (!atOffer()) {
            assertTrue("an offer in time", System.currentTimeMillis() < end);
            // During subState 4 the loop only waits, so FIRE is not pressed into a banker step;
            // elsewhere FIRE opens cases and moves the game on.
            if (GameHarness.subState() == 4)
                GameHarness.sleep(300);
            else
                GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.sleep(500); // the question drops keys for a few frames
    }

    static void answer(boolean deal) {
        // The cursor starts on DEAL unless alternateLayout is set, so RIGHT is pressed when
        // wanting DEAL with alternateLayout true, or NO DEAL with it false.
        if ((Boolean) GameHarness.get("alternateLayout") == deal) // alternateLayout: NO DEAL
            GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
    }

    /** At the first offer: the cheat key, DEAL, then waits for the second offer (phase 10). */
    static void dealThenSecondOffer(int cheatKey, String flag) {
        newGameWithCheats();
        // The cheat key sets the flag named flag, checked once the second offer, bankerPhase 10,
        // shows.
        GameHarness.press(cheatKey);
        fixRandom(99); // a roll that forces no offer of its own
        answer(true);
        GameHarness.waitFor(() -> GameHarness.subState() == 4 && phase() == 10, 30000, "the second offer");
        assertTrue(flag, (Boolean) GameHarness.get(flag));
    }

    /** Accepts the second offer; the cut-scene ends by itself and hands on to sub-state next. */
    static void acceptThroughCutScene(int next) {
        GameHarness.press(GameHarness.FIRE);
        // subState 53 is the cut-scene; no key is pressed while it runs.
        GameHarness.waitFor(() -> GameHarness.subState() == 53, 5000, "the cut-scene");
        GameHarness.waitFor(() -> GameHarness.subState() == next, 10000, "the cut-scene to end by itself");
        GameHarness.sleep(500); // a new sub-state drops keys for a few frames
    }

    /** From the final reveal to the main menu by fire; checks the amount is saved. */
    static void finishAndCheckSaved(int won, long totalBefore) throws Exception {
        // subState 9 or above is the final reveal, by which gameWinnings is set.
        GameHarness.waitFor(() -> GameHarness.subState() >= 9, 10000, "the final reveal");
        assertEquals(won, GameHarness.get("gameWinnings"));
        long end = System.currentTimeMillis() + 120000;
        while (GameHarness.state() != 8) {
            assertTrue("back to the menu in time", System.currentTimeMillis() < end);
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.set("random", new Random());
        // AMT keeps dollars for amounts of 100 cents or more, so 2000000 cents is compared as
        // 20000; smaller amounts are compared as they are.
        assertEquals(won >= 100 ? won / 100 : won, GameFlowTest.storedInt(GameFlowTest.record("AMT"), 19 * 8));
        assertEquals("the total won grows", totalBefore + won, total());
    }

    /** The total won in cents: totalWonDollars holds the dollars, totalWonCents the cents below one. */
    static long total() {
        // For example 75000 dollars and 42 cents give 75000 * 100 + 42 = 7500042.
        return (Long) GameHarness.get("totalWonDollars") * 100 + (Integer) GameHarness.get("totalWonCents");
    }

    @AfterClass
    public static void cheatsOff() {
        // Leaves cheats off for later test classes.
        GameHarness.set("cheatEntered", false);
        GameHarness.set("cheatAllOn", false);
    }

    @Test(timeout = 300000)
    public void a_takeBackYourCaseRevealsTheOwnCase() throws Exception {
        dealThenSecondOffer(51, "takeBackOffer"); // '3' forces message 211
        long total = total();
        acceptThroughCutScene(9);
        // Taking back the case drops the deal, so the own case's value is paid instead.
        assertFalse("the deal is dropped", (Boolean) GameHarness.get("dealAccepted"));
        int own = (Integer) GameHarness.get("selectedCase");
        int[] values = (int[]) GameHarness.get("prizeValues");
        // The case value is in dollars and turned into cents, unless prizeUnits marks it -1, when
        // the value is taken as it is.
        int won = ((int[]) GameHarness.get("prizeUnits"))[own] != -1 ? values[own] * 100 : values[own];
        finishAndCheckSaved(won, total);
    }

    @Test(timeout = 300000)
    public void b_mysteryCasePaysThePickedCase() throws Exception {
        dealThenSecondOffer(49, "mysteryCaseOffer"); // '1' forces message 212
        long total = total();
        acceptThroughCutScene(50);
        // From row 0, column 0, one RIGHT and one DOWN select row 1, column 1.
        GameHarness.press(GameHarness.RIGHT, GameHarness.DOWN);
        assertEquals("down moves a row", 1, GameHarness.get("mysteryRow"));
        assertEquals("right moves a column", 1, GameHarness.get("mysteryCol"));
        // Pinning nextInt to 5 makes the pick 5, whose prize of $20,000 is paid as 2000000 cents.
        fixRandom(5);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(5, GameHarness.get("mysteryPick"));
        finishAndCheckSaved(20000 * 100, total); // mysteryPrizes[5], in dollars
    }

    @Test(timeout = 300000)
    public void c_doubleOrNothingWonPaysTheDealPlusTheStake() throws Exception {
        dealThenSecondOffer(50, "doubleOrNothingOffer"); // '2' forces message 213
        long total = total();
        // Deal in cents; a won gamble pays the deal in dollars plus the stake.
        int deal = (Integer) GameHarness.get("currentOffer");
        acceptThroughCutScene(51);
        // Digits fill from the units up, so '5' then '2' give 25, and LEFT_SOFT takes the stake,
        // moving gambleStep to 1.
        GameHarness.press(53, 50, GameHarness.LEFT_SOFT); // '5' then '2': a stake of 25
        assertEquals(25, GameHarness.get("betTotal"));
        assertEquals("the stake is taken", 1, GameHarness.get("gambleStep"));
        GameHarness.press(GameHarness.RIGHT);
        // With nextInt pinned to 0 the roll wins: a deal of 500000 cents would pay (5000 + 25) *
        // 100 = 502500.
        fixRandom(0); // an even roll wins
        GameHarness.press(GameHarness.FIRE);
        finishAndCheckSaved((deal / 100 + 25) * 100, total);
    }

    @Test(timeout = 400000)
    public void d_prizeOfferTakenIsShownAndSaved() throws Exception {
        newGameWithCheats();
        GameHarness.press(55); // '7': the next offer is the prize
        answer(false);
        GameHarness.waitFor(() -> !atOffer(), 10000, "the offer to close");
        toOffer();
        // The cheat makes this offer the prize, priced at specialPrizes[0] dollars turned into
        // cents.
        assertTrue((Boolean) GameHarness.get("prizeOffered"));
        int prize = ((int[]) GameHarness.get("specialPrizes"))[0] * 100;
        assertEquals(prize, GameHarness.get("currentOffer"));
        long total = total();
        fixRandom(99); // no second offer after the deal
        answer(true);
        GameHarness.waitFor(() -> GameHarness.subState() == 9, 30000, "the final reveal");
        assertEquals(prize, GameHarness.get("gameWinnings"));
        long end = System.currentTimeMillis() + 60000;
        // FIRE until subState 10, where prizeWon marks the prize scene.
        while (GameHarness.subState() != 10) {
            assertTrue("the prize scene in time", System.currentTimeMillis() < end);
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue("the prize scene", (Boolean) GameHarness.get("prizeWon"));
        finishAndCheckSaved(prize, total);
    }

    static void betKey(int key) {
        // Feeds one key code straight to handleBetInput, with no frame or cooldown involved.
        GameHarness.set("lastKey", key);
        GameHarness.call("handleBetInput");
    }

    @Test(timeout = 60000)
    public void e_stakeIsEnteredFromTheUnitsUpAndMustBeAboveZeroAndWithinTheDeal() {
        GameHarness.toMenu();
        GameHarness.set("currentOffer", 100000); // a deal of $1,000
        GameHarness.set("gambleStep", 0);
        GameHarness.call("clearBet");
        // Key 18 with an empty stake leaves gambleStep 0.
        betKey(18);
        assertEquals("a zero stake is refused", 0, GameHarness.get("gambleStep"));
        // Units up, '0', '0', '2', '1' make 1200, above the $1,000 deal, so 18 refuses it; 19 then
        // removes the last digit entered, the 1, leaving 200, which 18 accepts.
        betKey(1); // '0'
        betKey(1); // '0'
        betKey(3); // '2'
        betKey(2); // '1'
        betKey(18);
        assertEquals("1200 is above the deal", 1200, GameHarness.get("betTotal"));
        assertEquals("a too large stake is refused", 0, GameHarness.get("gambleStep"));
        betKey(19);
        betKey(18);
        assertEquals("right soft deletes the last digit", 200, GameHarness.get("betTotal"));
        assertEquals(1, GameHarness.get("gambleStep"));
    }

    @Test(timeout = 60000)
    public void f_gambleWonPaysTheDealPlusTheStakeLostTheDealMinusIt() {
        GameHarness.toMenu();
        GameHarness.set("dealAccepted", true);
        GameHarness.set("doubleOrNothingOffer", true);
        int[] rolls = {0, 1};
        int[] paid = {600000, 400000};
        for (int i = 0; i < 2; i++) {
            // A $5,000 deal and a $1,000 stake, played by key 17: roll 0 wins (5000 + 1000) * 100
            // = 600000, roll 1 loses down to (5000 - 1000) * 100 = 400000.
            GameHarness.set("currentOffer", 500000);
            GameHarness.set("betTotal", 1000);
            GameHarness.set("gambleStep", 1);
            fixRandom(rolls[i]);
            betKey(17);
            assertEquals(paid[i], GameHarness.get("gameWinnings"));
        }
        // Restores a normal Random and the flags so later tests play normally.
        GameHarness.set("random", new Random());
        GameHarness.set("doubleOrNothingOffer", false);
        GameHarness.set("dealAccepted", false);
    }
}
