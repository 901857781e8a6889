/*
 * Holds the game screen's shared state as static fields only: cursor and state values, key and
 * cell arrays, fixed code tables, sprites, the player and boss cars, timers and counters. No
 * methods appear here, so this code reads or writes none of these fields, and every instance
 * shares one copy of each value.
 */
import javax.microedition.lcdui.Graphics;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.UiApplication;

public final class GameScreen
    extends MathUtil
    implements SystemListener2, GameListener
{
    static int cursorX;
    static int gameState;
    public static int[] activeCodes;
    public static int activeCode;
    public static final int LAYOUT_PLAIN[] = {
        151, 20, 33, 4, 110, 111, 112, 113, 114, 115, 116, 117, 0, 150, 78, 46,
        45, 52, 0, 150
    };
    public static final int LAYOUT_LIST[] = {
        150, 20, 55, 50, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 78, 44, 4,
        41, 0, 46, 45, 81, 150
    };
    /**
     * Sixteen entries, all zero when the class loads.
     */
    public static int[] keyStates = new int[16];
    /**
     * Twenty-five entries, all zero when the class loads.
     */
    public static int[] cellFlags = new int[25];
    public static int cursor;
    public static final int actionIds[] = {
        2067, 2066
    };
    static int spawnCount;
    static int idleTimer;
    static int animTimer;
    static boolean optionA = false;
    static boolean imagesLoaded = false;
    public static int screenType;
    static int[][] pathCost;
    public static Sprite sprites[];
    public static boolean needsRedraw;
    static int frameDelta;
    static int accumulatedTime;
    /**
     * Starts with room for 100 characters; a StringBuffer grows past that when more text is
     * appended.
     */
    static StringBuffer textBuffer = new StringBuffer(100);
    static boolean boardDirty;
    static Sprite[] bannerSets;
    static int cameraZ;
    static int wrapWidth;
    static long bannerTime;
    static int bannerWidth;
    static Car player;
    static Car bossActor;
    static final int keysUp[] = {
        1, 8
    };
    static final int keysDown[] = {
        2, 14
    };
    static final int keysFire[] = {
        5, 11, 17
    };
    static final int backKeys[] = {
        19, 48
    };
    /**
     * Starts at 6 rather than the default zero.
     */
    static int slotCount = 6;
    static int abTypeIndex;
    /**
     * Starts at -1, a value no zero-based index can take, while the other counters in this group
     * start at zero.
     */
    static int abTypeSelected = -1;
    static int abTypeTotal;
    static int abTypeCap;
    static int abTypeFree;
    static int abTypeNext;
    static int abTypePrev;
    static int abTypeHits;
    static int[] effectTable;
    static int activeEffects;
    static int animPhase;
    static int altPhase;
    static int animLimit;
    static int scrollOffset;
    static boolean exiting = false;
    static int progressA;
    static int progressB;}
