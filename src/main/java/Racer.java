/**
 * Holds one racer's movement, stat, timer and drawing state, plus static state shared by all
 * racers: a single pending timed action, five spark slots and input counters. setState picks a
 * speed tier and derives missileTimer, boost2 and a palette index (counter) from it. updateFlags
 * rebuilds two bit masks every call, anchorX and anchorY, and drawParts takes a mask with the same
 * bit values to decide which overlays to draw at each body part's offset from bodyParts.
 * queueAction arms the static timer, advance runs it forward and reset disarms it. clampX and
 * isBefore use collisionBox extents for lane bounds and for ordering two racers.
 */
final class Racer {
    int slot;
    int bonusTimer;
    Animation anim;
    static Animation activeSprite;
    /**
     * Per-frame part offsets indexed by animIndex; drawParts reads entry 2*partType for x and
     * 2*partType+1 for y, so a frame's array must reach the highest part type below 31 that it
     * uses.
     */
    private short[][] bodyParts = new short[12][];
    /**
     * Same layout as bodyParts, but indexed by altType and read against activeSprite while a burst
     * or countdown is running.
     */
    private static short[][] bodyPartsShared = new short[12][];
    int state;
    boolean active;
    private int rollCounter;
    int row;
    private boolean active2;
    int column;
    boolean flagged;
    int lane;
    int ammo;
    static int globalTick;
    boolean enraged = false;
    int[] collisionBox;
    int baseX;
    int baseY;
    int maxSpeed;
    int[] thresholds;
    int[] durations;
    int homeX;
    int homeY;
    int screenX;
    int screenY;
    int state2;
    int altitude;
    int power;
    int width;
    int height;
    int timer;
    int blinkTimer;
    private int baseBonus;
    private int initialBonus;
    int targetSpeed;
    private int baseSpeed2;
    private int maxSpeed2;
    private int baseSpeed3;
    private int decay;
    int angle;
    private int anchorTimer;
    private int lastDistance;
    private int bodyHeight;
    private int bestDistance;
    private int burstCount;
    private int poisonTimer;
    int row2;
    int airborne;
    private boolean hidden;
    private boolean forward;
    private long lastTime;
    int ownerIndex;
    private int burstCount2;
    int posX;
    private int initiative;
    private int blinkCount;
    int lastRow;
    private int comboCount2;
    int furthestRank;
    private int burstTimer;
    private int brakeCooldown;
    private int pendingCount;
    int drawY;
    private int countdown2;
    int originX;
    int originY;
    private int pendingLap;
    private int scale;
    private int fadeTimer;
    private int ducking;
    private int postBurstDelay;
    private int missileTimer2;
    private int exhaustCooldown;
    private boolean grounded;
    private int exhaustTimer;
    private int stunTimer;
    private int driftFlag;
    int cooldown;
    int cooldownTimer;
    boolean dead2;
    int animTimer;
    boolean dead;
    private boolean aiDirection;
    boolean blocked2;
    private int fadeTimer2 = 0;
    private static int dropCount = 0;
    int boostAccum;
    int hitFlash = 0;
    private Racer linkedRacer = null;
    private int targetAction = -1;
    private int laneMin;
    private boolean castActive;
    private int laneMax;
    private int laneLen;
    private int homeOffset;
    int boost2;
    private int missileTimer;
    private int accumulator;
    private int counter;
    private int cooldownTicks2;
    private int pauseTimer;
    private int driftFlag2;
    static int chainSprite;
    private static boolean pendingStart;
    public static int cooldownTicks;
    int animIndex;
    private int forcedFrame;
    int tilt;
    private int mirrorFlag;
    private static int markerType;
    private static int markerValue;
    private static int timerStep;
    private static int timerLimit;
    private static int timerBase;
    static int lapCount;
    static int raceTime;
    static int comboTotal;
    static int lookAhead;
    private static int sfxId;
    static int jumpTime;
    private static int pendingAction;
    static int timerNext;
    private static int timerPrev;
    private static boolean timerAutoLoop;
    private static int targetCategory;
    static int comboCounter;
    int jumpArcStep;
    int burstLength;
    private int comboTimer;
    private int anchor2;
    private int anchor2X;
    private int anchor2Y;
    private int autoAlt;
    private int stuckCounter;
    public static int cursorX;
    public static int cursorY = 0;
    static Animation overlaySprite = null;
    static Animation actionSprite = null;
    static Animation activeSpriteShadow = null;
    static boolean aiMode;
    private static int[][] keyPairs = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    private int anchorX;
    private int anchorY;
    private static boolean paused = false;
    public int comboCount = 0;
    public int burstLeft = 0;
    private int lap = 0;
    private int dimWidth = 0;
    public int countdown = 0;
    private int dimHeight = 0;
    private int fadeStep = 0;
    private int glideSpeed = 0;
    private int altType = 0;
    private int bankedXp = 0;
    private int ammoMax = 0;
    private boolean flagReady = false;
    private int enrageBonus = 0;
    private int dropBonus = 0;
    private int cooldown2;
    private int blocked = 0;
    private int tileKind = 0;
    private static int[] speedTable = {0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93, 0, 100, 60, 95, 0, 100,
            60, 95, 0, 100, 50, 95};
    /**
     * Each row is a fill colour and an edge colour; drawParts uses row 2, the first entry for the
     * filled strokes and the second for the two border lines.
     */
    private static int[][] lineColors = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    private static int overlayTimer;
    private static int rankFlashTimer;
    private static int flashCount;
    private static int idleFrames;
    private static int doneCount;
    private static int inputLeft;
    private static int inputRight;
    private static int inputLeftChanged;
    private static int inputRightChanged;
    private static int inputFireChanged;
    static int currentDistance;
    static int currentLap;
    private int ferryFrame = 0;
    private static boolean rolFlag = false;
    private int blockedMode = -1;
    private static int linkCount = 0;
    private static int[] hueBuffer;
    /**
     * Five spark slots shared by all racers; drawParts draws a slot only while its life is
     * positive, moving it from its offset along the slanted line as life runs down toward zero
     * from its max.
     */
    private static int[] sparkLife = new int[5];
    private static int[] sparkLifeMax = new int[5];
    private static int[] sparkOffsetX = new int[5];
    private static int[] sparkOffsetY = new int[5];
    private static int sparkIndex = 0;
    private static int sparkTimer = 0;
    private int prevTileKind = 0;
    private static int keyHoldUp = 0;
    private static int keyHoldDown = 0;
    private static int keyHoldLeft = 0;
    private static int keyHoldRight = 0;
    private static int keyHoldFire = 0;

    /**
     * The no-argument constructor below uses -1, a state that updateFlags gives no bits to, so
     * such a racer's masks stay zero.
     */
    Racer(int initialState) {
        this.state = initialState;
    }

    Racer() {
        this.state = -1;
    }

    // Queues a timed action unless a pending one has a lower category value.
    private static void queueAction(int pauseValue, int hintValue, boolean tagBonus, int indexArg) {
        // Comparison is strict, so a request with the same category as the pending one is ignored;
        // with category 3 pending, 5 is dropped and 2 replaces it.
        if(pendingAction == -1 || targetCategory > indexArg) {
            pendingAction = pauseValue;
            timerNext = 0;
            timerPrev = hintValue;
            // With looping off, advance disarms the action once the timer passes the hint value
            // instead of wrapping.
            timerAutoLoop = false;
            targetCategory = indexArg;
            actionSprite = Game.sprites[1];
        }
    }

    /**
     * Only runs while an action is pending; the timer fires when timerNext strictly exceeds
     * timerPrev, e.g. limit 100 with deltas of 40 gives 40, 80, 120 and then fires.
     */
    static void advance(int delta) {
        if(pendingAction >= 0) {
            timerNext += delta;
            if(timerNext > timerPrev) {
                if(timerAutoLoop) {
                    // Subtracting rather than zeroing keeps the overshoot, so 120 against a limit
                    // of 100 restarts at 20.
                    timerNext -= timerPrev;
                } else {
                    reset();
                }
            }
        }
    }

    /**
     * Leaves timerPrev and actionSprite unchanged; category 100 sits above normal categories,
     * though queueAction already accepts any request while pendingAction is -1.
     */
    static void reset() {
        pendingAction = -1;
        timerNext = 0;
        targetCategory = 100;
    }

    /**
     * Expects a tier from 3 to 6; any other value leaves speedBase at 0, and the division for
     * missileTimer then throws ArithmeticException.
     */
    private void setState(int newState) {
        this.state2 = newState;
        int speedBase = 0;
        int ammoBase = 0;
        if(this.state2 == 3) {
            Game.playSound(24, false, false, false);
            Game.bonusSpeed = 30;
            speedBase = Game.getStat(3, 7);
            ammoBase = Game.getStat(3, 5);
        } else if(this.state2 == 4) {
            Game.bonusSpeed = 50;
            speedBase = Game.getStat(4, 7);
            ammoBase = Game.getStat(4, 5);
            // Tier 4 turns into tier 5 when musicDeathFlag falls in the window from
            // musicEventSource to musicEventSource plus deathCounter/10; the stats already read
            // for tier 4 stay in use, while the palette index below follows the new value 5.
            if(Game.musicEventSource > 0 && Game.musicDeathFlag >= Game.musicEventSource && Game.musicDeathFlag <= Game.musicEventSource + Game.deathCounter / 10) {
                Game.playSound(28, false, false, false);
                Game.showMessage(Game.getText(1204), 39, 120, 6);
                this.state2 = 5;
                Game.musicEventSource = 0;
                ++Game.jumpDeathCount;
                this.enraged = true;
            } else {
                Game.playSound(24, false, false, false);
            }
        } else if(this.state2 == 5) {
            Game.playSound(24, false, false, false);
            Game.bonusSpeed = 70;
            speedBase = Game.getStat(5, 7);
            ammoBase = Game.getStat(5, 5);
        } else if(this.state2 == 6) {
            Game.playSound(24, false, false, false);
            Game.bonusSpeed = 120;
            speedBase = Game.getStat(7, 7);
            // Tier 6 reads stat row 7 and skips the game speed scaling below.
            ammoBase = Game.getStat(7, 5);
        }

        if(this.state2 != 6) {
            int scaled;
            // The stat is scaled as a percentage of the speed setting, e.g. a stat of 200 at
            // setting 50 gives 100.
            speedBase = (scaled = speedBase * Game.gameSpeedSetting) / 100;
        }

        // ammoBase in 4.12 fixed point divided by speed, e.g. ammo 10 at speed 100 gives 40960/100
        // = 409.
        this.missileTimer = (ammoBase << 12) / speedBase;
        // Evaluates to 409600, which is 100 in 4.12 fixed point; the shifted product 409600000
        // still fits in an int.
        this.boost2 = (100000 << 12) / 1000;
        this.accumulator = 0;
        this.counter = this.state2 - 3;
        Animation palettes;
        // Palette index is the tier minus 3, clamped to the palettes of sprite sheet 3's first
        // animation, e.g. tier 6 with two palettes gives 1; drawParts applies it to exhaust and
        // boost effects.
        this.counter = this.counter < 0?0:(this.counter > (palettes = Game.sprites[3]).paletteCount(0) - 1?(palettes = Game.sprites[3]).paletteCount(0) - 1:this.counter);
    }

    public final void clearFlags() {
        this.anchorX = 0;
        this.anchorY = 0;
    }

    /**
     * Both masks are cleared first, so only bits earned this call survive; racers whose state is
     * neither 0 nor 1 end with empty masks.
     */
    public final void updateFlags() {
        this.anchorX = 0;
        this.anchorY = 0;

        if(this.state == 1) {
            this.anchorX |= 262144;
            if(this.state2 >= 3) {
                this.anchorX |= 32;
            }

            if(Game.hudEnabled && Game.getSetting(Game.gameSpeed) == 0) {
                this.anchorX |= 65536;
            }
        } else if(this.state == 0) {
            this.anchorX |= 262144;
            // These go into anchorY, whose bits share values with anchorX bits; drawParts tells
            // them apart only by which mask it is given.
            if(this.furthestRank == 0 && lookAhead > 0 && !this.dead) {
                this.anchorY |= 2;
            }

            this.anchorY |= 2048;
            this.anchorY |= 128;
            if(this.airborne != 0) {
                this.anchorX |= 1;
            }

            if(this.furthestRank == 0 && this.airborne == 0 && !this.dead && Game.screenMode != 30) {
                this.anchorX |= 16;
            }

            if(this.state2 == 0) {
                this.anchorX |= 8192;
            }

            if(Game.getSetting(Game.gameSpeed) == 0) {
                this.anchorX |= 65536;
            }

            if(this.boost2 > 0) {
                this.anchorX |= 32;
            }

            if(this.boost2 > 0 && this.furthestRank == 0) {
                this.anchorX |= 16384;
                if(this.state2 == 5 && this.enraged) {
                    this.anchorX |= 32768;
                }
            }

            if(Game.sparklesEnabled && this.altitude > 0 && this.furthestRank == 0 && this.state == 0 && !this.dead) {
                this.anchorX |= 131072;
            }

            if(Game.mapType == 8) {
                this.anchorX |= 64;
            }

            // Reduces to: set for any dead racer, or for a live one whose animIndex is 0, 1, 7 or
            // 8.
            if(!this.dead && (this.animIndex == 1 || this.animIndex == 0 || this.animIndex == 7 || this.animIndex == 8) || this.dead) {
                this.anchorX |= 256;
            }
        }

        // comboCounter is static, so every state-0 racer processed here advances it; it becomes -1
        // once it reaches the frame count of sheet 5's animation 6, and nothing here raises it
        // again.
        if(this.state == 0 && comboCounter >= 0 && ++comboCounter >= Game.sprites[5].frameCount(6)) {
            comboCounter = -1;
        }

    }

    private void drawParts(int flags, int x, int y) {
        boolean flipX = false;
        short[][] layout = this.bodyParts;
        int frame = this.animIndex;
        // A dead racer with a forced frame draws that frame, mirrored when aiDirection is false.
        if(this.dead && this.forcedFrame >= 0) {
            frame = this.forcedFrame;
            if(!this.aiDirection) {
                flipX = true;
            }
        } else if(this.burstLeft > 0 || this.countdown > 0) {
            boolean mirrored = this.comboCount == 2;
            Animation sharedAnim = activeSprite;
            short[][] sharedLayout = bodyPartsShared;
            int sharedFrame = this.altType;
            if(sharedLayout != null && sharedFrame < sharedLayout.length && sharedLayout[sharedFrame] != null) {
                short[] offsets = sharedLayout[sharedFrame];
                int partCount = sharedAnim.partCount(sharedFrame);

                for(int part = 0; part < partCount; ++part) {
                    int offsetX = 0;
                    int offsetY = 0;
                    int partType;
                    // Part types from 31 up take no offset and draw at the anchor point; the
                    // offset pair starts at twice the type, e.g. type 10 reads entries 20 and 21.
                    if((partType = sharedAnim.partType(sharedFrame, part)) < 31) {
                        int index = partType << 1;
                        offsetX = this.scaleValue(offsets[index]);
                        offsetY = this.scaleValue(offsets[index + 1]);
                        if(mirrored) {
                            offsetX = -offsetX;
                        }
                    }

                    int partX = x + offsetX;
                    int partY = y + offsetY;
                    switch(partType) {
                    case 0:
                        if(this.countdown > 0 && (this.comboCount == 2 || this.comboCount == -2)) {
                            Game.sprites[7].drawLayer(Game.graphics, this.altType, 0, partX, partY, this.comboCount == 2?1:0);
                        }
                        break;
                    case 1:
                        if(this.countdown > 0 && (this.comboCount == 2 || this.comboCount == -2)) {
                            Game.sprites[7].drawLayer(Game.graphics, this.altType, 1, partX, partY, this.comboCount == 2?1:0);
                        }
                        break;
                    default:
                        break;
                    }
                }

                return;
            }

            return;
        }

        if(layout != null && frame < layout.length && layout[frame] != null) {
            short[] offsets = layout[frame];
            int partCount = this.anim.partCount(frame);

            for(int part = 0; part < partCount; ++part) {
                int offsetX = 0;
                int offsetY = 0;
                int partType;

                if((partType = this.anim.partType(frame, part)) < 31) {
                    int index = partType << 1;
                    offsetX = this.scaleValue(offsets[index]);
                    offsetY = this.scaleValue(offsets[index + 1]);
                    if(flipX) {
                        offsetX = -offsetX;
                    }
                }

                int partX = x + offsetX;
                int partY = y + offsetY;
                switch (partType) {
                case 0:
                case 1:
                   // The shared combo animation is drawn at these parts while comboCounter is not
                   // -1, mirrored unless airborne is 1.
                   if (this.state == 0 && comboCounter >= 0) {
                       Game.sprites[5].drawFrame(Game.graphics, 6, comboCounter, partX, partY, this.airborne == 1 ? 0 : 1);
                   }

                   if ((flags & 65536) != 0 && this.state != 1) {
                       Game.sprites[5].drawImage(Game.graphics, Game.typeTable[this.bonusTimer][13], partX, partY, 0);
                   }

                   if ((flags & 8192) != 0) {
                       Game.sprites[5].drawImage(Game.graphics, Game.typeTable[this.bonusTimer][13], partX, partY, 0);
                   }

                   break;
                case 8:
                case 9:
                   // Skips only part 9 when bonusTimer is 4, 6 or 7; that case reaches the return
                   // below and ends the whole loop, so later parts of the frame are not drawn.
                   if (this.bonusTimer != 6 && this.bonusTimer != 7 && this.bonusTimer != 4 || partType != 9) {
                       if (!Game.lowDetail && (flags & 32) != 0) {
                           // accumulator/58 selects a one-shot exhaust frame; once it passes the
                           // frame count, drawing falls through to the two-frame flicker on sheet
                           // 2 chosen by tick parity.
                           int exhaustFrame = this.accumulator / 58;
                           int exhaustFrames = Game.sprites[3].frameCount(0);
                           if (this.state == 0 && exhaustFrame < exhaustFrames) {
                               Game.sprites[3].setPalette(this.counter);
                               Game.sprites[3].drawFrame(Game.graphics, 0, exhaustFrame % exhaustFrames, partX, partY, 0);
                               // Leaving here skips the draw count taken on the flicker path.
                               break;
                           }
                           Game.sprites[2].setPalette(this.counter);
                           if (this.state == 0) {
                               Game.sprites[2].drawFrame(Game.graphics, 0, Game.tick % 2, partX, partY, 0);
                           } else {
                               // Racers not in state 0 draw a scaled exhaust sprite instead of the
                               // flicker.
                               Game.drawSprite(SpriteIds.exhaust, this.scale, partX, partY, 0);
                           }

                           Game.countDraw(1);
                       }

                       break;
                   }
                   return;
                case 10:
                   if ((flags & 2) != 0) {
                       this.drawHealthBar(partX, partY);
                   }

                   if ((flags & 131072) != 0) {
                       int sparkleFrames = Game.sprites[5].frameCount(5);
                       Game.sprites[5].drawFrame(Game.graphics, 5, Game.tick % sparkleFrames, partX, partY, 0);
                   }

                   if ((flags & 16) != 0) {
                       this.drawTimers(partX, partY);
                   }
                   break;
                case 11:
                   if ((flags & 2) != 0) {
                       this.drawHealthBar(partX, partY);
                   }

                   if ((flags & 131072) != 0) {
                       int sparkleFrames = Game.sprites[5].frameCount(5);
                       Game.sprites[5].drawFrame(Game.graphics, 5, Game.tick % sparkleFrames, partX, partY, 1);
                   }

                   if ((flags & 16) != 0) {
                       this.drawTimers(partX, partY);
                   }
                   break;
                case 12:
                case 13:
                   if ((flags & 2) != 0) {
                       // Slanted line from the part down 70 pixels, leaning with the angle
                       int negAngle = -this.angle;
                       int dx = partX - this.originX;
                       // Horizontal run over the 70-pixel drop: 50 times Game.sin(quarterTurn - a)
                       // over Game.sin(a) for a = -angle, plus half the part's distance from
                       // originX.
                       int slope = 50 * Game.sin(Game.quarterTurn - negAngle) / Game.sin(negAngle) + (dx >> 1);
                       int fillColor = lineColors[2][0];
                       Game.graphics.setColor(fillColor);
                       // Eight strokes at offsets -4 to 3 fill a band about eight pixels wide
                       // before the two edge lines are drawn over it.
                       for (int offset = -4; offset < 4; ++offset) {
                           Game.drawLine(Game.graphics, partX + offset, partY, partX + offset + slope, partY + 70, true);
                       }
                       int edgeColor = lineColors[2][1];
                       Game.graphics.setColor(edgeColor);
                       int endY = partY + 70;
                       int endX = partX - 4 + slope;
                       Game.drawLine(Game.graphics, partX - 4, partY, endX, endY, true);
                       Game.drawLine(Game.graphics, partX + 4, partY, partX + 4 + slope, endY, true);
                   }
                   break;
                case 14:
                   if ((flags & 64) != 0) {
                       int markFrames = Game.sprites[5].frameCount(9);
                       Game.sprites[5].drawFrame(Game.graphics, 9, Game.tick % markFrames, partX, partY, 0);
                   }
                   break;
                case 16:
                case 17:
                case 18:
                   if ((flags & 1) != 0) {
                       int negAngle = -this.angle;
                       int dx = partX - this.originX;
                       int slope = 50 * Game.sin(Game.quarterTurn - negAngle) / Game.sin(negAngle) + (dx >> 1);
                       for (int spark = 0; spark < 5; ++spark) {
                           if (sparkLife[spark] > 0) {
                               int elapsed = sparkLifeMax[spark] - sparkLife[spark];
                               // Progress is elapsed over max life in 4.12 fixed point; max 20
                               // with life 5 gives 15/20, or 3072, which puts the spark about 52
                               // pixels down the 70-pixel line.
                               int progress = (elapsed << 12) / sparkLifeMax[spark];
                               Game.sprites[5].drawImage(Game.graphics, 0, sparkOffsetX[spark] + partX + Game.fromFixed(slope * progress), sparkOffsetY[spark] + partY + Game.fromFixed(progress * 70),
                                       0);
                               Game.countDraw(1);
                           }
                       }
                   }

                   if ((flags & 16384) != 0) {
                       int boostFrames = Game.sprites[3].frameCount(1);
                       int boostFrame;
                       // Boost frames play once and stop when the index passes the count, while
                       // the enraged frames below wrap with the modulo and keep looping.
                       if ((boostFrame = this.accumulator / 58) < boostFrames) {
                           Game.sprites[3].setPalette(this.counter);
                           Game.sprites[3].drawFrame(Game.graphics, 1, boostFrame % boostFrames, partX, partY, 0);
                       }
                   }

                   if ((flags & 32768) != 0) {
                       int enragedFrames = Game.sprites[3].frameCount(2);
                       int enragedFrame = this.accumulator / 58;
                       Game.sprites[3].setPalette(this.counter);
                       Game.sprites[3].drawFrame(Game.graphics, 2, enragedFrame % enragedFrames, partX, partY, 0);
                   }
                   break;
                case 30:
                   if ((flags & 262144) != 0) {
                       int variant = 0;
                       // Dead racers not on frame 0 or 1 use variant 2; the sprite is scaled by
                       // fadeTimer like the part offsets.
                       if (this.dead && frame != 1 && frame != 0) {
                           variant = 2;
                       }

                       Game.sprites[1].drawScaled(Game.graphics, 56, partX, partY, variant, this.fadeTimer);
                   }
                   break;
                default:
                   break;
                }
            }

            return;
        }
    }

    private final void applyMarker() {
        markerType = 4;
        // Writes static state, so the last racer to call this sets the marker for all.
        markerValue = Game.markedPlayers[this.ownerIndex] ? Tints.marked : Tints.unmarked;
    }

    private final void clearDropBonus() {
        // On full detail, a racer on tile kind 15 keeps its drop bonus.
        if(!Game.lowDetail && this.tileKind == 15) {
            return;
        }
        this.dropBonus = 0;
    }

    // Clamps x so the collision box stays between the left and right bounds.
    private int clampX(int x) {
        // collisionBox[5] serves as half-width; with bounds 0 and 100 and margin 8, x is held to
        // 8..92, so 95 becomes 92.
        int margin = this.collisionBox[5];
        int min = this.leftBound() + margin;
        int max = this.rightBound() - margin;
        if(x < min) {
            x = min;
        } else if(x > max) {
            x = max;
        }
        return x;
    }

    // Scales an offset by this racer's size percentage; the player is never scaled.
    private final int scaleValue(int value) {
        int result = value;
        // Offsets within two points of 100 percent stay unscaled; otherwise value 20 at fadeTimer
        // 50 becomes 81920*50/100 = 40960, which is 10 after conversion back; the shifted product
        // overflows an int once it exceeds 2^31, e.g. value 1000 at fadeTimer 600.
        if(this != Game.player && Math.abs(this.fadeTimer - 100) > 2) {
            result = Game.fromFixed(Game.roundFixed((value << 12) * this.fadeTimer / 100));
        }

        return result;
    }

    final void setCursorIndex(int index) {
        // blockedMode starts at -1 until this sets an index.
        this.blockedMode = index;
    }

    private static void tickTurn(int unusedArg, int speed) {
        // The loop body runs once, for index 0, and always works on racers[0]; the first argument
        // is not read.
        for(int index = 0; index >= 0; --index) {
            if(Game.racers[0].state == 1 && !Game.racers[0].dead) {
                // A negative speed keeps the current target but still applies the cap, e.g. target
                // 100 with maxSpeed 80 becomes 80.
                if(speed >= 0) {
                    Game.racers[0].targetSpeed = speed;
                }

                if(Game.racers[0].targetSpeed > Game.racers[0].maxSpeed) {
                    Game.racers[0].targetSpeed = Game.racers[0].maxSpeed;
                }
            }
        }

    }

    private boolean isBefore(Racer other) {
        // tilt shifts which collisionBox entries act as left and right extents around index 5; each
        // racer's extents are read with its own tilt.
        int leftExtent = this.collisionBox[5 + this.tilt];
        int rightExtent = this.collisionBox[5 - this.tilt];
        int otherLeftExtent = other.collisionBox[5 + other.tilt];
        int otherRightExtent = other.collisionBox[5 - other.tilt];
        int ownX = this.posX;
        int otherX = other.posX;
        // Equal positions count as before, so the call gives true in both directions for two
        // racers at the same x.
        if(ownX == otherX) {
            return true;
        }

        // A racer to the right comes first when it has lower initiative or when the two boxes
        // overlap, e.g. x 100 with left extent 6 against x 90 with right extent 5 gives 94 < 95,
        // which overlaps regardless of initiative.
        if(ownX > otherX && (this.initiative < other.initiative || ownX - leftExtent < otherX + otherRightExtent)) {
            return true;
        }

        // Mirror case for a racer to the left: it comes first with higher initiative or when its
        // right edge passes the other's left edge.
        if(ownX < otherX && (this.initiative > other.initiative || ownX + rightExtent > otherX - otherLeftExtent)) {
            return true;
        }

        return false;
    }

}
