/**
 * A Checkpoint is an invisible box, given in pixels and stored in 8.8 fixed point, that saves a
 * restart state when the player's bounds first overlap it. It saves the start position, the facing
 * bit, the six counters and the three objective flags. It also writes the positions of patrollers
 * and guards into the mission tables that Patroller and Guard read back when built. Its next must
 * be the scene, because it is cast to both TileMap and LevelScene.
 */
class Checkpoint extends Entity {
	Actor player;
	int maxX;
	int maxY;
	int targetX;
	int targetY;
	boolean triggered=false;
    Checkpoint(Entity next, Actor player,int x, int y,int maxX,int maxY, int targetX,int targetY) {
		this.next=next;
		this.player=player;
        this.x=x<<8;
        this.y=y<<8;
		this.maxX=maxX<<8;
        this.maxY=maxY<<8;
		this.targetX=targetX;
		this.targetY=targetY;
        this.kind=31;
        ((TileMap)this.next).addSprite(this,false);
    }
    final void update() {
		int[] rect=new int[4];
		int[] playerRect=player.getBounds();
		rect[0]=playerRect[0]>x?playerRect[0]:x;
		rect[1]=playerRect[1]>y?playerRect[1]:y;
		rect[2]=playerRect[2]<maxX?playerRect[2]:maxX;
		rect[3]=playerRect[3]<maxY?playerRect[3]:maxY;
		// Overlap is found by clipping the player's box to the checkpoint's; triggered makes it
		// fire once per entry and is cleared once the player leaves.
		if (rect[0]<=rect[2]&&rect[1]<=rect[3]) {
			if (triggered) return;
			triggered=true;
			((LevelScene)next).startX=targetX<<8;
			((LevelScene)next).startY=targetY<<8;
			((LevelScene)next).savedFlags=GameCanvas.player.flags&0x01;
			for (int k=0;k<6;k++) {
				((LevelScene)next).savedCounters[k]=LevelScene.counters[k];
			}
			for (int k=0;k<3;k++) {
				GameCanvas.instance.mission.savedTriggers[k]=GameCanvas.instance.objectivesDone[k];
			}
			int j=0;
			int k=0;
			// Sprites in state 1<<25 store their getInt(2) id and pixel y into slots, and those in
			// state 0x01000001 store getInt(0) and getInt(3) into triggerTable, two shorts each.
			for (int i=0;i<64;i++) {
				if (GameCanvas.instance.mission.sprites[i]==null) continue;
				if (GameCanvas.instance.mission.sprites[i].state==(1<<0x19)) {
					Actor a=(Actor)GameCanvas.instance.mission.sprites[i];
					GameCanvas.instance.mission.slots[j*2+0x0]=(short)a.getInt(0x2);
					GameCanvas.instance.mission.slots[j*2+0x1]=(short)(a.y>>8);
					j++;

				} else if (GameCanvas.instance.mission.sprites[i].state==0x01000001) {
					Actor a=(Actor)GameCanvas.instance.mission.sprites[i];
					GameCanvas.instance.mission.triggerTable[k*2+0x0]=(short)a.getInt(0x0);
					GameCanvas.instance.mission.triggerTable[k*2+0x1]=(short)a.getInt(0x3);
					k++;
				}
			}
		} else {
			triggered=false;
		}
    }
}
