class Mine extends Actor {

	Mine(int col, GameObject next, int spawnX, int spawnY, byte flags) {
		super(col, next, spawnX, spawnY, flags);
		// Snaps to the start of an 8-pixel tile, then moves 3 pixels right.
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
		// Arms when the player is from 16 pixels left to 24 pixels right and within 32 pixels
		// vertically.
		if ((GameCanvas.level.x < x + 6 * 1024) && (GameCanvas.level.x > x - 4096) && (GameCanvas.level.y < y + 8192)
				&& (GameCanvas.level.y > y - 8192)) {
			setAnim(0);
			kind = 32;
		}
	}

	private final void triggerHit() {
		if (isActive()) {
			frameIndex = 2;
		}

		int[] bounds = GameCanvas.level.getBounds();
		if (GameCanvas.level.kind == 0) {
			// Kind 0 widens the player's box by 3 pixels left and 2 right.
			bounds[0] -= 768;
			bounds[2] += 512;
		}

		if ((bounds[0] <= x) && (bounds[2] > x) && (bounds[1] <= y) && (bounds[3] > y)) {
			int pixelX = x >> 8;
			int pixelY = y >> 8;

			if (GameCanvas.instance.savedDifficulty == 0) {
				GameCanvas.level.loadLevelImage(2);
			} else {
				GameCanvas.level.loadLevelImage(1000);
			}

			// When startY is not positive, pushes the player away from the mine, toward the side
			// they are on.
			if (GameCanvas.level.startY <= 0) {
				GameCanvas.level.onEvent(37);
				if (GameCanvas.level.x < x) {
					GameCanvas.level.phase = -(768);
					GameCanvas.level.flags &= 0xfffffffe;
				} else {
					GameCanvas.level.phase = 768;
					GameCanvas.level.flags |= 0x1;
				}
				GameCanvas.level.pendingStage = -(2048);
			}

			new Effect(3, GameCanvas.instance.mission, pixelX, pixelY, false).setAnim(1);
			GameCanvas.instance.mission.removeSprite(this);
		}
	}
}
