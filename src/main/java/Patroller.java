/**
 * A Patroller is a platform that moves between the y rows in int 0 (top) and int 1 (bottom) and
 * carries the player. int 3 runs a cycle: wait at the top (0), sink 4 pixels a frame (1), rest
 * until the player steps off (2), wait at the bottom (3), rise (4), rest (5). Its y is restored
 * from the slots a checkpoint saved under its id in int 2.
 */
class Patroller extends Actor {
	Patroller(int col,Entity next,int x,int y,int max,int min,int trigId) {
		super(col,next,x,y,(byte)((1<<0x0|1<<0x1|1<<0x2|1<<0x3|1<<0x4)));
		setInt(0,max);
		setInt(1,min);
		setInt(2,trigId);
		for (int k=0;k<6;k++) {
			if (GameCanvas.instance.mission.slots[k*2]==trigId) {
				this.y=GameCanvas.instance.mission.slots[k*2+1]<<8;
			}
		}
		// A platform restored to the bottom row starts in the bottom waiting state.
		if (this.y>>8==min) {
			setInt(3,3);
		}
		state=(1<<0x19);
		setAnim(1);
	}
	final void update() {
		boolean seen=false;
		// The player counts as on it when within 24 pixels right of x and 8 pixels above or below
		// y.
		if (x<=GameCanvas.player.x&&(x+6*1024)>=GameCanvas.player.x&&y-4*512<=GameCanvas.player.y&&y+4*512>=GameCanvas.player.y) {
			GameCanvas.player.flags2|=0x08;
			GameCanvas.player.alertTimer=0;
			seen=true;
			if ((GameCanvas.player.flags2&0x10)!=0) {
				GameCanvas.player.flags2&=~0x10;
				// Landing ends a fall measured in tiles: more than 11 sets kind 16 with anim 25, 8
				// to 11 costs one point of damage, and fewer does nothing.
				int fallDistance=(GameCanvas.player.y-GameCanvas.player.fallStartY)>>11;
				if (fallDistance>11) {
					GameCanvas.player.setAnim(25);
					GameCanvas.player.kind=0x10;
					return;
				} else if (fallDistance>7) {
					if (GameCanvas.player.takeDamage(1)) {
						GameCanvas.player.setAnim(14);
						GameCanvas.player.kind=10;
					}
					return;
				}
			}
		}
		switch (getInt(3)) {
		case 0:
			if (seen){ 
				// A move starts only when a player of kind 0 stands 12 to 20 pixels right of x,
				// and kind 15 holds the player during the ride.
				if (GameCanvas.player.kind==0&&x+3*1024<=GameCanvas.player.x&&x+3*1024+2048>=GameCanvas.player.x) {
					GameCanvas.player.kind=0x0f;
					setInt(3,1);
				}
			}
			break;
		case 1:					//fall down
			flags|=0x20;
			y+=256*4;
			if (y<getInt(1)<<8) break;
			if (seen&&GameCanvas.player.kind!=0x10) GameCanvas.player.kind=0;
			y=getInt(1)<<8;
			setInt(3,2);
			break;
		case 2:
			flags&=~0x20;	//stop fall
			if (!seen) setInt(3,3);
			break;
		case 3:
			if (seen){ 
				if (GameCanvas.player.kind==0&&x+3*1024<=GameCanvas.player.x&&x+3*1024+2048>=GameCanvas.player.x) {
					GameCanvas.player.kind=0x0f;
					setInt(3,4);
				}
			}
			break;
		case 4:					//climb up
			flags|=0x20;
			y-=256*4;
			if (y>=getInt(0)<<8) break;
			if (seen&&GameCanvas.player.kind!=0x10) GameCanvas.player.kind=0;
			y=getInt(0)<<8;
			setInt(3,5);
			break;
		case 5:
			flags&=~0x20;	//stop climb
			if (!seen) setInt(3,0);
			break;
		default:
		}
		if (seen) GameCanvas.player.y=y;
	}
}
