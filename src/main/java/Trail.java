/*
 * Implements three helpers chosen by mode: a rectangle that fires an event when the target sprite
 * overlaps it, a rectangle that copies player and world state into GameCanvas when the target
 * enters it, and a wire that travels from its start each update. The constructor sets up the
 * selected mode, sets state 31 and registers the object through addEntity. The wire checks the
 * player, the active enemies and door tiles block by block. On a hit it switches to state 32,
 * which leaves a Creature type 8 effect and removes the wire. paint draws the wire fading from
 * yellow to red, and alertNearby spreads alert state 17 to waiting enemies.
 */
import javax.microedition.lcdui.Graphics;

class Trail extends Sprite {
    /**
     * Mode 1: true while the target overlaps, so the snapshot runs once per entry rather than on
     * every update.
     */
    boolean loaded = false;

    int mode;
    /**
     * The sprite tested for overlap in modes 0 and 1. For wires it is the creator, which
     * alertNearby skips.
     */
    AnimatedSprite target;
    boolean active;
    /**
     * Right edge of the trigger rectangle, an absolute coordinate rather than a width, since it is
     * compared directly with the target's right edge.
     */
    int maxX;
    int maxY;
    /**
     * Mode 0 stores the event number here, taken from p3.
     */
    int timer;

    /**
     * Start x of the wire, used by paint to measure how far it has travelled.
     */
    int originX;
    /**
     * Pixel position that the snapshot stores, shifted left by 8, into lastPlayerX and
     * lastPlayerY.
     */
    int spawnX;
    int spawnY;
    /**
     * A wire without a target never tests the player and starts with blocked set.
     */
    boolean hasTarget;
    /**
     * Set when the update ended with the wire still travelling, which makes paint draw one block
     * further.
     */
    boolean offsetSet;
    int clipStart;
    boolean doubleLine;
    /**
     * While set, enemies of kind 50331651 are ignored. It is cleared after the first block step.
     */
    boolean blocked;
    boolean firstFrame;
    boolean facingRight;

    Trail(int type, Sprite parent, AnimatedSprite target, int x, int y, int p1,
        int p2, int p3, int p4) {
        mode = type;
        this.parent = parent;
        this.target = target;

        switch (type) {
            case 0: // event and optional deletion
                posX = x << 8;
                posY = y << 8;
                // Modes 0 and 1 take pixel arguments and shift them left by 8. Wires take x and y
                // already shifted, as Creature passes them.
                maxX = p1 << 8;
                maxY = p2 << 8;
                timer = p3;
                active = p4 != 0;

                // event 500 never removes the trigger
                if (timer == 500) {
                    active = false;
                }

                break;
            case 1: // start new level
                posX = x << 8;
                posY = y << 8;
                maxX = p1 << 8;
                maxY = p2 << 8;
                spawnX = p3;
                spawnY = p4;
                break;
            case 2: // tripwire
                // Plays track 3 as the wire is spawned.
                GameCanvas.playTrack(3);
                posX = x;
                originX = x;
                posY = y;
                facingRight = p3 != 0;
                hasTarget = p4 != 0;
                doubleLine = p1 != 0;
                // A targetless wire starts blocked, so its first block skips the kind 50331651
                // enemies.
                blocked = !hasTarget;
                firstFrame = true;
                offsetSet = false;
                clipStart = 0;
                break;
        }

        state = 31;

        // The second argument to addEntity is true only for wires.
        GameCanvas.addEntity(this, mode == 2);
    }

    final void update() {
        switch (mode) {
            case 0: // event and optional deletion
                // The overlap is the intersection of the target's bounds with the rectangle. Edges
                // that merely touch count: a target whose right edge equals posX still fires.
                int event = timer;
                int[] bounds = new int[4];

                int[] spriteBounds = target.getBounds();
                bounds[0] = spriteBounds[0] > posX ? spriteBounds[0]: posX;
                bounds[1] = spriteBounds[1] > posY ? spriteBounds[1]: posY;
                bounds[2] = spriteBounds[2] < maxX ? spriteBounds[2]: maxX;
                bounds[3] = spriteBounds[3] < maxY ? spriteBounds[3]: maxY;

                // check intersection
                if (bounds[0] > bounds[2] || bounds[1] > bounds[3]) {
                    return;
                }

                // A removable trigger removes itself before firing. Otherwise the event fires on
                // every update the target overlaps.
                if (active) {
                    GameCanvas.removeEntity(this);
                }
                GameCanvas.triggerEvent(event);

                break;
            case 1: // start new level
                bounds = new int[4];
                spriteBounds = target.getBounds();
                bounds[0] = spriteBounds[0] > posX ? spriteBounds[0]: posX;
                bounds[1] = spriteBounds[1] > posY ? spriteBounds[1]: posY;
                bounds[2] = spriteBounds[2] < maxX ? spriteBounds[2]: maxX;
                bounds[3] = spriteBounds[3] < maxY ? spriteBounds[3]: maxY;

                // check intersection
                if (bounds[0] > bounds[2] || bounds[1] > bounds[3]) {
                    // Leaving the rectangle clears the flag, so a later entry takes a new
                    // snapshot.
                    loaded = false;
                    return;
                }

                if (loaded) {
                    return;
                }
                loaded = true;

                // store spawn position
                GameCanvas.lastPlayerX = spawnX << 8;
                GameCanvas.lastPlayerY = spawnY << 8;

                // store player direction, stats
                GameCanvas.actionFlags = (GameCanvas.player.flags & 1);
                for (int i = 0; i < 6; i++) {
                    GameCanvas.savedStats[i] = GameCanvas.playerStats[i];
                }

                // copy mission flags
                for (int i = 0; i < 3; i++) {
                    GameCanvas.savedFlags[i] = GameCanvas.missionDone[i];
                }

                // Scans all 64 entityList slots. Elevators, matched by kind 33554432, store (group
                // id, y in pixels) pairs that the Creature constructor reads back. Kind 16777217
                // entities store their slots 0 and 3.
                int savedGroupCount = 0;
                int savedPatrolCount = 0;
                for (int i = 0; i < 64; i++) {
                    if (GameCanvas.entityList[i] == null) {
                        continue;
                    }

                    if (GameCanvas.entityList[i].kind == 33554432) {
                        AnimatedSprite target =
                            (AnimatedSprite)GameCanvas.entityList[i];

                        GameCanvas.savedGroups[savedGroupCount * 2 + 0] =
                            (short)target.getInt(2);
                        GameCanvas.savedGroups[savedGroupCount * 2 + 1] =
                            (short)(target.posY >> 8);

                        savedGroupCount++;
                    } else if (GameCanvas.entityList[i].kind == 16777217) {
                        AnimatedSprite target =
                            (AnimatedSprite)GameCanvas.entityList[i];

                        GameCanvas.savedPatrols[savedPatrolCount * 2 + 0] =
                            (short)target.getInt(0);
                        GameCanvas.savedPatrols[savedPatrolCount * 2 + 1] =
                            (short)target.getInt(3);

                        savedPatrolCount++;
                    }
                }

                break;
            case 2: // tripwire
                offsetSet = false;

                switch (state) {
                    case 31:
                        // Adds every ancestor's offset to get the wire's drawing position in
                        // pixels.
                        int x = posX >> 8;
                        int y = posY >> 8;

                        Sprite p = parent;
                        while (p != null) {
                            x += (p.posX >> 8);
                            y += (p.posY >> 8);
                            p = p.parent;
                        }

                        // initialize clipping start (grows from here on)
                        if (firstFrame) {
                            // The first update starts the drawn line at the wire's own x. Later
                            // updates start it 11 px further along in the travel direction.
                            clipStart = x;
                            firstFrame = false;
                        } else {
                            clipStart = x + (facingRight ? 11: -11);
                        }

                        // check that the player is on the same screen
                        int playerX = GameCanvas.player.posX / 45056;
                        int playerY = GameCanvas.player.posY / 45056;
                        if (playerX != posX / 45056 || playerY != posY / 45056) {
                            if (GameCanvas.suspicion <= 38) {
                                alertNearby(null);
                            }
                            GameCanvas.removeEntity(this);
                            break;
                        }

                        // increase wire length
                        if (facingRight) {
                            // Advances one block before testing, on top of the steps taken in the
                            // loop below.
                            posX += 2816;
                        } else {
                            posX -= 2816;
                        }

                        // widen player's hitbox to at least one block
                        int[] playerBounds = GameCanvas.player.getBounds();
                        // Grows the player's box by 1 px on the left, then 1 px on the right, in
                        // turn, until it is at least 11 px wide. For example, 8 px becomes 11 px
                        // with 2 px added on the left and 1 px on the right.
                        while (playerBounds[2] - playerBounds[0] < 2816) {
                            playerBounds[0] -= 256;
                            if (playerBounds[2] - playerBounds[0] < 2816) {
                                playerBounds[2] += 256;
                            }
                        }

                        boolean finishedWire = false;
                        // Tests at most five positions per update, so a clear path moves the tip
                        // six blocks, 66 px, per update.
                        for (int i = 0; i < 5; i++) {
                            // check player
                            if (hasTarget && playerBounds[0] <= posX &&
                                playerBounds[2] > posX &&
                                playerBounds[1] <= posY &&
                                playerBounds[3] > posY) {
                                // A player hit raises the alarm, with alertNearby excluding the
                                // player, and ends the wire.
                                state = 32;
                                GameCanvas.raiseAlarm(1, true);
                                if (GameCanvas.suspicion <= 38) {
                                    alertNearby(GameCanvas.player);
                                }
                                finishedWire = true;
                                break;
                            }

                            // check enemies
                            for (int j = 0; j < 8; j++) {
                                if (GameCanvas.activeEntities[j] == null) {
                                    continue;
                                }

                                Enemy e = GameCanvas.activeEntities[j];

                                // skip dead enemies
                                if (e.counter < 0) {
                                    continue;
                                }

                                // Kind 16777217 enemies whose animation has ended are passed over.
                                if (e.kind == 16777217 && e.isAtEnd()) {
                                    continue;
                                }

                                if (e.kind == 50331651 && blocked) {
                                    continue;
                                }

                                // check direction
                                if (hasTarget) {
                                    // A targeted wire passes over enemies whose flag bit 1 is set
                                    // when the wire faces right, or clear when it faces left.
                                    boolean targetRight = (e.flags & 1) != 0;

                                    if (facingRight && targetRight) {
                                        continue;
                                    }
                                    if (!facingRight && !targetRight) {
                                        continue;
                                    }
                                }

                                // check collision
                                int[] enemyBounds = e.getBounds();
                                // Enemy bounds are inclusive on all sides, unlike the half-open
                                // player test above.
                                if (enemyBounds[0] > posX || enemyBounds[2] < posX ||
                                    enemyBounds[1] > posY || enemyBounds[3] < posY) {
                                    continue;
                                }

                                // face towards wire
                                if (!facingRight) {
                                    // Turns the hit enemy to face back along the wire before it
                                    // takes damage.
                                    e.flags |= 1;
                                } else {
                                    e.flags &= ~1;
                                }
                                e.takeDamage(1);

                                // If a targeted wire leaves a kind 50331651 enemy with a negative
                                // counter, playerStats[1] is decremented.
                                if (e.kind == 50331651 && e.counter < 0 &&
                                    hasTarget) {
                                    GameCanvas.playerStats[1]--;
                                }

                                // alert nearby guards
                                if (GameCanvas.suspicion <= 38) {
                                    alertNearby(e);
                                }

                                state = 32;
                                finishedWire = true;
                                break;
                            }
                            if (finishedWire) {
                                break;
                            }

                            // check block
                            if (GameCanvas.isDoor(
                                GameCanvas.tileAt(posX, posY))) {
                                // Snaps the tip to the grid, one block further when travelling
                                // right, so it ends on the door block's edge.
                                posX = GameCanvas.snapToGrid(posX);
                                if (facingRight) {
                                    posX += 2816;
                                }
                                state = 32;
                                finishedWire = true;
                                if (GameCanvas.suspicion <= 38) {
                                    alertNearby(null);
                                }
                                break;
                            }

                            // step forward one block
                            if (facingRight) {
                                posX += 2816;
                            } else {
                                posX -= 2816;
                            }

                            // skip home security after moving once
                            blocked = false;
                        }

                        // With no hit, the wire keeps state 31, and paint extends it by one block.
                        if (!finishedWire) {
                            offsetSet = true;
                        }

                        break;
                    case 32:
                        // Leaves a kind-7 one-shot effect at the tip, mirrored when the wire faced
                        // right, and removes the wire.
                        GameCanvas.removeEntity(this);

                        new Creature(
                            8, 7, GameCanvas.worldView,
                            posX >> 8, posY >> 8, (byte)30,
                            facingRight ? 1: 0, 0, 0, true);

                        break;
                }

                break;
        }
    }

    /**
     * Only wires draw anything. Modes 0 and 1 are invisible.
     */
    final void paint(Graphics g) {
        switch (mode) {
            case 2: // tripwire
                int x = posX >> 8;
                int y = posY >> 8;
                int start = clipStart;

                Sprite p = parent;
                while (p != null) {
                    x += (p.posX >> 8);
                    y += (p.posY >> 8);
                    p = p.parent;
                }

                // reset clip
                g.setClip(0, 0, 176, 176);

                // pick color
                int dx = (posX - originX) >> 8;
                if (dx < 0) {
                    dx = -dx;
                }

                int opacity = 255 - dx * 207 / 112;
                if (opacity > 255) {
                    opacity = 255;
                }
                if (opacity < 0) {
                    opacity = 0;
                }

                opacity <<= 8;
                g.setColor(0xFF0000 | opacity);

                if (offsetSet) {
                    x += facingRight ? 11: -11;
                }

                // Limits the drawn ends to the screen, with -1 as the lowest value, so the line is
                // drawn within the 176-px width.
                if (facingRight) {
                    if (start > 175) {
                        start = 175;
                    }
                    if (x < 0) {
                        x = -1;
                    }
                } else {
                    if (x > 175) {
                        x = 175;
                    }
                    if (start < 0) {
                        start = -1;
                    }
                }

                g.drawLine(start, y, x, y);
                if (doubleLine) {
                    g.drawLine(start, y - 1, x, y - 1);
                }

                // markRegion always receives the left end and a non-negative width, whichever way
                // the wire travels.
                if (start <= x) {
                    GameCanvas.markRegion(
                        start, y - (doubleLine ? 1: 0), x - start,
                        doubleLine ? 1: 0);
                } else {
                    GameCanvas.markRegion(
                        x, y - (doubleLine ? 1: 0), start - x,
                        doubleLine ? 1: 0);
                }

                break;
        }
    }

    /**
     * Finds active enemies in state 17 or 22, other than the creator and the excluded sprite, and
     * sets each to state 17. If any is found, suspicion becomes 155 and playerStats[3] is counted
     * once.
     */
    private final void alertNearby(AnimatedSprite exclude) {
        boolean found = false;
        for (int i = 0; i < 8; i++) {
            if (GameCanvas.activeEntities[i] == null) {
                continue;
            }

            if (GameCanvas.activeEntities[i] == target) {
                continue;
            }

            if (GameCanvas.activeEntities[i] == exclude) {
                continue;
            }

            if (GameCanvas.activeEntities[i].state != 17 &&
                GameCanvas.activeEntities[i].state != 22) {
                continue;
            }

            // display warning
            if (GameCanvas.suspicion < 38 ||
                GameCanvas.activeEntities[i].state == 22) {
                // A warning effect of kind 10 appears 28 px above the enemy when suspicion is
                // below 38, or when the enemy was in state 22.
                Creature m = new Creature(8, 10,
                    parent, GameCanvas.activeEntities[i].posX >> 8,
                    (GameCanvas.activeEntities[i].posY >> 8) - 28,
                    (byte)30, 0, 0, 0, true);
                m.setSequence(0);
            }

            // spread alert
            GameCanvas.activeEntities[i].state = 17;
            found = true;
        }

        // raise suspicion, miss counter
        if (found) {
            GameCanvas.suspicion = 155;
            GameCanvas.playerStats[3]++;
        }
    }
}
