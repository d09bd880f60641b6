/**
 * Runs the player sprite as a state machine that advances once per tick. update lowers the damage
 * cooldown and jump timer each tick, then dispatches on state to helpers such as chooseAction,
 * walkStep, jumpStep, slideDown and climbVine. Those helpers read the GameScreen key masks and the
 * World collision grid, then set the next state and animation sequence. Positions are fixed point
 * with 8 fractional bits, so posX >> 8 is a pixel and posX >> 11 is an 8-pixel collision cell.
 * Bits of flags3 carry ducking, armed-to-fire, hanging and airborne conditions from one tick to
 * the next. walkAndSnap supplies gravity, landing, fall damage and ledge stepping for several
 * states.
 */
class PlayerMover extends AnimatedSprite
{
	/**
	 * Wall-clock time at which state 28 began waiting; -1 means the wait has not started, and
	 * state 28 sets it back to -1 after reloading the mission.
	 */
	long stateStartTime = -1;

	/**
	 * Movement bits that persist between ticks: 1 ducking, 0x02 armed to fire after the run-up,
	 * 0x04 on a bar, 0x08 suspends floor snapping and is cleared at the end of every update, 0x10
	 * airborne under gravity.
	 */
	int flags3;

	/**
	 * Ticks of invulnerability after a hit; takeDamage sets it to 5 and update lowers it by one
	 * per tick, never below 0.
	 */
	int cooldown;
	/**
	 * Hit points, set to 3 on reset; takeDamage subtracts the harm and treats 0 or below as death.
	 */
	int health;

	/**
	 * Lowered by one per tick in update and clamped at 0; while it is nonzero, chooseAction starts
	 * the floor slide at frame 1 instead of frame 0.
	 */
	int jumpTimer;	
	int speedBoost;
	/**
	 * Height of the last resting position, used by walkAndSnap to count the rows fallen; -1 marks
	 * a stomp and makes the next landing a bounce.
	 */
	int lastGroundY;

	byte animFrame;
	/**
	 * Cleared at the start of every update.
	 */
	boolean isSliding;
	/**
	 * While set, chooseAction ignores the fire and run keys; update clears it at the end of every
	 * tick.
	 */
	boolean turning;
	/**
	 * Copy of posY refreshed every tick except in states 17 and 28, so it keeps the height at
	 * which either of those states began.
	 */
	int peakY;

	/**
	 * Selects the accelerating drop in state 17 instead of waiting for the animation; reset clears
	 * it.
	 */
	boolean falling = false;

	/**
	 * Loads sprite sheet 13, then calls onTick, which acts here as the full reset of the mover.
	 */
	PlayerMover()
	{
		super();
		super.sheet = SpriteSheet.getSheet( 13 );
		onTick();
	}

	/**
	 * Static, so one value is shared by every instance; update adds the milliseconds between
	 * successive calls to GameScreen.stats[5], and -1 skips the first measurement.
	 */
	static long lastTickMillis = -1;

	/**
	 * Restores the starting condition: attached to GameScreen.world, 3 hit points, all flags3 bits
	 * and timers cleared, sequence 0 and state 0. lastGroundY, peakY and stateStartTime keep their
	 * values.
	 */
	void onTick()
	{
		parent = GameScreen.world;
		health = 3;

		flags3 = 0;
		jumpTimer = 0;
		speedBoost = 0;
		cooldown = 0;

		setSequence( 0 );
		state = 0;

		animFrame = 0;
		phase = 0;
		tick = 0;

		falling = false;
	}

	void update()
	{
		isSliding = false;

		flags |= 0x20;
		// Both timers count down by one per tick and clamp at 0, so the cooldown of 5 set by
		// takeDamage lasts five ticks.
		jumpTimer--;
		if( jumpTimer < 0 ) jumpTimer = 0;
		cooldown--;
		if( cooldown < 0 ) cooldown = 0;

		// Measures wall time between successive update calls; the first call only records the
		// time.
		if( lastTickMillis >= 0 )
		{
			GameScreen.stats[ 5 ] += (int) ( System.currentTimeMillis() - lastTickMillis );
		}
		lastTickMillis = System.currentTimeMillis();

		// Leaving the bottom of the map: row is (posY >> 12) - 3, so with mapRows 20 a posY of
		// 0x17000 gives 23 - 3 = 20 and switches to the reload wait in state 28 with skipScript
		// set.
		if( state != 17 && state != 28 )
		{
			int row = ( posY >> 12 ) - 3;
			if ( GameScreen.world.mapRows <= row) {
			  state = 28;
			  GameScreen.skipScript = true;
			}
			peakY = posY;
		}

		switch ( state )
		{
		case 0: // idle
			chooseAction();
			break;

		case 1: // walk
			walkStep();
			break;

        case 2: // jump
            jumpStep();
            break;

		case 3: // run
			startRun();
			break;

		case 4:
			throwFireball();
			break;

        case 5: // jump above
            if ( !isAnimDone() ) break;
	        // Waits for the animation, then moves onto the next cell. Facing left subtracts 0x800
	        // and facing right adds 0x100; the mask plus 0x400 then centres the sprite in its
	        // cell. Facing right, posX 0x1A00 becomes 0x1B00, then 0x1800, then 0x1C00. posY rises
	        // by 0x1000, which is two cells.
	        posX += ( (flags&1) != 0 ) ? -0x0800 : 0x0100; // ahead
	        posX &= ~0x07FF;
            posX += 0x0400; // center
	        posY -= 0x1000; // above
			// A solid cell two rows above the new position leaves no head room, so the ducking bit
			// and the crouched sequence 4 are chosen.
			if ( isSolidTile( ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) - 2 ) ) )
			{
				flags3 |= 1;
				setSequence( 4 ); // ducking after a jump
			}
			else
			{
			    setSequence( 0 ); // standing
			}
			state = 0;

			// If the sequence just set already reports finished, state 8 replaces the state 0 set
			// above and heroYOffset doubles in the same tick.
			if ( !isAnimDone() ) break;
			GameScreen.heroYOffset *= 2;
			state = 8;
			break;

        case 6: // land and duck
            phase = 0;
            // Proceeds once the animation ends, or at once while sequence 13 is showing; phase is
            // zeroed on every tick in this state.
            if ( !isAnimDone() && !isSequence(13) ) break;
            // A blocking cell one row above the feet starts sequence 10 in state 9; otherwise
            // heroYOffset doubles and state 8 keeps the crouch.
            if ( GameScreen.isBlocking( ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) - 1 ) ) )
            {
                tick = 0;
                setSequence( 10 );
                state = 9;
            }
            else
            {
                GameScreen.heroYOffset *= 2;
                state = 8;
            }
            break;

        case 7: // land and stand
            // Frame 2 of this landing stomps any enemy under the narrowed bounds.
            if ( frame == 2 ) attackOverlapping();
            if ( !isAnimDone() ) break;
            state = 6; // duck
            break;

        case 8: // ducking (and faster bounce handling)
            setSequence( 13 );

            // Sequence 13 is reapplied every tick; landOnObject is true when the cell four rows
            // above holds code 11.
            boolean landOnObject = ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) - 4) == 11;

            // Down stands up in place, 4 px right when facing left or 3 px left otherwise, with
            // sequence 23 and state 0.
            if ( (GameScreen.lastKeys & 0x8002) != 0 ) // down
            {
                // Just stand up in place
                if ( (flags&1) != 0 )posX += 0x0400; // right
				else posX -= 768;
                tick = 0;
                state = 0; // stand
                setSequence( 23 );
                break;
            }

            if ( (GameScreen.lastKeys & 0x0201) != 0 ) // up // jump ahead
            {
                // Up starts the turn only when the cell ahead five rows up is not solid; the pixel
                // column plus -4 or +2 is shifted down by 3 into cell units.
                if ( isSolidTile( ((World) parent).collisionAt( ( posX >> 8 ) + ( ( (flags&1) != 0 ) ? -4 : 2 )>> 3, ( posY >> 11 ) - 5) ) ) break;
                tick = 0;
                setSequence( 10 ); // turn
                state = 9;  // stand
                break;
            }

            boolean bounce = (GameScreen.lastKeys&0x0804) != 0;
            // The left keys or an overhead code 11 try a two-cell jump back (0x1000 across, 3 px
            // down) into state 11. The jump happens only when the target cell three rows up holds
            // code 9 or 11, and every path through this block ends the case.
            if (bounce || landOnObject)
            {
                int tile;
                if ( (flags&1) != 0 )
                {

                    tile = ((World) parent).collisionAt( ( posX >> 11 ) - 2, ( posY >> 11 ) - 3);
                    if (tile != 9 && tile != 11) break;
                    posX -= 0x1000;
                    posY += 0x0300;
                    flags3 &= ~0x01;
                    flags3 |= 4;
                    setSequence( 34 ); // jumping back
                    state = 11; // animate
                    break;
                }
                else
                {
                    // Facing right, this jump also needs the right keys or the overhead code 11.
                    if ( (GameScreen.lastKeys&0x2008) == 0 && !landOnObject ) break;
                    tile = ((World) parent).collisionAt( ( posX >> 11 ) + 2, ( posY >> 11 ) - 3);
                    if (tile != 9 && tile != 11) break;
                    posX += 0x1000;
                    posY += 0x0300;
                    flags3 &= ~0x01;
                    flags3 |= 4;
                    setSequence( 34 ); // jumping back
                    state = 11; // animate
                    break;
                }

            }


            // Reached only when neither the left keys nor landOnObject applied. The right keys use
            // the same target test as above, and nothing happens when facing left.
            if ( (GameScreen.lastKeys&0x2008) != 0 && !landOnObject ) // right
            {
                if ( (flags&1) != 0 ) break;
                int tile2 = ((World) parent).collisionAt( (posX >> 11 ) + 2, ( posY >> 11 ) - 3);
                if ( tile2 != 9 && tile2 != 11 ) break;
                posX += 0x1000;
                posY += 0x0300;
                flags3 &= ~0x01;
                flags3 |= 4;
                setSequence( 34 ); // jumping back
                state = 11; // animate
                break;
            }
            break;


        case 9: // jump to land and duck
            // Same cell snap as state 5 but two cells higher (0x2000), then state 0 with the
            // crouch chosen by head room.
            if ( !isAnimDone() ) break;
            posX += ( (flags&1) != 0 ) ? -0x0800 : 0x0100;
            posX &= ~0x07FF;
            posX += 0x0400;
            posY -= 0x2000;
            if ( isSolidTile( ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) - 2 ) ) )
            {
                flags3 |= 1;
                setSequence( 4 ); // ducking after a jump
            }
            else
            {
                setSequence( 0 ); // standing
            }
            state = 0;
            break;

        case 10: // slide down
            slideDown();
            break;

        case 11: // jump ahead
            // Plays out whatever sequence was set, then returns to state 0 for the next decision.
            if ( isAnimDone() ) state = 0;
            break;

        case 12: // drop from bar
        {
            // At frame 4, a solid cell just above the feet ends the drop early: the sprite rises 8
            // px and chooseAction runs in the same tick.
            if ( frame == 4 && isSolidTile( ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) - 1 ) ) )
            {
                posY -= 0x0800; // lower
                state = 0;
                chooseAction();
                break;
            }
            if ( !isAnimDone() ) break;

            int tile1 = ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) - 1);
            int tile2 = ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) - 0);
            // With no solid cell at or just above the feet when the animation ends, sequence 16
            // continues into state 6; otherwise chooseAction takes over.
            if ( !isSolidTile( tile1 ) && !isSolidTile( tile2 ) )
            {
                setSequence( 16 );
                state = 6;
            }
            else
            {
                state = 0;
                chooseAction();
            }
        }
        break;

        case 13: // on bar
            // Holds sequence 25 every tick until a left or right key is down; this reads
            // pressedKeys rather than lastKeys.
            setSequence( 25 );
            if ( (GameScreen.pressedKeys & 0x280C) != 0 ) // left or right
            {
                state = 0;
            }
            break;

        case 14: // climb rope
            climbVine();
            break;

        case 15: // jump on to rope
            if ( !isAnimDone() ) break;
            
            // Drops 0x1C00 (3.5 cells) onto the rope; flags bit 8 stays set while climbing, and
            // climbVine clears it on leaving.
            posY += 0x1C00;
            int rope = 29;
            setSequence( rope );
            flags |= 8;
            state = 14;
            break;

        case 16: // fall (after ledge)
            // Only chooses a sequence; nothing here leaves state 16.
            if ( ( flags3&1 ) != 0 )
            {
                setSequence( 4 );//ducking after a jump
            }
            else
            {
                setSequence( 0 ); // standing
            }
            break;

		case 17:	
			// start of sequence
			if ( falling )
			{
				// accelerate
				tick += 768;
				// The drop speeds up by 768 per tick to at most 4096 (16 px per tick), and phase
				// moves the sprite sideways.
				if ( tick > 4096 ) tick = 4096;
				posX += phase;
				posY += tick;
				// fell
				if ( ( posY >> 8 ) > ( peakY >> 8 ) - 24 ) break;
			}
			else
			{
				// When falling is not set, the death animation is played to its end before the
				// wait in state 28.
				if ( !isAnimDone() ) break;
			}
			// end of sequence
			state = 28;
			phase = 0;
			tick = 0;
			break;

		case 28:
			// A two-stage timer: the first tick records the start, and the mission reloads only
			// once more than 1500 ms have passed.
			if ( stateStartTime == -1 )
			{
				stateStartTime = System.currentTimeMillis();
			}
			else
			{
				if ( System.currentTimeMillis() - stateStartTime > 1500 )
				{
					GameScreen.stats[ 4 ]++;
                    GameScreen.unloadMenuImages();
					// Loads mission 9 + missionNumber - 1, so missionNumber 2 loads 10. Menu
					// images are unloaded before the load and loaded again after, and stats[4]
					// counts the reloads.
					GameScreen.loadMission( 9 + GameScreen.missionNumber - 1 );
                    GameScreen.loadMenuImages();
					phase = 0;
					tick = 0;
					// Setting -1 lets the next entry to state 28 start a fresh wait.
					stateStartTime = -1;
				}
			}
			break;

		default:
			break;
		}

		// Bit 0x08 is cleared after every tick, so any suspension of snapping lasts a single tick;
		// turning is reset in the same way.
		flags3 &= 0xFFFFFFF7;//RUNNING
		turning = false;
	}


    /**
     * Checks if model can step up or step down onto this tile
     */
    boolean canStepOnto( int ox, int oy )
    {
        // Tests the cell at (ox, oy - 4) for a code that accepts a step in the facing direction:
        // 12, 13 or 11 facing left, or 10, 13 or 11 facing right. Failing that, it tries the next
        // column in the facing direction; on a hit it moves posX one cell (0x800) that way. A true
        // result can therefore come with a shifted position, which callers keep.
        boolean canStep = false;

        // Tile to be on having been snapped is..
        int tile2 = ((World) parent).collisionAt( ox, oy - 4 );
        if ( ( flags&1 ) != 0 ) // left
        {
            if ( tile2 == 12 || tile2 == 13 || tile2 == 11 )
            {
                canStep = true;
            }
            else
            {
                // Look left
                tile2 = ((World) parent).collisionAt( ox - 1, oy - 4 );
                if ( tile2 == 12 || tile2 == 13 || tile2 == 11 )
                {
                    canStep = true;
                    posX -= 0x0800;
                }
            }
        }
        else
        {
            if ( tile2 == 10 || tile2 == 13 || tile2 == 11 )
            {
                canStep = true;
            }
            else
            {
                // Look right
                tile2 = ((World) parent).collisionAt( ox + 1, oy - 4 );
                if ( tile2 == 10 || tile2 == 13 || tile2 == 11 )
                {
                    canStep = true;
                    posX += 0x0800;
                }
            }
        }

        return canStep;
    }




    /**
     * Snaps to the floor, drops if appropriate, or steps up onto new floor
     * For walking and sliding up and down
     */
    boolean walkAndSnap()
    {
        // Returns true when it decided the tick itself: a fall began, the sprite is in the air, it
        // landed, or it stepped onto a ledge. It returns false when resting on the floor or
        // suspended. On true, chooseAction returns and walkStep and jumpStep reset to state 0.
        int offset = 0;

        // Snapping suspended for this tick
        if ( ( flags3&8 ) != 0 )
        {
            // With bit 0x08 set, the current height becomes the ground reference and nothing
            // moves.
            lastGroundY = posY;
            return false;
        }

        // On the ground, any solid pixel under either column (posX - 1 or posX) at the feet pushes
        // the sprite up one pixel at a time until both columns are clear.
        if ( ( flags3&0x10 ) == 0 )
        {
            // Snap back to the solid floor if we're not falling
            int tileUL = ((World) parent).collisionAtPixel( (posX >> 8 ) - 1, posY >> 8 );
            int tileU = ((World) parent).collisionAtPixel( posX >> 8, posY >> 8 );
            boolean trueL = isSolidTile( tileUL ) || isSolidTile( tileU );
            if ( trueL )
            {
                do
                {
                    posY -= 0x0100;
                    tileUL = ((World) parent).collisionAtPixel( ( posX >> 8 ) - 1, posY >> 8 );
                    tileU = ((World) parent).collisionAtPixel( ( posX >> 8 ), posY >> 8 );
                }
                while ( isSolidTile( tileUL ) || isSolidTile( tileU ) );
            }
            lastGroundY = posY;

            // Start falling if there is no floor below
            tileUL = ((World) parent).collisionAtPixel( (posX >> 8 ) - 1, ( posY >> 8 ) + 1 );
            tileU = ((World) parent).collisionAtPixel( ( posX >> 8 ), ( posY >> 8 ) + 1 );
            trueL = isSolidTile( tileUL ) || isSolidTile( tileU );
            // If neither pixel directly below the feet is solid, the airborne bit and sequence 23
            // start the fall and bit 0x02 is cleared.
            if ( !trueL )
            {
                flags3 |= 0x10;
                setSequence( 23 ); // fall
                flags3 &= ~0x02; // hook
                return true;
            }
            return false;
        }

        // Accelerate downwards
        tick += 0x0300;
        // Gravity: tick is the fall speed and grows by 0x300 per tick to at most 0xF00, giving
        // drops of 3, 6, 9, 12 and then 15 px per tick.
        if ( tick > 0xF00 ) tick = 0xF00;
        posY += tick;

        // Pull back out of the floor when falling fast
        if ( tick > 0x800 )
        {
            // Above 8 px per tick the feet can pass a thin floor in one step, so a solid cell 8 px
            // above the new feet lifts the sprite back 7 px.
            int tileLL = ((World) parent).collisionAtPixel( (posX >> 8 ) - 1, (posY >> 8 ) - 8 );
            int tileL = ((World) parent).collisionAtPixel( (posX >> 8 ), (posY >> 8 ) - 8 );
            boolean falseL = isSolidTile( tileLL ) || isSolidTile( tileL );
            if ( falseL ) posY -= 0x0700;
        }

        // Landed on the floor
        int tileUL = ((World) parent).collisionAtPixel( (posX >> 8 ) - 1, posY >> 8 );
        int tileU = ((World) parent).collisionAtPixel( posX >> 8, posY >> 8 );
        boolean trueL = isSolidTile( tileUL ) || isSolidTile( tileU );
        // Landing: speed is zeroed and the sprite climbs out of the floor pixel by pixel. The
        // airborne bit is always set on this path, so the block below runs and returns.
        if ( trueL )
        {
            tick = 0;
            // Keep stepping up until we're clear
            do
            {
                offset++;
                posY -= 0x0100;
                tileUL = ((World) parent).collisionAtPixel( ( posX >> 8 ) - 1, posY >> 8 );
                tileU = ((World) parent).collisionAtPixel( ( posX >> 8 ), posY >> 8 );
            }
            while ( isSolidTile( tileUL ) || isSolidTile( tileU ) );

            if ( ( flags3&0x10 ) != 0 ) // On floor
            {
                flags3 &= ~0x10;
                // rows counts whole cells fallen since lastGroundY: from 0x10000 to 0x15000 the
                // difference 0x5000 shifted right by 11 gives 10, which costs one hit point below.
                int rows = (posY - lastGroundY) >> 11;
                // A lastGroundY of -1 comes from a stomp, so this landing becomes a bounce
                // whatever rows holds.
                if ( lastGroundY == -1 )
                {
                    setSequence( 12 ); // bounce
                    state = 11;
                    return true; // bouncing up
                }

                // Too far to fall
                if ( rows > 11 )
                {
                    // More than 11 rows is fatal: death sequence 27, state 17, sound 10, and
                    // skipScript set.
                    setSequence( 27 ); // fall
                    state = 17;
                    GameScreen.playSound( 10 );
                    GameScreen.skipScript = true;
                    return true;
                }

                // Falls of 8 to 11 rows cost one point. The bounce is set only while takeDamage
                // reports the player alive; otherwise takeDamage has already chosen the death
                // state.
                if ( rows > 7 )
                {
                    if ( takeDamage( 1 ) )
                    {
                        setSequence( 12 ); // bounce
                        state = 11;
                    }
                    return true;
                }
                return true;
            }
        }

        // Mid-air drift: phase applies only while above mapRows * 16 pixels. A wall 7 px ahead on
        // the facing side pushes the sprite back one pixel at a time against phase, then phase is
        // zeroed.
        if ( phase != 0 && ( posY >> 8 ) < ((World) parent).mapRows * 16 )
        {
            {
                posX += phase;
                int tile = ((World) parent).collisionAtPixel( (posX >> 8 ) + ( ( (flags&1) != 0 ) ? -7 : 7 ), posY >> 8 );
                if ( isWallTile( tile ) )
                {
                    while ( isWallTile( tile ) )
                    {
                        posX += ( phase > 0 ) ? -256 : 256;
                        tile = ((World) parent).collisionAtPixel( (posX >> 8 ) + ( ( (flags&1) != 0 ) ? -7 : 7 ), posY >> 8 );
                    }
                    phase = 0; // bumped back
                }
            }
        }

        // Step up onto new floor
        if ( frame < 4 )
        {
            // Ledge grab during the first four frames. The position is snapped to a cell corner (3
            // px further when facing right) and one pixel above the cell top, then rows +2 and +3
            // are tried. If both fail, the saved ox and oy are restored.
            int ox = posX;
            int oy = posY;
            posX += ( (flags&1) != 0 ) ? 0x0 : 0x300;
            posX &= ~0x7FF;
            posY &= ~0x7FF;
            posY -= 0x0100;
            boolean success = canStepOnto( posX >> 11, ( posY >> 11 ) + 2 );
            if ( !success ) success = canStepOnto( posX >> 11, ( posY >> 11 ) + 3 );

            // Self-correct
            if ( success )
            {
                // If row +3 does not accept the step, the sprite rises one more cell (0x800); this
                // probe can also shift posX through canStepOnto.
                if ( !canStepOnto( posX >> 11, ( posY >> 11 ) + 3 ) )
                {
                    posY -= 0x0800;
                }

                // A wall in any of the three columns one row above forces the ducking climb
                // (sequence 13, state 6) instead of the standing one (33, state 7).
                boolean bar = false;
                for ( int x = -1; x <= 1; x++ )
                {
                    int tile = ((World) parent).collisionAt( ( posX >> 11 ) + x, ( posY >> 11 ) - 1);
                    if ( isWallTile( tile ) )
                    {
                        bar = true;
                    }
                }

                if ( !bar )
                {
                    setSequence( 33 ); // walk onto floor
                    state = 7; // stand
                }
                else
                {
                    setSequence( 13 ); // duck onto floor
                    state = 6;
                }
                // Final placement is the cell start plus 0x0D00 (13 px) facing left, or minus 1 px
                // facing right, two cells lower. That height becomes the new ground reference.
                posX &= ~0x7FF;
                posX += ( ( flags&1 ) != 0 ) ? 0x0D00 : -0x0100; // center
                posY += 0x1000; // above floor
                lastGroundY = posY;
            }
            else
            {
                posX = ox;
                posY = oy;
            }
        }

        // Stomp enemies after dropping at least three rows
        if ( ( posY - lastGroundY ) >> 11 >= 3 && attackOverlapping() )
        {
            // Falling three or more rows onto an enemy stomps it, and lastGroundY of -1 then turns
            // the next landing into a bounce.
            lastGroundY = -1;
        }
        return true;
    }


    // Minorly destroy things that we step onto
    boolean attackOverlapping()
    {
        // Own bounds are narrowed by 0x400 (4 px) at indexes 0 and 2, so only a landing near the
        // middle counts.
        int[] ab = getBounds();
        ab[ 0 ] += 0x0400;
        ab[ 2 ] -= 0x0400;

        // Scans the 64 object slots and returns on the first hit, so one call harms at most one
        // enemy. Only objects with counter bit 2 are cast to Enemy, and those with negative
        // fireCooldown or in state 21 are skipped.
        for( int i = 0; i < 64; i++ )
        {
            if ( GameScreen.world.objects[i] != null && ( GameScreen.world.objects[i].counter&2 ) != 0 )
            {
                int[] bb = ((Enemy)GameScreen.world.objects[i]).getBounds();
                if ( ((Enemy)GameScreen.world.objects[i]).fireCooldown >= 0 && GameScreen.world.objects[i].state != 21 )
                {
                    // ab[3] < bb[3] requires the player's lower edge above the enemy's, so only
                    // hits from above count; the enemy receives onHit(-1) and stats[2] counts it.
                    if ( ab[3] < bb[3] && overlaps( ab, bb ) )
                    {
                        ((Enemy)GameScreen.world.objects[i]).onHit( -1 );
                        GameScreen.stats[ 2 ]++;
                        return true;
                    }
                }
            }
        }
        return false;
    }


    boolean takeDamage( int harm )
    {
        // Returns true while the player survives. During cooldown, harm below 500 is ignored and
        // reported as survived; harm of 500 or more always lands.
        if ( cooldown != 0 && harm < 500 ) return true;
        // Bounds are read before the sequence changes so that the top edge can be kept afterwards.
        int[] a = getBounds();

        cooldown = 5;
        health -= harm;
        boolean hurt = true;

        // Death: ordinary harm goes straight to the reload wait in state 28, while harm of 500 or
        // more plays death sequence 27 in state 17 with sound 10; both set skipScript.
        if ( health <= 0 )
        {
            hurt = false;
            if ( harm < 500 )
            {
                phase = 0;
                tick = 0;
                state = 28;
            }
            else
            {
                state = 17;
                setSequence( 27 ); // die
                GameScreen.playSound( 10 );
            }
            GameScreen.skipScript = true;
        }
        else
        {
            boolean duck = false;

            // A hit while on a bar (0x04) makes the player let go and fall.
            if ( ( flags3&0x04 ) != 0 )
            {
                flags3 |= 0x10;
                setSequence( 23 ); // start falling
                flags3 &= ~0x04; // let go
            }
            else
            {
                // Otherwise sequence 28 plays. Outside the state 8 crouch the old top edge is
                // kept: with an old top of 0x4000 and a new top of 0x4600, posY rises by 0x600.
                if ( state == 8 && isSequence(13) ) duck = true;

                setSequence( 28 ); // eyes rolling
                if ( !duck )
                {
                    int[] b = getBounds();
                    if ( a[ 1 ] < b[ 1 ] ) posY += a[ 1 ] - b[ 1 ];
                }
            }

            // Every survived hit stops movement and waits in state 11 for the sequence to end.
            phase = 0;
            tick = 0;
            state = 11; // recoil
        }
        return hurt;
    }


    void chooseAction()
    {
        // On a bar
        boolean bounce = ( flags3&0x04 ) == 0;
        // Snapping is skipped while on a bar (0x04); otherwise a true walkAndSnap means a fall or
        // landing already decided this tick.
        if ( bounce )
        {
            // Prevent snapping in a wall
            if ( walkAndSnap() ) return;
        }

        phase = 0;
        int tile;

        // Centres on the current cell: posX 0x1A00 becomes 0x1800, then 0x1C00.
        posX &= ~0x07FF;
        posX += 0x0400; // center

        // A solid cell two rows up leaves no head room, so the ducking bit is forced on.
        tile = ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) - 2);
        if ( isSolidTile( tile ) ) flags3 |= 1; // ducking

        if ( ( flags3&1 ) != 0 )
        {
            GameScreen.heroYOffset = 2048;

            // Up while ducking clears bits 1 and 2 and sets sequence 17, leaving state 0.
            if ( ( GameScreen.lastKeys & 0x0201 ) != 0 ) // up // jump
            {
                flags3 &= ~3;
                setSequence( 17 ); // jump above
                return;
            }

            // Down while ducking, read from pressedKeys, inspects the row below. Code 10, 12 or 13
            // under the feet starts the drop onto the floor unless a wall stands beside the edge
            // on that side. Code 10 turns to face right, 12 to face left, and 13 keeps the facing.
            if ( ( GameScreen.pressedKeys & 0x8002 ) != 0 ) // down // climb onto floor from tile
            {
                int tile1 = ((World) parent).collisionAt( ( posX >> 11 ) - 1, ( posY >> 11 ) + 1);
                int tile2 = ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) + 1);
                int tile3 = ((World) parent).collisionAt( ( posX >> 11 ) + 1, ( posY >> 11 ) + 1);
                if ( tile2 == 10 || tile2 == 13 || tile2 == 12 )
                {
                    // Blocked by a wall beside the edge
                    if ( tile2 == 10 && isWallTile( tile1 ) ||
                         tile2 == 12 && isWallTile( tile3 ) )
                    {
                        return;
                    }
                    flags3 &= ~3;
                    if ( tile2 != 13 )
                    {
                        if ( tile2 == 10 )
                        {
                            flags &= ~1;
                        }
                        else
                        {
                            flags |= 1;
                        }
                    }
                    setSequence( 15 ); // jump onto floor from roof
                    posX &= ~0x07FF;
                    posX += ( (flags&1) != 0 ) ? 0x0D00 : -0x0100;
                    // Four cells lower (0x2000), then state 12 plays out the drop.
                    posY += 0x2000; // above floor
                    state = 12; // animate
                    return;
                }
                // Jump on to rope
                if ( tile1 == 15 || tile2 == 15 )
                {
                    // A code 15 below-left or directly below shifts the sprite 4 px toward it and
                    // enters state 15 with sequence 31.
                    flags3 &= ~3;
                    setSequence( 31 ); // jump onto rope
                    if ( tile1 == 15 )
                    {
                        posX -= 0x0400; // to the right
                    }
                    else
                    {
                        posX += 0x0400; // to the left
                    }
                    state = 15;
                    return;
                }
            }
        }
        else
        {
            GameScreen.heroYOffset = 0;
            // Standing with up pressed, checks run in order and the first match wins: bar climb,
            // rope grab, step up, vent, then a plain jump.
            if ( ( GameScreen.pressedKeys & 0x201 ) != 0 ) // up
            {
                if ( ( flags3&0x04 ) != 0 ) // on bar
                {
                    // On a bar, climbing up needs code 9 four rows up and code 0 five rows up;
                    // otherwise up does nothing.
                    int bar1 = ((World) parent).collisionAt( ( posX >> 11 ), ( posY >> 11 ) - 4);
                    int bar2 = ((World) parent).collisionAt( ( posX >> 11 ), ( posY >> 11 ) - 5);
                    if ( bar1 == 9 && bar2 == 0 ) // up to duck
                    {
                        flags3 &= ~0x04;
                        setSequence( 10 ); // turn
                        state = 9;
                        return;
                    }
                    else return;
                }

                {
                    int tile1 = ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) - 1);
                    if ( tile1 == 10 ) // can jump up one
                    {
                        flags &= ~1; // look right
                    }
                }

                // Both probes can shift posX by a cell through canStepOnto, and the cell reads
                // below use the shifted position.
                boolean top = canStepOnto( posX >> 11, ( posY >> 11 ) + 1);
                boolean higher = canStepOnto( posX >> 11, ( posY >> 11 ) + 3 );
                boolean jumpUp = higher || top;

                int tile1 = ((World) parent).collisionAt( ( posX >> 11 ) - 1, posY >> 11 );
                int tile2 = ((World) parent).collisionAt( posX >> 11, posY >> 11);
                int tile3 = ((World) parent).collisionAt( ( posX >> 11 ) + 1, posY >> 11);

                // Code 14 at foot level here or to the left shifts the sprite 4 px and starts the
                // climb in state 14 with flags bit 8 set.
                if ( tile2 == 14 || tile1 == 14 )
                {
                    // Grab rope
                    if ( tile1 == 14 )
                    {
                        posX -= 0x0400; // to the right
                    }
                    else
                    {
                        posX += 0x0400; // to the left
                    }

                    int rope = 29;
                    setSequence( rope ); // grab
                    flags |= 8;
                    state = 14;
                    return;
                }

                // One row up (top) uses sequence 9 and state 6; otherwise sequence 24, state 9 and
                // 0x1000 lower for either facing. Both then snap to the cell plus 0x0E00 facing
                // left, or minus 1 px facing right.
                if ( jumpUp )
                {
                    GameScreen.heroYOffset = -2048;
                    // Jump up
                    if ( top )
                    {
                        setSequence( 9 ); // jump and land
                        state = 6;
                    }
                    else
                    {
                        setSequence( 24 ); // jump above
                        state = 9;
                        posY += ( (flags&1) != 0 ) ? 0x1000 : 0x1000;
                    }
                    posX &= ~0x07FF;
                    posX += ( (flags&1) != 0 ) ? 0x0E00 : -0x0100; // center
                    return;
                }

                // Code 6 underfoot, with a code 6 on either side, moves the sprite 4 px toward it
                // and enters state 13.
                if ( tile2 == 6 ) // vent
                {
                    if ( tile1 == 6 )
                    {
                        posX -= 0x0400; // to the right
                    }
                    else
                    if ( tile3 == 6 )
                    {
                        posX += 0x0400; // to the left
                    }
                    state = 13; // duck under bar
                    return;
                }

                // Sequence 1 in state 11 is the plain jump in place, kept when any of the three
                // cells ahead (rows 0, -1, -2) is a wall.
                GameScreen.heroYOffset = -2048;
                setSequence( 1 ); // jump
                state = 11; // recover
                if ( ( flags&1 ) != 0 )
                {
                    // Jump left
                    if ( isWallTile( tile1 ) )
                    {
                        return;
                    }

                    if ( isWallTile( ((World) parent).collisionAt( ( posX >> 11 ) - 1, ( posY >> 11 ) - 1) ) )
                    {
                        return;
                    }

                    if ( isWallTile( ((World) parent).collisionAt( ( posX >> 11 ) - 1, ( posY >> 11 ) - 2) ) )
                    {
                        return;
                    }
                }
                else
                {
                    // Jump right
                    if ( isWallTile( tile3 ) )
                    {
                        return;
                    }

                    if ( isWallTile( ((World) parent).collisionAt( ( posX >> 11 ) + 1, ( posY >> 11 ) - 1) ) )
                    {
                        return;
                    }

                    if ( isWallTile( ((World) parent).collisionAt( ( posX >> 11 ) + 1, ( posY >> 11 ) - 2) ) )
                    {
                        return;
                    }
                }

                // With the way ahead clear, the airborne bit is set, 0x02 cleared, and sequence 11
                // in state 10 hands control to slideDown.
                flags3 |= 0x010; // do snap to floor
                flags3 &= ~2;
                setSequence( 11 );
                if ( jumpTimer != 0 ) frame = 1;

                phase = 0;
                state = 10;
                return;
            }

            // Hang from a bar
            if( ( GameScreen.lastKeys & 0x8002 ) != 0 ) // down
            {
                // Down while on a bar lets go; otherwise sequence 17 and the ducking bit give a
                // crouch.
                if ( ( flags3&0x04 ) != 0 )
                {
                    flags3 &= ~0x04;
                    return;
                }

                setSequence( 17 );
                flags3 |= 1;
                flags3 &= ~2;
                return;
            }
        }

        // The fire and run keys (0x1560) do nothing while turning or on a bar.
        if ( ( GameScreen.lastKeys & 0x1560 ) != 0 ) // fire release // run release
        {       
            if ( turning )
            {
                return;
            }

            if ( ( flags3&0x04 ) != 0 ) // on bar
            {
                return;
            }

            // With 0x02 armed by the run-up, frame and frameTimer are zeroed so throwFireball
            // spawns its shot on this same tick.
            if ( ( flags3&0x02 ) != 0 )
            {
                state = 4; // fire
                frame = 0;
                frameTimer = 0;
                throwFireball();
                return;
            }

            // punch the biker
            int[] range2 = getBounds();
            // Punch: a target must carry the exact counter value 0x03000003, share the pixel row,
            // and be active (state not 21, fireCooldown not negative). It must also overlap, or
            // face the same way within 0x1000 (16 px) in front.
            for ( int i = 0; i < 64; i++ )
            {
                if ( GameScreen.world.objects[ i ] != null && GameScreen.world.objects[ i ].counter == 0x03000003 )
                {
                    if ( ((Sprite)GameScreen.world.objects[i]).posY >> 8 == posY >> 8 )
                    {
                        BossEnemy e = ((BossEnemy)GameScreen.world.objects[ i ]);
                        if ( e.state != 21 && e.fireCooldown >= 0 )
                        {
                            if ( overlaps( range2, e.getBounds() ) || 
                                 ( e.flags&1 ^ flags&1 ) == 0 && ((Sprite)e).posY >> 8 == posY >> 8 &&  
                                 ( ( ( flags&1 ) != 0 ) ? ( e.posX <= posX && e.posX >= posX - 0x1000 ) 
                                                        : ( e.posX >= posX && e.posX <= posX + 0x1000 ) ) )
                            {
                                // The target is pushed 1536 (6 px) ahead and turned away, and
                                // writeInt stores the current second plus 30. Both sprites then
                                // enter recovery states, and stats[2] counts the punch.
                                if ( ( flags&1 ) != 0 )
                                {
                                    e.posX = posX - 1536;
                                    e.flags |= 1;
                                }
                                else
                                {
                                    e.posX = posX + 1536;
                                    e.flags &= ~1;
                                }
                                GameScreen.stats[ 2 ]++;
                                setSequence( 20 ); // ragdoll
                                e.setSequence( 10 ); // recoil
                                e.writeInt( 2, (int)( System.currentTimeMillis() / 1000 ) + 30 );
                                state = 11; // recover
                                e.state = 21; // ragdoll recover
                                GameScreen.playSound( 12 );
                                return;
                            }
                        }
                    }
                }
            }

            // Keys still held outside missions 6 and 9 start the run-up in state 3.
            if ( ( GameScreen.pressedKeys & 0x1560 ) != 0 ) // still held
            {
                if ( GameScreen.missionNumber != 6 && GameScreen.missionNumber != 9 )
                {
                    {
                        state = 3; // run
                        startRun();
                    }
                }
            }
        }


        if ( ( GameScreen.lastKeys & 0x0804 ) != 0 ) // left button
        {
            // Left while facing right only turns. On a bar it just flips the facing; otherwise
            // sequence 19 or 18 plays in state 11.
            if ( ( flags&1 ) == 0 )
            {
                flags |= 1;
                if ( ( flags3&0x04 ) != 0 )
                {
                    return; // don't jump off rope
                }
                setSequence( ( (flags3&1) != 0 ) ? 19 : 18 ); // turn and stand
                state = 11; // recover
                return;
            }

            // Wall probes 5 px behind posX: both at 4 px up when ducking, otherwise at 8 and 16 px
            // up.
            int collideleft1 = ((World) parent).collisionAtPixel( ( posX - 0x500 ) >> 8, ( posY >> 8 ) + ( ( flags3&1 ) != 0 ? -4 : -8 ) );
            int collideleft2 = ((World) parent).collisionAtPixel( ( posX - 0x500 ) >> 8, ( posY >> 8 ) + ( ( flags3&1 ) != 0 ? -4 : -16 ) );
            if ( !isWallTile( collideleft1 ) && !isWallTile( collideleft2 ) )
            {
                flags3 &= ~2; // turn around

                // Speeds per tick: ducking 2 px and bar bit 1 px, both through jumpStep, or 1.5 px
                // walking through walkStep.
                if ( ( flags3&1 ) != 0 )
                {
                    phase = -512;
                    state = 2; // jump
                    jumpStep();
                }
                else
                {
                    if ( ( flags3&4 ) != 0 /*turbo*/ )
                    {
                        phase = -256;
                        state = 2; // jump
                        jumpStep();
                    }
                    else
                    {
                        phase = -384;
                        state = 1; // walk
                        walkStep();
                    }
                }
            }
            else
            {
                // Blocked: only the idle sequence is shown.
                setSequence( ( (flags3&1) != 0 ) ? 4 : 0 );
            }
            return;
        }


        if ( ( GameScreen.lastKeys & 0x2008 ) != 0 ) // right button
        {
            if ( ( flags&1 ) != 0 )
            {
                flags &= ~1;
                if ( ( flags3&0x04 ) != 0 )
                {
                    return; // can't jump from the rope
                }
                setSequence( ( (flags3&1) != 0 ) ? 19 : 18 ); // turn and stand
                state = 11; // recover
                return;
            }

            // Mirrors the left branch, but the wall probes sit 4 px ahead instead of 5.
            int collideright1 = ((World) parent).collisionAtPixel( ( posX + 0x400 ) >> 8, ( posY >> 8 ) + ( ( flags3&1 ) != 0 ? -4 : -8 ) );
            int collideright2 = ((World) parent).collisionAtPixel( ( posX + 0x400 ) >> 8, ( posY >> 8 ) + ( ( flags3&1 ) != 0 ? -4 : -16 ) );
            if ( !isWallTile( collideright1 ) && !isWallTile( collideright2 ) )
            {
                flags3 &= ~2; // turn around

                if ( ( flags3&1 ) != 0 )
                {
                    phase = 512;
                    state = 2; // jump
                    jumpStep();
                }
                else
                {
                    if ( ( flags3&4 ) != 0 /*turbo*/ )
                    {
                        phase = 256;
                        state = 2; // jump
                        jumpStep();
                    }
                    else
                    {
                        phase = 384;
                        state = 1; // walk
                        walkStep();
                    }
                }
            }
            else
            {
                setSequence( ( (flags3&1) != 0 ) ? 4 : 0 );
            }
            return;
        }

        // Idle sequence by posture. With 0x02 armed, the fire sequence is held on its last frame;
        // the frame count comes from sheet.sequenceTable at sequence * 2.
        if ( ( flags3&0x02 ) == 0 )
        {
            if ( ( flags3&1 ) != 0 )
            {
                setSequence( 4 );
            }
            else if ( ( flags3&0x04 ) != 0 )
            {
                setSequence( 22 );
            }
            else
            {
                setSequence( 0 );
            }
        }
        else
        {
            if ( ( flags3&1 ) != 0 )
            {
                setSequence( 8 ); // turbo (fire)
            }
            else
            {
                setSequence( 6 ); // turbo (fire)
            }
            frame = super.sheet.sequenceTable[ sequence * 2 ] - 1;
        }
    }


    void walkStep()
    {
        // Phase is applied here and zeroed during walkAndSnap so that its mid-air drift does not
        // add it again; it is restored when the step stays on the ground.
        int phase1 = phase;
        posX += phase;
        phase = 0;

        if ( walkAndSnap() )
        {
            state = 0;
            return;
        }

        phase = phase1;
        // Wall probe 5 px ahead facing left or 4 px facing right, at 4 px up when ducking,
        // otherwise at 8 and 16 px up.
        int collideright1 = ((World) parent).collisionAtPixel( ( posX >> 8 ) + ( ( flags&1 ) != 0 ? -5 : 4 ), ( posY >> 8 ) + ( ( flags3&1 ) != 0 ? -4 : -8 ) );
        int collideright2 = ((World) parent).collisionAtPixel( ( posX >> 8 ) + ( ( flags&1 ) != 0 ? -5 : 4 ), ( posY >> 8 ) + ( ( flags3&1 ) != 0 ? -4 : -16 ) );
        if ( !isWallTile( collideright1 ) && !isWallTile( collideright2 ) )
        {
            setSequence( 32 ); // walking

            int keys = ( ( flags&1 ) != 0 ) ? 0x0804 : 0x2008;
            // On the frame whose value is 1, holding the direction key turns the walk into a jump
            // at 1024 (4 px) per tick.
            if ( getFrameValue() == 1 && ( GameScreen.lastKeys & keys ) != 0 )
            {
                phase = ( ( flags&1 ) != 0 ) ? -1024 : 1024;
                state = 2; // jump
            }

            if ( isAnimDone() )
            {
                phase = 0;
                state = 0; // stop
            }
        }
        else
        {
            phase = 0;
            state = 0; // stop
            setSequence( ( (flags3&1) != 0 ) ? 4 : 0 );
        }
    }


    void jumpStep()
    {
        // With the bar bit set, the move goes hand over hand along a bar. The cell ahead four rows
        // up must hold code 9, 10, 11 or 12; otherwise the player drops.
        if ( ( flags3&4 ) != 0 )
        {
            posX += phase;

            int hang1 = ((World) parent).collisionAt( ( posX >> 11 ) + ( ( flags&1 ) != 0 ? -1 : 1 ), ( posY >> 11 ) - 4);
            if ( hang1 != 9 && hang1 != 10 && hang1 != 11 && hang1 != 12 )
            {
                flags3 &= ~4;
                setSequence( 23 ); // falling
                state = 0;
                return;
            }

            // A wall two rows up ahead stops the move in state 0.
            if ( isWallTile( ((World) parent).collisionAt( ( posX >> 11 ) + ( ( flags&1 ) != 0 ? -1 : 1 ), ( posY >> 11 ) - 2) ) )
            {
                state = 0;
                setSequence( 22 ); // falling
                return;
            }

            int hang2 = ((World) parent).collisionAt( ( posX >> 11 ) + ( ( flags&1 ) != 0 ? -1 : 1 ), ( posY >> 11 ) - 4);

            // Facing left at code 10, or facing right at code 12, ends the bar: two cells along, 3
            // px up, facing reversed, sequence 35 and state 6.
            if ( ( flags&1 ) != 0 )
            {
                if ( hang2 == 10 )
                {
                    posX -= 0x1000; // to the left
                    posY -= 0x0300;
                    flags3 &= ~4;
                    phase = 0;
                    flags &= ~1;
                    setSequence( 35 ); // hang onto bar
                    state = 6;
                    return;
                }
            }
            else if ( hang2 == 12 )
            {
                posX += 0x1000; // to the right
                posY -= 0x0300;
                flags3 &= ~4;
                phase = 0;
                flags |= 1;
                setSequence( 35 ); // hang onto bar
                state = 6;
                return;
            }

            setSequence( 21 ); // hanging
        }
        else
        {
            // On the ground this follows walkStep: snap first, then stop at a wall ahead.
            int phase1 = phase;
            posX += phase;
            phase = 0;

            if ( walkAndSnap() )
            {
                state = 0;
                return;
            }

            phase = phase1;

            int collideright1 = ((World) parent).collisionAtPixel( ( posX >> 8 ) + ( ( flags&1 ) != 0 ? -5 : 4 ), ( posY >> 8 ) + ( ( flags3&1 ) != 0 ? -4 : -8 ) );
            int collideright2 = ((World) parent).collisionAtPixel( ( posX >> 8 ) + ( ( flags&1 ) != 0 ? -5 : 4 ), ( posY >> 8 ) + ( ( flags3&1 ) != 0 ? -4 : -16 ) );
            if ( isWallTile( collideright1 ) || isWallTile( collideright2 ) )
            {
                phase = 0;
                state = 0; // stop
                setSequence( ( (flags3&1) != 0 ) ? 4 : 0 );
                return;
            }

            if ( ( flags3&1 ) != 0 )
            {
                setSequence( 3 ); // jump
            }
            else
            {
                setSequence( 2 ); // jump
            }
        }

        // Once the frame value is not 0xFF and no direction key is held, this tick's phase is
        // undone and the move stops. With up held and flags3 entirely zero, it becomes the floor
        // slide at frame 1.
        if ( getFrameValue() != 0xFF && ( GameScreen.lastKeys & 0x280C ) == 0 ) // left or right
        {
            posX -= phase;
            phase = 0;
            state = 0; // stop
            if ( ( GameScreen.lastKeys & ( 0x1 | 0x0200 ) ) != 0 )
                if ( flags3 == 0 )
                {
                    state = 10; // slideOnFloor
                    setSequence( 11 ); // slide on floor
                    frame = 1;
                }
        }
    }


    void startRun()
    {
        // Frame 1 of the run-up sets 0x02, arming chooseAction to throw on the next fire key; when
        // the sequence ends, state 4 throws.
        if ( ( flags3&1 ) != 0 ) // run
        {
            setSequence( 7 ); // start turbo
            if ( frame == 1 )
            {
                flags3 |= 0x02;
            }
        }
        else
        {
            setSequence( 5 ); // start run
            if ( frame == 1 )
            {
                flags3 |= 0x02;
            }
        }

        if ( !isAnimDone() ) return;
        state = 4; // fire
    }


    void throwFireball()
    {
        if ( ( flags3&1 ) != 0 )
        {
            setSequence( 8 ); // fire turbo
        }
        else
        {
            setSequence( 6 ); // fire one
        }

        boolean crouch = ( flags3&1 ) != 0;

        // The spawn point is 19 px ahead and 18 px up when standing, or 18 and 14 px when ducking,
        // mirrored when facing left.
        int missileX = crouch ? ( 18 * 256 ) : ( 19 * 256 );
        int missileY = crouch ? ( 14 * 256 ) : ( 18 * 256 );
        if ( ( flags&1 ) != 0 ) missileX = -missileX;

        // A shot spawns only on the tick with frame 0 and frameTimer 0, so one per pass through
        // the sequence; stats[0] counts shots.
        if ( frame == 0 && frameTimer == 0 )
        {
            new Tracer( this, posX + missileX, posY - missileY, (flags&1) != 0, false, 0xFF0000 );
            GameScreen.stats[ 0 ]++;
        }

        if ( !isAnimDone() ) return;
        state = 0; // stand
    }


    void slideDown()
    {
        // Except on frame values 0xFF and 10, the slide moves by phase and tries a ledge like
        // walkAndSnap. It tests row +2 only and places the sprite one cell lower (0x800) instead
        // of two.
        if ( getFrameValue() != 0xFF && getFrameValue() != 10 )
        {
            posX += phase;

            int ox = posX;
            int oy = posY;
            posX += ( (flags&1) != 0 ) ? 0 : 0x0300;
            posX &= ~0x7FF;
            posY &= ~0x7FF;
            posY -= 0x0100;
            boolean success = canStepOnto( posX >> 11, ( posY >> 11 ) + 2 );

            // Self-correct
            if ( success )
            {
                boolean bar = false;

                for ( int x = -1; x <= 1; x++ )
                {
                    int tile = ((World) parent).collisionAt( ( posX >> 11 ) + x, ( posY >> 11 ) - 1);
                    if ( isWallTile( tile ) )
                    {
                        bar = true;
                    }
                }


                if ( !bar )
                {
                    setSequence( 33 ); // walk onto floor
                    state = 7; // stand
                }
                else
                {
                    setSequence( 13 ); // duck onto floor
                    state = 6;
                }
                posX &= ~0x7FF;
                posX += ( ( flags&1 ) != 0 ) ? 0x0D00 : -0x0100; // center
                posY += 0x0800;
                return;
            }
            else
            {
                posX = ox;
                posY = oy;
            }
        }


        // Check for walls ahead at head, body and feet height
        int bar1 = ((World) parent).collisionAtPixel( ( posX >> 8 ) + ( ( flags&1 ) != 0 ? -4 : 4 ), ( posY >> 8 ) - 16 );
        // Probes 4 px ahead at 16 and 8 px up. The third probe is at foot level only when posY is
        // above lastGroundY; otherwise it repeats the 16 px probe.
        int bar2 = ((World) parent).collisionAtPixel( ( posX >> 8 ) + ( ( flags&1 ) != 0 ? -4 : 4 ), ( posY >> 8 ) - 8 );

        int tile = ( lastGroundY <= posY )
            ? bar1
            : ((World) parent).collisionAtPixel( ( posX >> 8 ) + ( ( flags&1 ) != 0 ? -4 : 4 ), posY >> 8 );

        // Blocked by a wall
        if ( isWallTile( bar1 ) || isWallTile( bar2 ) || isWallTile( tile ) )
        {
            // Back off until clear
            if ( phase != 0 )
            {
                // Backs off one pixel per step against phase until clear. res keeps bar2 from the
                // last blocked position, and that value decides whether a slide-down follows.
                int res;
                do
                {
                    posX += ( phase > 0 ) ? -256 : 256;

                    res = bar2;
                    bar1 = ((World) parent).collisionAtPixel( ( posX >> 8 ) + ( ( flags&1 ) != 0 ? -4 : 4 ), ( posY >> 8 ) - 16 );
                    bar2 = ((World) parent).collisionAtPixel( ( posX >> 8 ) + ( ( flags&1 ) != 0 ? -4 : 4 ), ( posY >> 8 ) - 8 );

                    tile = ( lastGroundY <= posY )
                        ? bar1
                        : ((World) parent).collisionAtPixel( ( posX >> 8 ) + ( ( flags&1 ) != 0 ? -4 : 4 ), posY >> 8 );
                }
                while ( isWallTile( bar1 ) || isWallTile( bar2 ) || isWallTile( tile ) );

                // Slide down here
                if ( ( flags&1 ) == 0 )
                {
                    // Facing right with res code 10 or 11, or facing left with 12 or 11, the
                    // sprite snaps into the cell. It sits 0x700 or 0x500 across and three cells
                    // lower, then sequence 10 starts in state 9.
                    if ( res == 10 || res == 11 )
                    {
                        setSequence( 10 ); // slide down
                        state = 9;
                        posX &= ~0x7FF;
                        posX += 1024 + 768;
                        posY &= ~0x7FF;
                        posY += 2048 * 3;
                        phase = 0;
                        return;
                    }
                }
                else
                {
                    if ( res == 12 || res == 11 )
                    {
                        setSequence( 10 ); // slide down
                        state = 9;
                        posX &= ~0x7FF;
                        posX += 1024 + 256;
                        posY &= ~0x7FF;
                        posY += 2048 * 3;
                        phase = 0;
                        return;
                    }
                }
            }

            // stop the slide
            posX &= ~0x7FF;
            // Otherwise the sprite is centred in its cell and chooseAction decides within this
            // tick.
            posX += 0x0400; // center
            phase = 0;
            state = 0; // stand
            chooseAction();
            return;
        }


        // Frame value 10: up to four drops of 4 px (attempts 0, 4, 8, 12) look for floor under the
        // feet.
        if ( getFrameValue() == 10 )
        {
            // Fall over just after the barrier
            for ( int attempts = 0; attempts < 16; attempts += 4 )
            {
                int check = ((World) parent).collisionAtPixel( posX >> 8, ( posY >> 8 ) + 1);
                if( isSolidTile( check ) ) break;
                posY += 0x0400;
            }
            int check = ((World) parent).collisionAtPixel( posX >> 8, ( posY >> 8 ) + 1);
            // Floor found: motion stops and the sprite climbs out pixel by pixel, staying in this
            // state.
            if( isSolidTile( check ) )
            {
                // Cancelled in mid-air
                phase = 0;
                check = ((World) parent).collisionAtPixel( posX >> 8, posY >> 8 );
                while( isSolidTile( check ) )
                {
                    posY -= 0x0100;
                    check = ((World) parent).collisionAtPixel( posX >> 8, posY >> 8 );
                }
                return;
            }

            // No floor: half the speed carries into the fall and chooseAction runs. Sequence 23 at
            // frame 2 then replaces whatever it chose, and facing left moves the sprite 5 px back.
            phase /= 2;
            GameScreen.heroYOffset = 8;
            state = 0;
            chooseAction();
            setSequence( 23 ); // falling
            frame = 2;
            if ( ( flags&1 ) != 0 )
            {
                posX -= 1024 + 256; // left
            }
        }
        else if ( getFrameValue() != 0xFF )
        {
            // Other frame values slide at 0x800 (8 px) per tick.
            if ( ( flags&1 ) != 0 )
            {
                phase = -0x0800;
            }
            else
            {
                phase = 0x0800;
            }

            // Catch rope
            if ( ((World) parent).collisionAt( posX >> 11, ( posY >> 11 ) - 3) == 11 )
            {
                // Code 11 three rows up catches a bar: two cells down, bar bit set, state 0.
                posY += 0x1000;
                flags3 |= 4;
                state = 0;
                return;
            }


            // Frame value 0 lifts 3 px and 1 lifts 2 px. Value 3 falls through into 2 for a 3 px
            // drop, while 2 alone drops 2 px. After a drop, being inside the floor ends the slide.
            switch( getFrameValue() )
            {
                case 0: // clear the floor for the slip
                {
                    posY -= 0x0100;
                    posY -= 0x0200;
                }
                break;
                case 1:
                    posY -= 0x0200;
                    break;


                case 3: // slide down stair
                    posY += 0x0100; // below
                case 2: // slide down a gradual slope
                    posY += 0x0200; // below

                    // Go to standing state
                    tile = ((World) parent).collisionAtPixel( posX >> 8, posY >> 8 );
                    if ( isSolidTile( tile ) )
                    {
                        while( isSolidTile( tile ) )
                        {
                            posY -= 0x0100; // one pixel up to get off the floor
                            tile = ((World) parent).collisionAtPixel( posX >> 8, posY >> 8 );
                        }
                        phase = 0;
                        state = 0; // stand
                        chooseAction();
                        return;
                    }
            }
        }


        // The end of the animation, or frame 10 or later with a direction key held, returns to
        // state 0.
        if ( isAnimDone() ) state = 0; // stand
        if ( frame >= 10 && ( GameScreen.lastKeys & 0x280C ) != 0 ) // left or right
        {
            state = 0; // stand
        }
    }


    void climbVine()
    {
        // Probes use posX - 0x700 (7 px left). Up at code 15 two rows above checks the cell above
        // that: -1 or a solid cell keeps climbing. Otherwise the sprite dismounts 0x1400 higher
        // with sequence 30, clears bit 8 and enters state 11. With neither key held, nothing
        // moves.
        if( ( GameScreen.lastKeys & 0x0201 ) != 0 ) // UP
        {
            if ( ((World) parent).collisionAt( ( posX - 0x0700 ) >> 11, ( posY >> 11 ) - 2) == 15 ) // jump off (reached top)
            {
                int jump = ((World) parent).collisionAt( ( posX - 0x0700 ) >> 11, ( posY >> 11 ) - 3);
                if ( jump == -1 || isSolidTile( jump ) )
                {
                    return;
                }
                if ( ( flags&1 ) == 0 )
                {
                    posX -= 0x0200; // left
                }
                posY -= 0x1400; // above
                setSequence( 30 ); // jump onto floor
                flags &= ~8;
                state = 11;
            }

            // The frame step and the 2 px rise also run on the dismount tick; the frame wraps to 0
            // at the count from sequenceTable.
            frame++;
            if ( frame >= super.sheet.sequenceTable[ sequence * 2 ] ) frame = 0;
            posY -= 0x0200; // higher
        }
        else if( ( GameScreen.lastKeys & 0x8002 ) != 0 ) // DOWN
        {
            // Down onto a solid cell at foot level leaves the vine in state 0. Frames step
            // backward and wrap to the last, and the sprite drops 2 px per tick.
            if ( isSolidTile( ((World) parent).collisionAt( ( posX - 0x700 ) >> 11, ( posY >> 11 ) ) ) )
            {
                if ( ( flags&1 ) == 0 )
                {
                    posX -= 0x0200; // left
                }
                flags &= ~8;
                state = 0; // stand
            }

            frame--;
            if ( frame < 0 ) frame = super.sheet.sequenceTable[ sequence * 2 ] - 1;
            posY += 0x0200; // lower
        }
    }


    static boolean isSolidTile( int tile )
    {
        // Solid codes are 8, 9, 10, 12 and 15; every other value, including -1, is passable here.
        if ( tile == 8 ) return true;
        if ( tile == 10 ) return true;
        if ( tile == 12 ) return true;
        if ( tile == 15 ) return true;
        if ( tile == 9 ) return true;
        return false;
    }


    private boolean isWallTile( int tile )
    {
        // Wall codes are -1, 8, 10 and 12; unlike isSolidTile, -1 counts and 9 and 15 do not.
        if ( tile == -1 ) return true;
        if ( tile == 8 ) return true;
        if ( tile == 10 ) return true;
        if ( tile == 12 ) return true;
        return false;
    }


    /** Checks whether the top-left corner of b lies inside a, grown by the size of b */
    static boolean overlaps( int[] a, int[] b )
    {
        // Growing a left and up by b's size turns the corner test into a rectangle overlap where
        // touching left or top edges count and right or bottom ones do not. For a = [0,0,10,10]
        // and b = [8,8,12,12], a2 = [-4,-4,10,10] gives true; a b starting at x 10 gives false.
        int[] a2 = new int[4];

        int width = b[ 2 ] - b[ 0 ];
        int height = b[ 3 ] - b[ 1 ];

        a2[ 0 ] = a[ 0 ] - width;
        a2[ 1 ] = a[ 1 ] - height;
        a2[ 2 ] = a[ 2 ];
        a2[ 3 ] = a[ 3 ];

        if ( a2[ 0 ] <= b[ 0 ] && a2[ 2 ] > b[ 0 ] )
        {
            if ( a2[ 1 ] <= b[ 1 ] && a2[ 3 ] > b[ 1 ] ) return true;
        }
        return false;
    }
}
