/*
 * Watcher is the base for actors that look for the player. canSee tests whether the player's box
 * spans row y and lies in front of the watcher, where bit 0 of flags means facing left, then
 * applies a range set by difficulty and tile occlusion. reset is an empty hook that Guard
 * overrides.
 */
import javax.microedition.lcdui.Graphics;

class Watcher extends Actor {
	int lineOfSight;
    Watcher (int col, Entity next, int x, int y, byte flags) {
        super(col,next,x,y,flags);
        state=1;
    }
    void paint(Graphics g) {
        super.paint(g);
    }
    void reset(int triggered) {}
    boolean canSee(int y) {
		if (GameCanvas.player.kind==12) return false;
        int[] playerBounds=GameCanvas.player.getBounds();
        if (playerBounds[1]>y||playerBounds[3]<y) return false;
		int dist;
		if ((flags&0x01)!=0) {
			dist=x-playerBounds[2];
		} else {
			dist=playerBounds[0]-x;
		}
		if (dist<0) return false;
		// Within 4 pixels a moving player is seen at any difficulty.
		if (dist<1024&&GameCanvas.player.moved) return true;
		// Cases fall through, so difficulty 1 limits sight to 6400 units (25 pixels), 2 to 50
		// pixels and 3 to 75; difficulty 0 sees only through the near check, and other values have
		// no limit.
		switch (GameCanvas.player.difficulty) {      
		case 0: return false;
		case 1: if (dist>512*12.5) return false;
		case 2: if (dist>512*25) return false;
		case 3: if (dist>512*37.5) return false;
		default:
		}
		// any solid tile between watcher and player blocks the view
		int tiles=(dist>>8)+7>>3;
		if ((flags&0x01)==0) for (int k=0;k<tiles;k++) {
			if (Player2.isSolidTile(GameCanvas.instance.mission.tileAt((x>>11)+k,y>>11))) return false;
		} else {
			for (int k=0;k<tiles;k++) {
				if (Player2.isSolidTile(GameCanvas.instance.mission.tileAt((x>>11)-k,y>>11))) return false;
			}
		}
		return true;
    }
}
