/*
 * Moves up and down between the pixel limits in shorts 0 and 1, pausing short 2 ticks at each end,
 * and casts a horizontal beam whose screen ends updateBeam stores in shorts 3 and 4. Byte 14
 * counts the ticks the player spends in the beam. Passing the threshold switches to firing (kind
 * 35), which shoots twice over five ticks and then patrols again. paint draws the beam green,
 * orange or red by alert level.
 */
import javax.microedition.lcdui.Graphics;

/** A patrolling turret that scans a beam and fires bullets when the player stays in it. */
class Turret extends Actor {

	Turret(int col, GameObject next, int x, int y, int top, int bottom, int pause, boolean facingLeft) {
		super(col, next, x, y, (byte) 31);
		setShort(0, (short) top);
		setShort(1, (short) bottom);
		setShort(2, (short) pause);
		if (facingLeft) {
			flags |= 0x1;
		}
	}

	@Override
	final void update() {
		switch (kind) {
		case 31:
			patrol();
			break;

		case 35:
			fire();
			break;
		}
	}

	/**
	 * Columns are within the 128-pixel view (x>>8 & 0x7f). A right-facing turret at column 20
	 * starts with left 28 and right 32, and right then grows 8 pixels per clear tile and ends 4
	 * pixels further out. A player on the beam row cuts the beam near their centre.
	 */
	private final void updateBeam() {
		int right;
		int left;
		if ((flags & 0x1) != 0) {
			right = x >> 8 & 0x7f;
			left = (right + 7) / 8 * 8 - 8;
			// Walks 8-pixel tiles from the turret until a beam-stopping tile or the screen edge
			// stops the beam.
			int k = (x & 0xffff8000) + (right << 8) - 2048;
			while ((left > 0) && (!GameCanvas.stopsBeam(GameCanvas.instance.mission.tileAt(k >> 11, y >> 11)))) {
				k -= 2048;
				left -= 8;
			}
		} else {
			left = (x >> 8 & 0x7f) + 8;
			right = (left + 8) / 8 * 8;
			int k = (x & 0xffff8000) + (left << 8) + 2048;
			while ((right < 128) && (!GameCanvas.stopsBeam(GameCanvas.instance.mission.tileAt(k >> 11, y >> 11)))) {
				k += 2048;
				right += 8;
			}
			right += 4;

			if ((GameCanvas.instance.scrollOffset == 4) && (y >> 11 < 10)) {
				right -= 8;
			}
		}
		int[] playerBounds = GameCanvas.player.getBounds();
		if ((playerBounds[1] <= y) && (playerBounds[3] > y)) {
			// Adds the parent's x so the player's bounds compare in the same frame as the beam
			// ends.
			playerBounds[0] += next.x;
			playerBounds[2] += next.x;
			if ((playerBounds[0] >> 8 >= left) && (playerBounds[2] >> 8 < right)) {
				if ((flags & 0x1) != 0) {
					left = ((playerBounds[0] + playerBounds[2]) / 2 >> 8) + 2;
				} else {
					right = ((playerBounds[0] + playerBounds[2]) / 2 >> 8) - 4;
				}
			}
		}
		setShort(3, (short) left);
		setShort(4, (short) right);
	}

	private final void patrol() {
		// When the player's triggerTable is false, the player is never counted as in the beam.
		boolean inBeam = GameCanvas.player.triggerTable;
		int[] playerBounds = GameCanvas.player.getBounds();
		updateBeam();
		if (inBeam) {
			inBeam = false;
			if (y >= playerBounds[1]) {
				if (y < playerBounds[3]) {
					if (getShort(3) < (playerBounds[2] + next.x >> 8)) {
						if (getShort(4) > (playerBounds[0] + next.x >> 8)) {
							inBeam = true;
						}
					}
				}
			}
		}
		// Counts twice as fast while lockTimer runs, and drops to 0 on any tick outside the beam.
		if (inBeam) {
			setByte(14, (byte) (getByte(14) + 1));
			if (GameCanvas.player.lockTimer != 0) {
				setByte(14, (byte) (getByte(14) + 1));
			}
		} else {
			setByte(14, (byte) 0);
		}
		// The threshold is 4 on difficulty 0, else 2; with lockTimer running, 4 is reached in two
		// ticks.
		if ((getByte(14) >= (GameCanvas.instance.savedDifficulty == 0 ? 4 : 2)) && (inBeam)) {
			kind = 35;
			GameCanvas.player.lockTimer = 155;
			LevelScene.counters[3]++;
		}
		// Movement freezes while the player is in the beam.
		if (getByte(14) >= 1) {
			return;
		}
		// Byte 15 cycles: 0 moves down 2 pixels a tick to the bottom, 1 pauses, 2 moves up to the
		// top, 3 pauses; byte 12 counts the pause.
		switch (getByte(15)) {
		case 0:
			y += 512;
			if (y < (getShort(1) << 8)) {
				break;
			}
			y = getShort(1) << 8;
			setByte(15, (byte) 1);
			break;

		case 1:
			setByte(12, (byte) (getByte(12) + 1));
			if (getByte(12) >= getShort(2)) {
				setByte(12, (byte) 0);
				setByte(15, (byte) 2);
			}
			break;

		case 2:
			y -= 512;
			if (y >= (getShort(0) << 8)) {
				break;
			}
			y = getShort(0) << 8;
			setByte(15, (byte) 3);
			break;

		case 3:
			setByte(12, (byte) (getByte(12) + 1));
			if (getByte(12) >= getShort(2)) {
				setByte(12, (byte) 0);
				setByte(15, (byte) 0);
			}
			break;
		}
	}

	/**
	 * Byte 13 is odd on ticks 1 and 3, so each burst spawns two bullets 10 pixels ahead before it
	 * ends after five ticks.
	 */
	private final void fire() {
		if ((getByte(13) & 0x1) != 0) {
			if ((flags & 0x1) != 0) {
				new Bullet(this, x - 512 * 5, y, true, true);
			} else {
				new Bullet(this, x + 512 * 5, y, false, true);
			}
		}
		setByte(13, (byte) (getByte(13) + 1));
		if (getByte(13) >= 5) {
			setByte(13, (byte) 0);
			kind = 31;
		}
	}

	@Override
	final void paint(Graphics g) {
		super.paint(g);
		if (kind == 35) {
			return;
		}
		int right = getShort(4);
		int left = getShort(3);

		int j = y >> 8 & 0x7f;
		g.setColor(65280);
		// The beam is orange while the counter is running or lockTimer is set, and turns red only
		// once the counter exceeds the threshold.
		if ((getByte(14) > 0) || (GameCanvas.player.lockTimer != 0)) {
			g.setColor(16744448);
		}
		if (getByte(14) > (GameCanvas.instance.savedDifficulty == 0 ? 4 : 2)) {
			g.setColor(16711680);
		}
		g.setClip(0, j + GameCanvas.screenOffsetY, 128, 1);
		if ((flags & 0x1) != 0) {
			g.drawLine(left, j + GameCanvas.screenOffsetY, right - 9, j + GameCanvas.screenOffsetY);
		} else {
			g.drawLine(left, j + GameCanvas.screenOffsetY, right, j + GameCanvas.screenOffsetY);
		}
	}
}
