/*
 * Loads per-stage script records from a byte resource, keeps them as parsed tables, and runs the
 * menu screens built from them. parseStageScript decodes each record by opcode into commandTable.
 * copyStageScript then copies each record into pages, with one extra zeroed slot, and that copy is
 * what runtime code reads and edits. Each frame, activateStage feeds page records and updateEntity
 * their timers. Records clear musicOn or sfxOn while they are still moving, and tickPhaseTimer
 * uses those flags to step gameState through 0, 1, 2 and 3 and scrollY through 0 to 250.
 * enterStage or loadFrameSequence must size and fill cellData before handleCursorInput,
 * refreshView or layoutSpriteRing use it. Car stat math, car data loading and debug overlays share
 * the same Globals state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class StageManager
{
  /**
   * Parses a stage only the first time. Later calls rebuild its page rows from commandTable, which
   * resets any runtime edits made through setValue or setFlag.
   */
  static void loadStage(int stage, boolean showProgress)
  {
    if (Globals.pages[stage] != null)
    {
      copyStageScript(stage);
      return;
    }
    // Pack "/8" is opened only around a fresh parse, so a caller that already holds the pack open
    // can pass false.
    if (showProgress == true) {
      Engine.openPack("/8");
    }
    parseStageScript(stage);
    if (showProgress == true) {
      Engine.closePack();
    }
  }

  public static void resetGrid() {
    clearGridCells();
  }

  /**
   * Starts leaving the screen and stores the width that updateStep later hands to Game.setState.
   * In full screen the phase goes straight to state 3. Otherwise state 2 starts from scrollY 250
   * and tickPhaseTimer counts it down. fullScreen is cleared either way.
   */
  static void setTransition(int width) {
    Globals.mapWidth = width;
    if (Globals.fullScreen) {
      Globals.gameState = 3;
    } else {
      Globals.gameState = 2;
      Globals.scrollY = 250;
    }
    Globals.fullScreen = false;
  }

  /**
   * Moves cell 0, the marker that loadFrameSequence builds, onto the x and y header fields of cell
   * row + 1. Cell k + 1 holds the k-th listed row, so cursor 2 places the marker on cell 3. Every
   * non-null cell is then updated for this frame.
   */
  public static void refreshRowsFrom(int row) {
    Globals.cellData[0][2] = Globals.cellData[(row + 1)][2];
    Globals.cellData[0][3] = Globals.cellData[(row + 1)][3];
    for (int j = 0; j < Globals.cellData.length; j++) {
      if (Globals.cellData[j] != null) updateEntity(Globals.cellData[j], Engine.frameDelta);
      Globals.needsRedraw2 = true;
    }
  }

  /**
   * Opcode 202 layout: the 8-byte header, six unsigned bytes and three shorts, 20 bytes in all.
   * That fills fields 0 to 13, which matches recordSize 9 and recordSizeExtra 12.
   */
  static int readAnimRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[6] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[7] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[8] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[9] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[10] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[11] = Engine.readShort(data, pos);
    pos += 2;

    rec[12] = Engine.readShort(data, pos);
    pos += 2;

    rec[13] = Engine.readShort(data, pos);
    pos += 2;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Lays out the ten profiling name:time pairs in cols columns. The black box is (9 / cols + 1)
   * rows high, so cols 3 gives 4 rows for items 0 to 9. rowY starts one row above top because
   * index 0 moves it down at once.
   */
  static void drawDebugGrid(Graphics graphics, int left, int top, int width, int cols, int rowH)
  {
    int rowY = top - rowH;
    int colX = left;

    int cellW = width / cols;

    graphics.setColor(0);
    graphics.fillRect(colX, top, width, (9 / cols + 1) * rowH);
    graphics.setColor(16777215);

    for (int idx = 0; idx < 10; idx++)
    {
      if (idx % cols == 0)
      {
        rowY += rowH;
        colX = left;
      }
      // An anchor of 0 is treated as TOP | LEFT by the MIDP Graphics API.
      graphics.drawString(new StringBuffer().append(Globals.nameList[idx]).append(":").append(Globals.recordTimes[idx]).toString(), colX, rowY, 0);

      colX += cellW;
    }
  }

  /**
   * Opcode 115 one-shot event. While rec[5] is 1 and the phase is 0, rec[8] counts up by delta
   * until it exceeds rec[7]. Then entry rec[6] is queued once, and rec[8] becomes -1 so the event
   * stops.
   */
  static void advanceTimedEvent(short[] rec, int delta)
  {
    boolean active = rec[5] == 1;

    if ((active) && (Globals.gameState == 0))
    {
      if (rec[8] != -1)
      {
        // Clearing sfxOn holds tickPhaseTimer in state 0 for this frame. That includes the frame
        // on which the event fires, because the counter is still live when this runs.
        Globals.sfxOn = false;
        rec[8] += delta;
      }
      short limit = rec[7];

      if (rec[8] > limit)
      {
        Globals.queueEntry(rec[6], true, rec[9] == 1);
        // With rec[7] = 100 and delta 40, rec[8] goes 0, 40, 80, 120, so the event fires on the
        // third call.
        rec[8] = -1;
      }
    }
  }

  /**
   * Resets all 7 rows by slotCount columns: the banner byte goes to 0 and both slotTable entries
   * go to 1.
   */
  public static void clearGridCells() {
    for (int row = 0; row < 7; row++)
      for (int col = 0; col < Globals.slotCount; col++) {
        Globals.bannerBytes[row][col] = 0;
        Globals.slotTable[row][col][0] = 1;
        Globals.slotTable[row][col][1] = 1;
      }
  }

  /**
   * Builds an opcode 109 cell for the selected page at px, py, using tileCols[col] as its
   * template.
   */
  static short[] buildSprite(int slot, int col, int px, int py)
  {
    return Globals.makeCommandRecord109(Globals.selectedIndex, slot, px, py, Globals.tileCols[col]);
  }

  /**
   * The row argument is passed on as the page index and col as the row. Only an opcode 108 command
   * there opens a frame sequence, but the phase is restarted in every case.
   */
  static void handleTileEvent(int first, int row, int col, int start, int end)
  {
    if (Globals.commandTable[row][col][0] == 108) {
      loadFrameSequence(first, row, col, start, end);
    }
    resetPhase();
  }

  /**
   * Starts a fresh opening phase. Normally it begins at state 0 with scrollY 0 and climbs in
   * tickPhaseTimer. With a bonus pending it jumps straight to running state 1 with scrollY already
   * at 250.
   */
  static void resetPhase() {
    Globals.scrollY = 0;
    if (Globals.bonusPending) {
      Globals.gameState = 1;
      Globals.scrollY = 250;
    } else {
      Globals.gameState = 0;
    }
    Globals.musicOn = true;
  }

  public static void resetGauge() {
    Globals.cursorX = 100;
  }

  /**
   * Opcode 103 layout: header, two shorts, then ten unsigned bytes. That is 14 bytes and fields 5
   * to 16.
   */
  static int readTileRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = Engine.readShort(data, pos);
    pos += 2;

    rec[6] = Engine.readShort(data, pos);
    pos += 2;

    rec[7] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[8] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[9] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[10] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[11] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[12] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[13] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[14] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[15] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[16] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Reads the working copy in pages, not commandTable, so it sees any change made by setFlag.
   */
  static final boolean isFlagSet(int page, int row, int field)
  {
    return Globals.pages[page][row][field] == 1;
  }

  /**
   * Does nothing while player.phase is 1. Otherwise it sets the state for the current gameMode,
   * and then always sets carId 3, bannerWidth 3 and boardDirty. resumeTimers is the matching
   * reverse.
   */
  public static void pauseTimers()
  {
    if (Globals.player.phase != 1)
    {
      if (Globals.gameMode == 3)
        Globals.bannerHeight = 0;
      else if (Globals.gameMode == 4)
        Globals.bannerTime = 0L;
      else if (Globals.gameMode == 9)
      {
        Globals.gearB = 3;
        Globals.gearA = 0;
      }
      else if (Globals.gameMode == 6) {
        Globals.altPhase = 3;
      }
      Globals.player.carId = 3;

      Globals.bannerWidth = 3;

      Globals.boardDirty = true;
    }
  }

  static void openScreen(int slot, int index)
  {
    Globals.createCarAt(slot, index, false);
  }

  /**
   * Decodes the stage resource in two passes. The first pass only counts records: each one is 8
   * header bytes plus recordSizeExtra(opcode). The second pass gives each record headerSize() +
   * recordSize(opcode) shorts and lets the opcode's reader fill them and return the next offset.
   * For example, opcode 101 takes 17 bytes and 12 shorts. recordSizeExtra, recordSize and the
   * readers must agree, or every later record is read from the wrong place.
   */
  static void parseStageScript(int stage)
  {
    // The resource index is the stage number itself.
    byte[] data = Engine.getResource(stage);

    int count = 0;
    int spare = -1;
    int i = 0;

    // first pass only counts the records
    while (i < data.length)
    {
      count++;
      int code = Engine.readByte(data, i) & 0xFF;
      i += recordHeaderBytes() + recordSizeExtra(code);
    }
    i = 0;
    int j = -1;

    Globals.commandTable[stage] = new short[count][];
    // Only the outer rows are made here. copyStageScript fills each page row at the end.
    Globals.pages[stage] = new short[count][];

    for (int k = 0; k < count; k++)
    {
      int opcode = Engine.readByte(data, i) & 0xFF;

      int size = headerSize() + recordSize(opcode);

      Globals.commandTable[stage][k] = new short[size];
      switch (opcode)
      {
      case 101:
        i = readMoveRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 102:
        i = readCombatRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 103:
        i = readTileRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 104:
        i = readShopRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 105:
        i = readDoorRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 106:
        i = readBlockRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 107:
        i = readAdvancedRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 108:
        i = readHeaderRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 109:
        i = readCommandRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 110:
        i = readTimerRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 115:
        i = readSpawnRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 120:
        i = readLoopRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 197:
        i = GameUtil.readByteAndTwoShorts(data, i, Globals.commandTable[stage][k]);
        break;
      case 193:
        i = GameUtil.readUnsignedByteFieldAlt(data, i, Globals.commandTable[stage][k]);
        break;
      case 194:
        i = GameUtil.readUnsignedByteField(data, i, Globals.commandTable[stage][k]);
        break;
      case 190:
        // Opcodes 190, 191, 195 and 187 carry only the header, so they read just fields 0 to 4.
        i = readRecordHeader(data, i, Globals.commandTable[stage][k]);
        break;
      case 196:
        i = GameUtil.readShortFieldAlt(data, i, Globals.commandTable[stage][k]);
        break;
      case 189:
        i = GameUtil.readMixedFields(data, i, Globals.commandTable[stage][k]);
        break;
      case 191:
        i = readRecordHeader(data, i, Globals.commandTable[stage][k]);
        break;
      case 192:
        i = GameUtil.readShortField(data, i, Globals.commandTable[stage][k]);
        break;
      case 187:
        i = readRecordHeader(data, i, Globals.commandTable[stage][k]);
        break;
      case 188:
        i = GameUtil.readByteShortByteShortShort(data, i, Globals.commandTable[stage][k]);
        break;
      case 183:
        i = GameUtil.readByteFieldAlt(data, i, Globals.commandTable[stage][k]);
        break;
      case 184:
        i = GameUtil.readByteShortShort(data, i, Globals.commandTable[stage][k]);
        break;
      case 186:
        i = GameUtil.readUnsignedByteFieldTwo(data, i, Globals.commandTable[stage][k]);
        break;
      case 185:
        i = GameUtil.readShortAndByteFields(data, i, Globals.commandTable[stage][k]);
        break;
      case 182:
        i = GameUtil.readByteField(data, i, Globals.commandTable[stage][k]);
        break;
      case 195:
        i = readRecordHeader(data, i, Globals.commandTable[stage][k]);
        break;
      case 201:
        i = readPositionRecord(data, i, Globals.commandTable[stage][k]);
        break;
      case 202:
        i = readAnimRecord(data, i, Globals.commandTable[stage][k]);
      }
    }

    // The parsed values stay in commandTable, and pages gets its own copy that runtime code may
    // change.
    copyStageScript(stage);

    data = null;
  }

  /**
   * Reads one car's entry from pack "/3". The layout is: 4 skipped bytes, top speed and two
   * counted short tables, two ignored shorts, grips, base speed, an ignored short, traction and 12
   * bounds. Each branch reads or skips the same bytes, so the fields after it stay aligned.
   */
  static final void loadCarData(boolean showProgress, int slot, Car car)
  {
    try
    {
      if (showProgress) { Engine.openPack("/3");
      }
      Engine.openEntry(slot);

      Engine.skip(4);

      // Mode 3 takes everything from the file. Each table gets a leading 0 entry, so a count of 3
      // gives arrays of 4.
      if (car.mode == 3)
      {
        car.maxSpeed = Globals.toKmh(Engine.readShort());

        int t1Count = GameUtil.readUnsignedByte();

        car.speedSteps = new int[t1Count + 1];
        car.speedSteps[0] = 0;
        for (int k = 0; k < t1Count; k++) {
          int raw = Engine.readShort();
          car.speedSteps[(k + 1)] = Globals.toKmh(raw);
        }
        int t2Count = GameUtil.readUnsignedByte();
        car.stepDivisors = new int[t2Count + 1];
        car.stepDivisors[0] = 0;
        for (int k = 0; k < t2Count; k++) {
          int raw = Engine.readShort();
          car.stepDivisors[(k + 1)] = Globals.toSeconds(raw);
        }
      }
      else
      {
        // Skips the same bytes mode 3 would read: one short, then count shorts twice.
        Engine.skip(2);

        Engine.skip(2 * GameUtil.readUnsignedByte());

        Engine.skip(2 * GameUtil.readUnsignedByte());

        // Mode 0 derives top speed from the chosen modifiers in byteTable. Other modes use the
        // car's base stat.
        if (car.mode == 0) {
          car.maxSpeed = Globals.toKmh(computeStatValue(car.entityType, 1, Globals.byteTable[car.entityType]));
        }
        else {
          car.maxSpeed = Globals.toKmh(Globals.carStats[slot][1]);
        }
        car.speedSteps = buildLevelValues(car.entityType, Globals.byteTable[car.entityType], true);
        car.stepDivisors = buildStatArray(car.entityType, Globals.byteTable[car.entityType], true);
      }
      Engine.readShort();

      Engine.readShort();

      // Each value here is maxSpeed scaled by a per-row percentage from record field 16. With
      // maxSpeed 200 and field value 10, pct6 is 20 and gripRight becomes 220.
      int pct3 = car.maxSpeed * Globals.getRecordField(16, 3, 12) / 100;
      int pct4 = car.maxSpeed * Globals.getRecordField(16, 4, 12) / 100;
      int pct5 = car.maxSpeed * Globals.getRecordField(16, 5, 12) / 100;
      int pct6 = car.maxSpeed * Globals.getRecordField(16, 6, 12) / 100;
      int pct7 = car.maxSpeed * Globals.getRecordField(16, 7, 12) / 100;
      // The kind 3 stat is computed once and added to maxSpeed for the front, middle and left grip
      // values.
      int gripBase = Globals.toKmh(computeStatValue(car.entityType, 3, Globals.byteTable[car.entityType]));
      int leftBase = gripBase;
      int gripMid = gripBase;

      car.gripFront = (car.maxSpeed + gripBase);
      car.grip = (car.maxSpeed + gripMid);
      car.gripLeft = (car.maxSpeed + leftBase);
      car.gripRight = (car.maxSpeed + pct6);

      car.phaseOffsetD = (car.maxSpeed + pct7);

      car.baseSpeed = Globals.toKmh(Engine.readShort());

      Engine.readShort();

      // In mode 0 the modifiers' column 5 bonus is added, converted and divided by 1000.
      car.baseTraction = Engine.toKmh(GameUtil.readUnsignedByte());

      if (car.mode == 0) {
        int bonus = sumBonus(5, Globals.byteTable[car.entityType], car.entityType);
        car.baseTraction += Engine.toKmh(bonus) / 1000;
      }

      car.bounds = new int[12];
      car.bounds[0] = GameUtil.readUnsignedByte();
      car.bounds[1] = GameUtil.readUnsignedByte();
      car.bounds[2] = GameUtil.readUnsignedByte();
      car.bounds[3] = GameUtil.readUnsignedByte();
      car.bounds[4] = GameUtil.readUnsignedByte();
      car.bounds[5] = GameUtil.readUnsignedByte();
      car.bounds[6] = GameUtil.readUnsignedByte();
      car.bounds[7] = GameUtil.readUnsignedByte();
      car.bounds[8] = GameUtil.readUnsignedByte();
      car.bounds[9] = GameUtil.readUnsignedByte();
      car.bounds[10] = GameUtil.readUnsignedByte();

      // Only the last bound is stored times 10. The first eleven are raw unsigned bytes.
      car.bounds[11] = (GameUtil.readUnsignedByte() * 10);

      car.resetStart(0, 0, 0, 0, 0);

      if (showProgress) Engine.closePack();
    } catch (Exception ex) {
      Engine.log(new StringBuffer().append(ex).append(": Load_carData(").append(slot).append(")").toString());
    }
  }

  /**
   * Stores 1 for true and 0 for false, which is the encoding isFlagSet expects.
   */
  static final void setFlag(int page, int row, int field, boolean value)
  {
    Globals.pages[page][row][field] = (short) (value ? 1 : 0);
  }

  /**
   * gameOver is true only after loadFrameSequence and false after enterStage or initStageTables.
   * It picks which cell layout refreshView and updateStageEntity use.
   */
  static boolean isBusy() {
    return Globals.gameOver;
  }

  static final void setValue(int page, int row, int field, int value)
  {
    Globals.pages[page][row][field] = (short) value;
  }

  static final short getValue(int page, int row, int field)
  {
    return Globals.pages[page][row][field];
  }

  /**
   * Advances the phase and returns true while it is changing or finished. It returns false only in
   * running state 1. activateStage sets musicOn and sfxOn back to true each frame, and any record
   * still animating clears them. So the phase moves on only after every record has settled.
   */
  static boolean tickPhaseTimer(int delta)
  {
    if (Globals.gameState == 0)
    {
      // Opening: with delta 100, scrollY goes 100, 200, then 300, which is clamped to 250. State 1
      // starts on the first frame that ends at 250 with both flags still set.
      Globals.scrollY += delta;

      if (Globals.scrollY > 250) {
        Globals.scrollY = 250;
      }
      if ((Globals.scrollY == 250) && (Globals.musicOn) && (Globals.sfxOn)) {
        Globals.gameState = 1;
      }
      return true;
    }
    if (Globals.gameState == 2)
    {
      // Closing: scrollY falls to 0, and state 3 needs only musicOn, not sfxOn.
      Globals.scrollY -= delta;

      if (Globals.scrollY < 0) {
        Globals.scrollY = 0;
      }
      if ((Globals.scrollY == 0) && (Globals.musicOn)) {
        Globals.gameState = 3;
      }
      return true;
    }if (Globals.gameState == 3)
    {
      return true;
    }

    return false;
  }

  /**
   * Profiling only runs in drawMode 2. recordIds keeps the start time that accumulateTime later
   * subtracts.
   */
  static void markStart(int index)
  {
    if (Globals.drawMode == 2)
    {
      Globals.recordIds[index] = System.currentTimeMillis();
    }
  }

  /**
   * Opcode 101 layout: header, two shorts and five unsigned bytes. That is 9 bytes and fields 5 to
   * 11.
   */
  static int readMoveRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = Engine.readShort(data, pos);
    pos += 2;

    rec[6] = Engine.readShort(data, pos);
    pos += 2;

    rec[7] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[8] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[9] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[10] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[11] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Sets the cursor from keyStates[cursorIn], or 0 when cursorIn is negative. A value past
   * itemCount2 also goes back to 0. menuPage is then set so the cursor shows as the last visible
   * row: count 4 and cursor 6 give menuPage 3, showing rows 3 to 6.
   */
  public static void setScrollWindow(int cursorIn, int count)
  {
    Globals.menuPage = 0;

    Globals.visibleCount = count;

    Globals.cursor = (cursorIn < 0 ? 0 : Globals.keyStates[cursorIn]);

    if (Globals.cursor > Globals.itemCount2) {
      Globals.cursor = 0;
    }
    if (Globals.cursor > Globals.visibleCount - 1)
      Globals.menuPage = (Globals.cursor - (Globals.visibleCount - 1));
  }

  /**
   * For each slot, picks the modifier with the largest scaled bonus and records it 1-based in the
   * shared scratchBytes, or 0 when none is positive; ties keep the first. Kind 2 adds bonuses as
   * plain amounts. Other kinds compound them as percentages, so base 100 with two 10% picks gives
   * 110, then 121. Kind 0 is then recomputed from the chosen modifiers. scratchBytes is overwritten
   * on every call.
   */
  static int computeStat(int index, int kind)
  {
    // Field 7 of the car's rowData row selects its type row in carStats and in the modifier-based
    // tables.
    int record = Globals.rowData[index][7];

    int total = Globals.carStats[record][kind];

    byte[] scratch = Globals.scratchBytes;

    if (kind == 2)
    {
      for (int slot = 0; slot < 4; slot++) {
        int best = 0;
        scratch[slot] = 0;

        for (int mod = 0; mod < Globals.carModifiers[slot].length; mod++)
        {
          // Camera.cam_96[index] works as a per-car percentage boost. A modifier of 20 with boost
          // 50 scores 30 here.
          int bonus = Globals.carModifiers[slot][mod][(3 + kind)] * (100 + Camera.cam_96[index]) / 100;

          if (bonus > best) {
            best = bonus;
            scratch[slot] = (byte)(mod + 1);
          }
        }
        total += best;
      }
    }
    else
    {
      for (int slot = 0; slot < 4; slot++) {
        int best = 0;
        scratch[slot] = 0;

        for (int mod = 0; mod < Globals.carModifiers[slot].length; mod++)
        {
          int bonus = Globals.carModifiers[slot][mod][(3 + kind)] * (100 + Camera.cam_96[index]) / 100;

          if (bonus > best) {
            best = bonus;
            scratch[slot] = (byte)(mod + 1);
          }

        }

        total += total * best / 100;
      }

    }

    if (kind == 0) {
      // For kind 0 the sum built above is dropped. Only the modifier picks left in scratch feed
      // the level-curve result.
      total = computeStatValue(index, kind, scratch);
    }
    return total;
  }

  /**
   * Maps text kinds 0, 1 and 2 to sprite ids 71, 72 and 73, which initMenu71, initMenu72 and
   * initMenu73 set up. Any other kind gives 0.
   */
  static final int menuIdFor(int index)
  {
    int id = 0;

    switch (index)
    {
    case 0:
      id = 71;
      break;
    case 1:
      id = 72;
      break;
    case 2:
      id = 73;
      break;
    default:
      break;
    }return id;
  }

  /**
   * Builds the list layout for page selected, row row. gameOver is cleared so the ring path is
   * used. tileCols takes drag rows of page focus starting at hover. Two cells are then built for
   * every item and template column: a sprite at the aligned item centre, and a mirror cell at
   * startX at the item's top.
   */
  static void enterStage(int cursor, int selected, int row, int focus, int hover, int drag)
  {
    Globals.gameOver = false;

    Globals.selectedIndex = selected;
    Globals.lastKey = row;
    Globals.focusIndex = focus;
    Globals.hoverIndex = hover;
    Globals.dragIndex = drag;

    short[] rec = Globals.pages[selected][row];

    // The entries are references to live page rows, so an edit to those rows shows in tileCols.
    Globals.tileCols = new short[Globals.dragIndex][];

    for (int k = 0; k < Globals.dragIndex; k++)
    {
      Globals.tileCols[k] = Globals.pages[Globals.focusIndex][(Globals.hoverIndex + k)];
    }

    // The buffer holds 8 groups of cellFlags.length cells. With dragIndex 4 and itemCount2 equal
    // to that length, groups 0 to 3 are sprites and 4 to 7 are mirrors, which is the layout
    // refreshRing and layoutSpriteRing index.
    allocateSpriteBuffer(Globals.selectedIndex, Globals.lastKey, Globals.cellFlags);

    Globals.visibleCount = rec[8];
    Globals.menuVisible = (rec[17] == 1);

    setScrollWindow(cursor, Globals.visibleCount);

    int baseX = 0;
    int baseY = 0;

    short startX = rec[2];
    short startY = rec[3];
    short cellW = rec[6];
    short cellH = rec[7];
    short itemH = rec[9];
    short itemGap = rec[10];
    int totalStep = 0;
    // Height of the visible block is visibleCount steps minus one trailing gap. Three items of 20
    // with gap 4 give 72 - 4 = 68.
    for (int k = 0; k < Globals.visibleCount; k++) {
      totalStep += itemH + itemGap;
    }
    int totalH = totalStep - itemGap;

    // Field 11 picks horizontal placement in the cell: 0 left, 1 centre, 2 right. Any other value
    // leaves baseX at 0.
    switch (rec[11])
    {
    case 0:
      baseX = startX;
      break;
    case 1:
      baseX = startX + cellW / 2;
      break;
    case 2:
      baseX = startX + cellW;
      break;
    default:
      break;
    }

    // Field 12 picks vertical placement. With startY 0, cellH 100 and totalH 68, value 1 gives
    // baseY 50 - 34 = 16.
    switch (rec[12])
    {
    case 0:
      baseY = startY;
      break;
    case 1:
      baseY = startY + cellH / 2 - totalH / 2;
      break;
    case 2:
      baseY = startY + cellH - totalH;
      break;
    default:
      break;
    }

    short[] spr = null;
    int spare1 = 0;
    int spare2 = 0;
    short[] mirror = null;
    // Every item gets cells, not only the visible ones. Scrolling later moves cells by offsetY
    // rather than rebuilding them.
    for (int itemRow = 0; itemRow < Globals.itemCount2; itemRow++) {
      int length = Globals.tileCols.length;
      for (int col = 0; col < length; col++)
      {
        spr = buildSprite(Globals.itemCount2 * col + itemRow, col, baseX, baseY + (itemH + itemGap) * itemRow + itemH / 2);
        Globals.cellData[(Globals.itemCount2 * col + itemRow)] = spr;

        mirror = buildMirrorSprite(Globals.itemCount2 * (col + length) + itemRow, col, startX, baseY + (itemH + itemGap) * itemRow);
        Globals.cellData[(Globals.itemCount2 * (col + length) + itemRow)] = mirror;
      }
    }
  }

  /**
   * Does nothing while player.phase is 1. carId is set to 0 before the mode 3 lookup, so that
   * lookup always uses car 0.
   */
  public static void resumeTimers()
  {
    if (Globals.player.phase != 1)
    {
      Globals.player.carId = 0;

      if (Globals.gameMode == 3)
        Globals.bannerHeight = GameUtil.lookupStat(Globals.currentLayer, Globals.gameMode, Globals.player.carId);
      else if (Globals.gameMode == 4)
      {
        Globals.bannerTime = GameUtil.lookupStat(Globals.currentLayer, Globals.gameMode, 0);
        Globals.bannerWidth = 0;
      }
      else if (Globals.gameMode == 9)
      {
        Globals.gearB = 0;
      }
      else if (Globals.gameMode == 6)
        Globals.altPhase = 0;
      else {
        Globals.bannerWidth = 0;
      }
      Globals.boardDirty = true;

      // With an alert pending, both abPairBytes entries are set, the same as setPendingFlags(2).
      if (Globals.alertPending)
      {
        for (int idx = 0; idx < 2; idx++)
          Globals.abPairBytes[idx] = 1;
      }
    }
  }

  /**
   * Opcode 105 layout, 30 bytes into fields 5 to 24. The short at field 17 is skipped in the
   * stream and replaced with -1. updateCycleSprite later reads field 5 as the sprite, 6 as the
   * frame, 7 as the animation, 10 as the transition switch and 21 to 23 as transition period,
   * progress and mode.
   */
  static int readDoorRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[6] = Engine.readShort(data, pos);
    pos += 2;

    rec[7] = Engine.readShort(data, pos);
    pos += 2;

    rec[8] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[9] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[10] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[11] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[12] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[13] = Engine.readShort(data, pos);
    pos += 2;

    rec[14] = Engine.readShort(data, pos);
    pos += 2;

    rec[15] = Engine.readShort(data, pos);
    pos += 2;

    rec[16] = Engine.readShort(data, pos);
    pos += 2;

    rec[17] = -1;
    pos += 2;

    rec[18] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[19] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[20] = Engine.readShort(data, pos);
    pos += 2;

    rec[21] = Engine.readShort(data, pos);
    pos += 2;

    rec[22] = Engine.readShort(data, pos);
    pos += 2;

    rec[23] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[24] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    // A negative start frame is clamped to 0 when an animation id is set. When the id is negative,
    // the negative frame is kept.
    if ((rec[6] < 0) && (rec[7] >= 0)) {
      rec[6] = 0;
    }
    return pos;
  }

  /**
   * Allocates 49 page slots and loads stage 47 and stages 1 to 3 with the pack opened for each.
   * Page 47 holds the tile attribute rows that rebuildSpriteFlags and refreshSpriteRange read.
   */
  static void initStageTables() {
    Globals.pages = new short[49][][];
    Globals.commandTable = new short[49][][];
    Globals.tileIndex = new int[48];

    for (int idx = 0; idx < 48; idx++) {
      // Starting one frame behind frameCounter lets the first activateStage call for each stage
      // pass its once-per-frame guard.
      Globals.tileIndex[idx] = (Engine.frameCounter - 1);
    }

    loadStage(47, true);
    loadStage(1, true);
    loadStage(2, true);
    loadStage(3, true);

    Globals.buttonSprites = new Sprite[55];
    Globals.tileData = new byte[55];
    Globals.tileAttr = new byte[55];

    Globals.cellData = ((short[][])null);
    Globals.tileCols = ((short[][])null);
    Globals.gameOver = false;
    Globals.bonusPending = false;
  }

  /**
   * Writes "moves" followed by five label:value items, wrapping to a new line one font height
   * lower when the next item would pass the right screen edge. Each line is drawn on a black strip
   * from px to the screen edge. Font 64, 0, 8 is the MIDP proportional face, plain style, small
   * size.
   */
  static void drawStatusBar(Graphics graphics, int px, int py)
  {
    Font font = Font.getFont(64, 0, 8);
    graphics.setFont(font);
    int maxWidth = Engine.getScreenWidth() - px;
    int height = font.getHeight();
    String line = new StringBuffer().append("").append(Globals.playerMoves).append(" ").toString();

    String line2 = "";
    int stringWidth = font.stringWidth(line);
    int spare = 0;
    for (int k = 0; k < 5; k++)
    {
      String item = new StringBuffer().append(Globals.labelList[k]).append(":").append(Globals.valueList[k]).append(" ").toString();

      int itemWidth = font.stringWidth(item);

      if (stringWidth + itemWidth > maxWidth)
      {
        graphics.setColor(0);
        graphics.fillRect(px, py, Engine.getScreenWidth() - px, height);
        graphics.setColor(16777215);
        graphics.drawString(line, px, py, 0);

        line = item;
        stringWidth = itemWidth;
        py += height;
      }
      else
      {
        line = new StringBuffer().append(line).append(item).toString();
        stringWidth += itemWidth; } 
    }
    graphics.setColor(0);
    graphics.fillRect(px, py, Engine.getScreenWidth() - px, height);
    graphics.setColor(16777215);
    graphics.drawString(line, px, py, 0);
  }

  /**
   * Mode 0 sets the first flag, 1 sets the second and 2 sets both. Other modes change nothing.
   */
  public static void setPendingFlags(int mode)
  {
    switch (mode)
    {
    case 0:
      Globals.abPairBytes[0] = 1;
      break;
    case 1:
      Globals.abPairBytes[1] = 1;
      break;
    case 2:
      Globals.abPairBytes[0] = 1;
      Globals.abPairBytes[1] = 1;
      break;
    default:
      break;
    }
  }

  /**
   * Number of short fields after the 5-field header for each opcode. Unknown opcodes give 0.
   * copyStageScript adds one more slot to each page row.
   */
  static int recordSize(int code)
  {
    switch (code)
    {
    case 182:
      return 1;
    case 183:
      return 1;
    case 192:
      return 1;
    case 196:
      return 1;
    case 194:
      return 1;
    case 193:
      return 1;
    case 184:
      return 3;
    case 186:
      return 1;
    case 185:
      return 2;
    case 188:
      return 5;
    case 189:
      return 5;
    case 197:
      return 3;
    case 108:
      return 2;
    case 190:
      return 0;
    case 191:
      return 0;
    case 195:
      return 0;
    case 187:
      return 0;
    case 110:
      return 9;
    case 101:
      return 7;
    case 201:
      return 7;
    case 105:
      return 20;
    case 109:
      return 22;
    case 104:
      return 17;
    case 120:
      return 8;
    case 106:
      return 13;
    case 107:
      return 15;
    case 202:
      return 9;
    case 103:
      return 12;
    case 102:
      return 8;
    case 115:
      return 5;
    }
    return 0;
  }

  /**
   * Returns the frame width that the sprite in tile slot field 5 reports for field 6 of the same
   * page row.
   */
  static int getSpriteValue(int page, int row)
  {
    short arg = getValue(page, row, 6);
    short idx = getValue(page, row, 5);
    return Globals.buttonSprites[idx].getFrameWidth(arg);
  }

  static void clearSpriteState(int page, int row) {
    Globals.dispatchElement(page, Globals.pages[page][row], 0, 0);
  }

  /**
   * Recreates sprite 71 from car slot 0, prepares frames 1 to 7 and then 0, and leaves it showing
   * frame 0.
   */
  static void initMenu71()
  {
    Globals.sprites[71] = null;

    Globals.createCarAt(0, 71, false);

    prepareSpriteFrame(71, 1);
    prepareSpriteFrame(71, 2);
    prepareSpriteFrame(71, 3);
    prepareSpriteFrame(71, 4);
    prepareSpriteFrame(71, 5);
    prepareSpriteFrame(71, 6);
    prepareSpriteFrame(71, 7);
    prepareSpriteFrame(71, 0);
    Globals.sprites[71].setFrame(0);
  }

  /**
   * Formats one stat from computeStatValue followed by a unit string. Kind 0 is a time, kinds 1
   * and 3 are speeds converted by convertLevelToDisplay with the unit chosen by boardWrap, and
   * kind 2 is a rating. Other kinds append nothing.
   */
  static void appendStatText(StringBuffer buffer, int index, int kind, byte[] data)
  {
    int value = computeStatValue(index, kind, data);

    switch (kind)
    {
    case 0:
      GameUtil.appendTime(buffer, value, 10);
      GameUi.appendSeparated(buffer, Engine.getString(2075));
      break;
    case 1:
      Globals.appendNumber(buffer, convertLevelToDisplay(Globals.toKmh(value)));
      GameUi.appendSeparated(buffer, Engine.getString(Globals.boardWrap ? 2072 : 2073));
      break;
    case 3:
      Globals.appendNumber(buffer, convertLevelToDisplay(Globals.toKmh(value)));
      GameUi.appendSeparated(buffer, Engine.getString(Globals.boardWrap ? 2072 : 2073));
      break;
    case 2:
      GameUtil.appendDecimal(buffer, Globals.computeRating(index, kind, data));
      GameUi.appendSeparated(buffer, Engine.getString(2077));
    }
  }

  static void notifyListeners(int arg) {
    for (int idx = 0; idx < Globals.actors.length; idx++)
      Globals.actors[idx].setAiState(arg);
  }

  /**
   * Opcode 102 layout: header, two shorts and six unsigned bytes. That is 10 bytes and fields 5 to
   * 12.
   */
  static int readCombatRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = Engine.readShort(data, pos);
    pos += 2;

    rec[6] = Engine.readShort(data, pos);
    pos += 2;

    rec[7] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[8] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[9] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[10] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[11] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[12] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Copies the car type's fileTable row, then replaces its last entry with the modifier-adjusted
   * kind 1 stat. With scaled true, every entry is also converted by toKmh.
   */
  static int[] buildLevelValues(int index, byte[] data, boolean scaled)
  {
    int type = Globals.rowData[index][7];

    int length = Globals.fileTable[type].length;

    int[] values = new int[length];
    for (int k = 0; k < length - 1; k++)
    {
      values[k] = Globals.fileTable[type][k];
      if (scaled) values[k] = Globals.toKmh(values[k]);
    }
    values[(length - 1)] = computeStatValue(index, 1, data);
    if (scaled) values[(length - 1)] = Globals.toKmh(values[(length - 1)]);

    return values;
  }

  /**
   * Gives each of 10 objects a random x between 0 and the screen width and a random y between 0
   * and 50.
   */
  static final void initRewardTable()
  {
    for (int idx = 0; idx < 10; idx++)
    {
      Globals.objectBounds[idx][0] = Engine.random(0, Screen.width);

      Globals.objectBounds[idx][1] = Engine.random(0, 50);
    }
  }

  public static void setMaxTime()
  {
    Globals.availPoints = 999999L;
  }

  /**
   * Opcode 108 layout: header plus two unsigned bytes. loadFrameSequence reads field 6 as the
   * vertical-menu switch.
   */
  static int readHeaderRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[6] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Recreates sprite 73 from car slot 2, prepares frames 0 and 1, and then prepares all of it.
   */
  static void initMenu73()
  {
    Globals.sprites[73] = null;

    openScreen(2, 73);
    prepareSpriteFrame(73, 0);
    prepareSpriteFrame(73, 1);
    Globals.sprites[73].prepareAll();
    Globals.sprites[73].setFrame(0);
  }

  /**
   * Kind 0 walks the level curve and returns the stats accumulated up to level 100, interpolating
   * the step that crosses 100. Example: levels 0, 60, 120 with stats 0, 30, 40 give 30 + (100 -
   * 60) * 40 / 60 = 56, using integer division. If no level passes 100, the plain sum is returned.
   * Other kinds add each chosen modifier's column 3 + kind, scaled by (100 + the car's cam_96) / 100,
   * to the base stat; a modifier of 20 with bonus 50 adds 30.
   */
  static int computeStatValue(int index, int kind, byte[] scratch)
  {
    int total = 0;

    if (kind == 0)
    {
      int[] levels = buildLevelValues(index, scratch, false);
      int[] stats = buildStatArray(index, scratch, false);

      // The walk length comes from dataTable, so the fileTable row used by buildLevelValues must
      // be at least that long.
      int length = Globals.dataTable[Globals.rowData[index][7]].length;

      // The walk starts at index 1, so stats[0] never counts toward the total.
      for (int lvl = 1; lvl < length; lvl++)
        if (levels[lvl] > 100)
          return total + (100 - levels[(lvl - 1)]) * stats[lvl] / (levels[lvl] - levels[(lvl - 1)]);
        else {
          total += stats[lvl];
        }
      return total;
    }if (kind == 2)
    {
      int type = Globals.rowData[index][7];
      total = Globals.carStats[type][kind];

      for (int slot = 0; slot < 4; slot++)
      {
        int mod = scratch[slot] - 1;
        if (mod >= 0)
        {
          total += Globals.carModifiers[slot][mod][(3 + kind)] * (100 + Camera.cam_96[index]) / 100;
        }
      }
    }
    else if (kind == 1)
    {
      int type = Globals.rowData[index][7];
      total = Globals.carStats[type][kind];

      for (int slot = 0; slot < 4; slot++)
      {
        int mod = scratch[slot] - 1;
        if (mod >= 0)
        {
          total += Globals.carModifiers[slot][mod][(3 + kind)] * (100 + Camera.cam_96[index]) / 100;
        }
      }
    }
    else
    {
      int type = Globals.rowData[index][7];
      total = Globals.carStats[type][kind];

      for (int slot = 0; slot < 4; slot++)
      {
        int mod = scratch[slot] - 1;
        if (mod >= 0)
        {
          total += Globals.carModifiers[slot][mod][(3 + kind)] * (100 + Camera.cam_96[index]) / 100;
        }
      }
    }

    return total;
  }

  /**
   * Recreates sprite 72 from car slot 1, prepares five of its frames and then narrows its spacing
   * by 2 from the reset value.
   */
  static void initMenu72()
  {
    Globals.sprites[72] = null;

    openScreen(1, 72);

    prepareSpriteFrame(72, 0);
    prepareSpriteFrame(72, 1);
    prepareSpriteFrame(72, 2);
    prepareSpriteFrame(72, 5);
    prepareSpriteFrame(72, 6);

    Globals.sprites[72].setFrame(0);

    Globals.sprites[72].resetSpacing();
    Globals.sprites[72].setSpacing(Globals.sprites[72].getSpacing() - 2);
  }

  /**
   * Once per frame: advance the phase, ask for a redraw while it is changing, and on state 3 pass
   * mapWidth to Game.setState.
   */
  static void updateStep() {
    if (tickPhaseTimer(Engine.frameDelta)) {
      Globals.needsRedraw2 = true;
      if (Globals.gameState == 3)
        Game.setState(Globals.mapWidth);
    }
  }

  /**
   * Opcode 104 transition. rec[17] moves between 0 and limit + base, where base is rec[12] and
   * limit is rec[16], with 250 used when rec[16] is negative. While short of that target, musicOn
   * is cleared and the screen phase waits. With base 100 and limit -1 the target is 350, which
   * takes 7 frames at delta 50.
   */
  static void updateAnimTimer(short[] rec, int delta)
  {
    short base = rec[12];
    short limit = rec[16];

    if (limit < 0) limit = 250;

    if ((Globals.gameState == 0) || (Globals.gameState == 2))
    {
      short mode = rec[18];

      if (Globals.gameState == 0)
      {
        // Mode 2 snaps to the end when opening. Mode 1 stays put when closing. Running state 1
        // always snaps to the end.
        if (mode == 2)
        {
          rec[17] = (short) (limit + base);
        }
        else {
          rec[17] += delta;

          if (rec[17] < limit + base)
            Globals.musicOn = false;
          else
            rec[17] = (short) (limit + base);
        }
      }
      else if (mode != 1)
      {
        rec[17] -= delta;

        if (rec[17] > 0)
          Globals.musicOn = false;
        else
          rec[17] = 0;
      }
    }
    else if (Globals.gameState == 1)
    {
      rec[17] = (short) (limit + base);
    }
  }

  /**
   * Builds an opcode 104 cell from the menu's page row and template column col.
   */
  static short[] buildMirrorSprite(int slot, int col, int px, int py)
  {
    return Globals.makeCommandRecord104(Globals.selectedIndex, slot, col, px, py, Globals.pages[Globals.selectedIndex][Globals.lastKey], Globals.tileCols[col]);
  }

  /**
   * Only opcodes 105, 109, 104 and 115 change over time. Every other record is ignored here.
   */
  static void updateEntity(short[] rec, int delta)
  {
    switch (rec[0])
    {
    case 105:
      updateCycleSprite(rec, delta);
      break;
    case 109:
      updateMovingSprite(rec, delta);
      break;
    case 104:
      updateAnimTimer(rec, delta);
      break;
    case 115:
      advanceTimedEvent(rec, delta);
      break;
    default:
      break;
    }
  }

  /**
   * Draws text, or buffer when text is null, inside a box, and restores the sprite's frame before
   * returning. vAlign 0, 1 and 2 map to Graphics TOP, VCENTER and BOTTOM; hAlign 0, 1 and 2 map to
   * LEFT, HCENTER and RIGHT, anchored at the matching box edge. For example, hAlign 1 with width
   * 80 draws at baseX + 40.
   */
  static void drawText(short[] rec, String text, StringBuffer buffer, int baseX, int baseY, int width, int height, int vAlign, int hAlign, int menuKind, int frame, boolean layoutOnly)
  {
    int flags = 0;
    int offsetX = 0;
    int drawX = 0;
    int drawY = 0;

    int spriteId = menuIdFor(menuKind);

    if ((text == null) && (buffer == null)) {
      return;
    }
    switch (vAlign)
    {
    case 0:
      flags = 16;
      drawY = baseY;
      break;
    case 1:
      flags = 2;
      drawY = baseY + (height >> 1);
      break;
    case 2:
      flags = 32;
      drawY = baseY + height;
      break;
    default:
      break;
    }

    switch (hAlign)
    {
    case 0:
      flags |= 4;
      drawX = baseX;
      break;
    case 1:
      flags |= 1;
      drawX = baseX + (width >> 1);
      break;
    case 2:
      flags |= 8;
      drawX = baseX + width;
      break;
    default:
      break;
    }

    int savedFrame = Globals.sprites[spriteId].getFrame();
    if (frame >= 0) {
      Globals.sprites[spriteId].setFrame(frame);
    }

    // Wrapped layout is used when asked for or when rec[20] is 1. Otherwise a single line is
    // drawn.
    if ((layoutOnly) || (rec[20] == 1))
    {
      if (text == null) {
        text = buffer.toString();
      }
      short[] layout = Globals.sprites[spriteId].layoutText(text, width, height, false);

      Globals.sprites[72].resetSpacing();
      Globals.sprites[72].setSpacing(Globals.sprites[72].getSpacing() - 2);
      Globals.sprites[spriteId].drawWrappedText(Engine.graphics, text, layout, drawX, drawY, 0, -1, flags);
    }
    else
    {
      int rangeStart = Sprite.charRangeStart;

      int rangeLength = Sprite.charRangeLength;

      char[] chars = null;
      if (text == null)
      {
        chars = Globals.getCharBuffer(buffer);

        // A buffer is drawn from its char array, so the character range is set to its length and
        // put back afterwards.
        Sprite.setCharRange(0, buffer.length());
      }

      // text wider than the box scrolls through it like a marquee
      if ((rec[19] == 1) && (Globals.measureTextWidth(text, spriteId) > width))
      {
        // Marquee text runs from the left edge unless it is right-aligned. The offset is kept in
        // the last element of rec, which for page rows is the zeroed slot that copyStageScript
        // appends.
        if (hAlign != 2) { hAlign = 0; drawX = baseX; flags = (flags & ~1) | 4;
        }

        int shift = 0;

        GameUtil.loadViewportRect();
        switch (hAlign)
        {
        case 0:
          // Left marquee: the text is drawn at drawX minus the offset, and the offset grows by 3
          // per call. Once past the text width it becomes -width, so text 200 wide in an 80 box
          // restarts from the box's right side.
          shift = drawX - rec[(rec.length - 1)];
          rec[(rec.length - 1)] = (short) (rec[(rec.length - 1)] + 3);
          if (rec[(rec.length - 1)] > Globals.measureTextWidth(text, spriteId)) {
            rec[(rec.length - 1)] = (short) (-width);
          }
          // The clip is the box's column over the full screen height, so scrolled text never draws
          // outside the box.
          Engine.setClip(drawX, 0, width, Engine.getScreenHeight()); break;
        case 2:
          // Right marquee moves the other way: the offset shrinks by 3 and restarts at width once
          // below minus the text width.
          shift = drawX - rec[(rec.length - 1)];
          rec[(rec.length - 1)] = (short) (rec[(rec.length - 1)] - 3);
          if (rec[(rec.length - 1)] < -Globals.measureTextWidth(text, spriteId))
            rec[(rec.length - 1)] = (short) width;
          Engine.setClip(baseX, 0, width, Engine.getScreenHeight());
        }

        Globals.sprites[spriteId].drawTextLine(Engine.graphics, text, chars, shift, drawY, flags, -1, true, true);

        GameUtil.drawViewport();
      }
      else {
        Globals.sprites[spriteId].drawTextLine(Engine.graphics, text, chars, drawX, drawY, flags, -1, true, true);
      }

      if (text == null)
      {
        Sprite.setCharRange(rangeStart, rangeLength);
      }
    }

    Globals.sprites[spriteId].setFrame(savedFrame);
  }

  /**
   * Skips the opening transition and puts the screen straight into running state 1.
   */
  static void setPhaseRunning()
  {
    Globals.gameState = 1;
    Globals.scrollY = 250;
    Globals.musicOn = true;
  }

  /**
   * In the frame-sequence layout, an active record redraws everything for the cursor unless a
   * bonus is pending, and the pending flag is always cleared. In the list layout, an active record
   * draws the visible ring.
   */
  static void updateStageEntity(int delta, short[] rec)
  {
    if (isBusy())
    {
      if ((rec[5] == 1) && (!Globals.bonusPending)) {
        setArrayValue(Globals.cellFlags, Globals.selectedIndex, Globals.cursor);
      }
      Globals.bonusPending = false;
    }
    else {
      boolean active = rec[5] == 1;

      if (active) {
        layoutSpriteRing(Globals.cellFlags, Globals.selectedIndex, Globals.lastKey, Globals.cursor, Globals.itemCount2, Globals.menuPage, Globals.visibleCount);
      }
    }
  }

  /**
   * Scales a level for display, by 3.6 with boardWrap and by 2.237 without it. For example, 100
   * becomes 360 or 223 before roundDisplay. Zero returns 0 directly.
   */
  static final int convertLevelToDisplay(int level)
  {
    if (level == 0) {
      return 0;
    }
    return Globals.boardWrap ? Engine.roundDisplay(level * 36 / 10) : Engine.roundDisplay(level * 2237 / 1000);
  }

  /**
   * Rebuilds sprites in tiles from to to, both inclusive. A tile is rebuilt only when it is
   * referenced (0x2), not kind 2 (0x10), and either has no sprite or has flags that differ from
   * the snapshot rebuildSpriteFlags saved. Its attribute row base + idx on page 47 supplies the
   * kind in field 8 and switches in fields 9 to 11.
   */
  static void refreshSpriteRange(int from, int to)
  {
    int base = 92;

    if (Globals.activeCodes == Globals.LAYOUT_GRID) {
      base = 36;
    }
    for (int idx = from; idx <= to; idx++)
      if (((Globals.buttonSprites[idx] == null) || (Globals.tileData[idx] != Globals.tileAttr[idx])) && ((Globals.tileData[idx] & 0x2) != 0) && ((Globals.tileData[idx] & 0x10) == 0))
      {
        int row = base + idx;

        short kind = getValue(47, row, 8);
        Sprite old = Globals.buttonSprites[idx];

        boolean flagA = ((Globals.tileData[idx] & 0x8) != 0) || ((Globals.tileData[idx] & 0x20) != 0) || ((Globals.tileData[idx] & 0x40) != 0);

        boolean flagB = isFlagSet(47, row, 9);
        boolean flagC = isFlagSet(47, row, 10);
        boolean flagD = isFlagSet(47, row, 11);

        // Kind bit 0x4 makes a plain sprite. Bits 0x8, 0x20 and 0x40 make layers with variant 0, 1
        // or 2. With none of these bits set, the slot is left unchanged.
        if ((Globals.tileData[idx] & 0x4) != 0)
        {
          Globals.buttonSprites[idx] = GameUtil.createSprite(idx, kind, flagA, flagB, flagC);
        }
        else if ((Globals.tileData[idx] & 0x8) != 0)
        {
          Globals.buttonSprites[idx] = Globals.createLayerWithFlags(idx, kind, 0, 0, flagA, flagB, flagC, flagD, 0);
        }
        else if ((Globals.tileData[idx] & 0x20) != 0)
        {
          Globals.buttonSprites[idx] = Globals.createLayerWithFlags(idx, kind, 0, 0, flagA, flagB, flagC, flagD, 1);
        }
        else if ((Globals.tileData[idx] & 0x40) != 0)
          Globals.buttonSprites[idx] = Globals.createLayerWithFlags(idx, kind, 0, 0, flagA, flagB, flagC, flagD, 2);
        // The replaced sprite is released only when a different object took its slot.
        if ((old != null) && (old != Globals.buttonSprites[idx])) old.release();
      }
  }

  /**
   * Returns the shared Globals.textBuffer, so the next call overwrites the text a caller holds.
   */
  static StringBuffer buildStatText(int index, int kind, byte[] data)
  {
    Globals.textBuffer.delete(0, Globals.textBuffer.length());

    appendStatText(Globals.textBuffer, index, kind, data);

    return Globals.textBuffer;
  }

  /**
   * Opcode 115 layout: two unsigned bytes, two shorts and one byte. That is 7 bytes and fields 5
   * to 9.
   */
  static int readSpawnRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[6] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[7] = Engine.readShort(data, pos);
    pos += 2;

    rec[8] = Engine.readShort(data, pos);
    pos += 2;

    rec[9] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Opcode 109 layout, 35 bytes into fields 5 to 26. The shorts at fields 19 and 20 are skipped
   * and become runtime state: requested animation -1 and frame 0. Because of the -1, the first
   * updateMovingSprite call always picks up the animation for the current phase.
   */
  static int readCommandRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[6] = Engine.readShort(data, pos);
    pos += 2;

    rec[7] = Engine.readShort(data, pos);
    pos += 2;

    rec[8] = Engine.readShort(data, pos);
    pos += 2;

    rec[9] = Engine.readShort(data, pos);
    pos += 2;

    rec[10] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[11] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[12] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[13] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[14] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[15] = Engine.readShort(data, pos);
    pos += 2;

    rec[16] = Engine.readShort(data, pos);
    pos += 2;

    rec[17] = Engine.readShort(data, pos);
    pos += 2;

    rec[18] = Engine.readShort(data, pos);
    pos += 2;

    rec[19] = -1;
    pos += 2;

    rec[20] = 0;
    pos += 2;

    rec[21] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[22] = Engine.readShort(data, pos);
    pos += 2;

    rec[23] = Engine.readShort(data, pos);
    pos += 2;

    rec[24] = Engine.readShort(data, pos);
    pos += 2;

    rec[25] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[26] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  static void redrawSprite(int page, int row, int a1, int a2) {
    Globals.dispatchElement(page, Globals.pages[page][row], a1, a2);
  }

  /**
   * Adds the milliseconds since the matching markStart to this slot's total. It does this only in
   * drawMode 2, like markStart.
   */
  static void accumulateTime(int index)
  {
    if (Globals.drawMode == 2)
    {
      Globals.recordTimes[index] += System.currentTimeMillis() - Globals.recordIds[index];
    }
  }

  /**
   * Recomputes tileData flags for the 55 tiles, keeping the previous flags in tileAttr so
   * refreshSpriteRange can rebuild only tiles that changed. Flag 0x1 means unused and 0x2 means
   * referenced by field 5 of an opcode 105, 107, 109 or 120 record. Flags 0x4, 0x8, 0x10, 0x20 and
   * 0x40 come from attribute kinds 0, 1, 2, 3 and 4 in page 47.
   */
  static void rebuildSpriteFlags()
  {
    // Attribute rows for tile t are at page 47 row base + t, so page 47 needs base + 55 rows.
    int base = 92;

    if (Globals.activeCodes == Globals.LAYOUT_GRID) {
      base = 36;
    }
    // Saves the previous flags so refreshSpriteRange can tell which tiles changed.
    System.arraycopy(Globals.tileData, 0, Globals.tileAttr, 0, 55);

    for (int idx = 0; idx < 55; idx++) {
      Globals.tileData[idx] = 1;
    }
    // Pages 0 to 47 are scanned, and any tile index in field 5 of an opcode 105, 107, 109 or 120
    // row is marked. That index must be below 55.
    for (int page = 0; page < 48; page++)
    {
      if (Globals.pages[page] != null)
      {
        for (int row = 0; row < Globals.pages[page].length; row++)
        {
          short s = -1;

          if (Globals.pages[page][row][0] == 105)
            s = Globals.pages[page][row][5];
          else if (Globals.pages[page][row][0] == 107)
            s = Globals.pages[page][row][5];
          else if (Globals.pages[page][row][0] == 109)
            s = Globals.pages[page][row][5];
          else if (Globals.pages[page][row][0] == 120) {
            s = Globals.pages[page][row][5];
          }
          if (s != -1) {
            // Assignment rather than OR drops the unused bit 0x1, so the tile now counts as
            // referenced.
            Globals.tileData[s] = 2;
          }
        }
      }
    }

    int spare = 0;
    for (int tile = 0; tile < 55; tile++) {
      if ((Globals.tileData[tile] & 0x2) != 0)
      {
        int attrIdx = base + tile;

        if (isFlagSet(47, attrIdx, 6))
        {
          short kind = getValue(47, attrIdx, 7);

          if (kind == 2) {
            Globals.tileData[tile] = (byte)(Globals.tileData[tile] | 0x10);
          }
          else if (kind == 1) {
            Globals.tileData[tile] = (byte)(Globals.tileData[tile] | 0x8);
          }
          else if (kind == 0) {
            Globals.tileData[tile] = (byte)(Globals.tileData[tile] | 0x4);
          }
          else if (kind == 3) {
            Globals.tileData[tile] = (byte)(Globals.tileData[tile] | 0x20);
          }
          else if (kind == 4) {
            Globals.tileData[tile] = (byte)(Globals.tileData[tile] | 0x40);
          }
        }
        else if ((tile != 2) && (tile != 4)) {
          Globals.tileData[tile] = 1;
        }
      }
      // Unused tiles lose their sprite here. Tiles that stay referenced keep theirs until
      // refreshSpriteRange runs.
      if (((Globals.tileData[tile] & 0x1) != 0) && (Globals.buttonSprites[tile] != null))
      {
        Globals.buttonSprites[tile].release();

        Globals.buttonSprites[tile] = null;
      }
    }
  }

  /**
   * Reads the parsed value in commandTable, which runtime edits to pages never change.
   */
  static final short getScriptValue(int page, int row, int field)
  {
    return Globals.commandTable[page][row][field];
  }

  /**
   * Opcode 109 animated cell. The wanted animation is rec[8] when opening, rec[9] when closing and
   * rec[7] otherwise. An optional transition in fields 16 and 23 to 25 follows the same rules as
   * updateAnimTimer. Frames advance once the timer in rec[15] reaches the frame duration times
   * frameDelay.
   */
  static void updateMovingSprite(short[] rec, int delta)
  {
    short sprIdx = rec[5];
    int frame = rec[20];

    Sprite sprite = Globals.buttonSprites[sprIdx];

    short requestId = rec[19];
    short activeId = rec[7];

    if (Globals.gameState == 0)
      activeId = rec[8];
    else if (Globals.gameState == 2) {
      activeId = rec[9];
    }
    if (rec[12] == 1)
    {
      short base = rec[16];
      short limit = rec[23];

      if (limit < 0) limit = 250;

      if ((Globals.gameState == 0) || (Globals.gameState == 2))
      {
        short mode = rec[25];

        if (Globals.gameState == 0)
        {
          if (mode == 2)
          {
            rec[24] = (short) (limit + base);
          }
          else {
            rec[24] += delta;

            if (rec[24] < limit + base)
              Globals.musicOn = false;
            else
              rec[24] = (short) (limit + base);
          }
        }
        else if (mode != 1)
        {
          rec[24] -= delta;

          if (rec[24] > 0)
            Globals.musicOn = false;
          else
            rec[24] = 0;
        }
      }
      else if (Globals.gameState == 1)
      {
        rec[24] = (short) (limit + base);
      }
    }

    // Changing animation resets frame and timer and returns, so the new animation starts on the
    // next call. In state 3 the switch is not made.
    if ((activeId != requestId) && (Globals.gameState != 3))
    {
      rec[19] = (short) activeId;

      rec[20] = 0;

      rec[15] = 0;

      return;
    }
    else if ((sprite == null) || (sprite.getAnimationCount() < requestId))
    {
      return;
    }

    if (requestId < 0)
    {
      // A negative request shows the still frame in rec[6], or frame 0 when that is negative.
      rec[20] = (rec[6] >= 0 ? rec[6] : 0);

      return;
    }
    int timer = rec[15];

    // With a frame rate of 1000 the timer counts update calls instead of elapsed delta.
    if (Screen.frameRate == 1000) timer++; else {
      timer += delta;
    }
    int frameCount = sprite.getFrameCount(requestId);

    int frameLength = sprite.getFrameDuration(requestId, frame) * Globals.frameDelay;

    frame++;

    // Only running state 1 loops. With 4 frames, frame 3 wraps to 0 there. In other states the
    // animation holds on frame 3 because frame 4 is not below 4.
    if ((Globals.gameState == 1) && (frame >= frameCount)) {
      frame %= frameCount;
    }
    // When rec[10] is 1, the screen transition waits until this animation has reached its last
    // frame.
    if ((rec[10] == 1) && ((Globals.gameState == 0) || (Globals.gameState == 2)) && (frame < frameCount))
    {
      Globals.musicOn = false;
    }

    if (frame < frameCount)
    {
      if (timer >= frameLength)
      {
        timer = 0;

        rec[20] = (short)frame;
      }
    }

    // The timer keeps counting while the frame holds, so the next step comes as soon as the
    // duration is reached.
    rec[15] = (short)timer;

    Globals.needsRedraw2 = true;
  }

  public static void commitSelection()
  {
    Globals.cursorCol = Globals.colIndex;
  }

  /**
   * Optionally draws the offscreen buffer first, then redraws every row of the page at offset 0,
   * 0.
   */
  static void refreshStage(int page, boolean redraw)
  {
    if (redraw) {
      Globals.drawOffscreen(Engine.graphics);
    }
    for (int row = 0; row < Globals.pages[page].length; row++)
      resetSpriteState(page, row);
  }

  static void setSpriteVisible(int page)
  {
    Globals.drawPage(page, true);
  }

  static void setSpriteStat(int page, int row, int a1, int a2) {
    Globals.dispatchElement(page, Globals.pages[page][row], a1, a2);
  }
  /**
   * Copies the car type's dataTable row and lowers each entry by half of every chosen modifier's
   * column 3 value, scaled by cam_96. Value 50 with a modifier of 20 and boost 0 becomes 40. With
   * toSeconds true, each result is then converted.
   */
  static int[] buildStatArray(int index, byte[] data, boolean toSeconds) {
    int type = Globals.rowData[index][7];

    int length = Globals.dataTable[type].length;

    int[] values = new int[length];
    for (int idx = 0; idx < length; idx++)
    {
      values[idx] = Globals.dataTable[type][idx];

      for (int slot = 0; slot < 4; slot++)
      {
        int mod = data[slot] - 1;
        if (mod >= 0)
        {
          int penalty = Globals.carModifiers[slot][mod][3] * (100 + Camera.cam_96[index]) / 100;

          values[idx] -= penalty / 2;
        }
      }
      if (toSeconds) values[idx] = Globals.toSeconds(values[idx]);
    }

    return values;
  }

  static void setArrayValue(int[] values, int index, int value)
  {
    Globals.drawAllSprites(values, index, value, 0, 0);
  }
  /**
   * Opcode 201 layout: header plus seven unsigned bytes, filling fields 5 to 11.
   */
  static int readPositionRecord(byte[] data, int offset, short[] rec) {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[6] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[7] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[8] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[9] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[10] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[11] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Opcode 107 layout, 20 bytes into fields 5 to 19. Unlike the other readers, bytes here are not
   * masked with 255, so any sign the byte value carries is kept.
   */
  static int readAdvancedRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = (short)Engine.readByte(data, pos);
    pos++;

    rec[6] = Engine.readShort(data, pos);
    pos += 2;

    rec[7] = Engine.readShort(data, pos);
    pos += 2;

    rec[8] = Engine.readShort(data, pos);
    pos += 2;

    rec[9] = Engine.readShort(data, pos);
    pos += 2;

    rec[10] = Engine.readShort(data, pos);
    pos += 2;

    rec[11] = (short)Engine.readByte(data, pos);
    pos++;

    rec[12] = (short)Engine.readByte(data, pos);
    pos++;

    rec[13] = (short)Engine.readByte(data, pos);
    pos++;

    rec[14] = (short)Engine.readByte(data, pos);
    pos++;

    rec[15] = (short)Engine.readByte(data, pos);
    pos++;

    rec[16] = (short)Engine.readByte(data, pos);
    pos++;

    rec[17] = (short)Engine.readByte(data, pos);
    pos++;

    rec[18] = (short)Engine.readByte(data, pos);
    pos++;

    rec[19] = (short)Engine.readByte(data, pos);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Each record's parsed form starts with 5 header shorts: opcode, one short field, x, y and one
   * byte field.
   */
  static int headerSize()
  {
    return 5;
  }

  /**
   * Opcode 105 animation. An optional transition uses rec[21] as period (250 when negative),
   * rec[14] as base, rec[22] as progress and rec[23] as mode. The frame in rec[6] advances when
   * the timer in rec[13] reaches the frame duration times frameDelay.
   */
  static void updateCycleSprite(short[] rec, int delta)
  {
    short sprIdx = rec[5];

    Sprite sprite = Globals.buttonSprites[sprIdx];

    short frame = rec[6];
    short animId = rec[7];
    short base = rec[14];

    if (rec[10] == 1)
    {
      short period = rec[21];

      if (period < 0) period = 250;

      if ((Globals.gameState == 0) || (Globals.gameState == 2))
      {
        short mode = rec[23];

        if (Globals.gameState == 0)
        {
          if (mode == 2)
          {
            rec[22] = (short) (period + base);
          }
          else {
            rec[22] += delta;

            if (rec[22] < period + base)
              Globals.musicOn = false;
            else
              rec[22] = (short) (period + base);
          }
        }
        else if (mode != 1)
        {
          rec[22] -= delta;

          if (rec[22] > 0)
            Globals.musicOn = false;
          else
            rec[22] = 0;
        }
      }
      else if (Globals.gameState == 1)
      {
        rec[22] = (short) (period + base);
      }
    }

    // The 0x600 bits are masked off before the count check, so an animation id of 0x203 is checked
    // as animation 3.
    if ((animId < 0) || (sprite == null) || (sprite.getAnimationCount() < (animId & 0xFFFFF9FF)))
    {
      return;
    }
    int timer = rec[13];

    // A frame rate of 1000 makes the timer count calls rather than elapsed milliseconds, as in
    // updateMovingSprite.
    if (Screen.frameRate == 1000) timer++; else {
      timer += delta;
    }
    // ids with bits 0x600 play once and then mark the record as finished
    if ((animId & 0x600) != 0)
    {
      int animIdx = animId & 0xFFFFF9FF;

      int count = sprite.getFrameCount(animIdx);

      // A play-once animation stops on its last frame and sets rec[12] to 1. It never wraps.
      if (frame < count - 1)
      {
        if (timer >= sprite.getFrameDuration(animIdx, frame) * Globals.frameDelay)
        {
          timer = 0;
          rec[6] = (short)((frame + 1) % count);
        }
      }
      else {
        rec[12] = 1;
      }
    }
    else {
      int animIdx = sprite.getFrameCount(animId);

      if (timer >= sprite.getFrameDuration(animId, frame) * Globals.frameDelay)
      {
        timer = 0;

        // Looping animations wrap: frame 3 of 4 goes to 0.
        rec[6] = (short)((frame + 1) % animIdx);
      }
    }

    rec[13] = (short)timer;
  }

  /**
   * Updates the cell shown for each visible slot, starting at start and wrapping around ringSize.
   * ringSize 5, visible 3 and start 4 visit slots 4, 0 and 1. The focused slot uses group 1, bit
   * 31 of flags uses group 2, bit 30 uses group 3, and everything else uses group 0.
   */
  static void refreshRing(int[] flags, int ringSize, int visible, int start, int focus)
  {
    int count = ringSize < visible ? ringSize : visible;
    for (int k = 0; k < count; k++)
    {
      int slot = (start + k) % ringSize;

      int spare = -1;

      int cellIdx = 0;
      if (focus == slot) {
        cellIdx = slot + ringSize * 1;
      }
      else if ((flags[slot] & 0x80000000) == -2147483648) {
        cellIdx = slot + ringSize * 2;
      }
      else if ((flags[slot] & 0x40000000) == 1073741824) {
        cellIdx = slot + ringSize * 3;
      }
      else {
        cellIdx = slot + ringSize * 0;
      }
      updateEntity(Globals.cellData[cellIdx], Engine.frameDelta);

      Globals.needsRedraw2 = true;
    }
  }

  /**
   * Returns the first pattern whose leading entries equal the whole input history, or -1. Each
   * pattern must be at least as long as the history. An empty history never matches.
   */
  public static int findPatternIndex(int[][] patterns)
  {
    for (int idx = 0; idx < patterns.length; idx++)
      for (int k = 0; k < Globals.inputHistory.length; k++)
        if (patterns[idx][k] != Globals.inputHistory[k])
          break;
        else if (k == Globals.inputHistory.length - 1)
          return idx;

    return -1;
  }

  /**
   * Draws each visible slot as a source cell from groups 0 to 3 and a target cell from groups 4 to
   * 7, with the group chosen as in refreshRing. All are shifted up by offset item steps: offset 2
   * with steps 20 and 4 gives -48.
   */
  static void layoutSpriteRing(int[] flags, int page, int row, int focus, int ringSize, int offset, int visible)
  {
    short stepA = Globals.pages[page][row][9];
    short stepB = Globals.pages[page][row][10];
    int count = ringSize < visible ? ringSize : visible;

    for (int k = 0; k < count; k++)
    {
      int slot = (offset + k) % ringSize;

      int offsetY = -(offset * (stepA + stepB));

      int srcIdx = -1;
      int dstIdx = -1;
      if (focus == slot)
      {
        srcIdx = slot + ringSize * 1;
        dstIdx = slot + ringSize * 5;

        // The focused target cell borrows fields 15 and 16 of the menu row for this draw only.
        Globals.cellData[dstIdx][9] = Globals.pages[page][row][15];
        Globals.cellData[dstIdx][10] = Globals.pages[page][row][16];
      }
      else if ((flags[slot] & 0x80000000) == -2147483648)
      {
        srcIdx = slot + ringSize * 2;
        dstIdx = slot + ringSize * 6;
      }
      else if ((flags[slot] & 0x40000000) == 1073741824)
      {
        srcIdx = slot + ringSize * 3;
        dstIdx = slot + ringSize * 7;
      }
      else
      {
        srcIdx = slot + ringSize * 0;
        dstIdx = slot + ringSize * 4;
      }

      Globals.dispatchElement(page, Globals.cellData[srcIdx], 0, offsetY);

      // The low 28 bits of the slot's flags are passed on, so state bits 30 and 31 are not
      // included.
      Globals.drawElementFromSlot(flags[slot] & 0xFFFFFFF, page, Globals.cellData[dstIdx], 0, offsetY);

      // Every target cell is reset to fields 13 and 14 after drawing, which undoes the focus
      // values before the next frame.
      Globals.cellData[dstIdx][9] = Globals.pages[page][row][13];
      Globals.cellData[dstIdx][10] = Globals.pages[page][row][14];
    }
  }

  /**
   * Sets up ten named timers for drawDebugGrid and five named counters for drawStatusBar.
   */
  static void initDebugStats()
  {
    Globals.recordIds = new long[10];
    Globals.recordTimes = new long[10];

    Globals.nameList = new String[10];
    Globals.nameList[0] = new String("bg");
    Globals.nameList[1] = new String("rd");
    Globals.nameList[2] = new String("rain");
    Globals.nameList[3] = new String("w");
    Globals.nameList[4] = new String("len");
    Globals.nameList[5] = new String("fx");
    Globals.nameList[6] = new String("ptc");
    Globals.nameList[7] = new String("intf");
    Globals.nameList[8] = new String("map");
    Globals.nameList[9] = new String("obj");

    Globals.valueList = new int[5];

    Globals.labelList = new String[5];
    Globals.labelList[0] = new String("fTri");
    Globals.labelList[1] = new String("tScale");
    Globals.labelList[2] = new String("tPersp");
    Globals.labelList[3] = new String("line");
    Globals.labelList[4] = new String("rect");
  }

  static void onFrameSequenceStart()
  {
  }

  /**
   * Sums column stat of each chosen modifier, scaled by the car's cam_96 boost. A value of 40 with
   * boost 25 adds 50. A slot byte of 0 means no modifier.
   */
  static int sumBonus(int stat, byte[] data, int index)
  {
    int total = 0;

    for (int slot = 0; slot < 4; slot++)
    {
      int mod = data[slot] - 1;
      if (mod >= 0)
      {
        total += Globals.carModifiers[slot][mod][stat] * (100 + Camera.cam_96[index]) / 100;
      }
    }
    return total;
  }

  static void prepareSpriteFrame(int page, int frame)
  {
    // Each frame is made current before it is prepared.
    Globals.sprites[page].setFrame(frame);
    Globals.sprites[page].prepareFrame(frame, 0, -1, -1);
  }

  /**
   * Each record's header takes 8 bytes in the stream: byte, three shorts, byte.
   */
  static int recordHeaderBytes()
  {
    return 8;
  }

  /**
   * Opcode 106 layout: header, one byte, two shorts and ten bytes. That is 15 bytes and fields 5
   * to 17.
   */
  static int readBlockRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[6] = Engine.readShort(data, pos);
    pos += 2;

    rec[7] = Engine.readShort(data, pos);
    pos += 2;

    rec[8] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[9] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[10] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[11] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[12] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[13] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[14] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[15] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[16] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[17] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  static void showMessage(String text, int page, int row)
  {
    Globals.drawTextWithLayout(text, null, page, Globals.pages[page][row], 0, 0, -1);
  }

  /**
   * Builds the frame-sequence layout. gameOver is set so refreshView and updateStageEntity switch
   * to it. Cell 0 is the marker, built from row + 1 at the first listed row's position. Cells 1 to
   * count hold rows start to end, so start 3 and end 5 fill cells 1 to 3 from rows 3, 4 and 5.
   */
  public static void loadFrameSequence(int first, int selected, int row, int start, int end)
  {
    onFrameSequenceStart();

    Globals.gameOver = true;

    Globals.selectedIndex = selected;
    Globals.lastKey = row;
    Globals.focusIndex = -1;
    Globals.hoverIndex = -1;
    Globals.dragIndex = -1;
    short[] rec;
    rec = Globals.pages[selected][row];

    Globals.menuVisible = (Globals.pages[selected][row][6] == 1);

    int count = end - start + 1;

    allocateFrameBuffer(Globals.selectedIndex, count + 1);

    short[] spr = null;
    spr = Globals.makeCommandRecord109(selected, 0, Globals.pages[selected][start][2], Globals.pages[selected][start][3], Globals.pages[selected][row + 1]);

    Globals.cellData[0] = spr;

    for (int k = 0; k < count; k++)
    {
      int cell = k + 1;
      int rowIdx = start + k;

      // Past the page end or at a missing row the fill stops early. Later cells stay null, and
      // refreshRowsFrom skips them.
      if ((rowIdx >= Globals.pages[selected].length) || (Globals.pages[selected][rowIdx] == null))
      {
        break;
      }

      short[] cellRec = Globals.makeCommandRecord109(selected, cell, Globals.pages[selected][rowIdx][2], Globals.pages[selected][rowIdx][3], Globals.pages[selected][rowIdx]);

      Globals.cellData[cell] = cellRec;
    }
  }

  static void incrementCounter(int index)
  {
    Globals.valueList[index] += 1;
  }

  public static void addTime()
  {
    Globals.availPoints += 10000L;
  }

  /**
   * Opcode 110 layout: two bytes, four shorts and three bytes. That is 13 bytes and fields 5 to
   * 13.
   */
  static int readTimerRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[6] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[7] = Engine.readShort(data, pos);
    pos += 2;

    rec[8] = Engine.readShort(data, pos);
    pos += 2;

    rec[9] = Engine.readShort(data, pos);
    pos += 2;

    rec[10] = Engine.readShort(data, pos);
    pos += 2;

    rec[11] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[12] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[13] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Opcode 120 layout: byte, short, three bytes, two shorts and one byte. That is 11 bytes and
   * fields 5 to 12.
   */
  static int readLoopRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[6] = Engine.readShort(data, pos);
    pos += 2;

    rec[7] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[8] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[9] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[10] = Engine.readShort(data, pos);
    pos += 2;

    rec[11] = Engine.readShort(data, pos);
    pos += 2;

    rec[12] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Clears grid rows in order, like clearGridCells. As soon as a row whose abBytesA entries are
   * all 2 is reached, the method returns, leaving that row and every later row as they were. A row
   * with no entries also counts as all 2.
   */
  public static void resetGridIfComplete()
  {
    for (int row = 0; row < 7; row++)
      for (int col = 0; col < Globals.slotCount; col++)
      {
        int count = 0;
        for (int k = 0; k < Globals.abBytesA[row].length; k++)
          if (Globals.abBytesA[row][k] == 2) count++;
        if (count == Globals.abBytesA[row].length)
          return;
        Globals.bannerBytes[row][col] = 0;
        Globals.slotTable[row][col][0] = 1;
        Globals.slotTable[row][col][1] = 1;
      }
  }

  /**
   * Handles input only in running state 1. A vertical menu uses up and down and a horizontal one
   * uses left and right. The cursor skips items with bit 31 set in cellFlags and gives up when it
   * comes back to where it started.
   */
  static void handleCursorInput()
  {
    if (Globals.gameState != 1) {
      return;
    }
    int savedCursor = Globals.cursor;
    int startCursor = Globals.cursor;
    int savedPage = Globals.menuPage;
    int startPage = Globals.menuPage;

    if (((Globals.menuVisible) && (GameUi.isKeyPressed(Globals.keysUp))) || ((!Globals.menuVisible) && (GameUi.isKeyPressed(Globals.keysLeft))))
    {
      do
      {
        Globals.cursor -= 1;
        if (Globals.cursor < Globals.menuPage) {
          Globals.menuPage -= 1;
        }
        // A vertical menu wraps to the last item and scrolls so it shows: 6 items with 4 visible
        // give cursor 5 and menuPage 2. A horizontal menu returns to its start, which also ends
        // the loop.
        if (Globals.cursor < 0)
          if (Globals.menuVisible)
          {
            Globals.requestEntry(8, true);
            Globals.cursor = (Globals.itemCount2 - 1);

            Globals.menuPage = ((0 > Globals.itemCount2 - Globals.visibleCount) ? 0 : Globals.itemCount2 - Globals.visibleCount);
          }
          else {
            Globals.cursor = startCursor;

            Globals.menuPage = startPage;
          }
        else {
          Globals.requestEntry(8, true);
        }
      }
      while (
        (Globals.cursor != startCursor) && ((Globals.cellFlags[Globals.cursor] & 0x80000000) == -2147483648));
      Globals.needsRedraw2 = true;
    }
    else if (((Globals.menuVisible) && (GameUi.isKeyPressed(Globals.keysDown))) || ((!Globals.menuVisible) && (GameUi.isKeyPressed(Globals.keysRight))))
    {
      do
      {
        Globals.cursor += 1;

        if (Globals.cursor > Globals.menuPage + Globals.visibleCount - 1) {
          Globals.menuPage += 1;
        }
        if (Globals.cursor == Globals.itemCount2)
          if (Globals.menuVisible)
          {
            Globals.requestEntry(8, true);
            Globals.cursor = 0;

            Globals.menuPage = 0;
          }
          else {
            Globals.cursor = startCursor;

            Globals.menuPage = startPage;
          }
        else {
          Globals.requestEntry(8, true);
        }
      }
      while (
        (Globals.cursor != startCursor) && ((Globals.cellFlags[Globals.cursor] & 0x80000000) == -2147483648));
      Globals.needsRedraw2 = true;
    }
    else if ((GameUi.isKeyPressed(Globals.keysFire)) && (Globals.arg1 != -1))
    {
      // Fire requires arg1 to be set. Low flag bits of 2066 give entry 9. Action 5 or 6 does
      // nothing. A locked item on cameraY 14, or too few points for the item on cameraY 22, gives
      // entry 29.
      if ((Globals.cellFlags[Globals.cursor] & 0xFFFFFFF) == 2066)
      {
        Globals.requestEntry(9, true);
      }
      else if ((Globals.pendingAction2 == 6) || (Globals.pendingAction2 == 5))
      {
      }
      else if ((Globals.cameraY == 14) && (GameUi.isLocked(Globals.currentLayer, Globals.cursor)) || ((Globals.cameraY == 22) && (Globals.availPoints < Globals.rowData[Globals.indexMap[Globals.cursor]][8])))
      {
        Globals.requestEntry(29, true);
      }
      else if (!Globals.isAbout);
    }
    else if ((GameUi.isKeyPressed(Globals.backKeys)) && (Globals.arg2 != -1))
    {
      Globals.requestEntry(9, true);

    }
  }

  static void clearCounters()
  {
    for (int idx = 0; idx < 10; idx++)
    {
      Globals.recordIds[idx] = 0L;
      Globals.recordTimes[idx] = 0L;
    }

    for (int idx = 0; idx < 5; idx++) {
      Globals.valueList[idx] = 0;
    }
  }

  /**
   * Copies each parsed record into a page row one slot longer, with that last slot zeroed. An
   * existing row of the right length is reused, so references such as tileCols still point to live
   * rows after a reload.
   */
  static void copyStageScript(int stage)
  {
    for (int row = Globals.commandTable[stage].length - 1; row >= 0; row--)
    {
      int size = headerSize() + recordSize(Globals.commandTable[stage][row][0]) + 1;

      if ((Globals.pages[stage][row] == null) || (Globals.pages[stage][row].length != size))
      {
        Globals.pages[stage][row] = new short[size];
      }
      Globals.pages[stage][row][(size - 1)] = 0;

      for (int k = size - 2; k >= 0; k--)
        Globals.pages[stage][row][k] = Globals.commandTable[stage][row][k];
    }
  }

  public static void toggleFlag()
  {
    Globals.finished = (!Globals.finished);
  }

  /**
   * Reads the 8-byte header into fields 0 to 4. Field 0 is the unsigned opcode that updateEntity
   * and rebuildSpriteFlags switch on, and fields 2 and 3 are used as x and y.
   */
  static int readRecordHeader(byte[] data, int pos, short[] rec)
  {
    rec[0] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[1] = Engine.readShort(data, pos);
    pos += 2;

    rec[2] = Engine.readShort(data, pos);
    pos += 2;

    rec[3] = Engine.readShort(data, pos);
    pos += 2;

    rec[4] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    return pos;
  }

  /**
   * Opcode 104 layout: 24 bytes into fields 5 to 21. updateAnimTimer reads field 12 as base, 16 as
   * limit, 17 as progress and 18 as mode.
   */
  static int readShopRecord(byte[] data, int offset, short[] rec)
  {
    int pos = readRecordHeader(data, offset, rec);

    rec[5] = Engine.readShort(data, pos);
    pos += 2;

    rec[6] = Engine.readShort(data, pos);
    pos += 2;

    rec[7] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[8] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[9] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[10] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[11] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[12] = Engine.readShort(data, pos);
    pos += 2;

    rec[13] = Engine.readShort(data, pos);
    pos += 2;

    rec[14] = Engine.readShort(data, pos);
    pos += 2;

    rec[15] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[16] = Engine.readShort(data, pos);
    pos += 2;

    rec[17] = Engine.readShort(data, pos);
    pos += 2;

    rec[18] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[19] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[20] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    rec[21] = (short) (Engine.readByte(data, pos) & 255);
    pos++;

    for (int idx = 0; idx < rec.length; idx++);

    return pos;
  }

  /**
   * Space for 8 groups of flags.length cells, the sprite and mirror groups enterStage fills.
   */
  static void allocateSpriteBuffer(int selected, int row, int[] flags)
  {
    Globals.cellData = new short[flags.length * 4 + flags.length * 4][];
  }

  /**
   * Bytes after the 8-byte header for each opcode. It must match what the opcode's reader
   * consumes, or the first pass of parseStageScript miscounts records. Unknown opcodes give 0.
   */
  static int recordSizeExtra(int code)
  {
    switch (code)
    {
    case 182:
      return 1;
    case 183:
      return 1;
    case 192:
      return 2;
    case 196:
      return 2;
    case 194:
      return 1;
    case 193:
      return 1;
    case 184:
      return 5;
    case 186:
      return 2;
    case 185:
      return 3;
    case 188:
      return 8;
    case 189:
      return 8;
    case 197:
      return 5;
    case 108:
      return 2;
    case 190:
      return 0;
    case 191:
      return 0;
    case 195:
      return 0;
    case 187:
      return 0;
    case 110:
      return 13;
    case 101:
      return 9;
    case 201:
      return 7;
    case 105:
      return 30;
    case 109:
      return 35;
    case 104:
      return 24;
    case 120:
      return 11;
    case 106:
      return 15;
    case 107:
      return 20;
    case 202:
      return 12;
    case 103:
      return 14;
    case 102:
      return 10;
    case 115:
      return 7;
    }
    return 0;
  }

  /**
   * Input is handled first, so the records updated and the cells refreshed this frame already use
   * the new cursor.
   */
  public static void handleSelection(int frame)
  {
    if (!Globals.disabled) {
      handleCursorInput();
    }
    activateStage(frame, Engine.frameDelta);
    refreshView();
  }

  /**
   * Undoes one runtime edit by copying the parsed value back from commandTable.
   */
  static void restoreScriptValue(int page, int row, int field)
  {
    Globals.pages[page][row][field] = Globals.commandTable[page][row][field];
  }

  /**
   * Counts keys pressed in the order of keyCodes, with progress kept in lives. Finishing the
   * sequence sets autoFill and starts over. A wrong key resets progress to 0, even if it is the
   * first code, and no key press (-1) keeps it.
   */
  public static void checkKeySequence()
  {
    int key = Engine.getPressedKey();

    if (key == Globals.keyCodes[Globals.lives])
    {
      Globals.lives += 1;

      if (Globals.lives == Globals.keyCodes.length)
      {
        Globals.lives = 0;

        Globals.autoFill = true;
      }
    }
    else if (key != -1) {
      Globals.lives = 0;
    }
  }

  static void resetSpriteState(int page, int row) {
    Globals.drawElement(page, row, 0, 0);
  }

  /**
   * Sets musicOn and sfxOn back to true before the records run, so only records still in motion
   * this frame can clear them. The guard lets a stage's records update at most once per
   * frameCounter value, but frameTick and both flags are updated even on a repeat call.
   */
  static void activateStage(int stage, int delta)
  {
    Globals.frameTick += delta;

    Globals.musicOn = true;
    Globals.sfxOn = true;

    if (Globals.tileIndex[stage] == Engine.frameCounter) {
      return;
    }
    Globals.tileIndex[stage] = Engine.frameCounter;

    for (int row = 0; row < Globals.pages[stage].length; row++)
      updateEntity(Globals.pages[stage][row], delta);
  }

  /**
   * Animates the marker and rows in the frame-sequence layout, or the visible ring of cells in the
   * list layout.
   */
  public static void refreshView()
  {
    if (isBusy())
    {
      refreshRowsFrom(Globals.cursor);
    }
    else
    {
      refreshRing(Globals.cellFlags, Globals.itemCount2, Globals.visibleCount, Globals.menuPage, Globals.cursor);
    }
  }

  /**
   * count includes the marker cell, which is why loadFrameSequence passes the row count plus one.
   */
  static void allocateFrameBuffer(int selected, int count)
  {
    Globals.cellData = new short[count][];
  }

  /**
   * Sums iconPositions from index onward while entries share the sign of the first, wrapping at
   * wrapWidth. It stops at a zero, a sign change or after one lap, so 3, 2, -1 from 0 gives 5. A
   * zero at index gives 0.
   */
  public static int sumRingValues(int index)
  {
    int sum = 0;

    int j = index;

    if (Globals.iconPositions[index] != 0) {
      for (; 
        Globals.iconPositions[index] * Globals.iconPositions[j] > 0; j = (j + 1) % Globals.wrapWidth) {
        sum += Globals.iconPositions[j];
        if ((j + 1) % Globals.wrapWidth == index) break;
      }
      return sum;
    }
    return 0;
  }

  /** Debug overlay (GameScreen.drawMode 2): value with at least digits digits at x, y on a black box h high. */
  static void drawNumber(Graphics g, int x, int y, int value, int digits, int h)
  {
    // Pads with leading zeros to at least digits characters: 7 with 3 digits draws "007". Longer
    // numbers are not cut.
    StringBuffer text = new StringBuffer().append(value);
    while (text.length() < digits)
    {
      text.insert(0, '0');
    }
    g.setColor(0);
    g.fillRect(x, y, g.getFont().stringWidth(text.toString()), h);
    g.setColor(0xffffff);
    g.drawString(text.toString(), x, y, Graphics.TOP | Graphics.LEFT);
  }
}
