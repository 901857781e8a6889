class Car
{
    int spriteId;
    int entityType;
    Sprite anim;

    static Sprite sharedAnim;
    short[][] pointsA = new short[12][];
    /**
     * Static, so every car shares these point lists, which drawHitOverlay reads.
     */
    static short[][] pointsB = new short[12][];

    int mode;
    boolean active;
    int cooldown;
    int aiState;
    boolean side;
    int playerIndex;
    boolean frozen;
    int powerTimer;
    int phase2;
    static int idleTime;
    boolean dead = false;

    int[] bounds;
    int baseSpeed;
    int baseTraction;
    int maxSpeed;
    int[] speedSteps;
    int[] stepDivisors;

    int laps;
    int frame;
    int maxIndex;
    int frameB;
    int phase;
    int speed;
    int gripFront;
    int grip;
    int gripLeft;
    int gripRight;
    int phaseOffsetD;
    int prevSpeed;
    int speedDelta;
    int targetSpeed;
    int crashTimer;
    int dragForce;
    int prevSpeedStep;
    int idleSound;
    int slideX;
    int slideY;
    int edgeLimit;
    int dragBase;
    int lateralSpeed;
    int extraSteps;
    int limitSteps;
    int lateralSpeed2;
    int damage;

    boolean finished;
    boolean blocked;
    long holdTime;
    int segment;
    int lastSegment;
    int lateral;
    int laneTarget;
    int offTrack;
    int lane;
    int lastSegmentOffset;
    int boostLevel;
    int bestScore;
    int hitCount;
    int nitro;
    int lap;
    int lastLap;
    int posX;
    int posY;
    int screenBaseY;
    int scale;
    int alpha;                // draw scale in percent
    int lifeTime;
    int startPos;
    int boostLeft;
    int spareA;
    boolean airborne;
    int trailA;
    int trailB;
    int prevEdgeState;
    int edgeState;
    int edgeSide;
    boolean airborne2;
    int recoverTime;
    boolean dead2;
    boolean flipped;
    boolean crossedFinish;
    int boostTimer;

    static int totalProgress;
    int avoidTimer;
    int targetLane;
    Car linkedOpponent = null;
    int lastTarget = -1;
    int idleTimer;
    boolean visible;

    int lapTimer;
    int blinkTimer;
    int waitTimer;
    int blockTimer;

    int jumpSpeed;
    int animTick;
    int animSet;
    int animState;
    int cooldownB;
    int cooldownC;
    static int bounceTimer;
    public static boolean pressing;
    public static int damage2;

    int stepPhase;
    int shadowFrame;
    int laneIndex;
    int segmentLength;
    static int comboCount;
    static int comboTimer;
    static int prevTilt;
    static int randomA;
    static int randomB;
    static int eventTimer;

    static int soundTimerA;
    static int soundTimerB;

    static int bubbleTimer;
    static int checkpoint;
    static int cooldown3;
    static int flashTimer;
    static int flashFrame;
    static int flashX;
    static int flashDx;

    // Overlay animation schedule — which frame plays, how long it has
    // been playing, how long it lasts, and whether it loops when done
    static int scheduleCode;
    static int scheduleElapsed;
    static int scheduleLimit;
    static boolean scheduleLoop;
    static int schedulePriority;

    static int holdCounter;
    int cooldown2;

    int carId;

    public int bonusScore;
    public int bonusCount;
    public int aimChance;

    public int overtakeChance;
    public int maxSpeed2;
    public int brakeChance;
    public static int scalePercent;
    public static int boostTimer2;

    static Sprite sharedAnimA = null;
    static Sprite altSprite = null;      // sprite of the scheduled overlay
    static Sprite shadowSprite = null;
    static Sprite sharedAnimC = null;

    static boolean crashed;

    static final int[][] hitBoxes = { 
        {4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516} };

    // Frame computed flags
    int drawFlags;
    int collideFlags;

    // Fixed-point constants
    static final int fixedWidth      = (1000 << Screen.fixedShift) / 1000;
    static final int fixedMedium     = (3000 << Screen.fixedShift) / 1000;
    static final int fixedLarge      = (10000 << Screen.fixedShift) / 1000;

    public static boolean debugOn = false;

    public int  boostPhase = 0;
    public int  boostTicks;
    public int  boostDuration;
    public int  boostPower;
    public int  dazeTimer;
    public int  pitTicksSaved;
    public int  pitHalfway;
    public int  pitProgress;
    public int  hitFrame;
    public int  pitMode;
    public int  pitRate;
    public boolean dirty = false;

    int scrollOffset;
    int flinch = 0;
    int scrollStart;
    int hitCount2;
    int pendingAction;
    static final int[] levelSpeeds = {
        0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93,
        0, 100, 75, 93, 0, 100, 60, 95, 0, 100, 60, 95,
        0, 100, 50, 95
    };

    static final int[][] colors = { { 10649185, 12226669 }, { 3685657, 5330215 }, { 5263440, 4210752 } };

    // Clip geometry for clipped draw
    static int clipX;
    static int clipY;
    static int clipSrcX;
    static int clipSrcY;
    static int clipW;
    static int clipH;

    int difficultyA = 1;
    int difficultyB = 6;
    int difficultyC = 10;
    static int bumpCooldown;
    static int hintTimer;

    int fallMode;
    public static boolean bossDefeated = false;
    int[] sectorA = new int[2];
    int[] sectorB = new int[2];
    int[] sectorC = new int[2];
    int[] sectorD = new int[2];
    int[] sectorE = new int[2];
    int aiState2 = -1;

    public static int lastDistance;

    static int[] boostTimers  = new int[5];
    static int[] boostStarts  = new int[5];
    static int[] boostOffsets = new int[5];
    static int[] boostPhases  = new int[5];
    static int boostCooldown;
    static int boostIndex;
    int lastDistance2;

    static int jumpRequest;
    static int leftHeld;
    static int rightHeld;
    static int slideStartSlot;
    static int lastLeaderSegment;

    Car(int mode)
    {
        this.mode = mode;
    }

    /**
     * Mode -1 matches neither branch of computeFlags, so such a car gets no flags and does not
     * advance the hold animation.
     */
    Car() {
        this.mode = -1;
    }

    /**
     * Shallow copy: anim, pointsA, bounds, speedSteps and stepDivisors are shared with the
     * original, so changing their contents affects both. Fields not listed here take their
     * defaults in the copy. These include linkedOpponent, the sector arrays, the difficulty
     * values, lastDistance2 and the boost and pit fields.
     */
    public Car copy()
    {
        Car car = new Car();
        car.spriteId = spriteId;
        car.entityType = entityType;
        car.anim = anim;
        car.pointsA = pointsA;
        car.mode = mode;
        car.active = active;
        car.cooldown = cooldown;
        car.aiState = aiState;
        car.side = side;
        car.playerIndex = playerIndex;
        car.frozen = frozen;
        car.powerTimer = powerTimer;
        car.phase2 = phase2;
        idleTime = idleTime;
        car.dead = dead;
        car.bounds = bounds;
        car.baseSpeed = baseSpeed;
        car.baseTraction = baseTraction;
        car.maxSpeed = maxSpeed;
        car.speedSteps = speedSteps;
        car.stepDivisors = stepDivisors;
        car.laps = laps;
        car.frame = frame;
        car.maxIndex = maxIndex;
        car.frameB = frameB;
        car.phase = phase;
        car.speed = speed;
        car.gripFront = gripFront;
        car.grip = grip;
        car.gripLeft = gripLeft;
        car.gripRight = gripRight;
        car.phaseOffsetD = phaseOffsetD;
        car.prevSpeed = prevSpeed;
        car.speedDelta = speedDelta;
        car.targetSpeed = targetSpeed;
        car.crashTimer = crashTimer;
        car.dragForce = dragForce;
        car.prevSpeedStep = prevSpeedStep;
        car.idleSound = idleSound;
        car.slideX = slideX;
        car.slideY = slideY;
        car.edgeLimit = edgeLimit;
        car.dragBase = dragBase;
        car.lateralSpeed = lateralSpeed;
        car.extraSteps = extraSteps;
        car.limitSteps = limitSteps;
        car.lateralSpeed2 = lateralSpeed2;
        car.damage = damage;
        car.finished = finished;
        car.blocked = blocked;
        car.holdTime = holdTime;
        car.segment = segment;
        car.lastSegment = lastSegment;
        car.lateral = lateral;
        car.laneTarget = laneTarget;
        car.offTrack = offTrack;
        car.lane = lane;
        car.lastSegmentOffset = lastSegmentOffset;
        car.boostLevel = boostLevel;
        car.bestScore = bestScore;
        car.hitCount = hitCount;
        car.nitro = nitro;
        car.lap = lap;
        car.lastLap = lastLap;
        car.posX = posX;
        car.posY = posY;
        car.screenBaseY = screenBaseY;
        car.scale = scale;
        car.alpha = alpha;
        car.lifeTime = lifeTime;
        car.startPos = startPos;
        car.boostLeft = boostLeft;
        car.spareA = spareA;
        car.airborne = airborne;
        car.trailA = trailA;
        car.trailB = trailB;
        car.prevEdgeState = prevEdgeState;
        car.edgeState = edgeState;
        car.edgeSide = edgeSide;
        car.airborne2 = airborne2;
        car.recoverTime = recoverTime;
        car.dead2 = dead2;
        car.flipped = flipped;
        car.crossedFinish = crossedFinish;
        car.boostTimer = boostTimer;
        car.avoidTimer = avoidTimer;
        car.targetLane = targetLane;
        car.lastTarget = lastTarget;
        car.idleTimer = idleTimer;
        car.visible = visible;
        car.lapTimer = lapTimer;
        car.blinkTimer = blinkTimer;
        car.waitTimer = waitTimer;
        car.blockTimer = blockTimer;
        car.jumpSpeed = jumpSpeed;
        car.animTick = animTick;
        car.animSet = animSet;
        car.animState = animState;
        car.cooldownB = cooldownB;
        car.cooldownC = cooldownC;
        car.stepPhase = stepPhase;
        car.shadowFrame = shadowFrame;
        car.laneIndex = laneIndex;
        car.segmentLength = segmentLength;
        car.cooldown2 = cooldown2;
        car.carId = carId;
        car.bonusScore = bonusScore;
        car.bonusCount = bonusCount;
        car.aimChance = aimChance;
        car.overtakeChance = overtakeChance;
        car.maxSpeed2 = maxSpeed2;
        car.brakeChance = brakeChance;
        scalePercent = scalePercent;
        boostTimer2 = boostTimer2;
        car.drawFlags = drawFlags;
        car.collideFlags = collideFlags;
        car.aiState2 = aiState2;
        return car;
    }

    // Starts an overlay animation unless one with a lower priority value is running
    static void schedule(int code, int limit, boolean loop, int priority)
    {
        // A new overlay replaces the running one only when none is running or its priority value
        // is strictly lower. Equal priority keeps the current one. scheduleCode starts at 0 by
        // Java default, so resetScheduled must run once before -1 can mark the idle state.
        if (scheduleCode == -1 || schedulePriority > priority)
        {
            scheduleCode = code;
            scheduleElapsed = 0;
            scheduleLimit = limit;
            scheduleLoop = loop;
            schedulePriority = priority;
            altSprite = GameScreen.sprites[1];
        }
    }

    static void drawOverlay(int x, int y)
    {
        if (scheduleCode >= 0)
            drawPartial(altSprite, scheduleCode, x + 0, y, 0, scheduleElapsed, scheduleLimit);
    }

    static void advanceScheduled(int delta)
    {
        if (scheduleCode >= 0)
        {
            scheduleElapsed += delta;
            // Only a strict overshoot ends a pass.
            if (scheduleElapsed > scheduleLimit)
            {
                // Looping keeps the remainder: limit 100, elapsed 95 and delta 10 give 5. A delta
                // above twice the limit still leaves elapsed above the limit until the next call.
                if (scheduleLoop)
                    scheduleElapsed -= scheduleLimit;
                else
                    resetScheduled();
            }
        }
    }

    static void resetScheduled()
    {
        scheduleCode = -1;
        scheduleElapsed = 0;
        // This priority is never compared while idle, because a code of -1 lets any schedule in.
        schedulePriority = 100;
    }

    void configureLevel(int level)
    {
        phase = level;
        // Phase-dependent constants
        int divisor = 0;
        int amount = 0;

        if (phase == 3)
        {
            GameScreen.cancelEntry(24);
            GameScreen.bonusTime = 30;
            GameLoader.noOpCallback(3000, 0, 1, 2);
            divisor = CityMapUtil.getCityValue16(3, 7);
            amount = CityMapUtil.getCityValue16(3, 5);
        }
        else if (phase == 4)
        {
            GameScreen.bonusTime = 50;
            GameLoader.noOpCallback(3000, 0, 1, 3);
            divisor = CityMapUtil.getCityValue16(4, 7);
            amount = CityMapUtil.getCityValue16(4, 5);
            // Phase 4 becomes phase 5 only when cursorRow is positive and cursorCol lies between
            // cursorRow and cursorRow + colIndex / 10. For example, row 3 with colIndex 25 allows
            // columns 3 to 5. This path also sets dead.
            if (GameScreen.cursorRow > 0 && GameScreen.cursorCol >= GameScreen.cursorRow && GameScreen.cursorCol <= GameScreen.cursorRow + GameScreen.colIndex / 10)
            {
                GameScreen.cancelEntry(28);
                GameScreen.loadEntry(GameScreen.getText(1204), 39, 121, 6);
                // The divisor and amount were already read for phase 4. Only animSet and the later
                // flag checks see phase 5.
                phase = 5;
                GameScreen.cursorRow = 0;
                CityMapUtil.incrementTimerTt();
                dead = true;
            }
            else
            {
                GameScreen.cancelEntry(24);
            }
        }
        else if (phase == 5)
        {
            GameScreen.cancelEntry(24);
            GameScreen.bonusTime = 70;
            GameLoader.noOpCallback(3000, 0, 1, 3);
            divisor = CityMapUtil.getCityValue16(5, 7);
            amount = CityMapUtil.getCityValue16(5, 5);
        }
        else if (phase == 6)
        {
            GameScreen.cancelEntry(24);
            GameScreen.bonusTime = 120;
            GameLoader.noOpCallback(3000, 0, 1, 3);
            divisor = CityMapUtil.getCityValue16(7, 7);
            amount = CityMapUtil.getCityValue16(7, 5) << Screen.fixedShift;
        }

        // selectStart acts as a percentage of the table divisor. For example, divisor 200 at
        // selectStart 50 becomes 100, which doubles jumpSpeed. Phase 6 keeps the raw value.
        if (phase != 6)
            divisor = divisor * GameScreen.selectStart / 100;

        // For phase 6 the amount was already shifted above, so it is shifted twice here. Levels
        // outside 3 to 6 leave divisor at 0, and a selectStart of 0 also zeroes it. Either one
        // makes this integer division throw ArithmeticException.
        jumpSpeed = (amount << Screen.fixedShift) / divisor;
        // (100000 << s) / 1000 equals 100 << s exactly, that is 100 in fixed point.
        blockTimer = (100000 << Screen.fixedShift) / 1000;
        animTick = 0;
        animSet = phase - 3;
        // Clamps animSet to the range of sprite 3's count. Phase 3 maps to 0, and levels past the
        // last set reuse it.
        animSet = animSet < 0 ? 0 : animSet > GameScreen.sprites[3].count() - 1 ? GameScreen.sprites[3].count() - 1 : animSet;
    }

    // ──────────────────────────────────────────────────────────
    // Build draw/collide flags for the current frame
    // ──────────────────────────────────────────────────────────
    public final void clearFlags()
    {
        drawFlags = 0;
        collideFlags = 0;
    }

    public final void computeFlags()
    {
        drawFlags = 0;
        collideFlags = 0;

        if (mode == 1)
        {
            drawFlags |= 0x40000;
            if (phase >= 3)
                drawFlags = 32;
            if (GameScreen.abCubeLinked && RaceScreen.lookupSecond(GameScreen.currentLayer) == 0)
                drawFlags |= 0x10000;
        }
        else if (mode == 0)
        {
            drawFlags |= 0x40000;

            if (boostLevel == 0 && checkpoint > 0 && !dead2)
                collideFlags |= 2;

            collideFlags |= 0x800;
            collideFlags |= 0x80;

            if (damage != 0)
                drawFlags |= 0x1;

            if (boostLevel == 0 && damage == 0 && !dead2 && GameScreen.cameraY != 30)
                drawFlags |= 0x10;

            if (phase == 0)
                drawFlags |= 0x2000;

            if (RaceScreen.lookupSecond(GameScreen.currentLayer) == 0)
                drawFlags |= 0x10000;

            if (blockTimer > 0)
                drawFlags |= 0x20;
            if (blockTimer > 0 && boostLevel == 0)
            {
                drawFlags |= 0x4000;
                if (phase == 5 && dead)
                    drawFlags |= 0x8000;
            }

            if (GameScreen.frameLocked && speed > 0 && boostLevel == 0 && mode == 0 && !dead2)
                drawFlags |= 0x20000;

            if (GameScreen.gameMode == 8)
                drawFlags |= 0x40;

            // Equivalent to dead2 being set or stepPhase being 0, 1, 7 or 8.
            if ((!dead2 && (stepPhase == 1 || stepPhase == 0 || stepPhase == 7 || stepPhase == 8)) || dead2)
                drawFlags |= 0x100;
        }

        // Only mode-0 cars advance the hold animation, once per call.
        if (mode == 0)
            advanceHold();
    }

    // Steps the hold animation; -1 once its last frame has passed
    void advanceHold()
    {
        // holdCounter is static, so every mode-0 car that runs computeFlags advances the same
        // counter. It runs from 0 up to frameLength(6) - 1, and -1 means idle.
        if (holdCounter >= 0)
        {
            holdCounter++;
            if (holdCounter >= GameScreen.sprites[5].frameLength(6))
            {
                holdCounter = -1;
            }
        }
    }

    // Draws the effects attached to the points of the current frame
    void drawFrame(int flags, int x, int y)
    {
        int flip = 0;
        Sprite sprite = anim;
        short[][] pointLists = pointsA;
        int frameIndex = stepPhase;
        // A dead car with a shadow frame draws that frame, mirrored unless flipped. Otherwise a
        // boost or daze replaces the whole effect pass with the hit overlay.
        if (dead2 && shadowFrame >= 0)
        {
            frameIndex = shadowFrame;
            if (!flipped)
                flip = 1;
        }
        else if (boostTicks > 0 || dazeTimer > 0)
        {
            drawHitOverlay(flags, x, y);
            return;
        }
        if (pointLists == null || frameIndex >= pointLists.length || pointLists[frameIndex] == null)
            return;
        short[] points = pointLists[frameIndex];
        int count = sprite.pointCount(frameIndex);

        for (int k = 0; k < count; k++)
        {
            int dx = 0;
            int dy = 0;
            int pointType = sprite.pointType(frameIndex, k);
            if (pointType < 31)
            {
                // Offsets are stored as x,y pairs indexed by point type, so type 5 reads
                // points[10] and points[11]. Types 31 and up draw at x,y with no offset.
                int idx = pointType << 1;
                dx = scaleValue(points[idx]);
                dy = scaleValue(points[idx + 1]);
                if (flip != 0)
                    dx = -dx;
            }
            int px = x + dx;
            int py = y + dy;
            switch (pointType)
            {
            case 0: // '\0'
            case 1: // '\001'
                if (mode == 0 && holdCounter >= 0)
                    GameScreen.sprites[5].drawIndexed(GameScreen.spriteImages, 6, holdCounter, px, py, damage == 1 ? 0 : 1);
                if ((flags & 0x10000) != 0)
                {
                    if (mode == 1)
                        GameScreen.sprites[5].drawRecolored(GameScreen.spriteImages, GameScreen.rowData[entityType][13], px, py, 0, alpha);
                    else
                        GameScreen.sprites[5].drawPlain(GameScreen.spriteImages, GameScreen.rowData[entityType][13], px, py, 0);
                }
                if ((flags & 0x2000) != 0)
                    GameScreen.sprites[5].drawPlain(GameScreen.spriteImages, GameScreen.rowData[entityType][13], px, py, 0);
                break;

            case 8: // '\b'
            case 9: // '\t'
                // This returns rather than breaks, so for entity types 4, 6 and 7 no point after a
                // type-9 point in the list is drawn.
                if ((entityType == 6 || entityType == 7 || entityType == 4) && pointType == 9)
                    return;
                if (!GameScreen.boardDirty && (flags & 0x20) != 0)
                    drawAnimFrames(px, py);
                break;

            case 10: // '\n'
            {
                if ((flags & 2) != 0)
                    drawTrailLines(px, py);
                if ((flags & 0x20000) != 0)
                {
                    int frameId = 5;
                    int frameCount = GameScreen.sprites[5].frameLength(frameId);
                    // The frame index wraps with frameCounter, so the effect loops. Points 10 and
                    // 11 differ only in the last draw argument.
                    GameScreen.sprites[5].drawIndexed(GameScreen.spriteImages, frameId, GameScreen.frameCounter % frameCount, px, py, 0);
                }
                if ((flags & 0x10) != 0)
                    drawSplats(px, py);
                break;
            }

            case 11: // '\013'
            {
                if ((flags & 2) != 0)
                    drawTrailLines(px, py);
                if ((flags & 0x20000) != 0)
                {
                    int frameId = 5;
                    int frameCount = GameScreen.sprites[5].frameLength(frameId);
                    GameScreen.sprites[5].drawIndexed(GameScreen.spriteImages, frameId, GameScreen.frameCounter % frameCount, px, py, 1);
                }
                if ((flags & 0x10) != 0)
                    drawSplats(px, py);
                break;
            }

            case 12: // '\f'
            case 13: // '\r'
            {
                if ((flags & 2) != 0)
                    drawTrail(px, py);
                break;
            }

            case 14: // '\016'
            {
                if ((flags & 0x40) != 0)
                {
                    int frameId = 9;
                    int frameCount = GameScreen.sprites[5].frameLength(frameId);
                    GameScreen.sprites[5].drawIndexed(GameScreen.spriteImages, frameId, GameScreen.frameCounter % frameCount, px, py, 0);
                }
                break;
            }

            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
            {
                if ((flags & 0x1) != 0)
                    drawSplatsShifted(px, py);
                if ((flags & 0x4000) != 0)
                    drawFlash(px, py);

                if ((flags & 0x8000) != 0)
                    drawDust(px, py);

                break;
            }

            case 30: // '\036'
            {
                if ((flags & 0x40000) != 0)
                {
                    int frameId = 0;

                    // While dead2, frames other than 0 and 1 add bit 2 to the frame argument of
                    // the recolored draw.
                    if (dead2 && frameIndex != 1 && frameIndex != 0)
                        frameId |= 2;

                    GameScreen.sprites[1].drawRecolored(GameScreen.spriteImages, 56, px, py, frameId, alpha);
                }
                break;
            }
            }
        }

    }

    // Draws the hit frame from the shared sprite while dazed
    void drawHitOverlay(int flags, int x, int y)
    {
        // Mirrored when boostPhase is 2. The frame comes from the shared static sprite and point
        // lists, not from this car's own.
        int flip = boostPhase == 2 ? 1 : 0;
        Sprite sprite = sharedAnim;
        short[][] pointLists = pointsB;
        int frameIndex = hitFrame;
        if (pointLists == null || frameIndex >= pointLists.length || pointLists[frameIndex] == null)
            return;
        short[] points = pointLists[frameIndex];
        int count = sprite.pointCount(frameIndex);

        for (int k = 0; k < count; k++)
        {
            int dx = 0;
            int dy = 0;
            int pointType = sprite.pointType(frameIndex, k);
            if (pointType < 31)
            {
                int idx = pointType << 1;
                dx = scaleValue(points[idx]);
                dy = scaleValue(points[idx + 1]);
                if (flip != 0)
                    dx = -dx;
            }
            int px = x + dx;
            int py = y + dy;
            switch (pointType)
            {
            case 0: // '\0'
                // Parts draw only while dazed and with boostPhase at 2 or -2. Case 0 draws part 0
                // and case 1 draws part 1.
                if (dazeTimer > 0 && (boostPhase == 2 || boostPhase == -2))
                    GameScreen.sprites[7].drawFlipped(GameScreen.spriteImages, hitFrame, 0, px, py, boostPhase == 2 ? 1 : 0);
                break;

            case 1: // '\001'
                if (dazeTimer > 0 && (boostPhase == 2 || boostPhase == -2))
                    GameScreen.sprites[7].drawFlipped(GameScreen.spriteImages, hitFrame, 1, px, py, boostPhase == 2 ? 1 : 0);
                break;
            }
        }

    }

    final void setPalette()
    {
        comboCount = 4;
        // segment must be a valid index into iconVisible.
        comboTimer = GameScreen.iconVisible[segment] ? Timing.markedSegmentTime : Timing.plainSegmentTime;
    }

    final void resetRecord()
    {
        // A pending action 15 keeps the current state unless the board is dirty.
        if (!GameScreen.boardDirty && pendingAction == 15)
            return;
        flinch = 0;
    }

    // Advances the clip reveal (states 2) and hide (state 4) of the card image
    final void updateScroll(int x, int y)
    {
        // States are 0 idle, 1 waiting for the trigger, 2 reveal, 3 held and 4 hide. One call can
        // pass through 1 into 2, or 3 into 4, because those checks follow one another.
        if (flinch == 0)
        {
            scrollOffset = 0;
            scrollStart = -1;
            hitCount2 = 0;
            pendingAction = -1;
        }
        if (flinch == 1)
        {
            if (pendingAction == 15)
                return;
            if (hitCount2 == 1)
            {
                if (scrollStart == -1)
                    scrollStart = segment + lap * GameScreen.wrapWidth;
                // Progress is counted as lap * wrapWidth + segment, so it keeps rising across
                // laps. For example, wrapWidth 20, lap 2 and segment 5 give 45. The reveal starts
                // one segment past scrollStart, or sooner once lane plus bounds[11] reaches 1024.
                if (lap * GameScreen.wrapWidth + segment - 1 >= scrollStart || lane + bounds[11] >= 1024)
                {
                    scrollOffset = 0;
                    flinch = 2;
                }
            }
            else if (hitCount2 > 1)
            {
                flinch = 3;
            }
        }
        if (flinch == 2)
        {
            int[] counts = GameScreen.suitCounts;
            anim.fillCounts(counts, 4, x, y, 0);
            clipX = counts[0];
            clipY = counts[1];
            clipSrcX = counts[0];
            clipW = GameScreen.cardBackImage.getWidth();
            if (lap * GameScreen.wrapWidth + segment - 1 >= scrollStart)
                scrollOffset = bounds[11];
            else
                scrollOffset = (lane + bounds[11]) % 1024;
            // The visible height grows with scrollOffset out of bounds[11]. A card 80 high with
            // scrollOffset 256 of 512 shows 40 rows. bounds[11] must not be 0.
            clipH = GameScreen.cardBackImage.getHeight() * scrollOffset / bounds[11];
            clipSrcY = counts[1];
            if (clipH >= GameScreen.cardBackImage.getHeight())
                flinch = 3;
            if (lap * GameScreen.wrapWidth + segment - 2 >= scrollStart)
                flinch = 3;
        }
        else if (flinch == 3)
        {
            // While pendingAction is 15 the held state never ends. hitCount2 counts the segments
            // since scrollStart, without the lap term.
            if (pendingAction == 15)
                hitCount2 = segment - scrollStart + 1;
            else if (lap * GameScreen.wrapWidth + segment - 2 - (hitCount2 - 1) >= scrollStart || lap * GameScreen.wrapWidth + segment - hitCount2 == scrollStart && lane + bounds[11] >= 1024)
            {
                flinch = 4;
                scrollOffset = 0;
            }
        }
        if (flinch == 4)
        {
            int[] counts = GameScreen.suitCounts;
            anim.fillCounts(counts, 4, x, y, 0);
            clipX = counts[0];
            clipY = counts[1];
            clipSrcX = counts[0];
            clipW = GameScreen.cardBackImage.getWidth();
            if (lap * GameScreen.wrapWidth + segment - 2 - (hitCount2 - 1) >= scrollStart)
                scrollOffset = bounds[11];
            else
                scrollOffset = (lane + bounds[11]) % 1024;
            // The hide mirrors the reveal: clipH shrinks and clipSrcY moves down by the same
            // number of rows. An 80-high card at 256 of 512 gives clipH 40, starting 40 rows
            // lower. Reaching 0 or less returns to state 0.
            clipH = GameScreen.cardBackImage.getHeight() - GameScreen.cardBackImage.getHeight() * scrollOffset / bounds[11];
            clipSrcY = counts[1] + GameScreen.cardBackImage.getHeight() * scrollOffset / bounds[11];
            if (clipH <= 0)
                flinch = 0;
        }
    }

    final void drawClipped()
    {
        // Draws only on step phase 4 while the card is revealing, held or hiding.
        if (stepPhase != 4 || flinch < 2 || flinch > 4)
        {
            return;
        } else
        {
            GameScreen.drawRegion(clipSrcX, clipSrcY, clipW, clipH);
            GameScreen.drawRegion(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            return;
        }
    }

    // Keeps x between the left and right bound, inset by the margin in bounds[5]
    int clampX(int x)
    {
        int margin = bounds[5];
        // With left 0, right 240 and margin 16, x stays within 16 to 224. If the margin makes min
        // exceed max, values below min return min and all others return max.
        int min = getLeftBound() + margin;
        int max = getRightBound() - margin;
        if (x < min)
            x = min;
        else if (x > max)
            x = max;
        return x;
    }

    final int scaleValue(int value)
    {
        int result = value;
        // The player is scaled only when abCubeEnabled is set. An alpha within 2 of 100 (98 to
        // 102) leaves values unscaled. Scaling goes through fixed point, so 10 at alpha 50 gives
        // 5.
        if ((GameScreen.abCubeEnabled || this != GameScreen.player) && MathUtil.absValue(alpha - 100) > 2)
            result = GameScreen.fromFixed(GameScreen.roundFixed((value << Screen.fixedShift) * alpha / 100));
        return result;
    }

    public static final void resetCounters()
    {
        hintTimer = 0;
        bumpCooldown = 0;
    }

    // Sets the AI state; the state labels are not used further
    void setAiState(int state)
    {
        aiState2 = state;
        String label = "";
        switch (aiState2)
        {
        case 0: // '\0'
            String name = "AI_STATE_IDLE";
            break;

        case 1: // '\001'
            String name1 = "AI_STATE_RACE_START";
            break;

        case 2: // '\002'
            String name2 = "AI_STATE_WAIT_FOR_PLAYER";
            break;

        case 3: // '\003'
            String name3 = "AI_STATE_CATCHUP_WITH_PLAYER ";
            break;

        case 4: // '\004'
            String name4 = "AI_STATE_STICK_WITH_PLAYER";
            break;

        case 5: // '\005'
            String name5 = "AI_STATE_NEUTRAL";
            break;
        }
    }
}
