/**
 * A patrolling enemy whose behaviour is a state machine: update() dispatches on state each tick,
 * onHit() forces the stun, hit-reaction and death states, and the patrol, charge and attack
 * routines move it between states. While patrolling it walks between two pixel limits with timed
 * pauses, watching for the hero in an unobstructed line of tiles. Seeing the hero leads to a
 * shooting attack that emits Tracer objects or a charge that sets Game.hero.counter. A single
 * companion Enemy2 held in projectile is replaced on each spawnProjectile call. Flag bit 0 means
 * facing left, and the hero's counter being zero or not decides between charging and attacking.
 */
class BossEnemy extends Enemy {
    /**
     * At most one companion object is held; spawnProjectile removes the previous one from the
     * world before creating the next.
     */
    Enemy2 projectile=null;

    BossEnemy(int kind, Sprite sprite, int x, int y, int minX, int maxX, long waitTime,
              boolean dormant) {
        super(kind, sprite, x, y, (byte)18);
        // snap to the tile grid, then lift by one pixel unit
        posY=(posY+(1<<11)&~((1<<12)-1))-(1<<8);
        // Slots 0 and 1 hold the patrol limits in pixels and slot 2 holds the pause length in
        // ticks; byte 15 is the patrol phase, starting at 1 (walk right).
        writeShort(0, (short)minX);
        writeShort(1, (short)maxX);
        writeShort(2, (short)waitTime);
        writeByte(15, (byte)1);
        attributes=12*(1<<22)+3;
        if (dormant) {
            setSequence(3);
            state=23;
        }
        // fireCooldown serves as hit points: onHit subtracts damage and kills only below zero, so
        // from 1 two unit hits are needed.
        fireCooldown=1;
    }

    /**
     * Returns true when the hero overlaps row y, is in front of the boss, and no solid tile lies
     * between them on that row.
     */
    boolean isPathClear(int y) {
        if (Game.hero.state==13||!isActive(false))
            return false;
        int[] bounds=Game.hero.getBounds();
        // Fails unless y lies between the hero's top and bottom bounds.
        if (bounds[1]>y||bounds[3]<y) {
            return false;
        }
        else {
            int span=0;
            int centerX=bounds[2]+bounds[0];
            centerX/=2;
            // With bit 0 set the boss faces left, so the hero must lie to its left; a negative
            // span means the hero is behind it.
            if ((flags&0x1)!=0) {
                span=posX-centerX;
            }
            else {
                span=centerX-posX;
            }
            if (span<0) {
                return false;            
            }
            // distance in tiles, rounded up
            span=(span>>8)+7;
            span>>=3;
            int step=0;
            // Scans from the boss's own column toward the hero, one column per tile of distance.
            if ((flags&0x1)==0) {
                for (step=0;step<span;step++) {        
                    int tile=Game.world.collisionAt((posX>>11)+step, y>>11);
                    if (PlayerMover.isSolidTile(tile)) {
                        return false;
                    }
                }
            }
            else {      
                for (step=0;step<span;step++) {        
                    int tile=Game.world.collisionAt((posX>>11)-step, y>>11);
                    if (PlayerMover.isSolidTile(tile)) {
                        return false;
                    }
                }
            }
            return true;
        }   
    }
    
    /**
     * Creates the companion 20 px above the boss's pixel position and sets its flag bit 5.
     */
    void spawnProjectile(int sequence) {
        if (projectile!=null) {
            Game.world.removeObject(projectile);
            projectile=null;
        }
        projectile=new Enemy2(4, 20, parent, posX>>8, (posY>>8)-20, (byte)25, true, 0, 0, 0);
        projectile.setSequence(sequence);
        projectile.flags|=(1<<5);
    }

    void update() {
        // State 25 is entered on death in onHit; bit 5 is cleared once the death animation ends.
        if (state==25&&isAnimDone()) {
            flags&=~(1<<5);
        }

        switch (state) {
            case 18:
                updateMovement();
                break;
            case 19:
                // Checks two rows, 18 px and 10 px above posY; byte 14 was reset to 0 when this
                // state was entered, so it counts ticks with a clear line.
                if (isPathClear(posY-(1<<12)-(1<<9))||isPathClear(posY-(1<<11)-(1<<9))) {
                    writeByte(14, (byte)(readByte(14)+1));
                }
        
                if (readByte(14)>=6) {
                    // The parity of the millisecond clock picks between firing and charging at
                    // random.
                    if ((System.currentTimeMillis()&1)==0) { // fire projectile
                        spawnProjectile(1);
                        Game.playSound(1);
                        if (posX>Game.hero.posX) {
                            flags|=(1<<0);
                        }
                        else {
                            flags&=~(1<<0);
                        }
                        flags&=~(1<<3);
                        state=20;
                        break;
                    }
                    else { // charge
                        state=22;
                        break;
                    }
                }
        
                // If six clear ticks never accrue before the animation ends, the boss gives up and
                // resumes patrolling.
                if (isAnimDone()) {
                    spawnProjectile(3);
                    Game.playSound(5);
                    state=18;
                }
                
            break;
            case 20: // attack
                updateAttack();
            break;
            case 21: // stunned
                flags|=(1<<5);
                if (getFrameValue()==0) {
                    spawnProjectile(5);
                }
                // The deadline in int slot 2 is in whole seconds, set by onHit to 30 seconds after
                // the stun.
                if (!isActive(false)&&((int)(System.currentTimeMillis()/1000)>=readInt(2))) {
                    flags&=~(1<<5);
                    state=18;
                }
            break;
            case 22: // charging
                setSequence(5);
                // Spawns the charge companion only on the first tick of sequence 5, since
                // setSequence runs every tick.
                if (frame==0&&frameTimer==0) {
                    spawnProjectile(4);
                }
                if (isAnimDone()) {
                    // stats[3] is counted only when the hero's counter was not already positive.
                    if (Game.hero.counter<=0) {
                        Game.stats[3]++;
                    }
                    Game.hero.counter=155;
                    Game.world.firstFrame=true;
                    state=18;
                    // Resumes patrolling by walking in the direction the boss now faces.
                    if ((flags&(1<<0))!=0) {
                        writeByte(15, (byte)3);
                    }
                    else {
                        writeByte(15, (byte)1);
                    }
                }
            break;
            case 23:
                if (Game.hero.counter==0) {
                    // Byte 13 counts dormant ticks, so a companion is spawned every sixth tick
                    // until the hero's counter becomes nonzero.
                    if (readByte(13)%6==0) {
                        spawnProjectile(0);
                    }
                    writeByte(13, (byte)(readByte(13)+1));
                }
                else {
                    state=18;
                }
            break;
            case 11: // hit
                if (!isAnimDone()) {
                    break;
                }
                flags&=~(1<<5);
                // Bit 4 of the millisecond clock picks an immediate counterattack toward the hero
                // at random.
                if ((System.currentTimeMillis()&(1<<4))!=0) {
                    if (posX>Game.hero.posX) {
                        flags|=(1<<0);
                    }
                    else {
                        flags&=~(1<<0);
                    }
                    state=20;
                    break;
                }
                if (Game.hero.counter==0) { // charge
                    state=22;
                    break;
                }

                // Reached only when the hero's counter is nonzero, so stats[3] is counted only
                // when it is negative.
                if (Game.hero.counter<=0) {
                    Game.stats[3]++;
                }
                Game.hero.counter=155;
                Game.world.firstFrame=true;
                if (posX>Game.hero.posX) {
                    flags|=(1<<0);
                }
                else {
                    flags&=~(1<<0);
                }
                state=20;
            break;
        }
    }
        
    /**
     * Phases in byte 15 cycle 0 pause at the left limit, 1 walk right, 2 pause at the right limit,
     * 3 walk left; byte 14 counts pause ticks.
     */
    void updateMovement() {
        switch (readByte(15)) {
            case 0:
                setSequence(3);
                writeByte(14, (byte)(readByte(14)+1));
                if (Game.hero.counter!=0) {
                    if (readByte(14)>=5) {
                        flags&=~(1<<0);
                        writeByte(15, (byte)1);
                    }
                }
                else {
                    // With a pause of 90 ticks the boss turns at tick 60 and leaves at tick 90;
                    // masking reads the byte as 0 to 255.
                    if ((readByte(14)&0xff)>=readShort(2)*2/3) { // flip
                        if ((flags&(1<<0))!=0) {
                            setSequence(9);
                        }
                        flags&=~(1<<0);
                    }
                    if ((readByte(14)&0xff)>=readShort(2)) { // walk
                        writeByte(15, (byte)1);
                    }
                }
            break;
            case 1:
                writeByte(14, (byte)0);
                setSequence(0);
                // Moves one pixel per tick and clamps to the right limit before pausing.
                posX+=1<<8;
                if (posX>=readShort(1)<<8) {
                    posX=readShort(1)<<8;
                    writeByte(15, (byte)2);
                }
            break;
            case 2:
                setSequence(3);
                writeByte(14, (byte)(readByte(14)+1));
                if (Game.hero.counter!=0) {
                    if (readByte(14)>=5) {
                        flags|=(1<<0);
                        writeByte(15, (byte)3);
                    }
                }
                else {
                    if ((readByte(14)&0xff)>=readShort(2)*2/3) { // flip
                        if ((flags&(1<<0))==0) {
                            setSequence(9);
                        }
                        flags|=(1<<0);
                    }
                    if ((readByte(14)&0xff)>=readShort(2)) { // walk
                        writeByte(15, (byte)3);
                    }
                }
            break;
            case 3:
                writeByte(14, (byte)0);
                setSequence(0);
                posX-=256;
                if (posX<=readShort(0)<<8) {
                    posX=readShort(0)<<8;
                    writeByte(15, (byte)0);
                }
            break;
        }   // switch
    
        // The hero is noticed only within 3 tile rows above or below and 10 tile columns either
        // side.
        if (Game.hero.posY>>11>(posY>>11)+3||Game.hero.posY>>11<(posY>>11)-3) {
            return;
        }
        if (Game.hero.posX>>11<(posX>>11)-10||Game.hero.posX>>11>(posX>>11)+10) {
            return;
        }
        if (!isPathClear(posY-(1<<12)-(1<<9))&&!isPathClear(posY-(1<<11)-(1<<9))) {
            return;
        }
        
        // A nonzero hero counter leads straight to the shooting attack; otherwise state 19 starts
        // counting clear ticks.
        if (Game.hero.counter!=0) { // attack
            spawnProjectile(1);
            if (posX>Game.hero.posX) {
                 flags|=(1<<0);
            }
            else {
                flags&=~(1<<0);
            }
            state=20;
        }
        else {
            writeByte(14, (byte)0);
            setSequence(4);
            spawnProjectile(2);
            Game.playSound(8);
            state=19;
        }
        
    }   // updateMovement
    
    void updateAttack() {
        // While the animation's frame value is not 255, a Tracer is emitted each tick 10 px in
        // front of the boss, 19 px up for sequence 1 or 14 px up for the low sequence 2.
        if (getFrameValue()!=255) {	
            if (!isSequence(2)) {
                new Tracer(this, posX+((flags&(1<<0))!=0?-(5*(1<<9)):(5*(1<<9))), posY-(1<<12)-(1<<9)-(1<<8), (flags&(1<<0))!=0, true, 0xAA0000);
            }
            else {
                new Tracer(this, posX+((flags&(1<<0))!=0?-(5*(1<<9)):(5*(1<<9))), posY-(1<<11)-(1<<10)-(1<<9), (flags&(1<<0))!=0, true, 0xAA0000);
            }
        }
        
        if (!isSequence(2)) {
            setSequence(1);
        }
        if (!isAnimDone()) {
            return;
        }
        
        // When both rows are blocked the facing is flipped to test the other side; if that is also
        // blocked it is flipped back.
        if (!isPathClear(posY-(1<<12)-(1<<9))&&!isPathClear(posY-(1<<11)-(1<<9))) {
            flags^=(1<<0);
            if (!isPathClear(posY-(1<<12)-(1<<9))&&!isPathClear(posY-(1<<11)-(1<<9))) {
                flags^=(1<<0);
                if (Game.hero.counter==0) { // charge
                    state=22;
                }
                else { // walk
                    writeByte(14, (byte)0);
                    // Returns to state 19 with byte 14 reset and sets the walk phase that matches
                    // the facing.
                    state=19;
                    setSequence(0);
                    if ((flags&(1<<0))!=0) {
                        writeByte(15, (byte)3);
                    }
                    else {
                        writeByte(15, (byte)1);
                    }
                }
                return;
            }
            else {
                // Keeping the flipped facing, the low shot is chosen when the hero's top is lower
                // than 20 px above posY.
                if (Game.hero.getBounds()[1]>posY-(1<<12)-(1<<10)) {
                    setSequence(2);
                }
                else {
                    setSequence(1);
                }
                return;
            }
        }

        if (Game.hero.getBounds()[1]>posY-(1<<12)-(1<<10)) {
            setSequence(2);
        }
        else {
            setSequence(1);
        }

    }
    
    void onHit(int damage) {
        // Negative damage stuns instead of harming, unless the boss is already stunned.
        if (damage<0&&state!=21) { // stun
            Game.playSound(4);
            setSequence(7);
            writeInt(2, (int)(System.currentTimeMillis()/1000)+30);
            state=21;
            return;
        }
        flags|=(1<<5);
        fireCooldown-=damage;
        if (fireCooldown<0) { // death
            Game.stats[1]++;
            setSequence(7);
            
            // Clears the top eight flag bits and drops the companion reference on death.
            flags&=0xffffff;

            state=25;
            projectile=null;
        }
        else {
            // Sequence 6 is the hit reaction when hit during the low shot or the charge, otherwise
            // sequence 8; state 11 then decides the response.
            if (isSequence(2)||isSequence(5)) {
                setSequence(6);
            }
            else {
                setSequence(8);
            }
            state=11;
        }
        
    }
}
