/**
 * A car on the track: lengthwise position as segment plus offset, position across the road in
 * lateral, and contact with other cars, road edges, objects and pickups. The static fields are
 * shared by all cars.
 */
class Car {
    int kind;
    boolean active;
    int graceTimer;
    int status;
    boolean reversed;
    boolean bonusMode;
    int bonusScore;
    /**
     * Shared by every car; any car's solid contact or crash with a kind 0 car resets it.
     */
    static int contactTimer;
    boolean boosting = false;
    int[] bounds;
    int crashState;
    int speed;
    int verticalSpeed;
    int driftX;
    int driftY;
    int driftTimer;
    int inputState;
    int segment;
    int prevSegment;
    int lateral;
    int prevLateral;
    int offset;
    int prevOffset;
    int height;
    int jumpHeight;
    int layer;
    boolean retired;
    int flashTimer;
    int bumpTimer;
    int side;
    /**
     * Shared by every car; it is set only while the colliding car's inputState is non-zero.
     */
    static boolean wallHit;
    // Pairs of bump flags {for the other car, for this car}, picked by side and steering key.
    static final int[][] BUMP_FLAGS = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    public static boolean rampLock = false;
    public int rampDirection = 0;
    public int rampState;
    public int savedRampState;
    public int rampFrames;
    public int rampPhase;
    public boolean rampActive = false;
    int tileFlag = 0;
    int tileCount;
    int lastTile;
    int airFlag;
    public static boolean specialTileHit = false;
    public static int lastCrashForce;

    /**
     * Checks contact with another car. With probe set only reports whether the cars touch;
     * otherwise also pushes them apart and applies the bumps.
     */
    boolean collide(Car other, boolean probe) {
        // Kind 0 cars stay collidable even when retired; every other car must be active and not
        // retired. The other car qualifies when it is active and not retired, or whenever its kind
        // is 0, even if inactive.
        if (active && (!retired || kind == 0)) {
            if (this != other && (other.active && !other.retired || other.kind == 0)) {
                // Cars more than 100 height units apart never touch, in probe mode too.
                if (Math.abs(height - other.height) > 100) {
                    return false;
                }
                // side picks which neighbour of bounds[5] is the left extent and which the right,
                // so changing its sign swaps them. bounds[11] is the car's length.
                int leftExtent = bounds[5 + side];
                int rightExtent = bounds[5 - side];
                int length = bounds[11];
                int otherLeft = other.bounds[5 + side];
                int otherRight = other.bounds[5 - side];
                int otherLength = other.bounds[11];
                int otherLateral = other.lateral;
                int gap = distance(segment, offset, other.segment, other.offset);
                int prevGap = distance(prevSegment, prevOffset, other.prevSegment, other.prevOffset);
                // In probe mode the other car counts only within a window of 3072. Cars running
                // the same way need gap in [-3072, 0]; cars running opposite ways need gap in [0,
                // 3072]. Anything else reports no contact before any overlap test.
                if (probe && ((gap > 0 || gap < -3072) && reversed == other.reversed || (gap < 0 || gap > 3072) && reversed != other.reversed)) {
                    return false;
                }
                // After the range check the probe gap moves by one span of 3072 to the opposite
                // sign, so a same-direction gap of -100 becomes 2972. prevGap is not shifted, so
                // the tests below compare a shifted gap with an unshifted prevGap.
                if (probe && (gap < 0 && reversed == other.reversed || gap > 0 && reversed != other.reversed)) {
                    if (gap < 0) {
                        gap += 3072;
                    } else {
                        gap -= 3072;
                    }
                }
                int speedDiff = Math.abs(other.speed - speed);
                // A prevGap already inside otherLength means the cars overlapped lengthwise in the
                // previous step too, so the contact is resolved sideways rather than by pushing
                // back. If this holds but canTouch fails, nothing returns here and the prevGap <=
                // 0 tests further down still run.
                if (prevGap >= 0 && prevGap - otherLength < 0 && gap - otherLength < 0) {
                    // side by side
                    if (canTouch(other)) {
                        if (!probe) {
                            if (prevLateral < other.prevLateral) {
                                // This sets this car's right edge against the other's left edge:
                                // otherLateral 500, otherLeft 40 and rightExtent 30 give 430.
                                lateral = otherLateral - otherLeft - rightExtent;
                                if ((other.kind == 0 || other.kind == 1) && (kind == 1 || kind == 3)) {
                                    if (other.crashState <= 5 && !other.boosting) {
                                        // BUMP_FLAGS rows 0 to 3 serve kind 3 and rows 4 to 7
                                        // serve kind 1. A left-side contact uses rows 2/3 or 6/7,
                                        // a right-side contact rows 0/1 or 4/5. Holding the
                                        // steering key moves to the odd row of the pair.
                                        int index = kind == 1 ? 6 : 2;
                                        if (TrackUtil.isKeyDown(Game.steerLeftKey)) {
                                            index++;
                                        }
                                        other.bump(this, BUMP_FLAGS[index][0], speedDiff, true);
                                        bump(other, BUMP_FLAGS[index][1], speedDiff, true);
                                        if (TrackUtil.isKeyDown(Game.steerLeftKey) && !retired) {
                                            Game.player.flashTimer = Timing.flashDuration;
                                        }
                                    } else {
                                        // This is reached when the other car is boosting or its
                                        // crashState is above 5. Because of the argument order,
                                        // this car takes the 16 bump from the other.
                                        crash(other, this, speedDiff);
                                    }
                                }
                            } else {
                                // The same placement on the other side: otherLateral 500,
                                // otherRight 40 and leftExtent 30 give 570.
                                lateral = otherLateral + otherRight + leftExtent;
                                if ((other.kind == 0 || other.kind == 1) && (kind == 1 || kind == 3)) {
                                    if (other.crashState <= 5 && !other.boosting) {
                                        int index = kind == 1 ? 4 : 0;
                                        if (TrackUtil.isKeyDown(Game.steerRightKey)) {
                                            index++;
                                        }
                                        other.bump(this, BUMP_FLAGS[index][0], speedDiff, true);
                                        bump(other, BUMP_FLAGS[index][1], speedDiff, true);
                                        if (TrackUtil.isKeyDown(Game.steerRightKey) && !retired) {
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
                } else if (prevGap >= 0 && gap - otherLength > -3072 && gap - otherLength < 0 && canTouch(other)) {
                    // running into the other car from behind
                    if (!probe) {
                        // This is true only when the two cars run in opposite directions. Both are
                        // then bumped with the sum of their speeds, and the method returns without
                        // pushing back.
                        if (reversed == !other.reversed) {
                            int combined = other.speed + speed;
                            if (kind == 2) {
                                // On this head-on hit a kind 2 car loses half its speed and takes
                                // the same 32 bump as the other car. Other kinds take only bump 1.
                                speed >>= 1;
                                if (other.crashState <= 5 && !other.boosting) {
                                    // Sound 1119 is suppressed while opponent1 is active and not
                                    // retired, or while opponent2 is active with status 1.
                                    if ((!Game.opponent1.active || Game.opponent1.retired) && (!Game.opponent2.active || Game.opponent2.status != 1)) {
                                        Util.playSound(1119);
                                    }
                                    other.bump(this, 32, combined, true);
                                } else {
                                    Util.stopSounds();
                                    Util.playSound(1128);
                                }
                                bump(other, 32, combined, true);
                            } else {
                                other.bump(this, 32, combined, true);
                                bump(other, 1, combined, true);
                            }
                            return true;
                        }
                        // Backs the car off by the lengthwise overlap: otherLength 200 and gap 150
                        // pass 50.
                        pushBack(otherLength - gap);
                        // speedDiff is an absolute value, so this step never lowers speed: a car
                        // at 80 hitting one at 120 gains 20.
                        speed += speedDiff >> 1;
                        if (other.crashState <= 5 && !other.boosting) {
                            other.bump(this, 1, speedDiff, true);
                            // slowDown is skipped only in game mode 3 when both cars are kind 1.
                            if (Game.gameMode != 3 || other.kind != kind || kind != 1) {
                                slowDown();
                            }
                            // While graceTimer is positive, or for kinds other than 1 and 3, the
                            // car gets the lighter bump 8 instead of 16.
                            if (graceTimer <= 0 && (kind == 1 || kind == 3)) {
                                if (other.kind == 0) {
                                    Util.stopSounds();
                                    Util.showCrash(this, 16);
                                }
                                bump(other, 16, speedDiff, true);
                            } else {
                                bump(other, 8, speedDiff, true);
                            }
                        } else {
                            // A crash ends any grace period still running.
                            graceTimer = 0;
                            crash(other, this, speedDiff);
                        }
                    }
                    return true;
                }
                // These tests mirror the ones above for prevGap <= 0, measured against this car's
                // own length. A prevGap of exactly 0 can satisfy both groups; the first group that
                // returns wins.
                if (prevGap <= 0 && prevGap > -length && gap > -length) {
                    // side by side
                    if (canTouch(other)) {
                        if (!probe) {
                            if (prevLateral < other.prevLateral) {
                                lateral = otherLateral - otherLeft - rightExtent;
                                if ((other.kind == 0 || other.kind == 1) && (kind == 1 || kind == 3)) {
                                    if (other.crashState <= 5 && !other.boosting) {
                                        int index = kind == 1 ? 6 : 2;
                                        if (TrackUtil.isKeyDown(Game.steerLeftKey)) {
                                            index++;
                                        }
                                        other.bump(this, BUMP_FLAGS[index][0], speedDiff, true);
                                        bump(other, BUMP_FLAGS[index][1], speedDiff, true);
                                        if (TrackUtil.isKeyDown(Game.steerLeftKey) && !retired) {
                                            Game.player.flashTimer = Timing.flashDuration;
                                        }
                                    } else {
                                        crash(other, this, speedDiff);
                                    }
                                }
                            } else {
                                lateral = otherLateral + otherRight + leftExtent;
                                if ((other.kind == 0 || other.kind == 1) && (kind == 1 || kind == 3)) {
                                    if (other.crashState <= 5 && !other.boosting) {
                                        int index = kind == 1 ? 4 : 0;
                                        if (TrackUtil.isKeyDown(Game.steerRightKey)) {
                                            index++;
                                        }
                                        other.bump(this, BUMP_FLAGS[index][0], speedDiff, true);
                                        bump(other, BUMP_FLAGS[index][1], speedDiff, true);
                                        if (TrackUtil.isKeyDown(Game.steerRightKey) && !retired) {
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
                } else if (prevGap <= 0 && gap < 3072 && gap > -length && canTouch(other)) {
                    // the other car runs into this one from behind
                    if (!probe) {
                        if (other.crashState <= 5 && !other.boosting) {
                            // The overlap comes with the opposite sign to the push from behind:
                            // gap -150 and length 200 pass -50.
                            pushBack(-gap - length);
                            other.bump(this, 8, speedDiff, true);
                            bump(other, 1, speedDiff, true);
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
     * Records the force and bumps second by first with flag 16. When first is kind 0, the shared
     * contactTimer is reset; the crash display also needs second not to be kind 2.
     */
    void crash(Car first, Car second, int force) {
        lastCrashForce = force;
        if (first.kind == 0 && second.kind != 2) {
            Util.stopSounds();
            Util.showCrash(second, 16);
        }
        if (first.kind == 0) {
            contactTimer = 0;
        }
        second.bump(first, 16, force, true);
    }

    /** Keeps the car inside the road and handles the objects and pickups of the current row. */
    void checkTrack() {
        // In demo mode kind 1 and 2 cars skip all track handling, including the computer pass.
        if (Game.demoMode && (kind == 1 || kind == 2)) {
            return;
        }
        int leftExtent = bounds[5 + side];
        int rightExtent = bounds[5 - side];
        int leftEdge = lateral - leftExtent;
        int rightEdge = lateral + rightExtent;
        int leftInset = TrackUtil.leftInset(segment);
        int leftShoulder = TrackUtil.leftShoulder(segment);
        int rightInset = TrackUtil.rightInset(segment);
        int rightShoulder = TrackUtil.rightShoulder(segment);
        if (kind == 0) {
            // Each inset lane narrows the band and each shoulder unit widens it by half a lane.
            // With halfRoadWidth 1000, laneWidth 200, leftInset 1 and leftShoulder 1, leftLimit is
            // -1000 + 200 - 100 = -900.
            int leftLimit = -Game.halfRoadWidth + leftInset * Game.laneWidth - (leftShoulder * Game.laneWidth >> 1);
            int rightLimit = Game.halfRoadWidth - rightInset * Game.laneWidth + (rightShoulder * Game.laneWidth >> 1);
            // The limit applies to the car's edge, so lateral is clamped to the limit plus the
            // extent.
            if (lateral < leftLimit + leftExtent) {
                if (inputState != 0) {
                    wallHit = true;
                }
                lateral = leftLimit + leftExtent;
                if (Game.demoMode) {
                    // Demo mode pushes the car one more extent inside the limit.
                    lateral += leftExtent;
                }
                // Only a grounded car against a side without shoulder takes the wall bump and
                // speed loss. Otherwise a drift whose timer has run out is cancelled.
                if (leftShoulder == 0 && height == 0) {
                    bump(null, 128, speed, false);
                    bumpTimer = Timing.bumpDuration;
                    if (speed > Game.toSpeed(10)) {
                        speed -= Game.toSpeed(10);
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
                if (Game.demoMode) {
                    lateral -= rightExtent;
                }
                if (rightShoulder == 0 && height == 0) {
                    bump(null, 256, speed, false);
                    bumpTimer = Timing.bumpDuration;
                    if (speed >= Game.toSpeed(10)) {
                        speed -= Game.toSpeed(10);
                    }
                } else if (driftTimer == 0) {
                    driftX = 0;
                    driftY = 0;
                }
            }
            // Objects and pickups of a row are handled once, on the step the car enters a new
            // segment. Staying in the same segment never retriggers them.
            if (prevSegment != segment) {
                int missedRings = 0;
                int rings = 0;
                for (int column = 0; column < Game.cellsPerRow; column++) {
                    int cell = segment * Game.cellsPerRow + column;
                    int cellValue = Game.trackCells[cell];
                    if (Util.cellKind(cellValue) == 3) {
                        int objectIndex = Util.cellIndex(cellValue);
                        if (Game.objectShapes[objectIndex] != null) {
                            // Bits 17 and 18 of the cell value flag a mirrored object.
                            boolean mirrored = (cellValue >> 17 & 3) != 0;
                            int cellShift = Hud.cellOffset(cell);
                            // Each part takes five ints in objectShapes: start at 0, end at 1,
                            // type at 3.
                            for (int part = 0; part < Game.objectShapes[objectIndex].length / 5; part++) {
                                int partStart;
                                int partEnd;
                                if (mirrored) {
                                    // Mirroring negates and swaps start and end so partStart stays
                                    // below partEnd. It also measures from the left edge shifted
                                    // by leftInset lanes, not the right edge shifted by
                                    // rightInset. For example, start 10, end 50, cellShift 0,
                                    // halfRoadWidth 1000 and leftInset 0 give -1050 to -1010.
                                    partStart = -Game.objectShapes[objectIndex][1 + part * 5] - cellShift - Game.halfRoadWidth + leftInset * Game.laneWidth;
                                    partEnd = -Game.objectShapes[objectIndex][0 + part * 5] - cellShift - Game.halfRoadWidth + leftInset * Game.laneWidth;
                                } else {
                                    partStart = Game.objectShapes[objectIndex][0 + part * 5] + cellShift + Game.halfRoadWidth - rightInset * Game.laneWidth;
                                    partEnd = Game.objectShapes[objectIndex][1 + part * 5] + cellShift + Game.halfRoadWidth - rightInset * Game.laneWidth;
                                }
                                hitObject(objectIndex, cell, segment, part, leftEdge, rightEdge, partStart, partEnd, true);
                            }
                        }
                    } else if (Util.cellKind(cellValue) == 1 && !Game.demoMode) {
                        int pickupIndex = Util.cellIndex(cellValue);
                        // A pickup takes seven ints: type at 0, shape at 1, amount at 2, layer at
                        // 3, offset at 5, state at 6.
                        int pickupType = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 0];
                        int amount = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 2];
                        int pickupLayer = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 3];
                        int pickupOffset = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 5];
                        int pickupState = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 6];
                        int shape = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 1];
                        int base = pickupOffset + Game.halfRoadWidth - rightInset * Game.laneWidth;
                        int pickupStart = Game.objectShapes[shape][0] + base;
                        int pickupEnd = Game.objectShapes[shape][1] + base;
                        // Layer -1 matches every layer. Only pickups in state 0 react, and
                        // collected ones are set to 2.
                        if ((pickupLayer == layer || pickupLayer == -1) && pickupState == 0) {
                            if (pickupType == 6) {
                                hitObject(shape, cell, segment, 0, leftEdge, rightEdge, pickupStart, pickupEnd, true);
                            } else if (pickupType == 0 && Game.gameMode != 7 || Game.gameMode == 7 && !Game.collectFlag) {
                                Game.bigPickup = false;
                                // An amount of -1 in the data selects the default for the type.
                                if (amount == -1) {
                                    amount = 25;
                                }
                                if (leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                    collect(pickupType);
                                    Hud.addScore(amount * Scores.pickup);
                                    if (bonusMode) {
                                        bonusScore += 1000;
                                        Hud.showMessage(Util.replace(Game.text(1221), "%s0", "1"), 39, 119);
                                    } else {
                                        Hud.showMessage(Game.text(1135), 39, 118);
                                    }
                                    Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 6] = 2;
                                    onPickup();
                                }
                            } else if (pickupType == 12 && Game.gameMode != 7 || Game.gameMode == 7 && !Game.collectFlag) {
                                Game.bigPickup = true;
                                if (amount == -1) {
                                    amount = 50;
                                }
                                if (leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                    collect(pickupType);
                                    Hud.addScore(amount * Scores.pickup);
                                    if (bonusMode) {
                                        bonusScore += 2000;
                                        Hud.showMessage(Util.replace(Game.text(1221), "%s0", "2"), 39, 119);
                                    } else {
                                        Hud.showMessage(Game.text(1135), 39, 118);
                                    }
                                    Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 6] = 2;
                                    onPickup();
                                }
                            } else if (pickupType == 11) {
                                if (amount == -1) {
                                    amount = 100;
                                }
                                if (leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                    // Coins are added only while inputState is non-zero; otherwise
                                    // only effect 9 can play.
                                    if (inputState != 0) {
                                        if (!Achievements.isUnlocked(8)) {
                                            Game.playEffect(8);
                                        }
                                        Game.coins += amount;
                                        Game.showPopup("+ " + amount, 39, 119, 1);
                                    } else if (!Achievements.isUnlocked(9)) {
                                        Game.playEffect(9);
                                    }
                                }
                            } else if (pickupType == 1) {
                                if (amount == -1) {
                                    amount = 400;
                                }
                                if (leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                    collect(pickupType);
                                    Hud.addPoints(amount, false);
                                    Game.totalScore += amount;
                                    Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 6] = 2;
                                    onPickup();
                                }
                            } else if (pickupType == 9) {
                                if (amount == -1) {
                                    amount = 1;
                                }
                                // Every ring of the row is counted, touched or not, for the bonus
                                // below.
                                rings++;
                                // Only a grounded car touches a ring.
                                if (height == 0 && leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                    if (inputState != 0) {
                                        wallHit = true;
                                    }
                                    Game.airCombo = 0;
                                    if (Game.gameMode == 10) {
                                        speed >>= 1;
                                    }
                                    Util.vibrate(500, 1, 0, 3);
                                    if (kind == 0) {
                                        Game.playEffect(15);
                                    }
                                    if (Game.gameMode == 10) {
                                        // In game mode 10 each ring adds amount * 1000 to
                                        // raceTime, so an amount of 1 adds 1000; other modes add
                                        // lives instead.
                                        Game.raceTime += amount * 1000;
                                        Hud.showMessage("+ " + Util.formatTime(amount * 1000, 2), 39,
                                                122);
                                        Hud.showClock(0, 1000);
                                    } else {
                                        Game.extraLives += amount;
                                    }
                                    Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 6] = 2;
                                } else {
                                    missedRings++;
                                }
                            } else if (pickupType == 10 && leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                                collect(pickupType);
                                Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 6] = 2;
                                onPickup();
                            }
                        }
                    }
                }
                // bonus when every ring of the row was passed without touching one
                if (!Game.demoMode && rings > 0 && Game.gameMode == 10 && crashState != 1 && missedRings == rings) {
                    // Three untouched rings give 300.
                    int bonus = rings * 100;
                    Hud.addBonus(bonus, false);
                    Game.totalScore += bonus;
                }
            }
        } else if (kind == 1 || kind == 2) {
            checkTrackAi();
        }
    }

    void onPickup() {
        Game.playEffect(22);
    }

    /** Object and pickup handling of the current row for computer-driven cars. */
    void checkTrackAi() {
        // Guards direct calls; checkTrack delegates here only for kinds 1 and 2.
        if (kind != 1 && kind != 2) {
            return;
        }
        int leftExtent = bounds[5 + side];
        int rightExtent = bounds[5 - side];
        int leftEdge = lateral - leftExtent;
        int rightEdge = lateral + rightExtent;
        int leftInset = TrackUtil.leftInset(segment);
        int rightInset = TrackUtil.rightInset(segment);
        if (prevSegment != segment) {
            for (int column = 0; column < Game.cellsPerRow; column++) {
                int cell = segment * Game.cellsPerRow + column;
                int cellValue = Game.trackCells[segment * Game.cellsPerRow + column];
                if (Util.cellKind(cellValue) == 3) {
                    int objectIndex = Util.cellIndex(cellValue);
                    if (Game.objectShapes[objectIndex] != null) {
                        boolean mirrored = (cellValue >> 17 & 3) != 0;
                        int cellShift = Hud.cellOffset(cell);
                        for (int part = 0; part < Game.objectShapes[objectIndex].length / 5; part++) {
                            int partStart;
                            int partEnd;
                            if (mirrored) {
                                partStart = -Game.objectShapes[objectIndex][1 + part * 5] - cellShift - Game.halfRoadWidth + leftInset * Game.laneWidth;
                                partEnd = -Game.objectShapes[objectIndex][0 + part * 5] - cellShift - Game.halfRoadWidth + leftInset * Game.laneWidth;
                            } else {
                                partStart = Game.objectShapes[objectIndex][0 + part * 5] + cellShift + Game.halfRoadWidth - rightInset * Game.laneWidth;
                                partEnd = Game.objectShapes[objectIndex][1 + part * 5] + cellShift + Game.halfRoadWidth - rightInset * Game.laneWidth;
                            }
                            // Object 631 is the only one computer cars hit as solid with its own
                            // part. Every other object goes in as non-solid with part 0, so the
                            // type of the first part governs every span.
                            if (objectIndex == 631) {
                                hitObject(objectIndex, cell, segment, part, leftEdge, rightEdge, partStart, partEnd, true);
                                specialTileHit = true;
                            } else {
                                hitObject(objectIndex, cell, segment, 0, leftEdge, rightEdge, partStart, partEnd, false);
                            }
                        }
                    }
                } else if (Util.cellKind(cellValue) == 1 && Game.gameMode == 9 && !Game.demoMode) {
                    int pickupIndex = Util.cellIndex(cellValue);
                    int pickupType = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 0];
                    int pickupLayer = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 3];
                    int pickupOffset = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 5];
                    int pickupState = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 6];
                    int shape = Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 1];
                    int base = pickupOffset + Game.halfRoadWidth - leftInset * Game.laneWidth;
                    int pickupStart = Game.objectShapes[shape][0] + base;
                    int pickupEnd = Game.objectShapes[shape][1] + base;
                    if ((pickupLayer == layer || pickupLayer == -1) && pickupState == 0 && pickupType == 1 && leftEdge <= pickupEnd && rightEdge >= pickupStart) {
                        // State 3 marks a pickup taken by a computer car, a different value from
                        // the 2 set when the player collects. Either way the pickup no longer
                        // matches state 0.
                        Game.pickups[Game.worldIndex][Game.levelIndex][pickupIndex * 7 + 6] = 3;
                    }
                }
            }
        }
    }

    /** Reacts to the car overlapping one part of a track object. */
    final void hitObject(int shape, int cell, int row, int part, int leftEdge, int rightEdge, int start, int end, boolean solid) {
        // Both differences are non-negative exactly when the spans overlap, touching edges
        // included. A car from 100 to 160 against a part from 150 to 300 gives 200 and 10.
        int overlapLeft = end - leftEdge;
        int overlapRight = rightEdge - start;
        if (overlapLeft >= 0 && overlapRight >= 0) {
            // contactTimer is static, so one solid contact resets it for every car.
            if (solid && Tiles.solidTypes[Game.objectShapes[shape][3 + part * 5]]) {
                contactTimer = 0;
            }
            int leftExtent = bounds[5 + side];
            int rightExtent = bounds[5 - side];
            switch (Game.objectShapes[shape][3 + part * 5]) {
                case 0:
                    if (solid) {
                        // The car leaves on the side of the smaller overlap; the example above
                        // puts its right edge on start. prevLateral moves with it, so collide
                        // compares the pushed position.
                        if (overlapLeft < overlapRight) {
                            lateral = end + leftExtent;
                            prevLateral = lateral;
                            bump(null, 128, speed, false);
                            if (inputState != 0) {
                                wallHit = true;
                            }
                        } else {
                            lateral = start - rightExtent;
                            prevLateral = lateral;
                            bump(null, 256, speed, false);
                            if (inputState != 0) {
                                wallHit = true;
                            }
                        }
                        // Unlike type 9, a type 0 wall also costs toSpeed(10).
                        speed -= Game.toSpeed(10);
                    }
                    break;
                case 1:
                    Hud.activateObject(Game.objectData[shape], row);
                    break;
                case 3:
                    if (solid) {
                        Hud.applyObjectParam(Game.objectShapes[shape][4]);
                    }
                    break;
                case 4:
                    if (solid) {
                        Util.onHazard();
                        bump(null, 16, speed, true);
                    }
                    break;
                case 8:
                    if (solid) {
                        if (kind == 0) {
                            Game.playEffect(14);
                        }
                        switch (shape) {
                            default:
                                break;
                        }
                    }
                    // Type 8 objects are removed for any car, solid or not.
                    Hud.removeCell(cell);
                    break;
                case 9:
                    if (solid) {
                        if (overlapLeft < overlapRight) {
                            lateral = end + leftExtent;
                            prevLateral = lateral;
                            bump(null, 128, speed, false);
                            if (inputState != 0) {
                                wallHit = true;
                            }
                        } else {
                            lateral = start - rightExtent;
                            prevLateral = lateral;
                            bump(null, 256, speed, false);
                            if (inputState != 0) {
                                wallHit = true;
                            }
                        }
                    }
                    Hud.removeCell(cell);
                    break;
                case 11:
                    applyTileEffect(solid, 22);
                    break;
                case 12:
                    // ramp
                    if (solid) {
                        // Ramps launch only at 20 km/h or more. A slower solid contact still sets
                        // wallHit and stops here.
                        if (Util.toKmh(speed) >= 20) {
                            boolean mirrored = (Game.trackCells[cell] >> 17 & 3) != 0;
                            rampDirection = 0;
                            jumpHeight = height;
                            boolean repeat = false;
                            if (!mirrored) {
                                // A non-mirrored ramp entered with the left edge before start
                                // gives direction 1 and phase 2. Otherwise it gives direction 2,
                                // phase 1 and the ramp score.
                                if (leftEdge < start) {
                                    rampDirection = 1;
                                    // Entering the phase-2 way twice in a row counts as a repeat:
                                    // lock and phase are reset and tile effect 11 is applied.
                                    if (rampPhase == 2) {
                                        repeat = true;
                                    }
                                    rampPhase = 2;
                                } else {
                                    rampDirection = 2;
                                    rampPhase = 1;
                                    // rampLock is static, so once any car has scored a ramp, later
                                    // ramps score nothing until a repeat clears it.
                                    if (!rampLock) {
                                        Hud.addScore(Scores.ramp);
                                        if (!bonusMode) {
                                            Hud.showMessage(Game.text(1135), 39, 118);
                                        }
                                        Util.showHint(18);
                                    }
                                }
                            } else if (mirrored) {
                                if (rightEdge > end) {
                                    rampDirection = -1;
                                    if (rampPhase == 2) {
                                        repeat = true;
                                    }
                                    rampPhase = 2;
                                } else {
                                    rampDirection = -2;
                                    rampPhase = 1;
                                    if (!rampLock) {
                                        Hud.addScore(Scores.ramp);
                                        if (!bonusMode) {
                                            Hud.showMessage(Game.text(1135), 39, 118);
                                        }
                                        Util.showHint(18);
                                    }
                                }
                            }
                            // The effect plays on every launch except a first phase-2 entry; a
                            // repeat plays it a second time below.
                            if (rampPhase != 2 || repeat) {
                                if (Game.player.boosting) {
                                    TrackUtil.stopSound(28);
                                }
                                Game.playEffect(20);
                            }
                            rampLock = true;
                            if (repeat) {
                                rampLock = false;
                                rampPhase = 0;
                                applyTileEffect(solid, 11);
                                if (Game.player.boosting) {
                                    TrackUtil.stopSound(28);
                                }
                                Game.playEffect(20);
                            }
                        }
                        if (inputState != 0) {
                            wallHit = true;
                        }
                        break;
                    }
                    // On non-solid contact a kind 2 car moving upward only sets airFlag. Otherwise
                    // rampState becomes 14, whatever the speed.
                    if (kind == 2 && verticalSpeed < 0) {
                        airFlag = 1;
                        break;
                    }
                    rampDirection = 0;
                    rampState = 14;
                    break;
                case 13:
                    if (solid) {
                        lastTile = 13;
                        tileFlag = 1;
                        // Types 13 and 14 raise tileFlag and count hits; types 15 and 16 only
                        // record lastTile.
                        tileCount++;
                    }
                    break;
                case 14:
                    if (solid) {
                        lastTile = 14;
                        tileFlag = 1;
                        tileCount++;
                    }
                    break;
                case 15:
                    if (solid) {
                        lastTile = 15;
                    }
                    break;
                case 16:
                    if (solid) {
                        lastTile = 16;
                    }
                    break;
                case 18:
                    if (solid) {
                        if (Game.player.boosting) {
                            TrackUtil.stopSound(28);
                        }
                        Game.playEffect(20);
                        rampState = 16;
                        rampDirection = 0;
                        Hud.addScore(Scores.loop);
                        if (!bonusMode) {
                            Hud.showMessage(Game.text(1135), 39, 118);
                        }
                        Util.showHint(17);
                        if (inputState != 0) {
                            wallHit = true;
                        }
                    } else {
                        // The same airborne exception applies to the loop; it leaves
                        // savedRampState and rampFrames untouched.
                        if (kind == 2 && verticalSpeed < 0) {
                            airFlag = 1;
                            break;
                        }
                        rampState = 16;
                        rampDirection = 0;
                    }
                    // Every other loop contact saves the state and starts a count of 26 frames.
                    savedRampState = rampState;
                    rampFrames = 26;
                    rampActive = true;
                    break;
                default:
                    break;
            }
        }
    }
}
