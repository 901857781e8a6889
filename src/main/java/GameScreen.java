import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.rim.device.api.system.SystemListener2;

/**
 * Nearly all state here lives in static fields, so every instance shares it. Static initializers
 * run top to bottom, which is why several fields below must stay declared after the ones they
 * read.
 */
public final class GameScreen extends MathUtil implements SystemListener2, GameListener {
    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    static byte[] scratchBytes = new byte[4];
    static long[] recordIds;
    static long[] recordTimes;
    static String[] nameList;
    static int[] valueList;
    static String[] labelList;
    static int drawMode;
    /**
     * final fixes only the array reference. Writing an element of any of these public arrays
     * changes it for every user.
     */
    public static final int[] keyCodes = {16, 7, 9, 13, 15, 17};
    public static final int[][] layoutTable = {{16, 6, 17}, {16, 7, 17}, {16, 8, 17}, {16, 9, 17}, {16, 10, 17}, {16, 11, 17},
            {16, 12, 17}, {16, 13, 17}};
    public static final int[][] gridPositions = {{16, 6, 17}, {16, 7, 17}, {16, 8, 17}, {16, 9, 17}};
    public static int[] inputHistory = {6, 6, 6};
    public static int inputCount;
    public static boolean paused = false;
    public static boolean finished = false;
    public static boolean autoFill = true;
    public static int lives;
    static int frameCount = 0;
    static int currentIndex = -1;
    static String[] messages = null;
    static boolean needsRedraw = false;
    static boolean isLoading = false;
    static boolean hasSaved = false;
    static String[] optionLabels = null;
    static boolean showHelp = false;
    static String[] menuItems = null;
    static int panelWidth = 204;
    static int baseOffset = 400;
    static int cursorX;
    /**
     * Read once when this class initializes, so later changes to Camera.levelCount are not
     * reflected here.
     */
    static int lastLevel = Camera.levelCount + 1;
    static int cursorY;
    /**
     * Ten rows of 15 values each. In every row, columns 2 and 7 equal the row's own position 0–9,
     * and column 8 rises from 0 to 280000. Reordering rows breaks those matches.
     */
    static final int[][] rowData = {{2569, 2570, 0, 16, 16, 43, 51, 0, 0, 1, 1, 33, 1, 70, 24},
            {2559, 2560, 1, 9, 9, 35, 34, 1, 14000, 0, 1, 26, 1, 70, 17},
            {2561, 2562, 2, 12, 12, 39, 36, 2, 26000, 0, 1, 29, 1, 70, 23},
            {2476, 2477, 3, 18, 18, 47, 54, 3, 38000, 0, 1, 35, 10, 70, 29},
            {2567, 2568, 4, 17, 21, 45, 52, 4, 50000, 0, 1, 34, 1, 70, 25},
            {2548, 2549, 5, 11, 11, 32, 46, 5, 100000, 0, 1, 28, 1, 70, 27},
            {2565, 2566, 6, 13, 14, 40, 38, 6, 150000, 0, 1, 30, 1, 70, 26},
            {2550, 2551, 7, 10, 10, 30, 44, 7, 200000, 0, 1, 27, 4, 70, 20},
            {2563, 2564, 8, 14, 15, 41, 37, 8, 240000, 0, 1, 31, 11, 70, 22},
            {2506, 2507, 9, 15, 19, 42, 50, 9, 280000, 0, 1, 32, 1, 70, 28}};
    static final int rowCount = rowData.length;
    /**
     * Integer division done once at class load. A frame rate of 15 gives 66 ms rather than 66.7, a
     * rate above 1000 gives 0, and a rate of 0 throws ArithmeticException while the class
     * initializes.
     */
    static int frameDelay = 1000 / Screen.frameRate;
    static int itemCount;
    static int itemIndex;
    static int pageIndex;
    static int pageCount;
    static short[][][] pages = null;
    static short[][][] commandTable = null;
    static Sprite[] buttonSprites = null;
    static byte[] tileData = null;
    static byte[] tileAttr = null;
    static int[] tileIndex = null;
    static short[][] cellData = null;
    static short[][] tileCols = null;
    static int gameState;
    static int scrollY;
    static int mapWidth;
    static int selectedIndex = -1;
    static int lastKey = -1;
    static int focusIndex = -1;
    static int hoverIndex = -1;
    static int dragIndex = -1;
    static boolean gameOver = false;
    static boolean musicOn = true;
    static boolean sfxOn = true;
    static boolean bonusPending = false;
    static boolean fullScreen = false;
    static int flashLevel;
    static int flashColor;
    static char[] charBuffer = new char[200];
    public static int[] activeCodes;
    public static int activeCode;
    public static int textPos;
    public static int bonusScore;
    public static boolean newHighScore;
    public static boolean challengeMode;
    public static String playerName = "";
    public static String statusText = "";
    public static String errorText = "";
    public static long elapsedMs;
    public static long startTimeMs;
    static boolean[] cellRevealed = null;
    static boolean[] cellFlagged = null;
    static int savedCell = -1;
    /**
     * Always null, since it is final, so any reader must handle null.
     */
    public static final int[] NO_SCREEN = null;
    public static final int[] keyMapPrimary = {34, 48, 36, 30, 38, 1, 31, 32, 0, 100, 4, 41, 0, 37, 49, 101, 0, 42, 35, 150, 81};
    public static final int[] LAYOUT_PLAIN = {151, 20, 33, 4, 110, 111, 112, 113, 114, 115, 116, 117, 0, 150, 78, 46, 45, 52, 0,
            150};
    public static final int[] LAYOUT_GRID = {150, 51, 54, 0, 79, 56, 80, 43, 4, 41, 0, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67,
            68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 57, 150};
    public static final int[] LAYOUT_LIST = {150, 20, 55, 50, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 78, 44, 4, 41, 0, 46,
            45, 81, 150};
    static int enemyBase;
    public static int[] keyStates = new int[16];
    public static int[] cellFlags = new int[25];
    public static int cursor;
    public static int menuPage;
    public static int listItemCount;
    public static int visibleCount;
    public static boolean menuVisible = true;
    static int hitCount;
    static int missCount;
    static int comboCount;
    static final int[] rewardAmounts = {500, 1200, 5000, 250};
    static final int[][] colorPalettes = {{4770008, 15790320, 15790320, 13164776, 13164776, 10531000, 4770008},
            {4770008, 16711680, 16711680, 16711680, 16711680, 16711680, 4770008},
            {4770008, 51200, 51200, 51200, 51200, 57360, 4770008}};
    static final int[] labelIds = {2321, 2319, 2324, 2323};
    public static final int[] bottomButtons = {2239, 2242, 2241, 1073744072, 1073744074, 2268, 2243, 2245, 2246};
    public static final int[] imageIdsA = {2280, 2266, 2589};
    public static final int[] commandIdsA = {1028, 1034, 1031, 1035, 1036};
    /**
     * Holds the same values as commandIdsA without its first entry. They are separate arrays, so
     * edits must be made to both.
     */
    public static final int[] commandIdsB = {1034, 1031, 1035, 1036};
    public static final int[] SOUND_IDS = {2068, 2069, 2078, 1030};
    /**
     * The ids are consecutive, so digitIds[i] equals 2531 + i for i in 0–9.
     */
    public static final int[] digitIds = {2531, 2532, 2533, 2534, 2535, 2536, 2537, 2538, 2539, 2540};
    public static final int[] actionIds = {2067, 2066};
    /**
     * Same contents as actionIds, but a distinct array object.
     */
    public static final int[] ballIdsB = {2067, 2066};
    public static final int[] iconIds = {2068, 2069, 2078, 2339, 2244, 2051};
    public static final int[] iconIdsB = {2244};
    public static final int[] arrowIds = {2279, 2278};
    public static final int[] ZERO_ARRAY = {0};
    /**
     * Sixteen amounts in ascending order.
     */
    static final int[] betAmounts = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    static boolean dirty = false;
    static int spawnTimer;
    static int spawnInterval;
    static int spawnCount;
    static int idleTimer;
    static int animTimer;
    static boolean autoPlay = true;
    static boolean autoSave = true;
    static boolean autoScroll = true;
    static boolean autoFire = false;
    static int[] lastSlotA = {-1, -1};
    static int[] lastSlotB = {-1, -1};
    static int[] lastSlotC = {-1, -1};
    static int[] slotOrder;
    static int slotIndex;
    static int slotOffset;
    static int slotWidth;
    static int slotHeight;
    static int[] cardDeck = new int[54];
    static int deckSize;
    static int[] suitCounts = new int[4];
    static Image cardImage;
    static Image cardBackImage;
    static Image[][][] cardImages;
    static int[][][] cardLayouts;
    static final int[] cardTable = {2, 2, 1, 0, 0, 0, 0, 45, 1, 61, -1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 62, -1, 0, 1, 0, 0, 1, 0, 0,
            0, 0, 63, -1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 64, -1, 7, 7, 5, 0, 1, 0, 0, 0, 0, 66, -1, 0, 1, 0, 0, 1, 0, 0, 0,
            0, 68, -1};
    static int dealIndex;
    static int discardCount;
    static byte dealMode;
    static int handSize;
    static short[] handCards;
    static short[] discardCards;
    static byte[] stackBytes;
    static byte[] drawBytes;
    static byte[] flagBytes;
    static int[] scoreRow;
    static int[] scoreCol;
    static short[] moveRow;
    static short[] moveCol;
    static int[] cellCounts;
    static int[] cellLimits;
    static int[] cellOffsets;
    static int[] cellIndices;
    static int cellTotal;
    /**
     * 16777215 is 0xFFFFFF, the same value as shadeColors[0].
     */
    static int whiteColor = 16777215;
    static boolean colorInverted = false;
    /**
     * The shift halves the view width and rounds down, so a width of 241 gives 120.
     */
    static int halfWidth = Camera.viewWidth >> 1;
    static final int[] stepSizes = {10, 15, 20};
    /**
     * Multiplying before dividing keeps more of the fraction. A viewTop of 32 gives 64 / 3 = 21,
     * whereas dividing first would give 32 / 3 * 2 = 20.
     */
    static final int[] offsetPair = {0, Camera.viewTop * 2 / 3};
    static final int[] sizeTriple = {3, 4, 5};
    /**
     * Reads sizeTriple, which must stay declared just above; the result is {42, 56, 70}.
     */
    static final int[] scaledSizes = {sizeTriple[0] * 14, sizeTriple[1] * 14, sizeTriple[2] * 14};
    /**
     * This is the literal reverse of sizeTriple, not derived from it, so editing sizeTriple does
     * not update it.
     */
    static final int[] reverseSizes = {5, 4, 3};
    /**
     * Every value lies in 0–11, and spriteRects below has exactly 12 rows.
     */
    static final int[] animSequence = {1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 3, 3, 3, 2, 2, 0, 1, 0, 1, 2, 2, 3, 3, 3, 5, 5,
            5, 4, 3, 2, 10, 0, 11, 3, 10, 5, 5, 5, 7, 6, 6, 5, 4, 3, 1, 11, 4, 11, 6, 6, 10, 7, 8, 8, 7, 6, 5, 4, 11, 2,
            10, 5, 6, 7, 8, 8, 9, 8, 7, 6, 5, 3, 10, 2, 3, 5, 11, 7, 8, 9, 9, 9, 8, 7, 6, 4, 1, 4, 6, 7, 8, 9, 9, 9};
    static final int[][] spriteRects = {{0, 21, 0, 20}, {0, 21, 0, 32}, {1, 21, 0, 32}, {1, 21, 0, 32}, {2, 21, 0, 32},
            {4, 21, 3, 20}, {5, 21, 3, 20}, {5, 14, 3, 12}, {6, 14, 4, 16}, {9, 14, 5, 10}, {9, 14, 5, 10},
            {9, 14, 5, 10}};
    static final int[] shadeColors = {16777215, 13434879, 10092543};
    static final int[] tintColors = {13619151, 9408399, 12566463};
    /**
     * Five parallel arrays of 250 entries, where one index addresses the same entry in each, so
     * they must keep the same length.
     */
    static int[] spriteXs = new int[250];
    static int[] spriteYs = new int[250];
    static byte[] spriteTypes = new byte[250];
    static byte[] spriteStates = new byte[250];
    static byte[] spriteFlags = new byte[250];
    static int spriteCount;
    static int spriteMax;
    static int spriteFree;
    static int spriteBase = 0;
    static int bulletCount;
    static long lastTickA;
    static long lastTickB;
    static boolean busy;
    public static boolean pendingAction = false;
    public static int lastArg1;
    public static int lastArg2;
    public static int arg1 = -1;
    public static int arg2 = -1;
    public static int[] layoutOffsets = null;
    public static boolean flagA = false;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragEndX;
    public static int dragEndY;
    public static int gridCols;
    public static int gridRows;
    public static boolean cursorLocked = false;
    static long[] ticksList;
    static byte[] priorities;
    static boolean optionA = false;
    static boolean imagesLoaded = false;
    static int imageIndex = -1;
    static int imageCount;
    public static int activeEffect = -1;
    public static byte pendingType = 0;
    public static int loadSlot = -1;
    public static int pendingTarget = -1;
    public static int levelScore;
    public static boolean levelComplete = false;
    static byte[] levelBytes;
    static short[] levelShorts;
    public static int screenType;
    public static int cameraY;
    public static int cameraZ;
    public static boolean cameraMoving;
    public static boolean cameraLocked;
    public static int stateFrames;
    public static int stateTimeMs;
    public static int frameTick;
    static int offsetX;
    static int[] queueIds = null;
    static int[] queueSlots = null;
    static int[] queueX = null;
    static int[] queueY = null;
    static int queueCount;
    static final int[][] difficultyTable = {{30, 20, 10}, {80, 60, 40}, {40, 30, 20}, {60, 40, 20}, {50, 30, 20}, {100, 80, 60}};
    /**
     * Ten rows, one per rowData row. penaltyTable and altIndices also hold 10 entries, so all
     * three must grow together with rowData.
     */
    static final int[][] timeRewards = {{60, 90000}, {60, 90000}, {80, 150000}, {80, 150000}, {80, 150000}, {100, 200000},
            {100, 200000}, {100, 200000}, {100, 200000}, {100, 200000}};
    static final int[][] penaltyTable = {{20, 30000}, {20, 30000}, {30, 45000}, {0, 0}, {30, 45000}, {40, 60000}, {40, 60000},
            {40, 60000}, {50, 30000}, {40, 60000}};
    static final int[] altIndices = {3, 6, 4, 7, 5, 8, 4, 7, 5, 8};
    /**
     * This size reads rowData.length during class initialization, so rowData has to stay declared
     * before it. Moved below, rowData would still be null here and class loading would fail with a
     * NullPointerException. With 10 rows, cellState has 10 entries.
     */
    static byte[] cellState = new byte[rowData.length];
    static int timerBase;
    /**
     * Same ordering rule as cellState; with 10 rows in rowData this is 4 × 5 × 10.
     */
    static byte[][][] cellMarks = new byte[4][5][rowData.length];
    static int[][] pathNodes;
    static int menuIndex;
    static int maxScroll;
    static int pathStartY;
    static int pathEndY;
    static int pathLength;
    static int lineWidth;
    static int[][] pathCost;
    static boolean logEnabled = true;
    static boolean pathFound;
    static boolean searchDone;
    static boolean leadingZeros;
    static boolean searchPaused;
    static int digitCount;
    static int closedCount;
    static boolean diagonalAllowed;
    static boolean wrapEdges;
    public static int playerCount;
    public static boolean playerBusy;
    public static boolean playerOnline;
    public static Image[] images;
    public static Sprite[] sprites;
    public static String playerLabel;
    public static int loadStage;
    public static int loadSubStage;
    public static short[] playerCells;
    public static boolean playerDirty;
    public static int playerMoves;
    static boolean alertPending;
    static int hintCounter;
    static int hintLimit;
    static int alertType;
    static String alertText;
    static int alertHeight;
    static boolean alertDone = false;
    /**
     * Evaluated once at class load through the inherited scaleValue, so it keeps whatever that
     * returned at that moment.
     */
    public static final int[] scaledWidths = {scaleValue(400), scaleValue(300), scaleValue(200)};
    static boolean levelDone;
    static int frameDelta;
    static String titleText;
    static String subtitleText;
    static String helpText;
    static String buttonText;
    static int hintCode = -1;
    static boolean buttonPressed;
    static int accumulatedTime;
    static int[] buttonCodes;
    /**
     * 100 is only the initial capacity; the StringBuffer grows past it as text is appended.
     */
    static StringBuffer textBuffer = new StringBuffer(100);
    static StringBuffer logBuffer = new StringBuffer();
    static int[][] boardCells;
    static int boardRows;
    static int boardCols;
    static int boardWidth;
    static int boardHeight;
    static boolean boardDirty;
    static boolean hasBonus;
    static boolean boardHidden;
    static int boardOffsetX;
    static int boardOffsetY;
    static boolean boardVisible = true;
    static boolean boardWrap;
    static boolean boardSolved;
    static boolean boardSaved;
    static boolean boardReset;
    static int[][] carStats;
    static int[][] fileTable;
    static int[][] dataTable;
    static int[][][] carModifiers;
    static byte[][] byteTable;
    static byte[] byteRow;
    static int penalty;
    static int colIndex;
    static int cursorCol;
    static int cursorRow;
    static int focusRow;
    static int focusCol;
    static int selectStart;
    static int flashTimer;
    static int anchorIndex = -1;
    static int flags;
    static int markerY;
    static int markerCount;
    static Sprite[] bannerSets;
    static int[] cellCost;
    static int phaseNumber;
    static int phaseTimer;
    static int phaseStep;
    static int phaseCount;
    static int phaseTarget;
    static boolean phaseDone;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int speedoX;
    static int speedoY;
    static int speedoRadius;
    static int needleAngle;
    static int needleTarget;
    static int gaugeX;
    static int gaugeY;
    static int gaugeWidth;
    static int gaugeHeight;
    static int timerX;
    static int timerY;
    static int scoreX;
    static int scoreY;
    static int lapX;
    static int lapY;
    static int currentLayer;
    static int cellRow;
    static int cellCol;
    static int[] scaleTable;
    static int[] heightTable;
    static Image overlayImage;
    static int overlayX;
    static int overlayY;
    static int overlayAlpha;
    static Image[] frameImages;
    static Image[] iconImages;
    static int iconCount;
    static int iconIndex;
    static int iconWidth;
    static int iconHeight;
    static int iconSpacing;
    static int iconOffset;
    static int iconLayer;
    static byte iconType;
    static short[] iconCodes;
    static int iconFrame;
    static int iconFrameMax;
    static int wrapWidth;
    static int iconDelay;
    static int iconTimer;
    static int[] iconPositions;
    static boolean[] iconVisible;
    static int[] markerOrder;
    static byte[] iconBytes;
    static int iconTotal;
    static int cellLevel;
    static int[][][] frameTable;
    static int[][][] frameTableB;
    static int[][] frameMatrix;
    static int[][][] frameCube;
    static int[][] frameGrid;
    static int frameIndex;
    static int frameLimit;
    static boolean frameLocked;
    static boolean frameDirty;
    static int frameSpeed;
    static boolean frameLoop;
    static Image bannerImage;
    static int gameMode;
    static long bannerTime;
    static int bannerWidth;
    static int bannerHeight;
    static int bannerAlpha;
    static int bannerSpeed;
    static int bannerPhase;
    static String bannerText;
    static int bannerLength;
    static int bannerGap;
    static long bannerEndMs;
    static long bannerElapsed;
    static long availPoints;
    static int bannerIndex;
    static int[] bannerWidths;
    static byte[][] bannerBytes;
    static long[][] bannerTimes;
    public static int bonusA;
    public static int bonusD;
    public static int bonusB;
    public static int bonusC;
    static int bgPos;
    static int sceneCount;
    static int sceneLast;
    static int[] sceneOrder;
    static short[][][] sceneTilesA;
    static boolean[] sceneFlags = null;
    static byte[] sceneBytes = null;
    static short[][] sceneRows;
    static short[][][] sceneCube = null;
    static short[] sceneShorts = null;
    static short[][] sceneGrid = null;
    static int sceneSeed;
    static int[] sceneIds;
    static int[][] sceneMatrix;
    static byte[] sceneBuffer;
    static int sceneSize;
    static int[] sceneWidths;
    static int[] sceneHeights;
    static int[] sceneXs;
    static int sceneEnd;
    static byte[] sceneByteData;
    static short[] sceneItems;
    static boolean[] sceneActive;
    static int[] sceneLinks;
    static short sceneLimit;
    static short[] sceneNodes;
    static int[][][] sceneLayers;
    static long[][] sceneTimes;
    static int[] sceneCosts;
    static short[] sceneTiles;
    static short[] sceneEdges;
    static byte[] sceneAttr;
    static byte[] sceneColors;
    static int[] sceneOffsets;
    /**
     * Four parallel arrays of 15 slots each, kept at equal length.
     */
    static int[] sceneSlotX = new int[15];
    static int[] sceneSlotY = new int[15];
    static int[] sceneSlotW = new int[15];
    static int[] sceneSlotH = new int[15];
    static int[] sceneSpeeds;
    static int[] sceneDelays;
    static int[] sceneTimers;
    static int[] sceneCounts;
    static int[] sceneLevels;
    static int[] sceneScores;
    static int[] sceneHints;
    static int[] sceneMarks;
    static int[] sceneBits;
    static int[] sceneMasks;
    static int[] sceneKeys;
    static short[] sceneTypes;
    static Car[][] sceneObjects;
    static int objectCount;
    static int[] objectXs;
    static int[] objectYs;
    static int[] objectWs;
    static int[] objectHs;
    static int[] layerWidths;
    static int[] objectTypes;
    static int lookAngle;
    static int objectAngle;
    static int layerOffset;
    static int objectSpeed;
    static int objectDir;
    static int objectTimer;
    static int objectLayer;
    static int angleScale;
    static int raceTimer;
    static int raceLap;
    static int raceLapCount;
    static int racePosition;
    static int raceRank;
    static int raceDistance;
    static int raceSpeed;
    static int raceGear;
    static int raceFuel;
    static int raceDamage;
    static int raceBoost;
    static int raceScore;
    static int raceBonus;
    static int raceCombo;
    static int raceCheckpoint;
    static int raceTarget;
    static int raceTrack;
    static int raceSegment;
    static int raceOffset;
    static int raceSteer;
    static int raceLane;
    static int raceState;
    static String raceMessage;
    static int raceMessageX;
    static int raceMessageY;
    static byte[] raceFlags;
    static Car[] actors;
    static Car[] opponents;
    static int opponentCount;
    static int[] opponentIds;
    static Car[] trafficCars;
    static int trafficCount;
    static Car player;
    static Car bonusActor;
    static Car bossActor;
    static Car helperActor;
    static boolean hasTimer;
    static int objectOrder;
    static boolean objectSolid;
    static boolean bossSpawned;
    static boolean objectPaused;
    static int deathDelay;
    static int objectStartY;
    static int objectEndX;
    static int objectEndY;
    static int objectOriginX;
    static int objectOriginY;
    static int objectDepth;
    static int[][] objectBounds = new int[10][2];
    static int frameCounter;
    static int screenWidth = Screen.screenWidth;
    static int screenHeight = Screen.screenHeight;
    static int viewLeft;
    static int viewTop;
    static int viewWidth = Screen.screenWidth;
    /**
     * viewTop is declared above with no initializer, so it still holds 0 here. viewHeight
     * therefore starts equal to Screen.screenHeight. Like the fields around it, it is a copy taken
     * once at class load and does not follow later changes to viewTop or the screen size.
     */
    static int viewHeight = Screen.screenHeight - viewTop;
    static int sceneIndex;
    /**
     * These bounds copy viewTop and viewLeft while both are still 0. So viewMinY and viewMinX
     * start at 0, and viewMaxX starts at viewWidth, which is the full screen width.
     */
    static int viewMinY = viewTop;
    static int viewMinX = viewLeft;
    static int viewMaxX = viewLeft + viewWidth;
    static int bgColor = Config.backgroundColor;
    static int[] viewRect = new int[4];
    static final int[] keysUp = {1, 8};
    static final int[] keysDown = {2, 14};
    static final int[] keysLeft = {3, 10};
    static final int[] keysRight = {4, 12};
    static final int[] keysFire = {5, 11, 17};
    static final int[] KEYS_CONFIRM = {5, 11};
    static final int[] backKeys = {19, 48};
    static final int[] altFireKeys = {18, 5};
    static final int[] upOrFireKeys = {1, 8, 5, 11};
    static final int[] menuDownKeys = {2, 14};
    static final int[] menuLeftKeys = {3, 10};
    static final int[] menuRightKeys = {4, 12};
    static final int[] sevenKeys = {7};
    static final int[] nineKeys = {9};
    /**
     * Flat table of 6 records with 16 values each, 96 values in all. Each record starts with its
     * own number 0–5, so record n begins at statTable[n * 16]; for example, record 2 begins at
     * index 32.
     */
    static final int[] statTable = {0, 16, 12, 10, 85000, 90000, 100000, 3000, 2500, 2000, 14, 10, 6, 90000, 60000, 40000, 1,
            12, 10, 7, 95000, 100000, 105000, 6000, 5500, 4500, 28, 20, 14, 90000, 60000, 40000, 2, 10, 7, 5, 110000,
            115000, 125000, 3200, 2700, 2200, 30, 20, 14, 100000, 70000, 40000, 3, 18, 16, 12, 115000, 125000, 140000,
            3400, 2900, 2400, 30, 20, 14, 60000, 40000, 20000, 4, 18, 16, 12, 115000, 120000, 135000, 3000, 2000, 1000,
            32, 22, 16, 90000, 60000, 30000, 5, 10, 7, 5, 115000, 125000, 140000, 4500, 3800, 3000, 30, 20, 14, 95000,
            65000, 35000};
    /**
     * One row per statTable record, with the first value matching the record number 0–5.
     * statOffsetsX and statOffsetsY also hold 6 entries, one per record.
     */
    static final int[][] statRows = {{0, 13, 0, 225}, {1, 9, 1, 225}, {2, 9, 1, 225}, {3, 4, 1, 225}, {4, 9, 1, 225},
            {5, 9, 1, 225}};
    static final int[] statOffsetsX = {0, 0, 0, 0, 0, 0};
    static final int[] statOffsetsY = {30, 44, 85, 90, 57, 59};
    static Particle[] particles;
    static int particleCount;
    static int particleIndex;
    static boolean particlesActive = false;
    static boolean particlesReady = false;
    static final int[] particleLimits = {250, 305, 325, 343, 348, 355, 390};
    /**
     * Same ordering rule as cellState: one outer slot per rowData row, 10 in all, and every inner
     * array starts null.
     */
    static int[][] carRows = new int[rowData.length][];
    public static int garageX;
    public static int garageY;
    public static int garageWidth;
    public static int garageHeight;
    public static boolean garageOpen = false;
    public static boolean garageLoaded = false;
    public static int garageOffsetX;
    public static int garageOffsetY;
    public static boolean garageEnabled = false;
    public static boolean garageSelected = false;
    static int[][] upgradeTable;
    static String[] upgradeNames;
    static int upgradeX;
    static int upgradeY;
    /**
     * Rises to its peak at index 5, then steps back down through earlier values.
     */
    static final int[] glowColors = {8082680, 8932601, 10893818, 12789500, 14493437, 15865598, 12789500, 10893818, 8932601};
    static int glowIndex;
    static int glowWidth;
    static int glowHeight;
    static int glowDepth;
    static int glowLayer;
    static int glowCount;
    static int glowFrame;
    static int[] pixelBuffer = new int[12800];
    static int pixelBufferPos;
    /**
     * Paired by index with fillAlpha, so both arrays must keep the same length and order.
     */
    static final int[] fillColors = {6479612, 16777215};
    static final int[] fillAlpha = {15, 0};
    static short[] trackShorts;
    static byte[][] trackBytesA;
    static byte[][] trackBytesB;
    static byte[] trackBytesC;
    static int slotCount = 6;
    /**
     * slotCount must stay declared above this line; moved below, it would still be 0 here and the
     * middle dimension would be empty. With slotCount at 6 the table is 7 × 6 × 2 bytes, and
     * changing slotCount afterwards does not resize it.
     */
    static byte[][][] slotTable = new byte[7][slotCount][2];
    static int slotTypeIndex;
    static int slotTypeSelected = -1;
    static int slotTypeTotal;
    static int slotTypeCap;
    static int slotTypeFree;
    static int slotTypeNext;
    static int slotTypePrev;
    static int slotTypeHits;
    static int slotTypeLast = -1;
    static byte[] pairBytesA = new byte[2];
    static byte[] pairBytesB = new byte[2];
    static short[][][] trackCubeA = null;
    static short[][][] trackCubeB = null;
    static int trackCubeIndex;
    static boolean trackReady;
    static boolean trackDone;
    static boolean trackSaved;
    static boolean trackFlag;
    static int trackStage;
    static boolean trackLocked;
    static boolean trackOpen;
    static boolean trackRunning;
    static boolean trackDirty;
    static boolean trackLoop;
    static boolean trackAlive;
    static boolean trackVisible;
    static boolean trackEnabled;
    static boolean trackSolid;
    static boolean trackHidden;
    static boolean trackLinked;
    static boolean trackSelected;
    public static int trackLevel;
    static boolean trackStarted;
    static int baseIndex;
    /**
     * baseIndex is still 0 when this runs, so nextIndex starts at 1. Assigning baseIndex later
     * does not update it.
     */
    static int nextIndex = baseIndex + 1;
}
