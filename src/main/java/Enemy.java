/*
 * Animated sprite whose constructor sets counter to 1; draw and onHit add nothing further.
 */
import javax.microedition.lcdui.Graphics;

class Enemy extends AnimatedSprite {
	
	Enemy(int spriteset, Sprite parent, int x, int y, byte state) {
		super(spriteset, parent, x, y, state);
		
		counter = 1;
	}
	
	void draw(Graphics g) {
		super.draw(g);
	}
	
	void onHit(int weapon) {}

	int fireCooldown;
}
