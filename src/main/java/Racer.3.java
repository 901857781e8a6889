/**
 * Models one racer on a segmented road, whether the player, the partner or an AI opponent, with
 * `state` deciding which rules apply. `applyOrder` turns a collision bit mask into a slowdown, a
 * sideways knock or a crash that sets `dead`, `glide` and `lift`. `steer` picks a dodge side from
 * `scanRacers` (nearby racers) and `scanObstacles` (road edges and roadside objects), then moves
 * `posX` by a fixed step. `updateAi` drives the partner through follow, catch-up and retreat
 * phases relative to `Game.player`. `projectToScreen` then turns `progress`, `posX` and `lift`
 * into screen position and scale.
 */
final class Racer {
    int slot;
    static Animation activeSprite;
    /**
     * 0 is the racer whose knocks move the camera and whose crashes are counted; only states 1 and
     * 3 can be felled by a 0x200 hit once `cooldown` has run out.
     */
    int state;
    boolean active;
    private int cooldown;
    /**
     * Phase read by `updateAi`: 1 holds alongside the player, 2 catches up, 3 slows to a stop and
     * deactivates the partner.
     */
    int phase;
    private boolean back;
    int colorIndex;
    int row;
    static int globalTick;
    /**
     * Read through `Game.player.enraged` in `applyOrder` to exempt a state-0 racer from the speed
     * cuts of heavy hits.
     */
    boolean enraged = false;
    /**
     * Half-widths are read at index 5 shifted by `tilt`, so every read needs at least `5 + |tilt|`
     * entries.
     */
    int[] collisionBox;
    int[] frameTable;
    int counter2;
    int debuffType;
    int speedBonus;
    int stage;
    int speed;
    int speedBonus2;
    int collectedPoints;
    int speedCap;
    int lap;
    int targetSpeed;
    private int formation;
    int shakeX;
    private int shakeTarget;
    /**
     * Lateral velocity in 12-bit fixed point, set when a crash starts.
     */
    int glide;
    int segment;
    private int checkedSegment;
    int posX;
    /**
     * Compared with `posX` by other racers to tell which way this racer is sliding sideways.
     */
    private int lastX;
    /**
     * While nonzero, `updateAi` skips all phase logic and only cruises.
     */
    private int sidePush;
    int progress;
    private int timer;
    int lift;
    private int baseSpeed2;
    private int cooldownTicks;
    int pathId;
    private int lastAnimIdx;
    int screenX;
    int screenY;
    private int groundY;
    private int scale;
    private int opacity;
    private int bounceVelocity;
    int kind;
    boolean wasHit;
    int effectTimer;
    boolean dead;
    private boolean forward;
    /**
     * Hold timer in phase 1 and countdown to deactivation in phase 3.
     */
    int attackTimer;
    /**
     * -1 means no target segment; `steer` clears it whenever it ends with no direction.
     */
    int targetSegment = 0;
    private Racer avoidTarget = null;
    /**
     * -1 none, 0 and 1 the two dodge sides, 2 another racer closer than 100, 3 hold course behind
     * `avoidTarget`.
     */
    private int steerDir = -1;
    int boost;
    private int counter;
    private int column;
    // index offset into collisionBox
    int tilt;
    private static int baseColor;
    static boolean aiMode;
    private int comboCount = 0;
    private int lastFrame = 0;
    /**
     * Shared by all racers, so glancing-hit sounds are rate-limited game-wide.
     */
    static int hitSoundDelay;
    /**
     * A value of 1 stops `scanRacers` from checking the general racer list.
     */
    private int avoidMode = -1;

    /**
     * The flag bits are rewritten as the method goes, so an early upgrade to 16 (crash) skips the
     * knock branches and goes straight to the crash path below.
     */
    final void applyOrder(Racer other, int flags, int impact) {
        if (dead) {
            return;
        }
        wasHit = true;
        // A state-2 racer hit at or above `hitSpeedLimit` crashes unless the hit is a pure side
        // knock (2 or 4); only a live state-0 other also triggers flash, shake and report.
        if (state == 2 && impact >= Config.hitSpeedLimit && flags != 2 && flags != 4) {
            if (other != null && other.state == 0 && !other.dead) {
                Game.flash();
                Game.shake(20);
                Game.reportHit(this, 16);
            }
            flags = 16;
        }
        // Heavy hit 0x20 keeps a quarter of the speed (800 becomes 200); hit bit 1 below removes a
        // quarter (800 becomes 600); both only above `scaledSpeed(10)`.
        if ((flags & 0x20) != 0) {
            if (stage <= 5 && (state != 0 || !Game.player.enraged) && impact >= Config.hitSpeedLimit) {
                flags = 16;
            }
            if (stage <= 5 && (state != 0 || !Game.player.enraged) && speed > Game.scaledSpeed(10)) {
                speed >>= 2;
            }
            effectTimer = Tuning.flashTime;
        } else if ((flags & 1) != 0) {
            if (stage <= 5 && (state != 0 || !Game.player.enraged) && speed > Game.scaledSpeed(10)) {
                speed -= speed >> 2;
            }
            effectTimer = Tuning.flashTime;
        } else if ((flags & 2) != 0) {
            if (state == 0) {
                queueAction(0, Tuning.flashTime >> 1, false, 8);
                shakeX = Config.knockDistance;
                shakeTarget = Config.knockDistance;
                Game.cameraShift = shakeTarget - Config.cameraKnockOffset;
            } else {
                sidePush = 40;
            }
            effectTimer = Tuning.flashTime;
        } else if ((flags & 4) != 0) {
            if (state == 0) {
                queueAction(1, Tuning.flashTime >> 1, false, 8);
                shakeX = -Config.knockDistance;
                shakeTarget = -Config.knockDistance;
                Game.cameraShift = shakeTarget + Config.cameraKnockOffset;
            } else {
                sidePush = -40;
            }
            effectTimer = Tuning.flashTime;
        } else if ((flags & 0x80) != 0) {
            if (state == 0) {
                queueAction(0, Tuning.flashTime >> 1, false, 8);
                shakeX = 0;
                shakeTarget = 0;
            }
            effectTimer = Tuning.flashTime;
        } else if ((flags & 0x100) != 0) {
            if (state == 0) {
                queueAction(1, Tuning.flashTime >> 1, false, 8);
                shakeX = 0;
                shakeTarget = 0;
            }
            effectTimer = Tuning.flashTime;
        }
        // Stamina drains except in mode 3 between two racers that are both state 1. A state 1 or 3
        // racer whose cooldown is over turns this into a crash by adding 0x10. During cooldown the
        // 0x200 bit is removed and the rest of the flags are reported.
        if ((flags & 0x200) != 0) {
            if (Game.mode != 3 || other.state != state || state != 1) {
                drainStamina();
            }
            if (cooldown <= 0 && (state == 1 || state == 3)) {
                sidePush = 0;
                flags |= 0x10;
                if (other.state == 0) {
                    Game.flash();
                    Game.reportHit(this, 16);
                }
            } else if (cooldown > 0 && (state == 1 || state == 3)) {
                flags &= ~0x200;
                if (other.state == 0) {
                    Game.reportHit(this, flags);
                }
            }
        }
        // Crash path, entered from any earlier upgrade to 16.
        if ((flags & 0x10) != 0 && (Game.mode != 3 || state != 1 || other == null || state != other.state)) {
            dead = true;
            effectTimer = Tuning.crashTime;
            // Glide covers `-2 * posX` over the crash time, so the racer drifts across the centre
            // line: posX 100 with crashTime 50 gives (-200<<12)/50 = -16384, about -4 units per
            // tick.
            glide = (-(posX << 1) << 12) / effectTimer;
            // A bounce starts only if the racer isn't already airborne; non-player racers launch
            // four times harder (400<<13 against 400<<11).
            if (lift == 0) {
                if (state == 0) {
                    bounceVelocity = 400 << 12 >> 1;
                } else {
                    bounceVelocity = 400 << 12 << 1;
                }
                lift = 1;
            }
            stage = 2;
            boost = 0;
            if (state == 0) {
                Game.crashCount++;
                // Records which way the crash throws the racer: for the player by its side of the
                // road, for state 1 by where the player is.
                forward = posX <= 0;
            } else if (state == 1) {
                forward = Game.player.posX > posX;
            }
            // Crash sounds play only when the player is involved; mode 3 player-versus-state-1
            // crashes use sound 31 instead of 15.
            if (state == 0 || state != 0 && other != null && other.state == 0) {
                if (Game.mode == 3 && other != null && (state == 0 && other.state == 1 || other.state == 0 && state == 1)) {
                    Game.playSound(31, false, false, false);
                    return;
                }
                Game.playSound(15, false, false, false);
                return;
            }
        } else if (state == 0) {
            // Glancing hits with none of bits 1, 0x20 and 8 play sound 14 at most once per
            // `hitSoundInterval`; the delay counts down by `frameTime` only on hits that were
            // muted.
            if ((flags & 1) == 0 && (flags & 0x20) == 0 && (flags & 8) == 0) {
                if (hitSoundDelay <= 0) {
                    hitSoundDelay = Game.hitSoundInterval;
                    Game.playSound(14, false, false, false);
                    return;
                }
                hitSoundDelay -= Game.frameTime;
            } else if (Math.abs(impact) >= Config.impactSoundSpeed) {
                Game.playSound(14, false, false, false);
                return;
            }
        }
    }

    /**
     * Moves `posX` sideways by a step that grows with urgency: 60 for a threat in the current
     * segment, 45 for the next, 35 otherwise.
     */
    private void steer(int delta) {
        int skip = Math.abs(Game.random.nextInt() % 100) > 100 ? 1 : 0;
        // State-2 racers in phases 1 to 3 never steer.
        if (state == 2 && (phase == 2 || phase == 3 || phase == 1) || skip != 0) {
            return;
        }
        int step = 35;
        steerDir = -1;
        int racerDir;
        // A nearby racer takes priority and pins the target to this segment. Otherwise a
        // remembered `avoidTarget` keeps `steerDir` at 3 until this racer is more than 100
        // progress units past it, and is then forgotten.
        if ((racerDir = scanRacers()) != -1) {
            steerDir = racerDir;
            targetSegment = segment;
            step = 60;
        } else if (avoidTarget != null) {
            if (segment <= avoidTarget.segment && (segment != avoidTarget.segment || progress <= avoidTarget.progress + 100)) {
                steerDir = 3;
                targetSegment = -1;
            } else {
                avoidTarget = null;
            }
        }
        int obstacleDir = scanObstacles(segment);
        int sameFacing = 1;
        // Treated as not sharing a facing when there is no `avoidTarget`, which forces the
        // obstacle scan below.
        if (avoidTarget == null || avoidTarget.back != back) {
            sameFacing = 0;
        }
        // Still short of the target segment and nothing blocking here: scan the target segment, and
        // hold course (3) if the scan finds nothing.
        if (segment < targetSegment && obstacleDir == -1) {
            steerDir = scanObstacles(targetSegment);
            if (targetSegment == segment + 1) {
                step = 45;
            }
            if (steerDir == -1) {
                steerDir = 3;
            }
        } else if (segment > targetSegment || segment == 0 || sameFacing == 0) {
            int nextDir = scanObstacles(segment + 1);
            int farDir = scanObstacles(segment + 2);
            if (obstacleDir != -1) {
                steerDir = obstacleDir;
                targetSegment = segment;
                step = 60;
            } else if (nextDir != -1) {
                steerDir = nextDir;
                targetSegment = segment + 1;
                step = 45;
            } else if (farDir != -1) {
                steerDir = farDir;
                targetSegment = segment + 2;
                step = 35;
            } else {
                steerDir = -1;
            }
        }
        // Side 0 lowers `posX` for racers facing the same way as the player and raises it for
        // racers facing the other way, so both see the dodge from their own view. The result is
        // clamped a tenth of a lane inside the road, and each sidestep costs `scaledSpeed(10)` of
        // speed.
        if (steerDir == 0) {
            if (back == Game.player.back) {
                posX -= step;
            } else {
                posX += step;
            }
            if (posX < minX() + Game.laneWidth / 10) {
                posX = minX() + Game.laneWidth / 10;
            } else if (posX > maxX() - Game.laneWidth / 10) {
                posX = maxX() - Game.laneWidth / 10;
            }
            speed -= Game.scaledSpeed(10);
        } else if (steerDir == 1) {
            if (back == Game.player.back) {
                posX += step;
            } else {
                posX -= step;
            }
            if (posX < minX() + Game.laneWidth / 10) {
                posX = minX() + Game.laneWidth / 10;
            } else if (posX > maxX() - Game.laneWidth / 10) {
                posX = maxX() - Game.laneWidth / 10;
            }
            speed -= Game.scaledSpeed(10);
        }
        // Leaving no direction drops the target so the next call starts fresh.
        if (steerDir == -1) {
            targetSegment = -1;
        }
    }

    /**
     * Returns -1, 0 or 1 as the side to dodge toward an object in segment `ahead` (wrapped at the
     * lap's end). Clamping `posX` to the road happens on every call; the object scan runs only when
     * `checkedSegment` differs from `segment`.
     */
    private int scanObstacles(int ahead) {
        int dir = -1;
        // The two extents come from opposite sides of index 5, so a nonzero `tilt` makes the box
        // lopsided.
        int leftExtent = collisionBox[5 + tilt];
        int rightExtent = collisionBox[5 - tilt];
        int left = posX - leftExtent;
        int right = posX + rightExtent;
        int leftLanes = Game.laneCountLeft(segment);
        int leftHalf = Game.halfLaneLeft(segment);
        int rightLanes = Game.laneCountRight(segment);
        int rightHalf = Game.halfLaneRight(segment);
        // Road bounds shrink by whole side lanes and grow back by half lanes: roadHalfWidth 1000,
        // laneWidth 200, one left lane and one half lane give -1000 + 200 - 100 = -900.
        int minPos = -Game.roadHalfWidth + leftLanes * Game.laneWidth - (leftHalf * Game.laneWidth >> 1);
        int maxPos = Game.roadHalfWidth - rightLanes * Game.laneWidth + (rightHalf * Game.laneWidth >> 1);
        // keep the racer inside the drivable width of its segment
        if (posX < minPos + leftExtent) {
            posX = minPos + leftExtent;
        }
        if (posX > maxPos - rightExtent) {
            posX = maxPos - rightExtent;
        }
        if (checkedSegment != segment) {
            for (int k = 0; k < Game.objectsPerSegment; k++) {
                // Each packed entry keeps its kind in the top 4 bits, a flip flag in bits 17-18
                // and an index in the low 16 bits; kind 3 is a span from `obstacleSpans`, kind 1 a
                // level object.
                int entry = Game.segmentObjects[ahead % Game.segmentCount * Game.objectsPerSegment + k];
                if ((entry >> 28 & 0xf) == 3) {
                    int flipped = (entry >> 17 & 3) != 0 ? 1 : 0;
                    int index = entry & 0xffff;
                    if (Game.obstacleSpans[index] == null) {
                        continue;
                    }
                    int spanStart;
                    int spanEnd;
                    // A flipped span is mirrored across the road centre, and its ends swap so
                    // `spanStart` stays the smaller.
                    if (flipped != 0) {
                        spanStart = -Game.obstacleSpans[index][1] - Game.roadHalfWidth + leftLanes * Game.laneWidth;
                        spanEnd = -Game.obstacleSpans[index][0] - Game.roadHalfWidth + leftLanes * Game.laneWidth;
                    } else {
                        spanStart = Game.obstacleSpans[index][0] + Game.roadHalfWidth - leftLanes * Game.laneWidth;
                        spanEnd = Game.obstacleSpans[index][1] + Game.roadHalfWidth - leftLanes * Game.laneWidth;
                    }
                    // Both overlaps positive means the racer and the span intersect. If the span
                    // reaches further past our left edge than past our right, it lies mostly to
                    // the right and the racer dodges to 0: racer 0..100 against span 80..300 gives
                    // 300 against 20, so 0.
                    int overlapLeft = spanEnd - left;
                    int overlapRight = right - spanStart;
                    if (overlapLeft <= 0 || overlapRight <= 0) {
                        continue;
                    }
                    if (overlapLeft > overlapRight) {
                        dir = 0;
                        continue;
                    }
                    // Equal overlaps pick 0 for racers facing the player's way, else 1; the
                    // remaining case, where the span lies mostly left, falls through to `dir = 1`.
                    if (overlapRight <= overlapLeft) {
                        if (back == Game.player.back) {
                            dir = 0;
                            continue;
                        }
                        dir = 1;
                        continue;
                    }
                } else {
                    // Level objects use 7-int records; only visible type-9 objects on this path,
                    // or on path -1, count, each a fixed 370 units wide from `roadHalfWidth +
                    // offset`.
                    if ((entry >> 28 & 0xf) != 1 || Game.frozen) {
                        continue;
                    }
                    int index = entry & 0xffff;
                    int type = Game.levelData[Game.level][Game.stage][index * 7];
                    int path = Game.levelData[Game.level][Game.stage][index * 7 + 3];
                    int offset = Game.levelData[Game.level][Game.stage][index * 7 + 5];
                    int hidden = Game.levelData[Game.level][Game.stage][index * 7 + 6];
                    int start = Game.roadHalfWidth + offset;
                    if (path != pathId && path != -1 || hidden != 0 || type != 9) {
                        continue;
                    }
                    int end;
                    int overlapLeft = (end = start + 370) - left;
                    int overlapRight = right - start;
                    if (overlapLeft <= 0 || overlapRight <= 0) {
                        continue;
                    }
                    if (overlapLeft > overlapRight) {
                        dir = 0;
                        continue;
                    }
                    if (overlapRight <= overlapLeft && back == Game.player.back) {
                        dir = 0;
                        continue;
                    }
                }
                // A later blocking object overwrites an earlier one's choice.
                dir = 1;
            }
        }
        return dir;
    }

    /**
     * Finds the closest threat among the player, partner, other racers and chaser, starting from a
     * 4096 gap limit. Each closer find replaces `dir` and `avoidTarget`, and any threat nearer
     * than 100 returns 2.
     */
    private int scanRacers() {
        int dir = -1;
        int best = 4096;
        int playerDir;
        int playerGap;
        // The player counts only for state-1 racers level with it or ahead of it.
        if (state == 1 && distanceFrom(Game.player) <= 0 && (playerDir = avoidDirection(Game.player)) != -1 && (playerGap = Math.abs(distanceFrom(Game.player))) < 4096) {
            dir = playerDir;
            best = playerGap;
            avoidTarget = Game.player;
        }
        int partnerDir;
        int partnerGap;
        if (state != 3 && (partnerDir = avoidDirection(Game.partner)) != -1 && (partnerGap = Math.abs(distanceFrom(Game.partner))) < best) {
            dir = partnerDir;
            best = partnerGap;
            avoidTarget = Game.partner;
        }
        if (avoidMode != 1) {
            for (int k = 0; k < Game.racers.length; k++) {
                if (Game.racers[k] != this && Game.racers[k] != Game.player) {
                    Racer other = Game.racers[k];
                    int otherDir = -1;
                    if (isNear(other, false)) {
                        // A racer sliding toward higher x is dodged with 0, one sliding lower with
                        // 1. A still racer is dodged by relative side, mirrored for racers facing
                        // away from the player.
                        if (other.lastX < other.posX) {
                            otherDir = 0;
                        } else if (other.lastX <= other.posX) {
                            if (posX > other.posX) {
                                if (back != Game.player.back) {
                                    otherDir = 0;
                                } else {
                                    otherDir = 1;
                                }
                            } else if (back == Game.player.back) {
                                otherDir = 0;
                            } else {
                                otherDir = 1;
                            }
                        } else {
                            otherDir = 1;
                        }
                    }
                    int otherGap;
                    if (otherDir != -1 && (otherGap = Math.abs(distanceFrom(other))) < best) {
                        dir = otherDir;
                        best = otherGap;
                        avoidTarget = other;
                    }
                }
            }
        }
        Racer chaser;
        int chaserDir;
        int chaserGap;
        // The chaser counts only when chasing is on, this racer isn't state 2 and isn't the chaser
        // itself.
        if (Game.chaseEnabled && state != 2 && (chaser = Game.chaser) != null && chaser != this && (chaserDir = avoidDirection(chaser)) != -1 && (chaserGap = Math.abs(distanceFrom(chaser))) < best) {
            dir = chaserDir;
            best = chaserGap;
            avoidTarget = chaser;
        }
        if (best < 100) {
            dir = 2;
        }
        return dir;
    }

    /**
     * Same side rule as the loop in `scanRacers`, but with `isNear(other, true)`; the early
     * returns give 0 in the same cases the loop does.
     */
    private int avoidDirection(Racer other) {
        int dir = -1;
        if (isNear(other, true)) {
            if (other.lastX < other.posX) {
                dir = 0;
            } else {
                if (other.lastX <= other.posX) {
                    if (posX > other.posX) {
                        if (back != Game.player.back) {
                            return 0;
                        }
                    } else if (back == Game.player.back) {
                        return 0;
                    }
                }
                dir = 1;
            }
        }
        return dir;
    }

    /**
     * Only launches a partner that isn't already active, and only while the partner isn't locked
     * and the player is alive.
     */
    static void launchPartner() {
        if (!Game.partnerLocked && !Game.player.dead) {
            Racer partner = Game.partner;
            Racer player = Game.player;
            if (!partner.active) {
                // `posX` is forced back to 0 after placement. The partner starts at the player's
                // speed in phase 2, catching up.
                partner.placeAt(player.pathId, player.segment, player.progress, player.posX, -1500);
                partner.active = true;
                partner.posX = 0;
                partner.speed = player.speed;
                partner.targetSpeed = player.speed;
                partner.phase = 2;
                // Other sounds stop only if neither sound 32 nor the current music is playing;
                // sound 32 then starts either way.
                if (!Game.isSoundPlaying(32) && !Game.isSoundPlaying(Game.currentMusic)) {
                    Game.stopSounds();
                }
                Game.playSound(32, false, false, false);
            }
        }
    }

    /**
     * While frozen or under `sidePush`, the code skips to the end and just cruises at 80% of the
     * player's speed with no glide: player speed 500 gives 400.
     */
    private void updateAi(int delta) {
        if (!active) {
            return;
        }
        if (!Game.frozen && sidePush == 0) {
            // A dead partner keeps drifting toward the player's nearer side edge, using the
            // player's box width.
            if (dead) {
                advance4(delta);
                int diff = Game.player.posX - posX;
                int targetX = Game.player.posX;
                if (diff >= 0) {
                    targetX -= Game.player.collisionBox[5 + tilt];
                } else if (diff < 0) {
                    targetX += Game.player.collisionBox[5 + tilt];
                }
                int remaining = targetX - posX;
                posX += Game.approach(0, remaining, 10);
                return;
            }
            Racer player = Game.player;
            // Lateral step for this tick, scaled by `delta` and the time scale.
            int xStep = Game.scaleByTime(Game.scaledSpeed(10), delta) / (10 * Game.timeScale / 1024);
            int cap = player.speedCap;
            int playerX = player.posX;
            int playerSpeed = player.speed;
            boolean invaderNear = false;
            // Any live, active state-1 racer within 1000 of the player makes the partner hang
            // back.
            for (int k = 0; k < Game.racers.length; k++) {
                if (Game.racers[k] != null && Game.racers[k].state == 1 && Game.racers[k].active && !Game.racers[k].dead && Math.abs(Game.racers[k].distanceFrom(player)) < 1000) {
                    invaderNear = true;
                    break;
                }
            }
            boolean playerDead = player.dead;
            boolean playerLow = player.kind == 2;
            boolean slowEnough = Game.mode == 6 ? player.speed <= Tuning.catchSpeedMode6 : player.speed <= Tuning.catchSpeed;
            int xDist = Math.abs(posX - player.posX);
            int zDist = Math.abs(distanceFrom(player));
            // When the player is dead, the partner matches its speed, closes the depth gap at
            // twice `delta`, and parks 300 units to the side.
            if (playerDead) {
                this.speed = targetSpeed = player.speed;
                int dodgeX;
                if (posX < playerX) {
                    dodgeX = playerX - 300;
                } else {
                    dodgeX = playerX + 300;
                }
                advance4(delta);
                copyPosition(player, Game.approach(distanceFrom(player), 0, delta << 1));
                posX = Game.moveToward(posX, dodgeX, Motion.lateralStep);
                return;
            }
            // The phase logic runs unless the partner is close laterally (or the player is kind
            // 2), within 150 in depth, slow enough, and not retreating; when all of those hold it
            // joins through `Game.onPartnerJoined`.
            if (xDist > 300 && !playerLow || zDist > 150 || !slowEnough || phase == 3) {
                switch (phase) {
                    case 1: {
                        int backX;
                        // Phase 1 holds 250 units off the player while `attackTimer` lasts, then
                        // closes onto the player's line. Uncapped, it copies the player's segment,
                        // progress and formation; a hit restarts the timer.
                        if (attackTimer >= 0) {
                            attackTimer -= delta;
                            if (posX > playerX) {
                                backX = playerX + 250;
                            } else {
                                backX = playerX - 250;
                            }
                        } else {
                            backX = playerX;
                        }
                        int goalX = clampX(backX);
                        if (posX > goalX) {
                            posX -= xStep;
                            if (posX < goalX) {
                                posX = goalX;
                            }
                        } else if (posX < goalX) {
                            posX += xStep;
                            if (posX > goalX) {
                                posX = goalX;
                            }
                        }
                        if (!wasHit) {
                            if (playerSpeed <= cap) {
                                speed = playerSpeed;
                                targetSpeed = speed;
                                advance4(delta);
                                segment = player.segment;
                                progress = player.progress;
                                formation = player.formation;
                            } else {
                                speed = cap;
                                targetSpeed = speed;
                                advance4(delta);
                            }
                        } else {
                            attackTimer = Tuning.followDelay;
                            advance4(delta);
                        }
                        int gap;
                        // Never allowed ahead of the player: a positive gap is pulled back.
                        // Falling behind or a nearby invader switches to catch-up.
                        if ((gap = distanceFrom(player)) > 0) {
                            advance2(-gap);
                        }
                        if (!invaderNear && gap >= 0) {
                            break;
                        }
                        phase = 2;
                        return;
                    }
                    case 2: {
                        int offset;
                        if (!invaderNear && Math.abs(posX - playerX) >= 250) {
                            offset = 10;
                        } else {
                            offset = -250;
                        }
                        int gap = distanceFrom(player);
                        if (!wasHit) {
                            // Speed follows the depth gap: far behind 3000 it runs 10 above the
                            // player and may exceed the cap. Near the player it scales with
                            // `(offset - gap) / 250`: gap -100 with offset 10 adds 110/250 of
                            // `scaledSpeed(10)`, while offset -250 subtracts 150/250 and holds
                            // back.
                            if (gap < -3000) {
                                speed = playerSpeed + Game.scaledSpeed(10);
                            } else if (gap < -1200) {
                                speed = cap;
                            } else if (gap < -250) {
                                speed = playerSpeed + Game.scaledSpeed(10);
                            } else {
                                speed = playerSpeed + Game.scaledSpeed(10) * (offset - gap) / 250;
                            }
                            if (speed > cap && gap > -3000) {
                                speed = cap;
                            }
                            targetSpeed = speed;
                        }
                        // Dodges 300 units toward the road centre from the player.
                        int dodgeX = clampX(playerX + (playerX < 0 ? 300 : -300));
                        if (posX > dodgeX) {
                            posX -= xStep;
                            if (posX < dodgeX) {
                                posX = dodgeX;
                            }
                        } else if (posX < dodgeX) {
                            posX += xStep;
                            if (posX > dodgeX) {
                                posX = dodgeX;
                            }
                        }
                        advance4(delta);
                        int newGap;
                        // Once level or ahead, with room to the side, it snaps to the player and
                        // holds in phase 1; otherwise it stays 10 behind.
                        if ((newGap = distanceFrom(player)) >= 0) {
                            if (offset >= 0 && Math.abs(posX - playerX) >= 150) {
                                advance2(-newGap);
                                attackTimer = Tuning.followDelay;
                                phase = 1;
                                return;
                            }
                            advance2(-newGap - 10);
                            return;
                        }
                        break;
                    }
                    case 3:
                        // Retreat sheds `scaledSpeed(20)` per tick, and when the timer expires the
                        // partner is deactivated and its sound stopped.
                        speed -= Game.scaledSpeed(20);
                        if (speed < 0) {
                            speed = 0;
                        }
                        if (attackTimer > 0) {
                            attackTimer -= delta;
                        }
                        if (attackTimer <= 0) {
                            speed = 0;
                            attackTimer = 0;
                            Game.partner.active = false;
                            Game.stopSound(32);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            Game.onPartnerJoined();
            return;
        }
        if (sidePush != 0) {
            posX += sidePush > 0 ? 20 : -20;
            sidePush += sidePush > 0 ? -20 : 20;
        }
        this.speed = targetSpeed = Game.player.speed * 80 / 100;
        glide = 0;
        advance4(delta);
    }

    /**
     * `scanObstacles`, `steer` and `updateAi` index `collisionBox` directly, so a box must be set
     * again before they run.
     */
    final void clearBounds() {
        collisionBox = null;
    }

    /**
     * Perspective projection using per-index tables; depth is the table's z slope times `progress`
     * plus its origin. At depth 0 or less it returns false and leaves the screen fields unchanged.
     */
    final boolean projectToScreen(int index) {
        int depth;
        if ((depth = Game.fixedToInt(Game.zRangeTable[index] * progress) + Game.zOriginTable[index]) <= 0) {
            return false;
        }
        int worldX = Game.fixedToInt(Game.xRangeTable[index] * progress) + posX + Game.xOriginTable[index];
        // Screen x grows with world x over depth: focalLength 256, worldX 400 and depth 1024 give
        // center + 100.
        int projectedX = Config.screenCenterX + worldX * Game.focalLength / depth;
        int worldY;
        // A state-0 racer sits at camera height plus bob instead of the table's y.
        if (state == 0) {
            worldY = -Game.cameraHeight - Game.cameraBob;
        } else {
            worldY = Game.fixedToInt(Game.yRangeTable[index] * progress) + Game.yOriginTable[index];
        }
        int projectedGroundY = Game.horizonY - worldY * Game.focalLength / depth;
        int projectedY;
        // `groundY` always keeps the unraised point, so shadow and body can be drawn apart while
        // airborne.
        if (lift == 0) {
            projectedY = projectedGroundY;
        } else {
            int raisedY = worldY + lift;
            projectedY = Game.horizonY - raisedY * Game.focalLength / depth;
        }
        int baseSize;
        // Scale in 12-bit fixed point inversely proportional to depth; opacity is that scale times
        // 100 converted back to an integer.
        int size = ((baseSize = Game.baseSize) << 12) / depth;
        screenX = projectedX;
        screenY = projectedY;
        groundY = projectedGroundY;
        scale = size;
        opacity = Game.fixedToInt(size * 100);
        return true;
    }
}
