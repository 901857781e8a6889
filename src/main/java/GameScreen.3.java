/*
 * Holds the game screen's shared static state (page and command tables, button sprites, cell data,
 * flags) in a class that receives BlackBerry system events and game events.
 */
import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends MathUtil implements SystemListener2, GameListener
{
  /**
   * These arrays start out null, so reading them before assignment fails.
   */
  static short[][][] pages=(short[][][])null;
  static short[][][] commandTable=(short[][][])null;
  static Sprite[] buttonSprites=null;
  static short[][] cellData=(short[][])null;
    static int gameState;
    static int flashLevel;
    static int flashColor;
  static boolean logEnabled=true;
    static long availPoints;
    static int[][] defaultTable;
    static int[][] table7;
    static int[][] emptyRows;
    static int[][] emptyTable;
    public static String assetPath;}
