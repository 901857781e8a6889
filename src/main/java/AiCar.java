/**
 * Holds one car's race state (position, speed, lane, timers and display flags) plus static
 * race-wide values, and draws the car's extra layers. setStage loads stage values into
 * controlMode, cvState, finishOrder and the palette index. updateFlags rebuilds the show and
 * animState bit masks from that state, and drawFrames takes such a mask and walks the sub-frames
 * of the current shape frame, placing sprites at per-frame offsets scaled by bodyAlpha. A static
 * overlay timer shared by all instances is started by scheduleTimer, advanced by advanceTimer and
 * stopped by cancelTimer. clampX keeps a lateral position between the road borders, and isAhead
 * compares two cars along xPos.
 */
final class AiCar {
   int carId;
   int lane3;
   Shape frame;
   /**
    * Shape whose sub-frames drawFrames walks instead of frame while brakeTimer or hurtTimer is
    * positive.
    */
   static Shape defaultImage;
   /**
    * Per-frame offset tables indexed by animFrame; each row holds x,y pairs, with sub-frame type t
    * reading entries 2t and 2t+1.
    */
   private short[][] loadTableA = new short[12][];
   /**
    * Offset tables for defaultImage, indexed by frameColor rather than by animFrame.
    */
   private static short[][] defaultLoadTable = new short[12][];
   int kind;
   boolean visible;
   private int spawnDelay;
   int lap;
   private boolean finished;
   int rank;
   boolean controllable;
   int checkpoint;
   int score;
   static int carCount;
   boolean dead2 = false;
   /**
    * Index 5 holds the half-width used by clampX; isAhead reads extents at 5 plus and minus lane2.
    */
   int[] hitBox;
   int posY;
   int posZ;
   int maxSpeed;
   int[] waypointsX;
   int[] waypointsY;
   int waypointIndex;
   int accel;
   int brakePower;
   int turnRate;
   int controlMode;
   int speed;
   int heading;
   int steerAngle;
   int lateralSpeed;
   int forwardSpeed;
   int distance;
   private int lastDistance;
   private int distanceDelta;
   int targetSpeed;
   private int speedTimer;
   private int steerTimer;
   private int steerTarget;
   private int turnTimer;
   int aimAngle;
   private int lateralDrift;
   private int driftTimer;
   private int driftDir;
   private int skidTimer;
   private int skidFrame;
   private int bounceTimer;
   int bounceHeight;
   int fireMode;
   private boolean collided;
   private boolean wasCollided;
   private long lastHitTime;
   int lane;
   private int laneTarget;
   int xPos;
   /**
    * Last frame's xPos; isAhead uses it to detect that two cars swapped sides.
    */
   private int prevXPos;
   private int laneChangeTimer;
   int laneChangeDir;
   private int overtakeTimer;
   int crouchState;
   private int crouchTimer;
   private int jumpTimer;
   private int jumpHeight;
   int jumpSpeed;
   private int landTimer;
   int baseX;
   int baseY;
   private int bonusTimer;
   private int bonusLevel;
   /**
    * Size percent for scaled drawing; 100 is full size, and scaleByPercent ignores values within 2
    * of it.
    */
   private int bodyAlpha;
   private int fadeTimer;
   private int fadeTarget;
   private int shakeTimer;
   private int shakeOffset;
   private boolean shaking;
   private int itemId;
   private int itemTimer;
   private int itemCount;
   int coins;
   int gems;
   boolean shielded;
   int shieldTimer;
   boolean boosting;
   private boolean flipped;
   boolean stunned;
   private int stunTimer = 0;
   private static int stunCount = 0;
   int hitCount;
   int comboCount = 0;
   private AiCar targetCar = null;
   private int targetIndex = -1;
   private int followTimer;
   private boolean following;
   private int followGap;
   private int dodgeTimer;
   private int dodgeDir;
   /**
    * setStage sets this to 100 in 12-bit fixed point; a positive value enables show bits 5 and 14
    * in updateFlags.
    */
   int finishOrder;
   /**
    * Ratio of grade to maxCvhp in 12-bit fixed point, written by setStage.
    */
   private int cvState;
   /**
    * Divided by 58 in drawFrames to pick the current frame of the sprite 3 and sprite 2 overlays.
    */
   private int cvLearnSpeed;
   /**
    * Palette index for sprites 2 and 3, derived from controlMode and clamped by setStage.
    */
   private int trackIndexB;
   private int effectTimer;
   private int effectFrame;
   private int effectType;
   static int raceTime;
   public static int bestTime;
   int animFrame;
   /**
    * Frame drawn in place of animFrame while boosting, when it is not negative.
    */
   private int drawFrame;
   int lane2;
   private int animTimer;
   private static int cameraTimer;
   private static int cameraShake;
   private static int cameraOffset;
   private static int introTimer;
   private static int countdown;
   static int raceState;
   static int raceStep;
   static int finishCount;
   static int airTimer;
   private static int airCooldown;
   static int pauseTimer;
   /**
    * -1 means no overlay timer is running; scheduleTimer and the other timer methods test this
    * value.
    */
   private static int overlayFrame = -1;
   /**
    * Time elapsed on the running overlay timer, summed from the dt values passed to advanceTimer.
    */
   static int messageText;
   /**
    * Elapsed time beyond which advanceTimer cancels the overlay.
    */
   private static int overlayLimit;
   /**
    * Priority of the running overlay; a new request replaces it only with a strictly smaller
    * value.
    */
   private static int timerMin;
   /**
    * Frame of the icon animation drawn by drawFrames; -1 stops it, and updateFlags advances it.
    */
   static int messageTimer;
   int reward;
   int bonusScore;
   private int pickupTimer;
   private int pickupFrame;
   private int magnetTimer;
   private int magnetRange;
   private int slowTimer;
   private int slowFactor;
   public static int totalScore;
   public static int totalCoins = 0;
   static Shape effectSprite = null;
   static Shape eventSource = null;
   static Shape hudSprite = null;
   static boolean hudVisible;
   private static int[][] laneMasks = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
   /**
    * Bit mask rebuilt by updateFlags; each bit gates one sprite layer in drawFrames.
    */
   int show;
   int animState;
   private static boolean tutorialShown = false;
   /**
    * Values 2 and -2 let sprite 7 parts show during a hurt, and 2 also mirrors the offsets.
    */
   public int mode = 0;
   public int brakeTimer = 0;
   private int brakeFrame = 0;
   private int hitState = 0;
   public int hurtTimer = 0;
   private int hurtFrame = 0;
   private int hurtDir = 0;
   private int recoverTimer = 0;
   /**
    * Row of defaultLoadTable and palette argument for the sprite 7 parts in the hurt drawing.
    */
   private int frameColor = 0;
   private int flashTimer = 0;
   private int flashColor = 0;
   private boolean flashing = false;
   private int blinkTimer = 0;
   int blinkCount = 0;
   private int idleTimer;
   private int idleFrame = 0;
   private int idleState = 0;
   private static int[] npcStateTimer = {0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93, 0, 100, 75, 93,
                                         0, 100, 60, 95, 0, 100, 60, 95, 0, 100, 50, 95};
   /**
    * Row 2 gives the fill and edge colors of the aim line drawn for sub-frame types 12 and 13.
    */
   private static int[][] EXP_COLOR_TABLE = {
      {10649185, 12226669}, {3685657, 5330215}, {5263440, 4210752}
   };
   private static int viewX;
   private static int viewY;
   private static int viewW;
   private static int viewH;
   private static int clipX;
   private static int clipY;
   private static int clipW;
   private static int clipH;
   private static int savedClipX;
   private static int savedClipY;
   private static int savedClipW;
   private static int savedClipH;
   static int hintIndex;
   static int hintTimer;
   private int cvPlay = 0;
   private static boolean cvHelpDisplayed = false;
   private int[] path = new int[2];
   private int[] path_Auto = new int[2];
   private int[] path_AutoPlayWait = new int[2];
   private int[] path_AutoPlayFit = new int[2];
   private int[] path_AutoSweeper = new int[2];
   private int aiState = -1;
   private static int particleIndex = 0;
   /**
    * Five particle slots sharing one index: remaining time here, total time in bonusArr2, and x
    * and y offsets in bonusArr3 and bonusArr4.
    */
   private static int[] bonusArr = new int[5];
   private static int[] bonusArr2 = new int[5];
   private static int[] bonusArr3 = new int[5];
   private static int[] bonusArr4 = new int[5];
   private static int particleCount = 0;
   private static int particleTimer = 0;
   private int particleDelay = 0;
   private static int hintFlag = 0;
   private static int hintTipsIndex = 0;
   private static int hintTipsTimer = 0;
   private static int hintSlowDownTimer = 0;
   private static int hintSlowDownState = 0;

   AiCar(int kind) {
      this.kind = kind;
   }

   AiCar() {
      kind = -1;
   }

   // Starts an overlay timer unless a running one has a lower or equal priority value.
   private static void scheduleTimer(int frame, int showState, int timeMax) {
      // Example: with a timer running at timerMin 50, a request with timeMax 30 replaces it, but
      // one with 50 or 60 is ignored.
      if (overlayFrame == -1 || timerMin > timeMax) {
         overlayFrame = frame;
         // Restarts the elapsed count so the new limit is measured from now.
         messageText = 0;
         overlayLimit = showState;
         timerMin = timeMax;
         eventSource = Game.sprites[1];
      }
   }

   static void advanceTimer(int dt) {
      // A stopped timer (-1) ignores dt, so elapsed time never builds up while idle.
      if (overlayFrame >= 0) {
         messageText += dt;
         // Example: a limit of 1000 and dt 400 per call gives 400, 800, then 1200, so the third
         // call cancels.
         if (messageText > overlayLimit) {
            cancelTimer();
         }
      }
   }

   static void cancelTimer() {
      overlayFrame = -1;
      messageText = 0;
      // Resets the priority; a stopped timer accepts any request anyway, because overlayFrame is
      // -1.
      timerMin = 100;
   }

   /**
    * Callers pass 3 to 6; any other value leaves maxCvhp at 0, and the division below then throws
    * ArithmeticException. Each stage sets stageSpeed, starts an effect and reads its row of stage
    * parameters.
    */
   private void setStage(int controlMode) {
      this.controlMode = controlMode;
      int maxCvhp = 0;
      int grade = 0;
      if (this.controlMode == 3) {
         Game.playSound(24);
         Game.stageSpeed = 30;
         Game.startEffect(3000, 0, 1, 2);
         maxCvhp = Game.stageParam(3, 7);
         grade = Game.stageParam(3, 5);
      } else if (this.controlMode == 4) {
         Game.stageSpeed = 50;
         Game.startEffect(3000, 0, 1, 3);
         maxCvhp = Game.stageParam(4, 7);
         grade = Game.stageParam(4, 5);
         // reaching this stage inside the bonus window skips straight to stage 5
         if (Game.bonusWindowStart > 0 && Game.gameTime >= Game.bonusWindowStart
               && Game.gameTime <= Game.bonusWindowStart + Game.bonusWindowLength / 10) {
            Game.playSound(28);
            Game.showMessage(Game.getText(1204), 38, 118, 6);
            // Only controlMode changes here; stageSpeed and the parameters already loaded stay
            // those of stage 4, and the dead2 flag set below lets updateFlags enable bit 15.
            this.controlMode = 5;
            // Clearing the window start keeps the same window from promoting a second time.
            Game.bonusWindowStart = 0;
            Game.bonusCount = Game.bonusCount + 1;
            dead2 = true;
         } else {
            Game.playSound(24);
         }
      } else if (this.controlMode == 5) {
         Game.playSound(24);
         Game.stageSpeed = 70;
         Game.startEffect(3000, 0, 1, 3);
         maxCvhp = Game.stageParam(5, 7);
         grade = Game.stageParam(5, 5);
      } else if (this.controlMode == 6) {
         Game.playSound(24);
         Game.stageSpeed = 120;
         Game.startEffect(3000, 0, 1, 3);
         maxCvhp = Game.stageParam(7, 7);
         grade = Game.stageParam(7, 5);
      }

      // Difficulty scales the maximum except in stage 6, e.g. maxCvhp 200 at difficultyPercent 150
      // becomes 300.
      if (this.controlMode != 6) {
         maxCvhp = maxCvhp * Game.difficultyPercent / 100;
      }

      // 12-bit fixed-point ratio, e.g. grade 50 with maxCvhp 200 gives (50 << 12) / 200 = 1024, a
      // quarter.
      this.cvState = (grade << 12) / maxCvhp;
      // Evaluates to 409600, that is 100 in 12-bit fixed point; the shift stays inside int range.
      this.finishOrder = (100000 << 12) / 1000;
      // Zero restarts the sprite-3 animations, whose frame drawFrames takes as cvLearnSpeed / 58.
      this.cvLearnSpeed = 0;
      // Stage 3 maps to palette 0 and stage 6 to palette 3, before clamping.
      this.trackIndexB = this.controlMode - 3;
      // clamp to the number of palettes of sprite 3
      if (this.trackIndexB < 0) {
         this.trackIndexB = 0;
      } else if (this.trackIndexB > ((Game.sprites[3].flags & 1073741824) != 0 ? Game.sprites[3].counts[0]
            : Game.sprites[3].count) - 1) {
         this.trackIndexB = ((Game.sprites[3].flags & 1073741824) != 0 ? Game.sprites[3].counts[0]
               : Game.sprites[3].count) - 1;
      }

   }

   /**
    * Clears both masks and sets bits only for kind 0 or kind 1, so any other kind draws no
    * optional layers. The bits set here select the cases drawFrames draws, so this runs before
    * drawing a frame.
    */
   public final void updateFlags() {
      this.show = 0;
      this.animState = 0;
      if (this.kind == 1) {
         this.show |= 1<<18;
         if (this.controlMode >= 3) this.show |= 1<<5;
         if (Game.highDetail && Game.settingOf(Game.displaySetting) == 0) this.show |= 1<<16;
      } else if (this.kind == 0) {
         this.show |= 1<<18;
         // This air-time bit goes into animState, while drawFrames tests bit 1 of the mask it is
         // given.
         if (this.crouchState == 0 && airTimer > 0 && !boosting) this.animState |= 1<<1;
         this.animState |= 1<<11;
         this.animState |= 1<<7;
         if (this.fireMode != 0) this.show |= 1<<0;
         if (this.crouchState == 0 && this.fireMode == 0 && !boosting) if (Game.levelId != 29) this.show |= 1 << 4;
         if (this.controlMode == 0) this.show |= 1 << 13;
         if (Game.settingOf(Game.displaySetting) == 0) this.show |= 1 << 16;
         // Lets cases 8 and 9 of drawFrames draw the sprite 3 or sprite 2 overlay.
         if (this.finishOrder > 0) this.show |= 1 << 5;
         // Bit 14 plays sprite 3 animation 1 once, and bit 15 loops animation 2, both in cases 16
         // to 18.
         if (this.finishOrder > 0 && this.crouchState == 0) {
            this.show |= 1<<14;
            if (this.controlMode == 5 && this.dead2) {
               this.show |= 1 << 15;
            }
         }
         if (Game.dustEnabled && this.speed > 0 && crouchState == 0 && this.kind == 0 && !boosting) this.show |= 1<<17;
         if(Game.gameMode == 8){
            this.show |= 1 << 6;
         }

         // Reduces to: boosting, or animFrame is 0, 1, 7 or 8, which are the frames that case 19
         // maps to skin poses.
         if ((!this.boosting && (this.animFrame == 1 ||
                                 this.animFrame == 0 ||
                                 this.animFrame == 7 ||
                                 this.animFrame == 8)) || this.boosting) {
            // Bit 8 is set only when the skin entry at index 5 is not -1; drawFrames reads the
            // same entry to pick the skin frame.
            int diff = Game.carTable[this.lane3][11];
            byte b = Game.carSkins[this.lane3];
            if (Game.skinTable[diff][b][5] != -1) this.show |= 1 << 8;
         }
      }

      // advance the icon animation and stop it after its last frame
      if (this.kind == 0 && messageTimer >= 0 && ++messageTimer >= Game.sprites[5].animLength(6)) {
         messageTimer = -1;
      }
   }

   /**
    * Draws only the layers attached to sub-frames, at x,y plus each sub-frame's scaled offset; the
    * brake or hurt branch replaces the normal pass completely.
    */
   private void drawFrames(int show, int x, int y) {
      int mirror = 0;
      Shape sh = this.frame;
      short[][] frameTable = this.loadTableA;
      int currentFrame = this.animFrame;
      // Boosting swaps in drawFrame and mirrors the offsets unless flipped is set.
      if (this.boosting && this.drawFrame >= 0) {
         currentFrame = this.drawFrame;
         mirror = this.flipped ? 0 : 1;
      } else if (this.brakeTimer > 0 || this.hurtTimer > 0) {
         AiCar p = this;
         boolean flipX = this.mode == 2;
         Shape frame = defaultImage;
         short[][] frameHitColor = defaultLoadTable;
         int hitColor = p.frameColor;
         // A missing table or row for frameColor draws nothing.
         if (frameHitColor != null && hitColor < frameHitColor.length && frameHitColor[hitColor] != null) {
            short[] staticFrame = frameHitColor[hitColor];
            int subFrameStatic = frame.subFrameCount(hitColor);

            for (int i = 0; i < subFrameStatic; ++i) {
               int offsetX = 0;
               int offsetY = 0;
               int subType;
               // Types 31 and above carry no offset and draw at x,y; e.g. type 3 reads entries 6
               // and 7.
               if ((subType = frame.subFrameType(hitColor, i)) < 31) {
                  int idx = subType << 1;
                  offsetX = p.scaleByPercent(staticFrame[idx]);
                  offsetY = p.scaleByPercent(staticFrame[idx + 1]);
                  if (flipX) {
                     offsetX = -offsetX;
                  }
               }

               int fx = x + offsetX;
               int fy = y + offsetY;
               switch (subType) {
                  case 0:
                     // Parts appear only during a hurt with mode 2 or -2, and mode 2 selects the
                     // mirrored draw.
                     if (p.hurtTimer > 0 && (p.mode == 2 || p.mode == -2)) {
                        Game.sprites[7].drawPart(Screen.graphics, p.frameColor, 0, fx, fy, p.mode == 2 ? 1 : 0);
                     }
                     break;
                  case 1:
                     if (p.hurtTimer > 0 && (p.mode == 2 || p.mode == -2)) {
                        Game.sprites[7].drawPart(Screen.graphics, p.frameColor, 1, fx, fy, p.mode == 2 ? 1 : 0);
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

      // A missing row for the frame skips the whole pass without error.
      if (frameTable != null && currentFrame < frameTable.length && frameTable[currentFrame] != null) {
         short[] subFrame = frameTable[currentFrame];
         int subFrameCount = sh.subFrameCount(currentFrame);

         for (int i = 0; i < subFrameCount; ++i) {
            int offsetX = 0;
            int offsetY = 0;
            int subType;
            if ((subType = sh.subFrameType(currentFrame, i)) < 31) {
               int idx = subType << 1;
               offsetX = this.scaleByPercent(subFrame[idx]);
               offsetY = this.scaleByPercent(subFrame[idx + 1]);
               if (mirror != 0) {
                  offsetX = -offsetX;
               }
            }

            int fx = x + offsetX;
            int fy = y + offsetY;
            int frameIdx;
            int animLength;
            int length;
            int cur;
            switch (subType) {
               case 0:
               case 1:
                  // The icon uses flip 0 when fireMode is 1 and flip 1 otherwise.
                  if (this.kind == 0 && messageTimer >= 0) {
                     Game.sprites[5].drawAnim(Screen.graphics, 6, messageTimer, fx, fy, this.fireMode == 1 ? 0 : 1);
                  }

                  if ((show & 1<<16) != 0) {
                     if (this.kind == 1) {
                        // Non-player cars draw the marker at bodyAlpha percent; kind 0 draws it at
                        // full size.
                        Game.sprites[5].drawScaled(Screen.graphics, Game.carTable[this.lane3][13], fx, fy, 0, this.bodyAlpha);
                     } else {
                        Game.sprites[5].drawFrame(Screen.graphics, Game.carTable[this.lane3][13], fx, fy, 0);
                     }
                  }

                  if ((show & 1<<13) != 0) {
                     Game.sprites[5].drawFrame(Screen.graphics, Game.carTable[this.lane3][13], fx, fy, 0);
                  }
                  break;
               case 8:
               case 9:
                  if (!Game.lowDetail && (show & 1<<5) != 0) {
                     // Example: cvLearnSpeed 580 gives frame 10; kind 0 plays sprite 3 animation 0
                     // until that frame reaches its length, then cycles sprite 2 frames.
                     cur = this.cvLearnSpeed / 58;
                     length = Game.sprites[3].animLength(0);
                     if (this.kind == 0 && cur < length) {
                        Game.sprites[3].setPalette(this.trackIndexB);
                        Game.sprites[3].drawAnim(Screen.graphics, 0, cur % length, fx, fy, 0);
                     } else {
                        animLength = Game.sprites[2].animLength(0);
                        Game.sprites[2].setPalette(this.trackIndexB);
                        if (this.kind == 0) {
                           Game.sprites[2].drawFrame(Screen.graphics, cur % animLength, fx, fy, 0);
                        } else {
                           // bonusLevel in 12-bit fixed point becomes a rounded percent, e.g. 2048
                           // gives (204800 + 2048) >> 12 = 50.
                           int percent = this.bonusLevel * 100 + 2048 >> 12;
                           Game.sprites[2].drawScaled(Screen.graphics, cur % animLength, fx, fy, 0, percent);
                        }
                     }
                  }
                  break;
               case 10:
                  if ((show & 1<<1) != 0) this.drawTrail(fx, fy);
                  if ((show & 1<<17) != 0) {
                     animLength = Game.sprites[5].animLength(5);
                     Game.sprites[5].drawAnim(Screen.graphics, 5, Game.frameCounter % animLength, fx, fy, 0);
                  }
                  if ((show & 1<<4) != 0) this.drawEffects(fx, fy);
                  break;
               case 11:
                  if ((show & 1<<1) != 0) this.drawTrail(fx, fy);
                  if ((show & 1<<17) != 0) {
                     animLength = Game.sprites[5].animLength(5);
                     // Same as case 11's twin above except that the dust is drawn with flip 1.
                     Game.sprites[5].drawAnim(Screen.graphics, 5, Game.frameCounter % animLength, fx, fy, 1);
                  }
                  if ((show & 1<<4) != 0) this.drawEffects(fx, fy);
                  break;
               case 12:
               case 13:
                  if ((show & 1<<1) != 0) {
                     // The line runs 70 pixels down from the sub-frame point, with its lower end
                     // shifted sideways by the computed length.
                     cur = -this.aimAngle;
                     length = fx - this.baseX;
                     // horizontal shift of the line end, from the aim angle and the distance to the base
                     length = 50 * Screen.sin(Screen.quarterTurn - cur) / Screen.sin(cur) + (length >> 1);
                     int color = EXP_COLOR_TABLE[2][0];
                     Screen.graphics.setColor(color);

                     // Eight adjacent lines, dx from -4 to 3, fill the band in the first color.
                     for (int dx = -4; dx < 4; ++dx) {
                        Screen.graphics.drawLine(fx + dx, fy, fx + dx + length, fy + 70);
                     }

                     color = EXP_COLOR_TABLE[2][1];
                     Screen.graphics.setColor(color);
                     // The second color redraws the two outer edges at -4 and +4.
                     Screen.graphics.drawLine(fx - 4, fy, fx - 4 + length, fy + 70);
                     Screen.graphics.drawLine(fx + 4, fy, fx + 4 + length, fy + 70);
                  }
                  break;
               case 14:
                  if ((show & 1<<6) != 0) {
                     animLength = Game.sprites[5].animLength(9);
                     Game.sprites[5].drawAnim(Screen.graphics, 9, Game.frameCounter % animLength, fx, fy, 0);
                  }
                  break;
               case 16:
               case 17:
               case 18:
                  if ((show & 1<<0) != 0) {
                     cur = -this.aimAngle;
                     length = fx - this.baseX;
                     length = 50 * Screen.sin(Screen.quarterTurn - cur) / Screen.sin(cur) + (length >> 1);

                     // Only slots with time left are drawn; each moves along the same slanted line
                     // as the aim line.
                     for (int k = 0; k < 5; ++k) {
                        if (bonusArr[k] > 0) {
                           // fixed-point progress of the particle along its path
                           int progress = (bonusArr2[k] - bonusArr[k] << 12) / bonusArr2[k];
                           // Example: total 20 with 5 remaining gives (15 << 12) / 20 = 3072,
                           // three quarters of the way.
                           int spread = (Effects.particleScaleEnd - Effects.particleScaleStart) * progress;
                           int drift = this.lateralDrift - Game.viewAngle;
                           // The scale grows from the start value toward the end value with
                           // progress, enlarged by the absolute sine term of the drift relative to
                           // the view angle, then is converted from fixed point to percent.
                           int percent = (Effects.particleScaleStart
                                 + (spread * (Screen.fixedOne + Math.abs(Screen.sin(Screen.quarterTurn - drift)) * 3 + 2048 >> 12) + 2048 >> 12))
                                 * 100 + 2048 >> 12;
                           // The position is the slot's own offset plus progress times the
                           // horizontal shift and times 70 downward, each rounded out of fixed
                           // point.
                           Game.sprites[5].drawScaled(Screen.graphics, 0, bonusArr3[k] + fx + (length * progress + 2048 >> 12),
                                 bonusArr4[k] + fy + (progress * 70 + 2048 >> 12), 0, percent);
                        }
                     }
                  }

                  if ((show & 1<<14) != 0) {
                     // Here frameIdx holds the animation length and animLength the current frame;
                     // once the frame reaches the length, nothing is drawn.
                     frameIdx = Game.sprites[3].animLength(1);
                     animLength = this.cvLearnSpeed / 58;
                     if (animLength < frameIdx) {
                        Game.sprites[3].setPalette(this.trackIndexB);
                        Game.sprites[3].drawAnim(Screen.graphics, 1, animLength % frameIdx, fx, fy, 0);
                     }
                  }

                  // Bit 15 wraps with modulo, so this animation repeats instead of stopping.
                  if ((show & 1<<15) != 0) {
                     frameIdx = Game.sprites[3].animLength(2);
                     animLength = this.cvLearnSpeed / 58;
                     Game.sprites[3].setPalette(this.trackIndexB);
                     Game.sprites[3].drawAnim(Screen.graphics, 2, animLength % frameIdx, fx, fy, 0);
                  }
                  break;
               case 19:
                  if ((show & 1<<8) != 0) {
                     // Column 11 of the car table and the car's skin pick the skin entry; its
                     // index-5 value chooses the frame pair.
                     frameIdx = Game.carTable[this.lane3][11];
                     length = Game.carSkins[this.lane3];
                     animLength = Game.skinTable[frameIdx][length][5];
                     cur = Game.carPalettes[this.lane3];
                     int pose = 0;
                     int flip = 0;
                     // Frames 7 and 8 reuse poses 1 and 0 with flip 1; while boosting, flip is 1
                     // unless flipped is set, and frames other than 0 and 1 add 2.
                     if (!this.boosting) {
                        switch (this.animFrame) {
                           case 0:
                              pose = 0;
                              break;
                           case 1:
                              pose = 1;
                              break;
                           case 7:
                              pose = 1;
                              flip = 1;
                              break;
                           case 8:
                              pose = 0;
                              flip = 1;
                              break;
                           default:
                              break;
                        }
                     } else {
                        switch (this.animFrame) {
                           case 0:
                              pose = 0;
                              flip = 0 | (this.flipped ? 0 : 1);
                              break;
                           case 1:
                              pose = 1;
                              flip = 0 | (this.flipped ? 0 : 1);
                              break;
                           default:
                              pose = 0;
                              flip = 2 | (this.flipped ? 0 : 1);
                              break;
                        }
                     }

                     // Example: entry 3 with pose 1 gives frame 12 + 6 + 1 = 19.
                     int skinFrame = 12 + (animLength << 1) + pose;
                     Game.sprites[52].setPalette(cur);
                     // Scaled drawing is used only in scaled mode and when bodyAlpha is not
                     // exactly 100.
                     if (Game.scaledMode && this.bodyAlpha != 100) {
                        Game.sprites[52].drawScaled(Screen.graphics, skinFrame, fx, fy, flip, this.bodyAlpha);
                     } else {
                        Game.sprites[52].drawFrame(Screen.graphics, skinFrame, fx, fy, flip);
                     }
                  }
                  break;
               case 30:
                  if ((show & 1<<18) != 0) {
                     int pose = 0;
                     // The value 2 goes into the same argument slot that carries flip values in
                     // the draws above.
                     if (this.boosting && this.animFrame != 1 && this.animFrame != 0) pose = 2;
                     Game.sprites[1].drawScaled(Screen.graphics, 56, fx, fy, pose, this.bodyAlpha);
                  }
                  break;
               default:
                  break;
            }
         }

      }
   }

   /**
    * Each border moves in by shoulderWidth when its lane flag is set (bit 0 left, bit 1 right) and
    * by hitBox[5]. Example: halfRoadWidth 100, shoulderWidth 20, flags 1, hitBox[5] 10 give -70 to
    * 90, so -80 becomes -70.
    */
   private int clampX(int trafficLane) {
      int dis = this.hitBox[5];
      int aux = this.lane;
      int leftBorder = -Game.halfRoadWidth + (Game.laneFlags[aux] & 1) * Game.shoulderWidth + dis;
      aux = this.lane;
      int rihgtBorder = Game.halfRoadWidth - (Game.laneFlags[aux] >> 1 & 1) * Game.shoulderWidth - dis;
      if (trafficLane < leftBorder) {
         trafficLane = leftBorder;
      } else if (trafficLane > rihgtBorder) {
         trafficLane = rihgtBorder;
      }

      return trafficLane;
   }

   private final int scaleByPercent(int value) {
      int result = value;
      // Applies to any car in scaled mode and otherwise only to cars other than the player;
      // bodyAlpha from 98 to 102 leaves the value as it is.
      if ((Game.scaledMode || this != Game.playerCar) && Math.abs(this.bodyAlpha - 100) > 2) {
         // value times bodyAlpha must stay below 524288 in magnitude, or the shift and multiply
         // overflow int.
         int a = value << 12;
         int percent = this.bodyAlpha;
         int temp = a * percent / 100;
         temp += Screen.fixedOne >> 1;
         // Drops the fraction; the 2048 added next rounds while shifting back to whole units.
         result = temp >> 12 << 12;
         result += 2048;
         result >>= 12;
      }

      return result;
   }

   final void setCurrentIndex(int persentage) {
      this.aiState = persentage;
   }

   /**
    * carIndex is not read; only cars[0] is adjusted, and only while it is kind 1 and not boosting.
    */
   private static void clampEnergy(int carIndex, int affect) {
      // runs a single pass over the first car
      for (int i = 0; i >= 0; --i) {
         if (Game.cars[0].kind == 1 && !Game.cars[0].boosting) {
            // A negative affect keeps the current target and only applies the cap, e.g. 150 with
            // maxSpeed 100 becomes 100; affect 120 also ends at 100.
            if (affect >= 0) {
               Game.cars[0].targetSpeed = affect;
            }

            if (Game.cars[0].targetSpeed > Game.cars[0].maxSpeed) {
               Game.cars[0].targetSpeed = Game.cars[0].maxSpeed;
            }

         }
      }
   }

   /**
    * Treats equal positions as ahead. Otherwise the car counts as ahead when it is on the far side
    * and either was behind last frame, meaning it passed, or its hitbox still overlaps the other
    * car's. Each car's extents are read at offsets of its own lane2 around index 5.
    */
   private boolean isAhead(AiCar car) {
      // lane2 must keep 5 + lane2 and 5 - lane2 inside each hitBox array.
      int dX0 = this.hitBox[5 + this.lane2];
      int dX1 = this.hitBox[5 - this.lane2];
      int oX0 = car.hitBox[5 + car.lane2];
      int oX1 = car.hitBox[5 - car.lane2];
      if (this.xPos == car.xPos) {
         return true;
      } else if (this.xPos > car.xPos && (this.prevXPos < car.prevXPos || this.xPos - dX0 < car.xPos + oX1)) {
         return true;
      } else {
         // Mirror case for the smaller x: ahead if it was on the larger side last frame or its
         // extent still overlaps the other car's.
         return this.xPos < car.xPos && (this.prevXPos > car.prevXPos || this.xPos + dX1 > car.xPos - oX0);
      }
   }
}
