import javax.microedition.lcdui.Graphics;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.UiApplication;

public final class GameScreen
    extends MathUtil
    implements SystemListener2, GameListener
{
    static int cursorX;
    static int gameState;
    public static int[] activeCodes;
    public static int activeCode;
    public static final int LAYOUT_PLAIN[] = {
        151, 20, 33, 4, 110, 111, 112, 113, 114, 115, 116, 117, 0, 150, 78, 46,
        45, 52, 0, 150
    };
    public static final int LAYOUT_LIST[] = {
        150, 20, 55, 50, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 78, 44, 4,
        41, 0, 46, 45, 81, 150
    };
    /**
     * Index 12 holds the selected slot within regionIndex. updateTally moves it on after a cleared
     * stage.
     */
    public static int[] keyStates = new int[16];
    /**
     * Low 28 bits of each entry hold an action id. updateOptions masks off the high four bits
     * before comparing.
     */
    public static int[] cellFlags = new int[25];
    public static int cursor;
    public static final int actionIds[] = {
        2067, 2066
    };
    public static final int confirmActionIds[] = {
        2067, 2066
    };
    static int spawnCount;
    static int idleTimer;
    static int animTimer;
    static boolean optionA = false;
    static boolean imagesLoaded = false;
    public static int screenType;
    public static int lastScreen;
    static int mapUpdateCount;
    static int[][] pathCost;
    static boolean tallyDone = true;
    public static Sprite sprites[];
    public static String messageText;
    public static short textLines[];
    public static boolean needsRedraw;
    static boolean stageCleared;
    static int cellCost;
    static int frameDelta;
    static int accumulatedTime;
    static StringBuffer textBuffer = new StringBuffer(100);
    static boolean boardDirty;
    static boolean RaceActivity;
    static Sprite[] bannerSets;
    static int cameraZ;
    static int regionIndex;
    static int stageIndex;
    static int wrapWidth;
    static int mode_map;
    static long bannerTime;
    static int bannerWidth;
    static Car player;
    static Car bossActor;
    static final int keysUp[] = {
        1, 8
    };
    static final int keysDown[] = {
        2, 14
    };
    static final int keysFire[] = {
        5, 11, 17
    };
    static final int backKeys[] = {
        19, 48
    };
    /**
     * Number of slots per region scanned by updateTally.
     */
    static int slotCount = 6;
    static int abTypeIndex;
    static int abTypeSelected = -1;
    static int abTypeTotal;
    static int abTypeCap;
    static int abTypeFree;
    static int abTypeNext;
    static int abTypePrev;
    static int abTypeHits;
    static byte abPairBytes[] = new byte[2];
    // Eight ints per slot: kind, sprite index, animation index, elapsed milliseconds.
    static int[] effectTable;
    static int activeEffects;
    static int effectTicks;
    static int animPhase;
    static int altPhase;
    static int animLimit;
    static int scrollOffset;
    static boolean exiting = false;
    static int progressA;
    static int progressB;
    static int tallyTimer;
    static final int tallyLabelIds[] = {
        2416, 2552, 2421, 2554, 2555, 2556, 2557, 2558
    };
    static int resultDelay;
    static boolean resultPending;
    static int pendingMenuEntry = -1;

    /**
     * Builds "label value" from string 2461 + stat type. With flag false, or a type outside 0..7,
     * only the value is shown. Otherwise the matching ab* counter is shown as "counter/value".
     * abTypeSelected starts at -1, so type 1 falls back to the plain value until it is set. The
     * result is also left in the shared messageText.
     */
    static final String buildStatText(int i, int i1, int j, boolean flag)
    {
        int k = CityMapUtil.getStatType(i, i1, j);
        int l = CityMapUtil.getStatValue(i, i1, j);
        int i2 = 2461 + k;
        int j1 = -1;
        if (flag)
        {
            switch (k)
            {
            case 0:
                j1 = abTypeIndex;
                break;

            case 1:
                j1 = abTypeSelected;
                break;

            case 2:
                j1 = abTypeTotal;
                break;

            case 3:
                j1 = abTypeCap;
                break;

            case 4:
                j1 = abTypeFree;
                break;

            case 5:
                j1 = abTypeNext;
                break;

            case 6:
                j1 = abTypePrev;
                break;

            case 7:
                j1 = abTypeHits;
                break;
            }
        }
        messageText = RaceScreen.getString(i2);
        if (j1 == -1)
        {
            if (k == 1)
            {
                // For type 1 the value is a row index into rowData, and that row's first entry is
                // a string id.
                messageText = MathUtil.concat(messageText, RaceScreen.getString(rowData[l][0]));
            } else
            if (k == 4)
            {
                StringBuffer stringbuffer = new StringBuffer();
                GameLoader.appendFormatted(stringbuffer, l, 10);
                messageText = MathUtil.concat(messageText, stringbuffer.toString());
            } else
            {
                messageText = MathUtil.concat(messageText, String.valueOf(l));
            }
        } else
        if (abPairBytes[j] == 1)
        {
            if (k == 4)
            {
                StringBuffer stringbuffer = new StringBuffer();
                GameLoader.appendFormatted(stringbuffer, l, 10);
                StringBuffer stringbuffer1 = new StringBuffer();
                GameLoader.appendFormatted(stringbuffer1, l, 10);
                messageText = MathUtil.concat(messageText, (new StringBuffer().append(stringbuffer.toString()).append("/").append(stringbuffer1.toString())).toString());
            } else
            {
                messageText = MathUtil.concat(messageText, (new StringBuffer().append(String.valueOf(l)).append('/').append(String.valueOf(l))).toString());
            }
        } else
        if (k == 4)
        {
            StringBuffer stringbuffer1 = new StringBuffer();
            GameLoader.appendFormatted(stringbuffer1, j1, 10);
            StringBuffer stringbuffer2 = new StringBuffer();
            GameLoader.appendFormatted(stringbuffer2, l, 10);
            messageText = MathUtil.concat(messageText, (new StringBuffer().append(stringbuffer1.toString()).append("/").append(stringbuffer2.toString())).toString());
        } else
        {
            messageText = MathUtil.concat(messageText, (new StringBuffer().append(String.valueOf(j1)).append('/').append(String.valueOf(l))).toString());
        }
        return messageText;
    }

    /**
     * Ages every occupied slot of the ten-slot effect table by this frame's time and frees it
     * (kind 0) once its animation has played through. activeEffects ends as the number still
     * running. Kind 2 takes durations from bannerSets, any other nonzero kind from sprites. The
     * table must hold at least 80 ints.
     */
    static void updateEffects()
    {
        effectTicks++;
        activeEffects = 0;
        for (int i = 0; i < 10; i++)
        {
            int j = i * 8;
            if (effectTable[j + 0] == 0)
            {
                continue;
            }
            effectTable[j + 3] += MathUtil.frameMillis;
            int k = effectTable[j + 1];
            int l = effectTable[j + 2];
            int i1 = -1;
            if (effectTable[j + 0] == 2)
            {
                i1 = bannerSets[k].durationOf(l);
            } else
            {
                i1 = sprites[k].durationOf(l);
            }
            // One animation frame lasts 125 ms.
            if (effectTable[j + 3] / 125 >= i1)
            {
                effectTable[j + 0] = 0;
            } else
            {
                activeEffects++;
            }
        }

    }

    static void drawRacers(Graphics g, int i)
    {
        RaceLogic.paintRacers(g, i);
    }

    /**
     * Per-tick dispatch on mode_map. Modes 0 and 1 are handled inline. Mode 8 and unknown modes do
     * nothing.
     */
    void updateState()
    {
        int i = mode_map;
        switch (i)
        {
        case 0:
        case 1:
            // Once the player's lap passes cellCost, the slot flush and cancelEntry(13) run only
            // on that first frame. The boardDirty guard prevents repeats, and from then on the
            // timers below stop.
            if (player.lap > cellCost)
            {
                if (!boardDirty)
                {
                    RaceScreen.flushAllSlots();
                    cancelEntry(13);
                }
                boardDirty = true;
            }
            if (!boardDirty)
            {
                accumulatedTime += frameDelta;
                if (player.phase != 1)
                {
                    // bannerTime does not advance while player.phase is 1.
                    bannerTime += MathUtil.frameMillis;
                }
            }
            break;

        case 2:
            RaceLogic.updateLapCountdown();
            break;

        case 3:
            RaceLogic.updateReverseCountdown();
            break;

        case 4:
            RaceLogic.updateTimeAttackTick();
            break;

        case 5:
            RaceLogic.updateRaceTick();
            break;

        case 6:
            RaceLogic.updateSpeedTier();
            break;

        case 7:
            RaceLogic.updateScreenTick();
            break;

        case 9:
            RaceLogic.updateRaceLoop();
            break;

        case 10:
            RaceLogic.updateRaceEnd();
            break;

        default:
            return;
        }
    }

    /**
     * Runs once per tick with the elapsed time in i. spawnCount ends equal to cursorX whichever
     * branch runs.
     */
    static void tickTimers(int i)
    {
        if (spawnCount > cursorX)
        {
            spawnCount = cursorX;
        }
        int j = MathUtil.toScroll(RaceLogic.getRecordFieldD(cameraZ));
        // When the threshold is reached but the ring condition fails, animTimer is neither reset
        // nor increased, so placement is retried on every later tick.
        if (animTimer >= j)
        {
            if (bannerTime > 0L || player.map_ring <= wrapWidth - Car.defaultTopSpeed())
            {
                // Alternates between the two harrow calls: placeHarrow on even counts, addHarrow
                // on odd counts.
                if (animLimit % 2 == 0)
                {
                    Car.placeHarrow(true);
                } else
                {
                    Car.addHarrow();
                }
                animTimer = 0;
                animLimit++;
            }
        } else
        {
            animTimer += i;
        }
        // The idle countdown only runs while bossActor is inactive. It spawns a helper after
        // Camera.idleLimit and then starts over.
        if (bossActor.active)
        {
            idleTimer = 0;
        } else
        if (idleTimer >= Camera.idleLimit)
        {
            Car.spawnHelper();
            idleTimer = 0;
        } else
        {
            idleTimer += i;
        }
        spawnCount = cursorX;
    }

    // Screen 15: scrolling text made of the version line and a block of string table entries.
    // Phases: 0 enter, 1 update, 2 paint, 3 leave.
    public void runPhase(int i)
    {
        if (i == 0)
        {
            initMenu();
        }
        if (i == 1)
        {
            updateMenu();
        }
        if (i == 2)
        {
            paintMenu();
        }
        if (i == 3)
        {
            clearText();
        }
        // Phase 4 clears exiting. Phase 5 closes the screen and sets exiting, which stops
        // updateMenu from restarting the music.
        if (i == 4)
        {
            exiting = false;
        }
        if (i == 5)
        {
            closeScreen();
            exiting = true;
        }
    }

    public void initMenu()
    {
        StageManager.resetPhase();
        setOffscreenTarget();
        drawFrame2();
        clearGraphicsTarget();
        StageManager.setSpriteVisible(15);
        GameLoader.resetLayer3();
        if (screenType != 27)
        {
            RaceScreen.showPrompt(-1, 1, false);
        } else
        {
            RaceScreen.showPrompt(2, -1, false);
        }
        // Credits text: two header lines, then the application's MIDlet-Version, then string
        // entries 2084..2237, one per line.
        StringBuffer stringbuffer = new StringBuffer(5500);
        messageText = (new StringBuffer()).append(RaceScreen.getString(2082)).append("\n").append(RaceScreen.getString(2083)).toString();
        stringbuffer.append(MathUtil.concat(messageText, MathUtil.midlet.getAppProperty("MIDlet-Version")));
        for (int i = 2084; i <= 2237; i++)
        {
            String s = RaceScreen.getString(i);
            // Entries below 2224 have every lowercase 'c' turned to 'C'. Entry 2237 is left as is.
            if (i < 2224 || i > 2237)
            {
                s = s.replace('c', 'C');
            }
            stringbuffer.append("\n");
            stringbuffer.append(s);
            // Entries 2224..2236 get a blank line after them unless they already end in a newline.
            // These entries must not be empty, or the substring call throws.
            if (i >= 2224 && i < 2237 && (s.substring(s.length() - 1, s.length()).toCharArray()[0] == '\n' ? 1 : 0) == 0)
            {
                stringbuffer.append("\n");
            }
        }

        short word0 = StageManager.getValue(15, 4, 6);
        // Scrolling starts at the panel height, so the text enters from below the panel.
        scrollOffset = MathUtil.toScroll(word0);
        messageText = stringbuffer.toString();
        textLines = sprites[71].layoutText(messageText, StageManager.getValue(15, 4, 5), 0, false);
        progressA = sprites[71].widthOf(textLines[0]);
        int rem = progressA % word0;
    }

    public void clearText()
    {
        messageText = null;
    }

    /**
     * Does nothing while the active screen lacks focus.
     */
    public void updateMenu()
    {
        if (!UiApplication.getUiApplication().getActiveScreen().isFocus())
        {
            return;
        }
        StageManager.updateStep();
        GameLoader.updateTimers();
        StageManager.activateStage(15, MathUtil.frameMillis);
        GameLoader.updateAndAdvance(MathUtil.frameMillis);
        if (gameState == 1)
        {
            // Base scroll speed is 12 units per second. Up multiplies it by -8 and down by 8, so
            // either key is eight times faster and up reverses direction.
            int i = 12;
            // Screen 27 leaves on fire and goes to 17 with pendingMenuEntry 4 when Igp is ready,
            // otherwise to 5. Other screen types leave on the back keys instead.
            if (screenType == 27 && RaceScreen.hasVisiblePixel(keysFire))
            {
                requestEntry(10, true);
                if (IgpInitializer.isReady())
                {
                    pendingMenuEntry = 4;
                    StageManager.setTransition(17);
                } else
                {
                    StageManager.setTransition(5);
                }
            } else
            if (screenType != 27 && RaceScreen.hasVisiblePixel(backKeys))
            {
                cancelEntry(9);
                StageManager.setTransition(5);
            } else
            if (RaceScreen.anyCanPlay(keysUp))
            {
                i *= -8;
            } else
            if (RaceScreen.anyCanPlay(keysDown))
            {
                i *= 8;
            }
            short word0 = StageManager.getValue(15, 4, 6);
            // Example: at the base speed with a 50 ms frame, the offset drops by toScroll(12) * 50
            // / 1000.
            scrollOffset -= MathUtil.toScroll(i) * MathUtil.frameMillis / 1000;
            // Wrap the text around once it has scrolled fully out of the panel.
            if (scrollOffset < MathUtil.toScroll(-progressA - progressB))
            {
                scrollOffset = MathUtil.toScroll(word0);
            } else
            if (scrollOffset > MathUtil.toScroll(word0))
            {
                scrollOffset = MathUtil.toScroll(-progressA - progressB);
            }
        }
        // If music channel 0 has stopped, it is requested again in the foreground. In the
        // background all slots are flushed instead.
        if (!SoundManager.isPlaying(0) && !exiting)
        {
            if (!UiApplication.getApplication().isForeground())
            {
                RaceScreen.flushAllSlots();
            } else
            {
                RaceScreen.requestSlot(0, false);
            }
        }
    }

    public void paintMenu()
    {
        setPageMode(15);
        GameLoader.drawTitle(2245);
        drawButton(15, 8);
        setPageMode(15);
        GameLoader.drawTitle(2245);
        if (gameState == 1)
        {
            // The scrolling text is drawn between a drawPanel call on the panel rectangle and one
            // on the full screen. The second call has to come after the text.
            MathUtil.drawPanel(StageManager.getValue(15, 4, 2), StageManager.getValue(15, 4, 3), StageManager.getValue(15, 4, 5), StageManager.getValue(15, 4, 6));
            drawStringAt(messageText, 15, 7, 0, MathUtil.toPixels(scrollOffset));
            MathUtil.drawPanel(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }
    }

    // Screen 11: two-choice prompt.
    public void runSubPhase(int i)
    {
        if (i == 0)
        {
            enterScreen();
        }
        if (i == 1)
        {
            updateOptions();
        }
        if (i == 2)
        {
            paintOptions();
        }
        if (i == 3)
        {
            idleScreen();
        }
        if (i == 5)
        {
            resetCursor();
        }
    }

    public void enterScreen()
    {
        GameLoader.applyIntArray(-1, actionIds);
        renderFrame(-1, 11, 4, 1, 0, 4);
        cursor = 0;
        StageManager.setSpriteVisible(11);
        RaceScreen.showPrompt(2, -1, false);
        needsRedraw = true;
    }

    public void idleScreen() {}

    public void updateOptions()
    {
        StageManager.updateStep();
        StageManager.handleSelection(11);
        if (gameState == 1 && RaceScreen.hasVisiblePixel(keysFire))
        {
            // 2067 sets both flags and cancels entry 10. 2066 clears both. Any other id leaves
            // them unchanged, but the screen still moves to transition 2.
            if ((cellFlags[cursor] & 0xfffffff) == 2066)
            {
                imagesLoaded = false;
                optionA = false;
            } else
            if ((cellFlags[cursor] & 0xfffffff) == 2067)
            {
                imagesLoaded = true;
                optionA = true;
                cancelEntry(10);
            }
            activeCode = 5;
            activeCodes = LAYOUT_PLAIN;
            StageManager.setTransition(2);
        }
    }

    public void paintOptions()
    {
        // Draws only when a redraw is pending or forced, then clears the pending flag.
        if (needsRedraw || MathUtil.forceRedraw)
        {
            setPageMode(11);
            if (gameState == 1)
            {
                drawIndexedElementAt(2065, 11, 2, 0, 0);
            }
            needsRedraw = false;
        }
    }

    public void resetCursor()
    {
        cursor = 0;
    }

    // Screen 29: summary of the current mode.
    public void runInfoPhase(int i)
    {
        int j = i;
        if (j == 0)
        {
            initStageInfo();
        }
        if (j == 1)
        {
            updateStageInfo();
        }
        if (j == 2)
        {
            paintStageInfo();
        }
        if (j == 3)
        {
            exitStageInfo();
        }
        if (j == 5)
        {
            closeScreen();
        }
    }

    public void initStageInfo()
    {
        StageManager.resetPhase();
        setOffscreenTarget();
        drawFrame2();
        clearGraphicsTarget();
        StageManager.setSpriteVisible(29);
        RaceScreen.showPrompt(2, -1, false);
        needsRedraw = true;
        layoutStageInfo();
        RaceScreen.requestSlot(0, false);
    }

    public void exitStageInfo() {}

    public void updateStageInfo()
    {
        GameLoader.updateAndAdvance(MathUtil.frameMillis);
        StageManager.updateStep();
        StageManager.activateStage(29, MathUtil.frameMillis);
        // In state 0, fire skips straight to the running phase. In state 1 it leaves to transition
        // 10.
        if (gameState == 0)
        {
            if (RaceScreen.hasVisiblePixel(keysFire))
            {
                requestEntry(10, true);
                StageManager.setPhaseRunning();
            }
        } else
        if (gameState == 1 && RaceScreen.hasVisiblePixel(keysFire))
        {
            requestEntry(10, true);
            StageManager.setTransition(10);
        }
    }

    public void paintStageInfo()
    {
        if (needsRedraw || MathUtil.forceRedraw)
        {
            setPageMode(29);
            drawButton(29, 41);
            drawIndexedElementAt(1100, 29, 33, 0, 0);
            if (mode_map == 8 || mode_map == 1 || mode_map == 6)
            {
                if (mode_map == 1)
                {
                    drawIndexedElementAt(2327, 29, 34, 0, 0);
                } else
                if (mode_map == 6)
                {
                    drawIndexedElementAt(2425 + altPhase, 29, 34, 0, 0);
                }
            } else
            {
                drawIndexedElementAt(2425 + bannerWidth, 29, 34, 0, 0);
            }
            for (int i = 0; i < 2; i++)
            {
                drawStringElement(CityMapUtil.getLocalizedString(regionIndex, stageIndex, i), 29, 35 + i, 0, 0);
            }

            drawIndexedElementAt(2518, 29, 37, 0, 0);
            needsRedraw = false;
        }
    }

    /**
     * Shows one row per unit, and then one more row for each of the two stage flags that is set.
     * Each flagged row takes the y value of the next free unit row, so flagged items pack right
     * after the units. The unit count plus the set flags must stay under 5, because ai has five
     * entries.
     */
    public void layoutStageInfo()
    {
        int i = CityMapUtil.getUnitByType(bannerWidth);
        for (int j = 0; j < i; j++)
        {
            StageManager.setFlag(29, 23 + j, 10, true);
            StageManager.setFlag(29, 28 + j, 5, true);
        }

        int ai[] = new int[5];
        for (int k = 0; k < 5; k++)
        {
            ai[k] = StageManager.getValue(29, 23 + k, 14);
        }

        StageManager.getValue(29, 23 + i, 14);
        for (int l = 0; l < 2; l++)
        {
            if (CityMapUtil.isFlagSet(regionIndex, stageIndex, l))
            {
                StageManager.setValue(29, 26 + l, 14, ai[i]);
                StageManager.setFlag(29, 26 + l, 10, true);
                StageManager.setValue(29, 31 + l, 7, ai[i]);
                StageManager.setFlag(29, 31 + l, 5, true);
                i++;
            }
        }

        for (int i1 = 0; i1 < i; i1++)
        {
            StageManager.setFlag(29, 13 + i1, 10, true);
        }

        // Only the marker matching bannerWidth is shown, so bannerWidth is expected to be 0..2.
        for (int i2 = 0; i2 < 3; i2++)
        {
            StageManager.setFlag(29, 38 + i2, 10, i2 == bannerWidth);
        }

    }

    // Screen 30: score tally, counted up row by row.
    public void runTallyPhase(int i)
    {
        int j = i;
        if (j == 0)
        {
            initTally();
        }
        if (j == 1)
        {
            updateTally();
        }
        if (j == 2)
        {
            paintTally();
        }
        if (j == 3)
        {
            exitTally();
        }
        if (j == 5)
        {
            closeScreen();
        }
    }

    public void initTally()
    {
        tallyTimer = 0;
        GameLoader.resetLayer3();
        StageManager.setSpriteVisible(30);
        RaceScreen.showPrompt(2, -1, false);
        tallyDone = false;
        for (int i = 0; i < 8; i++)
        {
            // Resets only the counted values. Column 1 keeps the targets, and pathCost needs at
            // least eight rows of two ints.
            pathCost[i][0] = 0;
        }

        StageManager.resetPhase();
        RaceScreen.requestSlot(0, false);
    }

    public void exitTally()
    {
        tallyDone = true;
    }

    /**
     * Does nothing while the active screen lacks focus, so the tally does not advance in the
     * background.
     */
    public void updateTally()
    {
        if (!UiApplication.getUiApplication().getActiveScreen().isFocus())
        {
            return;
        }
        GameLoader.updateTimers();
        StageManager.updateStep();
        StageManager.activateStage(30, MathUtil.frameMillis);
        if (!tallyDone)
        {
            if (tallyTimer <= 0)
            {
                tallyTimer = 100;
            } else
            {
                tallyTimer -= MathUtil.frameMillis;
            }
        }
        if (gameState == 1 && RaceScreen.hasVisiblePixel(keysFire))
        {
            requestEntry(10, true);
            // The first fire press while counting only completes every row and returns. A second
            // press is needed to leave.
            if (!tallyDone)
            {
                // Skip the count-up and show the final values.
                for (int i = 0; i < 8; i++)
                {
                    RaceScreen.advanceTimer(pathCost[i + 0], 0);
                }

                tallyDone = true;
                return;
            }
            if (stageCleared)
            {
                if (CityMapUtil.sumUnitWeight(regionIndex, keyStates[12]) > 0)
                {
                    // From the last slot of a region, move on to the next region (only regions
                    // below 7) unless its overall state is 2. The search then starts again from
                    // slot -1.
                    if (regionIndex + 1 < 7 && keyStates[12] == slotCount - 1 && CityMapUtil.getOverallState(regionIndex + 1) != 2)
                    {
                        regionIndex++;
                        keyStates[12] = -1;
                    }
                    // i1 stays 1 when no later slot has enough units and zero weight. The search
                    // then wraps to the slots before the current one.
                    int i1 = 1;
                    for (int j = keyStates[12] + 1; j < slotCount; j++)
                    {
                        if (CityMapUtil.hasEnoughUnits(regionIndex, j) && CityMapUtil.sumUnitWeight(regionIndex, j) <= 0)
                        {
                            i1 = 0;
                            keyStates[12] = j;
                            break;
                        }
                    }

                    // A region change with no match leaves -1 here, and the wrap search needs a
                    // valid upper bound.
                    if (keyStates[12] == -1)
                    {
                        keyStates[12] = 0;
                    }
                    if (i1 != 0)
                    {
                        for (int k = 0; k < keyStates[12]; k++)
                        {
                            if (CityMapUtil.getTiValue(regionIndex, k) != 2 && CityMapUtil.sumUnitWeight(regionIndex, k) <= 0)
                            {
                                keyStates[12] = k;
                                break;
                            }
                        }

                    }
                }
                // Both branches select the first menu. Pending map updates are applied first when
                // mapUpdateCount is positive.
                if (mapUpdateCount <= 0)
                {
                    selectFirstMenu();
                } else
                {
                    RaceScreen.updateMapState();
                    selectFirstMenu();
                }
            } else
            {
                StageManager.setTransition(13);
            }
        }
    }

    public void paintTally()
    {
        int i = 0;
        setPageMode(30);
        GameLoader.drawTitle(2519);
        int j = 2377;
        int k = 60;
        if (RaceActivity)
        {
            j = 2376;
            if (mode_map != 8 && mode_map != 1 && mode_map != 6)
            {
                int i1 = bannerWidth;
                int i2 = 40;
            } else
            if (mode_map == 1 || mode_map == 6)
            {
            }
        }
        drawStringElement(MathUtil.getText(j), 30, 27, 0, 0);
        for (int l = 0; l < 8; l++)
        {
            // The running total sums targets only up to the row being counted. It is drawn only
            // once all eight rows are done.
            i += pathCost[l][1];
            if (stageCleared)
            {
                drawIndexedElementAt(tallyLabelIds[0 + l], 30, 6 + (l << 1), 0, 0);
                drawStringElement(RaceScreen.formatLong(pathCost[0 + l][0]), 30, 6 + (l << 1) + 1, 0, 0);
            } else
            if (l != 0)
            {
                drawIndexedElementAt(tallyLabelIds[0 + l], 30, 6 + (l << 1), 0, 0);
                drawStringElement(RaceScreen.formatLong(pathCost[0 + l][0]), 30, 6 + (l << 1) + 1, 0, 0);
            }
            // Later rows wait until this one has finished counting.
            if (!RaceScreen.advanceTimer(pathCost[0 + l], pathCost[0 + l][1] / 20))
            {
                break;
            }
            if (l == 7)
            {
                tallyDone = true;
            }
        }

        if (tallyDone)
        {
            drawStringElement(MathUtil.getText(2342), 30, 24, 0, 0);
            drawStringElement(RaceScreen.formatLong(i), 30, 25, 0, 0);
        }
    }

    // Screen 42: race result.
    public void runResultPhase(int i)
    {
        int j = i;
        if (j == 0)
        {
            initResult();
        }
        if (j == 1)
        {
            updateResult();
        }
        if (j == 2)
        {
            paintResult();
        }
        if (j == 3)
        {
            leaveMenu();
        }
    }

    /**
     * Releases music channel 0 and starts slot 6, then unloads resources 92, 87 and 88 before
     * laying out the screen. resultDelay and resultPending are reset so a delay left from earlier
     * cannot fire.
     */
    public void initResult()
    {
        SoundManager.releaseCurrent(0);
        RaceScreen.requestSlot(6, false);
        refreshCurrentView();
        GameLoader.unloadResource(92);
        GameLoader.unloadResource(87);
        GameLoader.unloadResource(88);
        StageManager.setSpriteVisible(42);
        RaceScreen.showPrompt(2, -1, false);
        needsRedraw = true;
        StageManager.resetPhase();
        layoutResult();
        CityMapUtil.spawnWaves();
        resultDelay = -1;
        resultPending = false;
        cancelEntry(17);
    }

    public void leaveMenu()
    {
        // Blocks the calling thread for half a second. An interrupt only cuts the wait short.
        try
        {
            Thread.sleep(500L);
        }
        catch (Exception exception) { }
        refreshWhenPaused();
        RaceScreen.flushAllSlots();
        refreshCurrentView();
    }

    public void updateResult()
    {
        StageManager.updateStep();
        StageManager.activateStage(42, MathUtil.frameMillis);
        // Cleared every frame so the player car takes no input on this screen.
        player.inputState = 0;
        if (gameState == 0)
        {
            if (RaceScreen.hasVisiblePixel(keysFire))
            {
                requestEntry(10, true);
                StageManager.setPhaseRunning();
            }
        } else
        if (gameState == 1 && RaceScreen.hasVisiblePixel(keysFire) && !resultPending)
        {
            requestEntry(10, true);
            resultDelay = 500;
            resultPending = true;
        }
        if (resultPending)
        {
            resultDelay -= MathUtil.frameMillis;
            if (resultDelay < 0)
            {
                resultPending = false;
                activeCode = 10;
                activeCodes = LAYOUT_LIST;
                RaceScreen.setAimTarget(2);
            }
        }
        applyTimeStep(frameDelta);
    }

    public void paintResult()
    {
        if (needsRedraw || MathUtil.forceRedraw)
        {
            StageManager.setSpriteStat(42, 0, 0, 0);
            StageManager.refreshStage(42, false);
            if (mode_map == 10)
            {
                drawIndexedElementAt(1085, 42, 11, 0, 0);
                textBuffer.setLength(0);
                GameLoader.appendFormatted(textBuffer, bannerTime, 11);
                drawTextElementAt(textBuffer, 42, 12, 0, 0);
            } else
            if (mode_map == 4)
            {
                drawIndexedElementAt(1202, 42, 11, 0, 0);
                drawStringElement((new StringBuffer()).append("").append(animPhase).toString(), 42, 12, 0, 0);
            } else
            if (mode_map == 3)
            {
                drawIndexedElementAt(1100, 42, 11, 0, 0);
                textBuffer.setLength(0);
                // Mode 3 shows points only when the stage was cleared. Mode 10 shows bannerTime,
                // mode 4 animPhase and mode 9 the hit count.
                appendNumber(textBuffer, RaceLogic.getPoints());
                if (stageCleared)
                {
                    drawTextElement(textBuffer, 42, 13);
                }
            } else
            if (mode_map == 9)
            {
                textBuffer.setLength(0);
                appendNumber(textBuffer, RaceLogic.getHitCount());
                textBuffer.append(' ').append(MathUtil.getText(1138));
                drawTextElement(textBuffer, 42, 14);
            } else
            if (mode_map == 6)
            {
                drawIndexedElementAt(1100, 42, 11, 0, 0);
            } else
            {
                drawIndexedElementAt(1100, 42, 11, 0, 0);
            }
        }
        if (stageCleared)
        {
            for (int i = 0; i < 2; i++)
            {
                boolean flag = CityMapUtil.isFlagSet(regionIndex, stageIndex, i);
                StageManager.setFlag(42, 24 + i, 10, true);
                drawStringElement(CityMapUtil.getLocalizedString(regionIndex, stageIndex, i), 42, 24 + i, 0, 0);
                if (flag)
                {
                    StageManager.setFlag(42, 29 + i, 10, true);
                }
            }

        }
        CityMapUtil.dispatchAlarmSprites();
        // needsRedraw is set again at the end, so the fixed part is redrawn every frame.
        needsRedraw = true;
    }

    /**
     * bannerWidth selects one of rows 1..3 and 7..9, so it must be 0..2. A cleared stage shows row
     * 1 + bannerWidth, otherwise row 7 + bannerWidth. Row 17 is shown only in mode 3 after a
     * clear.
     */
    public void layoutResult()
    {
        for (int i = 0; i < 3; i++)
        {
            StageManager.setFlag(42, 7 + i, 10, false);
        }

        if (!stageCleared)
        {
            StageManager.setFlag(42, 1 + bannerWidth, 10, false);
            StageManager.setFlag(42, 7 + bannerWidth, 10, true);
        }
        StageManager.setFlag(42, 17, 10, false);
        StageManager.setFlag(42, 1, 10, false);
        StageManager.setFlag(42, 2, 10, false);
        StageManager.setFlag(42, 3, 10, false);
        if (mode_map == 10 || mode_map == 4)
        {
            if (stageCleared)
            {
                StageManager.setFlag(42, 1 + bannerWidth, 10, true);
            }
        } else
        if (mode_map == 3)
        {
            if (stageCleared)
            {
                StageManager.setFlag(42, 1 + bannerWidth, 10, true);
            }
            if (!stageCleared)
            {
                StageManager.setFlag(42, 17, 10, false);
            } else
            {
                StageManager.setFlag(42, 17, 10, true);
            }
        } else
        if (mode_map == 6)
        {
            if (stageCleared)
            {
                StageManager.setFlag(42, 1 + bannerWidth, 10, true);
            }
        } else
        if (stageCleared)
        {
            StageManager.setFlag(42, 1 + bannerWidth, 10, true);
        }
        for (int j = 0; j < 4; j++)
        {
            StageManager.setFlag(42, 27 + j, 10, false);
        }

        for (int k = 0; k < 2; k++)
        {
            StageManager.setFlag(42, 20 + k, 10, false);
        }

        if (stageCleared)
        {
            for (int l = 0; l < 2; l++)
            {
                StageManager.setFlag(42, 27 + l, 10, true);
                StageManager.setFlag(42, 20 + l, 10, true);
            }

        }
    }

    // Screen 43: two-choice prompt.
    public void runConfirmPhase(int i)
    {
        int j = i;
        if (j == 0)
        {
            initConfirm();
        }
        if (j == 1)
        {
            updateConfirm();
        }
        if (j == 2)
        {
            paintConfirm();
        }
        if (j == 3)
        {
            exitConfirm();
        }
        if (j == 5)
        {
            resetMenuIndex();
        }
    }

    public void initConfirm()
    {
        RaceScreen.flushAllSlots();
        RaceScreen.requestSlot(7, false);
        refreshCurrentView();
        GameLoader.applyIntArray(-1, confirmActionIds);
        renderFrame(-1, 43, 15, 1, 0, 4);
        StageManager.setSpriteVisible(43);
        RaceScreen.showPrompt(2, -1, false);
        needsRedraw = true;
    }

    public void exitConfirm()
    {
        refreshWhenPaused();
        // Blocks the calling thread for 300 ms before acting on lastScreen.
        try
        {
            Thread.sleep(300L);
        }
        catch (Exception exception) { }
        // Coming back from screens 28 or 29, sound slots are flushed and the game state is reset.
        if (lastScreen == 28 || lastScreen == 29)
        {
            RaceScreen.flushAllSlots();
            resetGameState();
        }
    }

}
