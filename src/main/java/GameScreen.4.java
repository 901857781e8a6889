/*
 * Keeps the game screen's shared static state: button sprites, a 25-entry cell flag table, hit,
 * miss and combo counters, and scene arrays that start null or unset until assigned.
 */
import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends MathUtil implements SystemListener2, GameListener {

    static Sprite[] buttonSprites = null;

    static int enemyBase;

    /**
     * Fixed at 25 entries, each zero at class load.
     */
    public static int[] cellFlags = new int[25];
    /**
     * Starts true at class load.
     */
    public static boolean menuVisible = true;
    static int hitCount;
    static int missCount;

    static int comboCount;
    static boolean alertPending;
    static int cellRow;
    static int cellCol;

    static int gameMode;

    static int[] sceneOrder;

    static short[][][] sceneTilesA;

    static boolean[] sceneFlags = null;
    static byte[] sceneBytes = null;
    static short[][] sceneRows;
    static short[][][] sceneCube = (short[][][])null;
    static short[] sceneShorts = null;
    static short[][] sceneGrid = (short[][])null;
    static boolean[] sceneActive;
    static int[] sceneLinks;}
