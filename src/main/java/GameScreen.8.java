import javax.microedition.lcdui.Image;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.UiApplication;

public final class GameScreen extends MathUtil implements SystemListener2, GameListener
{
     static  short[][] cellData= null;
     /**
      * Key 17 appears only here; KEYS_CONFIRM is the fire set without it.
      */
     static final  int[] keysFire = { 5, 11, 17 };
     static final  int[] KEYS_CONFIRM = { 5, 11 };
     static final  int[] backKeys = { 19, 48 };
     /**
      * 32 entries, so 16 levels; cursor << 1 is the icon and (cursor << 1) + 1 its label.
      */
     static final  int[] LEVEL_TABLE = { 2381, -1, 2382, -1, 2383, -1, 2384, -1, 2386, -1, 2387, -1, 2388, -1, 2545, -1, 2546, -1, 2389, 2326, 2394, 2327, 2396, 2328, 2390, 2329, 2391, 2330, 2544, 2547, 2397, 2332 };

      static boolean busy;
     public static boolean cursorLocked = false;
      static boolean optionA = false;
     public static boolean fromSave = false;
      static boolean imagesLoaded = false;
     public static int abCubeLevel;
     static int actionId;
     static boolean alertPending;
    public static int[] activeCodes;
     static boolean boardWrap;
     public static int cameraZ;
     public static int carCount;
     static int cellCol;
     /**
      * rowData belongs to the superclass, whose static fields are set before this class's, so its
      * length is already known here. cellState is indexed by the row numbers that indexMap holds.
      */
     static byte[] cellState = new byte[GameScreen.rowData.length];
      static byte[] cellTypes;
      static int baseValue;
     public static int itemCount2;
      static int cellRow;
      static int currentLayer;
     public static int currentTime;
     public static int cursor;
     public static int bonusScore;
     public static int textPos;
      static int phase;
     public static int visibleCount;
     public static int menuPage;
    public static int[] cellFlags = new int[25];
    public static int activeEffect = -1;
      static int gameState;
      static int gameMode;
     public static Image[] images;
      static int lastHint = -1;
      static int layoutOffset;
      static long availPoints;
     static int activeIdx;
     public static int activeCode;
     public static int screenType;
     static int screenWidth = Screen.width;
     static int screenHeight = Screen.height;
      static int hintCode = -1;
      static int hintCounter;
     public static boolean inPauseMenu = false;
      static boolean isCrashed = false;
      static boolean isTimeout;
      static boolean isStarted;
     public static int boostLevel;
      static StringBuffer textBuffer = new StringBuffer(100);
    /**
     * activeCodes is compared with these arrays by reference, so it must be assigned one of the
     * constants itself (or NO_SCREEN); an array with equal contents matches none of the layout
     * branches.
     */
    public static final int[] LAYOUT_LIST = { 150, 20, 55, 50, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 78, 44, 4, 41, 0, 46, 45, 81, 150 };
    public static final int[] LAYOUT_PLAIN =    { 151, 20, 33, 4, 110, 111, 112, 113, 114, 115, 116, 117, 0, 150, 78, 46, 45, 52, 0, 150 };
    public static final int[] LAYOUT_GRID  = { 150, 51, 54, 0, 79, 56, 80, 43,  4, 41, 0, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 57, 150 };

    public static final int[] NO_SCREEN=null;

    public static final int[] ZERO_ARRAY = {0};
    public static boolean busy2;
     public static int cameraY;
      static short[][][] pages = null;
    public static boolean needsRedraw2;
       public static int targetScreen;

     static   Sprite[] buttonSprites = null;

    public static Sprite[] sprites;

    public static int playerCount;
    public static int[] keyStates = new int[16];
    static boolean bonusPending = false;
    static boolean fullScreen = false;
    static int savedCell = -1;
    static int slotCount = 6;
    public static int[] indexMap;
    public static boolean disabled = false;
    static int labelRow;

    /**
     * keyStates[4] keeps the cursor position here; enterScreen resets it to 0.
     */
    public void pauseBriefly() {
        keyStates[4] = cursor;
        clearSlot(6);
        try {
            Thread.sleep(150);
        } catch (Exception e) { }
    }

    public void handleSelect()
    {
        StageManager.beginFrame();
        StageManager.animateLayer(34);
        drawHints();
        if (gameState == 1) {
            if (RaceScreen.isAnyKey(keysFire)) {
                cancelEntry(10);
                // the upper bits of a cell flag are markers, the low 28 bits hold the item id
                switch (cellFlags[cursor] & 0xFFFFFFF) { case 1036:
                    pendingAction2 = 0;
                    StageManager.switchTo(15);
                    break;
                case 1035:
                    pendingAction2 = 1;
                    StageManager.switchTo(15);
                    break;
                case 1034:
                    pendingAction2 = 2;
                    StageManager.switchTo(15);
                    break;
                case 1029:
                    // Going back to screen 30 always raises bonusPending first, on both the item
                    // path and the back-key path.
                    if (targetScreen==30)
                        bonusPending = true;

                    StageManager.switchTo(targetScreen);
                    break;
                case 1028:
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) { }
                    RaceLogic.quitGame();
                    break;
                case 1031:
                    StageManager.switchTo(33);
                    break;
                default:
                    break;
                }

            }
            else if (RaceScreen.isAnyKey(backKeys)) {
                if (targetScreen==30)
                    bonusPending = true;
                StageManager.switchTo(targetScreen);
            }
        }
    }
    public void drawBoard()
    {
        if(needsRedraw2||MathUtil.forceRedraw)
        {
            setPageMode(34);
            drawIndexedElementAt(1027, 34, 0, 0, 0);
            if ((alertPending) && (gameMode!= 7))
            {
                for (int i = 0; i < 2; i++) {
                    drawStringElement(buildLabel(cellRow, cellCol, i, true), 34, 9 + i, 0, 0);
                }
            }
            needsRedraw2=false;
        }
    }
    public void drawHints()
    {
        StageManager.setElementFlag(34, 11, 10, true);
        StageManager.setElementFlag(34, 12, 10, true);

    }

    void leaveScreen() {
       enterScreen(false);
    }

    void enterScreen(boolean flag) {
        // Screen 32 is the one this method requests at the end. Returning when either side is
        // already 32 keeps it from being entered on top of itself, and leaves targetScreen
        // untouched.
        if ((cameraZ == 32) || (cameraY == 32)) {
            return;
        }
        // Clears the cursor position that pauseBriefly stores.
        keyStates[4] = 0;
        // targetScreen is where handleSelect returns on back or on item 1029. It defaults to the
        // previous screen and is forced to 28 or 30 below.
        targetScreen = cameraY;
        if (cameraZ == 28) {
            if (gameMode == 9) {
              phase = 0;
              setIntroPhase();
            } else if (gameMode == 7) {
              phase = 3;
            } else {
            phase = 1;
            enterPlayPhase();
            }
            targetScreen = 28;
        }
        if (cameraZ == 30) {
            targetScreen = 30;
        }
        inPauseMenu = true;
        RaceScreen.stopSound();
        if (flag) {
        RaceScreen.resetSound();
          int perm = 10;
          requestEntry(perm, true);
        }
        RaceScreen.requestScreen(32);
    }

    public void runStepA(int step)
    {
        if(step==0) {
            stepA0();
        }
        if(step==1) {
            handleOptions();
        }
        if(step==2) {
            drawOptions();
        }
        if(step==3) {
            delayThenLoad();
        }
        if(step==5) {
            RaceScreen.resetSound();
        }
    }

    public void stepA0() {
        GameLoader.applyIntArray(5, SOUND_IDS);
        int pageIdx = 5;
        int i = 35;
        int x = 2;
        int y = 1;
        int direction = 0;
        int flag = 4;
        layoutMenu(pageIdx, i, x, y, direction, flag);

        int perm = 2;
        boolean flip = false;
        RaceScreen.setSoftKeys(perm, y, flip);
        RaceLogic.resetInput();
    }


    public void delayThenLoad() {
        try {
            Thread.sleep(400);
        } catch (Exception e) { }
        int index = 0;
        SoundManager.loadBank(index);
    }

    public static final int[] SOUND_IDS = { 2068, 2069, 2078, 1030 };

    public void handleOptions()
    {
        StageManager.beginFrame();
        int g = 0;
        if (gameState == 1) {
             if (RaceScreen.isAnyKey(keysFire)) {
                switch (cellFlags[cursor] & 0xFFFFFFF) { case 1030:
                    int perm = 10;
                    requestEntry(perm, true);
                    StageManager.switchTo(34);
                    break;
                case 2068:
                    optionA = !optionA;
                    if (optionA) {
                        RaceScreen.stopSound();
                        perm = 10;
                        requestEntry(perm, true);

                    }
                    break;
                case 2069:
                    imagesLoaded = !imagesLoaded;
                    if (!imagesLoaded) {
                        if (optionA) {
                            g = 1;
                        }
                        RaceScreen.stopSound();

                    }
                    else
                    {
                        if (optionA) {
                            g = 1;
                        }
                        RaceScreen.playSound(6,false);
                    }
                    break;
                case 2078:
                    perm = 10;
                    requestEntry(perm, true);
                    boardWrap = !boardWrap;
                    busy = true;
                    RaceScreen.clearKeys();
                    // The view is refreshed only when not crashed; busy and the cleared keys apply
                    // either way.
                    if(!isCrashed)
                        refreshCurrentView();
                    break;

                }
            } else if (RaceScreen.isAnyKey(backKeys)) {
                int perm = 9;
                cancelEntry(perm);
                StageManager.switchTo(32);
            }
             updateOptionMarks();
        }
        // g is set only when imagesLoaded was toggled while optionA was on.
        if (g != 0) {
            // the layer is animated as if the first option were off
            boolean flag = optionA;
            // optionA must be restored right after the call, or the toggle state would be lost.
            optionA = false;
            StageManager.animateLayer(35);
            optionA = flag;
        }
        else StageManager.animateLayer(35);
    }

    public void drawOptions()
    {
        if(needsRedraw2||MathUtil.forceRedraw)
        {
            setPageMode(35);
            drawIndexedElementAt(2243, 35, 1, 0, 0);
            short h = StageManager.getAttr(35, 2, 9);
            short h2 = StageManager.getAttr(35, 2, 10);
            // Scrolls the list up by whole rows. Example: row height 20, gap 4 and menuPage 2 give
            // y = -48.
            int y = -(menuPage * (h + h2));
            int x = 0;
            // Only the rows from menuPage to menuPage + visibleCount - 1 are drawn.
            for (int i = menuPage; i < menuPage + visibleCount; i++) {
                // cellData rows are grouped five per itemCount2 step. Example: itemCount2 3 and i
                // 1 give row 16, whose column 3 sets the option's attribute 3.
                int j = i + itemCount2 * 5;
                switch (cellFlags[i] & 0xFFFFFFF) { case 2068:
                    StageManager.setAttr(35, 3, 3, cellData[j][3]);
                    drawIndexedElementAt(optionA ? 2070 : 2071, 35, 3, x, y);
                    break;
                case 2069:
                    StageManager.setAttr(35, 4, 3, cellData[j][3]);
                    drawIndexedElementAt(imagesLoaded ? 2070 : 2071, 35, 4, x, y);
                    break;
                case 2078:
                    StageManager.setAttr(35, 5, 3, cellData[j][3]);
                    drawIndexedElementAt(boardWrap ? 2072 : 2073, 35, 5, x, y);
                    break;

                }
            }
            needsRedraw2=false;
        }

    }

    void updateOptionMarks()
    {
        // All three marks are cleared first, so at most one option, the one under the cursor, ends
        // up marked.
        StageManager.setAttr(35, 3, 8, 0);
        StageManager.setAttr(35, 4, 8, 0);
        StageManager.setAttr(35, 5, 8, 0);
        if ((cellFlags[cursor] & 0xFFFFFFF) == 2068)
            StageManager.setAttr(35, 3, 8, 1);
        else if ((cellFlags[cursor] & 0xFFFFFFF) == 2069)
            StageManager.setAttr(35, 4, 8, 1);
        else if ((cellFlags[cursor] & 0xFFFFFFF) == 2078)
            StageManager.setAttr(35, 5, 8, 1);
    }

    public void runStepB(int step)
    {
        if(step==0) {
            stepB0();
        }
        if(step==1) {
            updateLevelSelect();
        }
        if(step==2) {
            drawLevelSelect();
        }
        if(step==3) {
            stepB3();
        }
    }

    public void stepB0() {
        StageManager.clearAll();
        int screenId = 38;
        StageManager.resetPage(screenId);
        int a=-1;
        // One slot per level pair, 16 here.
        clearSlots(a, LEVEL_TABLE.length >> 1, false);

        boolean doClear = false;
        int j = 1;

        RaceScreen.setSoftKeys(a, j, doClear);
        updateLevelArrows();
        cursor = 0;
        RaceLogic.resetInput();
    }

    public void stepB3() {}

    public void updateLevelSelect() {
        StageManager.beginFrame();

        StageManager.animate(38, frameDelta);

        if (gameState == 1) {
            updateLevelArrows();
            handleCursorInput();
            if (RaceScreen.isAnyKey(backKeys)) {
                StageManager.switchTo(screenType);
            }
        }
    }

    public void drawLevelSelect() {
        setPageMode(38);
        drawLabel(2244, 38, 3);
        // LEVEL_TABLE holds pairs: an icon id and an optional label id (-1 for none)
        if (LEVEL_TABLE[(cursor << 1) + 1] != -1) {
            drawLabel(LEVEL_TABLE[(cursor << 1) + 1], 38, 2);
        }
        RaceLogic.drawIcon(LEVEL_TABLE[cursor << 1], 38, 1, 0, 0);
        // Shown 1-based, e.g. "3/16" for cursor 2.
        drawStringElement("" + (cursor + 1) + "/" + (LEVEL_TABLE.length >> 1), 38, 6, 0, 0);
    }

    public void updateLevelArrows() {
        int screen = 38;
        StageManager.setElementFlag(screen, 4, 10, true);
        StageManager.setElementFlag(screen, 5, 10, true);
        if (cursor == 0) {
            StageManager.setElementFlag(screen, 4, 10, false);
        } else if (cursor == itemCount2 - 1) {
            StageManager.setElementFlag(screen, 5, 10, false);
        }
    }

    public void runLoadStep(int step)
    {
        switch (step) { case 0:

            MathUtil.setEncoding("UTF-8");

            images = new Image[1];
            sprites = new Sprite[74];
            RaceLogic.initLogic();
            RaceScreen.initScreen();

              busy2 = false;
              optionA = false;
              imagesLoaded = false;
              playerCount = ZERO_ARRAY[0];
              CityMapUtil.initMap();
              GameLoader.initLoader();
            break;
        case 4:
        {
            busy2=false;
            break;
        }
        case 5:
        {
            busy2=true;
            break;
        }
        case 2:
        {
            MathUtil.setColor(0);
            RaceScreen.setClip(0, 0, screenWidth, screenHeight);
            break;
        }
        case 1:
        {
            RaceScreen.requestScreen(1);
            break;
        }
    }
    }
    public void runDrawStep(int step)
    {
        switch (step) {
            case 0: loadScreenAssets(); break;
            case 1: updateTimers(); break;
            case 2: drawTextPanel(); break;
            case 3: unloadScreen(); break;
            case 5: closeScreen(); break;
            default: break;
        }
    }
    public void loadScreenAssets()
    {
        // The layer from resource "/9" is created only once and only for screen type 1. Any open
        // resource is closed before "/9" is opened.
        if(buttonSprites[0]==null&&screenType== 1)
        {
            MathUtil.closeResource();
            MathUtil.openResource("/9");
            buttonSprites[0]=this.createLayer(0, -1, false, false);

            MathUtil.closeResource();
        }
        if (activeCodes == LAYOUT_LIST)
          activeEffect = -1;
        bonusPending=true;
        StageManager.clearAll();
        layoutPanels();
        clearPanels();
        if (screenType == 1)
            StageManager.setElementFlag(47, 92, 6, true);
        if(screenType == 3)
        {
            StageManager.setElementFlag(12, 4,10,true);
            StageManager.setElementFlag(12, 3,10,false);
        }
        drawPage(12, false);
        drawLayoutHeader();
        RaceScreen.setSoftKeys(-1, -1, false);
        GameLoader.startLoading();
        MathUtil.setRenderMode(1);
        isTimeout=false;
        isStarted=false;
        if( activeCodes == LAYOUT_LIST )
        {
            if(buttonSprites[2]==null)
            {
                MathUtil.openResource( "/9" );
                buttonSprites[2]=createLayer(2, -1, false, false );
                MathUtil.closeResource();
            }

        }
    }
    public void unloadScreen() {
        if (activeCodes == LAYOUT_GRID) {
          activeEffect = -1;
          RaceScreen.stopSound();
          try {
              Thread.sleep(700);
          } catch (Exception e) { }
          RaceScreen.unloadSound(0);
        }
        else if (activeCodes == LAYOUT_LIST) {
              RaceScreen.playSound(0, false);

        }
        MathUtil.setRenderMode(-1);
        if ((activeCodes == LAYOUT_GRID) && (buttonSprites[2] != null))
        {
        buttonSprites[2].release();
        buttonSprites[2] = null;
        }

        activeCodes = NO_SCREEN;
    }

    public void updateTimers() {
        // While the application is in the background on screen 2, the whole update is skipped, so
        // loading does not advance.
        if (!UiApplication.getApplication().isForeground()&&cameraY==2) {
            return;
        }
     // abCubeLevel is a delay counted down in frameDelta units, and no animation or loading runs
     // while it is above 0. Example: 300 with frameDelta 50 holds for 6 frames.
     if (abCubeLevel > 0) {
          abCubeLevel -= frameDelta;
          return;
      }

        StageManager.beginFrame();
        StageManager.animate(12, frameDelta);
        if (gameState == 1) {
            GameLoader.updateLoading();
            clearTextRows();
            if (GameLoader.isLoaded()) {
                fullScreen = true;
                // activeCode is used once as the destination and then cleared to -1.
                StageManager.switchTo(activeCode);
                activeCode = -1;
            }
        }
    }

    public void clearPanels() {
        int a=12;
        StageManager.setElementFlag(a, 15, 10, false);
        StageManager.setElementFlag(a, 16, 10, false);
        StageManager.setElementFlag(a, 17, 10, false);
        StageManager.setElementFlag(a, 18, 10, false);

    }

    public void drawLayoutHeader() {
        releaseOffscreen();

        if (activeCodes != LAYOUT_PLAIN) {
          int el1 = RaceLogic.getModeTitle(gameMode);
          int el0 = RaceLogic.getModeIcon(gameMode);

           if (activeCodes == LAYOUT_GRID) {
            drawLabel(RaceLogic.getLayerLabel(currentLayer), 12, 0x27);
          }

          drawIndexedElementAt(el1, 12, 40, 0, 0);

           RaceLogic.drawIcon(el0, 12, 41, 0, 0);

        }

        clearGraphicsTarget();
    }

    public void drawTextPanel() {
      if ((activeCodes == LAYOUT_GRID) || (activeCodes == LAYOUT_LIST)) {
        for (int k = 0; k < pages[12].length; k++) {
          dispatchElementAt(12, k);
        }
      }


        releaseOffscreen();
        // number of the 18 progress cells that are filled
        int a = GameLoader.getProgress() * 18 / 100;

        // Only 18 cells exist (elements 21 to 38), so progress must stay within 0..100. Each pass
        // overdraws a wider bar, from cell 21 to cell i plus half a frame. The last pass leaves
        // the bar reaching cell a - 1, and nothing is drawn while a is 0 or 1.
        for (int i = 0; i < a; i++) {
          if (i > 0) {
            MathUtil.setColor(0xFFFFFF);
            if (activeCodes == LAYOUT_PLAIN) {

                MathUtil.fillRect(StageManager.getRawAttr(12, 21, 2), boostLevel - 3, StageManager.getRawAttr(12, 21 + i, 2) - StageManager.getRawAttr(12, 21, 2) + buttonSprites[6].frameWidth(278) / 2, 5);
            } else
            {
                MathUtil.fillRect(StageManager.getRawAttr(12, 21, 2), StageManager.getRawAttr(12, 21, 3) - 3, StageManager.getRawAttr(12, 21 + i, 2) - StageManager.getRawAttr(12, 21, 2) + buttonSprites[6].frameWidth(278) / 2, 5);
            }
        }
        }

      clearGraphicsTarget();
        setPageMode(12);

      if ((activeCodes == LAYOUT_GRID) || (activeCodes == LAYOUT_LIST)) {
        int el1 = RaceLogic.getModeTitle(gameMode);
        int el0 = RaceLogic.getModeIcon(gameMode);

        if (activeCodes == LAYOUT_GRID) {
          drawLabel(RaceLogic.getLayerLabel(currentLayer), 12, 0x27);
        }

        drawIndexedElementAt(el1, 12, 40, 0, 0);

        RaceLogic.drawIcon(el0, 12, 41, 0, 0);
      }

        // textPos must lie within 0..bonusScore - 1 before it indexes activeCodes. Outside that
        // range no text is drawn at all.
        if ((activeCodes != null) && (textPos >= 0) && (textPos < bonusScore) && (activeCodes[textPos] == 94)) {
            // blinks roughly twice a second
            if ((System.currentTimeMillis() & 0x200) != 0L)
                drawIndexedElementAt(1103, 12, 11, 0, 0);
        }
        else if (textPos < bonusScore) {
            textBuffer.delete(0, textBuffer.length());

            textBuffer.append(MathUtil.getText(2));
            RaceScreen.formatProgress(textBuffer, GameLoader.getProgress());
            if(activeCodes == LAYOUT_PLAIN)
                drawTextElement(textBuffer, 12, 13);
            else
                drawTextElement(textBuffer, 12, 12);

        }
    }


    public void layoutPanels() {
        int el = 12, k0 = 10;
        StageManager.resetElements(el);

        int h, w;
        int k = 18;
        for (int i = 0; i < k; i++) {
            StageManager.setElementFlag(el, 21 + i, k0, false);
        }
         StageManager.setElementFlag(el, 7, k0, true);

        if (activeCodes == LAYOUT_PLAIN)
        {
            StageManager.setElementFlag(el, 6, k0, false);
            StageManager.setElementFlag(el, 8, k0, false);
            StageManager.setElementFlag(el, 9, k0, false);
            StageManager.setElementFlag(el, 0, 11, false);
            StageManager.setElementFlag(el, 10, k0, false);
            StageManager.setElementFlag(el, 3, k0, true);
            StageManager.setElementFlag(el, 7, k0, false);
            // shift the text, the bar and the progress cells down by the offset of element 43
            h = StageManager.getRawAttr(el, 43, 6);
            w = h;
            h += StageManager.getRawAttr(el, 13, 3);
            StageManager.setAttr(el, 13, 3,h);
            h = StageManager.getRawAttr(el, 10, 3);
            StageManager.setAttr(el, 10, 3,h + w);
            for (int i = 0; i < k; i++) {
                h = StageManager.getRawAttr(el, 21 + i, 3);
                StageManager.setAttr(el, 21 + i, 3,h + w);
            }
            // After the loop h holds the shifted y of the last progress cell (element 38).
            // Example: offset 10 and a cell y of 100 give boostLevel 110, and drawTextPanel draws
            // the plain-layout bar at 107.
            h += w;
            boostLevel = h;

        } else {
            StageManager.setElementFlag(el, 9, k0, false);
            StageManager.setElementFlag(el, 10, k0, false);
            if (activeCodes == LAYOUT_LIST) {
              StageManager.setElementFlag(el, 2, 11, true);

                   StageManager.setElementFlag(el, 5, k0, false);
                   StageManager.setElementFlag(el, 6, k0, false);
                   StageManager.setElementFlag(el, 7, k0, false);

            }
            else if (activeCodes == LAYOUT_GRID) {
                setOffscreenTarget();

                      StageManager.setElementFlag(el, 1, 11, true);
                      StageManager.setElementFlag(el, 6, k0, true);
            }
              StageManager.setElementFlag(el, 8, k0, true);
              pickHintCode();
        }
    }

    public void clearTextRows() {
        // Each pass hides the previous cell and shows the current one, so only cell 21 + a - 1
        // stays visible. Example: progress 50 gives a = 9, leaving element 29 shown and 21 to 28
        // hidden. Below 6 percent a is 0 and no cell is touched.
        int a = GameLoader.getProgress() * 18 / 100;

        for (int i = 0; i < a; i++) {
           int el = 12, k0 = 10;
           if (i > 0) {
              StageManager.setElementFlag(el, 21 + i - 1, k0, false);
          }
          StageManager.setElementFlag(el, 21 + i, k0, true);

        }
    }

    void pickHintCode() {
        hintCode = -1;

        if(hintCounter==1)
          hintCode = 2381 + MathUtil.random(0, 8);
        else
            hintCode = 2361 + MathUtil.random(0, 9);
      if(((cellRow == 0)&&(cellCol== 0)))
            hintCode=2360;

      // hintCounter starts at 0, so the first call takes the 2361 branch and only the second call
      // takes the 2381 branch; cell (0,0) overrides both.
      hintCounter++;
    }

    public void runUpdateStep(int step)
    {
        switch (step)
        {
            case 5: closeScreen(); break;
            case 3: resetSelection3(); break;
            case 0: prepareBoard(); break;
            case 1: handleBoardInput(); break;
            case 2: drawUnitInfo(); break;
        }



    }

    public void computeVisibleCells() {
        if (screenType == 5) {
            // savedCell packs row * slotCount + col. Example: slotCount 6 and savedCell 14 give
            // row 2, col 2. It is used only when it is set and the count call returns more than 0.
            if ((savedCell != -1) && (CityMapUtil.countUnlocked(6, slotCount - 1) > 0))
            {
                cellRow = (savedCell / slotCount);
                cellCol = (savedCell % slotCount);
            }
            else {
                cellRow = pickStartIndex();
                cellCol = findLastUnlocked(cellRow);
            }
        }
        // A cell of kind 1 narrows the board to the single item of that cell and sets disabled;
        // resetSelection3 clears it again. Otherwise every row is listed in order.
        if ((alertPending) && (CityMapUtil.getCellKind(cellRow, cellCol) == 1) &&
                (screenType!=25)) {
            if(((screenType == 18) || (screenType == 16)) && fromSave )
            {
              indexMap = new int[rowData.length];
              for( int tier = 0; tier < rowData.length; tier++ )
              indexMap[tier] = tier;
            }
            else {
              // With a one-entry map prepareBoard sets cursor to 0, the only valid index.
              indexMap = new int[1];
              indexMap[0] = CityMapUtil.getCellItem(cellRow, cellCol);
              disabled = true;
            }
        }
        else {
            indexMap = new int[rowData.length];
            for (int tier = 0; tier < rowData.length; tier++)
                indexMap[tier] = tier;
        }
    }

    public void prepareBoard() {
        releaseOffscreen();
        if ((alertPending) && ((screenType == 23) || (screenType == 19)))
            drawBackground();
        else {
            drawFrame2();
        }
        clearGraphicsTarget();

        computeVisibleCells();

        GameLoader.prepare();

        int pageIdx = 9;
        int k0 = 10;
        int b1 = 1;



        int k=3;
        int length = indexMap.length;

        resetSlots(pageIdx, length, k, false);
        StageManager.bindPage(pageIdx, 21, 26, 28, 37);
        int el = 21;
        StageManager.resetPage(el);

        int perm = 2;
        boolean flag = false;
        RaceScreen.setSoftKeys(perm, b1, flag );

           // Screens 15 to 18 are reached from handleBoardInput, which stores the cursor in
           // keyStates[9] before switching to 16 or 18, so the selection survives the round trip.
           if ((screenType == 15) || (screenType == 16) || (screenType == 17) || (screenType == 18)) {
          cursor = keyStates[9];
        }
        else if ((alertPending) &&
                (CityMapUtil.getCellKind(cellRow, cellCol) == 1) &&
                (this.screenType!=25)) {
          cursor = 0;
        }
        else if(fromSave)
        {
                 cursor = currentTime;
        }

        else {
          cursor = activeIdx;
        }

        // Aligns the centre of element 25 on page 21 with element 4 on page 14. Example: attr 2 =
        // 40 and attr 5 = 60 give a = 70; with b = 120, layoutOffset is 50.
        int a = StageManager.getAttr(el, 25, 2) + (StageManager.getAttr(el, 25, 5) >> 1);
        int b = StageManager.getAttr(14, 4, 2);
        int x = b - a;
        layoutOffset = x;

        GameLoader.resetTimer(GameLoader.getLevelIndex(cellTypes[indexMap[cursor]]));
    }

    public void resetSelection3() {
        disabled = false;
        cursorLocked = false;
    }
    static boolean hasInput;

    static int pendingAction2 = -1;
    static int pendingCell = -1;
    public void handleBoardInput()
    {
        StageManager.beginFrame();
        GameLoader.advanceTimer(frameDelta);

        GameLoader.updateMotion();
        int k = cursor;
        int el = 21;
        StageManager.animateLayer(el);
        scrollMap(k);
        // The timer restarts only when scrollMap actually moved the cursor, so holding still keeps
        // the running timer.
        if (cursor != k) {
          GameLoader.resetTimer(GameLoader.getLevelIndex(cellTypes[indexMap[cursor]]) );
        }
        updateArrows();
        onSelectKey();

        if (gameState == 1) {
          cycleLevel();

            int selected = cursor;

            // A row in state 0 locks the cursor unless the board was opened from a save.
            if ((cellState[indexMap[selected]] == 0) && (!fromSave))
            {
               cursorLocked=true;
            }
            else
            {
                 cursorLocked=false;
            }

            if ((fromSave) && (MathUtil.isKeyPressed(18))) {
                GameLoader.resumeSaved();
                fromSave = false;
            }
            else if (RaceScreen.isAnyKey(keysFire))
            {
              // Key 17 counts as fire but not as confirm, so it never starts a purchase on a row
              // whose state is 0.
              if ((cellState[indexMap[selected]] == 0) && (RaceScreen.isAnyKey(KEYS_CONFIRM))) {
                // column 8 of a row holds its price
                if (availPoints < rowData[indexMap[selected]][8]) {
                  // Not enough points: the cursor is saved for the return, and screen 18 is shown
                  // with lastHint 1 instead of the purchase screen 16.
                  lastHint = 1;
                  keyStates[9] = cursor;
                  fullScreen = true;
                  refreshBoard();
                  cancelEntry(29);


                  StageManager.switchTo(18);
                } else {
                  int perm = 10;
                  requestEntry(perm, true);
                  pendingAction2 = 5;
                  pendingCell = indexMap[selected];
                  // pendingAction2 5 and pendingCell tell screen 16 what to buy; the cursor is
                  // saved in keyStates[9] for prepareBoard to restore.
                  keyStates[9] = cursor;
                  refreshBoard();
                  fullScreen = true;
                  StageManager.switchTo(16);
                }
              }
              else if (cellState[indexMap[selected]] == 1)
              {
            if((indexMap.length==1))
            {
            int perm = 10;
            requestEntry(perm, true);
            }
            activeIdx = indexMap[selected];
            if (alertPending)
            {
                if((fromSave)&&(RaceScreen.isAnyKey(KEYS_CONFIRM)))
                {
                    GameLoader.resumeSaved();
                     fromSave = false;
                }
                else {
                    carCount = selected;
                    if (actionId == 23)
                    {
                        int perm = 10;
                        cancelEntry(perm);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                        }
                        selectCell(cellRow, cellCol);
                        hasInput=false;
                        activeCode = RaceLogic.getModeScreen(gameMode);
                        activeCodes = LAYOUT_GRID;
                        RaceScreen.requestScreen(2);
                    } else if (actionId == 5)
                        selectStage();
                    else {
                        activeCode = actionId;
                        RaceScreen.requestScreen(activeCode);
                    }
                }

            }
            else
            {

              int perm = 10;
              cancelEntry(perm);
              try {
                Thread.sleep(1000);
              }
              catch (Exception localException1) { }
              baseValue = indexMap[selected];
              carCount = selected;
              hasInput=false;
              activeCode = RaceLogic.getModeScreen(gameMode);
              activeCodes = LAYOUT_GRID;
              StageManager.switchTo(2);
            }
                RaceScreen.clearKeys();
              }
             }
            else if (RaceScreen.isAnyKey(backKeys)) {
                RaceScreen.clearKeys();
                if (fromSave) {
                    StageManager.switchTo(5);
                    fromSave = false;
                } else {
                    if(!RaceScreen.isPlaying(9)) {
                        cancelEntry(9);
                    }
                    activeCode = actionId;
                    StageManager.switchTo(activeCode);
                }
            } else if ((MathUtil.isKeyPressed(6)) &&
                    (cellState[indexMap[selected]] == 1)) {
                int perm = 10;
                cancelEntry(perm);
                baseValue = indexMap[selected];
                activeIdx = indexMap[selected];
                cancelEntry(perm);
                // labelRow keeps the screen the board was entered from before switching to 19.
                labelRow = cameraY;
                keyStates[14] = 0;
                StageManager.switchTo(19);
            }
        }
        if (cellState[cursor] != 2) {
          int perm = 2;
          boolean flag = false;
          RaceScreen.setSoftKeys(perm, 1, flag);
      } else {
          boolean flag = false;
          RaceScreen.setSoftKeys(-1, 1, flag);
      }
    }

    public void refreshBoard() {
      releaseOffscreen();
      // drawUnitInfo runs between releaseOffscreen and clearGraphicsTarget, the same bracket
      // prepareBoard uses for its backgrounds.
      drawUnitInfo();
      clearGraphicsTarget();

    }
}
