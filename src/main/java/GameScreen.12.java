/*
 * Keeps the game's shared state in static fields: loading progress, camera values, key states, the
 * actor cars and the player, menu and phase counters, and device flags. The class extends MathUtil
 * and implements SystemListener2 and GameListener. Every field is static, so all callers read and
 * write a single shared copy.
 */
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.UiApplication;

public final class GameScreen extends MathUtil implements SystemListener2, GameListener {
  /**
   * The value of Config.backgroundColor is read once, when this class initializes.
   */
  static int bgColor = Config.backgroundColor;

  static int baseOffset = 400;

  /**
   * Starts null, so it must be assigned before it is indexed.
   */
  static Sprite[] sprites = null;
    static int drawMode;

  static int gameState;

  public static int[] activeCodes;

  public static int activeCode;

  /**
   * Being final fixes only the array reference, so its elements can still be changed.
   */
  public static final int[] LAYOUT_PLAIN = {
      151, 20, 33, 4, 110, 111, 112, 113, 114, 115, 116, 117, 0, 150, 78, 46, 45, 52, 0, 150
  };

  /**
   * Holds sixteen slots, so valid indices run from 0 to 15.
   */
  public static int[] keyStates = new int[16];

  static boolean autoScroll = true;

  public static int activeEffect = -1;

  public static int screenType;

  public static int cameraY;

  public static int cameraZ;

  public static int elapsedMs2;

  static int timerBase;

  static int menuIndex;

  public static int loadStage;

  public static int loadSubStage;

  public static boolean needsRedraw2;

  static int frameDelta;

  static int flags;

  static int cellCol;

  static int wrapWidth;

  static boolean frameLocked;

  static int gameMode;

  static int bgPos;

  static Car[] actors;

  static Car player;

  static int sceneIndex;

  /**
   * Holds the same codes as KEYS_CONFIRM, plus 17.
   */
  static final int[] keysFire = { 5, 11, 17 };

  static final int[] KEYS_CONFIRM = { 5, 11 };

  static int abCount;

  static int abIndex;

  static boolean abActive = false;

  public static int abCubeLevel;

  static boolean leftEnabled = true;

  static boolean rightEnabled = true;

  static boolean adOpen = false;

  static int eventCode;

  /**
   * Starts at -1, one below any valid index, for byte storage.
   */
  static byte lastSubmenu = -1;

  static byte lastTab = -1;

  static boolean disposed;

  static int creditPage;

  static int creditTarget = -1;

  static boolean clearPending = false;

  public static int currentTime;

  static int introFlag;

  static int phase;
    static int phaseTimer;

  static int phaseStep;
    static int connectCode;
    static int barWidth;

  static int connectFlags;

  public static String assetPath = "/12";
    public static boolean hasSound;
    public static boolean foreground;
    public static boolean hasNetwork;
    public static boolean backlightOn;

  public static int pointsA;

  public static int osVersion;

  public static String deviceName;}
