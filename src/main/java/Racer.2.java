/**
 * Resolves contacts for one racer on a track of columns and lanes, both against another racer and
 * against the tiles of the column it occupies. checkCollision measures the gap between two racers
 * with trackDistance, and can run as a probe that only reports contact. Otherwise it corrects posX
 * and calls applyOrder on both racers, with strengths from speedTable or fixed values.
 * checkHitboxes scans the tile map for shaped tiles and pickup objects, and applyTileHit acts on
 * the part kind of each overlapping shape. Static fields such as pendingStart, aiMode, counter2
 * and flashCount are shared by every Racer, so a hit on one racer can change how another behaves.
 */
final class Racer {
    int slot;
    int state;
    boolean active2;
    private int cooldown;
    int phase;
    private boolean active;
    int width;
    boolean blocked;
    int ammo;
    static int counter2;
    boolean enraged = false;
    /**
     * Indexed as collisionBox[5 + race_tilt] for the front extent, collisionBox[5 - race_tilt] for
     * the back extent and collisionBox[11] for depth, so a change in race_tilt swaps the front and
     * back reach.
     */
    int[] collisionBox;
    int[] thresholds;
    int baseX;
    int tilt;
    int lastY;
    int state2;
    int altitude;
    int cooldown2;
    int targetSpeed;
    private int fadeStep;
    private int hitZ;
    private int moveX;
    int airborne;
    int column;
    private int homeX;
    int posX;
    private int initiative;
    int lane;
    private int homeLane;
    int formation;
    private int delayedX;
    private int lastScored;
    private int chainSprite;
    int row;
    private int frameIndex;
    private int frameDelay;
    boolean dead;
    private int bumpTime;
    int race_tilt;
    static boolean aiMode;
    /**
     * Each row is {order applied to the other racer, order applied to this racer}. checkCollision
     * picks the row: 0 or 4 when this racer is pushed ahead, 2 or 6 when it is pushed behind,
     * where the higher value is used when state is 1, and one is added while the matching forward
     * or back key is held.
     */
    private static int[][] speedTable = {
        {4, 128},
        {256, 0x202},
        {2, 256},
        {128, 0x204},
        {4, 2},
        {256, 0x202},
        {2, 4},
        {128, 0x204}
    };
    /**
     * Static, so one gate state is shared by all racers. The gate case of applyTileHit sets it
     * after a pass and uses it to sound the gate jingle and show the message only once, until a
     * second pass clears it.
     */
    private static boolean pendingStart = false;
    public int blinkCount = 0;
    public int burstLeft = 0;
    private int burstLength = 0;
    private int burstCount = 0;
    /**
     * 0 means no gate is pending, 1 means the gate was entered from the jingle side, and 2 means
     * it was entered from the other side, where a repeat entry counts as passedTwice.
     */
    private int gateSide = 0;
    private boolean burstActive = false;
    private int burstTimer = 0;
    private int hitFlashTimer = 0;
    private int stageEnd = 0;
    private int jumpTimer = 0;
    /**
     * Static, and set after every part of shape 631 has been tested, whether or not that part
     * overlapped.
     */
    private static boolean specialTileHit = false;
    /**
     * Static, and holds the impact value from the most recent knockBack by any racer.
     */
    private static int flashCount = 0;

    /**
     * Returns true when this racer touches other. With probeOnly set it changes nothing, and the
     * distance window is narrowed and shifted by 3072. Without it, posX is corrected and both
     * racers receive orders. Both racers must be active2 and alive, or be in state 0, and both
     * must be within 100 formation units of each other.
     */
    private boolean checkCollision(Racer other, boolean probeOnly) {
        if (active2 && !dead || state == 0) {
            if (this != other && (other.active2 && !other.dead || other.state == 0)) {
                Racer racer = other;
                // Racers more than 100 formation units apart are rejected before any distance is
                // computed, so later code can assume they are close.
                if (Math.abs(formation - racer.formation) > 100) {
                    return false;
                }
                int front = collisionBox[5 + race_tilt];
                int back = collisionBox[5 - race_tilt];
                int depth = collisionBox[11];
                int otherFront = racer.collisionBox[5 + racer.race_tilt];
                int otherBack = racer.collisionBox[5 - racer.race_tilt];
                int otherDepth = racer.collisionBox[11];
                int otherX = racer.posX;
                // delta is the current column/lane gap and homeDelta the gap between the home
                // positions; the sign of homeDelta selects which contact branch below can apply.
                int delta = trackDistance(column, lane, racer.column, racer.lane);
                int homeDelta = trackDistance(homeX, homeLane, racer.homeX, racer.homeLane);
                // A probe rejects gaps outside (-3072, 0] when both active flags match, and
                // outside [0, 3072] when they differ. For example, with equal flags, a delta of
                // 500 returns false at once.
                if (probeOnly && ((delta > 0 || delta < -3072) && active == racer.active
                        || (delta < 0 || delta > 3072) && active != racer.active)) {
                    return false;
                }
                // A probe that survives is shifted by one 3072 span toward the other side. For
                // example, with equal flags, a delta of -1000 becomes 2072, and that value then
                // feeds the overlap tests below.
                if (probeOnly && (delta < 0 && active == racer.active || delta > 0 && active != racer.active)) {
                    if (delta < 0) {
                        delta += 3072;
                    } else {
                        delta -= 3072;
                    }
                }
                // speedDiff is the absolute altitude gap and becomes the strength passed to
                // applyOrder and knockBack in the branches below.
                int speedDiff = Math.abs(racer.altitude - altitude);
                // Overlapping side contact with home ahead: delta and homeDelta both sit inside
                // otherDepth. isBefore decides whether this pair is handled at all.
                if (homeDelta >= 0 && homeDelta - otherDepth < 0 && delta - otherDepth < 0) {
                    if (isBefore(racer)) {
                        if (!probeOnly) {
                            // The racer with the lower initiative is the one placed behind. Its
                            // posX is set so that its back edge meets the other racer's front
                            // edge.
                            if (initiative < racer.initiative) {
                                // Attacker is behind → push attacker to the rear
                                posX = otherX - otherFront - back;
                                // Orders are exchanged only when the other racer is in state 0 or
                                // 1 and this one is in state 1 or 3; otherwise only the position
                                // is corrected.
                                if ((racer.state == 0 || racer.state == 1) && (state == 1 || state == 3)) {
                                    // An enraged other racer, or one with state2 above 5, does not
                                    // take a table order and is knocked back instead.
                                    if (racer.state2 <= 5 && !racer.enraged) {
                                        int order = state == 1 ? 6 : 2;
                                        if (Game.isKeyDown(Game.backKey)) {
                                            order++;
                                        }
                                        racer.applyOrder(this, speedTable[order][0], speedDiff);
                                        applyOrder(racer, speedTable[order][1], speedDiff);
                                        // A held key only refreshes the player's bumpTime while
                                        // this racer is alive; the shift in order row above
                                        // happens either way.
                                        if (Game.isKeyDown(Game.backKey) && !dead) {
                                            Game.player.bumpTime = Clock.now;
                                        }
                                    } else {
                                        knockBack(racer, this, speedDiff);
                                    }
                                }
                            } else {
                                // Attacker is ahead → push attacker to the front
                                posX = otherX + otherBack + front;
                                if ((racer.state == 0 || racer.state == 1) && (state == 1 || state == 3)) {
                                    if (racer.state2 <= 5 && !racer.enraged) {
                                        int order = state == 1 ? 4 : 0;
                                        if (Game.isKeyDown(Game.forwardKey)) {
                                            order++;
                                        }
                                        racer.applyOrder(this, speedTable[order][0], speedDiff);
                                        applyOrder(racer, speedTable[order][1], speedDiff);
                                        if (Game.isKeyDown(Game.forwardKey) && !dead) {
                                            Game.player.bumpTime = Clock.now;
                                        }
                                    } else {
                                        knockBack(racer, this, speedDiff);
                                    }
                                }
                            }
                        }
                        return true;
                    }
                } else if (homeDelta >= 0 && delta - otherDepth > -3072 && delta - otherDepth < 0 && isBefore(racer)) {
                    if (!probeOnly) {
                        // Only reached when the active flags differ. The strength here is the
                        // altitude sum rather than the difference, and the branch returns before
                        // the overlap push below.
                        if (active == !racer.active) {
                            int speedSum = racer.altitude + altitude;
                            // In state 2 this racer first halves its own altitude. A text message
                            // is shown only when neither the companion nor the opponent is engaged
                            // in phase 1.
                            if (state == 2) {
                                altitude >>= 1;
                                if (racer.state2 <= 5 && !racer.enraged) {
                                    if ((!Game.companion.active2 || Game.companion.dead)
                                            && (!Game.opponent.active2 || Game.opponent.phase != 1)) {
                                        Game.showText(1119);
                                    }
                                    racer.applyOrder(this, 32, speedSum);
                                } else {
                                    Game.interrupt();
                                    Game.showText(1128);
                                }
                                applyOrder(racer, 32, speedSum);
                            } else {
                                racer.applyOrder(this, 32, speedSum);
                                applyOrder(racer, 1, speedSum);
                            }
                            return true;
                        }
                        // The overlap is passed to advance2. For example, with otherDepth 200 and
                        // delta 50, advance2 receives 150, and altitude rises by half of
                        // speedDiff.
                        advance2(otherDepth - delta);
                        altitude += speedDiff >> 1;
                        if (racer.state2 <= 5 && !racer.enraged) {
                            racer.applyOrder(this, 1, speedDiff);
                            // Stamina is drained in every case except mode 3 with both racers in
                            // state 1.
                            if (Game.mode != 3 || racer.state != state || state != 1) {
                                drainStamina();
                            }
                            // With no cooldown left and state 1 or 3, this racer takes the
                            // stronger order 16, and a hit is reported when the other racer is in
                            // state 0; otherwise it takes 8.
                            if (cooldown <= 0 && (state == 1 || state == 3)) {
                                if (racer.state == 0) {
                                    Game.interrupt();
                                    Game.notifyHit(this, 16);
                                }
                                applyOrder(racer, 16, speedDiff);
                            } else {
                                applyOrder(racer, 8, speedDiff);
                            }
                        } else {
                            // The cooldown is cleared before the knockBack, so the next contact
                            // can take the strong order.
                            cooldown = 0;
                            knockBack(racer, this, speedDiff);
                        }
                    }
                    return true;
                }
                // Mirror of the first overlap case for a home behind, using this racer's own depth
                // instead of the other's. The push rules that follow are the same.
                if (homeDelta <= 0 && homeDelta > -depth && delta > -depth) {
                    if (isBefore(racer)) {
                        if (!probeOnly) {
                            if (initiative < racer.initiative) {
                                // Attacker is behind → push attacker to the rear
                                posX = otherX - otherFront - back;
                                if ((racer.state == 0 || racer.state == 1) && (state == 1 || state == 3)) {
                                    if (racer.state2 <= 5 && !racer.enraged) {
                                        int order = state == 1 ? 6 : 2;
                                        if (Game.isKeyDown(Game.backKey)) {
                                            order++;
                                        }
                                        racer.applyOrder(this, speedTable[order][0], speedDiff);
                                        applyOrder(racer, speedTable[order][1], speedDiff);
                                        if (Game.isKeyDown(Game.backKey) && !dead) {
                                            Game.player.bumpTime = Clock.now;
                                        }
                                    } else {
                                        knockBack(racer, this, speedDiff);
                                    }
                                }
                            } else {
                                // Attacker is ahead → push attacker to the front
                                posX = otherX + otherBack + front;
                                if ((racer.state == 0 || racer.state == 1) && (state == 1 || state == 3)) {
                                    if (racer.state2 <= 5 && !racer.enraged) {
                                        int order = state == 1 ? 4 : 0;
                                        if (Game.isKeyDown(Game.forwardKey)) {
                                            order++;
                                        }
                                        racer.applyOrder(this, speedTable[order][0], speedDiff);
                                        applyOrder(racer, speedTable[order][1], speedDiff);
                                        if (Game.isKeyDown(Game.forwardKey) && !dead) {
                                            Game.player.bumpTime = Clock.now;
                                        }
                                    } else {
                                        knockBack(racer, this, speedDiff);
                                    }
                                }
                            }
                        }
                        return true;
                    }
                } else if (homeDelta <= 0 && delta < 3072 && delta > -depth && isBefore(racer)) {
                    if (!probeOnly) {
                        if (racer.state2 <= 5 && !racer.enraged) {
                            advance2(-delta - depth);
                            racer.applyOrder(this, 8, speedDiff);
                            applyOrder(racer, 1, speedDiff);
                        } else {
                            knockBack(racer, this, speedDiff);
                        }
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Hits racer1 with order 16 at the given impact and records that impact in flashCount. When
     * racer is in state 0, counter2 is reset, and a hit is reported unless racer1 is in state 2.
     */
    private static void knockBack(Racer racer, Racer racer1, int impact) {
        flashCount = impact;
        if (racer.state == 0 && racer1.state != 2) {
            Game.interrupt();
            Game.notifyHit(racer1, 16);
        }
        if (racer.state == 0) {
            counter2 = 0;
        }
        racer1.applyOrder(racer, 16, impact);
    }

    private static void startIdleAnimation() {
        Game.setState(22, false, false, false);
    }

    /**
     * Runs only in states 1 and 2 and only while homeX differs from column. The span from posX -
     * front to posX + back is tested against every slot of the current column.
     */
    private void checkHitboxes() {
        if (state != 1 && state != 2) {
            return;
        }
        int front = collisionBox[5 + race_tilt];
        int back = collisionBox[5 - race_tilt];
        int left = posX - front;
        int right = posX + back;
        // Flipped shapes are measured from the mirrored column and unflipped ones from the normal
        // column, each corrected by scrollX.
        int mirrored = Game.mirroredColumn(column);
        int normal = Game.normalColumn(column);
        if (homeX != column) {
            for (int slotIndex = 0; slotIndex < Game.tilesPerColumn; slotIndex++) {
                int tileIndex = column * Game.tilesPerColumn + slotIndex;
                int tile = Game.tileMap[column * Game.tilesPerColumn + slotIndex];
                // The top four bits of a tile give its kind: 3 marks a shaped tile and 1 an object
                // slot. The low 16 bits index the shape or the object.
                if ((tile >> 28 & 0xf) == 3) {
                    // shaped tile: test every part of its shape
                    int shape = tile & 0xffff;
                    if (Game.tileShapes[shape] != null) {
                        // Tile bits 17 and 18 flag a flipped shape.
                        boolean flipped = (tile >> 17 & 3) != 0;
                        int offset = Game.tileOffset(tileIndex);
                        // Each shape part takes five ints: start and end at offsets 0 and 1, and
                        // the part kind at offset 3.
                        for (int part = 0; part < Game.tileShapes[shape].length / 5; part++) {
                            int start;
                            int end;
                            // When flipped, the extents are negated and read in swapped order, so
                            // start stays no greater than end.
                            if (flipped) {
                                start = -Game.tileShapes[shape][1 + part * 5] - offset - Game.scrollX + mirrored * Game.columnWidth;
                                end = -Game.tileShapes[shape][0 + part * 5] - offset - Game.scrollX + mirrored * Game.columnWidth;
                            } else {
                                start = Game.tileShapes[shape][0 + part * 5] + offset + Game.scrollX - normal * Game.columnWidth;
                                end = Game.tileShapes[shape][1 + part * 5] + offset + Game.scrollX - normal * Game.columnWidth;
                            }
                            // Only shape 631 tests each part and runs the special behaviour. Other
                            // shapes pass part 0, so they take part 0's kind on every pass.
                            if (shape == 631) {
                                applyTileHit(shape, tileIndex, column, part, left, right, start, end, true);
                                specialTileHit = true;
                            } else {
                                applyTileHit(shape, tileIndex, column, 0, left, right, start, end, false);
                            }
                        }
                    }
                } else if ((tile >> 28 & 0xf) == 1 && Game.mode == 9 && !Game.locked) {
                    // object slot: mark a matching pickup as taken
                    int objectIndex = tile & 0xffff;
                    // Each object takes seven ints: kind at offset 0, shape at 1, owner at 3, x at
                    // 5 and status at 6.
                    int kind = Game.objects[Game.level][Game.stage][objectIndex * 7];
                    int owner = Game.objects[Game.level][Game.stage][objectIndex * 7 + 3];
                    int objectX = Game.objects[Game.level][Game.stage][objectIndex * 7 + 5];
                    int status = Game.objects[Game.level][Game.stage][objectIndex * 7 + 6];
                    int objectShape = Game.objects[Game.level][Game.stage][objectIndex * 7 + 1];
                    int base = objectX + Game.scrollX - normal * Game.columnWidth;
                    int start = Game.tileShapes[objectShape][0] + base;
                    int end = Game.tileShapes[objectShape][1] + base;
                    // A kind-1 object that is still untaken (status 0) and owned by this row or by
                    // nobody (-1) is marked with status 3 when its span overlaps the racer.
                    if ((owner == row || owner == -1) && status == 0 && kind == 1 && left <= end && right >= start) {
                        Game.objects[Game.level][Game.stage][objectIndex * 7 + 6] = 3;
                    }
                }
            }
        }
    }

    /**
     * Acts only when the racer span [left, right] meets the part span [start, end]; behaviour then
     * depends on the part kind at offset 3.
     */
    private final void applyTileHit(int shape, int tileIndex, int tileColumn, int part,
            int left, int right, int start, int end, boolean special) {
        int overlapLeft = end - left;
        int overlapRight = right - start;
        // Both overlaps are non-negative exactly when the spans intersect. For example, left 100,
        // right 140, start 130 and end 200 give 100 and 10, so they intersect.
        if (overlapLeft >= 0 && overlapRight >= 0) {
            if (special && TileTypes.blocking[Game.tileShapes[shape][3 + part * 5]]) {
                counter2 = 0;
            }
            int front = collisionBox[5 + race_tilt];
            int back = collisionBox[5 - race_tilt];
            switch (Game.tileShapes[shape][3 + part * 5]) {
                case 0:
                    if (special) {
                        // The racer is pushed out on the side with the smaller overlap. In the
                        // example above, 100 is not less than 10, so posX becomes start - back,
                        // order 256 is applied, and initiative follows posX.
                        if (overlapLeft < overlapRight) {
                            posX = end + front;
                            initiative = posX;
                            applyOrder(null, 128, altitude);
                            if (airborne != 0) {
                                aiMode = true;
                            }
                        } else {
                            posX = start - back;
                            initiative = posX;
                            applyOrder(null, 256, altitude);
                            if (airborne != 0) {
                                aiMode = true;
                            }
                        }
                        // After the push, altitude loses a random amount drawn from
                        // Game.random(10).
                        altitude -= Game.random(10);
                        return;
                    }
                    break;
                case 1:
                    Game.triggerTile(Game.tileTriggers[shape], tileColumn);
                    return;
                case 3:
                    if (special) {
                        // The jump target is read from offset 4 of the shape data, which is part
                        // 0's slot.
                        Game.jumpTo(Game.tileShapes[shape][4]);
                        return;
                    }
                    break;
                case 4:
                    if (special) {
                        Game.crash();
                        applyOrder(null, 16, altitude);
                        return;
                    }
                    break;
                case 8:
                    if (special) {
                        Game.setState(14, false, false, false);
                    }
                    // Kind 8 removes the tile whether or not the hit is special; only the special
                    // hit also changes the game state.
                    Game.removeTile(tileIndex);
                    return;
                case 9:
                    if (special) {
                        if (overlapLeft < overlapRight) {
                            posX = end + front;
                            initiative = posX;
                            applyOrder(null, 128, altitude);
                            if (airborne != 0) {
                                aiMode = true;
                            }
                        } else {
                            posX = start - back;
                            initiative = posX;
                            applyOrder(null, 256, altitude);
                            if (airborne != 0) {
                                aiMode = true;
                            }
                        }
                    }
                    Game.removeTile(tileIndex);
                    return;
                case 11:
                    setAnimState(special, 22);
                    return;
                case 12:
                    if (special) {
                        // The gate only registers when Game.impact(altitude) is at least 20. The
                        // sign of blinkCount records whether the gate is flipped, and 1 or 2
                        // records the side it was entered from.
                        if (Game.impact(altitude) >= 20) {
                            boolean flipped = (Game.tileMap[tileIndex] >> 17 & 3) != 0;
                            blinkCount = 0;
                            delayedX = formation;
                            boolean passedTwice = false;
                            if (!flipped) {
                                // Entry with the racer's left edge before the gate start puts
                                // gateSide at 2. A second such entry while gateSide is already 2
                                // counts as passedTwice.
                                if (left < start) {
                                    blinkCount = 1;
                                    if (gateSide == 2) {
                                        passedTwice = true;
                                    }
                                    gateSide = 2;
                                } else {
                                    blinkCount = 2;
                                    gateSide = 1;
                                    // The jingle, message and phase change fire only while
                                    // pendingStart is false, so repeated contacts on the same pass
                                    // stay silent.
                                    if (!pendingStart) {
                                        Game.play(Media.gateJingle);
                                        if (!blocked) {
                                            Game.drawMessage(Game.text(1135), 39, 117);
                                        }
                                        Game.setPhase(18);
                                    }
                                }
                            } else if (right > end) {
                                blinkCount = -1;
                                if (gateSide == 2) {
                                    passedTwice = true;
                                }
                                gateSide = 2;
                            } else {
                                blinkCount = -2;
                                gateSide = 1;
                                if (!pendingStart) {
                                    Game.play(Media.gateJingle);
                                    if (!blocked) {
                                        Game.drawMessage(Game.text(1135), 39, 117);
                                    }
                                    Game.setPhase(18);
                                }
                            }
                            // The state changes unless this is a first entry from side 2.
                            if (gateSide != 2 || passedTwice) {
                                if (Game.player.enraged) {
                                    Game.cancel(28);
                                }
                                Game.setState(20, false, false, false);
                            }
                            pendingStart = true;
                            // A second pass resets the shared gate state and starts the burst
                            // through setAnimState with value 11.
                            if (passedTwice) {
                                pendingStart = false;
                                gateSide = 0;
                                setAnimState(special, 11);
                                if (Game.player.enraged) {
                                    Game.cancel(28);
                                }
                                Game.setState(20, false, false, false);
                            }
                        }
                        if (airborne != 0) {
                            aiMode = true;
                        }
                        return;
                    }
                    // In state 2 with a negative targetSpeed, a non-special contact only starts
                    // jumpTimer and skips the burst.
                    if (state == 2 && targetSpeed < 0) {
                        jumpTimer = 1;
                        return;
                    }
                    blinkCount = 0;
                    burstLeft = 14;
                    break;
                case 13:
                    if (special) {
                        // Kinds 13 to 16 only record their own kind in stageEnd. Kinds 13 and 14
                        // also start burstTimer and count a hit flash.
                        stageEnd = 13;
                        burstTimer = 1;
                        hitFlashTimer++;
                        return;
                    }
                    break;
                case 14:
                    if (special) {
                        stageEnd = 14;
                        burstTimer = 1;
                        hitFlashTimer++;
                        return;
                    }
                    break;
                case 15:
                    if (special) {
                        stageEnd = 15;
                        return;
                    }
                    break;
                case 16:
                    if (special) {
                        stageEnd = 16;
                        return;
                    }
                    break;
                case 18:
                    if (special) {
                        if (Game.player.enraged) {
                            Game.cancel(28);
                        }
                        Game.setState(20, false, false, false);
                        burstLeft = 16;
                        blinkCount = 0;
                        Game.play(Media.stopJingle);
                        if (!blocked) {
                            Game.drawMessage(Game.text(1135), 39, 117);
                        }
                        Game.setPhase(17);
                        if (airborne != 0) {
                            aiMode = true;
                        }
                    } else {
                        if (state == 2 && targetSpeed < 0) {
                            jumpTimer = 1;
                            return;
                        }
                        burstLeft = 16;
                        blinkCount = 0;
                    }
                    // Kind 18 is the only path that leaves burstActive true, with a burst count of
                    // 26.
                    burstLength = burstLeft;
                    burstCount = 26;
                    burstActive = true;
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a burst of length 14 with burstCount set to gate and burstActive cleared. A special
     * hit also needs an impact of at least 20 before the state, jingle, message and phase change.
     */
    private void setAnimState(boolean special, int gate) {
        if (special) {
            if (Game.impact(altitude) >= 20) {
                if (Game.player.enraged) {
                    Game.cancel(28);
                }
                Game.setState(20, false, false, false);
                burstLeft = 14;
                blinkCount = 0;
                Game.play(Media.slowJingle);
                if (!blocked) {
                    Game.drawMessage(Game.text(1135), 39, 117);
                }
                Game.setPhase(17);
            }
            if (airborne != 0) {
                aiMode = true;
            }
        } else {
            // The same state 2 check as in applyTileHit: the contact starts jumpTimer and returns
            // before the burst fields are written.
            if (state == 2 && targetSpeed < 0) {
                jumpTimer = 1;
                return;
            }
            burstLeft = 14;
            blinkCount = 0;
        }
        burstLength = burstLeft;
        burstCount = gate;
        burstActive = false;
    }

    /**
     * Only effect 1 does anything, and then only in mode 9, where it calls Game.advance; every
     * other effect returns without change.
     */
    private static void applyKeyEffect(int effect) {
        switch (effect) {
            case 0:
            case 12:
                return;
            case 1:
                switch (Game.mode) {
                    case 9:
                        Game.advance();
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }
}
