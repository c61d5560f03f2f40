import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * The canvas runs one screen at a time, chosen by lifeCount: 1 map, 2 instructions, 3 level intro,
 * 4 loading, 5 quiz, and 6 to 8 other screens. drawScreen paints the current screen and
 * updateScreen handles lastKey for it.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public boolean active = true;
    public boolean skipDraw = false;
    public static boolean needsRedraw = true;
    public static boolean exitRequested2 = false;
    public static int lastKey = -1;
    public static final int[] blinkFrames = {2, 2, 2};
    public static final int[] deathDurations = {5, 5, 5};
    public static final int[] maxAmmo = {5, 5, 5};
    private int blinkCounter = 0;
    public static int frameCounter;
    public boolean firstFrame2 = true;
    public static int colorIndex;
    public static int mode;
    public static int ammo2;
    public Sprite buttonSprite = null;
    private static int introStage;
    public boolean blinkToggle;
    public int heroFrame;
    public static final char[][] charTable;
    private boolean dealAccepted;
    private boolean fromSaved;
    private int[] boardCells;
    public static final int[][] comboTable;
    public static final int[] gradientTop;
    public static final int[] gradientBottom;
    public static final int[] barOffsetsX;
    public static final int[] rowY;
    public static final int[] barSpeeds;
    private static int lifeCount;
    public boolean dataLoaded;
    public String[] caseTexts;
    public static final int[] enemyX;
    public static final int[] enemyY;
    public static final int[] enemyState;
    public int gridWidth;
    public int columnCount;
    public int gridHeight;
    public static int coinCount;
    public static int rowIndex;
    public static int colIndex;
    public static int currentLevel;
    public Sprite backgroundSprite2;
    public boolean bonusEarned;
    public boolean showResult;
    private int animTick;
    private int animFrame;
    public boolean cheatAllOn;
    public boolean unlockAll;
    public int[] cheatSeqA;
    public int[] cheatSeqB;
    public int cellTop;
    public int cellWidth;
    public int cellHeight;
    public int numQuestions;
    public int lives;
    public int cursorFrame;
    public String[][] questionLines;
    public String[][] answerTexts;
    public int[] questionIds;
    public int[] answerBase;
    public int[] correctAnswers;
    public int barIndex;
    public int[] encodedQuestions;
    public boolean levelDone;
    public boolean lastAnswerCorrect;
    public Image backgroundImage;
    public boolean redrawRound;
    public int centerY;
    public int bandHeight;
    public int iconFrame;
    public int dropFrame;
    public static final int[] feedbackGood;
    public static final int[] feedbackBad;
    private static int[] barColors;
    private static int lastTouchSlot;
    public String titleA;
    public String dialogText;
    public static String[] messages;
    public static String[] dataTable;
    public int currentTrack;
    public static boolean awaitingInput;
    private static boolean gameStarted2;
    public static int nextState;
    public static int lastState;
    public static String[] wrappedText;
    public static String buttonLabel;
    public static int frameTicks;
    public int exitTimer;
    public static Random random;
    public static int levelIndex;
    public static int firstLine;
    public static Sprite font;
    private boolean hasLoadedTiles;
    private Image backgroundImage2;
    private Sprite cellSprite;
    private Sprite abSprite;
    private static Sprite bonusSprites;
    private static boolean introDone;
    private static boolean endingDone;
    private static boolean fadeDone;
    private static boolean cheatChecked;
    private static int blinkPhase;
    public static int bankRound;
    public static final int anchorLeft;
    public int bestX;
    public int aiTimer;
    public int aiState;
    public int lineEndY;
    public int cellX;
    public int cellY;
    public int cellW;
    public int cellH;

    private void drawIntro(Graphics graphics) {
        graphics.drawImage(backgroundImage2, 120, 320, 33);
        // blinking prompt: visible for 5 frames, hidden until frame 10
        if (frameTicks++ < 5) {
            if (buttonLabel == null) {
                buttonLabel = messages[49];
            }
            font.drawString(graphics, buttonLabel, 120 - (font.stringWidth(buttonLabel) >> 1), 289);
        } else if (frameTicks > 10) {
            frameTicks = 0;
        }
        drawLevelLabels(graphics, 40, 40);
        updateConfirm();
        needsRedraw = true;
    }

    private void updateConfirm() {
        if ((nextState == 8 || nextState == 7)
                && currentTrack != 3 && gameStarted2) {
            if (blinkToggle) {
                awaitingInput = false;
                blinkToggle = false;
                playTrack(3);
                return;
            }
            blinkToggle = true;
        }
    }

    private void drawScreen(Graphics graphics) {
        switch (lifeCount) {
            case 1:
                drawMap(graphics);
                return;
            case 2:
                drawInstructions(graphics);
                return;
            case 3:
                drawLevelIntro(graphics);
                return;
            case 4:
                drawLoader(graphics);
                return;
            case 5:
                drawQuiz(graphics);
                return;
            case 6:
                drawIntroScreen(graphics);
                return;
            case 7:
                drawPriceScreen(graphics);
                return;
            case 8:
                drawMenuFrame(graphics);
        }
    }

    private void updateScreen() {
        switch (lifeCount) {
            case 1:
                updateMap();
                return;
            case 2:
                updateScroll();
                return;
            case 3:
                updateLevelIntro();
                return;
            case 5:
                updateQuiz();
                return;
            case 6:
                handleStateChange2();
                return;
            case 7:
                handleStateReset();
                return;
        }
    }

    private void drawInstructions(Graphics graphics) {
        fillBlack(graphics);
        drawSplash(graphics);
        // The wrapped text is cached, so whoever changes the text must first set wrappedText to
        // null, as updateMap does on key 19.
        if (wrappedText == null) {
            wrappedText = font.wrapText(caseTexts[0], 240);
        }
        drawScrollText(graphics, wrappedText, 15, 3, font, false);
        drawLevelLabels(graphics, 36, 35);
    }

    private void updateScroll() {
        if (lastKey == 18 || lastKey == 17 || lastKey == 6) {
            lifeCount = 1;
            needsRedraw = true;
            heroFrame = 0;
            return;
        }

        if (lastKey == 19) {
            if (lastState == 19) {
                if (!fromSaved) {
                    resetGameState();
                } else {
                    setState(19);
                }
            } else {
                setState(8);
            }
            needsRedraw = true;
            heroFrame = 0;
            return;
        }

        if (lastKey != 9 && lastKey != 14) {
            if (lastKey == 3 || lastKey == 13) {
                if (heroFrame > 0) {
                    heroFrame--;
                }
                needsRedraw = true;
            }
            return;
        }
        // heroFrame is the top line shown, and it stops advancing once 16 lines remain from it to
        // the end.
        if (heroFrame + 16 < wrappedText.length) {
            heroFrame++;
        }
        needsRedraw = true;
    }

    private void drawLevelIntro(Graphics graphics) {
        if (wrappedText == null) {
            // Row currentLevel-1 of comboTable has one question type per entry, so its length is
            // the number of questions. The intro text quotes length - 1 and length.
            int length = comboTable[currentLevel - 1].length;
            wrappedText = font.wrapText(new StringBuffer().append(messages[199]).append(" ").append(length - 1).append(" ").append(messages[200]).append(
                                " ").append(length).append(" ").append(messages[201]).toString(),
                            240);
        }
        fillBlack(graphics);
        drawSplash(graphics);
        drawScrollText(graphics, wrappedText, 15, 3, font, false);
        drawLevelLabels(graphics, 36, 35);
    }

    private void updateLevelIntro() {
        if (lastKey != 18 && lastKey != 17 && lastKey != 6) {
            if (lastKey == 19) {
                lifeCount = 1;
                needsRedraw = true;
            }
            return;
        }
        // Cleared so that the next screen wraps its own text instead of reusing this one.
        wrappedText = null;
        lifeCount = 4;
        needsRedraw = true;
    }

    // loads the quiz resources step by step, one step per frame
    private void drawLoader(Graphics graphics) {
        fillBlack(graphics);
        font.drawStringInBox(graphics, messages[208], 0, 278, 240, 0, 15, 3);
        needsRedraw = true;
        switch (frameTicks) {
            case 2:
                wrappedText = null;
                introStage = 40;
                clearBackground();
                dataTable = loadStringTable(new StringBuffer().append("/minigame_").append(0).append(".str").toString());
                break;
            case 3:
                introStage = 50;
                if (cellSprite == null) {
                    loadOffsetTable("/pt");
                    cellSprite = createSpriteNoFlag(0, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789\u00a9@_*#-[]()\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1%\"");
                    clearResourceTable();
                }
                titleA = dataTable[1200];
                // There is one dialog entry per level, starting at 1201 for level 1.
                dialogText = dataTable[1201 + (currentLevel - 1)];
                break;
            case 4:
                introStage = 60;
                levelDone = true;
                lastAnswerCorrect = false;
                int level = currentLevel - 1;
                int length = comboTable[level].length;
                encodedQuestions = new int[length];
                numQuestions = length;
                cellHeight = 0;
                lives = 0;
                lastTouchSlot = 0;
                barIndex = 1;
                questionLines = new String[numQuestions][];
                answerTexts = new String[numQuestions][4];
                Object spare1 = null;
                Object spare2 = null;
                Object spare3 = null;
                // Each type draws length values even though only the entries of that type are
                // used. Each range minus its excluded count must therefore be at least length, or
                // randomUnique never returns.
                int [] xs = randomUnique(length, 80, enemyX, gridWidth);
                int [] ys = randomUnique(length, 64, enemyY, columnCount);
                int [] states = randomUnique(length, 56, enemyState, gridHeight);
                int xi = 0;
                int yi = 0;
                int si = 0;
                for (int i = 0; i < length; i++) {
                    if (comboTable[level][i] == 1) {
                        // Type 1 picks come from 0..79 and map to ten questions per 150-entry
                        // block, at offsets 0..9. For example, x = 23 gives 2*150 + 3 = 303.
                        encodedQuestions[i] = ((xs[xi] / 10)*15*10) + (xs[xi] % 10);
                        // The exclusion lists keep at most 40 used values. When a list is full,
                        // the oldest value is shifted out, so its question can be picked again.
                        if (gridWidth < 40) {
                            enemyX[gridWidth] = xs[xi];
                            gridWidth++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                enemyX[j] = enemyX[j + 1];
                            }
                            enemyX[39] = xs[xi];
                        }
                        xi++;
                    } else if (comboTable[level][i] == 2) {
                        // Type 2 picks come from 0..63 and map to eight questions per block, at
                        // offsets 10..17. For example, y = 19 gives 2*150 + 3 + 10 = 313.
                        encodedQuestions[i] = (ys[yi] / 8)*15*10 + (ys[yi] % 8)+ 10;
                        if (columnCount < 40) {
                            enemyY[columnCount] = ys[yi];
                            columnCount++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                enemyY[j] = enemyY[j + 1];
                            }
                            enemyY[39] = ys[yi];
                        }
                        yi++;
                    } else if (comboTable[level][i] == 3) {
                        // Type 3 picks come from 0..55 and map to seven questions per block, at
                        // offsets 18..24. For example, s = 15 gives 2*150 + 1 + 18 = 319.
                        encodedQuestions[i] = (states[si] / 7)*15*10 + (states[si] % 7)+ 10 + 8;
                        if (gridHeight < 40) {
                            enemyState[gridHeight] = states[si];
                            gridHeight++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                enemyState[j] = enemyState[j + 1];
                            }
                            enemyState[39] = states[si];
                        }
                        si++;
                    }
                }
                questionIds = new int[length];
                answerBase = new int[length];
                correctAnswers = new int[length];
                for (int i = 0; i < length; i++) {
                    questionIds[i] = 0 + encodedQuestions[i];
                    // Each 150-entry block holds 25 questions followed by 25 groups of five answer
                    // entries. The group for offset j therefore starts at block + 25 + 5*j, so 303
                    // gives j = 3 and answerBase 340.
                    int j = encodedQuestions[i] % 150;
                    answerBase[i] = 25 + encodedQuestions[i] - j + (j * 5);
                    // The fifth entry of a group is the correct option number, which is compared
                    // with the 1-based barIndex. A non-numeric entry makes parseInt throw.
                    correctAnswers[i] = Integer.parseInt(dataTable[answerBase[i] + 4].trim());
                    questionLines[i] = cellSprite.wrapText(dataTable[questionIds[i]], 210);
                    answerTexts[i][0] = dataTable[answerBase[i]];
                    answerTexts[i][1] = dataTable[answerBase[i] + 1];
                    answerTexts[i][2] = dataTable[answerBase[i] + 2];
                    answerTexts[i][3] = dataTable[answerBase[i] + 3];
                }
                break;
            case 5:
                introStage = 70;
                // dataTable is dropped here, so every read from it (titles in step 3, question and
                // answer texts in step 4) must stay in earlier steps.
                dataTable = null;
                loadOffsetTable("/qu");
                backgroundSprite2 = createSpriteNoFlag(0, 0, null);
                clearResourceTable();
                if (bonusSprites == null) {
                    loadOffsetTable("/bo");
                    bonusSprites = createSpriteNoFlag(0, 0, null);
                    clearResourceTable();
                }
                break;
            case 6:
                introStage = 80;
                wrappedText = null;
                break;
            case 7:
                introStage = 100;
                loadOffsetTable("/ab");
                abSprite = createSpriteNoFlag(0, 0, null);
                clearResourceTable();
                break;
            case 8:
                introStage = 100;
                // This hands over to the quiz. updateScreen has no case 4, so the loader moves on
                // through these steps rather than on keys.
                lifeCount = 5;
                bonusEarned = true;
                showResult = true;
                redrawRound = true;
                iconFrame = 0;
                break;
        }
        // frameTicks advances once per draw, so each loader step runs in its own frame, and steps
        // 0 and 1 only paint the loading text. frameTicks must be 0 on entry, which updateMap
        // ensures before the level intro.
        frameTicks++;
        drawFrame(graphics);
        drawLevelLabels(graphics, 40, 40);
    }

    private void drawMap(Graphics graphics) {
        if (buttonSprite == null) {
            loadOffsetTable("/ep");
            buttonSprite = createSpriteNoFlag(0, 0, null);
            clearResourceTable();
        }
        int offsetX = 0;
        int offsetY = 0;
        int spare = 0;
        fillBlack(graphics);
        drawSplash(graphics);
        String title = messages[194];
        font.drawString(graphics, title, 120 - (font.stringWidth(title) >> 1), 36);
        if (boardCells[cellIndex(rowIndex, colIndex) - 1] != 0) {
            String scoreText = new StringBuffer().append(messages[195]).append(" ").append(addThousandsSeparators(new StringBuffer().append("$").append(boardCells[cellIndex(rowIndex, colIndex) - 1]).toString())).toString();
            // Shift binds looser than subtraction, so this evaluates as (240 - width) >> 1 and
            // centres the text.
            font.drawString(graphics, scoreText, 240 - font.stringWidth(scoreText) >> 1, 268);
        }
        firstFrame2 = false;
        for (int row = 0; row < 4; row++) {
            // Rows 0..coinCount are open and drawn cell by cell; each later row is drawn as one
            // locked bar.
            if (coinCount >= row) {
                for (int col = 0; col < 5; col++) {
                    if (boardCells[col + (row * 5)] != 0) {
                        graphics.setColor(gradientBottom[0]);
                        graphics.fillRect(41 + offsetX + 2 - 1, 88 + offsetY + 2 - 1, 28, 28);
                        buttonSprite.paintFrame(graphics, 2, 41 + offsetX, 88 + offsetY, 0, 0, 0);
                    } else {
                        graphics.setColor(-13429941);
                        graphics.fillRect(41 + offsetX, 88 + offsetY, 30, 30);
                    }
                    buttonSprite.paintFrame(graphics, 1, 41 + offsetX, 88 + offsetY, 0, 0, 0);
                    buttonSprite.paintFrame(graphics, 10 + cellIndex(row, col) - 1, 41 + offsetX, 88 + offsetY, 0, 0, 0);
                    offsetX += 32;
                }
            } else {
                graphics.setColor(-13364404);
                graphics.fillRect(43, 88 + offsetY, 154, 30);
                buttonSprite.paintFrame(graphics, 0, 120, 88 + offsetY, 0, 0, 0);
            }
            offsetX = 0;
            offsetY += 38;
        }
        if (cellIndex(rowIndex, colIndex) - 1 <= (coinCount + 1) * 5) {
            drawLevelLabels(graphics, 34, 35);
        } else {
            drawLevelLabels(graphics, 40, 35);
        }
        int selX = colIndex * 32;
        int selY = rowIndex * 38;
        animFrame = advanceFrame(6, 9, animFrame);
        colorIndex = cycleCounter(colorIndex);
        if (boardCells[cellIndex(rowIndex, colIndex) - 1] != 0) {
            graphics.setColor(gradientBottom[colorIndex - 1]);
            graphics.fillRect(41 + selX + 2, 88 + selY + 2, 26, 26);
            buttonSprite.paintFrame(graphics, 2, 41 + selX, 88 + selY, 0, 0, 0);
        } else {
            graphics.setColor(gradientTop[colorIndex - 1]);
            graphics.fillRect(41 + selX + 2, 88 + selY + 2, 26, 26);
        }
        buttonSprite.paintFrame(graphics, 6 + animFrame, 41 + selX, 88 + selY, 0, 0, 0);
        buttonSprite.paintFrame(graphics, 10 + cellIndex(rowIndex, colIndex) - 1, 41 + selX, 88 + selY, 0, 0, 0);
        needsRedraw = true;
        if (cheatAllOn) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("Cheat enable ", 20, 20, 0);
        }
    }

    // advances the frame every third call, wrapping to 0 once span + frame passes the limit
    private int advanceFrame(int span, int limit, int frame) {
        // animTick is shared by every caller, and the frame changes only when animTick was already
        // 2, which is every third call. With span 6 and limit 9, frame runs 0..3 and is painted as
        // frames 6..9.
        if (animTick++ > 1) {
            animTick = 0;
            frame++;
            if (span + frame > limit) {
                frame = 0;
            }
        }
        return frame;
    }

    // 1-based index of a cell in the 4 x 5 grid; the row wraps around
    private int cellIndex(int row, int col) {
        if (row > 3) {
            row = 0;
        } else if (row < 0) {
            row = 3;
        }
        // This reduces to row*5 + col + 1; for example, row 2, col 3 gives 14. Only the row wraps,
        // so col must already be 0..4.
        return 20 - (4 - row) * 5 + col + 1;
    }

    private void updateMap() {
        switch (lastKey) {
            case 1:
            case 2:
            case 4:
            case 8:
            case 10:
            case 11:
            case 12:
                if (!cheatAllOn) {
                    // cellTop and cellWidth count progress through the two key sequences. Any
                    // movement key resets both, and a wrong key resets only its own count.
                    if (cheatSeqA[cellTop] == lastKey) {
                        cellTop++;
                        if (cellTop >= cheatSeqA.length) {
                            cheatAllOn = true;
                        }
                    } else {
                        cellTop = 0;
                    }
                }
                if (!unlockAll) {
                    if (cheatSeqB[cellWidth] == lastKey) {
                        cellWidth++;
                        if (cellWidth >= cheatSeqB.length) {
                            unlockAll = true;
                            // coinCount 3 opens all four rows.
                            coinCount = 3;
                            return;
                        }
                        break;
                    }
                    cellWidth = 0;
                }
                break;
            case 3:
            case 13:
                currentLevel = cellIndex(rowIndex - 1, colIndex);
                // The target is checked before rowIndex moves. cellIndex wraps the row the same
                // way the lines below do, so the checked level is the one landed on. Levels
                // 1..(coinCount+1)*5 are open; coinCount 0 opens the first row only.
                if (currentLevel > (coinCount + 1) * 5) {
                    return;
                }
                rowIndex--;
                if (rowIndex < 0) {
                    rowIndex = 3;
                }
                cellTop = 0;
                cellWidth = 0;
                return;
            case 5:
            case 15:
                // Column moves need no lock check because a whole row opens at once.
                colIndex--;
                if (colIndex < 0) {
                    colIndex = 4;
                }
                cellTop = 0;
                cellWidth = 0;
                return;

            case 6:
            case 17:
            case 18:
                currentLevel = cellIndex(rowIndex, colIndex);
                if (currentLevel <= (coinCount + 1) * 5) {
                    // The loader counts its steps from frameTicks, so frameTicks must start at 0
                    // here.
                    frameTicks = 0;
                    introStage = 0;
                    wrappedText = null;
                    lifeCount = 3;
                    cellTop = 0;
                    cellWidth = 0;
                    return;
                } else {
                    break;
                }
            case 7:
            case 16:
                colIndex++;
                if (colIndex > 4) {
                    colIndex = 0;
                }
                cellTop = 0;
                cellWidth = 0;
                return;
            case 9:
            case 14:
                currentLevel = cellIndex(rowIndex + 1, colIndex);
                if (currentLevel > (coinCount + 1) * 5) {
                    return;
                }
                rowIndex++;
                if (rowIndex > 3) {
                    rowIndex = 0;
                }
                cellTop = 0;
                cellWidth = 0;
                return;
            case 19:
                lifeCount = 2;
                dataLoaded = true;
                wrappedText = null;
                setState(9);
                return;
        }
    }

    // picks count distinct random values below range that are not among the first excludeCount entries of exclude
    private int[] randomUnique(int count, int range, int[] exclude, int excludeCount) {

        // count must be at least 1, because the first pick is stored before the count is checked.
        int [] picked = new int[count];
        int pickedCount = 0;
        int done = 0;
        int ok;
        while (done == 0) {
            ok = 1;
            // The remainder is taken before abs, so the value lies in 0..range-1 and abs never
            // sees Integer.MIN_VALUE.
            int value = Math.abs(random.nextInt() % range);
            if (pickedCount != 0) {
                for (int k = 0; k < pickedCount; k++) {
                    if (picked[k] == value) {
                        ok = 0;
                        break;
                    }
                    for (int m = 0; m < excludeCount; m++) {
                        if (exclude[m] == value) {
                            ok = 0;
                            break;
                        }
                    }
                }
            } else {
                for (int k = 0; k < excludeCount; k++) {
                    if (exclude[k] == value) {
                        ok = 0;
                        break;
                    }
                }
            }
            if (ok != 0) {
                picked[pickedCount] = value;
                pickedCount++;
                if (pickedCount > count - 1) {
                    done = 1;
                }
            }
        }
        return picked;
    }

    private void drawQuiz(Graphics graphics) {
        fillBlack(graphics);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        } else {
            paintBackdrop(graphics);
        }
        if (!showResult) {
            backgroundSprite2.paintFrame(graphics, 0, 8, 14, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(8, 14, 224, 88);
            if (bonusSprites != null) {
                bonusSprites.paintFrame(graphics, 5, 0, 10, 0, 0, 0);
            }
            drawTextBlock(graphics, questionLines[cellHeight], 15, 21);
            if (cheatAllOn) {
                graphics.setColor(-1);
                graphics.drawString(new StringBuffer().append(correctAnswers[cellHeight]).append("").toString(), 1, 1, 20);
            }
            // This local copy shadows the field for the rest of the draw.
            int barIndex = this.barIndex;
            int questionIndex = cellHeight;
            animFrame = advanceFrame(33, 36, animFrame);
            if (levelDone) {
                colorIndex = cycleCounter(colorIndex);
                graphics.setColor(148, 0, 255);
                graphics.fillRect(barSpeeds[barIndex - 1], rowY[barIndex - 1], 230, 30);
                buttonSprite.paintFrame(graphics, 32, 3, rowY[barIndex - 1] - 2, 0, 0, 0);
                buttonSprite.paintFrame(graphics, 33 + animFrame, 3, rowY[barIndex - 1] - 2, 0, 0, 0);
            } else {
                graphics.setColor(148, 0, 255);
                graphics.fillRect(barSpeeds[barIndex - 1], rowY[barIndex - 1], 230, 30);
                drawKeypadHelp(graphics);
            }
            for (int k = 0; k < 3; k++) {
                if (barIndex - 1 != k) {
                    graphics.setColor(148, 0, 255);
                    graphics.fillRect(barSpeeds[k], rowY[k], 230, 30);
                }
                backgroundSprite2.paintFrame(graphics, 12, barOffsetsX[k], rowY[k], 0, 0, 0);
                backgroundSprite2.paintFrame(graphics, cursorFrame, barSpeeds[barIndex - 1], rowY[barIndex - 1], 0, 0, 0);
                cellSprite.palette = 2;
                cellSprite.drawAnchoredString(graphics, answerTexts[questionIndex][k].trim(), 120, rowY[k] + 9 + 1, 17);
                cellSprite.palette = 0;
            }
            iconFrame++;
            // This alternates iconFrame between 0 and 1, so frames 10 and 11 are painted.
            if (10 + iconFrame > 11) {
                iconFrame = 0;
            }
            backgroundSprite2.paintFrame(graphics, 10 + iconFrame, barOffsetsX[barIndex - 1], rowY[barIndex - 1], 0, 0, 0);
            drawLevelLabels(graphics, 34, 38);
            tickBlinkB();
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, centerY - bandHeight, 240, bandHeight * 2);
            graphics.setColor(-867764);
            graphics.drawLine(0, centerY - bandHeight, 240, centerY - bandHeight);
            graphics.drawLine(0, centerY + bandHeight, 240, centerY + bandHeight);
            if (!redrawRound) {
                font.drawString(graphics, new StringBuffer().append(messages[206]).append(" ").append(cellHeight + 1).toString(), 240 - font.stringWidth(new StringBuffer().append(messages[206]).append(" ").append(cellHeight + 1).toString()) >> 1, 152);
                cursorFrame = 12;
                drawLevelLabels(graphics, 36, 38);
            } else if (bandHeight < 13) {
                bandHeight += 2;
            } else {
                redrawRound = false;
            }
        }
        needsRedraw = true;
    }

    private void drawTextBlock(Graphics graphics, String[] lines, int x, int y) {
        int[] rect = {
            x, y, 210, 74
        };
        // The palette is set on a shared sprite and must be put back to 0, so that later text
        // keeps the default colours.
        cellSprite.palette = 2;
        drawTextLines(graphics, lines, rect, 11, 3, cellSprite);
        cellSprite.palette = 0;
    }

    private void updateQuiz() {
        // Keys count only while an answer is awaited and the banner has finished opening. After a
        // choice, levelDone is false and keys here are ignored.
        if (levelDone && !redrawRound) {
            if (showResult && !redrawRound) {
                if (lastKey != 6 && lastKey != 17 && lastKey != 18) {

                    if (lastKey == 19) {
                        exitTimer = 15;
                        nextState = 22;
                    }
                    return;
                }
                showResult = false;
                return;
            }
            switch (lastKey) {
                case 3:
                case 13:
                    moveAnswer(-1);
                    break;
                case 4:
                    if (dropFrame > 0) {
                        dropFrame--;
                    }
                    break;
                case 6:
                case 17:
                case 18:
                     {
                        int correct = correctAnswers[cellHeight];
                        levelDone = false;
                        frameTicks = 0;
                        blinkPhase = 0;
                        // correctAnswers holds 1-based option numbers, which match barIndex.
                        if (correct == barIndex) {
                            lastAnswerCorrect = true;
                            barColors = feedbackGood;
                            cursorFrame = 9;
                            playTrack(4);
                            break;
                        }
                        barColors = feedbackBad;
                        playTrack(5);
                        cursorFrame = 8;
                        lastAnswerCorrect = false;
                        break;
                    }
                case 9:
                case 14:
                    moveAnswer(1);
                    break;
                case 10:
                    if (dropFrame + 5 < questionLines[cellHeight].length) {
                        dropFrame++;
                    }
                    break;
                case 19:
                    exitTimer = 15;
                    nextState = 22;
                    break;
            }
            needsRedraw = true;
            return;
        }
    }

    private void moveAnswer(int delta) {
        // barIndex stays within 1..3 and wraps at both ends.
        barIndex += delta;
        if (barIndex > 3) {
            barIndex = 1;
            return;
        }
        if (barIndex < 1) {
            barIndex = 3;
        }
    }

    // draws up to 5 lines starting at dropFrame, centred vertically in rect, with scroll arrows
    private void drawTextLines(Graphics graphics, String[] lines, int[] rect, int lineHeight, int lineGap, Sprite sprite) {
        int x = rect[0];
        int y = rect[1];
        int length;
        int visible;
        int lineY;
        // At most five lines are shown. An odd count centres the middle line in the box, and an
        // even count centres the gap between the two middle lines. For a 74 px box with 11 px
        // lines and 3 px gaps, three lines start at y + 18 and two lines at y + 24.
        if ((visible = (length = lines.length) > 5 ? 5 : length) % 2 == 1) {
            lineY = y + ((rect[3] >> 1) - ((visible - 1) * (lineHeight + lineGap) >> 1) - (lineHeight >> 1));
        } else {
            lineY = y + ((rect[3] >> 1) - (visible * (lineHeight + lineGap) >> 1) + (lineGap >> 1));
        }
        // This reads lines[dropFrame .. dropFrame+visible-1]. updateQuiz raises dropFrame only
        // while dropFrame + 5 is below the line count, which keeps the reads in range.
        for (int line = dropFrame; line < dropFrame + visible; line++, lineY += lineHeight + lineGap) {
            if (nextState != 15) {
                sprite.drawStringInBox(graphics, lines[line], x, lineY, rect[2], rect[3], lineHeight, 17);
            }
        }
        if (dropFrame + 5 < lines.length) {
            // The arrows always use cellSprite, whatever sprite is passed in.
            cellSprite.paintSetFrame(graphics, 1, 0, 112, 86, 0, 0, 0);
        }
        if (dropFrame > 0) {
            cellSprite.paintSetFrame(graphics, 1, 1, 112, 17, 0, 0, 0);
        }
    }

}
