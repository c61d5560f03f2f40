/*
 * Plays a quick game to its board of cases by keys and checks the pause menu that LEFT_SOFT opens
 * there: its cursor rows 15 to 19, the Main menu and Exit questions with their NO answers, the
 * sound toggle, help, and pausing through hideNotify and showNotify. Tests run in name order, and
 * each starts with toBoard or toMenu and ends on the main menu, most through quitToMenu. Keys go
 * through press, which waits for inputCooldown, and presses whose effect is checked go through
 * until, which repeats a key up to ten times because a key set during a frame can be lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause menu (Resume, Sound, Help, Main menu, Exit game) in a game and in the challenge, the
 * exit question (state 17) answered NO, and pausing by hiding the canvas. Exiting for real is in
 * ZzExitTest, which runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, FIRE = GameHarness.FIRE,
            LEFT_SOFT = GameHarness.LEFT_SOFT, RIGHT_SOFT = GameHarness.RIGHT_SOFT;

    /** Presses keys one after another, each once the game takes keys again (inputCooldown). */
    static void press(int... keys) {
        for (int key : keys) {
            GameHarness.waitFor(() -> (Integer) GameHarness.get("inputCooldown") == 0, 3000, "keys to be taken");
            GameHarness.press(key);
        }
    }

    /**
     * Presses key until cond holds: a key set by the test thread while a frame is being painted
     * can be cleared with that frame's lastKey, so a key whose effect is checked is pressed again.
     */
    static void until(java.util.function.BooleanSupplier cond, int key) {
        // Ten tries, each waiting for the cooldown, then a final check that fails the test if the
        // key never took effect.
        for (int i = 0; i < 10 && !cond.getAsBoolean(); i++)
            press(key);
        assertTrue(cond.getAsBoolean());
    }

    static void pause() {
        // subState 5 is the pause menu; LEFT_SOFT opens it from the board.
        until(() -> GameHarness.subState() == 5, LEFT_SOFT);
    }

    static void row(int r) {
        // Pause-menu rows are 15 Resume, 16 Sound, 17 Help, 18 Main menu and 19 Exit game; only
        // DOWN is pressed to reach one.
        until(() -> cursor() == r, DOWN);
    }

    static int cursor() {
        return (Integer) GameHarness.get("menuCursor");
    }

    /** From the main menu, picks the item whose id (menuItems) is item and presses fire. */
    static void chooseMenuItem(int item) {
        // Keys are ignored until the menu wipe ends, so the cursor moves only after it.
        GameHarness.waitFor(() -> (Integer) GameHarness.get("wipeHalfHeight") == 126, 5000, "the menu wipe to end");
        int[] items = (int[]) GameHarness.get("menuItems");
        int row = 0;
        while (items[row] != item)
            row++;
        final int r = row;
        row(r);
        // FIRE repeats until the state leaves 8, the main menu.
        until(() -> GameHarness.state() != 8, FIRE);
    }

    /** Starts a quick game by keys and plays on until the board of cases (subState 2) shows. */
    static void toBoard() {
        GameHarness.toMenu();
        chooseMenuItem(1);
        GameHarness.waitState(19, 5000);
        GameHarness.sleep(500);
        // A saved name is offered instead of the keyboard; otherwise three letters are typed.
        if (!(Boolean) GameHarness.get("choosingSavedName")) {
            GameHarness.waitFor(() -> {
                // cursorPos above 2 means three letters are in; each round presses key 50 once and
                // waits 1.2 seconds so the letter commits before the next.
                if ((Integer) GameHarness.get("cursorPos") > 2)
                    return true;
                press(50); // one letter, committed after a second
                GameHarness.sleep(1200);
                return false;
            }, 20000, "a name of 3 letters");
            // DOWN hides the keyboard so FIRE then confirms the name instead of typing.
            until(() -> !(Boolean) GameHarness.get("keyboardShown"), DOWN);
        }
        until(() -> GameHarness.state() != 19, FIRE);
        // State 10 is the game; FIRE moves its opening steps on until the board, subState 2.
        GameHarness.waitState(10, 15000);
        GameHarness.waitFor(() -> {
            if (GameHarness.subState() == 2)
                return true;
            press(FIRE);
            return false;
        }, 30000, "the board of cases");
        GameHarness.sleep(500);
    }

    /** Pause menu, Main menu, YES: back to the main menu. */
    static void quitToMenu() {
        pause();
        // Row 18 is Main menu: FIRE asks (subState 6) and LEFT_SOFT answers YES, leaving state 10
        // for the wait screen and then 8.
        row(18);
        until(() -> GameHarness.subState() == 6, FIRE);
        until(() -> GameHarness.state() != 10, LEFT_SOFT);
        GameHarness.waitState(8, 10000);
    }

    @Test(timeout = 120000)
    public void a_pauseAndResumeReturnToTheStepThatWasPaused() {
        toBoard();
        pause();
        // Opening the pause menu puts the cursor on Resume, and UP from it wraps to the last row.
        assertEquals("the cursor starts on Resume", 15, cursor());
        press(UP);
        assertEquals("the cursor wraps to Exit game", 19, cursor());
        press(DOWN);
        assertEquals(15, cursor());
        until(() -> GameHarness.subState() != 5, FIRE);
        assertEquals(10, GameHarness.state());
        assertEquals("Resume goes back to the board", 2, GameHarness.subState());
        quitToMenu();
    }

    @Test(timeout = 120000)
    public void b_mainMenuAsksAndQuitsToTheMenu() {
        toBoard();
        pause();
        row(18);
        until(() -> GameHarness.subState() != 5, FIRE);
        assertEquals("Main menu asks first", 6, GameHarness.subState());
        // RIGHT_SOFT answers NO and returns to the pause menu, still in state 10.
        until(() -> GameHarness.subState() != 6, RIGHT_SOFT);
        assertEquals("NO goes back to the pause menu", 5, GameHarness.subState());
        assertEquals(10, GameHarness.state());
        until(() -> GameHarness.subState() == 6, FIRE);
        until(() -> GameHarness.state() != 10, LEFT_SOFT);
        // YES passes through state 21 before the main menu.
        assertEquals("YES: please wait", 21, GameHarness.state());
        GameHarness.waitState(8, 10000);
    }

    @Test(timeout = 120000)
    public void c_soundSwitchesTheMusicOffAndOn() {
        toBoard();
        boolean before = (Boolean) GameHarness.get("soundEnabled");
        pause();
        row(16);
        // When sound was on, the first FIRE turns it off, so on and then off are checked from a
        // known start.
        if (before)
            until(() -> !(Boolean) GameHarness.get("soundEnabled"), FIRE);
        until(() -> (Boolean) GameHarness.get("soundEnabled"), FIRE);
        until(() -> !(Boolean) GameHarness.get("soundEnabled"), FIRE);
        assertNull("the music stops", GameHarness.get("musicPlayer"));
        // Puts the setting back as found.
        if (before)
            until(() -> (Boolean) GameHarness.get("soundEnabled"), FIRE);
        quitToMenu();
    }

    @Test(timeout = 120000)
    public void d_helpOpensFromThePauseMenuAndBackReturnsToIt() {
        toBoard();
        pause();
        row(17);
        until(() -> GameHarness.state() != 10, FIRE);
        assertEquals("help screen", 24, GameHarness.state());
        // Back from help returns to the game with the pause menu open and the cursor still on
        // Help.
        until(() -> GameHarness.state() != 24, RIGHT_SOFT);
        assertEquals(10, GameHarness.state());
        assertEquals("Back returns to the pause menu", 5, GameHarness.subState());
        assertEquals("on Help", 17, cursor());
        // From Help, DOWN passes Main menu and Exit game and wraps to Resume.
        row(15);
        until(() -> GameHarness.subState() != 5, FIRE);
        assertEquals("and it still resumes the board", 2, GameHarness.subState());
        quitToMenu();
    }

    @Test(timeout = 120000)
    public void e_exitAsksAndNoReturnsWhereItCameFrom() {
        toBoard();
        pause();
        row(19);
        until(() -> GameHarness.state() != 10, FIRE);
        assertEquals("Exit game asks", 17, GameHarness.state());
        until(() -> GameHarness.state() != 17, RIGHT_SOFT);
        assertEquals("NO returns to the game", 10, GameHarness.state());
        assertEquals("in its pause menu", 5, GameHarness.subState());
        quitToMenu();
        // Item 8 on the main menu opens the same exit question, state 17.
        chooseMenuItem(8);
        assertEquals("the menu's Exit asks too", 17, GameHarness.state());
        until(() -> GameHarness.state() != 17, RIGHT_SOFT);
        assertEquals("NO returns to the main menu", 8, GameHarness.state());
        // NO must leave exitRequested false so the application keeps running for later tests.
        assertFalse((Boolean) GameHarness.get("exitRequested"));
    }

    @Test(timeout = 60000)
    public void f_pausingIsRefusedWhileACaseOpensAndInTheSpecialSteps() {
        GameHarness.toMenu();
        // With the loop held, frames cannot change the fields set below between each call and its
        // check.
        GameHarness.set("paused", true); // hold the game loop while the steps are set by hand
        GameHarness.sleep(200);
        int sub = GameHarness.subState(), deal = (Integer) GameHarness.get("dealStep"), row = cursor();
        try {
            // openPauseMenu must leave each of these subStates as it is.
            for (int s : new int[] {3, 9, 10, 50, 51, 53}) {
                GameHarness.set("subState", s);
                GameHarness.call("openPauseMenu");
                assertEquals("no pause in subState " + s, s, GameHarness.subState());
            }
            GameHarness.set("subState", 2);
            // On the board, dealStep 3 refuses the pause and dealStep 1 allows it.
            GameHarness.set("dealStep", 3);
            GameHarness.call("openPauseMenu");
            assertEquals("no pause while a case opens", 2, GameHarness.subState());
            GameHarness.set("dealStep", 1);
            GameHarness.call("openPauseMenu");
            assertEquals("the board pauses otherwise", 5, GameHarness.subState());
        } finally {
            // Restores the steps, the cursor and the loop even on failure, so the next test finds
            // the menu running.
            GameHarness.set("subState", sub);
            GameHarness.set("dealStep", deal);
            GameHarness.set("menuCursor", row);
            GameHarness.set("paused", false);
        }
    }

    @Test(timeout = 120000)
    public void g_hidingTheCanvasPausesAndShowingItResumes() {
        toBoard();
        GameHarness.call("hideNotify");
        // hideNotify opens the pause menu on the board and sets paused.
        assertEquals("hiding a game opens the pause menu", 5, GameHarness.subState());
        assertTrue((Boolean) GameHarness.get("paused"));
        int frames = (Integer) GameHarness.get("frameCount");
        GameHarness.sleep(300);
        // frameCount must not move for 300 ms while hidden, and must pass three more frames after
        // showNotify.
        assertEquals("the loop waits while hidden", frames, GameHarness.get("frameCount"));
        GameHarness.call("showNotify");
        GameHarness.waitFor(() -> (Integer) GameHarness.get("frameCount") > frames + 3, 3000, "frames again");
        until(() -> GameHarness.subState() != 5, FIRE);
        assertEquals("and the pause menu resumes the board", 2, GameHarness.subState());
        quitToMenu();
        // Gives the menu music time to start before hiding.
        GameHarness.sleep(1500);
        boolean music = (Boolean) GameHarness.get("soundEnabled");
        // Forces sound on so hiding has a player to stop and showing has music to restart.
        GameHarness.set("soundEnabled", true);
        try {
            GameHarness.call("hideNotify");
            assertNull("hiding stops the music", GameHarness.get("musicPlayer"));
            assertEquals("the main menu stays", 8, GameHarness.state());
            GameHarness.call("showNotify");
            assertEquals("showing the menu restarts its music", 3, GameHarness.get("currentTrack"));
        } finally {
            GameHarness.set("soundEnabled", music);
            GameHarness.call("playTrack", -1);
        }
        int row = cursor();
        // One press down and one up show the menu takes keys again, leaving the cursor where it
        // was.
        until(() -> cursor() != row, DOWN);
        until(() -> cursor() == row, UP);
    }
}
