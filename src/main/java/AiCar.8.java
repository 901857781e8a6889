/**
 * Holds one car's state and advances its motion each tick. updatePhysics first saves the previous
 * position and speed, then builds a coasting loss and an acceleration step from drag, road pitch,
 * roadside type and control mode. It moves speed toward targetSpeed, passes the forward step to
 * move, and runs the timed height pulses and the airborne launch and landing logic. Last it
 * recomputes crashState from the hitBox against the road edges, and the next call uses that value
 * for its roadside slowdown. Several static fields are shared by every instance, so one car's
 * update can change state that other cars read.
 */
final class AiCar {
    Shape frame;
    static Shape defaultImage;
    private static short[][] sharedTables = new short[12][];
    int kind;
    boolean active;
    int state;
    boolean alive;
    int[] hitBox;
    int dragRate;
    int maxSpeed;
    int[] pathX;
    int[] pathY;
    int heightIndex;
    int controlMode;
    int speed;
    int accel;
    private int hitPoints;
    int targetSpeed;
    private int baseY2;
    private int burstCount;
    private int lapBest;
    int aimAngle;
    private int cameraMode;
    int fireMode;
    int lane;
    private int lastRow;
    int xPos;
    private int prevXPos;
    int offsetX;
    private int prevSubX;
    int crouchState;
    private int baseRange;
    private int landingTime;
    private int airTime;
    int bodyIndex;
    private int bodyTimer;
    int baseY;
    private int forceRefresh;
    private int fadeTimer;
    private boolean fell;
    private int heatLimit;
    int crashState;
    int laneWidth;
    int boostTimer;
    boolean boosting;
    private int driftTimer = 0;
    private static int accumulator = 0;
    int bonusPoints;
    int finishOrder;
    private int cooldownA;
    static int frameTicks;
    private int drawFrame;
    int lane2;
    /**
     * Shared by all cars: bonusRight is a countdown in ticks that advanceTimer2 lowers, and
     * bonusLeft is the random value picked each time it expires.
     */
    private static int bonusLeft;
    private static int bonusRight;
    static int raceMode;
    private static int boostTimer2;
    int groundContact;
    private int soundTimer;
    private int aiChance;
    private int aiBrake;
    public static int difficultyScale;
    public static int globalScore = 0;
    private static int[][] fxTable = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    private static boolean debugView = false;
    public int mode = 0;
    public int brakeTimer = 0;
    private int brakeDuration = 0;
    private int accelBase = 0;
    public int hurtTimer = 0;
    private int colorIndex = 0;
    private int colorTimer = 0;
    private int colorLevel = 0;
    private int frameColor = 0;
    private int frameStep2 = 0;
    private int pulseBonus = 0;
    private boolean heavyBrake = false;

    /**
     * Acts only once the shared countdown reaches zero or below. Adding the interval instead of
     * assigning it keeps the overshoot: 5 left with ticks 8 gives -3, then +327 gives 324.
     */
    final void advanceTimer2(int ticks) {
        if ((bonusRight -= ticks) <= 0) {
            // Integer percentage of maxSpeed, so maxSpeed must be nonzero; speed 300 of 1000 gives
            // 30, which selects interval index 0.
            int speedPct = speed * 100 / maxSpeed;
            if (Engine.gameState == 27) {
                bonusRight += 327;
                bonusLeft = Engine.random(0, 2);
                Engine.random(0, 2);
                return;
            }
            if (crashState != 0 && controlMode != 0 && crouchState == 0 && speed > 0) {
                bonusRight += 327;
                bonusLeft = Engine.random(0, 2);
                Engine.random(0, 2);
                return;
            }
            // Below 11% of maxSpeed with controlMode under 3, bonusLeft is zeroed and the
            // countdown is not reloaded, so this branch runs again on the next call.
            if (speedPct > 10 || controlMode >= 3) {
                int bonusIndex;
                if (speedPct <= 40) {
                    bonusIndex = 0;
                } else if (speedPct <= 70) {
                    bonusIndex = 1;
                } else {
                    bonusIndex = 2;
                }
                // Control modes 3 and up always take the index-2 interval, whatever the speed.
                if (controlMode >= 3) {
                    bonusIndex = 2;
                }
                bonusRight += Game.soundIntervals[bonusIndex];
                bonusLeft = Engine.random(-1, 2);
                return;
            }
            bonusLeft = 0;
        }
    }

    private void updatePhysics(int dt) {
        // These snapshots must come before any change so that the values from the end of the
        // previous tick stay readable.
        prevXPos = xPos;
        prevSubX = offsetX;
        lastRow = lane;
        bodyTimer = bodyIndex;
        hitPoints = speed;
        AiCar car = this;
        int slowPct = 0;
        // crashState here is the value left by the edge check at the end of the previous call, so
        // the roadside slowdown lags one tick.
        if (car.crashState != 0) {
            switch (Game.roadsideType(car.laneWidth, car.lane, 3)) {
                case 0:
                    slowPct = 20;
                    break;
                case 1:
                    slowPct = 30;
                    break;
                case 2:
                    slowPct = 0;
                    break;
                default:
                    break;
            }
        }
        // Pitch is multiplied by 360 and shifted right 11 bits, so every 2048 of pitch becomes
        // 360. baseSpeed then drops by slowPct and gains 4% per unit: dragRate 1000, slowPct 20
        // and angleIndex 2 give 800, then 864.
        int angleIndex = Game.segmentPitch[car.lane] * 360 >> 11;
        int baseSpeed = car.dragRate * (100 - slowPct) / 100 * (100 + (angleIndex << 2)) / 100;
        AiCar car1 = this;
        int rivalPct = 0;
        if (car1.crashState != 0) {
            switch (Game.roadsideType(car1.laneWidth, car1.lane, 3)) {
                case 0:
                    rivalPct = 10;
                    break;
                case 1:
                    rivalPct = 20;
                    break;
                case 2:
                    rivalPct = 0;
                    break;
                default:
                    break;
            }
        }
        int bonusPct = 0;
        // Modes 3 to 6 add a stat-based percentage to the acceleration. Mode 6 scales it by
        // bonusScale in 1/4096 units, rounded.
        if (car1.controlMode == 3) {
            bonusPct = Game.statValue(3, 9);
        } else if (car1.controlMode == 4) {
            bonusPct = Game.statValue(4, 9);
        } else if (car1.controlMode == 5) {
            bonusPct = Game.statValue(5, 9);
        } else if (car1.controlMode == 6) {
            bonusPct = Game.bonusScale * Game.statValue(7, 9) + 2048 >> 12;
        }
        // Heights 0 and 1 both use 0 as the previous bound. Example: pathX[h] 5000, previous 3000,
        // pathY[h] 10 and a net factor of 100 give 2000*100/1000 = 200. pathY at the current index
        // must be nonzero.
        int prevRange = car1.heightIndex <= 1 ? 0 : car1.pathX[car1.heightIndex - 1];
        int rangeStep = (car1.pathX[car1.heightIndex] - prevRange) * (100 - rivalPct + bonusPct) / (car1.pathY[car1.heightIndex] * 100);
        // With 4 cars and groundContact 1, rangeStep gains twice itself and so triples. Difficulty
        // 1 adds only a quarter.
        if (car1.kind == 1 && car1.controlMode >= 3) {
            if (Game.difficulty == 1) {
                rangeStep += rangeStep >> 2;
            } else {
                rangeStep += rangeStep * (Game.cars.length - car1.groundContact - 1);
            }
        }
        int step = rangeStep;
        // For kinds 1 and 3, boosting below the threshold zeroes both target and speed. Their
        // coasting loss is also scaled by aiBrake as a percent.
        if (this.kind == 1 || this.kind == 3) {
            if (this.boosting && this.boostTimer < Tuning.boostThreshold) {
                this.targetSpeed = 0;
                this.speed = 0;
            }
            baseSpeed = baseSpeed * this.aiBrake / 100;
        }
        // On a curved segment at or above minSpeed, the target drops by speed/800, with a floor at
        // minSpeed; speed 8000 gives a target of 7990. A kind-0 car is affected only with fireMode
        // 0 and a cameraMode whose sign is opposite the curve's.
        if (Game.segmentCurve[this.lane] != 0 && (this.kind == 0 && this.fireMode == 0 && (Game.segmentCurve[this.lane] > 0 && this.cameraMode < 0 || Game.segmentCurve[this.lane] < 0 && this.cameraMode > 0) || this.kind == 1 || this.kind == 2
                || this.kind == 3) && this.speed >= Screen.minSpeed) {
            this.targetSpeed = this.speed - (this.speed / 100 >> 3);
            if (this.targetSpeed < Screen.minSpeed) {
                this.targetSpeed = Screen.minSpeed;
            }
        }
        // With no target the car coasts down by baseSpeed*dt, rounded from 1/4096 units. The loss
        // is halved when fireMode is 0, and control mode 1 loses nothing.
        if (this.targetSpeed == 0) {
            if (this.fireMode != 0) {
                this.baseY2 = -(baseSpeed * dt + 2048 >> 12);
            } else {
                this.baseY2 = -(baseSpeed * dt + 2048 >> 12 >> 1);
            }
            if (this.controlMode == 1) {
                this.baseY2 = 0;
            }
            this.speed += this.baseY2;
            // Only non-zero kinds are capped at maxSpeed; all kinds are floored at 0.
            if (this.kind != 0 && this.speed > this.maxSpeed) {
                this.speed = this.maxSpeed;
            }
            if (this.speed < 0) {
                this.speed = 0;
            }
        } else if (this.targetSpeed < this.speed) {
            this.baseY2 = dt * step;
            if (this.kind == 1) {
                this.speed -= this.baseY2 << 3;
            } else if (Game.segmentCurve[this.lane] != 0 && this.fireMode == 0) {
                if (this.kind == 0 && Game.segmentCurve[this.lane] > 0 && this.cameraMode < 0 || Game.segmentCurve[this.lane] < 0 && this.cameraMode > 0) {
                    this.speed -= this.baseY2 + (this.baseY2 >> 1) + (this.baseY2 >> 2);
                } else {
                    this.speed -= this.baseY2;
                }
            } else {
                this.speed -= (this.baseY2 >> 1) + (this.baseY2 >> 2);
            }
            if (this.speed < this.targetSpeed) {
                this.speed = this.targetSpeed;
            }
        } else {
            // The sound plays only when a kind-0 car starts accelerating from a standstill.
            if (this.speed == 0 && this.controlMode != 1 && this.kind == 0) {
                Game.playSound(11);
            }
            if (boostTimer2 > 0) {
                boostTimer2 -= dt;
            }
            this.speed += dt * step;
            if (this.speed > this.targetSpeed) {
                this.speed = this.targetSpeed;
            }
        }
        // The limit is 10240000/36 = 284444. Above it only a third of the excess counts toward
        // distance, so a speed of 300000 moves like 289629; speed itself is not changed.
        int berserkLimit = (250 << 12) * 10 / 36;
        int clampedSpeed = this.speed > berserkLimit ? berserkLimit + (this.speed - berserkLimit) / 3 : this.speed;
        int prevAngle;
        if (this.kind == 0) {
            int oldAim = this.aimAngle;
            this.lapBest = this.burstCount;
            // Distance for this tick: the product is widened to long before the 1/4096 rounding.
            // 10*Engine.scale/1024 must be nonzero, which needs a scale of at least 103.
            this.burstCount = (int) ((long) clampedSpeed * dt + 2048 >> 12) / (10 * Engine.scale / 1024);
            int xDelta = (int) ((long) Engine.sin(Engine.quarterTurn - oldAim) * this.burstCount + 2048 >> 12);
            // With fireMode set and a nonzero aimAngle, the lateral move is a fixed per-tick step
            // whose sign follows the aim. An aim of ±2 uses the smaller step.
            if (this.fireMode != 0 && this.aimAngle != 0) {
                int fixedStep = (int) ((long) 17066 * dt + 2048 >> 12) / (10 * Engine.scale / 1024);
                if (this.aimAngle == 2 || this.aimAngle == -2) {
                    fixedStep = (int) ((long) 5688 * dt + 2048 >> 12) / (10 * Engine.scale / 1024);
                }
                xDelta = this.aimAngle > 0 ? fixedStep : -fixedStep;
            }
            // Lateral motion is frozen while cooldownA is positive, and for the player while
            // boosting.
            if (this.cooldownA <= 0 && (this != Game.player || !this.boosting)) {
                this.xPos += xDelta;
            }
            // A negative aim is wrapped by fullTurn before the sine lookup.
            int aimStep = Engine.sin(oldAim < 0 ? oldAim + Engine.fullTurn : oldAim) * this.burstCount + 2048 >> 12;
            if (this.fireMode != 0) {
                aimStep = this.burstCount;
            }
            this.burstCount = aimStep;
            // Pitch is sampled before and after move, and the launch check below compares the two
            // samples.
            prevAngle = Game.segmentPitch[this.lane];
            this.move(this.burstCount);
            this.forceRefresh = Game.segmentPitch[this.lane];
            // The static flag is cleared on first use, so only the first kind-0 car updated
            // afterwards starts the pulse. frameStep2 1 gives a 12-step pulse that turns at 6;
            // frameStep2 2 gives 10 steps.
            if (debugView) {
                debugView = false;
                this.pulseBonus = 0;
                if (clampedSpeed * 36 / 10 + 2048 >> 12 >= 100) {
                    this.pulseBonus = 26;
                } else {
                    this.pulseBonus = 20;
                }
                switch (this.frameStep2) {
                    case 1:
                        this.hurtTimer = 12;
                        this.colorTimer = this.hurtTimer / 2;
                        break;
                    case 2:
                        this.hurtTimer = 10;
                        break;
                    default:
                        break;
                }
                this.colorIndex = this.hurtTimer;
            }
            if (this.hurtTimer > 0) {
                // accumulator is static, so the elapsed time of the pulse is shared across all
                // instances.
                accumulator += Engine.frameTime - this.burstCount / 200;
                switch (this.frameStep2) {
                    case 1:
                        if (Game.boostTime == 0) {
                            Game.startBoostEffect(0);
                        }
                        Game.boostTime += Engine.frameTime;
                        Game.totalBoostTime += Engine.frameTime;
                        Game.lastBoostTime = Game.boostTime;
                        // Height rises while hurtTimer is above colorTimer, falls after that, and
                        // snaps to 0 at 1. baseRange records the peak.
                        if (this.hurtTimer > this.colorTimer) {
                            this.crouchState += this.pulseBonus * this.burstCount / 400;
                            if (this.crouchState > this.baseRange) {
                                this.baseRange = this.crouchState;
                            }
                        } else if (this.hurtTimer > 1) {
                            this.crouchState -= this.pulseBonus * this.burstCount / 400;
                        } else if (this.hurtTimer == 1) {
                            this.crouchState = 0;
                        }
                        this.colorLevel = accumulator / 83;
                        this.frameColor = 0 + this.colorLevel;
                        break;
                    case 2:
                        this.colorLevel = accumulator / 83;
                        this.frameColor = 13 + this.colorLevel;
                        break;
                    default:
                        break;
                }
                // hurtTimer counts down as elapsed time divided by 83: a start of 12 with an
                // accumulator of 415 gives 12-5 = 7.
                this.hurtTimer = this.colorIndex - this.colorLevel;
                // On expiry the shared boost time and accumulator are reset, so any pulse in
                // progress on another car also loses its elapsed time.
                if (this.hurtTimer <= 0) {
                    if (this.frameStep2 == 1) {
                        Game.playSound(30);
                    }
                    Game.stopSound(19);
                    Game.boostTime = 0;
                    this.colorLevel = 0;
                    this.frameStep2 = 0;
                    this.mode = 0;
                    accumulator = 0;
                    this.hurtTimer = 0;
                }
            }
        } else {
            int oldAim = this.aimAngle;
            this.lapBest = this.burstCount;
            this.burstCount = (int) ((long) clampedSpeed * dt + 2048 >> 12) / (10 * Engine.scale / 1024);
            int xDelta = (int) ((long) Engine.sin(Engine.quarterTurn - oldAim) * this.burstCount + 2048 >> 12);
            int aimStep = Engine.sin(oldAim < 0 ? oldAim + Engine.fullTurn : oldAim) * this.burstCount + 2048 >> 12;
            // Kind 3 never moves laterally. The forward component goes to move without the
            // fireMode override.
            if (this.kind != 3) {
                this.xPos += xDelta;
            }
            prevAngle = Game.segmentPitch[this.lane];
            this.move(aimStep);
            this.forceRefresh = Game.segmentPitch[this.lane];
        }
        // Like the pulse above, but driftTimer belongs to this car. Height changes only in mode 0.
        // heavyBrake doubles the rate late in the rise and late in the fall: with a duration of
        // 12, the rise doubles at 9 or below and the fall at 3 or below.
        if (this.brakeTimer > 0) {
            this.driftTimer += Engine.frameTime - this.burstCount / 200;
            if (this.mode == 0) {
                if (this.kind == 0) {
                    if (Game.boostTime == 0) {
                        Game.startBoostEffect(0);
                    }
                    Game.boostTime += Engine.frameTime;
                    Game.lastBoostTime = Game.boostTime;
                    Game.totalBoostTime += Engine.frameTime;
                }
                if (this.brakeTimer > this.brakeDuration / 2) {
                    this.crouchState += this.accelBase * this.burstCount / 400 * (this.heavyBrake && this.brakeTimer <= this.brakeDuration * 3 / 4 ? 2 : 1);
                    if (this.crouchState > this.baseRange) {
                        this.baseRange = this.crouchState;
                    }
                } else if (this.brakeTimer > 1) {
                    this.crouchState -= this.accelBase * this.burstCount / 400 * (this.heavyBrake && this.brakeTimer <= this.brakeDuration / 4 ? 2 : 1);
                } else if (this.brakeTimer == 1) {
                    this.crouchState = 0;
                }
            }
            this.brakeTimer = this.brakeDuration - this.driftTimer / 83;
            if (this.brakeTimer <= 0) {
                this.brakeTimer = 0;
                this.driftTimer = 0;
                if (this.kind == 0) {
                    Game.stopSound(19);
                    Game.boostTime = 0;
                }
                this.mode = 0;
                if (this.kind == 0) {
                    Game.playSound(30);
                }
            }
        }
        // fell is true only on the tick where the car touches down.
        this.fell = false;
        if (this.crouchState == 0) {
            // a sharp drop in pitch while moving launches the car
            if (prevAngle - this.forceRefresh > 4 * Engine.fullTurn / 360 && this.burstCount > 0) {
                if (this.kind == 0) {
                    Game.playSound(20);
                }
                // fadeTimer becomes the vertical velocity from the old pitch. The first height is
                // that velocity over dt, minus the rise of the new pitch. The lane and offset at
                // takeoff are stored.
                this.fadeTimer = Engine.sin(Engine.quarterTurn - prevAngle) * this.burstCount / dt;
                this.crouchState = (this.fadeTimer + 2048 >> 12) * dt + 2048 >> 12;
                int newCrouch = this.crouchState;
                int forceRefresh = this.forceRefresh;
                this.crouchState = newCrouch - (Engine.sin(Engine.quarterTurn - forceRefresh) * this.burstCount + 2048 >> 12);
                this.baseRange = this.crouchState;
                this.landingTime = this.lane;
                this.airTime = this.offsetX;
            }
        } else if (this.brakeTimer <= 0 && this.hurtTimer <= 0) {
            this.crouchState += (this.fadeTimer + 2048 >> 12) * dt + 2048 >> 12;
            int newCrouch = this.crouchState;
            int forceRefresh = this.forceRefresh;
            this.crouchState = newCrouch - (Engine.sin(Engine.quarterTurn - forceRefresh) * this.burstCount + 2048 >> 12);
            if (this.crouchState > this.baseRange) {
                this.baseRange = this.crouchState;
            }
            this.fadeTimer -= dt * 2200;
            if (this.crouchState <= 0) {
                this.fell = true;
                // A hard landing bounces back with a third of the speed, either while boosting and
                // moving or on a segment with pitch 0. crouchState is set to 1 so the car stays
                // airborne; any other landing stops vertical motion.
                if (this.boosting && this.speed > 0 && this.fadeTimer < -Engine.scale * 1200) {
                    this.fadeTimer = -(this.fadeTimer / 3);
                    this.crouchState = 1;
                } else if (this.fadeTimer < -Engine.scale * 1200 && this.forceRefresh == 0) {
                    this.fadeTimer = -(this.fadeTimer / 3);
                    this.crouchState = 1;
                } else {
                    this.fadeTimer = 0;
                    this.crouchState = 0;
                }
            }
        }
        // check whether the car sticks out over either road edge
        AiCar car2 = this;
        // The previous result is kept before the new one is computed. crashState 1 means part of
        // the hitBox is off the road, and 2 means all of it. laneWidth records the side, 1 for
        // left and 2 for right, and is not cleared when the car is back inside.
        this.heatLimit = this.crashState;
        car2.crashState = 0;
        // Left and right extents come from hitBox entries mirrored around index 5 by lane2.
        int leftX = car2.xPos - car2.hitBox[5 + car2.lane2];
        int rightX = car2.xPos + car2.hitBox[5 - car2.lane2];
        int laneA = car2.lane;
        // Bit 0 of the segment's edge flags moves the left edge inward by shoulderWidth, and bit 1
        // does the same for the right edge.
        int laneParity = Game.segmentEdges[laneA] & 1;
        int laneMin = -Game.roadHalfWidth + laneParity * Game.shoulderWidth;
        if (leftX < laneMin) {
            car2.laneWidth = 1;
            if (rightX < laneMin) {
                car2.crashState = 2;
            } else {
                car2.crashState = 1;
            }
        }
        int laneB = car2.lane;
        int laneHalf = Game.segmentEdges[laneB] >> 1 & 1;
        int laneMax = Game.roadHalfWidth - laneHalf * Game.shoulderWidth;
        // When both edges are crossed, the right-side result overwrites the left one.
        if (rightX > laneMax) {
            car2.laneWidth = 2;
            if (leftX > laneMax) {
                car2.crashState = 2;
                return;
            }
            car2.crashState = 1;
        }
    }

    /**
     * Signed gap in 1/1024 segment units, with no wrap. Example with 200 segments: body 1, lane 5,
     * offset 100 against body 0, lane 190, offset 300 gives (200-185)<<10 - 200 = 15160.
     */
    final int distanceTo(AiCar other) {
        int myBody = this.bodyIndex;
        int myLane = this.lane;
        int myOffX = this.offsetX;
        int otherBody = other.bodyIndex;
        int otherLane = other.lane;
        int otherOffX = other.offsetX;
        return ((myBody - otherBody) * Game.segmentCount + (myLane - otherLane) << 10) + myOffX - otherOffX;
    }

    /**
     * Takes the shorter way around a loop of segmentCount. With 100 segments, lanes 95 and 3 give
     * 92, which becomes -8, so the result is -8192 plus the sub-step difference.
     */
    private static int wrappedDelta(int laneA, int subA, int laneB, int subB) {
        int laneDelta;
        if (Math.abs(laneDelta = laneA - laneB) > Game.segmentCount >> 1) {
            if (laneDelta > 0) {
                laneDelta -= Game.segmentCount;
            } else {
                laneDelta += Game.segmentCount;
            }
        }
        return (laneDelta << 10) + subA - subB;
    }

    /**
     * Returns the pathX bound for the current height only when controlMode is positive, and 0
     * otherwise.
     */
    private int currentLimit() {
        int range = this.pathX[this.heightIndex];
        if (this.controlMode > 0) {
            return range;
        }
        return 0;
    }
}
