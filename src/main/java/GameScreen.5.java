import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends BaseCanvas implements SystemListener2, GameConstants {
    static Sprite[] buttonSprites = null;
    public static int lastArg1;
    public static int lastArg2;
    public static int arg1 = -1;
    public static int arg2 = -1;
    public static int[] layoutOffsets = null;
    public static boolean flagA = false;
    static long[] ticksList;
    static byte[] priorities;
    static boolean optionA = false;
    public static int activeEffect = -1;
    public static byte pendingType = 0;
    public static int loadSlot = -1;
    public static int pendingTarget = -1;
    public static int levelScore;
    public static boolean levelComplete = false;
    static byte[] levelBytes;
    static short[] levelShorts;
    public static int screenType;
    public static int cameraY;
    public static int cameraZ;
    public static boolean cameraMoving;
    public static boolean cameraLocked;
    public static int stateFrames;
    public static int elapsedMs2;
    static int[] queueIds = null;
    static int[] queueSlots = null;
    static int[] queueX = null;
    static int[] queueY = null;
    static int queueCount;
    public static Sprite[] sprites;
    static boolean boardDirty;
    static int[] markerOrder;
    static int[] scaleTable;
    static int[] heightTable;
    static Image overlayImage;
    static Image[] frameImages;
    static Image[] iconImages;
    static final int[] keysFire = {5, 11, 17};
    static Particle[] abList;
    static int abCount;
    static int abIndex;
    static boolean abActive = false;
    static int[][] abMatrix;
    static String[] abNames;
    static int abPosX;
    static int abPosY;
    static short[] abShorts;
    static byte[][] abBytesA;
    static byte[][] abBytesB;
    static byte[] abBytesC;
    static int slotCount = 6;
    static int abTypeIndex;
    static int abTypeSelected = -1;
    static int abTypeTotal;
    static int abTypeCap;
    static int abTypeFree;
    static int abTypeNext;
    static int abTypePrev;
    static int abTypeHits;
    static boolean abCubeDirty;
    static boolean abCubeVisible;
    static boolean adOpen = false;
    static int[][] reflectMarks;
    static int[][] reflectMarksBackup;
    public static String assetPath = "/12";

    // Draws a mirrored, fading copy of frame 1 of the sprite below the reflection marks of its entry.
    static final void drawReflection(int spriteIndex, int palette, int baseX, int baseY) {
        if (buttonSprites[spriteIndex].getFrameCount() > 1) {
            int frameX = buttonSprites[spriteIndex].getFrameX(1);
            int frameY = buttonSprites[spriteIndex].getFrameY(1);
            int frameWidth = buttonSprites[spriteIndex].getFrameWidth(1);
            int frameHeight = buttonSprites[spriteIndex].getFrameHeight(1);
            int carIndex = findCarIndexByCode(spriteIndex);
            // The marks are shifted and clamped in place below, so they are restored from the
            // backup on every call. Without this copy, each frame would subtract frameX and frameY
            // again and the reflection would drift.
            if (reflectMarksBackup[carIndex] != null) {
                System.arraycopy(reflectMarksBackup[carIndex], 0, reflectMarks[carIndex], 0, reflectMarksBackup[carIndex].length);
            }
            int[] marks = reflectMarks[carIndex];
            if (marks == null) {
                return;
            }
            markerOrder = buttonSprites[spriteIndex].getFramePixels(1, palette);
            int pixelCount = buttonSprites[spriteIndex].getFrameWidth(1) * buttonSprites[spriteIndex].getFrameHeight(1);
            int[] source = new int[pixelCount];
            // markerOrder becomes the output buffer further down and is filled with the key
            // colour, so the frame pixels are read from this separate copy. The buffer must hold
            // at least stride * reflectionHeight ints.
            System.arraycopy(markerOrder, 0, source, 0, pixelCount);
            // marks are (x, y) pairs; make them relative to the frame
            for (int i = 0; i < marks.length; i += 2) {
                marks[i] -= frameX;
                marks[i + 1] -= frameY;
            }
            // topY is the smallest mark y over all marks, measured after the marks are made
            // frame-relative. The reflection is drawn starting at that row of the frame.
            int topY = marks[1];
            for (int i = 0; i < marks.length; i += 2) {
                if (topY > marks[i + 1]) {
                    topY = marks[i + 1];
                }
            }
            int areaLeft = 0;
            int areaTop = 0;
            int areaWidth = frameWidth;
            int areaHeight = frameHeight;
            int[] mask = null;
            int maskX = 0;
            int maskY = 0;
            int maskStride = 0;
            int maskHeight = 0;
            if (marks != null && marks.length != 0) {
                int markCount = marks.length >> 1;
                int prevX = 0;
                int prevY = 0;
                int areaRight = areaLeft + areaWidth - 1;
                int firstMark = -1;
                int lastMark = -1;
                // find the mark segment holding the left edge of the area
                int mark = 0;
                while (mark < markCount - 1) {
                    int markX = marks[mark << 1];
                    int markY = marks[(mark << 1) + 1];
                    if (markX <= prevX && mark != 0) {
                        BaseCanvas.debugLog("ZoomedSpritePlayer.reflection mark position format is wrong: " + mark);
                        return;
                    }
                    if (areaLeft == markX) {
                        firstMark = mark;
                        break;
                    }
                    if (areaLeft >= markX) {
                        prevX = markX;
                        prevY = markY;
                        mark++;
                        continue;
                    }
                    if (mark == 0) {
                        BaseCanvas.debugLog("ZoomedSpritePlayer.reflection area left x " + areaLeft
                                + " is out of the mark left x " + markX);
                        return;
                    }
                    firstMark = mark - 1;
                    // The area's left edge lies between two marks, so the earlier mark is moved
                    // onto the edge with linearly interpolated y. For example, (-4, 10) and (6,
                    // 20) with the edge at 0 give y = 10 + 10 * 4 / 10 = 14. Integer division
                    // truncates.
                    marks[(firstMark << 1) + 1] = prevY + (markY - prevY) * (areaLeft - prevX) / (markX - prevX);
                    marks[firstMark << 1] = areaLeft;
                    break;
                }
                if (firstMark < 0) {
                    BaseCanvas.debugLog("ZoomedSpritePlayer.reflection area left x " + areaLeft + " is out of the mark right!");
                    return;
                }
                // find the mark segment holding the right edge of the area
                int leftX = marks[0];
                int leftY = marks[1];
                int next = 1;
                // The right-edge search restarts from mark 0, not from firstMark. It needs mark x
                // values in strictly increasing order or it logs and draws nothing.
                while (next < markCount) {
                    int markX = marks[next << 1];
                    int markY = marks[(next << 1) + 1];
                    if (markX <= leftX) {
                        BaseCanvas.debugLog("ZoomedSpritePlayer.reflection mark position format is wrong: " + next);
                        return;
                    }
                    if (areaRight <= leftX) {
                        BaseCanvas.debugLog("ZoomedSpritePlayer.reflection area right x " + areaRight
                                + " is out of the mark left x " + leftX);
                        return;
                    }
                    if (areaRight == markX) {
                        lastMark = next;
                        break;
                    }
                    if (areaRight >= markX) {
                        leftX = markX;
                        leftY = markY;
                        next++;
                        continue;
                    }
                    lastMark = next;
                    marks[next << 1] = areaRight;
                    // This is the same linear interpolation, applied to the right edge. The mark
                    // that follows the edge is overwritten with (areaRight, edgeY).
                    int edgeY = leftY + (markY - leftY) * (areaRight - leftX) / (markX - leftX);
                    marks[(next << 1) + 1] = edgeY;
                    int rightEdgeY = edgeY;
                    break;
                }
                // At least one segment between two marks is needed to draw anything. Otherwise
                // nothing is drawn.
                if (lastMark >= 0 && lastMark != firstMark) {
                    int minY = marks[(firstMark << 1) + 1];
                    int maxY = minY;
                    for (int k = firstMark + 1; k <= lastMark; k++) {
                        if (marks[(k << 1) + 1] < minY) {
                            minY = marks[(k << 1) + 1];
                        }
                        if (marks[(k << 1) + 1] > maxY) {
                            maxY = marks[(k << 1) + 1];
                        }
                    }
                    int[] target = markerOrder;
                    int fixedShift = 10;
                    int drawX = baseX + frameX;
                    int drawY = baseY + frameY + topY;
                    // The buffer spans from the highest mark row down to the lowest, then the same
                    // distance again for the mirrored part. For example, minY 10 and maxY 14 give
                    // 14 + 4 = 18 rows.
                    int reflectionHeight = maxY + (maxY - minY);
                    int stride = areaWidth;
                    // clear the target with the transparent key colour
                    for (int p = 0; p < stride * reflectionHeight; p++) {
                        target[p] = 16711935;
                    }
                    int segX = marks[firstMark << 1];
                    int segY = marks[(firstMark << 1) + 1];
                    int spareA = 0;
                    int spareB = 0;
                    int spareC = 0;
                    int bottomY = areaTop + areaHeight - 1;
                    int spareD = 0;
                    int spareE = 0;
                    if (mask == null) {
                        for (int k = firstMark + 1; k <= lastMark; k++) {
                            int nextX = marks[k << 1];
                            int nextY = marks[(k << 1) + 1];
                            // line position in 22.10 fixed point
                            int lineY = segY << 10;
                            // The step per column is in 22.10 fixed point. Mark x values are
                            // checked to be strictly increasing, so nextX - segX is never zero.
                            // For example, going from y 10 to y 14 over 8 columns gives (4 << 10)
                            // / 8 = 512, which is half a row per column.
                            int slope = ((nextY - segY) << 10) / (nextX - segX);
                            for (int px = segX; px < nextX; px++) {
                                int alpha = 255;
                                int rowY = lineY >> 10;
                                // Rows are offset by minY, so the highest point of the line lands
                                // on buffer row 0. Source rows are read upwards from the line
                                // while output rows are written downwards.
                                int dst = (rowY - minY) * stride + px - areaLeft;
                                int src = rowY * frameWidth + px;
                                // A line below the frame's last row would read past the source. So
                                // the column starts at bottomY, and the output start moves down by
                                // the same number of rows to keep its position.
                                if (rowY > bottomY) {
                                    dst += (rowY - bottomY) * stride;
                                    src -= (rowY - bottomY) * frameWidth;
                                    rowY = bottomY;
                                }
                                // copy the column upwards from the line, writing it downwards and fading out
                                for (int row = rowY; row >= areaTop; row--) {
                                    int pixel = source[src];
                                    target[dst] = (pixel & (alpha << 24)) | (pixel & 0xffffff);
                                    src -= frameWidth;
                                    dst += stride;
                                    // Fading drops alpha by 14 per row, so it reaches 0 on the
                                    // 19th row below the line. The AND keeps only the alpha bits
                                    // that are also set in the pixel's own alpha; it does not
                                    // scale it.
                                    alpha -= 14;
                                    if (alpha < 0) {
                                        alpha = 0;
                                    }
                                }
                                lineY += slope;
                            }
                            segX = nextX;
                            segY = nextY;
                        }
                    } else {
                        for (int k = firstMark + 1; k <= lastMark; k++) {
                            int nextX = marks[k << 1];
                            int nextY = marks[(k << 1) + 1];
                            int lineY = segY << 10;
                            int slope = ((nextY - segY) << 10) / (nextX - segX);
                            for (int px = segX; px < nextX; px++) {
                                int rowY = lineY >> 10;
                                int dst = (rowY - minY) * stride + px - areaLeft;
                                int src = rowY * frameWidth + px;
                                int maskPos = (rowY - areaTop + maskY) * maskStride + (px - areaLeft) + maskX;
                                // alpha of each pixel comes from the mask
                                for (int row = rowY; row >= areaTop; row--) {
                                    target[dst] = source[src] & ((mask[maskPos] & 0xff) << 24);
                                    src -= frameWidth;
                                    maskPos -= maskStride;
                                    dst += stride;
                                }
                                lineY += slope;
                            }
                            segX = nextX;
                            segY = nextY;
                        }
                    }
                    drawRGB(BaseCanvas.graphics, target, 0, stride, drawX, drawY, stride, reflectionHeight, true);
                    return;
                }
                BaseCanvas.debugLog("ZoomedSpritePlayer.reflection area right x " + areaRight + " is out of the mark right!");
                return;
            }
            return;
        }
    }

    public static void initLayout(int first, int second, boolean flag, int last1, int last2) {
        arg1 = first;
        arg2 = second;
        lastArg1 = last1;
        lastArg2 = last2;
        GameUtils.setSideButton(true, arg1);
        GameUtils.setSideButton(false, arg2);
        // The shared keysFire array is assigned by reference, so writes through layoutOffsets
        // change keysFire.
        layoutOffsets = keysFire;
        flagA = flag;
    }

    static void clearSlot(int entry) {
        int resourceId = GameUtils.getResourceId(entry);
        try {
            AudioDevice.setState(resourceId, 0);
        } catch (Exception ignored) {
        }
    }

    static final void cancelEntry(int entry) {
        updateEntry(entry, false, false, false);
    }

    static void queueEntry(int entry, boolean force, boolean allowForce) {
        updateEntry(entry, force, allowForce, false);
    }

    static final void requestEntry(int entry, boolean force) {
        updateEntry(entry, force, false, false);
    }

    static void updateEntry(int entry, boolean force, boolean allowForce, boolean once) {
        // force only takes effect while abCubeVisible is set or the caller passes allowForce.
        if (!abCubeVisible && !allowForce) {
            force = false;
        }

        if (!optionA) {
            return;
        }

        // In state 29, sounds are requested only while abCubeDirty is set.
        if (!abCubeDirty && cameraY == 29) {
            return;
        }

        if (DataTable.hasEntry(47, 1 + entry, 5)) {
            int priority = GameUtils.getPriority(entry);
            int channel = GameUtils.getChannel(entry);
            try {
                int resourceId = GameUtils.getResourceId(entry);
                boolean start = false;
                // A tick value of -1 marks a free channel. A sound already on the channel is
                // restarted only when it is forced or has stopped. A different sound replaces it
                // only when the current one's priority value is larger than the new one's.
                if (ticksList[channel] == -1L) {
                    start = true;
                } else {
                    byte current = priorities[channel];
                    if (current == resourceId) {
                        if (force || !SoundPlayer.isPlaying(entry)) {
                            start = true;
                        }
                    } else if (GameUtils.getPriority(current) > priority) {
                        start = true;
                    }
                }

                if (start) {
                    priorities[channel] = (byte) resourceId;
                    // -2 marks the channel as taken, so it no longer counts as free on the next
                    // request.
                    ticksList[channel] = -2L;
                    SoundPlayer.play(0, resourceId, once ? 0 : 1, SoundPlayer.volumes[resourceId], priority);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public static void setPending(int target, int slot, byte type, int score) {
        setPendingFull(target, slot, type, score, false);
    }

    public static void setPendingFull(int target, int slot, byte type, int score, boolean complete) {
        pendingType = type;
        loadSlot = slot;
        pendingTarget = target;
        levelScore = score;
        levelComplete = complete;
    }

    public static void updatePending() {
        if (pendingType != 1) {
            return;
        }

        if (pendingTarget == -1) {
            return;
        }

        if (SoundPlayer.isPlaying(pendingTarget)) {
            return;
        }

        // Without levelComplete, levelScore counts down once per call. With levelComplete, it
        // counts down by elapsed milliseconds.
        if (!levelComplete) {
            if (levelScore > 0) {
                --levelScore;
                return;
            }

            // Slots 0 to 7 are started as music. Any other slot, including -1, is passed to
            // cancelEntry.
            if (loadSlot >= 0 && loadSlot <= 7) {
                GameUtils.playMusic(loadSlot, false);
            } else {
                cancelEntry(loadSlot);
            }

            pendingType = 0;
            pendingTarget = -1;
            loadSlot = -1;
            levelComplete = false;
            return;
        }

        if (levelScore > 0) {
            levelScore -= BaseCanvas.frameDeltaMs;
            return;
        }

        if (loadSlot >= 0 && loadSlot <= 7) {
            GameUtils.playMusic(loadSlot, false);
        } else {
            cancelEntry(loadSlot);
        }

        pendingType = 0;
        pendingTarget = -1;
        loadSlot = -1;
    }

    static void resetState(int index, int flags, int mode, int extraFlags) {
        setEntryFlags(index, flags, mode, extraFlags);
        // The flags and resource path are set before the sprite loads, because loadSprite runs
        // only after both.
        BaseCanvas.setResourcePath("/12");
        assetPath = "/12";
        GameUtils.loadSprite(index);
        BaseCanvas.reloadResources();
    }

    static void setEntryFlags(int index, int flags, int mode, int extraFlags) {
        if (mode == 0) {
            boolean missingFlags = (~GameUtils.getLoadedFlags(index) & flags) != 0;
            // An entry is left untouched only when its sprite exists and it already has every
            // requested flag and extra bit.
            boolean missingExtra = (~(levelBytes[index] & ~7) & extraFlags) != 0;
            if (sprites[index] != null && !missingFlags && !missingExtra) {
                return;
            }
        } else if (mode == 1) {
            // Bit 0 is the mode 0 marker, and mode 1 discards it before checking the sprite.
            if ((levelBytes[index] & 1) != 0) {
                levelBytes[index] = 0;
            }

            if (sprites[index] == null) {
                return;
            }
        }

        // The low three bits hold 1 << mode, and extraFlags sits above them, so extraFlags must
        // not use bits 0 to 2. For example, mode 1 with extraFlags 8 stores 10.
        levelBytes[index] = (byte) (1 << mode | extraFlags);
        levelShorts[index] = (short) flags;
    }

    public void onMessage(int msg) {
        try {
            // The current state in cameraY picks the handler. State 35 and any unlisted value only
            // log.
            switch (cameraY) {
                case 0: {
                    runLoadStep(msg);
                    break;
                }

                case 1: {
                    dispatchAction(msg);
                    break;
                }

                case 2: {
                    runDrawStep(msg);
                    break;
                }

                case 3: {
                    runSubPhase(msg);
                    break;
                }

                case 4: {
                    onEnterScreen(msg);
                    break;
                }

                case 5: {
                    handleStateB(msg);
                    break;
                }

                case 6: {
                    handleStateE(msg);
                    break;
                }

                case 7: {
                    handleStateA(msg);
                    break;
                }

                case 8: {
                    runPhase(msg);
                    break;
                }

                case 9: {
                    runPaintPhase(msg);
                    break;
                }

                case 10: {
                    runTimedPhase(msg);
                    break;
                }

                case 11: {
                    runEndPhase(msg);
                    break;
                }

                case 12: {
                    runLoadPhase(msg);
                    break;
                }

                case 13: {
                    onMenuEvent(msg);
                    break;
                }

                case 14: {
                    onListEvent(msg);
                    break;
                }

                case 15: {
                    onScreenAction(msg);
                    break;
                }

                case 16: {
                    onPhaseEvent(msg);
                    break;
                }

                case 17: {
                    handleStateC(msg);
                    break;
                }

                case 18: {
                    handleStateD(msg);
                    break;
                }

                case 19: {
                    handleMenuAction(msg);
                    break;
                }

                case 20: {
                    handleAction(msg);
                    break;
                }

                case 21: {
                    onScreenEnter(msg);
                    break;
                }

                case 22: {
                    runUpdateStep(msg);
                    break;
                }

                case 23: {
                    onViewEvent(msg);
                    break;
                }

                case 24: {
                    handleSlot(msg);
                    break;
                }

                case 25: {
                    onLoadStep(msg);
                    break;
                }

                case 26: {
                    handleStateF(msg);
                    break;
                }

                case 27: {
                    onScreenEvent(msg);
                    break;
                }

                case 28: {
                    onPhase(msg);
                    break;
                }

                case 29: {
                    dispatchTick(msg);
                    break;
                }

                case 30: {
                    dispatchPhase(msg);
                    break;
                }

                case 31: {
                    dispatchCombat(msg);
                    break;
                }

                case 32: {
                    dispatchMenu(msg);
                    break;
                }

                case 33: {
                    runStepA(msg);
                    break;
                }

                case 34: {
                    runStepB(msg);
                    break;
                }

                case 36: {
                    dispatchStart(msg);
                    break;
                }

                case 37: {
                    handleScreenEvent(msg);
                    break;
                }

                default: {
                    debugLog("State [" + cameraY + "] is undefined. Message sent was: " + msg);
                    debugLog("Please make sure to register any state");
                    break;
                }
            }
        } catch (Exception ex) {
            debugLog("Exception from StateMachine messageID[" + msg + "] and stateID[" + cameraY + "]");
        }
    }

    public void update() {
        updateFrameTiming();
        if (cameraMoving) {
            // State change order: message 3 goes to the old state, screenType keeps the old state,
            // cameraZ becomes the new one, and message 0 then goes to the new state with its
            // counters reset.
            onMessage(3);
            cameraMoving = false;
            cameraLocked = true;
            screenType = cameraY;
            cameraY = cameraZ;
            cameraZ = -1;
        }
        if (cameraLocked) {
            cameraLocked = false;
            stateFrames = 0;
            elapsedMs2 = 0;
            onMessage(0);
        }
        onMessage(1);
        stateFrames++;
        elapsedMs2 += frameDeltaMs;
        if (abActive && !adOpen) {
            abCount -= frameDeltaMs;
            abIndex--;
            // The effect ends only when both the millisecond counter and the frame counter have
            // run out.
            if (abCount <= 0 && abIndex <= 0) {
                abIndex = 0;
                abCount = 0;
                abActive = false;
                if (activeEffect != -1) {
                    GameUtils.playMusic(activeEffect, false);
                }
            }
        }
        // While an ad is open, music is not restarted. Otherwise a stopped activeEffect is started
        // again every frame.
        if (!(activeEffect == -1 || AudioDevice.isPlaying(activeEffect) || adOpen)) {
            GameUtils.playMusic(activeEffect, false);
        }
        GameUtils.updateFrame();
        updatePending();
        drawOverlayText();
    }

    public void onStop() {
        onMessage(2);
        GameUtils.finishFrame();
    }

    static final void showText(String str, int sprIdx, int x, int y, int align) {
        sprites[sprIdx].drawString(graphics, str, x, y + 1, align);
    }

    static final void drawTile(int bgId, int x, int y, int w, int h, int dstX, int dstY) {
        GameUtils.drawRegion(getImage(bgId), x, y, w, h, dstX, dstY, true);
    }

    static final void renderPreview(int menuIdx, int frame, int iconIdx) {
        int pw = 0;
        int ph = 0;
        Graphics g = overlayImage.getGraphics();
        sprites[menuIdx].setAnimation(frame);
        // pw and ph are still 0 during this first draw. They hold the overlay size only from the
        // next line on.
        sprites[menuIdx].draw(g, pw, ph, 0, 0);
        pw = overlayImage.getWidth();
        ph = overlayImage.getHeight();
        // Each read fills 64 x 16 pixels at stride 64, so heightTable needs at least 1024 entries.
        GameUtils.readPixels(overlayImage, heightTable, 0, 64, 0, 0, 64, 16);
        GameUtils.buildScaledFrames(heightTable, frameImages, 40, 1500, 2, 400, 450, scaleTable[4], 0, 0, pw, ph);
        sprites[menuIdx].setAnimation(iconIdx);
        sprites[menuIdx].draw(g, 0, 0, 0, 0);
        GameUtils.readPixels(overlayImage, heightTable, 0, 64, 0, 0, 64, 16);
        GameUtils.buildScaledFrames(heightTable, iconImages, 40, 1500, 2, 400, 450, scaleTable[4], 0, 0, pw, ph);
        // overlayImage is released after use and must be set again before the next call.
        overlayImage = null;
    }

    static void addEntry(Sprite spr, int idx, int x, int y) {
        // There is no bounds check, so callers must keep queueCount below the queue arrays'
        // length.
        queueIds[queueCount] = idx;
        queueSlots[queueCount] = -1;
        queueX[queueCount] = x;
        queueY[queueCount] = y;
        queueCount++;
    }

    static int findIndex(int ms) {
        int r = abShorts.length;
        // abShorts[0] is never compared. The result is the first index from 1 whose value exceeds
        // ms, or the length if there is none. For example, with {0, 100, 250}, ms 120 gives 2 and
        // ms 300 gives 3.
        for (int i = 1; i < abShorts.length; i++) {
            if (ms < abShorts[i]) {
                r = i;
                break;
            }
        }
        return r;
    }

    static final int wrapIndex(int val, int min, int max) {
        // Java's % keeps the sign of val, so a negative remainder is folded back into range. For
        // example, -1 in 0..4 gives 5 + -1 = 4, and 7 gives 2. max must not be below min.
        int r = (val - min) % ((max - min) + 1);
        if (r >= 0) {
            return min + r;
        }
        return (max + 1) + r;
    }

    public static void spawnEffect(int x, int y, byte type, int variant, int spriteIndex, Image[] frames, int speed) {
        int i = 0;
        // The pool is fixed at 200 particles, and abList must hold that many objects. When all are
        // alive, the request is dropped.
        while (i < 200 && abList[i].isAlive()) {
            i++;
        }
        if (i < 200) {
            abList[i].init(x, y, type, variant, spriteIndex, frames, speed);
        }
    }

    public static void stopEffect(int spriteIndex) {
        GameData.setState(spriteIndex, -1);
    }

    public static int countActive(int type, int variant, int spriteIndex) {
        int count = 0;
        for (int i = 0; i < 200; i++) {
            if (abList[i].isAlive() && abList[i].type == type && abList[i].variant == variant && abList[i].spriteIndex == spriteIndex) {
                count++;
            }
        }
        return count;
    }

    static final void loadEntry(String name, int lang, int idx, int slot) {
        int f1 = DataTable.getValue(lang, idx, 2);
        int f2 = DataTable.getValue(lang, idx, 3);
        int f3 = DataTable.getValue(lang, idx, 5);
        int f4 = DataTable.getValue(lang, idx, 7);
        int f5 = DataTable.getValue(lang, idx, 8);
        int f6 = DataTable.getValue(lang, idx, 9);
        int f7 = DataTable.getValue(lang, idx, 10);
        int f8 = DataTable.getValue(lang, idx, 11);
        int f9 = FlagUtils.primaryFlags(DataTable.getValue(lang, idx, 12)) | FlagUtils.secondaryFlags(DataTable.getValue(lang, idx, 13));
        // The argument order is not the field order. Field 10 is passed as val5 and stored in
        // column 10, and field 9 is passed as val6 and stored in column 9.
        storeEntry(name, DataTable.lookupId((short) f3), slot, f1, f2, f4, f5, f7, f6, f8, f9);
    }

    static void storeEntry(String name, int id, int slot, int val1, int val2, int val3, int val4, int val5, int val6, int val7, int val8) {
        int r = GameData.findSlot(val5, val7);
        if (r == -2) {
            return;
        }
        // findSlot returning -1 allocates a new slot, at most 20 times in total, since abPosY is
        // never lowered here. A result of -2 skips the entry entirely.
        if (r == -1 && abPosY < 20) {
            r = GameData.allocateSlot(abPosX, abPosY);
            abPosY++;
        }
        if (r >= 0) {
            abNames[r] = name;
            abMatrix[r][1] = val1;
            abMatrix[r][2] = val2;
            abMatrix[r][0] = 0;
            abMatrix[r][4] = slot;
            abMatrix[r][3] = r;
            abMatrix[r][5] = val4;
            abMatrix[r][6] = val4;
            abMatrix[r][7] = id;
            abMatrix[r][8] = val3;
            abMatrix[r][9] = val6;
            // Column 9 is meaningful only when column 8 is non-zero, and it is forced to 0
            // otherwise.
            if (abMatrix[r][8] == 0) {
                abMatrix[r][9] = 0;
            }
            abMatrix[r][10] = val5;
            abMatrix[r][11] = val7;
            abMatrix[r][12] = val8;
        }
        // keep other running entries at least 400 apart from each other
        int total = 0;
        // Only the last matching entry sets total, not the largest gap. For example, columns 5 and
        // 6 of 1000 and 800 give total 200. Every other running entry then gets column 6 lowered
        // by 200, so that entry's gap becomes 400. This also runs when no slot was found.
        for (int i = 0; i < 20; i++) {
            if (i != r && abMatrix[i][0] != 1 && abMatrix[i][8] != 0 && abMatrix[i][5] - abMatrix[i][6] < 400) {
                total = 400 - (abMatrix[i][5] - abMatrix[i][6]);
            }
        }
        if (total > 0) {
            for (int i = 0; i < 20; i++) {
                if (i != r && abMatrix[i][0] != 1 && abMatrix[i][8] != 0) {
                    abMatrix[i][6] -= total;
                }
            }
        }
    }

    static void allocArrays() {
        // The shapes are transposed: abBytesA is 7 rows of slotCount, and abBytesB is
        // slotCount-sized (6) rows of 7.
        abBytesA = new byte[][]{new byte[slotCount], new byte[slotCount], new byte[slotCount], new byte[slotCount], new byte[slotCount], new byte[slotCount], new byte[slotCount]};
        abBytesB = new byte[][]{new byte[7], new byte[7], new byte[7], new byte[7], new byte[7], new byte[7]};
        abBytesC = new byte[6];
    }

    static boolean isFlagSet(int x) {
        return GameData.getAttribute(0, x, 12) == 1;
    }

    static int getAttr13(int x) {
        return GameData.getAttribute(0, x, 13);
    }

    static int getAttr14(int x) {
        return GameData.getAttribute(0, x, 14);
    }

    static int getAttr15(int x) {
        return GameData.getAttribute(0, x, 15);
    }

    static int getAttr16(int x) {
        return GameData.getAttribute(0, x, 16);
    }

    static int checkCondition(int type, int threshold) {
        switch (type) {
            case 0:
                // Type 0 holds only while boardDirty is set and abTypeIndex is at most 0. Unknown
                // types always hold.
                if (!boardDirty || abTypeIndex > 0) {
                    return 0;
                }
                return 1;
            case 1:
                return abTypeSelected == threshold ? 1 : 0;
            case 2:
                return abTypeTotal >= threshold ? 1 : 0;
            case 3:
                return abTypeCap >= threshold ? 1 : 0;
            case 4:
                return abTypeFree >= threshold ? 1 : 0;
            case 5:
                return abTypeNext >= threshold ? 1 : 0;
            case 6:
                return abTypePrev >= threshold ? 1 : 0;
            case 7:
                return abTypeHits >= threshold ? 1 : 0;
            default:
                return 1;
        }
    }

}
