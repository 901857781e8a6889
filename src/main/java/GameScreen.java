import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.UiApplication;
import net.rim.device.api.system.DeviceInfo;

/**
 * Nearly all state here lives in static fields, so every instance shares it. Static initializers
 * run top to bottom, which is why several fields below must stay declared after the ones they
 * read.
 */
public class GameScreen extends MathUtil implements SystemListener2, GameListener, GameConstants {
    static Image bufferImage = null;
    static Graphics bufferGraphics = null;
    static byte[] scratchBytes = new byte[4];
    static long[] recordIds;
    static long[] recordTimes;
    static String[] nameList;
    static int[] valueList;
    static String[] labelList;

  static int drawMode = 0;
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
  static int gameState=0;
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
  static int flashLevel=0;
  static int flashColor=0;
    /**
     * Capacity for getCharBuffer: 200 characters.
     */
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
    /**
     * Compared by reference in setPageMode, so activeCodes must point at this very array.
     */
    public static final int[] LAYOUT_GRID = {150, 51, 54, 0, 79, 56, 80, 43, 4, 41, 0, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 57, 150};
    /**
     * activeCodes is compared with these arrays by reference, so it must be assigned one of the
     * constants itself (or NO_SCREEN); an array with equal contents matches none of the layout
     * branches.
     */
    public static final int[] LAYOUT_LIST = { 150, 20, 55, 50, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 78, 44, 4, 41, 0, 46, 45, 81, 150 };
    static int enemyBase;
    /**
     * Index 12 holds the selected race within the track cellRow. updateTally moves it on after a cleared
     * stage.
     */
    public static int[] keyStates = new int[16];
    /**
     * Low 28 bits of each entry hold an action id. updateOptions masks off the high four bits
     * before comparing.
     */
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
    static int[] slotOrder = {0, 1, 2, 3, 4, 5};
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
    static int halfWidth = Camera.cam_33 >> 1;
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
    static Sprite[] sprites = null;
    public static String playerLabel;
    public static int loadStage;
    public static int loadSubStage;
    public static short[] playerCells;
    public static boolean playerDirty;
    public static int playerMoves;
    static boolean alertPending = false;
    static int hintCounter;
    static int hintLimit;
    static int alertType;
    static String alertText;
    static int alertHeight;
    static boolean alertDone = false;
    /**
     * Evaluated once at class load through toSeconds, so it keeps whatever that
     * returned at that moment.
     */
    public static final int[] scaledWidths = {toSeconds(400), toSeconds(300), toSeconds(200)};
    static boolean levelDone;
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
    static int colIndex = Config2.cfg2_1;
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
    static int[] cellCostTable;
    static int phaseNumber;

  static int phaseTimer = -1;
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
  static long availPoints=0L;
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
    /**
     * Copied once at class load; later changes to Screen.width or Screen.height are not seen here.
     */
    static int screenWidth = Screen.width;
    static int screenHeight = Screen.height;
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
     /**
      * Key 17 appears only here; KEYS_CONFIRM is the fire set without it.
      */
     static final  int[] keysFire = { 5, 11, 17 };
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
    static int[][] upgradeRows;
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
    /**
     * Number of slots per region scanned by updateTally.
     */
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
    static Image offscreenImage = null;
    static Graphics drawGraphics = null;
    /**
     * Each row index is one past the previous, so rowCount2 is abBaseIndex + 6 and every buffer
     * row has that many slots.
     */
    static int abNextIndex = baseIndex + 1;
    static int rowIndexC = abNextIndex + 1;
    static int rowIndexD = rowIndexC + 1;
    static int rowIndexE = rowIndexD + 1;
    static int rowIndexF = rowIndexE + 1;
    static int rowCount2 = rowIndexF + 1;
    static int[][] rowBuffers = new int[5][rowCount2];
    static int[] tempArray = new int[1];
    static int pendingCount;
    static int clampLeft;
    static boolean isPaused;
    static int lastKey2;
    static int touchX;
    static int touchY;
    static int scrollPos;
    static Image bannerImage2;
    static Image logoImage;
    // Eight ints per slot: kind, sprite index, animation index, elapsed milliseconds.
    static int[] effectTable;
    static int activeEffects;
    static int effectFrame;
    public static boolean soundOn = false;
    public static int scoreA;
    public static int scoreB;
    public static int scoreC;
    public static int scoreD;
    static boolean leftEnabled = true;
    static boolean rightEnabled = true;
    static boolean hasHelper;
    public static boolean debugMode = false;
    static int cursorRow2;
    static int cursorCol2;
    static int menuIndex2;
    static int menuCount;
    static int focusIndex2;
    public static int gearA;
    public static int gearB;
    public static int gearC;
    public static int gearD;
    static int frameCounter2;
    static int animPhase;
    static int altPhase;
    static int animLimit;
    public static int timerA;
    public static int timerB;
    public static int timerC;
    public static boolean isLoading2;
    public static boolean isReady;
    public static boolean isFinished;
    public static boolean isSaved;
    public static boolean isEnabled = true;
    public static boolean isVisible = true;
    public static boolean isLocked;
    public static int currentLap;
    public static boolean isRunning = true;
    static boolean isAborted;
    static boolean isHighlighted = false;
    static int scrollOffset;
    static boolean exiting = false;
    static int progressA;
    static int progressB;
    static int progressC;
    static final int[] codeTable = new int[]{2416, 2552, 2421, 2554, 2555, 2556, 2557, 2558};
    static int loadCountdown;
    static boolean isDirty;
    static boolean adOpen = false;
    static boolean isBusy;
    static boolean isFull;
    static int eventCode;
    public static int maxLaps;
    public static int subPhase;
    static byte lastSubmenu = -1;
    static byte lastTab = -1;
    public static int lapTime;
    public static boolean hasFlip = false;
    public static int targetScreen;
    public static boolean inPauseMenu = false;
    static boolean isCrashed = false;
    static boolean isTimeout;
    static boolean isStarted;
    public static int boostLevel;
    static int layoutOffset;
    static int actionId;
    /**
     * Descends from 60 to 5 in steps of 5, twelve entries.
     */
    static final int[] timeSteps = {60, 55, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5};
    public static int[] indexMap;
    public static int carCount;
    public static boolean disabled = false;
    /**
     * One slot per rowData entry.
     */
    static int[][] trackRows = new int[rowData.length][];
    static int[][] reflectMarks;
    static int[][] reflectMarksBackup;
    static int[][] trackSurface;
    /**
     * The first column of each row equals the row's own index.
     */
    static final int[][] motionData = {{0, 2317, 2, 2581}, {1, 2571, 4, 2582}, {2, 2573, 2, 2297}, {3, 2575, 1, 2583},
            {4, 2577, 1, 2584}, {5, 2579, 1, 2585}};
    static boolean isChoosing;
    static int choiceIndex;
    static int pendingAction2 = -1;
    static int iconId = -1;
    static int pendingCell = -1;
    static boolean canContinue = true;
    static boolean canRetry = false;
    static boolean canQuit = false;
    static int nextRequested;
    static int lastDrawIndex = -1;
    static int penaltyA;
    static int penaltyB;
    static int penaltyC;
    static int lastTouchPos;
    static boolean isFastest;
    static boolean isPitting;
    static int currentSlot;
    static int frameDelay2 = 400;
    public final int[] primaryIcons = {55, 56, 57, 58, 59, 60};
    public final int[] secondaryIcons = {61, 62, 63, 64, 66, 68};
    public final int[] themeColors = {1450049, 1932782, 14988443, 2443155, 1786960, 15792376};
    static int menuDepth;
    static int cursorX2;
    static int cursorY2;
    static int cursorZ;
    static boolean isPressed;
    static boolean isHeld;
     /**
      * 32 entries, so 16 levels; cursor << 1 is the icon and (cursor << 1) + 1 its label.
      */
     static final  int[] LEVEL_TABLE = { 2381, -1, 2382, -1, 2383, -1, 2384, -1, 2386, -1, 2387, -1, 2388, -1, 2545, -1, 2546, -1, 2389, 2326, 2394, 2327, 2396, 2328, 2390, 2329, 2391, 2330, 2544, 2547, 2397, 2332 };
    static char[][] keypadLetters;
    static boolean isTextMode;
    static String infoText;
    static boolean helpShown;
    static int inputCursor;
    static boolean isInputDone;
      static int lastHint = -1;
    static int lastKeyB;
    static int keyRepeat;
    static int keyHold;
    static int keyCount;
    static boolean isTyping;
    static int scrollSpeed;
    static boolean hasHint2;
    static boolean hasBonus2;
    static int idleTimer2;
    static int charCount;
    static int lineCount;
    static final int[][] labelTable = new int[][]{
            {2586, 31, 32},
            {2587, 43, 44},
            {2588, 37, 38},
            {2346, 35, 36},
            {2280, 55, 54},
    };
    static int labelRow;
    static int labelCol;
    static int labelCount;
    static boolean isHelp = false;
    static boolean isAbout = false;
    static boolean disposed;
    static int creditPage;
    static int creditTarget = -1;
    static boolean clearPending = false;
    public static boolean fromSave = false;
    public static int currentTime;
    static boolean isConnected;
    static int introFlag;
    static int phase;

  static int connectCode = -1;

  static int barWidth = MathUtil.fixedOne;
    static int connectFlags;
  static int[][] defaultTable=new int[0][];
  static int[][] table7=new int[0][];
    static int[][] carTableA;
    static int[][] carTableB;
  static int[][] emptyRows=new int[0][];
  static int[][] emptyTable=new int[0][];
    public static int saveInterval;
    public static int minSpeed;
    public static int difficulty;
  public static String assetPath="/12";

  public static boolean hasSound = true;
    public static boolean hasVibrate;

  public static boolean foreground = true;

  public static boolean hasNetwork = false;

  public static boolean backlightOn = true;
    public static int pointsA;
    public static int osVersion;
    public static int deviceModel;
    public static String deviceName;
    static long lastTickTime;
    static int lastTickIndex = -1;
    static boolean tickPending = false;
    static {
        // Rows hold three or four characters, so code cycling through a row must use that row's
        // own length.
        keypadLetters = new char[][]{
                {'.', ',', '-'},
                {'A', 'B', 'C'},
                {'D', 'E', 'F'},
                {'G', 'H', 'I'},
                {'J', 'K', 'L'},
                {'M', 'N', 'O'},
                {'P', 'Q', 'R', 'S'},
                {'T', 'U', 'V'},
                {'W', 'X', 'Y', 'Z'}};
        isTextMode = false;
        helpShown = false;
        inputCursor = 0;
        isInputDone = false;
        lastHint = -1;
        lastKeyB = -1;
        keyRepeat = 0;
        keyHold = 0;
        keyCount = 0;
        isTyping = false;
        scrollSpeed = 80;
        hasHint2 = false;
        hasBonus2 = false;
        idleTimer2 = 0;
        charCount = 0;
        lineCount = 0;
        labelRow = 0;
        labelCol = 0;
        labelCount = 0;
        disposed = false;
        creditPage = 0;
        fromSave = false;
        currentTime = 0;
        isConnected = false;
        introFlag = 0;
        phase = 0;
        phaseTimer = -1;
        phaseStep = 0;
        connectCode = -1;
        barWidth = fixedOne;
        connectFlags = 0;
        defaultTable = new int[0][];
        table7 = new int[0][];
        carTableA = new int[][]{
                {13, 0, -1, 0, -1}, {9, 0, -1, 0, -1}, {10, 0, -1, 0, -1}, {11, 0, -1, 0, -1}, {12, 0, -1, 0, -1},
                {14, 0, -1, 0, -1}, {15, 0, -1, 0, -1}, {19, 0, -1, 0, -1}, {16, 0, -1, 0, -1}, {21, 0, -1, 0, -1},
                {18, 0, -1, 0, -1}, {17, 0, -1, 0, -1}, {20, 0, -1, 0, -1}, {27, 0, -1, 0, -1}, {23, 0, -1, 0, -1},
                {26, 0, -1, 0, -1}, {22, 0, -1, 0, -1}, {28, 0, -1, 0, -1}, {24, 0, -1, 0, -1}, {25, 0, -1, 0, -1},
                {29, 0, -1, 0, -1}, {35, 0, -1, 0, -1}, {30, 0, -1, 0, -1}, {32, 0, -1, 0, -1}, {39, 0, -1, 0, -1},
                {40, 0, -1, 0, -1}, {41, 0, -1, 0, -1}, {42, 0, -1, 0, -1}, {43, 0, -1, 0, -1}, {45, 0, -1, 0, -1},
                {47, 0, -1, 0, -1}, {61, 0, -1, 0, -1}, {62, 0, -1, 0, -1}, {63, 0, -1, 0, -1}, {68, 0, -1, 0, -1},
                {64, 0, -1, 0, -1}, {66, 0, -1, 0, -1}};
        carTableB = new int[][]{
                {4, 0, -1, 0, -1}, {6, 0, -1, 0, -1}, {7, 0, -1, 0, -1}, {9, 0, -1, 0, -1}, {10, 0, -1, 0, -1},
                {11, 0, -1, 0, -1}, {12, 0, -1, 0, -1}, {13, 0, -1, 0, -1}, {14, 0, -1, 0, -1}, {15, 0, -1, 0, -1},
                {16, 0, -1, 0, -1}, {17, 0, -1, 0, -1}, {18, 0, -1, 0, -1}, {43, 0, -1, 0, -1}, {50, 0, -1, 0, -1},
                {52, 0, -1, 0, -1}, {53, 0, -1, 0, -1}};
        emptyRows = new int[0][];
        emptyTable = new int[0][];
        saveInterval = 5600;
        minSpeed = 450;
        difficulty = 2;
        assetPath = "/12";
        hasSound = true;
        hasVibrate = true;
        foreground = true;
        hasNetwork = false;
        backlightOn = true;
        pointsA = 0;
    }

    /**
     * Creates an offscreen image and keeps its graphics context.
     *
     * @param width  The width of the image.
     * @param height The height of the image
     */
    static void createOffscreen(int width, int height) {
        // Only a mutable image made by createImage(width, height) can hand out a Graphics. Any
        // earlier buffer is replaced.
        offscreenImage = Image.createImage(width, height);
        drawGraphics = offscreenImage.getGraphics();
    }

    /**
     * Fills the offscreen bitmap with a plain color.
     *
     * @param color The color to apply.
     */
    static void clearOffscreen(int color) {
        drawGraphics.setColor(color);
        // Requires createOffscreen to have run. After releaseOffscreen, drawGraphics is null and
        // this throws.
        drawGraphics.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
    }

    /**
     * Draws the offscreen bitmap onto the given graphics.
     *
     * @param graphics The graphics object for drawing.
     */
    static void drawOffscreen(Graphics graphics) {
        // Nothing is drawn before createOffscreen or after releaseOffscreen. An anchor of 0 is
        // treated as TOP | LEFT.
        if (offscreenImage != null)
            graphics.drawImage(offscreenImage, 0, 0, 0);
    }

    /**
     * Disposes of the offscreen image.
     */
    static void releaseOffscreen() {
        offscreenImage = null;
        drawGraphics = null;
    }

    /**
     * Redirects drawing operations towards the offscreen bitmap.
     */
    static void setOffscreenTarget() {
        MathUtil.setGraphics(drawGraphics);
    }

    /**
     * Ends drawing operations targeted at the offscreen bitmap.
     */
    static void clearGraphicsTarget() {
        MathUtil.setGraphics((Graphics) null);
    }


    /**
     * Computes a car's rating for one parameter, including its installed parts.
     *
     * @param carIdx Index of the car in the rowData array.
     * @param paramType Parameter type.
     * @param indices Indices of the car parts (0 means none).
     * @return Rating of the chosen car.
     */
    static int computeRating(int carIdx, int paramType, byte[] indices) {
        // carStats is indexed by the car id in column 7, the value findCarIndexById matches, not
        // by carIdx.
        int yVal = carStats[rowData[carIdx][7]][paramType];
        // Row id 2565 uses a fixed base of 2000.
        if (rowData[carIdx][0] == 2565)
            yVal += 2000 - yVal;

        // Part bonuses are added on top of the base, including for the fixed-base row.
        int cnt = 0;
        for (int areaIdx = 0; areaIdx < 4; areaIdx++) {
            // Part indices are 1-based; 0 becomes -1 and is skipped. indices needs at least four
            // entries, one per area.
            int i = indices[areaIdx] - 1;
            if (i >= 0) {
                // The parameter columns of a modifier row start at index 3.
                int area = carModifiers[areaIdx][i][3 + paramType];
                // Each part is scaled by the car's ratingBonus percent and truncated per part: a
                // part worth 40 with a bonus of 25 adds 40 * 125 / 100 = 50.
                cnt += area * (100 + Camera.cam_96[carIdx]) / 100;
            }

        }

        return yVal + cnt;
    }

    /**
     * Creates the sprite for a car in the given slot, optionally activating it.
     */
    static void createCarAt(int carIndex, int layerIndex, boolean flag) {
        // Replaces any sprite already in that slot. When flag is false, the new sprite is left as
        // createLayer returns it.
        sprites[layerIndex] = createLayer(carIndex, 0, false, false);
        if (flag) {
            sprites[layerIndex].setVisible(true);
            sprites[layerIndex].setAnimation(0, -1);
        }
    }

    /**
     * Returns column 10 of the car's data row.
     */
    static int getCarValue(int carIndex) {
        // carIndex is a rowData index, not a car id.
        return rowData[carIndex][10];
    }

    /**
     * Locates the rowData array index for a specified car ID.
     *
     * @param id Car ID.
     * @return Car index.
     */
    static int findCarIndexById(int id) {
        for (int idx = 0; idx < rowData.length; idx++) {
            // Checks if this row matches the car ID.
            if (rowData[idx][7] == id) {
                // Found the matching car.
                return idx;
            }
        }

        log(
                " ERROR: CAR DATA ID SUBMITED FOR THIS LEAGUE NOT FOUND   "
                        + id);
        // Callers must check for -1 before indexing rowData with the result.
        return -1;
    }

    /**
     * Locates the rowData array index for a specified car code.
     *
     * @param code Car code.
     * @return Car index.
     */
    static int findCarIndexByCode(int code) {
        for (int idx = 0; idx < rowData.length; idx++) {
            // Matches on column 3. Unlike findCarIndexById, a miss returns -1 without logging.
            if (rowData[idx][3] == code) {
                // Found the matching car.
                return idx;
            }
        }

        // Not found.
        return -1;
    }

    // ////////////////////////
    // Methods to draw the elements of a stage (page).
    // ////////////////////////

    /**
     * Draws the conditional elements of a stage into the offscreen bitmap.
     *
     * @param page Page index.
     * @param flag Whether to load the stage script first.
     */
    static void drawPage(int page, boolean flag) {
        // Load the stage.
        if (flag) StageManager.copyStageScript(page);
        
        // Everything drawn until clearGraphicsTarget lands in the offscreen bitmap, so
        // createOffscreen must have run first. The two calls must stay paired around the loop.
        GameScreen.setOffscreenTarget();
        
        // Draw each element.
        for (int idx = 0; idx < pages[page].length; idx++)
            dispatchElementAt(page, idx);
        
        GameScreen.clearGraphicsTarget();
    }

    /**
     * Refreshes the stage; the flag is false for states 29 to 36, state 15 and
     * state 2 with the grid or list layout.
     * 
     * @param page Page index.
     */
    static void setPageMode(int page) {
        // && binds tighter than ||, so the grid or list test applies only to state 2; states 29 to
        // 36 and state 15 refresh with false whatever the layout is. The layouts are matched by
        // reference, so an array with equal contents does not count.
        if ((cameraY >= 29 && cameraY <= 36) || cameraY == 2
                && (activeCodes == LAYOUT_GRID || activeCodes == LAYOUT_LIST)
                || cameraY == 15) {
            StageManager.refreshStage(page, false);
        } else {
            StageManager.refreshStage(page, true);
        }
    }

    /**
     * Paints a specific element.
     * 
     * @param page Page index.
     * @param idx Element index of the stage to be drawn.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawElement(int page, int idx, int x, int y) {
        if (pages[page][idx] != null)
            dispatchElement(page, pages[page][idx], x, y);
    }

    /**
     * Paints an element based on its type.
     * 
     * @param page Page index.
     * @param s Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void dispatchElement(int page, short[] s, int x, int y) {
        // s[0] - element type.
        switch (s[0]) {
            case 101:
                drawColorRect(page, s, x, y);
                break;
            case 102:
                // Only the 0 variant is drawn here. The 1 variant belongs to dispatchConditional,
                // so changing one test without the other draws the element twice or never.
                if (s[12] == 0)
                    fillScreenColor(page, s, x, y);
                break;
            case 103:
                drawShapeElement(page, s, x, y);
                break;
            case 105:
                if (s[19] == 0)
                    drawAnimatedSprite(page, s, x, y);
                break;
            case 106:
                // Types 106 and 108 are updated rather than drawn, and take no offset.
                StageManager.updateStageEntity(page, s);
                break;
            case 108:
                StageManager.updateStageEntity(page, s);
                break;
            case 109:
                drawAnimatedSpriteAlt(page, s, x, y);
                break;
        }
    }

    /**
     * Renders conditional assets for a specific element.
     *
     * @param page Page index.
     * @param idx Index of the element to be rendered on the stage.
     */
    static void dispatchElementAt(int page, int idx) {
        if (pages[page][idx] != null)
            dispatchConditional(page, pages[page][idx]);
    }

    /**
     * Renders the conditional assets for an element, according to its type.
     * 
     * @param page Page index.
     * @param s Element data.
     */
    static void dispatchConditional(int page, short[] s) {
        // s[0] - element type.
        switch (s[0]) {
            case 102:
                if (s[12] == 1)
                    fillScreenColor(page, s, 0, 0);
                break;
            case 105:
                if (s[19] == 1)
                    drawAnimatedSprite(page, s, 0, 0);
                break;
        }
    }

    /**
     * Paints a colored rectangle within the scene.
     * 
     * @param page Page index.
     * @param s Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawColorRect(int page, short[] s, int x, int y) {
        int c = s[10];
        // Only s[10] == 1 draws; any other value leaves the element invisible.
        int cc = c == 1 ? 1 : 0;
        if (cc != 0) {
            int xx = s[2] + x, yy = s[3] + y, w = s[5], h = s[6];
            // The low bytes of s[7], s[8] and s[9] pack into 0xRRGGBB with no alpha; 255, 128, 0
            // gives 0xFF8000.
            MathUtil.setColor(((s[7] & 0xFF) << 16) | ((s[8] & 0xFF) << 8) | (s[9] & 0xFF));
            MathUtil.fillRect(xx, yy, w, h);
        }
    }

    /**
     * Fills the whole screen with a color including alpha.
     * 
     * @param page Page index.
     * @param s Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void fillScreenColor(int page, short[] s, int x, int y) {
        // Drawn only when s[11] is 1.
        int c = s[11];
        int cc = c == 1 ? 1 : 0;
        if (cc != 0) {
            int r = s[8] & 0xFF, g = s[9] & 0xFF, b = s[10] & 0xFF;
            int alpha = s[7], a = alpha & 0xFF;
            // The alpha in s[7] goes to the top byte: 128 with 255, 0, 0 gives 0x80FF0000. The
            // fill always covers the whole screen, ignoring x, y and the element's rectangle.
            MathUtil.setColor((a << 24) | (r << 16) | (g << 8) | b);
            MathUtil.fillRectAlpha(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }

    /**
     * Draws a rectangle filled with a gradient between two colors.
     * 
     * @param page Page index.
     * @param s Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawShapeElement(int page, short[] s, int x, int y) {
        int xx = s[2] + x, yy = s[3] + y, w = s[5], h = s[6];
        int a = s[9] & 0xFF;
        int r = s[10] & 0xFF, g = s[11] & 0xFF, b = s[12] & 0xFF;
        int col = (a << 24) | (r << 16) | (g << 8) | b;
        a = s[13] & 0xFF;
        r = s[14] & 0xFF;
        g = s[15] & 0xFF;
        b = s[16] & 0xFF;
        int col2 = (a << 24) | (r << 16) | (g << 8) | b;
        int m = Graphics.TOP;
        // s[8] picks the gradient direction; an unknown value keeps TOP.
        switch (s[8]) {

            case 0:
                m = Graphics.TOP;
                break; // Up
            case 1:
                m = Graphics.BOTTOM;
                break; // Down
            case 2:
                m = Graphics.LEFT;
                break; // Left
            case 3:
                m = Graphics.RIGHT;
                break; // Right

            default:

        }
        // Both colors opaque: plain gradient, otherwise a gradient with alpha.
        int a0 = s[9] & 0xFF, a1 = s[13] & 0xFF;
        if (a0 == 0xFF && a1 == 0xFF) {
            MathUtil.fillGradient(xx, yy, w, h, col, col2, m);
        } else {
            MathUtil.fillGradientAlpha(xx, yy, w, h, col, col2, m);
        }
    }

    /**
     * Renders a text from the string table as a stage element.
     * 
     * @param stringIndex Index of the text in the string table.
     * @param idx Page index.
     * @param id Element index.
     */
    static void drawIndexedElement(int stringIndex, int idx, int id) {
        drawTextWithLayout(RaceScreen.getString(stringIndex), null, idx, pages[idx][id], 0, 0, -1);
    }

    /**
     * Renders a text from the string table as a stage element, with an offset.
     * 
     * @param stringIndex Index of the text in the string table.
     * @param idx Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawIndexedElementAt(int stringIndex, int idx, int id, int x, int y) {
        drawTextWithLayout(RaceScreen.getString(stringIndex), null, idx, pages[idx][id], x, y, -1);
    }

    /**
     * Renders a text from the string table using the given element data, with an offset.
     * 
     * @param stringIndex Index of the text in the string table.
     * @param idx Page index.
     * @param s Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawElementFromSlot(int stringIndex, int idx, short[] s, int x, int y) {
        drawTextWithLayout(RaceScreen.getString(stringIndex), null, idx, s, x, y, -1);
    }

    /**
     * Copies the buffer's characters into the shared char array and returns it.
     * 
     * @param sb String buffer.
     * @return The shared char array holding the buffer's characters.
     */
    static final char[] getCharBuffer(StringBuffer sb) {
        // The shared 200-char array is overwritten by every call and is never cleared, so only the
        // first sb.length() chars are valid. A buffer longer than 200 makes getChars throw.
        sb.getChars(0, sb.length(), charBuffer, 0);
        return charBuffer;
    }

    /**
     * Renders a string buffer as a stage element.
     * 
     * @param sb String buffer.
     * @param idx Page index.
     * @param id Element index.
     */
    static void drawTextElement(StringBuffer sb, int idx, int id) {
        drawTextWithLayout(null, sb, idx, pages[idx][id], 0, 0, -1);
    }

    /**
     * Renders a string buffer as a stage element, with an offset.
     * 
     * @param sb String buffer.
     * @param idx Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawTextElementAt(StringBuffer sb, int idx, int id, int x, int y) {
        drawTextWithLayout(null, sb, idx, pages[idx][id], x, y, -1);
    }

    /**
     * Renders a string as a stage element, with an offset.
     * 
     * @param s String.
     * @param idx Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawStringElement(String s, int idx, int id, int x, int y) {
        drawTextWithLayout(s, null, idx, pages[idx][id], x, y, -1);
    }

    /**
     * Renders a string as a stage element, with an offset.
     * 
     * @param s String.
     * @param idx Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     * @param textId Text identifier, or negative to use the element's own.
     */
    static void drawStringElementAt(String s, int idx, int id, int x, int y, int textId) {
        drawTextWithLayout(s, null, idx, pages[idx][id], x, y, textId);
    }

    /**
     * Renders a text element on a stage.
     * 
     * @param s String.
     * @param sb String Buffer.
     * @param idx Page index.
     * @param s2 Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     * @param textId Text identifier, or negative to use the element's own.
     */
    static void drawTextWithLayout(String s, StringBuffer sb, int idx, short[] s2, int x, int y, int textId) {

        short v = 0;

        // Show or hide the element depending on the current state.

        short upper = s2[18];
        boolean visible2;
        switch (gameState) {

            case 0:

                // s2[18] selects the states in which the element shows: 0 means all of them, 1
                // only state 0, and 2 only states 2 and 3. In any other state every element passes
                // this test.
                visible2 = upper == 1 || upper == 0;
                break;
            default:

                switch (gameState) {

                    case 2:
                    case 3:

                        visible2 = upper == 2 || upper == 0;
                        break;
                    default:
                        visible2 = true;
                        break;
                }
                break;
        }

        // s2[15] must also equal 1 for the element to count as shown.
        boolean en = visible2 && s2[15] == 1;
        // Hidden elements are skipped, except in state 1.
        if (gameState != 1 && !en) return;

        // Delay subtracted from the elapsed time in state 0
        short orig = s2[12];
        // Horizontal factor for the final position
        int val = s2[13];
        // Vertical factor for the final position
        int val2 = s2[14];

        switch (gameState) {

            // Slide the element into place while its timer runs.

            case 0:
            case 2:
            case 3:

                int start = s2[16];
                int current = s2[17];
                // A negative duration falls back to the default.
                if (start < 0)
                    start = 250;

                // State 0 waits out the delay in s2[12] before the slide starts, with the elapsed
                // time floored at 0. States 2 and 3 cap the elapsed time at the duration, so once
                // the duration has passed the offset below is 0 and the element stays at rest.
                if (gameState == 0) {
                    current -= orig;

                    if (current < 0)
                        current = 0;
                } else {
                    if (current > start)
                        current = start;
                }

                v = 0;
                // Remaining time of the slide.
                int i = start - v - current;

                int dU = -(val * v) / 100;
                int dV = -(val2 * v) / 100;

                // Steps still to go.
                int a = i * 25;
                int a1 = a / 1000;
                if (a1 < 0) {
                    int steps = 0;
                    if (steps > 0) {
                        int total = 0;
                        int passed = 0;
                        for (int z = 1; z <= steps; z++) {
                            total += z;
                            if (z >= -a1)
                                passed += z;
                        }
                        x += dU * passed / total;
                        y += dV * passed / total;
                    }
                } else {
                    int c = start - v;
                    // a is the step count for the whole duration, at 25 steps per 1000 time units;
                    // a1 is the number of steps still remaining.
                    a = (c * 25) / 1000;
                    int s1 = 0;
                    int s12 = 0;
                    // A duration under 40 gives 0 steps, so the element is drawn without a slide
                    // and s12 is never used as a divisor.
                    if (a > 0) {

                        for (int z = 1; z <= a; z++) {
                            s12 = s12 + z; // Initial
                            if (z >= a1)
                                s1 = s1 + z; // Subsequent
                        }

                        // Worked example: duration 250 and elapsed 50 give a1 = 200 * 25 / 1000 =
                        // 5 and a = 6. Then s12 = 1+..+6 = 21 and s1 = 5+6 = 11, and with a factor
                        // of 100 the offset is 100 * 10 / 21 = 47. When elapsed equals the
                        // duration, a1 is 0 and s1 equals s12, so the offset is 0.
                        x += dU + ((val * (s12 - s1)) / s12);
                        y += dV + ((val2 * (s12 - s1)) / s12);
                    }
                }

                break;
            default:
                break;
        }

        // Scroll the text vertically when it is taller than the element.
        if (s2[21] == 1) {
            int fId = StageManager.menuIdFor(s2[7]);
            // The font sprite is chosen from s2[7] and is given the text before it is wrapped and
            // measured.
            sprites[fId].setText(s);
            short maxSize = s2[5]; // Maximum width of the text
            short lines = sprites[fId].wrapText(s, maxSize, s2[6], false)[0];
            int textHeight = sprites[fId].linesHeight(lines); // The total height of the wrapped text

            if (textHeight > s2[6]) {
                // For text 60 high in a box 40 high, one scroll cycle is 60 + 40 + 8 = 108.
                int totalAll = textHeight + s2[6] + 8; // Including the gap
                // between the text that disappears and the text that appears.
                int aa = (frameTick * 8) / 1000;

                // The starting point is y plus half the text height plus half the box height. The
                // scroll amount is subtracted from it, and % totalAll keeps that amount below one
                // cycle.
                int yy = y + ((textHeight >> 1) + (s2[6] >> 1));
                y = yy - GameScreen.wrapIndex(aa, 0, totalAll) % totalAll;

                // The clip uses the element's stored rectangle without x and y, so an offset moves
                // the text but not the visible window.
                MathUtil.setClip(s2[2], s2[3], s2[5], s2[6]); // The text is drawn inside this area
            }
            // Draw the text at the element's position plus the offset.
            StageManager.drawText(s2, s, sb, s2[2] + x, s2[3] + y, s2[5], s2[6], s2[10], s2[9], s2[7], textId < 0 ? s2[8] : textId, false);

            if (textHeight > s2[6]) {
                // The reset area is a fixed 320 by 240, independent of screenWidth and
                // screenHeight.
                MathUtil.setClip(0, 0, 320, 240); // Reset the draw area
            }
        } else {
            // Draw the text at the element's position plus the offset.
            StageManager.drawText(s2, s, sb, s2[2] + x, s2[3] + y, s2[5], s2[6], s2[10], s2[9], s2[7], textId < 0 ? s2[8] : textId, false);
        }
    }

    /**
     * Renders a string as a stage element, with an offset.
     *
     * @param s String.
     * @param idx Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawStringAt(String s, int idx, int id, int x, int y) {
        drawStringShadowed(s, idx, pages[idx][id], x, y, -1);
    }

    /**
     * Renders a string element on a stage.
     *
     * @param s String.
     * @param idx Page index.
     * @param s2 Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     * @param textId Text identifier, or negative to use the element's own.
     */
    static void drawStringShadowed(String s, int idx, short[] s2, int x, int y, int textId) {
        // Mirrors drawTextWithLayout step for step. Only the final drawText call differs: it
        // passes no buffer and true as the last argument. A change to the visibility or slide
        // rules belongs in both methods.
        short v = 0;

        // Show or hide the element depending on the current state.

        short upper = s2[18];
        boolean visible2;
        switch (gameState) {

            case 0:
                visible2 = upper == 1 || upper == 0;
                break;
            default:

                switch (gameState) {

                    case 2:
                    case 3:

                        visible2 = upper == 2 || upper == 0;
                        break;
                    default:
                        visible2 = true;
                        break;
                }
                break;
        }

        boolean en = visible2 && s2[15] == 1;
        // Hidden elements are skipped, except in state 1.
        if (gameState != 1 && !en) return;

        // Delay subtracted from the elapsed time in state 0
        short orig = s2[12];
        // Horizontal factor for the final position
        int val = s2[13];
        // Vertical factor for the final position
        int val2 = s2[14];

        switch (gameState) {

            // Slide the element into place while its timer runs.

            case 0:
            case 2:
            case 3:

                int start = s2[16];
                int current = s2[17];
                // A negative duration falls back to the default.
                if (start < 0)
                    start = 250;

                if (gameState == 0) {
                    current -= orig;

                    if (current < 0)
                        current = 0;
                } else {
                    if (current > start)
                        current = start;
                }

                v = 0;
                // Remaining time of the slide.
                int i = start - v - current;

                int dU = -(val * v) / 100;
                int dV = -(val2 * v) / 100;

                // Steps still to go.
                int a = i * 25;
                int a1 = a / 1000;
                if (a1 < 0) {
                    int steps = 0;
                    if (steps > 0) {
                        int total = 0;
                        int passed = 0;
                        for (int z = 1; z <= steps; z++) {
                            total += z;
                            if (z >= -a1)
                                passed += z;
                        }
                        x += dU * passed / total;
                        y += dV * passed / total;
                    }
                } else {
                    int c = start - v;
                    a = (c * 25) / 1000;
                    int s1 = 0;
                    int s12 = 0;
                    if (a > 0) {

                        for (int z = 1; z <= a; z++) {
                            s12 = s12 + z; // Initial
                            if (z >= a1)
                                s1 = s1 + z; // Subsequent
                        }

                        x += dU + ((val * (s12 - s1)) / s12);
                        y += dV + ((val2 * (s12 - s1)) / s12);
                    }
                }

                break;
            default:
                break;
        }

        // Scroll the text vertically when it is taller than the element.
        if (s2[21] == 1) {
            int fId = StageManager.menuIdFor(s2[7]);
            sprites[fId].setText(s);
            short maxSize = s2[5]; // Maximum width of the text
            short lines = sprites[fId].wrapText(s, maxSize, s2[6], false)[0];
            int textHeight = sprites[fId].linesHeight(lines); // The total height of the wrapped text

            if (textHeight > s2[6]) {
                int totalAll = textHeight + s2[6] + 8; // Including the gap
                // between the text that disappears and the text that appears.
                int aa = (frameTick * 8) / 1000;

                int yy = y + ((textHeight >> 1) + (s2[6] >> 1));
                y = yy - GameScreen.wrapIndex(aa, 0, totalAll) % totalAll;

                MathUtil.setClip(s2[2], s2[3], s2[5], s2[6]); // The text is drawn inside this area
            }
            // Draw the text at the element's position plus the offset.
            short alpha = s2[9];
            StageManager.drawText(s2, s, null, s2[2] + x, s2[3] + y, s2[5], s2[6], s2[10], alpha, s2[7], textId < 0 ? s2[8] : textId, true);

            if (textHeight > s2[6]) {
                MathUtil.setClip(0, 0, 320, 240); // Reset the draw area
            }
        } else {
            // Draw the text at the element's position plus the offset.
            short alpha = s2[9];
            StageManager.drawText(s2, s, null, s2[2] + x, s2[3] + y, s2[5], s2[6], s2[10], alpha, s2[7], textId < 0 ? s2[8] : textId, true);
        }
    }

    /**
     * Measures the width in pixels of a text string with the given sprite font.
     * 
     * @param s String.
     * @param id Index of the sprite used as font.
     * @return Width in pixels.
     */
    static final int measureTextWidth(String s, int id) {
        // getTextWidth takes no argument and is read right after setText, so the two calls must
        // stay together and in this order.
        sprites[id].setText(s);
        return Sprite.getTextWidth();
    }

    // ////////////////////////
    // Methods to draw assets inside a stage (page).
    // ////////////////////////

    /**
     * Draws the sprite element of a stage at an offset.
     * 
     * @param page Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawPageElement(int page, int id, int x, int y) {
        // Draws the element whatever its s[19] flag says, and expects the slot to be non-null.
        GameScreen.drawAnimatedSprite(page, pages[page][id], x, y);
    }

  /** Returns a command record of type 109 for the given source record. */
  static short[] makeCommandRecord109(int destX, int destY, int width, int height, short[] src)
  {
    int hdr=StageManager.headerSize();
    int recSize=StageManager.recordSize(109);
    // The record must hold at least 23 entries, and src at least 12, or the writes below overrun.
    short[] r=new short[hdr+recSize];
    int p=0;
    r[p++]=109;               // type
    r[p++]=(short)destX;
    r[p++]=(short)width;
    r[p++]=(short)height;
    r[p++]=(short)recSize;
    r[p++]=src[5];
    r[p++]=-1;
    r[p++]=src[6];
    r[p++]=src[7];
    r[p++]=src[8];
    r[p++]=src[11];
    r[p++]=1;
    r[p++]=1;
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    r[p++]=-1;
    r[p++]=0;
    r[p++]=1;
    r[p++]=100;
    r[p]=-1;
    r[p]=0;
    r[p]=0;
    for(int i=0;i<r.length;i++){}
    return r;
  }
  /** Returns a command record of type 104 for the given source records. */
  static short[] makeCommandRecord104(int destA, int destB, int count, int width, int height, short[] src, short[] src2)
  {
    int hdr=StageManager.headerSize();
    int recSize=StageManager.recordSize(104);
    // The record must hold at least 15 entries, src at least 15 and src2 at least 17.
    short[] r=new short[hdr+recSize];
    int p=0;
    r[p++]=104;               // type
    r[p++]=(short)destA;
    r[p++]=(short)width;
    r[p++]=(short)height;
    r[p++]=(short)recSize;
    r[p++]=src[6];
    r[p++]=src[9];
    r[p++]=src2[15];
    r[p++]=src2[16];
    r[p++]=src[13];
    r[p++]=src[14];
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    r[p++]=0;
    for(int i=0;i<r.length;i++){}
    return r;
  }

  /** Draws every non-null record in cellData at the camera offset. */
  static void drawAllSprites(int[] bounds, int idx, int layer, int camX, int camY)
  {
    for(int i=0;i<cellData.length;i++)
    {
      // Null slots are skipped; records use the drawAnimatedSpriteAlt layout.
      if(cellData[i]!=null)
      {
        drawAnimatedSpriteAlt(idx,cellData[i],camX,camY);
      }
    }
  }

  /** Draws an animated sprite record, moved and scaled by its elapsed time. */
  static void drawAnimatedSpriteAlt(int idx, short[] rec, int camX, int camY)
  {
    int vis=rec[25];
    boolean ok=false;
    // Visibility 0 shows in every state, 1 only in state 0, 2 only in states 2 and 3; other states
    // show all, and the flag at 12 must still be 1.
    if(gameState==0){ok=(vis==1||vis==0);}
    else if(gameState==2||gameState==3){ok=(vis==2||vis==0);}
    else{ok=true;}
    ok=ok&&(rec[12]==1);
    // Outside state 1, a zero lifetime hides the record.
    if((gameState!=1&&rec[21]==0)||!ok){return;}

    // Record layout: 5 sprite, 19/20 animation and frame, 10/11 transform and its flag,
    // 16 start time, 17/18 x/y travel, 21 lifetime, 22 scale percent,
    // 24 elapsed time, 26 forced draw
    int sSel   = rec[5];
    int frameA = rec[20];
    int frameB = rec[19];
    int drawOp = rec[11];
    int drawOp2= rec[10];
    int distCut= rec[16];
    int distMax= rec[18];
    int distMagic=rec[17];

    Sprite spr = buttonSprites[sSel];
    if(spr==null){return;}
    int cur = rec[24];
    boolean force=(rec[26]==1);
    // Records are skipped before their start time unless forced.
    if(cur<distCut && !force){return;}

    int rearScale=0;
    if(gameState==0||gameState==2||gameState==3)
    {
      int maxVal=rec[21];
      // A negative lifetime counts as 250.
      if(maxVal<0){maxVal=250;}
      if(gameState==0)
      {
        // State 0 measures from the start time, while states 2 and 3 clamp at the lifetime so the
        // sprite holds its final place and scale.
        cur-=distCut;
        if(cur<0){cur=0;}
      }
      else
      {
        if(cur>maxVal){cur=maxVal;}
      }
      int dRaw=maxVal-0-cur;
      int xd=-(distMagic*0)/100;
      int yd=-(distMax*0)/100;
      int zd=dRaw*25/1000;
      if(zd<0)
      {
        int count=0;
        if(count>0)
        {
          int sum=0;
          int count2=0;
          for(int i=1;i<=count;i++){sum+=i;if(i>=-zd){count2+=i;}}
          camX+=xd*count2/sum;
          camY+=yd*count2/sum;
        }
      }
      else
      {
        int count=(maxVal-0)*25/1000;
        if(count>0)
        {
          int sum=0;
          int count2=0;
          for(int i=1;i<=count;i++){sum+=i;if(i>=zd){count2+=i;}}
          // Eases toward rec[2]/rec[3]: with lifetime 250, count is 6 and sum is 21; at elapsed 0,
          // zd is 6 and the offset is 15/21 of the travel, and at elapsed 250 it is 0.
          camX+=xd+distMagic*(sum-count2)/sum;
          camY+=yd+distMax*(sum-count2)/sum;
        }
      }
      int dm=rec[22]-100;
      // Scale shrinks linearly to 100% over the lifetime: scale percent 150 and lifetime 250 at
      // elapsed 125 give rearScale 25, drawn at 125%.
      int ratio=MathUtil.toFixed(dm)-MathUtil.toFixed(cur)*dm/maxVal;
      rearScale=MathUtil.fromFixed(ratio);
    }

    // Sprites are shared between records, so the transform is restored after drawing.
    int xform=spr.getTransform();
    if(drawOp==1){spr.setTransform(drawOp2);}
    if(rearScale==0){spr.paintAnimFrame(MathUtil.graphics,frameB,frameA,rec[2]+camX,rec[3]+camY,0);}
    else{spr.paintAnimFrameScaled(MathUtil.graphics,frameB,frameA,rec[2]+camX,rec[3]+camY,0,100+rearScale);}
    spr.setTransform(xform);
  }

  /** Draws an animated sprite record, moved and scaled by its elapsed time. */
  static void drawAnimatedSprite(int idx, short[] rec, int camX, int camY)
  {
    int vis=rec[23];
    boolean ok=false;
    if(gameState==0){ok=(vis==1||vis==0);}
    else if(gameState==2||gameState==3){ok=(vis==2||vis==0);}
    else{ok=true;}
    ok=ok&&(rec[10]==1);
    if((gameState!=1&&rec[18]==0)||!ok){return;}

    // Record layout: 5 sprite, 6 frame, 7 animation (negative: single frame),
    // 8/9 transform and its flag, 14 start time, 15/16 x/y travel, 20 scale percent,
    // 21 lifetime, 22 elapsed time, 24 forced draw
    int sSel   = rec[5];
    int frameA = rec[6];
    int frameB = rec[7];
    int drawOp = rec[9];
    int drawOp2= rec[8];
    int distCut= rec[14];
    int distMagic=rec[15];
    int distMax= rec[16];

    Sprite spr = buttonSprites[sSel];
    if(spr==null){return;}
    int cur = rec[22];
    boolean force=(rec[24]==1);
    if(cur<distCut && !force){return;}

    int rearScale=0;
    if(gameState==0||gameState==2||gameState==3)
    {
      int maxVal=rec[21];
      if(maxVal<0){maxVal=250;}
      if(gameState==0)
      {
        cur-=distCut;
        if(cur<0){cur=0;}
      }
      else
      {
        if(cur>maxVal){cur=maxVal;}
      }
      int dRaw=maxVal-0-cur;
      int xd=-(distMagic*0)/100;
      int yd=-(distMax*0)/100;
      int zd=dRaw*25/1000;
      if(zd<0)
      {
        int count=0;
        if(count>0)
        {
          int sum=0;
          int count2=0;
          for(int i=1;i<=count;i++){sum+=i;if(i>=-zd){count2+=i;}}
          camX+=xd*count2/sum;
          camY+=yd*count2/sum;
        }
      }
      else
      {
        int count=(maxVal-0)*25/1000;
        if(count>0)
        {
          int sum=0;
          int count2=0;
          for(int i=1;i<=count;i++){sum+=i;if(i>=zd){count2+=i;}}
          camX+=xd+distMagic*(sum-count2)/sum;
          camY+=yd+distMax*(sum-count2)/sum;
        }
      }
      int dm=rec[20]-100;
      int ratio=MathUtil.toFixed(dm)-MathUtil.toFixed(cur)*dm/maxVal;
      rearScale=MathUtil.fromFixed(ratio);
    }

    int xform=spr.getTransform();
    if(drawOp==1){spr.setTransform(drawOp2);}
    // A negative animation draws frameA as a single frame.
    if(frameB<0)
    {
      if(rearScale==0){spr.paintFrame(MathUtil.graphics,frameA,rec[2]+camX,rec[3]+camY,0);}
      else{spr.paintFrameScaled(MathUtil.graphics,frameA,rec[2]+camX,rec[3]+camY,0,100+rearScale);}
    }
    else if(rearScale==0){spr.paintAnimFrame(MathUtil.graphics,frameB,frameA,rec[2]+camX,rec[3]+camY,0);}
    else{spr.paintAnimFrameScaled(MathUtil.graphics,frameB,frameA,rec[2]+camX,rec[3]+camY,0,100+rearScale);}
    spr.setTransform(xform);
  }

  /** Enters the stage when the command at buf/n is of type 106, then resets the phase. */
  static void renderFrame(int vtbl, int buf, int n, int drawOp, int camX, int camY)
  {
    if(commandTable[buf][n][0]==106){StageManager.enterStage(vtbl,buf,n,drawOp,camX,camY);}
    // The phase is reset whether or not the stage was entered.
    StageManager.resetPhase();
  }

  /** Draws the region of the page record at the given offset. */
  static void drawSprite(int buf, int n, int drawOp, int drawOp2)
  {
    short[] rec=pages[buf][n];
    MathUtil.setClip(rec[2]+drawOp,rec[3]+drawOp2,rec[5],rec[6]);
  }

  static final void logString(String msg){logMessage(msg,(StringBuffer)null);}
  /**
  * Draws a message given as a String or, if that is null, as a buffer,
  * then the flashing value and, if enabled, the points.
  */
  static void logMessage(String stringMsg,StringBuffer elementMsg)
  {
    // The String wins over the buffer when both are given.
    if(stringMsg!=null){drawStringElement(stringMsg,3,0,0,0);}
    else if(elementMsg!=null){drawTextElementAt(elementMsg,3,0,0,0);}
    // Bit 128 of the clock flips every 128 ms, so the value blinks on and off at that rate while
    // flashLevel is positive.
    if(flashLevel>0&&(System.currentTimeMillis()&128L)!=0L){StageManager.setValue(3,1,8,flashColor);}
    else{StageManager.restoreScriptValue(3,1,8);}
    if(logEnabled){drawStringElement(RaceScreen.formatNumber(availPoints),3,1,0,0);}
  }
  /** Creates a Sprite with default flags. */
  public static Sprite createLayer(int prefix,int objIdx,boolean enabled,boolean hexMode)
  {
    return createLayerWithFlags(prefix,objIdx,0,0,enabled,hexMode,false,true,0);
  }
  /**
  * Creates a Sprite for the given resource and applies the per-track settings
  * from the table selected by assetPath.
  */
  public static Sprite createLayerWithFlags(int idx,long prefix,int flagA,int flagB,boolean reset,boolean enabled,boolean freeze,boolean visible,int propId)
  {
    Sprite spr=null;
    spr=new Sprite();
    spr.load(MathUtil.getResource(idx),0);
    int[][] tbl=defaultTable;
    if(assetPath=="/7"){tbl=table7;}
    if(assetPath=="/12"){tbl=carTableA;}
    if(assetPath=="/9"){tbl=carTableB;}
    if(assetPath=="/13"){tbl=emptyRows;}
    if(assetPath=="/6"){tbl=emptyTable;}
    int matchIdx=RaceLogic.findTrackIndex(idx);
    boolean allParts=false;
    int defIdx=0;
    // Without a track match, reset is kept only for a nonzero propId and freeze is cleared.
    if(matchIdx==-1){if(propId==0){reset=false;}defIdx=0;freeze=false;}
    else{if(propId==0){reset=true;}if(tbl[matchIdx][1]==0){defIdx=0;}else{defIdx=1;}if(tbl[matchIdx][2]==-1){allParts=true;}else{allParts=false;prefix=tbl[matchIdx][2];}}
    if(freeze){spr.setFrozen(true);}
    if(!allParts)
    {
      // prefix is a bit mask of the parts to set up; -1 selects every part
      for(int ii=spr.getPartCount(0);--ii>=0;){if(prefix!=-1L&&(prefix&1<<ii)==0L){continue;}if(flagA!=0){if(flagA==1){spr.setPartParam(ii,flagB);}else if(flagA==2){spr.clearPart(ii);}}if(reset){
            if(propId==0){spr.configurePart(ii,tbl[matchIdx][3],tbl[matchIdx][4],-1);}
            else if(propId==1){spr.setAnimating(true);spr.startAnimation(0,-1);}
            else if(propId==2){spr.setAnimating(true);spr.startTransition(0,-1);}
          }}
    }
    else
    {
      // This path walks frame indices, not parts, and ignores the mask.
      int count=spr.getFrameCount();
      for(int i=0;i<count;i++)
      {
        if(reset){
          if(propId==0){spr.configurePart(i,tbl[matchIdx][3],tbl[matchIdx][4],-1);}
          else if(propId==1){spr.setAnimating(true);spr.startAnimation(0,-1);}
          else if(propId==2){spr.setAnimating(true);spr.startTransition(0,-1);}
        }
      }
    }
    // A started sprite is not made visible here; otherwise visibility is set only when requested.
    if(reset&&defIdx!=0)
    {
      spr.start();
    }
    else if(defIdx==0&&visible)
    {
      spr.setVisible(true);
    }
    return spr;
  }
  // Releases a Sprite created via createLayer and nulls the reference
  static void releaseLayer(Sprite container)
  {
    if(container!=null)
    {
      container.release();
      container=null;
    }
  }

    public static int itemCount2;

    static int activeIdx;
    static int[][] abRows = new int[rowData.length][];

    static final int[] barLevels = {60, 55, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5};

    static void loadTrack(int trackIndex, boolean flag) {
        MathUtil.openEntry(trackIndex);
        sceneShorts[trackIndex] = (short) MathUtil.readShort();
        sceneGrid[trackIndex] = new short[(short) GameLoader.readUnsignedByte()];
        for (int j = 0; j < sceneGrid[trackIndex].length; j++) {
            sceneGrid[trackIndex][j] = (short) MathUtil.readShort();
        }
        int len = GameLoader.readUnsignedByte();
        if (len > 0) {
            // Each row entry is five shorts, so a count of 3 reads 15 values; with a count of 0
            // the previous array for this track is left in place.
            sceneRows[trackIndex] = new short[len * 5];
            for (int j = 0; j < sceneRows[trackIndex].length; j++) {
                sceneRows[trackIndex][j] = (short) MathUtil.readShort();
            }
        }
        int n = GameLoader.readUnsignedByte();
        if (n > 0) {
            // A count other than 4 only prints a message; all n values are still read so the
            // stream stays aligned.
            if (n != 4) {
                MathUtil.log("shake i= problem!");
            }
            for (int j = 0; j < n; j++) {
                MathUtil.readShort();
            }
        }
        byte groups = (byte)GameLoader.readUnsignedByte();
        if (groups > 0) {
            for (int j = 0; j < groups; j++) {
                byte  inner = (byte)GameLoader.readUnsignedByte();
                for (int k = 0; k < inner; k++) {
                    MathUtil.skip(2);
                }
            }
        }
        byte cubeCount = (byte)GameLoader.readUnsignedByte();
        sceneCube[trackIndex] = new short[cubeCount][];
        for (int j = 0; j < cubeCount; j++) {
            byte cubeLen = (byte)GameLoader.readUnsignedByte();
            sceneCube[trackIndex][j] = new short[cubeLen];
            for (int k = 0; k < cubeLen; k++) {
                sceneCube[trackIndex][j][k] = (short)MathUtil.readShort();
                // every fourth value after the first is scaled by 45
                if (k > 0 && k % 4 == 0) {
                    // The product must fit in a short: a read value of 728 gives 32760, while 729
                    // gives 32805 and wraps.
                    sceneCube[trackIndex][j][k] =  (short)(sceneCube[trackIndex][j][k]*45);
                }
            }
        }

        sceneFlags[trackIndex] = ((byte)GameLoader.readUnsignedByte() != 0);
        MathUtil.skip(1);
        sceneBytes[trackIndex] = (byte)GameLoader.readSignMagnitudeByte();
        sceneOrder[trackIndex] =  MathUtil.readShort();
        sceneTilesA[trackIndex] = new short[sceneOrder[trackIndex]][];

        int lastIdx = -1;
        int flagA = 0;
        int flagB = 0;
        int flagC = 0;
        int flagD = 0;
        int lastAr = 0;
        int flagE = 0;
        int minVal = Integer.MAX_VALUE;
        int maxVal = Integer.MIN_VALUE;

        // Every field of every kind must be read in file order, including the ones that are
        // discarded, or every later read in the chunk goes out of step. An unlisted kind reads
        // nothing more, so the bytes after it are taken as the next kind.
        for (int k = 0; k < sceneOrder[trackIndex]; k++) {
            byte kind = (byte)GameLoader.readUnsignedByte();
            if (kind == 0) {
                sceneTilesA[trackIndex][k] = new short[4];
                sceneTilesA[trackIndex][k][0] = kind;
                int packed = GameLoader.packRgb((short)GameLoader.readUnsignedByte(), (short)GameLoader.readUnsignedByte(), (short)GameLoader.readUnsignedByte());
                sceneTilesA[trackIndex][k][1] = (short)ColorUtil.getRed(packed);
                sceneTilesA[trackIndex][k][2] = (short)ColorUtil.getGreen(packed);
                sceneTilesA[trackIndex][k][3] = (short)ColorUtil.getBlue(packed);

            } else if (kind == 7) {
                sceneTilesA[trackIndex][k] = new short[4];
                sceneTilesA[trackIndex][k][0] = 0;
                int packed = GameLoader.packRgb((short)GameLoader.readUnsignedByte(), (short)GameLoader.readUnsignedByte(), (short)GameLoader.readUnsignedByte());
                sceneTilesA[trackIndex][k][1] = (short)ColorUtil.getRed(packed);
                sceneTilesA[trackIndex][k][2] = (short)ColorUtil.getGreen(packed);
                sceneTilesA[trackIndex][k][3] = (short)ColorUtil.getBlue(packed);

                GameLoader.readUnsignedByte();
                GameLoader.readUnsignedByte();
                GameLoader.readUnsignedByte();

            } else if (kind == 10) {
                // Kinds 10, 11 and 9 are consumed but leave their row in sceneTilesA null, so
                // readers of the table must allow null rows.
                MathUtil.skip(6);

            } else if (kind == 11) {
                MathUtil.skip(6);

            } else if (kind == 9) {
                MathUtil.readInt();
                MathUtil.readInt();
                GameLoader.readUnsignedByte();

            } else if (kind == 5) {
                sceneTilesA[trackIndex][k] = new short[4];
                sceneTilesA[trackIndex][k][0] = kind;
                int arVal = MathUtil.readInt();
                int flagFromAr = MathUtil.readInt();
                lastAr = arVal;
                sceneTilesA[trackIndex][k][1] = (short)GameLoader.getLowShort(lastAr);
                sceneTilesA[trackIndex][k][2] = (short)GameLoader.getTopByte(lastAr);
                sceneTilesA[trackIndex][k][3] = (short)GameLoader.getBits16to23(lastAr);

            } else if (kind == 1) {
                sceneTilesA[trackIndex][k] = new short[9];
                sceneTilesA[trackIndex][k][0] = kind;
                sceneTilesA[trackIndex][k][2] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][3] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][4] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();

                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
                if (sceneTilesA[trackIndex][k][4] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][4] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][7];
                }

            } else if (kind == 13) {
                sceneTilesA[trackIndex][k] = new short[9];
                sceneTilesA[trackIndex][k][0] = kind;
                sceneTilesA[trackIndex][k][2] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][3] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][4] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();

                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
                if (sceneTilesA[trackIndex][k][4] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][4] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][7];
                }

            } else if (kind == 2) {
                sceneTilesA[trackIndex][k] = new short[12];
                sceneTilesA[trackIndex][k][0] = kind;
                sceneTilesA[trackIndex][k][2] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][3] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][4] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][9] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][10] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][11] = (short) MathUtil.readShort();
                // For kind 2 the value read last goes to entry 1; kinds 1, 3, 8 and 13 never set
                // entry 1, so it stays 0 for them.
                sceneTilesA[trackIndex][k][1] = (short) MathUtil.readShort();

                // uses the value read by the last kind 5 entry
                int lo = GameLoader.getLowShort(lastAr);
                int top = GameLoader.getTopByte(lastAr);
                GameLoader.markLayerLoaded(lo);
                if (sceneTilesA[trackIndex][k][4] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][10] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][10];
                }
                if (sceneTilesA[trackIndex][k][4] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][10] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][10];
                }

            } else if (kind == 3) {
                sceneTilesA[trackIndex][k] = new short[9];
                sceneTilesA[trackIndex][k][0] = kind;
                sceneTilesA[trackIndex][k][2] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][3] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][4] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();

                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
                if (sceneTilesA[trackIndex][k][4] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][4] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][7];
                }

            } else if (kind == 8) {
                // Kind 8 is stored under kind 6 in a 13-entry row: entries 9 to 11 hold the three
                // fields unpacked from the last kind 5 value, and entry 12 always starts at 0.
                sceneTilesA[trackIndex][k] = new short[13];

                // stored as kind 6
                sceneTilesA[trackIndex][k][0] = 6;
                sceneTilesA[trackIndex][k][2] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][3] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][4] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
                int lo = GameLoader.getLowShort(lastAr);
                int top = GameLoader.getTopByte(lastAr);
                int bits = GameLoader.getBits16to23(lastAr);
                sceneTilesA[trackIndex][k][9] = (short) lo;
                sceneTilesA[trackIndex][k][10] = (short) top;
                sceneTilesA[trackIndex][k][11] = (short) bits;
                sceneTilesA[trackIndex][k][12] = 0;

                GameLoader.markLayerLoaded(lo);
                if (sceneTilesA[trackIndex][k][4] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][4] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][7];
                }

            } else if (kind == 12) {

                short shortVal = (short)GameLoader.readUnsignedByte();
                sceneTilesA[trackIndex][k] = new short[9];
                sceneTilesA[trackIndex][k][0] = kind;
                sceneTilesA[trackIndex][k][1] = shortVal;
                sceneTilesA[trackIndex][k][2] = (short)GameLoader.readUnsignedByte();
                sceneTilesA[trackIndex][k][3] = (short)GameLoader.readUnsignedByte();
                sceneTilesA[trackIndex][k][4] = (short)GameLoader.readUnsignedByte();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
            }
        }
        int ctrlCount = GameLoader.readUnsignedByte();
        for (int k = 0; k < ctrlCount; k++) {
            int innerCount = GameLoader.readUnsignedByte();
            for (int j = 0; j < innerCount; j++) {
                MathUtil.skip(3);
            }
        }
        // Each referenced id is marked active at most once, so a duplicate id in sceneGrid is
        // loaded only once, and only ids below trackIndex load their sprite here. Nothing is
        // marked when sceneActive is null.
        if (sceneActive != null) {
            for (int k = 0; k < sceneGrid[trackIndex].length; k++) {
                if (!sceneActive[sceneGrid[trackIndex][k]]) {
                    sceneActive[sceneGrid[trackIndex][k]] = true;
                    if (sceneGrid[trackIndex][k] < trackIndex) {
                        GameLoader.loadSprite(sceneGrid[trackIndex][k]);
                    }
                }
            }
        }
        // Holds the largest entry 4, 7 or 10 seen among kinds 1, 2, 3, 8 and 13; if the chunk has
        // none of these it stays Integer.MIN_VALUE.
        sceneLinks[trackIndex] = maxVal;
    }

    public static void assignCars(Car[] cars, int from, int to) {
        for (int i = from; i < to; i++) {
            cars[i].spriteId = i;

            int zero = 0;
            int carType;
            if (!alertPending) {

                log(" ********  k_gameCarsProgression   23   freeRaceStartEnemy  " + enemyBase + "  i  "
                         + i + "  CARINSTANCE_CARID  " + 5 + "   :  " + GameData.getRecordField(23, enemyBase + i, 5));
                // Cars are filled in reverse: with from=0 and to=3, car 0 takes progression entry
                // enemyBase+2 and car 2 takes enemyBase+0.
                carType = findCarIndexById(GameData.getRecordField(23, enemyBase + to - 1 - (i - from), 5));
            } else {
                int limit = 5;
                if (to == 1) {
                    log(" ********  k_gameLeaguesDef   0   s_leagueID  " + cellRow + "  LEAGUEDEF_CARFIRST  " + 6 + "   :  " 
                             + GameData.getRecordField(0, cellRow,6));

                    // A single-car race uses activeIdx directly instead of the league table.
                    carType = findCarIndexById(activeIdx);
                }
                else {
                    int col = 0;
                    short slot;
                    // The first five cars take league columns 6 to 10 in order; any later car
                    // takes a column picked by random from the same range.
                    if (i < limit) {
                        log(" ********  k_gameLeaguesDef   0   s_leagueID  " + cellRow + "  LEAGUEDEF_CARFIRST  " 
                                 + 6 + "  i  " + i + "   :  " + GameData.getRecordField(0, cellRow, 6 + i)
                                );
                        slot = GameData.getRecordField(0, cellRow,6 + i);
                    } else {
                        int randCar = random(zero,limit);
                        log(" ********  k_gameLeaguesDef   0   s_leagueID  " + cellRow + "  LEAGUEDEF_CARFIRST  " + 6 + "  randCar  " + randCar + "   :  "
                                 + GameData.getRecordField(0, cellRow, 6 + randCar));
                        slot = GameData.getRecordField(0,cellRow,6 + randCar);
                    }

                    carType = findCarIndexById(slot);
                }
            }
            cars[i].entityType = carType;
            if (gameMode == 1 ) {
                // Only entityType is overridden in mode 1; carType, which picks the abRows row
                // below, keeps the value from the table.
                cars[i].entityType = activeIdx;
            }
            // The car is spawned before frame is set, so spawnCar sees the frame left from before.
            cars[i].spawnCar(cars,i);
            int gridSlot = random(zero, abRows[carType].length - 1);
            // In mode 5, car type 8 is never given frame 1; that pick falls back to 0.
            if (gameMode == 5 && carType == 8 && gridSlot == 1) {
                gridSlot = zero;
            }
            cars[i].frame = gridSlot;
            // Stat scaling applies only to league races and never in mode 5.
            if (alertPending && gameMode != 5) {
                int bonus = GameData.getBonus(cellRow, cellCol);
                cars[i].scaleStats(bonus);
                cars[i].smoothLoad();
            }
        }
    }

    /**
     * Only the upper bound is enforced; values below 0 are left as they are.
     */
    void clampFadeLevel() {
        if (MathUtil.frameDelta > 100) {
            MathUtil.frameDelta = 100;
        }
    }

    static final int toSeconds(int ms) {
        // Milliseconds to fixed-point seconds, truncated: 500 gives 2048.
        return MathUtil.toFixed(ms) / 1000;
    }

    static final int toKmh(int speed) {
        // km/h to the internal fixed-point speed, times 10/36 with integer truncation: 36 gives 40960.
        return (MathUtil.toFixed(speed) * 10) / 36;
    }

    /**
     * Moves a value between fixed-point scales: 3 from shift 8 to 10 becomes 12, but from 10 to 8
     * becomes 0, because the right shift truncates toward negative infinity.
     */
    static int shiftScale(int value, int fromShift, int toShift) {
        if (toShift > fromShift) {
            return value << (toShift - fromShift);
        }
        return toShift < fromShift ? value >> (fromShift - toShift) : value;
    }

    /**
     * Shifting both ends left by 8 keeps eight fraction bits through the blend; they are dropped
     * again on the way out.
     */
    public static int interpolateScaled(int from, int to, int t) {
        return interpolate(from << 8, to << 8, t) >> 8;
    }

    /**
     * The step t is scaled by frameDelta/83: for an 83 ms frame it is used as given, and at the capped
     * maximum of 100 it is about 1.2 times larger.
     */
    public static int interpolate(int from, int to, int t) {
        return from + mulFixed(to - from, (MathUtil.frameDelta * t) / 83);
    }

    /**
     * values.length must not exceed cellFlags.length (25), or the copy throws.
     */
    public static void loadSlots(int slot, int[] values, boolean visible) {
        itemCount2 = values.length;
        menuVisible = visible;
        for (int j = 0; j < itemCount2; j++) {
            cellFlags[j] = values[j];
        }
        GameLoader.writeValue(slot, itemCount2);
    }

    /**
     * Unlike clearSlots, this stores the given value rather than the count.
     */
    public static void resetSlots(int slot, int count, int value, boolean visible) {
        itemCount2 = count;
        menuVisible = visible;
        for (int j = 0; j < itemCount2; j++) {
            cellFlags[j] = 0;
        }
        GameLoader.writeValue(slot, value);
    }

    /**
     * count must not exceed 25; the same count is both the number of cleared flags and the value
     * stored.
     */
    public static void clearSlots(int slot,int count, boolean visible) {
        itemCount2 = count;
        menuVisible = visible;
        for (int j = 0; j < itemCount2; j++) {
            cellFlags[j] = 0;
        }
        GameLoader.writeValue(slot, count);
    }

    public void refreshDisplay() {
        StageManager.handleCursorInput();
    }

    static void drawLeagueRow(int spriteIdx, int slotA, int posX, int posY, int param5, int param6, int clipX, int clipY, boolean flagA, boolean flagB, boolean flagC) {
        int frameIdx = -1;
        if (!flagC) {
            GameLoader.loadSpriteLayer(spriteIdx, slotA, posX, posY, frameIdx, 0, clipX, clipY - 5, flagA, flagB);
        } else {
            int t = buttonSprites[spriteIdx].getFrameX(0);
            // The overlay width is the fraction hitCount/400 of frame 0: a frame 80 wide with
            // hitCount 200 gives 40 pixels. Above 400 the overlay is skipped.
            int scoreW = buttonSprites[spriteIdx].getFrameWidth(0) * hitCount / 400;
            GameLoader.loadSpriteLayer(spriteIdx, missCount, posX, posY, frameIdx, 0, clipX, clipY - 5, flagA, flagB);
            if (hitCount <= 400) {
                GameLoader.loadViewportRect();
                MathUtil.setClip(clipX + t, 0, scoreW, MathUtil.getScreenHeight());
                GameLoader.loadSpriteLayer(spriteIdx, comboCount, posX, posY, frameIdx, 0, clipX, clipY - 5, flagA, false);
                GameLoader.drawViewport();
            }
            // The clip is reset on both paths so later drawing is not cut to the overlay width.
            MathUtil.resetClip();
        }
    }

    static void drawShadedBar(int color, int x, int y, int width, int rows) {
        MathUtil.setColor(color);
        // (rows * 240) / 240 equals rows while rows * 240 does not overflow, so the fill is rows+1
        // high and width+1 wide.
        MathUtil.fillRect(x, y, width + 1, (rows * 240) / 240 + 1);
        // The first and last rows keep the base color; rows 1 to rows-2 each take the next
        // barLevels step, so rows must be at most 13 and a bar of 2 rows or fewer draws no lines.
        for (int row = 1; row < rows - 1; row++) {
            MathUtil.setColor(GameLoader.adjustBrightness(color, barLevels[row - 1]));
            MathUtil.drawLine(x, y + row, x + width, y + row);
        }
    }

    public static void appendNumber(StringBuffer buffer, int value) {
        char[] chars = new char[33];
        // The text is written at the end of the buffer, from index len through 32, so only that
        // tail is appended.
        int len = Sprite.formatNumber(chars, value, 10, 0);
        buffer.append(chars, len, 33 - len);
    }
    public static int elapsedMs2;
    static Particle[] abList;
    static int abCount;
    static int abIndex;
    static boolean abActive = false;
    static int[][] abMatrix;
    static String[] abNames;
    static int abPosX;
    static int abPosY;
    static short[] abShorts;
    static byte[][] abBytesA;
    static byte[][] abBytesB;
    static byte[] abBytesC;
    static int abTypeIndex;
    static int abTypeSelected = -1;
    static int abTypeTotal;
    static int abTypeCap;
    static int abTypeFree;
    static int abTypeNext;
    static int abTypePrev;
    static int abTypeHits;
    static boolean abCubeDirty;
    static boolean abCubeVisible;

    // Draws a mirrored, fading copy of frame 1 of the sprite below the reflection marks of its entry.
    static final void drawReflection(int spriteIndex, int palette, int baseX, int baseY) {
        if (buttonSprites[spriteIndex].getFrameCount() > 1) {
            int frameX = buttonSprites[spriteIndex].getFrameX(1);
            int frameY = buttonSprites[spriteIndex].getFrameY(1);
            int frameWidth = buttonSprites[spriteIndex].getFrameWidth(1);
            int frameHeight = buttonSprites[spriteIndex].getFrameHeight(1);
            int carIndex = findCarIndexByCode(spriteIndex);
            // The marks are shifted and clamped in place below, so they are restored from the
            // backup on every call. Without this copy, each frame would subtract frameX and frameY
            // again and the reflection would drift.
            if (reflectMarksBackup[carIndex] != null) {
                System.arraycopy(reflectMarksBackup[carIndex], 0, reflectMarks[carIndex], 0, reflectMarksBackup[carIndex].length);
            }
            int[] marks = reflectMarks[carIndex];
            if (marks == null) {
                return;
            }
            markerOrder = buttonSprites[spriteIndex].getFramePixels(1, palette);
            int pixelCount = buttonSprites[spriteIndex].getFrameWidth(1) * buttonSprites[spriteIndex].getFrameHeight(1);
            int[] source = new int[pixelCount];
            // markerOrder becomes the output buffer further down and is filled with the key
            // colour, so the frame pixels are read from this separate copy. The buffer must hold
            // at least stride * reflectionHeight ints.
            System.arraycopy(markerOrder, 0, source, 0, pixelCount);
            // marks are (x, y) pairs; make them relative to the frame
            for (int i = 0; i < marks.length; i += 2) {
                marks[i] -= frameX;
                marks[i + 1] -= frameY;
            }
            // topY is the smallest mark y over all marks, measured after the marks are made
            // frame-relative. The reflection is drawn starting at that row of the frame.
            int topY = marks[1];
            for (int i = 0; i < marks.length; i += 2) {
                if (topY > marks[i + 1]) {
                    topY = marks[i + 1];
                }
            }
            int areaLeft = 0;
            int areaTop = 0;
            int areaWidth = frameWidth;
            int areaHeight = frameHeight;
            int[] mask = null;
            int maskX = 0;
            int maskY = 0;
            int maskStride = 0;
            int maskHeight = 0;
            if (marks != null && marks.length != 0) {
                int markCount = marks.length >> 1;
                int prevX = 0;
                int prevY = 0;
                int areaRight = areaLeft + areaWidth - 1;
                int firstMark = -1;
                int lastMark = -1;
                // find the mark segment holding the left edge of the area
                int mark = 0;
                while (mark < markCount - 1) {
                    int markX = marks[mark << 1];
                    int markY = marks[(mark << 1) + 1];
                    if (markX <= prevX && mark != 0) {
                        MathUtil.log("ZoomedSpritePlayer.reflection mark position format is wrong: " + mark);
                        return;
                    }
                    if (areaLeft == markX) {
                        firstMark = mark;
                        break;
                    }
                    if (areaLeft >= markX) {
                        prevX = markX;
                        prevY = markY;
                        mark++;
                        continue;
                    }
                    if (mark == 0) {
                        MathUtil.log("ZoomedSpritePlayer.reflection area left x " + areaLeft
                                + " is out of the mark left x " + markX);
                        return;
                    }
                    firstMark = mark - 1;
                    // The area's left edge lies between two marks, so the earlier mark is moved
                    // onto the edge with linearly interpolated y. For example, (-4, 10) and (6,
                    // 20) with the edge at 0 give y = 10 + 10 * 4 / 10 = 14. Integer division
                    // truncates.
                    marks[(firstMark << 1) + 1] = prevY + (markY - prevY) * (areaLeft - prevX) / (markX - prevX);
                    marks[firstMark << 1] = areaLeft;
                    break;
                }
                if (firstMark < 0) {
                    MathUtil.log("ZoomedSpritePlayer.reflection area left x " + areaLeft + " is out of the mark right!");
                    return;
                }
                // find the mark segment holding the right edge of the area
                int leftX = marks[0];
                int leftY = marks[1];
                int next = 1;
                // The right-edge search restarts from mark 0, not from firstMark. It needs mark x
                // values in strictly increasing order or it logs and draws nothing.
                while (next < markCount) {
                    int markX = marks[next << 1];
                    int markY = marks[(next << 1) + 1];
                    if (markX <= leftX) {
                        MathUtil.log("ZoomedSpritePlayer.reflection mark position format is wrong: " + next);
                        return;
                    }
                    if (areaRight <= leftX) {
                        MathUtil.log("ZoomedSpritePlayer.reflection area right x " + areaRight
                                + " is out of the mark left x " + leftX);
                        return;
                    }
                    if (areaRight == markX) {
                        lastMark = next;
                        break;
                    }
                    if (areaRight >= markX) {
                        leftX = markX;
                        leftY = markY;
                        next++;
                        continue;
                    }
                    lastMark = next;
                    marks[next << 1] = areaRight;
                    // This is the same linear interpolation, applied to the right edge. The mark
                    // that follows the edge is overwritten with (areaRight, edgeY).
                    int edgeY = leftY + (markY - leftY) * (areaRight - leftX) / (markX - leftX);
                    marks[(next << 1) + 1] = edgeY;
                    int rightEdgeY = edgeY;
                    break;
                }
                // At least one segment between two marks is needed to draw anything. Otherwise
                // nothing is drawn.
                if (lastMark >= 0 && lastMark != firstMark) {
                    int minY = marks[(firstMark << 1) + 1];
                    int maxY = minY;
                    for (int k = firstMark + 1; k <= lastMark; k++) {
                        if (marks[(k << 1) + 1] < minY) {
                            minY = marks[(k << 1) + 1];
                        }
                        if (marks[(k << 1) + 1] > maxY) {
                            maxY = marks[(k << 1) + 1];
                        }
                    }
                    int[] target = markerOrder;
                    int fixedShift = 10;
                    int drawX = baseX + frameX;
                    int drawY = baseY + frameY + topY;
                    // The buffer spans from the highest mark row down to the lowest, then the same
                    // distance again for the mirrored part. For example, minY 10 and maxY 14 give
                    // 14 + 4 = 18 rows.
                    int reflectionHeight = maxY + (maxY - minY);
                    int stride = areaWidth;
                    // clear the target with the transparent key colour
                    for (int p = 0; p < stride * reflectionHeight; p++) {
                        target[p] = 16711935;
                    }
                    int segX = marks[firstMark << 1];
                    int segY = marks[(firstMark << 1) + 1];
                    int spareA = 0;
                    int spareB = 0;
                    int spareC = 0;
                    int bottomY = areaTop + areaHeight - 1;
                    int spareD = 0;
                    int spareE = 0;
                    if (mask == null) {
                        for (int k = firstMark + 1; k <= lastMark; k++) {
                            int nextX = marks[k << 1];
                            int nextY = marks[(k << 1) + 1];
                            // line position in 22.10 fixed point
                            int lineY = segY << 10;
                            // The step per column is in 22.10 fixed point. Mark x values are
                            // checked to be strictly increasing, so nextX - segX is never zero.
                            // For example, going from y 10 to y 14 over 8 columns gives (4 << 10)
                            // / 8 = 512, which is half a row per column.
                            int slope = ((nextY - segY) << 10) / (nextX - segX);
                            for (int px = segX; px < nextX; px++) {
                                int alpha = 255;
                                int rowY = lineY >> 10;
                                // Rows are offset by minY, so the highest point of the line lands
                                // on buffer row 0. Source rows are read upwards from the line
                                // while output rows are written downwards.
                                int dst = (rowY - minY) * stride + px - areaLeft;
                                int src = rowY * frameWidth + px;
                                // A line below the frame's last row would read past the source. So
                                // the column starts at bottomY, and the output start moves down by
                                // the same number of rows to keep its position.
                                if (rowY > bottomY) {
                                    dst += (rowY - bottomY) * stride;
                                    src -= (rowY - bottomY) * frameWidth;
                                    rowY = bottomY;
                                }
                                // copy the column upwards from the line, writing it downwards and fading out
                                for (int row = rowY; row >= areaTop; row--) {
                                    int pixel = source[src];
                                    target[dst] = (pixel & (alpha << 24)) | (pixel & 0xffffff);
                                    src -= frameWidth;
                                    dst += stride;
                                    // Fading drops alpha by 14 per row, so it reaches 0 on the
                                    // 19th row below the line. The AND keeps only the alpha bits
                                    // that are also set in the pixel's own alpha; it does not
                                    // scale it.
                                    alpha -= 14;
                                    if (alpha < 0) {
                                        alpha = 0;
                                    }
                                }
                                lineY += slope;
                            }
                            segX = nextX;
                            segY = nextY;
                        }
                    } else {
                        for (int k = firstMark + 1; k <= lastMark; k++) {
                            int nextX = marks[k << 1];
                            int nextY = marks[(k << 1) + 1];
                            int lineY = segY << 10;
                            int slope = ((nextY - segY) << 10) / (nextX - segX);
                            for (int px = segX; px < nextX; px++) {
                                int rowY = lineY >> 10;
                                int dst = (rowY - minY) * stride + px - areaLeft;
                                int src = rowY * frameWidth + px;
                                int maskPos = (rowY - areaTop + maskY) * maskStride + (px - areaLeft) + maskX;
                                // alpha of each pixel comes from the mask
                                for (int row = rowY; row >= areaTop; row--) {
                                    target[dst] = source[src] & ((mask[maskPos] & 0xff) << 24);
                                    src -= frameWidth;
                                    maskPos -= maskStride;
                                    dst += stride;
                                }
                                lineY += slope;
                            }
                            segX = nextX;
                            segY = nextY;
                        }
                    }
                    drawPixels(MathUtil.graphics, target, 0, stride, drawX, drawY, stride, reflectionHeight, true);
                    return;
                }
                MathUtil.log("ZoomedSpritePlayer.reflection area right x " + areaRight + " is out of the mark right!");
                return;
            }
            return;
        }
    }

    public static void initLayout(int first, int second, boolean flag, int last1, int last2) {
        arg1 = first;
        arg2 = second;
        lastArg1 = last1;
        lastArg2 = last2;
        GameUtils.setSideButton(true, arg1);
        GameUtils.setSideButton(false, arg2);
        // The shared keysFire array is assigned by reference, so writes through layoutOffsets
        // change keysFire.
        layoutOffsets = keysFire;
        flagA = flag;
    }

    static void clearSlot(int entry) {
        int resourceId = GameUtils.getResourceId(entry);
        try {
            stopSound(resourceId);
        } catch (Exception ignored) {
        }
    }

    static final void cancelEntry(int entry) {
        updateEntry(entry, false, false, false);
    }

    static void queueEntry(int entry, boolean force, boolean allowForce) {
        updateEntry(entry, force, allowForce, false);
    }

    static final void requestEntry(int entry, boolean force) {
        updateEntry(entry, force, false, false);
    }

    static void updateEntry(int entry, boolean force, boolean allowForce, boolean once) {
        // force only takes effect while abCubeVisible is set or the caller passes allowForce.
        if (!abCubeVisible && !allowForce) {
            force = false;
        }

        if (!optionA) {
            return;
        }

        // In state 29, sounds are requested only while abCubeDirty is set.
        if (!abCubeDirty && cameraY == 29) {
            return;
        }

        if (StageManager.isFlagSet(47, 1 + entry, 5)) {
            int priority = GameUtils.getPriority(entry);
            int channel = GameUtils.getChannel(entry);
            try {
                int resourceId = GameUtils.getResourceId(entry);
                boolean start = false;
                // A tick value of -1 marks a free channel. A sound already on the channel is
                // restarted only when it is forced or has stopped. A different sound replaces it
                // only when the current one's priority value is larger than the new one's.
                if (ticksList[channel] == -1L) {
                    start = true;
                } else {
                    byte current = priorities[channel];
                    if (current == resourceId) {
                        if (force || !SoundPlayer.isPlaying(entry)) {
                            start = true;
                        }
                    } else if (GameUtils.getPriority(current) > priority) {
                        start = true;
                    }
                }

                if (start) {
                    priorities[channel] = (byte) resourceId;
                    // -2 marks the channel as taken, so it no longer counts as free on the next
                    // request.
                    ticksList[channel] = -2L;
                    SoundPlayer.play(0, resourceId, once ? 0 : 1, SoundPlayer.volumes[resourceId], priority);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static void setPending(int target, int slot, byte type, int score) {
        setPendingFull(target, slot, type, score, false);
    }

    public static void setPendingFull(int target, int slot, byte type, int score, boolean complete) {
        pendingType = type;
        loadSlot = slot;
        pendingTarget = target;
        levelScore = score;
        levelComplete = complete;
    }

    public static void updatePending() {
        if (pendingType != 1) {
            return;
        }

        if (pendingTarget == -1) {
            return;
        }

        if (SoundPlayer.isPlaying(pendingTarget)) {
            return;
        }

        // Without levelComplete, levelScore counts down once per call. With levelComplete, it
        // counts down by elapsed milliseconds.
        if (!levelComplete) {
            if (levelScore > 0) {
                --levelScore;
                return;
            }

            // Slots 0 to 7 are started as music. Any other slot, including -1, is passed to
            // cancelEntry.
            if (loadSlot >= 0 && loadSlot <= 7) {
                GameUtils.playMusic(loadSlot, false);
            } else {
                cancelEntry(loadSlot);
            }

            pendingType = 0;
            pendingTarget = -1;
            loadSlot = -1;
            levelComplete = false;
            return;
        }

        if (levelScore > 0) {
            levelScore -= MathUtil.frameDelta;
            return;
        }

        if (loadSlot >= 0 && loadSlot <= 7) {
            GameUtils.playMusic(loadSlot, false);
        } else {
            cancelEntry(loadSlot);
        }

        pendingType = 0;
        pendingTarget = -1;
        loadSlot = -1;
    }

    static void resetState(int index, int flags, int mode, int extraFlags) {
        setEntryFlags(index, flags, mode, extraFlags);
        // The flags and resource path are set before the sprite loads, because loadSprite runs
        // only after both.
        MathUtil.openPack("/12");
        assetPath = "/12";
        GameUtils.loadSprite(index);
        MathUtil.closePack();
    }

    static void setEntryFlags(int index, int flags, int mode, int extraFlags) {
        if (mode == 0) {
            boolean missingFlags = (~GameUtils.getLoadedFlags(index) & flags) != 0;
            // An entry is left untouched only when its sprite exists and it already has every
            // requested flag and extra bit.
            boolean missingExtra = (~(levelBytes[index] & ~7) & extraFlags) != 0;
            if (sprites[index] != null && !missingFlags && !missingExtra) {
                return;
            }
        } else if (mode == 1) {
            // Bit 0 is the mode 0 marker, and mode 1 discards it before checking the sprite.
            if ((levelBytes[index] & 1) != 0) {
                levelBytes[index] = 0;
            }

            if (sprites[index] == null) {
                return;
            }
        }

        // The low three bits hold 1 << mode, and extraFlags sits above them, so extraFlags must
        // not use bits 0 to 2. For example, mode 1 with extraFlags 8 stores 10.
        levelBytes[index] = (byte) (1 << mode | extraFlags);
        levelShorts[index] = (short) flags;
    }

    public void onMessage(int msg) {
        try {
            // The current state in cameraY picks the handler. State 35 and any unlisted value only
            // log.
            switch (cameraY) {
                case 0: {
                    runLoadStep(msg);
                    break;
                }

                case 1: {
                    dispatchAction(msg);
                    break;
                }

                case 2: {
                    runDrawStep(msg);
                    break;
                }

                case 3: {
                    runSubPhase(msg);
                    break;
                }

                case 4: {
                    onEnterScreen(msg);
                    break;
                }

                case 5: {
                    handleStateB(msg);
                    break;
                }

                case 6: {
                    handleStateE(msg);
                    break;
                }

                case 7: {
                    handleStateA(msg);
                    break;
                }

                case 8: {
                    runPhase(msg);
                    break;
                }

                case 9: {
                    runPaintPhase(msg);
                    break;
                }

                case 10: {
                    runTimedPhase(msg);
                    break;
                }

                case 11: {
                    runEndPhase(msg);
                    break;
                }

                case 12: {
                    runLoadPhase(msg);
                    break;
                }

                case 13: {
                    onMenuEvent(msg);
                    break;
                }

                case 14: {
                    onListEvent(msg);
                    break;
                }

                case 15: {
                    onScreenAction(msg);
                    break;
                }

                case 16: {
                    onPhaseEvent(msg);
                    break;
                }

                case 17: {
                    handleStateC(msg);
                    break;
                }

                case 18: {
                    handleStateD(msg);
                    break;
                }

                case 19: {
                    handleMenuAction(msg);
                    break;
                }

                case 20: {
                    handleAction(msg);
                    break;
                }

                case 21: {
                    onScreenEnter(msg);
                    break;
                }

                case 22: {
                    runUpdateStep(msg);
                    break;
                }

                case 23: {
                    onViewEvent(msg);
                    break;
                }

                case 24: {
                    handleSlot(msg);
                    break;
                }

                case 25: {
                    onLoadStep(msg);
                    break;
                }

                case 26: {
                    handleStateF(msg);
                    break;
                }

                case 27: {
                    onScreenEvent(msg);
                    break;
                }

                case 28: {
                    onPhase(msg);
                    break;
                }

                case 29: {
                    dispatchTick(msg);
                    break;
                }

                case 30: {
                    dispatchPhase(msg);
                    break;
                }

                case 31: {
                    dispatchCombat(msg);
                    break;
                }

                case 32: {
                    dispatchMenu(msg);
                    break;
                }

                case 33: {
                    runStepA(msg);
                    break;
                }

                case 34: {
                    runStepB(msg);
                    break;
                }

                case 36: {
                    dispatchStart(msg);
                    break;
                }

                case 37: {
                    handleScreenEvent(msg);
                    break;
                }

                default: {
                    log("State [" + cameraY + "] is undefined. Message sent was: " + msg);
                    log("Please make sure to register any state");
                    break;
                }
            }
        } catch (Exception ex) {
            log("Exception from StateMachine messageID[" + msg + "] and stateID[" + cameraY + "]");
        }
    }

    /**
     * Goes to state n: update() sends 3 to the current state, makes n current and sends it 0.
     */
    static void setState(int n) {
        cameraZ = n;
        cameraMoving = true;
    }

    public void update() {
        updateFrameTiming();
        if (cameraMoving) {
            // State change order: message 3 goes to the old state, screenType keeps the old state,
            // cameraZ becomes the new one, and message 0 then goes to the new state with its
            // counters reset.
            onMessage(3);
            cameraMoving = false;
            cameraLocked = true;
            screenType = cameraY;
            cameraY = cameraZ;
            cameraZ = -1;
        }
        if (cameraLocked) {
            cameraLocked = false;
            stateFrames = 0;
            elapsedMs2 = 0;
            onMessage(0);
        }
        updateTouch();
        onMessage(1);
        stateFrames++;
        elapsedMs2 += frameDelta;
        if (abActive && !adOpen) {
            abCount -= frameDelta;
            abIndex--;
            // The effect ends only when both the millisecond counter and the frame counter have
            // run out.
            if (abCount <= 0 && abIndex <= 0) {
                abIndex = 0;
                abCount = 0;
                abActive = false;
                if (activeEffect != -1) {
                    GameUtils.playMusic(activeEffect, false);
                }
            }
        }
        // While an ad is open, music is not restarted. Otherwise a stopped activeEffect is started
        // again every frame.
        if (!(activeEffect == -1 || AudioDevice.isPlaying(activeEffect) || adOpen)) {
            GameUtils.playMusic(activeEffect, false);
        }
        GameUtils.updateFrame();
        updatePending();
        paintOverlayText();
    }

    public void onStop() {
        onMessage(2);
        GameUtils.finishFrame();
    }

    static final void showText(String str, int sprIdx, int x, int y, int align) {
        sprites[sprIdx].drawString(graphics, str, x, y + 1, align);
    }

    static final void drawTile(int bgId, int x, int y, int w, int h, int dstX, int dstY) {
        GameUtils.drawRegion(MathUtil.getString(bgId), x, y, w, h, dstX, dstY, true);
    }

    static final void renderPreview(int menuIdx, int frame, int iconIdx) {
        int pw = 0;
        int ph = 0;
        Graphics g = overlayImage.getGraphics();
        sprites[menuIdx].setAnimation(frame);
        // pw and ph are still 0 during this first draw. They hold the overlay size only from the
        // next line on.
        sprites[menuIdx].draw(g, pw, ph, 0);
        pw = overlayImage.getWidth();
        ph = overlayImage.getHeight();
        // Each read fills 64 x 16 pixels at stride 64, so heightTable needs at least 1024 entries.
        GameUtils.readPixels(overlayImage, heightTable, 0, 64, 0, 0, 64, 16);
        GameUtils.buildScaledFrames(heightTable, frameImages, 40, 1500, 2, 400, 450, scaleTable[4], 0, 0, pw, ph);
        sprites[menuIdx].setAnimation(iconIdx);
        sprites[menuIdx].draw(g, 0, 0, 0);
        GameUtils.readPixels(overlayImage, heightTable, 0, 64, 0, 0, 64, 16);
        GameUtils.buildScaledFrames(heightTable, iconImages, 40, 1500, 2, 400, 450, scaleTable[4], 0, 0, pw, ph);
        // overlayImage is released after use and must be set again before the next call.
        overlayImage = null;
    }

    static void addEntry(Sprite spr, int idx, int x, int y) {
        // There is no bounds check, so callers must keep queueCount below the queue arrays'
        // length.
        queueIds[queueCount] = idx;
        queueSlots[queueCount] = -1;
        queueX[queueCount] = x;
        queueY[queueCount] = y;
        queueCount++;
    }

    static int findIndex(int ms) {
        int r = abShorts.length;
        // abShorts[0] is never compared. The result is the first index from 1 whose value exceeds
        // ms, or the length if there is none. For example, with {0, 100, 250}, ms 120 gives 2 and
        // ms 300 gives 3.
        for (int i = 1; i < abShorts.length; i++) {
            if (ms < abShorts[i]) {
                r = i;
                break;
            }
        }
        return r;
    }

    static final int wrapIndex(int val, int min, int max) {
        // Java's % keeps the sign of val, so a negative remainder is folded back into range. For
        // example, -1 in 0..4 gives 5 + -1 = 4, and 7 gives 2. max must not be below min.
        int r = (val - min) % ((max - min) + 1);
        if (r >= 0) {
            return min + r;
        }
        return (max + 1) + r;
    }

    public static void spawnEffect(int x, int y, byte type, int variant, int spriteIndex, Image[] frames, int speed) {
        int i = 0;
        // The pool is fixed at 200 particles, and abList must hold that many objects. When all are
        // alive, the request is dropped.
        while (i < 200 && abList[i].isAlive()) {
            i++;
        }
        if (i < 200) {
            abList[i].init(x, y, type, variant, spriteIndex, frames, speed);
        }
    }

    public static void stopEffect(int spriteIndex) {
        for (int i = 0; i < 200; i++) if (abList[i].spriteIndex == spriteIndex) abList[i].kill();
    }

    public static int countActive(int type, int variant, int spriteIndex) {
        int count = 0;
        for (int i = 0; i < 200; i++) {
            if (abList[i].isAlive() && abList[i].type == type && abList[i].variant == variant && abList[i].spriteIndex == spriteIndex) {
                count++;
            }
        }
        return count;
    }

    static final void loadEntry(String name, int lang, int idx, int slot) {
        int f1 = DataTable.getValue(lang, idx, 2);
        int f2 = DataTable.getValue(lang, idx, 3);
        int f3 = DataTable.getValue(lang, idx, 5);
        int f4 = DataTable.getValue(lang, idx, 7);
        int f5 = DataTable.getValue(lang, idx, 8);
        int f6 = DataTable.getValue(lang, idx, 9);
        int f7 = DataTable.getValue(lang, idx, 10);
        int f8 = DataTable.getValue(lang, idx, 11);
        int f9 = FlagUtils.primaryFlags(DataTable.getValue(lang, idx, 12)) | FlagUtils.secondaryFlags(DataTable.getValue(lang, idx, 13));
        // The argument order is not the field order. Field 10 is passed as val5 and stored in
        // column 10, and field 9 is passed as val6 and stored in column 9.
        storeEntry(name, DataTable.menuIdFor((short) f3), slot, f1, f2, f4, f5, f7, f6, f8, f9);
    }

    static void storeEntry(String name, int id, int slot, int val1, int val2, int val3, int val4, int val5, int val6, int val7, int val8) {
        int r = GameData.findSlot(val5, val7);
        if (r == -2) {
            return;
        }
        // findSlot returning -1 allocates a new slot, at most 20 times in total, since abPosY is
        // never lowered here. A result of -2 skips the entry entirely.
        if (r == -1 && abPosY < 20) {
            r = GameData.allocateSlot(abPosX, abPosY);
            abPosY++;
        }
        if (r >= 0) {
            abNames[r] = name;
            abMatrix[r][1] = val1;
            abMatrix[r][2] = val2;
            abMatrix[r][0] = 0;
            abMatrix[r][4] = slot;
            abMatrix[r][3] = r;
            abMatrix[r][5] = val4;
            abMatrix[r][6] = val4;
            abMatrix[r][7] = id;
            abMatrix[r][8] = val3;
            abMatrix[r][9] = val6;
            // Column 9 is meaningful only when column 8 is non-zero, and it is forced to 0
            // otherwise.
            if (abMatrix[r][8] == 0) {
                abMatrix[r][9] = 0;
            }
            abMatrix[r][10] = val5;
            abMatrix[r][11] = val7;
            abMatrix[r][12] = val8;
        }
        // keep other running entries at least 400 apart from each other
        int total = 0;
        // Only the last matching entry sets total, not the largest gap. For example, columns 5 and
        // 6 of 1000 and 800 give total 200. Every other running entry then gets column 6 lowered
        // by 200, so that entry's gap becomes 400. This also runs when no slot was found.
        for (int i = 0; i < 20; i++) {
            if (i != r && abMatrix[i][0] != 1 && abMatrix[i][8] != 0 && abMatrix[i][5] - abMatrix[i][6] < 400) {
                total = 400 - (abMatrix[i][5] - abMatrix[i][6]);
            }
        }
        if (total > 0) {
            for (int i = 0; i < 20; i++) {
                if (i != r && abMatrix[i][0] != 1 && abMatrix[i][8] != 0) {
                    abMatrix[i][6] -= total;
                }
            }
        }
    }

    static void allocArrays() {
        // The shapes are transposed: abBytesA is 7 rows of slotCount, and abBytesB is
        // slotCount-sized (6) rows of 7.
        abBytesA = new byte[][]{new byte[slotCount], new byte[slotCount], new byte[slotCount], new byte[slotCount], new byte[slotCount], new byte[slotCount], new byte[slotCount]};
        abBytesB = new byte[][]{new byte[7], new byte[7], new byte[7], new byte[7], new byte[7], new byte[7]};
        abBytesC = new byte[6];
    }

    static boolean isFlagSet(int x) {
        return GameData.getRecordField(0, x, 12) == 1;
    }

    static int getAttr13(int x) {
        return GameData.getRecordField(0, x, 13);
    }

    static int getAttr14(int x) {
        return GameData.getRecordField(0, x, 14);
    }

    static int getAttr15(int x) {
        return GameData.getRecordField(0, x, 15);
    }

    static int getAttr16(int x) {
        return GameData.getRecordField(0, x, 16);
    }

    static int checkCondition(int type, int threshold) {
        switch (type) {
            case 0:
                // Type 0 holds only while boardDirty is set and abTypeIndex is at most 0. Unknown
                // types always hold.
                if (!boardDirty || abTypeIndex > 0) {
                    return 0;
                }
                return 1;
            case 1:
                return abTypeSelected == threshold ? 1 : 0;
            case 2:
                return abTypeTotal >= threshold ? 1 : 0;
            case 3:
                return abTypeCap >= threshold ? 1 : 0;
            case 4:
                return abTypeFree >= threshold ? 1 : 0;
            case 5:
                return abTypeNext >= threshold ? 1 : 0;
            case 6:
                return abTypePrev >= threshold ? 1 : 0;
            case 7:
                return abTypeHits >= threshold ? 1 : 0;
            default:
                return 1;
        }
    }
    public static final int confirmActionIds[] = {
        2067, 2066
    };
    static int mapUpdateCount;
    static boolean tallyDone = true;
    public static String messageText;
    public static short textLines[];
    static int cellCost;
    static boolean RaceActivity;
    static byte abPairBytes[] = new byte[2];
    static int effectTicks;
    static int tallyTimer;
    static final int tallyLabelIds[] = {
        2416, 2552, 2421, 2554, 2555, 2556, 2557, 2558
    };
    static int resultDelay;
    static boolean resultPending;
    static int pendingMenuEntry = -1;

    /**
     * Builds "label value" from string 2461 + stat type. With flag false, or a type outside 0..7,
     * only the value is shown. Otherwise the matching ab* counter is shown as "counter/value".
     * abTypeSelected starts at -1, so type 1 falls back to the plain value until it is set. The
     * result is also left in the shared messageText.
     */
    static final String buildStatText(int i, int i1, int j, boolean flag)
    {
        int k = CityMapUtil.getStatType(i, i1, j);
        int l = CityMapUtil.getStatValue(i, i1, j);
        int i2 = 2461 + k;
        int j1 = -1;
        if (flag)
        {
            switch (k)
            {
            case 0:
                j1 = abTypeIndex;
                break;

            case 1:
                j1 = abTypeSelected;
                break;

            case 2:
                j1 = abTypeTotal;
                break;

            case 3:
                j1 = abTypeCap;
                break;

            case 4:
                j1 = abTypeFree;
                break;

            case 5:
                j1 = abTypeNext;
                break;

            case 6:
                j1 = abTypePrev;
                break;

            case 7:
                j1 = abTypeHits;
                break;
            }
        }
        messageText = RaceScreen.getString(i2);
        if (j1 == -1)
        {
            if (k == 1)
            {
                // For type 1 the value is a row index into rowData, and that row's first entry is
                // a string id.
                messageText = MathUtil.concat(messageText, RaceScreen.getString(rowData[l][0]));
            } else
            if (k == 4)
            {
                StringBuffer stringbuffer = new StringBuffer();
                GameLoader.appendTime(stringbuffer, l, 10);
                messageText = MathUtil.concat(messageText, stringbuffer.toString());
            } else
            {
                messageText = MathUtil.concat(messageText, String.valueOf(l));
            }
        } else
        if (abPairBytes[j] == 1)
        {
            if (k == 4)
            {
                StringBuffer stringbuffer = new StringBuffer();
                GameLoader.appendTime(stringbuffer, l, 10);
                StringBuffer stringbuffer1 = new StringBuffer();
                GameLoader.appendTime(stringbuffer1, l, 10);
                messageText = MathUtil.concat(messageText, (new StringBuffer().append(stringbuffer.toString()).append("/").append(stringbuffer1.toString())).toString());
            } else
            {
                messageText = MathUtil.concat(messageText, (new StringBuffer().append(String.valueOf(l)).append('/').append(String.valueOf(l))).toString());
            }
        } else
        if (k == 4)
        {
            StringBuffer stringbuffer1 = new StringBuffer();
            GameLoader.appendTime(stringbuffer1, j1, 10);
            StringBuffer stringbuffer2 = new StringBuffer();
            GameLoader.appendTime(stringbuffer2, l, 10);
            messageText = MathUtil.concat(messageText, (new StringBuffer().append(stringbuffer1.toString()).append("/").append(stringbuffer2.toString())).toString());
        } else
        {
            messageText = MathUtil.concat(messageText, (new StringBuffer().append(String.valueOf(j1)).append('/').append(String.valueOf(l))).toString());
        }
        return messageText;
    }

    /**
     * Ages every occupied slot of the ten-slot effect table by this frame's time and frees it
     * (kind 0) once its animation has played through. activeEffects ends as the number still
     * running. Kind 2 takes durations from bannerSets, any other nonzero kind from sprites. The
     * table must hold at least 80 ints.
     */
    static void updateEffects()
    {
        effectTicks++;
        activeEffects = 0;
        for (int i = 0; i < 10; i++)
        {
            int j = i * 8;
            if (effectTable[j + 0] == 0)
            {
                continue;
            }
            effectTable[j + 3] += MathUtil.frameDelta;
            int k = effectTable[j + 1];
            int l = effectTable[j + 2];
            int i1 = -1;
            if (effectTable[j + 0] == 2)
            {
                i1 = bannerSets[k].durationOf(l);
            } else
            {
                i1 = sprites[k].durationOf(l);
            }
            // One animation frame lasts 125 ms.
            if (effectTable[j + 3] / 125 >= i1)
            {
                effectTable[j + 0] = 0;
            } else
            {
                activeEffects++;
            }
        }

    }

    static void drawRacers(Graphics g, int i)
    {
        RaceLogic.paintRacers(g, i);
    }

    /**
     * Per-tick dispatch on gameMode. Modes 0 and 1 are handled inline. Mode 8 and unknown modes do
     * nothing.
     */
    void updateState()
    {
        int i = gameMode;
        switch (i)
        {
        case 0:
        case 1:
            // Once the player's lap passes cellCost, the slot flush and cancelEntry(13) run only
            // on that first frame. The boardDirty guard prevents repeats, and from then on the
            // timers below stop.
            if (player.lap > cellCost)
            {
                if (!boardDirty)
                {
                    RaceScreen.stopAllSounds();
                    cancelEntry(13);
                }
                boardDirty = true;
            }
            if (!boardDirty)
            {
                accumulatedTime += frameDelta;
                if (player.phase != 1)
                {
                    // bannerTime does not advance while player.phase is 1.
                    bannerTime += MathUtil.frameDelta;
                }
            }
            break;

        case 2:
            RaceLogic.updateLapCountdown();
            break;

        case 3:
            RaceLogic.updateReverseCountdown();
            break;

        case 4:
            RaceLogic.updateTimeAttackTick();
            break;

        case 5:
            RaceLogic.updateRaceTick();
            break;

        case 6:
            RaceLogic.updateSpeedTier();
            break;

        case 7:
            RaceLogic.updateScreenTick();
            break;

        case 9:
            RaceLogic.updateRaceLoop();
            break;

        case 10:
            RaceLogic.updateSprintTick();
            break;

        default:
            return;
        }
    }

    /**
     * Runs once per tick with the elapsed time in i. spawnCount ends equal to cursorX whichever
     * branch runs.
     */
    static void tickTimers(int i)
    {
        if (spawnCount > cursorX)
        {
            spawnCount = cursorX;
        }
        int j = MathUtil.toFixed(RaceLogic.getRecordFieldD(currentLayer));
        // When the threshold is reached but the ring condition fails, animTimer is neither reset
        // nor increased, so placement is retried on every later tick.
        if (animTimer >= j)
        {
            if (bannerTime > 0L || player.segment <= wrapWidth - Car.defaultTopSpeed())
            {
                // Alternates between the two harrow calls: placeHarrow on even counts, addHarrow
                // on odd counts.
                if (animLimit % 2 == 0)
                {
                    Car.placeHarrow(true);
                } else
                {
                    Car.addHarrow();
                }
                animTimer = 0;
                animLimit++;
            }
        } else
        {
            animTimer += i;
        }
        // The idle countdown only runs while bossActor is inactive. It spawns a helper after
        // Camera.cam_80 and then starts over.
        if (bossActor.active)
        {
            idleTimer = 0;
        } else
        if (idleTimer >= Camera.cam_80)
        {
            Car.spawnHelper();
            idleTimer = 0;
        } else
        {
            idleTimer += i;
        }
        spawnCount = cursorX;
    }

    // Screen 15: scrolling text made of the version line and a block of string table entries.
    // Phases: 0 enter, 1 update, 2 paint, 3 leave.
    public void runPhase(int i)
    {
        if (i == 0)
        {
            initMenu();
        }
        if (i == 1)
        {
            updateMenu();
        }
        if (i == 2)
        {
            paintMenu();
        }
        if (i == 3)
        {
            clearText();
        }
        // Phase 4 clears exiting. Phase 5 closes the screen and sets exiting, which stops
        // updateMenu from restarting the music.
        if (i == 4)
        {
            exiting = false;
        }
        if (i == 5)
        {
            closeScreen();
            exiting = true;
        }
    }

    public void initMenu()
    {
        StageManager.resetPhase();
        setOffscreenTarget();
        drawFrame2();
        clearGraphicsTarget();
        StageManager.setSpriteVisible(15);
        GameLoader.resetLayer3();
        if (screenType != 27)
        {
            RaceScreen.setSoftKeys(-1, 1, false);
        } else
        {
            RaceScreen.setSoftKeys(2, -1, false);
        }
        // Credits text: two header lines, then the application's MIDlet-Version, then string
        // entries 2084..2237, one per line.
        StringBuffer stringbuffer = new StringBuffer(5500);
        messageText = (new StringBuffer()).append(RaceScreen.getString(2082)).append("\n").append(RaceScreen.getString(2083)).toString();
        stringbuffer.append(MathUtil.concat(messageText, MathUtil.midlet.getAppProperty("MIDlet-Version")));
        for (int i = 2084; i <= 2237; i++)
        {
            String s = RaceScreen.getString(i);
            // Entries below 2224 have every lowercase 'c' turned to 'C'. Entry 2237 is left as is.
            if (i < 2224 || i > 2237)
            {
                s = s.replace('c', 'C');
            }
            stringbuffer.append("\n");
            stringbuffer.append(s);
            // Entries 2224..2236 get a blank line after them unless they already end in a newline.
            // These entries must not be empty, or the substring call throws.
            if (i >= 2224 && i < 2237 && (s.substring(s.length() - 1, s.length()).toCharArray()[0] == '\n' ? 1 : 0) == 0)
            {
                stringbuffer.append("\n");
            }
        }

        short word0 = StageManager.getValue(15, 4, 6);
        // Scrolling starts at the panel height, so the text enters from below the panel.
        scrollOffset = MathUtil.toFixed(word0);
        messageText = stringbuffer.toString();
        textLines = sprites[71].layoutText(messageText, StageManager.getValue(15, 4, 5), 0, false);
        progressA = sprites[71].widthOf(textLines[0]);
        int rem = progressA % word0;
    }

    public void clearText()
    {
        messageText = null;
    }

    /**
     * Does nothing while the active screen lacks focus.
     */
    public void updateMenu()
    {
        if (!UiApplication.getUiApplication().getActiveScreen().isFocus())
        {
            return;
        }
        StageManager.updateStep();
        GameLoader.updateTimers();
        StageManager.activateStage(15, MathUtil.frameDelta);
        GameLoader.updateAndAdvance(MathUtil.frameDelta);
        if (gameState == 1)
        {
            // Base scroll speed is 12 units per second. Up multiplies it by -8 and down by 8, so
            // either key is eight times faster and up reverses direction.
            int i = 12;
            // Screen 27 leaves on fire and goes to 17 with lastHint 4 when Igp is ready,
            // otherwise to 5. Other screen types leave on the back keys instead.
            if (screenType == 27 && RaceScreen.isKeyPressed(keysFire))
            {
                requestEntry(10, true);
                if (IgpInitializer.isReady())
                {
                    lastHint = 4;
                    StageManager.setTransition(17);
                } else
                {
                    StageManager.setTransition(5);
                }
            } else
            if (screenType != 27 && RaceScreen.isKeyPressed(backKeys))
            {
                cancelEntry(9);
                StageManager.setTransition(5);
            } else
            if (RaceScreen.isKeyDown(keysUp))
            {
                i *= -8;
            } else
            if (RaceScreen.isKeyDown(keysDown))
            {
                i *= 8;
            }
            short word0 = StageManager.getValue(15, 4, 6);
            // Example: at the base speed with a 50 ms frame, the offset drops by toFixed(12) * 50
            // / 1000.
            scrollOffset -= MathUtil.toFixed(i) * MathUtil.frameDelta / 1000;
            // Wrap the text around once it has scrolled fully out of the panel.
            if (scrollOffset < MathUtil.toFixed(-progressA - progressB))
            {
                scrollOffset = MathUtil.toFixed(word0);
            } else
            if (scrollOffset > MathUtil.toFixed(word0))
            {
                scrollOffset = MathUtil.toFixed(-progressA - progressB);
            }
        }
        // If music channel 0 has stopped, it is requested again in the foreground. In the
        // background all slots are flushed instead.
        if (!SoundManager.isPlaying(0) && !exiting)
        {
            if (!UiApplication.getApplication().isForeground())
            {
                RaceScreen.stopAllSounds();
            } else
            {
                RaceScreen.playMusic(0, false);
            }
        }
    }

    public void paintMenu()
    {
        setPageMode(15);
        ScreenHelper.setTitle(2245);
        drawButton(15, 8);
        setPageMode(15);
        ScreenHelper.setTitle(2245);
        if (gameState == 1)
        {
            // The scrolling text is drawn between a setClip call on the panel rectangle and one
            // on the full screen. The second call has to come after the text.
            MathUtil.setClip(StageManager.getValue(15, 4, 2), StageManager.getValue(15, 4, 3), StageManager.getValue(15, 4, 5), StageManager.getValue(15, 4, 6));
            drawStringAt(messageText, 15, 7, 0, MathUtil.fromFixed(scrollOffset));
            MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
        }
    }

    // Screen 11: two-choice prompt.
    public void runSubPhase(int i)
    {
        if (i == 0)
        {
            enterScreen();
        }
        if (i == 1)
        {
            updateOptions();
        }
        if (i == 2)
        {
            paintOptions();
        }
        if (i == 3)
        {
            idleScreen();
        }
        if (i == 5)
        {
            resetCursor();
        }
    }

    public void enterScreen()
    {
        GameLoader.applyIntArray(-1, actionIds);
        renderFrame(-1, 11, 4, 1, 0, 4);
        cursor = 0;
        StageManager.setSpriteVisible(11);
        RaceScreen.setSoftKeys(2, -1, false);
        needsRedraw = true;
    }

    public void idleScreen() {}

    public void updateOptions()
    {
        StageManager.updateStep();
        StageManager.handleSelection(11);
        if (gameState == 1 && RaceScreen.isKeyPressed(keysFire))
        {
            // 2067 sets both flags and cancels entry 10. 2066 clears both. Any other id leaves
            // them unchanged, but the screen still moves to transition 2.
            if ((cellFlags[cursor] & 0xfffffff) == 2066)
            {
                imagesLoaded = false;
                optionA = false;
            } else
            if ((cellFlags[cursor] & 0xfffffff) == 2067)
            {
                imagesLoaded = true;
                optionA = true;
                cancelEntry(10);
            }
            activeCode = 5;
            activeCodes = LAYOUT_PLAIN;
            StageManager.setTransition(2);
        }
    }

    public void paintOptions()
    {
        // Draws only when a redraw is pending or forced, then clears the pending flag.
        if (needsRedraw || MathUtil.forceRedraw)
        {
            setPageMode(11);
            if (gameState == 1)
            {
                drawIndexedElementAt(2065, 11, 2, 0, 0);
            }
            needsRedraw = false;
        }
    }

    public void resetCursor()
    {
        cursor = 0;
    }

    // Screen 29: summary of the current mode.
    public void runPaintPhase(int i)
    {
        int j = i;
        if (j == 0)
        {
            initStageInfo();
        }
        if (j == 1)
        {
            updateStageInfo();
        }
        if (j == 2)
        {
            paintStageInfo();
        }
        if (j == 3)
        {
            exitStageInfo();
        }
        if (j == 5)
        {
            closeScreen();
        }
    }

    public void initStageInfo()
    {
        StageManager.resetPhase();
        setOffscreenTarget();
        drawFrame2();
        clearGraphicsTarget();
        StageManager.setSpriteVisible(29);
        RaceScreen.setSoftKeys(2, -1, false);
        needsRedraw = true;
        layoutStageInfo();
        RaceScreen.playMusic(0, false);
    }

    public void exitStageInfo() {}

    public void updateStageInfo()
    {
        GameLoader.updateAndAdvance(MathUtil.frameDelta);
        StageManager.updateStep();
        StageManager.activateStage(29, MathUtil.frameDelta);
        // In state 0, fire skips straight to the running phase. In state 1 it leaves to transition
        // 10.
        if (gameState == 0)
        {
            if (RaceScreen.isKeyPressed(keysFire))
            {
                requestEntry(10, true);
                StageManager.setPhaseRunning();
            }
        } else
        if (gameState == 1 && RaceScreen.isKeyPressed(keysFire))
        {
            requestEntry(10, true);
            StageManager.setTransition(10);
        }
    }

    public void paintStageInfo()
    {
        if (needsRedraw || MathUtil.forceRedraw)
        {
            setPageMode(29);
            drawButton(29, 41);
            drawIndexedElementAt(1100, 29, 33, 0, 0);
            if (gameMode == 8 || gameMode == 1 || gameMode == 6)
            {
                if (gameMode == 1)
                {
                    drawIndexedElementAt(2327, 29, 34, 0, 0);
                } else
                if (gameMode == 6)
                {
                    drawIndexedElementAt(2425 + altPhase, 29, 34, 0, 0);
                }
            } else
            {
                drawIndexedElementAt(2425 + bannerWidth, 29, 34, 0, 0);
            }
            for (int i = 0; i < 2; i++)
            {
                drawStringElement(CityMapUtil.getLocalizedString(cellRow, cellCol, i), 29, 35 + i, 0, 0);
            }

            drawIndexedElementAt(2518, 29, 37, 0, 0);
            needsRedraw = false;
        }
    }

    /**
     * Shows one row per unit, and then one more row for each of the two stage flags that is set.
     * Each flagged row takes the y value of the next free unit row, so flagged items pack right
     * after the units. The unit count plus the set flags must stay under 5, because ai has five
     * entries.
     */
    public void layoutStageInfo()
    {
        int i = CareerData.getStarCount(bannerWidth);
        for (int j = 0; j < i; j++)
        {
            StageManager.setFlag(29, 23 + j, 10, true);
            StageManager.setFlag(29, 28 + j, 5, true);
        }

        int ai[] = new int[5];
        for (int k = 0; k < 5; k++)
        {
            ai[k] = StageManager.getValue(29, 23 + k, 14);
        }

        StageManager.getValue(29, 23 + i, 14);
        for (int l = 0; l < 2; l++)
        {
            if (CareerData.hasBonus(cellRow, cellCol, l))
            {
                StageManager.setValue(29, 26 + l, 14, ai[i]);
                StageManager.setFlag(29, 26 + l, 10, true);
                StageManager.setValue(29, 31 + l, 7, ai[i]);
                StageManager.setFlag(29, 31 + l, 5, true);
                i++;
            }
        }

        for (int i1 = 0; i1 < i; i1++)
        {
            StageManager.setFlag(29, 13 + i1, 10, true);
        }

        // Only the marker matching bannerWidth is shown, so bannerWidth is expected to be 0..2.
        for (int i2 = 0; i2 < 3; i2++)
        {
            StageManager.setFlag(29, 38 + i2, 10, i2 == bannerWidth);
        }

    }

    // Screen 30: score tally, counted up row by row.
    public void runTimedPhase(int i)
    {
        int j = i;
        if (j == 0)
        {
            initTally();
        }
        if (j == 1)
        {
            updateTally();
        }
        if (j == 2)
        {
            paintTally();
        }
        if (j == 3)
        {
            exitTally();
        }
        if (j == 5)
        {
            closeScreen();
        }
    }

    public void initTally()
    {
        tallyTimer = 0;
        GameLoader.resetLayer3();
        StageManager.setSpriteVisible(30);
        RaceScreen.setSoftKeys(2, -1, false);
        tallyDone = false;
        for (int i = 0; i < 8; i++)
        {
            // Resets only the counted values. Column 1 keeps the targets, and pathCost needs at
            // least eight rows of two ints.
            pathCost[i][0] = 0;
        }

        StageManager.resetPhase();
        RaceScreen.playMusic(0, false);
    }

    public void exitTally()
    {
        tallyDone = true;
    }

    /**
     * Does nothing while the active screen lacks focus, so the tally does not advance in the
     * background.
     */
    public void updateTally()
    {
        if (!UiApplication.getUiApplication().getActiveScreen().isFocus())
        {
            return;
        }
        GameLoader.updateTimers();
        StageManager.updateStep();
        StageManager.activateStage(30, MathUtil.frameDelta);
        if (!tallyDone)
        {
            if (tallyTimer <= 0)
            {
                tallyTimer = 100;
            } else
            {
                tallyTimer -= MathUtil.frameDelta;
            }
        }
        if (gameState == 1 && RaceScreen.isKeyPressed(keysFire))
        {
            requestEntry(10, true);
            // The first fire press while counting only completes every row and returns. A second
            // press is needed to leave.
            if (!tallyDone)
            {
                // Skip the count-up and show the final values.
                for (int i = 0; i < 8; i++)
                {
                    RaceScreen.advanceTimer(pathCost[i + 0], 0);
                }

                tallyDone = true;
                return;
            }
            if (hasBonus)
            {
                if (CareerData.getRaceResult(cellRow, keyStates[12]) > 0)
                {
                    // From the last slot of a region, move on to the next region (only regions
                    // below 7) unless its overall state is 2. The search then starts again from
                    // slot -1.
                    if (cellRow + 1 < 7 && keyStates[12] == slotCount - 1 && CareerData.getTrackState(cellRow + 1) != 2)
                    {
                        cellRow++;
                        keyStates[12] = -1;
                    }
                    // i1 stays 1 when no later slot has enough units and zero weight. The search
                    // then wraps to the slots before the current one.
                    int i1 = 1;
                    for (int j = keyStates[12] + 1; j < slotCount; j++)
                    {
                        if (CareerData.isRaceAvailable(cellRow, j) && CareerData.getRaceResult(cellRow, j) <= 0)
                        {
                            i1 = 0;
                            keyStates[12] = j;
                            break;
                        }
                    }

                    // A region change with no match leaves -1 here, and the wrap search needs a
                    // valid upper bound.
                    if (keyStates[12] == -1)
                    {
                        keyStates[12] = 0;
                    }
                    if (i1 != 0)
                    {
                        for (int k = 0; k < keyStates[12]; k++)
                        {
                            if (CareerData.getRaceStatus(cellRow, k) != 2 && CareerData.getRaceResult(cellRow, k) <= 0)
                            {
                                keyStates[12] = k;
                                break;
                            }
                        }

                    }
                }
                // Both branches select the first menu. Pending map updates are applied first when
                // mapUpdateCount is positive.
                if (mapUpdateCount <= 0)
                {
                    selectFirstMenu();
                } else
                {
                    RaceScreen.updateMapState();
                    selectFirstMenu();
                }
            } else
            {
                StageManager.setTransition(13);
            }
        }
    }

    public void paintTally()
    {
        int i = 0;
        setPageMode(30);
        ScreenHelper.setTitle(2519);
        int j = 2377;
        int k = 60;
        if (RaceActivity)
        {
            j = 2376;
            if (gameMode != 8 && gameMode != 1 && gameMode != 6)
            {
                int i1 = bannerWidth;
                int i2 = 40;
            } else
            if (gameMode == 1 || gameMode == 6)
            {
            }
        }
        drawStringElement(MathUtil.getString(j), 30, 27, 0, 0);
        for (int l = 0; l < 8; l++)
        {
            // The running total sums targets only up to the row being counted. It is drawn only
            // once all eight rows are done.
            i += pathCost[l][1];
            if (hasBonus)
            {
                drawIndexedElementAt(tallyLabelIds[0 + l], 30, 6 + (l << 1), 0, 0);
                drawStringElement(RaceScreen.formatNumber(pathCost[0 + l][0]), 30, 6 + (l << 1) + 1, 0, 0);
            } else
            if (l != 0)
            {
                drawIndexedElementAt(tallyLabelIds[0 + l], 30, 6 + (l << 1), 0, 0);
                drawStringElement(RaceScreen.formatNumber(pathCost[0 + l][0]), 30, 6 + (l << 1) + 1, 0, 0);
            }
            // Later rows wait until this one has finished counting.
            if (!RaceScreen.advanceTimer(pathCost[0 + l], pathCost[0 + l][1] / 20))
            {
                break;
            }
            if (l == 7)
            {
                tallyDone = true;
            }
        }

        if (tallyDone)
        {
            drawStringElement(MathUtil.getString(2342), 30, 24, 0, 0);
            drawStringElement(RaceScreen.formatNumber(i), 30, 25, 0, 0);
        }
    }

    // Screen 42: race result.
    public void runEndPhase(int i)
    {
        int j = i;
        if (j == 0)
        {
            initResult();
        }
        if (j == 1)
        {
            updateResult();
        }
        if (j == 2)
        {
            paintResult();
        }
        if (j == 3)
        {
            leaveMenu();
        }
    }

    /**
     * Releases music channel 0 and starts slot 6, then unloads resources 92, 87 and 88 before
     * laying out the screen. resultDelay and resultPending are reset so a delay left from earlier
     * cannot fire.
     */
    public void initResult()
    {
        SoundManager.releaseCurrent(0);
        RaceScreen.playMusic(6, false);
        saveGameState();
        GameLoader.releaseBanner(92);
        GameLoader.releaseBanner(87);
        GameLoader.releaseBanner(88);
        StageManager.setSpriteVisible(42);
        RaceScreen.setSoftKeys(2, -1, false);
        needsRedraw = true;
        StageManager.resetPhase();
        layoutResult();
        CityMapUtil.spawnWaves();
        resultDelay = -1;
        resultPending = false;
        cancelEntry(17);
    }

    public void leaveMenu()
    {
        // Blocks the calling thread for half a second. An interrupt only cuts the wait short.
        try
        {
            Thread.sleep(500L);
        }
        catch (Exception exception) { }
        MathUtil.clearKeys();
        RaceScreen.stopAllSounds();
        saveGameState();
    }

    public void updateResult()
    {
        StageManager.updateStep();
        StageManager.activateStage(42, MathUtil.frameDelta);
        // Cleared every frame so the player car takes no input on this screen.
        player.inputState = 0;
        if (gameState == 0)
        {
            if (RaceScreen.isKeyPressed(keysFire))
            {
                requestEntry(10, true);
                StageManager.setPhaseRunning();
            }
        } else
        if (gameState == 1 && RaceScreen.isKeyPressed(keysFire) && !resultPending)
        {
            requestEntry(10, true);
            resultDelay = 500;
            resultPending = true;
        }
        if (resultPending)
        {
            resultDelay -= MathUtil.frameDelta;
            if (resultDelay < 0)
            {
                resultPending = false;
                activeCode = 10;
                activeCodes = LAYOUT_LIST;
                Game.setState(2);
            }
        }
        GameLoader.updateAndAdvance(frameDelta);
    }

    public void paintResult()
    {
        if (needsRedraw || MathUtil.forceRedraw)
        {
            StageManager.setSpriteStat(42, 0, 0, 0);
            StageManager.refreshStage(42, false);
            if (gameMode == 10)
            {
                drawIndexedElementAt(1085, 42, 11, 0, 0);
                textBuffer.setLength(0);
                GameLoader.appendTime(textBuffer, bannerTime, 11);
                drawTextElementAt(textBuffer, 42, 12, 0, 0);
            } else
            if (gameMode == 4)
            {
                drawIndexedElementAt(1202, 42, 11, 0, 0);
                drawStringElement((new StringBuffer()).append("").append(animPhase).toString(), 42, 12, 0, 0);
            } else
            if (gameMode == 3)
            {
                drawIndexedElementAt(1100, 42, 11, 0, 0);
                textBuffer.setLength(0);
                // Mode 3 shows points only when the stage was cleared. Mode 10 shows bannerTime,
                // mode 4 animPhase and mode 9 the hit count.
                appendNumber(textBuffer, RaceLogic.getPoints());
                if (hasBonus)
                {
                    drawTextElement(textBuffer, 42, 13);
                }
            } else
            if (gameMode == 9)
            {
                textBuffer.setLength(0);
                appendNumber(textBuffer, RaceLogic.getHitCount());
                textBuffer.append(' ').append(MathUtil.getString(1138));
                drawTextElement(textBuffer, 42, 14);
            } else
            if (gameMode == 6)
            {
                drawIndexedElementAt(1100, 42, 11, 0, 0);
            } else
            {
                drawIndexedElementAt(1100, 42, 11, 0, 0);
            }
        }
        if (hasBonus)
        {
            for (int i = 0; i < 2; i++)
            {
                boolean flag = CareerData.hasBonus(cellRow, cellCol, i);
                StageManager.setFlag(42, 24 + i, 10, true);
                drawStringElement(CityMapUtil.getLocalizedString(cellRow, cellCol, i), 42, 24 + i, 0, 0);
                if (flag)
                {
                    StageManager.setFlag(42, 29 + i, 10, true);
                }
            }

        }
        CityMapUtil.dispatchAlarmSprites();
        // needsRedraw is set again at the end, so the fixed part is redrawn every frame.
        needsRedraw = true;
    }

    /**
     * bannerWidth selects one of rows 1..3 and 7..9, so it must be 0..2. A cleared stage shows row
     * 1 + bannerWidth, otherwise row 7 + bannerWidth. Row 17 is shown only in mode 3 after a
     * clear.
     */
    public void layoutResult()
    {
        for (int i = 0; i < 3; i++)
        {
            StageManager.setFlag(42, 7 + i, 10, false);
        }

        if (!hasBonus)
        {
            StageManager.setFlag(42, 1 + bannerWidth, 10, false);
            StageManager.setFlag(42, 7 + bannerWidth, 10, true);
        }
        StageManager.setFlag(42, 17, 10, false);
        StageManager.setFlag(42, 1, 10, false);
        StageManager.setFlag(42, 2, 10, false);
        StageManager.setFlag(42, 3, 10, false);
        if (gameMode == 10 || gameMode == 4)
        {
            if (hasBonus)
            {
                StageManager.setFlag(42, 1 + bannerWidth, 10, true);
            }
        } else
        if (gameMode == 3)
        {
            if (hasBonus)
            {
                StageManager.setFlag(42, 1 + bannerWidth, 10, true);
            }
            if (!hasBonus)
            {
                StageManager.setFlag(42, 17, 10, false);
            } else
            {
                StageManager.setFlag(42, 17, 10, true);
            }
        } else
        if (gameMode == 6)
        {
            if (hasBonus)
            {
                StageManager.setFlag(42, 1 + bannerWidth, 10, true);
            }
        } else
        if (hasBonus)
        {
            StageManager.setFlag(42, 1 + bannerWidth, 10, true);
        }
        for (int j = 0; j < 4; j++)
        {
            StageManager.setFlag(42, 27 + j, 10, false);
        }

        for (int k = 0; k < 2; k++)
        {
            StageManager.setFlag(42, 20 + k, 10, false);
        }

        if (hasBonus)
        {
            for (int l = 0; l < 2; l++)
            {
                StageManager.setFlag(42, 27 + l, 10, true);
                StageManager.setFlag(42, 20 + l, 10, true);
            }

        }
    }

    // Screen 43: two-choice prompt.
    public void runLoadPhase(int i)
    {
        int j = i;
        if (j == 0)
        {
            initConfirm();
        }
        if (j == 1)
        {
            updateRaceEnd();
        }
        if (j == 2)
        {
            paintRaceEnd();
        }
        if (j == 3)
        {
            exitConfirm();
        }
        if (j == 5)
        {
            resetEventIndex();
        }
    }

    public void initConfirm()
    {
        RaceScreen.stopAllSounds();
        RaceScreen.playMusic(7, false);
        saveGameState();
        GameLoader.applyIntArray(-1, confirmActionIds);
        renderFrame(-1, 43, 15, 1, 0, 4);
        StageManager.setSpriteVisible(43);
        RaceScreen.setSoftKeys(2, -1, false);
        needsRedraw = true;
    }

    public void exitConfirm()
    {
        MathUtil.clearKeys();
        // Blocks the calling thread for 300 ms before acting on cameraZ, the next state.
        try
        {
            Thread.sleep(300L);
        }
        catch (Exception exception) { }
        // Going on to screens 28 or 29 (a retry), sound slots are flushed and the game state is reset.
        if (cameraZ == 28 || cameraZ == 29)
        {
            RaceScreen.stopAllSounds();
            RaceLogic.setupRaceByMode();
        }
    }
	public static int s_resetCount;
	public static boolean s_inputBlocked = false;
	public static boolean s_inputConsumed = false;
	static int s_countdownStep;
	static int s_bonusCount;
	static int s_bonusTimer;
	static boolean s_showHud = true;
	static boolean s_allowInput = true;
	static int s_cameraOffset;
	static String s_overlayText;
	static int s_overlayY;
	static boolean s_overlayBelow = false;
	static boolean s_timeUp;
	static int s_messageTime;
	static int s_messageId = -1;
	static int s_slowMotionTimer;
	static int s_timeDivisor;
	static int s_forcedTimeDivisor;
	static boolean s_slowEffect;
	static int s_cameraPull;
	static int s_curveBase;
	static int s_curveState;
	static int s_cameraCurve;
	static int s_cameraPitch;
	static int s_cameraHeight;
	static int s_horizonBase;
	static int s_horizonAngle;
	static int s_drawDistance;
	static int s_trackIndex;
	static byte s_gearCount;
	static int s_gearStep;
	static int s_gearOffset;
	static int[] s_segmentCurves;
	static int[] s_segmentSlopes;
	static int s_routeIndex;
	static int[][][] s_trackObjects;
	static int[][] s_trackObjectCounts;
	static boolean s_ghostEnabled;
	static int s_roundIndex;
	static int[] s_horizonLimits;
	static int s_sceneryId;
	static int s_horizonTarget;
	static int s_skyScroll;
	static int s_horizonY;
	static int s_horizonShift;
	static int s_skyScrollScale;
	static int s_cloudOffset;
	static int s_groundOffset;
	static int s_cloudSpeed;
	static int s_groundBase;
	static int s_cloudWidth;
	static int s_groundHeight;
	static Car s_companion;
	static Car s_extraCar;
	static boolean s_introDone;
	static boolean s_resetPending;
	static int s_raceStartTime;
	static int s_countdownTimer;
	static int s_frameCount;
	static int s_defaultDrawDistance = Config.DRAW_DISTANCE;
	static boolean s_extendedPause = false;
	public static boolean s_bonusShown = false;
	static int s_groundLock;
	static boolean s_hideCompanion;
	static boolean s_hintVisible = false;
	static boolean s_frozen;
	static boolean s_quitRequested;
	/**
	 * -1 means no finish sound sequence is running.
	 */
	static byte s_finishPhase = -1;
	static byte s_finishDelay = -1;
	public static int s_resultTimer;
	public static boolean s_keepSpeed = false;
	public static boolean s_buildingMenu = false;
	static int s_pendingTrack;
	static int s_pendingScreen;
	static boolean s_skipMenuTitle = false;

	public void updateRaceEnd()
	{
		StageManager.updateStep();
		StageManager.handleSelection(43);
		player.inputState = 0;
		// The exit keys act only in control mode 1.
		if (gameState == 1 && Game.isKeyPressed(keysFire))
		{
			// the low 28 bits hold the event id
			if ((cellFlags[cursor] & 0xfffffff) == 2067)
			{
				// This blocks the thread for one second so the sound plays before the state
				// changes; an interrupt just ends the wait early.
				cancelEntry(10);
				try
				{
					Thread.sleep(1000L);
				}
				catch (Exception ignored)
				{
				}
				// A restart clears boost and score, and top speed returns to base because speed
				// steps may have moved it.
				maxLaps = 0;
				abLoaded = false;
				abOffsetX = 0;
				abOffsetY = 0;
				bonusC = 0;
				bonusB = 0;
				bonusA = 0;
				iconCount = iconIndex;
				subPhase = 0;
				player.crashed = false;
				Game.setState(DisplayUtil.getScreenForMode(gameMode));
			}
			else if ((cellFlags[cursor] & 0xfffffff) == 2066)
			{
				cancelEntry(9);
				try
				{
					Thread.sleep(1000L);
				}
				catch (Exception ignored)
				{
				}
				if (!alertPending)
				{
					activeCode = 13;
					activeCodes = LAYOUT_LIST;
					Game.setState(2);
				}
				else
				{
					// In tournament play the track and state are kept so the menu can return to
					// them.
					s_pendingTrack = cellRow;
					lastDrawIndex = cameraY;
					activeCode = 23;
					activeCodes = LAYOUT_LIST;
					Game.setState(2);
				}
			}
		}
	}

	public void paintRaceEnd()
	{
		if (needsRedraw || MathUtil.forceRedraw)
		{
			StageManager.setSpriteStat(43, 0, 0, 0);
			StageManager.refreshStage(43, false);
			drawIndexedElementAt(1050, 43, 14, 0, 0);
			drawIndexedElement(2326 + gameMode, 43, 10);
			drawIndexedElementAt(1101, 43, 13, 0, 0);
			buildRaceEndText();
			needsRedraw = false;
		}
	}

	public void resetEventIndex()
	{
		cursor = 0;
	}

	void buildRaceEndText()
	{
		// The shared buffer is emptied first, and game types without a case leave the text empty.
		textBuffer.setLength(0);
		switch (gameMode)
		{
		case 0:
		case 5:
		{
			// Rounds are zero-based but shown starting from 1.
			textBuffer.append(MathUtil.formatMessage(Game.getString(1185), String.valueOf(s_roundIndex + 1)));
			break;
		}
		case 1:
		{
			textBuffer.append(Game.getString(1187));
			break;
		}
		case 2:
		{
			textBuffer.append(Game.getString(1192));
			break;
		}
		case 3:
		{
			int remaining = cursorCol2;
			// Zero, one and more than one remaining each have their own text.
			if (remaining == 0)
			{
				textBuffer.append(Game.getString(1190));
				break;
			}
			if (remaining == 1)
			{
				textBuffer.append(MathUtil.formatMessage(Game.getString(1189), String.valueOf(remaining)));
				break;
			}
			textBuffer.append(MathUtil.formatMessage(Game.getString(1188), String.valueOf(remaining)));
			break;
		}
		case 4:
		{
			textBuffer.append(Game.getString(1191));
			break;
		}
		case 6:
		{
			int score = RaceLogic.getPoints();
			textBuffer.append(MathUtil.formatMessage(Game.getString(1194), String.valueOf(score)));
			break;
		}
		case 9:
		{
			int value = GameLoader.lookupStat(currentLayer, 9, 2);
			textBuffer.append(MathUtil.formatMessage(Game.getString(1193), String.valueOf(value)));
			break;
		}
		case 10:
		{
			textBuffer.append(Game.getString(1186));
			break;
		}
		default:
			break;
		}
		drawStringElement(textBuffer.toString(), 43, 11, 0, 0);
	}

	public void dispatchAction(int phase)
	{
		if (phase == 0)
		{
			enterLoading();
		}
		if (phase == 1)
		{
			updateLoading();
		}
		if (phase == 2)
		{
			paintLoading();
		}
		if (phase == 3)
		{
			exitLoading();
		}
		if (phase == 4)
		{
			resumeLoading();
		}
		if (phase == 5)
		{
			needsRedraw = true;
		}
	}

	public void enterLoading()
	{
		Game.setupLoading(0, 1, 24);
		needsRedraw = true;
		activeCodes = keyMapPrimary;
		GameLoader.initLoadingQueue();
	}

	public void exitLoading()
	{
		GameLogic.unloadResources(0);
		Game.playMusic(0, false);
	}

	public void updateLoading()
	{
		if (!challengeMode)
		{
			GameLoader.runLoadingTick();
		}
		// The splash stays up until loading has finished and more than 2000 ms have passed.
		if (challengeMode && elapsedMs2 > 2000)
		{
			activeCodes = LAYOUT_PLAIN;
			Game.setState(2);
		}
	}

	public void paintLoading()
	{
		if (needsRedraw || MathUtil.forceRedraw)
		{
			// This is opaque black, clearing the whole screen behind the centred splash.
			MathUtil.setColor(-16777216);
			MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
			sprites[0].draw(MathUtil.graphics, MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1, 0);
			needsRedraw = false;
		}
	}

	public void resumeLoading()
	{
		needsRedraw = true;
		GameLoader.initLoadingQueue();
	}

	public void handleScreenEvent(int phase)
	{
		if (phase == 0)
		{
			Game.setSoftKeys(-1, -1, false);
			int selection = 0;
			if (!s_skipMenuTitle)
			{
				Menu.open(Game.getString(2), selection);
			}
		}
		if (phase == 1)
		{
			int key = MathUtil.getPressedKey();
			int action = 0;
			switch (key)
			{
			case 1:
			case 8:
				action = 21;
				break;
			case 2:
			case 14:
				action = 32;
				break;
			case 3:
			case 10:
				action = 23;
				break;
			case 4:
			case 12:
				action = 24;
				break;
			case 5:
			case 11:
				action = 25;
				break;
			// Key 19 also hides the hint.
			case 19:
				action = 26;
				s_hintVisible = false;
				break;
			default:
				break;
			}
			if (Menu.select(action))
			{
				Game.setState(5);
			}
		}
		if (phase == 2)
		{
			Menu.paintPortal(MathUtil.graphics);
			// The scroll arrow is drawn only while the menu can scroll.
			if (Menu.getScrollState() != 0)
			{
				sprites[6].drawFrame(MathUtil.graphics, 301, 275, 225, 0);
			}
		}
		if (phase == 4)
		{
			Menu.setActive(false);
		}
		if (phase == 5)
		{
			Menu.setActive(true);
		}
	}

	public void dispatchTick(int phase)
	{
		if (phase == 0)
		{
			enterRace();
		}
		if (phase == 1)
		{
			updateRace();
		}
		if (phase == 2)
		{
			drawFrame4();
		}
		if (phase == 3)
		{
			exitRace();
		}
		if (phase == 5)
		{
			leaveScreen();
		}
	}

	public void enterRace()
	{
		if (eventArmed)
		{
			if (!eventDelayed)
			{
				// -1 keeps the demo countdown idle, since it only runs while above zero.
				eventCode = -1;
			}
			else if (player.phase == 1)
			{
			}
		}
		initLayout(0, -1, false, 1, 0);
		// A frozen race stays frozen when returning from state 32 and is unfrozen otherwise.
		if (screenType != 32)
		{
			s_frozen = false;
		}
		isFull = false;
		s_inputBlocked = false;
		s_resetCount = 0;
		s_inputConsumed = false;
	}

	public void exitRace()
	{
		if (cameraZ == 32 || cameraY == 32)
		{
			// Leaving the race to or from state 32 paints one last frame, and any failure while
			// painting is ignored.
			try
			{
				setOffscreenTarget();
				drawFrame4();
				clearGraphicsTarget();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	public void updateRace()
	{
		// Game type 3 stays in the race until slow motion runs out and then flags time up. Other
		// types, except 7, go to state 36 at once.
		if (boardDirty && cameraY == 29 && gameMode != 7)
		{
			GameLoader.startNavTimer(1102, 5000);
			if (gameMode != 3)
			{
				Game.setState(36);
			}
			else if (s_slowMotionTimer <= 0)
			{
				s_timeUp = true;
				Game.setState(36);
			}
		}
		else if (isFull)
		{
			Game.stopAllSounds();
			GameLoader.releaseBanner(87);
			GameLoader.releaseBanner(88);
			if (s_pendingScreen != 0)
			{
				// The pending screen is used once and cleared, and screen 21 also turns tournament
				// mode on. Without a pending screen, the in-game menu opens at screen 5.
				if (s_pendingScreen == 21)
				{
					alertPending = true;
				}
				activeCode = s_pendingScreen;
				s_pendingScreen = 0;
			}
			else
			{
				activeCode = 5;
			}
			activeCodes = LAYOUT_LIST;
			Game.setState(2);
		}
		if (eventArmed && eventCode > 0)
		{
			eventCode -= MathUtil.frameDelta;
			if (eventCode <= 0)
			{
				cancelEntry(10);
			}
		}
		handleRaceKeys();
		if (s_slowMotionTimer > 0)
		{
			s_slowMotionTimer -= frameDelta;
			if (s_slowMotionTimer <= 0)
			{
				s_slowMotionTimer = 0;
				s_timeUp = true;
				s_timeDivisor = 0;
			}
			else
			{
				s_timeDivisor = 3;
			}
		}
		else
		{
			s_timeDivisor = 0;
		}
		// A forced divisor overrides slow motion for this one frame and is then cleared.
		if (s_forcedTimeDivisor != 0)
		{
			s_timeDivisor = s_forcedTimeDivisor;
			s_forcedTimeDivisor = 0;
		}
		// slow motion divides the frame time
		if (s_timeDivisor != 0)
		{
			// This is integer division, so a 50 ms frame at divisor 3 becomes 16 ms. frameDelta is
			// divided too, so timers below run slow; the demo timer above already used the full
			// delta.
			frameDelta /= s_timeDivisor;
			MathUtil.frameDelta /= s_timeDivisor;
		}
		if (!s_frozen)
		{
			if (s_timeDivisor != 3 && !player.dead)
			{
				s_slowEffect = false;
			}
			else
			{
				s_slowEffect = true;
			}
			if (s_cameraPull > 0)
			{
				s_cameraPull -= fromFixed(50 * frameDelta);
				if (s_cameraPull < 0)
				{
					s_cameraPull = 0;
				}
			}
			// Messages do not time out while slow motion (divisor 3) is on.
			if (s_timeDivisor != 3 && s_messageTime > 0)
			{
				s_messageTime -= MathUtil.frameDelta;
				if (s_messageTime <= 0)
				{
					s_messageId = -1;
				}
			}
			Car.updateAll(toSeconds(frameDelta));
			StageManager.updateStep();
			updateState();
			Car.advanceScheduled(toSeconds(frameDelta));
			Hud.updateMarkers();
			GameLoader.updateHealth(toSeconds(frameDelta));
		}
		updateEffects();
		// Each pending step changes top speed by 100 once the player is on a later segment than
		// the one recorded. The count moves toward zero, and the marker is cleared when it gets
		// there. After a lap wraps to low segments, steps wait until the stored segment is passed
		// again.
		if (maxLaps > 0 && player.segment > subPhase)
		{
			iconCount += 100;
			// Gear bands split -topSpeed..topSpeed evenly. A top speed of 1000 with 4 gears gives
			// a step of 500 and an offset of -750, the centre of the first band. gearCount must
			// not be 0.
			s_gearStep = iconCount * 2 / s_gearCount;
			s_gearOffset = -iconCount + s_gearStep / 2;
			maxLaps--;
			if (maxLaps != 0)
			{
				subPhase = player.segment;
			}
			else
			{
				subPhase = 0;
			}
		}
		if (maxLaps < 0 && player.segment > subPhase)
		{
			iconCount -= 100;
			s_gearStep = iconCount * 2 / s_gearCount;
			s_gearOffset = -iconCount + s_gearStep / 2;
			maxLaps++;
			if (maxLaps != 0)
			{
				subPhase = player.segment;
			}
			else
			{
				subPhase = 0;
			}
		}
		// In the finish sound sequence, sound 26 starts when the delay reaches 3. Once the delay
		// is 0 and 26 has ended, sound 11 plays and the phase moves to 2. When 11 and 10 are both
		// silent, a random track from 1 to 5 starts and the phase is set back to -1.
		if (s_finishPhase == 1 && s_finishDelay == 3)
		{
			cancelEntry(26);
		}
		if (s_finishPhase == 1 && s_finishDelay == 0)
		{
			if (!SoundManager.isPlaying(26) && cameraY == 29)
			{
				cancelEntry(11);
				s_finishPhase = 2;
			}
		}
		else if (s_finishPhase == 2 && !SoundManager.isPlaying(11) && !SoundManager.isPlaying(10) && cameraY == 29)
		{
			Game.stopAllSounds();
			activeEffect = MathUtil.random(1, 5);
			if (cameraY != 32)
			{
				Game.playMusic(activeEffect, false);
			}
			s_finishPhase = -1;
			s_finishDelay = 0;
		}
		// The delay drops by one per frame after the checks above, so the test for 3 fires on
		// exactly one frame.
		if (s_finishDelay > 0)
		{
			s_finishDelay--;
		}
		// The camera follows the player, eases the view with its speed and projects the road and
		// the cars for this frame.
		syncScroll();
		GameLoader.updateCameraPosition(toSeconds(frameDelta));
		RaceScreen.computeSegments();
		RaceScreen.updateWater();
	}

	void paintRaceFrame()
	{
		setOffscreenTarget();
		if (screenType != 30)
		{
			drawFrame4();
		}
		else
		{
			paintIntro();
		}
		clearGraphicsTarget();
	}

	void paintOverlayText()
	{
		// Frames are counted outside states 32 to 35 even while suspended; only the drawing is
		// skipped.
		if (GameScreen.cameraY < 32 || GameScreen.cameraY >= 36)
		{
			s_frameCount++;
		}
		if (MathUtil.suspended)
		{
			return;
		}
		if (s_overlayText != null && s_overlayText.length() > 0)
		{
			// A black bar one font line tall sits behind the text, on the top line or on the line
			// below it.
			if (s_overlayBelow)
			{
				s_overlayY = MathUtil.getFont().getHeight();
			}
			else
			{
				s_overlayY = 0;
			}
			MathUtil.setRgb(0, 0, 0);
			Game.fillRect(0, s_overlayY, getWidth(), MathUtil.getFont().getHeight());
			MathUtil.setRgb(255, 255, 255);
			MathUtil.drawString(s_overlayText, 1, s_overlayY, 20);
		}
	}

	public void handleRaceKeys()
	{
		// Keys act only in states 28 and 29.
		if (cameraY != 29 && cameraY != 28)
		{
			return;
		}
		boolean firstPressed = MathUtil.isKeyPressed(18);
		boolean secondPressed = MathUtil.isKeyPressed(17);
		boolean thirdHeld = MathUtil.isKeyDown(19);
		if (firstPressed || thirdHeld || secondPressed)
		{
			// Each flag is passed on its own, so enterScreen also receives false for keys that
			// were not pressed; once the first call has asked for the pause state, the others
			// return at once.
			enterScreen(firstPressed);
			enterScreen(secondPressed);
			enterScreen(thirdHeld);
		}
	}

	public void dispatchPhase(int phase)
	{
		if (phase == 0)
		{
			enterIntro();
		}
		if (phase == 1)
		{
			updateRaceIntro();
		}
		if (phase == 2)
		{
			paintIntro();
		}
		if (phase == 3)
		{
			exitIntro();
		}
		if (phase == 4)
		{
			resumeIntro();
		}
	}

	public void enterIntro()
	{
		cancelEntry(32);
		Car.resetScheduled();
		GameLoader.resetNavState();
		StageManager.resetPhase();
		StageManager.setSpriteVisible(45);
		initLayout(0, -1, false, 1, 0);
		s_showHud = false;
		s_allowInput = false;
		resetCountdown();
	}

	public void exitIntro()
	{
		Game.stopSound(32);
		if (cameraZ == 32)
		{
		}
		if (cameraZ == 31)
		{
			s_showHud = true;
			s_allowInput = true;
			s_slowEffect = false;
			MathUtil.clearKeys();
			s_bonusCount = 0;
			s_bonusTimer = 0;
			player.recoveryTimer = 12000;
			helperActor.active = false;
		}
	}

	public void updateRaceIntro()
	{
		StageManager.activateStage(45, MathUtil.frameDelta);
		updateCamera(toSeconds(frameDelta));
		objectOrder -= frameDelta;
		if (objectOrder <= 0)
		{
			bossActor.active = false;
			hasTimer = false;
			// Game type 6 goes straight to state 29; the others pass through 31 first.
			if (gameMode == 6)
			{
				Game.setState(29);
			}
			else
			{
				Game.setState(31);
			}
			bonusPending = false;
		}
		else if (gameState == 1 && MathUtil.isKeyDown(18))
		{
			enterScreen(true);
		}
		StageManager.updateStep();
		s_slowEffect = false;
	}

	public void updateCamera(int delta)
	{
		Car.updateAll(delta);
		// The player is held still during the intro: its speed is zeroed after the cars' step.
		player.speed = 0;
		updateMarkers();
		syncScroll();
		Car.advanceScheduled(delta);
		RaceScreen.computeSegments();
		RaceScreen.updateWater();
	}

	public void paintIntro()
	{
		// The frame is opened and closed here only when state 32 is involved.
		if (cameraZ == 32 || cameraY == 32)
		{
			setOffscreenTarget();
		}
		drawFrame4();
		StageManager.refreshStage(45, false);
		drawIndexedElementAt(1108, 45, 2, 0, 0);
		drawIndexedElementAt(1109, 45, 3, 0, 0);
		drawIndexedElementAt(1110, 45, 4, 0, 0);
		if (cameraZ == 32 || cameraY == 32)
		{
			clearGraphicsTarget();
		}
	}

	void resetCountdown()
	{
		s_countdownStep = 0;
		s_introDone = false;
		s_countdownTimer = Timing.COUNTDOWN_TIME;
	}

	void resumeIntro()
	{
		leaveScreen();
	}

	public void dispatchStart(int phase)
	{
		if (phase == 0)
		{
			enterFinish();
		}
		if (phase == 1)
		{
			updateFinish();
		}
		if (phase == 2)
		{
			paintFinish();
		}
		if (phase == 3)
		{
			exitFinish();
		}
	}

	public void enterFinish()
	{
		if (!eventArmed)
		{
			s_resultTimer = 1500;
		}
		else
		{
			s_resultTimer = 0;
		}
		Game.setSoftKeys(-1, -1, false);
		needsRedraw = true;
		Game.stopSound(activeEffect);
		hasBonus = RaceLogic.updateRaceStatus();
		RaceLogic.markVisitedTrack();
		if (gameMode != 6)
		{
			cancelEntry(13);
		}
	}

	public void exitFinish()
	{
	}

	public void updateFinish()
	{
		// The player is put on autopilot with input cleared, and updateRace still runs so the race
		// keeps moving behind the results.
		player.inputState = 0;
		player.slideAccel = 0;
		updateRace();
		s_resultTimer += MathUtil.frameDelta;
		// This reads as (stopped and over 2000 ms) or over 5000 ms. When results can't be skipped
		// the timer starts at 1500, so a stopped car leaves after 500 ms and any car after 3500
		// ms.
		if (player.speed == 0 && s_resultTimer > 2000 || s_resultTimer > 5000)
		{
			if (hasBonus)
			{
				Game.setState(11);
			}
			else
			{
				Game.setState(12);
			}
		}
	}

	public void paintFinish()
	{
		if (cameraZ == 32 || cameraY == 32)
		{
			setOffscreenTarget();
		}
		drawFrame4();
		if (cameraZ == 32 || cameraY == 32)
		{
			clearGraphicsTarget();
		}
	}

	public void dispatchCombat(int phase)
	{
		if (phase == 0)
		{
			enterRespawn();
		}
		if (phase == 1)
		{
			updateRespawn();
		}
		if (phase == 2)
		{
			paintRespawn();
		}
		if (phase == 3)
		{
			exitRespawn();
		}
	}

	public void enterRespawn()
	{
		// 31 is also entered straight from the race when the wrecked player has no one to revive
		// it, so the countdown starts here.
		resetCountdown();
	}

	public void exitRespawn()
	{
	}

	public void updateRespawn()
	{
		s_countdownTimer -= frameDelta;
		if (s_countdownTimer < 0)
		{
			// each track object takes 7 ints: type first, state last
			for (int i = 0; i < frameMatrix[currentLayer][cellLevel]; i++)
			{
				// Objects of type 9 get state 3 on respawn, except in game type 10.
				if (gameMode != 10 && frameTableB[currentLayer][cellLevel][i * 7 + 0] == 9)
				{
					frameTableB[currentLayer][cellLevel][i * 7 + 6] = 3;
				}
			}
			// The player restarts in the middle of its own half of the road (iconCount is the road
			// half width); a lateral of exactly 0 takes the negative side.
			if (s_keepSpeed)
			{
				if (player.lateral > 0)
				{
					player.resetStart(player.lap, player.segment, player.lane, iconCount / 2, 0);
				}
				else
				{
					player.resetStart(player.lap, player.segment, player.lane, -iconCount / 2, 0);
				}
			}
			else
			{
				player.resetStart(player.lap, player.segment, player.lane, 0, 0);
			}
			player.setSpeed(256);
			lineY = player.lateral;
			player.dead2 = false;
			player.dead = false;
			player.recoverTime = 0;
			player.damage = 0;
			s_curveState = 0;
			Car.resetScheduled();
			for (int i = 0; i < actors.length; i++)
			{
				// Active type-1 cars that are not boosting restart at speed 1024.
				if (actors[i].mode == 1 && actors[i].active && !actors[i].dead)
				{
					actors[i].setSpeed(1024);
				}
			}
			if (s_hideCompanion)
			{
				s_companion.active = false;
			}
			MathUtil.clearKeys();
			Game.setState(29);
		}
	}

	public void paintRespawn()
	{
		MathUtil.setColor(0);
		Game.setClip(0, 0, Screen.width, Screen.height);
		MathUtil.fillRect(0, 0, Screen.width, Screen.height);
		StageManager.refreshStage(4, false);
	}

	public void dispatchMenu(int phase)
	{
		if (phase == 0)
		{
			enterPauseMenu();
		}
		if (phase == 1)
		{
			handleSelect();
		}
		if (phase == 2)
		{
			drawBoard();
		}
		if (phase == 3)
		{
			pauseBriefly();
		}
	}

	public void enterPauseMenu()
	{
		cancelEntry(10);
		StageManager.copyStageScript(34);
		s_buildingMenu = true;
		drawPage(34, false);
		if (s_extendedPause)
		{
			GameLoader.applyIntArray(4, commandIdsA);
		}
		else
		{
			GameLoader.applyIntArray(4, commandIdsB);
		}
		renderFrame(4, 34, 2, 1, 0, 4);
		Game.setSoftKeys(2, 1, false);
		// In tournament play (except game type 7) items 3 to 6 are enabled, while items 7 and 8
		// are enabled only when World reports 0 or 1 unlocked.
		if (alertPending && gameMode != 7)
		{
			StageManager.setFlag(34, 3, 10, true);
			StageManager.setFlag(34, 4, 10, true);
			StageManager.setFlag(34, 5, 10, true);
			StageManager.setFlag(34, 6, 10, true);
			for (int i = 0; i < 2; i++)
			{
				StageManager.setFlag(34, 7 + i, 10, false);
				if (abPairBytes[i] == 1)
				{
					StageManager.setFlag(34, 7 + i, 10, true);
				}
			}
		}
		else
		{
			StageManager.setFlag(34, 3, 10, false);
			StageManager.setFlag(34, 4, 10, false);
			StageManager.setFlag(34, 5, 10, false);
			StageManager.setFlag(34, 6, 10, false);
			StageManager.setFlag(34, 7, 10, false);
			StageManager.setFlag(34, 8, 10, false);
		}
		s_buildingMenu = false;
		if (Audio.isPlaying(activeEffect))
		{
			Game.stopSound(activeEffect);
		}
		try
		{
			// This paints the race once so the screen behind the menu is current, and any
			// exception is ignored.
			paintRaceFrame();
		}
		catch (Exception ignored)
		{
		}
		if (screenType == 30)
		{
			bonusPending = true;
		}
	}
     public static int abCubeLevel;
      static byte[] cellTypes;
      static int baseValue;
    public static boolean busy2;
    public static boolean needsRedraw2;

    /**
     * keyStates[4] keeps the cursor position here; enterScreen resets it to 0.
     */
    public void pauseBriefly() {
        keyStates[4] = cursor;
        clearSlot(6);
        try {
            Thread.sleep(150);
        } catch (Exception e) { }
    }

    public void handleSelect()
    {
        StageManager.updateStep();
        StageManager.handleSelection(34);
        drawHints();
        if (gameState == 1) {
            if (RaceScreen.isKeyPressed(keysFire)) {
                cancelEntry(10);
                // the upper bits of a cell flag are markers, the low 28 bits hold the item id
                switch (cellFlags[cursor] & 0xFFFFFFF) { case 1036:
                    pendingAction2 = 0;
                    Game.setState(15);
                    break;
                case 1035:
                    pendingAction2 = 1;
                    Game.setState(15);
                    break;
                case 1034:
                    pendingAction2 = 2;
                    Game.setState(15);
                    break;
                case 1029:
                    // Going back to screen 30 always raises bonusPending first, on both the item
                    // path and the back-key path.
                    if (targetScreen==30)
                        bonusPending = true;

                    Game.setState(targetScreen);
                    break;
                case 1028:
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) { }
                    RaceLogic.openSupportUrl();
                    break;
                case 1031:
                    Game.setState(33);
                    break;
                default:
                    break;
                }

            }
            else if (RaceScreen.isKeyPressed(backKeys)) {
                if (targetScreen==30)
                    bonusPending = true;
                Game.setState(targetScreen);
            }
        }
    }
    public void drawBoard()
    {
        if(needsRedraw2||MathUtil.forceRedraw)
        {
            setPageMode(34);
            drawIndexedElementAt(1027, 34, 0, 0, 0);
            if ((alertPending) && (gameMode!= 7))
            {
                for (int i = 0; i < 2; i++) {
                    drawStringElement(buildStatText(cellRow, cellCol, i, true), 34, 9 + i, 0, 0);
                }
            }
            needsRedraw2=false;
        }
    }
    public void drawHints()
    {
        StageManager.setFlag(34, 11, 10, true);
        StageManager.setFlag(34, 12, 10, true);

    }

    void leaveScreen() {
       enterScreen(false);
    }

    void enterScreen(boolean flag) {
        // Screen 32 is the one this method requests at the end. Returning when either side is
        // already 32 keeps it from being entered on top of itself, and leaves targetScreen
        // untouched.
        if ((cameraZ == 32) || (cameraY == 32)) {
            return;
        }
        // Clears the cursor position that pauseBriefly stores.
        keyStates[4] = 0;
        // targetScreen is where handleSelect returns on back or on item 1029. It defaults to the
        // previous screen and is forced to 28 or 30 below.
        targetScreen = cameraY;
        if (cameraZ == 28) {
            if (gameMode == 9) {
              phase = 0;
              setIntroPhase();
            } else if (gameMode == 7) {
              phase = 3;
            } else {
            phase = 1;
            enterPlayPhase();
            }
            targetScreen = 28;
        }
        if (cameraZ == 30) {
            targetScreen = 30;
        }
        inPauseMenu = true;
        RaceScreen.stopAllSounds();
        if (flag) {
        SoundManager.resetIdle();
          int perm = 10;
          requestEntry(perm, true);
        }
        Game.setState(32);
    }

    public void runStepA(int step)
    {
        if(step==0) {
            stepA0();
        }
        if(step==1) {
            handleOptions();
        }
        if(step==2) {
            drawOptions();
        }
        if(step==3) {
            delayThenLoad();
        }
        if(step==5) {
            SoundManager.resetIdle();
        }
    }

    public void stepA0() {
        GameLoader.applyIntArray(5, SOUND_IDS);
        int pageIdx = 5;
        int i = 35;
        int x = 2;
        int y = 1;
        int direction = 0;
        int flag = 4;
        renderFrame(pageIdx, i, x, y, direction, flag);

        int perm = 2;
        boolean flip = false;
        RaceScreen.setSoftKeys(perm, y, flip);
        MathUtil.clearKeys();
    }


    public void delayThenLoad() {
        try {
            Thread.sleep(400);
        } catch (Exception e) { }
        int index = 0;
        GameLoader.loadSoundGroup(index);
    }

    public void handleOptions()
    {
        StageManager.updateStep();
        int g = 0;
        if (gameState == 1) {
             if (RaceScreen.isKeyPressed(keysFire)) {
                switch (cellFlags[cursor] & 0xFFFFFFF) { case 1030:
                    int perm = 10;
                    requestEntry(perm, true);
                    Game.setState(34);
                    break;
                case 2068:
                    optionA = !optionA;
                    if (optionA) {
                        RaceScreen.stopAllSounds();
                        perm = 10;
                        requestEntry(perm, true);

                    }
                    break;
                case 2069:
                    imagesLoaded = !imagesLoaded;
                    if (!imagesLoaded) {
                        if (optionA) {
                            g = 1;
                        }
                        RaceScreen.stopAllSounds();

                    }
                    else
                    {
                        if (optionA) {
                            g = 1;
                        }
                        RaceScreen.playMusic(6,false);
                    }
                    break;
                case 2078:
                    perm = 10;
                    requestEntry(perm, true);
                    boardWrap = !boardWrap;
                    busy = true;
                    RaceScreen.clearKeys();
                    // The view is refreshed only when not crashed; busy and the cleared keys apply
                    // either way.
                    if(!isCrashed)
                        saveGameState();
                    break;

                }
            } else if (RaceScreen.isKeyPressed(backKeys)) {
                int perm = 9;
                cancelEntry(perm);
                Game.setState(32);
            }
             updateOptionMarks();
        }
        // g is set only when imagesLoaded was toggled while optionA was on.
        if (g != 0) {
            // the layer is animated as if the first option were off
            boolean flag = optionA;
            // optionA must be restored right after the call, or the toggle state would be lost.
            optionA = false;
            StageManager.handleSelection(35);
            optionA = flag;
        }
        else StageManager.handleSelection(35);
    }

    public void drawOptions()
    {
        if(needsRedraw2||MathUtil.forceRedraw)
        {
            setPageMode(35);
            drawIndexedElementAt(2243, 35, 1, 0, 0);
            short h = StageManager.getValue(35, 2, 9);
            short h2 = StageManager.getValue(35, 2, 10);
            // Scrolls the list up by whole rows. Example: row height 20, gap 4 and menuPage 2 give
            // y = -48.
            int y = -(menuPage * (h + h2));
            int x = 0;
            // Only the rows from menuPage to menuPage + visibleCount - 1 are drawn.
            for (int i = menuPage; i < menuPage + visibleCount; i++) {
                // cellData rows are grouped five per itemCount2 step. Example: itemCount2 3 and i
                // 1 give row 16, whose column 3 sets the option's attribute 3.
                int j = i + itemCount2 * 5;
                switch (cellFlags[i] & 0xFFFFFFF) { case 2068:
                    StageManager.setValue(35, 3, 3, cellData[j][3]);
                    drawIndexedElementAt(optionA ? 2070 : 2071, 35, 3, x, y);
                    break;
                case 2069:
                    StageManager.setValue(35, 4, 3, cellData[j][3]);
                    drawIndexedElementAt(imagesLoaded ? 2070 : 2071, 35, 4, x, y);
                    break;
                case 2078:
                    StageManager.setValue(35, 5, 3, cellData[j][3]);
                    drawIndexedElementAt(boardWrap ? 2072 : 2073, 35, 5, x, y);
                    break;

                }
            }
            needsRedraw2=false;
        }

    }

    void updateOptionMarks()
    {
        // All three marks are cleared first, so at most one option, the one under the cursor, ends
        // up marked.
        StageManager.setValue(35, 3, 8, 0);
        StageManager.setValue(35, 4, 8, 0);
        StageManager.setValue(35, 5, 8, 0);
        if ((cellFlags[cursor] & 0xFFFFFFF) == 2068)
            StageManager.setValue(35, 3, 8, 1);
        else if ((cellFlags[cursor] & 0xFFFFFFF) == 2069)
            StageManager.setValue(35, 4, 8, 1);
        else if ((cellFlags[cursor] & 0xFFFFFFF) == 2078)
            StageManager.setValue(35, 5, 8, 1);
    }

    public void runStepB(int step)
    {
        if(step==0) {
            stepB0();
        }
        if(step==1) {
            updateLevelSelect();
        }
        if(step==2) {
            drawLevelSelect();
        }
        if(step==3) {
            stepB3();
        }
    }

    public void stepB0() {
        StageManager.resetPhase();
        int screenId = 38;
        StageManager.setSpriteVisible(screenId);
        int a=-1;
        // One slot per level pair, 16 here.
        clearSlots(a, LEVEL_TABLE.length >> 1, false);

        boolean doClear = false;
        int j = 1;

        RaceScreen.setSoftKeys(a, j, doClear);
        updateLevelArrows();
        cursor = 0;
        MathUtil.clearKeys();
    }

    public void stepB3() {}

    public void updateLevelSelect() {
        StageManager.updateStep();

        StageManager.activateStage(38, frameDelta);

        if (gameState == 1) {
            updateLevelArrows();
            StageManager.handleCursorInput();
            if (RaceScreen.isKeyPressed(backKeys)) {
                Game.setState(screenType);
            }
        }
    }

    public void drawLevelSelect() {
        setPageMode(38);
        drawIndexedElement(2244, 38, 3);
        // LEVEL_TABLE holds pairs: an icon id and an optional label id (-1 for none)
        if (LEVEL_TABLE[(cursor << 1) + 1] != -1) {
            drawIndexedElement(LEVEL_TABLE[(cursor << 1) + 1], 38, 2);
        }
        RaceLogic.drawMessage(LEVEL_TABLE[cursor << 1], 38, 1, 0, 0);
        // Shown 1-based, e.g. "3/16" for cursor 2.
        drawStringElement("" + (cursor + 1) + "/" + (LEVEL_TABLE.length >> 1), 38, 6, 0, 0);
    }

    public void updateLevelArrows() {
        int screen = 38;
        StageManager.setFlag(screen, 4, 10, true);
        StageManager.setFlag(screen, 5, 10, true);
        if (cursor == 0) {
            StageManager.setFlag(screen, 4, 10, false);
        } else if (cursor == itemCount2 - 1) {
            StageManager.setFlag(screen, 5, 10, false);
        }
    }

    public void runLoadStep(int step)
    {
        switch (step) { case 0:

            MathUtil.setEncoding("UTF-8");

            images = new Image[1];
            sprites = new Sprite[74];
            RaceLogic.initKeyMap();
            RaceScreen.init();

              busy2 = false;
              optionA = false;
              imagesLoaded = false;
              playerCount = ZERO_ARRAY[0];
              CityMapUtil.initMap();
              GameLoader.resetGameState();
            break;
        case 4:
        {
            busy2=false;
            break;
        }
        case 5:
        {
            busy2=true;
            break;
        }
        case 2:
        {
            MathUtil.setColor(0);
            RaceScreen.setClip(0, 0, screenWidth, screenHeight);
            break;
        }
        case 1:
        {
            Game.setState(1);
            break;
        }
    }
    }
    public void runDrawStep(int step)
    {
        switch (step) {
            case 0: loadScreenAssets(); break;
            case 1: updateTimers(); break;
            case 2: drawTextPanel(); break;
            case 3: unloadScreen(); break;
            case 5: closeScreen(); break;
            default: break;
        }
    }
    public void loadScreenAssets()
    {
        // The layer from resource "/9" is created only once and only for screen type 1. Any open
        // resource is closed before "/9" is opened.
        if(buttonSprites[0]==null&&screenType== 1)
        {
            MathUtil.closePack();
            MathUtil.openPack("/9");
            buttonSprites[0]=this.createLayer(0, -1, false, false);

            MathUtil.closePack();
        }
        if (activeCodes == LAYOUT_LIST)
          activeEffect = -1;
        bonusPending=true;
        StageManager.resetPhase();
        layoutPanels();
        clearPanels();
        if (screenType == 1)
            StageManager.setFlag(47, 92, 6, true);
        if(screenType == 3)
        {
            StageManager.setFlag(12, 4,10,true);
            StageManager.setFlag(12, 3,10,false);
        }
        drawPage(12, false);
        drawLayoutHeader();
        RaceScreen.setSoftKeys(-1, -1, false);
        GameLoader.initLoadingQueue();
        MathUtil.setRenderMode(1);
        isTimeout=false;
        isStarted=false;
        if( activeCodes == LAYOUT_LIST )
        {
            if(buttonSprites[2]==null)
            {
                MathUtil.openPack( "/9" );
                buttonSprites[2]=createLayer(2, -1, false, false );
                MathUtil.closePack();
            }

        }
    }
    public void unloadScreen() {
        if (activeCodes == LAYOUT_GRID) {
          activeEffect = -1;
          RaceScreen.stopAllSounds();
          try {
              Thread.sleep(700);
          } catch (Exception e) { }
          SoundManager.unload(0);
        }
        else if (activeCodes == LAYOUT_LIST) {
              RaceScreen.playMusic(0, false);

        }
        MathUtil.setRenderMode(-1);
        if ((activeCodes == LAYOUT_GRID) && (buttonSprites[2] != null))
        {
        buttonSprites[2].release();
        buttonSprites[2] = null;
        }

        activeCodes = NO_SCREEN;
    }

    public void updateTimers() {
        // While the application is in the background on screen 2, the whole update is skipped, so
        // loading does not advance.
        if (!UiApplication.getApplication().isForeground()&&cameraY==2) {
            return;
        }
     // abCubeLevel is a delay counted down in frameDelta units, and no animation or loading runs
     // while it is above 0. Example: 300 with frameDelta 50 holds for 6 frames.
     if (abCubeLevel > 0) {
          abCubeLevel -= frameDelta;
          return;
      }

        StageManager.updateStep();
        StageManager.activateStage(12, frameDelta);
        if (gameState == 1) {
            GameLoader.runLoadingTick();
            clearTextRows();
            if (GameLoader.consumeStartFlag()) {
                fullScreen = true;
                // activeCode is used once as the destination and then cleared to -1.
                Game.setState(activeCode);
                activeCode = -1;
            }
        }
    }

    public void clearPanels() {
        int a=12;
        StageManager.setFlag(a, 15, 10, false);
        StageManager.setFlag(a, 16, 10, false);
        StageManager.setFlag(a, 17, 10, false);
        StageManager.setFlag(a, 18, 10, false);

    }

    public void drawLayoutHeader() {
        setOffscreenTarget();

        if (activeCodes != LAYOUT_PLAIN) {
          int el1 = RaceLogic.getRecordFieldA(gameMode);
          int el0 = RaceLogic.getRecordFieldB(gameMode);

           if (activeCodes == LAYOUT_GRID) {
            drawIndexedElement(RaceLogic.getLayerLabel(currentLayer), 12, 0x27);
          }

          drawIndexedElementAt(el1, 12, 40, 0, 0);

           RaceLogic.drawMessage(el0, 12, 41, 0, 0);

        }

        clearGraphicsTarget();
    }

    public void drawTextPanel() {
      if ((activeCodes == LAYOUT_GRID) || (activeCodes == LAYOUT_LIST)) {
        for (int k = 0; k < pages[12].length; k++) {
          dispatchElementAt(12, k);
        }
      }


        setOffscreenTarget();
        // number of the 18 progress cells that are filled
        int a = GameLoader.getProgressPercent() * 18 / 100;

        // Only 18 cells exist (elements 21 to 38), so progress must stay within 0..100. Each pass
        // overdraws a wider bar, from cell 21 to cell i plus half a frame. The last pass leaves
        // the bar reaching cell a - 1, and nothing is drawn while a is 0 or 1.
        for (int i = 0; i < a; i++) {
          if (i > 0) {
            MathUtil.setColor(0xFFFFFF);
            if (activeCodes == LAYOUT_PLAIN) {

                MathUtil.fillRect(StageManager.getScriptValue(12, 21, 2), boostLevel - 3, StageManager.getScriptValue(12, 21 + i, 2) - StageManager.getScriptValue(12, 21, 2) + buttonSprites[6].frameWidth(278) / 2, 5);
            } else
            {
                MathUtil.fillRect(StageManager.getScriptValue(12, 21, 2), StageManager.getScriptValue(12, 21, 3) - 3, StageManager.getScriptValue(12, 21 + i, 2) - StageManager.getScriptValue(12, 21, 2) + buttonSprites[6].frameWidth(278) / 2, 5);
            }
        }
        }

      clearGraphicsTarget();
        setPageMode(12);

      if ((activeCodes == LAYOUT_GRID) || (activeCodes == LAYOUT_LIST)) {
        int el1 = RaceLogic.getRecordFieldA(gameMode);
        int el0 = RaceLogic.getRecordFieldB(gameMode);

        if (activeCodes == LAYOUT_GRID) {
          drawIndexedElement(RaceLogic.getLayerLabel(currentLayer), 12, 0x27);
        }

        drawIndexedElementAt(el1, 12, 40, 0, 0);

        RaceLogic.drawMessage(el0, 12, 41, 0, 0);
      }

        // textPos must lie within 0..bonusScore - 1 before it indexes activeCodes. Outside that
        // range no text is drawn at all.
        if ((activeCodes != null) && (textPos >= 0) && (textPos < bonusScore) && (activeCodes[textPos] == 94)) {
            // blinks roughly twice a second
            if ((System.currentTimeMillis() & 0x200) != 0L)
                drawIndexedElementAt(1103, 12, 11, 0, 0);
        }
        else if (textPos < bonusScore) {
            textBuffer.delete(0, textBuffer.length());

            textBuffer.append(MathUtil.getString(2));
            RaceScreen.formatProgress(textBuffer, GameLoader.getProgressPercent());
            if(activeCodes == LAYOUT_PLAIN)
                drawTextElement(textBuffer, 12, 13);
            else
                drawTextElement(textBuffer, 12, 12);

        }
    }


    public void layoutPanels() {
        int el = 12, k0 = 10;
        StageManager.copyStageScript(el);

        int h, w;
        int k = 18;
        for (int i = 0; i < k; i++) {
            StageManager.setFlag(el, 21 + i, k0, false);
        }
         StageManager.setFlag(el, 7, k0, true);

        if (activeCodes == LAYOUT_PLAIN)
        {
            StageManager.setFlag(el, 6, k0, false);
            StageManager.setFlag(el, 8, k0, false);
            StageManager.setFlag(el, 9, k0, false);
            StageManager.setFlag(el, 0, 11, false);
            StageManager.setFlag(el, 10, k0, false);
            StageManager.setFlag(el, 3, k0, true);
            StageManager.setFlag(el, 7, k0, false);
            // shift the text, the bar and the progress cells down by the offset of element 43
            h = StageManager.getScriptValue(el, 43, 6);
            w = h;
            h += StageManager.getScriptValue(el, 13, 3);
            StageManager.setValue(el, 13, 3,h);
            h = StageManager.getScriptValue(el, 10, 3);
            StageManager.setValue(el, 10, 3,h + w);
            for (int i = 0; i < k; i++) {
                h = StageManager.getScriptValue(el, 21 + i, 3);
                StageManager.setValue(el, 21 + i, 3,h + w);
            }
            // After the loop h holds the shifted y of the last progress cell (element 38).
            // Example: offset 10 and a cell y of 100 give boostLevel 110, and drawTextPanel draws
            // the plain-layout bar at 107.
            h += w;
            boostLevel = h;

        } else {
            StageManager.setFlag(el, 9, k0, false);
            StageManager.setFlag(el, 10, k0, false);
            if (activeCodes == LAYOUT_LIST) {
              StageManager.setFlag(el, 2, 11, true);

                   StageManager.setFlag(el, 5, k0, false);
                   StageManager.setFlag(el, 6, k0, false);
                   StageManager.setFlag(el, 7, k0, false);

            }
            else if (activeCodes == LAYOUT_GRID) {
                setOffscreenTarget();

                      StageManager.setFlag(el, 1, 11, true);
                      StageManager.setFlag(el, 6, k0, true);
            }
              StageManager.setFlag(el, 8, k0, true);
              pickHintCode();
        }
    }

    public void clearTextRows() {
        // Each pass hides the previous cell and shows the current one, so only cell 21 + a - 1
        // stays visible. Example: progress 50 gives a = 9, leaving element 29 shown and 21 to 28
        // hidden. Below 6 percent a is 0 and no cell is touched.
        int a = GameLoader.getProgressPercent() * 18 / 100;

        for (int i = 0; i < a; i++) {
           int el = 12, k0 = 10;
           if (i > 0) {
              StageManager.setFlag(el, 21 + i - 1, k0, false);
          }
          StageManager.setFlag(el, 21 + i, k0, true);

        }
    }

    void pickHintCode() {
        hintCode = -1;

        if(hintCounter==1)
          hintCode = 2381 + MathUtil.random(0, 8);
        else
            hintCode = 2361 + MathUtil.random(0, 9);
      if(((cellRow == 0)&&(cellCol== 0)))
            hintCode=2360;

      // hintCounter starts at 0, so the first call takes the 2361 branch and only the second call
      // takes the 2381 branch; cell (0,0) overrides both.
      hintCounter++;
    }

    public void runUpdateStep(int step)
    {
        switch (step)
        {
            case 5: closeScreen(); break;
            case 3: resetSelection3(); break;
            case 0: prepareBoard(); break;
            case 1: handleBoardInput(); break;
            case 2: paintCarSelect(); break;
        }



    }

    public void computeVisibleCells() {
        if (screenType == 5) {
            // savedCell packs row * slotCount + col. Example: slotCount 6 and savedCell 14 give
            // row 2, col 2. It is used only when it is set and the count call returns more than 0.
            if ((savedCell != -1) && (CareerData.getRaceResult(6, slotCount - 1) > 0))
            {
                cellRow = (savedCell / slotCount);
                cellCol = (savedCell % slotCount);
            }
            else {
                cellRow = pickStartIndex();
                cellCol = findLastUnlocked(cellRow);
            }
        }
        // A cell of kind 1 narrows the board to the single item of that cell and sets disabled;
        // resetSelection3 clears it again. Otherwise every row is listed in order.
        if ((alertPending) && (GameProgress.getMode(cellRow, cellCol) == 1) &&
                (screenType!=25)) {
            if(((screenType == 18) || (screenType == 16)) && fromSave )
            {
              indexMap = new int[rowData.length];
              for( int tier = 0; tier < rowData.length; tier++ )
              indexMap[tier] = tier;
            }
            else {
              // With a one-entry map prepareBoard sets cursor to 0, the only valid index.
              indexMap = new int[1];
              indexMap[0] = GameProgress.getBaseValue(cellRow, cellCol);
              disabled = true;
            }
        }
        else {
            indexMap = new int[rowData.length];
            for (int tier = 0; tier < rowData.length; tier++)
                indexMap[tier] = tier;
        }
    }

    public void prepareBoard() {
        setOffscreenTarget();
        if ((alertPending) && ((screenType == 23) || (screenType == 19)))
            drawTeamInfoBackground();
        else {
            drawFrame2();
        }
        clearGraphicsTarget();

        computeVisibleCells();

        clearEffects();

        int pageIdx = 9;
        int k0 = 10;
        int b1 = 1;



        int k=3;
        int length = indexMap.length;

        resetSlots(pageIdx, length, k, false);
        StageManager.handleTileEvent(pageIdx, 21, 26, 28, 37);
        int el = 21;
        StageManager.setSpriteVisible(el);

        int perm = 2;
        boolean flag = false;
        RaceScreen.setSoftKeys(perm, b1, flag );

           // Screens 15 to 18 are reached from handleBoardInput, which stores the cursor in
           // keyStates[9] before switching to 16 or 18, so the selection survives the round trip.
           if ((screenType == 15) || (screenType == 16) || (screenType == 17) || (screenType == 18)) {
          cursor = keyStates[9];
        }
        else if ((alertPending) &&
                (GameProgress.getMode(cellRow, cellCol) == 1) &&
                (this.screenType!=25)) {
          cursor = 0;
        }
        else if(fromSave)
        {
                 cursor = currentTime;
        }

        else {
          cursor = activeIdx;
        }

        // Aligns the centre of element 25 on page 21 with element 4 on page 14. Example: attr 2 =
        // 40 and attr 5 = 60 give a = 70; with b = 120, layoutOffset is 50.
        int a = StageManager.getValue(el, 25, 2) + (StageManager.getValue(el, 25, 5) >> 1);
        int b = StageManager.getValue(14, 4, 2);
        int x = b - a;
        layoutOffset = x;

        GameLoader.resetTimer(GameLoader.applyOffset(cellTypes[indexMap[cursor]]));
    }

    public void resetSelection3() {
        disabled = false;
        cursorLocked = false;
    }
    static boolean hasInput;
    public void handleBoardInput()
    {
        StageManager.updateStep();
        GameLoader.advanceTimer(frameDelta);

        RaceLogic.refreshCache();
        int k = cursor;
        int el = 21;
        StageManager.handleSelection(el);
        scrollCars(k);
        // The timer restarts only when scrollMap actually moved the cursor, so holding still keeps
        // the running timer.
        if (cursor != k) {
          GameLoader.resetTimer(GameLoader.applyOffset(cellTypes[indexMap[cursor]]) );
        }
        updateArrows();
        checkDetailsKey();

        if (gameState == 1) {
          changeUpgrade();

            int selected = cursor;

            // A row in state 0 locks the cursor unless the board was opened from a save.
            if ((cellState[indexMap[selected]] == 0) && (!fromSave))
            {
               cursorLocked=true;
            }
            else
            {
                 cursorLocked=false;
            }

            if ((fromSave) && (MathUtil.isKeyPressed(18))) {
                GameLoader.returnToMenu();
                fromSave = false;
            }
            else if (RaceScreen.isKeyPressed(keysFire))
            {
              // Key 17 counts as fire but not as confirm, so it never starts a purchase on a row
              // whose state is 0.
              if ((cellState[indexMap[selected]] == 0) && (RaceScreen.isKeyPressed(KEYS_CONFIRM))) {
                // column 8 of a row holds its price
                if (availPoints < rowData[indexMap[selected]][8]) {
                  // Not enough points: the cursor is saved for the return, and screen 18 is shown
                  // with lastHint 1 instead of the purchase screen 16.
                  lastHint = 1;
                  keyStates[9] = cursor;
                  fullScreen = true;
                  refreshBoard();
                  cancelEntry(29);


                  Game.setState(18);
                } else {
                  int perm = 10;
                  requestEntry(perm, true);
                  pendingAction2 = 5;
                  pendingCell = indexMap[selected];
                  // pendingAction2 5 and pendingCell tell screen 16 what to buy; the cursor is
                  // saved in keyStates[9] for prepareBoard to restore.
                  keyStates[9] = cursor;
                  refreshBoard();
                  fullScreen = true;
                  Game.setState(16);
                }
              }
              else if (cellState[indexMap[selected]] == 1)
              {
            if((indexMap.length==1))
            {
            int perm = 10;
            requestEntry(perm, true);
            }
            activeIdx = indexMap[selected];
            if (alertPending)
            {
                if((fromSave)&&(RaceScreen.isKeyPressed(KEYS_CONFIRM)))
                {
                    GameLoader.returnToMenu();
                     fromSave = false;
                }
                else {
                    carCount = selected;
                    // The race loader gives the player baseValue (GameLoader step 64): the car chosen here.
                    baseValue = activeIdx;
                    if (actionId == 23)
                    {
                        int perm = 10;
                        cancelEntry(perm);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        selectCell(cellRow, cellCol);
                        hasInput=false;
                        activeCode = DisplayUtil.getScreenForMode(gameMode);
                        activeCodes = LAYOUT_GRID;
                        Game.setState(2);
                    } else if (actionId == 5)
                        selectStage();
                    else {
                        activeCode = actionId;
                        Game.setState(activeCode);
                    }
                }

            }
            else
            {

              int perm = 10;
              cancelEntry(perm);
              try {
                Thread.sleep(1000);
              }
              catch (Exception localException1) { }
              baseValue = indexMap[selected];
              carCount = selected;
              hasInput=false;
              activeCode = DisplayUtil.getScreenForMode(gameMode);
              activeCodes = LAYOUT_GRID;
              Game.setState(2);
            }
                RaceScreen.clearKeys();
              }
             }
            else if (RaceScreen.isKeyPressed(backKeys)) {
                RaceScreen.clearKeys();
                if (fromSave) {
                    Game.setState(5);
                    fromSave = false;
                } else {
                    if(!SoundManager.isPlaying(9)) {
                        cancelEntry(9);
                    }
                    activeCode = actionId;
                    Game.setState(activeCode);
                }
            } else if ((MathUtil.isKeyPressed(6)) &&
                    (cellState[indexMap[selected]] == 1)) {
                int perm = 10;
                cancelEntry(perm);
                baseValue = indexMap[selected];
                activeIdx = indexMap[selected];
                cancelEntry(perm);
                // labelRow keeps the screen the board was entered from before switching to 19.
                labelRow = cameraY;
                keyStates[14] = 0;
                Game.setState(19);
            }
        }
        if (cellState[cursor] != 2) {
          int perm = 2;
          boolean flag = false;
          RaceScreen.setSoftKeys(perm, 1, flag);
      } else {
          boolean flag = false;
          RaceScreen.setSoftKeys(-1, 1, flag);
      }
    }

    public void refreshBoard() {
      setOffscreenTarget();
      // drawUnitInfo runs between releaseOffscreen and clearGraphicsTarget, the same bracket
      // prepareBoard uses for its backgrounds.
      paintCarSelect();
      clearGraphicsTarget();

    }
    /**
     * Every sequence starts with key 16 and ends with key 17, and is the same length as inputHistory
     * (3). checkCheatCodes restarts its buffer on 16, so a sequence is only recognised when
     * entered from its first key.
     */
    public static final int[][] cheatSequences = {{16, 6, 17}, {16, 7, 17}, {16, 8, 17}, {16, 9, 17}};
    public static boolean cheatsEnabled = true;
    static short[][] slotPositions = (short[][]) null;
    public static int[] menuEntries = new int[25];
    public static int entryCount;
    public static final int[] confirmOptions = {2067, 2066};
    static boolean cheatApplied;
    public static boolean speedRun = false;
    public static int previousScreen;
    /**
     * Indexed [upgrade item][level][car], as written when an upgrade is bought in updateDialog.
     */
    static byte[][][] upgradeOwned = new byte[4][5][GameScreen.rowData.length];
    static boolean saveRequested;
    static int selectedCar;
    public static boolean abLoaded = false;
    public static int abOffsetX;
    public static int abOffsetY;
    public static boolean abEnabled = false;
    static int raceSlots = 6;
    static boolean dimOthers;
    /**
     * Twelve entries, so every shaded bar in drawUpgradeList is 12 + 2 = 14 pixels high.
     */
    static final int[] shadeLevels = {60, 55, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5};
    public static int[] carOrder;
    static int defaultIndex;
    static int messageId;
    static int returnScreen = -1;

    /**
     * Draws the car-select page. What is shown depends on cellState of the selected car: 2 shows a
     * required amount, 0 a price with blinking text, 1 the stats plus the upgrade list.
     */
    public void paintCarSelect() {
        int current = cursor;
        setPageMode(21);
        if (gameState == 1) {
            // Equals current. Slot indices are the car index plus one, so this window starts at
            // the selected car's slot.
            int startIndex = current - 1 + 1;
            int endIndex = startIndex + 3;
            if (startIndex < 1) {
                startIndex = 1;
            }
            if (endIndex > cellData.length) {
                endIndex = cellData.length;
            }
            for (int slot = startIndex; slot < endIndex; slot++) {
                int spriteX = rowData[indexMap[current]][2];
                short slotX = cellData[slot][2];
                short slotY = cellData[slot][3];
                // The highlight sprite goes only on the selected car's slot (selectedIndex + 1).
                if (current + 1 == slot) {
                    buttonSprites[26].paint(MathUtil.graphics, spriteX, 57, slotY, 0);
                }
                UiLayout.incrementCounter(1);
            }
        }
        if (alertPending) {
            ScreenHelper.setTitle(2256);
        } else {
            ScreenHelper.setTitle(2259);
        }
        drawCarRow();
        if (cellState[indexMap[cursor]] == 1) {
            drawUpgradeList();
        }
        if (cellState[indexMap[current]] == 2) {
            int requiredAmount = getRequiredAmount(indexMap[current]);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(MathUtil.getString(2370));
            appendNumber(textBuffer, requiredAmount);
            drawTextElementAt(textBuffer, 21, 4, 0, 0);
            drawIndexedElementAt(rowData[indexMap[current]][0], 21, 14, 0, 0);
            // Element 21/21 is made visible only for this one paint and hidden again right after.
            StageManager.setFlag(21, 21, 10, true);
            StageManager.clearSpriteState(21, 21);
            StageManager.setFlag(21, 21, 10, false);
            for (int i = 0; i < altIndices.length && altIndices[i] + 1 != indexMap[current]; i++) {}
        } else {
            if (cellState[indexMap[current]] == 0) {
                drawIndexedElementAt(rowData[indexMap[current]][0], 21, 14, 0, 0);
            } else {
                drawIndexedElementAt(rowData[indexMap[current]][0], 21, 13, 0, 0);
            }
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(MathUtil.getString(2319));
            drawTextElementAt(textBuffer, 21, 5, 0, 0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(MathUtil.getString(2324));
            drawTextElementAt(textBuffer, 21, 6, 0, 0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(MathUtil.getString(boardWrap ? 2321 : 2322));
            drawTextElementAt(textBuffer, 21, 7, 0, 0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(MathUtil.getString(2323));
            drawTextElementAt(textBuffer, 21, 8, 0, 0);
            drawTextElementAt(UiLayout.buildStatText(indexMap[current], 1, byteTable[indexMap[current]]), 21, 9, 0, 0);
            drawTextElementAt(UiLayout.buildStatText(indexMap[current], 2, byteTable[indexMap[current]]), 21, 10, 0, 0);
            drawTextElementAt(UiLayout.buildStatText(indexMap[current], 0, byteTable[indexMap[current]]), 21, 11, 0, 0);
            drawTextElementAt(UiLayout.buildStatText(indexMap[current], 3, byteTable[indexMap[current]]), 21, 12, 0, 0);
            // Bit 0x200 of the millisecond clock flips every 512 ms, so the text blinks on and off
            // at about one second per cycle.
            if (cellState[indexMap[current]] == 0 && (System.currentTimeMillis() & 0x200L) != 0L) {
                drawIndexedElementAt(2413, 21, 20, 0, 0);
                drawIndexedElementAt(2413, 21, 19, 0, 0);
            }
            if (cellState[indexMap[current]] == 0) {
                drawStringElement(MathUtil.formatNumber(rowData[indexMap[current]][8]), 21, 16, 0, 0);
                drawStringElement(MathUtil.formatNumber(rowData[indexMap[current]][8]), 21, 15, 0, 0);
            }
            if (cellState[indexMap[current]] == 1 && (System.currentTimeMillis() & 0x200L) != 0L) {
                drawIndexedElementAt(2541, 21, 18, 0, 0);
                drawIndexedElementAt(2541, 21, 17, 0, 0);
            }
        }
    }

    /**
     * Scroll arrows 24 and 23 are shown, then the one pointing past the end of the list is hidden.
     * When disabled, both are hidden.
     */
    void updateArrows() {
        int slotCount = 10;
        for (int i = 0; i < slotCount; i++) {
            GameLoader.setCellValue(i, 6);
        }
        if (!disabled) {
            StageManager.setFlag(21, 24, 12, true);
            StageManager.setFlag(21, 23, 12, true);
            StageManager.setValue(21, 24, 7, 45);
            StageManager.setValue(21, 23, 7, 43);
            if (cursor == 0) {
                StageManager.setFlag(21, 24, 12, false);
            } else if (cursor == itemCount2 - 1) {
                StageManager.setFlag(21, 23, 12, false);
            }
        } else {
            StageManager.setFlag(21, 24, 12, false);
            StageManager.setFlag(21, 23, 12, false);
        }
    }

    /**
     * When a left or right key has just moved the selection, the row starts a full spacing away on
     * that side. layoutOffset is then brought toward 0 each call, and every slot is shifted toward
     * centring slot selectedIndex + 1.
     */
    void scrollCars(int previousIndex) {
        short spacing = StageManager.getValue(21, 25, 5);
        if (gameState == 1 && previousIndex != cursor) {
            if (MathUtil.isKeyPressed(keysLeft)) {
                layoutOffset = -spacing;
            } else if (MathUtil.isKeyPressed(keysRight)) {
                layoutOffset = spacing;
            }
        }
        layoutOffset = interpolate(layoutOffset, 0, GameConstants.SCROLL_STEP);
        short selectedX = cellData[cursor + 1][2];
        int shift = interpolate(0, (ScreenInfo.width >> 1) - selectedX, GameConstants.SCROLL_STEP);
        for (int i = 0; i < cellData.length; i++) {
            short slotX = cellData[i][2];
            // The shift is written back into the static slotPositions, so it builds up across
            // calls rather than being recomputed from scratch.
            cellData[i][2] = (short) (shift + slotX);
        }
    }

    /**
     * Moves the highlighted upgrade row of an owned car. cellTypes stays within 0 ..
     * abRows[car].length - 1.
     */
    void changeUpgrade() {
        if (cellState[indexMap[cursor]] == 1) {
            int length = abRows[indexMap[cursor]].length;
            if (MathUtil.isKeyPressed(keysUp) && cellTypes[indexMap[cursor]] > 0) {
                requestEntry(21, true);
                cellTypes[indexMap[cursor]]--;
                GameLoader.scheduleTimer(GameLoader.applyOffset(cellTypes[indexMap[cursor]]));
            } else if (MathUtil.isKeyPressed(keysDown) && cellTypes[indexMap[cursor]] < length - 1) {
                requestEntry(21, true);
                cellTypes[indexMap[cursor]]++;
                GameLoader.scheduleTimer(GameLoader.applyOffset(cellTypes[indexMap[cursor]]));
            }
        }
    }

    /**
     * Draws at most three neighbouring cars around the selection. The window slides right near the
     * left edge and left near the right edge, so three cars are still covered while the row is
     * offset.
     */
    void drawCarRow() {
        int current = cursor;
        short spacing = StageManager.getValue(21, 25, 5);
        int centerX = StageManager.getValue(21, 25, 2) + (spacing >> 1);
        short rowY = StageManager.getValue(21, 25, 3);
        int offsetX = centerX + layoutOffset;
        int first;
        int last;
        if (offsetX <= spacing >> 1) {
            first = current;
            last = current + 2;
        } else if (offsetX >= ScreenInfo.width - (spacing >> 1)) {
            first = current - 2;
            last = current;
        } else {
            first = current - 1;
            last = current + 1;
        }
        for (int index = first; index <= last; index++) {
            // Window indices can fall outside the list near either end. Those are skipped.
            if (index >= 0 && index < itemCount2) {
                int x = centerX + (index - current) * spacing + layoutOffset;
                int spriteId = rowData[indexMap[index]][3];
                int halfWidth = buttonSprites[spriteId].getFrameWidth(0) >> 1;
                // only cars that are at least partly on screen are drawn
                if (x - halfWidth <= ScreenInfo.width && x + halfWidth >= 0) {
                    int frame = 0;
                    int wheelId = rowData[indexMap[index]][5];
                    int shadowId = -1;
                    int labelId = rowData[indexMap[index]][11];
                    int overlayId = -1;
                    int badgeId = -1;
                    int padding = 0;
                    boolean visible = true;
                    boolean selected = false;
                    if (current == index) {
                        selected = true;
                    }
                    int variant = GameLoader.passThrough(indexMap[index]);
                    boolean highlighted = true;
                    if (current != index) {
                        highlighted = false;
                        // With dimOthers, only the selected car is drawn as visible.
                        if (dimOthers) {
                            visible = false;
                        }
                    }
                    drawLeagueRow(spriteId, variant, wheelId, shadowId, overlayId, badgeId, x, rowY, highlighted, visible,
                            selected);
                }
            }
        }
    }

    /**
     * Shows at most three upgrade rows, 16 pixels apart, centred in element 50. For example, with
     * top 20, height 100 and three rows, listHeight is 48 and the first row sits at 20 + 50 - 24 =
     * 46.
     */
    void drawUpgradeList() {
        if (gameState == 1) {
            short height = StageManager.getValue(21, 50, 6);
            short top = StageManager.getValue(21, 50, 3);
            int visibleRows = abRows[indexMap[cursor]].length < 3 ? abRows[indexMap[cursor]].length : 3;
            int listHeight = visibleRows * 16;
            int rowY = top + (height >> 1) - (listHeight >> 1);
            int extra = 0;
            StageManager.setValue(21, 52, 3, rowY - 6);
            // The "- 2 - -2" cancels out, so this is rowY + listHeight + 6.
            StageManager.setValue(21, 53, 3, rowY + listHeight + 6 - 2 - -2);
            int rowHeight = shadeLevels.length + 2;
            // The selected row is kept in the middle where possible. For example, with 5 rows and
            // row 4 selected, the window starts at 3, overruns to 5, and is pulled back to rows
            // 2..4.
            int firstRow = cellTypes[indexMap[cursor]] - (visibleRows >> 1) < 0
                    ? 0
                    : cellTypes[indexMap[cursor]] - (visibleRows >> 1);
            int lastRow = firstRow + visibleRows - 1;
            if (lastRow > abRows[indexMap[cursor]].length - 1) {
                lastRow = abRows[indexMap[cursor]].length - 1;
                firstRow = lastRow - visibleRows + 1;
            }
            MathUtil.setColor(48127);
            MathUtil.fillRect(12, rowY - 8 - 7, 21, rowY + listHeight + 8 - 2 + 7 - (rowY - 8 - 7) + extra);
            MathUtil.setColor(0);
            MathUtil.drawRect(11, rowY - 8 - 7, 22, rowY + listHeight + 8 - 2 + 7 - (rowY - 8 - 7));
            for (int row = firstRow; row <= lastRow; row++) {
                drawShadedBar(abRows[indexMap[cursor]][row], 12, rowY + extra / 2, 20, shadeLevels.length + 2);
                if (cellTypes[indexMap[cursor]] == row) {
                    MathUtil.setColor(16777215);
                    // 14 * 240 / 240 is still 14, so the frame is 16 pixels high, one row pitch.
                    MathUtil.drawRect(9, rowY - 1, 26, rowHeight * 240 / 240 + 2);
                    UiLayout.incrementCounter(4);
                }
                rowY += 16;
            }
            // Both arrows start shown. The one at a list end, or both for a car in state 2, is
            // then hidden.
            StageManager.setFlag(21, 52, 12, true);
            StageManager.setFlag(21, 53, 12, true);
            if (cellState[indexMap[cursor]] == 2) {
                StageManager.setFlag(21, 52, 12, false);
                StageManager.setFlag(21, 53, 12, false);
            } else {
                int length = abRows[indexMap[cursor]].length;
                if (cellTypes[indexMap[cursor]] == 0) {
                    StageManager.setFlag(21, 52, 12, false);
                }
                if (cellTypes[indexMap[cursor]] == length - 1) {
                    StageManager.setFlag(21, 53, 12, false);
                }
            }
            StageManager.redrawSprite(21, 52, 0, 0);
            StageManager.redrawSprite(21, 53, 0, 0);
            // The arrow flags are cleared after drawing, so they only affect this frame.
            StageManager.setFlag(21, 52, 12, false);
            StageManager.setFlag(21, 53, 12, false);
        }
    }

    public void checkDetailsKey() {
        if (cheatsEnabled && MathUtil.isKeyDown(17)) {
            cancelEntry(10);
            ScreenHelper.openItem(cursor);
        }
    }

    /**
     * Dispatches by lifecycle state: 0 init, 1 update, 2 paint, 3 exit, 5 close. Other values do
     * nothing.
     */
    public void onScreenEnter(int state) {
        if (state == 0) {
            initCareer();
        }
        if (state == 1) {
            updateCareer();
        }
        if (state == 2) {
            paintCareer();
        }
        if (state == 3) {
            exitCareer();
        }
        if (state == 5) {
            closeScreen();
        }
    }

    public void initCareer() {
        setOffscreenTarget();
        drawTeamInfoBackground();
        clearGraphicsTarget();
        clearEffects();
        int slotCount = 7;
        StageManager.setSpriteVisible(24);
        resetSlots(10, slotCount, 5, false);
        StageManager.handleTileEvent(10, 24, 13, 15, 21);
        // Coming from screen 23, the selection stored in keyStates[10] is restored. Otherwise a start
        // track is chosen.
        if (screenType == 23) {
            cursor = keyStates[10];
        } else {
            cursor = findStartIndex();
        }
        hasInput = false;
        Game.setSoftKeys(2, 1, false);
    }

    public void exitCareer() {}

    public void updateCareer() {
        StageManager.updateStep();
        GameLoader.advanceTimer(MathUtil.frameDelta);
        RaceLogic.refreshCache();
        StageManager.handleSelection(24);
        updateSoftKeys();
        refreshRaceInfo();
        if (gameState == 1) {
            checkCheatCodes();
            // Fire on a track whose state is not 2 opens it. It preselects the first race that is
            // available and has no result above 0. If none qualifies, keyStates[12] keeps its old
            // value.
            if (MathUtil.isKeyPressed(keysFire) && CareerData.getTrackState(cursor) != 2) {
                cancelEntry(10);
                cellRow = cursor;
                returnScreen = previousScreen;
                for (int race = 0; race < raceSlots; race++) {
                    if (CareerData.isRaceAvailable(cellRow, race) && CareerData.getRaceResult(cellRow, race) <= 0) {
                        keyStates[12] = race;
                        break;
                    }
                }
                Game.setState(23);
            } else if (MathUtil.isKeyPressed(backKeys)) {
                Game.setState(5);
            }
            // This cannot fire together with the branch above, because that one requires a state
            // other than 2.
            if (MathUtil.isKeyPressed(keysFire) && CareerData.getTrackState(cursor) == 2) {
                requestEntry(29, true);
            }
        }
    }

    /**
     * Repaints only when asked to, and clears the request afterwards.
     */
    public void paintCareer() {
        if (needsRedraw || MathUtil.forceRedraw) {
            int track = cursor;
            setPageMode(24);
            ScreenHelper.setTitle(2530);
            drawButton(24, 121);
            if (CareerData.getNameId(track) != -1) {
                drawIndexedElement(CareerData.getNameId(track), 24, 8);
            } else {
                // Tracks with no name id get a numbered placeholder label.
                UiLayout.showMessage(new StringBuffer().append("FILL NAME BY GD ").append(String.valueOf(track + 1))
                        .toString(), 24, 8);
            }
            int locked = 1;
            int requiredPoints = CareerData.getRequiredPoints(track);
            if (CareerData.getPoints() >= requiredPoints) {
                locked = 0;
            }
            if (locked == 0) {
                int totalPoints = CareerData.getTotalPoints();
                textBuffer.delete(0, textBuffer.length());
                GameScreen.appendNumber(textBuffer, totalPoints);
                drawTextElement(textBuffer, 24, 9);
            } else {
                textBuffer.delete(0, textBuffer.length());
                // String 2370 has its "%s0" marker replaced by the required points.
                String text = GameLoader.joinStrings(MathUtil.getString(2370), "%s0",
                        new StringBuffer().append("").append(requiredPoints).toString());
                textBuffer.append(text);
                drawStringAt(textBuffer.toString(), 24, 10, 0, 0);
            }
            needsRedraw = false;
        }
    }

    /**
     * Everything is hidden first and then only what applies to the selected track is revealed, so
     * nothing from the previously selected track stays visible.
     */
    void refreshRaceInfo() {
        hideRaceInfo();
        CareerData.getTrackState(cursor);
        int locked = 1;
        int requiredPoints = CareerData.getRequiredPoints(cursor);
        if (CareerData.getPoints() >= requiredPoints) {
            locked = 0;
        }
        if (locked == 0) {
            StageManager.setFlag(24, 11, 10, false);
            int raceTotal = 6;
            for (int race = 0; race < raceTotal; race++) {
                for (int i = 0; i < 6; i++) {
                    StageManager.setFlag(24, 83 + i, 10, true);
                }
                // Stars are the rank stars plus up to two bonuses. Each race has five star
                // elements, 89 + race * 5 .. +4. For example, race 2 uses 99..103. More than five
                // would light the next race's stars.
                int stars = CareerData.getStarCount(CareerData.getRaceRank(cursor, race));
                for (int i = 0; i < 2; i++) {
                    if (CareerData.hasBonus(cursor, race, i)) {
                        stars++;
                    }
                }
                for (int i = 0; i < stars; i++) {
                    StageManager.setFlag(24, 89 + race * 5 + i, 10, true);
                }
                StageManager.setFlag(24, 40 + race, 10, true);
                StageManager.setFlag(24, 53 + race, 10, true);
                StageManager.setFlag(24, 59 + race, 10, true);
                // Value 6 is copied from template elements: 32 + race type, 65 + medal and 46 +
                // medal.
                StageManager.setValue(24, 40 + race, 6,
                        StageManager.getValue(24, 32 + CareerData.getRaceType(cursor, race), 6));
                int medal = CareerData.getRaceMedal(cursor, race);
                StageManager.setValue(24, 53 + race, 6, StageManager.getValue(24, 65 + medal, 6));
                StageManager.setFlag(24, 53 + race, 10, true);
                StageManager.setValue(24, 59 + race, 6, StageManager.getValue(24, 46 + medal, 6));
                if (CareerData.getRaceStatus(cursor, race) == 2) {
                    StageManager.setFlag(24, 73 + race, 10, true);
                    StageManager.setValue(24, 40 + race, 8, 1);
                } else {
                    StageManager.setValue(24, 40 + race, 8, 0);
                }
            }
        } else {
            StageManager.setFlag(24, 11, 10, true);
        }
        if (cursor == 0) {
            StageManager.setFlag(24, 7, 10, false);
        } else if (cursor == itemCount2 - 1) {
            StageManager.setFlag(24, 6, 10, false);
        }
    }

    void hideRaceInfo() {
        int raceTotal = 6;
        for (int i = 0; i < raceTotal; i++) {
            StageManager.setFlag(24, 73 + i, 10, false);
        }
        for (int i = 0; i < 6; i++) {
            StageManager.setFlag(24, 40 + i, 10, false);
            StageManager.setFlag(24, 53 + i, 10, false);
            StageManager.setFlag(24, 59 + i, 10, false);
        }
        StageManager.setFlag(24, 7, 10, true);
        StageManager.setFlag(24, 6, 10, true);
        // 30 = 6 races × 5 star elements each, matching the layout used in refreshRaceInfo.
        for (int i = 0; i < 30; i++) {
            StageManager.setFlag(24, 89 + i, 10, false);
        }
        for (int i = 0; i < 6; i++) {
            StageManager.setFlag(24, 83 + i, 10, false);
        }
        for (int i = 0; i < 6; i++) {
            StageManager.setFlag(24, 53 + i, 10, false);
        }
    }

    void updateSoftKeys() {
        if (CareerData.getTrackState(cursor) == 2) {
            Game.setSoftKeys(-1, 1, false);
        } else {
            Game.setSoftKeys(2, 1, false);
        }
    }

    /**
     * Returns the last played track once any track is completed, otherwise the first open one.
     * defaultIndex is used when the lookup returns -1.
     */
    int findStartIndex() {
        int index = defaultIndex;
        if (CareerData.getCompletedCount() > 0) {
            int lastPlayed = CareerData.getLastPlayed();
            if (lastPlayed != -1) {
                index = lastPlayed;
            }
        } else {
            int firstOpen = CareerData.getFirstOpen();
            if (firstOpen != -1) {
                index = firstOpen;
            }
        }
        return index;
    }

    public void checkCheatCodes() {
        if (cheatsEnabled) {
            // -1000 means no listed key was pressed.
            int key = MathUtil.getPressedKey(new int[]{16, 6, 7, 8, 9, 17});
            if (key != -1000) {
                // key 16 starts a new sequence
                if (inputCount == inputHistory.length || key == 16) {
                    inputCount = 0;
                }
                inputHistory[inputCount] = key;
                inputCount++;
            }
            int cheat = -1;
            // Once three keys are in, the buffer is matched and then reset, whether or not a
            // sequence matched.
            if (inputCount == inputHistory.length) {
                cheat = StageManager.findPatternIndex(cheatSequences);
                inputHistory[0] = 6;
                inputCount = 0;
            }
            // Sequence 2 applies its cheat without calling notifyCheat.
            switch (cheat) {
                case 0:
                    UiLayout.resetGrid();
                    ScreenHelper.notifyCheat();
                    break;
                case 1:
                    UiLayout.resetGridIfComplete();
                    ScreenHelper.notifyCheat();
                    break;
                case 2:
                    UiLayout.addTime();
                    break;
                case 3:
                    UiLayout.setMaxTime();
                    ScreenHelper.notifyCheat();
                    break;
                default:
                    break;
            }
            if (cheat != -1) {
                // The cheat stays applied in memory even if saving throws, because the exception
                // is discarded.
                try {
                    cheatApplied = true;
                    GameScreen.saveGameState();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Same state dispatch as onScreenEnter, for the confirmation dialog.
     */
    public void onScreenAction(int state) {
        if (state == 0) {
            onEnterMenu();
        }
        if (state == 1) {
            updateDialog();
        }
        if (state == 2) {
            paintDialog();
        }
        if (state == 3) {
            resetSelection();
        }
        if (state == 5) {
            closeScreen();
        }
    }

    /**
     * pendingAction2 selects which confirmation is shown. The cursor starts on entry 1; cases 5 and 7
     * put it on entry 0.
     */
    public void onEnterMenu() {
        StageManager.setSpriteVisible(7);
        StageManager.resetPhase();
        canRetry = false;
        canQuit = false;
        // confirmOptions fills menuEntries with 2067 and 2066, the two ids updateDialog acts on.
        GameLoader.applyIntArray(7, confirmOptions);
        renderFrame(7, 7, 12, 1, 0, 4);
        Game.setSoftKeys(2, -1, false);
        cursor = 1;
        boolean showMessage = false;
        switch (pendingAction2) {
            case 0:
                iconId = 2057;
                messageId = 1036;
                canContinue = true;
                showMessage = true;
                break;
            case 1:
                iconId = 2057;
                messageId = 1035;
                canContinue = true;
                showMessage = true;
                break;
            case 2:
                iconId = 2057;
                messageId = 1034;
                canContinue = true;
                showMessage = true;
                break;
            case 3:
                iconId = 2057;
                messageId = 2246;
                canContinue = true;
                showMessage = true;
                break;
            case 4:
                iconId = 2338;
                canContinue = false;
                break;
            case 5:
                cursor = 0;
                iconId = 2058;
                canContinue = false;
                break;
            case 6:
                enterUpgradeConfirm();
                break;
            case 7:
                saveRequested = true;
                // Case 7 saves before the dialog is shown.
                GameScreen.saveGameState();
                cursor = 0;
                iconId = 2052;
                canContinue = true;
                break;
            default:
                break;
        }
        StageManager.setFlag(7, 4, 10, showMessage);
        needsRedraw = true;
        if (canQuit) {
            StageManager.setFlag(7, 11, 12, true);
        } else {
            StageManager.setFlag(7, 10, 12, true);
        }
        if (buttonSprites[2] != null) {
            StageManager.setFlag(7, 0, 10, true);
        } else {
            StageManager.setFlag(7, 0, 10, false);
        }
    }

    public void resetSelection() {
        pendingAction2 = -1;
        pendingCell = -1;
        speedRun = false;
    }

    public void updateDialog() {
        StageManager.updateStep();
        StageManager.handleSelection(7);
        if (gameState == 1 && MathUtil.isKeyPressed(keysFire)) {
            // Only the low 28 bits identify the entry, so flag bits kept in the top nibble do not
            // affect the match.
            if ((cellFlags[cursor] & 0xfffffff) == 2066) {
                cancelEntry(9);
                switch (pendingAction2) {
                    case 0:
                        Game.setState(32);
                        break;
                    case 1:
                        Game.setState(32);
                        break;
                    case 2:
                        Game.setState(32);
                        break;
                    case 3:
                        Game.setState(5);
                        break;
                    case 4:
                        Game.setState(6);
                        break;
                    case 5:
                        bonusPending = true;
                        Game.setState(22);
                        break;
                    case 6:
                        applyUpgradeConfirm();
                        Game.setState(19);
                        break;
                    case 7:
                        // With nextRequested 13, alertPending is left unset.
                        if (nextRequested == 13) {
                            Game.setState(13);
                            break;
                        }
                        alertPending = true;
                        Game.setState(21);
                        break;
                    default:
                        break;
                }
            } else if ((cellFlags[cursor] & 0xfffffff) == 2067) {
                cancelEntry(10);
                try {
                    Thread.sleep(1000L);
                } catch (Exception ignored) {}
                switch (pendingAction2) {
                    case 0:
                        GameScreen.saveGameState();
                        MathUtil.exitApp();
                        break;
                    case 1:
                        GameLoader.releaseBanner(87);
                        GameLoader.releaseBanner(88);
                        activeCode = 5;
                        activeCodes = LAYOUT_LIST;
                        Game.setState(2);
                        break;
                    case 2:
                        maxLaps = 0;
                        abLoaded = false;
                        abOffsetX = 0;
                        abOffsetY = 0;
                        abEnabled = false;
                        bonusC = 0;
                        bonusB = 0;
                        bonusA = 0;
                        iconCount = iconIndex;
                        subPhase = 0;
                        player.active = false;
                        RaceLogic.setupRaceByMode();
                        Game.setState(DisplayUtil.getScreenForMode(gameMode));
                        break;
                    case 3:
                        GameScreen.saveGameState();
                        try {
                            Thread.sleep(700L);
                        } catch (Exception ignored) {}
                        MathUtil.exitApp();
                        break;
                    case 4:
                        speedRun = true;
                        GameScreen.resetProgress();
                        lastHint = 0;
                        Game.setState(17);
                        cellRow = 0;
                        keyStates[12] = 0;
                        break;
                    case 5:
                        // Buying a car: the car becomes owned and is selected, its price
                        // rowData[car][8] moves from availPoints to bannerElapsed, and the change
                        // is saved.
                        activeIdx = pendingCell;
                        cellState[pendingCell] = 1;
                        availPoints -= (long) rowData[pendingCell][8];
                        bannerElapsed += (long) rowData[pendingCell][8];
                        lastHint = 2;
                        GameScreen.saveGameState();
                        bonusPending = true;
                        Game.setState(17);
                        ScreenHelper.playEffect(1, 1000);
                        cancelEntry(19);
                        break;
                    case 6:
                        {
                            int item = pendingCell;
                            // byteRow[item] is the level being bought, counted from 1. For
                            // example, 2 gives level index 1 and the cost
                            // carModifiers[item][1][2]. A value of 0 would index -1.
                            int level = byteRow[item] - 1;
                            int cost = carModifiers[item][level][2];
                            upgradeOwned[item][level][activeIdx] = 1;
                            availPoints -= (long) cost;
                            bannerElapsed += (long) cost;
                            // Records the new level on the currently selected car, then saves.
                            byteTable[activeIdx][item] = byteRow[item];
                            GameScreen.saveGameState();
                            Game.setState(19);
                            applyUpgradeConfirm();
                            ScreenHelper.playEffect(1, 1000);
                            cancelEntry(19);
                            break;
                        }
                    case 7:
                        initShop();
                        break;
                    default:
                        break;
                }
            }
        }
    }
	static Sprite[] iconSprites = null;
	static int listMode = -1;
	static boolean selectionLocked;
	static int teamValue;
	static int selectedPosition;
	static int selectedRole;
	static int lastSlot;
	static final int[] portraitOffsetsX = {0, 0, 0, 0, 0, 0};
	static final int[] portraitOffsetsY = {30, 44, 85, 90, 57, 59};
	static byte[][] visitedFlags;
	public static boolean emptyRating = false;
	static int returnMode;
	static int detailIndex = -1;
	static int shownTeam;
	static final int[] teamIds = {0, 1, 2, 3, 4, 5};
	public final int[] teamSpriteIds = {55, 56, 57, 58, 59, 60};
	public final int[] portraitSpriteIds = {61, 62, 63, 64, 66, 68};
	public final int[] teamColors = {1450049, 1932782, 14988443, 2443155, 1786960, 15792376};

	public void paintDialog() {
		if (needsRedraw || MathUtil.forceRedraw) {
			MathUtil.setColor(8535);
			MathUtil.fillRect(0, 0, screenWidth, screenHeight);
			setPageMode(7);
			if (!canRetry) {
				if (canQuit) {
					if (canContinue) {
						drawIndexedElementAt(iconId, 7, 8, 0, 0);
					} else {
						drawIndexedElementAt(iconId, 7, 9, 0, 0);
					}
				} else if (canContinue) {
					drawIndexedElementAt(iconId, 7, 6, 0, 0);
				} else {
					drawIndexedElementAt(iconId, 7, 7, 0, 0);
				}
			}
			switch (pendingAction2) {
				case 0:
				case 1:
				case 2:
				case 3:
					drawIndexedElementAt(messageId, 7, 5, 0, 0);
					break;
				case 6:
					drawUpgradeConfirm();
					break;
				default:
					break;
			}
			needsRedraw = false;
		}
	}

	public void resetConfirmSelection() {
		cursor = 1;
	}

	/**
	 * Phase 0 enters, 1 updates, 2 draws, 3 exits and 5 pauses; phase 4 does nothing on this
	 * screen.
	 */
	public void onPhaseEvent(int phase) {
		if (phase == 0) {
			enterConfirm();
		}
		if (phase == 1) {
			updatePurchaseConfirm();
		}
		if (phase == 2) {
			drawConfirm();
		}
		if (phase == 3) {
			exitPurchaseConfirm();
		}
		if (phase == 5) {
			pauseConfirm();
		}
	}

	public void enterConfirm() {
		StageManager.setSpriteVisible(8);
		StageManager.resetPhase();
		canRetry = false;
		canQuit = false;
		GameLoader.applyIntArray(7, confirmOptions);
		renderFrame(7, 8, 12, 1, 0, 4);
		Game.setSoftKeys(2, -1, false);
		cursor = 1;
		boolean visible = false;
		switch (pendingAction2) {
			case 5:
				// Type 5 starts on the first option; every other type starts on the second.
				cursor = 0;
				iconId = 2058;
				canContinue = true;
				canQuit = true;
				break;
			case 6:
				enterUpgradeConfirm();
				break;
			default:
				break;
		}
		Layout.setFlag(8, 3, 10, visible);
		needsRedraw = true;
		if (canQuit) {
			Layout.setFlag(8, 11, 12, true);
		} else {
			Layout.setFlag(8, 10, 12, true);
		}
	}

	public void exitPurchaseConfirm() {
		// Resetting to -1 makes every confirm switch fall to its default branch, so the next
		// caller has to set confirmType before entering.
		pendingAction2 = -1;
		pendingCell = -1;
	}

	public void updatePurchaseConfirm() {
		StageManager.updateStep();
		StageManager.handleSelection(8);
		if (gameState == 1 && Game.isKeyPressed(keysFire)) {
			// The top four bits of the list entry are ignored, so only the command id in the low
			// 28 bits decides. 2066 leaves the screen without charging anything; 2067 commits the
			// purchase.
			if ((cellFlags[cursor] & 0xfffffff) == 2066) {
				switch (pendingAction2) {
					case 5:
						cancelEntry(9);
						bonusPending = true;
						Game.setState(22);
						break;
					case 6:
						cancelEntry(9);
						applyUpgradeConfirm();
						Game.setState(19);
						break;
					default:
						break;
				}
			} else if ((cellFlags[cursor] & 0xfffffff) == 2067) {
				switch (pendingAction2) {
					case 5:
						// buy the item and move its price from the balance to the spent total
						activeIdx = pendingCell;
						cellState[pendingCell] = 1;
						// The price is column 8 of the item row. The balance and the spent total
						// move by the same amount, so their sum is unchanged by a purchase.
						availPoints -= rowData[pendingCell][8];
						bannerElapsed += rowData[pendingCell][8];
						lastHint = 2;
						// The purchase is saved before the state change, so it is already
						// persisted when the next screen starts.
						Game.saveGameState();
						bonusPending = true;
						Game.setState(18);
						ScreenHelper.playEffect(1, 1000);
						cancelEntry(19);
						break;
					case 6:
						{
							// buy the next upgrade level for the active slot
							int item = pendingCell;
							// upgradeLevels holds a 1-based level, so level 3 reads row 2 of the
							// upgrade table, and its price is column 2 of that row.
							// purchasedUpgrades is sized [4][5][...], which bounds item below 4
							// and level below 5.
							int level = byteRow[item] - 1;
							int price = carModifiers[item][level][2];
							upgradeOwned[item][level][activeIdx] = 1;
							availPoints -= price;
							bannerElapsed += price;
							// The equipped entry stores the 1-based level, not the row index used
							// above.
							byteTable[activeIdx][item] = byteRow[item];
							Game.saveGameState();
							Game.setState(19);
							applyUpgradeConfirm();
							ScreenHelper.playEffect(1, 1000);
							cancelEntry(19);
							break;
						}
					default:
						break;
				}
			}
		}
	}

	public void drawConfirm() {
		if (needsRedraw || MathUtil.forceRedraw) {
			setPageMode(8);
			if (!canRetry) {
				if (canQuit) {
					if (canContinue) {
						drawIndexedElementAt(iconId, 8, 7, 0, 0);
					} else {
						drawIndexedElementAt(iconId, 8, 8, 0, 0);
					}
				} else if (canContinue) {
					drawIndexedElementAt(iconId, 8, 5, 0, 0);
				} else {
					drawIndexedElementAt(iconId, 8, 6, 0, 0);
				}
			}
			switch (pendingAction2) {
				case 6:
					drawUpgradeConfirm();
					break;
				default:
					break;
			}
			needsRedraw = false;
		}
	}

	public void pauseConfirm() {}

	public void onScreenEvent(int phase) {
		if (phase == 0) {
			enterPressKey();
		}
		if (phase == 3) {
			exitPressKey();
		}
		if (phase == 1) {
			updatePressKey();
		}
		if (phase == 2) {
			drawPressKey();
		}
		if (phase == 4) {
			idlePressKey();
		}
		if (phase == 5) {
			pausePressKey();
		}
	}

	void enterPressKey() {
		StageManager.setSpriteVisible(44);
		Game.setSoftKeys(-1, -1, false);
		StageManager.resetPhase();
	}

	public void exitPressKey() {}

	public void updatePressKey() {
		StageManager.updateStep();
		StageManager.activateStage(44, frameDelta);
		if (gameState == 1 && Game.isKeyPressed(KEYS_CONFIRM)) {
			cancelEntry(10);
			Game.setState(8);
		}
		// Forces a redraw on every update so the blinking prompt keeps changing.
		needsRedraw = true;
	}

	public void drawPressKey() {
		if (needsRedraw || MathUtil.forceRedraw) {
			setPageMode(44);
			drawIndexedElementAt(2357, 44, 6, 0, 0);
			drawIndexedElementAt(2358, 44, 7, 0, 0);
			// blinking prompt
			if ((System.currentTimeMillis() & 0x200L) != 0L) {
				drawIndexedElementAt(1103, 44, 9, 0, 0);
			}
		}
	}

	public void idlePressKey() {}

	public void pausePressKey() {}

	public void onViewEvent(int phase) {
		if (phase == 0) {
			enterTeamInfo();
		}
		if (phase == 1) {
			updateTeamInfo();
		}
		if (phase == 2) {
			drawTeamInfoFrame();
		}
		if (phase == 3) {
			exitTeamInfo();
		}
		if (phase == 5) {
			closeScreen();
		}
	}

	public void enterTeamInfo() {
		StageManager.resetPhase();
		clearEffects();
		StageManager.setSpriteVisible(25);
		resetSlots(12, 6, 1, false);
		StageManager.handleTileEvent(12, 25, 61, 63, 68);
		Game.setSoftKeys(2, 1, false);
		detailIndex = -1;
		cursorY2 = Layout.getValue(25, 60, 5) / 1;
		int team = Roster.getTeam(cellRow, cursor);
		// All five star markers are cleared first so the previous entry's stars don't stay
		// visible.
		for (int i = 13; i <= 17; i++) {
			Layout.setFlag(25, i, 10, false);
		}
		int stars = CareerData.getStarCount(CareerData.getRaceRank(cellRow, cursor));
		if (stars == 0) {
			emptyRating = true;
		} else {
			emptyRating = false;
		}
		for (int i = 0; i < stars; i++) {
			Layout.setFlag(25, 13 + i, 10, true);
		}
		for (int i = 0; i < 2; i++) {
			boolean bonus = CareerData.hasBonus(cellRow, cursor, i);
			// Status 2 entries show no bonus markers, hide their name, show the unlock cost and
			// cannot be opened.
			if (CareerData.getRaceStatus(cellRow, cursor) != 2) {
				Layout.setFlag(25, 11 + i, 10, true);
				if (bonus) {
					Layout.setFlag(25, 16 + i, 10, true);
					stars++;
				}
			} else {
				Layout.setFlag(25, 11 + i, 10, false);
			}
		}
		short teamIcon = Layout.getValue(25, 18 + team, 6);
		Layout.setValue(25, 95, 6, Layout.getValue(25, 87 + CareerData.getRaceType(cellRow, cursor), 6));
		Layout.setFlag(25, 95, 10, true);
		Layout.setValue(25, 94, 6, teamIcon);
	}

	public void exitTeamInfo() {
		// savedSelections slot 12 keeps the team info selection; slots 9, 10 and 11 keep the
		// active slot, the group and the team select position.
		keyStates[12] = cursor;
	}

	public void updateTeamInfo() {
		StageManager.updateStep();
		GameLoader.advanceTimer(frameDelta);
		RaceLogic.refreshCache();
		StageManager.handleSelection(25);
		updateTeamInfoSoftKeys();
		if (gameState == 1) {
			// Confirm is ignored while a slide is still running (scrollRemaining not 0).
			if (Game.isKeyPressed(keysFire) && CareerData.getRaceStatus(cellRow, cursor) != 2 && cursorX2 == 0) {
				cancelEntry(10);
				cellCol = cursor;
				keyStates[9] = activeIdx;
				hasInput = true;
				activeCode = 22;
				// car select (22) starts a career race when it was entered from here
				actionId = cameraY;
				returnMode = gameMode;
				Game.setState(22);
			} else if (Game.isKeyPressed(keysFire) && CareerData.getRaceStatus(cellRow, cursor) == 2 && cursorX2 == 0) {
				cancelEntry(29);
			} else if (Game.isKeyPressed(backKeys)) {
				keyStates[10] = cellRow;
				Game.setState(21);
			} else if (CareerData.getRaceStatus(cellRow, cursor) != 2 && (Game.isKeyPressed(keysLeft) || Game.isKeyPressed(keysRight)) && menuPage != cursorZ) {
				// start sliding the page towards the new position
				cursorX2 += cursorY2;
				if (cursorZ > menuPage) {
					isHeld = false;
				} else {
					isHeld = true;
				}
				menuPage = cursorZ;
				isPressed = true;
			}
			if (Game.isKeyPressed(keysFire) && CareerData.getRaceStatus(cellRow, cursor) == 2 && cursorX2 == 0) {
				requestEntry(29, true);
			}
		}
		updateScroll();
	}

	public void refreshTeamInfo() {
		shownTeam = Roster.getTeam(cellRow, cursor);
		for (int i = 13; i <= 17; i++) {
			Layout.setFlag(25, i, 10, false);
		}
		int stars = CareerData.getStarCount(CareerData.getRaceRank(cellRow, cursor));
		if (stars == 0) {
			emptyRating = true;
		} else {
			emptyRating = false;
		}
		for (int i = 0; i < stars; i++) {
			Layout.setFlag(25, 13 + i, 10, true);
		}
		for (int i = 0; i < 2; i++) {
			boolean bonus = CareerData.hasBonus(cellRow, cursor, i);
			if (CareerData.getRaceStatus(cellRow, cursor) != 2) {
				Layout.setFlag(25, 5 + i, 10, true);
				Layout.setFlag(25, 11 + i, 10, true);
				if (bonus) {
					Layout.setFlag(25, 16 + i, 10, true);
					stars++;
				}
			} else {
				Layout.setFlag(25, 5 + i, 10, false);
				Layout.setFlag(25, 11 + i, 10, false);
			}
		}
		Layout.setFlag(25, 73, 10, false);
		Layout.setFlag(25, 74, 10, false);
		Layout.setFlag(25, 7, 10, false);
		Layout.setFlag(25, 95, 10, false);
		for (int i = 0; i < slotCount; i++) {
			Layout.setFlag(25, 81 + i, 12, false);
			int role = CareerData.getRaceType(cellRow, i);
			int color = StageManager.getScriptValue(25, 63, 7);
			int frame = StageManager.getScriptValue(25, 63, 5);
			// The selected row uses the highlight colour and frame for its role; all other rows
			// use the base ones.
			if (i == cursor) {
				color = StageManager.getScriptValue(25, 62, 7);
				frame = StageManager.getScriptValue(25, 62, 5);
			}
			int offset = 0;
			Layout.setFlag(25, 75 + i, 10, false);
			Layout.setFlag(25, 48 + i, 10, false);
			Layout.setFlag(25, 54 + i, 10, false);
			Layout.setValue(25, 42 + i, 8, Layout.getValue(25, 35 + role, 8));
			// Each element is switched on only around its own draw call and switched off again, so
			// it stays hidden for the rest of the screen drawing.
			Layout.setFlag(25, 42 + i, 10, true);
			drawElement(25, 42 + i, menuDepth, 0);
			Layout.setFlag(25, 42 + i, 10, false);
			switch (CareerData.getRaceStatus(cellRow, i)) {
				case 0:
					Layout.setFlag(25, 81 + i, 12, true);
					StageManager.redrawSprite(25, 81 + i, menuDepth, 0);
					Layout.setFlag(25, 81 + i, 12, false);
					if (i == cursor) {
						offset = 0;
					}
					break;
				case 1:
					if (i == cursor) {
						offset = 0;
					}
					break;
				case 2:
					offset = 0;
					if (i == cursor) {
						Layout.setFlag(25, 73, 10, true);
						drawElement(25, 73, 0, 0);
						Layout.setFlag(25, 73, 10, false);
						Layout.setFlag(25, 7, 10, true);
						drawElement(25, 7, 0, 0);
						Layout.setFlag(25, 7, 10, false);
						Layout.setFlag(25, 74, 10, true);
						drawElement(25, 74, 0, 0);
						Layout.setFlag(25, 74, 10, false);
					}
					Layout.setFlag(25, 42 + i, 10, false);
					Layout.setFlag(25, 48 + i, 10, true);
					drawElement(25, 48 + i, menuDepth, 0);
					Layout.setFlag(25, 48 + i, 10, false);
					Layout.setFlag(25, 75 + i, 10, true);
					drawElement(25, 75 + i, menuDepth, 0);
					Layout.setFlag(25, 75 + i, 10, false);
					break;
				default:
					if (i == cursor) {
						offset = 0;
					}
					break;
			}
			// layoutData row 0 is the list header node, so entry i lives in row i + 1.
			int row = i + 1;
			cellData[row][5] = (short) frame;
			cellData[row][10] = (short) offset;
			cellData[row][7] = (short) color;
			cellData[row][8] = (short) color;
			cellData[row][9] = (short) color;
			cellData[row][19] = (short) color;
			if (i == cursor) {
				Layout.setFlag(25, 54 + i, 10, true);
				drawElement(25, 54 + i, menuDepth, 0);
				Layout.setFlag(25, 54 + i, 10, false);
			}
		}
		drawAllSprites(cellFlags, listMode, cursor, menuDepth, 0);
		if (Roster.countOwned(cellRow) > 0) {
			Layout.setFlag(25, 33, 10, true);
		} else {
			Layout.setFlag(25, 33, 10, false);
		}
		Layout.setValue(25, 94, 6, Layout.getValue(25, 18 + Roster.getTeam(cellRow, cursor), 6));
		Layout.setValue(25, 95, 6, Layout.getValue(25, 87 + CareerData.getRaceType(cellRow, cursor), 6));
		Layout.setFlag(25, 95, 10, true);
		if (CareerData.getRaceStatus(cellRow, cursor) == 2) {
			Layout.setFlag(25, 69, 10, true);
			Layout.setFlag(25, 70, 10, false);
		} else {
			Layout.setFlag(25, 69, 10, false);
			Layout.setFlag(25, 70, 10, true);
			Layout.setValue(25, 70, 8, Layout.getValue(25, 35 + CareerData.getRaceType(cellRow, cursor), 8));
		}
		Layout.setFlag(25, 72, 10, true);
		Layout.setFlag(25, 71, 10, true);
		// hide the arrow at either end of the list
		if (cursor == 0) {
			Layout.setFlag(25, 72, 10, false);
		} else if (cursor == itemCount2 - 1) {
			Layout.setFlag(25, 71, 10, false);
		}
	}

	void updateTeamInfoSoftKeys() {
		if (CareerData.getRaceStatus(cellRow, cursor) == 2) {
			Game.setSoftKeys(-1, 1, false);
		} else {
			Game.setSoftKeys(2, 1, false);
		}
	}

	/**
	 * The background is redrawn offscreen every frame. The foreground is redrawn only when it is
	 * marked dirty or a full redraw is requested.
	 */
	public void drawTeamInfoFrame() {
		setOffscreenTarget();
		drawTeamInfoBackground();
		clearGraphicsTarget();
		if (needsRedraw || MathUtil.forceRedraw) {
			drawTeamInfo(cursor);
			needsRedraw = false;
		}
	}

	void drawTeamInfo(int index) {
		setPageMode(25);
		refreshTeamInfo();
		ScreenHelper.setTitle(2590);
		drawIndexedElement(CareerData.getNameId(cellRow), 25, 24);
		drawStringAt(MathUtil.getString(1211 + CareerData.getRaceType(cellRow, cursor)), 25, 26, 0, 0);
		drawButton(25, 32);
		int status = CareerData.getRaceStatus(cellRow, index);
		int team = Roster.getTeam(cellRow, index);
		Roster.getPosition(cellRow, index);
		drawIndexedElementAt(CareerData.getRaceStatus(cellRow, cursor) == 2 ? 2337 : Roster.getNameId(cellRow, cursor), 25, 25, 0, 0);
		if (status != 2) {
			for (int i = 0; i < 2; i++) {
				drawStringElement(CityMapUtil.getLocalizedString(cellRow, cursor, i), 25, 27 + i, 0, 0);
			}
		} else {
			// The "%s0" token in the text is replaced with the entry's unlock cost.
			StageManager.showMessage(GameLoader.joinStrings(MathUtil.getString(2370), "%s0", "" + CareerData.getRequiredPoints(cellRow)), 25, 29);
		}
		drawIndexedElementAt(RaceLogic.getLayerLabel(team), 25, 31, 0, 0);
		StageManager.clearSpriteState(25, 33);
		int owned = Roster.countOwned(cellRow);
		// The owned/total count is drawn only when something is owned, matching element 33 being
		// shown.
		if (owned > 0) {
			int total = slotCount;
			drawStringElement(owned + "/" + total, 25, 30, 0, 0);
		}
	}

	/**
	 * Returns the highest slot with progress, plus one more if the slot after it is unlocked. For
	 * example, progress in slots 0 and 1 with slot 2 unlocked returns 2. It returns -1 only when
	 * no slot has progress and slot 0 is locked.
	 */
	int findLastSlot(int groupIndex) {
		int last = -1;
		for (int i = 0; i < slotCount; i++) {
			if (CareerData.getRaceResult(groupIndex, i) > 0) {
				last = i;
			}
		}
		if (last + 1 < slotCount && CareerData.isRaceAvailable(groupIndex, last + 1)) {
			last++;
		}
		return last;
	}

	void selectEntry(int groupIndex, int index) {
		currentLayer = Roster.getTeam(groupIndex, index);
		selectedPosition = Roster.getPosition(groupIndex, index);
		selectedRole = CareerData.getRaceType(groupIndex, index);
		teamValue = GameProgress.getCost(currentLayer, selectedPosition);
		// The visited flag is only ever set, never cleared here.
		if (visitedFlags[groupIndex][index] == 0) {
			visitedFlags[groupIndex][index] = 1;
		}
		lastSlot = activeIdx;
	}

	public void drawTeamInfoBackground() {
		short left = Layout.getValue(26, 3, 2);
		short top = Layout.getValue(26, 3, 3);
		short width = Layout.getValue(26, 3, 5);
		short height = Layout.getValue(26, 3, 6);
		MathUtil.setClip(left, top, width, height);
		MathUtil.setColor(teamColors[shownTeam]);
		Game.fillRect(left, top, width, height);
		sprites[teamSpriteIds[shownTeam]].draw(MathUtil.graphics, 1, 0, 0, 0);
		// Team 1 draws its portrait with frame 1; every other team uses frame 0.
		if (shownTeam == 1) {
			sprites[portraitSpriteIds[shownTeam]].draw(MathUtil.graphics, 1, portraitOffsetsX[shownTeam], portraitOffsetsY[shownTeam], 0);
		} else {
			sprites[portraitSpriteIds[shownTeam]].draw(MathUtil.graphics, 0, portraitOffsetsX[shownTeam], portraitOffsetsY[shownTeam], 0);
		}
		buttonSprites[5].draw(MathUtil.graphics, 2, 0, 0, 0);
		// Restores the full-screen clip so later drawing isn't cut to the panel.
		MathUtil.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
	}

	public void onMenuEvent(int phase) {
		if (phase == 0) {
			enterTeamSelect();
		}
		if (phase == 3) {
			exitTeamSelect();
		}
		if (phase == 1) {
			updateTeamSelect();
		}
		if (phase == 2) {
			drawTeamSelect();
		}
		if (phase == 4) {
			idleTeamSelect();
		}
		if (phase == 5) {
			pauseTeamSelect();
		}
	}

	/**
	 * Shifts rows up so the selection lands on the second visible row, clamped so the last page
	 * doesn't scroll past the end. Row height is the gap between rows 1 and 2, so at least two
	 * rows with even spacing are assumed. With itemCount 6: selection 3 gives 2 rows; selection 4
	 * or 5 gives 3 rows; selection 0 or 1 gives no shift. The shift is subtracted from the current
	 * y values, so calling this twice after one layout load shifts the rows twice.
	 */
	public void initTeamListScroll() {
		short firstY = cellData[1][2];
		int rowHeight = cellData[2][2] - firstY;
		int first = 1;
		int last = itemCount2 - 1 - 1;
		if (cursor > first) {
			int rowsAbove = cursor - 1;
			if (cursor >= last) {
				rowsAbove = last - first;
			}
			labelCol = rowsAbove * rowHeight;
			for (int i = 0; i < itemCount2; i++) {
				int row = i + 1;
				short y = cellData[row][2];
				cellData[row][2] = (short) (y - labelCol);
			}
		}
	}

	/**
	 * The target listScroll moves one row height per selection change. The rows then move only an
	 * eased step towards it per call, so the list slides over several updates instead of jumping.
	 */
	public void updateTeamListScroll(int previous, int current) {
		short firstY = cellData[1][2];
		int rowHeight = cellData[2][2] - firstY;
		int first = 1;
		int last = itemCount2 - 1;
		if (current > previous) {
			if (previous < last && current > first) {
				labelCol += rowHeight;
			}
		} else if (current < previous && current < last && previous > first) {
			labelCol -= rowHeight;
		}
		int currentOffset = StageManager.getValue(26, 8, 2) - firstY;
		int step = interpolate(0, labelCol - currentOffset, GameConstants.SCROLL_STEP);
		for (int i = 0; i <= itemCount2; i++) {
			int row = i;
			short y = cellData[row][2];
			cellData[row][2] = (short) (y - step);
		}
	}

	void enterTeamSelect() {
		setOffscreenTarget();
		drawFrame2();
		clearGraphicsTarget();
		selectionLocked = false;
		Game.setSoftKeys(2, 1, false);
		StageManager.setSpriteVisible(26);
		resetSlots(11, 6, 3, false);
		StageManager.handleTileEvent(11, 26, 6, 8, 13);
		cursor = 0;
		// start on the first team that is not locked
		if (Game.isLocked(teamIds[cursor])) {
			for (int i = 0; i < teamIds.length; i++) {
				if (!Game.isLocked(teamIds[i])) {
					cursor = i;
					break;
				}
			}
		}
		labelCol = 0;
		initTeamListScroll();
		hasInput = false;
	}

	public void exitTeamSelect() {
		keyStates[11] = cursor;
	}

	public void updateTeamSelect() {
		StageManager.updateStep();
		int previous = cursor;
		StageManager.handleSelection(26);
		// Selection is read before updateScreen so the scroll can compare the value before and
		// after that call.
		updateTeamListScroll(previous, cursor);
		GameLoader.advanceTimer(frameDelta);
		updateTeamSelectSoftKeys();
		if (gameState == 1) {
			if (Game.isKeyPressed(keysFire)) {
				cancelEntry(10);
				int team = teamIds[cursor];
				// Confirm on a locked team still plays the sound but does not leave the screen.
				if (!Game.isLocked(team)) {
					currentLayer = team;
					Game.setState(14);
				}
			} else if (Game.isKeyPressed(backKeys)) {
				Game.setState(5);
			}
		}
		Layout.setFlag(26, 16, 12, true);
		Layout.setFlag(26, 17, 12, true);
		if (cursor == 0) {
			Layout.setFlag(26, 16, 12, false);
		} else if (cursor == itemCount2 - 1) {
			Layout.setFlag(26, 17, 12, false);
		}
	}

	void updateTeamSelectSoftKeys() {
		if (Game.isLocked(teamIds[cursor])) {
			Game.setSoftKeys(-1, 1, false);
		} else {
			Game.setSoftKeys(2, 1, false);
		}
	}

	public void drawTeamSelect() {
		setOffscreenTarget();
		drawTeamSelectBackground();
		clearGraphicsTarget();
		if (needsRedraw || MathUtil.forceRedraw) {
			setPageMode(26);
			// The header node is kept out of the clipped list draw and drawn afterwards on its
			// own, outside the clip.
			cellData[0][12] = 0;
			GameLoader.loadViewportRect();
			GameLoader.setDrawParams(26, 14);
			drawAllSprites(cellFlags, listMode, cursor, 0, 0);
			GameLoader.drawViewport();
			cellData[0][12] = 1;
			dispatchElement(26, cellData[0], 0, 0);
			drawIndexedElement(2257, 3, 0);
			drawStringElement(RaceScreen.formatNumber(availPoints), 3, 1, 0, 0);
			int team = teamIds[cursor];
			int nameId;
			if (!Game.isLocked(team)) {
				nameId = RaceLogic.getLayerLabel(team);
			} else {
				nameId = 2337;
			}
			drawIndexedElement(nameId, 26, 15);
			drawButton(26, 4);
			needsRedraw = false;
		}
	}

	public void idleTeamSelect() {}

	public void pauseTeamSelect() {
		closeScreen();
	}

	public void drawTeamSelectBackground() {
		short left = Layout.getValue(26, 3, 2);
		short top = Layout.getValue(26, 3, 3);
		short width = Layout.getValue(26, 3, 5);
		short height = Layout.getValue(26, 3, 6);
		MathUtil.setClip(left, top, width, height);
		// Indexes teamColors and the portrait tables by list position. This works because teamIds
		// maps 0..5 to themselves, and it needs selection below 6.
		MathUtil.setColor(teamColors[cursor]);
		Game.fillRect(left, top, width, height);
		if (cursor == 1) {
			sprites[portraitSpriteIds[cursor]].draw(MathUtil.graphics, 1, portraitOffsetsX[cursor], portraitOffsetsY[cursor], 0);
		} else {
			sprites[portraitSpriteIds[cursor]].draw(MathUtil.graphics, 0, portraitOffsetsX[cursor], portraitOffsetsY[cursor], 0);
		}
		buttonSprites[5].draw(MathUtil.graphics, 2, 0, 0, 0);
		MathUtil.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
	}
    static String objectLabel;
    static final int[] offsetX2;
    static final int[] offsetY;
    public final int[] colorsA = { 55, 56, 57, 58, 59, 60 };
    public final int[] colorsB = { 61, 62, 63, 64, 66, 68 };
    public final int[] colorsC = { 1450049, 1932782, 14988443, 2443155, 1786960, 15792376 };
    static boolean hasHint;
    
    public void scrollRows(final int previous, final int current) {
        final int firstRowY = GameScreen.cellData[1][2];
        // Row spacing is taken from the first two rows' Y (column 2). For example, rows at 40 and
        // 60 give a step of 20. cellData must hold at least three rows.
        final int rowStep = GameScreen.cellData[2][2] - firstRowY;
        int lowerBound = 1;
        final int upperBound = GameScreen.itemCount2 - 1 - 1;
        if (current > previous) {
            // The target moves only while the cursor is away from the list ends (past row 1 and
            // before itemCount2 - 2). This keeps the first and last rows pinned instead of
            // scrolling past them.
            if (previous < upperBound && current > lowerBound) {
                GameScreen.labelCol += rowStep;
            }
        }
        else if (current < previous && current < upperBound && previous > lowerBound) {
            GameScreen.labelCol -= rowStep;
        }
        final int listTop = StageManager.getValue(27, 15, 2) - firstRowY;
        // Move every row a step toward the scroll target
        final int step = interpolate(0, GameScreen.labelCol - listTop, GameConstants.SCROLL_STEP);
        // The bound is inclusive, so cellData needs itemCount2 + 1 rows. Row 0 moves together with
        // the list rows.
        for (int j = 0; j <= GameScreen.itemCount2; ++j) {
            final short rowY = GameScreen.cellData[j][2];
            GameScreen.cellData[j][2] = (short)(rowY - step);
        }
    }
    
    void initScreen() {
        setOffscreenTarget();
        this.drawFrame2();
        clearGraphicsTarget();
        RaceScreen.setSoftKeys(2, 1, false);
        StageManager.setSpriteVisible(27);
        resetSlots(13, 7, 3, false);
        StageManager.handleTileEvent(13, 27, 13, 15, 21);
        GameScreen.cursor = 0;
        GameScreen.menuPage = GameScreen.cursorZ;
        GameScreen.cursorX2 = 0;
        // The starting vertical offset is one third of element 22's property 5.
        GameScreen.cursorY2 = StageManager.getValue(27, 22, 5) / 3;
        GameScreen.labelCol = 0;
        this.initTeamListScroll();
    }
    
    public void resetCursor2() {
        // keyStates keeps cursor positions per screen. This one uses slot 13, and saveCursor uses
        // slot 0.
        GameScreen.keyStates[13] = GameScreen.cursor;
        GameScreen.cursorLocked = false;
    }
    
    public void updateMain() {
        StageManager.updateStep();
        GameLoader.advanceTimer(frameDelta);
        // This must be read before updateList, because scrollRows needs the cursor from both
        // before and after the move.
        final int previousCursor = GameScreen.cursor;
        StageManager.handleSelection(27);
        this.scrollRows(previousCursor, GameScreen.cursor);
        if (RaceScreen.isLocked(GameScreen.currentLayer, GameScreen.cursor)) {
            GameScreen.cursorLocked = true;
        }
        else {
            GameScreen.cursorLocked = false;
        }
        if (GameScreen.gameState == 1) {
            // Fire acts only once the horizontal slide (cursorX2) has settled to 0. A locked row
            // takes the third branch instead.
            if (RaceScreen.isKeyPressed(GameScreen.keysFire) && GameScreen.cursorX2 == 0 && !RaceScreen.isLocked(GameScreen.currentLayer, GameScreen.cursor)) {
                cancelEntry(10);
                GameScreen.gameMode = GameScreen.cursor;
                GameScreen.cellLevel = GameProgress.getLevel(GameScreen.currentLayer, GameScreen.gameMode);
                GameScreen.cellCost = GameProgress.getCost(GameScreen.currentLayer, GameScreen.cellLevel);
                GameScreen.cellRow = 11;
                GameScreen.cellCol = GameScreen.gameMode;
                GameScreen.hasInput = true;
                GameScreen.actionId = GameScreen.cameraY;
                // Sets activeCode to 22 and switches to that same state in one step.
                Game.setState(GameScreen.activeCode = 22);
            }
            else if (RaceScreen.isKeyPressed(GameScreen.backKeys)) {
                Game.setState(13);
            }
            else if (RaceScreen.isKeyPressed(GameScreen.keysFire) && GameScreen.cursorX2 == 0 && RaceScreen.isLocked(GameScreen.currentLayer, GameScreen.cursor)) {
                cancelEntry(29);
            }
        }
        this.updateScroll();
        // Both arrows are enabled first, then at most one is turned off at a list end. The else-if
        // means the two are never both disabled in one frame.
        UiLayout.setFlag(27, 24, 10, true);
        UiLayout.setFlag(27, 23, 10, true);
        if (GameScreen.cursor == 0) {
            UiLayout.setFlag(27, 24, 10, false);
        }
        else if (GameScreen.cursor == GameScreen.itemCount2 - 1) {
            UiLayout.setFlag(27, 23, 10, false);
        }
    }
    
    public void drawMain() {
        if (GameScreen.needsRedraw2 || MathUtil.forceRedraw) {
            int textId = 0;
            setPageMode(27);
            // Row 0's column 12 is 0 while the clipped list is drawn and is set back to 1 for the
            // unclipped draw of row 0 that follows.
            GameScreen.cellData[0][12] = 0;
            GameLoader.loadViewportRect();
            GameScreen.drawSprite(27, 22, 0, 0);
            drawAllSprites(GameScreen.cellFlags, GameScreen.selectedIndex, GameScreen.cursor, 0, 0);
            GameLoader.drawViewport();
            GameScreen.cellData[0][12] = 1;
            drawAnimatedSpriteAlt(26, GameScreen.cellData[0], 0, 0);
            final int first = RaceLogic.clampWindowStart(GameScreen.itemCount2, GameScreen.cursor, GameScreen.visibleCount);
            // The lock overlay uses elements numbered from 33 by on-screen position (i - first),
            // not by item index.
            for (int i = first; i < first + GameScreen.visibleCount; ++i) {
                if (RaceScreen.isLocked(GameScreen.currentLayer, i)) {
                    drawElement(27, 33 + i - first, 0, 0);
                }
            }
            drawIndexedElement(2258, 3, 0);
            drawStringElement(RaceScreen.formatNumber(GameScreen.availPoints), 3, 1, 0, 0);
            if (RaceScreen.isLocked(GameScreen.currentLayer, GameScreen.cursor)) {
                textId = 2337;
            }
            else {
                textId = RaceLogic.getRecordFieldB(GameScreen.cursor);
            }
            drawIndexedElementAt(textId, 27, 5, 0, 0);
            MenuHelper.drawLayerInfo(GameScreen.currentLayer);
            this.drawButton(27, 25);
            GameScreen.needsRedraw2 = false;
        }
    }
    
    public void onExitMain() {
    }
    
    public void onHide() {
        RaceScreen.stopAllSounds();
    }
    
    void updateScroll() {
        if (GameScreen.isPressed) {
            int step = interpolate(0, GameScreen.cursorX2, GameConstants.SCROLL_STEP);
            GameScreen.cursorX2 -= step;
            // When the eased step reaches 0, the leftover distance is added in one go. This way
            // menuDepth always receives the full original cursorX2 in total.
            if (step == 0) {
                step += GameScreen.cursorX2;
                GameScreen.cursorX2 = 0;
                GameScreen.isPressed = false;
            }
            // isHeld chooses the direction in which the slide is applied to menuDepth.
            if (GameScreen.isHeld) {
                GameScreen.menuDepth += step;
            }
            else {
                GameScreen.menuDepth -= step;
            }
        }
    }
    
    /**
     * Each handleState method dispatches one screen phase: 0 set up, 1 update, 2 draw, 3 leave, 5
     * close. Any other value does nothing.
     */
    public void handleStateA(final int state) {
        if (state == 0) {
            this.setupFirstPage();
        }
        if (state == 1) {
            this.showPage();
        }
        if (state == 2) {
            this.drawPageLabel();
        }
        if (state == 3) {
            this.stateNoopA();
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupFirstPage() {
        StageManager.resetPhase();
        setOffscreenTarget();
        this.drawFrame2();
        clearGraphicsTarget();
        StageManager.setSpriteVisible(16);
        MathUtil.clearKeys();
        // LEVEL_TABLE is stored as pairs, so the page count is half its length. Its 32 entries
        // give 16 pages.
        clearSlots(-1, GameScreen.LEVEL_TABLE.length >> 1, false);
        RaceScreen.setSoftKeys(-1, 1, false);
        this.drawNavArrows();
        GameScreen.cursor = 0;
    }
    
    public void stateNoopA() {
    }
    
    public void showPage() {
        StageManager.updateStep();
        RaceLogic.refreshCache();
        StageManager.activateStage(16, frameDelta);
        if (GameScreen.gameState == 1) {
            this.drawNavArrows();
            this.refreshDisplay();
            if (RaceScreen.isKeyPressed(GameScreen.backKeys)) {
                Game.setState(6);
            }
        }
    }
    
    public void drawPageLabel() {
        setPageMode(16);
        ScreenHelper.setTitle(2244);
        // LEVEL_TABLE holds pairs: text id, optional image id (-1 for none)
        if (GameScreen.LEVEL_TABLE[(GameScreen.cursor << 1) + 1] != -1) {
            drawIndexedElement(GameScreen.LEVEL_TABLE[(GameScreen.cursor << 1) + 1], 16, 3);
        }
        drawIndexedElementAt(GameScreen.LEVEL_TABLE[GameScreen.cursor << 1], 16, 4, 0, 0);
        // The page counter is 1-based. Cursor 2 with 16 pages shows "3/16".
        drawStringElement("" + (GameScreen.cursor + 1) + "/" + (GameScreen.LEVEL_TABLE.length >> 1), 16, 7, 0, 0);
    }
    
    public void drawNavArrows() {
        UiLayout.setFlag(16, 5, 10, true);
        UiLayout.setFlag(16, 6, 10, true);
        if (GameScreen.cursor == 0) {
            UiLayout.setFlag(16, 5, 10, false);
        }
        else if (GameScreen.cursor == GameScreen.itemCount2 - 1) {
            UiLayout.setFlag(16, 6, 10, false);
        }
    }
    
    public void initShop() {
        GameScreen.alertPending = false;
        GameScreen.baseValue = 0;
        GameScreen.gameMode = 7;
        GameScreen.currentLayer = 0;
        GameScreen.cellLevel = GameProgress.getLevel(GameScreen.currentLayer, GameScreen.gameMode);
        GameScreen.cellCost = GameProgress.getCost(GameScreen.currentLayer, GameScreen.cellLevel);
        GameScreen.cellRow = 11;
        GameScreen.cellCol = 0;
        GameScreen.activeCode = DisplayUtil.getScreenForMode(GameScreen.gameMode);
        GameScreen.activeCodes = GameScreen.LAYOUT_GRID;
        Game.setState(2);
    }
    
    public void handleStateB(final int state) {
        if (state == 0) {
            this.setupTable();
        }
        if (state == 1) {
            this.handleSelectA();
        }
        if (state == 2) {
            this.drawInfo();
        }
        if (state == 3) {
            this.saveCursor();
        }
        if (state == 4) {
            GameScreen.helpShown = false;
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupTable() {
        UiLayout.setFlag(47, 92 + 0, 6, false);
        if (GameScreen.buttonSprites[0] != null) {
            GameScreen.buttonSprites[0].release();
            GameScreen.buttonSprites[0] = null;
        }
        StageManager.resetPhase();
        GameScreen.imageIndex = -1;
        setOffscreenTarget();
        this.drawFrame2();
        clearGraphicsTarget();
        GameLoader.applyIntArray(0, GameScreen.bottomButtons);
        for (int i = 0; i < GameScreen.itemCount2; ++i) {
            // The 0xFFFFFFF mask drops the high flag bit, so 1073744072 (0x40000000 + 2248)
            // compares as 2248 and 1073744074 compares as 2250. The first row matching 2268 or
            // 2248 becomes inputCursor; if none matches, inputCursor keeps its previous value.
            if ((GameScreen.cellFlags[i] & 0xFFFFFFF) == 2268 || (GameScreen.cellFlags[i] & 0xFFFFFFF) == 2248) {
                GameScreen.inputCursor = i;
                break;
            }
        }
        if (!IgpInitializer.hasPrimaryEntry()) {
            GameLoader.removeFromQueue(1073744072, true);
        }
        if (!IgpInitializer.hasSecondaryEntry()) {
            GameLoader.removeFromQueue(1073744074, true);
        }
        renderFrame(0, 13, 4, 1, 0, 4);
        // With at least one save, item 2239 is swapped for 2240. Both ids take the same path in
        // handleSelectA.
        if (CareerData.getCompletedCount() > 0) {
            GameLoader.replaceQueueEntry(2239, 2240);
        }
        else {
            GameScreen.isTextMode = true;
        }
        if (!SoundManager.isPlaying(0) && GameScreen.screenType == 2) {
            RaceScreen.playMusic(0, false);
        }
        RaceScreen.setSoftKeys(2, -1, false);
        this.hideControls();
        StageManager.setSpriteVisible(13);
        GameScreen.needsRedraw2 = true;
        // The shared buffer is emptied before reuse. Otherwise the text would accumulate across
        // visits.
        GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
        appendNumber(GameScreen.textBuffer, GameProgress.getInfoValue());
        GameScreen.infoText = GameScreen.textBuffer.toString();
    }
    
    public void saveCursor() {
        RaceScreen.clearSlot(8);
        GameScreen.keyStates[0] = GameScreen.cursor;
    }
    
    public void handleSelectA() {
        StageManager.updateStep();
        GameLoader.advanceTimer(frameDelta);
        RaceLogic.refreshCache();
        UiLayout.checkKeySequence();
        this.handleTouchLocal();
        StageManager.handleSelection(13);
        if (GameScreen.gameState == 1) {
            this.hideControls();
            RaceLogic.drawStatusIcon();
            if (RaceScreen.isKeyPressed(GameScreen.keysFire)) {
                // Item ids are masked the same way as in setupTable, which is why the flagged
                // entries land on the 2248 and 2250 cases.
                switch (GameScreen.cellFlags[GameScreen.cursor] & 0xFFFFFFF) {
                    case 2239:
                    case 2240: {
                        GameScreen.alertPending = true;
                        if (CareerData.getCompletedCount() > 0) {
                            GameScreen.actionId = GameScreen.cameraY;
                            Game.setState(22);
                        }
                        else {
                            this.selectStage();
                        }
                        cancelEntry(10);
                        break;
                    }
                    case 2241: {
                        // Region play is not the career: the car select then starts the race (22).
                        GameScreen.alertPending = false;
                        // boardSolved is set and saved only once, the first time a save already
                        // exists. With no saves, the info panel is rendered to an image and state
                        // 15 runs first, with nextRequested holding the state to go to afterwards.
                        if (GameScreen.boardSolved) {
                            Game.setState(13);
                        }
                        else if (CareerData.getCompletedCount() > 0) {
                            GameScreen.boardSolved = true;
                            RaceScreen.saveSettings();
                            Game.setState(13);
                        }
                        else {
                            this.measureInfo();
                            GameScreen.nextRequested = 13;
                            GameScreen.pendingAction2 = 7;
                            Game.setState(15);
                        }
                        cancelEntry(10);
                        break;
                    }
                    case 2242: {
                        if (GameScreen.boardSolved) {
                            this.openOptions();
                        }
                        else if (CareerData.getCompletedCount() > 0) {
                            GameScreen.boardSolved = true;
                            RaceScreen.saveSettings();
                            this.openOptions();
                        }
                        else {
                            // isTextMode is cleared only on this path, not on the 2241 path.
                            this.measureInfo();
                            GameScreen.nextRequested = 21;
                            GameScreen.pendingAction2 = 7;
                            Game.setState(15);
                            GameScreen.isTextMode = false;
                        }
                        cancelEntry(10);
                        break;
                    }
                    case 2243: {
                        Game.setState(6);
                        cancelEntry(10);
                        break;
                    }
                    case 2245: {
                        Game.setState(8);
                        cancelEntry(10);
                        break;
                    }
                    case 2246: {
                        GameScreen.pendingAction2 = 3;
                        Game.setState(15);
                        cancelEntry(10);
                        break;
                    }
                    case 2248: {
                        GameScreen.adOpen = true;
                        GameScreen.abActive = false;
                        RaceScreen.stopAllSounds();
                        GameScreen.helpShown = false;
                        Game.setState(37);
                        cancelEntry(10);
                        break;
                    }
                    case 2250: {
                        MathUtil.openUrl("http://ads.example/redir/?from=ASGM&op=VNDR&ctg=ZVIP&ver=2.0&lg=ES&viewonly=1");
                        cancelEntry(10);
                        break;
                    }
                    case 2268: {
                        Game.setState(20);
                        cancelEntry(10);
                        break;
                    }
                }
            }
        }
    }
    
    public void drawInfo() {
        if (GameScreen.needsRedraw2 || MathUtil.forceRedraw) {
            setPageMode(13);
            logMessage((String) null, (StringBuffer) null);
            // Property 15 of element 5 is -1 until measureInfo has captured an image into it.
            final int hasInfoImage = (StageManager.getValue(13, 5, 15) != -1) ? 1 : 0;
            if (hasInfoImage != 0) {
                int row;
                // Finds the position of 2242 in bottomButtons. If 2242 is absent, row ends at
                // bottomButtons.length.
                for (row = 0; row < GameScreen.bottomButtons.length && GameScreen.bottomButtons[row] != 2242; ++row) {
                }
                // The text is drawn only if that row is visible: from menuPage up to the smaller
                // of itemCount2 and visibleCount.
                if (GameScreen.menuPage <= row && row <= ((GameScreen.itemCount2 < GameScreen.visibleCount) ? GameScreen.itemCount2 : GameScreen.visibleCount)) {
                    final short rowHeight = StageManager.getValue(13, 4, 9);
                    // Row pitch is height plus gap, and the text is centred in the row. For
                    // example, height 20, gap 4, row 3 and menuPage 1 give 24 * 2 + 10 - 1 = 57.
                    final int textY = (rowHeight + StageManager.getValue(13, 4, 10)) * (row - GameScreen.menuPage) + rowHeight / 2 - 1;
                    drawStringElement(GameScreen.infoText, 13, 5, 0, textY);
                }
            }
            MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
            // The icon is skipped during the measureInfo pass (isInputDone true) and whenever the
            // inputCursor row is scrolled out of view.
            if (!GameScreen.isInputDone && GameScreen.menuPage <= GameScreen.inputCursor && GameScreen.inputCursor < GameScreen.menuPage + GameScreen.visibleCount) {
                final short rowHeight = StageManager.getValue(13, 4, 9);
                final int rowHeightValue = rowHeight;
                final short rowGap = StageManager.getValue(13, 4, 10);
                // Scrolling shifts everything up by a whole row pitch for each page step.
                final int scrollOffset = -(GameScreen.menuPage * (rowHeightValue + rowGap));
                final int margin = 1;
                final int iconY = scrollOffset + (GameScreen.cellData[GameScreen.inputCursor][3] - rowHeight / 2 - margin);
                final int labelWidth = measureTextWidth(MathUtil.getString(2248), 72);
                final int labelX = StageManager.getValue(13, 4, 2);
                if (IgpInitializer.hasPrimaryEntry() && GameScreen.gameState != 0 && GameScreen.gameState != 2 && GameScreen.gameState != 3) {
                    // The icon sits 4 pixels to the right of the measured width of text 2248.
                    GameScreen.buttonSprites[52].paintFrame(MathUtil.graphics, 22, labelX + labelWidth + 4, iconY + 0, 0);
                }
            }
            this.drawButton(13, 7);
            GameScreen.needsRedraw2 = false;
        }
    }
    
    public void hideControls() {
        UiLayout.setFlag(13, 8, 10, true);
        UiLayout.setFlag(13, 9, 10, true);
    }
    
    public void drawFrame2() {
        final short x = StageManager.getValue(13, 6, 2);
        final short y = StageManager.getValue(13, 6, 3);
        final short width = StageManager.getValue(13, 6, 5);
        final short height = StageManager.getValue(13, 6, 6);
        MathUtil.setClip(x, y, width, height);
        // colorsA, colorsB, colorsC, offsetX2 and offsetY all have six entries, so currentLayer
        // must stay within 0..5.
        MathUtil.setColor(this.colorsC[GameScreen.currentLayer]);
        RaceScreen.fillRect(x, y, width, height);
        GameScreen.sprites[this.colorsA[GameScreen.currentLayer]].paintFrame(MathUtil.graphics, 1, 0, 0, 0);
        // Layer 1 draws frame 1 of its overlay sprite; all other layers draw frame 0.
        if (GameScreen.currentLayer == 1) {
            GameScreen.sprites[this.colorsB[GameScreen.currentLayer]].paintFrame(MathUtil.graphics, 1, GameScreen.offsetX2[GameScreen.currentLayer], GameScreen.offsetY[GameScreen.currentLayer], 0);
        }
        else {
            GameScreen.sprites[this.colorsB[GameScreen.currentLayer]].paintFrame(MathUtil.graphics, 0, GameScreen.offsetX2[GameScreen.currentLayer], GameScreen.offsetY[GameScreen.currentLayer], 0);
        }
        // The clip is reset to the full screen so later drawing is not confined to the frame
        // rectangle.
        MathUtil.setClip(0, 0, Screen.width, Screen.height);
    }
    
    public void drawButton(final int layout, final int element) {
        this.drawSprite2(layout, element, GameScreen.activeIdx, -1);
    }
    
    public void drawSprite2(final int layout, final int element, final int row, final int labelId) {
        this.drawSpriteEx(layout, element, row, labelId, false);
    }
    
    public void drawSpriteEx(final int layout, final int element, final int row, final int labelId, final boolean flag) {
        final short x = StageManager.getValue(layout, element, 2);
        final short y = StageManager.getValue(layout, element, 3);
        // A labelId of -1 means the label comes from GameLoader for that row.
        drawLeagueRow(GameScreen.rowData[row][3], (labelId == -1) ? GameLoader.passThrough(row) : labelId, GameScreen.rowData[row][5], -1, -1, -1, x, y, true, true, flag);
    }
    
    public void measureInfo() {
        setOffscreenTarget();
        // These elements are hidden so that the captured image holds only the info text.
        // isInputDone keeps drawInfo from painting the icon into it.
        UiLayout.setFlag(13, 1, 12, false);
        UiLayout.setFlag(13, 4, 5, false);
        UiLayout.setFlag(13, 8, 10, false);
        UiLayout.setFlag(13, 9, 10, false);
        GameScreen.isInputDone = true;
        this.drawInfo();
        UiLayout.setFlag(13, 1, 12, true);
        UiLayout.setFlag(13, 4, 5, true);
        // Flags 1 and 4 are restored before the capture. Flags 8 and 9 are set again later by
        // hideControls.
        UiLayout.restoreScriptValue(13, 5, 15);
        GameScreen.isInputDone = false;
        clearGraphicsTarget();
    }
    
    void selectStage() {
        // savedCell packs row * slotCount + col. With slotCount 6, cell 14 gives row 2, col 2. It
        // is used only when set (not -1) and the slot value is positive; otherwise a start cell is
        // chosen.
        if (GameScreen.savedCell != -1 && CareerData.getRaceResult(6, GameScreen.slotCount - 1) > 0) {
            GameScreen.cellRow = GameScreen.savedCell / GameScreen.slotCount;
            GameScreen.cellCol = GameScreen.savedCell % GameScreen.slotCount;
        }
        else {
            GameScreen.cellRow = this.pickStartIndex();
            GameScreen.cellCol = this.findLastUnlocked(GameScreen.cellRow);
        }
        GameScreen.gameMode = GameProgress.getMode(GameScreen.cellRow, GameScreen.cellCol);
        // Only mode 1 loads a base value. Other modes keep the previous baseValue and activeIdx.
        if (GameScreen.gameMode == 1) {
            GameScreen.baseValue = (GameScreen.activeIdx = GameProgress.getBaseValue(GameScreen.cellRow, GameScreen.cellCol));
        }
        this.selectCell(GameScreen.cellRow, GameScreen.cellCol);
        // Falls back to text 2291 when the label is null or empty.
        if (GameScreen.objectLabel == null || GameScreen.objectLabel.length() == 0) {
            GameScreen.objectLabel = MathUtil.getString(2291);
        }
        GameScreen.activeCode = DisplayUtil.getScreenForMode(GameScreen.gameMode);
        GameScreen.activeCodes = GameScreen.LAYOUT_GRID;
        Game.setState(2);
    }
    
    void openOptions() {
        GameScreen.alertPending = true;
        Game.setState(21);
    }
    
    void closeScreen() {
        RaceScreen.stopAllSounds();
    }
    
    void handleTouchLocal() {
        // Keys 17 and 6 are handled here only while autoFill is on. If both are pressed, only key
        // 17 is acted on.
        if (GameScreen.autoFill) {
            if (MathUtil.isKeyPressed(17)) {
                RaceScreen.handlePrimaryKey();
            }
            else if (MathUtil.isKeyPressed(6)) {
                RaceScreen.handleSecondaryKey();
            }
        }
    }
    
    public void handleStateC(final int state) {
        if (state == 0) {
            this.setupSub();
        }
        if (state == 1) {
            this.handleSubSelect();
        }
        if (state == 2) {
            this.confirmSub();
        }
        if (state == 3) {
            this.clearSub();
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupSub() {
        StageManager.setSpriteVisible(10);
        StageManager.resetPhase();
        RaceScreen.setSoftKeys(2, -1, false);
        // Any lastHint outside 0..4 leaves lastKeyB at its previous value.
        switch (GameScreen.lastHint) {
            case 0: {
                GameScreen.lastKeyB = 2340;
                break;
            }
            case 1:
            case 3: {
                GameScreen.lastKeyB = 2064;
                break;
            }
            case 2: {
                GameScreen.lastKeyB = 2357;
                break;
            }
            case 4: {
                GameScreen.lastKeyB = 2253;
                break;
            }
        }
        GameScreen.needsRedraw2 = true;
    }
    
    public void clearSub() {
        GameScreen.lastHint = -1;
    }
    
    public void handleSubSelect() {
        StageManager.updateStep();
        StageManager.activateStage(10, frameDelta);
        if (GameScreen.gameState == 1 && RaceScreen.isKeyPressed(GameScreen.keysFire)) {
            requestEntry(10, true);
            // This screen acts on hints 0 to 4. The handleSubB variant acts only on 1 to 3.
            switch (GameScreen.lastHint) {
                case 0: {
                    Game.setState(6);
                    break;
                }
                case 1: {
                    GameScreen.bonusPending = true;
                    Game.setState(22);
                    break;
                }
                case 2: {
                    Game.setState(22);
                    break;
                }
                case 3: {
                    Game.setState(19);
                    break;
                }
                case 4: {
                    GameScreen.abActive = false;
                    RaceScreen.stopAllSounds();
                    GameScreen.helpShown = false;
                    Game.setState(37);
                    break;
                }
            }
        }
    }
    
    public void confirmSub() {
        if (GameScreen.needsRedraw2 || MathUtil.forceRedraw) {
            setPageMode(10);
            drawIndexedElementAt(GameScreen.lastKeyB, 10, 1, 0, 0);
            GameScreen.needsRedraw2 = false;
        }
    }
    
    public void handleStateD(final int state) {
        if (state == 0) {
            this.setupSubB();
        }
        if (state == 1) {
            this.handleSubB();
        }
        if (state == 2) {
            this.confirmSubB();
        }
        if (state == 3) {
            this.clearSubB();
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupSubB() {
        StageManager.setSpriteVisible(9);
        StageManager.resetPhase();
        RaceScreen.setSoftKeys(2, -1, false);
        switch (GameScreen.lastHint) {
            case 0: {
                GameScreen.lastKeyB = 2340;
                break;
            }
            case 1:
            case 3: {
                GameScreen.lastKeyB = 2064;
                break;
            }
            case 2: {
                GameScreen.lastKeyB = 2357;
                break;
            }
            case 4: {
                GameScreen.lastKeyB = 2253;
                break;
            }
        }
    }
    
    public void clearSubB() {
        GameScreen.lastHint = -1;
    }
    
    public void handleSubB() {
        StageManager.updateStep();
        StageManager.activateStage(9, frameDelta);
        if (GameScreen.gameState == 1 && RaceScreen.isKeyPressed(GameScreen.keysFire)) {
            requestEntry(10, true);
            switch (GameScreen.lastHint) {
                case 1: {
                    GameScreen.bonusPending = true;
                    Game.setState(22);
                    break;
                }
                case 2: {
                    Game.setState(22);
                    break;
                }
                case 3: {
                    Game.setState(19);
                    break;
                }
            }
        }
        // Set on every update, so confirmSubB redraws every frame.
        GameScreen.needsRedraw2 = true;
    }
    
    public void confirmSubB() {
        if (GameScreen.needsRedraw2 || MathUtil.forceRedraw) {
            setPageMode(9);
            drawIndexedElementAt(GameScreen.lastKeyB, 9, 1, 0, 0);
            GameScreen.needsRedraw2 = false;
        }
    }
    
    public void handleStateE(final int state) {
        if (state == 0) {
            this.setupToggles();
        }
        if (state == 1) {
            this.handleToggle();
        }
        if (state == 2) {
            this.drawToggles();
        }
        if (state == 3) {
            this.noopR();
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupToggles() {
        setOffscreenTarget();
        this.drawFrame2();
        clearGraphicsTarget();
        StageManager.setSpriteVisible(17);
        MathUtil.clearKeys();
        GameLoader.applyIntArray(2, GameScreen.iconIds);
        if (!GameScreen.busy) {
            GameLoader.removeFromQueue(2339, true);
        }
        renderFrame(2, 17, 2, 1, 0, 4);
        RaceScreen.setSoftKeys(2, 1, false);
        this.updateToggleIcons();
    }
    
    public void noopR() {
    }
    
    public void handleToggle() {
        StageManager.updateStep();
        RaceLogic.refreshCache();
        GameLoader.advanceTimer(frameDelta);
        boolean muteWhileUpdating = false;
        if (GameScreen.gameState == 1) {
            if (RaceScreen.isKeyPressed(GameScreen.keysFire)) {
                switch (GameScreen.cellFlags[GameScreen.cursor] & 0xFFFFFFF) {
                    case 2068: {
                        // Turning optionA on stops all sounds at once.
                        GameScreen.optionA = !GameScreen.optionA;
                        if (GameScreen.optionA) {
                            RaceScreen.stopAllSounds();
                            requestEntry(10, true);
                            break;
                        }
                        break;
                    }
                    case 2069: {
                        GameScreen.imagesLoaded = !GameScreen.imagesLoaded;
                        if (GameScreen.imagesLoaded) {
                            // When sound slot 0 is toggled while optionA is on, the list update
                            // below runs with optionA forced off.
                            if (GameScreen.optionA) {
                                muteWhileUpdating = true;
                            }
                            RaceScreen.playMusic(0, false);
                            break;
                        }
                        RaceScreen.stopAllSounds();
                        if (GameScreen.optionA) {
                            muteWhileUpdating = true;
                            break;
                        }
                        break;
                    }
                    case 2078: {
                        requestEntry(10, true);
                        GameScreen.boardWrap = !GameScreen.boardWrap;
                        GameScreen.busy = true;
                        RaceScreen.saveSettings();
                        break;
                    }
                    case 2339: {
                        requestEntry(10, true);
                        GameScreen.pendingAction2 = 4;
                        Game.setState(15);
                        break;
                    }
                    case 2051: {
                        requestEntry(10, true);
                        GameScreen.nextRequested = 6;
                        // boardSolved is saved only the first time. initShop then switches to
                        // state 2.
                        if (!GameScreen.boardSolved) {
                            GameScreen.busy = true;
                            GameScreen.boardSolved = true;
                            RaceScreen.saveSettings();
                        }
                        this.initShop();
                        break;
                    }
                    case 2244: {
                        requestEntry(10, true);
                        Game.setState(7);
                        break;
                    }
                }
            }
            else if (RaceScreen.isKeyPressed(GameScreen.backKeys)) {
                // The back key leaves to state 5.
                cancelEntry(9);
                Game.setState(5);
            }
            this.updateToggleIcons();
        }
        if (muteWhileUpdating) {
            // optionA is false for this one updateList call only and is restored right after.
            final boolean optionA = GameScreen.optionA;
            GameScreen.optionA = false;
            StageManager.handleSelection(17);
            GameScreen.optionA = optionA;
        }
        else {
            StageManager.handleSelection(17);
        }
    }
    
    public void drawToggles() {
        if (GameScreen.needsRedraw2 || MathUtil.forceRedraw) {
            setPageMode(17);
            ScreenHelper.setTitle(2243);
            this.drawButton(17, 11);
            final short rowHeight = StageManager.getValue(17, 2, 9);
            final short rowGap = StageManager.getValue(17, 2, 10);
            final int scrollOffset = -(GameScreen.menuPage * (rowHeight + rowGap));
            int offsetX = 0;
            for (int i = GameScreen.menuPage; i < GameScreen.menuPage + GameScreen.visibleCount; ++i) {
                // Per-row Y values for this list come from the sixth block of cellData rows,
                // offset by itemCount2 * 5. For example, itemCount2 6 and i 2 give row 32.
                final int dataRow = i + GameScreen.itemCount2 * 5;
                switch (GameScreen.cellFlags[i] & 0xFFFFFFF) {
                    case 2069: {
                        int textId = 0;
                        // The element's Y is overwritten with the row's position before each draw,
                        // so one layout element serves whichever row holds that option.
                        StageManager.setValue(17, 4, 3, GameScreen.cellData[dataRow][3]);
                        if (GameScreen.imagesLoaded) {
                            textId = 2070;
                        }
                        else {
                            textId = 2071;
                        }
                        drawIndexedElementAt(textId, 17, 4, offsetX, scrollOffset);
                        break;
                    }
                    case 2068: {
                        int textId = 0;
                        StageManager.setValue(17, 3, 3, GameScreen.cellData[dataRow][3]);
                        if (GameScreen.optionA) {
                            textId = 2070;
                        }
                        else {
                            textId = 2071;
                        }
                        drawIndexedElementAt(textId, 17, 3, offsetX, scrollOffset);
                        break;
                    }
                    case 2078: {
                        int textId = 0;
                        StageManager.setValue(17, 5, 3, GameScreen.cellData[dataRow][3]);
                        if (GameScreen.boardWrap) {
                            textId = 2072;
                        }
                        else {
                            textId = 2073;
                        }
                        drawIndexedElementAt(textId, 17, 5, offsetX, scrollOffset);
                        break;
                    }
                }
            }
            GameScreen.needsRedraw2 = false;
        }
    }
    
    void updateToggleIcons() {
        // All three highlights are cleared first, so only the option under the cursor ends up
        // highlighted.
        StageManager.setValue(17, 3, 8, 0);
        StageManager.setValue(17, 4, 8, 0);
        StageManager.setValue(17, 5, 8, 0);
        if ((GameScreen.cellFlags[GameScreen.cursor] & 0xFFFFFFF) == 2068) {
            StageManager.setValue(17, 3, 8, 1);
        }
        else if ((GameScreen.cellFlags[GameScreen.cursor] & 0xFFFFFFF) == 2069) {
            StageManager.setValue(17, 4, 8, 1);
        }
        else if ((GameScreen.cellFlags[GameScreen.cursor] & 0xFFFFFFF) == 2078) {
            StageManager.setValue(17, 5, 8, 1);
        }
    }
    
    public void handleStateF(final int state) {
        if (state == 0) {
            this.setupList();
        }
        if (state == 1) {
            this.drawFrame3();
        }
        if (state == 2) {
            this.drawStatus();
        }
        if (state == 3) {
            this.noopW();
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupList() {
        GameScreen.keyRepeat = 0;
        UiLayout.copyStageScript(31);
        MathUtil.clearKeys();
        StageManager.setSpriteVisible(31);
        RaceScreen.setSoftKeys(2, -1, false);
        GameScreen.hasHint = false;
        GameScreen.hasBonus2 = false;
        this.setSubState(0);
        for (int i = 0; i < 3; ++i) {
            // Of the three elements, only the one at index bannerWidth is flagged on.
            UiLayout.setFlag(29, 38 + i, 10, i == GameScreen.bannerWidth);
        }
        StageManager.resetPhase();
    }
    
    public void setSubState(final int subState) {
        // Sub-state 1 and any unlisted value change nothing.
        switch (subState) {
            case 0: {
                GameScreen.keyCount = 0;
                this.resetScroll();
                break;
            }
            case 2: {
                GameScreen.keyCount = 2;
                this.resetIdleTimer();
                break;
            }
            case 3: {
                GameScreen.keyCount = 3;
                this.leaveScreen();
                break;
            }
        }
    }
    
    public void noopW() {
    }
    
    static {
        offsetX2 = new int[] { 0, 0, 0, 0, 0, 0 };
        offsetY = new int[] { 30, 44, 85, 90, 57, 59 };
    }

  static int[][] menuItems2;

  static int laneLeft;

  static int laneRight;

  static int cameraX;

  static int resumeTick;

  static int scrollPosLo;

  static int lineY;

  static final int[] keySet = { 1, 8, 5, 11 };

  static boolean abCubeDone;

  static boolean eventDelayed;

  static boolean eventArmed;

  static boolean abCubeStarted;

  public static boolean confirmPressed = false;

  public static int deviceSeries;

  static long keyPressTime;

  static int heldKey = -1;

  static boolean isSaving = false;

  public void drawMenuItems() {
    if (menuIndex < 0) {
      return;
    }
    if (menuItems2 == null) {
      return;
    }
    if (menuItems2[menuIndex] == null) {
      return;
    }
    int i = 10;
    // Every item row from 70 to 79 is hidden before the used ones are turned back on.
    for (i = 0; i < 2; i++) {
      StageManager.setFlag(32, 70 + i, 10, false);
    }
    for (i = 0; i < 3; i++) {
      StageManager.setFlag(32, 74 + i, 10, false);
    }
    for (i = 0; i < 2; i++) {
      StageManager.setFlag(32, 72 + i, 10, false);
    }
    for (i = 0; i < 3; i++) {
      StageManager.setFlag(32, 77 + i, 10, false);
    }
    StageManager.setFlag(32, 34, 12, true);
    int iconRow = 70;
    int lastIconRow = 71;
    int valueRow = 72;
    int lastValueRow = 73;
    int itemCount = 0;
    // Menu 1 always counts as three items, one per part, and menu 0 as one. Other menus count
    // every entry that is not -1.
    for (int k = 0; k < menuItems2[menuIndex].length; k++) {
      if (menuItems2[menuIndex][k] != -1) {
        if (menuIndex == 1) {
          itemCount = 3;
          break;
        }
        if (menuIndex == 0) {
          itemCount = 1;
          break;
        }
        itemCount++;
      }
    }
    // an odd number of items uses the second row layout
    if (itemCount % 2 != 0) {
      iconRow = 74;
      lastIconRow = 76;
      valueRow = 77;
      lastValueRow = 79;
    }
    int drawn = 0;
    int slot = 0;
    if (itemCount > 0) {
      // The starting slot is the size of the row span divided by the divisor result: rows 70 to 71
      // give 2 and rows 74 to 76 give 3.
      slot = lastIconRow - iconRow + 1;
      slot = slot / (2 * itemCount);
    }
    for (int k = 0; k < menuItems2[menuIndex].length; k++) {
      if (menuItems2[menuIndex][k] != -1) {
        // Each entry packs two 16-bit fields, for example 0x00030002 gives high 3 and low 2. The
        // shift is arithmetic, so a negative entry would give a negative high; -1 marks an empty
        // entry and is skipped.
        int high = menuItems2[menuIndex][k] >> 16;
        int low = menuItems2[menuIndex][k] & 0xFFFF;
        int level = 0;
        if (menuIndex == 1) {
          for (int part = 0; part < 3; part++) {
            StageManager.setValue(
                32, iconRow + slot, 6, StageManager.getValue(32, 23 + CityMapUtil.getTypeIndex(low, part), 6));
            StageManager.setFlag(32, iconRow + slot, 10, true);
            level = CityMapUtil.getLevelIndex(low, part);
            StageManager.setValue(
                32, valueRow + slot, 6, StageManager.getValue(32, 35 + level, 6));
            StageManager.setFlag(32, valueRow + slot, 10, true);
            slot++;
          }
          StageManager.setFlag(32, 11, 5, true);
        } else if (menuIndex == 0) {
          creditPage = high;
          StageManager.setValue(
              32, iconRow + slot, 6, StageManager.getValue(32, 23 + CityMapUtil.getTypeIndex(high, low), 6));
          StageManager.setFlag(32, iconRow + slot, 10, true);
          StageManager.setValue(
              32, valueRow + slot, 6, StageManager.getValue(32, 35 + CityMapUtil.getLevelIndex(high, low), 6));
          StageManager.setFlag(32, valueRow + slot, 10, true);
          slot++;
          StageManager.setFlag(32, 8, 5, true);
          // Only the first used entry of menu 0 is shown; its index is kept for later.
          creditTarget = k;
          break;
        } else if (menuIndex == 2) {
          int type = high;
          level = low;
          StageManager.setValue(
              32, iconRow + slot, 6, StageManager.getValue(32, 23 + type, 6));
          StageManager.setFlag(32, iconRow + slot, 10, true);
          StageManager.setValue(
              32, valueRow + slot, 6, StageManager.getValue(32, 35 + level, 6));
          StageManager.setFlag(32, valueRow + slot, 10, true);
          slot++;
          StageManager.setFlag(32, 8, 5, true);
        }
        // Menu 0 breaks out before reaching this, so only menus 1 and 2 set these rows. For menu
        // 1, level is the one from the last part, part 2.
        StageManager.setValue(
            32, 5, 8, StageManager.getValue(32, 43 + level, 8));
        StageManager.setFlag(32, 6, 12, true);
        StageManager.setFlag(32, 7, 12, true);
        short s1 = StageManager.getValue(32, 52 + level, 10);
        StageManager.setValue(32, 6, 10, s1);
        StageManager.setValue(32, 7, 10, s1);
        drawn++;
      } else if (menuIndex != 0) {
        break;
      }
    }
    StageManager.setFlag(32, 80, 10, false);
    StageManager.setFlag(32, 81, 10, false);
  }

  public void showMenuMessage() {
    if (disposed) {
      return;
    }
    if (!needsRedraw2 && !forceRedraw) {
      return;
    }
    setPageMode(32);
    Overlay.setTitle(2357);
    int skillItemBoxRow = 82;
    drawButton(32, skillItemBoxRow);
    int skillPointRow = 21;
    int skillDescRow = 19;
    int skillTitleRow = 18;
    int advanceBoxRow = 16;
    int advanceTextRow = 17;
    String str = null;
    if (menuItems2 == null) {
      return;
    }
    if (menuItems2[menuIndex] == null) {
      return;
    }
    if (menuIndex == 1) {
      drawIndexedElementAt(2371, 32, advanceBoxRow, 0, 0);
      drawIndexedElementAt(2374, 32, advanceTextRow, 0, 0);
    }
    if (menuIndex == 0) {
      drawStringAt(getString(2375), 32, skillTitleRow, 0, 0);
    }
    if (menuIndex == 2) {
      drawStringAt(getString(2375), 32, skillTitleRow, 0, 0);
    }
    for (int k = 0; k < menuItems2[menuIndex].length; k++) {
      // str carries over between iterations, so an entry that sets nothing redraws the previous
      // description.
      if (menuItems2[menuIndex][k] != -1) {
        int high = menuItems2[menuIndex][k] >> 16;
        int low = menuItems2[menuIndex][k] & 0xFFFF;
        if (menuIndex == 1) {
          str = getString(rowData[low][0]);
        } else if (menuIndex == 0) {
          CityMapUtil.getLevelIndex(high, low);
          str = getString(2372);
          drawStringElement(
              str + (creditPage + 1), 32, skillPointRow, 0, 0);
          return;
        }
        if (str != null) {
          drawStringElement(str, 32, skillDescRow, 0, 0);
        }
      } else if (menuIndex != 0) {
        break;
      }
    }
  }

  void selectFirstMenu() {
    menuIndex = 0;
    boolean bool = false;
    while (!bool) {
      if (menuItems2 == null) {
        break;
      }
      if (menuItems2[menuIndex] != null) {
        bool = true;
      } else {
        menuIndex++;
      }
      if (menuIndex == 3) {
        // If none of the first three menus exists, menuIndex ends at 3, so menuItems2 needs at
        // least three entries once the scan gets that far.
        bool = true;
      }
    }
    // Control falls through to handleResultKeys when no menu was found or menuItems2 is null.
    if (menuIndex != 3) {
      if (menuItems2 != null) {
        clearPending = true;
        Game.setState(24);
        return;
      }
    }
    RaceLogic.handleResultKeys();
  }

  public void onLoadStep(int message) {
    if (message == 0) {
      loadResources();
    }
    if (message == 1) {
      processInput();
    }
    if (message == 2) {
      tickClock();
    }
    if (message == 3) {
      startSession();
    }
    // Message 4 has no handler here.
    if (message == 5) {
      closeScreen();
    }
  }

  public void loadResources() {
    try {
      Thread.sleep(500L);
    } catch (Exception exception) {
    }
    RaceScreen.clearSlot(10);
    cancelEntry(18);
    setOffscreenTarget();
    drawFrame2();
    clearGraphicsTarget();
    StageManager.resetPhase();
    clearEffects();
    StageManager.setSpriteVisible(33);
    RaceScreen.setSoftKeys(2, -1, false);
    needsRedraw2 = true;
  }

  public void startSession() {
    timerBase = RaceLogic.findCurrentTier() + 1;
    RaceScreen.saveGameState();
  }

  public void processInput() {
    StageManager.updateStep();
    GameLoader.advanceTimer(frameDelta);
    RaceLogic.refreshCache();
    StageManager.activateStage(33, frameDelta);
    // Confirm keys take priority over fire keys when both are down.
    if (gameState == 1) {
      if (RaceScreen.isKeyPressed(KEYS_CONFIRM)) {
        cellCol = keyStates[12];
        requestEntry(10, true);
        StageManager.setTransition(22);
        fromSave = true;
      } else if (RaceScreen.isKeyPressed(keysFire)) {
        requestEntry(10, true);
        GameLoader.returnToMenu();
      }
    }
  }

  public void tickClock() {
    if (!needsRedraw2 && !forceRedraw) {
      return;
    }
    currentTime = RaceLogic.findCurrentTier();
    StageManager.setValue(33, 9, 6, currentTime);
    setPageMode(33);
    Overlay.setTitle(2357);
    drawSpriteEx(33, 4, currentTime, 0, false);
    RaceLogic.drawMessage(2592, 33, 7, 0, 0);
    // blinking prompt
    if ((System.currentTimeMillis() & 512L) != 0L) {
      drawIndexedElementAt(2593, 33, 8, 0, 0);
    }
  }

  public void onPhase(int message) {
    if (message == 0) {
      resetGame();
    }
    if (message == 1) {
      runFrame();
    }
    if (message == 2) {
      drawFrame4();
    }
    if (message == 3) {
      sleepShort();
    }
    if (message == 4) {
      leaveScreen();
    }
    // Messages 4 and 5 both leave the screen.
    if (message == 5) {
      leaveScreen();
    }
  }

  public void resetGame() {
    introFlag = 1;
    if (eventArmed) {
      if (!eventDelayed) {
        eventCode = -1;
      } else {
        eventCode = 500;
      }
      SoundManager.releaseCurrent(0);
    }
    initLayout(0, -1, false, 1, 0);
    // Screen type 32 returns before the phase and player state below are reset.
    if (screenType == 32) {
      return;
    }
    // Mode 9 starts with a 3000 ms intro, mode 7 goes straight to exit, and every other mode
    // starts the 500 ms play phase.
    if (gameMode == 9) {
      phase = 0;
      setIntroPhase();
    } else if (gameMode == 7) {
      phase = 3;
    } else {
      phase = 1;
      enterPlayPhase();
    }
    player.boostTicks = 0;
    player.dazeTimer = 0;
    Car.idleTime = 0;
    releaseOffscreen();
    Car.damage2 = 0;
    // No overlay runs at the start (scheduleCode is 0, not the idle -1, until this first reset).
    Car.resetScheduled();
    for (int i = 0; i < actors.length; i++) {
      actors[i].targetLane = 0;
    }
  }

  public void sleepShort() {
    try {
      Thread.sleep(100L);
    } catch (Exception exception) {
    }
  }

  public void runFrame() {
    if (!UiApplication.getApplication().isForeground()) {
      showNotify();
    }
    handleSoftKeys();
    switch (phase) {
      case 0:
        updateIntro();
        break;
      case 1:
        updatePlay();
        break;
      case 2:
        updateCountdown();
        break;
      case 3:
        exitGame2();
        break;
      default:
        break;
    }
    RaceScreen.computeSegments();
    updateWorld();
    RaceScreen.updateWater();
  }

  public void drawFrame4() {
    // The offscreen target is set and cleared under the same condition, so the two checks must
    // stay identical.
    if (cameraZ == 32 || cameraY == 32) {
      setOffscreenTarget();
    }
    RaceScreen.drawFrame();
    if (frameLocked) {
      RaceScreen.drawSparks(graphics);
    }
    Util.runFrame();
    if (phase == 2) {
      drawCountdown();
    } else if (phase == 0) {
      Util.drawStatsPanel();
    }
    if (cameraZ == 32 || cameraY == 32) {
      clearGraphicsTarget();
    }
  }

  void setIntroPhase() {
    phaseTimer = 3000;
    autoScroll = false;
    leftEnabled = false;
    rightEnabled = false;
  }

  void updateIntro() {
    phaseTimer -= frameDelta;
    syncScroll();
    if (phaseTimer < 0) {
      phase = 1;
      enterPlayPhase();
    }
  }

  void syncScroll() {
    bgPos = Hud2.hud_26;
    resumeTick = player.segment;
    // The lane offset lives in a 0..1023 range. A negative result borrows one segment, and segment
    // 0 wraps to wrapWidth - 1. For example, lane 100 with offset 400 gives 724 on the previous
    // segment.
    scrollPosLo = player.lane - baseOffset;
    if (scrollPosLo < 0) {
      scrollPosLo += 1024;
      resumeTick--;
      if (resumeTick < 0) {
        resumeTick += wrapWidth;
      }
    }
    cameraX = 0;
    lineY = player.lateral;
    player.laneIndex = 0;
    bgColor = Config.backgroundColor;
    laneLeft = 200;
    laneRight = 204;
    baseOffset = 400;
    sceneIndex = Screen.sceneId;
  }

  void enterPlayPhase() {
    phaseTimer = 500;
    autoScroll = true;
    leftEnabled = true;
    rightEnabled = true;
  }

  void updatePlay() {
    phaseTimer -= frameDelta;
    syncScroll();
    resumeTick = player.segment;
    scrollPosLo = player.lane - baseOffset;
    if (scrollPosLo < 0) {
      scrollPosLo += 1024;
      resumeTick--;
      if (resumeTick < 0) {
        resumeTick += wrapWidth;
      }
    }
    cameraX = 0;
    lineY = player.lateral;
    player.laneIndex = 0;
    bgColor = Config.backgroundColor;
    laneLeft = 200;
    laneRight = 204;
    baseOffset = 400;
    sceneIndex = Screen.sceneId;
    if (phaseTimer < 0) {
      phase = 2;
      startCountdown();
    }
  }

  void startCountdown() {
    phaseStep = 0;
    connectFlags = 0;
    // connectFlags is 0 here, so the bar starts at a quarter unit.
    barWidth = (fixedOne >> 2) + fixedOne * connectFlags / 250;
    connectCode = 19 + phaseStep;
    SoundManager.releaseCurrent(0);
  }

  void updateCountdown() {
    // A player already in phase 1 skips the countdown entirely.
    if (player.phase != 1) {
      connectCode = 19 + phaseStep;
      // The sound for a step is cancelled only on the step's first frame, when elapsed time is
      // still 0.
      if (connectFlags == 0) {
        switch (phaseStep) {
          case 0:
            cancelEntry(25);
            try {
              Thread.sleep(100L);
            } catch (Exception exception) {
            }
            break;
          case 1:
            cancelEntry(25);
            try {
              Thread.sleep(100L);
            } catch (Exception exception) {
            }
            break;
          case 2:
            cancelEntry(25);
            break;
          default:
            break;
        }
      }
      // A step normally ends after 750 ms. While slot 25 reports ready, the end keeps moving past
      // the elapsed time, but only below 1250 ms, so a step never lasts much past that.
      int i = 750;
      connectFlags += frameDelta;
      try {
        // hold the current step while its sound is still playing
        if (connectFlags > i && SoundManager.isPlaying(25) && connectFlags < 1250) {
          i = connectFlags + 1;
        }
      } catch (Exception exception) {
      }
      // Bar animation in each step: from 0 to 250 ms it grows linearly from a quarter unit to 1.25
      // units (125 ms gives 0.75 units). It then holds 1.25 units up to 500 ms and 1 unit until
      // the end of the step.
      if (connectFlags <= 250) {
        barWidth = (fixedOne >> 2) + fixedOne * connectFlags / 250;
      } else if (connectFlags <= 500) {
        barWidth = fixedOne + (fixedOne >> 2);
      } else if (connectFlags <= i) {
        barWidth = fixedOne;
      } else {
        connectFlags = 0;
        // After step 2 finishes, the countdown ends and the game moves to phase 3.
        phaseStep++;
        if (phaseStep > 2) {
          connectCode = -1;
          phase = 3;
          lastSubmenu = 1;
          lastTab = 3;
        }
      }
    } else {
      phase = 3;
    }
  }

  void drawCountdown() {
    if (player.phase != 1) {
      sprites[43].drawFrame(
          graphics, connectCode, Config.centerX, 140, 0);
      StageManager.incrementCounter(1);
    }
  }

  void exitGame2() {
    Game.setState(29);
    GameLoader.enableAllFlags();
    flags |= 0x80;
  }

  void updateWorld() {
    boolean isFrameLocked = true;
    // The frame lock stays on for any frame that starts with time left, even if this subtraction
    // takes it below zero. The next frame clamps it to 0.
    if (Car.scheduleElapsed > 0) {
      Car.scheduleElapsed -= frameDelta;
    } else {
      isFrameLocked = false;
      Car.scheduleElapsed = 0;
    }
    player.updateBoost(frameDelta, Tuning.timeAb * 5, 6, isFrameLocked);
    // While a key is held, boost is updated a second time this frame with the lock forced on, and
    // the background eases toward the boost offset.
    if (RaceScreen.isKeyDown(keySet)) {
      player.updateEvent(frameDelta);
      player.updateBoost(frameDelta, Tuning.timeAb * 5, 6, true);
      bgPos = interpolate(bgPos, Hud2.hud_28, frameDelta * 3);
    } else {
      bgPos = interpolate(bgPos, Hud2.hud_26, frameDelta * 3);
    }
    for (int i = 0; i < actors.length; i++) {
      if (actors[i] != null)
        if ((actors[i]).mode == 1)
          actors[i].computeFlags();
    }
    player.computeFlags();
  }

  public void onEnterScreen(int message) {
    if (message == 0) {
      // The layer is loaded from pack "/9" only once; message 3 releases it so it can load again.
      if (sprites[0] == null) {
        openPack("/9");
        assetPath = "/9";
        sprites[0] = createLayer(0, -1, false, false);
        closePack();
      }
      StageManager.setSpriteVisible(6);
      StageManager.resetPhase();
      RaceScreen.setSoftKeys(-1, -1, false);
      loadStage = 1;
      loadSubStage = 0;
      RaceScreen.playMusic(0, false);
    }
    if (message == 3 &&
      sprites[0] != null) {
      sprites[0].release();
      sprites[0] = null;
      collectGarbage();
    }
    if (message == 1) {
      StageManager.updateStep();
      StageManager.activateStage(6, frameDelta);
      // Once more than 2000 ms have passed in game state 1, this moves to stage 5 with the plain
      // layout.
      if (gameState == 1 && elapsedMs2 > 2000) {
        requestEntry(10, true);
        try {
          Thread.sleep(200L);
        } catch (Exception exception) {
        }
        activeCode = 5;
        activeCodes = LAYOUT_PLAIN;
        StageManager.setTransition(5);
      }
    }
    if (message == 2) {
      setPageMode(6);
    }
    if (message == 5) {
      closeScreen();
    }
  }

  /**
   * Returns the first matching position, or -1 if the value is absent.
   */
  public static int indexOf(int[] array, int value) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == value) {
        return i;
      }
    }
    return -1;
  }

  GameScreen(Object owner, Object host) {
    super(owner, host);
    touchControls = ControlOverlay.getInstance((Game) this);
    String version = DeviceInfo.getSoftwareVersion();
    // Builds a two-digit version from characters 0 and 2, so "4.7..." gives 47. Parsing throws if
    // either of those characters is not a digit.
    osVersion = Integer.parseInt(
        new StringBuffer().append(String.valueOf(version.charAt(0)))
        .append(String.valueOf(version.charAt(2)))
        .toString());
    mapKey(true, 80, 48);
    mapKey(true, 32, 59);
    mapKey(true, -9, 61);
    deviceName = DeviceInfo.getDeviceName();
    // The series is taken from the first two characters of the device name, so "9220" gives 92.
    // This throws on names that are shorter or not numeric.
    deviceSeries = Integer.parseInt(deviceName.substring(0, 2));
    // device-specific settings
    if (deviceName.equals("9220")) {
      Screen.smoothScroll = false;
      Screen.frameRate = 15;
    }
    if (deviceName.equals("9320")) {
      Screen.smoothScroll = false;
      Screen.frameRate = 15;
    }
    RaceLogic.initKeyMap();
    RaceScreen.init();
    StageManager.initDebugStats();
    // The state machine starts in state 0, the boot.
    setState(0);
  }

  public void updateTick() {
    // With input disabled, the first pressed key only re-enables input and is otherwise consumed.
    if (getPressedKey() != -1 && !hasSound) {
      hasSound = true;
      return;
    }
    if (!UiApplication.getUiApplication().getActiveScreen().isFocus() && (cameraY == 20 || cameraY == 10)) {
      return;
    }
    if (!UiApplication.getApplication().isForeground() && cameraY == 2) {
      return;
    }
    if (!UiApplication.getApplication().isForeground() || !UiApplication.getUiApplication().getActiveScreen().isFocus()) {
      RaceScreen.stopAllSounds();
    }
    // Automatic pause on lost focus or foreground, and resume on regaining them, only run when the
    // version is above 47.
    if (osVersion > 47) {
      if (!UiApplication.getUiApplication().getActiveScreen().isFocus() || !foreground || !UiApplication.getApplication().isForeground()) {
        if (!paused) {
          hideNotify();
        }
      } else if (paused || forceRedraw) {
        showNotify();
        paused = false;
      }
    }
    // release a navigation key that has been held past its timeout
    if (isSaving) {
      // Key -8 times out after 50 ms and the others after 300 ms; pollKeys uses 100 ms for the
      // others.
      if (heldKey == -8) {
        if (System.currentTimeMillis() - keyPressTime > 50L) {
          // isSaving must be cleared before calling keyReleased, or the tracked-key filter in
          // keyReleased would swallow this synthetic release.
          isSaving = false;
          keyReleased(heldKey);
          heldKey = -1;
        }
      } else if (System.currentTimeMillis() - keyPressTime > 300L) {
        isSaving = false;
        keyReleased(heldKey);
        heldKey = -1;
      }
    }
    if (paused) {
      return;
    }
    // After the backlight comes back on, input stays disabled for four ticks and is then
    // re-enabled.
    if (hasNetwork && !hasSound) {
      pointsA++;
      if (pointsA > 3) {
        hasNetwork = false;
        hasSound = true;
        pointsA = 0;
      }
    }
    onStop();
    if (drawMode == 1) {
      StageManager.drawStatusBar(graphics, 0, 0);
    } else if (drawMode == 2) {
      StageManager.drawNumber(graphics, 0, 20, debugCounter(), 4, 20);
    }
    StageManager.clearCounters();
  }

  public void backlightStateChange(boolean on) {
    if (!on) {
      hasSound = false;
      foreground = false;
      backlightOn = false;
      if (UiApplication.getApplication().isForeground()) {
        hideNotify();
        pauseGame();
      }
    } else if (!foreground) {
      foreground = true;
      hasNetwork = true;
      backlightOn = true;
      if (UiApplication.getApplication().isForeground()) {
        showNotify();
      }
    }
  }

  public void cradleMismatch(boolean mismatch) {
  }

  public void fastReset() {
  }

  public void powerOffRequested(int reason) {
  }

  public void usbConnectionStateChange(int state) {
  }

  public void batteryGood() {
  }

  public boolean isPausedFlag() {
    if (paused) {
      return true;
    }
    return false;
  }

  public void batteryLow() {
  }

  public void batteryStatusChange(int status) {
    if (status == (DeviceInfo.getBatteryStatus() ^ 0x1)) {
      pauseGame();
    }
  }

  public void powerOff() {
  }

  public void powerUp() {
  }

  protected void shutdown() {
    // Exceptions here are swallowed so super.shutdown always runs.
    try {
      GloftASGM.instance.engine = null;
      ResourceCache.releaseAll();
    } catch (Exception exception) {
    }
    super.shutdown();
  }

  public void pauseGame() {
  }

  protected void keyPressed(int keyCode) {
    if (hasSound) {
      // navigation keys are tracked so they can be released on a timeout
      if (keyCode == 1 || keyCode == 6 || keyCode == 5 || keyCode == 2 || keyCode == -8) {
        if (isSaving) {
          // A repeat press of the same tracked key only refreshes the timestamp, which pushes its
          // timed release further out.
          keyPressTime = System.currentTimeMillis();
          if (heldKey != keyCode) {
            // Switching to a different tracked key releases the old one first; isSaving is dropped
            // around the call so that release is not filtered out.
            isSaving = false;
            keyReleased(heldKey);
            heldKey = keyCode;
            isSaving = true;
          }
        } else {
          keyPressTime = System.currentTimeMillis();
          heldKey = keyCode;
          isSaving = true;
        }
      }
      super.keyPressed(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
    if (hasSound) {
      // While a navigation key is being tracked, its real release event is swallowed, so the only
      // release that gets through comes from the timeout path, which clears isSaving first.
      if ((!isSaving) || ((keyCode != 1) && (keyCode != 6) && (keyCode != 5) && (keyCode != 2) && (keyCode != -8)))
        super.keyReleased(keyCode);
    }
  }

  public void pollKeys() {
    update();
    if (getPressedKey() != -1 && !hasSound) {
      hasSound = true;
      return;
    }
    if (isSaving) {
      if (heldKey == -8) {
        if (System.currentTimeMillis() - keyPressTime > 50L) {
          isSaving = false;
          keyReleased(heldKey);
          heldKey = -1;
        }
      } else if (System.currentTimeMillis() - keyPressTime > 100L) {
        isSaving = false;
        keyReleased(heldKey);
        heldKey = -1;
      }
    }
    if (paused) {
      return;
    }
  }

  public void hideNotify() {
    super.hideNotify();
    onMessage(5);
  }

  public void showNotify() {
    super.showNotify();
    onMessage(4);
    if (activeEffect != -1 && !adOpen) {
      if (!abCubeDone) {
        RaceScreen.playMusic(activeEffect, false);
      } else {
        try {
          Thread.sleep(100L);
        } catch (Exception exception) {
        }
      }
    }
    if (abCubeStarted && (cameraY == 1 || cameraY == 2)) {
      abCubeLevel = 1000;
    }
    // Every resume restarts the ab counters, whatever state they were in.
    abActive = true;
    abCount = 500;
    abIndex = 5;
  }

  // Touch controls (ControlOverlay). The canvas keeps the touch for the overlay's queries: touchX
  // and touchY hold the last point; touchPhase is 0 with no touch, 1 on the tick a touch went
  // down, 2 while it is held and 3 on the tick it was released.
  static ControlOverlay touchControls;
  static int touchPhase;
  // Set by the overlay's taps: the main menu's two side entries (leftPressed, rowPressed) and a
  // region row (rowPicked).
  static boolean leftPressed;
  static boolean rowPressed;
  static boolean rowPicked;
  // About screen arrows: set while the finger is on one, so its sound plays once per press.
  static boolean topPressed;
  static boolean bottomPressed;
  // Direction of the last arrow scroll in the region and mode lists: 0 up, 1 down.
  static int pick;
  // Race view: a final view is up (showFinal), covering the whole screen (hideHud).
  static boolean showFinal;
  static boolean hideHud;

  protected void pointerPressed(int x, int y) {
    touchX = x;
    touchY = y;
    touchPhase = 1;
    touchControls.onPointerDown(x, y);
  }

  protected void pointerReleased(int x, int y) {
    touchX = x;
    touchY = y;
    touchPhase = 3;
    touchControls.onPointerUp(x, y);
  }

  protected void pointerDragged(int x, int y) {
    touchX = x;
    touchY = y;
    touchControls.onPointerMove(x, y);
  }

  /**
   * Runs the overlay once per tick on a touch screen, then ages the touch: a press counts as down
   * for one tick and as held after it, a release counts for one tick.
   */
  void updateTouch() {
    if (!hasPointerEvents()) {
      return;
    }
    touchControls.update();
    if (touchPhase == 1) {
      touchPhase = 2;
    } else if (touchPhase == 3) {
      touchPhase = 0;
    }
  }

  // Touch queries of pointer 0, the only one.
  static boolean isDown(int pointer) {
    return pointer == 0 && touchPhase == 1;
  }

  static boolean isHeld(int pointer) {
    return pointer == 0 && touchPhase == 2;
  }

  static boolean isClicked(int pointer) {
    return pointer == 0 && touchPhase == 3;
  }

  static boolean inside(int x, int y, int w, int h) {
    return touchX >= x && touchY >= y && touchX < x + w && touchY < y + h;
  }

  static boolean inside(int[] rect) {
    return inside(rect[0], rect[1], rect[2], rect[3]);
  }

  /** Drops the touch in progress, so a touch on the last screen does not act on the next. */
  static void refreshState() {
    touchPhase = 0;
  }

  // Rect of element row of a page: fields 2, 3, 5 and 6, as drawColorRect reads them.
  static int frameX(int page, int row) {
    return pages[page][row][2];
  }

  static int frameY(int page, int row) {
    return pages[page][row][3];
  }

  static int frameW(int page, int row) {
    return pages[page][row][5];
  }

  static int frameH(int page, int row) {
    return pages[page][row][6];
  }

  // Loader members (GameLoader): level data, race lists and HUD state that GameLoader sets and reads.
  static boolean abCubeSelected;
  static boolean abReady;
  static int[] bumpTable;
  static int clampedX;
  static int columnSpacing;
  static int lineSpacing;
  static int hintCount;
  static int hintIndex;
  static boolean hintShown;
  static int markerMax;
  static int markerSize;
  static int objectState;
  static int objectFree;
  static int objectFirst;
  static int objectIndex;
  static int objectLast;
  static int objectFlags;
  static int objectSlot;
  static int objectOwner;
  static Car[] objectListB;
  static Car[] objectListC;
  static int objectListCount;
  static int[] objectListIds;
  static int resultTimer;
  static byte[] sceneData;
  static int timeLeft;

  // Save and load: two records over MathUtil.readRecord/writeRecord. The settings are what the
  // options menu saves (units, the first-run notice, busy); the sound options are asked at every
  // start (state 3). The progress is points, cars, colours, upgrades and career results.
  static final String SETTINGS_RECORD = "settings";
  static final String PROGRESS_RECORD = "progress";

  /** Loading step 38. A missing or short record keeps the values set so far. */
  static void loadSaveData() {
    java.io.DataInputStream in = openSaved(SETTINGS_RECORD);
    try {
      boardWrap = in.readBoolean();
      boardSolved = in.readBoolean();
      busy = in.readBoolean();
    } catch (Exception e) {
    }
  }

  static void saveSettings() {
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
    try {
      out.writeBoolean(boardWrap);
      out.writeBoolean(boardSolved);
      out.writeBoolean(busy);
      MathUtil.writeRecord(SETTINGS_RECORD, bytes.toByteArray());
    } catch (Exception e) {
    }
  }

  /** Loading step 49, after the arrays are allocated (boot step 0 and loading step 48). */
  static void loadProgress() {
    java.io.DataInputStream in = openSaved(PROGRESS_RECORD);
    try {
      availPoints = in.readLong();
      bannerElapsed = in.readLong();
      cheatApplied = in.readBoolean();
      byte[][] rows = progressRows();
      for (int i = 0; i < rows.length; i++) {
        // A row of another length (changed table sizes) is skipped, not half read.
        byte[] row = new byte[in.readShort()];
        in.readFully(row);
        if (row.length == rows[i].length) {
          System.arraycopy(row, 0, rows[i], 0, row.length);
        }
      }
      for (int i = 0; i < bannerTimes.length; i++) {
        for (int j = 0; j < bannerTimes[i].length; j++) {
          bannerTimes[i][j] = in.readLong();
        }
      }
    } catch (Exception e) {
    }
  }

  static void saveGameState() {
    saveSettings();
    java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
    try {
      out.writeLong(availPoints);
      out.writeLong(bannerElapsed);
      out.writeBoolean(cheatApplied);
      byte[][] rows = progressRows();
      for (int i = 0; i < rows.length; i++) {
        out.writeShort(rows[i].length);
        out.write(rows[i]);
      }
      for (int i = 0; i < bannerTimes.length; i++) {
        for (int j = 0; j < bannerTimes[i].length; j++) {
          out.writeLong(bannerTimes[i][j]);
        }
      }
      MathUtil.writeRecord(PROGRESS_RECORD, bytes.toByteArray());
    } catch (Exception e) {
    }
  }

  /** Option "reset progress" (state 15, type 4): back to the new-game values, then saved. */
  static void resetProgress() {
    byte[][] rows = progressRows();
    for (int i = 0; i < rows.length; i++) {
      for (int j = 0; j < rows[i].length; j++) {
        rows[i][j] = 0;
      }
    }
    for (int i = 0; i < bannerTimes.length; i++) {
      for (int j = 0; j < bannerTimes[i].length; j++) {
        bannerTimes[i][j] = 0L;
      }
    }
    availPoints = 0L;
    bannerElapsed = 0L;
    cheatApplied = false;
    busy = false;
    saveGameState();
  }

  /** The saved byte tables, row by row, in record order. */
  static byte[][] progressRows() {
    java.util.Vector rows = new java.util.Vector();
    rows.addElement(cellState);
    rows.addElement(cellTypes);
    for (int i = 0; i < byteTable.length; i++) {
      rows.addElement(byteTable[i]);
    }
    for (int i = 0; i < upgradeOwned.length; i++) {
      for (int j = 0; j < upgradeOwned[i].length; j++) {
        rows.addElement(upgradeOwned[i][j]);
      }
    }
    for (int i = 0; i < bannerBytes.length; i++) {
      rows.addElement(bannerBytes[i]);
    }
    for (int i = 0; i < slotTable.length; i++) {
      for (int j = 0; j < slotTable[i].length; j++) {
        rows.addElement(slotTable[i][j]);
      }
    }
    for (int i = 0; i < abBytesA.length; i++) {
      rows.addElement(abBytesA[i]);
    }
    for (int i = 0; i < abBytesB.length; i++) {
      rows.addElement(abBytesB[i]);
    }
    rows.addElement(abBytesC);
    byte[][] result = new byte[rows.size()][];
    rows.copyInto(result);
    return result;
  }

  /** A reader over the saved record; an absent record reads as empty, so the first read throws. */
  static java.io.DataInputStream openSaved(String name) {
    byte[] data = MathUtil.readRecord(name);
    return new java.io.DataInputStream(new java.io.ByteArrayInputStream(data == null ? new byte[0] : data));
  }

    // State handlers that had no body in any piece, and what they need.

    // State 14: the modes of the chosen region, on touch layout 27. Its steps stand in the class:
    // initScreen, updateMain, drawMain, resetCursor2 (keeps the cursor in keyStates[13]), onHide.
    public void onListEvent(int state) {
        if (state == 0) {
            initScreen();
        }
        if (state == 1) {
            updateMain();
        }
        if (state == 2) {
            drawMain();
        }
        if (state == 3) {
            resetCursor2();
        }
        if (state == 4) {
            onExitMain();
        }
        if (state == 5) {
            onHide();
        }
    }

    // State 24: the rewards of the tally on page 32, one menu of menuItems2 at a time from
    // menuIndex (set by selectFirstMenu). Fire shows the next menu that holds something; after the
    // last one the game goes on the way selectFirstMenu does when there is none.
    public void handleSlot(int message) {
        if (message == 0) {
            enterRewards();
        }
        if (message == 1) {
            updateRewards();
        }
        if (message == 2) {
            showMenuMessage();
        }
        if (message == 5) {
            closeScreen();
        }
    }

    void enterRewards() {
        setOffscreenTarget();
        drawFrame2();
        clearGraphicsTarget();
        StageManager.resetPhase();
        clearEffects();
        StageManager.setSpriteVisible(32);
        drawMenuItems();
        setSoftKeys(2, -1, false);
        needsRedraw2 = true;
    }

    void updateRewards() {
        StageManager.updateStep();
        GameLoader.advanceTimer(frameDelta);
        RaceLogic.refreshCache();
        StageManager.activateStage(32, frameDelta);
        if (gameState == 1 && MathUtil.isKeyPressed(keysFire)) {
            requestEntry(10, true);
            do {
                menuIndex++;
            } while (menuIndex < 3 && menuItems2[menuIndex] == null);
            if (menuIndex < 3) {
                drawMenuItems();
                needsRedraw2 = true;
            } else {
                RaceLogic.handleResultKeys();
            }
        }
    }

    // State 20: main-menu item 2268, the support link. The request hands the screen to the
    // browser; while the game has no focus updateTick holds this state, and once it is back the
    // main menu returns.
    public void handleAction(int message) {
        if (message == 0) {
            setSoftKeys(-1, -1, false);
            RaceLogic.openSupportUrl();
        }
        if (message == 1) {
            Game.setState(5);
        }
        if (message == 5) {
            closeScreen();
        }
    }

    // State 19: the upgrades of the car chosen in 22 (activeIdx), on touch layout 22. The list has
    // one row per upgrade slot (carModifiers[slot]); left and right pick the level shown in
    // byteRow (0 = none), fire fits a level already bought, or buys it through 16 (type 6), or
    // says why not through 18 (hint 3, which comes back here). Back returns to the car select.
    public void handleMenuAction(int message) {
        if (message == 0) {
            enterUpgrades();
        }
        if (message == 1) {
            updateUpgrades();
        }
        if (message == 2) {
            paintUpgrades();
        }
        if (message == 3) {
            keyStates[14] = cursor;
        }
        if (message == 5) {
            closeScreen();
        }
    }

    void enterUpgrades() {
        setOffscreenTarget();
        drawFrame2();
        clearGraphicsTarget();
        StageManager.setSpriteVisible(22);
        // keyStates[14] holds the row: 22 sets it to 0, the exit keeps it for the way back
        // from 16 and 18.
        resetSlots(14, carModifiers.length, carModifiers.length, true);
        // From the car select the levels shown start at the fitted ones; back from 16 or 18
        // they stay as they were left.
        if (screenType == labelRow) {
            for (int i = 0; i < carModifiers.length; i++) {
                byteRow[i] = byteTable[activeIdx][i];
            }
        }
        setSoftKeys(2, 1, false);
        needsRedraw = true;
    }

    void updateUpgrades() {
        StageManager.updateStep();
        int previous = cursor;
        StageManager.handleSelection(22);
        if (cursor != previous) {
            needsRedraw = true;
        }
        if (gameState != 1) {
            return;
        }
        int item = cursor;
        int level = byteRow[item];
        if (MathUtil.isKeyPressed(keysLeft) && level > 0) {
            byteRow[item]--;
            requestEntry(21, true);
            needsRedraw = true;
        } else if (MathUtil.isKeyPressed(keysRight) && level < carModifiers[item].length) {
            byteRow[item]++;
            requestEntry(21, true);
            needsRedraw = true;
        } else if (MathUtil.isKeyPressed(KEYS_CONFIRM)) {
            if (level == 0 || upgradeOwned[item][level - 1][activeIdx] == 1) {
                requestEntry(10, true);
                byteTable[activeIdx][item] = byteRow[item];
                GameScreen.saveGameState();
                needsRedraw = true;
            } else if (availPoints >= carModifiers[item][level - 1][2]) {
                requestEntry(10, true);
                pendingAction2 = 6;
                pendingCell = item;
                Game.setState(16);
            } else {
                cancelEntry(29);
                lastHint = 3;
                Game.setState(18);
            }
        } else if (MathUtil.isKeyPressed(backKeys)) {
            cancelEntry(9);
            Game.setState(labelRow);
        }
    }

    void paintUpgrades() {
        if (!needsRedraw && !forceRedraw) {
            return;
        }
        setPageMode(22);
        drawStringElement(RaceScreen.formatNumber(availPoints), 3, 1, 0, 0);
        // The car's stats with the levels shown, in the rows and order the car select uses.
        for (int k = 0; k < 4; k++) {
            textBuffer.setLength(0);
            StageManager.appendStatText(textBuffer, activeIdx, STAT_ORDER[k], byteRow);
            drawStringElement(textBuffer.toString(), 22, 9 + k, 0, 0);
        }
        drawUpgradePrice(22);
        needsRedraw = false;
    }

    // Kinds of the stat rows 9 to 12 (the car select draws them in this order).
    static final int[] STAT_ORDER = {1, 2, 0, 3};

    // The price of the level shown for an upgrade row (the cursor row in 19, pendingCell in the
    // confirms), or nothing when that level is none or already bought.
    static void drawUpgradePrice(int page) {
        int item = cameraY == 19 ? cursor : pendingCell;
        if (item < 0) {
            return;
        }
        int level = byteRow[item];
        if (level > 0 && upgradeOwned[item][level - 1][activeIdx] == 0) {
            drawStringElement(RaceScreen.formatNumber(carModifiers[item][level - 1][2]), page, 16, 0, 0);
        }
    }

    // Type 6 of the purchase confirms (15 and 16): buying the level byteRow[pendingCell] of that
    // upgrade for the car activeIdx. The question is the purchase one, with the fit wording.
    void enterUpgradeConfirm() {
        iconId = 2058;
        canContinue = true;
        canQuit = true;
    }

    void drawUpgradeConfirm() {
        drawUpgradePrice(cameraY == 15 ? 7 : 8);
    }

    // After the answer the level shown goes back to the fitted one: after a purchase that is the
    // new level, after a refusal the one the car had.
    void applyUpgradeConfirm() {
        byteRow[pendingCell] = byteTable[activeIdx][pendingCell];
    }

    // State 26 (page 31; nothing in the tree goes to it): its update and paint. The page runs its
    // list and transitions, and fire or back returns to the state it came from.
    public void drawFrame3() {
        StageManager.updateStep();
        StageManager.handleSelection(31);
        if (gameState == 1 && (MathUtil.isKeyPressed(keysFire) || MathUtil.isKeyPressed(backKeys))) {
            requestEntry(10, true);
            Game.setState(screenType);
        }
    }

    public void drawStatus() {
        setPageMode(31);
    }

    // ---- Members written for the completion (gs) ----

    /**
     * Sound ids 0..32 are the entries of the sound pack; 0..7 are music, the rest effects
     * (GameLoader.loadSoundGroup loads them, updatePending starts 0..7 as music).
     */
    static final int SOUND_COUNT = 33;
    /**
     * SoundManager priority of music: a lower number wins, so every effect interrupts music and
     * the music is started again once the effect is over (update).
     */
    static final int MUSIC_PRIORITY = 100;
    static final int EFFECT_PRIORITY = 10;

    /**
     * Sets up sound: SoundManager's tables for every sound id and the one channel updateEntry
     * books (SoundManager has a single current player).
     */
    static void init() {
        SoundManager.init(SOUND_COUNT);
        ticksList = new long[1];
        priorities = new byte[1];
        ticksList[0] = -1L;
    }

    /**
     * Loads sound id index from the sound pack.
     */
    static void saveSlot(int index) {
        SoundManager.load(MathUtil.SOUND_PACK, index);
    }

    /**
     * Sound entries are the sound pack's own ids.
     */
    static int getResourceId(int entry) {
        return entry;
    }

    /**
     * All sounds share SoundManager's single player, which is channel 0.
     */
    static int getChannel(int entry) {
        return 0;
    }

    static int getPriority(int id) {
        return id <= 7 ? MUSIC_PRIORITY : EFFECT_PRIORITY;
    }

    /**
     * Starts music id index, which update keeps playing (activeEffect) until it is stopped; with
     * the music option off (imagesLoaded) it is only remembered. loop true repeats it in the
     * player.
     */
    static void playMusic(int index, boolean loop) {
        activeEffect = index;
        if (!imagesLoaded) {
            return;
        }
        // A different track replaces the one playing; an effect keeps the player until it ends.
        if (SoundManager.playingIndex != index && SoundManager.priority == MUSIC_PRIORITY) {
            SoundManager.releaseCurrent(0);
        }
        SoundManager.play(0, index, loop ? 0 : 1, SoundManager.volumes[index], MUSIC_PRIORITY);
    }

    /**
     * Stops sound id index if it is playing; music stopped this way is not started again.
     */
    static void stopSound(int index) {
        if (activeEffect == index) {
            activeEffect = -1;
        }
        if (SoundManager.isPlaying(index)) {
            SoundManager.releaseCurrent(0);
            ticksList[0] = -1L;
        }
    }

    /**
     * Stops whatever plays; the current music (activeEffect) starts again from update.
     */
    static void stopAllSounds() {
        SoundManager.releaseCurrent(0);
        ticksList[0] = -1L;
    }

    /**
     * Once a frame: frees the channel when its sound has ended and lets SoundManager take new
     * requests of any priority again.
     */
    static void updateFrame() {
        for (int c = 0; c < ticksList.length; c++) {
            if (ticksList[c] != -1L && !SoundManager.isPlaying(priorities[c])) {
                ticksList[c] = -1L;
            }
        }
        SoundManager.resetIdle();
    }

    /**
     * Sets the screen's soft-key pair (-1 for none): initLayout with its last two values kept.
     */
    static void setSoftKeys(int left, int right, boolean flag) {
        initLayout(left, right, flag, lastArg1, lastArg2);
    }

    /**
     * Main-menu extras read from the descriptor at loading step 33: the "more games" entry (2248,
     * state 37) needs URL-OPERATOR; the support link (2250) needs URL-SUPPORT (abReady).
     */
    static boolean igpReady;
    static boolean igpPrimary;

    static void initialize(javax.microedition.midlet.MIDlet midlet, Object canvas, int width, int height) {
        String url = midlet.getAppProperty("URL-OPERATOR");
        // Same test as abReady gets for URL-SUPPORT (GameLoader.resetGameState).
        igpPrimary = !(url == null || url.equals("0") || url.equals("") || url.equals(" "));
        igpReady = true;
    }

    static boolean hasPrimaryEntry() {
        return igpReady && igpPrimary;
    }

    static boolean hasSecondaryEntry() {
        return abReady;
    }

    static boolean isReady() {
        return hasPrimaryEntry();
    }

    /**
     * State a race of the given mode starts in once loaded: every mode opens with the pre-race
     * state 28, whose phases differ by mode (resetGame).
     */
    static int getScreenForMode(int mode) {
        return 28;
    }

    /**
     * Index of the layer's /4 configuration (frameTable row) for a game mode; its first value is
     * the mode code. -1 when the layer has none.
     */
    static int getLevel(int layer, int mode) {
        for (int k = 0; k < frameTable[layer].length; k++) {
            if (frameTable[layer][k][0] == mode) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Lap count of a layer configuration (frameTable column 7; column 8 is its time in seconds,
     * GameData.getEventParam8).
     */
    static int getCost(int layer, int level) {
        return frameTable[layer][level][7];
    }

    /**
     * Frees what the game holds before the MIDlet ends: the sound players and streams.
     */
    static void releaseAll() {
        stopAllSounds();
        for (int i = 0; i < SOUND_COUNT; i++) {
            SoundManager.unload(i);
        }
    }

    /*
     * Career: 7 tracks (cellRow) of 6 races (cellCol), the 7 x 6 grids GameLoader and allocArrays
     * make. abBytesA[track][race] is 1 once the race is won; bannerBytes[track][race] then holds
     * the best place (0 first, as RaceLogic.markVisitedTrack keeps it).
     * Record tables of pack /2 (getRecordField): table 0, row = track: field 5 the points the
     * track needs, fields 6..10 its rival cars (assignCars), field 11 its name text; table
     * 2 + track (13 for the free-play row 11), row = race: field 5 the mode, 6 the car of a
     * one-car race, 7 the layer, 8 the rivals' stat bonus, 9 the name text, 12 + 2j and 13 + 2j
     * kind and target of objective j (0, 1; hasBonus tells whether it was met).
     */
    static final int TRACK_COUNT = 7;
    /** Track of the last won career race (RaceLogic.markVisitedTrack), -1 before any. */
    static int defaultIdx = -1;

    /** Points earned so far: the balance plus what was spent in the shop. */
    static int getPoints() {
        return (int) (availPoints + bannerElapsed);
    }

    static int getTotalPoints() {
        return (int) availPoints;
    }

    static int getRequiredPoints(int track) {
        return GameData.getRecordField(0, track, 5);
    }

    /** Name text of a track. */
    static int getNameId(int track) {
        return GameData.getRecordField(0, track, 11);
    }

    /** 2 while the points do not reach the track, 1 once all its races are won, else 0. */
    static int getTrackState(int track) {
        if (getPoints() < getRequiredPoints(track)) {
            return 2;
        }
        for (int race = 0; race < slotCount; race++) {
            if (abBytesA[track][race] != 1) {
                return 0;
            }
        }
        return 1;
    }

    /** A race is open on an open track once the race before it is won. */
    static boolean isRaceAvailable(int track, int race) {
        return getTrackState(track) != 2 && (race == 0 || abBytesA[track][race - 1] == 1);
    }

    /** 1 for a won race, 0 for an open one, 2 for a locked one. */
    static int getRaceStatus(int track, int race) {
        return isRaceAvailable(track, race) ? abBytesA[track][race] : 2;
    }

    /** Above 0 once the race is won. */
    static int getRaceResult(int track, int race) {
        return abBytesA[track][race] == 1 ? 1 : 0;
    }

    /** Best place of a won race (0 first), 3 for none. */
    static int getRaceMedal(int track, int race) {
        return getRaceResult(track, race) > 0 ? bannerBytes[track][race] : 3;
    }

    static int getRaceRank(int track, int race) {
        return getRaceMedal(track, race);
    }

    /** Stars for a place: 3 for first down to 1 for third. */
    static int getStarCount(int rank) {
        return rank < 3 ? 3 - rank : 0;
    }

    static int getRaceType(int track, int race) {
        return getMode(track, race);
    }

    /** Bonus i (0 or 1) of a race, kept in slotTable. */
    static boolean hasBonus(int track, int race, int i) {
        return slotTable[track][race][i] == 1;
    }

    static int getCompletedCount() {
        int count = 0;
        for (int track = 0; track < TRACK_COUNT; track++) {
            for (int race = 0; race < slotCount; race++) {
                count += getRaceResult(track, race);
            }
        }
        return count;
    }

    static int getLastPlayed() {
        return defaultIdx;
    }

    /** First open track that still has a race to win, -1 when there is none. */
    static int getFirstOpen() {
        for (int track = 0; track < TRACK_COUNT; track++) {
            if (getTrackState(track) == 0) {
                return track;
            }
        }
        return -1;
    }

    /** Last open track, 0 when only the first one is. */
    static int pickStartIndex() {
        int start = 0;
        for (int track = 0; track < TRACK_COUNT; track++) {
            if (getTrackState(track) != 2) {
                start = track;
            }
        }
        return start;
    }

    /** Last open race of a track. */
    static int findLastUnlocked(int track) {
        int last = 0;
        for (int race = 0; race < slotCount; race++) {
            if (isRaceAvailable(track, race)) {
                last = race;
            }
        }
        return last;
    }

    static int getMode(int track, int race) {
        return GameData.getRecordField(2 + track, race, 5);
    }

    /** Car of a one-car race (mode 1). */
    static int getBaseValue(int track, int race) {
        return GameData.getRecordField(2 + track, race, 6);
    }

    /** Percent the rivals' stats are scaled by (Car.scaleStats). */
    static int getBonus(int track, int race) {
        return GameData.getRecordField(2 + track, race, 8);
    }

    /** Text of objective line (0 or 1) of a race, without the progress count. */
    static String getLocalizedString(int track, int race, int line) {
        return buildStatText(track, race, line, false);
    }

    /** Kind of objective j of a race (label text 2461 + kind, buildStatText). */
    static int getStatType(int track, int race, int j) {
        return GameData.getRecordField(2 + track, race, 12 + 2 * j);
    }

    /** Target of objective j of a race (a car row for kind 1, a time for kind 4). */
    static int getStatValue(int track, int race, int j) {
        return GameData.getRecordField(2 + track, race, 13 + 2 * j);
    }

    /** Points a locked car row (cellState 2) asks for: the points of its tier, rowData column 8. */
    static int getRequiredAmount(int car) {
        return rowData[car][8];
    }

    /**
     * Sets up the race of a cell: its mode, layer, that layer's configuration and laps, and its
     * name (objectLabel).
     */
    static void selectCell(int track, int race) {
        gameMode = getMode(track, race);
        currentLayer = GameData.getRecordField(2 + track, race, 7);
        cellLevel = getLevel(currentLayer, gameMode);
        cellCost = getCost(currentLayer, cellLevel);
        objectLabel = MathUtil.getString(GameData.getRecordField(2 + track, race, 9));
    }

    /**
     * After a won career race (RaceLogic.markVisitedTrack): the race counts as won, and a first
     * win sets its place.
     */
    static void updateRecords() {
        if (abBytesA[cellRow][cellCol] != 1) {
            bannerBytes[cellRow][cellCol] = (byte) player.carId;
        }
        abBytesA[cellRow][cellCol] = 1;
    }

    /**
     * Header of a menu page (page 3): the title text, then the points (logMessage).
     */
    static void setTitle(int textId) {
        logString(MathUtil.getString(textId));
    }

    /**
     * Vibrates the handset count times for ms milliseconds (one pulse is asked for).
     */
    static void playEffect(int count, int ms) {
        if (count > 0) {
            javax.microedition.lcdui.Display.getDisplay(GloftASGM.instance).vibrate(ms * count);
        }
    }

    /**
     * Part mask sprite index was last loaded with (setEntryFlags keeps it in levelShorts).
     */
    static int getLoadedFlags(int index) {
        return levelShorts[index];
    }

    /**
     * (Re)loads sprite index from the open pack with the part mask setEntryFlags stored.
     */
    static void loadSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].release();
        }
        sprites[index] = createLayerWithFlags(index, levelShorts[index], 0, 0, false, false, false, true, 0);
    }

    /**
     * Career completion in percent (won races of all), shown beside the career item.
     */
    static int getInfoValue() {
        return getCompletedCount() * 100 / (TRACK_COUNT * slotCount);
    }

    /*
     * The "more games" screen of state 37 (handleMenuState, entered from main-menu item 2248 when
     * hasPrimaryEntry): a title and the operator's link; select (fire) opens URL-OPERATOR through
     * OperatorUrlLauncher, back leaves to the main menu.
     */
    static String portalTitle;
    static boolean portalActive;

    static void open(String title, int selection) {
        portalTitle = title;
        portalActive = true;
    }

    /**
     * Acts on a portal action (25 select, 26 back; the arrows have nothing to move over). True
     * when the portal is left.
     */
    static boolean select(int action) {
        if (!portalActive) {
            return false;
        }
        if (action == 25) {
            new Thread(new OperatorUrlLauncher((Game) GloftASGM.engine)).start();
            return true;
        }
        return action == 26;
    }

    static void paintPortal(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (portalTitle != null) {
            sprites[71].drawString(g, portalTitle, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** The portal fits one page, so it never scrolls. */
    static int getScrollState() {
        return 0;
    }

    static void setActive(boolean active) {
        portalActive = active;
    }

    /**
     * Splash of state 1: layers first .. first + count - 1 of pack /9 into sprites[], as the title
     * (state 4) loads its layer 0 (state 1 paints sprites[0]). The loading queue itself comes from
     * activeCodes, so steps is not needed here.
     */
    static void setupLoading(int first, int count, int steps) {
        MathUtil.openPack("/9");
        for (int i = first; i < first + count; i++) {
            if (sprites[i] == null) {
                sprites[i] = createLayer(i, -1, false, false);
            }
        }
        MathUtil.closePack();
    }

    /** Releases the splash layer index; state 2 makes the splash again when it follows state 1. */
    static void unloadResources(int index) {
        if (sprites[index] != null) {
            sprites[index].release();
            sprites[index] = null;
        }
    }

    /**
     * Race soft keys of state 28: the pause key (18) opens the pause menu, as in the race of
     * state 29 (enterScreen(true)).
     */
    void handleSoftKeys() {
        if (MathUtil.isKeyDown(18)) {
            enterScreen(true);
        }
    }

    // ---- stage helper: /2 record tables (short fields by table, row and field) ----

    /**
     * Makes room for the 36 record tables of pack /2; each is read by ensureRecordsLoaded.
     */
    static void initRecordTables() {
        trackCubeA = new short[36][][];
    }

    /**
     * Reads record table t from the open pack /2 unless it is already in memory or reload is set.
     * Entry t holds a row count, a field count, then every row's fields as shorts.
     */
    static void ensureRecordsLoaded(int t, boolean reload) {
        if (trackCubeA[t] != null && !reload) {
            return;
        }
        MathUtil.openEntry(t);
        int rows = MathUtil.readShort();
        int fields = MathUtil.readShort();
        short[][] table = new short[rows][fields];
        for (int row = 0; row < rows; row++) {
            for (int field = 0; field < fields; field++) {
                table[row][field] = (short) MathUtil.readShort();
            }
        }
        trackCubeA[t] = table;
    }

    static short getRecordField(int t, int row, int field) {
        return trackCubeA[t][row][field];
    }

    // ---- stage helper: race-rule state read and written by RaceLogic ----

    /** Value a tutorial script row of op 193 (page 41) loads from its field 5. */
    static int abCubeCount;
    /** Value a tutorial script row of op 194 (page 41) applies from its field 5. */
    static int progressPercent;
    /** Mode 6 chase: lateral offset of the chase line (set to the left road edge) and its drift. */
    static int laneOffset;
    static int laneDrift;
    /** Set when the game-complete screen (27) has been reached, so handleResultKeys shows it once. */
    static boolean progressSaved;

    static int getProgressPercent() {
        return progressPercent;
    }

    static void setProgressPercent(short value) {
        progressPercent = value;
    }

    /**
     * True once every race of every career track is won (abBytesA is 1 for a won race).
     */
    static boolean isProgressFull() {
        for (int track = 0; track < abBytesA.length; track++) {
            for (int race = 0; race < abBytesA[track].length; race++) {
                if (abBytesA[track][race] != 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Keeps the two side objectives met in this race (abPairBytes) in the race's slotTable entry;
     * an objective met earlier stays met.
     */
    static void storeTwFlags() {
        for (int i = 0; i < 2; i++) {
            if (abPairBytes[i] == 1) {
                slotTable[cellRow][cellCol][i] = 1;
            }
        }
    }

    /** Side objectives met over all career races (slotTable entries at 1). */
    static int sumSlotAmounts() {
        int sum = 0;
        for (int track = 0; track < slotTable.length; track++) {
            for (int race = 0; race < slotTable[track].length; race++) {
                for (int i = 0; i < slotTable[track][race].length; i++) {
                    if (slotTable[track][race][i] == 1) {
                        sum++;
                    }
                }
            }
        }
        return sum;
    }

    /** Side objectives there are over all career races. */
    static int sumCapacities() {
        int sum = 0;
        for (int track = 0; track < slotTable.length; track++) {
            for (int race = 0; race < slotTable[track].length; race++) {
                sum += slotTable[track][race].length;
            }
        }
        return sum;
    }

    /**
     * True while the elapsed race time is past target k of this layer and mode, the time in which
     * the place k + 1 could still be had.
     */
    static boolean isUcNegative(int k) {
        return bannerTime > GameLoader.lookupStat(currentLayer, gameMode, k);
    }

    /**
     * Starts slide slot i (0..7, arrays of loading step 59): from from to to over duration ms, the
     * slide starting again every period ms.
     */
    static void initSlot(int i, int from, short to, int duration, int period) {
        sceneKeys[i] = from;
        sceneMasks[i] = to;
        sceneDelays[i] = duration;
        sceneCounts[i] = period;
        sceneTimers[i] = (int) System.currentTimeMillis();
        sceneMarks[i] = 1;
    }

    /** Current value of slide slot i: 0 ms gives from, duration ms and later give to. */
    static int calcSlotValue(int i) {
        int t = (int) System.currentTimeMillis() - sceneTimers[i];
        if (sceneCounts[i] > 0) {
            t %= sceneCounts[i];
        }
        if (t >= sceneDelays[i]) {
            return sceneMasks[i];
        }
        return sceneKeys[i] + (sceneMasks[i] - sceneKeys[i]) * t / sceneDelays[i];
    }

    static boolean isSlotSet(int i) {
        return sceneMarks[i] == 1;
    }

    /**
     * Draws the race HUD panels of page 39: element first (none when negative), then element
     * second.
     */
    static void drawHud(int first, int second) {
        if (first >= 0) {
            StageManager.clearSpriteState(39, first);
        }
        StageManager.clearSpriteState(39, second);
    }

  // Car's members: state, tuning values and track queries that Car.java (and the Car code of other
  // files) asks for under GameScreen's other names (Race, Game, Hud, Consts, Handling, Timing, ...).

  /**
   * AI pace of a race (GameLoader step 65): the fixed-point factor of the player's top speed the
   * other cars aim at, and the top speed, gripFront and grip scaled by it (Car.planSpeed).
   */
  static int abSlotA;
  static int abSlotB;
  static int abSlotC;
  static int abSlotD;
  /** Elimination race: while positive the cars behind the player attack (Car.planSpeed). */
  static int rushTimer;
  /** Set when the player's wreck stops with no police to catch it (Car.updateState). */
  static boolean endReason;
  /** Car.setTargetSpeeds walks from here down to 0: the leading car only. */
  static final int lastCarIndex = 0;
  /** Value of the current heat phase 3..6 (30, 50, 70, 120; Car.configureLevel). */
  static int bonusTime;
  /** Camera yaw: follows the player's heading (Car.slideY), at most maxDriftOffset away in a drift. */
  static int comboCount2;
  /** Camera roll: leans into curves and drifts (Car.updateMotion). */
  static int livesLost;
  /** View angle: comboCount2 + livesLost. */
  static int extraLives;
  /** comboCount2 before this frame's follow step. */
  static int levelEndTick;
  /** Sums of the curves (iconPositions) and slopes (bumpTable) of the segments the player passed. */
  static int brightness;
  static int contrast;
  /** Pickups (Car.checkTrack): big pickup taken, pickups off in mode 7, ring streak, lives from rings, points. */
  static boolean bigPickup;
  static boolean collectFlag;
  static int airCombo;
  static int ringLives;
  static int totalScore;
  /** Crashes of the player this race (Car.onEvent). */
  static int crashCount;
  /** The player car is scaled like the others when set (Car.scaleValue). */
  static boolean abCubeEnabled;
  /** Racers in mode 1 draw their layer 0x10000 too (Car.computeFlags). */
  static boolean abCubeLinked;
  /** One shot: restarts the edge hint timer (Car.updateMotion clears it). */
  static boolean abSelected;
  /** Racers drop part of their target speed (Car.update2). */
  static boolean aiErrors;
  /** No off-screen arrows for racers and police (Car.drawPointer). */
  static boolean hideArrows;
  /** Translucent drawing of scaled cars (Car.drawCarSprite). */
  static boolean fadeEnabled = true;
  static int viewMaxY = viewTop + viewHeight;
  /** Projection of the race view, set by the race renderer (Car.projectToScreen, Car.draw). */
  static int[] projDepth;
  static int[] projDepthScale;
  static int[] projX;
  static int[] projXScale;
  static int[] projY;
  static int[] projYScale;
  static int focalLength;
  static int horizonY;
  static int cameraHeight;
  static int cameraOffsetY;
  static int scaleBase;
  static int minScale;
  static int maxScale;

  // Tuning values (times and speeds shifted by Screen.fixedShift, angles in MathUtil.fullTurn).
  static final int crashSpeed = (100 << Screen.fixedShift) * 10 / 36;
  static final int bumpSpeed = (30 << Screen.fixedShift) * 10 / 36;
  static final int spawnSpeedMax = (100 << Screen.fixedShift) * 10 / 36;
  static final int spawnSpeedMin = (60 << Screen.fixedShift) * 10 / 36;
  static final int spawnSpeedStart = (80 << Screen.fixedShift) * 10 / 36;
  static final int minDriftSpeed = (60 << Screen.fixedShift) * 10 / 36;
  /** Speed change per millisecond in fixed point: 25 km/h a second, braking 100 km/h a second. */
  static final int acceleration = (((25 << Screen.fixedShift) * 10 / 36) << Screen.fixedShift) / 1000;
  static final int brakeDecel = (((100 << Screen.fixedShift) * 10 / 36) << Screen.fixedShift) / 1000;
  static final int hitRecoverTime = (1000 << Screen.fixedShift) / 1000;
  static final int crashTime = (2000 << Screen.fixedShift) / 1000;
  static final int recoverPhase1 = crashTime * 2 / 3;
  static final int recoverPhase2 = crashTime / 3;
  static final int recoverLimit = (500 << Screen.fixedShift) / 1000;
  static final int stopTime = (400 << Screen.fixedShift) / 1000;
  static final int leaveTime = (100 << Screen.fixedShift) / 1000;
  static final int flashDuration = (500 << Screen.fixedShift) / 1000;
  static final int bumpDuration = (500 << Screen.fixedShift) / 1000;
  static final int markedSegmentTime = (2000 << Screen.fixedShift) / 1000;
  static final int plainSegmentTime = (1000 << Screen.fixedShift) / 1000;
  static final int passDelay = (5000 << Screen.fixedShift) / 1000;
  static final int duelPassDelay = (3000 << Screen.fixedShift) / 1000;
  static final int checkpointDuration = (2000 << Screen.fixedShift) / 1000;
  static final int checkpointGrace = (500 << Screen.fixedShift) / 1000;
  static final int checkpointValue = (1000 << Screen.fixedShift) / 1000;
  static final int boostAmount = (500 << Screen.fixedShift) / 1000;
  static final int brakeLockTime = (500 << Screen.fixedShift) / 1000;
  static final int hitLockTime = (500 << Screen.fixedShift) / 1000;
  static final int driftRecoverTime = (1000 << Screen.fixedShift) / 1000;
  static final int edgeEffectTime = (500 << Screen.fixedShift) / 1000;
  static final int respawnDelay = (3000 << Screen.fixedShift) / 1000;
  static final int idleLimit = (3000 << Screen.fixedShift) / 1000;
  static final int crashJumpTicks = (500 << Screen.fixedShift) / 1000;
  static final int steerLockThreshold = (200 << Screen.fixedShift) / 1000;
  static final int driftSoundDelay = (500 << Screen.fixedShift) / 1000;
  static final int engineSoundInterval = (1000 << Screen.fixedShift) / 1000;
  static final int skidSoundInterval = (300 << Screen.fixedShift) / 1000;
  /** Gap between two light-hit sounds, and the edge hint delay. */
  static final int abCubeIndex = (500 << Screen.fixedShift) / 1000;
  static final int sideKick = 10 * MathUtil.fullTurn / 360;
  static final int comboOffset = 5 * MathUtil.fullTurn / 360;
  static final int maxDriftOffset = 20 * MathUtil.fullTurn / 360;
  static final int maxFollowOffset = 10 * MathUtil.fullTurn / 360;
  static final int slideStep1 = 2 * MathUtil.fullTurn / 360;
  static final int slideStep2 = 5 * MathUtil.fullTurn / 360;
  static final int slideStep3 = 10 * MathUtil.fullTurn / 360;
  static final int slideStep4 = 15 * MathUtil.fullTurn / 360;
  static final int maxLateral = 30 * MathUtil.fullTurn / 360;
  static final int minLateral = -maxLateral;
  static final int lateralStep = 3 * MathUtil.fullTurn / 360;
  static final int STEER_BASE = 8 * MathUtil.fullTurn / 360;
  static final int STEER_SLOPE = 4 * MathUtil.fullTurn / 360;
  static final int STEER_MAX = 8 * MathUtil.fullTurn / 360;
  static final int steerScale = 1;
  static final int maxDrift = 45 * MathUtil.fullTurn / 360;
  static final int lowSpeedPull = 25 * MathUtil.fullTurn / 360;
  static final int highSpeedPull = 10 * MathUtil.fullTurn / 360;
  static final int pullRange = lowSpeedPull - highSpeedPull;
  /** Camera roll steps and limit, in the units of iconPositions (curve << fixedShift). */
  static final int tiltStep = (1 << Screen.fixedShift) / 4;
  static final int driftTiltStep = (1 << Screen.fixedShift) / 2;
  static final int maxDriftTilt = 15 << Screen.fixedShift;
  /** Curve thresholds (iconPositions) of the racers' lean frames. */
  static final int curve1 = 1 << Screen.fixedShift;
  static final int curve2 = 2 << Screen.fixedShift;
  static final int curve3 = 3 << Screen.fixedShift;
  static final int curve4 = 4 << Screen.fixedShift;
  /** Curve radius scale of Car.advance. */
  static final int precision = 10;
  static final int nearDistance = (1 << Screen.fixedShift) / 4;
  static final int sideThreshold = 200;
  static final int splatMinScale = (1 << Screen.fixedShift) / 2;
  static final int splatMaxScale = 1 << Screen.fixedShift;
  static final int splatArcOffset = 1 << Screen.fixedShift;
  static final int splatArcHeight = 20 << Screen.fixedShift;
  static final int vibrationBase = 100;
  static final int vibrationRange = 400;
  static final int damageLimit = 3;
  static final int followRate = 100;
  static final int progressStep = 5;
  static final int driftProgress = 5;
  static final int highSpeedProgress = 10;
  /** Points per pickup amount, per ramp jump and per loop. */
  static final int pickup = 2;
  static final int ramp = 200;
  static final int loop = 200;
  /** Object part types whose solid contact resets Car.contactTimer: walls (0, 9) and hazards (4). */
  static final boolean[] solidTypes = {true, false, false, false, true, false, false, false, false, true,
          false, false, false, false, false, false, false, false, false};

  /** Cue of the AI pacing (2 chase, 4 block, 5 attack the leader; Car.planSpeed). */
  static void setRaceState(int state) {
    raceState = state;
  }

  static boolean exceeds(int speed, int other) {
    return speed > other;
  }

  /**
   * Lanes closed on the left (low nibble of sceneAttr) and the half lanes of shoulder beside them
   * (high nibble) of a segment; getCellSolid/getCellKindHigh are the same for the right side
   * (sceneColors). Car keeps its cars between them and spawns in the lanes left open.
   */
  static int getCellType(int segment) {
    return sceneAttr[segment] & 0xf;
  }

  static int getCellSurface(int segment) {
    return sceneAttr[segment] >> 4 & 0xf;
  }

  static int getCellSolid(int segment) {
    return sceneColors[segment] & 0xf;
  }

  static int getCellKindHigh(int segment) {
    return sceneColors[segment] >> 4 & 0xf;
  }

  /** A segment with a closed lane on either side. */
  static boolean isBlocked(int segment) {
    return getCellType(segment) + getCellSolid(segment) > 0;
  }

  /** Takes the object out of its slot (0 marks a free slot). */
  static void removeCell(int cell) {
    sceneCosts[cell] = 0;
  }

  static void onPlayerCrash() {
    crashCount++;
  }

  /** A message box of page 39, row: the popup the race shows (slot 6, as loadEntry's callers). */
  static void showMessage(String text, int page, int row) {
    loadEntry(text, page, row, 6);
  }

  static void incrementTimerTt() {
    player.bonusCount++;
  }

  /**
   * Sets iconTotal, the camera roll's curve state at the player's segment: 1 in a curve to the
   * right (iconPositions > 0), 3 to the left, 2 or 4 on the first segment after one, else 0.
   */
  static void computeSlope(int segment) {
    int curve = iconPositions[segment];
    int previous = iconPositions[segment > 0 ? segment - 1 : wrapWidth - 1];
    if (curve > 0) {
      iconTotal = 1;
    } else if (curve < 0) {
      iconTotal = 3;
    } else if (previous > 0) {
      iconTotal = 2;
    } else if (previous < 0) {
      iconTotal = 4;
    } else {
      iconTotal = 0;
    }
  }

  /** Draws one frame of a sprite at x, y. */
  static void drawImage(Sprite sprite, int frame, int x, int y) {
    sprite.draw(graphics, frame, x, y, 0);
  }

  // ---- race: ranking, respawn countdown, and the race view (states 28-31, 36) ----

  /**
   * Race order: a car that has overtaken the one ahead of it moves up one slot of actors, and
   * carId follows the slot (the player's carId is its place). The player is also tested for
   * contact with every car on the way.
   */
  static void updateMarkers()
  {
		if (!boardDirty)
		{
			// move a car up one place when it has overtaken the one ahead
			for (int i = actors.length - 1; i > 0; i--)
			{
				Car ahead = actors[i - 1];
				player.collide(actors[i], false);
				// Walking from the back lets a car that passes several others climb past all of
				// them in one pass, since after a swap it is compared again at i - 1. Positions
				// swap along with the slots, so slot and position stay equal.
				if (actors[i].active && ahead.active && actors[i].carId > ahead.carId && actors[i].distanceTo(ahead) > 0)
				{
					actors[i].carId = i - 1;
					actors[i - 1].carId = i;
					Car swap = actors[i];
					actors[i] = actors[i - 1];
					actors[i - 1] = swap;
					if (actors[i].mode == 0 || actors[i - 1].mode == 0)
					{
						cancelEntry(23);
					}
				}
			}
		}
  }

  /** Respawn countdown of state 31, in milliseconds. */
  static final int COUNTDOWN_TIME = 3000;

  /** Screen row of the horizon of the race view (syncScroll keeps it in sceneIndex). */
  static final int sceneId = viewTop + viewHeight * 2 / 5;

  /** Nearest depth the road is drawn at, in track units (a segment is 1024 long). */
  static final int NEAR_DEPTH = 64;

  static int[] edgeScratch = new int[3];

  /**
   * Projects the Config.DRAW_DISTANCE segments ahead of the camera (segment resumeTick, scrollPosLo
   * into it, lateral lineY) for the frame: per view segment i, depth, x of the road centre and
   * height relative to the camera at its start, plus their change over the segment (x 1/4096
   * per unit of lane), which Car.projectToScreen reads. A curve (iconPositions, whole degrees of
   * turn per segment) bends the road, a slope (bumpTable) raises it by 16 units per step. The
   * focal length keeps the road and its shoulders screen-wide at the player's depth, widened by
   * the speed view bgPos (Hud2.hud_26 at rest).
   */
  static void computeSegments()
  {
    int n = Config.DRAW_DISTANCE;
    if (projDepth == null)
    {
      projDepth = new int[n];
      projDepthScale = new int[n];
      projX = new int[n];
      projXScale = new int[n];
      projY = new int[n];
      projYScale = new int[n];
    }
    int angle = 0;
    int x = 0;
    int h = 0;
    int cameraGround = 0;
    int playerGround = 0;
    int playerView = player.segment - resumeTick;
    if (playerView < 0)
    {
      playerView += wrapWidth;
    }
    for (int i = 0; i < n; i++)
    {
      int segment = (resumeTick + i) % wrapWidth;
      int turn = iconPositions[segment];
      int dx = sin(angle + (turn >> 1)) >> 2;
      int dh = toDegrees(bumpTable[segment]) << 4;
      angle += turn;
      projDepth[i] = (i << 10) - scrollPosLo;
      projDepthScale[i] = fixedOne;
      projX[i] = x;
      projXScale[i] = dx << 2;
      projY[i] = h;
      projYScale[i] = dh << 2;
      if (sceneOffsets != null)
      {
        sceneOffsets[i] = x;
      }
      if (i == 0)
      {
        cameraGround = h + (dh * scrollPosLo >> 10);
      }
      if (i == playerView)
      {
        playerGround = h + (dh * player.lane >> 10);
      }
      x += dx;
      h += dh;
    }
    horizonY = sceneIndex;
    scaleBase = baseOffset;
    minScale = fixedOne >> 4;
    maxScale = fixedOne << 1;
    focalLength = (Screen.width >> 1) * baseOffset / Math.max(1, iconCount + iconWidth) * Hud2.hud_26 / Math.max(1, bgPos);
    cameraHeight = (viewTop + viewHeight * 7 / 8 - horizonY) * baseOffset / Math.max(1, focalLength);
    cameraOffsetY = cameraGround - playerGround;
    for (int i = 0; i < n; i++)
    {
      projX[i] -= lineY + cameraX;
      projY[i] -= cameraGround + cameraHeight;
    }
  }

  /**
   * Places every active race car in the view: projects it on its view segment, sets visible
   * (an inactive car keeps the value it last had) and files the visible ones in sceneObjects,
   * one row per view segment, far to near within a row, a null after the last.
   */
  static void updateWater()
  {
    for (int i = 0; i < sceneObjects.length; i++)
    {
      sceneObjects[i][0] = null;
    }
    for (int k = -3; k < actors.length; k++)
    {
      Car car = k == -3 ? bonusActor : k == -2 ? bossActor : k == -1 ? helperActor : actors[k];
      if (car == null || !car.active)
      {
        continue;
      }
      int view = car.segment - resumeTick;
      if (view < 0)
      {
        view += wrapWidth;
      }
      car.visible = view < sceneObjects.length && car.projectToScreen(view);
      Car[] row = car.visible ? sceneObjects[view] : null;
      int count = 0;
      while (row != null && count < row.length && row[count] != null && row[count] != car)
      {
        count++;
      }
      if (row != null && count < row.length && row[count] == null)
      {
        // filed by lane, the farthest first
        int j = count;
        for (; j > 0 && row[j - 1].lane < car.lane; j--)
        {
          row[j] = row[j - 1];
        }
        row[j] = car;
        if (count + 1 < row.length)
        {
          row[count + 1] = null;
        }
      }
    }
  }

  /** Screen x of the road centre, screen y and depth at lane t of view segment i (z > 0). */
  static int[] projectEdge(int i, int t)
  {
    int z = projDepth[i] + fromFixed(projDepthScale[i] * t);
    edgeScratch[0] = Config.centerX + (projX[i] + fromFixed(projXScale[i] * t)) * focalLength / z;
    edgeScratch[1] = horizonY - (projY[i] + fromFixed(projYScale[i] * t)) * focalLength / z;
    edgeScratch[2] = z;
    return edgeScratch;
  }

  /** Fills the road between lateral offsets from and to, from edge a to edge b of a segment. */
  static void fillStrip(int from, int to, int xa, int ya, int za, int xb, int yb, int zb)
  {
    int a1 = xa + from * focalLength / za;
    int a2 = xa + to * focalLength / za;
    int b1 = xb + from * focalLength / zb;
    int b2 = xb + to * focalLength / zb;
    fillTriangle(a1, ya, a2, ya, b2, yb);
    fillTriangle(a1, ya, b2, yb, b1, yb);
  }

  /**
   * Paints the race view from the projection of computeSegments: sky (level colours objectSlot to
   * objectOwner) and ground (iconOffset) split at the horizon, then the view segments far to near
   * as flat polygons (shoulders in their edge record's two colours, road overlayX, dashed lane
   * lines overlayY), each followed by the cars filed on it, the nearest last.
   */
  static void drawFrame()
  {
    setClip(0, 0, Screen.width, Screen.height);
    setColor(bgColor);
    fillRect(0, 0, Screen.width, Screen.height);
    if (horizonY > viewTop)
    {
      fillGradient(0, viewTop, Screen.width, horizonY - viewTop, objectSlot, objectOwner, Graphics.BOTTOM);
    }
    setColor(iconOffset);
    fillRect(0, horizonY, Screen.width, Screen.height - horizonY);
    if (projDepth == null)
    {
      return;
    }
    int edge = iconCount + iconWidth;
    for (int i = projDepth.length - 1; i >= 0; i--)
    {
      int segment = (resumeTick + i) % wrapWidth;
      int start = projDepth[i] < NEAR_DEPTH ? NEAR_DEPTH - projDepth[i] : 0;
      if (start < 1024)
      {
        int[] e = projectEdge(i, start);
        int xa = e[0];
        int ya = e[1];
        int za = e[2];
        e = projectEdge(i, 1024);
        int xb = e[0];
        int yb = e[1];
        int zb = e[2];
        setColor(GameLoader.getSceneWidthEntry(1, segment, segment & 1));
        fillStrip(-edge, -iconCount, xa, ya, za, xb, yb, zb);
        setColor(GameLoader.getSceneWidthEntry(2, segment, segment & 1));
        fillStrip(iconCount, edge, xa, ya, za, xb, yb, zb);
        setColor(overlayX);
        fillStrip(-iconCount, iconCount, xa, ya, za, xb, yb, zb);
        if (start < 512)
        {
          e = projectEdge(i, 512);
          setColor(overlayY);
          int line = Math.max(8, iconFrame >> 4);
          for (int k = 1; k < iconType; k++)
          {
            int lane = -iconCount + k * iconFrame;
            fillStrip(lane - line, lane + line, xa, ya, za, e[0], e[1], e[2]);
          }
        }
      }
      if (sceneObjects != null)
      {
        for (int j = 0; j < sceneObjects[i].length && sceneObjects[i][j] != null; j++)
        {
          sceneObjects[i][j].draw();
        }
      }
    }
  }

  /** Sparks thrown off the player while frameLocked is set: short strokes at random. */
  static void drawSparks(Graphics g)
  {
    g.setColor(0xFFE040);
    for (int i = 0; i < 8; i++)
    {
      int dx = random(-24, 25);
      int dy = random(-16, 1);
      g.drawLine(player.posX + dx, player.screenBaseY + dy, player.posX + dx + (dx >> 2), player.screenBaseY + dy - 4);
    }
  }

  // ---- loader2: the /12 game-sprite load queue (one flag byte and one part mask per sprites slot) ----
  // levelBytes[i]: bit 0 wanted (setEntryFlags mode 0), bit 1 release asked (mode 1), bit 2 loaded
  // by processFlags; bits 3 and up are the caller's tags. levelShorts[i]: part mask to load with.

  /**
   * Boot (state 0, after sprites is made): the queue's flag map, one entry per sprites slot, and
   * the effect table of updateEffects/paintRacers (10 entries of 8 ints).
   */
  static void initMap() {
    levelBytes = new byte[sprites.length];
    levelShorts = new short[sprites.length];
    // the effect table (10 effects of 8 ints) and the pool of 200 particles spawnEffect fills
    effectTable = new int[80];
    abList = new Particle[200];
    for (int i = 0; i < abList.length; i++) {
      abList[i] = new Particle();
    }
  }

  /** Asks for game sprite index (pack /12) with part mask flags; processFlags loads it. */
  static void setCursor(int index, int flags, int extraFlags) {
    setEntryFlags(index, flags, 0, extraFlags);
  }

  /**
   * Asks for the release of every sprite the queue loaded; sprites made outside it (the fonts
   * 71-73, the race's own createLayer slots) are not the queue's and stay.
   */
  static void resetLocks() {
    for (int i = 0; i < levelBytes.length; i++) {
      if (levelBytes[i] != 0) {
        setEntryFlags(i, 0, 1, 0);
      }
    }
  }

  /**
   * Carries out the queue: releases what was asked to go, loads what is wanted and not yet loaded
   * (from the open pack, /12).
   */
  static void processFlags() {
    for (int i = 0; i < levelBytes.length; i++) {
      if ((levelBytes[i] & 2) != 0) {
        GameLoader.releaseSpriteSlot(i);
        levelBytes[i] = 0;
      } else if ((levelBytes[i] & 5) == 1) {
        loadSprite(i);
        levelBytes[i] |= 4;
      }
    }
  }

  /** Threshold i of the score tiers loadThresholds keeps (0 is the base). */
  static int speedThreshold(int i) {
    return abShorts[i];
  }

  /**
   * Step 48: the score tiers RaceLogic.addScore climbs (lineWidth against abShorts[bannerIndex])
   * and findIndex reads; LevelTable.scoreThresholds, rising from 0.
   */
  static void loadThresholds() {
    abShorts = new short[LevelTable.scoreThresholds.length];
    for (int i = 0; i < abShorts.length; i++) {
      abShorts[i] = (short) LevelTable.scoreThresholds[i];
    }
  }

  // ---- loader2: race HUD counters, popups and notices (GameLoader.triggerEvent/addScore/runFrame) ----

  /** Race objective counters (buildStatText/checkCondition types 2, 3, 4, 5). */
  static void addTakedown() {
    abTypeTotal++;
  }

  static void addStunt() {
    abTypeCap++;
  }

  /** Time (ms) the player has spent in the bonus of event 19 (type 4 is shown as a time). */
  static void setBonusValue(int ms) {
    abTypeFree = ms;
  }

  /** Sustained high-speed runs (event 21). */
  static void addBonus() {
    abTypeNext++;
  }

  /** Fills the nitro meter (cursorCol, fixed point; updateScroll keeps it within colIndex). */
  static void advanceProgress(int amount) {
    cursorCol += amount;
  }

  /** Points popup of the race HUD, as Car shows "+ amount" for a pickup. */
  static void showSignedValue(int value, boolean negative) {
    loadEntry((negative || value < 0 ? "- " : "+ ") + MathUtil.abs(value), 39, 119, 1);
  }

  /** Step 77: the 20 popup slots of storeEntry and the 200 particles of spawnEffect. */
  static void initSlotBuffers() {
    abMatrix = new int[20][13];
    abNames = new String[20];
    abPosX = 0;
    abPosY = 0;
  }

  /**
   * Per race frame: the running popups (storeEntry) count down column 6 and are drawn in their
   * font (column 7) at columns 1, 2 with anchor column 12; a popup whose time is up is done
   * (column 0 = 1) and its slot free again.
   */
  static void drawSlotLabels(Graphics g) {
    for (int r = 0; r < abNames.length; r++) {
      if (abNames[r] == null || abMatrix[r][0] == 1) {
        continue;
      }
      abMatrix[r][6] -= frameDelta;
      if (abMatrix[r][6] <= 0) {
        abMatrix[r][0] = 1;
        abNames[r] = null;
        continue;
      }
      sprites[abMatrix[r][7]].drawString(g, abNames[r], abMatrix[r][1], abMatrix[r][2], abMatrix[r][12]);
    }
  }

  /**
   * Per race frame (not in state 30): runs the notice of setNoticeTimer (the top and bottom bars
   * open while it lasts, updateFade/drawOverlay) and turns a score tier reached (hasHint, set by
   * RaceLogic.addScore) into a result shown for 2000 ms.
   */
  static void queueRewardEvents() {
    if (flashTimer > 0) {
      flashTimer -= frameDelta;
    }
    hintShown = flashTimer > 0 && anchorIndex != -1;
    if (hasHint) {
      hasHint = false;
      resultTimer = 2000;
    }
  }

  /** The score tier just reached, in the message box of page 39 (as tickMessage's). */
  static void drawResult() {
    StageManager.clearSpriteState(39, 138);
    textBuffer.setLength(0);
    appendNumber(textBuffer, abShorts[bannerIndex < abShorts.length ? bannerIndex - 1 : abShorts.length - 1]);
    drawTextElementAt(textBuffer, 39, 139, 0, 0);
  }

  /** Text textId in font sprite font at x, y (Graphics anchor). */
  static void drawPolygonRecord(int textId, int font, int x, int y, int anchor) {
    showText(getString(textId), font, x, y, anchor);
  }

  // ---- loader2: race loading steps 45, 62, 73, 77, 86, 88 ----

  /** A level slot word of kind 6 (top nibble) in the loaded level. */
  static boolean hasCellType6() {
    for (int i = 0; i < sceneCosts.length; i++) {
      if (GameLoader.getTopNibble(sceneCosts[i]) == 6) {
        return true;
      }
    }
    return false;
  }

  /** Drops the scaled preview images of an earlier race before step 62 makes new ones. */
  static void unloadScreenImages() {
    frameImages = null;
    iconImages = null;
    iconCodes = null;
    overlayImage = null;
  }

  /** The race view: the whole screen (viewRect x, y, w, h and its bounds). */
  static void setupMapView() {
    viewRect[0] = viewLeft;
    viewRect[1] = viewTop;
    viewRect[2] = viewWidth;
    viewRect[3] = viewHeight;
    viewMinX = viewLeft;
    viewMaxX = viewLeft + viewWidth;
    viewMinY = viewTop;
    viewMaxY = viewTop + viewHeight;
  }

  /** Camera start segment (resumeTick) and offset; a negative code is the track start. */
  static void setViewFromCode(int code) {
    resumeTick = code < 0 ? 0 : code;
    scrollPosLo = 0;
  }

  /**
   * Step 73: cardBackImage, the half-transparent black shape of frame 4 of the player's body
   * sprite, which Car.drawClipped reveals over the car.
   */
  static void buildShadowImage() {
    Sprite body = player.anim;
    // A body sprite without frame 4 has nothing to reveal; the rest of step 73 must still run.
    if (body.getFrameCount() <= 4) {
      return;
    }
    int w = body.getFrameWidth(4);
    int h = body.getFrameHeight(4);
    int[] px = body.getFramePixels(4, 0);
    for (int i = 0; i < px.length; i++) {
      if ((px[i] & 0xff000000) != 0) {
        px[i] = 0x80000000;
      }
    }
    cardBackImage = Image.createRGBImage(px, w, h, true);
  }

  /** Step 77: the pursuers' timers (harrows, helpers, the heat crossing) start from zero. */
  static void initEnemies() {
    animTimer = 0;
    animLimit = 0;
    idleTimer = 0;
    spawnCount = 0;
  }

  /** Step 77: camera yaw, roll and view angle start straight. */
  static void initCameraAngle() {
    comboCount2 = 0;
    livesLost = 0;
    extraLives = 0;
  }

  /** Step 86: releases every game sprite slot (the fonts 71-73 stay). */
  static void releaseSprites() {
    for (int i = 0; i < 71; i++) {
      GameLoader.releaseSpriteSlot(i);
    }
  }

  /** Step 88: releases the level's own game sprites (sceneIds; the fonts 71-73 stay) before the list goes. */
  static void updateAllSprites() {
    if (sceneIds == null) {
      return;
    }
    for (int i = 0; i < sceneIds.length; i++) {
      if (sceneIds[i] >= 0 && sceneIds[i] < 71) {
        GameLoader.releaseSpriteSlot(sceneIds[i]);
      }
    }
  }

  /**
   * Step 45 (menu load): the run-time fields of the design tables go back to their loaded value 0
   * (frameTableB field 6 marks a pickup taken, frameCube field 4).
   */
  static void initDesignData() {
    for (int j = 0; j < frameTableB.length; j++) {
      for (int k = 0; k < frameTableB[j].length; k++) {
        for (int e = 6; e < frameTableB[j][k].length; e += 7) {
          frameTableB[j][k][e] = 0;
        }
        if (frameCube[j][k] != null) {
          for (int e = 4; e < frameCube[j][k].length; e += 5) {
            frameCube[j][k][e] = 0;
          }
        }
      }
    }
  }

  /**
   * Step 30: decimal separator of appendTime/appendDecimal by language (string 3): 2 a point, 1 a
   * comma, else the language's own separator (string 6, a space for CN).
   */
  static void setLocaleFlags() {
    String code = titleText;
    if (code.equals("EN")) {
      closedCount = 2;
    } else if (code.equals("FR") || code.equals("DE") || code.equals("IT") || code.equals("ES") || code.equals("PT") || code.equals("BR")) {
      closedCount = 1;
    } else {
      closedCount = 0;
    }
  }

  /**
   * Step 42 and after a tally with pending updates: cars not owned are buyable (0) once the points
   * earned (getPoints) reach their price, else locked (2).
   */
  static void updateMapState() {
    for (int i = 0; i < cellState.length; i++) {
      if (cellState[i] != 1) {
        cellState[i] = (byte) (getPoints() >= rowData[i][8] ? 0 : 2);
      }
    }
    mapUpdateCount = 0;
  }

  // ---- loader2: menu helpers asked as CityMapUtil/ScreenHelper/GameUtil ----

  /** Ends the page's frame-sequence list (as initStageTables leaves it) before a new one is set up. */
  static void clearSlots() {
    cellData = null;
    tileCols = null;
    gameOver = false;
  }

  /** Upgrade area (icon row 23 + type) and installed level (row 35 + level) of part of car. */
  static int getTypeIndex(int car, int part) {
    return part;
  }

  static int getLevelIndex(int car, int part) {
    return byteTable[car][part];
  }

  /** Result screen: when the race was won, two waves of confetti (particle type 19). */
  static void spawnWaves() {
    if (!hasBonus) {
      return;
    }
    for (int i = 0; i < 60; i++) {
      spawnEffect(MathUtil.random(0, screenWidth), -MathUtil.random(0, 40), (byte) 19, i < 30 ? 2 : 3, 0, null, 0);
    }
  }

  /** Updates and draws the live particles (abList). */
  static void dispatchAlarmSprites() {
    for (int i = 0; i < abList.length; i++) {
      if (abList[i].isAlive()) {
        abList[i].update(frameDelta);
        abList[i].paint(graphics);
      }
    }
  }

  /**
   * Step 61 (loadSprite6Data), after scene object id is read: every level cell holding it gets
   * its own copy of the object's part records (sceneLayers, from sceneTilesA) and a clear timer
   * per part (sceneTimes), the per-cell state the drawing changes.
   */
  static void resetCellArrays(int id) {
    short[][] parts = sceneTilesA[id];
    for (int c = 0; c < sceneCosts.length; c++) {
      int word = sceneCosts[c];
      if (word == 0 || GameLoader.getTopNibble(word) == 10 || GameLoader.getLow16(word) != id) {
        continue;
      }
      sceneLayers[c] = new int[parts.length][];
      for (int k = 0; k < parts.length; k++) {
        if (parts[k] != null) {
          sceneLayers[c][k] = new int[parts[k].length];
          for (int f = 0; f < parts[k].length; f++) {
            sceneLayers[c][k][f] = parts[k][f];
          }
        }
      }
      sceneTimes[c] = new long[parts.length];
    }
  }

  /** Car list rows (GameLoader.loadSpriteLayer): a dark frame round frame 0 of GUI sprite spr. */
  static void drawOutline(int spr, int x, int y, boolean dark) {
    int[] r = new int[4];
    buttonSprites[spr].getFrameRect(r, 0, x, y, 0);
    MathUtil.setColor(dark ? 0 : whiteColor);
    MathUtil.drawRect(r[0] - 1, r[1] - 1, r[2] - r[0] + 1, r[3] - r[1] + 1);
  }

  /** The highlighted (selected) row: a light frame round frame 0. */
  static void drawHighlight(int spr, int x, int y) {
    drawOutline(spr, x, y, false);
  }

  // ---- Members written for the menus, career, shop and results (menu helper) ----

  /**
   * Ends every running effect, so a screen that ticks the effect table (21, 22, 23, 24, 25)
   * starts without the ones left from the race or the screen before.
   */
  static void clearEffects() {
    for (int i = 0; i < effectTable.length; i += 8) {
      effectTable[i] = 0;
    }
  }

  /**
   * One step of a tally row (pathCost: shown, target, count): shown rises by step towards the
   * target; a step of 0 or less shows the target at once. True once the row shows its target.
   */
  static boolean advanceTimer(int[] row, int step) {
    if (step <= 0 || row[0] + step >= row[1]) {
      row[0] = row[1];
      return true;
    }
    row[0] += step;
    return false;
  }

  /** Loading screen: " 45%" after the loading text. */
  static void formatProgress(StringBuffer sb, int percent) {
    sb.append(' ');
    appendNumber(sb, percent);
    sb.append('%');
  }

  /** A value and its unit, one space apart (car stats: "240 km/h"). */
  static void appendSeparated(StringBuffer sb, String unit) {
    sb.append(' ').append(unit);
  }

  /**
   * Region select (13): a region (layer) stays locked until a career race on it is open, so free
   * play follows the career.
   */
  static boolean isLocked(int layer) {
    for (int track = 0; track < TRACK_COUNT; track++) {
      for (int race = 0; race < slotCount; race++) {
        if (getTeam(track, race) == layer && isRaceAvailable(track, race)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Mode select (14): a mode is locked in a locked region and where the layer has no
   * configuration for it (getLevel -1).
   */
  static boolean isLocked(int layer, int mode) {
    return isLocked(layer) || getLevel(layer, mode) < 0;
  }

  /** Layer (region) a career race is driven in. */
  static int getTeam(int track, int race) {
    return GameData.getRecordField(2 + track, race, 7);
  }

  /** Layer configuration (frameTable row) of a career race, as selectCell picks it. */
  static int getPosition(int track, int race) {
    return getLevel(getTeam(track, race), getMode(track, race));
  }

  /** Name text of a career race. */
  static int getNameId(int track, int race) {
    return GameData.getRecordField(2 + track, race, 9);
  }

  /** Races of a career track won so far. */
  static int countOwned(int track) {
    int count = 0;
    for (int race = 0; race < slotCount; race++) {
      count += getRaceResult(track, race);
    }
    return count;
  }

  /** Mode select (14): the region's name on page 27. */
  static void drawLayerInfo(int layer) {
    drawIndexedElement(RaceLogic.getLayerLabel(layer), 27, 4);
  }

  /**
   * Main menu key 17 while autoFill is on: the primary extra entry, "more games" (item 2248),
   * when it is offered.
   */
  static void handlePrimaryKey() {
    if (hasPrimaryEntry()) {
      adOpen = true;
      abActive = false;
      stopAllSounds();
      helpShown = false;
      setState(37);
      cancelEntry(10);
    }
  }

  /**
   * Main menu key 6 while autoFill is on: the secondary extra entry, the support link (state 20
   * opens it), when it is offered.
   */
  static void handleSecondaryKey() {
    if (hasSecondaryEntry()) {
      cancelEntry(10);
      setState(20);
    }
  }

  /** Car select cheat (key 17 held): the car at list position index becomes owned. */
  static void openItem(int index) {
    cellState[indexMap[index]] = 1;
    needsRedraw = true;
  }

  /** Career cheats: the handset vibrates once to show the cheat was taken. */
  static void notifyCheat() {
    playEffect(1, 500);
  }

  /** State 26, sub-state 0: the page slide of updateScroll starts at rest. */
  static void resetScroll() {
    cursorX2 = 0;
    isPressed = false;
  }

  /** State 26, sub-state 2. */
  static void resetIdleTimer() {
    idleTimer2 = 0;
  }

  /** Race-position digits over a car: frame first + d of the sprite for each digit d. */
  static void drawDigits(Sprite sprite, int first, int value, int x, int y) {
    String digits = String.valueOf(value);
    for (int i = 0; i < digits.length(); i++) {
      int frame = first + digits.charAt(i) - '0';
      sprite.draw(graphics, frame, x, y, 0);
      x += sprite.getFrameWidth(frame);
    }
  }

  // ---- lead: the last members the core asks for ----

  /** Anchor of a popup (page 39 fields 12 and 13), as StageManager.drawText reads them: TOP, VCENTER, BOTTOM. */
  static int primaryFlags(short vAlign) {
    return vAlign == 1 ? Graphics.VCENTER : vAlign == 2 ? Graphics.BOTTOM : Graphics.TOP;
  }

  /** LEFT, HCENTER, RIGHT. */
  static int secondaryFlags(short hAlign) {
    return hAlign == 1 ? Graphics.HCENTER : hAlign == 2 ? Graphics.RIGHT : Graphics.LEFT;
  }

  /**
   * Popup slot for a new entry of kind (group, key): the running one of that kind (it restarts),
   * else a slot whose popup is done, else -1 (a new slot is allocated).
   */
  static int findSlot(int group, int key) {
    int free = -1;
    for (int r = 0; r < abPosY; r++) {
      if (abNames[r] != null && abMatrix[r][0] == 0 && abMatrix[r][10] == group && abMatrix[r][11] == key) {
        return r;
      }
      if (free == -1 && (abNames[r] == null || abMatrix[r][0] == 1)) {
        free = r;
      }
    }
    return free;
  }

  /** The next unused popup slot: the first slot plus the number in use. */
  static int allocateSlot(int first, int used) {
    return first + used;
  }

  /** Text element of a page: text in font (sprite) font, wrapped to w x h at x, y, anchor. */
  static void drawRegion(String text, int font, int x, int y, int w, int h, int anchor, boolean wrap) {
    short[] lines = sprites[font].layoutText(text, w, h, false);
    sprites[font].drawWrappedText(graphics, text, lines, x, y, 0, -1, anchor);
  }

  /**
   * Step 63: frame i of out is the w x h picture in pixels (stride 64) scaled to
   * (i + 1) / out.length of its size, so the frames grow from small to full size.
   */
  static void buildScaledFrames(int[] pixels, Image[] out, int a, int b, int c, int d, int e, int scale, int x, int y, int w, int h) {
    w = Math.min(w, 64);
    h = Math.min(h, pixels.length / 64);
    for (int i = 0; i < out.length; i++) {
      int sw = Math.max(1, w * (i + 1) / out.length);
      int sh = Math.max(1, h * (i + 1) / out.length);
      int[] rgb = new int[sw * sh];
      for (int j = 0; j < sh; j++) {
        for (int k = 0; k < sw; k++) {
          rgb[j * sw + k] = pixels[(y + j * h / sh) * 64 + x + k * w / sw];
        }
      }
      out[i] = Image.createRGBImage(rgb, sw, sh, true);
    }
  }

  /** A jump begins (Car, pit mode 1): the screen flashes colour from level 1000 down. */
  static void startFade(int color) {
    GameLoader.setFlash(color, 1000);
  }

  /** A new drift: its banner starts with score and no time. */
  static void startCountdown(int score) {
    spawnInterval = score;
    bannerAlpha = 0;
  }

  /** Part kind 1 of a track object reached on a row: the part's parameter acts as kind 3's. */
  static void activateObject(short[] parts, int row) {
    applyObjectParam(parts[4]);
  }

  /** Part kind 3 of a track object (boost or slow pad): the player's speed changes by param km/h. */
  static void applyObjectParam(short param) {
    player.speed += toKmh(param);
  }
}
