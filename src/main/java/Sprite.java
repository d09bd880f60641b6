import javax.microedition.lcdui.Graphics;

public class Sprite {
    int posX = 0; // Position X (256 = 1 pixel)
    int posY = 0; // Position Y (256 = 1 pixel)
    int counter = 0;
    byte state; // Object state
    int flags;
    Sprite parent = null; // Parent object (for linked movement)

    Sprite() {
    }

    void update() {
    }

    void draw(Graphics graphics) {
    }

    void onTick() {
    }

    /**
     * Base objects always count as active, whatever the argument.
     */
    boolean isActive(boolean active) {
        return true;
    }
}
