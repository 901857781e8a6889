/**
 * Draws one race entity per frame, with the branch chosen by kind. Kind 0 draws the lead car: its
 * tilt and steering-dependent body frames, palettes, alpha blending, the hurt, brake and crash
 * bodies, overlays and an aim-line hit test. Kinds 1 and 3 draw opponent cars scaled by
 * bonusLevel, with a shadow and a marker or off-screen arrow. Kind 2 draws a scaled body, and kind
 * 4 draws a pickup icon or a hit animation. Screen x comes from baseY, y from trackOffset, and
 * scale from bonusLevel, where 4096 means 100 percent. Static fields such as moveDir, bonusLeft,
 * flashTimer, overlayFrame and the clip rectangles are shared by every instance, and draw() calls
 * on drawFrameScaled, drawIndicator, drawBody and drawAim.
 */
final class AiCar {

    int lane3;
    Shape frame;
    static Shape defaultImage;
    /**
     * Per-frame point table with 12 rows, indexed in draw() by frameNum. In a row, indices 50..57
     * are four outline corners stored as x,y pairs and 58..59 are the aim origin; -999 marks a
     * point that is absent.
     */
    private short[][] loadTableA = new short[12][];
    int kind;
    boolean active;
    int state;
    int gridY;
    boolean alive;
    int damage;
    int[] routeX;
    int[] routeY;
    int frameNormal;
    int frameFlipped;
    int cooldown;
    int controlMode;
    int speed;
    int accel;
    int bodyHeight;
    private int steerTarget;
    int targetSpeed;
    int distance;
    private int lateralDrift;
    private int timer;
    private int lapCount;
    private int position;
    int fireMode;
    private long lastTime;
    int lane;
    private int checkpoint;
    int xPos;
    int offsetX;
    int crouchState;
    int bodyIndex;
    int baseY;
    int trackOffset;
    private int bumpTimer;
    private int bonusLevel;
    private int alpha;
    private int penalty;
    int boostTimer;
    boolean boosting;
    private boolean flipped;
    int score;
    int points = 0;
    private int delay;
    int animFrame;
    private int lastBodyFrame;
    int lane2;
    private static int armorTimer;
    private static int moveDir;
    private static int bonusLeft;
    static int raceMode;
    static int flashTimer;
    /**
     * A negative value means no overlay animation is drawn at the end of the kind 0 branch.
     */
    private static int overlayFrame = -1;
    static int messageText;
    private static int overlayLimit;
    int groundContact;
    private int variant;
    static Shape bodySprites = null;
    static Shape eventSource = null;
    static Shape iconSprites = null;
    static boolean cameraLock;
    private static int[][] keyMasks = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    int anchorFrame;
    int animStep;
    private static boolean debugView = false;
    public int mode = 0;
    public int brakeTimer = 0;
    public int hurtTimer = 0;
    private int frameColor = 0;
    int animState = 0;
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
    private int drawPhase = 0;
    /**
     * Reused x,y pairs passed to Game.intersect: B is the edge's second end, C the aim origin and
     * D the aim tip, and E receives the hit point.
     */
    private int[] pathBuffer = new int[2];
    private int[] pathBufferB = new int[2];
    private int[] pathBufferC = new int[2];
    private int[] pathBufferD = new int[2];
    private int[] pathBufferE = new int[2];
    private static int fxCounter = 0;
    /**
     * Five effect slots used by drawEffects: bonusArr holds the time remaining, bonusArr2 the
     * total time, and bonusArr3/bonusArr4 the x/y offsets from the car.
     */
    private static int[] bonusArr = new int[5];
    private static int[] bonusArr2 = new int[5];
    private static int[] bonusArr3 = new int[5];
    private static int[] bonusArr4 = new int[5];

    /**
     * Renders this entity at its current screen position; each branch returns on its own, and an
     * unknown kind only writes a warning to the log.
     */
    final void draw() {
        switch (kind) {
            case 0: {
                // baseY serves as the screen x and trackOffset as the screen y in every branch.
                int drawX = baseY;
                int baseDrawY = trackOffset;

                if (flashTimer > 0) {
                    // Progress is introTime - flashTimer, so flashTimer equal to introTime shows
                    // the first frame and smaller values show later ones.
                    drawFrameScaled(Game.shapes[0], 0, drawX, baseDrawY, 0, Tuning.introTime - flashTimer, Tuning.introTime);
                }

                // The shared bonusLeft shifts every car body vertically by the same amount.
                int drawY = baseDrawY + bonusLeft;

                int tilt = lane2;
                // Tilt runs from -4 to 4, so frameNum runs from 0 to 8, with 4 as the upright
                // frame.
                int frameNum = tilt + 4;

                // a tilt against the current steering direction is straightened out
                if ((lane2 == 1 && moveDir == -1) || (lane2 == -1 && moveDir == 1)) {
                    lane2 = 0;
                    frameNum = 4;
                    tilt = 0;
                }

                int bodyFrame = tilt + 4;

                // The absolute gap between this car's drift and the camera's drift.
                int driftDelta = lateralDrift - Game.cameraDrift;
                if (driftDelta < 0)
                    driftDelta = -driftDelta;

                // Only at full drift and with fireMode set can a held key replace the body frame.
                // Left with fireMode -1 gives 9 and right with fireMode 1 gives 11; the opposite
                // key gives 12 or 10.
                if (fireMode != 0 && driftDelta == Layout.maxDrift) {
                    if (Game.isKeyDown(Game.keyLeft) && fireMode == -1)
                        bodyFrame = 9;
                    else if (Game.isKeyDown(Game.keyRight) && fireMode == 1)
                        bodyFrame = 11;
                    else if (Game.isKeyDown(Game.keyLeft) && fireMode == 1)
                        bodyFrame = 12;
                    else if (Game.isKeyDown(Game.keyRight) && fireMode == -1)
                        bodyFrame = 10;
                }

                drawFrames(animStep, drawX, drawY);

                // The icon shows in state 29 and in state 31 reached from 29. It uses frame 0
                // normally, or frame 2 or 1 by the sign of xPos while the player boosts.
                if (Game.state == 29 || (Game.state == 31 && Game.previousState == 29)) {
                    int iconFrame = 0;
                    if (Game.player.boosting) {
                        if (xPos > 0) {
                            iconFrame = 2;
                        } else {
                            iconFrame = 1;
                        }
                    }
                    Game.shapes[65].drawAnim(Engine.graphics, iconFrame, drawX, drawY, 0);
                }

                if (boosting) {
                    // Chooses the crash frame by boostTimer band: above crashHigh gives 0 (2 for
                    // kind 3), above crashLow gives 27, otherwise 9; kind 2 gets -1.
                    lastBodyFrame = kind == 2 ? -1 : boostTimer > Tuning.crashHigh ? (kind == 3 ? 2 : 0) : (boostTimer > Tuning.crashLow ? 27 : 9);
                    if (Game.state == 29 || (Game.state == 31 && Game.previousState == 29)) {
                        iconSprites.drawAnim(Engine.graphics, lastBodyFrame, drawX, bumpTimer, flipped ? 0 : 1);
                    }
                    drawIndicator(drawX, drawY);
                    drawBody(drawX, drawY + bonusLeft);
                    // Plays only during the first third of boostTime. With boostTime 90,
                    // boostTimer 75 gives progress 15 of 30, which is the middle frame.
                    if (boostTimer > Tuning.boostTime - Tuning.boostTime / 3) {
                        drawFrameScaled(Game.shapes[1], 6, drawX, drawY, 0, Tuning.boostTime - boostTimer, Tuning.boostTime / 3);
                    }
                } else {
                    // The shadow frame is offset by 74 from the tilt frame and is skipped when
                    // setting 3 is on or the car is crouching.
                    if (Game.settings[3] == 0 && crouchState == 0) {
                        Game.shapes[5].drawAnim(Engine.graphics, frameNum + 74, drawX, drawY, 0);
                    }
                    drawIndicator(drawX, drawY);

                    // This changes the stored bumpTimer, the shadow's y, on every call, so the
                    // offset accumulates across frames.
                    bumpTimer += bonusLeft;

                    iconSprites.drawAnim(Engine.graphics, frameNum, drawX, bumpTimer, 0);

                    // Alternates 0 and 1 with the parity of the tick, and stays at 0 when the car
                    // is stopped or paused.
                    int gustFrame = Game.tick & 1;
                    if (speed == 0 || Game.paused) {
                        gustFrame = 0;
                    }
                    // alive selects frameFlipped for both sprites; otherwise the frame uses
                    // frameNormal and the body uses cooldown.
                    if (alive) {
                        frame.setPalette(frameFlipped);
                        bodySprites.setPalette(frameFlipped);
                    } else {
                        frame.setPalette(frameNormal);
                        bodySprites.setPalette(cooldown);
                    }
                    // Translucent drawing is taken only when alpha is supported, alpha is not 100,
                    // and neither the brake nor the hurt timer is running; alpha is passed as the
                    // draw scale argument.
                    if (Game.alphaSupported && (alpha != 100) && (brakeTimer <= 0) && (hurtTimer <= 0)) {
                        frame.drawScaledAnim(Engine.graphics, frameNum, drawX, drawY, 0, alpha);
                        bodySprites.drawScaledFrame(
                                Engine.graphics,
                                bodyFrame,
                                gustFrame,
                                drawX,
                                drawY,
                                alpha);
                    } else {
                        if (alive) {
                            defaultImage.setPalette(frameFlipped);
                        } else {
                            defaultImage.setPalette(frameNormal);
                        }
                        // Braking draws the frame alone, without the body sprite.
                        if (brakeTimer > 0) {
                            frame.drawAnim(Engine.graphics, frameNum, drawX, drawY, 0);
                        } else if (hurtTimer > 0) {
                            // The hurt pose follows mode: ±2 uses frameColor and ±1 uses frame 14,
                            // with the sign choosing the flip (negative gives 0 and positive gives
                            // 1).
                            switch (mode) {
                                case -2:
                                    defaultImage.drawAnim(Engine.graphics, frameColor, drawX, drawY, 0);
                                    break;
                                case -1:
                                    defaultImage.drawAnim(Engine.graphics, 14, drawX, drawY, 0);
                                    break;
                                case 1:
                                    defaultImage.drawAnim(Engine.graphics, 14, drawX, drawY, 1);
                                    break;
                                case 2:
                                    defaultImage.drawAnim(Engine.graphics, frameColor, drawX, drawY, 1);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            frame.drawAnim(Engine.graphics, frameNum, drawX, drawY, 0);
                            bodySprites.drawFrame(Engine.graphics, bodyFrame, gustFrame, drawX, drawY, 0);
                        }
                        // Cycles 0,1,2 over six ticks: ticks 0-1 give 0, ticks 2-3 give 1 and
                        // ticks 4-5 give 2.
                        int splashFrame = (Game.tick % 6) / 2;
                        if (speed == 0 || Game.paused) {
                            splashFrame = 0;
                        }
                        // The splash is drawn at a fixed y of 300. Its timer and lane are cleared
                        // when the player is in the splash lane or splashLane is positive, which
                        // ends it after this frame.
                        if ((Game.splashTimer > 0) && (Game.player.speed > 0)) {
                            Game.shapes[67].drawFrame(Engine.graphics, 0, splashFrame, drawX, 300, 0);
                            if ((Game.player.lane == Game.splashLane) || (Game.splashLane > 0)) {
                                Game.splashTimer = 0;
                                Game.splashLane = 0;
                            }
                        }
                    }
                    if ((alpha == 100) && (brakeTimer <= 0) && (hurtTimer <= 0) && !Game.player.alive && animFrame == 4 && armorTimer <= 3) {
                        // Clips to the warning rectangle, then restores the full-screen clip so
                        // later drawing is not cut off.
                        Engine.graphics.setClip(clipX1, clipY1, clipW, clipH);
                        Engine.graphics.drawRegion(Game.warningSprite.image, 0, 0, Game.warningSprite.image.getWidth(), Game.warningSprite.image.getHeight(), 0, iconOffsetX, iconOffsetY, 0);
                        Engine.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    }
                    if ((alpha == 100) && (brakeTimer <= 0) && (hurtTimer <= 0) && !Game.player.alive && animFrame == 4 && animState >= 2 && animState <= 4) {
                        Engine.graphics.setClip(clipX2, clipY2, clipW2, clipH2);
                        Engine.graphics.drawRegion(Game.flashSprite.image, 0, 0, Game.flashSprite.image.getWidth(), Game.flashSprite.image.getHeight(), 0, flashX, flashY, 0);
                        Engine.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                    }
                    // In control mode 0 an extra overlay shape from column 6 of carTable is drawn
                    // with the same frame, palette rule and alpha rule as the car.
                    if ((controlMode == 0) && (brakeTimer <= 0) && (hurtTimer <= 0)) {
                        if (alive) {
                            Game.shapes[(Game.carTable[lane3][6])].setPalette(frameFlipped);
                        } else {
                            Game.shapes[(Game.carTable[lane3][6])].setPalette(frameNormal);
                        }
                        if (Game.alphaSupported && (alpha != 100)) {
                            Game.shapes[(Game.carTable[lane3][6])].drawScaledAnim(Engine.graphics, frameNum, drawX, drawY, 0, alpha);
                        } else {
                            Game.shapes[(Game.carTable[lane3][6])].drawAnim(Engine.graphics, frameNum, drawX, drawY, 0);
                        }
                    }
                }
                drawFrames(anchorFrame, drawX, drawY);
                if (animState == 0) {
                    // The aim line is drawn only with setting 3 on, aiming enabled, the player's
                    // segment unflagged, no crash in progress, and all five points of the row
                    // present.
                    boolean bool1 = ((Game.settings[3] == 1));
                    if (bool1
                            && Game.aimEnabled
                            && !Game.segmentFlags[Game.player.lane]
                            && !boosting
                            && (Game.player.loadTableA[frameNum][50] != -999)
                            && (Game.player.loadTableA[frameNum][52] != -999)
                            && (Game.player.loadTableA[frameNum][54] != -999)
                            && (Game.player.loadTableA[frameNum][56] != -999)
                            && (Game.player.loadTableA[frameNum][58] != -999)
                    ) {
                        // The aim origin comes from entries 58 and 59 of the player's table row.
                        int x = drawX + scaleByPercent(Game.player.loadTableA[frameNum][58]);
                        int y = drawY + scaleByPercent(Game.player.loadTableA[frameNum][59]);
                        pathBufferC[0] = x;
                        pathBufferC[1] = y;
                        // test each edge of the four-point outline against the aim line
                        for (int k = 25; k < 29; k++) {
                            // k runs from 25 to 28, so k<<1 reads the x of entries 50, 52, 54 and
                            // 56, and the next entry reads the matching y.
                            int x1 = drawX + scaleByPercent(Game.player.loadTableA[frameNum][k << 1]);
                            int y1 = drawY + scaleByPercent(Game.player.loadTableA[frameNum][(k << 1) + 1]);
                            pathBuffer[0] = x1;
                            pathBuffer[1] = y1;

                            int m = k + 1;
                            // Wraps the last corner back to the first so that the fourth edge
                            // closes the outline.
                            if (m == 29) {
                                m = 25;
                            }
                            int x2 = drawX + scaleByPercent(Game.player.loadTableA[frameNum][m << 1]);
                            int y2 = drawY + scaleByPercent(Game.player.loadTableA[frameNum][(m << 1) + 1]);
                            pathBufferB[0] = x2;
                            pathBufferB[1] = y2;
                            // Combines heading, curve times offset, and twice the camera angle,
                            // converts the sum from 2048 units to degrees with *360>>11, and adds
                            // the rounded turnAngle>>12 and 180. For example, heading 512 with the
                            // other terms zero gives 90 + 180 = 270.
                            int angle = (((Game.heading + (Game.curves[Game.player.lane] * Game.player.offsetX >> 10) - (Game.cameraAngle << 1)) * 360 >> 11) + (Game.turnAngle + 2048 >> 12) + 180) % 360;
                            // Java's % can return a negative result, so the angle is lifted back
                            // into 0..359.
                            while (angle < 0) {
                                angle += 360;
                            }
                            // Rescales degrees to the Engine's angle-step count.
                            int step = angle * Engine.angleSteps / 360;
                            int radius = 50 << 12;
                            // The radius is 50<<12, and the product is shifted right by 12 twice
                            // with rounding, so the offset is 50 times the sine value divided by
                            // 4096. aimY uses sin(quarterTurn - step), the cosine.
                            int aimX = (int) ((long) radius * Engine.sin(step) + 2048 >> 12) + 2048 >> 12;
                            int aimY = (int) ((long) radius * Engine.sin(Engine.quarterTurn - step) + 2048 >> 12) + 2048 >> 12;
                            pathBufferD[0] = x + aimX;
                            pathBufferD[1] = y + aimY;
                            // Preset to -1 before the test; on a hit, Game.intersect's point is
                            // where effect 39 spawns.
                            pathBufferE[0] = -1;
                            pathBufferE[1] = -1;
                            if (Game.intersect(pathBuffer, pathBufferB, pathBufferC, pathBufferD, pathBufferE)) {
                                Game.spawnEffect(39, 2, pathBufferE[0], pathBufferE[1]);
                            }
                        }
                    }
                }

                if (overlayFrame >= 0) {
                    // The overlay's progress is messageText out of overlayLimit.
                    drawFrameScaled(eventSource, overlayFrame, drawX, drawY, 0, messageText, overlayLimit);
                }
                return;
            }
            case 1: {
                int drawX = baseY;
                int drawY = trackOffset;
                int scale = this.bonusLevel;
                // Column 4 of carTable selects this car's body shape.
                int bodyShape = Game.carTable[lane3][4];
                if (boosting) {
                    drawBody(drawX, drawY);
                } else {
                    drawFrames(animStep, baseY, trackOffset);
                    lane2 = 0;
                    // Buckets the track curve into a tilt from -4 to 4, then negates it. A curve
                    // at or below -curveStep4 gives -4, negated to 4, so animFrame is 8.
                    int curve = Game.curves[lane];
                    if (curve <= -Layout.curveStep4) {
                        lane2 = -4;
                    } else if (curve <= -Layout.curveStep3) {
                        lane2 = -3;
                    } else if (curve <= -Layout.curveStep2) {
                        lane2 = -2;
                    } else if (curve <= -Layout.curveStep1) {
                        lane2 = -1;
                    } else if (curve >= Layout.curveStep4) {
                        lane2 = 4;
                    } else if (curve >= Layout.curveStep3) {
                        lane2 = 3;
                    } else if (curve >= Layout.curveStep2) {
                        lane2 = 2;
                    } else if (curve >= Layout.curveStep1) {
                        lane2 = 1;
                    }
                    lane2 = -lane2;
                    animFrame = 4 + lane2;

                    int carFrame = animFrame;
                    // scale*100+2048>>12 turns the 4096-based scale into a rounded percent, so
                    // 4096 gives 100 and 2048 gives 50. The shadow is drawn at bumpTimer.
                    Game.shapes[4].drawScaledAnim(Engine.graphics, 4 + lane2, drawX, bumpTimer, 0, scale * 100 + 2048 >> 12);
                    if (alive) {
                        Game.shapes[bodyShape].setPalette(frameFlipped);
                    } else {
                        Game.shapes[bodyShape].setPalette(frameNormal);
                    }

                    Game.shapes[bodyShape].drawScaledAnim(Engine.graphics, carFrame, drawX, drawY, 0, scale * 100 + 2048 >> 12);
                    if (Game.gameMode != 7) {
                        int frameHeight = Game.shapes[bodyShape].getAnimHeight(carFrame);
                        // The marker shows when this car's groundContact is at least the player's
                        // minus 2, or when the body indices differ and the player's index is
                        // non-zero.
                        if ((groundContact - Game.player.groundContact >= -2) || ((bodyIndex != Game.player.bodyIndex) && (Game.player.bodyIndex != 0))) {
                            int idx = groundContact;
                            // Scales the frame height by the same factor as the sprite, so the
                            // marker sits 23 pixels above the scaled top.
                            int scaledOffset = (frameHeight * scale + 2048) >> 12;
                            int markerY = drawY - scaledOffset - 23;
                            // Modes 3 and 8 draw an icon (mode 8 uses 17 for gridY 0, otherwise
                            // 16); other modes draw the groundContact value as a number.
                            if (Game.gameMode == 3 || Game.gameMode == 8) {
                                int markerX = drawX - 8;
                                int iconIdx = 17;
                                if (Game.gameMode == 8) {
                                    iconIdx = (gridY == 0) ? 17 : 16;
                                }
                                Game.drawIcon(iconIdx, markerX, markerY);
                            } else {
                                Game.drawNumber(idx, drawX - 5, markerY);
                            }
                        }
                    }
                    drawFrames(anchorFrame, baseY, trackOffset);
                }
                if (!Game.hideMarkers && (Game.gameMode == 3 || Game.gameMode == 1)) {
                    drawAim(drawX, drawY, scale);
                }
                return;
            }
            case 2: {
                int drawX = baseY;
                int drawY = trackOffset;
                int scale = bonusLevel;
                // drawPhase 1 is moved to 2 after one body draw, so later calls take the plain
                // frame path unless the car is crashing.
                if (boosting || drawPhase == 1) {
                    if (drawPhase == 1) {
                        drawPhase = 2;
                    }
                    drawBody(drawX, drawY);
                    return;
                } else {
                    int bodyFrame = 4;
                    // A negative targetSpeed selects frame 11 in place of the upright frame 4.
                    if (targetSpeed < 0) {
                        bodyFrame = 11;
                    }
                    frame.setPalette(frameNormal);
                    frame.drawScaledAnim(Engine.graphics, bodyFrame, drawX, drawY, 0, scale * 100 + 2048 >> 12);
                    return;
                }
            }
            case 3: {
                int drawX = baseY;
                int drawY = trackOffset;
                int scale = bonusLevel;
                if (boosting) {
                    drawBody(drawX, drawY);
                    return;
                } else {
                    int turn_dash_body_offset;
                    int turn_dash_back_offset;
                    // Below nearScale the car faces straight, with body and shadow frames both 4.
                    if (scale < Tuning.nearScale) {
                        turn_dash_body_offset = 4;
                        turn_dash_back_offset = 4;
                    } else {
                        // The segment index relative to the first start segment, wrapped by
                        // segmentCount. For example, lane 2, start 5 and count 20 give -3, which
                        // wraps to 17.
                        int iclane = lane - Game.startSegments[0];
                        if (iclane < 0) {
                            iclane = iclane + Game.segmentCount;
                        }
                        int iclane_lat_delta = Game.segmentOffsets[iclane] - Game.playerOffset;
                        int x_delta_aicar_player = xPos - Game.player.xPos;
                        // In-lane and close in x (600 + 20 per segment) keeps the car straight,
                        // while farther away gives 6/8. Outside the lane threshold it gives 2/0,
                        // or 6/8 when the lateral delta is negative.
                        if (Math.abs(iclane_lat_delta) < Tuning.laneThreshold) {
                            if (Math.abs(x_delta_aicar_player) < 600 + iclane * 20) {
                                turn_dash_body_offset = 4;
                                turn_dash_back_offset = 4;
                            } else {
                                turn_dash_body_offset = 6;
                                turn_dash_back_offset = 8;
                            }
                        } else {
                            turn_dash_body_offset = 2;
                            turn_dash_back_offset = 0;
                            if (iclane_lat_delta < 0) {
                                turn_dash_body_offset = 6;
                                turn_dash_back_offset = 8;
                            }
                        }
                    }
                    // State 1 overrides the choice and picks the side only from the sign of the x
                    // gap to the player.
                    if (state == 1) {
                        turn_dash_body_offset = 2;
                        turn_dash_back_offset = 0;
                        if (xPos - Game.player.xPos < 0) {
                            turn_dash_body_offset = 6;
                            turn_dash_back_offset = 8;
                        }
                    }
                    Game.shapes[4].drawScaledAnim(Engine.graphics, turn_dash_back_offset, drawX, bumpTimer, 0, scale * 100 + 2048 >> 12);
                    // A fixed palette 5 is used for this body, unlike the other kinds.
                    Game.shapes[17].setPalette(5);

                    Game.shapes[17].drawScaledAnim(Engine.graphics, turn_dash_body_offset, drawX, drawY, 0, scale * 100 + 2048 >> 12);
                    Game.shapes[30].drawScaledAnim(Engine.graphics, turn_dash_body_offset, drawX, drawY, 0, scale * 100 + 2048 >> 12);
                    // Spark frames cycle 0..5 and hold at 0 in state 29.
                    int sparkFrame = Game.tick % 6;
                    if (Game.state == 29) {
                        sparkFrame = 0;
                    }
                    Game.shapes[5].drawScaledFrame(Engine.graphics, turn_dash_body_offset + 10, sparkFrame, drawX, drawY, scale * 100 + 2048 >> 12);

                    if (!Game.hideMarkers) {
                        drawAim(drawX, drawY, scale);
                    }
                    return;
                }
            }
            case 4: {
                int drawX = baseY;
                int drawY = trackOffset;
                int scale = bonusLevel;
                if (state == 0) {
                    // The icon is drawn at 1.25 times the entity scale, so scale 4096 gives
                    // (1024+4096)*100+2048>>12 = 125.
                    int iconScale = 100 * ((scale >> 2) + scale) + 2048 >> 12;
                    Game.shapes[31].drawScaledAnim(Engine.graphics, 0, drawX, drawY, 0, iconScale);

                    int iconHeight = Game.shapes[31].getAnimHeight(0);
                    int iconOffsetY = (iconHeight * scale + 2048) >> 12;
                    int iconYPos = drawY - iconOffsetY - 23;
                    Game.drawIcon(18, drawX - 8, iconYPos);
                } else if ((state == 2) && (boostTimer > 0) && (fxCounter > 0)) {
                    int hitFrameIdx = xPos > 0 ? 0 : 1;
                    drawFrameScaled(Game.shapes[1], 13, drawX, drawY, hitFrameIdx, Tuning.hitTime - boostTimer, Tuning.hitTime);
                }
                return;
            }
            case 6:
                Engine.log("cEntity.draw: **** WARNING: Drawing starting anim");
                return;
            default:
                Engine.log(new StringBuffer().append("cEntity.draw: **** WARNING: Drawing unsupported entity type:").
                        append(kind).toString());
                return;
        }
    }

    /**
     * Draws the frame of the animation that matches progress out of total;
     * returns true once progress has passed the last frame.
     */
    private static boolean drawFrameScaled(Shape shape, int animId, int x, int y, int rotation, int progress, int total) {
        // For example, progress 5 of total 10 over 4 frames gives frame 2, and progress 10 gives
        // 4, which is clamped to 3 and flagged finished. total must not be zero.
        boolean finished = false;
        int frameCount = shape.getLength(animId);
        int frameIdx;
        if ((frameIdx = progress * frameCount / total) > frameCount - 1) {
            frameIdx = frameCount - 1;
            finished = true;
        }
        shape.drawFrame(Engine.graphics, animId, frameIdx, x, y, rotation);
        return finished;
    }

    /**
     * Uses the same state condition and boost/xPos rule as the icon in draw(), but with frames 3
     * to 5 instead of 0 to 2.
     */
    private final void drawIndicator(int drawX, int drawY) {
        if (Game.state == 29 || (Game.state == 31 && Game.previousState == 29)) {
            int icon_dry_offset = 3;
            if (Game.player.boosting) {
                if (xPos > 0) {
                    icon_dry_offset = 5;
                } else {
                    icon_dry_offset = 4;
                }
            }
            Game.shapes[65].drawAnim(Engine.graphics, icon_dry_offset, drawX, drawY, 0);
        }
    }

    private final void drawEffects(int drawX, int drawY) {
        for (int idx = 0; idx < 5; idx++) {
            if (bonusArr[idx] > 0) {
                // Subtraction binds before the shift, so this is the elapsed fraction scaled by
                // 4096. For example, total 20 with 5 remaining gives 15*4096/20 = 3072.
                int progress = (bonusArr2[idx] - bonusArr[idx] << 12) / bonusArr2[idx];
                int drift = lateralDrift - Game.cameraDrift;
                // The scale grows from sparkScaleStart toward sparkScaleEnd with progress,
                // enlarged by up to three times |sin(quarterTurn - drift)|.
                int sparkScale = Tuning.sparkScaleStart
                        + ((Tuning.sparkScaleEnd - Tuning.sparkScaleStart) * progress
                                * (Engine.fixedOne + Math.abs(Engine.sin(Engine.quarterTurn - drift)) * 3 + 2048 >> 12) + 2048 >> 12);
                // parabolic rise and fall over the effect's lifetime
                int lift = -(int) ((long) ((int) (((long) (int) ((long) progress * (progress - Tuning.sparkApex) + 2048 >> 12) << 12 << 1)
                        / Engine.fixedOne + 1L) >> 1) * Tuning.sparkHeight + 2048 >> 12) + 2048 >> 12;
                // The lift is shifted sideways by the ratio of sin(quarterTurn - cameraAngle) to
                // sin(cameraAngle), so the arc follows the camera tilt.
                int shiftX = lift * Engine.sin(Engine.quarterTurn - Game.cameraAngle) / Engine.sin(Game.cameraAngle);
                Game.shapes[5].drawScaledAnim(Engine.graphics, 0, bonusArr3[idx] + drawX + shiftX, bonusArr4[idx] + drawY + lift, 0, sparkScale * 100 + 2048 >> 12);
            }
        }
    }

    /**
     * Draws the crash body. boostTimer picks a band (above crashHigh, above crashLow, or lower),
     * and kind picks the frames and whether the isPlayer path or the plain path is used.
     */
    private void drawBody(int drawX, int drawY) {
        int frame1 = -1;
        int frame2 = -1;
        boolean drawShadow = false;
        boolean isPlayer;
        if (boostTimer > Tuning.crashHigh) {
            isPlayer = true;
            if (kind == 0) {
                frame1 = 0;
                frame2 = 0;
            }
            else if (kind == 1) {
                frame1 = 0;
                drawShadow = true;
            }
            else if (kind == 3) {
                frame1 = 2;
                drawShadow = true;
            }
            else if (kind == 2) {
                isPlayer = false;
            }
        }
        else if (boostTimer > Tuning.crashLow) {
            // In the middle band isPlayer is false for every kind, so kind 0 draws eventSource
            // frame 27 and the others draw shape 1, animation 27.
            if (kind == 0) {
                frame1 = 27;
                frame2 = 13;
            }
            else if (kind == 1) {
                frame1 = 27;
            }
            else if (kind == 3) {
                frame1 = 27;
            }
            isPlayer = false;
        }
        else {
            isPlayer = true;
            if (kind == 0) {
                frame1 = 9;
                frame2 = 13;
            }
            else if (kind == 1) {
                frame1 = 9;
            }
            else if (kind == 3) {
                frame1 = 9;
            }
            else if (kind == 2) {
                isPlayer = false;
            }
        }
        // Records the chosen frame; it stays -1 when this kind sets no frame in the band.
        lastBodyFrame = frame1;
        int body_scale = 100 * bonusLevel + 2048 >> 12;
        // The flip argument is 0 when flipped is true and 1 otherwise, the opposite of the flag.
        int flipped_fin = flipped ? 0 : 1;

        // The palette is set only when a frame shape exists and frameNormal is not negative.
        if (frame != null && frameNormal >= 0) {
            frame.setPalette(frameNormal);
        }
        if (isPlayer) {
            if (kind == 0) {
                frame.drawAnim(Engine.graphics, frame1, drawX, drawY, flipped_fin);
                int frameCount = frame.getFrameCount(frame1);
                // Takes bit 0 of the last frame's flags ORed with the flip, but frame 9 with xPos
                // at or below zero is forced unflipped.
                int bodyFlip = frame.getFrameFlags(frame1, frameCount - 1) & 1 | flipped_fin;
                if ((frame1 == 9) && (xPos <= 0)) {
                    bodyFlip = 0;
                }
                int gust_frame = Game.tick & 1;
                if (speed == 0) {
                    gust_frame = 0;
                }
                // The body sprite uses the cooldown palette, not the frame's palette.
                bodySprites.setPalette(cooldown);
                bodySprites.drawFrame(Engine.graphics, frame2, gust_frame, drawX, drawY, bodyFlip);
            }
            if (kind == 1) {
                if (drawShadow) {
                    Game.shapes[4].drawScaledAnim(Engine.graphics, 0, drawX, bumpTimer, flipped_fin, 100 * bonusLevel + 2048 >> 12);
                }
                Game.shapes[1].drawScaledAnim(Engine.graphics, 27, drawX, drawY, flipped_fin, body_scale);
                return;
            }
            if (kind == 3) {
                if (drawShadow) {
                    Game.shapes[4].drawScaledAnim(Engine.graphics, 0, drawX, bumpTimer, flipped_fin, 100 * bonusLevel + 2048 >> 12);
                }
                Game.shapes[1].drawScaledAnim(Engine.graphics, 27, drawX, drawY, flipped_fin, body_scale);
                return;
            }
            if (kind == 2) {
                Game.shapes[1].drawScaledAnim(Engine.graphics, 27, drawX, drawY, flipped_fin, body_scale);
                return;
            }
        } else if (kind == 0) {
            eventSource.drawAnim(Engine.graphics, frame1, drawX, drawY, flipped_fin);
        } else if (kind == 1 || kind == 2) {
            Game.shapes[1].drawScaledAnim(Engine.graphics, 27, drawX, drawY, flipped_fin, body_scale);
        } else if (kind == 3) {
            Game.shapes[1].drawScaledAnim(Engine.graphics, 27, drawX, drawY, flipped_fin, body_scale);
        }
    }

    /**
     * Draws the position marker for opponent kinds 1 (red) and 3 (blue); in cinematic mode or
     * state 29 nothing is drawn.
     */
    private void drawAim(int drawX, int drawY, int scale) {
        if (kind != 3 && kind != 1) {
            return;
        }
        int dist = distanceTo(Game.player);
        if (kind == 1) {
            Engine.graphics.setColor(0xFF0000);
        } else if (kind == 3) {
            Engine.graphics.setColor(0xFF);
        }
        if (!Game.cinematic && (Game.state != 29)) {
            // Above -300 the car gets at most an edge arrow, and only while the distance is under
            // 1000; at -300 or below it gets the marker over the car.
            if (dist > -300) {
                // off-screen arrows at the left or right edge
                if (dist < 1000) {
                    // A car at or past the right edge gets an arrow pointing right with its tip at
                    // x 240; a car at or left of 0 gets one pointing left with its tip at x 0,
                    // both centred on Hud.centerY.
                    if (drawX >= Layout.rightEdge) {
                        Engine.fillTriangle(Engine.graphics, 228, Hud.centerY + 6, 228, Hud.centerY - 6, 240, Hud.centerY);
                        return;
                    }
                    if (drawX <= 0) {
                        Engine.fillTriangle(Engine.graphics, 12, Hud.centerY + 6, 12, Hud.centerY - 6, 0, Hud.centerY);
                    }
                }
                return;
            }
            // When the scale exceeds twice fixedOne, drawX becomes drawX*8192/scale, so scale
            // 16384 with drawX 100 gives 50.
            if (scale > Engine.fixedOne << 1) {
                drawX = (drawX << 13) / scale;
            }
            // A 12-pixel-wide triangle with its tip at markerY and its base 6 pixels above,
            // pointing down at the car.
            Engine.fillTriangle(Engine.graphics, drawX, Layout.markerY, drawX + 6, Layout.markerY - 6, drawX - 6, Layout.markerY - 6);
        }
    }
}
