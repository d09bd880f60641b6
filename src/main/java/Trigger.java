/**
 * Rectangular trigger area in 8.8 fixed point, added to the parent TileMap. Each update call tests
 * it against a watched sprite's bounds. In normal mode an overlap sets the subtitle and sends code
 * to the world's onEvent, removing the trigger first when cleanup is set and code isn't 800. In
 * special mode it fires once per entry, storing values into the parent map and copying stats and
 * selected object positions.
 */
class Trigger extends Sprite {
	
	Trigger(Sprite parent, AnimatedSprite sprite, int x_from, int y_from, int x_to, int y_to, int code, boolean cleanup, String subtitle) {
		this.parent = parent;
		this.sprite = sprite;
		
		this.posX = x_from<<8;
		this.posY = y_from<<8;
		this.x_to = x_to<<8;
		this.y_to = y_to<<8;

		this.code = code;
		this.cleanup = cleanup;
		this.subtitle = subtitle;
		
		this.state = 26;
		
		((TileMap)this.parent).addObject(this, false);
	}
	
	Trigger(Sprite parent, AnimatedSprite sprite, int x_from, int y_from, int x_to, int y_to, int lastMoveX, int lastTileX) {
		special_mode = true;
		
		this.parent = parent;
		this.sprite = sprite;
		
		this.posX = x_from<<8;
		this.posY = y_from<<8;
		this.x_to = x_to<<8;
		this.y_to = y_to<<8;
		
		this.lastTileX = lastTileX;
		this.lastMoveX = lastMoveX;
		
		this.state = 26;
		
		((TileMap)this.parent).addObject(this, false);
	}
	
	void update() {
		int[] bounds = new int[4];
		int[] me_in = sprite.getBounds();
		
		// This is the intersection of the sprite bounds and the trigger rectangle; it is non-empty
		// only when the two overlap.
		bounds[0] = (me_in[0] > posX)? me_in[0] : posX;
		bounds[1] = (me_in[1] > posY)? me_in[1] : posY;
		bounds[2] = (me_in[2] < x_to)? me_in[2] : x_to;
		bounds[3] = (me_in[3] < y_to)? me_in[3] : y_to;
		
		if ((bounds[0] <= bounds[2]) && (bounds[1] <= bounds[3])) {
			if (!special_mode) {
				if ((code == 500) && (GameScreen.hero.health <= 0)) {
					return;  // hero is dead
				}
				
				if (code != 800) {
					if (cleanup)
						GameScreen.world.removeObject(this);
				}
				
				GameScreen.subtitle = subtitle;
				GameScreen.world.onEvent(code);
			} else {
				// active stays set until the sprite leaves the area, so each entry fires only
				// once.
				if (active) return;
				active = true;
				
				((TileMap)parent).lastMoveX = lastMoveX<<8;
				((TileMap)parent).lastTileX = lastTileX<<8;
				((TileMap)parent).frameCounter = sprite.flags;
				((TileMap)parent).lastTileY = GameScreen.difficulty;
				
				for (int i=0; i<6; ++i)
					GameScreen.missionTimes[i] = GameScreen.stats[i];
				
				int num_cps = 0;
				int cell = 0;
				// Scans all 64 object slots; each object with the matching counter adds its data
				// int slot 2 and its pixel Y as a pair to cellTable.
				for (int i=0; i<64; ++i) {
					if (GameScreen.world.objects[i] != null) {
						if ((GameScreen.world.objects[i]).counter == 33554432) {
							AnimatedSprite cp = (AnimatedSprite)GameScreen.world.objects[i];
							GameScreen.world.cellTable[(num_cps*2) + 0] = (short) cp.readInt(2);
							GameScreen.world.cellTable[(num_cps*2) + 1] = (short) (cp.posY>>8);
							++num_cps;
						}
					}
				}
			}
		} else {
			active = false;
		}
	}
	
	AnimatedSprite sprite;
	int x_to, y_to;
	int code;
	boolean cleanup;
	String subtitle;
	int lastMoveX, lastTileX;
	boolean active = false;
	boolean special_mode = false;
}
