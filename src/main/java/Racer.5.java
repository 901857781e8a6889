/**
 * Holds the per-car state of one racer: lap progress, sideways lane position, speed, gear, drive
 * state and an AI tactic, plus counters shared by all racers. updateMotion runs one frame for one
 * racer. Inactive racers do nothing. When the race is over, the racer matches the player's speed.
 * A crashed racer slides alongside the player. Otherwise it updates boost timing and gear, derives
 * a base target speed, steers, and then runs a rubber-band AI chosen by Game.mode and tactic. That
 * AI sets speed, targetSpeed, driveState and laneX from the gap to Game.player, and can reposition
 * other entries of Game.racers, which it indexes by rank. Every path that gets past the early
 * exits ends by clamping laneX to the road and calling advance.
 */
final class Racer
{
    int slot;
    /**
     * Read on the racer one place ahead: state 0 or 1 decides how a blocked racer follows its
     * lane, and state 1 gates the pack reshuffle in tactic 1.
     */
    int state;
    /**
     * When false, updateMotion returns at once without advancing the racer.
     */
    boolean active;
    /**
     * A blocked racer drops to cruiseSpeed and driveState 5, ignores the player's boost penalty,
     * and may skip the tactic switch entirely.
     */
    boolean blocked;
    int status;
    static int count;
    /**
     * Entry 5 + sizeClass is used as the sideways clearance, both beside the player and from the
     * road edges. Entry 11 is used as the longitudinal gap inside which bumping and the
     * close-range speed bands apply.
     */
    int[] collisionBox;
    int frameTimer;
    int topSpeed;
    /**
     * Ascending speeds: the racer sits in gear g while its speed lies in [gearThresholds[g-1],
     * gearThresholds[g]). Index 0 is never chosen.
     */
    int[] gearThresholds;
    int gear;
    int screenX;
    int screenY;
    /**
     * Values 3 to 6 count as boosting. They add to boostDuration here, and the AI maps the
     * player's value to a boost penalty. The AI mostly writes 2 (cruise), 4 (tactics 1 and 3) or 5
     * (blocked).
     */
    int driveState;
    int speed;
    int bounce;
    int bounceSpeed;
    /**
     * Target speed used while the racer is blocked.
     */
    int cruiseSpeed;
    int hitCount;
    /**
     * The speed the AI wants. Several branches also copy it into speed so the change takes effect
     * at once rather than through acceleration.
     */
    int targetSpeed;
    int acceleration;
    /**
     * Together with subDistance this gives the position within the lap. Both are compared with
     * compareDistance and fed to setPosition.
     */
    int lapDistance;
    private int lastDistance;
    int laneX;
    int subDistance;
    private int lastLaneX;
    int place;
    int lap;
    int checkpoint;
    int spriteFrame;
    int spriteTimer;
    int colour;
    boolean visible;
    /**
     * Bumping toward the player's lane is only tried while this is zero or below.
     */
    int bumpCooldown;
    /**
     * A crashed racer leaves the AI and only slides beside the player.
     */
    boolean crashed;
    private Racer linkedRacer = null;
    /**
     * -1 lets the AI run. Any other value makes updateMotion just hold targetSpeed at the current
     * speed.
     */
    private int lastAnimIdx = -1;
    private int animStep;
    private boolean capped;
    /**
     * Counts down by dt. When it reaches zero, driveState is set back to 2. While the player's
     * value is positive, chasing racers use the lower boost-time speed bands.
     */
    int boostTimer;
    /**
     * Total Game.frameDelta spent with driveState 3 or higher. It resets to zero as soon as the
     * state drops below 3.
     */
    private int boostDuration;
    static int spawnCount;
    /**
     * Once it reaches Tuning.maxBoostLevel, every tactic sets targetSpeed straight to topSpeed.
     */
    public static int boostLevel;
    /**
     * Offsets into collisionBox, so differently sized racers get different clearances.
     */
    int sizeClass;
    private static int frameCount;
    private static int cursorBlink;
    private static int keyTimer;
    static int highScore;
    static int bestLap;
    static int timerAccum;
    /**
     * Time in ms-like step units spent pacing the player in tactic 4. Reaching patienceLimit lets
     * tactic 2 reshuffle the pack, and going past it in tactic 4 fires Game.trigger(2).
     */
    int patience;
    /**
     * Also used as this racer's index into Game.racers by the pack-repositioning code.
     */
    int rank;
    /**
     * Percent of the gear threshold kept under handicap. For example, 80 removes 20% of the
     * threshold from targetSpeed.
     */
    private int handicapPercent;
    /**
     * Percent of the current gear threshold used as the base targetSpeed before the AI overrides
     * it.
     */
    private int pacePercent;
    /**
     * Percent applied to baseSpeed, speedCap, leaderCap and pace each frame. A value of 100 skips
     * the scaling.
     */
    public static int speedScale;
    static Animation controller = null;
    static boolean isEnabled;
    public int comboCount = 0;
    private int burstCount = 0;
    private int burstTimer = 0;
    /**
     * AI behaviour selector, starting at -1, which no case handles. 1 is the opening run, 2
     * follows behind the player, 3 chases, 4 paces alongside and bumps, and 5 hangs back. Any
     * other value does nothing.
     */
    private int tactic = -1;

    /**
     * dt is the frame step. It drives boostTimer, the sideways move sizes and patience, while
     * boostDuration uses Game.frameDelta instead.
     */
    private void updateMotion(int dt)
    {
        if (!active)
        {
            return;
        }

        // Race over: settle at the player's speed
        if (Game.finished)
        {
            // Chained assignment: speed and targetSpeed both take the player's speed. With
            // acceleration zeroed, advance moves this racer at that speed.
            this.speed = targetSpeed = Game.player.speed;
            acceleration = 0;
            advance(dt);
            return;
        }

        // Crashed: drift sideways next to the player
        if (crashed)
        {
            // Moves along the track first, then eases sideways toward a spot that is one clearance
            // away from the player, on whichever side the racer is already on.
            advance(dt);
            int distance = Game.player.laneX - laneX;
            int res = Game.player.laneX;

            // distance >= 0 means the player's laneX is at or right of this racer's, so the aim
            // point sits left of the player. For example, player 1000, racer 400 and clearance 300
            // give res 700 and shift 300, which is then passed through Game.blend.
            if (distance >= 0)
            {
                res -= Game.player.collisionBox[5 + sizeClass];
            }
            else if (distance < 0)
            {
                res += Game.player.collisionBox[5 + sizeClass];
            }

            int shift = res - laneX;

            laneX += Game.blend(0, shift, 10);

            return;
        }

        // Uses Game.frameDelta, not dt, so this measures frame time rather than the caller's step.
        if (driveState >= 3)
        {
            boostDuration += Game.frameDelta;
        }
        else
        {
            boostDuration = 0;
        }

        // The state is reset only on the frame the timer crosses zero, because the check requires
        // a positive value first.
        if (boostTimer > 0)
        {
            boostTimer -= dt;

            if (boostTimer <= 0)
            {
                driveState = 2;
            }
        }

        // Pick the gear from the speed thresholds
        while (gear < gearThresholds.length - 1 && this.speed >= gearThresholds[gear])
        {
            gear++;
        }

        // Downshift until speed reaches the previous threshold, never below gear 1. With the same
        // table, speed 50 from gear 3 drops to 2, then 1. Running both loops lets a large speed
        // change move several gears in one frame.
        while (gear > 1 && this.speed < gearThresholds[gear - 1])
        {
            gear--;
        }

        int threshold = currentThreshold();
        // Base target is a percentage of the gear threshold. For example, pacePercent 90 and
        // threshold 200 give 180; with handicapPercent 80 the handicap removes 40, leaving 140.
        // The AI below usually overwrites this.
        targetSpeed = pacePercent * threshold / 100;

        if (Game.handicapped)
        {
            int handicap = threshold * (100 - handicapPercent) / 100;
            targetSpeed -= handicap;
        }

        // Steering runs before the AI, so any lateral moves the AI makes are applied on top of it
        // and then clamped at the end.
        steer(100);
        int step = dt;

        Racer racer = this;
        // Breaking out of this labelled block skips the rest of the AI but still reaches the road
        // clamp and advance.
        aiBlock:
        {
            if (!active || racer.crashed)
            {
                break aiBlock;
            }

            Racer player = Game.player;
            int baseSpeed = Game.baseSpeed;
            int speedCap = Game.speedCap;
            int leaderCap = Game.leaderCap;
            int pace;
            // pace is capped by the unscaled speedCap before speedScale applies, while fullPace is
            // never scaled and only capped afterwards by the scaled speedCap. For example, a
            // scaled player speed of 300, speedCap 400 and speedScale 50 give pace 150 but
            // fullPace 200.
            int fullPace = pace = Game.scale(player.speed, Game.paceFactor);

            if (pace > speedCap)
            {
                pace = speedCap;
            }

            if (speedScale != 100)
            {
                baseSpeed = baseSpeed * speedScale / 100;
                speedCap = speedCap * speedScale / 100;
                leaderCap = leaderCap * speedScale / 100;
                pace = pace * speedScale / 100;
            }

            if (fullPace > speedCap)
            {
                fullPace = speedCap;
            }

            // The speed bands treat a positive gap as this racer being ahead of the player,
            // slowing it as the gap grows. A negative gap means it is behind and speeds it up. The
            // thresholds are multiples of 1024.
            int gap = racer.distanceTo(player);

            if (Game.mode == 3)
            {
                // 14336 is 14 × 1024, the same distance as the offset 14 passed to
                // placeRelativeTo. A racer that runs too far ahead is pulled back to that distance
                // in front of the player.
                if (racer.rank < Game.player.rank && gap > 14336)
                {
                    Game.racers[racer.rank].placeRelativeTo(Game.player, 14);
                }

                if (racer.crashed)
                {
                    Game.trigger(2);
                }

                // The penalty grows with the player's boost level: 6, 9, 12 and 15 percent for
                // drive states 3 to 6, so the pack eases off while the player boosts.
                int boostPenalty = 0;

                if (Game.player.driveState == 3)
                {
                    boostPenalty = 6;
                }
                else if (Game.player.driveState == 4)
                {
                    boostPenalty = 9;
                }
                else if (Game.player.driveState == 5)
                {
                    boostPenalty = 12;
                }
                else if (Game.player.driveState == 6)
                {
                    boostPenalty = 15;
                }

                switch (racer.tactic)
                {
                    case 1:
                    {
                        racer.tactic = 2;
                        break;
                    }

                    case 2:
                    {
                        if (!Game.player.crashed)
                        {
                            // Follows at (80 - penalty)% of pace. For example, pace 200 with the
                            // player in state 4 gives 200 × 71 / 100 = 142. If the player has
                            // crashed, the previous targetSpeed is kept.
                            racer.targetSpeed = pace * (80 - boostPenalty) / 100;
                        }

                        if (racer.targetSpeed < Tuning.followMinSpeed)
                        {
                            racer.targetSpeed = Tuning.followMinSpeed;
                        }

                        racer.speed = racer.targetSpeed;

                        if (boostLevel >= Tuning.maxBoostLevel)
                        {
                            racer.targetSpeed = racer.topSpeed;
                        }

                        racer.driveState = 2;

                        // Drifts toward the player's laneX only while ahead. The clamp after each
                        // step stops it from overshooting the player's lane.
                        if (gap > 0)
                        {
                            int move = Game.scale(Game.speedUnits(5), step) / (10 * Game.timeScale / 1024);

                            if (Game.player.laneX > racer.laneX)
                            {
                                racer.laneX += move;

                                if (Game.player.laneX < racer.laneX)
                                {
                                    racer.laneX = Game.player.laneX;
                                }
                            }
                            else if (Game.player.laneX < racer.laneX)
                            {
                                racer.laneX -= move;

                                if (Game.player.laneX > racer.laneX)
                                {
                                    racer.laneX = Game.player.laneX;
                                }
                            }
                        }

                        // Switches to pacing once the racer is ahead by no more than 4096.
                        if (gap >= 0 && gap <= 4096)
                        {
                            racer.tactic = 4;
                        }

                        break;
                    }

                    case 4:
                    {
                        // Bumping needs the cooldown expired, both cars above 40 speed units, and
                        // the racer from just behind (within the collision length) to less than
                        // 4096 ahead. The step is bigger when the gap is over 2048.
                        if (racer.bumpCooldown <= 0 && racer.speed > Game.speedUnits(40) && Game.player.speed > Game.speedUnits(40)
                                && gap > -racer.collisionBox[11] && gap < 4096)
                        {
                            int move;

                            if (gap <= 2048)
                            {
                                move = Game.scale(Game.speedUnits(10), step) / (10 * Game.timeScale / 1024);
                            }
                            else
                            {
                                move = Game.scale(Game.speedUnits(12), step) / (10 * Game.timeScale / 1024);
                            }

                            if (Game.player.laneX > racer.laneX)
                            {
                                racer.laneX += move;

                                if (Game.player.laneX < racer.laneX)
                                {
                                    racer.laneX = Game.player.laneX;
                                }
                            }
                            else if (Game.player.laneX < racer.laneX)
                            {
                                racer.laneX -= move;

                                if (Game.player.laneX > racer.laneX)
                                {
                                    racer.laneX = Game.player.laneX;
                                }
                            }
                        }

                        // The bands are checked in order: more than 4096 ahead gives 75%; from
                        // 2048 up gives 70% and resets patience; from 0 up gives 65%; overlapping
                        // gives 96%; down to -1024 gives 102%; below -3072 resets; anything
                        // between gives 120%. The close-range bands also set speed directly.
                        if (gap > 4096)
                        {
                            racer.targetSpeed = fullPace * (75 - boostPenalty) / 100;

                            if (racer.targetSpeed < Tuning.followMinSpeed)
                            {
                                racer.targetSpeed = Tuning.followMinSpeed;
                            }

                            Game.trigger(2);
                        }
                        else if (gap >= 2048)
                        {
                            racer.targetSpeed = fullPace * (70 - boostPenalty) / 100;
                            racer.patience = 0;
                        }
                        else if (gap >= 0)
                        {
                            racer.targetSpeed = fullPace * (65 - boostPenalty) / 100;
                        }
                        else if (gap >= -racer.collisionBox[11])
                        {
                            racer.targetSpeed = racer.speed = fullPace * (96 - boostPenalty) / 100;
                        }
                        else if (gap >= -1024)
                        {
                            racer.targetSpeed = racer.speed = fullPace * (102 - boostPenalty) / 100;
                        }
                        else if (gap < -3072)
                        {
                            // Having fallen too far back, the racer is re-placed at offset 8 from
                            // the player at 80% of the player's raw speed and returns to
                            // following.
                            racer.setPosition(racer.lap, racer.lapDistance, racer.subDistance, 0, 0);
                            racer.placeRelativeTo(Game.player, 8);
                            racer.speed = player.speed * (80 - boostPenalty) / 100;
                            racer.tactic = 2;
                        }
                        else
                        {
                            racer.targetSpeed = racer.speed = fullPace * (120 - boostPenalty) / 100;
                        }

                        if (racer.targetSpeed < Tuning.paceMinSpeed)
                        {
                            // + binds tighter than >>, so this is (speed + paceMinSpeed) / 2. For
                            // example, speed 60 and floor 100 give 80, which is written to both
                            // fields.
                            racer.targetSpeed = racer.speed = racer.speed + Tuning.paceMinSpeed >> 1;
                        }

                        // Caps at topSpeed, or forces topSpeed once boostLevel is at its maximum.
                        if (racer.targetSpeed > racer.topSpeed || boostLevel >= Tuning.maxBoostLevel)
                        {
                            racer.targetSpeed = racer.topSpeed;
                        }

                        updateEngine(-1, racer.targetSpeed);
                        racer.driveState = 2;
                        racer.patience += step;
                        break;
                    }

                    default:
                        break;
                }
            }
            else if (Game.mode == 0 || Game.mode == 1 || Game.mode == 8 || Game.mode == 2 || Game.mode == 9 || Game.mode == 6 || Game.mode == 7
                    || Game.mode == 5)
            {
                // While lastAnimIdx is set, the racer only holds its speed, and every other branch
                // of this mode's AI is skipped.
                if (racer.lastAnimIdx != -1)
                {
                    racer.targetSpeed = racer.speed;
                }
                else
                {
                    // The pack spacing is 11 in mode 8 and 8 otherwise, given in the offset units
                    // placeRelativeTo takes.
                    int spacing = Game.mode == 8 ? 11 : 8;

                    if (racer.tactic != 3 && racer.rank > Game.player.rank + 1 && gap < -spacing)
                    {
                        // Pulls a racer that is more than one place behind the player up to
                        // spacing behind the racer ranked just ahead of it.
                        Game.racers[racer.rank].placeRelativeTo(Game.racers[racer.rank - 1], -spacing);
                    }

                    // For a racer more than one place ahead and over 11 × 1024 ahead within a lap:
                    // if the next-ranked racer is also far from the player, this racer is placed
                    // spacing ahead of it. Checking that the next racer is ahead of the player via
                    // compareDistance keeps the leaders chained together.
                    if (racer.rank < Game.player.rank - 1 && gap > 11264 && gap < Game.lapLength
                            && Game.racers[racer.rank + 1].distanceTo(player) > spacing * 1024)
                    {
                        Racer next = Game.racers[racer.rank + 1];
                        Racer target = player;

                        if (compareDistance(next.lapDistance, next.subDistance, target.lapDistance, target.subDistance) > 0)
                        {
                            Game.racers[racer.rank].placeRelativeTo(Game.racers[racer.rank + 1], spacing);
                        }
                    }

                    // While the player is crashed, this racer holds speed. If it is over 1024
                    // behind, each racer behind the player is placed after the one before it. The
                    // offset is -(2 + 5k) << 1, so for the player at rank 2, rank 3 gets -4 and
                    // rank 4 gets -14.
                    if (Game.player.crashed)
                    {
                        racer.targetSpeed = racer.speed;

                        for (int i = Game.player.rank + 1; i < Game.racers.length; i++)
                        {
                            if (gap < -1024)
                            {
                                Game.racers[i].placeRelativeTo(Game.racers[i - 1], -(2 + 5 * (i - Game.player.rank - 1)) << 1);
                            }
                        }
                    }

                    // Highest rank the player may hold before the pack backs off
                    int safeRank = 0;

                    // In modes 0, 9 and 5 the allowed lead tightens with the player's lap: rank 3
                    // on lap 1, rank 1 on lap 2, and only first place afterwards.
                    if (Game.mode == 0 || Game.mode == 9 || Game.mode == 5)
                    {
                        if (Game.player.lap == 1)
                        {
                            safeRank = 3;
                        }
                        else if (Game.player.lap == 2)
                        {
                            safeRank = 1;
                        }
                    }

                    if (Game.mode == 2)
                    {
                        // With a target place in the top three, the player may only lead. When the
                        // player leads, Game.trigger(5) fires and the rank-2 racer chases;
                        // otherwise the leader fires trigger 2.
                        if (Game.targetPlace < 4)
                        {
                            safeRank = 0;

                            if (Game.player.rank == 0)
                            {
                                Game.trigger(5);

                                if (racer.rank == 2)
                                {
                                    racer.tactic = 3;
                                }
                            }
                            else if (racer.rank == 0)
                            {
                                Game.trigger(2);
                            }
                        }
                        else if (Game.targetPlace < 5)
                        {
                            safeRank = 1;
                        }
                        else
                        {
                            safeRank = 3;
                        }

                        // Must run before playerRank is updated below. It detects the frame on
                        // which the player first breaks into the top three and starts a 30000
                        // chase timer.
                        if (Game.targetPlace > 3 && Game.player.rank <= 2 && Game.playerRank > 2)
                        {
                            Game.chaseTimer = 30000;
                        }

                        // While the chase timer runs, racers behind the player chase and those
                        // ahead within 4096 switch to pacing.
                        if (Game.chaseTimer > 0)
                        {
                            if (racer.rank > Game.player.rank)
                            {
                                racer.tactic = 3;
                            }
                            else if (Math.abs(gap) <= 4096)
                            {
                                racer.tactic = 4;
                            }
                        }
                    }

                    if (Game.player.rank != Game.playerRank)
                    {
                        Game.playerRank = Game.player.rank;
                    }

                    // lowestRank keeps the worst rank the player has held. The patience logic
                    // measures a two-place climb from it.
                    if (Game.player.rank > Game.lowestRank)
                    {
                        Game.lowestRank = Game.player.rank;
                    }

                    boolean giveWay = false;

                    if (Game.mode == 2)
                    {
                        // In mode 2, racers give way when the player already holds the target
                        // place and no more than 20% of the stage time has passed. For example, a
                        // duration of 60000 with a stageClock of 12000 gives ratio 20.
                        if (Game.targetPlace <= 3 && Game.racers[Game.targetPlace - 1] == Game.player)
                        {
                            int duration = Game.stageTime(Game.stage);
                            int ratio = Game.stageClock * 100 / duration;

                            if (ratio <= 20)
                            {
                                giveWay = true;
                            }
                        }
                    }
                    else if (Game.mode != 8 && Game.mode != 1
                            && (racer.lap - 1 < 0 ? 0 : racer.lap - 1) * Game.lapLength + racer.lapDistance > Game.raceLength * 22 / 25)
                    {
                        racer.tactic = 2;
                        giveWay = true;
                    }
                    else if (Game.mode == 1 && Game.player.lap >= 3)
                    {
                        racer.tactic = 2;
                        giveWay = true;
                    }

                    int patienceLimit = Game.mode == 1 ? Tuning.sprintPatience : Tuning.patience;

                    // Milder than mode 3's: 3, 6, 9 and 12 percent for player drive states 3 to 6.
                    // Blocked racers take no penalty.
                    int boostPenalty = 0;

                    if (!racer.blocked)
                    {
                        if (Game.player.driveState == 3)
                        {
                            boostPenalty = 3;
                        }
                        else if (Game.player.driveState == 4)
                        {
                            boostPenalty = 6;
                        }
                        else if (Game.player.driveState == 5)
                        {
                            boostPenalty = 9;
                        }
                        else if (Game.player.driveState == 6)
                        {
                            boostPenalty = 12;
                        }
                    }
                    else
                    {
                        racer.targetSpeed = racer.cruiseSpeed;
                        racer.driveState = 5;

                        // && binds tighter than ||, so the racer ahead qualifies when it is
                        // (unblocked and in state 0) or in state 1, and in both cases is not
                        // crashed. State 0 closes a third of the lane gap each frame, for example
                        // 0 to 300 gives +100. State 1 moves a fixed step without clamping.
                        if (racer.rank > 0 && (!Game.racers[racer.rank - 1].blocked && Game.racers[racer.rank - 1].state == 0 || Game.racers[racer.rank - 1].state == 1)
                                && !Game.racers[racer.rank - 1].crashed)
                        {
                            if (Game.racers[racer.rank - 1].state == 0)
                            {
                                racer.laneX += (Game.racers[racer.rank - 1].laneX - racer.laneX) / 3;
                            }
                            else
                            {
                                int move = Game.scale(Game.speedUnits(12), step) / (10 * Game.timeScale / 1024);

                                if (Game.racers[racer.rank - 1].laneX > racer.laneX)
                                {
                                    racer.laneX += move;
                                }
                                else if (Game.racers[racer.rank - 1].laneX < racer.laneX)
                                {
                                    racer.laneX -= move;
                                }
                            }
                        }

                        // A blocked racer at or ahead of the player's rank, or any racer while the
                        // player is blocked, skips the tactic switch. Otherwise it is set to
                        // chase.
                        if (racer.rank <= Game.player.rank || Game.player.blocked)
                        {
                            break aiBlock;
                        }

                        racer.tactic = 3;
                    }

                    // When the player is almost stopped, racers behind hang back. The one right
                    // behind jumps to the lane midpoint on the side opposite the player; the shift
                    // binds after the +, so this is (laneMin + laneMax) / 2.
                    if (Game.player.speed <= Game.speedUnits(20) && racer.rank > Game.player.rank && !racer.blocked)
                    {
                        if (racer.rank == Game.player.rank + 1)
                        {
                            if (Game.player.laneX > 0)
                            {
                                racer.laneX = -(Game.laneMin + Game.laneMax >> 1);
                            }
                            else
                            {
                                racer.laneX = Game.laneMin + Game.laneMax >> 1;
                            }
                        }

                        racer.tactic = 5;
                    }

                    switch (racer.tactic)
                    {
                        case 1:
                        {
                            if (Game.mode == 7)
                            {
                                racer.tactic = 4;
                                break;
                            }

                            // Opening run: pace times a Game.blend of 80 and 1000, weighted by how
                            // far up the order the racer sits. timeScale × (n - rank) / n is
                            // timeScale for rank 0 and timeScale / 6 for rank 5 of 6. The result
                            // is floored at 30% of baseSpeed.
                            racer.targetSpeed = pace * Game.blend(80, 1000, Game.timeScale * (Game.racers.length - racer.rank) / Game.racers.length) / 100;

                            if (racer.targetSpeed <= baseSpeed * 30 / 100)
                            {
                                racer.targetSpeed = baseSpeed * 30 / 100;
                            }

                            racer.driveState = 4;

                            if (Game.mode == 5 && racer.rank == Game.racers.length - 2 && Game.raceTime > 2000L)
                            {
                                racer.driveState = 2;
                            }

                            // In mode 1 the opening run ends only once the racer is 5120 or more
                            // ahead.
                            if (Game.mode == 1)
                            {
                                if (gap >= 5120)
                                {
                                    racer.tactic = 2;
                                }

                                break;
                            }

                            // When the next racer is in state 1 and at least spacing × 1024 away,
                            // this racer switches to following. If it is also over 6144 ahead
                            // outside mode 5, the walk from its rank down to 0 re-chains each
                            // racer spacing ahead of the one behind it.
                            if (racer.rank + 1 < Game.racers.length - 1 && Game.racers[racer.rank + 1].state == 1
                                    && racer.distanceTo(Game.racers[racer.rank + 1]) >= spacing * 1024)
                            {
                                if (gap > 6144)
                                {
                                    int start = racer.rank;

                                    if (Game.mode != 5)
                                    {
                                        for (int j = start; j >= 0; j--)
                                        {
                                            int followSpacing = Game.mode == 8 ? 11 : 8;

                                            if (Game.racers[j + 1].state == 1)
                                            {
                                                Game.racers[j].placeRelativeTo(Game.racers[j + 1], followSpacing);
                                            }

                                            if (Game.racers[j].state == 1)
                                            {
                                                Game.racers[j].targetSpeed = Game.racers[j].speed = Game.player.speed * 80 / 100;

                                                if (Game.racers[j].targetSpeed < Game.racers[j].topSpeed >> 3)
                                                {
                                                    Game.racers[j].targetSpeed = Game.racers[j].speed = Game.racers[j].topSpeed >> 3;
                                                }

                                                Game.racers[j].driveState = 2;
                                            }
                                        }
                                    }
                                }

                                racer.tactic = 2;

                                int i;
                                // Finds the first racer still on tactic 1, bounded by length - 1.
                                // Reaching length - 2 means only the second-to-last racer is left
                                // on it, and that racer is moved on to following too.
                                for (i = 0; i < Game.racers.length - 1 && Game.racers[i].tactic != 1; i++)
                                {
                                }

                                if (i == Game.racers.length - 2)
                                {
                                    Game.racers[i].tactic = 2;
                                }
                            }

                            break;
                        }

                        case 2:
                        {
                            // Follows at (80 - penalty)% of pace with speed snapped to the target.
                            // A crashed player leaves targetSpeed as it was.
                            if (!Game.player.crashed)
                            {
                                racer.targetSpeed = pace * (80 - boostPenalty) / 100;
                            }

                            if (racer.targetSpeed < Tuning.followMinSpeed)
                            {
                                racer.targetSpeed = Tuning.followMinSpeed;
                            }

                            racer.speed = racer.targetSpeed;

                            if (boostLevel >= Tuning.maxBoostLevel)
                            {
                                racer.targetSpeed = racer.topSpeed;
                            }

                            racer.driveState = 2;

                            if (giveWay)
                            {
                                racer.patience = 0;
                                break;
                            }

                            // Once the player holds an allowed rank and this racer is over 1024
                            // behind, the whole order is reassigned. In mode 8, index 1 chases and
                            // the others follow. Elsewhere, racers ahead hang back and racers
                            // behind chase; those behind are re-placed at -(1 + 5k) when over 2048
                            // behind, so for the player at rank 1, rank 2 gets -1 and rank 3 gets
                            // -6.
                            if (Game.player.rank <= safeRank)
                            {
                                if (gap < -1024)
                                {
                                    for (int i = 0; i < Game.racers.length; i++)
                                    {
                                        if (Game.mode == 8)
                                        {
                                            if (Game.racers[i] != Game.player)
                                            {
                                                if (i == 1)
                                                {
                                                    Game.racers[i].tactic = 3;
                                                }
                                                else
                                                {
                                                    Game.racers[i].tactic = 2;
                                                }
                                            }
                                        }
                                        else if (i < Game.player.rank)
                                        {
                                            Game.racers[i].tactic = 5;
                                        }
                                        else if (i > Game.player.rank)
                                        {
                                            Game.racers[i].tactic = 3;

                                            if (gap < -2048)
                                            {
                                                Game.racers[i].placeRelativeTo(Game.racers[i - 1], -(1 + 5 * (i - Game.player.rank - 1)));
                                            }
                                        }
                                    }
                                }

                                break;
                            }

                            // After waiting out patience while over 1024 behind, the pack is
                            // reshuffled, outside mode 8, if the player has climbed two places
                            // from their worst rank. Resetting lowestRank requires another
                            // two-place climb before the next reshuffle. Patience resets either
                            // way.
                            if (racer.patience >= patienceLimit)
                            {
                                if (gap < -1024)
                                {
                                    if (Game.player.rank <= safeRank || Game.mode != 8 && Game.lowestRank - Game.player.rank >= 2)
                                    {
                                        for (int i = 0; i < Game.racers.length; i++)
                                        {
                                            if (i < Game.player.rank)
                                            {
                                                if (Game.player.rank > safeRank)
                                                {
                                                    Game.racers[i].tactic = 5;
                                                }
                                                else
                                                {
                                                    Game.racers[i].tactic = 3;
                                                }
                                            }
                                            else if (i > Game.player.rank)
                                            {
                                                Game.racers[i].tactic = 3;

                                                if (gap < -2048)
                                                {
                                                    Game.racers[i].placeRelativeTo(Game.racers[i - 1], -(2 + 5 * (i - Game.player.rank - 1)));
                                                }
                                            }
                                        }

                                        Game.lowestRank = Game.player.rank;
                                    }

                                    racer.patience = 0;
                                }

                                break;
                            }

                            // Close behind the player, within 4096 ahead, the racer fires trigger
                            // 5 and starts pacing.
                            if (gap >= 0 && gap <= 4096)
                            {
                                Game.trigger(5);
                                racer.tactic = 4;
                            }

                            break;
                        }

                        case 3:
                        {
                            if (!Game.player.crashed)
                            {
                                // Chase speeds as a percent of pace. While the player boosts: 125%
                                // if close and more than 2048 behind, 105% if close, 103%
                                // otherwise. Without a boost: 130% close and 115% otherwise.
                                // "Close" means gap ≤ 1024 outside mode 8.
                                if (Game.player.boostTimer > 0)
                                {
                                    if (Game.mode != 8 && gap <= 1024)
                                    {
                                        if (gap < -2048)
                                        {
                                            racer.targetSpeed = pace * (125 - boostPenalty) / 100;
                                        }
                                        else
                                        {
                                            racer.targetSpeed = pace * (105 - boostPenalty) / 100;
                                        }
                                    }
                                    else
                                    {
                                        racer.targetSpeed = pace * (103 - boostPenalty) / 100;
                                    }
                                }
                                else if (Game.mode != 8 && gap <= 1024)
                                {
                                    racer.targetSpeed = pace * (130 - boostPenalty) / 100;
                                }
                                else
                                {
                                    racer.targetSpeed = pace * (115 - boostPenalty) / 100;
                                }
                            }
                            else
                            {
                                racer.targetSpeed = baseSpeed;
                            }

                            // Racers ranked ahead of the player are capped at leaderCap, then
                            // floored at chaseMinSpeed and capped at topSpeed in that order.
                            if (racer.rank < Game.player.rank && racer.targetSpeed > leaderCap)
                            {
                                racer.targetSpeed = leaderCap;
                            }

                            if (racer.targetSpeed < Tuning.chaseMinSpeed)
                            {
                                racer.targetSpeed = Tuning.chaseMinSpeed;
                            }

                            if (racer.targetSpeed > racer.topSpeed || boostLevel >= Tuning.maxBoostLevel)
                            {
                                racer.targetSpeed = racer.topSpeed;
                            }

                            racer.speed = racer.targetSpeed;
                            racer.driveState = 4;

                            // Giving way drops speed to pace and returns to following. A chaser
                            // far ahead while the player is outside the allowed rank also drops to
                            // pace and fires trigger 4, resetting patience only outside modes 0,
                            // 8, 9, 2 and 5.
                            if (giveWay)
                            {
                                racer.speed = pace;
                                racer.tactic = 2;
                            }
                            else if (Game.player.rank > safeRank && gap > 4096)
                            {
                                if (Game.mode != 0 && Game.mode != 8 && Game.mode != 9 && Game.mode != 2 && Game.mode != 5)
                                {
                                    racer.patience = 0;
                                }

                                racer.speed = pace;
                                Game.trigger(4);
                            }

                            if (Game.mode == 7 && gap > 0 && gap < 1024)
                            {
                                racer.patience = 0;
                                racer.speed = pace;
                                Game.trigger(4);
                            }

                            break;
                        }

                        case 4:
                        {
                            // Same bumping rule as in mode 3, restricted to the racer at the
                            // player's previousIndex or the one ranked just behind the player.
                            if (racer.bumpCooldown <= 0 && racer.speed > Game.speedUnits(40) && Game.player.speed > Game.speedUnits(40)
                                    && gap > -racer.collisionBox[11] && gap < 4096
                                    && (racer == racerAt(Game.player.previousIndex())
                                    || racer == racerAt(Game.player.rank >= Game.racers.length + 1 ? -1 : Game.player.rank + 1)))
                            {
                                int match;

                                if (gap <= 2048)
                                {
                                    match = Game.scale(Game.speedUnits(10), step) / (10 * Game.timeScale / 1024);
                                }
                                else
                                {
                                    match = Game.scale(Game.speedUnits(12), step) / (10 * Game.timeScale / 1024);
                                }

                                int saveX = racer.laneX;

                                if (Game.player.laneX > racer.laneX)
                                {
                                    racer.laneX += match;

                                    if (Game.player.laneX < racer.laneX)
                                    {
                                        racer.laneX = Game.player.laneX;
                                    }
                                }
                                else if (Game.player.laneX < racer.laneX)
                                {
                                    racer.laneX -= match;

                                    if (Game.player.laneX > racer.laneX)
                                    {
                                        racer.laneX = Game.player.laneX;
                                    }
                                }

                                // Undo the sideways move if it runs into another racer
                                boolean hasBlocker = racer.findBlocker() != -1;

                                if (hasBlocker)
                                {
                                    racer.laneX = saveX;
                                }
                            }

                            // Same band ladder shape as in mode 3 but with higher percentages.
                            // Beyond 4096 ahead, the racer at previousIndex resets patience, fires
                            // trigger 2 outside mode 7, and breaks early, skipping the floor,
                            // engine update and patience gain.
                            if (Game.mode == 1 && gap <= -4096)
                            {
                                racer.tactic = 3;
                                racer.patience = 0;
                            }
                            else if (gap > 4096)
                            {
                                racer.targetSpeed = fullPace * (80 - boostPenalty) / 100;

                                if (racer.targetSpeed < Tuning.followMinSpeed)
                                {
                                    racer.targetSpeed = Tuning.followMinSpeed;
                                }

                                if (racer == racerAt(Game.player.previousIndex()))
                                {
                                    racer.patience = 0;

                                    if (Game.mode != 7)
                                    {
                                        Game.trigger(2);
                                    }

                                    break;
                                }
                            }
                            else if (gap >= 2048)
                            {
                                racer.targetSpeed = fullPace * (75 - boostPenalty) / 100;
                                racer.patience = 0;
                            }
                            else if (gap >= 0)
                            {
                                racer.targetSpeed = fullPace * (70 - boostPenalty) / 100;

                                // Each boosting frame of the player spent close ahead adds half
                                // the limit, so two such frames exhaust patience. Overlapping or
                                // behind while the player boosts sets patience to the limit at
                                // once.
                                if (Game.player.driveState >= 3)
                                {
                                    racer.patience += patienceLimit >> 1;
                                }
                            }
                            else if (gap >= -racer.collisionBox[11])
                            {
                                racer.speed = fullPace;
                                racer.targetSpeed = fullPace;

                                if (Game.player.driveState >= 3)
                                {
                                    racer.patience = patienceLimit;
                                }
                            }
                            else if (gap >= -1024)
                            {
                                racer.targetSpeed = racer.speed = fullPace * (102 - boostPenalty) / 100;

                                if (Game.player.driveState >= 3)
                                {
                                    racer.patience = patienceLimit;
                                }
                            }
                            else
                            {
                                racer.targetSpeed = racer.speed = fullPace * (120 - boostPenalty) / 100;

                                if (Game.player.driveState >= 3)
                                {
                                    racer.patience = patienceLimit;
                                }
                            }

                            // Averages the speed with the floor, as in mode 3, then caps at
                            // topSpeed.
                            if (racer.targetSpeed < Tuning.paceMinSpeed)
                            {
                                racer.targetSpeed = racer.speed = racer.speed + Tuning.paceMinSpeed >> 1;
                            }

                            if (racer.targetSpeed > racer.topSpeed || boostLevel >= Tuning.maxBoostLevel)
                            {
                                racer.targetSpeed = racer.topSpeed;
                            }

                            updateEngine(-1, racer.targetSpeed);
                            racer.driveState = 2;
                            racer.patience += step;

                            // Patience beyond the limit fires trigger 2 every frame outside mode 7
                            // until something resets it.
                            if (racer.patience > patienceLimit && Game.mode != 7)
                            {
                                Game.trigger(2);
                            }

                            break;
                        }

                        case 5:
                        {
                            // Hangs back at (95 - penalty)% of pace. The chaseMinSpeed floor is
                            // applied after the boostLevel override.
                            racer.targetSpeed = pace * (95 - boostPenalty) / 100;

                            if (boostLevel >= Tuning.maxBoostLevel)
                            {
                                racer.targetSpeed = racer.topSpeed;
                            }

                            racer.driveState = 2;

                            if (racer.targetSpeed < Tuning.chaseMinSpeed)
                            {
                                racer.targetSpeed = Tuning.chaseMinSpeed;
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }

        // Keep the racer between the road edges
        int lo = leftLimit() + collisionBox[5 + sizeClass];
        int hi = rightLimit() - collisionBox[5 - sizeClass];

        // Applies on every AI path, including the blocked break. The clamp uses the clearance as
        // an inset, so leftLimit -2000 with clearance 300 gives a minimum laneX of -1700.
        if (laneX < lo)
        {
            laneX = lo;
        }

        if (laneX > hi)
        {
            laneX = hi;
        }

        // Advances last, so the move uses the speed and lane the AI settled on this frame.
        advance(dt);
    }

}
