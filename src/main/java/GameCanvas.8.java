import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The game screen. It draws each state, handles name entry and keeps the saved game in the "DOND"
 * record store and the result list in "AMT".
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{
    public boolean active = true;
    public boolean paused2 = false;
    public static boolean needsRedraw = true;
    public static boolean exitRequested2 = false;
    public static int lastKey = -1;
    public static int scrollOffset = -500;
    public static final int blinkFrames[] = {2, 2, 2};
    public static final int offsetsC[] = {0, 0, 0};
    private static boolean initialized;
    public static int m_totalFrames;
    public boolean firstFrame2 = true;
    private boolean leftSelected = true;
    public static int mode;
    public static int ammo2;
    public int lineSpacing = 12;
    public static int coins;
    public int comboCount3 = 0;
    private boolean actionHeld = false;
    private boolean hasLost = false;
    public Sprite buttonSprite = null;
    public static final int bonusItemIds[];
    private static final int buttonColors[];
    private static boolean gameStarted;
    public boolean blinkToggle;
    public static int highScores[];
    public int bottomEdge;
    public boolean nameEntry;
    public boolean loadDone;
    public char currentChar;
    public static String playerName;
    /**
     * One row of letters per multi-tap key; key n uses row n - 1.
     */
    public static final char charTable[][];
    public int cursorX;
    public int cursorY;
    public int comboCount;
    public int lastKeyPressed;
    private RecordStore recordStore;
    private int bet;
    private boolean dealAccepted;
    private boolean fromSaved;
    /**
     * 20 cells in 4 rows of 5. Each cell holds bet / 100, or 0 when empty.
     */
    private int boardCells[];
    private int maxA;
    private int minA;
    private int maxB;
    private int minB;
    private String defaultName;
    /**
     * Length of the saved name, at most 9.
     */
    private static int lastLevel;
    /**
     * Running total in hundreds; the remainder below 100 is kept in caseTotal.
     */
    public static long animationStart;
    public static int caseTotal;
    public Sprite buttonSprite2;
    public static final int bestRanks[];
    private static int lifeCount;
    public boolean dataLoaded;
    public static final int enemyX[];
    public static final int enemyY[];
    public static final int enemyState[];
    public static int rowIndex;
    public static int colIndex;
    public static int currentLevel;
    public boolean bonusEarned;
    public boolean bonusAvailable;
    public int cellLeft;
    public int iconFrame;
    public boolean finalWin;
    public static String messages[];
    public static long keyPressTime;
    public static boolean awaitingInput;
    private static boolean gameStarted2;
    public static int nextState;
    public static int subState;
    public static String wrappedText[];
    public static int frameTicks;
    public static Sprite font;
    private boolean exitRequested;
    private boolean hasLoadedTiles;
    private Sprite boardSprite;
    private Sprite logoSprite;
    private Image backgroundImage2;
    private Sprite alphabetSprite;
    private Sprite dialogSprite;
    private Sprite bgSprite;
    private Sprite abSprite;
    public static Sprite keyboardSprite;
    public static boolean keyboardShown;
    public static final int anchorRight;
    public static int drawCounter;
    public static final int gridSize;
    public int cursorX2;
    public int cursorY2;
    public int bestX;
    public int bestY;
    public int rowSpacing;
    public int columnPadding;
    public int gridOriginY;
    public int lineStartX;
    
    /**
     * Keeps the last 20 results. It drops the oldest at index 0, shifts the rest down and appends
     * this bet. From 100 up the bet is stored as bet / 100 (2500 becomes 25); below 100 it is
     * stored as is.
     */
    private void recordScore() {
        final int[] array = new int[highScores.length];
        System.arraycopy(highScores, 1, array, 0, array.length - 1);
        if (bet >= 100) {
            array[array.length - 1] = bet / 100;
        }
        else {
            array[array.length - 1] = bet;
        }
        System.arraycopy(array, 0, highScores, 0, highScores.length);
        this.persistScores(true);
    }
    
    public final void drawIntro2(final Graphics graphics) {
        this.fillBlack(graphics);
        this.drawLines(graphics, GameCanvas.font.wrapText(GameCanvas.messages[20], 240), 15, 3, GameCanvas.font, false);
        drawLevelLabels(graphics, 41, 42);
    }
    
    private void updateState3() {
        if (GameCanvas.lastKey == 18) {
            GameCanvas.exitRequested2 = true;
            GameCanvas.needsRedraw = true;
            return;
        }
        if (GameCanvas.lastKey == 19) {
            if (this.bonusEarned) {
                this.setState(22);
            }
            else if (subState == 5) {
                this.setState(10);
                // Set again after the state change so that state 10 starts with subState 5.
                subState = 5;
                GameCanvas.needsRedraw = true;
            }
            else {
                this.setState(8);
                GameCanvas.needsRedraw = true;
            }
        }
    }
    
    /**
     * The first frame draws everything. Later frames redraw only the name strip at y 169 and the
     * bottom label strip, then draw the name and the pending letter over them.
     */
    private void drawNameScreen(final Graphics graphics) {
        int n = 0;
        int i = 0;
        if (this.firstFrame2) {
            this.fillBlack(graphics);
            if (this.bgSprite == null) {
                loadOffsetTable("/w");
                this.bgSprite = createSpriteNoFlag(0, 0, null);
                clearResourceTable();
            }
            if (GameCanvas.keyboardSprite == null) {
                loadOffsetTable("/bo");
                GameCanvas.keyboardSprite = createSpriteNoFlag(4, 0, null);
                clearResourceTable();
                GameCanvas.keyboardShown = true;
                GameCanvas.keyboardSprite.setAnimation(0, 120, 208, true);
            }
            this.drawBackdrop(graphics);
            final String s = GameCanvas.messages[this.nameEntry ? 47 : 44];
            GameCanvas.font.drawString(graphics, s, 120 - (GameCanvas.font.stringWidth(s) >> 1), 121);
            final String s2 = GameCanvas.messages[this.nameEntry ? 48 : 45];
            final int a = GameCanvas.font.stringWidth(s2);
            GameCanvas.font.drawString(graphics, s2, 120 - (a >> 1), 148);
        }
        int a = 0;
        if (!this.nameEntry) {
            final int a2 = this.dialogSprite.stringWidth(capitalize(GameCanvas.playerName));
            // Centres the committed name. The pending letter is drawn right after it and
            // underlined.
            final int n2 = 120 - (a2 >> 1);
            if (!this.firstFrame2) {
                graphics.setClip(0, 169, 320, 23);
                this.fillBlack(graphics);
                this.drawBackdrop(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setClip(0, 297, 240, 23);
                this.fillBlack(graphics);
                this.drawBackdrop(graphics);
                drawLevelLabels(graphics, 40, 35);
                graphics.setClip(0, 0, 240, 320);
            }
            graphics.setColor(255, 255, 255);
            if (GameCanvas.playerName.length() > 0) {
                this.dialogSprite.drawString(graphics, capitalize(GameCanvas.playerName), n2, 169);
            }
            // The keyboard overlay appears only once more than 2 letters are committed.
            if (this.comboCount > 2) {
                GameCanvas.keyboardSprite.draw(graphics, 0, 0);
            }
            if (!this.loadDone) {
                this.dialogSprite.drawString(graphics, new StringBuffer().append("").append(this.currentChar).toString(), n2 + a2, 169);
                graphics.drawLine(n2 + a2, 189, n2 + a2 + GameCanvas.font.stringWidth(new StringBuffer().append("").append(this.currentChar).toString()), 189);
            }
        }
        else {
            int n3 = 211;
            int n4 = 0;
            graphics.setClip(60, 211, 120, 48);
            this.fillBlack(graphics);
            this.drawBackdrop(graphics);
            graphics.setClip(0, 0, 240, 320);
            for (int j = 0; j < 2; ++j) {
                final int a3 = GameCanvas.font.stringWidth(GameCanvas.messages[GameCanvas.bonusItemIds[j]]);
                GameCanvas.font.drawString(graphics, GameCanvas.messages[GameCanvas.bonusItemIds[j]], 120 - (a3 >> 1), n3);
                if (this.bottomEdge == j) {
                    this.drawSelectionArrows(graphics, 0, (240 - a3 >> 1) - 16, n3, (240 + a3 >> 1) + 16);
                }
                n3 += 24;
            }
            this.tickAnimation(5);
        }
        if (this.firstFrame2) {
            if (!this.nameEntry) {
                final StringBuffer sb = new StringBuffer();
                sb.append("3 - 9 ");
                sb.append(GameCanvas.messages[46]);
                final String string = sb.toString();
                final int n5 = GameCanvas.font.stringWidth(string);
                graphics.drawLine(120 - (n5 >> 1), 236, 120 + (n5 >> 1), 236);
                // split the hint after its last '.' into two centred lines
                final int n6 = string.lastIndexOf(46);
                final String substring = string.substring(0, n6 + 1);
                GameCanvas.font.drawString(graphics, substring, 120 - (GameCanvas.font.stringWidth(substring) >> 1), 239);
                final String substring2 = string.substring(n6 + 2, string.length());
                GameCanvas.font.drawString(graphics, substring2, 120 - (GameCanvas.font.stringWidth(substring2) >> 1), 260);
                drawLevelLabels(graphics, (this.comboCount > 2) ? 34 : 40, 35);
            }
            else {
                // A saved name shorter than 3 letters is replaced by "XZY", both on screen and in
                // defaultName.
                if (this.defaultName.length() < 3) {
                    this.defaultName = "XZY";
                }
                this.dialogSprite.drawString(graphics, new StringBuffer().append("''").append(this.defaultName).append("''").toString(), 120 - (this.dialogSprite.stringWidth(new StringBuffer().append("''").append(this.defaultName).append("''").toString()) >> 1), 169);
                drawLevelLabels(graphics, 34, 35);
            }
            this.firstFrame2 = false;
        }
        GameCanvas.needsRedraw = true;
    }
    
    /**
     * Upper-cases the first letter and lower-cases the rest, so "jOHN" gives "John". A string of 0
     * or 1 characters is only upper-cased.
     */
    private String capitalize(final String s) {
        if (s.length() <= 1) {
            return s.toUpperCase();
        }
        final StringBuffer sb = new StringBuffer();
        final String upperCase = s.toUpperCase();
        sb.append(upperCase.charAt(0));
        final String lowerCase = upperCase.toLowerCase();
        sb.append(lowerCase.substring(1, lowerCase.length()));
        return sb.toString();
    }
    
    /**
     * Commits a pending letter after 1000 ms without another press, unless the name already has 9
     * letters. comboCount counts committed letters, so the ninth letter locks input.
     */
    private void autoCommitChar() {
        if (this.lastKeyPressed > -1 && System.currentTimeMillis() - keyPressTime > 1000L && GameCanvas.playerName.length() != 9) {
            this.cursorY = 0;
            this.cursorX = 0;
            GameCanvas.playerName = new StringBuffer().append(GameCanvas.playerName).append(this.currentChar).toString();
            this.currentChar = ' ';
            this.comboCount++;
            this.lastKeyPressed = -1;
            if (this.comboCount > 8) {
                this.loadDone = true;
            }
            keyPressTime = -1L;
            GameCanvas.needsRedraw = true;
        }
    }
    
    /**
     * Key handling for both name screens: typing a new name, or, when nameEntry is set, choosing
     * between the saved name and a new one.
     */
    private void handleAction() {
        GameCanvas.needsRedraw = true;
        if (!this.nameEntry) {
            if (GameCanvas.lastKey != 12) {
                // Confirming needs at least 3 letters with the keyboard hidden. Any pending letter
                // is added before saving.
                if ((GameCanvas.lastKey == 17 || GameCanvas.lastKey == 6) && !GameCanvas.keyboardShown && GameCanvas.playerName.length() > 2) {
                    if (this.lastKeyPressed != -1) {
                        this.cursorY = 0;
                        this.cursorX = 0;
                        GameCanvas.playerName = new StringBuffer().append(GameCanvas.playerName).append(this.currentChar).toString();
                    }
                    this.currentChar = ' ';
                    // Set before persistGame so the flag is written into the record.
                    this.fromSaved = true;
                    this.persistGame(true);
                    if (this.bonusAvailable) {
                        this.submitName();
                    }
                    else {
                        this.clearBackground();
                        this.setState(18);
                    }
                    // Dropped so the next name screen reloads it and shows it again.
                    GameCanvas.keyboardSprite = null;
                }
                else if (GameCanvas.lastKey == 19) {
                    // Back restores the saved name and clears all typing state.
                    this.setCooldown(3);
                    GameCanvas.playerName = this.defaultName;
                    this.cursorY = 0;
                    this.cursorX = 0;
                    this.currentChar = ' ';
                    this.comboCount = 0;
                    this.lastKeyPressed = -1;
                    this.loadDone = false;
                    if (this.fromSaved) {
                        this.nameEntry = true;
                        this.firstFrame2 = true;
                    }
                    else {
                        this.setState(8);
                    }
                }
                else if (GameCanvas.lastKey == 14 && this.comboCount > 2) {
                    GameCanvas.keyboardShown = false;
                    GameCanvas.keyboardSprite.setAnimation(1, 120, 208, true);
                }
                else if (GameCanvas.lastKey == 13) {
                    GameCanvas.keyboardShown = true;
                    GameCanvas.keyboardSprite.setAnimation(0, 120, 208, true);
                }
                else {
                    this.pressDigit(GameCanvas.lastKey);
                }
            }
            else if (GameCanvas.playerName.length() > 0) {
                // At 9 letters the keyboard had been hidden, so it is shown again. At 3 letters
                // the screen is fully redrawn, because the hint, the keyboard and the labels
                // depend on having more than 2 letters.
                if (GameCanvas.playerName.length() == 9) {
                    GameCanvas.keyboardShown = true;
                    GameCanvas.keyboardSprite.setAnimation(0, 120, 208, true);
                }
                else if (GameCanvas.playerName.length() == 3) {
                    this.firstFrame2 = true;
                }
                this.loadDone = false;
                if (this.lastKeyPressed == -1) {
                    GameCanvas.playerName = GameCanvas.playerName.substring(0, GameCanvas.playerName.length() - 1);
                    --this.comboCount;
                }
                this.lastKeyPressed = -1;
                this.currentChar = ' ';
                this.cursorY = 0;
            }
        }
        else if (GameCanvas.lastKey == 18 || GameCanvas.lastKey == 17 || GameCanvas.lastKey == 6) {
            playTrack(8);
            // Option 0 keeps the saved name; option 1 clears it and switches to typing.
            if (this.bottomEdge == 0) {
                this.fromSaved = true;
                GameCanvas.playerName = this.defaultName;
                this.persistGame(true);
                if (this.bonusAvailable) {
                    this.submitName();
                }
                else {
                    this.clearBackground();
                    this.setState(18);
                }
            }
            else {
                this.setCooldown(3);
                GameCanvas.playerName = "";
                this.nameEntry = false;
                this.loadDone = false;
                this.firstFrame2 = true;
            }
        }
        else if (GameCanvas.lastKey == 19) {
            this.setState(8);
        }
        else if (GameCanvas.lastKey == 13 || GameCanvas.lastKey == 14 || GameCanvas.lastKey == 3 || GameCanvas.lastKey == 9) {
            if (this.bottomEdge == 0) {
                this.bottomEdge = 1;
            }
            else {
                this.bottomEdge = 0;
            }
        }
    }
    
    /**
     * Multi-tap entry. Keys 1 to 10 pick row n - 1 of charTable, and repeated presses of the same
     * key cycle through that row. currentChar is the pending letter and is not yet part of
     * playerName.
     */
    public final void pressDigit(final int n) {
        if (this.loadDone) {
            return;
        }
        // Pressing a different key commits the pending letter first; reaching 9 letters hides the
        // keyboard.
        if (this.lastKeyPressed != n && this.lastKeyPressed > -1 && n >= 1 && n <= 10) {
            this.cursorX = 0;
            GameCanvas.playerName = new StringBuffer().append(GameCanvas.playerName).append(this.currentChar).toString();
            ++this.comboCount;
            this.cursorY = 0;
            keyPressTime = -1L;
            if (GameCanvas.playerName.length() == 9) {
                GameCanvas.keyboardShown = false;
                GameCanvas.keyboardSprite.setAnimation(1, 120, 208, true);
            }
        }
        // 9 letters is the limit. From here loadDone blocks further input until a deletion clears
        // it.
        if (GameCanvas.playerName.length() >= 9) {
            this.lastKeyPressed = -1;
            this.loadDone = true;
            return;
        }
        if (n >= 1 && n <= 10) {
            this.lastKeyPressed = n;
            keyPressTime = System.currentTimeMillis();
            // cursorX holds the letter count of the current key. It is zero only when no letter is
            // pending, so it is read once for each new key.
            if (this.cursorX == 0) {
                this.cursorX = GameCanvas.charTable[n - 1].length;
                GameCanvas.frameTicks = 0;
            }
            // Falls back to the key's first letter if the cycle position is past the end of its
            // row.
            try {
                this.currentChar = GameCanvas.charTable[n - 1][this.cursorY];
            }
            catch (Exception ex) {
                this.currentChar = GameCanvas.charTable[n - 1][0];
            }
            // Wraps the cycle, so a 3-letter key goes 0, 1, 2, 0.
            ++this.cursorY;
            if (this.cursorY >= this.cursorX) {
                this.cursorY = 0;
            }
        }
    }
    
    private void clearBackground() {
        this.backgroundImage2 = null;
    }
    
    /**
     * The first call clears all 40 enemy slots to -1 and marks the data as loaded. It also resets
     * wrappedText so the next text screen wraps its message again. Later calls only set lifeCount
     * to 1.
     */
    private void submitName() {
        if (this.dataLoaded) {
            GameCanvas.lifeCount = 1;
        }
        else {
            GameCanvas.lifeCount = 2;
            for (int i = 0; i < 40; ++i) {
                GameCanvas.enemyX[i] = -1;
                GameCanvas.enemyY[i] = -1;
                GameCanvas.enemyState[i] = -1;
            }
            this.dataLoaded = true;
            GameCanvas.wrappedText = null;
        }
        this.setState(9);
    }
    
    private void drawRanking(final Graphics graphics) {
        this.fillBlack(graphics);
        GameCanvas.font.drawTextBlock(graphics, GameCanvas.messages[50], 0, 278, 240, 0, 15, 3);
        drawLevelLabels(graphics, 40, 40);
        if (this.comboCount3++ < 0) {
            GameCanvas.needsRedraw = true;
            return;
        }
        // Loading happens on later frames, after this screen has been drawn: frame 2 loads fonts
        // and the board, and frame 4 loads the /ep sprite and picks the next state.
        final int frameTicks = GameCanvas.frameTicks + 1;
        GameCanvas.frameTicks = frameTicks;
        if (frameTicks >= 2) {
            if (GameCanvas.frameTicks == 2) {
                this.loadFonts();
            }
            else if (GameCanvas.frameTicks == 4) {
                loadOffsetTable("/ep");
                this.buttonSprite = createSpriteNoFlag(0, 0, null);
                clearResourceTable();
                if (this.bonusAvailable) {
                    int n = 0;
                    for (int i = 0; i < 20; ++i) {
                        if (this.boardCells[i] != 0) {
                            ++n;
                        }
                    }
                    // The first time all 20 cells are filled, the count is stored so this branch
                    // runs only once, and lifeCount 8 starts with a fresh timestamp.
                    if (n == 20 && this.cellLeft != 20) {
                        this.cellLeft = n;
                        GameCanvas.keyPressTime = System.currentTimeMillis();
                        GameCanvas.lifeCount = 8;
                        this.hasLoadedTiles = true;
                    }
                    else {
                        GameCanvas.lifeCount = 1;
                    }
                    this.setState(9);
                    this.countFilledRows();
                }
                else {
                    this.setState(8);
                }
            }
            GameCanvas.awaitingInput = false;
            GameCanvas.gameStarted2 = true;
            this.blinkToggle = true;
            GameCanvas.needsRedraw = true;
        }
        else {
            GameCanvas.needsRedraw = true;
        }
    }
    
    private void loadFonts() {
        if (this.alphabetSprite == null) {
            loadOffsetTable("/igms");
            this.alphabetSprite = createSpriteNoFlag(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:");
            clearResourceTable();
            loadOffsetTable("/igp");
            this.buttonSprite2 = createSpriteNoFlag(0, 0, null);
            clearResourceTable();
        }
        if (this.boardSprite == null) {
            this.loadBoard();
        }
    }
    
    private void loadBackSprite() {
        if (this.abSprite == null) {
            this.loadFonts();
            loadOffsetTable("/ab");
            this.abSprite = createSpriteNoFlag(0, 0, null);
            clearResourceTable();
        }
    }
    
    private void persistGame(final boolean b) {
        try {
            this.recordStore = RecordStore.openRecordStore("DOND", true);
            final RecordEnumeration enumerateRecords = this.recordStore.enumerateRecords(null, null, false);
            if (b) {
                // Digit count of the running total. It sizes the record and is stored so the read
                // knows how many bytes to parse.
                final int length = new StringBuffer().append("").append(GameCanvas.animationStart).toString().length();
                this.defaultName = capitalize(GameCanvas.playerName);
                // Name entry keeps the name at most 9 letters; a longer name would make the
                // padding negative and overlap the total.
                GameCanvas.lastLevel = this.defaultName.length();
                // 2 flags, 20 board cells and 4 records of 8 bytes, 3 shorts, a 9-byte name slot, then the total as text
                final byte[] array = new byte[209 + length];
                int writeLong = 0 + 1;
                array[0] = (byte)(this.fromSaved ? 1 : 0);
                array[writeLong++] = (byte)(this.exitRequested ? 1 : 0);
                for (int i = 0; i < 20; ++i) {
                    writeLong = writeLong(array, writeLong, this.boardCells[i]);
                }
                // Field order here must match the reads below: four 8-byte values, then caseTotal,
                // the name length and the digit count of the total as shorts, then the name
                // followed by (9 - length) skipped bytes. The total therefore always starts at
                // offset 209, so a total of 1234 gives a 213-byte record.
                final int n = writeString(array, writeShort(array, writeShort(array, writeShort(array, writeLong(array, writeLong(array, writeLong(array, writeLong(array, writeLong, this.maxA), this.minA), this.maxB), this.minB), GameCanvas.caseTotal), GameCanvas.lastLevel), length), this.defaultName) + (9 - GameCanvas.lastLevel);
                writeString(array, n, new StringBuffer().append("").append(GameCanvas.animationStart).toString());
                // Only the first record in the store is ever read or written; later saves
                // overwrite it in place.
                if (enumerateRecords.hasNextElement()) {
                    final int nextRecordId = enumerateRecords.nextRecordId();
                    this.recordStore.setRecord(nextRecordId, array, 0, array.length);
                }
                else {
                    this.recordStore.addRecord(array, 0, array.length);
                }
            }
            else if (enumerateRecords.hasNextElement()) {
                int readLong = 0;
                final int nextRecordId2 = enumerateRecords.nextRecordId();
                final byte[] record = this.recordStore.getRecord(nextRecordId2);
                this.fromSaved = (record[readLong++] != 0);
                this.exitRequested = (record[readLong++] != 0);
                for (int j = 0; j < 20; ++j) {
                    this.boardCells[j] = readLong(record, readLong);
                    readLong += 8;
                }
                this.maxA = readLong(record, readLong);
                readLong += 8;
                this.minA = readLong(record, readLong);
                readLong += 8;
                this.maxB = readLong(record, readLong);
                readLong += 8;
                this.minB = readLong(record, readLong);
                readLong += 8;
                GameCanvas.caseTotal = readShort(record, readLong);
                readLong += 2;
                GameCanvas.lastLevel = readShort(record, readLong);
                readLong += 2;
                final int shortVal = readShort(record, readLong);
                readLong += 2;
                final String stringVal = readString(record, readLong, GameCanvas.lastLevel);
                GameCanvas.playerName = stringVal;
                this.defaultName = stringVal;
                // Skips the whole 9-byte name slot whatever the name's length, mirroring the
                // padding on write.
                readLong += 9;
                // An empty or non-numeric field throws here; the catch below ignores it and keeps
                // the fields already read.
                GameCanvas.animationStart = Long.parseLong(readString(record, readLong, shortVal));
            }
            enumerateRecords.destroy();
        }
        catch (Exception ex) {}
        try {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            }
        }
        catch (Exception ex2) {}
    }
    
    /**
     * Advances the selection in row n from column n2 to the next empty cell, wrapping from column
     * 4 to column 0. It must start from the current selection (rowIndex, colIndex). Coming back to
     * that cell means the row is full, so recursion goes at most five deep.
     */
    private void findEmptySlot(final int n, final int n2) {
        final int n3 = n * 5 + n2;
        int n4;
        if (n3 + 1 > n * 5 + 4) {
            n4 = 0;
        }
        else {
            n4 = n2 + 1;
        }
        if (this.boardCells[n4 + n * 5] == 0) {
            // The level is (row + 1) * column, so row 1, column 2 gives 4.
            GameCanvas.currentLevel = (n + 1) * n4;
            GameCanvas.colIndex = n4;
            GameCanvas.rowIndex = n;
        }
        else if (GameCanvas.rowIndex == n && GameCanvas.colIndex == n4) {
            // A full last row leaves the selection on the final cell, level 20, instead of moving
            // past row 3.
            if (n == 3) {
                GameCanvas.currentLevel = 20;
                GameCanvas.colIndex = 4;
                GameCanvas.rowIndex = 3;
            }
            else {
                // A full row moves to column 0 of the next row; from row 0 this gives level 6.
                GameCanvas.currentLevel = (n + 1) * 5 + 1;
                GameCanvas.colIndex = 0;
                GameCanvas.rowIndex = n + 1;
            }
        }
        else {
            this.findEmptySlot(n, n4);
        }
    }
    
    /**
     * Ends a round with the amount in bet. It records the amount on the board, adds it to the
     * running total and to the min/max pair for the accepted or declined case, then saves.
     */
    public final void finishRound2() {
        if (this.bonusAvailable) {
            // The cell keeps bet / 100 only if that reaches the bestRanks threshold for this level
            // and is not below the value already stored. currentLevel is 1-based.
            if (this.bet / 100 >= GameCanvas.bestRanks[GameCanvas.currentLevel - 1] && this.bet / 100 >= this.boardCells[GameCanvas.currentLevel - 1]) {
                this.boardCells[GameCanvas.currentLevel - 1] = this.bet / 100;
            }
            // Once cellLeft is 20 the selection no longer moves.
            if (this.boardCells[GameCanvas.currentLevel - 1] != 0 && this.cellLeft != 20) {
                this.findEmptySlot(GameCanvas.rowIndex, GameCanvas.colIndex);
            }
        }
        // The total is kept in hundreds in animationStart, with the part under 100 in caseTotal. A
        // bet of 250 adds 2. Bets of 80 then 45 leave caseTotal at 25 and carry 1.
        if (this.bet >= 100) {
            GameCanvas.animationStart += this.bet / 100;
        }
        else {
            GameCanvas.caseTotal += this.bet;
            if (GameCanvas.caseTotal >= 100) {
                GameCanvas.caseTotal -= 100;
                ++GameCanvas.animationStart;
            }
        }
        if (this.dealAccepted) {
            // While the pair is still zero, the first bet seeds both ends.
            if (this.minB == 0 && this.minB == 0) {
                this.maxB = this.bet;
                this.minB = this.bet;
            }
            else if (this.bet > this.maxB) {
                this.maxB = this.bet;
            }
            else if (this.bet < this.minB) {
                this.minB = this.bet;
            }
        }
        else if (this.maxA == 0 && this.maxA == 0) {
            this.maxA = this.bet;
            this.minA = this.bet;
        }
        else if (this.bet > this.maxA) {
            this.maxA = this.bet;
        }
        else if (this.bet < this.minA) {
            this.minA = this.bet;
        }
        this.persistGame(true);
    }
    
    // Writes eight little-endian bytes; int shifts wrap at 32, so the upper four repeat the lower four.
    public static final int writeLong(final byte[] array, int n, final int n2) {
        array[n++] = (byte)(n2 & 0xFF);
        array[n++] = (byte)((n2 >>> 8) & 0xFF);
        array[n++] = (byte)((n2 >>> 16) & 0xFF);
        array[n++] = (byte)((n2 >>> 24) & 0xFF);
        array[n++] = (byte)((n2 >>> 32) & 0xFF);
        array[n++] = (byte)((n2 >>> 40) & 0xFF);
        array[n++] = (byte)((n2 >>> 48) & 0xFF);
        array[n++] = (byte)((n2 >>> 56) & 0xFF);
        return n;
    }
    
    public static final int writeShort(final byte[] array, int n, final int n2) {
        array[n++] = (byte)(n2 & 0xFF);
        array[n++] = (byte)((n2 >>> 8) & 0xFF);
        return n;
    }
    
    public static final int readLong(final byte[] array, int n) {
        // Reverses writeLong. Java masks an int shift count to five bits, so "<< 32" acts as "<<
        // 0" and so on up to "<< 56" acting as "<< 24". The upper four bytes, which writeLong
        // filled with copies of the lower four, are ORed onto identical bits, so the stored int
        // comes back unchanged.
        return (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | (array[n++] & 0xFF) << 24 | (array[n++] & 0xFF) << 32 | (array[n++] & 0xFF) << 40 | (array[n++] & 0xFF) << 48 | (array[n] & 0xFF) << 56;
    }
    
    public static final int readShort(final byte[] array, int n) {
        return (array[n++] & 0xFF) | (array[n] & 0xFF) << 8;
    }
    
    public static final int writeString(final byte[] array, int n, final String s) {
        final byte[] bytes = s.getBytes();
        for (int i = 0; i < s.length(); ++i) {
            array[n++] = bytes[i];
        }
        return n;
    }
    
    public static final String readString(final byte[] array, final int n, final int n2) {
        return new String(array, n, n2);
    }
    
    /**
     * If opening fails, recordStore stays null. The save or load then fails inside its own catch
     * and leaves highScores as it was.
     */
    private void persistScores(final boolean b) {
        try {
            this.recordStore = RecordStore.openRecordStore("AMT", true);
        }
        catch (Exception ex) {}
        if (b) {
            this.saveScores();
        }
        else {
            this.loadScores();
        }
        try {
            if (this.recordStore != null) {
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            }
        }
        catch (Exception ex2) {}
    }
    
    private void saveScores() {
        try {
            // 20 scores of 8 bytes each.
            final byte[] array = new byte[160];
            int n = 0;
            for (int i = 0; i < 20; ++i) {
                n = writeLong(array, n, GameCanvas.highScores[i]);
            }
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(array, 0, array.length);
            }
            else {
                this.recordStore.setRecord(1, array, 0, array.length);
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * An empty store gives 20 entries of -1. Otherwise the 20 values are read from record 1, eight
     * bytes each.
     */
    private void loadScores() {
        try {
            if (this.recordStore.getNumRecords() == 0) {
                for (int i = 0; i < 20; ++i) {
                    GameCanvas.highScores[i] = -1;
                }
            }
            else {
                final byte[] record = this.recordStore.getRecord(1);
                int n = 0;
                for (int j = 0; j < 20; ++j) {
                    GameCanvas.highScores[j] = readLong(record, n);
                    n += 8;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    private void drawLogo(final Graphics graphics) {
        this.fillBlack(graphics);
        if (this.logoSprite == null) {
            loadOffsetTable("/gl");
            this.logoSprite = createSpriteNoFlag(0, 0, null);
            clearResourceTable();
        }
        this.logoSprite.drawFrame(graphics, 0, 120, 160, 0, 0, 0);
    }
    
    private void drawBackground2(final Graphics graphics) {
        this.fillBlack(graphics);
        if (this.backgroundImage2 != null) {
            graphics.drawImage(this.backgroundImage2, 120, 160, 3);
        }
    }
    
    private void drawOverlay(final Graphics graphics) {
        this.fillBlack(graphics);
        if (this.backgroundImage2 != null) {
            graphics.drawImage(this.backgroundImage2, 120, 160, 3);
        }
    }
    
    private void drawHelpScreen2(final Graphics graphics) {
        this.fillBlack(graphics);
        if (GameCanvas.wrappedText == null) {
            GameCanvas.wrappedText = GameCanvas.font.wrapText(GameCanvas.messages[52], 240);
            GameCanvas.keyPressTime = System.currentTimeMillis();
        }
        this.drawLines(graphics, GameCanvas.wrappedText, 15, 3, GameCanvas.font, false);
    }
    
    /**
     * Draws the lines centred around y = 160. With 3 lines, n = 15 and n2 = 3, the first line sits
     * at 160 - 18 - 7 = 135; with 4 lines it sits at 160 - 36 = 124.
     */
    private void drawLines(final Graphics graphics, final String[] array, final int n, final int n2, final Sprite sprite, final boolean b) {
        int n3 = 0;
        int n4 = 0;
        int n5;
        // centre the block of lines vertically around y = 160
        if (array.length % 2 == 1) {
            n5 = 160 - ((array.length - 1) * (n + n2) >> 1) - (n >> 1);
        }
        else {
            n5 = 160 - (array.length * (n + n2) >> 1);
        }
        for (int i = 0; i < array.length; ++i) {
            // In state 15 nothing is drawn, but line positions still advance.
            if (GameCanvas.nextState != 15) {
                if (GameCanvas.nextState == 9 && GameCanvas.lifeCount == 6 && this.finalWin && i == 0) {
                    if (GameCanvas.ammo2 < 5) {
                        GameCanvas.font.colorMode = 1;
                    }
                    GameCanvas.font.drawString(graphics, "CONGRATULATIONS!", 30, n5 - 5);
                    // Reset right away so later text uses the normal colour.
                    GameCanvas.font.colorMode = 0;
                }
                else {
                    sprite.drawTextBlock(graphics, array[i], b ? 4 : 0, n5, 240, 320, n, b ? 20 : 17);
                }
            }
            n5 += 15 + n2;
        }
    }
    
    private void drawCredits(final Graphics graphics) {
        this.fillBlack(graphics);
        if (GameCanvas.wrappedText == null) {
            GameCanvas.wrappedText = GameCanvas.font.wrapText(GameCanvas.messages[51], 240);
            GameCanvas.keyPressTime = System.currentTimeMillis();
        }
        this.drawLines(graphics, GameCanvas.wrappedText, 15, 3, GameCanvas.font, false);
    }
    
    /**
     * After the first frame, only the option area (x 60 to 180, y 160 to 208) is cleared each
     * frame. The two rows are 24 pixels apart.
     */
    private void drawChoiceScreen(final Graphics graphics) {
        int n = 0;
        int n2 = 160;
        int n3 = 0;
        if (this.firstFrame2) {
            this.fillBlack(graphics);
            // This parses as (240 - width) >> 1, because minus binds tighter than shift, which
            // gives the left edge of a centred string.
            GameCanvas.font.drawString(graphics, GameCanvas.messages[22], 240 - GameCanvas.font.stringWidth(GameCanvas.messages[22]) >> 1, 112);
            drawLevelLabels(graphics, 34, 40);
            this.firstFrame2 = false;
        }
        else {
            graphics.setClip(60, 160, 120, 48);
            this.fillBlack(graphics);
            graphics.setClip(0, 0, 240, 320);
        }
        for (int i = 0; i < 2; ++i) {
            final int a = GameCanvas.font.stringWidth(GameCanvas.messages[GameCanvas.bonusItemIds[i]]);
            GameCanvas.font.drawString(graphics, GameCanvas.messages[GameCanvas.bonusItemIds[i]], 120 - (a >> 1), n2);
            if (this.bottomEdge == i) {
                this.drawSelectionArrows(graphics, 0, (240 - a >> 1) - 16, n2, (240 + a >> 1) + 16);
            }
            n2 += 24;
        }
        this.tickAnimation(5);
        GameCanvas.needsRedraw = true;
    }
}
