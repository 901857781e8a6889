/*
 * Keeps the game screen's static state: page data, two layout tables, camera and tick counters,
 * sprites, car stats and modifiers, and screen size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.rim.device.api.system.SystemListener2;

/**
 * Game screen: offscreen buffer handling, stage element rendering and car data lookups.
 */
public final class GameScreen extends MathUtil implements SystemListener2, GameListener {
    /**
     * Starts as null until assigned elsewhere.
     */
    static short[][][] pages = (short[][][]) null;
    static int gameState;
    static char[] charBuffer = new char[200];
    public static int[] activeCodes;
    /**
     * Both layout tables begin and end with 150.
     */
    public static final int[] LAYOUT_GRID = {150, 51, 54, 0, 79, 56, 80, 43, 4, 41, 0, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67,
            68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 57, 150};
    public static final int[] LAYOUT_LIST = {150, 20, 55, 50, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 78, 44, 4, 41, 0, 46, 45, 81, 150};
    public static int cameraY;
    public static int frameTick;
    public static Sprite[] sprites;
    static int[][] carStats;
    static int[][][] carModifiers;
    /**
     * Read once at class initialization, so later changes to Screen.screenWidth or
     * Screen.screenHeight are not seen here.
     */
    static int screenWidth = Screen.screenWidth;
    static int screenHeight = Screen.screenHeight;
    static int[] slotOrder;
    static int phaseTimer;
    static int phaseStep;}
