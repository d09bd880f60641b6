/**
 * A Lift moves one pixel per frame, down while bit 1 of animTick is set and up otherwise, with
 * flag 0x20 always on.
 */
class Lift extends Actor {
    Lift (int col, Entity next, int x, int y, byte flags) {
        super(col,next,x,y,flags);
        this.flags|=0x20;
    }
    final void update() {
        if ((GameCanvas.instance.animTick&2)!=0) {
            y+=256;
        } else {
            y-=256;
        }
    }
}
