class Car {

    int entityType;
    Sprite anim;
    static Sprite sharedAnim;
    short[][] pointsA = new short[12][];
    static short[][] pointsB = new short[12][];
    int mode;

    boolean active;

    int cooldown;

    int aiState;

    boolean side;
    boolean frozen;

    int maxSpeed;

    int laps;
    int frame;
    int maxIndex;

    int phase;

    int speed;
    static int[] boostTimers = new int[5];
    static int[] boostStarts = new int[5];
    static int[] boostOffsets = new int[5];
    static int[] boostPhases = new int[5];
    static int boostCooldown;
    static int boostIndex;

    int gripFront;
    int grip;
    int gripLeft;
    int gripRight;
    int prevSpeed;
    int targetSpeed;

    int crashTimer;
    int dragForce;
    int prevSpeedStep;

    int idleSound;
    int slideX;
    int slideY;
    int steerVelocity;
    int damage;

    boolean finished;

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
    int lifeTime;
    int startPos;
    int boostLeft;
    boolean airborne;
    int trailA;
    int trailB;

    int prevEdgeState;
    int edgeState;

    boolean airborne2;

    int recoverTime;

    boolean die;
    boolean crossedFinish;

    int boostTimer;
    int idleTimer;

    boolean visible;

    int cooldownB;
    int cooldownC;

    int laneIndex;
    int segmentLength;

    static int comboCount;
    static int comboTimer;
    static int randomB;
    static int eventTimer;
    static int checkpoint;
    int cooldown2;
    int carId;

    public int aimChance;
    public int overtakeChance;
    public int maxSpeed2;
    public int brakeChance;
    public int boostPhase = 0;
    public int boostTicks;
    public int boostDuration;
    public int boostPower;
    public boolean dirty = false;

    // Four values per car slot.
    static final int[] levelSpeeds = 
        {0, 100, 88, 93,
        0, 100, 88, 93,
        0, 100, 75, 93,   
        0, 100, 75, 93,
        0, 100, 60, 95,
        0, 100, 60, 95,
        0, 100, 50, 95,};
    int fallMode;
    public static int lastDistance;
    int prevPlayerDistance;

    void fireShot(int posX, int posY, int level) {
        if (aiState == 0) {
            Game.sprites[33] .draw(Game.graphics,  0, 
                        posX,
                        posY,
                        0,
                        Game.fromFixed(100 * ((level >> 2) + level)));
            Engine.incrementCounter(1);
            drawLabel(posX, posY, Game.sprites[33] .frameWidth(0), level);
        }
        else if (aiState == 2 &&
                    recoverTime > 0 &&
                    lastDistance > 0) {
            // Drawing progresses from 0 to bustDuration as recoverTime counts down, mirrored by
            // which side the car is on.
            drawPartial(
                Game.sprites[1],
                13,
                posX,
                posY,
                lateral > 0 ? 0 : 1,
                Tuning.bustDuration - recoverTime,
                Tuning.bustDuration
                );
        }
    }

    /**
     * aiState 0 is a normal car checking collisions; aiState 2 pins the car lifeTime ahead of the
     * player while it slides off to one side.
     */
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
            if (resolveCollision(Game.player, false)) {
                // A wanted player turns the collision into state 2 with a full bustDuration
                // countdown; otherwise the player gets event 16 and this car flees (state 1).
                if (Game.player.wanted) {
                    aiState = 2;
                    lifeTime = 100;
                    recoverTime = Tuning.bustDuration;
                }
                else {
                    Util.setNvTimer(1132);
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

                // The player is handled above, so it is skipped here along with empty slots.
                if (Game.player == Game.actors[k] ||
                   !resolveCollision(Game.actors[k], false)) {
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
                // dt is clamped to 0..maxStep so a long frame cannot overshoot. The target is 200
                // beyond the edge on the side the car is already on.
                lateral +=
                        (Math.min(Math.max(dt, 0), Clock.maxStep) *
                            (getRightBound() +
                            200 - lateral)) >> Fixed.shift;
            } else {
                lateral +=
                        (Math.min(Math.max(dt, 0), Clock.maxStep) *
                        (getLeftBound() -
                            200 - lateral)) >> Fixed.shift;
            }

            // lifeTime shrinks over time, so the car falls back relative to the player until it is
            // dropped below -1000.
            lifeTime -= (200 * dt) >> Fixed.shift;

            if (lifeTime < -1000) {
                active = false;
            }
        }
    }

    final static int defaultTopSpeed() {
        int top = 70;
        if (Game.gameMode == 6) {
            top = 11 + Util.randomInt(0, 6);
        }
        return top;
    }
    void resetStart(int posX, int posY, int segIndex, int offset, int startLane) {
        resetAll(posX, posY, segIndex, offset, startLane, 0);
    }
    void resetAll(int posX, int posY, int segIndex, int offset, int startLane, int side2) {
        // These are statics shared by every car, so only a mode 0 reset changes them.
        if (mode == 0) {
            laneIndex = 0;
            comboCount = 2;
            segmentLength = Physics.unitLength / 4;
            randomB = 0;
            eventTimer = Tuning.eventDelay;
            checkpoint = 0;
        }

        slideX = side2;
        slideY = side2;

        lateral = startLane;
        laneTarget = lateral;
        offTrack          = 0;
        
        // posX is stored as the lap, posY as the segment and segIndex as the in-segment offset.
        lap = posX;
        segment       = posY;
        lane              = segIndex;

        // lateral, lap, segment and lane must be set before this call, since advance reads them
        // for curve scaling and wrapping. The last* snapshot after it makes the previous position
        // equal the start position.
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
        idleSound                 = Tuning.idleSound;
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
        comboTimer        = Tuning.comboDelay;
        aiState = -1;
        edgeState = 0;
        prevEdgeState = edgeState;

        if (mode == 3 && mode == 2) {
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
            int drain = Balance.scaled(2, 6);
            if (Game.player.phase == 3) {
                drain = Balance.scaled(3, 6);
            } else if (Game.player.phase == 4) {
                drain = Balance.scaled(4, 6);
            } else if (Game.player.phase == 5) {
                drain = Balance.scaled(5, 6);
            } else if (Game.player.phase == 6) {
                drain = Balance.scaled(7, 6);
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
        // 62 shorts hold 31 (x, y) pairs indexed by point id. -999 marks an id the sprite does not
        // supply, and ids of 31 or more are dropped.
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
         // pointsB is static, so every car shares the same table.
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

            // Caching is turned off before frames are loaded, and finishLoad runs only after every
            // loadFrame.
            Game.sprites[Game.rowData[entityType][14]].setCaching(
                false);
            
            Game.sprites[Game.rowData[entityType][14]].loadFrame(
                Game.player.frame,
                0,
                -1,
                -1);

            // maxIndex must already be set from anim for this extra load.
            if (Game.gameMode == 5) {
                Game.sprites[Game.rowData[entityType][14]].loadFrame(
                    maxIndex,
                    0,
                    -1,
                    -1);
            }

            Game.sprites[Game.rowData[entityType][14]].finishLoad();
        }

        // sharedAnim is static, so the last car to call this sets it for all.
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

        // The sprite is shared through Game.sprites, so every car of this type points at the same
        // instance.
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
            Util.releaseMrSprite(Game.rowData[entityType][6]);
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
            Util.releaseMrSprite(Game.rowData[entityType][6]);
            Game.sprites[Game.rowData[entityType][6]] = null;
        }

        if (Game.sprites[Game.rowData[entityType][4]] != null) {
            Util.releaseMrSprite(Game.rowData[entityType][4]);
            Game.sprites[Game.rowData[entityType][4]] = null;
        }
    }
    public void spawnCar(Car[] cars, int index) {
        cars[index].mode = 1;
        Engine.loadCarData(true, Game.rowData[cars[index].entityType][7], cars[index]);
        cars[index].active = true;
        cars[index].aiState = 0;
        // Slot layout in levelSpeeds: +0 overtakeChance, +1 aimChance, +2 base maxSpeed2, +3
        // brakeChance. Seven slots exist, so index runs 0..6. Slot 4 starts maxSpeed2 at 60 before
        // jitter.
        cars[index].aimChance = levelSpeeds[(index * 4) + 1];
        cars[index].overtakeChance = levelSpeeds[(index * 4) + 0];
        int jitter = 0;
        if (Game.randomRange(0, 100) < overtakeChance) {
            jitter = Game.randomRange(-10, 11);
        }
        cars[index].maxSpeed2 = levelSpeeds[(index * 4) + 2] + jitter;

        // Keep it within 0..100.
        cars[index].maxSpeed2 = cars[index].maxSpeed2 < 0 ? 0 : cars[index].maxSpeed2;
        cars[index].maxSpeed2 =  cars[index].maxSpeed2 > 100 ?  100 : cars[index].maxSpeed2;
        cars[index].brakeChance = levelSpeeds[(index * 4) + 3];
    }
    public void scaleStats(int percent) {
        // percent 20 scales each grip by 1.2; -100 zeroes them. Integer division truncates.
        gripFront = ((100 + percent) * gripFront) / 100;
        grip = ((100 + percent) * grip) / 100;
        gripLeft = ((100 + percent) * gripLeft) / 100;
        gripRight = ((100 + percent) * gripRight) / 100;
    }
    public void smoothLoad() {
        int target;
        if (Game.gameMode != 1) {
            target = Game.toKmh(
                        Game.abLimits[Game.cellRow]);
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

        // Only a single wrap is handled, so |offset| must stay below wrapWidth.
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
    /**
     * Moves the car along the track by amount, in units of 1/1024 of a segment. lane is the offset
     * within segment and is normalised into 0..1023 at the end, with lap changing whenever segment
     * wraps past either end.
     */
    void advance(int amount) {
        // On curves the step depends on the lateral offset.
        if (Game.iconPositions[segment] != 0 && mode != 2) {
            // delta stands in for the curve radius: the sharper the curve (larger absolute icon
            // value), the smaller delta.
            int delta =
                Game.fromFixed(
                (Game.toFixed(Physics.precision * 1024)
                    /
                Game.abs(Game.iconPositions[segment]))
                );

            // Lateral is added or subtracted by curve direction, so the step shrinks when the car
            // is on one side of the curve and grows on the other. The step comes out as about
            // amount * delta / sum; with delta 1000, lateral 250 and amount 1024, sum is 1250 and
            // the step about 819.
            int sum =
                delta + (Game.iconPositions[segment] > 0  ? lateral : -lateral);

            Game.abs(Game.iconPositions[segment]);

            int scaled = amount;
            // A zero sum leaves amount unscaled rather than dividing by it.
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

        // Drift from curves is gathered only for mode 0 and is paused while edgeState is 2 or
        // cooldownC is positive.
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

                // Zeroing ax still lets the segment-crossing branch below add drift, because that
                // branch recomputes ax; only damage stops all accumulation.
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
                    // A step that crosses segment boundaries is split so each segment's curve
                    // counts only for the distance covered in it. With lane 900 and amount 1500:
                    // 124 units on this segment, then 1376 left, which the loop and the partial
                    // step charge to the following segment(s).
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
                    // The loop uses > 1024, so a remainder of exactly 1024 falls to the partial
                    // step below, which charges the same full segment.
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

                // Linear interpolation between 120 and 300: at the midpoint (210) the limit is
                // lowSpeedPull - pullRange / 2. The middle formula meets highSpeedPull at
                // highSpeed only when highSpeedPull equals lowSpeedPull - pullRange.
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

                // slideX is always clamped, while slideY and the shared comboCount2 are clamped
                // only while damage is 0, matching when they are accumulated.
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

        // For mode 0, brightness and contrast take each crossed segment's values going forward and
        // give them back going backward, so they stay a running total of the segments passed.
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

    /**
     * Ids outside 1..actors.length - 1 return null without scanning; otherwise the first car with
     * a matching carId is returned.
     */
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
    /**
     * The five boost slots form a ring: each new boost overwrites the oldest. The cooldown only
     * counts down while trigger is held.
     */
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

                boostCooldown = Tuning.boostDelay;
                boostOffsets[boostIndex] =
                        Game.randomRange(-range, range + 1);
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
        // Spawn 7168 units ahead of the player or 1000 behind. The drop window in updateAi
        // (-1500..7668) leaves 500 units of margin past each.
        if (start || fast) {
            reach = 7168;
        } else {
            reach = -1000;
        }

        // copyPosition does not copy lap, so it is taken first and advance adjusts it on wraps.
        lap = Game.player.lap;

        copyPosition(
            Game.player,
            reach);

        lastSegmentOffset = lane;
        lastSegment         = segment;

        laneTarget = lateral;
        lastLap     = lap;
        side = start;
        
        int leftEdge = Track.edgeLeft(segment);
        int rightEdge = Track.edgeRight(segment);
        
        int span;
        
        if (side) {
            span = (Game.iconType  >> 1) -
                leftEdge;
        } else {
            span = (Game.iconType  >> 1) -
                rightEdge;
        }
        
        // span must be at least 1, since it bounds the pick and divides the speed range. A higher
        // pick means a slower start: with span 4, max 100 and min 60, pick 1 gives 90 and pick 4
        // gives 60.
        int pick =
            Game.randomRange(1, span + 1);
        
            speed =
                Tuning.spawnSpeedMax -
                (pick *
                (Tuning.spawnSpeedMax - Tuning.spawnSpeedMin)
                /
                span );
        
        if (start) {
            speed =
                    Tuning.spawnSpeedStart;
        }

        targetSpeed = speed;

        int slot = 
                pickLane(
                    (Layout.isMirrored(Game.currentLayer) ? start : !start),
                    pick,
                    segment);
        
        // With no free lane the car keeps its new position and speed but stays in its previous
        // state.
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

            Engine.incrementCounter(1);
        } 
        else {
            // fallMode 1 becomes 2 here, and updateAi then deactivates the car once it sees 2.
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
                boostTimer += Game.tickMillis;
                if (boostPhase == 0) {
                    // Rise during the first half, fall during the second.
                    if (boostTicks > boostDuration / 2) {
                        // When dirty, the rise doubles in the second quarter and the fall doubles
                        // in the last quarter. The product is divided before the factor applies.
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
                // The step is clamped so speed never overshoots targetSpeed.
                if (speed != targetSpeed) {
                    int step = Game.fromFixed(Tuning.acceleration * dt);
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
                    // Flee toward the edge away from the player, halving targetSpeed each tick
                    // while within 100 of it.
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
                    // State 2 becomes 3 on the first pass, so the entry happens once; both then
                    // share this handling.
                    if (aiState == 2) {
                        aiState = 3;
                    }
                    if (die) {
                        if (Game.exceeds(speed, Game.player.speed)) {
                            speed = Game.player.speed >> 1;
                        } else {
                            speed = Game.player.speed >> 2;
                        }
                        // The goal sits beside the player, offset by sideOffsets toward this car's
                        // side.
                        int gap = Game.player.lateral - lateral;
                        int goal = Game.player.lateral;
                        if (gap >= 0) {
                            goal -= Game.player.sideOffsets[5 + laneIndex];
                        } else if (gap < 0) {
                            goal += Game.player.sideOffsets[5 + laneIndex];
                        }
                        int shift = goal - lateral;
                        lateral += Util.approach(0, shift, 10);
                        // Once recoverTime drops below stopTime the car halts, and below leaveTime
                        // it moves to state 5, which deactivates it below.
                        if (recoverTime < Tuning.stopTime) {
                            targetSpeed = 0;
                            speed = 0;
                        }
                        if (recoverTime < Tuning.leaveTime) {
                            aiState = 5;
                        }
                    }
                }

                if (aiState == 5 || fallMode == 2) {
                    if (fallMode == 2) {
                        fallMode = 0;
                    }
                    active = false;
                    // The lateral clamp keeps a deactivated car within ±1024.
                    if (lateral > 1024) {
                        lateral = 1024;
                    } else if (lateral < -1024) {
                        lateral = -1024;
                    }
                }
                steerVelocity = Util.approach(steerVelocity, steer, dt << 2);
            }

            lateral += Game.fromFixed(steerVelocity * dt);
            updateGrip(100);
            // dragForce is both this tick's travel distance and the input to the boost curve
            // above.
            dragForce = Game.mulTime(speed, dt) / (10 * Clock.maxStep / 1024);
            advance(dragForce);

            // Drop cars that are too far behind or ahead.
            int distance = distanceTo(Game.player);
            if (distance < -1500 || distance > 7668) {
                active = false;
            }

            if (boostLevel != 0 && boostTicks <= 0) {
                boostLevel += Game.fromFixed(Game.fromFixed(boostLeft) * dt);
                boostLevel -= Game.fromFixed(Game.falloff(lifeTime) * dragForce);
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
                Game.playSound(23);
            }
            prevPlayerDistance = Game.player.distanceTo(this);
        } else if (Game.objectPaused) {
            // deathDelay is shared in Game, so any inactive car can use up the delay and respawn.
            // A 40% roll picks a start spawn.
            Game.deathDelay -= dt;
            if (Game.deathDelay <= 0) {
                Game.deathDelay =
                        Tuning.respawnDelay;

                this.respawn(
                        (Game.randomRange(0, 100) < 40),
                        Game.player.speed > Tuning.spawnSpeedMax
                        );
            }
        }
    }


}
