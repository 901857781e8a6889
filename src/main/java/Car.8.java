class Car {
    int mode;
    int[] bounds;
    int baseSpeed;
    int baseTraction;
    int maxSpeed;
    int[] speedSteps;
    int[] stepDivisors;
    int gear;
    int phase;
    int speed;
    int prevSpeed;
    int targetSpeed;
    int crashTimer;
    int dragForce;
    int prevSpeedStep;
    int slideX;
    int slideY;
    int lateralSpeed;
    int limitSteps;
    int damage;
    boolean finished;
    boolean blocked;
    long holdTime;
    int segment;
    int lastSegment;
    int lateral;
    int lastLateral;
    int lane;
    int lastSegmentOffset;
    int boostLevel;
    int bestScore;
    int hitCount;
    int nitro;
    int lap;
    int lastLap;
    int lifeTime;
    int boostLeft;
    boolean airborne;
    int edgeStatePrev;
    int edgeState;
    int edgeSide;
    int recoverTime;
    boolean dead2;
    int boostTimer;
    /**
     * Static, so this progress total is shared by every car and reset by whichever car ends its
     * pit sequence.
     */
    static int totalProgress;
    int blockTimer;
    int animState;
    int laneIndex;
    /**
     * These timers and random values are static and shared by all cars.
     */
    static int randomA;
    static int randomB;
    static int eventTimer;
    static int checkpoint;
    static int cooldown3;
    int carId;
    public int brakeChance;
    public static boolean debugOn = false;

    public int boostPhase = 0;

    public int boostTicks;
    public int boostDuration;

    public int boostPower;
    public int dazeTimer;

    public int pitTicksSaved;


    public int pitHalfway;
    public int pitProgress;


    public int hitFrame;
    public int pitMode;



    public int pitRate;


    public boolean dirty = false;

    static int leftHeld, rightHeld;
    static int lastLeaderSegment;

    void steer(int deltaTime) {
        int i = getTraction(deltaTime);
        // A damaged car gets twice the traction step.
        if (damage != 0) {
            i <<= 1;
        }

        int dx = lateralSpeed * i;

        // Undamaged and going straight or stopped: slideY closes half its gap to slideX each call.
        // Example: slideX 10 and slideY 4 give 7, and steerOffset moves by the same 3.
        if (damage == 0 && (dx == 0 || speed == 0)) {
            int dx2 = slideX - slideY;
            slideY += dx2 >> 1;
            GameScreen.steerOffset += dx2 >> 1;

            holdTime = 0L;
            return;
        }
        GameScreen.selectCell(
                GameScreen.checkCondition(
                        Handling.steerScale * GameScreen.mulFixed(speed, GameScreen.frameDelta)) / i);

        if (0 <= limitSteps && (dx == 0 || finished)) {
            checkpoint = Tuning.checkpointValue;
        }
        // A damaged car slides with the curve sum of its segment. The sign picks which side, and
        // the two branches mirror each other.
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
                    // The bound comes from the next segment. Passing it sets blocked and pulls
                    // slideY back by half a step, no further than the bound.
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
            if (speed < low) {
                int steerBase = Handling.STEER_BASE;
            }
            int limit;
            // Between 120 and 300 km/h the limit falls linearly from STEER_BASE to STEER_BASE -
            // STEER_SLOPE.
            if (speed > high) {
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
        // The interval is added rather than assigned, so overshoot carries into the next period.
        // maxSpeed must be nonzero. Example: speed 50 and maxSpeed 200 give 25 percent, which is
        // band 0.
        if (eventTimer <= 0) {
            int i = (speed * 100) / maxSpeed;
            int j = -1;
            if (GameScreen.subMode == 28) {
                eventTimer += GameScreen.toSeconds(80);
                randomB = GameScreen.randomRange(0, 2);
                randomA = GameScreen.randomRange(0, 2);
            } else if (edgeState != 0 && phase != 0 && boostLevel == 0 && speed > 0) {
                eventTimer += GameScreen.toSeconds(80);
                randomB = GameScreen.randomRange(0, 2);
                randomA = GameScreen.randomRange(0, 2);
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
                randomB = GameScreen.randomRange(-1, 2);
            } else {
                // The timer is not re-armed here, so this check runs again on the next call.
                randomB = 0;
                randomA = 0;
            }
        }
    }

    void advance(int deltaTime, boolean gameActive) {
        int prevBump;
        // Snapshot of last frame's position and speed, taken before anything below changes them.
        lastLateral = lateral;
        lastSegmentOffset = lane;
        lastSegment = segment;
        lastLap = lap;
        prevSpeed = speed;
        int maxRate = getMaxSpeed();
        int rate = getTargetSpeed();
        if (mode == 1 || mode == 3) {
            if (dead2 && this.recoverTime < Tuning.recoverLimit) {
                targetSpeed = 0;
                speed = 0;
            }
            maxRate = (maxRate * brakeChance) / 100;
        }

        if ((GameScreen.iconPositions[segment] != 0) && ((((mode == 0) && (this.damage == 0)) && (((GameScreen.iconPositions[segment] > 0) && (this.lateralSpeed < 0)) ||
                ((GameScreen.iconPositions[segment] < 0) && (this.lateralSpeed > 0)))) || (
                ((this.mode == 1) || (this.mode == 2)) || (this.mode == 3))) && (speed >= Handling.minSpeed)) {
            // Sheds speed / 800 per call. Example: 8000 becomes 8000 - (80 >> 3) = 7990, floored
            // at Handling.minSpeed.
            targetSpeed = (speed - ((speed / 100) >> 3));
            if (targetSpeed < Handling.minSpeed) {
                targetSpeed = Handling.minSpeed;
            }
        }
        // A target of zero means coasting: the loss is halved when undamaged, and phase 1 holds
        // speed unchanged.
        if (targetSpeed == 0) {
            if (this.damage != 0) {
                crashTimer = -MathUtil.scaleFixed((maxRate * deltaTime));
            } else {
                crashTimer = -(MathUtil.scaleFixed((maxRate * deltaTime)) >> 1);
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
            // Braking strength: mode 1 brakes 8 times the rate; a player steering against the
            // segment's icon sign brakes 1.75 times; an undamaged car on an icon segment otherwise
            // brakes 1 times; any other car brakes 0.75 times. The result never drops below the
            // target.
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
            // Distance covered this frame, reused below as the forward step and the boost scale.
            dragForce = MathUtil.mulFixed(effectiveSpeed, deltaTime) / (10 * MathUtil.fixedOne / 1024);
            int dx = MathUtil.mulFixed(MathUtil.sideFactor(angle), dragForce);
            // A damaged car slides at a fixed 15 km/h sideways, or 5 km/h while slideX is ±2, the
            // value steer() sets when no key counters the curve.
            if ((damage != 0) && (slideX != 0)) {
                int sideStep = MathUtil.mulFixed(GameScreen.toKmh(15), deltaTime) / (10 * MathUtil.fixedOne / 1024);
                if ((slideX == 2) || (slideX == -2)) {
                    sideStep = MathUtil.mulFixed(GameScreen.toKmh(5), deltaTime)
                            / (10 * MathUtil.fixedOne / 1024);
                }

                dx = (slideX > 0) ? sideStep : -sideStep;
            }

            // Sideways motion pauses while animState is positive, and for the player while dead2.
            if (((animState <= 0) && ((this != GameScreen.player) || (!dead2)))) {
                lateral += dx;
            }
            int dy = MathUtil.scaleFixed(MathUtil.wrapAngle(angle < 0 ? angle + MathUtil.fullTurn : angle) * dragForce);
            if (damage != 0) {
                dy = dragForce;
            }
            dragForce = dy;
            prevBump = GameScreen.bumpTable[segment];
            moveAlong(dragForce);
            lifeTime = GameScreen.bumpTable[segment];
            // debugOn is one-shot: the first car to see it clears it and arms the pit timers from
            // pitMode.
            if (debugOn) {
                debugOn = false;
                pitRate = 0;
                int scaled = GameLoader.scaleTimer(effectiveSpeed);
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
                totalProgress += GameScreen.scoreStep - dragForce / 200;
                switch (pitMode) {
                    case 1:
                        if (GameScreen.bonusA == 0) {
                            RaceScreen.startFade(0);
                        }


                        GameScreen.bonusA += GameScreen.scoreStep;
                        GameScreen.bonusC += GameScreen.scoreStep;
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

                // Counts down by progress in units of 83. On reaching zero the shared bonus and
                // progress state is reset.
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
            int dx2 = MathUtil.mulFixed(MathUtil.sideFactor(angle), dragForce);
            int dy2 = MathUtil.scaleFixed(MathUtil.wrapAngle(angle < 0 ? angle + MathUtil.fullTurn : angle) * dragForce);
            if (mode != 3) {
                lateral += dx2;
            }
            prevBump = GameScreen.bumpTable[segment];
            moveAlong(dy2);
            lifeTime = GameScreen.bumpTable[segment];
        }

        if (boostTicks > 0) {
            boostTimer += GameScreen.scoreStep - dragForce / 200;

            if (boostPhase == 0) {
                if (mode == 0) {
                    if (GameScreen.bonusA == 0) {
                        RaceScreen.startFade(0);
                    }

                    GameScreen.bonusA += GameScreen.scoreStep;
                    GameScreen.bonusB = GameScreen.bonusA;
                    GameScreen.bonusC += GameScreen.scoreStep;
                }
                if (boostTicks > boostDuration / 2) {
                    // Left to right, the division by 400 happens before the doubling. With dirty
                    // set, the rise is doubled once three quarters or fewer of the ticks remain,
                    // and the fall in the last quarter. Example: duration 20 rises at ticks 20..11
                    // (doubled at 15..11), falls at 10..2 (doubled at 5..2), and tick 1 sets zero.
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

            // Remaining ticks come from elapsed time in units of 83, so with a large dragForce
            // boostTimer grows more slowly and the boost lasts longer.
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
        // airborne is true only on the frame the car lands, since it is cleared here every call.
        airborne = false;
        // Jumps and the in-air update run only while no boost or daze timer is active. prevBump
        // and lifeTime are the bump heights before and after this frame's move.
        if (boostLevel == 0) {
            // a drop in the road at speed launches the car
            if ((prevBump - lifeTime) > GameScreen.scaleTimer2(4) && dragForce > 0) {
                if (mode == 0) {
                    // Only the player (mode 0) recomputes the launch speed. Other modes launch
                    // with whatever boostLeft already holds.
                    boostLeft = (GameScreen.sideFactor(prevBump) * this.dragForce / deltaTime);
                }

                boostLevel = GameScreen.selectCell(GameScreen.selectCell(boostLeft) * deltaTime);
                boostLevel -= GameScreen.selectCell(GameScreen.sideFactor(lifeTime) * lane);
                bestScore = boostLevel;
                hitCount = segment;
                nitro = lane;
            }

        } else if ((boostTicks <= 0) && (dazeTimer <= 0)) {
            boostLevel += GameScreen.selectCell(GameScreen.selectCell(boostLeft) * deltaTime);
            boostLevel -= GameScreen.selectCell(GameScreen.sideFactor(lifeTime) * dragForce);
            if (boostLevel > bestScore) {
                bestScore = boostLevel;
            }

            // Constant downward pull each frame while in the air.
            boostLeft -= deltaTime * 2200;


            // Landing. A hard landing bounces back with a third of the downward speed, but only
            // while dead2 and moving, or onto ground where lifeTime is 0. Otherwise vertical
            // motion stops.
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


        // Runs last, so the edge penalties apply to next frame's speed calculations.
        updateEdgeState();
    }

    void updateEdgeState() {
        edgeStatePrev = edgeState;
        this.edgeState = 0;
        // bounds must hold entries at 5 - laneIndex and 5 + laneIndex.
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
        // Checked after the left side, so when both edges are past their bounds the right side
        // sets edgeSide.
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

    /**
     * Checked in priority order, so a frozen player always wins over the cursor test.
     */
    void chooseBehaviour() {
        int limit3 = (CityMapUtil.getStat(3, 5) << StageManager.tileShift);
        int limit4 = (CityMapUtil.getStat(4, 5) << StageManager.tileShift);
        int limit5 = (CityMapUtil.getStat(5, 5) << StageManager.tileShift);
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
        int finishPercent = CityMapUtil.getPercent(5);
        int fadePercent = CityMapUtil.getPercent(6);
        // Percent of the view range still left before the finish mark. range and fadePercent must
        // be nonzero.
        int remaining = (GameScreen.setScrollWindow(((range * finishPercent) / 100 - (GameScreen.bgPos - Hud.viewMinY))) * 100) / range;
        if (remaining < fadePercent) {
            GameScreen.introFlag = (GameScreen.checkCondition(1) - GameScreen.checkCondition(remaining) / fadePercent);
            configureLevel(6);
            GameScreen.selectCell(GameScreen.introFlag * CityMapUtil.getStat(7, 9));
        }
    }

    /**
     * Counts whole laps and never wraps, unlike gapTo.
     */
    int distanceTo(Car actor) {
        return combinedDistance(lap, segment, lane, actor.lap, actor.segment,
                actor.lane);
    }

    int gapTo(Car actor) {
        return wrappedDelta(segment, lane, actor.segment, actor.lane);
    }

    /**
     * The shift binds after the additions, so the whole lap-and-segment sum is scaled by 1024
     * before the lane difference is added. Example: wrapWidth 100, one lap ahead, three segments
     * behind gives (100 - 3) << 10 = 99328, plus the lane difference.
     */
    static int combinedDistance(int lap, int segment, int lane, int otherLap, int otherSegment, int otherLane) {
        return (((lap - otherLap) * GameScreen.wrapWidth) + (segment - otherSegment) << 10) + lane - otherLane;
    }

    /**
     * Ignores laps, unlike combinedDistance. Example: wrapWidth 100, seg1 95, seg2 5 gives a delta
     * of 90, which becomes -10, so the result is -10240 plus the lane difference.
     */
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

    /**
     * Searches one half of the slots: slot i >> 1 and below when start is set, above it otherwise.
     * A slot fits when it is at least the cell type and below slotCount minus the cell's solid
     * count. Returns -1 when no slot in that half fits.
     */
    static int findFreeSlot(boolean start, int count, int cell) {
        byte i = GameScreen.slotCount;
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
            // nearCount drops for every slot in the half, whether it fits or not, so count = 2
            // skips the first slot of the half.
            nearCount--;
            if (nearCount > 0) {
                continue;
            }
            if ((m > j - 1) && (m < i - k)) {
                return m;
            }
        }
        // Second pass drops the skip count and takes the first slot that fits, so a large count
        // never loses a fitting slot.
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

    /**
     * Returns the per-millisecond speed change that advance() uses. Example: steps 120 and 200,
     * divisor 40, penalty 10, bonus 0 gives 80 * 90 / 4000 = 1 after integer division.
     */
    int getTargetSpeed() {
        int penalty = 0;
        if (edgeState != 0) {
            switch (GameLoader.qcTable(edgeSide, segment, 3)) {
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
            bonus = CityMapUtil.getStat(3, 9);
        } else if (phase == 4) {
            bonus = CityMapUtil.getStat(4, 9);
        } else if (phase == 5) {
            bonus = CityMapUtil.getStat(5, 9);
        } else if (phase == 6) {
            bonus = GameScreen.selectCell(GameScreen.introFlag * CityMapUtil.getStat(7, 9));
        }
        int extra = 0;
        // Gears 0 and 1 both measure from zero.
        int prevStep = (gear <= 1) ? 0 : speedSteps[(gear - 1)];
        int rate = ((speedSteps[gear] - prevStep) * (100 - penalty + bonus))
                / (stepDivisors[gear] * 100);
        if ((mode == 1) && (phase >= 3)) {
            if (GameScreen.gameModeJ == 1) {
                rate += (rate >> 2);
            } else {
                // Multiplies the rate by actors.length - carId, so the last actor gets no gain.
                rate += (rate * (GameScreen.actors.length - carId - 1));
            }
        }

        return rate;
    }

    int getMaxSpeed() {
        int penalty = 0;
        if (edgeState != 0) {
            switch (GameLoader.qcTable(edgeSide, segment, 3)) {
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
        int bump = MathUtil.bumpFactor(GameScreen.bumpTable[segment]);
        // The percent cut applies before the bump gain, each with integer division. Example: 1000,
        // penalty 20, bump 2 gives 800, then 864.
        return (baseSpeed * (100 - penalty) / 100 * (100 + (bump << 2)) / 100);
    }

    /**
     * Zero while phase is 0 or below.
     */
    int getStepLimit() {
        int step = speedSteps[gear];
        return phase > 0 ? step : 0;
    }

    int getTraction(int deltaTime) {
        int penalty = 0;
        if (edgeState != 0) {
            switch (GameLoader.qcTable(edgeSide, segment, 3)) {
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

        // Edge penalty is 5 percent unless the side's table entry is 2. Doubling before the
        // multiply and halving after leaves the scale unchanged.
        return GameScreen.mulFixed(
                baseTraction * (100 - penalty) / 100 << 1,
                deltaTime) >> 1;
    }

    /**
     * The track edge moves inward by iconFrame for each unit of the segment's cell type, and the
     * right edge does the same for the solid count.
     */
    final int getLeftBound() {
        int cellType = RaceScreen.getCellType(segment);
        return (-GameScreen.halfWidth + (cellType * GameScreen.iconFrame));
    }

    final int getRightBound() {
        int cellSolid = RaceScreen.getCellSolid(segment);
        return (GameScreen.halfWidth - (cellSolid * GameScreen.iconFrame));
    }
}
