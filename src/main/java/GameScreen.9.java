import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends MathUtil implements SystemListener2, GameConstants {
    /**
     * Every sequence starts with key 16 and ends with key 17, and is the same length as keyHistory
     * (3). checkCheatCodes restarts its buffer on 16, so a sequence is only recognised when
     * entered from its first key.
     */
    public static final int[][] cheatSequences = {{16, 6, 17}, {16, 7, 17}, {16, 8, 17}, {16, 9, 17}};
    /**
     * Three-key input buffer for checkCheatCodes, filled up to keyHistoryCount. It starts with no
     * 16 and no 17 in it.
     */
    public static int[] keyHistory = {6, 6, 6};
    public static int keyHistoryCount;
    public static boolean cheatsEnabled = true;
    static Sprite[] sprites = null;
    static short[][] slotPositions = (short[][]) null;
    static int gameState;
    static boolean bonusPending = false;
    public static int[] activeCodes;
    public static int activeCode;
    public static final int[] defaultCodes = {150, 20, 55, 50, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 78, 44, 4,
            41, 0, 46, 45, 81, 150};
    public static int[] items = new int[16];
    public static int[] menuEntries = new int[25];
    public static int selectedIndex;
    public static int entryCount;
    public static final int[] confirmOptions = {2067, 2066};
    static boolean cheatApplied;
    public static boolean speedRun = false;
    public static int screenType;
    public static int previousScreen;
    static final int[] altIndices = {3, 6, 4, 7, 5, 8, 4, 7, 5, 8};
    /**
     * Per-car state, indexed by car id (carOrder[i]), not by list position. 0 is for sale at
     * carSpecs[car][8], 1 is owned (set on purchase in updateDialog), 2 shows a required amount
     * instead.
     */
    static byte[] cellState = new byte[GameScreen.carSpecs.length];
    /**
     * Indexed [upgrade item][level][car], as written when an upgrade is bought in updateDialog.
     */
    static byte[][][] upgradeOwned = new byte[4][5][GameScreen.carSpecs.length];
    public static boolean needsRedraw;
    static boolean alertPending;
    static StringBuffer textBuffer = new StringBuffer(100);
    static boolean boardWrap;
    static boolean saveRequested;
    static int[][][] carModifiers;
    static byte[][] byteTable;
    static byte[] byteRow;
    static int guid;
    static int iconCount;
    static int iconIndex;
    static int gameMode;
    static long availPoints;
    static long bannerElapsed;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    static int selectedCar;
    static byte[] cellTypes;
    static PlayerState player;
    static final int[] keysUp = {1, 8};
    static final int[] keysDown = {2, 14};
    static final int[] keysLeft = {3, 10};
    static final int[] keysRight = {4, 12};
    static final int[] keysFire = {5, 11, 17};
    static final int[] backKeys = {19, 48};
    static int[][] abRows = new int[GameScreen.carSpecs.length][];
    public static boolean abLoaded = false;
    public static int abOffsetX;
    public static int abOffsetY;
    public static boolean abEnabled = false;
    static int raceSlots = 6;
    static boolean dimOthers;
    public static int maxLaps;
    public static int subPhase;
    static int layoutOffset;
    /**
     * Twelve entries, so every shaded bar in drawUpgradeList is 12 + 2 = 14 pixels high.
     */
    static final int[] shadeLevels = {60, 55, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5};
    public static int[] carOrder;
    public static boolean disabled = false;
    static boolean hasInput;
    static int defaultIndex;
    static int iconIdAlt = -1;
    static int iconId = -1;
    static int messageId;
    static int pendingItem = -1;
    static boolean canContinue = true;
    static boolean canRetry = false;
    static boolean canQuit = false;
    static int nextRequested;
    static int returnScreen = -1;
    static int purchaseResult = -1;

    /**
     * Draws the car-select page. What is shown depends on cellState of the selected car: 2 shows a
     * required amount, 0 a price with blinking text, 1 the stats plus the upgrade list.
     */
    public void paintCarSelect() {
        int current = selectedIndex;
        setPageMode(21);
        if (gameState == 1) {
            // Equals current. Slot indices are the car index plus one, so this window starts at
            // the selected car's slot.
            int startIndex = current - 1 + 1;
            int endIndex = startIndex + 3;
            if (startIndex < 1) {
                startIndex = 1;
            }
            if (endIndex > slotPositions.length) {
                endIndex = slotPositions.length;
            }
            for (int slot = startIndex; slot < endIndex; slot++) {
                int spriteX = carSpecs[carOrder[current]][2];
                short slotX = slotPositions[slot][2];
                short slotY = slotPositions[slot][3];
                // The highlight sprite goes only on the selected car's slot (selectedIndex + 1).
                if (current + 1 == slot) {
                    sprites[26].paint(MathUtil.graphics, spriteX, 57, slotY, 0);
                }
                UiLayout.drawEffect(1);
            }
        }
        if (alertPending) {
            ScreenHelper.setTitle(2256);
        } else {
            ScreenHelper.setTitle(2259);
        }
        drawCarRow();
        if (cellState[carOrder[selectedIndex]] == 1) {
            drawUpgradeList();
        }
        if (cellState[carOrder[current]] == 2) {
            int requiredAmount = getRequiredAmount(carOrder[current]);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(MathUtil.getString(2370));
            appendNumber(textBuffer, requiredAmount);
            drawTextElementAt(textBuffer, 21, 4, 0, 0);
            DisplayUtil.drawImageElement(carSpecs[carOrder[current]][0], 21, 14, 0, 0);
            // Element 21/21 is made visible only for this one paint and hidden again right after.
            UiLayout.setElementFlag(21, 21, 10, true);
            UiLayout.paintElement(21, 21);
            UiLayout.setElementFlag(21, 21, 10, false);
            for (int i = 0; i < altIndices.length && altIndices[i] + 1 != carOrder[current]; i++) {}
        } else {
            if (cellState[carOrder[current]] == 0) {
                DisplayUtil.drawImageElement(carSpecs[carOrder[current]][0], 21, 14, 0, 0);
            } else {
                DisplayUtil.drawImageElement(carSpecs[carOrder[current]][0], 21, 13, 0, 0);
            }
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(MathUtil.getString(2319));
            drawTextElementAt(textBuffer, 21, 5, 0, 0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(MathUtil.getString(2324));
            drawTextElementAt(textBuffer, 21, 6, 0, 0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(MathUtil.getString(boardWrap ? 2321 : 2322));
            drawTextElementAt(textBuffer, 21, 7, 0, 0);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(MathUtil.getString(2323));
            drawTextElementAt(textBuffer, 21, 8, 0, 0);
            drawStringElement(UiLayout.getStatText(carOrder[current], 1, byteTable[carOrder[current]]), 21, 9, 0, 0);
            drawStringElement(UiLayout.getStatText(carOrder[current], 2, byteTable[carOrder[current]]), 21, 10, 0, 0);
            drawStringElement(UiLayout.getStatText(carOrder[current], 0, byteTable[carOrder[current]]), 21, 11, 0, 0);
            drawStringElement(UiLayout.getStatText(carOrder[current], 3, byteTable[carOrder[current]]), 21, 12, 0, 0);
            // Bit 0x200 of the millisecond clock flips every 512 ms, so the text blinks on and off
            // at about one second per cycle.
            if (cellState[carOrder[current]] == 0 && (System.currentTimeMillis() & 0x200L) != 0L) {
                drawStringIdAt(2413, 21, 20, 0, 0);
                drawStringIdAt(2413, 21, 19, 0, 0);
            }
            if (cellState[carOrder[current]] == 0) {
                drawStringElement(GameUtil.formatNumber(carSpecs[carOrder[current]][8]), 21, 16, 0, 0);
                drawStringElement(GameUtil.formatNumber(carSpecs[carOrder[current]][8]), 21, 15, 0, 0);
            }
            if (cellState[carOrder[current]] == 1 && (System.currentTimeMillis() & 0x200L) != 0L) {
                drawStringIdAt(2541, 21, 18, 0, 0);
                drawStringIdAt(2541, 21, 17, 0, 0);
            }
        }
    }

    /**
     * Scroll arrows 24 and 23 are shown, then the one pointing past the end of the list is hidden.
     * When disabled, both are hidden.
     */
    void updateArrows() {
        int slotCount = 10;
        for (int i = 0; i < slotCount; i++) {
            ScreenHelper.setSlotState(i, 6);
        }
        if (!disabled) {
            UiLayout.setElementFlag(21, 24, 12, true);
            UiLayout.setElementFlag(21, 23, 12, true);
            UiLayout.setElementValue(21, 24, 7, 45);
            UiLayout.setElementValue(21, 23, 7, 43);
            if (selectedIndex == 0) {
                UiLayout.setElementFlag(21, 24, 12, false);
            } else if (selectedIndex == entryCount - 1) {
                UiLayout.setElementFlag(21, 23, 12, false);
            }
        } else {
            UiLayout.setElementFlag(21, 24, 12, false);
            UiLayout.setElementFlag(21, 23, 12, false);
        }
    }

    /**
     * When a left or right key has just moved the selection, the row starts a full spacing away on
     * that side. layoutOffset is then brought toward 0 each call, and every slot is shifted toward
     * centring slot selectedIndex + 1.
     */
    void scrollCars(int previousIndex) {
        short spacing = UiLayout.getElementValue(21, 25, 5);
        if (gameState == 1 && previousIndex != selectedIndex) {
            if (GameUtil.isKeyPressed(keysLeft)) {
                layoutOffset = -spacing;
            } else if (GameUtil.isKeyPressed(keysRight)) {
                layoutOffset = spacing;
            }
        }
        layoutOffset = stepToward(layoutOffset, 0, GameConstants.SCROLL_STEP);
        short selectedX = slotPositions[selectedIndex + 1][2];
        int shift = stepToward(0, (ScreenInfo.width >> 1) - selectedX, GameConstants.SCROLL_STEP);
        for (int i = 0; i < slotPositions.length; i++) {
            short slotX = slotPositions[i][2];
            // The shift is written back into the static slotPositions, so it builds up across
            // calls rather than being recomputed from scratch.
            slotPositions[i][2] = (short) (shift + slotX);
        }
    }

    /**
     * Moves the highlighted upgrade row of an owned car. cellTypes stays within 0 ..
     * abRows[car].length - 1.
     */
    void changeUpgrade() {
        if (cellState[carOrder[selectedIndex]] == 1) {
            int length = abRows[carOrder[selectedIndex]].length;
            if (GameUtil.isKeyPressed(keysUp) && cellTypes[carOrder[selectedIndex]] > 0) {
                requestEntry(21, true);
                cellTypes[carOrder[selectedIndex]]--;
                ScreenHelper.showLabel(ScreenHelper.getOptionLabel(cellTypes[carOrder[selectedIndex]]));
            } else if (GameUtil.isKeyPressed(keysDown) && cellTypes[carOrder[selectedIndex]] < length - 1) {
                requestEntry(21, true);
                cellTypes[carOrder[selectedIndex]]++;
                ScreenHelper.showLabel(ScreenHelper.getOptionLabel(cellTypes[carOrder[selectedIndex]]));
            }
        }
    }

    /**
     * Draws at most three neighbouring cars around the selection. The window slides right near the
     * left edge and left near the right edge, so three cars are still covered while the row is
     * offset.
     */
    void drawCarRow() {
        int current = selectedIndex;
        short spacing = UiLayout.getElementValue(21, 25, 5);
        int centerX = UiLayout.getElementValue(21, 25, 2) + (spacing >> 1);
        short rowY = UiLayout.getElementValue(21, 25, 3);
        int offsetX = centerX + layoutOffset;
        int first;
        int last;
        if (offsetX <= spacing >> 1) {
            first = current;
            last = current + 2;
        } else if (offsetX >= ScreenInfo.width - (spacing >> 1)) {
            first = current - 2;
            last = current;
        } else {
            first = current - 1;
            last = current + 1;
        }
        for (int index = first; index <= last; index++) {
            // Window indices can fall outside the list near either end. Those are skipped.
            if (index >= 0 && index < entryCount) {
                int x = centerX + (index - current) * spacing + layoutOffset;
                int spriteId = carSpecs[carOrder[index]][3];
                int halfWidth = sprites[spriteId].getFrameWidth(0) >> 1;
                // only cars that are at least partly on screen are drawn
                if (x - halfWidth <= ScreenInfo.width && x + halfWidth >= 0) {
                    int frame = 0;
                    int wheelId = carSpecs[carOrder[index]][5];
                    int shadowId = -1;
                    int labelId = carSpecs[carOrder[index]][11];
                    int overlayId = -1;
                    int badgeId = -1;
                    int padding = 0;
                    boolean visible = true;
                    boolean selected = false;
                    if (current == index) {
                        selected = true;
                    }
                    int variant = ScreenHelper.getVariant(carOrder[index]);
                    boolean highlighted = true;
                    if (current != index) {
                        highlighted = false;
                        // With dimOthers, only the selected car is drawn as visible.
                        if (dimOthers) {
                            visible = false;
                        }
                    }
                    drawLeagueRow(spriteId, variant, wheelId, shadowId, overlayId, badgeId, x, rowY, highlighted, visible,
                            selected);
                }
            }
        }
    }

    /**
     * Shows at most three upgrade rows, 16 pixels apart, centred in element 50. For example, with
     * top 20, height 100 and three rows, listHeight is 48 and the first row sits at 20 + 50 - 24 =
     * 46.
     */
    void drawUpgradeList() {
        if (gameState == 1) {
            short height = UiLayout.getElementValue(21, 50, 6);
            short top = UiLayout.getElementValue(21, 50, 3);
            int visibleRows = abRows[carOrder[selectedIndex]].length < 3 ? abRows[carOrder[selectedIndex]].length : 3;
            int listHeight = visibleRows * 16;
            int rowY = top + (height >> 1) - (listHeight >> 1);
            int extra = 0;
            UiLayout.setElementValue(21, 52, 3, rowY - 6);
            // The "- 2 - -2" cancels out, so this is rowY + listHeight + 6.
            UiLayout.setElementValue(21, 53, 3, rowY + listHeight + 6 - 2 - -2);
            int rowHeight = shadeLevels.length + 2;
            // The selected row is kept in the middle where possible. For example, with 5 rows and
            // row 4 selected, the window starts at 3, overruns to 5, and is pulled back to rows
            // 2..4.
            int firstRow = cellTypes[carOrder[selectedIndex]] - (visibleRows >> 1) < 0
                    ? 0
                    : cellTypes[carOrder[selectedIndex]] - (visibleRows >> 1);
            int lastRow = firstRow + visibleRows - 1;
            if (lastRow > abRows[carOrder[selectedIndex]].length - 1) {
                lastRow = abRows[carOrder[selectedIndex]].length - 1;
                firstRow = lastRow - visibleRows + 1;
            }
            MathUtil.setColor(48127);
            MathUtil.fillRect(12, rowY - 8 - 7, 21, rowY + listHeight + 8 - 2 + 7 - (rowY - 8 - 7) + extra);
            MathUtil.setColor(0);
            MathUtil.drawRect(11, rowY - 8 - 7, 22, rowY + listHeight + 8 - 2 + 7 - (rowY - 8 - 7));
            for (int row = firstRow; row <= lastRow; row++) {
                drawShadedBar(abRows[carOrder[selectedIndex]][row], 12, rowY + extra / 2, 20, shadeLevels.length + 2);
                if (cellTypes[carOrder[selectedIndex]] == row) {
                    MathUtil.setColor(16777215);
                    // 14 * 240 / 240 is still 14, so the frame is 16 pixels high, one row pitch.
                    MathUtil.drawRect(9, rowY - 1, 26, rowHeight * 240 / 240 + 2);
                    UiLayout.drawEffect(4);
                }
                rowY += 16;
            }
            // Both arrows start shown. The one at a list end, or both for a car in state 2, is
            // then hidden.
            UiLayout.setElementFlag(21, 52, 12, true);
            UiLayout.setElementFlag(21, 53, 12, true);
            if (cellState[carOrder[selectedIndex]] == 2) {
                UiLayout.setElementFlag(21, 52, 12, false);
                UiLayout.setElementFlag(21, 53, 12, false);
            } else {
                int length = abRows[carOrder[selectedIndex]].length;
                if (cellTypes[carOrder[selectedIndex]] == 0) {
                    UiLayout.setElementFlag(21, 52, 12, false);
                }
                if (cellTypes[carOrder[selectedIndex]] == length - 1) {
                    UiLayout.setElementFlag(21, 53, 12, false);
                }
            }
            UiLayout.drawElementAt(21, 52, 0, 0);
            UiLayout.drawElementAt(21, 53, 0, 0);
            // The arrow flags are cleared after drawing, so they only affect this frame.
            UiLayout.setElementFlag(21, 52, 12, false);
            UiLayout.setElementFlag(21, 53, 12, false);
        }
    }

    public void checkDetailsKey() {
        if (cheatsEnabled && MathUtil.isKeyDown(17)) {
            cancelEntry(10);
            GameUtil.openItem(selectedIndex);
        }
    }

    /**
     * Dispatches by lifecycle state: 0 init, 1 update, 2 paint, 3 exit, 5 close. Other values do
     * nothing.
     */
    public void onScreenEnter(int state) {
        if (state == 0) {
            initCareer();
        }
        if (state == 1) {
            updateCareer();
        }
        if (state == 2) {
            paintCareer();
        }
        if (state == 3) {
            exitCareer();
        }
        if (state == 5) {
            closeScreen();
        }
    }

    public void initCareer() {
        setOffscreenTarget();
        drawBackground();
        clearGraphicsTarget();
        ScreenHelper.clearSlots();
        int slotCount = 7;
        UiLayout.loadScreen(24);
        resetSlots(10, slotCount, 5, false);
        UiLayout.setElementRange(10, 24, 13, 15, 21);
        // Coming from screen 23, the selection stored in items[10] is restored. Otherwise a start
        // track is chosen.
        if (screenType == 23) {
            selectedIndex = items[10];
        } else {
            selectedIndex = findStartIndex();
        }
        hasInput = false;
        GameUtil.setSoftKeys(2, 1, false);
    }

    public void exitCareer() {}

    public void updateCareer() {
        UiLayout.updateInput();
        ScreenHelper.updateTicker(MathUtil.frameTime);
        ScreenHelper.updateTransitions();
        UiLayout.updateScreen(24);
        updateSoftKeys();
        refreshRaceInfo();
        if (gameState == 1) {
            checkCheatCodes();
            // Fire on a track whose state is not 2 opens it. It preselects the first race that is
            // available and has no result above 0. If none qualifies, items[12] keeps its old
            // value.
            if (GameUtil.isKeyPressed(keysFire) && CareerData.getTrackState(selectedIndex) != 2) {
                cancelEntry(10);
                guid = selectedIndex;
                returnScreen = previousScreen;
                for (int race = 0; race < raceSlots; race++) {
                    if (CareerData.isRaceAvailable(guid, race) && CareerData.getRaceResult(guid, race) <= 0) {
                        items[12] = race;
                        break;
                    }
                }
                UiLayout.switchScreen(23);
            } else if (GameUtil.isKeyPressed(backKeys)) {
                UiLayout.switchScreen(5);
            }
            // This cannot fire together with the branch above, because that one requires a state
            // other than 2.
            if (GameUtil.isKeyPressed(keysFire) && CareerData.getTrackState(selectedIndex) == 2) {
                requestEntry(29, true);
            }
        }
    }

    /**
     * Repaints only when asked to, and clears the request afterwards.
     */
    public void paintCareer() {
        if (needsRedraw || MathUtil.forceRedraw) {
            int track = selectedIndex;
            setPageMode(24);
            ScreenHelper.setTitle(2530);
            drawButton(24, 121);
            if (CareerData.getNameId(track) != -1) {
                drawIndexedElement(CareerData.getNameId(track), 24, 8);
            } else {
                // Tracks with no name id get a numbered placeholder label.
                UiLayout.setElementText(new StringBuffer().append("FILL NAME BY GD ").append(String.valueOf(track + 1))
                        .toString(), 24, 8);
            }
            int locked = 1;
            int requiredPoints = CareerData.getRequiredPoints(track);
            if (CareerData.getPoints() >= requiredPoints) {
                locked = 0;
            }
            if (locked == 0) {
                int totalPoints = CareerData.getTotalPoints();
                textBuffer.delete(0, textBuffer.length());
                GameUtil.appendScore(textBuffer, totalPoints);
                drawTextElement(textBuffer, 24, 9);
            } else {
                textBuffer.delete(0, textBuffer.length());
                // String 2370 has its "%s0" marker replaced by the required points.
                String text = ScreenHelper.replace(MathUtil.getString(2370), "%s0",
                        new StringBuffer().append("").append(requiredPoints).toString());
                textBuffer.append(text);
                drawStringAt(textBuffer.toString(), 24, 10, 0, 0);
            }
            needsRedraw = false;
        }
    }

    /**
     * Everything is hidden first and then only what applies to the selected track is revealed, so
     * nothing from the previously selected track stays visible.
     */
    void refreshRaceInfo() {
        hideRaceInfo();
        CareerData.getTrackState(selectedIndex);
        int locked = 1;
        int requiredPoints = CareerData.getRequiredPoints(selectedIndex);
        if (CareerData.getPoints() >= requiredPoints) {
            locked = 0;
        }
        if (locked == 0) {
            UiLayout.setElementFlag(24, 11, 10, false);
            int raceTotal = 6;
            for (int race = 0; race < raceTotal; race++) {
                for (int i = 0; i < 6; i++) {
                    UiLayout.setElementFlag(24, 83 + i, 10, true);
                }
                // Stars are the rank stars plus up to two bonuses. Each race has five star
                // elements, 89 + race * 5 .. +4. For example, race 2 uses 99..103. More than five
                // would light the next race's stars.
                int stars = CareerData.getStarCount(CareerData.getRaceRank(selectedIndex, race));
                for (int i = 0; i < 2; i++) {
                    if (CareerData.hasBonus(selectedIndex, race, i)) {
                        stars++;
                    }
                }
                for (int i = 0; i < stars; i++) {
                    UiLayout.setElementFlag(24, 89 + race * 5 + i, 10, true);
                }
                UiLayout.setElementFlag(24, 40 + race, 10, true);
                UiLayout.setElementFlag(24, 53 + race, 10, true);
                UiLayout.setElementFlag(24, 59 + race, 10, true);
                // Value 6 is copied from template elements: 32 + race type, 65 + medal and 46 +
                // medal.
                UiLayout.setElementValue(24, 40 + race, 6,
                        UiLayout.getElementValue(24, 32 + CareerData.getRaceType(selectedIndex, race), 6));
                int medal = CareerData.getRaceMedal(selectedIndex, race);
                UiLayout.setElementValue(24, 53 + race, 6, UiLayout.getElementValue(24, 65 + medal, 6));
                UiLayout.setElementFlag(24, 53 + race, 10, true);
                UiLayout.setElementValue(24, 59 + race, 6, UiLayout.getElementValue(24, 46 + medal, 6));
                if (CareerData.getRaceStatus(selectedIndex, race) == 2) {
                    UiLayout.setElementFlag(24, 73 + race, 10, true);
                    UiLayout.setElementValue(24, 40 + race, 8, 1);
                } else {
                    UiLayout.setElementValue(24, 40 + race, 8, 0);
                }
            }
        } else {
            UiLayout.setElementFlag(24, 11, 10, true);
        }
        if (selectedIndex == 0) {
            UiLayout.setElementFlag(24, 7, 10, false);
        } else if (selectedIndex == entryCount - 1) {
            UiLayout.setElementFlag(24, 6, 10, false);
        }
    }

    void hideRaceInfo() {
        int raceTotal = 6;
        for (int i = 0; i < raceTotal; i++) {
            UiLayout.setElementFlag(24, 73 + i, 10, false);
        }
        for (int i = 0; i < 6; i++) {
            UiLayout.setElementFlag(24, 40 + i, 10, false);
            UiLayout.setElementFlag(24, 53 + i, 10, false);
            UiLayout.setElementFlag(24, 59 + i, 10, false);
        }
        UiLayout.setElementFlag(24, 7, 10, true);
        UiLayout.setElementFlag(24, 6, 10, true);
        // 30 = 6 races × 5 star elements each, matching the layout used in refreshRaceInfo.
        for (int i = 0; i < 30; i++) {
            UiLayout.setElementFlag(24, 89 + i, 10, false);
        }
        for (int i = 0; i < 6; i++) {
            UiLayout.setElementFlag(24, 83 + i, 10, false);
        }
        for (int i = 0; i < 6; i++) {
            UiLayout.setElementFlag(24, 53 + i, 10, false);
        }
    }

    void updateSoftKeys() {
        if (CareerData.getTrackState(selectedIndex) == 2) {
            GameUtil.setSoftKeys(-1, 1, false);
        } else {
            GameUtil.setSoftKeys(2, 1, false);
        }
    }

    /**
     * Returns the last played track once any track is completed, otherwise the first open one.
     * defaultIndex is used when the lookup returns -1.
     */
    int findStartIndex() {
        int index = defaultIndex;
        if (CareerData.getCompletedCount() > 0) {
            int lastPlayed = CareerData.getLastPlayed();
            if (lastPlayed != -1) {
                index = lastPlayed;
            }
        } else {
            int firstOpen = CareerData.getFirstOpen();
            if (firstOpen != -1) {
                index = firstOpen;
            }
        }
        return index;
    }

    public void checkCheatCodes() {
        if (cheatsEnabled) {
            // -1000 means no listed key was pressed.
            int key = GameUtil.getPressedKey(new int[]{16, 6, 7, 8, 9, 17});
            if (key != -1000) {
                // key 16 starts a new sequence
                if (keyHistoryCount == keyHistory.length || key == 16) {
                    keyHistoryCount = 0;
                }
                keyHistory[keyHistoryCount] = key;
                keyHistoryCount++;
            }
            int cheat = -1;
            // Once three keys are in, the buffer is matched and then reset, whether or not a
            // sequence matched.
            if (keyHistoryCount == keyHistory.length) {
                cheat = UiLayout.matchSequence(cheatSequences);
                keyHistory[0] = 6;
                keyHistoryCount = 0;
            }
            // Sequence 2 applies its cheat without calling notifyCheat.
            switch (cheat) {
                case 0:
                    UiLayout.applyFirstCheat();
                    GameUtil.notifyCheat();
                    break;
                case 1:
                    UiLayout.applySecondCheat();
                    GameUtil.notifyCheat();
                    break;
                case 2:
                    UiLayout.applyThirdCheat();
                    break;
                case 3:
                    UiLayout.applyFourthCheat();
                    GameUtil.notifyCheat();
                    break;
                default:
                    break;
            }
            if (cheat != -1) {
                // The cheat stays applied in memory even if saving throws, because the exception
                // is discarded.
                try {
                    cheatApplied = true;
                    GameUtil.saveData();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Same state dispatch as onScreenEnter, for the confirmation dialog.
     */
    public void onScreenAction(int state) {
        if (state == 0) {
            onEnterMenu();
        }
        if (state == 1) {
            updateDialog();
        }
        if (state == 2) {
            paintDialog();
        }
        if (state == 3) {
            resetSelection();
        }
        if (state == 5) {
            closeDialog();
        }
    }

    /**
     * iconIdAlt selects which confirmation is shown. The cursor starts on entry 1; cases 5 and 7
     * put it on entry 0.
     */
    public void onEnterMenu() {
        UiLayout.loadScreen(7);
        UiLayout.resetDialog();
        canRetry = false;
        canQuit = false;
        // confirmOptions fills menuEntries with 2067 and 2066, the two ids updateDialog acts on.
        ScreenHelper.setMenuItems(7, confirmOptions);
        renderFrame(7, 7, 12, 1, 0, 4);
        GameUtil.setSoftKeys(2, -1, false);
        selectedIndex = 1;
        boolean showMessage = false;
        switch (iconIdAlt) {
            case 0:
                iconId = 2057;
                messageId = 1036;
                canContinue = true;
                showMessage = true;
                break;
            case 1:
                iconId = 2057;
                messageId = 1035;
                canContinue = true;
                showMessage = true;
                break;
            case 2:
                iconId = 2057;
                messageId = 1034;
                canContinue = true;
                showMessage = true;
                break;
            case 3:
                iconId = 2057;
                messageId = 2246;
                canContinue = true;
                showMessage = true;
                break;
            case 4:
                iconId = 2338;
                canContinue = false;
                break;
            case 5:
                selectedIndex = 0;
                iconId = 2058;
                canContinue = false;
                break;
            case 6:
                prepareRetry();
                break;
            case 7:
                saveRequested = true;
                // Case 7 saves before the dialog is shown.
                GameUtil.saveData();
                selectedIndex = 0;
                iconId = 2052;
                canContinue = true;
                break;
            default:
                break;
        }
        UiLayout.setElementFlag(7, 4, 10, showMessage);
        needsRedraw = true;
        if (canQuit) {
            UiLayout.setElementFlag(7, 11, 12, true);
        } else {
            UiLayout.setElementFlag(7, 10, 12, true);
        }
        if (sprites[2] != null) {
            UiLayout.setElementFlag(7, 0, 10, true);
        } else {
            UiLayout.setElementFlag(7, 0, 10, false);
        }
    }

    public void resetSelection() {
        iconIdAlt = -1;
        pendingItem = -1;
        speedRun = false;
    }

    public void updateDialog() {
        UiLayout.updateInput();
        UiLayout.updateScreen(7);
        if (gameState == 1 && GameUtil.isKeyPressed(keysFire)) {
            // Only the low 28 bits identify the entry, so flag bits kept in the top nibble do not
            // affect the match.
            if ((menuEntries[selectedIndex] & 0xfffffff) == 2066) {
                cancelEntry(9);
                switch (iconIdAlt) {
                    case 0:
                        UiLayout.switchScreen(32);
                        break;
                    case 1:
                        UiLayout.switchScreen(32);
                        break;
                    case 2:
                        UiLayout.switchScreen(32);
                        break;
                    case 3:
                        UiLayout.switchScreen(5);
                        break;
                    case 4:
                        UiLayout.switchScreen(6);
                        break;
                    case 5:
                        bonusPending = true;
                        UiLayout.switchScreen(22);
                        break;
                    case 6:
                        markQuit();
                        UiLayout.switchScreen(19);
                        break;
                    case 7:
                        // With nextRequested 13, alertPending is left unset.
                        if (nextRequested == 13) {
                            UiLayout.switchScreen(13);
                            break;
                        }
                        alertPending = true;
                        UiLayout.switchScreen(21);
                        break;
                    default:
                        break;
                }
            } else if ((menuEntries[selectedIndex] & 0xfffffff) == 2067) {
                cancelEntry(10);
                try {
                    Thread.sleep(1000L);
                } catch (Exception ignored) {}
                switch (iconIdAlt) {
                    case 0:
                        GameUtil.prepareExit();
                        MathUtil.exitApp();
                        break;
                    case 1:
                        ScreenHelper.releaseResource(87);
                        ScreenHelper.releaseResource(88);
                        activeCode = 5;
                        // This assigns the defaultCodes array itself, so any write through
                        // activeCodes also changes defaultCodes.
                        activeCodes = defaultCodes;
                        UiLayout.switchScreen(2);
                        break;
                    case 2:
                        maxLaps = 0;
                        abLoaded = false;
                        abOffsetX = 0;
                        abOffsetY = 0;
                        abEnabled = false;
                        bonusC = 0;
                        bonusB = 0;
                        bonusA = 0;
                        iconCount = iconIndex;
                        subPhase = 0;
                        player.active = false;
                        resetGameState();
                        UiLayout.switchScreen(DisplayUtil.getScreenForMode(gameMode));
                        break;
                    case 3:
                        GameUtil.prepareExit();
                        try {
                            Thread.sleep(700L);
                        } catch (Exception ignored) {}
                        MathUtil.exitApp();
                        break;
                    case 4:
                        speedRun = true;
                        GameUtil.resetProgress();
                        purchaseResult = 0;
                        UiLayout.switchScreen(17);
                        guid = 0;
                        items[12] = 0;
                        break;
                    case 5:
                        // Buying a car: the car becomes owned and is selected, its price
                        // carSpecs[car][8] moves from availPoints to bannerElapsed, and the change
                        // is saved.
                        selectedCar = pendingItem;
                        cellState[pendingItem] = 1;
                        availPoints -= (long) carSpecs[pendingItem][8];
                        bannerElapsed += (long) carSpecs[pendingItem][8];
                        purchaseResult = 2;
                        GameUtil.saveData();
                        bonusPending = true;
                        UiLayout.switchScreen(17);
                        ScreenHelper.playEffect(1, 1000);
                        cancelEntry(19);
                        break;
                    case 6:
                        {
                            int item = pendingItem;
                            // byteRow[item] is the level being bought, counted from 1. For
                            // example, 2 gives level index 1 and the cost
                            // carModifiers[item][1][2]. A value of 0 would index -1.
                            int level = byteRow[item] - 1;
                            int cost = carModifiers[item][level][2];
                            upgradeOwned[item][level][selectedCar] = 1;
                            availPoints -= (long) cost;
                            bannerElapsed += (long) cost;
                            // Records the new level on the currently selected car, then saves.
                            byteTable[selectedCar][item] = byteRow[item];
                            GameUtil.saveData();
                            UiLayout.switchScreen(19);
                            markQuit();
                            ScreenHelper.playEffect(1, 1000);
                            cancelEntry(19);
                            break;
                        }
                    case 7:
                        initShop();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
