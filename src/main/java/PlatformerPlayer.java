// PlatformerPlayer — the player-controlled entity.
//
// This entity handles:
//   - Walking, crouching and turning
//   - Ledge grabs, hanging, shimmying and climbing
//   - Jumping and falling (with fall damage)
//   - Attacking and grabbing other actors
//
class PlatformerPlayer extends Actor {

    // ========================================================================
    //  State Constants
    // ========================================================================

    // States
    static final int STAND = 0;
    /**
     * First step of a standing walk; stepForward switches to WALK_CONT when the direction is still
     * held on frame tag 1.
     */
    static final int WALK = 1;
    /**
     * Continued walking, crouch walking or shimmying along a ledge, all run by continueWalk.
     */
    static final int WALK_CONT = 2;
    /**
     * Attack wind-up run by startRun: it sets FLAG_RUNNING on frame 1 and moves to ATTACK when the
     * animation ends.
     */
    static final int RUN_START = 3;
    /**
     * Spawns the projectile through throwProjectile and returns to STAND at the end of animation 6
     * or 8.
     */
    static final int ATTACK = 4;
    /**
     * Ledge reached: once its animation ends, or at once while animation 13 plays, the player
     * climbs up if the tile above the feet is 8, 10 or 12 and otherwise hangs in GRAPPLE_UP.
     */
    static final int FALL_WALL = 6;
    /**
     * Pull-up after a ledge grab with animation 33; tryPush is attempted on frame 2, then
     * FALL_WALL decides between climbing and hanging.
     */
    static final int KICK = 7;
    /**
     * Hanging from a ledge; each frame reads input to let go, climb up or move on to the next
     * ledge.
     */
    static final int GRAPPLE_UP = 8;
    /**
     * Climb-up animation; at its end the player is snapped onto a tile column and raised four
     * tiles.
     */
    static final int GRAPPLE_DOWN = 9;
    /**
     * A jump in progress, driven by adjustToSurface every frame.
     */
    static final int GRAPPLE_LATERAL = 10;
    /**
     * Play-to-end state: the current animation runs out and the player returns to STAND.
     */
    static final int LAND_WALL = 11;
    /**
     * Lowering onto the ledge below after the crouched drop in decideAction.
     */
    static final int WALL_CRAWL = 12;
    /**
     * Entered from STAND on tile 6 with up pressed; isPathClear reports no line of sight while in
     * it, and horizontal input leaves it.
     */
    static final int HANG_UP = 13;
    /**
     * Climbing along tiles 14, driven by handleInput.
     */
    static final int WALL_JUMP = 14;
    /**
     * Mounting a tile-15 climbable from above; at the end of animation 31 the player moves 3.5
     * tiles down and starts climbing.
     */
    static final int WALL_CLIMB_OVER = 15;
    static final int CROUCH = 16;
    /**
     * Death: runs the knockback set up by checkAt, then waits for the death animation and reloads
     * the level script.
     */
    static final int DEATH = 17;
    /**
     * Grabbing an adjacent actor; the next update calls finishKick, so the grab lasts one frame
     * unless handleEvent releases the actor first.
     */
    static final int FALL_SPLAT = 25;
    // stateFlags flags
    static final int FLAG_CROUCHED = 0x1;
    /**
     * Set on frame 1 of the attack wind-up; while set, fire goes straight to ATTACK and the idle
     * pose holds the last attack frame.
     */
    static final int FLAG_RUNNING = 0x2;
    /**
     * Set while hanging from a ledge: decideAction then skips applyMovement, and continueWalk
     * shimmies instead of walking.
     */
    static final int FLAG_AIRBORNE = 0x4;
    /**
     * Support reported from outside through landFromFall; cleared at the end of each update, so it
     * lasts one frame unless renewed.
     */
    static final int FLAG_GROUND = 0x8;
    /**
     * Set while falling or jumping; applyMovement applies gravity and checks for landing only
     * while it is set.
     */
    static final int FLAG_WALL = 0x10;

    // Invulnerability countdown after taking damage.
    int damageTimer;
    /**
     * Combination of the FLAG_ bits above.
     */
    int stateFlags;
    /**
     * Decremented each update and floored at 0; when nonzero, a forward jump started in
     * decideAction begins at animation frame 1.
     */
    int airTime;
    // posY where the current fall started; -1 after a long enough fall.
    int fallStartY;
    /**
     * Actor held during a grab; finishKick and handleEvent release it and clear this reference.
     */
    Actor linkedEntity;
    /**
     * Cleared together with linkedEntity whenever a grab begins or ends.
     */
    Actor pendingEntity;
    // Knockback steps left while dying; -1 when none.
    int stepCounter;
    /**
     * Reset to 0 before a throw; throwProjectile spawns a projectile only while it is 0.
     */
    int burstIndex;
    // The game canvas, whose static members the player reads and writes.
    final MissionCanvas canvas = cMIDlet.canvas;

    /**
     * Calls Actor with fixed arguments; position, health, facing and flags for a level are set
     * later by initialize.
     */
    PlatformerPlayer() {
        super(1, 0, null, 0, 0, 0, true, null);
    }

    // ========================================================================
    //  Initialization
    // ========================================================================

    final void initialize(Actor owner, int startX, int startY, boolean flip) {
        // Reset all state for new level
        timer = 3;
        damageTimer = 0;
        // Resets the static alert level shared through Actor for the new level.
        Actor.alertLevel = 0;
        setAnimation(0);
        state = STAND;
        stateFlags = 0;
        airTime = 0;
        // -1 means no knockback, so a death without checkAt goes through STAND and then
        // decideAction.
        stepCounter = -1;
        linkedEntity = null;
        pendingEntity = null;

        parent = owner;
        velX = 0;
        velY = 0;
        posX = startX;
        posY = startY;
        // Fall distance is measured from fallStartY, so it starts at the owner's posY until
        // applyMovement first records the player's own height.
        fallStartY = owner.posY;

        // Bit 0x1000000 of bits is the facing flag used throughout: set means facing left, clear
        // means facing right.
        bits = flip ? 0x1000000 : 0;

        // Find ground below the spawn point
        int tileX = posX >> 8;
        int startTile = canvas.tileAtPixel(tileX - 1, posY >> 8);
        int endTile = canvas.tileAtPixel(tileX, posY >> 8);
        // Moves down one pixel (256 sub-pixels) at a time until either column meets a tile that
        // isSolid accepts.
        while (!isSolid(startTile) && !isSolid(endTile)) {
            posY += 256;
            startTile = canvas.tileAtPixel(tileX - 1, posY >> 8);
            endTile = canvas.tileAtPixel(tileX, posY >> 8);
        }
        // Steps back one pixel so the feet rest just above the solid row rather than inside it.
        posY -= 256;

        // Position the owner relative to this player
        int camX = flip ? 17664 : 8192;
        owner.posX = -posX + camX;
        owner.posY = -posY + canvas.LEVEL_SCROLLY;
    }

    // ========================================================================
    //  handleEvent() — Damage, drop back onto the ground, death
    // ========================================================================

    final boolean handleEvent(int elapsed) {
        // While invulnerable, hits below 500 are ignored and reported as survived; larger hits,
        // such as the 1000 from checkAt, still apply.
        if (damageTimer != 0 && elapsed < 500) {
            return true;
        }
        // Five frames of invulnerability, counted down one per update.
        damageTimer = 5;
        // Example: timer 3 and a fall hit of 1 leaves 2 and the player survives; checkAt's 1000
        // takes it well below 0.
        timer -= elapsed;
        canvas.freeLook = false;

        // Index 1 of the bounds is compared as the top and index 3 as the bottom, as in
        // isPathClear.
        int[] bounds = getBounds();
        int threshold = 0;

        // Below the bottom of the bounds — drop to the ground
        if (posY > bounds[3] + threshold) {
            posY = bounds[3] + threshold;
            int startX = posX >> 8;
            int startY = posY >> 8;
            int tileA = canvas.tileAtPixel(startX - 1, startY);
            int tileB = canvas.tileAtPixel(startX, startY);
            if (!isSolid(tileA) && !isSolid(tileB)) {
                do {
                    posY += 256;
                    startY++;
                    tileA = canvas.tileAtPixel(startX - 1, startY);
                    tileB = canvas.tileAtPixel(startX, startY);
                } while (!isSolid(tileA) && !isSolid(tileB));
            }
            posY -= 256;
            velX = 0;
            velY = 0;
        }

        // Release grabbed entity
        if (state == FALL_SPLAT) {
            linkedEntity.bits &= ~0x8000000;
            linkedEntity.state = 18;
            linkedEntity.setAnimation(3);
            linkedEntity = null;
            pendingEntity = null;
        }

        // Start death sequence
        if (timer <= 0) {
            // Without armed knockback the player returns to STAND; decideAction then sees timer <=
            // 0 on its next run and enters DEATH with animation 27.
            if (stepCounter < 0) {
                bits &= ~0x8000000;
                state = STAND;
            } else {
                // Knockback armed by checkAt: DEATH starts here and the DEATH case runs the
                // knockback steps.
                setAnimation(28);
                bits |= 0x8000000;
                state = DEATH;
                canvas.playTrack(11);
            }
            // false tells callers the hit was fatal, so applyMovement and landFromFall skip their
            // landing animation.
            return false;
        }

        // Survived hit: animation 28 plays through LAND_WALL; the fall-damage callers replace it
        // with animation 12.
        setAnimation(28);
        bits &= ~0x8000000;
        state = LAND_WALL;
        return true;
    }

    /**
     * Tiles 8, 10, 12 and 15 count as solid ground and every other id, including -1, does not;
     * isHazard differs by treating -1 as blocking and 15 as open.
     */
    private static boolean isSolid(int tileId) {
        if (tileId == 0) {
            return false;
        }
        if (tileId == 8) {
            return true;
        }
        if (tileId == 10) {
            return true;
        }
        if (tileId == 12) {
            return true;
        }
        if (tileId == 15) {
            return true;
        }
        return false;
    }

    // ========================================================================
    //  Line of sight
    // ========================================================================

    /**
     * Checks whether a horizontal line from the given point reaches this
     * player's bounds without crossing a solid tile.
     *
     * @param targetX   X coordinate of the origin
     * @param targetY   Y coordinate of the origin
     * @param direction true=the player is to the left of the origin
     */
    final boolean isPathClear(int targetX, int targetY, boolean direction) {
        // In HANG_UP the player cannot be seen at all.
        if (state == HANG_UP) {
            return false;
        }
        int[] bounds = getBounds();
        // The origin's row must lie within the vertical span of the bounds.
        if (bounds[1] > targetY || bounds[3] < targetY) {
            return false;
        }

        int checkDist;
        // Distance from the origin to the player's far edge: the left edge when the player is to
        // the left, the right edge otherwise; a negative value means the player is on the other
        // side.
        if (direction) {
            checkDist = targetX - bounds[0];
        } else {
            checkDist = bounds[2] - targetX;
        }
        if (checkDist < 0) {
            return false;
        }

        // Range is 19200 sub-pixels (75 pixels), cut to 10752 (42 pixels) when the facing flag
        // equals direction, that is when the player faces away from the origin.
        int maxDist = 19200;
        if (((bits & 0x1000000) != 0) == direction) {
            maxDist = 10752;
        }
        if (checkDist > maxDist) {
            return false;
        }

        // Shift binds looser than plus, so this is ceil(pixels / 8): 19200 sub-pixels is 75 pixels
        // and (75 + 7) >> 3 gives 10 tiles to scan.
        int tileCount = (checkDist >> 8) + 7 >> 3;
        // Tile coordinates are sub-pixels >> 11, since a tile is 8 pixels of 256 sub-pixels each.
        int tileX = targetX >> 11;
        int tileY = targetY >> 11;

        // Walks tiles from the origin's tile toward the player; any solid tile on the way blocks
        // the line.
        if (direction) {
            for (int i = 0; i < tileCount; i++) {
                int t = canvas.tileAt(tileX - i, tileY);
                if (isSolid(t)) return false;
            }
        } else {
            for (int i = 0; i < tileCount; i++) {
                int t = canvas.tileAt(tileX + i, tileY);
                if (isSolid(t)) return false;
            }
        }
        return true;
    }

    // ========================================================================
    //  update()
    //
    // Per-frame update: timers, falling out of the map and state dispatch.
    // ========================================================================

    final void update() {
        // Sets bit 0x20000000 of bits at the start of every frame.
        bits |= 0x20000000;

        // airTime and damageTimer each count down one per frame and stop at 0.
        airTime--;
        if (airTime < 0) {
            airTime = 0;
        }

        // Counts down to 0 — entity can take damage again.
        damageTimer--;
        if (damageTimer < 0) {
            damageTimer = 0;
        }

        canvas.timerActive = true;

        // Fell below the bottom of the map
        if (state != DEATH && ((posY >> 12) - 3 >= canvas.mapHeight)) {
            timer = 0;
            setAnimation(27);
            state = DEATH;
            canvas.playTrack(11);
        }

        canvas.onIdle();

        // state-based dispatch
        switch (state) {
            case STAND:
                decideAction();
                break;
            case WALK:
                stepForward();
                break;
            case WALK_CONT:
                continueWalk();
                break;
            case RUN_START:
                startRun();
                break;
            case ATTACK:
                throwProjectile();
                break;
            case FALL_WALL:
                velX = 0;
                // Animation 13 is already the hang pose, so the choice is made without waiting for
                // the animation to end.
                if (isLastFrame() || animId == 13) {
                    int tile = canvas.tileAt(posX >> 11, (posY >> 11) - 1);
                    // Tiles 8, 10 or 12 one row above the feet mean the ledge top can be climbed;
                    // otherwise the player hangs and the vertical camera bias is doubled.
                    if (tile == 8 || tile == 10 || tile == 12) {
                        velY = 0;
                        setAnimation(10);
                        state = GRAPPLE_DOWN;
                    } else {
                        canvas.camBiasY *= 2;
                        state = GRAPPLE_UP;
                    }
                }
                break;
            // The push attempt happens on frame 2 of animation 33; afterwards FALL_WALL decides
            // between climbing and hanging.
            case KICK:
                if (frame == 2) {
                    tryPush();
                }
                if (isLastFrame()) {
                    state = FALL_WALL;
                }
                break;
            case GRAPPLE_UP: {
                // Hanging from a ledge
                setAnimation(13);
                // A tile 11 four rows above the feet acts like holding the facing direction, so
                // the player moves on along a run of such ledges by itself.
                boolean ledgeAbove = canvas.tileAt(posX >> 11, (posY >> 11) - 4) == 11;
                if ((canvas.keysPrev & 0x10004) != 0) {
                    // Let go
                    posX += ((bits & 0x1000000) != 0) ? 1024 : -768;
                    velX = 0;
                    velY = 0;
                    setAnimation(23);
                    state = STAND;
                    break;
                }
                if ((canvas.keysPrev & 0x402) != 0) {
                    // Climb up if there is room
                    int edge = ((bits & 0x1000000) != 0) ? -8 : 2;
                    int t = canvas.tileAt((posX >> 8) + edge >> 3, (posY >> 11) - 5);
                    if (t != -1 && !isSolid(t)) {
                        velY = 0;
                        setAnimation(10);
                        state = GRAPPLE_DOWN;
                    }
                    break;
                }
                // Move to a ledge two tiles away in the facing direction: the player shifts one
                // tile, drops three pixels (768) and is marked as hanging with FLAG_AIRBORNE,
                // playing animation 34 through LAND_WALL.
                if (((canvas.keysPrev & 0x208) != 0 || ledgeAbove) && (bits & 0x1000000) != 0) {
                    if (canvas.tileAt((posX >> 11) - 2, (posY >> 11) - 3) == 11) {
                        posX -= 2048;
                        posY += 768;
                        stateFlags &= ~FLAG_CROUCHED;
                        stateFlags |= FLAG_AIRBORNE;
                        stateFlags &= ~FLAG_RUNNING;
                        setAnimation(34);
                        state = LAND_WALL;
                    }
                } else if (((canvas.keysPrev & 0x810) != 0 || ledgeAbove) && (bits & 0x1000000) == 0
                        && canvas.tileAt((posX >> 11) + 2, (posY >> 11) - 3) == 11) {
                    posX += 2048;
                    posY += 768;
                    stateFlags &= ~FLAG_CROUCHED;
                    stateFlags |= FLAG_AIRBORNE;
                    stateFlags &= ~FLAG_RUNNING;
                    setAnimation(34);
                    state = LAND_WALL;
                }
                break;
            }
            case GRAPPLE_DOWN:
                // The player is pushed a tile left when facing left or one pixel right when facing
                // right, snapped to that column's centre and raised four tiles (8192). Example
                // facing right at posX 22380: 22636 & -2048 = 22528, plus 1024 gives 23552, the
                // centre of tile column 11.
                if (isLastFrame()) {
                    posX += ((bits & 0x1000000) != 0) ? -2048 : 256;
                    posX &= -2048;
                    posX += 1024;
                    posY -= 8192;
                    // If the tile two rows above the new position is off the map or solid, the
                    // player ends crouched.
                    int t = canvas.tileAt(posX >> 11, (posY >> 11) - 2);
                    if (t != -1 && !isSolid(t)) {
                        setAnimation(0);
                    } else {
                        stateFlags |= FLAG_CROUCHED;
                        setAnimation(4);
                    }
                    state = STAND;
                }
                break;
            case GRAPPLE_LATERAL:
                adjustToSurface();
                break;
            case LAND_WALL:
                if (isLastFrame()) {
                    state = STAND;
                }
                break;
            case WALL_CRAWL:
                // Frame 4 checks the row above the feet; a solid tile there means the lower ledge
                // is already underfoot, so the player moves up one tile and resumes standing in
                // the same frame.
                if (frame == 4
                        && isSolid(canvas.tileAt(posX >> 11, (posY >> 11) - 1))) {
                    posY -= 2048;
                    state = STAND;
                    decideAction();
                } else if (isLastFrame()) {
                    int tC = canvas.tileAt(posX >> 11, (posY >> 11) - 1);
                    int tF = canvas.tileAt(posX >> 11, (posY >> 11) - 0);
                    if (isSolid(tC) || isSolid(tF)) {
                        state = STAND;
                        decideAction();
                    } else {
                        setAnimation(16);
                        state = FALL_WALL;
                    }
                }
                break;
            case HANG_UP:
                // Horizontal input (0xA18 covers both the 0x208 left and 0x810 right masks) leaves
                // the spot.
                setAnimation(25);
                if ((canvas.keysPressed & 0xA18) != 0) {
                    state = STAND;
                }
                break;
            case WALL_JUMP:
                handleInput();
                break;
            case WALL_CLIMB_OVER:
                if (isLastFrame()) {
                    // 3584 << 1 is 7168 sub-pixels, three and a half tiles down onto the
                    // climbable.
                    posY += 3584 << 1;
                    setAnimation(29);
                    bits |= 0x8000000;
                    state = WALL_JUMP;
                }
                break;
            case CROUCH:
                if ((stateFlags & FLAG_CROUCHED) != 0) {
                    setAnimation(4);
                } else {
                    setAnimation(0);
                }
                break;
            case DEATH:
                // Knockback: each frame moves by velocity, adds 512 of gravity capped at 2048, and
                // counts down from the 100 set by checkAt.
                if (stepCounter > 0) {
                    stepCounter--;
                    posX += velX;
                    posY += velY;
                    velY += 512;
                    if (velY > 2048) {
                        velY = 2048;
                    }
                    // Stop the knockback on status flag 8 or below the map
                    if ((resolveCollision() & 8) != 0
                            || (posY >> 12) - 3 > canvas.mapHeight) {
                        stepCounter = -1;
                        setAnimation(27);
                    }
                    break;
                }
                // Without knockback the reload waits for the death animation to end; with
                // stepCounter at exactly 0 it happens at once.
                if (stepCounter < 0) {
                    bits &= ~0x8000000;
                    if (!isLastFrame()) {
                        break;
                    }
                }
                canvas.stats[4]++;
                canvas.loadLevelScript();
                velX = 0;
                velY = 0;
                break;
            case FALL_SPLAT:
                finishKick();
                break;
            default:
                break;
        }

        // Reset grounded flag for next frame
        stateFlags &= ~FLAG_GROUND;
    }

    // ========================================================================
    //  Ledge check
    //
    // Checks whether the tile at (tileX, tileY) or its neighbour offers a
    // ledge to grab in the current facing direction. When the neighbour's
    // ledge is used, posX moves one tile onto it.
    // ========================================================================

    private boolean checkWallAhead(int tileX, int tileY) {
        // tc is the probed tile, tl and tr its left and right neighbours, tu the tile above it.
        int tc = canvas.tileAt(tileX, tileY);
        int tl = canvas.tileAt(tileX - 1, tileY);
        int tr = canvas.tileAt(tileX + 1, tileY);
        int tu = canvas.tileAt(tileX, tileY - 1);

        // Facing left uses tiles 12 and 11 as ledges, facing right uses 10 and 11; a tile 14 or 15
        // behind the probe rules out any grab.
        if ((bits & 0x1000000) != 0) {
            // Facing left
            if (tr == 14 || tr == 15) {
                return false;
            }
            if (tc == 12 || tc == 11) {
                return true;
            }
            // A hazard tile with open space behind it and above it is an exposed corner and also
            // counts as a ledge.
            if (isHazard(tc) && !isHazard(tr) && !isHazard(tu)) {
                return true;
            }
            if (tl == 12 || tl == 11) {
                // The ledge is in the neighbour ahead, so posX moves one tile onto it; callers
                // that only probe have to save and restore posX.
                posX -= 2048;
                return true;
            }
            int tlUp = canvas.tileAt(tileX - 1, tileY - 1);
            if (isHazard(tl) && !isHazard(tc) && !isHazard(tlUp)) {
                posX -= 2048;
                return true;
            }
        } else {
            // Facing right
            if (tl == 14 || tl == 15) {
                return false;
            }
            if (tc == 10 || tc == 11) {
                return true;
            }
            if (isHazard(tc) && !isHazard(tl) && !isHazard(tu)) {
                return true;
            }
            if (tr == 10 || tr == 11) {
                posX += 2048;
                return true;
            }
            int trUp = canvas.tileAt(tileX + 1, tileY - 1);
            if (isHazard(tr) && !isHazard(tc) && !isHazard(trUp)) {
                posX += 2048;
                return true;
            }
        }
        return false;
    }

    // ========================================================================
    //  apply movement
    //
    // Applies gravity to velY, moves the entity, resolves collisions,
    // and triggers state transitions for ledge grabs and landing.
    // Returns true if the entity is falling.
    // ========================================================================

    private boolean applyMovement() {
        // Supported — just record the position as fall start.
        if ((stateFlags & FLAG_GROUND) != 0) {
            // External support from landFromFall: the fall start follows the feet and nothing
            // moves.
            fallStartY = posY;
            return false;
        }

        // On the ground — check for ledge fall.
        if ((stateFlags & FLAG_WALL) == 0) {
            // Walking on ground: velX is applied here, the feet are pushed out of any solid tile,
            // and the fall start is reset to the current height each frame.
            posX += velX;
            pushOutOfWall();

            fallStartY = posY;

            int tl = canvas.tileAtPixel((posX >> 8) - 1, (posY >> 8) + 1);
            int tr = canvas.tileAtPixel(posX >> 8, (posY >> 8) + 1);
            // Both pixels under the feet are open, so the fall begins with FLAG_WALL and animation
            // 23; returning true makes callers stop their own handling.
            if (!isSolid(tl) && !isSolid(tr)) {
                stateFlags |= FLAG_WALL;
                stateFlags &= ~FLAG_RUNNING;
                setAnimation(23);
                return true;
            }
            return false;
        }

        // Falling — apply gravity and move.
        // gravity ceiling 3840.
        velY += 768;
        if (velY > 3840) {
            velY = 3840;
        }
        posY += velY;

        // Fast falls — pull back if the fall went deep into solid ground.
        if (velY > 2048) {
            int tl = canvas.tileAtPixel((posX >> 8) - 1, (posY >> 8) - 8);
            int tr = canvas.tileAtPixel(posX >> 8, (posY >> 8) - 8);
            if (isSolid(tl) || isSolid(tr)) {
                posY -= 1792;
            }
        }

        // Push out of solid tiles and check for landing.
        if (pushOutOfWall() > 0) {
            velY = 0;
            if ((stateFlags & FLAG_WALL) != 0) {
                stateFlags &= ~FLAG_WALL;
                bits &= ~0x8000000;

                // Fall distance in tiles (2048 sub-pixels per tile) determines landing type.
                int fallTiles = (posY - fallStartY) >> 11;

                // fallStartY is -1 after tryPush succeeded during the fall, which always
                // lands without damage.
                if (fallStartY == -1) {
                    startLanding();
                } else if (fallTiles > 11) {
                    // Long fall (>11 tiles) — death.
                    timer = 0;
                    setAnimation(27);
                    state = DEATH;
                    canvas.playTrack(11);
                } else if (fallTiles > 7) {
                    // Medium fall (8-11 tiles) — take damage.
                    if (handleEvent(1)) {
                        setAnimation(12);
                        state = LAND_WALL;
                    }
                    // else shorter falls land normally.
                }

                return true;
            }
        }

        // Horizontal movement while falling — clip side walls.
        // Hazard tiles (values 8, 10, 12, -1) block passage.
        if (velX != 0 && posY >> 8 < canvas.mapHeight * 16) {
            posX += velX;
            // The probe is 7 pixels out on the facing side; each hit moves the player one pixel
            // against velX and stops the drift until the probe is clear. Tile -1 counts, so the
            // map edge blocks too.
            int checkBits = ((bits & 0x1000000) != 0) ? -7 : 7;
            int offset = (velX > 0) ? -256 : 256;

            int mapCheckTile;
            do {
                mapCheckTile = canvas.tileAt(((posX >> 8) + checkBits) >> 3, posY >> 11);
                if (isHazard(mapCheckTile)) {
                    posX += offset;
                    velX = 0;
                }
            } while (isHazard(mapCheckTile));
        }

        // Ledge grab during the first frames of the fall.
        if (frame < 4) {
            int savedX = posX;
            int savedY = posY;
            // Works from the tile corner, raised one pixel so posY >> 11 names the row above that
            // corner.
            posX &= -2048;
            posY &= -2048;
            posY -= 256;

            boolean tileOccupied = checkWallAhead(posX >> 11, (posY >> 11) - 2);
            boolean secondTileOccupied = checkWallAhead(posX >> 11, (posY >> 11) - 1);

            if (tileOccupied || secondTileOccupied) {
                // Only the upper ledge matched, so the player is raised one tile and both cases
                // continue from the same height.
                if (!secondTileOccupied) {
                    posY -= 2048;
                }
                int t1 = canvas.tileAt((posX >> 11) - 1, (posY >> 11) - 1);
                int t2 = canvas.tileAt(posX >> 11, (posY >> 11) - 1);
                int t3 = canvas.tileAt((posX >> 11) + 1, (posY >> 11) - 1);
                // Open space along the row above lets the player pull up through KICK; otherwise
                // it hangs through FALL_WALL.
                if (!isHazard(t1) && !isHazard(t2) && !isHazard(t3)) {
                    setAnimation(33);
                    state = KICK;
                } else {
                    setAnimation(13);
                    state = FALL_WALL;
                }
                // Places the hands on the ledge: 3328 right of the tile corner when facing left,
                // 256 left of it when facing right, two tiles down; resetting the fall start stops
                // fall-damage counting.
                posX += ((bits & 0x1000000) != 0) ? 3328 : -256;
                posY += 4096;
                fallStartY = posY;
            } else {
                posX = savedX;
                posY = savedY;
            }
        }

        // Fall >= 2 tiles — mark the fall start as used
        if (((posY - fallStartY) >> 11) >= 2 && tryPush()) {
            fallStartY = -1;
        }

        return true;
    }

    /**
     * Landing without damage: animation 12 played through LAND_WALL.
     */
    private void startLanding() {
        setAnimation(12);
        state = LAND_WALL;
    }

    // ========================================================================
    //  Core player decision-making — reads input and current state to
    //  determine the next state and animation.
    //
    // Called every frame from update() while standing. Handles:
    //   1. Gravity / fall check via applyMovement()
    //   2. Death handling
    //   3. Crouching, ledge grabs, climbing and jumping
    //   4. Attack / grab-entity logic
    //   5. Horizontal movement input
    //   6. Idle animation selection
    // ========================================================================

    private void decideAction() {
        // While not hanging, walking off edges and falling are handled by applyMovement first; if
        // it reports a fall, this frame ends here.
        if ((stateFlags & FLAG_AIRBORNE) == 0 && applyMovement()) {
            return;
        }

        // timer is the hit-point count; at or below 0 the player enters DEATH from here.
        if (timer <= 0) {
            setAnimation(27);
            state = DEATH;
            canvas.playTrack(11);
            return;
        }

        velX = 0;
        // Snap to tile boundary + small offset.
        posX &= -2048;
        // Example: posX 21000 & -2048 = 20480, plus 1024 gives 21504, the centre of tile column
        // 10.
        posX += 1024;

        // The tile two rows above the feet is the head row; off-map (-1) or solid forces a crouch.
        int groundStatus = canvas.tileAt(posX >> 11, (posY >> 11) - 2);

        // Low ceiling — force crouch.
        if (groundStatus == -1 || isSolid(groundStatus)) {
            stateFlags |= FLAG_CROUCHED;
        }

        if ((stateFlags & FLAG_CROUCHED) != 0) {
            // The vertical camera bias is 2048 while crouched and 0 while standing.
            canvas.camBiasY = 2048;

            // Up stands up with animation 17 and leaves the state as STAND.
            if ((canvas.keysPrev & 0x402) != 0) {
                stateFlags &= ~(FLAG_CROUCHED | FLAG_RUNNING);
                setAnimation(17);
                return;
            } else if ((canvas.keysPressed & 0x10004) != 0) {
                // Climb down onto a ladder or grab the ledge below.
                if (canvas.tileAt(posX >> 11, (posY >> 11) + 1) == 15) {
                    // The player shifts half a tile toward a neighbouring tile 15 so it sits
                    // between the pair.
                    int lx = canvas.tileAt((posX >> 11) - 1, (posY >> 11) + 1);
                    int rx = canvas.tileAt((posX >> 11) + 1, (posY >> 11) + 1);
                    if (lx == 15) {
                        posX -= 1024;
                    } else if (rx == 15) {
                        posX += 1024;
                    }
                    setAnimation(31);
                    stateFlags &= ~(FLAG_CROUCHED | FLAG_RUNNING);
                    state = WALL_CLIMB_OVER;
                    return;
                }
                // Looks for a ledge below in the facing direction, then in the other by flipping
                // the facing bit, and flips back if neither has one.
                boolean wallBelow = checkWallAhead(posX >> 11, (posY >> 11) + 1);
                if (!wallBelow) {
                    bits ^= 0x1000000;
                    wallBelow = checkWallAhead(posX >> 11, (posY >> 11) + 1);
                    if (!wallBelow) {
                        bits ^= 0x1000000;
                    }
                }
                if (wallBelow) {
                    // The player is placed at the tile edge above the ledge and moved four tiles
                    // down before animation 15 plays.
                    int alignX = (posX & -2048) + ((bits & 0x1000000) != 0 ? 3584 : -256);
                    posX = alignX;
                    posY += 8192;
                    setAnimation(15);
                    stateFlags &= ~(FLAG_CROUCHED | FLAG_RUNNING);
                    state = WALL_CRAWL;
                    return;
                }
            }
        } else {
            canvas.camBiasY = 0;

            if ((canvas.keysPressed & 0x402) != 0) {
                // Up while hanging climbs only when the tile five rows above the feet is empty (id
                // 0).
                if ((stateFlags & FLAG_AIRBORNE) != 0) {
                    if (canvas.tileAt(posX >> 11, (posY >> 11) - 5) != 0) {
                        return;
                    }
                    stateFlags &= ~FLAG_AIRBORNE;
                    setAnimation(10);
                    state = GRAPPLE_DOWN;
                    return;
                }

                int tileU = canvas.tileAt(posX >> 11, (posY >> 11) - 1);
                // A tile 10 above the head turns the player to face right.
                if (tileU == 10) {
                    bits &= ~0x1000000;
                }

                int tl = canvas.tileAt((posX >> 11) - 1, posY >> 11);
                int tc = canvas.tileAt(posX >> 11, posY >> 11);
                int tr = canvas.tileAt((posX >> 11) + 1, posY >> 11);

                // tl, tc and tr are the tiles at the feet row; tile 14 starts climbing and tile 6
                // enters HANG_UP, each after a half-tile shift toward a matching neighbour.
                if (tc == 14) {
                    // Start climbing.
                    if (tl == 14) {
                        posX -= 1024;
                    } else if (tr == 14) {
                        posX += 1024;
                    }
                    setAnimation(29);
                    bits |= 0x8000000;
                    state = WALL_JUMP;
                } else if (tc == 6) {
                    if (tl == 6) {
                        posX -= 1024;
                    } else if (tr == 6) {
                        posX += 1024;
                    }
                    state = HANG_UP;
                } else {
                    // Ledge one tile up.
                    boolean wallFront = checkWallAhead(posX >> 11, (posY >> 11) - 1);
                    // Ledge three tiles up.
                    boolean wallDiag = checkWallAhead(posX >> 11, (posY >> 11) - 3);

                    // Either ledge snaps the player to its edge: a ledge three rows up plays
                    // animation 9 and waits in FALL_WALL, one row up climbs at once with animation
                    // 24 after moving two tiles down.
                    if (wallFront || wallDiag) {
                        // Grab the ledge.
                        canvas.camBiasY = -2048;
                        posX &= -2048;
                        posX += ((bits & 0x1000000) != 0) ? 3584 : -256;

                        if (wallDiag) {
                            setAnimation(9);
                            state = FALL_WALL;
                        } else {
                            setAnimation(24);
                            state = GRAPPLE_DOWN;
                            posY += 4096;
                        }
                        return;
                    }

                    // With no ledge, a jump in place (animation 1 in LAND_WALL) is the default,
                    // kept when any of the three tiles ahead at the feet, one and two rows up
                    // blocks.
                    canvas.camBiasY = -2048;
                    setAnimation(1);
                    state = LAND_WALL;

                    // A wall ahead prevents the jump.
                    int checkTile;
                    if ((bits & 0x1000000) != 0) {
                        checkTile = tl;
                        if (isHazard(checkTile)) {
                            return;
                        }
                        checkTile = canvas.tileAt((posX >> 11) - 1, (posY >> 11) - 1);
                        if (isHazard(checkTile)) {
                            return;
                        }
                        checkTile = canvas.tileAt((posX >> 11) - 1, (posY >> 11) - 2);
                        if (isHazard(checkTile)) {
                            return;
                        }
                    } else {
                        checkTile = tr;
                        if (isHazard(checkTile)) {
                            return;
                        }
                        checkTile = canvas.tileAt((posX >> 11) + 1, (posY >> 11) - 1);
                        if (isHazard(checkTile)) {
                            return;
                        }
                        checkTile = canvas.tileAt((posX >> 11) + 1, (posY >> 11) - 2);
                        if (isHazard(checkTile)) {
                            return;
                        }
                    }

                    // Clear path: the jump becomes a forward jump handled by adjustToSurface, with
                    // FLAG_WALL marking the player as airborne.
                    stateFlags |= FLAG_WALL;
                    stateFlags &= ~FLAG_RUNNING;
                    setAnimation(11);
                    if (airTime != 0) {
                        frame = 1;
                    }
                    state = GRAPPLE_LATERAL;
                }
                return;
            } else if ((canvas.keysPrev & 0x10004) != 0) {
                if ((stateFlags & FLAG_AIRBORNE) != 0) {
                    // Down while hanging drops off: one tile in the facing direction, animation
                    // 23, and the hang flag cleared so applyMovement runs again on the next frame.
                    int n = -2048;
                    if ((bits & 0x1000000) == 0) {
                        n = 2048;
                    }
                    posX += n;
                    setAnimation(23);
                    stateFlags &= ~FLAG_AIRBORNE;
                } else {
                    // Otherwise down crouches with animation 17.
                    setAnimation(17);
                    stateFlags |= FLAG_CROUCHED;
                    stateFlags &= ~FLAG_RUNNING;
                }
                return;
            }
        }

        // Attack / grab
        if ((canvas.keysPrev & 0x2080) != 0) {
            // Fire (0x2080) does nothing while hanging.
            if ((stateFlags & FLAG_AIRBORNE) != 0) {
                return;
            }
            // With the aim already raised, fire throws at once.
            if ((stateFlags & FLAG_RUNNING) != 0) {
                state = ATTACK;
                frame = 0;
                burstIndex = 0;
                throwProjectile();
                return;
            }

            int[] bounds = getBounds();

            // Scans the 48 entity slots for an actor with type bit 0x40000 at exactly the same
            // pixel row, not already held (state 21), with timer above 0, whose bounds overlap the
            // player's.
            for (int i = 0; i < 48; i++) {
                Actor neighbor = canvas.entities[i];
                if (neighbor == null
                        || (neighbor.type & 0x40000) == 0
                        || neighbor.posY >> 8 != posY >> 8
                        || neighbor.state == 21
                        || neighbor.timer <= 0) {
                    continue;
                }

                if (intersects(bounds, neighbor.getBounds())) {
                    // The grabbed actor is placed 1536 sub-pixels (6 pixels) in front of the
                    // player and turned the same way.
                    if (posX < neighbor.posX) {
                        // Neighbor is on the right — we face right.
                        bits &= ~0x1000000;
                        neighbor.posX = posX + 1536;
                        neighbor.bits &= ~0x1000000;
                    } else {
                        // Neighbor is on the left — we face left.
                        bits |= 0x1000000;
                        neighbor.posX = posX - 1536;
                        neighbor.bits |= 0x1000000;
                    }

                    // grab — both face the same direction
                    setAnimation(36);
                    bits &= ~0x8000000;
                    state = FALL_SPLAT;

                    neighbor.setAnimation(10);
                    neighbor.bits &= ~0x8000000;
                    // State 21 marks the actor as held, which also keeps this scan from picking it
                    // again.
                    neighbor.state = 21;
                    neighbor.spawnChild(1);
                    linkedEntity = neighbor;
                    pendingEntity = null;
                    return;
                }
            }

            // While animation 26 is set, fire only plays it out through LAND_WALL.
            if (animId == 26) {
                state = LAND_WALL;
                return;
            }

            // A fresh press starts the wind-up, except in missions 6 and 9.
            if ((canvas.keysPressed & 0x2080) != 0) {
                int currentMission = canvas.missionIdx;
                if (currentMission != 6 && currentMission != 9) {
                    state = RUN_START;
                    startRun();
                }
            }
        }

        // Horizontal move
        if ((canvas.keysPrev & 0x208) != 0) {
            // Holding left while facing right turns round: while hanging the turn also moves one
            // tile right, otherwise animation 19 (crouched) or 18 plays; already facing left, the
            // player steps.
            if ((bits & 0x1000000) == 0) {
                bits |= 0x1000000;
                if ((stateFlags & FLAG_AIRBORNE) != 0) {
                    posX += 2048;
                } else {
                    int n = ((stateFlags & FLAG_CROUCHED) != 0) ? 19 : 18;
                    setAnimation(n);
                    state = LAND_WALL;
                }
            } else {
                attemptSideStep(true);
            }
            return;
        } else if ((canvas.keysPrev & 0x810) != 0) {
            // Mirror of the left case: while hanging the turn moves one tile left.
            if ((bits & 0x1000000) != 0) {
                bits &= ~0x1000000;
                if ((stateFlags & FLAG_AIRBORNE) != 0) {
                    posX -= 2048;
                } else {
                    int n2 = ((stateFlags & FLAG_CROUCHED) != 0) ? 19 : 18;
                    setAnimation(n2);
                    state = LAND_WALL;
                }
            } else {
                attemptSideStep(false);
            }
            return;
        }

        // Idle animation selection.
        if ((stateFlags & FLAG_RUNNING) == 0) {
            if ((stateFlags & FLAG_CROUCHED) != 0) {
                setAnimation(4);
            } else if ((stateFlags & FLAG_AIRBORNE) != 0) {
                setAnimation(22);
            } else {
                setAnimation(0);
            }
        } else {
            // Hold on the last frame of the attack animation.
            if ((stateFlags & FLAG_CROUCHED) != 0) {
                setAnimation(8);
            } else {
                setAnimation(6);
            }
            frame = sprite.frameTable[(animId << 1) + 0] - 1;
        }
    }

    // ========================================================================
    //  Side Step
    //
    // Starts walking (or shimmying while hanging) in the given direction.
    // If a wall blocks the way, it falls back to idle animation 0/4 instead.
    // ========================================================================

    private void attemptSideStep(boolean behind) {
        // behind means moving left; the wall probe is 5 pixels left or 4 pixels right of posX.
        int offset = behind ? -5 : 4;
        // Crouched probes 4 pixels above the feet, standing probes 8 and 16; a blocked way changes
        // only the animation and leaves the state as STAND.
        if ((stateFlags & FLAG_CROUCHED) != 0) {
            // Crouched — check one height
            int t = canvas.tileAtPixel((posX >> 8) + offset, (posY >> 8) - 4);
            if (isHazard(t)) {
                setAnimation(4);
                return;
            }
        } else {
            // Standing — check two heights
            int t2 = canvas.tileAtPixel((posX >> 8) + offset, (posY >> 8) - 8);
            int t3 = canvas.tileAtPixel((posX >> 8) + offset, (posY >> 8) - 16);
            if (isHazard(t2) || isHazard(t3)) {
                setAnimation(0);
                return;
            }
        }

        // Speeds per frame are 512 crouched, 256 while hanging and 381 standing; only the standing
        // walk goes through WALK first, and the handler runs in this same frame.
        stateFlags &= ~FLAG_RUNNING;
        if ((stateFlags & FLAG_CROUCHED) != 0) {
            velX = behind ? -512 : 512;
            state = WALK_CONT;
            continueWalk();
        } else if ((stateFlags & FLAG_AIRBORNE) != 0) {
            velX = behind ? -256 : 256;
            state = WALK_CONT;
            continueWalk();
        } else {
            velX = behind ? -381 : 381;
            state = WALK;
            stepForward();
        }
    }

    // ========================================================================
    //  Walk Forward
    //
    // Moves one step using applyMovement(), stops at walls, and switches to
    // the continued walk when the direction is held on frame-tile 1.
    // ========================================================================

    private void stepForward() {
        // velX is zeroed around applyMovement so its ground branch does not move the player a
        // second time, then restored.
        int saveVelX = velX;
        posX += velX;
        velX = 0;
        if (applyMovement()) {
            // Started falling
            state = STAND;
            return;
        }
        velX = saveVelX;
        // Same wall probe as attemptSideStep, taken on the facing side after the move.
        int probeOffsetX = (bits & 0x1000000) != 0 ? -5 : 4;
        if ((stateFlags & FLAG_CROUCHED) != 0) {
            int t = canvas.tileAtPixel(((posX >> 8) + probeOffsetX), (posY >> 8) - 4);
            if (isHazard(t)) {
                velX = 0;
                setAnimation(4);
                state = STAND;
                return;
            }
        } else {
            int t1 = canvas.tileAtPixel(((posX >> 8) + probeOffsetX), (posY >> 8) - 8);
            int t2 = canvas.tileAtPixel(((posX >> 8) + probeOffsetX), (posY >> 8) - 16);
            if (isHazard(t1) || isHazard(t2)) {
                velX = 0;
                setAnimation(0);
                state = STAND;
                return;
            }
        }

        setAnimation(32);
        int nextTile = getFrameTile();
        // 520 is the left mask 0x208 and 2064 the right mask 0x810.
        int nextBranch = (bits & 0x1000000) != 0 ? 520 : 2064;

        // On frame tag 1 with the direction still held, the step turns into a walk at 1024 per
        // frame; otherwise the step ends with its animation.
        if (nextTile == 1 && (canvas.keysPrev & nextBranch) != 0) {
            int newVelX;
            if ((bits & 0x1000000) != 0) {
                newVelX = -1024;
            } else {
                newVelX = 1024;
            }
            velX = newVelX;
            state = WALK_CONT;
        }
        if (isLastFrame()) {
            velX = 0;
            state = STAND;
        }
    }

    // Continued walking, crouch walking, or shimmying along a ledge.
    private void continueWalk() {
        // Hanging: the move is kept only if the row four above the feet, one tile ahead, still
        // holds ledge tile 10, 11 or 12.
        if ((stateFlags & FLAG_AIRBORNE) != 0) {
            posX += velX;
            int nextTile = (bits & 0x1000000) != 0 ? -2048 : 2048;
            int t = canvas.tileAt((posX + nextTile) >> 11, (posY >> 11) - 4);

            // Stay on the ledge
            if (t != 11 && t != 10 && t != 12) {
                posX -= velX;
            }

            // A hazard two tiles beyond that, two rows up, ends the shimmy with animation 22.
            int nextBranch = velX < 0 ? -2 : 2;
            int t1 = canvas.tileAt(((posX + nextTile) >> 11) + nextBranch, (posY >> 11) - 2);
            if (isHazard(t1)) {
                setAnimation(22);
                state = STAND;
                return;
            }
            int t2 = canvas.tileAt((posX + nextTile) >> 11, (posY >> 11) - 4);
            // Reaching tile 10 while facing left, or 12 while facing right, takes the player round
            // the corner: 1.5 tiles across, three pixels up, facing reversed, hang flag cleared,
            // and FALL_WALL decides the next move.
            if ((bits & 0x1000000) != 0) {
                if (t2 == 10) {
                    posX -= 3072;
                    posY -= 768;
                    velX = 0;
                    bits &= ~0x1000000;
                    stateFlags &= ~FLAG_AIRBORNE;
                    setAnimation(35);
                    state = FALL_WALL;
                    return;
                }
            } else if (t2 == 12) {
                posX += 3072;
                posY -= 768;
                velX = 0;
                bits |= 0x1000000;
                stateFlags &= ~FLAG_AIRBORNE;
                setAnimation(35);
                state = FALL_WALL;
                return;
            }
            setAnimation(21);
        } else {
            // On the ground: same move, fall check and wall probe as stepForward, with animation 3
            // crouched or 2 standing.
            int savedVelX = velX;
            posX += velX;
            velX = 0;
            if (applyMovement()) {
                state = STAND;
                return;
            }
            velX = savedVelX;
            int probeOffsetX = (bits & 0x1000000) != 0 ? -5 : 4;
            if ((stateFlags & FLAG_CROUCHED) != 0) {
                int t = canvas.tileAtPixel(((posX >> 8) + probeOffsetX), (posY >> 8) - 4);
                if (isHazard(t)) {
                    velX = 0;
                    setAnimation(4);
                    state = STAND;
                    return;
                }
                setAnimation(3);
            } else {
                int t1 = canvas.tileAtPixel(((posX >> 8) + probeOffsetX), (posY >> 8) - 8);
                int t2 = canvas.tileAtPixel(((posX >> 8) + probeOffsetX), (posY >> 8) - 16);
                if (isHazard(t1) || isHazard(t2)) {
                    velX = 0;
                    setAnimation(0);
                    state = STAND;
                    return;
                }
                setAnimation(2);
            }
        }

        // Stop when no direction is held.
        int nextTile = getFrameTile();
        // Tag 255 or any held direction keeps the walk going.
        if (nextTile == 255 || (canvas.keysPrev & 0xA18) != 0) {
            return;
        }

        // Otherwise this frame's move is undone and the player stops.
        posX -= velX;
        velX = 0;
        state = STAND;

        // Up held while stateFlags is entirely clear starts a jump from frame 1.
        if ((canvas.keysPrev & 0x402) != 0 && stateFlags == 0) {
            // Jump straight from the walk
            state = GRAPPLE_LATERAL;
            setAnimation(11);
            frame = 1;
        }
    }

    // Attack wind-up.
    private void startRun() {
        // Animation 5 standing or 7 crouched; FLAG_RUNNING set from frame 1 stays set after
        // ATTACK, keeping the aim for the next throw.
        int n = 5;
        if ((stateFlags & FLAG_CROUCHED) != 0) {
            n = 7;
        }
        setAnimation(n);
        if (frame == 1) {
            stateFlags |= FLAG_RUNNING;
        }
        if (!isLastFrame()) {
            return;
        }
        state = ATTACK;
    }

    // ========================================================================
    //  Attack / Throw
    //
    // Spawns a projectile child actor in front of the player.
    // Plays animation 6 when standing or animation 8 when crouched.
    // ========================================================================

    private void throwProjectile() {
        // Spawn point is 2560 ahead and 4096 up standing, 2048 ahead and 2816 up crouched,
        // mirrored when facing left. Example: standing facing left at posX 20480 spawns at x
        // 17920, two tiles above the feet.
        int offsetX = 2560;
        int offsetY = 4096;

        if ((stateFlags & FLAG_CROUCHED) != 0) {
            // Crouching attack — lower offset
            setAnimation(8);
            offsetX = 2048;
            offsetY = 2816;
        } else {
            // Standing attack — higher offset
            setAnimation(6);
        }

        if ((bits & 0x1000000) != 0) {
            offsetX = -offsetX;
        }

        // Spawn the projectile on frame 0 only
        if (frame == 0 && burstIndex == 0) {
            new Actor(this, posX + offsetX, posY - offsetY,
                    (bits & 0x1000000) != 0, false, -65536);
            // stats[0] counts each throw.
            canvas.stats[0]++;
        }

        if (!isLastFrame()) {
            return;
        }
        state = STAND;
    }

    // Jump in progress: climbable tiles, ledge grabs, walls and landing.
    private void adjustToSurface() {
        // snapTile is the centre of the current tile column.
        int snapTile = (posX & -2048) + 1024;
        // Jumping into a tile 14 at the feet catches it, shifting half a tile toward a
        // neighbouring 14, and clears the airborne flag.
        if (canvas.tileAt(snapTile >> 11, posY >> 11) == 14) {
            // Catch a climbable tile.
            int tl = canvas.tileAt((snapTile >> 11) - 1, posY >> 11);
            int tr = canvas.tileAt((snapTile >> 11) + 1, posY >> 11);
            if (tl == 14) {
                snapTile -= 1024;
            } else if (tr == 14) {
                snapTile += 1024;
            }
            posX = snapTile;
            setAnimation(29);
            bits |= 0x8000000;
            state = WALL_JUMP;
            stateFlags &= ~FLAG_WALL;
            return;
        }

        int nextTile = getFrameTile();
        // Frame tags 255 and 10 skip the ledge search; other tags first move by velX.
        if (nextTile != 255 && nextTile != 10) {
            posX += velX;
            int saveX = posX;
            int saveY = posY;
            // Facing right, the probe point is shifted 3 pixels ahead before snapping to the tile
            // corner.
            int offset = (bits & 0x1000000) != 0 ? 0 : 768;
            posX += offset;
            posX &= -2048;
            posY &= -2048;
            posY -= 256;

            // Tries ledge rows 2, 1 and 0 above the snapped row, highest first; t ends as the row
            // found or -1.
            int t = 2;
            while (t >= 0) {
                if (checkWallAhead(posX >> 11, (posY >> 11) - t)) {
                    break;
                }
                t--;
            }
            if (t >= 0) {
                velX = 0;
                // dir is the column behind the player: right when facing left.
                int dir = (bits & 0x1000000) != 0 ? 1 : -1;
                int t1 = canvas.tileAt((posX >> 11) + dir, (posY >> 11) - t + 2);
                // Early in the jump (frame below 6), a hazard behind at ledge level makes the
                // player climb straight up.
                if (isHazard(t1) && frame < 6) {
                    setAnimation(24);
                    state = GRAPPLE_DOWN;
                } else {
                    // Open space above the ledge: row 0 climbs, higher rows pull up through KICK.
                    // Blocked above: early frames climb or hang, later frames cancel the grab and
                    // restore the position.
                    int t2 = canvas.tileAt(posX >> 11, (posY >> 11) - t + 1);
                    if (!isHazard(t2)) {
                        if (t == 0) {
                            setAnimation(10);
                            state = GRAPPLE_DOWN;
                        } else {
                            setAnimation(33);
                            state = KICK;
                        }
                    } else if (frame < 6) {
                        if (t == 0) {
                            setAnimation(10);
                            state = GRAPPLE_DOWN;
                        } else {
                            setAnimation(13);
                            state = FALL_WALL;
                        }
                    } else {
                        t = -1;
                        posX = saveX;
                        posY = saveY;
                    }
                }
                if (t >= 0) {
                    posX &= -2048;
                    posX += ((bits & 0x1000000) != 0) ? 3328 : -256;
                    // Moves down three tiles less one per ledge row: t = 0 gives 6144, t = 2 gives
                    // 2048.
                    posY += 6144 - ((t << 3) << 8);
                    return;
                }
            } else {
                posX = saveX;
                posY = saveY;
            }
        }

        // Check the wall ahead at three heights.
        int px = posX >> 8;
        int py = posY >> 8;
        int n = 4;
        if ((bits & 0x1000000) != 0) {
            n = -4;
        }
        int t3 = canvas.tileAtPixel(px + n, py - 16);
        int t4 = canvas.tileAtPixel(px + n, py - 8);
        int t5 = fallStartY <= posY ? t3 : canvas.tileAtPixel(px + n, py);
        if (isHazard(t3) || isHazard(t4) || isHazard(t5)) {
            if (velX != 0) {
                // Back off until clear of the wall.
                int tx = px;
                int gotHazard = 0;
                do {
                    if (velX > 0) {
                        tx--;
                    } else {
                        tx++;
                    }
                    gotHazard = t4;
                    t3 = canvas.tileAtPixel(tx + n, py - 16);
                    t4 = canvas.tileAtPixel(tx + n, py - 8);
                    t5 = fallStartY <= posY ? t3 : canvas.tileAtPixel(tx + n, py);
                } while (isHazard(t3) || isHazard(t4) || isHazard(t5));

                // posX is rebuilt from the pixel column, dropping the sub-pixel part.
                posX = tx << 8;
                int facing = (bits & 0x1000000) != 0 ? 1 : 0;
                // If that tile was 11 or the ledge for this facing (12 facing left, 10 facing
                // right), the player grabs it: snapped to the column plus 1280 or 1792 and placed
                // three tiles below the tile corner.
                if (gotHazard == 11 || gotHazard == (facing != 0 ? 12 : 10)) {
                    setAnimation(10);
                    state = GRAPPLE_DOWN;
                    posX &= -2048;
                    posX += (facing != 0 ? 1280 : 1792);
                    posY &= -2048;
                    posY += 6144;
                    velX = 0;
                    return;
                }
            }
            // Any other wall stops the jump at the tile centre and decides the next action in the
            // same frame.
            posX &= -2048;
            posX += 1024;
            velX = 0;
            state = STAND;
            decideAction();
            return;
        }

        // No wall ahead — follow the jump arc.
        if (getFrameTile() == 10) {
            // Tag 10 is the landing point: with ground one pixel under the feet the player is
            // lifted clear and stops; with none, the jump turns into a fall at a third of the
            // speed, five pixels lower.
            int tileX = posX >> 11;
            int checkY = (posY >> 8) + 1 >> 3;
            if (isSolid(canvas.tileAt(tileX, checkY))) {
                for (int t6 = canvas.tileAt(tileX, posY >> 11); isSolid(t6); t6 = canvas.tileAt(tileX, posY >> 11)) {
                    posY -= 256;
                }
                velX = 0;
                return;
            }
            velX /= 3;
            posY += 1280;
            canvas.camBiasY = 2048;
            setAnimation(23);
            state = STAND;
        } else if (getFrameTile() != 255) {
            // Other tags move a full tile (2048) per frame in the facing direction.
            velX = (bits & 0x1000000) != 0 ? -(128 << 4) : 128 << 4;
            // A ledge tile 11 three rows above the feet catches the player into the hanging pose
            // two tiles lower.
            if (canvas.tileAt(posX >> 11, (posY >> 11) - 3) == 11) {
                posY += 4096;
                stateFlags |= FLAG_AIRBORNE;
                stateFlags &= ~FLAG_RUNNING;
                state = STAND;
                return;
            }
            int t = getFrameTile();
            // Tag 0 rises 3 pixels, 1 rises 2, 2 sinks 2 and 3 sinks 3; a sink into a solid tile
            // lifts the player clear and lands it.
            switch (t) {
                case 0:
                    posY -= 256;
                    posY -= 512;
                    break;
                case 1:
                    posY -= 512;
                    break;
                case 3:
                    posY += 256;
                    // fall through
                case 2:
                    posY += 512;
                    int t2 = canvas.tileAt(posX >> 11, posY >> 11);
                    if (isSolid(t2)) {
                        while (isSolid(t2)) {
                            posY -= 256;
                            t2 = canvas.tileAt(posX >> 11, posY >> 11);
                        }
                        velX = 0;
                        state = STAND;
                        decideAction();
                        return;
                    }
                    break;
                default:
                    break;
            }
        }

        // --- Finalize state if animation ended ---
        if (isLastFrame()) {
            state = STAND;
        }

        // From frame 10 on, horizontal input ends the jump early.
        if (frame >= 10 && (canvas.keysPrev & 0xA18) != 0) {
            state = STAND;
        }
    }

    // ========================================================================
    //  Climbing (state 14)
    //
    // Up/down move along the climbable tiles and step the animation;
    // sideways or attack input lets go.
    // ========================================================================

    private void handleInput() {
        velX = 0;
        velY = 0;

        if ((canvas.keysPrev & 0x402) != 0) {
            // Up input — climb off at the top.
            if (canvas.tileAt(posX - 1792 >> 11, (posY >> 11) - 2) == 15) {
                int t = canvas.tileAt(posX - 1792 >> 11, (posY >> 11) - 3);
                if (t == -1 || isSolid(t)) {
                    return;
                }
                if ((bits & 0x1000000) == 0) {
                    posX -= (128 << 2);
                }
                posY -= 5120;
                setAnimation(30);
                bits &= ~0x8000000;
                state = LAND_WALL;
            }
            // Each frame of up input advances the animation one frame and moves 2 pixels up; down
            // plays it backwards, wrapping at the frame count from frameTable.
            frame++;
            if (frame >= sprite.frameTable[(animId << 1) + 0]) {
                frame = 0;
            }
            posY -= (128 << 2);
        } else if ((canvas.keysPrev & 0x10004) != 0) {
            // Down input — step off onto the ground.
            int t = canvas.tileAt(posX - 1792 >> 11, posY >> 11);
            // Solid ground at the feet ends the climb.
            if (isSolid(t)) {
                if ((bits & 0x1000000) == 0) {
                    posX -= (128 << 2);
                }
                bits &= ~0x8000000;
                state = STAND;
            }
            frame--;
            if (frame < 0) {
                int n = sprite.frameTable[(animId << 1) + 0] - 1;
                frame = n;
            }
            posY += (128 << 2);
        } else if ((canvas.keysPrev & 0x208) != 0) {
            // Move left.
            if ((bits & 0x1000000) == 0) {
                // The first sideways press only turns; the next jumps off 1.5 tiles (3 << 9)
                // sideways with velX 512 if the column 1.5 tiles away is clear at 18, 10 and 2
                // pixels above the feet.
                bits |= 0x1000000; // face left
            } else {
                boolean blocked = false;
                int t = 2;
                do {
                    if (!blocked) {
                        // t runs 2, 1, 0, so the probe heights are 18, 10 and 2 pixels.
                        int steps = t * 8;
                        int t2 = canvas.tileAt(posX - 3072 >> 11, posY - (2 + steps << 8) >> 11);
                        if (isHazard(t2)) {
                            blocked = true;
                        }
                    }
                    t--;
                } while (t >= 0);

                if (!blocked) {
                    posX -= 3 << 9;
                    velX = -(128 << 2);
                    bits &= ~0x8000000;
                    state = STAND;
                }
            }
        } else if ((canvas.keysPrev & 0x810) != 0) {
            // Move right.
            if ((bits & 0x1000000) != 0) {
                bits &= -0x1000001; // face right
            } else {
                boolean blocked = false;
                int t = 2;
                do {
                    if (!blocked) {
                        int steps = t * 8;
                        int t2 = canvas.tileAt(posX + 3072 >> 11, posY - (2 + steps << 8) >> 11);
                        if (isHazard(t2)) {
                            blocked = true;
                        }
                    }
                    t--;
                } while (t >= 0);

                if (!blocked) {
                    posX += 3 << 9;
                    velX = 128 << 2;
                    bits &= ~0x8000000;
                    state = STAND;
                }
            }
        } else if ((canvas.keysPrev & 0x2080) != 0) {
            // Fire lets go without moving.
            bits &= ~0x8000000;
            state = STAND;
        }
    }

    // ========================================================================
    //  Finish Grab (FALL_SPLAT)
    //
    // Plays animation 39 and releases the grabbed entity.
    // ========================================================================

    private void finishKick() {
        // Runs on the update after the grab: the held actor plays animation 13 and is released,
        // then the player plays animation 39 in LAND_WALL, plays track 12 and increments stats[2].
        linkedEntity.setAnimation(13);
        linkedEntity = null;
        pendingEntity = null;
        setAnimation(39);
        state = LAND_WALL;
        canvas.playTrack(12);
        canvas.stats[2]++;
    }

    // ========================================================================
    //  Helper: Tile Type Checks
    // ========================================================================

    private static boolean isHazard(int tileType) {
        // Tiles 8, 10, 12 and -1 block sideways movement and wall probes; tile 15 does not.
        if (tileType == 0) {
            return false;
        }
        if (tileType == 8) {
            return true;
        }
        if (tileType == 10) {
            return true;
        }
        if (tileType == 12) {
            return true;
        }
        if (tileType == -1) {
            return true;
        }
        return false;
    }

    // ========================================================================
    //  pushOutOfWall()
    //
    // Pushes the entity out of solid tiles by moving up 256 sub-pixels per
    // iteration.  Returns the number of steps moved (0 if the position was
    // already free).
    // ========================================================================

    private int pushOutOfWall() {
        // Example: feet 3 pixels into the floor lift the player 768 sub-pixels and return 3;
        // applyMovement treats any positive result as landing.
        int moved = 0;
        int tx = posX >> 8;
        int ty = posY >> 8;
        int tile1 = canvas.tileAtPixel(tx - 1, ty);
        int tile2 = canvas.tileAtPixel(tx, ty);
        if (isSolid(tile1) || isSolid(tile2)) {
            do {
                moved++;
                posY -= 256;
                ty = posY >> 8;
                tile1 = canvas.tileAtPixel(tx - 1, ty);
                tile2 = canvas.tileAtPixel(tx, ty);
            } while (isSolid(tile1) || isSolid(tile2));
        }
        return moved;
    }

    // Stops the fall on external support and applies fall damage.
    // Returns the fall distance in tiles, or 0 when not falling.
    final int landFromFall() {
        // Called with outside support; FLAG_GROUND makes the next applyMovement hold still. Falls
        // are scored only while FLAG_WALL is set, and falls of 7 tiles or less return their
        // distance without changing state.
        velY = 0;
        stateFlags |= FLAG_GROUND;
        if ((stateFlags & FLAG_WALL) != 0) {
            stateFlags &= ~FLAG_WALL;
            // Uses the same thresholds as applyMovement: over 11 tiles kills, 8-11 hurts. A
            // fallStartY of -1 (tryPush succeeded during the fall) lands without damage.
            int fallTiles = fallStartY == -1 ? 0 : (posY - fallStartY) >> 11;
            if (fallTiles > 11) {
                timer = 0;
                setAnimation(27);
                state = DEATH;
                canvas.playTrack(11);
            } else if (fallTiles > 7 && handleEvent(1)) {
                setAnimation(12);
                state = LAND_WALL;
            }
            return fallTiles;
        }
        return 0;
    }

    // Returns true if the entity overlaps the point (px,py).
    // On overlap: takes heavy damage and, if killed, is knocked back.
    final boolean checkAt(int px, int py) {
        // The horizontal hit zone is one tile (2048) either side of posX; vertically the point
        // must lie between the bounds' top and bottom.
        if (posX - 2048 > px) {
            return false;
        }
        if (posX + 2048 < px) {
            return false;
        }
        int[] bbox = getBounds();
        if (bbox[1] > py) {
            return false;
        }
        if (bbox[3] < py) {
            return false;
        }
        // Arms 100 knockback steps; handleEvent(1000) gets past invulnerability (500 or more) and,
        // from a timer of 3, drops it below 0.
        stepCounter = 100;
        handleEvent(1000);
        if (timer <= 0) {
            setAnimation(27);
            // The player is thrown away from the point at 768 per frame sideways and 1536 upward,
            // and turned to face it.
            if (posX < px) {
                velX = -768;
                bits &= -0x1000001; // face right
            } else {
                velX = 768;
                bits |= 0x1000000;
            }
            velY = -1536;
        }
        // Returns true on any overlap, fatal or not.
        return true;
    }
}
