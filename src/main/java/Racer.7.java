/**
 * Holds one racer's speed, gear, steering, drift, boost and marker state, plus static fields
 * shared by every racer: held-key flags, drift columns, countdowns and the marker and glow
 * rectangles. updateState runs once per frame. It reads keys into the static flags and filters
 * them by stun and race state, then updates the drift, the steering offset camY, the boost state
 * state2 and braking. Next it picks the gear from thresholds, sets targetSpeed and calls advance4.
 * After that it derives tilt, camera tilt, cooldowns, the skid sound, the marker step and the
 * glow-bar phases. When Game.finished is set, a short path only brakes to a stop, advances,
 * re-picks the gear, banks any drift and drains boost, then returns.
 */
final class Racer {

    int type;
    int airTime;
    Animation animation;
    static Animation baseAnimation;
    private short[][] bodyParts = new short[12][];
    int state;
    boolean active;
    int reaction;
    int rankColor;
    boolean bonusActive;
    int bonusScore;
    int aiTimeout;
    static int counter;             // time spent at high speed on track 29
    boolean marked = false;
    /**
     * Indexed as offsets[5 - tilt], so tilt -4..4 reads entries 9..1, and offsets[11] is the full
     * length of the glow bar; at least 12 entries are needed.
     */
    int[] offsets;
    int speedLimit;
    int power;
    int maxSpeed;
    /**
     * The gear search keeps timer within 1..length-1; the last entry is subtracted when a boost
     * state sets targetSpeed.
     */
    int[] thresholds;               // speed thresholds of the gears
    int[] levels;
    /**
     * Forced to 1 whenever speed is 0.
     */
    int timer;                      // current gear
    int offsetX;
    int offsetY;
    int state2;
    int altitude;                   // current speed
    int attackA;
    int armor;
    int attackC;
    int boostBonus;
    int baseSpeed;
    int targetSpeed;
    /**
     * Subtracted from altitude to find the speed before this frame's change, which decides whether
     * dirty bit 32 is set.
     */
    private int altitudeDelta;
    /**
     * Outside drifts this is the steering target that camY eases toward by half the gap each idle
     * frame, clamped to ±steerLimit; during a drift it only holds a marker value of -1, 1, 2 or
     * -2.
     */
    int blinkTimer;
    /**
     * Steering and drift offset; its gap to Game.cameraX decides tilt, and it is reset to 0 when a
     * drift ends.
     */
    private int camY;
    private int driftLimit;
    private int chargeTimer;        // steering direction: -1 left, 1 right, 0 none
    private int overshoot;
    int glide;
    int driftDirection;             // -1 / 1 while drifting, 0 otherwise
    /**
     * True from the start of a drift until camY first reaches the curve limit.
     */
    private boolean grounded;
    /**
     * Set once camY overshoots the next column's limit, after which left and right input no longer
     * shape that drift.
     */
    private boolean dead2;
    private long deathTime;         // how long steering has been held
    int column;
    private int homeX;
    int posX;
    int lane;
    private int sideSpeed;
    int furthestRank;
    private int prevColumn;
    int row;
    private int prevX;
    int screenX;
    int screenY;
    private int scrollX;
    private int scrollY;
    private boolean fellOff;
    private int fallTimer;
    private int fallFrame;
    private int hitZ;
    int kind;
    int cooldownMax;
    boolean inert;
    int blinkTimer2;
    boolean dead;
    private boolean paused;
    private int pauseTimer = 0;
    int reactionTarget;
    int airborne;                   // remaining boost time
    /**
     * Multiplier on the per-frame boost drain.
     */
    private int burstCount;
    private int accumulator;
    /**
     * While positive, every key flag is cleared for the frame.
     */
    private int stunTimer;
    /**
     * Set to Config.jumpCooldown when braking cancels a drift; while positive, brake input is
     * ignored.
     */
    private int jumpTime;
    /**
     * Any steering or drift key clears it at once if it is in (0, Config.inputDelayMax].
     */
    private int inputDelay;
    /**
     * Used only on the finished path, where it gates how often tilt may change.
     */
    static int globalTick;
    private static boolean moving;
    public static int bonusCounter; // time without any input
    int earnings;
    int tilt;
    /**
     * Marker frame counter; clipY moves down one third of the sprite per step, so steps 0..2 cover
     * the sprite, and from 3 on the marker waits for markerDelay.
     */
    private static int markerStep;
    private static int markerDelay;
    private static int previousTilt;
    static int skidTimer;
    static int alarmTimer;
    static int laneWidth;
    /**
     * Countdown restarted to Config.lookAheadTime on braking, steering and starting from rest; a
     * value above lookAheadTime - lookAheadWindow marks a recent restart.
     */
    static int lookAheadSpeed;
    private static int driftDelay;
    static int bestLap;
    private static int bonusDelay;
    /**
     * Set to -1 when a drift ends and to 0 when one starts while settings[3] is 0.
     */
    static int driftCombo;
    /**
     * Counted down by dt while drifting; after the drift, a value below Screen.driftSoundInterval
     * shows one message and is reset.
     */
    int hits;
    int comboCount;
    public static int soundVolume = 0;
    static Animation ultMotion = null;
    static boolean cancelDrift;
    public int laps = 0;
    public int burstLeft = 0;
    public int countdown = 0;
    private int countdown2 = 0;
    private int crushTimer = 0;
    private int blinkTimer3 = 0;
    /**
     * Phase 0..4 of the glow bar sequence run near the end of updateState.
     */
    private int burstTimer = 0;
    /**
     * Absolute track position row * segmentCount + column captured in phase 1; -1 means not yet
     * captured.
     */
    private int pathLength;
    private int rewardTiles = 0;
    private int rewardPage = 0;
    /**
     * Marker and glow rectangles are written here each frame and never read in this method.
     */
    private static int markerX;
    private static int markerY;
    private static int clipX;
    private static int clipY;
    private static int anchorX;
    private static int anchorY;
    private static int glowX;
    private static int glowY;
    private static int glowW;
    private static int glowH;
    static int delayTimer;
    static int attackTimer;
    /**
     * Static key flags holding 0 or 1, reloaded at the start of every live frame.
     */
    private static int brakeHeld = 0;
    private static int leftHeld = 0;
    private static int rightHeld = 0;
    /**
     * Player columns at drift start and at the point where camY passes the next limit; their span
     * is used when a drift is banked.
     */
    private static int driftStartColumn = 0;
    private static int driftEndColumn = 0;

    /**
     * Per-frame update of speed, steering, drifting, boosting and the
     * on-screen markers; {@code dt} is the time of the frame.
     */
    private void updateState(int dt) {
        // Accumulates Game.frameTime, not dt, and any frame that misses a condition resets it, so
        // 15000 must be reached in one unbroken stretch.
        if (!this.inert && this.altitude >= Game.toSpeed(40) && Game.trackId == 29 && this.state2 != 1) {
            counter += Game.frameTime;
        } else {
            counter = 0;
        }

        // On firing, counter goes back to 0 so the event needs another full stretch. The
        // subtraction takes away bonusPoints * 100 / 100, which is all of them, and the rival is
        // given reaction 3 with target -1.
        if (counter >= 15000) {
            Game.playSound(21);
            Game.showMessage(Message.highSpeed);
            Game.showTimedText(Game.getString(1203), 39, 119, 6);
            counter = 0;
            if (Game.bonusPoints > 0) Game.bonusPoints -= (Game.bonusPoints * 100) / 100;

            Game.rival.reactionTarget = -1;
            Game.rival.reaction = 3;
        }

        // Pays 10000 once while comboCount is 0; bonusGiven latches that, and a later combo above
        // 0 unlatches it, so the next return to 0 pays again.
        if (Game.player.bonusActive) {
            if (!Game.bonusGiven && comboCount == 0) {
                Game.bonusGiven = true;
                Game.player.bonusScore += 10000;
                Game.showText(Game.replace(Game.getString(1221), "%s0", "10"), 39, 118);
            } else if (comboCount > 0) {
                Game.bonusGiven = false;
            }
        }

        // Death drops the player's bonus and boost and starts a 12000 soundVolume countdown in
        // frame time; a speed above 200 units cuts it to 0.
        if (this.dead) {
            if (Game.player.bonusActive) {
                Game.player.bonusActive = false;
                Game.player.bonusScore = 0;
                Game.boost = 0;
            }
            soundVolume = 12_000;
        }
        if (soundVolume > 0) {
            soundVolume -= Game.frameTime;
            if (this.altitude > Game.toSpeed(200)) soundVolume = 0;
        }
        // alarmTimer runs down only while speed exceeds alarmSpeed, because && skips the decrement
        // otherwise. Adding the interval keeps the overshoot: timer 20, dt 50 and interval 500
        // give -30, then 470.
        if (this.altitude > Screen.alarmSpeed && (alarmTimer -= dt) < 0) {
            alarmTimer += Screen.alarmInterval;
            Game.playSound(this.altitude > Screen.highAlarmSpeed ? 1 : 0);
        }
        // bestLap is counted down by dt and can end slightly below 0.
        if (bestLap > 0) bestLap -= dt;

        // Finished: speed falls by brakeDecel * dt / 4096 (fixed point, >>12), floored at 0, and
        // targetSpeed is pinned to it. Example: brakeDecel 8192 and dt 50 take 100 per frame.
        if (Game.finished) {
            this.glide = 0;
            this.altitude -= (Config.brakeDecel * dt) >> 12;
            if (this.altitude < 0) this.altitude = 0;
            this.targetSpeed = this.altitude;
            this.advance4(dt);

            globalTick += dt;
            if (!this.dead) {
                // In gameMode 8, up to Game.lastRow, the racer is held level with cooldowns reset.
                if (this.row <= Game.lastRow && Game.gameMode == 8) {
                    this.state2 = 0;
                    this.tilt = 0;
                    this.resetCooldowns();
                } else {
                    this.state2 = 0;
                    // Above 60 units, a level racer picks a lean after 1228 ticks from the sum of
                    // curves over the player's next five columns. A positive sum gives ~1, which
                    // is -2; zero or negative gives 2.
                    if (this.altitude > Game.toSpeed(60)) {
                        if (this.tilt == 0) {
                            if (globalTick > 1228) {
                                int x = 0;
                                for (int y = Game.player.column; y < Game.player.column + 5; ++y) {
                                    x += Game.curves[y % Game.curves.length];
                                }
                                this.tilt = x > 0 ? ~1 : 2;
                                globalTick = 0;
                            }
                        } else if (globalTick > 819) {
                            globalTick = 0;
                            if (this.tilt < 0) {
                                if (this.tilt > ~3) {
                                    --this.tilt;
                                }
                            } else if (this.tilt > 0 && this.tilt < 4) {
                                ++this.tilt;
                            }
                        }
                        if (this.furthestRank == 0) {
                            this.tickCooldowns(dt, Config.animStep, 1, this.tilt != 0 || lookAheadSpeed > Config.lookAheadTime - Config.lookAheadWindow);
                        }
                    } else {
                        this.resetCooldowns();
                    }
                }
            }
            // Gear g means speed is at least thresholds[g-1]. With {0,100,200,300} and speed 250
            // the climb goes 1→2→3 and stops at length-1; speed 50 from gear 3 falls 3→2→1.
            if (this.altitude == 0) {
                this.timer = 1;
            } else {
                if (this.timer <= 0) this.timer = 1;
                while (this.timer < this.thresholds.length - 1 && this.altitude >= this.thresholds[this.timer]) {
                    ++this.timer;
                }
                while (this.timer > 1 && this.altitude < this.thresholds[this.timer - 1]) {
                    --this.timer;
                }
            }

            // A drift still counting down when the race ends is dropped without being banked.
            if (Game.driftTimer > 0) {
                Game.driftTimer = 0;
                Game.playSound(4);
                Game.driftScore = 0;
            }

            // Boost keeps draining by frameTime * burstCount per frame on the finished path.
            if (this.airborne > 0) {
                this.accumulator += Game.frameTime;
                this.airborne -= dt;
                Game.boost -= Game.frameTime * this.burstCount;
                if (Game.boost <= 0) { Game.boost = 0; this.airborne = 0; }
            }
            // Returning here skips all input, steering and marker logic.
            return;
        }

        // markerDelay runs down by Game.tickTime only after the marker has shown its three steps.
        if (markerStep >= 3 && markerDelay >= 0) markerDelay -= Game.tickTime;

        // Read before advance4; stillUnranked below reads furthestRank again after it.
        boolean unranked = this.furthestRank == 0;

        brakeHeld = Game.isKeyDown(Game.keyBrake) ? 1 : 0;
        leftHeld = Game.isKeyDown(Game.keyLeft) ? 1 : 0;
        rightHeld = Game.isKeyDown(Game.keyRight) ? 1 : 0;
        int driftLeft = Game.isKeyDown(Game.keyDriftLeft) ? 1 : 0;
        int driftRight = Game.isKeyDown(Game.keyDriftRight) ? 1 : 0;
        boolean boostPressed = Game.wasKeyPressed(Game.keyBoost);
        boolean brakePressed = Game.wasKeyPressed(Game.keyBrake);

        // A steering or drift key cuts a short pending delay to 0 before the countdowns run.
        if (this.inputDelay <= Config.inputDelayMax && this.inputDelay > 0 && (driftLeft > 0 || driftRight > 0 || leftHeld > 0 || rightHeld > 0)) {
            this.inputDelay = 0;
        }

        this.inputDelay = reduceTowardZero(this.inputDelay, dt);
        this.stunTimer = reduceTowardZero(this.stunTimer, dt);
        this.jumpTime = reduceTowardZero(this.jumpTime, dt);

        // Holding left and right together cancels all steering and drift input.
        if (leftHeld != 0 && rightHeld != 0) {
            leftHeld = 0;
            rightHeld = 0;
            driftLeft = 0;
            driftRight = 0;
        }

        // Any key sets moving and resets bonusCounter; once bonusCounter reaches Config.idleTime,
        // targetSpeed falls to half of maxSpeed below.
        if ((moving = leftHeld != 0 || rightHeld != 0 || driftLeft != 0 || driftRight != 0 || boostPressed || brakePressed)) {
            bonusCounter = 0;
        } else {
            bonusCounter += dt;
        }

        // Stun, state2 == 1 or a finished race wipes all input; counter is reset only for the last
        // two.
        if (this.stunTimer > 0 || this.state2 == 1 || Game.finished) {
            if (this.state2 == 1 || Game.finished) counter = 0;
            brakeHeld = 0;
            leftHeld = 0;
            rightHeld = 0;
            driftLeft = 0;
            driftRight = 0;
            if (this.state2 == 1 || Game.finished) brakeHeld = 0;
            boostPressed = false;
            brakePressed = false;
        }

        // A boost press or a running jumpTime blocks braking for this frame.
        if (boostPressed || this.jumpTime > 0) {
            brakeHeld = 0;
            brakePressed = false;
        }
        // A dead racer brakes on its own while blinkTimer2 < Config.deadBrakeTime.
        if (this.dead && this.blinkTimer2 < Config.deadBrakeTime) brakeHeld = 1;

        // A fresh left or right press restarts deathTime, and holding adds dt, so it measures only
        // the current hold.
        if (Game.wasKeyPressed(Game.keyLeft) || Game.wasKeyPressed(Game.keyRight)) {
            this.deathTime = 0L;
        }
        if (leftHeld > 0 || rightHeld > 0) {
            this.deathTime += (long) dt;
        }

        // A drift starts only when enabled, at or above driftMinSpeed, unranked, and either a
        // drift key is held or steering has been held longer than holdTime on a curved column.
        // holdTime is 3000 with easy controls, 2000 otherwise, and 25 in gameMode 4.
        if (this.driftDirection == 0) {
            int holdTime = Game.easyControls ? 3000 : 2000;
            if (Game.gameMode == 4) holdTime = 25;

            if (Game.driftEnabled && this.altitude >= Screen.driftMinSpeed && this.furthestRank == 0
                    && (driftLeft > 0 || driftRight > 0 || this.deathTime > holdTime && Game.curves[this.column] != 0)) {
                // Left (-1) needs left input with curve > 0, right (1) needs right input with
                // curve < 0. Example: driftLeft with curve -3 enters this branch, and without
                // right input no drift starts.
                if ((driftLeft <= 0 && leftHeld <= 0) || Game.curves[this.column] <= 0) {
                    if ((driftRight > 0 || rightHeld > 0) && Game.curves[this.column] < 0) {
                        this.driftDirection = 1;
                        this.grounded = true;
                        this.dead2 = false;
                        this.blinkTimer = 0;
                        driftStartColumn = Game.player.column;
                    }
                } else {
                    this.driftDirection = -1;
                    this.grounded = true;
                    this.dead2 = false;
                    this.blinkTimer = 0;
                    driftStartColumn = Game.player.column;
                }
                // On a start, an earlier drift whose driftTimer is still running is banked: its
                // distance goes into totalDrift and its score into lastDriftScore. Only then is
                // driftTimer restarted at 4096.
                if (this.driftDirection != 0) {
                    Game.startSound(13, false, false, false);
                    if (Game.settings[3] == 0 && driftCombo == -1) {
                        driftCombo = 0;
                    }
                    if (Game.driftTimer <= 0) Game.beginDrift(0);
                    if (Game.driftTimer > 0) {
                        int distance = Game.driftDistance;
                        Game.totalDrift += distance;
                        Game.driftBonus = (Game.driftDistance / 100) * 10;
                        Game.playSound(4);
                        Game.lastDriftScore = Game.driftScore;
                        Game.driftScore = 0;
                        Game.driftBonus = 0;
                        Game.driftDistance = 0;
                    }
                    Game.driftTimer = 4096;
                }
            }

            // After a drift ends, driftTimer runs down by dt and banks the drift on reaching 0.
            if (!Game.finished && Game.driftTimer > 0 && (Game.driftTimer -= dt) <= 0) {
                // Span is the column count times 1024/100: 30 columns give 30720 / 100 = 307, so
                // driftBonus is 307 / 100 * 10 = 30.
                int span = (Math.abs(driftEndColumn - driftStartColumn) << 10) / 100;
                int distance = Game.driftDistance;
                Game.totalDrift += distance;
                Game.driftBonus = span / 100 * 10;
                Game.playSound(4);
                Game.lastDriftScore = Game.driftScore;
                Game.driftScore = 0;
                Game.driftBonus = 0;
                Game.driftDistance = 0;
            }
        } else {
            // The drift ends on cancelDrift, low speed, death, a straight column, or a curve whose
            // sign no longer matches the direction. camY and blinkTimer are reset to 0.
            if (cancelDrift || this.altitude < Screen.driftMinSpeed || this.dead
                    || (this.driftDirection != 0 && Game.curves[this.column] == 0)
                    || (this.driftDirection == -1 && Game.curves[this.column] < 0)
                    || (this.driftDirection == 1 && Game.curves[this.column] > 0)) {
                this.driftDirection = 0; this.grounded = false; this.dead2 = false; this.camY = 0; this.blinkTimer = this.camY;
                driftDelay = Config.driftDelayTime;
                driftCombo = -1; this.deathTime = 0L; cancelDrift = false;
                Game.stopSound(13);
            }
        }

        // While drifting the loop sound is restarted if it stopped, the score gains 8 per frame,
        // and driftDistance follows the column span.
        if (this.driftDirection != 0) {
            if (!Effects.isPlaying(13)) Game.startSound(13, false, false, false);
            Game.driftScore += 8;
            Game.driftDistance = (Math.abs(Game.player.column - driftStartColumn) << 10) / 100;
            // In gameMode 4 the label tiers are above 1000, 2500 and 4000; labelTimer restarts at
            // 30 only when the label text changes.
            if (Game.gameMode == 4) {
                Game.driftTime += (long) Game.frameTime;
                if (Game.driftScore > 4000) {
                    String label = Game.getString(1096);
                    if (!Game.driftLabel.equals(label)) {
                        Game.driftLabel = label;
                        Game.labelTimer = 30;
                    }
                } else if (Game.driftScore > 2500) {
                    String label = Game.getString(1095);
                    if (!Game.driftLabel.equals(label)) {
                        Game.driftLabel = label;
                        Game.labelTimer = 30;
                    }
                } else if (Game.driftScore > 1000) {
                    String label = Game.getString(1094);
                    if (!Game.driftLabel.equals(label)) {
                        Game.driftLabel = label;
                        Game.labelTimer = 30;
                    }
                }
            }
            laneWidth -= dt;
        } else {
            // Resetting laneWidth means the message shows once per drift that lowered it.
            if (laneWidth < Screen.driftSoundInterval) { Game.showMessage(Message.driftEnd); laneWidth = Screen.driftSoundInterval; }
        }

        if (leftHeld > 0) this.chargeTimer = -1;
        else if (rightHeld > 0) this.chargeTimer = 1;
        else this.chargeTimer = 0;

        // slower steering on some surfaces
        int penalty = 0;
        // Only kind != 0 looks at the surface; surfaces 0 and 1 cut steering by 5%, while 2 and
        // any other value leave it whole.
        if (this.kind != 0) {
            switch (Game.surfaceAt(this.cooldownMax, this.column, 3)) {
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
        // Shift binds looser than * and /, so this is (power * (100 - penalty) / 100) * 2, scaled
        // by dt and halved. Example: power 200 and penalty 5 give 190, then 380 before scaling.
        // Drifting doubles the step.
        int steerStep = Game.scale(this.power * (100 - penalty) / 100 << 1, dt) >> 1;
        if (this.driftDirection != 0) steerStep <<= 1;
        int cameraDelta = this.chargeTimer * steerStep;

        // With no steering or at rest, camY and Game.cameraX each take half the gap to blinkTimer:
        // blinkTimer 40 and camY 10 give camY 25 and cameraX +15.
        if (this.driftDirection == 0 && (cameraDelta == 0 || this.altitude == 0)) {
            int difference = this.blinkTimer - this.camY;
            this.camY += difference >> 1;
            Game.cameraX += difference >> 1;
            this.deathTime = 0L;
        } else {
            int delta = cameraDelta;
            // Straight-line steering or the swing phase of a drift restarts lookAheadSpeed.
            if (this.overshoot >= 0 && (delta == 0 || this.grounded)) {
                lookAheadSpeed = Config.lookAheadTime;
            }
            if (this.driftDirection != 0) {
                int curve = Game.curveAt(this.column);
                // Curve < 0 is a right drift. While grounded, camY climbs by driftStep until it
                // passes min(-curve, maxDriftAngle); curve -30 with a maximum of 40 gives a limit
                // of 30, and then grounded clears.
                if (curve < 0) {
                    if (this.grounded) {
                        int limit = (-curve < Screen.maxDriftAngle) ? -curve : Screen.maxDriftAngle;
                        if (this.camY > limit) {
                            this.camY = limit;
                            this.grounded = false;
                        } else this.camY += Screen.driftStep;
                    } else {
                        // The next column wraps by segmentCount. Past its limit camY eases back by
                        // half a step without crossing it, dead2 is set and the end column is
                        // recorded.
                        int nextLimit = -Game.curveAt((this.column + 1) % Game.segmentCount);
                        if (this.camY > nextLimit) {
                            this.dead2 = true;
                            this.camY -= Screen.driftStep >> 1;
                            if (this.camY < nextLimit) this.camY = nextLimit;
                            driftEndColumn = Game.player.column;
                        } else if (!this.dead2) {
                            this.blinkTimer = 2;
                            if (leftHeld == 1) {
                                this.camY -= Screen.driftStep >> 2;
                                if (this.camY < Screen.minDriftAngle) this.camY = Screen.minDriftAngle;
                                this.blinkTimer = ~0;
                            } else {
                                if (rightHeld == 1) { this.camY += Screen.driftStep >> 2; this.blinkTimer = 1; }
                                this.camY += Screen.driftStep >> 2;
                                if (this.camY > Screen.maxDriftAngle) this.camY = Screen.maxDriftAngle;
                            }
                        }
                    }
                } else if (curve > 0) {
                    if (this.grounded) {
                        int limit = (curve < Screen.maxDriftAngle) ? curve : Screen.maxDriftAngle;
                        if (this.camY < -limit) {
                            this.camY = -limit;
                            this.grounded = false;
                        } else this.camY -= Screen.driftStep;
                    } else {
                        int nextLimit = -Game.curveAt((this.column + 1) % Game.segmentCount);
                        if (this.camY < nextLimit) {
                            this.dead2 = true;
                            this.camY += Screen.driftStep >> 1;
                            if (this.camY > nextLimit) this.camY = nextLimit;
                            driftEndColumn = Game.player.column;
                        } else if (!this.dead2) {
                            this.blinkTimer = ~1;
                            if (rightHeld == 1) {
                                this.camY += Screen.driftStep >> 2;
                                if (this.camY > -Screen.minDriftAngle) this.camY = -Screen.minDriftAngle;
                                this.blinkTimer = 1;
                            } else {
                                if (leftHeld == 1) { this.camY -= Screen.driftStep >> 2; this.blinkTimer = ~0; }
                                this.camY -= Screen.driftStep >> 2;
                                if (this.camY < -Screen.maxDriftAngle) this.camY = -Screen.maxDriftAngle;
                            }
                        }
                    }
                }
            } else {
                // Normal steering moves camY and blinkTimer together, both clamped to ±steerLimit.
                this.camY += cameraDelta;
                this.blinkTimer += delta;
                int lowSpeed = Game.toSpeed(120);
                int highSpeed = Game.toSpeed(300);
                int steerLimit;
                // The limit falls linearly from maxSteer at speed 120 to maxSteer - steerRange at
                // 300, and above 300 it is minSteer. Halfway between gives maxSteer - steerRange /
                // 2, and below 120 it is maxSteer.
                if (this.altitude > highSpeed) {
                    steerLimit = Screen.minSteer;
                } else if (this.altitude < lowSpeed) {
                    steerLimit = Screen.maxSteer;
                } else {
                    steerLimit = Screen.maxSteer - Screen.steerRange * (this.altitude - lowSpeed) / (highSpeed - lowSpeed);
                }
                this.blinkTimer = (this.blinkTimer < -steerLimit) ? -steerLimit : (this.blinkTimer > steerLimit ? steerLimit : this.blinkTimer);
                this.camY = (this.camY < -steerLimit) ? -steerLimit : (this.camY > steerLimit ? steerLimit : this.camY);
            }
        }

        // A running burst or countdown ends any boost and forces state2 to 2 unless it is 1.
        if ((this.burstLeft > 0 || this.countdown > 0) && this.state2 != 1) {
            this.airborne = 0;
            this.state2 = 2;
        }
        if (this.airborne > 0) {
            this.accumulator += Game.frameTime;
            this.airborne -= dt;
            Game.boost -= Game.frameTime * this.burstCount;
            // The drain stops boost once Game.boost reaches 0 and keeps the value at 0.
            if (Game.boost <= 0) { Game.boost = 0; this.airborne = 0; }
        }
        // In these game modes, state2 == 1 on row 1 ends the race and disables input.
        if ((Game.gameMode == 10 || Game.gameMode == 4 || Game.gameMode == 3 || Game.gameMode == 8) && this.state2 == 1 && this.column >= 0 && this.row == 1) {
            this.state2 = 2;
            Game.raceEndState = 1;
            Game.inputEnabled = false;
        }

        if (!this.dead && this.state2 != 1 && (Game.gameMode != 7 || Game.started)) {
            if (boostPressed && this.timer != 0 && this.state2 != 0
                    && this.furthestRank == 0
                    && this.burstLeft <= 0
                    && this.countdown <= 0) {
                // The cost is random(3, 5) << 12 >> 4, which is the draw times 256; a draw of 4
                // needs 1024 boost.
                int boostNeeded = Game.random(3, 5) << 12;
                int boost = Game.boost;
                // Presses step through states: the player's bonus goes straight to 5. Otherwise
                // enough boost starts 3, with boostMark a fifth of boostMax below the current
                // boost; further presses go 3→4→5.
                if (Game.player.bonusActive && this.state2 != 5) {
                    Game.boost = boost;
                    this.setState(5);
                    Game.boostMark = 0;
                } else if (boost >= boostNeeded >> 4 && this.airborne <= 0) {
                    Game.boost = boost;
                    this.setState(3);
                    Game.boostMark = Game.boost - (Game.boostMax / 5);
                } else if (this.state2 == 3) {
                    Game.boost = boost;
                    this.setState(4);
                } else if (this.state2 == 4) {
                    Game.boost = boost;
                    this.setState(5);
                    Game.boostMark = 0;
                }
            } else if (this.airborne <= 0) {
                this.state2 = 2;
                Game.boostMark = 0;
            }
        }

        if (brakeHeld > 0) {
            // Braking in a drift cancels it, starts jumpTime so the brake is ignored briefly, and
            // drops boost states to 2.
            if (this.driftDirection != 0) {
                Game.stopSound(13);
                this.jumpTime = Config.jumpCooldown;
                this.driftDirection = 0;
                if (this.state2 > 2) {
                    this.state2 = 2;
                    this.airborne = 0;
                }
            } else {
                // Braking ends boost time. A press in any state but 0 may call Game.onBrake, and
                // braking sets state2 to 0 and restarts look-ahead.
                if (this.state2 > 2) this.airborne = 0;
                if (this.state2 != 0 && this.burstLeft <= 0 && this.countdown <= 0) {
                    if (brakePressed) {
                        if (Game.player.marked || Awards.isUnlocked(11) || Awards.isUnlocked(24)) Game.onBrake();
                        Game.startSound(27, false, false, false);
                    }
                    lookAheadSpeed = Config.lookAheadTime;
                    this.state2 = 0;
                }
            }
        }

        // The gear is re-picked with the same search as above; previousGear feeds dirty bit 256.
        int previousGear = this.timer;
        if (this.altitude == 0) {
            this.timer = 1;
        } else {
            if (this.timer <= 0) this.timer = 1;
            while (this.timer < this.thresholds.length - 1 && this.altitude >= this.thresholds[this.timer]) {
                ++this.timer;
            }
            while (this.timer > 1 && this.altitude < this.thresholds[this.timer - 1]) {
                --this.timer;
            }
        }

        if (unranked || this.dead) {
            if (this.state2 >= 2) {
                this.targetSpeed = this.currentThreshold();
                // Boost states add their speed field minus the top threshold, so the target equals
                // that field when currentThreshold() gives the last entry.
                if (this.state2 == 3)       this.targetSpeed = this.targetSpeed + this.attackA - this.thresholds[this.thresholds.length - 1];
                else if (this.state2 == 4)  this.targetSpeed = this.targetSpeed + this.armor - this.thresholds[this.thresholds.length - 1];
                else if (this.state2 == 5)  this.targetSpeed = this.targetSpeed + this.attackC - this.thresholds[this.thresholds.length - 1];
                else if (this.state2 == 6)  this.targetSpeed = this.targetSpeed + this.baseSpeed - this.thresholds[this.thresholds.length - 1];
                // Idle input overrides the gear target with half of maxSpeed.
                if (bonusCounter >= Config.idleTime) this.targetSpeed = this.maxSpeed / 2;
            } else {
                this.targetSpeed = 0;
            }
        } else {
            // A ranked racer, alive, aims for its current speed.
            this.targetSpeed = this.altitude;
        }

        if (this.state2 > 0 && this.altitude == 0) {
            lookAheadSpeed = Config.lookAheadTime;
        }
        // Look-ahead runs down only outside drifts, and is cleared below 50 units in states 0 and
        // 1.
        if (lookAheadSpeed > 0) {
            if (this.driftDirection == 0) lookAheadSpeed -= dt;
            if (this.state2 < 2 && this.altitude < Game.toSpeed(50)) lookAheadSpeed = 0;
        }
        // advance4 runs with the targetSpeed chosen above.
        this.altitudeDelta = this.altitude;
        this.advance4(dt);
        this.altitudeDelta = this.altitude - this.altitudeDelta;

        if (this.prevX != this.row) Game.dirtyFlags |= 1;
        // Reread after advance4, and used for the cooldown choice below.
        boolean stillUnranked = this.furthestRank == 0;
        // A moving unranked racer queues an action by kind: kind 2 uses 4, kind 1 uses 2 when
        // cooldownMax is 1 and 3 otherwise.
        if (this.altitude > 0 && stillUnranked) {
            if (this.kind == 2) {
                queueAction(4, Config.actionDelay, false, 10);
            } else if (this.kind == 1) {
                queueAction(this.cooldownMax == 1 ? 2 : 3, Config.actionDelay, false, 10);
            }
        }
        // A pending hit or a kind-2 racer with hitZ != kind restarts attackTimer at
        // Game.hitDuration whenever it has run out.
        if ((this.kind == 2 && this.hitZ != this.kind) || Game.hitPending) {
            if (attackTimer > 0) attackTimer -= Game.frameTime;
            else attackTimer = Game.hitDuration;
        } else if (attackTimer > 0) {
            attackTimer -= Game.frameTime;
        }
        // hitPending is consumed every frame, whether or not it was set.
        Game.hitPending = false;

        // Compares the displayed value of the new and old speed, each doubled, and flags bit 32
        // only on a visible change.
        if (Game.displaySpeed(this.altitude << 1) != Game.displaySpeed(this.altitude - this.altitudeDelta << 1)) {
            Game.dirtyFlags |= 32;
        }
        // posX is clamped to ±(roadHalfWidth + roadMargin).
        if (this.posX >= Game.roadHalfWidth + Game.roadMargin) this.posX = Game.roadHalfWidth + Game.roadMargin;
        else if (this.posX <= -(Game.roadHalfWidth + Game.roadMargin)) this.posX = -(Game.roadHalfWidth + Game.roadMargin);
        if (this.timer != previousGear) Game.dirtyFlags |= 256;

        Game.updateSegment(this.column);
        // Three times the player's curve, negated: curve 4 gives -12.
        int tiltLimit = -Game.curves[Game.player.column] * 3;

        if (this.driftDirection == 0) {
            // Modes 1 and 3 push cameraTilt toward tiltLimit; modes 2 and 4 return it to 0 at
            // double step; any other mode eases it back to 0.
            if (Game.cameraMode == 1) {
                Game.cameraTilt -= Screen.tiltStep;
                if (Game.cameraTilt <= tiltLimit) Game.cameraTilt = tiltLimit;
            } else if (Game.cameraMode == 2) {
                Game.cameraTilt += Screen.tiltStep << 1;
                if (Game.cameraTilt >= 0) Game.cameraTilt = 0;
            } else if (Game.cameraMode == 3) {
                Game.cameraTilt += Screen.tiltStep;
                if (Game.cameraTilt >= tiltLimit) Game.cameraTilt = tiltLimit;
            } else if (Game.cameraMode == 4) {
                Game.cameraTilt -= Screen.tiltStep << 1;
                if (Game.cameraTilt <= 0) Game.cameraTilt = 0;
            } else if (Game.cameraTilt > 0) {
                Game.cameraTilt -= Screen.tiltStep;
                if (Game.cameraTilt <= 0) Game.cameraTilt = 0;
            } else if (Game.cameraTilt < 0) {
                Game.cameraTilt += Screen.tiltStep;
                if (Game.cameraTilt >= 0) Game.cameraTilt = 0;
            }
        } else {
            // In a drift, tilt builds only while the offset is exactly fullDriftAngle and a side
            // is held, up to ±maxDriftTilt.
            int angle = this.camY - Game.cameraX;
            if (angle < 0) angle = -angle;
            if (leftHeld == 1 && angle == Screen.fullDriftAngle) {
                Game.cameraTilt -= Screen.driftTiltStep;
                if (Game.cameraTilt < -Screen.maxDriftTilt) Game.cameraTilt = -Screen.maxDriftTilt;
            } else if (rightHeld == 1 && angle == Screen.fullDriftAngle) {
                Game.cameraTilt += Screen.driftTiltStep;
                if (Game.cameraTilt > Screen.maxDriftTilt) Game.cameraTilt = Screen.maxDriftTilt;
            } else if (Game.cameraTilt > 0) {
                Game.cameraTilt -= Screen.driftTiltStep;
                if (Game.cameraTilt <= 0) Game.cameraTilt = 0;
            } else if (Game.cameraTilt < 0) {
                Game.cameraTilt += Screen.driftTiltStep;
                if (Game.cameraTilt >= 0) Game.cameraTilt = 0;
            }
        }
        Game.viewX = Game.cameraX + Game.cameraTilt;
        int offset = this.camY - Game.cameraX;

        previousTilt = this.tilt;
        this.tilt = 0;
        // Example: previous tilt 0 with offset beyond tiltLevel4 gives -4, which the one-step
        // limit below turns into -1.
        if      (offset <= -Screen.tiltLevel4) this.tilt = -4;
        else if (offset <= -Screen.tiltLevel3) this.tilt = -3;
        else if (offset <= -Screen.tiltLevel2) this.tilt = -2;
        else if (offset <= -Screen.tiltLevel1) this.tilt = -1;
        else if (offset >=  Screen.tiltLevel4) this.tilt =  4;
        else if (offset >=  Screen.tiltLevel3) this.tilt =  3;
        else if (offset >=  Screen.tiltLevel2) this.tilt =  2;
        else if (offset >=  Screen.tiltLevel1) this.tilt =  1;

        // the tilt changes by at most one step per frame
        if (this.tilt < previousTilt) this.tilt = previousTilt - 1;
        else if (this.tilt > previousTilt) this.tilt = previousTilt + 1;

        // Tilt is capped at 3, or 4 while drifting; hitting the cap in the drift's direction
        // stores the offset in driftLimit.
        int maxTilt = (this.driftDirection == -1 || this.driftDirection == 1) ? 4 : 3;
        if (this.tilt > maxTilt) {
            this.tilt = maxTilt;
            if (this.driftDirection == 1) this.driftLimit = offset;
        }
        if (this.tilt < -maxTilt) {
            this.tilt = -maxTilt;
            if (this.driftDirection == -1) this.driftLimit = offset;
        }

        // Falling off plays a sound in state 0 and stuns the racer unless it is dead.
        if (this.fellOff) {
            if (this.state == 0) Game.startSound(30, false, false, false);
            if (!this.dead) {
                Game.playSound(3);
                this.stunTimer = Config.stunTime;
            }
        }

        if (stillUnranked) {
            int surface = 2;
            if (this.kind != 0) surface = Game.surfaceAt(this.cooldownMax, this.column, 3);
            // Racers of kind 0 count as surface 2.
            if (surface == 2) {
                this.tickCooldowns(dt, Config.animStep, 1, this.altitude > 0 && (lookAheadSpeed > Config.lookAheadTime - Config.lookAheadWindow || this.tilt == 0 && this.targetSpeed < this.altitude >> 1));
            } else {
                this.tickCooldowns(dt, Config.animStep, 1, this.altitude > 0);
            }
        } else {
            this.resetCooldowns();
        }
        if (!this.dead) this.scrollCamera();

        // tiltOffset comes from entries 1..9 of offsets, for tilt 4..-4.
        int tiltOffset = this.offsets[5 - this.tilt];
        int sidePosition = this.posX + tiltOffset;
        boolean leftSide = Game.checkSide(Game.sideFlag);
        // skidTimer runs down only while the shifted position is on the side checkSide reports,
        // and each expiry adds skidInterval and plays the sound.
        if (this.state2 != 1 && ((sidePosition < 0 && leftSide) || (sidePosition > 0 && !leftSide))
                && (skidTimer -= dt) < 0) {
            skidTimer += Screen.skidInterval;
            Game.playSound(2);
        }

        if (this.burstLeft <= 0 && this.countdown <= 0) {
            int drawX = this.screenX;
            int drawY = this.screenY;
            if (Game.markerSprite != null) {
                int[] point = Game.tempPoint;
                // The marker restarts when the column differs from homeX, the last run is done and
                // its delay expired, and speed exceeds a quarter of maxSpeed; checkpoint columns
                // get the long delay.
                if (this.column != this.homeX && markerStep >= 3 && markerDelay < 0 && this.altitude > this.maxSpeed / 4) {
                    markerStep = 0;
                    markerDelay = Game.checkpoints[this.column] ? Config.markerDelayLong : Config.markerDelayShort;
                }
                this.animation.locate(point, 4, drawX, drawY, 0, false, true);
                markerX = point[0];
                markerY = point[1];
                clipX = point[0];
                // The width is doubled and the height is cut to a third, one marker step.
                anchorX = Game.markerSprite.image.getWidth() << 1;
                anchorY = Game.markerSprite.image.getHeight() / 3;
                clipY = point[1] + Game.markerSprite.image.getHeight() * markerStep / 3;
                ++markerStep;
            }
        } else if (this.burstLeft > 0 || this.countdown > 0) {
            this.selectPalette();
        }

        rewards:
        {
            // Phase 0 clears the bar. Phase 1 captures pathLength and, with one tile, moves to the
            // fill phase when the position passes it or lane + offsets[11] reaches 1024. With more
            // tiles it skips to phase 3, and rewardPage 15 stops here.
            if (this.burstLeft <= 0 && this.countdown <= 0) {
                int drawX = this.screenX;
                int drawY = this.screenY;
                if (this.burstTimer == 0) {
                    this.blinkTimer3 = 0;
                    this.pathLength = -1;
                    this.rewardTiles = 0;
                    this.rewardPage = -1;
                }
                if (this.burstTimer == 1) {
                    if (this.rewardPage == 15) {
                        break rewards;
                    }
                    if (this.rewardTiles == 1) {
                        if (this.pathLength == -1) {
                            this.pathLength = this.column + this.row * Game.segmentCount;
                        }
                        if (this.row * Game.segmentCount + this.column - 1 >= this.pathLength || this.lane + this.offsets[11] >= 1024) {
                            this.blinkTimer3 = 0;
                            this.burstTimer = 2;
                        }
                    } else if (this.rewardTiles > 1) {
                        this.burstTimer = 3;
                    }
                }
                // Fill: height is barHeight * blinkTimer3 / offsets[11]; bar height 30,
                // offsets[11] 512 and blinkTimer3 256 give 15. A full bar, or passing two beyond
                // pathLength, moves on to phase 3.
                if (this.burstTimer == 2) {
                    int[] point = Game.tempPoint;
                    this.animation.locate(point, 4, drawX, drawY, 0, false, true);
                    glowX = point[0];
                    glowW = Game.barSprite.image.getWidth();
                    if (this.row * Game.segmentCount + this.column - 1 >= this.pathLength) {
                        this.blinkTimer3 = this.offsets[11];
                    } else {
                        this.blinkTimer3 = (this.lane + this.offsets[11]) % 1024;
                    }
                    glowH = Game.barSprite.image.getHeight() * this.blinkTimer3 / this.offsets[11];
                    glowY = point[1];
                    if (glowH >= Game.barSprite.image.getHeight()) this.burstTimer = 3;
                    if (this.row * Game.segmentCount + this.column - 2 >= this.pathLength) this.burstTimer = 3;
                } else if (this.burstTimer == 3) {
                    if (this.rewardPage == 15) {
                        this.rewardTiles = this.column - this.pathLength + 1;
                    } else if (this.row * Game.segmentCount + this.column - 2 - (this.rewardTiles - 1) >= this.pathLength
                            || (this.row * Game.segmentCount + this.column - this.rewardTiles == this.pathLength && this.lane + this.offsets[11] >= 1024)) {
                        this.burstTimer = 4;
                        this.blinkTimer3 = 0;
                    }
                }
                // Emptying: height shrinks as blinkTimer3 grows while glowY moves down by the same
                // amount, and a height of 0 returns to phase 0.
                if (this.burstTimer == 4) {
                    int[] point = Game.tempPoint;
                    this.animation.locate(point, 4, drawX, drawY, 0, false, true);
                    glowX = point[0];
                    glowW = Game.barSprite.image.getWidth();
                    if (this.row * Game.segmentCount + this.column - 2 - (this.rewardTiles - 1) >= this.pathLength) {
                        this.blinkTimer3 = this.offsets[11];
                    } else {
                        this.blinkTimer3 = (this.lane + this.offsets[11]) % 1024;
                    }
                    glowH = Game.barSprite.image.getHeight() - Game.barSprite.image.getHeight() * this.blinkTimer3 / this.offsets[11];
                    glowY = point[1] + Game.barSprite.image.getHeight() * this.blinkTimer3 / this.offsets[11];
                    if (glowH <= 0) this.burstTimer = 0;
                }
            } else if (this.burstLeft > 0 || this.countdown > 0) {
                this.resetTimer();
            }
        }
        // updateEvent runs only for a moving ranked racer.
        if (this.altitude > 0 && this.furthestRank != 0) {
            this.updateEvent(dt);
        }
    }
}
