/*
 * Implements several level objects in one sprite class, picked by the type number in kind2: a
 * level-exit trigger, a panel that opens near the player, an elevator, a skylight jump point, a
 * sweeping detection line, a self-removing animation, a patrolling satellite and a guard spawner.
 * The constructor copies the generic parameters p3 to p5 into the sprite's int and short slots,
 * and update and paint read them back by index. Each update advances a small state machine kept in
 * state or in a phase slot. Every branch works through GameCanvas globals: the player, suspicion,
 * difficulty, activeEntities and the elevator positions in savedGroups. Other branches, and Trail,
 * create type 8 instances as short effects that remove themselves.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The inherited kind goes to AnimatedSprite unchanged, except for elevators, which overwrite it so
 * Trail's save scan can find them.
 */
class Creature extends AnimatedSprite {
    /**
     * Chooses the branch in the constructor, update and paint. A value with no case leaves the
     * sprite as plain AnimatedSprite behaviour.
     */
    int kind2;
    /**
     * Skylight prompt, created while the player is in range and removed when they leave or press
     * up.
     */
    AnimatedSprite hint = null;
    /**
     * Set after a successful skylight jump, so this instance never creates the prompt again.
     */
    boolean hintDone = false;
    /**
     * Guard group only: ring of the last three spawned enemies, so the oldest can be removed
     * before a respawn.
     */
    Enemy[] children = null;
    /**
     * Most recent guard-group spawn. The group only respawns while this is null or its counter is
     * below 0.
     */
    Enemy lastChild = null;
    /**
     * Next ring slot to write, kept in 0..2. During alert it is also the slot whose old occupant
     * gets removed.
     */
    int childIndex = 0;

    Creature(int type, int kind, Sprite parent, int x, int y, byte state,
        int p3, int p4, int p5, boolean format) {

        super(kind, parent, x, y, state, false);
        kind2 = type;

        switch (kind2) {
            case 0: // level clear
                // Level exit: p3 is the animation and p4 is the event number that update fires on
                // contact.
                setSequence(p3);
                setInt(0, p4);
                break;
            case 2: // printer panel
                // Snaps to the grid, then adds 1408, half of a 2816-unit block, so the panel's x
                // sits mid-block.
                posX = GameCanvas.snapToGrid(posX);
                posX += 1408;
                setSequence(1);
                break;
            case 5: // elevator
                // Elevator slots: 0 is the top stop and 1 the bottom stop, both in pixels (update
                // shifts them by 8), and 2 is the group id that savedGroups is keyed by.
                setInt(0, p3);
                setInt(1, p4);
                setInt(2, p5);

                // Restores the y saved by Trail at the last level change. Pairs are (group id, y
                // in pixels), and a later matching pair overwrites an earlier one.
                for (int i = 0; i < 6; i++) {
                    if (GameCanvas.savedGroups[i * 2] == p5) {
                        posY = GameCanvas.savedGroups[i * 2 + 1] << 8;
                    }
                }
                // A restored y equal to the bottom stop starts the car in phase 3, waiting at the
                // bottom. For example, p4 = 120 with a saved y of 120 selects phase 3.
                if ((posY >> 8) == p4) {
                    setInt(3, 3);
                }

                // This value is what Trail's level-change loop matches before storing slot 2 and
                // the y of this car.
                kind = 33554432;
                setSequence(1);
                break;
            case 6: // skylight
                // Skylight slot 0 is the event to fire. A value of -1 disables the jump in update.
                setInt(0, p3);

                hintDone = false;
                hint = null;
                break;
            case 7: // linked bomb
                // Slots 0 and 1 are the upper and lower y of the vertical sweep in pixels, and
                // slot 2 is the pause length in updates. Slots 3 and 4 stay -1 until the first
                // update computes the line's ends.
                setShort(0, (short)p3);
                setShort(1, (short)p4);
                setShort(2, (short)p5); // wait time
                setShort(3, (short)-1); // gate min x
                setShort(4, (short)-1); // gate max x

                // With bit 1 set, the first update scans for the line's far end leftward instead
                // of rightward.
                if (format) { // flip wire direction
                    flags |= 1;
                }
                break;
            case 8: // one-shot animation
                // Slot 0 records that the animation has ended. Update removes the sprite one
                // update after it becomes 1.
                setInt(0, 0);

                // Trail passes 1 here when its wire faced right, so the effect is mirrored to
                // match.
                if (p3 != 0) { // flip direction
                    flags |= 1;
                }

                flags |= 0x20;

                setSequence(0);
                break;
            case 9: // satellite
                // Satellite slots 0 and 1 are the left and right limits in pixels. Slot 3 holds
                // the patrol phase.
                setInt(0, p3);
                setInt(1, p4);
                break;
            case 10: // guard group
                // Guard group slots 0 to 2 are passed through as parameters of every Enemy it
                // spawns.
                setInt(0, p3);
                setInt(1, p4);
                setInt(2, p5);
                setSequence(1);

                children = new Enemy[3];
                for (int i = 0; i < 3; i++) {
                    children[i] = null;
                }
                childIndex = 0;
                lastChild = null;
                break;
        }
    }

    /**
     * Runs one step of the selected behaviour. Branches that call removeEntity on this sprite stop
     * there and change nothing else.
     */
    final void update() {
        switch (kind2) {
            case 0: // level clear
                // check player collision
                if (!GameCanvas.intersects(getBounds(),
                    GameCanvas.player.getBounds())) {
                    break;
                }

                // Fires the stored event and removes the trigger, so contact fires it once only.
                GameCanvas.triggerEvent(getInt(0));
                GameCanvas.removeEntity(this);

                break;
            case 2: // printer panel
                // Panel: state 31 waits for the player to come near, and 32 is open and waits for
                // contact.
                switch (state) {
                    case 31:
                        // In pixels, the player must be within 33 px to the right, 22 px to the
                        // left and 44 px above or below the panel's position.
                        if (GameCanvas.player.posX > posX + 8448 ||
                            GameCanvas.player.posX < posX - 5632 ||
                            GameCanvas.player.posY > posY + 11264 ||
                            GameCanvas.player.posY < posY - 11264) {
                            break;
                        }

                        // player in range, unlock
                        setSequence(0);
                        state = 32;
                        break;
                    case 32:
                        // Switches drawMode to 2 once the opening animation has finished.
                        if (isAtEnd()) {
                            drawMode = 2;
                        }

                        // react on player collision
                        int[] bounds = GameCanvas.player.getBounds();
                        // In player state 0 the player's hitbox is widened by 2 px on each side
                        // before the contact test.
                        if (GameCanvas.player.state == 0) {
                            bounds[0] -= 512;
                            bounds[2] += 512;
                        }
                        // Contact needs the panel's x strictly between the player's left and right
                        // edges, and its y from the top edge inclusive to the bottom edge
                        // exclusive.
                        if (bounds[0] >= posX || bounds[2] <= posX ||
                            bounds[1] > posY || bounds[3] <= posY) {
                            break;
                        }

                        int bombPosX = posX >> 8;
                        int bombPosY = posY >> 8;

                        // The alarm raised on contact is 2 on difficulty 0 and 1000 otherwise.
                        if (GameCanvas.difficulty == 0) {
                            GameCanvas.raiseAlarm(2, true);
                        } else {
                            GameCanvas.raiseAlarm(1000, true);
                        }
                        if (GameCanvas.alertMeter <= 0) {}
                        // Leaves a kind-2 one-shot effect at the panel's pixel position,
                        // unmirrored since p3 is 0, before the panel removes itself.
                        AnimatedSprite bomb =
                            new Creature(8, 2,
                            GameCanvas.worldView, bombPosX, bombPosY,
                            (byte)30, 0, 0, 0, true);
                        bomb.setSequence(0);

                        GameCanvas.removeEntity(this);

                        break;
                }

                break;
            case 5: // elevator
                // True while the player stands on the car this update; it gates boarding, fall
                // handling and carrying.
                boolean found = false;

                // check player collision
                if (posX <= GameCanvas.player.posX &&
                    posX + 8448 >= GameCanvas.player.posX &&
                    posY - 2816 <= GameCanvas.player.posY &&
                    posY + 2816 >= GameCanvas.player.posY) {
                    // Aboard means the player's x is from posX to 33 px right of it, and their y
                    // is within 11 px above or below. Each such update sets bit 8 of stateFlags
                    // and zeroes the player's timer.
                    found = true;
                    GameCanvas.stateFlags |= 8;

                    GameCanvas.player.timer = 0;
                }

                if (found) {
                    // check for player landing
                    if ((GameCanvas.stateFlags & 16) != 0) {
                        GameCanvas.stateFlags &= ~16;

                        // blocks fallen
                        int distance = (GameCanvas.player.posY -
                            GameCanvas.lastGroundY) / 2816;
                        // The fall is measured in 2816-unit blocks from lastGroundY. For example,
                        // 12 blocks gives sequence 25 and state 16, and 8 gives sequence 14 and
                        // state 10 only if raiseAlarm returns true. Both cases break out before
                        // the car moves or carries the player this update.
                        if (distance > 11) {
                            GameCanvas.player.setSequence(25);
                            GameCanvas.player.state = 16;
                            GameCanvas.playTrack(3);
                            break;
                        } else if (distance > 7) {
                            if (GameCanvas.raiseAlarm(1, false)) {
                                GameCanvas.player.setSequence(14);
                                GameCanvas.player.state = 10;
                            }
                            break;
                        }
                    }
                }

                // Phases run in a cycle: 0 waits at the top, 1 goes down, 2 waits for the rider to
                // leave, 3 waits at the bottom, 4 goes up, and 5 waits for the rider to leave.
                switch (getInt(3)) {
                    case 0: // top wait
                        // A ride starts only for a player in state 0 standing 16.5 to 27.5 px
                        // right of posX. The player is held in state 15 during the trip.
                        if (found && GameCanvas.player.state == 0 &&
                            posX + 4224 <= GameCanvas.player.posX &&
                            posX + 7040 >= GameCanvas.player.posX) {
                            GameCanvas.player.state = 15;
                            setInt(3, 1);
                        }
                        break;
                    case 1: // go down
                        flags |= 0x20;
                        // Moves 1408 units (5.5 px) per update and clamps at the stop, so an
                        // overshoot never persists.
                        posY += 1408;
                        if ((posY) < (getInt(1) << 8)) {
                            break;
                        }
                        // On arrival the rider gets state 0 back, unless the fall branch has put
                        // them in state 16.
                        if (found && GameCanvas.player.state != 16) {
                            GameCanvas.player.state = 0;
                        }
                        posY = getInt(1) << 8;
                        setInt(3, 2);
                        break;
                    case 2: // bottom wait
                        // After arriving, the car cannot be called again until the player has
                        // stepped off, which stops an instant return trip.
                        flags &= ~0x20;
                        if (found) {
                            break;
                        }
                        setInt(3, 3);
                        break;
                    case 3: // bottom wait
                        if (found && GameCanvas.player.state == 0 &&
                            posX + 4224 <= GameCanvas.player.posX &&
                            posX + 7040 >= GameCanvas.player.posX) {
                            GameCanvas.player.state = 15;
                            setInt(3, 4);
                        }
                        break;
                    case 4: // go up
                        flags |= 0x20;
                        posY -= 1408;
                        if (posY >= (getInt(0) << 8)) {
                            break;
                        }
                        if (found && GameCanvas.player.state != 16) {
                            GameCanvas.player.state = 0;
                        }
                        posY = getInt(0) << 8;
                        setInt(3, 5);
                        break;
                    case 5: // top wait
                        flags &= ~0x20;
                        if (found) {
                            break;
                        }
                        setInt(3, 0);
                        break;
                }

                // move with player
                if (found) {
                    // Copies the car's y to the rider after the move, so the player's y matches
                    // the car on every update they are aboard.
                    GameCanvas.player.posY = posY;
                }

                break;
            case 6: // skylight
                // Slot 3 is a cooldown counted down once per update. No jump can start while it is
                // nonzero.
                if (getInt(3) != 0) {
                    setInt(3, getInt(3) - 1);
                    flags &= 4;
                } else if (getInt(0) != -1 &&
                    posX + 256 <= GameCanvas.player.posX &&
                    posX + 2816 >= GameCanvas.player.posX &&
                    posY - 2816 <= GameCanvas.player.posY &&
                    posY + 2816 >= GameCanvas.player.posY) {
                    // The prompt is placed at fixed coordinates (18, 154) with no parent, and only
                    // before the first jump.
                    if (hint == null && !hintDone) {
                        hint =
                            new AnimatedSprite(5, null, 18, 154, (byte)30, true);
                    }

                    // press up to jump
                    if ((GameCanvas.keysPressed & 0x1020) != 0) {
                        // Pressing up removes the prompt even when the player's state does not
                        // allow the jump.
                        if (hint != null) {
                            GameCanvas.removeEntity(hint);
                            hint = null;
                        }

                        // check player state
                        if (GameCanvas.player.state == 0 ||
                            GameCanvas.player.state == 1 ||
                            GameCanvas.player.state == 2) {
                            // start animation
                            GameCanvas.player.setSequence(23);
                            // Only player states 0, 1 and 2 may jump. The jump sets sequence 23,
                            // state 10 and a cooldown of 20 updates.
                            GameCanvas.player.state = 10;
                            GameCanvas.playTrack(3);
                            GameCanvas.triggerEvent(getInt(0));
                            hintDone = true;
                            // set cooldown
                            setInt(3, 20);
                        }
                    }
                    // Returning here keeps the prompt alive while the player stays in range.
                    return;
                }

                // When the player is out of range or the cooldown runs, the prompt is removed.
                if (hint != null) {
                    GameCanvas.removeEntity(hint);
                    hint = null;
                }

                break;
            case 7: // linked bomb
                // State 31 measures the line, watches for movement and sweeps. State 35 fires
                // wires, then goes back to 31.
                switch (state) {
                    case 31:
                        // Holds the last tile the scan examined, which the level-4 rule below
                        // tests.
                        int kind = 0;
                        int minX = 0;
                        int maxX = 0;

                        // For a right-scanning line, maxX is the start pixel within the 176-px
                        // screen, and minX is rounded up to the next multiple of 11, then advanced
                        // 11 px per non-blocking tile. For example, a start at 30 gives 33, then
                        // 44, 55 and so on, until a blocking tile or 176.
                        if ((flags & 1) == 0) {
                            maxX = posX;

                            // raycast starting at next block
                            maxX %= 45056;
                            maxX >>= 8;
                            minX = maxX + 10;
                            minX /= 11;
                            minX *= 11;

                            int x = GameCanvas.snapToBlock(posX) + (maxX << 8) +
                                2048;

                            while (minX < 176) {
                                kind = GameCanvas.tileAt(x, posY);

                                if (GameCanvas.isBlocking(kind)) {
                                    break;
                                }
                                x += 2816;
                                minX += 11;
                            }

                            // on level 4 only tile 680 extends the gate
                            if (GameCanvas.currentLevel != 4 ||
                                kind == 680) {
                                // This step also runs when the scan stopped at the screen edge, so
                                // the far end can reach 187.
                                minX += 11;
                            }
                        } else {
                            // For a left-scanning line, minX is the start pixel and maxX the block
                            // boundary below it. For example, 30 gives (40 / 11) * 11 - 11 = 22,
                            // which then moves down 11 per free tile while above 0.
                            minX = posX;

                            // raycast starting at next block
                            minX %= 45056;
                            minX >>= 8;
                            maxX = minX + 10;
                            maxX /= 11;
                            maxX *= 11;
                            maxX -= 11;

                            int x = GameCanvas.snapToBlock(posX) + (minX << 8) -
                                2048;

                            while (maxX > 0) {
                                kind = GameCanvas.tileAt(x, posY);

                                if (GameCanvas.isBlocking(kind)) {
                                    break;
                                }
                                x -= 2816;
                                maxX -= 11;
                            }
                        }

                        // cut the gate at the player
                        int[] bounds = GameCanvas.player.getBounds();
                        // The line is only shortened when the player's vertical span covers its
                        // row, from the top inclusive to the bottom exclusive.
                        if (bounds[1] <= posY && bounds[3] > posY) {
                            // Adds the parent's x to the player's bounds before they are compared
                            // with the line's pixel ends.
                            bounds[0] += parent.posX;
                            bounds[2] += parent.posX;

                            // check that the player is inside the gate
                            if (bounds[0] >> 8 >= maxX &&
                                bounds[2] >> 8 < minX) {
                                // end at the player's center depending on direction
                                if ((flags & 1) != 0) {
                                    maxX = (bounds[0] + bounds[2]) / 2 >> 8;
                                } else {
                                    minX = (bounds[0] + bounds[2]) / 2 >> 8;
                                }
                            }
                        }

                        // Slot 3 becomes the left end and slot 4 the right end, in pixels. paint
                        // reads them back under swapped local names.
                        setShort(3, (short)maxX);
                        setShort(4, (short)minX);

                        // check whether the player moved inside the gate this frame
                        boolean playerMoved = GameCanvas.movedThisFrame;
                        bounds = GameCanvas.player.getBounds();
                        if (playerMoved) {
                            playerMoved = false;

                            // check distance to left
                            if (posY >= bounds[1] && posY < bounds[3]) {
                                if (getShort(3) < bounds[2] + parent.posX >> 8) {
                                    // check distance to right
                                    if (getShort(4) >
                                        bounds[0] + parent.posX >> 8) {
                                        // register movement
                                        playerMoved = true;
                                    }
                                }
                            }
                        }

                        // count frames with movement
                        if (playerMoved) {
                            // Byte 14 counts consecutive updates with movement on the line. It
                            // grows by 2 while suspicion is nonzero and resets to 0 on a still
                            // update.
                            setByte(14, (byte)(getByte(14) + 1));
                            if (GameCanvas.suspicion != 0) {
                                setByte(14, (byte)(getByte(14) + 1));
                            }
                        } else {
                            setByte(14, (byte)0);
                        }

                        // check movement grace period
                        if (getByte(14) >=
                            (GameCanvas.difficulty == 0 ? 4: 2) && playerMoved) {
                            // raise alert
                            state = 35;
                            // Entering state 35 always happens, but suspicion is only refilled to
                            // 155, with playerStats[3] counted, when it was 38 or less.
                            if (GameCanvas.suspicion <= 38) {
                                GameCanvas.suspicion = 155;
                                GameCanvas.playerStats[3]++;
                            }
                        }

                        // The vertical sweep stays frozen while the movement count is nonzero, so
                        // the line holds still on the player's row.
                        if (getByte(14) >= 1) {
                            break;
                        }

                        // Byte 15 is the sweep phase. The line moves 704 units (2.75 px) per
                        // update between the slot 0 and slot 1 rows, and byte 12 counts the pause.
                        // With slot 2 = 10, the line moves on at the tenth waiting update.
                        switch (getByte(15)) {
                            case 0: // move down
                                posY += 704;
                                if (posY < (getShort(1) << 8)) {
                                    break;
                                }
                                posY = getShort(1) << 8;
                                setByte(15, (byte)1);
                                break;
                            case 1: // wait
                                setByte(12, (byte)(getByte(12) + 1));
                                if (getByte(12) >= getShort(2)) {
                                    setByte(12, (byte)0);
                                    setByte(15, (byte)2);
                                }
                                break;
                            case 2: // move up
                                posY -= 704;
                                if (posY >= (getShort(0) << 8)) {
                                    break;
                                }
                                posY = getShort(0) << 8;
                                setByte(15, (byte)3);
                                break;
                            case 3: // wait
                                setByte(12, (byte)(getByte(12) + 1));
                                if (getByte(12) >= getShort(2)) {
                                    setByte(12, (byte)0);
                                    setByte(15, (byte)0);
                                }
                                break;
                        }

                        break;
                    case 35: // fire wires
                        // fire every other frame
                        if ((getByte(13) & 1) != 0) {
                            // Instances with bit 1 set spawn the wire 3520 units left of posX with
                            // Trail's direction argument 1, and the others spawn it 3520 to the
                            // right with 0. Passing this as target keeps the line itself out of
                            // alertNearby.
                            if ((flags & 1) != 0) {
                                new Trail(2, GameCanvas.worldView,
                                    this, posX - 3520, posY, 0, 0, 1, 1);
                            } else {
                                new Trail(2, GameCanvas.worldView,
                                    this, posX + 3520, posY, 0, 0, 0, 1);
                            }
                        }
                        // Byte 13 is tested before it is incremented. From 0, wires fire at counts
                        // 1 and 3, and the state returns to 31 at 5, with the count back at 0.
                        setByte(13, (byte)(getByte(13) + 1));
                        if (getByte(13) >= 5) {
                            setByte(13, (byte)0);
                            state = 31;
                        }
                        break;
                }

                break;
            case 8: // one-shot animation
                // remove one update after the animation has ended
                if (getInt(0) != 0) {
                    GameCanvas.removeEntity(this);
                } else if (isAtEnd()) {
                    setInt(0, 1);
                }
                break;
            case 9: // satellite
                switch (state) {
                    case 31:
                        // The sequence number equals the phase, so each leg has its own animation,
                        // and state 32 uses sequence 4.
                        setSequence(getInt(3));

                        switch (getInt(3)) {
                            case 0: // move left
                                // Moves 352 units (1.375 px) per update and clamps at the limit
                                // before switching to a wait phase.
                                posX -= 352;
                                if (posX > (getInt(0) << 8)) {
                                    break;
                                }
                                posX = getInt(0) << 8;
                                setInt(3, 1);
                                break;
                            case 1: // wait
                                // The wait phases last until the current animation reaches its
                                // end.
                                if (!isAtEnd()) {
                                    break;
                                }
                                setInt(3, 2);
                                break;
                            case 2: // move right
                                posX += 352;
                                if (posX < (getInt(1) << 8)) {
                                    break;
                                }
                                posX = getInt(1) << 8;
                                setInt(3, 3);
                                break;
                            case 3: // wait
                                if (!isAtEnd()) {
                                    break;
                                }
                                setInt(3, 0);
                                break;
                        }

                        // check detection hitbox
                        int[] hitbox = getBounds();
                        // Raises the bottom edge by 4 px.
                        hitbox[3] -= 1024;

                        // In phases 0 and 1 the hitbox reaches back to the left limit, and in
                        // phases 2 and 3 it reaches to the right limit. This makes the whole
                        // stretch just swept count as seen.
                        if (getInt(3) < 2) {
                            hitbox[0] = getInt(0) << 8;
                        } else {
                            hitbox[2] = getInt(1) << 8;
                        }

                        // check player collision
                        if (GameCanvas.intersects(
                            hitbox, GameCanvas.player.getSavedBounds())) {
                            // The alert effect, a one-shot kind 14 drawn 12 px above, appears only
                            // on the first detection, while suspicion is still 0.
                            if (GameCanvas.suspicion == 0) {
                                Creature a = new Creature(8,
                                    14, parent, posX >> 8, (posY >> 8) - 12,
                                    (byte)30, 0, 0, 0, true);
                                a.setSequence(0);
                            }
                            GameCanvas.suspicion = 155;
                            GameCanvas.playerStats[3]++;
                            state = 32;
                        }

                        break;
                    case 32:
                        setSequence(4);

                        // check for player movement
                        int[] spyBounds = getBounds();
                        spyBounds[1] -= 2816; // expand space directly above
                        // While alerted, the watched area spans the full patrol range and extends
                        // 11 px upward, wider than the patrol hitbox.
                        spyBounds[0] = getInt(0) << 8;
                        spyBounds[2] = getInt(1) << 8;

                        int[] playerBounds = GameCanvas.player.getBounds();

                        // player moves outside
                        if (!GameCanvas.intersects(spyBounds, playerBounds)) {
                            // Losing sight of the player returns the satellite to patrol on the
                            // next update.
                            state = 31;
                            break;
                        }

                        // trigger alert
                        if (GameCanvas.suspicion <= 38) {
                            // Each time suspicion is 38 or less while the player is in view, it is
                            // refilled to 155 and counted in playerStats[3].
                            GameCanvas.suspicion = 155;
                            GameCanvas.playerStats[3]++;
                        }

                        break;
                }

                break;
            case 10: // guard group
                switch (state) {
                    case 31: // calling out to group
                        // check animation progress
                        if (!isSequence(1)) {
                            // Spawns an Enemy in state 17 at the group's pixel position on each
                            // update where getEvent() is not 255, passing slots 0 to 2 through.
                            if (getEvent() != 255) {
                                lastChild = new Enemy(2, 15,
                                    parent, posX >> 8, posY >> 8, (byte)17,
                                    getInt(0), getInt(1), getInt(2), false);

                                // register enemy
                                for (int i = 0; i < 8; i++) {
                                    // Takes the first free of the eight activeEntities slots. If
                                    // all are taken, the enemy is tracked in children but not
                                    // registered.
                                    if (GameCanvas.activeEntities[i] == null) {
                                        GameCanvas.activeEntities[i] =
                                            lastChild;
                                        break;
                                    }
                                }

                                // add child to queue
                                children[childIndex++] = lastChild;
                                // Wraps the write index. For example, after writing slot 2 the
                                // index goes to 3, then back to 0, so the fourth spawn reuses the
                                // first slot.
                                childIndex %= 3;
                            }

                            // The group stays in state 31 until the call animation ends. It then
                            // shows sequence 1 and waits in state 32.
                            if (!isAtEnd()) {
                                break;
                            }

                            // reset animation
                            setSequence(1);
                            state = 32;

                            break;
                        }

                        // check alert mode
                        if (GameCanvas.suspicion == 154) {
                            // Only when suspicion is exactly 154 and the last spawn is gone or has
                            // a negative counter. Setting sequence 0 below sends the next update
                            // down the spawning path above, since isSequence(1) is then false.
                            if (lastChild == null || lastChild.counter < 0) {
                                // remove previous child
                                if (children[childIndex] != null) {
                                    // The slot about to be reused holds the oldest spawn, which is
                                    // taken out of the world and out of activeEntities before the
                                    // respawn.
                                    lastChild = null;
                                    GameCanvas.removeEntity(
                                        children[childIndex]);

                                    // unregister enemy
                                    for (int i = 0; i < 8; i++) {
                                        if (children[childIndex] ==
                                            GameCanvas.activeEntities[i]) {
                                            GameCanvas.activeEntities[i] = null;
                                        }
                                    }

                                    children[childIndex] = null;
                                }

                                // reset animation
                                setSequence(0);
                            }
                        }

                        break;
                    case 32: // creating guards
                        // cool down
                        if (GameCanvas.suspicion <
                            (GameCanvas.difficulty == 0 ? 38: 77)) {
                            // The group becomes ready to call again once suspicion falls below 38
                            // on difficulty 0, or below 77 otherwise.
                            state = 31;
                        }

                        break;
                }
                break;
        }
    }

    /**
     * Draws the sprite first, then the detection line for type 7 on top of it.
     */
    final void paint(Graphics g) {
        super.paint(g);
        switch (kind2) {
            case 7: // linked bomb
                // The line is hidden while the wires fire.
                if (state != 35) {
                    // copy gate size
                    short maxX = getShort(4);
                    short minX = getShort(3);
                    int y = posY >> 8;

                    // convert to screen coordinates
                    y %= 176;

                    // set safe color
                    g.setColor(0xFF00);
                    // The colour is green when still, orange while movement is counted or
                    // suspicion is nonzero, and red once the count exceeds the limit. Red needs a
                    // count strictly above 4 or 2, one more than update needs to fire.
                    if (getByte(14) > 0 || GameCanvas.suspicion != 0) {
                        g.setColor(0xFF8000);
                    }

                    // check danger state
                    if (getByte(14) >
                        (GameCanvas.difficulty == 0 ? 4: 2)) {
                        g.setColor(0xFF0000);
                    }

                    // render gate
                    g.setClip(0, y, 176, 1);
                    // With bit 1 set, the line runs from the left end to 10 px short of the right
                    // end. Otherwise it runs from 9 px past the left end to 1 px short of the
                    // right end. Each drawn span is passed to markRegion with height 0.
                    if ((flags & 1) != 0) {
                        g.drawLine(minX, y, maxX - 10, y);
                        GameCanvas.markRegion(minX, y, maxX - 10 - minX, 0);
                    } else {
                        g.drawLine(minX + 9, y, maxX - 1, y);
                        GameCanvas.markRegion(
                            minX + 9, y, maxX - 1 - (minX + 9), 0);
                    }
                }

                break;
        }
    }
}
