class Car {
    int mode;
    boolean active;
    int aiState;
    boolean frozen;
    int[] bounds;
    int maxSpeed;
    int phase;
    int speed;
    int gripLeft;
    int targetSpeed;
    int lateralSpeed2;
    int segment;
    int lateral;
    int laneTarget;
    int offTrack;
    int lane;
    int boostLevel;
    int lap;
    boolean airborne2;
    int recoverTime;
    boolean dead;
    boolean crossedFinish;
    int lastTarget = -1;
    int blockTimer;
    public static int damage2;
    int laneIndex;
    int cooldown2;
    int carId;
    public static int scalePercent;
    public static boolean bossDefeated = false;
    int aiState2 = -1;

    void planSpeed(int dt) {
        if (!active || dead) return;
        Car player = Race.player;

        int playerSpeed = Race.baseSpeed;
        int playerMax = Race.speedCap;
        int playerPath = Race.leaderSpeedCap;
        int botMax = FixedMath.mul(player.speed, Race.botSpeedFactor);
        int rawMax = botMax;
        // botMax is capped at the unscaled playerMax and then scaled. rawMax is capped further
        // down against the already scaled playerMax, so the two caps can differ whenever
        // scalePercent is not 100.
        if (botMax > playerMax) botMax = playerMax;
        // Integer percent scaling truncates toward zero. For example, 12000 at 80 percent becomes
        // 9600.
        if (Car.scalePercent != 100) {
            playerSpeed = playerSpeed * Car.scalePercent / 100;
            playerMax = playerMax * Car.scalePercent / 100;
            playerPath = playerPath * Car.scalePercent / 100;
            botMax = botMax * Car.scalePercent / 100;
        }
        if (rawMax > playerMax) rawMax = playerMax;
        int playerLateral = player.lateral;
        // Progress counts whole laps from lap 1, and lap 0 is treated as lap 1. For example, lap 3
        // with lapLength 1000 and segment 200 gives 2200.
        int playerProgress = (player.lap - 1 < 0 ? 0 : player.lap - 1) * Race.lapLength + player.segment;
        int gap = distanceTo(player);

        // ----- mode 3: keep close to the player, slowed by the player's phase -----
        if (Race.raceMode == 3) {
            int targetBoost = 8;
            if (this.carId < Race.player.carId && gap > 14 * 1024) {
                Race.cars[carId].followCar(Race.player, 14);
            }
            if (dead) {
                Announcer.cue(2);
            }

            int shieldDamp2;
            // In race mode 3, each player phase from 3 to 6 reduces the percentages below by 3
            // more points than in the other modes: 6, 9, 12 or 15.
            if (Race.player.phase == 3) shieldDamp2 = 6;
            else if (Race.player.phase == 4) shieldDamp2 = 9;
            else if (Race.player.phase == 5) shieldDamp2 = 12;
            else if (Race.player.phase == 6) shieldDamp2 = 15;
            else shieldDamp2 = 0;

            switch (aiState2) {
                case 1:
                    setAiState(2);
                    break;
                case 2:
                    if (!Race.player.dead) targetSpeed = botMax * (80 - shieldDamp2) / 100;
                    if (targetSpeed < Tuning.minChaseSpeed) targetSpeed = Tuning.minChaseSpeed;
                    speed = targetSpeed;
                    if (damage2 >= Tuning.damageLimit) targetSpeed = maxSpeed;
                    phase = 2;
                    if (gap > 0) {
                        int rubberStrength2 = FixedMath.mul(Race.scaledSpeed(5), dt) / (10 * FixedMath.one / 1024);
                        if (Race.player.lateral > lateral) {
                            lateral += rubberStrength2;
                            // This clamp stops the step from carrying the car past the player's
                            // lateral position.
                            if (Race.player.lateral < lateral) lateral = Race.player.lateral;
                        } else if (Race.player.lateral < lateral) {
                            lateral -= rubberStrength2;
                            if (Race.player.lateral > lateral) lateral = Race.player.lateral;
                        }
                    }
                    if (gap >= 0 && gap <= 4096) setAiState(4);
                    break;
                case 4:
                    if (recoverTime <= 0 && speed > Race.scaledSpeed(40) && Race.player.speed > Race.scaledSpeed(40)) {
                        if (gap > -bounds[11] && gap < 4096) {
                            int rubberStrength;
                            if (gap <= 2048) rubberStrength = FixedMath.mul(Race.scaledSpeed(10), dt) / (10 * FixedMath.one / 1024);
                            else rubberStrength = FixedMath.mul(Race.scaledSpeed(12), dt) / (10 * FixedMath.one / 1024);
                            if (Race.player.lateral > lateral) {
                                lateral += rubberStrength;
                                if (Race.player.lateral < lateral) lateral = Race.player.lateral;
                            } else if (Race.player.lateral < lateral) {
                                lateral -= rubberStrength;
                                if (Race.player.lateral > lateral) lateral = Race.player.lateral;
                            }
                        }
                    }
                    if (gap > 4096) {
                        targetSpeed = rawMax * (75 - shieldDamp2) / 100;
                        if (targetSpeed < Tuning.minChaseSpeed) targetSpeed = Tuning.minChaseSpeed;
                        Announcer.cue(2);
                    } else if (gap >= 2048) {
                        targetSpeed = rawMax * (70 - shieldDamp2) / 100;
                        cooldown2 = 0;
                    } else if (gap >= 0) {
                        targetSpeed = rawMax * (65 - shieldDamp2) / 100;
                    } else if (gap >= -bounds[11]) {
                        // From here on, speed is set together with targetSpeed, so the change
                        // takes effect at once instead of being approached.
                        targetSpeed = speed = rawMax * (96 - shieldDamp2) / 100;
                    } else if (gap >= -1024) {
                        targetSpeed = speed = rawMax * (102 - shieldDamp2) / 100;
                    } else if (gap < -3072) {
                        // significantly behind: snap back behind the player
                        resetStart(lap, segment, this.lane, 0, 0);
                        followCar(Race.player, 8);
                        speed = player.speed * (80 - shieldDamp2) / 100;
                        setAiState(2);
                    } else {
                        targetSpeed = speed = rawMax * (120 - shieldDamp2) / 100;
                    }
                    // Below minPackSpeed, both speed and targetSpeed become the average of the
                    // current speed and the floor. For example, speed 100 with a floor of 300
                    // gives 200.
                    if (targetSpeed < Tuning.minPackSpeed) targetSpeed = speed = (speed + Tuning.minPackSpeed) >> 1;
                    if (targetSpeed > maxSpeed || damage2 >= Tuning.damageLimit) targetSpeed = maxSpeed;
                    setTargetSpeeds(-1, targetSpeed);
                    phase = 2;
                    cooldown2 += dt;
                    break;
                default:
                    break;
            }
            return;
        }

        // Only race modes 0, 1, 2, 5, 6, 7, 8 and 9 are planned past this point; any other mode
        // does nothing.
        if (Race.raceMode != 0 && Race.raceMode != 1 && Race.raceMode != 8 && Race.raceMode != 2 && Race.raceMode != 9 && Race.raceMode != 6 && Race.raceMode != 7 && Race.raceMode != 5) {
            return;
        }
        // Any held target skips all planning, and the car keeps its current speed.
        if (lastTarget != -1) {
            targetSpeed = speed;
            return;
        }

        // In race mode 8 the follow distance is 11 units of 1024 instead of 8.
        int targetBoost = Race.raceMode == 8 ? 11 : 8;

        if (aiState2 != 3) {
            if (this.carId > Race.player.carId + 1
                && gap < -targetBoost) {
                Race.cars[carId].followCar(Race.cars[this.carId - 1], -targetBoost);
            }
        }
        if (this.carId < Race.player.carId - 1
            && gap > 11 * 1024 && gap < Race.lapLength
            && Race.cars[this.carId + 1].distanceTo(player) > 1024 * targetBoost
            && Race.cars[this.carId + 1].gapTo(player) > 0) {
            Race.cars[carId].followCar(Race.cars[this.carId + 1], targetBoost);
        }

        if (Race.player.dead) {
            targetSpeed = speed;
            for (int i = Race.player.carId + 1; i < Race.cars.length; i++) {
                if (gap < -1024) {
                    // The offsets grow with distance behind the player: -4, -14, -24 and so on.
                    Race.cars[i].followCar(Race.cars[i - 1], -(2 + 5 * (i - Race.player.carId - 1)) * 2);
                }
            }
        }

        int passThreshold = 0;
        // The pass threshold is 3 on lap 1, 1 on lap 2 and 0 afterwards.
        if (Race.raceMode == 0 || Race.raceMode == 9 || Race.raceMode == 5) {
            if (Race.player.lap == 1) passThreshold = 3;
            else if (Race.player.lap == 2) passThreshold = 1;
        }

        if (Race.raceMode == 2) {
            if (Race.carsRemaining < 4) {
                passThreshold = 0;
                if (Race.player.carId == 0) {
                    Announcer.cue(5);
                    if (carId == 2) setAiState(3);
                } else if (carId == 0) {
                    Announcer.cue(2);
                }
            } else if (Race.carsRemaining < 5) {
                passThreshold = 1;
            } else {
                passThreshold = 3;
            }

            // Race.lastPlayerRank is updated only further down, so this test sees the player's
            // rank from the previous call. The timer starts only on the call where the player has
            // moved into the first three from outside them. Moving that update above this test
            // would stop the timer from ever starting.
            if (Race.carsRemaining > 3 && Race.player.carId <= 2 && Race.lastPlayerRank > 2) {
                Race.rushTimer = 30000;
            }
            if (Race.rushTimer > 0) {
                if (this.carId > Race.player.carId) {
                    setAiState(3);
                } else if (Math.abs(gap) <= 4 * 1024) {
                    setAiState(4);
                }
            }
        }

        if (Race.player.carId != Race.lastPlayerRank) Race.lastPlayerRank = Race.player.carId;
        // worstPlayerRank keeps the highest carId the player has held. Line 328 needs the player
        // to have gained at least two places on it, and line 340 resets it once the pass has been
        // forced.
        if (Race.player.carId > Race.worstPlayerRank) Race.worstPlayerRank = Race.player.carId;

        boolean nearFinish = false;
        if (Race.raceMode == 2) {
            // carsRemaining must be at least 1 here, or the index becomes -1.
            if (Race.carsRemaining <= 3 && Race.cars[Race.carsRemaining - 1] == Race.player) {
                int raceLength = Tracks.lengthOf(Race.trackIndex);
                // raceLength must not be zero, or the integer division throws ArithmeticException.
                // For example, 150 of 1000 gives 15, which counts as within 20 percent.
                if (Race.stageDistance * 100 / raceLength <= 20) nearFinish = true;
            }
        } else if (Race.raceMode != 8 && Race.raceMode != 1
            && (lap - 1 < 0 ? 0 : lap - 1) * Race.lapLength + segment > Race.raceDistance * 22 / 25) {
            setAiState(2);
            nearFinish = true;
        } else if (Race.raceMode == 1 && Race.player.lap >= 3) {
            setAiState(2);
            nearFinish = true;
        }

        int passDelay = Race.raceMode == 1 ? Tuning.duelPassDelay : Tuning.passDelay;

        int shieldDamp;
        if (!frozen) {
            if (Race.player.phase == 3) shieldDamp = 3;
            else if (Race.player.phase == 4) shieldDamp = 6;
            else if (Race.player.phase == 5) shieldDamp = 9;
            else if (Race.player.phase == 6) shieldDamp = 12;
            else shieldDamp = 0;
        } else {
            shieldDamp = 0;
            targetSpeed = gripLeft;
            phase = 5;
            if (carId > 0) {
                distanceTo(Race.cars[carId - 1]);
                if ((!Race.cars[carId - 1].frozen && Race.cars[carId - 1].mode == 0 || Race.cars[carId - 1].mode == 1)
                    && !Race.cars[carId - 1].dead) {
                    if (Race.cars[carId - 1].mode == 0) {
                        lateral += (Race.cars[carId - 1].lateral - lateral) / 3;
                    } else {
                        int rs3 = FixedMath.mul(Race.scaledSpeed(12), dt) / (10 * FixedMath.one / 1024);
                        int oldLateral3 = lateral;
                        if (Race.cars[carId - 1].lateral > lateral) lateral += rs3;
                        else if (Race.cars[carId - 1].lateral < lateral) lateral -= rs3;
                    }
                }
            }
            // A frozen car stops planning here if its carId is not above the player's, or if the
            // player is frozen too. Otherwise it enters state 3 and the planning continues.
            if (carId <= Race.player.carId || Race.player.frozen) return;
            setAiState(3);
        }

        // When the player is slow, every car behind switches to state 5. The car directly behind
        // is moved to the side opposite the player, half of laneWidth plus roadEdge from centre;
        // for example, 300 and 100 give ±200.
        if (Race.player.speed <= Race.scaledSpeed(20) && carId > Race.player.carId && !frozen) {
            if (carId == Race.player.carId + 1) {
                if (Race.player.lateral > 0) lateral = -((Race.laneWidth + Race.roadEdge) >> 1);
                else lateral = (Race.laneWidth + Race.roadEdge) >> 1;
            }
            setAiState(5);
        }

        switch (aiState2) {
            case 1:
                if (Race.raceMode == 7) {
                    setAiState(4);
                    return;
                }
                int diff = Race.cars.length - carId;
                // The fraction is FixedMath.one for carId 0 and shrinks for higher carIds. For
                // example, with 8 cars, carId 6 gives diff 2 and so one/4.
                int s79 = RaceUtil.interpolate(80, 1000, FixedMath.one * diff / Race.cars.length);
                targetSpeed = botMax * s79 / 100;
                // The target never drops below 30 percent of playerSpeed.
                if (targetSpeed <= playerSpeed * 30 / 100) targetSpeed = playerSpeed * 30 / 100;
                phase = 4;
                if (Race.raceMode == 5 && carId == Race.cars.length - 2 && Race.raceTime > 2000L) phase = 2;
                if (Race.raceMode != 1) {
                    if (carId + 1 < Race.cars.length - 1) {
                        if (Race.cars[carId + 1].mode == 1
                            && distanceTo(Race.cars[carId + 1]) >= 1024 * targetBoost) {
                            if (gap > 6 * 1024) slowCarsBehind(carId);
                            setAiState(2);
                            // Only the first car in state 1 is examined. It moves to state 2 only
                            // if it is the second-to-last car.
                            for (int i = 0; i < Race.cars.length - 1; i++) {
                                if (Race.cars[i].aiState2 == 1) {
                                    if (i == Race.cars.length - 2) Race.cars[i].setAiState(2);
                                    break;
                                }
                            }
                        }
                    }
                } else if (gap >= 5 * 1024) {
                    setAiState(2);
                }
                break;

            case 2:
                if (!Race.player.dead) targetSpeed = botMax * (80 - shieldDamp) / 100;
                if (targetSpeed < Tuning.minChaseSpeed) targetSpeed = Tuning.minChaseSpeed;
                speed = targetSpeed;
                if (damage2 >= Tuning.damageLimit) targetSpeed = maxSpeed;
                phase = 2;
                if (nearFinish) {
                    cooldown2 = 0;
                    break;
                }
                if (Race.player.carId <= passThreshold) {
                    if (gap < -1024) {
                        for (int i = 0; i < Race.cars.length; i++) {
                            if (Race.raceMode == 8) {
                                if (Race.cars[i] == Race.player) continue;
                                if (i == 1) Race.cars[i].setAiState(3);
                                else Race.cars[i].setAiState(2);
                            } else {
                                if (i < Race.player.carId) {
                                    Race.cars[i].setAiState(5);
                                } else if (i > Race.player.carId) {
                                    Race.cars[i].setAiState(3);
                                    if (gap < -2 * 1024) {
                                        // The offsets here are -1, -6, -11 and so on.
                                        Race.cars[i].followCar(Race.cars[i - 1], -(1 + 5 * (i - Race.player.carId - 1)));
                                    }
                                }
                            }
                        }
                    }
                } else if (cooldown2 >= passDelay) {
                    if (gap < -1 * 1024) {
                        if (Race.player.carId <= passThreshold || Race.raceMode != 8 && Race.worstPlayerRank - Race.player.carId >= 2) {
                            for (int i = 0; i < Race.cars.length; i++) {
                                if (i < Race.player.carId) {
                                    if (Race.player.carId > passThreshold) Race.cars[i].setAiState(5);
                                    else Race.cars[i].setAiState(3);
                                } else if (i > Race.player.carId) {
                                    Race.cars[i].setAiState(3);
                                    if (gap < -2) {
                                        // The offsets here are -2, -7, -12 and so on.
                                        Race.cars[i].followCar(Race.cars[i - 1], -(2 + 5 * (i - Race.player.carId - 1)));
                                    }
                                }
                            }
                            Race.worstPlayerRank = Race.player.carId;
                        }
                        cooldown2 = 0;
                    }
                } else if (gap >= 0 && gap <= 4 * 1024) {
                    Announcer.cue(5);
                    setAiState(4);
                }
                break;

            case 3:
                if (!Race.player.dead) {
                    if (Race.player.blockTimer > 0) {
                        if (Race.raceMode != 8 && gap <= 1024) {
                            if (gap < -2 * 1024) targetSpeed = botMax * (125 - shieldDamp) / 100;
                            else targetSpeed = botMax * (105 - shieldDamp) / 100;
                        } else {
                            targetSpeed = botMax * (103 - shieldDamp) / 100;
                        }
                    } else if (Race.raceMode != 8 && gap <= 1024) {
                        targetSpeed = botMax * (130 - shieldDamp) / 100;
                    } else {
                        targetSpeed = botMax * (115 - shieldDamp) / 100;
                    }
                } else {
                    targetSpeed = playerSpeed;
                }
                // Cars with a lower carId than the player are capped at the scaled leader speed
                // cap.
                if (this.carId < Race.player.carId && targetSpeed > playerPath) targetSpeed = playerPath;
                if (targetSpeed < Tuning.minCatchUpSpeed) targetSpeed = Tuning.minCatchUpSpeed;
                if (targetSpeed > maxSpeed || damage2 >= Tuning.damageLimit) targetSpeed = maxSpeed;
                speed = targetSpeed;
                phase = 4;
                if (nearFinish) {
                    speed = botMax;
                    setAiState(2);
                } else if (Race.player.carId > passThreshold && gap > 4 * 1024) {
                    // The cooldown is reset only outside race modes 0, 8, 9, 2 and 5.
                    if (Race.raceMode != 0 && Race.raceMode != 8 && Race.raceMode != 9 && Race.raceMode != 2 && Race.raceMode != 5)
                        cooldown2 = 0;
                    speed = botMax;
                    Announcer.cue(4);
                }
                if (Race.raceMode == 7 && 0 < gap && gap < 1024) {
                    cooldown2 = 0;
                    speed = botMax;
                    Announcer.cue(4);
                }
                break;

            case 4:
                // The sideways pull is applied only to the two cars at the player's neighbour
                // indices.
                if (recoverTime <= 0 && speed > Race.scaledSpeed(40) && Race.player.speed > Race.scaledSpeed(40)
                    && gap > -bounds[11] && gap < 4096
                    && (this == carAt(Race.player.firstNeighborIndex()) || this == carAt(Race.player.secondNeighborIndex()))) {
                    int pullBase = 0;
                    int pull;
                    if (gap <= 2048) pull = FixedMath.mul(Race.scaledSpeed(10), dt) / (10 * FixedMath.one / 1024);
                    else pull = FixedMath.mul(Race.scaledSpeed(12), dt) / (10 * FixedMath.one / 1024);
                    int oldLateral = lateral;
                    if (Race.player.lateral > lateral) {
                        lateral += pull;
                        if (Race.player.lateral < lateral) lateral = Race.player.lateral;
                    } else if (Race.player.lateral < lateral) {
                        lateral -= pull;
                        if (Race.player.lateral > lateral) lateral = Race.player.lateral;
                    }
                    // undo the sideways move if it ends up overlapping another car
                    if (overlappingCarIndex() != -1) lateral = oldLateral;
                }
                if (Race.raceMode == 1 && gap <= -4096) {
                    setAiState(3);
                    cooldown2 = 0;
                } else if (gap > 4096) {
                    targetSpeed = rawMax * (80 - shieldDamp) / 100;
                    if (targetSpeed < Tuning.minChaseSpeed) targetSpeed = Tuning.minChaseSpeed;
                    if (this == carAt(Race.player.firstNeighborIndex())) {
                        cooldown2 = 0;
                        if (Race.raceMode != 7) Announcer.cue(2);
                        break;
                    }
                } else if (gap >= 2048) {
                    targetSpeed = rawMax * (75 - shieldDamp) / 100;
                    cooldown2 = 0;
                } else if (gap >= 0) {
                    targetSpeed = rawMax * (70 - shieldDamp) / 100;
                    // While the player's phase is 3 or more, cooldown2 moves toward passDelay
                    // faster: by half a passDelay here, or straight to passDelay in the branches
                    // below.
                    if (Race.player.phase >= 3) cooldown2 += passDelay >> 1;
                } else if (gap >= -bounds[11]) {
                    speed = rawMax;
                    targetSpeed = rawMax;
                    if (Race.player.phase >= 3) cooldown2 = passDelay;
                } else if (gap >= -1024) {
                    targetSpeed = speed = rawMax * (102 - shieldDamp) / 100;
                    if (Race.player.phase >= 3) cooldown2 = passDelay;
                } else {
                    targetSpeed = speed = rawMax * (120 - shieldDamp) / 100;
                    if (Race.player.phase >= 3) cooldown2 = passDelay;
                }
                // Same averaging floor as in race mode 3: speed 100 with minPackSpeed 300 gives
                // 200.
                if (targetSpeed < Tuning.minPackSpeed) targetSpeed = speed = (speed + Tuning.minPackSpeed) >> 1;
                if (targetSpeed > maxSpeed || damage2 >= Tuning.damageLimit) targetSpeed = maxSpeed;
                setTargetSpeeds(-1, targetSpeed);
                phase = 2;
                cooldown2 += dt;
                // cooldown2 already includes this frame's dt when it is compared.
                if (cooldown2 > passDelay && Race.raceMode != 7) Announcer.cue(2);
                break;

            case 5:
                targetSpeed = botMax * (95 - shieldDamp) / 100;
                if (damage2 >= Tuning.damageLimit) targetSpeed = maxSpeed;
                phase = 2;
                if (targetSpeed < Tuning.minCatchUpSpeed) targetSpeed = Tuning.minCatchUpSpeed;
                break;

            default:
                break;
        }
    }

    /**
     * Race mode 5 is excluded. The loop reads Race.cars[idx + 1], so idx + 1 must be a valid
     * index.
     */
    void slowCarsBehind(int idx) {
        if (Race.raceMode == 5) return;
        for (int i = idx; i >= 0; i--) {
            int t = Race.raceMode == 8 ? 11 : 8;
            if (Race.cars[i + 1].mode == 1) Race.cars[i].followCar(Race.cars[i + 1], t);
            if (Race.cars[i].mode != 1) continue;
            // Only cars in mode 1 are slowed, to 80 percent of the player's speed. A target under
            // one eighth of the car's own maxSpeed is replaced by one eighth of the player's
            // maxSpeed.
            Race.cars[i].speed = Race.cars[i].targetSpeed = Race.player.speed * 80 / 100;
            if (Race.cars[i].targetSpeed < Race.cars[i].maxSpeed >> 3) {
                Race.cars[i].speed = Race.cars[i].targetSpeed = Race.player.maxSpeed >> 3;
            }
            Race.cars[i].phase = 2;
        }
    }

    void setTargetSpeeds(int speed, int target) {
        // Cars are visited from Race.lastCarIndex down to 0, and only live cars in mode 1 are
        // changed. A negative argument leaves that field unchanged. Only the target is capped at
        // each car's own maxSpeed; speed is not.
        for (int i = Race.lastCarIndex; i >= 0; i--) {
            if (Race.cars[i].mode != 1 || Race.cars[i].dead) continue;
            if (speed >= 0) Race.cars[i].speed = speed;
            if (target >= 0) Race.cars[i].targetSpeed = target;
            if (Race.cars[i].targetSpeed > Race.cars[i].maxSpeed) Race.cars[i].targetSpeed = Race.cars[i].maxSpeed;
        }
    }

    void updateState(int dt) {
        if (dead) {
            // recoverTime counts down to zero and never goes below it.
            if (recoverTime > dt) {
                recoverTime -= dt;
            } else {
                recoverTime = 0;
            }
            if (mode == 0) {
                int f = (dt * 3 >> 1);
                if (f < 0) f = 0;
                // Clamping keeps f within zero and FixedMath.one. For example, dt 16 gives f 24.
                if (f > FixedMath.one) f = FixedMath.one;

                // Each call moves speed and lateral speed part of the way toward zero, by f over
                // 2^fracBits.
                speed += f * (0 - speed) >> Physics.fracBits;
                lateralSpeed2 += f * (0 - lateralSpeed2) >> Physics.fracBits;

                int maxEngineStart = (10 << Physics.fracBits) * 10 / 36;
                // A stopped wreck is revived only if the support car is active and alive, or if
                // the rescue car is active and in aiState 1. Otherwise the race ends as crashed.
                if (speed < maxEngineStart && Math.abs(lateralSpeed2) < 50 && boostLevel == 0 && recoverTime == 0 && !Race.raceOver) {
                    if ((Race.supportCar.active && !Race.supportCar.dead)
                        || (Race.rescueCar.active && Race.rescueCar.aiState == 1)) {
                        RaceUtil.revivePlayer();
                    } else {
                        Race.endReason = Outcomes.crashed;
                        Scenes.enter(31);
                    }
                }
            } else if (!Race.raceOver) {
                // keep a wrecked car slower than the player
                int maxFollowSpeed = (Race.player.speed * 28 >> 5) - ((5 << Physics.fracBits) * 10 / 36);
                if (maxFollowSpeed < speed) speed = maxFollowSpeed;
                if (speed <= 0) {
                    speed = lateralSpeed2 = 0;
                }
                if (recoverTime <= 0) {
                    airborne2 = false;
                    // In race mode 7 a recovered car is switched off instead of being brought
                    // back.
                    if (Race.raceMode != 7) {
                        dead = false;
                    } else {
                        active = false;
                    }
                    if (mode == 1) {
                        if (crossedFinish && Race.raceMode == 3) {
                            int freeCar = Race.findFreeIndex(0, Race.spareCount);
                            Race.cars[carId] = Race.spareCars[freeCar].copy();
                            // carId is set on the new object so that it matches its slot in
                            // Race.cars.
                            Race.cars[carId].carId = carId;
                            Race.cars[carId].resetStart(lap, segment, this.lane, 0, 0);
                            Race.cars[carId].followCar(Race.player, 8);
                            Race.cars[carId].speed = maxSpeed;
                            Race.cars[carId].setAiState(2);
                        } else if (Race.raceMode != 7 && (Race.raceMode != 2 || Race.carsRemaining >= carId + 1)) {
                            if (Car.bossDefeated) {
                                // Once bossDefeated is set, the car respawns half a lane width off
                                // centre, on the side where it was.
                                if (lateral > 0) resetStart(lap, segment, lane, Race.laneWidth / 2, 0);
                                else resetStart(lap, segment, lane, -Race.laneWidth / 2, 0);
                            } else {
                                resetStart(lap, segment, this.lane, 0, 0);
                            }
                        }
                    } else if (mode == 3) {
                        Scenes.leave(32);
                        Race.supportCar.active = false;
                    }
                }
            }
        } else {
            if (recoverTime > 0) {
                recoverTime -= dt;
                if (recoverTime <= 0) airborne2 = false;
            }
        }
        // Each call moves lateral 20 units and steps offTrack 20 toward zero. offTrack settles at
        // zero only if it starts as a multiple of 20.
        if (offTrack != 0) {
            this.lateral += offTrack > 0 ? 20 : -20;
            offTrack += offTrack > 0 ? -20 : 20;
            // This changes aiState, not aiState2.
            if (offTrack == 0 && mode == 3) aiState = 2;
        }
    }

    boolean collidesWith(Car other) {
        Car a = this;
        Car b = other;
        // bounds must cover indices 5 - laneIndex through 5 + laneIndex. Both cars are indexed by
        // this car's laneIndex.
        int a1 = a.bounds[5 + a.laneIndex];
        int a2 = a.bounds[5 - a.laneIndex];
        int b1 = b.bounds[5 + a.laneIndex];
        int b2 = b.bounds[5 - a.laneIndex];
        int ac = a.lateral;
        int bc = b.lateral;
        // Cars count as colliding if they share a lateral position, if their laneTarget order is
        // opposite to their lateral order, or if their extents overlap. For example, ac 100 with
        // a1 30 and bc 50 with b2 30 gives 70 < 80, so they collide.
        if (ac == bc) {
            return true;
        } else if (ac > bc && (a.laneTarget < b.laneTarget || ac - a1 < bc + b2)) {
            return true;
        } else if (ac < bc && (a.laneTarget > b.laneTarget || ac + a2 > bc - b1)) {
            return true;
        }
        return false;
    }
}
