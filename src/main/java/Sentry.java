/**
 * Runs a sentry as a state machine: update() acts on the kind field, and bit 0x01 of flags flips
 * the direction of every comparison and step. In kind 0 it waits for the player's bounds edge to
 * pass a stored threshold. In kind 23 it plays an animation and rechecks with a margin, playing
 * the stored cutscene cue and moving to 24 on success or to 11 otherwise. Kind 11 plays an
 * animation and returns to 0, reset() parks it in 16, and kind 25 slides x toward the stored
 * limit.
 */
class Sentry extends Watcher {

    Sentry( int id, Room r, int x, int y, int minx, int maxx, int cutsceneCue ) {
        super( id, r, x, y, (byte)0 );

        lineOfSight = 0;
        // Slots 0 and 1 hold minx and maxx multiplied by 256, e.g. minx 10 becomes 2560; kind 25
        // compares x directly against slot 1.
        setInt( 0, minx << 8 );
        setInt( 1, maxx << 8 );
        setInt( 2, cutsceneCue );

        // The direction bit is set when minx is greater than the starting x.
        if( minx > x ) flags |= 0x01;
        state = 67108867;
    }

    final void update() {
        switch( kind ) {
            case 0:
                setAnim( 0 );

                int sy = findTargetY();
                if( sy == -1 ) break;

                if( (flags & 0x01) != 0 ) {
                    if( getInt( 0 ) > sy )
                        kind = 23;
                } else {
                    if( getInt( 0 ) < sy )
                        kind = 23;
                }
            break;

            case 23:
                setAnim( 1 );
                if( !isAnimDone() ) break;

                kind = 11;
                sy = findTargetY();
                if( sy == -1 ) break;

                if( (flags & 0x01) != 0 ) {
                    // The recheck allows an 8-unit margin: with the bit set and slot 0 at 2560, an
                    // edge at 2566 still fires the cue, because 2560 > 2558.
                    if( getInt( 0 ) > sy - 8 ) {
                        GameCanvas.instance.mission.playCue( getInt( 2 ) );
                        kind = 24;
                    }
                } else {
                    if( getInt( 0 ) < sy + 8 ) {
                        GameCanvas.instance.mission.playCue( getInt( 2 ) );
                        kind = 24;
                    }
                }
                break;

            case 24:
                setAnim( 3 );
                // A zero player timer moves on to 11 without waiting for the animation.
                if( GameCanvas.player.timer == 0 )
                    kind = 11;

                if( !isAnimDone() ) break;

                sy = findTargetY();
                if( sy == -1 ) break;
            break;

            case 11:
                setAnim( 2 );
                if( !isAnimDone() ) break;

                kind = 0;
            break;

            case 16:
                // Clearing flags also drops the direction bit, so later comparisons take the unset
                // branch.
                flags = 0;
            break;

            case 25:
                int ma = 4;
                if( (flags & 1) != 0 ) {
                    // Each update moves 2048 (8 × 256) toward slot 1, clamping there and switching
                    // from animation 4 to 3 once it arrives.
                    x += 2048;
                    if( x >= getInt( 1 ) ) {
                        x = getInt( 1 );
                        ma = 3;
                    }
                } else {
                    x -= 2048;
                    if( x <= getInt( 1 ) ) {
                        x = getInt( 1 );
                        ma = 3;
                    }
                }
                setAnim( ma );
            break;
        }
    }

    final void reset( int type ) {
        setAnim( 5 );
        kind = 16;
    }

    /**
     * Returns the near horizontal edge of the player's bounds when they overlap
     * ours vertically, or -1 otherwise
     */
    private final int findTargetY() {
        int[] bb = getBounds();
        int[] rb = GameCanvas.player.getBounds();

        // Inclusive overlap test between bounds entries 1 and 3 of both boxes; merely touching
        // edges still counts.
        if( bb[1] <= rb[3] && bb[3] >= rb[1] ) {
            if( (flags & 0x01) != 0 )
                return rb[0];
            else
                return rb[2];
        }

        return -1;
    }
}
