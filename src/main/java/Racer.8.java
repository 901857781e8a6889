/**
 * Holds one racer's motion state and advances it by one step. updateEvent runs a countdown that is
 * shared by all racers and picks the next event from the racer's speed ratio and state2. advance4
 * first moves altitude toward targetSpeed, using baseRate when coasting down and climbRate
 * otherwise. It then turns the effective altitude into lateral and forward movement and passes the
 * forward part to advance2. It next runs the countdown and burst effects and the launch-and-fall
 * arc, which all share furthestRank, and ends by classifying how far the collision box sits off
 * the road. distanceFrom and wrappedOffset pack row, column and lane differences into one
 * comparable number.
 */
final class Racer {
    int slot;
    int state;
    boolean active2;
    int phase;
    private boolean active;
    int height;
    int bonusTimer2;
    int baseSpeed2;
    static int counter2;
    /**
     * Read at 5 + tilt and 5 - tilt, so tilt must keep both indices inside the array.
     */
    int[] collisionBox;
    int baseSpeed3;
    int maxSpeed;
    /**
     * Indexed by timer together with durations. The entry before timer is read only when timer is
     * above 1, and durations[timer] must be nonzero because it is a divisor.
     */
    int[] thresholds;
    int[] durations;
    int timer;
    int state2;
    int altitude;
    int attackA;
    int armor;
    int baseSpeed;
    private int lastRow;
    private int cleared;
    int targetSpeed;
    private int prevX;
    private int formation;
    private int moveX;
    int blinkTimer;
    private int burnTimer;
    int airborne;
    int column;
    private int homeX;
    int posX;
    private int initiative;
    int lane;
    private int prevLane;
    int furthestRank;
    private int delayedX;
    private int chainSprite;
    private int blinkCount;
    int row;
    private int cooldownTimer;
    private int fadeTimer2;
    private int auraTimer;
    private boolean fellOff;
    private int hitZ;
    int kind;
    int cooldownMax;
    int blinkTimer2;
    boolean dead;
    private int boostAccum = 0;
    /**
     * Static, so every racer's countdown adds to and resets the same counter.
     */
    private static int rollCounter = 0;
    private int burstCount;
    int tilt;
    /**
     * nextEvent, eventTimer and accelTimer are static: every racer that calls updateEvent drains
     * and reloads one shared timer.
     */
    private static int nextEvent;
    private static int eventTimer;
    private static int accelTimer;
    static int bestLap;
    int angle;
    int bankedXp;
    private int decay;
    private int aiBoost;
    public static int musicVolume;
    static boolean aiMode;
    /**
     * Static flag taken by the first state-0 racer that advances, which clears it.
     */
    private static boolean burstPending = false;
    public int comboCount = 0;
    public int burstLeft = 0;
    private int burstLength = 0;
    private int burstPower = 0;
    public int countdown = 0;
    private int countdownStart = 0;
    private int dimWidth = 0;
    private int dimHeight = 0;
    private int altType = 0;
    private int fadeStep = 0;
    private int burstCount2 = 0;
    private boolean comboActive = false;
    private int burstTimer = 0;
    private int stageEnd = 0;
    private static int[] tuningTable = {0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100,
            60, 95, 0, 100, 50, 95};

    // Counts down the event timer and, when it runs out, schedules the next event by altitude and state.
    final void updateEvent(int elapsed) {
        // Subtracts first and returns while time remains. Any overshoot below zero stays in
        // eventTimer and shortens the delay that is added next.
        if ((eventTimer -= elapsed) > 0) return;
        // Speed as a percentage of maxSpeed, which must be nonzero; altitude 450 with maxSpeed
        // 1000 gives 45.
        int pct = altitude * 100 / maxSpeed;

        // Stage kind 28 always uses a fixed delay of 327 and a random event.
        if (Game.stageKind == 28) {
            eventTimer += 327;
            nextEvent = Game.rollEvent(0, 2);
            Game.rollEvent(0, 2);
            return;
        }
        // Also uses the fixed delay when the racer is off-track (kind), state2 is nonzero, it is
        // not airborne (furthestRank 0) and it is moving.
        if (kind != 0 && state2 != 0 && furthestRank == 0 && altitude > 0) {
            eventTimer += 327;
            nextEvent = Game.rollEvent(0, 2);
            Game.rollEvent(0, 2);
            return;
        }
        // The timer is not reloaded here, so it stays at or below zero and the next call checks
        // again at once.
        if (pct <= 10 && state2 < 3) {
            nextEvent = 0;
            return;
        }
        // pct 40 gives tier 0, 45 gives tier 1 and 71 gives tier 2; state2 of 3 or more always
        // forces tier 2.
        int tier = pct > 40 ? (pct > 70 ? 2 : 1) : 0;
        if (state2 >= 3) tier = 2;
        eventTimer += Game.eventDelays[tier];
        nextEvent = Game.rollEvent(-1, 2);
    }

    // Advances altitude, heading, lateral position, bonus bursts and the off-track state for one step.
    private void advance4(int dt) {
        // Keeps the previous position, lane, column, row and altitude before this step changes
        // them.
        initiative = posX;
        prevLane = lane;
        homeX = column;
        cooldownTimer = row;
        lastRow = altitude;

        int edgeSlowdown = 0;
        if (kind != 0) {
            // Uses the side recorded in cooldownMax by the previous step's edge check; case 2 and
            // any other result leave no slowdown.
            switch (Game.edgeProximity(cooldownMax, column, 3)) {
                case 0:
                    edgeSlowdown = 20;
                    break;
                case 1:
                    edgeSlowdown = 30;
                    break;
                case 2:
                    edgeSlowdown = 0;
                    break;
                default:
                    break;
            }
        }
        // The integer division order matters. For example, baseSpeed3 1000, slowdown 20 and curve
        // 5 give 1000*80/100 = 800, then 800*120/100 = 960.
        int curve = Game.columnAngles[column] * 360 >> 11;
        int baseRate = baseSpeed3 * (100 - edgeSlowdown) / 100 * (100 + (curve << 2)) / 100;

        int edgeRecovery = 0;
        if (kind != 0) {
            switch (Game.edgeProximity(cooldownMax, column, 3)) {
                case 0:
                    edgeRecovery = 10;
                    break;
                case 1:
                    edgeRecovery = 20;
                    break;
                case 2:
                    edgeRecovery = 0;
                    break;
                default:
                    break;
            }
        }
        int stateBonus = 0;
        if (state2 == 3) {
            stateBonus = Game.tuningValue(3, 9);
        } else if (state2 == 4) {
            stateBonus = Game.tuningValue(4, 9);
        } else if (state2 == 5) {
            stateBonus = Game.tuningValue(5, 9);
        } else if (state2 == 6) {
            stateBonus = Game.roundFixed(Game.boostScale * Game.tuningValue(7, 9));
        }
        // Timer 0 and timer 1 both use 0 as the lower bound. The rate is the rise between
        // threshold steps spread over that step's duration: thresholds 300 to 900 over a duration
        // of 3 with recovery 10 gives 600*90/300 = 180.
        int previousThreshold = timer <= 1 ? 0 : thresholds[timer - 1];
        int climbRate = (thresholds[timer] - previousThreshold) * (100 - edgeRecovery + stateBonus) / (durations[timer] * 100);
        // In raceMode 1 the rate grows by a quarter. Otherwise it is multiplied by (grid.length -
        // bankedXp); for example, a grid of 8 with bankedXp 2 gives six times the rate.
        if (state == 1 && state2 >= 3) {
            if (Game.raceMode == 1) {
                climbRate += climbRate >> 2;
            } else {
                climbRate += climbRate * (Game.grid.length - bankedXp - 1);
            }
        }
        if (state == 1 || state == 3) {
            // A dead racer whose blink count has not reached the limit is stopped outright before
            // anything else moves it.
            if (dead && blinkTimer2 < RaceConfig.blinkLimit) {
                targetSpeed = 0;
                altitude = 0;
            }
            baseRate = baseRate * aiBoost / 100;
        }
        // A tilted column pulls the target slightly below the current altitude.
        if (Game.columnTilt[column] != 0
                && (state == 0 && airborne == 0 && (Game.columnTilt[column] > 0 && burnTimer < 0 || Game.columnTilt[column] < 0 && burnTimer > 0) || state == 1 || state == 2 || state == 3)
                && altitude >= Physics.minSpeed) {
            // Aims slightly below the current value: altitude 8000 gives 8000/100 >> 3 = 10, so
            // the target is 7990, never below minSpeed.
            targetSpeed = altitude - (altitude / 100 >> 3);
            if (targetSpeed < Physics.minSpeed) {
                targetSpeed = Physics.minSpeed;
            }
        }
        // A zero target means coasting down by baseRate. The loss is halved on the ground, and
        // there is none at all when state2 is 1.
        if (targetSpeed == 0) {
            if (airborne != 0) {
                prevX = -Game.roundFixed(baseRate * dt);
            } else {
                prevX = -(Game.roundFixed(baseRate * dt) >> 1);
            }
            if (state2 == 1) {
                prevX = 0;
            }
            altitude += prevX;
            if (state != 0 && altitude > maxSpeed) {
                altitude = maxSpeed;
            }
            if (altitude < 0) {
                altitude = 0;
            }
        } else if (targetSpeed < altitude) {
            // Slowing toward the target. state 1 drops 8x prevX; a tilted column with burnTimer
            // against the tilt drops 1.75x; any other tilted case drops 1x; a flat column or an
            // airborne racer drops 0.75x. With prevX 40 these are 320, 70, 40 and 30.
            prevX = dt * climbRate;
            if (state == 1) {
                altitude -= prevX << 3;
            } else if (Game.columnTilt[column] != 0 && airborne == 0) {
                // && binds tighter than ||, so the negative-tilt case applies in any state.
                if (state == 0 && Game.columnTilt[column] > 0 && burnTimer < 0 || Game.columnTilt[column] < 0 && burnTimer > 0) {
                    altitude -= prevX + (prevX >> 1) + (prevX >> 2);
                } else {
                    altitude -= prevX;
                }
            } else {
                altitude -= (prevX >> 1) + (prevX >> 2);
            }
            // Clamped so the drop never overshoots the target.
            if (altitude < targetSpeed) {
                altitude = targetSpeed;
            }
        } else {
            // Fires only when the player racer starts from a standstill with no game flags set.
            if (altitude == 0 && state2 != 1 && state == 0 && Game.gameFlags == 0) {
                Game.playEffect(8, 11, (byte) 1, 2);
            }
            if (accelTimer > 0) {
                accelTimer -= dt;
            }
            altitude += dt * climbRate;
            if (altitude > targetSpeed) {
                altitude = targetSpeed;
            }
        }

        // Altitude above the 250 threshold counts only a third.
        int effectiveAltitude = altitude > Game.thresholdAt(250) ? Game.thresholdAt(250) + (altitude - Game.thresholdAt(250)) / 3 : altitude;
        int previousAngle;
        if (state == 0) {
            int heading = blinkTimer;
            moveX = formation;
            // formation becomes this step's travel distance; moveX keeps the previous one.
            formation = Game.scaleSpeed(effectiveAltitude, dt) / (10 * Game.speedUnit / 1024);
            int step = Game.scaleSpeed(Game.sinOf(Game.headingBase - heading), formation);
            // While airborne and turning, the lateral step is a fixed amount taken from
            // thresholdAt(15), or thresholdAt(5) when blinkTimer is ±2, with its sign taken from
            // blinkTimer.
            if (airborne != 0 && blinkTimer != 0) {
                int turnStep = Game.scaleSpeed(Game.thresholdAt(15), dt) / (10 * Game.speedUnit / 1024);
                if (blinkTimer == 2 || blinkTimer == -2) {
                    turnStep = Game.scaleSpeed(Game.thresholdAt(5), dt) / (10 * Game.speedUnit / 1024);
                }
                step = blinkTimer > 0 ? turnStep : -turnStep;
            }
            // No lateral movement while a burst count is running or while the player racer is
            // dead.
            if (burstCount <= 0 && (this != Game.playerRacer || !dead)) {
                posX += step;
            }
            // Negative headings are shifted by scaleBase before the sine lookup.
            int forward = Game.roundFixed(Game.sinOf(heading < 0 ? heading + Game.scaleBase : heading) * formation);
            if (airborne != 0) {
                forward = formation;
            }
            formation = forward;
            previousAngle = Game.columnAngles[column];
            // The column angle is read before and after advance2 so the angle change across the
            // move can drive the launch check below.
            advance2(formation);
            this.fadeTimer2 = Game.columnAngles[column];
            if (burstPending) {
                burstPending = false;
                burstCount2 = 0;
                // Strength 26 at a displayed speed of 100 or more, otherwise 20. fadeStep 1 runs
                // 12 ticks with the turnaround at 6, fadeStep 2 runs 10, and any other fadeStep
                // keeps the existing countdown.
                if (Game.toDisplaySpeed(effectiveAltitude) >= 100) {
                    burstCount2 = 26;
                } else {
                    burstCount2 = 20;
                }
                switch (fadeStep) {
                    case 1:
                        countdown = 12;
                        dimWidth = countdown / 2;
                        break;
                    case 2:
                        countdown = 10;
                        break;
                    default:
                        break;
                }
                countdownStart = countdown;
            }
            if (countdown > 0) {
                // Every 83 units of accumulated time remove one tick: countdownStart 12 with
                // rollCounter 250 gives 12 - 3 = 9.
                rollCounter += Game.frameTime - formation / 200;
                switch (fadeStep) {
                    case 1:
                        if (Game.bonusTime == 0) {
                            Game.beginBonus(0);
                        }
                        Game.bonusTime += Game.frameTime;
                        Game.totalBonusTime += Game.frameTime;
                        Game.bonusTimeShown = Game.bonusTime;
                        // In the first half furthestRank rises and delayedX records its peak; it
                        // then falls and is forced to 0 on the last tick.
                        if (countdown > dimWidth) {
                            furthestRank += burstCount2 * formation / 400;
                            if (furthestRank > delayedX) {
                                delayedX = furthestRank;
                            }
                        } else if (countdown > 1) {
                            furthestRank -= burstCount2 * formation / 400;
                        } else if (countdown == 1) {
                            furthestRank = 0;
                        }
                        dimHeight = rollCounter / 83;
                        altType = 0 + dimHeight;
                        break;
                    case 2:
                        dimHeight = rollCounter / 83;
                        altType = 13 + dimHeight;
                        break;
                    default:
                        break;
                }
                countdown = countdownStart - dimHeight;
                // Ending clears the shared bonus time and every countdown field so the next
                // pending start begins from zero.
                if (countdown <= 0) {
                    if (fadeStep == 1) {
                        Game.postEvent(30, false, false, false);
                    }
                    Game.stopEffect(19);
                    Game.bonusTime = 0;
                    dimHeight = 0;
                    fadeStep = 0;
                    comboCount = 0;
                    rollCounter = 0;
                    countdown = 0;
                }
            }
        } else {
            // Other states move the same way, but without the airborne turn step or countdown
            // effects; state 3 never moves sideways.
            int heading = blinkTimer;
            moveX = formation;
            formation = Game.scaleSpeed(effectiveAltitude, dt) / (10 * Game.speedUnit / 1024);
            int step = Game.scaleSpeed(Game.sinOf(Game.headingBase - heading), formation);
            int forward = Game.roundFixed(Game.sinOf(heading < 0 ? heading + Game.scaleBase : heading) * formation);
            if (state != 3) {
                posX += step;
            }
            previousAngle = Game.columnAngles[column];
            advance2(forward);
            this.fadeTimer2 = Game.columnAngles[column];
        }
        // furthestRank changes only while comboCount is 0. With burstLength 8 it rises while
        // burstLeft is 5 to 8, doubled at 5 and 6 when comboActive. It falls at 2 to 4, doubled at
        // 2, and is zeroed at 1.
        if (burstLeft > 0) {
            boostAccum += Game.frameTime - formation / 200;
            if (comboCount == 0) {
                if (state == 0) {
                    if (Game.bonusTime == 0) {
                        Game.beginBonus(0);
                    }
                    Game.bonusTimeShown = Game.bonusTime += Game.frameTime;
                    Game.totalBonusTime += Game.frameTime;
                }
                if (burstLeft > burstLength / 2) {
                    furthestRank += burstPower * formation / 400 * (comboActive && burstLeft <= burstLength * 3 / 4 ? 2 : 1);
                    if (furthestRank > delayedX) {
                        delayedX = furthestRank;
                    }
                } else if (burstLeft > 1) {
                    furthestRank -= burstPower * formation / 400 * (comboActive && burstLeft <= burstLength / 4 ? 2 : 1);
                } else if (burstLeft == 1) {
                    furthestRank = 0;
                }
            }
            // burstLeft is recomputed from total elapsed time each step, so a long step can skip
            // ticks.
            burstLeft = burstLength - boostAccum / 83;
            if (burstLeft <= 0) {
                burstLeft = 0;
                boostAccum = 0;
                if (state == 0) {
                    Game.stopEffect(19);
                    Game.bonusTime = 0;
                }
                comboCount = 0;
                if (state == 0) {
                    Game.postEvent(30, false, false, false);
                }
            }
        }
        // Set true only on the step in which an airborne arc reaches the ground.
        fellOff = false;
        if (furthestRank == 0) {
            // Leaving a column whose angle drops sharply launches the racer.
            if (previousAngle - this.fadeTimer2 > 4 * Game.scaleBase / 360 && formation > 0) {
                if (state == 0) {
                    // Only state 0 recomputes the launch velocity from the previous column's
                    // angle; other states reuse the auraTimer they already hold.
                    auraTimer = Game.sinOf(Game.headingBase - previousAngle) * formation / dt;
                }
                furthestRank = Game.roundFixed(Game.roundFixed(auraTimer) * dt);
                furthestRank = furthestRank - Game.roundFixed(Game.sinOf(Game.headingBase - this.fadeTimer2) * formation);
                delayedX = furthestRank;
                chainSprite = column;
                blinkCount = lane;
            }
        } else if (burstLeft <= 0 && countdown <= 0) {
            furthestRank += Game.roundFixed(Game.roundFixed(auraTimer) * dt);
            furthestRank = furthestRank - Game.roundFixed(Game.sinOf(Game.headingBase - this.fadeTimer2) * formation);
            if (furthestRank > delayedX) {
                delayedX = furthestRank;
            }
            auraTimer -= dt * 2200;
            if (furthestRank <= 0) {
                fellOff = true;
                // A hard landing, faster than speedUnit*1200 downward, bounces back up at a third
                // of that speed and stays airborne at height 1. This needs either a dead racer
                // still moving or a flat landing column; otherwise the arc stops.
                if (dead && altitude > 0 && auraTimer < -Game.speedUnit * 1200) {
                    auraTimer = -(auraTimer / 3);
                    furthestRank = 1;
                } else if (auraTimer < -Game.speedUnit * 1200 && this.fadeTimer2 == 0) {
                    auraTimer = -(auraTimer / 3);
                    furthestRank = 1;
                } else {
                    auraTimer = 0;
                    furthestRank = 0;
                }
            }
        }
        // Off-track check against both road edges: 1 = partly off, 2 = fully off.
        hitZ = kind;
        kind = 0;
        int nearEdge = posX - collisionBox[5 + tilt];
        int farEdge = posX + collisionBox[5 - tilt];
        int left = leftBound();
        if (nearEdge < left) {
            // cooldownMax records the side, 1 for left and 2 for right, for the next step's edge
            // checks; the right check overrides the left one.
            cooldownMax = 1;
            if (farEdge < left) {
                kind = 2;
            } else {
                kind = 1;
            }
        }
        int right = rightBound();
        if (farEdge > right) {
            cooldownMax = 2;
            if (nearEdge > right) {
                kind = 2;
                return;
            }
            kind = 1;
        }
    }

    // Signed distance to another racer: rows and columns weighted by 1024, plus the lane difference.
    final int distanceFrom(Racer other) {
        // Rows differ by 1 with laneCount 4 and columns by 2 gives (4+2) << 10 = 6144, plus the
        // lane difference. Rows and columns dominate while the lane difference stays within ±1023.
        int dr = (row - other.row) * Game.laneCount;
        int dc = column - other.column;
        return ((dr + dc) << 10) + lane - other.lane;
    }

    // Like distanceFrom, but the column difference wraps around the lane count.
    private static int wrappedOffset(int a, int b2, int c, int d) {
        // Takes the shorter way around: with laneCount 8, a = 7 and c = 1 give 6, which becomes
        // -2.
        int diff = a - c;
        if (Math.abs(diff) > Game.laneCount >> 1) {
            if (diff > 0) {
                diff -= Game.laneCount;
            } else {
                diff += Game.laneCount;
            }
        }
        return (diff << 10) + b2 - d;
    }

    private int currentThreshold() {
        int threshold = thresholds[timer];
        // Returns 0 whenever state2 is 0 or negative.
        return state2 > 0 ? threshold : 0;
    }

    private int leftBound() {
        int extent = Game.leftExtent(column);
        // Each extent unit pulls the edge one laneWidth in from -halfWidth; rightBound mirrors
        // this from +halfWidth.
        return -Game.halfWidth + extent * Game.laneWidth;
    }

    private int rightBound() {
        int extent = Game.rightExtent(column);
        return Game.halfWidth - extent * Game.laneWidth;
    }
}
