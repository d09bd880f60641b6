/**
 * Sits on a tile-snapped x plus 3 pixels and arms (kind 32) when the player comes within 24 pixels
 * to its right, 16 to its left or 32 vertically. While armed it damages the player whose bounds
 * contain its point (the bounds widen when the player's kind is 0), knocks the player away from it
 * when startY is at most 0, spawns an explosion and removes itself.
 */
class Mine extends Actor {

	Mine(int col, GameObject next, int spawnX, int spawnY, byte flags) {
		super(col, next, spawnX, spawnY, flags);
		x &= 0xfffff800;
		x += 768;
		setAnim(1);
	}

	@Override
	final void update() {
		switch (kind) {
		case 31:
			checkProximity();
			break;

		case 32:
			triggerHit();
			break;
		}
	}

	private final void checkProximity() {
		if ((GameCanvas.player.x < x + 6 * 1024) && (GameCanvas.player.x > x - 4096) && (GameCanvas.player.y < y + 8192)
				&& (GameCanvas.player.y > y - 8192)) {
			setAnim(0);
			kind = 32;
		}
	}

	private final void triggerHit() {
		if (isActive()) {
			frameIndex = 2;
		}

		int[] bounds = GameCanvas.player.getBounds();
		if (GameCanvas.player.kind == 0) {
			bounds[0] -= 768;
			bounds[2] += 512;
		}

		if ((bounds[0] <= x) && (bounds[2] > x) && (bounds[1] <= y) && (bounds[3] > y)) {
			int pixelX = x >> 8;
			int pixelY = y >> 8;

			if (GameCanvas.instance.savedDifficulty == 0) {
				GameCanvas.player.takeDamage(2);
			} else {
				GameCanvas.player.takeDamage(1000);
			}

			if (GameCanvas.player.startY <= 0) {
				GameCanvas.player.onEvent(37);
				if (GameCanvas.player.x < x) {
					GameCanvas.player.phase = -(768);
					GameCanvas.player.flags &= 0xfffffffe;
				} else {
					GameCanvas.player.phase = 768;
					GameCanvas.player.flags |= 0x1;
				}
				GameCanvas.player.pendingStage = -(2048);
			}

			new Effect(3, GameCanvas.instance.mission, pixelX, pixelY, false).setAnim(1);
			GameCanvas.instance.mission.removeSprite(this);
		}
	}
}
