import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends MathUtil implements SystemListener2, GameListener
{
    public static boolean autoFill;
    static Sprite[] buttonSprites;
    static short[][] cellData;
    static int gameState;
    static int selectedIndex;
    static boolean bonusPending;
    public static int[] activeCodes;
    public static int activeCode;
    static int savedCell;
    public static final int[] LAYOUT_GRID;
    public static int[] keyStates;
    public static int[] cellFlags;
    public static int cursor;
    public static int menuPage;
    public static int itemCount2;
    public static int visibleCount;
    public static final int[] bottomButtons;
    public static final int[] iconIds;
    static boolean busy;
    public static boolean cursorLocked;
    static boolean optionA;
    static boolean imagesLoaded;
    static int imageIndex;
    public static int screenType;
    public static int cameraY;
    public static Sprite[] sprites;
    public static boolean needsRedraw2;
    static boolean alertPending;
    static int cellCost;
    static StringBuffer textBuffer;
    static boolean boardWrap;
    static boolean boardSolved;
    static int currentLayer;
    static int cellRow;
    static int cellCol;
    static int cellLevel;
    static int gameMode;
    static int bannerWidth;
    static long availPoints;
    static String objectLabel;
    static int baseValue;
    static int activeIdx;
    static int screenWidth;
    static int screenHeight;
    static final int[] keysFire;
    static final int[] backKeys;
    static final int[] offsetX2;
    static final int[] offsetY;
    static boolean abActive;
    static int slotCount;
    static boolean adOpen;
    static int actionId;
    static boolean hasInput;
    static int pendingAction2;
    static int nextRequested;
    public final int[] colorsA = { 55, 56, 57, 58, 59, 60 };
    public final int[] colorsB = { 61, 62, 63, 64, 66, 68 };
    public final int[] colorsC = { 1450049, 1932782, 14988443, 2443155, 1786960, 15792376 };
    static int menuDepth;
    static int cursorX2;
    static int cursorY2;
    static int cursorZ;
    static boolean isPressed;
    static boolean isHeld;
    static final int[] LEVEL_TABLE;
    static boolean isTextMode;
    static String infoText;
    static boolean helpShown;
    static int inputCursor;
    static boolean isInputDone;
    static int lastHint;
    static int lastKeyB;
    static int keyRepeat;
    static int keyCount;
    static boolean hasHint;
    static boolean hasBonus2;
    static int labelCol;
    
    public void scrollRows(final int previous, final int current) {
        final int firstRowY = GameScreen.cellData[1][2];
        // Row spacing is taken from the first two rows' Y (column 2). For example, rows at 40 and
        // 60 give a step of 20. cellData must hold at least three rows.
        final int rowStep = GameScreen.cellData[2][2] - firstRowY;
        int lowerBound = 1;
        final int upperBound = GameScreen.itemCount2 - 1 - 1;
        if (current > previous) {
            // The target moves only while the cursor is away from the list ends (past row 1 and
            // before itemCount2 - 2). This keeps the first and last rows pinned instead of
            // scrolling past them.
            if (previous < upperBound && current > lowerBound) {
                GameScreen.labelCol += rowStep;
            }
        }
        else if (current < previous && current < upperBound && previous > lowerBound) {
            GameScreen.labelCol -= rowStep;
        }
        final int listTop = UiLayout.getElementProperty(27, 15, 2) - firstRowY;
        // Move every row a step toward the scroll target
        final int step = easeStep(0, GameScreen.labelCol - listTop, GameListener.SCROLL_STEP);
        // The bound is inclusive, so cellData needs itemCount2 + 1 rows. Row 0 moves together with
        // the list rows.
        for (int j = 0; j <= GameScreen.itemCount2; ++j) {
            final short rowY = GameScreen.cellData[j][2];
            GameScreen.cellData[j][2] = (short)(rowY - step);
        }
    }
    
    void initScreen() {
        setOffscreenTarget();
        this.drawFrame2();
        clearGraphicsTarget();
        RaceScreen.setSoftkeys(2, 1, false);
        UiLayout.loadLayout(27);
        clearSlots(13, 7, 3, false);
        UiLayout.configureList(13, 27, 13, 15, 21);
        GameScreen.cursor = 0;
        GameScreen.menuPage = GameScreen.cursorZ;
        GameScreen.cursorX2 = 0;
        // The starting vertical offset is one third of element 22's property 5.
        GameScreen.cursorY2 = UiLayout.getProperty(27, 22, 5) / 3;
        GameScreen.labelCol = 0;
        this.clampScrollRight();
    }
    
    public void resetCursor2() {
        // keyStates keeps cursor positions per screen. This one uses slot 13, and saveCursor uses
        // slot 0.
        GameScreen.keyStates[13] = GameScreen.cursor;
        GameScreen.cursorLocked = false;
    }
    
    public void updateMain() {
        UiLayout.updateInput();
        GameLoader.processInput(MathUtil.inputState);
        // This must be read before updateList, because scrollRows needs the cursor from both
        // before and after the move.
        final int previousCursor = GameScreen.cursor;
        UiLayout.updateList(27);
        this.scrollRows(previousCursor, GameScreen.cursor);
        if (RaceScreen.isLocked(GameScreen.currentLayer, GameScreen.cursor)) {
            GameScreen.cursorLocked = true;
        }
        else {
            GameScreen.cursorLocked = false;
        }
        if (GameScreen.gameState == 1) {
            // Fire acts only once the horizontal slide (cursorX2) has settled to 0. A locked row
            // takes the third branch instead.
            if (RaceScreen.isAnyKeyPressed(GameScreen.keysFire) && GameScreen.cursorX2 == 0 && !RaceScreen.isLocked(GameScreen.currentLayer, GameScreen.cursor)) {
                cancelEntry(10);
                GameScreen.gameMode = GameScreen.cursor;
                GameScreen.cellLevel = GameProgress.getLevel(GameScreen.currentLayer, GameScreen.gameMode);
                GameScreen.cellCost = GameProgress.getCost(GameScreen.currentLayer, GameScreen.cellLevel);
                GameScreen.cellRow = 11;
                GameScreen.cellCol = GameScreen.gameMode;
                GameScreen.hasInput = true;
                GameScreen.actionId = GameScreen.cameraY;
                // Sets activeCode to 22 and switches to that same state in one step.
                UiLayout.changeState(GameScreen.activeCode = 22);
            }
            else if (RaceScreen.isAnyKeyPressed(GameScreen.backKeys)) {
                UiLayout.changeState(13);
            }
            else if (RaceScreen.isAnyKeyPressed(GameScreen.keysFire) && GameScreen.cursorX2 == 0 && RaceScreen.isLocked(GameScreen.currentLayer, GameScreen.cursor)) {
                cancelEntry(29);
            }
        }
        this.updateScroll();
        // Both arrows are enabled first, then at most one is turned off at a list end. The else-if
        // means the two are never both disabled in one frame.
        UiLayout.setFlag(27, 24, 10, true);
        UiLayout.setFlag(27, 23, 10, true);
        if (GameScreen.cursor == 0) {
            UiLayout.setFlag(27, 24, 10, false);
        }
        else if (GameScreen.cursor == GameScreen.itemCount2 - 1) {
            UiLayout.setFlag(27, 23, 10, false);
        }
    }
    
    public void drawMain() {
        if (GameScreen.needsRedraw2 || MathUtil.forceRedraw) {
            int textId = 0;
            setPageMode(27);
            // Row 0's column 12 is 0 while the clipped list is drawn and is set back to 1 for the
            // unclipped draw of row 0 that follows.
            GameScreen.cellData[0][12] = 0;
            GameLoader.saveClip();
            GameLoader.clipToElement(27, 22);
            drawAllSprites(GameScreen.cellFlags, GameScreen.selectedIndex, GameScreen.cursor, 0, 0);
            GameLoader.restoreClip();
            GameScreen.cellData[0][12] = 1;
            drawAnimatedSpriteAlt(26, GameScreen.cellData[0], 0, 0);
            final int first = MenuHelper.firstVisibleIndex(GameScreen.itemCount2, GameScreen.cursor, GameScreen.visibleCount);
            // The lock overlay uses elements numbered from 33 by on-screen position (i - first),
            // not by item index.
            for (int i = first; i < first + GameScreen.visibleCount; ++i) {
                if (RaceScreen.isLocked(GameScreen.currentLayer, i)) {
                    drawElement(27, 33 + i - first, 0, 0);
                }
            }
            drawIndexedElement(2258, 3, 0);
            drawStringElement(RaceScreen.formatNumber(GameScreen.availPoints), 3, 1, 0, 0);
            if (RaceScreen.isLocked(GameScreen.currentLayer, GameScreen.cursor)) {
                textId = 2337;
            }
            else {
                textId = MenuHelper.getDescriptionId(GameScreen.cursor);
            }
            drawIndexedElementAt(textId, 27, 5, 0, 0);
            MenuHelper.drawLayerInfo(GameScreen.currentLayer);
            this.drawButton(27, 25);
            GameScreen.needsRedraw2 = false;
        }
    }
    
    public void onExitMain() {
    }
    
    public void onHide() {
        RaceScreen.cleanUpCache();
    }
    
    void updateScroll() {
        if (GameScreen.isPressed) {
            int step = easeStep(0, GameScreen.cursorX2, GameListener.SCROLL_STEP);
            GameScreen.cursorX2 -= step;
            // When the eased step reaches 0, the leftover distance is added in one go. This way
            // menuDepth always receives the full original cursorX2 in total.
            if (step == 0) {
                step += GameScreen.cursorX2;
                GameScreen.cursorX2 = 0;
                GameScreen.isPressed = false;
            }
            // isHeld chooses the direction in which the slide is applied to menuDepth.
            if (GameScreen.isHeld) {
                GameScreen.menuDepth += step;
            }
            else {
                GameScreen.menuDepth -= step;
            }
        }
    }
    
    /**
     * Each handleState method dispatches one screen phase: 0 set up, 1 update, 2 draw, 3 leave, 5
     * close. Any other value does nothing.
     */
    public void handleStateA(final int state) {
        if (state == 0) {
            this.setupFirstPage();
        }
        if (state == 1) {
            this.showPage();
        }
        if (state == 2) {
            this.drawPageLabel();
        }
        if (state == 3) {
            this.stateNoopA();
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupFirstPage() {
        UiLayout.resetTransition();
        setOffscreenTarget();
        this.drawFrame2();
        clearGraphicsTarget();
        UiLayout.loadLayout(16);
        GameLoader.resetList();
        // LEVEL_TABLE is stored as pairs, so the page count is half its length. Its 32 entries
        // give 16 pages.
        initPaging(-1, GameScreen.LEVEL_TABLE.length >> 1, false);
        RaceScreen.setSoftkeys(-1, 1, false);
        this.drawNavArrows();
        GameScreen.cursor = 0;
    }
    
    public void stateNoopA() {
    }
    
    public void showPage() {
        UiLayout.updateInput();
        GameLoader.updateList();
        UiLayout.handleInput(16, MathUtil.inputState);
        if (GameScreen.gameState == 1) {
            this.drawNavArrows();
            this.refreshDisplay();
            if (RaceScreen.isAnyKeyPressed(GameScreen.backKeys)) {
                UiLayout.changeState(6);
            }
        }
    }
    
    public void drawPageLabel() {
        setPageMode(16);
        GameLoader.drawTitle(2244);
        // LEVEL_TABLE holds pairs: text id, optional image id (-1 for none)
        if (GameScreen.LEVEL_TABLE[(GameScreen.cursor << 1) + 1] != -1) {
            drawIndexedElement(GameScreen.LEVEL_TABLE[(GameScreen.cursor << 1) + 1], 16, 3);
        }
        MenuHelper.drawText(GameScreen.LEVEL_TABLE[GameScreen.cursor << 1], 16, 4, 0, 0);
        // The page counter is 1-based. Cursor 2 with 16 pages shows "3/16".
        drawStringElement("" + (GameScreen.cursor + 1) + "/" + (GameScreen.LEVEL_TABLE.length >> 1), 16, 7, 0, 0);
    }
    
    public void drawNavArrows() {
        UiLayout.setFlag(16, 5, 10, true);
        UiLayout.setFlag(16, 6, 10, true);
        if (GameScreen.cursor == 0) {
            UiLayout.setFlag(16, 5, 10, false);
        }
        else if (GameScreen.cursor == GameScreen.itemCount2 - 1) {
            UiLayout.setFlag(16, 6, 10, false);
        }
    }
    
    public void initShop() {
        GameScreen.alertPending = false;
        GameScreen.baseValue = 0;
        GameScreen.gameMode = 7;
        GameScreen.currentLayer = 0;
        GameScreen.cellLevel = GameProgress.getLevel(GameScreen.currentLayer, GameScreen.gameMode);
        GameScreen.cellCost = GameProgress.getCost(GameScreen.currentLayer, GameScreen.cellLevel);
        GameScreen.cellRow = 11;
        GameScreen.cellCol = 0;
        GameScreen.activeCode = MenuHelper.getStateForMode(GameScreen.gameMode);
        GameScreen.activeCodes = GameScreen.LAYOUT_GRID;
        UiLayout.changeState(2);
    }
    
    public void handleStateB(final int state) {
        if (state == 0) {
            this.setupTable();
        }
        if (state == 1) {
            this.handleSelectA();
        }
        if (state == 2) {
            this.drawInfo();
        }
        if (state == 3) {
            this.saveCursor();
        }
        if (state == 4) {
            GameScreen.helpShown = false;
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupTable() {
        UiLayout.setFlag(47, 92 + 0, 6, false);
        if (GameScreen.buttonSprites[0] != null) {
            GameScreen.buttonSprites[0].release();
            GameScreen.buttonSprites[0] = null;
        }
        UiLayout.resetTransition();
        GameScreen.imageIndex = -1;
        setOffscreenTarget();
        this.drawFrame2();
        clearGraphicsTarget();
        GameLoader.setItems(0, GameScreen.bottomButtons);
        for (int i = 0; i < GameScreen.itemCount2; ++i) {
            // The 0xFFFFFFF mask drops the high flag bit, so 1073744072 (0x40000000 + 2248)
            // compares as 2248 and 1073744074 compares as 2250. The first row matching 2268 or
            // 2248 becomes inputCursor; if none matches, inputCursor keeps its previous value.
            if ((GameScreen.cellFlags[i] & 0xFFFFFFF) == 2268 || (GameScreen.cellFlags[i] & 0xFFFFFFF) == 2248) {
                GameScreen.inputCursor = i;
                break;
            }
        }
        if (!IgpInitializer.hasPrimaryEntry()) {
            GameLoader.setItemHidden(1073744072, true);
        }
        if (!IgpInitializer.hasSecondaryEntry()) {
            GameLoader.setItemHidden(1073744074, true);
        }
        renderFrame(0, 13, 4, 1, 0, 4);
        // With at least one save, item 2239 is swapped for 2240. Both ids take the same path in
        // handleSelectA.
        if (GameProgress.getSaveCount() > 0) {
            GameLoader.replaceItem(2239, 2240);
        }
        else {
            GameScreen.isTextMode = true;
        }
        if (!SoundManager.isPlaying(0) && GameScreen.screenType == 2) {
            RaceScreen.requestSlot(0, false);
        }
        RaceScreen.setSoftkeys(2, -1, false);
        this.hideControls();
        UiLayout.loadLayout(13);
        GameScreen.needsRedraw2 = true;
        // The shared buffer is emptied before reuse. Otherwise the text would accumulate across
        // visits.
        GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
        RaceScreen.appendText(GameScreen.textBuffer, GameProgress.getInfoValue());
        GameScreen.infoText = GameScreen.textBuffer.toString();
    }
    
    public void saveCursor() {
        RaceScreen.startTransition(8);
        GameScreen.keyStates[0] = GameScreen.cursor;
    }
    
    public void handleSelectA() {
        UiLayout.updateInput();
        GameLoader.processInput(MathUtil.inputState);
        GameLoader.updateList();
        UiLayout.updateSoftkeys();
        this.handleTouchLocal();
        UiLayout.updateList(13);
        if (GameScreen.gameState == 1) {
            this.hideControls();
            MenuHelper.update();
            if (RaceScreen.isAnyKeyPressed(GameScreen.keysFire)) {
                // Item ids are masked the same way as in setupTable, which is why the flagged
                // entries land on the 2248 and 2250 cases.
                switch (GameScreen.cellFlags[GameScreen.cursor] & 0xFFFFFFF) {
                    case 2239:
                    case 2240: {
                        GameScreen.alertPending = true;
                        if (GameProgress.getSaveCount() > 0) {
                            GameScreen.actionId = GameScreen.cameraY;
                            UiLayout.changeState(22);
                        }
                        else {
                            this.selectStage();
                        }
                        cancelEntry(10);
                        break;
                    }
                    case 2241: {
                        // boardSolved is set and saved only once, the first time a save already
                        // exists. With no saves, the info panel is rendered to an image and state
                        // 15 runs first, with nextRequested holding the state to go to afterwards.
                        if (GameScreen.boardSolved) {
                            UiLayout.changeState(13);
                        }
                        else if (GameProgress.getSaveCount() > 0) {
                            GameScreen.boardSolved = true;
                            RaceScreen.saveSettings();
                            UiLayout.changeState(13);
                        }
                        else {
                            this.measureInfo();
                            GameScreen.nextRequested = 13;
                            GameScreen.pendingAction2 = 7;
                            UiLayout.changeState(15);
                        }
                        cancelEntry(10);
                        break;
                    }
                    case 2242: {
                        if (GameScreen.boardSolved) {
                            this.openOptions();
                        }
                        else if (GameProgress.getSaveCount() > 0) {
                            GameScreen.boardSolved = true;
                            RaceScreen.saveSettings();
                            this.openOptions();
                        }
                        else {
                            // isTextMode is cleared only on this path, not on the 2241 path.
                            this.measureInfo();
                            GameScreen.nextRequested = 21;
                            GameScreen.pendingAction2 = 7;
                            UiLayout.changeState(15);
                            GameScreen.isTextMode = false;
                        }
                        cancelEntry(10);
                        break;
                    }
                    case 2243: {
                        UiLayout.changeState(6);
                        cancelEntry(10);
                        break;
                    }
                    case 2245: {
                        UiLayout.changeState(8);
                        cancelEntry(10);
                        break;
                    }
                    case 2246: {
                        GameScreen.pendingAction2 = 3;
                        UiLayout.changeState(15);
                        cancelEntry(10);
                        break;
                    }
                    case 2248: {
                        GameScreen.adOpen = true;
                        GameScreen.abActive = false;
                        RaceScreen.cleanUpCache();
                        GameScreen.helpShown = false;
                        UiLayout.changeState(37);
                        cancelEntry(10);
                        break;
                    }
                    case 2250: {
                        MathUtil.openUrl("http://ads.example/redir/?from=ASGM&op=VNDR&ctg=ZVIP&ver=2.0&lg=ES&viewonly=1");
                        cancelEntry(10);
                        break;
                    }
                    case 2268: {
                        UiLayout.changeState(20);
                        cancelEntry(10);
                        break;
                    }
                }
            }
        }
    }
    
    public void drawInfo() {
        if (GameScreen.needsRedraw2 || MathUtil.forceRedraw) {
            setPageMode(13);
            logMessage((String) null, (StringBuffer) null);
            // Property 15 of element 5 is -1 until measureInfo has captured an image into it.
            final int hasInfoImage = (UiLayout.getProperty(13, 5, 15) != -1) ? 1 : 0;
            if (hasInfoImage != 0) {
                int row;
                // Finds the position of 2242 in bottomButtons. If 2242 is absent, row ends at
                // bottomButtons.length.
                for (row = 0; row < GameScreen.bottomButtons.length && GameScreen.bottomButtons[row] != 2242; ++row) {
                }
                // The text is drawn only if that row is visible: from menuPage up to the smaller
                // of itemCount2 and visibleCount.
                if (GameScreen.menuPage <= row && row <= ((GameScreen.itemCount2 < GameScreen.visibleCount) ? GameScreen.itemCount2 : GameScreen.visibleCount)) {
                    final short rowHeight = UiLayout.getProperty(13, 4, 9);
                    // Row pitch is height plus gap, and the text is centred in the row. For
                    // example, height 20, gap 4, row 3 and menuPage 1 give 24 * 2 + 10 - 1 = 57.
                    final int textY = (rowHeight + UiLayout.getProperty(13, 4, 10)) * (row - GameScreen.menuPage) + rowHeight / 2 - 1;
                    drawStringElement(GameScreen.infoText, 13, 5, 0, textY);
                }
            }
            MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
            // The icon is skipped during the measureInfo pass (isInputDone true) and whenever the
            // inputCursor row is scrolled out of view.
            if (!GameScreen.isInputDone && GameScreen.menuPage <= GameScreen.inputCursor && GameScreen.inputCursor < GameScreen.menuPage + GameScreen.visibleCount) {
                final short rowHeight = UiLayout.getProperty(13, 4, 9);
                final int rowHeightValue = rowHeight;
                final short rowGap = UiLayout.getProperty(13, 4, 10);
                // Scrolling shifts everything up by a whole row pitch for each page step.
                final int scrollOffset = -(GameScreen.menuPage * (rowHeightValue + rowGap));
                final int margin = 1;
                final int iconY = scrollOffset + (GameScreen.cellData[GameScreen.inputCursor][3] - rowHeight / 2 - margin);
                final int labelWidth = RaceScreen.measureText(MathUtil.getText(2248), 72);
                final int labelX = UiLayout.getProperty(13, 4, 2);
                if (IgpInitializer.hasPrimaryEntry() && GameScreen.gameState != 0 && GameScreen.gameState != 2 && GameScreen.gameState != 3) {
                    // The icon sits 4 pixels to the right of the measured width of text 2248.
                    GameScreen.buttonSprites[52].paintFrame(MathUtil.graphics, 22, labelX + labelWidth + 4, iconY + 0, 0);
                }
            }
            this.drawButton(13, 7);
            GameScreen.needsRedraw2 = false;
        }
    }
    
    public void hideControls() {
        UiLayout.setFlag(13, 8, 10, true);
        UiLayout.setFlag(13, 9, 10, true);
    }
    
    public void drawFrame2() {
        final short x = UiLayout.getProperty(13, 6, 2);
        final short y = UiLayout.getProperty(13, 6, 3);
        final short width = UiLayout.getProperty(13, 6, 5);
        final short height = UiLayout.getProperty(13, 6, 6);
        MathUtil.setClip(x, y, width, height);
        // colorsA, colorsB, colorsC, offsetX2 and offsetY all have six entries, so currentLayer
        // must stay within 0..5.
        MathUtil.setColor(this.colorsC[GameScreen.currentLayer]);
        RaceScreen.fillRect(x, y, width, height);
        GameScreen.sprites[this.colorsA[GameScreen.currentLayer]].paintFrame(MathUtil.graphics, 1, 0, 0, 0);
        // Layer 1 draws frame 1 of its overlay sprite; all other layers draw frame 0.
        if (GameScreen.currentLayer == 1) {
            GameScreen.sprites[this.colorsB[GameScreen.currentLayer]].paintFrame(MathUtil.graphics, 1, GameScreen.offsetX2[GameScreen.currentLayer], GameScreen.offsetY[GameScreen.currentLayer], 0);
        }
        else {
            GameScreen.sprites[this.colorsB[GameScreen.currentLayer]].paintFrame(MathUtil.graphics, 0, GameScreen.offsetX2[GameScreen.currentLayer], GameScreen.offsetY[GameScreen.currentLayer], 0);
        }
        // The clip is reset to the full screen so later drawing is not confined to the frame
        // rectangle.
        MathUtil.setClip(0, 0, Screen.width, Screen.height);
    }
    
    public void drawButton(final int layout, final int element) {
        this.drawSprite2(layout, element, GameScreen.activeIdx, -1);
    }
    
    public void drawSprite2(final int layout, final int element, final int row, final int labelId) {
        this.drawSpriteEx(layout, element, row, labelId, false);
    }
    
    public void drawSpriteEx(final int layout, final int element, final int row, final int labelId, final boolean flag) {
        final short x = UiLayout.getProperty(layout, element, 2);
        final short y = UiLayout.getProperty(layout, element, 3);
        // A labelId of -1 means the label comes from GameLoader for that row.
        drawLeagueRow(GameScreen.rowData[row][3], (labelId == -1) ? GameLoader.getLabelId(row) : labelId, GameScreen.rowData[row][5], -1, -1, -1, x, y, true, true, flag);
    }
    
    public void measureInfo() {
        setOffscreenTarget();
        // These elements are hidden so that the captured image holds only the info text.
        // isInputDone keeps drawInfo from painting the icon into it.
        UiLayout.setFlag(13, 1, 12, false);
        UiLayout.setFlag(13, 4, 5, false);
        UiLayout.setFlag(13, 8, 10, false);
        UiLayout.setFlag(13, 9, 10, false);
        GameScreen.isInputDone = true;
        this.drawInfo();
        UiLayout.setFlag(13, 1, 12, true);
        UiLayout.setFlag(13, 4, 5, true);
        // Flags 1 and 4 are restored before the capture. Flags 8 and 9 are set again later by
        // hideControls.
        UiLayout.captureImage(13, 5, 15);
        GameScreen.isInputDone = false;
        clearGraphicsTarget();
    }
    
    void selectStage() {
        // savedCell packs row * slotCount + col. With slotCount 6, cell 14 gives row 2, col 2. It
        // is used only when set (not -1) and the slot value is positive; otherwise a start cell is
        // chosen.
        if (GameScreen.savedCell != -1 && GameProgress.getSlotValue(6, GameScreen.slotCount - 1) > 0) {
            GameScreen.cellRow = GameScreen.savedCell / GameScreen.slotCount;
            GameScreen.cellCol = GameScreen.savedCell % GameScreen.slotCount;
        }
        else {
            GameScreen.cellRow = this.pickStartIndex();
            GameScreen.cellCol = this.findLastUnlocked(GameScreen.cellRow);
        }
        GameScreen.gameMode = GameProgress.getMode(GameScreen.cellRow, GameScreen.cellCol);
        // Only mode 1 loads a base value. Other modes keep the previous baseValue and activeIdx.
        if (GameScreen.gameMode == 1) {
            GameScreen.baseValue = (GameScreen.activeIdx = GameProgress.getBaseValue(GameScreen.cellRow, GameScreen.cellCol));
        }
        this.selectCell(GameScreen.cellRow, GameScreen.cellCol);
        // Falls back to text 2291 when the label is null or empty.
        if (GameScreen.objectLabel == null || GameScreen.objectLabel.length() == 0) {
            GameScreen.objectLabel = MathUtil.getText(2291);
        }
        GameScreen.activeCode = MenuHelper.getStateForMode(GameScreen.gameMode);
        GameScreen.activeCodes = GameScreen.LAYOUT_GRID;
        UiLayout.changeState(2);
    }
    
    void openOptions() {
        GameScreen.alertPending = true;
        UiLayout.changeState(21);
    }
    
    void closeScreen() {
        RaceScreen.cleanUpCache();
    }
    
    void handleTouchLocal() {
        // Keys 17 and 6 are handled here only while autoFill is on. If both are pressed, only key
        // 17 is acted on.
        if (GameScreen.autoFill) {
            if (MathUtil.isKeyPressed(17)) {
                UiLayout.handlePrimaryKey();
            }
            else if (MathUtil.isKeyPressed(6)) {
                RaceScreen.handleSecondaryKey();
            }
        }
    }
    
    public void handleStateC(final int state) {
        if (state == 0) {
            this.setupSub();
        }
        if (state == 1) {
            this.handleSubSelect();
        }
        if (state == 2) {
            this.confirmSub();
        }
        if (state == 3) {
            this.clearSub();
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupSub() {
        UiLayout.loadLayout(10);
        UiLayout.resetTransition();
        RaceScreen.setSoftkeys(2, -1, false);
        // Any lastHint outside 0..4 leaves lastKeyB at its previous value.
        switch (GameScreen.lastHint) {
            case 0: {
                GameScreen.lastKeyB = 2340;
                break;
            }
            case 1:
            case 3: {
                GameScreen.lastKeyB = 2064;
                break;
            }
            case 2: {
                GameScreen.lastKeyB = 2357;
                break;
            }
            case 4: {
                GameScreen.lastKeyB = 2253;
                break;
            }
        }
        GameScreen.needsRedraw2 = true;
    }
    
    public void clearSub() {
        GameScreen.lastHint = -1;
    }
    
    public void handleSubSelect() {
        UiLayout.updateInput();
        UiLayout.handleInput(10, MathUtil.inputState);
        if (GameScreen.gameState == 1 && RaceScreen.isAnyKeyPressed(GameScreen.keysFire)) {
            requestEntry(10, true);
            // This screen acts on hints 0 to 4. The handleSubB variant acts only on 1 to 3.
            switch (GameScreen.lastHint) {
                case 0: {
                    UiLayout.changeState(6);
                    break;
                }
                case 1: {
                    GameScreen.bonusPending = true;
                    UiLayout.changeState(22);
                    break;
                }
                case 2: {
                    UiLayout.changeState(22);
                    break;
                }
                case 3: {
                    UiLayout.changeState(19);
                    break;
                }
                case 4: {
                    GameScreen.abActive = false;
                    RaceScreen.cleanUpCache();
                    GameScreen.helpShown = false;
                    UiLayout.changeState(37);
                    break;
                }
            }
        }
    }
    
    public void confirmSub() {
        if (GameScreen.needsRedraw2 || MathUtil.forceRedraw) {
            setPageMode(10);
            MenuHelper.drawText(GameScreen.lastKeyB, 10, 1, 0, 0);
            GameScreen.needsRedraw2 = false;
        }
    }
    
    public void handleStateD(final int state) {
        if (state == 0) {
            this.setupSubB();
        }
        if (state == 1) {
            this.handleSubB();
        }
        if (state == 2) {
            this.confirmSubB();
        }
        if (state == 3) {
            this.clearSubB();
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupSubB() {
        UiLayout.loadLayout(9);
        UiLayout.resetTransition();
        RaceScreen.setSoftkeys(2, -1, false);
        switch (GameScreen.lastHint) {
            case 0: {
                GameScreen.lastKeyB = 2340;
                break;
            }
            case 1:
            case 3: {
                GameScreen.lastKeyB = 2064;
                break;
            }
            case 2: {
                GameScreen.lastKeyB = 2357;
                break;
            }
            case 4: {
                GameScreen.lastKeyB = 2253;
                break;
            }
        }
    }
    
    public void clearSubB() {
        GameScreen.lastHint = -1;
    }
    
    public void handleSubB() {
        UiLayout.updateInput();
        UiLayout.handleInput(9, MathUtil.inputState);
        if (GameScreen.gameState == 1 && RaceScreen.isAnyKeyPressed(GameScreen.keysFire)) {
            requestEntry(10, true);
            switch (GameScreen.lastHint) {
                case 1: {
                    GameScreen.bonusPending = true;
                    UiLayout.changeState(22);
                    break;
                }
                case 2: {
                    UiLayout.changeState(22);
                    break;
                }
                case 3: {
                    UiLayout.changeState(19);
                    break;
                }
            }
        }
        // Set on every update, so confirmSubB redraws every frame.
        GameScreen.needsRedraw2 = true;
    }
    
    public void confirmSubB() {
        if (GameScreen.needsRedraw2 || MathUtil.forceRedraw) {
            setPageMode(9);
            MenuHelper.drawText(GameScreen.lastKeyB, 9, 1, 0, 0);
            GameScreen.needsRedraw2 = false;
        }
    }
    
    public void handleStateE(final int state) {
        if (state == 0) {
            this.setupToggles();
        }
        if (state == 1) {
            this.handleToggle();
        }
        if (state == 2) {
            this.drawToggles();
        }
        if (state == 3) {
            this.noopR();
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupToggles() {
        setOffscreenTarget();
        this.drawFrame2();
        clearGraphicsTarget();
        UiLayout.loadLayout(17);
        GameLoader.resetList();
        GameLoader.setItems(2, GameScreen.iconIds);
        if (!GameScreen.busy) {
            GameLoader.setItemHidden(2339, true);
        }
        renderFrame(2, 17, 2, 1, 0, 4);
        RaceScreen.setSoftkeys(2, 1, false);
        this.updateToggleIcons();
    }
    
    public void noopR() {
    }
    
    public void handleToggle() {
        UiLayout.updateInput();
        GameLoader.updateList();
        GameLoader.processInput(MathUtil.inputState);
        boolean muteWhileUpdating = false;
        if (GameScreen.gameState == 1) {
            if (RaceScreen.isAnyKeyPressed(GameScreen.keysFire)) {
                switch (GameScreen.cellFlags[GameScreen.cursor] & 0xFFFFFFF) {
                    case 2068: {
                        // Turning optionA on stops all sounds at once.
                        GameScreen.optionA = !GameScreen.optionA;
                        if (GameScreen.optionA) {
                            RaceScreen.stopAllSounds();
                            requestEntry(10, true);
                            break;
                        }
                        break;
                    }
                    case 2069: {
                        GameScreen.imagesLoaded = !GameScreen.imagesLoaded;
                        if (GameScreen.imagesLoaded) {
                            // When sound slot 0 is toggled while optionA is on, the list update
                            // below runs with optionA forced off.
                            if (GameScreen.optionA) {
                                muteWhileUpdating = true;
                            }
                            RaceScreen.requestSlot(0, false);
                            break;
                        }
                        RaceScreen.stopAllSounds();
                        if (GameScreen.optionA) {
                            muteWhileUpdating = true;
                            break;
                        }
                        break;
                    }
                    case 2078: {
                        requestEntry(10, true);
                        GameScreen.boardWrap = !GameScreen.boardWrap;
                        GameScreen.busy = true;
                        RaceScreen.saveSettings();
                        break;
                    }
                    case 2339: {
                        requestEntry(10, true);
                        GameScreen.pendingAction2 = 4;
                        UiLayout.changeState(15);
                        break;
                    }
                    case 2051: {
                        requestEntry(10, true);
                        GameScreen.nextRequested = 6;
                        // boardSolved is saved only the first time. initShop then switches to
                        // state 2.
                        if (!GameScreen.boardSolved) {
                            GameScreen.busy = true;
                            GameScreen.boardSolved = true;
                            RaceScreen.saveSettings();
                        }
                        this.initShop();
                        break;
                    }
                    case 2244: {
                        requestEntry(10, true);
                        UiLayout.changeState(7);
                        break;
                    }
                }
            }
            else if (RaceScreen.isAnyKeyPressed(GameScreen.backKeys)) {
                // The back key leaves to state 5.
                cancelEntry(9);
                UiLayout.changeState(5);
            }
            this.updateToggleIcons();
        }
        if (muteWhileUpdating) {
            // optionA is false for this one updateList call only and is restored right after.
            final boolean optionA = GameScreen.optionA;
            GameScreen.optionA = false;
            UiLayout.updateList(17);
            GameScreen.optionA = optionA;
        }
        else {
            UiLayout.updateList(17);
        }
    }
    
    public void drawToggles() {
        if (GameScreen.needsRedraw2 || MathUtil.forceRedraw) {
            setPageMode(17);
            GameLoader.drawTitle(2243);
            this.drawButton(17, 11);
            final short rowHeight = UiLayout.getProperty(17, 2, 9);
            final short rowGap = UiLayout.getProperty(17, 2, 10);
            final int scrollOffset = -(GameScreen.menuPage * (rowHeight + rowGap));
            int offsetX = 0;
            for (int i = GameScreen.menuPage; i < GameScreen.menuPage + GameScreen.visibleCount; ++i) {
                // Per-row Y values for this list come from the sixth block of cellData rows,
                // offset by itemCount2 * 5. For example, itemCount2 6 and i 2 give row 32.
                final int dataRow = i + GameScreen.itemCount2 * 5;
                switch (GameScreen.cellFlags[i] & 0xFFFFFFF) {
                    case 2069: {
                        int textId = 0;
                        // The element's Y is overwritten with the row's position before each draw,
                        // so one layout element serves whichever row holds that option.
                        UiLayout.setProperty(17, 4, 3, GameScreen.cellData[dataRow][3]);
                        if (GameScreen.imagesLoaded) {
                            textId = 2070;
                        }
                        else {
                            textId = 2071;
                        }
                        drawIndexedElementAt(textId, 17, 4, offsetX, scrollOffset);
                        break;
                    }
                    case 2068: {
                        int textId = 0;
                        UiLayout.setProperty(17, 3, 3, GameScreen.cellData[dataRow][3]);
                        if (GameScreen.optionA) {
                            textId = 2070;
                        }
                        else {
                            textId = 2071;
                        }
                        drawIndexedElementAt(textId, 17, 3, offsetX, scrollOffset);
                        break;
                    }
                    case 2078: {
                        int textId = 0;
                        UiLayout.setProperty(17, 5, 3, GameScreen.cellData[dataRow][3]);
                        if (GameScreen.boardWrap) {
                            textId = 2072;
                        }
                        else {
                            textId = 2073;
                        }
                        drawIndexedElementAt(textId, 17, 5, offsetX, scrollOffset);
                        break;
                    }
                }
            }
            GameScreen.needsRedraw2 = false;
        }
    }
    
    void updateToggleIcons() {
        // All three highlights are cleared first, so only the option under the cursor ends up
        // highlighted.
        UiLayout.setProperty(17, 3, 8, 0);
        UiLayout.setProperty(17, 4, 8, 0);
        UiLayout.setProperty(17, 5, 8, 0);
        if ((GameScreen.cellFlags[GameScreen.cursor] & 0xFFFFFFF) == 2068) {
            UiLayout.setProperty(17, 3, 8, 1);
        }
        else if ((GameScreen.cellFlags[GameScreen.cursor] & 0xFFFFFFF) == 2069) {
            UiLayout.setProperty(17, 4, 8, 1);
        }
        else if ((GameScreen.cellFlags[GameScreen.cursor] & 0xFFFFFFF) == 2078) {
            UiLayout.setProperty(17, 5, 8, 1);
        }
    }
    
    public void handleStateF(final int state) {
        if (state == 0) {
            this.setupList();
        }
        if (state == 1) {
            this.drawFrame3();
        }
        if (state == 2) {
            this.drawStatus();
        }
        if (state == 3) {
            this.noopW();
        }
        if (state == 5) {
            this.closeScreen();
        }
    }
    
    public void setupList() {
        GameScreen.keyRepeat = 0;
        UiLayout.prepareLayout(31);
        GameLoader.resetList();
        UiLayout.loadLayout(31);
        RaceScreen.setSoftkeys(2, -1, false);
        GameScreen.hasHint = false;
        GameScreen.hasBonus2 = false;
        this.setSubState(0);
        for (int i = 0; i < 3; ++i) {
            // Of the three elements, only the one at index bannerWidth is flagged on.
            UiLayout.setFlag(29, 38 + i, 10, i == GameScreen.bannerWidth);
        }
        UiLayout.resetTransition();
    }
    
    public void setSubState(final int subState) {
        // Sub-state 1 and any unlisted value change nothing.
        switch (subState) {
            case 0: {
                GameScreen.keyCount = 0;
                this.resetScroll();
                break;
            }
            case 2: {
                GameScreen.keyCount = 2;
                this.resetIdleTimer();
                break;
            }
            case 3: {
                GameScreen.keyCount = 3;
                this.startPause();
                break;
            }
        }
    }
    
    public void noopW() {
    }
    
    static {
        GameScreen.autoFill = true;
        GameScreen.buttonSprites = null;
        GameScreen.cellData = (short[][])null;
        GameScreen.selectedIndex = -1;
        GameScreen.bonusPending = false;
        GameScreen.savedCell = -1;
        LAYOUT_GRID = new int[] { 150, 51, 54, 0, 79, 56, 80, 43, 4, 41, 0, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 57, 150 };
        GameScreen.keyStates = new int[16];
        // Lists on these screens can hold at most 25 entries.
        GameScreen.cellFlags = new int[25];
        // The two large ids carry a high flag bit. Masked with 0xFFFFFFF they become 2248 and
        // 2250, which setItemHidden hides when the matching entry is absent.
        bottomButtons = new int[] { 2239, 2242, 2241, 1073744072, 1073744074, 2268, 2243, 2245, 2246 };
        iconIds = new int[] { 2068, 2069, 2078, 2339, 2244, 2051 };
        GameScreen.cursorLocked = false;
        GameScreen.optionA = false;
        GameScreen.imagesLoaded = false;
        GameScreen.imageIndex = -1;
        GameScreen.textBuffer = new StringBuffer(100);
        GameScreen.screenWidth = Screen.width;
        GameScreen.screenHeight = Screen.height;
        keysFire = new int[] { 5, 11, 17 };
        backKeys = new int[] { 19, 48 };
        offsetX2 = new int[] { 0, 0, 0, 0, 0, 0 };
        offsetY = new int[] { 30, 44, 85, 90, 57, 59 };
        GameScreen.abActive = false;
        // Used as the row width when savedCell is split into row and column.
        GameScreen.slotCount = 6;
        GameScreen.adOpen = false;
        GameScreen.pendingAction2 = -1;
        // Entries come in pairs of text id and image id. The first nine pages have no image (-1).
        LEVEL_TABLE = new int[] { 2381, -1, 2382, -1, 2383, -1, 2384, -1, 2386, -1, 2387, -1, 2388, -1, 2545, -1, 2546, -1, 2389, 2326, 2394, 2327, 2396, 2328, 2390, 2329, 2391, 2330, 2544, 2547, 2397, 2332 };
        GameScreen.isTextMode = false;
        GameScreen.helpShown = false;
        GameScreen.lastHint = -1;
        GameScreen.lastKeyB = -1;
    }
}
