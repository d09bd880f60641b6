/*
 * Runs a sentry that turns between facing left (flag bit 0 set) and facing right, and checks a
 * sight row 3 pixels above its origin. When canSee finds the player there with no solid tile in
 * between, it switches from patrol (kind 31) to firing (kind 35). Short 3 holds the patrol phase,
 * short 2 a tick counter, short 4 the shots left and short 5 the firing tick. reset sends it
 * through kind 36 to 30, and paint draws its green sight line while it patrols.
 */
import javax.microedition.lcdui.Graphics;

class AimLine extends Watcher {

	/**
	 * Short 0 is the wait while facing left and short 1 the wait while facing right, each 10 ticks
	 * longer on difficulty 0; lineOfSight 1 lets reset run once.
	 */
	AimLine(int col, GameObject next, int x, int y, int waitLeft, int waitRight) {
		super(col, next, x, y, (byte) 31);
		setShort(0, (short) (waitLeft + (GameCanvas.instance.savedDifficulty == 0 ? 10 : 0)));
		setShort(1, (short) (waitRight + (GameCanvas.instance.savedDifficulty == 0 ? 10 : 0)));
		lineOfSight = 1;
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

		case 36:
			explode();
			break;
		}
	}

	/**
	 * Phases 0 and 2 play the turn animation until isActive(); phases 1 and 3 wait. The counter is
	 * tested before it is incremented, so a wait of 40 ends after 41 ticks, or 21 while the
	 * player's lockTimer is running.
	 */
	private final void patrol() {
		switch (getShort(3)) {
		case 0:
			setAnim(2);
			if (isActive()) {
				setShort(2, (short) 0);
				setShort(3, (short) 1);
			}
			break;

		case 1:
			flags |= 1;
			setAnim(0);
			int wait = getShort(0);
			if (GameCanvas.player.lockTimer != 0) {
				wait /= 2;
			}
			if (getShort(2) >= wait) {
				setShort(3, (short) 2);
			}
			setShort(2, (short) (getShort(2) + 1));
			if (canSee(y - 768)) {
				kind = 35;
				setShort(4, (short) 10);
				setShort(2, (short) 0);
			}
			break;

		case 2:
			setAnim(2);
			if (isActive()) {
				setShort(2, (short) 0);
				setShort(3, (short) 3);
			}
			break;

		case 3:
			flags &= 0xfffffffe;
			setAnim(0);
			wait = getShort(1);
			if (GameCanvas.player.lockTimer != 0) {
				wait /= 2;
			}
			if (getShort(2) >= wait) {
				setShort(3, (short) 0);
			}
			setShort(2, (short) (getShort(2) + 1));
			if (canSee(y - 768)) {
				kind = 35;
				setShort(4, (short) 10);
				setShort(2, (short) 0);
			}
			break;
		}
	}

	/**
	 * Fires only on even values of the tick count before increment, taking heights 5, 2, 3 and 1
	 * pixels up in turn, 16 pixels ahead; 10 shots take 20 ticks, and short 5 carries over between
	 * bursts.
	 */
	private final void fire() {
		setAnim(1);
		int offsetY = 0;
		setShort(5, (short) (getShort(5) + 1));
		switch (getShort(5) - 1 & 0x7) {
		case 0:
			offsetY = 1280;
			break;

		case 2:
			offsetY = 512;
			break;

		case 4:
			offsetY = 768;
			break;

		case 6:
			offsetY = 256;
			break;

		default:
			return;
		}
		new Bullet(this, x + ((flags & 0x1) != 0 ? -4096 : 4096), y - offsetY, (flags & 0x1) != 0, true);
		GameCanvas.player.lockTimer = 155;
		setShort(4, (short) (getShort(4) - 1));
		if (getShort(4) == 0) {
			kind = 31;
		}
	}

	/**
	 * Ignores zero or negative input, and setting lineOfSight to -1 makes every later call return
	 * early, so the counter and effect happen at most once.
	 */
	final void reset(int triggered) {
		if (triggered <= 0) {
			return;
		}
		if (lineOfSight < 0) {
			return;
		}
		lineOfSight = -1;
		GameCanvas.player.lockTimer = 155;
		LevelScene.counters[3]++;
		new Effect(3, next, x >> 8, y >> 8, false).setAnim(1);
		kind = 36;
	}

	/**
	 * Kind 30 has no case in update, so the object stops acting after this.
	 */
	private final void explode() {
		setAnim(3);
		kind = 30;
	}

	@Override
	final void paint(Graphics g) {
		super.paint(g);
		if (kind != 31) {
			return;
		}
		if (Guard.stateFlags[(animState << 1)] != 1) {
			return;
		}
		int screenX = x >> 8;
		int screenY = y >> 8;
		// Adds the offsets of every parent in the next chain to get screen pixels.
		for (GameObject parent = next; parent != null; parent = parent.next) {
			screenX += parent.x >> 8;
			screenY += parent.y >> 8;
		}
		int lineRight;
		int lineLeft;
		// Left-facing lines end 16 pixels left of the object, right-facing ones start 16 pixels
		// right; the far end advances 8 pixels per clear tile on the sight row.
		if ((flags & 0x1) != 0) {
			lineRight = screenX - 16;
			lineLeft = lineRight / 8 * 8;
			// Walks one 8-pixel tile per step until a blocking tile or the screen edge ends the
			// line.
			int probeX = (x & 0xfffff800) - 2048 * 3;
			while ((lineLeft > 0) && (!GameCanvas.isBlocking(GameCanvas.instance.mission.tileAt(probeX >> 11,
					y - 768 >> 11)))) {
				lineLeft -= 8;
				probeX -= 2048;
			}
		} else {
			lineLeft = screenX + 16;
			lineRight = (lineLeft + 7) / 8 * 8;
			int probeX = (x & 0xfffff800) + 2048 * 3 - 2048;
			while ((lineRight < 128) && (!GameCanvas.isBlocking(GameCanvas.instance.mission.tileAt(probeX >> 11,
					y - 768 >> 11)))) {
				lineRight += 8;
				probeX += 2048;
			}
		}
		g.setClip(0, screenY - 3 + GameCanvas.screenOffsetY, 128, 1);
		g.setColor(65280);
		g.drawLine(lineLeft, screenY - 3 + GameCanvas.screenOffsetY, lineRight, screenY - 3 + GameCanvas.screenOffsetY);
	}

	/**
	 * Needs the sight row inside the player's vertical bounds and the player's centre at least 4
	 * pixels ahead. Tiles are then checked on the object's own row: a 19-pixel gap gives (19+7)>>3
	 * = 3 tiles.
	 */
	final boolean canSee(int sightY) {
		if (GameCanvas.player.kind == 12) {
			return false;
		}
		int[] playerBounds = GameCanvas.player.getBounds();
		if ((playerBounds[1] > sightY) || (playerBounds[3] < sightY)) {
			return false;
		}
		int centerX = (playerBounds[0] + playerBounds[2]) / 2;
		int dist;
		if ((flags & 0x1) != 0) {
			dist = x - centerX;
		} else {
			dist = centerX - x;
		}
		if (dist < 4 * 256) {
			return false;
		}
		int tiles = (dist >> 8) + 7 >> 3;
		if ((flags & 0x1) == 0) {
			for (int k = 0; k < tiles; k++) {
				if (Player2.isSolidTile(GameCanvas.instance.mission.tileAt((x >> 11) + k, y >> 11))) {
					return false;
				}
			}
		} else {
			for (int k = 0; k < tiles; k++) {
				if (Player2.isSolidTile(GameCanvas.instance.mission.tileAt((x >> 11) - k, y >> 11))) {
					return false;
				}
			}
		}
		return true;
	}
}
