import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

    public boolean active = true;
    public boolean paused2 = false;
    public static boolean needsRedraw = true;
    public static int lastKey = -1;
    public static int lastScreen = -1;
    public static int scrollOffset = -500;
    public static final int[] bounceFrames =
    { 2, 30, 31, 30, 2 };
    public static final int[] bounceDelays = { 1, 1, 10, 1,
            1 };
    public static final int[] introFrames =
    { 22, 21, 2 };
    public static final int[] blinkFrames =
    { 2, 2, 2 };
    public static final int[] blinkFrames2 =
    { 2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2 };
    public static final int[] blinkDurations
        = { 8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20 };
    public static final int[] playerScores =
    { 0, 0, 0 };
    public static final int[] deathDurations =
    { 5, 5, 5 };
    public static final int[] offsetsC =
    { 0, 0, 0 };
    public static final int[] playerTimers =
    { 0, 0, 0 };
    public static final int[] maxAmmo =
    { 5, 5, 5 };

    private static int frameTimer;
    private static boolean animating;
    public static int frameCounter;

    public boolean firstFrame2 = true;

    public boolean exiting = false;
    public Sprite mainSprite;

    private boolean leftSelected = true;
    public static boolean alternateLayout;
    public static int mode;
    private static int animMask;
    private static int animIndex;
    private static int fadeStep;
    private static int fadeTarget;
    private static long lastPlayTime;
    private int pendingTicks = 0;
    public boolean canProceed = false;
    public boolean blocked = false;

    public static int ammo2;
    public int health;
    public int lineSpacing = 12;
    public static final int[] palette;
    public int slideY = -85;

    public boolean active2 = true;
    private int drawPhase = 0;
    public Graphics currentGraphics = null;

    public boolean inputLocked = false;

    public boolean hiddenFlag = false;
    private boolean alternateGreeting = false;
    private boolean actionHeld = false;
    private Sprite altSprite = null;

    private static final int[] buttonColors;

    private static boolean gameStarted;

    public boolean cheatKeySeven;

    public int anchorY;
    public static int counter;
    public static final char[][] charTable;
    public int cursorY;
    public int comboCount;
    public int comboLimit;
    private int bet;
    private boolean dealAccepted;
    private boolean fromSaved;
    private int[] boardCells;

    public static long animationStart;
    public static int caseTotal;

    public Sprite buttonSprite2;
    public static final int[] bestRanks;

    public int gridWidth;
    public int columnCount;
    public static int colIndex;
    public boolean bonusAvailable;
    public int cellHeight;
    public int alarmFrame;
    public int lives;
    public int cursorFrame;
    public int barIndex;
    public int iconFrame;
    public static String[] messages;

    public int currentTrack;
    public static String[] wrappedText;
    public static int frameTicks;
    public static Random random;
    public static int levelIndex;
    public static int firstLine;
    public static Sprite font;
    private Sprite dialogSprite;
    private Sprite backdropSprite;
    private Sprite abSprite;
    private static Sprite bonusSprites;
    private static Sprite bannerSprite;
    private static Sprite backgroundSprite;
    private int dealStep;
    private static boolean fadeDone;
    private static boolean cheatChecked;
    private static int currentLevel2;
    private static int inputRow;
    public static final int[] cardScores;
    public static final int[] bankValue;
    public static int[] altLabelIndex;
    public static int[] caseLinks;
    private static int blinkPhase;
    private static int pickedIndex;
    private static byte animDirX;
    private static byte animDirY;
    public static int balance;
    public static int bankRound;

    private int pendingCount;
    public static final int anchorTop;
    public static final int anchorRight;
    public static boolean hasRewardA;
    public static boolean hasRewardB;
    public static boolean firstOffer;
    public static final int[] priceTable;
    public static int offerLevel;
    public static boolean bonusActive;
    public static boolean penaltyActive;
    public static boolean creditsShown;
    public static int drawCounter;
    public static boolean chatOpen;

    /**
     * mode flips on every fourth call: frameTicks runs 0 to 3, and the test passes when it reads
     * 3.
     */
    private void tickBlinkA() {
        if (frameTicks++ > 2) {
            frameTicks = 0;
            if (mode == 0) {
                mode = 1;
            } else {
                mode = 0;
            }
            needsRedraw = true;
        }
    }

    // Keys 5, 7, 15 and 16 toggle the highlighted option; 17 and 6 confirm it.
    private void onConfirm() {
        needsRedraw = true;
        // Key 19 starts sub-state 3 with dealStep 2; key 18 leaves for the menu.
        if (lastKey != 5 && lastKey != 7
                && lastKey != 15 && lastKey != 16) {
            if (lastKey == 19) {
                frameTicks = 0;
                setSubState(3);
                dealStep = 2;
                animDirX = 1;
            } else if (lastKey == 18) {
                skipToMenu();
            } else if (lastKey == 17 || lastKey == 6) {
                // Resetting blinkPhase lets drawOptions start its confirmation flash from phase 0.
                blinkPhase = 0;
                if (alternateLayout) {
                    exiting = true;
                    needsRedraw = true;
                    frameTicks = 0;
                    // Two spin cycles per wrapped line, matching the 2 * levelIndex limit in
                    // updateSpinAnim.
                    frameTimer = 2 * wrappedText.length;
                    if (currentTrack != 6) {
                        playTrack(6);
                    }
                    hasRewardB = false;
                    // 144 hands drawScene over to the backdrop animation started just below.
                    animMask = 144;
                    backdropSprite
                            .startAnimation(0, 120, 200);
                } else {
                    altSprite = null;
                    bet = balance;
                    dealAccepted = true;
                    pendingCount = 0;
                    frameTicks = 0;
                    animDirY = 1;
                    bonusSprites = null;
                    fadeDone = true;
                    animDirY = 9;
                    frameTicks = 0;
                    firstFrame2 = true;
                    showMessage(-1, pickLoseMessage(), 204,
                            -1);
                    if (currentTrack != 7) {
                        playTrack(7);
                    }
                    if (hasRewardA) {
                        hasRewardB = true;
                    }
                }
            }
        } else {
            alternateLayout = !alternateLayout;
        }
    }

    /**
     * Same four-call toggle as tickBlinkA, but timed by fadeTarget, which the animation layers
     * also use.
     */
    private void tickBlinkB() {
        if (fadeTarget++ > 2) {
            fadeTarget = 0;
            if (mode == 0) {
                mode = 1;
            } else {
                mode = 0;
            }
            needsRedraw = true;
        }
    }

    private void drawButtons(Graphics graphics) {

        int leftFrame = 8;
        int rightFrame = 9;

        // The selected button switches to its highlighted frame for part of each blink cycle.
        blinkPhase = (blinkPhase + 1) % 5;
        if (blinkPhase >= 2) {

            if (leftSelected) {
                leftFrame += 2;
            } else {
                rightFrame += 2;
            }
        }

        // Drawing is limited to the button strip, y 188 to 224, and the full 240x320 clip is
        // restored afterwards.
        graphics.setClip(0, 188, 240, 37);

        if (animMask != 2) {

            backdropSprite
                    .paintFrame(graphics, 0, 120, 200,
                            0, 0, 0);
        }
        bonusSprites.paintFrame(graphics, leftFrame,
                18, 188, 0, 0, 0);

        bonusSprites.paintFrame(graphics, rightFrame,
                139, 188, 0, 0, 0);

        graphics.setClip(0, 0, 240, 320);

        needsRedraw = true;
    }

    private void handleAction2() {
        if (lastKey == 5 || lastKey == 7
                || lastKey == 15 || lastKey == 16) {
            leftSelected = !leftSelected;
        } else if (lastKey == 18) {
            skipToMenu();
        } else if (lastKey == 17 || lastKey == 6) {
            // The right option accepts every pending offer flag at once and goes on to the next
            // round.
            if (!leftSelected) {
                if (firstOffer) {
                    dealAccepted = true;
                    firstOffer = false;
                }
                if (bonusActive) {
                    dealAccepted = true;
                    bonusActive = false;
                }
                if (penaltyActive) {
                    dealAccepted = true;
                    penaltyActive = false;
                }
            } else {
                if (currentTrack != 7) {
                    playTrack(7);
                }
                // Only the first set flag is handled, in the order firstOffer, bonusActive,
                // penaltyActive, and the early return skips prepareNextRound. If none is set, play
                // goes on to the next round.
                if (firstOffer) {
                    dealAccepted = false;
                    startMenu(0);
                    setSubState(53);
                    resetPanel();
                    return;
                } else if (bonusActive) {
                    dealAccepted = true;
                    startMenu(1);
                    setSubState(53);
                    resetPanel();
                    return;
                } else if (penaltyActive) {
                    dealAccepted = true;
                    startMenu(2);
                    setSubState(53);
                    resetPanel();
                    return;
                }
            }
            prepareNextRound();
            resetPanel();
        }
    }

    private void drawOptions(Graphics graphics) {
        int leftFrame = 1;
        int rightFrame = 2;
        if (!exiting) {

            blinkPhase = (blinkPhase + 1) % 5;
            if (blinkPhase >= 2) {

                if (alternateLayout) {
                    rightFrame = 7;
                } else {
                    leftFrame = 6;
                }
            }
        } else {
            // After the choice is made, the chosen option flashes a few times before moving on.
            if (blinkPhase <= 5) {
                if (blinkPhase % 2 == 0) {

                    if (alternateLayout) {
                        rightFrame = 7;
                    } else {
                        leftFrame = 6;
                    }
                }

            } else if (alternateLayout) {
                animDirY = 9;
                frameTicks = 0;
                firstFrame2 = true;
                showMessage(-1, pickLoseMessage(), 204,
                        -1);
            } else {
                altSprite = null;
                bet = balance;
                dealAccepted = true;
                pendingCount = 0;
                frameTicks = 0;
                animDirY = 1;
                bonusSprites = null;
                fadeDone = true;
                animDirY = 9;
                frameTicks = 0;
                firstFrame2 = true;
                showMessage(-1, pickLoseMessage(), 204,
                        -1);

            }
            blinkPhase++;

            if (frameTicks++ > 2) {

                blinkPhase++;
                frameTicks = 0;
            }
            mode = 0;
            needsRedraw = true;
        }

        bonusSprites.paintFrame(graphics, leftFrame,
                5, 188, 0, 0, 0);
        bonusSprites.paintFrame(graphics, rightFrame,
                139, 188, 0, 0, 0);

    }

    private void drawMarker(Graphics graphics) {
        if (currentLevel2 != -1) {

            // inputRow 1 picks frame 28; each further row picks the next frame. currentLevel2 of
            // -1 hides the marker.
            bannerSprite
                    .paintFrame(graphics, 28 + (inputRow - 1),
                            170, 132, 0, 0, 0);
        }
    }

    // Each bit of animMask enables one character animation layer.
    public final void drawScene(Graphics graphics) {

        if (animMask == 144 && backdropSprite.running) {

            graphics.setClip(40, 140, 170,
                    190);
            drawMapOrBackdrop(graphics);
            graphics.setClip(0, 0, 240, 320);

            backdropSprite.paintAnimation(graphics, 0, 0);
            if (!backdropSprite.running) {
                animMask = 1;
                animIndex = 0;
            }
            drawLevelLabels(graphics, 38, 40);
            return;
        }
        // Bit 0x80 on its own draws nothing; it just resets the mask to the spin layer.
        if ((animMask & 0x80) != 0) {
            animMask = 1;
            needsRedraw = true;
        }
        if ((animMask & 2) != 0) {

            graphics.setClip(40, 140, 170,
                    190);
            drawMapOrBackdrop(graphics);

            backdropSprite.paintFrame(graphics, bounceFrames[animIndex],
                    120, 200, 0, 0, 0);
            advanceIdleAnim();

            graphics.setClip(0, 0, 240, 320);
        }
        if ((animMask & 4) != 0) {

            graphics.setClip(40, 140, 170,
                    190);
            drawMapOrBackdrop(graphics);

            backdropSprite.paintFrame(graphics, introFrames[animIndex],
                    120, 200, 0, 0, 0);
            advanceHitAnim();
        }
        if ((animMask & 0x20) != 0) {
            // The frame is repainted only when fadeTarget is 0, at the start of each hold, not on
            // every call.
            if (fadeTarget == 0) {

                graphics.setClip(10, 160, 180,
                        150);
                graphics.setClip(0, 0, 240, 320);
                drawMapOrBackdrop(graphics);
                backdropSprite.paintFrame(graphics, 20,
                        120, 200, 0, 0, 0);

                graphics.setClip(0, 0, 240, 320);
                backdropSprite.paintFrame(graphics, blinkFrames2[animIndex],
                        120, 200, 0, 0, 0);
            }
            advanceBlinkAnim();
        }
        if ((animMask & 1) != 0) {

            graphics.setClip(100, 122, 42,
                    43);
            backdropSprite.paintSubFrame(graphics, 19, fadeStep,
                    120, 200, 0, 0, 0);
            updateSpinAnim();

            graphics.setClip(0, 0, 240, 320);
        }
        if ((animMask & 0x40) != 0) {

            graphics.setClip(100, 122, 42,
                    43);
            backdropSprite.paintFrame(graphics, offsetsC[fadeStep],
                    120, 200, 0, 0, 0);

            updateSpinAnim();

            graphics.setClip(0, 0, 240, 320);
        }
        if ((animMask & 8) != 0) {
            graphics.setClip(100, 112, 144, 188);
            drawMapOrBackdrop(graphics);

            backdropSprite.paintFrame(graphics,
                    playerScores[animIndex], 120, 200, 0, 0, 0);
            advanceDeathAnim();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((animMask & 0x10) != 0) {
            graphics.setClip(100, 112, 144, 188);
            drawMapOrBackdrop(graphics);

            backdropSprite.paintFrame(graphics,
                    playerTimers[animIndex], 120, 200, 0, 0, 0);
            advanceWinAnim();
            graphics.setClip(0, 0, 240, 320);
        }

        graphics.setClip(0, 0, 240, 320);
        if (animDirY < 3) {
            drawLevelLabels(graphics, 38, 37);
        } else {
            drawLevelLabels(graphics, 38, 40);
        }
    }

    /**
     * fadeStep steps 0 to 1 every 7 calls, and each pass past 1 counts one cycle in frameTimer.
     * After 2 * levelIndex cycles fadeStep stays at 2. For example, levelIndex 3 stops it after 6
     * cycles.
     */
    private void updateSpinAnim() {
        if (frameTimer < 2 * levelIndex) {
            if (frameTicks++ > 5) {
                fadeStep++;
                frameTicks = 0;
            }
            if (fadeStep > 1) {
                frameTimer++;
                fadeStep = 0;

                // Occasionally start the bounce animation, at most once every ten seconds.
                if (Math.abs(random.nextInt()) % 5 == 0) {
                    if (System.currentTimeMillis() - lastPlayTime >= 10000L) {
                        animMask |= 2;
                        lastPlayTime = System.currentTimeMillis();
                        animIndex = 0;
                    }
                }

                if (frameTimer >= 2 * levelIndex) {
                    fadeStep = 2;
                }
            }
        }
        needsRedraw = true;
    }

    /**
     * Each frame is held for its delay plus 2 calls. For example, a delay of 10 holds for 12
     * calls. After the last frame, only the bounce bit is cleared.
     */
    private void advanceIdleAnim() {
        if (fadeTarget++ > bounceDelays[animIndex]) {

            animIndex++;
            if (animIndex > bounceFrames.length - 1) {
                animMask &= ~2;
                animIndex = 0;
            }
            fadeTarget = 0;
        }
        needsRedraw = true;
    }

    /**
     * blinkFrames serves as the list of hold times here. The sequence loops and never clears bit
     * 4.
     */
    private void advanceHitAnim() {
        if (fadeTarget++ > blinkFrames[animIndex]) {

            animIndex++;
            if (animIndex > blinkFrames.length - 1) {
                animIndex = 0;
            }
            fadeTarget = 0;
        }
        needsRedraw = true;
    }

    /**
     * Finishing the sequence replaces the whole mask with the spin layer, not just bit 0x20.
     */
    private void advanceBlinkAnim() {
        if (fadeTarget++ > blinkDurations[animIndex]) {

            animIndex++;
            if (animIndex > blinkDurations.length - 1) {
                animMask = 1;
                animIndex = 0;
            }
            fadeTarget = 0;
        }
        needsRedraw = true;
    }

    /**
     * At the end animIndex stays on the last frame, and the mask switches to bit 0x40 alone, with
     * the spin counters reset for it.
     */
    private void advanceDeathAnim() {
        if (fadeTarget++ > deathDurations[animIndex]) {

            animIndex++;
            if (animIndex > deathDurations.length - 1) {
                animIndex--;
                animMask = 1 << 6;
                fadeStep = 0;
                frameTicks = 0;
            }
            fadeTarget = 0;
        }
        needsRedraw = true;
    }

    /**
     * At the end animIndex stays on the last frame and the mask returns to the spin layer alone.
     */
    private void advanceWinAnim() {
        if (fadeTarget++ > maxAmmo[animIndex]) {

            animIndex++;
            if (animIndex > maxAmmo.length - 1) {
                animIndex--;
                animMask = 1;
                fadeStep = 0;
                frameTicks = 0;
            }
            fadeTarget = 0;
        }
        needsRedraw = true;
    }

    private void drawFrame(Graphics graphics) {
        applyCheatKey();
        // firstFrame2 forces a full repaint of black, map, backdrop and labels. The chat branch
        // sets it on every frame, so the full scene is redrawn when the chat closes.
        if (firstFrame2) {
            fillBlack(graphics);

            drawMapOrBackdrop(graphics);

            backdropSprite.paintFrame(graphics, 0, 120, 200,
                    0, 0, 0);
            backdropSprite.paintFrame(graphics, 20,
                    120, 200, 0, 0, 0);

            drawLevelLabels(graphics, 38, 37);
            firstFrame2 = false;
        }
        if (!chatOpen) {
            drawScene(graphics);
        } else {
            // pendingTicks counts only while the track differs from 11, so track 11 starts on the
            // sixth such call and only once, unless pendingTicks is reset.
            if (currentTrack != 11 && pendingTicks++ == 5) {
                playTrack(11);
            }

            altSprite
                    .paintAnimation(graphics, 0, 0);
            chatOpen = altSprite.running;
            firstFrame2 = true;
        }
        needsRedraw = true;
    }

    // Pages through the wrapped text, then starts the next round.
    private void updateProgress() {
        // Each page shows levelIndex lines and stays up for 22 calls. After the last page, a
        // 12-call pause and a closed chat start the next round.
        if (firstLine + levelIndex < wrappedText.length) {
            if (frameTicks++ > 20) {
                firstLine += levelIndex;
                frameTicks = 0;
                needsRedraw = true;
                animating = true;
            }
        } else if (!chatOpen && frameTicks++ > 10) {
            startNewRound();
            frameTimer = 0;
        }
    }

    private void handleCancel() {
        if (lastKey == 18) {
            skipToMenu();
        } else if (lastKey == 19 || lastKey == 6 || lastKey == 17) {
            startNewRound();
            chatOpen = false;
        }
    }

    private void startNewRound() {
        // Without cheatChecked the round goes to sub-state 2 and none of the payout below is
        // computed.
        if (!cheatChecked) {
            setSubState(2);
            resetRound();
            dealStep = 1;
            return;
        }
        showCaseCount();
        frameTicks = 0;
        pickedIndex = -1;
        setSubState(4);
        resetRound();

        balance = computePayout();

        // balance is in cents. For example, 12345 gives 123 units for the range check.
        int bankUnits = balance / 100;
        hasRewardA = false;
        // The draw passes on 41 of 100 values (0 to 40), so about 41% of balances in range get the
        // bank offer.
        if (bankUnits >= anchorTop && bankUnits <= anchorRight && Math.abs(random.nextInt()) % 100 <= 40) {
            hasRewardA = true;
            balance = bankValue[0] * 100;
        }
        // cheatKeySeven forces the offer for one round only, since it is cleared here.
        if (cheatKeySeven) {
            hasRewardA = true;
            balance = bankValue[0] * 100;
            cheatKeySeven = false;
        }
        animDirY = 2;
        levelIndex = 2;
        frameTimer = 0;
        firstLine = 0;
    }

    public final void renderGame(Graphics graphics) {

        needsRedraw = true;
        animating = false;
        if (hiddenFlag) {
            this.currentGraphics = graphics;
            hiddenFlag = false;
        }
        // drawPhase advances once every 22 calls (frameTicks must pass 20 before the increment)
        // and stops at 3.
        if (frameTicks++ > 20 && drawPhase < 3) {
            frameTicks = 0;
            drawPhase++;
        }
        this.currentGraphics = graphics;
        try {
            int firstAmount = 0;
            int spareAmount = 0;
            int shownAmount;
            if (hasRewardA) {
                shownAmount = balance / 100;
                firstAmount = balance / 100;
            } else {
                if (bonusActive) {
                    if (offerLevel != 0) {
                        shownAmount = balance / 100;
                    } else {
                        shownAmount = balance;
                    }
                } else {
                    // A caseLinks entry of -1 marks a card score held in cents, shown as is; any
                    // other entry marks whole dollars, scaled by 100 to match balance.
                    if (caseLinks[currentLevel2] != -1) {
                        firstAmount = cardScores[Math.abs(currentLevel2)] * 100;
                        shownAmount = balance / 100;
                    } else {
                        firstAmount = cardScores[Math.abs(currentLevel2)];
                        shownAmount = balance;
                    }
                }
            }

            int[] amounts = { firstAmount, balance };
            Object spare1 = null;
            Object spare2 = null;

            // canProceed ends false only here, or under penaltyActive with bet 0 and creditsShown
            // false; every other branch sets it true whatever the comparison gives. health must be
            // at least 1 for bestRanks[health - 1].
            if (bonusAvailable && bet / 100 < bestRanks[health - 1]) {
                blocked = true;
                canProceed = false;
            } else if (bonusActive) {

                if (shownAmount < priceTable[offerLevel]) {
                    canProceed = true;
                } else {
                    canProceed = true;
                }
            } else if (penaltyActive) {
                if (creditsShown) {
                    canProceed = true;
                } else {
                    if (bet == 0) {
                        canProceed = false;
                    } else {
                        canProceed = true;
                    }
                }
            } else if (dealAccepted) {
                if (shownAmount >= cardScores[Math.abs(currentLevel2)]) {
                    canProceed = true;
                } else {
                    canProceed = true;
                }
            } else {
                if (cardScores[Math.abs(currentLevel2)] >= shownAmount) {
                    canProceed = true;
                } else {
                    canProceed = true;
                }
            }

            // The background sprite is loaded once, and only when the blocked view needs it;
            // loadOffsetTable and clearResourceTable bracket the creation.
            if (!canProceed && backgroundSprite == null) {
                loadOffsetTable("/c");
                backgroundSprite = createSpriteNoFlag(1, 0, null);
                clearResourceTable();
                backgroundSprite.prepareAnimation(0, 120, 160, false);
            }

            int textY = 0;

            if (!fadeDone && !canProceed) {
                abSprite.drawMode = 1;
                abSprite.paintFrame(this.currentGraphics, 0, 120, 160, 0, 0, 0);
                abSprite.drawMode = 0;
            } else {
                drawBackground(this.currentGraphics);
            }

            if (fadeDone) {
                String text = messages[dealAccepted ? 142 : 139];
                textY = 6;
                // Centring: (240 - width) >> 1. For example, a width of 100 draws at x 70.
                font.drawString(this.currentGraphics, text, (240 - font.stringWidth(text)) >> 1, 6);
                String text1 = messages[dealAccepted ? 143 : 140];
                textY += 21;
                font.drawString(this.currentGraphics, text1, (240 - font.stringWidth(text1)) >> 1, 27);
                if (hasRewardB) {
                    String text2 = messages[210];
                    textY += 21;
                    font.drawString(this.currentGraphics, text2, (240 - font.stringWidth(text2)) >> 1, 48);
                } else {
                    String text2 = addThousandsSeparators(formatAmount(balance));
                    textY += 21;
                    if (bonusSprites == null) {
                        loadOffsetTable("/bo");
                        bonusSprites = createSpriteNoFlag(0, 0, null);
                        clearResourceTable();
                    }
                    this.currentGraphics.setColor(0);
                    this.currentGraphics.fillRect(10, 49, 220, 33);
                    bonusSprites.paintFrame(this.currentGraphics, 0, 0, 48, 0, 0, 0);
                    font.drawString(this.currentGraphics, text2, (240 - font.stringWidth(text2)) >> 1, 59);
                }
            }

            if (drawPhase == 1) {
                String text = messages[145];
                font.drawString(this.currentGraphics, text, (240 - font.stringWidth(text)) >> 1, 160);
                String text1 = messages[146];
                font.drawString(this.currentGraphics, text1, (240 - font.stringWidth(text1)) >> 1, 181);
                if (inputLocked) {
                    inputLocked = false;
                    finishRound2();
                    recordScore();
                }
            } else if (drawPhase == 2) {
                this.currentGraphics.setClip(0, 85, 240, 150);
                if (!fadeDone && !canProceed) {
                    abSprite.drawMode = 1;
                    abSprite.paintFrame(this.currentGraphics, 0, 120, 160, 0, 0, 0);
                    abSprite.drawMode = 0;
                } else {
                    this.currentGraphics.setClip(0, 0, 240, 320);
                    drawBackground(this.currentGraphics);
                }
                this.currentGraphics.setClip(0, 0, 240, 320);
                textY = 302;
                if (dealAccepted) {
                    textY -= 17;
                    String text = formatAmount(bankRound);
                    font.drawString(this.currentGraphics, addThousandsSeparators(text), (240 - font.stringWidth(text)) >> 1, 285);
                    textY -= 17;
                    String text1 = messages[147];
                    font.drawString(this.currentGraphics, text1, (240 - font.stringWidth(text1)) >> 1, 268);
                }
                drawResultPanel(this.currentGraphics);
                // Setting frameTicks to 21 makes the next call's frameTicks++ > 20 test pass at
                // once, so phase 2 lasts a single frame before phase 3.
                frameTicks = 21;
            } else if (drawPhase == 3 && fadeDone) {
                drawResultPanel(this.currentGraphics);
                if (!fadeDone) {
                    active2 = true;
                    slideY = -65;
                }
                if (isOutcomeFinal() && !fadeDone) {
                    active2 = false;
                    restartStage();
                    return;
                }
            }

            if (drawPhase <= 2 || drawPhase == 3 && fadeDone) {
                textY = 302;
                if (dealAccepted) {
                    textY -= 17;
                    // Below 100 the bank amount is shown with a C suffix, otherwise as whole
                    // dollars. For example, 250 gives "$2".
                    String text = bankRound < 100 ? new StringBuffer().append(bankRound).append("C").toString() : new StringBuffer().append("$").append(bankRound / 100).toString();
                    font.drawString(this.currentGraphics, addThousandsSeparators(text), (240 - font.stringWidth(text)) >> 1, 285);
                    textY -= 17;
                    String text1 = messages[147];
                    font.drawString(this.currentGraphics, text1, (240 - font.stringWidth(text1)) >> 1, 268);
                }
            }
            if (!fadeDone) {
                // Confetti of random coloured dots.
                if (canProceed && !fadeDone) {
                    int row = 0;
                    // 100 dots of 3 pixels per frame at random spots from -3 to 236 across.
                    // palette needs at least 10 entries.
                    while (row < 10) {
                        int col = 0;
                        while (col < 10) {
                            this.currentGraphics.setColor(palette[col]);
                            this.currentGraphics.fillArc(Math.abs(random.nextInt()) % 240 - 3, Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0, 360);
                            col++;
                        }
                        row++;
                    }
                }
                if (!fadeDone) {
                    textY = 245;
                    if (!canProceed && currentTrack != 10) {
                        playTrack(10);
                    }
                }
                if (!fadeDone && !active2) {
                    textY = 302;
                    // The message shows while ammo2 reads 0 to 4 and is hidden while it reads 5 to
                    // 10, then the count restarts at 0.
                    if (ammo2++ < 5) {
                        String text = messages[49];
                        font.drawString(this.currentGraphics, text, (240 - font.stringWidth(text)) >> 1, 302);
                    } else if (ammo2 > 10) {
                        ammo2 = 0;
                    }
                }
                if (!canProceed) {
                    abSprite.drawMode = 1;
                    abSprite.paintFrame(this.currentGraphics, 0, 120, 160, 0, 0, 0);
                    abSprite.drawMode = 0;
                    backgroundSprite.paintAnimation(this.currentGraphics, 0, 0);
                    active2 = false;

                    if (backgroundSprite.animState[0] >= 2 && blocked) {
                        String[] lines = new String[7];
                        String text = addThousandsSeparators(formatAmount(bet));
                        if (bet == 50) {
                            text = new StringBuffer().append(text).append(".").append(bet).toString();
                        }
                        lines[0] = messages[235];
                        lines[1] = replaceText(messages[236], "%S", addThousandsSeparators(formatAmount(bestRanks[health - 1] * 100)));
                        lines[2] = "";
                        lines[3] = messages[237];
                        lines[4] = replaceText(messages[238], "%S", text);
                        lines[5] = "";
                        lines[6] = messages[239];
                        drawLines(this.currentGraphics, lines, 15, 3, font, false);
                    }
                } else if (!fadeDone && active2) {
                    textY = 302;
                    // Slide the presenter in until it reaches x = 115.
                    if (slideY < 115) {
                        int animY = frameTicks++;
                        if (animY > 1) {
                            slideY += 10;
                        }
                        if (slideY >= 115) {
                            if (canProceed) {
                                showMessage(234, "", 204, -1);
                            } else {
                                showMessage(228, "", 204, -1);
                            }
                            slideY = 115;
                            firstFrame2 = false;
                        }
                    }
                    if (slideY == 115) {
                        firstFrame2 = false;
                        animating = true;
                    }
                    backdropSprite.paintFrame(this.currentGraphics, 26, slideY, 200, 0, 0, 0);
                    if (!firstFrame2) {
                        this.currentGraphics.setClip(101, 128, 42, 43);
                        backdropSprite.paintSubFrame(this.currentGraphics, 28, fadeStep, 0, 85, 0, 0, 0);
                        updateSpinAnim();
                        this.currentGraphics.setClip(0, 0, 240, 320);
                    }
                    if (!firstFrame2) {
                        // The dialog text is wrapped once and kept until wrappedText is cleared
                        // elsewhere. levelIndex covering every line makes it a single page.
                        if (wrappedText == null) {
                            if (!dealAccepted) {
                                wrappedText = dialogSprite.wrapText(messages[182], 204);
                            } else {
                                String text = formatLabel(addThousandsSeparators(formatAmount(balance)));
                                wrappedText = dialogSprite.wrapText(new StringBuffer().append(messages[183]).append(" ").append(text).toString(), 204);
                            }
                            firstLine = 0;
                            levelIndex = wrappedText.length;
                        }
                        firstLine = 0;
                        levelIndex = wrappedText.length;
                    }
                }
                if (!fadeDone) {
                    if (ammo2++ < 5) {
                        String text = messages[49];
                        font.drawString(this.currentGraphics, text, (240 - font.stringWidth(text)) >> 1, textY);
                    } else if (ammo2 > 10) {
                        ammo2 = 0;
                    }
                }
            }
        } catch (Exception e) {
        }
        if (!fadeDone && canProceed && currentTrack != 1) {
            playTrack(1);
        }
    }

    // Amounts below cursorY are shown in cents, larger ones in whole dollars.
    public final String formatAmount(int amount) {
        if (amount < cursorY) {
            return new StringBuffer().append("C").append(amount).toString();
        }
        return new StringBuffer().append("$").append(amount / 100).toString();
    }

    public final String formatValue(int index) {
        String base = new StringBuffer().append(cardScores[index]).append("").toString();
        String label;
        // A caseLinks entry of -1 gives a cents label such as "25C". A message index in
        // altLabelIndex replaces the label; otherwise it reads "$25". Separators are added in all
        // cases.
        if (caseLinks[index] == -1) {
            label = new StringBuffer().append(base).append("C").toString();
        } else if (altLabelIndex[index] != -1) {
            label = messages[altLabelIndex[index]];
        } else {
            label = new StringBuffer().append("$").append(base).toString();
        }
        return addThousandsSeparators(label);
    }
}
