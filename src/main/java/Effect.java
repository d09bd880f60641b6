/**
 * Plays a one-shot animation, starting sound track 6 when col is 3, and removes itself one update
 * after the animation finishes.
 */
class Effect extends Actor {

	Effect(int col, GameObject next, int x, int y, boolean facingLeft) {
		super(col, next, x, y, (byte) 30, true);
		if (col == 3) {
			GameCanvas.playTrack(6);
		}
		setInt(0, 0);
		if (facingLeft) {
			flags |= 0x1;
		}
		flags |= 0x20;
		setAnim(0);
	}

	@Override
	final void update() {
		if (getInt(0) != 0) {
			GameCanvas.instance.mission.removeSprite(this);
		} else if (isAnimFinished()) {
			setInt(0, 1);
		}
	}
}
