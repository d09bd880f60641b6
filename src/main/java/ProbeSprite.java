/*
 * Runs one of three object kinds, chosen by kind. Kind 0 is a rectangular zone that calls
 * Game.triggerEvent while the target's bounds overlap it. Kind 1 is a checkpoint zone that saves
 * player, stats, item and object data once per entry. Kind 2 is a horizontal beam that moves 11
 * pixels per step within the current 176-pixel screen cell. The constructor stores the arguments
 * for the chosen kind and adds the object to Game; update does the work for each kind, and paint
 * draws only the beam. The beam uses layer as its state: 31 while travelling and 32 once stopped.
 */
import javax.microedition.lcdui.Graphics;

class ProbeSprite
    extends Sprite
{
    /**
     * Zones take corners in pixels and store them shifted to 8.8 fixed point, while the beam takes
     * its start x and y as given, so those must already be fixed point. value and option are the
     * checkpoint position for kind 1, the event number and one-shot flag for kind 0, and the
     * direction and player targeting for kind 2.
     */
    ProbeSprite(final int kind, final Sprite parent, final AnimSprite target, final int minX, final int minY, final int maxX, final int maxY, final int value, final int option) {
        this.done = false;
        this.kind = kind;
        this.parent = parent;
        this.target = target;
        switch (this.kind) {
            case 1: {
                this.x = minX << 8;
                this.y = minY << 8;
                this.maxX = maxX << 8;
                this.maxY = maxY << 8;
                this.offsetX = value;
                this.offsetY = option;
                break;
            }
            case 0: {
                this.x = minX << 8;
                this.y = minY << 8;
                this.maxX = maxX << 8;
                this.maxY = maxY << 8;
                this.delay = value;
                this.flag = (option != 0);
                // Event 500 is never one-shot, whatever option says.
                if (this.delay == 500) {
                    this.flag = false;
                    break;
                }
                break;
            }
            case 2: {
                Game.playSound(0);
                this.x = minX;
                this.y = minY;
                this.facingRight = (value != 0);
                this.targetsPlayer = (option != 0);
                // flipped starts true only for a beam that does not target the player, and is
                // cleared after the beam's first step over an open tile.
                this.flipped = !this.targetsPlayer;
                this.first = true;
                this.blocked = false;
                this.lineStartX = 0;
                break;
            }
        }
        this.layer = 31;
        // Only the beam is added in front; layer 31 also serves as the beam's travelling state.
        Game.addObject(this, this.kind == 2);
    }
    
    final void update() {
        switch (this.kind) {
            case 0: {
                final int delay = this.delay;
                final int[] array = new int[4];
                final int[] bounds = this.target.getBounds();
                // The overlap takes the larger left and top and the smaller right and bottom of
                // the target and the zone. Equal edges count, so a target ending exactly at the
                // zone's edge still fires.
                array[0] = ((bounds[0] > this.x) ? bounds[0] : this.x);
                array[1] = ((bounds[1] > this.y) ? bounds[1] : this.y);
                array[2] = ((bounds[2] < this.maxX) ? bounds[2] : this.maxX);
                array[3] = ((bounds[3] < this.maxY) ? bounds[3] : this.maxY);
                if (array[0] > array[2] || array[1] > array[3]) {
                    return;
                }
                // A one-shot zone removes itself before firing; a repeating zone fires on every
                // update while the overlap lasts.
                if (this.flag) {
                    Game.removeObject(this);
                }
                Game.triggerEvent(delay);
                break;
            }
            case 2: {
                this.blocked = false;
                switch (this.layer) {
                    case 31: {
                        // lineX is the tip's screen pixel before this update moves it. The drawn
                        // line starts at the tip on the first update, and one 11-pixel step ahead
                        // of that pixel after that.
                        int lineX = this.x >> 8;
                        int lineY = this.y >> 8;
                        for (Sprite sprite = this.parent; sprite != null; sprite = sprite.parent) {
                            lineX += sprite.x >> 8;
                            lineY += sprite.y >> 8;
                        }
                        if (this.first) {
                            this.lineStartX = lineX;
                            this.first = false;
                        }
                        else {
                            this.lineStartX = lineX + (this.facingRight ? 11 : -11);
                        }
                        // Dividing an 8.8 coordinate by 45056, which is 176 << 8, gives its
                        // 176-pixel screen cell.
                        final int playerCellX = Game.player.x / 45056;
                        final int playerCellY = Game.player.y / 45056;
                        // only advances while in the same screen cell as the player
                        if (playerCellX == this.x / 45056 && playerCellY == this.y / 45056) {
                            if (this.facingRight) {
                                // 2816 is 11 << 8, one 11-pixel step. With the five checked steps
                                // below, a beam can advance up to six steps in one update.
                                this.x += 2816;
                            }
                            else {
                                this.x -= 2816;
                            }
                            final int[] playerBounds = Game.player.getBounds();
                            // Widens a player box narrower than one step to 11 pixels, growing the
                            // left and right sides in turn, so a tip moving 11 pixels at a time
                            // cannot jump over it. A 6-pixel box grows three times on the left and
                            // twice on the right.
                            while (playerBounds[2] - playerBounds[0] < 2816) {
                                playerBounds[0] -= 256;
                                if (playerBounds[2] - playerBounds[0] < 2816) {
                                    playerBounds[2] += 256;
                                }
                            }
                            for (int i = 0; i < 5; ++i) {
                                // The player test leaves the right and bottom edges out, while the
                                // actor test below includes them.
                                if (this.targetsPlayer && playerBounds[0] <= this.x && playerBounds[2] > this.x && playerBounds[1] <= this.y && playerBounds[3] > this.y) {
                                    this.layer = 32;
                                    Game.damagePlayer(1);
                                    this.markHit(Game.player);
                                    return;
                                }
                                else {
                                    for (int j = 0; j < 8; ++j) {
                                        if (Game.actors[j] != null) {
                                            final Bullet bullet = Game.actors[j];
                                            // An actor is skipped when its health is negative,
                                            // when its type is 16777217 and it is on the last step
                                            // of its animation, or when its type is 50331651 while
                                            // flipped is still set. A beam aimed at the player
                                            // hits only actors whose flip bit matches its
                                            // direction: clear for a right-moving beam, set for a
                                            // left-moving one.
                                            if (bullet.health >= 0 && (bullet.type != 16777217 || !bullet.isLastFrame()) && (bullet.type != 50331651 || !this.flipped) && (!this.targetsPlayer || ((!this.facingRight || (bullet.flags & 0x1) == 0x0) && (this.facingRight || (bullet.flags & 0x1) != 0x0)))) {
                                                final int[] hitBounds = bullet.getBounds();
                                                if (hitBounds[0] <= this.x && hitBounds[2] >= this.x && hitBounds[1] <= this.y && hitBounds[3] >= this.y) {
                                                    // The hit actor's flip bit is set to match the
                                                    // beam's direction before it takes damage.
                                                    if (this.facingRight) {
                                                        bullet.flags &= -2;
                                                    }
                                                    else {
                                                        bullet.flags |= 0x1;
                                                    }
                                                    bullet.takeHit(1);
                                                    // stats[1] drops by one when a player-aimed beam
                                                    // takes an actor of type 50331651 below zero health.
                                                    if (bullet.type == 50331651 && bullet.health < 0 && this.targetsPlayer) {
                                                        --Game.stats[1];
                                                    }
                                                    this.markHit(bullet);
                                                    this.layer = 32;
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    // Over open tile the tip steps forward by one step and flipped
                                    // is cleared. A solid tile snaps the tip to the tile grid and
                                    // ends the beam.
                                    if (!Game.isSolid(Game.tileAt(this.x, this.y))) {
                                        if (this.facingRight) {
                                            this.x += 2816;
                                        }
                                        else {
                                            this.x -= 2816;
                                        }
                                        this.flipped = false;
                                    }
                                    else {
                                        this.x = Game.alignToTile(this.x);
                                        if (this.facingRight) {
                                            this.x += 2816;
                                        }
                                        this.layer = 32;
                                        this.markHit(null);
                                        return;
                                    }
                                }
                            }
                            // Five steps passed without a hit, so the beam keeps travelling;
                            // blocked makes paint draw the line one step further.
                            this.blocked = true;
                            break;
                        }
                        // Outside the player's screen cell the beam ends at once: markHit still
                        // alerts actors, and the beam is removed without passing through layer 32.
                        this.markHit(null);
                        Game.removeObject(this);
                        break;
                    }
                    case 32: {
                        // A stopped beam is removed on the update after it stops, and an Enemy is
                        // created at its tip pixel, with 1 passed for a right-moving beam.
                        Game.removeObject(this);
                        new Enemy(8, 8, Game.scene, this.x >> 8, this.y >> 8, (byte)30, this.facingRight ? 1 : 0, 0, 0, true);
                        break;
                    }
                }
                break;
            }
            case 1: {
                final int[] overlap = new int[4];
                // Same inclusive overlap test as kind 0, but done makes the save happen once on
                // entering; it rearms only after the target leaves.
                final int[] targetBounds = this.target.getBounds();
                overlap[0] = ((targetBounds[0] > this.x) ? targetBounds[0] : this.x);
                overlap[1] = ((targetBounds[1] > this.y) ? targetBounds[1] : this.y);
                overlap[2] = ((targetBounds[2] < this.maxX) ? targetBounds[2] : this.maxX);
                overlap[3] = ((targetBounds[3] < this.maxY) ? targetBounds[3] : this.maxY);
                if (overlap[0] > overlap[2] || overlap[1] > overlap[3]) {
                    this.done = false;
                    return;
                }
                if (this.done) {
                    return;
                }
                this.done = true;
                // The checkpoint position comes from the pixel arguments given to the constructor,
                // shifted to 8.8; the saved facing is the player's flip bit.
                Game.checkpointX = this.offsetX << 8;
                Game.checkpointY = this.offsetY << 8;
                Game.checkpointFacing = (Game.player.flags & 0x1);
                for (int k = 0; k < 6; ++k) {
                    Game.savedStats[k] = Game.stats[k];
                }
                for (int l = 0; l < 3; ++l) {
                    Game.savedItems[l] = Game.items[l];
                }
                int moverCount = 0;
                int unitCount = 0;
                // Saves two shorts for each matching object, in slot order across all 64 object
                // slots, with getInt results cut to 16 bits. Both counters restart at 0 on every
                // save, so earlier entries are overwritten from the start.
                for (int slot = 0; slot < 64; ++slot) {
                    if (Game.objects[slot] != null) {
                        if (Game.objects[slot].type == 33554432) {
                            final AnimSprite animSprite = (AnimSprite)Game.objects[slot];
                            Game.savedMovers[moverCount * 2 + 0] = (short)animSprite.getInt(2);
                            Game.savedMovers[moverCount * 2 + 1] = (short)(animSprite.y >> 8);
                            ++moverCount;
                        }
                        else if (Game.objects[slot].type == 16777217) {
                            final AnimSprite animSprite2 = (AnimSprite)Game.objects[slot];
                            Game.savedUnits[unitCount * 2 + 0] = (short)animSprite2.getInt(0);
                            Game.savedUnits[unitCount * 2 + 1] = (short)animSprite2.getInt(3);
                            ++unitCount;
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Only the beam is drawn: a one-pixel horizontal line from lineStartX to the tip in screen
     * pixels, in one of two colours depending on targetsPlayer.
     */
    final void paint(final Graphics graphics) {
        switch (this.kind) {
            case 2: {
                int endX = this.x >> 8;
                int lineY = this.y >> 8;
                int startX = this.lineStartX;
                for (Sprite sprite = this.parent; sprite != null; sprite = sprite.parent) {
                    endX += sprite.x >> 8;
                    lineY += sprite.y >> 8;
                }
                graphics.setClip(0, 0, 176, 176);
                if (this.targetsPlayer) {
                    graphics.setColor(119, 140, 5);
                }
                else {
                    graphics.setColor(217, 3, 3);
                }
                if (this.blocked) {
                    endX += (this.facingRight ? 11 : -11);
                }
                // Line ends beyond the screen are pulled in to just outside its edges, 175 or -1,
                // on the side each end can overrun for the beam's direction.
                if (this.facingRight) {
                    if (startX > 175) {
                        startX = 175;
                    }
                    if (endX < 0) {
                        endX = -1;
                    }
                }
                else {
                    if (endX > 175) {
                        endX = 175;
                    }
                    if (startX < 0) {
                        startX = -1;
                    }
                }
                graphics.drawLine(startX, lineY, endX, lineY);
                break;
            }
        }
    }
    
    /**
     * Every actor other than the target and the given actor whose layer is 17 or 22 is set to
     * layer 17. An Enemy showing frame 1 is also created 28 pixels above such an actor when
     * alarmTimer is below 116, and above layer-22 actors in all cases. If any actor matched,
     * alarmTimer restarts at 155; null excludes no extra actor.
     */
    private final void markHit(final AnimSprite animSprite) {
        boolean alerted = false;
        for (int i = 0; i < 8; ++i) {
            if (Game.actors[i] != null && Game.actors[i] != this.target) {
                if (Game.actors[i] != animSprite) {
                    if (Game.actors[i].layer == 17 || Game.actors[i].layer == 22) {
                        if (Game.alarmTimer < 116 || Game.actors[i].layer == 22) {
                            new Enemy(8, 10, this.parent, Game.actors[i].x >> 8, (Game.actors[i].y >> 8) - 28, (byte)30, 0, 0, 0, true).setFrame(1);
                        }
                        Game.actors[i].layer = 17;
                        alerted = true;
                    }
                }
            }
        }
        if (alerted) {
            Game.alarmTimer = 155;
        }
    }
    
    int kind;
    /**
     * Screen x where the beam's drawn line starts, set on each travelling update.
     */
    int lineStartX;
    /**
     * Beam direction; for a player-aimed beam it also selects which actor flip bit can be hit.
     */
    boolean facingRight;
    boolean targetsPlayer;
    boolean flipped;
    /**
     * True until the beam's first travelling update.
     */
    boolean first;
    /**
     * Set when an update ends with the beam still travelling.
     */
    boolean blocked;
    /**
     * For the checkpoint zone: set once the save has run, cleared when the target leaves the zone.
     */
    boolean done;
    /**
     * Object whose bounds the zones test; markHit never alerts it.
     */
    AnimSprite target;
    /**
     * Zone's right and bottom edges in 8.8 fixed point; x and y hold the left and top.
     */
    int maxX;
    int maxY;
    /**
     * Event number passed to Game.triggerEvent.
     */
    int delay;
    /**
     * Whether a trigger zone removes itself when it fires.
     */
    boolean flag;
    /**
     * Checkpoint position in pixels.
     */
    int offsetX;
    int offsetY;
}
