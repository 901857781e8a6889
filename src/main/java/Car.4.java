class Car {
    int mode;               // 0 = player
    boolean active;
    int cooldown;
    int aiState;
    boolean side;
    boolean frozen;
    boolean dead = false;
    int[] bounds;           // half-widths per lane (bounds[5+lane] = left edge, [5-lane] = right edge)
    int maxSpeed;
    int phase;
    int speed;
    int gripFront;
    int grip;
    int gripLeft;
    int targetSpeed;
    int dragForce;
    int slideX;
    int slideY;
    int lateralSpeed2;
    int damage;
    int segment;
    int lastSegment;
    int lateral;
    int laneTarget;
    int offTrack;
    int lane;
    int launchFlag;
    int lap;
    int screenBaseY;
    int liftSpeed;
    int edgeState;
    boolean airborne2;
    int recoverTime;
    boolean dead2;          // flip/crash state
    boolean tumbleLeft;
    int chaseTimer;
    int targetLane;
    Car linkedOpponent = null;
    int lastTarget = -1;
    int tumbleFrame;
    int laneIndex;
    static boolean crashed;
    public int boostPhase = 0;
    public int boostTicks;
    public int boostDuration;
    public int boostPower;
    public boolean dirty = false;
    static int bumpCooldown;             // bumper hit cooldown
    int fallMode;
    int aiState2 = -1;

    /**
     * A player boost restarts only when the scaled timer reaches 20. Otherwise boostDuration
     * copies the previous boostTicks. A mode 2 car with negative targetSpeed only sets fallMode
     * and leaves the boost fields and dirty unchanged.
     */
    void reset(boolean isPlayer, int boostPower) {
        if (isPlayer) {
            int t = Events.scaleTimer(speed);

            if (t >= 20) {
                if (Game.player.dead) {
                    Assets.clearSlot(28);
                }
                Game.cancelEntry(20);
                boostTicks = 14;
                boostPhase = 0;
                Hud.advanceProgress(Progress.progressStep);
                if (!frozen) {
                    Hud.showMessage(Game.getText(1135), 39, 118);
                }
                Events.triggerEvent(17);
            }

            if (damage != 0) {
                crashed = true;
            }
        } else {
            if (mode == 2 && targetSpeed < 0) {
                fallMode = 1;
                return;
            }
            boostTicks = 14;
            boostPhase = 0;
        }
        boostDuration = boostTicks;
        this.boostPower = boostPower;
        dirty = false;
    }

    void handleScreen(int screenType) {
        switch (screenType) {
            case 1: {
                switch (Game.gameMode) {
                    case 9: {
                        Stats.incrementHitCount();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    void onEvent(Car other, int collisionType, int dist, boolean playerFlag) {
        // Once tumbling, further hits are ignored, and airborne2 is not set again.
        if (dead2) {
            // already tumbling
            return;
        }
        // Every hit on a car that is not tumbling marks it airborne before any filtering.
        // updatePosition reads this flag and never clears it.
        airborne2 = true;

        // A mode 2 hit at or above crashSpeed (except types 2 and 4) overwrites every bit with 16.
        // None of the branches below then match, and the car goes straight to the tumble block.
        if (mode == 2 && dist >= Tuning.crashSpeed && collisionType != 2 && collisionType != 4) {
            if (other.mode == 0 && !other.dead2) {
                Events.setCameraState();
                Events.triggerEvent(20);
                Events.triggerUnitEvent(this, 16);
            }
            collisionType = 16;
        }

        // Only the first matching bit in this chain applies, in priority order 32, 1, 2, 4, 128,
        // 256. Bit 512 and bit 16 are handled separately afterwards.
        if ((collisionType & 32) != 0) {
            if (mode == 0) {
                Events.noOpCallback(1000, 1, 0, 3);
            }
            // A crash-speed hit promotes to a tumble only in phases up to 5. It does not promote
            // for the player while Game.player.dead is set.
            if (phase <= 5 && (mode != 0 || !Game.player.dead)
                    && dist >= Tuning.crashSpeed) {
                collisionType = 16;
            }
            if (phase <= 5 && (mode != 0 || !Game.player.dead)
                    && speed > Game.toKmh(10)) {
                // Keeps a quarter of the speed, so 200 becomes 50.
                speed = speed >> 2;
            }
            recoverTime = Consts.hitRecoverTime;
        } else if ((collisionType & 1) != 0) {
            if (mode == 0) {
                Events.noOpCallback(500, 1, 0, 2);
            }
            if (phase <= 5 && (mode != 0 || !Game.player.dead)
                    && speed > Game.toKmh(10)) {
                // Drops a quarter of the speed, so 200 becomes 150.
                speed = speed - (speed >> 2);
            }
            recoverTime = Consts.hitRecoverTime;
        } else if ((collisionType & 2) != 0) {
            if (mode == 0) {
                playSkid(0, Consts.hitRecoverTime >> 1, false, 8);
                Events.noOpCallback(400, 1, 0, 2);
                slideX = Tuning.sideKick;
                slideY = Tuning.sideKick;
                Game.comboCount2 = slideY - Tuning.comboOffset;
            } else {
                // AI cars record a side hit as offTrack. The sign gives the side, and
                // updatePosition then makes them trail at 80% of the player's speed.
                offTrack = 40;
            }
            recoverTime = Consts.hitRecoverTime;
        } else if ((collisionType & 4) != 0) {
            if (mode == 0) {
                playSkid(1, Consts.hitRecoverTime >> 1, false, 8);
                Events.noOpCallback(400, 1, 0, 2);
                slideX = -Tuning.sideKick;
                slideY = -Tuning.sideKick;
                Game.comboCount2 = slideY + Tuning.comboOffset;
            } else {
                offTrack = -40;
            }
            recoverTime = Consts.hitRecoverTime;
        } else if ((collisionType & 128) != 0) {
            if (mode == 0) {
                playSkid(0, Consts.hitRecoverTime >> 1, false, 8);
                Events.noOpCallback(400, 1, 0, 2);
                slideX = 0;
                slideY = 0;
            }
            recoverTime = Consts.hitRecoverTime;
        } else if ((collisionType & 256) != 0) {
            if (mode == 0) {
                playSkid(1, Consts.hitRecoverTime >> 1, false, 8);
                Events.noOpCallback(400, 1, 0, 2);
                slideX = 0;
                slideY = 0;
            }
            recoverTime = Consts.hitRecoverTime;
        }

        // Bit 512 drains fuel except in a mode 1 against mode 1 hit in game mode 3. For modes 1
        // and 3, an expired cooldown turns it into a tumble. An active cooldown strips the bit and
        // reports the remaining bits instead.
        if ((collisionType & 512) != 0) {
            if (Game.gameMode != 3 || other.mode != mode || mode != 1) {
                drainFuel();
            }

            if (cooldown <= 0
                    && (mode == 1 || mode == 3)) {
                offTrack = 0;
                collisionType |= 16;
                if (other.mode == 0) {
                    Events.setCameraState();
                    Events.triggerUnitEvent(this, 16);
                }
            } else if (cooldown > 0
                    && (mode == 1 || mode == 3)) {
                collisionType &= ~512;
                if (other.mode == 0) {
                    Events.triggerUnitEvent(this, collisionType);
                }
            }
        }

        // flag 16 sends the car tumbling
        if ((collisionType & 16) != 0
                && (Game.gameMode != 3 || mode != 1 || mode != other.mode)) {
            // After the race is finished, the player never starts a tumble from here, and the bump
            // handling below is skipped too.
            if (Game.finished && mode == 0) {
                return;
            }
            dead2 = true;
            recoverTime = Consts.crashTime;
            // The tumble drift carries the car across twice its current offset over the crash
            // time. For example, lateral 300 with recoverTime 30 gives -(600 << fixedShift) / 30,
            // which is -20 per tick in fixed point. Consts.crashTime must not be zero.
            lateralSpeed2 = (-(lateral << 1) << Physics.fixedShift) / recoverTime;
            if (launchFlag == 0) {
                if (mode == 0) {
                    // The player gets half of 400 as lift and other cars get double, so 200
                    // against 800 before fixed scaling. Lift is applied only once while launchFlag
                    // stays 1.
                    liftSpeed = 400 << Physics.fixedShift >> 1;
                } else {
                    liftSpeed = 400 << Physics.fixedShift << 1;
                }
                launchFlag = 1;
            }
            phase = 2;
            tumbleFrame = 0;
            if (mode == 0) {
                Hud.onPlayerCrash();
                Events.noOpCallback(2000, 0, 2, 3);
                // For modes other than 0 and 1, tumbleLeft keeps its previous value.
                tumbleLeft = lateral <= 0;
            } else if (mode == 1) {
                tumbleLeft = Game.player.lateral > lateral;
            }
            // With && binding tighter, a non-player needs a non-null other in player mode. In game
            // mode 3, a player against mode 1 uses entry 31 instead of 15.
            if (mode == 0 || mode != 0 && other != null && other.mode == 0) {
                if (Game.gameMode == 3
                        && (mode == 0 && other.mode == 1 || other.mode == 0 && mode == 1)) {
                    Game.cancelEntry(31);
                } else {
                    Game.cancelEntry(15);
                }
            }
        } else if (mode == 0) {
            // Soft bumps (none of bits 1, 32, 8) play entry 14 only when bumpCooldown has run out.
            // bumpCooldown is static and shared by all cars. It counts down only on further soft
            // bumps. Hard bumps skip the cooldown but need magnitude(dist) >= bumpSpeed.
            if ((collisionType & 1) == 0
                    && (collisionType & 32) == 0
                    && (collisionType & 8) == 0) {
                if (bumpCooldown <= 0) {
                    bumpCooldown = Game.abCubeIndex;
                    Game.cancelEntry(14);
                } else {
                    bumpCooldown -= Game.tickStep;
                }
            } else if (FixedMath.magnitude(dist) >= Tuning.bumpSpeed) {
                Game.cancelEntry(14);
            }
        }
    }

    void steer2(int steerSlot) {
        // Math.abs(x % 100) lies in 0..99, so bias is 1 whenever it exceeds steerSlot. With
        // steerSlot 30, the car steers on roughly 31 values out of 100 and returns early on the
        // rest.
        int bias = Math.abs(Game.nextRandom() % 100) > steerSlot ? 1 : 0;

        if ((mode == 2
                && (aiState == 2 || aiState == 3 || aiState == 1))
                || bias != 0) {
            return;
        }

        // The scaled bump is 35% of steerSlot, so 40 gives 14. A targeted car raises it to 60%,
        // which gives 24. The fixed amounts 45, 60 and 35 below are not scaled.
        int bumpAmount = 35 * steerSlot / 100;
        lastTarget = -1;

        int collision = findTarget();

        if (collision != -1) {
            lastTarget = collision;
            targetLane = segment;
            bumpAmount = 60 * steerSlot / 100;
        } else if (linkedOpponent != null) {
            // The link is kept while this car is behind the opponent, or in the same segment
            // within 100 of its lane. Otherwise the link is dropped. lastTarget 3 marks following
            // and moves the car sideways in neither direction.
            if (segment <= linkedOpponent.segment
                    && (segment != linkedOpponent.segment || lane <= linkedOpponent.lane + 100)) {
                lastTarget = 3;
                targetLane = -1;
            } else {
                linkedOpponent = null;
            }
        }

        int leftCollision = checkObstacles(segment);

        if (leftCollision != -1 && bias != 0) {
            lastTarget = 2;
        }

        boolean opponentSide = linkedOpponent != null && linkedOpponent.side == side;

        if (segment < targetLane && leftCollision == -1) {
            lastTarget = checkObstacles(targetLane);

            if (targetLane == segment + 1) {
                bumpAmount = 45;
            }
            if (lastTarget == -1) {
                lastTarget = 3;
            }
        } else if (segment > targetLane || segment == 0 || !opponentSide) {
            int rightCollision = checkObstacles(segment + 1);
            int rightCollision2 = checkObstacles(segment + 2);

            if (leftCollision != -1) {
                lastTarget = leftCollision;
                targetLane = segment;
                bumpAmount = 60;
            } else if (rightCollision != -1) {
                lastTarget = rightCollision;
                targetLane = segment + 1;
                bumpAmount = 45;
            } else if (rightCollision2 != -1) {
                lastTarget = rightCollision2;
                targetLane = segment + 2;
                bumpAmount = 35;
            } else {
                lastTarget = -1;
            }
        }

        if (lastTarget == 2 && bias != 0) {
            targetSpeed = 0;
            speed = 0;
        } else if (lastTarget == 0) {
            if (side == Game.player.side) {
                lateral = lateral - bumpAmount;
            } else {
                lateral = bumpAmount + lateral;
            }

            // After a sidestep, lateral is clamped inside the lane bounds, inset by iconFrame / 10
            // on each side. Speed is not clamped at zero after the cut below.
            if (lateral < getLeftBound() + Game.iconFrame / 10) {
                lateral = getLeftBound() + Game.iconFrame / 10;
            } else if (lateral > getRightBound() - Game.iconFrame / 10) {
                lateral = getRightBound() - Game.iconFrame / 10;
            }
            speed -= Game.toKmh(10);
        } else if (lastTarget == 1) {
            if (side == Game.player.side) {
                lateral = bumpAmount + lateral;
            } else {
                lateral = lateral - bumpAmount;
            }

            if (lateral < getLeftBound() + Game.iconFrame / 10) {
                lateral = getLeftBound() + Game.iconFrame / 10;
            } else if (lateral > getRightBound() - Game.iconFrame / 10) {
                lateral = getRightBound() - Game.iconFrame / 10;
            }
            speed -= Game.toKmh(10);
        }

        if (lastTarget == -1) {
            targetLane = -1;
        }
    }

    /**
     * Returns 0 or 1 for the side to dodge toward, and -1 for none. Whatever the argument, it
     * first clamps lateral into the drivable span of the current segment's cell. The cell lookups
     * use the car's own segment field. bounds must be non-null.
     */
    int checkObstacles(int segmentIndex) {
        int obstacle = -1;
        int leftBound = bounds[5 - laneIndex];
        int rightBound = bounds[5 + laneIndex];
        int leftCheck = lateral - rightBound;
        int rightCheck = lateral + leftBound;
        int cellX = Assets.getCellType(segment);
        int cellOffset = Assets.getCellSurface(segment);
        int cellWidth = Assets.getCellSolid(segment);
        int cellHeight = Assets.getCellKindHigh(segment);
        int collWidth = (-Game.iconCount + cellX * Game.iconFrame) - (cellOffset * Game.iconFrame >> 1);
        int collHeight = Game.iconCount - cellWidth * Game.iconFrame + (cellHeight * Game.iconFrame >> 1);

        if (lateral < collWidth + rightBound) {
            lateral = collWidth + rightBound;
        }
        if (lateral > collHeight - leftBound) {
            lateral = collHeight - leftBound;
        }

        // Scene entries are scanned only when segment differs from lastSegment. This method does
        // not update lastSegment. Without a scan the result is -1.
        if (lastSegment != segment) {
            for (int j = 0; j < Game.iconTimer; j++) {
                // Each segment owns iconTimer consecutive entries in sceneCosts. Later overlapping
                // entries overwrite earlier results, so the last overlap found wins.
                int encodedCost = Game.sceneCosts[segment * Game.iconTimer + j];

                if (Events.getTopNibble(encodedCost) == 3) {
                    // Either bit 17 or bit 18 mirrors the span around the cell origin.
                    int direction = (encodedCost >> 17 & 3) != 0 ? 1 : 0;
                    int index = Events.getLow16(encodedCost);
                    if (Game.sceneRows[index] != null) {
                        int costDirection;
                        int costDistance;
                        if (direction != 0) {
                            costDirection = -Game.sceneRows[index][1] - Game.iconCount + cellX * Game.iconFrame;
                            costDistance = -Game.sceneRows[index][0] - Game.iconCount + cellX * Game.iconFrame;
                        } else {
                            costDirection = Game.sceneRows[index][0] + Game.iconCount - cellX * Game.iconFrame;
                            costDistance = Game.sceneRows[index][1] + Game.iconCount - cellX * Game.iconFrame;
                        }

                        // Both costs are positive only when the car span [leftCheck, rightCheck]
                        // overlaps the obstacle span. The larger cost picks the side. A tie goes
                        // by whether this car shares the player's side.
                        int leftCost = costDistance - leftCheck;
                        int frontCost = rightCheck - costDirection;

                        if (leftCost > 0 && frontCost > 0) {
                            if (leftCost > frontCost) {
                                obstacle = 0;
                            } else if (frontCost > leftCost) {
                                obstacle = 1;
                            } else {
                                if (side == Game.player.side) {
                                    obstacle = 0;
                                } else {
                                    obstacle = 1;
                                }
                            }
                        }
                    }
                } else if (Events.getTopNibble(encodedCost) == 1
                        && !Game.boardDirty) {
                    int pickupIndex = Events.getLow16(encodedCost);
                    // Each pickup is a row of 7 ints in frameTableB, and fields 0, 2, 3, 5 and 6
                    // are read here.
                    int column = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 0];
                    int row = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 2];
                    int lapIndex = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 3];
                    int bonusSegment = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 5];
                    int bonusVariant = Game.frameTableB[Game.currentLayer][Game.cellLevel][pickupIndex * 7 + 6];
                    int bonusOffset = Game.iconCount + bonusSegment;

                    // Only pickups in column 9 with variant 0 count as obstacles, on the current
                    // lap or on any lap (-1). Their span is a fixed 370 wide.
                    if ((lapIndex == lap
                            || lapIndex == -1) && bonusVariant == 0 && column == 9) {
                        int leftCost = bonusOffset + 370 - leftCheck;
                        int frontCost = rightCheck - bonusOffset;

                        if (leftCost > 0 && frontCost > 0) {
                            if (leftCost > frontCost) {
                                obstacle = 0;
                            } else if (frontCost > leftCost) {
                                obstacle = 1;
                            } else {
                                if (side == Game.player.side) {
                                    obstacle = 0;
                                } else {
                                    obstacle = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return obstacle;
    }

    /**
     * Returns the dodge side (0 or 1) of the closest candidate under 4096. It returns 2 when that
     * candidate is under 100, and -1 when there is none. linkedOpponent follows each closer
     * candidate. Strict < means the earlier candidate wins ties.
     */
    int findTarget() {
        int nearest = -1;
        int nearestDist = 4096;

        // The player is a candidate only for mode 1 cars, and only while distanceTo(player) is at
        // most zero.
        if (mode == 1 && distanceTo(Game.player) <= 0) {
            int dir = resolveSide(Game.player);
            if (dir != -1) {
                int dist = Math.abs(distanceTo(Game.player));
                if (dist < nearestDist) {
                    nearest = dir;
                    nearestDist = dist;
                    linkedOpponent = Game.player;
                }
            }
        }

        if (mode != 3) {
            int dir = resolveSide(Game.bossActor);
            if (dir != -1) {
                int dist = Math.abs(distanceTo(Game.bossActor));
                if (dist < nearestDist) {
                    nearest = dir;
                    nearestDist = dist;
                    linkedOpponent = Game.bossActor;
                }
            }
        }

        if (aiState2 != 1) {
            for (int i = 0; i < Game.actors.length; i++) {
                if (Game.actors[i] == this || Game.actors[i] == Game.player) continue;
                Car entry = Game.actors[i];
                int dir = steerSide(entry);
                if (dir != -1) {
                    int dist = Math.abs(distanceTo(entry));
                    if (dist < nearestDist) {
                        nearest = dir;
                        nearestDist = dist;
                        linkedOpponent = entry;
                    }
                }
            }
        }

        if (Game.hasHelper && mode != 2) {
            Car entry = Game.bonusActor;
            if (entry != null && entry != this) {
                int dir = resolveSide(entry);
                if (dir != -1) {
                    int dist = Math.abs(distanceTo(entry));
                    if (dist < nearestDist) {
                        nearest = dir;
                        nearestDist = dist;
                        linkedOpponent = entry;
                    }
                }
            }
        }

        if (nearestDist < 100) {
            nearest = 2;
        }
        return nearest;
    }

    int resolveSide(Car other) {
        int dir = -1;

        if (resolveCollision(other, true)) {
            // A car steering toward smaller lateral gives side 0, and toward larger gives side 1.
            // A car holding its line is decided by relative position, and sharing the player's
            // side flips the mapping.
            if (other.laneTarget < other.lateral) {
                dir = 0;
            } else if (other.laneTarget > other.lateral) {
                dir = 1;
            } else if (lateral > other.lateral) {
                if (side == Game.player.side) {
                    dir = 1;
                } else {
                    dir = 0;
                }
            } else if (side == Game.player.side) {
                dir = 0;
            } else {
                dir = 1;
            }
        }
        return dir;
    }

    int steerSide(Car other) {
        int dir = -1;

        if (resolveCollision(other, false)) {
            if (other.laneTarget < other.lateral) {
                dir = 0;
            } else if (other.laneTarget > other.lateral) {
                dir = 1;
            } else if (lateral > other.lateral) {
                if (side == Game.player.side) {
                    dir = 1;
                } else {
                    dir = 0;
                }
            } else if (side == Game.player.side) {
                dir = 0;
            } else {
                dir = 1;
            }
        }
        return dir;
    }

    /**
     * Does nothing while a timer runs, while the player tumbles, or while the boss is already
     * active, so repeated calls never respawn it. State 2 starts it in the approach behaviour of
     * updatePosition.
     */
    static void spawnHelper() {
        if (Game.hasTimer || Game.player.dead2) {
            return;
        }

        Car bossCar = Game.bossActor;
        Car playerCar = Game.player;

        if (!bossCar.active) {
            bossCar.resetStart(playerCar.lap, playerCar.segment, playerCar.lane, playerCar.lateral, -1500);
            bossCar.active = true;
            // These lines override whatever resetStart placed: lateral is centred and speed
            // matches the player.
            bossCar.lateral = 0;
            bossCar.speed = playerCar.speed;
            bossCar.targetSpeed = playerCar.speed;
            bossCar.aiState = 2;
            if (!Assets.isSlotReady(32) && !Assets.isSlotReady(Game.imageIndex)) {
                Assets.flushAllSlots();
            }
            Game.cancelEntry(32);
        }
    }

    void draw(int screenX, int screenY, int trackX) {
        int framePlayer = 4;
        int frameDirection = 0;
        int frameSide = 8;

        if (dead2) {
            drawCarSprite(screenX, screenY);
        } else {
            if (trackX < Consts.nearDistance) {
                framePlayer = 4;
                frameDirection = framePlayer;
            } else {
                int relSeg = segment - Game.drawSegments[0];
                if (relSeg < 0) {
                    // relSeg wraps around the track when the draw window starts past this car's
                    // segment.
                    relSeg += Game.wrapWidth;
                }
                int segOffset = Game.sceneOffsets[relSeg] - Game.cameraX;
                int lateralDiff = lateral - Game.player.lateral;

                if (FixedMath.magnitude(segOffset) < Consts.sideThreshold) {
                    // The straight-on window widens by 20 per segment of depth, so relSeg 5 allows
                    // differences up to 700.
                    if (Math.abs(lateralDiff) < 600 + relSeg * 20) {
                        framePlayer = 4;
                        frameDirection = framePlayer;
                    } else {
                        framePlayer = 6;
                        frameDirection = frameSide;
                    }
                } else {
                    framePlayer = 2;
                    frameDirection = 0;
                    if (segOffset < 0) {
                        framePlayer = 6;
                        frameDirection = frameSide;
                    }
                }
            }

            // In state 1, the side frame always follows this car's position relative to the
            // player, overriding the choice made by distance.
            if (aiState == 1) {
                framePlayer = 2;
                frameDirection = 0;
                if (lateral - Game.player.lateral < 0) {
                    framePlayer = 6;
                    frameDirection = frameSide;
                }
            }

            Game.sprites[4].drawFrame(Game.screenGraphics, frameDirection, screenX, screenBaseY, 0,
                    Game.toScale(trackX * 100));
            DrawStats.incrementCounter(1);

            Game.sprites[16].selectFrameSet(5);

            Game.sprites[16].drawFrame(Game.screenGraphics, framePlayer, screenX, screenY, 0,
                    Game.toScale(trackX * 100));
            DrawStats.incrementCounter(1);

            Game.sprites[31].drawFrame(Game.screenGraphics, framePlayer, screenX, screenY, 0,
                    Game.toScale(trackX * 100));
            DrawStats.incrementCounter(1);

            int animIndex = Game.frameCounter % 6;

            // When cameraY is 30, the animation holds at frame 0.
            if (Game.cameraY == 30) {
                animIndex = 0;
            }

            Game.sprites[5].drawAnimated(Game.screenGraphics, framePlayer + 10, animIndex, screenX, screenY, 0,
                    Game.toScale(trackX * 100));
            DrawStats.incrementCounter(1);

            if (!Game.boardDirty) {
                drawArrow(screenX, screenY, trackX);
            }
        }
    }

    void updatePosition(int timeDelta) {
        if (!active) {
            return;
        }

        if (Game.boardDirty || offTrack != 0) {
            // Trails at 80% of the player's speed, so 150 becomes 120, with lateral drift zeroed.
            speed = targetSpeed = Game.player.speed * 80 / 100;
            lateralSpeed2 = 0;
            advance(timeDelta, false);
        } else {
            if (dead2) {
                advance(timeDelta, false);
                int lateralDiff = Game.player.lateral - lateral;

                int currentTarget = Game.player.lateral;

                if (lateralDiff >= 0) {
                    currentTarget -= Game.player.bounds[5 + laneIndex];
                } else if (lateralDiff < 0) {
                    currentTarget += Game.player.bounds[5 + laneIndex];
                }

                currentTarget -= lateral;

                lateral = lateral + Events.clampLerp(0, currentTarget, 10);
            } else {
                Car player = Game.player;
                int player_sped = FixedMath.multiply(Game.toKmh(10), timeDelta) / (10 * FixedMath.fixedOne / 1024);

                int player_gripLeft = player.gripLeft;
                int player_lateral = player.lateral;
                int player_speed = player.speed;

                // minlateral holds the player's gripLeft, and it serves as the speed cap below.
                int minlateral = player_gripLeft;
                boolean threatNear = false;

                // threatNear is set when any active, non-tumbling mode 1 car is within 1000 of the
                // player.
                for (int i6 = 0; i6 < Game.actors.length; i6++) {
                    if (Game.actors[i6] != null && Game.actors[i6].mode == 1 && Game.actors[i6].active
                            && !Game.actors[i6].dead2) {
                        if (Math.abs(Game.actors[i6].distanceTo(player)) < 1000) {
                            threatNear = true;
                            break;
                        }
                    }
                }

                boolean playerDead = player.dead2;
                boolean isJumping = player.edgeState == 2;
                boolean isSlow;

                if (Game.gameMode == 6) {
                    isSlow = player.speed <= Consts.slowSpeedAlt;
                } else {
                    isSlow = player.speed <= Consts.slowSpeed;
                }

                int lateralIntersect = Math.abs(lateral - player.lateral);
                int distIntersect = Math.abs(distanceTo(player));

                if (playerDead) {
                    speed = targetSpeed = player.speed;
                    // While the player tumbles, this car matches its speed. The gap closes toward
                    // zero by at most 2 * timeDelta per tick, and the car drifts to a line 300
                    // beside the player.
                    int followTarget = lateral < player_lateral ? player_lateral - 300 : player_lateral + 300;

                    advance(timeDelta, false);
                    copyPosition(player, Events.clampLerp(distanceTo(player), 0, timeDelta << 1));
                    lateral = Game.interpolateScaled(lateral, followTarget, Config.followRate);
                    return;
                }

                // The catch fires when the cars are close sideways (or the player is jumping),
                // within 150, and the player is slow. Only state 3 is exempt.
                if ((lateralIntersect <= 300 || isJumping) && distIntersect <= 150 && isSlow
                        && aiState != 3) {
                    Events.enterState();
                    return;
                }

                switch (aiState) {
                    case 1: {
                        int s = 0;

                        // While chaseTimer runs, the car holds 250 off the player on its current
                        // side, and afterwards it converges onto the player's line.
                        if (chaseTimer >= 0) {
                            chaseTimer -= timeDelta;
                            s = lateral > player_lateral ? player_lateral + 250 : player_lateral - 250;
                        } else {
                            s = player_lateral;
                        }

                        s = clampX(s);
                        if (lateral > s) {
                            lateral -= player_sped;
                            if (lateral < s) {
                                lateral = s;
                            }
                        } else if (lateral < s) {
                            lateral += player_sped;
                            if (lateral > s) {
                                lateral = s;
                            }
                        }

                        if (!airborne2) {
                            if (player_speed <= minlateral) {
                                speed = player_speed;
                                targetSpeed = speed;
                                advance(timeDelta, false);

                                segment = player.segment;
                                lane = player.lane;
                                dragForce = player.dragForce;
                            } else {
                                speed = minlateral;
                                targetSpeed = speed;
                                advance(timeDelta, false);
                            }
                        } else {
                            chaseTimer = Consts.chaseDelay;
                            advance(timeDelta, false);
                        }

                        // A car in this state is never left ahead of the player. It drops to state
                        // 2 when a threat is near or it falls behind.
                        int dist = distanceTo(player);
                        if (dist > 0) {
                            shiftBy(-dist);
                        }

                        if (threatNear || dist < 0) {
                            aiState = 2;
                        }
                        break;
                    }
                    case 2: {
                        // i3 is -250 when a threat is near or the car is within 250 sideways, and
                        // 10 otherwise.
                        int i3 = !(!threatNear && Math.abs(lateral - player_lateral) >= 250) ? -250 : 10;
                        int dist = distanceTo(player);

                        if (!airborne2) {
                            if (dist < -3000) {
                                speed = player_speed + Game.toKmh(10);
                            } else if (dist < -1200) {
                                speed = minlateral;
                            } else if (dist < -250) {
                                speed = player_speed + Game.toKmh(10);
                            } else {
                                // Within 250, the speed bonus scales with the gap. With i3 10 and
                                // dist -240 it is the full toKmh(10), and at dist 0 only 10/250 of
                                // it. Beyond -3000 the catch-up speed is not capped by minlateral.
                                speed = player_speed + Game.toKmh(10) * (i3 - dist) / 250;
                            }

                            if (speed > minlateral && dist > -3000) {
                                speed = minlateral;
                            }
                            targetSpeed = speed;
                        }

                        int target;

                        target = player_lateral;
                        if (target < 0) {
                            target += 300;
                        } else {
                            target += -300;
                        }

                        target = clampX(target);

                        if (lateral > target) {
                            lateral -= player_sped;
                            if (lateral < target) {
                                lateral = target;
                            }
                        } else if (lateral < target) {
                            lateral += player_sped;
                            if (lateral > target) {
                                lateral = target;
                            }
                        }

                        advance(timeDelta, false);
                        dist = distanceTo(player);

                        // Once level, the car locks alongside in state 1 only if i3 is
                        // non-negative and it is still at least 150 away sideways. Otherwise it
                        // holds 10 behind.
                        if (dist >= 0) {
                            if (!(i3 < 0 || Math.abs(lateral - player_lateral) < 150)) {
                                shiftBy(-dist);
                                chaseTimer = Consts.chaseDelay;
                                aiState = 1;
                            } else {
                                shiftBy(-dist - 10);
                            }
                        }
                        break;
                    }
                    case 3: {
                        // Braking is a fixed 20 km/h per call, whatever timeDelta is. Expiry
                        // deactivates Game.bossActor, which may not be this car, and releases slot
                        // 32.
                        speed -= Game.toKmh(20);
                        if (speed < 0) {
                            speed = 0;
                        }
                        if (chaseTimer > 0) {
                            chaseTimer -= timeDelta;
                        }
                        if (chaseTimer <= 0) {
                            speed = 0;
                            chaseTimer = 0;
                            Game.bossActor.active = false;
                            Assets.clearSlot(32);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    void clearOffsets() {
        // After this, checkObstacles, and updatePosition reading this car as Game.player, must not
        // be called.
        bounds = null;
    }
}
