import net.rim.device.api.system.SystemListener2;

public final class GameScreen extends MathUtil implements SystemListener2, GameListener {

    static Sprite[] buttonSprites = null;

    static int enemyBase;

    public static int[] cellFlags = new int[25];

    public static int itemCount2;
    public static boolean menuVisible = true;
    static int hitCount;
    static int missCount;

    static int comboCount;
    static boolean alertPending = false;
    static int cellRow;
    static int cellCol;

    static int gameMode;

    static int[] sceneOrder;

    static short[][][] sceneTilesA;

    static boolean[] sceneFlags = null;
    static byte[] sceneBytes = null;
    static short[][] sceneRows;
    static short[][][] sceneCube = (short[][][])null;
    static short[] sceneShorts = null;
    static short[][] sceneGrid = (short[][])null;
    static boolean[] sceneActive;
    static int[] sceneLinks;

    static int activeIdx;
    static int[][] abRows = new int[rowData.length][];

    static final int[] barLevels = {60, 55, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5};

    static void loadTrack(int trackIndex, boolean flag) {
        MathUtil.openChunk(trackIndex);
        sceneShorts[trackIndex] = (short) MathUtil.readShort();
        sceneGrid[trackIndex] = new short[(short) GameLoader.readByte()];
        for (int j = 0; j < sceneGrid[trackIndex].length; j++) {
            sceneGrid[trackIndex][j] = (short) MathUtil.readShort();
        }
        int len = GameLoader.readByte();
        if (len > 0) {
            // Each row entry is five shorts, so a count of 3 reads 15 values; with a count of 0
            // the previous array for this track is left in place.
            sceneRows[trackIndex] = new short[len * 5];
            for (int j = 0; j < sceneRows[trackIndex].length; j++) {
                sceneRows[trackIndex][j] = (short) MathUtil.readShort();
            }
        }
        int n = GameLoader.readByte();
        if (n > 0) {
            // A count other than 4 only prints a message; all n values are still read so the
            // stream stays aligned.
            if (n != 4) {
                MathUtil.showText("shake i= problem!");
            }
            for (int j = 0; j < n; j++) {
                MathUtil.readShort();
            }
        }
        byte groups = (byte)GameLoader.readByte();
        if (groups > 0) {
            for (int j = 0; j < groups; j++) {
                byte  inner = (byte)GameLoader.readByte();
                for (int k = 0; k < inner; k++) {
                    MathUtil.skipBytes(2);
                }
            }
        }
        byte cubeCount = (byte)GameLoader.readByte();
        sceneCube[trackIndex] = new short[cubeCount][];
        for (int j = 0; j < cubeCount; j++) {
            byte cubeLen = (byte)GameLoader.readByte();
            sceneCube[trackIndex][j] = new short[cubeLen];
            for (int k = 0; k < cubeLen; k++) {
                sceneCube[trackIndex][j][k] = (short)MathUtil.readShort();
                // every fourth value after the first is scaled by 45
                if (k > 0 && k % 4 == 0) {
                    // The product must fit in a short: a read value of 728 gives 32760, while 729
                    // gives 32805 and wraps.
                    sceneCube[trackIndex][j][k] =  (short)(sceneCube[trackIndex][j][k]*45);
                }
            }
        }

        sceneFlags[trackIndex] = ((byte)GameLoader.readByte() != 0);
        MathUtil.skipBytes(1);
        sceneBytes[trackIndex] = (byte)GameLoader.readSignedByte();
        sceneOrder[trackIndex] =  MathUtil.readShort();
        sceneTilesA[trackIndex] = new short[sceneOrder[trackIndex]][];

        int lastIdx = -1;
        int flagA = 0;
        int flagB = 0;
        int flagC = 0;
        int flagD = 0;
        int lastAr = 0;
        int flagE = 0;
        int minVal = Integer.MAX_VALUE;
        int maxVal = Integer.MIN_VALUE;

        // Every field of every kind must be read in file order, including the ones that are
        // discarded, or every later read in the chunk goes out of step. An unlisted kind reads
        // nothing more, so the bytes after it are taken as the next kind.
        for (int k = 0; k < sceneOrder[trackIndex]; k++) {
            byte kind = (byte)GameLoader.readByte();
            if (kind == 0) {
                sceneTilesA[trackIndex][k] = new short[4];
                sceneTilesA[trackIndex][k][0] = kind;
                int packed = GameLoader.packRgb((short)GameLoader.readByte(), (short)GameLoader.readByte(), (short)GameLoader.readByte());
                sceneTilesA[trackIndex][k][1] = (short)ColorUtil.getRed(packed);
                sceneTilesA[trackIndex][k][2] = (short)ColorUtil.getGreen(packed);
                sceneTilesA[trackIndex][k][3] = (short)ColorUtil.getBlue(packed);

            } else if (kind == 7) {
                sceneTilesA[trackIndex][k] = new short[4];
                sceneTilesA[trackIndex][k][0] = 0;
                int packed = GameLoader.packRgb((short)GameLoader.readByte(), (short)GameLoader.readByte(), (short)GameLoader.readByte());
                sceneTilesA[trackIndex][k][1] = (short)ColorUtil.getRed(packed);
                sceneTilesA[trackIndex][k][2] = (short)ColorUtil.getGreen(packed);
                sceneTilesA[trackIndex][k][3] = (short)ColorUtil.getBlue(packed);

                GameLoader.readByte();
                GameLoader.readByte();
                GameLoader.readByte();

            } else if (kind == 10) {
                // Kinds 10, 11 and 9 are consumed but leave their row in sceneTilesA null, so
                // readers of the table must allow null rows.
                MathUtil.skipBytes(6);

            } else if (kind == 11) {
                MathUtil.skipBytes(6);

            } else if (kind == 9) {
                MathUtil.readInt();
                MathUtil.readInt();
                GameLoader.readByte();

            } else if (kind == 5) {
                sceneTilesA[trackIndex][k] = new short[4];
                sceneTilesA[trackIndex][k][0] = kind;
                int arVal = MathUtil.readInt();
                int flagFromAr = MathUtil.readInt();
                lastAr = arVal;
                sceneTilesA[trackIndex][k][1] = (short)GameLoader.getLowShort(lastAr);
                sceneTilesA[trackIndex][k][2] = (short)GameLoader.getTopByte(lastAr);
                sceneTilesA[trackIndex][k][3] = (short)GameLoader.getBits16to23(lastAr);

            } else if (kind == 1) {
                sceneTilesA[trackIndex][k] = new short[9];
                sceneTilesA[trackIndex][k][0] = kind;
                sceneTilesA[trackIndex][k][2] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][3] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][4] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();

                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
                if (sceneTilesA[trackIndex][k][4] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][4] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][7];
                }

            } else if (kind == 13) {
                sceneTilesA[trackIndex][k] = new short[9];
                sceneTilesA[trackIndex][k][0] = kind;
                sceneTilesA[trackIndex][k][2] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][3] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][4] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();

                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
                if (sceneTilesA[trackIndex][k][4] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][4] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][7];
                }

            } else if (kind == 2) {
                sceneTilesA[trackIndex][k] = new short[12];
                sceneTilesA[trackIndex][k][0] = kind;
                sceneTilesA[trackIndex][k][2] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][3] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][4] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][9] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][10] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][11] = (short) MathUtil.readShort();
                // For kind 2 the value read last goes to entry 1; kinds 1, 3, 8 and 13 never set
                // entry 1, so it stays 0 for them.
                sceneTilesA[trackIndex][k][1] = (short) MathUtil.readShort();

                // uses the value read by the last kind 5 entry
                int lo = GameLoader.getLowShort(lastAr);
                int top = GameLoader.getTopByte(lastAr);
                GameLoader.markLayerLoaded(lo);
                if (sceneTilesA[trackIndex][k][4] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][10] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][10];
                }
                if (sceneTilesA[trackIndex][k][4] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][10] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][10];
                }

            } else if (kind == 3) {
                sceneTilesA[trackIndex][k] = new short[9];
                sceneTilesA[trackIndex][k][0] = kind;
                sceneTilesA[trackIndex][k][2] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][3] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][4] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();

                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
                if (sceneTilesA[trackIndex][k][4] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][4] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][7];
                }

            } else if (kind == 8) {
                // Kind 8 is stored under kind 6 in a 13-entry row: entries 9 to 11 hold the three
                // fields unpacked from the last kind 5 value, and entry 12 always starts at 0.
                sceneTilesA[trackIndex][k] = new short[13];

                // stored as kind 6
                sceneTilesA[trackIndex][k][0] = 6;
                sceneTilesA[trackIndex][k][2] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][3] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][4] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
                int lo = GameLoader.getLowShort(lastAr);
                int top = GameLoader.getTopByte(lastAr);
                int bits = GameLoader.getBits16to23(lastAr);
                sceneTilesA[trackIndex][k][9] = (short) lo;
                sceneTilesA[trackIndex][k][10] = (short) top;
                sceneTilesA[trackIndex][k][11] = (short) bits;
                sceneTilesA[trackIndex][k][12] = 0;

                GameLoader.markLayerLoaded(lo);
                if (sceneTilesA[trackIndex][k][4] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] < minVal) {
                    minVal = sceneTilesA[trackIndex][k][7];
                }
                if (sceneTilesA[trackIndex][k][4] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][4];
                }
                if (sceneTilesA[trackIndex][k][7] > maxVal) {
                    maxVal = sceneTilesA[trackIndex][k][7];
                }

            } else if (kind == 12) {

                short shortVal = (short)GameLoader.readByte();
                sceneTilesA[trackIndex][k] = new short[9];
                sceneTilesA[trackIndex][k][0] = kind;
                sceneTilesA[trackIndex][k][1] = shortVal;
                sceneTilesA[trackIndex][k][2] = (short)GameLoader.readByte();
                sceneTilesA[trackIndex][k][3] = (short)GameLoader.readByte();
                sceneTilesA[trackIndex][k][4] = (short)GameLoader.readByte();
                sceneTilesA[trackIndex][k][5] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][6] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][7] = (short) MathUtil.readShort();
                sceneTilesA[trackIndex][k][8] = (short) MathUtil.readShort();
            }
        }
        int ctrlCount = GameLoader.readByte();
        for (int k = 0; k < ctrlCount; k++) {
            int innerCount = GameLoader.readByte();
            for (int j = 0; j < innerCount; j++) {
                MathUtil.skipBytes(3);
            }
        }
        // Each referenced id is marked active at most once, so a duplicate id in sceneGrid is
        // loaded only once, and only ids below trackIndex load their sprite here. Nothing is
        // marked when sceneActive is null.
        if (sceneActive != null) {
            for (int k = 0; k < sceneGrid[trackIndex].length; k++) {
                if (!sceneActive[sceneGrid[trackIndex][k]]) {
                    sceneActive[sceneGrid[trackIndex][k]] = true;
                    if (sceneGrid[trackIndex][k] < trackIndex) {
                        GameLoader.loadSprite(sceneGrid[trackIndex][k]);
                    }
                }
            }
        }
        // Holds the largest entry 4, 7 or 10 seen among kinds 1, 2, 3, 8 and 13; if the chunk has
        // none of these it stays Integer.MIN_VALUE.
        sceneLinks[trackIndex] = maxVal;
    }

    public static void assignCars(Car[] cars, int from, int to) {
        for (int i = from; i < to; i++) {
            cars[i].spriteId = i;

            int zero = 0;
            int carType;
            if (!alertPending) {

                showText(" ********  k_gameCarsProgression   23   freeRaceStartEnemy  " + enemyBase + "  i  "
                         + i + "  CARINSTANCE_CARID  " + 5 + "   :  " + GameData.getValue(23, enemyBase + i, 5));
                // Cars are filled in reverse: with from=0 and to=3, car 0 takes progression entry
                // enemyBase+2 and car 2 takes enemyBase+0.
                carType = findCarIndexById(GameData.getValue(23, enemyBase + to - 1 - (i - from), 5));
            } else {
                int limit = 5;
                if (to == 1) {
                    showText(" ********  k_gameLeaguesDef   0   s_leagueID  " + cellRow + "  LEAGUEDEF_CARFIRST  " + 6 + "   :  " 
                             + GameData.getValue(0, cellRow,6));

                    // A single-car race uses activeIdx directly instead of the league table.
                    carType = findCarIndexById(activeIdx);
                }
                else {
                    int col = 0;
                    short slot;
                    // The first five cars take league columns 6 to 10 in order; any later car
                    // takes a column picked by randomRange from the same range.
                    if (i < limit) {
                        showText(" ********  k_gameLeaguesDef   0   s_leagueID  " + cellRow + "  LEAGUEDEF_CARFIRST  " 
                                 + 6 + "  i  " + i + "   :  " + GameData.getValue(0, cellRow, 6 + i)
                                );
                        slot = GameData.getValue(0, cellRow,6 + i);
                    } else {
                        int randCar = randomRange(zero,limit);
                        showText(" ********  k_gameLeaguesDef   0   s_leagueID  " + cellRow + "  LEAGUEDEF_CARFIRST  " + 6 + "  randCar  " + randCar + "   :  "
                                 + GameData.getValue(0, cellRow, 6 + randCar));
                        slot = GameData.getValue(0,cellRow,6 + randCar);
                    }

                    carType = findCarIndexById(slot);
                }
            }
            cars[i].entityType = carType;
            if (gameMode == 1 ) {
                // Only entityType is overridden in mode 1; carType, which picks the abRows row
                // below, keeps the value from the table.
                cars[i].entityType = activeIdx;
            }
            // The car is spawned before frame is set, so spawnCar sees the frame left from before.
            cars[i].spawnCar(cars,i);
            int gridSlot = randomRange(zero, abRows[carType].length - 1);
            // In mode 5, car type 8 is never given frame 1; that pick falls back to 0.
            if (gameMode == 5 && carType == 8 && gridSlot == 1) {
                gridSlot = zero;
            }
            cars[i].frame = gridSlot;
            // Stat scaling applies only to league races and never in mode 5.
            if (alertPending && gameMode != 5) {
                int bonus = GameData.getBonus(cellRow, cellCol);
                cars[i].scaleStats(bonus);
                cars[i].smoothLoad();
            }
        }
    }

    /**
     * Only the upper bound is enforced; values below 0 are left as they are.
     */
    void clampFadeLevel() {
        if (MathUtil.fadeLevel > 100) {
            MathUtil.fadeLevel = 100;
        }
    }

    static final int toSeconds(int ms) {
        // Truncates to whole units of 1000 after converting from fixed point.
        return MathUtil.fromFixed(ms) / 1000;
    }

    static final int toKmh(int speed) {
        // Multiplies by 10/36 with integer truncation: 36 gives 10, 100 gives 27.
        return (MathUtil.fromFixed(speed) * 10) / 36;
    }

    /**
     * Moves a value between fixed-point scales: 3 from shift 8 to 10 becomes 12, but from 10 to 8
     * becomes 0, because the right shift truncates toward negative infinity.
     */
    static int shiftScale(int value, int fromShift, int toShift) {
        if (toShift > fromShift) {
            return value << (toShift - fromShift);
        }
        return toShift < fromShift ? value >> (fromShift - toShift) : value;
    }

    /**
     * Shifting both ends left by 8 keeps eight fraction bits through the blend; they are dropped
     * again on the way out.
     */
    public static int interpolateScaled(int from, int to, int t) {
        return interpolate(from << 8, to << 8, t) >> 8;
    }

    /**
     * The step t is scaled by fadeLevel/83: at fadeLevel 83 it is used as given, and at the capped
     * maximum of 100 it is about 1.2 times larger.
     */
    public static int interpolate(int from, int to, int t) {
        return from + fixedMul(to - from, (MathUtil.fadeLevel * t) / 83);
    }

    /**
     * values.length must not exceed cellFlags.length (25), or the copy throws.
     */
    public static void loadSlots(int slot, int[] values, boolean visible) {
        itemCount2 = values.length;
        menuVisible = visible;
        for (int j = 0; j < itemCount2; j++) {
            cellFlags[j] = values[j];
        }
        GameLoader.writeValue(slot, itemCount2);
    }

    /**
     * Unlike clearSlots, this stores the given value rather than the count.
     */
    public static void resetSlots(int slot, int count, int value, boolean visible) {
        itemCount2 = count;
        menuVisible = visible;
        for (int j = 0; j < itemCount2; j++) {
            cellFlags[j] = 0;
        }
        GameLoader.writeValue(slot, value);
    }

    /**
     * count must not exceed 25; the same count is both the number of cleared flags and the value
     * stored.
     */
    public static void clearSlots(int slot,int count, boolean visible) {
        itemCount2 = count;
        menuVisible = visible;
        for (int j = 0; j < itemCount2; j++) {
            cellFlags[j] = 0;
        }
        GameLoader.writeValue(slot, count);
    }

    public void refreshDisplay() {
        StageManager.handleCursorInput();
    }

    static void drawLeagueRow(int spriteIdx, int slotA, int posX, int posY, int param5, int param6, int clipX, int clipY, boolean flagA, boolean flagB, boolean flagC) {
        int frameIdx = -1;
        if (!flagC) {
            GameLoader.loadSpriteLayer(spriteIdx, slotA, posX, posY, frameIdx, 0, clipX, clipY - 5, flagA, flagB);
        } else {
            int t = buttonSprites[spriteIdx].getFrameX(0);
            // The overlay width is the fraction hitCount/400 of frame 0: a frame 80 wide with
            // hitCount 200 gives 40 pixels. Above 400 the overlay is skipped.
            int scoreW = buttonSprites[spriteIdx].getFrameWidth(0) * hitCount / 400;
            GameLoader.loadSpriteLayer(spriteIdx, missCount, posX, posY, frameIdx, 0, clipX, clipY - 5, flagA, flagB);
            if (hitCount <= 400) {
                GameLoader.loadViewportRect();
                MathUtil.setClip(clipX + t, 0, scoreW, MathUtil.getScreenHeight());
                GameLoader.loadSpriteLayer(spriteIdx, comboCount, posX, posY, frameIdx, 0, clipX, clipY - 5, flagA, false);
                GameLoader.drawViewport();
            }
            // The clip is reset on both paths so later drawing is not cut to the overlay width.
            MathUtil.resetClip();
        }
    }

    static void drawShadedBar(int color, int x, int y, int width, int rows) {
        MathUtil.setColor(color);
        // (rows * 240) / 240 equals rows while rows * 240 does not overflow, so the fill is rows+1
        // high and width+1 wide.
        MathUtil.fillRect(x, y, width + 1, (rows * 240) / 240 + 1);
        // The first and last rows keep the base color; rows 1 to rows-2 each take the next
        // barLevels step, so rows must be at most 13 and a bar of 2 rows or fewer draws no lines.
        for (int row = 1; row < rows - 1; row++) {
            MathUtil.setColor(GameLoader.adjustBrightness(color, barLevels[row - 1]));
            MathUtil.drawLine(x, y + row, x + width, y + row);
        }
    }

    public static void appendNumber(StringBuffer buffer, int value) {
        char[] chars = new char[33];
        // The text is written at the end of the buffer, from index len through 32, so only that
        // tail is appended.
        int len = Sprite.formatNumber(chars, value, 10, 0);
        buffer.append(chars, len, 33 - len);
    }

}
