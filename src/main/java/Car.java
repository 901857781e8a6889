
/**
 * Holds the state and per-frame behaviour of every car in a race, with mode choosing the code
 * path: mode 0 runs on key input through updateMotion, steer and advance, mode 1 through update2
 * and planSpeed, mode 2 through updateAi, mode 3 through updatePosition, and the helper car
 * through tick. updateAll calls update on each active actor and on the bonus and boss cars. update
 * runs updateState and checkTrack, then the mode's motion step, then contact tests through
 * collide, and finally computeFlags for modes 0 and 1. A position is a lap, a segment and an
 * offset in lane measured in 1024ths of a segment, plus a signed sideways lateral; distanceTo,
 * gapTo and wrappedDelta compare two positions in those 1024ths. projectToScreen stores posX,
 * posY, scale and alpha, and draw() then chooses a drawing routine by mode. Many fields are static
 * and shared by all cars, such as the overlay schedule, the five boost splat slots, contactTimer
 * and the key state.
 */
class Car
{
    int spriteId;
    /**
     * Row of GameScreen.rowData for this car. Column 4 is the body sprite, 6 and 14 are further
     * sprite slots, 7 goes to StageManager.loadCarData, and 13 is the frame drawn at points 0 and
     * 1 by drawFrame.
     */
    int entityType;

    // Animation
    Sprite anim;

    /**
     * Shared by all cars. loadModel sets it to the rowData column 14 sprite, drawHitOverlay reads
     * its point counts, and drawBody draws the daze frames from it.
     */
    static Sprite sharedAnim;
    /**
     * Attachment points of anim for twelve frames, filled by loadShapeA. Each frame holds 62
     * shorts, an x,y pair for each point id 0 to 30, with -999 where the frame lacks that point.
     * copy() hands the same arrays to the new car.
     */
    short[][] pointsA = new short[12][];
    /**
     * Same layout as pointsA but one static table for all cars. loadShapeB fills it and
     * drawHitOverlay indexes it by hitFrame.
     */
    static short[][] pointsB = new short[12][];

    /**
     * Picks the update path in update and the drawing routine in draw. resetAll leaves modes 2 and
     * 3 inactive and activates the rest.
     */
    int mode;               // 0 = player
    /**
     * updateAll and the per-mode updates skip inactive cars. Several paths clear it, for example
     * updateAi when the car is more than 1500 behind or 7668 ahead of the player.
     */
    boolean active;
    /**
     * Lowered by drainFuel on every qualifying contact and never below 0. resetFuel starts it at
     * 10, or 20 for a mode 1 car in game mode 1. Once it is 0, a mode 1 or 3 car takes the heavy
     * bump 16 instead of 8.
     */
    int cooldown;
    /**
     * State used by the helper (tick), the mode 3 chaser (updatePosition) and mode 2 traffic
     * (updateAi); each reads it with its own meaning. resetAll sets it to -1.
     */
    int aiState;
    /**
     * Direction flag compared between cars. collide reads the gap ahead or behind depending on
     * whether both sides match, and respawn sets it to its start argument.
     */
    boolean side;
    int playerIndex;
    boolean frozen;
    int powerTimer;
    int phase2;
    static int idleTime;
    /**
     * Wreck state handled by updateState: while set, recoverTime runs down and speed decays.
     * configureLevel also sets it when phase 4 is promoted to 5.
     */
    boolean dead = false;

    /**
     * Car extents. For the current lean, bounds[5 + laneIndex] and bounds[5 - laneIndex] are the
     * two half-widths and bounds[11] is the length. laneIndex and slideAccel reach plus or minus
     * 4, so indices 1 to 9 and 11 are read.
     */
    int[] bounds;
    /**
     * Base of getMaxSpeed. advance uses it as the coasting deceleration whenever targetSpeed is 0.
     */
    int baseSpeed;
    /**
     * Base of getTraction, the sideways step that steer applies per unit of steering input.
     */
    int baseTraction;           // half-widths per lane (bounds[5+lane] = left edge, [5-lane] = right edge)
    /**
     * Upper speed of a computer car. setTargetSpeeds, planSpeed and advance clamp to it, and
     * smoothLoad moves it halfway toward a level value on each call.
     */
    int maxSpeed;
    /**
     * Speed thresholds, one per gear, indexed by laps. The gear loops step laps up while speed
     * reaches speedSteps[laps] and down while speed is below speedSteps[laps - 1].
     */
    int[] speedSteps;
    /**
     * Per-gear divisor in getTargetSpeed's acceleration rate. A zero entry makes that integer
     * division throw.
     */
    int[] stepDivisors;

    /**
     * Current gear index into speedSteps and stepDivisors. It is kept at 1 or more and, while
     * moving, is updated by the gear loops in update2 and updateMotion.
     */
    int laps;
    /**
     * Palette index set on anim before drawing. The player's value is also the frame loaded into
     * the shared sprite by loadModel.
     */
    int frame;
    /**
     * Last frame index of anim, set by loadModel and fetchModel. A frozen car draws with this
     * palette instead of frame.
     */
    int maxIndex;
    /**
     * Palette index for sharedAnimA, the marker layer drawn over the player's body.
     */
    int frameB;
    /**
     * Driving phase. 0 gives a target speed of 0 and a step limit of 0, 1 blocks all key input, 2
     * is normal driving, and 3 to 6 are the levels entered through configureLevel, which change
     * acceleration, flags and drain.
     */
    int phase;
    /**
     * Forward speed in the units of toKmh. advance turns it into the distance of one frame, in
     * 1024ths of a segment.
     */
    int speed;
    /**
     * Top speeds for the level phases. updateMotion adds gripFront, grip, gripLeft or
     * phaseOffsetD, for phases 3 to 6, after subtracting the top gear step. scaleStats scales the
     * first four together.
     */
    int gripFront;
    int grip;
    /**
     * Also the target of a frozen car in planSpeed and, read from the player, the speed cap of the
     * mode 3 chaser in updatePosition.
     */
    int gripLeft;
    int gripRight;
    int phaseOffsetD;
    int prevSpeed;
    /**
     * Change of speed across the last advance in updateMotion. It is used to set GameScreen.flags
     * bit 0x20 when the doubled speed changes in whole units.
     */
    int speedDelta;
    /**
     * Speed that advance accelerates or brakes toward. A value of exactly 0 selects the coasting
     * branch, which uses getMaxSpeed instead of getTargetSpeed.
     */
    int targetSpeed;
    /**
     * Last speed change applied by advance. It is negative while coasting and the positive rate
     * product while braking.
     */
    int crashTimer;
    /**
     * Distance moved along the road in the last advance, in 1024ths of a segment. Jumps and dazes
     * reuse it as the scale of their height changes, so faster cars rise and fall faster.
     */
    int dragForce;
    int prevSpeedStep;
    int idleSound;
    /**
     * Heading angle of the player. advance moves lateral by sin(slideX) times the frame's
     * distance, and steer and the curve pull in advance change it, clamped to a speed-dependent
     * limit.
     */
    int slideX;
    /**
     * Second heading value kept next to slideX. Without input steer eases it halfway toward
     * slideX, and drawCar and the splat code compare it with GameScreen.comboCount2.
     */
    int slideY;
    int edgeLimit;
    int dragBase;
    /**
     * Steering input of the player: -1 for the left key, 1 for the right key, 0 for none. steer
     * multiplies it by the traction, and advance reads its sign against the curve to brake harder.
     */
    int lateralSpeed;
    int extraSteps;
    int limitSteps;
    /**
     * Sideways speed of a tumbling car, which onEvent sets from the negated, doubled lateral
     * divided by crashTime. updateState decays it toward 0 while the car is dead.
     */
    int lateralSpeed2;
    /**
     * Drift direction of the player: -1 or 1 while drifting, 0 otherwise. updateMotion sets it
     * from the drift or steering keys and the sign of the curve, and many drawing and steering
     * paths branch on it.
     */
    int damage;

    /**
     * Set when a drift begins. steer clears it once slideY passes the curve's limit, and
     * followCamera treats the entry (set) and held (cleared) parts of a drift differently.
     */
    boolean finished;
    boolean blocked;
    long holdTime;
    /**
     * Index of the road segment, 0 to GameScreen.wrapWidth - 1. advance and followCar wrap it and
     * change lap.
     */
    int segment;
    /**
     * Segment before the last advance, kept together with lastSegmentOffset and lastLap. collide
     * compares the old and new gaps to tell how two cars met, and checkTrack scans a row only on
     * the frame the segment changes.
     */
    int lastSegment;
    /**
     * Signed sideways offset from the road centre. getLeftBound and getRightBound give the
     * drivable span for the current segment.
     */
    int lateral;
    /**
     * Lateral at the start of the frame (updateAi), or where a push put the car. collidesWith,
     * resolveSide and steerSide compare it with lateral to see which side a car came from.
     */
    int laneTarget;
    /**
     * Sideways push still owed after a side bump on a computer car. updateState moves lateral 20
     * per call and brings this 20 closer to 0; the 40 set by onEvent is used up in two calls.
     */
    int offTrack;
    /**
     * Offset inside the segment in 1024ths. advance keeps it within 0 to 1023 by carrying into
     * segment.
     */
    int lane;
    int lastSegmentOffset;
    /**
     * Height above the road; 0 on the ground. projectToScreen lifts the sprite by it, and collide
     * ignores pairs whose heights differ by more than 100.
     */
    int boostLevel;
    /**
     * Highest boostLevel reached in the current jump.
     */
    int bestScore;
    /**
     * hitCount and nitro record the segment and lane where the last launch happened.
     */
    int hitCount;
    int nitro;
    /**
     * Lap number. advance, followCar and placeHarrow change it when the segment wraps past either
     * end.
     */
    int lap;
    int lastLap;
    /**
     * posX, posY, screenBaseY, scale and alpha are all written by projectToScreen and read by the
     * drawing routines.
     */
    int posX;
    int posY;
    int screenBaseY;
    int scale;
    int alpha;                // draw scale in percent
    /**
     * After each advance, the road's bumpTable value for the current segment. tick reuses it on
     * the helper as a countdown that starts at 100.
     */
    int lifeTime;
    int startPos;
    /**
     * Vertical speed while airborne. advance and updateAi add it to the height and lower it by
     * 2200 * dt on each call.
     */
    int boostLeft;
    int spareA;
    /**
     * True only on the advance in which a jump lands. advance clears it at the start of every
     * call.
     */
    boolean airborne;
    int trailA;
    int trailB;
    /**
     * edgeState is 0 on the road, 1 over an edge and 2 fully past it. edgeSide is 1 for the left
     * and 2 for the right. updateEdgeState sets them, and prevEdgeState holds the value from the
     * previous frame.
     */
    int prevEdgeState;
    int edgeState;
    int edgeSide;
    /**
     * Set by onEvent on every hit taken while not tumbling. updateAi reads and clears it to start
     * fleeing, and updateState clears it when recoverTime runs out.
     */
    boolean airborne2;
    /**
     * Countdown after a hit (Consts.hitRecoverTime) or a tumble (Consts.crashTime). updateState
     * lowers it, and drawCarSprite and drawBody choose crash frames from it.
     */
    int recoverTime;
    /**
     * Tumbling after a flag 16 hit. While set, onEvent ignores further hits and most drawing goes
     * through drawCarSprite.
     */
    boolean dead2;
    boolean flipped;
    boolean crossedFinish;
    int boostTimer;
    static int totalProgress;
    int avoidTimer;
    /**
     * Segment of the obstacle steer2 is steering around, or -1 when there is none.
     */
    int targetLane;
    /**
     * Car that findTarget last picked as nearest. steer2 keeps following it while this car is not
     * more than 100 past it in the same segment.
     */
    Car linkedOpponent = null;
    /**
     * Result of steer2: 0 or 1 for a dodge side, 2 for a car closer than 100, 3 for following
     * linkedOpponent, -1 for nothing. planSpeed holds the current speed while it is not -1.
     */
    int lastTarget = -1;
    int idleTimer;
    boolean visible;

    int lapTimer;
    int blinkTimer;
    int waitTimer;
    /**
     * Set by configureLevel and counted down by dt in update2. When it runs out the phase returns
     * to 2, and while positive computeFlags adds the level flash flags.
     */
    int blockTimer;

    /**
     * Amount per frame by which GameScreen.cursorCol drains while blockTicks runs. configureLevel
     * derives it from the level table.
     */
    int jumpSpeed;
    /**
     * Effect animation clock, advanced by frameDelta in level phases and reset otherwise.
     * drawAnimFrames, drawFlash and drawDust divide it by 58 to get a frame.
     */
    int animTick;
    /**
     * Palette of the level effect sprites. configureLevel sets phase - 3, clamped to the palettes
     * of sprite 3.
     */
    int animSet;
    int animState;
    int cooldownB;
    int cooldownC;
    static int bounceTimer;
    public static boolean pressing;
    public static int damage2;

    /**
     * Frame index whose attachment points drawFrame uses. drawRacer sets it to 4 plus the lean,
     * and drawClipped draws the card only at 4.
     */
    int stepPhase;
    /**
     * Crash frame chosen by drawCarSprite. drawFrame draws the tumbling car's effects at this
     * frame's points.
     */
    int shadowFrame;
    /**
     * Lean step from -4 to 4. It picks the half-widths in bounds through bounds[5 ± laneIndex], so
     * a change of lean also changes the collision extents.
     */
    int laneIndex;
    int segmentLength;
    /**
     * comboCount and comboTimer are shared by all cars. setPalette and resetAll set them, and
     * updateMotion runs the timer down once the count is 3 or more.
     */
    static int comboCount;
    static int comboTimer;
    /**
     * Previous tilt sign. drawCar drops a lean to straight when it points against this value.
     */
    static int prevTilt;
    /**
     * Jitter values picked by updateEvent; drawCar adds randomB to the player's screen y.
     */
    static int randomA;
    static int randomB;
    /**
     * Countdown between jitter picks in updateEvent.
     */
    static int eventTimer;

    static int soundTimerA;
    static int soundTimerB;

    static int bubbleTimer;
    /**
     * Shared timer that a jump request or a stop sets to checkpointDuration. It runs down while
     * not drifting, is cleared at low speed in phases 0 and 1, and feeds both the splat trigger
     * and collideFlags bit 2.
     */
    static int checkpoint;
    static int cooldown3;
    /**
     * flashTimer, flashFrame, flashX and flashDx describe the effect drawCar plays: animation
     * flashX of sprite flashFrame, offset by flashDx, over flashDuration.
     */
    static int flashTimer;
    static int flashFrame;
    static int flashX;
    static int flashDx;

    // Overlay animation schedule — which frame plays, how long it has
    // been playing, how long it lasts, and whether it loops when done
    static int scheduleCode;
    /**
     * Time the overlay has run. advanceScheduled adds to it and drawOverlay turns elapsed over
     * limit into a frame.
     */
    static int scheduleElapsed;
    static int scheduleLimit;
    static boolean scheduleLoop;
    /**
     * Lower values win. resetScheduled stores 100 together with code -1, so after a reset any
     * request starts.
     */
    static int schedulePriority;

    /**
     * Frame of sprite 5's hold animation, or -1 when idle. advanceHold steps it and drawFrame
     * draws it at points 0 and 1.
     */
    static int holdCounter;
    int cooldown2;

    /**
     * Slot of this car in the actors array; updateState keeps a replacement's carId equal to its
     * slot. planSpeed compares it with the player's carId as a rank, so lower ids count as ahead.
     */
    int carId;

    /**
     * Extra score earned while frozen: 1000 for a small pickup and 2000 for a big one.
     */
    public int bonusScore;
    public int bonusCount;
    /**
     * aimChance is read as a percent: update2 cuts (100 - aimChance) percent of the gear limit off
     * the target when aiErrors is on. spawnCar fills it from levelSpeeds.
     */
    public int aimChance;

    /**
     * overtakeChance is the percent chance in spawnCar that maxSpeed2 gets a random jitter.
     * maxSpeed2 is the percent of the gear limit update2 aims for, and brakeChance is the percent
     * of getMaxSpeed that advance uses for modes 1 and 3.
     */
    public int overtakeChance;
    public int maxSpeed2;
    public int brakeChance;
    /**
     * When not 100, planSpeed scales the player-derived reference speeds by this percent.
     */
    public static int scalePercent;
    public static int boostTimer2;

    /**
     * sharedAnimA is the marker layer drawn over the player's body. shadowSprite is drawn under it
     * at screenBaseY.
     */
    static Sprite sharedAnimA = null;
    static Sprite altSprite = null;      // sprite of the scheduled overlay
    static Sprite shadowSprite = null;
    static Sprite sharedAnimC = null;

    /**
     * Set by reset when a jump starts while the car is drifting.
     */
    static boolean crashed;

    static final int[][] hitBoxes = { 
        {4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516} };

    // Frame computed flags
    int drawFlags;
    /**
     * drawFlags and collideFlags are bit sets that computeFlags rebuilds each frame. drawCar
     * passes collideFlags to drawFrame before the body and drawFlags after it, so the collideFlags
     * effects end up under the car.
     */
    int collideFlags;

    // Fixed-point constants
    static final int fixedWidth      = (1000 << Screen.fixedShift) / 1000;
    /**
     * (3000 << s) / 1000 equals 3 << s, and the other two give 1 << s and 10 << s, as long as the
     * shifted value fits in an int.
     */
    static final int fixedMedium     = (3000 << Screen.fixedShift) / 1000;
    static final int fixedLarge      = (10000 << Screen.fixedShift) / 1000;

    /**
     * When set, the player's next advance clears it and starts a daze sequence chosen by pitMode.
     */
    public static boolean debugOn = false;

    /**
     * Sideways direction of a ramp jump, set by hitObject. Plus or minus 1 marks entry past the
     * ramp's edge and plus or minus 2 entry from inside, with the sign flipped for mirrored ramps.
     * 0 marks a straight jump or a loop.
     */
    public int  boostPhase = 0;
    /**
     * boostTicks counts down the frames of a scripted jump from boostDuration. boostPower sets how
     * fast it rises and falls.
     */
    public int  boostTicks;
    public int  boostDuration;
    public int  boostPower;
    /**
     * Remaining frames of a daze. dazeTimer, pitTicksSaved, pitHalfway, pitProgress and hitFrame
     * are driven by advance once debugOn starts one.
     */
    public int  dazeTimer;
    public int  pitTicksSaved;
    public int  pitHalfway;
    public int  pitProgress;
    public int  hitFrame;
    public int  pitMode;
    public int  pitRate;
    /**
     * Set by a loop object. It doubles the height change in the middle part of the rise and the
     * last quarter of the fall.
     */
    public boolean dirty = false;

    int scrollOffset;
    /**
     * State of the card reveal in updateScroll: 0 idle, 1 armed by a hit, 2 revealing, 3 fully
     * shown, 4 hiding. hitObject arms it with types 13 and 14.
     */
    int flinch = 0;
    /**
     * Absolute segment, lap * wrapWidth + segment, at which the card started, or -1 before that.
     */
    int scrollStart;
    /**
     * hitCount2 counts card-type hits since the card was armed. pendingAction keeps the last such
     * type, 13 to 16, or -1.
     */
    int hitCount2;
    int pendingAction;

    // Four values per car slot.
    static final int[] levelSpeeds = 
        {0, 100, 88, 93,
        0, 100, 88, 93,
        0, 100, 75, 93,   
        0, 100, 75, 93,
        0, 100, 60, 95,
        0, 100, 60, 95,
        0, 100, 50, 95,};

    /**
     * Pairs of RGB values. drawTrail and drawTrailLines use the pair at index 2: the first value
     * for the filled lines, the second for the two outer lines.
     */
    static final int[][] colors = { { 10649185, 12226669 }, { 3685657, 5330215 }, { 5263440, 4210752 } };

    // Clip geometry for clipped draw
    static int clipX;
    /**
     * clipX, clipY, clipSrcX, clipSrcY, clipW and clipH are written by updateScroll and read by
     * drawClipped.
     */
    static int clipY;
    static int clipSrcX;
    static int clipSrcY;
    static int clipW;
    static int clipH;

    int difficultyA = 1;
    int difficultyB = 6;
    int difficultyC = 10;
    /**
     * Frame time left before a light bump plays entry 14 again. onEvent counts it down only when
     * such a bump arrives.
     */
    static int bumpCooldown;
    static int hintTimer;             // bumper hit cooldown
    /**
     * 0 normally. A mode 2 car moving backward that meets a ramp or loop gets 1; render changes 1
     * to 2 and draws the crash sprite, and updateAi then deactivates the car and resets this to 0.
     */
    int fallMode;
    /**
     * When set, a wrecked mode 1 car restarts half of Race.iconCount out on the side it was on,
     * not in the centre.
     */
    public static boolean bossDefeated = false;
    int[] sectorA = new int[2];
    int[] sectorB = new int[2];
    int[] sectorC = new int[2];
    int[] sectorD = new int[2];
    int[] sectorE = new int[2];
    /**
     * Race plan of a mode 1 car, changed only through setAiState: 1 start run, 2 wait, 3 catch up,
     * 4 stick with the player, 5 neutral. update skips update2 while it is 0, and -1 means not yet
     * set.
     */
    int aiState2 = -1;

    /**
     * fireShot plays the helper's crash animation only while this is positive.
     */
    public static int lastDistance;
    /**
     * Five splat slots shared by all cars. updateBoost fills them in turn, and drawSplats and
     * drawSplatsShifted draw every slot whose timer is positive.
     */
    static int[] boostTimers = new int[5];
    static int[] boostStarts  = new int[5];
    static int[] boostOffsets = new int[5];
    static int[] boostPhases  = new int[5];
    /**
     * Time until updateBoost may start the next splat, and the slot it will use.
     */
    static int boostCooldown;
    static int boostIndex;
    int lastDistance2;

    /**
     * Key state read by updateMotion; leftHeld and rightHeld are also read by steer while a drift
     * is held.
     */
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
     * copy() builds its result with this constructor and then overwrites mode.
     */
    Car() {
        this.mode = -1;
    }

    /**
     * Builds a new car with this car's per-car fields. Arrays and sprites are shared by reference,
     * not duplicated. Fields not assigned here, such as linkedOpponent, boostTicks, the pit fields
     * and freezeTicks, keep their defaults in the copy. updateState uses it to replace a wrecked
     * car with one drawn from Race.objectListC.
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
        // A code of -1 means nothing is running, so any request starts. Otherwise only a strictly
        // smaller priority value replaces the running one: with 10 running, 8 takes over but 10 or
        // 12 does not.
        if (scheduleCode == -1 || schedulePriority > priority)
        {
            scheduleCode = code;
            scheduleElapsed = 0;
            scheduleLimit = limit;
            scheduleLoop = loop;
            schedulePriority = priority;
            // Every start switches the overlay to GameScreen.sprites[1].
            altSprite = GameScreen.sprites[1];
        }
    }

    /**
     * Draws the running overlay at the car's position. drawPartial spreads the animation's frames
     * evenly over scheduleLimit.
     */
    static void drawOverlay(int x, int y)
    {
        if (scheduleCode >= 0)
            drawPartial(altSprite, scheduleCode, x + 0, y, 0, scheduleElapsed, scheduleLimit);
    }

    /**
     * Called with the elapsed time. A looping overlay carries its overshoot into the next loop;
     * for example limit 300 and elapsed 320 become 20. A one-shot overlay is cleared instead.
     */
    static void advanceScheduled(int delta)
    {
        if (scheduleCode >= 0)
        {
            scheduleElapsed += delta;
            // With > rather than >=, the overlay still draws once at exactly the limit, where
            // drawPartial clamps to the last frame.
            if (scheduleElapsed > scheduleLimit)
            {
                if (scheduleLoop)
                    scheduleElapsed -= scheduleLimit;
                else
                    resetScheduled();
            }
        }
    }

    /**
     * Marks the overlay idle. Priority 100 together with code -1 lets the next schedule call start
     * whatever priority it has.
     */
    static void resetScheduled()
    {
        scheduleCode = -1;
        scheduleElapsed = 0;
        schedulePriority = 100;
    }

    /**
     * Enters driving phase level and loads its values: bonusTime, plus from record table 16 the
     * divisor (field 7) and amount (field 5) that give jumpSpeed. chooseBehaviour and checkFinish
     * call it, and a 0 divisor makes the division below throw.
     */
    void configureLevel(int level)
    {
        phase = level;
        // Phase-dependent constants
        int divisor = 0;
        int amount = 0;

        if (phase == 3)
        {
            // Phase 3 uses bonusTime 30, so a table divisor of 200 becomes 60.
            GameScreen.cancelEntry(24);
            GameScreen.bonusTime = 30;
            GameLoader.noOpCallback(3000, 0, 1, 2);
            divisor = CityMapUtil.getRecordField(16, 3, 7);
            amount = CityMapUtil.getRecordField(16, 3, 5);
        }
        else if (phase == 4)
        {
            GameScreen.bonusTime = 50;
            GameLoader.noOpCallback(3000, 0, 1, 3);
            // Phase 4 reads its own row before testing promotion. A promoted car keeps these phase
            // 4 values and bonusTime 50 even though its phase becomes 5.
            divisor = CityMapUtil.getRecordField(16, 4, 7);
            amount = CityMapUtil.getRecordField(16, 4, 5);
            // Promotion needs cursorCol inside the window that starts at cursorRow and spans
            // colIndex / 10. For example cursorRow 460 and colIndex 200 accept 460 to 480, the
            // window chooseBehaviour sets when entering phase 3.
            if (GameScreen.cursorRow > 0 && GameScreen.cursorCol >= GameScreen.cursorRow && GameScreen.cursorCol <= GameScreen.cursorRow + GameScreen.colIndex / 10)
            {
                GameScreen.cancelEntry(28);
                GameScreen.loadEntry(GameScreen.getString(1204), 39, 121, 6);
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
            divisor = CityMapUtil.getRecordField(16, 5, 7);
            amount = CityMapUtil.getRecordField(16, 5, 5);
        }
        else if (phase == 6)
        {
            GameScreen.cancelEntry(24);
            GameScreen.bonusTime = 120;
            GameLoader.noOpCallback(3000, 0, 1, 3);
            // Phase 6 reads row 7 of the table. Because of the test below, its divisor is not
            // scaled by bonusTime.
            divisor = CityMapUtil.getRecordField(16, 7, 7);
            amount = CityMapUtil.getRecordField(16, 7, 5);
        }

        // bonusTime acts as a percentage of the table divisor. For example, divisor 200 at
        // bonusTime 50 becomes 100, which doubles jumpSpeed. Phase 6 keeps the raw value.
        if (phase != 6)
            divisor = divisor * GameScreen.bonusTime / 100;

        // Levels outside 3 to 6 leave divisor at 0, and a bonusTime of 0 also zeroes it. Either one
        // makes this integer division throw ArithmeticException.
        jumpSpeed = (amount << Screen.fixedShift) / divisor;
        // (100000 << s) / 1000 equals 100 << s, so blockTimer starts at 100 in fixed point.
        blockTimer = (100000 << Screen.fixedShift) / 1000;
        animTick = 0;
        // Phase 3 gives palette 0, phase 4 gives 1 and so on. The result is clamped to 0 up to
        // sprites[3].count() - 1 so that higher phases reuse the last palette.
        animSet = phase - 3;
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

    /**
     * Rebuilds both flag sets from this frame's state. Each bit makes drawFrame draw one effect at
     * matching points: 0x40000 point 30's sprite, 0x10 splats, 0x1 shifted splats, 0x20 the level
     * animation, 0x4000 the flash, 0x8000 dust, 0x20000 sprite 5 animation 5, 0x40 animation 9,
     * 0x2000 and 0x10000 the entity frame, and 2 the trail lines.
     */
    public final void computeFlags()
    {
        drawFlags = 0;
        collideFlags = 0;

        // Computer cars only get the body-point sprite, the level animation in phases 3 and up,
        // and the entity frame under the same event-type condition as the player.
        if (mode == 1)
        {
            drawFlags |= 0x40000;
            if (phase >= 3)
                drawFlags |= 32;
            if (GameScreen.abCubeLinked && RaceLogic.getEventTypeValue(GameScreen.currentLayer) == 0)
                drawFlags |= 0x10000;
        }
        else if (mode == 0)
        {
            drawFlags |= 0x40000;

            // collideFlags bit 2, drawn under the car, shows trail lines while a checkpoint runs
            // with the car on the ground and not tumbling.
            if (boostLevel == 0 && checkpoint > 0 && !dead2)
                collideFlags |= 2;

            collideFlags |= 0x800;
            collideFlags |= 0x80;

            if (damage != 0)
                drawFlags |= 0x1;

            // Splats need the car on the ground, not drifting and not tumbling, outside camera
            // mode 30.
            if (boostLevel == 0 && damage == 0 && !dead2 && GameScreen.cameraY != 30)
                drawFlags |= 0x10;

            if (phase == 0)
                drawFlags |= 0x2000;

            if (RaceLogic.getEventTypeValue(GameScreen.currentLayer) == 0)
                drawFlags |= 0x10000;

            // The level animation shows while blockTimer runs. The flash needs the car on the
            // ground as well, and dust also needs a promoted phase 5 (dead set by configureLevel).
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

            // The condition reduces to: tumbling, or stepPhase 0, 1, 7 or 8.
            if ((!dead2 && (stepPhase == 1 || stepPhase == 0 || stepPhase == 7 || stepPhase == 8)) || dead2)
                drawFlags |= 0x100;
        }

        // Only the player's hold animation advances, once per computeFlags call.
        if (mode == 0)
            advanceHold();
    }

    // Steps the hold animation; -1 once its last frame has passed
    void advanceHold()
    {
        // Runs only while holdCounter is 0 or more. At the length of sprite 5 animation 6 it
        // returns to -1 and stays there until set again.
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
        // flip mirrors the x of every point offset. A tumbling car uses it for its crash frame
        // unless flipped is set.
        int flip = 0;
        Sprite sprite = anim;
        short[][] pointLists = pointsA;
        int frameIndex = stepPhase;
        // A tumbling car with a chosen crash frame draws its effects at that frame's points. A
        // jump or daze hands the whole draw to drawHitOverlay instead.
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
        // A frame without loaded points draws nothing.
        if (pointLists == null || frameIndex >= pointLists.length || pointLists[frameIndex] == null)
            return;
        short[] points = pointLists[frameIndex];
        // The number of points comes from the sprite. Each point's type selects both its stored
        // x,y pair at type * 2 and the effect drawn there.
        int count = sprite.pointCount(frameIndex);

        for (int k = 0; k < count; k++)
        {
            int dx = 0;
            int dy = 0;
            int pointType = sprite.pointType(frameIndex, k);
            // Types 31 and up have no stored pair, so their effect would sit at x, y with no
            // offset.
            if (pointType < 31)
            {
                int idx = pointType << 1;
                // scaleValue shrinks the offsets with alpha, so effects stay attached to a car
                // drawn smaller.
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
                // The hold animation is drawn at the first two points only for the player while
                // holdCounter runs. Its last argument is 0 when damage is 1 and 1 otherwise.
                if (mode == 0 && holdCounter >= 0)
                    GameScreen.sprites[5].drawIndexed(GameScreen.graphics, 6, holdCounter, px, py, damage == 1 ? 0 : 1);
                if ((flags & 0x10000) != 0)
                {
                    if (mode == 1)
                        GameScreen.sprites[5].drawRecolored(GameScreen.graphics, GameScreen.rowData[entityType][13], px, py, 0, alpha);
                    else
                        GameScreen.sprites[5].drawPlain(GameScreen.graphics, GameScreen.rowData[entityType][13], px, py, 0);
                }
                if ((flags & 0x2000) != 0)
                    GameScreen.sprites[5].drawPlain(GameScreen.graphics, GameScreen.rowData[entityType][13], px, py, 0);
                break;

            case 8: // '\b'
            case 9: // '\t'
                // Points 8 and 9 draw the level animation. For entity types 4, 6 and 7, point 9
                // returns from the whole method, so any later points of that frame are not drawn.
                if ((entityType == 6 || entityType == 7 || entityType == 4) && pointType == 9)
                    return;
                if (!GameScreen.boardDirty && (flags & 0x20) != 0)
                    drawAnimFrames(px, py);
                break;

            case 10: // '\n'
            {
                if ((flags & 2) != 0)
                    drawTrailLines(px, py);
                // Bit 0x20000 loops sprite 5 animation 5 on the frame counter. Points 10 and 11
                // differ only in the last argument passed, 0 or 1.
                if ((flags & 0x20000) != 0)
                {
                    int frameId = 5;
                    int frameCount = GameScreen.sprites[5].frameLength(frameId);
                    GameScreen.sprites[5].drawIndexed(GameScreen.graphics, frameId, GameScreen.frameCounter % frameCount, px, py, 0);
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
                    GameScreen.sprites[5].drawIndexed(GameScreen.graphics, frameId, GameScreen.frameCounter % frameCount, px, py, 1);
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
                    GameScreen.sprites[5].drawIndexed(GameScreen.graphics, frameId, GameScreen.frameCounter % frameCount, px, py, 0);
                }
                break;
            }

            case 16: // '\020'
            case 17: // '\021'
            case 18: // '\022'
            {
                // Points 16 to 18 carry the shifted splats, the level flash and the dust.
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
                // Bit 0x40000 draws frame 56 of sprite 1 scaled by alpha. A tumbling car outside
                // frames 0 and 1 adds 2 to the last argument.
                if ((flags & 0x40000) != 0)
                {
                    int frameId = 0;

                    if (dead2 && frameIndex != 1 && frameIndex != 0)
                        frameId |= 2;

                    GameScreen.sprites[1].drawRecolored(GameScreen.graphics, 56, px, py, frameId, alpha);
                }
                break;
            }
            }
        }

    }

    // Draws the hit frame from the shared sprite while dazed
    void drawHitOverlay(int flags, int x, int y)
    {
        // Jump and daze variant of drawFrame. It mirrors for boostPhase 2, reads the shared point
        // table at hitFrame, and draws sprite 7 frame hitFrame at points 0 and 1 only while dazed
        // with boostPhase 2 or -2.
        int flip = boostPhase == 2 ? 1 : 0;
        Sprite sprite = sharedAnim;
        short[][] pointLists = pointsB;
        int frameIndex = hitFrame;
        // A hitFrame beyond the loaded frames draws nothing.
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
                if (dazeTimer > 0 && (boostPhase == 2 || boostPhase == -2))
                    GameScreen.sprites[7].drawFlipped(GameScreen.graphics, hitFrame, 0, px, py, boostPhase == 2 ? 1 : 0);
                break;

            case 1: // '\001'
                if (dazeTimer > 0 && (boostPhase == 2 || boostPhase == -2))
                    GameScreen.sprites[7].drawFlipped(GameScreen.graphics, hitFrame, 1, px, py, boostPhase == 2 ? 1 : 0);
                break;
            }
        }

    }

    /**
     * Sets the shared combo state: count 4, and a timer that depends on whether
     * GameScreen.iconVisible marks the car's segment. resetAll calls it after assigning
     * comboTimer, so this value is the one kept.
     */
    final void setPalette()
    {
        comboCount = 4;
        comboTimer = GameScreen.iconVisible[segment] ? Timing.markedSegmentTime : Timing.plainSegmentTime;
    }

    /**
     * Clears flinch, which ends the card in updateScroll's next call. The exception is a board
     * that is not dirty with the last card hit of type 15, which keeps the card going.
     */
    final void resetRecord()
    {
        if (!GameScreen.boardDirty && pendingAction == 15)
            return;
        flinch = 0;
    }

    // Advances the clip reveal (states 2) and hide (state 4) of the card image
    final void updateScroll(int x, int y)
    {
        // State 0 also clears the counters, so the next hit starts from scratch.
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
            // A single hit waits for the car to move on. Two or more hits skip the reveal and show
            // the card in full at once (state 3).
            if (hitCount2 == 1)
            {
                // scrollStart is absolute, lap * wrapWidth + segment, so comparisons hold across
                // laps. For example lap 2, wrapWidth 100 and segment 5 give 205.
                if (scrollStart == -1)
                    scrollStart = segment + lap * GameScreen.wrapWidth;
                // The reveal starts once the car is at least one segment past scrollStart, or once
                // lane plus the car length reaches 1024, which means its front is already in the
                // next segment.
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
            // The first two values fillCounts writes into suitCounts become the card's screen x
            // and y.
            anim.fillCounts(counts, 4, x, y, 0);
            clipX = counts[0];
            clipY = counts[1];
            clipSrcX = counts[0];
            clipW = GameScreen.cardBackImage.getWidth();
            // scrollOffset is how far the car's front has gone past the segment start, read
            // against bounds[11]. For example length 400 and lane 824 give (824 + 400) % 1024 =
            // 200, so clipH shows half the card. bounds[11] must not be 0.
            if (lap * GameScreen.wrapWidth + segment - 1 >= scrollStart)
                scrollOffset = bounds[11];
            else
                scrollOffset = (lane + bounds[11]) % 1024;
            clipH = GameScreen.cardBackImage.getHeight() * scrollOffset / bounds[11];
            clipSrcY = counts[1];
            if (clipH >= GameScreen.cardBackImage.getHeight())
                flinch = 3;
            // Whatever the offset, the card counts as fully shown two segments past scrollStart.
            if (lap * GameScreen.wrapWidth + segment - 2 >= scrollStart)
                flinch = 3;
        }
        else if (flinch == 3)
        {
            // While a type 15 hit is pending, hitCount2 is recomputed each call from scrollStart,
            // so the full card holds longer.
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
            // The visible part shrinks from the top: the source y moves down by the hidden share
            // and the height drops by the same amount. At 0 the card is gone and the state returns
            // to 0.
            clipH = GameScreen.cardBackImage.getHeight() - GameScreen.cardBackImage.getHeight() * scrollOffset / bounds[11];
            clipSrcY = counts[1] + GameScreen.cardBackImage.getHeight() * scrollOffset / bounds[11];
            if (clipH <= 0)
                flinch = 0;
        }
    }

    /**
     * Draws the card image only while stepPhase is 4 and the card is in states 2 to 4. It clips to
     * updateScroll's rectangle and then restores the clip to the whole screen.
     */
    final void drawClipped()
    {
        if (stepPhase != 4 || flinch < 2 || flinch > 4)
        {
            return;
        } else
        {
            GameScreen.setClip(clipSrcX, clipSrcY, clipW, clipH);
            GameScreen.graphics.drawImage(GameScreen.cardBackImage, clipX, clipY, 20);
            GameScreen.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            return;
        }
    }

    // Keeps x between the left and right bound, inset by the margin in bounds[5]
    int clampX(int x)
    {
        // bounds[5] is the half-width at no lean. For example a left bound of -1000 and a margin
        // of 150 give a minimum of -850.
        int margin = bounds[5];
        int min = getLeftBound() + margin;
        int max = getRightBound() - margin;
        if (x < min)
            x = min;
        else if (x > max)
            x = max;
        return x;
    }

    /**
     * Scales a sprite point offset by alpha percent, rounding through fixed point. The player is
     * left unscaled unless abCubeEnabled is set, and any car is left unscaled when alpha is within
     * 2 of 100. For example value 20 at alpha 50 gives 10.
     */
    final int scaleValue(int value)
    {
        int result = value;
        if ((GameScreen.abCubeEnabled || this != GameScreen.player) && MathUtil.abs(alpha - 100) > 2)
            result = GameScreen.fromFixed(GameScreen.roundFixed((value << Screen.fixedShift) * alpha / 100));
        return result;
    }

    /**
     * Clears both shared bump timers, so the next light bump or edge hint fires at once.
     */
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

    /**
     * Sets speed and targetSpeed of a mode 1 car from the player's state and the car's plan in
     * aiState2. It also moves cars with followCar so the field stays near the player. update2
     * calls it every frame after steer2, and it works on other cars through Race.actors, not only
     * on this one.
     */
    void planSpeed(int dt) {
        if (!active || dead) return;
        Car player = Race.player;

        int playerSpeed = Race.abSlotB;
        int playerMax = Race.abSlotC;
        int playerPath = Race.abSlotD;
        // botMax is the player's speed times abSlotA in fixed point, capped at abSlotC and then
        // scaled by scalePercent. rawMax is the same product left unscaled but capped by the
        // scaled abSlotC, so the two can differ when scalePercent is not 100.
        int botMax = FixedMath.mulFixed(player.speed, Race.abSlotA);
        int rawMax = botMax;
        if (botMax > playerMax) botMax = playerMax;
        if (Car.scalePercent != 100) {
            playerSpeed = playerSpeed * Car.scalePercent / 100;
            playerMax = playerMax * Car.scalePercent / 100;
            playerPath = playerPath * Car.scalePercent / 100;
            botMax = botMax * Car.scalePercent / 100;
        }
        if (rawMax > playerMax) rawMax = playerMax;
        int playerLateral = player.lateral;
        int playerProgress = (player.lap - 1 < 0 ? 0 : player.lap - 1) * Race.wrapWidth + player.segment;
        // gap is how far this car is ahead of the player in 1024ths of a segment, counting laps;
        // it is negative when behind.
        int gap = distanceTo(player);

        // ----- mode 3: keep close to the player, slowed by the player's phase -----
        if (Race.gameMode == 3) {
            int targetBoost = 8;
            // A car with a lower id than the player that is more than 14 segments ahead is put
            // back to 14 segments ahead of the player.
            if (this.carId < Race.player.carId && gap > 14 * 1024) {
                Race.actors[carId].followCar(Race.player, 14);
            }
            if (dead) {
                Announcer.setRaceState(2);
            }

            // Percentage points taken off every speed factor below: 6, 9, 12 or 15 for player
            // phases 3 to 6.
            int shieldDamp2;
            if (Race.player.phase == 3) shieldDamp2 = 6;
            else if (Race.player.phase == 4) shieldDamp2 = 9;
            else if (Race.player.phase == 5) shieldDamp2 = 12;
            else if (Race.player.phase == 6) shieldDamp2 = 15;
            else shieldDamp2 = 0;

            switch (aiState2) {
                case 1:
                    setAiState(2);
                    break;
                case 2:
                    // Waiting means 80 percent of botMax less the damp, never under Tuning.speedR,
                    // with speed jumping straight to that target.
                    if (!Race.player.dead) targetSpeed = botMax * (80 - shieldDamp2) / 100;
                    if (targetSpeed < Tuning.speedR) targetSpeed = Tuning.speedR;
                    speed = targetSpeed;
                    if (damage2 >= GameScreen.damageLimit) targetSpeed = maxSpeed;
                    phase = 2;
                    if (gap > 0) {
                        // The sideways step is the distance toKmh(5) covers in dt, in the same
                        // units advance uses for the distance of one frame.
                        int rubberStrength2 = FixedMath.mulFixed(Race.toKmh(5), dt) / (10 * FixedMath.fixedOne / 1024);
                        // Each call steps lateral toward the player's lateral and stops exactly on
                        // it, so it never overshoots.
                        if (Race.player.lateral > lateral) {
                            lateral += rubberStrength2;
                            if (Race.player.lateral < lateral) lateral = Race.player.lateral;
                        } else if (Race.player.lateral < lateral) {
                            lateral -= rubberStrength2;
                            if (Race.player.lateral > lateral) lateral = Race.player.lateral;
                        }
                    }
                    // Once 0 to 4 segments ahead of the player, the car switches to sticking with
                    // it (state 4).
                    if (gap >= 0 && gap <= 4096) setAiState(4);
                    break;
                case 4:
                    // The sideways pull needs both cars above 40 km/h, no recovery running, and
                    // this car between one length behind and 4 segments ahead.
                    if (recoverTime <= 0 && speed > Race.toKmh(40) && Race.player.speed > Race.toKmh(40)) {
                        if (gap > -bounds[11] && gap < 4096) {
                            int rubberStrength;
                            if (gap <= 2048) rubberStrength = FixedMath.mulFixed(Race.toKmh(10), dt) / (10 * FixedMath.fixedOne / 1024);
                            else rubberStrength = FixedMath.mulFixed(Race.toKmh(12), dt) / (10 * FixedMath.fixedOne / 1024);
                            if (Race.player.lateral > lateral) {
                                lateral += rubberStrength;
                                if (Race.player.lateral < lateral) lateral = Race.player.lateral;
                            } else if (Race.player.lateral < lateral) {
                                lateral -= rubberStrength;
                                if (Race.player.lateral > lateral) lateral = Race.player.lateral;
                            }
                        }
                    }
                    // The further ahead, the slower: at damp 0, 5000 ahead gives 75 percent of
                    // rawMax and 1000 ahead 65. Within one length behind gives 96, up to 1024
                    // behind 102, from there to 3072 behind 120, and beyond 3072 the car is
                    // restarted 8 segments ahead of the player.
                    if (gap > 4096) {
                        targetSpeed = rawMax * (75 - shieldDamp2) / 100;
                        if (targetSpeed < Tuning.speedR) targetSpeed = Tuning.speedR;
                        Announcer.setRaceState(2);
                    } else if (gap >= 2048) {
                        targetSpeed = rawMax * (70 - shieldDamp2) / 100;
                        cooldown2 = 0;
                    } else if (gap >= 0) {
                        targetSpeed = rawMax * (65 - shieldDamp2) / 100;
                    } else if (gap >= -bounds[11]) {
                        targetSpeed = speed = rawMax * (96 - shieldDamp2) / 100;
                    } else if (gap >= -1024) {
                        targetSpeed = speed = rawMax * (102 - shieldDamp2) / 100;
                    } else if (gap < -3072) {
                        // significantly behind: snap back behind the player
                        resetStart(lap, segment, this.lane, 0, 0);
                        followCar(Race.player, 8);
                        speed = player.speed * (80 - shieldDamp2) / 100;
                        setAiState(2);
                    } else {
                        targetSpeed = speed = rawMax * (120 - shieldDamp2) / 100;
                    }
                    // A target below Tuning.speedS sets both values to the average of speed and
                    // speedS; for example speed 100 with speedS 200 gives 150.
                    if (targetSpeed < Tuning.speedS) targetSpeed = speed = (speed + Tuning.speedS) >> 1;
                    if (targetSpeed > maxSpeed || damage2 >= GameScreen.damageLimit) targetSpeed = maxSpeed;
                    // setTargetSpeeds applies this target to every live mode 1 car, not only to
                    // this one.
                    setTargetSpeeds(-1, targetSpeed);
                    phase = 2;
                    cooldown2 += dt;
                    break;
                default:
                    break;
            }
            return;
        }

        // Game mode 3 has already returned, and the modes not listed here leave the car unchanged.
        if (Race.gameMode != 0 && Race.gameMode != 1 && Race.gameMode != 8 && Race.gameMode != 2 && Race.gameMode != 9 && Race.gameMode != 6 && Race.gameMode != 7 && Race.gameMode != 5) {
            return;
        }
        // While steer2 reports a target, the car holds its current speed.
        if (lastTarget != -1) {
            targetSpeed = speed;
            return;
        }

        // Spacing in whole segments used when placing cars: 11 in game mode 8, 8 otherwise.
        int targetBoost = Race.gameMode == 8 ? 11 : 8;

        // A car ranked two or more behind the player and behind it is placed targetBoost segments
        // behind the car in the slot just ahead of it, unless it is catching up (state 3).
        if (aiState2 != 3) {
            if (this.carId > Race.player.carId + 1
                && gap < -targetBoost) {
                Race.actors[carId].followCar(Race.actors[this.carId - 1], -targetBoost);
            }
        }
        // A car ranked two or more ahead, between 11 segments and one lap ahead, while the next
        // car is still ahead of the player by more than targetBoost segments, is placed
        // targetBoost segments ahead of that next car.
        if (this.carId < Race.player.carId - 1
            && gap > 11 * 1024 && gap < Race.wrapWidth
            && Race.actors[this.carId + 1].distanceTo(player) > 1024 * targetBoost
            && Race.actors[this.carId + 1].gapTo(player) > 0) {
            Race.actors[carId].followCar(Race.actors[this.carId + 1], targetBoost);
        }

        // With the player wrecked, the cars behind it are spaced out 4, 14, 24 and so on segments
        // behind one another. Every iteration tests this car's gap, not the gap of the car being
        // moved.
        if (Race.player.dead) {
            targetSpeed = speed;
            for (int i = Race.player.carId + 1; i < Race.actors.length; i++) {
                if (gap < -1024) {
                    Race.actors[i].followCar(Race.actors[i - 1], -(2 + 5 * (i - Race.player.carId - 1)) * 2);
                }
            }
        }

        // Player rank up to which state 2 reshuffles the field. In modes 0, 9 and 5 it is 3 on lap
        // 1, 1 on lap 2 and 0 afterwards.
        int passThreshold = 0;
        if (Race.gameMode == 0 || Race.gameMode == 9 || Race.gameMode == 5) {
            if (Race.player.lap == 1) passThreshold = 3;
            else if (Race.player.lap == 2) passThreshold = 1;
        }

        // In game mode 2 the threshold comes from cursorCol2: under 4 gives 0 and announces race
        // state 5, under 5 gives 1, otherwise 3.
        if (Race.gameMode == 2) {
            if (Race.cursorCol2 < 4) {
                passThreshold = 0;
                if (Race.player.carId == 0) {
                    Announcer.setRaceState(5);
                    if (carId == 2) setAiState(3);
                } else if (carId == 0) {
                    Announcer.setRaceState(2);
                }
            } else if (Race.cursorCol2 < 5) {
                passThreshold = 1;
            } else {
                passThreshold = 3;
            }

            // Race.markerY is updated only further down, so this test sees the player's
            // rank from the previous call. The timer starts only on the call where the player has
            // moved into the first three from outside them. Moving that update above this test
            // would stop the timer from ever starting.
            if (Race.cursorCol2 > 3 && Race.player.carId <= 2 && Race.markerY > 2) {
                Race.rushTimer = 30000;
            }
            // During a rush every car behind the player catches up, and a car within 4 segments of
            // it sticks.
            if (Race.rushTimer > 0) {
                if (this.carId > Race.player.carId) {
                    setAiState(3);
                } else if (Math.abs(gap) <= 4 * 1024) {
                    setAiState(4);
                }
            }
        }

        // markerY holds the player's rank for the next call. markerCount holds the worst rank seen
        // since state 2 last reset it.
        if (Race.player.carId != Race.markerY) Race.markerY = Race.player.carId;
        if (Race.player.carId > Race.markerCount) Race.markerCount = Race.player.carId;

        // nearFinish stops any reshuffle. In mode 2 it needs the player to hold slot cursorCol2
        // with cursorRow2 at 20 percent of raceLength or less. In other modes except 8 and 1 it
        // needs this car past 22/25 of iconDelay (880 of 1000). In mode 1 it needs the player on
        // lap 3 or later.
        boolean nearFinish = false;
        if (Race.gameMode == 2) {
            if (Race.cursorCol2 <= 3 && Race.actors[Race.cursorCol2 - 1] == Race.player) {
                int raceLength = RaceLogic.getRecordFieldI(Race.currentLayer);
                if (Race.cursorRow2 * 100 / raceLength <= 20) nearFinish = true;
            }
        } else if (Race.gameMode != 8 && Race.gameMode != 1
            && (lap - 1 < 0 ? 0 : lap - 1) * Race.wrapWidth + segment > Race.iconDelay * 22 / 25) {
            // Near the finish the car drops to waiting.
            setAiState(2);
            nearFinish = true;
        } else if (Race.gameMode == 1 && Race.player.lap >= 3) {
            setAiState(2);
            nearFinish = true;
        }

        int passDelay = Race.gameMode == 1 ? GameScreen.duelPassDelay : GameScreen.passDelay;

        // Damp for level phases is half that of mode 3: 3, 6, 9 or 12 for player phases 3 to 6.
        int shieldDamp;
        if (!frozen) {
            if (Race.player.phase == 3) shieldDamp = 3;
            else if (Race.player.phase == 4) shieldDamp = 6;
            else if (Race.player.phase == 5) shieldDamp = 9;
            else if (Race.player.phase == 6) shieldDamp = 12;
            else shieldDamp = 0;
        } else {
            shieldDamp = 0;
            // A frozen car aims at gripLeft in phase 5 and drifts sideways toward the car in the
            // slot ahead. Behind a mode 0 car it closes a third of the gap per call; behind a mode
            // 1 car it takes a fixed step.
            targetSpeed = gripLeft;
            phase = 5;
            if (carId > 0) {
                distanceTo(Race.actors[carId - 1]);
                if ((!Race.actors[carId - 1].frozen && Race.actors[carId - 1].mode == 0 || Race.actors[carId - 1].mode == 1)
                    && !Race.actors[carId - 1].dead) {
                    if (Race.actors[carId - 1].mode == 0) {
                        lateral += (Race.actors[carId - 1].lateral - lateral) / 3;
                    } else {
                        int rs3 = FixedMath.mulFixed(Race.toKmh(12), dt) / (10 * FixedMath.fixedOne / 1024);
                        int oldLateral3 = lateral;
                        if (Race.actors[carId - 1].lateral > lateral) lateral += rs3;
                        else if (Race.actors[carId - 1].lateral < lateral) lateral -= rs3;
                    }
                }
            }
            // A frozen car at or ahead of the player's rank, or any frozen car while the player is
            // also frozen, stops here. Other frozen cars switch to catching up.
            if (carId <= Race.player.carId || Race.player.frozen) return;
            setAiState(3);
        }

        // With the player at 20 km/h or less, the car just behind moves to the side opposite the
        // player, half of iconCount plus iconWidth out from the centre. Every unfrozen car behind
        // the player goes neutral.
        if (Race.player.speed <= Race.toKmh(20) && carId > Race.player.carId && !frozen) {
            if (carId == Race.player.carId + 1) {
                if (Race.player.lateral > 0) lateral = -((Race.iconCount + Race.iconWidth) >> 1);
                else lateral = (Race.iconCount + Race.iconWidth) >> 1;
            }
            setAiState(5);
        }

        switch (aiState2) {
            case 1:
                if (Race.gameMode == 7) {
                    setAiState(4);
                    return;
                }
                int diff = Race.actors.length - carId;
                // The fraction is FixedMath.fixedOne for carId 0 and shrinks for higher carIds. For
                // example, with 8 cars, carId 6 gives diff 2 and so one/4.
                int s79 = RaceUtil.interpolate(80, 1000, FixedMath.fixedOne * diff / Race.actors.length);
                targetSpeed = botMax * s79 / 100;
                // The start run never targets less than 30 percent of playerSpeed.
                if (targetSpeed <= playerSpeed * 30 / 100) targetSpeed = playerSpeed * 30 / 100;
                phase = 4;
                // In game mode 5, the second-last car runs in phase 2 once bannerTime passes 2000.
                if (Race.gameMode == 5 && carId == Race.actors.length - 2 && Race.bannerTime > 2000L) phase = 2;
                if (Race.gameMode != 1) {
                    // When the next car is mode 1 and this car has opened targetBoost segments on
                    // it, the start run ends. The cars ahead are slowed if this car leads the
                    // player by over 6 segments.
                    if (carId + 1 < Race.actors.length - 1) {
                        if (Race.actors[carId + 1].mode == 1
                            && distanceTo(Race.actors[carId + 1]) >= 1024 * targetBoost) {
                            if (gap > 6 * 1024) slowCarsBehind(carId);
                            setAiState(2);
                            // Only the first car still on its start run is checked, and it is
                            // moved to waiting only if it sits in the second-last slot.
                            for (int i = 0; i < Race.actors.length - 1; i++) {
                                if (Race.actors[i].aiState2 == 1) {
                                    if (i == Race.actors.length - 2) Race.actors[i].setAiState(2);
                                    break;
                                }
                            }
                        }
                    }
                } else if (gap >= 5 * 1024) {
                    setAiState(2);
                }
                break;

            case 2:
                // A wreck leaves the last target in place; otherwise waiting is 80 percent of
                // botMax less the damp, never under Tuning.speedR.
                if (!Race.player.dead) targetSpeed = botMax * (80 - shieldDamp) / 100;
                if (targetSpeed < Tuning.speedR) targetSpeed = Tuning.speedR;
                speed = targetSpeed;
                if (damage2 >= GameScreen.damageLimit) targetSpeed = maxSpeed;
                phase = 2;
                if (nearFinish) {
                    cooldown2 = 0;
                    break;
                }
                // With the player among the leaders and this car more than a segment behind it,
                // the cars ahead of the player go neutral and those behind catch up. Cars more
                // than 2 segments behind are also set 1, 6, 11 and so on segments behind their
                // predecessor. In game mode 8 slot 1 catches up and the rest wait.
                if (Race.player.carId <= passThreshold) {
                    if (gap < -1024) {
                        for (int i = 0; i < Race.actors.length; i++) {
                            if (Race.gameMode == 8) {
                                if (Race.actors[i] == Race.player) continue;
                                if (i == 1) Race.actors[i].setAiState(3);
                                else Race.actors[i].setAiState(2);
                            } else {
                                if (i < Race.player.carId) {
                                    Race.actors[i].setAiState(5);
                                } else if (i > Race.player.carId) {
                                    Race.actors[i].setAiState(3);
                                    if (gap < -2 * 1024) {
                                        Race.actors[i].followCar(Race.actors[i - 1], -(1 + 5 * (i - Race.player.carId - 1)));
                                    }
                                }
                            }
                        }
                    }
                } else if (cooldown2 >= passDelay) {
                    if (gap < -1 * 1024) {
                        // After passDelay in this state, the same reshuffle runs once the player
                        // has gained two or more places on markerCount, which is then reset to the
                        // player's rank. Outside the leaders, the cars ahead go neutral rather
                        // than catch up.
                        if (Race.player.carId <= passThreshold || Race.gameMode != 8 && Race.markerCount - Race.player.carId >= 2) {
                            for (int i = 0; i < Race.actors.length; i++) {
                                if (i < Race.player.carId) {
                                    if (Race.player.carId > passThreshold) Race.actors[i].setAiState(5);
                                    else Race.actors[i].setAiState(3);
                                } else if (i > Race.player.carId) {
                                    Race.actors[i].setAiState(3);
                                    if (gap < -2 * 1024) {
                                        Race.actors[i].followCar(Race.actors[i - 1], -(2 + 5 * (i - Race.player.carId - 1)));
                                    }
                                }
                            }
                            Race.markerCount = Race.player.carId;
                        }
                        cooldown2 = 0;
                    }
                } else if (gap >= 0 && gap <= 4 * 1024) {
                    // Otherwise a car 0 to 4 segments ahead of the player starts sticking with it.
                    Announcer.setRaceState(5);
                    setAiState(4);
                }
                break;

            case 3:
                // Catching up uses 130 percent of botMax (125 if more than 2 segments behind while
                // the player blocks) when close, or 115 or 103 otherwise, less the damp. A wrecked
                // player gives its own speed.
                if (!Race.player.dead) {
                    if (Race.player.blockTimer > 0) {
                        if (Race.gameMode != 8 && gap <= 1024) {
                            if (gap < -2 * 1024) targetSpeed = botMax * (125 - shieldDamp) / 100;
                            else targetSpeed = botMax * (105 - shieldDamp) / 100;
                        } else {
                            targetSpeed = botMax * (103 - shieldDamp) / 100;
                        }
                    } else if (Race.gameMode != 8 && gap <= 1024) {
                        targetSpeed = botMax * (130 - shieldDamp) / 100;
                    } else {
                        targetSpeed = botMax * (115 - shieldDamp) / 100;
                    }
                } else {
                    targetSpeed = playerSpeed;
                }
                // A car ranked ahead of the player never exceeds playerPath while catching up.
                if (this.carId < Race.player.carId && targetSpeed > playerPath) targetSpeed = playerPath;
                if (targetSpeed < Tuning.speedT) targetSpeed = Tuning.speedT;
                if (targetSpeed > maxSpeed || damage2 >= GameScreen.damageLimit) targetSpeed = maxSpeed;
                speed = targetSpeed;
                phase = 4;
                // Near the finish, or 4 segments ahead of a player outside the leaders, speed
                // drops back to botMax.
                if (nearFinish) {
                    speed = botMax;
                    setAiState(2);
                } else if (Race.player.carId > passThreshold && gap > 4 * 1024) {
                    // The cooldown2 reset is skipped in game modes 0, 8, 9, 2 and 5.
                    if (Race.gameMode != 0 && Race.gameMode != 8 && Race.gameMode != 9 && Race.gameMode != 2 && Race.gameMode != 5)
                        cooldown2 = 0;
                    speed = botMax;
                    Announcer.setRaceState(4);
                }
                if (Race.gameMode == 7 && 0 < gap && gap < 1024) {
                    cooldown2 = 0;
                    speed = botMax;
                    Announcer.setRaceState(4);
                }
                break;

            case 4:
                // The sideways pull applies only to the player's direct neighbours by id, with
                // both cars above 40 km/h and this car from one length behind to 4 segments ahead.
                // findCarById returns null for id 0, so the car in slot 0 never matches as a
                // neighbour.
                if (recoverTime <= 0 && speed > Race.toKmh(40) && Race.player.speed > Race.toKmh(40)
                    && gap > -bounds[11] && gap < 4096
                    && (this == findCarById(Race.player.prevCarId()) || this == findCarById(Race.player.nextCarId()))) {
                    int pullBase = 0;
                    int pull;
                    if (gap <= 2048) pull = FixedMath.mulFixed(Race.toKmh(10), dt) / (10 * FixedMath.fixedOne / 1024);
                    else pull = FixedMath.mulFixed(Race.toKmh(12), dt) / (10 * FixedMath.fixedOne / 1024);
                    int oldLateral = lateral;
                    if (Race.player.lateral > lateral) {
                        lateral += pull;
                        if (Race.player.lateral < lateral) lateral = Race.player.lateral;
                    } else if (Race.player.lateral < lateral) {
                        lateral -= pull;
                        if (Race.player.lateral > lateral) lateral = Race.player.lateral;
                    }
                    // undo the sideways move if it ends up overlapping another car
                    if (overlappingCarIndex() != -1) lateral = oldLateral;
                }
                // In the duel mode, falling 4 segments behind switches to catching up.
                if (Race.gameMode == 1 && gap <= -4096) {
                    setAiState(3);
                    cooldown2 = 0;
                } else if (gap > 4096) {
                    targetSpeed = rawMax * (80 - shieldDamp) / 100;
                    if (targetSpeed < Tuning.speedR) targetSpeed = Tuning.speedR;
                    if (this == findCarById(Race.player.prevCarId())) {
                        cooldown2 = 0;
                        if (Race.gameMode != 7) Announcer.setRaceState(2);
                        break;
                    }
                } else if (gap >= 2048) {
                    targetSpeed = rawMax * (75 - shieldDamp) / 100;
                    cooldown2 = 0;
                } else if (gap >= 0) {
                    targetSpeed = rawMax * (70 - shieldDamp) / 100;
                    // In the player's level phases, each call between 0 and 2 segments ahead adds
                    // half of passDelay to cooldown2, so the passDelay check at the end of this
                    // state is reached sooner.
                    if (Race.player.phase >= 3) cooldown2 += passDelay >> 1;
                } else if (gap >= -bounds[11]) {
                    speed = rawMax;
                    targetSpeed = rawMax;
                    if (Race.player.phase >= 3) cooldown2 = passDelay;
                } else if (gap >= -1024) {
                    targetSpeed = speed = rawMax * (102 - shieldDamp) / 100;
                    if (Race.player.phase >= 3) cooldown2 = passDelay;
                } else {
                    targetSpeed = speed = rawMax * (120 - shieldDamp) / 100;
                    if (Race.player.phase >= 3) cooldown2 = passDelay;
                }
                if (targetSpeed < Tuning.speedS) targetSpeed = speed = (speed + Tuning.speedS) >> 1;
                if (targetSpeed > maxSpeed || damage2 >= GameScreen.damageLimit) targetSpeed = maxSpeed;
                setTargetSpeeds(-1, targetSpeed);
                phase = 2;
                cooldown2 += dt;
                if (cooldown2 > passDelay && Race.gameMode != 7) Announcer.setRaceState(2);
                break;

            case 5:
                // Neutral drives at 95 percent of botMax less the damp, never under Tuning.speedT.
                targetSpeed = botMax * (95 - shieldDamp) / 100;
                if (damage2 >= GameScreen.damageLimit) targetSpeed = maxSpeed;
                phase = 2;
                if (targetSpeed < Tuning.speedT) targetSpeed = Tuning.speedT;
                break;

            default:
                break;
        }
    }

    /**
     * Race mode 5 is excluded. The loop reads Race.actors[idx + 1], so idx + 1 must be a valid
     * index.
     */
    void slowCarsBehind(int idx) {
        if (Race.gameMode == 5) return;
        for (int i = idx; i >= 0; i--) {
            int t = Race.gameMode == 8 ? 11 : 8;
            // Working from idx down to slot 0, each car is first placed t segments ahead of the
            // next slot when that car is mode 1.
            if (Race.actors[i + 1].mode == 1) Race.actors[i].followCar(Race.actors[i + 1], t);
            if (Race.actors[i].mode != 1) continue;
            // Only cars in mode 1 are slowed, to 80 percent of the player's speed. A target under
            // one eighth of the car's own maxSpeed is raised to that eighth.
            Race.actors[i].speed = Race.actors[i].targetSpeed = Race.player.speed * 80 / 100;
            if (Race.actors[i].targetSpeed < Race.actors[i].maxSpeed >> 3) {
                Race.actors[i].speed = Race.actors[i].targetSpeed = Race.actors[i].maxSpeed >> 3;
            }
            Race.actors[i].phase = 2;
        }
    }

    /**
     * Applies speed and target to every live mode 1 car from Race.lastCarIndex down to 0. A
     * negative argument leaves that field unchanged, and every car's target is capped at its own
     * maxSpeed either way.
     */
    void setTargetSpeeds(int speed, int target) {
        for (int i = Race.lastCarIndex; i >= 0; i--) {
            if (Race.actors[i].mode != 1 || Race.actors[i].dead) continue;
            if (speed >= 0) Race.actors[i].speed = speed;
            if (target >= 0) Race.actors[i].targetSpeed = target;
            if (Race.actors[i].targetSpeed > Race.actors[i].maxSpeed) Race.actors[i].targetSpeed = Race.actors[i].maxSpeed;
        }
    }

    /**
     * First step of update. A dead car runs its wreck timers and recovery, a live car only its
     * recovery countdown, and any car works off its offTrack push.
     */
    void updateState(int dt) {
        if (dead) {
            // recoverTime stops at 0 rather than going negative.
            if (recoverTime > dt) {
                recoverTime -= dt;
            } else {
                recoverTime = 0;
            }
            if (mode == 0) {
                int f = (dt * 3 >> 1);
                if (f < 0) f = 0;
                // Clamping keeps f within zero and FixedMath.fixedOne. For example, dt 16 gives f 24.
                if (f > FixedMath.fixedOne) f = FixedMath.fixedOne;

                // Each call moves speed and lateral speed part of the way toward zero, by f over
                // 2^fixedShift.
                speed += f * (0 - speed) >> Physics.fixedShift;
                lateralSpeed2 += f * (0 - lateralSpeed2) >> Physics.fixedShift;

                // (10 << shift) * 10 / 36 is 10 km/h expressed in the fixed-point speed unit.
                int maxEngineStart = (10 << Physics.fixedShift) * 10 / 36;
                // Once the wreck has all but stopped, on the ground, with recovery over and the
                // board not dirty: a running boss, or a helper in state 1, sends the game to
                // Events.enterState. Otherwise the race ends with Outcomes.crashed through Scenes
                // state 31.
                if (speed < maxEngineStart && Math.abs(lateralSpeed2) < 50 && boostLevel == 0 && recoverTime == 0 && !Race.boardDirty) {
                    if ((Race.bossActor.active && !Race.bossActor.dead)
                        || (Race.helperActor.active && Race.helperActor.aiState == 1)) {
                        Events.enterState();
                    } else {
                        Race.endReason = Outcomes.crashed;
                        Scenes.setState(31);
                    }
                }
            } else if (!Race.boardDirty) {
                // keep a wrecked car slower than the player
                int maxFollowSpeed = (Race.player.speed * 28 >> 5) - ((5 << Physics.fixedShift) * 10 / 36);
                if (maxFollowSpeed < speed) speed = maxFollowSpeed;
                if (speed <= 0) {
                    speed = lateralSpeed2 = 0;
                }
                if (recoverTime <= 0) {
                    airborne2 = false;
                    if (Race.gameMode != 7) {
                        dead = false;
                    } else {
                        active = false;
                    }
                    if (mode == 1) {
                        // In game mode 3 a wrecked car that has crossed the finish is replaced by
                        // a copy of a random object-list car. The copy gets this slot's carId,
                        // restarts 8 segments ahead of the player and waits.
                        if (crossedFinish && Race.gameMode == 3) {
                            int freeCar = Race.random(0, Race.objectListCount);
                            Race.actors[carId] = Race.objectListC[freeCar].copy();
                            // carId is set on the new object so that it matches its slot in
                            // Race.actors.
                            Race.actors[carId].carId = carId;
                            Race.actors[carId].resetStart(lap, segment, this.lane, 0, 0);
                            Race.actors[carId].followCar(Race.player, 8);
                            Race.actors[carId].speed = maxSpeed;
                            Race.actors[carId].setAiState(2);
                        } else if (Race.gameMode != 7 && (Race.gameMode != 2 || Race.cursorCol2 >= carId + 1)) {
                            if (Car.bossDefeated) {
                                if (lateral > 0) resetStart(lap, segment, lane, Race.iconCount / 2, 0);
                                else resetStart(lap, segment, lane, -Race.iconCount / 2, 0);
                            } else {
                                resetStart(lap, segment, this.lane, 0, 0);
                            }
                        }
                    } else if (mode == 3) {
                        // A recovered mode 3 car stops its sound and switches off the boss.
                        Scenes.stopSound(32);
                        Race.bossActor.active = false;
                    }
                }
            }
        } else {
            if (recoverTime > 0) {
                recoverTime -= dt;
                if (recoverTime <= 0) airborne2 = false;
            }
        }
        // For example offTrack 40 moves lateral by 20 twice and is then 0. A mode 3 car returns to
        // state 2 when it runs out.
        if (offTrack != 0) {
            this.lateral += offTrack > 0 ? 20 : -20;
            offTrack += offTrack > 0 ? -20 : 20;
            if (offTrack == 0 && mode == 3) aiState = 2;
        }
    }

    /**
     * Reports whether two cars overlap sideways. Equal laterals always touch. Otherwise the car on
     * the right touches when it came from the left of the other (smaller laneTarget) or when its
     * left edge is left of the other's right edge. Only lateral positions are compared; collide
     * checks the distance along the road.
     */
    boolean collidesWith(Car other) {
        Car a = this;
        Car b = other;
        // bounds must cover indices 5 - laneIndex through 5 + laneIndex. Each car is indexed by
        // its own laneIndex.
        int a1 = a.bounds[5 + a.laneIndex];
        int a2 = a.bounds[5 - a.laneIndex];
        int b1 = b.bounds[5 + b.laneIndex];
        int b2 = b.bounds[5 - b.laneIndex];
        int ac = a.lateral;
        int bc = b.lateral;
        // For example a at 500 and b at 350, each 100 wide on both sides: 500 - 100 = 400 < 350 +
        // 100 = 450, so they touch.
        if (ac == bc) {
            return true;
        } else if (ac > bc && (a.laneTarget < b.laneTarget || ac - a1 < bc + b2)) {
            return true;
        } else if (ac < bc && (a.laneTarget > b.laneTarget || ac + a2 > bc - b1)) {
            return true;
        }
        return false;
    }
    /**
     * Shared by every car; any car's solid contact or crash with a mode 0 car resets it.
     */
    static int contactTimer;
    /**
     * Drift offsets cleared when the car hits a wall with a shoulder and no driftTimer runs.
     */
    int driftX;
    int driftY;
    int driftTimer;
    /**
     * Any nonzero value makes wall and object contacts set wallHit.
     */
    int inputState;
    int jumpHeight;
    int bumpTimer;
    static boolean wallHit;
    // Pairs of bump flags {for the other car, for this car}, picked by side and steering key.
    static final int[][] BUMP_FLAGS = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    /**
     * Set once a ramp has been hit; the ramp score is given only while it is clear. A second
     * outside entry of a ramp in a row clears it again.
     */
    public static boolean rampLock = false;
    /**
     * 1 after an inside ramp entry, 2 after an outside one, 0 after a repeat. hitObject compares
     * it to detect a repeat.
     */
    public int rampPhase;
    public static boolean specialTileHit = false;
    public static int lastCrashForce;

    /**
     * Checks contact with another car. With probe set only reports whether the cars touch;
     * otherwise also pushes them apart and applies the bumps.
     */
    boolean collide(Car other, boolean probe) {
        // Mode 0 cars stay collidable even when dead2; every other car must be active and not
        // dead2. The other car qualifies when it is active and not dead2, or whenever its mode
        // is 0, even if inactive.
        if (active && (!dead2 || mode == 0)) {
            if (this != other && (other.active && !other.dead2 || other.mode == 0)) {
                // Cars whose heights differ by more than 100, such as one of them airborne, pass
                // each other.
                if (Math.abs(boostLevel - other.boostLevel) > 100) {
                    return false;
                }
                // laneIndex picks which neighbour of bounds[5] is the left extent and which the right,
                // so changing its sign swaps them. bounds[11] is the car's length.
                int leftExtent = bounds[5 + laneIndex];
                int rightExtent = bounds[5 - laneIndex];
                int length = bounds[11];
                int otherLeft = other.bounds[5 + other.laneIndex];
                int otherRight = other.bounds[5 - other.laneIndex];
                int otherLength = other.bounds[11];
                int otherLateral = other.lateral;
                // gap is how far this car is ahead of the other along the shorter way round, in
                // 1024ths of a segment. prevGap is the same for the positions before the last
                // advance, and comparing the two tells how the cars met.
                int gap = wrappedDelta(segment, lane, other.segment, other.lane);
                int prevGap = wrappedDelta(lastSegment, lastSegmentOffset, other.lastSegment, other.lastSegmentOffset);
                // When probing, same-side cars count only when this one is 0 to 3072 behind, and
                // opposite-side cars only when it is 0 to 3072 ahead.
                if (probe && ((gap > 0 || gap < -3072) && side == other.side || (gap < 0 || gap > 3072) && side != other.side)) {
                    return false;
                }
                // Those probe gaps are then shifted by 3072, so a car 1000 behind is handled as
                // 2072 ahead. This lets the contact tests below look three segments ahead of a
                // real contact.
                if (probe && (gap < 0 && side == other.side || gap > 0 && side != other.side)) {
                    if (gap < 0) {
                        gap += 3072;
                    } else {
                        gap -= 3072;
                    }
                }
                // The difference in speed is passed as the force of every bump, except head-on
                // hits, which use the sum of the speeds.
                int speedDiff = Math.abs(other.speed - speed);
                // Side by side: this car was level or ahead last frame and is still within the
                // other car's length ahead of it.
                if (prevGap >= 0 && prevGap - otherLength < 0 && gap - otherLength < 0) {
                    // side by side
                    if (collidesWith(other)) {
                        if (!probe) {
                            if (laneTarget < other.laneTarget) {
                                // Coming from the left, this car is moved so its right edge meets
                                // the other's left edge. For example other at 500 with left extent
                                // 100 and this right extent 100 puts this car at 300.
                                lateral = otherLateral - otherLeft - rightExtent;
                                if ((other.mode == 0 || other.mode == 1) && (mode == 1 || mode == 3)) {
                                    if (other.phase <= 5 && !other.dead) {
                                        // BUMP_FLAGS rows 0 to 3 serve mode 3 and rows 4 to 7
                                        // serve mode 1. A left-side contact uses rows 2/3 or 6/7,
                                        // a right-side contact rows 0/1 or 4/5. Holding the
                                        // steering key moves to the odd row of the pair.
                                        int index = mode == 1 ? 6 : 2;
                                        if (TrackUtil.isKeyDown(Game.keysLeft)) {
                                            index++;
                                        }
                                        // The other car gets its bump first, then this car gets
                                        // the matching one from the same row.
                                        other.onEvent(this, BUMP_FLAGS[index][0], speedDiff, true);
                                        onEvent(other, BUMP_FLAGS[index][1], speedDiff, true);
                                        // Steering into the contact also starts the player's flash
                                        // effect.
                                        if (TrackUtil.isKeyDown(Game.keysLeft) && !dead2) {
                                            Game.player.flashTimer = Timing.flashDuration;
                                        }
                                    } else {
                                        // This is reached when the other car is dead or its
                                        // phase is above 5. Because of the argument order,
                                        // this car takes the 16 bump from the other.
                                        crash(other, this, speedDiff);
                                    }
                                }
                            } else {
                                // Coming from the right, this car is placed so its left edge meets
                                // the other's right edge.
                                lateral = otherLateral + otherRight + leftExtent;
                                if ((other.mode == 0 || other.mode == 1) && (mode == 1 || mode == 3)) {
                                    if (other.phase <= 5 && !other.dead) {
                                        int index = mode == 1 ? 4 : 0;
                                        if (TrackUtil.isKeyDown(Game.keysRight)) {
                                            index++;
                                        }
                                        other.onEvent(this, BUMP_FLAGS[index][0], speedDiff, true);
                                        onEvent(other, BUMP_FLAGS[index][1], speedDiff, true);
                                        if (TrackUtil.isKeyDown(Game.keysRight) && !dead2) {
                                            Game.player.flashTimer = Timing.flashDuration;
                                        }
                                    } else {
                                        crash(other, this, speedDiff);
                                    }
                                }
                            }
                        }
                        return true;
                    }
                } else if (prevGap >= 0 && gap - otherLength > -3072 && gap - otherLength < 0 && collidesWith(other)) {
                    // running into the other car from behind
                    if (!probe) {
                        // Opposite sides meeting this way count as head-on, with the combined
                        // speed as the force.
                        if (side == !other.side) {
                            int combined = other.speed + speed;
                            if (mode == 2) {
                                // On this head-on hit a mode 2 car loses half its speed and takes
                                // the same 32 bump as the other car. Other kinds take only bump 1.
                                speed >>= 1;
                                if (other.phase <= 5 && !other.dead) {
                                    // Sound 1119 is suppressed while opponent1 is active and not
                                    // dead2, or while opponent2 is active with aiState 1.
                                    if ((!Game.bossActor.active || Game.bossActor.dead2) && (!Game.helperActor.active || Game.helperActor.aiState != 1)) {
                                        Util.setNoticeTimer(1119);
                                    }
                                    other.onEvent(this, 32, combined, true);
                                } else {
                                    Util.setCameraState();
                                    Util.setNoticeTimer(1128);
                                }
                                onEvent(other, 32, combined, true);
                            } else {
                                other.onEvent(this, 32, combined, true);
                                onEvent(other, 1, combined, true);
                            }
                            return true;
                        }
                        // Same side: this car is moved forward until it is exactly otherLength
                        // ahead of the other car, and it gains half the speed difference.
                        advance(otherLength - gap);
                        speed += speedDiff >> 1;
                        if (other.phase <= 5 && !other.dead) {
                            other.onEvent(this, 1, speedDiff, true);
                            // slowDown is skipped only in game mode 3 when both cars are mode 1.
                            if (Game.gameMode != 3 || other.mode != mode || mode != 1) {
                                drainFuel();
                            }
                            // While cooldown is positive, or for modes other than 1 and 3, the
                            // car gets the lighter bump 8 instead of 16.
                            if (cooldown <= 0 && (mode == 1 || mode == 3)) {
                                if (other.mode == 0) {
                                    Util.setCameraState();
                                    Util.triggerUnitEvent(this, 16);
                                }
                                onEvent(other, 16, speedDiff, true);
                            } else {
                                onEvent(other, 8, speedDiff, true);
                            }
                        } else {
                            // Against a dead car or one above phase 5, cooldown is emptied first
                            // and the crash bump follows.
                            cooldown = 0;
                            crash(other, this, speedDiff);
                        }
                    }
                    return true;
                }
                // The mirror cases, for this car level with or behind the other last frame.
                if (prevGap <= 0 && prevGap > -length && gap > -length) {
                    // side by side
                    if (collidesWith(other)) {
                        if (!probe) {
                            if (laneTarget < other.laneTarget) {
                                // Same push as above, with this car placed against the other's
                                // left or right side.
                                lateral = otherLateral - otherLeft - rightExtent;
                                if ((other.mode == 0 || other.mode == 1) && (mode == 1 || mode == 3)) {
                                    if (other.phase <= 5 && !other.dead) {
                                        int index = mode == 1 ? 6 : 2;
                                        if (TrackUtil.isKeyDown(Game.keysLeft)) {
                                            index++;
                                        }
                                        other.onEvent(this, BUMP_FLAGS[index][0], speedDiff, true);
                                        onEvent(other, BUMP_FLAGS[index][1], speedDiff, true);
                                        if (TrackUtil.isKeyDown(Game.keysLeft) && !dead2) {
                                            Game.player.flashTimer = Timing.flashDuration;
                                        }
                                    } else {
                                        crash(other, this, speedDiff);
                                    }
                                }
                            } else {
                                lateral = otherLateral + otherRight + leftExtent;
                                if ((other.mode == 0 || other.mode == 1) && (mode == 1 || mode == 3)) {
                                    if (other.phase <= 5 && !other.dead) {
                                        int index = mode == 1 ? 4 : 0;
                                        if (TrackUtil.isKeyDown(Game.keysRight)) {
                                            index++;
                                        }
                                        other.onEvent(this, BUMP_FLAGS[index][0], speedDiff, true);
                                        onEvent(other, BUMP_FLAGS[index][1], speedDiff, true);
                                        if (TrackUtil.isKeyDown(Game.keysRight) && !dead2) {
                                            Game.player.flashTimer = Timing.flashDuration;
                                        }
                                    } else {
                                        crash(other, this, speedDiff);
                                    }
                                }
                            }
                        }
                        return true;
                    }
                } else if (prevGap <= 0 && gap < 3072 && gap > -length && collidesWith(other)) {
                    // the other car runs into this one from behind
                    if (!probe) {
                        if (other.phase <= 5 && !other.dead) {
                            // This car is moved back until it is its own length behind the other
                            // car. The car behind gets bump 8 and this car bump 1.
                            advance(-gap - length);
                            other.onEvent(this, 8, speedDiff, true);
                            onEvent(other, 1, speedDiff, true);
                        } else {
                            crash(other, this, speedDiff);
                        }
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Records the force and bumps second by first with flag 16. When first is mode 0, the shared
     * contactTimer is reset; the crash display also needs second not to be mode 2.
     */
    void crash(Car first, Car second, int force) {
        lastCrashForce = force;
        if (first.mode == 0 && second.mode != 2) {
            Util.setCameraState();
            Util.triggerUnitEvent(second, 16);
        }
        if (first.mode == 0) {
            contactTimer = 0;
        }
        second.onEvent(first, 16, force, true);
    }

    /** Keeps the car inside the road and handles the objects and pickups of the current row. */
    void checkTrack() {
        // In demo mode, mode 1 and 2 cars skip all track handling, including the computer pass.
        if (Game.eventArmed && (mode == 1 || mode == 2)) {
            return;
        }
        // The car's edges at its current lean, the same spans that collide uses.
        int leftExtent = bounds[5 + laneIndex];
        int rightExtent = bounds[5 - laneIndex];
        int leftEdge = lateral - leftExtent;
        int rightEdge = lateral + rightExtent;
        // Per-segment road edges: lanes blocked from the left (type) and right (solid), and
        // shoulder widths (surface and kind-high) that add half a lane each.
        int leftInset = TrackUtil.getCellType(segment);
        int leftShoulder = TrackUtil.getCellSurface(segment);
        int rightInset = TrackUtil.getCellSolid(segment);
        int rightShoulder = TrackUtil.getCellKindHigh(segment);
        if (mode == 0) {
            // The walls sit at the half-width iconCount, narrowed by iconFrame per blocked lane
            // and widened by half an iconFrame per shoulder unit. For example iconCount 1000,
            // iconFrame 200, one blocked lane and no shoulder give a left wall of -800.
            int leftLimit = -Game.iconCount + leftInset * Game.iconFrame - (leftShoulder * Game.iconFrame >> 1);
            int rightLimit = Game.iconCount - rightInset * Game.iconFrame + (rightShoulder * Game.iconFrame >> 1);
            if (lateral < leftLimit + leftExtent) {
                if (inputState != 0) {
                    wallHit = true;
                }
                lateral = leftLimit + leftExtent;
                // In demo mode the car is pushed out a further extent from the wall.
                if (Game.eventArmed) {
                    lateral += leftExtent;
                }
                // A bare wall hit on the ground bumps with 128 (left; 256 on the right) and costs
                // 10 km/h. Where there is a shoulder, the drift offsets are only zeroed, and only
                // when driftTimer is 0.
                if (leftShoulder == 0 && boostLevel == 0) {
                    onEvent(null, 128, speed, false);
                    bumpTimer = Timing.bumpDuration;
                    if (speed > Game.toKmh(10)) {
                        speed -= Game.toKmh(10);
                    }
                } else if (driftTimer == 0) {
                    driftX = 0;
                    driftY = 0;
                }
            }
            if (lateral > rightLimit - rightExtent) {
                if (inputState != 0) {
                    wallHit = true;
                }
                lateral = rightLimit - rightExtent;
                if (Game.eventArmed) {
                    lateral -= rightExtent;
                }
                if (rightShoulder == 0 && boostLevel == 0) {
                    onEvent(null, 256, speed, false);
                    bumpTimer = Timing.bumpDuration;
                    if (speed >= Game.toKmh(10)) {
                        speed -= Game.toKmh(10);
                    }
                } else if (driftTimer == 0) {
                    driftX = 0;
                    driftY = 0;
                }
            }
            // Objects and pickups of a row are handled once, on the first frame in a new segment.
            if (lastSegment != segment) {
                int missedRings = 0;
                int rings = 0;
                // Each segment owns iconTimer cells in sceneCosts. A top nibble of 3 marks an
                // object and 1 a pickup, and the low 16 bits index sceneRows or the pickup table.
                for (int column = 0; column < Game.iconTimer; column++) {
                    int cell = segment * Game.iconTimer + column;
                    int cellValue = Game.sceneCosts[cell];
                    if (Util.getTopNibble(cellValue) == 3) {
                        int objectIndex = Util.getLow16(cellValue);
                        if (Game.sceneRows[objectIndex] != null) {
                            // Bits 17 and 18 mark a mirrored object, measured from the left wall
                            // instead of the right.
                            boolean mirrored = (cellValue >> 17 & 3) != 0;
                            int cellShift = Hud.sceneTiles[cell];
                            // An object is made of five-int parts: start and end offsets at 0 and
                            // 1, type at 3, parameter at 4.
                            for (int part = 0; part < Game.sceneRows[objectIndex].length / 5; part++) {
                                int partStart;
                                int partEnd;
                                if (mirrored) {
                                    // Mirroring negates the offsets and swaps start and end, so
                                    // the span stays ordered.
                                    partStart = -Game.sceneRows[objectIndex][1 + part * 5] - cellShift - Game.iconCount + leftInset * Game.iconFrame;
                                    partEnd = -Game.sceneRows[objectIndex][0 + part * 5] - cellShift - Game.iconCount + leftInset * Game.iconFrame;
                                } else {
                                    partStart = Game.sceneRows[objectIndex][0 + part * 5] + cellShift + Game.iconCount - rightInset * Game.iconFrame;
                                    partEnd = Game.sceneRows[objectIndex][1 + part * 5] + cellShift + Game.iconCount - rightInset * Game.iconFrame;
                                }
                                hitObject(objectIndex, cell, segment, part, leftEdge, rightEdge, partStart, partEnd, true);
                            }
                        }
                    } else if (Util.getTopNibble(cellValue) == 1 && !Game.eventArmed) {
                        // The pickup record comes from frameTableB for the current layer and cell
                        // level, seven ints per pickup.
                        int pickupIndex = Util.getLow16(cellValue);
                        // A pickup takes seven ints: type at 0, shape at 1, amount at 2, lap at
                        // 3, offset at 5, state at 6.
                        int pickupType = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 0];
                        int amount = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 2];
                        int pickupLayer = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 3];
                        int pickupOffset = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 5];
                        int pickupState = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 6];
                        int shape = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 1];
                        int base = pickupOffset + Game.iconCount - rightInset * Game.iconFrame;
                        int pickupStart = Game.sceneRows[shape][0] + base;
                        int pickupEnd = Game.sceneRows[shape][1] + base;
                        // Lap -1 matches every lap. Only pickups in state 0 react, and
                        // collected ones are set to 2.
                        if ((pickupLayer == lap || pickupLayer == -1) && pickupState == 0) {
                            if (pickupType == 6) {
                                hitObject(shape, cell, segment, 0, leftEdge, rightEdge, pickupStart, pickupEnd, true);
                            } else if (pickupType == 0 && Game.gameMode != 7 || Game.gameMode == 7 && !Game.collectFlag) {
                                Game.bigPickup = false;
                                if (amount == -1) {
                                    amount = 25;
                                }
                                // Taken when the car's span from leftEdge to rightEdge meets the
                                // pickup's span.
                                if (leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                    collect(pickupType);
                                    RaceLogic.addScore(amount * Scores.pickup);
                                    // A frozen car is paid 1000 extra into bonusScore.
                                    if (frozen) {
                                        bonusScore += 1000;
                                        Hud.showMessage(Util.joinStrings(Game.getString(1221), "%s0", "1"), 39, 119);
                                    } else {
                                        Hud.showMessage(Game.getString(1135), 39, 118);
                                    }
                                    Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 6] = 2;
                                    onPickup();
                                }
                            } else if (pickupType == 12 && Game.gameMode != 7 || Game.gameMode == 7 && !Game.collectFlag) {
                                Game.bigPickup = true;
                                if (amount == -1) {
                                    amount = 50;
                                }
                                if (leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                    collect(pickupType);
                                    RaceLogic.addScore(amount * Scores.pickup);
                                    if (frozen) {
                                        bonusScore += 2000;
                                        Hud.showMessage(Util.joinStrings(Game.getString(1221), "%s0", "2"), 39, 119);
                                    } else {
                                        Hud.showMessage(Game.getString(1135), 39, 118);
                                    }
                                    Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 6] = 2;
                                    onPickup();
                                }
                            } else if (pickupType == 11) {
                                // Type 11 adds availPoints only while inputState is nonzero. It is
                                // never marked as taken, so it pays again on any later pass.
                                if (amount == -1) {
                                    amount = 100;
                                }
                                if (leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                    if (inputState != 0) {
                                        if (!SoundManager.isPlaying(8)) {
                                            Game.cancelEntry(8);
                                        }
                                        Game.availPoints += amount;
                                        Game.loadEntry("+ " + amount, 39, 119, 1);
                                    } else if (!SoundManager.isPlaying(9)) {
                                        Game.cancelEntry(9);
                                    }
                                }
                            } else if (pickupType == 1) {
                                if (amount == -1) {
                                    amount = 400;
                                }
                                if (leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                    collect(pickupType);
                                    CityMapUtil.showSignedValue(amount, false);
                                    // Type 1 adds its amount, 400 by default, to bannerEndMs.
                                    Game.bannerEndMs += amount;
                                    Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 6] = 2;
                                    onPickup();
                                }
                            } else if (pickupType == 9) {
                                if (amount == -1) {
                                    amount = 1;
                                }
                                // Every ring in the row is counted. A ring touched on the ground
                                // is taken; one passed without touching, or touched in the air,
                                // counts as missed.
                                rings++;
                                if (boostLevel == 0 && leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                    if (inputState != 0) {
                                        wallHit = true;
                                    }
                                    Game.airCombo = 0;
                                    if (Game.gameMode == 10) {
                                        speed >>= 1;
                                    }
                                    Util.noOpCallback(500, 1, 0, 3);
                                    if (mode == 0) {
                                        Game.cancelEntry(15);
                                    }
                                    if (Game.gameMode == 10) {
                                        Game.bannerTime += amount * 1000;
                                        Hud.showMessage("+ " + Util.formatTime(amount * 1000, 2), 39,
                                                122);
                                        GameLoader.setFlash(0, 1000);
                                    } else {
                                        Game.ringLives += amount;
                                    }
                                    Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 6] = 2;
                                } else {
                                    missedRings++;
                                }
                            } else if (pickupType == 10 && leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                collect(pickupType);
                                Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 6] = 2;
                                onPickup();
                            }
                        }
                    }
                }
                // bonus when every ring of the row was passed without touching one
                if (!Game.eventArmed && rings > 0 && Game.gameMode == 10 && phase != 1 && missedRings == rings) {
                    // For example three rings all passed give 300 added to bannerEndMs.
                    int bonus = rings * 100;
                    CityMapUtil.showSignedValue(bonus, false);
                    Game.bannerEndMs += bonus;
                }
            }
        } else if (mode == 1 || mode == 2) {
            checkTrackAi();
        }
    }

    void onPickup() {
        Game.cancelEntry(22);
    }

    /** Object and pickup handling of the current row for computer-driven cars. */
    void checkTrackAi() {
        // Computer cars only check objects and, in game mode 9, type 1 pickups.
        if (mode != 1 && mode != 2) {
            return;
        }
        int leftExtent = bounds[5 + laneIndex];
        int rightExtent = bounds[5 - laneIndex];
        int leftEdge = lateral - leftExtent;
        int rightEdge = lateral + rightExtent;
        int leftInset = TrackUtil.getCellType(segment);
        int rightInset = TrackUtil.getCellSolid(segment);
        if (lastSegment != segment) {
            for (int column = 0; column < Game.iconTimer; column++) {
                int cell = segment * Game.iconTimer + column;
                int cellValue = Game.sceneCosts[segment * Game.iconTimer + column];
                if (Util.getTopNibble(cellValue) == 3) {
                    int objectIndex = Util.getLow16(cellValue);
                    if (Game.sceneRows[objectIndex] != null) {
                        boolean mirrored = (cellValue >> 17 & 3) != 0;
                        int cellShift = Hud.sceneTiles[cell];
                        for (int part = 0; part < Game.sceneRows[objectIndex].length / 5; part++) {
                            int partStart;
                            int partEnd;
                            if (mirrored) {
                                partStart = -Game.sceneRows[objectIndex][1 + part * 5] - cellShift - Game.iconCount + leftInset * Game.iconFrame;
                                partEnd = -Game.sceneRows[objectIndex][0 + part * 5] - cellShift - Game.iconCount + leftInset * Game.iconFrame;
                            } else {
                                partStart = Game.sceneRows[objectIndex][0 + part * 5] + cellShift + Game.iconCount - rightInset * Game.iconFrame;
                                partEnd = Game.sceneRows[objectIndex][1 + part * 5] + cellShift + Game.iconCount - rightInset * Game.iconFrame;
                            }
                            // Object 631 is checked solid for each of its parts and raises
                            // specialTileHit. Any other object is checked non-solid with part
                            // index 0 passed for each part's span.
                            if (objectIndex == 631) {
                                hitObject(objectIndex, cell, segment, part, leftEdge, rightEdge, partStart, partEnd, true);
                                specialTileHit = true;
                            } else {
                                hitObject(objectIndex, cell, segment, 0, leftEdge, rightEdge, partStart, partEnd, false);
                            }
                        }
                    }
                } else if (Util.getTopNibble(cellValue) == 1 && Game.gameMode == 9 && !Game.eventArmed) {
                    int pickupIndex = Util.getLow16(cellValue);
                    int pickupType = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 0];
                    int pickupLayer = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 3];
                    int pickupOffset = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 5];
                    int pickupState = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 6];
                    int shape = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 1];
                    int base = pickupOffset + Game.iconCount - rightInset * Game.iconFrame;
                    int pickupStart = Game.sceneRows[shape][0] + base;
                    int pickupEnd = Game.sceneRows[shape][1] + base;
                    // A mode 9 computer car takes a type 1 pickup by marking it state 3, not 2.
                    if ((pickupLayer == lap || pickupLayer == -1) && pickupState == 0 && pickupType == 1 && leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                        Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 6] = 3;
                    }
                }
            }
        }
    }

    /** Reacts to the car overlapping one part of a track object. */
    final void hitObject(int shape, int cell, int row, int part, int leftEdge, int rightEdge, int start, int end, boolean solid) {
        // overlapLeft is how far the object's end lies past the car's left edge, overlapRight how
        // far the car's right edge lies past the object's start; both 0 or more means they
        // overlap. For example a car from 400 to 600 against an object from 550 to 700 gives 150
        // and 50.
        int overlapLeft = end - leftEdge;
        int overlapRight = rightEdge - start;
        if (overlapLeft >= 0 && overlapRight >= 0) {
            // Touching a part whose type Tiles.solidTypes marks resets the shared contactTimer.
            if (solid && Tiles.solidTypes[Game.sceneRows[shape][3 + part * 5]]) {
                contactTimer = 0;
            }
            int leftExtent = bounds[5 + laneIndex];
            int rightExtent = bounds[5 - laneIndex];
            switch (Game.sceneRows[shape][3 + part * 5]) {
                case 0:
                    if (solid) {
                        // The car leaves on the side of the smaller overlap; the example above
                        // puts its right edge on start. laneTarget moves with it, so collide
                        // compares the pushed position.
                        if (overlapLeft < overlapRight) {
                            lateral = end + leftExtent;
                            laneTarget = lateral;
                            onEvent(null, 128, speed, false);
                            if (inputState != 0) {
                                wallHit = true;
                            }
                        } else {
                            lateral = start - rightExtent;
                            laneTarget = lateral;
                            onEvent(null, 256, speed, false);
                            if (inputState != 0) {
                                wallHit = true;
                            }
                        }
                        // A solid block also costs 10 km/h, even without a push.
                        speed -= Game.toKmh(10);
                    }
                    break;
                case 1:
                    // Type 1 passes the whole object record and the row to Hud.activateObject.
                    Hud.activateObject(Game.sceneRows[shape], row);
                    break;
                case 3:
                    if (solid) {
                        // Type 3 hands the object's parameter (index 4 of its record) to the HUD.
                        Hud.applyObjectParam(Game.sceneRows[shape][4]);
                    }
                    break;
                case 4:
                    if (solid) {
                        Util.doNothing();
                        // Type 4 sends the car tumbling through bump 16 at its own speed.
                        onEvent(null, 16, speed, true);
                    }
                    break;
                case 8:
                    if (solid) {
                        if (mode == 0) {
                            Game.cancelEntry(14);
                        }
                        switch (shape) {
                            default:
                                break;
                        }
                    }
                    // Type 8 removes the object's cell whether or not the contact was solid.
                    Hud.removeCell(cell);
                    break;
                case 9:
                    if (solid) {
                        // Type 9 pushes the car out like type 0 but costs no speed, and its cell
                        // is removed after.
                        if (overlapLeft < overlapRight) {
                            lateral = end + leftExtent;
                            laneTarget = lateral;
                            onEvent(null, 128, speed, false);
                            if (inputState != 0) {
                                wallHit = true;
                            }
                        } else {
                            lateral = start - rightExtent;
                            laneTarget = lateral;
                            onEvent(null, 256, speed, false);
                            if (inputState != 0) {
                                wallHit = true;
                            }
                        }
                    }
                    Hud.removeCell(cell);
                    break;
                case 11:
                    // Type 11 starts a jump of power 22, passing solid as reset's first argument.
                    reset(solid, 22);
                    break;
                case 12:
                    // ramp
                    if (solid) {
                        // A ramp only launches at 20 or more in convertSpeed units.
                        if (Util.convertSpeed(speed) >= 20) {
                            boolean mirrored = (Game.sceneCosts[cell] >> 17 & 3) != 0;
                            boostPhase = 0;
                            jumpHeight = boostLevel;
                            boolean repeat = false;
                            if (!mirrored) {
                                // Unmirrored: a car whose left edge is left of the start entered
                                // from outside (side 1, rampPhase 2). Otherwise it entered from
                                // inside (side 2, rampPhase 1) and scores once while rampLock is
                                // clear.
                                if (leftEdge < start) {
                                    boostPhase = 1;
                                    if (rampPhase == 2) {
                                        repeat = true;
                                    }
                                    rampPhase = 2;
                                } else {
                                    boostPhase = 2;
                                    rampPhase = 1;
                                    if (!rampLock) {
                                        RaceLogic.addScore(Scores.ramp);
                                        if (!frozen) {
                                            Hud.showMessage(Game.getString(1135), 39, 118);
                                        }
                                        Util.triggerEvent(18);
                                    }
                                }
                            } else if (mirrored) {
                                if (rightEdge > end) {
                                    boostPhase = -1;
                                    if (rampPhase == 2) {
                                        repeat = true;
                                    }
                                    rampPhase = 2;
                                } else {
                                    boostPhase = -2;
                                    rampPhase = 1;
                                    if (!rampLock) {
                                        RaceLogic.addScore(Scores.ramp);
                                        if (!frozen) {
                                            Hud.showMessage(Game.getString(1135), 39, 118);
                                        }
                                        Util.triggerEvent(18);
                                    }
                                }
                            }
                            // Entry 20 restarts on any entry except a first outside one.
                            if (rampPhase != 2 || repeat) {
                                if (Game.player.dead) {
                                    TrackUtil.stopSound(28);
                                }
                                Game.cancelEntry(20);
                            }
                            rampLock = true;
                            // Two outside entries in a row clear the ramp state and launch with
                            // reset(solid, 11).
                            if (repeat) {
                                rampLock = false;
                                rampPhase = 0;
                                reset(solid, 11);
                                if (Game.player.dead) {
                                    TrackUtil.stopSound(28);
                                }
                                Game.cancelEntry(20);
                            }
                        }
                        if (inputState != 0) {
                            wallHit = true;
                        }
                        break;
                    }
                    // On non-solid contact a mode 2 car moving upward only sets fallMode. Otherwise
                    // boostTicks becomes 14, whatever the speed.
                    if (mode == 2 && targetSpeed < 0) {
                        fallMode = 1;
                        break;
                    }
                    boostPhase = 0;
                    boostTicks = 14;
                    break;
                case 13:
                    if (solid) {
                        pendingAction = 13;
                        flinch = 1;
                        // Types 13 and 14 start the card (flinch, see updateScroll) and count
                        // hits; types 15 and 16 only record pendingAction.
                        hitCount2++;
                    }
                    break;
                case 14:
                    if (solid) {
                        pendingAction = 14;
                        flinch = 1;
                        hitCount2++;
                    }
                    break;
                case 15:
                    if (solid) {
                        pendingAction = 15;
                    }
                    break;
                case 16:
                    if (solid) {
                        pendingAction = 16;
                    }
                    break;
                case 18:
                    if (solid) {
                        if (Game.player.dead) {
                            TrackUtil.stopSound(28);
                        }
                        Game.cancelEntry(20);
                        boostTicks = 16;
                        boostPhase = 0;
                        RaceLogic.addScore(Scores.loop);
                        if (!frozen) {
                            Hud.showMessage(Game.getString(1135), 39, 118);
                        }
                        Util.triggerEvent(17);
                        if (inputState != 0) {
                            wallHit = true;
                        }
                    } else {
                        // The same airborne exception applies to the loop; it leaves
                        // boostDuration and boostPower untouched.
                        if (mode == 2 && targetSpeed < 0) {
                            fallMode = 1;
                            break;
                        }
                        boostTicks = 16;
                        boostPhase = 0;
                    }
                    // A loop always uses power 26 and sets dirty, which doubles the height change
                    // in the middle of the rise and in the last quarter of the fall.
                    boostDuration = boostTicks;
                    boostPower = 26;
                    dirty = true;
                    break;
                default:
                    break;
            }
        }
    }
    int launchFlag;
    /**
     * Upward speed given to the car when it first tumbles. launchFlag stays 1 afterwards, so later
     * tumbles keep this value.
     */
    int liftSpeed;          // flip/crash state
    /**
     * tumbleLeft is the side the tumble goes to, chaseTimer the mode 3 chaser's timer, and
     * tumbleFrame the tumble's frame counter.
     */
    boolean tumbleLeft;
    int chaseTimer;
    int tumbleFrame;

    /**
     * Starts a jump of boostTicks 14 with the given power. With isPlayer set it needs 20 or more
     * in convertSpeed units and also scores progress. Otherwise a mode 2 car moving backward only
     * gets fallMode 1. Either way it ends by setting boostDuration from boostTicks and clearing
     * dirty.
     */
    void reset(boolean isPlayer, int boostPower) {
        if (isPlayer) {
            int t = Events.convertSpeed(speed);

            if (t >= 20) {
                if (Game.player.dead) {
                    Assets.clearSlot(28);
                }
                Game.cancelEntry(20);
                boostTicks = 14;
                boostPhase = 0;
                Hud.advanceProgress(Progress.progressStep);
                if (!frozen) {
                    Hud.showMessage(Game.getString(1135), 39, 118);
                }
                Events.triggerEvent(17);
            }

            // A jump started while drifting sets the shared crashed flag.
            if (damage != 0) {
                crashed = true;
            }
        } else {
            if (mode == 2 && targetSpeed < 0) {
                fallMode = 1;
                return;
            }
            boostTicks = 14;
            boostPhase = 0;
        }
        // Below 20, boostTicks keeps its old value, so the duration and the power are still
        // overwritten.
        boostDuration = boostTicks;
        this.boostPower = boostPower;
        dirty = false;
    }

    /**
     * In game mode 9, screen type 1 adds to the hit count. Every other combination does nothing.
     */
    void handleScreen(int screenType) {
        switch (screenType) {
            case 1: {
                switch (Game.gameMode) {
                    case 9: {
                        Stats.incrementHitCount();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    /**
     * Applies one hit to this car. collisionType is a bit set: 32 and 1 slow it, 2 and 4 kick it
     * sideways, 128 and 256 are wall bumps, 512 costs cooldown, and 16 sends it tumbling. dist is
     * the impact force.
     */
    void onEvent(Car other, int collisionType, int dist, boolean playerFlag) {
        if (dead2) {
            // already tumbling
            return;
        }
        // Every hit taken while upright marks airborne2, which updateAi reads to start fleeing.
        airborne2 = true;

        // A mode 2 car hit at crashSpeed or more tumbles, whatever the bump, unless it is a side
        // kick. A player who is not tumbling gets the camera and unit events.
        if (mode == 2 && dist >= GameScreen.crashSpeed && collisionType != 2 && collisionType != 4) {
            if (other != null && other.mode == 0 && !other.dead2) {
                Events.setCameraState();
                Events.triggerEvent(20);
                Events.triggerUnitEvent(this, 16);
            }
            collisionType = 16;
        }

        // Only the first matching bit of 32, 1, 2, 4, 128 and 256 is applied, in that order.
        if ((collisionType & 32) != 0) {
            if (mode == 0) {
                Events.noOpCallback(1000, 1, 0, 3);
            }
            // A hard 32 hit becomes a tumble, and at more than 10 km/h speed drops to a quarter;
            // for example 400 becomes 100.
            if (phase <= 5 && (mode != 0 || !Game.player.dead)
                    && dist >= GameScreen.crashSpeed) {
                collisionType = 16;
            }
            if (phase <= 5 && (mode != 0 || !Game.player.dead)
                    && speed > Game.toKmh(10)) {
                speed = speed >> 2;
            }
            recoverTime = Consts.hitRecoverTime;
        } else if ((collisionType & 1) != 0) {
            if (mode == 0) {
                Events.noOpCallback(500, 1, 0, 2);
            }
            // Bit 1 keeps three quarters of the speed, so 400 becomes 300.
            if (phase <= 5 && (mode != 0 || !Game.player.dead)
                    && speed > Game.toKmh(10)) {
                speed = speed - (speed >> 2);
            }
            recoverTime = Consts.hitRecoverTime;
        } else if ((collisionType & 2) != 0) {
            if (mode == 0) {
                // Side kicks on the player run the overlay at priority 8, for half the recovery
                // time, so they replace the edge effects scheduled at 10.
                schedule(0, Consts.hitRecoverTime >> 1, false, 8);
                Events.noOpCallback(400, 1, 0, 2);
                // The player's heading and the shared comboCount2 are thrown by sideKick. Computer
                // cars instead get offTrack, which updateState works off.
                slideX = GameScreen.sideKick;
                slideY = GameScreen.sideKick;
                Game.comboCount2 = slideY - GameScreen.comboOffset;
            } else {
                offTrack = 40;
            }
            recoverTime = Consts.hitRecoverTime;
        } else if ((collisionType & 4) != 0) {
            if (mode == 0) {
                schedule(1, Consts.hitRecoverTime >> 1, false, 8);
                Events.noOpCallback(400, 1, 0, 2);
                slideX = -GameScreen.sideKick;
                slideY = -GameScreen.sideKick;
                Game.comboCount2 = slideY + GameScreen.comboOffset;
            } else {
                offTrack = -40;
            }
            recoverTime = Consts.hitRecoverTime;
        } else if ((collisionType & 128) != 0) {
            if (mode == 0) {
                schedule(0, Consts.hitRecoverTime >> 1, false, 8);
                Events.noOpCallback(400, 1, 0, 2);
                slideX = 0;
                slideY = 0;
            }
            recoverTime = Consts.hitRecoverTime;
        } else if ((collisionType & 256) != 0) {
            if (mode == 0) {
                schedule(1, Consts.hitRecoverTime >> 1, false, 8);
                Events.noOpCallback(400, 1, 0, 2);
                slideX = 0;
                slideY = 0;
            }
            recoverTime = Consts.hitRecoverTime;
        }

        if ((collisionType & 512) != 0) {
            // Bit 512 comes only from car contacts in collide, where other is always set.
            if (Game.gameMode != 3 || other.mode != mode || mode != 1) {
                drainFuel();
            }

            // With cooldown used up, a mode 1 or 3 car is sent tumbling. Otherwise bit 512 is
            // dropped and the bump is reported only when the other car is mode 0.
            if (cooldown <= 0
                    && (mode == 1 || mode == 3)) {
                offTrack = 0;
                collisionType |= 16;
                if (other.mode == 0) {
                    Events.setCameraState();
                    Events.triggerUnitEvent(this, 16);
                }
            } else if (cooldown > 0
                    && (mode == 1 || mode == 3)) {
                collisionType &= ~512;
                if (other.mode == 0) {
                    Events.triggerUnitEvent(this, collisionType);
                }
            }
        }

        // flag 16 sends the car tumbling
        if ((collisionType & 16) != 0
                && (Game.gameMode != 3 || mode != 1 || other == null || mode != other.mode)) {
            // A finished player no longer tumbles.
            if (Game.finished && mode == 0) {
                return;
            }
            dead2 = true;
            recoverTime = Consts.crashTime;
            // Sideways speed that is the negated, doubled lateral spread over crashTime.
            lateralSpeed2 = (-(lateral << 1) << Physics.fixedShift) / recoverTime;
            // Half of 400 in fixed point for the player and double that for others, set only while
            // launchFlag is 0.
            if (launchFlag == 0) {
                if (mode == 0) {
                    liftSpeed = 400 << Physics.fixedShift >> 1;
                } else {
                    liftSpeed = 400 << Physics.fixedShift << 1;
                }
                launchFlag = 1;
            }
            phase = 2;
            tumbleFrame = 0;
            if (mode == 0) {
                Hud.onPlayerCrash();
                Events.noOpCallback(2000, 0, 2, 3);
                // The player tumbles toward the side of the centre it is on; a mode 1 car tumbles
                // away from the player.
                tumbleLeft = lateral <= 0;
            } else if (mode == 1) {
                tumbleLeft = Game.player.lateral > lateral;
            }
            // Entry 31 plays for player and mode 1 tumbles in game mode 3, entry 15 for any other
            // tumble involving mode 0.
            if (mode == 0 || mode != 0 && other != null && other.mode == 0) {
                if (Game.gameMode == 3 && other != null
                        && (mode == 0 && other.mode == 1 || other.mode == 0 && mode == 1)) {
                    Game.cancelEntry(31);
                } else {
                    Game.cancelEntry(15);
                }
            }
        } else if (mode == 0) {
            // A light bump plays entry 14 at most once per abCubeIndex of frame time.
            if ((collisionType & 1) == 0
                    && (collisionType & 32) == 0
                    && (collisionType & 8) == 0) {
                if (bumpCooldown <= 0) {
                    bumpCooldown = Game.abCubeIndex;
                    Game.cancelEntry(14);
                } else {
                    bumpCooldown -= Game.frameDelta;
                }
            } else if (FixedMath.abs(dist) >= GameScreen.bumpSpeed) {
                // Heavier bumps play it whenever dist reaches bumpSpeed.
                Game.cancelEntry(14);
            }
        }
    }

    /**
     * Avoidance for computer cars. steerSlot is a percent chance that the car looks ahead this
     * call, so 100 always looks. It finds a car to dodge with findTarget or an obstacle with
     * checkObstacles, then shifts lateral and slows the car.
     */
    void steer2(int steerSlot) {
        // bias is 1 when the random draw from 0 to 99 exceeds steerSlot, which skips steering for
        // this call.
        int bias = Math.abs(Game.nextRandom() % 100) > steerSlot ? 1 : 0;

        // Mode 2 cars in states 1 to 3 never steer here.
        if ((mode == 2
                && (aiState == 2 || aiState == 3 || aiState == 1))
                || bias != 0) {
            return;
        }

        // bumpAmount is the sideways dodge, scaled by steerSlot: 35 for a plain call and 60 for a
        // car close ahead.
        int bumpAmount = 35 * steerSlot / 100;
        lastTarget = -1;

        int collision = findTarget();

        if (collision != -1) {
            lastTarget = collision;
            targetLane = segment;
            bumpAmount = 60 * steerSlot / 100;
        } else if (linkedOpponent != null) {
            // The target is kept while this car is in an earlier segment than linkedOpponent, or
            // in the same segment and not more than 100 past it.
            if (segment <= linkedOpponent.segment
                    && (segment != linkedOpponent.segment || lane <= linkedOpponent.lane + 100)) {
                lastTarget = 3;
                targetLane = -1;
            } else {
                linkedOpponent = null;
            }
        }

        int leftCollision = checkObstacles(segment);

        if (leftCollision != -1 && bias != 0) {
            lastTarget = 2;
        }

        boolean opponentSide = linkedOpponent != null && linkedOpponent.side == side;

        // While heading for a target segment ahead with the current segment clear, only that
        // segment is checked. A clear path leaves lastTarget at 3.
        if (segment < targetLane && leftCollision == -1) {
            lastTarget = checkObstacles(targetLane);

            if (targetLane == segment + 1) {
                bumpAmount = 45;
            }
            if (lastTarget == -1) {
                lastTarget = 3;
            }
        } else if (segment > targetLane || segment == 0 || !opponentSide) {
            // Otherwise the current segment and the next two are scanned, nearest first, with
            // smaller dodges further out: 60, 45 and 35.
            int rightCollision = checkObstacles(segment + 1);
            int rightCollision2 = checkObstacles(segment + 2);

            if (leftCollision != -1) {
                lastTarget = leftCollision;
                targetLane = segment;
                bumpAmount = 60;
            } else if (rightCollision != -1) {
                lastTarget = rightCollision;
                targetLane = segment + 1;
                bumpAmount = 45;
            } else if (rightCollision2 != -1) {
                lastTarget = rightCollision2;
                targetLane = segment + 2;
                bumpAmount = 35;
            } else {
                lastTarget = -1;
            }
        }

        if (lastTarget == 2 && bias != 0) {
            targetSpeed = 0;
            speed = 0;
        } else if (lastTarget == 0) {
            // Dodge 0 moves toward negative lateral for cars on the player's side and toward
            // positive lateral for the others; dodge 1 does the opposite. Either is clamped a
            // tenth of iconFrame inside the bounds and costs 10 km/h.
            if (side == Game.player.side) {
                lateral = lateral - bumpAmount;
            } else {
                lateral = bumpAmount + lateral;
            }

            if (lateral < getLeftBound() + Game.iconFrame / 10) {
                lateral = getLeftBound() + Game.iconFrame / 10;
            } else if (lateral > getRightBound() - Game.iconFrame / 10) {
                lateral = getRightBound() - Game.iconFrame / 10;
            }
            speed -= Game.toKmh(10);
        } else if (lastTarget == 1) {
            if (side == Game.player.side) {
                lateral = bumpAmount + lateral;
            } else {
                lateral = lateral - bumpAmount;
            }

            if (lateral < getLeftBound() + Game.iconFrame / 10) {
                lateral = getLeftBound() + Game.iconFrame / 10;
            } else if (lateral > getRightBound() - Game.iconFrame / 10) {
                lateral = getRightBound() - Game.iconFrame / 10;
            }
            speed -= Game.toKmh(10);
        }

        // With nothing found, the target segment is cleared so the next call starts fresh.
        if (lastTarget == -1) {
            targetLane = -1;
        }
    }

    /**
     * Returns 0 or 1 for the side to dodge toward an obstacle in segment segmentIndex, and -1 for
     * none. Whatever the argument, it first clamps lateral into the drivable span of the current
     * segment's cell. The cell lookups use the car's own segment field. bounds must be non-null.
     */
    int checkObstacles(int segmentIndex) {
        int obstacle = -1;
        int leftBound = bounds[5 - laneIndex];
        int rightBound = bounds[5 + laneIndex];
        // leftCheck and rightCheck are the car's left and right edges, the same spans collide
        // uses.
        int leftCheck = lateral - rightBound;
        int rightCheck = lateral + leftBound;
        int cellX = Assets.getCellType(segment);
        int cellOffset = Assets.getCellSurface(segment);
        int cellWidth = Assets.getCellSolid(segment);
        int cellHeight = Assets.getCellKindHigh(segment);
        // The walls are computed as in checkTrack, and lateral is clamped inside them as a side
        // effect.
        int collWidth = (-Game.iconCount + cellX * Game.iconFrame) - (cellOffset * Game.iconFrame >> 1);
        int collHeight = Game.iconCount - cellWidth * Game.iconFrame + (cellHeight * Game.iconFrame >> 1);

        if (lateral < collWidth + rightBound) {
            lateral = collWidth + rightBound;
        }
        if (lateral > collHeight - leftBound) {
            lateral = collHeight - leftBound;
        }

        // Obstacles are only reported on the first frame in a new segment.
        if (lastSegment != segment) {
            for (int j = 0; j < Game.iconTimer; j++) {
                // Each segment owns iconTimer consecutive entries in sceneCosts; the one scanned is
                // segmentIndex, wrapped at the lap's end. Later overlapping entries overwrite
                // earlier results, so the last overlap found wins.
                int encodedCost = Game.sceneCosts[segmentIndex % Game.wrapWidth * Game.iconTimer + j];

                if (Events.getTopNibble(encodedCost) == 3) {
                    int direction = (encodedCost >> 17 & 3) != 0 ? 1 : 0;
                    int index = Events.getLow16(encodedCost);
                    if (Game.sceneRows[index] != null) {
                        int costDirection;
                        int costDistance;
                        if (direction != 0) {
                            costDirection = -Game.sceneRows[index][1] - Game.iconCount + cellX * Game.iconFrame;
                            costDistance = -Game.sceneRows[index][0] - Game.iconCount + cellX * Game.iconFrame;
                        } else {
                            costDirection = Game.sceneRows[index][0] + Game.iconCount - cellX * Game.iconFrame;
                            costDistance = Game.sceneRows[index][1] + Game.iconCount - cellX * Game.iconFrame;
                        }

                        // leftCost is how far the object's end lies past the car's left edge,
                        // frontCost how far the car's right edge lies past its start. For example
                        // a car from 400 to 600 and an object from 550 to 700 give 300 and 50, so
                        // 0: the smaller overlap is on the car's right, and dodge 0 moves
                        // player-side cars left.
                        int leftCost = costDistance - leftCheck;
                        int frontCost = rightCheck - costDirection;

                        if (leftCost > 0 && frontCost > 0) {
                            if (leftCost > frontCost) {
                                obstacle = 0;
                            } else if (frontCost > leftCost) {
                                obstacle = 1;
                            } else {
                                // A tie is broken by side, so cars on the player's side dodge 0
                                // and the others 1.
                                if (side == Game.player.side) {
                                    obstacle = 0;
                                } else {
                                    obstacle = 1;
                                }
                            }
                        }
                    }
                } else if (Events.getTopNibble(encodedCost) == 1
                        && !Game.boardDirty) {
                    int pickupIndex = Events.getLow16(encodedCost);
                    int column = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 0];
                    int row = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 2];
                    int lapIndex = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 3];
                    int bonusSegment = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 5];
                    int bonusVariant = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 6];
                    int bonusOffset = Game.iconCount + bonusSegment;

                    // Ring pickups (type 9) still in state 0 count as obstacles 370 wide from
                    // their offset.
                    if ((lapIndex == lap
                            || lapIndex == -1) && bonusVariant == 0 && column == 9) {
                        int leftCost = bonusOffset + 370 - leftCheck;
                        int frontCost = rightCheck - bonusOffset;

                        if (leftCost > 0 && frontCost > 0) {
                            if (leftCost > frontCost) {
                                obstacle = 0;
                            } else if (frontCost > leftCost) {
                                obstacle = 1;
                            } else {
                                if (side == Game.player.side) {
                                    obstacle = 0;
                                } else {
                                    obstacle = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return obstacle;
    }

    /**
     * Picks the nearest car within 4096 that this car touches, and returns the side to dodge, 2
     * when it is closer than 100, or -1. The candidates are the player (for mode 1 cars level with
     * or behind it), the boss, the other actors (unless in state 1) and the bonus car, and
     * linkedOpponent records the winner.
     */
    int findTarget() {
        int nearest = -1;
        int nearestDist = 4096;

        // Only a mode 1 car that is level with or behind the player considers it.
        if (mode == 1 && distanceTo(Game.player) <= 0) {
            int dir = resolveSide(Game.player);
            if (dir != -1) {
                int dist = Math.abs(distanceTo(Game.player));
                if (dist < nearestDist) {
                    nearest = dir;
                    nearestDist = dist;
                    linkedOpponent = Game.player;
                }
            }
        }

        if (mode != 3) {
            int dir = resolveSide(Game.bossActor);
            if (dir != -1) {
                int dist = Math.abs(distanceTo(Game.bossActor));
                if (dist < nearestDist) {
                    nearest = dir;
                    nearestDist = dist;
                    linkedOpponent = Game.bossActor;
                }
            }
        }

        // Actors are tested with steerSide, which calls collide without probe, so this test can
        // itself push and bump both cars.
        if (aiState2 != 1) {
            for (int i = 0; i < Game.actors.length; i++) {
                if (Game.actors[i] == this || Game.actors[i] == Game.player) continue;
                Car entry = Game.actors[i];
                int dir = steerSide(entry);
                if (dir != -1) {
                    int dist = Math.abs(distanceTo(entry));
                    if (dist < nearestDist) {
                        nearest = dir;
                        nearestDist = dist;
                        linkedOpponent = entry;
                    }
                }
            }
        }

        if (Game.hasHelper && mode != 2) {
            Car entry = Game.bonusActor;
            if (entry != null && entry != this) {
                int dir = resolveSide(entry);
                if (dir != -1) {
                    int dist = Math.abs(distanceTo(entry));
                    if (dist < nearestDist) {
                        nearest = dir;
                        nearestDist = dist;
                        linkedOpponent = entry;
                    }
                }
            }
        }

        // Under 100 the result is 2. steer2 then neither dodges nor clears the target, and
        // planSpeed holds the speed.
        if (nearestDist < 100) {
            nearest = 2;
        }
        return nearest;
    }

    /**
     * Probe-only touch test. The dodge goes against the other car's sideways movement (laneTarget
     * versus lateral). If it has not moved, the choice follows which side of it this car is on and
     * whether this car shares the player's side.
     */
    int resolveSide(Car other) {
        int dir = -1;

        if (collide(other, true)) {
            if (other.laneTarget < other.lateral) {
                dir = 0;
            } else if (other.laneTarget > other.lateral) {
                dir = 1;
            } else if (lateral > other.lateral) {
                if (side == Game.player.side) {
                    dir = 1;
                } else {
                    dir = 0;
                }
            } else if (side == Game.player.side) {
                dir = 0;
            } else {
                dir = 1;
            }
        }
        return dir;
    }

    /**
     * Same choice as resolveSide, but the touch test calls collide without probe, so a contact
     * also pushes and bumps both cars.
     */
    int steerSide(Car other) {
        int dir = -1;

        if (collide(other, false)) {
            if (other.laneTarget < other.lateral) {
                dir = 0;
            } else if (other.laneTarget > other.lateral) {
                dir = 1;
            } else if (lateral > other.lateral) {
                if (side == Game.player.side) {
                    dir = 1;
                } else {
                    dir = 0;
                }
            } else if (side == Game.player.side) {
                dir = 0;
            } else {
                dir = 1;
            }
        }
        return dir;
    }

    /**
     * Brings in the boss car 1500 behind the player at the player's speed and centred, unless a
     * timer runs or the player is tumbling.
     */
    static void spawnHelper() {
        if (Game.hasTimer || Game.player.dead2) {
            return;
        }

        Car bossCar = Game.bossActor;
        Car playerCar = Game.player;

        if (!bossCar.active) {
            // resetAll leaves mode 3 cars inactive, so active is set afterwards. The player's
            // lateral passed as start lane is overwritten with 0 right after.
            bossCar.resetStart(playerCar.lap, playerCar.segment, playerCar.lane, playerCar.lateral, -1500);
            bossCar.active = true;
            bossCar.lateral = 0;
            bossCar.speed = playerCar.speed;
            bossCar.targetSpeed = playerCar.speed;
            bossCar.aiState = 2;
            if (!SoundManager.isPlaying(32) && !SoundManager.isPlaying(Game.imageIndex)) {
                Assets.stopAllSounds();
            }
            Game.cancelEntry(32);
        }
    }

    /**
     * Draws the mode 3 car, which draw() calls with scale as trackX. Frame 4 is used when near or
     * in line with the player, 2 or 6 otherwise, and the shadow, body, overlay and animated layers
     * are all drawn at trackX * 100 percent.
     */
    void draw(int screenX, int screenY, int trackX) {
        int framePlayer = 4;
        int frameDirection = 0;
        int frameSide = 8;

        if (dead2) {
            drawCarSprite(screenX, screenY);
        } else {
            if (trackX < Consts.nearDistance) {
                framePlayer = 4;
                frameDirection = framePlayer;
            } else {
                // relSeg counts segments from resumeTick, wrapped at the lap length, to look up
                // the road's sideways offset there.
                int relSeg = segment - Game.resumeTick;
                if (relSeg < 0) {
                    relSeg += Game.wrapWidth;
                }
                int segOffset = Game.sceneOffsets[relSeg] - Game.cameraX;
                int lateralDiff = lateral - Game.player.lateral;

                if (FixedMath.abs(segOffset) < Consts.sideThreshold) {
                    // Close enough sideways keeps frame 4, where the allowance is 600 plus 20 per
                    // segment; for example 5 segments out allows 700.
                    if (Math.abs(lateralDiff) < 600 + relSeg * 20) {
                        framePlayer = 4;
                        frameDirection = framePlayer;
                    } else {
                        framePlayer = 6;
                        frameDirection = frameSide;
                    }
                } else {
                    framePlayer = 2;
                    frameDirection = 0;
                    if (segOffset < 0) {
                        framePlayer = 6;
                        frameDirection = frameSide;
                    }
                }
            }

            // Fleeing (state 1) always shows a side frame, 6 when this car is left of the player.
            if (aiState == 1) {
                framePlayer = 2;
                frameDirection = 0;
                if (lateral - Game.player.lateral < 0) {
                    framePlayer = 6;
                    frameDirection = frameSide;
                }
            }

            Game.sprites[4].drawScaled(Game.graphics, frameDirection, screenX, screenBaseY, 0,
                    Game.fromFixed(trackX * 100));
            DrawStats.incrementCounter(1);

            Game.sprites[16].selectFrameSet(5);

            Game.sprites[16].drawScaled(Game.graphics, framePlayer, screenX, screenY, 0,
                    Game.fromFixed(trackX * 100));
            DrawStats.incrementCounter(1);

            Game.sprites[31].drawScaled(Game.graphics, framePlayer, screenX, screenY, 0,
                    Game.fromFixed(trackX * 100));
            DrawStats.incrementCounter(1);

            int animIndex = Game.frameCounter % 6;

            // In camera mode 30 the animated layer stays on frame 0.
            if (Game.cameraY == 30) {
                animIndex = 0;
            }

            Game.sprites[5].drawAnimated(Game.graphics, framePlayer + 10, animIndex, screenX, screenY, 0,
                    Game.fromFixed(trackX * 100));
            DrawStats.incrementCounter(1);

            if (!Game.boardDirty) {
                drawPointer(screenX, screenY, trackX);
            }
        }
    }

    /**
     * Moves the mode 3 chaser. On a dirty board or while pushed aside it runs at 80 percent of the
     * player's speed; while tumbling it slides beside the player. Otherwise state 1 keeps level
     * with the player, state 2 approaches it, and state 3 falls back and leaves.
     */
    void updatePosition(int timeDelta) {
        if (!active) {
            return;
        }

        if (Game.boardDirty || offTrack != 0) {
            speed = targetSpeed = Game.player.speed * 80 / 100;
            lateralSpeed2 = 0;
            advance(timeDelta, false);
        } else {
            if (dead2) {
                advance(timeDelta, false);
                int lateralDiff = Game.player.lateral - lateral;

                int currentTarget = Game.player.lateral;

                if (lateralDiff >= 0) {
                    // A tumbling chaser aims one of the player's half-widths off the player, on
                    // its own side, and closes part of the way through Events.clampLerp.
                    currentTarget -= Game.player.bounds[5 + laneIndex];
                } else if (lateralDiff < 0) {
                    currentTarget += Game.player.bounds[5 + laneIndex];
                }

                currentTarget -= lateral;

                lateral = lateral + Events.clampLerp(0, currentTarget, 10);
            } else {
                Car player = Game.player;
                // The sideways step is the distance toKmh(10) covers in timeDelta.
                int player_sped = FixedMath.mulFixed(Game.toKmh(10), timeDelta) / (10 * FixedMath.fixedOne / 1024);

                int player_gripLeft = player.gripLeft;
                int player_lateral = player.lateral;
                int player_speed = player.speed;

                // The chaser's speed is capped at the player's gripLeft.
                int minlateral = player_gripLeft;
                boolean threatNear = false;

                // A live mode 1 car within 1000 of the player, ahead or behind, counts as a
                // threat.
                for (int i6 = 0; i6 < Game.actors.length; i6++) {
                    if (Game.actors[i6] != null && Game.actors[i6].mode == 1 && Game.actors[i6].active
                            && !Game.actors[i6].dead2) {
                        if (Math.abs(Game.actors[i6].distanceTo(player)) < 1000) {
                            threatNear = true;
                            break;
                        }
                    }
                }

                boolean playerDead = player.dead2;
                // Both the player being fully off the road and the speed test below, speedG in
                // game mode 6 and speedF otherwise, are read from the player.
                boolean isJumping = player.edgeState == 2;
                boolean isSlow;

                if (Game.gameMode == 6) {
                    isSlow = player.speed <= Tuning.speedG;
                } else {
                    isSlow = player.speed <= Tuning.speedF;
                }

                int lateralIntersect = Math.abs(lateral - player.lateral);
                int distIntersect = Math.abs(distanceTo(player));

                // With the player tumbling, the chaser matches its speed, closes in along the road
                // and eases to 300 beside it.
                if (playerDead) {
                    speed = targetSpeed = player.speed;
                    int followTarget = lateral < player_lateral ? player_lateral - 300 : player_lateral + 300;

                    advance(timeDelta, false);
                    copyPosition(player, Events.clampLerp(distanceTo(player), 0, timeDelta << 1));
                    lateral = Game.interpolateScaled(lateral, followTarget, GameScreen.followRate);
                    return;
                }

                // Reaching a slow player within 150 along the road, and within 300 sideways or
                // with the player off the road, triggers Events.enterState unless the chaser is
                // leaving (state 3).
                if ((lateralIntersect <= 300 || isJumping) && distIntersect <= 150 && isSlow
                        && aiState != 3) {
                    Events.enterState();
                    return;
                }

                switch (aiState) {
                    case 1: {
                        int s = 0;

                        // While chaseTimer runs the chaser holds 250 to the side of the player;
                        // afterwards it aims at the player's lateral.
                        if (chaseTimer >= 0) {
                            chaseTimer -= timeDelta;
                            s = lateral > player_lateral ? player_lateral + 250 : player_lateral - 250;
                        } else {
                            s = player_lateral;
                        }

                        s = clampX(s);
                        if (lateral > s) {
                            lateral -= player_sped;
                            if (lateral < s) {
                                lateral = s;
                            }
                        } else if (lateral < s) {
                            lateral += player_sped;
                            if (lateral > s) {
                                lateral = s;
                            }
                        }

                        // On the ground it runs no faster than the player. When the player is at
                        // or under the cap, it also takes the player's segment, lane and
                        // dragForce.
                        if (!airborne2) {
                            if (player_speed <= minlateral) {
                                speed = player_speed;
                                targetSpeed = speed;
                                advance(timeDelta, false);

                                segment = player.segment;
                                lane = player.lane;
                                dragForce = player.dragForce;
                            } else {
                                speed = minlateral;
                                targetSpeed = speed;
                                advance(timeDelta, false);
                            }
                        } else {
                            chaseTimer = Tuning.distF;
                            advance(timeDelta, false);
                        }

                        // The chaser is never allowed to end a call ahead of the player.
                        int dist = distanceTo(player);
                        if (dist > 0) {
                            advance(-dist);
                        }

                        // A threat or falling behind switches to approaching (state 2).
                        if (threatNear || dist < 0) {
                            aiState = 2;
                        }
                        break;
                    }
                    case 2: {
                        // i3 is -250 when a threat is near or this car is within 250 of the player
                        // sideways, 10 otherwise.
                        int i3 = !(!threatNear && Math.abs(lateral - player_lateral) >= 250) ? -250 : 10;
                        int dist = distanceTo(player);

                        if (!airborne2) {
                            // Far behind it goes 10 km/h faster than the player. Between 1200 and
                            // 3000 behind it goes at the cap. Within 250 the bonus shrinks as it
                            // closes; for example 125 behind with i3 10 gives 135 / 250 of the 10
                            // km/h.
                            if (dist < -3000) {
                                speed = player_speed + Game.toKmh(10);
                            } else if (dist < -1200) {
                                speed = minlateral;
                            } else if (dist < -250) {
                                speed = player_speed + Game.toKmh(10);
                            } else {
                                speed = player_speed + Game.toKmh(10) * (i3 - dist) / 250;
                            }

                            if (speed > minlateral && dist > -3000) {
                                speed = minlateral;
                            }
                            targetSpeed = speed;
                        }

                        int target;

                        // The chaser lines up 300 inside the player's lateral, toward the road
                        // centre.
                        target = player_lateral;
                        if (target < 0) {
                            target += 300;
                        } else {
                            target += -300;
                        }

                        target = clampX(target);

                        if (lateral > target) {
                            lateral -= player_sped;
                            if (lateral < target) {
                                lateral = target;
                            }
                        } else if (lateral < target) {
                            lateral += player_sped;
                            if (lateral > target) {
                                lateral = target;
                            }
                        }

                        advance(timeDelta, false);
                        dist = distanceTo(player);

                        // Once level or ahead: if sideways apart by 150 or more with no threat, it
                        // snaps level and switches to state 1. Otherwise it drops back to 10
                        // behind.
                        if (dist >= 0) {
                            if (!(i3 < 0 || Math.abs(lateral - player_lateral) < 150)) {
                                advance(-dist);
                                chaseTimer = Tuning.distF;
                                aiState = 1;
                            } else {
                                advance(-dist - 10);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Leaving loses 20 km/h per call. When chaseTimer runs out the boss turns
                        // off and slot 32 is cleared.
                        speed -= Game.toKmh(20);
                        if (speed < 0) {
                            speed = 0;
                        }
                        if (chaseTimer > 0) {
                            chaseTimer -= timeDelta;
                        }
                        if (chaseTimer <= 0) {
                            speed = 0;
                            chaseTimer = 0;
                            Game.bossActor.active = false;
                            Assets.clearSlot(32);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops the extents. Every collision, track and clamp test on this car reads bounds, and each
     * would throw NullPointerException until bounds is set again.
     */
    void clearOffsets() {
        bounds = null;
    }

    // Projects the entity into screen space; returns false when it lies behind the camera.
    boolean projectToScreen(int index) {
        // The projection tables give depth, x and y as linear functions of lane: a fixed-point
        // scale times lane plus a base.
        int z = (Engine.fromFixed((GameCanvas.projDepthScale[index] * lane)) + GameCanvas.projDepth[index]);
        if (z <= 0)
            return false;
        int ll = (Engine.fromFixed((GameCanvas.projXScale[index] * lane)) + lateral + GameCanvas.projX[index]);
        // Perspective divide; for example ll 200 with focalLength 256 at depth 512 lands 100 right
        // of the centre.
        int x = (Config.centerX + ((ll * GameCanvas.focalLength) / z));
        int nLap;
        // The player is drawn at a fixed height below the camera; other cars use the table's y.
        if(mode == 0)
            nLap = (-GameCanvas.cameraHeight - GameCanvas.cameraOffsetY);
        else
            nLap = (Engine.fromFixed((GameCanvas.projYScale[index] * lane)) + GameCanvas.projY[index]);
        int baseY = (GameCanvas.horizonY - ((nLap * GameCanvas.focalLength) / z));
        // An airborne car is drawn boostLevel higher, while screenBaseY stays on the road for the
        // shadow.
        int y = (boostLevel == 0) ? baseY :
            (GameCanvas.horizonY - (((nLap + boostLevel) * GameCanvas.focalLength) / z));
        int sc = Engine.toFixed(GameCanvas.scaleBase) / z;
        posX = x;
        posY = y;
        screenBaseY = baseY;
        scale = sc;
        // alpha is the scale as a percent: a scale equal to fixed one gives 100.
        alpha = Engine.fromFixed((sc * 100));
        return true;
    }

    /**
     * Draws the car with the values projectToScreen stored, choosing the routine by mode. Modes 1
     * and 2 skip cars whose scale is outside the window between minScale and maxScale.
     */
    void draw() {
        switch (mode) {
            case 0:
                drawCar(posX, posY);
                break;
            case 1:
                if (scale > GameCanvas.minScale && scale < GameCanvas.maxScale)
                    drawRacer(posX, posY, scale);
                break;
            case 2:
                if (scale > GameCanvas.minScale && scale < (GameCanvas.maxScale - GameCanvas.minScale))
                    render(posX, posY, scale);
                break;
            case 3:
                draw(posX, posY, scale);
                break;
            case 4:
                fireShot(posX, posY, scale);
                break;
            case 6:
                Engine.log("cEntity.draw: **** WARNING: Drawing starting anim");
                break;
            default:
                Engine.log(("cEntity.draw: **** WARNING: Drawing unsupported entity type:" + mode));
                break;
        }
    }

    // Draws the frame of the animation matching the progress num/den; returns true once the last frame is reached.
    static boolean drawPartial(Sprite a, int type, int x, int y,
    int img, int num, int den) {
        boolean bOut=false;
        int max=a.frameCount(type);
        // For example num 150 over den 300 with 8 frames gives frame 4. Any num of den or more
        // gives the last frame and returns true.
        int frame=((num*max)/den);
        if(frame>max-1) {
            frame=max-1;
            bOut=true;
        }
        a.drawFrame(GameCanvas.graphics, type, frame, x, y, img);
        return bOut;
    }
    
    /**
     * Draws the player in layers: the flash animation, then the collideFlags effects, the body and
     * marker, the drawFlags effects, and finally the scheduled overlay. Earlier layers end up
     * underneath later ones.
     */
    void drawCar(int x, int y) {
        if (flashTimer > 0)
            drawPartial(GameCanvas.sprites[flashFrame], flashX, x + flashDx, y, 0, GameScreen.flashDuration - flashTimer, GameScreen.flashDuration);
        // The road jitter from updateEvent shakes the player's sprite vertically.
        y += randomB;
        int lean = laneIndex;
        int bodyFrame = 4 + lean;
        // A lean pointing against the previous tilt is drawn straight for this frame, and
        // laneIndex itself is reset to 0.
        if ((laneIndex == 1 && prevTilt == -1) || (laneIndex == -1 && prevTilt == 1)) {
            laneIndex = 0;
            bodyFrame = 4;
            lean=0;
        }
        int markerFrame = 4 + lean;
        // laneOff is the distance between slideY and the shared comboCount2; the full drift offset
        // marks a held drift.
        int laneOff = slideY - GameScreen.comboCount2;
        if (laneOff < 0) {
            laneOff = -laneOff;
        }
        // At full drift offset the marker shows one of frames 9 to 12, chosen by the key held and
        // the drift direction.
        if (damage != 0 && laneOff == GameScreen.maxDriftOffset) {
            if (Utils.isKeyDown(GameCanvas.keysLeft) && damage == -1) {
                markerFrame = 9;
            }
            else if (Utils.isKeyDown(GameCanvas.keysRight) && damage == 1) {
                markerFrame = 11;
            }
            else if (Utils.isKeyDown(GameCanvas.keysLeft) && damage == 1) {
                markerFrame = 12;
            }
            else if (Utils.isKeyDown(GameCanvas.keysRight) && damage == -1) {
                markerFrame = 10;
            }
        }
        drawFrame(collideFlags, x, y);
        drawBody(x, y, bodyFrame, markerFrame);
        drawFrame(drawFlags, x, y);
        drawOverlay(x, y);
    }

    void drawBody(int x, int y, int bodyFrame, int markerFrame) {
        // Draws the player's body layers: the top marker first, then either the crash sprite, or
        // the shadow, body and marker with a palette set by the frozen state.
        drawTopMarker(x, y);
        if(dead2) {
            drawBottomMarker(x,y);
            drawCarSprite(x, y+randomB);
            // The crash flash plays while recoverTime is in the first third of crashTime. For
            // example crashTime 900 plays it until recoverTime drops to 600.
            if(recoverTime>Consts.crashTime-Consts.crashTime/3)
                drawPartial(GameCanvas.sprites[1], 6, x, y, 0, Consts.crashTime-recoverTime, Consts.crashTime/3);
        } else {
            // With scaleTable[3] at 0 and the car on the ground, frame 74 plus the body frame of
            // sprite 5 is drawn first.
            if(GameCanvas.scaleTable[3]==0 && boostLevel==0) {
                GameCanvas.sprites[5].draw(GameCanvas.graphics, 74+bodyFrame, x, y, 0);
            }
            drawBottomMarker(x,y);
            // screenBaseY gets the same jitter as y so that the shadow moves with the body.
            screenBaseY+=randomB;
            shadowSprite.draw(GameCanvas.graphics, 0+bodyFrame, x, screenBaseY, 0);
            // The marker layer alternates frames 0 and 1 every frame, and holds 0 when stopped or
            // paused.
            int lFlicker=GameCanvas.frameCounter&1;
            if(speed==0 || GameCanvas.paused)
                lFlicker=0;
            int rFlicker=lFlicker;
            if(frozen) {
                anim.setPalette(maxIndex);
                sharedAnimA.setPalette(maxIndex);
            } else {
                anim.setPalette(frame);
                sharedAnimA.setPalette(frameB);
            }
            // Fading draws both layers scaled by alpha, but only when no jump or daze runs.
            if(GameCanvas.fadeEnabled && alpha!=100 && boostTicks<=0 && dazeTimer<=0) {
                anim.drawScaled(GameCanvas.graphics, bodyFrame, x, y, 0, alpha);
                sharedAnimA.drawFrameScaled(GameCanvas.graphics, markerFrame, rFlicker, x, y, 0, alpha);
            } else {
                if(frozen)
                    sharedAnim.setPalette(maxIndex);
                else
                    sharedAnim.setPalette(frame);
                if (boostTicks > 0) {
                    anim.draw(GameCanvas.graphics, bodyFrame, x, y, 0);
                } else if (dazeTimer > 0) {
                    // While dazed the shared sprite is drawn: hitFrame for boostPhase plus or
                    // minus 2, frame 14 for plus or minus 1, with 1 as the last argument for the
                    // positive values.
                    switch (boostPhase) {
                        case -2:
                            sharedAnim.draw(GameCanvas.graphics, hitFrame, x, y, 0);
                            break;
                        case -1:
                            sharedAnim.draw(GameCanvas.graphics, 14, x, y, 0);
                            break;
                        case 1:
                            sharedAnim.draw(GameCanvas.graphics, 14, x, y, 1);
                            break;
                        case 2:
                            sharedAnim.draw(GameCanvas.graphics, hitFrame, x, y, 1);
                            break;
                    }
                } else {
                    anim.draw(GameCanvas.graphics, bodyFrame, x, y, 0);
                    sharedAnimA.drawFrame(GameCanvas.graphics, markerFrame, rFlicker, x, y, 0);
                }
                // The banner flickers through three frames, two frames each.
                int flicker = (GameCanvas.frameCounter%6)/2;
                if(speed==0 || GameCanvas.paused)
                    flicker=0;
                if(Car.bannerTimer>0 && GameCanvas.player.speed>GameCanvas.speedThreshold(0)) {
                    int xoff=0;
                    int yoff=300;
                    GameCanvas.sprites[48].drawFrame(GameCanvas.graphics, 0,
                        flicker, x+xoff, yoff, 0);
                    // Reaching bannerSegment, or any positive bannerSegment, clears both values
                    // right after the banner is drawn.
                    if(GameCanvas.player.segment==Car.bannerSegment || Car.bannerSegment>0) {
                        Car.bannerTimer=0;
                        Car.bannerSegment=0;
                    }
                }
            }
            // The card is drawn only at full scale, with no jump or daze, and while the player is
            // not frozen.
            if(alpha==100 && boostTicks<=0 && dazeTimer<=0 && !GameCanvas.player.frozen) {
                drawClipped();
            }
            if(phase==0 && boostTicks<=0 && dazeTimer<=0) {}
        }
    }
    final void drawTopMarker(int x, int y) {
        // Only in camera mode 30, or 32 on screen 30. Frame 0 is normal; while the player tumbles,
        // frame 2 is used when this car is right of centre and 1 otherwise.
        if(GameCanvas.cameraY==30 || (GameCanvas.cameraY==32 && GameCanvas.screenType==30)) {
            boolean playeron;
            if(lateral>0)
                playeron=true;
            else
                playeron=false;
            int mFrame=0;
            if(GameCanvas.player.dead2)
                if(playeron)
                    mFrame=2;
                else
                    mFrame=1;
            GameCanvas.sprites[65].draw(GameCanvas.graphics, mFrame, x, y+0, 0);
        }
    }
    final void drawBottomMarker(int x, int y) {
        // Same test as drawTopMarker, with frames 3 to 5.
        if(GameCanvas.cameraY==30 || (GameCanvas.cameraY==32 && GameCanvas.screenType==30)) {
            boolean playeron;
            if(lateral>0)
                playeron=true;
            else
                playeron=false;
            int mFrame=3;
            if(GameCanvas.player.dead2)
                if(playeron)
                    mFrame=5;
                else
                    mFrame=4;
            GameCanvas.sprites[65].draw(GameCanvas.graphics, mFrame, x, y+0, 0);
        }
    }

    final void drawTrail(int x, int y) {
        int rLeft=-4;
        int rRight=4;
        int ex1=x;
        int ey1=y;
        int dx=-slideX;
        int dy=(ex1-posX);
        // The trail runs 70 pixels down from the point, slanted by 50 times tan(-slideX) plus half
        // of the point's distance from posX.
        int ex2=ex1+(50*Engine.sin(dx)/Engine.cos(dx))+(dy>>1);
        int ey2=ey1+70;

        // Eight filled lines in the first colour, then the two outer lines in the second.
        GameCanvas.setColor(colors[2][0]);
        for(int i=rLeft;i<rRight;i++)
            Engine.drawLine(ex1+i,ey1,ex2+i,ey2);
        Engine.setColor(colors[2][1]);
        Engine.drawLine(ex1-4,ey1,ex2-4,ey2);
        Engine.drawLine(ex1+4,ey1,ex2+4,ey2);
    }
    final void drawAnimFrames(int x, int y) {
        // animTick / 58 gives the frame. The player plays animation 0 of sprite 3 once; after
        // that, and always for other cars, sprite 2 loops, scaled for computer cars.
        int myTime = animTick / 58;
        int imgType=0;
        int framesImg3 = GameCanvas.sprites[3].frameCount(imgType);
        if(mode==0 && myTime < framesImg3) {
            GameCanvas.sprites[3].setPalette(animSet);
            GameCanvas.sprites[3].drawFrame(GameCanvas.graphics, imgType, (myTime % framesImg3), x, y, 0);
        } else {
            imgType=0;
            int framesImg2 = GameCanvas.sprites[2].frameCount(imgType);
            GameCanvas.sprites[2].setPalette(animSet);
            if(mode==0)
                GameCanvas.sprites[2].draw(GameCanvas.graphics, (myTime % framesImg2), x, y, 0);
            else
                GameCanvas.sprites[2].drawScaled(GameCanvas.graphics, (myTime % framesImg2), x, y, 0, GameCanvas.fromFixed((100*scale)));
            DrawStats.incrementCounter(1);
        }
    }
    void drawFlash(int x, int y) {
        // Plays animation 1 of sprite 3 once and draws nothing once it has finished.
        int myTime = animTick / 58;
        int imgType = 1;
        int framesImg3 = GameCanvas.sprites[3].frameCount(imgType);
        if (myTime >= framesImg3)
            return;
        GameCanvas.sprites[3].setPalette(animSet);
        GameCanvas.sprites[3].drawFrame(GameCanvas.graphics, imgType, (myTime % framesImg3), x, y, 0);
    }
    final void drawDust(int x, int y) {
        // Loops animation 2 of sprite 3 for as long as the dust flag is set.
        int myTime = animTick / 58;
        int imgType=2;
        int framesImg3 = GameCanvas.sprites[3].frameCount(imgType);
        GameCanvas.sprites[3].setPalette(animSet);
        GameCanvas.sprites[3].drawFrame(GameCanvas.graphics, imgType, (myTime % framesImg3), x,y, 0);
    }
    final void drawSplats(int x, int y) {
        //Draw the tire trail split left and right
        int shift=((lateral*10)/GameCanvas.iconCount);
        int which=2;
        for(int i=0;i<5;i++) {
            if(boostTimers[i]>0) {
                int maxim=GameScreen.splatMaxScale;
                int minim=GameScreen.splatMinScale;
                int diff=maxim-minim;
                // ratio is the slot's progress from 0 to one in fixed point, started minus
                // remaining over started; for example start 1000 with 250 left gives three
                // quarters.
                int ratio = (Engine.toFixed(boostStarts[i]-boostTimers[i])/boostStarts[i]);
                // The splat grows from splatMinScale toward splatMaxScale with progress,
                // multiplied by one plus three times |sin(slideY - comboCount2)|.
                int scale = minim+Engine.fromFixed(diff*ratio*Engine.fromFixed(Engine.fixedOne+Math.abs(Engine.sin(slideY-GameScreen.comboCount2))*3));
                minim=GameScreen.splatArcOffset;
                maxim=GameScreen.splatArcHeight;
                // yf follows a parabola in ratio that is 0 at the start and again at
                // splatArcOffset, peaking at a height set by splatArcHeight, and negated so the
                // splat rises.
                int yf = Engine.fromFixed(Engine.mulFixed(Engine.divFixed(Engine.mulFixed(ratio, ratio-minim), Engine.fixedOne), maxim)* -1);
                // xf slants the arc by tan(comboCount2).
                int xf = yf*Engine.sin(GameScreen.comboCount2)/Engine.cos(GameScreen.comboCount2);
                int alpha = GameCanvas.fromFixed((100*scale));
                GameCanvas.sprites[5].drawScaled(GameCanvas.graphics, 0, boostOffsets[i]+x+xf, boostPhases[i]+y+yf, 0, alpha);
                DrawStats.incrementCounter(1);
            }
        }
    }
    /**
     * Same splats as drawSplats, but each is carried ratio of the way along the trail line of
     * drawTrail, 70 down and slanted by the heading.
     */
    final void drawSplatsShifted(int x, int y) {
        int minim=0;
        int maxim=0;
        int dx=-slideX;
        int dy=(x-posX);
        int xf=50*Engine.sin(dx)/Engine.cos(dx)+(dy>>1);
        int yf=70;
        for(int i=0;i<5;i++) {
            if(boostTimers[i]>0) {
                int maxi=GameScreen.splatMaxScale;
                int mini=GameScreen.splatMinScale;
                int diff=maxi-mini;
                int ratio = (Engine.toFixed(boostStarts[i]-boostTimers[i])/boostStarts[i]);
                int scale = mini+Engine.fromFixed(diff*ratio*Engine.fromFixed(Engine.fixedOne+Math.abs(Engine.sin(slideY-GameScreen.comboCount2))*3));
                int alpha = GameCanvas.fromFixed((100*scale));
                GameCanvas.sprites[5].drawScaled(GameCanvas.graphics, 0, boostOffsets[i]+x+GameCanvas.fromFixed(ratio*xf), boostPhases[i]+y+GameCanvas.fromFixed(ratio*yf), 0, alpha);
                DrawStats.incrementCounter(1);
            }
        }
    }
    void drawCarSprite(int rOnX, int rOnY) {
        //Draw the car
        boolean onLane;
        // Three stages of recoverTime: above recoverPhase1, above recoverPhase2, and the rest.
        // Each mode picks its frames per stage; the middle stage, and mode 2 throughout, use the
        // off-lane sprite.
        int animaA=-1,animaB=-1;
        int trail=0;
        //if messedup
        if(recoverTime>GameScreen.recoverPhase1) {
            onLane=true;
            if (mode == 0) {
                animaA=0;
                animaB=0;
            } else if (mode == 1) {
                animaA=0;
                trail=1;
            } else if (mode == 3) {
                animaA=2;
                trail=1;
            } else if (mode == 2) {
                onLane=false;
            }
        } else if(recoverTime>GameScreen.recoverPhase2) {
            if (mode == 0) {
                animaA=27;
                animaB=13;
            } else if (mode == 1) {
                animaA=27;
            } else if (mode == 3) {
                animaA=27;
            }
            onLane=false;
        } else {
            onLane=true;
            if (mode == 0) {
                animaA=9;
                animaB=13;
            } else if (mode == 1) {
                animaA=9;
            } else if (mode == 3) {
                animaA=9;
            } else if (mode == 2) {
                onLane=false;
            }
        }
        // The chosen frame is kept so that drawFrame draws the tumble's effects at its points.
        shadowFrame = animaA;
        int mScale=GameCanvas.fromFixed((100*scale));
        // shadow is 1 unless flipped, and is passed as every sprite's last argument.
        int shadow = flipped ? 0 : 1;
        if(anim!=null && frame>=0)
            anim.setPalette(frame);
        if(onLane) {
            if (mode == 0) {
                anim.draw(GameCanvas.graphics, animaA, rOnX, rOnY, shadow);
                // The marker's last argument is bit 0 of the last frame's flags OR shadow, but 0
                // for frame 9 with the car left of or at the centre.
                int frame = anim.animLength(animaA);
                int shiftdir = anim.frameFlags(animaA, frame - 1);
                shiftdir= (shiftdir|shadow)&1;
                if (animaA == 9 && lateral<=0)
                    shiftdir=0;
                int lFlicker=GameCanvas.frameCounter&1;
                if(speed==0)
                    lFlicker=0;
                int rFlicker=lFlicker;
                sharedAnimA.setPalette(frameB);
                sharedAnimA.drawFrame(GameCanvas.graphics, animaB, rFlicker, rOnX, rOnY, shiftdir);
            }

            if (mode == 1) {
                if (trail != 0) {
                    GameCanvas.sprites[4].drawScaled(GameCanvas.graphics, 0, rOnX, screenBaseY, shadow, GameCanvas.fromFixed((100 * scale)));
                    DrawStats.incrementCounter(1);
                }
                GameCanvas.sprites[1].drawScaled(GameCanvas.graphics, 27, rOnX, rOnY, shadow, mScale);
                DrawStats.incrementCounter(1);
            } else if (mode == 3) {
                if (trail != 0) {
                    GameCanvas.sprites[4].drawScaled(GameCanvas.graphics, 0, rOnX, screenBaseY, shadow, GameCanvas.fromFixed((100 * scale)));
                    DrawStats.incrementCounter(1);
                }
                GameCanvas.sprites[1].drawScaled(GameCanvas.graphics, 27, rOnX, rOnY, shadow, mScale);
                DrawStats.incrementCounter(1);
            } else if (mode == 2) {
                GameCanvas.sprites[1].drawScaled(GameCanvas.graphics, 27, rOnX, rOnY, shadow, mScale);
                DrawStats.incrementCounter(1);
            }
        } else {
            if(mode==0)
                altSprite.draw(GameCanvas.graphics, animaA, rOnX, rOnY, shadow);
            else if (mode == 1 || mode == 2) {
                GameCanvas.sprites[1].drawScaled(GameCanvas.graphics, 27, rOnX, rOnY, shadow, mScale);
                DrawStats.incrementCounter(1);
            } else if (mode == 3) {
                GameCanvas.sprites[1].drawScaled(GameCanvas.graphics, 27, rOnX, rOnY, shadow, mScale);
                DrawStats.incrementCounter(1);
            }
        }
    }
    // Draws an arrow pointing at this car when it is off screen or behind the player.
    void drawPointer(int arrowX,int arrowY, int originScale) {
        if (mode != 3 && mode != 1)
            return;

        // Only modes 1 and 3 get a pointer.
        int distFromPlayer = distanceTo(GameCanvas.player);

        if (mode == 1)
            Engine.setColor(0xff0000);
        else if (mode == 3)
            Engine.setColor(0x0000ff);

        // Arrows are hidden by the hideArrows option and in camera mode 30.
        if (GameCanvas.hideArrows || GameCanvas.cameraY == 30)
            return;

        // Up to 1000 ahead and off a screen edge: a 12-pixel triangle at that edge, at mid height.
        // More than 300 behind: a small triangle at the bottom.
        if (distFromPlayer > -300) {
            if (distFromPlayer < 1000) {
                if (arrowX >= Screen.width) {
                    arrowX = Screen.width - 12;
                    int pointX = Screen.width;
                    int pointY = Config.centerY;
                    int triH = 12;
                    Utils.fillTriangle(arrowX, pointY + (triH / 2), arrowX, pointY - (triH / 2), pointX, pointY);
                } else if (arrowX <= 0) {
                    arrowX = 12;
                    int pointX = 0;
                    int pointY = Config.centerY;
                    int triH = 12;
                    Utils.fillTriangle(arrowX, pointY + (triH / 2), arrowX, pointY - (triH / 2), pointX, pointY);
                }
            }
        } else {
            //behind me
            if(originScale>Engine.fixedOne*2)
                arrowX = (arrowX << MathUtil.fixedShift + 1) / originScale;
            int triH = 6;
            Utils.fillTriangle(arrowX, Config.bottomY, arrowX+triH, Config.bottomY-triH, arrowX-triH, Config.bottomY-triH);
        }
    }
    final void drawTrailLines(int drawX, int drawY) {
        int rLeft=-4;
        int sLeft=0;
        int rRight=4;
        int ex1=drawX;
        int ey1=drawY;
        int dx=-slideX;
        int dy=(drawX-posX);
        int ex2=drawX+((50*Engine.sin(dx)/Engine.cos(dx))*10+sLeft)/10+(dy>>1);
        int ey2=drawY+70;

        GameCanvas.setColor(colors[2][0]);
        for(int i=rLeft;i<rRight;i++)
            Engine.drawLine(ex1+i,ey1,ex2+i,ey2);
        Engine.setColor(colors[2][1]);
        Engine.drawLine(ex1-4,ey1,ex2-4,ey2);
        Engine.drawLine(ex1+4,ey1,ex2+4,ey2);
    }
    void drawMarker(int arrowX, int arrowY, int arrowH, int originScale) {
        int triH = 23;
        int triW = 11;
        arrowY -= Engine.fromFixed((arrowH*originScale)) + triH;
        GameCanvas.drawImage(GameCanvas.buttonSprites[43], 18, arrowX - 8, arrowY);
    }
    void drawStatusBar(int arrowX, int arrowY, int arrowH, int originScale) {
        // Cars more than two places behind the player on the same lap get no bar
        if (carId - GameCanvas.player.carId < -2 && (lap == GameCanvas.player.lap || GameCanvas.player.lap == 0))
            return;
        int number = carId;
        int type = 8;
        int height = 23;
        int width = 11;
        int barY = arrowY - Engine.fromFixed((arrowH * originScale)) - height;
        if (GameCanvas.gameMode == 3) {
            int barX = arrowX - 8;
            int aY = 17;
            if (GameCanvas.gameMode == 8)
                aY = playerIndex == 0 ? 17 : 16;
            GameCanvas.drawImage(GameCanvas.buttonSprites[43], aY, barX, barY);
        } else {
            Utils.drawDigits(GameCanvas.buttonSprites[43], type, number, arrowX - (width >> 1), barY);
        }
    }
    void drawRacer(int rx, int rB, int originScale) {
        int bodySprite=GameCanvas.rowData[entityType][4];
        if(dead2) {
            drawCarSprite(rx, rB);
        } else {
            drawFrame(collideFlags, posX, posY);

            int shadowFrame=4;
            laneIndex = 0;
            int spriteFlags = 0;
            int posVal = GameCanvas.iconPositions[segment];
            if(posVal <= -GameScreen.curve4)
                laneIndex = -4;
            else if(posVal <= -GameScreen.curve3)
                laneIndex = -3;
            else if(posVal <= -GameScreen.curve2)
                laneIndex = -2;
            else if(posVal <= -GameScreen.curve1)
                laneIndex = -1;
            else if(posVal >= GameScreen.curve4)
                laneIndex = 4;
            else if(posVal >= GameScreen.curve3)
                laneIndex = 3;
            else if(posVal >= GameScreen.curve2)
                laneIndex = 2;
            else if(posVal >= GameScreen.curve1)
                laneIndex = 1;

            laneIndex=-laneIndex;
            int lean = laneIndex;
            shadowFrame+=lean;
            stepPhase=shadowFrame;
            int bodyFrame=stepPhase;
            if(originScale>GameCanvas.minScale*2 && originScale<(GameCanvas.maxScale-GameCanvas.minScale))
                GameCanvas.sprites[4].drawScaled(GameCanvas.graphics, shadowFrame, rx, screenBaseY, spriteFlags,
                GameCanvas.fromFixed((100*originScale)));

            DrawStats.incrementCounter(1);

            if(frozen)
                GameCanvas.sprites[bodySprite].setPalette(maxIndex);
            else
                GameCanvas.sprites[bodySprite].setPalette(frame);
            if(originScale>GameCanvas.minScale*2 && originScale<(GameCanvas.maxScale-GameCanvas.minScale))
                GameCanvas.sprites[bodySprite].drawScaled(GameCanvas.graphics, bodyFrame, rx, rB, spriteFlags,
                GameCanvas.fromFixed((100*originScale)));

            DrawStats.incrementCounter(1);

            if(originScale>GameCanvas.minScale*2 && originScale<(GameCanvas.maxScale-GameCanvas.minScale)) {
                if(GameCanvas.gameMode != 7) {
                    drawStatusBar(rx, rB, GameCanvas.sprites[bodySprite].animHeight(bodyFrame), originScale);
                }
                drawFrame(drawFlags, posX, posY);
            }
        }
        if (!GameCanvas.boardDirty && (GameCanvas.gameMode == 3 || GameCanvas.gameMode == 1))
            drawPointer(rx, rB, originScale);
    }
    void update2(int dt) {
        if (!active)
            return;

        if (GameCanvas.boardDirty) {
            int score = (((GameCanvas.cellCost - lap) * GameCanvas.wrapWidth
            + (GameCanvas.wrapWidth - segment)) << 10)
                + (1024 - lane);
            speed = targetSpeed = GameCanvas.player.speed;
            lateralSpeed2 = 0;
            advance(dt, false);
            return;
        }

        if (lap > GameCanvas.cellCost) {}

        if (dead2) {
            advance(dt, false);
            //follow player
            int dis = GameCanvas.player.lateral - lateral;
            int top = GameCanvas.player.lateral;
            if (dis >= 0)
                top -= GameCanvas.player.bounds[5 + laneIndex];
            else if (dis < 0)
                top += GameCanvas.player.bounds[5 + laneIndex];
            int speed = top - lateral;
            lateral+=GameScreen.interpolate(0, speed, 10);

            return;
        } else {
            if (phase >= 3)
                animTick+=GameCanvas.frameDelta;
            else
                animTick = 0;
            if (blockTimer > 0) {
                blockTimer-=dt;
                if (blockTimer <= 0)
                    phase = 2;
            }

            //handle gears
            int lastLaps=laps;
            while (laps < speedSteps.length - 1 && speed >= speedSteps[laps])
                laps++;
            while (laps > 1 && speed < speedSteps[laps - 1])
                laps--;

            int stepLimit = 0;
            stepLimit = getStepLimit();

            targetSpeed = maxSpeed2 * stepLimit / 100;

            if ((GameCanvas.aiErrors)) {
                //Adjust to simulate error
                int penalty = (stepLimit * (100 - aimChance) / 100);
                targetSpeed -= penalty;
            }

            steer2(100);

            //Process this frame's speed
            planSpeed(dt);

            // Keep the car within the road bounds
            int left = getLeftBound() + bounds[5 + laneIndex];
            int right = getRightBound() - bounds[5 - laneIndex];
            if (lateral < left)
                lateral = left;
            if (lateral > right)
                lateral = right;
            advance(dt, true);
        }
    }

    static void addHarrow() {
        placeHarrow(false);
    }

    static void placeHarrow(boolean lastHarrow) {
        Car me = GameCanvas.helperActor;
        if (me.active) {
            if (!me.dead2)
                return;
        }
        int ahead = defaultTopSpeed();
        if (Utils.isBlocked((GameCanvas.player.segment + ahead) % GameCanvas.wrapWidth)) {
            ahead--;
        }
        me.followCar(GameCanvas.player, ahead);
        int blockedLeft=Utils.getCellType(me.segment);
        int blockedRight=Utils.getCellSolid(me.segment);
        int blockedLanes=blockedLeft+blockedRight;
        // blockedLeft and blockedRight count blocked lanes from each side. When they cover every
        // lane the helper stays as it was.
        if(blockedLanes>=GameCanvas.iconType) {
            Engine.log(("addHarrow: no free lane"));
            return;
        }
        if (lastHarrow) {
            //Last lane
            me.lateral = MathUtil.random(
                -GameCanvas.iconCount + blockedLeft * GameCanvas.iconFrame + GameCanvas.iconFrame,
                GameCanvas.iconCount - blockedRight * GameCanvas.iconFrame - GameCanvas.iconFrame);
        } else {
            me.segment += 3;
            if (me.segment >= GameCanvas.wrapWidth) {
                me.lap++;
                me.segment -= GameCanvas.wrapWidth;
            }
            Engine.log(("AddHarrow _segYOn=" + me.lane + " _segOn=" + me.segment + " _lapOn=" + me.lap));
            int freeLane;
            if (GameCanvas.random(0, 2) == 0) {
                freeLane=blockedLeft;
            } else {
                freeLane = GameCanvas.iconType - blockedRight - 1;
            }
            me.lateral = GameCanvas.iconFrameMax + (GameCanvas.iconFrame * freeLane);
        }
        me.active = true;
        me.dead2 = false;
        // The last-position fields are reset to the new spot so the next update2 starts from it.
        me.laneTarget = me.lateral;
        me.lastSegmentOffset = me.lane;
        me.lastSegment = me.segment;
        me.lastLap = me.lap;
        me.aiState = 0;
    }
    int steerVelocity;

    boolean die;
    int prevPlayerDistance;

    void fireShot(int posX, int posY, int level) {
        if (aiState == 0) {
            Game.sprites[33] .draw(Game.graphics,  0, 
                        posX,
                        posY,
                        0,
                        Game.fromFixed(100 * ((level >> 2) + level)));
            StageManager.incrementCounter(1);
            drawMarker(posX, posY, Game.sprites[33] .frameWidth(0), level);
        }
        else if (aiState == 2 &&
                    recoverTime > 0 &&
                    lastDistance > 0) {
            drawPartial(
                Game.sprites[1],
                13,
                posX,
                posY,
                lateral > 0 ? 0 : 1,
                Tuning.timeQ - recoverTime,
                Tuning.timeQ
                );
        }
    }

    final void tick(int dt) {
        if (!active) {
            return;
        }

        if (aiState == 0) {
            if (Game.abEnabled) {
                if (Game.helperActor.active) {
                    if (Game.helperActor.lateral < 0) {
                        Game.helperActor.lateral += 250;
                    } else if (Game.helperActor.lateral > 0) {
                        Game.helperActor.lateral -= 250;
                    }
                    Game.abEnabled = false;
                }
            }
            // Can we collide with player?
            if (collide(Game.player, false)) {
                if (Game.player.dead2) {
                    aiState = 2;
                    lifeTime = 100;
                    recoverTime = Tuning.timeQ;
                }
                else {
                    Util.logText(1132);
                    Game.player.onEvent(
                                this,
                                16,
                                Game.player.speed,
                                true);
                    aiState = 1;
                }
            } 
            else if (distanceTo(Game.player) < 0) {
                active = false;
            }

            // Collide with the other cars.
            for (int k = 0; k < Game.actors.length; k++) {
                if (Game.actors[k] == null) {
                    continue;
                }

                if (Game.player == Game.actors[k] ||
                   !collide(Game.actors[k], false)) {
                    continue;
                }
                
                Game.actors[k].onEvent(
                        this,
                        16,
                        Game.actors[k].speed,
                        true);
            }
        }
        else if (aiState == 2) {
            
            if (recoverTime > 0) {
                recoverTime -= dt;
            }

            copyPosition(Game.player, lifeTime);

            if (lateral > 0) {
                // dt is clamped to 0..fixedOne so a long frame cannot overshoot. The target is 200
                // beyond the edge on the side the car is already on.
                lateral +=
                        (Math.min(Math.max(dt, 0), Clock.fixedOne) *
                            (getRightBound() +
                            200 - lateral)) >> Fixed.fixedShift;
            } else {
                lateral +=
                        (Math.min(Math.max(dt, 0), Clock.fixedOne) *
                        (getLeftBound() -
                            200 - lateral)) >> Fixed.fixedShift;
            }

            lifeTime -= (200 * dt) >> Fixed.fixedShift;

            if (lifeTime < -1000) {
                active = false;
            }
        }
    }

    final static int defaultTopSpeed() {
        int top = 70;
        if (Game.gameMode == 6) {
            top = 11 + Util.randomBetween(0, 6);
        }
        return top;
    }
    void resetStart(int posX, int posY, int segIndex, int startLane, int offset) {
        resetAll(posX, posY, segIndex, offset, startLane, 0);
    }
    void resetAll(int posX, int posY, int segIndex, int offset, int startLane, int side2) {
        if (mode == 0) {
            laneIndex = 0;
            comboCount = 2;
            segmentLength = Physics.height / 4;
            randomB = 0;
            eventTimer = Tuning.timeU;
            checkpoint = 0;
        }

        slideX = side2;
        slideY = side2;

        lateral = startLane;
        laneTarget = lateral;
        offTrack          = 0;
        
        lap = posX;
        segment       = posY;
        lane              = segIndex;

        advance(offset);

        lastLap           = lap;
        lastSegmentOffset = lane;
        lastSegment       = segment;

        boostLevel        = 0;
        boostLeft         = 0;
        trailA            = 0;
        trailB            = 0;
        hitCount          = 0;
        nitro             = 0;
        lifeTime          = 0;
        startPos          = 0;
        speed              = 0;
        prevSpeed         = 0;
        crashTimer             = 0;
        dragForce         = 0;
        prevSpeedStep     = 0;
        idleSound                 = Tuning.distA;
        phase          = 2;
        targetSpeed       = maxSpeed;
        idleTimer         = 0;
        visible           = false;
        laps              = 1;
        airborne2         = false;
        die            = false;
        crossedFinish     = false;
        recoverTime       = 0;
        cooldown2    = 0;
        steerVelocity = 0;
        damage            = 0;
        finished          = false;
        comboTimer        = Tuning.timeoutA;
        aiState = -1;
        edgeState = 0;
        prevEdgeState = edgeState;

        if (mode == 3 || mode == 2) {
            active = false;
        } else {
            active = true;
        }
        
        side = false;

        resetFuel();

        setPalette();
        resetRecord();
        cooldownB       = 0;
    }

    void drainFuel() {
        if (mode == 1 || mode == 3) {
            int drain = Balance.divFixed(2, 6);
            if (Game.player.phase == 3) {
                drain = Balance.divFixed(3, 6);
            } else if (Game.player.phase == 4) {
                drain = Balance.divFixed(4, 6);
            } else if (Game.player.phase == 5) {
                drain = Balance.divFixed(5, 6);
            } else if (Game.player.phase == 6) {
                drain = Balance.divFixed(7, 6);
            } 

            cooldown -= drain;

            if (cooldown < 0) {
                cooldown = 0;
            }
        }
    }

    void resetFuel() {
        cooldown = 10;

        if (Game.gameMode == 1 &&
            mode == 1) {
            cooldown = cooldown << 1;
        }
    }

    public void loadShapeA(Sprite sprite, int index) {
        pointsA[index] = new short[62];
        for (int k = 0; k < pointsA[index].length; k++) {
            pointsA[index][k] = -999;
        }
        for (int k = 0; k < sprite.pointCount(index); k++) {
            int slot = sprite.pointId(index, k);
            if (slot < 31) {
                pointsA[index][slot * 2] =
                        (short)sprite.pointX(index, k);
                pointsA[index][slot * 2 + 1] =
                        (short)sprite.pointY(index, k);
            }
        }
    }

    public void loadShapeB(Sprite sprite, int index) {
         pointsB[index] = new short[62];
        for (int k = 0; k < pointsB[index].length; k++) {
            pointsB[index][k] = -999;
        }
        for (int k = 0; k < sprite.pointCount(index); k++) {
            int slot = sprite.pointId(index, k);
            if (slot < 31) {
                pointsB[index][slot * 2] =
                        (short)sprite.pointX(index, k);
                pointsB[index][slot * 2 + 1] =
                        (short)sprite.pointY(index, k);
            }
        }
    }
    void loadModel() {
        if (anim == null) {
            anim = Game.createLayer(
                    Game.rowData[entityType][4],
                    0,
                    false,
                    false);
        }

        maxIndex = anim.frameCount() - 1;

        if (Game.sprites[Game.rowData[entityType][14]] == null) {
            Game.sprites[Game.rowData[entityType][14]] =
                Game.createLayer(
                    Game.rowData[entityType][14],
                    0,
                    false,
                    false);

            Game.sprites[Game.rowData[entityType][14]].setCaching(
                false);
            
            Game.sprites[Game.rowData[entityType][14]].loadFrame(
                Game.player.frame,
                0,
                -1,
                -1);

            if (Game.gameMode == 5) {
                Game.sprites[Game.rowData[entityType][14]].loadFrame(
                    maxIndex,
                    0,
                    -1,
                    -1);
            }

            Game.sprites[Game.rowData[entityType][14]].finishLoad();
        }

        sharedAnim = Game.sprites[Game.rowData[entityType][14]];
    }
    void fetchModel() {
        if (Game.sprites[Game.rowData[entityType][4]] == null) {
            Game.sprites[Game.rowData[entityType][4]] =
                Game.createLayer(
                    Game.rowData[entityType][4],
                    0,
                    false,
                    false);
        }

        anim = Game.sprites[Game.rowData[entityType][4]];
        maxIndex = anim.frameCount() - 1;
    }
    static void setupPlayerSprites() {
        int modelId =
            Game.rowData[
                Game.player.entityType][
                4];

        Game.player.anim.setFrame(Game.player.frame);
        Game.player.anim.beginRemap();
        Game.player.anim.remapRange(
            0,
            3);
        Game.player.anim.remapRange(
            5,
            10);
        Game.player.anim.applyRemap(Game.player.frame);

        Game.player.anim.endRemap();

        Game.player.anim.setShadow(
            Game.player.frame,
            4,
            4);

        Game.sprites[Game.rowData[Game.player.entityType][6]] =
                Game.createLayer(
                    Game.rowData[Game.player.entityType][6],
                    1,
                    true,
                    true);
    }
    void releaseModels() {
        if (Game.sprites[Game.rowData[entityType][6]] != null) {
            Util.releaseSpriteSlot(Game.rowData[entityType][6]);
            Game.sprites[Game.rowData[entityType][6]] = null;
        }

        // Free up the model.
        if (Game.player.anim != null) {
            Game.releaseLayer(Game.player.anim);
            Game.player.anim = null;
        }
    }    
    void releaseAllModels() {
        if (Game.sprites[Game.rowData[entityType][6]] != null) {
            Util.releaseSpriteSlot(Game.rowData[entityType][6]);
            Game.sprites[Game.rowData[entityType][6]] = null;
        }

        if (Game.sprites[Game.rowData[entityType][4]] != null) {
            Util.releaseSpriteSlot(Game.rowData[entityType][4]);
            Game.sprites[Game.rowData[entityType][4]] = null;
        }
    }
    public void spawnCar(Car[] cars, int index) {
        cars[index].mode = 1;
        StageManager.loadCarData(true, Game.rowData[cars[index].entityType][7], cars[index]);
        cars[index].active = true;
        cars[index].aiState = 0;
        cars[index].aimChance = levelSpeeds[(index * 4) + 1];
        cars[index].overtakeChance = levelSpeeds[(index * 4) + 0];
        int jitter = 0;
        if (Game.random(0, 100) < cars[index].overtakeChance) {
            jitter = Game.random(-10, 11);
        }
        cars[index].maxSpeed2 = levelSpeeds[(index * 4) + 2] + jitter;

        // Keep it within 0..100.
        cars[index].maxSpeed2 = cars[index].maxSpeed2 < 0 ? 0 : cars[index].maxSpeed2;
        cars[index].maxSpeed2 =  cars[index].maxSpeed2 > 100 ?  100 : cars[index].maxSpeed2;
        cars[index].brakeChance = levelSpeeds[(index * 4) + 3];
    }
    public void scaleStats(int percent) {
        gripFront = ((100 + percent) * gripFront) / 100;
        grip = ((100 + percent) * grip) / 100;
        gripLeft = ((100 + percent) * gripLeft) / 100;
        gripRight = ((100 + percent) * gripRight) / 100;
    }
    public void smoothLoad() {
        int target;
        if (Game.gameMode != 1) {
            target = Game.toKmh(
                        Game.particleLimits[Game.cellRow]);
        } else {
            target = Game.player.maxSpeed;
        }
        // Move halfway towards the target.
        if (maxSpeed > target) {
            maxSpeed -=
                (maxSpeed -  target) / 2;
        } else {
            maxSpeed +=
                (target - maxSpeed)
                / 2;
        }
    }
    void followCar(Car lead,
                 int offset) {
        if (frozen) {
            return;
        }

        lap             = lead.lap;
        segment         = lead.segment + offset;

        if (segment < 0) {
            lap--;
            segment += Game.wrapWidth;
        }
        else if (segment >= Game.wrapWidth) {
            lap++;
            segment -= Game.wrapWidth;
        }
    }
    void copyPosition(Car lead, int amount) {
        segment = lead.segment;
        lane    = lead.lane;

        advance(amount);
    }
    void advance(int amount) {
        // On curves the step depends on the lateral offset.
        if (Game.iconPositions[segment] != 0 && mode != 2) {
            int delta =
                Game.fromFixed(
                (Game.toFixed(Physics.precision * 1024)
                    /
                Game.abs(Game.iconPositions[segment]))
                );

            int sum =
                delta + (Game.iconPositions[segment] > 0  ? lateral : -lateral);

            Game.abs(Game.iconPositions[segment]);

            int scaled = amount;
            if (sum != 0) {
                scaled =
                    Game.fromFixed(
                    (delta * (Game.toFixed(Physics.precision * amount) /
                        sum ))
                    / Physics.precision

                    );
            }
            amount = scaled;
        }

        if (mode == 0 && edgeState != 2) {

            if (cooldownC <= 0) {

                int pull = Game.toFixed(55) / 100;

                // Curve rotation.
                int ax =
                    Game.fromFixed(
                        (((Game.iconPositions[segment] * amount)/1024)
                                                    *
                                    pull)
                    );

                if (Game.boardDirty || damage != 0 || phase == 1) {
                    ax = 0;
                }

                if (lane + amount < 1024) {
                    if (damage == 0) {
                        slideX += ax;
                        slideY += ax;
                        Game.comboCount2 += ax;
                    }
                }
                // Pass over curve sections.
                else {

                    // Distance left in this segment.
                    int rest = amount;
                    int first = 1024 - lane;

                    ax =
                        Game.fromFixed(
                        (((Game.iconPositions[segment] * first)/1024) * pull)

                        );

                    if (damage == 0) {
                        slideX += ax;
                        slideY += ax;
                        Game.comboCount2 += ax;
                    }

                    // Tally up the totals for the following
                    // segments.
                    int left = rest - first;
                    int cell = segment;
                    while (left > 1024) {
                        cell++;

                        if (cell == Game.wrapWidth) {
                            cell = 0;
                        }

                        ax =
                              Game.fromFixed(Game.iconPositions[cell] * pull);

                        if (damage == 0) {
                            slideX      += ax;
                            slideY      += ax;
                            Game.comboCount2 += ax;
                        }

                        left -= 1024;
                    }

                    // Grab the partial amount.
                    if (left > 0) {
                        cell++;

                        if (cell == Game.wrapWidth) {
                            cell = 0;
                        }

                        ax =
                              Game.fromFixed(((Game.iconPositions[cell] * left)/1024) * pull);

                        if (damage == 0) {
                            slideX      += ax;
                            slideY      += ax;
                            Game.comboCount2 += ax;
                        }
                    }
                }

                int max = Physics.maxDrift;

                // The slide limit shrinks between the two speeds.
                int lowSpeed  =
                            (Game.toKmh
                                (120));

                int highSpeed =
                            (Game.toKmh
                                (300));

                int speedScale =  

                        speed < lowSpeed ?
                            Physics.lowSpeedPull :

                        speed > highSpeed ?
                            Physics.highSpeedPull :

                        Physics.lowSpeedPull - (((speed - lowSpeed) *
                            Physics.pullRange) /
                            (highSpeed - lowSpeed))

                        ;

                if (slideX > speedScale) {
                    slideX = speedScale;
                }
                else if (slideX < -speedScale) {
                    slideX = -speedScale;
                }

                if (damage == 0) {
                    if (slideY > speedScale) {
                        slideY = speedScale;
                    }
                    else if (slideY < -speedScale) {
                        slideY = -speedScale;
                    }
                }
            
                if (this != Game.player || !die) {
                  followCamera();
                }
            
                if (damage == 0) {
                    if (Game.comboCount2 > max) {
                        Game.comboCount2 = max;
                    }
                    else if (Game.comboCount2 < -max) {
                        Game.comboCount2 = -max;
                    }
                }
            }
        }

        lane += amount;

        while (lane >= 1024) {
            if (mode == 0) {
                Game.brightness += Game.iconPositions[segment];
                Game.contrast += Game.bumpTable[segment];
            }

            lane -= 1024;
            segment++;

            // Wrap to the next lap.
            if (segment >= Game.wrapWidth) {
                lap++;
                segment = 0;
            }
        }

        while (lane < 0) {
            if (mode == 0) {
                Game.brightness -= Game.iconPositions[segment];
                Game.contrast -= Game.bumpTable[segment];
            }

            lane += 1024;
            segment--;

            // Wrap to the previous lap.
            if (segment < 0) {
                segment = Game.wrapWidth - 1;
                lap--;
            }
        }
    }

    public static Car findCarById(int id) {
        if (id < 1 || id > Game.actors.length - 1) {
            return null;
        }

        for (int k = 0; k < Game.actors.length; k++) {
            if (Game.actors[k].carId == id) {
                return Game.actors[k];
            }
        }

        return null;
    }
    
    int prevCarId() {
        if (carId <= 0) {
            return -1;
        }

        return carId - 1;
    }

    int nextCarId() {
        if (carId >= Game.actors.length + 1) {
            return -1;
        }

        return carId + 1;
    }
    void clearBoost() {
        for (int k = 0; k < 5; k++) {
            boostTimers[k] = 0;
        }

        boostCooldown = 0;
        boostIndex    = 0;
    }
    void updateBoost(int dt, int value, int range, boolean trigger) {
        // Wear it off.
        for (int k = 0; k < 5; k++) {
            if (boostTimers[k] > 0) {
                boostTimers[k] = boostTimers[k] - dt;
            }
        }

        if (trigger) {
            if (boostCooldown > 0) {
                boostCooldown -= dt;
            }

            // Add in another boost.
            if (boostCooldown <= 0) {
                boostTimers[boostIndex] = value;
                boostStarts[boostIndex] = value;

                boostCooldown = Tuning.timeAb;
                boostOffsets[boostIndex] =
                        Game.random(-range, range + 1);
                boostPhases[boostIndex] = 0;
                boostIndex = (boostIndex + 1) % 5;
            }
        }
    }    
    void respawn(boolean start, boolean fast) {
        if (Game.boardDirty) {
            return;
        }
        
        steerVelocity = 0;
        crashTimer = 0;
        dragForce = 0;

        boostLevel = 0;

        int reach;
        if (start || fast) {
            reach = 7168;
        } else {
            reach = -1000;
        }

        lap = Game.player.lap;

        copyPosition(
            Game.player,
            reach);

        lastSegmentOffset = lane;
        lastSegment         = segment;

        laneTarget = lateral;
        lastLap     = lap;
        side = start;
        
        int leftEdge = Utils.getCellType(segment);
        int rightEdge = Utils.getCellSolid(segment);
        
        int span;
        
        if (side) {
            span = (Game.iconType  >> 1) -
                leftEdge;
        } else {
            span = (Game.iconType  >> 1) -
                rightEdge;
        }
        
        int pick =
            Game.random(1, span + 1);
        
            speed =
                GameScreen.spawnSpeedMax -
                (pick *
                (GameScreen.spawnSpeedMax - GameScreen.spawnSpeedMin)
                /
                span );
        
        if (start) {
            speed =
                    GameScreen.spawnSpeedStart;
        }

        targetSpeed = speed;

        int slot = 
                findFreeSlot(
                    (RaceLogic.isReversed(Game.currentLayer) ? start : !start),
                    pick,
                    segment);
        
        if (slot < 0) {
            return;
        }

        lateral = Game.iconFrameMax + (Game.iconFrame * slot);
        startPos = lateral;
        steerVelocity = 0;
        aiState = 0;
        active = true;
        die = false;
        
        anim = Game.sprites[9];
        frame =
                Clock.random(0, anim.frameCount() - 1);
    }
    void render(int posX, int posY, int scale) {
        if (!die &&
             fallMode != 1) {
            
            int f = 4;

            if (targetSpeed < 0) {
                f = 11;
            }

            anim.setFrame(frame);

            anim.draw(Game.graphics,
                  f,
                  posX,
                  posY,
                  0,
                  Game.fromFixed(100 * scale));

            StageManager.incrementCounter(1);
        } 
        else {
            if (fallMode == 1) {
                fallMode = 2;
            }
            drawCarSprite(posX, posY);
        }
    }

    void updateAi(int dt) {
        if (active) {
            laneTarget = lateral;
            lastSegment = segment;
            lastSegmentOffset = lane;
            lastLap = lap;

            if (boostTicks > 0) {
                boostTimer += Game.frameDelta;
                if (boostPhase == 0) {
                    // Rise during the first half, fall during the second.
                    if (boostTicks > boostDuration / 2) {
                        boostLevel += boostPower * 4 * dragForce / 400
                                * (dirty && boostTicks <= boostDuration * 3 / 4 ? 2 : 1);
                        if (boostLevel > bestScore) {
                            bestScore = boostLevel;
                        }
                    } else if (boostTicks > 0) {
                        boostLevel -= boostPower * 4 * dragForce / 400
                                * (dirty && boostTicks <= boostDuration / 4 ? 2 : 1);
                    }
                }
                boostTicks = boostDuration - boostTimer / 83;
                if (boostTicks <= 0) {
                    boostTicks = 0;
                    boostTimer = 0;
                    boostPhase = 0;
                }
            }

            if (airborne2) {
                if (die) {
                    aiState = 2;
                } else {
                    aiState = 1;
                }
                airborne2 = false;
            } else {
                if (speed != targetSpeed) {
                    int step = Game.fromFixed(GameScreen.acceleration * dt);
                    if (speed < targetSpeed) {
                        speed += step;
                        if (speed > targetSpeed) {
                            speed = targetSpeed;
                        }
                    } else {
                        speed -= step;
                        if (speed < targetSpeed) {
                            speed = targetSpeed;
                        }
                    }
                }

                int steer = 0;
                if (aiState == 1) {
                    // Head for the side away from the player.
                    int edge;
                    if (Game.player.lateral - lateral < 0) {
                        edge = getRightBound() - 200;
                        if (lateral > edge - 100) {
                            targetSpeed >>>= 1;
                        }
                    } else {
                        edge = getLeftBound() + 200;
                        if (lateral < edge + 100) {
                            targetSpeed >>>= 1;
                        }
                    }
                    steer = edge - lateral;
                } else if (aiState == 2 || aiState == 3) {
                    if (aiState == 2) {
                        aiState = 3;
                    }
                    if (die) {
                        if (Game.exceeds(speed, Game.player.speed)) {
                            speed = Game.player.speed >> 1;
                        } else {
                            speed = Game.player.speed >> 2;
                        }
                        int gap = Game.player.lateral - lateral;
                        int goal = Game.player.lateral;
                        if (gap >= 0) {
                            goal -= Game.player.bounds[5 + laneIndex];
                        } else if (gap < 0) {
                            goal += Game.player.bounds[5 + laneIndex];
                        }
                        int shift = goal - lateral;
                        lateral += GameScreen.interpolate(0, shift, 10);
                        if (recoverTime < GameScreen.stopTime) {
                            targetSpeed = 0;
                            speed = 0;
                        }
                        if (recoverTime < GameScreen.leaveTime) {
                            aiState = 5;
                        }
                    }
                }

                if (aiState == 5 || fallMode == 2) {
                    if (fallMode == 2) {
                        fallMode = 0;
                    }
                    active = false;
                    if (lateral > 1024) {
                        lateral = 1024;
                    } else if (lateral < -1024) {
                        lateral = -1024;
                    }
                }
                steerVelocity = GameScreen.interpolate(steerVelocity, steer, dt << 2);
            }

            lateral += Game.fromFixed(steerVelocity * dt);
            steer2(100);
            dragForce = Game.mulFixed(speed, dt) / (10 * Clock.fixedOne / 1024);
            advance(dragForce);

            // Drop cars that are too far behind or ahead.
            int distance = distanceTo(Game.player);
            if (distance < -1500 || distance > 7668) {
                active = false;
            }

            if (boostLevel != 0 && boostTicks <= 0) {
                boostLevel += Game.fromFixed(Game.fromFixed(boostLeft) * dt);
                boostLevel -= Game.fromFixed(Game.sin(lifeTime) * dragForce);
                if (boostLevel > bestScore) {
                    bestScore = boostLevel;
                }
                boostLeft -= dt * 2200;
                if (boostLevel <= 0) {
                    airborne = true;
                    boostLeft = 0;
                    boostLevel = 0;
                }
            }

            // The player has just passed this car.
            if (!die && Game.player.distanceTo(this) > 0 && prevPlayerDistance < 0 && fallMode != 1) {
                Game.cancelEntry(23);
            }
            prevPlayerDistance = Game.player.distanceTo(this);
        } else if (Game.objectPaused) {
            Game.deathDelay -= dt;
            if (Game.deathDelay <= 0) {
                Game.deathDelay =
                        GameScreen.respawnDelay;

                this.respawn(
                        (Game.random(0, 100) < 40),
                        Game.player.speed > GameScreen.spawnSpeedMax
                        );
            }
        }
    }
    int freezeTicks;
    static int accelTicks;
    int velocityY;
    int lateralOffset;
    int targetX;
    int throttleInput;
    boolean waitTicks;
    long steerHoldTime;
    int level;
    boolean collided;
    int crashTicks;
    int blockTicks;
    int blockState;
    int decoyColor;
    int animActive;
    int lockOnColor;
    static int startGap;
    public static boolean anyKeyDown;
    public static int pairT;
    int spriteFrame;
    int slideAccel;
    static int prevSlideAccel;
    static int cachedCubeCellSize;
    static int vFSpeed;
    static int scrollAnim;
    static int driftRecover;
    static int bannerTimer;
    static int tutorialStep;
    public static int recoveryTimer;
    static boolean driftCancel;
    static int leftKey;
    static int rightKey;
    static int startSegment;
    static int endSegment;

    void update(int dt) {
        updateState(dt);
        checkTrack();
        if (mode == 0) {
            updateMotion(dt);
            spriteFrame = 4 + slideAccel;
        } else if (mode == 1) {
            if (aiState2 != 0) {
                update2(dt);
                if (!dead2 && active) {
                    if (collide(GameScreen.player, false) &&
                        !GameScreen.player.dead2) {

                        if (GameScreen.player.frozen) {
                            if (!frozen) {
                                frozen = true;
                                freezeTicks = 30000;
                                GameScreen.player.freezeTicks += 10000;
                                CityMapUtil.showMessage(
                                    GameLoader.joinStrings(GameScreen.getString(1221), "%s0", "10"), 39, 119);
                            } else if (dead2 && !GameScreen.player.dead2) {
                                GameScreen.player.freezeTicks += 5000;
                                CityMapUtil.showMessage(
                                    GameLoader.joinStrings(GameScreen.getString(1221), "%s0", "5"), 39, 119);
                            } else if (!dead2 && GameScreen.player.dead2) {
                                freezeTicks += 5000;
                            }
                        } else if (frozen) {
                            GameScreen.cancelEntry(29);
                            GameScreen.player.frozen = true;
                            GameScreen.player.freezeTicks = 30000;
                            freezeTicks += 10000;
                        }
                    }

                    for (int i = carId + 1; i < GameScreen.actors.length; i++) {
                        if (GameScreen.actors[i] != GameScreen.player && GameScreen.actors[i] != null) {
                            if (collide(GameScreen.actors[i], false)) {
                                if (GameScreen.actors[i].frozen) {
                                    if (!frozen) {
                                        frozen = true;
                                        freezeTicks = 30000;
                                        GameScreen.actors[i].freezeTicks += 10000;
                                    } else if (dead2 && !GameScreen.actors[i].dead2) {
                                        GameScreen.actors[i].freezeTicks += 5000;
                                    } else if (!dead2 && GameScreen.actors[i].dead2) {
                                        freezeTicks += 5000;
                                    }
                                } else if (frozen) {
                                    GameScreen.actors[i].frozen = true;
                                    GameScreen.actors[i].freezeTicks = 30000;
                                    freezeTicks += 10000;
                                }
                            }
                        }
                    }
                }
            }
        } else if (mode == 3) {
            updatePosition(dt);
            if (!dead2 && active) {
                collide(GameScreen.player, false);
            }
        } else if (mode == 2) {
            updateAi(dt);
            if (!dead2 && active) {
                for (int i = 0; i < GameScreen.actors.length; i++) {
                    if (GameScreen.actors[i] != null && active) {
                        collide(GameScreen.actors[i], false);
                    }
                }
            }
        }

        if (mode == 0 || mode == 1) {
            computeFlags();
        }
    }

    void followCamera() {
        int offset = targetX - GameScreen.comboCount2;
        if (damage != 0) {
            if (finished) {
                offset = targetX - GameScreen.comboCount2;
                if (offset > GameScreen.maxDriftOffset) {
                    GameScreen.comboCount2 = targetX - GameScreen.maxDriftOffset;
                } else if (offset < -GameScreen.maxDriftOffset) {
                    GameScreen.comboCount2 = targetX + GameScreen.maxDriftOffset;
                }
            } else if (damage == -1) {
                GameScreen.comboCount2 = targetX + GameScreen.maxDriftOffset;
                if (GameScreen.comboCount2 > 0) {
                    GameScreen.comboCount2 = 0;
                }
            } else {
                GameScreen.comboCount2 = targetX - GameScreen.maxDriftOffset;
                if (GameScreen.comboCount2 < 0) {
                    GameScreen.comboCount2 = 0;
                }
            }
        } else if (lateralSpeed == 0) {
            if (offset > 0) {
                targetX -= 5;
                if (targetX < GameScreen.comboCount2) {
                    targetX = GameScreen.comboCount2;
                }
            } else if (offset < 0) {
                targetX += 5;
                if (targetX > GameScreen.comboCount2) {
                    targetX = GameScreen.comboCount2;
                }
            }
        } else {
            if (offset > GameScreen.maxFollowOffset) {
                GameScreen.comboCount2 = targetX - GameScreen.maxFollowOffset;
            } else if (offset < -GameScreen.maxFollowOffset) {
                GameScreen.comboCount2 = targetX + GameScreen.maxFollowOffset;
            } else {
                GameScreen.comboCount2 += offset / 8;
            }
        }
    }

    int decayToZero(int value, int dt) {
        if (value > 0) {
            value -= dt;
            if (value <= 0) {
                value = 0;
            }
        }
        return value;
    }

    void updateMotion(int dt) {
        if (airborne2 || speed < GameScreen.toKmh(40) ||
            GameScreen.cameraY != 29 || phase == 1) {
            accelTicks = 0;
        } else {
            accelTicks += GameScreen.frameDelta;
        }

        if (accelTicks >= 15000) {
            GameLoader.triggerEvent(21);
            CityMapUtil.advanceProgress(GameScreen.highSpeedProgress);
            GameScreen.loadEntry(GameScreen.getString(1203), 39, 120, 6);
            accelTicks = 0;
            if (GameScreen.cursorX > 0) {
                GameScreen.cursorX -= GameScreen.cursorX * 100 / 100;
            }
            GameScreen.bossActor.avoidTimer = -1;
            GameScreen.bossActor.aiState = 3;
        }

        if (GameScreen.player.frozen) {
            if (!GameScreen.isHighlighted && carId == 0) {
                GameScreen.isHighlighted = true;
                GameScreen.player.freezeTicks += 10000;
                CityMapUtil.showMessage(
                    GameLoader.joinStrings(GameScreen.getString(1221), "%s0", "10"), 39, 119);
            } else if (carId > 0) {
                GameScreen.isHighlighted = false;
            }
        }

        if (dead2) {
            if (GameScreen.player.frozen) {
                GameScreen.player.frozen = false;
                GameScreen.player.freezeTicks = 0;
                GameScreen.cursorCol = 0;
            }
            recoveryTimer = 12000;
        }

        if (recoveryTimer > 0) {
            recoveryTimer -= GameScreen.frameDelta;
            if (speed > GameScreen.toKmh(200)) {
                recoveryTimer = 0;
            }
        }

        if (speed > Camera.cam_75) {
            vFSpeed -= dt;
            if (vFSpeed < 0) {
                vFSpeed += GameScreen.engineSoundInterval;
                GameLoader.triggerEvent(speed > Camera.cam_74 ? 1 : 0);
            }
        }

        if (bannerTimer > 0) {
            bannerTimer -= dt;
        }

        if (GameScreen.boardDirty) {
            throttleInput = 0;
            speed -= GameScreen.brakeDecel * dt >> Screen.fixedShift;
            if (speed < 0) {
                speed = 0;
            }

            targetSpeed = speed;
            advance(dt, false);
            startGap += dt;

            if (!dead2) {
                if (lap <= GameScreen.cellCost && GameScreen.gameMode == 8) {
                    phase = 0;
                    slideAccel = 0;
                    clearBoost();
                } else {
                    phase = 0;
                    if (speed > GameScreen.toKmh(60)) {
                        if (slideAccel == 0) {
                            if (startGap > GameScreen.toSeconds(300)) {
                                int posA = GameScreen.player.segment;
                                int totalDiff = 0;

                                // Sums the curve values of the five segments from the player's
                                // segment on, wrapping at the lap end. A positive sum picks slide -2;
                                // zero or negative picks +2.
                                for (int i = posA; i < posA + 5; i++) {
                                    totalDiff += GameScreen.iconPositions[i % GameScreen.wrapWidth];
                                }

                                if (totalDiff > 0) {
                                    slideAccel = -2;
                                } else {
                                    slideAccel = 2;
                                }

                                startGap = 0;
                            }
                        } else if (startGap > GameScreen.toSeconds(200)) {
                            startGap = 0;
                            if (slideAccel < 0) {
                                if (slideAccel > -4) {
                                    slideAccel--;
                                }
                            } else if (slideAccel > 0 && slideAccel < 4) {
                                slideAccel++;
                            }
                        }

                        if (boostLevel == 0) {
                            updateBoost(dt, GameScreen.boostAmount,
                                1, slideAccel != 0 || checkpoint > GameScreen.checkpointDuration - GameScreen.checkpointGrace);
                        }
                    } else {
                        clearBoost();
                    }
                }
            }

            if (speed == 0) {
                laps = 1;
            } else {
                if (laps <= 0) {
                    laps = 1;
                }

                while (laps < speedSteps.length - 1 && speed >= speedSteps[laps]) {
                    laps++;
                }

                while (laps > 1 && speed < speedSteps[laps - 1]) {
                    laps--;
                }
            }

            if (GameScreen.bannerPhase > 0) {
                GameScreen.bannerPhase = 0;
                GameLoader.triggerEvent(4);
                GameScreen.bannerAlpha = 0;
            }

            if (blockTicks > 0) {
                blockState += GameScreen.frameDelta;
                blockTicks -= dt;
                GameScreen.cursorCol -= GameScreen.frameDelta * jumpSpeed;
                if (GameScreen.cursorCol <= 0) {
                    GameScreen.cursorCol = 0;
                    blockTicks = 0;
                }
            }

            return;
        }

        if (comboCount >= 3 && comboTimer >= 0) {
            comboTimer -= GameScreen.frameDelta;
        }

        int noBoost = boostLevel == 0 ? 1 : 0;
        jumpRequest = RaceScreen.isKeyDown(GameScreen.keysDown) ? 1 : 0;
        leftKey = RaceScreen.isKeyDown(GameScreen.keysLeft) ? 1 : 0;
        rightKey = RaceScreen.isKeyDown(GameScreen.keysRight) ? 1 : 0;
        int driftLeftKey = RaceScreen.isKeyDown(GameScreen.sevenKeys) ? 1 : 0;
        int driftRightKey = RaceScreen.isKeyDown(GameScreen.nineKeys) ? 1 : 0;
        boolean brakeHeld = RaceScreen.isKeyPressed(GameScreen.upOrFireKeys);
        boolean accelHeld = RaceScreen.isKeyPressed(GameScreen.keysDown);
        if (lockOnColor <= GameScreen.steerLockThreshold && lockOnColor > 0) {
            if (driftLeftKey > 0 || driftRightKey > 0 || leftKey > 0 || rightKey > 0) {
                lockOnColor = 0;
            }
        }

        lockOnColor = decayToZero(lockOnColor, dt);
        decoyColor = decayToZero(decoyColor, dt);
        animActive = decayToZero(animActive, dt);
        if (leftKey != 0) {
            if (rightKey != 0) {
                leftKey = 0;
                rightKey = 0;
                driftLeftKey = 0;
                driftRightKey = 0;
            }
        }

        anyKeyDown = leftKey != 0 || rightKey != 0 || driftLeftKey != 0 || driftRightKey != 0
            || brakeHeld || accelHeld;

        if (anyKeyDown) {
            pairT = 0;
        } else {
            pairT += dt;
        }

        if (decoyColor > 0 || phase == 1 || GameScreen.boardDirty) {
            if (phase == 1 || GameScreen.boardDirty) {
                accelTicks = 0;
            }

            jumpRequest = 0;
            leftKey = 0;
            rightKey = 0;
            driftLeftKey = 0;
            driftRightKey = 0;
            if (phase == 1 || GameScreen.boardDirty) {
                jumpRequest = 0;
            }

            brakeHeld = false;
            accelHeld = false;
        }

        if (brakeHeld || animActive > 0) {
            jumpRequest = 0;
            accelHeld = false;
        }

        if (dead2 && crashTicks < GameScreen.crashJumpTicks) {
            jumpRequest = 1;
        }

        if (RaceScreen.isKeyPressed(GameScreen.keysLeft) ||
            RaceScreen.isKeyPressed(GameScreen.keysRight)) {
            steerHoldTime = 0L;
        }

        if (leftKey > 0 || rightKey > 0) {
            steerHoldTime += (long) dt;
        }

        if (damage == 0) {
            int holdLimit = Car.scheduleElapsed > 0 ? 3000 : 4000;
            if (GameScreen.objectSolid && speed >= GameScreen.minDriftSpeed &&
                boostLevel == 0 &&
                (driftLeftKey > 0 || driftRightKey > 0 || steerHoldTime > holdLimit &&
                    GameScreen.iconPositions[segment] != 0)) {
                if (driftLeftKey <= 0 && leftKey <= 0 ||
                    GameScreen.iconPositions[segment] <= 0) {
                    if ((driftRightKey > 0 || rightKey > 0) &&
                        GameScreen.iconPositions[segment] < 0) {
                        damage = 1;
                        finished = true;
                        waitTicks = false;
                        lateralOffset = 0;
                        startSegment = GameScreen.player.segment;
                    }
                } else {
                    damage = -1;
                    finished = true;
                    waitTicks = false;
                    lateralOffset = 0;
                    startSegment = GameScreen.player.segment;
                }

                if (damage != 0) {
                    GameScreen.cancelEntry(13);
                    if (GameScreen.scaleTable[3] == 0 && tutorialStep == -1) {
                        tutorialStep = 0;
                    }

                    if (GameScreen.bannerPhase <= 0) {
                        RaceScreen.startCountdown(0);
                    }

                    if (GameScreen.bannerPhase > 0) {
                        RaceLogic.addScore(GameScreen.spawnInterval);
                        GameScreen.spawnTimer = GameScreen.spawnInterval / 100 * 10;
                        GameLoader.triggerEvent(4);
                        GameScreen.bannerSpeed = GameScreen.bannerAlpha;
                        GameScreen.bannerAlpha = 0;
                        GameScreen.spawnTimer = 0;
                        GameScreen.spawnInterval = 0;
                    }

                    GameScreen.bannerPhase = GameScreen.toSeconds(1000);
                }
            }

            if (!GameScreen.boardDirty && GameScreen.bannerPhase > 0) {
                GameScreen.bannerPhase -= dt;
                if (GameScreen.bannerPhase <= 0) {
                    int unusedBonus = 0;
                    int distance = MathUtil.abs(endSegment - startSegment) << 10;
                    distance /= 100;
                    RaceLogic.addScore(GameScreen.spawnInterval);
                    GameScreen.spawnTimer = distance / 100 * 10;
                    GameLoader.triggerEvent(4);
                    GameScreen.bannerSpeed = GameScreen.bannerAlpha;
                    GameScreen.bannerAlpha = 0;
                    GameScreen.spawnTimer = 0;
                    GameScreen.spawnInterval = 0;
                }
            }
        } else if (driftCancel || speed < GameScreen.minDriftSpeed || dead2 ||
                   damage != 0 && GameScreen.iconPositions[segment] == 0 ||
                   damage == -1 && GameScreen.iconPositions[segment] < 0 ||
                   damage == 1 && GameScreen.iconPositions[segment] > 0) {
            damage = 0;
            finished = false;
            waitTicks = false;
            targetX = 0;
            lateralOffset = targetX;
            driftRecover = GameScreen.driftRecoverTime;
            tutorialStep = -1;
            steerHoldTime = 0L;
            driftCancel = false;
            RaceScreen.clearSlot(13);
        }

        if (damage != 0) {
            if (!SoundManager.isPlaying(13)) {
                GameScreen.cancelEntry(13);
            }

            GameScreen.bannerAlpha += 8;
            GameScreen.spawnInterval = MathUtil.abs(GameScreen.player.segment - startSegment) << 10;
            GameScreen.spawnInterval /= 100;
            if (GameScreen.gameMode == 4) {
                GameScreen.bannerTime += (long) GameScreen.frameDelta;
                Object pending = null;
                if (GameScreen.bannerAlpha > 4000) {
                    String text = GameScreen.getString(1096);
                    if (!GameScreen.bannerText.equals(text)) {
                        GameScreen.bannerText = text;
                        GameScreen.bannerLength = 30;
                    }
                } else if (GameScreen.bannerAlpha > 2500) {
                    String text = GameScreen.getString(1095);
                    if (!GameScreen.bannerText.equals(text)) {
                        GameScreen.bannerText = text;
                        GameScreen.bannerLength = 30;
                    }
                } else if (GameScreen.bannerAlpha > 1000) {
                    String text = GameScreen.getString(1094);
                    if (!GameScreen.bannerText.equals(text)) {
                        GameScreen.bannerText = text;
                        GameScreen.bannerLength = 30;
                    }
                }
            }

            scrollAnim -= dt;
        } else if (scrollAnim < GameScreen.driftSoundDelay) {
            CityMapUtil.advanceProgress(GameScreen.driftProgress);
            scrollAnim = GameScreen.driftSoundDelay;
        }

        if (leftKey > 0) {
            lateralSpeed = -1;
        } else if (rightKey > 0) {
            lateralSpeed = 1;
        } else {
            lateralSpeed = 0;
        }

        steer(dt);
        if (boostTicks > 0 || dazeTimer > 0) {
            if (phase != 1) {
                blockTicks = 0;
                phase = 2;
            }
        }

        if (blockTicks > 0) {
            blockState += GameScreen.frameDelta;
            blockTicks -= dt;
            GameScreen.cursorCol -= GameScreen.frameDelta * jumpSpeed;
            if (GameScreen.cursorCol <= 0) {
                GameScreen.cursorCol = 0;
                blockTicks = 0;
            }
        }

        if ((GameScreen.gameMode == 10 || GameScreen.gameMode == 4 ||
             GameScreen.gameMode == 3 || GameScreen.gameMode == 8) &&
            phase == 1 && segment >= 0 && lap == 1) {
            phase = 2;
            GameScreen.connectFlags = 1;
            GameScreen.objectPaused = false;
        }

        if (!GameScreen.isConnected) {
            if (!dead2 && phase != 1 &&
                (GameScreen.gameMode != 7 || GameScreen.isSaved)) {
                if (brakeHeld && laps != 0 && phase != 0 && boostLevel == 0 &&
                    boostTicks <= 0 && dazeTimer <= 0) {
                    chooseBehaviour();
                } else if (blockTicks <= 0) {
                    phase = 2;
                    GameScreen.cursorRow = 0;
                }
            }
        } else {
            checkFinish();
            GameScreen.isConnected = false;
        }

        if (jumpRequest > 0) {
            if (damage != 0) {
                RaceScreen.clearSlot(13);
                animActive = GameScreen.brakeLockTime;
                damage = 0;
                if (phase > 2) {
                    phase = 2;
                    blockTicks = 0;
                }
            } else {
                if (phase > 2) {
                    blockTicks = 0;
                }

                if (phase != 0 && boostTicks <= 0 && dazeTimer <= 0) {
                    if (accelHeld) {
                        if (GameScreen.player.dead || SoundManager.isPlaying(11) || SoundManager.isPlaying(24)) {
                            RaceScreen.stopAllSounds();
                        }

                        GameScreen.cancelEntry(27);
                    }

                    checkpoint = GameScreen.checkpointDuration;
                    phase = 0;
                }
            }
        }

        int prevLaps = laps;

        if (speed == 0) {
            laps = 1;
        } else {
            if (laps <= 0) {
                laps = 1;
            }

            while (laps < speedSteps.length - 1 && speed >= speedSteps[laps]) {
                laps++;
            }

            while (laps > 1 && speed < speedSteps[laps - 1]) {
                laps--;
            }
        }

        // With boost active and the car alive, targetSpeed follows speed. Otherwise phases 2 and up
        // aim at the step limit, shifted by that phase's grip relative to the top step. Idle input
        // for idleLimit sets targetSpeed to half of maxSpeed.
        if (noBoost == 0 && !dead2) {
            targetSpeed = speed;
        } else if (phase >= 2) {
            targetSpeed = getStepLimit();
            if (phase == 3) {
                targetSpeed = targetSpeed + gripFront - speedSteps[speedSteps.length - 1];
            } else if (phase == 4) {
                targetSpeed = targetSpeed + grip - speedSteps[speedSteps.length - 1];
            } else if (phase == 5) {
                targetSpeed = targetSpeed + gripLeft - speedSteps[speedSteps.length - 1];
            } else if (phase == 6) {
                targetSpeed = targetSpeed + phaseOffsetD - speedSteps[speedSteps.length - 1];
            }

            if (pairT >= GameScreen.idleLimit) {
                targetSpeed = maxSpeed / 2;
            }
        } else {
            targetSpeed = 0;
        }

        if (phase > 0 && speed == 0) {
            checkpoint = GameScreen.checkpointDuration;
        }

        if (checkpoint > 0) {
            if (damage == 0) {
                checkpoint -= dt;
            }

            if (phase < 2 && speed < GameScreen.toKmh(50)) {
                checkpoint = 0;
            }
        }

        speedDelta = speed;
        advance(dt, true);
        speedDelta = speed - speedDelta;
        if (lastLap != lap) {
            GameScreen.flags |= 1;
        }

        int boostIdle = boostLevel == 0 ? 1 : 0;
        if (speed > 0 && boostIdle != 0) {
            if (edgeState == 2) {
                schedule(4, GameScreen.edgeEffectTime, false, 10);
            } else if (edgeState == 1) {
                schedule(edgeSide == 1 ? 2 : 3, GameScreen.edgeEffectTime, false, 10);
            }
        }

        if (edgeState == 2 && prevEdgeState != edgeState || GameScreen.abSelected) {
            if (hintTimer <= 0) {
                hintTimer = GameScreen.abCubeIndex;
            } else {
                hintTimer -= GameScreen.frameDelta;
            }
        } else if (hintTimer > 0) {
            hintTimer -= GameScreen.frameDelta;
        }

        GameScreen.abSelected = false;
        if (MathUtil.fromFixed(speed << 1) !=
            MathUtil.fromFixed(speed - speedDelta << 1)) {
            GameScreen.flags |= 0x20;
        }

        if (lateral >= GameScreen.iconCount + GameScreen.iconWidth) {
            lateral = GameScreen.iconCount + GameScreen.iconWidth;
        } else if (lateral <= -(GameScreen.iconCount + GameScreen.iconWidth)) {
            lateral = -(GameScreen.iconCount + GameScreen.iconWidth);
        }

        if (prevLaps != laps) {
            GameScreen.flags |= 0x100;
        }

        RaceScreen.computeSlope(segment);
        int targetTilt = -GameScreen.iconPositions[GameScreen.player.segment] * 3;
        if (damage == 0) {
            if (GameScreen.iconTotal == 1) {
                GameScreen.livesLost -= GameScreen.tiltStep;
                if (GameScreen.livesLost <= targetTilt) {
                    GameScreen.livesLost = targetTilt;
                }
            } else if (GameScreen.iconTotal == 2) {
                GameScreen.livesLost += GameScreen.tiltStep << 1;
                if (GameScreen.livesLost >= 0) {
                    GameScreen.livesLost = 0;
                }
            } else if (GameScreen.iconTotal == 3) {
                GameScreen.livesLost += GameScreen.tiltStep;
                if (GameScreen.livesLost >= targetTilt) {
                    GameScreen.livesLost = targetTilt;
                }
            } else if (GameScreen.iconTotal == 4) {
                GameScreen.livesLost -= GameScreen.tiltStep << 1;
                if (GameScreen.livesLost <= 0) {
                    GameScreen.livesLost = 0;
                }
            } else if (GameScreen.livesLost > 0) {
                GameScreen.livesLost -= GameScreen.tiltStep;
                if (GameScreen.livesLost <= 0) {
                    GameScreen.livesLost = 0;
                }
            } else if (GameScreen.livesLost < 0) {
                GameScreen.livesLost += GameScreen.tiltStep;
                if (GameScreen.livesLost >= 0) {
                    GameScreen.livesLost = 0;
                }
            }
        } else {
            int driftDistance = targetX - GameScreen.comboCount2;
            if (driftDistance < 0) {
                driftDistance = -driftDistance;
            }

            if (leftKey == 1 && driftDistance == GameScreen.maxDriftOffset) {
                GameScreen.livesLost -= GameScreen.driftTiltStep;
                if (GameScreen.livesLost < -GameScreen.maxDriftTilt) {
                    GameScreen.livesLost = -GameScreen.maxDriftTilt;
                }
            } else if (rightKey == 1 && driftDistance == GameScreen.maxDriftOffset) {
                GameScreen.livesLost += GameScreen.driftTiltStep;
                if (GameScreen.livesLost > GameScreen.maxDriftTilt) {
                    GameScreen.livesLost = GameScreen.maxDriftTilt;
                }
            } else if (GameScreen.livesLost > 0) {
                GameScreen.livesLost -= GameScreen.driftTiltStep;
                if (GameScreen.livesLost <= 0) {
                    GameScreen.livesLost = 0;
                }
            } else if (GameScreen.livesLost < 0) {
                GameScreen.livesLost += GameScreen.driftTiltStep;
                if (GameScreen.livesLost >= 0) {
                    GameScreen.livesLost = 0;
                }
            }
        }

        GameScreen.extraLives = GameScreen.comboCount2 + GameScreen.livesLost;
        int offset = targetX - GameScreen.comboCount2;
        prevSlideAccel = slideAccel;
        slideAccel = 0;
        if (offset <= -GameScreen.slideStep4) {
            slideAccel = -4;
        } else if (offset <= -GameScreen.slideStep3) {
            slideAccel = -3;
        } else if (offset <= -GameScreen.slideStep2) {
            slideAccel = -2;
        } else if (offset <= -GameScreen.slideStep1) {
            slideAccel = -1;
        } else if (offset >= GameScreen.slideStep4) {
            slideAccel = 4;
        } else if (offset >= GameScreen.slideStep3) {
            slideAccel = 3;
        } else if (offset >= GameScreen.slideStep2) {
            slideAccel = 2;
        } else if (offset >= GameScreen.slideStep1) {
            slideAccel = 1;
        }

        // change the slide level by at most one step per frame
        if (slideAccel < prevSlideAccel) {
            slideAccel = prevSlideAccel - 1;
        } else if (slideAccel > prevSlideAccel) {
            slideAccel = prevSlideAccel + 1;
        }

        int dongCount = 3;
        if (damage == -1 || damage == 1) {
            dongCount = 4;
        }

        if (slideAccel > dongCount) {
            slideAccel = dongCount;
            if (damage == 1) {
                edgeLimit = offset;
            }
        }

        if (slideAccel < -dongCount) {
            slideAccel = -dongCount;
            if (damage == -1) {
                edgeLimit = offset;
            }
        }

        if (collided) {
            int strength = (level << Screen.fixedShift) / 300;
            if (strength > MathUtil.fixedOne) {
                strength = MathUtil.fixedOne;
            }

            GameLoader.noOpCallback(
                GameScreen.vibrationBase + (GameScreen.vibrationRange * strength >> Screen.fixedShift), 0, 1,
                6 * strength >> Screen.fixedShift);
            if (mode == 0) {
                GameScreen.cancelEntry(30);
            }

            if (!dead2) {
                GameLoader.triggerEvent(3);
                decoyColor = GameScreen.hitLockTime;
            }
        }

        // Boost builds only while no boost is active. On edge mode 2 it also needs a fresh
        // checkpoint, or an unslid car whose targetSpeed is below half its speed.
        if (boostIdle != 0) {
            int lateralRatio = lateral * 10 / GameScreen.iconCount;
            int edgeMode = 2;
            if (edgeState != 0) {
                edgeMode = GameLoader.getSceneWidthEntry(edgeSide, segment, 3);
            }

            if (edgeMode == 2) {
                updateBoost(dt, GameScreen.boostAmount,
                    1, speed > 0 &&
                        (checkpoint > GameScreen.checkpointDuration - GameScreen.checkpointGrace
                            || slideAccel == 0 && targetSpeed < speed >> 1));
            } else {
                updateBoost(dt, GameScreen.boostAmount,
                    1, speed > 0);
            }
        } else {
            clearBoost();
        }

        GameScreen.levelEndTick = GameScreen.comboCount2;
        if (!dead2) {
            followCamera();
        }

        int boundOffset = bounds[5 - slideAccel];
        int edgePosition = lateral + boundOffset;
        boolean reversed = RaceLogic.isReversed(GameScreen.currentLayer);
        if (phase != 1 && (edgePosition < 0 && reversed || edgePosition > 0 && !reversed)) {
            cachedCubeCellSize -= dt;
            if (cachedCubeCellSize < 0) {
                cachedCubeCellSize += GameScreen.skidSoundInterval;
                GameLoader.triggerEvent(2);
            }
        }

        if (boostTicks > 0 || dazeTimer > 0) {
            resetRecord();
        }

        if (boostTicks <= 0 && dazeTimer <= 0) {
            updateScroll(posX, posY);
        } else if (boostTicks > 0 || dazeTimer > 0) {
            resetRecord();
        }

        if (speed > 0 && boostLevel != 0) {
            updateEvent(dt);
        }
    }
    int gear;
    int lastLateral;
    int edgeStatePrev;

    void steer(int deltaTime) {
        int i = getTraction(deltaTime);
        if (damage != 0) {
            i <<= 1;
        }

        int dx = lateralSpeed * i;

        if (damage == 0 && (dx == 0 || speed == 0)) {
            int dx2 = slideX - slideY;
            slideY += dx2 >> 1;
            GameScreen.comboCount2 += dx2 >> 1;

            holdTime = 0L;
            return;
        }
        GameScreen.fromFixed(
                GameScreen.toFixed(
                        Handling.steerScale * GameScreen.mulFixed(speed, GameScreen.frameDelta)) / i);

        if (0 <= limitSteps && (dx == 0 || finished)) {
            checkpoint = GameScreen.checkpointValue;
        }
        if (damage != 0) {
            int centri = Track.sumRingValues(segment);
            if (centri < 0) {
                if (finished) {
                    int limit = (-centri < Handling.maxLateral) ? -centri : Handling.maxLateral;
                    if (slideY > limit) {
                        slideY = limit;
                        finished = false;
                    } else {
                        slideY += Handling.lateralStep;
                    }
                } else {
                    int limit = -Track.sumRingValues((segment + 1) % GameScreen.wrapWidth);
                    if (slideY > limit) {
                        blocked = true;
                        slideY -= Handling.lateralStep >> 1;
                        if (slideY < limit) {
                            slideY = limit;
                        }
                        lastLeaderSegment = GameScreen.player.segment;
                    } else if (!blocked) {
                        slideX = 2;
                        if (leftHeld == 1) {
                            slideY -= Handling.lateralStep >> 2;
                            if (slideY < Handling.minLateral) {
                                slideY = Handling.minLateral;
                            }
                            slideX = -1;
                        } else {
                            if (rightHeld == 1) {
                                slideY += Handling.lateralStep >> 2;
                                slideX = 1;
                            }
                            slideY += Handling.lateralStep >> 2;
                            if (slideY > Handling.maxLateral) {
                                slideY = Handling.maxLateral;
                            }
                        }
                    }
                }
            } else if (centri > 0) {
                if (finished) {
                    int limit = (centri < Handling.maxLateral) ? centri : Handling.maxLateral;
                    if (slideY < -limit) {
                        slideY = -limit;
                        finished = false;
                    } else {
                        slideY -= Handling.lateralStep;
                    }
                } else {
                    int limit = -Track.sumRingValues((segment + 1) % GameScreen.wrapWidth);
                    if (slideY < limit) {
                        blocked = true;
                        slideY += Handling.lateralStep >> 1;
                        if (slideY > limit) {
                            slideY = limit;
                        }
                        lastLeaderSegment = GameScreen.player.segment;
                    } else if (!blocked) {
                        slideX = -2;
                        if (rightHeld == 1) {
                            slideY += Handling.lateralStep >> 2;
                            if (slideY > -Handling.minLateral) {
                                slideY = -Handling.minLateral;
                            }
                            slideX = 1;
                        } else {
                            if (leftHeld == 1) {
                                slideY -= Handling.lateralStep >> 2;
                                slideX = -1;
                            }
                            slideY -= Handling.lateralStep >> 2;
                            if (slideY < -Handling.maxLateral) {
                                slideY = -Handling.maxLateral;
                            }
                        }
                    }
                }
            }

        } else {
            slideY += dx;
            slideX += dx;
            int low = GameScreen.toKmh(120);
            int high = GameScreen.toKmh(300);
            int limit;
            if (speed < low) {
                limit = Handling.STEER_BASE;
            } else if (speed > high) {
                limit = Handling.STEER_MAX;
            } else {
                limit = Handling.STEER_BASE - Handling.STEER_SLOPE * (speed - low) / (high - low);
            }
            slideX = (slideX < -limit) ? -limit : (slideX > limit) ? limit : slideX;

            slideY = (slideY < -limit) ? -limit : (slideY > limit) ? limit : slideY;
        }
    }

    void updateEvent(int deltaTime) {
        eventTimer -= deltaTime;
        if (eventTimer <= 0) {
            int i = (speed * 100) / maxSpeed;
            int j = -1;
            if (GameScreen.cameraY == 28) {
                eventTimer += GameScreen.toSeconds(80);
                randomB = GameScreen.random(0, 2);
                randomA = GameScreen.random(0, 2);
            } else if (edgeState != 0 && phase != 0 && boostLevel == 0 && speed > 0) {
                eventTimer += GameScreen.toSeconds(80);
                randomB = GameScreen.random(0, 2);
                randomA = GameScreen.random(0, 2);
            } else if ((i > 10) || (phase >= 3)) {
                if (i <= 40) {
                    j = 0;
                } else if (i <= 70) {
                    j = 1;
                } else {
                    j = 2;
                }
                if (phase >= 3) {
                    j = 2;
                }
                eventTimer += GameScreen.scaledWidths[j];
                randomB = GameScreen.random(-1, 2);
            } else {
                randomB = 0;
                randomA = 0;
            }
        }
    }

    void advance(int deltaTime, boolean gameActive) {
        int prevBump;
        lastLateral = lateral;
        lastSegmentOffset = lane;
        lastSegment = segment;
        lastLap = lap;
        prevSpeed = speed;
        int maxRate = getMaxSpeed();
        int rate = getTargetSpeed();
        if (mode == 1 || mode == 3) {
            if (dead2 && this.recoverTime < GameScreen.recoverLimit) {
                targetSpeed = 0;
                speed = 0;
            }
            maxRate = (maxRate * brakeChance) / 100;
        }

        if ((GameScreen.iconPositions[segment] != 0) && ((((mode == 0) && (this.damage == 0)) && (((GameScreen.iconPositions[segment] > 0) && (this.lateralSpeed < 0)) ||
                ((GameScreen.iconPositions[segment] < 0) && (this.lateralSpeed > 0)))) || (
                ((this.mode == 1) || (this.mode == 2)) || (this.mode == 3))) && (speed >= Handling.minSpeed)) {
            targetSpeed = (speed - ((speed / 100) >> 3));
            if (targetSpeed < Handling.minSpeed) {
                targetSpeed = Handling.minSpeed;
            }
        }
        if (targetSpeed == 0) {
            if (this.damage != 0) {
                crashTimer = -MathUtil.fromFixed((maxRate * deltaTime));
            } else {
                crashTimer = -(MathUtil.fromFixed((maxRate * deltaTime)) >> 1);
            }
            if (phase == 1) {
                crashTimer = 0;
            }
            speed += crashTimer;
            if ((mode != 0) && (speed > maxSpeed)) {
                speed = maxSpeed;
            }
            if (speed < 0) {
                speed = 0;
            }
        } else {
            if (targetSpeed < speed) {
                crashTimer = (deltaTime * rate);
                if (mode == 1) {
                    speed -= (crashTimer << 3);
                } else if ((GameScreen.iconPositions[segment] != 0) && (damage == 0)) {
                    if (((mode == 0) && (GameScreen.iconPositions[segment] > 0) && (lateralSpeed < 0)) || ((GameScreen.iconPositions[segment] < 0) && (lateralSpeed > 0))) {
                        speed -= (crashTimer + (crashTimer >> 1) + (crashTimer >> 2));
                    } else {
                        speed -= crashTimer;
                    }
                } else {
                    speed -= ((crashTimer >> 1) + (crashTimer >> 2));
                }
                if (speed < targetSpeed) {
                    speed = targetSpeed;
                }
            } else {
                if ((speed == 0) && (phase != 1) && (mode == 0) && (GameScreen.lastTab == 0)) {
                    GameScreen.setPending(8, 11, (byte) 1, 2);
                }
                if (cooldown3 > 0) {
                    cooldown3 -= deltaTime;
                }
                speed += (deltaTime * rate);
                if (speed > targetSpeed) {
                    speed = targetSpeed;
                }
            }
        }
        // above 250 km/h only a third of the extra speed counts
        int effectiveSpeed = (speed > GameScreen.toKmh(250)) ? GameScreen.toKmh(250) + ((speed - GameScreen.toKmh(250)) / 3)
                : speed;
        if (mode == 0) {
            int angle = slideX;
            prevSpeedStep = dragForce;
            dragForce = MathUtil.mulFixed(effectiveSpeed, deltaTime) / (10 * MathUtil.fixedOne / 1024);
            int dx = MathUtil.mulFixed(MathUtil.sin(angle), dragForce);
            if ((damage != 0) && (slideX != 0)) {
                int sideStep = MathUtil.mulFixed(GameScreen.toKmh(15), deltaTime) / (10 * MathUtil.fixedOne / 1024);
                if ((slideX == 2) || (slideX == -2)) {
                    sideStep = MathUtil.mulFixed(GameScreen.toKmh(5), deltaTime)
                            / (10 * MathUtil.fixedOne / 1024);
                }

                dx = (slideX > 0) ? sideStep : -sideStep;
            }

            if (((animState <= 0) && ((this != GameScreen.player) || (!dead2)))) {
                lateral += dx;
            }
            int dy = MathUtil.fromFixed(MathUtil.cos(angle < 0 ? angle + MathUtil.fullTurn : angle) * dragForce);
            if (damage != 0) {
                dy = dragForce;
            }
            dragForce = dy;
            prevBump = GameScreen.bumpTable[segment];
            advance(dragForce);
            lifeTime = GameScreen.bumpTable[segment];
            if (debugOn) {
                debugOn = false;
                pitRate = 0;
                int scaled = GameLoader.convertSpeed(effectiveSpeed);
                if (scaled >= 100) {
                    pitRate = 26;
                } else if (scaled >= 33) {
                    pitRate = 20;
                } else {
                    pitRate = 20;
                }
                switch (pitMode) {
                    case 1:
                        dazeTimer = 12;
                        pitHalfway = (dazeTimer / 2);
                        break;
                    case 2:
                        dazeTimer = 10;
                        break;
                    default:
                        break;
                }

                pitTicksSaved = dazeTimer;
            }
            if (dazeTimer > 0) {
                totalProgress += GameScreen.frameDelta - dragForce / 200;
                switch (pitMode) {
                    case 1:
                        if (GameScreen.bonusA == 0) {
                            RaceScreen.startFade(0);
                        }


                        GameScreen.bonusA += GameScreen.frameDelta;
                        GameScreen.bonusC += GameScreen.frameDelta;
                        GameScreen.bonusB = GameScreen.bonusA;
                        if (dazeTimer > pitHalfway) {
                            boostLevel += (pitRate * dragForce / 400);
                            if (boostLevel > bestScore) {
                                bestScore = boostLevel;
                            }

                        } else if (dazeTimer > 1) {
                            boostLevel -= (pitRate * dragForce / 400);
                        } else if (dazeTimer == 1) {
                            boostLevel = 0;
                        }
                        pitProgress = (totalProgress / 83);
                        hitFrame = 0 + pitProgress;
                        break;
                    case 2:
                        pitProgress = (totalProgress / 83);
                        hitFrame = 13 + pitProgress;
                        break;
                    default:
                        break;
                }

                dazeTimer = (pitTicksSaved - pitProgress);
                if (dazeTimer <= 0) {
                    GameScreen.cancelEntry(30);
                    GameLoader.triggerEvent(19);
                    GameScreen.bonusA = 0;
                    pitProgress = 0;
                    pitMode = 0;
                    boostPhase = 0;
                    totalProgress = 0;
                    dazeTimer = 0;
                }

            }

        } else {
            int angle = slideX;
            prevSpeedStep = dragForce;
            dragForce = MathUtil.mulFixed(effectiveSpeed, deltaTime) / (10 * MathUtil.fixedOne / 1024);
            int dx2 = MathUtil.mulFixed(MathUtil.sin(angle), dragForce);
            int dy2 = MathUtil.fromFixed(MathUtil.cos(angle < 0 ? angle + MathUtil.fullTurn : angle) * dragForce);
            if (mode != 3) {
                lateral += dx2;
            }
            prevBump = GameScreen.bumpTable[segment];
            advance(dy2);
            lifeTime = GameScreen.bumpTable[segment];
        }

        if (boostTicks > 0) {
            boostTimer += GameScreen.frameDelta - dragForce / 200;

            if (boostPhase == 0) {
                if (mode == 0) {
                    if (GameScreen.bonusA == 0) {
                        RaceScreen.startFade(0);
                    }

                    GameScreen.bonusA += GameScreen.frameDelta;
                    GameScreen.bonusB = GameScreen.bonusA;
                    GameScreen.bonusC += GameScreen.frameDelta;
                }
                if (boostTicks > boostDuration / 2) {
                    boostLevel += (boostPower * dragForce / 400 * (((dirty) && (this.boostTicks <= this.boostDuration * 3 / 4)) ? 2 : 1));

                    if (boostLevel > bestScore) {
                        bestScore = boostLevel;
                    }

                } else if (boostTicks > 1) {
                    boostLevel -= (boostPower * dragForce / 400 * (((dirty) && (boostTicks <= boostDuration / 4)) ? 2 : 1));
                } else if (boostTicks == 1) {
                    boostLevel = 0;
                }

            }

            boostTicks = (boostDuration - boostTimer / 83);
            if (boostTicks <= 0) {
                boostTicks = 0;
                boostTimer = 0;
                if (mode == 0) {
                    GameLoader.triggerEvent(19);
                    GameScreen.bonusA = 0;
                }
                boostPhase = 0;

                if (mode == 0) {
                    GameScreen.cancelEntry(30);
                }
            }

        }
        airborne = false;
        if (boostLevel == 0) {
            // a drop in the road at speed launches the car
            if ((prevBump - lifeTime) > GameScreen.toFixed(4) && dragForce > 0) {
                if (mode == 0) {
                    boostLeft = (GameScreen.sin(prevBump) * this.dragForce / deltaTime);
                }

                boostLevel = GameScreen.fromFixed(GameScreen.fromFixed(boostLeft) * deltaTime);
                boostLevel -= GameScreen.fromFixed(GameScreen.sin(lifeTime) * dragForce);
                bestScore = boostLevel;
                hitCount = segment;
                nitro = lane;
            }

        } else if ((boostTicks <= 0) && (dazeTimer <= 0)) {
            boostLevel += GameScreen.fromFixed(GameScreen.fromFixed(boostLeft) * deltaTime);
            boostLevel -= GameScreen.fromFixed(GameScreen.sin(lifeTime) * dragForce);
            if (boostLevel > bestScore) {
                bestScore = boostLevel;
            }

            boostLeft -= deltaTime * 2200;


            if (boostLevel <= 0) {
                airborne = true;
                if (((dead2) && (speed > 0))
                        && (boostLeft < -MathUtil.fixedOne * 1200)) {
                    boostLeft = -(boostLeft / 3);
                    boostLevel = 1;

                } else if ((boostLeft < -MathUtil.fixedOne * 1200)
                        && (lifeTime == 0)) {
                    boostLeft = -(boostLeft / 3);
                    boostLevel = 1;

                } else {
                    boostLeft = 0;
                    boostLevel = 0;
                }

            }

        }


        updateEdgeState();
    }

    void updateEdgeState() {
        edgeStatePrev = edgeState;
        this.edgeState = 0;
        int leftEdge = lateral - bounds[(5 + laneIndex)];
        int rightEdge = lateral + bounds[(5 - laneIndex)];
        int leftBound = getLeftBound();
        if (leftEdge < leftBound) {
            edgeSide = 1;
            if (rightEdge < leftBound) {
                edgeState = 2; /* off-track */
            } else {
                edgeState = 1; /* edge */
            }
        }
        int rightBound = getRightBound();
        if (rightEdge > rightBound) {
            edgeSide = 2;
            if (leftEdge > rightBound) {
                edgeState = 2; /* off-track */
            } else {
                edgeState = 1; /* edge */
            }
        }
    }

    void chooseBehaviour() {
        int limit3 = (CityMapUtil.getRecordField(16, 3, 5) << Screen.fixedShift);
        int limit4 = (CityMapUtil.getRecordField(16, 4, 5) << Screen.fixedShift);
        int limit5 = (CityMapUtil.getRecordField(16, 5, 5) << Screen.fixedShift);
        int column = GameScreen.cursorCol;
        if ((GameScreen.player.frozen) && (this.phase != 5)) {
            GameScreen.cursorCol = column;
            configureLevel(5);
            GameScreen.cursorRow = 0;
        } else if ((column >= limit3 >> 4) && (blockTimer <= 0)) {
            GameScreen.cursorCol = column;
            configureLevel(3);
            GameScreen.cursorRow = (GameScreen.cursorCol - GameScreen.colIndex / 5);
        } else if (this.phase == 3) {
            GameScreen.cursorCol = column;
            configureLevel(4);
        } else if (this.phase == 4) {
            GameScreen.cursorCol = column;
            configureLevel(5);
            GameScreen.cursorRow = 0;
        }
    }

    void checkFinish() {
        int range = Hud.viewMaxY - Hud.viewMinY;
        int finishPercent = CityMapUtil.getRecordField(16, 5, 12);
        int fadePercent = CityMapUtil.getRecordField(16, 6, 12);
        int remaining = (MathUtil.abs(((range * finishPercent) / 100 - (GameScreen.bgPos - Hud.viewMinY))) * 100) / range;
        if (remaining < fadePercent) {
            GameScreen.introFlag = (GameScreen.toFixed(1) - GameScreen.toFixed(remaining) / fadePercent);
            configureLevel(6);
            GameScreen.fromFixed(GameScreen.introFlag * CityMapUtil.getRecordField(16, 7, 9));
        }
    }

    int distanceTo(Car actor) {
        return combinedDistance(lap, segment, lane, actor.lap, actor.segment,
                actor.lane);
    }

    int gapTo(Car actor) {
        return wrappedDelta(segment, lane, actor.segment, actor.lane);
    }

    static int combinedDistance(int lap, int segment, int lane, int otherLap, int otherSegment, int otherLane) {
        return (((lap - otherLap) * GameScreen.wrapWidth) + (segment - otherSegment) << 10) + lane - otherLane;
    }

    static int wrappedDelta(int seg1, int len1, int seg2, int len2) {
        int segmentDelta = seg1 - seg2;
        // take the shorter way round the circuit
        if (Math.abs(segmentDelta) > (GameScreen.wrapWidth >> 1)) {
            if (segmentDelta > 0) {
                segmentDelta -= GameScreen.wrapWidth;
            } else {
                segmentDelta += GameScreen.wrapWidth;
            }
        }
        return (segmentDelta << 10) + len1 - len2;
    }

    static int findFreeSlot(boolean start, int count, int cell) {
        byte i = (byte) GameScreen.slotCount;
        int nearCount = count;
        int j = RaceScreen.getCellType(cell);
        int k = RaceScreen.getCellSolid(cell);
        for (int m = 0; m < i; m++) {
            if (start && m > i >> 1) {
                break;
            }
            if ((!start) && (m <= i >> 1)) {
                continue;
            }
            nearCount--;
            if (nearCount > 0) {
                continue;
            }
            if ((m > j - 1) && (m < i - k)) {
                return m;
            }
        }
        for (int m = 0; m < GameScreen.slotCount; m++) {
            if (start && m > i >> 1) {
                break;
            }
            if ((!start) && (m <= i >> 1)) {
                continue;
            }
            if ((m > j - 1) && (m < i - k)) {
                return m;
            }
        }

        return -1;
    }

    int getTargetSpeed() {
        int penalty = 0;
        if (edgeState != 0) {
            switch (GameLoader.getSceneWidthEntry(edgeSide, segment, 3)) {
                case 0:
                    penalty = 10;
                    break;
                case 1:
                    penalty = 20;
                    break;
                case 2:
                    penalty = 0;
                    break;
                default:
                    break;
            }
        }


        int bonus = 0;
        if (phase == 3) {
            bonus = CityMapUtil.getRecordField(16, 3, 9);
        } else if (phase == 4) {
            bonus = CityMapUtil.getRecordField(16, 4, 9);
        } else if (phase == 5) {
            bonus = CityMapUtil.getRecordField(16, 5, 9);
        } else if (phase == 6) {
            bonus = GameScreen.fromFixed(GameScreen.introFlag * CityMapUtil.getRecordField(16, 7, 9));
        }
        int extra = 0;
        int prevStep = (laps <= 1) ? 0 : speedSteps[(laps - 1)];
        int rate = ((speedSteps[laps] - prevStep) * (100 - penalty + bonus))
                / (stepDivisors[laps] * 100);
        if ((mode == 1) && (phase >= 3)) {
            if (GameScreen.gameMode == 1) {
                rate += (rate >> 2);
            } else {
                rate += (rate * (GameScreen.actors.length - carId - 1));
            }
        }

        return rate;
    }

    int getMaxSpeed() {
        int penalty = 0;
        if (edgeState != 0) {
            switch (GameLoader.getSceneWidthEntry(edgeSide, segment, 3)) {
                case 0:
                    penalty = 20;
                    break;
                case 1:
                    penalty = 30;
                    break;
                case 2:
                    penalty = 0;
                    break;
                default:
                    break;
            }
        }

        int bonus = 0;
        int bump = MathUtil.toDegrees(GameScreen.bumpTable[segment]);
        return (baseSpeed * (100 - penalty) / 100 * (100 + (bump << 2)) / 100);
    }

    int getStepLimit() {
        int step = speedSteps[laps];
        return phase > 0 ? step : 0;
    }

    int getTraction(int deltaTime) {
        int penalty = 0;
        if (edgeState != 0) {
            switch (GameLoader.getSceneWidthEntry(edgeSide, segment, 3)) {
                case 0:
                    penalty = 5;
                    break;
                case 1:
                    penalty = 5;
                    break;
                case 2:
                    penalty = 0;
                    break;
                default:
                    break;
            }
        }

        return GameScreen.mulFixed(
                baseTraction * (100 - penalty) / 100 << 1,
                deltaTime) >> 1;
    }

    final int getLeftBound() {
        int cellType = RaceScreen.getCellType(segment);
        return (-GameScreen.iconCount + (cellType * GameScreen.iconFrame));
    }

    final int getRightBound() {
        int cellSolid = RaceScreen.getCellSolid(segment);
        return (GameScreen.iconCount - (cellSolid * GameScreen.iconFrame));
    }

    /** Segment at which the marker banner of bannerTimer stops (drawCarSprite). */
    static int bannerSegment;

    /**
     * Index in GameScreen.actors of the first other car this one touches, or -1 (the touch test
     * of collide without moving anything).
     */
    int overlappingCarIndex() {
        for (int i = 0; i < GameScreen.actors.length; i++) {
            if (GameScreen.actors[i] != null && GameScreen.actors[i] != this && collide(GameScreen.actors[i], true)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One frame of every car of the race: the actors (the player among them) and the special cars
     * in their own updates; the helper (mode 4) runs tick.
     */
    static void updateAll(int dt) {
        for (int i = 0; i < GameScreen.actors.length; i++) {
            if (GameScreen.actors[i] != null && GameScreen.actors[i].active) {
                GameScreen.actors[i].update(dt);
            }
        }
        if (GameScreen.bonusActor != null && GameScreen.bonusActor.active) {
            GameScreen.bonusActor.update(dt);
        }
        if (GameScreen.bossActor != null && GameScreen.bossActor.active) {
            GameScreen.bossActor.update(dt);
        }
        if (GameScreen.helperActor != null && GameScreen.helperActor.active) {
            GameScreen.helperActor.tick(dt);
        }
    }

    void setSpeed(int value) {
        speed = value;
    }

    /** A pickup of type type taken: in the tutorial (mode 7) only the first one counts. */
    void collect(int type) {
        Game.collectFlag = true;
    }
}
