/** Sprite whose update does nothing. */
class IdleSprite extends Actor {

	/**
	 * The last constructor argument is ignored, and the kind is always 31.
	 */
	IdleSprite(int col, GameObject next, int x, int y, int ignored) {
		super(col, next, x, y, (byte) 31);
	}

	@Override
	final void update() {
	}
}
