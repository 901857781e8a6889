/*
 * Holds the game screen's shared static state: sprites, game state and mode, selection and bonus
 * values, per-car tables, text and banner timing, and the key-code sets used to read input. It
 * extends MathUtil and implements SystemListener2.
 */
import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends MathUtil implements SystemListener2, GameConstants {
    public static Sprite[] sprites;
    static int gameState;
    static boolean bonusPending = false;
    public static int[] activeCodes;
    public static int activeCode;
    public static int selectedIndex;
    public static int screenType;
    static final int[] altIndices = {3, 6, 4, 7, 5, 8, 4, 7, 5, 8};
    /**
     * One state byte per carSpecs entry, sized when the class loads, so a car index into carSpecs
     * also indexes this array.
     */
    static byte[] cellState = new byte[GameScreen.carSpecs.length];
    public static boolean needsRedraw;
    static boolean alertPending;
    static StringBuffer textBuffer = new StringBuffer(100);
    static boolean boardWrap;
    static int[][][] carModifiers;
    static byte[][] byteTable;
    static byte[] byteRow;
    static int iconCount;
    static int iconIndex;
    static int gameMode;
    static long availPoints;
    static long bannerElapsed;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    static byte[] cellTypes;
    static PlayerState player;
    /**
     * Each move or action accepts any code in its array, so two or three keys trigger the same
     * input.
     */
    static final int[] keysUp = {1, 8};
    static final int[] keysDown = {2, 14};
    static final int[] keysLeft = {3, 10};
    static final int[] keysRight = {4, 12};
    static final int[] keysFire = {5, 11, 17};
    static final int[] backKeys = {19, 48};
    /**
     * One row per carSpecs entry; the rows start null and must be allocated before they are read.
     */
    static int[][] abRows = new int[GameScreen.carSpecs.length][];
    public static int maxLaps;
    public static int subPhase;
    static int layoutOffset;
    public static boolean disabled = false;
    static boolean hasInput;
    static int iconIdAlt;
    static int iconId = -1;
    /**
     * Continue starts enabled while retry and quit start disabled.
     */
    static boolean canContinue = true;
    static boolean canRetry = false;
    static boolean canQuit = false;
    static int nextRequested;}
