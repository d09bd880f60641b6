/**
 * Loops through four phases on int 0, with int 1 as a tick counter, and shakes the map through
 * mission.yShift. Phase 0 hurts the player (2 on difficulty 0, else 500) while its box, with the
 * top moved down 22 pixels, overlaps the player and getHitCode() is 0; it moves on once
 * isActive(). The counter is not reset after phase 0, so phases 1, 2 and 3 end at cumulative
 * counts 12, 18 and 24, or 18, 24 and 30 on difficulty 0.
 */
class BlinkSequence extends Actor {

	BlinkSequence(int col, GameObject next, int x, int y, byte flags) {
		super(col, next, x, y, flags);
	}

	@Override
	final void update() {
		switch (getInt(0)) {
		case 0:
			if (frameIndex < 6) {
				if ((getInt(1) & 0x1) != 0) {
					GameCanvas.instance.mission.yShift = 1;
				} else {
					GameCanvas.instance.mission.yShift = 0;
				}
			}
			setInt(1, getInt(1) + 1);
			flags = 0;
			GameCanvas.instance.mission.y &= 0xffff8000;
			int[] bounds = getBounds();
			bounds[1] += 5632;
			if ((GameCanvas.collides(bounds, GameCanvas.player.getBounds())) && getHitCode() == 0) {
				if (GameCanvas.instance.savedDifficulty == 0) {
					GameCanvas.player.takeDamage(2);
				} else {
					GameCanvas.player.takeDamage(500);
				}
			}
			if (!isActive()) {
				break;
			}
			setInt(0, 1);
			setInt(1, 0);
			break;

		case 1:
			flags = 12;
			setInt(1, getInt(1) + 1);
			if (getInt(1) >= (GameCanvas.instance.savedDifficulty == 0 ? 18 : 12)) {
				setInt(0, 2);
			}
			break;

		case 2:
			if ((getInt(1) & 0x1) != 0) {
				GameCanvas.instance.mission.yShift = 1;
			} else {
				GameCanvas.instance.mission.yShift = 0;
			}
			setInt(1, getInt(1) + 1);
			if (getInt(1) == (GameCanvas.instance.savedDifficulty == 0 ? 24 : 18)) {
				setInt(0, 3);
			}
			break;

		case 3:
			if ((getInt(1) & 0x1) != 0) {
				GameCanvas.instance.mission.yShift = 2;
			} else {
				GameCanvas.instance.mission.yShift = 0;
			}
			setInt(1, getInt(1) + 1);
			if (getInt(1) == (GameCanvas.instance.savedDifficulty == 0 ? 30 : 24)) {
				setInt(0, 0);
			}
			break;
		}
	}
}
