import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends Canvas implements Runnable, PlayerListener
{
    public boolean running = true;
    public boolean paused = false;
    public static boolean needsRedraw = true;
    public static int lastKey = -1;
    public static final int[] borderWidths = {2, 30, 31, 30, 2};
    public static final int[] borderWeights = {1, 1, 10, 1, 1};
    public static final int[] spacings = {2, 2, 2};
    public static final int[] stepDelays = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    public static final int[] slotValues = {0, 0, 0};
    public static final int[] slotLimits = {5, 5, 5};
    public static final int[] slotCounters = {0, 0, 0};
    private static int frameTimer;
    private static boolean animating;
    public static int trackNumber;
    public int cursorIndex;
    public boolean finished = false;
    public boolean firstFrame2 = true;
    public boolean visible = true;
    private int animPhase = 1;
    public SpriteSheet mainSprite;
    public static int menuIndex;
    private static int animMask;
    public static int menuPage;
    public int lineSpacing = 12;
    public static int tickCount;
    public static int roundNumber;
    public int scrollOffset = -85;
    public static int textX;
    public static int textY;
    public int scrollY = 0;
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    public static int bonusCount;
    public SpriteSheet bonusSprite = null;
    private SpriteSheet altSprite = null;
    public static int menuCursor;
    public int baseX;
    public int baseY;
    public int baseOffset;
    public static int stage;
    public int areaWidth;
    public int areaHeight;
    public int areaTop;
    public static final char[][] charTable;
    public int areaLeft;
    public int titleY;
    public static int selection;
    public boolean cheatAllOn;
    public static String[] messages;
    public int currentTrack;
    public static String[] wrappedText;
    public static int frameTicks;
    public static Random random;
    public static int levelIndex;
    public static int firstLine;
    public static SpriteSheet font;
    private SpriteSheet boardSprite;
    private SpriteSheet backdropSprite;
    private static SpriteSheet bonusSprites;
    private SpriteSheet panelSprite;
    private static SpriteSheet bannerSprite;
    public static SpriteSheet heroSprite;
    public static SpriteSheet enemySprite;
    public static SpriteSheet bottomOverlay;
    private int dealStep;
    private static boolean introDone;
    private static boolean endingDone;
    private static boolean fadeDone;
    private static boolean cheatChecked;
    private static int deckIndex;
    private static int currentLevel2;
    private static int inputRow;
    private static int inputScale;
    private static final int[] levelSpeeds;
    private static int currentSpeed;
    private static String lastWarning;
    private int gridCol;
    public static final boolean[] keyPressed;
    public static final boolean[] caseOpened;
    public static final int[] itemPrices;
    public static final int[] keyRepeatTicks;
    public static final int[] keyCount;
    public static final int[] buttonVisibility;
    public static final int[][] itemIndexGrid;
    public static final int[] growthTable;
    public static final int[] cardScores;
    public static final int[] bonusValues;
    public static int[] caseLinks;
    public static final int layoutCount;
    private static int maxDistance;
    private static int cursorRow;
    private static int cursorCol;
    private static int prevRow;
    private static int prevCol;
    public static int comboStreak;
    private static int blinkPhase;
    private static int currentItemIndex;
    private static byte animDirX;
    public static int hintIndex;
    public static int balance;
    public static int bankRound;
    private int animFrame3;
    public static boolean hasRewardB;
    public static final int maxItems;
    public static int bonusStockA;
    public static int bestScore;
    public static int bestScore2;
    public static int pageState;
    public static int[] betDigits;
    public static int digitPos;
    public static int betTotal;
    public static boolean dealt;
    public static boolean creditsShown;
    public static boolean newBanner;
    public static boolean mustExit;
    public static boolean chatOpen;
    public static final int gridSize;
    public String betLabel;
    public int labelMode;
    public int labelX;
    public int labelY;
    public SpriteSheet bottomPanel;

    // Places every case on the board according to the offset of its row.
    private void layoutTiles()
    {
        int i = 0;

        for (int row = layoutCount - 1; row >= 0; row--)
        {
            int xOffset;
            // A row offset of 0 keeps the row flush. An even value v shifts the row by (v / 2) *
            // 41, for example 2 gives 41. An odd value shifts it by v * 19, for example 3 gives
            // 57.
            if (buttonVisibility[row] == 0)
            {
                xOffset = 0;
            }
            else if (buttonVisibility[row] % 2 == 0)
            {
                xOffset = (buttonVisibility[row] >> 1) * 41;
            }
            else
            {
                xOffset = buttonVisibility[row] * 19;
            }

            for (int col = itemIndexGrid[row].length - 1; col >= 0; col--)
            {
                // Grid entries are case numbers starting at 1, so 1 is subtracted to index the
                // per-case tables. keyRepeatTicks takes the case's x and keyCount its y. For
                // example, row 2, column 3 with offset 0 gives x 139 and y 97.
                keyRepeatTicks[itemIndexGrid[row][col] - 1] = 16 + xOffset + col * 41;
                keyCount[itemIndexGrid[row][col] - 1] = 13 + row * 42;
            }
        }
    }

    private void loadBoard()
    {
        loadOffsetTable("/sb");

        boardSprite = createSpriteNoFlag(0, 0, null);
        clearResourceTable();
    }

    private void paintGame(Graphics graphics) {
        // Outside the result step, an exit request or a playing track calls playSound(0, true) and
        // clears both flags.
        if ((mustExit || currentTrack != 0) && dealStep != 3) {
            playSound(0, true);
            mustExit = false;
            visible = false;
            currentTrack = 0;
        }

        if (boardSprite == null) loadBoard();

        // Step 1 moves to step 2 only when the intro has not run. setCooldown(3) is called on
        // every frame of this step.
        if (dealStep == 1) {
            animating = false;
            if (!introDone) {
                drawLevelLabels(graphics, 38, 39);
                dealStep = 2;
            }

            setCooldown(3);

            paintBoard(graphics);
        } else if (dealStep == 3) {
            paintBoard(graphics);
            drawResultPanel(graphics);
            needsRedraw = true;
        } else {
            paintBoard(graphics);

            if (dealStep != 3) {
                paintCursor(graphics);
            } else {
                drawResultPanel(graphics);
            }

            if (currentTrack != 0 && visible) {
                visible = false;
                playSound(0, true);
            }
        }

        // The overlay shows the score of the case under the cursor. A "C" is added when its value
        // index is 0.
        if (cheatAllOn) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 50, 10);
            graphics.setColor(16777215);

            if (itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1] == 0) {
                graphics.drawString(new StringBuffer().append("").append(cardScores[itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1]]).append("C").toString(), 0, 0, 0);
            } else {
                graphics.drawString(new StringBuffer().append("").append(cardScores[itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1]]).toString(), 0, 0, 0);
            }
        }

        // A redraw is always requested so the animations keep running.
        needsRedraw = true;
    }

    private void paintBoard(Graphics graphics)
    {
        fillBlack(graphics);
        drawSplash(graphics);

        // Opened cases and the case under the cursor are left out. The cursor case is drawn on top
        // afterwards, either highlighted or plain.
        for (int i = 0; i < 26; i++)
        {
            if (!keyPressed[i] && i != (itemIndexGrid[cursorRow][cursorCol] - 1))
            {
                bannerSprite.drawFrame(graphics, 2 + i, keyRepeatTicks[i], keyCount[i], 0, 0, 0);
            }
        }

        if (!introDone && animFrame3 == 0)
        {
            drawLevelLabels(graphics, 38, 39);
        }

        if (!introDone)
        {
            if (currentLevel2 != -1)
            {
                panelSprite.drawFrame(graphics, 5, 120, cursorIndex, 0, 0, 0);

                font.drawString(graphics, new StringBuffer().append("").append(currentSpeed).toString(), 47 - (font.stringWidth(new StringBuffer().append("").append(currentSpeed).toString()) >> 1), cursorIndex + 7);

                if (currentSpeed > 1)
                {
                    font.drawString(graphics, messages[233], 129 - (font.stringWidth(messages[233]) >> 1), cursorIndex + 7);
                }
                else
                {
                    font.drawString(graphics, messages[232], 129 - (font.stringWidth(messages[232]) >> 1), cursorIndex + 7);
                }
            }
            else
            {
                // The text box needs 17 pixels per line plus 9, and its bottom sits 18 pixels
                // above the 320-pixel screen edge. Three lines give a height of 60 with the top at
                // 242.
                int i = (wrappedText.length * 17) + 9;

                drawTextList(graphics, wrappedText, 13, 320 - i - 18, 214, i);
            }
        }

        if (introDone)
        {
            paintRoundEnd(graphics);
            bannerSprite.drawFrame(graphics, 2 + (itemIndexGrid[cursorRow][cursorCol] - 1), keyRepeatTicks[itemIndexGrid[cursorRow][cursorCol] - 1], keyCount[itemIndexGrid[cursorRow][cursorCol] - 1], 0, 0, 0);
        }
        else if (!fadeDone)
        {
            paintCursor(graphics);
        }
        else
        {
            drawResultPanel(graphics);
        }
    }

    private void paintRoundEnd(Graphics graphics)
    {
        panelSprite.drawFrame(graphics, 5, 120, cursorIndex, 0, 0, 0);

        font.drawString(graphics, new StringBuffer().append("").append(currentSpeed).toString(), 47 - (font.stringWidth(new StringBuffer().append("").append(currentSpeed).toString()) >> 1), cursorIndex + 7);

        if (currentSpeed > 1)
        {
            font.drawString(graphics, messages[233], 129 - (font.stringWidth(messages[233]) >> 1), cursorIndex + 7);
        }
        else
        {
            font.drawString(graphics, messages[232], 129 - (font.stringWidth(messages[232]) >> 1), cursorIndex + 7);
        }

        // The panel's y, kept in cursorIndex, rises 6 pixels per frame until it reaches 275. Then
        // the intro ends and the cursor shows again.
        if (cursorIndex > 275)
        {
            cursorIndex -= 6;
        }
        else
        {
            visible = true;
            introDone = false;
        }
    }

    private void paintCursor(Graphics graphics)
    {
        // Frame 28 + i is the highlighted form of case i. It is moved back by half the size
        // difference between frames 1 and 0 so it stays centered on the normal tile.
        bannerSprite.drawFrame(graphics, 28 + (itemIndexGrid[cursorRow][cursorCol] - 1), keyRepeatTicks[itemIndexGrid[cursorRow][cursorCol] - 1] - (bannerSprite.getFrameWidth(1) - bannerSprite.getFrameWidth(0) >> 1), keyCount[itemIndexGrid[cursorRow][cursorCol] - 1] - (bannerSprite.getFrameHeight(1) - bannerSprite.getFrameHeight(0) >> 1), 0, 0, 0);
        bannerSprite.drawAnimation(graphics, 0, 0);

        // While endingDone is set, deckIndex counts from 0 to 6, one step every second frame.
        // After that it resets and waits about a dozen frames before counting again.
        if (54 + deckIndex < 60 && endingDone)
        {
            if (frameTicks++ >= 1)
            {
                frameTicks = 0;
                deckIndex++;
            }
        }
        else
        {
            endingDone = false;
            deckIndex = 0;

            if (frameTicks++ > 10)
            {
                frameTicks = 0;
                endingDone = true;
            }
        }
    }

    private void selectTile()
    {
        frameTicks = 0;
        comboStreak = 0;
        keyPressed[itemIndexGrid[cursorRow][cursorCol] - 1] = true;
        caseOpened[itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1]] = true;

        // The first pick is the player's own case. Its value index and case number are stored, and
        // %N in the message is replaced by the case number. One of six hint texts is added at
        // random.
        if (currentLevel2 == -1)
        {
            setSubState(4);
            currentLevel2 = itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1];
            inputRow = itemIndexGrid[cursorRow][cursorCol];
            wrappedText = null;

            hintIndex = Math.abs(random.nextInt() % 6);
            String msg;
            showMessage(-1, replaceText(msg = new StringBuffer().append(messages[77]).append(" ").append(messages[78]).append("^").append(messages[79 + hintIndex]).toString(), "%N", new StringBuffer().append(itemIndexGrid[cursorRow][cursorCol]).append("").toString()), 204, 2);
            frameTicks = 0;

            resetRound();
        }
        else
        {
            levelIndex = 2;
            frameTimer = 0;
            firstLine = 0;

            // Only while rounds remain in levelSpeeds does an opening count. currentSpeed is the
            // number of cases still to open this round.
            if (inputScale < levelSpeeds.length)
            {
                currentSpeed--;

                int i = itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1];

                // When the round's count runs out, the next round's count is loaded and finished
                // is set. paintTiles uses finished to show the round just completed.
                if (currentSpeed < 1)
                {
                    currentSpeed = levelSpeeds[inputScale];
                    inputScale++;
                    cheatChecked = true;
                    finished = true;
                }
                else
                {
                    cheatChecked = false;
                    finished = false;
                    // The text's pixel width is stored in gridCol.
                    lastWarning = new StringBuffer().append(messages[74]).append(" ").append(currentSpeed).append(" ").append(messages[currentSpeed > 1 ? 75 : 76]).toString();
                    gridCol = font.stringWidth(lastWarning);
                }

                if (i == 1)
                {
                    if (altSprite == null)
                    {
                        loadOffsetTable("/s");

                        altSprite = createSpriteNoFlag(0, 0, null);
                        clearResourceTable();
                    }

                    chatOpen = false;

                    int j = 0;

                    setSubState(7);

                    if (i == 1)
                    {
                        // This picks one of messages 179, 180 or 181.
                        j = 179 + Math.abs(random.nextInt() % 3);
                    }

                    showMessage(j, "", 216, -1);
                }
                else
                {
                    setSubState(3);
                }
            }
        }
    }

    private void resetBlink()
    {
        deckIndex = 0;
        endingDone = true;
        frameTicks = 0;
        needsRedraw = true;
    }

    private void moveCursorColumn(int delta)
    {
        resetBlink();

        if (cursorCol + delta > itemIndexGrid[cursorRow].length - 1)
        {
            cursorCol = 0;
        }
        else if (cursorCol + delta < 0)
        {
            cursorCol = itemIndexGrid[cursorRow].length - 1;
        }
        else
        {
            cursorCol += delta;
        }

        // Opened cases are skipped by stepping again in the same direction. This ends only if the
        // row still holds an unopened case.
        if (keyPressed[itemIndexGrid[cursorRow][cursorCol] - 1])
        {
            moveCursorColumn(delta);

            return;
        }

        // If the step came back to the starting case, it was the only open one in its row, so the
        // move passes to the next row instead.
        if ((prevRow == cursorRow) && (prevCol == cursorCol))
        {
            moveCursorRow(delta);
        }
    }

    private void moveCursorRow(int delta)
    {
        resetBlink();

        // The old case's x position is kept so the new row can take the closest column.
        int i = keyRepeatTicks[itemIndexGrid[prevRow][prevCol] - 1];

        if (cursorRow + delta > layoutCount - 1)
        {
            cursorRow = 0;
        }
        else if (cursorRow + delta < 0)
        {
            cursorRow = layoutCount - 1;
        }
        else
        {
            cursorRow += delta;
        }

        // A fully opened row is passed over by recursing in the same direction. The column is
        // first limited to the new row's length.
        if (!hasRemainingTile())
        {
            cursorCol = itemIndexGrid[cursorRow].length - 1;

            if (prevCol < cursorCol)
            {
                cursorCol = prevCol;
            }

            moveCursorRow(delta);
        }
        else
        {
            int j = maxDistance;
            int k = 0;

            // This picks the unopened case nearest horizontally. maxDistance is the upper bound.
            // Because the scan runs right to left with a strict compare, ties keep the rightmost
            // case.
            for (int l = itemIndexGrid[cursorRow].length - 1; l >= 0; l--)
            {
                if ((Math.abs(i - (keyRepeatTicks[itemIndexGrid[cursorRow][l] - 1])) < j) && (!keyPressed[itemIndexGrid[cursorRow][l] - 1]))
                {
                    j = Math.abs(i - (keyRepeatTicks[itemIndexGrid[cursorRow][l] - 1]));
                    cursorCol = l;
                }
            }
        }
    }

    private boolean hasRemainingTile()
    {
        for (int i = 0; i < itemIndexGrid[cursorRow].length; i++)
        {
            if (!keyPressed[itemIndexGrid[cursorRow][i] - 1])
            {
                return true;
            }
        }

        return false;
    }

    private void pickRandomTile()
    {
        int i = 0;
        int j = 0;

        // This retries until it finds an unopened case, so at least one must remain. The row is
        // drawn first and then a column, so cases in short rows come up more often.
        do
        {
            i = Math.abs(random.nextInt() % itemIndexGrid.length);
            j = Math.abs(random.nextInt() % itemIndexGrid[i].length);
        }
        while (keyPressed[itemIndexGrid[i][j] - 1]);

        cursorRow = i;
        cursorCol = j;

        bannerSprite.startAnimation(0, keyRepeatTicks[itemIndexGrid[cursorRow][cursorCol] - 1], keyCount[itemIndexGrid[cursorRow][cursorCol] - 1], true);
    }

    public final int countRemaining()
    {
        int i = 0;

        for (int j = 25; j >= 0; j--)
        {
            if (!keyPressed[j])
            {
                i++;
            }
        }

        return i;
    }

    public final int computePayout()
    {
        // The loop below covers all 26 cases.
        int i = countRemaining() + 1;

        // Cases whose caseLinks entry is not -1 count a hundredfold. The sum is split by i, the
        // unopened cases plus the player's own, so it is an average. For example, with 9 cases
        // left, i is 10 and each score adds a tenth of itself. The player's case is marked opened
        // at selection, so it is added here and not again in the loop.
        long l = caseLinks[currentLevel2] != -1 ? (cardScores[Math.abs(currentLevel2)] * 100) / i : cardScores[Math.abs(currentLevel2)] / i;

        for (int j = 25; j >= 0; j--)
        {
            l += ((((caseLinks[j] == -1 ? cardScores[j] : cardScores[j] * 100) * (caseOpened[j] ? 0 : 1)) / i));
        }

        // Each call uses the next growthTable entry as a percentage, because animPhase advances
        // after every offer. It starts at 1, so entry 0 is never used.
        l = (l * growthTable[animPhase]) / 100L;

        animPhase++;

        // Offers above 100 are rounded down to a whole hundred, so 12345 becomes 12300.
        if (l > 100L)
        {
            l -= l % 100L;
        }

        if (l == 0L) l = 1L;

        // bankRound keeps the highest offer before the 100 floor below is applied.
        if (bankRound < l)
        {
            bankRound = (int) l;
        }

        if (l < 100L) l = 100L;

        return (int) l;
    }

    private void handleAction3()
    {
        if (!fadeDone && !introDone && dealStep > 1)
        {
            prevRow = cursorRow;
            prevCol = cursorCol;

            switch (lastKey)
            {
                case 13:
                    moveCursorRow(-1);
                    break;

                case 14:
                    moveCursorRow(1);
                    break;

                case 15:
                    moveCursorColumn(-1);
                    break;

                case 16:
                    moveCursorColumn(1);
                    break;

                case 18:
                    handleMenuKey();
                    break;

                case 19:
                    currentItemIndex = -1;
                    frameTicks = 0;
                    setSubState(3);
                    animDirX = 1;
                    currentItemIndex = -1;
                    break;

                case 6:
                case 17:
                    // Once the player's case is held, confirm goes to the result (dealStep 3)
                    // instead of opening another case.
                    if (currentLevel2 != -1)
                    {
                        fadeDone = true;
                        animFrame3 = 0;
                        frameTicks = 0;
                        dealStep = 3;
                        animDirX = 1;
                        currentItemIndex = itemPrices[itemIndexGrid[cursorRow][cursorCol] - 1];
                        playSound2ndTrack(9);
                    }
                    else
                    {
                        selectTile();
                        animMask |= 0x20;
                        firstFrame2 = true;
                        animating = true;
                        stopSound();
                    }

                    prevRow = cursorRow;
                    prevCol = cursorCol;
                    needsRedraw = true;
                    break;

                case 3:
                    moveCursorRow(-1);
                    break;

                case 5:
                    moveCursorColumn(-1);
                    break;

                case 7:
                    moveCursorColumn(1);
                    break;

                case 9:
                    moveCursorRow(1);
                    break;
            }
        }

        // The highlight animation restarts when the cursor moved, or on the first frame after a
        // selection.
        if ((prevRow != cursorRow) || (prevCol != cursorCol) || firstFrame2)
        {
            bannerSprite.startAnimation(0, keyRepeatTicks[itemIndexGrid[cursorRow][cursorCol] - 1], keyCount[itemIndexGrid[cursorRow][cursorCol] - 1], true);
        }
    }

    private void moveMenuSelection()
    {
        switch (lastKey)
        {
            case 9:
            case 14:
                bonusStockA++;
                if (bonusStockA == gridSize)
                {
                    bonusStockA = 0;
                }
                needsRedraw = true;
                break;

            case 3:
            case 13:
                bonusStockA--;

                if (bonusStockA < 0)
                {
                    bonusStockA = gridSize - 1;
                }
                needsRedraw = true;
                break;

            case 7:
            case 16:
                bestScore++;

                if (bestScore == 4)
                {
                    bestScore = 0;
                }
                needsRedraw = true;
                break;

            case 5:
            case 15:
                bestScore--;

                if (bestScore < 0)
                {
                    bestScore = 3;
                }
                needsRedraw = true;
                break;

            case 6:
            case 17:
            case 18:
                // Confirm ignores the highlighted cell and picks a random index below maxItems.
                bestScore2 = Math.abs(random.nextInt()) % maxItems;
                currentLevel2 = bestScore2;
                prepareNextRound();
                break;
        }
    }

    private void paintPicker(Graphics graphics)
    {
        fillBlack(graphics);
        drawSplash(graphics);

        int index = 0;
        int x = 18;
        int y = 110;
        int selectedX = 0;
        int selectedY = 0;

        for (int row = 0; row < gridSize; row++)
        {
            for (int col = 0; col < 4; col++)
            {
                // The picker is a grid four cells wide. The selected index is bonusStockA * 4 +
                // bestScore. That cell is drawn after the loop so its larger frame lies over its
                // neighbours.
                if (index == bonusStockA * 4 + bestScore)
                {
                    selectedX = x;
                    selectedY = y;
                }
                else
                {
                    bannerSprite.drawFrame(graphics, 2 + index, x, y, 0, 0, 0);
                }

                x += 55;
                index++;

                if (index == maxItems)
                {
                    break;
                }
            }

            x = 18;
            y += 52;
        }

        bannerSprite.drawFrame(graphics, 28 + bonusStockA * 4 + bestScore, selectedX - (bannerSprite.getFrameWidth(1) - bannerSprite.getFrameWidth(0) >> 1), selectedY - (bannerSprite.getFrameHeight(1) - bannerSprite.getFrameHeight(0) >> 1), 0, 0, 0);
        // Subtraction binds tighter than the shift, so this is (240 - width) / 2, which centers
        // the text on a 240-pixel width.
        font.drawString(graphics, messages[229], 240 - font.stringWidth(messages[229]) >> 1, 30);
        drawLevelLabels(graphics, 34, 40);
    }

    private void startBetting()
    {
        // With hasRewardB set, digit entry is skipped: the bet becomes the whole balance / 100 and
        // the second page opens.
        if (hasRewardB)
        {
            betTotal = balance / 100;
            pageState = 1;
        }
        else
        {
            betTotal = 0;
            pageState = 0;
        }

        dealt = true;
        clearBet();
        initBetScreen();
        labelX = 0;
        labelY = 19;
        labelMode = 3;
        betLabel = formatText(formatMoney(balance));
        showMessage(222, "", 204, -1);
    }

    private void handleBetInput()
    {
        if (pageState == 0)
        {
            if ((lastKey >= 1) && (lastKey <= 10))
            {
                if (digitPos < 6)
                {
                    // Keys 1 to 10 enter the digits 0 to 9. At most six digits are kept. The first
                    // digit typed goes to index 0, the lowest place.
                    betDigits[digitPos++] = lastKey - 1;
                    needsRedraw = true;
                }
            }
            else if ((lastKey == 19) && (digitPos > 0))
            {
                betDigits[--digitPos] = 0;
                needsRedraw = true;
            }
            else if ((lastKey == 18) && isBetValid())
            {
                needsRedraw = true;

                resetPanel();

                pageState = 1;
            }
        }
        else if (pageState == 1)
        {
            // Left or right toggles between the two choices. Confirm picks creditsShown at random
            // and moves to page 2.
            if ((lastKey == 5) || (lastKey == 15) || (lastKey == 7) || (lastKey == 16))
            {
                dealt = !dealt;
                needsRedraw = true;
            }
            else
            {
                if ((lastKey == 6) || (lastKey == 17) || (lastKey == 18))
                {
                    needsRedraw = true;
                    creditsShown = Math.abs(random.nextInt()) % 2 == 0;
                    pageState = 2;
                    resetPanel();
                    newBanner = true;
                    prepareNextRound();
                    needsRedraw = true;
                }
            }
        }

        // Clearing the key makes each press act once, even though this runs on every update.
        lastKey = -1;
    }

    private void paintBetting(Graphics graphics)
    {
        if (pageState == 0)
        {
            drawBackground(graphics);
            drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
            backdropSprite.drawFrame(graphics, 0, 120, 200, 0, 0, 0);
            updatePanel(graphics);

            graphics.setColor(0);
            graphics.fillRect(9, 239, 222, 28);
            bonusSprites.drawFrame(graphics, 0, 0, 236, 0, 0, 0);

            drawDigits(graphics, betDigits, 88, 246);
            // The confirm label changes with bet validity, and the back label depends on whether
            // any digit has been entered.
            drawLevelLabels(graphics, isBetValid() ? 34 : 40, digitPos > 0 ? 43 : 40);
            needsRedraw = true;
        }
        else if (pageState == 1)
        {
            drawSplash(graphics);

            if (dealt)
            {
                bannerSprite.drawFrame(graphics, 28, 55 - (bannerSprite.getFrameWidth(1) - bannerSprite.getFrameWidth(0) >> 1), 140 - (bannerSprite.getFrameHeight(1) - bannerSprite.getFrameHeight(0) >> 1), 0, 0, 0);
                bannerSprite.drawFrame(graphics, 3, 147, 140, 0, 0, 0);
            }
            else
            {
                bannerSprite.drawFrame(graphics, 2, 55, 140, 0, 0, 0);
                bannerSprite.drawFrame(graphics, 29, 147 - (bannerSprite.getFrameWidth(1) - bannerSprite.getFrameWidth(0) >> 1), 140 - (bannerSprite.getFrameHeight(1) - bannerSprite.getFrameHeight(0) >> 1), 0, 0, 0);
            }

            font.drawString(graphics, messages[230], 240 - font.stringWidth(messages[230]) >> 1, 30);
            drawLevelLabels(graphics, 34, 40);
        }
    }

    private static void clearBet()
    {
        for (int i = 0; i < 6; i++)
        {
            betDigits[i] = 0;
        }

        digitPos = 0;
    }

    private static void drawDigits(Graphics graphics, int betsValues[], int i, int j)
    {
        i += 72;
        int k = 0;
        int l = 0;

        for (int j1 = 0; j1 < 7; j1++)
        {
            // Seven slots are drawn from right to left, 12 pixels each. Slot 3 is the thousands
            // comma. Slots 4 to 6 show betDigits[3] to betDigits[5], so betDigits[0] is the
            // rightmost digit.
            int k1 = j1 <= 3 ? j1 : j1 - 1;

            if (j1 == 3)
            {
                int i1 = font.stringWidth(",");
                font.drawString(graphics, ",", i + ((12 - i1) >> 1), j);
            }
            else
            {
                int l1 = font.stringWidth(new StringBuffer().append(betsValues[k1]).append("").toString());
                font.drawString(graphics, new StringBuffer().append(betsValues[k1]).append("").toString(), i + ((12 - l1) >> 1), j);

                if (k1 == digitPos)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(i, j + 15, 12, 2);
                }
            }

            i -= 12;
        }

        i -= 4;

        int j2 = font.stringWidth("$");
        font.drawString(graphics, "$", i + ((12 - j2) >> 1), j);
    }

    private static boolean isBetValid()
    {
        int i = balance / 100;
        int j = 0;

        betTotal = 0;

        // betDigits[k] is weighted by 10^k, which matches drawDigits. Digits [5, 2, 0, 0, 0, 0]
        // give a bet of 25. This also overwrites betTotal as a side effect.
        for (int k = 0; k < 6; k++)
        {
            j = betDigits[k];

            for (int l = 0; l < k; l++)
            {
                j *= 10;
            }

            betTotal += j;
        }

        // A bet is accepted only when it is nonzero and no more than balance / 100.
        return (betTotal <= i) && (betTotal != 0);
    }

    private void paintPhase(Graphics graphics)
    {
        if (animDirX == 1)
        {
            paintTiles(graphics);
        }

        if (animDirX == 2)
        {
            if ((heroSprite == null) || (enemySprite == null))
            {
                loadOffsetTable("/pt");

                heroSprite = createSpriteNoFlag(3, 0, null);
                enemySprite = createSpriteNoFlag(4, 0, null);
                bottomOverlay = createSpriteNoFlag(5, 0, null);

                clearResourceTable();
            }

            if (firstFrame2)
            {
                fillBlack(graphics);
                paintTiles(graphics);
                animating = false;
                heroSprite.setAnimation(0, 100, 68);
                // A marker's x is its column, index / 13, times 133, and its y is 61 plus 18 per
                // row, index % 13, each with 7 added. Index 15 lands at 140, 104.
                enemySprite.setAnimation(0, ((bonusValues[0] / 13) * 133) + 7, 61 + (18 * (bonusValues[0] % 13)) + 7);
                bottomOverlay.setAnimation(0, ((currentItemIndex / 13) * 133) + 7, 61 + (18 * (currentItemIndex % 13)) + 7);
                firstFrame2 = false;
            }

            if (bottomPanel == null)
            {
                loadOffsetTable("/pt");

                bottomPanel = createSpriteNoFlag(6, 0, null);
                clearResourceTable();
            }

            drawPanelIcons(graphics, true);

            needsRedraw = true;

            // The shown view depends on the item. Index 0 gets the zoomed focus, the item equal to
            // bonusValues[0] gets the top board, items from 22 up get the side board, and the rest
            // get the card.
            if (currentItemIndex == 0)
            {
                paintFocus(graphics);
            }
            else
            {
                if (currentItemIndex == bonusValues[0])
                {
                    drawTopBoard(graphics);
                }
                else
                {
                    if (currentItemIndex >= 22)
                    {
                        drawSideBoard(graphics);
                    }
                    else
                    {
                        paintCard(graphics);
                    }
                }
            }

            needsRedraw = true;
        }
    }

    private void paintTiles(Graphics graphics) {
        panelSprite.drawFrame(graphics, 0, 120, 0, 0, 0, 0);

        for (int i = 0; i < 26; i++)
        {
            drawCell(graphics, i, 0, caseOpened[i] && (i != currentLevel2));
        }

        // After a round finishes, inputScale has already advanced, so the previous number is
        // shown.
        int numberText = finished ? inputScale - 1 : inputScale;

        font.drawString(graphics, new StringBuffer().append(messages[73]).append(" ").append(numberText).toString(), 240 - font.stringWidth(new StringBuffer().append(messages[73]).append(" ").append(numberText).toString()) >> 1, 18);

        if ((dealStep == 2) || (dealStep == 1))
        {
            drawLevelLabels(graphics, 40, 35);
        }
        else if (dealStep == 3)
        {
            // In the result step, the next paint switches to the second phase.
            animDirX = 2;
            needsRedraw = true;
        }
    }

    private void paintCard(Graphics graphics) {
        drawCell(graphics, currentItemIndex, 0, true);

        // The unopened cell is laid over the opened one when blinkPhase is 0, 2 or 4, so it
        // flashes three times.
        if ((blinkPhase <= 5) && (blinkPhase % 2 == 0))
        {
            drawCell(graphics, currentItemIndex, 0, false);
        }
    }

    private void paintFocus(Graphics graphics) {
        // Drawing is clipped to a 60-pixel square at 70, 38, then the full 240 by 320 clip is
        // restored.
        graphics.setClip(70, 38, 60, 60);

        panelSprite.drawFrame(graphics, 0, 120, 0, 0, 0, 0);

        for (int i = 0; i < 26; i++)
        {
            drawCell(graphics, i, 0, caseOpened[i] && (i != currentLevel2));
        }

        if (heroSprite != null)
        {
            heroSprite.drawAnimation(graphics, 0, 0);
        }

        graphics.setClip(0, 0, 240, 320);

        // Tracking currentTrack starts track 13 only once, not on every frame.
        if (currentTrack != 13) {
            playSound2ndTrack(13);
            currentTrack = 13;
        }
    }
}
