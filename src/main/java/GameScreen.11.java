/*
 * Holds the game screen's shared state as static fields of a final class that extends MathUtil and
 * acts as both a SystemListener2 and a GameListener. The static initializer runs once, when the
 * class is first loaded. It sets flags and index fields to their starting values and fills the
 * constant tables. Every field it leaves alone keeps Java's default of zero, false or null, and
 * all callers share this single copy of the state.
 */
import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends MathUtil implements SystemListener2, GameListener
{
    public static boolean autoFill;
    static Sprite[] buttonSprites;
    static short[][] cellData;
    static int gameState;
    static int selectedIndex;
    static boolean bonusPending;
    public static int[] activeCodes;
    public static int activeCode;
    static int savedCell;
    /**
     * Only the array reference is final, so the 33 entries here, like those of the other final
     * tables, can still be changed in place.
     */
    public static final int[] LAYOUT_GRID;
    public static int[] keyStates;
    public static int[] cellFlags;
    public static int cursor;
    public static int menuPage;
    public static int itemCount2;
    public static int visibleCount;
    public static final int[] bottomButtons;
    public static final int[] iconIds;
    static boolean busy;
    public static boolean cursorLocked;
    static boolean optionA;
    static boolean imagesLoaded;
    static int imageIndex;
    public static int screenType;
    public static int cameraY;
    public static Sprite[] sprites;
    public static boolean needsRedraw2;
    static boolean alertPending;
    static int cellCost;
    static StringBuffer textBuffer;
    static boolean boardWrap;
    static boolean boardSolved;
    static int currentLayer;
    static int cellRow;
    static int cellCol;
    static int cellLevel;
    static int gameMode;
    static int bannerWidth;
    static long availPoints;
    static int baseValue;
    static int activeIdx;
    static int screenWidth;
    static int screenHeight;
    static final int[] keysFire;
    static final int[] backKeys;
    static boolean abActive;
    static int slotCount;
    static boolean adOpen;
    static int actionId;
    static boolean hasInput;
    static int pendingAction2;
    static int nextRequested;
    static int menuDepth;
    static int cursorX2;
    static int cursorY2;
    static int cursorZ;
    static boolean isPressed;
    static boolean isHeld;
    static final int[] LEVEL_TABLE;
    static boolean isTextMode;
    static String infoText;
    static boolean helpShown;
    static int inputCursor;
    static boolean isInputDone;
    static int lastHint;
    static int lastKeyB;
    static int keyRepeat;
    static int keyCount;
    static boolean hasBonus2;
    static int labelCol;
    static {
        GameScreen.autoFill = true;
        GameScreen.buttonSprites = null;
        GameScreen.cellData = (short[][])null;
        // This starts at -1 rather than the default 0, a value no array index can take; savedCell,
        // imageIndex, pendingAction2, lastHint and lastKeyB below start the same way.
        GameScreen.selectedIndex = -1;
        GameScreen.bonusPending = false;
        GameScreen.savedCell = -1;
        LAYOUT_GRID = new int[] { 150, 51, 54, 0, 79, 56, 80, 43, 4, 41, 0, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 57, 150 };
        GameScreen.keyStates = new int[16];
        GameScreen.cellFlags = new int[25];
        bottomButtons = new int[] { 2239, 2242, 2241, 1073744072, 1073744074, 2268, 2243, 2245, 2246 };
        iconIds = new int[] { 2068, 2069, 2078, 2339, 2244, 2051 };
        GameScreen.cursorLocked = false;
        GameScreen.optionA = false;
        GameScreen.imagesLoaded = false;
        GameScreen.imageIndex = -1;
        // 100 is only the starting capacity, and the buffer grows when longer text is appended.
        GameScreen.textBuffer = new StringBuffer(100);
        // The screen size is copied once, at class load; because these are ints, later changes to
        // Screen.width or Screen.height do not reach them.
        GameScreen.screenWidth = Screen.width;
        GameScreen.screenHeight = Screen.height;
        keysFire = new int[] { 5, 11, 17 };
        backKeys = new int[] { 19, 48 };
        // offsetX2 and offsetY are not declared in this class, so these are inherited static
        // fields being filled here; each gets six entries, the same count slotCount is given
        // below.
        offsetX2 = new int[] { 0, 0, 0, 0, 0, 0 };
        offsetY = new int[] { 30, 44, 85, 90, 57, 59 };
        GameScreen.abActive = false;
        GameScreen.slotCount = 6;
        GameScreen.adOpen = false;
        GameScreen.pendingAction2 = -1;
        LEVEL_TABLE = new int[] { 2381, -1, 2382, -1, 2383, -1, 2384, -1, 2386, -1, 2387, -1, 2388, -1, 2545, -1, 2546, -1, 2389, 2326, 2394, 2327, 2396, 2328, 2390, 2329, 2391, 2330, 2544, 2547, 2397, 2332 };
        GameScreen.isTextMode = false;
        GameScreen.helpShown = false;
        GameScreen.lastHint = -1;
        GameScreen.lastKeyB = -1;
    }
}
