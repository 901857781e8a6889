/**
 * Moves computer-controlled cars sideways to avoid road objects and other cars, runs a chase car's
 * per-frame pursuit of Game.player, and projects a car's track position onto the screen. planMove
 * asks findNearestTarget (which uses rankTarget and isInRange) for a nearby car, and scanObstacles
 * for objects in the current row and up to two rows ahead. It then shifts xPos by a step and cuts
 * speed. steer runs a state machine in state (1 level with the player, 2 approaching, 3 braking to
 * a stop), and triggerAlert starts Game.police in state 2. All methods read and write shared
 * static Game state, and projectToScreen writes its results into this car's fields.
 */
final class AiCar {
    int bonusPoints;
    Shape frame;
    static Shape defaultImage;
    private static short[][] frameTable = new short[12][];
    int kind;
    boolean active;
    int state;
    private boolean dead;
    boolean alive;
    /**
     * Per-side extents around index 5: scanObstacles reads the left extent at 5 + lane2 and the
     * right at 5 - lane2.
     */
    int[] hitBox;
    int aiTimer;
    int lapBest;
    int checkpoint;
    int[] pathX;
    int[] pathY;
    int speed;
    int accel;
    int bodyLength;
    private int fireDelay;
    private int aiChance;
    int targetSpeed;
    private int hitPoints;
    private int burstCount;
    private int fireDelay2;
    int aimX;
    int lane;
    private int lastRow;
    int xPos;
    /**
     * Compared with xPos to tell which way another car is drifting sideways.
     */
    private int prevXPos;
    private int progressRate;
    int offsetX;
    int crouchState;
    int bodyIndex;
    /**
     * projectToScreen stores the screen X here, the top screen Y in trackOffset, the base screen Y
     * in bumpTimer and the scale in bonusLevel.
     */
    int baseY;
    int trackOffset;
    private int bumpTimer;
    private int bonusLevel;
    private int alpha;
    int crashState;
    boolean finished;
    boolean boosting;
    /**
     * Used by steer as a countdown, decreased by delta each call.
     */
    int raceMode;
    /**
     * Row that the current swerve is aiming for, or -1 when there is none.
     */
    int curMovement = 0;
    /**
     * Car last chosen by findNearestTarget, or null once this car has moved past it.
     */
    private AiCar car2 = null;
    /**
     * -1 for no move, 0 or 1 for a swerve side, 2 when the nearest car is closer than 100, 3 to
     * hold course behind car2.
     */
    private int moveDirection = -1;
    private boolean braking;
    int lane2;
    static int globalMode;
    private int offsetX2;
    /**
     * When this is 1, findNearestTarget ignores the other traffic cars.
     */
    private int aiState = -1;

    private void planMove(int bodyIndex) {
        int skip = Math.abs(Engine.timeRandom.nextInt() % 100) > 100 ? 1 : 0;
        // Kind 2 cars in states 1 to 3 never swerve.
        if (this.kind == 2 && (this.state == 2 || this.state == 3 || this.state == 1) || skip != 0) {
            return;
        }
        // Lateral step per call: 60 for a car or object in this row, 45 for one in the next row,
        // 35 for one two rows ahead.
        int car2LaneWidth = 35;
        this.moveDirection = -1;
        int targetDirection;
        if ((targetDirection = this.findNearestTarget()) != -1) {
            this.moveDirection = targetDirection;
            this.curMovement = this.lane;
            car2LaneWidth = 60;
        } else if (this.car2 != null) {
            if (this.lane <= this.car2.lane && (this.lane != this.car2.lane || this.offsetX <= this.car2.offsetX + 100)) {
                this.moveDirection = 3;
                this.curMovement = -1;
            } else {
                this.car2 = null;
            }
        }
        // Besides scanning, this clamps xPos inside the current row.
        int obstacleHere = this.scanObstacles(this.lane);
        int car2Side = 1;
        // car2Side 0 lets the look-ahead below run even when lane is below curMovement.
        if (this.car2 == null || this.car2.dead != this.dead) {
            car2Side = 0;
        }
        // When heading for a later row and this row is clear, check only the target row, and fall
        // back to holding (3) if it is clear too.
        if (this.lane < this.curMovement && obstacleHere == -1) {
            this.moveDirection = this.scanObstacles(this.curMovement);
            if (this.curMovement == this.lane + 1) {
                car2LaneWidth = 45;
            }
            if (this.moveDirection == -1) {
                this.moveDirection = 3;
            }
        } else if (this.lane > this.curMovement || this.lane == 0 || car2Side == 0) {
            int obstacleNext = this.scanObstacles(this.lane + 1);
            int obstacleAfter = this.scanObstacles(this.lane + 2);
            if (obstacleHere != -1) {
                this.moveDirection = obstacleHere;
                this.curMovement = this.lane;
                car2LaneWidth = 60;
            } else if (obstacleNext != -1) {
                this.moveDirection = obstacleNext;
                this.curMovement = this.lane + 1;
                car2LaneWidth = 45;
            } else if (obstacleAfter != -1) {
                this.moveDirection = obstacleAfter;
                this.curMovement = this.lane + 2;
                car2LaneWidth = 35;
            } else {
                this.moveDirection = -1;
            }
        }
        // Side 0 moves toward negative x when this car's dead flag matches the player's and toward
        // positive x otherwise. The result is then kept a tenth of sideWidth inside the edge,
        // which is narrowed by sideWidth when row bit 0 is set. Example: roadHalfWidth 1000,
        // sideWidth 200, bit set gives a minimum of -1000 + 200 + 20 = -780.
        if (this.moveDirection == 0) {
            if (this.dead == Game.player.dead) {
                this.xPos -= car2LaneWidth;
            } else {
                this.xPos += car2LaneWidth;
            }
            if (this.xPos < -Game.roadHalfWidth + (Game.rowFlags[this.lane] & 1) * Game.sideWidth + Game.sideWidth / 10) {
                this.xPos = -Game.roadHalfWidth + (Game.rowFlags[this.lane] & 1) * Game.sideWidth + Game.sideWidth / 10;
            } else if (this.xPos > Game.roadHalfWidth - (Game.rowFlags[this.lane] >> 1 & 1) * Game.sideWidth - Game.sideWidth / 10) {
                this.xPos = Game.roadHalfWidth - (Game.rowFlags[this.lane] >> 1 & 1) * Game.sideWidth - Game.sideWidth / 10;
            }
            // Every swerve costs the same fixed amount of speed.
            this.speed -= 11377;
        } else if (this.moveDirection == 1) {
            if (this.dead == Game.player.dead) {
                this.xPos += car2LaneWidth;
            } else {
                this.xPos -= car2LaneWidth;
            }
            if (this.xPos < -Game.roadHalfWidth + (Game.rowFlags[this.lane] & 1) * Game.sideWidth + Game.sideWidth / 10) {
                this.xPos = -Game.roadHalfWidth + (Game.rowFlags[this.lane] & 1) * Game.sideWidth + Game.sideWidth / 10;
            } else if (this.xPos > Game.roadHalfWidth - (Game.rowFlags[this.lane] >> 1 & 1) * Game.sideWidth - Game.sideWidth / 10) {
                this.xPos = Game.roadHalfWidth - (Game.rowFlags[this.lane] >> 1 & 1) * Game.sideWidth - Game.sideWidth / 10;
            }
            this.speed -= 11377;
        }
        // Nothing to avoid, so drop the row target as well.
        if (this.moveDirection == -1) {
            this.curMovement = -1;
        }
    }

    // Keeps the car inside its row and returns the side to swerve to (0 or 1) for an object in row
    // ahead (wrapped at the lap's end), or -1 when the way is clear.
    private int scanObstacles(int ahead) {
        int result = -1;
        // The extents come from the car's own hitBox, so xPos is clamped by body edges rather than
        // by the centre.
        int leftExtent = this.hitBox[5 + this.lane2];
        int rightExtent = this.hitBox[5 - this.lane2];
        int left = this.xPos - leftExtent;
        int right = this.xPos + rightExtent;
        // Bits 0 and 1 narrow the left or right edge by a whole sideWidth; bits 2-3 and 4-5 widen
        // it by half a sideWidth per unit. Example: roadHalfWidth 1000, sideWidth 200, flags 0x09
        // gives minX = -1000 + 200 - 200 = -1000.
        int leftNarrow = Game.rowFlags[this.lane] & 1;
        int leftWiden = (Game.rowFlags[this.lane] & 0xC) >> 2;
        int rightNarrow = Game.rowFlags[this.lane] >> 1 & 1;
        int rightWiden = (Game.rowFlags[this.lane] & 0x30) >> 4;
        int minX = -Game.roadHalfWidth + leftNarrow * Game.sideWidth - (leftWiden * Game.sideWidth >> 1);
        int maxX = Game.roadHalfWidth - rightNarrow * Game.sideWidth + (rightWiden * Game.sideWidth >> 1);
        if (this.xPos < minX + leftExtent) {
            this.xPos = minX + leftExtent;
        }
        if (this.xPos > maxX - rightExtent) {
            this.xPos = maxX - rightExtent;
        }
        // The clamp above still runs when the scan is skipped.
        if (this.lastRow == this.lane) {
            return result;
        }
        // Each row holds rowSlots packed entries, and the row index wraps at segmentCount. The top
        // nibble gives the entry type: 3 for span objects and 1 for level objects.
        for (int slot = 0; slot < Game.rowSlots; slot++) {
            int entry = Game.rowObjects[ahead % Game.segmentCount * Game.rowSlots + slot];
            if ((entry >> 28 & 0xF) == 3) {
                // Bits 17-18 mark a mirrored span, and the low 16 bits index obstacleSpans.
                boolean mirrored = (entry >> 17 & 3) != 0;
                int index = entry & 0xFFFF;
                if (Game.obstacleSpans[index] == null) {
                    continue;
                }
                int spanStart;
                int spanEnd;
                if (mirrored) {
                    // Mirrored spans are reflected to the negative side. Example: span [100, 300]
                    // with roadHalfWidth 1000 and no narrowing gives [1100, 1300] unmirrored and
                    // [-1300, -1100] mirrored.
                    spanStart = -Game.obstacleSpans[index][1] - Game.roadHalfWidth + leftNarrow * Game.sideWidth;
                    spanEnd = -Game.obstacleSpans[index][0] - Game.roadHalfWidth + leftNarrow * Game.sideWidth;
                } else {
                    spanStart = Game.obstacleSpans[index][0] + Game.roadHalfWidth - leftNarrow * Game.sideWidth;
                    spanEnd = Game.obstacleSpans[index][1] + Game.roadHalfWidth - leftNarrow * Game.sideWidth;
                }
                // Both overlaps are positive only when the span and the car's body intersect.
                int overlapLeft = spanEnd - left;
                int overlapRight = right - spanStart;
                if (overlapLeft <= 0 || overlapRight <= 0) {
                    continue;
                }
                // More overlap past the car's left edge means the object lies toward the right.
                // Example: car [0, 100] and span [80, 300] give 300 against 20, so the result is
                // 0.
                if (overlapLeft > overlapRight) {
                    result = 0;
                    continue;
                }
                // Reached only on a tie, which picks 0 when the dead flags match and 1 otherwise.
                // A span lying further left falls through to 1.
                if (overlapRight <= overlapLeft) {
                    if (this.dead == Game.player.dead) {
                        result = 0;
                        continue;
                    }
                    result = 1;
                    continue;
                }
            } else {
                // Level objects count only outside cutscenes. Each object is 7 ints holding kind
                // at 0, owner at 3, position at 5 and state at 6.
                if ((entry >> 28 & 0xF) != 1 || Game.cutscene) {
                    continue;
                }
                int index = entry & 0xFFFF;
                int objectKind = Game.levelObjects[Game.level][Game.stage][index * 7];
                int owner = Game.levelObjects[Game.level][Game.stage][index * 7 + 3];
                int position = Game.levelObjects[Game.level][Game.stage][index * 7 + 5];
                int objectState = Game.levelObjects[Game.level][Game.stage][index * 7 + 6];
                int objectX = Game.roadHalfWidth + position;
                // Only kind 9 objects in state 0, unowned (-1) or owned by this car's bodyIndex,
                // block the way. Each is treated as 370 wide from objectX.
                if (owner != this.bodyIndex && owner != -1 || objectState != 0 || objectKind != 9) {
                    continue;
                }
                int overlapLeft = objectX + 370 - left;
                int overlapRight = right - objectX;
                if (overlapLeft <= 0 || overlapRight <= 0) {
                    continue;
                }
                if (overlapLeft > overlapRight) {
                    result = 0;
                    continue;
                }
                if (overlapRight <= overlapLeft && this.dead == Game.player.dead) {
                    result = 0;
                    continue;
                }
            }
            // Later overlapping slots overwrite earlier ones, so the last overlapping entry in the
            // row decides.
            result = 1;
        }
        return result;
    }

    private int findNearestTarget() {
        int direction = -1;
        // Only cars closer than 4096 along the track count. Each later candidate must beat the
        // current nearest, and the winner is kept in car2.
        int nearest = 4096;
        int rank;
        int distance;
        // Kind 1 cars consider the player only when distanceTo(player) is at most 0.
        if (this.kind == 1 && this.distanceTo(Game.player) <= 0 && (rank = this.rankTarget(Game.player)) != -1 && (distance = Math.abs(this.distanceTo(Game.player))) < 4096) {
            direction = rank;
            nearest = distance;
            this.car2 = Game.player;
        }
        if (this.kind != 3 && (rank = this.rankTarget(Game.police)) != -1 && (distance = Math.abs(this.distanceTo(Game.police))) < nearest) {
            direction = rank;
            nearest = distance;
            this.car2 = Game.police;
        }
        if (this.aiState != 1) {
            for (int index = 0; index < Game.cars.length; index++) {
                if (Game.cars[index] != this && Game.cars[index] != Game.player) {
                    AiCar other = Game.cars[index];
                    int side = -1;
                    // The side follows the other car's sideways drift: 0 when it moves toward +x
                    // and 1 toward -x. A still car is judged by relative x and the dead flags, as
                    // in rankTarget.
                    if (this.isInRange(other, false)) {
                        if (other.prevXPos < other.xPos) {
                            side = 0;
                        } else if (other.prevXPos <= other.xPos) {
                            if (this.xPos > other.xPos) {
                                side = this.dead != Game.player.dead ? 0 : 1;
                            } else {
                                side = this.dead == Game.player.dead ? 0 : 1;
                            }
                        } else {
                            side = 1;
                        }
                    }
                    if (side != -1 && (distance = Math.abs(this.distanceTo(other))) < nearest) {
                        direction = side;
                        nearest = distance;
                        this.car2 = other;
                    }
                }
            }
        }
        AiCar car;
        // The special car is considered only while specialCarActive and never by kind 2 cars.
        if (Game.specialCarActive && this.kind != 2 && (car = Game.specialCar) != null && car != this && (rank = this.rankTarget(car)) != -1 && (distance = Math.abs(this.distanceTo(car))) < nearest) {
            direction = rank;
            nearest = distance;
            this.car2 = car;
        }
        // Closer than 100 gives 2, which planMove treats as neither swerve side.
        if (nearest < 100) {
            direction = 2;
        }
        return direction;
    }

    /**
     * Returns -1 unless isInRange(car2, true) holds. Otherwise it returns 0 when car2 drifts
     * toward +x and 1 toward -x. For a still car2 the answer depends on whether this car is to its
     * right and whether the dead flags match.
     */
    private int rankTarget(AiCar car2) {
        int side = -1;
        if (this.isInRange(car2, true)) {
            if (car2.prevXPos < car2.xPos) {
                side = 0;
            } else if (car2.prevXPos <= car2.xPos) {
                if (this.xPos > car2.xPos) {
                    if (this.dead != Game.player.dead) {
                        side = 0;
                    } else {
                        side = 1;
                    }
                } else if (this.dead == Game.player.dead) {
                    side = 0;
                } else {
                    side = 1;
                }
            } else {
                side = 1;
            }
        }
        return side;
    }

    /**
     * Does nothing while chaseLocked, while the player is boosting, or once the police car is
     * active. Otherwise it spawns the police at the player's body, row and offset, centres it,
     * matches the player's speed, enters state 2 and sets game flag 32, which steer's state 3
     * clears.
     */
    static void triggerAlert() {
        if (Game.chaseLocked || Game.player.boosting) {
            return;
        }
        AiCar police = Game.police;
        AiCar player = Game.player;
        if (!police.active) {
            police.spawnAt(player.bodyIndex, player.lane, player.offsetX, player.xPos, -1500);
            police.active = true;
            police.xPos = 0;
            police.speed = player.speed;
            police.targetSpeed = player.speed;
            police.state = 2;
            Game.setFlag(32);
        }
    }

    /**
     * Runs once per frame for an active car. delta is passed to advance and scales the lateral
     * step.
     */
    private void steer(int delta) {
        if (!this.active) {
            return;
        }
        // Pursuit runs only outside cutscenes with progressRate at 0. Otherwise the car glides at
        // 80% of the player's speed.
        if (!Game.cutscene && this.progressRate == 0) {
            // A boosting chaser eases toward the player's nearer side edge by min(timeScale,
            // 10)/4096 of the gap per call. Example: gap 4096 with timeScale 10 moves 10.
            if (this.boosting) {
                this.advance(delta);
                int offset = Game.player.xPos - this.xPos;
                int goalX = Game.player.xPos;
                if (offset >= 0) {
                    goalX -= Game.player.hitBox[5 + this.lane2];
                } else if (offset < 0) {
                    goalX += Game.player.hitBox[5 + this.lane2];
                }
                int gap = goalX - this.xPos;
                this.xPos += 0 + (int) ((long) (10 > Engine.timeScale ? Engine.timeScale : 10) * gap + 2048 >> 12);
                return;
            }
            AiCar car2 = Game.player;
            // Lateral step in 12-bit fixed point, divided by 10 * timeScale / 1024. Example: delta
            // 4096 and timeScale 1024 give 11377 / 10 = 1137.
            int step = (int) ((long) 11377 * delta + 2048 >> 12) / (10 * Engine.timeScale / 1024);
            // The player's bodyLength serves as the chaser's speed cap.
            int speedCap = car2.bodyLength;
            int playerX = car2.xPos;
            int playerSpeed = car2.speed;
            boolean otherChasing = false;
            // Set when any active, non-boosting kind 1 car is within 1000 of the player along the
            // track.
            for (int index = 0; index < Game.cars.length; index++) {
                if (Game.cars[index] != null && Game.cars[index].kind == 1 && Game.cars[index].active && !Game.cars[index].boosting
                        && Math.abs(Game.cars[index].distanceTo(car2)) < 1000) {
                    otherChasing = true;
                    break;
                }
            }
            boolean playerBoosting = car2.boosting;
            boolean playerCrashed = car2.crashState == 2;
            boolean playerSlow = Game.mode == 6 ? car2.speed <= Tuning.HUNDRED_KMH : car2.speed <= Tuning.SEVENTY_KMH;
            int lateralGap = Math.abs(this.xPos - car2.xPos);
            int distance = Math.abs(this.distanceTo(car2));
            // While the player boosts, match speed and pull the track gap toward 0 by weight/4096,
            // with weight clamped to 0..timeScale. Example: gap 1000 with weight 2048 becomes 500.
            // Then approach a point 300 to the player's side.
            if (playerBoosting) {
                this.speed = car2.speed;
                this.targetSpeed = this.speed;
                int sideX;
                if (this.xPos < playerX) {
                    sideX = playerX - 300;
                } else {
                    sideX = playerX + 300;
                }
                this.advance(delta);
                int gap = this.distanceTo(car2);
                int doubled = delta << 1;
                int weight = doubled < 0 ? 0 : (doubled > Engine.timeScale ? Engine.timeScale : doubled);
                this.copyPosition(car2, gap + (int) ((long) weight * (0 - gap) + 2048 >> 12));
                this.xPos = Game.approach(this.xPos, sideX, Rates.tenthFixed);
                return;
            }
            // The chase ends only when the player is slow, within 150 along the track and within
            // 300 sideways or crashed, and this car is not in state 3.
            if (lateralGap > 300 && !playerCrashed || distance > 150 || !playerSlow || this.state == 3) {
                switch (this.state) {
                    case 1: {
                        int goalX;
                        // While raceMode counts down, hold 250 beside the player; after that, aim
                        // straight at the player's x. The step never overshoots the clamped goal.
                        if (this.raceMode >= 0) {
                            this.raceMode -= delta;
                            if (this.xPos > playerX) {
                                goalX = playerX + 250;
                            } else {
                                goalX = playerX - 250;
                            }
                        } else {
                            goalX = playerX;
                        }
                        int clampedX = this.clampX(goalX);
                        if (this.xPos > clampedX) {
                            this.xPos -= step;
                            if (this.xPos < clampedX) {
                                this.xPos = clampedX;
                            }
                        } else if (this.xPos < clampedX) {
                            this.xPos += step;
                            if (this.xPos > clampedX) {
                                this.xPos = clampedX;
                            }
                        }
                        if (!this.finished) {
                            // At or below the cap, copy the player's speed, lane, offsetX and
                            // burstCount so both stay level.
                            if (playerSpeed <= speedCap) {
                                this.speed = playerSpeed;
                                this.targetSpeed = this.speed;
                                this.advance(delta);
                                this.lane = car2.lane;
                                this.offsetX = car2.offsetX;
                                this.burstCount = car2.burstCount;
                            } else {
                                this.speed = speedCap;
                                this.targetSpeed = this.speed;
                                this.advance(delta);
                            }
                        } else {
                            this.raceMode = Tuning.EIGHTY_PERCENT_ALT;
                            this.advance(delta);
                        }
                        // Being ahead is undone by moving back by the gap. Falling behind or
                        // another chaser present switches to state 2.
                        int gap = this.distanceTo(car2);
                        if (gap > 0) {
                            this.move(-gap);
                        }
                        if (!otherChasing && gap >= 0) break;
                        this.state = 2;
                        return;
                    }
                    case 2: {
                        int bias;
                        // bias 10 when alone and at least 250 away sideways, else -250, which
                        // makes the linear speed band slower.
                        if (!otherChasing && Math.abs(this.xPos - playerX) >= 250) {
                            bias = 10;
                        } else {
                            bias = -250;
                        }
                        int gap = this.distanceTo(car2);
                        if (!this.finished) {
                            // Far behind (< -3000) the car runs uncapped at the player's speed
                            // plus a step. Between -1200 and -250 it uses the same speed capped.
                            // Closer, the speed is linear in gap. Example: bias 10 and gap -240
                            // give +11377, gap 10 gives +0.
                            if (gap < -3000) {
                                this.speed = playerSpeed + 11377;
                            } else if (gap < -1200) {
                                this.speed = speedCap;
                            } else if (gap < -250) {
                                this.speed = playerSpeed + 11377;
                            } else {
                                this.speed = playerSpeed + 11377 * (bias - gap) / 250;
                            }
                            if (this.speed > speedCap && gap > -3000) {
                                this.speed = speedCap;
                            }
                            this.targetSpeed = this.speed;
                        }
                        // Aim 300 from the player toward the road's centre line.
                        int clampedX = this.clampX(playerX + (playerX < 0 ? 300 : -300));
                        if (this.xPos > clampedX) {
                            this.xPos -= step;
                            if (this.xPos < clampedX) {
                                this.xPos = clampedX;
                            }
                        } else if (this.xPos < clampedX) {
                            this.xPos += step;
                            if (this.xPos > clampedX) {
                                this.xPos = clampedX;
                            }
                        }
                        this.advance(delta);
                        int newGap = this.distanceTo(car2);
                        if (newGap < 0) break;
                        // Once level or ahead: alone and 150 away sideways snaps level, restarts
                        // the countdown and returns to state 1. Otherwise the car is put 10
                        // behind.
                        if (bias >= 0 && Math.abs(this.xPos - playerX) >= 150) {
                            this.move(-newGap);
                            this.raceMode = Tuning.EIGHTY_PERCENT_ALT;
                            this.state = 1;
                            return;
                        }
                        this.move(-newGap - 10);
                        return;
                    }
                    // Brakes by 22755 per call, floored at 0. When raceMode runs out, the police
                    // car is deactivated and flag 32 cleared.
                    case 3: {
                        this.speed -= 22755;
                        if (this.speed < 0) {
                            this.speed = 0;
                        }
                        if (this.raceMode > 0) {
                            this.raceMode -= delta;
                        }
                        if (this.raceMode > 0) break;
                        this.speed = 0;
                        this.raceMode = 0;
                        Game.police.active = false;
                        Game.clearFlag(32);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                Game.endChase();
            }
        } else {
            if (this.progressRate != 0) {
                // Spends progressRate in 20-unit steps. Example: 60 moves xPos 20 per call over
                // three calls.
                this.xPos += this.progressRate > 0 ? 20 : -20;
                this.progressRate += this.progressRate > 0 ? -20 : 20;
            }
            this.speed = Game.player.speed * 80 / 100;
            this.targetSpeed = this.speed;
            this.aimX = 0;
            this.advance(delta);
        }
    }

    final void clearBounds() {
        // scanObstacles indexes hitBox, so it must not run on this car after this.
        this.hitBox = null;
    }

    final boolean projectToScreen(int view) {
        // Per-view tables map offsetX linearly in 12-bit fixed point, rounded by +2048. A depth at
        // or behind the camera returns false and leaves the fields unchanged.
        int depth = (Game.depthScale[view] * this.offsetX + 2048 >> 12) + Game.depthOffset[view];
        if (depth <= 0) {
            return false;
        }
        int worldX = (Game.xScale[view] * this.offsetX + 2048 >> 12) + this.xPos + Game.xOffset[view];
        int screenX = Screen.centerX + worldX * Game.focalLength / depth;
        // Kind 0 sits at a fixed height below the camera instead of using the view's height table.
        int height = this.kind == 0 ? -Game.cameraHeight - Game.groundOffset : (Game.yScale[view] * this.offsetX + 2048 >> 12) + Game.yOffset[view];
        int screenY = Game.horizonY - height * Game.focalLength / depth;
        // A nonzero crouchState raises the top edge above the base Y.
        int topY = this.crouchState == 0 ? screenY : Game.horizonY - (height + this.crouchState) * Game.focalLength / depth;
        int scale = (Game.spriteScale << 12) / depth;
        this.baseY = screenX;
        this.trackOffset = topY;
        this.bumpTimer = screenY;
        this.bonusLevel = scale;
        // Scale as a percentage of 4096. Example: spriteScale 100 at depth 200 gives 2048, so
        // alpha is 50.
        this.alpha = scale * 100 + 2048 >> 12;
        return true;
    }
}
