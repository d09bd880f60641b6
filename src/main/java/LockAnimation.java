/*
 * Plays a frame-by-frame intro, one frame per paint call, and paint returns true once the last
 * text page has faded out. The static stage picks the scene, step the phase within it, and tick
 * counts frames since the last reset, so all instances share one animation. Stage 0 reveals the
 * logo. When screenState is 15, stages 1 to 5 slide in a lock actor, aim a reticle, flash LOCKED
 * and then TARGET LOST; otherwise play skips to the text pages of stage 6. drawLabel, drawAim and
 * drawStatic read stage, step and tick to pick fades and flicker.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class LockAnimation
{

	/**
	 * Because the state is static, building an instance restarts the shared animation from the
	 * clearing frame.
	 */
	LockAnimation()
	{
		font = Font.getFont( 0, 0, 8 );
		random = new Random();
		step = 0;
		stage = -1;
		tick = 0;
	}

	final boolean paint( Graphics g )
	{
		switch ( stage )
		{
			case -1:
				g.setColor( 0 );
				g.setClip( 0, 0, 128, 142 );
				g.fillRect( 0, 0, 128, 142 );
				// The lock actor is only created on this path, and only stages 1 to 5 use it; the
				// other path jumps straight to stage 6.
				if ( GameCanvas.screenState == 15 )
				{
					lock = new Actor( 0, null, 0, 105 );
					lock.setAnim( 2 );
				}
				tick = 0;
				step = 0;
				stage = 0;
				// fall through

			case 0:
				// The clip is centred and widens by 4 px per tick; at tick 32 its left edge
				// reaches 0, the full width shows and the stage ends.
				g.setClip( ( 128 - tick * 4 ) / 2, 0, tick * 4, 142 );
				g.drawImage( GameCanvas.logoImage, 4, 2, 0 );
				if ( ( 128 - tick * 4 ) / 2 <= 0 )
				{
					if ( GameCanvas.screenState == 15 )
					{
						step = 0;
						tick = 0;
						stage = 1;
					}
					else
					{
						step = 6;
						tick = 0;
						stage = 6;
					}
				}
				// The increment runs after a reset, so the next stage starts at tick 1.
				tick++;
				break;

			case 1:
				g.setColor( 0 );
				g.setClip( 0, 0, 128, 142 );
				g.fillRect( 0, 0, 128, 142 );
				g.drawImage( GameCanvas.logoImage, 4, 2, 0 );
				step = 0;
				tick = 0;
				stage = 2;
				// fall through

			case 2:
				g.setColor( 0 );
				g.setClip( 0, 50, 128, 70 );
				g.fillRect( 0, 0, 70, 142 );
				lock.x += 512;
				lock.paint( g );
				tick++;
				// Each frame adds 512, so the slide lasts (16384 minus the starting x) / 512
				// frames.
				if ( lock.x >= 16384 )
				{
					step = 0;
					tick = 0;
					stage = 3;
				}
				break;

			case 3:
				g.setColor( 0 );
				g.setClip( 0, 50, 128, 142 );
				g.fillRect( 0, 0, 128, 142 );
				// Step 0 holds for ten frames before the shadow starts to move.
				if ( step == 0 && tick >= 10 )
				{
					step = 1;
					tick = 0;
				}
				if ( step >= 1 )
				{
					g.setClip( 0, 50, 128, 90 );
					if ( tick <= 47 )
					{
						g.setColor( 0x404040 );
						// The ellipse x is 2 * tick - 22, reaching 72 at tick 47; it then steps
						// back 4 px per tick to 51 at tick 51 and stays there.
						g.fillArc( ( 8 + tick * 2 ) - 30, 100, 30, 10, 0, 360 );
					}
					else
					if ( tick <= 51 )
					{
						g.setColor( 0x404040 );
						g.fillArc( 51 + ( 51 - tick ) * 4, 100, 30, 10, 0, 360 );
					}
					else
					{
						g.setColor( 0x404040 );
						g.fillArc( 51, 100, 30, 10, 0, 360 );
						if ( tick >= 60 )
							drawStatic( g, ( ( 16 * ( tick - 60 ) ) / 20 << 16 ) + ( 176 * ( tick - 60 ) / 20 << 8 ) + ( 16 * ( tick - 60 ) ) / 20 );
						if ( tick >= 80 )
							step = 2;
					}
				}
				lock.paint( g );
				if ( step >= 2 )
				{
					drawStatic( g, 0x10b010 );
					// Step 2 is set at tick 80, and this check sees the same tick, so stage 4
					// begins in that frame.
					if ( tick >= 80 )
					{
						step = 0;
						tick = 0;
						stage = 4;
					}
				}
				tick++;
				break;

			case 4:
				g.setClip( 0, 50, 128, 142 );
				g.fillRect( 0, 0, 90, 142 );
				if ( step == 0 )
				{
					aimX = -15;
					aimY = 115;
					step++;
					tick = 0;
				}
				if ( step == 1 )
				{
					// The reticle slides right 2 px per tick, is clamped at 66 from tick 33, and
					// is held there until tick 50.
					aimX = tick * 2;
					if ( aimX >= 66 )
					{
						aimX = 66;
						aimY = 115;
						if ( tick >= 50 )
						{
							step = 2;
							tick = 0;
						}
					}
				}
				g.setColor( 0x404040 );
				g.fillArc( 51, 100, 30, 10, 0, 360 );
				lock.paint( g );
				if ( step >= 2 )
				{
					g.setClip( 0, 0, 128, 142 );
					// Adding 0x301030 times tick % 5 brightens from 0x10b010 up to 0xd0f0d0 with
					// no carry between channels.
					g.setColor( 0x10b010 + 0x301030 * ( tick % 5 ) );
					g.drawLine( 73, 86, 88, 86 );
					g.drawLine( 88, 86, 95, 93 );
					g.setColor( 0x10b010 );
					// In each 96-tick cycle the first 17 ticks clear the box. Other ticks plot a
					// pixel at column tick % 96 % 16 and row 2 * (tick % 96 / 16), so rows fill
					// left to right, on about two thirds of ticks.
					if ( tick % 96 <= 16 )
					{
						g.setColor( 0 );
						g.fillRect( 94, 95, 35, 20 );
					}
					else
					{
						g.setColor( 0x10b010 );
						if ( ( random.nextInt() & 0xff ) % 6 >= 2 )
							g.fillRect( 94 + tick % 96 % 16, 95 + tick % 96 / 16 * 2, 1, 1 );
					}
					// Tick is not reset here, so the LOCKED phase runs from tick 96 until tick
					// 150.
					if ( tick >= 96 )
						step = 3;
				}
				g.setClip( 0, 50, 128, 80 );
				drawStatic( g, 0x10b010 );
				drawAim( g );
				if ( step >= 3 )
				{
					g.setColor( 0xff0000 - 0x100000 * ( tick % 5 ) );
					if ( ( random.nextInt() % 5 ) >= 2 )
						g.fillRect( 63 + ( random.nextInt() % 3 - 1 ), 90 + ( random.nextInt() % 3 - 1 ), 2, 2 );
					else
						g.fillRect( 63, 90, 2, 2 );
					// LOCKED shows for 6 of every 11 ticks.
					if ( tick % 11 <= 5 )
					{
						g.setColor( 0xff0000 );
						GameCanvas.textRenderer.drawText( g, "LOCKED", 4, 126, 36 );
					}
					if ( tick >= 150 )
					{
						step = 0;
						tick = 0;
						stage = 5;
					}
				}
				tick++;
				break;

			case 5:
				g.setClip( 0, 50, 128, 90 );
				g.fillRect( 0, 0, 128, 142 );
				if ( step == 0 )
				{
					lock.setAnim( 20 );
					step = 1;
				}
				lock.x -= 768;
				if ( step <= 2 )
				{
					g.setColor( 0x404040 );
					g.fillArc( 51, 100, 30, 10, 0, 360 );
				}
				if ( step == 1 )
				{
					lock.paint( g );
					g.setClip( 0, 50, 128, 90 );
					if ( tick <= 20 )
						drawStatic( g, 0x10b010 );
					else
						drawStatic( g, ( ( 16 * ( 40 - tick ) ) / 20 << 16 ) + ( 176 * ( 40 - tick ) / 20 << 8 ) + ( 16 * ( 40 - tick ) ) / 20 );
					drawAim( g );
					if ( tick >= 40 )
					{
						step = 2;
						tick = 0;
					}
				}
				if ( step == 2 )
				{
					g.setColor( 0xff0000 );
					GameCanvas.textRenderer.drawText( g, "TARGET LOST", 64, 90, 33 );
					if ( tick >= 20 )
					{
						step = 3;
						tick = 0;
					}
				}
				if ( step == 3 )
				{
					// The grey ellipse and the red text fade to black over 20 ticks; at tick 10
					// they are 0x202020 and 0x7f0000.
					g.setColor( ( 64 * ( 20 - tick ) / 20 << 16 ) + ( 64 * ( 20 - tick ) / 20 << 8 ) + ( 64 * ( 20 - tick ) ) / 20 );
					g.fillArc( 51, 100, 30, 10, 0, 360 );
					g.setColor( ( ( 255 * ( 20 - tick ) ) / 20 << 16 ) );
					GameCanvas.textRenderer.drawText( g, "TARGET LOST", 64, 90, 33 );
					if ( tick >= 20 )
					{
						step = 0;
						tick = 0;
						stage = 6;
					}
				}
				tick++;
				break;

			case 6:
				g.setClip( 0, 50, 128, 90 );
				g.fillRect( 0, 0, 128, 142 );
				if ( GameCanvas.screenState != 15 )
				{
					g.setColor( 0xc0c0c0 );
					GameCanvas.textRenderer.drawText( g, "NEXT", 105, 132, 0 );
				}
				// Each page shows three messages from index step for 40 ticks. The entry from
				// stage 0 starts at step 6, skipping the first six messages.
				if ( step < messages.length - 6 )
				{
					for ( int i = 0; i < 3; i++ )
					{
						// On the page at step 6, the middle line is the version text, built on
						// first use.
						if ( step == 6 && i == 1 )
						{
							if ( GameCanvas.versionText == null )
								GameCanvas.initVersion();
							drawLabel( g, GameCanvas.versionText, 80 + i * 20 );
						}
						else
						{
							drawLabel( g, messages[ step + i ], 80 + i * 20 );
						}
					}

					// The page at step 30 adds messages[33] as a fourth line, so advancing adds 4
					// and the next page is 34.
					if ( step == 30 )
						drawLabel( g, messages[ step + 3 ], 140 );
					if ( tick == 40 )
					{
						if ( step == 30 )
							step++;
						step += 3;
						tick = 0;
					}
				}
				else
				if ( step == messages.length - 6 )
				{
					drawLabel( g, messages[ step ], 70 );
					drawLabel( g, messages[ step + 1 ], 90 );
					drawLabel( g, messages[ step + 2 ], 110 );
					drawLabel( g, messages[ step + 3 ], 130 );
					if ( tick == 40 )
					{
						step = messages.length - 2;
						tick = 0;
					}
				}
				else
				{
					drawLabel( g, messages[ step ], 90 );
					drawLabel( g, messages[ step + 1 ], 110 );
					// Returning here skips the tick increment; the labels are already black at
					// tick 40.
					if ( tick == 40 )
						return true;
				}
				tick++;
				break;
		}
		return false;
	}

	/**
	 * Fades the text in over ticks 0 to 10, holds it white, then fades it out over ticks 30 to 40;
	 * for example, tick 5 gives 0x7f7f7f.
	 */
	private final void drawLabel( Graphics g, String s, int y )
	{
		if ( tick <= 10 )
			g.setColor( ( ( 255 * tick ) / 10 << 16 ) + ( ( 255 * tick ) / 10 << 8 ) + ( 255 * tick ) / 10 );
		else
		if ( tick >= 30 && tick <= 40 )
			g.setColor( ( ( 255 * ( 40 - tick ) / 10 ) << 16 ) + ( ( 255 * ( 40 - tick ) / 10 ) << 8 ) + ( ( 255 * ( 40 - tick ) / 10 ) << 0 ) );
		else
			g.setColor( 0xffffff );
		GameCanvas.textRenderer.drawText( g, s, 64, y, 33 );
	}

	/**
	 * Draws an upward triangle 30 px wide and 20 px high whose apex is at (aimX, aimY - 35). It is
	 * green in stage 4 until step 3 turns it red, and it fades out over ticks 20 to 40 in other
	 * stages.
	 */
	private final void drawAim( Graphics g )
	{
		g.setClip( 0, 50, 128, 90 );
		if ( stage == 4 )
		{
			if ( step <= 2 )
			{
				if ( tick <= 20 && step == 1 )
					g.setColor( ( ( 16 * tick / 20 ) << 16 ) + ( ( 176 * tick / 20 ) << 8 ) + ( ( 16 * tick / 20 ) << 0 ) );
				else
					g.setColor( 0x10b010 + 0x301030 * ( tick % 5 ) );
			}
			else
			{
				g.setColor( 0xb01010 + 0x103030 * ( tick % 5 ) );
			}
		}
		else
		if ( tick >= 20 && tick <= 40 && step <= 1 )
			g.setColor( ( ( 16 * ( 40 - tick ) / 20 ) << 16 ) + ( ( 176 * ( 40 - tick ) / 20 ) << 8 ) + ( ( 16 * ( 40 - tick ) / 20 ) << 0 ) );
		else
			g.setColor( 0x10b010 + 0x301030 * ( tick % 5 ) );
		g.drawLine( aimX - 15, aimY - 15, aimX, ( aimY - 15 ) - 20 );
		g.drawLine( aimX + 15, aimY - 15, aimX, ( aimY - 15 ) - 20 );
		g.drawLine( aimX - 15, aimY - 15, aimX + 15, ( aimY + 5 ) - 20 );
	}

	/**
	 * Clears four corner boxes to black and fills them with random bars, lines, blocks, wave
	 * traces and a number in colour col.
	 */
	private final void drawStatic( Graphics g, int col )
	{
		g.setClip( 0, 0, 128, 142 );
		g.setColor( 0 );
		g.fillRect( 4, 50, 35, 20 );
		g.setColor( col );
		g.fillRect( 4, 50, 4 + Math.abs( random.nextInt() ) % 32, 7 );
		g.setColor( 0 );
		g.fillRect( 90, 50, 35, 20 );
		g.setColor( col );
		for ( int i = 0; i < 15; i++ )
			g.drawLine( 94 + i * 2, 58, 94 + i * 2, 54 + random.nextInt() % 5 );

		g.setColor( 0 );
		g.fillRect( 4, 130, 35, 20 );
		g.setColor( col );
		// Each block appears when nextInt() is negative, so about half the time.
		if ( random.nextInt() < 0 )
			g.fillRect( 4, 128, 5, 8 );
		if ( random.nextInt() < 0 )
			g.fillRect( 10, 128, 5, 8 );
		if ( random.nextInt() < 0 )
			g.fillRect( 16, 128, 5, 8 );
		if ( random.nextInt() < 0 )
			g.fillRect( 22, 128, 5, 8 );
		if ( random.nextInt() < 0 )
			g.fillRect( 28, 128, 5, 8 );
		g.setColor( 0 );
		g.fillRect( 51, 120, 35, 20 );
		g.setColor( col );
		for ( int i = 0; i < wave.length; i++ )
			g.fillRect( 51 + i, 131 + wave[ ( i + tick ) % wave.length ] / 16384, 1, 1 );

		for ( int i = 0; i < wave.length; i++ )
			g.fillRect( 51 + i, 131 + wave[ ( i + tick + 10 ) % wave.length ] / 16384, 1, 1 );

		g.setColor( 0 );
		g.fillRect( 98, 120, 35, 20 );
		g.setColor( col );
		// The number is always five digits, from 10000 to 99999.
		GameCanvas.textRenderer.drawText( g, "" + ( Math.abs( random.nextLong() ) % 90000L + 10000L ), 98, 128, 0 );
	}

	static Random random;
	static int stage;
	static int step;
	static Actor lock;
	static int aimX;
	static int aimY;
	static int tick;
	static Font font;
	// one period of a wave, 16.16 fixed point
	static int wave[] =
	{
		65536, 64055, 59679, 52606, 43156, 31755, 18919, 5228, -8698, -22232,
		-34761, -45719, -54612, -61036, -64701, -65443, -63227, -58153, -50451, -40470,
		-28659, -15553, -1744, 12143, 25481, 37669, 48154, 56462, 62219, 65164
	};
	/**
	 * The array is shared with GameCanvas.introText, not copied.
	 */
	static String messages[] = GameCanvas.introText;

}
