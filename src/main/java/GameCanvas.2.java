import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen canvas that drives the game from its own thread. state selects the screen and
 * subState selects the in-game step. Each frame is drawn through backGraphics into frameImage and
 * then copied to the display.
 */
public final class GameCanvas
        extends Canvas
        implements Runnable, PlayerListener {
    public static boolean paused = false;
    public boolean hidden = true;
    public boolean shown = false;
    public static boolean needsRedraw = true;
    public static boolean exitRequested = false;
    public long frameStart = 0L;
    public static int frameCount = 0;
    public static int lastKey = -1;
    public static int lastScreen = -1;
    /**
     * -500 is the no-key-held value, also written by keyReleased.
     */
    public static int currentKey = -500;
    public static int engineKey = 0;
    public static final int[] bounceFrames = {2, 30, 31, 30, 2};
    public static final int[] stepDurations = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    public static final int[] slotValues = {0, 0, 0};
    public static final int[] slotOffsets = {0, 0, 0};
    public static final int[] slotTargets = {0, 0, 0};
    public static final int[] slotSpeeds = {5, 5, 5};
    public static int initialScore;
    public static int resumeSubState;
    public static int messageIndex;
    private int blinkCounter = 0;
    private static boolean animating;
    public static int introStep;
    public int selection;
    public boolean firstFrame2 = true;
    private int animPhase = 1;
    public static int roundNumber;
    private boolean menuActive = true;
    public static int offerValue;
    private static int animMask;
    private static int transitionTicks;
    private int pendingTicks = 0;
    public static int bankOffer;
    public int scrollY;
    public static int casesLeft;
    public int lineHeight = 12;
    public static int highScore;
    public static int lastWinnings;
    public int slideOffset = -85;
    public boolean inputLocked = false;
    public boolean interrupted = false;
    public static int playerCase;
    public static int selectedCase;
    public int scrollOffset = 0;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    private boolean bankerCalling = false;
    private boolean dealMade = false;
    private static int highlightColor;
    private static int shadowColor;
    private static int menuCursor;
    private static int centerX;
    private static int centerY;
    private static int offsetX;
    private static int offsetY;
    private static final int[] valueTable;
    public static int menuItemCount;
    public static boolean menuChanged;
    private static boolean resumePending;
    public int cursorX;
    public int defaultTimer;
    public int cursorY;
    public int cursorFrame;
    public int scoreView;
    public int promptChoice;
    public boolean introActive;
    public int targetX;
    public int targetY;
    private boolean dealAccepted;
    private boolean offerPending;
    private int[] caseOrder;
    private String defaultName;
    private static int menuLevel;
    public int scoreX;
    public int scoreY;
    public static int moneyLeft;
    public static int moneyRight;
    public static int moneyTop;
    public static int moneyBottom;
    public Sprite menuFont;
    public boolean menuLoaded;
    public boolean menuAnimating;
    public int boardX;
    public int boardY;
    public int boardWidth;
    public int boardHeight;
    public int caseWidth;
    public int caseHeight;
    public int caseSpacingX;
    public int caseSpacingY;
    public Image menuImage;
    public int menuOffset;
    public static String[] messages;
    public static String[] menuTexts;
    public int currentTrack;
    public static long keyPressTime;
    private static int inputDelay;
    public static boolean musicPaused;
    private static boolean resumeMusic;
    public static int state;
    public static int subState;
    public static int lastState;
    public static boolean musicPlaying;
    public static String[] textLines;
    public static int frameTicks;
    public int exitTimer;
    public static Random random;
    public static int layoutCount;
    public static int openedCount;
    public static Image frameImage;
    public static Graphics backGraphics;
    private Sprite overlaySprite;
    private Image splashImage;
    private Sprite font;
    private Sprite menuSprite;
    private Sprite textFont;
    private Sprite backdropSprite;
    private Sprite bgSprite;
    private static Sprite tempSprite;
    private int dealStep;
    private static boolean soundReady;
    private static boolean vibrationEnabled;
    private static boolean offerActive;
    private static int highlightedCase;
    private static int cursorRow;
    private static int roundIndex;
    private static final int[] levelSpeeds;
    private static int currentSpeed;
    public static final boolean[] casePicked;
    public static final boolean[] caseOpened;
    public static final int[] itemPrices;
    public static final int[][] itemIndexGrid;
    public static final int[] cardScores;
    public static final int[] bonusValues;
    public static final int[] bankValue;
    public static int[] bankStart;
    public static int[] altLabelIndex;
    public static final int gridRows;
    public static int maxRowLength;
    private static int maxDistance;
    private static int scrollPos;
    private static int scrollTarget;
    private static int offerTicks;
    private static int offerStep;
    private static byte gamePhase;
    public static int roundCounter;
    public int buttonHold;
    public static final int caseCount;
    public static final int roundCount;
    public static int minValue;
    public static int maxValue;
    public static int sumValue;
    public static int averageValue;
    public static int highestOffer;
    public static int lowestOffer;
    public static Sprite digitSprite;
    public static Sprite cachedLayer;
    public static boolean mustExit;
    public static final int maxCases;
    public int animX;
    public int animY;
    public boolean isFirstRun;
    public int popupX;
    public int popupY;

    public final void hideNotify() {
        interrupted = true;
        // Pausing is skipped when subState is already 5 or 6, so hiding the canvas during the
        // pause or quit overlay does not re-enter it.
        if (shown && subState != 5 && subState != 6) {
            hidden = true;
            shown = false;
            // Whether to resume is recorded only when track 3 is the current one, and it is true
            // only if that music was not already paused.
            if (currentTrack == 3) {
                if (!musicPaused) {
                    resumeMusic = true;
                } else {
                    resumeMusic = false;
                }
            }
            stopMusic();
            paused = true;
            if (state == 10) {
                openPauseMenu();
            } else if (state == 9 && menuLevel > 4) {
                exitTimer = 15;
                if (menuLevel != 8) {
                    state = 22;
                }
            }
            needsRedraw = true;
            // The longer delay swallows key presses that arrive as the canvas becomes visible
            // again.
            setInputDelay(6);
        } else {
            needsRedraw = true;
            firstFrame2 = true;
            if (subState == 5 && state != 25 && state != 24) {
                exitTimer = 15;
            }
        }
    }

    public final void run() {
        try {
            while (!exitRequested) {
                Thread.yield();
                // While paused the loop only yields. No frames are drawn, frameCount stays put and
                // inputDelay is frozen until paused is cleared.
                if (paused) {
                    continue;
                }
                frameStart = System.currentTimeMillis();
                if (inputDelay > 0) {
                    // inputDelay counts frames, not milliseconds. A delay of 3 drops key presses
                    // for about 150 ms.
                    inputDelay--;
                }
                repaint();
                // serviceRepaints makes paint run to completion before the timing wait begins.
                // Input handling, update and drawing therefore all happen inside the measured 50
                // ms.
                serviceRepaints();
                frameCount++;
                // wait until 50 ms have passed since the frame started
                do {
                    long deltaT = System.currentTimeMillis() - frameStart;
                    Thread.yield();
                    // A negative delta means the clock moved backwards. Breaking out then stops
                    // the frame from waiting forever. Otherwise each frame lasts at least 50 ms,
                    // which caps the loop at about 20 frames per second.
                    if ((deltaT < 0L) || (deltaT >= 50L))
                        break;
                } while (true);
                if (Runtime.getRuntime().freeMemory() < 12480L) {
                }
            }
            ((Canvas) GloftDOND.canvas).setFullScreenMode(false);
            Display.getDisplay(GloftDOND.midlet).setCurrent(null);
            GloftDOND.midlet.destroyApp(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        if ((lastKey != -1) || (lastScreen != -1)) {
            processInput();
            lastScreen = -1;
        }
        // Game logic is frozen while subState is 5, the pause overlay.
        if (subState != 5)
            update();
        // State 15 redraws every frame, because Engine.paint has to run each time to consume
        // engineKey. Other states redraw only when needsRedraw is set.
        if ((needsRedraw) || (state == 15)) {
            needsRedraw = false;
            drawState(backGraphics);
        }
        if (frameImage != null)
            g.drawImage(frameImage, 0, 0, 20);
        // Clearing lastKey here means a mapped key is acted on in at most one frame.
        lastKey = -1;
    }

    public final void drawState(Graphics g) {
        switch (state) {
            case 0:
                drawStartScreen(g);
                break;
            case 1:
                drawLoadingScreen(g);
                break;
            case 2:
                drawLogoScreen(g);
                break;
            case 3:
                drawPublisherScreen(g);
                break;
            case 4:
                drawSplashScreen(g);
                break;
            case 5:
                drawDisclaimerScreen(g);
                break;
            case 6:
                drawSoundPrompt(g);
                break;
            case 7:
                drawTitleScreen(g);
                break;
            case 8:
                drawMainMenu(g, font);
                break;
            case 9:
                drawOptionsMenu(g);
                break;
            case 10:
                drawGame(g);
                break;
            case 12:
                if (scoreView == 0)
                    drawHighScores(g);
                else
                    drawHighScoreDetails(g);
                break;
            case 14:
                drawAboutScreen(g);
                break;
            case 15:
                try {
                    boolean finished = Engine.processKey(engineKey);
                    if ((Engine.mode != 0) && ((engineKey == 25) || (engineKey == 6))
                            && (Engine.pendingUrl != null)) {
                        // The request is attempted only for keys 25 or 6 in a non-zero Engine
                        // mode. pendingUrl is then cleared even if platformRequest throws, so the
                        // same request is never retried.
                        if (Engine.pendingUrl != null) {
                            try {
                                GloftDOND.midlet.platformRequest(Engine
                                        .pendingUrl);
                            } catch (Exception ex) {
                            }
                        }
                        Engine.pendingUrl = null;
                    }
                    Engine.paint(g);
                    if (finished) {
                        textLines = null;
                        setState(8);
                    }
                    // Resetting engineKey makes each engine key press act for one frame only.
                    engineKey = 0;
                } catch (Exception ex) {
                }
                break;
            case 16:
                drawHelpScreen(g);
                break;
            case 17:
                drawConfirmScreen(g);
                break;
            case 18:
                drawResultScreen(g);
                break;
            case 19:
                drawLanguageMenu(g);
                break;
            case 21:
                drawCreditsScreen(g);
                break;
            case 22:
                drawPauseMenu(g);
                break;
            case 23:
                drawQuitConfirm(g);
                break;
            case 24:
                drawContinuePrompt(g);
                break;
            case 25:
                drawNewGamePrompt(g);
                break;
            case 26:
                drawResetPrompt(g);
                break;
            case 27:
                drawStatsScreen(g);
                break;
            case 28:
                drawRecordScreen(g);
                break;
            case 29:
                drawRulesScreen(g);
                break;
        }
        finishFrame();
    }

    private void setState(int n) {
        // These three states start their tick count at -2, which gives them two extra frames
        // before any frameTicks threshold is reached.
        if ((n == 18) || (n == 21) || (n == 28)) {
            frameTicks = -2;
        } else {
            frameTicks = 0;
        }
        transitionTicks = 0;
        int oldState = state;
        // lastState changes only on a real transition, so re-entering the current state keeps the
        // earlier one.
        if (state != n) {
            lastState = state;
        }
        state = n;
        needsRedraw = true;
        firstFrame2 = true;
        if (n == 8) {
            menuCursor = 0;
            menuAnimating = false;
            menuLoaded = false;
            menuLevel = 1;
            // Menu resources are released only when menuSprite was loaded. A menuImage or menuFont
            // without menuSprite is left alone.
            if (menuSprite != null) {
                menuImage = null;
                menuFont = null;
                menuTexts = null;
                menuSprite = null;
            }
            exitTimer = defaultTimer;
            menuItemCount = 4;
            menuChanged = true;
            centerX = 240;
            centerY = 272;
            // Coming from state 7 leaves the current music as it is. Every other route into the
            // main menu starts track 3.
            if (oldState != 7) {
                playTrack(3);
            }
        }
        centerX = 120;
        centerY = 160;
        offsetX = 0;
        offsetY = 0;
        setInputDelay(3);
    }

    private void clearScreen(Graphics g) {
        g.setColor(0);
        // Clears the full 240x320 area that every screen draws into.
        g.fillRect(0, 0, 240, 320);
    }

    private Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void drawCentered(Graphics g, String s, int y) {
        int x = font.stringWidth(s);
        // Subtraction binds tighter than the shift, so this is (240 - width) / 2. For example,
        // width 100 gives x = 70.
        font.drawString(g, s, 240 - x >> 1, y);
    }

    private void drawFrameSprite(Graphics g) {
        overlaySprite.paintFrame(g, 0, 120, 160, 0, 0, 0);
    }

    public static final void setInputDelay(int ticks) {
        inputDelay = ticks;
    }

    public final void keyReleased(int key) {
        // -500 means no key is held.
        currentKey = -500;
    }

    public final void keyPressed(int key) {
        currentKey = key;
        // During this banker-offer phase, keys 3, 4, 5 and 6 only start a 3-frame input delay and
        // never reach handleKey.
        if ((gamePhase == 7) && (state == 10) && (subState == 4)) {
            if ((key == 5) || (key == 6)) {
                setInputDelay(3);
                return;
            }
            if ((key == 4) || (key == 3)) {
                setInputDelay(3);
                return;
            }
            if (key == 5) {
                setInputDelay(3);
                return;
            }
        }
        handleKey(key);
    }

    public final void handleKey(int key) {
        // Presses during an input delay are discarded, not queued.
        if (inputDelay > 0)
            return;
        if (state == 15) {
            // Only one of lastKey and lastScreen is set per press. The other is cleared so that
            // processInput sees exactly one source.
            lastScreen = mapEngineKey(key);
            lastKey = -1;
        } else {
            lastKey = mapGameKey(key);
            lastScreen = -1;
        }
    }

    public final int mapGameKey(int key) {
        // Math.abs lets negative device key codes map to the same actions as positive ones. The
        // digit codes '0'..'9' (48..57) map to 1..10, '*' to 11, '#' to 12, codes 1..7 to 13..19,
        // and anything else to -1.
        switch (Math.abs(key)) {
            case 1:
                return 13;
            case 2:
                return 14;
            case 3:
                return 15;
            case 4:
                return 16;
            case 5:
                return 17;
            case 6:
                return 18;
            case 7:
                return 19;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            case '#':
                return 12;
            case '*':
                return 11;
            case '0':
                return 1;
        }
        return -1;
    }

    public final int mapEngineKey(int key) {
        // Unlike mapGameKey, codes 5 and 6 both give 25, '*' and '#' both give 11, and code 2
        // gives 32.
        switch (Math.abs(key)) {
            case 1:
                return 21;
            case 2:
                return 32;
            case 3:
                return 23;
            case 4:
                return 24;
            case 5:
                return 25;
            case 6:
                return 25;
            case 7:
                return 26;
            case 49:
                return 2;
            case 50:
                return 3;
            case 51:
                return 4;
            case 52:
                return 5;
            case 53:
                return 6;
            case 54:
                return 7;
            case 55:
                return 8;
            case 56:
                return 9;
            case 57:
                return 10;
            case '#':
                return 11;
            case '*':
                return 11;
            case '0':
                return 1;
        }
        return -1;
    }

    public final void processInput() {
        if (state == 10) {
            processGameInput();
        } else if (state == 9) {
            processOptionsInput();
        } else if (state == 22) {
            processPauseInput();
        } else if (state == 23) {
            processQuitInput();
        } else if (state == 8) {
            processMainMenuInput();
        } else if (state == 19) {
            processLanguageInput();
        } else if (state == 16) {
            processHelpInput();
        } else if (state == 27) {
            processStatsInput();
        } else if (state == 29) {
            processRulesInput();
        } else if (state == 24) {
            processContinueInput();
        } else if (state == 25) {
            processNewGameInput();
        } else if (state == 26) {
            processResetInput();
        } else if (state == 12) {
            processHighScoreInput();
        } else if (state == 15) {
            engineKey = 0;
            switch (lastScreen) {
                case 21:
                    engineKey = 21;
                    break;
                case 23:
                    engineKey = 23;
                    break;
                case 24:
                    engineKey = 24;
                    break;
                case 25:
                    engineKey = 25;
                    break;
                case 26:
                    engineKey = 26;
                    break;
                case 32:
                    engineKey = 32;
                    break;
                default:
                    if (lastScreen == 11) {
                        engineKey = 11;
                    } else if ((lastScreen >= 1) && (lastScreen <= 10)) {
                        // Codes 1..10 pass through unchanged. Codes not listed leave engineKey at
                        // 0, meaning no key.
                        engineKey = 1 + (lastScreen - 1);
                    }
                    break;
            }
        } else if (state == 7) {
            splashImage = null;
            setState(8);
            exitTimer = 0;
            lastKey = -1;
        } else if (state == 6) {
            if ((lastKey == 3) || (lastKey == 9) || (lastKey == 13)
                    || (lastKey == 14)) {
                // Any of these keys toggles promptChoice between 0 and 1. Choice 0 turns music on.
                promptChoice = (promptChoice + 1) % 2;
            } else if ((lastKey == 17) || (lastKey == 6) || (lastKey == 18)) {
                if (promptChoice == 0) {
                    musicPlaying = true;
                    setState(7);
                } else {
                    musicPlaying = false;
                    setState(7);
                }
                highlightColor = -65536;
                shadowColor = -30929;
                promptChoice = 0;
            }
        } else if (state == 17) {
            processConfirmInput();
        }
    }

    public final void update() {
        if (state == 10) {
            updateGame();
        } else if (state == 19) {
            updateLanguageMenu();
        } else if (state == 3) {
            // The post-increment fires when the old value is 51, on the 52nd frame, which is about
            // 2.6 s at 50 ms per frame.
            if (frameTicks++ > 50) {
                splashImage = loadImage("/logo.png");
                setState(2);
                return;
            }
        } else if (state == 4) {
            if (frameTicks++ > 50) {
                splashImage = loadImage("/endemol.png");
                setState(3);
                return;
            }
        } else if (state == 5) {
            // keyPressTime is reset on each of these transitions, so the next timed screen gets
            // its full 5000 ms.
            if (System.currentTimeMillis() - keyPressTime > 5000L) {
                textLines = null;
                setState(6);
                keyPressTime = System.currentTimeMillis();
                promptChoice = 1;
            }
        } else if (state == 2) {
            if (System.currentTimeMillis() - keyPressTime > 5000L) {
                textLines = null;
                setState(5);
                keyPressTime = System.currentTimeMillis();
            }
        } else if (state == 0) {
            if (System.currentTimeMillis() - keyPressTime > 3000L) {
                setState(1);
            }
        }
    }

    private void drawGame(Graphics g) {
        switch (subState) {
            case 0:
                drawIntro(g);
                break;
            case 1:
                drawWelcome(g);
                break;
            case 2:
                drawCaseSelection(g);
                break;
            case 3:
                drawCaseOpening(g);
                break;
            case 4:
                drawBankerOffer(g);
                break;
            case 5:
                drawPauseMenu(g);
                break;
            case 6:
                drawQuitConfirm(g);
                break;
            case 7:
                drawTutorial(g);
                break;
            case 9:
                drawFinalReveal(g);
                break;
            case 10:
                drawGameOver(g);
                break;
            case 50:
                drawSwapOffer(g);
                break;
            case 51:
                drawSwapResult(g);
                break;
            case 52:
                drawCaseIntro(g);
                break;
            case 53:
                drawSummary(g);
        }
        // The text panel is drawn over the substate at most once per animating request, and never
        // on a substate's first frame.
        if ((animating) && (!firstFrame2)) {
            if ((textLines != null)
                    && ((subState == 9) || (subState == 10) || (gamePhase != 9)
                    || ((!dealAccepted) && (animMask != 144)))) {
                drawTextPanel(g, panelX, panelY, panelWidth, panelHeight);
            }
            animating = false;
        }
    }

    private void setSubState(int subst) {
        // Entering the pause substate (5) leaves resumeSubState untouched, so it still names the
        // substate to return to.
        if (subst != 5)
            resumeSubState = subst;
        if (subst == 0) {
            pendingTicks = 0;
        }
        setInputDelay(3);
        transitionTicks = 0;
        firstFrame2 = true;
        needsRedraw = true;
        lastKey = -1;
        // initialScore receives the substate being left.
        initialScore = subState;
        subState = subst;
        if ((musicPlaying != false) && (subState == 5)) {
            stopMusic();
        }
        if (subState == 2) {
            tempSprite = null;
            digitSprite = null;
        }
    }

    private void openPauseMenu() {
        // Pausing is refused while cases are opening or being revealed, in the swap and summary
        // substates, and in case selection while dealStep is 3. A redraw is still requested.
        if ((subState != 9) && (subState != 3)
                && ((subState != 2) || (dealStep != 3))
                && (subState != 10) && (subState != 50) && (subState != 51)
                && (subState != 53)) {
            mustExit = true;
            exitTimer = 15;
            setSubState(5);
        }
        needsRedraw = true;
    }

    private void updateGame() {
        if (subState == 4) {
            updateBankerOffer();
        } else if (subState == 3) {
            updateCaseOpening();
        } else if (subState == 0) {
            updateIntro();
        } else if (subState == 7) {
            updateTutorial();
        }
    }

    private void processGameInput() {
        if (subState == 2) {
            processCaseSelectionInput();
        } else if (subState == 50) {
            processSwapOfferInput();
        } else if (subState == 51) {
            processSwapResultInput();
        } else if (subState == 4) {
            processBankerInput();
        } else if (subState == 3) {
            processCaseOpeningInput();
        } else if (subState == 5) {
            processPauseInput();
        } else if (subState == 6) {
            processQuitInput();
        } else if (subState == 9) {
            // The cached layer is released and a collection requested on every input poll in the
            // reveal substate, even while input is locked.
            cachedLayer = null;
            System.gc();
            if (!inputLocked) {
                processRevealInput();
            }
        } else if (subState == 10) {
            processGameOverInput();
        } else if (subState == 53) {
            processSummaryInput();
        } else if (subState == 0) {
            processIntroInput();
        } else if (subState == 7) {
            processTutorialInput();
        }
    }

    private void drawIntro(Graphics g) {
        firstFrame2 = false;
        drawIntroBackground(g);
        if (introStep == 0)
            backdropSprite.paintFrame(g, bounceFrames[(bounceFrames.length - 1)],
                    120, 200, 0, 0, 0);
        else
            backdropSprite.paintFrame(g, 0, 120, 200, 0, 0, 0);
        GameCanvas.drawLevelLabels(g, 38, 37);
        if (textLines != null)
            drawTextPanel(g, panelX, panelY, panelWidth, panelHeight);
        firstFrame2 = false;
        drawSoftKeys(g);
        drawBlinkPrompt(g);
        if (currentTrack != 1) {
            // Track 1 starts exactly once, on the second intro draw after pendingTicks is reset by
            // setSubState(0).
            if (pendingTicks++ == 1)
                playTrack(1);
        }
    }

    private void drawBackground(Graphics g) {
        if (subState == 0)
            drawIntroBackground(g);
        else
            drawGameBackground(g);
    }

    private void drawIntroBackground(Graphics g) {
        clearScreen(g);
        bgSprite.paintFrame(g, 0, 120, 160, 0, 0, 0);
    }

    private void drawBlinkPrompt(Graphics g) {
        // With old counter value v: at v = 49 and 50, frame 0 is drawn; at v = 51, the counter
        // resets and frame 1 is drawn; nothing is drawn for v = 0..48. That makes a 52-call cycle.
        if (blinkCounter++ > 50) {
            blinkCounter = 0;
            backdropSprite.paintAnimFrame(g, 15, 1, 120, 200, 0, 0, 0);
        } else if (blinkCounter >= 50) {
            backdropSprite.paintAnimFrame(g, 15, 0, 120, 200, 0, 0, 0);
        }
        // Keeps the intro screen redrawing every frame so the blink can advance.
        needsRedraw = true;
    }

    private void nextIntroMessage() {
        frameTicks = 0;
        if (introStep == 0) {
            messageIndex = 0;
            introStep++;
            showMessage(67 + Math.abs(random.nextInt()) % 1, "", 206, -1);
        } else if (introStep == 1) {
            // Messages 63..66 are shown one per call. The fifth call shows nothing and moves on to
            // introStep 2.
            if (messageIndex < 4) {
                showMessage(63 + messageIndex, "", 206, -1);
                messageIndex++;
            } else {
                messageIndex = 0;
                introStep++;
            }
        } else if (introStep == 2) {
            messageIndex = 0;
            introStep++;
            showMessage(68 + Math.abs(random.nextInt()) % 4, "", 206, -1);
        } else {
            font.stringWidth(defaultName);
            introActive = false;
            setSubState(1);
            frameTicks = 0;
        }
        needsRedraw = true;
    }

    private void startGame() {
        pendingTicks = 0;
        gamePhase = 1;
        roundCounter = 0;
        dealAccepted = false;
        roundIndex = 1;
        currentSpeed = levelSpeeds[0];
        scrollPos = 0;
        scrollTarget = 0;
        frameTicks = 0;
        buttonHold = 0;
        offerTicks = 0;
        offerStep = 0;
        animPhase = 0;
        highlightedCase = -1;
        isFirstRun = true;
        setSubState(52);
        newGame();
        layoutCount = 2;
        openedCount = 0;
        textLines = null;
        textLines = textFont.wrapText(messages[72], 214);
        bgSprite = null;
        dealStep = 1;
        if (subState == 2) {
            playSound(2, true);
        }
        lastKey = -1;
        needsRedraw = true;
    }

    private void updateIntro() {
        if (introStep < 3) {
            // Without a key press the intro advances every 12 frames, since old frameTicks values
            // 0..10 do not trigger.
            if (frameTicks++ > 10) {
                nextIntroMessage();
                frameTicks = 0;
            }
        } else if (frameTicks++ > 10) {
            frameTicks = 0;
            startGame();
        }
    }

    private void processIntroInput() {
        if (introStep < 3) {
            if (lastKey == 18) {
                openPauseMenu();
            } else if ((lastKey == 17) || (lastKey == 6)) {
                nextIntroMessage();
            } else if (lastKey == 19) {
                // Skipping jumps straight to the welcome substate, bypassing the remaining intro
                // messages.
                introStep = 3;
                font.stringWidth(defaultName);
                setSubState(1);
            }
        } else if ((lastKey == 19) || (lastKey == 17) || (lastKey == 6)) {
            startGame();
        } else if (lastKey == 18) {
            openPauseMenu();
        }
    }

    private void drawWelcome(Graphics g) {
        try {
            String s = messages[71];
            s = GameCanvas.replaceText(s, "%S", defaultName);
            showMessage(-1, s, 206, -1);
            splashImage = null;
            backdropSprite.visible = false;
            System.gc();
            // The welcome substate lasts a single draw: it queues the greeting and returns to
            // substate 0, even when building the text throws.
            setSubState(0);
            frameTicks = 0;
        } catch (Exception e) {
            splashImage = null;
            System.gc();
            setSubState(0);
        }
        needsRedraw = true;
    }

    public static final String replaceText(String input, String oldText,
                                           String newText) {
        int length = oldText.length();
        int newLength = newText.length();
        int position = 0;
        int index;
        while ((index = input.indexOf(oldText, position)) >= 0) {
            input = new StringBuffer().append(input.substring(0, index))
                    .append(newText)
                    .append(input.substring(index + length)).toString();
            // Advancing past the inserted text means a newText that contains oldText is never
            // rescanned. For example, replacing "%S" with "Bob" in "Hi %S!" gives "Hi Bob!", and
            // the search resumes just after "Bob". oldText must be non-empty, because an empty
            // pattern matches at every position and the loop would never finish.
            position = index + newLength;
        }
        return input;
    }

    private void initBoard() {
        setupBank();
        // maxRowLength has to be known before maxDistance is derived from it at 41 per entry. For
        // example, a longest row of 6 gives 246.
        maxRowLength = maxLayoutSize();
        maxDistance = maxRowLength * 41;
        shuffleCases();
        setupBankValues();
    }

    public static final int maxLayoutSize() {
        int maxLength = 0;
        // Returns the length of the longest row among the first gridRows rows of itemIndexGrid, or
        // 0 when gridRows is 0.
        for (int row = gridRows - 1; row >= 0; row--) {
            if (itemIndexGrid[row].length > maxLength)
                maxLength = itemIndexGrid[row].length;
        }
        return maxLength;
    }

    private void setupBank() {
        cardScores[bonusValues[0]] = bankValue[0];
        altLabelIndex[bonusValues[0]] = bankStart[0];
    }

    // fills itemPrices with the 26 values 0..25 in random order
    private void shuffleCases() {
        cursorRow = -1;
        int index = 0;
        // Taking the remainder before Math.abs keeps the result within 0..25, even for a negative
        // nextInt().
        int firstValue = Math.abs(random.nextInt() % 26);
        itemPrices[index] = firstValue;
        casePicked[index] = false;
        caseOpened[index] = false;
        index++;
        boolean isUnique = false;
        // Rejection sampling: a value already in itemPrices[0..index-1] is drawn again. The loop
        // ends once index passes 25, so all 26 slots are filled and the casePicked and caseOpened
        // flags are cleared for each of them. Later draws repeat more often as fewer values
        // remain.
        while (!isUnique) {
            boolean isValid = true;
            int candidateValue = Math.abs(random.nextInt() % 26);
            for (int i = 0; i < index; i++) {
                if (itemPrices[i] != candidateValue)
                    continue;
                isValid = false;
                break;
            }
            if (isValid) {
                itemPrices[index] = candidateValue;
                casePicked[index] = false;
                caseOpened[index] = false;
                index++;
                if (index > 25)
                    isUnique = true;
            }
        }
    }
}
