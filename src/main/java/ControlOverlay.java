/*
 * Touch-control overlay: maps pointer input onto on-screen button rectangles
 * and forwards hits to the game as key presses and releases, so touch input
 * goes through the same scene logic as keyboard input.
 */

public final class ControlOverlay implements PointerListener {
	// Scene cache
	private int lastScene = -1;
	private int lastStep = -1;
	private int lastPhase = -1;
	/**
	 * Written from the comparison in update() before anything reads it, so its initial true value
	 * is never observed. The scene cases use it to lay out their buttons only on the tick a scene
	 * is entered.
	 */
	private boolean sceneChanged = true;

	// Keys queued for release on the next tick
	private boolean[] pressedKeys = new boolean[15];
	/**
	 * Set by queueKeyPress. The next update() that is not inside a hold sends keyReleased for
	 * every flagged row and clears the flags, so a touch tap reaches the game as a press on one
	 * tick and a release on the next.
	 */
	private boolean releasePending = false;

	/**
	 * While set, update() only counts holdTimer down and returns early, so queued releases,
	 * scene-change detection and all pointer handling wait until the hold fires.
	 */
	private boolean holdActive = false;
	/**
	 * Loaded from a button's holdTicks column. The hold fires on the tick the count drops below
	 * zero, so a value of 3 fires on the fourth update().
	 */
	private int holdTimer = -1;
	/**
	 * Mode 1 presses the key of button holdIndex and applies holdFlags. Mode 2 presses pendingKey
	 * and queues its release.
	 */
	private int holdMode = 0;

	// Timing
	private int delay = 0;
	private boolean needsRedraw = false;

	/**
	 * The row index doubles as the digit for rows 0 to 9, so configureButton(5, ...) places the
	 * '5' key. The state column holds 0 for disabled, 1 for enabled and idle, and 2 for currently
	 * pressed. A scene change zeroes every column except the key code, so each scene must set
	 * geometry, state, type and holdTicks again.
	 */
	private int[][] buttons =
	{
		// x, y, w, h, keyCode, state, type, holdTicks
		{ -1, -1, -1, -1, '0', 0, 0, 0 },
		{ -1, -1, -1, -1, '1', 0, 0, 0 },
		{ -1, -1, -1, -1, '2', 0, 0, 0 },
		{ -1, -1, -1, -1, '3', 0, 0, 0 },
		{ -1, -1, -1, -1, '4', 0, 0, 0 },
		{ -1, -1, -1, -1, '5', 0, 0, 0 },
		{ -1, -1, -1, -1, '6', 0, 0, 0 },
		{ -1, -1, -1, -1, '7', 0, 0, 0 },
		{ -1, -1, -1, -1, '8', 0, 0, 0 },
		{ -1, -1, -1, -1, '9', 0, 0, 0 },
		{ -1, -1, -1, -1, '#', 0, 0, 0 },
		{ -1, -1, -1, -1, '*', 0, 0, 0 },
		{ -1, -1, -1, -1, -6, 0, 0, 0 },
		{ -1, -1, -1, -1, -7, 0, 0, 0 },
		{ -1, -1, -1, -1, -9998, 0, 0, 0 } };

	/**
	 * Same length as buttons, which the scene-change loop relies on when it uses one index for
	 * both arrays.
	 */
	private Sprite[] buttonTargets = { null, null, null, null, null, null, null, null, null, null, null, null,
		null, null, null, };

	/**
	 * Pointer y recorded at the last down on a type-0 button in scene 8; -1 means no anchor.
	 */
	private int dragAnchor = -1;
	/**
	 * Last offset from dragAnchor. It is added to Game.textPos again on each move tick, even when
	 * no new anchor was recorded.
	 */
	private int dragDelta = 0;

	/**
	 * Button row whose key the pending hold presses.
	 */
	private int holdIndex = -1;

	/**
	 * Written into the button's state column when a hold fires with flag 0x2; processPointer
	 * always sets it to 1 (enabled, idle).
	 */
	private int holdValue = -1;
	/**
	 * Bit 0x1 resets the pointer, 0x2 writes holdValue to the state column, and 0x4 queues the
	 * key's release. processPointer always sets all three.
	 */
	private int holdFlags = 0;

	/**
	 * Button reported active for one processPointer call after setFocus, so a tap that already
	 * returned the button to state 1 still shows through isButtonActive.
	 */
	private int focusIndex = -1;
	private int focusTimer = 0;

	/**
	 * Number of rows stored in hitRects, at most 20.
	 */
	private int hitCount;
	/**
	 * Flat list of up to 20 rows of five ints each: x, y, width, height and key code. Row 3, for
	 * example, occupies indices 15 to 19.
	 */
	private int[] hitRects = new int[20 * 5];
	/**
	 * Row that received the last down or move, or -1. A release selects only when it lands on this
	 * same row.
	 */
	private int hitIndex;
	private int hitCursor = 0;

	/**
	 * Key pressed and queued for release when a hold of mode 2 fires.
	 */
	private int pendingKey = 0;

	/**
	 * Reset to 0 on each scene change.
	 */
	private int frameTick;

	private Sprite[] sprites = new Sprite[20];

	/**
	 * Position and button bookkeeping, set to -1 on each scene change.
	 */
	private int lastX = -9999;
	private int lastY = -9999;
	private int lastButton = -1;
	private int startX = -9999;
	private int startY = -9999;
	private boolean dirty = false;

	private int[] rectA = { 0, 0, 0, 0 };
	private int[] rectB = { 0, 0, 0, 0 };

	// Visibility flags for the two corner shortcut buttons
	private boolean showTop = false;
	/**
	 * Read only by updateShortcutButtons, which each scene calls after setOverlays so the flags
	 * are current. A scene change sets both to false first.
	 */
	private boolean showBottom = false;
	/**
	 * Static but assigned through the constructor. Because getInstance builds a single instance,
	 * the Game passed on the first call receives all key events.
	 */
	private static Game engine;
	// -1 none, 0 move, 1 up, 2 down
	private int pointerState = -1;
	/**
	 * The pointer handlers only record the latest event here, and update() acts on it on its next
	 * tick, so of several events between ticks only the last is seen. -9999 marks no position.
	 */
	private int pointerX;
	private int pointerY;

	/**
	 * Private so that instances come only from getInstance.
	 */
	private ControlOverlay(Game game)
	{
		this.engine = game;
		this.pointerX = -9999;
		this.pointerY = -9999;
	}

	/**
	 * Scene 37 hands the event to ActionRouter and leaves the stored pointer alone. Other scenes
	 * store a down and hit-test the list rows at once, so the row under the finger becomes
	 * Game.cursor before the next tick.
	 */
	final void onPointerDown(int x, int y) {
		if (Game.cameraY == 37) {
			ActionRouter.routeDown(x, y);
		} else {
			int[] point = makePoint(x, y);
			pointerX = point[0];
			pointerY = point[1];
			pointerState = 2;
			hitTestPointer();
		}
	}

	final void onPointerUp(int x, int y) {
		// In scene 2 a release is dropped unless the cell at Game.textPos holds 94, so the
		// pending down or move state stays in place. Past the last step (textPos at bonusScore,
		// the queue's length) no step waits for it.
		if (Game.cameraY == 2 && (Game.textPos >= Game.bonusScore || Game.activeCodes[Game.textPos] != 94)) {
			return;
		}
		// Once past the scene 2 filter, a release is stored as state 1 and handled by the next
		// update(). Unlike onPointerDown, nothing is hit-tested here.
		if (Game.cameraY == 37) {
			ActionRouter.routeUp(x, y);
		} else {
			int[] point = makePoint(x, y);
			pointerX = point[0];
			pointerY = point[1];
			pointerState = 1;
		}
	}

	/**
	 * A move is stored as state 0. Buttons treat it like a down, so sliding onto a button marks it
	 * pressed.
	 */
	final void onPointerMove(int x, int y) {
		if (Game.cameraY == 37) {
			ActionRouter.routeMove(x, y);
		} else {
			int[] point = makePoint(x, y);
			pointerX = point[0];
			pointerY = point[1];
			pointerState = 0;
		}
	}

	/**
	 * Pointer handling for scene 19: four selectable cells from page 22 rows 20 to 23 and a
	 * confirm button from row 15, then the list hit test and the button pass. The cells only
	 * change Game.cursor and their drawn offset; the confirm tap goes through button 5.
	 */
	private void updateHud() {
		int[][] rects = new int[4][4];
		short row = 0;

		int cellW = Game.buttonSprites[4].getFrameWidth(32);
		int cellH = Game.buttonSprites[4].getFrameHeight(32);

		for (int i = 0; i < rects.length; i++) {
			for (int col = 0; col < 2; col++) {
				// Column 0 takes the cell's x straight from page column 2. Column 1 takes the
				// centre y from column 3 and subtracts half the height, so a centre of 200 with
				// cellH 40 gives a top edge of 180.
				rects[i][col] = col == 0 ? Game.pages[22][row + 20][col + 2]
					: (Game.pages[22][row + 20][col + 2] - (cellH >> 1));
				rects[i][2] = cellW;
				rects[i][3] = cellH;
			}

			row++;
		}

		int[] rect0 = { rects[0][0], rects[0][1], rects[0][2], rects[0][3], };
		int[] rect1 = { rects[1][0], rects[1][1], rects[1][2], rects[1][3], };
		int[] rect2 = { rects[2][0], rects[2][1], rects[2][2], rects[2][3], };
		int[] rect3 = { rects[3][0], rects[3][1], rects[3][2], rects[3][3], };

		// Every listed cell is put back at row 20's y before the pressed one is offset by 3, so
		// the offset lasts only while the press lasts. cellData rows start at index 1.
		for (int i = 0; i < Game.itemCount2; i++) {
			Game.cellData[i + 1][3] = Game.pages[22][20][3];
		}

		if (Game.inside(rect0)) {
			// A held cell other than the current cursor is drawn offset, and a click on any cell
			// moves Game.cursor to it.
			if ((Game.isHeld(0) || Game.isDown(0)) && Game.cursor != 0) {
				Game.cellData[1][3] = (short) (Game.pages[22][20][3] + 3);
			} else if (Game.isClicked(0)) {
				Game.cursor = 0;
			}
		} else if (Game.inside(rect1)) {
			if ((Game.isHeld(0) || Game.isDown(0)) && Game.cursor != 1) {
				Game.cellData[2][3] = (short) (Game.pages[22][20][3] + 3);
			} else if (Game.isClicked(0)) {
				Game.cursor = 1;
			}
		} else if (Game.inside(rect2)) {
			if ((Game.isHeld(0) || Game.isDown(0)) && Game.cursor != 2) {
				Game.cellData[3][3] = (short) (Game.pages[22][20][3] + 3);
			} else if (Game.isClicked(0)) {
				Game.cursor = 2;
			}
		} else if (Game.inside(rect3)) {
			if ((Game.isHeld(0) || Game.isDown(0)) && Game.cursor != 3) {
				Game.cellData[4][3] = (short) (Game.pages[22][20][3] + 3);
			} else if (Game.isClicked(0)) {
				Game.cursor = 3;
			}
		} else {
			// Outside all four cells, button 5 gets an empty rect, so no leftover confirm area can
			// be hit.
			setButtonRect(5, 0, 0, 0, 0);
		}

		short[] frame = Game.pages[22][15];

		int h = Game.buttonSprites[54].getFrameHeight(11);
		int w = Game.buttonSprites[54].getFrameWidth(11);

		// Top-left corner from the frame's centre: a centre x of 320 with width 100 gives 270.
		int x = frame[2] - (w >> 1);
		int y = frame[3] - (h >> 1);

		// The idle values are written every tick and replaced only while the confirm button is
		// held, so lifting the finger restores them on the next tick.
		StageManager.setValue(22, 15, 7, 0);
		StageManager.setValue(22, 14, 8, 4);

		if (Game.inside(x, y, w, h)
			&& (Game.isHeld(0) || Game.isDown(0))) {
			StageManager.setValue(22, 15, 7, 1);
			StageManager.setValue(22, 14, 8, 1);
		} else if (Game.inside(x, y, w, h)
			&& Game.isClicked(0)) {
			// A click arms button 5, type 1, over the confirm rect, so the button pass at the end
			// of this method can send '5' when the release falls inside it.
			configureButton(5, x, y, w, h, 1);
		}

		// The sound and the byteRow snapshot follow any click on one of the four cells.
		// Game.cursor has already been updated above, so the sound reflects the new choice.
		if (Game.isClicked(0)
			&& (Game.inside(rect0) || Game.inside(rect1)
			|| Game.inside(rect2) || Game.inside(rect3))) {
			// The sound entry depends on the byteTable value under the new cursor: below 5 plays
			// entry 8, otherwise entry 29.
			if (Game.byteTable[Game.activeIdx][Game.cursor] < 5) {
				Game.updateEntry(8, false, false, false);
			} else {
				Game.updateEntry(29, false, false, false);
			}

			for (int i = 0; i < 4; i++) {
				Game.byteRow[i] = Game.byteTable[Game.activeIdx][i];
			}
		}

		// The list rows are tested before the button pass, and both read the same stored pointer.
		hitTestPointer();
		processPointer();
	}

	/**
	 * State -1 makes processPointer and hitTest return at once until the next pointer event. Delay
	 * -1 lets the scene's pointer handling run on the next tick.
	 */
	private void resetPointer() {
		pointerX = -9999;
		pointerY = -9999;
		pointerState = -1;
		delay = -1;
	}

	/** Runs once per game tick. */
	public void update()
	{
		// Each tick handles, in order, a running hold, then queued releases, then scene-change
		// detection and reset, then the current scene's layout or pointer handling.
		if (holdActive)
		{
			holdTimer--;
			if (holdTimer < 0)
			{
				holdActive = false;
				if (holdMode == 1)
				{
					int index = holdIndex;
					int key = buttons[index][4];
					engine.keyPressed(key);
					if ((holdFlags & 0x1) != 0)
					{
						// Clearing the pointer stops the release that started the hold from being
						// handled again once update() resumes pointer work.
						resetPointer();
					}

					if ((holdFlags & 0x2) != 0)
					{
						buttons[index][5] = holdValue;
					}

					if ((holdFlags & 0x4) != 0)
					{
						// The press above and this queued release give the same press-one-tick,
						// release-next-tick pair as a tap without a hold.
						queueKeyPress(buttons[index][4]);
					}
				}
				else if (holdMode == 2)
				{
					engine.keyPressed(pendingKey);
					queueKeyPress(pendingKey);
				}
			}
			// Returns even on the tick the hold fires, so the queued release is sent on the
			// following tick at the earliest.
			return;
		}
		if (releasePending)
		{
			releasePending = false;

			for (int i = 0; i < 15; i++)
			{
				if (pressedKeys[i])
				{
					int key = buttons[i][4];
					engine.keyReleased(key);
					// hitTest leaves a handled release in place in list scenes. Clearing the state
					// here keeps this tick's scene handling from testing that same release again.
					pointerState = -1;
					pressedKeys[i] = false;
				}
			}
		}

		int scene = Game.cameraY;
		// lastStep and lastPhase start at -1 and are set to 0 here, so the first tick always
		// counts as a scene change. Later ticks count as a change only when Game.cameraY differs.
		boolean changed = (scene != lastScene || lastPhase != 0 || lastStep != 0);

		if (changed)
		{
			lastScene = scene;
			lastStep = 0;
			lastPhase = 0;
		}

		sceneChanged = changed;

		// A scene change clears the pointer, the list rows and every button except its key code,
		// so each case below starts from disabled buttons with empty rects.
		if (this.sceneChanged)
		{
			resetPointer();
			resetHitList();

			for (int i = 0; i < this.buttonTargets.length; i++) {
				this.buttonTargets[i] = null;

				for (int col = 0; col < this.buttons[i].length; col++) {
					if (col != 4) {
						this.buttons[i][col] = 0;
					}
				}
			}

			this.frameTick = 0;

			Game.refreshState();

			// Both shortcut buttons default to hidden. A case that wants them calls setOverlays
			// before updateShortcutButtons.
			setOverlays(false, false);

			for (int i = 0; i < this.buttons.length; i++) {
				resetButtonState(i);
			}

			this.dirty = false;
			this.lastX = -1;
			this.lastY = -1;
			this.lastButton = -1;
			this.startX = -1;
			this.startY = -1;
		}

		else if (delay >= 0)
		{
			delay--;
		}

		// Each case lays out its buttons only on the entering tick. Then, on ticks where delay is
		// negative, it feeds the stored pointer to processPointer and, in most cases, to hitTest.
		// Scene values without a case, 31 and 37 among them, get no touch handling here.
		switch (lastScene) {
			case 2: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					// One type-1 button covers 640 by 360, so a release anywhere presses and then
					// releases '5'. Scenes 4, 11, 18, 25 and 27 use the same layout.
					configureButton(5, 0, 0, 640, 360, 1);
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
				}

				break;
			}

			case 3: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					// The local names do not match their use. frame[2] becomes the rows' x,
					// frame[3] the first row's y, frame[6] the row width, frame[9] the row height,
					// and frame[9] plus frame[10] the step between rows.
					short[] frame = Game.pages[11][4];

					short h = frame[9];
					short w = frame[10];
					short x = frame[6];
					short y = frame[2];
					short x0 = frame[3];

					// The row count is capped at Game.visibleCount. Row stride is h + w from the frame;
					// for example, start y 100 with a stride of 40 puts rows at 100, 140 and 180.
					layoutHitBoxes(Game.itemCount2 < Game.visibleCount ? Game.itemCount2 : Game.visibleCount, y, x0, x, h, 0, (h + w), '5');
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 4: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					configureButton(5, 0, 0, 640, 360, 1);
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
				}

				break;
			}

			case 5: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					// This build's main menu is the list on page 13 row 4.
					short[] frame = Game.pages[13][4];

					// The same frame columns as the other list scenes are passed directly: x,
					// first y, width, row height and row step.
					layoutHitBoxes(Game.itemCount2 < Game.visibleCount ? Game.itemCount2 : Game.visibleCount, frame[2], frame[3], frame[6], frame[9], 0, (frame[9] + frame[10]), '5');
					setOverlays(false, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					// Both bottom buttons use the size of frame 55 of sprite 54. Page 13 rows 17
					// and 18 give their top-left corners rather than their centres.
					int bottomW = Game.buttonSprites[54].getFrameWidth(55);
					int bottomH = Game.buttonSprites[54].getFrameHeight(55);

					short leftX = Game.pages[13][17][2];
					short leftY = Game.pages[13][17][3];
					short rightX = Game.pages[13][18][2];
					short rightY = Game.pages[13][18][3];

					// Each side is drawn and tappable only while ActionRouter reports it active. A
					// click sets a flag in Game instead of sending a key.
					if (ActionRouter.leftActive()) {
						StageManager.setValue(13, 17, 7, 32);

						if (Game.inside(leftX, leftY, bottomW, bottomH)
							&& Game.isClicked(0)) {
							Game.leftPressed = true;
						} else if (Game.inside(leftX, leftY, bottomW, bottomH)
							&& (Game.isHeld(0) || Game.isDown(0))) {
							StageManager.setValue(13, 17, 7, 33);
						}
					}

					if (ActionRouter.rightActive()) {
						StageManager.setValue(13, 18, 7, 34);

						if (Game.inside(rightX, rightY, bottomW, bottomH)
							&& Game.isClicked(0)) {
							Game.rowPressed = true;
						} else if (Game.inside(rightX, rightY, bottomW, bottomH)
							&& (Game.isHeld(0) || Game.isDown(0))) {
							StageManager.setValue(13, 18, 7, 35);
						}
					}

					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 6: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					short[] frame = Game.pages[17][2];

					short h = frame[9];
					short w = frame[10];
					short x = frame[6];
					short y = frame[2];
					short x0 = frame[3];

					layoutHitBoxes(Game.itemCount2 < Game.visibleCount ? Game.itemCount2 : Game.visibleCount, y, x0, x, h, 0, (h + w), '5');
					setOverlays(false, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 7: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					// Buttons 4 and 6 are enabled with empty rects. The per-tick code moves a rect
					// onto an arrow while it is held, so the later release lands inside it and
					// sends '4' or '6'.
					configureButton(6, 0, 0, 0, 0, 1);
					configureButton(4, 0, 0, 0, 0, 1);
					setOverlays(false, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					// The arrow hit area is frame 60 padded by 30. A 40-pixel frame becomes 70
					// wide, and a centre x of 300 then puts the left edge at 265.
					int h = Game.buttonSprites[6].getFrameHeight(60) + 30;
					int w = Game.buttonSprites[6].getFrameWidth(60) + 30;

					short upX = Game.pages[16][5][2];
					short upY = Game.pages[16][5][3];
					short downX = Game.pages[16][6][2];
					short downY = Game.pages[16][6][3];

					int[] topRect = { upX - (w >> 1), upY - (h >> 1), w, h, };
					int[] bottomRect = { downX - (w >> 1), downY - (h >> 1), w, h, };

					StageManager.setValue(16, 5, 7, 45);
					StageManager.setValue(16, 6, 7, 43);

					if (Game.inside(topRect)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						setButtonRect(4, topRect[0], topRect[1], topRect[2], topRect[3]);
						StageManager.setValue(16, 5, 7, 157);
					} else if (Game.inside(bottomRect)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						setButtonRect(6, bottomRect[0], bottomRect[1], bottomRect[2], bottomRect[3]);
						StageManager.setValue(16, 6, 7, 156);
					}

					hitTestPointer();
					processPointer();
				}

				break;
			}

			case 8: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					// Buttons 2 and 8 start with empty rects and, as in scene 7, get an arrow's
					// rect only while that arrow is held.
					configureButton(2, 0, 0, 0, 0, 1);
					configureButton(8, 0, 0, 0, 0, 1);

					// Screen type 27 shows only the top shortcut; any other type shows only the
					// bottom one.
					if (Game.screenType != 27) {
						setOverlays(false, true);
					} else {
						setOverlays(true, false);
					}

					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					short[] topFrame = Game.pages[15][6];
					short[] bottomFrame = Game.pages[15][9];

					int h = Game.buttonSprites[6].getFrameHeight(58) + 30;
					int w = Game.buttonSprites[6].getFrameWidth(58) + 30;

					int topX = topFrame[2] - (w >> 1);
					int topY = topFrame[3] - (h >> 1);
					int bottomX = bottomFrame[2] - (w >> 1);
					int bottomY = bottomFrame[3] - (h >> 1);

					int[] topRect = { topX, topY, w, h, };
					int[] bottomRect = { bottomX, bottomY, w, h, };

					StageManager.setValue(15, 6, 7, 18);
					StageManager.setValue(15, 9, 7, 16);

					if (Game.inside(topRect)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						// The flag plays the sound once per press rather than on every tick of the
						// hold. The else branch clears both flags when neither arrow is held.
						if (!Game.topPressed) {
							Game.updateEntry(8, true, false, false);
						}

						setButtonRect(2, topRect[0], topRect[1], topRect[2], topRect[3]);

						Game.topPressed = true;
						StageManager.setValue(15, 6, 7, 19);
					} else if (Game.inside(bottomRect)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						if (!Game.bottomPressed) {
							Game.updateEntry(8, true, false, false);
						}

						setButtonRect(8, bottomRect[0], bottomRect[1], bottomRect[2], bottomRect[3]);

						Game.bottomPressed = true;
						StageManager.setValue(15, 9, 7, 17);
					} else {
						Game.bottomPressed = false;
						Game.topPressed = false;
					}

					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 9: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					setOverlays(true, false);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 10: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					setOverlays(true, false);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 11: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					configureButton(5, 0, 0, 640, 360, 1);
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 12: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					short[] frame = Game.pages[43][15];

					short h = frame[9];
					short w = frame[10];
					short x = frame[6];
					short y = frame[2];
					short x0 = frame[3];

					layoutHitBoxes(Game.itemCount2 < Game.visibleCount ? Game.itemCount2 : Game.visibleCount, y, x0, x, h, 0, (h + w), '5');
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 13: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					configureButton(5, 0, 0, 0, 0, 1);
					setOverlays(true, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					int w = Game.buttonSprites[50].getFrameWidth(7);
					int h = Game.buttonSprites[50].getFrameHeight(7);

					int start = Game.menuPage;
					// A window of at most four rows starts at menuPage; end is clamped so it never
					// passes itemCount2.
					int end = start + 4;

					if (end > Game.itemCount2) {
						end = Game.itemCount2;
					}

					// While isPressed is set, rows are neither drawn pressed nor selectable,
					// and the arrows ignore taps. GameScreen.updateScroll clears it when its slide
					// ends.
					if (!Game.isPressed) {
						for (int i = start; i < end; i++) {
							short x = Game.cellData[i + 1][2];
							short y = Game.cellData[i + 1][3];

							// Each visible row is reset to the base y from page 26 row 9 every
							// tick and then offset by 2 while held, so lifting the finger restores
							// it.
							Game.cellData[i + 1][3] = Game.pages[26][9][3];

							// A click selects the absolute entry i, already offset by menuPage
							// through start, and arms button 5 on that row.
							if (Game.inside(x, y, w, h) && Game.isClicked(0)) {
								Game.cursor = i;
								Game.rowPicked = true;
								setButtonRect(5, x, y, w, h);
							} else if (Game.inside(x, y, w, h)
								&& (Game.isHeld(0) || Game.isDown(0))) {
								Game.cellData[i + 1][3] = (short) (Game.pages[26][9][3] + 2);
							}
						}
					}

					short[] topFrame = Game.pages[26][16];
					short[] bottomFrame = Game.pages[26][17];

					// The arrows are 37 by 37 squares around their frame centres: a centre of 100
					// gives a span from 82 to 119.
					int topX = topFrame[2] - 18;
					int topY = topFrame[3] - 18;
					int bottomX = bottomFrame[2] - 18;
					int bottomY = bottomFrame[3] - 18;

					StageManager.setValue(26, 16, 7, 45);
					StageManager.setValue(26, 17, 7, 43);

					// Up presses '2' at once and queues its release for the next tick. It is
					// ignored at the first entry or while a slide runs.
					if (Game.inside(topX, topY, 37, 37) && Game.isClicked(0)
						&& (Game.cursor > 0) && !Game.isPressed) {
						Game.pick = 0;
						engine.keyPressed('2');
						queueKeyPress('2');
					} else if (Game.inside(topX, topY, 37, 37)
						&& (Game.isHeld(0) || Game.isDown(0))
						&& (Game.cursor > 0) && !Game.isPressed) {
						StageManager.setValue(26, 16, 7, 157);
					}

					// Down presses '8' in the same way and is ignored at the last entry, index
					// itemCount2 - 1.
					if (Game.inside(bottomX, bottomY, 37, 37)
						&& Game.isClicked(0)
						&& (Game.cursor < Game.itemCount2 - 1)
						&& !Game.isPressed) {
						Game.pick = 1;
						engine.keyPressed('8');
						queueKeyPress('8');
					} else if (Game.inside(bottomX, bottomY, 37, 37)
						&& (Game.isHeld(0) || Game.isDown(0))
						&& (Game.cursor < Game.itemCount2 - 1)
						&& !Game.isPressed) {
						StageManager.setValue(26, 17, 7, 156);
					}

					hitTestPointer();
					processPointer();
				}

				break;
			}

			// Same handling as scene 13, taken from page 27, except that a row click does not set
			// Game.rowPicked.
			case 14: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					configureButton(5, 0, 0, 0, 0, 1);
					setOverlays(true, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					int w = Game.buttonSprites[50].getFrameWidth(7);
					int h = Game.buttonSprites[50].getFrameHeight(7);

					int start = Game.menuPage;
					int end = start + 4;

					if (end > Game.itemCount2) {
						end = Game.itemCount2;
					}

					if (!Game.isPressed) {
						for (int i = start; i < end; i++) {
							short x = Game.cellData[i + 1][2];
							short y = Game.cellData[i + 1][3];

							Game.cellData[i + 1][3] = Game.pages[27][16][3];

							if (Game.inside(x, y, w, h) && Game.isClicked(0)) {
								Game.cursor = i;
								setButtonRect(5, x, y, w, h);
							} else if (Game.inside(x, y, w, h)
								&& (Game.isHeld(0) || Game.isDown(0))) {
								Game.cellData[i + 1][3] = (short) (Game.pages[27][16][3] + 2);
							}
						}
					}

					short[] topFrame = Game.pages[27][24];
					short[] bottomFrame = Game.pages[27][23];

					int topX = topFrame[2] - 18;
					int topY = topFrame[3] - 18;
					int bottomX = bottomFrame[2] - 18;
					int bottomY = bottomFrame[3] - 18;

					StageManager.setValue(27, 24, 7, 45);
					StageManager.setValue(27, 23, 7, 43);

					if (Game.inside(topX, topY, 37, 37) && Game.isClicked(0)
						&& (Game.cursor > 0) && !Game.isPressed) {
						Game.pick = 0;
						engine.keyPressed('2');
						queueKeyPress('2');
					} else if (Game.inside(topX, topY, 37, 37)
						&& (Game.isHeld(0) || Game.isDown(0))
						&& (Game.cursor > 0) && !Game.isPressed) {
						StageManager.setValue(27, 24, 7, 157);
					}

					if (Game.inside(bottomX, bottomY, 37, 37)
						&& Game.isClicked(0)
						&& (Game.cursor < Game.itemCount2 - 1)
						&& !Game.isPressed) {
						Game.pick = 1;
						engine.keyPressed('8');
						queueKeyPress('8');
					} else if (Game.inside(bottomX, bottomY, 37, 37)
						&& (Game.isHeld(0) || Game.isDown(0))
						&& (Game.cursor < Game.itemCount2 - 1)
						&& !Game.isPressed) {
						StageManager.setValue(27, 23, 7, 156);
					}

					hitTestPointer();
					processPointer();
				}

				break;
			}

			case 15: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					short[] frame = Game.pages[7][12];

					short h = frame[9];
					short w = frame[10];
					short x = frame[6];
					short y = frame[2];
					short x0 = frame[3];

					layoutHitBoxes(Game.itemCount2 < Game.visibleCount ? Game.itemCount2 : Game.visibleCount, y, x0, x, h, 0, (h + w), '5');
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 16: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					short[] frame = Game.pages[8][12];

					short h = frame[9];
					short w = frame[10];
					short x = frame[6];
					short y = frame[2];
					short x0 = frame[3];

					layoutHitBoxes(Game.itemCount2 < Game.visibleCount ? Game.itemCount2 : Game.visibleCount, y, x0, x, h, 0, (h + w), '5');
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 17: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					setOverlays(true, false);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 18: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					configureButton(5, 0, 0, 640, 360, 1);
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 19: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					configureButton(5, 0, 0, 0, 0, 1);
					setOverlays(false, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					// Scene 19 hands all per-tick handling, including the hit test and the button
					// pass, to updateHud.
					updateHud();
				}

				break;
			}

			case 20: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					setOverlays(false, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 21: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					short[] topFrame = Game.pages[24][7];
					short[] bottomFrame = Game.pages[24][6];

					// The arrow areas are frame 111 padded by 22 and centred on page 24 rows 7 and
					// 6. They become buttons 4 and 6.
					int h = Game.buttonSprites[6].getFrameHeight(111) + 22;
					int w = Game.buttonSprites[6].getFrameWidth(111) + 22;

					int topX = topFrame[2] - (w >> 1);
					int topY = topFrame[3] - (h >> 1);
					int bottomX = bottomFrame[2] - (w >> 1);
					int bottomY = bottomFrame[3] - (h >> 1);

					configureButton(4, topX, topY, w, h, 1);
					configureButton(6, bottomX, bottomY, w, h, 1);

					short[] infoFrame = Game.pages[24][4];

					int textX = infoFrame[2];
					int textY = infoFrame[3] + 45;

					// The text area starts 45 below row 4's y and is 45 shorter than frame 242.
					h = Game.buttonSprites[6].getFrameHeight(242) - 45;
					w = Game.buttonSprites[6].getFrameWidth(242);

					configureButton(5, textX, textY, w, h, 1);
					setOverlays(true, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					// The arrow rects are recomputed here only to choose the drawn frames. The
					// buttons stay where the entering tick placed them.
					short[] topFrame = Game.pages[24][7];
					short[] bottomFrame = Game.pages[24][6];

					int h = Game.buttonSprites[6].getFrameHeight(111) + 22;
					int w = Game.buttonSprites[6].getFrameWidth(111) + 22;

					int topX = topFrame[2] - (w >> 1);
					int topY = topFrame[3] - (h >> 1);
					int bottomX = bottomFrame[2] - (w >> 1);
					int bottomY = bottomFrame[3] - (h >> 1);

					StageManager.setValue(24, 7, 7, 45);
					StageManager.setValue(24, 6, 7, 43);

					if (Game.inside(topX, topY, w, h)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						StageManager.setValue(24, 7, 7, 157);
					}

					if (Game.inside(bottomX, bottomY, w, h)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						StageManager.setValue(24, 6, 7, 156);
					}

					hitTestPointer();
					processPointer();
				}

				break;
			}

			case 22: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					// Buttons 2, 8, 0 and 5 are enabled with empty rects, and the per-tick code
					// gives each one its rect.
					configureButton(2, 0, 0, 0, 0, 1);
					configureButton(8, 0, 0, 0, 0, 1);
					configureButton(0, 0, 0, 0, 0, 1);
					configureButton(5, 0, 0, 0, 0, 1);

					short[] topFrame = Game.pages[21][24];
					short[] bottomFrame = Game.pages[21][23];

					int h = Game.buttonSprites[6].getFrameHeight(111) + 37;
					int w = Game.buttonSprites[6].getFrameWidth(111) + 37;

					int topX = topFrame[2] - (w >> 1);
					int topY = topFrame[3] - (h >> 1);
					// Unlike the top arrow, the bottom arrow's x is a fixed 28 left of its frame
					// position rather than half its width.
					int bottomX = bottomFrame[2] - 18 - 10;
					int bottomY = bottomFrame[3] - (h >> 1);

					configureButton(4, topX, topY, w, h, 1);
					configureButton(6, bottomX, bottomY, w, h, 1);
					setOverlays(true, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					short w = Game.pages[21][57][6];
					short h = Game.pages[21][56][5];
					short leftX = Game.pages[21][56][2];
					short leftY = Game.pages[21][56][3];
					short rightX = Game.pages[21][57][2];
					short rightY = Game.pages[21][57][3];

					// Width comes from page 21 row 56 column 5 and height from row 57 column 6, as
					// the array order shows.
					int[] leftRect = { leftX, leftY, h, w, };
					int[] rightRect = { rightX, rightY, h, w, };

					StageManager.setValue(21, 54, 7, 161);
					StageManager.setValue(21, 55, 7, 159);

					// Holding left or right moves button 2 or 8 onto that side.
					if (Game.inside(leftRect)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						StageManager.setValue(21, 54, 7, 162);

						setButtonRect(2, leftRect[0], leftRect[1], leftRect[2], leftRect[3]);
					} else if (Game.inside(rightRect)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						StageManager.setValue(21, 55, 7, 160);

						setButtonRect(8, rightRect[0], rightRect[1], rightRect[2], rightRect[3]);
					} else {
						setButtonRect(5, 0, 0, 0, 0);
					}

					short[] infoFrame = Game.pages[21][19];

					short buttonX = infoFrame[2];
					short buttonY = infoFrame[3];
					short buttonH = infoFrame[5];
					short buttonW = infoFrame[6];

					int[] buttonRect = { buttonX, buttonY, buttonH, buttonW, };

					// Both info keys are cleared, and then one of them gets the info rect. It is
					// '0' when cellState for the cursor's mapped entry is 1 and '5' otherwise, so
					// only one key can fire from that area.
					setButtonRect(0, 0, 0, 0, 0);
					setButtonRect(5, 0, 0, 0, 0);

					if (Game.cellState[Game.indexMap[Game.cursor]] == 1) {
						setButtonRect(0, buttonX, buttonY, buttonH, buttonW);
					} else {
						setButtonRect(5, buttonX, buttonY, buttonH, buttonW);
					}

					short shake = Game.pages[21][58][6];

					if (Game.inside(buttonRect)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						// While the info area is held, a column-6 value of 63 or 61 is raised by
						// one.
						if (shake == 63) {
							StageManager.setValue(21, 58, 6, 64);
						}

						if (shake == 61) {
							StageManager.setValue(21, 58, 6, 62);
						}
					}

					// Entry 10 runs on a click only when Game.availPoints reaches column 8 of the
					// cursor's mapped rowData row.
					if (Game.inside(buttonRect) && Game.isClicked(0)
						&& Game.availPoints >= Game.rowData[Game.indexMap[Game.cursor]][8]) {
						Game.updateEntry(10, false, false, false);
					}

					short[] topFrame = Game.pages[21][24];
					short[] bottomFrame = Game.pages[21][23];

					// The arrow geometry is recomputed with the entering tick's padding of 37 only
					// to pick the drawn frames. Here both arrows are centred by half their width.
					int arrowH = Game.buttonSprites[6].getFrameHeight(111) + 37;
					int arrowW = Game.buttonSprites[6].getFrameWidth(111) + 37;

					int topX2 = topFrame[2] - (arrowW >> 1);
					int topY2 = topFrame[3] - (arrowH >> 1);
					int bottomX2 = bottomFrame[2] - (arrowW >> 1);
					int bottomY2 = bottomFrame[3] - (arrowH >> 1);

					StageManager.setValue(21, 24, 7, 45);
					StageManager.setValue(21, 23, 7, 43);

					if (Game.inside(topX2, topY2, arrowW, arrowH)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						StageManager.setValue(21, 24, 7, 157);
					}

					if (Game.inside(bottomX2, bottomY2, arrowW, arrowH)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						StageManager.setValue(21, 23, 7, 156);
					}

					hitTestPointer();
					processPointer();
				}

				break;
			}

			case 23: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					short[] topFrame = Game.pages[25][72];
					short[] bottomFrame = Game.pages[25][71];
					int h = Game.buttonSprites[6].getFrameHeight(111) + 22;
					int w = Game.buttonSprites[6].getFrameWidth(111) + 22;

					int topX = topFrame[2] - (w >> 1);
					int topY = topFrame[3] - (h >> 1);
					int bottomX = bottomFrame[2] - (w >> 1);
					int bottomY = bottomFrame[3] - (h >> 1);

					// The arrows are pushed 15 pixels apart horizontally, the top one to the left
					// and the bottom one to the right.
					topX -= 15;
					bottomX += 15;

					configureButton(4, topX, topY, w, h, 1);
					configureButton(6, bottomX, bottomY, w, h, 1);

					short[] infoFrame = Game.pages[25][4];

					int textX = infoFrame[2] + 45;
					int textY = infoFrame[3];

					h = Game.buttonSprites[6].getFrameHeight(242);
					w = Game.buttonSprites[6].getFrameWidth(242);

					// The text area starts 45 right of row 4's x and is 90 narrower than frame
					// 242.
					configureButton(5, textX, textY, w - 90, h, 1);
					setOverlays(true, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					short[] topFrame = Game.pages[25][72];
					short[] bottomFrame = Game.pages[25][71];

					// These rects only choose the drawn frames; the buttons keep the rects set on
					// the entering tick.
					int h = Game.buttonSprites[6].getFrameHeight(111) + 22;
					int w = Game.buttonSprites[6].getFrameWidth(111) + 22;

					int topX = topFrame[2] - (w >> 1);
					int topY = topFrame[3] - (h >> 1);
					int bottomX = bottomFrame[2] - (w >> 1);
					int bottomY = bottomFrame[3] - (h >> 1);

					StageManager.setValue(25, 72, 7, 45);
					StageManager.setValue(25, 71, 7, 43);

					if (Game.inside(topX, topY, w, h)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						StageManager.setValue(25, 72, 7, 157);
					}

					if (Game.inside(bottomX, bottomY, w, h)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						StageManager.setValue(25, 71, 7, 156);
					}

					hitTestPointer();
					processPointer();
				}

				break;
			}

			case 24: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					setOverlays(true, false);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 25: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					configureButton(5, 0, 0, 640, 360, 1);
					setOverlays(true, false);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 26: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					setOverlays(true, false);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 27: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					configureButton(5, 0, 0, 640, 360, 1);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 28: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					// The top shortcut, button 12, is placed on frame 6 of page 48, the same spot
					// updateShortcutButtons uses for scenes 28 to 30.
					configureButton(12, Game.frameX(48, 6), Game.frameY(48, 6), Game.frameW(48, 6), Game.frameH(48, 6), 1);
					setOverlays(true, false);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 29: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					// Buttons 4, 6 and 8 are type 0, so their keys stay pressed while the finger
					// rests on them and are released when it lifts or slides off. Button 5 fires
					// on release, and button 11 sits in the top-right corner.
					configureButton(4, Game.frameX(48, 0), Game.frameY(48, 0), Game.frameW(48, 0), Game.frameH(48, 0), 0);
					configureButton(6, Game.frameX(48, 1), Game.frameY(48, 1), Game.frameW(48, 1), Game.frameH(48, 1), 0);
					configureButton(5, Game.frameX(48, 4), Game.frameY(48, 4), Game.frameW(48, 4), Game.frameH(48, 4), 1);
					configureButton(8, Game.frameX(48, 2), Game.frameY(48, 2), Game.frameW(48, 2), Game.frameH(48, 2), 0);
					configureButton(11, 590, 0, 50, 50, 1);
					setOverlays(true, false);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					// Once the final view is shown, hideHud turns button 5 into a full-screen tap
					// target and removes button 6. Otherwise both return to their page 48 frames.
					if (Game.showFinal) {
						if (Game.hideHud) {
							setButtonRect(5, 0, 0, 640, 360);
							setButtonRect(6, 0, 0, 0, 0);
						} else {
							setButtonRect(5, Game.frameX(48, 4), Game.frameY(48, 4), Game.frameW(48, 4), Game.frameH(48, 4));
							setButtonRect(6, Game.frameX(48, 1), Game.frameY(48, 1), Game.frameW(48, 1), Game.frameH(48, 1));
						}
					}

					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 30: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					setOverlays(true, false);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 32: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					short[] frame = Game.pages[34][2];

					short h = frame[9];
					short w = frame[10];

					// Unlike the other list scenes, this one lays out every unit without the
					// Game.visibleCount cap.
					layoutHitBoxes(Game.itemCount2, frame[2], frame[3], frame[6], h, 0, (h + w), '5');
					setOverlays(false, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 33: {
				if (this.sceneChanged) {
					this.needsRedraw = false;

					short[] frame = Game.pages[35][2];

					short h = frame[9];
					short w = frame[10];
					short x = frame[6];
					short y = frame[2];
					short x0 = frame[3];

					layoutHitBoxes(Game.itemCount2 < Game.visibleCount ? Game.itemCount2 : Game.visibleCount, y, x0, x, h, 0, (h + w), '5');
					setOverlays(false, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					processPointer();
					hitTestPointer();
				}

				break;
			}

			case 34: {
				if (this.sceneChanged) {
					this.needsRedraw = false;
					configureButton(6, 0, 0, 0, 0, 1);
					configureButton(4, 0, 0, 0, 0, 1);
					setOverlays(false, true);
					updateShortcutButtons();
					updateShortcutButtons();
				}

				if (this.delay < 0) {
					// Same arrow handling as scene 7, positioned from page 38 rows 4 and 5.
					int h = Game.buttonSprites[6].getFrameHeight(60) + 30;
					int w = Game.buttonSprites[6].getFrameWidth(60) + 30;

					short upX = Game.pages[38][4][2];
					short upY = Game.pages[38][4][3];
					short downX = Game.pages[38][5][2];
					short downY = Game.pages[38][5][3];

					int[] topRect = { upX - (w >> 1), upY - (h >> 1), w, h, };
					int[] bottomRect = { downX - (w >> 1), downY - (h >> 1), w, h, };

					StageManager.setValue(38, 4, 7, 45);
					StageManager.setValue(38, 5, 7, 43);

					if (Game.inside(topRect)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						setButtonRect(4, topRect[0], topRect[1], topRect[2], topRect[3]);
						StageManager.setValue(38, 4, 7, 157);
					} else if (Game.inside(bottomRect)
						&& (Game.isHeld(0) || Game.isDown(0))) {
						setButtonRect(6, bottomRect[0], bottomRect[1], bottomRect[2], bottomRect[3]);
						StageManager.setValue(38, 5, 7, 156);
					}

					processPointer();
					hitTestPointer();
				}

				break;
			}
		}
	}

	// Marks the button with this key code for release on the next tick
	private void queueKeyPress(int key) {
		// Only the first row with a matching key is flagged, and a key found on no row queues
		// nothing. Key '8', for example, flags row 8.
		for (int idx = 0; idx < 15; idx++) {
			if (buttons[idx][4] == key) {
				releasePending = true;
				pressedKeys[idx] = true;
				return;
			}
		}
	}

	// Disables a button
	private void resetButtonState(int idx) {
		// Only the state column changes, so the button keeps its rect and type for a later
		// configureButton.
		buttons[idx][5] = 0;
	}

	/**
	 * Places a button, enables it and sets its type
	 * (0 press/release, 1 fires on release, 2 fires on press).
	 */
	private void configureButton(int idx, int x, int y, int w, int h, int flag) {
		// The holdTicks column is left as it was, which after a scene change is 0.
		buttons[idx][0] = x;
		buttons[idx][1] = y;
		buttons[idx][2] = w;
		buttons[idx][3] = h;
		buttons[idx][5] = 1;
		buttons[idx][6] = flag;
	}

	/**
	 * Sends key events for the buttons under the stored pointer. Buttons are scanned from index 14
	 * down, and the first hit claims the pointer, so the shortcuts at 12 and 13 win over a
	 * full-screen button 5. Rect bounds are inclusive on all four edges.
	 */
	private void processPointer() {
		int x = pointerX;
		int y = pointerY;
		int state = pointerState;

		int py = y;
		int px = x;

		// The focus highlight lasts for one call: setFocus sets the timer to 1, and the next call
		// ends it even when no pointer event is pending.
		if (focusTimer > 0) {
			focusTimer--;

			if (focusTimer == 0) {
				focusIndex = -1;
			}
		}

		if (state == -1) {
			return;
		}

		boolean hit = false;

		for (int idx = buttons.length - 1; idx >= 0; idx--) {
			int type = buttons[idx][6];
			boolean active = buttons[idx][5] > 0;

			if (active) {
				switch (type) {
					default:
						continue;
					case 0:
						// Outside scene 8, a type-0 key is pressed once when the pointer enters,
						// with state 2 guarding against repeats. It is released when the finger
						// lifts inside or when a later event falls outside the rect.
						if (Game.cameraY != 8) {
							if (!hit && px >= buttons[idx][0]
								&& px <= buttons[idx][0] + buttons[idx][2]
								&& py >= buttons[idx][1]
								&& py <= buttons[idx][1] + buttons[idx][3]) {
								hit = true;

								if (state == 1) {
									int key = buttons[idx][4];
									engine.keyReleased(key);
									// Setting state to -1 does not end the loop. The remaining
									// buttons see hit already true and drop to state 1, and any
									// type-0 button still in state 2 is released.
									state = -1;
									buttons[idx][5] = 1;
									resetPointer();
									break;
								}

								if (state == 2 || state == 0) {
									if (buttons[idx][5] != 2) {
										int key = buttons[idx][4];
										engine.keyPressed(key);
									}
									setFocus(idx);
									buttons[idx][5] = 2;
								}
							} else {
								if (buttons[idx][5] == 2) {
									int key = buttons[idx][4];
									engine.keyReleased(key);
								}

								buttons[idx][5] = 1;
							}

							break;
						}

						// Scene 8: dragging inside the button scrolls the input index
						if (!hit && px >= buttons[idx][0]
							&& px <= buttons[idx][0] + buttons[idx][2]
							&& py >= buttons[idx][1]
							&& py <= buttons[idx][1] + buttons[idx][3]) {
							hit = true;

							if (state == 1) {
								state = -1;
								dragDelta = 0;
								dragAnchor = -1;
								resetPointer();
								break;
							}

							// In scene 8, a type-0 button is a drag strip. Down records the anchor
							// y, and each later tick in the move state adds the offset from the
							// anchor to textPos. For example, anchor 100 with the pointer at
							// 130 adds 30 on every such tick until the next event.
							if (state == 2) {
								dragAnchor = pointerY;
								break;
							}

							if (state == 0) {
								if (dragAnchor != -1) {
									dragDelta = pointerY - dragAnchor;
								}

								Game.textPos += dragDelta;
							}
						}

						break;
					case 1:
						if (!hit && px >= buttons[idx][0]
							&& px <= buttons[idx][0] + buttons[idx][2]
							&& py >= buttons[idx][1]
							&& py <= buttons[idx][1] + buttons[idx][3]) {
							hit = true;

							// Type 1 fires on a release inside the rect, wherever the press began.
							// Without holdTicks the key is pressed now and released next tick;
							// with holdTicks the press waits for the hold.
							if (state == 1) {
								if (buttons[idx][7] > 0) {
									holdActive = true;
									holdMode = 1;
									holdTimer = buttons[idx][7];
									holdIndex = idx;
									holdValue = 1;
									holdFlags = (0x1 | 0x2 | 0x4);
								} else {
									int key = buttons[idx][4];
									engine.keyPressed(key);
									resetPointer();
									buttons[idx][5] = 1;
									queueKeyPress(buttons[idx][4]);
									setFocus(idx);
								}
							} else if (state == 2 || state == 0) {
								setFocus(idx);
								buttons[idx][5] = 2;
							}
						} else {
							buttons[idx][5] = 1;
						}

						break;
					case 2:
						if (!hit && px >= buttons[idx][0]
							&& px <= buttons[idx][0] + buttons[idx][2]
							&& py >= buttons[idx][1]
							&& py <= buttons[idx][1] + buttons[idx][3]) {
							hit = true;

							// Type 2 fires on the down itself. The block below then marks it state
							// 2, which stays until a later pointer event falls outside it.
							if (state == 2) {
								if (buttons[idx][7] > 0) {
									holdActive = true;
									holdMode = 1;
									holdTimer = buttons[idx][7];
									holdIndex = idx;
									holdValue = 1;
									holdFlags = (0x1 | 0x2 | 0x4);
								} else {
									int key = buttons[idx][4];
									engine.keyPressed(key);
									resetPointer();
									queueKeyPress(buttons[idx][4]);
									buttons[idx][5] = 1;
								}
							}

							if (state == 2 || state == 0) {
								setFocus(idx);
								buttons[idx][5] = 2;
							}
						} else {
							buttons[idx][5] = 1;
						}

						break;
				}
			}
		}
	}

	/**
	 * A button counts as active while pressed, or for one button pass after a tap through the
	 * focus timer.
	 */
	public boolean isButtonActive(int idx)
	{
		if (buttons[idx][5] == 2)
			return true;

		if (idx == focusIndex && buttons[idx][5] == 1 && focusTimer > 0)
			return true;

		return false;
	}

	private void setButtonRect(int idx, int x, int y, int w, int h) {
		buttons[idx][0] = x;
		buttons[idx][1] = y;
		buttons[idx][2] = w;
		buttons[idx][3] = h;
	}

	private void setFocus(int idx)
	{
		focusIndex = idx;
		focusTimer = 1;
	}

	/**
	 * layoutHitBoxes calls this before adding rows, and so does every scene change, so scenes
	 * without a list have no rows.
	 */
	private void resetHitList() {
		hitCount = 0;
		hitIndex = -1;
		hitCursor = 0;
	}

	/**
	 * Rows beyond 20 are dropped by addHit. Each row stores key 53, the character code of '5', so
	 * a row tap sends the same key as button 5.
	 */
	private void layoutHitBoxes(
		int count,
		int staticX,
		int startY,
		int width,
		int height,
		int offset,
		int rowHeight,
		int keyCode
	)
	{
		resetHitList();

		int x = staticX;
		int y = startY;

		// One list row per entry, stacked vertically
		for (int i = 0; i < count; i++) {
			int flags = Game.cellFlags[i] & 0x80000000;
			addHit(x, y, width, height, 53);
			y += rowHeight;
		}

		hitIndex = -1;
	}

	private void addHit(int x, int y, int w, int h, int key) {
		// Entries past the twentieth are ignored without any signal.
		if (hitCount < 20) {
			int base = hitCount * 5;

			hitRects[base] = x;
			hitRects[base + 1] = y;
			hitRects[base + 2] = w;
			hitRects[base + 3] = h;
			hitRects[base + 4] = key;

			hitCount++;
		}
	}

	private int hitTestPointer() {
		return hitTest(pointerX, pointerY, pointerState);
	}

	// Returns the list row under the pointer, or -1
	private int hitTest(int x, int y, int state) {
		if (state == -1) {
			return -1;
		}

		int found = -1;
		int base = 0;

		for (int i = 0; i < hitCount; i++) {
			int hx = hitRects[base];
			int hy = hitRects[base + 1];
			int hw = hitRects[base + 2];
			int hh = hitRects[base + 3];

			base += 5;

			// Right and bottom edges are exclusive here, unlike processPointer's inclusive test.
			if (x >= hx && y >= hy && x < hx + hw && y < hy + hh) {
				// A row whose Game.cellFlags entry, offset by menuPage, has the top bit set is not
				// returned as a target. The search still stops at it, so no lower row is tried.
				int flags = Game.cellFlags[i + Game.menuPage]
					& 0x80000000;

				if (flags != Integer.MIN_VALUE) {
					found = i;
				}

				break;
			}
		}

		if (found >= 0) {
			switch (state) {
				case 0:
				case 2:
					hitIndex = found;
					// The row index is relative to the visible list, so Game.menuPage is added
					// to get the selected entry.
					Game.cursor = found + Game.menuPage;
					break;

				case 1:
					// A release selects only if it lands on the row that got the down; otherwise
					// the pointer is cleared. The second inside test is strict on all four edges.
					if (hitIndex == found) {
						int hx = hitRects[found * 5];
						int hy = hitRects[found * 5 + 1];
						int hw = hitRects[found * 5 + 2];
						int hh = hitRects[found * 5 + 3];

						if (pointerX > hx
							&& pointerY > hy
							&& pointerX < hx + hw
							&& pointerY < hy + hh) {
							int key = hitRects[found * 5 + 4];
							engine.keyPressed(key);
							queueKeyPress(hitRects[found * 5 + 4]);
						}
					} else {
						resetPointer();
					}

					break;

				default:
					return found;
			}

			// Any down, move or release over an enabled row requests a redraw through
			// Game.needsRedraw2.
			Game.needsRedraw2 = true;
		} else if (hitIndex >= 0) {
			hitIndex = found;
		}

		return found;
	}

	/**
	 * Places or disables the two shortcut buttons, rows 12 and 13 with keys -6 and -7, according
	 * to the showTop and showBottom flags.
	 */
	private void updateShortcutButtons() {
		if (showTop) {
			switch (Game.cameraY) {
				case 28:
				case 29:
				case 30: {
					int w = Game.frameW(48, 6);
					int h = Game.frameH(48, 6);

					configureButton(12, Game.frameX(48, 6), Game.frameY(48, 6), w, h, 1);
					break;
				}

				default:
					// Outside scenes 28 to 30, the top shortcut is a fixed 75x75 square at the
					// bottom-left of the screen (under the left soft key); the other shortcut sits
					// at the bottom-right.
					configureButton(12, 0, Game.getScreenHeight() - 75, 75, 75, 1);
					break;
			}
		} else {
			resetButtonState(12);
		}

		if (showBottom) {
			// A 75 by 75 square in the bottom-right corner: on a 640 by 360 screen it spans x 565
			// to 640 and y 285 to 360.
			configureButton(13, Game.getScreenWidth() - 75, Game.getScreenHeight() - 75, 75, 75, 1);
		} else {
			resetButtonState(13);
		}
	}

	/** Show/hide the two corner shortcut buttons. */
	private void setOverlays(boolean top, boolean bottom)
	{
		showTop = top;
		showBottom = bottom;
	}

	/**
	 * Returns a new two-element array holding the coordinates unchanged.
	 */
	private static int[] makePoint(int x, int y) {
		int[] point = { x, y, };
		return point;
	}

	// ── Singleton ─────────────────────────────────────────────────────────────
	private static ControlOverlay instance = null;

	/**
	 * Creates the overlay on the first call; later calls return that instance and ignore their
	 * argument.
	 */
	public static ControlOverlay getInstance(Game canvas) {
		if (instance == null)
			instance = new ControlOverlay(canvas);
		return instance;
	}

}
