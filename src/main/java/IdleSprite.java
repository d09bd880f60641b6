/** Sprite whose update does nothing. */
class IdleSprite extends Actor {

	/**
	 * The last constructor argument is ignored, and the kind is always 31.
	 */
	IdleSprite(int i, GameObject gameObject, int i2, int i3, int i4) {
		super(i, gameObject, i2, i3, (byte) 31);
	}

	@Override
	final void update() {
	}
}
