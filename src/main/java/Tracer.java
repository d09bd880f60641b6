/*
 * A short-lived horizontal shot in 1/256-pixel fixed point that is drawn as a coloured line.
 * Creating one registers it with the world and immediately updates certain nearby objects by their
 * state; if that hits the hero, it starts the hero's hurt timer. Each tick of state 26, update
 * moves it 8 pixels and tests three points along its path against the hero (when homing), enemies
 * and blocking tiles. A hit switches to state 27, which on the next tick replaces the shot with an
 * impact Enemy2 placed in world coordinates.
 */
import javax.microedition.lcdui.Graphics;

class Tracer extends Sprite {
    int length;
    int color;
    boolean facingRight;
    boolean homing;
    byte timer;
    AnimatedSprite owner;

    Tracer(AnimatedSprite owner, int x, int y, boolean facingRight, boolean homing, int color) {
        this.owner = owner;
        this.posX = x;
        this.posY = y;
        this.facingRight = facingRight;
        this.homing = homing;
        this.color = color;
        length = 24;
        timer = 8;
        flags |= 0x20;
        state = 26;
        parent = Game.world;
        Game.playSound(6);
        Game.world.addObject(this, true);

        boolean damageHero = false;

        // Only objects in state 18, 19 or 23, other than the owner, are affected; a state 23
        // object spawns an Enemy2 28 pixels above itself and drops to state 19.
        for (int i = 0; i < 64; i++) {
            if (Game.world.objects[i] == null || Game.world.objects[i] == owner || !Game.world.objects[i].isActive(false)
                    || (Game.world.objects[i].state != 18 && Game.world.objects[i].state != 23 && Game.world.objects[i].state != 19))
                continue;

            if (Game.world.objects[i].state == 23) {
                Enemy2 explosion = new Enemy2(4, 20, parent, Game.world.objects[i].posX >> 8, (((Sprite) Game.world.objects[i]).posY >> 8)
                        - 28, (byte) 25, true, 0, 0, 0);
                explosion.setMode(1);
                Game.world.objects[i].state = 19;
                continue;
            }

            // While the hero is already hurting, states 18 and 19 are left unchanged, so
            // damageHero can only be set when hurtTimer is zero.
            if (Game.hero.hurtTimer != 0)
                continue;

            // State 18 becomes 19, and 19 becomes 22 and counts as a hit on the hero.
            if (Game.world.objects[i].state == 19) {
                Game.world.objects[i].state = 22;
                flags &= ~8;
                damageHero = true;
            } else
                Game.world.objects[i].state = 19;
        }

        if (damageHero) {
            if (Game.hero.hurtTimer <= 0)
                Game.stats[3]++;
            Game.hero.hurtTimer = 155;
            Game.world.heroDamaged = true;
        }
    }

    void update() {
        switch (state) {
        default:
            break;

        case 26:
            int heroMapX = Game.hero.posX >> 15;
            int heroMapY = ((Sprite) Game.hero).posY >> 15;

            int tracerMapX = posX >> 8;
            int tracerMapY = posY >> 8;

            Sprite parent = this.parent;

            while (parent != null) {
                tracerMapX += parent.posX >> 8;
                tracerMapY += parent.posY >> 8;
                parent = parent.parent;
            }

            tracerMapX += facingRight ? length : -length;

            timer--;

            // Starting at 8, the shot removes itself on its eighth update if it has hit nothing.
            if (timer <= 0) {
                Game.world.removeObject(this);
                break;
            }

            if (facingRight)
                posX += 2048;
            else
                posX -= 2048;

            length -= 2;

            // Pass i tests the current point and then steps back 8 pixels, so each pass tests a
            // point further back than the last. A hit shortens the line by (2 - i) * 8, so 16 on
            // pass 0, 8 on pass 1 and 0 on pass 2; anything under 8 is cut to 0, e.g. 22 - 16 = 6
            // becomes 0.
            for (int i = 0; i < 3; i++) {
                int[] bbox;

                if (homing) {
                    bbox = Game.hero.getBounds();
                    // Widen the hero's box to at least 8 pixels
                    while (bbox[2] - bbox[0] < 2048) {
                        bbox[0] -= 256;
                        if (bbox[2] - bbox[0] < 2048)
                            bbox[2] += 256;
                    }

                    // Edges are half-open: left and top are inside, right and bottom are not.
                    if (bbox[0] <= posX && bbox[2] > posX && bbox[1] <= posY && bbox[3] > posY) {
                        state = 27;
                        Game.hero.damage(1);
                        length -= (2 - i) * 8;
                        if (length < 8)
                            length = 0;
                        return;
                    }
                }

                for (int j = 0; j < 64; j++) {
                    // Only objects with bit 0 of counter set are treated as enemies and cast to
                    // Enemy.
                    if (Game.world.objects[j] == null || (Game.world.objects[j].counter & 1) == 0)
                        continue;

                    Enemy enemy = (Enemy) Game.world.objects[j];

                    if (enemy.fireCooldown < 0)
                        continue;

                    // A homing shot skips enemies whose bit 0 of flags does not match the way the
                    // shot is moving.
                    if (homing && facingRight && (enemy.flags & 1) != 0)
                        continue;

                    if (homing && !facingRight && (enemy.flags & 1) == 0)
                        continue;

                    bbox = enemy.getBounds();
                    if (bbox[0] <= posX && bbox[2] > posX && bbox[1] <= posY && bbox[3] > posY) {
                        // Sets the enemy's bit 0 from the shot's direction before onHit.
                        if (!facingRight)
                            enemy.flags |= 1;
                        else
                            enemy.flags &= ~1;
                        enemy.onHit(1);
                        state = 27;
                        length -= (2 - i) * 8;
                        if (length < 8)
                            length = 0;
                        return;
                    }
                }

                if (facingRight)
                    posX -= 2048;
                else
                    posX += 2048;

                length += 2;

                // The tile index is posX >> 11, i.e. 8-pixel cells.
                if (Game.isBlocking(Game.world.collisionAt(posX >> 11, posY >> 11))) {
                    // Snaps to a cell edge: moving right rounds up, e.g. 5000 + 1792 = 6792
                    // becomes 6144; moving left rounds down, 5000 becomes 4096.
                    if (facingRight)
                        posX += 1792;
                    posX &= 0xfffff800;

                    state = 27;
                    length -= (2 - i) * 8;
                    if (length < 8)
                        length = 0;
                    return;
                }
            }
            break;

        case 27:
            // Position and direction are copied before removeObject so the impact can still use
            // them.
            int x = posX;
            int y = posY;
            boolean right = facingRight;
            Game.world.removeObject(this);
            (new Enemy2(4, 21, Game.world, x >> 8, y >> 8, (byte) 25, true, right ? 1 : 0, 0, 0)).flags |= 0x20;
            break;
        }
    }

    void draw(Graphics g) {
        int x = posX >> 8;
        int y = posY >> 8;

        Sprite parent = this.parent;

        // Adds the parent chain's offsets to get a position in whole pixels.
        while (parent != null) {
            x += parent.posX >> 8;
            y += parent.posY >> 8;
            parent = parent.parent;
        }

        g.setClip(0, 0, 128, 96);

        // The line runs from x + 1 toward x + length, with its far end limited to 127 and its
        // start to 0; nothing is drawn once x reaches 128.
        if (facingRight) {
            if (x >= 128)
                return;
            int width = x + length;
            if (width > 128 - 1)
                width = 128 - 1;
            if (x < 0)
                x = 0;
            g.setColor(color);
            g.drawLine(x + 1, y + 1, width, y + 1);
        } else {
            // Moving left, the line runs from x + 1 back toward x - length, with both ends held
            // within 0 to 127.
            if (x < 0)
                return;
            int width = x - length;
            if (x > 128 - 1)
                x = 128 - 1;
            if (width < 0)
                width = 0;
            g.setColor(color);
            g.drawLine(x + 1, y + 1, width, y + 1);
        }
    }
}
