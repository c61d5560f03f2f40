import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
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
    public static int lastEngineKey = -1;
    public static int heldKeyCode = -500;
    public static int engineKeyCode = 0;
    /**
     * bounceFrames and bounceDelays are read at the same index and must stay the same length (5).
     */
    public static final int[] bounceFrames = {2, 30, 31, 30, 2};
    public static final int[] bounceDelays = {1, 1, 10, 1, 1};
    public static final int[] introFrames = {22, 21, 2};
    public static final int[] introDelays = {2, 2, 2};
    /**
     * blinkFrames and blinkDurations are parallel, with 14 entries each. Adding a frame means
     * adding its duration too.
     */
    public static final int[] blinkFrames = {2, 16, 17, 18, 17, 18, 17, 18, 17, 16, 21, 22, 21, 2};
    public static final int[] blinkDurations = {8, 4, 6, 2, 2, 2, 2, 2, 6, 2, 2, 60, 4, 20};
    /**
     * The five arrays below each hold 3 slots: the frames and hold times of the phase 3 and phase 4
     * layers, and the frames of the spin layer.
     */
    public static final int[] phase3Frames = {0, 0, 0};
    public static final int[] phase3Delays = {5, 5, 5};
    public static final int[] altSpinFrames = {0, 0, 0};
    public static final int[] phase4Frames = {0, 0, 0};
    public static final int[] phase4Delays = {5, 5, 5};
    public static int revealFrame7Hold;
    public static int revealFrame11Hold;
    public static int revealMidFrameHold;
    public static int previousSubState;
    public static int subStateToResume;
    public static int introPageIndex;
    private static int spinCycleCount;
    private int blinkCycleTimer = 0;
    private static boolean panelRedrawPending;
    public static int introMessageStep;
    public int scrollY;
    public boolean scrolling = false;
    public boolean firstFrame = true;
    public boolean visible = true;
    private int offerGrowthIndex = 1;
    public static int colorIndex;
    public boolean bounceDown = false;
    public boolean exiting = false;
    public boolean listVisible = false;
    public Sprite mainSprite;
    private boolean leftSelected = true;
    public static boolean alternateLayout;
    public static int blinkToggle;
    private static int animMask;
    private static int animIndex;
    private static int spinFrame;
    private static int animHoldTicks;
    private static long lastPlayTime;
    private int pendingTicks = 0;
    public boolean canProceed = false;
    public boolean targetMissed = false;
    public static int promptBlinkCounter;
    public int targetLevel;
    public static int revealHoldLeft;
    public int revealOffsetY = 12;
    public static int revealLabelX;
    public static int revealLabelY;
    public static final int[] palette;
    public int slideX = -85;
    public boolean slideActive = true;
    private int animStep = 0;
    public Graphics currentGraphics = null;
    public boolean inputLocked = false;
    public boolean overlayHidden = false;
    public static int scoreIndex;
    public static int revealOffsetX;
    public int returnLoaderDelay = 0;
    private static int textPanelX;
    private static int textPanelY;
    private static int textPanelWidth;
    private static int textPanelHeight;
    private boolean actionHeld = false;
    private boolean hasLost = false;
    private int lastHintChoice = 0;
    private int lastLoseMessageChoice = 0;
    private int prizeSceneStep = 0;
    private int prizeBannerY;
    private static Sprite prizeBannerSprite;
    public boolean prizeWon = false;
    private static Sprite cutSceneSprite;
    public static int cutSceneKind;
    private static String[] aboutLines;
    public Sprite buttonSprite = null;
    private Sprite altSprite = null;
    private static int barBorderColor;
    private static int barFillColor;
    private static int loadPercent;
    public static final int[] optionsMenuTextIds;
    public static final int[] helpMenuTextIds;
    public static final int[] yesNoTextIds;
    private static int wipeCenterX;
    private static int wipeCenterY;
    private static int wipeHalfWidth;
    private static int wipeHalfHeight;
    private static final int[] buttonColors;
    private static int selectorColorIndex;
    public static int arrowOffset;
    public static boolean arrowDirection;
    private static boolean menuListRedraw;
    private static int blinkTick;
    public boolean cheatEntered;
    public int[] cheatSequence;
    public int cheatProgress;
    public boolean forceFirstOffer;
    public boolean forceBonus;
    public boolean forcePenalty;
    public boolean forceReward;
    public boolean forceGameEnd;
    public int selectedOption;
    public int previousMenuCursor;
    public static final int[] mainMenuWithMoreGames;
    public static final int[] mainMenuNoMoreGames;
    public boolean menuEnabled;
    public int[] menuItems;
    public static int aboutFirstLine;
    public boolean aboutHasPrevPage;
    public boolean aboutHasNextPage;
    private static int helpPageMessage;
    public String[] helpPageLines;
    public int menuScroll;
    public int statsView;
    public static int[] resultHistory;
    public int promptSelection;
    public boolean choosingSavedName;
    public boolean nameConfirmed;
    public char currentChar;
    public static String enteredName;
    public static final char[][] charTable;
    public int charRowLength;
    public int charIndex;
    public int cursorPos;
    public int lastCharKey;
    private RecordStore recordStore;
    private int gameWinnings;
    private boolean dealAccepted;
    private boolean hasSavedName;
    private int[] levelBestWinnings;
    private int noDealMax;
    private int noDealMin;
    private int offerMax;
    private int offerMin;
    private String defaultName;
    private static int savedNameLength;
    public static long totalWonDollars;
    public static int totalWonCents;
    public Sprite moreGamesSprite;
    public static final int[][] levelQuestionTypes;
    public static final int[] levelTargets;
    public static final int[] emptyCellColors;
    public static final int[] clearedCellColors;
    public static final int[] barOffsetsX;
    public static final int[] rowY;
    public static final int[] answerBarX;
    private static int challengeScreen;
    public boolean challengeIntroShown;
    public String[] challengeIntroTexts;
    public static final int[] usedType1Questions;
    public static final int[] usedType2Questions;
    public static final int[] usedType3Questions;
    public int usedType1Count;
    public int usedType2Count;
    public int usedType3Count;
    public static int fullRowCount;
    public static int mapRow;
    public static int mapColumn;
    public static int selectedLevel;
    public Sprite quizSprite;
    public boolean quizStarted;
    public boolean challengeMode;
    public boolean questionBannerShown;
    public int clearedLevelCount;
    private int animTick;
    private int animFrame;
    public boolean cheatAllOn;
    public boolean unlockAll;
    public int[] cheatSeqA;
    public int[] cheatSeqB;
    public int cheatSeqAProgress;
    public int cheatSeqBProgress;
    public int currentQuestion;
    public int questionCount;
    public int correctCount;
    public int cursorFrame;
    public String[][] questionLines;
    public String[][] answerTexts;
    public int[] questionIds;
    public int[] answerBase;
    public int[] correctAnswers;
    public int barIndex;
    public int[] pickedQuestions;
    public boolean awaitingAnswer;
    public boolean lastAnswerCorrect;
    public Image backgroundImage;
    public boolean bannerOpening;
    public int centerY;
    public int bandHeight;
    public int iconFrame;
    public boolean finalWin;
    public int questionScroll;
    public static final int[] feedbackGood;
    public static final int[] feedbackBad;
    private static int[] barColors;
    private static int wrongCount;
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
    public static boolean titleTrackEnded;
    private static boolean firstStart;
    public static int gameState;
    public static int subState;
    public static int lastState;
    public static boolean soundEnabled;
    public static String[] wrappedText;
    public static String buttonLabel;
    public static int frameTicks;
    public int menuCursor;
    public static Random random;
    public static int linesPerPage;
    public static int firstLine;
    public static Sprite font;
    public static final String appVersion;
    private boolean moreGamesEnabled;
    private boolean moreGamesVisited;
    private boolean challengeJustCompleted;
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
    private Sprite presenterSprite;
    private Sprite introBackdrop;
    private Sprite caseSprite;
    private Sprite mainBackdrop;
    private Sprite textBoxSprite;
    private Sprite textBoxTag;
    private static Sprite softKeySprite;
    private Sprite panelSprite;
    private static Sprite briefcaseSprite;
    private static Sprite caseOpenSprite;
    private static Sprite titleBackSprite;
    public static Sprite lowestPrizeReveal;
    public static Sprite specialPrizeReveal;
    public static Sprite topPrizeReveal;
    public static Sprite keypadSprite;
    public static boolean keyboardShown;
    private int dealStep;
    private static boolean roundPanelRising;
    private static boolean cursorBlinkOn;
    private static boolean fadeDone;
    private static boolean roundComplete;
    private static int cursorBlinkStep;
    private static int selectedCase;
    private static int playerCaseNumber;
    private static int roundNumber;
    private static final int[] casesPerRound;
    private static int casesLeftInRound;
    private static String roundTitle;
    private static String casesLeftText;
    private int roundTitleWidth;
    private int casesLeftTextWidth;
    public static final boolean[] caseOpened;
    public static final boolean[] prizeRevealed;
    public static final int[] caseValues;
    public static final int[] boardCaseX;
    public static final int[] boardCaseY;
    public static final int[] rowIndents;
    public static final int[][] boardLayout;
    public static final int[] offerPercents;
    public static final int[] prizeValues;
    public static final int[] specialPrizeIndexes;
    public static final int[] specialPrizes;
    public static int[] specialLabelIds;
    public static int[] altLabelIndex;
    public static int[] prizeUnits;
    public static final int layoutCount;
    public static int longestRowLength;
    private static int maxRowSpan;
    private static int cursorRow;
    private static int cursorCol;
    private static int prevRow;
    private static int prevCol;
    public static int revealProgress;
    private static int blinkPhase;
    private static int openedPrizeIndex;
    private static int offerRevealStep;
    private static int offerLastDigit;
    private static byte openingView;
    private static byte bankerPhase;
    public static int hintIndex;
    public static int currentOffer;
    public static int highestOffer;
    public int offerDigitsShown;
    private int caseOpenFrame;
    public static final int specialPrizeAmount;
    public static final int specialOfferMin;
    public static final int specialOfferMax;
    public static boolean prizeOffered;
    public static boolean prizeAccepted;
    public static boolean takeBackOffer;
    public static final int[] mysteryPrizes;
    public static final int mysteryCaseCount;
    public static int mysteryRow;
    public static int mysteryCol;
    public static int mysteryPick;
    public static boolean mysteryCaseOffer;
    public static int gambleStep;
    public static boolean doubleOrNothingOffer;
    public static int[] betDigits;
    public static int digitPos;
    public static int betTotal;
    public static boolean gambleLeftChosen;
    public static boolean gambleWon;
    public static boolean gambleDecided;
    public static int lastAnimatedDigit;
    public static Sprite digitRevealSprite;
    public static Sprite bankerSprite;
    public static Sprite phoneSprite;
    public static boolean resumeBoardMusic;
    public static boolean chatOpen;
    public static boolean dealAnimDone;
    public static final int mysteryRowCount;
    public int gridColumns;
    public int gridRows;
    public int columnGap;
    public int cellStepX;
    public int cellStepY;
    public int gridLeft;
    public int gridTop;
    public static final int[][] pickLayout;
    private Sprite pickBackdrop;
    private Sprite pickCaseSprite;
    public boolean isFirstRun;
    public int pickGridRow;
    public int pickGridCol;
    public int pickIndex;
    public int prevPickIndex;
    public static final int[] casePosX;
    public static final int[] casePosY;
    public boolean headerShown;
    public boolean headerSliding;
    public String displayText;
    public int headerState;
    public int headerY;
    public int headerBarY;
    public int headerIconTick;
    public Sprite panelBack;
    public Sprite headerIcons;

    static {
        int[] valueIndexes = {0, 1, 2, 2, 3, 4};
        int[] valueWeights = {1, 1, 2, 2, 1, 1};
        revealFrame7Hold = 40;
        revealFrame11Hold = 80;
        revealMidFrameHold = 3;
        previousSubState = 0;
        subStateToResume = previousSubState;
        introPageIndex = 0;
        spinCycleCount = 0;
        panelRedrawPending = true;
        introMessageStep = 0;
        String[] contestantNames = {"ANDREA", "MARCO", "LORENZO", "LUCA", "FABIO", "SARA", "ANGELA", "GIULIA", "ZAIRA", "VALERIA",
                "STEFANO", "CARLO", "DARIO", "BARBARA", "CHIARA"};
        int[] backgroundColors = {-12567916, -12764007, -12828519, -12692059, -13087328, -13087328, -11967058, -10650954, -10650954,
                -9597245, -9071164, -9071164, -1679839, -2663902, -2467802, -4764889, -4764889, -6082782, -5622492,
                -5557469, -5689566, -6149088, -6937315, -6937315};
        int[] highlightColors = {-16368765, -16233562, -16099394, -15767585, -16356105, -7269119, -6023424, -3924992, -2351360,
                -1367806, -3399168};
        colorIndex = 0;
        alternateLayout = true;
        blinkToggle = 0;
        animMask = 128;
        animIndex = 0;
        spinFrame = 0;
        animHoldTicks = 0;
        lastPlayTime = 0L;
        promptBlinkCounter = 0;
        revealHoldLeft = 0;
        revealLabelY = 156;
        palette = new int[]{-10717571, -2854831, -8031636, -14281714, -14143548, -11316112, -12860700, -278355, -10003331,
                -12051547, -658439, -12535944, -3813796, -2408174, -15142007, -15141919, -845764, -845584, -8496514,
                -3543932};
        scoreIndex = 0;
        revealOffsetX = 4;
        textPanelX = 0;
        textPanelY = 0;
        textPanelWidth = 0;
        textPanelHeight = 0;
        String[] charWidthTexts = {"8", "7", "6", "7", "6", "6", "6", "6", "3", "6", "6", "5", "7", "6", "7", "6", "7", "6", "6",
                "7", "6", "7", "9", "7", "7", "6", "3", "3", "4", "3", "6", "8", "3", "6", "7", "6", "5", "6", "6", "7",
                "6", "6", "6", "6", "6", "9", "8", "5", "7", "7", "5", "4", "4", "4", "4"};
        barBorderColor = -1;
        barFillColor = -30929;
        loadPercent = 0;
        optionsMenuTextIds = new int[]{9, 10};
        helpMenuTextIds = new int[]{13, 14};
        yesNoTextIds = new int[]{41, 42};
        int[] playerOrder = {0, 1, 2, 3};
        wipeCenterX = 240;
        wipeCenterY = 269;
        wipeHalfWidth = 0;
        wipeHalfHeight = 0;
        buttonColors = new int[]{-4027866, -2515402, -676045};
        selectorColorIndex = 0;
        arrowOffset = 0;
        arrowDirection = false;
        menuListRedraw = false;
        blinkTick = 0;
        mainMenuWithMoreGames = new int[]{1, 2, 3, 4, 5, 6, 7, 8};
        mainMenuNoMoreGames = new int[]{1, 2, 4, 5, 6, 7, 8};
        aboutFirstLine = 0;
        helpPageMessage = 184;
        resultHistory = new int[20];
        enteredName = "";
        // Laid out like a phone keypad: row n holds the characters of digit key n. Rows are 1, 3
        // or 4 long, so any cycling through a row has to wrap at that row's own length.
        charTable = new char[][]{{' '}, {'_'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        savedNameLength = 0;
        totalWonDollars = 0L;
        totalWonCents = 0;
        levelQuestionTypes = new int[][]{{1, 1}, {2, 1}, {2, 1}, {2, 2}, {3, 1}, {2, 1, 1}, {2, 2, 2}, {2, 2, 2}, {3, 2, 1},
                {3, 3, 1}, {3, 3, 1}, {2, 2, 1, 1}, {2, 2, 2, 2}, {3, 2, 2, 1}, {3, 2, 2, 1}, {3, 2, 2, 1},
                {3, 3, 2, 1}, {3, 3, 2, 1}, {3, 3, 3, 1}, {3, 3, 3, 2}};
        // levelTargets has 20 entries, the same count as resultHistory and as the rows of levelQuestionTypes.
        levelTargets = new int[]{5000, 10000, 15000, 20000, 25000, 30000, 35000, 40000, 45000, 50000, 55000, 60000, 65000, 70000,
                75000, 80000, 85000, 90000, 95000, 100000};
        emptyCellColors = new int[]{-14547914, -13433773, -12647833, -11795077, -11006837};
        clearedCellColors = new int[]{-15515765, -15184471, -15379523, -15180330, -14849812};
        barOffsetsX = new int[]{5, 5, 5, 5};
        rowY = new int[]{182, 217, 252, 252};
        answerBarX = new int[]{5, 5, 5, 5};
        int[] maxLengths = {10, 10, 10, 10};
        int[] maxLengthsY = {187, 222, 257, 257};
        challengeScreen = 2;
        // usedType1Questions, usedType2Questions and usedType3Questions are parallel 40-slot arrays.
        usedType1Questions = new int[40];
        usedType2Questions = new int[40];
        usedType3Questions = new int[40];
        fullRowCount = 0;
        mapRow = 0;
        mapColumn = 0;
        selectedLevel = 0;
        feedbackGood = new int[]{-13409237, -12855263};
        feedbackBad = new int[]{-65536, -6153959};
        barColors = new int[2];
        wrongCount = 0;
        soundTypes = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 1, 1};
        stateStartTime = 0L;
        titleTrackEnded = false;
        firstStart = true;
        gameState = 0;
        subState = 0;
        lastState = gameState;
        soundEnabled = false;
        buttonLabel = null;
        frameTicks = 0;
        random = new Random();
        linesPerPage = 2;
        firstLine = 0;
        font = null;
        // Read from the MIDlet's application properties when this class is first initialised.
        // GloftDOND.instance must already be assigned before anything touches GameCanvas.
        // getAppProperty returns null when the attribute is absent.
        appVersion = ((MIDlet) GloftDOND.instance).getAppProperty("MIDlet-Version");
        frameImage = null;
        backGraphics = null;
        softKeySprite = null;
        briefcaseSprite = null;
        caseOpenSprite = null;
        titleBackSprite = null;
        roundPanelRising = false;
        cursorBlinkOn = false;
        fadeDone = false;
        roundComplete = false;
        cursorBlinkStep = 0;
        selectedCase = -1;
        playerCaseNumber = -1;
        roundNumber = 1;
        // Static initialisers run in textual order, so casesPerRound must be assigned before
        // casesLeftInRound reads casesPerRound[0] (6). Moving the lines would read a null array.
        casesPerRound = new int[]{6, 5, 4, 3, 2, 1, 1, 1, 1, 1};
        casesLeftInRound = casesPerRound[0];
        roundTitle = null;
        casesLeftText = null;
        // The per-case arrays all have 26 slots, matching the entries of prizeValues,
        // altLabelIndex and prizeUnits and the ids 1-26 in both board layouts.
        caseOpened = new boolean[26];
        prizeRevealed = new boolean[26];
        caseValues = new int[26];
        boardCaseX = new int[26];
        boardCaseY = new int[26];
        rowIndents = new int[]{1, 0, 1, 0, 1, 1};
        // Ids 1 to 26 each appear once. Rows are 4, 5, 4, 5, 4, 4 wide, and the highest ids are in
        // the first row.
        boardLayout = new int[][]{{23, 24, 25, 26}, {18, 19, 20, 21, 22}, {14, 15, 16, 17}, {9, 10, 11, 12, 13}, {5, 6, 7, 8},
                {1, 2, 3, 4}};
        offerPercents = new int[]{25, 30, 40, 50, 60, 70, 80, 90, 100, 100};
        // Index 21 holds 0 here. It is the one entry in specialPrizeIndexes, and altLabelIndex[21]
        // is 210, the same value as specialLabelIds[0].
        prizeValues = new int[]{50, 1, 2, 5, 10, 20, 50, 100, 150, 200, 250, 500, 750, 1000, 2000, 3000, 4000, 5000, 10000,
                15000, 20000, 0, 50000, 75000, 100000, 200000};
        specialPrizeIndexes = new int[]{21};
        specialPrizes = new int[]{35000};
        specialLabelIds = new int[]{210};
        altLabelIndex = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 210, -1, -1,
                -1, -1};
        prizeUnits = new int[]{-1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        layoutCount = boardLayout.length;
        longestRowLength = 0;
        maxRowSpan = 0;
        cursorRow = 0;
        cursorCol = 0;
        prevRow = cursorRow;
        prevCol = cursorCol;
        revealProgress = 0;
        blinkPhase = 0;
        openedPrizeIndex = 0;
        offerRevealStep = 0;
        offerLastDigit = 0;
        openingView = 1;
        bankerPhase = 1;
        hintIndex = -1;
        currentOffer = 0;
        highestOffer = 0;
        // Must follow the assignment of specialPrizes, because static fields are set in order.
        specialPrizeAmount = specialPrizes[0];
        // With a bonus of 35000 the band is 35000*90/100 = 31500 up to 35000*110/100 = 38500.
        specialOfferMin = specialPrizeAmount * 90 / 100;
        specialOfferMax = specialPrizeAmount * 110 / 100;
        prizeOffered = false;
        prizeAccepted = false;
        takeBackOffer = false;
        mysteryPrizes = new int[]{50, 50, 500, 5000, 10000, 20000, 30000, 50000};
        mysteryCaseCount = mysteryPrizes.length;
        mysteryRow = 0;
        mysteryCol = 0;
        mysteryPick = 0;
        mysteryCaseOffer = false;
        gambleStep = 0;
        doubleOrNothingOffer = false;
        betDigits = new int[6];
        digitPos = 0;
        betTotal = 0;
        gambleLeftChosen = false;
        gambleWon = false;
        gambleDecided = false;
        resumeBoardMusic = false;
        chatOpen = false;
        dealAnimDone = false;
        // Integer division of mysteryCaseCount: 8 / 4 = 2. It depends on mysteryPrizes and mysteryCaseCount
        // being set above.
        mysteryRowCount = mysteryCaseCount / 4;
        // Holds the same ids 1 to 26, with rows 6, 5, 6, 5, 4 wide.
        pickLayout = new int[][]{{21, 22, 23, 24, 25, 26}, {16, 17, 18, 19, 20}, {10, 11, 12, 13, 14, 15}, {5, 6, 7, 8, 9},
                {1, 2, 3, 4}};
        casePosX = new int[26];
        casePosY = new int[26];
    }

    /**
     * All instance fields are set before the thread is started at the end of the constructor.
     */
    public GameCanvas() {
        cheatEntered = false;
        // 49 and 51 are Canvas.KEY_NUM1 and KEY_NUM3, so the sequence is keys 1, 3, 1.
        cheatSequence = new int[]{49, 51, 49};
        cheatProgress = 0;
        forceFirstOffer = false;
        forceBonus = false;
        forcePenalty = false;
        forceReward = false;
        forceGameEnd = false;
        selectedOption = 0;
        previousMenuCursor = 0;
        menuEnabled = true;
        aboutHasPrevPage = false;
        aboutHasNextPage = true;
        menuScroll = 0;
        statsView = 0;
        promptSelection = 0;
        choosingSavedName = false;
        nameConfirmed = false;
        currentChar = ' ';
        charRowLength = 0;
        charIndex = 0;
        cursorPos = 0;
        lastCharKey = -1;
        recordStore = null;
        gameWinnings = 0;
        dealAccepted = false;
        hasSavedName = false;
        levelBestWinnings = new int[20];
        noDealMax = 0;
        noDealMin = 0;
        offerMax = 0;
        offerMin = 0;
        defaultName = "XXX";
        moreGamesSprite = null;
        challengeIntroShown = false;
        challengeIntroTexts = new String[1];
        usedType1Count = 0;
        usedType2Count = 0;
        usedType3Count = 0;
        quizSprite = null;
        quizStarted = false;
        challengeMode = false;
        questionBannerShown = false;
        clearedLevelCount = 0;
        animTick = 0;
        animFrame = 0;
        cheatAllOn = false;
        unlockAll = false;
        cheatSeqA = new int[]{2, 2, 10, 8, 4, 12};
        cheatSeqB = new int[]{2, 10, 8, 4, 12, 4};
        cheatSeqAProgress = 0;
        cheatSeqBProgress = 0;
        currentQuestion = 0;
        questionCount = 0;
        correctCount = 0;
        cursorFrame = 12;
        barIndex = 1;
        awaitingAnswer = true;
        lastAnswerCorrect = false;
        backgroundImage = null;
        bannerOpening = false;
        centerY = 160;
        bandHeight = 0;
        iconFrame = 0;
        finalWin = false;
        questionScroll = 0;
        titleText = null;
        dialogText = null;
        musicPlayer = null;
        currentTrack = -1;
        menuCursor = 0;
        moreGamesEnabled = true;
        moreGamesVisited = false;
        challengeJustCompleted = false;
        boardSprite = null;
        logoSprite = null;
        logoImage = null;
        alphabetSprite = null;
        cellSprite = null;
        dialogSprite = null;
        cellBackSprite = null;
        largeDigits = null;
        smallDigits = null;
        presenterSprite = null;
        introBackdrop = null;
        caseSprite = null;
        mainBackdrop = null;
        textBoxSprite = null;
        textBoxTag = null;
        panelSprite = null;
        dealStep = 1;
        roundTitleWidth = 0;
        casesLeftTextWidth = 0;
        offerDigitsShown = 0;
        caseOpenFrame = 0;
        gridColumns = 6;
        gridRows = 5;
        columnGap = 0;
        cellStepX = 37;
        cellStepY = 37;
        gridLeft = 2;
        gridTop = 50;
        setFullScreenMode(true);
        // The back buffer is static, so only the first canvas creates it. It is a fixed 240x320,
        // whatever size the display reports after full-screen mode. A mutable image from
        // createImage allows getGraphics.
        if (frameImage == null) {
            frameImage = Image.createImage(240, 320);
            backGraphics = frameImage.getGraphics();
            clearScreen(backGraphics);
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
    public static final void drawSoftKeyLabels(Graphics graphics, int leftIndex, int rightIndex) {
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
            this.promptSelection = 1;
        } else {
            this.promptSelection = 0;
        }
        this.firstFrame = true;
        this.hidden = false;
        this.shown = true;
        GameCanvas.paused = false;
        this.firstFrame = true;
        GameCanvas.needsRedraw = true;
        // Drops any key recorded before the canvas was hidden, so it is not seen as still held.
        lastKey = -1;
        GameCanvas.setInputDelay(6);
        // States 7 and 8 restart track 3 on return. Other states leave the music as it is.
        if (gameState == 8 || gameState == 7) {
            this.playTrack(3);
        }
    }


    public final void hideNotify() {
        overlayHidden = true;
        // Pausing is skipped when subState is already 5 or 6, so hiding the canvas during the
        // pause or quit overlay does not re-enter it.
        if (shown && subState != 5 && subState != 6) {
            hidden = true;
            shown = false;
            // Whether to resume is recorded only when track 3 is the current one, and it is true
            // only if that music was not already paused.
            if (currentTrack == 3) {
                if (!titleTrackEnded) {
                    firstStart = true;
                } else {
                    firstStart = false;
                }
            }
            stopSound();
            paused = true;
            if (gameState == 10) {
                openPauseMenu();
            } else if (gameState == 9 && challengeScreen > 4) {
                menuCursor = 15;
                if (challengeScreen != 8) {
                    gameState = 22;
                }
            }
            needsRedraw = true;
            // The longer delay swallows key presses that arrive as the canvas becomes visible
            // again.
            setInputDelay(6);
        } else {
            needsRedraw = true;
            firstFrame = true;
            if (subState == 5 && gameState != 25 && gameState != 24) {
                menuCursor = 15;
            }
        }
    }

    public final void run() {
        try {
            while (!exitRequested) {
                Thread.yield();
                // While paused the loop only yields. No frames are drawn, frameCount stays put and
                // inputCooldown is frozen until paused is cleared.
                if (paused) {
                    continue;
                }
                frameTime = System.currentTimeMillis();
                if (inputCooldown > 0) {
                    // inputCooldown counts frames, not milliseconds. A delay of 3 drops key presses
                    // for about 150 ms.
                    inputCooldown--;
                }
                repaint();
                // serviceRepaints makes paint run to completion before the timing wait begins.
                // Input handling, update and drawing therefore all happen inside the measured 50
                // ms.
                serviceRepaints();
                frameCount++;
                // wait until 50 ms have passed since the frame started
                do {
                    long deltaT = System.currentTimeMillis() - frameTime;
                    Thread.yield();
                    // A negative delta means the clock moved backwards. Breaking out then stops
                    // the frame from waiting forever. Otherwise each frame lasts at least 50 ms,
                    // which caps the loop at about 20 frames per second.
                    if ((deltaT < 0L) || (deltaT >= 50L))
                        break;
                } while (true);
            }
            GloftDOND.canvas.setFullScreenMode(false);
            Display.getDisplay(GloftDOND.midlet).setCurrent(null);
            GloftDOND.midlet.destroyApp(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void paint(Graphics g) {
        if ((lastKey != -1) || (lastEngineKey != -1)) {
            processInput();
            lastEngineKey = -1;
        }
        // Game logic is frozen while subState is 5, the pause overlay.
        if (subState != 5)
            update();
        // State 15 redraws every frame, because Engine.paint has to run each time to consume
        // engineKeyCode. Other states redraw only when needsRedraw is set.
        if ((needsRedraw) || (gameState == 15)) {
            needsRedraw = false;
            drawState(backGraphics);
        }
        if (frameImage != null)
            g.drawImage(frameImage, 0, 0, 20);
        // Clearing lastKey here means a mapped key is acted on in at most one frame.
        lastKey = -1;
    }

    public final void drawState(Graphics g) {
        switch (gameState) {
            case 0:
                drawLogo(g);
                break;
            case 1:
                loadIntroStep(g);
                break;
            case 2:
                drawFirstTextPage(g);
                break;
            case 3:
                drawSecondSplash(g);
                break;
            case 4:
                drawFirstSplash(g);
                break;
            case 5:
                drawSecondTextPage(g);
                break;
            case 6:
                drawChoiceScreen(g);
                break;
            case 7:
                drawTitleScreen(g);
                break;
            case 8:
                paintMenuItems(g, alphabetSprite);
                break;
            case 9:
                drawChallenge(g);
                break;
            case 10:
                drawGame(g);
                break;
            case 12:
                if (statsView == 0)
                    drawStatistics(g);
                else
                    drawScoreGraph(g);
                break;
            case 14:
                drawClosingPromo(g);
                break;
            case 15:
                try {
                    boolean finished = Engine.processKey(engineKeyCode);
                    if ((Engine.mode != 0) && ((engineKeyCode == 25) || (engineKeyCode == 6))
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
                        wrappedText = null;
                        setState(8);
                    }
                    // Resetting engineKeyCode makes each engine key press act for one frame only.
                    engineKeyCode = 0;
                } catch (Exception ex) {
                }
                break;
            case 16:
                drawAboutPage(g);
                break;
            case 17:
                drawExitConfirm(g);
                break;
            case 18:
                loadGameStep(g);
                break;
            case 19:
                drawNameScreen(g);
                break;
            case 21:
                drawReturnLoader(g);
                break;
            case 22:
                drawPauseMenu(g);
                break;
            case 23:
                drawQuitConfirm(g);
                break;
            case 24:
                drawHelpMenu(g);
                break;
            case 25:
                drawHelpPage(g);
                break;
            case 26:
                drawControlsPage(g);
                break;
            case 27:
                drawOptionsScreen(g);
                break;
            case 28:
                drawResetScreen(g);
                break;
            case 29:
                drawCenteredMessage(g);
                break;
        }
        finishFrame();
    }

    private void setState(int nextGameState) {
        // These three states start their tick count at -2, which gives them two extra frames
        // before any frameTicks threshold is reached.
        if ((nextGameState == 18) || (nextGameState == 21) || (nextGameState == 28)) {
            frameTicks = -2;
        } else {
            frameTicks = 0;
        }
        animIndex = 0;
        int oldState = gameState;
        // lastState changes only on a real transition, so re-entering the current state keeps the
        // earlier one.
        if (gameState != nextGameState) {
            lastState = gameState;
        }
        gameState = nextGameState;
        needsRedraw = true;
        firstFrame = true;
        if (nextGameState == 8) {
            loadPercent = 0;
            challengeMode = false;
            quizStarted = false;
            challengeScreen = 1;
            // Menu resources are released only when cellSprite was loaded. A backgroundImage or quizSprite
            // without cellSprite is left alone.
            if (cellSprite != null) {
                backgroundImage = null;
                quizSprite = null;
                extraMessages = null;
                cellSprite = null;
            }
            menuCursor = selectedOption;
            arrowOffset = 4;
            arrowDirection = true;
            wipeCenterX = 240;
            wipeCenterY = 272;
            // Coming from state 7 leaves the current music as it is. Every other route into the
            // main menu starts track 3.
            if (oldState != 7) {
                playTrack(3);
            }
        }
        wipeCenterX = 120;
        wipeCenterY = 160;
        wipeHalfWidth = 0;
        wipeHalfHeight = 0;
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

    private void drawCentered(Graphics g, String centredText, int y) {
        int centredWidth = alphabetSprite.stringWidth(centredText);
        // Subtraction binds tighter than the shift, so this is (240 - width) / 2. For example,
        // width 100 gives x = 70.
        alphabetSprite.drawString(g, centredText, 240 - centredWidth >> 1, y);
    }

    private void drawFrameSprite(Graphics g) {
        // The menu screens can open before any game or loader has loaded the backdrop.
        if (boardSprite == null) loadBoard();
        boardSprite.paintFrame(g, 0, 120, 160, 0, 0, 0);
    }

    public static final void setInputDelay(int ticks) {
        inputCooldown = ticks;
    }

    public final void keyReleased(int key) {
        // -500 means no key is held.
        heldKeyCode = -500;
    }

    public final void keyPressed(int key) {
        heldKeyCode = key;
        // During this banker-offer phase, keys 3, 4, 5 and 6 only start a 3-frame input delay and
        // never reach handleKey.
        if ((bankerPhase == 7) && (gameState == 10) && (subState == 4)) {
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
        if (inputCooldown > 0)
            return;
        if (gameState == 15) {
            // Only one of lastKey and lastEngineKey is set per press. The other is cleared so that
            // processInput sees exactly one source.
            lastEngineKey = mapEngineKey(key);
            lastKey = -1;
        } else {
            lastKey = mapGameKey(key);
            lastEngineKey = -1;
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
            case '1':
                return 2;
            case '2':
                return 3;
            case '3':
                return 4;
            case '4':
                return 5;
            case '5':
                return 6;
            case '6':
                return 7;
            case '7':
                return 8;
            case '8':
                return 9;
            case '9':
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
            case '1':
                return 2;
            case '2':
                return 3;
            case '3':
                return 4;
            case '4':
                return 5;
            case '5':
                return 6;
            case '6':
                return 7;
            case '7':
                return 8;
            case '8':
                return 9;
            case '9':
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
        if (gameState == 10) {
            processGameInput();
        } else if (gameState == 9) {
            handleChallengeKeys();
        } else if (gameState == 22) {
            handlePauseMenuKey();
        } else if (gameState == 23) {
            handleQuitConfirmKey();
        } else if (gameState == 8) {
            handleMainMenuKey();
        } else if (gameState == 19) {
            handleNameKeys();
        } else if (gameState == 16) {
            handleListKeys();
        } else if (gameState == 27) {
            handleOptionsKeys();
        } else if (gameState == 29) {
            handleConfirmKeys();
        } else if (gameState == 24) {
            handleHelpMenuKeys();
        } else if (gameState == 25) {
            handleNavKeys();
        } else if (gameState == 26) {
            handleBackKeys();
        } else if (gameState == 12) {
            handleStatsKeys();
        } else if (gameState == 15) {
            engineKeyCode = 0;
            switch (lastEngineKey) {
                case 21:
                    engineKeyCode = 21;
                    break;
                case 23:
                    engineKeyCode = 23;
                    break;
                case 24:
                    engineKeyCode = 24;
                    break;
                case 25:
                    engineKeyCode = 25;
                    break;
                case 26:
                    engineKeyCode = 26;
                    break;
                case 32:
                    engineKeyCode = 32;
                    break;
                default:
                    if (lastEngineKey == 11) {
                        engineKeyCode = 11;
                    } else if ((lastEngineKey >= 1) && (lastEngineKey <= 10)) {
                        // Codes 1..10 pass through unchanged. Codes not listed leave engineKeyCode at
                        // 0, meaning no key.
                        engineKeyCode = 1 + (lastEngineKey - 1);
                    }
                    break;
            }
        } else if (gameState == 7) {
            logoImage = null;
            setState(8);
            menuCursor = 0;
            lastKey = -1;
        } else if (gameState == 6) {
            if ((lastKey == 3) || (lastKey == 9) || (lastKey == 13)
                    || (lastKey == 14)) {
                // Any of these keys toggles promptSelection between 0 and 1. Choice 0 turns music on.
                promptSelection = (promptSelection + 1) % 2;
            } else if ((lastKey == 17) || (lastKey == 6) || (lastKey == 18)) {
                if (promptSelection == 0) {
                    soundEnabled = true;
                    setState(7);
                } else {
                    soundEnabled = false;
                    setState(7);
                }
                barBorderColor = -65536;
                barFillColor = -30929;
                promptSelection = 0;
            }
        } else if (gameState == 17) {
            handleExitConfirmKeys();
        }
    }

    public final void update() {
        if (gameState == 10) {
            updateGame();
        } else if (gameState == 19) {
            autoCommitChar();
        } else if (gameState == 3) {
            // The post-increment fires when the old value is 51, on the 52nd frame, which is about
            // 2.6 s at 50 ms per frame.
            if (frameTicks++ > 50) {
                logoImage = loadImage("/logo.png");
                setState(2);
                return;
            }
        } else if (gameState == 4) {
            if (frameTicks++ > 50) {
                logoImage = loadImage("/endemol.png");
                setState(3);
                return;
            }
        } else if (gameState == 5) {
            // stateStartTime is reset on each of these transitions, so the next timed screen gets
            // its full 5000 ms.
            if (System.currentTimeMillis() - stateStartTime > 5000L) {
                wrappedText = null;
                setState(6);
                stateStartTime = System.currentTimeMillis();
                promptSelection = 1;
            }
        } else if (gameState == 2) {
            if (System.currentTimeMillis() - stateStartTime > 5000L) {
                wrappedText = null;
                setState(5);
                stateStartTime = System.currentTimeMillis();
            }
        } else if (gameState == 0) {
            if (System.currentTimeMillis() - stateStartTime > 3000L) {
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
                paintGame(g);
                break;
            case 3:
                paintCaseOpening(g);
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
                drawHostComment(g);
                break;
            case 9:
                drawFinalReveal(g);
                break;
            case 10:
                drawPrizeScene(g);
                break;
            case 50:
                paintPicker(g);
                break;
            case 51:
                paintBetting(g);
                break;
            case 52:
                drawSelectScreen(g);
                break;
            case 53:
                drawCutScene(g);
        }
        // The text panel is drawn over the substate at most once per animating request, and never
        // on a substate's first frame.
        if ((panelRedrawPending) && (!firstFrame)) {
            if ((wrappedText != null)
                    && ((subState == 9) || (subState == 10) || (bankerPhase != 9)
                    || ((!dealAccepted) && (animMask != 144)))) {
                drawPanel(g, textPanelX, textPanelY, textPanelWidth, textPanelHeight);
            }
            panelRedrawPending = false;
        }
    }

    private void setSubState(int subst) {
        // Entering the pause substate (5) leaves subStateToResume untouched, so it still names the
        // substate to return to.
        if (subst != 5)
            subStateToResume = subst;
        if (subst == 0) {
            pendingTicks = 0;
        }
        setInputDelay(3);
        animIndex = 0;
        firstFrame = true;
        needsRedraw = true;
        lastKey = -1;
        // previousSubState receives the substate being left.
        previousSubState = subState;
        subState = subst;
        if ((soundEnabled != false) && (subState == 5)) {
            stopSound();
        }
        if (subState == 2) {
            softKeySprite = null;
            digitRevealSprite = null;
        }
    }

    private void openPauseMenu() {
        // Pausing is refused while cases are opening or being revealed, in the swap and summary
        // substates, and in case selection while dealStep is 3. A redraw is still requested.
        if ((subState != 9) && (subState != 3)
                && ((subState != 2) || (dealStep != 3))
                && (subState != 10) && (subState != 50) && (subState != 51)
                && (subState != 53)) {
            resumeBoardMusic = true;
            menuCursor = 15;
            setSubState(5);
        }
        needsRedraw = true;
    }

    private void updateGame() {
        if (subState == 4) {
            updateBankerOffer();
        } else if (subState == 3) {
            updateReveal();
        } else if (subState == 0) {
            updateIntro();
        } else if (subState == 7) {
            updateHostComment();
        }
    }

    private void processGameInput() {
        if (subState == 2) {
            handleBoardKeys();
        } else if (subState == 50) {
            handlePickerKeys();
        } else if (subState == 51) {
            handleBetInput();
        } else if (subState == 4) {
            processBankerInput();
        } else if (subState == 3) {
            handleCaseOpeningKey();
        } else if (subState == 5) {
            handlePauseMenuKey();
        } else if (subState == 6) {
            handleQuitConfirmKey();
        } else if (subState == 9) {
            // The cached layer is released and a collection requested on every input poll in the
            // reveal substate, even while input is locked.
            bankerSprite = null;
            System.gc();
            if (!inputLocked) {
                finishStage();
            }
        } else if (subState == 10) {
            leavePrizeScene();
        } else if (subState == 53) {
            processSummaryInput();
        } else if (subState == 0) {
            processIntroInput();
        } else if (subState == 7) {
            handleHostCommentKey();
        }
    }

    private void drawIntro(Graphics g) {
        firstFrame = false;
        drawIntroBackground(g);
        if (introMessageStep == 0)
            presenterSprite.paintFrame(g, bounceFrames[(bounceFrames.length - 1)],
                    120, 200, 0, 0, 0);
        else
            presenterSprite.paintFrame(g, 0, 120, 200, 0, 0, 0);
        GameCanvas.drawSoftKeyLabels(g, 38, 37);
        if (wrappedText != null)
            drawPanel(g, textPanelX, textPanelY, textPanelWidth, textPanelHeight);
        firstFrame = false;
        drawScene(g);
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
        introBackdrop.paintFrame(g, 0, 120, 160, 0, 0, 0);
    }

    private void drawBlinkPrompt(Graphics g) {
        // With old counter value v: at v = 49 and 50, frame 0 is drawn; at v = 51, the counter
        // resets and frame 1 is drawn; nothing is drawn for v = 0..48. That makes a 52-call cycle.
        if (blinkCycleTimer++ > 50) {
            blinkCycleTimer = 0;
            presenterSprite.paintFrame(g, 15, 1, 120, 200, 0, 0, 0);
        } else if (blinkCycleTimer >= 50) {
            presenterSprite.paintFrame(g, 15, 0, 120, 200, 0, 0, 0);
        }
        // Keeps the intro screen redrawing every frame so the blink can advance.
        needsRedraw = true;
    }

    private void nextIntroMessage() {
        frameTicks = 0;
        if (introMessageStep == 0) {
            introPageIndex = 0;
            introMessageStep++;
            showMessage(67 + Math.abs(random.nextInt()) % 1, "", 206, -1);
        } else if (introMessageStep == 1) {
            // Messages 63..66 are shown one per call. The fifth call shows nothing and moves on to
            // introMessageStep 2.
            if (introPageIndex < 4) {
                showMessage(63 + introPageIndex, "", 206, -1);
                introPageIndex++;
            } else {
                introPageIndex = 0;
                introMessageStep++;
            }
        } else if (introMessageStep == 2) {
            introPageIndex = 0;
            introMessageStep++;
            showMessage(68 + Math.abs(random.nextInt()) % 4, "", 206, -1);
        } else {
            alphabetSprite.stringWidth(defaultName);
            choosingSavedName = false;
            setSubState(1);
            frameTicks = 0;
        }
        needsRedraw = true;
    }

    private void startGame() {
        pendingTicks = 0;
        bankerPhase = 1;
        highestOffer = 0;
        dealAccepted = false;
        roundNumber = 1;
        casesLeftInRound = casesPerRound[0];
        cursorRow = 0;
        cursorCol = 0;
        frameTicks = 0;
        offerDigitsShown = 0;
        prevRow = 0;
        prevCol = 0;
        offerGrowthIndex = 0;
        selectedCase = -1;
        isFirstRun = true;
        setSubState(52);
        newGame();
        linesPerPage = 2;
        firstLine = 0;
        wrappedText = null;
        wrappedText = dialogSprite.wrapText(messages[72], 214);
        introBackdrop = null;
        dealStep = 1;
        if (subState == 2) {
            playSound(2, true);
        }
        lastKey = -1;
        needsRedraw = true;
    }

    private void updateIntro() {
        if (introMessageStep < 3) {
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
        if (introMessageStep < 3) {
            if (lastKey == 18) {
                openPauseMenu();
            } else if ((lastKey == 17) || (lastKey == 6)) {
                nextIntroMessage();
            } else if (lastKey == 19) {
                // Skipping jumps straight to the welcome substate, bypassing the remaining intro
                // messages.
                introMessageStep = 3;
                alphabetSprite.stringWidth(defaultName);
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
            String greetingText = messages[71];
            greetingText = GameCanvas.replaceText(greetingText, "%S", defaultName);
            showMessage(-1, greetingText, 206, -1);
            logoImage = null;
            presenterSprite.playing = false;
            System.gc();
            // The welcome substate lasts a single draw: it queues the greeting and returns to
            // substate 0, even when building the text throws.
            setSubState(0);
            frameTicks = 0;
        } catch (Exception e) {
            logoImage = null;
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
        // longestRowLength has to be known before maxRowSpan is derived from it at 41 per entry. For
        // example, a longest row of 6 gives 246.
        longestRowLength = maxLayoutSize();
        maxRowSpan = longestRowLength * 41;
        shuffleCases();
        layoutTiles();
    }

    public static final int maxLayoutSize() {
        int maxLength = 0;
        // Returns the length of the longest row among the first layoutCount rows of boardLayout, or
        // 0 when layoutCount is 0.
        for (int row = layoutCount - 1; row >= 0; row--) {
            if (boardLayout[row].length > maxLength)
                maxLength = boardLayout[row].length;
        }
        return maxLength;
    }

    private void setupBank() {
        prizeValues[specialPrizeIndexes[0]] = specialPrizes[0];
        altLabelIndex[specialPrizeIndexes[0]] = specialLabelIds[0];
    }

    // fills caseValues with the 26 values 0..25 in random order
    private void shuffleCases() {
        playerCaseNumber = -1;
        int index = 0;
        // Taking the remainder before Math.abs keeps the result within 0..25, even for a negative
        // nextInt().
        caseValues[index] = Math.abs(random.nextInt() % 26);
        caseOpened[index] = false;
        prizeRevealed[index] = false;
        index++;
        boolean isUnique = false;
        // Rejection sampling: a value already in caseValues[0..index-1] is drawn again. The loop
        // ends once index passes 25, so all 26 slots are filled and the caseOpened and prizeRevealed
        // flags are cleared for each of them. Later draws repeat more often as fewer values
        // remain.
        while (!isUnique) {
            boolean isValid = true;
            int candidateValue = Math.abs(random.nextInt() % 26);
            for (int i = 0; i < index; i++) {
                if (caseValues[i] != candidateValue)
                    continue;
                isValid = false;
                break;
            }
            if (isValid) {
                caseValues[index] = candidateValue;
                caseOpened[index] = false;
                prizeRevealed[index] = false;
                index++;
                if (index > 25)
                    isUnique = true;
            }
        }
    }


	private void drawTopBoard(Graphics g) {
		// Centres a 40-pixel-high clip on the board row of case specialPrizeIndexes[0]. A cell's middle is
		// its top plus 7. For index 3: 61 + 54 + 7 - 20 = 102, so rows 102 to 141 are redrawn.
		g.setClip(100, 61 + 18 * (specialPrizeIndexes[0] % 13) + 7 - 20, 140, 40);
		panelSprite.paintFrame(g, 0, 120, 0, 0, 0, 0);
		for (int i = 0; i < 26; i++) {
			drawCell(g, i, 0, prizeRevealed[i] && i != selectedCase);
		}
		if (specialPrizeReveal != null) {
			specialPrizeReveal.draw(g, 0, 0);
		}
		// Restores the full 240x320 clip so later drawing in the frame is not cut off.
		g.setClip(0, 0, 240, 320);
		// The currentTrack check keeps track 12 from restarting on every frame while the sprite
		// stays in frame state 8.
		if (currentTrack != 12 && specialPrizeReveal.animState[0] == 8) {
			playTrack(12);
			currentTrack = 12;
		}
	}

	private void drawSideBoard(Graphics g) {
		g.setClip(120, 160, 60, 160);
		panelSprite.paintFrame(g, 0, 120, 0, 0, 0, 0);
		for (int i = 0; i < 26; i++) {
			drawCell(g, i, 0, prizeRevealed[i] && i != selectedCase);
		}
		if (topPrizeReveal != null) {
			topPrizeReveal.draw(g, 0, 0);
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Lays out 26 cells in two columns of 13 rows, each 15 pixels high on an 18-pixel pitch. For caseSlot
	 * = 14: x = 133, y = 79. The back frame is type 0 for cells 0-12, 1 for 13-21 and 2 for 22-25.
	 */
	private void drawCell(Graphics g, int caseSlot, int dy, boolean opened) {
		int type = 0;
		int y = 61 + 18 * (caseSlot % 13);
		int x = (caseSlot / 13) * 133;
		if (caseSlot >= 13) {
			type = caseSlot >= 22 ? 2 : 1;
		}
		if (opened) {
			cellSprite.palette = 1;
		} else {
			cellSprite.palette = 2;
		}
		if (opened) {
			g.setColor(8224126);
			g.fillRect(x, y, 107, 15);
		} else {
			cellBackSprite.paintFrame(g, type, x, y, dy, 0, 0);
		}
		String value = formatValue(caseSlot);
		if (caseSlot < 13) {
			cellSprite.drawString(g, value, 53, y + 7 - 5, 17);
		} else {
			cellSprite.drawString(g, value, x + 53, y + 7 - 5, 17);
		}
		// Resets the style so text drawn later with cellSprite is not affected by the opened or
		// closed styling.
		cellSprite.palette = 0;
	}

	private void showCaseCount() {
		// For example, countRemaining() returning 9 gives 26 - 10 = 16.
		int closed = 26 - (countRemaining() + 1);
		String hint = new StringBuffer().append(messages[85]).append(messages[86]).append("^")
				.append(pickRandomHint()).toString();
		hint = replaceText(hint, "%N",
				new StringBuffer().append(closed).append("").toString());
		showMessage(-1, hint, 204, 2);
		actionHeld = false;
		hasLost = false;
	}

	/**
	 * Runs in three stages. First blinkPhase climbs 0 to 6, one step every 4 calls. Then
	 * revealProgress rises by 5 per call until it reaches 97 or more (0 to 100 takes 20 calls). Then
	 * a hold of 12 calls, after which the result is handled.
	 */
	private void updateReveal() {
		if (openingView != 2) {
			return;
		}
		if (blinkPhase <= 5) {
			if (frameTicks++ > 2) {
				blinkPhase++;
				frameTicks = 0;
			}
			return;
		}
		if (revealProgress < 97) {
			revealProgress += 5;
			frameTicks = 0;
			return;
		}
		if (frameTicks++ > 10) {
			revealProgress = 0;
			frameTicks = 0;
			blinkPhase = 0;
			// Landing on case 0, on case specialPrizeIndexes[0], or on index 24 or higher ends the round
			// through substate 7. Every other case continues play.
			boolean ends = openedPrizeIndex == 0 || openedPrizeIndex == specialPrizeIndexes[0]
					|| openedPrizeIndex >= 24;
			if (!ends) {
				if (!roundComplete) {
					setSubState(2);
					resetRound();
					dealStep = 1;
				} else {
					showCaseCount();
					frameTicks = 0;
					openedPrizeIndex = -1;
					setSubState(4);
					resetRound();
					bankerPhase = 2;
					currentOffer = computePayout();
					int payoutUnits = currentOffer / 100;
					prizeOffered = false;
					// A roll of 0-40 out of 0-99 gives a 41% chance of the fixed bank reward. This
					// only applies while currentOffer / 100 lies within specialOfferMin..specialOfferMax.
					if (payoutUnits >= specialOfferMin && payoutUnits <= specialOfferMax) {
						if (Math.abs(random.nextInt()) % 100 <= 40) {
							prizeOffered = true;
							currentOffer = specialPrizes[0] * 100;
						}
					}
					// This flag forces the reward once and is cleared, so it has no effect on
					// later rounds.
					if (forceReward) {
						prizeOffered = true;
						currentOffer = specialPrizes[0] * 100;
						forceReward = false;
					}
				}
				return;
			}
			setSubState(7);
			int msg = 0;
			// Index 25 also matches the >= 24 branch below, so it gets both the chat sprite and a
			// random 172-175 message.
			if (openedPrizeIndex == 25) {
				chatOpen = true;
				altSprite.startAnimation(0, 120, 236);
			}
			if (openedPrizeIndex >= 24) {
				msg = 172 + Math.abs(random.nextInt() % 4);
			} else if (openedPrizeIndex == 0) {
				msg = 221;
			} else if (openedPrizeIndex == specialPrizeIndexes[0]) {
				msg = 220;
			}
			spinCycleCount = 0;
			firstLine = 0;
			showMessage(msg, "", 216, openedPrizeIndex == specialPrizeIndexes[0] ? 3 : -1);
		}
	}

	private void resetRound() {
		caseOpenFrame = 0;
		scoreIndex = 0;
		pickRandomTile();
	}

	private void handleCaseOpeningKey() {
		if (openingView == 2) {
			// Keys 6 and 17 skip the blink stage of updateReveal by jumping straight to phase 6.
			if (lastKey == 6 || lastKey == 17) {
				blinkPhase = 6;
			}
		} else if (openingView == 1 && lastKey == 19) {
			frameTicks = 0;
			if (bankerPhase == 8 || bankerPhase == 10) {
				setSubState(4);
			} else if (dealStep == 2 || dealStep == 1) {
				setSubState(2);
				dealStep = 1;
			}
		}
	}

	private void drawBankerOffer(Graphics g) {
		applyCheatKey();
		// Sprites are created lazily: load the offset table, build the sprite, then clear the
		// table. The same order is used for every sprite loaded here.
		if (mainBackdrop == null) {
			loadOffsetTable("/ab");
			mainBackdrop = createSpriteNoFlag(0, 0, null);
			clearResourceTable();
		}
		if (firstFrame) {
			drawGameBackground(g);
			if (bankerPhase != 8) {
				firstFrame = false;
			}
			if (bankerPhase == 5 || bankerPhase == 7) {
				animIndex = 0;
			}
			if (bankerPhase != 5) {
				presenterSprite.paintFrame(g, 0, 120, 200, 0, 0, 0);
				presenterSprite.paintFrame(g, 20, 120, 200, 0, 0, 0);
			}
			if (bankerPhase == 9) {
				drawSoftKeyLabels(g, 38, 40);
			}
		}
		if (bankerPhase == 1 || bankerPhase == 2) {
			listVisible = false;
			drawScene(g);
			drawSoftKeyLabels(g, 38, 37);
		} else if (bankerPhase == 3) {
			drawScene(g);
			panelRedrawPending = false;
			if (animMask == 64) {
				startFinale();
			}
			needsRedraw = true;
			if (!headerShown) {
				initPanel();
				initSlideUp();
			}
			updatePanel(g);
		} else if (bankerPhase == 5) {
			listVisible = true;
			if (animIndex != phase3Frames.length - 1) {
				drawBackground(g);
				presenterSprite.paintFrame(g, phase3Frames[phase3Frames.length - 1], 120, 200, 0, 0, 0);
				animIndex = phase3Frames.length - 1;
				drawSoftKeyLabels(g, 38, 40);
				g.setClip(0, 0, 240, 320);
				panelRedrawPending = true;
			}
			drawScene(g);
			updatePanel(g);
		} else if (bankerPhase == 4) {
			panelRedrawPending = false;
			if (animIndex == 0) {
				drawBackground(g);
				presenterSprite.paintFrame(g, 0, 120, 200, 0, 0, 0);
				g.setClip(0, 297, 240, 23);
				g.setClip(0, 0, 240, 320);
				drawSoftKeyLabels(g, 40, 40);
			}
			drawScene(g);
			if (animMask == 1) {
				firstFrame = true;
				if (takeBackOffer) {
					offerOwnCaseBack();
				} else if (mysteryCaseOffer) {
					offerMysteryCase();
				} else if (doubleOrNothingOffer) {
					offerDoubleOrNothing();
				} else {
					showMessage(118,
							new StringBuffer().append("^").append(messages[119]).toString(), 204, 1);
					bankerPhase = 7;
				}
				animIndex = 0;
				animMask = 1;
			}
			needsRedraw = true;
			updatePanel(g);
			if (headerState == 3) {
				phoneSprite.draw(g, 0, 0);
			}
		} else if (bankerPhase == 7) {
			exiting = false;
			if (animIndex == 0) {
				drawSoftKeyLabels(g, 38, 40);
			}
			drawScene(g);
			if (offerRevealStep < 1) {
				updatePanel(g);
				if (headerState == 3) {
					phoneSprite.draw(g, 0, 0);
				}
			} else {
				String winStr;
				if (offerLastDigit == 0 || panelRedrawPending) {
					panelRedrawPending = false;
					g.setClip(textPanelX - 3, 6, textPanelWidth + 6, 82);
					g.setClip(0, 0, 240, 320);
				}
				if (prizeOffered) {
					winStr = messages[210];
				} else {
					winStr = addThousandsSeparators(formatAmount(currentOffer));
				}
				smallDigits.stringWidth(winStr);
				offerLastDigit = winStr.length() - 1;
				if (prizeOffered) {
					displayText = winStr;
					updatePanel(g);
				} else {
					displayText = "";
					updatePanel(g);
					int charW = font.stringWidth("0");
					// Right-aligns the revealed amount. With charW = 8: (240 + 48) >> 1 = 144, and
					// character i is drawn at 144 - 8 * (i + 1).
					int startX = (240 + charW * 6) >> 1;
					// digits are revealed one by one from the right
					for (int i = 0; i < offerDigitsShown; i++) {
						char ch = winStr.charAt(winStr.length() - i - 1);
						int xOffset = 0;
						if (i == 3) {
							// Subtraction binds tighter than the shift, so this is (charW -
							// font.stringWidth(",")) / 2. It centres the narrower separator, the fourth
							// character from the right, in a digit slot. Example: (8 - 2) >> 1 =
							// 3.
							xOffset = charW - font.stringWidth(",") >> 1;
						}
						font.drawString(g, new StringBuffer().append("").append(ch).toString(),
								startX + charW * (-i - 1) + xOffset, headerBarY + 5);
					}
					if (digitRevealSprite == null) {
						loadOffsetTable("/bo");
						digitRevealSprite = createSpriteNoFlag(1, 0, null);
						clearResourceTable();
						playTrack(14);
					}
					if (offerDigitsShown < offerLastDigit + 1) {
						if (lastAnimatedDigit != offerDigitsShown) {
							digitRevealSprite.startAnimation(0, startX + charW * -offerDigitsShown, headerBarY, true);
							lastAnimatedDigit = offerDigitsShown;
						}
						digitRevealSprite.draw(g, 0, 0);
					}
				}
			}
		} else if (bankerPhase == 9) {
			if (!dealAccepted) {
				drawScene(g);
			} else if (dealAnimDone) {
				drawScene(g);
			}
			// The round finishes only once spinCycleCount reaches twice the page size and then more
			// than 30 further ticks pass.
			if (spinCycleCount >= 2 * linesPerPage && frameTicks++ > 30) {
				finishRound();
			}
			needsRedraw = true;
			if (headerShown) {
				loadOffsetTable("/bo");
				bankerSprite = createSpriteNoFlag(2, 0, null);
				clearResourceTable();
				bankerSprite.startAnimation(0, 120, 240);
				displayText = dealAccepted ? "DEAL" : "NO DEAL";
				initSlideDown();
			}
			g.setClip(0, 0, 240, 52);
			drawBackground(g);
			updatePanel(g);
			if (wrappedText != null && (!dealAccepted && animMask != 144 || dealAnimDone)) {
				drawPanel(g, textPanelX, textPanelY, textPanelWidth, textPanelHeight);
			}
			if (dealAccepted) {
				bankerSprite.draw(g, 0, 0);
				if (!bankerSprite.playing) {
					dealAnimDone = true;
				}
			}
		} else if (bankerPhase == 8) {
			g.setClip(0, 188, 240, 37);
			drawBackground(g);
			presenterSprite.paintFrame(g, 0, 120, 200, 0, 0, 0);
			g.setClip(0, 0, 240, 320);
			if (firstFrame) {
				setInputDelay(3);
				String dealStr;
				if (prizeOffered) {
					dealStr = messages[210];
				} else {
					dealStr = addThousandsSeparators(formatAmount(currentOffer));
				}
				displayText = dealStr;
				drawSoftKeyLabels(g, 38, 39);
				panelRedrawPending = false;
				firstFrame = false;
			}
			g.setClip(0, 0, 240, 320);
			colorIndex = cycleCounter(colorIndex);
			drawDealChoiceButtons(g);
			if (mainSprite == null) {
				loadOffsetTable("/qu");
				mainSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
			}
			if (!alternateLayout) {
				mainSprite.paintFrame(g, 13, 101, 188, 0, 0, 0);
			} else {
				mainSprite.paintFrame(g, 14, 139, 188, 0, 0, 0);
			}
			if (currentTrack != 2 && !exiting && bankerPhase != 10 && currentTrack != 6) {
				playSound(2, true);
			}
			updatePanel(g);
		} else if (bankerPhase == 10) {
			colorIndex = cycleCounter(colorIndex);
			drawScene(g);
			drawSecondOfferButtons(g);
			if (leftSelected) {
				mainSprite.paintFrame(g, 13, 100, 188, 0, 0, 0);
			} else {
				mainSprite.paintFrame(g, 14, 139, 188, 0, 0, 0);
			}
		}
		drawBlinkPrompt(g);
	}

	private void drawGameBackground(Graphics g) {
		mainBackdrop.palette = 0;
		mainBackdrop.paintFrame(g, 0, 120, 160, 0, 0, 0);
		if (subState != 19 && subState != 9 && subState != 10 && subState != 51) {
			// Places caseSprite relative to frame 1 of briefcaseSprite: half its width right of x = 170
			// and its full height below y = 132. It is skipped in substates 19, 9, 10 and 51.
			caseSprite.paintFrame(g, 0, 170 + (briefcaseSprite.getFrameWidth(1) >> 1), 132 + briefcaseSprite.getFrameHeight(1), 0, 0,
					0);
			drawMarker(g);
		}
	}

	private void enterIdle() {
		altSprite = null;
		firstFrame = true;
		enterCaseSelect();
		animIndex = 0;
		animMask = 8;
		needsRedraw = true;
	}

	private void chooseOffer() {
		int remainingCount = countRemaining() + 1;
		// A single roll in 0-99 is shared by all the checks below, so their order decides the
		// outcome. Without cheat flags, a penalty results when the roll is at most 35 and neither
		// earlier case matched.
		int roll = Math.abs(random.nextInt()) % 100;
		boolean bonusTaken = this.forceFirstOffer;
		boolean dealTaken = this.forceBonus;
		boolean offerTaken = this.forcePenalty;
		if ((remainingCount == 2 && roll <= 60) || bonusTaken) {
			takeBackOffer = true;
			enterIdle();
			return;
		}
		if ((currentOffer / 100 < 30000 && roll <= 30) || dealTaken) {
			mysteryCaseOffer = true;
			enterIdle();
			return;
		}
		// The cheat flags are cleared only on this path. On the other paths they stay set for the
		// next call.
		if (roll > 35 && !offerTaken) {
			altSprite = null;
			frameTicks = 0;
			spinCycleCount = 0;
			spinFrame = 0;
			setSubState(9);
			inputLocked = true;
			this.forceFirstOffer = false;
			this.forceBonus = false;
			this.forcePenalty = false;
		} else {
			doubleOrNothingOffer = true;
			enterIdle();
		}
	}

	private void proceedToNext() {
		scrolling = false;
		blinkPhase = 0;
		exiting = false;
		int remaining = countRemaining() + 1;
		boolean finishTaken = this.forceGameEnd;
		// With exactly two cases left, or with the cheat key (consumed here), play moves to the
		// payout instead of another level.
		if (remaining == 2 || finishTaken) {
			this.forceGameEnd = false;
			startFinalReveal();
		} else {
			startCaseOpening();
		}
	}

	private void enterCaseSelect() {
		animIndex = 0;
		bankerPhase = 3;
	}

	private void enterAnnouncement() {
		animMask = 1;
		frameTicks = 0;
		spinFrame = 0;
		spinCycleCount = 0;
		animHoldTicks = 0;
		bankerPhase = 10;
		firstFrame = true;
	}

	private void offerOwnCaseBack() {
		enterAnnouncement();
		showMessage(211, "", 204, -1);
	}

	private void offerMysteryCase() {
		enterAnnouncement();
		showMessage(212, "", 204, -1);
	}

	private void offerDoubleOrNothing() {
		enterAnnouncement();
		showMessage(213, "", 204, -1);
	}

	// Swings the value back and forth between 1 and 5.
	private int cycleCounter(int swingValue) {
		if (!bounceDown) {
			if (swingValue++ > 3) {
				swingValue = 5;
				bounceDown = true;
			}
		} else {
			int prev = swingValue;
			swingValue = prev - 1;
			if (prev < 2) {
				swingValue = 1;
				bounceDown = false;
			}
		}
		return swingValue;
	}

	/**
	 * Pages through wrappedText linesPerPage lines at a time. With 7 lines and 3 per page, firstLine
	 * goes 0, 3, 6, and the next call ends the text.
	 */
	private void advanceRound() {
		frameTicks = 0;
		if (firstLine + linesPerPage < wrappedText.length) {
			firstLine += linesPerPage;
			spinCycleCount = 0;
			panelRedrawPending = true;
		} else {
			pendingTicks = 0;
			startCaseOpening();
		}
		needsRedraw = true;
	}

	private void advanceToNextRound() {
		if (currentTrack != 2 && currentTrack != 14) {
			playSound(2, true);
			currentTrack = 2;
		}
		frameTicks = 0;
		if (firstLine + linesPerPage < wrappedText.length) {
			spinCycleCount = 0;
			firstLine += linesPerPage;
			if (wrappedText.length == 5) {
				linesPerPage = 3;
				// Five-line texts are shown three lines per page. The panel is resized to 3 * 17 +
				// 9 = 60 pixels and placed at y = 85 - 60 - 4 = 21.
				textPanelHeight = linesPerPage * 17 + 9;
				textPanelY = 85 - textPanelHeight - 1 - 3;
			}
			panelRedrawPending = true;
		} else {
			firstFrame = true;
			enterCaseSelect();
			animMask = 8;
		}
		needsRedraw = true;
	}

	private void startFinale() {
		showMessage(109 + Math.abs(random.nextInt()) % 7, "", 204, 1);
		bankerPhase = 5;
		// Setting firstLine past the end hides all pages. frameTicks = 21 makes waitThenShow fire
		// on its next call.
		firstLine = wrappedText.length + 1;
		frameTicks = 21;
		animMask = 0;
		firstFrame = true;
		presenterSprite.playing = false;
		animIndex = 0;
		needsRedraw = true;
	}

	private void startCaseOpening() {
		pendingTicks = 0;
		animMask = 1;
		animIndex = 0;
		animHoldTicks = 0;
		roundPanelRising = true;
		dealStep = 1;
		setSubState(2);
		phoneSprite = null;
		casesLeftText = new StringBuffer().append(messages[74]).append(" ").append(casesLeftInRound)
				.append(" ").append(messages[casesLeftInRound > 1 ? 75 : 76]).toString();
		casesLeftTextWidth = font.stringWidth(casesLeftText);
		roundTitle = messages[73];
		roundTitle = replaceText(roundTitle, "%N",
				new StringBuffer().append(roundNumber).append("").toString());
		roundTitle = replaceText(roundTitle, "%S",
				new StringBuffer().append("").append(messages[roundNumber > 1 ? 203 : 202]).toString());
		roundTitleWidth = font.stringWidth(roundTitle);
		wrappedText = null;
		blinkToggle = 0;
		cursorBlinkStep = 0;
		alternateLayout = true;
		bankerPhase = 2;
		presenterSprite.playing = false;
		needsRedraw = true;
		scrollY = 320;
	}

	private void startFinalReveal() {
		// currentOffer holds hundredths elsewhere (currentOffer / 100). So the penalty bet works in whole
		// units and scales back by 100. With currentOffer 500000 and betTotal 1000 it gives 600000 when
		// gambleWon is set, otherwise 400000.
		if (dealAccepted) {
			if (mysteryCaseOffer) {
				gameWinnings = mysteryPrizes[mysteryPick];
				// The entry at index 0 is used unscaled. Every other table entry is multiplied by
				// 100.
				if (mysteryPick != 0) {
					gameWinnings *= 100;
				}
			} else if (doubleOrNothingOffer) {
				int balanceUnits = currentOffer / 100;
				if (gambleWon) {
					gameWinnings = (betTotal << 1) + (balanceUnits - betTotal);
				} else {
					gameWinnings = balanceUnits - betTotal;
				}
				gameWinnings *= 100;
			} else {
				gameWinnings = currentOffer;
			}
		} else if (prizeUnits[selectedCase] != -1) {
			gameWinnings = prizeValues[selectedCase] * 100;
		} else {
			gameWinnings = prizeValues[selectedCase];
		}
		roundComplete = false;
		caseOpenFrame = 0;
		fadeDone = true;
		spinFrame = 0;
		spinCycleCount = 0;
		frameTicks = 0;
		setSubState(9);
		inputLocked = true;
		softKeySprite = null;
		bankerPhase = 1;
		frameTicks = 0;
	}

	private void updateBankerOffer() {
		if (bankerPhase == 1) {
			if (frameTicks++ > 10) {
				advanceRound();
			}
			// From the second tick on, sound 0 is started when another track is current. Pinning
			// pendingTicks to 2 keeps the counter from growing.
			if (pendingTicks++ >= 1 && currentTrack != 0) {
				playSound(0, true);
				pendingTicks = 2;
			}
			return;
		}
		if (bankerPhase == 2) {
			if (frameTicks++ > 10) {
				advanceToNextRound();
			}
			return;
		}
		if (bankerPhase == 5) {
			waitThenShow();
			return;
		}
		if (bankerPhase == 7) {
			if (offerRevealStep < 1) {
				if (frameTicks++ <= 20) {
					return;
				}
				frameTicks = 1;
				offerRevealStep++;
				wrappedText = null;
				wrappedText = dialogSprite.wrapText(messages[119 + offerRevealStep], 204);
				spinCycleCount = 0;
				linesPerPage = wrappedText.length;
			} else if (offerRevealStep == 1) {
				frameTicks = 1;
				spinCycleCount = 0;
				offerRevealStep++;
			} else if (offerRevealStep == 2) {
				if (frameTicks++ % 20 != 0) {
					return;
				}
				offerDigitsShown++;
				frameTicks = 1;
				if (offerDigitsShown > offerLastDigit) {
					offerRevealStep++;
				}
			} else {
				// One more 20-tick pause before moving to the deal screen in state 8.
				if (frameTicks++ % 20 != 0) {
					return;
				}
				offerDigitsShown = 0;
				offerRevealStep = 0;
				offerLastDigit = 0;
				bankerPhase = 8;
				firstFrame = true;
				if (softKeySprite == null) {
					loadOffsetTable("/bo");
					softKeySprite = createSpriteNoFlag(0, 0, null);
					clearResourceTable();
				}
			}
			needsRedraw = true;
			return;
		}
		if (bankerPhase == 8) {
			tickBlinkByFrameTicks();
			return;
		}
		if (bankerPhase == 10) {
			tickBlinkByAnimTicks();
		}
	}

	private void processBankerInput() {
		if (bankerPhase == 1) {
			if (lastKey == 18) {
				openPauseMenu();
				return;
			}
			if (lastKey == 17 || lastKey == 6) {
				advanceRound();
				return;
			}
			if (lastKey == 19) {
				startCaseOpening();
				return;
			}
		} else if (bankerPhase == 2) {
			if (lastKey == 18) {
				openPauseMenu();
				return;
			}
			if (lastKey == 17 || lastKey == 6) {
				advanceToNextRound();
				return;
			}
			if (lastKey == 19) {
				firstFrame = true;
				enterCaseSelect();
				animMask = 8;
				needsRedraw = true;
				return;
			}
		} else if (bankerPhase == 3) {
			if (lastKey == 18) {
				openPauseMenu();
				return;
			}
			if (lastKey == 6) {
				startFinale();
				animMask = 64;
				firstFrame = true;
				presenterSprite.playing = false;
				return;
			}
		} else if (bankerPhase == 4) {
			if (lastKey == 6) {
				if (takeBackOffer) {
					offerOwnCaseBack();
				} else if (mysteryCaseOffer) {
					offerMysteryCase();
				} else if (doubleOrNothingOffer) {
					offerDoubleOrNothing();
				} else {
					showMessage(118,
							new StringBuffer().append("").append(messages[119]).toString(), 204, 1);
					bankerPhase = 7;
				}
				animIndex = 0;
				animMask = 1;
				firstFrame = true;
				return;
			}
		} else if (bankerPhase == 5) {
			// Keys are ignored until drawGame has shown the list in state 5.
			if (!listVisible) {
				return;
			}
			if (lastKey == 18) {
				openPauseMenu();
				return;
			}
			if (lastKey == 19) {
				// Jumps past the last page and forces waitThenShow to fire, skipping the remaining
				// text.
				firstLine = wrappedText.length + 1;
				frameTicks = 21;
				waitThenShow();
				return;
			}
			if (lastKey == 6 || lastKey == 17) {
				frameTicks = 21;
				waitThenShow();
				return;
			}
		} else if (bankerPhase == 7) {
			if (lastKey == 18) {
				openPauseMenu();
				return;
			}
		} else {
			if (bankerPhase == 8) {
				if (!exiting) {
					handleDealChoiceKey();
				}
				return;
			}
			if (bankerPhase == 10) {
				handleSecondOfferKey();
				return;
			}
			if (bankerPhase == 9 && lastKey == 18) {
				openPauseMenu();
				return;
			}
		}
	}

	private void finishRound() {
		frameTicks = 0;
		displayText = "";
		if (dealAccepted) {
			chooseOffer();
		} else {
			proceedToNext();
		}
	}

	private void waitThenShow() {
		// Fires on the 21st call, or at once when a caller preset frameTicks to 21.
		if (frameTicks++ > 20) {
			frameTicks = 0;
			needsRedraw = true;
			bankerPhase = 4;
			animIndex = 0;
			animMask = 16;
		}
	}


    /**
     * blinkToggle flips on every fourth call: frameTicks runs 0 to 3, and the test passes when it reads
     * 3.
     */
    private void tickBlinkByFrameTicks() {
        if (frameTicks++ > 2) {
            frameTicks = 0;
            if (blinkToggle == 0) {
                blinkToggle = 1;
            } else {
                blinkToggle = 0;
            }
            needsRedraw = true;
        }
    }

    // Keys 5, 7, 15 and 16 toggle the highlighted option; 17 and 6 confirm it.
    private void handleDealChoiceKey() {
        needsRedraw = true;
        // Key 19 starts sub-state 3 with dealStep 2; key 18 leaves for the menu.
        if (lastKey != 5 && lastKey != 7
                && lastKey != 15 && lastKey != 16) {
            if (lastKey == 19) {
                frameTicks = 0;
                setSubState(3);
                dealStep = 2;
                openingView = 1;
            } else if (lastKey == 18) {
                openPauseMenu();
            } else if (lastKey == 17 || lastKey == 6) {
                // Resetting blinkPhase lets drawDealChoiceButtons start its confirmation flash from phase 0.
                blinkPhase = 0;
                if (alternateLayout) {
                    exiting = true;
                    needsRedraw = true;
                    frameTicks = 0;
                    // Two spin cycles per wrapped line, matching the 2 * linesPerPage limit in
                    // updateSpinAnim.
                    spinCycleCount = 2 * wrappedText.length;
                    if (currentTrack != 6) {
                        playTrack(6);
                    }
                    prizeAccepted = false;
                    // 144 hands drawScene over to the backdrop animation started just below.
                    animMask = 144;
                    presenterSprite
                            .startAnimation(0, 120, 200);
                } else {
                    altSprite = null;
                    gameWinnings = currentOffer;
                    dealAccepted = true;
                    caseOpenFrame = 0;
                    frameTicks = 0;
                    bankerPhase = 1;
                    softKeySprite = null;
                    fadeDone = true;
                    bankerPhase = 9;
                    frameTicks = 0;
                    firstFrame = true;
                    showMessage(-1, pickDecisionMessage(), 204,
                            -1);
                    if (currentTrack != 7) {
                        playTrack(7);
                    }
                    if (prizeOffered) {
                        prizeAccepted = true;
                    }
                }
            }
        } else {
            alternateLayout = !alternateLayout;
        }
    }

    /**
     * Same four-call toggle as tickBlinkByFrameTicks, but timed by animHoldTicks, which the animation layers
     * also use.
     */
    private void tickBlinkByAnimTicks() {
        if (animHoldTicks++ > 2) {
            animHoldTicks = 0;
            if (blinkToggle == 0) {
                blinkToggle = 1;
            } else {
                blinkToggle = 0;
            }
            needsRedraw = true;
        }
    }

    private void drawSecondOfferButtons(Graphics graphics) {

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

            presenterSprite
                    .paintFrame(graphics, 0, 120, 200,
                            0, 0, 0);
        }
        softKeySprite.paintFrame(graphics, leftFrame,
                18, 188, 0, 0, 0);

        softKeySprite.paintFrame(graphics, rightFrame,
                139, 188, 0, 0, 0);

        graphics.setClip(0, 0, 240, 320);

        needsRedraw = true;
    }

    private void handleSecondOfferKey() {
        if (lastKey == 5 || lastKey == 7
                || lastKey == 15 || lastKey == 16) {
            leftSelected = !leftSelected;
        } else if (lastKey == 18) {
            openPauseMenu();
        } else if (lastKey == 17 || lastKey == 6) {
            // The right option accepts every pending offer flag at once and goes on to the next
            // round.
            if (!leftSelected) {
                if (takeBackOffer) {
                    dealAccepted = true;
                    takeBackOffer = false;
                }
                if (mysteryCaseOffer) {
                    dealAccepted = true;
                    mysteryCaseOffer = false;
                }
                if (doubleOrNothingOffer) {
                    dealAccepted = true;
                    doubleOrNothingOffer = false;
                }
            } else {
                if (currentTrack != 7) {
                    playTrack(7);
                }
                // Only the first set flag is handled, in the order takeBackOffer, mysteryCaseOffer,
                // doubleOrNothingOffer, and the early return skips startFinalReveal. If none is set, play
                // goes on to the next round.
                if (takeBackOffer) {
                    dealAccepted = false;
                    startCutScene(0);
                    setSubState(53);
                    resetPanel();
                    return;
                } else if (mysteryCaseOffer) {
                    dealAccepted = true;
                    startCutScene(1);
                    setSubState(53);
                    resetPanel();
                    return;
                } else if (doubleOrNothingOffer) {
                    dealAccepted = true;
                    startCutScene(2);
                    setSubState(53);
                    resetPanel();
                    return;
                }
            }
            startFinalReveal();
            resetPanel();
        }
    }

    private void drawDealChoiceButtons(Graphics graphics) {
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
                bankerPhase = 9;
                frameTicks = 0;
                firstFrame = true;
                showMessage(-1, pickDecisionMessage(), 204,
                        -1);
            } else {
                altSprite = null;
                gameWinnings = currentOffer;
                dealAccepted = true;
                caseOpenFrame = 0;
                frameTicks = 0;
                bankerPhase = 1;
                softKeySprite = null;
                fadeDone = true;
                bankerPhase = 9;
                frameTicks = 0;
                firstFrame = true;
                showMessage(-1, pickDecisionMessage(), 204,
                        -1);

            }
            blinkPhase++;

            if (frameTicks++ > 2) {

                blinkPhase++;
                frameTicks = 0;
            }
            blinkToggle = 0;
            needsRedraw = true;
        }

        softKeySprite.paintFrame(graphics, leftFrame,
                5, 188, 0, 0, 0);
        softKeySprite.paintFrame(graphics, rightFrame,
                139, 188, 0, 0, 0);

    }

    private void drawMarker(Graphics graphics) {
        if (selectedCase != -1) {

            // playerCaseNumber 1 picks frame 28; each further row picks the next frame. selectedCase of
            // -1 hides the marker.
            briefcaseSprite
                    .paintFrame(graphics, 28 + (playerCaseNumber - 1),
                            170, 132, 0, 0, 0);
        }
    }

    // Each bit of animMask enables one character animation layer.
    public final void drawScene(Graphics graphics) {

        if (animMask == 144 && presenterSprite.playing) {

            graphics.setClip(40, 140, 170,
                    190);
            drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);

            presenterSprite.draw(graphics, 0, 0);
            if (!presenterSprite.playing) {
                animMask = 1;
                animIndex = 0;
            }
            drawSoftKeyLabels(graphics, 38, 40);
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
            drawBackground(graphics);

            presenterSprite.paintFrame(graphics, bounceFrames[animIndex],
                    120, 200, 0, 0, 0);
            advanceBounceAnim();

            graphics.setClip(0, 0, 240, 320);
        }
        if ((animMask & 4) != 0) {

            graphics.setClip(40, 140, 170,
                    190);
            drawBackground(graphics);

            presenterSprite.paintFrame(graphics, introFrames[animIndex],
                    120, 200, 0, 0, 0);
            advanceIntroAnim();
        }
        if ((animMask & 0x20) != 0) {
            // The frame is repainted only when animHoldTicks is 0, at the start of each hold, not on
            // every call.
            if (animHoldTicks == 0) {

                graphics.setClip(10, 160, 180,
                        150);
                graphics.setClip(0, 0, 240, 320);
                drawBackground(graphics);
                presenterSprite.paintFrame(graphics, 20,
                        120, 200, 0, 0, 0);

                graphics.setClip(0, 0, 240, 320);
                presenterSprite.paintFrame(graphics, blinkFrames[animIndex],
                        120, 200, 0, 0, 0);
            }
            advanceBlinkAnim();
        }
        if ((animMask & 1) != 0) {

            graphics.setClip(100, 122, 42,
                    43);
            presenterSprite.paintFrame(graphics, 19, spinFrame,
                    120, 200, 0, 0, 0);
            updateSpinAnim();

            graphics.setClip(0, 0, 240, 320);
        }
        if ((animMask & 0x40) != 0) {

            graphics.setClip(100, 122, 42,
                    43);
            presenterSprite.paintFrame(graphics, altSpinFrames[spinFrame],
                    120, 200, 0, 0, 0);

            updateSpinAnim();

            graphics.setClip(0, 0, 240, 320);
        }
        if ((animMask & 8) != 0) {
            graphics.setClip(100, 112, 144, 188);
            drawBackground(graphics);

            presenterSprite.paintFrame(graphics,
                    phase3Frames[animIndex], 120, 200, 0, 0, 0);
            advancePhase3Anim();
            graphics.setClip(0, 0, 240, 320);
        }
        if ((animMask & 0x10) != 0) {
            graphics.setClip(100, 112, 144, 188);
            drawBackground(graphics);

            presenterSprite.paintFrame(graphics,
                    phase4Frames[animIndex], 120, 200, 0, 0, 0);
            advancePhase4Anim();
            graphics.setClip(0, 0, 240, 320);
        }

        graphics.setClip(0, 0, 240, 320);
        if (bankerPhase < 3) {
            drawSoftKeyLabels(graphics, 38, 37);
        } else {
            drawSoftKeyLabels(graphics, 38, 40);
        }
    }

    /**
     * spinFrame steps 0 to 1 every 7 calls, and each pass past 1 counts one cycle in spinCycleCount.
     * After 2 * linesPerPage cycles spinFrame stays at 2. For example, linesPerPage 3 stops it after 6
     * cycles.
     */
    private void updateSpinAnim() {
        if (spinCycleCount < 2 * linesPerPage) {
            if (frameTicks++ > 5) {
                spinFrame++;
                frameTicks = 0;
            }
            if (spinFrame > 1) {
                spinCycleCount++;
                spinFrame = 0;

                // Occasionally start the bounce animation, at most once every ten seconds.
                if (Math.abs(random.nextInt()) % 5 == 0) {
                    if (System.currentTimeMillis() - lastPlayTime >= 10000L) {
                        animMask |= 2;
                        lastPlayTime = System.currentTimeMillis();
                        animIndex = 0;
                    }
                }

                if (spinCycleCount >= 2 * linesPerPage) {
                    spinFrame = 2;
                }
            }
        }
        needsRedraw = true;
    }

    /**
     * Each frame is held for its delay plus 2 calls. For example, a delay of 10 holds for 12
     * calls. After the last frame, only the bounce bit is cleared.
     */
    private void advanceBounceAnim() {
        if (animHoldTicks++ > bounceDelays[animIndex]) {

            animIndex++;
            if (animIndex > bounceFrames.length - 1) {
                animMask &= ~2;
                animIndex = 0;
            }
            animHoldTicks = 0;
        }
        needsRedraw = true;
    }

    /**
     * introDelays serves as the list of hold times here. The sequence loops and never clears bit
     * 4.
     */
    private void advanceIntroAnim() {
        if (animHoldTicks++ > introDelays[animIndex]) {

            animIndex++;
            if (animIndex > introDelays.length - 1) {
                animIndex = 0;
            }
            animHoldTicks = 0;
        }
        needsRedraw = true;
    }

    /**
     * Finishing the sequence replaces the whole mask with the spin layer, not just bit 0x20.
     */
    private void advanceBlinkAnim() {
        if (animHoldTicks++ > blinkDurations[animIndex]) {

            animIndex++;
            if (animIndex > blinkDurations.length - 1) {
                animMask = 1;
                animIndex = 0;
            }
            animHoldTicks = 0;
        }
        needsRedraw = true;
    }

    /**
     * At the end animIndex stays on the last frame, and the mask switches to bit 0x40 alone, with
     * the spin counters reset for it.
     */
    private void advancePhase3Anim() {
        if (animHoldTicks++ > phase3Delays[animIndex]) {

            animIndex++;
            if (animIndex > phase3Delays.length - 1) {
                animIndex--;
                animMask = 1 << 6;
                spinFrame = 0;
                frameTicks = 0;
            }
            animHoldTicks = 0;
        }
        needsRedraw = true;
    }

    /**
     * At the end animIndex stays on the last frame and the mask returns to the spin layer alone.
     */
    private void advancePhase4Anim() {
        if (animHoldTicks++ > phase4Delays[animIndex]) {

            animIndex++;
            if (animIndex > phase4Delays.length - 1) {
                animIndex--;
                animMask = 1;
                spinFrame = 0;
                frameTicks = 0;
            }
            animHoldTicks = 0;
        }
        needsRedraw = true;
    }

    private void drawHostComment(Graphics graphics) {
        applyCheatKey();
        // firstFrame forces a full repaint of black, map, backdrop and labels. The chat branch
        // sets it on every frame, so the full scene is redrawn when the chat closes.
        if (firstFrame) {
            clearScreen(graphics);

            drawBackground(graphics);

            presenterSprite.paintFrame(graphics, 0, 120, 200,
                    0, 0, 0);
            presenterSprite.paintFrame(graphics, 20,
                    120, 200, 0, 0, 0);

            drawSoftKeyLabels(graphics, 38, 37);
            firstFrame = false;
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
                    .draw(graphics, 0, 0);
            chatOpen = altSprite.playing;
            firstFrame = true;
        }
        needsRedraw = true;
    }

    // Pages through the wrapped text, then starts the next round.
    private void updateHostComment() {
        // Each page shows linesPerPage lines and stays up for 22 calls. After the last page, a
        // 12-call pause and a closed chat start the next round.
        if (firstLine + linesPerPage < wrappedText.length) {
            if (frameTicks++ > 20) {
                firstLine += linesPerPage;
                frameTicks = 0;
                needsRedraw = true;
                panelRedrawPending = true;
            }
        } else if (!chatOpen && frameTicks++ > 10) {
            startNewRound();
            spinCycleCount = 0;
        }
    }

    private void handleHostCommentKey() {
        if (lastKey == 18) {
            openPauseMenu();
        } else if (lastKey == 19 || lastKey == 6 || lastKey == 17) {
            startNewRound();
            chatOpen = false;
        }
    }

    private void startNewRound() {
        // Without roundComplete the round goes to sub-state 2 and none of the payout below is
        // computed.
        if (!roundComplete) {
            setSubState(2);
            resetRound();
            dealStep = 1;
            return;
        }
        showCaseCount();
        frameTicks = 0;
        openedPrizeIndex = -1;
        setSubState(4);
        resetRound();

        currentOffer = computePayout();

        // currentOffer is in cents. For example, 12345 gives 123 units for the range check.
        int bankUnits = currentOffer / 100;
        prizeOffered = false;
        // The draw passes on 41 of 100 values (0 to 40), so about 41% of balances in range get the
        // bank offer.
        if (bankUnits >= specialOfferMin && bankUnits <= specialOfferMax && Math.abs(random.nextInt()) % 100 <= 40) {
            prizeOffered = true;
            currentOffer = specialPrizes[0] * 100;
        }
        // forceReward forces the offer for one round only, since it is cleared here.
        if (forceReward) {
            prizeOffered = true;
            currentOffer = specialPrizes[0] * 100;
            forceReward = false;
        }
        bankerPhase = 2;
        linesPerPage = 2;
        spinCycleCount = 0;
        firstLine = 0;
    }

    public final void drawFinalReveal(Graphics graphics) {

        needsRedraw = true;
        panelRedrawPending = false;
        if (overlayHidden) {
            this.currentGraphics = graphics;
            overlayHidden = false;
        }
        // animStep advances once every 22 calls (frameTicks must pass 20 before the increment)
        // and stops at 3.
        if (frameTicks++ > 20 && animStep < 3) {
            frameTicks = 0;
            animStep++;
        }
        this.currentGraphics = graphics;
        try {
            int shownAmount;
            if (prizeOffered) {
                shownAmount = currentOffer / 100;
            } else {
                if (mysteryCaseOffer) {
                    if (mysteryPick != 0) {
                        shownAmount = currentOffer / 100;
                    } else {
                        shownAmount = currentOffer;
                    }
                } else {
                    // A prizeUnits entry of -1 marks a prize held in cents, shown as is; any
                    // other entry marks whole dollars, scaled by 100 to match currentOffer.
                    if (prizeUnits[selectedCase] != -1) {
                        shownAmount = currentOffer / 100;
                    } else {
                        shownAmount = currentOffer;
                    }
                }
            }

            // canProceed ends false only here, or under doubleOrNothingOffer with bet 0 and gambleWon
            // false; every other branch sets it true whatever the comparison gives. targetLevel must be
            // at least 1 for levelTargets[targetLevel - 1].
            if (challengeMode && gameWinnings / 100 < levelTargets[targetLevel - 1]) {
                targetMissed = true;
                canProceed = false;
            } else if (mysteryCaseOffer) {

                if (shownAmount < mysteryPrizes[mysteryPick]) {
                    canProceed = true;
                } else {
                    canProceed = true;
                }
            } else if (doubleOrNothingOffer) {
                if (gambleWon) {
                    canProceed = true;
                } else {
                    if (gameWinnings == 0) {
                        canProceed = false;
                    } else {
                        canProceed = true;
                    }
                }
            } else if (dealAccepted) {
                if (shownAmount >= prizeValues[Math.abs(selectedCase)]) {
                    canProceed = true;
                } else {
                    canProceed = true;
                }
            } else {
                if (prizeValues[Math.abs(selectedCase)] >= shownAmount) {
                    canProceed = true;
                } else {
                    canProceed = true;
                }
            }

            // The background sprite is loaded once, and only when the targetMissed view needs it;
            // loadOffsetTable and clearResourceTable bracket the creation.
            if (!canProceed && titleBackSprite == null) {
                loadOffsetTable("/c");
                titleBackSprite = createSpriteNoFlag(1, 0, null);
                clearResourceTable();
                titleBackSprite.startAnimation(0, 120, 160, false);
            }

            int textY = 0;

            if (!fadeDone && !canProceed) {
                mainBackdrop.palette = 1;
                mainBackdrop.paintFrame(this.currentGraphics, 0, 120, 160, 0, 0, 0);
                mainBackdrop.palette = 0;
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
                if (prizeAccepted) {
                    String text2 = messages[210];
                    textY += 21;
                    font.drawString(this.currentGraphics, text2, (240 - font.stringWidth(text2)) >> 1, 48);
                } else {
                    String text2 = addThousandsSeparators(formatAmount(currentOffer));
                    textY += 21;
                    if (softKeySprite == null) {
                        loadOffsetTable("/bo");
                        softKeySprite = createSpriteNoFlag(0, 0, null);
                        clearResourceTable();
                    }
                    this.currentGraphics.setColor(0);
                    this.currentGraphics.fillRect(10, 49, 220, 33);
                    softKeySprite.paintFrame(this.currentGraphics, 0, 0, 48, 0, 0, 0);
                    font.drawString(this.currentGraphics, text2, (240 - font.stringWidth(text2)) >> 1, 59);
                }
            }

            if (animStep == 1) {
                String text = messages[145];
                font.drawString(this.currentGraphics, text, (240 - font.stringWidth(text)) >> 1, 160);
                String text1 = messages[146];
                font.drawString(this.currentGraphics, text1, (240 - font.stringWidth(text1)) >> 1, 181);
                if (inputLocked) {
                    inputLocked = false;
                    saveGameResult();
                    recordScore();
                }
            } else if (animStep == 2) {
                this.currentGraphics.setClip(0, 85, 240, 150);
                if (!fadeDone && !canProceed) {
                    mainBackdrop.palette = 1;
                    mainBackdrop.paintFrame(this.currentGraphics, 0, 120, 160, 0, 0, 0);
                    mainBackdrop.palette = 0;
                } else {
                    this.currentGraphics.setClip(0, 0, 240, 320);
                    drawBackground(this.currentGraphics);
                }
                this.currentGraphics.setClip(0, 0, 240, 320);
                textY = 302;
                if (dealAccepted) {
                    textY -= 17;
                    String text = formatAmount(highestOffer);
                    font.drawString(this.currentGraphics, addThousandsSeparators(text), (240 - font.stringWidth(text)) >> 1, 285);
                    textY -= 17;
                    String text1 = messages[147];
                    font.drawString(this.currentGraphics, text1, (240 - font.stringWidth(text1)) >> 1, 268);
                }
                drawResultPanel(this.currentGraphics);
                // Setting frameTicks to 21 makes the next call's frameTicks++ > 20 test pass at
                // once, so phase 2 lasts a single frame before phase 3.
                frameTicks = 21;
            } else if (animStep == 3 && fadeDone) {
                drawResultPanel(this.currentGraphics);
                if (!fadeDone) {
                    slideActive = true;
                    slideX = -65;
                }
                if (isOutcomeFinal() && !fadeDone) {
                    slideActive = false;
                    leaveFinalReveal();
                    return;
                }
            }

            if (animStep <= 2 || animStep == 3 && fadeDone) {
                textY = 302;
                if (dealAccepted) {
                    textY -= 17;
                    // Below 100 the bank amount is shown with a C suffix, otherwise as whole
                    // dollars. For example, 250 gives "$2".
                    String text = highestOffer < 100 ? new StringBuffer().append(highestOffer).append("C").toString() : new StringBuffer().append("$").append(highestOffer / 100).toString();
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
                if (!fadeDone && !slideActive) {
                    textY = 302;
                    // The message shows while promptBlinkCounter reads 0 to 4 and is hidden while it reads 5 to
                    // 10, then the count restarts at 0.
                    if (promptBlinkCounter++ < 5) {
                        String text = messages[49];
                        font.drawString(this.currentGraphics, text, (240 - font.stringWidth(text)) >> 1, 302);
                    } else if (promptBlinkCounter > 10) {
                        promptBlinkCounter = 0;
                    }
                }
                if (!canProceed) {
                    mainBackdrop.palette = 1;
                    mainBackdrop.paintFrame(this.currentGraphics, 0, 120, 160, 0, 0, 0);
                    mainBackdrop.palette = 0;
                    titleBackSprite.draw(this.currentGraphics, 0, 0);
                    slideActive = false;

                    if (titleBackSprite.animState[0] >= 2 && targetMissed) {
                        String[] lines = new String[7];
                        String text = addThousandsSeparators(formatAmount(gameWinnings));
                        if (gameWinnings == 50) {
                            text = new StringBuffer().append(text).append(".").append(gameWinnings).toString();
                        }
                        lines[0] = messages[235];
                        lines[1] = replaceText(messages[236], "%S", addThousandsSeparators(formatAmount(levelTargets[targetLevel - 1] * 100)));
                        lines[2] = "";
                        lines[3] = messages[237];
                        lines[4] = replaceText(messages[238], "%S", text);
                        lines[5] = "";
                        lines[6] = messages[239];
                        drawLines(this.currentGraphics, lines, 15, 3, font, false);
                    }
                } else if (!fadeDone && slideActive) {
                    textY = 302;
                    // Slide the presenter in until it reaches x = 115.
                    if (slideX < 115) {
                        if (frameTicks++ > 1) {
                            slideX += 10;
                        }
                        if (slideX >= 115) {
                            if (canProceed) {
                                showMessage(234, "", 204, -1);
                            } else {
                                showMessage(228, "", 204, -1);
                            }
                            slideX = 115;
                            firstFrame = false;
                        }
                    }
                    if (slideX == 115) {
                        firstFrame = false;
                        panelRedrawPending = true;
                    }
                    presenterSprite.paintFrame(this.currentGraphics, 26, slideX, 200, 0, 0, 0);
                    if (!firstFrame) {
                        this.currentGraphics.setClip(101, 128, 42, 43);
                        presenterSprite.paintFrame(this.currentGraphics, 28, spinFrame, 0, 85, 0, 0, 0);
                        updateSpinAnim();
                        this.currentGraphics.setClip(0, 0, 240, 320);
                    }
                    if (!firstFrame) {
                        // The dialog text is wrapped once and kept until wrappedText is cleared
                        // elsewhere. linesPerPage covering every line makes it a single page.
                        if (wrappedText == null) {
                            if (!dealAccepted) {
                                wrappedText = dialogSprite.wrapText(messages[182], 204);
                            } else {
                                String text = formatLabel(addThousandsSeparators(formatAmount(currentOffer)));
                                wrappedText = dialogSprite.wrapText(new StringBuffer().append(messages[183]).append(" ").append(text).toString(), 204);
                            }
                            firstLine = 0;
                            linesPerPage = wrappedText.length;
                        }
                        firstLine = 0;
                        linesPerPage = wrappedText.length;
                    }
                }
                if (!fadeDone) {
                    if (promptBlinkCounter++ < 5) {
                        String text = messages[49];
                        font.drawString(this.currentGraphics, text, (240 - font.stringWidth(text)) >> 1, textY);
                    } else if (promptBlinkCounter > 10) {
                        promptBlinkCounter = 0;
                    }
                }
            }
        } catch (Exception e) {
        }
        if (!fadeDone && canProceed && currentTrack != 1) {
            playTrack(1);
        }
    }

    // Amounts below charIndex are shown in cents, larger ones in whole dollars.
    public final String formatAmount(int amount) {
        if (amount < charIndex) {
            return new StringBuffer().append("C").append(amount).toString();
        }
        return new StringBuffer().append("$").append(amount / 100).toString();
    }

    public final String formatValue(int index) {
        String base = new StringBuffer().append(prizeValues[index]).append("").toString();
        String label;
        // A prizeUnits entry of -1 gives a cents label such as "25C". A message index in
        // altLabelIndex replaces the label; otherwise it reads "$25". Separators are added in all
        // cases.
        if (prizeUnits[index] == -1) {
            label = new StringBuffer().append(base).append("C").toString();
        } else if (altLabelIndex[index] != -1) {
            label = messages[altLabelIndex[index]];
        } else {
            label = new StringBuffer().append("$").append(base).toString();
        }
        return addThousandsSeparators(label);
    }


	public static final String formatLabel(String label) {
        int len = label.length();
		if (len > 1) {
			// A digit followed by 'P' becomes a cents label: "5P" becomes "$0,05" and "50P"
			// becomes "$0,50". Labels of length 0 or 1 are returned unchanged.
			if (label.charAt(len - 1) == 'P' && (label.charAt(len - 2) >= '0' && label.charAt(len - 2) <= '9')) {
				if (len <= 2) {
					label = "$0,0" + label.substring(0, len - 1);
				} else {
					label = "$0," + label.substring(0, len - 1);
				}
			} else if (label.charAt(0) == '$') {
				label = "$" + label.substring(1);
			}
		}
		return label;
	}

	public final String addThousandsSeparators(String label) {
		StringBuffer buf = new StringBuffer(label);
		int len = label.length();
		int case3Threshold;
		// A leading non-digit such as "$" is not a digit, so it raises the minimum length by one.
		// "$1000" becomes "$1,000", and "$100" is returned unchanged. Empty input throws on
		// charAt(0).
		if (label.charAt(0) >= '0' && label.charAt(0) <= '9') {
			case3Threshold = 4;
		} else {
			case3Threshold = 5;
		}
		if(label.length() < case3Threshold) {
			return label;
		}
		// Commas are inserted from right to left, so each earlier offset still counts from the
		// unmodified start of the string. For example, "1234567" becomes "1234,567" and then
		// "1,234,567".
		buf.insert(len - 3, ',');
		if (label.length() > 7 || (label.length() == 7 && label.charAt(0) >= '0' && label.charAt(0) <= '9')) {
			buf.insert(len - 6, ',');
		}
		if(label.length() >= 9) {
			buf.insert(len - 7, ',');
		}
		return new String(buf);
	}

    private void finishStage() {
        // The stage restarts only once the reveal has passed frame 11 and no fade is pending.
        if (caseOpenFrame < 11 || fadeDone){
            return;
        }
		stopSound();
		leaveFinalReveal();
    }

    private boolean isOutcomeFinal() {
		// Besides answering, this sets prizeWon, and only the first two outcomes set it to true;
		// drawPrizeScene reads prizeWon to choose between the message intro and the plain intro.
		prizeWon = false;
		if(prizeOffered && prizeAccepted && canProceed && !mysteryCaseOffer) {
			prizeWon = true;
			return true;
		}else if(selectedCase == specialPrizeIndexes[0] && !dealAccepted && canProceed) {
			prizeWon = true;
			return true;
		} else if (prizeOffered && !prizeAccepted && !canProceed && !targetMissed) {
			return true;
		} else if (prizeOffered && prizeAccepted && doubleOrNothingOffer && !canProceed && !targetMissed) {
			return true;
		} else if (prizeOffered && prizeAccepted && mysteryCaseOffer && !canProceed && !targetMissed) {
			return true;
		} else if (selectedCase == specialPrizeIndexes[0] && dealAccepted && !canProceed && !targetMissed) {
			return true;
		}
        return false;
    }

	private void leaveFinalReveal() {
		// The outcome must be read before clearSprites, because clearSprites resets prizeOffered,
		// prizeAccepted and selectedCase, which this check depends on.
		boolean gameFinished = isOutcomeFinal();
		previousSubState = -1;
		menuCursor = selectedOption;
		clearSprites();
		selectedCase = -1;
		System.gc();
		if (gameFinished) {
			prizeSceneStep = 0;
			setSubState(10);
	    } else {
	    	loadFonts();
	    	setState(12);
		}
		lastKey = -1;
		needsRedraw = true;
        takeBackOffer = false;
		mysteryCaseOffer = false;
		doubleOrNothingOffer = false;
		forceFirstOffer = false;
		forceBonus = false;
		forcePenalty = false;
	}

	private void clearSprites() {
		logoImage = null;
		introBackdrop = null;
		softKeySprite = null;
		altSprite = null;
		animStep = 0;
		slideActive = true;
		slideX = -65;
		frameTicks = 0;
		roundComplete = false;
		scoreIndex = 0; 
		offerDigitsShown = 0;
		fadeDone = false;
		briefcaseSprite = null;
		caseOpenSprite = null;
		softKeySprite = null; 
		digitRevealSprite = null;
		panelSprite = null; 
		cellBackSprite = null;
		// keep the shared sprites while the outcome screen is still to come
		if (!isOutcomeFinal()) {
			presenterSprite = null;
			textBoxSprite = null;
			textBoxTag = null;
			cellSprite = null;
			titleBackSprite = null;
			mainBackdrop.release(1);
		}
		// The reward flags are cleared only after the isOutcomeFinal check above has read them, so
		// that check sees the same state as the one in leaveFinalReveal.
		prizeOffered = false; 
		prizeAccepted = false;
		revealOffsetY = 12;
		selectedCase = -1;
		resetPanel();  
		gambleDecided = false;
        scrolling = false;
	}

	private void drawResultPanel(Graphics graphics) {
		graphics.setColor(0xFFEDDDBF);
		graphics.drawRect(38, 84, 163, 153);
		graphics.setColor(0xFF927749);
		graphics.drawRect(39, 85, 161, 151);
		graphics.setColor(0x00);
		graphics.fillRect(40, 86, 160, 150);
		caseOpenSprite.paintFrame(graphics, caseOpenFrame, 120 + revealOffsetX, 160 + revealOffsetY, 0, 0, 0);
		if(caseOpenFrame == 7 && revealHoldLeft > 0) {
			int overlayFrame = boardLayout[cursorRow][cursorCol] - 1;
			if(subState == 9) {
				overlayFrame = playerCaseNumber - 1;
				if(mysteryCaseOffer) {
					// In bonus mode the overlay frame is picked from the 4-wide grid of
					// mysteryRow rows by mysteryCol columns.
					overlayFrame = mysteryRow * 4 + mysteryCol;
				}
				if(doubleOrNothingOffer) {
					overlayFrame = gambleLeftChosen ? 0 : 1;
				}
			}
			caseOpenSprite.paintFrame(graphics, 96 + overlayFrame, 120 + revealOffsetX, 160 + revealOffsetY, 0, 0, 0);
		} 
		 
		if(caseOpenFrame == 10) { 
			String labelToDraw = formatPrice();
			int idx;
			if(subState != 9) {
				drawItemBackground(graphics, caseValues[boardLayout[cursorRow][cursorCol] - 1], 0);
				idx = openedPrizeIndex;
				// track depends on the value class of the opened item
				if(caseValues[boardLayout[cursorRow][cursorCol] - 1] <= 1) {
					if(currentTrack != 16) {
						playTrack(16);
						currentTrack = 16;
					}
				} else if(caseValues[boardLayout[cursorRow][cursorCol] - 1] < 13) { 
					if(currentTrack != 4) {
						playTrack(4);
						currentTrack = 4;
					}
				} else if(caseValues[boardLayout[cursorRow][cursorCol] - 1] < 22) { 
					if(currentTrack != 5) {
						playTrack(5);
						currentTrack = 5;
					}
				} else {
					if(currentTrack != 15) {
						playTrack(15);
						currentTrack = 15;
					}
				}
			} else {
				drawItemBackground(graphics, selectedCase, 0);
				idx = selectedCase;
                if(canProceed) {
                    if(currentTrack != 16) {
						playTrack(16);
						currentTrack = 16;
					}
				} else {
					if(currentTrack != 15) {
						playTrack(15);
						currentTrack = 15;
					}
				}     
			}
			if(gambleDecided) {
				String message = gambleWon ? messages[225] : messages[226];
				// The text is centred on x = 125: a 40-pixel-wide string starts at 105.
				revealLabelX = 125 - (font.stringWidth(message) >> 1);
				font.drawString(graphics, message, revealLabelX, revealLabelY);
			} else if(altLabelIndex[idx] != -1) {
				labelToDraw = messages[altLabelIndex[idx]];
				revealLabelX = 125 - (font.stringWidth(labelToDraw) >> 1);
			}
			cellSprite.stringWidth(labelToDraw);
			// At frame 10 the label shows only through a 5-pixel-high strip, so just a slice of it
			// is drawn.
			graphics.setClip(0, 0 + (166 + revealOffsetY), 240, 5);
			if(!gambleDecided) { 
				font.drawString(graphics, labelToDraw, revealLabelX, revealLabelY);
			}
			graphics.setClip(0, 0, 240, 320);
 		} else if(caseOpenFrame > 10) {
			String labelToDraw = formatPrice();
            int idx;
			if(subState != 9) {
				drawItemBackground(graphics, caseValues[boardLayout[cursorRow][cursorCol] - 1], 1);
				idx = openedPrizeIndex;
			} else {
				drawItemBackground(graphics, selectedCase, 1);
                idx = selectedCase;
            }

			if(gambleDecided) {
				String message = gambleWon ? messages[225] : messages[226];
				revealLabelX = 125 - (font.stringWidth(message) >> 1);
				font.drawString(graphics, message, revealLabelX, revealLabelY);
			} else if(altLabelIndex[idx] != -1) {
				labelToDraw = messages[altLabelIndex[idx]];
				revealLabelX = 125 - (font.stringWidth(labelToDraw) >> 1);
			}
			cellSprite.stringWidth(labelToDraw);
			if(!gambleDecided) { 
				font.drawString(graphics, labelToDraw, revealLabelX, revealLabelY);
			}
		}
		// This branch covers only caseOpenFrame above 11. In sub-state 2, after more than 14 ticks
		// the reveal restarts from frame 0 and selectTile runs.
		if(caseOpenFrame >= 11 && caseOpenFrame != 11) {
			if(subState == 9) {
				if(frameTicks++ > 1) {
					fadeDone = false;
					return;
				}
			} else if (frameTicks++ > 14 && subState == 2) {
				caseOpenFrame = 0; 
				scoreIndex = 0;
				fadeDone = false;
				selectTile();
			}
		} else if(frameTicks++ >= 0) {
			// Each pass either counts down the hold time in revealHoldLeft or, once it reaches 0, advances
			// caseOpenFrame. Frame 7 holds for revealFrame7Hold passes, frame 11 for revealFrame11Hold passes, and
			// frames 8 to 10 for revealMidFrameHold passes.
			frameTicks = 0;
			if(revealHoldLeft > 0) {
				revealHoldLeft--;
			} else {
				caseOpenFrame++;
				if(caseOpenFrame == 7) {
					revealHoldLeft = revealFrame7Hold;	
				} else if(caseOpenFrame == 11) {
					revealHoldLeft = revealFrame11Hold;
				} else if(caseOpenFrame >= 8) {
					revealHoldLeft = revealMidFrameHold;
				}
			} 
			// scoreIndex rises 0, 26, 52, 78 over three passes and then stays at 78.
			if(scoreIndex < 78) {
				scoreIndex += 26;
				return;
			}
		}
	}

	private String formatPrice() {
		int priceAmount;
		String labelToDraw;
		if(subState != 9) {
			labelToDraw = formatValue(caseValues[boardLayout[cursorRow][cursorCol] - 1]);
		} else {
			if(mysteryCaseOffer) {
				if(mysteryPick != 0) {
					// mysteryPrizes holds whole units here; multiplying by 100 and dividing again
					// gives "$" plus the table value, while a table value of 0 gives "0 P".
					priceAmount = mysteryPrizes[mysteryPick] * 100; 
					labelToDraw =  (priceAmount < 100) ? (priceAmount + " P") : ("$" + (priceAmount/100));
				} else {  
					priceAmount = mysteryPrizes[mysteryPick]; 
					labelToDraw =   (priceAmount + "C");
				} 
			} else if(prizeUnits[selectedCase] != -1) {
                priceAmount = prizeValues[Math.abs(selectedCase)] * 100; 
				labelToDraw =  (priceAmount < 100) ? (priceAmount + "C") : ("$" + (priceAmount/100));
			} else {
                priceAmount = prizeValues[Math.abs(selectedCase)]; 
				labelToDraw = (priceAmount + "C");
			}
			labelToDraw = addThousandsSeparators(labelToDraw);
		}  
		revealLabelX = 125 - (font.stringWidth(labelToDraw) >> 1);
		return labelToDraw;
	}

	private void drawItemBackground(Graphics graphics, int idx, int isBonus) {
		if(idx >= 22) {
			graphics.setColor(0x30FF25);
		} else if(idx >= 13) {
			graphics.setColor(0xFF2577);
		} else {
			graphics.setColor(0x4970DB);
		}
		graphics.fillRect(79, 153, 92, 22);
	}

	private void loadResources() {
		loadOffsetTable("/igms");
		alphabetSprite = createSpriteNoFlag(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:");
		clearResourceTable();
		// The timestamp is taken after the offset table has been loaded and cleared, so loading
		// time is not counted.
		frameTime = System.currentTimeMillis();
	}

	private void drawPauseMenu(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
        String curStr;
		if(alphabetSprite == null) {
			loadResources();
		}
		clearScreen(graphics);
		drawFrameSprite(graphics);
		// menu entries are the message strings 15..19
		int idx = 15;
		int i = 0;
		while (idx <= 19) {
			curStr = messages[idx];
			if(idx == 16) {
				if(soundEnabled) {
					curStr = curStr + " " + messages[11];
				} else {
					curStr = curStr + " " + messages[12];
				}
			}
			int labelWidth = font.stringWidth(curStr);
			int captionX = 120 - (labelWidth >> 1);
			// Entries sit 36 pixels apart: i = 0 is drawn at y = 73 and i = 4 at y = 217.
			int cursorY = 160 - (2 - i) * 36 - 15;
			font.drawString(graphics, curStr, captionX, cursorY);
			// menuCursor holds the message index of the highlighted entry. The two selector marks
			// are mirrored with transform 1.
			if(menuCursor == idx) {
				font.paintFrame(graphics, 1, 0, captionX - 8 - arrowOffset - 3, cursorY, 0, 0, 0);
				font.paintFrame(graphics, 1, 0, captionX + labelWidth + 8 + arrowOffset + 3, cursorY, 1, 0, 0);
				tickAnimation(5);
			}
			idx++;
			i++;
		}
		drawSoftKeyLabels(graphics, 34, 40);
		needsRedraw = true;
	}

	private void handlePauseMenuKey() {
		switch (lastKey) {
		case 3:
		case 13:
			// The selection wraps from 15 to 19 here, and from 19 to 15 in the opposite direction
			// below.
			menuCursor--;
			if(menuCursor < 15) {
				menuCursor = 19;
			}
			needsRedraw = true;
			return;
		case 6:
		case 17:
		case 18:
			activatePauseMenuItem();
			needsRedraw = true;
			break;
		case 9:
		case 14:
			menuCursor++;
			if(menuCursor > 19) {
				menuCursor = 15;
			}
			needsRedraw = true;
			return;
		default:
			break;
		}
	}

	private void activatePauseMenuItem() {
		switch (menuCursor) {
		case 15:
			firstFrame=true;
			if(quizStarted) {
				gameState = 9;
				playTrack(8);
				break;
			}
			if(previousSubState != 2 && previousSubState != 52) {
				panelRedrawPending = true;
			}
			setSubState(subStateToResume);
			break; 
		case 16:
			soundEnabled = !soundEnabled;
			if(!soundEnabled) {
				stopSound();
			}
			if(quizStarted) {
				playTrack(8);
			}
			break; 
		case 17:
			firstFrame=true;
			menuCursor = 0;
			gameState = 24;
			if(quizStarted) {
				playTrack(8);
			}
			break;
		case 18:
			if(quizStarted) {
				gameState = 23;
				playTrack(8);
				break;
			}
			subState = 6;
			break; 
		case 19:
			gameState = 17;
			if(quizStarted) {
				playTrack(8);
			}
			break; 
		default:
			break;
		}
        // This also covers case 18 without a bonus, which sets subState to 6.
        if (subState > 1) {
            playTrack(8);
        }
	}

	private void drawQuitConfirm(Graphics graphics) {
		clearScreen(graphics);
		String controlHelp = messages[21];
		font.drawString(graphics, controlHelp, 120 - (font.stringWidth(controlHelp) >> 1), 153);
		drawSoftKeyLabels(graphics, 41, 42);
	}

	private void handleQuitConfirmKey() {
		if (lastKey == 18) {
			previousSubState = -1;
			subState = 0;
			menuCursor = selectedOption; 
			// drawReturnLoader waits while returnLoaderDelay counts up from -10 to 0.
			returnLoaderDelay = -10;
			setState(21);
			quizStarted = false;
			challengeMode = false;
			challengeScreen = 1;
            clearSprites();
			needsRedraw = true;
			return;
		}
		if (lastKey == 19) {
			if (quizStarted) {				
				gameState = 22;
			}  else {	 				
 				subState = 5;
			}
			needsRedraw = true;
		}
	}

	private void showMessage(int stringIndex, String extraText, int boxWidth, int scrollStart) {
		wrappedText = null;
		if(stringIndex != -1) {
            String text = new StringBuffer().append(messages[stringIndex]).append(extraText).toString();
			if(stringIndex >= 68 && stringIndex <= 71) {
				text = replaceText(text, "%S", defaultName);
			} else if(stringIndex == 234) {
                String labelToDraw = addThousandsSeparators(formatAmount(gameWinnings));	
	            // A bet of exactly 50 gets ".50" appended to its amount.
	            if(gameWinnings == 50) {
			        labelToDraw = labelToDraw + "." + gameWinnings;
		        } 
		        text = replaceText(text, "%S", labelToDraw);
            }
			// The wrap width is 6 pixels narrower than the box to leave a margin.
			wrappedText = dialogSprite.wrapText(text, boxWidth - 6);
		} else {
			wrappedText = dialogSprite.wrapText(extraText, boxWidth - 6);
		}
		// A scrollStart of -1 shows every wrapped line.
		linesPerPage = (scrollStart == -1) ? wrappedText.length : scrollStart;
		firstLine = 0;
		// The box grows upward: textPanelY + frameH is always 83, so the bottom edge stays put. With 3
		// lines, frameH = 60 and textPanelY = 23.
		int frameH = linesPerPage * 17 + 9;
		textPanelX = 120 - (boxWidth >> 1);
		textPanelY = 85 - frameH + 1 - 3;
		textPanelWidth = boxWidth; 
		textPanelHeight = frameH;
		spinCycleCount = 0;
        spinFrame = 0;
		frameTicks = 0;
		panelRedrawPending = true;
	}

	private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		if(headerShown || headerSliding) { 
			drawPanelHeader(graphics);
		}
		graphics.setClip(0, 0, 240, 320);
		drawPanelFrame(graphics, x, y, width, height);
		drawTextList(graphics, wrappedText, x, y, width, height);
	}

	private void drawTextBlock(Graphics graphics, String[] text, int x, int y, int width, int height) {
		drawPanelFrame(graphics, x, y, width, height);
		drawTextList(graphics, text, x, y, width, height);
	}

	private void drawPanelFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		int w = textBoxSprite.getFrameWidth(0);
        int h = textBoxSprite.getFrameHeight(1);
        int y1 = y + textBoxSprite.getFrameHeight(0);
		int x1 = x;
        int xEnd = textBoxSprite.getFrameWidth(1);
		graphics.setClip(0, 0, 240, 320);
		// top edge
        graphics.setClip(x + 6, y, width - 12, height);
		int x2 = x1 + width;
		for (; x1 < x2; x1 += w) {
			textBoxSprite.paintFrame(graphics, 0, 0, x1, y, 0, 0, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		// side edges with white fill between them
		int y2 = y1 + height;
		// The side strips stop 6 pixels above the bottom so the lower corners stay clear.
		graphics.setClip(x, y, width, height - 6);
		for (; y1 < y2; y1 += h) {
			textBoxSprite.paintFrame(graphics, 0, 1, x, y1, 0, 0, 0);
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(x + xEnd, y1, width - xEnd, h);
			textBoxSprite.paintFrame(graphics, 0, 1, x + width, y1, 1, 0, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		// corners
		graphics.setClip(x, y, width, height);
		textBoxSprite.paintFrame(graphics, 0, 2, x, y, 0, 0, 0);
        textBoxSprite.paintFrame(graphics, 0, 2, x + width, y, 1, 0, 0);
		textBoxSprite.paintFrame(graphics, 0, 2, x, y + height, 2, 0, 0);
 		textBoxSprite.paintFrame(graphics, 0, 2, x + width, y + height, 3, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		// bottom edge
		graphics.setClip(x + 6, y, width - 12, height);
		int xBottomEnd = x + width;
		for (int xb = x; xb < xBottomEnd; xb += w) {
			textBoxSprite.paintFrame(graphics, 0, 0, xb, y + height, 2, 0, 0);
		}
		graphics.setClip(0, 0, 240, 320);
		// Sub-states 0, 4, 7 and 9 draw banner frame 0 at x = 94, sub-state 10 draws frame 1 at x
		// = 50, and every other sub-state draws no banner.
		if(subState != 0 && subState != 4 && subState != 7) {
			if(subState == 10) {
				textBoxTag.paintFrame(graphics, 0, 1, 50, y + height - 2, 0, 0, 0);
				return;
			}
			if(subState == 9) {
				textBoxTag.paintFrame(graphics, 0, 0, 94, y + height - 2, 0, 0, 0);
			}
			return;
		}
		textBoxTag.paintFrame(graphics, 0, 0, 94, y + height - 2, 0, 0, 0);
	}

	private void drawTextList(Graphics graphics, String[] text, int x, int y, int width, int height) {
		y += 6;
		for (int i = firstLine; i < firstLine + linesPerPage; i++) {
			// linesPerPage may exceed the number of wrapped lines; indexes past the end are skipped.
			// The 17-pixel step matches the per-line height used in showMessage.
			if(i < text.length) {
				dialogSprite.drawString(graphics, text[i], 120 - (dialogSprite.stringWidth(text[i]) >> 1), y);
		    	y += 17;
			}
		}
	}

	private String pickRandomHint() {
		if (actionHeld && !hasLost) {
			// The remainder keeps its sign and is smaller than 5 in magnitude, so abs gives 0 to
			// 4.
			return messages[87 + Math.abs(random.nextInt() % 5)];
		}
		if (hasLost && !actionHeld) {
			return messages[92 + Math.abs(random.nextInt() % 4)];
		}
		if(!prizeRevealed[25] && selectedCase != 25 || selectedCase == 25 && prizeRevealed[25]) {
			return messages[96 + Math.abs(random.nextInt() % 4)];
		}
		if(prizeRevealed[25] && selectedCase != 25 || prizeRevealed[24] || prizeRevealed[23] 
				|| prizeRevealed[22] || prizeRevealed[21]) { 
			if(!prizeRevealed[25] && selectedCase != 25 || !prizeRevealed[24] || !prizeRevealed[23] 
					|| !prizeRevealed[22] || !prizeRevealed[21]) {
				// never repeat the previous hint of this group
				int hintPick;
				// This rerolls until the pick differs from the last hint of this group, so the
				// same hint never appears twice in a row. Starting from 0, the first pick is 1 or
				// 2.
				while ((hintPick = Math.abs(random.nextInt()) % 3) == lastHintChoice) {}
                lastHintChoice = hintPick;
				return messages[106 + lastHintChoice];
			}
			return messages[103 + Math.abs(random.nextInt() % 3)];
		}
		return messages[100 + Math.abs(random.nextInt() % 3)];
	}

	private String pickDecisionMessage() {
		if(!dealAccepted) {
			int remainingCases = countRemaining() + 1;
			if(remainingCases == 2) {
				return messages[125 + Math.abs(random.nextInt() % 3)];
			}
			if(!prizeRevealed[25]) {
				return messages[131 + Math.abs(random.nextInt() % 3)];
			}
			if(remainingCases == 5 && hasSingleRemaining()) {
				return messages[128 + Math.abs(random.nextInt() % 2)];
			}
			int losePick;
			// As with the hints, this rerolls so that none of the four lose messages repeats back
			// to back.
			while ((losePick = Math.abs(random.nextInt()) % 4) == lastLoseMessageChoice) {}
			lastLoseMessageChoice = losePick;
			return messages[134 + lastLoseMessageChoice];
		}
		if(!prizeRevealed[25] && selectedCase != 25 || selectedCase == 25 && prizeRevealed[25]) {
			return messages[123 + Math.abs(random.nextInt() % 2)];
		}
		return messages[120 + Math.abs(random.nextInt() % 3)];
	}

	private boolean hasSingleRemaining() { 
		int count = 0;
		// This is true when exactly one of the items 21, 22 and 23 is still unopened.
		for (int cur = 21; cur < 24; cur++) {
			if(!prizeRevealed[cur]) {
				count++;
            }
		}
		if(count == 1) {
			return true;
		}
		return false;
	}

	public final void drawPrizeScene(Graphics graphics) {
		// This is set on every frame, so repainting continues while any of these intro states is
		// running.
		needsRedraw = true;
		switch (prizeSceneStep) {
		case 0:
			loadOffsetTable("/c");
            prizeBannerSprite = createSpriteNoFlag(0, 0, null);
			if(titleBackSprite == null) {
				titleBackSprite = createSpriteNoFlag(1, 0, null);
			}
			clearResourceTable();
			if(prizeWon) {
				prizeBannerY = -100;
				showMessage(227, "", 204, -1);
				prizeSceneStep = 1;
				slideActive = true;
			} else {
				titleBackSprite.startAnimation(0, 120, 160);
				prizeBannerY = 162;
				prizeSceneStep=3;
				slideActive = false;
			}
			panelRedrawPending = false;
			break;
		case 1:
			// With a prize won, prizeBannerY climbs 20 per frame from -100 and passes 162 after 14 steps.
			// It is then clamped to 162 before the slide-in starts.
			if(prizeBannerY < 162) {
				prizeBannerY+=20;
				break;
			}
			prizeBannerY = 162;
			prizeSceneStep = 2;
			break;
		case 2:
			if(slideActive) {
				// From the -65 set by clearSprites, the panel reaches 30 after 10 frames. It is
				// clamped there, and only then does the intro finish at step 5.
				slideX+=10;
				if(slideX >= 30) {
					slideX = 30;
					slideActive = false;
					firstFrame = false;
					prizeSceneStep = 5;
				}
			}
			break;
		// Without a prize, steps 3 and 4 each last one frame before reaching step 5.
		case 3:	
			prizeSceneStep=4;
			break;
		case 4:
			prizeSceneStep=5;	
			break; 
		default:
			break;
		}  
		paintPrizeScene(graphics);
	}


	public final void paintPrizeScene(Graphics graphics) {
		// palette is switched only for one draw and set back to 0 afterwards, because the sprites
		// are shared with other screens.
		if (this.prizeWon) {
			mainBackdrop.palette = 0;
			drawBackground(graphics);
			prizeBannerSprite.palette = 0;
			prizeBannerSprite.paintFrame(graphics, 0, 120, prizeBannerY, 0, 0, 0);
		} else {
			mainBackdrop.palette = 1;
			mainBackdrop.paintFrame(graphics, 0, 120, 160, 0, 0, 0);
			mainBackdrop.palette = 0;
			prizeBannerSprite.palette = 1;
			prizeBannerSprite.paintFrame(graphics, 0, 120, prizeBannerY, 0, 0, 0);
			prizeBannerSprite.palette = 0;
		}
		switch (prizeSceneStep) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			if (this.prizeWon) {
				drawSparkles(graphics);
				presenterSprite.paintFrame(graphics, 26, slideX, 200, 0, 0, 0);
				return;
			}
			break;
		case 4:
			return;
		case 5:
			if (this.prizeWon) {
				drawSparkles(graphics);
				presenterSprite.paintFrame(graphics, 26, slideX, 200, 0, 0, 0);
				presenterSprite.paintFrame(graphics, 28, spinFrame, -85, 85, 0, 0, 0);
				updateSpinAnim();
				drawPanel(graphics, textPanelX, textPanelY, textPanelWidth, textPanelHeight);
			} else
				titleBackSprite.draw(graphics, 0, 0);
			// blinking prompt at the bottom of the screen
			if (!slideActive) {
				// The prompt shows while promptBlinkCounter is 0 to 4 (5 frames) and hides while it is 5 to 10
				// (6 frames). The counter resets once it passes 10.
				if (promptBlinkCounter++ < 5) {
					String promptText = messages[49];
					// Subtraction binds tighter than the shift, so this is (240 - width) / 2. A
					// 100 px string starts at x = 70.
					int x = (240 - font.stringWidth(promptText) >> 1);
					font.drawString(this.currentGraphics, promptText, x, 302);
					return;
				}
				if (promptBlinkCounter > 10)
					promptBlinkCounter = 0;
			}
			break;
		default:
			break;
		}
	}

	public final void drawSparkles(Graphics graphics) {
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 10; j++) {
				graphics.setColor(palette[j]);
				// Dots land between -3 and 236 on x and between -3 and 316 on y, so some start
				// partly off the left or top edge. palette needs at least 10 entries.
				graphics.fillArc(Math.abs(random.nextInt()) % 240 - 3,
						Math.abs(random.nextInt()) % 320 - 3, 3, 3, 0, 360);
			}
	}

	private void leavePrizeScene() {
		if (prizeSceneStep == 5) {
			stopSound();
			presenterSprite = null;
			textBoxSprite = null;
			textBoxTag = null;
			titleBackSprite = null;
			// Assets for mode 5 are dropped and mode is reset before the fonts are reloaded and
			// the state changes.
			mainBackdrop.release(1);
			prizeSceneStep = 0;
			loadFonts();
			setState(12);
		}
	}

	public final void startCutScene(int batch) {
		cutSceneKind = batch;
		loadOffsetTable("/spca");
		cutSceneSprite = createSpriteNoFlag(0 + cutSceneKind, 0, null);
		clearResourceTable();
		cutSceneSprite.startAnimation(0, 120, 160);
		boardSprite.palette = 1;
	}

	private void endCutScene() {
		cutSceneSprite = null;
		boardSprite.release(1);
		boardSprite.palette = 0;
		// Batch 0 starts the next round and batch 1 goes to substate 50. Every other batch starts
		// betting and goes to substate 51.
		switch (cutSceneKind) {
		case 0:
			startFinalReveal();
			return;
		case 1:
			setSubState(50);
			return;
		}
		startBetting();
		setSubState(51);
	}

	public final void drawCutScene(Graphics graphics) {
		// The menu page keeps repainting until its animation stops, then hands control back
		// according to cutSceneKind.
		if (cutSceneSprite.playing) {
			drawFrameSprite(graphics);
			cutSceneSprite.draw(graphics, 0, 0);
			needsRedraw = true;
		} else {
			endCutScene();
		}
	}

	private void loadIntroStep(Graphics graphics) {
		if (this.firstFrame) {
			clearScreen(graphics);
			drawProgressBar(graphics);
			if (logoSprite != null)
				logoSprite.paintFrame(graphics, 0, 120, 160, 0, 0, 0);
		}
		try {
			switch (frameTicks) {
			case 1:
				loadPercent = 10;
				Vector aboutCollected = new Vector();
				messages = loadStringTable("/aboutmaster_0.str");
				// Both about tables skip index 0. They add 35 and 37 lines, so aboutLines ends
				// with 72 entries. messages is used as scratch here and must be loaded from the
				// strings table last.
				for (int i = 1; i < 36; i++)
					aboutCollected.addElement(messages[i]);
				messages = loadStringTable("/aboutport_0.str");
				for (int j = 1; j < 38; j++)
					aboutCollected.addElement(messages[j]);
				aboutLines = new String[aboutCollected.size()];
				aboutCollected.copyInto(aboutLines);
				this.challengeIntroTexts = loadStringTable("/introminigame_0.str");
				messages = loadStringTable("/strings_0.str");
				Engine.init(GloftDOND.instance);
				break;
			case 2:
				loadPercent = 20;
				persistGame(false);
				persistScores(false);
				this.logoImage = loadImage("/logo7.png");
				break;
			case 3:
				loadPercent = 35;
				clearOptionFlags();
				moreGamesEnabled = Engine.promoAvailable;
				break;
			case 4:
				loadPercent = 50;
				loadOffsetTable("/f");
				// Each sprite group follows the same order: loadOffsetTable, then the sprites from
				// that file, then clearResourceTable.
				font = createSpriteNoFlag(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]();ÉÚÍÓ¿¡Ñ\"abcdefghijklmnopqrstuvwxyz");
				dialogSprite = createSpriteNoFlag(3, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]();ÉÚÍÓ¿¡Ñ\"abcdefghijklmnopqrstuvwxyz");
				clearResourceTable();
				// A cellSprite that is already loaded is kept rather than reloaded.
				if (cellSprite != null)
					break;
				loadOffsetTable("/pt");
				cellSprite = createSpriteNoFlag(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ%\"");
				clearResourceTable();
				break;
			case 5:
				loadPercent = 65;
				loadOffsetTable("/igms");
				alphabetSprite = createSpriteNoFlag(0, 0, "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_ÁÉÚÍÓ¿¡Ñ:");
				clearResourceTable();
				break;
			case 6:
				loadPercent = 75;
				loadOffsetTable("/ab");
				mainBackdrop = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				break;
			case 7:
				loadPercent = 75;
				loadOffsetTable("/igp");
				moreGamesSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				break;
			case 8:
				loadPercent = 100;
				loadOffsetTable("/ep");
				buttonSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				break;
			case 9:
				loadPercent = 100;
				loadOffsetTable("/f");
				largeDigits = createSpriteNoFlag(1, 0, "$0123456789.c,");
				smallDigits = createSpriteNoFlag(2, 0, "$0123456789.c,");
				clearResourceTable();
				break;
			case 10:
				loadPercent = 100;
				logoSprite = null;
				setState(4);
				break;
			default:
				break;
			}
			// frameTicks advances only when a step finishes without an exception, so a step that
			// throws is retried on the next frame instead of being skipped.
			frameTicks++;
		} catch (Exception exception) {
		}
		drawProgressBar(graphics);
		needsRedraw = true;
	}

	private void loadGameStep(Graphics graphics) {
		clearScreen(graphics);
		drawProgressBar(graphics);
		// openNameEntry sets frameTicks to -1, and this guard keeps that value away from
		// prizeValues. The index is 3 * frameTicks + 1, so frameTicks 2 reads entry 7. Steps run up
		// to frameTicks 8, so prizeValues needs at least 26 entries.
		if (frameTicks >= 0)
			font.drawTextBlock(graphics,
					addThousandsSeparators(new StringBuffer().append("$")
							.append(prizeValues[3 * frameTicks + 1]).toString()),
					0, 278, 240, 0, 15, 3);
		drawProgressBar(graphics);
		try {
			switch (frameTicks) {
			case 1:
				firstStart = true;
				this.buttonSprite = null;
				loadOffsetTable("/w");
				presenterSprite = createSpriteNoFlag(1, 0, null);
				if (introBackdrop == null)
					introBackdrop = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				break;
			case 2:
				loadPercent = 30;
				loadOffsetTable("/b");
				briefcaseSprite = createSpriteNoFlag(0, 0, null);
				caseSprite = createSpriteNoFlag(1, 0, null);
				clearResourceTable();
				break;
			case 3:
				loadPercent = 40;
				loadOffsetTable("/cb");
				caseOpenSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				break;
			case 4:
				loadPercent = 50;
				loadOffsetTable("/pt");
				panelSprite = createSpriteNoFlag(1, 0, null);
				cellSprite = createSpriteNoFlag(0,
						0,
						"ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789©@_*#-[]()ÁÉÚÍÓ¿¡Ñ%\"");
				cellBackSprite = createSpriteNoFlag(2, 0, null);
				clearResourceTable();
				cellSprite.uppercaseOnly = true;
				break;
			case 5:
				loadPercent = 70;
				loadOffsetTable("/d");
				textBoxSprite = createSpriteNoFlag(0, 0, null);
				textBoxTag = createSpriteNoFlag(1, 0, null);
				clearResourceTable();
				break;
			case 6:
				loadPercent = 90;
				break;
			case 7:
				loadPercent = 100;
				layoutTiles();
				break;
			case 8:
				animHoldTicks = 0;
				loadOffsetTable("/s");
				altSprite = createSpriteNoFlag(0, 0, null);
				clearResourceTable();
				loadPercent = 100;
				subState = -1;
				introMessageStep = 0;
				initBoard();
				animIndex = 0;
				setSubState(0);
				animMask = 128;
				setState(10);
				// frameTicks is set to 0 and then incremented below, so the next state starts with
				// frameTicks at 1.
				frameTicks = 0;
				break;
			default:
				break;
			}
			frameTicks++;
		} catch (Exception exception) {
		}
		drawSoftKeyLabels(graphics, 40, 40);
		needsRedraw = true;
	}

	public static final void drawProgressBar(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(barBorderColor);
		// The border spans 61 px from x = 89, and the fill starts one pixel inside it. At
		// loadPercent 50 the fill is 30 px wide.
		graphics.drawRoundRect(89, 294, 61, 3, 2, 2);
		graphics.setColor(barFillColor);
		// loadPercent holds the loading progress in percent
		graphics.fillRect(90, 295, loadPercent * 60 / 100, 2);
	}

	private static Sprite createSprite(int resourceIndex, int offset,
			String charset, boolean buffered) {
		try {
			Sprite sprite;
			(sprite = new Sprite(charset)).buffered = buffered;
			sprite.load(getResourceBytes(resourceIndex), offset);
			return sprite;
		} catch (Exception exception) {
			return null;
		}
	}

	private static Sprite createSpriteNoFlag(int resourceIndex, int offset,
			String charset) {
		return createSprite(resourceIndex, offset, charset, false);
	}

	private void paintBackdrop(Graphics graphics) {
		clearScreen(graphics);
		mainBackdrop.palette = 0;
		mainBackdrop.paintFrame(graphics, 0, 120, 160, 0, 0, 0);
	}

	private void paintWipe(Graphics graphics) {
		// The clip is centred on (wipeCenterX, wipeCenterY) with half extents wipeHalfWidth and wipeHalfHeight.
		// The second clip is one pixel larger in each direction so the border lines are covered.
		graphics.setClip(wipeCenterX - wipeHalfWidth - 1,
				wipeCenterY - wipeHalfHeight, 1 + (wipeHalfWidth << 1) + 1,
				(wipeHalfHeight << 1) + 1);
		clearScreen(graphics);
		graphics.setClip(wipeCenterX - wipeHalfWidth - 1,
				wipeCenterY - wipeHalfHeight, 1 + (wipeHalfWidth << 1) + 1 + 1,
				(wipeHalfHeight << 1) + 1 + 1);
		paintBackdrop(graphics);
		graphics.setColor(-11640626);
		graphics.drawLine(wipeCenterX - wipeHalfWidth - 1,
				wipeCenterY - wipeHalfHeight, 240, wipeCenterY
						- wipeHalfHeight);
		graphics.drawLine(wipeCenterX - wipeHalfWidth - 1,
				wipeCenterY + wipeHalfHeight, 240, wipeCenterY
						+ wipeHalfHeight);
		graphics.setClip(0, 0, 240, 320);
		fillAlphaRect(graphics, 0, wipeCenterY - wipeHalfHeight,
				240, (wipeHalfHeight << 1), 128);
	}

	private void fillAlphaRect(Graphics graphics, int x,
			int y, int width, int height, int alpha) {
		// MicroEmulator's drawRGB does not clip at the screen's right edge as a phone does.
		width = Math.min(width, 240 - x);
		int[] dimRow = new int[width];
		// Only the alpha byte is set, so this dims with black. Alpha 128 gives 0x80000000, about
		// half transparent.
		int color = alpha << 24 & 0xFF000000;
		for (int j = 0; j < width; j++)
			dimRow[j] = color;
		// The loop bound is inclusive, so height + 1 rows are drawn.
		for (int k = y; k <= y + height; k++)
			graphics.drawRGB(dimRow, 0, width, x, k,
					width, 1, true);
	}

	private void paintMenuItems(Graphics graphics, Sprite sprite) {
		aboutFirstLine = 0;
		if (this.moreGamesEnabled)
			menuItems = mainMenuWithMoreGames;
		else
			menuItems = mainMenuNoMoreGames;
		loadBackSprite();
		if (this.firstFrame) {
			paintBackdrop(graphics);
			menuListRedraw = true;
			this.firstFrame = false;
			this.menuEnabled = false;
		}
		// Menu text is only drawn once the wipe has finished opening (wipeHalfHeight == 126). menuListRedraw
		// makes the full list draw once; later frames repaint only the selector areas.
		if (wipeHalfHeight != 126) {
			paintWipe(graphics);
		} else if (menuListRedraw) {
			paintWipe(graphics);
			menuListRedraw = false;
			for (int item = 0; item < menuItems.length && wipeHalfHeight == 126; item++) {
				String itemLabel = "";
				int width;
				// Item id 3 is a sprite button rather than text, so it uses a fixed width of 121.
				if (menuItems[item] != 3) {
					itemLabel = menuItemText(menuItems[item]);
					width = font.stringWidth(itemLabel);
				} else
					width = 121;
				int x = 240 - width >> 1;
				int y = menuItemY(item);
				if (menuCursor == item) {
					if (!this.bounceDown) {
						selectorColorIndex++;
						if (selectorColorIndex >= buttonColors.length) {
							selectorColorIndex = (buttonColors.length - 1);
							this.bounceDown = true;
						}
					} else {
						selectorColorIndex -= 1;
						if (selectorColorIndex <= 0) {
							selectorColorIndex = 0;
							this.bounceDown = false;
						}
					}
					paintSelector(graphics, 0, x, y, width, 1);
				}
				if (menuItems[item] != 3)
					font.drawString(graphics, itemLabel, x, y);
				else {
					if ((!moreGamesVisited) && this.moreGamesEnabled)
						paintBlinkCursor(graphics, y);
					moreGamesSprite.paintFrame(graphics, 0, 1, 133, y, 0, 0, 0);
				}
			}
		} else {
			String selectorLabel = null;
			int selectorWidth = 0;
			if (menuItems[menuCursor] != 3) {
				selectorLabel = menuItemText(menuItems[menuCursor]);
				selectorWidth = font.stringWidth(selectorLabel);
			} else
				selectorWidth = 121;
			paintSelector(graphics, 0, 240 - selectorWidth >> 1,
					menuItemY(menuCursor), selectorWidth, 1);
			if (previousMenuCursor != menuCursor) {
				if (menuItems[previousMenuCursor] != 3) {
					selectorLabel = menuItemText(menuItems[previousMenuCursor]);
					selectorWidth = font.stringWidth(selectorLabel);
				} else
					selectorWidth = 121;
				paintSelector(graphics, 0, 240 - selectorWidth >> 1,
						menuItemY(previousMenuCursor), selectorWidth, 0);
				previousMenuCursor = menuCursor;
			}
			if ((!moreGamesVisited) && this.moreGamesEnabled)
				paintBlinkCursor(graphics, menuItemY(2));
		}
		graphics.setClip(0, 0, 240, 320);
		if (wipeHalfHeight == 126)
			drawSoftKeyLabels(graphics, 34, 40);
		else if (wipeHalfWidth == 120) {
			wipeHalfHeight += 6;
			if (wipeHalfHeight >= 126) {
				wipeHalfHeight = 126;
				menuListRedraw = true;
			}
		} else {
			drawSoftKeyLabels(graphics, 40, 40);
			wipeHalfWidth += 10;
			if (wipeHalfWidth >= 120) {
				wipeHalfWidth = 120;
			}
		}
		needsRedraw = true;
	}

	/**
	 * This centres the list on y = 160 with a 24 px pitch. With 5 items, item 0 is at 160 - 2*24 -
	 * 9 = 103 and item 2 at 151. With 4 items, item 0 is at 160 - 48 + 3 = 115.
	 */
	private int menuItemY(int index) {
		if (menuItems.length % 2 == 1)
			return 160
					- ((menuItems.length >> 1) - index) * 24
					- 9;
		return 160
				- ((menuItems.length >> 1) - index) * 24 + 3;
	}

	private String menuItemText(int index) {
		String itemText = messages[index];
		if (index == 9)
			if (soundEnabled)
				itemText = new StringBuffer().append(itemText).append(" ON")
						.toString();
			else
				itemText = new StringBuffer().append(itemText).append(" OFF")
						.toString();
		return itemText;
	}

	private void paintBlinkCursor(Graphics graphics, int y) {
		graphics.setClip(218, y, 27, 17);
		paintBackdrop(graphics);
		fillAlphaRect(graphics, 218, y, 27, 17, 128);
		// Same blink scheme as the prompt: shown for 8 calls, hidden until blinkTick passes 16,
		// then restarted.
		if (blinkTick++ < 8)
			moreGamesSprite.paintFrame(graphics, 0, 0, 120, y, 0, 0,
					0);
		else if (blinkTick > 16)
			blinkTick = 0;
		graphics.setClip(0, 0, 240, 320);
	}

	private void paintSelector(Graphics graphics, int frame,
			int x, int y, int width, int selected) {
		width += 2;
		// The && means frameTicks only counts calls for the selected item. The arrows move 2 px
		// every sixth such call, swinging arrowOffset between 0 and 4. frameTicks is shared with
		// the loading steps.
		if ((selected == 1) && (frameTicks++ > 4)) {
			frameTicks = 0;
			if (arrowDirection) {
				arrowOffset -= 2;
				if (arrowOffset <= 0)
					arrowDirection = false;
			} else {
				arrowOffset += 2;
				if (arrowOffset >= 4)
					arrowDirection = true;
			}
		}
		// The side strip is 10 to 26 px wide: 10 at arrowOffset 0, 26 at arrowOffset 4. It is
		// cleared and dimmed on each side before the arrow is drawn.
		int stripWidth = 8 + (arrowOffset << 2) + 2;
		graphics.setClip(x - stripWidth - 2, y, stripWidth, 14);
		paintBackdropIf(graphics);
		fillAlphaRect(graphics, x - stripWidth - 2, y, stripWidth, 14,
				128);
		if (selected == 1)
			font.paintFrame(graphics, 1, frame, x
					- 8 - arrowOffset - 2, y, 0, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		graphics.setClip(x + width, y, stripWidth, 14);
		paintBackdropIf(graphics);
		fillAlphaRect(graphics, x + width, y, stripWidth,
				14, 128);
		if (selected == 1)
			font.paintFrame(graphics, 1, frame, x + width
					+ 8 + arrowOffset, y, 1, 0, 0);
		graphics.setClip(0, 0, 240, 320);
		if (this.cheatEntered) {
			graphics.setColor(255, 255, 255);
			graphics.drawString("Cheat enable ", 20, 20, 0);
		}
	}

	public final void paintBackdropIf(Graphics graphics) {
		// In state 15 the backdrop is not repainted under the selector.
		if (gameState != 15)
			paintBackdrop(graphics);
	}

	// keys '1' and '3' typed in the order of cheatSequence switch the cheats on
	private void checkCheatCode() {
		// -500 marks that no key is pending.
		if (heldKeyCode == -500)
			return;
		switch (heldKeyCode) {
		case '1':
		case '3':
			if (!this.cheatEntered) {
				// Only keys '1' (49) and '3' (51) reach here, and other keys leave the progress
				// untouched. A wrong digit resets progress to 0 without counting as the first key
				// of a new attempt.
				if (this.cheatSequence[this.cheatProgress] == heldKeyCode)
					this.cheatProgress += 1;
				else
					this.cheatProgress = 0;
				if (this.cheatProgress >= this.cheatSequence.length) {
					this.cheatEntered = true;
					this.cheatAllOn = true;
					revealFrame7Hold = 0;
					revealMidFrameHold = 0;
					revealFrame11Hold = 0;
					System.out.println("Enable all cheats");
					this.cheatProgress = 0;
				}
			}
			return;
		default:
			return;
		}
	}

	private void applyCheatKey() {
		if ((heldKeyCode == -500) || (!this.cheatEntered))
			return;
		switch (heldKeyCode) {
		case '2':
			this.forcePenalty = true;
			return;
		case '3':
			this.forceFirstOffer = true;
			return;
		case '1':
			this.forceBonus = true;
			return;
		case '7':
			this.forceReward = true;
			return;
		case '9':
			this.forceGameEnd = true;
			return;
		default:
			return;
		}
	}

	private void handleMainMenuKey() {
		checkCheatCode();
		// The cheat code is checked before this guard, so key sequences count even while the wipe
		// is still opening. Navigation waits for the wipe to finish.
		if (wipeHalfHeight != 126)
			return;
		switch (lastKey) {
		case 17:
		case 18:
		case 6:
			activateMainMenuItem();
			needsRedraw = true;
			return;
		case 3:
		case 13:
			// previousMenuCursor keeps the old selection so the next paint can erase its arrows
			// (paintSelector with selected 0). Selection wraps at both ends.
			this.previousMenuCursor = this.menuCursor;
			this.menuCursor -= 1;
			if (this.menuCursor < 0)
				this.menuCursor = (menuItems.length - 1);
			needsRedraw = true;
			return;
		case 9:
		case 14:
			this.previousMenuCursor = this.menuCursor;
			this.menuCursor += 1;
			if (this.menuCursor > menuItems.length - 1)
				this.menuCursor = 0;
			needsRedraw = true;
			return;
		default:
			break;
		}
	}

	private void openNameEntry() {
		persistGame(false);
		// Name entry is enabled only when hasSavedName is set.
		this.choosingSavedName = this.hasSavedName;
		this.promptSelection = 0;
		setState(19);
		loadPercent = 5;
		frameTicks = -1;
		this.charRowLength = 0;
		this.charIndex = 0;
		this.cursorPos = 0;
		enteredName = "";
		lastCharKey = -1;
		nameConfirmed = false;
	}

	private void activateMainMenuItem() {
		titleTrackEnded = false;
		firstStart = true;
		this.menuEnabled = true;
		this.selectedOption = this.menuCursor;
		switch (menuItems[this.menuCursor]) {
		case 1:
			openNameEntry();
			this.challengeMode = false;
			playTrack(8);
			return;
		case 2:
			this.challengeMode = true;
			openNameEntry();
			// find the first empty board cell
			for (int i = 0; i < 4; i++) {
				boolean rowComplete = true;
				for (int j = 0; j < 5; j++)
					if (this.levelBestWinnings[j + 5 * i] == 0) {
						selectedLevel = (j + 5 * i);
						mapRow = i;
						mapColumn = j;
						rowComplete = false;
						break;
					}
				if (!rowComplete)
					break;
			}
			if (this.moreGamesEnabled) {
				this.clearedLevelCount = 0;
				for (int i = 0; i < 20; i++)
					if (this.levelBestWinnings[i] != 0)
						this.clearedLevelCount += 1;
			}
			countFilledRows();
			playTrack(8);
			return;
		case 6:
			this.menuCursor = 0;
			setState(24);
			playTrack(8);
			return;
		case 7:
			setState(16);
			playTrack(8);
			return;
		case 8:
			setState(17);
			playTrack(8);
			return;
		case 5:
			setState(27);
			this.menuCursor = 9;
			playTrack(8);
			return;
		case 3:
			titleTrackEnded = false;
			firstStart = true;
			this.menuEnabled = true;
			// persistGame(true) runs only the first time this item is chosen.
			if (!this.moreGamesVisited) {
				this.moreGamesVisited = true;
				persistGame(true);
			}
			setState(15);
			Engine.start(messages[208], 0);
			playTrack(8);
			return;
		case 4:
			persistGame(false);
			setState(12);
			playTrack(8);
			return;
		default:
			break;
		}
	}

	/**
	 * Counts only leading full rows, from row 0 down, and stops at the first row with an empty
	 * cell. If rows 0 and 1 are full and row 2 has a gap, fullRowCount is 2.
	 */
	private void countFilledRows() {
		fullRowCount = 0;
		for (int i = 0; i < 4; i++) {
			boolean rowFilled = true;
			for (int j = 0; j < 5; j++)
				if (this.levelBestWinnings[j + 5 * i] == 0)
					rowFilled = false;
			if (!rowFilled)
				break;
			fullRowCount += 1;
		}
		// unlockAll forces 3 rows and fills empty cells 0 to 18 with 250000. Cell 19 is never
		// filled here.
		if (this.unlockAll) {
			fullRowCount = 3;
			for (int i = 0; i < 19; i++)
				if (this.levelBestWinnings[i] == 0)
					this.levelBestWinnings[i] = 250000;
		}
	}


    public final void drawAboutPage(Graphics g) {
        clearScreen(g);
        String aboutString = null;
        drawCentered(g, messages[7], 2);
        int aboutLineY = 61;
        for(int i = aboutFirstLine; i < aboutFirstLine + 11; ++i) {
            aboutString = null;
            if (i == 1) {
                aboutString = new StringBuffer().append(aboutLines[i]).append(appVersion).toString();
            } else {
                aboutString = aboutLines[i];
            }

            // "^" marks a blank line: nothing is drawn, but the row still takes 18 pixels.
            if (!aboutString.equals("^")) {
                font.drawTextBlock(g, aboutString, 0, aboutLineY, 240, 320, 15, 17);
            }

            aboutLineY += 18;
            // This stops at the last line when the final page is short.
            if (i + 1 >= aboutLines.length) {
                break;
            }
        }

        aboutHasPrevPage = true;
        aboutHasNextPage = true;
        if (aboutFirstLine <= 0) {
            aboutHasPrevPage = false;
        }

        if (aboutFirstLine + 11 >= aboutLines.length) {
            aboutHasNextPage = false;
        }

        g.setColor(16777215);
        drawStripedLine(g, 125, 295, 125, 295, 10, aboutHasNextPage, aboutHasPrevPage, 4);
        if (this.challengeJustCompleted) {
            drawSoftKeyLabels(g, 36, 40);
        } else {
            drawSoftKeyLabels(g, 40, 35);
        }

    }

    private void handleListKeys() {
        switch (lastKey) {
            case 5:
            case 15:
                if (aboutHasPrevPage) {
                    if (aboutFirstLine >= 0) {
                        // Paging moves 11 lines, the same as the page size.
                        aboutFirstLine -= 11;
                    }

                    needsRedraw = true;
                }
                break;
            case 7:
            case 16:
                if (aboutHasNextPage) {
                    aboutFirstLine += 11;
                    needsRedraw = true;
                }
                break;
            case 18:
                if (this.moreGamesEnabled) {
                    if (this.challengeJustCompleted) {
                        this.challengeJustCompleted = false;
                        setState(14);
                        stateStartTime = System.currentTimeMillis();
                    }
                } else {
                    setState(8);
                }
                break;
            case 19:
                if (!this.challengeJustCompleted) {
                    setState(8);
                }

                needsRedraw = true;
        }

        // The key is consumed here so that one press acts only once.
        lastKey = -1;
    }

    private void drawOptionsScreen(Graphics g) {
        int menuId;
        if (this.firstFrame) {
            this.firstFrame = false;
            clearScreen(g);
            drawFrameSprite(g);
            drawCentered(g, messages[5], 2);
            drawSoftKeyLabels(g, 34, 35);
        }

        int rowTopY = computeRowY(0, 2);
        // After the first frame, only this band holding the two rows and their arrows is cleared
        // and repainted. The clip is then restored to the full 240x320 screen.
        g.setClip(24, rowTopY - 6, 192, 54);
        clearScreen(g);
        drawFrameSprite(g);
        g.setClip(0, 0, 240, 320);
        for(menuId = 9; menuId < 11; ++menuId) {
            int fontWidth = 0;
            String text = null;
            if (menuId != 9) {
                // Rows are numbered 9 and 10 to match this menu's menuCursor values, so menuId - 9
                // indexes optionsMenuTextIds.
                text = messages[optionsMenuTextIds[menuId - 9]];
                fontWidth = font.stringWidth(messages[optionsMenuTextIds[menuId - 9]]);
            } else {
                // Row 9 appends the music state: messages[11] when on and messages[12] when off.
                fontWidth = font.stringWidth(new StringBuffer()
                        .append(messages[optionsMenuTextIds[menuId - 9]])
                        .append(" ")
                        .append(soundEnabled ? messages[11] : messages[12]).toString());
                text = new StringBuffer().append(messages[optionsMenuTextIds[menuId - 9]]).append(" ").append(soundEnabled ? messages[11] : messages[12]).toString();
            }

            font.drawString(g, text, 120 - (fontWidth >> 1), rowTopY);
            if (this.menuCursor == menuId) {
                // Shifts bind looser than subtraction, so this is (240 - fontWidth) / 2, the
                // text's left edge. The arrows sit 16 pixels outside each edge.
                this.drawSelectionArrows(g, 0, (240 - fontWidth >> 1) - 16, rowTopY, (240 + fontWidth >> 1) + 16);
            }

            rowTopY = computeRowY(menuId + 1 - 9, 2);
        }

        tickAnimation(5);
        // Repainting on every frame keeps the arrow animation running.
        needsRedraw = true;
    }

    private void handleOptionsKeys() {
        if (lastKey != 6 && lastKey != 18 && lastKey != 17) {
            if (lastKey == 19) {
                setState(8);
                // Going back restores the selection kept in selectedOption.
                menuCursor = this.selectedOption;
            } else if (lastKey == 3 || lastKey == 9 || lastKey == 14 || lastKey == 13) {
                if (menuCursor == 9) {
                    menuCursor = 10;
                } else if (menuCursor == 10) {
                    menuCursor = 9;
                }
            }
        } else if (menuCursor == 9) {
            soundEnabled = !soundEnabled;
            if (soundEnabled) {
                playTrack(8);
            } else {
                stopSound();
            }
        } else if (menuCursor == 10) {
            setState(29);
            // Leaving through row 10 re-applies the music setting before moving to state 29.
            if (soundEnabled) {
                playTrack(8);
            } else {
                stopSound();
            }
        }

    }

    private void drawResetScreen(Graphics g) {
        clearScreen(g);
        drawSoftKeyLabels(g, 40, 40);
        font.drawTextBlock(g, messages[50], 0, 278, 240, 0, 15, 3);
        ++frameTicks;
        // Counting from 0, frames 1 and 2 only show the message. The reset runs on both frame 3
        // and frame 4, and frame 5 moves to state 27. frameTicks is not cleared in this method.
        if (frameTicks <= 2) {
            needsRedraw = true;
        } else {
            if (frameTicks > 4) {
                setState(27);
                menuCursor = 10;
            } else if (frameTicks > 2) {
                // This clears the player profile, the four records, the total and the 20 board
                // cells, then writes both stores.
                this.defaultName = "XXX";
                enteredName = "";
                this.hasSavedName = false;
                noDealMax = 0;
                noDealMin = 0;
                offerMax = 0;
                offerMin = 0;
                totalWonDollars = 0L;
                totalWonCents = 0;

                int i;
                for(i = 0; i < 20; ++i) {
                    // -1 is the empty-slot mark that drawScoreGraph stops at.
                    resultHistory[i] = -1;
                }

                for(i = 0; i < 20; ++i) {
                    this.levelBestWinnings[i] = 0;
                }

                persistGame(true);
                persistScores(true);
            }

            needsRedraw = true;
        }
    }

    private void drawCenteredMessage(Graphics g) {
        clearScreen(g);
        drawFrameSprite(g);
        String textMessage = messages[21];
        int centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 152);
        drawSoftKeyLabels(g, 41, 42);
    }

    private void handleConfirmKeys() {
        if (lastKey == 18) {
            setState(28);
            needsRedraw = true;
            playTrack(8);
        } else if (lastKey == 19) {
            setState(27);
            menuCursor = 10;
            playTrack(-1);
            needsRedraw = true;
        }

    }

    private void drawHelpMenu(Graphics g) {
        int menuId;
        if (this.firstFrame) {
            this.firstFrame = false;
            clearScreen(g);
            drawFrameSprite(g);
            drawCentered(g, messages[6], 2);
            drawSoftKeyLabels(g, 34, 35);
        }

        int optionTopY = computeRowY(0, 2);
        // This is the same partial repaint as the secondary menu, over the band holding rows 0 and
        // 1.
        g.setClip(30, optionTopY, 180, 48);
        clearScreen(g);
        drawFrameSprite(g);
        g.setClip(0, 0, 240, 320);
        for(menuId = 0; menuId < 2; ++menuId) {
            int fontWidth = 0;
            String text = null;
            text = messages[helpMenuTextIds[menuId]];
            fontWidth = font.stringWidth(messages[helpMenuTextIds[menuId]]);
            font.drawString(g, text, 120 - (fontWidth >> 1), optionTopY);
            if (this.menuCursor == menuId) {
                this.drawSelectionArrows(g, 0, (240 - fontWidth >> 1) - 16, optionTopY, (240 + fontWidth >> 1) + 16);
            }

            optionTopY = computeRowY(menuId + 1, 2);
        }

        tickAnimation(5);
        needsRedraw = true;
    }

    private int computeRowY(int rowIndex, int totalRows) {
        // This centres totalRows rows at a 24-pixel pitch around y = 160. With 2 rows the rows
        // start at 139 and 163; with 3 rows the first starts at 127.
        return totalRows % 2 == 1 ? 160 - ((totalRows >> 1) - rowIndex) * 24 - 9 : 160 - ((totalRows >> 1) - rowIndex) * 24 + 3;
    }

    private void drawSelectionArrows(Graphics g, int menuId, int x1, int y, int x2) {
        // arrowOffset pushes both arrows outward by the same amount, and menuId picks the frame
        // and which arrow is mirrored.
        font.paintFrame(g, 1, menuId, x1 - arrowOffset, y, menuId == 1 ? 1 : 0, 0, 0);
        font.paintFrame(g, 1, menuId, x2 + arrowOffset, y, menuId == 1 ? 0 : 1, 0, 0);
    }

    private void tickAnimation(int frames) {
        // frameTicks is also the step counter of drawResetScreen. Because of the post-increment,
        // the arrows move once every frames + 2 calls, so with 5 that is every 7th call.
        // arrowOffset bounces 0, 2, 4, 2, 0.
        if (frameTicks++ > frames) {
            frameTicks = 0;
            if (arrowDirection) {
                arrowOffset -= 2;
                if (arrowOffset <= 0) {
                    arrowDirection = false;
                }
            } else {
                arrowOffset += 2;
                if (arrowOffset >= 4) {
                    arrowDirection = true;
                }
            }
        }

    }

    private void handleHelpMenuKeys() {
        if (lastKey != 3 && lastKey != 9 && lastKey != 13 && lastKey != 14) {
            if (lastKey != 6 && lastKey != 17 && lastKey != 18) {
                if (lastKey == 19) {
                    if (subState == 5) {
                        setState(10);
                        menuCursor = 17;
                        subState = 5;
                    } else if (this.quizStarted) {
                        menuCursor = 17;
                        setState(22);
                    } else {
                        setState(8);
                        menuCursor = this.selectedOption;
                    }

                    playTrack(-1);
                }
            } else {
                if (menuCursor == 0) {
                    gameState = 25;
                    this.helpPageLines = null;
                } else {
                    gameState = 26;
                }

                playTrack(8);
            }
        } else if (menuCursor == 0) {
            menuCursor = 1;
        } else if (menuCursor == 1) {
            menuCursor = 0;
        }

    }

    private void drawHelpPage(Graphics g) {
        clearScreen(g);
        drawFrameSprite(g);
        drawCentered(g, messages[13], 2);
        // The page shows as "[n/16]", with n counting from 1.
        String footer = new StringBuffer().append("[").append(menuCursor + 1).append("/").append(16).append("]").toString();
        int centerX = 120 - (font.stringWidth(footer) >> 1);
        font.drawString(g, footer, centerX, 35);
        this.drawSelectionArrows(g, 1, 64, 2, 176);
        tickAnimation(5);
        String helpText = null;
        // The wrapped lines stay cached until changeHelpPage or leaving the help clears
        // helpPageLines, so wrapping runs once per page.
        if (this.helpPageLines == null) {
            this.helpPageLines = font.wrapText(messages[helpPageMessage], 240);
        }

        // Messages 214-219 come in pairs, and each pair shares a subheading from 229, 230 or 231.
        if (helpPageMessage == 214 || helpPageMessage == 215) {
            helpText = messages[229];
        }

        if (helpPageMessage == 216 || helpPageMessage == 217) {
            helpText = messages[230];
        }

        if (helpPageMessage == 218 || helpPageMessage == 219) {
            helpText = messages[231];
        }

        if (helpText != null) {
            centerX = 120 - (font.stringWidth(helpText) >> 1);
            font.drawString(g, helpText, centerX, 66);
        }

        this.drawTextLines(g, this.helpPageLines, new int[]{0, 33, 240, 260}, 15, 3, 12, font, true);
        drawSoftKeyLabels(g, 36, 35);
        needsRedraw = true;
    }

    private void handleNavKeys() {
        if (lastKey != 18 && lastKey != 7 && lastKey != 16 && lastKey != 17 && lastKey != 6) {
            if (lastKey == 5 || lastKey == 15) {
                this.changeHelpPage(-1);
            } else if (lastKey == 19) {
                setState(24);
                this.helpPageLines = null;
                menuCursor = 0;
                this.menuScroll = 0;
                helpPageMessage = 184;
            } else if (lastKey == 9 || lastKey == 14) {
                // 12 matches the visible line count drawHelpPage passes to drawTextLines, so
                // scrolling stops once the last line is on screen.
                if (this.menuScroll + 12 < this.helpPageLines.length) {
                    ++this.menuScroll;
                }
            } else if ((lastKey == 3 || lastKey == 13) && this.menuScroll > 0) {
                --this.menuScroll;
            }
        } else {
            this.changeHelpPage(1);
        }

    }

    private void changeHelpPage(int delta) {
        // Dropping the cache makes drawHelpPage wrap the new page's text. menuScroll is reset below
        // so the new page opens at its top line.
        this.helpPageLines = null;
        menuCursor += delta;
        // The 16 help pages wrap both ways: 15 + 1 gives 0, and 0 - 1 gives 15.
        if (menuCursor >= 16) {
            menuCursor = 0;
        }

        if (menuCursor < 0) {
            menuCursor = 15;
        }

        if (menuCursor < 10) {
            // Pages 0-9 show messages 184-193 and pages 10-15 show 214-219; page 12, for example,
            // shows message 216.
            helpPageMessage = 184 + menuCursor;
        } else if (menuCursor < 16) {
            helpPageMessage = 214 + menuCursor - 10;
        }

        this.menuScroll = 0;
    }

    private void drawTextLines(Graphics g, String[] lines, int[] region, int fontSize, int revealOffsetY, int maxVisibleLines, Sprite spriteFont, boolean centered) {
        int startX = region[0];
        int startY = region[1];
        int visibleCount = lines.length > maxVisibleLines ? maxVisibleLines : lines.length;
        if (visibleCount % 2 == 1) {
            // This centres the block vertically in region[3]. An odd count centres the middle
            // line, an even count centres the gap between the two middle lines. With 12 lines,
            // font 15 and spacing 3 in {0, 33, 240, 260}, the first line lands at 33 + 130 - 108 +
            // 1 = 56.
            startY += (region[3] >> 1) - ((visibleCount - 1) * (fontSize + revealOffsetY) >> 1) - (fontSize >> 1);
        } else {
            startY += (region[3] >> 1) - (visibleCount * (fontSize + revealOffsetY) >> 1) + (revealOffsetY >> 1);
        }

        // Drawing starts at the scroll position menuScroll, so menuScroll + visibleCount must not
        // exceed lines.length.
        for(int i = this.menuScroll; i < this.menuScroll + visibleCount; ++i) {
            if (centered) {
                spriteFont.drawTextBlock(g, lines[i].trim(), startX, startY, region[2], region[3], fontSize, 17);
            } else {
                spriteFont.drawTextBlock(g, lines[i].trim(), startX, startY, region[2], region[3], fontSize, 20);
            }

            if (i + 1 > lines.length) {
                break;
            }

            startY += fontSize + revealOffsetY;
        }

        // The down arrow shows while lines remain below; the up arrow (flag 2) shows while
        // scrolled away from the top.
        if (this.menuScroll + maxVisibleLines < lines.length) {
            font.paintFrame(g, 1, 4, 116, 305, 0, 0, 0);
        }

        if (this.menuScroll > 0) {
            font.paintFrame(g, 1, 4, 116, 304, 2, 0, 0);
        }

    }

    public final void drawControlsPage(Graphics g) {
        clearScreen(g);
        drawFrameSprite(g);
        g.setColor(204, 204, 204);
        drawCentered(g, messages[14], 2);
        String text = messages[59];
        int titleWidth = font.stringWidth(text);
        int titleX = 240 - titleWidth >> 1;
        font.drawString(g, text, titleX, 39);
        g.drawLine(titleX, 58, titleX + titleWidth, 58);
        // drawKeyBox returns the row of its description, and each following row is placed 22
        // pixels lower. Keys 4 and 6 share one row.
        int rowY = drawKeyBox(g, "2", 109, 67, messages[54]) + 22;
        drawKeyBox(g, "4", 51, rowY, messages[55]);
        rowY = drawKeyBox(g, "6", 167, rowY, messages[56]) + 22;
        int y = drawKeyBox(g, "8", 109, rowY, messages[57]) + 40;
        int sectionWidth = font.stringWidth(messages[60]);
        int sectionX = 240 - sectionWidth >> 1;
        font.drawString(g, messages[60], sectionX, y);
        y += 18;
        g.drawLine(sectionX, y + 1, sectionX + sectionWidth, y + 1);
        y += 13;
        int firstWidth = font.stringWidth(messages[61]);
        int secondWidth = font.stringWidth(messages[62]);
        // The "5" box plus the wider of the two labels is centred in 218 pixels.
        int x = (218 - (firstWidth > secondWidth ? firstWidth : secondWidth) >> 1) - 3;
        drawKeyBox(g, "5", x, y, null);
        x += 28;
        int textY = y + 11 - 18 - 1;
        font.drawString(g, messages[61], x, textY);
        textY += 21;
        font.drawString(g, messages[62], x, textY);
        drawSoftKeyLabels(g, 40, 35);
    }

    private int drawKeyBox(Graphics g, String key, int x, int y, String desc) {
        g.setColor(136, 136, 136);
        g.drawRect(x - 1, y - 1, 24, 24);
        g.setColor(204, 204, 204);
        g.drawRect(x, y, 22, 22);
        int centerX = x + 11 - (font.stringWidth(key) >> 1);
        font.drawString(g, key, centerX, y + 11 - 9 + 2);
        if (desc != null) {
            // With a description, the returned y moves 28 pixels below the box; without one, it
            // stays at the box's own y.
            y += 28;
            centerX = x + 11 - (font.stringWidth(desc) >> 1);
            font.drawString(g, desc, centerX, y + 3);
        }

        return y;
    }

    private void handleBackKeys() {
        if (lastKey == 19) {
            setState(24);
            menuCursor = 1;
        }

    }

    private void drawStatistics(Graphics g) {
        clearScreen(g);
        String textMessage = null;
        int amountWidth = 0;
        int centerX = 0;
        drawFrameSprite(g);
        textMessage = messages[4];
        this.drawSelectionArrows(g, 1, 27, 9, 213);
        tickAnimation(5);
        drawCentered(g, textMessage, 9);
        textMessage = new StringBuffer().append(messages[24]).append(" ").append(messages[25]).append(" ").append(messages[32]).toString();
        centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 40);
        textMessage = addThousandsSeparators(new StringBuffer().append("").append(totalWonDollars).toString());
        if (totalWonCents <= 9) {
            // totalWonCents prints as a two-digit fraction after the point: 5 becomes ".05" and 42
            // becomes ".42".
            textMessage = new StringBuffer().append(textMessage).append(".0").append(totalWonCents).toString();
        } else {
            textMessage = new StringBuffer().append(textMessage).append(".").append(totalWonCents).toString();
        }

        textMessage = new StringBuffer().append("$").append(textMessage).toString();
        // Style 1 applies only to the amounts on this screen and is set back to 0 at the end of
        // the method.
        largeDigits.palette = 1;
        centerX = 240 - largeDigits.stringWidth(textMessage) >> 1;
        largeDigits.drawString(g, textMessage, centerX, 64);
        textMessage = messages[26];
        textMessage = this.replaceText(textMessage, "%N", messages[33]);
        centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 90);
        String amountText = addThousandsSeparators(formatAmount(noDealMax));
        textMessage = amountText.substring(0, amountText.length());
        if (noDealMax == 50) {
            textMessage = new StringBuffer().append(textMessage).append(".").append(noDealMax).toString();
        }

        amountWidth = largeDigits.stringWidth(textMessage);
        centerX = 240 - amountWidth >> 1;
        largeDigits.drawString(g, textMessage, centerX, 114);
        textMessage = messages[27];
        textMessage = this.replaceText(textMessage, "%N", messages[33]);
        centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 140);
        amountText = addThousandsSeparators(formatAmount(noDealMin));
        textMessage = amountText.substring(0, amountText.length());
        if (noDealMin == 50) {
            textMessage = new StringBuffer().append(textMessage).append(".").append(noDealMin).toString();
        }

        amountWidth = largeDigits.stringWidth(textMessage);
        centerX = 240 - amountWidth >> 1;
        largeDigits.drawString(g, textMessage, centerX, 164);
        textMessage = new StringBuffer().append(messages[31]).append(" ").append(messages[209]).toString();
        centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 190);
        amountText = addThousandsSeparators(formatAmount(offerMax));
        textMessage = amountText.substring(0, amountText.length());
        if (offerMax == 50) {
            textMessage = new StringBuffer().append(textMessage).append(".").append(offerMax).toString();
        }

        amountWidth = largeDigits.stringWidth(textMessage);
        centerX = 240 - amountWidth >> 1;
        largeDigits.drawString(g, textMessage, centerX, 214);
        textMessage = new StringBuffer().append(messages[30]).append(" ").append(messages[209]).toString();
        centerX = 240 - font.stringWidth(textMessage) >> 1;
        font.drawString(g, textMessage, centerX, 240);
        amountText = addThousandsSeparators(formatAmount(offerMin));
        textMessage = amountText.substring(0, amountText.length());
        if (offerMin == 50) {
            textMessage = new StringBuffer().append(textMessage).append(".").append(offerMin).toString();
        }

        amountWidth = largeDigits.stringWidth(textMessage);
        centerX = 240 - amountWidth >> 1;
        largeDigits.drawString(g, textMessage, centerX, 264);
        if (subState == 0) {
            drawSoftKeyLabels(g, 40, 35);
        } else if (promptBlinkCounter++ < 5) {
            // blinking prompt
            textMessage = messages[157];
            centerX = 240 - font.stringWidth(textMessage) >> 1;
            font.drawString(g, textMessage, centerX, 303);
        } else if (promptBlinkCounter > 10) {
            promptBlinkCounter = 0;
        }

        needsRedraw = true;
        largeDigits.palette = 0;
    }

    private void handleStatsKeys() {
        if (subState == 0) {
            if (lastKey == 19) {
                setState(8);
                this.statsView = 0;
                return;
            }

            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (this.statsView == 0) {
                    this.statsView = 1;
                } else {
                    this.statsView = 0;
                }

                needsRedraw = true;
                return;
            }
        } else {
            if (lastKey == 5 || lastKey == 15 || lastKey == 7 || lastKey == 16) {
                if (this.statsView == 0) {
                    this.statsView = 1;
                } else {
                    this.statsView = 0;
                }

                needsRedraw = true;
                return;
            }

            // Confirming here leaves through state 21 with frameTicks, subState and bankerPhase
            // reset.
            if (lastKey == 6 || lastKey == 17) {
                frameTicks = 0;
                subState = 0;
                bankerPhase = 1;
                setState(21);
                this.statsView = 0;
                needsRedraw = true;
            }
        }

    }

    private void drawScoreGraph(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        this.drawFrameSprite(g);
        g.setColor(15589055);
        g.drawRect(63, 111, 169, 151);
        g.setColor(9402185);
        g.drawRect(64, 112, 167, 149);
        int startIdx = 20;

        // count the filled slots from the end of the history
        int i;
        // Scores are a 20-slot history where -1 marks an empty slot. This walks back from the
        // newest slot (19) and stops at the first -1, so startIdx is the first slot of the filled
        // tail and nothing before a gap is drawn.
        for(i = 19; i >= 0 && resultHistory[i] != -1; --i) {
            --startIdx;
        }

        int x = 0;

        // Each slot from startIdx gets one 8-pixel column. Slots with a score of zero or less keep
        // their column but draw no bar.
        for(i = startIdx; i < 20; ++i) {
            if (resultHistory[i] > 0) {
                // Each 35-pixel step on the axis is labelled 75 K, so 75000 / 35 ≈ 2142 points per
                // pixel. A score of 150000 gives a 70-pixel bar that reaches the "150 K" label.
                int barHeight = resultHistory[i] / 2142;
                g.setColor(i != 19 ? 10274047 : 1297920);
                g.drawLine(70 + (x * 8 + 1), 260 - barHeight, 70 + (x * 8 + 1), 260);
                g.drawLine(70 + (x * 8 + 2), 260 - barHeight, 70 + (x * 8 + 2), 260);
                g.setColor(i != 19 ? 13959161 : 15007734);
                g.drawLine(70 + (x * 8 + 3), 260 - barHeight, 70 + (x * 8 + 3), 260);
            }

            ++x;
        }

        if (resultHistory[19] != -1) {
            // The newest slot sits in column 19 - startIdx, and arrowOffset / 2 makes the marker
            // bob between 0 and 2 pixels.
            this.drawTick(g, 260 - resultHistory[19] / 2142 + arrowOffset / 2, startIdx);
        }

        String graphLabel = null;

        for(i = 0; i <= 5; ++i) {
            graphLabel = new StringBuffer().append("").append(75 * i).append(" K").toString();
            if (i == 0) {
                font.drawTextBlock(g, graphLabel, 60, 260 - i * 35 - 7, 65, 0, 15, 24);
            } else if (i == 5) {
                int dx = 65 - (font.stringWidth("$") << 1);
                font.drawTextBlock(g, "$", dx, 87, 65, 0, 15, 20);
            } else {
                font.drawTextBlock(g, graphLabel, 60, 260 - i * 35 - 7, 65, 0, 15, 24);
            }
        }

        graphLabel = messages[169];
        int textWidth = this.alphabetSprite.stringWidth(graphLabel);
        this.drawSelectionArrows(g, 1, 44, 9, 196);
        this.tickAnimation(5);
        this.alphabetSprite.drawString(g, graphLabel, 240 - textWidth >> 1, 9);
        graphLabel = messages[168];
        textWidth = this.alphabetSprite.stringWidth(graphLabel);
        this.alphabetSprite.drawString(g, graphLabel, 240 - textWidth >> 1, 42);
        graphLabel = new StringBuffer().append("20 ").append(messages[170]).append(" ").append(messages[171]).append("  ").toString();
        textWidth = font.stringWidth(graphLabel);
        font.drawString(g, graphLabel, (165 - textWidth >> 1) + 65, 269);
        if (subState == 0) {
            drawSoftKeyLabels(g, 40, 35);
        } else if (promptBlinkCounter++ < 5) {
            graphLabel = messages[157];
            textWidth = 240 - font.stringWidth(graphLabel) >> 1;
            font.drawString(g, graphLabel, textWidth, 303);
        } else if (promptBlinkCounter > 10) {
            promptBlinkCounter = 0;
        }

        needsRedraw = true;
    }

    private void drawTick(Graphics g, int y, int startIndex) {
        int x = 19 - startIndex;
        // The marker is a 5-pixel-wide triangle on rows y-6 to y-4, pointing down at the bar top.
        y -= 6;
        g.drawLine(70 + x * 8, y, 70 + x * 8 + 4, y);
        g.drawLine(70 + x * 8 + 1, y + 1, 70 + x * 8 + 3, y + 1);
        g.drawLine(70 + x * 8 + 2, y + 2, 70 + x * 8 + 2, y + 2);
    }


    /**
     * Keeps the last 20 results. It drops the oldest at index 0, shifts the rest down and appends
     * this game's gameWinnings. From 100 up they are stored as gameWinnings / 100 (2500 becomes 25);
     * below 100 they are stored as is.
     */
    private void recordScore() {
        final int[] shiftedScores = new int[resultHistory.length];
        System.arraycopy(resultHistory, 1, shiftedScores, 0, shiftedScores.length - 1);
        if (gameWinnings >= 100) {
            shiftedScores[shiftedScores.length - 1] = gameWinnings / 100;
        }
        else {
            shiftedScores[shiftedScores.length - 1] = gameWinnings;
        }
        System.arraycopy(shiftedScores, 0, resultHistory, 0, resultHistory.length);
        this.persistScores(true);
    }

    public final void drawExitConfirm(final Graphics graphics) {
        this.clearScreen(graphics);
        this.drawLines(graphics, GameCanvas.font.wrapText(GameCanvas.messages[20], 240), 15, 3, GameCanvas.font, false);
        drawSoftKeyLabels(graphics, 41, 42);
    }

    private void handleExitConfirmKeys() {
        if (GameCanvas.lastKey == 18) {
            GameCanvas.exitRequested = true;
            GameCanvas.needsRedraw = true;
            return;
        }
        if (GameCanvas.lastKey == 19) {
            if (this.quizStarted) {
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
        if (this.firstFrame) {
            this.clearScreen(graphics);
            if (this.introBackdrop == null) {
                loadOffsetTable("/w");
                this.introBackdrop = createSpriteNoFlag(0, 0, null);
                clearResourceTable();
            }
            if (GameCanvas.keypadSprite == null) {
                loadOffsetTable("/bo");
                GameCanvas.keypadSprite = createSpriteNoFlag(4, 0, null);
                clearResourceTable();
                GameCanvas.keyboardShown = true;
                GameCanvas.keypadSprite.startAnimation(0, 120, 208, true);
            }
            this.drawIntroBackground(graphics);
            final String promptTop = GameCanvas.messages[this.choosingSavedName ? 47 : 44];
            GameCanvas.font.drawString(graphics, promptTop, 120 - (GameCanvas.font.stringWidth(promptTop) >> 1), 121);
            final String promptBottom = GameCanvas.messages[this.choosingSavedName ? 48 : 45];
            GameCanvas.font.drawString(graphics, promptBottom, 120 - (GameCanvas.font.stringWidth(promptBottom) >> 1), 148);
        }
        if (!this.choosingSavedName) {
            final int nameWidth = this.dialogSprite.stringWidth(capitalize(GameCanvas.enteredName));
            // Centres the committed name. The pending letter is drawn right after it and
            // underlined.
            final int nameX = 120 - (nameWidth >> 1);
            if (!this.firstFrame) {
                graphics.setClip(0, 169, 320, 23);
                this.clearScreen(graphics);
                this.drawIntroBackground(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setClip(0, 297, 240, 23);
                this.clearScreen(graphics);
                this.drawIntroBackground(graphics);
                drawSoftKeyLabels(graphics, 40, 35);
                graphics.setClip(0, 0, 240, 320);
            }
            graphics.setColor(255, 255, 255);
            if (GameCanvas.enteredName.length() > 0) {
                this.dialogSprite.drawString(graphics, capitalize(GameCanvas.enteredName), nameX, 169);
            }
            // The keyboard overlay appears only once more than 2 letters are committed.
            if (this.cursorPos > 2) {
                GameCanvas.keypadSprite.draw(graphics, 0, 0);
            }
            if (!this.nameConfirmed) {
                this.dialogSprite.drawString(graphics, new StringBuffer().append("").append(this.currentChar).toString(), nameX + nameWidth, 169);
                graphics.drawLine(nameX + nameWidth, 189, nameX + nameWidth + GameCanvas.font.stringWidth(new StringBuffer().append("").append(this.currentChar).toString()), 189);
            }
        }
        else {
            int optionRowY = 211;
            graphics.setClip(60, 211, 120, 48);
            this.clearScreen(graphics);
            this.drawIntroBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
            for (int j = 0; j < 2; ++j) {
                final int optionWidth = GameCanvas.font.stringWidth(GameCanvas.messages[GameCanvas.yesNoTextIds[j]]);
                GameCanvas.font.drawString(graphics, GameCanvas.messages[GameCanvas.yesNoTextIds[j]], 120 - (optionWidth >> 1), optionRowY);
                if (this.promptSelection == j) {
                    this.drawSelectionArrows(graphics, 0, (240 - optionWidth >> 1) - 16, optionRowY, (240 + optionWidth >> 1) + 16);
                }
                optionRowY += 24;
            }
            this.tickAnimation(5);
        }
        if (this.firstFrame) {
            if (!this.choosingSavedName) {
                final StringBuffer sb = new StringBuffer();
                sb.append("3 - 9 ");
                sb.append(GameCanvas.messages[46]);
                final String hintText = sb.toString();
                final int hintWidth = GameCanvas.font.stringWidth(hintText);
                graphics.drawLine(120 - (hintWidth >> 1), 236, 120 + (hintWidth >> 1), 236);
                // split the hint after its last '.' into two centred lines
                final int lastDot = hintText.lastIndexOf('.');
                final String hintFirst = hintText.substring(0, lastDot + 1);
                GameCanvas.font.drawString(graphics, hintFirst, 120 - (GameCanvas.font.stringWidth(hintFirst) >> 1), 239);
                final String hintSecond = hintText.substring(lastDot + 2, hintText.length());
                GameCanvas.font.drawString(graphics, hintSecond, 120 - (GameCanvas.font.stringWidth(hintSecond) >> 1), 260);
                drawSoftKeyLabels(graphics, (this.cursorPos > 2) ? 34 : 40, 35);
            }
            else {
                // A saved name shorter than 3 letters is replaced by "XZY", both on screen and in
                // defaultName.
                if (this.defaultName.length() < 3) {
                    this.defaultName = "XZY";
                }
                this.dialogSprite.drawString(graphics, new StringBuffer().append("''").append(this.defaultName).append("''").toString(), 120 - (this.dialogSprite.stringWidth(new StringBuffer().append("''").append(this.defaultName).append("''").toString()) >> 1), 169);
                drawSoftKeyLabels(graphics, 34, 35);
            }
            this.firstFrame = false;
        }
        GameCanvas.needsRedraw = true;
    }

    /**
     * Upper-cases the first letter and lower-cases the rest, so "jOHN" gives "John". A string of 0
     * or 1 characters is only upper-cased.
     */
    private String capitalize(final String rawName) {
        if (rawName.length() <= 1) {
            return rawName.toUpperCase();
        }
        final StringBuffer sb = new StringBuffer();
        final String upperCase = rawName.toUpperCase();
        sb.append(upperCase.charAt(0));
        final String lowerCase = upperCase.toLowerCase();
        sb.append(lowerCase.substring(1, lowerCase.length()));
        return sb.toString();
    }

    /**
     * Commits a pending letter after 1000 ms without another press, unless the name already has 9
     * letters. cursorPos counts committed letters, so the ninth letter locks input.
     */
    private void autoCommitChar() {
        if (this.lastCharKey > -1 && System.currentTimeMillis() - stateStartTime > 1000L && GameCanvas.enteredName.length() != 9) {
            this.charIndex = 0;
            this.charRowLength = 0;
            GameCanvas.enteredName = new StringBuffer().append(GameCanvas.enteredName).append(this.currentChar).toString();
            this.currentChar = ' ';
            this.cursorPos++;
            this.lastCharKey = -1;
            if (this.cursorPos > 8) {
                this.nameConfirmed = true;
            }
            stateStartTime = -1L;
            GameCanvas.needsRedraw = true;
        }
    }

    /**
     * Key handling for both name screens: typing a new name, or, when choosingSavedName is set, choosing
     * between the saved name and a new one.
     */
    private void handleNameKeys() {
        GameCanvas.needsRedraw = true;
        if (!this.choosingSavedName) {
            if (GameCanvas.lastKey != 12) {
                // Confirming needs at least 3 letters with the keyboard hidden. Any pending letter
                // is added before saving.
                if ((GameCanvas.lastKey == 17 || GameCanvas.lastKey == 6) && !GameCanvas.keyboardShown && GameCanvas.enteredName.length() > 2) {
                    if (this.lastCharKey != -1) {
                        this.charIndex = 0;
                        this.charRowLength = 0;
                        GameCanvas.enteredName = new StringBuffer().append(GameCanvas.enteredName).append(this.currentChar).toString();
                    }
                    this.currentChar = ' ';
                    // Set before persistGame so the flag is written into the record.
                    this.hasSavedName = true;
                    this.persistGame(true);
                    if (this.challengeMode) {
                        this.enterChallenge();
                    }
                    else {
                        this.clearBackground();
                        this.setState(18);
                    }
                    // Dropped so the next name screen reloads it and shows it again.
                    GameCanvas.keypadSprite = null;
                }
                else if (GameCanvas.lastKey == 19) {
                    // Back restores the saved name and clears all typing state.
                    this.setInputDelay(3);
                    GameCanvas.enteredName = this.defaultName;
                    this.charIndex = 0;
                    this.charRowLength = 0;
                    this.currentChar = ' ';
                    this.cursorPos = 0;
                    this.lastCharKey = -1;
                    this.nameConfirmed = false;
                    if (this.hasSavedName) {
                        this.choosingSavedName = true;
                        this.firstFrame = true;
                    }
                    else {
                        this.setState(8);
                    }
                }
                else if (GameCanvas.lastKey == 14 && this.cursorPos > 2) {
                    GameCanvas.keyboardShown = false;
                    GameCanvas.keypadSprite.startAnimation(1, 120, 208, true);
                }
                else if (GameCanvas.lastKey == 13) {
                    GameCanvas.keyboardShown = true;
                    GameCanvas.keypadSprite.startAnimation(0, 120, 208, true);
                }
                else {
                    this.pressDigit(GameCanvas.lastKey);
                }
            }
            else if (GameCanvas.enteredName.length() > 0) {
                // At 9 letters the keyboard had been hidden, so it is shown again. At 3 letters
                // the screen is fully redrawn, because the hint, the keyboard and the labels
                // depend on having more than 2 letters.
                if (GameCanvas.enteredName.length() == 9) {
                    GameCanvas.keyboardShown = true;
                    GameCanvas.keypadSprite.startAnimation(0, 120, 208, true);
                }
                else if (GameCanvas.enteredName.length() == 3) {
                    this.firstFrame = true;
                }
                this.nameConfirmed = false;
                if (this.lastCharKey == -1) {
                    GameCanvas.enteredName = GameCanvas.enteredName.substring(0, GameCanvas.enteredName.length() - 1);
                    --this.cursorPos;
                }
                this.lastCharKey = -1;
                this.currentChar = ' ';
                this.charIndex = 0;
            }
        }
        else if (GameCanvas.lastKey == 18 || GameCanvas.lastKey == 17 || GameCanvas.lastKey == 6) {
            playTrack(8);
            // Option 0 keeps the saved name; option 1 clears it and switches to typing.
            if (this.promptSelection == 0) {
                this.hasSavedName = true;
                GameCanvas.enteredName = this.defaultName;
                this.persistGame(true);
                if (this.challengeMode) {
                    this.enterChallenge();
                }
                else {
                    this.clearBackground();
                    this.setState(18);
                }
            }
            else {
                this.setInputDelay(3);
                GameCanvas.enteredName = "";
                this.choosingSavedName = false;
                this.nameConfirmed = false;
                this.firstFrame = true;
            }
        }
        else if (GameCanvas.lastKey == 19) {
            this.setState(8);
        }
        else if (GameCanvas.lastKey == 13 || GameCanvas.lastKey == 14 || GameCanvas.lastKey == 3 || GameCanvas.lastKey == 9) {
            if (this.promptSelection == 0) {
                this.promptSelection = 1;
            }
            else {
                this.promptSelection = 0;
            }
        }
    }

    /**
     * Multi-tap entry. Keys 1 to 10 pick row digitKey - 1 of charTable; repeated presses of the same
     * key cycle through that row. currentChar is the pending letter and is not yet part of
     * enteredName.
     */
    public final void pressDigit(final int digitKey) {
        if (this.nameConfirmed) {
            return;
        }
        // Pressing a different key commits the pending letter first; reaching 9 letters hides the
        // keyboard.
        if (this.lastCharKey != digitKey && this.lastCharKey > -1 && digitKey >= 1 && digitKey <= 10) {
            this.charRowLength = 0;
            GameCanvas.enteredName = new StringBuffer().append(GameCanvas.enteredName).append(this.currentChar).toString();
            ++this.cursorPos;
            this.charIndex = 0;
            stateStartTime = -1L;
            if (GameCanvas.enteredName.length() == 9) {
                GameCanvas.keyboardShown = false;
                GameCanvas.keypadSprite.startAnimation(1, 120, 208, true);
            }
        }
        // 9 letters is the limit. From here nameConfirmed blocks further input until a deletion clears
        // it.
        if (GameCanvas.enteredName.length() >= 9) {
            this.lastCharKey = -1;
            this.nameConfirmed = true;
            return;
        }
        if (digitKey >= 1 && digitKey <= 10) {
            this.lastCharKey = digitKey;
            stateStartTime = System.currentTimeMillis();
            // charRowLength holds the letter count of the current key. It is zero only when no letter is
            // pending, so it is read once for each new key.
            if (this.charRowLength == 0) {
                this.charRowLength = GameCanvas.charTable[digitKey - 1].length;
                GameCanvas.frameTicks = 0;
            }
            // Falls back to the key's first letter if the cycle position is past the end of its
            // row.
            try {
                this.currentChar = GameCanvas.charTable[digitKey - 1][this.charIndex];
            }
            catch (Exception ex) {
                this.currentChar = GameCanvas.charTable[digitKey - 1][0];
            }
            // Wraps the cycle, so a 3-letter key goes 0, 1, 2, 0.
            ++this.charIndex;
            if (this.charIndex >= this.charRowLength) {
                this.charIndex = 0;
            }
        }
    }

    private void clearBackground() {
        this.logoImage = null;
    }

    /**
     * The first call clears the 40 slots of each used-question list to -1 and marks the data as loaded. It also resets
     * wrappedText so the next text screen wraps its message again. Later calls only set challengeScreen
     * to 1.
     */
    private void enterChallenge() {
        if (this.challengeIntroShown) {
            GameCanvas.challengeScreen = 1;
        }
        else {
            GameCanvas.challengeScreen = 2;
            for (int i = 0; i < 40; ++i) {
                GameCanvas.usedType1Questions[i] = -1;
                GameCanvas.usedType2Questions[i] = -1;
                GameCanvas.usedType3Questions[i] = -1;
            }
            this.challengeIntroShown = true;
            GameCanvas.wrappedText = null;
        }
        this.setState(9);
    }

    private void drawReturnLoader(final Graphics graphics) {
        this.clearScreen(graphics);
        GameCanvas.font.drawTextBlock(graphics, GameCanvas.messages[50], 0, 278, 240, 0, 15, 3);
        drawSoftKeyLabels(graphics, 40, 40);
        if (this.returnLoaderDelay++ < 0) {
            GameCanvas.needsRedraw = true;
            return;
        }
        // Loading happens on later frames, after this screen has been drawn: frame 2 loads fonts
        // and the board, and frame 4 loads the /ep sprite and picks the next state.
        if (++GameCanvas.frameTicks >= 2) {
            if (GameCanvas.frameTicks == 2) {
                this.loadFonts();
            }
            else if (GameCanvas.frameTicks == 4) {
                loadOffsetTable("/ep");
                this.buttonSprite = createSpriteNoFlag(0, 0, null);
                clearResourceTable();
                if (this.challengeMode) {
                    int filledCells = 0;
                    for (int i = 0; i < 20; ++i) {
                        if (this.levelBestWinnings[i] != 0) {
                            ++filledCells;
                        }
                    }
                    // The first time all 20 cells are filled, the count is stored so this branch
                    // runs only once, and challengeScreen 8 starts with a fresh timestamp.
                    if (filledCells == 20 && this.clearedLevelCount != 20) {
                        this.clearedLevelCount = filledCells;
                        GameCanvas.stateStartTime = System.currentTimeMillis();
                        GameCanvas.challengeScreen = 8;
                        this.challengeJustCompleted = true;
                    }
                    else {
                        GameCanvas.challengeScreen = 1;
                    }
                    this.setState(9);
                    this.countFilledRows();
                }
                else {
                    this.setState(8);
                }
            }
            GameCanvas.titleTrackEnded = false;
            GameCanvas.firstStart = true;
            this.menuEnabled = true;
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
            this.moreGamesSprite = createSpriteNoFlag(0, 0, null);
            clearResourceTable();
        }
        if (this.boardSprite == null) {
            this.loadBoard();
        }
    }

    private void loadBackSprite() {
        if (this.mainBackdrop == null) {
            this.loadFonts();
            loadOffsetTable("/ab");
            this.mainBackdrop = createSpriteNoFlag(0, 0, null);
            clearResourceTable();
        }
    }

    private void persistGame(final boolean saveGame) {
        try {
            this.recordStore = RecordStore.openRecordStore("DOND", true);
            final RecordEnumeration enumerateRecords = this.recordStore.enumerateRecords(null, null, false);
            if (saveGame) {
                // Digit count of the running total. It sizes the record and is stored so the read
                // knows how many bytes to parse.
                final int length = new StringBuffer().append("").append(GameCanvas.totalWonDollars).toString().length();
                this.defaultName = capitalize(GameCanvas.enteredName);
                // Name entry keeps the name at most 9 letters; a longer name would make the
                // padding negative and overlap the total.
                GameCanvas.savedNameLength = this.defaultName.length();
                // 2 flags, 20 board cells and 4 records of 8 bytes, 3 shorts, a 9-byte name slot, then the total as text
                final byte[] saveData = new byte[209 + length];
                int writeOffset = 0 + 1;
                saveData[0] = (byte)(this.hasSavedName ? 1 : 0);
                saveData[writeOffset++] = (byte)(this.moreGamesVisited ? 1 : 0);
                for (int i = 0; i < 20; ++i) {
                    writeOffset = writeLong(saveData, writeOffset, this.levelBestWinnings[i]);
                }
                // Field order here must match the reads below: four 8-byte values, then totalWonCents,
                // the name length and the digit count of the total as shorts, then the name
                // followed by (9 - length) skipped bytes. The total therefore always starts at
                // offset 209, so a total of 1234 gives a 213-byte record.
                final int totalOffset = writeString(saveData, writeShort(saveData, writeShort(saveData, writeShort(saveData, writeLong(saveData, writeLong(saveData, writeLong(saveData, writeLong(saveData, writeOffset, this.noDealMax), this.noDealMin), this.offerMax), this.offerMin), GameCanvas.totalWonCents), GameCanvas.savedNameLength), length), this.defaultName) + (9 - GameCanvas.savedNameLength);
                writeString(saveData, totalOffset, new StringBuffer().append("").append(GameCanvas.totalWonDollars).toString());
                // Only the first record in the store is ever read or written; later saves
                // overwrite it in place.
                if (enumerateRecords.hasNextElement()) {
                    final int nextRecordId = enumerateRecords.nextRecordId();
                    this.recordStore.setRecord(nextRecordId, saveData, 0, saveData.length);
                }
                else {
                    this.recordStore.addRecord(saveData, 0, saveData.length);
                }
            }
            else if (enumerateRecords.hasNextElement()) {
                int readOffset = 0;
                final int nextRecordId2 = enumerateRecords.nextRecordId();
                final byte[] record = this.recordStore.getRecord(nextRecordId2);
                this.hasSavedName = (record[readOffset++] != 0);
                this.moreGamesVisited = (record[readOffset++] != 0);
                for (int j = 0; j < 20; ++j) {
                    this.levelBestWinnings[j] = readLong(record, readOffset);
                    readOffset += 8;
                }
                this.noDealMax = readLong(record, readOffset);
                readOffset += 8;
                this.noDealMin = readLong(record, readOffset);
                readOffset += 8;
                this.offerMax = readLong(record, readOffset);
                readOffset += 8;
                this.offerMin = readLong(record, readOffset);
                readOffset += 8;
                GameCanvas.totalWonCents = readShort(record, readOffset);
                readOffset += 2;
                GameCanvas.savedNameLength = readShort(record, readOffset);
                readOffset += 2;
                final int savedDigits = readShort(record, readOffset);
                readOffset += 2;
                final String savedName = readString(record, readOffset, GameCanvas.savedNameLength);
                GameCanvas.enteredName = savedName;
                this.defaultName = savedName;
                // Skips the whole 9-byte name slot whatever the name's length, mirroring the
                // padding on write.
                readOffset += 9;
                // An empty or non-numeric field throws here; the catch below ignores it and keeps
                // the fields already read.
                GameCanvas.totalWonDollars = Long.parseLong(readString(record, readOffset, savedDigits));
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
     * Advances the selection in slotRow from slotColumn to the next empty cell, wrapping from column
     * 4 to column 0. It must start from the current selection (mapRow, mapColumn). Coming back to
     * that cell means the row is full, so recursion goes at most five deep.
     */
    private void findEmptySlot(final int slotRow, final int slotColumn) {
        int nextColumn;
        if (slotColumn + 1 > 4) {
            nextColumn = 0;
        }
        else {
            nextColumn = slotColumn + 1;
        }
        if (this.levelBestWinnings[nextColumn + slotRow * 5] == 0) {
            GameCanvas.selectedLevel = cellIndex(slotRow, nextColumn);
            GameCanvas.mapColumn = nextColumn;
            GameCanvas.mapRow = slotRow;
        }
        else if (GameCanvas.mapRow == slotRow && GameCanvas.mapColumn == nextColumn) {
            // A full last row leaves the selection on the final cell, level 20, instead of moving
            // past row 3.
            if (slotRow == 3) {
                GameCanvas.selectedLevel = 20;
                GameCanvas.mapColumn = 4;
                GameCanvas.mapRow = 3;
            }
            else {
                // A full row moves to column 0 of the next row; from row 0 this gives level 6.
                GameCanvas.selectedLevel = (slotRow + 1) * 5 + 1;
                GameCanvas.mapColumn = 0;
                GameCanvas.mapRow = slotRow + 1;
            }
        }
        else {
            this.findEmptySlot(slotRow, nextColumn);
        }
    }

    /**
     * Ends a round with the amount in gameWinnings. It records the amount on the board, adds it to the
     * running total and to the min/max pair for the accepted or declined case, then saves.
     */
    public final void saveGameResult() {
        if (this.challengeMode) {
            // The cell keeps gameWinnings / 100 only if that reaches the levelTargets threshold for this level
            // and is not below the value already stored. selectedLevel is 1-based.
            if (this.gameWinnings / 100 >= GameCanvas.levelTargets[GameCanvas.selectedLevel - 1] && this.gameWinnings / 100 >= this.levelBestWinnings[GameCanvas.selectedLevel - 1]) {
                this.levelBestWinnings[GameCanvas.selectedLevel - 1] = this.gameWinnings / 100;
            }
            // Once clearedLevelCount is 20 the selection no longer moves.
            if (this.levelBestWinnings[GameCanvas.selectedLevel - 1] != 0 && this.clearedLevelCount != 20) {
                this.findEmptySlot(GameCanvas.mapRow, GameCanvas.mapColumn);
            }
        }
        // The total is kept in hundreds in totalWonDollars, with the part under 100 in totalWonCents. A
        // gameWinnings of 250 adds 2; 80 then 45 leave totalWonCents at 25 and carry 1.
        if (this.gameWinnings >= 100) {
            GameCanvas.totalWonDollars += this.gameWinnings / 100;
        }
        else {
            GameCanvas.totalWonCents += this.gameWinnings;
            if (GameCanvas.totalWonCents >= 100) {
                GameCanvas.totalWonCents -= 100;
                ++GameCanvas.totalWonDollars;
            }
        }
        if (this.dealAccepted) {
            // While the pair is still zero, the first result seeds both ends.
            if (this.offerMin == 0 && this.offerMin == 0) {
                this.offerMax = this.gameWinnings;
                this.offerMin = this.gameWinnings;
            }
            else if (this.gameWinnings > this.offerMax) {
                this.offerMax = this.gameWinnings;
            }
            else if (this.gameWinnings < this.offerMin) {
                this.offerMin = this.gameWinnings;
            }
        }
        else if (this.noDealMax == 0 && this.noDealMax == 0) {
            this.noDealMax = this.gameWinnings;
            this.noDealMin = this.gameWinnings;
        }
        else if (this.gameWinnings > this.noDealMax) {
            this.noDealMax = this.gameWinnings;
        }
        else if (this.gameWinnings < this.noDealMin) {
            this.noDealMin = this.gameWinnings;
        }
        this.persistGame(true);
    }

    // Writes eight little-endian bytes; int shifts wrap at 32, so the upper four repeat the lower four.
    public static final int writeLong(final byte[] destination, int destPos, final int storedValue) {
        destination[destPos++] = (byte)(storedValue & 0xFF);
        destination[destPos++] = (byte)((storedValue >>> 8) & 0xFF);
        destination[destPos++] = (byte)((storedValue >>> 16) & 0xFF);
        destination[destPos++] = (byte)((storedValue >>> 24) & 0xFF);
        destination[destPos++] = (byte)((storedValue >>> 32) & 0xFF);
        destination[destPos++] = (byte)((storedValue >>> 40) & 0xFF);
        destination[destPos++] = (byte)((storedValue >>> 48) & 0xFF);
        destination[destPos++] = (byte)((storedValue >>> 56) & 0xFF);
        return destPos;
    }

    public static final int writeShort(final byte[] shortDest, int shortPos, final int shortValue) {
        shortDest[shortPos++] = (byte)(shortValue & 0xFF);
        shortDest[shortPos++] = (byte)((shortValue >>> 8) & 0xFF);
        return shortPos;
    }

    public static final int readLong(final byte[] longSource, int readPos) {
        // Reverses writeLong. Java masks an int shift count to five bits, so "<< 32" acts as "<<
        // 0" and so on up to "<< 56" acting as "<< 24". The upper four bytes, which writeLong
        // filled with copies of the lower four, are ORed onto identical bits, so the stored int
        // comes back unchanged.
        return (longSource[readPos++] & 0xFF) | (longSource[readPos++] & 0xFF) << 8 | (longSource[readPos++] & 0xFF) << 16 | (longSource[readPos++] & 0xFF) << 24 | (longSource[readPos++] & 0xFF) << 32 | (longSource[readPos++] & 0xFF) << 40 | (longSource[readPos++] & 0xFF) << 48 | (longSource[readPos] & 0xFF) << 56;
    }

    public static final int readShort(final byte[] shortSource, int shortReadPos) {
        return (shortSource[shortReadPos++] & 0xFF) | (shortSource[shortReadPos] & 0xFF) << 8;
    }

    public static final int writeString(final byte[] textDest, int textPos, final String textValue) {
        final byte[] bytes = textValue.getBytes();
        for (int i = 0; i < textValue.length(); ++i) {
            textDest[textPos++] = bytes[i];
        }
        return textPos;
    }

    public static final String readString(final byte[] byteSource, final int startPos, final int byteCount) {
        return new String(byteSource, startPos, byteCount);
    }

    /**
     * If opening fails, recordStore stays null. The save or load then fails inside its own catch
     * and leaves resultHistory as it was.
     */
    private void persistScores(final boolean saveHistory) {
        try {
            this.recordStore = RecordStore.openRecordStore("AMT", true);
        }
        catch (Exception ex) {}
        if (saveHistory) {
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
            final byte[] scoreBytes = new byte[160];
            int scorePos = 0;
            for (int i = 0; i < 20; ++i) {
                scorePos = writeLong(scoreBytes, scorePos, GameCanvas.resultHistory[i]);
            }
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(scoreBytes, 0, scoreBytes.length);
            }
            else {
                this.recordStore.setRecord(1, scoreBytes, 0, scoreBytes.length);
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
                    GameCanvas.resultHistory[i] = -1;
                }
            }
            else {
                final byte[] record = this.recordStore.getRecord(1);
                int scoreReadPos = 0;
                for (int j = 0; j < 20; ++j) {
                    GameCanvas.resultHistory[j] = readLong(record, scoreReadPos);
                    scoreReadPos += 8;
                }
            }
        }
        catch (Exception ex) {}
    }

    private void drawLogo(final Graphics graphics) {
        this.clearScreen(graphics);
        if (this.logoSprite == null) {
            loadOffsetTable("/gl");
            this.logoSprite = createSpriteNoFlag(0, 0, null);
            clearResourceTable();
        }
        this.logoSprite.paintFrame(graphics, 0, 120, 160, 0, 0, 0);
    }

    private void drawFirstSplash(final Graphics graphics) {
        this.clearScreen(graphics);
        if (this.logoImage != null) {
            graphics.drawImage(this.logoImage, 120, 160, 3);
        }
    }

    private void drawSecondSplash(final Graphics graphics) {
        this.clearScreen(graphics);
        if (this.logoImage != null) {
            graphics.drawImage(this.logoImage, 120, 160, 3);
        }
    }

    private void drawFirstTextPage(final Graphics graphics) {
        this.clearScreen(graphics);
        if (GameCanvas.wrappedText == null) {
            GameCanvas.wrappedText = GameCanvas.font.wrapText(GameCanvas.messages[52], 240);
            GameCanvas.stateStartTime = System.currentTimeMillis();
        }
        this.drawLines(graphics, GameCanvas.wrappedText, 15, 3, GameCanvas.font, false);
    }

    /**
     * Draws the lines centred around y = 160. With 3 lines, textHeight = 15 and textGap = 3, the
     * first line sits at 160 - 18 - 7 = 135; with 4 lines it sits at 160 - 36 = 124.
     */
    private void drawLines(final Graphics graphics, final String[] textLines, final int textHeight, final int textGap, final Sprite sprite, final boolean alignLeft) {
        int lineTop;
        // centre the block of lines vertically around y = 160
        if (textLines.length % 2 == 1) {
            lineTop = 160 - ((textLines.length - 1) * (textHeight + textGap) >> 1) - (textHeight >> 1);
        }
        else {
            lineTop = 160 - (textLines.length * (textHeight + textGap) >> 1);
        }
        for (int i = 0; i < textLines.length; ++i) {
            // In state 15 nothing is drawn, but line positions still advance.
            if (GameCanvas.gameState != 15) {
                if (GameCanvas.gameState == 9 && GameCanvas.challengeScreen == 6 && this.finalWin && i == 0) {
                    if (GameCanvas.promptBlinkCounter < 5) {
                        GameCanvas.font.palette = 1;
                    }
                    GameCanvas.font.drawString(graphics, "CONGRATULATIONS!", 30, lineTop - 5);
                    // Reset right away so later text uses the normal colour.
                    GameCanvas.font.palette = 0;
                }
                else {
                    sprite.drawTextBlock(graphics, textLines[i], alignLeft ? 4 : 0, lineTop, 240, 320, textHeight, alignLeft ? 20 : 17);
                }
            }
            lineTop += 15 + textGap;
        }
    }

    private void drawSecondTextPage(final Graphics graphics) {
        this.clearScreen(graphics);
        if (GameCanvas.wrappedText == null) {
            GameCanvas.wrappedText = GameCanvas.font.wrapText(GameCanvas.messages[51], 240);
            GameCanvas.stateStartTime = System.currentTimeMillis();
        }
        this.drawLines(graphics, GameCanvas.wrappedText, 15, 3, GameCanvas.font, false);
    }

    /**
     * After the first frame, only the option area (x 60 to 180, y 160 to 208) is cleared each
     * frame. The two rows are 24 pixels apart.
     */
    private void drawChoiceScreen(final Graphics graphics) {
        int choiceY = 160;
        if (this.firstFrame) {
            this.clearScreen(graphics);
            // This parses as (240 - width) >> 1, because minus binds tighter than shift, which
            // gives the left edge of a centred string.
            GameCanvas.font.drawString(graphics, GameCanvas.messages[22], 240 - GameCanvas.font.stringWidth(GameCanvas.messages[22]) >> 1, 112);
            drawSoftKeyLabels(graphics, 34, 40);
            this.firstFrame = false;
        }
        else {
            graphics.setClip(60, 160, 120, 48);
            this.clearScreen(graphics);
            graphics.setClip(0, 0, 240, 320);
        }
        for (int i = 0; i < 2; ++i) {
            final int choiceWidth = GameCanvas.font.stringWidth(GameCanvas.messages[GameCanvas.yesNoTextIds[i]]);
            GameCanvas.font.drawString(graphics, GameCanvas.messages[GameCanvas.yesNoTextIds[i]], 120 - (choiceWidth >> 1), choiceY);
            if (this.promptSelection == i) {
                this.drawSelectionArrows(graphics, 0, (240 - choiceWidth >> 1) - 16, choiceY, (240 + choiceWidth >> 1) + 16);
            }
            choiceY += 24;
        }
        this.tickAnimation(5);
        GameCanvas.needsRedraw = true;
    }


    private void drawTitleScreen(Graphics graphics) {
        graphics.drawImage(logoImage, 120, 320, 33);
        // blinking prompt: visible for 5 frames, hidden until frame 10
        if (frameTicks++ < 5) {
            if (buttonLabel == null) {
                buttonLabel = messages[49];
            }
            font.drawString(graphics, buttonLabel, 120 - (font.stringWidth(buttonLabel) >> 1), 289);
        } else if (frameTicks > 10) {
            frameTicks = 0;
        }
        drawSoftKeyLabels(graphics, 40, 40);
        updateTitleMusic();
        needsRedraw = true;
    }

    private void updateTitleMusic() {
        if ((gameState == 8 || gameState == 7)
                && currentTrack != 3 && firstStart) {
            if (menuEnabled) {
                titleTrackEnded = false;
                menuEnabled = false;
                playTrack(3);
                return;
            }
            menuEnabled = true;
        }
    }

    private void drawChallenge(Graphics graphics) {
        switch (challengeScreen) {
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
                drawQuizResult(graphics);
                return;
            case 7:
                drawTargetIntro(graphics);
                return;
            case 8:
                showAboutPages(graphics);
        }
    }

    private void handleChallengeKeys() {
        switch (challengeScreen) {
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
                handleQuizResultKeys();
                return;
            case 7:
                handleTargetIntroKeys();
                return;
        }
    }

    private void drawInstructions(Graphics graphics) {
        clearScreen(graphics);
        drawFrameSprite(graphics);
        // The wrapped text is cached, so whoever changes the text must first set wrappedText to
        // null, as updateMap does on key 19.
        if (wrappedText == null) {
            wrappedText = font.wrapText(challengeIntroTexts[0], 240);
        }
        // drawLines shows every line it is given, so only the 16 from menuScroll on are passed.
        String[] shown = new String[Math.min(16, wrappedText.length - menuScroll)];
        System.arraycopy(wrappedText, menuScroll, shown, 0, shown.length);
        drawLines(graphics, shown, 15, 3, font, false);
        drawSoftKeyLabels(graphics, 36, 35);
    }

    private void updateScroll() {
        if (lastKey == 18 || lastKey == 17 || lastKey == 6) {
            challengeScreen = 1;
            needsRedraw = true;
            menuScroll = 0;
            return;
        }

        if (lastKey == 19) {
            if (lastState == 19) {
                if (!hasSavedName) {
                    openNameEntry();
                } else {
                    setState(19);
                }
            } else {
                setState(8);
            }
            needsRedraw = true;
            menuScroll = 0;
            return;
        }

        if (lastKey != 9 && lastKey != 14) {
            if (lastKey == 3 || lastKey == 13) {
                if (menuScroll > 0) {
                    menuScroll--;
                }
                needsRedraw = true;
            }
            return;
        }
        // menuScroll is the top line shown, and it stops advancing once 16 lines remain from it to
        // the end.
        if (menuScroll + 16 < wrappedText.length) {
            menuScroll++;
        }
        needsRedraw = true;
    }

    private void drawLevelIntro(Graphics graphics) {
        if (wrappedText == null) {
            // Row selectedLevel-1 of levelQuestionTypes has one question type per entry, so its length is
            // the number of questions. The intro text quotes length - 1 and length.
            int length = levelQuestionTypes[selectedLevel - 1].length;
            wrappedText = font.wrapText(new StringBuffer().append(messages[199]).append(" ").append(length - 1).append(" ").append(messages[200]).append(
                                " ").append(length).append(" ").append(messages[201]).toString(),
                            240);
        }
        clearScreen(graphics);
        drawFrameSprite(graphics);
        drawLines(graphics, wrappedText, 15, 3, font, false);
        drawSoftKeyLabels(graphics, 36, 35);
    }

    private void updateLevelIntro() {
        if (lastKey != 18 && lastKey != 17 && lastKey != 6) {
            if (lastKey == 19) {
                challengeScreen = 1;
                needsRedraw = true;
            }
            return;
        }
        // Cleared so that the next screen wraps its own text instead of reusing this one.
        wrappedText = null;
        challengeScreen = 4;
        needsRedraw = true;
    }

    // loads the quiz resources step by step, one step per frame
    private void drawLoader(Graphics graphics) {
        clearScreen(graphics);
        font.drawTextBlock(graphics, messages[208], 0, 278, 240, 0, 15, 3);
        needsRedraw = true;
        switch (frameTicks) {
            case 2:
                wrappedText = null;
                loadPercent = 40;
                clearBackground();
                extraMessages = loadStringTable(new StringBuffer().append("/minigame_").append(0).append(".str").toString());
                break;
            case 3:
                loadPercent = 50;
                if (cellSprite == null) {
                    loadOffsetTable("/pt");
                    cellSprite = createSpriteNoFlag(0, 0,
                            "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/$0123456789\u00a9@_*#-[]()\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1%\"");
                    clearResourceTable();
                }
                titleText = extraMessages[1200];
                // There is one dialog entry per level, starting at 1201 for level 1.
                dialogText = extraMessages[1201 + (selectedLevel - 1)];
                break;
            case 4:
                loadPercent = 60;
                awaitingAnswer = true;
                lastAnswerCorrect = false;
                int level = selectedLevel - 1;
                int length = levelQuestionTypes[level].length;
                pickedQuestions = new int[length];
                questionCount = length;
                currentQuestion = 0;
                correctCount = 0;
                wrongCount = 0;
                barIndex = 1;
                questionLines = new String[questionCount][];
                answerTexts = new String[questionCount][4];
                Object spare1 = null;
                Object spare2 = null;
                Object spare3 = null;
                // Each type draws length values even though only the entries of that type are
                // used. Each range minus its excluded count must therefore be at least length, or
                // randomUnique never returns.
                int [] xs = randomUnique(length, 80, usedType1Questions, usedType1Count);
                int [] ys = randomUnique(length, 64, usedType2Questions, usedType2Count);
                int [] states = randomUnique(length, 56, usedType3Questions, usedType3Count);
                int xi = 0;
                int yi = 0;
                int si = 0;
                for (int i = 0; i < length; i++) {
                    if (levelQuestionTypes[level][i] == 1) {
                        // Type 1 picks come from 0..79 and map to ten questions per 150-entry
                        // block, at offsets 0..9. For example, x = 23 gives 2*150 + 3 = 303.
                        pickedQuestions[i] = ((xs[xi] / 10)*15*10) + (xs[xi] % 10);
                        // The exclusion lists keep at most 40 used values. When a list is full,
                        // the oldest value is shifted out, so its question can be picked again.
                        if (usedType1Count < 40) {
                            usedType1Questions[usedType1Count] = xs[xi];
                            usedType1Count++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                usedType1Questions[j] = usedType1Questions[j + 1];
                            }
                            usedType1Questions[39] = xs[xi];
                        }
                        xi++;
                    } else if (levelQuestionTypes[level][i] == 2) {
                        // Type 2 picks come from 0..63 and map to eight questions per block, at
                        // offsets 10..17. For example, y = 19 gives 2*150 + 3 + 10 = 313.
                        pickedQuestions[i] = (ys[yi] / 8)*15*10 + (ys[yi] % 8)+ 10;
                        if (usedType2Count < 40) {
                            usedType2Questions[usedType2Count] = ys[yi];
                            usedType2Count++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                usedType2Questions[j] = usedType2Questions[j + 1];
                            }
                            usedType2Questions[39] = ys[yi];
                        }
                        yi++;
                    } else if (levelQuestionTypes[level][i] == 3) {
                        // Type 3 picks come from 0..55 and map to seven questions per block, at
                        // offsets 18..24. For example, s = 15 gives 2*150 + 1 + 18 = 319.
                        pickedQuestions[i] = (states[si] / 7)*15*10 + (states[si] % 7)+ 10 + 8;
                        if (usedType3Count < 40) {
                            usedType3Questions[usedType3Count] = states[si];
                            usedType3Count++;
                        } else {
                            for (int j = 0; j < 39; j++) {
                                usedType3Questions[j] = usedType3Questions[j + 1];
                            }
                            usedType3Questions[39] = states[si];
                        }
                        si++;
                    }
                }
                questionIds = new int[length];
                answerBase = new int[length];
                correctAnswers = new int[length];
                for (int i = 0; i < length; i++) {
                    questionIds[i] = 0 + pickedQuestions[i];
                    // Each 150-entry block holds 25 questions followed by 25 groups of five answer
                    // entries. The group for offset j therefore starts at block + 25 + 5*j, so 303
                    // gives j = 3 and answerBase 340.
                    int j = pickedQuestions[i] % 150;
                    answerBase[i] = 25 + pickedQuestions[i] - j + (j * 5);
                    // The fifth entry of a group is the correct option number, which is compared
                    // with the 1-based barIndex. A non-numeric entry makes parseInt throw.
                    correctAnswers[i] = Integer.parseInt(extraMessages[answerBase[i] + 4].trim());
                    questionLines[i] = cellSprite.wrapText(extraMessages[questionIds[i]], 210);
                    answerTexts[i][0] = extraMessages[answerBase[i]];
                    answerTexts[i][1] = extraMessages[answerBase[i] + 1];
                    answerTexts[i][2] = extraMessages[answerBase[i] + 2];
                    answerTexts[i][3] = extraMessages[answerBase[i] + 3];
                }
                break;
            case 5:
                loadPercent = 70;
                // extraMessages is dropped here, so every read from it (titles in step 3, question and
                // answer texts in step 4) must stay in earlier steps.
                extraMessages = null;
                loadOffsetTable("/qu");
                quizSprite = createSpriteNoFlag(0, 0, null);
                clearResourceTable();
                if (softKeySprite == null) {
                    loadOffsetTable("/bo");
                    softKeySprite = createSpriteNoFlag(0, 0, null);
                    clearResourceTable();
                }
                break;
            case 6:
                loadPercent = 80;
                wrappedText = null;
                break;
            case 7:
                loadPercent = 100;
                loadOffsetTable("/ab");
                mainBackdrop = createSpriteNoFlag(0, 0, null);
                clearResourceTable();
                break;
            case 8:
                loadPercent = 100;
                // This hands over to the quiz. handleChallengeKeys has no case 4, so the loader moves on
                // through these steps rather than on keys.
                challengeScreen = 5;
                quizStarted = true;
                questionBannerShown = true;
                bannerOpening = true;
                iconFrame = 0;
                break;
        }
        // frameTicks advances once per draw, so each loader step runs in its own frame, and steps
        // 0 and 1 only paint the loading text. frameTicks must be 0 on entry, which updateMap
        // ensures before the level intro.
        frameTicks++;
        drawProgressBar(graphics);
        drawSoftKeyLabels(graphics, 40, 40);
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
        clearScreen(graphics);
        drawFrameSprite(graphics);
        String title = messages[194];
        font.drawString(graphics, title, 120 - (font.stringWidth(title) >> 1), 36);
        if (levelBestWinnings[cellIndex(mapRow, mapColumn) - 1] != 0) {
            String scoreText = new StringBuffer().append(messages[195]).append(" ").append(addThousandsSeparators(new StringBuffer().append("$").append(levelBestWinnings[cellIndex(mapRow, mapColumn) - 1]).toString())).toString();
            // Shift binds looser than subtraction, so this evaluates as (240 - width) >> 1 and
            // centres the text.
            font.drawString(graphics, scoreText, 240 - font.stringWidth(scoreText) >> 1, 268);
        }
        firstFrame = false;
        for (int row = 0; row < 4; row++) {
            // Rows 0..fullRowCount are open and drawn cell by cell; each later row is drawn as one
            // locked bar.
            if (fullRowCount >= row) {
                for (int col = 0; col < 5; col++) {
                    if (levelBestWinnings[col + (row * 5)] != 0) {
                        graphics.setColor(clearedCellColors[0]);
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
        if (cellIndex(mapRow, mapColumn) - 1 <= (fullRowCount + 1) * 5) {
            drawSoftKeyLabels(graphics, 34, 35);
        } else {
            drawSoftKeyLabels(graphics, 40, 35);
        }
        int selX = mapColumn * 32;
        int selY = mapRow * 38;
        animFrame = advanceFrame(6, 9, animFrame);
        colorIndex = cycleCounter(colorIndex);
        if (levelBestWinnings[cellIndex(mapRow, mapColumn) - 1] != 0) {
            graphics.setColor(clearedCellColors[colorIndex - 1]);
            graphics.fillRect(41 + selX + 2, 88 + selY + 2, 26, 26);
            buttonSprite.paintFrame(graphics, 2, 41 + selX, 88 + selY, 0, 0, 0);
        } else {
            graphics.setColor(emptyCellColors[colorIndex - 1]);
            graphics.fillRect(41 + selX + 2, 88 + selY + 2, 26, 26);
        }
        buttonSprite.paintFrame(graphics, 6 + animFrame, 41 + selX, 88 + selY, 0, 0, 0);
        buttonSprite.paintFrame(graphics, 10 + cellIndex(mapRow, mapColumn) - 1, 41 + selX, 88 + selY, 0, 0, 0);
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
                    // cheatSeqAProgress and cheatSeqBProgress count progress through the two key sequences. Any
                    // movement key resets both, and a wrong key resets only its own count.
                    if (cheatSeqA[cheatSeqAProgress] == lastKey) {
                        cheatSeqAProgress++;
                        if (cheatSeqAProgress >= cheatSeqA.length) {
                            cheatAllOn = true;
                        }
                    } else {
                        cheatSeqAProgress = 0;
                    }
                }
                if (!unlockAll) {
                    if (cheatSeqB[cheatSeqBProgress] == lastKey) {
                        cheatSeqBProgress++;
                        if (cheatSeqBProgress >= cheatSeqB.length) {
                            unlockAll = true;
                            // fullRowCount 3 opens all four rows.
                            fullRowCount = 3;
                            return;
                        }
                        break;
                    }
                    cheatSeqBProgress = 0;
                }
                break;
            case 3:
            case 13:
                selectedLevel = cellIndex(mapRow - 1, mapColumn);
                // The target is checked before mapRow moves. cellIndex wraps the row the same
                // way the lines below do, so the checked level is the one landed on. Levels
                // 1..(fullRowCount+1)*5 are open; fullRowCount 0 opens the first row only.
                if (selectedLevel > (fullRowCount + 1) * 5) {
                    return;
                }
                mapRow--;
                if (mapRow < 0) {
                    mapRow = 3;
                }
                cheatSeqAProgress = 0;
                cheatSeqBProgress = 0;
                return;
            case 5:
            case 15:
                // Column moves need no lock check because a whole row opens at once.
                mapColumn--;
                if (mapColumn < 0) {
                    mapColumn = 4;
                }
                cheatSeqAProgress = 0;
                cheatSeqBProgress = 0;
                return;

            case 6:
            case 17:
            case 18:
                selectedLevel = cellIndex(mapRow, mapColumn);
                if (selectedLevel <= (fullRowCount + 1) * 5) {
                    // The loader counts its steps from frameTicks, so frameTicks must start at 0
                    // here.
                    frameTicks = 0;
                    loadPercent = 0;
                    wrappedText = null;
                    challengeScreen = 3;
                    cheatSeqAProgress = 0;
                    cheatSeqBProgress = 0;
                    return;
                } else {
                    break;
                }
            case 7:
            case 16:
                mapColumn++;
                if (mapColumn > 4) {
                    mapColumn = 0;
                }
                cheatSeqAProgress = 0;
                cheatSeqBProgress = 0;
                return;
            case 9:
            case 14:
                selectedLevel = cellIndex(mapRow + 1, mapColumn);
                if (selectedLevel > (fullRowCount + 1) * 5) {
                    return;
                }
                mapRow++;
                if (mapRow > 3) {
                    mapRow = 0;
                }
                cheatSeqAProgress = 0;
                cheatSeqBProgress = 0;
                return;
            case 19:
                challengeScreen = 2;
                challengeIntroShown = true;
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
        clearScreen(graphics);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 0, 0, 20);
        } else {
            paintBackdrop(graphics);
        }
        if (!questionBannerShown) {
            quizSprite.paintFrame(graphics, 0, 8, 14, 0, 0, 0);
            graphics.setColor(0);
            graphics.fillRect(8, 14, 224, 88);
            if (softKeySprite != null) {
                softKeySprite.paintFrame(graphics, 5, 0, 10, 0, 0, 0);
            }
            drawTextBlock(graphics, questionLines[currentQuestion], 15, 21);
            if (cheatAllOn) {
                graphics.setColor(-1);
                graphics.drawString(new StringBuffer().append(correctAnswers[currentQuestion]).append("").toString(), 1, 1, 20);
            }
            // This local copy shadows the field for the rest of the draw.
            int barIndex = this.barIndex;
            int questionIndex = currentQuestion;
            animFrame = advanceFrame(33, 36, animFrame);
            if (awaitingAnswer) {
                colorIndex = cycleCounter(colorIndex);
                graphics.setColor(148, 0, 255);
                graphics.fillRect(answerBarX[barIndex - 1], rowY[barIndex - 1], 230, 30);
                buttonSprite.paintFrame(graphics, 32, 3, rowY[barIndex - 1] - 2, 0, 0, 0);
                buttonSprite.paintFrame(graphics, 33 + animFrame, 3, rowY[barIndex - 1] - 2, 0, 0, 0);
            } else {
                graphics.setColor(148, 0, 255);
                graphics.fillRect(answerBarX[barIndex - 1], rowY[barIndex - 1], 230, 30);
                drawFlashBar(graphics);
            }
            for (int k = 0; k < 3; k++) {
                if (barIndex - 1 != k) {
                    graphics.setColor(148, 0, 255);
                    graphics.fillRect(answerBarX[k], rowY[k], 230, 30);
                }
                quizSprite.paintFrame(graphics, 12, barOffsetsX[k], rowY[k], 0, 0, 0);
                quizSprite.paintFrame(graphics, cursorFrame, answerBarX[barIndex - 1], rowY[barIndex - 1], 0, 0, 0);
                cellSprite.palette = 2;
                cellSprite.drawString(graphics, answerTexts[questionIndex][k].trim(), 120, rowY[k] + 9 + 1, 17);
                cellSprite.palette = 0;
            }
            iconFrame++;
            // This alternates iconFrame between 0 and 1, so frames 10 and 11 are painted.
            if (10 + iconFrame > 11) {
                iconFrame = 0;
            }
            quizSprite.paintFrame(graphics, 10 + iconFrame, barOffsetsX[barIndex - 1], rowY[barIndex - 1], 0, 0, 0);
            drawSoftKeyLabels(graphics, 34, 38);
            tickBlinkByAnimTicks();
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, centerY - bandHeight, 240, bandHeight * 2);
            graphics.setColor(-867764);
            graphics.drawLine(0, centerY - bandHeight, 240, centerY - bandHeight);
            graphics.drawLine(0, centerY + bandHeight, 240, centerY + bandHeight);
            if (!bannerOpening) {
                font.drawString(graphics, new StringBuffer().append(messages[206]).append(" ").append(currentQuestion + 1).toString(), 240 - font.stringWidth(new StringBuffer().append(messages[206]).append(" ").append(currentQuestion + 1).toString()) >> 1, 152);
                cursorFrame = 12;
                drawSoftKeyLabels(graphics, 36, 38);
            } else if (bandHeight < 13) {
                bandHeight += 2;
            } else {
                bannerOpening = false;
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
        // choice, awaitingAnswer is false and keys here are ignored.
        if (awaitingAnswer && !bannerOpening) {
            if (questionBannerShown && !bannerOpening) {
                if (lastKey != 6 && lastKey != 17 && lastKey != 18) {

                    if (lastKey == 19) {
                        menuCursor = 15;
                        gameState = 22;
                    }
                    return;
                }
                questionBannerShown = false;
                return;
            }
            switch (lastKey) {
                case 3:
                case 13:
                    moveAnswer(-1);
                    break;
                case 4:
                    if (questionScroll > 0) {
                        questionScroll--;
                    }
                    break;
                case 6:
                case 17:
                case 18:
                     {
                        int correct = correctAnswers[currentQuestion];
                        awaitingAnswer = false;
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
                    if (questionScroll + 5 < questionLines[currentQuestion].length) {
                        questionScroll++;
                    }
                    break;
                case 19:
                    menuCursor = 15;
                    gameState = 22;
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

    // draws up to 5 lines starting at questionScroll, centred vertically in rect, with scroll arrows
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
        // This reads lines[questionScroll .. questionScroll+visible-1]. updateQuiz raises questionScroll only
        // while questionScroll + 5 is below the line count, which keeps the reads in range.
        for (int line = questionScroll; line < questionScroll + visible; line++, lineY += lineHeight + lineGap) {
            if (gameState != 15) {
                sprite.drawTextBlock(graphics, lines[line], x, lineY, rect[2], rect[3], lineHeight, 17);
            }
        }
        if (questionScroll + 5 < lines.length) {
            // The arrows always use cellSprite, whatever sprite is passed in.
            cellSprite.paintFrame(graphics, 1, 0, 112, 86, 0, 0, 0);
        }
        if (questionScroll > 0) {
            cellSprite.paintFrame(graphics, 1, 1, 112, 17, 0, 0, 0);
        }
    }


    private void drawFlashBar(Graphics graphics)
	{
	    if(blinkPhase <= 5)
	    {
	        int barColor = barColors[0];
	         
	        // Even phases use barColors[1] and odd ones barColors[0]. barIndex must be at least 1.
	        if (blinkPhase % 2 == 0) 
	            barColor = barColors[1];
	        
	        graphics.setColor(barColor);
	        graphics.fillRect(answerBarX[barIndex-1], rowY[barIndex-1], 230, 30);
	    }
	    else 
	    {
	        barIndex = 1;
	        blinkPhase = 0;
	        awaitingAnswer = true;
	        cursorFrame = 12;
	        questionScroll = 0;
	        
	        // A correct answer scores a life. Reaching questionCount-1 correctCount wins, running out of
	        // rounds loses, and otherwise the next round starts.
	        if (lastAnswerCorrect) 
	        {
	        	correctCount++;
	    		
	        	if (correctCount >= questionCount - 1) 
	        	{
	        		finalWin = true;
	        		challengeScreen = 6;
	        	}
	        	else if (currentQuestion >= questionCount - 1) 
	        	{
	        	    finalWin = false;
	        	    challengeScreen = 6;
	        	} 
	        	else 
	        	{
	        	    currentQuestion++;
	        	    questionBannerShown = true;
	        	    bannerOpening = true;
	        	    bandHeight = 0;
	        	} 
	    	} 
	        else 
	        {
	    	    // wrongCount counts wrong answers. A second one ends the game as lost, as does
	    	    // having no rounds left.
	    	    wrongCount++;
	    		
	    	    if (currentQuestion < questionCount - 1 && wrongCount < 2) 
	    	    {
	    	    	currentQuestion++;
	    	        questionBannerShown = true;
	    	        bannerOpening = true;
	    	        bandHeight = 0;
	    	    } 
	    	    else 
	    	    {
		        	finalWin = false;
		        	challengeScreen = 6;
	    	    }
	        }
	        
	        // Cleared so the next resolution needs a fresh correct answer.
	        lastAnswerCorrect = false;
	    }
	     
	    // The test sees the old value, so blinkPhase advances once every 4 calls. Phases 0..5 last
	    // about 24 frames before the round is resolved.
	    if(frameTicks++ > 2)
	    {
	    	blinkPhase++;
	        frameTicks = 0;
	        
	    }
	    
	    blinkToggle = 0;
	}

	private void drawQuizResult(Graphics graphics) 
	{
		if (wrappedText == null)
		{
			String text;
			
			if (finalWin)
			{
				text = titleText;
				releaseScreenAssets();
			}
			else
				text = dialogText;
			
		    // Wrapped once and cached until wrappedText is set back to null.
		    wrappedText = font.wrapText(text, 240);
		}
		
		clearScreen(graphics);
		
	    drawFrameSprite(graphics);
	    
	    if (finalWin) 
	    {
	    	int i, j;
	    	
	    	// Scatter random coloured dots over the screen
			for (i = 0; i < 10; ++i) 
			{
			    for (j = 0; j < 10; ++j) 
			    {
					graphics.setColor(palette[j]);
					// 100 dots, coloured from palette[0..9], land from -3 to 236 horizontally and
					// -3 to 316 vertically.
					graphics.fillArc(Math.abs(random.nextInt())%240 - 3, Math.abs(random.nextInt())%320 - 3, 3, 3, 0, 360);
			    }
			}
			
			// promptBlinkCounter cycles 0..11.
			if (promptBlinkCounter++ > 10)
			    promptBlinkCounter = 0;
		}
	    
	    drawLines(graphics, wrappedText, 15, 3, font, false);
	    drawSoftKeyLabels(graphics, 36, 38);
	    
	    needsRedraw = true;
	}

	private void handleQuizResultKeys() 
	{
		switch(lastKey)
		{
			case 6: case 17: case 18:
				// Clearing the cache makes the next screen wrap its own text.
				wrappedText = null;
				
				if(finalWin) 
				{
				    challengeScreen = 7;
				    releaseScreenAssets();
				} 
				else 
				{
					challengeScreen = 1;
					firstFrame = true;
					mainBackdrop = null;
					releaseScreenAssets();
				}
			break;
			
	        // Key 19 starts a 15-tick exit countdown that leads to state 22.
	        case 19:
	            menuCursor = 15;
	            gameState = 22;
	        break;
		}
		
		needsRedraw = true;
	}

	private void releaseScreenAssets()
	{
		backgroundImage = null;
	    quizSprite = null;
	    extraMessages = null;
	    cellSprite = null;
	}

	private void drawTargetIntro(Graphics graphics) 
	{
	    if (wrappedText == null) 
	    {
	    	targetLevel = selectedLevel;
	    	
	        String text = new StringBuffer().append(messages[204]).append(formatLabel(addThousandsSeparators(new StringBuffer().append("$").append(levelTargets[selectedLevel-1]).toString()))).append(messages[205]).toString();
	        wrappedText = font.wrapText(text, 235);
	    }
	    
	    clearScreen(graphics);
	    
	    drawFrameSprite(graphics);
	    
	    drawLines(graphics, wrappedText, 15, 3, font, false);
	    
	    drawSoftKeyLabels(graphics, 36, 38);
	}

	private void handleTargetIntroKeys()
	{
		switch(lastKey)
		{
			case 6: case 17: case 18:
				loadPercent = 0;
				backgroundImage = null;
				quizSprite = null;
				extraMessages = null;
				cellSprite = null;
				setState(18);
				// loadPercent is 0 while setState(18) runs and becomes 10 only afterwards.
				loadPercent = 10;
				quizStarted = false;
			break;
			
	        case 19:
	            menuCursor = 15;
	            gameState = 22;
	        break;
		}
		
		needsRedraw = true;
	}

	private void showAboutPages(Graphics graphics)
	{
		setState(16);
		needsRedraw = true;
	}

	private void drawClosingPromo(Graphics graphics) 
	{
	    clearScreen(graphics);
	    
	    int caretIndex;
	    String line = messages[196];
	    
	    // A '^' splits the first text into two lines
	    if ((caretIndex = line.lastIndexOf('^')) >= 0) 
	    {
	        String part1 = line.substring(0, caretIndex);
	        String part2 = line.substring(caretIndex+1);
	        // Centred on the 240-px screen. For example, a 100-px string starts at x 70.
	        font.drawString(graphics, part1, ((240-font.stringWidth(part1))>>1), 110);
	        font.drawString(graphics, part2, ((240-font.stringWidth(part2))>>1), 131);
	    } 
	    else
	    	font.drawString(graphics, line, ((240-font.stringWidth(line))>>1), 131);
	    
	    font.drawString(graphics, messages[197], ((240-font.stringWidth(messages[197]))>>1), 152);
	    font.drawString(graphics, messages[198], ((240-font.stringWidth(messages[198]))>>1), 173);

	    // The prompt is shown for 5 of every 10 frames.
	    if (frameCount % 10 < 5) 
	    	font.drawString(graphics, messages[49], ((240-font.stringWidth(messages[49]))>>1), 302);
	    
	    if(lastKey != -1) 
	    {
	        // The flag makes the game persist only once, even if keys keep arriving.
	        if (!moreGamesVisited) 
	        {
	            moreGamesVisited = true;
	            persistGame(true); 
	        }
	        setState(15);
	        Engine.start(messages[208], 0);
	    }
	    
	    needsRedraw = true;
	}

	// Reads a little-endian table of block offsets followed by the blocks themselves
	public static final void loadOffsetTable(String path)
	{
		try {
			resourceStream = "".getClass().getResourceAsStream(path);
			// The count is a little-endian 16-bit value and each offset is a 32-bit one.
			resourceCount = resourceStream.read() & 0xFF;
			resourceCount += (resourceStream.read() & 0xFF) << 8;
			resourceOffsets = new int[resourceCount];
			
			for (int i = 0; i < resourceCount; ++i){
				resourceOffsets[i] = resourceStream.read() & 0xFF;
				resourceOffsets[i] += (resourceStream.read() & 0xFF) << 8;
				resourceOffsets[i] += (resourceStream.read() & 0xFF) << 16;
				resourceOffsets[i] += (resourceStream.read() & 0xFF) << 24;
			}
			
			resourceData = new byte[resourceCount][];
			
			// Each block runs from its offset to the next one. For example, offsets {0,10,25} give
			// blocks of 10 and 15 bytes. The last entry is never filled, and blocks of size 0 or
			// less stay null.
			for (int i = 0; i < resourceCount - 1; ++i){
				final int size = resourceOffsets[i + 1] - resourceOffsets[i];
				if (size > 0){
					resourceData[i] = new byte[size];
					new DataInputStream(resourceStream).readFully(resourceData[i]);
				}
			}
			
			resourceStream.close();
			resourceStream = null;
		} catch (Exception e) {
		}
	}

	public static final void clearResourceTable()
	{
		resourceOffsets = null;
		resourceData = null;
		resourceCount = 0;
	}

	public static final byte[] getResourceBytes(int index){
		return resourceData[index];
	}

	// Reads a count, then length-prefixed single-byte strings
	public static final String[] loadStringTable(String path){
		
		String[] strings = null;
		int i, j, count = 0, length;
		
		try {
			DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
			byte[] buffer = new byte[2];
			
			stream.readFully(buffer);
			count = readShort(buffer);
			
			strings = new String[count];
			for (i = 0; i < count; ++i){
				buffer = new byte[2];
				// Each string has its own 16-bit length. Every byte becomes one char in 0..255, so
				// 03 00 'a' 'b' 'c' gives "abc".
				stream.readFully(buffer);
				length = readShortAt(buffer, 0);
				buffer = new byte[length];
				stream.readFully(buffer);
				
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.setLength(length);
				for (j = 0; j < length; ++j)
					stringBuffer.setCharAt(j, (char)(buffer[j] & 0xFF));
				
				strings[i] = stringBuffer.toString();
			}
			
			stream.close();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// On any read error this is null or only partly filled.
		return strings;
	}

	public static final int readShort(byte[] data)
	{
		// Little-endian unsigned 16 bits, 0..65535. For example, {0x34,0x12} gives 4660.
		return data[0] & 0xFF | (data[1] & 0xFF) << 8;
	}

	public static final int readShortAt(byte[] data, int index)
	{
		return data[index] & 0xFF | (data[index + 1] & 0xFF) << 8;
	}

	private void playTrack(int num) 
	{
		playSound(num, false);
	}

	private void playSound(int num, boolean repeat) 
	{
		if(!soundEnabled)
			return;
		
		// In subState 5 every sound except track 8 is suppressed.
		if(subState == 5) 
		{
		    if(num != 8)
		        return;
		}
		
		stopSound();
		
		try 
		{
	        InputStream is;
	        
	        // Sounds are resources named by their number, for example "/3".
	        if((is = "a".getClass().getResourceAsStream(new StringBuffer().append("/").append(num).toString())) != null) 
	        {
	        	if(soundTypes[num] == 0)
	                musicPlayer = Manager.createPlayer(is, "audio/midi");
	        	if(soundTypes[num] == 1)
	                musicPlayer = Manager.createPlayer(is, "audio/x-wav");
	        	
	            musicPlayer.addPlayerListener(this);
	            
	            if (musicPlayer != null)
	            {
	                musicPlayer.realize();
	                musicPlayer.prefetch();
	            }
	        }
	        
	        if (musicPlayer != null)
	        {
	            if(repeat)
	                musicPlayer.setLoopCount(-1);
	            
	            musicPlayer.start();
	            currentTrack = num;
	        }
	     }catch (Exception e) {
	        stopSound();
	        return;
	     }
	}

	private void stopSound() {
		// State 0 is Player.CLOSED, so a closed or absent player is left as is.
		if (musicPlayer == null || musicPlayer.getState() == 0) 
	        return;

	     try {
	        musicPlayer.stop();
	        musicPlayer.deallocate();
	        musicPlayer.close();
	        currentTrack = -1;
	        musicPlayer = null;
	     }
	     catch (Exception e) { }
	     musicPlayer = null;
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// Only the end of track 3 sets titleTrackEnded.
		if(event == "endOfMedia" && currentTrack == 3) 
			titleTrackEnded = true;
	}

	private void drawSelectScreen(Graphics graphics) 
	{
		if(isFirstRun) 
		{
			if(pickCaseSprite == null || pickBackdrop == null)
		        loadSelectAssets();
			
		    isFirstRun = false;
		    pickIndex = 0;
		    // -1 never equals a valid item, so the first frame always redraws.
		    prevPickIndex = -1;
		    pickGridRow = 0;
		    pickGridCol = 0;
		    
		    playSound(0, true);
		}
		
		needsRedraw = true;
		
		handleSelectKey();
		
		drawSelectGrid(graphics);
	}

	private void loadSelectAssets() {
		// The offset table is held only while these sprites are built and is dropped right after.
		loadOffsetTable("/b");
	    pickCaseSprite = createSpriteNoFlag(3, 0, null);
	    pickBackdrop = createSpriteNoFlag(2, 0, null);
	    clearResourceTable();
	    layoutSelectGrid();
	}

	private void drawSelectGrid(Graphics graphics) 
	{
		if (pickBackdrop == null)
		    return;
		
		if(pickIndex != prevPickIndex || needsRedraw)
		{
			graphics.setClip(0, 0, 240, 320);
		    pickBackdrop.paintFrame(graphics, 0, 0, 0, 0, 0, 0);
		    
			firstFrame = false;
			
			drawSelectItems(graphics);
			
		    drawSoftKeyLabels(graphics, 38, 40);
			
			if (cheatAllOn) 
			{
				graphics.setColor(0);
				graphics.fillRect(0, 0, 50, 10);
				graphics.setColor(0xffffff);
			    
			    // Debug overlay with the selected case's prize. A "C" suffix marks a price of 0.
			    if (caseValues[pickLayout[pickGridRow][pickGridCol]-1] == 0) 
			        graphics.drawString(new StringBuffer().append("").append(prizeValues[caseValues[pickLayout[pickGridRow][pickGridCol]-1]]).append("C").toString(), 0, 0, 0);
			    else
			        graphics.drawString(new StringBuffer().append("").append(prizeValues[caseValues[pickLayout[pickGridRow][pickGridCol]-1]]).toString(), 0, 0, 0);
			}
		}
	}

	private void drawSelectItems(Graphics graphics) 
	{
		// Drawn from 25 down to 0, so lower items end up on top. The cursor sprite is painted
		// last.
		for(int i = 25; i >= 0; i--)
				drawSelectItem(graphics, i, pickIndex == i);
		
		pickCaseSprite.draw(graphics, 0, 0);
	}

	private void drawSelectItem(Graphics graphics, int index, boolean isSelected) 
	{
		// Frame 0 marks the selected item.
		pickCaseSprite.palette = isSelected?0:1;
		pickCaseSprite.paintFrame(graphics, index, casePosX[index], casePosY[index], 0, 0, 0);
	}

	// Centres each row of the grid horizontally and stores every cell's position
	private void layoutSelectGrid() 
	{
		int offset;
		int xoff;
		
		for(int i = 0; i < gridRows; i++) 
		{
		    offset = gridColumns - pickLayout[i].length;
		    
			if (0 == offset)
			    xoff = 0;
			else if (0 == offset%2)
			    xoff = ((offset>>1)*(cellStepX+columnGap));
			else
			    xoff = offset*-(-columnGap - cellStepX>>1);
			
		    for(int j = 0; j < pickLayout[i].length; j++) 
		    {
				// Grid cells hold 1-based item numbers, so casePosX and casePosY are indexed from 0.
				casePosX[pickLayout[i][j]-1] = gridLeft + (xoff+(j*(columnGap+cellStepX)));
				casePosY[pickLayout[i][j]-1] = gridTop + (i*cellStepY);
			}
		}
	}

	private void handleSelectKey() 
	{
		switch(lastKey)
		{
			case 3: case 13:
				moveRow(-1);
			break;
			
			case 5: case 15:
				moveColumn(-1);
			break;
			
			case 7: case 16:
			    moveColumn(1);
			break;
			
			case 9: case 14:
			    moveRow(1);
			break;
			
			case 6: case 17:
				// pickIndex is set before confirmSelection() nulls pickCaseSprite. The check after the
				// switch then sees no change and never touches the released sprite.
				pickIndex = pickLayout[pickGridRow][pickGridCol]-1;
				firstFrame = true;
				panelRedrawPending = true;
				stopSound();
				confirmSelection();
				needsRedraw = true;
			break;
			
	        case 18:
	            openPauseMenu();
	        break;
		}
		
		prevPickIndex = pickIndex;
		// prevPickIndex keeps the previous selection, so the cursor sprite only moves when the
		// highlighted item changes.
		pickIndex = pickLayout[pickGridRow][pickGridCol]-1;
		
		if (prevPickIndex != pickIndex) 
		    pickCaseSprite.startAnimation(0, casePosX[pickIndex], casePosY[pickIndex], true);
	}

	private void moveColumn(int offset) 
	{
		// Moving past either end wraps to the other end of the row.
		if (pickGridCol + offset > pickLayout[pickGridRow].length-1)
		    pickGridCol = 0;
		else if(pickGridCol + offset < 0)
		    pickGridCol = pickLayout[pickGridRow].length-1;
		else
			pickGridCol += offset;
		
		return;
	}

	private void moveRow(int offset) 
	{
		if (pickGridRow+offset > gridRows-1)
		    pickGridRow = 0;
		else if(pickGridRow+offset < 0)
			pickGridRow = gridRows-1;
		else
			pickGridRow += offset;
		
		// After changing row, the column is clamped to the new row's last cell.
		if(pickGridCol > pickLayout[pickGridRow].length-1)
		    pickGridCol = pickLayout[pickGridRow].length-1;
		
		return;
	}

	private void confirmSelection() {
	    pickCaseSprite = null;
	    pickBackdrop = null;
	    revealProgress = 0;
	    caseOpened[pickIndex] = true;
	    // prizeRevealed is indexed by the item's price entry, not by the item.
	    prizeRevealed[caseValues[pickIndex]] = true;
	    
	    setSubState(4);
	    
	    selectedCase = caseValues[pickIndex];
	    playerCaseNumber = pickIndex + 1;
	    wrappedText = null;
	    // hintIndex is 0..5, so one of messages[79..84] is used. "%N" becomes the 1-based item
	    // number.
	    hintIndex = Math.abs(random.nextInt()%6);
	    showMessage(-1, replaceText(new StringBuffer().append(messages[77]).append(" ").append(messages[78]).append("^").append(messages[79+hintIndex]).toString(), "%N", new StringBuffer().append((pickIndex + 1)).append("").toString()), 204, 2);
	    frameTicks = 0;
	    resetRound();
	}

	public final void initSlideUp()
	{
	    // Starts the slide-in at state 1 from the hidden position.
	    headerY = -47;
	    headerBarY = 47;
	    headerState = 1;
	    headerSliding = true;
	}

	public final void initSlideDown()
	{
	    // Starts the slide-out at state 6 from the shown position.
	    headerY = 0;
	    headerBarY = 19;
	    headerState = 6;
	    headerSliding = true;
	}

	public final void initPanel()
	{
	    if (panelBack == null || headerIcons == null)
	    {
	        loadOffsetTable("/pt");
	        headerIcons = createSpriteNoFlag(6, 0, null);
	        
	        // An existing panelSprite is reused instead of being built again.
	        if(panelSprite != null) 
	            panelBack = panelSprite;
	        else
	            panelBack = createSpriteNoFlag(1, 0, null);
	        
	        clearResourceTable();
	    }
	    
	    headerIconTick = 0;
	    headerY = -47;
	    headerBarY = 47;
	    displayText = "";
	    headerSliding = false;
	    // phoneSprite is rebuilt from "/bo" on every call, even when the panel sprites are kept.
	    loadOffsetTable("/bo");
	    phoneSprite = createSpriteNoFlag(3, 0, null);
	    clearResourceTable();
	    phoneSprite.startAnimation(0, 120, 32, true);
	}

	public final void resetPanel()
	{
		panelBack = null;
	    headerY = -47;
	    headerBarY = 47;
	    headerShown = false;
	    headerSliding = false;
	    headerState = 7;
	}

	// Steps the panel's slide-in and slide-out animation, then draws it
	public final void updatePanel(Graphics graphics) 
	{
	    switch(headerState) 
	    {
	        case 1:
	        	headerShown = true;
	        	
	            // The header slides down 3 px per frame from -47. It passes 0 after 16 frames and
	            // is clamped there.
	            if (headerY > 0) 
	            {
	            	headerY = 0;
	            	headerState = 2;	
	            } 
	            else 
	                headerY += 3;
	        break;
	        
	        case 2:
	            // The bar then shrinks from 47 to 19, and the panel rests in state 3.
	            if (headerBarY < 19) 
	            {
	                headerBarY = 19;
	                headerState = 3;
	            } 
	            else 
	                headerBarY -= 3;
	        break;
	            
	        case 3:
	            headerSliding = false;
	        break;
	            
	        case 4:
	            headerSliding = false;
	        break;
	            
	        case 5:
	            if (headerY < -47) 
	            {
	            	headerY = -47;
	            	headerState = 4;
	            } 
	            else
	                headerY -= 3;
	        break;
	        
	        // State 6 reverses the slide-in: the bar grows back to 47, then state 5 lifts the
	        // header to -47 and stops in state 4.
	        case 6:
	        	headerShown = false;
	            if (headerBarY > 47) 
	            {
	            	headerBarY = 47;
	            	headerState = 5;
	            } 
	            else 
	                headerBarY += 3;
	        break;
	    }
	    
	    drawPanelHeader(graphics);
	    drawPanelIcons(graphics, false);
	}

	public final void drawPanelHeader(Graphics graphics) 
	{
		graphics.setClip(0, 0, 240, 47);
		panelBack.paintFrame(graphics, 4, 120, headerY, 0, 0, 0);
		graphics.setClip(0, 0, 240, 42);
	    graphics.setColor(0x202B5);
	    graphics.fillRect(65, headerBarY+4, 109, 23);
	    panelBack.paintFrame(graphics, 3, 120, headerBarY, 0, 0, 0);
	    font.drawString(graphics, displayText, ((240-font.stringWidth(displayText))>>1), headerBarY+1+5);
	    // The full-screen clip is restored so later drawing is not cut to the header.
	    graphics.setClip(0, 0, 240, 320);
	}

	public final void drawPanelIcons(Graphics graphics, boolean ignoreSlide) 
	{
	    // headerIconTick cycles 0..17, so headerIconTick/6 picks frame and slot 0..2 for 6 frames each.
	    headerIconTick = ++headerIconTick%18;
	    
	    for(int i = 0; i < 3; i++) 
	    {
	        // Slots sit at x 54, 36 and 18, mirrored from the right edge. When ignoreSlide is true
	        // the slide offset is ignored.
	        headerIcons.paintFrame(graphics, 3, 18+18*(2-i), 25+(ignoreSlide?0:headerY), 0, 0, 0);
	        headerIcons.paintFrame(graphics, 3, 240-(18+18*(2-i)), 25+(ignoreSlide?0:headerY), 0, 0, 0);
	    }
	    
	    headerIcons.paintFrame(graphics, headerIconTick/6, 18+18*(2-headerIconTick/6), 25+(ignoreSlide?0:headerY), 0, 0, 0);
	    headerIcons.paintFrame(graphics, headerIconTick/6, 240-(18+18*(2-headerIconTick/6)), 25+(ignoreSlide?0:headerY), 0, 0, 0);
	}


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
            if (rowIndents[row] == 0)
            {
                xOffset = 0;
            }
            else if (rowIndents[row] % 2 == 0)
            {
                xOffset = (rowIndents[row] >> 1) * 41;
            }
            else
            {
                xOffset = rowIndents[row] * 19;
            }

            for (int col = boardLayout[row].length - 1; col >= 0; col--)
            {
                // Grid entries are case numbers starting at 1, so 1 is subtracted to index the
                // per-case tables. boardCaseX takes the case's x and boardCaseY its y. For
                // example, row 2, column 3 with offset 0 gives x 139 and y 97.
                boardCaseX[boardLayout[row][col] - 1] = 16 + xOffset + col * 41;
                boardCaseY[boardLayout[row][col] - 1] = 13 + row * 42;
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
        if ((resumeBoardMusic || currentTrack != 0) && dealStep != 3) {
            playSound(0, true);
            resumeBoardMusic = false;
            visible = false;
            currentTrack = 0;
        }

        if (boardSprite == null) loadBoard();

        // Step 1 moves to step 2 only when the intro has not run. setInputDelay(3) is called on
        // every frame of this step.
        if (dealStep == 1) {
            panelRedrawPending = false;
            if (!roundPanelRising) {
                drawSoftKeyLabels(graphics, 38, 39);
                dealStep = 2;
            }

            setInputDelay(3);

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

        // The overlay shows the prize of the case under the cursor. A "C" is added when its value
        // index is 0.
        if (cheatAllOn) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 50, 10);
            graphics.setColor(16777215);

            if (caseValues[boardLayout[cursorRow][cursorCol] - 1] == 0) {
                graphics.drawString(new StringBuffer().append("").append(prizeValues[caseValues[boardLayout[cursorRow][cursorCol] - 1]]).append("C").toString(), 0, 0, 0);
            } else {
                graphics.drawString(new StringBuffer().append("").append(prizeValues[caseValues[boardLayout[cursorRow][cursorCol] - 1]]).toString(), 0, 0, 0);
            }
        }

        // A redraw is always requested so the animations keep running.
        needsRedraw = true;
    }

    private void paintBoard(Graphics graphics)
    {
        clearScreen(graphics);
        drawFrameSprite(graphics);

        // Opened cases and the case under the cursor are left out. The cursor case is drawn on top
        // afterwards, either highlighted or plain.
        for (int i = 0; i < 26; i++)
        {
            if (!caseOpened[i] && i != (boardLayout[cursorRow][cursorCol] - 1))
            {
                briefcaseSprite.paintFrame(graphics, 2 + i, boardCaseX[i], boardCaseY[i], 0, 0, 0);
            }
        }

        if (!roundPanelRising && caseOpenFrame == 0)
        {
            drawSoftKeyLabels(graphics, 38, 39);
        }

        if (!roundPanelRising)
        {
            if (selectedCase != -1)
            {
                panelSprite.paintFrame(graphics, 5, 120, scrollY, 0, 0, 0);

                font.drawString(graphics, new StringBuffer().append("").append(casesLeftInRound).toString(), 47 - (font.stringWidth(new StringBuffer().append("").append(casesLeftInRound).toString()) >> 1), scrollY + 7);

                if (casesLeftInRound > 1)
                {
                    font.drawString(graphics, messages[233], 129 - (font.stringWidth(messages[233]) >> 1), scrollY + 7);
                }
                else
                {
                    font.drawString(graphics, messages[232], 129 - (font.stringWidth(messages[232]) >> 1), scrollY + 7);
                }
            }
            else
            {
                // The text box needs 17 pixels per line plus 9, and its bottom sits 18 pixels
                // above the 320-pixel screen edge. Three lines give a height of 60 with the top at
                // 242.
                int boxHeight = (wrappedText.length * 17) + 9;

                drawTextList(graphics, wrappedText, 13, 320 - boxHeight - 18, 214, boxHeight);
            }
        }

        if (roundPanelRising)
        {
            paintRoundIntro(graphics);
            briefcaseSprite.paintFrame(graphics, 2 + (boardLayout[cursorRow][cursorCol] - 1), boardCaseX[boardLayout[cursorRow][cursorCol] - 1], boardCaseY[boardLayout[cursorRow][cursorCol] - 1], 0, 0, 0);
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

    private void paintRoundIntro(Graphics graphics)
    {
        panelSprite.paintFrame(graphics, 5, 120, scrollY, 0, 0, 0);

        font.drawString(graphics, new StringBuffer().append("").append(casesLeftInRound).toString(), 47 - (font.stringWidth(new StringBuffer().append("").append(casesLeftInRound).toString()) >> 1), scrollY + 7);

        if (casesLeftInRound > 1)
        {
            font.drawString(graphics, messages[233], 129 - (font.stringWidth(messages[233]) >> 1), scrollY + 7);
        }
        else
        {
            font.drawString(graphics, messages[232], 129 - (font.stringWidth(messages[232]) >> 1), scrollY + 7);
        }

        // The panel's y, kept in scrollY, rises 6 pixels per frame until it reaches 275. Then
        // the intro ends and the cursor shows again.
        if (scrollY > 275)
        {
            scrollY -= 6;
        }
        else
        {
            visible = true;
            roundPanelRising = false;
        }
    }

    private void paintCursor(Graphics graphics)
    {
        // Frame 28 + i is the highlighted form of case i. It is moved back by half the size
        // difference between frames 1 and 0 so it stays centered on the normal tile.
        briefcaseSprite.paintFrame(graphics, 28 + (boardLayout[cursorRow][cursorCol] - 1), boardCaseX[boardLayout[cursorRow][cursorCol] - 1] - (briefcaseSprite.getFrameWidth(1) - briefcaseSprite.getFrameWidth(0) >> 1), boardCaseY[boardLayout[cursorRow][cursorCol] - 1] - (briefcaseSprite.getFrameHeight(1) - briefcaseSprite.getFrameHeight(0) >> 1), 0, 0, 0);
        briefcaseSprite.draw(graphics, 0, 0);

        // While cursorBlinkOn is set, cursorBlinkStep counts from 0 to 6, one step every second frame.
        // After that it resets and waits about a dozen frames before counting again.
        if (54 + cursorBlinkStep < 60 && cursorBlinkOn)
        {
            if (frameTicks++ >= 1)
            {
                frameTicks = 0;
                cursorBlinkStep++;
            }
        }
        else
        {
            cursorBlinkOn = false;
            cursorBlinkStep = 0;

            if (frameTicks++ > 10)
            {
                frameTicks = 0;
                cursorBlinkOn = true;
            }
        }
    }

    private void selectTile()
    {
        frameTicks = 0;
        revealProgress = 0;
        caseOpened[boardLayout[cursorRow][cursorCol] - 1] = true;
        prizeRevealed[caseValues[boardLayout[cursorRow][cursorCol] - 1]] = true;

        // The first pick is the player's own case. Its value index and case number are stored, and
        // %N in the message is replaced by the case number. One of six hint texts is added at
        // random.
        if (selectedCase == -1)
        {
            setSubState(4);
            selectedCase = caseValues[boardLayout[cursorRow][cursorCol] - 1];
            playerCaseNumber = boardLayout[cursorRow][cursorCol];
            wrappedText = null;

            hintIndex = Math.abs(random.nextInt() % 6);
            showMessage(-1, replaceText(new StringBuffer().append(messages[77]).append(" ").append(messages[78]).append("^").append(messages[79 + hintIndex]).toString(), "%N", new StringBuffer().append(boardLayout[cursorRow][cursorCol]).append("").toString()), 204, 2);
            frameTicks = 0;

            resetRound();
        }
        else
        {
            linesPerPage = 2;
            spinCycleCount = 0;
            firstLine = 0;

            // Only while rounds remain in casesPerRound does an opening count. casesLeftInRound is the
            // number of cases still to open this round.
            if (roundNumber < casesPerRound.length)
            {
                casesLeftInRound--;

                int valueIndex = caseValues[boardLayout[cursorRow][cursorCol] - 1];

                // When the round's count runs out, the next round's count is loaded and scrolling
                // is set. paintValueBoard uses scrolling to show the round just completed.
                if (casesLeftInRound < 1)
                {
                    casesLeftInRound = casesPerRound[roundNumber];
                    roundNumber++;
                    roundComplete = true;
                    scrolling = true;
                }
                else
                {
                    roundComplete = false;
                    scrolling = false;
                    // The text's pixel width is stored in casesLeftTextWidth.
                    casesLeftText = new StringBuffer().append(messages[74]).append(" ").append(casesLeftInRound).append(" ").append(messages[casesLeftInRound > 1 ? 75 : 76]).toString();
                    casesLeftTextWidth = font.stringWidth(casesLeftText);
                }

                if (valueIndex == 1)
                {
                    if (altSprite == null)
                    {
                        loadOffsetTable("/s");

                        altSprite = createSpriteNoFlag(0, 0, null);
                        clearResourceTable();
                    }

                    chatOpen = false;

                    int messageId = 0;

                    setSubState(7);

                    if (valueIndex == 1)
                    {
                        // This picks one of messages 179, 180 or 181.
                        messageId = 179 + Math.abs(random.nextInt() % 3);
                    }

                    showMessage(messageId, "", 216, -1);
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
        cursorBlinkStep = 0;
        cursorBlinkOn = true;
        frameTicks = 0;
        needsRedraw = true;
    }

    private void moveCursorColumn(int delta)
    {
        resetBlink();

        if (cursorCol + delta > boardLayout[cursorRow].length - 1)
        {
            cursorCol = 0;
        }
        else if (cursorCol + delta < 0)
        {
            cursorCol = boardLayout[cursorRow].length - 1;
        }
        else
        {
            cursorCol += delta;
        }

        // Opened cases are skipped by stepping again in the same direction. This ends only if the
        // row still holds an unopened case.
        if (caseOpened[boardLayout[cursorRow][cursorCol] - 1])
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
        int prevX = boardCaseX[boardLayout[prevRow][prevCol] - 1];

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
            cursorCol = boardLayout[cursorRow].length - 1;

            if (prevCol < cursorCol)
            {
                cursorCol = prevCol;
            }

            moveCursorRow(delta);
        }
        else
        {
            int bestDistance = maxRowSpan;

            // This picks the unopened case nearest horizontally. maxRowSpan is the upper bound.
            // Because the scan runs right to left with a strict compare, ties keep the rightmost
            // case.
            for (int l = boardLayout[cursorRow].length - 1; l >= 0; l--)
            {
                if ((Math.abs(prevX - (boardCaseX[boardLayout[cursorRow][l] - 1])) < bestDistance) && (!caseOpened[boardLayout[cursorRow][l] - 1]))
                {
                    bestDistance = Math.abs(prevX - (boardCaseX[boardLayout[cursorRow][l] - 1]));
                    cursorCol = l;
                }
            }
        }
    }

    private boolean hasRemainingTile()
    {
        for (int i = 0; i < boardLayout[cursorRow].length; i++)
        {
            if (!caseOpened[boardLayout[cursorRow][i] - 1])
            {
                return true;
            }
        }

        return false;
    }

    private void pickRandomTile()
    {
        int pickRow = 0;
        int pickCol = 0;

        // This retries until it finds an unopened case, so at least one must remain. The row is
        // drawn first and then a column, so cases in short rows come up more often.
        do
        {
            pickRow = Math.abs(random.nextInt() % boardLayout.length);
            pickCol = Math.abs(random.nextInt() % boardLayout[pickRow].length);
        }
        while (caseOpened[boardLayout[pickRow][pickCol] - 1]);

        cursorRow = pickRow;
        cursorCol = pickCol;

        briefcaseSprite.startAnimation(0, boardCaseX[boardLayout[cursorRow][cursorCol] - 1], boardCaseY[boardLayout[cursorRow][cursorCol] - 1], true);
    }

    public final int countRemaining()
    {
        int unopenedCount = 0;

        for (int j = 25; j >= 0; j--)
        {
            if (!caseOpened[j])
            {
                unopenedCount++;
            }
        }

        return unopenedCount;
    }

    public final int computePayout()
    {
        // The loop below covers all 26 cases.
        int casesLeft = countRemaining() + 1;

        // Cases whose prizeUnits entry is not -1 count a hundredfold. The sum is split by
        // casesLeft, the unopened cases plus the player's own, so it is an average. For example,
        // with 9 cases left, casesLeft is 10 and each prize adds a tenth of itself. The player's
        // case is marked opened at selection, so it is added here and not again in the loop.
        long offerValue = prizeUnits[selectedCase] != -1 ? (prizeValues[Math.abs(selectedCase)] * 100) / casesLeft : prizeValues[Math.abs(selectedCase)] / casesLeft;

        for (int j = 25; j >= 0; j--)
        {
            offerValue += ((((prizeUnits[j] == -1 ? prizeValues[j] : prizeValues[j] * 100) * (prizeRevealed[j] ? 0 : 1)) / casesLeft));
        }

        // Each call uses the next offerPercents entry as a percentage, because offerGrowthIndex advances
        // after every offer. It starts at 1, so entry 0 is never used.
        offerValue = (offerValue * offerPercents[offerGrowthIndex]) / 100L;

        offerGrowthIndex++;

        // Offers above 100 are rounded down to a whole hundred, so 12345 becomes 12300.
        if (offerValue > 100L)
        {
            offerValue -= offerValue % 100L;
        }

        if (offerValue == 0L) offerValue = 1L;

        // highestOffer keeps the highest offer before the 100 floor below is applied.
        if (highestOffer < offerValue)
        {
            highestOffer = (int) offerValue;
        }

        if (offerValue < 100L) offerValue = 100L;

        return (int) offerValue;
    }

    private void handleBoardKeys()
    {
        if (!fadeDone && !roundPanelRising && dealStep > 1)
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
                    openPauseMenu();
                    break;

                case 19:
                    openedPrizeIndex = -1;
                    frameTicks = 0;
                    setSubState(3);
                    openingView = 1;
                    openedPrizeIndex = -1;
                    break;

                case 6:
                case 17:
                    // Once the player's case is held, confirm goes to the result (dealStep 3)
                    // instead of opening another case.
                    if (selectedCase != -1)
                    {
                        fadeDone = true;
                        caseOpenFrame = 0;
                        frameTicks = 0;
                        dealStep = 3;
                        openingView = 1;
                        openedPrizeIndex = caseValues[boardLayout[cursorRow][cursorCol] - 1];
                        playTrack(9);
                    }
                    else
                    {
                        selectTile();
                        animMask |= 0x20;
                        firstFrame = true;
                        panelRedrawPending = true;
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
        if ((prevRow != cursorRow) || (prevCol != cursorCol) || firstFrame)
        {
            briefcaseSprite.startAnimation(0, boardCaseX[boardLayout[cursorRow][cursorCol] - 1], boardCaseY[boardLayout[cursorRow][cursorCol] - 1], true);
        }
    }

    private void handlePickerKeys()
    {
        switch (lastKey)
        {
            case 9:
            case 14:
                mysteryRow++;
                if (mysteryRow == mysteryRowCount)
                {
                    mysteryRow = 0;
                }
                needsRedraw = true;
                break;

            case 3:
            case 13:
                mysteryRow--;

                if (mysteryRow < 0)
                {
                    mysteryRow = mysteryRowCount - 1;
                }
                needsRedraw = true;
                break;

            case 7:
            case 16:
                mysteryCol++;

                if (mysteryCol == 4)
                {
                    mysteryCol = 0;
                }
                needsRedraw = true;
                break;

            case 5:
            case 15:
                mysteryCol--;

                if (mysteryCol < 0)
                {
                    mysteryCol = 3;
                }
                needsRedraw = true;
                break;

            case 6:
            case 17:
            case 18:
                // Confirm ignores the highlighted cell and picks a random index below mysteryCaseCount.
                mysteryPick = Math.abs(random.nextInt()) % mysteryCaseCount;
                selectedCase = mysteryPick;
                startFinalReveal();
                break;
        }
    }

    private void paintPicker(Graphics graphics)
    {
        clearScreen(graphics);
        drawFrameSprite(graphics);

        int index = 0;
        int x = 18;
        int y = 110;
        int selectedX = 0;
        int selectedY = 0;

        for (int row = 0; row < mysteryRowCount; row++)
        {
            for (int col = 0; col < 4; col++)
            {
                // The picker is a grid four cells wide. The selected index is mysteryRow * 4 +
                // mysteryCol. That cell is drawn after the loop so its larger frame lies over its
                // neighbours.
                if (index == mysteryRow * 4 + mysteryCol)
                {
                    selectedX = x;
                    selectedY = y;
                }
                else
                {
                    briefcaseSprite.paintFrame(graphics, 2 + index, x, y, 0, 0, 0);
                }

                x += 55;
                index++;

                if (index == mysteryCaseCount)
                {
                    break;
                }
            }

            x = 18;
            y += 52;
        }

        briefcaseSprite.paintFrame(graphics, 28 + mysteryRow * 4 + mysteryCol, selectedX - (briefcaseSprite.getFrameWidth(1) - briefcaseSprite.getFrameWidth(0) >> 1), selectedY - (briefcaseSprite.getFrameHeight(1) - briefcaseSprite.getFrameHeight(0) >> 1), 0, 0, 0);
        // Subtraction binds tighter than the shift, so this is (240 - width) / 2, which centers
        // the text on a 240-pixel width.
        font.drawString(graphics, messages[229], 240 - font.stringWidth(messages[229]) >> 1, 30);
        drawSoftKeyLabels(graphics, 34, 40);
    }

    private void startBetting()
    {
        // With prizeAccepted set, digit entry is skipped: the bet becomes the whole currentOffer / 100 and
        // the second page opens.
        if (prizeAccepted)
        {
            betTotal = currentOffer / 100;
            gambleStep = 1;
        }
        else
        {
            betTotal = 0;
            gambleStep = 0;
        }

        gambleLeftChosen = true;
        clearBet();
        initPanel();
        headerY = 0;
        headerBarY = 19;
        headerState = 3;
        displayText = addThousandsSeparators(formatAmount(currentOffer));
        showMessage(222, "", 204, -1);
    }

    private void handleBetInput()
    {
        if (gambleStep == 0)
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

                gambleStep = 1;
            }
        }
        else if (gambleStep == 1)
        {
            // Left or right toggles between the two choices. Confirm picks gambleWon at random
            // and moves to page 2.
            if ((lastKey == 5) || (lastKey == 15) || (lastKey == 7) || (lastKey == 16))
            {
                gambleLeftChosen = !gambleLeftChosen;
                needsRedraw = true;
            }
            else
            {
                if ((lastKey == 6) || (lastKey == 17) || (lastKey == 18))
                {
                    needsRedraw = true;
                    gambleWon = Math.abs(random.nextInt()) % 2 == 0;
                    gambleStep = 2;
                    resetPanel();
                    gambleDecided = true;
                    startFinalReveal();
                    needsRedraw = true;
                }
            }
        }

        // Clearing the key makes each press act once, even though this runs on every update.
        lastKey = -1;
    }

    private void paintBetting(Graphics graphics)
    {
        if (gambleStep == 0)
        {
            drawBackground(graphics);
            drawPanel(graphics, textPanelX, textPanelY, textPanelWidth, textPanelHeight);
            presenterSprite.paintFrame(graphics, 0, 120, 200, 0, 0, 0);
            updatePanel(graphics);

            graphics.setColor(0);
            graphics.fillRect(9, 239, 222, 28);
            softKeySprite.paintFrame(graphics, 0, 0, 236, 0, 0, 0);

            drawDigits(graphics, betDigits, 88, 246);
            // The confirm label changes with bet validity, and the back label depends on whether
            // any digit has been entered.
            drawSoftKeyLabels(graphics, isBetValid() ? 34 : 40, digitPos > 0 ? 43 : 40);
            needsRedraw = true;
        }
        else if (gambleStep == 1)
        {
            drawFrameSprite(graphics);

            if (gambleLeftChosen)
            {
                briefcaseSprite.paintFrame(graphics, 28, 55 - (briefcaseSprite.getFrameWidth(1) - briefcaseSprite.getFrameWidth(0) >> 1), 140 - (briefcaseSprite.getFrameHeight(1) - briefcaseSprite.getFrameHeight(0) >> 1), 0, 0, 0);
                briefcaseSprite.paintFrame(graphics, 3, 147, 140, 0, 0, 0);
            }
            else
            {
                briefcaseSprite.paintFrame(graphics, 2, 55, 140, 0, 0, 0);
                briefcaseSprite.paintFrame(graphics, 29, 147 - (briefcaseSprite.getFrameWidth(1) - briefcaseSprite.getFrameWidth(0) >> 1), 140 - (briefcaseSprite.getFrameHeight(1) - briefcaseSprite.getFrameHeight(0) >> 1), 0, 0, 0);
            }

            font.drawString(graphics, messages[230], 240 - font.stringWidth(messages[230]) >> 1, 30);
            drawSoftKeyLabels(graphics, 34, 40);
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

    private static void drawDigits(Graphics graphics, int betsValues[], int slotX, int digitsY)
    {
        slotX += 72;

        for (int slotIndex = 0; slotIndex < 7; slotIndex++)
        {
            // Seven slots are drawn from right to left, 12 pixels each. Slot 3 is the thousands
            // comma. Slots 4 to 6 show betDigits[3] to betDigits[5], so betDigits[0] is the
            // rightmost digit.
            int digitIndex = slotIndex <= 3 ? slotIndex : slotIndex - 1;

            if (slotIndex == 3)
            {
                font.drawString(graphics, ",", slotX + ((12 - font.stringWidth(",")) >> 1), digitsY);
            }
            else
            {
                font.drawString(graphics, new StringBuffer().append(betsValues[digitIndex]).append("").toString(), slotX + ((12 - font.stringWidth(new StringBuffer().append(betsValues[digitIndex]).append("").toString())) >> 1), digitsY);

                if (digitIndex == digitPos)
                {
                    graphics.setColor(0xffffff);
                    graphics.fillRect(slotX, digitsY + 15, 12, 2);
                }
            }

            slotX -= 12;
        }

        slotX -= 4;

        font.drawString(graphics, "$", slotX + ((12 - font.stringWidth("$")) >> 1), digitsY);
    }

    private static boolean isBetValid()
    {
        int maxBet = currentOffer / 100;
        int placeValue = 0;

        betTotal = 0;

        // betDigits[k] is weighted by 10^k, which matches drawDigits. Digits [5, 2, 0, 0, 0, 0]
        // give a bet of 25. This also overwrites betTotal as a side effect.
        for (int k = 0; k < 6; k++)
        {
            placeValue = betDigits[k];

            for (int l = 0; l < k; l++)
            {
                placeValue *= 10;
            }

            betTotal += placeValue;
        }

        // A bet is accepted only when it is nonzero and no more than currentOffer / 100.
        return (betTotal <= maxBet) && (betTotal != 0);
    }

    private void paintCaseOpening(Graphics graphics)
    {
        if (openingView == 1)
        {
            paintValueBoard(graphics);
        }

        if (openingView == 2)
        {
            if ((lowestPrizeReveal == null) || (specialPrizeReveal == null))
            {
                loadOffsetTable("/pt");

                lowestPrizeReveal = createSpriteNoFlag(3, 0, null);
                specialPrizeReveal = createSpriteNoFlag(4, 0, null);
                topPrizeReveal = createSpriteNoFlag(5, 0, null);

                clearResourceTable();
            }

            if (firstFrame)
            {
                clearScreen(graphics);
                paintValueBoard(graphics);
                panelRedrawPending = false;
                lowestPrizeReveal.startAnimation(0, 100, 68);
                // A marker's x is its column, index / 13, times 133, and its y is 61 plus 18 per
                // row, index % 13, each with 7 added. Index 15 lands at 140, 104.
                specialPrizeReveal.startAnimation(0, ((specialPrizeIndexes[0] / 13) * 133) + 7, 61 + (18 * (specialPrizeIndexes[0] % 13)) + 7);
                topPrizeReveal.startAnimation(0, ((openedPrizeIndex / 13) * 133) + 7, 61 + (18 * (openedPrizeIndex % 13)) + 7);
                firstFrame = false;
            }

            if (headerIcons == null)
            {
                loadOffsetTable("/pt");

                headerIcons = createSpriteNoFlag(6, 0, null);
                clearResourceTable();
            }

            drawPanelIcons(graphics, true);

            needsRedraw = true;

            // The shown view depends on the item. Index 0 gets the zoomed focus, the item equal to
            // specialPrizeIndexes[0] gets the top board, items from 22 up get the side board, and the rest
            // get the card.
            if (openedPrizeIndex == 0)
            {
                paintFocus(graphics);
            }
            else
            {
                if (openedPrizeIndex == specialPrizeIndexes[0])
                {
                    drawTopBoard(graphics);
                }
                else
                {
                    if (openedPrizeIndex >= 22)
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

    private void paintValueBoard(Graphics graphics) {
        panelSprite.paintFrame(graphics, 0, 120, 0, 0, 0, 0);

        for (int i = 0; i < 26; i++)
        {
            drawCell(graphics, i, 0, prizeRevealed[i] && (i != selectedCase));
        }

        // After a round finishes, roundNumber has already advanced, so the previous number is
        // shown.
        int numberText = scrolling ? roundNumber - 1 : roundNumber;

        font.drawString(graphics, new StringBuffer().append(messages[73]).append(" ").append(numberText).toString(), 240 - font.stringWidth(new StringBuffer().append(messages[73]).append(" ").append(numberText).toString()) >> 1, 18);

        if ((dealStep == 2) || (dealStep == 1))
        {
            drawSoftKeyLabels(graphics, 40, 35);
        }
        else if (dealStep == 3)
        {
            // In the result step, the next paint switches to the second phase.
            openingView = 2;
            needsRedraw = true;
        }
    }

    private void paintCard(Graphics graphics) {
        drawCell(graphics, openedPrizeIndex, 0, true);

        // The unopened cell is laid over the opened one when blinkPhase is 0, 2 or 4, so it
        // flashes three times.
        if ((blinkPhase <= 5) && (blinkPhase % 2 == 0))
        {
            drawCell(graphics, openedPrizeIndex, 0, false);
        }
    }

    private void paintFocus(Graphics graphics) {
        // Drawing is clipped to a 60-pixel square at 70, 38, then the full 240 by 320 clip is
        // restored.
        graphics.setClip(70, 38, 60, 60);

        panelSprite.paintFrame(graphics, 0, 120, 0, 0, 0, 0);

        for (int i = 0; i < 26; i++)
        {
            drawCell(graphics, i, 0, prizeRevealed[i] && (i != selectedCase));
        }

        if (lowestPrizeReveal != null)
        {
            lowestPrizeReveal.draw(graphics, 0, 0);
        }

        graphics.setClip(0, 0, 240, 320);

        // Tracking currentTrack starts track 13 only once, not on every frame.
        if (currentTrack != 13) {
            playTrack(13);
            currentTrack = 13;
        }
    }

    // ---- written from their callers ----

    private void finishFrame() {
        // Every screen starts from the whole back buffer, whatever clip the last one left.
        backGraphics.setClip(0, 0, 240, 320);
    }

    private void clearOptionFlags() {
        // The option flags that the cheat keys force start cleared, and cheats start off.
        forceFirstOffer = false;
        forceBonus = false;
        forcePenalty = false;
        forceReward = false;
        forceGameEnd = false;
        cheatEntered = false;
        cheatProgress = 0;
    }

    private void newGame() {
        // Clears what the last game left in the offer and gamble fields before the own case is
        // picked; the values were shuffled into the cases by the loader.
        currentOffer = 0;
        mysteryPick = 0;
        mysteryCol = 0;
        betTotal = 0;
        gambleLeftChosen = false;
        canProceed = false;
        targetMissed = false;
        prizeWon = false;
        hintIndex = -1;
    }

    private void processSummaryInput() {
        // Fire or a soft key ends the cut-scene; drawCutScene then hands on as at its end.
        if ((lastKey == 17 || lastKey == 6 || lastKey == 18 || lastKey == 19) && cutSceneSprite != null) {
            cutSceneSprite.playing = false;
            needsRedraw = true;
        }
    }
}
