import net.rim.device.api.system.SystemListener2;

/**
 * Each handle...State method takes a phase: 0 enter, 1 update, 2 paint, 3 exit. Phases 4 and 5
 * differ per state, and a state ignores any phase it does not list.
 */
public final class GameScreen extends MathUtil implements SystemListener2, GameListener
{
	public static int s_resetCount;
	public static boolean s_inputBlocked = false;
	public static boolean s_inputConsumed = false;
	static int s_cameraDistance = 400;
	static int s_countdownStep;
	static Sprite[] s_sprites = null;
	static int s_controlMode;
	public static int[] s_activeMenu;
	public static int s_menuScreen;
	public static boolean s_loadDone;
	public static final int[] MENU_LOADING =
	{ 34, 48, 36, 30, 38, 1, 31, 32, 0, 100, 4, 41, 0, 37, 49, 101, 0, 42, 35, 150, 81 };
	public static final int[] MENU_MAIN =
	{ 151, 20, 33, 4, 110, 111, 112, 113, 114, 115, 116, 117, 0, 150, 78, 46, 45, 52, 0, 150 };
	public static final int[] MENU_INGAME =
	{ 150, 20, 55, 50, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 78, 44, 4, 41, 0, 46, 45, 81, 150 };
	public static int[] s_eventCodes = new int[25];
	public static int s_eventIndex;
	public static final int[] PAUSE_ITEMS_EXTENDED =
	{ 1028, 1034, 1031, 1035, 1036 };
	public static final int[] PAUSE_ITEMS =
	{ 1034, 1031, 1035, 1036 };
	static int s_bonusCount;
	static int s_bonusTimer;
	static boolean s_showHud = true;
	static boolean s_allowInput = true;
	static int s_musicTrack = -1;
	public static int s_returnState;
	public static int s_currentState;
	public static int s_previousState;
	public static int s_loadTime;
	static int s_cameraOffset;
	public static Sprite[] s_splashSprites;
	public static boolean s_needsRedraw;
	static boolean s_tournamentMode;
	static String s_overlayText;
	static int s_overlayY;
	static boolean s_overlayBelow = false;
	static boolean s_timeUp;
	static int s_frameTime;
	static StringBuffer s_textBuffer = new StringBuffer(100);
	static boolean s_raceOver;
	static boolean s_raceWon;
	static int s_messageTime;
	static int s_messageId = -1;
	static int s_slowMotionTimer;
	static int s_timeDivisor;
	static int s_forcedTimeDivisor;
	static boolean s_slowEffect;
	static int s_cameraPull;
	static int s_curveBase;
	static int s_curveState;
	static int s_cameraCurve;
	static int s_cameraPitch;
	static int s_cameraSegment;
	static int s_cameraSegmentPos;
	static int s_cameraX;
	static int s_cameraHeight;
	static int s_horizonBase;
	static int s_horizonAngle;
	static int s_drawDistance;
	static int s_trackIndex;
	static int s_selectedTrack;
	static int s_topSpeed;
	static int s_baseTopSpeed;
	static byte s_gearCount;
	static int s_gearStep;
	static int s_gearOffset;
	static int s_segmentCount;
	static int[] s_segmentCurves;
	static int[] s_segmentSlopes;
	static int s_routeIndex;
	static int[][][] s_trackObjects;
	static int[][] s_trackObjectCounts;
	static boolean s_ghostEnabled;
	static int s_gameType;
	static int s_roundIndex;
	public static int s_stuntPoints;
	public static int s_comboPoints;
	public static int s_bonusPoints;
	static int[] s_horizonLimits;
	static int s_sceneryId;
	static int s_horizonTarget;
	static int s_skyScroll;
	static int s_horizonY;
	static int s_horizonShift;
	static int s_skyScrollScale;
	static int s_cloudOffset;
	static int s_groundOffset;
	static int s_cloudSpeed;
	static int s_groundBase;
	static int s_cloudWidth;
	static int s_groundHeight;
	static Car[] s_cars;
	static Car s_player;
	static Car s_companion;
	static Car s_paceCar;
	static Car s_extraCar;
	static boolean s_introDone;
	static int s_introTimer;
	static boolean s_resetPending;
	static int s_raceStartTime;
	static int s_countdownTimer;
	static int s_frameCount;
	static int s_defaultDrawDistance = Config.DRAW_DISTANCE;
	static final int[] EXIT_KEYS =
	{ 5, 11, 17 };
	static boolean s_extendedPause = false;
	public static boolean s_bonusShown = false;
	public static boolean s_boostActive = false;
	public static int s_boostTime;
	public static int s_boostLevel;
	public static boolean s_boostReady = false;
	static boolean s_demoFinished;
	static boolean s_demoMode;
	static int s_groundLock;
	static boolean s_hideCompanion;
	static boolean s_hintVisible = false;
	static boolean s_frozen;
	static boolean s_quitRequested;
	static int s_demoTimer;
	public static int s_speedSteps;
	public static int s_speedSegment;
	/**
	 * -1 means no finish sound sequence is running.
	 */
	static byte s_finishPhase = -1;
	static byte s_finishDelay = -1;
	public static int s_resultTimer;
	public static boolean s_keepSpeed = false;
	public static boolean s_buildingMenu = false;
	static boolean s_resumeRace = false;
	static int s_pendingTrack;
	static int s_pendingScreen;
	static int s_pendingState = -1;
	static boolean s_skipMenuTitle = false;

	public void updateRaceEnd()
	{
		Layout.update();
		Layout.activate(43);
		s_player.input = 0;
		// The exit keys act only in control mode 1.
		if (s_controlMode == 1 && Game.checkKeys(EXIT_KEYS))
		{
			// the low 28 bits hold the event id
			if ((s_eventCodes[s_eventIndex] & 0xfffffff) == 2067)
			{
				// This blocks the thread for one second so the sound plays before the state
				// changes; an interrupt just ends the wait early.
				playSound(10);
				try
				{
					Thread.sleep(1000L);
				}
				catch (Exception ignored)
				{
				}
				// A restart clears boost and score, and top speed returns to base because speed
				// steps may have moved it.
				s_speedSteps = 0;
				s_boostActive = false;
				s_boostTime = 0;
				s_boostLevel = 0;
				s_bonusPoints = 0;
				s_comboPoints = 0;
				s_stuntPoints = 0;
				s_topSpeed = s_baseTopSpeed;
				s_speedSegment = 0;
				s_player.crashed = false;
				Game.setState(Hud.stateForGameType(s_gameType));
			}
			else if ((s_eventCodes[s_eventIndex] & 0xfffffff) == 2066)
			{
				playSound(9);
				try
				{
					Thread.sleep(1000L);
				}
				catch (Exception ignored)
				{
				}
				if (!s_tournamentMode)
				{
					s_menuScreen = 13;
					s_activeMenu = MENU_INGAME;
					Game.setState(2);
				}
				else
				{
					// In tournament play the track and state are kept so the menu can return to
					// them.
					s_pendingTrack = s_selectedTrack;
					s_pendingState = s_currentState;
					s_menuScreen = 23;
					s_activeMenu = MENU_INGAME;
					Game.setState(2);
				}
			}
		}
	}

	public void paintRaceEnd()
	{
		if (s_needsRedraw || MathUtil.forceRedraw)
		{
			Layout.setPosition(43, 0, 0, 0);
			Layout.reset(43, false);
			setElementString(1050, 43, 14, 0, 0);
			setElementTitle(2326 + s_gameType, 43, 10);
			setElementString(1101, 43, 13, 0, 0);
			buildRaceEndText();
			s_needsRedraw = false;
		}
	}

	public void resetEventIndex()
	{
		s_eventIndex = 0;
	}

	void buildRaceEndText()
	{
		// The shared buffer is emptied first, and game types without a case leave the text empty.
		s_textBuffer.setLength(0);
		switch (s_gameType)
		{
		case 0:
		case 5:
		{
			// Rounds are zero-based but shown starting from 1.
			s_textBuffer.append(MathUtil.formatMessage(Game.getText(1185), String.valueOf(s_roundIndex + 1)));
			break;
		}
		case 1:
		{
			s_textBuffer.append(Game.getText(1187));
			break;
		}
		case 2:
		{
			s_textBuffer.append(Game.getText(1192));
			break;
		}
		case 3:
		{
			int remaining = Hud.getRemainingCount();
			// Zero, one and more than one remaining each have their own text.
			if (remaining == 0)
			{
				s_textBuffer.append(Game.getText(1190));
				break;
			}
			if (remaining == 1)
			{
				s_textBuffer.append(MathUtil.formatMessage(Game.getText(1189), String.valueOf(remaining)));
				break;
			}
			s_textBuffer.append(MathUtil.formatMessage(Game.getText(1188), String.valueOf(remaining)));
			break;
		}
		case 4:
		{
			s_textBuffer.append(Game.getText(1191));
			break;
		}
		case 6:
		{
			int score = Hud.getScore();
			s_textBuffer.append(MathUtil.formatMessage(Game.getText(1194), String.valueOf(score)));
			break;
		}
		case 9:
		{
			int value = GameLogic.getTrackValue(s_trackIndex, 9, 2);
			s_textBuffer.append(MathUtil.formatMessage(Game.getText(1193), String.valueOf(value)));
			break;
		}
		case 10:
		{
			s_textBuffer.append(Game.getText(1186));
			break;
		}
		default:
			break;
		}
		setElementText(s_textBuffer.toString(), 43, 11, 0, 0);
	}

	public void handleLoadingState(int phase)
	{
		if (phase == 0)
		{
			enterLoading();
		}
		if (phase == 1)
		{
			updateLoading();
		}
		if (phase == 2)
		{
			paintLoading();
		}
		if (phase == 3)
		{
			exitLoading();
		}
		if (phase == 4)
		{
			resumeLoading();
		}
		if (phase == 5)
		{
			s_needsRedraw = true;
		}
	}

	public void enterLoading()
	{
		Game.setupLoading(0, 1, 24);
		s_needsRedraw = true;
		s_activeMenu = MENU_LOADING;
		GameLogic.startLoading();
	}

	public void exitLoading()
	{
		GameLogic.unloadResources(0);
		Game.playMusic(0, false);
	}

	public void updateLoading()
	{
		if (!s_loadDone)
		{
			GameLogic.continueLoading();
		}
		// The splash stays up until loading has finished and more than 2000 ms have passed.
		if (s_loadDone && s_loadTime > 2000)
		{
			s_activeMenu = MENU_MAIN;
			Game.setState(2);
		}
	}

	public void paintLoading()
	{
		if (s_needsRedraw || MathUtil.forceRedraw)
		{
			// This is opaque black, clearing the whole screen behind the centred splash.
			MathUtil.setColor(-16777216);
			MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
			s_splashSprites[0].draw(MathUtil.targetGraphics, MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1, 0);
			s_needsRedraw = false;
		}
	}

	public void resumeLoading()
	{
		s_needsRedraw = true;
		GameLogic.startLoading();
	}

	public void handleMenuState(int phase)
	{
		if (phase == 0)
		{
			Game.setSoftKeys(-1, -1, false);
			int selection = 0;
			if (!s_skipMenuTitle)
			{
				Menu.open(Game.getText(2), selection);
			}
		}
		if (phase == 1)
		{
			int key = MathUtil.getLastKey();
			int action = 0;
			switch (key)
			{
			case 1:
			case 8:
				action = 21;
				break;
			case 2:
			case 14:
				action = 32;
				break;
			case 3:
			case 10:
				action = 23;
				break;
			case 4:
			case 12:
				action = 24;
				break;
			case 5:
			case 11:
				action = 25;
				break;
			// Key 19 also hides the hint.
			case 19:
				action = 26;
				s_hintVisible = false;
				break;
			default:
				break;
			}
			if (Menu.select(action))
			{
				Game.setState(5);
			}
		}
		if (phase == 2)
		{
			Menu.paint(MathUtil.targetGraphics);
			// The scroll arrow is drawn only while the menu can scroll.
			if (Menu.getScrollState() != 0)
			{
				s_sprites[6].drawFrame(MathUtil.targetGraphics, 301, 275, 225, 0);
			}
		}
		if (phase == 4)
		{
			Menu.setActive(false);
		}
		if (phase == 5)
		{
			Menu.setActive(true);
		}
	}

	public void handleRaceState(int phase)
	{
		if (phase == 0)
		{
			enterRace();
		}
		if (phase == 1)
		{
			updateRace();
		}
		if (phase == 2)
		{
			Hud.paint();
		}
		if (phase == 3)
		{
			exitRace();
		}
		if (phase == 5)
		{
			refreshRaceScreen();
		}
	}

	public void enterRace()
	{
		if (s_demoMode)
		{
			if (!s_demoFinished)
			{
				// -1 keeps the demo countdown idle, since it only runs while above zero.
				s_demoTimer = -1;
			}
			else if (s_player.state == 1)
			{
			}
		}
		configureKeys(0, -1, false, 1, 0);
		// A frozen race stays frozen when returning from state 32 and is unfrozen otherwise.
		if (s_returnState != 32)
		{
			s_frozen = false;
		}
		s_quitRequested = false;
		s_inputBlocked = false;
		s_resetCount = 0;
		s_inputConsumed = false;
	}

	public void exitRace()
	{
		if (s_previousState == 32 || s_currentState == 32)
		{
			// Leaving the race to or from state 32 paints one last frame, and any failure while
			// painting is ignored.
			try
			{
				beginFrame();
				Hud.paint();
				endFrame();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	public void updateRace()
	{
		// Game type 3 stays in the race until slow motion runs out and then flags time up. Other
		// types, except 7, go to state 36 at once.
		if (s_raceOver && s_currentState == 29 && s_gameType != 7)
		{
			GameLogic.showMessage(1102, 5000);
			if (s_gameType != 3)
			{
				Game.setState(36);
				World.recordResult(s_player.raceTime, s_player.position);
			}
			else if (s_slowMotionTimer <= 0)
			{
				s_timeUp = true;
				Game.setState(36);
				World.recordResult(s_player.raceTime, s_player.position);
			}
		}
		else if (s_quitRequested)
		{
			Game.stopAllSounds();
			GameLogic.unloadImage(87);
			GameLogic.unloadImage(88);
			if (s_pendingScreen != 0)
			{
				// The pending screen is used once and cleared, and screen 21 also turns tournament
				// mode on. Without a pending screen, the in-game menu opens at screen 5.
				if (s_pendingScreen == 21)
				{
					s_tournamentMode = true;
				}
				s_menuScreen = s_pendingScreen;
				s_pendingScreen = 0;
			}
			else
			{
				s_menuScreen = 5;
			}
			s_activeMenu = MENU_INGAME;
			Game.setState(2);
		}
		if (s_demoMode && s_demoTimer > 0)
		{
			s_demoTimer -= MathUtil.rawDelta;
			if (s_demoTimer <= 0)
			{
				Audio.sendEvent(0, 0, 10);
			}
		}
		handleRaceKeys();
		if (s_slowMotionTimer > 0)
		{
			s_slowMotionTimer -= s_frameTime;
			if (s_slowMotionTimer <= 0)
			{
				s_slowMotionTimer = 0;
				s_timeUp = true;
				s_timeDivisor = 0;
			}
			else
			{
				s_timeDivisor = 3;
			}
		}
		else
		{
			s_timeDivisor = 0;
		}
		// A forced divisor overrides slow motion for this one frame and is then cleared.
		if (s_forcedTimeDivisor != 0)
		{
			s_timeDivisor = s_forcedTimeDivisor;
			s_forcedTimeDivisor = 0;
		}
		// slow motion divides the frame time
		if (s_timeDivisor != 0)
		{
			// This is integer division, so a 50 ms frame at divisor 3 becomes 16 ms. rawDelta is
			// divided too, so timers below run slow; the demo timer above already used the full
			// delta.
			s_frameTime /= s_timeDivisor;
			MathUtil.rawDelta /= s_timeDivisor;
		}
		if (!s_frozen)
		{
			if (s_timeDivisor != 3 && !s_player.boosting)
			{
				s_slowEffect = false;
			}
			else
			{
				s_slowEffect = true;
			}
			if (s_cameraPull > 0)
			{
				s_cameraPull -= fromFixed(50 * s_frameTime);
				if (s_cameraPull < 0)
				{
					s_cameraPull = 0;
				}
			}
			// Messages do not time out while slow motion (divisor 3) is on.
			if (s_timeDivisor != 3 && s_messageTime > 0)
			{
				s_messageTime -= MathUtil.rawDelta;
				if (s_messageTime <= 0)
				{
					s_messageId = -1;
				}
			}
			Game.updateTraffic(s_frameTime);
			GameLogic.updateMessages(s_frameTime);
			Layout.tick();
			Hud.update();
			Game.updateSparks();
			Hud.updateMarkers();
		}
		updateEffects();
		if (s_ghostEnabled)
		{
			Game.updateGhost();
		}
		// Each pending step changes top speed by 100 once the player is on a later segment than
		// the one recorded. The count moves toward zero, and the marker is cleared when it gets
		// there. After a lap wraps to low segments, steps wait until the stored segment is passed
		// again.
		if (s_speedSteps > 0 && s_player.segment > s_speedSegment)
		{
			s_topSpeed += 100;
			// Gear bands split -topSpeed..topSpeed evenly. A top speed of 1000 with 4 gears gives
			// a step of 500 and an offset of -750, the centre of the first band. gearCount must
			// not be 0.
			s_gearStep = s_topSpeed * 2 / s_gearCount;
			s_gearOffset = -s_topSpeed + s_gearStep / 2;
			s_speedSteps--;
			if (s_speedSteps != 0)
			{
				s_speedSegment = s_player.segment;
			}
			else
			{
				s_speedSegment = 0;
			}
		}
		if (s_speedSteps < 0 && s_player.segment > s_speedSegment)
		{
			s_topSpeed -= 100;
			s_gearStep = s_topSpeed * 2 / s_gearCount;
			s_gearOffset = -s_topSpeed + s_gearStep / 2;
			s_speedSteps++;
			if (s_speedSteps != 0)
			{
				s_speedSegment = s_player.segment;
			}
			else
			{
				s_speedSegment = 0;
			}
		}
		// In the finish sound sequence, sound 26 starts when the delay reaches 3. Once the delay
		// is 0 and 26 has ended, sound 11 plays and the phase moves to 2. When 11 and 10 are both
		// silent, a random track from 1 to 5 starts and the phase is set back to -1.
		if (s_finishPhase == 1 && s_finishDelay == 3)
		{
			playSound(26);
		}
		if (s_finishPhase == 1 && s_finishDelay == 0)
		{
			if (!Game.isSoundPlaying(26) && s_currentState == 29)
			{
				playSound(11);
				s_finishPhase = 2;
			}
		}
		else if (s_finishPhase == 2 && !Game.isSoundPlaying(11) && !Game.isSoundPlaying(10) && s_currentState == 29)
		{
			Game.stopAllSounds();
			s_musicTrack = MathUtil.randomRange(1, 5);
			if (s_currentState != 32)
			{
				Game.playMusic(s_musicTrack, false);
			}
			s_finishPhase = -1;
			s_finishDelay = 0;
		}
		// The delay drops by one per frame after the checks above, so the test for 3 fires on
		// exactly one frame.
		if (s_finishDelay > 0)
		{
			s_finishDelay--;
		}
	}

	void paintRaceFrame()
	{
		beginFrame();
		if (s_returnState != 30)
		{
			Hud.paint();
		}
		else
		{
			paintIntro();
		}
		endFrame();
	}

	static void resetRaceState()
	{
		s_speedSteps = 0;
		s_boostActive = false;
		s_boostTime = 0;
		s_boostLevel = 0;
		s_boostReady = false;
		s_bonusPoints = 0;
		s_comboPoints = 0;
		s_stuntPoints = 0;
		s_bonusShown = false;
		s_player.bonusTime = 0;
		s_player.bonusCount = 0;
		Game.resetPickups();
		GameLogic.resetMessages();
		if (s_paceCar != null)
		{
			s_paceCar.active = false;
		}
		s_resetPending = false;
		s_bonusCount = 0;
		World.resetObjects();
		World.resetTraffic();
		World.resetHazards();
		World.resetBonuses();
		GameLogic.resetCheckpoints();
		Game.resetSmoke();
		Game.refreshSkids();
		World.resetTriggers();
	}

	void updateFrameTime()
	{
		updateClock();
		s_frameTime = scaleTime(MathUtil.rawDelta);
	}

	void paintOverlayText()
	{
		// Frames are counted outside states 32 to 35 even while suspended; only the drawing is
		// skipped.
		if (MathUtil.currentState < 32 || MathUtil.currentState >= 36)
		{
			s_frameCount++;
		}
		if (MathUtil.suspended)
		{
			return;
		}
		if (s_overlayText != null && s_overlayText.length() > 0)
		{
			// A black bar one font line tall sits behind the text, on the top line or on the line
			// below it.
			if (s_overlayBelow)
			{
				s_overlayY = MathUtil.getFont().getHeight();
			}
			else
			{
				s_overlayY = 0;
			}
			MathUtil.setRgb(0, 0, 0);
			Game.fillArea(0, s_overlayY, getWidth(), MathUtil.getFont().getHeight());
			MathUtil.setRgb(255, 255, 255);
			MathUtil.drawString(s_overlayText, 1, s_overlayY, 20);
		}
	}

	public void handleRaceKeys()
	{
		// Keys act only in states 28 and 29.
		if (s_currentState != 29 && s_currentState != 28)
		{
			return;
		}
		boolean firstPressed = MathUtil.wasPressed(18);
		boolean secondPressed = MathUtil.wasPressed(17);
		boolean thirdHeld = MathUtil.isHeld(19);
		if (firstPressed || thirdHeld || secondPressed)
		{
			// Each flag is passed on its own, so handleAction also receives false for keys that
			// were not pressed.
			handleAction(firstPressed);
			handleAction(secondPressed);
			handleAction(thirdHeld);
		}
	}

	public void handleIntroState(int phase)
	{
		if (phase == 0)
		{
			enterIntro();
		}
		if (phase == 1)
		{
			updateIntro();
		}
		if (phase == 2)
		{
			paintIntro();
		}
		if (phase == 3)
		{
			exitIntro();
		}
		if (phase == 4)
		{
			resumeIntro();
		}
	}

	public void enterIntro()
	{
		playSound(32);
		Car.resetAll();
		GameLogic.pauseMessages();
		Layout.closeAll();
		Layout.open(45);
		configureKeys(0, -1, false, 1, 0);
		s_showHud = false;
		s_allowInput = false;
		resetCountdown();
	}

	public void exitIntro()
	{
		Game.stopSound(32);
		if (s_previousState == 32)
		{
		}
		if (s_previousState == 31)
		{
			s_showHud = true;
			s_allowInput = true;
			s_slowEffect = false;
			MathUtil.clearKeys();
			s_bonusCount = 0;
			s_bonusTimer = 0;
			Car.s_spawnDelay = 12000;
			s_extraCar.active = false;
		}
	}

	public void updateIntro()
	{
		Layout.animate(45, MathUtil.rawDelta);
		updateCamera(s_frameTime);
		s_introTimer -= s_frameTime;
		if (s_introTimer <= 0)
		{
			s_paceCar.active = false;
			// Game type 6 goes straight to state 29; the others pass through 31 first.
			if (s_gameType == 6)
			{
				Game.setState(29);
			}
			else
			{
				Game.setState(31);
			}
			s_resumeRace = false;
		}
		else if (s_controlMode == 1 && MathUtil.isHeld(18))
		{
			handleAction(true);
		}
		Layout.update();
		s_slowEffect = false;
	}

	public void updateCamera(int delta)
	{
		Car.updateAll(delta);
		// The player is held still during the intro because its motion is zeroed before the
		// physics step.
		s_player.speed = 0;
		s_player.acceleration = 0;
		s_player.state = 0;
		s_player.spin = 0;
		s_player.updatePhysics();
		if (!s_raceOver)
		{
			// move a car up one place when it has overtaken the one ahead
			for (int i = s_cars.length - 1; i > 0; i--)
			{
				Car ahead = s_cars[i - 1];
				s_player.checkCollision(s_cars[i]);
				// Walking from the back lets a car that passes several others climb past all of
				// them in one pass, since after a swap it is compared again at i - 1. Positions
				// swap along with the slots, so slot and position stay equal.
				if (s_cars[i].active && ahead.active && s_cars[i].position > ahead.position && s_cars[i].compareProgress(ahead) > 0)
				{
					s_cars[i].position = i - 1;
					s_cars[i - 1].position = i;
					Car swap = s_cars[i];
					s_cars[i] = s_cars[i - 1];
					s_cars[i - 1] = swap;
					if (s_cars[i].type == 0 || s_cars[i - 1].type == 0)
					{
						playSound(23);
					}
				}
			}
		}
		s_drawDistance = s_defaultDrawDistance;
		int height = s_player.jumpHeight;
		if (s_player.jumpHeight > 0)
		{
			// Subtracting the jump height clamped to 0..204 leaves max(0, jump - 204). A 300 jump
			// lifts the camera by 96; a 150 jump does not lift it at all.
			height -= s_player.jumpHeight < 0 ? 0 : s_player.jumpHeight > 204 ? 204 : s_player.jumpHeight;
			if (height < 0)
			{
				height = 0;
			}
		}
		s_cameraHeight = moveTowards(s_cameraHeight, height, GameListener.CAMERA_SPEED);
		int previousSegment = s_cameraSegment;
		s_cameraSegment = s_player.segment;
		// Segments are 1024 units long and the camera trails the player by distance plus pull plus
		// offset. With the player at 200 and a 400 trail, -200 wraps to 824 in the previous
		// segment. Only one segment is stepped back, so the trail must be at most 1024.
		s_cameraSegmentPos = s_player.segmentPos - (s_cameraDistance + s_cameraPull + s_cameraOffset);
		if (s_cameraSegmentPos < 0)
		{
			// the camera sits in the segment behind the player
			s_cameraSegmentPos += 1024;
			s_cameraSegment--;
			if (s_cameraSegment < 0)
			{
				// Behind segment 0 the camera wraps to the last segment of the loop.
				s_cameraSegment += s_segmentCount;
			}
			s_cameraCurve = (-(s_segmentCurves[s_player.segment] * s_player.segmentPos) >> 10) + s_curveBase;
			s_cameraX = s_player.lateral;
			s_cameraX -= MathUtil.fromFixed(MathUtil.sinFixed(s_cameraCurve) << 10);
			s_cameraX -= MathUtil.fromFixed(MathUtil.sinFixed(s_cameraCurve + s_segmentCurves[s_player.segment]) * s_player.segmentPos);
		}
		else
		{
			s_cameraCurve = (s_segmentCurves[s_player.segment] * (1024 - s_player.segmentPos) >> 10) + s_curveBase;
			s_cameraX = s_player.lateral - MathUtil.fromFixed(MathUtil.sinFixed(s_cameraCurve) * s_player.segmentPos);
		}
		// Pitch follows the segment slope only while the car is on the ground.
		if (s_player.jumpHeight == 0)
		{
			s_cameraPitch = GameLogic.approach(s_cameraPitch, s_segmentSlopes[s_player.segment], delta * 3);
		}
		World.setZone(GameLogic.lookupZone(s_player.lane, s_player.segment, 3));
		int curve = s_horizonBase + (s_segmentCurves[s_player.segment] * s_player.segmentPos >> 10) - (s_curveBase << 1);
		// Scenery 62 keeps the sky fixed; otherwise the sky scrolls with the curve angle modulo
		// 360.
		if (s_sceneryId == 62)
		{
			s_skyScroll = 0;
		}
		else
		{
			s_skyScroll = MathUtil.fromFixed(MathUtil.toDegrees(curve) % 360 * s_skyScrollScale);
		}
		int offsetX = 0;
		int offsetY = 0;
		MathUtil.normalizeAngle(s_horizonShift);
		int halfAngle = MathUtil.toDegrees(s_horizonAngle) >> 1;
		s_horizonY = GameLogic.approach(s_horizonY, s_horizonTarget - s_horizonShift + (s_segmentSlopes[s_player.segment] << 1), s_frameTime << 2);
		// The horizon never rises above limit 7 minus the shift.
		if (s_horizonY < s_horizonLimits[7] - s_horizonShift)
		{
			s_horizonY = s_horizonLimits[7] - s_horizonShift;
		}
		s_cloudOffset = MathUtil.fromFixed(MathUtil.mulFixed(curve << 1, s_cloudSpeed));
		// keep the cloud offset within one cloud width
		if (s_cloudOffset > 0)
		{
			// Leaves the offset in [-cloudWidth, 0]. With a width of 256, 300 becomes -212 and
			// -600 becomes -88. cloudWidth must be positive or these loops never end.
			while (s_cloudOffset > 0)
			{
				s_cloudOffset -= s_cloudWidth;
			}
		}
		else if (s_cloudOffset < -s_cloudWidth)
		{
			while (s_cloudOffset < -s_cloudWidth)
			{
				s_cloudOffset += s_cloudWidth;
			}
		}
		s_groundOffset = s_horizonY + s_horizonShift - s_groundHeight - s_groundBase;
		// With the ground locked, the ground offset is capped at 0.
		if (s_groundLock != 0 && s_groundOffset > 0)
		{
			s_groundOffset = 0;
		}
		Game.updateSparks();
		Game.updateDebris();
		updateCarEffects(delta);
		World.updateObjects();
		World.updateLayer(0);
		Game.refreshSkids();
		Game.updateSkids();
		World.updateTriggers();
	}

	public void paintIntro()
	{
		// The frame is opened and closed here only when state 32 is involved.
		if (s_previousState == 32 || s_currentState == 32)
		{
			beginFrame();
		}
		Hud.paint();
		Layout.reset(45, false);
		setElementString(1108, 45, 2, 0, 0);
		setElementString(1109, 45, 3, 0, 0);
		setElementString(1110, 45, 4, 0, 0);
		if (s_previousState == 32 || s_currentState == 32)
		{
			endFrame();
		}
	}

	void resetCountdown()
	{
		s_countdownStep = 0;
		s_introDone = false;
		s_countdownTimer = Timing.COUNTDOWN_TIME;
	}

	void resumeIntro()
	{
		refreshRaceScreen();
	}

	public void handleFinishState(int phase)
	{
		if (phase == 0)
		{
			enterFinish();
		}
		if (phase == 1)
		{
			updateFinish();
		}
		if (phase == 2)
		{
			paintFinish();
		}
		if (phase == 3)
		{
			exitFinish();
		}
	}

	public void enterFinish()
	{
		if (!Hud.isSkippable())
		{
			s_resultTimer = 1500;
		}
		else
		{
			s_resultTimer = 0;
		}
		Game.setSoftKeys(-1, -1, false);
		s_needsRedraw = true;
		Game.stopSound(s_musicTrack);
		s_raceWon = Hud.isWin();
		Hud.saveResult();
		if (s_gameType != 6)
		{
			playSound(13);
		}
	}

	public void exitFinish()
	{
	}

	public void updateFinish()
	{
		// The player is put on autopilot with input cleared, and updateRace still runs so the race
		// keeps moving behind the results.
		Car.s_driveMode = Tuning.AI_AUTOPILOT;
		s_player.input = 0;
		Car.s_autoDrive = true;
		s_player.tilt = 0;
		updateRace();
		s_resultTimer += MathUtil.rawDelta;
		// This reads as (stopped and over 2000 ms) or over 5000 ms. When results can't be skipped
		// the timer starts at 1500, so a stopped car leaves after 500 ms and any car after 3500
		// ms.
		if (s_player.speed == 0 && s_resultTimer > 2000 || s_resultTimer > 5000)
		{
			if (s_raceWon)
			{
				Game.setState(11);
			}
			else
			{
				Game.setState(12);
			}
		}
	}

	public void paintFinish()
	{
		if (s_previousState == 32 || s_currentState == 32)
		{
			beginFrame();
		}
		Hud.paint();
		if (s_previousState == 32 || s_currentState == 32)
		{
			endFrame();
		}
	}

	public void handleRespawnState(int phase)
	{
		if (phase == 0)
		{
			enterRespawn();
		}
		if (phase == 1)
		{
			updateRespawn();
		}
		if (phase == 2)
		{
			paintRespawn();
		}
		if (phase == 3)
		{
			exitRespawn();
		}
	}

	public void enterRespawn()
	{
	}

	public void exitRespawn()
	{
	}

	public void updateRespawn()
	{
		s_countdownTimer -= s_frameTime;
		if (s_countdownTimer < 0)
		{
			// each track object takes 7 ints: type first, state last
			for (int i = 0; i < s_trackObjectCounts[s_trackIndex][s_routeIndex]; i++)
			{
				// Objects of type 9 get state 3 on respawn, except in game type 10.
				if (s_gameType != 10 && s_trackObjects[s_trackIndex][s_routeIndex][i * 7 + 0] == 9)
				{
					s_trackObjects[s_trackIndex][s_routeIndex][i * 7 + 6] = 3;
				}
			}
			// Half the top speed is passed, signed by which side of centre the player is on; a
			// lateral of exactly 0 takes the negative side.
			if (s_keepSpeed)
			{
				if (s_player.lateral > 0)
				{
					s_player.place(s_player.route, s_player.segment, s_player.segmentPos, s_topSpeed / 2, 0);
				}
				else
				{
					s_player.place(s_player.route, s_player.segment, s_player.segmentPos, -s_topSpeed / 2, 0);
				}
			}
			else
			{
				s_player.place(s_player.route, s_player.segment, s_player.segmentPos, 0, 0);
			}
			s_player.setSpeed(256);
			s_cameraX = s_player.lateral;
			s_player.damaged = false;
			s_player.boosting = false;
			s_player.damageTime = 0;
			s_player.skid = 0;
			s_curveState = 0;
			Car.resetAll();
			for (int i = 0; i < s_cars.length; i++)
			{
				// Active type-1 cars that are not boosting restart at speed 1024.
				if (s_cars[i].type == 1 && s_cars[i].active && !s_cars[i].boosting)
				{
					s_cars[i].setSpeed(1024);
				}
			}
			if (s_hideCompanion)
			{
				s_companion.active = false;
			}
			s_raceStartTime = Timing.RACE_START_TIME;
			MathUtil.clearKeys();
			Game.setState(29);
		}
	}

	public void paintRespawn()
	{
		MathUtil.setColor(0);
		Game.setClip(0, 0, Screen.WIDTH, Screen.HEIGHT);
		MathUtil.fillRect(0, 0, Screen.WIDTH, Screen.HEIGHT);
		Layout.draw(4);
	}

	public void handlePauseMenuState(int phase)
	{
		if (phase == 0)
		{
			enterPauseMenu();
		}
		if (phase == 1)
		{
			updatePauseMenu();
		}
		if (phase == 2)
		{
			paintPauseMenu();
		}
		if (phase == 3)
		{
			exitPauseMenu();
		}
	}

	public void enterPauseMenu()
	{
		playSound(10);
		Layout.load(34);
		s_buildingMenu = true;
		initLayout(34, false);
		if (s_extendedPause)
		{
			GameLogic.setMenuItems(4, PAUSE_ITEMS_EXTENDED);
		}
		else
		{
			GameLogic.setMenuItems(4, PAUSE_ITEMS);
		}
		buildMenuItems(4, 34, 2, 1, 0, 4);
		Game.setSoftKeys(2, 1, false);
		// In tournament play (except game type 7) items 3 to 6 are enabled, while items 7 and 8
		// are enabled only when World reports 0 or 1 unlocked.
		if (s_tournamentMode && s_gameType != 7)
		{
			Layout.setItemEnabled(34, 3, 10, true);
			Layout.setItemEnabled(34, 4, 10, true);
			Layout.setItemEnabled(34, 5, 10, true);
			Layout.setItemEnabled(34, 6, 10, true);
			for (int i = 0; i < 2; i++)
			{
				Layout.setItemEnabled(34, 7 + i, 10, false);
				if (World.isUnlocked(i))
				{
					Layout.setItemEnabled(34, 7 + i, 10, true);
				}
			}
		}
		else
		{
			Layout.setItemEnabled(34, 3, 10, false);
			Layout.setItemEnabled(34, 4, 10, false);
			Layout.setItemEnabled(34, 5, 10, false);
			Layout.setItemEnabled(34, 6, 10, false);
			Layout.setItemEnabled(34, 7, 10, false);
			Layout.setItemEnabled(34, 8, 10, false);
		}
		s_buildingMenu = false;
		if (Audio.isPlaying(s_musicTrack))
		{
			Audio.stop(s_musicTrack);
		}
		try
		{
			// This paints the race once so the screen behind the menu is current, and any
			// exception is ignored.
			paintRaceFrame();
		}
		catch (Exception ignored)
		{
		}
		if (s_returnState == 30)
		{
			s_resumeRace = true;
		}
	}
}
