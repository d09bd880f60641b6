/**
 * Builds one of four sprite behaviours, chosen by a type id, and runs it each update against the
 * shared GameScreen.hero and GameScreen.tileMap. Type 1 waits for the hero, then hurts and knocks
 * them back on contact. Type 2 is a lift that carries the hero between two heights. Type 3 fires a
 * map event when the hero presses a key nearby, then waits on a linked lift. Type 4 plays its
 * animation once and removes itself. Per-instance data lives in numbered slots through
 * writeInt/readInt and writeByte/readByte, and a type 3 finds its lift by kind 0x2000000 and a
 * matching id in slot 2.
 */
class Enemy2 extends AnimatedSprite {

    /**
     * Chosen once in the constructor; 0 or any value outside 1 to 4 gives a sprite whose update
     * does nothing.
     */
    int type = 0;
    /**
     * Prompt sprite shown by type 3 while the hero is in range; null whenever it is not on screen.
     */
    AnimatedSprite pendingEffect = null;

    Enemy2(int typeId, int graphic, Sprite owner, int x, int y, byte frame,
            boolean active, int top, int bottom, int id) {
        super(graphic, owner, x, y, frame, active);
        type = typeId;
        switch (type) {
            default:
                break;

            case 1: // '\001'
                // Clears the low 11 bits of posX and sets them to 768, so x snaps to a 2048-unit
                // cell plus an offset of 3 whole pixels.
                super.posX = super.posX & 0xfffff800 | 768;
                break;

            case 2: // '\002'
                // Slots 0 and 1 keep the last pixel row of the top and bottom tiles, 16 pixels per
                // tile; top 5 gives row 79.
                writeInt(0, top * 16 - 1);
                writeInt(1, bottom * 16 - 1);
                writeInt(2, id);
                for (int i = 0; i < 6; i++) {
                    // Checks six (id, y) pairs; a match replaces the start y, shifted into 8
                    // fractional bits, and a later match wins.
                    if (GameScreen.tileMap.liftPositions[i * 2 + 0] == id) {
                        super.posY = GameScreen.tileMap.liftPositions[i * 2 + 1] << 8;
                    }
                }

                // A start below the middle of the range begins in phase 3, waiting at the bottom;
                // otherwise phase 0 stays. With rows 79 and 159 the middle is 119, so y 150 gives
                // phase 3.
                if ((super.posY >> 8) > (readInt(0) + readInt(1)) / 2) {
                    writeInt(3, 3);
                }
                setSequence(0);
                // This kind value is the tag that type 3 sprites look for when finding their lift.
                kind = 0x2000000;
                break;

            case 3: // '\003'
                // Slot 0 holds the id of the lift to watch; a cooldown of 0 means the hero is
                // checked at once.
                writeInt(0, top);
                writeByte(15, (byte) 0);
                break;

            case 4: // '\004'
                if (graphic == 20) {
                    kind = 4;
                }
                writeInt(0, 0);
                if (top != 0) {
                    flags |= 1;
                }
                setSequence(0);
                break;
        }
    }

    void update() {
        switch (type) {
            case 1: // '\001'
                updateWalking();
                break;

            case 2: // '\002'
                updateDoor();
                break;

            case 3: // '\003'
                updateGuard();
                break;

            case 4: // '\004'
                updateIdle();
                break;

            default:
                break;
        }
    }

    /**
     * States run 13, then 24, then 0, then 11: wait for the hero within 8192 units on both axes,
     * play sequence 1 to its end, watch for contact, then play the hit animation and remove the
     * sprite.
     */
    private void updateWalking() {
        switch (state) {
            default:
                break;

            case 11: // '\013'
                if (isAnimDone()) {
                    GameScreen.tileMap.removeSprite(this);
                }
                break;

            case 24: // '\030'
                if (!isAnimDone()) {
                    return;
                }
                setSequence(2);
                state = 0;
                break;

            case 0: // '\0'
                if (isAnimDone()) {
                    superFrame = 2;
                }
                int bounds[] = GameScreen.hero.getBounds();
                // Only while the hero is in state 0 the box grows 768 units left and 512 right, so
                // contact triggers from further away.
                if (GameScreen.hero.state == 0) {
                    bounds[0] -= 768;
                    bounds[2] += 512;
                }
                if (bounds[0] <= posX && bounds[2] > posX
                        && bounds[1] <= ((Sprite) this).posY && bounds[3] > ((Sprite) this).posY) {
                    int i = posX >> 8;
                    int j = ((Sprite) this).posY >> 8;
                    // A hit of 1000 takes the hero down; at zero health they are thrown away from
                    // this sprite at 768 sideways and 4096 upward, with flag bit 0 set only when
                    // pushed right.
                    GameScreen.hero.takeDamage(1000);
                    GameScreen.hero.falling = true;
                    if (GameScreen.hero.health <= 0) {
                        GameScreen.hero.setSequence(27);
                        if (GameScreen.hero.posX < posX) {
                            GameScreen.hero.velocityX = -768;
                            GameScreen.hero.flags &= -2;
                        } else {
                            GameScreen.hero.velocityX = 768;
                            GameScreen.hero.flags |= 1;
                        }
                        GameScreen.hero.velocityY = -4096;
                    }
                    sheet = SpriteSheet.getSheet(17);
                    setSequence(0);
                    state = 11;
                }
                break;

            case 13: // '\r'
                if (GameScreen.hero.posX < posX + 8192
                        && GameScreen.hero.posX > posX - 8192
                        && ((Sprite) GameScreen.hero).posY < ((Sprite) this).posY + 8192
                        && ((Sprite) GameScreen.hero).posY > ((Sprite) this).posY - 8192) {
                    setSequence(1);
                    state = 24;
                }
                break;
        }
    }

    /**
     * The hero counts as on the lift within 6144 units right of posX and 2048 above or below;
     * vertical speed is then zeroed and flags3 bit 8 set.
     */
    private void updateDoor() {
        boolean onLift = false;
        if (posX <= GameScreen.hero.posX
                && posX + 6144 >= GameScreen.hero.posX
                && ((Sprite) this).posY - 2048 <= ((Sprite) GameScreen.hero).posY
                && ((Sprite) this).posY + 2048 >= ((Sprite) GameScreen.hero).posY) {
            GameScreen.hero.flags3 |= 8;
            GameScreen.hero.velocityY = 0;
            onLift = true;
            if ((GameScreen.hero.flags3 & 0x10) != 0) {
                GameScreen.hero.flags3 &= -17;
                // fall height in tiles decides the landing outcome
                int i = (((Sprite) GameScreen.hero).posY - GameScreen.hero.lastGroundY) >> 11;
                // A drop of 12 or more 2048-unit steps kills the hero, and 8 to 11 costs one
                // damage; both return before the lift phase runs.
                if (i > 11) {
                    GameScreen.hero.setSequence(27);
                    GameScreen.hero.state = 17;
                    GameScreen.playSound(10);
                    GameScreen.skipScript = true;
                    return;
                }
                if (i > 7) {
                    if (GameScreen.hero.takeDamage(1)) {
                        GameScreen.hero.setSequence(12);
                        GameScreen.hero.state = 11;
                    }
                    return;
                }
            }
        }
        // Phases cycle 0 wait at top, 1 descend, 2 rest at bottom, 3 wait, 4 ascend, 5 rest at
        // top. A wait ends only when a hero in state 0 stands in the inner span posX+1024 to
        // posX+5120, and a rest ends once the hero steps off.
        switch (readInt(3)) {
            default:
                break;

            case 0: // '\0'
                if (onLift && GameScreen.hero.state == 0 && (posX + 1024) <= GameScreen.hero.posX && posX + 5120 >= GameScreen.hero.posX) {
                    GameScreen.hero.state = 16;
                    writeInt(3, 1);
                }
                break;

            case 1: // '\001'
                // Bit 0x20 is set while moving and cleared in the rest phases.
                flags |= 0x20;
                ((Sprite) this).posY += 1024;
                // The lift moves 1024 units, 4 pixels, per update; reaching the bottom clamps it
                // there and sets the riding hero back to state 0.
                if (((Sprite) this).posY < readInt(1) << 8) {
                    break;
                }
                if (onLift) {
                    GameScreen.hero.state = 0;
                }
                ((Sprite) this).posY = readInt(1) << 8;
                writeInt(3, 2);
                break;

            case 2: // '\002'
                flags &= -33;
                if (!onLift) {
                    writeInt(3, 3);
                }
                break;

            case 3: // '\003'
                if (onLift && GameScreen.hero.state == 0 && (posX + 1024) <= GameScreen.hero.posX && posX + 5120 >= GameScreen.hero.posX) {
                    GameScreen.hero.state = 16;
                    writeInt(3, 4);
                }
                break;

            case 4: // '\004'
                flags |= 0x20;
                ((Sprite) this).posY -= 1024;
                if (((Sprite) this).posY >= readInt(0) << 8) {
                    break;
                }
                if (onLift) {
                    GameScreen.hero.state = 0;
                }
                ((Sprite) this).posY = readInt(0) << 8;
                writeInt(3, 5);
                break;

            case 5: // '\005'
                flags &= -33;
                if (!onLift) {
                    writeInt(3, 0);
                }
                break;
        }
        // Pinned after the move so the hero rides at the lift's new height.
        if (onLift) {
            ((Sprite) GameScreen.hero).posY = ((Sprite) this).posY;
        }
    }

    private void updateGuard() {
        // The cooldown counts down only while the first matching lift among the 64 sprite slots is
        // in a waiting or resting phase, so it pauses while that lift moves and never ends if no
        // lift matches.
        if (readByte(15) != 0) {
            int i = 0;
            for (int j = 0; j < 64; j++) {
                if (GameScreen.tileMap.sprites[j] != null
                        && GameScreen.tileMap.sprites[j].kind == 0x2000000
                        && ((Enemy2) GameScreen.tileMap.sprites[j]).readInt(2) == readInt(0)) {
                    switch (((Enemy2) GameScreen.tileMap.sprites[j]).readInt(3)) {
                        default:
                            break;

                        case 0: // '\0'
                        case 2: // '\002'
                        case 3: // '\003'
                        case 5: // '\005'
                            writeByte(15, (byte) (readByte(15) - 1));
                            break;
                    }
                    break;
                }
            }

        } else if (posX <= GameScreen.hero.posX
                && posX + 4352 >= GameScreen.hero.posX
                && ((Sprite) this).posY - 2048 <= ((Sprite) GameScreen.hero).posY
                && ((Sprite) this).posY + 2048 >= ((Sprite) GameScreen.hero).posY) {
            // Range here is 4352 units right and 2048 above or below; the prompt is made once and
            // kept while the hero stays.
            if (pendingEffect == null) {
                pendingEffect = new AnimatedSprite(22, null, 11, 96, (byte) 25, true);
            }
            // Any key in mask 0x1560 removes the prompt, plays the hero's sequence 26, sends slot
            // 0's id to onEvent and starts a cooldown of 25.
            if ((GameScreen.pressedKeys & 0x1560) != 0) {
                if (pendingEffect != null) {
                    GameScreen.tileMap.removeSprite(pendingEffect);
                    pendingEffect = null;
                }
                GameScreen.playSound(2);
                GameScreen.hero.setSequence(26);
                GameScreen.hero.state = 11;
                GameScreen.tileMap.onEvent(readInt(0));
                writeByte(15, (byte) 25);
            }
            return;
        }
        // Reached with the hero out of range or the cooldown running, so the prompt never lingers.
        if (pendingEffect != null) {
            GameScreen.tileMap.removeSprite(pendingEffect);
            pendingEffect = null;
        }
    }

    private void updateIdle() {
        // Slot 0 turns to 1 when the animation ends, so removal comes one update later.
        if (readInt(0) != 0) {
            GameScreen.tileMap.removeSprite(this);
        } else if (isAnimDone()) {
            writeInt(0, 1);
        }
    }
}
