/**
 * Runs one frame of driving for a car: it turns key input into drift, steering, nitro and brake
 * decisions, and picks a target speed and gear. It then calls updatePhysics and derives the camera
 * lean, body tilt, collision feedback, trail overlay and dust overlay from the result. Most
 * timers, the three held-key flags and the drift start and end lanes are static, so every instance
 * shares them. Many values also live on Game, which this method both reads and writes. Within the
 * method, order matters: input is filtered before drift and nitro decide anything, the target
 * speed is fixed before physics runs, and tilt is computed from the camera values set just before
 * it. Once Game.finished is set, a shorter path runs instead that brakes to a stop and returns
 * early.
 */
final class AiCar {
    int lane3;
    Shape frame;
    static Shape defaultImage;
    int kind;
    boolean active;
    int state;
    boolean alive;
    int scoreBonus;
    /**
     * Shared across instances. Grows by Engine.frameMs each frame while the stage-28 speed
     * condition holds and drops to zero otherwise, so only an unbroken run of 15000 reaches the
     * time-up event.
     */
    static int cycleCounter;
    /**
     * Indexed as 5 - tilt, so tilt -4..4 reads slots 9..1. Slot 11 is the span the dust overlay
     * measures its progress against.
     */
    int[] hitBox;
    int offsetX2;
    int steerRate;
    int maxSpeed;
    /**
     * Ascending speed thresholds for gear selection. The last entry also serves as the top-gear
     * speed that each boost stage's extra speed is measured from.
     */
    int[] gearSpeeds;
    int[] pathY;
    int gear;
    int frameNormal;
    int frameFlipped;
    int cooldown;
    /**
     * 1 ignores all input, 0 coasts to a target speed of zero on the ground, 2 drives at the
     * normal limit, and 3 to 6 add a stage-specific top speed on top of it.
     */
    int controlMode;
    int speed;
    int stage3Speed;
    int stage4Speed;
    int stage5Speed;
    int bodyHeight;
    int stage6Speed;
    private int hitPoints;
    int targetSpeed;
    private int speedDelta;
    private int boostLeft;
    /**
     * Holds the aim the car steers toward. While drifting it holds small codes (-2..2) for the
     * drift pose instead.
     */
    int aimAngle;
    /**
     * The car's lateral position relative to the camera. The camera X catches up with it when the
     * car is not drifting.
     */
    private int lateralDrift;
    private int lastLateral;
    private int steerDir;
    private int finishTime;
    int aimX;
    /**
     * Drift direction: -1 for a left drift, 1 for a right drift, 0 for none. Every drift rule in
     * the method branches on this value.
     */
    int fireMode;
    /**
     * True during a drift's first swing-out phase and cleared once lateralDrift reaches its limit.
     */
    private boolean boosted;
    /**
     * Set once a drift has overshot the next lane's offset. While it is set, the fine left and
     * right adjustment is skipped.
     */
    private boolean crashed;
    private long steerHoldTime;
    int lane;
    private int prevLane;
    int xPos;
    private int prevXPos;
    private int progressRate;
    int offsetX;
    int crouchState;
    private int impactSpeed;
    int lap;
    private int prevLap;
    int screenX;
    int screenY;
    private int forceRefresh;
    private int fadeStep;
    private boolean collided;
    private int lastSurface;
    int surface;
    int surfaceKind;
    boolean paused;
    int boostTimer;
    boolean boosting;
    int bonusPoints;
    int pendingPoints = 0;
    int nitroTime;
    private int nitroRate;
    private int nitroElapsed;
    private int cooldownA;
    private int cooldownB;
    private int cooldownC;
    static int frameTicks;
    /**
     * Shared time with no steering, nitro or brake input. When it reaches IDLE_LIMIT, the target
     * speed is capped at half of maxSpeed.
     */
    public static int idleTime;
    /**
     * Body lean in steps from -4 to 4. During a drift it may reach ±4, otherwise it is clamped to
     * ±3.
     */
    int tilt;
    private int bonusTimer;
    /**
     * Counts trail overlay frames. A value of 3 or more means the three-row trail sequence is over
     * and a new one may start.
     */
    private static int trailFrame;
    private static int trailDelay;
    private static int prevTilt;
    static int hitCooldown;
    static int engineSoundTimer;
    static int driftSoundTimer;
    /**
     * Steering hold window. It is refilled to STEER_HOLD and counts down only while not drifting,
     * and updateBonus compares it against STEER_HOLD - STEER_HOLD_WINDOW.
     */
    static int airTimer;
    private static int boostTimer2;
    static int flashTimer;
    static int messageText;
    /**
     * -1 means no drift hint is pending. Entering a drift arms it to 0 only when Game.flags[3] is
     * still 0.
     */
    static int messageTimer;
    int groundContact;
    private int soundTimer;
    private int aiChance;
    public static int graceTimer = 0;
    /**
     * External request to end the current drift. The drift exit branch clears it once used.
     */
    static boolean cancelDrift;
    public int brakeTimer = 0;
    public int hurtTimer = 0;
    private int animRow = 0;
    /**
     * Dust overlay phase: 0 idle, 1 waiting, 2 revealing, 3 holding, 4 retracting, then back to 0.
     */
    int animState = 0;
    private int animStart;
    private int animCount = 0;
    private int animFrame2 = 0;
    private static int iconOffsetX;
    private static int iconOffsetY;
    private static int clipX1;
    private static int clipY1;
    private static int clipW;
    private static int clipH;
    private static int flashX;
    private static int flashY;
    private static int clipX2;
    private static int clipY2;
    private static int clipW2;
    private static int clipH2;
    static int hintTimer;
    /**
     * These three flags are rewritten from the keyboard at the start of each non-finished update,
     * then cleared by input locks within the same call.
     */
    private static int brakeHeld = 0;
    private static int leftHeld = 0;
    private static int rightHeld = 0;
    /**
     * Player lane at drift entry and at the last overshoot. Their difference sets the drift
     * distance that scoring uses.
     */
    private static int startLane = 0;
    private static int endLane = 0;

    private void updateDriving(int delta) {
        // The threshold converts 40 into 12-bit fixed point scaled by 10/36: 40<<12 = 163840,
        // times 10 is 1638400, divided by 36 gives 45511.
        if(!this.paused && this.speed >= (40 << 12) * 10 / 36 && Game.stageId == 28 && this.controlMode != 1) {
            cycleCounter += Engine.frameMs;
        } else {
            cycleCounter = 0;
        }

        // Fires once the counter passes 15000. It then resets to 0, so the event can repeat only
        // after another full run.
        if(cycleCounter >= 15000) {
            Game.playSound(21);
            Game.showMessage(Messages.TIME_UP);
            Game.showText(Game.getString(1203), 38, 117, 6);
            cycleCounter = 0;
            if(Game.scorePenalty > 0) {
                Game.scorePenalty -= Game.scorePenalty * 100 / 100;
            }

            Game.rivalCar.bonusPoints = -1;
            Game.rivalCar.state = 3;
        }

        if(Game.playerCar.alive) {
            // One-shot award. bonusShown stays set while groundContact is 0 and is cleared as soon
            // as contact returns, so each airborne spell pays 10000 only once.
            if(!Game.bonusShown && this.groundContact == 0) {
                Game.bonusShown = true;
                Game.playerCar.scoreBonus += 10000;
                Game.showText(Game.formatText(Game.getString(1221), "%s0", "10"), 38, 116);
            } else if(this.groundContact > 0) {
                Game.bonusShown = false;
            }
        }

        // Each frame spent boosting strips the player car's alive bonus and energy, and pins
        // graceTimer at 12000.
        if(this.boosting) {
            if(Game.playerCar.alive) {
                Game.playerCar.alive = false;
                Game.playerCar.scoreBonus = 0;
                Game.energy = 0;
            }

            graceTimer = 12000;
        }

        if(graceTimer > 0) {
            graceTimer -= Engine.frameMs;
            // Going above 200 in the same scaling, which is (200<<12)*10/36 = 227555, ends the
            // grace period at once.
            if(this.speed > (200 << 12) * 10 / 36) {
                graceTimer = 0;
            }
        }

        // The timer drops by delta and is topped up by speedStep whenever it goes negative, so
        // sounds repeat at a steady interval. Sound 1 plays above highSpeed and sound 0 otherwise.
        if(this.speed > Screen.lowSpeed && (engineSoundTimer -= delta) < 0) {
            engineSoundTimer += Screen.speedStep;
            Game.playSound(this.speed > Screen.highSpeed?1:0);
        }

        if(flashTimer > 0) {
            flashTimer -= delta;
        }

        // Finish path: input is ignored, the car brakes toward 0 and physics, gears, combo and
        // nitro still update. The method then returns before any input handling.
        if(Game.finished) {
            this.aimX = 0;
            // FINISH_BRAKE*delta is fixed point, so >>12 scales it. For example, 8192*16>>12 takes
            // 32 off the speed this frame.
            this.speed -= PhysicsConstants.FINISH_BRAKE * delta >> 12;
            if(this.speed < 0) {
                this.speed = 0;
            }

            this.targetSpeed = this.speed;
            this.updatePhysics(delta);
            frameTicks += delta;
            if(!this.boosting) {
                if(this.lap <= Game.totalLaps && Game.gameMode == 8) {
                    this.controlMode = 0;
                    this.tilt = 0;
                    this.resetBonus();
                } else {
                    this.controlMode = 0;
                    // Above the 60 threshold the car wobbles after the finish. A new lean is
                    // chosen every 1228 frameTicks and it deepens every 819.
                    if(this.speed > (60 << 12) * 10 / 36) {
                        if(this.tilt == 0) {
                            if(frameTicks > 1228) {
                                int firstLane = Game.playerCar.lane;
                                int curveSum = 0;

                                // This reads laneScores[lane .. lane+4], wrapping at the end.
                                for(int k = firstLane; k < firstLane + 5; ++k) {
                                    curveSum += Game.laneScores[k % Game.laneScores.length];
                                }

                                if(curveSum > 0) {
                                    this.tilt = -2;
                                } else {
                                    this.tilt = 2;
                                }

                                frameTicks = 0;
                            }
                        } else if(frameTicks > 819) {
                            frameTicks = 0;
                            if(this.tilt < 0) {
                                if(this.tilt > -4) {
                                    --this.tilt;
                                }
                            } else if(this.tilt > 0 && this.tilt < 4) {
                                ++this.tilt;
                            }
                        }

                        if(this.crouchState == 0) {
                            this.updateBonus(delta, PhysicsConstants.EFFECT_INTERVAL, 1, this.tilt != 0 || airTimer > PhysicsConstants.STEER_HOLD - PhysicsConstants.STEER_HOLD_WINDOW);
                        }
                    } else {
                        this.resetBonus();
                    }
                }
            }

            // pick the gear that matches the current speed
            if(this.speed == 0) {
                this.gear = 1;
            } else {
                if(this.gear <= 0) {
                    this.gear = 1;
                }

                while(this.gear < this.gearSpeeds.length - 1 && this.speed >= this.gearSpeeds[this.gear]) {
                    ++this.gear;
                }

                while(this.gear > 1 && this.speed < this.gearSpeeds[this.gear - 1]) {
                    --this.gear;
                }
            }

            // A combo still running at the finish is dropped with its sound, and driftDistance is
            // not added to the score.
            if(Game.driftComboTimer > 0) {
                Game.driftComboTimer = 0;
                Game.playSound(4);
                Game.comboLevel = 0;
            }

            // Nitro keeps draining energy at frameMs * nitroRate per frame even after the finish,
            // down to zero.
            if(this.nitroTime > 0) {
                this.nitroElapsed += Engine.frameMs;
                this.nitroTime -= delta;
                Game.energy -= Engine.frameMs * this.nitroRate;
                if (Game.energy <= 0) { Game.energy = 0; this.nitroTime = 0; }
            }

            return;
        }

        // Only after a trail sequence has ended does its delay decay by Game.decayRate, which
        // gates the next lane-change trail.
        if(trailFrame >= 3 && trailDelay >= 0) {
            trailDelay -= Game.decayRate;
        }

        // Read before updatePhysics, so the target-speed choice uses this frame's starting ground
        // state.
        int onGround = this.crouchState == 0?1:0;
        brakeHeld = Game.keyHeld(Game.keyBrake)?1:0;
        leftHeld = Game.keyHeld(Game.keyLeft)?1:0;
        rightHeld = Game.keyHeld(Game.keyRight)?1:0;
        int driftLeftHeld = Game.keyHeld(Game.keyDriftLeft)?1:0;
        int driftRightHeld = Game.keyHeld(Game.keyDriftRight)?1:0;
        boolean nitroPressed = Game.keyPressed(Game.keyNitro);
        boolean brakePressed = Game.keyPressed(Game.keyBrake);
        // Any steering input while cooldownC is within INPUT_GRACE of running out clears it early.
        // This check runs before the cooldowns tick.
        if(this.cooldownC <= PhysicsConstants.INPUT_GRACE && this.cooldownC > 0 && (driftLeftHeld > 0 || driftRightHeld > 0 || leftHeld > 0 || rightHeld > 0)) {
            this.cooldownC = 0;
        }

        this.cooldownC = reduceTowardZero(this.cooldownC, delta);
        this.cooldownA = reduceTowardZero(this.cooldownA, delta);
        this.cooldownB = reduceTowardZero(this.cooldownB, delta);
        // Pressing left and right together cancels both sides, including the drift keys.
        if(leftHeld != 0 && rightHeld != 0) {
            leftHeld = 0;
            rightHeld = 0;
            driftLeftHeld = 0;
            driftRightHeld = 0;
        }

        if(leftHeld != 0 || rightHeld != 0 || driftLeftHeld != 0 || driftRightHeld != 0 || nitroPressed || brakePressed) {
            idleTime = 0;
        } else {
            idleTime += delta;
        }

        // A crash lock (cooldownA), controlMode 1 or the finish clears every input for this frame,
        // so the decisions below see no keys.
        if(this.cooldownA > 0 || this.controlMode == 1 || Game.finished) {
            if(this.controlMode == 1 || Game.finished) {
                cycleCounter = 0;
            }

            brakeHeld = 0;
            leftHeld = 0;
            rightHeld = 0;
            driftLeftHeld = 0;
            driftRightHeld = 0;
            if(this.controlMode == 1 || Game.finished) {
                brakeHeld = 0;
            }

            nitroPressed = false;
            brakePressed = false;
        }

        // Nitro presses and the post-drift lock (cooldownB) override braking.
        if(nitroPressed || this.cooldownB > 0) {
            brakeHeld = 0;
            brakePressed = false;
        }

        // Early in a boost, the brake is held on automatically until boostTimer reaches
        // AUTO_BRAKE_TIME.
        if(this.boosting && this.boostTimer < PhysicsConstants.AUTO_BRAKE_TIME) {
            brakeHeld = 1;
        }

        // A fresh steer press restarts the hold count. Holding a steer key then adds delta each
        // frame, and long holds can start a drift without a drift key.
        if(Game.keyPressed(Game.keyLeft) || Game.keyPressed(Game.keyRight)) {
            this.steerHoldTime = 0L;
        }

        if(leftHeld > 0 || rightHeld > 0) {
            this.steerHoldTime += (long)delta;
        }

        if(this.fireMode == 0) {
            int holdLimit = Game.fastMode?3000:4000;
            // A drift may start only when not already drifting, when drift is enabled, at or above
            // minDriftSpeed and on the ground, and on a drift key or a steer hold longer than 3000
            // (4000 in normal mode) on a curved lane.
            if(Game.driftEnabled && this.speed >= Screen.minDriftSpeed && this.crouchState == 0 && (driftLeftHeld > 0 || driftRightHeld > 0 || this.steerHoldTime > holdLimit && Game.laneScores[this.lane] != 0)) {
                // The direction must match the curve. Left input with a positive lane score gives
                // -1, right input with a negative score gives 1, and any other combination starts
                // nothing.
                if(driftLeftHeld <= 0 && leftHeld <= 0 || Game.laneScores[this.lane] <= 0) {
                    if((driftRightHeld > 0 || rightHeld > 0) && Game.laneScores[this.lane] < 0) {
                        this.fireMode = 1;
                        this.boosted = true;
                        this.crashed = false;
                        this.aimAngle = 0;
                        startLane = Game.playerCar.lane;
                    }
                } else {
                    this.fireMode = -1;
                    this.boosted = true;
                    this.crashed = false;
                    this.aimAngle = 0;
                    startLane = Game.playerCar.lane;
                }

                if(this.fireMode != 0) {
                    Game.startLoop(13);
                    if(Game.flags[3] == 0 && messageTimer == -1) {
                        messageTimer = 0;
                    }

                    // On entry, a combo is started if none is running. If one is still active, its
                    // driftDistance is banked into the score and reset before the window restarts.
                    if(Game.driftComboTimer <= 0) {
                        Game.startCombo(0);
                    }

                    if(Game.driftComboTimer > 0) {
                        int gain = Game.driftDistance;
                        Game.score += gain;
                        Game.scoreDisplay = Game.driftDistance / 100 * 10;
                        Game.playSound(4);
                        Game.comboLevel = 0;
                        Game.scoreDisplay = 0;
                        Game.driftDistance = 0;
                    }

                    // Each drift entry restarts the combo window at 4096, so chained drifts within
                    // it extend one combo.
                    Game.driftComboTimer = 4096;
                }
            }

            // Outside a drift, the combo window counts down by delta. When it expires, the
            // accumulated driftDistance is added to the score.
            if(!Game.finished && Game.driftComboTimer > 0 && (Game.driftComboTimer -= delta) <= 0) {
                // Lane difference in 1/1024 steps divided by 100. For example, five lanes gives
                // 5120/100 = 51.
                int distance = (Math.abs(endLane - startLane) << 10) / 100;
                int gain = Game.driftDistance;
                Game.score += gain;
                Game.scoreDisplay = distance / 100 * 10;
                Game.playSound(4);
                Game.comboLevel = 0;
                Game.scoreDisplay = 0;
                Game.driftDistance = 0;
            }
        } else if(cancelDrift || this.speed < Screen.minDriftSpeed || this.boosting || this.fireMode != 0 && Game.laneScores[this.lane] == 0 || this.fireMode == -1 && Game.laneScores[this.lane] < 0 || this.fireMode == 1 && Game.laneScores[this.lane] > 0) {
            this.fireMode = 0;
            this.boosted = false;
            this.crashed = false;
            this.lateralDrift = 0;
            this.aimAngle = this.lateralDrift;
            boostTimer2 = PhysicsConstants.DRIFT_RESET;
            messageTimer = -1;
            this.steerHoldTime = 0L;
            cancelDrift = false;
            Game.stopLoop(13);
        }

        // While drifting, comboLevel grows by 8 per update and driftDistance follows the lanes
        // covered since startLane. For example, 10 lanes gives 10240/100 = 102.
        if(this.fireMode != 0) {
            if(!SoundManager.isPlaying(13)) {
                Game.startLoop(13);
            }

            Game.comboLevel += 8;
            Game.driftDistance = (Math.abs(Game.playerCar.lane - startLane) << 10) / 100;
            // In mode 4, the HUD text steps up at combo levels above 1000, 2500 and 4000. At 8 per
            // frame, 1000 is passed after 126 frames. hudTimer is reset only when the text
            // actually changes.
            if(Game.gameMode == 4) {
                Game.driftTime += (long)Engine.frameMs;
                if(Game.comboLevel > 4000) {
                    String text = Game.getString(1096);
                    if(!Game.hudText.equals(text)) {
                        Game.hudText = text;
                        Game.hudTimer = 30;
                    }
                } else if(Game.comboLevel > 2500) {
                    String text = Game.getString(1095);
                    if(!Game.hudText.equals(text)) {
                        Game.hudText = text;
                        Game.hudTimer = 30;
                    }
                } else if(Game.comboLevel > 1000) {
                    String text = Game.getString(1094);
                    if(!Game.hudText.equals(text)) {
                        Game.hudText = text;
                        Game.hudTimer = 30;
                    }
                }
            }

            driftSoundTimer -= delta;
        } else if(driftSoundTimer < Screen.driftSoundDelay) {
            Game.showMessage(Messages.DRIFT_END);
            driftSoundTimer = Screen.driftSoundDelay;
        }

        if(leftHeld > 0) {
            this.steerDir = -1;
        } else if(rightHeld > 0) {
            this.steerDir = 1;
        } else {
            this.steerDir = 0;
        }

        int gripLoss = 0;
        // On a marked surface, types 0 and 1 cost 5% of steering. Type 2 and unknown types cost
        // nothing.
        if(this.surface != 0) {
            switch(Game.surfaceAt(this.surfaceKind, this.lane, 3)) {
            case 0:
                gripLoss = 5;
                break;
            case 1:
                gripLoss = 5;
                break;
            case 2:
                gripLoss = 0;
                break;
            default:
                break;
            }
        }

        // Rounded fixed-point step. With steerRate 1000, 5% loss and delta 16: 950<<1 = 1900,
        // times 16 is 30400, plus 2048 is 32448, >>12 gives 7, and >>1 gives 3.
        int steerStep = (int)((long)(this.steerRate * (100 - gripLoss) / 100 << 1) * delta + 2048 >> 12) >> 1;
        if(this.fireMode != 0) {
            steerStep <<= 1;
        }

        int steerDelta = this.steerDir * steerStep;
        // With no steering, or at a standstill, lateralDrift closes half the gap to aimAngle each
        // frame, and the camera moves by the same half. A gap of 10 moves both by 5.
        if(this.fireMode == 0 && (steerDelta == 0 || this.speed == 0)) {
            int diff = this.aimAngle - this.lateralDrift;
            this.lateralDrift += diff >> 1;
            Game.cameraX += diff >> 1;
            this.steerHoldTime = 0L;
        } else {
            int aimDelta = steerDelta;
            // While finishTime is non-negative, the steering hold window is refilled on frames
            // without steering or during a drift's swing-out.
            if(this.finishTime >= 0 && (aimDelta == 0 || this.boosted)) {
                airTimer = PhysicsConstants.STEER_HOLD;
            }

            // Drift motion follows the sign of the current lane's offset. The first swing runs a
            // full laneStep per frame. After that, overshooting the next lane's negated offset
            // triggers a half-step recovery, and otherwise left or right trims in quarter steps.
            if(this.fireMode != 0) {
                int offset;
                if((offset = Game.laneOffset(this.lane)) < 0) {
                    if(this.boosted) {
                        // The swing stops at the smaller of the lane's offset size and laneLimit,
                        // then boosted is cleared.
                        int limit = -offset < Screen.laneLimit?-offset:Screen.laneLimit;
                        if(this.lateralDrift > limit) {
                            this.lateralDrift = limit;
                            this.boosted = false;
                        } else {
                            this.lateralDrift = this.lateralDrift + Screen.laneStep;
                        }
                    } else {
                        int nextOffset = -Game.laneOffset((this.lane + 1) % Game.laneCount);
                        if(this.lateralDrift > nextOffset) {
                            this.crashed = true;
                            this.lateralDrift -= Screen.laneStep >> 1;
                            if(this.lateralDrift < nextOffset) {
                                this.lateralDrift = nextOffset;
                            }

                            endLane = Game.playerCar.lane;
                        } else if(!this.crashed) {
                            // Drift pose code: 2 is the neutral lean, -1 means trimming left and 1
                            // means trimming right.
                            this.aimAngle = 2;
                            if(leftHeld == 1) {
                                this.lateralDrift -= Screen.laneStep >> 2;
                                if(this.lateralDrift < Screen.minLaneOffset) {
                                    this.lateralDrift = Screen.minLaneOffset;
                                }

                                this.aimAngle = -1;
                            } else {
                                if(rightHeld == 1) {
                                    this.lateralDrift += Screen.laneStep >> 2;
                                    this.aimAngle = 1;
                                }

                                // The base quarter-step outward push applies every frame. Holding
                                // right adds another, so the car moves half a step, still capped
                                // at laneLimit.
                                this.lateralDrift += Screen.laneStep >> 2;
                                if(this.lateralDrift > Screen.laneLimit) {
                                    this.lateralDrift = Screen.laneLimit;
                                }
                            }
                        }
                    }
                } else if(offset > 0) {
                    // Mirror of the negative-offset case, with signs reversed for a curve bending
                    // the other way.
                    if(!this.boosted) {
                        int nextOffset = -Game.laneOffset((this.lane + 1) % Game.laneCount);
                        if(this.lateralDrift < nextOffset) {
                            this.crashed = true;
                            this.lateralDrift += Screen.laneStep >> 1;
                            if(this.lateralDrift > nextOffset) {
                                this.lateralDrift = nextOffset;
                            }

                            endLane = Game.playerCar.lane;
                        } else if(!this.crashed) {
                            this.aimAngle = -2;
                            if(rightHeld == 1) {
                                this.lateralDrift += Screen.laneStep >> 2;
                                if(this.lateralDrift > -Screen.minLaneOffset) {
                                    this.lateralDrift = -Screen.minLaneOffset;
                                }

                                this.aimAngle = 1;
                            } else {
                                if(leftHeld == 1) {
                                    this.lateralDrift -= Screen.laneStep >> 2;
                                    this.aimAngle = -1;
                                }

                                this.lateralDrift -= Screen.laneStep >> 2;
                                if(this.lateralDrift < -Screen.laneLimit) {
                                    this.lateralDrift = -Screen.laneLimit;
                                }
                            }
                        }
                    } else {
                        int limit = offset < Screen.laneLimit?offset:Screen.laneLimit;
                        if(this.lateralDrift < -limit) {
                            this.lateralDrift = -limit;
                            this.boosted = false;
                        } else {
                            this.lateralDrift = this.lateralDrift - Screen.laneStep;
                        }
                    }
                }
            } else {
                // Normal steering: both the position and the aim move by the step, then both are
                // clamped to a speed-dependent angle.
                this.lateralDrift += steerDelta;
                this.aimAngle += aimDelta;
                int slowLimit = (120 << 12) * 10 / 36;
                int fastLimit = (300 << 12) * 10 / 36;
                int maxAim;
                if(this.speed > fastLimit) {
                    maxAim = Screen.maxAngle;
                } else if(this.speed < slowLimit) {
                    maxAim = Screen.baseAngle;
                } else {
                    // Between slowLimit and fastLimit, the allowed angle shrinks linearly from
                    // baseAngle by up to angleSpan. At the midpoint speed (210 scaled by 10/36),
                    // the limit is baseAngle - angleSpan / 2.
                    maxAim = Screen.baseAngle - Screen.angleSpan * (this.speed - slowLimit) / (fastLimit - slowLimit);
                }

                // Both values share the ±maxAim clamp, so the car's position can never lead its
                // allowed aim.
                this.aimAngle = this.aimAngle < -maxAim?-maxAim:(this.aimAngle > maxAim?maxAim:this.aimAngle);
                this.lateralDrift = this.lateralDrift < -maxAim?-maxAim:(this.lateralDrift > maxAim?maxAim:this.lateralDrift);
            }
        }

        // A brake or hurt timer ends nitro and forces normal driving unless control is locked.
        if((this.brakeTimer > 0 || this.hurtTimer > 0) && this.controlMode != 1) {
            this.nitroTime = 0;
            this.controlMode = 2;
        }

        if(this.nitroTime > 0) {
            this.nitroElapsed += Engine.frameMs;
            this.nitroTime -= delta;
            // Energy drains by frameMs*nitroRate per update. Reaching zero clamps it and ends the
            // nitro at once.
            if((Game.energy -= Engine.frameMs * this.nitroRate) <= 0) {
                Game.energy = 0;
                this.nitroTime = 0;
            }
        }

        // In modes 10, 4, 3 and 8, control unlocks once the car is on a valid lane in lap 1, and
        // the boost flags are armed.
        if((Game.gameMode == 10 || Game.gameMode == 4 || Game.gameMode == 3 || Game.gameMode == 8) && this.controlMode == 1 && this.lane >= 0 && this.lap == 1) {
            this.controlMode = 2;
            Game.armed = 1;
            Game.hasBoost = false;
        }

        if(!this.boosting && this.controlMode != 1 && (Game.gameMode != 7 || Game.raceRunning)) {
            // Nitro needs a press, a gear, active driving, ground contact and no brake or hurt
            // timer. An alive player car jumps straight to stage 5.
            if(nitroPressed && this.gear != 0 && this.controlMode != 0 && this.crouchState == 0 && this.brakeTimer <= 0 && this.hurtTimer <= 0) {
                int required = Game.randomRange(3, 5) << 12;
                int energy = Game.energy;
                if(Game.playerCar.alive && this.controlMode != 5) {
                    Game.energy = energy;
                    this.setStage(5);
                    Game.nitroTarget = 0;
                } else if(energy >= required >> 4 && this.nitroTime <= 0) {
                    Game.energy = energy;
                    this.setStage(3);
                    Game.nitroTarget = Game.energy - Game.energyMax / 5;
                } else if(this.controlMode == 3) {
                    Game.energy = energy;
                    this.setStage(4);
                } else if(this.controlMode == 4) {
                    Game.energy = energy;
                    this.setStage(5);
                    Game.nitroTarget = 0;
                }
            } else if(this.nitroTime <= 0) {
                this.controlMode = 2;
                Game.nitroTarget = 0;
            }
        }

        // During a drift, braking ends the drift, locks out braking via cooldownB and drops any
        // boost stage. Outside a drift it ends nitro time and switches to coasting, with the brake
        // sound only on a fresh press.
        if(brakeHeld > 0) {
            if(this.fireMode != 0) {
                Game.stopLoop(13);
                this.cooldownB = PhysicsConstants.DRIFT_CANCEL_LOCK;
                this.fireMode = 0;
                if(this.controlMode > 2) {
                    this.controlMode = 2;
                    this.nitroTime = 0;
                }
            } else {
                if(this.controlMode > 2) {
                    this.nitroTime = 0;
                }

                if(this.controlMode != 0) {
                    if(brakePressed) {
                        Game.startLoop(27);
                    }

                    airTimer = PhysicsConstants.STEER_HOLD;
                    this.controlMode = 0;
                }
            }
        }

        // Same gear selection as on the finish path. previousGear lets a change set the gear
        // redraw flag (0x100) after physics.
        int previousGear = this.gear;
        if(this.speed == 0) {
            this.gear = 1;
        } else {
            if(this.gear <= 0) {
                this.gear = 1;
            }

            while(this.gear < this.gearSpeeds.length - 1 && this.speed >= this.gearSpeeds[this.gear]) {
                ++this.gear;
            }

            while(this.gear > 1 && this.speed < this.gearSpeeds[this.gear - 1]) {
                --this.gear;
            }
        }

        // Airborne, the target holds the current speed. In modes 2 and up it is currentLimit plus
        // the stage's extra over the top gear: limit 300, stage3Speed 360 and top gear 300 give
        // 360.
        if(onGround == 0 && !this.boosting) {
            this.targetSpeed = this.speed;
        } else if(this.controlMode >= 2) {
            this.targetSpeed = this.currentLimit();
            if(this.controlMode == 3) {
                this.targetSpeed = this.targetSpeed + this.stage3Speed - this.gearSpeeds[this.gearSpeeds.length - 1];
            } else if(this.controlMode == 4) {
                this.targetSpeed = this.targetSpeed + this.stage4Speed - this.gearSpeeds[this.gearSpeeds.length - 1];
            } else if(this.controlMode == 5) {
                this.targetSpeed = this.targetSpeed + this.stage5Speed - this.gearSpeeds[this.gearSpeeds.length - 1];
            } else if(this.controlMode == 6) {
                this.targetSpeed = this.targetSpeed + this.stage6Speed - this.gearSpeeds[this.gearSpeeds.length - 1];
            }

            if(idleTime >= PhysicsConstants.IDLE_LIMIT) {
                this.targetSpeed = this.maxSpeed / 2;
            }
        } else {
            // Modes 0 and 1 on the ground aim for zero, so the car coasts down.
            this.targetSpeed = 0;
        }

        if(this.controlMode > 0 && this.speed == 0) {
            airTimer = PhysicsConstants.STEER_HOLD;
        }

        if(airTimer > 0) {
            if(this.fireMode == 0) {
                airTimer -= delta;
            }

            // Below the 50 threshold, and when not in normal or boost driving, the steering hold
            // window is dropped at once.
            if(this.controlMode < 2 && this.speed < (50 << 12) * 10 / 36) {
                airTimer = 0;
            }
        }

        // Physics runs after the target speed and steering are set and before any derived visual
        // state.
        this.updatePhysics(delta);
        if(this.prevLap != this.lap) {
            Game.dirtyFlags |= 1;
        }

        int grounded = this.crouchState == 0?1:0;
        // Surface effects are scheduled while moving on the ground: effect 4 on surface 2, and
        // effect 2 or 3 on surface 1 depending on surfaceKind.
        if(this.speed > 0 && grounded != 0) {
            int effect;
            if(this.surface == 2) {
                effect = 4;
                scheduleTimer(effect, PhysicsConstants.SURFACE_EFFECT, 10);
            } else if(this.surface == 1) {
                effect = this.surfaceKind == 1?2:3;
                scheduleTimer(effect, PhysicsConstants.SURFACE_EFFECT, 10);
            }
        }

        // Entering surface 2, or a forced refresh, restarts loop 12 when the hint timer has run
        // out and re-arms it for 5000.
        if(this.surface == 2 && this.lastSurface != this.surface || Game.forceRefresh) {
            if(hintTimer <= 0) {
                hintTimer = 5000;
                Game.startLoop(12);
            } else {
                hintTimer -= Engine.frameMs;
            }
        } else if(hintTimer > 0) {
            hintTimer -= Engine.frameMs;
        }

        Game.forceRefresh = false;
        // The speed readout redraws only when the value rounded to half units changes. At speed
        // 4096 with a previous speed of 3000, (8192+2048)>>12 = 2 differs from (6000+2048)>>12 =
        // 1.
        if((this.speed << 1) + 2048 >> 12 != (this.speed - this.speedDelta << 1) + 2048 >> 12) {
            Game.dirtyFlags |= 0x20;
        }

        // xPos is clamped to ±(laneMax + trackMargin).
        if(this.xPos >= Game.laneMax + Game.trackMargin) {
            this.xPos = Game.laneMax + Game.trackMargin;
        } else if(this.xPos <= -(Game.laneMax + Game.trackMargin)) {
            this.xPos = -(Game.laneMax + Game.trackMargin);
        }

        if(previousGear != this.gear) {
            Game.dirtyFlags |= 0x100;
        }

        Game.updateLane(this.lane);
        // The camera lean target is three times the negated lane score. A score of 2 gives -6.
        int curveShift = -Game.laneScores[Game.playerCar.lane] * 3;
        if(this.fireMode == 0) {
            // Modes 1 and 3 ease toward the curve target by steerStep. Modes 2 and 4 return to
            // zero at twice that rate. Any other mode decays toward zero.
            if(Game.steerMode == 1) {
                if((Game.steerAmount -= Screen.steerStep) <= curveShift) {
                    Game.steerAmount = curveShift;
                }
            } else if(Game.steerMode == 2) {
                if((Game.steerAmount += Screen.steerStep << 1) >= 0) {
                    Game.steerAmount = 0;
                }
            } else if(Game.steerMode == 3) {
                if((Game.steerAmount += Screen.steerStep) >= curveShift) {
                    Game.steerAmount = curveShift;
                }
            } else if(Game.steerMode == 4) {
                if((Game.steerAmount -= Screen.steerStep << 1) <= 0) {
                    Game.steerAmount = 0;
                }
            } else if(Game.steerAmount > 0) {
                if((Game.steerAmount -= Screen.steerStep) <= 0) {
                    Game.steerAmount = 0;
                }
            } else if(Game.steerAmount < 0 && (Game.steerAmount += Screen.steerStep) >= 0) {
                Game.steerAmount = 0;
            }
        } else {
            // While drifting, the lean is pushed only on frames where the car sits exactly
            // steerEps from the camera, up to ±steerMax. Otherwise it decays by steerFast.
            int distance;
            if((distance = this.lateralDrift - Game.cameraX) < 0) {
                distance = -distance;
            }

            if(leftHeld == 1 && distance == Screen.steerEps) {
                if((Game.steerAmount -= Screen.steerFast) < -Screen.steerMax) {
                    Game.steerAmount = -Screen.steerMax;
                }
            } else if(rightHeld == 1 && distance == Screen.steerEps) {
                if((Game.steerAmount += Screen.steerFast) > Screen.steerMax) {
                    Game.steerAmount = Screen.steerMax;
                }
            } else if(Game.steerAmount > 0) {
                if((Game.steerAmount -= Screen.steerFast) <= 0) {
                    Game.steerAmount = 0;
                }
            } else if(Game.steerAmount < 0 && (Game.steerAmount += Screen.steerFast) >= 0) {
                Game.steerAmount = 0;
            }
        }

        Game.cameraY = Game.cameraX + Game.steerAmount;
        // The body lean comes from the car's offset against the camera, in bands from lanePosEdge
        // to lanePosFar on each side.
        int cameraOffset = this.lateralDrift - Game.cameraX;
        prevTilt = this.tilt;
        this.tilt = 0;
        if(cameraOffset <= -Screen.lanePosFar) {
            this.tilt = -4;
        } else if(cameraOffset <= -Screen.lanePosMid) {
            this.tilt = -3;
        } else if(cameraOffset <= -Screen.lanePosNear) {
            this.tilt = -2;
        } else if(cameraOffset <= -Screen.lanePosEdge) {
            this.tilt = -1;
        } else if(cameraOffset >= Screen.lanePosFar) {
            this.tilt = 4;
        } else if(cameraOffset >= Screen.lanePosMid) {
            this.tilt = 3;
        } else if(cameraOffset >= Screen.lanePosNear) {
            this.tilt = 2;
        } else if(cameraOffset >= Screen.lanePosEdge) {
            this.tilt = 1;
        }

        // the tilt changes by at most one step per update
        if(this.tilt < prevTilt) {
            this.tilt = prevTilt - 1;
        } else if(this.tilt > prevTilt) {
            this.tilt = prevTilt + 1;
        }

        int maxTilt = 3;
        if(this.fireMode == -1 || this.fireMode == 1) {
            maxTilt = 4;
        }

        // When the lean is capped on the drift's own side, the offset at that moment is stored in
        // lastLateral.
        if(this.tilt > maxTilt) {
            this.tilt = maxTilt;
            if(this.fireMode == 1) {
                this.lastLateral = cameraOffset;
            }
        }

        if(this.tilt < -maxTilt) {
            this.tilt = -maxTilt;
            if(this.fireMode == -1) {
                this.lastLateral = cameraOffset;
            }
        }

        if(this.collided) {
            int force;
            // Impact strength scales to fixed point over 300 and is capped at maxRate. Speed 150
            // gives 614400/300 = 2048, and the bar length is 2048*6>>12 = 3.
            if((force = (this.impactSpeed << 12) / 300) > Engine.maxRate) {
                force = Engine.maxRate;
            }

            Game.drawBar(Screen.hudX + (Screen.hudScale * force >> 12), 0, 1, force * 6 >> 12);
            if(this.kind == 0) {
                Game.startLoop(30);
            }

            // Outside a boost, a collision plays its sound and locks input for CRASH_INPUT_LOCK.
            if(!this.boosting) {
                Game.playSound(3);
                this.cooldownA = PhysicsConstants.CRASH_INPUT_LOCK;
            }
        }

        if(grounded != 0) {
            int surfaceType = 2;
            if(this.surface != 0) {
                surfaceType = Game.surfaceAt(this.surfaceKind, this.lane, 3);
            }

            // On surface 2, the bonus effect runs only while moving and either inside the steering
            // hold window, or level and aiming below half the current speed. Other surfaces need
            // only movement.
            if(surfaceType == 2) {
                this.updateBonus(delta, PhysicsConstants.EFFECT_INTERVAL, 1, this.speed > 0 && (airTimer > PhysicsConstants.STEER_HOLD - PhysicsConstants.STEER_HOLD_WINDOW || this.tilt == 0 && this.targetSpeed < this.speed >> 1));
            } else {
                this.updateBonus(delta, PhysicsConstants.EFFECT_INTERVAL, 1, this.speed > 0);
            }
        } else {
            this.resetBonus();
        }

        if(!this.boosting) {
            this.updateCamera();
        }

        // The hitBox edge for the current lean is added to xPos. When that point lies on the road
        // side, sound 2 repeats every hornCooldown.
        int tiltOffset = this.hitBox[5 - this.tilt];
        int sideX = this.xPos + tiltOffset;
        boolean leftSide = Game.isLaneLeft(Game.roadSide);
        if(this.controlMode != 1 && (sideX < 0 && leftSide || sideX > 0 && !leftSide) && (hitCooldown -= delta) < 0) {
            hitCooldown += Screen.hornCooldown;
            Game.playSound(2);
        }

        if(this.brakeTimer <= 0 && this.hurtTimer <= 0) {
            if(Game.trailImage != null) {
                int[] point = Game.lookup;
                // A lane change above a quarter of maxSpeed starts a new trail, but only after the
                // last one ended and its delay went negative. Boost lanes use a different delay.
                if(this.lane != this.prevLane && trailFrame >= 3 && trailDelay < 0 && this.speed > this.maxSpeed / 4) {
                    trailFrame = 0;
                    trailDelay = Game.isBoostLane[this.lane]?PhysicsConstants.TRAIL_DELAY_BOOST:PhysicsConstants.TRAIL_DELAY;
                }

                this.frame.project(point, 4, this.screenX, this.screenY);
                iconOffsetX = point[0];
                iconOffsetY = point[1];
                clipX1 = point[0];
                clipW = Game.trailImage.image.getWidth() << 1;
                // The trail image holds three stacked rows. Each update clips one row, chosen by
                // trailFrame, at the projected point, and then advances trailFrame.
                clipH = Game.trailImage.image.getHeight() / 3;
                clipY1 = point[1] + Game.trailImage.image.getHeight() * trailFrame / 3;
                trailFrame++;
            }
        } else if(this.brakeTimer > 0 || this.hurtTimer > 0) {
            trailFrame = 4;
            trailDelay = Game.isBoostLane[this.lane]?PhysicsConstants.TRAIL_DELAY_BOOST:PhysicsConstants.TRAIL_DELAY;
        }

        // Dust overlay state machine. Progress is measured as lap*laneCount+lane against
        // animStart, plus the position within a 1024 span given by offsetX + hitBox[11].
        dust: {
            if(this.brakeTimer <= 0 && this.hurtTimer <= 0) {
                if(this.animState == 0) {
                    this.animRow = 0;
                    this.animStart = -1;
                    this.animCount = 0;
                    this.animFrame2 = -1;
                }

                if(this.animState == 1) {
                    // An animFrame2 of 15 freezes the overlay in its waiting phase.
                    if(this.animFrame2 == 15) {
                        break dust;
                    }

                    if(this.animCount == 1) {
                        // animStart records the absolute lane where waiting began, the first time
                        // this is reached.
                        if(this.animStart == -1) {
                            this.animStart = this.lane + this.lap * Game.laneCount;
                        }

                        if(this.lap * Game.laneCount + this.lane - 1 >= this.animStart || this.offsetX + this.hitBox[11] >= 1024) {
                            this.animRow = 0;
                            this.animState = 2;
                        }
                    } else if(this.animCount > 1) {
                        this.animState = 3;
                    }
                }

                if(this.animState == 2) {
                    int[] point = Game.lookup;
                    this.frame.project(point, 4, this.screenX, this.screenY);
                    flashX = point[0];
                    flashY = point[1];
                    clipX2 = point[0];
                    clipW2 = Game.dustImage.image.getWidth();
                    if(this.lap * Game.laneCount + this.lane - 1 >= this.animStart) {
                        this.animRow = this.hitBox[11];
                    } else {
                        this.animRow = (this.offsetX + this.hitBox[11]) % 1024;
                    }

                    // The clip height grows with progress. An image height of 30 with animRow 512
                    // and hitBox[11] 1024 reveals 15 rows, and a full reveal moves to holding.
                    clipH2 = Game.dustImage.image.getHeight() * this.animRow / this.hitBox[11];
                    clipY2 = point[1];
                    if(clipH2 >= Game.dustImage.image.getHeight()) {
                        this.animState = 3;
                    }

                    if(this.lap * Game.laneCount + this.lane - 2 >= this.animStart) {
                        this.animState = 3;
                    }
                } else if(this.animState == 3) {
                    if(this.animFrame2 == 15) {
                        this.animCount = this.lane - this.animStart + 1;
                    } else if(this.lap * Game.laneCount + this.lane - 2 - (this.animCount - 1) >= this.animStart
                            || this.lap * Game.laneCount + this.lane - this.animCount == this.animStart && this.offsetX + this.hitBox[11] >= 1024) {
                        this.animState = 4;
                        this.animRow = 0;
                    }
                }

                if(this.animState == 4) {
                    int[] point = Game.lookup;
                    this.frame.project(point, 4, this.screenX, this.screenY);
                    flashX = point[0];
                    flashY = point[1];
                    clipX2 = point[0];
                    clipW2 = Game.dustImage.image.getWidth();
                    if(this.lap * Game.laneCount + this.lane - 2 - (this.animCount - 1) >= this.animStart) {
                        this.animRow = this.hitBox[11];
                    } else {
                        this.animRow = (this.offsetX + this.hitBox[11]) % 1024;
                    }

                    // Retracting trims the clip from the top as animRow grows. Once nothing is
                    // left, the overlay returns to idle.
                    clipH2 = Game.dustImage.image.getHeight() - Game.dustImage.image.getHeight() * this.animRow / this.hitBox[11];
                    clipY2 = point[1] + Game.dustImage.image.getHeight() * this.animRow / this.hitBox[11];
                    if(clipH2 <= 0) {
                        this.animState = 0;
                    }
                }
            } else if(this.brakeTimer > 0 || this.hurtTimer > 0) {
                // Braking or hurt resets the dust to idle. The exception is when animFrame2 is 15
                // and the race is not finished.
                if(Game.finished || this.animFrame2 != 15) {
                    this.animState = 0;
                }
            }
        }

        // The timer only advances while the car is moving and off the ground.
        if(this.speed > 0 && this.crouchState != 0) {
            this.advanceTimer(delta);
        }
    }
}
