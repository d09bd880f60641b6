/**
 * A Guard is a Watcher in state 0x01000001 (16777217) that blocks the player. It keeps its trigger
 * id in int 0 and restores int 3 from triggerTable. Each update records in int 1 whether the
 * player is to its right and shows frame 0 while int 3 is 0. Unless it is disabled, it pushes a
 * vertically overlapping player out of its box. reset only clears flags.
 */
class Guard extends Watcher {
    Guard (int col, Entity next, int x, int y, int trigId) {
        super(col,next,x,y,(byte)((1<<0x0|1<<0x1|1<<0x2|1<<0x3|1<<0x4)));
        setInt(0,trigId);
        state=16777217;
        for (int k=0;k<6;k++) {
			// Among the six saved pairs, a later match overwrites an earlier one.
			if (GameCanvas.instance.mission.triggerTable[k*2]==trigId) {
				setInt(3,GameCanvas.instance.mission.triggerTable[k*2+1]);
			}
		}
    }
	final void update() {
		if (getInt(2)==0) {
			if (GameCanvas.player.x>x) setInt(1,1);
			else setInt(1,0);
			setInt(2,1);
		}
		if (getInt(3)==0) {
			frameIndex=0;
		}
		if (!isDisabled()) {
			int[] enemyBounds=getBounds();
			int[] playerBounds=GameCanvas.player.getBounds();
			// push the player out of the guard's body
			if (enemyBounds[1]<=playerBounds[3]&&enemyBounds[3]>=playerBounds[1]) {
				// With the player to the right, a guard box ending at 1000 and a player box
				// starting at 900 moves the player 100 units right.
				if (getInt(1)!=0) {
					if (enemyBounds[2]>playerBounds[0]) GameCanvas.player.x+=enemyBounds[2]-playerBounds[0];
				} else if (enemyBounds[0]<playerBounds[2]) {
					GameCanvas.player.x+=enemyBounds[0]-playerBounds[2];
				}
			}
		}
		if (GameCanvas.player.x>x) setInt(1,1);
		else setInt(1,0);
	}
	final void reset(int triggered) {
		flags=0;
	}
}
