import javax.microedition.lcdui.Graphics;

/** Base class for all level objects. */
public class GameObject {

	int x = 0;
	int y = 0;
	int state = 0;
	byte kind;
	int flags;

	/**
	 * Parent object; drawn positions add up the offsets along this chain.
	 */
	GameObject next = null;

	GameObject() {
	}

	boolean isEnabled() {
		return true;
	}

	void update() {
	}

	void paint(Graphics g) {
	}

	void paintOverlay(Graphics g) {
	}

	void dispose() {
	}

	void onRemove() {
	}

	static final void readShorts(short[] shorts, byte[] bytes, int count, int offset) {
		for (int i = 0; i < count; i++) {
			// Little-endian: bytes 0x34, 0x12 give 0x1234; values of 0x8000 and above become
			// negative. Needs 2 * count bytes from offset.
			shorts[i] = (short) ((bytes[i * 2 + offset] & 0xff) + (bytes[i * 2 + 1 + offset] << 8 & 0xff00));
		}
	}
}
