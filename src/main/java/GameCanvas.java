import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that drives itself from its own thread (Runnable) and receives media Player events. Most
 * state is static, so it is shared by every instance and outlives any one canvas.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static boolean paused = false;
    public boolean hidden = true;
    public boolean shown = false;
    public static boolean needsRedraw = true;
    public static boolean exitRequested = false;
    public long frameTime = 0L;
    public static int frameCount = 0;
    public static int lastKey = -1;
    public static int previousKey = -1;
    public static int keyRepeatStart = -500;
    public static int keyRepeatCount = 0;
    /**
     * bounceFrames and bounceDelays are read at the same index and must stay the same length (5).
     */
    public static final int[] bounceFrames = {2, 30, 31, 30, 2};
    public static final int[] bounceDelays = {1, 1, 10, 1, 1};
    public static final int[] introFrames = {22, 21, 2};
    public static final int[] blinkFrames = {2, 2, 2};
    /**
     * blinkFrames2 and blinkDurations are parallel, with 14 entries each. Adding a frame means
     * adding its duration too.
     */
    public static final int[] blinkFrames2 = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    public static final int[] blinkDurations = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    /**
     * The five ammo arrays are indexed together and each holds 3 slots.
     */
    public static final int[] ammoCounts = {0, 0, 0};
    public static final int[] maxAmmo = {5, 5, 5};
    public static final int[] ammoTimers = {0, 0, 0};
    public static final int[] ammoPhases = {0, 0, 0};
    public static final int[] maxAmmoReload = {5, 5, 5};
    public static int cellSize;
    public static int cellSpacing;
    public static int startLives;
    public static int menuState;
    public static int previousMenuState;
    public static int menuTimer;
    private static int loadStep;
    private int loadProgress = 0;
    private static boolean firstLoad;
    public static int tickCount;
    public int scrollY;
    public boolean scrolling = false;
    public boolean firstFrame = true;
    public boolean visible = true;
    private int animPhase = 1;
    public static int colorIndex;
    public boolean bounceDown = false;
    public boolean exiting = false;
    public boolean listVisible = false;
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
    public static int savedLevelIndex;
    public int health;
    public static int energy;
    public int lineSpacing = 12;
    public static int tableIndex;
    public static int panelWidth;
    public static final int[] palette;
    public int slideY = -85;
    public boolean slideActive = true;
    private int animStep = 0;
    public Graphics currentGraphics = null;
    public boolean inputLocked = false;
    public boolean overlayHidden = false;
    public static int scoreIndex;
    public static int visibleRows;
    public int comboCount = 0;
    private static int cameraX;
    private static int cameraY;
    private static int dragStartX;
    private static int dragStartY;
    private boolean actionHeld = false;
    private boolean hasLost = false;
    private int lastRandomA = 0;
    private int lastRandomB = 0;
    private int bulletCount = 0;
    private int enemyTotal;
    private static Sprite arrowSprite;
    public boolean hasSave = false;
    private static Sprite cursorSprite;
    public static int unlockedCount;
    private static String[] aboutLines;
    public Sprite buttonSprite = null;
    private Sprite altSprite = null;
    private static int barBorderColor;
    private static int barFillColor;
    private static int introStep;
    public static final int[] menuLevelIds;
    public static final int[] shopItemIds;
    public static final int[] bonusItemIds;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewX;
    private static int viewY;
    private static final int[] buttonColors;
    private static int pressStartX;
    public static int arrowOffset;
    public static boolean arrowDirection;
    private static boolean gameStarted;
    private static int blinkTick;
    public boolean cheatEntered;
    public int[] cheatSequence;
    public int cheatProgress;
    public boolean optionSound;
    public boolean optionVibration;
    public boolean optionHints;
    public boolean optionConfirm;
    public boolean optionFast;
    public int selectedOption;
    public int optionCount;
    public static final int[] difficultyLevels;
    public static final int[] menuItemsGuest;
    public boolean menuEnabled;
    public int[] menuItems;
    public static int menuCounter;
    public boolean menuOpen;
    public boolean menuFirstOpen;
    private static int bottomBarY;
    public String[] menuStrings;
    public int menuScroll;
    public int menuSelection;
    public static int[] highScores;
    public int softKeyLayout;
    public boolean nameEntry;
    public boolean nameConfirmed;
    public char currentChar;
    public static String enteredName;
    public static final char[][] charTable;
    public int charKey;
    public int charIndex;
    public int cursorPos;
    public int lastCharKey;
    private RecordStore recordStore;
    private int recordId;
    private boolean dealAccepted;
    private boolean fromSaved;
    private int[] boardCells;
    private int bankerMax;
    private int bankerMin;
    private int offerMax;
    private int offerMin;
    private String defaultName;
    private static int inputScheme;
    public static long animationStart;
    public static int caseTotal;
    public Sprite offerSprite;
    public static final int[][] comboTable;
    public static final int[] rankScores;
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
    public static int enemyTimer;
    public static int healthLimit;
    public static int batchCount;
    public static int nextLevel;
    public Sprite backgroundSprite2;
    public boolean bonusEarned;
    public boolean bonusAvailable;
    public boolean showResult;
    public int cellLeft;
    private int animTick;
    private int animFrame;
    public boolean cheatAllOn;
    public boolean unlockAll;
    public int[] cheatSeqA;
    public int[] cheatSeqB;
    public int cellTop;
    public int cellWidth;
    public int cellHeight;
    public int alarmFrame;
    public int lives;
    public int cursorFrame;
    public String[][] questionLines;
    public String[][] answerTexts;
    public int[] questionIds;
    public int[] answerBase;
    public int[] correctAnswers;
    public int barIndex;
    public int[] answerOrder;
    public boolean levelDone;
    public boolean lastAnswerCorrect;
    public Image backgroundImage;
    public boolean redrawRound;
    public int centerY;
    public int bandHeight;
    public int iconFrame;
    public boolean finalWin;
    public int dropFrame;
    public static final int[] feedbackGood;
    public static final int[] feedbackBad;
    private static int[] barColors;
    private static int lastTouchSlot;
    public String titleText;
    public String dialogText;
    public static int resourceCount;
    public static int[] resourceOffsets;
    public static byte[][] resourceData;
    public static InputStream resourceStream;
    public static String[] messages;
    public static String[] extraMessages;
    public static final int[] soundTypes;
    private Player musicPlayer;
    public int currentTrack;
    public static long stateStartTime;
    private static int inputCooldown;
    public static boolean awaitingInput;
    private static boolean firstStart;
    public static int gameState;
    public static int subState;
    public static int lastState;
    public static boolean musicPlaying;
    public static String[] wrappedText;
    public static String buttonLabel;
    public static int frameTicks;
    public int exitTimer;
    public static Random random;
    public static int levelIndex;
    public static int firstLine;
    public static Sprite font;
    public static final String appVersion;
    private boolean firstPaint;
    private boolean exitConfirmed;
    private boolean hasLoadedTiles;
    public static Image frameImage;
    public static Graphics backGraphics;
    private Sprite boardSprite;
    private Sprite logoSprite;
    private Image logoImage;
    private Sprite alphabetSprite;
    private Sprite cellSprite;
    private Sprite dialogSprite;
    private Sprite cellBackSprite;
    private Sprite largeDigits;
    private Sprite smallDigits;
    private Sprite backdropSprite;
    private Sprite tileSprite;
    private Sprite caseSprite;
    private Sprite hostSprite;
    private Sprite offerPanelSprite;
    private Sprite menuBanner;
    private static Sprite softKeySprite;
    private Sprite panelSprite;
    private static Sprite bannerSprite;
    private static Sprite checkboxSprite;
    private static Sprite titleBackSprite;
    public static Sprite contestantSprite;
    public static Sprite bankerPhoneSprite;
    public static Sprite overlaySprite;
    public static Sprite keypadSprite;
    public static boolean keyboardShown;
    private int dealStep;
    private static boolean introDone;
    private static boolean endingDone;
    private static boolean fadeDone;
    private static boolean cheatChecked;
    private static int deckIndex;
    private static int selectedCase;
    private static int inputRow;
    private static int inputScale;
    private static final int[] levelSpeeds;
    private static int currentSpeed;
    private static String lastMessage;
    private static String lastWarning;
    private int gridRow;
    private int gridCol;
    public static final boolean[] caseOpened;
    public static final boolean[] caseRevealed;
    public static final int[] caseValues;
    public static final int[] caseOrder;
    public static final int[] caseFlags;
    public static final int[] buttonVisibility;
    public static final int[][] boardLayout;
    public static final int[] growthTable;
    public static final int[] prizeValues;
    public static final int[] specialCaseIndexes;
    public static final int[] specialPrizes;
    public static int[] specialDurations;
    public static int[] altLabelIndex;
    public static int[] caseLinks;
    public static final int layoutCount;
    public static int layoutRow;
    private static int cursorMoves;
    private static int cursorRow;
    private static int cursorCol;
    private static int prevRow;
    private static int prevCol;
    public static int comboStreak;
    private static int blinkPhase;
    private static int currentItemIndex;
    private static int highlightFrame;
    private static int animDelay;
    private static byte animDirX;
    private static byte animDirY;
    public static int hintIndex;
    public static int balance;
    public static int bankRound;
    public int offerCount;
    private int offerTimer;
    public static final int bonusPrize;
    public static final int bonusPrizeLow;
    public static final int bonusPrizeHigh;
    public static boolean rewardTaken;
    public static boolean rewardOffered;
    public static boolean firstOffer;
    public static final int[] betSteps;
    public static final int betStepCount;
    public static int betIndex;
    public static int betAmount;
    public static int winnings;
    public static boolean bonusActive;
    public static int pageState;
    public static boolean penaltyActive;
    public static int[] betDigits;
    public static int digitPos;
    public static int betTotal;
    public static boolean dealt;
    public static boolean creditsShown;
    public static boolean messagePending;
    public static int drawCounter;
    public static Sprite resultSprite;
    public static Sprite bankerSprite;
    public static Sprite phoneSprite;
    public static boolean mustExit;
    public static boolean chatOpen;
    public static boolean resultShown;
    public static final int betStepsPerRow;
    public int gridColumns;
    public int gridRows;
    public int gridX;
    public int cellStepX;
    public int cellStepY;
    public int cellGap;
    public int gridTop;
    public static final int[][] pyramidLayout;
    private Sprite leftPanelSprite;
    private Sprite rightPanelSprite;
    public boolean isFirstRun;
    public int lineStartX;
    public int lineStartY;
    public int lineEndX;
    public int lineEndY;
    public static final int[] casePosX;
    public static final int[] casePosY;
    public boolean caseSelected;
    public boolean caseOpening;
    public String displayText;
    public int cellX;
    public int cellY;
    public int cellW;
    public int cellH;
    public Sprite panelBack;
    public Sprite bottomPanel;

    static {
        int[] valueIndexes = {0, 1, 2, 2, 3, 4};
        int[] valueWeights = {1, 1, 2, 2, 1, 1};
        cellSize = 40;
        cellSpacing = 80;
        startLives = 3;
        menuState = 0;
        previousMenuState = menuState;
        menuTimer = 0;
        loadStep = 0;
        firstLoad = true;
        tickCount = 0;
        String[] contestantNames = {"ANDREA", "MARCO", "LORENZO", "LUCA", "FABIO", "SARA", "ANGELA", "GIULIA", "ZAIRA", "VALERIA",
                "STEFANO", "CARLO", "DARIO", "BARBARA", "CHIARA"};
        int[] backgroundColors = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
                -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492,
                -5557469, -5689566, -6149088, -6937315, -6937315};
        int[] highlightColors = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
                -1367806, -3399168};
        colorIndex = 0;
        alternateLayout = true;
        mode = 0;
        animMask = 128;
        animIndex = 0;
        fadeStep = 0;
        fadeTarget = 0;
        lastPlayTime = 0L;
        savedLevelIndex = 0;
        energy = 0;
        panelWidth = 156;
        palette = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
                -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
                -3543932};
        scoreIndex = 0;
        visibleRows = 4;
        cameraX = 0;
        cameraY = 0;
        dragStartX = 0;
        dragStartY = 0;
        String[] charWidthTexts = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7", "6", "6",
                "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5", "6", "6", "7",
                "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4", "4", "4"};
        barBorderColor = -1;
        barFillColor = -30929;
        introStep = 0;
        menuLevelIds = new int[]{9, 10};
        shopItemIds = new int[]{13, 14};
        bonusItemIds = new int[]{41, 42};
        int[] playerOrder = {0, 1, 2, 3};
        viewWidth = 240;
        viewHeight = 269;
        viewX = 0;
        viewY = 0;
        buttonColors = new int[]{-4027866, -2515402, -676045};
        pressStartX = 0;
        arrowOffset = 0;
        arrowDirection = false;
        gameStarted = false;
        blinkTick = 0;
        difficultyLevels = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        menuItemsGuest = new int[]{1, 2, 4, 5, 6, 7, 8};
        menuCounter = 0;
        bottomBarY = 184;
        highScores = new int[20];
        enteredName = "";
        // Laid out like a phone keypad: row n holds the characters of digit key n. Rows are 1, 3
        // or 4 long, so any cycling through a row has to wrap at that row's own length.
        charTable = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        inputScheme = 0;
        animationStart = 0L;
        caseTotal = 0;
        comboTable = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        // rankScores has 20 entries, the same count as highScores and as the rows of comboTable.
        rankScores = new int[]{5000, 10000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 55000, 60000, 65000, 70000,
                75000, 80000, 85000, 90000, 95000, 100000};
        gradientTop = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        gradientBottom = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        barOffsetsX = new int[]{5, 5, 5, 5};
        rowY = new int[]{182, 217, 252, 252};
        barSpeeds = new int[]{5, 5, 5, 5};
        int[] maxLengths = {10, 10, 10, 10};
        int[] maxLengthsY = {187, 222, 257, 257};
        lifeCount = 2;
        // enemyX, enemyY and enemyState are parallel 40-slot arrays.
        enemyX = new int[40];
        enemyY = new int[40];
        enemyState = new int[40];
        enemyTimer = 0;
        healthLimit = 0;
        batchCount = 0;
        nextLevel = 0;
        feedbackGood = new int[]{-13409237, -12855263};
        feedbackBad = new int[]{-65536, -6153959};
        barColors = new int[2];
        lastTouchSlot = 0;
        soundTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1};
        stateStartTime = 0L;
        awaitingInput = false;
        firstStart = true;
        gameState = 0;
        subState = 0;
        lastState = gameState;
        musicPlaying = false;
        buttonLabel = null;
        frameTicks = 0;
        random = new Random();
        levelIndex = 2;
        firstLine = 0;
        font = null;
        // Read from the MIDlet's application properties when this class is first initialised.
        // GloftDOND.instance must already be assigned before anything touches GameCanvas.
        // getAppProperty returns null when the attribute is absent.
        appVersion = ((MIDlet) GloftDOND.instance).getAppProperty("MIDlet-Version");
        frameImage = null;
        backGraphics = null;
        softKeySprite = null;
        bannerSprite = null;
        checkboxSprite = null;
        titleBackSprite = null;
        introDone = false;
        endingDone = false;
        fadeDone = false;
        cheatChecked = false;
        deckIndex = 0;
        selectedCase = -1;
        inputRow = -1;
        inputScale = 1;
        // Static initialisers run in textual order, so levelSpeeds must be assigned before
        // currentSpeed reads levelSpeeds[0] (6). Moving the lines would read a null array.
        levelSpeeds = new int[]{6, 5, 4, 3, 2, 1, 1, 1, 1, 1};
        currentSpeed = levelSpeeds[0];
        lastMessage = null;
        lastWarning = null;
        // The per-case arrays all have 26 slots, matching the entries of prizeValues,
        // altLabelIndex and caseLinks and the ids 1-26 in both board layouts.
        caseOpened = new boolean[26];
        caseRevealed = new boolean[26];
        caseValues = new int[26];
        caseOrder = new int[26];
        caseFlags = new int[26];
        buttonVisibility = new int[]{1, 0, 1, 0, 1, 1};
        // Ids 1 to 26 each appear once. Rows are 4, 5, 4, 5, 4, 4 wide, and the highest ids are in
        // the first row.
        boardLayout = new int[][]{{23, 24, 25, 26}, {18, 19, 20, 21, 22}, {14, 15, 16, 17}, {9, 10, 11, 12, 13}, {5, 6, 7, 8},
                {1, 2, 3, 4}};
        growthTable = new int[]{25, 30, 40, 50, 60, 70, 80, 90, 100, 100};
        // Index 21 holds 0 here. It is the one entry in specialCaseIndexes, and altLabelIndex[21]
        // is 210, the same value as specialDurations[0].
        prizeValues = new int[]{50, 1, 2, 5, 10, 20, 50, 100, 150, 200, 250, 500, 750, 1000, 2000, 3000, 4000, 5000, 10000,
                15000, 20000, 0, 50000, 75000, 100000, 200000};
        specialCaseIndexes = new int[]{21};
        specialPrizes = new int[]{35000};
        specialDurations = new int[]{210};
        altLabelIndex = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 210, -1, -1,
                -1, -1};
        caseLinks = new int[]{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        layoutCount = boardLayout.length;
        layoutRow = 0;
        cursorMoves = 0;
        cursorRow = 0;
        cursorCol = 0;
        prevRow = cursorRow;
        prevCol = cursorCol;
        comboStreak = 0;
        blinkPhase = 0;
        currentItemIndex = 0;
        highlightFrame = 0;
        animDelay = 0;
        animDirX = 1;
        animDirY = 1;
        hintIndex = -1;
        balance = 0;
        bankRound = 0;
        // Must follow the assignment of specialPrizes, because static fields are set in order.
        bonusPrize = specialPrizes[0];
        // With a bonus of 35000 the band is 35000*90/100 = 31500 up to 35000*110/100 = 38500.
        bonusPrizeLow = bonusPrize * 90 / 100;
        bonusPrizeHigh = bonusPrize * 110 / 100;
        rewardTaken = false;
        rewardOffered = false;
        firstOffer = false;
        betSteps = new int[]{50, 50, 500, 5000, 10000, 20000, 30000, 50000};
        betStepCount = betSteps.length;
        betIndex = 0;
        betAmount = 0;
        winnings = 0;
        bonusActive = false;
        pageState = 0;
        penaltyActive = false;
        betDigits = new int[6];
        digitPos = 0;
        betTotal = 0;
        dealt = false;
        creditsShown = false;
        messagePending = false;
        mustExit = false;
        chatOpen = false;
        resultShown = false;
        // Integer division of betStepCount: 8 / 4 = 2. It depends on betSteps and betStepCount
        // being set above.
        betStepsPerRow = betStepCount / 4;
        // Holds the same ids 1 to 26, with rows 6, 5, 6, 5, 4 wide.
        pyramidLayout = new int[][]{{21, 22, 23, 24, 25, 26}, {16, 17, 18, 19, 20}, {10, 11, 12, 13, 14, 15}, {5, 6, 7, 8, 9},
                {1, 2, 3, 4}};
        casePosX = new int[26];
        casePosY = new int[26];
    }

    /**
     * All instance fields are set before the thread is started at the end of the constructor.
     */
    public GameCanvas() {
        (new int[1])[0] = 49;
        (new int[1])[0] = 50;
        (new int[1])[0] = 51;
        cheatEntered = false;
        // 49 and 51 are Canvas.KEY_NUM1 and KEY_NUM3, so the sequence is keys 1, 3, 1.
        cheatSequence = new int[]{49, 51, 49};
        cheatProgress = 0;
        optionSound = false;
        optionVibration = false;
        optionHints = false;
        optionConfirm = false;
        optionFast = false;
        selectedOption = 0;
        optionCount = 0;
        menuEnabled = true;
        menuOpen = false;
        menuFirstOpen = true;
        menuScroll = 0;
        menuSelection = 0;
        softKeyLayout = 0;
        nameEntry = false;
        nameConfirmed = false;
        currentChar = ' ';
        charKey = 0;
        charIndex = 0;
        cursorPos = 0;
        lastCharKey = -1;
        recordStore = null;
        recordId = 0;
        dealAccepted = false;
        fromSaved = false;
        boardCells = new int[20];
        bankerMax = 0;
        bankerMin = 0;
        offerMax = 0;
        offerMin = 0;
        defaultName = "XXX";
        offerSprite = null;
        dataLoaded = false;
        caseTexts = new String[1];
        gridWidth = 0;
        columnCount = 0;
        gridHeight = 0;
        backgroundSprite2 = null;
        bonusEarned = false;
        bonusAvailable = false;
        showResult = false;
        cellLeft = 0;
        animTick = 0;
        animFrame = 0;
        cheatAllOn = false;
        unlockAll = false;
        cheatSeqA = new int[]{2, 2, 10, 8, 4, 12};
        cheatSeqB = new int[]{2, 10, 8, 4, 12, 4};
        cellTop = 0;
        cellWidth = 0;
        cellHeight = 0;
        alarmFrame = 0;
        lives = 0;
        cursorFrame = 12;
        barIndex = 1;
        levelDone = true;
        lastAnswerCorrect = false;
        backgroundImage = null;
        redrawRound = false;
        centerY = 160;
        bandHeight = 0;
        iconFrame = 0;
        finalWin = false;
        dropFrame = 0;
        titleText = null;
        dialogText = null;
        musicPlayer = null;
        currentTrack = -1;
        exitTimer = 0;
        firstPaint = true;
        exitConfirmed = false;
        hasLoadedTiles = false;
        boardSprite = null;
        logoSprite = null;
        logoImage = null;
        alphabetSprite = null;
        cellSprite = null;
        dialogSprite = null;
        cellBackSprite = null;
        largeDigits = null;
        smallDigits = null;
        backdropSprite = null;
        tileSprite = null;
        caseSprite = null;
        hostSprite = null;
        offerPanelSprite = null;
        menuBanner = null;
        panelSprite = null;
        dealStep = 1;
        gridRow = 0;
        gridCol = 0;
        offerCount = 0;
        offerTimer = 0;
        gridColumns = 6;
        gridRows = 5;
        gridX = 0;
        cellStepX = 37;
        cellStepY = 37;
        cellGap = 2;
        gridTop = 50;
        ((Canvas) this).setFullScreenMode(true);
        // The back buffer is static, so only the first canvas creates it. It is a fixed 240x320,
        // whatever size the display reports after full-screen mode. A mutable image from
        // createImage allows getGraphics.
        if (frameImage == null) {
            frameImage = Image.createImage(240, 320);
            backGraphics = frameImage.getGraphics();
            fillBlack(backGraphics);
        }
        // The state and its start time are reset before the thread starts. Otherwise run() could
        // see the state of a previous canvas or a stale timestamp.
        gameState = 0;
        stateStartTime = System.currentTimeMillis();
        // This is started last so that run() sees a fully constructed object. Thread.start orders
        // all earlier writes before the new thread runs.
        new Thread(this).start();
    }

    /**
     * Both edges are inclusive, so a rectangle of width rw matches rw+1 columns. For example,
     * rx=10, rw=5 accepts x from 10 to 15. A zero-size rectangle still matches its own corner
     * point.
     */
    public static final boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
        if (x >= rx && x <= rx + rw && y >= ry && y <= ry + rh) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when any of the four corners of either rectangle lies inside the other, using
     * pointInRect's inclusive edges. Rectangles that only touch along an edge count as
     * intersecting.
     */
    public static final boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (!pointInRect(x1, y1, x2, y2, w2, h2) && !pointInRect(x1 + w1, y1, x2, y2, w2, h2) && !pointInRect(x1, y1 + h1, x2, y2, w2, h2) && !pointInRect(x1 + w1, y1 + h1, x2, y2, w2, h2) && !pointInRect(x2, y2, x1, y1, w1, h1) && !pointInRect(x2 + w2, y2, x1, y1, w1, h1) && !pointInRect(x2, y2 + h2, x1, y1, w1, h1) && !pointInRect(x2 + w2, y2 + h2, x1, y1, w1, h1)) {
            return false;
        }
        return true;
    }

    /**
     * Draws the left and right soft-key labels along the bottom of a 240x320 screen. Each label is
     * centred in a 76-pixel-wide key area.
     */
    public static final void drawLevelLabels(Graphics graphics, int leftIndex, int rightIndex) {
        // Shift binds looser than minus, so this is (76 - width) >> 1. A 40-pixel label gives 18.
        // The shift is arithmetic, so a label wider than 76 gives a negative offset, such as width
        // 81 giving -3. This line reads messages[leftIndex] even when leftIndex is 40, so messages
        // must have an index 40 and font must be non-null.
        int labelX = 76 - font.stringWidth(messages[leftIndex]) >> 1;
        int pad = 0;
        // The soft-key sprite is built once from "/bo" and cached in a static field. The resource
        // table is cleared only after the sprite has been created from it.
        if (softKeySprite == null) {
            loadOffsetTable("/bo");
            softKeySprite = createSpriteNoFlag(0, 0, null);
            clearResourceTable();
        }
        // index 40 means no label on that side
        if (leftIndex != 40) {
            // Frame 3 is anchored at the bottom-left corner (0, 320) and frame 4 at the
            // bottom-right (240, 320). The text is drawn at y 305.
            softKeySprite.paintFrame(graphics, 3, 0, 320, 0, 0, 0);
            font.drawString(graphics, messages[leftIndex], labelX, 305);
        }
        if (rightIndex != 40) {
            // 240 - 76 = 164 is the left edge of the right key area, plus the same centring
            // offset. For example, 164 + 18 = 182 for a 40-pixel label.
            int labelX2 = 240 - 76 + (76 - font.stringWidth(messages[rightIndex]) >> 1);
            softKeySprite.paintFrame(graphics, 4, 240, 320, 0, 0, 0);
            font.drawString(graphics, messages[rightIndex], labelX2, 305);
        }
    }

    /**
     * Draws count lines side by side to thicken a stroke. A count of zero or less draws nothing.
     * x2 is used only by the left slant.
     */
    public final void drawStripedLine(Graphics graphics, int x1, int y1, int x2, int y2, int offset, boolean slantLeft, boolean slantRight, int count) {
        int shiftLeft, shiftRight, step;
        // Each step moves the line one pixel left, raises its top end by one and lowers its bottom
        // end by one. With count 3 the top goes y1, y1-1, y1-2.
        if (slantLeft) {
            for (step = 0; step < count; ++step) {
                graphics.drawLine(x1 - step, y1 - step, x2 - step, y2 + step);
            }
        }
        if (slantRight) {
            // Both ends start at x1 - offset and move one pixel right per step, so these lines
            // share one x per step.
            shiftRight = shiftLeft = x1 - offset;
            for (step = 0; step < count; ++step) {
                graphics.drawLine(shiftLeft + step, y1 - step, shiftRight + step, y2 + step);
            }
        }
    }

    /**
     * Called when the canvas becomes visible again. It restores input and redraw state after being
     * hidden.
     */
    @Override
    public final void showNotify() {
        // hidden starts true, so the first show runs. A second show with no hide in between does
        // nothing.
        if (!this.hidden) {
            return;
        }
        // Only state 6 uses soft-key layout 1. Every other state resets it to 0.
        if (gameState == 6) {
            this.softKeyLayout = 1;
        } else {
            this.softKeyLayout = 0;
        }
        this.firstFrame = true;
        this.hidden = false;
        this.shown = true;
        GameCanvas.paused = false;
        this.firstFrame = true;
        GameCanvas.needsRedraw = true;
        // Drops any key recorded before the canvas was hidden, so it is not seen as still held.
        lastKey = -1;
        GameCanvas.setCooldown(6);
        // States 7 and 8 restart track 3 on return. Other states leave the music as it is.
        if (gameState == 8 || gameState == 7) {
            this.playTrack(3);
        }
    }

}
