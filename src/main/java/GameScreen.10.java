/*
 * Dispatches roster screen phases to their handlers and scrolls the roster list, where
 * initRosterScroll shifts stored row positions so the selection is visible and stepScroll eases a
 * pending offset into menuDepth.
 */
import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends BaseCanvas implements SystemListener2, GameConstants {
	public static int itemCount;
	public static final int[] confirmOptions = {2067, 2066};
	public static int gameMode;
	public static Sprite[] sprites;
	public static boolean needsRedraw;
	static int screenWidth = DisplayInfo.width;
	static int screenHeight = DisplayInfo.height;
	static final int[] backKeys = {19, 48};
	static int slotCount = 6;
	static int scrollOffset;

	/**
	 * Phase 0 enters, 1 updates, 2 draws, 3 exits, 4 idles and 5 pauses; other values do nothing.
	 */
	public void rosterPhase(int phase) {
		if (phase == 0) {
			enterRoster();
		}
		if (phase == 3) {
			exitRoster();
		}
		if (phase == 1) {
			updateRoster();
		}
		if (phase == 2) {
			drawRoster();
		}
		if (phase == 4) {
			idleRoster();
		}
		if (phase == 5) {
			pauseRoster();
		}
	}

	public void initRosterScroll() {
		short firstY = layoutData[1][2];
		int rowHeight = layoutData[2][2] - firstY;
		int first = 1;
		int last = itemCount - 1 - 1;
		// With rows 20 apart and itemCount 8, selection 7 clamps rowsAbove to 5, so listScroll is
		// 100.
		if (selection > first) {
			int rowsAbove = selection - 1;
			if (selection >= last) {
				rowsAbove = last - first;
			}
			listScroll = rowsAbove * rowHeight;
			for (int i = 0; i < itemCount; i++) {
				int row = i + 1;
				short y = layoutData[row][2];
				layoutData[row][2] = (short) (y - listScroll);
			}
		}
	}

	void stepScroll() {
		if (isPressed) {
			int step = easeStep(0, cursorX2, GameConstants.SCROLL_STEP);
			cursorX2 -= step;
			// When easing yields no step, the leftover cursorX2 is applied at once and scrolling
			// stops.
			if (step == 0) {
				step += cursorX2;
				cursorX2 = 0;
				isPressed = false;
			}
			if (isHeld) {
				menuDepth += step;
			} else {
				menuDepth -= step;
			}
		}
	}
}
