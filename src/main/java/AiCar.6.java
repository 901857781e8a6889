/**
 * A race car record used both for opponent cars and for Game.playerCar. It tracks position along
 * the track as a lap count (bodyIndex), a segment index (lane) and an offset inside that segment
 * (offsetX, 0..1023), plus a lateral position xPos. init resets per-race state and calls move,
 * which walks segment boundaries; for kind 0 cars, move also folds track curvature into myAngle,
 * drift and Game.cameraSpin. tick runs the harrow car through idle, hit and die states after
 * placeHarrow has put it ahead of the player. Static helpers load and release Shapes held in
 * Game.shapes and indexed by Game.carTable columns, and keep a five-slot ring of bonus timers.
 * Many fields are static, so a change made for one car is seen by every car.
 */
final class AiCar {
    /**
     * Fixed-point shift: a value shifted left by FIX carries 12 fractional bits, so 4096 is 1.0,
     * and adding 2048 before shifting right by FIX rounds to the nearest whole value.
     */
    private static final int FIX = 12;

    int     lane3;
    int     bodyIndex;
    int     lane;
    int     offsetX;
    int     xPos;
    private int     prevXPos;
    private int     prevSubX;
    private int     lastRow;
    int     speed;
    int     accel;
    int     animTimer;
    int     bodyLength;
    int     bodyHeight;
    private int     hitPoints;
    private int     lap;
    private int     lapBest;
    private int     posBest;
    int     lane2;
    int     posCoin;
    private static int     levelScore3;
    int     score;
    int     timeNow;
    int     timeBest = 0;
    int     offsetY;
    int     gear;
    int     gearTimer;
    int     maxSpeed;
    int[]   pathX;
    int[]   pathY;
    int     heightIndex;
    int     jumpTimer;
    int     crouchState;
    private int     flashTimer2;
    private int     heatLevel;
    private int     heatRate;
    private int     heatLimit;
    private int     landingTime;
    private int     airTime;
    Shape           frame;
    static Shape    defaultImage;
    int     frameNormal;
    /**
     * Per-car lookup tables, one per key 0..11, each filled by loadLookup.
     */
    private short[][]  loadTableA = new short[12][];
    /**
     * Counterpart of loadTableA shared by all cars, filled by loadSharedLookup.
     */
    private static short[][]  frameTable = new short[12][];
    int     frameFlipped;
    boolean halted;
    int     kind;
    boolean active;
    int     state;
    private boolean dead;
    int     animState = 0;
    private int     animFrame2 = 0;
    private int     delayTicks;
    boolean alive;
    static int cycleCounter;
    int     controlMode;
    int     targetSpeed;
    private int     drift;
    private int     forceRefresh;
    boolean boosted;
    boolean boosting;
    private static int     armorTimer;
    private static int     armorLevel;
    private int     medalTimer;
    int     engineTimer;
    private int     boostTimer;
    private int     chargeTimer;
    private boolean exploded;
    private int     timerB;
    private int     timerC;
    private int     progressRate;
    int     finishOrder;
    private int     holdTimer;
    private int     timerF;
    private static int wallHealth2;
    static int     jumpPoints;
    int     myAngle;
    static int     airTimer;
    private boolean writePos;
    int     aggressionTimer;
    int     groundContact;
    static int jumpCost;

    // --- static AI presets table ---
    private static int[] aiTable = {
        0,100,88,93, 0,100,88,93, 0,100,75,93, 0,100,75,93,
        0,100,60,95, 0,100,60,95, 0,100,50,95
    };
    /**
     * aiSpeed, aiChance, aiSkill and aiBrake are copied by initCar from aiTable row i, which holds
     * four entries in the order chance, speed, skill, brake. The table's 24 entries cover rows 0
     * to 5.
     */
    private int aiSpeed;
    private int aiChance;
    private int aiSkill;
    private int aiBrake;

    // --- bonus timers (used by updateBonus) ---
    private static int[] bonusArr  = new int[5];
    /**
     * For the slot at bonusIndex, updateBonus stores the starting duration here, a random spread
     * in bonusArr3 and zero in bonusArr4. Only bonusArr counts down.
     */
    private static int[] bonusArr2 = new int[5];
    private static int[] bonusArr3 = new int[5];
    private static int[] bonusArr4 = new int[5];
    private static int bonusCooldown = 0; // remaining bonus cooldown
    private static int bonusIndex = 0;    // rotating index into the bonus arrays

    // --- harrow placement ---

    static void placeHarrow(boolean ignoreFlag) {
        AiCar h;
        // An active harrow is left in place unless it is boosting; a boosting one is placed again.
        if ((h = Game.harrowCar).active && !h.boosting) {
            return;
        }
        // The harrow goes 70 segments ahead of the player, or in game mode 6 it goes 11 segments
        // plus a randomBetween(0, 6) offset.
        int distAhead = 70;
        if (Game.gameMode == 6) {
            distAhead = 11 + Game.randomBetween(0, 6);
        }
        // Only the first target segment is checked, and the distance steps back just once without
        // checking the new segment.
        if (Game.isLaneBlocked(Game.playerCar.lane + distAhead)) {
            distAhead--;
        }
        // followLane copies the player's lap and segment plus the offset and wraps across the lap
        // boundary. It changes nothing while h.alive is true.
        h.followLane(Game.playerCar, distAhead);
        // Bit 0 of laneBits marks the left edge lane of this segment as reserved and bit 1 marks
        // the right edge lane. Their sum counts reserved edge lanes, and when it reaches laneCount
        // no lane is free.
        int _reqLeft  = Game.laneBits[h.lane] & 0x01;
        int _reqRight = (Game.laneBits[h.lane] >> 1) & 0x01;
        if (_reqLeft + _reqRight >= Game.laneCount) {
            Engine.log("addHarrow: no free lane");
            return;
        }
        if (ignoreFlag) {
            // Random lateral spot that keeps one lane width from each edge plus any reserved edge
            // lane. Example: trackHalf 1000, laneWidth 250, left reserved: range -500 to 750.
            h.xPos = Game.randomBetween(
                     -Game.trackHalf + _reqLeft  * Game.laneWidth + Game.laneWidth,
                      Game.trackHalf - _reqRight * Game.laneWidth - Game.laneWidth);
        } else {
            Engine.log("AddHarrow _segYOn=" + h.offsetX + " _segOn=" + h.lane + " _lapOn=" + h.bodyIndex);
            int _side;
            // Otherwise the harrow snaps to the first free lane on the left or the last free lane
            // on the right. Example: laneCount 4 with the right lane reserved gives side 2, so
            // xPos = laneStart + 2 * laneWidth.
            if (Engine.randomRange(0, 2) == 0) {
                _side = _reqLeft;
            } else {
                _side = (Game.laneCount - _reqRight) - 1;
            }
            h.xPos = Game.laneStart + Game.laneWidth * _side;
        }
        h.active = true;
        h.boosting = false;
        // Previous-position snapshots match the new position, so the first frame after placement
        // sees no movement.
        h.prevXPos = h.xPos;
        h.prevSubX = h.offsetX;
        h.lastRow = h.lane;
        h.timerC = h.bodyIndex;
        h.state        = STATE_IDLE;
    }

    // --- per-frame AI behaviour ---

    static final int STATE_IDLE   = 0;
    static final int STATE_HIT    = 1;
    static final int STATE_DIE    = 2;

    final void tick(int dt) {
        if (!active) return;

        if (state == STATE_IDLE) {
            // pending harrow nudge: shift it 250 toward the centre line
            if (Game.harrowPending && Game.harrowCar.active) {
                // The pending nudge is used up once. An xPos of exactly 0 stays put, and |xPos|
                // under 250 crosses to the other side.
                if (Game.harrowCar.xPos < 0) Game.harrowCar.xPos += 250;
                else if (Game.harrowCar.xPos > 0) Game.harrowCar.xPos -= 250;
                Game.harrowPending = false;
            }
            if (isBlockedBy(Game.playerCar, false)) {
                // When the player has dead2 set, the harrow starts dying. forceRefresh 100 then
                // serves as the along-track distance that copyPosition keeps from the player.
                if (Game.playerCar.dead2) {
                    state = STATE_DIE;
                    forceRefresh    = 100;
                    engineTimer   = PhysicsConstants.SEVENTY_PERCENT;
                } else {
                    Game.playSound(1132);
                    Game.playerCar.hitBy(this, 16, Game.playerCar.speed);
                    state = STATE_HIT;
                }
            } else if (distanceTo(Game.playerCar) < 0) {
                active = false;
            }
            // Runs even after the player was hit. The player is skipped by reference, and each
            // other overlapping car is hit with 16 and its own speed.
            for (int k = 0; k < Game.cars.length; k++) {
                if (Game.cars[k] != null && Game.playerCar != Game.cars[k] && isBlockedBy(Game.cars[k], false)) {
                    Game.cars[k].hitBy(this, 16, Game.cars[k].speed);
                }
            }

        } else if (state == STATE_DIE) {
            // follow the player while sliding off the side of the track
            if (engineTimer > 0) {
                engineTimer -= dt;
            }
            // The harrow is put forceRefresh units along the track from the player each frame,
            // keeping its own xPos.
            copyPosition(Game.playerCar, forceRefresh);
            if (xPos > 0) {
                int _v = xPos;
                // dt is clamped to 0..Engine.maxStep, so a long frame moves xPos only part of the
                // way to the target. xPos eases toward a point 200 past the right edge, minus a
                // reserved lane. Example: trackHalf 1000, nothing reserved, xPos 600, step 410:
                // gap 600, 410*600>>12 = 60, so xPos becomes 660.
                int _step = Math.min(Math.max(dt, 0), Engine.maxStep);
                int _bits = (Game.laneBits[lane] >> 1) & 0x01;
                xPos = _v + ((_step * (Game.trackHalf - _bits * Game.laneWidth + 200 - xPos)) >> 12);
            } else {
                int _v = xPos;
                int _step = Math.min(Math.max(dt, 0), Engine.maxStep);
                int _bits = Game.laneBits[lane] & 0x01;
                xPos = _v + ((_step * (-Game.trackHalf + _bits * Game.laneWidth - 200 - xPos)) >> 12);
            }
            // The follow distance shrinks by 200 per 4096 units of dt. Starting from 100, passing
            // -1000 takes about 22528 units of dt, and then the harrow switches off.
            forceRefresh -= ((dt * 200) >> 12);
            if (forceRefresh < -1000) {
                active = false;
            }
        }
    }

    final void init(int lapNumber, int startRow, int startOffset, int initialVel, int someValue) {
        AiCar car = this;
        // Only kind 0 resets these values. Apart from lane2, they are static and shared by every
        // car.
        if (car.kind == 0) {
            car.lane2     = 0;
            armorTimer     = 2;
            medalTimer    = Screen.height / 4;
            levelScore3     = 0;
            wallHealth2    = PhysicsConstants.THIRTY_PERCENT_ALT;
            airTimer   = 0;
        }
        car.myAngle   = 0;
        car.drift  = 0;
        // The initialVel parameter becomes the lateral position xPos.
        car.xPos      = initialVel;
        car.prevXPos  = car.xPos;
        car.progressRate  = 0;
        car.bodyIndex = lapNumber;
        car.lane     = startRow;
        car.offsetX   = startOffset;
        // move runs before the snapshots are taken, so prevSubX, lastRow and timerC record the
        // position after the move.
        car.move(someValue);
        car.timerC  = car.bodyIndex;
        car.prevSubX  = car.offsetX;
        car.lastRow  = car.lane;
        car.crouchState        = 0;
        car.timerF  = 0;
        car.heatLevel = 0;
        car.heatRate  = 0;
        car.landingTime     = 0;
        car.airTime     = 0;
        car.forceRefresh    = 0;
        car.flashTimer2    = 0;
        car.speed         = 0;
        car.hitPoints      = 0;
        car.lap          = 0;
        car.lapBest         = 0;
        car.posBest         = 0;
        car.boostTimer    = PhysicsConstants.TWO_THOUSAND;
        car.controlMode = 2;
        car.targetSpeed  = car.maxSpeed;
        car.chargeTimer  = 0;
        car.exploded   = false;
        car.heightIndex      = 1;
        car.halted       = false;
        car.boosting      = false;
        car.boosted     = false;
        car.engineTimer      = 0;
        car.aggressionTimer  = 0;
        car.gearTimer       = 0;
        car.posCoin      = 0;
        car.writePos     = false;
        armorLevel      = PhysicsConstants.FIVE;
        // State -1 matches none of the STATE_ constants, so tick does nothing for this car until
        // something sets a real state.
        car.state         = -1;
        car.jumpTimer      = 0;
        car.heatLimit    = car.jumpTimer;
        // Kinds 2 and 3 start inactive; all other kinds start active.
        if (car.kind == 3 || car.kind == 2) {
            car.active = false;
        } else {
            car.active   = true;
        }
        car.dead        = false;
        AiCar car2 = car;
        // delayTicks starts at 10, or 20 for kind 1 cars in game mode 1. decayWear counts it down.
        car.delayTicks = 10;
        if (Game.gameMode == 1 && car2.kind == 1) {
            car2.delayTicks <<= 1;
        }
        AiCar car3 = car;
        armorTimer       = 4;
        // armorTimer and armorLevel are static, so every init call sets them for all cars.
        // armorLevel ends as HALF or FIVE depending on laneFlag of this car's start segment.
        armorLevel        = Game.laneFlag[car3.lane]
                     ? PhysicsConstants.HALF
                     : PhysicsConstants.FIVE;
        AiCar car4 = car;
        // animState is kept only when the game is unpaused and animFrame2 equals 0x0F.
        if (Game.paused || car4.animFrame2 != 0x0F) {
            car4.animState = 0;
        }
        car.timerB = 0;
    }

    private void decayWear() {
        // Only kinds 1 and 3 count down. The first randomRoll argument grows with the player's
        // controlMode (2 by default, 3 to 5 for modes 3 to 5, 7 for mode 6), and the result is
        // clamped at 0.
        if (kind == 1 || kind == 3) {
            int _decay = Game.randomRoll(2, 6);
            if (Game.playerCar.controlMode == 3) {
                _decay = Game.randomRoll(3, 6);
            } else if (Game.playerCar.controlMode == 4) {
                _decay = Game.randomRoll(4, 6);
            } else if (Game.playerCar.controlMode == 5) {
                _decay = Game.randomRoll(5, 6);
            } else if (Game.playerCar.controlMode == 6) {
                _decay = Game.randomRoll(7, 6);
            }
            delayTicks -= _decay;
            if (delayTicks < 0) {
                delayTicks = 0;
            }
        }
    }

    public final void loadLookup(Shape spr, int key) {
        // The 62 shorts form 31 pairs: slot 2k holds value A and slot 2k+1 holds value B for
        // sprite key k. -999 marks an absent key, keys of 31 or more are dropped, and a repeated
        // key overwrites the earlier pair.
        loadTableA[key] = new short[62];
        for (int i=0; i<loadTableA[key].length; i++) {
            loadTableA[key][i] = -999;
        }
        for (int i=0; i<spr.getCount(key); i++) {
            int len;
            if ((len = spr.getKey(key, i)) < 31) {
                loadTableA[key][len<<1]     = (short)spr.getValueA(key, i);
                loadTableA[key][(len<<1)+1] = (short)spr.getValueB(key, i);
            }
        }
    }

    public static void loadSharedLookup(Shape spr, int key) {
        // Same layout as loadLookup, but stored in the static table shared by all cars.
        frameTable[key] = new short[62];
        for (int i=0; i<frameTable[key].length; i++) {
            frameTable[key][i] = -999;
        }
        for (int i=0; i<spr.getCount(key); i++) {
            int len;
            if ((len = spr.getKey(key, i)) < 31) {
                frameTable[key][len<<1]     = (short)spr.getValueA(key, i);
                frameTable[key][(len<<1)+1] = (short)spr.getValueB(key, i);
            }
        }
    }

    final void loadShape() {
        // The body shape is loaded privately into frame, not stored in Game.shapes as
        // loadCachedShape does.
        if (frame == null) {
            frame = Game.loadShape(Game.carTable[lane3][4], 0, false, false);
        }
        // frameFlipped is the last frame index: sizes[0] when flag bit 30 is set, else frameCount,
        // minus 1. Example: frameCount 8 gives 7.
        frameFlipped = (((frame.flags & 0x40000000) != 0) ? frame.sizes[0] : frame.frameCount)-1;
        // Shape column 14 is loaded and set up only the first time. Its palette is set from the
        // player's frameNormal, and in mode 5 from frameFlipped too; it is then compacted.
        if (Game.shapes[Game.carTable[lane3][14]] == null) {
            Game.shapes[Game.carTable[lane3][14]] = Game.loadShape(Game.carTable[lane3][14], 0, false, false);
            Game.shapes[Game.carTable[lane3][14]].setFrozen(false);
            Game.shapes[Game.carTable[lane3][14]].setPalette(Game.playerCar.frameNormal, 0, -1,-1);
            if (Game.gameMode==5) {
                Game.shapes[Game.carTable[lane3][14]].setPalette(frameFlipped, 0, -1,-1);
            }
            Game.shapes[Game.carTable[lane3][14]].compact();
        }
        // defaultImage is static, so the last car to call this method decides it.
        defaultImage = Game.shapes[Game.carTable[lane3][14]];
    }

    final void loadCachedShape() {
        // Caching through Game.shapes lets cars with the same lane3 share one Shape.
        if (Game.shapes[Game.carTable[lane3][4]] == null) {
            Game.shapes[Game.carTable[lane3][4]] = Game.loadShape(Game.carTable[lane3][4], 0, false, false);
        }
        frame = Game.shapes[Game.carTable[lane3][4]];
        frameFlipped = (((frame.flags & 0x40000000) != 0) ? frame.sizes[0] : frame.frameCount)-1;
    }

    static void loadRaceScene() {
        if (Game.quitting) {
            Game.shapes[70].setHidden(false);
        }
        AiCar[] cars = Game.cars;
        // Normally countCars minus one cars are covered; in mode 3 the otherCars list is used.
        // Each listed car's column-4 shape must already be in Game.shapes.
        int count = Game.countCars(Game.gameMode)-1;
        if (Game.gameMode==3) {
            cars = Game.otherCars;
            count = Game.otherCount;
        }
        // hide car shapes
        for (int i=0; i<count; i++) {
            int idx = Game.carTable[cars[i].lane3][4];
            Game.shapes[idx].setHidden(true);
        }
        if (Game.shapes[17] == null) {
            Game.shapes[17] = Game.loadShape(17, 0, false, false);
        }
        Game.shapes[17].setHidden(false);
        // setup selected car
        Game.playerCar.frame.setFrozen(true);
        // The player's frame is frozen on frameNormal, reset, given two ranges and anchored with
        // no overlay.
        Game.playerCar.frame.setFrameIndex(Game.playerCar.frameNormal);
        Game.playerCar.frame.reset();
        Game.playerCar.frame.setRange(0, 3);
        Game.playerCar.frame.setRange(5, 10);
        Game.playerCar.frame.setAnchor(Game.playerCar.frameNormal);
        Game.playerCar.frame.overlay = null;
        Game.playerCar.frame.setColor(Game.playerCar.frameNormal, 4,4);
        // Column 6 is loaded fresh on each call, replacing whatever the slot held.
        Game.shapes[Game.carTable[Game.playerCar.lane3][6]] = Game.loadShape(Game.carTable[Game.playerCar.lane3][6], 1, true, true);
    }


    final void unloadCar() {
        if (Game.shapes[Game.carTable[lane3][6]] != null) {
            Game.releaseShape(Game.carTable[lane3][6]);
            Game.shapes[Game.carTable[lane3][6]] = null;
        }
        // This frees the player's frame no matter which car the method is called on.
        if (Game.playerCar.frame != null) {
            Game.freeShape(Game.playerCar.frame);
            Game.playerCar.frame = null;
        }
    }

    final void unloadAll() {
        // The slots are nulled so that later loads, such as loadCachedShape, load the shape again.
        if (Game.shapes[Game.carTable[lane3][6]] != null) {
            Game.releaseShape(Game.carTable[lane3][6]);
            Game.shapes[Game.carTable[lane3][6]] = null;
        }
        if (Game.shapes[Game.carTable[lane3][4]] != null) {
            Game.releaseShape(Game.carTable[lane3][4]);
            Game.shapes[Game.carTable[lane3][4]] = null;
        }
    }

    public final void initCar(AiCar[] cars, int i) {
        // Works on cars[i], not on this. Index i selects aiTable row i, so it must be 0..5.
        cars[i].kind = 1;
        Game.placeCar(true, Game.carTable[cars[i].lane3][7], cars[i]);
        cars[i].active = true;
        cars[i].state = STATE_IDLE;
        cars[i].aiSpeed = aiTable[(i<<2)+1];
        cars[i].aiChance = aiTable[(i<<2)+0];
        int skillBoost = 0;
        // Skill is moved by up to ±10 when the roll falls under aiChance, then clamped to 0..100.
        // Example: base 88 with a boost of -10 gives 78.
        if (Engine.randomRange(0, 100) < cars[i].aiChance) {
            skillBoost = Engine.randomRange(-10, 10+1);
        }
        cars[i].aiSkill = aiTable[(i<<2)+2]+skillBoost;
        cars[i].aiSkill = cars[i].aiSkill < 0 ? 0 : cars[i].aiSkill;
        cars[i].aiSkill = cars[i].aiSkill > 100 ? 100 : cars[i].aiSkill;
        cars[i].aiBrake = aiTable[(i<<2)+3];
    }

    public final void scale(int pct) {
        // pct is a percent increase: 20 turns accel 500 into 600, and -100 zeroes it. Multiplying
        // first keeps precision; the division truncates.
        accel = (pct + 100) * accel / 100;
        animTimer = (pct + 100) * animTimer / 100;
        bodyLength = (pct + 100) * bodyLength / 100;
        bodyHeight = (pct + 100) * bodyHeight / 100;
    }

    public final void approachSpeed() {
        int target;
        if (Game.gameMode != 1) {
            // The speed table entry is converted to FIX fixed point and scaled by 10/36, the same
            // scaling move uses for its speed limits.
            target = (Game.speedTable[Game.speedIndex] << FIX) * 10 / 36;
        } else {
            target = Game.playerCar.maxSpeed;
        }
        // Each call closes half the gap with integer halving. Example: 1000 toward 0 gives 500,
        // while a gap of 1 never closes.
        if (maxSpeed > target) {
            maxSpeed -= (maxSpeed - target) / 2;
        } else {
            maxSpeed += (target - maxSpeed) / 2;
        }
    }

    final void followLane(AiCar o, int offset) {
        // Does nothing while alive is true. The lap count wraps by at most one, so |offset| must
        // be below segmentCount. Example: lane 5, offset -10, 100 segments gives lane 95 and one
        // lap less.
        if (alive) {
            return;
        }
        bodyIndex = o.bodyIndex;
        lane = o.lane +offset;
        if (lane < 0) {
            bodyIndex--;
            lane += Game.segmentCount;
            return;
        }
        if (lane >= Game.segmentCount) {
            bodyIndex++;
            lane -= Game.segmentCount;
        }
    }

    private void copyPosition(AiCar o, int dist) {
        // The car keeps its own xPos, which feeds move's curve correction.
        lane = o.lane;
        offsetX   = o.offsetX;
        move(dist);
    }

    final void move(int segY) {
        int diff = segY;   // exact distance to move (after curve adjustment)

        // curve correction: scale the distance by the lateral position on the curve
        if (Game.segmentCurve[lane] != 0 && kind != 2) {
            // radius is projectionScale * 1024 divided by |curve|. On a positive curve xPos adds
            // to it, so a larger total means a shorter distance. Example: radius 1000, xPos 250,
            // segY 1024: total 1250, distance about 819. Kind 2 skips this correction.
            int radius = (((Screen.projectionScale<<10)<<FIX) / Math.abs(Game.segmentCurve[lane])+2048)>>FIX;
            int total = radius + ((Game.segmentCurve[lane] > 0) ? xPos : -xPos);
            int adjusted = segY;
            if (total != 0) {
                adjusted = radius*((Screen.projectionScale*segY<<FIX)/total)/Screen.projectionScale+2048>>FIX;
            }
            diff = adjusted;
        }

        // kind 0 only: accumulate the curve of every segment passed into angle, drift and camera spin
        if (kind == 0 && jumpTimer != 2 && holdTimer <= 0) {
            int _remaining = diff;
            // Angle gain is the curve times the fraction of a segment travelled, times 2252,
            // shifted right by FIX with rounding. Example: curve 100 over a full segment gives 55.
            int _curve   = Game.segmentCurve[lane] * diff / 1024 * 2252 + 2048 >> FIX;
            if (Game.paused || posCoin != 0 || controlMode == 1) {
                _curve = 0;
            }
            // The whole move stays inside the current segment.
            if (offsetX + diff < 1024) {
                // still within current segment
                if (posCoin == 0) {
                    myAngle         += _curve;
                    drift  += _curve;
                    Game.cameraSpin += _curve;
                }
            } else {
                // partial advance through current segment
                int _first  = 1024-offsetX;
                int _c2     = Game.segmentCurve[lane] * _first / 1024 * 2252 + 2048 >> FIX;
                if (posCoin == 0) {
                    myAngle         += _c2;
                    drift  += _c2;
                    Game.cameraSpin += _c2;
                }
                _remaining -= _first;
                int _j       = lane;
                // advance through full segments
                while (_remaining > 1024) {
                    _j++;
                    if (_j==Game.segmentCount) {
                        _j=0;
                    }
                    _c2  = Game.segmentCurve[_j] * 2252 + 2048 >> FIX;
                    if (posCoin == 0) {
                        myAngle         += _c2;
                        drift  += _c2;
                        Game.cameraSpin += _c2;
                    }
                    _remaining -= 1024;
                }
                // partial remainder in final segment
                if (_remaining > 0) {
                    _j++;
                    if (_j==Game.segmentCount) {
                        _j=0;
                    }
                    _c2 = Game.segmentCurve[_j] * _remaining / 1024 * 2252 + 2048 >> FIX;
                    if (posCoin == 0) {
                        myAngle         += _c2;
                        drift  += _c2;
                        Game.cameraSpin += _c2;
                    }
                }
            }
            // clamp angle and drift to a speed-dependent limit, camera spin to a fixed one
            int distLimit = Screen.cameraLimit;
            int _lo = (120 << FIX) * 10 / 36;
            int _hi = (300 << FIX) * 10 / 36;
            int lim;
            if (speed > _hi) {
                lim = Screen.maxLateral;
            } else {
                // Below _hi, lim falls linearly from baseLateral at _lo by lateralSlope at _hi,
                // and it is higher than baseLateral below _lo. Above _hi it is maxLateral.
                lim = Screen.baseLateral - Screen.lateralSlope * (speed - _lo) / (_hi - _lo);
            }
            if (myAngle > lim) {
                myAngle = lim;
            } else if (myAngle < -lim) {
                myAngle = -lim;
            }
            if (posCoin == 0) {
                if (drift > lim) {
                    drift  = lim;
                } else if (drift < -lim) {
                    drift = -lim;
                }
            }
            // updateCamera is skipped only for the player while boosting.
            if (this != Game.playerCar || !boosting) {
                updateCamera();
            }
            // cameraSpin uses the fixed Screen.cameraLimit, and only when posCoin is 0.
            if (posCoin == 0) {
                if (Game.cameraSpin > distLimit) {
                    Game.cameraSpin = distLimit;
                } else if (Game.cameraSpin < -distLimit) {
                    Game.cameraSpin = -distLimit;
                }
            }
        }
        // advance offsetX and update lane track (growing past right boundary)
        offsetX += diff;
        while (offsetX >= 1024) {
            if (kind == 0) {
                // Kind 0 adds each crossed segment's curve and offset to the player's world
                // position. Moving back subtracts them, so going back and forth nets zero.
                Game.playerX += Game.segmentCurve[lane];
                Game.playerY += Game.segmentOffset[lane];
            }
            offsetX -= 1024;
            lane++;
            if (lane >= Game.segmentCount) {
                bodyIndex++;
                lane = 0;
            }
        }
        // reverse-crossing left boundary --  shift lane back
        while (offsetX < 0) {
            if (kind == 0) {
                Game.playerX -= Game.segmentCurve[lane];
                Game.playerY -= Game.segmentOffset[lane];
            }
            offsetX += 1024;
            lane--;
            if (lane < 0) {
                lane = Game.segmentCount - 1;
                bodyIndex--;
            }
        }
    }

    private static AiCar findCarById(int id) {
        // groundContact serves as a 1-based id. The first match wins, and every Game.cars element
        // must be non-null.
        if (id < 1 || id > Game.cars.length-1) {
            return null;
        }
        for (int i=0; i<Game.cars.length; i++) {
            if (Game.cars[i].groundContact == id) {
                return Game.cars[i];
            }
        }
        return null;
    }

    private int getRankIndex() {
        // Turns the 1-based groundContact into a 0-based index, or -1 when it is unset or not
        // positive.
        if (groundContact <= 0) {
            return -1;
        }
        return groundContact-1;
    }

    static void resetBonus() {
        // Only the countdowns, the cooldown and the ring index are reset; the other bonus arrays
        // keep their values until a slot is reused.
        for (int i=0; i<5; i++) {
            bonusArr[i] = 0;
        }
        bonusCooldown = 0;
        bonusIndex = 0;
    }

    static void updateBonus(int dt, int bonusDur, int val1, boolean bonusOn) {
        // Countdowns run even while bonuses are off. A slot stops after first reaching zero or
        // below.
        for (int i=0; i<5; i++) {
            if (bonusArr[i] > 0) {
                bonusArr[i] -= dt;
            }
        }
        if (!bonusOn) {
            return;
        }
        if (bonusCooldown > 0) {
            bonusCooldown -= dt;
        }
        // The cooldown is checked after its decrement, so a bonus can start on the same call, at
        // most one per call. The first call after resetBonus starts one at once. The ring of 5
        // overwrites its oldest slot.
        if (bonusCooldown <= 0) {
            bonusArr[bonusIndex] = bonusDur;
            bonusArr2[bonusIndex] = bonusDur;
            bonusCooldown = PhysicsConstants.TENTH_ALT;
            bonusArr3[bonusIndex] = Engine.randomRange(-val1,val1+1);
            bonusArr4[bonusIndex] = 0;
            bonusIndex = (bonusIndex+1)%5;
        }
    }

}
