/*
 * Runs an enemy as a state machine keyed on kind, stepped once per update(): spawn (22), wander
 * between two x limits (17), chase after spotting the player (18), attack with bullets (19),
 * recover after a hit (10), stunned on a seconds timer (20) and shout (21). Byte slot 15 holds the
 * wander mode, byte 14 a tick counter shared by the wait and chase phases, and byte 13 the spawn
 * counter. Short slots 0 to 2 hold the left limit, the right limit and the wait length. reset() is
 * the damage entry that switches kind from outside, and lineOfSight acts as remaining health.
 * effect holds the icon sprite last attached above the monster.
 */
import javax.microedition.lcdui.Graphics;

class Monster extends Watcher {
	Effect effect = null;

	Monster(int mid, Sprite prev, int x, int y, int sx, int ex, long  bt, boolean awake) {
		super(mid, prev, x, y ,  (byte) 17);
		// Coordinates are 8.8 fixed point, since x >> 8 gives pixels, so 0x800 is 8 pixels: y
		// moves to the next multiple of 2048 above its row start, then up one pixel, e.g. y=1000
		// gives 3048, then 2048, then 1792.
		this.y = ((this.y + 8 * 16 * 16) & ~0x7ff) - 256;
		setShort(0, (short) sx);
		setShort(1, (short) ex);
		setShort(2, (short) bt);
		setByte(15, (byte) 1);	// mode = move L
		// Three short slots take the patrol limits and the wait length in ticks; bt is truncated
		// to a short.
		state = 50331651;
		// An awake monster starts in the spawn kind, which waits for pendingAction to become
		// nonzero before it wanders.
		if(awake) {
			setAnim(11);	// awake
			kind = 22;
		}
		// Health starts at the saved difficulty; reset() subtracts damage and kills the monster
		// once this drops below zero.
		lineOfSight = GameCanvas.instance.savedDifficulty;
	}
	
	final void update() {
		switch(kind) {
		case 22: updateSpawn(); break;
		case 17: updateWander(); break;
		case 18: updateChase(); break;
		case 19: updateAttack(); break;
		case 10: updateIdle(); break;
		case 20: updateFlee(); break;
		case 21: updateHurt(); break;
		}
	}
	// 通過点間を往復、発見で追跡
	private final void updateWander() {
		// Sight is tested only when the monster's 128-pixel cell (0x8000 in fixed point) matches
		// the cell derived from the mission x and y offsets.
		int pos1 = (x & ~0x7fff);
		int pos2 = (y & ~0x7fff);
		int pos3 = -(GameCanvas.instance.mission.x - 1024) & ~0x7fff;
		int pos4 = -(GameCanvas.instance.mission.y - 1024) & ~0x7fff;
		
		switch(getByte(15)) { 
		case 0:	// mode: wait L
			setAnim(0);
			setByte(14, (byte) (getByte(14)+1));
			if(GameCanvas.player.pendingAction == 0) {
				// With wait length 30, the smile and the facing change come at tick 20 and the
				// next mode at tick 30.
				if(getByte(14) >= getShort(2) * 2 / 3) {
					if((flags & 1) != 0) {
						setAnim(10); // smile										
					}
					flags &= ~1;
				}
				if(getByte(14) >= getShort(2)) {
					setByte(15, (byte) 1);	// mode ++
				}
			} else {
				// Once pendingAction is nonzero, each wait lasts only 5 ticks.
				if(getByte(14) >= 5) {
					flags &= ~1;
					setByte(15, (byte) 1);	// mode ++
				}
			}
			break;
		case 1:	// mode: move L
			setByte(14, (byte) 0);
			setAnim(1);
			// 256 is one pixel per tick; the position is clamped exactly to the limit before the
			// mode advances.
			x += 256/1;
			if(x >= (getShort(1) << 8)) {
				x = (getShort(1) << 8);
				setByte(15, (byte) 2);	// mode ++
			}
			break;
		case 2:	// mode: wait R
			setAnim(0);
			setByte(14, (byte) (getByte(14)+1));
			if(GameCanvas.player.pendingAction == 0) {
				if(getByte(14) >= getShort(2) * 2 / 3) {
					if((flags & 1) == 0) {
						setAnim(10); // smile										
					}
					flags |= 1;
				}
				if(getByte(14) >= getShort(2)) {
					setByte(15, (byte) 3);	// mode ++
				}
			} else {
				if(getByte(14) >= 5) {
					flags |= 1;
					setByte(15, (byte) 3);	// mode ++
				}
			}
			break;
		case 3:	// mode: move R
			setByte(14, (byte) 0);
			setAnim(1);
			x -= 256/1;
			if(x <= (getShort(0) << 8)) {
				x = (getShort(0) << 8);
				setByte(15, (byte) 0);	// mode = 0
			}
			break;
		}

		//	発見判定
		if(pos1 == pos3 && pos2 == pos4) {
			// Two eye heights are tried, 20 px and 8 px above the feet.
			if(canSee(y - 10 * 512) || canSee(y - 8 * 256)) {
				// With no pendingAction, a chase starts with a shout. Otherwise the monster fires
				// at once, turned toward GameCanvas.player (flag bit 0 set means facing lower x).
				if(GameCanvas.player.pendingAction == 0) {
					kind = 18;
					GameCanvas.playTrack(11);
					setByte(14, (byte) 0);
					setAnim(7);	// shout
					effect = new Effect(10, next, x >> 8, (y >> 8) - 28, false);
					effect.setAnim(0);
				} else {
					kind = 19;
					effect = new Effect(10, next, x >> 8, (y >> 8) - 28, false);
					effect.setAnim(1);
					if(x > GameCanvas.player.x) {
						flags |= 1;
					} else  {
						flags &= ~1;
					}
				}
			}
			return;
		}
	}
	// プレイヤーを見付け追跡
	private final void updateChase() {
		// Byte 14 counts only the ticks in which the player is seen.
		if(canSee(y - 10 * 512) 
				|| canSee(y - 8 * 256)) {
			setByte(14, (byte) (getByte(14)+1));
		}
		// Sightings needed before attacking: 11 on difficulty 0, otherwise 6; if the shout
		// animation ends first, the monster gives up and wanders.
		if(getByte(14) >=((GameCanvas.instance.savedDifficulty == 0)?(11):(6))) {
			effect = new Effect(10, next, x >> 8, (y >> 8) - 28, false);
			effect.setAnim(1);
			if(x > GameCanvas.player.x) {
				flags |= 1;
			} else  {
				flags &= ~1;
			}
			kind = 19;	// kind = attack
		} else {
			if(isAnimFinished()) {
				effect = new Effect(10, next, x >> 8, (y >> 8) - 28, false);
				effect.setAnim(2);
				kind = 17;	// kind = wander
			}
		}
	}
	// 攻撃判定
	private final void updateAttack() {
		if(getHitCode() == 0) {
			if(!isAnim(3)) {
				@SuppressWarnings("unused")
				Bullet set = new Bullet(this, x +  (((flags & 1) != 0)?(-10 * 256):(10 * 256)) , y -   20 * 256, ((flags & 1) != 0) ? (true) : (false), true);
			} else {
				@SuppressWarnings("unused")
				Bullet set = new Bullet(this, x +  (((flags & 1) != 0)?(-10 * 256):(10 * 256)) , y -   13 * 256, ((flags & 1) != 0) ? (true) : (false), true);
			}
		}

		if(!isAnim(3)) {
			setAnim(2); // shot;
		}
		if(GameCanvas.instance.savedDifficulty != 0) {
			if(getHitCode() == 1) {
				// Above difficulty 0, the animation skips ahead by 30 frames when the hit code is
				// 1.
				frameIndex += 3*10;
			}
		}
		if(isAnimFinished()) {
			// If the player is not visible, the facing is flipped for a second check and restored
			// if that also fails; the monster then shouts, or chases again with the wander mode
			// matched to its facing.
			if(!canSee(y - 10 * 512) && !canSee(y - 8 * 256)) {
				flags ^= 1;
				if(!canSee(y - 10 * 512) && !canSee(y - 8 * 256)) {
					flags ^= 1;
					if(GameCanvas.player.pendingAction == 0) {
						kind = 21;
					} else {
						setByte(14, (byte) 0);	// tm
						kind = 18;	// kind = chase
						setAnim(0);
						if((flags & 1) != 0) {
							setByte(15, (byte) 3);	// mode ++
						} else {
							setByte(15, (byte) 1);	// mode ++
						}
					}
				} else {
					// Animation 3 is picked when the player's top bound is lower than 20 px above
					// the monster, otherwise animation 2.
					if(GameCanvas.player.getBounds()[1] > (y -  (10 * 512))) {
						setAnim(3);
					} else {
						setAnim(2);						
					}
				}
			} else {
				if(GameCanvas.player.getBounds()[1] > (y -  (10 * 512))) {
					setAnim(3);
				} else {
					setAnim(2);						
				}
			}
			return;
		}
	}
	// 硬直
	private final void updateIdle() {
		if(isAnimFinished()) {
			// On odd animTicks the monster turns to the player and attacks at once.
			if((GameCanvas.instance.animTick & 1) != 0) {
				if(x > GameCanvas.player.x) {
					flags |= 1;
				} else  {
					flags &= ~1;
				}
				kind = 19;	// attack
			} else {
				if(GameCanvas.player.pendingAction == 0) {
					kind = 21;
				} else {
					GameCanvas.player.pendingAction = 155;
					if(x > GameCanvas.player.x) {
						flags |= 1;
					} else  {
						flags &= ~1;
					}
					kind = 19;	// attack
				}
			}
		}
	}
	// 気絶、時間経過で復帰
	private final void updateFlee() {
		// Flag 0x20 is set for the whole stun; the timer starts only once isActive() returns
		// false.
		flags |= 0x20;
		if(getHitCode() == 0) {
			if(effect != null) {
				GameCanvas.instance.mission.removeSprite(effect);
				effect = null;
			}
			effect = new Effect(10, next, (x >> 8) + (((flags & 1) != 0)?(-8):(8)), (y >> 8) - 8, false);
			effect.setAnim(3);
		}
		if(isActive())	return;
		// Slot int 2 holds the wake-up second set by reset(), 30 seconds after the hit; on waking,
		// the facing follows the wander mode.
		if(((int)(System.currentTimeMillis()/1000)) >= getInt(2)) {
			flags &= ~0x20;
			if(getByte(15) == 3) {
				flags |= 1;
			} else if(getByte(15) == 1) {
				flags &= ~1;
			}
			kind = 17;	// go
		}
	}
	// 叫び
	private final void updateHurt() {
		setAnim(8);
		if(effect != null) {
			GameCanvas.instance.mission.removeSprite(effect);
			effect = null;
		}
		// The effect is replaced on every call until the shout animation ends.
		effect = new Effect(10, next, x >> 8, (y >> 8) - 20, false);
		effect.setAnim(5);
		if(isAnimFinished()) {
			GameCanvas.player.pendingAction = 155;;
			kind = 17;				// wander
			if((flags & 1) != 0) {
				setByte(15, (byte) 3);	// mode
			} else {
				setByte(15, (byte) 1);	// mode
			}
		}
	}
	// ダメージ処理
	final void reset(int delta) {
		// A negative delta stuns the monster. Otherwise damage is subtracted: with health 1, a
		// delta of 1 leaves 0 and it recovers in kind 10, while a delta of 2 gives -1 and it dies,
		// counted in counters[1], with flags cut to their low 24 bits.
		if((delta < 0)) {
			setAnim(6);
			setInt(2, (int) (System.currentTimeMillis() / 1000) + 30); // after
			kind = 20;
		} else {
			lineOfSight -= delta;
			if(lineOfSight >= 0) {
				if(!isAnim(3) && !isAnim(8)) {
					setAnim(4);
				} else {
					setAnim(5);
				}
				kind = 10;	// wait 
			} else {
				LevelScene.counters[1]++;
				setAnim(6);
				GameCanvas.instance.mission.removeSprite(effect);
				flags &= 0xffffff;
				kind = 30;	// dead
			}
		}
	}

	final void paint(Graphics g) {
		super.paint(g);
	}

	private final void updateSpawn() {
		if(GameCanvas.player.pendingAction != 0) {
			kind = 17;
			return;
		} 
		// spawn
		
		if(((getByte(13) % 6) == 0)) {
			if(effect != null) {
				GameCanvas.instance.mission.removeSprite(effect);
				effect = null;
			}
			effect = new Effect(10, next, x >> 8, (y >> 8) - 24, false);
			effect.setAnim(4);
		}
		setByte(13, (byte) (getByte(13)+1));
	}
}
