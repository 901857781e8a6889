/**
 * Touch input of the promotion screen (state 37), and whether the main menu's two promotion
 * entries are offered. The screen is driven by keys, so a tap on it is sent as the trackball click
 * (key -8, select); the canvas releases that key by itself after its timeout.
 */
final class ActionRouter {
	// Set when a touch goes down and cleared when it moves, so only a touch that goes down and up
	// in place counts as a tap.
	private static boolean tapPending = false;

	static void routeDown(int x, int y) {
		tapPending = true;
	}

	static void routeMove(int x, int y) {
		tapPending = false;
	}

	static void routeUp(int x, int y) {
		if (tapPending) {
			GloftASGM.engine.keyPressed(-8);
		}
		tapPending = false;
	}

	/** The first promotion entry (main menu item 2248, the promotion screen) is offered. */
	static boolean leftActive() {
		return IgpInitializer.hasPrimaryEntry();
	}

	/** The second promotion entry (main menu item 2250, the link) is offered. */
	static boolean rightActive() {
		return IgpInitializer.hasSecondaryEntry();
	}
}
