/*
 * Runs the race modes as static helpers over shared Game state. setupRaceByMode picks a setup
 * routine by Game.gameMode that places the actors and loads the counters, per-frame ticks then
 * advance timers, write the player's rank into carId and set Game.boardDirty once the race is
 * over, and drawModeHud draws the HUD for the same mode. A step sequence runs beside this:
 * goToScreen stores the step in timerA and its op code (column 0 of that row in Layout table 41)
 * in timerB, then runs an entry action; updateScreenTick runs the per-frame action for timerB,
 * handleInput draws for it, and most per-frame actions end with goToScreen(timerA + 1). The
 * remaining methods sample per-row sprite pixels, award points, count statistics and map keys.
 */
import javax.microedition.lcdui.Graphics;

public class RaceLogic {

	/**
	 * Each setup method negates its lateral base offset when this returns false, which swaps the
	 * sides that even and odd grid slots start on.
	 */
	public static boolean isReversed(int level) {
		return GameData.getRecordField(20, level, 7) == 1;
	}

	/**
	 * findCurrentTier moves Game.timerBase forward as it searches, so each call here can start
	 * further on; the value returned is column 8 of the row found by the last call, the points
	 * threshold handleResultKeys compares with availPoints, or -1 when the search runs past the
	 * last row.
	 */
	public static int getCurrentTierValue() {
		if (findCurrentTier() < Game.rowData.length && findCurrentTier() != -1)
			return Game.rowData[findCurrentTier()][8];
		return -1;
	}

	static int getRecordFieldA(int level) {
		return GameData.getRecordField(19, level, 5);
	}

	static void idleStepA() {
	}

	/**
	 * Condition op 1 for checkCondition: the player's speed must be at least the threshold
	 * converted by Game.toKmh, with the result flipped when invert is set, and the key test below
	 * must also pass.
	 */
	static boolean isRankReached(int layout, boolean invert) {
		int threshold = Game.toKmh(layout);
		int reached = (Game.player.speed >= threshold) ? 1 : 0;
		// Inversion turns 1 into 0 and 0 into 1, so with invert set the condition reads as speed
		// below the threshold.
		reached = (invert) ? ((reached == 0) ? 1 : 0) : reached;
		boolean canPlay;
		// The speed check also needs a key of pairH held (Screen.isKeyDown).
		if ((canPlay = Screen.isKeyDown(Game.keysDown)) && (reached != 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Per-frame action for op 188. Fields 5, 6 and 7 of the current step give the condition op,
	 * its threshold and the invert flag; timerC was loaded from field 8 by handleAfterEvent on
	 * entry. With timerC at 3000 and a frame delta of 50, the condition has 60 frames to pass.
	 */
	static void updateCountdown() {
		Game.timerC -= Engine.frameDelta;
		int op = Layout.getValue(41, Game.timerA, 5);
		int layout = Layout.getValue(41, Game.timerA, 6);
		boolean invert = Layout.isFlagSet(41, Game.timerA, 7);

		// Passing the condition while time remains moves straight to the next step; once timerC is
		// 0 or less, endRound runs each frame, waits for the confirm key and reloads timerC from
		// field 8, which gives the condition another period.
		if (Game.timerC > 0) {
			if (checkCondition(op, layout, invert)) {
				goToScreen(Game.timerA + 1);
			}
		} else {
			endRound();
		}
	}

	/**
	 * Qualifying finishes earn the base bonus times the percentage from computeScoreMultiplier,
	 * divided by 100: in mode 1 only first place (carId 0) qualifies, in every other mode the
	 * first three do. Second place has a base of 2500, so with a multiplier of 120 the award is
	 * 2500 * 120 / 100 = 3000.
	 */
	static void awardRacePoints() {
		switch (Game.gameMode) {
		case 1:
			if (Game.player.carId == 0) {
				Game.pathCost[0][1] = getBaseBonus(Game.player.carId);
				Game.pathCost[0][1] = Game.pathCost[0][1]
						* computeScoreMultiplier(Game.gameMode,
								Game.player.carId, Game.cellRow, Game.cellCol)
						/ 100;
			}
			break;
		default:
			if (Game.player.carId < 3) {
				Game.pathCost[0][1] = getBaseBonus(Game.player.carId);
				Game.pathCost[0][1] = Game.pathCost[0][1]
						* computeScoreMultiplier(Game.gameMode,
								Game.player.carId, Game.cellRow, Game.cellCol)
						/ 100;
			}
			break;
		}
		// The award in pathCost[0][1] and Game.bannerEndMs are both added, and the total is
		// capped, so 998000 plus 3000 stores 999999.
		Game.availPoints += Game.pathCost[0][1];
		Game.availPoints += Game.bannerEndMs;
		if (Game.availPoints > 999999) {
			Game.availPoints = 999999;
		}
	}

	static int getRecordFieldB(int level) {
		return GameData.getRecordField(19, level, 6);
	}

	/**
	 * gearB comes from computeRankTier: 0 to 2 for the best target tier reached, 3 when none was
	 * reached.
	 */
	public static boolean isPlacedTop3() {
		return (Game.gearB < 3);
	}

	/**
	 * Per-frame action for op 192: timerC was loaded from field 5 by loadUN on entry, and the step
	 * ends on the first frame it falls below 0, so a timer at exactly 0 waits one more frame.
	 */
	static void updateTimerLimit() {
		Game.timerC -= Engine.frameDelta;
		if (Game.timerC < 0) {
			goToScreen(Game.timerA + 1);
		}

	}

	// Samples one pixel of module 0 in every palette of the sprite
	static void loadTileGraphics(int index, Sprite sprite) {
		// Runs once per index; the result stays cached in abRows[index]. When column 0 of the row
		// is 2569 the last palette is left out of the count.
		if (Game.abRows[index] == null) {
			int id = ((Game.rowData[index][0] == 2569) ? 1 : 0);
			int count = sprite.getPaletteCount() - 0 - id;
			Game.abRows[index] = new int[count];
			int charPosX = 0, charPosY = 0, collisionIndex = 0;

			// Takes the position of the first module with id 4 in frame 0; if there is none the
			// position stays 0, 0.
			int jv = sprite.getFrameModuleCount(0);
			for (int j = 0; j < jv; j++) {
				if (sprite.getFrameModuleId(0, j) == 4) {
					charPosX = sprite.getFrameModuleX(0, j);
					charPosY = sprite.getFrameModuleY(0, j);
					break;
				}
			}
			int imageDataWidth = sprite.getModuleWidth(0);
			sprite.getModuleHeight(0);
			sprite.getModuleOffsetX(0);
			sprite.getModuleOffsetY(0);

			// Subtracting the module offset turns the frame position into a position inside the
			// module's own pixels, and row * width + column gives the array index: position (5, 3)
			// with offset (1, 1) and width 16 gives (3 - 1) * 16 + (5 - 1) = 36.
			charPosX = charPosX - sprite.getModuleOffsetX(0);
			charPosY = charPosY - sprite.getModuleOffsetY(0);

			collisionIndex = charPosY * imageDataWidth + charPosX;
			// getModulePixels is asked for module 0 with each palette in turn, so each cached
			// entry is the same pixel drawn in a different palette.
			for (int o = 0; o < count; o++) {
				int item;
				item = sprite.getModulePixels(0, o)[collisionIndex];
				Game.abRows[index][o] = item;
			}

		}

	}

	/**
	 * HUD for mode 9. rank is gearB - 1 clamped to 0..2, so it points at the next better tier:
	 * with no tier reached (gearB 3) gearA is shown against tier 2's target, with tier 2 reached
	 * against tier 1's, and from tier 1 up against tier 0's.
	 */
	public static void drawRankHud() {
		int rank = Game.gearB - 1;
		if (rank > 2)
			rank = 2;
		else if (rank < 0) {
			rank = 0;
		}
		int time = Util.lookupStat(Game.currentLayer, 9, rank);
		// Game.textBuffer is shared scratch space, so it is emptied before each value is built.
		Game.textBuffer.delete(0, Game.textBuffer.length());
		Game.appendNumber(Game.textBuffer, Game.gearA);

		Game.textBuffer.append('/');
		Game.appendNumber(Game.textBuffer, time);

		// The count and the rank icon (element 59 + rank) are drawn only while rightEnabled is
		// set; the time left from gearC is drawn in every case.
		if (Game.rightEnabled) {
			Game.drawTextElement(Game.textBuffer, 39, 62);

			Layout.clearSpriteState(39, 66);

			Layout.clearSpriteState(39, 59 + rank);
		}
		Util.flushDisplay();

		Layout.clearSpriteState(39, 64);

		Game.textBuffer.delete(0, Game.textBuffer.length());
		Util.appendTime(Game.textBuffer, Game.gearC, 10);

		Game.drawTextElementAt(Game.textBuffer, 39, 65, 0, 0);
		MathUtil.resetClip();
	}

	/**
	 * Works on the powerTimer, phase2 and frozen fields that setupStandardRace resets. The race
	 * ends when the player's lap passes Game.cellCost; stopping sounds and cancelEntry(13) happen
	 * only on the first such frame because boardDirty is tested first.
	 */
	public static void updateRaceTick() {
		if (Game.player.lap > Game.cellCost) {
			if (!Game.boardDirty) {
				Screen.stopAllSounds();
				Game.cancelEntry(13);
			}

			Game.boardDirty = true;
		}
		if (!Game.boardDirty) {
			Game.accumulatedTime += Game.frameDelta;
			if (Game.player.phase != 1) {
				Game.bannerTime += Engine.frameDelta;
			}
			for (int j = 0; j < Game.actors.length; j++) {
				// Cars other than the one in last position (carId actors.length - 1) run
				// powerTimer down while frozen. The test timer <= 5000 with timer + frameDelta >
				// 5000 is true on the single frame the timer crosses 5000: from 5030 with a delta
				// of 50 it reaches 4980 and fires once.
				if (Game.actors[j].carId < Game.actors.length - 1
						&& Game.actors[j].frozen) {
					Game.actors[j].powerTimer -= Engine.frameDelta;
					if ((Game.actors[j].mode == 0)
							&& (Game.actors[j].powerTimer <= 5000)
							&& ((Game.actors[j].powerTimer + Engine.frameDelta) > 5000)) {
						Game.cancelEntry(29);
					}
					if (Game.actors[j].powerTimer <= 0) {
						Game.actors[j].frozen = false;
						Game.actors[j].powerTimer = 0;
						// When the freeze runs out the car gets event 16 with its current speed,
						// and for an actor whose mode is 0 string 1206 is queued and cursorCol
						// goes back to 0.
						Game.actors[j].onEvent(null, 16, Game.actors[j].speed, false);
						if (Game.actors[j].mode == 0) {
							Game.loadEntry(Game.getString(1206), 39, 119, 6);
							Game.cursorCol = 0;
						}
					}

				}

				// The car in last position keeps a 10000 ms phase2 countdown running; when it
				// expires the countdown restarts and that car is frozen for 30000 ms. Other cars
				// count phase2 down only once it is already below 10000, and refill it to 10000 at
				// zero.
				if ((!Game.actors[j].frozen)
						&& ((Game.actors[j].carId == Game.actors.length - 1) || (Game.actors[j].phase2 < 10000))) {

					Game.actors[j].phase2 -= Engine.frameDelta;
					if ((Game.actors[j].mode == 0)
							&& (Game.actors[j].phase2 <= 5000)
							&& ((Game.actors[j].phase2 + Engine.frameDelta) > 5000)) {
						Game.cancelEntry(29);
					}
					if (Game.actors[j].phase2 <= 0) {
						Game.actors[j].phase2 = 10000;

						if (Game.actors[j].carId == Game.actors.length - 1) {
							if (Game.actors[j].mode == 0) {
								Game.cancelEntry(29);
							}
							Game.actors[j].frozen = true;
							Game.actors[j].powerTimer = 30000;
						}

					}
				}

			}
			// While the player is frozen cursorCol tracks colIndex, which is what isQueuedEnd
			// (condition op 4) tests.
			if (Game.player.frozen)
				Game.cursorCol = Game.colIndex;
		}
		Game.cursorX = 0;
	}

	/**
	 * Holds the step at the end of updateCountdown: isBusy stays set until confirm is pressed, and
	 * is then cleared unless isFinished is set. Reloading timerC from field 8 restarts the
	 * countdown.
	 */
	static void endRound() {
		Game.isBusy = true;
		if (Screen.isKeyPressed(Game.KEYS_CONFIRM)) {
			Game.cancelEntry(8);
			if (!Game.isFinished) {
				Game.isBusy = false;
			}
			Game.timerC = Layout.getValue(41, Game.timerA, 8);
		}
	}

	/**
	 * Two passes move Game.timerBase forward, and nothing here moves it back. The first jumps past
	 * the last row at or after timerBase whose cellState is 1; the second moves to the last later
	 * row, from timerBase + 1, whose column 8 threshold availPoints has reached. With five rows,
	 * timerBase 0, cellState[1] == 1, thresholds 400 and 900 in rows 3 and 4 and 500 points,
	 * timerBase becomes 2, then 3, and 3 is returned.
	 */
	public static int findCurrentTier() {
		int j;
		int k = -1;

		for (j = Game.timerBase; j < Game.rowData.length; j++) {
			if (Game.cellState[j] == 1) {
				k = j;
			}
		}

		if (k != -1) {
			Game.timerBase = k + 1;
		}

		for (j = Game.timerBase + 1; j < Game.rowData.length; j++) {
			if (Game.availPoints >= Game.rowData[j][8]) {
				Game.timerBase = j;
			}
		}

		if (Game.timerBase < Game.rowData.length) {
			return Game.timerBase;
		}
		return -1;
	}

	/**
	 * Entry action for op 191; with isFinished false, the confirm handlers in endRound,
	 * advanceAfterPrompt, handleAdsOrNext and updateSubmission clear isBusy again.
	 */
	static void clearPauseRequest() {
		Game.isFinished = false;
	}

	static void advanceLevelIndex() {
		goToScreen(Game.timerA + 1);
	}

	static final int getRandomSeed() {
		return GameData.getProgressPercent();
	}

	/**
	 * Entry action for op 193: stores field 5 of the current step in abCubeCount.
	 */
	static void loadTargetValue() {
		Game.abCubeCount = Layout.getValue(41, Game.timerA, 5);
	}

	/**
	 * Runs on the elimination state setupLapRace loads: cursorCol2 starts at the actor count and
	 * drops by one each time cursorRow2, the interval timer, runs out; the race ends once
	 * cursorCol2 is 1 or the player drops.
	 */
	static void updateLapCountdown() {

		if (Game.cursorCol2 == 1) {
			if (!Game.boardDirty) {
				Screen.stopAllSounds();
				Game.cancelEntry(13);
			}
			Game.boardDirty = true;
		}
		if (!Game.boardDirty) {
			// Fires cancelEntry(29) once, on the frame cursorRow2 crosses 5000.
			Game.cursorRow2 -= Engine.frameDelta;
			if ((Game.cursorRow2 <= 5000)
					&& ((Game.cursorRow2 + Engine.frameDelta) > 5000)) {
				Game.cancelEntry(29);
			}
			if (Game.focusIndex2 > 0) {
				Game.focusIndex2 -= Engine.frameDelta;
			}
			// On expiry the actor at array index cursorCol2 (after the decrement) drops out: if it
			// is the player the race ends and menuCount becomes 2379, otherwise it is set inactive
			// and menuCount 2378 lets drawLapCount show the drop. With four actors cursorCol2
			// starts at 4, so the first expiry looks at actors[3].
			if (Game.cursorRow2 < 0) {
				Game.cursorCol2--;
				if (Game.actors[Game.cursorCol2] == Game.player) {
					Game.menuCount = 2379;
					if (!Game.boardDirty) {
						Screen.stopAllSounds();
						Game.cancelEntry(13);
					}
					Game.boardDirty = true;

				} else {
					Game.menuCount = 2378;
					Game.actors[Game.cursorCol2].active = false;
				}
				// The next interval is getRecordFieldI, one less than field 6 of record table 22;
				// menuIndex2 keeps the banner up for 3000 ms, or is -1 when the race just ended
				// with the player in the first three.
				Game.cursorRow2 = getRecordFieldI(Game.currentLayer) - 1;
				if (Game.boardDirty && isInFirstThree()) {
					Game.menuIndex2 = -1;
				} else {
					Game.menuIndex2 = 3000;
				}
			}

			// Field 8 of element 9 on page 39 is set while the time left is under getTimeLimit,
			// the same range in which drawRaceHud blinks the timer.
			if (Game.cursorRow2 < getTimeLimit(Game.currentLayer)) {
				Layout.setValue(39, 9, 8, 1);
			} else {
				Layout.setValue(39, 9, 8, 0);
			}

			Game.accumulatedTime += Game.frameDelta;
			if (Game.player.phase != 1) {
				Game.bannerTime += Engine.frameDelta;
			}
		}
		// menuIndex2 keeps counting down after the race ends, so the last banner still times out.
		if (Game.menuIndex2 > 0) {
			Game.menuIndex2 -= Engine.frameDelta;
		}
	}

	public static int getAltRecordFieldA(int level) {
		return GameData.getRecordField(20, level, 5);
	}

	/**
	 * Needs initTrackSurface to have sized Game.trackSurface first; column 3 of each row selects
	 * the button sprite whose pixels are taken. clearTierArrays drops the result.
	 */
	static void loadTierSprites() {
		for (int level = 0; level < Game.rowData.length; ++level) {
			int spriteID = Game.rowData[level][3];

			Game.trackSurface[level] = Game.buttonSprites[spriteID].extractPixels(1, null, 0, 10);
		}
	}

	static void advanceToNextStateA() {
		goToScreen(Game.timerA + 1);
	}

	static int getRecordFieldC(int level) {
		return GameData.getRecordField(19, level, 7);
	}

	static final void drawLapCount() {
		// Drawn only after a racer other than the player dropped (menuCount 2378); the %d in
		// string 2378 becomes cursorCol2 + 1, so with cursorCol2 at 2 it reads 3.
		if (Game.menuCount == 2378) {
			Game.drawPageElement(39, 57, 0, 0);
			Game.drawStringElement(Util.joinStrings(Game.getString(2378), "%d",
					"" + (Game.cursorCol2 + 1)), 39, 56, 0, 0);

		}
	}

	static int getRecordFieldD(int index) {
		return GameData.getRecordField(21, index, 5);
	}

	static void idleStepB() {
	}

	/**
	 * Drawing for op 185: the message index is field 5 of the current step; showScriptDialogB does
	 * the same with field 7 for op 184.
	 */
	static void showScriptDialogA() {
		showMessageScreen(Layout.getValue(41, Game.timerA, 5));
	}

	/**
	 * HUD body for mode 3: bannerTime with time style 10 and, once the player has left phase 1,
	 * bannerHeight as a number.
	 */
	public static void drawResultText() {

		Layout.clearSpriteState(39, 44);
		Game.textBuffer.setLength(0);
		Util.appendTime(Game.textBuffer, Game.bannerTime, 10);
		Game.drawTextElementAt(Game.textBuffer, 39, 40, 0, 0);

		if (Game.player.phase != 1) {
			Layout.clearSpriteState(39, 43);
			Game.textBuffer.setLength(0);
			Game.appendNumber(Game.textBuffer, Game.bannerHeight);
			Game.drawTextElementAt(Game.textBuffer, 39, 41, 0, 0);
		}

		Util.flushDisplay();
		MathUtil.resetClip();
	}

	/**
	 * HUD for mode 10. The loop finds the first rank whose target time is still at least
	 * bannerTime and shows its icon (11 + i) and target: with targets 30000, 40000 and 50000 and
	 * bannerTime 35000, rank 1 and 40000 are shown; past all three, none is.
	 */
	public static void drawBestTimes() {
		int i;
		int time;

		if (Game.player.phase != 1) {
			for (i = 0; i < 3; i++) {
				time = Util.lookupStat(Game.currentLayer, Game.gameMode, i);

				if (Game.bannerTime <= time) {
					Layout.clearSpriteState(39, 11 + i);
					Game.textBuffer.delete(0, Game.textBuffer.length());
					Util.appendTime(Game.textBuffer, time, 3);
					Game.drawTextElementAt(Game.textBuffer, 39, 14, 0, 0);
					break;
				}
			}

			Layout.clearSpriteState(39, 15);
			Layout.clearSpriteState(39, 16);

			// When GameData.isUcNegative(0) is false, bit 0x40 of the system clock toggles field 8
			// of element 17 every 64 ms, which blinks it; otherwise the field stays 0.
			if (!GameData.isUcNegative(0)) {
				if ((System.currentTimeMillis() & 0x40) != 0) {
					Layout.setValue(39, 17, 8, 0);
				} else {
					Layout.setValue(39, 17, 8, 1);
				}
			} else {
				Layout.setValue(39, 17, 8, 0);
			}
			Game.textBuffer.delete(0, Game.textBuffer.length());
			Util.appendTime(Game.textBuffer, Game.bannerTime, 11);
			Game.drawTextElementAt(Game.textBuffer, 39, 17, 0, 0);
			Util.flushDisplay();
		}
	}

	/**
	 * Grid start for mode 9. Each AI car i gets lateral offset base or -base by the parity of i
	 * and a last argument 512 lower than the car before; the player takes the slot after them.
	 * With four actors and base 100 when reversed, cars 0 to 2 get -100, 100, -100 with 0, -512,
	 * -1024, and the player (carId 3) gets 100 with -1536.
	 */
	public static void setupRaceLayout() {
		int x1, x2, z1, base;
		int directAux1 = 0;
		int directAux2 = 0;
		int iconIndex, i;

		x1 = 0;
		x2 = Game.wrapWidth - 1;
		z1 = 512;
		base = Game.iconCount / Game.iconType;
		if (!isReversed(Game.currentLayer)) {
			base = -base;
		}
		iconIndex = 0;
		directAux1 = base;
		directAux2 = -512;

		for (i = 0; i < (Game.actors.length - 1); i++) {
			Game.actors[i].resetStart(x1, x2, z1, (i % 2) == 0 ? -directAux1
					: directAux1, iconIndex);

			Game.actors[i].carId = i;
			Game.actors[i].playerIndex = i;
			iconIndex += directAux2;
		}

		Game.markerY = Game.player.carId = Game.actors.length - 1;
		Game.player.resetStart(x1, x2, z1, (Game.player.carId % 2) == 0 ? -directAux1
				: directAux1, iconIndex);

		Game.player.phase = 0;
		Game.player.speed = 0;
		// The player goes into the last actors slot, replacing the object there, so its carId
		// equals its array index like the AI cars.
		Game.actors[Game.actors.length - 1] = Game.player;
		Game.bannerTime = 0;
		// gearB 3 means no target tier yet; gearC is the time allowed, field cellLevel of record
		// table 8 times 1000, so 90 gives 90000 for updateRaceLoop to count down; gearA counts
		// hits and gearD is the segment updateOvertakes last checked.
		Game.gearB = 3;
		Game.gearC = GameData.getRecordField(8, Game.currentLayer,
				Game.cellLevel)
				* 1000;
		Game.gearA = 0;
		Game.gearD = 0;

	}

	/**
	 * Entry action for op 194: field 5 of the current step becomes the progress percent.
	 */
	static void applyScriptConfig() {
		GameData.setProgressPercent(Layout.getValue(41, Game.timerA, 5));
	}

	/**
	 * Drawing for the step sequence, called by drawModeHud in mode 7. Nothing is drawn while
	 * cameraZ or cameraY is 32. Once the race is over message 1183 replaces the step drawing;
	 * before that, the message setUVAndFlag chose is shown while isLocked is set.
	 */
	public static void handleInput() {

		if ((Game.cameraZ == 32) || (Game.cameraY == 32))
			return;

		Util.flushDisplay();
		if (Game.isVisible) {
			Screen.drawHud(-1, 113);
		}
		if (Game.boardDirty) {
			showMessageScreen(1183);
		} else {
			if (Game.isLocked) {
				Layout.clearSpriteState(39, 127);
				drawMessage(Game.currentLap, 39, 128, 0, 0);
			}

			// Of these ops only 184, 185, 188 and 189 draw anything; the other cases call empty
			// methods.
			switch (Game.timerB) {
			case 182:
				idleStepD();
				break;
			case 183:
				idleStepI();
				break;
			case 184:
				showScriptDialogB();
				break;
			case 185:
				showScriptDialogA();
				break;
			case 186:
				idleStepA();
				break;
			case 187:
				idleStepL();
				break;
			case 188:
				handleTimeUp();
				break;
			case 189:
				handleTimeUpB();
				break;
			case 190:
				idleStepK();
				break;
			case 191:
				idleStepJ();
				break;
			case 192:
				idleStepF();
				break;
			case 193:
				idleStepO();
				break;
			case 194:
				idleStepR();
				break;
			case 195:
				idleStepH();
				break;
			case 196:
				idleStepE();
				break;
			case 197:
				idleStepN();
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Per-frame action for op 182: clears the flag field 5 selects through setFlagsByIndex, then
	 * moves on; confirmAndAdvance (op 183) sets it instead.
	 */
	static void finishSubState() {
		int i;

		i = Layout.getValue(41, Game.timerA, 5);
		setFlagsByIndex(i, false);
		goToScreen(Game.timerA + 1);
	}

	static void advanceSubState() {
		goToScreen(Game.timerA + 1);
	}

	/**
	 * Entry action for op 185: marks the step busy and clears the message that handleInput shows
	 * while isLocked is set.
	 */
	static void resetSelection() {
		Game.isBusy = true;
		Game.isLocked = false;
		Game.currentLap = -1;
	}

	/**
	 * Walks ten 8-int records in Game.effectTable, record i starting at i * 8: slot 0 is the kind
	 * (0 skips the record, 2 plays a bannerSets animation, other values paint a sprite frame),
	 * slot 1 the sprite, slot 3 an x value, and slots 2 and 4 to 7 are passed on.
	 */
	static void paintRacers(Graphics g, int camera) {

		int b, anim, frame, w, h, x;
		for (int i = 0; i < 10; i++) {
			b = i * 8;
			if (Game.effectTable[b + 0] != 0) {
				int spr = Game.effectTable[b + 1];
				int anchor = Game.effectTable[b + 2];
				x = Game.effectTable[b + 3];
				anim = Game.effectTable[b + 4];
				frame = Game.effectTable[b + 5];
				w = Game.effectTable[b + 6];
				h = Game.effectTable[b + 7];

				// Integer division by 125: a stored 2500 draws at 20, and anything from -124 to
				// 124 at 0.
				x /= 125;

				if (Game.effectTable[b + 0] == 2) {

					Game.bannerSets[spr].paintAnimFrame(Game.graphics, 0, x, w, h, 0,
							anim, frame);

				} else {

					// Sprite 67 switches to palette 1 while sound is on and palette 0 while it is
					// off.
					if (spr == 67) {
						if (Game.soundOn) {
							Game.sprites[spr].setPalette(1);
						} else {
							Game.sprites[spr].setPalette(0);
						}
					}
					Game.sprites[spr].paintFrame(Game.graphics, anchor, x, w, h, 0);

				}

			}

		}

	}

	static int getRecordFieldE(int level) {
		return GameData.getRecordField(22, level, 5);
	}

	/**
	 * Drawing for op 188: once timerC has run out, while endRound waits for confirm, the message
	 * from field 9 is shown. The switch on field 5 calls an empty method for value 2.
	 */
	static void handleTimeUp() {
		if (Game.timerC <= 0) {
			int msgID = Layout.getValue(41, Game.timerA, 9);
			showMessageScreen(msgID);
		}
		switch (Layout.getValue(41, Game.timerA, 5)) {
		case 2:
			idleStepC();
			break;
		default:
			break;
		}

	}

	/**
	 * Grid start for mode 2, laid out as in setupRaceLayout, then the elimination state:
	 * cursorRow2 is one less than field 5 of record table 22, cursorCol2 the actor count, and
	 * menuIndex2 0 hides the drop banner.
	 */
	static void setupLapRace() {

		int x1, x2, z1, base;
		int directAux1 = 0;
		int directAux2 = 0;
		int iconIndex, i;

		x1 = 0;
		x2 = Game.wrapWidth - 1;
		z1 = 512;
		base = Game.iconCount / Game.iconType;
		if (!isReversed(Game.currentLayer)) {
			base = -base;
		}
		iconIndex = 0;
		directAux1 = base;
		directAux2 = -512;

		for (i = 0; i < (Game.actors.length - 1); i++) {
			Game.actors[i].resetStart(x1, x2, z1, (i % 2) == 0 ? -directAux1
					: directAux1, iconIndex);

			Game.actors[i].carId = i;
			Game.actors[i].playerIndex = i;
			iconIndex += directAux2;
		}

		Game.markerY = Game.player.carId = Game.actors.length - 1;
		Game.markerCount = Game.player.carId = Game.actors.length - 1;
		Game.player.resetStart(x1, x2, z1, (Game.player.carId % 2) == 0 ? -directAux1
				: directAux1, iconIndex);

		Game.player.phase = 0;
		Game.player.speed = 0;
		Game.actors[Game.actors.length - 1] = Game.player;
		Game.bannerTime = 0;
		Game.cursorRow2 = getRecordFieldE(Game.currentLayer) - 1;
		Game.cursorCol2 = Game.actors.length;
		Game.menuIndex2 = 0;

	}

	/**
	 * Step 30 clears isRunning; an index of 44 or more sets timerB to -1, which matches no case
	 * here or in updateScreenTick and handleInput, so the sequence stops. A step whose op is 192
	 * runs loadUN here, and updateTimerLimit then counts timerC down and calls goToScreen with the
	 * next step.
	 */
	static void goToScreen(int index) {
		Game.timerA = index;
		if (Game.timerA == 30) {
			Game.isRunning = false;
		}
		if (index >= 44) {
			Game.timerB = -1;
			return;
		}
		Game.timerB = Layout.getValue(41, index, 0);

		// Ops 182 and 183 have empty entry actions; the others load timerC, flags, messages or
		// positions from the step's fields.
		switch (Game.timerB) {
		case 182:
			idleStepS();
			break;
		case 183:
			idleStepP();
			break;
		case 184:
			enterStateInit();
			break;
		case 185:
			resetSelection();
			break;
		case 186:
			setUVAndFlag();
			break;
		case 187:
			resetUV();
			break;
		case 188:
			handleAfterEvent();
			break;
		case 189:
			loadUNAndDispatch();
			break;
		case 190:
			setPauseRequested();
			break;
		case 191:
			clearPauseRequest();
			break;
		case 192:
			loadUN();
			break;
		case 193:
			loadTargetValue();
			break;
		case 194:
			applyScriptConfig();
			break;
		case 195:
			setRetryFlag();
			break;
		case 196:
			updateRacerPositions();
			break;
		case 197:
			setRacerFromScript();
			break;
		default:
			break;
		}
	}

	/**
	 * initTrackSurface must run again before loadTierSprites can refill it.
	 */
	static void clearTierArrays() {

		Game.trackSurface = null;
	}

	public static boolean isFlagEight(int level) {
		return GameData.getRecordField(20, level, 8) == 1;
	}

	/**
	 * Entry action for op 190; while isFinished is true, confirm presses in the step handlers
	 * advance without clearing isBusy.
	 */
	static void setPauseRequested() {
		Game.isFinished = true;

	}

	/**
	 * Per-frame driver for the step sequence that setupTimeAttack starts at step 0. When the
	 * player's lap passes Game.cellCost the race is over, and a confirm press then sets isFull.
	 * Until then the clocks advance and the current op's action runs; many of these just call
	 * goToScreen(timerA + 1), so their step lasts one frame.
	 */
	public static void updateScreenTick() {
		if (Game.player.lap > Game.cellCost) {

			Game.boardDirty = true;
			if (Screen.isKeyPressed(Game.KEYS_CONFIRM)) {
				Game.cancelEntry(8);
				Game.isFull = true;
			}
		}
		if (!Game.boardDirty) {
			Game.accumulatedTime += Game.frameDelta;
			Game.bannerTime += Engine.frameDelta;
			switch (Game.timerB) {
			case 182:
				finishSubState();
				break;
			case 183:
				confirmAndAdvance();
				break;
			case 184:
				updateSubmission();
				break;
			case 185:
				handleAdsOrNext();
				break;
			case 186:
				advanceToNextStateA();
				break;
			case 187:
				advanceToNextStateE();
				break;
			case 188:
				updateCountdown();
				break;
			case 189:
				updateTimedInput();
				break;
			case 190:
				advanceSubState();
				break;
			case 191:
				advanceLevelIndex();
				break;
			case 192:
				updateTimerLimit();
				break;
			case 193:
				advanceToNextStateD();
				break;
			case 194:
				advanceToNextStateF();
				break;
			case 195:
				advanceToNextStateB();
				break;
			case 196:
				advanceToNextStateC();
				break;
			case 197:
				advanceToNextStateG();
				break;
			default:
				break;
			}

		}
	}

	static void advanceToNextStateB() {
		goToScreen(Game.timerA + 1);
	}

	/**
	 * Tests the condition op read from field 5 of a step, with field 6 as threshold and field 7 as
	 * invert; ops outside 0 to 6 give false.
	 */
	static boolean checkCondition(int latency, int layout, boolean invert) {
		boolean result = false;
		switch (latency) {
		case 0:
			result = checkRankAgainst(layout, invert);
			break;
		case 1:
			result = isRankReached(layout, invert);
			break;
		case 2:
			result = checkKeyRankAgainst(layout, invert);
			break;
		case 3:
			result = checkEndCondition(invert);
			break;
		case 4:
			result = isQueuedEnd(invert);
			break;
		case 5:
			result = isFinalLapReached(invert);
			break;
		case 6:
			result = checkOtherRacer(invert);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * HUD for mode 2: position as carId + 1 over cursorCol2, then the interval timer. The timer is
	 * drawn on every frame while cursorRow2 is at or above getTimeLimit, and below it only while
	 * bit 256 of the clock is set, which blinks it every 256 ms.
	 */
	static void drawRaceHud() {

		Util.flushDisplay();
		if (!Game.boardDirty) {

			Layout.clearSpriteState(39, 0);

			Game.textBuffer.delete(0, Game.textBuffer.length());
			Game.appendNumber(Game.textBuffer, Game.player.carId + 1);

			Game.textBuffer.append('/');
			Game.appendNumber(Game.textBuffer, Game.cursorCol2);

			Game.drawStringElement(Game.textBuffer + " " + Engine.getString(1208),
					39, 2, 0, 0);

			Game.drawPageElement(39, 58, 0, 0);

			int limit = getTimeLimit(Game.currentLayer);
			if (((Game.cursorRow2 < limit) && ((System.currentTimeMillis() & 256) != 0))
					|| (Game.cursorRow2 >= limit)) {

				Game.textBuffer.delete(0, Game.textBuffer.length());
				// cursorRow2 + 1000 is passed to appendTime, so 4999 ms left is passed as 5999.
				Util.appendTime(Game.textBuffer, Game.cursorRow2 + 1000, 2);
				Game.drawTextElementAt(Game.textBuffer, 39, 55, 0, 0);

				// When the player's carId equals cursorCol2 - 1, string 1218 is also drawn with
				// the time in place of %s0.
				if (Game.player.carId == Game.cursorCol2 - 1)
					Game.drawStringElementAt(Util.joinStrings(
							Game.getString(1218), "%s0",
							Game.textBuffer.toString()), 39, 3, 0, 0, 0);

			}

			MathUtil.resetClip();
		}
		if (Game.menuIndex2 > 0)
			drawLapCount();

		Util.flushDisplay();
	}

	/**
	 * HUD for mode 6: the time left to the rank 0 target, lookupStat(..., 0) minus bannerTime.
	 * With altPhase 0 a banner with a target in whole seconds is drawn for 1000 ms after
	 * bannerTime passes the rank 2 target, again for rank 1, and from the rank 0 target on it
	 * stays; a rank 2 target of 20000 shows 20 while bannerTime is 20000 to 20999.
	 */
	static void drawTargetTimes() {
		if (!Game.boardDirty) {

			Layout.clearSpriteState(39, 72);
			Game.textBuffer.setLength(0);
			Util.appendTime(
					Game.textBuffer,
					Util.lookupStat(Game.currentLayer, Game.gameMode, 0)
							- Game.bannerTime, 10);
			Game.drawTextElementAt(Game.textBuffer, 39, 71, 0, 0);

			int slot;
			if (Game.altPhase == 0) {

				if ((Game.bannerTime >= Util.lookupStat(
						Game.currentLayer, Game.gameMode, 2))
						&& (Game.bannerTime < (Util.lookupStat(
								Game.currentLayer, Game.gameMode, 2) + 1000))) {
					// The value from calcSlotValue(4), the slot setupEndlessRace prepares with
					// initSlot, is passed as the slot for the banner, its overlay and its text.
					slot = GameData.calcSlotValue(4);

					Game.drawPageElement(39, 67, slot, 0);
					if (Game.alertPending) {
						Game.drawPageElement(39, 68, slot, 0);

					}
					Game.drawStringElement(Util.joinStrings(Engine.getString(1210), "%s0", ""
							+ (Util.lookupStat(Game.currentLayer, Game.gameMode, 2) / 1000)),
							39, 69, slot, 0);

				} else if ((Game.bannerTime >= Util.lookupStat(
						Game.currentLayer, Game.gameMode, 1))
						&& (Game.bannerTime < (Util.lookupStat(
								Game.currentLayer, Game.gameMode, 1) + 1000))) {
					slot = GameData.calcSlotValue(4);

					Game.drawPageElement(39, 67, slot, 0);

					if (Game.alertPending) {
						Game.drawPageElement(39, 68, slot, 0);

					}
					Game.drawStringElement(Util.joinStrings(Engine.getString(1210), "%s0", ""
							+ (Util.lookupStat(Game.currentLayer, Game.gameMode, 1) / 1000)),
							39, 69, slot, 0);

				} else if (Game.bannerTime >= Util.lookupStat(
						Game.currentLayer, Game.gameMode, 0)) {
					slot = GameData.calcSlotValue(4);

					Game.drawPageElement(39, 67, slot, 0);

					if (Game.alertPending) {
						Game.drawPageElement(39, 68, slot, 0);

					}
					Game.drawStringElement(Util.joinStrings(Engine.getString(1210), "%s0", ""
							+ (Util.lookupStat(Game.currentLayer, Game.gameMode, 0) / 1000)),
							39, 69, slot, 0);
				}
			}

			Util.flushDisplay();
			MathUtil.resetClip();
		}
	}

	/**
	 * Returns 29 for 3, 4, 7 and 10 and 28 for every other value.
	 */
	static int getSlotWidth(int indexir) {
		int n = 28;
		switch (indexir) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
		case 9:
			n = 28;
			break;
		case 3:
		case 4:
		case 7:
		case 10:
			n = 29;
			break;
		default:
			break;
		}
		return n;
	}

	/**
	 * -1 sets all five flags to value, 0 to 4 set one each, and any other index changes nothing.
	 */
	static void setFlagsByIndex(int index, boolean value) {
		switch (index) {
		case -1:
			Game.autoPlay = value;
			Game.isEnabled = value;
			Game.isVisible = value;
			Game.autoScroll = value;
			Game.autoSave = value;
			break;
		case 0:
			Game.autoPlay = value;
			break;
		case 1:
			Game.isEnabled = value;
			break;
		case 2:
			Game.isVisible = value;
			break;
		case 3:
			Game.autoScroll = value;
			break;
		case 4:
			Game.autoSave = value;
			break;
		default:
			break;
		}
	}

	/**
	 * Reads record table 17, row 50, column 5 + carId, so first place reads column 5 and fourth
	 * place column 8.
	 */
	static int getRacerBonus() {
		return GameData.getRecordField(17, 50, 5 + Game.player.carId);
	}

	/**
	 * Ignores travel of 0 or less. requestEntry(31) is throttled: after it fires keyRepeat is 100
	 * and each later call takes a frame delta off until it reaches 0 again. travel accumulates in
	 * lineWidth; with thresholds 100 and 250 in abShorts, a total of 120 moves bannerIndex from 0
	 * to 1 and sets hasHint.
	 */
	static void addScore(int travel) {
		if (travel <= 0) {
			return;
		}
		if (Game.keyRepeat <= 0) {

			Game.keyRepeat = 100;
			Game.requestEntry(31, false);
		} else {
			Game.keyRepeat -= Engine.frameDelta;
		}
		Game.lineWidth += travel;
		// ui is bannerIndex clamped to the last threshold, so once bannerIndex runs past the end
		// every call at or over the last threshold advances it again.
		int ui = ((Game.bannerIndex < Game.abShorts.length) ? Game.bannerIndex
				: Game.abShorts.length - 1);
		if ((Game.lineWidth >= Game.abShorts[ui])
				&& (ui < Game.abShorts.length)) {
			Game.bannerIndex++;
			Game.hasHint = true;
		}
	}

	/**
	 * Condition op 0: the speed test of isRankReached without its key requirement.
	 */
	static boolean checkRankAgainst(int layout, boolean invert) {
		int threshold = Game.toKmh(layout);
		int reached = (Game.player.speed >= threshold) ? 1 : 0;
		reached = (invert) ? ((reached == 0) ? 1 : 0) : reached;
		if (reached != 0) {
			return true;
		}
		return false;
	}

	public static int getRecordFieldF(int level) {
		return GameData.getRecordField(20, level, 6);
	}

	/**
	 * Draws a frame: the base frame, sparks only while frameLocked, the alarm sprites, then
	 * Util.runFrame after the origin is reset to 0, 0. Each section is wrapped in markStart and
	 * accumulateTime with the same id (2, 6, 7).
	 */
	public static void saveGameData() {
		Util.doNothingInt(Game.frameDelta);
		Screen.drawFrame();
		if (Game.frameLocked) {
			Layout.markStart(2);
			Screen.drawSparks(Engine.graphics);
			Layout.accumulateTime(2);
		}
		Layout.markStart(6);
		GameData.dispatchAlarmSprites();
		Layout.accumulateTime(6);
		Screen.setOrigin(0, 0);

		Layout.markStart(7);
		Util.runFrame();
		Layout.accumulateTime(7);
	}

	static void showScriptDialogB() {
		showMessageScreen(Layout.getValue(41, Game.timerA, 7));
	}

	/**
	 * Entry action for op 192: loads the timer that updateTimerLimit counts down.
	 */
	static void loadUN() {
		Game.timerC = Layout.getValue(41, Game.timerA, 5);
	}

	/**
	 * Condition op 3: true while the player's phase is neither 0 nor 2, with invert flipping it;
	 * Engine.clearKeys runs on success, before the next step reads keys.
	 */
	static boolean checkEndCondition(boolean invert) {
		int reached = ((Game.player.phase != 2) && (Game.player.phase != 0)) ? 1
				: 0;
		reached = (invert) ? ((reached == 0) ? 1 : 0) : reached;
		if (reached != 0) {
			Engine.clearKeys();
			return true;
		}
		return false;
	}

	/**
	 * gearA is the hit count computeRankTier compares with the tier targets; incrementHitCount
	 * returns the value after adding one.
	 */
	public static int getHitCount() {

		return Game.gearA;
	}

	/**
	 * Decides whether the finish counts: mode 1 needs first place, mode 9 a target tier (gearB
	 * under 3), the rest the first three places. bannerWidth takes carId in every mode but 4,
	 * whose HUD drawTimerHud reads bannerWidth as the best rank that updateTimeAttackTick records.
	 */
	static boolean updateRaceStatus() {

		boolean result = false;

		switch (Game.gameMode) {
		case 1:
			if (Game.player.carId == 0) {
				result = true;
			}
			break;
		case 2:
			result = isInFirstThree();
			break;
		case 6:
			if (Game.player.carId < 3) {
				result = true;
			}
			break;
		case 9:
			result = isPlacedTop3();
			break;
		default:
			if (Game.player.carId < 3) {
				result = true;
			}
			break;
		}

		if (Game.gameMode != 4) {
			Game.bannerWidth = Game.player.carId;
		}
		return result;
	}

	/**
	 * Logs and returns field 11 of record table 19 for the mode, reading it twice.
	 */
	static int logModeTrace(int mode) {
		Game.log(" ********  k_gameEventTypeDef   19   mode  "
				+ mode
				+ "  EVENTTYPEDEF_RACERSCOUNT  "
				+ 11
				+ "   :  "
				+ GameData.getRecordField(19, mode, 11));
		return GameData.getRecordField(19, mode, 11);
	}

	public static int incrementHitCount() {
		return ++Game.gearA;
	}

	/**
	 * Only range and city are used: field city of record table 26, row range. awardRacePoints
	 * treats the result as a percentage.
	 */
	static int computeScoreMultiplier(int mode, int type, int range, int city) {
		int results = 0;

		results += GameData.getRecordField(26, range, city);

		return results;
	}

	// Marks slot objects ahead of the player, with a chance that grows with the number of racers in front
	static void updateOvertakes() {
		int startIndex;
		int startZ;

		int slotIndex;
		int slotBase;
		int type;
		int objectID;
		int targetIndex;
		int endIndex;
		int slotValue;
		int aheadCount;

		// Nothing to do in first place. The scan runs once per change of startZ, the segment 7
		// ahead wrapped by wrapWidth (segment 195 of 200 gives 2); gearD holds the last value.
		startIndex = Game.player.carId;
		if (startIndex <= 0) {
			return;
		}

		startZ = ((Game.player.segment + 7) % Game.wrapWidth);

		if (startZ != Game.gearD) {
			Game.gearD = startZ;
			aheadCount = 0;

			// Counts actors at array indexes below the player's carId whose segment is at or past
			// startZ.
			for (int num = 0; num < startIndex; num++)
				if (Game.actors[num].segment >= startZ)
					aheadCount++;

			// startZ's entries are iconTimer consecutive ints of sceneCosts from startZ *
			// iconTimer. An entry whose top nibble is 1 carries an object number in its low 16
			// bits that selects a 7-int record in frameTableB for the current layer and level.
			slotBase = startZ * Game.iconTimer;

			for (slotIndex = 0; slotIndex < Game.iconTimer; slotIndex++) {
				slotValue = Game.sceneCosts[slotBase + slotIndex];

				if (Util.getTopNibble(slotValue) == 1) {
					objectID = Util.getLow16(slotValue) * 7;

					type = Game.frameTableB[Game.currentLayer][Game.cellLevel][objectID
							+ 0];

					targetIndex = Game.frameTableB[Game.currentLayer][Game.cellLevel][objectID
							+ 3];
					endIndex = Game.frameTableB[Game.currentLayer][Game.cellLevel][objectID
							+ 6];

					// Only records with field 0 equal to 1, field 6 still 0 and field 3 matching
					// the player's lap or -1 qualify; marking sets field 6 to 3, so a marked
					// object fails this test afterwards.
					if ((targetIndex == Game.player.lap || targetIndex == -1)
							&& (endIndex == 0)
							&& (type == 1)) {

						// Each racer ahead adds 10, so the chance of marking grows with the field
						// in front. With 3 racers ahead, scaled is 30, percent is 3, permille is
						// 33, rounded is 30 and chance is 4. The object is then marked when
						// random(1, 5) returns 1. With nobody ahead, scaled is 0 and nothing
						// is marked.
						int scaled = aheadCount * 10;

						if (0 < scaled && scaled < 100) {
							int percent = 100 / scaled;
							int permille = 1000 / scaled;
							int rounded = (permille / 10) * 10;
							int roundUp = (rounded + 10) - permille;
							int remainder = permille - rounded;
							int chance = (remainder >= remainder) ? percent + 1
									: percent;
							if (Engine.random(1, chance + 1) == 1) {
								Game.frameTableB[Game.currentLayer][Game.cellLevel][objectID
										+ 6] = 3;
							}

						} else if (scaled >= 100) {
							Game.frameTableB[Game.currentLayer][Game.cellLevel][objectID
									+ 6] = 3;
						}
					}
				}
			}

		}

	}

	static void refreshCache() {
		Game.updateEffects();
	}

	static void idleStepC() {
	}

	static int getFixedFive(int layout) {
		return 5;
	}

	static void idleStepD() {
	}

	/**
	 * HUD for mode 5. While the player is frozen, last place shows string 1207; otherwise the
	 * seconds left are powerTimer / 1000 + 1, so 4200 shows 5, with string 1043 added once 10000
	 * or less remain.
	 */
	public static void drawPositionHud() {

		Layout.clearSpriteState(39, 0);
		Game.textBuffer.delete(0, Game.textBuffer.length());
		Util.appendStatText(Game.player.carId + 1);

		Game.textBuffer.append('/');
		Util.appendStatText(Game.actors.length);
		Game.drawStringElement(Game.textBuffer + " " + Engine.getString(1208), 39, 2, 0, 0);

		Util.flushDisplay();
		MathUtil.resetClip();

		if (Game.player.frozen) {

			if (Game.player.carId == Game.actors.length - 1) {
				Game.drawStringElement(Game.getString(1207), 39, 6, 0, 0);
			} else {
				if (Game.player.powerTimer <= 10000)
					Game.drawStringElementAt(""
							+ (Game.player.powerTimer / 1000 + 1) + " "
							+ Engine.getString(1043), 39, 3, 0, 0, 6);

				Game.drawStringElement("" + (Game.player.powerTimer / 1000 + 1),
						39, 6, 0, 0);
			}
		}
		// The phase2 countdown (string 1205) shows only for the player in last place, unfrozen,
		// with phase2 between 0 and 10000.
		if (Game.player.phase2 > 0 && Game.player.phase2 < 10000
				&& Game.player.carId == Game.actors.length - 1 && !Game.player.frozen) {
			Game.drawStringElementAt(Util.joinStrings(Game.getString(1205),
					"%s0",
					"" + (Game.player.phase2 / 1000 + 1)),
					39, 3, 0, 0, 0);
		}

	}

	/**
	 * Entry action for op 184: timerC comes from field 6, and -1 there sets isReady so
	 * updateSubmission keeps blinking instead of holding its flag on.
	 */
	static void enterStateInit() {
		Game.isLoading2 = false;
		Game.timerC = Layout.getValue(41, Game.timerA, 6);
		if (Game.timerC == -1) {
			Game.isReady = true;
		}
		Game.isBusy = true;
	}

	/**
	 * Uses the altPhase that setupEndlessRace sets to 0. While the player is out of phase 1,
	 * bannerTime counts up against the three targets from lookupStat for the mode.
	 */
	static void updateSpeedTier() {
		if (!Game.boardDirty) {
			Game.accumulatedTime += Game.frameDelta;
			if (Game.player.phase != 1) {
				Game.bannerTime += Engine.frameDelta;
				// Fires cancelEntry(29) on the frame the time left to the rank 0 target crosses
				// 5000 ms.
				if ((Util.lookupStat(Game.currentLayer, Game.gameMode,
						0) - Game.bannerTime <= 5000)
						&& (((Util.lookupStat(Game.currentLayer,
								Game.gameMode, 0) - Game.bannerTime) + Engine.frameDelta) > 5000)) {
					Game.cancelEntry(29);
				}
				Game.player.carId = 3;
				// With altPhase 0 the race ends with carId 0 when bannerTime reaches the rank 0
				// target. With altPhase 1 the race ends on the first frame checked, with carId 3,
				// 2 or 1 by the window bannerTime lies in.
				if (Game.altPhase == 0) {
					if (Game.bannerTime >= Util.lookupStat(
							Game.currentLayer, Game.gameMode, 0)) {
						Game.player.carId = 0;
						Game.boardDirty = true;
						Game.bannerTime = 0;
					}
				} else if (Game.altPhase == 1) {
					if ((Game.bannerTime >= 0)
							&& (Game.bannerTime < Util.lookupStat(
									Game.currentLayer, Game.gameMode, 2))) {
						Game.player.carId = 3;
					} else if ((Game.bannerTime >= Util.lookupStat(
							Game.currentLayer, Game.gameMode, 2))
							&& (Game.bannerTime < Util.lookupStat(
									Game.currentLayer, Game.gameMode, 1))) {
						Game.player.carId = 2;
					} else if ((Game.bannerTime >= Util.lookupStat(
							Game.currentLayer, Game.gameMode, 1))
							&& (Game.bannerTime < Util.lookupStat(
									Game.currentLayer, Game.gameMode, 0))) {
						Game.player.carId = 1;
					}
					Game.boardDirty = true;
					Game.bannerTime = 0;
				}
			} else {
				// Phase 1 is the run-in that several setups start with toKmh(60) and a last
				// argument of -8192; it ends when the player is on the last segment with lane over
				// 512, after which the AI cars get state 1 and resetRacerState starts the race.
				int z2 = Game.wrapWidth - 1;
				if ((Game.player.segment == z2)
						&& (Game.player.lane > 512)) {
					Game.autoScroll = true;
					for (int j = 0; j < (Game.actors.length - 1); j++) {
						Game.actors[j].setAiState(1);
					}

					resetRacerState();
				}
			}
		}
		Game.cursorX = 100;

	}

	static void idleStepE() {
	}

	static void idleStepF() {
	}

	/**
	 * Field 7 of record table 22: under this many ms left, updateLapCountdown sets its warning
	 * flag and drawRaceHud blinks the timer.
	 */
	static int getTimeLimit(int level) {
		return GameData.getRecordField(22, level, 7);
	}

	static void idleStepG() {
	}

	/**
	 * Saves a finished race. With both hasBonus and alertPending, the cell's best placement in
	 * bannerBytes keeps the lower of stored and new carId (stored 2 and a finish of 1 store 1, a
	 * later 2 leaves 1), points are awarded, records and flags stored and the game saved; with
	 * hasBonus alone only points and the save happen.
	 */
	public static void markVisitedTrack() {
		Game.busy = true;
		if (Game.hasBonus && Game.alertPending) {
			if (Game.bannerBytes[Game.cellRow][Game.cellCol] > Game.player.carId) {
				Game.bannerBytes[Game.cellRow][Game.cellCol] = (byte) Game.player.carId;
			}
			Game.defaultIdx = Game.cellRow;
			awardRacePoints();
			Screen.updateRecords();
			GameData.storeTwFlags();
			Screen.saveGameState();
		} else if (Game.hasBonus) {
			awardRacePoints();
			Screen.saveGameState();
		}
	}

	/**
	 * Condition op 5: phase 5 with the dead flag set; keys are cleared on success as in
	 * checkEndCondition.
	 */
	static boolean isFinalLapReached(boolean invert) {
		int reached = ((Game.player.phase == 5) && Game.player.dead) ? 1
				: 0;
		reached = (invert) ? ((reached == 0) ? 1 : 0) : reached;
		if (reached != 0) {
			Engine.clearKeys();

			return true;
		}
		return false;
	}

	static void idleStepH() {
	}

	/**
	 * Ends the run-in: phase 0 and speed 0 restart the player, and the game moves to state 28.
	 */
	static void resetRacerState() {
		Game.player.phase = 0;
		Game.player.speed = 0;
		Game.bgPos = 0;
		Game.sceneCount = 0;
		Game.setState(28);
	}

	/**
	 * Condition op 2: compares spawnInterval, or 0 when damage is 0, with the threshold; a
	 * threshold of 0 passes even without damage.
	 */
	static boolean checkKeyRankAgainst(int layout, boolean invert) {
		int value = 0;
		if (Game.player.damage != 0) {
			value = Game.spawnInterval;
		}
		int reached = (value >= layout) ? 1 : 0;
		reached = (invert) ? ((reached == 0) ? 1 : 0) : reached;
		if (reached != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Car.holdCounter and boardDirty are reset before the mode is chosen, so each listed mode
	 * starts with the race not over; mode 8 and unlisted values get nothing more. Modes 0 and 1
	 * share the grid layout inline, and mode 1 passes x2 one lower.
	 */
	static void setupRaceByMode() {
		int x1, x2, z1, base;
		int directAux1 = 0;
		int directAux2 = 0;
		int iconIndex, i;

		x1 = 0;
		x2 = Game.wrapWidth - 1;
		z1 = 512;
		base = Game.iconCount / Game.iconType;
		if (!isReversed(Game.currentLayer)) {
			base = -base;
		}
		iconIndex = 0;
		directAux1 = base;
		directAux2 = -512;
		Car.holdCounter = -1;
		Game.boardDirty = false;

		if ((Game.gameMode == 0) || (Game.gameMode == 1)) {
			if (Game.gameMode == 1) {
				x2 -= 1;
			}

			for (i = 0; i < (Game.actors.length - 1); i++) {
				Game.actors[i].resetStart(x1, x2, z1, (i % 2) == 0 ? -directAux1
						: directAux1, iconIndex);

				Game.actors[i].carId = i;
				Game.actors[i].playerIndex = i;
				iconIndex += directAux2;
			}

			Game.markerY = Game.player.carId = Game.actors.length - 1;
			Game.player.resetStart(x1, x2, z1, (Game.player.carId % 2) == 0 ? -directAux1
					: directAux1, iconIndex);

			Game.player.phase = 0;
			Game.player.speed = 0;
			Game.actors[Game.actors.length - 1] = Game.player;

			Game.bannerTime = 0;

		} else if (Game.gameMode == 5) {
			setupStandardRace();
		} else if (Game.gameMode == 3) {
			setupEnduranceRace();
		} else if (Game.gameMode == 10) {
			setupSprintRace();
		} else if (Game.gameMode == 4) {
			setupTimeTrial();
		} else if (Game.gameMode == 2) {
			setupLapRace();
		} else if (Game.gameMode == 9) {
			setupRaceLayout();
		} else if (Game.gameMode == 6) {
			setupEndlessRace();
		} else if (Game.gameMode == 7) {
			setupTimeAttack();
		}
	}

	/**
	 * Counts bannerTime down, the time allowed that setupEnduranceRace loads, while bannerHeight
	 * is scored against three targets. With targets 3000, 2000 and 1000, time running out at a
	 * bannerHeight of 2500 gives carId 1.
	 */
	public static void updateReverseCountdown() {
		if (Game.boardDirty)
			return;

		Game.accumulatedTime += Game.frameDelta;

		if (Game.player.phase != 1) {
			Game.autoScroll = true;

			Game.bannerTime -= Engine.frameDelta;

			if ((Game.bannerTime <= 5000)
					&& (((Game.bannerTime) + Engine.frameDelta) > 5000)) {
				Game.cancelEntry(29);
			}

			// Keep running until the time is up or the first target is reached
			if ((Game.bannerTime > 0)
					&& (Game.bannerHeight < Util.lookupStat(
							Game.currentLayer, Game.gameMode, 0))) {
				return;
			}

			if (Game.bannerTime < 0)
				Game.bannerTime = 0;

			// Rank from the highest target reached
			Game.player.carId = 3;

			if (Game.bannerHeight >= Util.lookupStat(Game.currentLayer,
					Game.gameMode, 0)) {
				Game.player.carId = 0;
			} else if (Game.bannerHeight >= Util.lookupStat(
					Game.currentLayer, Game.gameMode, 1)) {
				Game.player.carId = 1;
			} else if (Game.bannerHeight >= Util.lookupStat(
					Game.currentLayer, Game.gameMode, 2)) {
				Game.player.carId = 2;
			}

			if (!Game.boardDirty) {
				Screen.stopAllSounds();
				Game.cancelEntry(13);
			}
			Game.boardDirty = true;

		} else {
			int z2 = Game.wrapWidth - 1;
			if ((Game.player.segment == z2)
					&& (Game.player.lane > 512)) {
				Game.autoScroll = true;
				for (int j = 0; j < (Game.actors.length - 1); j++) {
					Game.actors[j].setAiState(1);
				}

				resetRacerState();
			}
		}
	}

	static final void paintGame(Graphics g) {
		Game.drawRacers(g, 0);
	}

	static void advanceToNextStateC() {
		goToScreen(Game.timerA + 1);
	}

	/**
	 * Releases the sprite slot named in column 5 of each row.
	 */
	static void loadTierSounds() {
		for (int level = 0; level < Game.rowData.length; ++level) {
			Util.releaseSpriteSlot(Game.rowData[level][5]);

		}
	}

	static void idleStepI() {
	}

	/**
	 * Per-frame action for op 189, whose entry loaded timerC from field 8. While isBusy is clear
	 * the timer runs and the condition is tested each frame; time running out without success
	 * moves to the next step.
	 */
	static void updateTimedInput() {

		boolean result = false;
		if (!Game.isBusy) {

			Game.timerC -= Engine.frameDelta;
			int op = Layout.getValue(41, Game.timerA, 5);
			int layout = Layout.getValue(41, Game.timerA, 6);

			boolean invert = Layout.isFlagSet(41, Game.timerA, 7);

			result = checkCondition(op, layout, invert);
		}
		if ((Game.timerC <= 0) && !result) {
			goToScreen(Game.timerA + 1);
		} else {
			// On success, and on later frames while isBusy stays set, a non-negative field 9 hands
			// over to advanceAfterPrompt, which sets isBusy and waits for confirm while
			// handleTimeUpB shows field 9's message; a negative field 9 moves on at once. timerC
			// is not decremented while isBusy is set.
			Game.isLocked = false;
			if (result || Game.isBusy) {
				Game.currentLap = -1;
				if ((Layout.getValue(41, Game.timerA, 9) >= 0)) {
					advanceAfterPrompt();
				} else {
					goToScreen(Game.timerA + 1);
				}
			}
		}
	}

	/**
	 * Centres a window of viewSize on position inside 0..length: length 20, position 18 and view 6
	 * give 15, moved back to 14; position 1 gives -2, raised to 0. If viewSize exceeds length, a
	 * start of 0 or more becomes length - viewSize, which is negative.
	 */
	public static int clampWindowStart(int length, int position, int viewSize) {
		int n = position - viewSize / 2;

		// Clamp to beginning
		if (n < 0) {
			n = 0;
		}

		// Clamp to end
		else if ((n + viewSize) > length) {
			n = length - viewSize;
		}

		return n;
	}

	/**
	 * Setup for mode 7: the AI cars are placed without stagger and set inactive, and the player
	 * starts as carId 0. The step flags are reset and goToScreen(0) runs the first step's entry
	 * action before isRunning is set.
	 */
	public static void setupTimeAttack() {
		int x1, x2, z1;
		int directAux1 = 0;
		int iconIndex, i;
		int base;
		x1 = 0;
		x2 = Game.wrapWidth - 1;
		z1 = 512;
		base = Game.iconCount / Game.iconType;
		if (!isReversed(Game.currentLayer)) {
			base = -base;
		}
		iconIndex = 0;
		directAux1 = base;

		// All other racers start inactive
		for (i = 0; i < (Game.actors.length - 1); i++) {
			Game.actors[i].resetStart(x1, x2, z1, (i % 2) == 0 ? -directAux1
					: directAux1, iconIndex);
			Game.actors[i].carId = i;
			Game.actors[i].playerIndex = i;
			Game.actors[i].active = false;
		}

		// Position player
		Game.player.carId = 0;
		Game.markerY = 0;
		Game.player.resetStart(x1, x2, z1, (Game.player.carId % 2) == 0 ? -directAux1
				: directAux1, iconIndex);
		Game.player.phase = 0;
		Game.player.speed = 0;
		Game.actors[Game.actors.length - 1] = Game.player;

		Game.bannerTime = 0;
		Game.isFinished = false;
		Game.isSaved = false;
		Game.isEnabled = true;
		Game.isVisible = true;
		Game.isLocked = false;
		Game.currentLap = -1;

		goToScreen(0);
		Game.isRunning = true;
		Popup.releaseCurrent(0);
		Game.imageIndex = Engine.random(1, 5);
		Game.setPendingFull(0, Game.imageIndex, (byte) 1, 500, true);
		Game.lastTab = 0;
	}

	/**
	 * Outer arrays sized to the row count; loadTierImages fills them and clearReflectMarks drops
	 * them.
	 */
	static void initArrays() {
		Game.reflectMarks = new int[Game.rowData.length][];
		Game.reflectMarksBackup = new int[Game.rowData.length][];
	}

	/**
	 * Entry action for op 188: loads from field 8 the timer updateCountdown runs down; the switch
	 * calls an empty method for field 5 equal to 2.
	 */
	static void handleAfterEvent() {
		Game.timerC = Layout.getValue(41, Game.timerA, 8);
		switch (Layout.getValue(41, Game.timerA, 5)) {
		case 2:
			idleStepQ();
			break;
		default:
			break;
		}
	}

	static void idleStepJ() {
	}

	/**
	 * For each row with pixels a separate array of the same length receives a copy, so writes to
	 * reflectMarks leave reflectMarksBackup as extracted.
	 */
	static void loadTierImages() {
		for (int level = 0; level < Game.rowData.length; ++level) {
			int spriteID = Game.rowData[level][3];

			Game.reflectMarks[level] = Game.buttonSprites[spriteID].extractPixels(1, null, 0, 5);
			if (Game.reflectMarks[level] != null) {
				int levelLenth = Game.reflectMarks[level].length;
				Game.reflectMarksBackup[level] = new int[levelLenth];
				System.arraycopy(Game.reflectMarks[level], 0,
						Game.reflectMarksBackup[level], 0, levelLenth);
			}
		}
	}

	/**
	 * HUD for mode 4. rank = bannerWidth - 1, clamped at 0, selects the next target above the best
	 * reached: with none reached (3), animPhase is shown against target 2. frameCounter2 is the
	 * time left; bannerText is drawn while bannerLength is positive, one unit used per draw.
	 */
	public static void drawTimerHud() {
		int timeMin = 0;

		if (Game.player.phase != 1) {

			int rank = Game.bannerWidth - 1;
			if (rank < 0)
				rank = 0;
			timeMin = Util.lookupStat(Game.currentLayer, Game.gameMode,
					rank);

			Layout.clearSpriteState(39, 49);
			Layout.clearSpriteState(39, 50);

			Game.drawStringElement("" + Game.animPhase + "/" + timeMin,
					39, 51, 0, 0);

			Layout.clearSpriteState(39, 53);
			Game.textBuffer.delete(0, Game.textBuffer.length());
			Util.appendTime(Game.textBuffer, Game.frameCounter2, 10);

			Game.drawTextElementAt(Game.textBuffer, 39, 54, 0, 0);

		}

		if ((Game.bannerText != null) && (Game.bannerLength > 0)) {
			Game.drawStringElement(Game.bannerText, 39, 52, 0, 0);
			Game.bannerLength--;
		}

		Util.flushDisplay();
	}

	static void setRetryFlag() {
		Game.isSaved = true;
	}

	static int getRaceMode() {
		return Game.altPhase;
	}

	/**
	 * Looks up string index through Screen and draws it shadowed at element elementId of page
	 * pageId.
	 */
	static void drawMessage(int index, int pageId, int elementId, int slot,
			int offset) {

		Game.drawStringShadowed(Screen.getString(index), pageId,
				Game.pages[pageId][elementId], slot, offset, -1);
	}

	/**
	 * Runs on the gearA to gearD counters setupRaceLayout loads. Once over, the tier in gearB
	 * becomes both bannerWidth and the player's carId; before that, gearC runs down,
	 * updateOvertakes may mark objects ahead, computeRankTier refreshes gearB from gearA and
	 * isRaceOver decides the end.
	 */
	public static void updateRaceLoop() {
		if (Game.boardDirty) {
			Game.bannerWidth = Game.gearB;
			Game.player.carId = Game.bannerWidth;
		}

		if (!Game.boardDirty) {
			Game.accumulatedTime += Game.frameDelta;
			Game.bannerTime += Engine.frameDelta;
			Game.gearC -= Engine.frameDelta;

			updateOvertakes();

			computeRankTier();
			Game.boardDirty = isRaceOver();
		}
	}

	static void idleStepK() {
	}

	static void confirmAndAdvance() {
		int i;

		i = Layout.getValue(41, Game.timerA, 5);

		setFlagsByIndex(i, true);
		goToScreen(Game.timerA + 1);
	}

	/**
	 * Drawing for op 189: field 9's message while updateTimedInput waits in advanceAfterPrompt.
	 */
	static void handleTimeUpB() {
		if (Game.isBusy) {
			int msgID = Layout.getValue(41, Game.timerA, 9);
			showMessageScreen(msgID);
		}
		switch (Layout.getValue(41, Game.timerA, 5)) {
		case 2:
			idleStepC();
			break;
		default:
			break;
		}

	}

	/**
	 * Grid start for mode 5 as in setupRaceLayout, also giving every car, the player included,
	 * powerTimer 0, phase2 10000 and not frozen, the state updateRaceTick works on.
	 */
	public static void setupStandardRace() {
		int x1, x2, z1, base;
		int directAux1 = 0;
		int directAux2 = 0;
		int iconIndex, i;

		x1 = 0;
		x2 = Game.wrapWidth - 1;
		z1 = 512;
		base = Game.iconCount / Game.iconType;
		if (!isReversed(Game.currentLayer)) {
			base = -base;
		}
		iconIndex = 0;
		directAux1 = base;
		directAux2 = -512;

		for (i = 0; i < (Game.actors.length - 1); i++) {
			Game.actors[i].resetStart(x1, x2, z1, (i % 2) == 0 ? -directAux1
					: directAux1, iconIndex);

			Game.actors[i].carId = i;
			Game.actors[i].playerIndex = i;
			Game.actors[i].powerTimer = 0;
			Game.actors[i].phase2 = 10000;
			Game.actors[i].frozen = false;
			iconIndex += directAux2;
		}

		Game.markerY = Game.player.carId = Game.actors.length - 1;
		Game.player.resetStart(x1, x2, z1, (Game.player.carId % 2) == 0 ? -directAux1
				: directAux1, iconIndex);

		Game.player.phase = 0;
		Game.player.speed = 0;
		Game.actors[Game.actors.length - 1] = Game.player;

		Game.bannerTime = 0;
		Game.isAborted = false;
		Game.player.frozen = false;
		Game.player.powerTimer = 0;
		Game.player.phase2 = 10000;
		Game.isHighlighted = false;
	}

	/**
	 * First target tier gearA reaches, checked from 0; 3 when none is reached. With targets 30, 20
	 * and 10 and gearA 25, gearB becomes 1.
	 */
	static void computeRankTier() {
		Game.gearB = 3;
		for (int i = 0; i < 3; i++) {
			int value = Util.lookupStat(Game.currentLayer, 9, i);
			if (Game.gearA >= value) {
				Game.gearB = i;
				break;
			}
		}
	}

	static void idleStepL() {
	}

	static int getRecordFieldG(int level) {
		return GameData.getRecordField(19, level, 8);
	}

	/**
	 * Chooses where the result screen goes: transition 27 the first time progress is full
	 * (progressSaved stops a repeat), transition 25 when alertPending is set and availPoints reach
	 * the current tier threshold, otherwise the menu. Each getCurrentTierValue call can advance
	 * timerBase.
	 */
	static void handleResultKeys() {
		if (!Game.progressSaved && (GameData.isProgressFull())) {
			Game.progressSaved = true;
			Screen.saveGameState();
			Layout.setTransition(27);
		} else if (Game.alertPending && (Game.availPoints >= getCurrentTierValue())
				&& (getCurrentTierValue() != -1)) {
			Layout.setTransition(25);
		} else {
			Util.returnToMenu();
		}
	}

	/**
	 * isBusy is set on each call and cleared on confirm unless isFinished, after which the next
	 * step starts.
	 */
	static void advanceAfterPrompt() {
		Game.isBusy = true;
		if ((Screen.isKeyPressed(Game.KEYS_CONFIRM))) {
			Game.cancelEntry(8);
			if (!Game.isFinished) {
				Game.isBusy = false;
			}
			goToScreen(Game.timerA + 1);
		}
	}

	/**
	 * The race is over when gearC has run out or gearB is 0, the top tier; a negative gearC is
	 * clamped, so -30 becomes 0.
	 */
	static boolean isRaceOver() {

		if (Game.gearC > 0 && Game.gearB != 0) {
			return false;
		}
		if (Game.gearC < 0) {
			Game.gearC = 0;
		}
		return true;

	}

	/**
	 * Setup for mode 10: only the player takes part, in actors[0], starting the phase 1 run-in at
	 * toKmh(60) and -8192; carId 3 means no target beaten until updateSprintTick ranks it.
	 */
	public static void setupSprintRace() {
		int x1, x2, z1;
		int directAux1 = 0;
		int iconIndex;
		int base;
		x1 = 0;
		x2 = Game.wrapWidth - 1;
		z1 = 512;

		base = Game.iconCount / Game.iconType;
		if (!isReversed(Game.currentLayer)) {
			base = -base;
		}
		directAux1 = base;
		Car.holdCounter = -1;

		iconIndex = -8192;
		Game.player.resetStart(x1, x2, z1, directAux1, iconIndex);
		Game.player.speed = Game.toKmh(60);
		Game.player.phase = 1;
		Game.player.carId = 3;
		Game.markerY = 3;
		Game.actors[0] = Game.player;
		Game.bannerTime = 0;
		Game.bannerGap = 0;
		Game.leftEnabled = false;
		Game.autoScroll = false;
	}

	/**
	 * Masks the cursor cell's flags to the low 28 bits; on 2242, field 8 of element 5 on page 13
	 * is set to 1, otherwise its value from the layout is restored.
	 */
	static void drawStatusIcon() {
		if ((Game.cellFlags[Game.cursor] & 268435455) == 2242) {
			Layout.setValue(13, 5, 8, 1);
		} else {
			Layout.restoreScriptValue(13, 5, 8);
		}
	}

	/**
	 * Bases are 5000 for first, 2500 for second, 1000 for third and 0 otherwise; with both
	 * debugMode and alertPending, 5000, 500 and 500 are added, so first place gets 10000.
	 */
	static int getBaseBonus(int carId) {
		int bonus = 0;
		if (carId < 3) {
			if (carId == 0) {
				bonus = 5000;
				if (Game.debugMode && Game.alertPending) {
					bonus += 5000;
				}
			} else if (carId == 1) {
				bonus = 2500;
				if (Game.debugMode && Game.alertPending) {
					bonus += 500;
				}
			} else if (carId == 2) {
				bonus = 1000;
				if (Game.debugMode && Game.alertPending) {
					bonus += 500;
				}
			}
		}
		return bonus;
	}

	static void advanceToNextStateD() {
		goToScreen(Game.timerA + 1);
	}

	static void resetUV() {
		Game.currentLap = -1;
		Game.isLocked = false;

	}

	static void idleStepM() {
	}

	/**
	 * Clears element 124 of page 39, draws the message in element 125 and indexed element 1103 in
	 * element 126.
	 */
	static void showMessageScreen(int message) {

		Layout.clearSpriteState(39, 124);

		drawMessage(message, 39, 125, 0, 0);
		Game.drawIndexedElement(1103, 39, 126);
	}

	/**
	 * Chooses a table by Game.assetPath and returns the first row whose column 0 equals id, or -1.
	 * The == tests compare references, so they match when assetPath was assigned the same string
	 * literal, as loadAllRacerSprites does with "/12"; otherwise defaultTable is searched.
	 */
	public static int findTrackIndex(int id) {
		int[][] offsets = Game.defaultTable;

		if (Game.assetPath == "/7")
			offsets = Game.table7;
		if (Game.assetPath == "/12")
			offsets = Game.carTableA;
		if (Game.assetPath == "/9")
			offsets = Game.carTableB;
		if (Game.assetPath == "/13")
			offsets = Game.emptyRows;
		if (Game.assetPath == "/6")
			offsets = Game.emptyTable;

		for (int i = 0; i < offsets.length; i++) {

			if (offsets[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	static int getRecordFieldH(int level) {
		return GameData.getRecordField(19, level, 9);
	}

	static void idleStepN() {
	}

	static void idleStepO() {
	}

	// Samples one pixel of module 13 in every palette; falls back to a single default color
	static void loadRacerSprite(int index) {
		int id = Game.rowData[index][5];

		Sprite sprite = Game.sprites[id];

		// Cached per index in trackRows and skipped when the sprite is missing. Sprites with no
		// palette or fewer than 14 modules get a single fixed colour.
		if ((Game.trackRows[index] == null) && (sprite != null)) {

			int numFrames;
			int imageWidth, imageHeight;
			int charHeight;
			int srcRectLeft, srcRectTop;
			int[] destPixels;

			int uv, zk;

			numFrames = sprite.getPaletteCount();
			imageHeight = sprite.getModuleCount();

			if ((numFrames < 1) || (imageHeight < 14)) {
				Game.trackRows[index] = new int[1];
				Game.trackRows[index][0] = 0xb5bec3;

			} else {
				Game.trackRows[index] = new int[numFrames];
				srcRectLeft = srcRectTop = 0;

				// Module 13's position comes from the first module with id 0 in frame 13, and the
				// pixel index is built as in loadTileGraphics.
				int jv = sprite.getFrameModuleCount(13);
				for (int j = 0; j < jv; j++) {
					if (sprite.getFrameModuleId(13, j) == 0) {
						srcRectLeft = sprite.getFrameModuleX(13, j);
						srcRectTop = sprite.getFrameModuleY(13, j);
						break;
					}
				}

				imageWidth = sprite.getModuleWidth(13);
				charHeight = sprite.getModuleHeight(13);
				sprite.getModuleOffsetX(13);
				sprite.getModuleOffsetY(13);

				srcRectLeft = srcRectLeft - sprite.getModuleOffsetX(13);
				srcRectTop = srcRectTop - sprite.getModuleOffsetY(13);

				srcRectTop = srcRectTop * imageWidth + srcRectLeft;

				// One scratch buffer of width * height receives each palette's decoded pixels in
				// turn, and the one pixel is read from it.
				destPixels = new int[imageWidth * charHeight];
				for (zk = 0; zk < numFrames; zk++) {
					uv = sprite.decodeModulePixels(13, zk, destPixels)[srcRectTop];
					Game.trackRows[index][zk] = uv;

				}
			}
		}
	}

	/**
	 * Condition op 4: cursorCol equal to colIndex, which updateRaceTick keeps true while the
	 * player is frozen.
	 */
	static boolean isQueuedEnd(boolean invert) {
		int reached = (Game.cursorCol == Game.colIndex) ? 1 : 0;
		reached = (invert) ? ((reached == 0) ? 1 : 0) : reached;
		if (reached != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Entry action for op 189: timerC from field 8 for updateTimedInput; the switch calls an empty
	 * method for field 5 equal to 2.
	 */
	static void loadUNAndDispatch() {
		Game.timerC = Layout.getValue(41, Game.timerA, 8);
		switch (Layout.getValue(41, Game.timerA, 5)) {
		case 2:
			idleStepG();
			break;
		default:
			break;
		}
	}

	/**
	 * Entry action for op 186: field 5 picks the message that handleInput draws while isLocked is
	 * set.
	 */
	static void setUVAndFlag() {
		Game.currentLap = Layout.getValue(41, Game.timerA, 5);
		Game.isLocked = true;
		int previous = Game.timerC;
		if (Game.timerC == previous - 5000) {
			Game.isLocked = true;
		}
	}

	static void idleStepP() {
	}

	static void advanceToNextStateE() {
		goToScreen(Game.timerA + 1);
	}

	/**
	 * Setup for mode 4: only the player, in actors[0], starting the run-in; frameCounter2 is the
	 * time allowed in ms from record table 8 and animPhase the count updateTimeAttackTick measures
	 * against the targets.
	 */
	public static void setupTimeTrial() {
		int x1, x2, z1;
		int base;
		x1 = 0;
		x2 = Game.wrapWidth - 1;
		z1 = 512;
		base = Game.iconCount / Game.iconType;
		if (!isReversed(Game.currentLayer)) {
			base = -base;
		}

		Game.player.resetStart(x1, x2, z1, base, -8192);
		Game.player.speed = Game.toKmh(60);
		Game.player.phase = 1;
		Game.player.carId = 3;
		Game.markerY = 3;
		Game.actors[0] = Game.player;
		Game.frameCounter2 = GameData.getRecordField(8, Game.currentLayer,
				Game.cellLevel)
				* 1000;
		Game.animPhase = 0;
		Game.bannerTime = 0;
		Game.autoScroll = false;
	}

	/**
	 * Chooses the HUD by gameMode. Modes 0 and 1 draw the position number and the slash with the
	 * actor count as two elements, differing in spacing and HUD argument. Mode 7 draws the step
	 * sequence unless cameraY is 33; mode 8 draws nothing.
	 */
	static void drawModeHud() {
		switch (Game.gameMode) {
		case 0: {
			Layout.clearSpriteState(39, 0);
			Game.textBuffer.delete(0, Game.textBuffer.length());
			Util.appendStatText(Game.player.carId + 1);
			Game.drawTextElementAt(Game.textBuffer, 39, 2, 0, 0);
			Game.textBuffer.delete(0, Game.textBuffer.length());
			Game.textBuffer.append("  /");
			Util.appendStatText(Game.actors.length);
			Game.drawStringElement(Game.textBuffer + " " + Engine.getString(1208), 39, 2, 0, 0);
			Util.flushDisplay();
			Util.drawHeatMeter();
			Screen.drawHud(9, 113);
			MathUtil.resetClip();
			break;
		}
		case 1: {
			Layout.clearSpriteState(39, 0);
			Game.textBuffer.delete(0, Game.textBuffer.length());
			Util.appendStatText(Game.player.carId + 1);
			Game.drawTextElementAt(Game.textBuffer, 39, 2, 0, 0);
			Game.textBuffer.delete(0, Game.textBuffer.length());
			Game.textBuffer.append(" /");
			Util.appendStatText(Game.actors.length);
			Game.drawStringElement(Game.textBuffer + " " + Engine.getString(1208), 39, 2, 0, 0);
			Util.drawHeatMeter();
			Screen.drawHud(36, 113);
			Util.flushDisplay();
			MathUtil.resetClip();
			break;
		}
		case 2:
			Util.drawHeatMeter();
			Screen.drawHud(-1, 113);
			drawRaceHud();
			break;
		case 3:
			Util.drawHeatMeter();
			Screen.drawHud(-1, 113);
			drawResultText();
			break;
		case 4:
			Util.drawHeatMeter();
			Screen.drawHud(-1, 113);
			drawTimerHud();
			break;
		case 5:
			Screen.drawHud(9, 113);
			Util.drawHeatMeter();
			drawPositionHud();
			break;
		case 6:
			Util.drawHeatMeter();
			Screen.drawHud(-1, 113);
			drawTargetTimes();
			break;
		case 7:
			Screen.drawHud(-1, 113);
			if (Game.cameraY != 33) {
				handleInput();
			}
			break;
		case 9:
			drawRankHud();
			break;
		case 10:
			Screen.drawHud(18, 19);
			drawBestTimes();
			break;
		default:
			break;
		}
	}

	static int getRecordFieldI(int level) {
		return GameData.getRecordField(22, level, 6);
	}

	static boolean isInFirstThree() {
		return Game.player.carId < 3;
	}

	/**
	 * Rebuilds the key map. 48 to 57 are the MIDP codes of the digit keys 0 to 9 and map to 6 to
	 * 15, and 42 (*) and 35 (#) map to 16 and 17, the keys handleKeyInput reads.
	 */
	public static void initKeyMap() {
		Engine.clearKeyMap();
		Engine.mapKey(false, 1, 8);
		Engine.mapKey(false, 2, 10);
		Engine.mapKey(false, 5, 12);
		Engine.mapKey(false, 6, 14);
		Engine.mapKey(false, -8, 11);
		Engine.mapKey(true, -7, 19);
		Engine.mapKey(true, -6, 18);
		Engine.mapKey(false, 49, 7);
		Engine.mapKey(false, 50, 8);
		Engine.mapKey(false, 51, 9);
		Engine.mapKey(false, 52, 10);
		Engine.mapKey(false, 53, 11);
		Engine.mapKey(false, 54, 12);
		Engine.mapKey(false, 55, 13);
		Engine.mapKey(false, 56, 14);
		Engine.mapKey(false, 57, 15);
		Engine.mapKey(false, 48, 6);
		Engine.mapKey(false, 35, 17);
		Engine.mapKey(false, 80, 48);
		Engine.mapKey(false, 42, 16);
		Engine.mapKey(false, 32, 59);
		Engine.mapKey(true, 79, 47);
		Engine.mapKey(true, -9, 61);
		Engine.mapKey(true, 10, 60);
	}

	static void initTrackSurface() {
		// Sized to the row count for loadTierSprites to fill.
		Game.trackSurface = new int[Game.rowData.length][];
	}

	/**
	 * Bands 0-20, 21-40, 41-60, 61-80, 81-99 and 100 give 2407 to 2412 in order; values outside
	 * 0..100 fall back to 2407. For example 75 gives 2410.
	 */
	static int getGradeStringId(int percent) {
		if (0 <= percent && percent <= 20) {
			return 2407;
		}
		if (21 <= percent && percent <= 40) {
			return 2408;
		}
		if (41 <= percent && percent <= 60) {
			return 2409;
		}
		if (61 <= percent && percent <= 80) {
			return 2410;
		}
		if (81 <= percent && percent <= 99) {
			return 2411;
		}
		if (100 <= percent && percent <= 100) {
			return 2412;
		}
		return 2407;
	}

	/**
	 * Condition op 6: looks at the first actor that is not the player and passes when it is
	 * inactive but still visible; with no such actor it fails unless inverted.
	 */
	static boolean checkOtherRacer(boolean invert) {
		Car other = null;
		for (int i = 0; i < Game.actors.length; i++) {
			if (Game.actors[i] != Game.player) {
				other = Game.actors[i];
				break;
			}
		}
		int reached = 0;
		if (other != null && !other.active && other.visible) {
			reached = 1;
		}
		if ((invert ? ((reached == 0) ? 1 : 0) : reached) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Setup for mode 6: only the player, at lateral 0, starting the run-in; altPhase 0 selects the
	 * single-target finish in updateSpeedTier, and slot 4 is prepared for the banners
	 * drawTargetTimes places with calcSlotValue(4).
	 */
	static void setupEndlessRace() {
		int x1 = 0;
		int x2 = Game.wrapWidth - 1;
		int z1 = 512;
		int base = 0;
		Game.player.carId = 3;
		Game.markerY = 3;
		Game.player.resetStart(x1, x2, z1, base, -8192);
		Game.player.speed = Game.toKmh(60);
		Game.player.phase = 1;
		Game.actors[0] = Game.player;
		Game.bannerTime = 0;
		Game.bannerGap = 0;
		Game.altPhase = 0;
		Game.laneOffset = -Game.iconCount;
		Game.laneDrift = 0;
		GameData.initSlot(4, 0, Layout.getValue(39, 70, 5), 1000, 5000);
		Game.animLimit = 0;
	}

	static void advanceToNextStateF() {
		goToScreen(Game.timerA + 1);
	}

	static void idleStepQ() {
	}

	static void clearReflectMarks() {
		Game.reflectMarks = null;
		Game.reflectMarksBackup = null;
	}

	/**
	 * After the run-in, carId is the first rank whose target time bannerTime has not passed: with
	 * targets 30000, 40000 and 50000, 32000 ms gives 1, and past all three it stays 3. The race
	 * ends only when the lap passes Game.cellCost.
	 */
	public static void updateSprintTick() {
		if (Game.player.lap > Game.cellCost) {
			if (!Game.boardDirty) {
				Screen.stopAllSounds();
				Game.cancelEntry(13);
			}
			Game.boardDirty = true;
		}
		if (!Game.boardDirty) {
			Game.accumulatedTime += Game.frameDelta;
			if (Game.player.phase != 1) {
				Game.bannerTime += Engine.frameDelta;
				Game.player.carId = 3;
				for (int i = 0; i < 3; i++) {
					int target = Util.lookupStat(Game.currentLayer, 10, i);
					if (Game.bannerTime <= target) {
						Game.player.carId = i;
						return;
					}
				}
				return;
			}
			// Same run-in end as updateSpeedTier, also setting leftEnabled.
			int z2 = Game.wrapWidth - 1;
			if ((Game.player.segment == z2) && (Game.player.lane > 512)) {
				Game.leftEnabled = true;
				Game.autoScroll = true;
				resetRacerState();
			}
		}
	}

	/**
	 * Per-frame action for op 185: waits for confirm; if field 6's flag is set, isFull is set and
	 * the step stays, otherwise the next step starts.
	 */
	static void handleAdsOrNext() {
		if (Screen.isKeyPressed(Game.KEYS_CONFIRM)) {
			Game.cancelEntry(8);
			if (Layout.isFlagSet(41, Game.timerA, 6)) {
				Game.isFull = true;
			} else {
				if (!Game.isFinished) {
					Game.isBusy = false;
				}
				goToScreen(Game.timerA + 1);
			}
		}
	}

	/**
	 * Entry action for op 196: the player is marked last, and the first other actor below the last
	 * slot is moved to the player's lap and segment, follows the player and gets AI state 2. At
	 * most one actor is moved.
	 */
	static void updateRacerPositions() {
		Game.player.carId = Game.actors.length - 1;
		int i = 0;
		while (i < Game.actors.length - 1) {
			if (Game.actors[i] == Game.player) {
				i++;
				continue;
			}
			Game.actors[i].resetStart(Game.player.lap, Game.player.segment, 0, 0, 0);
			Game.actors[i].followCar(Game.player, 8);
			Game.actors[i].setAiState(2);
			Game.actors[i].carId = i;
			break;
		}
	}

	/**
	 * True when slot 0 or slot 1 is not set.
	 */
	public static final boolean hasLockedSlot() {
		for (int i = 0; i < 2; i++) {
			if (!GameData.isSlotSet(0 + i)) {
				return true;
			}
		}
		return false;
	}

	public static int getEventTypeValue(int level) {
		return GameData.getRecordField(20, level, 9);
	}

	static void idleStepR() {
	}

	/**
	 * Entry action for op 197: moves the player to the segment, lateral and depth values in fields
	 * 5 to 7. Speed is saved before resetStart and written back after, so the player keeps its
	 * speed.
	 */
	static void setRacerFromScript() {
		int segment = Layout.getValue(41, Game.timerA, 5);
		int lateral = Layout.getValue(41, Game.timerA, 6);
		int depth = Layout.getValue(41, Game.timerA, 7);
		int speed = Game.player.speed;
		Game.player.resetStart(Game.player.lap, segment, depth, lateral, 0);
		Game.player.speed = speed;
	}

	/**
	 * Steps run in order: each row's tile pixel is sampled from the button sprites, then the pack
	 * is opened to run Screen.processFlags with assetPath set (which also makes findTrackIndex
	 * search carTableA), and the racer sprites are sampled last.
	 */
	static void loadAllRacerSprites() {
		int spriteID;

		for (int level = 0; level < Game.rowData.length; ++level) {

			spriteID = Game.rowData[level][3];
			loadTileGraphics(level, Game.buttonSprites[spriteID]);

		}

		Engine.openPack("/12");
		Game.assetPath = "/12";
		Screen.processFlags();
		Engine.closePack();

		for (int level = 0; level < Game.rowData.length; ++level) {
			loadRacerSprite(level);
		}

	}

	static int getRecordFieldK(int level) {
		return GameData.getRecordField(19, level, 10);
	}

	/**
	 * Per-frame action for op 184: the flag from field 5 blinks every 64 ms, or stays on once
	 * timerC runs out unless isReady was set. Confirm turns it on and starts the next step.
	 */
	static void updateSubmission() {
		Game.timerC -= Engine.frameDelta;
		if ((Game.timerC <= 0) && !Game.isReady) {
			Game.isLoading2 = true;
		} else {
			Game.isLoading2 = ((System.currentTimeMillis() & 0x40) != 0);
		}

		int index = Layout.getValue(41, Game.timerA, 5);

		setFlagsByIndex(index, Game.isLoading2);

		if ((Screen.isKeyPressed(Game.KEYS_CONFIRM))) {
			Game.cancelEntry(8);
			setFlagsByIndex(index, true);
			if (!Game.isFinished) {
				Game.isBusy = false;
			}
			goToScreen(Game.timerA + 1);
			return;
		}
	}

	/**
	 * Debug input, active only with cheatsEnabled. Keys 6 to 13, 16 and 17 are recorded in
	 * inputHistory, -1000 meaning none; key 16 or a full history starts over at position 0. When
	 * the history fills, its pattern is looked up in layoutTable and ops 0 to 7 run the matching
	 * action.
	 */
	public static void handleKeyInput() {
		if (!Game.cheatsEnabled)
			return;
		int keys = Screen.getPressedKey(new int[] { 16, 6, 7, 8, 9, 10, 11, 12, 13, 17 });

		if (keys != -1000) {
			if ((Game.inputCount == Game.inputHistory.length) || (keys == 16)) {
				Game.inputCount = 0;
			}

			Game.inputHistory[Game.inputCount] = keys;
			Game.inputCount++;

		}
		int op = -1;
		if ((Game.inputCount == Game.inputHistory.length)) {
			op = Layout.findPatternIndex(Game.layoutTable);

			// The history is reset after each lookup, whether or not a pattern matched.
			Game.inputHistory[0] = 6;
			Game.inputCount = 0;
		}

		switch (op) {
		case 0:
			Layout.resumeTimers();
			break;
		case 1:
			Layout.pauseTimers();
			break;
		case 2:
			Layout.setPendingFlags(0);
			break;
		case 3:
			Layout.setPendingFlags(1);
			break;
		case 4:
			Layout.setPendingFlags(2);
			break;
		case 5:
			Game.paused = !Game.paused;
			break;
		case 6:
			Layout.resetGauge();
			break;
		case 7:
			Layout.toggleFlag();
			break;
		default:
			break;
		}

		if (Game.paused) {
			Layout.commitSelection();
		}

		// Key 17 sets Car.debugOn, boostPhase 2 and copies boostLevel into bestScore; key 16
		// cycles drawMode through 0, 1 and 2, but only when frameCount is 1.
		if (Engine.isKeyPressed(17)) {
			Car.debugOn = true;
			Game.player.boostPhase = 2;
			Game.player.bestScore = Game.player.boostLevel;

		} else if (Engine.isKeyPressed(16)) {
			if (Game.frameCount != 1)
				return;
			Game.drawMode++;
			if (Game.drawMode == 3) {
				Game.drawMode = 0;
			}
		}

	}

	/**
	 * Opens the support address from the application property, falling back to a built-in one when
	 * the property is missing or "0"; failures from platformRequest are ignored.
	 */
	public static void openSupportUrl() {
		String property = GloftASGM.instance.getAppProperty("URL-SUPPORT");
		String url = "";
		if (property != null && !property.equals("0")) {
			url = property;
		} else {
			url = "http://support.example/redir/?from=ASGM&op=BFLL&ctg=SUPPORT";
		}

		try {
			GloftASGM.instance.platformRequest(url);
		} catch (Exception ignored) {

		}
	}

	static void idleStepS() {
	}

	public static int getPoints() {

		return Game.bannerHeight;
	}

	static void advanceToNextStateG() {
		goToScreen(Game.timerA + 1);
	}

	/**
	 * Runs on the frameCounter2 and animPhase that setupTimeTrial loads. After the run-in the
	 * player is ranked by animPhase, bannerWidth holds the best rank so far and cancelEntry(17)
	 * fires when a better one is reached: targets 300, 200 and 100 with animPhase 210 and
	 * bannerWidth 3 give rank 1. The race ends when time runs out or the rank 0 target is reached.
	 */
	public static void updateTimeAttackTick() {
		if (!Game.boardDirty) {
			Game.accumulatedTime += Game.frameDelta;
			if (Game.player.phase != 1) {
				// Time counts down to 0
				Game.frameCounter2 -= Engine.frameDelta;

				if ((Game.frameCounter2 <= 5000)
						&& ((Game.frameCounter2 + Engine.frameDelta) > 5000)) {
					Game.cancelEntry(29);
				}

				// Determine rank based on target values
				Game.player.carId = 3;
				for (int j = 0; j < 3; j++) {
					if (Game.animPhase >= Util.lookupStat(Game.currentLayer,
							Game.gameMode, j)) {
						if (j < Game.bannerWidth) {
							Game.cancelEntry(17);
						}
						Game.bannerWidth = j;
						Game.player.carId = j;
						break;
					}
				}

				int t1 = Util.lookupStat(Game.currentLayer,
						Game.gameMode, 0);
				if ((Game.frameCounter2 > 0) && (Game.animPhase < t1)) {
					return;
				}

				if (Game.frameCounter2 < 0)
					Game.frameCounter2 = 0;

				if (!Game.boardDirty) {
					Screen.stopAllSounds();
					Game.cancelEntry(13);
				}
				Game.boardDirty = true;
				return;

			} else {
				int z2 = Game.wrapWidth - 1;
				if ((Game.player.segment == z2)
						&& (Game.player.lane > 512)) {
					Game.autoScroll = true;
					resetRacerState();
				}
			}
		}
	}

	/**
	 * Setup for mode 3: the AI cars get x1 1 and x2 8 + (count - 1) / 2, so five actors give 10,
	 * and AI state 0; the player alone starts the run-in. bannerTime is the time allowed in ms and
	 * bannerHeight the score, both used by updateReverseCountdown.
	 */
	public static void setupEnduranceRace() {
		int x1, x2, z1;
		int directAux1 = 0;
		int directAux2 = 0;
		int iconIndex, i;

		x1 = 1;
		x2 = 8 + ((Game.actors.length - 1) >> 1);
		z1 = 512;
		int base = Game.iconCount / Game.iconType;
		if (!isReversed(Game.currentLayer)) {
			base = -base;
		}

		iconIndex = 0;
		directAux1 = base;
		directAux2 = -512;

		for (i = 0; i < (Game.actors.length - 1); i++) {
			Game.actors[i].resetStart(x1, x2, z1, (i % 2) == 0 ? -directAux1
					: directAux1, iconIndex);

			Game.actors[i].carId = i;
			Game.actors[i].playerIndex = i;
			Game.actors[i].setAiState(0);

			iconIndex += directAux2;
		}

		iconIndex = -8192;
		Game.markerY = Game.player.carId = Game.actors.length - 1;
		Game.player.resetStart(0, Game.wrapWidth - 1, z1, directAux1, iconIndex);
		Game.player.speed = Game.toKmh(60);
		Game.player.phase = 1;
		Game.actors[Game.actors.length - 1] = Game.player;

		Game.bannerTime = GameData.getRecordField(8, Game.currentLayer,
				Game.cellLevel)
				* 1000;
		Game.bannerHeight = 0;
		Game.autoScroll = false;
	}

	/**
	 * Rebuilds the totals in bannerWidths: 0 to 2 count cells whose best placement is 0, 1 or 2, 3
	 * counts cellState 1, 5 and 6 count marks other than 2 and all marks under activeIdx, 7 and 8
	 * count positive race results and all results, 9 and 10 take slot sums and capacities. Index 4
	 * is zeroed and left at 0.
	 */
	static void updateStatistics() {
		for (int i = 0; i < Game.bannerWidths.length; i++) {
			Game.bannerWidths[i] = 0;
		}

		// Count results per rank
		for (int i = 0; i < Game.bannerBytes.length; i++) {
			for (int j = 0; j < Game.bannerBytes[i].length; j++) {
				if (Game.bannerBytes[i][j] == 0) {
					Game.bannerWidths[0]++;
				} else if (Game.bannerBytes[i][j] == 1) {
					Game.bannerWidths[1]++;
				} else if (Game.bannerBytes[i][j] == 2) {
					Game.bannerWidths[2]++;
				}
			}
		}

		// Cells cleared
		for (int i = 0; i < Game.cellState.length; i++) {
			if (Game.cellState[i] == 1) {
				Game.bannerWidths[3]++;
			}
		}

		for (int i = 0; i < Game.cellMarks.length; i++) {
			for (int j = 0; j < Game.cellMarks[i].length; j++) {
				if (Game.cellMarks[i][j][Game.activeIdx] != 2) {
					Game.bannerWidths[5]++;
				}
				Game.bannerWidths[6]++;
			}

		}

		for (int i = 0; i < Game.abBytesA.length; i++) {
			for (int j = 0; j < Game.abBytesA[i].length; j++) {
				if (CareerData.getRaceResult(i, j) > 0) {
					Game.bannerWidths[7]++;
				}
				Game.bannerWidths[8]++;
			}
		}

		Game.bannerWidths[9] = GameData.sumSlotAmounts();

		Game.bannerWidths[10] = GameData.sumCapacities();

	}


	// ---- stage helper ----

	/** Name text of a layer (record table 20, row = layer, field 10). */
	static int getLayerLabel(int layer) {
		return GameData.getRecordField(20, layer, 10);
	}
}
