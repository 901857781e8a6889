/*
 * Loads race and design data from packed resources into GameScreen's static fields. It runs a
 * queue of numbered loading and unloading steps, one step per tick, and it also supplies per-frame
 * HUD drawing, scoring, text formatting and colour helpers. initLoadingQueue resets the queue
 * counters. runLoadingTick then takes the code at GameScreen.textPos in GameScreen.activeCodes and
 * passes it to runLoadingStep, which opens a pack, reads or frees data and sets a progress label.
 * Every pack reader shares one read cursor in MathUtil, so fields must be read in exact stored
 * order, and unwanted ones must still be read or skipped. Steps depend on one another through
 * shared static state: step 60 fills scaleTable for step 61, step 58 allocates the flag arrays
 * that steps 64, 66 and 76 use, and step 59 creates pathCost, which addScore needs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class GameLoader
{

    /**
     * Parses the common record header through StageManager.readRecordHeader starting at offset i,
     * then puts the next byte in aword0[5]. Returns the offset just past that byte, so a caller
     * can chain the next field. There is no 0xff mask here, so the stored value keeps whatever
     * sign MathUtil.readByte returns, unlike readUnsignedByteField.
     */
    static int readByteField(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = (short)MathUtil.readByte(abyte0, i++);
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    /**
     * Parses exactly the same layout as readByteField: header, then one byte stored unmasked in
     * aword0[5]; the returned offset is one past the byte.
     */
    static int readByteFieldAlt(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = (short)MathUtil.readByte(abyte0, i++);
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    // Reads a byte stored as sign and 7-bit magnitude.
    static final int readSignMagnitudeByte()
    {
        // The resulting value equals the two's-complement reading of the byte, not sign and
        // magnitude: 0x85 gives -123, 0xFF gives -1, 0x80 gives -128, and 0x05 gives 5. Because
        // only bits 0 to 7 are tested, the result is the same whether readByte yields 0..255 or a
        // signed byte.
        int i = MathUtil.readByte();
        int j;
        // Tests bit 7. For 0x85, (~0x85 & 0x7f) is 0x7a = 122, plus one is 123, and the negation
        // gives -123.
        if((i & 0x80) >> 7 == 1)
            j = ((~i & 0x7f) + 1) * -1;
        else
            j = i & 0x7f;
        return j;
    }

    /**
     * Counts up a timer armed by scheduleTimer. Increments are added only while hitCount is at
     * most 400. The first call that pushes it past 400 calls resetTimer, which parks hitCount at
     * 100000, so later calls add nothing. Example: hitCount 390 and i = 20 give 410, which fires
     * resetTimer(comboCount).
     */
    static void advanceTimer(int i)
    {
        if(GameScreen.hitCount <= 400)
        {
            GameScreen.hitCount += i;
            if(GameScreen.hitCount > 400)
                resetTimer(GameScreen.comboCount);
        }
    }

    /**
     * Resets the hint bars, banner bookkeeping and key state at the start of a game, and
     * reallocates the per-game arrays. The array sizes come from GameScreen.slotCount and
     * rowData.length, so those must already be set. The old arrays are dropped, not cleared.
     */
    static void resetGameState()
    {
        GameScreen.hintIndex = 0;
        GameScreen.hintLimit = 0;
        GameScreen.markerSize = 0;
        GameScreen.markerMax = 0;
        GameScreen.hintCount = 0;
        GameScreen.boardDirty = true;
        GameScreen.hintCounter = 0;
        GameScreen.bannerSets = new Sprite[208];
        GameScreen.buttonPressed = true;
        GameScreen.optionA = false;
        GameScreen.boardWrap = false;
        GameScreen.bannerWidths = new int[11];
        GameScreen.bannerBytes = new byte[7][GameScreen.slotCount];
        GameScreen.bannerTimes = new long[7][GameScreen.slotCount];
        GameScreen.cellTypes = new byte[GameScreen.rowData.length];
        GameScreen.byteTable = new byte[GameScreen.rowData.length][4];
        GameScreen.byteRow = new byte[4];
        MathUtil.clearKeys();
        String s = "";
        // Reads an application attribute through MIDlet.getAppProperty. abReady ends up false when
        // the attribute is absent, "0", empty or a single space, and true for any other value.
        String s1 = GloftASGM.instance.getAppProperty("URL-SUPPORT");
        if(s1 == null || s1.equals("0") || s1.equals("") || s1.equals(" "))
            GameScreen.abReady = false;
        else
            GameScreen.abReady = true;
    }

    /**
     * Forwards the array to GameScreen.loadSlots with the third argument true.
     */
    public static void applyIntArray(int i, int ai[])
    {
        GameScreen.loadSlots(i, ai, true);
    }

    public static void startGameInit()
    {
        // Packs the selected cell into one index, row * slotCount + col, which resumeSaved unpacks
        // with / and %. Example: slotCount 5, row 2 and column 3 store 13, and 13 / 5 = 2 and 13 %
        // 5 = 3 restore them. The round trip holds only while cellCol is below slotCount.
        GameScreen.savedCell = GameScreen.cellRow * GameScreen.slotCount + GameScreen.cellCol;
        GameScreen.timeLeft = 0;
    }

    /**
     * Reads the current layer's entry from pack "/5" field by field, in stored order. It fills
     * colours, icon and scene tables and the per-segment slot grid, then merges in frame records
     * loaded by loadSpriteTables. The whole body sits in one try with an empty catch, so a bad
     * count or index ends the load silently and keeps whatever was stored before it.
     */
    static final void loadLevelData()
    {
        try
        {
            MathUtil.openPack("/5");
            MathUtil.openEntry(GameScreen.currentLayer);
            // scaleTable has 16 slots. This method fills slots 8, 9, 10, 12, 13, 4, 7, 0, 3 and 2;
            // step 61 later copies slots 8, 9, 10 and 12 into separate fields.
            GameScreen.scaleTable = new int[16];
            GameScreen.scaleTable[8] = readArgbColor();
            GameScreen.scaleTable[9] = readArgbColor();
            // This third colour is read only to move the cursor over its three bytes.
            readArgbColor();
            GameScreen.scaleTable[10] = readArgbColor();
            // Three bytes is the width of one readArgbColor value.
            MathUtil.skip(3);
            GameScreen.scaleTable[12] = readArgbColor();
            GameScreen.scaleTable[13] = readArgbColor();
            MathUtil.skip(3);
            // Stored as a distance threshold; applyFogColor starts blending fog only beyond it.
            GameScreen.overlayAlpha = MathUtil.readShort();
            readArgbColor();
            GameScreen.scaleTable[4] = MathUtil.readShort();
            MathUtil.skip(2);
            MathUtil.skip(2);
            GameScreen.iconCount = MathUtil.readShort();
            GameScreen.iconIndex = GameScreen.iconCount;
            GameScreen.iconWidth = MathUtil.readShort();
            // Keeps the high four bits of the byte: 0x35 gives iconType 3. The next line divides
            // by iconType, so a zero nibble throws ArithmeticException, and the catch ends the
            // load at that point.
            GameScreen.iconType = (byte)(((byte)readUnsignedByte() & 0xf0) >> 4);
            // Example: iconCount 10 and iconType 4 give iconFrame (10 * 2) / 4 = 5, and
            // iconFrameMax -10 + 5 / 2 = -8 with integer division.
            GameScreen.iconFrame = (GameScreen.iconCount * 2) / GameScreen.iconType;
            GameScreen.iconFrameMax = -GameScreen.iconCount + (GameScreen.iconFrame / 2);
            GameScreen.iconOffset = readArgbColor();
            GameScreen.iconLayer = readArgbColor();
            MathUtil.skip(6);
            // boardRows counts records of four bytes each, which are all skipped.
            GameScreen.boardRows = readUnsignedByte();
            if(GameScreen.boardRows != 0)
            {
                for(int i4 = 0; i4 < GameScreen.boardRows; i4++)
                {
                    MathUtil.skip(4);
                }

            }
            GameScreen.scaleTable[7] = readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            // sceneLast is fixed at 805. It sizes sceneActive and sceneLinks here and every
            // per-scene array in loadSprite6Data, so any scene id marked active below must be
            // under 805.
            GameScreen.sceneLast = 805;
            GameScreen.sceneActive = new boolean[GameScreen.sceneLast];
            GameScreen.sceneLinks = new int[GameScreen.sceneLast];
            // sceneSeed counts records made of a short id, one byte and two colours of three bytes
            // each.
            GameScreen.sceneSeed = MathUtil.readShort();
            if(GameScreen.sceneSeed > 0)
            {
                GameScreen.sceneIds = new int[GameScreen.sceneSeed];
                GameScreen.sceneBuffer = new byte[GameScreen.sceneSeed];
                GameScreen.sceneMatrix = new int[GameScreen.sceneSeed][2];
                for(int idx = 0; idx < GameScreen.sceneSeed; idx++)
                {
                    GameScreen.sceneIds[idx] = MathUtil.readShort();
                    GameScreen.sceneBuffer[idx] = (byte)readUnsignedByte();
                    for(int pair = 0; pair < 2; pair++)
                    {
                        GameScreen.sceneMatrix[idx][pair] = readArgbColor();
                    }
                }

            }
            // Each of the sceneSize records keeps four ints in sceneWidths (two colours and two
            // bytes), at index record * 4 + column; getSceneWidthEntry reads them back that way.
            GameScreen.sceneSize = readUnsignedByte();
            if(GameScreen.sceneSize > 0)
            {
                GameScreen.sceneWidths = new int[GameScreen.sceneSize * 4];
                for(int sIdx = 0; sIdx < GameScreen.sceneSize; sIdx++)
                {
                    GameScreen.sceneWidths[sIdx * 4] = readArgbColor();
                    GameScreen.sceneWidths[sIdx * 4 + 1] = readArgbColor();
                    readArgbColor();
                    readUnsignedByte();
                    GameScreen.sceneWidths[sIdx * 4 + 2] = readUnsignedByte();
                    GameScreen.readShort();
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    readUnsignedByte();
                    GameScreen.sceneWidths[sIdx * 4 + 3] = readUnsignedByte();
                    readUnsignedByte();
                }

            }
            // sceneEnd counts pairs of one byte and one short.
            GameScreen.sceneEnd = MathUtil.readShort();
            if(GameScreen.sceneEnd > 0)
            {
                GameScreen.sceneData = new byte[GameScreen.sceneEnd];
                GameScreen.sceneItems = new short[GameScreen.sceneEnd];
                for(int itemIdx = 0; itemIdx < GameScreen.sceneEnd; itemIdx++)
                {
                    GameScreen.sceneData[itemIdx] = (byte)readUnsignedByte();
                    GameScreen.sceneItems[itemIdx] = (short)MathUtil.readShort();
                }

            }
            GameScreen.wrapWidth = MathUtil.readShort();
            // Example: cellCost 3 and wrapWidth 200 give iconDelay 600.
            GameScreen.iconDelay = GameScreen.cellCost * GameScreen.wrapWidth;
            readUnsignedByte();
            GameScreen.iconTimer = readUnsignedByte();
            GameScreen.objectState = GameScreen.scaleTable[0] = readUnsignedByte();
            readSignMagnitudeByte();
            GameScreen.objectFree = readSignMagnitudeByte();
            GameScreen.objectFirst = readSignMagnitudeByte();
            readSignMagnitudeByte();
            // A stored -1 in these two fields is replaced by 0, so after loading they are never
            // -1.
            if(GameScreen.objectFree == -1)
                GameScreen.objectFree = 0;
            if(GameScreen.objectFirst == -1)
                GameScreen.objectFirst = 0;
            GameScreen.objectIndex = readUnsignedByte();
            // The same value is kept twice, in objectLast and clampedX.
            GameScreen.objectLast = readSignMagnitudeShort();
            GameScreen.clampedX = GameScreen.objectLast;
            readUnsignedByte();
            for(int k1 = 0; k1 < 3; k1++)
                readUnsignedByte();

            // k3 records, each a byte, two shorts and a byte, are read only to keep the cursor
            // aligned.
            int k3 = readUnsignedByte();
            for(int l3 = 0; l3 < k3; l3++)
            {
                readUnsignedByte();
                MathUtil.readShort();
                MathUtil.readShort();
                readUnsignedByte();
            }

            // From here on, wrapWidth is the segment count: each of these arrays has one entry per
            // segment.
            GameScreen.iconPositions = new int[GameScreen.wrapWidth];
            GameScreen.iconVisible = new boolean[GameScreen.wrapWidth];
            GameScreen.bumpTable = new int[GameScreen.wrapWidth];
            GameScreen.iconBytes = new byte[GameScreen.wrapWidth];
            for(int l4 = 0; l4 < GameScreen.wrapWidth; l4++)
            {
                int i1 = MathUtil.readByte();
                // Maps an unsigned reading above 127 to its negative counterpart, so 200 becomes
                // -56. If readByte already returns a signed value, nothing changes.
                if(i1 > 127)
                    i1 -= 256;
                GameScreen.iconPositions[l4] = MathUtil.angleToFixed(i1);
                // The short carries two fields: bits 0 to 6 go to iconBytes (0..127), and bits 7
                // to 11 go to bumpTable.
                int j = MathUtil.readShort();
                // signed 5-bit value in bits 7..11
                int i5 = j >> 7 & 0x1f;
                // Example: j = 0x0F85 gives (j >> 7) & 0x1f = 31, which is above 15 and becomes
                // -1, and j & 0x7f = 5.
                if(i5 > 15)
                    i5 -= 32;
                GameScreen.bumpTable[l4] = MathUtil.angleToFixed(i5);
                GameScreen.iconBytes[l4] = (byte)(j & 0x7f);
            }

            MathUtil.readShort();
            MathUtil.readShort();
            MathUtil.readShort();
            MathUtil.readShort();
            MathUtil.readShort();
            for(int i6 = 0; i6 < GameScreen.wrapWidth; i6++)
                GameScreen.iconVisible[i6] = ((byte)readSignMagnitudeByte()) == 1;

            MathUtil.skip(1);
            // k6 counts values, and each pass reads five of them; k6 = 10 makes two passes.
            int k6 = readSignMagnitudeShort();
            if(k6 > 0)
            {
                int j5 = 0;
                while(j5 < k6)
                {
                    j5++;
                    readSignMagnitudeShort();
                    j5++;
                    readSignMagnitudeShort();
                    j5++;
                    readSignMagnitudeShort();
                    j5++;
                    readSignMagnitudeShort();
                    j5++;
                    readSignMagnitudeShort();
                }

            }
            // j3 ints are skipped one by one.
            int j3 = MathUtil.readShort();
            if(j3 > 0)
            {
                for(int i5 = 0; i5 < j3; i5++)
                {
                    MathUtil.readInt();
                }

            }
            // l5 counts ints read in pairs; l5 = 6 makes three passes and reads six ints.
            int l5 = MathUtil.readShort();
            if(l5 > 0)
            {
                for(int i5 = 0; i5 < l5; i5 += 2)
                {
                    MathUtil.readInt();
                    MathUtil.readInt();
                }

            }
            // Two bytes per segment select rows of sceneWidths: sceneHeights is used when
            // getSceneWidthEntry gets i == 2, and sceneXs otherwise.
            GameScreen.sceneHeights = new int[GameScreen.wrapWidth];
            GameScreen.sceneXs = new int[GameScreen.wrapWidth];
            for(int j7 = 0; j7 < GameScreen.wrapWidth; j7++)
            {
                GameScreen.sceneHeights[j7] = readUnsignedByte();
                GameScreen.sceneXs[j7] = readUnsignedByte();
            }

            // The block of wrapWidth bytes is read only when this short equals the segment count;
            // otherwise only the short itself is consumed.
            if(MathUtil.readShort() == GameScreen.wrapWidth)
            {
                for(int j7 = 0; j7 < GameScreen.wrapWidth; j7++)
                    readUnsignedByte();

            }
            for(int j7 = 0; j7 < GameScreen.wrapWidth; j7++)
            {
                readUnsignedByte();
                readUnsignedByte();
            }

            // Each segment owns iconTimer slots, and the flat index is segment * iconTimer + slot.
            // Example: iconTimer 3 and entry l7 = 7 belong to segment 2, whose slots are 6, 7 and
            // 8.
            int k7 = GameScreen.wrapWidth * GameScreen.iconTimer;
            GameScreen.sceneTiles = new short[k7];
            GameScreen.sceneEdges = new short[k7];
            GameScreen.sceneCosts = new int[k7];
            GameScreen.sceneLimit = 0;
            GameScreen.sceneNodes = new short[(GameScreen.wrapWidth * 2) * 2];
            GameScreen.sceneLayers = new int[k7][][];
            GameScreen.sceneTimes = new long[k7][];
            outer:
            for(int l7 = 0; l7 < GameScreen.wrapWidth * GameScreen.iconTimer; l7++)
            {
                // Each entry starts with an int header. A header of 0 or with top nibble 10 has no
                // payload. Any other header is followed by five payload bytes, which every branch
                // below consumes as 2 + 2 + 1, 4 + 1 or 5.
                int j = MathUtil.readInt();
                int i8 = l7 / GameScreen.iconTimer;
                if(j != 0 && getTopNibble(j) != 10)
                {
                    // Top nibble 1 marks an entry that belongs to one cell level in bits 24 to 27;
                    // entries of other levels fall through to skip(5). Example: 0x12000034 is kept
                    // only when cellLevel is 2, and its low 16 bits give scene 52.
                    if(getTopNibble(j) != 1 || GameScreen.cellLevel == (j >> 24 & 0xf))
                    {
                        // put the entry into the first free slot of its row
                        int k8 = 0;
                        do
                        {
                            // Reaching iconTimer means every slot in the row was taken; the
                            // payload was already skipped on the last slot, so the entry is
                            // dropped.
                            if(k8 >= GameScreen.iconTimer)
                                continue outer;
                            int i9 = i8 * GameScreen.iconTimer + k8;
                            if(GameScreen.sceneCosts[i9] == 0)
                            {
                                GameScreen.sceneCosts[i9] = j;
                                int j9 = getLow16(j);
                                // In game mode 4, headers whose low 16 bits are 487, 488 or 152
                                // are cleared back to 0, so the slot stays free; their four
                                // payload bytes are skipped instead of stored.
                                boolean flag = j9 == 487 || j9 == 488 || j9 == 152;
                                if(GameScreen.gameMode == 4 && flag)
                                {
                                    GameScreen.sceneCosts[i9] = 0;
                                    MathUtil.skip(4);
                                } else
                                {
                                    // The low 16 bits index sceneActive, so they must be below
                                    // sceneLast; a larger id throws, and the catch ends the load
                                    // here.
                                    GameScreen.sceneActive[j9] = true;
                                    GameScreen.sceneTiles[i9] = (short)MathUtil.readShort();
                                    GameScreen.sceneEdges[i9] = (short)MathUtil.readShort();
                                }
                                // This consumes the fifth payload byte, which both branches above
                                // leave unread.
                                MathUtil.skip(1);
                                continue outer;
                            }
                            // The row is full on its last slot, so the whole five-byte payload is
                            // skipped before the loop exits at the top.
                            if(k8 == GameScreen.iconTimer - 1)
                            {
                                MathUtil.skip(5);
                            }
                            k8++;
                        } while(true);
                    }
                    MathUtil.skip(5);
                } else
                if(getTopNibble(j) == 10)
                {
                    // A nibble-10 header takes the first free slot of its row with no payload;
                    // when the row is full, it is dropped.
                    for(int k10 = 0; k10 < GameScreen.iconTimer; k10++)
                    {
                        int i11 = i8 * GameScreen.iconTimer + k10;
                        if(GameScreen.sceneCosts[i11] == 0)
                        {
                            GameScreen.sceneCosts[i11] = j;
                            break;
                        }
                    }

                }
            }

            // One attribute byte and then one colour byte per segment.
            GameScreen.sceneAttr = new byte[GameScreen.wrapWidth];
            for(int m = 0; m < GameScreen.wrapWidth; m++)
            {
                GameScreen.sceneAttr[m] = (byte)readUnsignedByte();
            }

            GameScreen.sceneColors = new byte[GameScreen.wrapWidth];
            for(int m = 0; m < GameScreen.wrapWidth; m++)
            {
                GameScreen.sceneColors[m] = (byte)readUnsignedByte();
            }

            // k4 groups, each a count byte n followed by n * 4 values that are read and discarded.
            int k4 = readUnsignedByte();
            if(k4 > 0)
            {
                for(int i3 = 0; i3 < k4; i3++)
                {
                    int i8 = readUnsignedByte() * 4;
                    for(int j8 = 0; j8 < i8; j8++)
                        readSignMagnitudeShort();

                }

            }
            byte byte3 = 1;
            int j4 = MathUtil.readShort();
            if(j4 > 0)
            {
                if(byte3 != 0)
                {
                    // Each of the j4 records is a short and two bytes.
                    for(int i12 = 0; i12 < j4; i12++)
                    {
                        MathUtil.readShort();
                        readUnsignedByte();
                        readUnsignedByte();
                    }

                } else
                {
                    MathUtil.skip(j4 * 4);
                }
            } else
            {
                int i13 = 0;
            }
            // getCardEntry reads row currentLayer of cardTable, which has 11 columns per layer;
            // columns 9 and 10 are used here.
            GameScreen.lookAngle = getCardEntry(GameScreen.currentLayer, 9);
            GameScreen.objectFlags = getCardEntry(GameScreen.currentLayer, 10);
            GameScreen.objectAngle = readUnsignedByte();
            GameScreen.layerOffset = readSignMagnitudeShort();
            int j6 = readSignMagnitudeShort();
            // j6 counts values, and each pass reads four; the same layout repeats for l6 below.
            if(j6 > 0)
            {
                for(int j13 = 0; j13 < j6; j13 += 4)
                {
                    readSignMagnitudeShort();
                    readSignMagnitudeShort();
                    readSignMagnitudeShort();
                    readSignMagnitudeShort();
                }

            }
            int l6 = readSignMagnitudeShort();
            if(l6 > 0)
            {
                for(int k13 = 0; k13 < l6; k13 += 4)
                {
                    readSignMagnitudeShort();
                    readSignMagnitudeShort();
                    readSignMagnitudeShort();
                    readSignMagnitudeShort();
                }

            }
            // The pack is closed before the last stage, which only uses tables already in memory.
            MathUtil.closePack();
            GameScreen.iconHeight = 13683912;
            GameScreen.iconSpacing = 0xffffff;
            int layer = GameScreen.currentLayer;
            // Merges the frame records that loadSpriteTables stored for this layer and cellLevel,
            // so that method must have run first. Each record is seven ints: field 4 is the
            // segment index, and field 1 is a scene id that gets marked active.
            for(int j9 = 0; j9 < GameScreen.frameMatrix[layer][GameScreen.cellLevel]; j9++)
            {
                int k11 = GameScreen.frameTableB[layer][GameScreen.cellLevel][j9 * 7 + 4];
                int m1 = GameScreen.frameTableB[layer][GameScreen.cellLevel][j9 * 7 + 1];
                GameScreen.sceneActive[m1] = true;
                // Builds a header like a file entry: top nibble 1, the level in bits 24 to 27 and
                // the record index in the low bits. cellLevel 2 and record 5 give 0x12000005.
                int m2 = (0x10000000 | GameScreen.cellLevel << 24) + j9;
                for(int l11 = 0; l11 < GameScreen.iconTimer; l11++)
                {
                    int l12 = k11 * GameScreen.iconTimer + l11;
                    // The record takes the first free slot of its segment; when none is free, it
                    // is not stored, though its scene stays marked active.
                    if(GameScreen.sceneCosts[l12] == 0)
                    {
                        GameScreen.sceneCosts[l12] = m2;
                        break;
                    }
                }

            }

            GameScreen.scaleTable[3] = RaceLogic.getEventTypeValue(GameScreen.currentLayer);
            // Steps 62 and 63 use scaleTable[2] as a sprite index: one sets a cursor on it, and
            // the other sizes overlayImage from it and releases it.
            GameScreen.scaleTable[2] = 69;
        }
        catch(Exception e) { }
    }

    /**
     * Releases the sprite in slot i and clears the slot. An empty slot is left alone, so a second
     * call on the same slot does nothing.
     */
    static void releaseSpriteSlot(int i)
    {
        if(GameScreen.sprites[i] != null)
        {
            GameScreen.sprites[i].release();
            GameScreen.sprites[i] = null;
        }
    }

    /**
     * Paints frame i + j of the sprite at (k, l) on MathUtil.graphics, then asks for that frame's
     * rectangle into GameScreen.buttonCodes. Returns |buttonCodes[0]| + |buttonCodes[2]|; for
     * example -12 and 30 give 42. buttonCodes exists only between steps 59 or 78 and the steps
     * that set it to null, so calls outside that span throw NullPointerException.
     */
    static int drawAndMeasure(Sprite sprite, int i, int j, int k, int l)
    {
        j += i;
        sprite.paintFrame(MathUtil.graphics, j, k, l, 0);
        sprite.getFrameRect(GameScreen.buttonCodes, j, 0, 0, 0);
        return MathUtil.abs(GameScreen.buttonCodes[0]) + MathUtil.abs(GameScreen.buttonCodes[2]);
    }

    /**
     * Looks up text id i and passes the string to GameScreen.logString.
     */
    static void logText(int i)
    {
        GameScreen.logString(MathUtil.getString(i));
    }

    static int randomBetween(int i, int j)
    {
        return MathUtil.random(i, j);
    }

    /**
     * Writes the score total that addScore accumulates in bannerEndMs into text element 5 of stage
     * 39. Nothing is drawn in mode 7, while cameraY is 30, or once the player's dead2 is set.
     */
    static final void showStatusMessage()
    {
        if(GameScreen.gameMode != 7 && GameScreen.cameraY != 30 && !GameScreen.player.dead2)
        {
            GameScreen.textBuffer.setLength(0);
            GameScreen.appendNumber(GameScreen.textBuffer, (int)GameScreen.bannerEndMs);
            GameScreen.drawTextElementAt(GameScreen.textBuffer, 39, 5, 0, 0);
        }
    }

    /**
     * applyOffset adds zero, so this returns cellTypes[i] widened to int, and a negative byte
     * stays negative.
     */
    static int passThrough(int i)
    {
        return applyOffset(GameScreen.cellTypes[i]);
    }

    /**
     * Same layout as readByteField, but the byte is masked to 0..255, so 0xF0 is stored as 240.
     */
    static int readUnsignedByteField(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = (short)(MathUtil.readByte(abyte0, i++) & 0xff);
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    /**
     * Updates RaceScreen effects first, then advances the timer by the same amount.
     */
    static void updateAndAdvance(int i)
    {
        RaceScreen.updateEffects();
        advanceTimer(i);
    }

    /**
     * Finds the row of statTable whose first value equals i, and returns one column of it. The
     * column is chosen by mode j plus offset k: mode 3 uses columns 1 to 3, mode 10 uses 4 to 6,
     * mode 4 uses 7 to 9, mode 9 uses 10 to 12, and mode 6 uses 13 to 15. Example: j = 10 and k =
     * 2 read column 6. Any other mode, or a key with no row, returns -1, and the first matching
     * row wins.
     */
    static int lookupStat(int i, int j, int k)
    {
        int l = -1;
        switch(j)
        {
        case 4: // '\004'
            l = 7 + k;
            break;

        case 10: // '\n'
            l = 4 + k;
            break;

        case 3: // '\003'
            l = 1 + k;
            break;

        case 9: // '\t'
            l = 10 + k;
            break;

        case 6: // '\006'
            l = 13 + k;
            break;
        }
        if(l != -1)
        {
            // rows of 16 values, the first one is the key
            for(int i1 = 0; i1 < GameScreen.statTable.length; i1 += 16)
                if(GameScreen.statTable[i1 + 0] == i)
                    return GameScreen.statTable[i1 + l];

        }
        return -1;
    }

    /**
     * Writes into column 7 of row i + 1, so cellData must have at least i + 2 rows.
     */
    static void setCellValue(int i, int j)
    {
        GameScreen.cellData[i + 1][7] = (short)j;
    }

    /**
     * runFrame checks these three flags: autoPlay enables appendHudMessage, autoSave enables
     * drawProgressHud, and autoScroll enables showStatusMessage.
     */
    static void enableAllFlags()
    {
        GameScreen.autoPlay = true;
        GameScreen.autoSave = true;
        GameScreen.autoScroll = true;
    }

    /**
     * Formats l milliseconds into the buffer according to bit flags in i. Bit 1 adds two-digit
     * minutes. Bit 2 adds seconds, written ":ss" after minutes and as total seconds without them.
     * Exactly one of bits 4, 8 and 16 adds milliseconds, hundredths or tenths, checked in that
     * order. Example: l = 83456 with i = 7 gives "01:23.456" when closedCount is 2, and i = 3
     * gives "01:23". i = 0 appends the raw milliseconds.
     */
    public static void appendTime(StringBuffer stringbuffer, long l, int i)
    {
        int j = (int)(l / 60000L);
        int k = (int)((l % 60000L) / 1000L);
        int i1 = (int)(l / 1000L);
        int j1 = (int)l / 10;
        int k1 = (int)l / 100;
        int l1 = (int)(l % 1000L);
        int i2 = (int)(l % 1000L) / 10;
        int j2 = (int)(l % 1000L) / 100;
        if(i == 0)
        {
            GameScreen.appendNumber(stringbuffer, (int)l);
        } else
        {
            if((i & 1) != 0)
            {
                // Minutes are padded to two digits but not limited: 125 minutes print as "125".
                if(j < 10)
                    stringbuffer.append('0');
                GameScreen.appendNumber(stringbuffer, j);
            }
            if((i & 2) != 0)
            {
                if((i & 1) != 0)
                {
                    stringbuffer.append(':');
                    if(k < 10)
                        stringbuffer.append('0');
                    GameScreen.appendNumber(stringbuffer, k);
                } else
                {
                    // Without bit 1, the seconds are the total, so 83456 ms prints 83.
                    GameScreen.appendNumber(stringbuffer, i1);
                }
            }
            if((i & 4) != 0)
            {
                if((i & 2) != 0)
                {
                    // The decimal separator depends on closedCount: 2 gives '.', 1 gives ',', and
                    // any other value uses the buttonText string that step 30 loads.
                    if(GameScreen.closedCount == 2)
                        stringbuffer.append('.');
                    else
                    if(GameScreen.closedCount == 1)
                        stringbuffer.append(',');
                    else
                        stringbuffer.append(GameScreen.buttonText);
                    // Pads the millisecond part to three digits: 7 becomes "007", and 45 becomes
                    // "045".
                    if(l1 < 10)
                    {
                        stringbuffer.append('0');
                        stringbuffer.append('0');
                    } else
                    if(l1 < 100)
                        stringbuffer.append('0');
                    GameScreen.appendNumber(stringbuffer, l1);
                } else
                {
                    // Without bit 2, the fraction flag prints the whole value in that unit: here
                    // raw milliseconds, below l / 10 and l / 100.
                    GameScreen.appendNumber(stringbuffer, (int)l);
                }
            } else
            if((i & 8) != 0)
            {
                if((i & 2) != 0)
                {
                    if(GameScreen.closedCount == 2)
                        stringbuffer.append('.');
                    else
                    if(GameScreen.closedCount == 1)
                        stringbuffer.append(',');
                    else
                        stringbuffer.append(GameScreen.buttonText);
                    // Hundredths run from 0 to 99 and get one leading zero below 10.
                    if(i2 < 10)
                        stringbuffer.append('0');
                    GameScreen.appendNumber(stringbuffer, i2);
                } else
                {
                    GameScreen.appendNumber(stringbuffer, j1);
                }
            } else
            if((i & 0x10) != 0)
                if((i & 2) != 0)
                {
                    if(GameScreen.closedCount == 2)
                        stringbuffer.append('.');
                    else
                    if(GameScreen.closedCount == 1)
                        stringbuffer.append(',');
                    else
                        stringbuffer.append(GameScreen.buttonText);
                    GameScreen.appendNumber(stringbuffer, j2);
                } else
                {
                    GameScreen.appendNumber(stringbuffer, k1);
                }
        }
    }

    /**
     * Scans the first itemCount2 entries of cellFlags for value i and marks each match by setting
     * bit 31. With flag set, the first match is also deleted by shifting every later entry down
     * one place, and the count drops by one. Example: [5, 7, 9] with i = 7 and flag true becomes
     * [5, 9]. The shift reads cellFlags[j + 1] at the last position, so the array needs at least
     * itemCount2 + 1 entries.
     */
    public static void removeFromQueue(int i, boolean flag)
    {
        boolean flag1 = false;
        for(int j = 0; j < GameScreen.itemCount2; j++)
        {
            if(GameScreen.cellFlags[j] == i)
            {
                GameScreen.cellFlags[j] |= 0x80000000;
                if(flag)
                    flag1 = true;
            }
            if(flag1)
                GameScreen.cellFlags[j] = GameScreen.cellFlags[j + 1];
        }

        if(flag1)
        {
            GameScreen.itemCount2--;
            // Keeps the cursor in range and scrolls so the cursor is the last visible row:
            // visibleCount 5 and cursor 6 set menuPage to 2.
            if(GameScreen.cursor > GameScreen.itemCount2)
                GameScreen.cursor = 0;
            if(GameScreen.cursor > GameScreen.visibleCount - 1)
                GameScreen.menuPage = GameScreen.cursor - (GameScreen.visibleCount - 1);
        }
    }

    /**
     * Example: 0x12340056 gives 0x56, which is 86.
     */
    public static final int getLow16(int i)
    {
        return i & 0xffff;
    }

    /**
     * A real index (above -1) always replaces the current notice and restarts flashTimer at 2000.
     * An index of -1 takes effect only once the previous notice has run out. triggerEvent passes
     * -1 for events with no text id.
     */
    static void setNoticeTimer(int i)
    {
        if(GameScreen.flashTimer <= 0 || i > -1)
        {
            GameScreen.anchorIndex = i;
            GameScreen.flashTimer = 2000;
        }
    }

    /**
     * Same layout as readUnsignedByteField: header, then a byte masked to 0..255 in aword0[5].
     */
    static int readUnsignedByteFieldAlt(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = (short)(MathUtil.readByte(abyte0, i++) & 0xff);
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    // Reads a short stored as sign and 15-bit magnitude.
    static final int readSignMagnitudeShort()
    {
        // The result equals the two's-complement reading of the 16 bits: 0xFFFE gives -2, 0x8000
        // gives -32768, and 0x1234 stays 4660.
        int i = MathUtil.readShort();
        int j;
        if((i & 0x8000) >> 15 == 1)
            j = ((~i & 0x7fff) + 1) * -1;
        else
            j = i & 0x7fff;
        return j;
    }

    /**
     * Returns i unchanged.
     */
    static int applyOffset(int i)
    {
        return i + 0;
    }

    /**
     * Draws a bar whose fill is cursorX percent of the full width read from element 74. cursorX is
     * capped at 100 first. Example: a width of 80 and cursorX 45 give a fill of 36; a fill of 0
     * draws nothing.
     */
    static void drawHeatMeter()
    {
        int i = StageManager.getSpriteValue(39, 74);
        int j = GameScreen.cursorX;
        if(GameScreen.cursorX > 100)
            j = 100;
        j = (i * j) / 100;
        if(j > 0)
        {
            if(GameScreen.gameMode != 6)
            {
                StageManager.clearSpriteState(39, 73);
                // Saves the clip before element 75's value 5 is changed. restoreScriptValue and
                // drawViewport below undo both, and each save must keep its matching restore, or
                // later elements draw with the changed value or clip.
                loadViewportRect();
                StageManager.setValue(39, 75, 5, j);
                setDrawParams(39, 75);
                if(GameScreen.cursorX >= 100)
                {
                    // blink when full
                    if(MathUtil.frameCounter % 10 < 5)
                        StageManager.clearSpriteState(39, 74);
                } else
                {
                    StageManager.clearSpriteState(39, 74);
                }
                StageManager.restoreScriptValue(39, 75, 5);
                drawViewport();
            }
            // Flag 10 of element 76 is true only while the boss car is active and not dead2. It is
            // cleared again after the draw so other users of the element see false. bossActor must
            // exist, which step 65 ensures.
            StageManager.setFlag(39, 76, 10, GameScreen.bossActor.active && !GameScreen.bossActor.dead2);
            StageManager.clearSpriteState(39, 76);
            StageManager.setFlag(39, 76, 10, false);
        }
    }

    /**
     * Copies i into missCount and comboCount and parks hitCount at 100000, above advanceTimer's
     * limit of 400, which stops the timer.
     */
    static void resetTimer(int i)
    {
        GameScreen.missCount = i;
        GameScreen.comboCount = GameScreen.missCount;
        GameScreen.hitCount = 100000;
    }

    /**
     * Maps 0 to 0x10, 1 to 2 and 2 to 0x20; any other index gives 0.
     */
    static final int flagsForIndex(int i)
    {
        int j = 0;
        switch(i)
        {
        case 0: // '\0'
            j |= 0x10;
            break;

        case 1: // '\001'
            j |= 2;
            break;

        case 2: // '\002'
            j |= 0x20;
            break;
        }
        return j;
    }

    static void setFlash(int i, int j)
    {
        GameScreen.flashLevel = j;
        GameScreen.flashColor = i;
    }

    /**
     * Creates one new Car for each unit count that RaceLogic.logModeTrace returns for the mode,
     * plus three ids per car. In mode 3, objectListC is a longer list: its first entries are the
     * same Car objects as actors, and the rest are new. getFixedFive must then be at least the
     * actor count, or the first copy loop overruns the array.
     */
    static void initUnitArrays()
    {
        byte byte0 = 1;
        int i = RaceLogic.logModeTrace(GameScreen.gameMode);
        GameScreen.actors = new Car[i];
        GameScreen.objectListIds = new int[i * 3];
        for(int j = 0; j < i; j++)
            GameScreen.actors[j] = new Car();

        if(GameScreen.gameMode == 3)
        {
            GameScreen.objectListCount = RaceLogic.getFixedFive(GameScreen.gameMode);
            GameScreen.objectListC = new Car[GameScreen.objectListCount];
            for(int k = 0; k < i; k++)
                GameScreen.objectListC[k] = GameScreen.actors[k];

            for(int l = i; l < GameScreen.objectListCount; l++)
                GameScreen.objectListC[l] = new Car();

        }
    }

    /**
     * Creates the sprite through GameScreen.createLayerWithFlags with zero offsets, the three
     * given flags and a fixed true.
     */
    public static Sprite createSprite(int i, int j, boolean flag, boolean flag1, boolean flag2)
    {
        return GameScreen.createLayerWithFlags(i, j, 0, 0, flag, flag1, flag2, true, 0);
    }

    static final int getBits16to23(int i)
    {
        // Example: 0x12AB3456 gives 0xAB, which is 171.
        return i >> 16 & 0xff;
    }

    static final int getTopByte(int i)
    {
        // The mask removes the sign bits that >> copies in: 0xF0000000 gives 240, not -16.
        return i >> 24 & 0xff;
    }

    public static void writeValue(int i, int j)
    {
        StageManager.setScrollWindow(i, j);
    }

    /**
     * Only forwards to RaceScreen.updateAllSprites; step 88 calls it while unloading.
     */
    static void releaseSprites()
    {
        RaceScreen.updateAllSprites();
    }

    /**
     * Adds j to each of the red, green and blue channels, clamps each to 0..255 and returns an
     * opaque colour, dropping the input alpha. Example: 0x80F010 with j = 20 gives red 148, green
     * 255 after clamping and blue 36, so the result is 0xFF94FF24.
     */
    static final int adjustBrightness(int i, int j)
    {
        int k = ((i & 0xff0000) >> 16) + j;
        int l = ((i & 0xff00) >> 8) + j;
        int i1 = (i & 0xff) + j;
        if(k < 0)
            k = 0;
        else
        if(k > 255)
            k = 255;
        if(l < 0)
            l = 0;
        else
        if(l > 255)
            l = 255;
        if(i1 < 0)
            i1 = 0;
        else
        if(i1 > 255)
            i1 = 255;
        // The channels do not overlap, so + works like |.
        return 0xff000000 + (k << 16) + (l << 8) + i1;
    }

    /**
     * Returns true exactly once after a loading queue ends. initLoadingQueue sets newHighScore,
     * runLoadingTick sets challengeMode after the last step, and this call clears newHighScore.
     * Later calls return false until initLoadingQueue runs again.
     */
    public static boolean consumeStartFlag()
    {
        if(GameScreen.newHighScore && GameScreen.challengeMode)
        {
            GameScreen.newHighScore = false;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Draws the result panel header from RaceLogic.getRecordFieldA for the mode, then either one
     * tile (mode 8) or three value rows. alertPending chooses between two element sets: rows 25–27
     * with text 31–33, or rows 22–24 with text 28–30.
     */
    static void drawStatsPanel()
    {
        int i = 39;
        int j = 21;
        StageManager.clearSpriteState(i, j);
        i = RaceLogic.getRecordFieldA(GameScreen.gameMode);
        j = 39;
        int k = 20;
        GameScreen.drawIndexedElement(i, j, k);
        if(GameScreen.gameMode == 8)
        {
            int l = 1144;
            int i1 = 72;
            int j1 = Screen.width >> 1;
            int k1 = LayoutConstants.layout_50;
            k1 += 63;
            int l1 = Screen.width;
            int i2 = -1;
            int j2 = 3;
            GameScreen.drawTile(l, i1, j1, k1, l1, i2, j2);
        } else
        {
            for(int k2 = 0; k2 < 3; k2++)
            {
                if(!GameScreen.alertPending)
                {
                    int l2 = 39;
                    int j3 = 25 + k2;
                    StageManager.clearSpriteState(l2, j3);
                } else
                {
                    int i3 = 39;
                    int k3 = 22 + k2;
                    StageManager.clearSpriteState(i3, k3);
                }
                if(GameScreen.gameMode == 3)
                {
                    GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
                    int l3 = lookupStat(GameScreen.currentLayer, GameScreen.gameMode, k2);
                    // joinStrings replaces every "%s0" in text 1219 with the value: a template
                    // "Beat %s0" with value 3 reads "Beat 3".
                    GameScreen.textBuffer.append(joinStrings(MathUtil.getString(1219), "%s0", (new StringBuffer()).append("").append(l3).toString()));
                } else
                if(GameScreen.gameMode == 4)
                {
                    int i4 = lookupStat(GameScreen.currentLayer, GameScreen.gameMode, k2);
                    GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
                    GameScreen.textBuffer.append(i4);
                } else
                if(GameScreen.gameMode == 10)
                {
                    int j4 = lookupStat(GameScreen.currentLayer, GameScreen.gameMode, k2);
                    GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
                    // Modes 10 and 6 treat the value as milliseconds and show minutes and seconds
                    // (appendTime flags 1 and 2).
                    appendTime(GameScreen.textBuffer, j4, 3);
                } else
                if(GameScreen.gameMode == 9)
                {
                    GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
                    appendStat(GameScreen.textBuffer, GameScreen.currentLayer, 9, k2);
                    GameScreen.textBuffer.append(' ');
                    GameScreen.textBuffer.append(MathUtil.getString(1138));
                } else
                if(GameScreen.gameMode == 6)
                {
                    int k4 = lookupStat(GameScreen.currentLayer, GameScreen.gameMode, k2);
                    GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
                    appendTime(GameScreen.textBuffer, k4, 3);
                }
                if(!GameScreen.alertPending)
                {
                    GameScreen.drawTextElement(GameScreen.textBuffer, 39, 31 + k2);
                } else
                {
                    GameScreen.drawTextElement(GameScreen.textBuffer, 39, 28 + k2);
                }
            }

        }
    }

    /**
     * Restores the clip that loadViewportRect saved; the four fields hold x, y, width and height,
     * in that order.
     */
    static final void drawViewport()
    {
        MathUtil.setClip(GameScreen.itemCount, GameScreen.itemIndex, GameScreen.pageIndex, GameScreen.pageCount);
    }

    /**
     * Releases the twelve sprite slots that step 78 prepares. It also nulls buttonCodes and
     * pathCost, so drawAndMeasure and addScore cannot run again until step 59 or 78 allocates
     * them.
     */
    static void releaseExtraSprites()
    {
        RaceLogic.idleStepB();
        GameScreen.buttonCodes = null;
        GameScreen.pathCost = (int[][])null;
        releaseSpriteSlot(55);
        releaseSpriteSlot(61);
        releaseSpriteSlot(56);
        releaseSpriteSlot(62);
        releaseSpriteSlot(57);
        releaseSpriteSlot(63);
        releaseSpriteSlot(58);
        releaseSpriteSlot(64);
        releaseSpriteSlot(59);
        releaseSpriteSlot(66);
        releaseSpriteSlot(60);
        releaseSpriteSlot(68);
    }

    /**
     * Only the first entry equal to i is replaced; if none matches, nothing changes.
     */
    public static void replaceQueueEntry(int i, int j)
    {
        for(int k = 0; k < GameScreen.itemCount2; k++)
        {
            if(GameScreen.cellFlags[k] != i)
                continue;
            GameScreen.cellFlags[k] = j;
            break;
        }

    }

    static final int convertSpeed(int i)
    {
        // Multiplies by 3.6 in integer math before rounding: 100 becomes 360. Inputs above about
        // 59 million overflow the multiply by 36.
        return MathUtil.roundDisplay((i * 36) / 10);
    }

    /**
     * Runs one loading or unloading action selected by code i and sets its progress label. Every
     * exception propagates to runLoadingTick, which drops it and still advances the queue. An
     * unknown code only sets the label "UNKNOWN!!!".
     */
    public static void runLoadingStep(int i)
    {
        switch(i)
        {
        case 0: // '\0'
            setLoadingLabel("CLOSING PACKAGE");
            // Closes whichever pack an earlier step left open, such as those opened in cases 1, 3
            // and 4.
            MathUtil.closePack();
            break;

        case 1: // '\001'
            setLoadingLabel("OPEN PACK (FONT)");
            MathUtil.openPack("/7");
            // assetPath records the path of the pack that is now open.
            GameScreen.assetPath = "/7";
            break;

        case 3: // '\003'
            setLoadingLabel("OPEN PACK (SPRITE)");
            MathUtil.openPack("/12");
            GameScreen.assetPath = "/12";
            break;

        case 4: // '\004'
            setLoadingLabel("OPEN PACK (GUI SPRITE)");
            MathUtil.openPack("/9");
            GameScreen.assetPath = "/9";
            break;

        case 20: // '\024'
            setLoadingLabel("RELEASING SPRITES (NON-SYSTEM)");
            RaceScreen.resetLocks();
            RaceScreen.processFlags();
            break;

        case 30: // '\036'
        {
            setLoadingLabel("COMMON TEXT");
            // Builds the language pack path from "/" and the engine's pack name for playerCount,
            // then loads string groups 0 to 2 from it before reading texts 3 to 6.
            String s = (new StringBuffer()).append("/").append(GloftASGM.engine.getLanguagePack(GameScreen.playerCount)).toString();
            MathUtil.loadStrings(s, 0);
            MathUtil.loadStrings(s, 1);
            MathUtil.loadStrings(s, 2);
            GameScreen.titleText = MathUtil.getString(3);
            GameScreen.subtitleText = MathUtil.getString(4);
            GameScreen.helpText = MathUtil.getString(5);
            // The separator appendTime, formatTime and appendDecimal may use comes from text 6,
            // except that it becomes a single space when text 3 reads "CN".
            if(GameScreen.titleText.equals("CN"))
                GameScreen.buttonText = " ";
            else
                GameScreen.buttonText = MathUtil.getString(6);
            RaceScreen.setLocaleFlags();
            break;
        }

        case 31: // '\037'
            setLoadingLabel("LOADING_COMMON_FONTS");
            StageManager.initMenu71();
            StageManager.initMenu72();
            StageManager.initMenu73();
            break;

        case 32: // ' '
        {
            setLoadingLabel("CHARACTER MAPPING TABLE");
            // Expects sprites 71 to 73 to exist, which the previous code's StageManager calls are
            // meant to prepare; a missing one throws, and the step is abandoned.
            short aword0[] = (short[])MathUtil.loadData(3);
            GameScreen.sprites[71].setCharMap(aword0);
            short aword1[] = (short[])MathUtil.loadData(4);
            GameScreen.sprites[72].setCharMap(aword1);
            short aword2[] = (short[])MathUtil.loadData(5);
            GameScreen.sprites[73].setCharMap(aword2);
            break;
        }

        case 33: // '!'
            setLoadingLabel("INITIALIZE IGP");
            IgpInitializer.initialize(GloftASGM.instance, MathUtil.canvas, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
            break;

        case 34: // '"'
            setLoadingLabel("READING JAD PARAMS");
            break;

        case 35: // '#'
            setLoadingLabel("PICKING NEXT STATE");
            GameScreen.activeCode = 3;
            break;

        case 36: // '$'
            setLoadingLabel("MATH TABLES");
            MathUtil.loadTables("/1", 0, 1);
            break;

        case 37: // '%'
            setLoadingLabel("INIT GUI");
            MathUtil.openPack("/8");
            // Stage loads read from pack "/8", which stays open until the closePack at the end of
            // this case.
            StageManager.loadStage(4, false);
            StageManager.loadStage(5, false);
            StageManager.loadStage(6, false);
            StageManager.loadStage(7, false);
            StageManager.loadStage(8, false);
            StageManager.loadStage(10, false);
            StageManager.loadStage(9, false);
            StageManager.loadStage(13, false);
            StageManager.loadStage(14, false);
            StageManager.loadStage(15, false);
            StageManager.loadStage(16, false);
            StageManager.loadStage(17, false);
            StageManager.loadStage(18, false);
            StageManager.loadStage(19, false);
            StageManager.loadStage(20, false);
            StageManager.loadStage(21, false);
            StageManager.loadStage(22, false);
            StageManager.loadStage(24, false);
            StageManager.loadStage(25, false);
            StageManager.loadStage(26, false);
            StageManager.loadStage(27, false);
            StageManager.loadStage(29, false);
            StageManager.loadStage(30, false);
            StageManager.loadStage(31, false);
            StageManager.loadStage(32, false);
            StageManager.loadStage(33, false);
            StageManager.loadStage(34, false);
            StageManager.loadStage(35, false);
            StageManager.loadStage(37, false);
            StageManager.loadStage(38, false);
            StageManager.loadStage(44, false);
            StageManager.loadStage(39, false);
            StageManager.loadStage(40, false);
            StageManager.loadStage(41, false);
            StageManager.loadStage(42, false);
            StageManager.loadStage(43, false);
            StageManager.loadStage(45, false);
            StageManager.loadStage(48, false);
            MathUtil.closePack();
            break;

        case 38: // '&'
            setLoadingLabel("READING RMS");
            RaceScreen.loadSaveData();
            break;

        case 39: // '\''
            break;

        case 100: // 'd'
            StageManager.initStageTables();
            MathUtil.openPack("/8");
            StageManager.loadStage(11, false);
            StageManager.loadStage(12, false);
            MathUtil.closePack();
            break;

        case 101: // 'e'
            RaceScreen.saveSlot(10);
            RaceScreen.saveSlot(0);
            break;

        case 41: // ')'
            setLoadingLabel("LOAD GUI SPRITES");
            // Code 41 does all the sprite refresh at once, while codes 110 to 117 split the same
            // work (flag rebuild, then ranges of eight) over separate ticks.
            StageManager.rebuildSpriteFlags();
            StageManager.refreshSpriteRange(0, 54);
            break;

        case 110: // 'n'
            setLoadingLabel("LOAD GUI SPRITES");
            StageManager.rebuildSpriteFlags();
            break;

        case 111: // 'o'
            setLoadingLabel("LOAD GUI SPRITES");
            StageManager.refreshSpriteRange(0, 7);
            break;

        case 112: // 'p'
            setLoadingLabel("LOAD GUI SPRITES");
            StageManager.refreshSpriteRange(8, 15);
            break;

        case 113: // 'q'
            setLoadingLabel("LOAD GUI SPRITES");
            StageManager.refreshSpriteRange(16, 23);
            break;

        case 114: // 'r'
            setLoadingLabel("LOAD GUI SPRITES");
            StageManager.refreshSpriteRange(24, 31);
            break;

        case 115: // 's'
            setLoadingLabel("LOAD GUI SPRITES");
            StageManager.refreshSpriteRange(32, 39);
            break;

        case 116: // 't'
            setLoadingLabel("LOAD GUI SPRITES");
            StageManager.refreshSpriteRange(40, 47);
            break;

        case 117: // 'u'
            setLoadingLabel("LOAD GUI SPRITES");
            StageManager.refreshSpriteRange(48, 54);
            break;

        case 118: // 'v'
            setLoadingLabel("LOAD GUI SPRITES");
            StageManager.refreshSpriteRange(56, 53);
            break;

        case 42: // '*'
            setLoadingLabel("LOADING_INIT_REPUTATION");
            RaceScreen.updateMapState();
            break;

        case 43: // '+'
            setLoadingLabel("LOADING_LOAD_INGAME_LAYERS");
            break;

        case 44: // ','
            setLoadingLabel("LOADING_UNLOAD_INGAME_LAYERS");
            break;

        case 45: // '-'
            setLoadingLabel("LOADING_LOAD_DESIGN_DATA");
            RaceLogic.updateStatistics();
            RaceScreen.initDesignData();
            break;

        case 46: // '.'
            setLoadingLabel("LOADING_LOAD_PREVIEW_CAR_BODY_PARTS");
            RaceLogic.loadAllRacerSprites();
            RaceLogic.initArrays();
            RaceLogic.loadTierImages();
            RaceLogic.initTrackSurface();
            RaceLogic.loadTierSprites();
            break;

        case 48: // '0'
            setLoadingLabel("LOADING_LOAD_GLOBAL_DESIGN_DATA");
            // loadUnitTable, loadGeometry and loadSpriteTables each open and close their own pack.
            // The CityMapUtil record loads that follow all read from pack "/2" before it is
            // closed.
            loadUnitTable();
            loadGeometry();
            loadSpriteTables();
            CityMapUtil.initRecordTables();
            MathUtil.openPack("/2");
            GameScreen.allocArrays();
            CityMapUtil.ensureRecordsLoaded(17, false);
            CityMapUtil.loadThresholds();
            CityMapUtil.ensureRecordsLoaded(15, false);
            for(int i2 = 2; i2 < 9; i2++)
                CityMapUtil.ensureRecordsLoaded(i2, false);

            CityMapUtil.ensureRecordsLoaded(13, false);
            CityMapUtil.ensureRecordsLoaded(16, false);
            CityMapUtil.ensureRecordsLoaded(0, false);
            CityMapUtil.ensureRecordsLoaded(19, false);
            CityMapUtil.ensureRecordsLoaded(20, false);
            CityMapUtil.ensureRecordsLoaded(21, false);
            CityMapUtil.ensureRecordsLoaded(22, false);
            CityMapUtil.ensureRecordsLoaded(23, false);
            for(int j2 = 26; j2 < 36; j2++)
                CityMapUtil.ensureRecordsLoaded(j2, false);

            MathUtil.closePack();
            break;

        case 49: // '1'
            RaceScreen.loadProgress();
            break;

        case 94: // '^'
            setLoadingLabel("LOADING_PRESS_5_TO_CONTINUE");
            // waitForKey decrements textPos when the key is up, so this step runs again on every
            // tick until the key is pressed.
            waitForKey();
            break;

        case 50: // '2'
            setLoadingLabel("LOADING_LOAD_MENU_SOUNDS");
            loadSoundGroup(0);
            break;

        case 51: // '3'
            setLoadingLabel("LOADING_UNLOAD_MENU_SOUNDS");
            unloadSoundGroup(0);
            break;

        case 52: // '4'
            setLoadingLabel("LOADING_LOAD_INGAME_SOUNDS");
            loadSoundGroup(1);
            break;

        case 53: // '5'
            setLoadingLabel("LOADING_UNLOAD_INGAME_SOUNDS");
            unloadSoundGroup(1);
            break;

        case 54: // '6'
            setLoadingLabel("LOADING_LOAD_INGAME_MUSIC");
            loadSoundGroup(2);
            break;

        case 55: // '7'
            setLoadingLabel("LOADING_UNLOAD_INGAME_MUSIC");
            // Clears the active effect first; any failure in stopping or unloading sounds is
            // ignored so that the step still completes.
            GameScreen.activeEffect = -1;
            try
            {
                RaceScreen.stopAllSounds();
                unloadSoundGroup(2);
            }
            catch(Exception exception1) { }
            break;

        case 150: // '\226'
            setLoadingLabel("LOADING_GC --");
            // Sleeps 100 ms after requesting garbage collection before clearing the sprite cache;
            // an interrupted sleep skips the cache clear.
            MathUtil.collectGarbage();
            try
            {
                Thread.sleep(100L);
                Sprite.clearCache();
            }
            catch(Exception exception) { }
            break;

        case 151: // '\227'
            setLoadingLabel("SAVING RMS");
            RaceScreen.saveGameState();
            break;

        case 56: // '8'
            setLoadingLabel("LOADING_UNLOAD_PREVIEW_CAR_BODY_PARTS");
            RaceLogic.loadTierSounds();
            RaceLogic.clearReflectMarks();
            RaceLogic.clearTierArrays();
            break;

        case 57: // '9'
            setLoadingLabel("LOADING_LOAD_START_INGAME");
            RaceLogic.setupRaceByMode();
            break;

        case 58: // ':'
            setLoadingLabel("LOADING_LOAD_INGAME_1");
            // cellRevealed (71 flags) and cellFlagged (208 flags) must exist before steps 64 and
            // 66 mark them and step 76 reads them; step 77 drops cellRevealed again.
            GameScreen.cellRevealed = new boolean[71];
            GameScreen.cellFlagged = new boolean[208];
            break;

        case 59: // ';'
        {
            setLoadingLabel("LOADING_LOAD_INGAME_2");
            GameScreen.sceneSpeeds = new int[7];
            GameScreen.sceneDelays = new int[8];
            GameScreen.sceneTimers = new int[8];
            GameScreen.sceneCounts = new int[8];
            GameScreen.sceneOffsets = new int[7];
            GameScreen.sceneLevels = new int[7];
            GameScreen.sceneScores = new int[7];
            GameScreen.sceneHints = new int[7];
            GameScreen.sceneMarks = new int[8];
            GameScreen.sceneBits = new int[7];
            GameScreen.sceneMasks = new int[8];
            GameScreen.sceneKeys = new int[8];
            GameScreen.sceneTypes = new short[7];
            GameScreen.sceneObjects = new Car[7][10];
            GameScreen.objectHs = new int[8];
            GameScreen.layerWidths = new int[8];
            GameScreen.objectTypes = new int[8];
            GameScreen.objectXs = new int[8];
            GameScreen.objectYs = new int[7];
            GameScreen.objectWs = new int[7];
            GameScreen.buttonCodes = new int[4];
            GameScreen.boardCells = new int[25][3];
            int l1 = 43;
            int j3 = 48 + GameScreen.currentLayer;
            // slotOrder is the frame data of button sprite 43, frame 48 + currentLayer.
            GameScreen.slotOrder = GameScreen.buttonSprites[l1].getFrameData(j3);
            GameScreen.pathCost = new int[8][3];
            // The banner image size comes from values 5 and 6 of element 141 in stage 39.
            GameScreen.bannerImage = Image.createImage(StageManager.getValue(39, 141, 5), StageManager.getValue(39, 141, 6));
            break;
        }

        case 60: // '<'
            setLoadingLabel("LOADING_LOAD_INGAME_3");
            loadLevelData();
            break;

        case 61: // '='
            setLoadingLabel("LOADING_LOAD_INGAME_4");
            // These colours come from scaleTable, which step 60 fills, so step 61 must follow it.
            // overlayY later becomes the fog colour in applyFogColor.
            GameScreen.objectSlot = GameScreen.scaleTable[8];
            GameScreen.objectOwner = GameScreen.scaleTable[9];
            GameScreen.overlayX = GameScreen.scaleTable[10];
            GameScreen.overlayY = GameScreen.scaleTable[12];
            loadSprite6Data();
            break;

        case 62: // '>'
            setLoadingLabel("LOADING_LOAD_INGAME_5");
            GameScreen.isPaused = CityMapUtil.hasCellType6();
            // scaleTable[2] holds the value 69 set by loadLevelData, so this cursor goes to sprite
            // 69.
            RaceScreen.setCursor(GameScreen.scaleTable[2], 0, 0);
            CityMapUtil.unloadScreenImages();
            MathUtil.openPack("/12");
            GameScreen.assetPath = "/12";
            RaceScreen.processFlags();
            MathUtil.closePack();
            CityMapUtil.setupMapView();
            // heightTable, frameImages and iconImages are allocated here for step 63, which frees
            // heightTable again.
            GameScreen.heightTable = new int[1024];
            GameScreen.frameImages = new Image[46];
            GameScreen.iconImages = new Image[46];
            GameScreen.timeLeft = 0;
            CityMapUtil.setViewFromCode(-1);
            break;

        case 63: // '?'
        {
            setLoadingLabel("LOADING_LOAD_INGAME_6");
            int j5 = GameScreen.scaleTable[2];
            // The overlay image takes the size of module 0 of sprite scaleTable[2]. That sprite is
            // released right after renderPreview has drawn into it.
            GameScreen.overlayImage = Image.createImage(GameScreen.sprites[j5].getModuleWidth(0), GameScreen.sprites[j5].getModuleHeight(0));
            int i3 = RaceLogic.getAltRecordFieldA(GameScreen.currentLayer);
            GameScreen.renderPreview(j5, i3, 14);
            releaseSpriteSlot(j5);
            GameScreen.iconCodes = new short[46];
            for(int k3 = 0; k3 < 46; k3++)
                if(GameScreen.frameImages[k3] != null)
                    GameScreen.iconCodes[k3] = (short)(GameScreen.frameImages[k3].getWidth() / GameScreen.iconType);

            GameScreen.heightTable = null;
            break;
        }

        case 64: // '@'
        {
            setLoadingLabel("LOADING_LOAD_INGAME_7");
            GameScreen.player = new Car(0);
            GameScreen.player.entityType = GameScreen.baseValue;
            StageManager.loadCarData(true, GameScreen.rowData[GameScreen.player.entityType][7], GameScreen.player);
            GameScreen.player.frame = GameScreen.cellTypes[GameScreen.player.entityType];
            GameScreen.player.frameB = (byte)GameScreen.player.frame;
            // The helper car exists in every mode except 7, 5 and 6.
            GameScreen.hasHelper = GameScreen.gameMode != 7 && GameScreen.gameMode != 5;
            if(GameScreen.gameMode == 6)
                GameScreen.hasHelper = false;
            if(GameScreen.hasHelper)
            {
                GameScreen.bonusActor = new Car(2);
                GameScreen.bonusActor.bounds = new int[12];
                int l3 = GameScreen.bonusActor.bounds.length;
                // Sets bounds 0 to 4 and 6 to 10 to 60; entries 5 and 11 get 82 and 250 just
                // below.
                for(int j6 = 0; j6 < l3; j6++)
                    if(j6 >= 0 && j6 <= 4)
                        GameScreen.bonusActor.bounds[j6] = 60;
                    else
                    if(j6 >= 6 && j6 <= 10)
                        GameScreen.bonusActor.bounds[j6] = 60;

                GameScreen.bonusActor.bounds[5] = 82;
                GameScreen.bonusActor.bounds[11] = 250;
                GameScreen.bonusActor.active = false;
                markLevelLoaded(9);
            }
            break;
        }

        case 65: // 'A'
        {
            setLoadingLabel("LOADING_LOAD_INGAME_8");
            GameScreen.bossActor = new Car(3);
            StageManager.loadCarData(true, 11, GameScreen.bossActor);
            // Halves the boss car's last bound, for example 300 becomes 150.
            GameScreen.bossActor.bounds[11] >>= 1;
            GameScreen.helperActor = new Car(4);
            GameScreen.helperActor.bounds = new int[12];
            int i6 = GameScreen.helperActor.bounds.length;
            for(int k6 = 0; k6 < i6; k6++)
                GameScreen.helperActor.bounds[k6] = 150;

            // The order matters: setupUnitSlots needs the actors created by initUnitArrays, and
            // backupUnits copies the finished array.
            initUnitArrays();
            setupUnitSlots();
            backupUnits();
            int l6 = 0;
            // With the player's own top speed, abSlotA is the ratio of equal values. In the other
            // case, the limit for cellRow is converted with toKmh. The ratio then scales top speed
            // and both grip values, so a limit of half the top speed halves all three.
            if(GameScreen.gameMode == 1 || !GameScreen.alertPending)
                l6 = GameScreen.player.maxSpeed;
            else
                l6 = GameScreen.toKmh(GameScreen.particleLimits[GameScreen.cellRow]);
            GameScreen.abSlotA = MathUtil.divFixed(l6, GameScreen.player.maxSpeed);
            GameScreen.abSlotB = MathUtil.mulFixed(GameScreen.player.maxSpeed, GameScreen.abSlotA);
            GameScreen.abSlotC = MathUtil.mulFixed(GameScreen.player.gripFront, GameScreen.abSlotA);
            GameScreen.abSlotD = MathUtil.mulFixed(GameScreen.player.grip, GameScreen.abSlotA);
            break;
        }

        case 66: // 'B'
        {
            setLoadingLabel("LOADING_LOAD_INGAME_9");
            markLevelLoaded(1);
            markLevelLoaded(2);
            markLevelLoaded(4);
            markLevelLoaded(65);
            markLevelLoaded(67);
            markLevelLoaded(48);
            MathUtil.openPack("/12");
            GameScreen.assetPath = "/12";
            GameScreen.sprites[5] = GameScreen.createLayer(5, -1, true, true);
            GameScreen.sprites[7] = GameScreen.createLayer(7, -1, true, true);
            GameScreen.sprites[8] = GameScreen.createLayer(8, -1, true, true);
            // All opponent cars fetch their models: the count is logModeTrace - 1 normally, or the
            // whole objectListC in mode 3.
            int i7 = RaceLogic.logModeTrace(GameScreen.gameMode) - 1;
            Car acar[] = GameScreen.actors;
            if(GameScreen.gameMode == 3)
            {
                i7 = GameScreen.objectListCount;
                acar = GameScreen.objectListC;
            }
            for(int k7 = 0; k7 < i7; k7++)
                acar[k7].fetchModel();

            GameScreen.timeLeft = 0;
            // timeLeft is reused as a counter over the 71 revealed flags, creating a sprite for
            // each flagged slot. Slot 9 is created only when it does not exist yet.
            do
            {
                if(GameScreen.timeLeft >= 71)
                    break;
                if(GameScreen.cellRevealed[GameScreen.timeLeft] && (GameScreen.timeLeft != 9 || GameScreen.sprites[GameScreen.timeLeft] == null))
                    GameScreen.sprites[GameScreen.timeLeft] = GameScreen.createLayer(GameScreen.timeLeft, 0, false, false);
                GameScreen.timeLeft++;
            } while(true);
            GameScreen.sprites[33] = GameScreen.createLayer(33, 0, false, false);
            GameScreen.sprites[3] = GameScreen.createLayer(3, -1, true, true);
            if(GameScreen.sprites[16] == null)
                GameScreen.sprites[16] = GameScreen.createLayer(16, 0, false, false);
            GameScreen.sprites[31] = GameScreen.createLayer(31, 0, false, false);
            if(GameScreen.hasHelper)
                ;
            MathUtil.closePack();
            break;
        }

        case 67: // 'C'
        {
            setLoadingLabel("LOADING_LOAD_INGAME_10");
            int k1 = 4;
            // Every palette entry of sprite 4 with nonzero alpha becomes alpha 0xcc with the RGB
            // of iconLayer: iconLayer 0xff336699 gives 0xcc336699. The cache is then rebuilt so
            // the new palette is drawn.
            int ai[] = (int[])GameScreen.sprites[k1].getPaletteData(0);
            // tint every non-transparent palette entry
            for(int i3 = 0; i3 < ai.length; i3++)
                if((ai[i3] & 0xff000000) != 0)
                    ai[i3] = 0xcc000000 | GameScreen.iconLayer & 0xffffff;

            GameScreen.sprites[k1].rebuildCache(0, 0, -1, -1);
            break;
        }

        case 68: // 'D'
            setLoadingLabel("LOADING_LOAD_INGAME_11");
            break;

        case 69: // 'E'
            setLoadingLabel("LOADING_LOAD_INGAME_12");
            MathUtil.openPack("/12");
            GameScreen.sprites[6] = GameScreen.createLayer(6, -1, true, true);
            Car.altSprite = GameScreen.sprites[1];
            GameScreen.sprites[2].cachePalette(0, 3);
            break;

        case 70: // 'F'
            setLoadingLabel("LOADING_LOAD_INGAME_13");
            break;

        case 71: // 'G'
        {
            setLoadingLabel("LOADING_LOAD_INGAME_14");
            // Loads shapes 4, 0 and 9 for every opponent from the sprite that column 4 of its
            // rowData row names; the count follows the same rule as step 66.
            int j7 = RaceLogic.logModeTrace(GameScreen.gameMode) - 1;
            Car acar1[] = GameScreen.actors;
            if(GameScreen.gameMode == 3)
            {
                j7 = GameScreen.objectListCount;
                acar1 = GameScreen.objectListC;
            }
            for(int l7 = 0; l7 < j7; l7++)
            {
                int i5 = GameScreen.rowData[acar1[l7].entityType][4];
                acar1[l7].loadShapeA(GameScreen.sprites[i5], 4);
                acar1[l7].loadShapeA(GameScreen.sprites[i5], 0);
                acar1[l7].loadShapeA(GameScreen.sprites[i5], 9);
            }

            break;
        }

        case 72: // 'H'
            setLoadingLabel("LOADING_LOAD_INGAME_15");
            GameScreen.timeLeft = 0;
            break;

        case 73: // 'I'
        {
            setLoadingLabel("LOADING_LOAD_INGAME_16");
            MathUtil.openPack("/12");
            GameScreen.assetPath = "/12";
            // Column 5 of the player's rowData row names the sprite that gets the player's palette
            // frameB and becomes Car.sharedAnimA; step 89 releases the same slot.
            int k5 = GameScreen.rowData[GameScreen.player.entityType][5];
            GameScreen.player.loadModel();
            RaceScreen.buildShadowImage();
            GameScreen.sprites[k5] = GameScreen.createLayer(k5, 0, false, false);
            GameScreen.sprites[k5].setPalette(GameScreen.player.frameB);
            Car.sharedAnimA = GameScreen.sprites[k5];
            GameScreen.sprites[53] = GameScreen.createLayer(53, 0, false, false);
            for(int k8 = 0; k8 < 12; k8++)
            {
                GameScreen.player.loadShapeA(GameScreen.player.anim, k8);
                GameScreen.player.loadShapeB(Car.sharedAnim, k8);
            }

            Car.setupPlayerSprites();
            MathUtil.closePack();
            break;
        }

        case 74: // 'J'
            setLoadingLabel("LOADING_LOAD_INGAME_17");
            Car.shadowSprite = GameScreen.sprites[4];
            break;

        case 75: // 'K'
            setLoadingLabel("LOADING_LOAD_INGAME_18");
            // Opens pack "/13" and resets timeLeft, which step 76 then uses as its counter, so
            // step 75 must come first.
            GameScreen.timeLeft = 0;
            MathUtil.openPack("/13");
            GameScreen.assetPath = "/13";
            break;

        case 76: // 'L'
            setLoadingLabel("LOADING_LOAD_INGAME_19");
            do
            {
                if(GameScreen.timeLeft >= 208)
                    break;
                if(GameScreen.cellFlagged[GameScreen.timeLeft])
                {
                    loadBannerSprite(GameScreen.timeLeft, false);
                    // These six banner ids are set to loop their first animation.
                    if(GameScreen.timeLeft == 179 || GameScreen.timeLeft == 3 || GameScreen.timeLeft == 181 || GameScreen.timeLeft == 178 || GameScreen.timeLeft == 121 || GameScreen.timeLeft == 189)
                    {
                        GameScreen.bannerSets[GameScreen.timeLeft].setLooping(true);
                        GameScreen.bannerSets[GameScreen.timeLeft].setAnim(0, 0, -1);
                    }
                }
                GameScreen.timeLeft++;
            } while(true);
            MathUtil.closePack();
            break;

        case 77: // 'M'
            setLoadingLabel("LOADING_LOAD_INGAME_20");
            RaceScreen.initEnemies();
            CityMapUtil.initSlotBuffers();
            CityMapUtil.initCameraAngle();
            // Drops cellRevealed, so any later markLevelLoaded call would throw until step 58
            // allocates it again.
            GameScreen.cellRevealed = null;
            resetNavState();
            break;

        case 78: // 'N'
            setLoadingLabel("LOADING_LOAD_MENU_EXTRA_SPRITES");
            GameScreen.timeLeft = 0;
            GameScreen.buttonCodes = new int[4];
            // These cursor calls mark the extra menu sprites; step 79 releases twelve of the same
            // slots through releaseExtraSprites.
            RaceScreen.setCursor(55, 0, 32);
            RaceScreen.setCursor(61, 0, 32);
            RaceScreen.setCursor(56, 0, 32);
            RaceScreen.setCursor(62, 0, 32);
            RaceScreen.setCursor(57, 0, 32);
            RaceScreen.setCursor(63, 0, 32);
            RaceScreen.setCursor(58, 0, 32);
            RaceScreen.setCursor(64, 0, 32);
            RaceScreen.setCursor(59, 0, 32);
            RaceScreen.setCursor(66, 0, 32);
            RaceScreen.setCursor(60, 0, 32);
            RaceScreen.setCursor(68, 0, 32);
            RaceScreen.setCursor(53, 0, 32);
            MathUtil.openPack("/12");
            GameScreen.assetPath = "/12";
            RaceScreen.processFlags();
            MathUtil.closePack();
            break;

        case 79: // 'O'
            setLoadingLabel("LOADING_RELEASE_MENU_EXTRA_SPRITES");
            releaseExtraSprites();
            break;

        case 80: // 'P'
            setLoadingLabel("LOADING_START_GAME_INIT");
            startGameInit();
            break;

        case 81: // 'Q'
            setLoadingLabel("LOADING_INIT_BB");
            GameScreen.createOffscreen(MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
            GameScreen.clearOffscreen(0xff000000);
            break;

        case 82: // 'R'
            setLoadingLabel("LOADING_RELEASE_BB");
            GameScreen.releaseOffscreen();
            break;

        case 83: // 'S'
            setLoadingLabel("LOADING_UNLOAD_INGAME_1");
            // The unload codes 83 to 93 drop what codes 58 to 77 created, mostly by clearing
            // references so the collector can reclaim them.
            GameScreen.scaleTable = null;
            GameScreen.bannerImage = null;
            break;

        case 84: // 'T'
            setLoadingLabel("LOADING_UNLOAD_INGAME_2");
            GameScreen.sceneSpeeds = null;
            GameScreen.sceneDelays = null;
            GameScreen.sceneTimers = null;
            GameScreen.sceneCounts = null;
            GameScreen.sceneLevels = null;
            GameScreen.sceneOffsets = null;
            GameScreen.sceneScores = null;
            GameScreen.sceneHints = null;
            GameScreen.sceneMarks = null;
            GameScreen.sceneBits = null;
            GameScreen.sceneMasks = null;
            GameScreen.sceneKeys = null;
            GameScreen.sceneTypes = null;
            GameScreen.iconVisible = null;
            GameScreen.sceneTiles = null;
            GameScreen.sceneEdges = null;
            GameScreen.objectXs = null;
            break;

        case 85: // 'U'
            setLoadingLabel("LOADING_UNLOAD_INGAME_3");
            GameScreen.sceneObjects = (Car[][])null;
            GameScreen.layerWidths = null;
            GameScreen.objectTypes = null;
            GameScreen.objectHs = null;
            GameScreen.buttonCodes = null;
            GameScreen.boardCells = (int[][])null;
            GameScreen.slotOrder = null;
            GameScreen.iconPositions = null;
            GameScreen.bumpTable = null;
            GameScreen.iconBytes = null;
            GameScreen.sceneHeights = null;
            GameScreen.sceneXs = null;
            break;

        case 86: // 'V'
            setLoadingLabel("LOADING_UNLOAD_INGAME_4");
            CityMapUtil.releaseSprites();
            releaseSpriteSlot(3);
            GameScreen.sprites[3] = null;
            releaseSpriteSlot(4);
            GameScreen.sprites[4] = null;
            releaseSpriteSlot(16);
            GameScreen.sprites[16] = null;
            releaseSpriteSlot(31);
            GameScreen.sprites[31] = null;
            break;

        case 87: // 'W'
            setLoadingLabel("LOADING_UNLOAD_INGAME_5");
            GameScreen.cardImage = null;
            if(GameScreen.cardImages != null)
            {
                // Clears each nested level before dropping the outer array.
                for(int j9 = 0; j9 < GameScreen.cardImages.length; j9++)
                    if(GameScreen.cardImages[j9] != null)
                    {
                        for(int l10 = 0; l10 < GameScreen.cardImages[j9].length; l10++)
                            if(GameScreen.cardImages[j9][l10] != null)
                            {
                                for(int j11 = 0; j11 < GameScreen.cardImages[j9][l10].length; j11++)
                                    GameScreen.cardImages[j9][l10][j11] = null;

                                GameScreen.cardImages[j9][l10] = null;
                            }

                        GameScreen.cardImages[j9] = (Image[][])null;
                    }

                GameScreen.cardImages = (Image[][][])null;
            }
            if(GameScreen.cardLayouts != null)
            {
                for(int i10 = 0; i10 < GameScreen.cardLayouts.length; i10++)
                    if(GameScreen.cardLayouts[i10] != null)
                    {
                        for(int k10 = 0; k10 < GameScreen.cardLayouts[i10].length; k10++)
                            GameScreen.cardLayouts[i10][k10] = null;

                        GameScreen.cardLayouts[i10] = (int[][])null;
                    }

                GameScreen.cardLayouts = (int[][][])null;
            }
            GameScreen.iconCodes = null;
            GameScreen.sceneData = null;
            GameScreen.sceneItems = null;
            GameScreen.sceneCosts = null;
            GameScreen.sceneAttr = null;
            GameScreen.sceneColors = null;
            if(GameScreen.frameImages != null)
            {
                for(int k9 = 0; k9 < GameScreen.frameImages.length; k9++)
                    GameScreen.frameImages[k9] = null;

                GameScreen.frameImages = null;
            }
            if(GameScreen.iconImages != null)
            {
                for(int l9 = 0; l9 < GameScreen.iconImages.length; l9++)
                    GameScreen.iconImages[l9] = null;

                GameScreen.iconImages = null;
            }
            break;

        case 88: // 'X'
            setLoadingLabel("LOADING_UNLOAD_INGAME_6");
            GameScreen.sceneOrder = null;
            GameScreen.sceneRows = (short[][])null;
            GameScreen.sceneFlags = null;
            GameScreen.sceneCube = (short[][][])null;
            GameScreen.sceneBytes = null;
            GameScreen.sceneGrid = (short[][])null;
            if(GameScreen.sceneTilesA != null)
            {
                for(int k11 = 0; k11 < GameScreen.sceneTilesA.length; k11++)
                    if(GameScreen.sceneTilesA[k11] != null)
                    {
                        for(int j12 = 0; j12 < GameScreen.sceneTilesA[k11].length; j12++)
                            GameScreen.sceneTilesA[k11][j12] = null;

                        GameScreen.sceneTilesA[k11] = (short[][])null;
                    }

                GameScreen.sceneTilesA = (short[][][])null;
            }
            releaseSprites();
            GameScreen.sceneIds = null;
            GameScreen.sceneBuffer = null;
            GameScreen.sceneMatrix = (int[][])null;
            GameScreen.sceneActive = null;
            GameScreen.sceneLinks = null;
            break;

        case 89: // 'Y'
        {
            setLoadingLabel("LOADING_UNLOAD_INGAME_7");
            int l5 = GameScreen.rowData[GameScreen.player.entityType][5];
            releaseSpriteSlot(l5);
            GameScreen.sprites[l5] = null;
            Car.sharedAnimA = null;
            Car.altSprite = null;
            Car.shadowSprite = null;
            Car.sharedAnimC = null;
            releaseSpriteSlot(53);
            GameScreen.sprites[53] = null;
            if(GameScreen.player != null)
            {
                GameScreen.player.releaseModels();
                GameScreen.player.clearOffsets();
                GameScreen.player = null;
            }
            break;
        }

        case 90: // 'Z'
            setLoadingLabel("LOADING_UNLOAD_INGAME_8");
            if(GameScreen.actors != null)
            {
                for(int i11 = 0; i11 < GameScreen.actors.length; i11++)
                    if(GameScreen.actors[i11] != null)
                    {
                        GameScreen.actors[i11].releaseAllModels();
                        GameScreen.actors[i11].clearOffsets();
                        GameScreen.actors[i11] = null;
                    }

                // The id list is dropped together with the cars.
                GameScreen.objectListIds = null;
            }
            // objectListB holds the same Car objects as actors, as backupUnits copied them, so
            // here only the offsets are cleared.
            if(GameScreen.objectListB != null)
            {
                for(int j11 = 0; j11 < GameScreen.objectListB.length; j11++)
                    if(GameScreen.objectListB[j11] != null)
                    {
                        GameScreen.objectListB[j11].clearOffsets();
                        GameScreen.objectListB[j11] = null;
                    }

            }
            break;

        case 91: // '['
            setLoadingLabel("LOADING_UNLOAD_INGAME_9");
            if(GameScreen.hasHelper && GameScreen.bonusActor != null)
            {
                GameScreen.bonusActor.clearOffsets();
                GameScreen.bonusActor = null;
            }
            if(GameScreen.helperActor != null)
            {
                GameScreen.helperActor.clearOffsets();
                GameScreen.helperActor = null;
            }
            if(GameScreen.bossActor != null)
            {
                GameScreen.bossActor.clearOffsets();
                GameScreen.bossActor = null;
            }
            break;

        case 92: // '\\'
            setLoadingLabel("LOADING_UNLOAD_INGAME_10");
            for(int j10 = 0; j10 < 208; j10++)
                releaseBanner(j10);

            break;

        case 93: // ']'
            setLoadingLabel("LOADING_UNLOAD_INGAME_11");
            CityMapUtil.clearSlots();
            clearNavigation();
            break;

        default:
            setLoadingLabel("UNKNOWN!!!");
            break;
        }
    }

    static void returnToMenu()
    {
        // With alertPending set and text mode off, remembers cameraY and starts transition 23. In
        // text mode, it starts transition 5 and leaves text mode. Without alertPending, it always
        // starts transition 5.
        if(GameScreen.alertPending)
            if(!GameScreen.isTextMode)
            {
                GameScreen.lastDrawIndex = GameScreen.cameraY;
                StageManager.setTransition(23);
            } else
            {
                StageManager.setTransition(5);
                GameScreen.isTextMode = false;
            }
        else
            StageManager.setTransition(5);
    }

    /**
     * Shows the message started by startNavTimer: boardCols is the element index and boardWidth
     * the remaining time. Each frame subtracts frameDelta, and -1 in boardCols means no message.
     * Example: 1000 with a frameDelta of 50 lasts 20 frames. While cameraY is 30, the time does
     * not run down.
     */
    static void tickMessage()
    {
        if(GameScreen.boardCols == -1)
            return;
        if(GameScreen.cameraY == 30)
            return;
        if(GameScreen.boardWidth > 0)
        {
            StageManager.clearSpriteState(39, 138);
            GameScreen.drawIndexedElementAt(GameScreen.boardCols, 39, 139, 0, 0);
            GameScreen.boardWidth -= GameScreen.frameDelta;
        } else
        {
            GameScreen.boardCols = -1;
        }
    }

    /**
     * Fills a black band at the top as tall as hintIndex. Only when it is fully open at 40 does it
     * draw the notice that setNoticeTimer chose.
     */
    static void drawOverlay()
    {
        if(GameScreen.hintIndex > 0)
        {
            MathUtil.setColor(0);
            MathUtil.fillRect(0, 0, Screen.width, GameScreen.hintIndex);
            if(GameScreen.hintIndex == 40 && GameScreen.anchorIndex != -1)
                RaceScreen.drawPolygonRecord(GameScreen.anchorIndex, 72, Screen.width >> 1, 20, 3);
        }
    }

    /**
     * Copies references, not Car objects; restoreActors copies them back, which needs actors to
     * keep its length in between.
     */
    static void backupUnits()
    {
        GameScreen.objectListB = new Car[GameScreen.actors.length];
        for(int i = 0; i < GameScreen.actors.length; i++)
            GameScreen.objectListB[i] = GameScreen.actors[i];

    }

    static void waitForKey()
    {
        if(RaceScreen.isKeyDown(GameScreen.KEYS_CONFIRM))
        {
            // The key was pressed: requests entry 10 and pauses 300 ms before the queue moves on.
            GameScreen.requestEntry(10, true);
            try
            {
                Thread.sleep(300L);
            }
            catch(Exception exception) { }
        } else
        {
            // repeat this loading step until the key is pressed
            GameScreen.textPos--;
            GameScreen.needsRedraw2 = true;
        }
    }

    /**
     * Subtracts only while flashLevel is at least 0, so it can go below zero once and then stops:
     * 3 with i = 5 ends at -2.
     */
    static final void decrementFlash(int i)
    {
        if(GameScreen.flashLevel >= 0)
            GameScreen.flashLevel -= i;
    }

    /**
     * Awards points for event i through addScore. The arguments are: points, amount added to
     * cursorX, progress for CityMapUtil, the pathCost row that sums points, the row whose count
     * goes up (-1 for none), and whether to show a popup. j is the text id of the notice, and
     * events that set none pass -1. Events with no case, such as 7 to 11, only clamp cursorX and
     * pass -1.
     */
    static void triggerEvent(int i)
    {
        int j = -1;
        switch(i)
        {
        default:
            break;

        case 22: // '\026'
            addScore(false, 50, 2, 0, 2, 2, true);
            break;

        case 21: // '\025'
            CityMapUtil.addBonus();
            addScore(false, 100, 0, 0, 7, 7, true);
            break;

        case 3: // '\003'
            // Scores only while the player's speed is above Camera.cam_65.
            if(GameScreen.player.speed > Camera.cam_65)
                addScore(false, 50, 2, Config2.cfg2_10, 2, 2, true);
            break;

        case 17: // '\021'
            addScore(false, 50, 2, 0, 2, 2, true);
            break;

        case 18: // '\022'
            CityMapUtil.addStunt();
            addScore(false, 200, 2, 0, 3, 3, true);
            break;

        case 14: // '\016'
            CityMapUtil.addTakedown();
            addScore(false, 200, 20, Config2.cfg2_5, 1, 1, true);
            j = 1123;
            break;

        case 15: // '\017'
            CityMapUtil.addTakedown();
            addScore(false, 200, 20, Config2.cfg2_6, 1, 1, true);
            j = 1130;
            break;

        case 13: // '\r'
            CityMapUtil.addTakedown();
            addScore(false, 200, 15, Config2.cfg2_7, 1, 1, true);
            j = 1129;
            break;

        case 16: // '\020'
            // Setting dirty makes the next popup show 400 instead of the points. The second
            // addScore has its popup flag false, so only one popup appears.
            GameScreen.dirty = true;
            addScore(false, 200, 10, Config2.cfg2_8, 1, 1, true);
            addScore(false, 100, 0, 0, 6, 6, false);
            j = 1128;
            break;

        case 2: // '\002'
            addScore(true, 0, 1, Config2.cfg2_12, 0, -1, false);
            break;

        case 4: // '\004'
            addScore(false, GameScreen.spawnTimer, 1, 0, 5, 5, true);
            break;

        case 20: // '\024'
            addScore(false, 100, 5, Config2.cfg2_9, 6, 6, false);
            break;

        case 19: // '\023'
            CityMapUtil.setBonusValue(GameScreen.bonusC);
            // Example: bonusA 20000 gives 20000 * 15 / 1000 = 300 points.
            addScore(false, (GameScreen.bonusA * 15) / 1000, 0, 0, 4, 4, true);
            break;
        }
        // cursorX is capped at 100, the level that drawHeatMeter, updateHealth and drawStatsPanel
        // treat as full.
        if(GameScreen.cursorX > 100)
            GameScreen.cursorX = 100;
        setNoticeTimer(j);
    }

    static void doNothing()
    {
    }

    /**
     * Unloads the same sound ids that loadSoundGroup prepares for groups 2 and 1.
     */
    static void unloadSoundGroup(int i)
    {
        if(i == 2)
        {
            SoundManager.unload(7);
            SoundManager.unload(6);
            for(int j = 1; j <= 5; j++)
                SoundManager.unload(j);
        }
        if(i == 1)
        {
            SoundManager.unload(8);
            SoundManager.unload(9);
            SoundManager.unload(10);
            SoundManager.unload(11);
            SoundManager.unload(12);
            SoundManager.unload(13);
            SoundManager.unload(14);
            SoundManager.unload(15);
            SoundManager.unload(17);
            SoundManager.unload(18);
            SoundManager.unload(19);
            SoundManager.unload(20);
            SoundManager.unload(21);
            SoundManager.unload(22);
            SoundManager.unload(23);
            SoundManager.unload(24);
            SoundManager.unload(30);
            SoundManager.unload(28);
            SoundManager.unload(29);
            SoundManager.unload(27);
            SoundManager.unload(31);
            SoundManager.unload(32);
            SoundManager.unload(25);
            SoundManager.unload(26);
        }
    }

    /**
     * Reads one entry per car row from pack "/3". fileTable and dataTable each start with a 0
     * entry followed by the stored shorts, so an array of count k has length k + 1.
     */
    static final void loadUnitTable()
    {
        MathUtil.openPack("/3");
        GameScreen.carStats = new int[GameScreen.rowCount][4];
        GameScreen.fileTable = new int[GameScreen.rowCount][];
        GameScreen.dataTable = new int[GameScreen.rowCount][];
        for(int j = 0; j < GameScreen.rowCount; j++)
        {
            MathUtil.openEntry(j);
            MathUtil.readShort();
            GameScreen.carStats[j][3] = MathUtil.readShort();
            GameScreen.carStats[j][1] = MathUtil.readShort();
            int k = readUnsignedByte();
            GameScreen.fileTable[j] = new int[k + 1];
            GameScreen.fileTable[j][0] = 0;
            for(int l = 0; l < k; l++)
                GameScreen.fileTable[j][l + 1] = MathUtil.readShort();

            k = readUnsignedByte();
            GameScreen.dataTable[j] = new int[k + 1];
            GameScreen.dataTable[j][0] = 0;
            for(int i1 = 0; i1 < k; i1++)
                GameScreen.dataTable[j][i1 + 1] = MathUtil.readShort();

            MathUtil.readShort();
            MathUtil.readShort();
            MathUtil.readShort();
            MathUtil.readShort();
            // The stored byte maps as byte * 40 - 10: 3 gives 110, and 0 gives -10.
            GameScreen.carStats[j][2] = readUnsignedByte() * 40 - 10;
        }

        MathUtil.closePack();
    }

    static void restoreActors()
    {
        for(int i = 0; i < GameScreen.actors.length; i++)
            GameScreen.actors[i] = GameScreen.objectListB[i];

    }

    /**
     * anchorIndex -1 stops drawOverlay from drawing a notice, and a zero flashTimer lets the next
     * setNoticeTimer(-1) take effect.
     */
    static void clearNavigation()
    {
        GameScreen.anchorIndex = -1;
        GameScreen.flashTimer = 0;
    }

    // Interpolates from i towards j by the clamped fixed-point factor k.
    static final int clampLerp(int i, int j, int k)
    {
        // k is held between 0 and MathUtil.fixedOne.
        k = k >= 0 ? k <= MathUtil.fixedOne ? k : MathUtil.fixedOne : 0;
        // j -= i turns j into the distance from i to j before it is scaled by k.
        return i + MathUtil.mulFixed(k, j -= i);
    }

    /**
     * Reads a header, then one short into aword0[5]; the returned offset is two past the header.
     */
    static int readShortField(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = MathUtil.readShort(abyte0, i);
        i += 2;
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    /**
     * Draws and updates one frame of the race HUD in a fixed order. It first updates the fade
     * bars, slot labels and the speed effect sprite, then the level-end bands, the mode HUD, the
     * message, results, status, reward events, overlays, HUD text, scroll, progress bar and stats
     * panel.
     */
    static final void runFrame()
    {
        updateFade();
        CityMapUtil.drawSlotLabels(MathUtil.graphics);
        // Sprite 8 is painted at high speed (at least toKmh(210) or phase above 3) unless
        // boardDirty is set, or while the player is dazed with boostPhase 2 or -2.
        if((GameScreen.player.speed >= GameScreen.toKmh(210) || GameScreen.player.phase > 3) && !GameScreen.boardDirty
                || GameScreen.player != null && GameScreen.player.dazeTimer > 0 && (GameScreen.player.boostPhase == 2 || GameScreen.player.boostPhase == -2))
            GameScreen.sprites[8].paintAnimFrame(GameScreen.graphics, 0, GameScreen.lineSpacing, GameScreen.columnSpacing, 0, 0);
        // i is a mask of HUD parts that appendHudMessage checks against 0x60. At level end, 0x40
        // is added and both screen bands are filled with colours from loadLevelData.
        int i = 63;
        // Bit 0x20 is set again every frame, and appendHudMessage clears it after drawing, so its
        // text is drawn at most once per frame.
        GameScreen.flags |= 0x20;
        GameScreen.flags |= 8;
        if(GameScreen.levelDone)
        {
            i |= 0x40;
            MathUtil.setColor(GameScreen.objectSlot);
            MathUtil.fillRect(0, 0, GameScreen.viewWidth, GameScreen.viewTop);
            MathUtil.setColor(GameScreen.iconOffset);
            MathUtil.fillRect(0, GameScreen.sceneIndex, GameScreen.viewWidth, GameScreen.screenHeight - GameScreen.sceneIndex);
            GameScreen.flags |= 0xffffffff;
        }
        // The mode HUD is hidden while cameraY is 30 and while the top band is open, except in
        // mode 7.
        if(GameScreen.cameraY != 30 && (GameScreen.hintIndex <= 0 || GameScreen.gameMode == 7))
            RaceLogic.drawModeHud();
        if(!GameScreen.boardDirty && GameScreen.gameMode != 7)
            tickMessage();
        if(GameScreen.resultTimer > 0)
        {
            // The result display runs down by frameDelta each frame while resultTimer is positive.
            GameScreen.resultTimer -= GameScreen.frameDelta;
            RaceScreen.drawResult();
        }
        if(GameScreen.autoScroll)
            showStatusMessage();
        if(GameScreen.cameraY != 30)
            CityMapUtil.queueRewardEvents();
        updateHud();
        // The HUD text and progress bar are hidden while the top band is open.
        if(GameScreen.autoPlay && GameScreen.hintIndex <= 0)
            appendHudMessage(i);
        updateScroll();
        if(GameScreen.autoSave && GameScreen.hintIndex <= 0)
            drawProgressHud();
        if(GameScreen.player.phase == 1)
            drawStatsPanel();
    }

    /**
     * Caps each channel at 255 and packs it as 0xRRGGBB. packRgb(300, 128, 0) gives 0xFF8000.
     * There is no lower cap, so a negative channel sets the higher bits: packRgb(0, 0, -1) gives
     * -1.
     */
    public static final int packRgb(int i, int j, int k)
    {
        if(i > 255)
            i = 255;
        if(j > 255)
            j = 255;
        if(k > 255)
            k = 255;
        return i << 16 | j << 8 | k;
    }

    /**
     * Releases banner sprite i and clears its slot; an empty slot is left alone.
     */
    static void releaseBanner(int i)
    {
        if(GameScreen.bannerSets[i] != null)
        {
            GameScreen.bannerSets[i].release();
            GameScreen.bannerSets[i] = null;
        }
    }

    static final int readUnsignedByte()
    {
        // Masks to 0..255 whatever sign readByte returns.
        return MathUtil.readByte() & 0xff;
    }

    /**
     * Replaces every occurrence of s1 in s with s2 by splitting at s1 and joining with s2.
     * "a%s0b%s0" with s1 "%s0" and s2 "7" gives "a7b7", and a string without s1 comes back
     * unchanged. s1 must not be empty, for the reason given at splitString.
     */
    public static String joinStrings(String s, String s1, String s2)
    {
        Vector vector = splitString(s, s1);
        StringBuffer stringbuffer = new StringBuffer();
        for(int i = 0; i < vector.size(); i++)
        {
            stringbuffer.append(vector.elementAt(i));
            if(i != vector.size() - 1)
                stringbuffer.append(s2);
        }

        return stringbuffer.toString();
    }

    /**
     * Clamps cursorCol to 0..colIndex. Once focusRow, which collects frameDelta, is past 400,
     * focusCol eases toward cursorCol by interpolateScaled and snaps to it when the gap falls
     * below cfg2_29. A positive blockTimer snaps it at once.
     */
    static void updateScroll()
    {
        if(GameScreen.cursorCol < 0)
            GameScreen.cursorCol = 0;
        if(GameScreen.cursorCol > GameScreen.colIndex)
            GameScreen.cursorCol = GameScreen.colIndex;
        GameScreen.focusRow += GameScreen.frameDelta;
        if(GameScreen.focusCol != GameScreen.cursorCol && GameScreen.focusRow > 400)
        {
            GameScreen.focusCol = GameScreen.interpolateScaled(GameScreen.focusCol, GameScreen.cursorCol, Config2.cfg2_28);
            if(MathUtil.abs(GameScreen.focusCol - GameScreen.cursorCol) < Config2.cfg2_29)
                GameScreen.focusCol = GameScreen.cursorCol;
        }
        if(GameScreen.player.blockTimer > 0)
            GameScreen.focusCol = GameScreen.cursorCol;
    }

    /**
     * Divides by two less than the queue length, so the value reaches 100 two steps early and is
     * capped there. Example: 22 codes at position 10 give 1000 / 20 = 50. A queue of exactly two
     * codes would divide by zero.
     */
    public static int getProgressPercent()
    {
        int i = 0;
        i = 100 * GameScreen.textPos / (GameScreen.bonusScore - 2);
        if(i > 100)
            i = 100;
        return i;
    }

    /**
     * Reads entry 10 of pack "/3": four groups, each a count byte and then that many records of
     * eight shorts. The shorts are stored in the order of columns 0, 1, 2, 4, 7, 3, 6 and 5 rather
     * than in read order. The (short) cast sign-extends, so 0xFFFF is stored as -1.
     */
    static final void loadGeometry()
    {
        MathUtil.openPack("/3");
        MathUtil.openEntry(10);
        GameScreen.carModifiers = new int[4][][];
        for(int j = 0; j < 4; j++)
        {
            int i = readUnsignedByte();
            GameScreen.carModifiers[j] = new int[i][8];
            for(int k = 0; k < i; k++)
            {
                GameScreen.carModifiers[j][k][0] = (short)MathUtil.readShort();
                GameScreen.carModifiers[j][k][1] = (short)MathUtil.readShort();
                GameScreen.carModifiers[j][k][2] = (short)MathUtil.readShort();
                GameScreen.carModifiers[j][k][4] = (short)MathUtil.readShort();
                GameScreen.carModifiers[j][k][7] = (short)MathUtil.readShort();
                GameScreen.carModifiers[j][k][3] = (short)MathUtil.readShort();
                GameScreen.carModifiers[j][k][6] = (short)MathUtil.readShort();
                GameScreen.carModifiers[j][k][5] = (short)MathUtil.readShort();
            }

        }

        MathUtil.closePack();
    }

    /**
     * Resets the queue position, timing and labels for the code array already in activeCodes,
     * whose length becomes bonusScore. The label is picked by reference equality with the known
     * layout arrays, so a copy with the same contents gets "UNLISTED LOADING TYPE!".
     */
    public static void initLoadingQueue()
    {
        GameScreen.challengeMode = false;
        GameScreen.newHighScore = true;
        GameScreen.textPos = 0;
        GameScreen.bonusScore = GameScreen.activeCodes.length;
        GameScreen.startTimeMs = 0L;
        GameScreen.errorText = "";
        GameScreen.playerName = "";
        if(GameScreen.activeCodes == GameScreen.LAYOUT_PLAIN)
            GameScreen.statusText = "MENU";
        else
        if(GameScreen.activeCodes == GameScreen.LAYOUT_GRID)
            GameScreen.statusText = "LOADING_RELEASE_MENU";
        else
        if(GameScreen.activeCodes == GameScreen.keyMapPrimary)
            GameScreen.statusText = "STUDIO LOGO";
        else
        if(GameScreen.activeCodes == GameScreen.LAYOUT_LIST)
            GameScreen.statusText = "LOADING UNLOAD GAME";
        else
            GameScreen.statusText = "UNLISTED LOADING TYPE!";
    }

    static void doNothingInt(int i)
    {
    }

    /**
     * Adds points i to the running total bannerEndMs and to column 1 of pathCost row l. It adds j
     * to cursorX except in mode 7, advances CityMapUtil progress by k and counts one event in
     * column 2 of row i1. pathCost is int[8][3] from step 59, so l and i1 must be 0..7, and i1 =
     * -1 skips the count.
     */
    static void addScore(boolean flag, int i, int j, int k, int l, int i1, boolean flag1)
    {
        int j1 = i;
        if(GameScreen.gameMode != 7)
            GameScreen.cursorX += j;
        CityMapUtil.advanceProgress(k);
        boolean flag2 = false;
        GameScreen.bannerEndMs += j1;
        if(j1 > 0 && flag2)
            GameScreen.bannerEndMs += j1;
        if(j1 < 0 && flag2)
            flag2 = false;
        // Zero points never show a popup.
        if(j1 == 0 && flag1)
            flag1 = false;
        if(flag1)
        {
            if(GameScreen.dirty)
            {
                GameScreen.dirty = false;
                CityMapUtil.showSignedValue(400, flag2);
            } else
            {
                CityMapUtil.showSignedValue(j1, flag2);
            }
        }
        GameScreen.pathCost[l][1] += j1;
        if(i1 >= 0)
            GameScreen.pathCost[i1][2]++;
    }

    /**
     * Runs one queue step per call. While abCubeLevel is positive, the call only counts it down by
     * frameDelta. errorText gets the prefix "Step [n/m] - ", which setLoadingLabel puts in front
     * of each label. Once textPos reaches bonusScore, challengeMode is set and the position no
     * longer moves. startTimeMs sums the milliseconds spent inside steps.
     */
    public static void runLoadingTick()
    {
        if(GameScreen.abCubeLevel > 0)
        {
            GameScreen.abCubeLevel -= MathUtil.frameDelta;
            return;
        }
        if(GameScreen.textPos == 0)
            ;
        GameScreen.elapsedMs = System.currentTimeMillis();
        GameScreen.errorText = (new StringBuffer()).append("Step [").append(GameScreen.textPos).append("/").append(GameScreen.bonusScore).append("] - ").toString();
        try
        {
            runLoadingStep(GameScreen.activeCodes[GameScreen.textPos]);
        }
        catch(Exception exception) { }
        if(!GameScreen.challengeMode)
        {
            GameScreen.textPos++;
            GameScreen.elapsedMs = System.currentTimeMillis() - GameScreen.elapsedMs;
            GameScreen.startTimeMs += GameScreen.elapsedMs;
            if(GameScreen.textPos >= GameScreen.bonusScore)
                GameScreen.challengeMode = true;
        }
    }

    static void setCameraState()
    {
        GameScreen.markerSize = Camera.markerStart;
        GameScreen.markerMax = 3;
    }

    /**
     * Runs the heat rules per frame with i elapsed milliseconds. spawnCount holds last frame's
     * cursorX, so crossing 70 upward spawns a helper once when the boss is inactive. At 100 and
     * above, outside mode 3, extra harrows are added every Camera.cam_2 ms, and an inactive boss
     * is replaced after Camera.cam_80 ms of idle time. Mode 6 only ticks its timers.
     */
    static void updateHealth(int i)
    {
        if(GameScreen.boardDirty)
            return;
        if(GameScreen.gameMode == 0 || GameScreen.gameMode == 5 || GameScreen.gameMode == 1 || GameScreen.gameMode == 3 || GameScreen.gameMode == 2 || GameScreen.gameMode == 9 || GameScreen.gameMode == 7)
        {
            // If cursorX fell since last frame, the stored value follows it down, so a later rise
            // past 70 counts as a new crossing.
            if(GameScreen.spawnCount > GameScreen.cursorX)
                GameScreen.spawnCount = GameScreen.cursorX;
            int j = 100;
            if(GameScreen.cursorX >= 70 && GameScreen.spawnCount < 70)
            {
                if(!GameScreen.bossActor.active)
                    Car.spawnHelper();
            } else
            if(GameScreen.cursorX < 70 && GameScreen.spawnCount < 70)
            {
                GameScreen.bossActor.avoidTimer = Tuning.timeAj;
                GameScreen.bossActor.aiState = 3;
            }
            if(GameScreen.cursorX >= j && GameScreen.spawnCount < j || GameScreen.cursorX >= j || GameScreen.spawnCount < j)
                ;
            if(GameScreen.cursorX >= 100 && GameScreen.gameMode != 3)
            {
                if(GameScreen.animTimer >= Camera.cam_2)
                {
                    // A harrow is added only while the player has laps left or has not yet reached
                    // the segment that Car.defaultTopSpeed subtracts from the track end.
                    if(GameScreen.player.lap < GameScreen.cellCost || GameScreen.player.segment <= GameScreen.wrapWidth - Car.defaultTopSpeed())
                    {
                        Car.addHarrow();
                        GameScreen.animTimer = 0;
                    }
                } else
                {
                    GameScreen.animTimer += i;
                }
            } else
            if(GameScreen.cursorX < 100 && GameScreen.spawnCount < 100 && GameScreen.helperActor.active && GameScreen.helperActor.distanceTo(GameScreen.player) > 7168)
                GameScreen.helperActor.active = false;
            if(GameScreen.cursorX >= 100)
                if(GameScreen.bossActor.active)
                    GameScreen.idleTimer = 0;
                else
                if(GameScreen.idleTimer >= Camera.cam_80)
                {
                    Car.spawnHelper();
                    GameScreen.idleTimer = 0;
                } else
                {
                    GameScreen.idleTimer += i;
                }
            GameScreen.spawnCount = GameScreen.cursorX;
        } else
        if(GameScreen.gameMode != 8 && GameScreen.gameMode == 6)
            GameScreen.tickTimers(i);
    }

    /**
     * Moves the background position between Hud2.hud_26 and hud_28 according to where the speed
     * sits between the current step speedSteps[laps - 1] and the next one. For example, steps 100
     * and 200 with speed 150 and a range of 40 give 20. laps below 1 count as 1, so speedSteps
     * needs at least two entries, and two equal neighbouring steps would divide by zero.
     */
    static void updateCameraPosition(int i)
    {
        GameScreen.bgPos = Hud2.hud_26;
        int j = GameScreen.player.laps;
        if(j < 1)
            j = 1;
        int k = GameScreen.player.speedSteps[j - 1];
        int l = GameScreen.player.speedSteps[j];
        // Above the first step, the lower bound moves halfway down to the step before it: steps
        // 60, 100 and 200 with laps 2 give 100 - 20 = 80.
        if(j > 1)
            k -= (k - GameScreen.player.speedSteps[j - 2]) / 2;
        int i1 = ((GameScreen.player.speed - k) * (Hud2.hud_28 - Hud2.hud_26)) / (l - k);
        if(i1 > Hud2.hud_28 - Hud2.hud_26)
            i1 = Hud2.hud_28 - Hud2.hud_26;
        else
        if(i1 < 0)
            i1 = 0;
        GameScreen.bgPos += i1;
        // Smooths toward the new value from last frame's sceneCount, with weight 5 * i; sceneCount
        // stores the result for the next frame.
        GameScreen.bgPos = clampLerp(GameScreen.sceneCount, GameScreen.bgPos, 5 * i);
        // At phase 3 and above, a shake cycling 0, 32, 64 and 96 is added. Near the top of the
        // step (within six percent of a step width below the next step), a smaller shake cycling
        // 0, 8, … 56 is used instead.
        if(GameScreen.player.phase >= 3)
            GameScreen.bgPos += (GameScreen.frameCounter << 5) % 128;
        else
        if(GameScreen.player.speed >= l - (GameScreen.player.laps == 0 ? MathUtil.fixedOne
                : (GameScreen.player.speedSteps[GameScreen.player.laps] - (GameScreen.player.laps == 1 ? GameScreen.player.speedSteps[GameScreen.player.laps - 1]
                : GameScreen.player.speedSteps[GameScreen.player.laps - 1] - (GameScreen.player.speedSteps[GameScreen.player.laps - 1] - GameScreen.player.speedSteps[GameScreen.player.laps - 2]) >> 1)) * 6 / 100))
            GameScreen.bgPos += (GameScreen.frameCounter << 3) % 64;
        // The final value never exceeds hud_28 plus fixedOne >> 8.
        if(GameScreen.bgPos > Hud2.hud_28 + (MathUtil.fixedOne >> 8))
            GameScreen.bgPos = Hud2.hud_28 + (MathUtil.fixedOne >> 8);
        GameScreen.sceneCount = GameScreen.bgPos;
    }

    public static final int getTopNibble(int i)
    {
        // Example: 0xA0000000 gives 10, because the mask removes the sign bits that >> copies in.
        return i >> 28 & 0xf;
    }

    /**
     * Opens or closes the black bands by one step per call: 8 pixels at the top up to 40, and 7 at
     * the bottom up to 35. Both are fully open after five calls. drawOverlay and drawBottomBar use
     * these heights.
     */
    static void updateFade()
    {
        if(GameScreen.hintShown)
        {
            GameScreen.hintIndex += 8;
            if(GameScreen.hintIndex > 40)
                GameScreen.hintIndex = 40;
            GameScreen.hintLimit += 7;
            if(GameScreen.hintLimit > 35)
                GameScreen.hintLimit = 35;
        } else
        {
            GameScreen.hintIndex -= 8;
            if(GameScreen.hintIndex < 0)
                GameScreen.hintIndex = 0;
            GameScreen.hintLimit -= 7;
            if(GameScreen.hintLimit < 0)
                GameScreen.hintLimit = 0;
        }
    }

    /**
     * Header, then a short in aword0[5] and an unsigned byte in aword0[6]; the offset moves 3
     * bytes past the header.
     */
    static int readShortAndByteFields(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = MathUtil.readShort(abyte0, i);
        i += 2;
        aword0[6] = (short)(MathUtil.readByte(abyte0, i++) & 0xff);
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    static void appendStat(StringBuffer stringbuffer, int i, int j, int k)
    {
        int l = lookupStat(i, j, k);
        GameScreen.appendNumber(stringbuffer, l);
    }

    /**
     * Splits s at every s1. "a,b,,c" with "," gives "a", "b", "" and "c", and a trailing delimiter
     * adds a final empty string. Without s1, the result is s alone. s1 must not be empty, because
     * indexOf("") is always 0 and the loop would never end.
     */
    public static Vector splitString(String s, String s1)
    {
        Vector vector = new Vector();
        String s2 = s;
        while(s2.indexOf(s1) != -1)
        {
            String s3 = s2.substring(0, s2.indexOf(s1));
            s2 = s2.substring(s2.indexOf(s1) + s1.length());
            vector.addElement(s3);
        }

        vector.addElement(s2);
        return vector;
    }

    /**
     * Calls GameScreen.drawPage for page 3 with a false flag.
     */
    static final void resetLayer3()
    {
        int i = 3;
        boolean flag = false;
        GameScreen.drawPage(i, flag);
    }

    /**
     * The single flag is passed for both boolean arguments of createLayer.
     */
    static void loadBannerSprite(int i, boolean flag)
    {
        GameScreen.bannerSets[i] = GameScreen.createLayer(i, -1, flag, flag);
    }

    /**
     * When abCubeSelected is set, the timer is stopped at once through resetTimer. Otherwise
     * hitCount restarts from 0, and comboCount is saved for the resetTimer call that advanceTimer
     * makes after 400 units. Example: scheduleTimer(3) and then a total of 410 units sets
     * missCount to 3.
     */
    static void scheduleTimer(int i)
    {
        if(GameScreen.abCubeSelected)
        {
            resetTimer(i);
        } else
        {
            GameScreen.hitCount = 0;
            GameScreen.comboCount = i;
        }
    }

    /**
     * Draws button sprite i with palette j at (k1, l1): a reflection first when flag1 is set, then
     * the outline, the frame and a highlight when flag is set.
     */
    static void loadSpriteLayer(int i, int j, int k, int l, int i1, int j1, int k1, int l1, boolean flag, boolean flag1)
    {
        if(flag1)
            GameScreen.drawReflection(i, j, k1, l1);
        RaceScreen.drawOutline(i, k1, l1, true);
        GameScreen.buttonSprites[i].setPalette(j);
        GameScreen.buttonSprites[i].paintFrame(MathUtil.graphics, 0, k1, l1, 0);
        int i2 = 0;
        int j2 = i2;
        for(int k2 = 0; k2 < GameScreen.buttonSprites[i].getFrameModuleCount(i2); k2++)
        {
            int l2 = GameScreen.buttonSprites[i].getFrameModuleId(i2, k2);
            if(l2 < 31)
            {
                GameScreen.buttonSprites[i].getFrameModuleX(i2, k2);
                GameScreen.buttonSprites[i].getFrameModuleY(i2, k2);
                switch(l2)
                {
                default:
                    break;
                }
            }
        }

        if(flag)
            RaceScreen.drawHighlight(i, k1, l1);
    }

    static void setDrawParams(int i, int j)
    {
        GameScreen.drawSprite(i, j, 0, 0);
    }

    /**
     * Marks the car as past the finish, and counts it in bannerHeight only when its mode is 3 or
     * 1.
     */
    static void markUnitFlag(Car car)
    {
        car.crossedFinish = true;
        if(car.mode == 3)
            GameScreen.bannerHeight++;
        else
        if(car.mode == 1)
            GameScreen.bannerHeight++;
    }

    public static void appendStatText(int i)
    {
        GameScreen.appendNumber(GameScreen.textBuffer, i);
    }

    /**
     * Opens pack "/6" and loads only the scenes marked in sceneActive. The marks come from step
     * 60, so this runs in step 61 after it. All arrays are sized by sceneLast, which is 805.
     */
    static void loadSprite6Data()
    {
        MathUtil.openPack("/6");
        GameScreen.assetPath = "/6";
        if(GameScreen.sceneLast > 0)
        {
            GameScreen.sceneOrder = new int[GameScreen.sceneLast];
            GameScreen.sceneTilesA = new short[GameScreen.sceneLast][][];
            GameScreen.sceneShorts = new short[GameScreen.sceneLast];
            GameScreen.sceneGrid = new short[GameScreen.sceneLast][];
            GameScreen.sceneCube = new short[GameScreen.sceneLast][][];
            GameScreen.sceneFlags = new boolean[GameScreen.sceneLast];
            GameScreen.sceneBytes = new byte[GameScreen.sceneLast];
            GameScreen.sceneRows = new short[GameScreen.sceneLast][];
            for(int j = 0; j < GameScreen.sceneLast; j++)
                if(GameScreen.sceneActive[j])
                {
                    loadSprite(j);
                    CityMapUtil.resetCellArrays(j);
                }

        }
        MathUtil.closePack();
    }

    /**
     * The full bar width is the sum of values 98 and 99 of element 39; the main fill is
     * cursorCol's share of it. Example: cursorCol 30 of colIndex 120 with a width of 100 gives 25.
     * colIndex must not be 0.
     */
    static void drawProgressHud()
    {
        StageManager.clearSpriteState(39, 96);
        int i = StageManager.getSpriteValue(39, 98);
        int k = StageManager.getSpriteValue(39, 99);
        int i1 = i + k;
        int j = GameScreen.cursorCol * i1 / GameScreen.colIndex;
        int k1 = GameScreen.focusCol * i1 / GameScreen.colIndex;
        drawStatBar(100, 101, j, i1, k);
        if(GameScreen.player.phase != 3)
            GameScreen.cursorRow = 0;
        if(GameScreen.cursorRow > 0 && GameScreen.cursorCol > GameScreen.cursorRow)
        {
            // extra segment, at most a tenth of the bar
            int k3 = GameScreen.cursorCol - GameScreen.cursorRow <= GameScreen.colIndex / 10 ? GameScreen.cursorCol - GameScreen.cursorRow : GameScreen.colIndex / 10;
            drawStatBar(98, 99, k3 * i1 / GameScreen.colIndex, i1, k);
        }
        // At the end of the bar, element 115 blinks, switching every 256 ms of the system clock.
        if(GameScreen.cursorCol == GameScreen.colIndex && (System.currentTimeMillis() & 256L) != 0L)
        {
            StageManager.setFlag(39, 115, 10, true);
            GameScreen.drawPageElement(39, 115, 0, 0);
            StageManager.setFlag(39, 115, 10, false);
        }
    }

    /**
     * Saves the current clip into four GameScreen fields so drawViewport can restore it after a
     * narrower clip was set.
     */
    static final void loadViewportRect()
    {
        GameScreen.itemCount = MathUtil.getClipX();
        GameScreen.itemIndex = MathUtil.getClipY();
        GameScreen.pageIndex = MathUtil.getClipWidth();
        GameScreen.pageCount = MathUtil.getClipHeight();
    }

    /**
     * Runs only once until hasTimer is cleared again: it records the player's lateral position,
     * starts the timer, switches to game state 30 and sets the player's phase to 2. Mode 6 also
     * counts altPhase up.
     */
    static void enterState()
    {
        if(!GameScreen.hasTimer)
        {
            GameScreen.lineY = GameScreen.player.lateral;
            GameScreen.hasTimer = true;
            GameScreen.objectOrder = Camera.timerStart;
            Game.setState(30);
            GameScreen.player.phase = 2;
            if(GameScreen.gameMode == 6)
                GameScreen.altPhase++;
        }
    }

    /**
     * Same layout as readShortField: header, then a short in aword0[5], and an offset two bytes
     * further.
     */
    static int readShortFieldAlt(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = MathUtil.readShort(abyte0, i);
        i += 2;
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    static int readArgbColor()
    {
        // Java evaluates these reads left to right, so the bytes are red, green and blue in stored
        // order, with alpha forced to 0xFF. Bytes 0x12, 0x34 and 0x56 give 0xFF123456.
        return 0xff000000 | readUnsignedByte() << 16 | (readUnsignedByte() & 0xff) << 8 | readUnsignedByte() & 0xff;
    }

    public static void setLoadingLabel(String s)
    {
        // The label keeps runLoadingTick's step prefix in front, for example "Step [3/20] - INIT
        // GUI".
        GameScreen.playerName = (new StringBuffer()).append(GameScreen.errorText).append(s).toString();
    }

    /**
     * Writes i thousandths as a decimal number: the whole part, then '.' when closedCount is 2 and
     * ',' otherwise, then up to three fraction digits without trailing zeros. Examples: 12340
     * gives "12.34", 1005 gives "1.005", and 5000 gives "5" because the separator is removed.
     */
    public static void appendDecimal(StringBuffer stringbuffer, int i)
    {
        stringbuffer.append(i / 1000);
        if(GameScreen.closedCount == 2)
            stringbuffer.append('.');
        else
            stringbuffer.append(',');
        String s = "";
        String s1 = s;
        int k = i / 100 % 10;
        s1 = s1 + k;
        k = i % 100 / 10;
        s1 = s1 + k;
        s1 = s1 + i % 100 % 10;
        // drop trailing zeros of the fraction
        int j = s1.length();
        // j ends at the start of the trailing zero run: "340" gives j = 2, so "34" is kept.
        for(int l = s1.length() - 1; l >= 0 && s1.charAt(l) == '0'; l--)
            j = l;

        if(j != 0)
            stringbuffer.append(s1.substring(0, j));
        if(j <= 0)
            stringbuffer.deleteCharAt(stringbuffer.length() - 1);
    }

    static void updateHud()
    {
        drawOverlay();
        drawBottomBar();
        // In mode 2, the lap count is drawn only while both bands are open and menuIndex2 is
        // positive.
        if(GameScreen.gameMode == 2 && GameScreen.hintIndex > 0 && GameScreen.hintLimit > 0 && GameScreen.menuIndex2 > 0)
            RaceLogic.drawLapCount();
    }

    static final int getLowShort(int i)
    {
        // Same result as getLow16: the low 16 bits as a non-negative int.
        return i & 0xffff;
    }

    static void markLayerLoaded(int i)
    {
        // cellFlagged is allocated by step 58 with 208 entries, which step 76 walks.
        GameScreen.cellFlagged[i] = true;
    }

    /**
     * Sets the opponent count to logModeTrace - 1 and picks enemyBase, the first of ten rows in
     * record table 23 whose field 5 matches column 7 of the player's rowData row (0 when none
     * does). It then assigns cars to actors, and in mode 3 the extra cars after them.
     */
    static void setupUnitSlots()
    {
        int i = RaceLogic.logModeTrace(GameScreen.gameMode) - 1;
        Car.scalePercent = 100;
        GameScreen.enemyBase = 0;
        if(!GameScreen.alertPending)
        {
            int j = i;
            if(GameScreen.gameMode == 3)
                j = GameScreen.objectListCount;
            int k = 0;
            for(int l = 0; l < 10; l++)
            {
                int i1 = CityMapUtil.getRecordField(23, l, 5);
                if(i1 != GameScreen.rowData[GameScreen.player.entityType][7])
                    continue;
                k = l;
                break;
            }

            GameScreen.enemyBase = k;
            // Keeps enemyBase plus the car count under 10: a match at row 8 with 4 cars gives 9 -
            // 4 = 5.
            if(GameScreen.enemyBase + j >= 10)
                GameScreen.enemyBase = 9 - j;
            Car.scalePercent = Camera.cam_3[GameScreen.player.entityType];
        }
        GameScreen.assignCars(GameScreen.actors, 0, i);
        if(GameScreen.gameMode == 3)
            GameScreen.assignCars(GameScreen.objectListC, i, GameScreen.objectListC.length);
    }

    /**
     * Starts the message that tickMessage draws: i is the element index and j the display time,
     * counted down by frameDelta.
     */
    static final void startNavTimer(int i, int j)
    {
        GameScreen.boardCols = i;
        GameScreen.boardWidth = j;
        GameScreen.boardHeight = 0;
    }

    /**
     * Header, then an unsigned byte and two shorts in aword0[5..7]; the offset moves 5 bytes.
     */
    static int readByteAndTwoShorts(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = (short)(MathUtil.readByte(abyte0, i++) & 0xff);
        aword0[6] = MathUtil.readShort(abyte0, i);
        i += 2;
        aword0[7] = MathUtil.readShort(abyte0, i);
        i += 2;
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    /**
     * Header, then an unsigned byte, a short, an unsigned byte and two shorts in aword0[5..9]; the
     * offset moves 8 bytes.
     */
    static int readByteShortByteShortShort(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = (short)(MathUtil.readByte(abyte0, i++) & 0xff);
        aword0[6] = MathUtil.readShort(abyte0, i);
        i += 2;
        aword0[7] = (short)(MathUtil.readByte(abyte0, i++) & 0xff);
        aword0[8] = MathUtil.readShort(abyte0, i);
        i += 2;
        aword0[9] = MathUtil.readShort(abyte0, i);
        i += 2;
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    /**
     * Like readByteAndTwoShorts, except the first byte is stored without the 0xff mask.
     */
    static int readByteShortShort(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = (short)MathUtil.readByte(abyte0, i++);
        aword0[6] = MathUtil.readShort(abyte0, i);
        i += 2;
        aword0[7] = MathUtil.readShort(abyte0, i);
        i += 2;
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    /**
     * Turns a car event into a scoring event. Code 16 maps the car's mode to event 14, 13, 15 or
     * 16 and is ignored for the player once the race is finished; in game mode 3 it also counts
     * the car. Other codes map to events 7 to 11, which triggerEvent has no case for.
     */
    static void triggerUnitEvent(Car car, int i)
    {
        if(i == 16)
        {
            if(car == GameScreen.player && GameScreen.finished)
                return;
            if(GameScreen.gameMode == 3)
                markUnitFlag(car);
            if(car.mode == 3)
                triggerEvent(14);
            else
            if(car.mode == 1)
                triggerEvent(13);
            else
            if(car.mode == 4)
                triggerEvent(15);
            else
            if(car.mode == 2)
                triggerEvent(16);
        } else
        if(car.mode == 1)
        {
            if(i == 8)
            {
                if(GameScreen.player.phase > 2)
                    triggerEvent(9);
                else
                    triggerEvent(8);
            } else
            {
                triggerEvent(10);
            }
        } else
        if(car.mode == 3)
            triggerEvent(11);
        else
        if(car.mode == 2)
            triggerEvent(7);
    }

    /**
     * Reads one entry per layer (six) from pack "/4", keeping frame settings in frameTable,
     * seven-int records in frameTableB and five-int records in frameCube. loadLevelData later
     * merges the frameTableB records into its slot grid.
     */
    static final void loadSpriteTables()
    {
        GameScreen.frameTable = new int[6][][];
        GameScreen.frameTableB = new int[6][][];
        GameScreen.frameMatrix = new int[6][];
        GameScreen.frameCube = new int[6][][];
        GameScreen.frameGrid = new int[6][];
        MathUtil.openPack("/4");
        for(int j = 0; j < 6; j++)
        {
            MathUtil.openEntry(j);
            readUnsignedByte();
            MathUtil.readShort();
            MathUtil.readShort();
            MathUtil.readShort();
            readUnsignedByte();
            MathUtil.readInt();
            readSignMagnitudeByte();
            readSignMagnitudeByte();
            readUnsignedByte();
            readUnsignedByte();
            readUnsignedByte();
            int l = readUnsignedByte();
            GameScreen.frameTable[j] = new int[l][9];
            GameScreen.frameTableB[j] = new int[l][];
            GameScreen.frameMatrix[j] = new int[l];
            GameScreen.frameCube[j] = new int[l][];
            GameScreen.frameGrid[j] = new int[l];
            for(int k = 0; k < l; k++)
            {
                GameScreen.frameTable[j][k][0] = readUnsignedByte();
                // These three values only move the cursor: lookupStat overwrites them right after
                // from statTable, which must already be loaded.
                GameScreen.frameTable[j][k][1] = readSignMagnitudeInt();
                GameScreen.frameTable[j][k][2] = readSignMagnitudeInt();
                GameScreen.frameTable[j][k][3] = readSignMagnitudeInt();
                GameScreen.frameTable[j][k][1] = lookupStat(j, GameScreen.frameTable[j][k][0], 0);
                GameScreen.frameTable[j][k][2] = lookupStat(j, GameScreen.frameTable[j][k][0], 1);
                GameScreen.frameTable[j][k][3] = lookupStat(j, GameScreen.frameTable[j][k][0], 2);
                readSignMagnitudeInt();
                readSignMagnitudeInt();
                readSignMagnitudeInt();
                readSignMagnitudeInt();
                readSignMagnitudeInt();
                readSignMagnitudeInt();
                readSignMagnitudeInt();
                readSignMagnitudeInt();
                readSignMagnitudeInt();
                readSignMagnitudeInt();
                readSignMagnitudeInt();
                GameScreen.frameTable[j][k][7] = readUnsignedByte();
                GameScreen.frameTable[j][k][8] = readUnsignedByte();
                readSignMagnitudeShort();
                GameScreen.frameTable[j][k][6] = readSignMagnitudeShort();
                readSignMagnitudeByte();
                readSignMagnitudeByte();
                readSignMagnitudeByte();
                readSignMagnitudeByte();
                GameScreen.frameTable[j][k][5] = MathUtil.readShort();
                readSignMagnitudeByte();
                readSignMagnitudeByte();
                // Column 4 is always -1 after loading.
                GameScreen.frameTable[j][k][4] = -1;
                int l1 = readUnsignedByte();
                for(int i2 = 0; i2 < l1; i2++)
                {
                    MathUtil.readShort();
                    readUnsignedByte();
                    MathUtil.readShort();
                }

                int l2 = MathUtil.readShort();
                GameScreen.frameMatrix[j][k] = l2;
                GameScreen.frameTableB[j][k] = new int[l2 * 7];
                for(int i3 = 0; i3 < l2; i3++)
                {
                    // Six of the seven ints come from the data: a byte and five shorts. The
                    // seventh stored short is skipped, so column 6 stays 0.
                    GameScreen.frameTableB[j][k][i3 * 7 + 0] = readUnsignedByte();
                    GameScreen.frameTableB[j][k][i3 * 7 + 1] = (short)MathUtil.readShort();
                    GameScreen.frameTableB[j][k][i3 * 7 + 2] = (short)MathUtil.readShort();
                    GameScreen.frameTableB[j][k][i3 * 7 + 3] = (short)MathUtil.readShort();
                    GameScreen.frameTableB[j][k][i3 * 7 + 4] = (short)MathUtil.readShort();
                    GameScreen.frameTableB[j][k][i3 * 7 + 5] = (short)MathUtil.readShort();
                    MathUtil.readShort();
                }

                int j3 = readUnsignedByte();
                // A count of 0 leaves frameCube[j][k] null and frameGrid[j][k] at 0.
                if(j3 > 0)
                {
                    GameScreen.frameGrid[j][k] = j3;
                    GameScreen.frameCube[j][k] = new int[j3 * 5];
                    for(int l3 = 0; l3 < j3; l3++)
                    {
                        GameScreen.frameCube[j][k][l3 * 5 + 0] = readSignMagnitudeByte();
                        GameScreen.frameCube[j][k][l3 * 5 + 1] = (short)MathUtil.readShort();
                        GameScreen.frameCube[j][k][l3 * 5 + 2] = (short)MathUtil.readShort();
                        GameScreen.frameCube[j][k][l3 * 5 + 3] = (short)MathUtil.readShort();
                        GameScreen.frameCube[j][k][l3 * 5 + 4] = 0;
                    }

                }
                int k4 = readUnsignedByte();
                if(k4 > 0)
                {
                    for(int i4 = 0; i4 < k4; i4++)
                    {
                        MathUtil.readInt();
                        MathUtil.readShort();
                        MathUtil.readShort();
                        readUnsignedByte();
                    }

                }
            }

        }

        MathUtil.closePack();
    }

    /**
     * Fills a black band at the bottom of the screen as tall as hintLimit.
     */
    static void drawBottomBar()
    {
        if(GameScreen.hintLimit > 0)
        {
            MathUtil.setColor(0);
            int i = 0;
            int k = Screen.height - GameScreen.hintLimit;
            int l = Screen.width;
            int j = GameScreen.hintLimit;
            MathUtil.fillRect(i, k, l, j);
        }
    }

    // Blends two RGB colours; k is the weight of i out of 256.
    static final int blendColor(int i, int j, int k)
    {
        // l is a mask that walks through 0xFF0000, 0xFF00 and 0xFF, one channel per pass. i1
        // starts as 0xFF000000, so the result is always opaque. Example: red 0xFF0000 and blue
        // 0x0000FF with k = 128 give 0xFF7F007F. The red products can pass Integer.MAX_VALUE, but
        // the mask keeps only bits that the wrap-around leaves correct.
        int l = 16711680;
        int i1 = -16777216;
        if(k <= 0)
            return j;
        if(k >= 256)
            return i;
        for(; l > 0; l >>= 8)
            i1 |= (i & l) * k + (j & l) * (256 - k) >> 8 & l;

        return i1;
    }

    /**
     * Prepares a sound group through RaceScreen.saveSlot: group 0 is slot 0, group 1 the in-game
     * set and group 2 slots 7, 6 and 1 to 5.
     */
    static void loadSoundGroup(int i)
    {
        if(i == 2)
        {
            GameScreen.imageIndex = RaceLogic.getRecordFieldF(GameScreen.currentLayer);
            GameScreen.imageIndex = MathUtil.random(1, 5);
            // unloadSoundGroup(2) closes slots 7, 6 and 1 to 5.
            RaceScreen.saveSlot(7);
            RaceScreen.saveSlot(6);
            RaceScreen.saveSlot(1);
            RaceScreen.saveSlot(2);
            RaceScreen.saveSlot(3);
            RaceScreen.saveSlot(4);
            RaceScreen.saveSlot(5);
        }
        if(i == 0)
            RaceScreen.saveSlot(0);
        if(i == 1)
        {
            RaceScreen.saveSlot(8);
            RaceScreen.saveSlot(9);
            RaceScreen.saveSlot(10);
            RaceScreen.saveSlot(11);
            RaceScreen.saveSlot(12);
            RaceScreen.saveSlot(13);
            RaceScreen.saveSlot(14);
            RaceScreen.saveSlot(15);
            RaceScreen.saveSlot(17);
            RaceScreen.saveSlot(18);
            RaceScreen.saveSlot(19);
            RaceScreen.saveSlot(20);
            RaceScreen.saveSlot(21);
            RaceScreen.saveSlot(22);
            RaceScreen.saveSlot(23);
            RaceScreen.saveSlot(24);
            RaceScreen.saveSlot(30);
            RaceScreen.saveSlot(28);
            RaceScreen.saveSlot(29);
            RaceScreen.saveSlot(27);
            RaceScreen.saveSlot(31);
            RaceScreen.saveSlot(32);
            RaceScreen.saveSlot(25);
            RaceScreen.saveSlot(26);
        }
    }

    /**
     * Reads a short, not a byte, into aword0[5]; the offset moves two bytes past the header.
     */
    static int readUnsignedByteFieldTwo(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = MathUtil.readShort(abyte0, i);
        i += 2;
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    static void markLevelLoaded(int i)
    {
        // cellRevealed exists only from step 58 until step 77, so calls outside that span throw.
        GameScreen.cellRevealed[i] = true;
    }

    static final int packColor(int i, int j, int k)
    {
        // Puts i in the low bits, k at bit 16 and j at bit 24: i = 5, j = 1 and k = 2 give
        // 0x01020005. A wider i would overlap the other fields.
        return i | k << 16 | j << 24;
    }

    static void updateTimers()
    {
        // Advances stage 3 by the frame time, then runs the flash level down by the same amount.
        StageManager.activateStage(3, MathUtil.frameDelta);
        decrementFlash(GameScreen.frameDelta);
    }

    static void noOpCallback(int i, int j, int k, int l)
    {
    }

    /**
     * boardCols -1 tells tickMessage that no message is showing.
     */
    static final void resetNavState()
    {
        GameScreen.boardCols = -1;
        GameScreen.boardWidth = 0;
        GameScreen.boardHeight = 0;
    }

    static int getCardEntry(int i, int j)
    {
        // cardTable holds 11 entries per layer: layer 2, column 9 reads index 31.
        return GameScreen.cardTable[i * 11 + j];
    }

    // Reads an int stored as sign and 31-bit magnitude.
    static final int readSignMagnitudeInt()
    {
        int i = MathUtil.readInt();
        int j;
        if((i & 0x80000000) >> 31 == 1)
            j = ((~i & 0x7fffffff) + 1) * -1;
        else
            j = i & 0x7fffffff;
        return j;
    }

    static void loadSprite(int i)
    {
        // Delegates to GameScreen.loadTrack with true.
        GameScreen.loadTrack(i, true);
    }

    /**
     * Draws a bar through element 97 with fill k out of full width l; i1 is the end-cap width. A
     * fill past l - i1 loses i1: l = 100, i1 = 10 and k = 95 draw 85. For element 98, the start is
     * also shifted by cursorRow's share of the width. The script values and the clip are restored
     * afterwards.
     */
    static void drawStatBar(int i, int j, int k, int l, int i1)
    {
        loadViewportRect();
        k = k > l - i1 ? k - i1 : k;
        StageManager.setValue(39, 97, 5, k);
        if(i == 98)
            StageManager.setValue(39, 97, 2, StageManager.getValue(39, 97, 2) + ((GameScreen.cursorRow * l) / GameScreen.colIndex));
        setDrawParams(39, 97);
        StageManager.clearSpriteState(39, i);
        StageManager.restoreScriptValue(39, 97, 5);
        if(i == 98)
        {
            StageManager.restoreScriptValue(39, 97, 2);
        }
        drawViewport();
    }

    /**
     * Writes into the shared textBuffer and returns its text, replacing anything built there
     * before. Bit 1 adds whole minutes and " MIN.". Bit 2 adds total seconds, not the remainder,
     * then buttonText and text 1043. 125000 ms with i = 3 starts "2 MIN.125".
     */
    public static String formatTime(long l, int i)
    {
        int j = (int)(l / 60000L);
        int k = (int)(l / 1000L);
        GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
        if((i & 1) != 0)
        {
            GameScreen.textBuffer.append(j);
            GameScreen.textBuffer.append(" MIN.");
        }
        if((i & 2) != 0)
        {
            GameScreen.textBuffer.append(k);
            GameScreen.textBuffer.append(GameScreen.buttonText);
            GameScreen.textBuffer.append(MathUtil.getString(1043));
        }
        return GameScreen.textBuffer.toString();
    }

    /**
     * Blends the fog colour overlayY into colour j once distance i passes overlayAlpha. The weight
     * runs from 0 to 256 across overlayAlpha..7168: 2048 and 4608 give (2560 << 8) / 5120 = 128,
     * half fog. Weights of 256 and more return the fog colour alone. overlayAlpha must be below
     * 7168.
     */
    static final int applyFogColor(int i, int j)
    {
        int k = 0;
        int l;
        l = j;
        if(i > GameScreen.overlayAlpha)
            k = ((i - GameScreen.overlayAlpha) << 8) / (7168 - GameScreen.overlayAlpha);
        if(k != 0)
            l = blendColor(GameScreen.overlayY, j, k);
        return l;
    }

    static final int flagsForDirection(int i)
    {
        // Maps 0 to 4, 1 to 1 and 2 to 8; any other value gives 0.
        int j = 0;
        switch(i)
        {
        case 0: // '\0'
            j |= 4;
            break;

        case 1: // '\001'
            j |= 1;
            break;

        case 2: // '\002'
            j |= 8;
            break;
        }
        return j;
    }

    static final void flushDisplay()
    {
        // Resets the MathUtil clip to its default.
        MathUtil.resetClip();
    }

    /**
     * Draws at most once per frame: runFrame sets bit 0x20, and this method clears it after
     * drawing. It puts text 2072 or 2073, chosen by boardWrap, into element 80, and the player's
     * speed, converted by StageManager.convertLevelToDisplay, into element 79.
     */
    static void appendHudMessage(int i)
    {
        if((GameScreen.flags & 0x20) != 0 && (i & 0x60) != 0)
        {
            int j = StageManager.convertLevelToDisplay(GameScreen.player.speed);
            GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
            if(GameScreen.boardWrap)
                GameScreen.textBuffer.append(MathUtil.getString(2072));
            else
                GameScreen.textBuffer.append(MathUtil.getString(2073));
            GameScreen.drawTextElement(GameScreen.textBuffer, 39, 80);
            GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
            GameScreen.appendNumber(GameScreen.textBuffer, j);
            GameScreen.drawTextElement(GameScreen.textBuffer, 39, 79);
            GameScreen.textBuffer.delete(0, GameScreen.textBuffer.length());
            GameScreen.appendNumber(GameScreen.textBuffer, GameScreen.player.laps);
            GameScreen.flags &= ~0x20;
        }
    }

    static int getSceneWidthEntry(int i, int j, int k)
    {
        int l = 0;
        // i == 2 takes the sceneWidths row from sceneHeights[j], and anything else from
        // sceneXs[j]. Row 3 with k = 1 reads sceneWidths[13].
        l = i == 2 ? GameScreen.sceneHeights[j] : GameScreen.sceneXs[j];
        return GameScreen.sceneWidths[l * 4 + k];
    }

    /**
     * Reads the same layout as readByteShortByteShortShort: header, byte, short, byte, short and
     * short, 8 bytes in all.
     */
    static int readMixedFields(byte abyte0[], int i, short aword0[])
    {
        i = StageManager.readRecordHeader(abyte0, i, aword0);
        aword0[5] = (short)(MathUtil.readByte(abyte0, i++) & 0xff);
        aword0[6] = MathUtil.readShort(abyte0, i);
        i += 2;
        aword0[7] = (short)(MathUtil.readByte(abyte0, i++) & 0xff);
        aword0[8] = MathUtil.readShort(abyte0, i);
        i += 2;
        aword0[9] = MathUtil.readShort(abyte0, i);
        i += 2;
        for(int j = 0; j < aword0.length; j++);
        return i;
    }

    // ---- loader2: members asked as GameLoader/GameUtil from the menu screens ----

    // Car select opened from a save: loads the race the save was in (savedCell, startGameInit)
    // again.
    static void resumeSaved()
    {
        // Unpacks the index stored by startGameInit: 13 with slotCount 5 gives row 2 and column 3.
        GameScreen.cellRow = GameScreen.savedCell / GameScreen.slotCount;
        GameScreen.cellCol = GameScreen.savedCell % GameScreen.slotCount;
        GameScreen.selectCell(GameScreen.cellRow, GameScreen.cellCol);
        GameScreen.activeCode = GameScreen.getScreenForMode(GameScreen.gameMode);
        // With LAYOUT_GRID as the active code list, initLoadingQueue labels the run
        // "LOADING_RELEASE_MENU".
        GameScreen.activeCodes = GameScreen.LAYOUT_GRID;
        Game.setState(2);
    }

    // A cheat sequence took effect: the confirm sound and a short vibration.
    static void notifyCheat()
    {
        GameScreen.cancelEntry(10);
        GameScreen.playEffect(1, 300);
    }

    // Debug cheat of the car select: the car at list position i becomes owned.
    static void openItem(int i)
    {
        // indexMap turns the list position into a cellState index, so i = 2 with indexMap[2] = 7
        // sets cellState[7] to 1 before the state is saved.
        GameScreen.cellState[GameScreen.indexMap[i]] = 1;
        GameScreen.saveGameState();
    }
}
