/**
 * Holds one racer's place on a looping track, along with static helpers for the harrow obstacle,
 * sprite and palette loading, and a ring of five countdown slots. A position is a lap (row), a
 * segment (column) and a fraction inside that segment (lane, 0..1023). advance2 moves a racer
 * along the track, carries any overflow across segments and laps, and for the player adds curve
 * drift into blinkTimer, camY and Game.drift. reset must run before a race, because it sets the
 * position, calls advance2 and records a snapshot of the start. spawnHarrow places Game.harrow
 * relative to Game.player, and update then drives its phases on each frame. Fields such as lives,
 * bestLap, activeSprite and the cooldown ring are static, so all racers share them.
 */
final class Racer {

    int number;
    int characterId;                  // row in Game.characterData
    Animation animation;
    static Animation activeSprite;
    /**
     * Twelve frame slots, each filled by loadFrames with 62 shorts: an x and y pair for each of 31
     * part ids.
     */
    private short[][] bodyParts = new short[12][];
    /**
     * Same layout as bodyParts, but static, so the last loadSharedFrames call for an index wins
     * for every racer.
     */
    private static short[][] bodyPartsShared = new short[12][];
    int state;                        // racer type; 0 is the player, 1 an AI opponent
    boolean active2;
    /**
     * Set to 10 in reset, doubled for AI racers in game mode 1, and lowered by drainStamina, never
     * below 0.
     */
    private int cooldown;
    int phase;                        // -1 idle, 0 moving, 1 struck a racer, 2 pushed aside
    private boolean active;
    int counter;
    boolean blocked;                  // stops followPosition from moving this racer
    int group;
    int order;
    static int sharedCount;
    int option;
    int maxSpeed;
    int[] values;
    int timer;
    int ammo;                         // palette index of the racer's sprite
    int cooldown2;                    // last frame index of the racer's animation
    int width;
    int state2;
    int altitude;
    int attackA;
    int attackB;
    int attackC;
    int attackD;
    private int tilt;
    int targetSpeed;
    private int lastRow;
    private int prevX;
    private int formation;
    private int baseX;
    int blinkTimer;
    private int camY;
    int glide;
    int airborne;
    private boolean grounded;
    int column;                       // segment index on the track
    private int homeX;
    int posX;                         // lateral position on the road
    private int initiative;
    private int homeY;
    int lane;                         // position inside the segment, 0..1023
    private int lastY;
    int furthestRank;
    private int hitFlashTimer;
    private int chainSprite;
    int row;                          // lap
    private int cooldownTimer;
    private int bonusTimer;
    private int blinkCount;
    private int fadeTimer;
    private int auraTimer;
    private int chargeTimer;
    private int hitZ;
    int kind;
    boolean paused;
    int blinkTimer2;
    boolean dead;
    boolean flagReady;
    private int seenCount;
    private boolean capped;
    private int jumpTime;
    private int cooldownTicks;
    int points;
    private int anchor;
    /**
     * Shared by all racers; reset to 2 only when the player (state 0) is reset.
     */
    private static int lives;
    private static int baseColor;
    private static int nextEvent;
    private static int eventTimer;
    static int raceCount;
    static int finishCount;
    static int bestLap;
    static int lapTotal;
    int angle;
    int bankedXp;
    private int aiSpeed;
    private int aiThreshold;
    private int aiTarget;
    private int aiBoost;
    static boolean candidate;
    /**
     * Palette slot chosen by initLanes for each racer index; sized to the racer count of the
     * current mode.
     */
    private static int[] hueBuffer;

    static void queueHarrow() {
        spawnHarrow(false);
    }

    // Places the harrow ahead of the player in a free lane.
    static void spawnHarrow(boolean always) {
        Racer v;
        // Only one harrow exists: if it is already running and not dead, the call does nothing.
        if ((v = Game.harrow).active2 && !v.dead)
            return;
        // If the chosen segment is blocked, only one step back is tried; the new segment is not
        // checked again.
        int segOffset = pickLaneOffset();
        if (Game.isSegmentBlocked(Game.player.column + segOffset)) {
            segOffset--;
        }
        // If blocked is set, followPosition returns at once, and the harrow keeps whatever segment
        // it had.
        v.followPosition(Game.player, segOffset);
        int toLeft = Game.blockedLanesLeft(v.column);
        int toRight = Game.blockedLanesRight(v.column);

        // When the blocked lanes on both sides cover every lane, nothing is activated and the call
        // only logs.
        if (toLeft + toRight >= Game.laneCount) {
            Game.log("addHarrow: no free lane");
        } else {
            if (always) {
                // Picks a random x between the free lanes, one lane width inside each edge. For
                // example, with roadHalfWidth 1000, laneWidth 200, toLeft 1 and toRight 0, the
                // range is -600..800.
                v.posX = Game.randomInRange(-Game.roadHalfWidth + toLeft * Game.laneWidth + Game.laneWidth,
                            Game.roadHalfWidth - toRight * Game.laneWidth - Game.laneWidth);
            } else {
                // The queued harrow appears four segments further on than the plain offset.
                v.column += 4;
                if (v.column >= Game.segmentCount) {
                    v.row++;
                    v.column -= Game.segmentCount;
                }
                Game.log("AddHarrow _segYOn=" + v.lane + " _segOn=" + v.column + " _lapOn=" + v.row);
                // Snaps to the first free lane on the left (index toLeft) or on the right
                // (laneCount - toRight - 1). With 4 lanes, toLeft 1 and toRight 0, that is lane 1
                // or lane 3.
                v.posX = Game.firstLaneX + Game.laneWidth * ((Game.random(0, 2)==0) ? toLeft : (Game.laneCount - toRight - 1));
            }
            v.active2       = true;
            v.dead  = false;
            // Records the start position in the same snapshot fields that reset fills.
            v.initiative = v.posX;
            v.lastY   = v.lane;
            v.homeX    = v.column;
            v.cooldownTimer      = v.row;
            v.phase      = 0;
        }
    }

    final void update(int elapsedMs) {
        // Inactive racers do nothing. Phase 1 has no branch here either, so a harrow that has
        // struck a racer stays where it is.
        if (!active2) return;
        if (phase == 0) {
            // A one-shot request moves the harrow 250 units toward the road centre; it is skipped
            // when posX is already 0, and the flag is cleared either way.
            if (Game.nudgeHarrow && Game.harrow.active2) {
                if (Game.harrow.posX < 0) {
                    Game.harrow.posX += 250;
                } else if (Game.harrow.posX > 0) {
                    Game.harrow.posX -= 250;
                }
                Game.nudgeHarrow = false;
            }
            // An enraged player knocks the harrow aside (phase 2, starting 100 units ahead).
            // Otherwise the sound plays, the player receives the order and the harrow stops (phase
            // 1).
            if (resolveCollision(Game.player, false)) {
                if (Game.player.enraged) {
                    phase = 2;
                    bonusTimer = 100;
                    blinkTimer2 = Timing.harrowSlowTime;
                } else {
                    Game.playSound(1132);
                    Game.player.applyOrder(this, 16, Game.player.altitude);
                    phase = 1;
                }
            } else {
                int segs;
                // A negative distance from the player switches the harrow off.
                if ((segs = distanceFrom(Game.player)) < 0)
                    active2 = false;
            }
            // Every other non-null racer is tested against the harrow on each frame and is given
            // the same order when it collides.
            for (int m = 0; m < Game.racers.length; m++) {
                if ((Game.racers[m] != null) && (Game.player != Game.racers[m])) {
                    if (resolveCollision(Game.racers[m], false)) {
                        Game.racers[m].applyOrder(this, 16, Game.racers[m].altitude);
                    }
                }
            }
        } else if (phase == 2) {
            if (blinkTimer2 > 0) {
                blinkTimer2 -= elapsedMs;
            }
            // While pushed aside, the harrow is repositioned on each frame to the player's segment
            // plus bonusTimer lane units.
            copyPosition(Game.player, bonusTimer);
            if (posX > 0) {
                // Slides toward a point 200 units beyond the road edge on its own side, by elapsed
                // time clamped to 0..maxFrameStep times the gap, shifted right by 12. For example,
                // 40 ms with a gap of 1000 gives 40000>>12 = 9.
                posX += Math.min(Math.max(elapsedMs, 0), Game.maxFrameStep) * (rightBound() + 200 - posX) >> 12;
            } else {
                posX += Math.min(Math.max(elapsedMs, 0), Game.maxFrameStep) * (leftBound() - 200 - posX) >> 12;
            }
            // With 40 ms frames, 8000>>12 = 1, so the lead falls by 1 per frame; starting at 100,
            // the harrow switches off after about 1100 such frames.
            bonusTimer -= elapsedMs * 200 >> 12;
            if (bonusTimer < -1000) {
                active2 = false;
            }
        }
    }

    // Segments ahead of the player at which the harrow appears.
    static final int pickLaneOffset() {
        int offset = 70;
        // In mode 6 the harrow comes much closer: 11 plus randomInRange(0, 6), instead of 70.
        if (Game.gameMode == 6 ) {
            offset = 11 + Game.randomInRange(0, 6);
        }
        return offset;
    }

    /**
     * sx, sy and s become row, column and lane; start becomes posX; cfg is a lane distance passed
     * to advance2 before the snapshot is taken.
     */
    final void reset(int sx, int sy, int s, int start, int cfg) {
        Racer r = this;
        // The race-wide statics and score are reset only when the player is reset.
        if (r.state == 0) {
            r.points = 0;
            lives = 2;
            r.anchor = Tuning.viewHeight / 4;
            nextEvent = 0;
            eventTimer = Timing.eventDelay;
            bestLap = 0;
        }
        // blinkTimer and camY are cleared before advance2, so any drift from the cfg step starts
        // from zero.
        r.blinkTimer = 0;
        r.camY = 0;
        r.posX = start;
        r.initiative = r.posX;
        r.homeY  = 0;

        r.row      = sx;   // segment row / lap
        r.column      = sy;                 // segment column
        r.lane      = s;
        // Runs before the snapshot fields below, so homeX, lastY and cooldownTimer record the
        // position after the advance.
        r.advance2(cfg);
        r.cooldownTimer      = r.row;
        r.lastY      = r.lane;
        r.homeX      = r.column;

        r.furthestRank = 0;
        r.fadeTimer = r.auraTimer = r.chargeTimer = r.hitFlashTimer = r.chainSprite = r.bonusTimer = r.blinkCount = r.altitude = r.tilt = r.lastRow = r.prevX = r.formation = 0;
        r.baseX = Timing.startBaseX;

        r.state2 = 2;
        r.targetSpeed = r.maxSpeed;
        r.seenCount = 0;
        r.capped = false;
        r.timer = 1;

        r.paused = r.dead = r.flagReady = false;

        r.blinkTimer2 = r.angle = r.glide = r.airborne = 0;
        r.grounded = false;

        baseColor = Timing.defaultColor;
        r.phase = -1;
        r.kind = 0;
        r.hitZ = r.kind;
        if (r.state == 3 || r.state == 2) {
            r.active2 = false;
        } else {
            r.active2 = true;
        }
        r.active = false;

        Racer r2 = r;
        // AI racers in mode 1 start at 20 instead of 10.
        r.cooldown =  10;
        if (Game.gameMode == 0x01) {
            if ( r2.state == 0x01) r2.cooldown <<= 1;
            }
        r.selectPalette();
        r.resetTimer();
        r.jumpTime = 0;
    }

    private void drainStamina() {
        int amount0;
        // Only racer types 1 and 3 are drained. The amount grows with the player's state2:
        // ratio(2,6) by default, up to ratio(7,6) when state2 is 6.
        if (state == 1 || state == 3) {
            amount0 = Game.ratio(2,6);
            if (Game.player.state2 == 3) {
                amount0 = Game.ratio(3,6);
            } else if (Game.player.state2 == 4) {
                amount0 = Game.ratio(4,6);
            } else if (Game.player.state2 == 5) {
                amount0 = Game.ratio(5,6);
            } else if (Game.player.state2 == 6) {
                amount0 = Game.ratio(7,6);
            }
            cooldown -= amount0;
            if (cooldown < 0) {
                cooldown = 0;
            }
        }
    }

    // Stores the x/y offsets of each part of a frame, indexed by part id; -999 marks a missing part.
    public final void loadFrames(Animation anim, int index) {
        // index must be below 12, the number of slots in bodyParts.
        bodyParts[index] = new short[62];
        for (int i = 0; i < bodyParts[index].length; i++) {
            bodyParts[index][i] = -999;
        }
        for (int j = 0; j < anim.partCount(index); j++) {
            int k;
            // Part ids of 31 and above are dropped, because 62 shorts hold only ids 0..30. Part 5,
            // for example, fills entries 10 and 11.
            if ((k = anim.partId(index, j)) < 31) {
                bodyParts[index][k << 1] = (short)anim.partX(index, j);
                bodyParts[index][(k << 1) + 1] = (short)anim.partY(index, j);
            }
        }
    }

    public static void loadSharedFrames(Animation anim, int index) {
        // Same packing as loadFrames, written to the static table.
        bodyPartsShared[index] = new short[62];
        for (int i = 0; i < bodyPartsShared[index].length; i++) {
            bodyPartsShared[index][i] = -999;
        }
        for (int j = 0; j < anim.partCount(index); j++) {
            int k;
            if ((k = anim.partId(index, j)) < 31) {
                bodyPartsShared[index][k << 1] = (short)anim.partX(index, j);
                bodyPartsShared[index][(k << 1) + 1] = (short)anim.partY(index, j);
            }
        }
    }

    final void loadSpriteSet() {
        Animation anim;

        // This racer's own animation is loaded only if it has none; it is not stored in
        // Game.animations.
        if (this.animation == null) {
            this.animation = Game.loadAnimation(Game.characterData[characterId][4],0,false ,false);
        }
        // Sequence 0 is the one whose last frame index is kept.
        cooldown2 = (anim = this.animation).frameCount(0) - 1;

        // The column-14 sprite is loaded only once and kept in Game.animations. It is non-looping,
        // recoloured with the player's ammo value (and, in mode 5, with cooldown2 as well) and
        // marked shared.
        if (Game.animations[Game.characterData[characterId][14]] == null) {
            Game.animations[Game.characterData[characterId][14]] = Game.loadAnimation(Game.characterData[characterId][14],0,false ,false );
            Game.animations[Game.characterData[characterId][14]].setLooping(false );
            Game.animations[Game.characterData[characterId][14]].recolor(Game.player.ammo ,0,-1,-1);
            if (Game.gameMode == 5) {
            Game.animations[Game.characterData[characterId][14]].recolor(cooldown2,0,-1,-1);
            }
            (anim = Game.animations[Game.characterData[characterId][14]]).setShared(true);
        }
        // activeSprite is static, so whichever racer calls last decides it.
        activeSprite = Game.animations[Game.characterData[characterId][14]];
    }

    final void loadPrimarySprite() {
        Animation anim;

        // Uses the cached Game.animations entry, so racers with the same column-4 sprite share one
        // Animation object.
        if (Game.animations[Game.characterData[characterId][4]] == null) {
            Game.animations[Game.characterData[characterId][4]] = Game.loadAnimation(Game.characterData[characterId][4],0,false ,false);
        }
        this.animation = Game.animations[Game.characterData[characterId][4]];
        cooldown2 = (anim = this.animation).frameCount(0) - 1;
    }

    static void initLanes() {

        if (Game.compactMode) {
            Game.animations[9].setCompressed(false);
        }
        Racer[] racers = Game.racers;
        int index;
        // Normal modes cover racerCount minus one racers; mode 3 uses the alternative racer list
        // and its count instead.
        int count = Game.racerCount(Game.gameMode) - 1;

        if (Game.gameMode == 3) {
            racers = Game.altRacers;
            count = Game.altRacerCount;
        }
        hueBuffer = new int[count];
        boolean flag;
        int match = 0;
        int paletteBase = -1;
        for (int i = 0; i < count; i++) {
            int index4 = Game.characterData[racers[i].characterId][4];
            flag = false;
            // Racers with the same sprite and colours share one palette.
            for (int k = 0; k < i; k++) {
                if (k != i && racers[i].ammo == racers[k].ammo && racers[i].characterId == racers[k].characterId && index4 == Game.characterData[racers[k].characterId][4]) {
                    flag = true;
                    match = k;
                }
            }
            // paletteBase starts at -1, so the first new palette gets slot 0. For example, if
            // racer 1 matches racer 0 and racer 2 is new, hueBuffer becomes {0, 0, 1}.
            if (flag) {
                hueBuffer[i] = hueBuffer[match];
            } else {
                paletteBase++;
                Game.animations[index4].usePalette(racers[i].ammo);
                Game.loadPalette(index=paletteBase+0,index4,0,-1,-1,10);
                hueBuffer[i] = paletteBase;
            }
        }
        // Animation 16 is loaded only if absent, then fixed palette slots are filled for it and
        // for ids 32 and 5.
        if (Game.animations[16] == null) {
            Game.animations[16] = Game.loadAnimation(16, 0, false, false);
        }
        Game.animations[16].setCompressed(false);

        Game.animations[16].usePalette(5);
        Game.loadPalette(PaletteSlots.effectsSlot,16,0,-1,-1,10);
        Game.loadPalette(PaletteSlots.hudSlot,32,0,-1,-1,10);
        Game.loadPalette(PaletteSlots.markerSlot,5,14,-1,-1,10);

        // The player's animation is prepared here: frames are built, only the ranges given to
        // keepFrames are kept, and the palette is baked, trimmed and cached with the player's ammo
        // value.
        Game.player.animation.setLooping(false);

        Game.player.animation.usePalette(Game.player.ammo);
        Game.player.animation.buildFrames();
        Game.player.animation.keepFrames(0,3);
        Game.player.animation.keepFrames(5,10);
        Game.player.animation.bakePalette(Game.player.ammo);

        Game.player.animation.trim();
        Game.player.animation.cachePalette(Game.player.ammo,4,4);

        // The column-6 animation for the player's character; releaseSprites and releaseAll free
        // it.
        Game.animations[Game.characterData[Game.player.characterId][6]] = Game.loadAnimation(Game.characterData[Game.player.characterId][6],1 ,true ,true );

     }

    final void releaseSprites() {
        // Each release nulls its entry, so a repeated call finds nothing to free.
        if (Game.animations[Game.characterData[characterId][6]] != null) {
            Game.unloadAnimation(Game.characterData[characterId][6]);
            Game.animations[Game.characterData[characterId][6]]=null;
        }
        // Frees the player's animation whichever racer calls this.
        if (Game.player.animation!=null) {
            Game.releaseAnimation(Game.player.animation);
            Game.player.animation=null;
        }
    }

    final void releaseAll() {
        if (Game.animations[Game.characterData[characterId][6]] != null) {
            Game.unloadAnimation(Game.characterData[characterId][6]);
            Game.animations[Game.characterData[characterId][6]]=null;
        }
        // Also drops the column-4 sprite; loadPrimarySprite will load it again on its next call.
        if (Game.animations[Game.characterData[characterId][4]] != null) {
            Game.unloadAnimation(Game.characterData[characterId][4]);
            Game.animations[Game.characterData[characterId][4]]=null;
        }
    }

    /**
     * index0 selects a row of four angleTable values: threshold, speed, target and boost. The
     * table has seven rows, so index0 must be 0..6.
     */
    public final void initAi(Racer[] arg, int index0) {
        arg[index0].state = 1;
        Game.attachAi(true, Game.characterData[arg[index0].characterId][7], arg[index0]);
        arg[index0].active2= true;
        arg[index0].phase = 0;
        arg[index0].aiSpeed = angleTable[(index0 << 2) + 1];
        arg[index0].aiThreshold = angleTable[index0 << 2];
        int des = 0;
        int roll;
        if ((roll = Game.random(0, 100)) < arg[index0].aiThreshold) {
            des = Game.random(-10, 11);
        }
        // The target may be shifted by random(-10, 11) and is then clamped to 0..100. For example,
        // 75 shifted by -10 gives 65.
        arg[index0].aiTarget = angleTable[(index0 << 2) + 2] + des;
        Racer r;
        (r = arg[index0]).aiTarget = (r.aiTarget < 0 ? 0 : r.aiTarget);
        arg[index0].aiTarget = (arg[index0].aiTarget > 100 ? 100 : arg[index0].aiTarget);
        arg[index0].aiBoost = angleTable[(index0 << 2) + 3];
    }

    public final void scaleStats(int pct_) {
        // Multiplying before dividing keeps precision: pct_ 20 turns 50 into 120*50/100 = 60, and
        // pct_ -100 gives 0.
        attackA = (100 + pct_) * attackA / 100;
        attackB = (100 + pct_) * attackB / 100;
        attackC = (100 + pct_) * attackC / 100;
        attackD = (100 + pct_) * attackD / 100;
    }

    // Moves maxSpeed halfway towards the reference speed.
    public final void smoothHeight() {
        int ref;
        // In mode 1 the reference is the player's maxSpeed; in other modes it is the scaled
        // speed-table entry for the current difficulty.
        if (Game.gameMode != 1) {
            ref = Game.scale(Game.speedTable[Game.difficulty]);
        } else {
            ref = Game.player.maxSpeed;
        }
        // Integer halving means a gap of 1 never closes. For example, maxSpeed 100 with ref 61
        // gives 100 - 19 = 81.
        if (maxSpeed > ref) {
            maxSpeed -= (maxSpeed - ref) / 2;
        } else {
            maxSpeed += (ref - maxSpeed) / 2;
        }
    }

    final void followPosition(Racer other, int offset) {
        if (blocked) {
            return;
        }
        row = other.row;
        column = other.column + offset;
        // Wraps only once, so offset must lie within one track length. For example, with 200
        // segments, column 195 plus 10 becomes column 5 of the next lap.
        if (column < 0) {
            row--;
            column += Game.segmentCount;
        } else if ( column >= Game.segmentCount ) {
            row++;
            column -= Game.segmentCount;
        }
    }

    private void copyPosition(Racer other, int cfg) {
        // row is not copied; it changes only if advance2 crosses the end of the track.
        column = other.column;
        lane = other.lane;
        advance2(cfg);
    }

    // Moves the racer forward along the track, correcting the distance for curves
    // and, for the player, accumulating the sideways drift.
    final void advance2(int cfg) {
        // On curved segments (except for racer type 2), the step is scaled by radius / (radius ±
        // posX), so a racer on the outer side covers fewer lane units. A zero denominator leaves
        // cfg as it was.
        if (Game.curvature[column] != 0 && state != 2) {
            int radius = Game.fixedScale(((Tuning.curveScale << 10) << 12) / Math.abs(Game.curvature[column]));
            int rawDelta = radius + (Game.curvature[column] > 0 ? posX : -posX);
            int newCfg = cfg;
            if (rawDelta != 0) {
                int ratio = ( Tuning.curveScale * cfg << 12) / rawDelta;
                newCfg = Game.fixedScale(radius * ratio / Tuning.curveScale);
            }
            cfg = newCfg;
        }
        // Drift is only collected for the player (state 0), and only when kind is not 2 and
        // cooldownTicks has run out.
        if (state == 0 && kind != 2 && cooldownTicks <= 0) {
            int drift = Game.fixedScale(cfg * Game.curvature[column] / 1024 * 2252);
            // These conditions zero drift, which only the in-segment branch below uses.
            if (Game.driftLocked || airborne != 0 || state2 == 1) {
                drift = 0;
            }
            // When the step crosses segments, drift is weighted by each segment's share. For
            // example, lane 900 with cfg 1500 counts 124 units on the current segment, one full
            // 1024 on the next, and 352 on the one after that.
            if (lane + cfg < 1024) {
                if (airborne == 0) {
                    blinkTimer += drift;
                    camY += drift;
                    Game.drift += drift;
                }
            } else {
                int layoutLeft = cfg;
                int toEnd = 1024 - lane;
                int tmp = Game.fixedScale(Game.curvature[column] * toEnd / 1024 * 2252);
                if (airborne == 0) {
                    blinkTimer += tmp;
                    camY += tmp;
                    Game.drift += tmp;
                }
                layoutLeft -= toEnd;
                int segment = column;
                for (; layoutLeft > 1024; layoutLeft -= 1024) {
                    if (++segment == Game.segmentCount) {
                        segment = 0;
                    }
                    tmp = Game.fixedScale(Game.curvature[segment] * 2252);
                    if (airborne == 0) {
                        blinkTimer += tmp;
                        camY += tmp;
                        Game.drift += tmp;
                    }
                }
                if (layoutLeft > 0) {
                    if (++segment == Game.segmentCount) {
                        segment = 0;
                    }
                    tmp = Game.fixedScale(Game.curvature[segment] * layoutLeft / 1024 * 2252);
                    if (airborne == 0) {
                        blinkTimer += tmp;
                        camY += tmp;
                        Game.drift += tmp;
                    }
                }
            }
            int driftLimit = Tuning.maxDrift;
            int lowAltitude = Game.scale(120);
            int highAltitude = Game.scale(300);
            // Above highAltitude the cap is fixed. Below it, the cap falls linearly from
            // baseDriftCap at lowAltitude; altitudes under lowAltitude raise it above
            // baseDriftCap.
            int cap = altitude > highAltitude ? Tuning.minDriftCap : Tuning.baseDriftCap - Tuning.driftCapRange * (altitude - lowAltitude) / (highAltitude - lowAltitude);
            if (blinkTimer > cap) {
                blinkTimer = cap;
            } else if (blinkTimer < -cap) {
                blinkTimer = -cap;
            }
            // camY is only clamped on the ground, while blinkTimer is always clamped.
            if (airborne == 0) {
                if (camY > cap) {
                    camY = cap;
                } else if (camY < -cap) {
                    camY = -cap;
                }
            }
            // Only a dead player skips the camera scroll.
            if (this != Game.player || !dead) {
                scrollCamera();
            }
            if (airborne == 0) {
                if (Game.drift > driftLimit) {
                    Game.drift = driftLimit;
                } else if (Game.drift < -driftLimit) {
                    Game.drift = -driftLimit;
                }
            }
        }
        // The loops below carry whole segments in either direction. For the player, each segment
        // passed adds its curvature and slope going forward and subtracts them going back, so the
        // totals follow the distance covered.
        lane += cfg;
        while (lane >= 1024) {
            if (state == 0) {
                Game.curveTotal += Game.curvature[column];
                Game.slopeTotal += Game.slopes[column];
            }
            lane -= 1024;
            if (++column >= Game.segmentCount) {
                row++;
                column = 0;
            }
        }
        while (lane < 0) {
            if (state == 0) {
                Game.curveTotal -= Game.curvature[column];
                Game.slopeTotal -= Game.slopes[column];
            }
            lane += 1024;
            if (--column < 0) {
                column = Game.segmentCount - 1;
                row--;
            }
        }
    }

    private static Racer findById(int id) {
        // Valid ids run from 1 to racers.length - 1; any other value returns null without
        // searching.
        if (id < 1 || id > Game.racers.length - 1) {
            return null;
        }
        for (int i = 0; i < Game.racers.length; i++) {
            if (Game.racers[i].bankedXp == id) {
                return Game.racers[i];
            }
        }
        return null;
    }

    private int getSlotIndex() {
        // The inverse of the id used by findById: id 1 is slot 0, and a bankedXp of zero or less
        // gives -1.
        if (bankedXp <= 0) {
            return -1;
        }
        return bankedXp - 1;
    }

    // Four values per AI racer, read by initAi.
    private static int[] angleTable = {
         0, 100,  88,  93,
         0, 100,  88,  93,
         0, 100,  75,  93,
         0, 100,  75,  93,
         0, 100,  60,  95,
         0, 100,  60,  95,
         0, 100,  50,  95,
        };

    static void resetCooldowns() {
        // With the timer at 0, the next enabled tick fills slot 0 at once.
        for (int i = 0; i < 5; i++) {
            cooldowns[i] = 0;
        }
        cooldownTimer3 = 0;
        cooldownIndex  = 0;
    }

    // Counts down the five slots and, when enabled, fills the next slot in turn at a fixed interval.
    static void tickCooldowns(int delta, int countdown, int variance, boolean bLne) {
        for (int i = 0; i < 5; i++) {
            // A slot is only decremented while positive, so it can end below zero by up to delta -
            // 1. For example, 10 minus a delta of 16 gives -6.
            if (cooldowns[i] > 0) {
                cooldowns[i] -= delta;
            }
        }
        if ( bLne ) {
            if (cooldownTimer3 > 0) {
                cooldownTimer3 -= delta;
            }
            // Slots are filled in turn, wrapping modulo 5, so the oldest slot is overwritten.
            // lastCooldowns keeps each start value, and the duration restarts at 0.
            if (cooldownTimer3 <= 0) {
                cooldowns[cooldownIndex]  = countdown;
                lastCooldowns[cooldownIndex] = countdown;
                cooldownTimer3         = Timing.cooldownInterval;
                cooldownOffsets[cooldownIndex] = Game.random(-variance, variance + 1);
                cooldownDurations[cooldownIndex] = 0;
                cooldownIndex = (cooldownIndex + 1) % 5;
            }
        }
    }

    /**
     * Remaining time per slot, counted down by tickCooldowns.
     */
    private static int[] cooldowns    = new int[5];
    private static int[] lastCooldowns   = new int[5];
    private static int[] cooldownOffsets = new int[5];
    private static int[] cooldownDurations  = new int[5];
    /**
     * Time until the next slot is filled, reloaded from Timing.cooldownInterval.
     */
    private static int cooldownTimer3         = 0;
    /**
     * Next slot to fill, always in 0..4.
     */
    private static int cooldownIndex = 0;

}
