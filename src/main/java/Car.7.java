class Car {

    int mode;
    boolean collisionsEnabled;
    int slotIndex;
    boolean frozen;
    int freezeTicks;
    static int accelTicks;
    int[] bounds;
    int maxSpeed;
    int[] speedSteps;
    int laps;
    int phase;
    int speed;
    int gripFront;
    int grip;
    int gripLeft;
    int phaseOffsetD;
    int velocityY;
    int speedDelta;
    int lateralOffset;
    int targetX;
    int edgeLimit;
    int lateralSpeed;
    int throttleInput;
    int damage;
    boolean finished;
    boolean waitTicks;
    long steerHoldTime;
    int segment;
    int lateral;
    int boostLevel;
    int level;
    int lap;
    int lastLap;
    int pixelOffX;
    int pixelOffY;
    boolean collided;
    int prevEdgeState;
    int edgeState;
    int edgeSide;
    boolean airborne2;
    int crashTicks;
    boolean dead2;
    int blockTicks;
    int jumpSpeed;
    int blockState;
    int decoyColor;
    int animActive;
    int lockOnColor;
    static int startGap;
    public static boolean anyKeyDown;
    public static int pairT;
    int spriteFrame;
    int slideAccel;
    static int comboCount;
    static int comboTimer;
    static int prevSlideAccel;
    static int cachedCubeCellSize;
    static int vFSpeed;
    static int scrollAnim;
    static int checkpoint;
    static int driftRecover;
    static int bannerTimer;
    static int tutorialStep;
    int carId;
    public static int recoveryTimer;
    static boolean driftCancel;
    public int bonusTicks;
    public int unusedTimer;
    static int hintTimer;
    int aiState2 = -1;
    static int jumpRequest;
    static int leftKey;
    static int rightKey;
    static int startSegment;
    static int endSegment;

    /**
     * Mode 0 reads the keys. Modes 1 and 2 run their own updates with collision checks against
     * other actors, and mode 3 only collides with the player. computeFlags runs for modes 0 and 1
     * only.
     */
    void update(int dt) {
        updateState(dt);
        checkTileCollisions();
        if (mode == 0) {
            updateMotion(dt);
            // slideAccel stays within -4..4, so the frame runs 0..8, with 4 meaning no slide.
            spriteFrame = 4 + slideAccel;
        } else if (mode == 1) {
            if (aiState2 != 0) {
                update2(dt);
                if (!dead2 && collisionsEnabled) {
                    if (resolveCollision(GameScreen.player, false) &&
                        !GameScreen.player.dead2) {

                        // Freezing spreads on contact. An unfrozen car touching a frozen one is
                        // frozen for 30000 and the frozen one gets 10000 more. A frozen car
                        // touching an unfrozen one freezes it for 30000 and gains 10000 itself.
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

                    // Starts after this car's own slot, so each pair of cars in this mode is
                    // tested once per frame, from the lower slot.
                    for (int i = slotIndex + 1; i < GameScreen.actors.length; i++) {
                        if (GameScreen.actors[i] != GameScreen.player && GameScreen.actors[i] != null) {
                            if (resolveCollision(GameScreen.actors[i], false)) {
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
            if (!dead2 && collisionsEnabled) {
                resolveCollision(GameScreen.player, false);
            }
        } else if (mode == 2) {
            updateAi(dt);
            if (!dead2 && collisionsEnabled) {
                for (int i = 0; i < GameScreen.actors.length; i++) {
                    if (GameScreen.actors[i] != null && collisionsEnabled) {
                        resolveCollision(GameScreen.actors[i], false);
                    }
                }
            }
        }

        if (mode == 0 || mode == 1) {
            computeFlags();
        }
    }

    /**
     * Moves the camera position comboCount2 relative to targetX. While drifting it is held
     * maxDriftOffset from targetX: a fresh left drift never goes above 0, and a right one never
     * below 0. With no steering, targetX eases back 5 per call without overshooting.
     */
    void followCamera() {
        int offset = targetX - GameScreen.comboCount2;
        if (damage != 0) {
            if (finished) {
                offset = targetX - GameScreen.comboCount2;
                if (offset > Camera.maxDriftOffset) {
                    GameScreen.comboCount2 = targetX - Camera.maxDriftOffset;
                } else if (offset < -Camera.maxDriftOffset) {
                    GameScreen.comboCount2 = targetX + Camera.maxDriftOffset;
                }
            } else if (damage == -1) {
                GameScreen.comboCount2 = targetX + Camera.maxDriftOffset;
                if (GameScreen.comboCount2 > 0) {
                    GameScreen.comboCount2 = 0;
                }
            } else {
                GameScreen.comboCount2 = targetX - Camera.maxDriftOffset;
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
            if (offset > Camera.maxFollowOffset) {
                GameScreen.comboCount2 = targetX - Camera.maxFollowOffset;
            } else if (offset < -Camera.maxFollowOffset) {
                GameScreen.comboCount2 = targetX + Camera.maxFollowOffset;
            } else {
                // Inside the follow window, the camera closes an eighth of the gap per call: an
                // offset of 40 moves it 5.
                GameScreen.comboCount2 += offset / 8;
            }
        }
    }

    /**
     * Counts a positive timer down by dt and stops at 0. Zero or negative values come back
     * unchanged, and 30 with dt 50 gives 0.
     */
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
        // accelTicks builds only while grounded at 40 km/h or more, with cameraY 29 and phase not
        // 1. Any break resets it.
        if (airborne2 || speed < GameScreen.toKmh(40) ||
            GameScreen.cameraY != 29 || phase == 1) {
            accelTicks = 0;
        } else {
            accelTicks += GameScreen.frameDelta;
        }

        // 15000 of sustained speed triggers the high-speed reward once, then the count starts
        // over.
        if (accelTicks >= 15000) {
            GameLoader.triggerEvent(21);
            CityMapUtil.advanceProgress(Config2.highSpeedProgress);
            GameScreen.showText(GameScreen.getString(1203), 39, 120, 6);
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
            // Restarted every frame while dead2, so it only runs down once the crash is over. A
            // speed above 200 km/h ends it at once.
            recoveryTimer = 12000;
        }

        if (recoveryTimer > 0) {
            recoveryTimer -= GameScreen.frameDelta;
            if (speed > GameScreen.toKmh(200)) {
                recoveryTimer = 0;
            }
        }

        if (speed > Camera.engineSoundSpeed) {
            vFSpeed -= dt;
            if (vFSpeed < 0) {
                // Adding the interval instead of resetting keeps the sound cadence steady whatever
                // dt is.
                vFSpeed += Camera.engineSoundInterval;
                GameLoader.triggerEvent(speed > Camera.highRevSpeed ? 1 : 0);
            }
        }

        if (bannerTimer > 0) {
            bannerTimer -= dt;
        }

        // While boardDirty, the car only coasts under braking and runs the timed slide pattern.
        // The early return skips all input, drift and camera handling below.
        if (GameScreen.boardDirty) {
            throttleInput = 0;
            // Fixed-point deceleration, clamped at 0 so speed never goes negative.
            speed -= Tuning.brakeDecel * dt >> Screen.fixedShift;
            if (speed < 0) {
                speed = 0;
            }

            velocityY = speed;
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
                                // segment on, so iconPositions must reach at least segment + 4. A
                                // positive sum picks slide -2; zero or negative picks +2.
                                for (int i = posA; i < posA + 5; i++) {
                                    totalDiff += GameScreen.iconPositions[i];
                                }

                                if (totalDiff > 0) {
                                    slideAccel = -2;
                                } else {
                                    slideAccel = 2;
                                }

                                startGap = 0;
                            }
                        } else if (startGap > GameScreen.toSeconds(200)) {
                            // Every toSeconds(200), the slide level grows one step further from
                            // zero, up to ±4.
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
                            updateBoost(dt, Tuning.boostAmount,
                                1, slideAccel != 0 || checkpoint > Tuning.checkpointDuration - Tuning.checkpointGrace);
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

                // laps ends as the gear index with speedSteps[laps - 1] <= speed <
                // speedSteps[laps], kept within 1..length-1. With steps {0, 50, 100, 150}, speed
                // 70 gives 2 and speed 120 gives 3, the top index.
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
            }

            return;
        }

        // The combo timer only runs down once comboCount reaches 3.
        if (comboCount >= 3 && comboTimer >= 0) {
            comboTimer -= GameScreen.frameDelta2;
        }

        int noBoost = boostLevel == 0 ? 1 : 0;
        jumpRequest = RaceScreen.anyCanPlay(GameScreen.pairH) ? 1 : 0;
        leftKey = RaceScreen.anyCanPlay(GameScreen.pairI) ? 1 : 0;
        rightKey = RaceScreen.anyCanPlay(GameScreen.pairJ) ? 1 : 0;
        int driftLeftKey = RaceScreen.anyCanPlay(GameScreen.singleA) ? 1 : 0;
        int driftRightKey = RaceScreen.anyCanPlay(GameScreen.singleB) ? 1 : 0;
        boolean brakeHeld = RaceScreen.hasVisiblePixel(GameScreen.keySet);
        boolean accelHeld = RaceScreen.hasVisiblePixel(GameScreen.pairH);
        // A short steering lock, within steerLockThreshold, is dropped early by any steer or drift
        // key.
        if (lockOnColor <= Tuning.steerLockThreshold && lockOnColor > 0) {
            if (driftLeftKey > 0 || driftRightKey > 0 || leftKey > 0 || rightKey > 0) {
                lockOnColor = 0;
            }
        }

        lockOnColor = decayToZero(lockOnColor, dt);
        decoyColor = decayToZero(decoyColor, dt);
        animActive = decayToZero(animActive, dt);
        // Holding left and right together cancels all four steering and drift keys for this frame.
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

        // While the hit lock runs, or in phase 1, all driving input is ignored for this frame.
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

        // Braking, or the lock set when a jump cancels a drift, suppresses jump and accelerate.
        if (brakeHeld || animActive > 0) {
            jumpRequest = 0;
            accelHeld = false;
        }

        // A crashed car gets an automatic jump request until crashTicks reaches crashJumpTicks.
        if (dead2 && crashTicks < Tuning.crashJumpTicks) {
            jumpRequest = 1;
        }

        if (RaceScreen.hasVisiblePixel(GameScreen.pairI) ||
            RaceScreen.hasVisiblePixel(GameScreen.pairJ)) {
            steerHoldTime = 0L;
        }

        if (leftKey > 0 || rightKey > 0) {
            steerHoldTime += (long) dt;
        }

        if (damage == 0) {
            int holdLimit = GameScreen.isFramesLocked ? 3000 : 4000;
            // && binds tighter than ||. A drift key alone is enough, while plain steering needs
            // steerHoldTime past holdLimit on a curved segment (nonzero iconPositions).
            if (GameScreen.objectSolid && speed >= Camera.minDriftSpeed &&
                boostLevel == 0 &&
                (driftLeftKey > 0 || driftRightKey > 0 || steerHoldTime > holdLimit &&
                    GameScreen.iconPositions[segment] != 0)) {
                // The direction must match the curve sign. Left starts a -1 drift only where
                // iconPositions[segment] > 0, and right starts a +1 drift only where it is < 0. A
                // key against the curve starts nothing.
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

                    // If the previous drift's banner countdown is still running, its score is
                    // banked now and the banner is reset, before the countdown restarts for the
                    // new drift.
                    if (GameScreen.bannerPhase <= 0) {
                        RaceScreen.startCountdown(0);
                    }

                    if (GameScreen.bannerPhase > 0) {
                        CityMapUtil.addScore(GameScreen.spawnInterval);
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

            // The countdown only runs while not drifting. When it runs out, the drift score in
            // spawnInterval is added once and the banner values are cleared.
            if (!GameScreen.boardDirty && GameScreen.bannerPhase > 0) {
                GameScreen.bannerPhase -= dt;
                if (GameScreen.bannerPhase <= 0) {
                    int unusedBonus = 0;
                    int distance = MathUtil.abs(endSegment - startSegment) << 10;
                    distance /= 100;
                    CityMapUtil.addScore(GameScreen.spawnInterval);
                    GameScreen.spawnTimer = distance / 100 * 10;
                    GameLoader.triggerEvent(4);
                    GameScreen.bannerSpeed = GameScreen.bannerAlpha;
                    GameScreen.bannerAlpha = 0;
                    GameScreen.spawnTimer = 0;
                    GameScreen.spawnInterval = 0;
                }
            }
        } else if (driftCancel || speed < Camera.minDriftSpeed || dead2 ||
                   damage != 0 && GameScreen.iconPositions[segment] == 0 ||
                   damage == -1 && GameScreen.iconPositions[segment] < 0 ||
                   damage == 1 && GameScreen.iconPositions[segment] > 0) {
            // A drift ends on cancel, low speed or death. It also ends on a straight segment, or
            // on a curve whose sign has turned against the drift direction.
            damage = 0;
            finished = false;
            waitTicks = false;
            targetX = 0;
            lateralOffset = targetX;
            driftRecover = Tuning.driftRecoverTime;
            tutorialStep = -1;
            steerHoldTime = 0L;
            driftCancel = false;
            RaceScreen.clearSlot(13);
        }

        if (damage != 0) {
            if (!Hud.isRunning(13)) {
                GameScreen.cancelEntry(13);
            }

            GameScreen.bannerAlpha += 8;
            // Drift score grows with segments covered since the drift began: 25 segments gives 25
            // << 10 = 25600, then /100 = 256.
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

            // scrollAnim runs down during a drift. Once the drift ends below driftSoundDelay,
            // drift progress is counted and the timer is reset, so each drift counts at most once.
            scrollAnim -= dt;
        } else if (scrollAnim < Camera.driftSoundDelay) {
            CityMapUtil.advanceProgress(Config2.driftProgress);
            scrollAnim = Camera.driftSoundDelay;
        }

        if (leftKey > 0) {
            lateralSpeed = -1;
        } else if (rightKey > 0) {
            lateralSpeed = 1;
        } else {
            lateralSpeed = 0;
        }

        steer(dt);
        if (bonusTicks > 0 || unusedTimer > 0) {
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
                    bonusTicks <= 0 && unusedTimer <= 0) {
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

        // A jump during a drift cancels the drift and sets animActive, which keeps jump and
        // accelerate off until it decays.
        if (jumpRequest > 0) {
            if (damage != 0) {
                RaceScreen.clearSlot(13);
                animActive = Tuning.brakeLockTime;
                damage = 0;
                if (phase > 2) {
                    phase = 2;
                    blockTicks = 0;
                }
            } else {
                if (phase > 2) {
                    blockTicks = 0;
                }

                if (phase != 0 && bonusTicks <= 0 && unusedTimer <= 0) {
                    if (accelHeld) {
                        if (GameScreen.player.dead || SoundManager.isPlaying(11) || SoundManager.isPlaying(24)) {
                            RaceScreen.flushAllSlots();
                        }

                        GameScreen.cancelEntry(27);
                    }

                    checkpoint = Tuning.checkpointDuration;
                    phase = 0;
                }
            }
        }

        // Taken before the gear is recomputed, so flag 0x100 marks a gear change made this frame.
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

        // With boost active and the car alive, velocityY follows speed. Otherwise phases 2 and up
        // aim at the step limit, shifted by that phase's grip relative to the top step. Idle input
        // for idleLimit sets velocityY to half of maxSpeed.
        if (noBoost == 0 && !dead2) {
            velocityY = speed;
        } else if (phase >= 2) {
            velocityY = getStepLimit();
            if (phase == 3) {
                velocityY = velocityY + gripFront - speedSteps[speedSteps.length - 1];
            } else if (phase == 4) {
                velocityY = velocityY + grip - speedSteps[speedSteps.length - 1];
            } else if (phase == 5) {
                velocityY = velocityY + gripLeft - speedSteps[speedSteps.length - 1];
            } else if (phase == 6) {
                velocityY = velocityY + phaseOffsetD - speedSteps[speedSteps.length - 1];
            }

            if (pairT >= Tuning.idleLimit) {
                velocityY = maxSpeed / 2;
            }
        } else {
            velocityY = 0;
        }

        if (phase > 0 && speed == 0) {
            checkpoint = Tuning.checkpointDuration;
        }

        // The checkpoint only runs down outside a drift. It is dropped below 50 km/h unless phase
        // is 2 or more.
        if (checkpoint > 0) {
            if (damage == 0) {
                checkpoint -= dt;
            }

            if (phase < 2 && speed < GameScreen.toKmh(50)) {
                checkpoint = 0;
            }
        }

        advance(dt, true);
        if (lastLap != lap) {
            GameScreen.flags |= 1;
        }

        int boostIdle = boostLevel == 0 ? 1 : 0;
        if (speed > 0 && boostIdle != 0) {
            if (edgeState == 2) {
                triggerEdge(4, Tuning.edgeEffectTime, false, 10);
            } else if (edgeState == 1) {
                triggerEdge(edgeSide == 1 ? 2 : 3, Tuning.edgeEffectTime, false, 10);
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
        // The shift binds looser than the minus, so the second value is (speed - speedDelta) << 1.
        // Flag 0x20 is raised only when the displayed speed changes.
        if (MathUtil.toDisplay(speed << 1) !=
            MathUtil.toDisplay(speed - speedDelta << 1)) {
            GameScreen.flags |= 0x20;
        }

        // Keeps lateral within ±(iconCount + iconWidth).
        if (lateral >= GameScreen.iconCount + GameScreen.iconWidth) {
            lateral = GameScreen.iconCount + GameScreen.iconWidth;
        } else if (lateral <= -(GameScreen.iconCount + GameScreen.iconWidth)) {
            lateral = -(GameScreen.iconCount + GameScreen.iconWidth);
        }

        if (prevLaps != laps) {
            GameScreen.flags |= 0x100;
        }

        RaceScreen.computeSlope(segment);
        // The rest tilt follows the curve under the player: iconPositions 5 gives a target of -15.
        int targetTilt = -GameScreen.iconPositions[GameScreen.player.segment] * 3;
        if (damage == 0) {
            // iconTotal 1 and 3 ease livesLost toward the curve target from above and below.
            // Values 2 and 4 return it to 0 at twice the step, and otherwise it settles back to 0.
            if (GameScreen.iconTotal == 1) {
                GameScreen.livesLost -= Camera.tiltStep;
                if (GameScreen.livesLost <= targetTilt) {
                    GameScreen.livesLost = targetTilt;
                }
            } else if (GameScreen.iconTotal == 2) {
                GameScreen.livesLost += Camera.tiltStep << 1;
                if (GameScreen.livesLost >= 0) {
                    GameScreen.livesLost = 0;
                }
            } else if (GameScreen.iconTotal == 3) {
                GameScreen.livesLost += Camera.tiltStep;
                if (GameScreen.livesLost >= targetTilt) {
                    GameScreen.livesLost = targetTilt;
                }
            } else if (GameScreen.iconTotal == 4) {
                GameScreen.livesLost -= Camera.tiltStep << 1;
                if (GameScreen.livesLost <= 0) {
                    GameScreen.livesLost = 0;
                }
            } else if (GameScreen.livesLost > 0) {
                GameScreen.livesLost -= Camera.tiltStep;
                if (GameScreen.livesLost <= 0) {
                    GameScreen.livesLost = 0;
                }
            } else if (GameScreen.livesLost < 0) {
                GameScreen.livesLost += Camera.tiltStep;
                if (GameScreen.livesLost >= 0) {
                    GameScreen.livesLost = 0;
                }
            }
        } else {
            int driftDistance = targetX - GameScreen.comboCount2;
            if (driftDistance < 0) {
                driftDistance = -driftDistance;
            }

            // While drifting, the tilt only leans further when the camera is pinned at
            // maxDriftOffset and the matching key is held, up to ±maxDriftTilt.
            if (leftKey == 1 && driftDistance == Camera.maxDriftOffset) {
                GameScreen.livesLost -= Camera.driftTiltStep;
                if (GameScreen.livesLost < -Camera.maxDriftTilt) {
                    GameScreen.livesLost = -Camera.maxDriftTilt;
                }
            } else if (rightKey == 1 && driftDistance == Camera.maxDriftOffset) {
                GameScreen.livesLost += Camera.driftTiltStep;
                if (GameScreen.livesLost > Camera.maxDriftTilt) {
                    GameScreen.livesLost = Camera.maxDriftTilt;
                }
            } else if (GameScreen.livesLost > 0) {
                GameScreen.livesLost -= Camera.driftTiltStep;
                if (GameScreen.livesLost <= 0) {
                    GameScreen.livesLost = 0;
                }
            } else if (GameScreen.livesLost < 0) {
                GameScreen.livesLost += Camera.driftTiltStep;
                if (GameScreen.livesLost >= 0) {
                    GameScreen.livesLost = 0;
                }
            }
        }

        GameScreen.extraLives = GameScreen.comboCount2 + GameScreen.livesLost;
        int offset = targetX - GameScreen.comboCount2;
        prevSlideAccel = slideAccel;
        slideAccel = 0;
        // Quantizes the camera lag into slide levels -4..4 using slideStep1..slideStep4. The sign
        // follows targetX minus comboCount2.
        if (offset <= -Camera.slideStep4) {
            slideAccel = -4;
        } else if (offset <= -Camera.slideStep3) {
            slideAccel = -3;
        } else if (offset <= -Camera.slideStep2) {
            slideAccel = -2;
        } else if (offset <= -Camera.slideStep1) {
            slideAccel = -1;
        } else if (offset >= Camera.slideStep4) {
            slideAccel = 4;
        } else if (offset >= Camera.slideStep3) {
            slideAccel = 3;
        } else if (offset >= Camera.slideStep2) {
            slideAccel = 2;
        } else if (offset >= Camera.slideStep1) {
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

        // Slide is capped at 3 normally and 4 while drifting. When the drift side hits its cap,
        // edgeLimit records the camera offset there.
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
            // Collision strength scales level against 300 in fixed point, capped at fixedOne.
            // Level 150 gives half of fixedOne, and 300 or more gives the full value.
            int strength = (level << Screen.fixedShift) / 300;
            if (strength > MathUtil.fixedOne) {
                strength = MathUtil.fixedOne;
            }

            GameLoader.noOpCallback(
                Camera.vibrationBase + (Camera.vibrationRange * strength >> Screen.fixedShift), 0, 1,
                6 * strength >> Screen.fixedShift);
            if (mode == 0) {
                GameScreen.cancelEntry(30);
            }

            if (!dead2) {
                GameLoader.triggerEvent(3);
                decoyColor = Tuning.hitLockTime;
            }
        }

        // Boost builds only while no boost is active. On edge mode 2 it also needs a fresh
        // checkpoint, or an unslid car whose velocityY is below half its speed.
        if (boostIdle != 0) {
            int lateralRatio = lateral * 10 / GameScreen.iconCount;
            int edgeMode = 2;
            if (edgeState != 0) {
                edgeMode = GameLoader.getQcValue(edgeSide, segment, 3);
            }

            if (edgeMode == 2) {
                updateBoost(dt, Tuning.boostAmount,
                    1, speed > 0 &&
                        (checkpoint > Tuning.checkpointDuration - Tuning.checkpointGrace
                            || slideAccel == 0 && velocityY < speed >> 1));
            } else {
                updateBoost(dt, Tuning.boostAmount,
                    1, speed > 0);
            }
        } else {
            clearBoost();
        }

        GameScreen.levelEndTick = GameScreen.comboCount2;
        if (!dead2) {
            followCamera();
        }

        // slideAccel is held within -4..4 above, so the index runs from 1 to 9 and bounds needs at
        // least ten entries.
        int boundOffset = bounds[5 - slideAccel];
        int edgePosition = lateral + boundOffset;
        boolean reversed = RaceLogic.isReversed(GameScreen.currentLayer);
        // The skid sound fires every skidSoundInterval while the edge point lies past zero on the
        // side chosen by isReversed.
        if (phase != 1 && (edgePosition < 0 && reversed || edgePosition > 0 && !reversed)) {
            cachedCubeCellSize -= dt;
            if (cachedCubeCellSize < 0) {
                cachedCubeCellSize += Camera.skidSoundInterval;
                GameLoader.triggerEvent(2);
            }
        }

        if (bonusTicks > 0 || unusedTimer > 0) {
            resetRecord();
        }

        // The scroll update and the bonus handling exclude each other, depending on the bonus
        // timers.
        if (bonusTicks <= 0 && unusedTimer <= 0) {
            updateScroll(pixelOffX, pixelOffY);
        } else if (bonusTicks > 0 || unusedTimer > 0) {
            applyBonus();
        }

        if (speed > 0 && boostLevel != 0) {
            updateEvent(dt);
        }
    }
}
