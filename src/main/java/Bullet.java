/*
 * A Bullet is a short yellow shot line kept in the mission's sprite list, and update dispatches on
 * its kind: 31 while flying, 32 once it has hit something. Coordinates are fixed point with 8
 * fractional bits, so >>8 gives pixels, >>11 gives 8-pixel tiles and 2048 is one tile. advance
 * probes ahead of the muzzle and tests the player, the visible watchers and solid tiles, then
 * calls hitTargets. On the next frame spawnEffect swaps the bullet for an Effect and drops it from
 * the list.
 */
import javax.microedition.lcdui.Graphics;

class Bullet extends Entity {
    int range;
    boolean facingRight;
    boolean blockable;
	/**
	 * Shared by all bullets: while it is set, each new bullet plays track 6.
	 */
	static boolean firstShot=true;
    Actor owner;
    Bullet(Actor owner, int x, int y, boolean facingRight, boolean blockable) {
        this.owner=owner;
        this.x=x;
        this.y=y;
        this.facingRight=facingRight;
        this.blockable=blockable;
        // Length of the drawn line in pixels; advance shrinks and grows it and cuts it on impact.
        range=24;
        kind=31;
        // Chaining to the mission makes paint and advance add the mission's offsets, and those of
        // its successors, to the bullet's own coordinates.
        this.next=GameCanvas.instance.mission;
        GameCanvas.instance.mission.addSprite(this,true);
		if (firstShot) {
			GameCanvas.playTrack(6);
		}
    }
    final void update() {
        switch (kind) {
        case 31: advance(); break;
        case 32: spawnEffect(); break;
        default:
        }   
    }
    final void paint(Graphics g) {
        // The screen position is the sum of pixel coordinates over this entity and every entity
        // down its next chain.
        int x=this.x>>8;
        int y=this.y>>8;
        for (Entity i=this.next;i!=null;i=i.next) {
            x+=i.x>>8;
            y+=i.y>>8;
        }
        // Drawing is clipped to the 128 by 160 screen, and both ends are clamped to columns 0 to
        // 127; the line runs from x to the right or to the left depending on facing.
        g.setClip(0,0,128,160);
        g.setColor(255,255,0);
        if (facingRight) {
			int x1=x+range;
			if (x1>127) x1=127;
			if (x<0) x=0;
            g.drawLine(x,y+GameCanvas.screenOffsetY,x1,y+GameCanvas.screenOffsetY);
        } else {
			int x1=x-range;
			if (x>127) x=127;
			if (x1<0) x1=0;
            g.drawLine(x1,y+GameCanvas.screenOffsetY,x,y+GameCanvas.screenOffsetY);
        }
    }
    private final void hitTargets(Actor exception) {
        boolean cloud=false;
        // Only the five visible-sprite slots are scanned, and a target must be of kind 17 or 22
        // and be neither the shooter nor the excluded actor.
        for (int i=0;i<5;i++) {
            if (GameCanvas.instance.mission.visibleSprites[i]==null) continue;
            if (GameCanvas.instance.mission.visibleSprites[i]==owner) continue;
            if (GameCanvas.instance.mission.visibleSprites[i]==exception) continue;
            if (!(GameCanvas.instance.mission.visibleSprites[i].kind==17||GameCanvas.instance.mission.visibleSprites[i].kind==22)) continue;
            // An Effect 28 pixels above the target is spawned when the target is of kind 22, or
            // otherwise when player energy is below 116; the target then becomes kind 17.
            if ((GameCanvas.player.energy<20+96)||GameCanvas.instance.mission.visibleSprites[i].kind==22)
            new Effect(10,next,GameCanvas.instance.mission.visibleSprites[i].x>>8,(GameCanvas.instance.mission.visibleSprites[i].y>>8)-28-0,false).setAnim(1);
            GameCanvas.instance.mission.visibleSprites[i].kind=17;
            cloud=true;
        }
        // Any matched target resets player energy to 155.
        if (cloud) GameCanvas.player.energy=155;
    }
    private final void advance() {
        int x=this.x>>8;
        int y=this.y>>8;
        for (Entity i=this.next;i!=null;i=i.next) {
            x+=i.x>>8;
            y+=i.y>>8;
        }
        int x2=x+(this.facingRight?this.range:-this.range);
        int x3=GameCanvas.player.x>>15;
        int y3=GameCanvas.player.y>>15;
        // Nothing is tested unless the player and the bullet share the same 128-pixel block (>>15)
        // on both axes; otherwise the shot reports to hitTargets and is removed at once.
        if ((x3==this.x>>15)&&(y3==this.y>>15)) {
            if (this.facingRight) {
                // The probe starts one tile ahead and range loses 2; each step back below adds the
                // 2 again.
                this.x+=2048;
            } else {
                this.x-=2048;
            }
            this.range-=2;
            int[] bounds1=GameCanvas.player.getBounds();
            // The player's box is widened to at least one tile, growing 1 pixel to the left and
            // then to the right in turn, so a narrow pose still catches the probe.
            while (bounds1[2]-bounds1[0]<2048) {
                bounds1[0]-=256;
                if (bounds1[2]-bounds1[0]<2048) {
                    bounds1[2]+=256;
                }
            }
            // walk the shot back tile by tile until something is hit
            for (int j=0;j<5;j++) {
                if (this.blockable&&(bounds1[0]<=this.x)&&(bounds1[2]>this.x)&&(bounds1[1]<=this.y)&&(bounds1[3]>this.y)) {
                    this.kind=32;
                    GameCanvas.player.takeDamage(1);
                    this.hitTargets(GameCanvas.player);
                    // The cut depends on the step at which the hit came: from 24, a hit at j=0
                    // gives 22-32, clamped to 0, while j=3 gives 28-8=20.
                    this.range-=(4-j)*8;
                    if (this.range<8) this.range=0;
                    return;
                } else {
                    for (int k=0;k<5;k++) {
                        if (GameCanvas.instance.mission.visibleSprites[k]==null) continue;
                        Watcher a=GameCanvas.instance.mission.visibleSprites[k];
                        if (a.lineOfSight<0) continue;
                        if ((a.state==0x01000001)&&a.isDisabled()) continue;
                        // A blockable shot only hits watchers whose bit 0 matches its direction:
                        // clear when it flies right, set when it flies left.
                        if (this.blockable&&!((!this.facingRight||((a.flags&0x01)==0x00))&&(this.facingRight||((a.flags&0x01)!=0x00)))) continue;
                        int[] ebounds=a.getBounds();
                        if (ebounds[0]<=this.x) {
                            if ((ebounds[2]>this.x)&&(ebounds[1]<=this.y)&&(ebounds[3]>this.y)) {
                                // The hit watcher's bit 0 is set when the shot flies left and
                                // cleared when it flies right.
                                if (!this.facingRight) a.flags|=0x01; else a.flags&=~0x01;
                                a.reset(1);
                                if ((a.state==0x03000003)&&(a.lineOfSight<0)&&this.blockable) LevelScene.counters[1]--;
                                this.hitTargets(a);
                                this.kind=32;
                                this.range-=(4-j)*8;
                                if (this.range<8) this.range=0;
                                return;
                            }
                        }
                    }
                }
                // A solid tile stops the shot at a tile edge: for a right-moving shot 1792 is
                // added before rounding down, so x=2400 becomes 4192 and then 4096, while x=2100
                // stays at 2048.
                if (GameCanvas.isBlocking(GameCanvas.instance.mission.tileAt(this.x>>11,this.y>>11))) {
					if (this.facingRight) {
						this.x+=1792;
					}
					this.x&=~2047;
                    this.kind=32;
                    this.hitTargets(null);
                    this.range-=(4-j)*8;
                    if (this.range<8) this.range=0;
                    return;
                }
                if (this.facingRight) {
                    this.x-=2048;
                } else {
                    this.x+=2048;
                }
                this.range+=2;
            }
        } else {
            this.hitTargets(null);
            GameCanvas.instance.mission.removeSprite(this);
        }
    }
    private final void spawnEffect() {
        // Position and facing are read before removeSprite so that the Effect lands on the
        // bullet's pixel coordinates.
        int x=this.x;
        int y=this.y;
        int willDraw = this.facingRight ? 1 : 0;
        GameCanvas.instance.mission.removeSprite(this);
        new Effect(8,GameCanvas.instance.mission,x>>8,y>>8, willDraw!=0);
    }
}
