class Car {

    int entityType;

    // Animation
    Sprite anim;
    static Sprite sharedAnim;
    int mode;

    // General
    boolean active;
    int aiState;
    int playerIndex;
    boolean frozen;

    int[] bounds;
    int[] speedSteps;
    int laps;
    int frame, maxIndex, frameB, phase, speed, targetSpeed, slideX, slideY, lateralSpeed2, damage, segment, 
            lastSegment, lateral, laneTarget, lane, lastSegmentOffset, boostLevel, lap, lastLap;
    int posX, posY, screenBaseY, scale, alpha, recoverTime;
    boolean dead2, flipped;
    int blockTimer, animTick, animSet, stepPhase, shadowFrame;

    int laneIndex;
    static int prevTilt;
    static int randomB;
    static int flashTimer, flashFrame, flashX, flashDx;
    int carId;

    public int aimChance;
    public int maxSpeed2;
    static Sprite sharedAnimA = null;
    static Sprite altSprite = null;
    static Sprite shadowSprite = null;
    int drawFlags;
    int collideFlags;
    public int boostPhase = 0;
    public int boostTicks;
    public int dazeTimer;

    public int hitFrame;

    static final int[][] colors = {{0xa27e61, 0xba906d}, {0x383d19, 0x515527}, {0x505050, 0x404040}};
    /**
     * Static: all cars share these five splat slots.
     */
    static int[] boostTimers = new int[5];
    static int[] boostStarts = new int[5];
    static int[] boostOffsets = new int[5];
    static int[] boostPhases = new int[5];

    // Projects the entity into screen space; returns false when it lies behind the camera.
    boolean projectToScreen(int index) {
        // z is the depth in front of the camera. Stopping at z <= 0 keeps every division by z
        // below away from zero and negative depth.
        int z = (Engine.fromFixed((GameCanvas.projDepthScale[index] * lane)) + GameCanvas.projDepth[index]);
        if (z <= 0)
            return false;
        int ll = (Engine.fromFixed((GameCanvas.projXScale[index] * lane)) + lateral + GameCanvas.projX[index]);
        int x = (Layout.centerX + ((ll * GameCanvas.focalLength) / z));
        int nLap;
        // Mode 0 is pinned to a fixed height under the camera instead of the projected track
        // height.
        if(mode == 0)
            nLap = (-GameCanvas.cameraHeight - GameCanvas.cameraOffsetY);
        else
            nLap = (Engine.fromFixed((GameCanvas.projYScale[index] * lane)) + GameCanvas.projY[index]);
        int baseY = (GameCanvas.horizonY - ((nLap * GameCanvas.focalLength) / z));
        // boostLevel lifts only the sprite; baseY stays on the ground so shadows drawn at
        // screenBaseY do not rise with it.
        int y = (boostLevel == 0) ? baseY :
            (GameCanvas.horizonY - (((nLap + boostLevel) * GameCanvas.focalLength) / z));
        int sc = Engine.toFixed(GameCanvas.scaleBase) / z;
        posX = x;
        posY = y;
        screenBaseY = baseY;
        scale = sc;
        // alpha is the scale as a percentage: a scale equal to the fixed-point unit gives 100.
        alpha = Engine.fromFixed((sc * 100));
        return true;
    }

    void draw() {
        switch (mode) {
            case 0:
                drawCar(posX, posY);
                break;
            case 1:
                if (scale > GameCanvas.minScale && scale < GameCanvas.maxScale)
                    drawRacer(posX, posY, scale);
                break;
            case 2:
                if (scale > GameCanvas.minScale && scale < (GameCanvas.maxScale - GameCanvas.minScale))
                    render(posX, posY, scale);
                break;
            case 3:
                drawAllyCar(posX, posY, scale);
                break;
            case 4:
                drawObject(posX, posY, scale);
                break;
            case 6:
                Engine.log("cEntity.draw: **** WARNING: Drawing starting anim");
                break;
            default:
                Engine.log(("cEntity.draw: **** WARNING: Drawing unsupported entity type:" + mode));
                break;
        }
    }

    // Draws the frame of the animation matching the progress num/den; returns true once the last frame is reached.
    static boolean drawPartial(Sprite a, int type, int x, int y,
    int img, int num, int den) {
        boolean bOut=false;
        int max=a.frameCount(type);
        int frame=((num*max)/den);
        // Frame reaches max only when num >= den, so true is returned once the progress has
        // reached den, not when the last frame first shows; den must be non-zero. Example: max 8,
        // num 5, den 10 gives frame 4.
        if(frame>max-1) {
            frame=max-1;
            bOut=true;
        }
        a.drawFrame(GameCanvas.graphics, type, frame, x, y, img);
        return bOut;
    }
    
    void drawCar(int x, int y) {
        if (flashTimer > 0)
            drawPartial(GameCanvas.sprites[flashFrame], flashX, x + flashDx, y, 0, Tuning.flashDuration - flashTimer, Tuning.flashDuration);
        y += randomB;
        int lean = laneIndex;
        int bodyFrame = 4 + lean;
        // A lean opposite to prevTilt is cancelled for this frame and written back to laneIndex.
        if ((laneIndex == 1 && prevTilt == -1) || (laneIndex == -1 && prevTilt == 1)) {
            laneIndex = 0;
            bodyFrame = 4;
            lean=0;
        }
        int markerFrame = 4 + lean;
        int laneOff = slideY - GameCanvas.referenceSlide;
        if (laneOff < 0) {
            laneOff = -laneOff;
        }
        // The steer frames 9 to 12 show only when the slide offset sits exactly at slideLimit in
        // either direction and a direction key is held.
        if (damage != 0 && laneOff == Layout.slideLimit) {
            if (Utils.isKeyDown(GameCanvas.keyLeft) && damage == -1) {
                markerFrame = 9;
            }
            else if (Utils.isKeyDown(GameCanvas.keyRight) && damage == 1) {
                markerFrame = 11;
            }
            else if (Utils.isKeyDown(GameCanvas.keyLeft) && damage == 1) {
                markerFrame = 12;
            }
            else if (Utils.isKeyDown(GameCanvas.keyRight) && damage == -1) {
                markerFrame = 10;
            }
        }
        // collideFlags layers go under the body and drawFlags layers over it, so this order sets
        // the stacking.
        drawLayer(collideFlags, x, y);
        drawBody(x, y, bodyFrame, markerFrame);
        drawLayer(drawFlags, x, y);
        drawEffects(x, y);
    }

    void drawBody(int x, int y, int bodyFrame, int markerFrame) {
        drawTopMarker(x, y);
        if(dead2) {
            drawBottomMarker(x,y);
            drawCarSprite(x, y+randomB);
            if(recoverTime>Tuning.recoverDuration-Tuning.recoverDuration/3)
                drawPartial(GameCanvas.sprites[1], 6, x, y, 0, Tuning.recoverDuration-recoverTime, Tuning.recoverDuration/3);
        } else {
            if(GameCanvas.options[3]==0 && boostLevel==0) {
                GameCanvas.sprites[5].draw(GameCanvas.graphics, 74+bodyFrame, x, y, 0);
            }
            drawBottomMarker(x,y);
            // This shifts the stored field. projectToScreen rewrites screenBaseY on each
            // projection.
            screenBaseY+=randomB;
            shadowSprite.draw(GameCanvas.graphics, 0+bodyFrame, x, screenBaseY, 0);
            int lFlicker=GameCanvas.frameCounter&1;
            if(speed==0 || GameCanvas.paused)
                lFlicker=0;
            int rFlicker=lFlicker;
            // Frozen cars use the maxIndex palette in place of their own frame palette.
            if(frozen) {
                anim.setPalette(maxIndex);
                sharedAnimA.setPalette(maxIndex);
            } else {
                anim.setPalette(frame);
                sharedAnimA.setPalette(frameB);
            }
            if(GameCanvas.fadeEnabled && alpha!=100 && boostTicks<=0 && dazeTimer<=0) {
                anim.drawScaled(GameCanvas.graphics, bodyFrame, x, y, 0, alpha);
                sharedAnimA.drawFrameScaled(GameCanvas.graphics, markerFrame, rFlicker, x, y, 0, alpha);
            } else {
                if(frozen)
                    sharedAnim.setPalette(maxIndex);
                else
                    sharedAnim.setPalette(frame);
                if (boostTicks > 0) {
                    anim.draw(GameCanvas.graphics, bodyFrame, x, y, 0);
                } else if (dazeTimer > 0) {
                    // The sign of boostPhase picks the flip flag and magnitude 2 uses hitFrame.
                    // Phase 0 or any other value draws no body while dazed.
                    switch (boostPhase) {
                        case -2:
                            sharedAnim.draw(GameCanvas.graphics, hitFrame, x, y, 0);
                            break;
                        case -1:
                            sharedAnim.draw(GameCanvas.graphics, 14, x, y, 0);
                            break;
                        case 1:
                            sharedAnim.draw(GameCanvas.graphics, 14, x, y, 1);
                            break;
                        case 2:
                            sharedAnim.draw(GameCanvas.graphics, hitFrame, x, y, 1);
                            break;
                    }
                } else {
                    anim.draw(GameCanvas.graphics, bodyFrame, x, y, 0);
                    sharedAnimA.drawFrame(GameCanvas.graphics, markerFrame, rFlicker, x, y, 0);
                }
                // Cycles 0, 1, 2, holding each value for two frames.
                int flicker = (GameCanvas.frameCounter%6)/2;
                if(speed==0 || GameCanvas.paused)
                    flicker=0;
                if(GameCanvas.bannerTimer>0 && GameCanvas.player.speed>GameCanvas.speedThreshold(0)) {
                    int xoff=0;
                    int yoff=300;
                    GameCanvas.sprites[48].drawFrame(GameCanvas.graphics, 0,
                        flicker, x+xoff, yoff, 0);
                    if(GameCanvas.player.segment==GameCanvas.bannerSegment || GameCanvas.bannerSegment>0) {
                        GameCanvas.bannerTimer=0;
                        GameCanvas.bannerSegment=0;
                    }
                }
            }
            if(alpha==100 && boostTicks<=0 && dazeTimer<=0 && !GameCanvas.player.frozen) {
                drawExtras();
            }
            if(phase==0 && boostTicks<=0 && dazeTimer<=0) {}
        }
    }
    final void drawTopMarker(int x, int y) {
        // Markers show only in state 30, or in state 32 when it was entered from 30.
        if(GameCanvas.state==30 || (GameCanvas.state==32 && GameCanvas.prevState==30)) {
            boolean playeron;
            if(lateral>0)
                playeron=true;
            else
                playeron=false;
            // Top markers use frames 0 to 2 and bottom markers 3 to 5. When the player is dead2,
            // lateral > 0 picks the third frame of the set.
            int mFrame=0;
            if(GameCanvas.player.dead2)
                if(playeron)
                    mFrame=2;
                else
                    mFrame=1;
            GameCanvas.sprites[65].draw(GameCanvas.graphics, mFrame, x, y+0, 0);
        }
    }
    final void drawBottomMarker(int x, int y) {
        if(GameCanvas.state==30 || (GameCanvas.state==32 && GameCanvas.prevState==30)) {
            boolean playeron;
            if(lateral>0)
                playeron=true;
            else
                playeron=false;
            int mFrame=3;
            if(GameCanvas.player.dead2)
                if(playeron)
                    mFrame=5;
                else
                    mFrame=4;
            GameCanvas.sprites[65].draw(GameCanvas.graphics, mFrame, x, y+0, 0);
        }
    }

    final void drawTrail(int x, int y) {
        int rLeft=-4;
        int rRight=4;
        int ex1=x;
        int ey1=y;
        int dx=-slideX;
        int dy=(ex1-posX);
        // 50 * sin / cos is a tangent scaled by 50. It sets the trail's sideways run over its
        // 70-pixel drop, plus half the offset of x from posX.
        int ex2=ex1+(50*Engine.sin(dx)/Engine.cos(dx))+(dy>>1);
        int ey2=ey1+70;

        GameCanvas.setColor(colors[2][0]);
        // Eight filled lines, i from -4 to 3, form the body; the two edge lines in the second
        // colour overdraw the outer columns.
        for(int i=rLeft;i<rRight;i++)
            Engine.drawLine(ex1+i,ey1,ex2+i,ey2);
        Engine.setColor(colors[2][1]);
        Engine.drawLine(ex1-4,ey1,ex2-4,ey2);
        Engine.drawLine(ex1+4,ey1,ex2+4,ey2);
    }
    final void drawAnimFrames(int x, int y) {
        int myTime = animTick / 58;
        int imgType=0;
        int framesImg3 = GameCanvas.sprites[3].frameCount(imgType);
        // In mode 0 the sprites[3] sequence plays once; after its last frame, or in other modes,
        // sprites[2] loops.
        if(mode==0 && myTime < framesImg3) {
            GameCanvas.sprites[3].setPalette(animSet);
            GameCanvas.sprites[3].drawFrame(GameCanvas.graphics, imgType, (myTime % framesImg3), x, y, 0);
        } else {
            imgType=0;
            int framesImg2 = GameCanvas.sprites[2].frameCount(imgType);
            GameCanvas.sprites[2].setPalette(animSet);
            if(mode==0)
                GameCanvas.sprites[2].draw(GameCanvas.graphics, (myTime % framesImg2), x, y, 0);
            else
                GameCanvas.sprites[2].drawScaled(GameCanvas.graphics, (myTime % framesImg2), x, y, 0, GameCanvas.fromFixed((100*scale)));
            Blitter.reset(1);
        }
    }
    void drawFlash(int x, int y) {
        int myTime = animTick / 58;
        int imgType = 1;
        int framesImg3 = GameCanvas.sprites[3].frameCount(imgType);
        // Unlike drawDust, this sequence does not wrap; nothing is drawn once it has played.
        if (myTime >= framesImg3)
            return;
        GameCanvas.sprites[3].setPalette(animSet);
        GameCanvas.sprites[3].drawFrame(GameCanvas.graphics, imgType, (myTime % framesImg3), x, y, 0);
    }
    final void drawDust(int x, int y) {
        int myTime = animTick / 58;
        int imgType=2;
        int framesImg3 = GameCanvas.sprites[3].frameCount(imgType);
        GameCanvas.sprites[3].setPalette(animSet);
        GameCanvas.sprites[3].drawFrame(GameCanvas.graphics, imgType, (myTime % framesImg3), x,y, 0);
    }
    final void drawSplats(int x, int y) {
        //Draw the tire trail split left and right
        int shift=((lateral*10)/GameCanvas.roadHalfWidth);
        int which=2;
        for(int i=0;i<5;i++) {
            if(boostTimers[i]>0) {
                int maxim=Tuning.splatMaxScale;
                int minim=Tuning.splatMinScale;
                int diff=maxim-minim;
                // ratio is the splat's elapsed fraction in fixed point, from 0 up to fixedOne.
                // Example: start 20 and timer 5 give 0.75. boostStarts[i] must be non-zero
                // whenever its timer is positive.
                int ratio = (Engine.toFixed(boostStarts[i]-boostTimers[i])/boostStarts[i]);
                // Scale grows from splatMinScale with age, widened by up to 4x (1 + 3|sin|) as the
                // slide moves away from referenceSlide.
                int scale = minim+Engine.fromFixed(diff*ratio*Engine.fromFixed(Engine.fixedOne+Math.abs(Engine.sin(slideY-GameCanvas.referenceSlide))*3));
                minim=Tuning.splatArcOffset;
                maxim=Tuning.splatArcHeight;
                // ratio * (ratio - splatArcOffset), negated, traces an arc that rises and falls
                // over the splat's life. xf then leans that arc along the road angle.
                int yf = Engine.fromFixed(Engine.mulFixed(Engine.divFixed(Engine.mulFixed(ratio, ratio-minim), Engine.fixedOne), maxim)* -1);
                int xf = yf*Engine.sin(GameCanvas.roadAngle)/Engine.cos(GameCanvas.roadAngle);
                int alpha = GameCanvas.fromFixed((100*scale));
                GameCanvas.sprites[5].drawScaled(GameCanvas.graphics, 0, boostOffsets[i]+x+xf, boostPhases[i]+y+yf, 0, alpha);
                Blitter.reset(1);
            }
        }
    }
    final void drawSplatsShifted(int x, int y) {
        int minim=0;
        int maxim=0;
        int dx=-slideX;
        int dy=(x-posX);
        int xf=50*Engine.sin(dx)/Engine.cos(dx)+(dy>>1);
        int yf=70;
        for(int i=0;i<5;i++) {
            if(boostTimers[i]>0) {
                int maxi=Tuning.splatMaxScale;
                int mini=Tuning.splatMinScale;
                int diff=maxi-mini;
                int ratio = (Engine.toFixed(boostStarts[i]-boostTimers[i])/boostStarts[i]);
                int scale = mini+Engine.fromFixed(diff*ratio*Engine.fromFixed(Engine.fixedOne+Math.abs(Engine.sin(slideY-GameCanvas.referenceSlide))*3));
                int alpha = GameCanvas.fromFixed((100*scale));
                // Each splat drifts along the same vector as the trail lines, scaled by its
                // elapsed ratio.
                GameCanvas.sprites[5].drawScaled(GameCanvas.graphics, 0, boostOffsets[i]+x+GameCanvas.fromFixed(ratio*xf), boostPhases[i]+y+GameCanvas.fromFixed(ratio*yf), 0, alpha);
                Blitter.reset(1);
            }
        }
    }
    void drawCarSprite(int rOnX, int rOnY) {
        //Draw the car
        boolean onLane;
        int animaA=-1,animaB=-1;
        int trail=0;
        //if messedup
        if(recoverTime>Tuning.recoverPhase1) {
            onLane=true;
            if (mode == 0) {
                animaA=0;
                animaB=0;
            } else if (mode == 1) {
                animaA=0;
                trail=1;
            } else if (mode == 3) {
                animaA=2;
                trail=1;
            } else if (mode == 2) {
                onLane=false;
            }
        } else if(recoverTime>Tuning.recoverPhase2) {
            if (mode == 0) {
                animaA=27;
                animaB=13;
            } else if (mode == 1) {
                animaA=27;
            } else if (mode == 3) {
                animaA=27;
            }
            onLane=false;
        } else {
            onLane=true;
            if (mode == 0) {
                animaA=9;
                animaB=13;
            } else if (mode == 1) {
                animaA=9;
            } else if (mode == 3) {
                animaA=9;
            } else if (mode == 2) {
                onLane=false;
            }
        }
        shadowFrame = animaA;
        int mScale=GameCanvas.fromFixed((100*scale));
        int shadow = flipped ? 0 : 1;
        // This uses the field frame; the local frame declared below only holds the animation
        // length.
        if(anim!=null && frame>=0)
            anim.setPalette(frame);
        if(onLane) {
            if (mode == 0) {
                anim.draw(GameCanvas.graphics, animaA, rOnX, rOnY, shadow);
                int frame = anim.animLength(animaA);
                int shiftdir = anim.frameFlags(animaA, frame - 1);
                // Only bit 0 is kept: the last frame's flag bit ORed with the flip flag. Animation
                // 9 with lateral <= 0 is forced unflipped.
                shiftdir= (shiftdir|shadow)&1;
                if (animaA == 9 && lateral<=0)
                    shiftdir=0;
                int lFlicker=GameCanvas.frameCounter&1;
                if(speed==0)
                    lFlicker=0;
                int rFlicker=lFlicker;
                sharedAnimA.setPalette(frameB);
                sharedAnimA.drawFrame(GameCanvas.graphics, animaB, rFlicker, rOnX, rOnY, shiftdir);
            }

            if (mode == 1) {
                if (trail != 0) {
                    GameCanvas.sprites[4].drawScaled(GameCanvas.graphics, 0, rOnX, screenBaseY, shadow, GameCanvas.fromFixed((100 * scale)));
                    Blitter.reset(1);
                }
                GameCanvas.sprites[1].drawScaled(GameCanvas.graphics, 27, rOnX, rOnY, shadow, mScale);
                Blitter.reset(1);
            } else if (mode == 3) {
                if (trail != 0) {
                    GameCanvas.sprites[4].drawScaled(GameCanvas.graphics, 0, rOnX, screenBaseY, shadow, GameCanvas.fromFixed((100 * scale)));
                    Blitter.reset(1);
                }
                GameCanvas.sprites[1].drawScaled(GameCanvas.graphics, 27, rOnX, rOnY, shadow, mScale);
                Blitter.reset(1);
            } else if (mode == 2) {
                GameCanvas.sprites[1].drawScaled(GameCanvas.graphics, 27, rOnX, rOnY, shadow, mScale);
                Blitter.reset(1);
            }
        } else {
            if(mode==0)
                altSprite.draw(GameCanvas.graphics, animaA, rOnX, rOnY, shadow);
            else if (mode == 1 || mode == 2) {
                GameCanvas.sprites[1].drawScaled(GameCanvas.graphics, 27, rOnX, rOnY, shadow, mScale);
                Blitter.reset(1);
            } else if (mode == 3) {
                GameCanvas.sprites[1].drawScaled(GameCanvas.graphics, 27, rOnX, rOnY, shadow, mScale);
                Blitter.reset(1);
            }
        }
    }
    // Draws an arrow pointing at this car when it is off screen or behind the player.
    void drawPointer(int arrowX,int arrowY, int originScale) {
        if (mode != 3 && mode != 1)
            return;

        int distFromPlayer = distanceTo(GameCanvas.player);

        // The colour is set even when the arrow is then hidden.
        if (mode == 1)
            Engine.setColor(0xff0000);
        else if (mode == 3)
            Engine.setColor(0x0000ff);

        if (GameCanvas.hideArrows || GameCanvas.state == 30)
            return;

        // Cars between -300 and 1000 get an edge arrow only when off screen. Cars further behind
        // get a bottom arrow instead.
        if (distFromPlayer > -300) {
            if (distFromPlayer < 1000) {
                if (arrowX >= Layout.screenWidth) {
                    arrowX = Display.rightEdge - 12;
                    int pointX = Display.rightEdge;
                    int pointY = Hud.arrowY;
                    int triH = 12;
                    Utils.fillTriangle(arrowX, pointY + (triH / 2), arrowX, pointY - (triH / 2), pointX, pointY);
                } else if (arrowX <= 0) {
                    arrowX = 12;
                    int pointX = 0;
                    int pointY = Hud.arrowY;
                    int triH = 12;
                    Utils.fillTriangle(arrowX, pointY + (triH / 2), arrowX, pointY - (triH / 2), pointX, pointY);
                }
            }
        } else {
            //behind me
            if(originScale>Engine.fixedOne*2)
                arrowX = (arrowX << Display.fixedShift + 1) / originScale;
            int triH = 6;
            Utils.fillTriangle(arrowX, Layout.bottomY, arrowX+triH, Layout.bottomY-triH, arrowX-triH, Layout.bottomY-triH);
        }
    }
    final void drawTrailLines(int drawX, int drawY) {
        int rLeft=-4;
        int sLeft=0;
        int rRight=4;
        int ex1=drawX;
        int ey1=drawY;
        int dx=-slideX;
        int dy=(drawX-posX);
        // With sLeft at 0 the * 10 and / 10 cancel, giving the same end point as drawTrail.
        int ex2=drawX+((50*Engine.sin(dx)/Engine.cos(dx))*10+sLeft)/10+(dy>>1);
        int ey2=drawY+70;

        GameCanvas.setColor(colors[2][0]);
        for(int i=rLeft;i<rRight;i++)
            Engine.drawLine(ex1+i,ey1,ex2+i,ey2);
        Engine.setColor(colors[2][1]);
        Engine.drawLine(ex1-4,ey1,ex2-4,ey2);
        Engine.drawLine(ex1+4,ey1,ex2+4,ey2);
    }
    void drawMarker(int arrowX, int arrowY, int arrowH, int originScale) {
        int triH = 23;
        int triW = 11;
        // The marker is lifted by the sprite height at this scale plus 23 pixels.
        arrowY -= Engine.fromFixed((arrowH*originScale)) + triH;
        GameCanvas.drawImage(GameCanvas.imageSets[43], 18, arrowX - 8, arrowY);
    }
    void drawStatusBar(int arrowX, int arrowY, int arrowH, int originScale) {
        // Cars more than two places behind the player on the same lap get no bar
        if (carId - GameCanvas.player.carId < -2 && (lap == GameCanvas.player.lap || GameCanvas.player.lap == 0))
            return;
        int number = carId;
        int type = 8;
        int height = 23;
        int width = 11;
        // The bar sits 23 pixels above the top of the scaled sprite.
        int barY = arrowY - Engine.fromFixed((arrowH * originScale)) - height;
        if (GameCanvas.gameMode == 3) {
            int barX = arrowX - 8;
            int aY = 17;
            if (GameCanvas.gameMode == 8)
                aY = playerIndex == 0 ? 17 : 16;
            GameCanvas.drawImage(GameCanvas.imageSets[43], aY, barX, barY);
        } else {
            // Outside game mode 3 the car's carId is drawn as digits, centred on arrowX.
            Utils.drawDigits(GameCanvas.imageSets[43], type, number, arrowX - (width >> 1), barY);
        }
    }
    void drawRacer(int rx, int rB, int originScale) {
        int laneW = 4;
        int laneX = 0;
        int bAnim=GameCanvas.entityDefs[entityType][4];
        if(dead2) {
            drawCarSprite(rx, rB);
        } else {
            drawLayer(collideFlags, posX, posY);

            int animaA=4;
            laneIndex = 0;
            int rOnButt = 0;
            int posVal = GameCanvas.segmentCurves[segment];
            // Curve thresholds map to a lean of -4..4, checked from the sharpest outward. The sign
            // is then inverted, so frames 0 to 8 lean against the curve.
            if(posVal <= -Layout.curve4)
                laneIndex = -4;
            else if(posVal <= -Layout.curve3)
                laneIndex = -3;
            else if(posVal <= -Layout.curve2)
                laneIndex = -2;
            else if(posVal <= -Layout.curve1)
                laneIndex = -1;
            else if(posVal >= Layout.curve4)
                laneIndex = 4;
            else if(posVal >= Layout.curve3)
                laneIndex = 3;
            else if(posVal >= Layout.curve2)
                laneIndex = 2;
            else if(posVal >= Layout.curve1)
                laneIndex = 1;

            laneIndex=-laneIndex;
            int lean = laneIndex;
            animaA+=lean;
            stepPhase=animaA;
            int animaB=stepPhase;
            // Scaled sprites, status bar and drawFlags layers are drawn only strictly between 2 *
            // minScale and maxScale - minScale.
            if(originScale>GameCanvas.minScale*2 && originScale<(GameCanvas.maxScale-GameCanvas.minScale))
                GameCanvas.sprites[4].drawScaled(GameCanvas.graphics, animaA, rx, screenBaseY, rOnButt,
                GameCanvas.fromFixed((100*originScale)));

            Blitter.reset(1);

            if(frozen)
                GameCanvas.sprites[bAnim].setPalette(maxIndex);
            else
                GameCanvas.sprites[bAnim].setPalette(frame);
            if(originScale>GameCanvas.minScale*2 && originScale<(GameCanvas.maxScale-GameCanvas.minScale))
                GameCanvas.sprites[bAnim].drawScaled(GameCanvas.graphics, animaB, rx, rB, rOnButt,
                GameCanvas.fromFixed((100*originScale)));

            Blitter.reset(1);

            if(originScale>GameCanvas.minScale*2 && originScale<(GameCanvas.maxScale-GameCanvas.minScale)) {
                if(GameCanvas.gameMode != 7) {
                    drawStatusBar(rx, rB, GameCanvas.sprites[bAnim].animHeight(animaB), originScale);
                }
                drawLayer(drawFlags, posX, posY);
            }
        }
        // The pointer is still drawn for dead2 racers.
        if (!GameCanvas.raceOver && (GameCanvas.gameMode == 3 || GameCanvas.gameMode == 1))
            drawPointer(rx, rB, originScale);
    }
    void update(int dt) {
        if (!active)
            return;

        if (GameCanvas.raceOver) {
            int score = (((GameCanvas.totalLaps - lap) * GameCanvas.segmentCount
            + (GameCanvas.segmentCount - segment)) << 10)
                + (1024 - lane);
            // After the race, each car copies the player's speed and has no lateral speed. advance
            // runs with false here, as it does for dead2 cars.
            speed = targetSpeed = GameCanvas.player.speed;
            lateralSpeed2 = 0;
            advance(dt, false);
            return;
        }

        if (lap > GameCanvas.totalLaps) {}

        if (dead2) {
            advance(dt, false);
            //follow player
            int dis = GameCanvas.player.lateral - lateral;
            int top = GameCanvas.player.lateral;
            if (dis >= 0)
                top -= GameCanvas.player.bounds[5 + laneIndex];
            else if (dis < 0)
                top += GameCanvas.player.bounds[5 + laneIndex];
            int speed = top - lateral;
            lateral+=MathUtil.clamp(0, speed, 10);

            return;
        } else {
            // animTick only accumulates from phase 3 on, so the timed animations start from frame
            // 0 when that phase begins.
            if (phase >= 3)
                animTick+=GameCanvas.frameTime;
            else
                animTick = 0;
            if (blockTimer > 0) {
                blockTimer-=dt;
                // The block ends by moving the car to phase 2.
                if (blockTimer <= 0)
                    phase = 2;
            }

            //handle gears
            int lastLaps=laps;
            // Gear index climbs while speed has reached the next step, stopping at the last index.
            // It drops while speed is under the current gear's step, never below 1. Example: steps
            // {0,100,200,300} and speed 250 settle on 3 within one call.
            while (laps < speedSteps.length - 1 && speed >= speedSteps[laps])
                laps++;
            while (laps > 1 && speed < speedSteps[laps - 1])
                laps--;

            int stepLimit = 0;
            stepLimit = getStepLimit();

            // stepLimit is a percentage of maxSpeed2. Example: maxSpeed2 300 and stepLimit 80 give
            // 240.
            targetSpeed = maxSpeed2 * stepLimit / 100;

            if ((GameCanvas.aiErrors)) {
                //Adjust to simulate error
                int penalty = (stepLimit * (100 - aimChance) / 100);
                targetSpeed -= penalty;
            }

            // Steering runs before the road clamp below, so a steering step can never leave the
            // car outside the bounds when advance runs.
            steer2(100);

            //Process this frame's speed
            planSpeed(dt);

            // Keep the car within the road bounds
            int left = getLeftBound() + bounds[5 + laneIndex];
            int right = getRightBound() - bounds[5 + laneIndex];
            if (lateral < left)
                lateral = left;
            if (lateral > right)
                lateral = right;
            advance(dt, true);
        }
    }

    static void addHarrow() {
        placeHarrow(false);
    }

    static void placeHarrow(boolean lastHarrow) {
        // A single helper car is reused. It is placed only when inactive, or when active but
        // dead2.
        Car me = GameCanvas.helperActor;
        if (me.active) {
            if (!me.dead2)
                return;
        }
        int O2 = defaultTopSpeed();
        // Only one step back is tried; if that segment is also blocked, the car is placed there
        // anyway.
        if (Utils.isBlocked(GameCanvas.player.segment + O2)) {
            O2--;
        }
        me.followCar(GameCanvas.player, O2);
        int Hind1=Utils.blockedLeft(me.segment);
        int Ht0=Utils.blockedRight(me.segment);
        int Hind2=Hind1+Ht0;
        // Hind1 and Ht0 count blocked lanes from each side. When they cover every lane the helper
        // stays as it was.
        if(Hind2>=GameCanvas.laneCount) {
            Engine.log(("addHarrow: no free lane"));
            return;
        }
        if (lastHarrow) {
            //Last lane
            me.lateral = MathUtil.randomRange(
                -GameCanvas.roadHalfWidth + Hind1 * GameCanvas.laneWidth + GameCanvas.laneWidth,
                GameCanvas.roadHalfWidth - Ht0 * GameCanvas.laneWidth - GameCanvas.laneWidth);
        } else {
            me.segment += 3;
            Engine.log(("AddHarrow _segYOn=" + me.lane + " _segOn=" + me.segment + " _lapOn=" + me.lap));
            int la;
            // Either the leftmost or the rightmost free lane is chosen.
            if (GameCanvas.random(0, 2) == 0) {
                la=Hind1;
            } else {
                la = GameCanvas.laneCount - Ht0 - 1;
            }
            me.lateral = GameCanvas.firstLaneX + (GameCanvas.laneWidth * la);
        }
        me.active = true;
        me.dead2 = false;
        // The last-position fields are reset to the new spot so the next update starts from it.
        me.laneTarget = me.lateral;
        me.lastSegmentOffset = me.lane;
        me.lastSegment = me.segment;
        me.lastLap = me.lap;
        me.aiState = 0;
    }
}
