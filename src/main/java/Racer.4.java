/**
 * Draws one race entity, with the `state` field choosing the branch: 0 draws the main racer from
 * layered body, shadow and overlay frames with markers and glow, 1 an opponent leaning by the
 * steering table with a rank label, 2 a projectile, 3 a trap and 4 a pickup. Any dead entity goes
 * through drawCrashed, which picks frames by how far crashTimer has counted down. Many fields are
 * static, so timers, steering direction, float offset and clip rectangles are shared by every
 * instance. draw also writes state as it goes (burstEnd, leanFrame, drawY, revealState, crashFrame
 * and the Game marker fields), so calling it is not free of side effects.
 */
final class Racer {
    int slot;
    int character;
    Animation fRacerShadowAnims;
    static Animation cActor;
    /**
     * Chooses the branch in draw: 0 to 4 are drawn, 6 and anything else only log a warning.
     */
    int state;
    boolean active;
    int phase;
    int variant;
    boolean supports;
    int width;
    int height;
    static int activeCount;
    /**
     * Index into this array is the slot, and each entity reads its own entry.
     */
    int[] thresholds;
    int frame;
    int altitude;
    int armor;
    int collisionState;
    int jumpTimer;
    int distance;
    int speed;
    int maxSpeed;
    int boost;
    int lapCount;
    int heading;
    int tilt;
    private int lanePos;
    int turnDir;
    int column;
    int energy;
    private int points;
    int boostLevel;
    int bank;
    int screenX;
    int screenY;
    private int drawY;
    private int scale;
    private int blinkTimer;
    private int tick;
    private int targetX;
    private int targetY;
    private int lapTime;
    private int bestLap;
    /**
     * Counts down, since every timed draw uses an elapsed time of duration minus crashTimer.
     */
    int crashTimer;
    boolean dead;
    private boolean flip;
    private int lastLane;
    private int lastColumn;
    int leanFrame;
    private int crashFrame;
    /**
     * Holds a lean level from -4 to 4; the state-1 branch of draw writes it and the state-0 branch
     * reads and may reset it.
     */
    int burstEnd;
    private static int flashCount;
    private static int steerDir;
    /**
     * Added to the state-0 body y on every draw and shared by all instances.
     */
    private static int floatOffset;
    static int spawnTimer;
    private static int effectFrame;
    static int effectElapsed;
    private static int effectLength;
    int lap;
    int rank;
    private int lastRank;
    static Animation overlayAnim = null;
    static Animation effectAnim = null;
    static Animation image_tVehicles = null;
    static boolean paused;
    private int frontLayer;
    private int backLayer;
    public int jumpDir = 0;
    public int burstTimer = 0;
    public int animTimer = 0;
    private int hitCount = 0;
    private int animVar = 0;
    private int glowPhase = 0;
    /**
     * Three colour pairs; drawBeam only reads row 2, element 0 for the fill lines and element 1
     * for the two edge lines.
     */
    private static int[][] beamColors = {{10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}};
    private static int glowX;
    private static int glowY;
    private static int glowClipX;
    private static int glowClipY;
    private static int glowClipW;
    private static int glowClipH;
    private static int sparkClipX;
    private static int sparkClipY;
    private static int sparkClipW;
    private static int sparkClipH;
    /**
     * Goes from 0 to 1 to 2: a projectile drawn at 1 switches to 2 and takes the crashed path from
     * then on.
     */
    private int revealState = 0;
    private static int effectLevel = 0;
    private static int[] slotSprites;
    /**
     * Remaining time per particle; with lastCooldowns holding each start value, drawParticles
     * needs lastCooldowns[i] nonzero whenever cooldowns[i] is positive, or it divides by zero.
     */
    private static int[] cooldowns = new int[5];
    private static int[] lastCooldowns = new int[5];
    private static int[] animMap = new int[5];
    private static int[] cooldownOffsets = new int[5];

    final void draw() {
        switch (state) {
            case 0: {
                int x = screenX;
                int y = screenY;
                // The spawn animation plays against time already spent, for example spawnDuration
                // 30 and spawnTimer 10 give elapsed 20 of 30.
                if (spawnTimer > 0) {
                    drawClipped(Game.animations[0], 0, x, y, 0, Timing.spawnDuration - spawnTimer, Timing.spawnDuration);
                }
                int bodyY = y + floatOffset;
                int lean = burstEnd;
                // Lean levels -4 to 4 map to body frames 0 to 8, with 4 as the upright frame.
                int bodyFrame = lean + 4;
                // A lean of exactly one step against the current steerDir is dropped for good,
                // because burstEnd itself is cleared, so the body goes back to frame 4.
                if (burstEnd == 1 && steerDir == -1 || burstEnd == -1 && steerDir == 1) {
                    burstEnd = 0;
                    bodyFrame = 4;
                    lean = 0;
                }
                int overlayFrame = lean + 4;
                // Absolute lane gap to the camera, so left and right neighbours are treated alike.
                int laneDistance = lanePos - Game.cameraLane;
                if (laneDistance < 0) {
                    laneDistance = -laneDistance;
                }
                // Turn overlays 9 to 12 apply only at exactly nearLaneDistance. A key matching
                // turnDir gives 9 or 11, and the opposite key gives 12 or 10. The matching test
                // comes first, so with both keys held and turnDir 1 the result is 11.
                if (turnDir != 0 && laneDistance == Screen.nearLaneDistance) {
                    if (Game.isHeld(Game.keyLeft) && turnDir == -1) {
                        overlayFrame = 9;
                    } else if (Game.isHeld(Game.keyRight) && turnDir == 1) {
                        overlayFrame = 11;
                    } else if (Game.isHeld(Game.keyLeft) && turnDir == 1) {
                        overlayFrame = 12;
                    } else if (Game.isHeld(Game.keyRight) && turnDir == -1) {
                        overlayFrame = 10;
                    }
                }
                // The back layer goes first and the front layer last, so both bracket every body
                // draw.
                drawLayer(backLayer, x, bodyY);
                // Marker frame 0 by default, 2 when the player is dead and this entity still has
                // energy, and 1 when the player is dead and it has none. drawHighlight uses frames
                // 3 to 5 under the same rule.
                if (Game.gameState == 30 || Game.gameState == 32 && Game.prevGameState == 30) {
                    int markerFrame = 0;
                    if (Game.player.dead) {
                        if (energy > 0) {
                            markerFrame = 2;
                        } else {
                            markerFrame = 1;
                        }
                    }
                    Game.animations[65].draw(Game.graphics, markerFrame, x, bodyY, 0);
                }
                if (dead) {
                    drawHighlight(x, bodyY);
                    // floatOffset is already part of bodyY, so the crashed sprite is offset twice.
                    drawCrashed(x, bodyY + floatOffset);
                    // The crash overlay runs only in the first third of the countdown. With
                    // crashDuration 90 it shows while crashTimer is above 60, with elapsed running
                    // 0 to 29 out of 30.
                    if (crashTimer > Timing.crashDuration - Timing.crashDuration / 3) {
                        drawClipped(Game.animations[1], 6, x, bodyY, 0, Timing.crashDuration - crashTimer,
                                Timing.crashDuration / 3);
                    }
                } else {
                    if (Game.settings[3] == 0 && boostLevel == 0) {
                        Game.animations[5].draw(Game.graphics, bodyFrame + 74, x, bodyY, 0);
                    }
                    drawHighlight(x, bodyY);
                    drawY += floatOffset;
                    image_tVehicles.draw(Game.graphics, bodyFrame, x, drawY, 0);
                    // Alternates 0 and 1 each frame, held at 0 while jumpTimer is zero or the game
                    // is paused.
                    int blink = Game.frameCount & 1;
                    if (jumpTimer == 0 || Game.paused) {
                        blink = 0;
                    }
                    // A racer with supports uses altitude for every palette; otherwise the shadow
                    // and actor use frame and the overlay uses armor.
                    if (supports) {
                        fRacerShadowAnims.setPalette(altitude);
                        overlayAnim.setPalette(altitude);
                    } else {
                        fRacerShadowAnims.setPalette(frame);
                        overlayAnim.setPalette(armor);
                    }
                    if (supports) {
                        cActor.setPalette(altitude);
                    } else {
                        cActor.setPalette(frame);
                    }
                    // burstTimer wins over animTimer, and only when both are idle are the normal
                    // shadow and overlay drawn.
                    if (burstTimer > 0) {
                        fRacerShadowAnims.draw(Game.graphics, bodyFrame, x, bodyY, 0);
                    } else if (animTimer > 0) {
                        // Values of magnitude 2 draw frame animVar and magnitude 1 draw frame 14;
                        // positive directions pass flag 1 and negative flag 0, and any other value
                        // draws nothing.
                        switch (jumpDir) {
                            case -2:
                                cActor.draw(Game.graphics, animVar, x, bodyY, 0);
                                break;
                            case -1:
                                cActor.draw(Game.graphics, 14, x, bodyY, 0);
                                break;
                            case 1:
                                cActor.draw(Game.graphics, 14, x, bodyY, 1);
                                break;
                            case 2:
                                cActor.draw(Game.graphics, animVar, x, bodyY, 1);
                                break;
                            default:
                                break;
                        }
                    } else {
                        fRacerShadowAnims.draw(Game.graphics, bodyFrame, x, bodyY, 0);
                        overlayAnim.drawFrame(Game.graphics, overlayFrame, blink, x, bodyY, 0);
                    }
                    // Gives the sequence 0,0,1,1,2,2 over six frames.
                    int markerBlink = Game.frameCount % 6 / 2;
                    if (jumpTimer == 0 || Game.paused) {
                        markerBlink = 0;
                    }
                    // The marker is drawn at a fixed y of 300. It is cleared when the player
                    // reaches markerColumn, and at once whenever markerColumn is positive, so that
                    // case shows for a single frame.
                    if (Game.markerTimer > 0 && Game.player.jumpTimer > Game.getThreshold(0)) {
                        Game.animations[50].drawFrame(Game.graphics, 0, markerBlink, x, 300, 0);
                        if (Game.player.column == Game.markerColumn || Game.markerColumn > 0) {
                            Game.markerTimer = 0;
                            Game.markerColumn = 0;
                        }
                    }
                    // glow image over the racer while blinking with a centred lean
                    if (blinkTimer == 100 && burstTimer <= 0 && animTimer <= 0 && !Game.player.supports) {
                        if (leanFrame == 4 && flashCount <= 3) {
                            // The clip is narrowed for the glow image and then set back to the
                            // full screen so later draws are not cut off.
                            Game.graphics.setClip(glowClipX, glowClipY, glowClipW, glowClipH);
                            Game.graphics.drawRegion(Game.glowImage.image, 0, 0, Game.glowImage.image.getWidth(),
                                    Game.glowImage.image.getHeight(), 0, glowX, glowY, 0);
                            Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                        }
                    }
                    if (blinkTimer == 100 && burstTimer <= 0 && animTimer <= 0 && !Game.player.supports) {
                        if (leanFrame == 4 && glowPhase >= 2 && glowPhase <= 4) {
                            Game.setClipRect(Game.graphics, sparkClipX, sparkClipY, sparkClipW, sparkClipH, true);
                            Game.setClipRect(Game.graphics, 0, 0, Game.screenWidth, Game.screenHeight, true);
                        }
                    }
                    // Only sets the palette on the character animation named by characterData
                    // index 6; that animation is not drawn in this method.
                    if (collisionState == 0 && burstTimer <= 0 && animTimer <= 0) {
                        if (supports) {
                            Game.animations[Game.characterData[character][6]].setPalette(altitude);
                        } else {
                            Game.animations[Game.characterData[character][6]].setPalette(frame);
                        }
                    }
                }
                drawLayer(frontLayer, x, bodyY);
                // A negative effectFrame means no shared effect is active.
                if (effectFrame >= 0) {
                    drawClipped(effectAnim, effectFrame, x, bodyY, 0, effectElapsed, effectLength);
                }
                return;
            }
            case 1: {
                int x = screenX;
                int y = screenY;
                int scale = this.scale;
                int spriteId = Game.characterData[character][4];
                if (dead) {
                    drawCrashed(x, y);
                } else {
                    drawLayer(backLayer, screenX, screenY);
                    // Lean is rebuilt on each draw by testing thresholds from the strongest
                    // inward, which assumes steerLevel1 to steerLevel4 rise. The sign is then
                    // flipped: a steer at steerLevel2 gives 2, then -2, then leanFrame 2.
                    burstEnd = 0;
                    int steer = Game.steering[column];
                    if (steer <= -Screen.steerLevel4) {
                        burstEnd = -4;
                    } else if (steer <= -Screen.steerLevel3) {
                        burstEnd = -3;
                    } else if (steer <= -Screen.steerLevel2) {
                        burstEnd = -2;
                    } else if (steer <= -Screen.steerLevel1) {
                        burstEnd = -1;
                    } else if (steer >= Screen.steerLevel4) {
                        burstEnd = 4;
                    } else if (steer >= Screen.steerLevel3) {
                        burstEnd = 3;
                    } else if (steer >= Screen.steerLevel2) {
                        burstEnd = 2;
                    } else if (steer >= Screen.steerLevel1) {
                        burstEnd = 1;
                    }
                    burstEnd = -burstEnd;
                    leanFrame = 4 + burstEnd;
                    int anim = leanFrame;
                    if (!supports) {
                        Game.drawSprite(slotSprites[slot], scale, x, y, 0);
                    } else {
                        if (supports) {
                            Game.animations[spriteId].setPalette(altitude);
                        } else {
                            Game.animations[spriteId].setPalette(frame);
                        }
                        // The fixed-point scale is multiplied by 100 before conversion to the
                        // percentage drawScaled takes.
                        Game.animations[spriteId].drawScaled(Game.graphics, anim, x, y, 0, Game.fromFixed(scale * 100));
                        Game.endDraw(1);
                    }
                    if (Game.mode != 7) {
                        int spriteHeight = Game.animations[spriteId].getHeight(anim);
                        // The label shows when this rank is no more than two below the player's
                        // rank, or when the banks differ and the player's bank is nonzero.
                        if (rank - Game.player.rank >= -2 || bank != Game.player.bank && Game.player.bank != 0) {
                            // Puts the label 34 pixels above the top of the scaled sprite, with
                            // the height times scale taken out of fixed point.
                            int labelY = y - Game.fromFixed(spriteHeight * scale) - 34;
                            if (Game.mode == 3) {
                                int icon = 17;
                                if (Game.mode == 8) {
                                    icon = variant == 0 ? 17 : 16;
                                }
                                Game.drawIcon(icon, x - 12, labelY);
                            } else {
                                Game.drawNumber(8, rank, x - 8, labelY);
                            }
                        }
                    }
                    drawLayer(frontLayer, screenX, screenY);
                }
                // The arrow is drawn for dead opponents too, and never in replay mode.
                if (!Game.replayMode && (Game.mode == 3 || Game.mode == 1)) {
                    drawOffscreenArrow(x, y, scale);
                }
                return;
            }
            case 2: {
                int x = screenX;
                int y = screenY;
                int scale = this.scale;
                if (!dead && revealState != 1) {
                    int sprite = SpriteIds.projectile;
                    // A negative heading selects the left-facing projectile sprite.
                    if (heading < 0) {
                        sprite = SpriteIds.projectileLeft;
                    }
                    Game.drawSprite(sprite, scale, x, y, 0);
                    Game.endDraw(1);
                    return;
                }
                // The reveal step lasts one draw, after which the projectile always draws as
                // crashed.
                if (revealState == 1) {
                    revealState = 2;
                }
                drawCrashed(x, y);
                return;
            }
            case 3: {
                int x = screenX;
                int y = screenY;
                int scale = this.scale;
                if (dead) {
                    drawCrashed(x, y);
                    return;
                }
                Game.drawSprite(SpriteIds.trapBase, scale, x, y, 0);
                Game.drawSprite(SpriteIds.trapTop, scale, x, y, 0);
                // Cycles 0 to 5 and stays at 0 while gameState is 30.
                int blink = Game.frameCount % 6;
                if (Game.gameState == 30) {
                    blink = 0;
                }
                Game.animations[5].drawFrame(Game.graphics, 14, blink, x, y, 0);
                if (!Game.replayMode) {
                    drawOffscreenArrow(x, y, scale);
                }
                return;
            }
            case 4: {
                int x = screenX;
                int y = screenY;
                int scale = this.scale;
                if (phase == 0) {
                    Game.drawSprite(SpriteIds.pickup, scale, x, y, 0);
                    Game.endDraw(1);
                    // The icon sits 34 pixels above the pickup, using the height of frame 0 of
                    // animation 33 as the sprite height.
                    Game.drawIcon(18, x - 12, y - Game.fromFixed(Game.animations[33].getHeight(0) * scale) - 34);
                    return;
                }
                // Phase 2 plays the pickup animation only while crashTimer runs and effectLevel is
                // positive, with flags 0 when energy remains and 1 when it does not.
                if (phase == 2 && crashTimer > 0 && effectLevel > 0) {
                    drawClipped(Game.animations[1], 13, x, y, energy > 0 ? 0 : 1, Timing.pickupDuration - crashTimer,
                            Timing.pickupDuration);
                }
                return;
            }
            case 6:
                Game.log("cEntity.draw: **** WARNING: Drawing starting anim");
                return;
            default:
                Game.log("cEntity.draw: **** WARNING: Drawing unsupported entity type:" + state);
                return;
        }
    }

    // Draws the frame matching elapsed/total; returns true once the last frame is reached.
    private static boolean drawClipped(Animation animation, int anim, int x, int y, int flags, int elapsed, int total) {
        // With 8 frames, elapsed 20 and total 30 give index 160/30 = 5. Elapsed at or past total
        // is clamped to frame 7 and reports true, and total must not be zero. Callers here ignore
        // the result.
        boolean finished = false;
        int frames = animation.frameCount(anim);
        int frameIndex = elapsed * frames / total;
        if (frameIndex > frames - 1) {
            frameIndex = frames - 1;
            finished = true;
        }
        animation.drawFrame(Game.graphics, anim, frameIndex, x, y, flags);
        return finished;
    }

    private final void drawHighlight(int x, int y) {
        if (Game.gameState == 30 || Game.gameState == 32 && Game.prevGameState == 30) {
            int markerFrame = 3;
            if (Game.player.dead) {
                if (energy > 0) {
                    markerFrame = 5;
                } else {
                    markerFrame = 4;
                }
            }
            Game.animations[65].draw(Game.graphics, markerFrame, x, y, 0);
        }
    }

    private final void drawParticles(int x, int y) {
        // Five particle slots are shared by every instance and skipped once their cooldown reaches
        // zero.
        for (int i = 0; i < 5; i++) {
            if (cooldowns[i] > 0) {
                int elapsed = lastCooldowns[i] - cooldowns[i];
                // Progress in fixed point with 12 fraction bits: a start of 20 with 15 remaining
                // gives 5*4096/20 = 1024, a quarter of the way.
                int progress = (elapsed << 12) / lastCooldowns[i];
                int arc = Timing.particleArc;
                int peak = Timing.particleHeight;
                // The product is zero at progress 0 and at progress equal to arc, giving a
                // parabolic rise between the two.
                int curve = Game.mul(progress, progress - arc);
                int projected = Game.div(curve, Game.focalLength);
                int rise = Game.fromFixed(-Game.mul(projected, peak));
                // The horizontal drift is the rise scaled by the ratio of the ground and camera
                // perspective factors.
                int offsetX = rise * Game.perspective(Game.groundLevel - Game.cameraHeight)
                        / Game.perspective(Game.cameraHeight);
                Game.animations[5].draw(Game.graphics, 0, animMap[i] + x + offsetX, cooldownOffsets[i] + y + rise, 0);
                Game.endDraw(1);
            }
        }
    }

    private void drawCrashed(int x, int y) {
        int anim = -1;
        int overlay = -1;
        boolean visible;
        // Three bands of crashTimer: above crashFarTime, between crashMidTime and crashFarTime,
        // and below crashMidTime. State 2 is never visible in the outer bands, and the middle band
        // is always drawn the invisible way.
        if (crashTimer > Timing.crashFarTime) {
            visible = true;
            if (state == 0) {
                anim = 0;
                overlay = 0;
            } else if (state == 1) {
                anim = 0;
            } else if (state == 3) {
                anim = 2;
            } else if (state == 2) {
                visible = false;
            }
        } else if (crashTimer > Timing.crashMidTime) {
            if (state == 0) {
                anim = 27;
                overlay = 13;
            } else if (state == 1) {
                anim = 27;
            } else if (state == 3) {
                anim = 27;
            }
            visible = false;
        } else {
            visible = true;
            if (state == 0) {
                anim = 9;
                overlay = 13;
            } else if (state == 1) {
                anim = 9;
            } else if (state == 3) {
                anim = 9;
            } else if (state == 2) {
                visible = false;
            }
        }
        // Records the chosen animation, which stays -1 for a state no band matches.
        crashFrame = anim;
        // flip selects flag 0, and its absence flag 1.
        int flags = flip ? 0 : 1;
        if (fRacerShadowAnims != null && frame >= 0) {
            fRacerShadowAnims.setPalette(frame);
        }
        if (visible) {
            if (state == 0) {
                fRacerShadowAnims.draw(Game.graphics, anim, x, y, flags);
                int length = fRacerShadowAnims.sequenceLength(anim);
                // Bit 0 of the last frame's flags is merged with the base flags; a racer on frame
                // 9 with no energy left gets flags 0.
                int overlayFlags = fRacerShadowAnims.getFrameFlags(anim, length - 1) & 1 | flags;
                if (anim == 9 && energy <= 0) {
                    overlayFlags = 0;
                }
                int blink = Game.frameCount & 1;
                if (jumpTimer == 0) {
                    blink = 0;
                }
                overlayAnim.setPalette(armor);
                overlayAnim.drawFrame(Game.graphics, overlay, blink, x, y, overlayFlags);
            }
            if (state == 1) {
                Game.drawSprite(SpriteIds.debris, scale, x, y, 0);
                Game.endDraw(1);
                return;
            }
            if (state == 3) {
                Game.drawSprite(SpriteIds.debris, scale, x, y, 0);
                Game.endDraw(1);
                return;
            }
            if (state == 2) {
                Game.drawSprite(SpriteIds.debris, scale, x, y, 0);
                Game.endDraw(1);
                return;
            }
        } else {
            if (state == 0) {
                // The middle band draws state 0 from effectAnim frame 27 in place of the shadow
                // animation.
                effectAnim.draw(Game.graphics, anim, x, y, flags);
                return;
            }
            if (state == 1 || state == 2) {
                Game.drawSprite(SpriteIds.debris, scale, x, y, 0);
                Game.endDraw(1);
                return;
            }
            if (state == 3) {
                Game.drawSprite(SpriteIds.debris, scale, x, y, 0);
                Game.endDraw(1);
            }
        }
    }

    private void drawOffscreenArrow(int x, int y, int scale) {
        // Only opponents (1) and traps (3) get an arrow, each in its own colour.
        if (state != 3 && state != 1) {
            return;
        }
        int distance = distanceTo(Game.player);
        if (state == 1) {
            Game.graphics.setColor(16711680);
        } else if (state == 3) {
            Game.graphics.setColor(255);
        }
        if (!Game.splitScreen && Game.gameState != 30) {
            // Between -300 and 1000 exclusive, an edge triangle is drawn only once x is off
            // screen. Past -300 a triangle points at x on arrowBaseY, and 1000 or more draws
            // nothing.
            if (distance > -300) {
                if (distance < 1000) {
                    // The right-edge triangle spans x 628 to 640, vertically centred on
                    // Hud.centerY.
                    if (x >= Screen.width) {
                        Game.fillTriangle(628, Hud.centerY + 6, 628, Hud.centerY - 6, 640, Hud.centerY);
                        return;
                    }
                    if (x <= 0) {
                        Game.fillTriangle(12, Hud.centerY + 6, 12, Hud.centerY - 6, 0, Hud.centerY);
                    }
                }
                return;
            }
            // Past twice the focal length, x is divided by scale with 13 fraction bits.
            if (scale > Game.focalLength << 1) {
                x = (x << 13) / scale;
            }
            Game.fillTriangle(x, Screen.arrowBaseY, x + 6, Screen.arrowBaseY - 6, x - 6, Screen.arrowBaseY - 6);
        }
    }

    private final void drawBeam(int x, int y) {
        // Depth comes from negated tilt and feeds both perspective factors.
        int depth = -tilt;
        int dx = x - screenX;
        // The slant is 50 times the perspective ratio plus half the horizontal offset from
        // screenX, so dx = 20 adds 10.
        int slant = 50 * Game.perspective(Game.groundLevel - depth) / Game.perspective(depth) + (dx >> 1);
        int top = y;
        int color = beamColors[2][0];
        Game.graphics.setColor(color);
        // Eight fill lines from x-4 to x+3 fall 70 pixels, each shifted by the slant.
        for (int i = -4; i < 4; i++) {
            Game.drawLine(Game.graphics, x + i, top, x + i + slant, y + 70, true);
        }
        int edgeColor = beamColors[2][1];
        Game.graphics.setColor(edgeColor);
        int bottom = y + 70;
        int leftEnd = x - 4 + slant;
        // The two edge lines sit at x-4 and x+4 in the second colour and are drawn after the fill
        // so they stay on top.
        Game.drawLine(Game.graphics, x - 4, top, leftEnd, bottom, true);
        Game.drawLine(Game.graphics, x + 4, y, x + 4 + slant, bottom, true);
    }
}
