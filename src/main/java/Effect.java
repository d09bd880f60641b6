class Effect extends Actor {

	Effect(int i, GameObject gameObject, int i2, int i3, boolean flag) {
		// Type 3 also plays track 6.
		super(i, gameObject, i2, i3, (byte) 30, true);
		if (i == 3) {
			GameCanvas.playTrack(6);
		}
		setInt(0, 0);
		if (flag) {
			flags |= 0x1;
		}
		flags |= 0x20;
		setAnim(0);
	}

	@Override
	final void update() {
		// Removes itself on the update after its animation finishes.
		if (getInt(0) != 0) {
			GameCanvas.instance.mission.removeSprite(this);
		} else if (isAnimFinished()) {
			setInt(0, 1);
		}
	}
}
