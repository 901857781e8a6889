import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.UiApplication;

public final class GameScreen extends MathUtil implements SystemListener2, GameListener {
  static int bgColor = Config.backgroundColor;

  static int baseOffset = 400;

  static Sprite[] sprites = null;

  static int drawMode = 0;

  static int gameState;

  public static int[] activeCodes;

  public static int activeCode;

  public static final int[] LAYOUT_PLAIN = {
      151, 20, 33, 4, 110, 111, 112, 113, 114, 115, 116, 117, 0, 150, 78, 46, 45, 52, 0, 150
  };

  public static int[] keyStates = new int[16];

  static boolean autoScroll = true;

  public static int activeEffect = -1;

  public static int screenType;

  public static int cameraY;

  public static int cameraZ;

  public static int elapsedMs2;

  static int timerBase;

  static int[][] menuItems2;

  static int menuIndex;

  public static int loadStage;

  public static int loadSubStage;

  public static boolean needsRedraw2;

  static int frameDelta;

  static int flags;

  static int laneLeft;

  static int laneRight;

  static int cameraX;

  static int resumeTick;

  static int scrollPosLo;

  static int lineY;

  static int cellCol;

  static int wrapWidth;

  static boolean frameLocked;

  static int gameMode;

  static int bgPos;

  static Car[] actors;

  static Car player;

  static int sceneIndex;

  static final int[] keysFire = { 5, 11, 17 };

  static final int[] KEYS_CONFIRM = { 5, 11 };

  static final int[] keySet = { 1, 8, 5, 11 };

  static int abCount;

  static int abIndex;

  static boolean abActive = false;

  static boolean abCubeDone;

  static boolean eventDelayed;

  static boolean eventArmed;

  public static int abCubeLevel;

  static boolean abCubeStarted;

  static boolean leftEnabled = true;

  static boolean rightEnabled = true;

  static boolean adOpen = false;

  static int eventCode;

  static byte lastSubmenu = -1;

  static byte lastTab = -1;

  static boolean disposed;

  static int creditPage;

  static int creditTarget = -1;

  static boolean clearPending = false;

  public static boolean confirmPressed = false;

  public static int currentTime;

  static int introFlag;

  static int phase;

  static int phaseTimer = -1;

  static int phaseStep;

  static int connectCode = -1;

  static int barWidth = MathUtil.unitScale;

  static int connectFlags;

  public static String assetPath = "/12";

  public static boolean hasSound = true;

  public static boolean foreground = true;

  public static boolean hasNetwork = false;

  public static boolean backlightOn = true;

  public static int pointsA;

  public static int osVersion;

  public static int deviceSeries;

  public static String deviceName;

  static long keyPressTime;

  static int heldKey = -1;

  static boolean isSaving = false;

  public void drawMenuItems() {
    if (menuIndex < 0) {
      return;
    }
    if (menuItems2 == null) {
      return;
    }
    if (menuItems2[menuIndex] == null) {
      return;
    }
    int i = 10;
    // Every item row from 70 to 79 is hidden before the used ones are turned back on.
    for (i = 0; i < 2; i++) {
      StageManager.setFlag(32, 70 + i, 10, false);
    }
    for (i = 0; i < 3; i++) {
      StageManager.setFlag(32, 74 + i, 10, false);
    }
    for (i = 0; i < 2; i++) {
      StageManager.setFlag(32, 72 + i, 10, false);
    }
    for (i = 0; i < 3; i++) {
      StageManager.setFlag(32, 77 + i, 10, false);
    }
    StageManager.setFlag(32, 34, 12, true);
    int iconRow = 70;
    int lastIconRow = 71;
    int valueRow = 72;
    int lastValueRow = 73;
    int itemCount = 0;
    // Menu 1 always counts as three items, one per part, and menu 0 as one. Other menus count
    // every entry that is not -1.
    for (int k = 0; k < menuItems2[menuIndex].length; k++) {
      if (menuItems2[menuIndex][k] != -1) {
        if (menuIndex == 1) {
          itemCount = 3;
          break;
        }
        if (menuIndex == 0) {
          itemCount = 1;
          break;
        }
        itemCount++;
      }
    }
    // an odd number of items uses the second row layout
    if (itemCount % 2 != 0) {
      iconRow = 74;
      lastIconRow = 76;
      valueRow = 77;
      lastValueRow = 79;
    }
    int drawn = 0;
    int slot = 0;
    if (itemCount > 0) {
      // The starting slot is the size of the row span divided by the divisor result: rows 70 to 71
      // give 2 and rows 74 to 76 give 3.
      slot = lastIconRow - iconRow + 1;
      slot = slot / divisor(2, itemCount);
    }
    for (int k = 0; k < menuItems2[menuIndex].length; k++) {
      if (menuItems2[menuIndex][k] != -1) {
        // Each entry packs two 16-bit fields, for example 0x00030002 gives high 3 and low 2. The
        // shift is arithmetic, so a negative entry would give a negative high; -1 marks an empty
        // entry and is skipped.
        int high = menuItems2[menuIndex][k] >> 16;
        int low = menuItems2[menuIndex][k] & 0xFFFF;
        int level = 0;
        if (menuIndex == 1) {
          for (int part = 0; part < 3; part++) {
            StageManager.setValue(
                32, iconRow + slot, 6, StageManager.getValue(32, 23 + CityMapUtil.getTypeIndex(low, part), 6));
            StageManager.setFlag(32, iconRow + slot, 10, true);
            level = CityMapUtil.getLevelIndex(low, part);
            StageManager.setValue(
                32, valueRow + slot, 6, StageManager.getValue(32, 35 + level, 6));
            StageManager.setFlag(32, valueRow + slot, 10, true);
            slot++;
          }
          StageManager.setFlag(32, 11, 5, true);
        } else if (menuIndex == 0) {
          creditPage = high;
          StageManager.setValue(
              32, iconRow + slot, 6, StageManager.getValue(32, 23 + CityMapUtil.getTypeIndex(high, low), 6));
          StageManager.setFlag(32, iconRow + slot, 10, true);
          StageManager.setValue(
              32, valueRow + slot, 6, StageManager.getValue(32, 35 + CityMapUtil.getLevelIndex(high, low), 6));
          StageManager.setFlag(32, valueRow + slot, 10, true);
          slot++;
          StageManager.setFlag(32, 8, 5, true);
          // Only the first used entry of menu 0 is shown; its index is kept for later.
          creditTarget = k;
          break;
        } else if (menuIndex == 2) {
          int type = high;
          level = low;
          StageManager.setValue(
              32, iconRow + slot, 6, StageManager.getValue(32, 23 + type, 6));
          StageManager.setFlag(32, iconRow + slot, 10, true);
          StageManager.setValue(
              32, valueRow + slot, 6, StageManager.getValue(32, 35 + level, 6));
          StageManager.setFlag(32, valueRow + slot, 10, true);
          slot++;
          StageManager.setFlag(32, 8, 5, true);
        }
        // Menu 0 breaks out before reaching this, so only menus 1 and 2 set these rows. For menu
        // 1, level is the one from the last part, part 2.
        StageManager.setValue(
            32, 5, 8, StageManager.getValue(32, 43 + level, 8));
        StageManager.setFlag(32, 6, 12, true);
        StageManager.setFlag(32, 7, 12, true);
        short s1 = StageManager.getValue(32, 52 + level, 10);
        StageManager.setValue(32, 6, 10, s1);
        StageManager.setValue(32, 7, 10, s1);
        drawn++;
      } else if (menuIndex != 0) {
        break;
      }
    }
    StageManager.setFlag(32, 80, 10, false);
    StageManager.setFlag(32, 81, 10, false);
  }

  public void showMenuMessage() {
    if (disposed) {
      return;
    }
    if (!needsRedraw2 && !forceRedraw) {
      return;
    }
    setPageMode(32);
    Overlay.setTitle(2357);
    int skillItemBoxRow = 82;
    drawButton(32, skillItemBoxRow);
    int skillPointRow = 21;
    int skillDescRow = 19;
    int skillTitleRow = 18;
    int advanceBoxRow = 16;
    int advanceTextRow = 17;
    String str = null;
    if (menuItems2 == null) {
      return;
    }
    if (menuItems2[menuIndex] == null) {
      return;
    }
    if (menuIndex == 1) {
      drawIndexedElementAt(2371, 32, advanceBoxRow, 0, 0);
      drawIndexedElementAt(2374, 32, advanceTextRow, 0, 0);
    }
    if (menuIndex == 0) {
      drawStringAt(getString(2375), 32, skillTitleRow, 0, 0);
    }
    if (menuIndex == 2) {
      drawStringAt(getString(2375), 32, skillTitleRow, 0, 0);
    }
    for (int k = 0; k < menuItems2[menuIndex].length; k++) {
      // str carries over between iterations, so an entry that sets nothing redraws the previous
      // description.
      if (menuItems2[menuIndex][k] != -1) {
        int high = menuItems2[menuIndex][k] >> 16;
        int low = menuItems2[menuIndex][k] & 0xFFFF;
        if (menuIndex == 1) {
          str = getString(CityMapUtil.getNameId(low));
        } else if (menuIndex == 0) {
          CityMapUtil.getLevelIndex(high, low);
          str = getString(2372);
          drawStringElement(
              str + (creditPage + 1), 32, skillPointRow, 0, 0);
          return;
        }
        if (str != null) {
          drawStringElement(str, 32, skillDescRow, 0, 0);
        }
      } else if (menuIndex != 0) {
        break;
      }
    }
  }

  void selectFirstMenu() {
    menuIndex = 0;
    boolean bool = false;
    while (!bool) {
      if (menuItems2 == null) {
        break;
      }
      if (menuItems2[menuIndex] != null) {
        bool = true;
      } else {
        menuIndex++;
      }
      if (menuIndex == 3) {
        // If none of the first three menus exists, menuIndex ends at 3, so menuItems2 needs at
        // least three entries once the scan gets that far.
        bool = true;
      }
    }
    // Control falls through to key registration when no menu was found or menuItems2 is null.
    if (menuIndex != 3) {
      if (menuItems2 != null) {
        clearPending = true;
        RaceScreen.setAimTarget(24);
        return;
      }
    }
    RaceLogic.registerKeyMappings();
  }

  public void onLoadStep(int message) {
    if (message == 0) {
      loadResources();
    }
    if (message == 1) {
      processInput();
    }
    if (message == 2) {
      tickClock();
    }
    if (message == 3) {
      startSession();
    }
    // Message 4 has no handler here.
    if (message == 5) {
      closeScreen();
    }
  }

  public void loadResources() {
    try {
      Thread.sleep(500L);
    } catch (Exception exception) {
    }
    RaceScreen.clearSlot(10);
    cancelEntry(18);
    setOffscreenTarget();
    drawFrame2();
    clearGraphicsTarget();
    StageManager.resetPhase();
    Overlay.reset();
    StageManager.setSpriteVisible(33);
    RaceScreen.showPrompt(2, -1, false);
    needsRedraw2 = true;
  }

  public void startSession() {
    timerBase = RaceLogic.findCurrentTier() + 1;
    RaceScreen.saveGameState();
  }

  public void processInput() {
    StageManager.updateStep();
    Overlay.update(frameTime);
    Overlay.updateInput();
    StageManager.activateStage(33, frameTime);
    // Confirm keys take priority over fire keys when both are down.
    if (gameState == 1) {
      if (RaceScreen.hasVisiblePixel(KEYS_CONFIRM)) {
        cellCol = keyStates[12];
        requestEntry(10, true);
        StageManager.setTransition(22);
        confirmPressed = true;
      } else if (RaceScreen.hasVisiblePixel(keysFire)) {
        requestEntry(10, true);
        Overlay.handleFire();
      }
    }
  }

  public void tickClock() {
    if (!needsRedraw2 && !forceRedraw) {
      return;
    }
    currentTime = RaceLogic.findCurrentTier();
    StageManager.setValue(33, 9, 6, currentTime);
    setPageMode(33);
    Overlay.setTitle(2357);
    drawSpriteEx(33, 4, currentTime, 0, false);
    RaceLogic.drawMessage(2592, 33, 7, 0, 0);
    // blinking prompt
    if ((System.currentTimeMillis() & 512L) != 0L) {
      drawIndexedElementAt(2593, 33, 8, 0, 0);
    }
  }

  public void onPhase(int message) {
    if (message == 0) {
      resetGame();
    }
    if (message == 1) {
      runFrame();
    }
    if (message == 2) {
      drawFrame4();
    }
    if (message == 3) {
      sleepShort();
    }
    if (message == 4) {
      leaveScreen();
    }
    // Messages 4 and 5 both leave the screen.
    if (message == 5) {
      leaveScreen();
    }
  }

  public void resetGame() {
    introFlag = 1;
    if (eventArmed) {
      if (!eventDelayed) {
        eventCode = -1;
      } else {
        eventCode = 500;
      }
      SoundManager.releaseCurrent(0);
    }
    configure(0, -1, false, 1, 0);
    // Screen type 32 returns before the phase and player state below are reset.
    if (screenType == 32) {
      return;
    }
    // Mode 9 starts with a 3000 ms intro, mode 7 goes straight to exit, and every other mode
    // starts the 500 ms play phase.
    if (gameMode == 9) {
      phase = 0;
      setIntroPhase();
    } else if (gameMode == 7) {
      phase = 3;
    } else {
      phase = 1;
      enterPlayPhase();
    }
    player.boostTicks = 0;
    player.dazeTimer = 0;
    Car.idleTime = 0;
    releaseOffscreen();
    Car.damage2 = 0;
    for (int i = 0; i < actors.length; i++) {
      actors[i].targetLane = 0;
    }
  }

  public void sleepShort() {
    try {
      Thread.sleep(100L);
    } catch (Exception exception) {
    }
  }

  public void runFrame() {
    if (!UiApplication.getApplication().isForeground()) {
      showNotify();
    }
    handleSoftKeys();
    switch (phase) {
      case 0:
        updateIntro();
        break;
      case 1:
        updatePlay();
        break;
      case 2:
        updateCountdown();
        break;
      case 3:
        exitGame2();
        break;
      default:
        break;
    }
    RaceScreen.computeSegments();
    updateWorld();
    RaceScreen.updateWater();
  }

  public void drawFrame4() {
    // The offscreen target is set and cleared under the same condition, so the two checks must
    // stay identical.
    if (cameraZ == 32 || cameraY == 32) {
      setOffscreenTarget();
    }
    RaceScreen.drawFrame();
    if (frameLocked) {
      RaceScreen.drawSparks(screenGraphics);
    }
    Overlay.draw();
    if (phase == 2) {
      drawCountdown();
    } else if (phase == 0) {
      Overlay.drawIntro();
    }
    if (cameraZ == 32 || cameraY == 32) {
      clearGraphicsTarget();
    }
  }

  void setIntroPhase() {
    phaseTimer = 3000;
    autoScroll = false;
    leftEnabled = false;
    rightEnabled = false;
  }

  void updateIntro() {
    phaseTimer -= frameTime;
    syncScroll();
    if (phaseTimer < 0) {
      phase = 1;
      enterPlayPhase();
    }
  }

  void syncScroll() {
    bgPos = QHud2.restOffset;
    resumeTick = player.segment;
    // The lane offset lives in a 0..1023 range. A negative result borrows one segment, and segment
    // 0 wraps to wrapWidth - 1. For example, lane 100 with offset 400 gives 724 on the previous
    // segment.
    scrollPosLo = player.lane - baseOffset;
    if (scrollPosLo < 0) {
      scrollPosLo += 1024;
      resumeTick--;
      if (resumeTick < 0) {
        resumeTick += wrapWidth;
      }
    }
    cameraX = 0;
    lineY = player.lateral;
    player.laneIndex = 0;
    bgColor = Config.backgroundColor;
    laneLeft = 200;
    laneRight = 204;
    baseOffset = 400;
    sceneIndex = Screen.sceneId;
  }

  void enterPlayPhase() {
    phaseTimer = 500;
    autoScroll = true;
    leftEnabled = true;
    rightEnabled = true;
  }

  void updatePlay() {
    phaseTimer -= frameTime;
    syncScroll();
    resumeTick = player.segment;
    scrollPosLo = player.lane - baseOffset;
    if (scrollPosLo < 0) {
      scrollPosLo += 1024;
      resumeTick--;
      if (resumeTick < 0) {
        resumeTick += wrapWidth;
      }
    }
    cameraX = 0;
    lineY = player.lateral;
    player.laneIndex = 0;
    bgColor = Config.backgroundColor;
    laneLeft = 200;
    laneRight = 204;
    baseOffset = 400;
    sceneIndex = Screen.sceneId;
    if (phaseTimer < 0) {
      phase = 2;
      startCountdown();
    }
  }

  void startCountdown() {
    phaseStep = 0;
    connectFlags = 0;
    // connectFlags is 0 here, so the bar starts at a quarter unit.
    barWidth = (unitScale >> 2) + unitScale * connectFlags / 250;
    connectCode = 19 + phaseStep;
    SoundManager.releaseCurrent(0);
  }

  void updateCountdown() {
    // A player already in phase 1 skips the countdown entirely.
    if (player.phase != 1) {
      connectCode = 19 + phaseStep;
      // The sound for a step is cancelled only on the step's first frame, when elapsed time is
      // still 0.
      if (connectFlags == 0) {
        switch (phaseStep) {
          case 0:
            cancelEntry(25);
            try {
              Thread.sleep(100L);
            } catch (Exception exception) {
            }
            break;
          case 1:
            cancelEntry(25);
            try {
              Thread.sleep(100L);
            } catch (Exception exception) {
            }
            break;
          case 2:
            cancelEntry(25);
            break;
          default:
            break;
        }
      }
      // A step normally ends after 750 ms. While slot 25 reports ready, the end keeps moving past
      // the elapsed time, but only below 1250 ms, so a step never lasts much past that.
      int i = 750;
      connectFlags += frameTime;
      try {
        // hold the current step while its sound is still playing
        if (connectFlags > i && RaceScreen.isSlotReady(25) && connectFlags < 1250) {
          i = connectFlags + 1;
        }
      } catch (Exception exception) {
      }
      // Bar animation in each step: from 0 to 250 ms it grows linearly from a quarter unit to 1.25
      // units (125 ms gives 0.75 units). It then holds 1.25 units up to 500 ms and 1 unit until
      // the end of the step.
      if (connectFlags <= 250) {
        barWidth = (unitScale >> 2) + unitScale * connectFlags / 250;
      } else if (connectFlags <= 500) {
        barWidth = unitScale + (unitScale >> 2);
      } else if (connectFlags <= i) {
        barWidth = unitScale;
      } else {
        connectFlags = 0;
        // After step 2 finishes, the countdown ends and the game moves to phase 3.
        phaseStep++;
        if (phaseStep > 2) {
          connectCode = -1;
          phase = 3;
          lastSubmenu = 1;
          lastTab = 3;
        }
      }
    } else {
      phase = 3;
    }
  }

  void drawCountdown() {
    if (player.phase != 1) {
      sprites[43].drawFrame(
          screenGraphics, connectCode, Camera.centerX, 140, 0);
      StageManager.incrementCounter(1);
    }
  }

  void exitGame2() {
    RaceScreen.setAimTarget(29);
    endState();
    flags |= 0x80;
  }

  void updateWorld() {
    boolean isFrameLocked = true;
    // The frame lock stays on for any frame that starts with time left, even if this subtraction
    // takes it below zero. The next frame clamps it to 0.
    if (Car.scheduleElapsed > 0) {
      Car.scheduleElapsed -= frameDelta;
    } else {
      isFrameLocked = false;
      Car.scheduleElapsed = 0;
    }
    player.updateBoost(frameDelta, Tuning.speedUnit * 5, 6, isFrameLocked);
    // While a key is held, boost is updated a second time this frame with the lock forced on, and
    // the background eases toward the boost offset.
    if (RaceScreen.isKeyHeld(keySet)) {
      player.updateEvent(frameDelta);
      player.updateBoost(frameDelta, Tuning.speedUnit * 5, 6, true);
      bgPos = Overlay.approach(bgPos, QHud2.boostOffset, frameDelta * 3);
    } else {
      bgPos = Overlay.approach(bgPos, QHud2.restOffset, frameDelta * 3);
    }
    for (int i = 0; i < actors.length; i++) {
      if (actors[i] != null)
        if ((actors[i]).mode == 1)
          actors[i].computeFlags();
    }
    player.computeFlags();
  }

  public void onEnterScreen(int message) {
    if (message == 0) {
      // The layer is loaded from pack "/9" only once; message 3 releases it so it can load again.
      if (sprites[0] == null) {
        openPack("/9");
        assetPath = "/9";
        sprites[0] = createLayer(0, -1, false, false);
        closePack();
      }
      StageManager.setSpriteVisible(6);
      StageManager.resetPhase();
      RaceScreen.showPrompt(-1, -1, false);
      loadStage = 1;
      loadSubStage = 0;
      RaceScreen.requestSlot(0, false);
    }
    if (message == 3 &&
      sprites[0] != null) {
      sprites[0].release();
      sprites[0] = null;
      freeMemory();
    }
    if (message == 1) {
      StageManager.updateStep();
      StageManager.activateStage(6, frameTime);
      // Once more than 2000 ms have passed in game state 1, this moves to stage 5 with the plain
      // layout.
      if (gameState == 1 && elapsedMs2 > 2000) {
        requestEntry(10, true);
        try {
          Thread.sleep(200L);
        } catch (Exception exception) {
        }
        activeCode = 5;
        activeCodes = LAYOUT_PLAIN;
        StageManager.setTransition(5);
      }
    }
    if (message == 2) {
      setPageMode(6);
    }
    if (message == 5) {
      closeScreen();
    }
  }

  /**
   * Returns the first matching position, or -1 if the value is absent.
   */
  public static int indexOf(int[] array, int value) {
    for (int i = 0; i < array.length; i++) {
      if (array[i] == value) {
        return i;
      }
    }
    return -1;
  }

  GameScreen(Object owner, Object host) {
    super(owner, host);
    String version = DeviceInfo.getSoftwareVersion();
    // Builds a two-digit version from characters 0 and 2, so "4.7..." gives 47. Parsing throws if
    // either of those characters is not a digit.
    osVersion = Integer.parseInt(
        new StringBuffer().append(String.valueOf(version.charAt(0)))
        .append(String.valueOf(version.charAt(2)))
        .toString());
    mapKey(true, 80, 48);
    mapKey(true, 32, 59);
    mapKey(true, -9, 61);
    deviceName = DeviceInfo.getDeviceName();
    // The series is taken from the first two characters of the device name, so "9220" gives 92.
    // This throws on names that are shorter or not numeric.
    deviceSeries = Integer.parseInt(deviceName.substring(0, 2));
    // device-specific settings
    if (deviceName.equals("9220")) {
      Screen.smoothScroll = false;
      Screen.targetFps = 15;
    }
    if (deviceName.equals("9320")) {
      Screen.smoothScroll = false;
      Screen.targetFps = 15;
    }
    RaceLogic.init();
    RaceScreen.init();
    StageManager.init();
  }

  public void updateTick() {
    // With input disabled, the first pressed key only re-enables input and is otherwise consumed.
    if (getPressedKey() != -1 && !hasSound) {
      hasSound = true;
      return;
    }
    if (!UiApplication.getUiApplication().getActiveScreen().isFocus() && (cameraY == 20 || cameraY == 10)) {
      return;
    }
    if (!UiApplication.getApplication().isForeground() && cameraY == 2) {
      return;
    }
    if (!UiApplication.getApplication().isForeground() || !UiApplication.getUiApplication().getActiveScreen().isFocus()) {
      RaceScreen.flushAllSlots();
    }
    // Automatic pause on lost focus or foreground, and resume on regaining them, only run when the
    // version is above 47.
    if (osVersion > 47) {
      if (!UiApplication.getUiApplication().getActiveScreen().isFocus() || !foreground || !UiApplication.getApplication().isForeground()) {
        if (!paused) {
          hideNotify();
        }
      } else if (paused || forceRedraw) {
        showNotify();
        paused = false;
      }
    }
    // release a navigation key that has been held past its timeout
    if (isSaving) {
      // Key -8 times out after 50 ms and the others after 300 ms; pollKeys uses 100 ms for the
      // others.
      if (heldKey == -8) {
        if (System.currentTimeMillis() - keyPressTime > 50L) {
          // isSaving must be cleared before calling keyReleased, or the tracked-key filter in
          // keyReleased would swallow this synthetic release.
          isSaving = false;
          keyReleased(heldKey);
          heldKey = -1;
        }
      } else if (System.currentTimeMillis() - keyPressTime > 300L) {
        isSaving = false;
        keyReleased(heldKey);
        heldKey = -1;
      }
    }
    if (paused) {
      return;
    }
    // After the backlight comes back on, input stays disabled for four ticks and is then
    // re-enabled.
    if (hasNetwork && !hasSound) {
      pointsA++;
      if (pointsA > 3) {
        hasNetwork = false;
        hasSound = true;
        pointsA = 0;
      }
    }
    onStop();
    if (drawMode == 1) {
      StageManager.drawStatusBar(screenGraphics, 0, 0);
    } else if (drawMode == 2) {
      StageManager.drawNumber(screenGraphics, 0, 20, debugCounter(), 4, 20);
    }
    StageManager.clearCounters();
  }

  public void backlightStateChange(boolean on) {
    if (!on) {
      hasSound = false;
      foreground = false;
      backlightOn = false;
      if (UiApplication.getApplication().isForeground()) {
        hideNotify();
        pauseGame();
      }
    } else if (!foreground) {
      foreground = true;
      hasNetwork = true;
      backlightOn = true;
      if (UiApplication.getApplication().isForeground()) {
        showNotify();
      }
    }
  }

  public void cradleMismatch(boolean mismatch) {
  }

  public void fastReset() {
  }

  public void powerOffRequested(int reason) {
  }

  public void usbConnectionStateChange(int state) {
  }

  public void batteryGood() {
  }

  public boolean isPausedFlag() {
    if (paused) {
      return true;
    }
    return false;
  }

  public void batteryLow() {
  }

  public void batteryStatusChange(int status) {
    if (status == (DeviceInfo.getBatteryStatus() ^ 0x1)) {
      pauseGame();
    }
  }

  public void powerOff() {
  }

  public void powerUp() {
  }

  protected void shutdown() {
    // Exceptions here are swallowed so super.shutdown always runs.
    try {
      GloftASGM.instance.engine = null;
      ResourceCache.releaseAll();
    } catch (Exception exception) {
    }
    super.shutdown();
  }

  public void pauseGame() {
  }

  protected void keyPressed(int keyCode) {
    if (hasSound) {
      // navigation keys are tracked so they can be released on a timeout
      if (keyCode == 1 || keyCode == 6 || keyCode == 5 || keyCode == 2 || keyCode == -8) {
        if (isSaving) {
          // A repeat press of the same tracked key only refreshes the timestamp, which pushes its
          // timed release further out.
          keyPressTime = System.currentTimeMillis();
          if (heldKey != keyCode) {
            // Switching to a different tracked key releases the old one first; isSaving is dropped
            // around the call so that release is not filtered out.
            isSaving = false;
            keyReleased(heldKey);
            heldKey = keyCode;
            isSaving = true;
          }
        } else {
          keyPressTime = System.currentTimeMillis();
          heldKey = keyCode;
          isSaving = true;
        }
      }
      super.keyPressed(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
    if (hasSound) {
      // While a navigation key is being tracked, its real release event is swallowed, so the only
      // release that gets through comes from the timeout path, which clears isSaving first.
      if ((!isSaving) || ((keyCode != 1) && (keyCode != 6) && (keyCode != 5) && (keyCode != 2) && (keyCode != -8)))
        super.keyReleased(keyCode);
    }
  }

  public void pollKeys() {
    update();
    if (getPressedKey() != -1 && !hasSound) {
      hasSound = true;
      return;
    }
    if (isSaving) {
      if (heldKey == -8) {
        if (System.currentTimeMillis() - keyPressTime > 50L) {
          isSaving = false;
          keyReleased(heldKey);
          heldKey = -1;
        }
      } else if (System.currentTimeMillis() - keyPressTime > 100L) {
        isSaving = false;
        keyReleased(heldKey);
        heldKey = -1;
      }
    }
    if (paused) {
      return;
    }
  }

  public void hideNotify() {
    super.hideNotify();
    onMessage(5);
  }

  public void showNotify() {
    super.showNotify();
    onMessage(4);
    if (activeEffect != -1 && !adOpen) {
      if (!abCubeDone) {
        RaceScreen.requestSlot(activeEffect, false);
      } else {
        try {
          Thread.sleep(100L);
        } catch (Exception exception) {
        }
      }
    }
    if (abCubeStarted && (cameraY == 1 || cameraY == 2)) {
      abCubeLevel = 1000;
    }
    // Every resume restarts the ab counters, whatever state they were in.
    abActive = true;
    abCount = 500;
    abIndex = 5;
  }
}
