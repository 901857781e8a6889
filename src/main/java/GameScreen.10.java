import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends BaseCanvas implements SystemListener2, GameConstants {
	public static int itemCount;
	public static final int[] confirmOptions = {2067, 2066};
	public static int gameMode;
	public static Sprite[] sprites;
	public static boolean needsRedraw;
	/**
	 * Screen size is read once when the class loads.
	 */
	static int screenWidth = DisplayInfo.width;
	static int screenHeight = DisplayInfo.height;
	static final int[] backKeys = {19, 48};
	static int slotCount = 6;
	static int scrollOffset;}
