/*
 * Drives the player character as a per-frame state machine: update() ticks the hurt and action
 * timers, runs the one handler chosen by kind, then lets clampCamera page the map view and detect
 * a drop below the map. Positions are fixed point with 8 fractional bits, so 256 is one pixel and
 * 2048 one 8-pixel tile, and y is the foot line. Handlers probe TileMap tile codes around the
 * player and move x, y, offsetX and offsetY; many of them wait for stepMotion before changing
 * kind. paint() refreshes grounded, draws the current frame and advances frameIndex, which the
 * handlers test, so it has to run every frame alongside update(). flags bit 1 mirrors the player
 * toward lower x, and flags2 carries posture bits that the handlers share.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Player2 extends Actor {

    /**
     * Set by clampCamera when the player drops below the last map row; cleared when handleRespawn
     * finishes the death sequence.
     */
    boolean fellOff = false;
    /**
     * True while the death track may still be started; handleRespawn clears it on the first death
     * frame and sets it again when the sequence ends.
     */
    boolean readyToExit = true;
    Image sprite1 = null;
    /**
     * Drawn instead of sprite.image whenever grounded is 0, unless the player shows animation 20
     * or is in kind 12.
     */
    Image sprite2 = null;
    /**
     * Bits: 1 low posture (anims 3, 8, 22 and a lower muzzle), 2 aimed after ducking, 4 hanging
     * from tiles overhead, 8 makes applyPhysics return false and is cleared at the end of every
     * update, 16 falling.
     */
    int flags2;
    /**
     * Result of getSlope, refreshed in every paint and ranging 0 to 4; 0 selects sprite2 and the
     * flashing status icon.
     */
    int grounded;
    /**
     * Frames of invulnerability: takeDamage sets 5 and ignores hits until update has counted it
     * back to 0.
     */
    int hurtTimer;
    int health;
    /**
     * Counted down to 0 by update; while it is nonzero, a forward jump from the standing state
     * starts at frame 2 of animation 12.
     */
    int actionTimer;
    /**
     * Lowered by one on each paintOverlay call and drawn there as the red bar.
     */
    int energy;
    /**
     * y at the moment the current fall began, compared in whole tiles on landing; -1 marks a fall
     * that ended on a sprite, which lands without damage.
     */
    int fallStartY;
    /**
     * Frame counter for the status icon flash; -1 forces a restart from 0 the next time grounded
     * becomes 0.
     */
    byte flashTimer;
    /**
     * Cleared at the start of each update and set by handlers that moved or animated the player
     * this frame.
     */
    boolean moved;
    boolean guarded;
    /**
     * Cleared at the end of update; while true, the fire keys do nothing in the standing state.
     */
    boolean busy;
    /**
     * Set when grabbing or hanging from a ledge; lowers the stomp threshold in applyPhysics from 3
     * fallen rows to 1.
     */
    boolean jumping;

    Player2() {
        sprite = null;
    }

    /**
     * Loads sprite sheet 0 and resets everything through dispose; returns true unconditionally.
     */
    final boolean initialize() {
        state = -10;
        sprite = SpriteSheet.get(0);
        dispose();
        return true;
    }

    /**
     * Returns the player to the standing state kind 0 with 3 health, no posture bits, zero timers
     * and zero velocity; flags 32 leaves the mirror and animation-freeze bits clear.
     */
    final void dispose() {
        flags = 32;
        health = 3;
        flags2 = 0;
        jumping = false;
        actionTimer = 0;
        energy = 0;
        hurtTimer = 0;
        setAnim(0);
        kind = 0;
        flashTimer = 0;
        offsetX = 0;
        offsetY = 0;
    }

    final void update() {
        moved = false;
        guarded = false;
        // Both timers stop at 0 rather than going negative, so a nonzero test means "still
        // running".
        actionTimer--;
        if (actionTimer < 0) {
            actionTimer = 0;
        }
        hurtTimer--;
        if (hurtTimer < 0) {
            hurtTimer = 0;
        }
        // In screen state 14 the timers still tick but no movement or camera update happens.
        if (GameCanvas.screenState == 14) {
            return;
        }
        // Exactly one handler runs per frame. Several handlers switch kind and call the next
        // handler directly so the change takes effect in the same frame; a kind with no case
        // leaves the player untouched.
        switch (kind) {
            case 0: {
                handleAirborne();
                break;
            }
            case 1: {
                handleRun();
                break;
            }
            case 2: {
                handleLedge();
                break;
            }
            case 3: {
                handleDuck();
                break;
            }
            case 4: {
                handleShoot();
                break;
            }
            case 5: {
                handleStepDown();
                break;
            }
            case 6: {
                handleLanding();
                break;
            }
            case 7: {
                handleWait();
                break;
            }
            case 71: {
                handleHang();
                break;
            }
            case 8: {
                handleClimbUp();
                break;
            }
            case 9: {
                handleWalk();
                break;
            }
            case 10: {
                handleIdle();
                break;
            }
            case 11: {
                handleHop();
                break;
            }
            case 12: {
                handleStunned();
                break;
            }
            case 13: {
                handlePatrol();
                break;
            }
            case 14: {
                handleFallDown();
                break;
            }
            case 15: {
                handleRecover();
                break;
            }
            case 16: {
                handleRespawn();
                break;
            }
        }
        // Runs after the handler so the camera and the below-map check see this frame's final
        // position.
        clampCamera();
        // Bit 8 lasts at most until the end of one update.
        flags2 &= -9;
        busy = false;
    }

    /**
     * Returns 0 to 4 from the tile the player stands in and the tile above it. Animations 10, 11
     * and 18 keep the previous value, and kind 12 forces 0.
     */
    private final int getSlope(final int x, final int y) {
        if (animState == 10 || animState == 11 || animState == 18) {
            return grounded;
        }
        int slope = 8;
        // each slope tile lowers the value by a different amount (falls through)
        switch (GameCanvas.instance.mission.tileAt(this.x >> 11, this.y >> 11)) {
            case 40: {
                --slope;
            }
            case 104: {
                --slope;
            }
            case 168: {
                --slope;
            }
            case 232: {
                --slope;
            }
        }
        // Current tile 104 with tile 232 above: 8-3 = 5, minus 1 = 4, halved to 2. Neither tile a
        // slope code: 8 halved to 4.
        final int footY = y - 2048;
        final int aboveTile = GameCanvas.instance.mission.tileAt(this.x >> 11, (this.y >> 11) - 1);
        // Only current tile 40 brings slope to exactly 4, so a lone 40 tile gives 0 unless tile 40
        // sits above it; 40 over 40 gives 4-4 = 0.
        if (slope == 4 && aboveTile != 40) {
            slope = 0;
        }
        switch (aboveTile) {
            case 40: {
                --slope;
            }
            case 104: {
                --slope;
            }
            case 168: {
                --slope;
            }
            case 232: {
                --slope;
            }
        }
        // Arithmetic shift halves; a negative result, e.g. 0-3 = -3 shifting to -2, is clamped to
        // 0.
        if ((slope >>= 1) < 0) {
            slope = 0;
        }
        if (this.kind == 12) {
            slope = 0;
        }
        return slope;
    }

    /**
     * Draws the status bar below the 128-pixel play area. It also counts down the player's energy
     * and steps pendingStage, so it must run once per frame.
     */
    final void paintOverlay(final Graphics g) {
        final int origin = 0;
        g.setClip(origin, origin + 128, 128, 14);
        g.drawImage(GameCanvas.cornerImage, origin, origin + 103, 0);
        int iconX = 104;
        g.setClip(iconX, 129, 22, 12);
        // While grounded is 0 the icon shows one image for the first six frames (flashTimer 0 to
        // 5) and another image after that.
        if (grounded == 0) {
            if (flashTimer < 0) {
                flashTimer = 0;
            }
            if (flashTimer <= 5) {
                g.drawImage(GameCanvas.cornerImage, iconX - 22, 127, 0);
                ++flashTimer;
            } else {
                g.drawImage(GameCanvas.cornerImage, iconX - 44, 127, 0);
            }
        } else {
            // Marks the flash as spent so the next time grounded returns to 0 it restarts from
            // frame 0 after the clamp above.
            if (flashTimer > 0) {
                flashTimer = -1;
            }
            g.drawImage(GameCanvas.cornerImage, iconX, 127, 0);
        }
        // Energy drains by one per painted frame and stays at 0.
        GameCanvas.player.energy--;
        if (GameCanvas.player.energy < 0) {
            GameCanvas.player.energy = 0;
        }
        g.setClip(0, 0, 128, 142);
        if (GameCanvas.player.energy != 0) {
            g.setColor(16711680);
            // The clip width scales energy to about 30 pixels: energy 155 gives 30+4 = 34, cut to
            // the 33-pixel fill; energy 1 gives 4.
            g.setClip(63, 137, GameCanvas.player.energy * 30 / 155 + 1 + 3, 2);
            g.fillRect(63, 137, 33, 2);
        }
        // Bar colour by health: green at 3, an intermediate colour at 2, red otherwise.
        if (GameCanvas.player.health == 3) {
            g.setColor(65280);
        } else if (GameCanvas.player.health == 2) {
            g.setColor(15641375);
        } else {
            g.setColor(16711680);
        }
        int barY = 137, barWidth = 10;
        // Fall-through draws one 10-pixel segment per health point, from x 40 down to 18; health 0
        // or below draws none.
        switch (GameCanvas.player.health) {
            case 3: {
                g.setClip(40, barY, barWidth, 2);
                g.fillRect(40, barY, barWidth, 2);
            }
            case 2: {
                g.setClip(29, barY, barWidth, 2);
                g.fillRect(29, barY, barWidth, 2);
            }
            case 1: {
                g.setClip(18, barY, barWidth, 2);
                g.fillRect(18, barY, barWidth, 2);
            }
        }
        // Cycles 0, 2, ..., 44 and wraps at 46.
        LevelScene.pendingStage += 2;
        if (LevelScene.pendingStage > 44) {
            LevelScene.pendingStage = 0;
        }
    }

    final void paint(final Graphics g) {
        final int[] rect = getBounds();
        // Caches the slope value every frame; it also picks the image used below.
        grounded = getSlope((rect[0] + rect[2]) / 2, rect[3] - 2048);
        int screenX = x >> 8;
        int screenY = y >> 8;
        // Adds each linked sprite's position so screen coordinates include the map scroll and any
        // parent offsets.
        Sprite parent = next;
        while (parent != null) {
            screenX += parent.x >> 8;
            screenY += parent.y >> 8;
            parent = parent.next;
        }
        // animData holds 4 bytes per step (frame number, delay, ...) and animIndex pairs of (step
        // count, first step); each frame has 6 bytes in frameData: width, height, anchor x, anchor
        // y and a 16-bit source x.
        int frame = (sprite.animData[(sprite.animIndex[animState * 2 + 1] + frameIndex) * 4] & 255) * 6 & 4095;
        short srcX = (short) (sprite.frameData[frame + 4] << 8 & 65280 | sprite.frameData[frame + 5] & 255);
        int srcY = 0;
        // the sheet is laid out in rows of 33 pixels
        if (srcX > 1354) {
            srcX -= 1355;
            srcY = 99;
        } else if (srcX > 907) {
            srcX -= 908;
            srcY = 66;
        } else if (srcX > 443) {
            srcX -= 444;
            srcY = 33;
        }
        if ((flags & 1) == 0) {
            int drawX = screenX - sprite.frameData[frame + 2];
            int drawY = screenY - sprite.frameData[frame + 3];
            // Frame offsets 600 to 636 are drawn two pixels lower.
            if (frame >= 600 && frame <= 636) {
                drawY += 2;
            }
            final int origin = 0;
            final int spacing = 6;
            g.setClip(origin, origin, 128, 160);
            g.clipRect(drawX, origin + drawY + GameCanvas.screenOffsetY, sprite.frameData[frame], sprite.frameData[frame + 1]);
            // The unmirrored path clips to the frame rectangle and draws the whole sheet shifted
            // so the wanted cell lands in the clip.
            if (grounded == 0 && GameCanvas.player.animState != 20 && kind != 12) {
                g.drawImage(sprite2, drawX - srcX, origin + drawY - srcY + GameCanvas.screenOffsetY, 0);
            } else {
                g.drawImage(sprite.image, drawX - srcX, origin + drawY - srcY + GameCanvas.screenOffsetY, 0);
            }
        } else {
            // Mirroring flips the anchor: the draw position uses width minus anchor x instead of
            // anchor x.
            int drawX = screenX - (sprite.frameData[frame] - sprite.frameData[frame + 2]);
            int drawY = screenY - sprite.frameData[frame + 3];
            if (frame >= 600 && frame <= 636) {
                drawY += 2;
            }
            int origin = 0;
            byte width = sprite.frameData[frame];
            byte height = sprite.frameData[frame + 1];
            int regionX = srcX;
            int regionY = srcY;
            if (kind == 13) {
                drawX += 2;
            }
            g.setClip(origin, origin, 128, 160);
            if (grounded == 0 && GameCanvas.player.animState != 20 && kind != 12) {
                // drawRegion with transform 2 (Sprite.TRANS_MIRROR in MIDP) draws the cell flipped
                // horizontally.
                g.drawRegion(sprite2, regionX, regionY, width, height, 2, drawX, origin + drawY + GameCanvas.screenOffsetY, 0);
            } else {
                g.drawRegion(sprite.image, regionX, regionY, width, height, 2, drawX, origin + drawY + GameCanvas.screenOffsetY, 0);
            }
        }
        // Animation only advances when the game runs (or flags bit 16 is set) and flags bit 8 is
        // clear; ladder climbing sets bit 8 and steps frames by hand.
        if (GameCanvas.paused && (flags & 16) == 0) {
            return;
        }
        if ((flags & 8) != 0) {
            return;
        }
        // A delay of 0 holds the current frame indefinitely.
        if (sprite.animData[(sprite.animIndex[animState * 2 + 1] + frameIndex) * 4 + 1] == 0) {
            return;
        }
        ++frameTick;
        // With delay 3 the frame advances on every third paint.
        int frameDelay = sprite.animData[(sprite.animIndex[animState * 2 + 1] + frameIndex) * 4 + 1] & 255;
        if (frameDelay > frameTick) {
            return;
        }
        frameTick = 0;
        ++frameIndex;
        // Past the step count the animation wraps to frame 0.
        if (sprite.animIndex[animState * 2] > frameIndex) {
            return;
        }
        frameIndex = 0;
    }

    /**
     * Tests, in tile coordinates, whether the tile four rows above (x, y) is a ledge the player
     * can grab while facing its current way. When the tile at x does not match, one column behind
     * the facing direction is tried and, if it matches, this.x moves one tile toward it.
     */
    private final boolean checkLedge(final int x, final int y) {
        final int tile = ((TileMap) next).tileAt(x, y - 4);
        boolean result = false;
        if ((flags & 1) != 0) {
            if (tile == 808 || tile == 872 || tile == 744) {
                result = true;
            } else {
                final int sideTile = ((TileMap) next).tileAt(x - 1, y - 4);
                if (sideTile == 808 || sideTile == 872 || sideTile == 744) {
                    result = true;
                    // Side effect: callers see x changed after a successful neighbour match.
                    this.x -= 2048;
                }
            }
        } else if (tile == 680 || tile == 872 || tile == 744) {
            result = true;
        } else {
            final int sideTile = ((TileMap) next).tileAt(x + 1, y - 4);
            if (sideTile == 680 || sideTile == 872 || sideTile == 744) {
                result = true;
                this.x += 2048;
            }
        }
        return result;
    }

    /**
     * Finds the first of the five visible sprites that overlaps the player from above, resets it
     * and returns true; returns false when none qualifies.
     */
    private final boolean collectNearby() {
        final int[] rect = getBounds();
        final int count = 5;
        for (int i = 0; i < count; ++i) {
            // Skips empty slots, sprites without state bit 2 and sprites in kind 20, which are
            // captured and must not be landed on.
            if (GameCanvas.instance.mission.visibleSprites[i] == null || (GameCanvas.instance.mission.visibleSprites[i].state & 2) == 0 || GameCanvas.instance.mission.visibleSprites[i].kind == 20) {
                continue;
            }
            final int[] other = GameCanvas.instance.mission.visibleSprites[i].getBounds();
            if (GameCanvas.instance.mission.visibleSprites[i].active >= 0) {
                // The player's bottom edge (bounds index 3) must be above the other sprite's
                // bottom edge, so only a landing from above counts.
                if (rect[3] < other[3]) {
                    if (GameCanvas.collides(rect, other)) {
                        GameCanvas.instance.mission.visibleSprites[i].reset(-1);
                        // Sprites in state 50331651 add to counters[2] when landed on.
                        if (GameCanvas.instance.mission.visibleSprites[i].state == 50331651) {
                            final int[] arr = LevelScene.counters;
                            arr[2]++;
                        }
                        return true;
                    }
                    continue;
                }
            }
        }
        return false;
    }

    /**
     * Applies n points of damage. Returns true if the player survives or is still invulnerable; on
     * death it switches to kind 16 and returns false.
     */
    final boolean takeDamage(final int n) {
        // Hits during the 5-frame invulnerability window are ignored.
        if (hurtTimer != 0) {
            return true;
        }
        final int[] before = getBounds();
        hurtTimer = 5;
        health -= n;
        boolean survived = false;
        if (health <= 0) {
            setAnim(25);
            kind = 16;
            survived = false;
        } else {
            setAnim(24);
            kind = 10;
            offsetX = 0;
            offsetY = 0;
            survived = true;
        }
        final int[] after = getBounds();
        // When the new animation's bounds start lower, y moves up by the difference so the top
        // edge stays where it was.
        if (before[1] < after[1]) {
            y += before[1] - after[1];
        }
        return survived;
    }

    /**
     * Handles kind 0, the resting state: applyPhysics may start or continue a fall, otherwise x
     * snaps to the tile centre and keys pick the next kind. Checks run in order (posture keys,
     * fire, direction, idle pose) and each branch returns once it has chosen.
     */
    private final void handleAirborne() {
        if ((flags2 & 4) == 0) {
            if (applyPhysics()) {
                return;
            }
            jumping = false;
        }
        offsetX = 0;
        // Snaps to the middle of the tile: x 5000 becomes 4096+1024 = 5120.
        x &= -2048;
        x += 1024;
        // A solid tile two rows above forces low posture.
        if (isSolidTile(((TileMap) next).tileAt(x >> 11, (y >> 11) - 2))) {
            flags2 |= 1;
        }
        if ((flags2 & 1) != 0) {
            // Standing up clears bits 1 and 2 (mask -4).
            if ((GameCanvas.keysHeld & 513) != 0) {
                flags2 &= -4;
                setAnim(28);
                return;
            }
            if ((GameCanvas.keysPressed & 32770) != 0) {
                final int belowLeft = ((TileMap) next).tileAt((x >> 11) - 1, (y >> 11) + 1);
                final int below = ((TileMap) next).tileAt(x >> 11, (y >> 11) + 1);
                final int belowRight = ((TileMap) next).tileAt((x >> 11) + 1, (y >> 11) + 1);
                // Tiles 680 and 808 set the facing toward the climb; 872 keeps the current facing.
                if (below == 680 || below == 872 || below == 808) {
                    if (below == 680 && isBlocking(belowLeft)) {
                        return;
                    }
                    if (below == 808 && isBlocking(belowRight)) {
                        return;
                    }
                    flags2 &= -4;
                    if (below != 872) {
                        if (below == 680) {
                            flags &= -2;
                        } else {
                            flags |= 1;
                        }
                    }
                    setAnim(18);
                    // Moves the foot line five tiles down to the climb-down start; handleHop takes
                    // back three or two tiles if it aborts.
                    x += (flags & 1) != 0 ? 1024 : -1280;
                    y += 10240;
                    kind = 11;
                    return;
                }
                // Tile 1000 starts a ladder descent. Each shift puts x on the right edge of the
                // tile-1000 column, where handlePatrol probes 7 pixels to the left.
                if (belowLeft == 1000 || below == 1000 || belowRight == 1000) {
                    flags2 &= -4;
                    setAnim(27);
                    if (belowLeft == 1000) {
                        x -= 1024;
                    } else if (below == 1000) {
                        x += 1024;
                    } else {
                        x += 3072;
                    }
                    kind = 14;
                    return;
                }
            }
        } else {
            if ((GameCanvas.keysPressed & 513) != 0) {
                // While hanging, the up press only pulls up when tile 616 is four rows up with
                // nothing (0) above it.
                if ((flags2 & 4) != 0) {
                    final int tile = ((TileMap) next).tileAt(x >> 11, (y >> 11) - 4);
                    final int aboveTile = ((TileMap) next).tileAt(x >> 11, (y >> 11) - 5);
                    if (tile == 616 && aboveTile == 0) {
                        flags2 &= -5;
                        setAnim(10);
                        kind = 8;
                        return;
                    }
                    return;
                }
                // checkLedge may shift x, so every call uses the current position
                final boolean ledgeHere = checkLedge(x >> 11, y >> 11);
                final boolean ledgeBelow1 = checkLedge(x >> 11, (y >> 11) + 1);
                final boolean ledgeBelow2 = checkLedge(x >> 11, (y >> 11) + 2);
                // All four heights are tested; a grab is possible when any row from four to one
                // above the feet holds a ledge tile.
                final boolean ledgeFound = checkLedge(x >> 11, (y >> 11) + 3) || ledgeBelow2 || ledgeBelow1 || ledgeHere;
                final int leftTile = ((TileMap) next).tileAt((x >> 11) - 1, y >> 11);
                final int centerTile = ((TileMap) next).tileAt(x >> 11, y >> 11);
                final int rightTile = ((TileMap) next).tileAt((x >> 11) + 1, y >> 11);
                // Tile 936 in the feet row starts a ladder climb, aligned to the right edge of
                // that column like tile 1000.
                if (leftTile == 936 || centerTile == 936 || rightTile == 936) {
                    setAnim(29);
                    flags |= 8;
                    if (leftTile == 936) {
                        x -= 1024;
                    } else if (centerTile == 936) {
                        x += 1024;
                    } else {
                        x += 3072;
                    }
                    kind = 13;
                    return;
                }
                // Near ledges (four or three rows up) use animation 9 and kind 5. Farther ones
                // pre-lower y before handleClimbUp lifts it five tiles: two rows up goes 2 tiles
                // down then 5 up, one row up goes 3 down then 5 up.
                if (ledgeFound) {
                    if (!ledgeBelow1 && !ledgeHere) {
                        if (ledgeBelow2) {
                            y += 4096;
                            setAnim(10);
                        } else {
                            y += 6144;
                            setAnim(11);
                        }
                    } else {
                        setAnim(9);
                    }
                    if (!ledgeBelow1 && !ledgeHere) {
                        if ((flags & 1) != 0) {
                            x -= 512;
                        }
                        kind = 8;
                    } else {
                        kind = 5;
                    }
                    x += (flags & 1) != 0 ? 1536 : -1280;
                    return;
                }
                // Tile 424 beside or under the player enters kind 12, which holds until a movement
                // key is pressed.
                if (leftTile == 424 || centerTile == 424 || rightTile == 424) {
                    if (leftTile == 424) {
                        x -= 1024;
                    } else if (rightTile == 424) {
                        x += 1024;
                    }
                    kind = 12;
                    return;
                }
                // A blocking tile three rows up prevents any jump.
                final int headTile = ((TileMap) next).tileAt(x >> 11, (y >> 11) - 3);
                if (isBlocking(headTile)) {
                    return;
                }
                // Set before the side checks so an early return still leaves a standing jump
                // (animation 1, kind 10).
                setAnim(1);
                kind = 10;
                if ((flags & 1) != 0) {
                    if (isBlocking(leftTile)) {
                        return;
                    }
                    if (isBlocking(((TileMap) next).tileAt((x >> 11) - 1, (y >> 11) - 1))) {
                        return;
                    }
                    if (isBlocking(((TileMap) next).tileAt((x >> 11) - 1, (y >> 11) - 2))) {
                        return;
                    }
                } else {
                    if (isBlocking(headTile)) {
                        return;
                    }
                    if (isBlocking(((TileMap) next).tileAt((x >> 11) + 1, (y >> 11) - 1))) {
                        return;
                    }
                    if (isBlocking(((TileMap) next).tileAt((x >> 11) + 1, (y >> 11) - 2))) {
                        return;
                    }
                }
                // Replaces the standing jump with a forward jump; a nonzero actionTimer skips its
                // first two frames.
                kind = 9;
                setAnim(12);
                if (actionTimer != 0) {
                    frameIndex = 2;
                }
                return;
            }
            if ((GameCanvas.keysHeld & 32770) != 0) {
                // Held down while hanging releases the overhead hold.
                if ((flags2 & 4) != 0) {
                    flags2 &= -5;
                    y -= 2048;
                    return;
                }
                // Crouches: sets low posture and clears the aimed bit.
                setAnim(28);
                flags2 |= 1;
                flags2 &= -3;
                return;
            }
        }
        // Fire while not hanging: an aimed player shoots at once, otherwise a nearby enemy may be
        // captured, otherwise a new press starts the duck into aiming.
        if ((GameCanvas.keysHeld & 4192) != 0 && (flags2 & 4) == 0) {
            if (busy) {
                return;
            }
            if ((flags2 & 2) != 0) {
                kind = 4;
                frameIndex = 0;
                frameTick = 0;
                handleShoot();
                return;
            }
            for (int i = 0; i < 5; i++) {
                if (GameCanvas.instance.mission.visibleSprites[i] != null && GameCanvas.instance.mission.visibleSprites[i].state == 50331651 && GameCanvas.instance.mission.visibleSprites[i].kind != 20 && GameCanvas.instance.mission.visibleSprites[i].active >= 0) {
                    final Monster monster = (Monster) GameCanvas.instance.mission.visibleSprites[i];
                    // Targets must stand on the same foot line and lie within two tiles ahead or
                    // half a tile behind; mirrored, that is x-4096 to x+1024.
                    if ((monster.kind == 17 || monster.kind == 18 || monster.kind == 22) && monster.y == y && ((flags & 1) != 0 ? monster.x <= x + 1024 && monster.x >= x - 4096 : monster.x >= x - 1024 && monster.x <= x + 4096)) {
                        if ((flags & 1) != 0) {
                            // Places the monster 6 pixels in front, turns it to face the player,
                            // and kind 20 keeps it out of later scans and landings.
                            monster.x = x - 1536;
                            monster.flags |= 1;
                        } else {
                            monster.x = x + 1536;
                            monster.flags &= -2;
                        }
                        LevelScene.counters[2]++;
                        setAnim(36);
                        GameCanvas.playTrack(9);
                        monster.setAnim(9);
                        // Slot 2 receives the current time in seconds plus 30.
                        monster.setInt(2, (int) (System.currentTimeMillis() / 1000L) + 30);
                        kind = 10;
                        monster.kind = 20;
                        return;
                    }
                }
            }
            if ((GameCanvas.keysPressed & 4192) != 0) {
                kind = 3;
                handleDuck();
            }
        }
        // The 2052 mask moves toward lower x. If the player faces the other way, this frame only
        // turns (kind 10); a later frame starts moving.
        if ((GameCanvas.keysHeld & 2052) != 0) {
            // Probes 5 pixels behind x, 4 pixels above the feet in low posture, otherwise 8 and 16
            // pixels above.
            final int lowTile = ((TileMap) next).tileAtPixel((x >> 8) - 5, (y >> 8) + ((flags2 & 1) != 0 ? -4 : -8));
            final int highTile = ((TileMap) next).tileAtPixel((x >> 8) - 5, (y >> 8) + ((flags2 & 1) != 0 ? -4 : -16));
            if ((flags & 1) == 0) {
                flags |= 1;
                // Turning while hanging shifts x by 10 pixels instead of playing a turn animation.
                if ((flags2 & 4) != 0) {
                    x += 2560;
                    return;
                }
                if (isBlocking(lowTile) || isBlocking(highTile)) {
                    x += 768;
                }
                setAnim((flags2 & 1) != 0 ? 22 : 21);
                kind = 10;
                return;
            }
            // With the path clear, movement starts this frame: crawl (kind 2, 2 px per frame) in
            // low posture, hand-over-hand (kind 2, 1 px) while hanging, or run (kind 1, 2 px).
            if (!isBlocking(lowTile) && !isBlocking(highTile)) {
                flags2 &= -3;
                if ((flags2 & 1) != 0) {
                    offsetX = -512;
                    kind = 2;
                    handleLedge();
                } else if ((flags2 & 4) != 0) {
                    offsetX = -256;
                    kind = 2;
                    handleLedge();
                } else {
                    offsetX = -512;
                    kind = 1;
                    handleRun();
                }
                return;
            }
            // A blocked path pushes the player 3 pixels back and shows the standing pose.
            x += 768;
            setAnim((flags2 & 1) != 0 ? 3 : 0);
            return;
        }
        // Mirror of the 2052 branch for the 8200 mask, moving toward higher x with probes 4 pixels
        // ahead.
        if ((GameCanvas.keysHeld & 8200) != 0) {
            if ((flags & 1) != 0) {
                flags &= -2;
                if ((flags2 & 4) != 0) {
                    x -= 2560;
                    return;
                }
                final int lowTile = ((TileMap) next).tileAtPixel((x >> 8) - 5, (y >> 8) + ((flags2 & 1) != 0 ? -4 : -8));
                final int highTile = ((TileMap) next).tileAtPixel((x >> 8) - 5, (y >> 8) + ((flags2 & 1) != 0 ? -4 : -16));
                if (isBlocking(lowTile) || isBlocking(highTile)) {
                    x += 768;
                }
                setAnim((flags2 & 1) != 0 ? 22 : 21);
                kind = 10;
                return;
            }
            final int lowTile = ((TileMap) next).tileAtPixel((x >> 8) + 4, (y >> 8) + ((flags2 & 1) != 0 ? -4 : -8));
            final int highTile = ((TileMap) next).tileAtPixel((x >> 8) + 4, (y >> 8) + ((flags2 & 1) != 0 ? -4 : -16));
            if (!isBlocking(lowTile) && !isBlocking(highTile)) {
                flags2 &= -3;
                if ((flags2 & 1) != 0) {
                    offsetX = 512;
                    kind = 2;
                    handleLedge();
                } else if ((flags2 & 4) != 0) {
                    offsetX = 256;
                    kind = 2;
                    handleLedge();
                } else {
                    offsetX = 512;
                    kind = 1;
                    handleRun();
                }
                return;
            }
            setAnim((flags2 & 1) != 0 ? 3 : 0);
            return;
        }
        // With no keys, the pose follows posture; the 3-pixel nudge frees the player from a
        // blocking tile behind.
        if ((flags2 & 2) == 0) {
            if ((flags2 & 1) != 0) {
                final int lowTile = ((TileMap) next).tileAtPixel((x >> 8) - 5, (y >> 8) + ((flags2 & 1) != 0 ? -4 : -8));
                final int highTile = ((TileMap) next).tileAtPixel((x >> 8) - 5, (y >> 8) + ((flags2 & 1) != 0 ? -4 : -16));
                if (isBlocking(lowTile) || isBlocking(highTile)) {
                    x += 768;
                }
                setAnim(3);
            } else if ((flags2 & 4) != 0) {
                setAnim(31);
            } else {
                final int lowTile = ((TileMap) next).tileAtPixel((x >> 8) - 5, (y >> 8) + ((flags2 & 1) != 0 ? -4 : -8));
                final int highTile = ((TileMap) next).tileAtPixel((x >> 8) - 5, (y >> 8) + ((flags2 & 1) != 0 ? -4 : -16));
                if (isBlocking(lowTile) || isBlocking(highTile)) {
                    x += 768;
                }
                setAnim(0);
            }
        } else {
            if ((flags2 & 1) != 0) {
                setAnim(8);
            } else {
                setAnim(6);
            }
            // An aimed player holds the last frame of the aim animation instead of looping it.
            frameIndex = sprite.animIndex[animState * 2] - 1;
        }
    }

    /**
     * Runs one step by offsetX per frame; falls, walls and the end of the run animation each
     * return to kind 0.
     */
    private final void handleRun() {
        moved = true;
        // x moves here, so offsetX is zeroed during applyPhysics to stop it moving x a second
        // time, then restored.
        final int savedOffset = offsetX;
        x += offsetX;
        offsetX = 0;
        if (applyPhysics()) {
            kind = 0;
            return;
        }
        offsetX = savedOffset;
        final int lowTile = ((TileMap) next).tileAtPixel((x >> 8) - 0 + ((flags & 1) != 0 ? -4 : 4), (y >> 8) + ((flags2 & 1) != 0 ? -4 : -8));
        final int highTile = ((TileMap) next).tileAtPixel((x >> 8) - 0 + ((flags & 1) != 0 ? -4 : 4), (y >> 8) + ((flags2 & 1) != 0 ? -4 : -16));
        if (isBlocking(lowTile) || isBlocking(highTile)) {
            offsetX = 0;
            kind = 0;
            setAnim((flags2 & 1) != 0 ? 3 : 0);
            return;
        }
        setAnim(35);
        // 2052 is the lower-x mask, 8200 the higher-x mask; hit code 1 with the key for the
        // current facing switches to kind 2 at 4 px per frame.
        int directionKeys = (flags & 1) != 0 ? 2052 : 8200;
        if (getHitCode() == 1 && (GameCanvas.keysHeld & directionKeys) != 0) {
            offsetX = (flags & 1) != 0 ? -1024 : 1024;
            kind = 2;
        }
        if (stepMotion()) {
            offsetX = 0;
            kind = 0;
        }
    }

    /**
     * Handles kind 2: shuffling along an overhead hold (flags2 bit 4) or crawling and walking on
     * the ground. Releasing both direction keys stops it.
     */
    private final void handleLedge() {
        int tile;
        moved = true;
        if ((flags2 & 4) != 0) {
            x += offsetX;
            tile = ((TileMap) next).tileAt(x >> 11, (y >> 11) - 5);
            // Leaving hold tiles 616, 680, 744 or 808 five rows up drops the player.
            if (tile != 616 && tile != 680 && tile != 744 && tile != 808) {
                flags2 &= -5;
                kind = 0;
                return;
            }
            if (isBlocking(((TileMap) next).tileAt((x >> 11) + ((flags & 1) != 0 ? -1 : 1), (y >> 11) - 2))) {
                kind = 0;
                setAnim(31);
                return;
            }
            tile = ((TileMap) next).tileAt(x >> 11, (y >> 11) - 5);
            // Reaching end tile 680 while mirrored or 808 otherwise turns the player around the
            // tile edge into kind 6.
            if ((flags & 1) != 0) {
                if (tile == 680) {
                    x -= 1536;
                    y -= 256;
                    offsetX = 0;
                    flags &= -2;
                    flags2 &= -5;
                    setAnim(33);
                    kind = 6;
                    return;
                }
            } else if (tile == 808) {
                x += 2560;
                y -= 256;
                offsetX = 0;
                flags |= 1;
                flags2 &= -5;
                setAnim(33);
                kind = 6;
                return;
            }
            setAnim(32);
        } else {
            final int savedOffset = offsetX;
            x += offsetX;
            offsetX = 0;
            if (applyPhysics()) {
                kind = 0;
                return;
            }
            offsetX = savedOffset;
            // Probes 4 pixels ahead at the same heights as handleRun.
            final int lowTile = ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) + ((flags2 & 1) != 0 ? -4 : -8));
            final int highTile = ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) + ((flags2 & 1) != 0 ? -4 : -16));
            if (isBlocking(lowTile) || isBlocking(highTile)) {
                offsetX = 0;
                kind = 0;
                setAnim((flags2 & 1) != 0 ? 3 : 0);
                return;
            }
            if ((flags2 & 1) != 0) {
                setAnim(4);
            } else {
                setAnim(2);
            }
        }
        // 10252 is the union of the 2052 and 8200 direction masks, so this stops once neither is
        // held; the last step is undone.
        if (getHitCode() != 255 && (GameCanvas.keysHeld & 10252) == 0) {
            x -= offsetX;
            offsetX = 0;
            kind = 0;
            // A forward jump is allowed only when flags2 is entirely clear (upright, not aimed,
            // not hanging) and the path ahead is open.
            if ((GameCanvas.keysHeld & 513) != 0 && flags2 == 0) {
                if ((flags & 1) != 0) {
                    if (isBlocking(((TileMap) next).tileAt(x >> 11, (y >> 11) - 3))) {
                        return;
                    }
                    if (isBlocking(((TileMap) next).tileAt((x >> 11) - 1, (y >> 11) - 1))) {
                        return;
                    }
                    if (isBlocking(((TileMap) next).tileAt((x >> 11) - 1, (y >> 11) - 2))) {
                        return;
                    }
                } else {
                    if (isBlocking(((TileMap) next).tileAt(x >> 11, (y >> 11) - 3))) {
                        return;
                    }
                    if (isBlocking(((TileMap) next).tileAt((x >> 11) + 1, (y >> 11) - 1))) {
                        return;
                    }
                    if (isBlocking(((TileMap) next).tileAt((x >> 11) + 1, (y >> 11) - 2))) {
                        return;
                    }
                }
                kind = 9;
                setAnim(12);
                frameIndex = 2;
            }
        }
    }

    /**
     * Returns false while the player stands on solid ground and true while a fall starts,
     * continues or just ended; handlers return early on true. It also clears animation freeze bit
     * 8.
     */
    private final boolean applyPhysics() {
        int steps = 0;
        int leftTile;
        int rightTile;
        flags &= -9;
        if ((flags2 & 8) != 0) {
            return false;
        }
        // Not falling: after applying offsetX, the feet are pushed up one pixel at a time out of
        // any solid tile, and fallStartY is reset to the current foot line.
        if ((flags2 & 16) == 0) {
            x += offsetX;
            leftTile = ((TileMap) next).tileAtPixel((x >> 8) - 1, y >> 8);
            rightTile = ((TileMap) next).tileAtPixel(x >> 8, y >> 8);
            if (isSolidTile(leftTile) || isSolidTile(rightTile)) {
                do {
                    y -= 256;
                    leftTile = ((TileMap) next).tileAtPixel((x >> 8) - 1, y >> 8);
                    rightTile = ((TileMap) next).tileAtPixel(x >> 8, y >> 8);
                } while (isSolidTile(leftTile) || isSolidTile(rightTile));
            }
            fallStartY = y;
            // Checks the pixel row just below the feet under two columns, x-1 and x.
            leftTile = ((TileMap) next).tileAtPixel((x >> 8) - 1, (y >> 8) + 1);
            rightTile = ((TileMap) next).tileAtPixel(x >> 8, (y >> 8) + 1);
            if (isSolidTile(leftTile) || isSolidTile(rightTile)) {
                return false;
            }
            // nothing underfoot: start falling
            flags2 |= 16;
            setAnim(13);
            flags2 &= -3;
            return true;
        } else {
            moved = true;
            // Gravity adds 3 px per frame up to 15: offsetY 768, 1536, ... reaches 3840 after five
            // frames.
            offsetY += 768;
            if (offsetY > 3840) {
                offsetY = 3840;
            }
            y += offsetY;
            // Above 8 px per frame the head is also checked 8 pixels up; a hit moves the player up
            // 7 pixels.
            if (offsetY > 2048) {
                leftTile = ((TileMap) next).tileAtPixel((x >> 8) - 1, (y >> 8) - 8);
                rightTile = ((TileMap) next).tileAtPixel(x >> 8, (y >> 8) - 8);
                if (isSolidTile(leftTile) || isSolidTile(rightTile)) {
                    y -= 1792;
                }
            }
            leftTile = ((TileMap) next).tileAtPixel((x >> 8) - 1, y >> 8);
            rightTile = ((TileMap) next).tileAtPixel(x >> 8, y >> 8);
            if (isSolidTile(leftTile) || isSolidTile(rightTile)) {
                offsetY = 0;
                do {
                    ++steps;
                    y -= 256;
                    leftTile = ((TileMap) next).tileAtPixel((x >> 8) - 1, y >> 8);
                    rightTile = ((TileMap) next).tileAtPixel(x >> 8, y >> 8);
                } while (isSolidTile(leftTile) || isSolidTile(rightTile));
                if ((flags2 & 16) != 0) {
                    flags2 &= -17;
                    jumping = false;
                    // Fallen rows use the precedence (y - fallStartY) >> 11; a drop of 20480 gives
                    // 10 rows.
                    final int fallRows = y - fallStartY >> 11;
                    // A fall that ended on a sprite lands without damage.
                    if (fallStartY == -1) {
                        setAnim(14);
                        kind = 10;
                    } else {
                        // More than 11 rows (over 88 pixels) kills; 8 to 11 rows cost one health
                        // point, and takeDamage itself switches to kind 16 if that is fatal.
                        if (fallRows > 11) {
                            setAnim(25);
                            kind = 16;
                            return true;
                        }
                        if (fallRows > 7 && takeDamage(1)) {
                            setAnim(14);
                            kind = 10;
                        }
                    }
                    return true;
                }
            }
            if (offsetX != 0) {
                // Horizontal drift only applies while the foot pixel is above mapRows*16; a wall
                // hit backs off one pixel at a time and stops drift.
                if (y >> 8 < ((TileMap) next).mapRows * 16) {
                    x += offsetX;
                    int footTile = ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), y >> 8);
                    int headTile = ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) - 16);
                    if (isBlocking(footTile) || isBlocking(headTile)) {
                        while (isBlocking(footTile) || isBlocking(headTile)) {
                            x += offsetX > 0 ? -256 : 256;
                            headTile = ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) - 16);
                            footTile = ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), y >> 8);
                        }
                        offsetX = 0;
                    }
                }
            }
            // During the first four frames of the fall, the player can grab a ledge two or one
            // rows above the snapped, tile-aligned feet.
            if (frameIndex < 4) {
                final int savedX = x;
                int savedY = y;
                // Non-mirrored x is nudged 3 pixels forward before flooring so the grab tests the
                // tile being moved into.
                x += (flags & 1) != 0 ? 0 : 768;
                x &= -2048;
                y &= -2048;
                y -= 256;
                if (checkLedge(x >> 11, (y >> 11) + 2) || checkLedge(x >> 11, (y >> 11) + 3)) {
                    if (checkLedge(x >> 11, (y >> 11) + 3)) {
                        y += 2048;
                    }
                    final int aboveLeft = ((TileMap) next).tileAt((x >> 11) - 1, (y >> 11) - 1);
                    final int above = ((TileMap) next).tileAt(x >> 11, (y >> 11) - 1);
                    final int aboveRight = ((TileMap) next).tileAt((x >> 11) + 1, (y >> 11) - 1);
                    // Open space above the ledge goes through kind 7, which may land on a sprite;
                    // otherwise the player hangs (kind 6).
                    if (!isBlocking(aboveLeft) && !isBlocking(above) && !isBlocking(aboveRight)) {
                        setAnim(34);
                        kind = 7;
                    } else {
                        setAnim(15);
                        jumping = true;
                        kind = 6;
                    }
                    // Lands the hold two tiles below the floored foot line, shifted one tile when
                    // mirrored, and restarts fall measurement there.
                    x += ((flags & 1) != 0) ? 2048 : 0;
                    y += 4096;
                    fallStartY = y;
                } else {
                    x = savedX;
                    y = savedY;
                }
            }
            // A sprite can be landed on after 3 fallen rows, or after 1 when jumping; a hit marks
            // the fall with fallStartY -1.
            final int fallRows = y - fallStartY >> 11;
            if ((fallRows >= 3 && !jumping || fallRows >= 1 && jumping) && collectNearby()) {
                fallStartY = -1;
            }
            return true;
        }
    }

    /**
     * Plays the duck animation; from its second frame the aimed bit is set, and when stepMotion
     * returns true the player starts shooting (kind 4).
     */
    private final void handleDuck() {
        moved = true;
        if ((flags2 & 1) != 0) {
            setAnim(7);
            if (frameIndex == 1) {
                flags2 |= 2;
            }
        } else {
            setAnim(5);
            if (frameIndex == 1) {
                flags2 |= 2;
            }
        }
        if (!stepMotion()) {
            return;
        }
        kind = 4;
    }

    /**
     * Fires one Bullet at the first tick of frame 0 and counts it in counters[0]; when stepMotion
     * returns true the player goes back to kind 0.
     */
    private final void handleShoot() {
        moved = true;
        if ((flags2 & 1) != 0) {
            setAnim(8);
        } else {
            setAnim(6);
        }
        final boolean low = (flags2 & 1) != 0;
        // The muzzle is 10 px ahead and 21 px up when upright, 8 and 14 px in low posture;
        // mirrored negates the x offset.
        int muzzleX = low ? 2048 : 2560;
        int muzzleY = low ? 3584 : 5376;
        if ((flags & 1) != 0) {
            muzzleX = -muzzleX;
        }
        if (frameIndex == 0 && frameTick == 0) {
            new Bullet(this, x + muzzleX, y - muzzleY, (flags & 1) != 0, false);
            LevelScene.counters[0]++;
        }
        if (!stepMotion()) {
            return;
        }
        kind = 0;
    }

    /**
     * Kind 5, a short step onto a near ledge; ends in kind 6.
     */
    private final void handleStepDown() {
        flags2 &= -3;
        moved = true;
        if (getHitCode() != 255) {
            final int step = (flags & 1) != 0 ? -1024 : 1024;
            final int upperTile = ((TileMap) next).tileAt(x + step >> 11, (y >> 11) - 4);
            final int lowerTile = ((TileMap) next).tileAt(x + step >> 11, (y >> 11) - 3);
            // When the tile half a tile ahead is a wall at three rows up but not at four, the
            // player drops one tile so the hold lines up.
            if (!isWallTile(upperTile) && isWallTile(lowerTile)) {
                y += 2048;
            }
        }
        if (!stepMotion()) {
            return;
        }
        kind = 6;
    }

    /**
     * Kind 7: tries a sprite landing once on frame 2, then hangs (kind 6) when stepMotion returns
     * true.
     */
    private final void handleWait() {
        moved = true;
        if (frameIndex == 2) {
            collectNearby();
        }
        if (!stepMotion()) {
            return;
        }
        kind = 6;
    }

    /**
     * Kind 6 waits for stepMotion or animation 15, then pulls up (kind 8) when the tile in front
     * is blocked at one row up and the head row five up is free, otherwise settles into hanging
     * (kind 71). The tile tests use GameCanvas.isBlocking.
     */
    private final void handleLanding() {
        final int frontTile;
        final int headTile;
        moved = true;
        offsetX = 0;
        if (!stepMotion() && !isAnim(15)) {
            return;
        }
        frontTile = ((TileMap) next).tileAt((x >> 11) + ((flags & 1) != 0 ? 1 : 0), (y >> 11) - 1);
        headTile = ((TileMap) next).tileAt(x >> 11, (y >> 11) - 5);
        if (GameCanvas.isBlocking(frontTile) && !GameCanvas.isBlocking(headTile)) {
            offsetY = 0;
            setAnim(10);
            kind = 8;
            return;
        }
        kind = 71;
    }

    /**
     * Kind 71, hanging from a ledge: down lets go, up climbs when the head is clear, and a
     * direction key or hold tile 744 moves the hand onto an overhead hold.
     */
    private final void handleHang() {
        setAnim(15);
        jumping = true;
        // Hold tile 744 moves the player onto the overhead hold without a direction key.
        final boolean onPipe = ((TileMap) next).tileAt(x >> 11, (y >> 11) - 4) == 744;
        if ((GameCanvas.keysHeld & 32770) != 0) {
            if ((flags & 1) != 0) {
                x += 1024;
            }
            // Letting go lifts y one tile and falls from kind 0 with the fall animation.
            y -= 2048;
            offsetY = 0;
            kind = 0;
            setAnim(13);
        } else if ((GameCanvas.keysHeld & 513) != 0) {
            int tile;
            if ((flags & 1) == 0) {
                tile = ((TileMap) next).tileAt((x >> 11) + 1, (y >> 11) - 4);
            } else {
                tile = ((TileMap) next).tileAt((x >> 11) - 2, (y >> 11) - 4);
            }
            if (tile == 744) {
                return;
            }
            // The head probe uses a pixel column 4 px behind or 2 px ahead, converted to a tile by
            // shifting 3.
            if (isSolidTile(((TileMap) next).tileAt((x >> 8) + ((flags & 1) != 0 ? -4 : 2) >> 3, (y >> 11) - 5))) {
                return;
            }
            offsetY = 0;
            setAnim(10);
            kind = 8;
        } else if ((GameCanvas.keysHeld & 2052) == 0 && !onPipe || (flags & 1) == 0) {
            if (((GameCanvas.keysHeld & 8200) != 0 || onPipe) && (flags & 1) == 0) {
                final int tile = ((TileMap) next).tileAt((x >> 11) + 1, (y >> 11) - 4);
                if (tile != 616 && tile != 744) {
                    return;
                }
                if (tile != 680) {
                    x += 1280;
                } else {
                    x += 512;
                }
                y += 256;
                flags2 &= -2;
                flags2 |= 4;
                setAnim(30);
                kind = 10;
            }
        } else {
            // Mirrored, the hold two columns back must be 616 or 744, or 680 with no 808 in the
            // next column.
            final int tile = ((TileMap) next).tileAt((x >> 11) - 2, (y >> 11) - 4);
            if (tile != 616 && tile != 744) {
                final int nearTile = ((TileMap) next).tileAt((x >> 11) - 1, (y >> 11) - 4);
                if (tile != 680 || nearTile == 808) {
                    return;
                }
            }
            if (tile != 680) {
                x -= 1280;
            } else {
                x -= 512;
            }
            y += 256;
            flags2 &= -2;
            flags2 |= 4;
            setAnim(30);
            kind = 10;
        }
        // Fall measurement restarts half a tile above the hold every hanging frame, so letting go
        // counts from here.
        fallStartY = y - 1024;
    }

    /**
     * Kind 8 waits for stepMotion, then lifts the player five tiles onto the ledge, re-centres x
     * in its tile and returns to kind 0, crouched if the space is two rows high.
     */
    private final void handleClimbUp() {
        if (!stepMotion()) {
            return;
        }
        // Mirrored moves one tile back before snapping; otherwise the 1-pixel nudge stays in the
        // current tile.
        x += (flags & 1) != 0 ? -2048 : 256;
        x &= -2048;
        x += 1024;
        y -= 10240;
        if (isSolidTile(((TileMap) next).tileAt(x >> 11, (y >> 11) - 2))) {
            flags2 |= 1;
            setAnim(3);
        } else {
            setAnim(0);
        }
        kind = 0;
    }

    /**
     * Kind 9, the forward jump. Depending on getHitCode it may grab a ledge, bump into a wall,
     * follow the ground or start falling; it ends when stepMotion returns true or early on frame 9
     * with a direction held.
     */
    private final void handleWalk() {
        flags2 &= -3;
        moved = true;
        // Hit codes 255 and 10 skip both the step and the ledge grab.
        if (getHitCode() != 255 && getHitCode() != 10) {
            x += offsetX;
            final int savedX = x;
            final int savedY = y;
            x &= -2048;
            y &= -2048;
            y -= 256;
            // Only a ledge two rows above the tile-aligned feet is grabbed here; otherwise the
            // position is restored.
            if (!checkLedge(x >> 11, (y >> 11) + 2)) {
                x = savedX;
                y = savedY;
            } else {
                final int aboveLeft = ((TileMap) next).tileAt((x >> 11) - 1, (y >> 11) - 1);
                final int above = ((TileMap) next).tileAt(x >> 11, (y >> 11) - 1);
                final int aboveRight = ((TileMap) next).tileAt((x >> 11) + 1, (y >> 11) - 1);
                if (!isBlocking(aboveLeft) && !isBlocking(above) && !isBlocking(aboveRight)) {
                    setAnim(34);
                    kind = 7;
                } else {
                    setAnim(15);
                    jumping = true;
                    kind = 6;
                }
                x += (flags & 1) != 0 ? 2048 : 0;
                y += 4096;
            }
        }
        // Probes 8 px ahead at head height, 4 px ahead at waist height, and 8 px ahead at the feet
        // unless the player is at or below fallStartY.
        int upperTile = ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -8 : 8), (y >> 8) - 16);
        int middleTile = ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) - 8);
        int lowerTile = fallStartY <= y ? upperTile : ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -8 : 8), y >> 8);
        if (isBlocking(upperTile) || isBlocking(middleTile) || isBlocking(lowerTile)) {
            // Backs off one pixel at a time using the 4-pixel probes, then lets handleAirborne
            // handle the stop in the same frame.
            do {
                x += offsetX > 0 ? -256 : 256;
                upperTile = ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) - 16);
                middleTile = ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), (y >> 8) - 8);
                lowerTile = fallStartY <= y ? upperTile : ((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -4 : 4), y >> 8);
            } while (isBlocking(upperTile) || isBlocking(middleTile) || isBlocking(lowerTile));
            offsetX = 0;
            kind = 0;
            handleAirborne();
            return;
        }
        // Hit code 10: standing on solid ground stops forward motion at an edge; with nothing
        // underfoot the jump turns into a fall with halved speed.
        if (getHitCode() == 10) {
            if (isSolidTile(((TileMap) next).tileAtPixel(x >> 8, (y >> 8) + 1))) {
                if (!isSolidTile(((TileMap) next).tileAtPixel((x >> 8) + ((flags & 1) != 0 ? -8 : 8), (y >> 8) + 1))) {
                    offsetX = 0;
                }
                return;
            }
            offsetX /= 2;
            kind = 0;
            setAnim(13);
            frameIndex = 2;
            if ((flags & 1) != 0) {
                x -= 1280;
            }
        } else if (getHitCode() != 255) {
            if ((flags & 1) != 0) {
                offsetX = -2048;
            } else {
                offsetX = 2048;
            }
            // Tile 744 three rows up catches the jump as an overhead hold.
            if (((TileMap) next).tileAt(x >> 11, (y >> 11) - 3) == 744) {
                y += 4096;
                flags2 |= 4;
                kind = 0;
                return;
            }
            // Hit code 0 raises the feet 5 px, code 1 raises them 3 px, code 2 lowers them 3 px,
            // and code 3 falls through to lower them 2+3 = 5 px. A lowered foot that ends inside a
            // solid tile is pushed out and the jump ends.
            switch (getHitCode() + 1) {
                case 2: {
                    y -= 768;
                    break;
                }
                case 4: {
                    y += 512;
                }
                case 3: {
                    y += 768;
                    int footTile = ((TileMap) next).tileAtPixel(x >> 8, y >> 8);
                    if (isSolidTile(footTile)) {
                        while (isSolidTile(footTile)) {
                            y -= 256;
                            footTile = ((TileMap) next).tileAtPixel(x >> 8, y >> 8);
                        }
                        offsetX = 0;
                        kind = 0;
                        handleAirborne();
                        return;
                    }
                    break;
                }
                case 1: {
                    y -= 512;
                    y -= 768;
                    break;
                }
            }
        }
        if (stepMotion()) {
            kind = 0;
        }
        // 10252 combines both direction masks, so holding a direction after frame 9 hands control
        // back for a run.
        if (frameIndex >= 9 && (GameCanvas.keysHeld & 10252) != 0) {
            kind = 0;
        }
    }

    /**
     * Kind 10 waits for stepMotion or animation 0, then returns to kind 0.
     */
    private final void handleIdle() {
        moved = true;
        if (!stepMotion() && !isAnim(0)) {
            return;
        }
        kind = 0;
    }

    /**
     * Kind 11, climbing down a ledge. A wall ahead on frame 4 or 5 aborts back up by 3 or 2 tiles;
     * when stepMotion returns true the player hangs (kind 6) unless solid tiles are in the way.
     */
    private final void handleHop() {
        int aboveTile, frontTile;
        if (frameIndex == 4 && isBlocking(((TileMap) next).tileAt((x >> 11) + ((flags & 1) != 0 ? 1 : 0), (y >> 11) - 2))) {
            if ((flags & 1) != 0) {
                x += 1024;
            }
            kind = 0;
            y -= 6144;
            handleAirborne();
            return;
        } else if (frameIndex == 5 && isBlocking(((TileMap) next).tileAt((x >> 11) + ((flags & 1) != 0 ? 1 : 0), (y >> 11) - 1))) {
            if ((flags & 1) != 0) {
                x += 1024;
            }
            kind = 0;
            y -= 4096;
            handleAirborne();
            return;
        }
        moved = true;
        if (!stepMotion()) {
            return;
        }
        aboveTile = ((TileMap) next).tileAt((x >> 11) + ((flags & 1) != 0 ? 1 : 0), (y >> 11) - 1);
        frontTile = ((TileMap) next).tileAt((x >> 11) + ((flags & 1) != 0 ? 1 : 0), (y >> 11) - 0);
        if (isSolidTile(aboveTile) || isSolidTile(frontTile)) {
            if ((flags & 1) != 0) {
                x += 1024;
            }
            kind = 0;
            handleAirborne();
            return;
        }
        setAnim(19);
        kind = 6;
    }

    /**
     * Kind 12 holds animation 20 until a key in 43535 is pressed, the union of both direction
     * masks with 513 and 32770.
     */
    private final void handleStunned() {
        setAnim(20);
        if ((GameCanvas.keysPressed & 43535) != 0) {
            kind = 0;
            return;
        }
    }

    /**
     * Kind 13, ladder climbing with paint's frame advance frozen: up and down move 2 px per frame
     * and step the frames by hand. Tile 1000 above ends the climb at the top; solid ground at the
     * feet ends it at the bottom.
     */
    private final void handlePatrol() {
        if ((GameCanvas.keysHeld & 513) != 0) {
            // No climbing within three rows of the map top or into a solid tile; the probe column
            // is 7 px left of x.
            if ((y >> 11) - 3 <= 0) {
                return;
            }
            if (isSolidTile(((TileMap) next).tileAt(x - 1792 >> 11, (y >> 11) - 3))) {
                return;
            }
            moved = true;
            frameIndex++;
            if (frameIndex >= sprite.animIndex[animState * 2]) {
                frameIndex = 0;
            }
            y -= 512;
            // At the ladder top, unfreezes the animation, lifts the player three tiles and plays
            // the step-off.
            if (((TileMap) next).tileAt(x - 1792 >> 11, (y >> 11) - 2) == 1000) {
                flags &= -9;
                x -= 1024;
                y -= 6144;
                setAnim(26);
                kind = 10;
            }
        } else if ((GameCanvas.keysHeld & 32770) != 0) {
            moved = true;
            frameIndex--;
            if (frameIndex < 0) {
                frameIndex = sprite.animIndex[animState * 2] - 1;
            }
            y += 512;
            if (isSolidTile(((TileMap) next).tileAt(x - 1792 >> 11, y >> 11))) {
                flags &= -9;
                x -= 1024;
                kind = 0;
            }
        }
    }

    /**
     * Kind 14 waits for stepMotion, then moves 3.5 tiles down onto the ladder and starts climbing
     * (kind 13) with the animation frozen.
     */
    private final void handleFallDown() {
        if (!stepMotion()) {
            return;
        }
        y += 7168;
        setAnim(29);
        flags |= 8;
        kind = 13;
    }

    /**
     * Kind 15 only sets the posture pose; nothing here leaves this kind.
     */
    private final void handleRecover() {
        if ((flags2 & 1) != 0) {
            setAnim(3);
        } else {
            setAnim(0);
        }
    }

    /**
     * Death state. The player's health is set to 0, and the track plays once per death, guarded by
     * readyToExit.
     */
    private final void handleRespawn() {
        GameCanvas.player.health = 0;
        if (readyToExit) {
            GameCanvas.playTrack(1);
            readyToExit = false;
        }
        int hitCeiling = 0;
        flags &= -9;
        // The body keeps falling while its feet, in screen pixels including the map scroll, are at
        // least 9 px above the 160-pixel screen bottom.
        if (160 - ((y >> 8) - 3 + (next.y >> 8)) >= 9) {
            // Gravity adds 3 px per frame up to 16.
            offsetY += 768;
            if (offsetY > 4096) {
                offsetY = 4096;
            }
            // Horizontal drift is skipped when scrollOffset is 2.
            if (GameCanvas.instance.scrollOffset != 2) {
                x += offsetX;
            }
            y += offsetY;
            int leftTile;
            int rightTile;
            if (offsetY > 2048) {
                leftTile = ((TileMap) next).tileAtPixel((x >> 8) - 1, (y >> 8) - 8);
                rightTile = ((TileMap) next).tileAtPixel(x >> 8, (y >> 8) - 8);
                if (isSolidTile(leftTile) || isSolidTile(rightTile)) {
                    hitCeiling = 1;
                    y -= 2048;
                }
            }
            leftTile = ((TileMap) next).tileAtPixel((x >> 8) - 1, y >> 8);
            rightTile = ((TileMap) next).tileAtPixel(x >> 8, y >> 8);
            // A ceiling hit also ends the fall: the player is pushed up out of solid tiles and
            // drift stops.
            if (isSolidTile(leftTile) || isSolidTile(rightTile) || hitCeiling != 0) {
                offsetY = 0;
                do {
                    y -= 256;
                    leftTile = ((TileMap) next).tileAtPixel((x >> 8) - 1, y >> 8);
                    rightTile = ((TileMap) next).tileAtPixel(x >> 8, y >> 8);
                } while (isSolidTile(leftTile) || isSolidTile(rightTile));
                offsetX = 0;
            }
        }
        // When stepMotion returns true, the death sequence ends: the flags are re-armed,
        // counters[4] grows and screen state 11 takes over.
        if (!stepMotion()) {
            return;
        }
        readyToExit = true;
        GameCanvas.player.fellOff = false;
        LevelScene.counters[4]++;
        GameCanvas.screenState = 11;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Kills the player once the feet pass three rows below the last map row. It also scrolls the
     * map so the screen shows the 128-pixel page the player is in.
     */
    final void clampCamera() {
        int row = (y >> 11) - 3;
        // The kind test keeps death from restarting every frame.
        if (GameCanvas.instance.mission.mapRows <= row && kind != 16) {
            setAnim(25);
            kind = 16;
            fellOff = true;
        }
        // Pixel position within the current 128-pixel page: x 40000 gives (40000 & 32512) >> 8 =
        // 28.
        int column = (x & 32512) >> 8;
        // Near a page edge (within 4 px) the camera is left alone, so the view does not flip back
        // and forth.
        if (column >= 4 && column <= 124) {
            // Page origins are floored to multiples of 32768 (128 px); the y page uses a point 16
            // px above the feet, and x uses a point 2 px ahead.
            int targetX = x + 512 & -32768;
            int targetY = y - 4096 & -32768;
            int currentX = next.x + 1024 & -2048;
            int currentY = next.y + 1024 & -2048;
            // Rounds the map position to whole tiles and scrolls only when it differs from the
            // target page.
            if (currentX != -targetX || currentY != -targetY) {
                ((TileMap) next).scrollTo(-targetX, -targetY);
            }
            return;
        }
    }

    /**
     * Codes 680, 808 and 744, used to line up step-down holds.
     */
    private boolean isWallTile(final int tile) {
        if (tile == 680) {
            return true;
        }
        if (tile == 808) {
            return true;
        }
        if (tile == 744) {
            return true;
        }
        return false;
    }

    /**
     * Floor codes for landing and push-out: 552, 680, 808, 1000 and 616.
     */
    static final boolean isSolidTile(final int tile) {
        if (tile == 552) {
            return true;
        }
        if (tile == 680) {
            return true;
        }
        if (tile == 808) {
            return true;
        }
        if (tile == 1000) {
            return true;
        }
        if (tile == 616) {
            return true;
        }
        return false;
    }

    /**
     * Wall codes for horizontal probes: 552, 680, 808 and -2.
     */
    private boolean isBlocking(final int tile) {
        if (tile == 552) {
            return true;
        }
        if (tile == 680) {
            return true;
        }
        if (tile == 808) {
            return true;
        }
        if (tile == -2) {
            return true;
        }
        return false;
    }

}
