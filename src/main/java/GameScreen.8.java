/*
 * Holds the game screen's shared state as static fields: key code sets, level and layout tables,
 * flags, counters and buffers, so every instance and caller sees one copy. The class extends
 * MathUtil and implements SystemListener2 and GameListener. Field initializers run once, at class
 * initialization, in declaration order.
 */
import javax.microedition.lcdui.Image;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.UiApplication;

public final class GameScreen extends MathUtil implements SystemListener2, GameListener
{
     static  short[][] cellData= null;
    static final int[] keysFire = {5, 11, 17};
     /**
      * These are the first two codes of keysFire, so 17 counts only as fire and not as confirm.
      */
     static final  int[] KEYS_CONFIRM = { 5, 11 };
     static final  int[] backKeys = { 19, 48 };
    /**
     * The 32 values form 16 pairs; the first nine pairs have -1 as their second value, and the
     * last seven pair two codes.
     */
    static final int[] LEVEL_TABLE = new int[]{
            2381, -1, 2382, -1, 2383, -1, 2384, -1, 2386, -1, 2387, -1, 2388, -1, 2545, -1, 2546, -1, 2389, 2326,
            2394, 2327, 2396, 2328, 2390, 2329, 2391, 2330, 2544, 2547, 2397, 2332};

      static boolean busy;
     public static boolean cursorLocked = false;
      static boolean optionA = false;
     public static boolean fromSave = false;
      static boolean imagesLoaded = false;
     static int actionId;
     static boolean alertPending;
    public static int[] activeCodes;
     static boolean boardWrap;
     public static int cameraZ;
     public static int carCount;
     static int cellCol;
     /**
      * Sized once from rowData's length when the class initializes, giving one byte per rowData
      * entry; rowData must already be set by then or initialization fails, and resizing rowData
      * later leaves this array at its old length.
      */
     static byte[] cellState = new byte[GameScreen.rowData.length];
     public static int itemCount2;
      static int cellRow;
      static int currentLayer;
     public static int currentTime;
     public static int cursor;
     public static int bonusScore;
     public static int textPos;
      static int phase;
     public static int visibleCount;
     public static int menuPage;
    public static int[] cellFlags = new int[25];
    public static int activeEffect = -1;
      static int gameState;
      static int gameMode;
     public static Image[] images;
    static int lastHint;
      static int layoutOffset;
      static long availPoints;
     static int activeIdx;
     public static int activeCode;
     public static int screenType;
     /**
      * Copied from Screen at class initialization, so later changes to Screen.width or
      * Screen.height do not reach these two fields.
      */
     static int screenWidth = Screen.width;
     static int screenHeight = Screen.height;
      static int hintCode = -1;
      static int hintCounter;
     public static boolean inPauseMenu = false;
      static boolean isCrashed = false;
      static boolean isTimeout;
      static boolean isStarted;
     public static int boostLevel;
      /**
       * Starts with room for 100 characters; StringBuffer grows past that when needed.
       */
      static StringBuffer textBuffer = new StringBuffer(100);
    public static final int[] LAYOUT_LIST = {150, 20, 55, 50, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 78, 44, 4, 41, 0, 46,
            45, 81, 150};
    public static final int[] LAYOUT_PLAIN =    { 151, 20, 33, 4, 110, 111, 112, 113, 114, 115, 116, 117, 0, 150, 78, 46, 45, 52, 0, 150 };
    public static final int[] LAYOUT_GRID  = { 150, 51, 54, 0, 79, 56, 80, 43,  4, 41, 0, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 57, 150 };

    public static final int[] NO_SCREEN=null;

    public static final int[] ZERO_ARRAY = {0};
     public static int cameraY;
      static short[][][] pages = null;
       public static int targetScreen;

     static   Sprite[] buttonSprites = null;

    public static Sprite[] sprites;

    public static int playerCount;
    public static int[] keyStates = new int[16];
    static boolean bonusPending = false;
    static boolean fullScreen = false;
    static int savedCell = -1;
    static int slotCount = 6;
    public static int[] indexMap;
    public static boolean disabled = false;
    static int labelRow;

    public static final int[] SOUND_IDS = { 2068, 2069, 2078, 1030 };

    /**
     * These and savedCell start at -1, a value distinct from any array index.
     */
    static int pendingAction2 = -1;
    static int pendingCell = -1;}
