/**
 * Resolves a car's contacts with other cars and with sprite tiles in its current row, then turns
 * each contact into effect flags that change speed, steering, timers and crash state.
 * resolveContact tests four geometric zones against another car; it either only reports a hit
 * (probe mode) or repositions this car and calls applyEffect on both cars, or handOff when the
 * other car is out of normal control. collectRowSprites scans the tile row once the car's lane
 * differs from lastRow, builds each sprite part's horizontal span and passes overlaps to
 * resolveSprite, which dispatches on the part's type code and uses startBrake for brake and ramp
 * tiles. applyEffect is where every path meets: its flag bits pick one response, and bit 0x10 puts
 * the car into the boosting crash state that later contact tests skip. The static fields
 * cycleCounter, linkTriggered, fxCounter, cameraLock, rampHintShown and menuIndex are shared by
 * every car.
 */
final class AiCar {
    int xPos;
    private int prevXPos;
    private int lastRow;
    private int prevSubX;
    int offsetX;
    int variant;
    int lane;
    int speed;
    int targetSpeed;
    /**
     * Countdown read when a car is hit: at zero or below, a kind 1 or kind 3 car escalates a hit
     * to a crash (flag 16) instead of a lighter effect.
     */
    private int delayTicks;
    /**
     * Extents: hitBox[5 + lane2] is taken as the left reach and hitBox[5 - lane2] as the right
     * reach of the car's span, and hitBox[11] is the depth reach used by resolveContact's zone
     * tests.
     */
    int hitBox[];
    boolean active;
    boolean quiet;
    /**
     * Compared with the other car's value in resolveContact: whether the two match decides on
     * which side of zero the 3072 wrap window lies.
     */
    private boolean dead;
    /**
     * Set by a crash in applyEffect; while set, applyEffect ignores new effects and resolveContact
     * skips this car unless it is kind 0.
     */
    boolean boosting;
    int aimAngle;
    int aimX;
    int kind;
    /**
     * Set to 40 or -40 by side knocks on cars other than kind 0, and to 0 when a delayed
     * escalation turns into a crash.
     */
    private int progressRate;
    int controlMode;
    private int lateralDrift;
    int fireMode;
    int crouchState;
    private int baseRange;
    int bodyIndex;
    private int heatRate;
    /**
     * Shared by all cars; cleared by handOff when the hitter is kind 0, and by special sprite
     * parts whose type is flagged in Tuning.clearsCounter.
     */
    static int cycleCounter;
    int state;
    private int baseY2;
    // Effect flags applied to {other car, this car} on a side push
    private static int fxTable[][] = {{4, 128}, {256, 514}, {2, 256}, {128, 516}, {4, 2}, {256, 514}, {2, 4}, {128, 516}};
    int pathY[];
    int climbRate;
    int lane2;
    int linkId;
    boolean dead2 = false;
    private int savedCrouch;
    int boostTimer;
    private int fadeTimer;
    private int burstCount;
    private int prevSubY;
    /**
     * Raised whenever a car with nonzero linkId touches a wall, ramp or brake part.
     */
    static boolean linkTriggered;
    /**
     * Holds the impact of the most recent handOff.
     */
    private static int fxCounter = 0;
    static Shape shape;
    /**
     * Ramp hint is shown only while this is false; a repeated ramp entry clears it again.
     */
    private static boolean rampHintShown = false;
    private static boolean cameraLock = false;
    static int raceMode;
    int finishOrder;
    private long lastUpdateTime;
    /**
     * Used by applyEffect as a countdown that rate-limits the kind 0 light-hit sound: it is
     * reloaded from Game.hitSoundDelay when it runs out and otherwise reduced by Clock.delta.
     */
    static int menuIndex;
    boolean wasHit;
    /**
     * Set on the player to PhysicsConstants.pushDelay when the player steers into a side push.
     */
    private int pushCooldown;
    private boolean flipped;
    /**
     * Ramp direction from type 12 parts: 1 or 2 on normal tiles, -1 or -2 on mirrored ones; brake
     * paths reset it to 0.
     */
    public int mode = 0;
    /**
     * Set to 14 by ordinary brakes and ramps and to 16 by type 18 parts.
     */
    public int brakeTimer = 0;
    private int brakeDuration = 0;
    /**
     * Set from startBrake's argument (22 for type 11, 11 for a repeated ramp) or to 26 by type 18.
     */
    private int accelBase = 0;
    /**
     * Ramp entry marker: 2 when the car enters from the near side, 1 from the far side, and 0
     * after a repeated near-side entry.
     */
    private int frameStep2 = 0;
    private boolean heavyBrake = false;
    int animState = 0;
    private int animCount = 0;
    private int animFrame2 = 0;
    /**
     * Set to 1 when a kind 2 car with negative climbRate meets a non-special brake or ramp part,
     * instead of starting the brake.
     */
    private int stallState = 0;

    /**
     * Returns true when this car touches the other in one of four zones: two side zones where both
     * gaps are within the depth reach, and two bands up to 3072 wide ahead of or behind it. With
     * flag true it only reports the contact and changes no state; with flag false it moves this
     * car and applies effects. Both gaps come from wrappedDelta, one over the lane/offsetX pairs
     * and one over the lastRow/prevSubX pairs.
     */
    private boolean resolveContact(AiCar other, boolean flag)
    {
        // Precedence makes this !active || (boosting && kind != 0), so a crashed kind 0 car is
        // still tested.
        if(!active || boosting && kind != 0)
            return false;
        if(this == other)
            return false;
        // A kind 0 other car is never excluded here, even when inactive or boosting.
        if((!other.active || other.boosting) && other.kind != 0)
            return false;
        // Cars whose crouchState values differ by more than 100 never touch; for example 0 against
        // 150 returns false.
        if(Math.abs(crouchState - other.crouchState) > 100) {
            return false;
        }
        // d and d1 are this car's left and right reach, s and s1 the other car's, and d2 and s2
        // the two depth reaches.
        int d = hitBox[5 + lane2];
        int d1 = hitBox[5 - lane2];
        int d2 = hitBox[11];
        int s = other.hitBox[5 + other.lane2];
        int s1 = other.hitBox[5 - other.lane2];
        int s2 = other.hitBox[11];
        int otherX = other.xPos;
        int spriteYOffset = wrappedDelta(lane, offsetX, other.lane, other.offsetX);
        int rowDist = wrappedDelta(lastRow, prevSubX, other.lastRow, other.prevSubX);
        // In probe mode, cars with equal dead values must lie within [-3072, 0] and cars with
        // unequal values within [0, 3072]; anything else is no contact.
        if(flag && ((spriteYOffset > 0 || spriteYOffset < -3072) && dead == other.dead || (spriteYOffset < 0 || spriteYOffset > 3072) && dead != other.dead))
            return false;
        // The probe offset is then moved by one 3072 window to the other side of zero; for
        // example, equal dead values and an offset of -1000 give 2072, which is then tested
        // against the zones below.
        if(flag && (spriteYOffset < 0 && dead == other.dead || spriteYOffset > 0 && dead != other.dead))
            if(spriteYOffset < 0)
                spriteYOffset += 3072;
            else
                spriteYOffset -= 3072;
        // The absolute speed difference is the impact passed with side and rear effects.
        int diff = Math.abs(other.speed - speed);
        // First side zone: rowDist in [0, s2) and an offset below the other car's depth reach.
        if(rowDist >= 0 && rowDist - s2 < 0 && spriteYOffset - s2 < 0)
        {
            if(isAhead(other))
            {
                // Without probing, this car is placed flush beside the other on the side it came
                // from last frame; with otherX 1000, s 200 and d1 150 it lands at 650.
                if(!flag)
                    if(prevXPos < other.prevXPos)
                    {
                        xPos = (otherX - s) - d1;
                        // Row of fxTable: 2 when pushing from the left and 0 from the right, plus
                        // 4 for a kind 1 car and 1 while the matching steer key is held; for
                        // example kind 1 with the right key gives row 7, so the other gets 128 and
                        // this car 516 (0x200 plus 0x4).
                        int idx = 2;
                        if((other.kind == 0 || other.kind == 1) && (kind == 1 || kind == 3))
                        {
                            // A car out of normal control (controlMode above 5 or dead2) takes no
                            // side push; handOff crashes this car instead.
                            if(other.controlMode <= 5 && !other.dead2)
                            {
                                if(kind == 1)
                                    idx += 4;
                                if(Game.isKeyDown(Game.rightKey))
                                    idx++;
                                other.applyEffect(this, fxTable[idx][0], diff);
                                applyEffect(other, fxTable[idx][1], diff);
                                // Only a held steer key on a car that is not boosting starts the
                                // player's push cooldown.
                                if(Game.isKeyDown(Game.rightKey) && !boosting)
                                    Game.player.pushCooldown = PhysicsConstants.pushDelay;
                            } else
                            {
                                handOff(other, this, diff);
                            }
                        }
                    } else
                    {
                        // Mirror case: this car goes to the other car's right edge plus its own
                        // left reach, and the table row starts at 0.
                        xPos = (otherX + s1) + d;
                        int idx = 0;
                        if((other.kind == 0 || other.kind == 1) && (kind == 1 || kind == 3))
                        {
                            if(other.controlMode <= 5 && !other.dead2)
                            {
                                if(kind == 1)
                                    idx += 4;
                                if(Game.isKeyDown(Game.leftKey))
                                    idx++;
                                other.applyEffect(this, fxTable[idx][0], diff);
                                applyEffect(other, fxTable[idx][1], diff);
                                if(Game.isKeyDown(Game.leftKey) && !boosting)
                                    Game.player.pushCooldown = PhysicsConstants.pushDelay;
                            } else
                            {
                                handOff(other, this, diff);
                            }
                        }
                    }
                // Reports contact even in probe mode and even when the kinds qualify for no
                // effect.
                return true;
            }
        } else
        if(rowDist >= 0 && spriteYOffset - s2 > -3072 && spriteYOffset - s2 < 0 && isAhead(other))
        {
            if(!flag)
                if(dead == !other.dead)
                {
                    int tmp = other.speed + speed;
                    // A kind 2 car halves its own speed and both cars get the heavy 0x20 effect;
                    // other kinds give the other car 0x20 and take the light flag 1 themselves.
                    if(kind == 2)
                    {
                        speed >>= 1;
                        if(other.controlMode <= 5 && !other.dead2)
                        {
                            // Message 1119 appears only when the second car is inactive or
                            // boosting and the third car is inactive or not in state 1.
                            if((!Game.secondCar.active || Game.secondCar.boosting) && (!Game.thirdCar.active || Game.thirdCar.state != 1))
                            {
                                Game.showMessage(1119);
                            }
                            other.applyEffect(this, 32, tmp);
                        } else
                        {
                            Game.resetCombo();
                            Game.showMessage(1128);
                        }
                        applyEffect(other, 32, tmp);
                    } else
                    {
                        other.applyEffect(this, 32, tmp);
                        applyEffect(other, 1, tmp);
                    }
                } else
                {
                    // Equal dead values: move gets the positive overlap s2 - spriteYOffset, and
                    // this car gains half the speed difference, e.g. speeds 30000 and 20000 add
                    // 5000.
                    move(s2 - spriteYOffset);
                    speed += diff >> 1;
                    if(other.controlMode <= 5 && !other.dead2)
                    {
                        other.applyEffect(this, 1, diff);
                        // decayWear is skipped only in game mode 3 when both cars are kind 1.
                        if(Game.gameMode != 3 || other.kind != kind || kind != 1)
                            decayWear();
                        // With no delay left a kind 1 or kind 3 car crashes (flag 16), and a kind
                        // 0 hitter resets the combo; otherwise this car gets flag 8.
                        if(delayTicks <= 0 && (kind == 1 || kind == 3))
                        {
                            if(other.kind == 0)
                            {
                                Game.resetCombo();
                                Game.onCarHit(this, 16);
                            }
                            applyEffect(other, 16, diff);
                        } else
                        {
                            applyEffect(other, 8, diff);
                        }
                    } else
                    {
                        // delayTicks is zeroed before the handOff crash.
                        delayTicks = 0;
                        handOff(other, this, diff);
                    }
                }
            return true;
        }
        // Second side zone for rowDist in (-d2, 0], measured with this car's depth reach; it is
        // tried again when the first zone matched but isAhead failed.
        if(rowDist <= 0 && rowDist > -d2 && spriteYOffset > -d2)
        {
            if(isAhead(other))
            {
                if(!flag)
                    if(prevXPos < other.prevXPos)
                    {
                        xPos = (otherX - s) - d1;
                        int idx = 2;
                        if((other.kind == 0 || other.kind == 1) && (kind == 1 || kind == 3))
                        {
                            if(other.controlMode <= 5 && !other.dead2)
                            {
                                if(kind == 1)
                                    idx += 4;
                                if(Game.isKeyDown(Game.rightKey))
                                    idx++;
                                other.applyEffect(this, fxTable[idx][0], diff);
                                applyEffect(other, fxTable[idx][1], diff);
                                if(Game.isKeyDown(Game.rightKey) && !boosting)
                                    Game.player.pushCooldown = PhysicsConstants.pushDelay;
                            } else
                            {
                                handOff(other, this, diff);
                            }
                        }
                    } else
                    {
                        xPos = (otherX + s1) + d;
                        int idx = 0;
                        if((other.kind == 0 || other.kind == 1) && (kind == 1 || kind == 3))
                        {
                            if(other.controlMode <= 5 && !other.dead2)
                            {
                                if(kind == 1)
                                    idx += 4;
                                if(Game.isKeyDown(Game.leftKey))
                                    idx++;
                                other.applyEffect(this, fxTable[idx][0], diff);
                                applyEffect(other, fxTable[idx][1], diff);
                                if(Game.isKeyDown(Game.leftKey) && !boosting)
                                    Game.player.pushCooldown = PhysicsConstants.pushDelay;
                            } else
                            {
                                handOff(other, this, diff);
                            }
                        }
                    }
                return true;
            }
        } else
        if(rowDist <= 0 && spriteYOffset < 3072 && spriteYOffset > -d2 && isAhead(other))
        {
            if(!flag)
                if(other.controlMode <= 5 && !other.dead2)
                {
                    move(-spriteYOffset - d2);
                    other.applyEffect(this, 8, diff);
                    applyEffect(other, 1, diff);
                } else
                {
                    handOff(other, this, diff);
                }
            return true;
        }
        // No zone matched.
        return false;
    }

    /**
     * Records the impact in fxCounter and gives the target flag 16, which applyEffect turns into a
     * crash unless the target is boosting or the game mode 3 kind 1 rule applies. A kind 0 hitter
     * also resets cycleCounter, and it resets the combo and reports the hit unless the target is
     * kind 2.
     */
    private static void handOff(AiCar other, AiCar target, int impact)
    {
        fxCounter = impact;
        if(other.kind == 0 && target.kind != 2)
        {
            Game.resetCombo();
            Game.onCarHit(target, 16);
        }
        if(other.kind == 0)
            cycleCounter = 0;
        target.applyEffect(other, 16, impact);
    }

    /**
     * Only kind 1 and kind 2 cars scan, and only while lastRow differs from lane. Cells whose top
     * four bits equal 3 hold a sprite id in their low 16 bits; cells whose top four bits equal 1
     * refer to a stage object with seven ints per entry.
     */
    private void collectRowSprites() {
        if (kind != 1 && kind != 2) {
            return;
        }

        int extentLeft = hitBox[5 + lane2];
        int extentRight = hitBox[5 - lane2];
        // Car span [xPos - left reach, xPos + right reach], compared with every sprite part span
        // below.
        int carLeft = xPos - extentLeft;
        int carRight = xPos + extentRight;

        // Lane flag bits pick the wrap shift for mirrored and normal tiles
        int shiftMirrored = (Game.laneFlags[lane] & 1) != 0 ? 1 : 0;
        int shiftNormal = (Game.laneFlags[lane] >> 1 & 1) != 0 ? 1 : 0;

        if (lastRow != lane) {
            for (int col = 0; col < Game.rowLength; col++) {
                int tile = lane * Game.rowLength + col;
                int cell;
                // Sprites without data are skipped; each sprite holds parts of five ints, of which
                // entries 0 and 1 give the span and entry 3 the type.
                if (((cell = Game.tileMap[lane * Game.rowLength + col]) >> 28 & 0xf) == 3) {
                    int spriteId = cell & 0xffff;
                    if (Game.spriteData[spriteId] == null) {
                        continue;
                    }

                    // Mirrored cells (bits 17 and 18 not both zero) negate and swap the span;
                    // entries -50 and 30 at worldX 100 with scrollX 0 and no shift give [-130,
                    // -50].
                    int mirrored = (cell >> 17 & 3) != 0 ? 1 : 0;
                    int worldX = Game.tileX(tile);
                    int step = Game.spriteData[spriteId].length / 5;
                    for (int part = 0; part < step; part++) {
                        int spriteLeft;
                        int spriteRight;
                        if (mirrored != 0) {
                            spriteLeft = -(Game.spriteData[spriteId][part * 5 + 1]) - worldX - Game.scrollX + shiftMirrored * Game.wrapWidth;
                            spriteRight = -(Game.spriteData[spriteId][part * 5 + 0]) - worldX - Game.scrollX + shiftMirrored * Game.wrapWidth;
                        } else {
                            spriteLeft = Game.spriteData[spriteId][part * 5 + 0] + worldX + Game.scrollX - shiftNormal * Game.wrapWidth;
                            spriteRight = Game.spriteData[spriteId][1 + part * 5] + worldX + Game.scrollX - shiftNormal * Game.wrapWidth;
                        }

                        // Sprite 636 is resolved per part with special set and locks the camera;
                        // other sprites are tested against each part's span but always with part
                        // 0's type code and special false.
                        if (spriteId == 636) {
                            resolveSprite(spriteId, tile, lane, part, carLeft, carRight, spriteLeft, spriteRight, true);
                            cameraLock = true;
                        } else {
                            resolveSprite(spriteId, tile, lane, 0, carLeft, carRight, spriteLeft, spriteRight, false);
                        }
                    }
                } else if ((cell >> 28 & 0xf) == 1 && Game.gameMode == 9 && !Game.pickupsDisabled) {
                    int objIndex = cell & 0xffff;
                    int objType = Game.stageObjects[Game.stage][Game.area][objIndex * 7];
                    int objBody = Game.stageObjects[Game.stage][Game.area][objIndex * 7 + 3];
                    int objX = Game.stageObjects[Game.stage][Game.area][objIndex * 7 + 5];
                    int objState = Game.stageObjects[Game.stage][Game.area][objIndex * 7 + 6];
                    int objSprite = Game.stageObjects[Game.stage][Game.area][objIndex * 7 + 1];
                    objX += Game.scrollX - shiftNormal * Game.wrapWidth;
                    int objLeft = Game.spriteData[objSprite][0] + objX;
                    int objRight = Game.spriteData[objSprite][1] + objX;
                    // An object whose body matches this car or is -1, with state 0 and type 1, is
                    // set to state 3 when its span overlaps the car.
                    if ((objBody == bodyIndex || objBody == -1) && objState == 0 && objType == 1 && carLeft <= objRight && carRight >= objLeft) {
                        Game.stageObjects[Game.stage][Game.area][objIndex * 7 + 6] = 3;
                    }
                }
            }
        }
    }

    /**
     * The spans intersect only when both overlaps are non-negative: a car at [100, 300] and a part
     * at [250, 400] give 300 and 50, a hit in which the smaller right-hand overlap pushes the car
     * out to the part's left. Only special calls act on types 0, 3, 4 and 13 to 16; types 1, 8, 9,
     * 11, 12 and 18 also act when special is false.
     */
    private final void resolveSprite(int spriteId, int tile, int row, int part, int carLeft, int carRight, int spriteLeft, int spriteRight, boolean special) {
        int overlapLeft = spriteRight - carLeft;
        int overlapRight = carRight - spriteLeft;
        if (overlapLeft >= 0 && overlapRight >= 0) {
            if (special && Tuning.clearsCounter[Game.spriteData[spriteId][3 + part * 5]]) {
                cycleCounter = 0;
            }
            int extentLeft = hitBox[5 + lane2];
            int extentRight = hitBox[5 - lane2];
            switch (Game.spriteData[spriteId][3 + part * 5]) {
                case 0:
                    if (special) {
                        if (spriteId == 636) {
                            Game.gateReached = true;
                        }
                        // The wall pushes the car out on the side of smaller overlap and syncs
                        // prevXPos so the next contact test sees no jump; flag 128 goes with a
                        // push to the right and 256 with one to the left.
                        if (overlapLeft < overlapRight) {
                            xPos = spriteRight + extentLeft;
                            prevXPos = xPos;
                            applyEffect(null, 128, speed);
                            if (linkId != 0) {
                                linkTriggered = true;
                            }
                        } else {
                            xPos = spriteLeft - extentRight;
                            prevXPos = xPos;
                            applyEffect(null, 256, speed);
                            if (linkId != 0) {
                                linkTriggered = true;
                            }
                        }
                        // A wall hit also removes a fixed 11377 from speed.
                        speed -= 11377;
                        return;
                    }
                    break;
                case 1:
                    // Script parts run the sprite's script for this row whatever special is.
                    Game.runScript(Game.spriteScripts[spriteId], row);
                    return;
                case 3:
                    if (special) {
                        Game.startEvent(Game.spriteData[spriteId][4]);
                        return;
                    }
                    break;
                case 4:
                    if (special) {
                        Game.hitHazard();
                        applyEffect(null, 16, speed);
                        return;
                    }
                    break;
                // Pickup parts: special calls play a sound and show the popup tied to the sprite
                // id; every call clears the tile.
                case 8:
                    if (special) {
                        Game.playSound(14);
                        switch (spriteId) {
                            case 208:
                                // Popup coordinates scale a 12-bit fixed-point value by 100 and
                                // round, since + binds before >>: popupX 4096 gives (409600 +
                                // 2048) >> 12 = 100.
                                Game.spawnPopup(107, 0, 100 * Game.popupX + 2048 >> 12, 100 * Game.popupY + 2048 >> 12, Game.popupWidth, Game.popupHeight, true);
                                Game.markEvent(6);
                                break;
                            case 211:
                                Game.spawnPopup(109, 0, 100 * Game.popupX + 2048 >> 12, 100 * Game.popupY + 2048 >> 12, Game.popupWidth, Game.popupHeight, true);
                                Game.markEvent(6);
                                break;
                            case 619:
                                Game.spawnPopup(27, 0, 100 * Game.popupX + 2048 >> 12, 100 * Game.popupY + 2048 >> 12, Game.popupWidth, Game.popupHeight, true);
                                Game.markEvent(6);
                                break;
                            case 632:
                                Game.spawnPopup(52, 0, 100 * Game.popupX + 2048 >> 12, 100 * Game.popupY + 2048 >> 12, Game.popupWidth, Game.popupHeight, true);
                                Game.markEvent(6);
                                break;
                            case 671:
                                Game.spawnPopup(36, 0, 100 * Game.popupX + 2048 >> 12, 100 * Game.popupY + 2048 >> 12, Game.popupWidth, Game.popupHeight, true);
                                Game.markEvent(6);
                                break;
                            case 672:
                                Game.spawnPopup(37, 0, 100 * Game.popupX + 2048 >> 12, 100 * Game.popupY + 2048 >> 12, Game.popupWidth, Game.popupHeight, true);
                                Game.markEvent(6);
                                break;
                            case 673:
                                Game.spawnPopup(38, 0, 100 * Game.popupX + 2048 >> 12, 100 * Game.popupY + 2048 >> 12, Game.popupWidth, Game.popupHeight, true);
                                Game.markEvent(6);
                                break;
                            case 677:
                                Game.spawnPopup(28, 0, 100 * Game.popupX + 2048 >> 12, 100 * Game.popupY + 2048 >> 12, Game.popupWidth, Game.popupHeight, true);
                                Game.markEvent(6);
                                break;
                            case 678:
                                Game.spawnPopup(39, 0, 100 * Game.popupX + 2048 >> 12, 100 * Game.popupY + 2048 >> 12, Game.popupWidth, Game.popupHeight, true);
                                Game.markEvent(6);
                                break;
                            case 689:
                                Game.spawnPopup(13, 0, 100 * Game.popupX + 2048 >> 12, 100 * Game.popupY + 2048 >> 12, Game.popupWidth, Game.popupHeight, true);
                                Game.markEvent(6);
                                break;
                            default:
                                break;
                        }
                    }
                    Game.clearTile(tile);
                    return;
                // Same push-out as a wall but without the speed loss, and the tile is cleared
                // afterwards.
                case 9:
                    if (special) {
                        if (overlapLeft < overlapRight) {
                            xPos = spriteRight + extentLeft;
                            prevXPos = xPos;
                            applyEffect(null, 128, speed);
                            if (linkId != 0) {
                                linkTriggered = true;
                            }
                        } else {
                            xPos = spriteLeft - extentRight;
                            prevXPos = xPos;
                            applyEffect(null, 256, speed);
                            if (linkId != 0) {
                                linkTriggered = true;
                            }
                        }
                    }
                    Game.clearTile(tile);
                    return;
                case 11:
                    startBrake(special, 22);
                    return;
                case 12:
                    if (special) {
                        // Speed times 3.6, rounded out of 12-bit fixed point, must reach 20: speed
                        // 22756 gives 83969 >> 12 = 20, while 22000 gives 19.
                        if (speed * 36 / 10 + 2048 >> 12 >= 20) {
                            boolean mirroredTile = (Game.tileMap[tile] >> 17 & 3) != 0;
                            mode = 0;
                            savedCrouch = crouchState;
                            boolean repeated = false;
                            // On a normal tile, a car whose left edge starts before the part's
                            // left edge enters from the near side (mode 1); otherwise mode 2 and
                            // the one-time hint. Mirrored tiles use the right edges and negative
                            // modes.
                            if (!mirroredTile) {
                                if (carLeft < spriteLeft) {
                                    mode = 1;
                                    if (frameStep2 == 2) {
                                        repeated = true;
                                    }
                                    frameStep2 = 2;
                                } else {
                                    mode = 2;
                                    frameStep2 = 1;
                                    if (!rampHintShown) {
                                        Game.showHint(Assets.rampHint);
                                        if (!this.quiet) {
                                            Game.drawCaption(Game.text(1135), 38, 115);
                                        }
                                        Game.markEvent(18);
                                    }
                                }
                            } else if (carRight > spriteRight) {
                                mode = -1;
                                if (frameStep2 == 2) {
                                    repeated = true;
                                }
                                frameStep2 = 2;
                            } else {
                                mode = -2;
                                frameStep2 = 1;
                                if (!rampHintShown) {
                                    Game.showHint(Assets.rampHint);
                                    if (!this.quiet) {
                                        Game.drawCaption(Game.text(1135), 38, 115);
                                    }
                                    Game.markEvent(18);
                                }
                            }
                            // A near-side entry stays silent unless it repeats; a repeat sounds
                            // twice, here and after the brake starts.
                            if (frameStep2 != 2 || repeated) {
                                Game.playSound(20);
                            }
                            rampHintShown = true;
                            // A second consecutive near-side entry clears the hint flag and
                            // frameStep2, and brakes with accelBase 11.
                            if (repeated) {
                                rampHintShown = false;
                                frameStep2 = 0;
                                startBrake(special, 11);
                                Game.playSound(20);
                            }
                        }
                        if (linkId != 0) {
                            linkTriggered = true;
                        }
                        return;
                    }
                    // Non-special ramp contact stalls a descending kind 2 car; otherwise it sets a
                    // 14-tick brake without touching brakeDuration or accelBase.
                    if (kind == 2 && climbRate < 0) {
                        stallState = 1;
                        return;
                    }
                    mode = 0;
                    brakeTimer = 14;
                    break;
                // Types 13 and 14 also count in animCount; types 15 and 16 only set the frame and
                // state.
                case 13:
                    if (special) {
                        animFrame2 = 13;
                        animState = 1;
                        animCount++;
                        return;
                    }
                    break;
                case 14:
                    if (special) {
                        animFrame2 = 14;
                        animState = 1;
                        animCount++;
                        return;
                    }
                    break;
                case 15:
                    if (special) {
                        animFrame2 = 15;
                        animState = 1;
                        return;
                    }
                    break;
                case 16:
                    if (special) {
                        animFrame2 = 16;
                        animState = 0;
                        return;
                    }
                    break;
                // Type 18 is the heavy brake: 16 ticks and accelBase 26, set without the speed
                // threshold in the special path.
                case 18:
                    if (special) {
                        Game.playSound(20);
                        brakeTimer = 16;
                        mode = 0;
                        Game.showHint(Assets.stopHint);
                        if (!this.quiet) {
                            Game.drawCaption(Game.text(1135), 38, 115);
                        }
                        Game.markEvent(17);
                        if (linkId != 0) {
                            linkTriggered = true;
                        }
                    } else {
                        if (kind == 2 && climbRate < 0) {
                            stallState = 1;
                            return;
                        }
                        brakeTimer = 16;
                        mode = 0;
                    }
                    brakeDuration = brakeTimer;
                    accelBase = 26;
                    heavyBrake = true;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * A special call starts the 14-tick brake only at scaled speed 20 or more; below that,
     * brakeDuration copies whatever brakeTimer already holds. A non-special call stalls a
     * descending kind 2 car and returns before touching the brake fields.
     */
    private void startBrake(boolean special, int accelBase) {
        if (special) {
            if (speed * 36 / 10 + 2048 >> 12 >= 20) {
                Game.playSound(20);
                brakeTimer = 14;
                mode = 0;
                Game.showHint(Assets.brakeHint);
                if (!quiet) {
                    Game.drawCaption(Game.text(1135), 38, 115);
                }
                Game.markEvent(17);
            }
            if (linkId != 0) {
                linkTriggered = true;
            }
        } else {
            if (kind == 2 && climbRate < 0) {
                stallState = 1;
                return;
            }
            brakeTimer = 14;
            mode = 0;
        }
        brakeDuration = brakeTimer;
        this.accelBase = accelBase;
        heavyBrake = false;
    }

    /**
     * Only kind 1 has an effect, and only in game mode 9, where it ends the stage.
     */
    private static void onStageChange(int kind) {
        switch (kind) {
            case 0:
            case 12:
                return;

            case 1:
                switch (Game.gameMode) {
                    case 9:
                        Game.endStage();
                        return;

                    default:
                        return;
                }
        }
    }

    /**
     * The flag bits pick one primary response in priority order 0x20, 1, 0x2, 0x4, 0x80, 0x100;
     * then 0x200 may escalate, and 0x10 crashes. For example 516 runs the 0x4 side knock and then
     * the 0x200 check.
     */
    final void applyEffect(AiCar other, int flags, int impact) {
        if (boosting) {
            return;
        }
        wasHit = true;

        // A kind 2 car crashes outright at crash speed, except on the pure side flags 2 and 4. The
        // other car may be null here when the hit comes from a sprite.
        if (kind == 2 && impact >= Tuning.crashSpeed && flags != 2 && flags != 4) {
            if (other != null && other.kind == 0 && !other.boosting) {
                Game.resetCombo();
                Game.markEvent(20);
                Game.onCarHit(this, 16);
            }
            flags = 16;
        }

        if ((flags & 0x20) != 0) {
            if (kind == 0) {
                Game.shake(1000, 1, 0, 3);
            }
            // A heavy hit at crash speed on a controllable car becomes a crash; the flags are
            // replaced outright, not combined.
            if (controlMode <= 5 && (kind != 0 || !Game.player.dead2) && impact >= Tuning.crashSpeed) {
                flags = 16;
            }
            // Above 11377 the speed is quartered, so 40000 becomes 10000.
            if (controlMode <= 5 && (kind != 0 || !Game.player.dead2) && speed > 11377) {
                speed >>= 2;
            }
            boostTimer = PhysicsConstants.hitTime;
        } else if ((flags & 1) != 0) {
            if (kind == 0) {
                Game.shake(500, 1, 0, 2);
            }
            if (controlMode <= 5 && (kind != 0 || !Game.player.dead2) && speed > 11377) {
                // Above 11377 the speed loses a quarter, so 20000 becomes 15000.
                speed -= speed >> 2;
            }
            boostTimer = PhysicsConstants.hitTime;
        } else if ((flags & 0x2) != 0) {
            if (kind == 0) {
                // The player's side knock schedules a timer for half the hit time and turns aim,
                // drift and camera by the knock angle; other cars only get a sideways
                // progressRate.
                scheduleTimer(0, PhysicsConstants.hitTime >> 1, 8);
                Game.shake(400, 1, 0, 2);
                aimAngle = Tuning.knockAngle;
                lateralDrift = Tuning.knockAngle;
                Game.cameraShift = lateralDrift - Tuning.cameraKick;
            } else {
                progressRate = 40;
            }
            boostTimer = PhysicsConstants.hitTime;
        } else if ((flags & 0x4) != 0) {
            if (kind == 0) {
                scheduleTimer(1, PhysicsConstants.hitTime >> 1, 8);
                Game.shake(400, 1, 0, 2);
                aimAngle = -Tuning.knockAngle;
                lateralDrift = -Tuning.knockAngle;
                Game.cameraShift = lateralDrift + Tuning.cameraKick;
            } else {
                progressRate = -40;
            }
            boostTimer = PhysicsConstants.hitTime;
        } else if ((flags & 0x80) != 0) {
            if (kind == 0) {
                scheduleTimer(0, PhysicsConstants.hitTime >> 1, 8);
                Game.shake(400, 1, 0, 2);
                aimAngle = 0;
                lateralDrift = 0;
            }
            boostTimer = PhysicsConstants.hitTime;
        } else if ((flags & 0x100) != 0) {
            if (kind == 0) {
                scheduleTimer(1, PhysicsConstants.hitTime >> 1, 8);
                Game.shake(400, 1, 0, 2);
                aimAngle = 0;
                lateralDrift = 0;
            }
            boostTimer = PhysicsConstants.hitTime;
        }

        // Every shown call that carries 0x200 passes a car as other.
        if ((flags & 0x200) != 0) {
            if (Game.gameMode != 3 || other.kind != kind || kind != 1) {
                decayWear();
            }
            // With no delay left a kind 1 or kind 3 car turns the hit into a crash; with delay
            // remaining the 0x200 bit is cleared and the player is told about the rest.
            if (delayTicks <= 0 && (kind == 1 || kind == 3)) {
                progressRate = 0;
                flags |= 0x10;
                if (other.kind == 0) {
                    Game.resetCombo();
                    Game.onCarHit(this, 16);
                }
            } else if (delayTicks > 0 && (kind == 1 || kind == 3)) {
                // -513 is every bit except 0x200.
                flags &= -513;
                if (other.kind == 0) {
                    Game.onCarHit(this, flags);
                }
            }
        }

        // In game mode 3, kind 1 cars hit by another kind 1 car do not crash.
        if ((flags & 0x10) != 0 && (Game.gameMode != 3 || kind != 1 || other == null || kind != other.kind)) {
            boosting = true;
            boostTimer = PhysicsConstants.crashTime;
            // aimX spreads -2 * xPos in 12-bit fixed point over the crash time: xPos 1000 with
            // crashTime 50 gives -8192000 / 50 = -163840.
            aimX = (-(xPos << 1) << 12) / boostTimer;
            // The player's fade is half of 400 << 12 (819200); other cars get double (3276800); it
            // starts only when crouchState is 0.
            if (crouchState == 0) {
                if (kind == 0) {
                    fadeTimer = 400 << 12 >> 1;
                } else {
                    fadeTimer = 400 << 12 << 1;
                }
                crouchState = 1;
            }

            controlMode = 2;
            finishOrder = 0;
            if (kind == 0) {
                Game.crashCount++;
                Game.shake(2000, 0, 2, 3);
                // The player's flipped flag follows its side of zero; a kind 1 car's follows the
                // player's side.
                flipped = xPos <= 0;
            } else if (kind == 1) {
                flipped = Game.player.xPos > xPos;
            }

            // Crash sounds play only for the player or for cars hit by the player; game mode 3
            // player-versus-kind 1 crashes use sound 31.
            if (kind == 0 || kind != 0 && other != null && other.kind == 0) {
                if (Game.gameMode == 3 && other != null && (kind == 0 && other.kind == 1 || other.kind == 0 && kind == 1)) {
                    Game.playSound(31);
                    return;
                }
                Game.playSound(15);
            }
            return;
        }

        // Player feedback without a crash: hits lacking bits 1, 0x20 and 0x8 play a rate-limited
        // sound; the others play sound 14 only when the impact reaches Tuning.hurtSpeed.
        if (kind == 0) {
            if ((flags & 1) == 0 && (flags & 0x20) == 0 && (flags & 0x8) == 0) {
                if (menuIndex <= 0) {
                    menuIndex = Game.hitSoundDelay;
                    Game.playSound(14);
                    return;
                }
                menuIndex -= Clock.delta;
                return;
            }

            if (Math.abs(impact) >= Tuning.hurtSpeed) {
                Game.playSound(14);
            }
        }
    }
}
