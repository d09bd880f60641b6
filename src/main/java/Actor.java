/*
 * Game objects for a mission screen, each with a fixed-point position, a sprite animation and a
 * per-kind params array whose layout the constructor's kind switch sets up. Each tick update()
 * dispatches on type to one behaviour routine, and draw() either renders a line (kind 15) or a
 * sprite frame while advancing the animation clock. Actors find each other by scanning the 48
 * slots of MissionCanvas.entities, share the static alertLevel through raiseAlert, and position
 * themselves relative to a parent chain whose offsets are summed for screen coordinates.
 * getBounds, intersects, checkAt and resolveCollision supply the overlap and tile-collision tests
 * the behaviours use.
 */
import javax.microedition.lcdui.Graphics;

class Actor {
	// positions and velocities are fixed-point with 8 fractional bits
	int posX, posY;
	int velX, velY;
	int type;
	// bit 0x1000000 marks the actor as facing left (mirrored)
	int bits;
	int targetId;
	/**
	 * Visibility bits recomputed by updateFlags: 0x4 when the bounds overlap the camera, 0x1 for
	 * the 0x40000 kinds near it, 0x2 for the 0x10000 kinds well inside it.
	 */
	int flags;
	int state;
	/**
	 * Coordinate frame: screen positions add up posX and posY of every actor up this chain.
	 */
	Actor parent;
	FrameSet sprite;
	int animId;
	int frame;
	int frameTick;
	/**
	 * Reused by getBounds and handed out directly, so callers that overwrite entries (updateFlags,
	 * tryPush) change what later readers see until getBounds runs again.
	 */
	int[] bounds;
	int[] params;
	/**
	 * Hit points or countdown for most kinds; for kind 15 it is the remaining lifetime in ticks.
	 */
	int timer;
	/**
	 * For kind 15 this is the shooter, which the alert scan skips; for other kinds it is the
	 * indicator actor made by spawnChild.
	 */
	Actor child;
	/**
	 * Scratch results of scanDirection, valid only until the next call; resolveCollision reads
	 * them right after.
	 */
	static int scanStep;
	static int dirX, dirY;
	/**
	 * Set to 120 by raiseAlert; a value of 0 is treated as calm throughout.
	 */
	static int alertLevel = 0;

	Actor() {
	}

	/**
	 * x and y arrive in whole pixels and are shifted into the 8-bit fixed-point form.
	 */
	Actor(int kind, int spriteId, Actor owner, int x, int y, int initialState, boolean addFlag, int[] args) {
		this.posX = x << 8;
		this.posY = y << 8;
		this.type = kind;
		this.flags = 7;
		this.state = initialState;
		this.parent = owner;
		this.sprite = FrameSet.getInstance(spriteId);
		this.bounds = new int[4];
		// Registration happens before the kind switch, so the actor is already listed while its
		// params are still being filled in.
		MissionCanvas.addActor(this, addFlag);
		switch (this.type) {
		case 9: {
			allocParams(5);
			this.params[0] = args[0];
			this.params[1] = args[1];
			this.params[2] = args[2];
			break;
		}
		case 10: {
			allocParams(3);
			// Turns the two args into pixel limits, e.g. 2 and 6 give 31 and 95; params[0] is the
			// top stop and params[1] the bottom stop used by updateTurret.
			this.params[0] = args[0] * 16 - 1;
			this.params[1] = args[1] * 16 - 1;
			this.targetId = args[2];
			// Takes its y from the sprInfo pair whose id matches targetId; with several matches
			// the last one wins.
			for (int i = 0; i < 8; ++i) {
				if (MissionCanvas.sprInfo[i * 2] == this.targetId) {
					this.posY = MissionCanvas.sprInfo[i * 2 + 1] << 8;
				}
			}
			// Starting below the midpoint selects resting phase 3 (at the bottom) instead of 0;
			// with limits 31 and 95 and y 80 px, 80 > 63 picks 3.
			if (this.posY >> 8 > (this.params[0] + this.params[1]) / 2) {
				this.params[2] = 3;
			}
			setAnimation(0);
			break;
		}
		case 11: {
			allocParams(1);
			this.params[0] = 0;
			// With null args the actor keeps animation 0 and its default bits.
			if (args != null) {
				setAnimation(args[0]);
				this.bits |= args[1];
			}
			break;
		}
		case 14: {
			allocParams(6);
			this.params[0] = args[0] << 8;
			this.params[1] = args[1] << 8;
			this.params[2] = args[2];
			this.params[3] = args[3];
			this.params[4] = args[4];
			this.params[5] = 0;
			break;
		}
		case 458754: {
			// Gives two hit points for tickCountdown.
			this.timer += 2;
			// Rounds y to the nearest 16-pixel line and lifts it one pixel; y 37 px gives 37+8=45,
			// floored to 32, minus 1 is 31.
			this.posY = (this.posY + 2048 & 0xFFFFF000) - 256;
			allocParams(8);
			// params[0]/[1] are the left and right patrol limits in pixels; the wait counts go to
			// [3] for the left end and [2] for the right end, opposite to the args order.
			this.params[0] = args[0];
			this.params[1] = args[1];
			this.params[3] = args[2];
			this.params[2] = args[3];
			this.params[6] = 1;
			// Home height: a knocked actor that lands at or above this y recovers instead of
			// dying.
			this.params[7] = this.posY;
			if (args[4] != 0) {
				setAnimation(3);
				this.state = 23;
			}
			break;
		}
		case 196612: {
			allocParams(5);
			this.params[0] = args[0];
			this.params[1] = args[1];
			setAnimation(0);
			// Snaps x to the 8-pixel grid and adds 3 pixels, so 101 px becomes 99 px.
			this.posX &= 0xFFFFF800;
			this.posX += 768;
			this.timer = 10;
			break;
		}
		}
	}

	/**
	 * Builds a travelling line shot; the first argument is the shooter and is stored in child, not
	 * parent.
	 */
	Actor(Actor parent, int posX, int posY, boolean flip, boolean damage, int color) {
		this.type = 15;
		this.child = parent;
		this.posX = posX;
		this.posY = posY;
		allocParams(4);
		// Start x in pixels, kept so drawBeam never draws the line behind the muzzle.
		this.params[0] = posX >> 8;
		this.params[1] = color;
		// Line length of 24 pixels, later trimmed to the distance actually covered when the shot
		// stops.
		this.params[2] = 24;
		this.params[3] = damage ? 1 : 0;
		this.timer = 6;
		this.state = 31;
		this.bits |= 0x20000000;
		if (flip) {
			this.bits |= 0x1000000;
		}
		this.parent = MissionCanvas.scrollP;
		MissionCanvas.addActor(this, true);
		MissionCanvas.lastHudValue = -1;
		MissionCanvas.playTrack(6);
		boolean playAlarm = false;
		// Every on-screen 0x40000 actor other than the shooter reacts to the shot: waiting ones
		// (23) and patrolling ones (18, only when calm) turn to fire, and watching ones (19, only
		// when calm) go to state 22, which asks for an alarm.
		for (int i = 0; i < 48; ++i) {
			Actor other = MissionCanvas.entities[i];
			if (other != null && (other.type & 0x40000) != 0x0) {
				if (other != this.child) {
					if (other.hasFlag(0)) {
						if (other.state == 23) {
							MissionCanvas.playTrack(1);
							other.spawnChild(1);
							other.params[5] = 0;
							other.state = 19;
						} else if (Actor.alertLevel == 0) {
							if (other.state == 19) {
								other.state = 22;
								playAlarm = true;
							} else if (other.state == 18) {
								MissionCanvas.playTrack(1);
								other.spawnChild(1);
								other.params[5] = 0;
								other.state = 19;
							}
						}
					}
				}
			}
		}
		// No alarm while the hero is in state 25.
		if (playAlarm && MissionCanvas.hero.state != 25) {
			raiseAlert();
		}
		// Moves 16 px backwards because updateShot first advances 16 px, so the first hit test
		// runs at the spawn point.
		if ((this.bits & 0x1000000) != 0x0) {
			this.posX += 4096;
		} else {
			this.posX -= 4096;
		}
		updateShot();
	}

	/**
	 * Indices above half the frame table length are ignored; reselecting the current animation
	 * keeps frame and tick, so behaviours can call this every tick without restarting it.
	 */
	final void setAnimation(int anim) {
		if (anim > this.sprite.frameTable.length / 2) {
			return;
		}
		if (anim == this.animId) {
			return;
		}
		this.animId = anim;
		this.frameTick = (this.frame = 0);
	}

	/**
	 * frameTable holds a frame count and first row per animation, and each row has four entries:
	 * image, duration, event tick, event value. True on the final frame when it has no duration or
	 * is on its last tick, i.e. duration-1 masked to a byte.
	 */
	final boolean isLastFrame() {
		return this.frame == this.sprite.frameTable[this.animId * 2] - 1
				&& (this.sprite.rowData[(this.sprite.frameTable[this.animId * 2 + 1] + this.frame) * 4
						+ 1] == 0
						|| this.frameTick == ((short) (this.sprite.rowData[(this.sprite.frameTable[this.animId
								* 2 + 1] + this.frame) * 4 + 1] - 1) & 0xFF));
	}

	/**
	 * Returns the row's event value only on the tick named by the row; 255 means no event now.
	 */
	final short getFrameTile() {
		if ((this.sprite.rowData[(this.sprite.frameTable[this.animId * 2 + 1] + this.frame) * 4
				+ 2]) == 255) {
			return 255;
		}
		if (this.sprite.rowData[(this.sprite.frameTable[this.animId * 2 + 1] + this.frame) * 4
				+ 2] != this.frameTick) {
			return 255;
		}
		return (short) (this.sprite.rowData[(this.sprite.frameTable[this.animId * 2 + 1] + this.frame)
				* 4 + 3] & 0xFF);
	}

	/**
	 * frameSizes has four entries per image: width, height and the x and y anchor. Unmirrored,
	 * left = x - anchorX and right = left + width; mirrored, right = x + anchorX and left = right
	 * - width. With width 20, anchor 8, x 100 px: 92..112 normally, 88..108 mirrored. Values stay
	 * in fixed point.
	 */
	final int[] getBounds() {
		if (this.bounds == null) {
			this.bounds = new int[4];
		}
		if (this.sprite != null) {
			int frameIndex = (this.sprite.rowData[(this.sprite.frameTable[this.animId * 2 + 1] + this.frame)
					* 4]
					& 0xFF) * 4 & 0xFFF;
			if ((this.bits & 0x1000000) != 0) {
				this.bounds[0] = this.posX + (this.sprite.frameSizes[frameIndex + 2] << 8)
						- (this.sprite.frameSizes[frameIndex] << 8);
				this.bounds[2] = this.posX + (this.sprite.frameSizes[frameIndex + 2] << 8);
			} else {
				this.bounds[0] = this.posX - (this.sprite.frameSizes[frameIndex + 2] << 8);
				this.bounds[2] = this.posX - (this.sprite.frameSizes[frameIndex + 2] << 8)
						+ (this.sprite.frameSizes[frameIndex] << 8);
			}
			if ((this.bits & 0x2000000) != 0) {
				this.bounds[1] = this.posY + (this.sprite.frameSizes[frameIndex + 3] << 8)
						- (this.sprite.frameSizes[frameIndex + 1] << 8);
				this.bounds[3] = this.posY + (this.sprite.frameSizes[frameIndex + 3] << 8);
			} else {
				this.bounds[1] = this.posY - (this.sprite.frameSizes[frameIndex + 3] << 8);
				this.bounds[3] = this.posY - (this.sprite.frameSizes[frameIndex + 3] << 8)
						+ (this.sprite.frameSizes[frameIndex + 1] << 8);
			}
		} else if (this.type == 14) {
			this.bounds[0] = this.posX;
			this.bounds[1] = this.posY;
			this.bounds[2] = this.params[0];
			this.bounds[3] = this.params[1];
		}
		return this.bounds;
	}

	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping.
	 */
	static final boolean intersects(int[] lhs, int[] rhs) {
		if (lhs[0] > rhs[2]) {
			return false;
		}
		if (lhs[2] < rhs[0]) {
			return false;
		}
		if (lhs[1] > rhs[3]) {
			return false;
		}
		if (lhs[3] < rhs[1]) {
			return false;
		}
		return true;
	}

	/**
	 * Replaces any existing params array.
	 */
	private final void allocParams(int fieldCount) {
		this.params = new int[fieldCount];
	}

	final void updateFlags() {
		// Shots always count as visible.
		if (this.type == 15) {
			this.flags = 7;
			return;
		}
		int dx = 0;
		int dy = 0;
		for (Actor e = this.parent; e != null; e = e.parent) {
			dx += e.posX >> 8;
			dy += e.posY >> 8;
		}
		int[] bounds = getBounds();
		// Converts to pixels relative to the camera: subtracting the camera size from the near
		// edges lets each overlap test be a comparison with zero.
		bounds[0] = dx + (bounds[0] >> 8) - MissionCanvas.CAM_WIDTH;
		bounds[1] = dy + (bounds[1] >> 8) - MissionCanvas.CAM_HEIGHT;
		bounds[2] = dx + (bounds[2] >> 8);
		bounds[3] = dy + (bounds[3] >> 8);
		this.flags = 0;
		if (bounds[0] <= 0 && bounds[2] >= 0 && bounds[1] <= 0 && bounds[3] >= 0) {
			this.flags = 7;
		}
		// Looser region for 0x40000 kinds: 48 px beyond either side and 16 px above or below the
		// camera.
		if ((this.type & 0x40000) != 0x0 && bounds[0] <= 48 && bounds[2] >= -48 && bounds[1] <= 16
				&& bounds[3] >= -16) {
			this.flags |= 0x1;
		}
		// Stricter region for 0x10000 kinds: at least 8 px of the box must lie inside on each
		// horizontal side.
		if ((this.type & 0x10000) != 0x0 && bounds[0] <= -8 && bounds[2] >= 8 && bounds[1] <= 0
				&& bounds[3] >= 0) {
			this.flags |= 0x2;
		}
	}

	/**
	 * Any argument other than 1 or 2, including the 0 used throughout, tests the on-screen bit
	 * 0x4.
	 */
	final boolean hasFlag(int which) {
		if (which == 1) {
			return (this.flags & 0x1) != 0x0;
		}
		if (which == 2) {
			return (this.flags & 0x2) != 0x0;
		}
		return (this.flags & 0x4) != 0x0;
	}

	/**
	 * Only an on-screen actor can see; it asks the hero whether the path from this actor's x at
	 * height y, in the actor's facing, is clear.
	 */
	private boolean heroHit(int y) {
		if (!hasFlag(0)) {
			return false;
		}
		return MissionCanvas.hero.isPathClear(this.posX, y, (this.bits & 0x1000000) != 0x0);
	}

	/**
	 * Only kinds 196612 and 458754 react; the result is true for every kind.
	 */
	boolean handleEvent(int amount) {
		switch (this.type) {
		case 196612: {
			takeDamage(amount);
			break;
		}
		case 458754: {
			tickCountdown(amount);
			break;
		}
		}
		return true;
	}

	/**
	 * A negative amount (from tryPush) knocks the actor into state 21 with a deadline 60
	 * wall-clock seconds ahead; a positive amount takes hit points.
	 */
	private void tickCountdown(int amount) {
		this.bits |= 0x20000000;
		if (this.state == 26) {
			this.timer = 0;
			return;
		}
		if (amount < 0 && this.state != 21) {
			MissionCanvas.playTrack(4);
			setAnimation(7);
			this.params[4] = (int) (System.currentTimeMillis() / 1000L) + 60;
			this.state = 21;
		} else if ((this.timer -= amount) > 0) {
			if (this.state != 21) {
				if (this.animId == 2) {
					setAnimation(6);
				} else {
					setAnimation(8);
				}
				this.state = 11;
			}
		} else {
			// If the hero was tied to this actor in state 21 the hero is released before the actor
			// dies.
			if (this.state == 21) {
				MissionCanvas.hero.bits &= 0xF7FFFFFF;
				MissionCanvas.hero.state = 0;
				MissionCanvas.hero.setAnimation(0);
				MissionCanvas.hero.linkedEntity = null;
			}
			++MissionCanvas.stats[1];
			setAnimation(7);
			// Keeps only the low 24 bits, dropping mirroring and every flag above it.
			this.bits &= 0xFFFFFF;
			this.state = 30;
			this.child = null;
		}
	}

	/**
	 * Damage counts only while amount is positive and hit points remain; e.g. 10 hit points need
	 * ten hits of 1, each raising the alert.
	 */
	private void takeDamage(int amount) {
		if (amount > 0 && this.timer > 0) {
			this.timer -= amount;
			raiseAlert();
			if (this.timer > 0) {
				return;
			}
		} else {
			return;
		}
		int[] args = { 0, 0, 0, 0 };
		// Spawns a one-shot kind 11 effect 12 px above, sharing this actor's coordinate frame.
		new Actor(11, 3, this.parent, this.posX >> 8, (this.posY >> 8) - 12, 30, true, args);
		setAnimation(2);
		this.state = 30;
	}

	/**
	 * Widens this actor to 6 px either side of its x and looks for a living 0x40000 actor not in
	 * state 21 whose bottom is lower than ours; the first overlap is knocked down and counted.
	 * Self is never matched because both boxes are then the same array and the bottom test fails.
	 */
	protected final boolean tryPush() {
		int[] box = getBounds();
		box[0] = this.posX - 1536;
		box[2] = this.posX + 1536;
		for (int i = 0; i < 48; ++i) {
			Actor other = MissionCanvas.entities[i];
			if (other != null && (other.type & 0x40000) != 0x0) {
				if (other.state != 21) {
					if (other.timer > 0) {
						int[] otherBox = other.getBounds();
						if (box[3] < otherBox[3]) {
							otherBox[0] = other.posX - 1536;
							otherBox[2] = other.posX + 1536;
							if (intersects(box, otherBox)) {
								other.handleEvent(-1);
								++MissionCanvas.stats[2];
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Kinds without a case, such as the hero, do nothing here.
	 */
	void update() {
		switch (this.type) {
		case 15: {
			updateShot();
			break;
		}
		case 14: {
			updateTrigger();
			break;
		}
		case 9: {
			updateSpawner();
			break;
		}
		case 6: {
			updateSeeker();
			break;
		}
		case 10: {
			updateTurret();
			break;
		}
		case 11: {
			// One-shot effect: the last frame marks it finished and it is removed on the following
			// tick, so that frame is still drawn.
			if (this.params[0] != 0) {
				MissionCanvas.removeActor(this);
				return;
			}
			if (isLastFrame()) {
				this.params[0] = 1;
			}
			break;
		}
		case 458754: {
			updateState();
			break;
		}
		case 196612: {
			updateAttack();
			break;
		}
		}
	}

	/**
	 * Behaviour for kind 458754: 18 patrol, 19 watch, 20 shoot, 21 knocked down, 11 stagger, 22
	 * alarm, 23 wait, 26 airborne, 30 dead.
	 */
	private void updateState() {
		switch (this.state) {
		case 18: {
			updatePatrol();
			break;
		}
		case 19: {
			setAnimation(4);
			// Counts ticks in which the hero is seen at 16 px or 8 px above the feet; six such
			// ticks end the watch.
			if (heroHit(this.posY - 4096) || heroHit(this.posY - 2048)) {
				this.params[5]++;
			}
			if (this.params[5] >= 6) {
				// The low bit of the clock acts as a coin flip between raising the alarm and
				// opening fire.
				if (MissionCanvas.hero.state != 25 && (System.currentTimeMillis() & 1L) != 0L) {
					this.state = 22;
					break;
				}
				MissionCanvas.playTrack(1);
				spawnChild(1);
				faceHero();
				break;
			} else if (!isLastFrame()) {
				break;
			}
			// The watch animation ended without six sightings, so the actor gives up and resumes
			// patrol.
			MissionCanvas.playTrack(5);
			spawnChild(3);
			this.state = 18;
			break;
		}
		case 20: {
			updateWalk();
			break;
		}
		case 21: {
			this.bits |= 0x20000000;
			// Frame 1 of animation 13 refreshes the recovery deadline to 60 seconds from now.
			if (this.animId == 13 && this.frame == 1) {
				spawnChild(5);
				this.params[4] = (int) (System.currentTimeMillis() / 1000L) + 60;
			}
			// Stays down while on screen or before the deadline, whichever lasts longer.
			if (hasFlag(0)) {
				break;
			}
			if ((int) (System.currentTimeMillis() / 1000L) < this.params[4]) {
				break;
			}
			this.bits &= 0xF7FFFFFF;
			this.bits &= 0xDFFFFFFF;
			this.state = 18;
			break;
		}
		case 11: {
			if (!isLastFrame()) {
				return;
			}
			this.bits &= 0xDFFFFFFF;
			// Bit 0x10 of the clock picks between turning to shoot and the calm or alarmed
			// reaction.
			if ((System.currentTimeMillis() & 0x10L) != 0x0) {
				faceHero();
			} else if (Actor.alertLevel == 0) {
				this.state = 22;
			} else {
				if (MissionCanvas.hero.state != 25) {
					raiseAlert();
				}
				faceHero();
			}
			break;
		}
		case 22: {
			if (this.frame == 0) {
				spawnChild(4);
			}
			if (MissionCanvas.hero.state != 25) {
				raiseAlert();
			}
			this.state = 18;
			// Resumes patrol walking the way it faces: phase 3 (left) when mirrored, else phase 1.
			this.params[6] = ((this.bits & 0x1000000) != 0 ? 3 : 1);
			break;
		}
		case 23: {
			setAnimation(9);
			if (Actor.alertLevel > 0) {
				this.state = 18;
				break;
			}
			// params[4] starts at 0, so an indicator appears on the first tick and then every
			// sixth tick.
			if (this.params[4] % 6 == 0) {
				spawnChild(0);
			}
			++this.params[4];
			break;
		}
		case 30: {
			if (isLastFrame()) {
				this.bits &= 0xDFFFFFFF;
				break;
			}
			break;
		}
		case 26: {
			setAnimation(14);
			this.posX += this.velX;
			// Horizontal speed decays by a quarter each tick (768, 576, 432, ...), gravity adds 2
			// px per tick up to 8 px per tick.
			this.velX = this.velX * 3 / 4;
			this.posY += this.velY;
			this.velY += 512;
			if (this.velY > 2048) {
				this.velY = 2048;
			}
			int hit = resolveCollision();
			if ((hit & 0x8) != 0x0) {
				MissionCanvas.playTrack(4);
				// Landing at or above the home line with hit points left recovers into the
				// shooting state mid-animation; otherwise the actor dies and is counted.
				if (this.posY <= this.params[7] && this.timer > 0) {
					this.posY = this.params[7];
					this.state = 20;
					setAnimation(1);
					this.frame = 6;
					this.frameTick = 10;
				} else {
					++MissionCanvas.stats[1];
					setAnimation(7);
					this.state = 30;
					this.timer = 0;
					this.child = null;
				}
			} else if ((hit & 0x1) != 0x0) {
				this.bits &= 0xFEFFFFFF;
			} else if ((hit & 0x2) != 0x0) {
				this.bits |= 0x1000000;
			}
			// Crashing into another 0x40000 actor while flying costs this actor its remaining hit
			// points.
			if (tryPush() && this.timer > 0) {
				this.timer = 0;
				++MissionCanvas.stats[2];
				MissionCanvas.playTrack(4);
				break;
			}
			break;
		}
		}
	}

	/**
	 * params[6] is the phase: 1 walk right 1 px per tick to params[1], 2 wait there, 3 walk left
	 * to params[0], 0 wait there. params[5] counts waiting ticks.
	 */
	private void updatePatrol() {
		switch (this.params[6]) {
		case 1: {
			this.params[5] = 0;
			if (this.posX >= this.params[1] << 8) {
				this.params[6] = 2;
			} else {
				setAnimation(0);
				this.bits &= 0xFEFFFFFF;
				this.posX += 256;
			}
			break;
		}
		case 3: {
			this.params[5] = 0;
			if (this.posX <= this.params[0] << 8) {
				this.params[6] = 0;
			} else {
				setAnimation(0);
				this.bits |= 0x1000000;
				this.posX -= 256;
			}
			break;
		}
		case 0: {
			setAnimation(3);
			// With a wait of 20, ticks 1..19 keep facing the wall, ticks 20..21 play animation 9,
			// ticks 22..23 turn around and tick 24 starts walking; under alert the wait is halved
			// to 10.
			int elapsed = ++this.params[5] - (Actor.alertLevel == 0 ? this.params[3]
					: (this.params[3] / 2));
			if (elapsed < 0) {
				this.bits |= 0x1000000;
				break;
			}
			if (elapsed < 2) {
				setAnimation(9);
				break;
			}
			if (elapsed < 4) {
				this.bits &= 0xFEFFFFFF;
				break;
			}
			this.params[6] = 1;
			break;
		}
		case 2: {
			setAnimation(3);
			int elapsed = ++this.params[5] - (Actor.alertLevel == 0 ? this.params[2]
					: (this.params[2] / 2));
			if (elapsed < 0) {
				this.bits &= 0xFEFFFFFF;
				break;
			}
			if (elapsed < 2) {
				setAnimation(9);
				break;
			}
			if (elapsed < 4) {
				this.bits |= 0x1000000;
				break;
			}
			this.params[6] = 3;
			break;
		}
		}
		// Sighting needs the hero within 24 px vertically and 64 px horizontally, and then a clear
		// path at either height.
		if (MissionCanvas.hero.posY < this.posY - 6144 || MissionCanvas.hero.posY > this.posY + 6144) {
			return;
		}
		if (MissionCanvas.hero.posX < this.posX - 16384 || MissionCanvas.hero.posX > this.posX + 16384) {
			return;
		}
		if (!heroHit(this.posY - 4096) && !heroHit(this.posY - 2048)) {
			return;
		}
		if (Actor.alertLevel != 0) {
			MissionCanvas.playTrack(1);
			spawnChild(1);
			faceHero();
		} else {
			MissionCanvas.playTrack(10);
			spawnChild(2);
			this.params[5] = 0;
			this.state = 19;
		}
	}

	/**
	 * Shooting state. The frame's event tick fires a shot 10 px ahead at 13 or 17 px above the
	 * feet, unless the hero is in state 25 facing away more than 20 px off, which rewinds to frame
	 * 1 instead.
	 */
	private void updateWalk() {
		if (getFrameTile() != 255) {
			if (MissionCanvas.hero.state == 25
					&& (MissionCanvas.hero.bits & 0x1000000) != (this.bits & 0x1000000)
					&& Math.abs((MissionCanvas.hero.posX >> 8) - (this.posX >> 8)) > 20) {
				this.frame = 1;
			} else if (hasFlag(2)) {
				new Actor(this,
						this.posX + (((this.bits & 0x1000000) != 0) ? -2560 : 2560),
						this.posY - ((this.animId == 2) ? 3328 : 4352),
						(this.bits & 0x1000000) != 0, true, -5308416);
			}
		}
		if (this.animId != 2) {
			setAnimation(1);
		}
		if (MissionCanvas.hero.state == 25
				&& (MissionCanvas.hero.bits & 0x1000000) != (this.bits & 0x1000000)
				&& Math.abs((MissionCanvas.hero.posX >> 8) - (this.posX >> 8)) > 20) {
			this.frame = 1;
		}
		// At the end of the animation it keeps shooting if the hero is still in line, picking
		// animation 2 when the hero's top is lower than 18 px above the feet; otherwise it tries
		// the other direction and restores its facing when that fails too.
		if (!isLastFrame()) {
			return;
		}
		if (hasFlag(2)) {
			if (MissionCanvas.hero.isPathClear(this.posX, this.posY - 4096,
					(this.bits & 0x1000000) != 0)
					|| MissionCanvas.hero.isPathClear(this.posX, this.posY - 2048,
							(this.bits & 0x1000000) != 0)) {
				if (MissionCanvas.hero.getBounds()[1] > this.posY - 4608) {
					setAnimation(2);
				} else {
					setAnimation(1);
				}
				return;
			}
			this.bits ^= 0x1000000;
			if (MissionCanvas.hero.isPathClear(this.posX, this.posY - 4096,
					(this.bits & 0x1000000) != 0)
					|| MissionCanvas.hero.isPathClear(this.posX, this.posY - 2048,
							(this.bits & 0x1000000) != 0)) {
				if (MissionCanvas.hero.getBounds()[1] > this.posY - 4608) {
					setAnimation(2);
				} else {
					setAnimation(1);
				}
				return;
			}
			this.bits ^= 0x1000000;
		}
		// Lost the hero: alarm when calm, otherwise go back to watching with patrol phase set from
		// facing.
		if (Actor.alertLevel == 0) {
			this.state = 22;
		} else {
			this.params[5] = 0;
			this.state = 19;
			this.params[6] = ((this.bits & 0x1000000) != 0 ? 3 : 1);
		}
	}

	/**
	 * Only an actor well on screen turns toward the hero and starts shooting.
	 */
	private void faceHero() {
		if (hasFlag(2)) {
			if (this.posX > MissionCanvas.hero.posX) {
				this.bits |= 0x1000000;
			} else {
				this.bits &= 0xFEFFFFFF;
			}
			this.state = 20;
		}
	}

	/**
	 * Dead actors (no hit points) show no indicator; the previous indicator is removed so at most
	 * one exists per actor.
	 */
	protected final void spawnChild(int anim) {
		if (this.timer <= 0) {
			return;
		}
		if (this.child != null) {
			MissionCanvas.removeActor(this.child);
			this.child = null;
		}
		// The args select the animation and set bit 0x20000000 on the indicator.
		int[] args = { anim, 536870912, 0, 0 };
		this.child = new Actor(11, 6, this.parent, this.posX >> 8, (this.posY >> 8) - 20, 30,
				true, args);
	}

	private void updateAttack() {
		switch (this.state) {
		case 31: {
			if (this.frame == 0) {
				if (hasFlag(2)
						&& MissionCanvas.hero.isPathClear(this.posX + 4608, this.posY - 1792,
								false)) {
					this.bits &= 0xF7FFFFFF;
					this.params[4] = 10;
					this.params[2] = 0;
					this.state = 33;
					fireBurst();
				} else {
					// Bit 0x8000000 stops drawSprite advancing frames, so the actor holds this
					// look until params[2] passes the delay (halved under alert) and then turns.
					this.bits |= 0x8000000;
					int delay = this.params[1];
					if (Actor.alertLevel != 0) {
						delay /= 2;
					}
					if (++this.params[2] > delay) {
						this.params[2] = 0;
						this.bits &= 0xF7FFFFFF;
					}
				}
				break;
			}
			if (this.frame == 4) {
				if (hasFlag(2)
						&& MissionCanvas.hero.isPathClear(this.posX - 4608, this.posY - 1792,
								true)) {
					this.bits &= 0xF7FFFFFF;
					this.bits |= 0x1000000;
					this.params[4] = 10;
					this.params[2] = 0;
					this.state = 33;
					fireBurst();
				} else {
					this.bits |= 0x8000000;
					int delay = this.params[0];
					if (Actor.alertLevel != 0) {
						delay /= 2;
					}
					if (++this.params[2] > delay) {
						this.params[2] = 0;
						this.bits &= 0xF7FFFFFF;
					}
				}
				break;
			}
			break;
		}
		case 33: {
			fireBurst();
			break;
		}
		}
	}

	/**
	 * Fires on the counts 0, 2, 4 and 6 of params[3] (the value before incrementing, masked to 3
	 * bits) at 18, 15, 16 and 14 px up; odd counts return early, so the 10 shots of a burst take
	 * 20 ticks. A hero in state 25 facing the other way blocks firing and pins frame 3.
	 */
	private void fireBurst() {
		setAnimation(1);
		if (MissionCanvas.hero.state == 25
				&& (MissionCanvas.hero.bits & 0x1000000) != (this.bits & 0x1000000)) {
			this.frame = 3;
		} else {
			int offsetY = 0;
			switch (++this.params[3] - 1 & 0x7) {
			case 4: {
				offsetY = 4096;
				break;
			}
			case 0: {
				offsetY = 4608;
				break;
			}
			case 6: {
				offsetY = 3584;
				break;
			}
			case 2: {
				offsetY = 3840;
				break;
			}
			default: {
				return;
			}
			}
			if (hasFlag(2)) {
				new Actor(this,
						this.posX + (((this.bits & 0x1000000) != 0) ? -5120 : 5120),
						this.posY - offsetY,
						(this.bits & 0x1000000) != 0, true, -5308416);
				raiseAlert();
			}
			// After the last shot the idle animation resumes at the frame facing the current way,
			// frozen, and the mirror bit is cleared.
			if (--this.params[4] == 0) {
				setAnimation(0);
				this.frame = (((this.bits & 0x1000000) != 0) ? 4 : 0);
				this.bits |= 0x8000000;
				this.bits &= 0xFEFFFFFF;
				this.state = 31;
			}
		}
	}

	/**
	 * Kind 6: 13 waits for the hero within 32 px, 24 plays the opening animation, 0 loops frames
	 * from 2 and checks for contact, 11 plays the sprite 3 animation and removes itself.
	 */
	private void updateSeeker() {
		switch (this.state) {
		case 0: {
			if (isLastFrame()) {
				this.frame = 2;
			}
			if (MissionCanvas.hero.checkAt(this.posX, this.posY)) {
				this.sprite = FrameSet.getInstance(3);
				setAnimation(0);
				this.state = 11;
			} else {
				for (int i = 0; i < 48; ++i) {
					Actor other = MissionCanvas.entities[i];
					if (other != null) {
						if ((other.type & 0x10000) != 0x0) {
							// checkAt both tests contact and sets the struck actor's knockback
							// velocity; the actor then flies in state 26 with no hit points left.
							if (other.checkAt(this.posX, this.posY)) {
								// A struck actor in state 21 had the hero tied to it, so the hero
								// is released first.
								if (other.state == 21) {
									MissionCanvas.hero.bits &= 0xF7FFFFFF;
									MissionCanvas.hero.state = 0;
									MissionCanvas.hero.setAnimation(0);
									MissionCanvas.hero.linkedEntity = null;
								}
								other.timer = 0;
								other.state = 26;
								this.sprite = FrameSet.getInstance(3);
								setAnimation(0);
								this.state = 11;
							}
						}
					}
				}
				break;
			}
			break;
		}
		case 11: {
			if (isLastFrame()) {
				MissionCanvas.removeActor(this);
			}
			break;
		}
		case 13: {
			int heroX = MissionCanvas.hero.posX;
			int heroY = MissionCanvas.hero.posY;
			if (heroX < this.posX + 8192 && heroX > this.posX - 8192 && heroY < this.posY + 8192
					&& heroY > this.posY - 8192) {
				setAnimation(1);
				this.state = 24;
			}
			break;
		}
		case 24: {
			if (!isLastFrame()) {
				return;
			}
			setAnimation(2);
			this.state = 0;
			break;
		}
		}
	}

	/**
	 * Hit test for a point within 8 px of x and inside the vertical bounds, inclusive. On a hit it
	 * also faces the point and sets a knockback of 3 px per tick away from it and 6 px per tick
	 * upward.
	 */
	boolean checkAt(int px, int py) {
		if (this.posX - 2048 > px) {
			return false;
		}
		if (this.posX + 2048 < px) {
			return false;
		}
		int[] box = getBounds();
		if (box[1] > py) {
			return false;
		}
		if (box[3] < py) {
			return false;
		}
		if (this.posX < px) {
			this.velX = -768;
			this.bits &= 0xFEFFFFFF;
		} else {
			this.velX = 768;
			this.bits |= 0x1000000;
		}
		this.velY = -1536;
		return true;
	}

	/**
	 * Kind 10 moves between the top stop params[0] and bottom stop params[1] at 4 px per tick.
	 * params[2] is the phase: 0 rest at top, 1 descend, 2 hero aboard at bottom, 3 rest at bottom,
	 * 4 ascend, 5 hero aboard at top.
	 */
	private void updateTurret() {
		boolean heroReachable;
		// The hero counts as aboard when alive, not in state 25, from 4 px left to 28 px right of
		// x and within 8 px vertically.
		if (MissionCanvas.hero.timer > 0 && MissionCanvas.hero.state != 25
				&& this.posX - 1024 <= MissionCanvas.hero.posX
				&& this.posX + 7168 >= MissionCanvas.hero.posX
				&& this.posY - 2048 <= MissionCanvas.hero.posY
				&& this.posY + 2048 >= MissionCanvas.hero.posY) {
			heroReachable = true;
			if (MissionCanvas.hero.landFromFall() > 7) {
				return;
			}
		} else {
			heroReachable = false;
		}
		switch (this.params[2]) {
		case 0:
		case 3: {
			if (heroReachable && MissionCanvas.hero.state == 0) {
				if (this.posX + 2048 <= MissionCanvas.hero.posX) {
					if (this.posX + 4096 >= MissionCanvas.hero.posX) {
						MissionCanvas.hero.state = 16;
						// Snaps the hero to the centre of an 8 px cell: x 100 px gives 112, which
						// is on the grid, plus 4 is 116 px.
						MissionCanvas.hero.posX = (this.posX + 3072 & 0xFFFFF800) + 1024;
						++this.params[2];
					}
				}
			}
			break;
		}
		case 1: {
			this.bits |= 0x20000000;
			this.posY += 1024;
			if (this.posY < this.params[1] << 8) {
				break;
			}
			this.posY = this.params[1] << 8;
			this.params[2] = 2;
			if (heroReachable) {
				MissionCanvas.hero.state = 0;
				break;
			}
			break;
		}
		case 2:
		case 5: {
			this.bits &= 0xDFFFFFFF;
			if (heroReachable) {
				break;
			}
			// Once the hero steps off, 2 becomes 3 and 5 becomes 0, the rest phase at the same
			// end.
			this.params[2] = 5 - this.params[2];
			break;
		}
		case 4: {
			this.bits |= 0x20000000;
			this.posY -= 1024;
			if (this.posY >= this.params[0] << 8) {
				break;
			}
			this.posY = this.params[0] << 8;
			this.params[2] = 5;
			if (heroReachable) {
				MissionCanvas.hero.state = 0;
				break;
			}
			break;
		}
		}
		// Carries the hero vertically with the actor every tick it is aboard.
		if (heroReachable) {
			MissionCanvas.hero.posY = this.posY;
		}
	}

	/**
	 * Kind 9: params[0] is the event id matched against kind 10 targetId, params[1] a mode switch,
	 * params[3] a pending action set by input, params[4] a countdown after triggering.
	 */
	private void updateSpawner() {
		if (this.params[3] == 1) {
			this.params[3] = 0;
			if (MissionCanvas.hero.state != 25) {
				raiseAlert();
			}
		} else if (this.params[3] == 2) {
			this.params[3] = 0;
			if (MissionCanvas.hero.state != 25 || this.params[1] != 0 && Actor.alertLevel == 0) {
				MissionCanvas.playTrack(2);
				MissionCanvas.triggerEvent(this.params[0]);
				this.params[4] = 25;
				MissionCanvas.effectState = 3;
				MissionCanvas.effectTimer = 10;
			}
		}
		// The countdown only runs while the first matching kind 10 actor is in a resting phase;
		// with no match, or while it moves, it holds.
		if (this.params[4] != 0) {
			for (int i = 0; i < 48; ++i) {
				Actor other = MissionCanvas.entities[i];
				if (other != null && other.type == 10 && other.targetId == this.params[0]) {
					switch (other.params[2]) {
					case 0:
					case 2:
					case 3:
					case 5: {
						--this.params[4];
						return;
					}
					default: {
						return;
					}
					}
				}
			}
			return;
		}
		// Interaction needs the hero within 10 px on both axes.
		if (this.posX - 2560 > MissionCanvas.hero.posX || this.posX + 2560 < MissionCanvas.hero.posX) {
			return;
		}
		if (this.posY - 2560 > MissionCanvas.hero.posY || this.posY + 2560 < MissionCanvas.hero.posY) {
			return;
		}
		MissionCanvas.effectState = ((this.params[1] == 0) ? 1
				: (Actor.alertLevel == 0) ? 2 : 4);
		if ((MissionCanvas.keysPressed & 0x2080) != 0x0) {
			if (MissionCanvas.hero.state != 25) {
				boolean heroCovered = false;
				// The action is refused when an on-screen 0x10000 actor that is up and about
				// stands on the side the hero faces, facing the hero with a clear path.
				for (int i2 = 0; i2 < 48; ++i2) {
					Actor other = MissionCanvas.entities[i2];
					if (other != null && (other.type & 0x10000) != 0x0) {
						if (other.hasFlag(0)) {
							if (other.state != 21) {
								if (other.state != 26) {
									if (other.state != 30) {
										if ((MissionCanvas.hero.bits & 0x1000000) != 0x0) {
											if (other.posX <= MissionCanvas.hero.posX
													&& (MissionCanvas.hero.isPathClear(other.posX, other.posY
															- 4096, false)
															|| MissionCanvas.hero.isPathClear(
																	other.posX,
																	other.posY - 2048, false))) {
												heroCovered = true;
												break;
											}
										} else if (other.posX >= MissionCanvas.hero.posX
												&& (MissionCanvas.hero.isPathClear(other.posX, other.posY
														- 4096, true)
														|| MissionCanvas.hero.isPathClear(
																other.posX,
																other.posY - 2048, true))) {
											heroCovered = true;
											break;
										}
									}
								}
							}
						}
					}
				}
				if (heroCovered) {
					return;
				}
				MissionCanvas.hero.setAnimation(26);
				MissionCanvas.hero.state = 11;
				if (this.params[1] != 0) {
					this.params[3] = 1;
				} else {
					this.params[3] = 2;
				}
			} else if (this.params[1] != 0) {
				// Clearing these key bits consumes the press so it is handled once.
				MissionCanvas.keysPressed &= 0xFFFFDF7F;
				this.params[3] = 2;
			}
		}
	}

	/**
	 * Kind 14 fires once when the hero's box enters the rectangle from its position to
	 * params[0]/params[1]; params[5] then latches until the hero leaves the rectangle grown by 16
	 * px, so standing on the edge does not fire repeatedly.
	 */
	private void updateTrigger() {
		if (MissionCanvas.hero.timer <= 0) {
			return;
		}
		int[] heroBox = MissionCanvas.hero.getBounds();
		int right = this.params[0];
		int bottom = this.params[1];
		if (this.params[5] != 0) {
			if (heroBox[0] > right + 4096 || heroBox[2] < this.posX - 4096 || heroBox[1] > bottom + 4096
					|| heroBox[3] < this.posY - 4096) {
				this.params[5] = 0;
				return;
			}
		} else if (heroBox[0] > right || heroBox[2] < this.posX || heroBox[1] > bottom || heroBox[3] < this.posY) {
			return;
		}
		if (this.params[5] != 0) {
			return;
		}
		this.params[5] = 1;
		switch (this.state) {
		case 1: {
			MissionCanvas.triggerEvent(this.params[2]);
			break;
		}
		case 2: {
			MissionCanvas.updateSceneSprites(this.params[2], this.params[3],
					(MissionCanvas.hero.bits & 0x1000000) != 0x0);
			break;
		}
		}
		// A non-zero params[4] makes the trigger single-use.
		if (this.params[4] != 0) {
			MissionCanvas.removeActor(this);
		}
	}

	private void updateShot() {
		switch (this.state) {
		case 31: {
			int screenX = this.posX >> 8;
			int screenY = this.posY >> 8;
			for (Actor e = this.parent; e != null; e = e.parent) {
				screenX += e.posX >> 8;
				screenY += e.posY >> 8;
			}
			// With a timer of 6 and the call in the constructor, a shot moves at most five times,
			// 16 px each.
			if (--this.timer <= 0) {
				MissionCanvas.removeActor(this);
				return;
			}
			if ((this.bits & 0x1000000) != 0x0) {
				this.posX -= 4096;
			} else {
				this.posX += 4096;
			}
			int left;
			int right;
			int tail;
			// The segment covers the last params[2] pixels behind the head; tail is the end
			// nearest the shooter.
			if ((this.bits & 0x1000000) != 0x0) {
				left = this.posX;
				right = this.posX + (this.params[2] << 8);
				tail = right;
			} else {
				left = this.posX - (this.params[2] << 8);
				right = this.posX;
				tail = left;
			}
			if (this.params[3] != 0) {
				int[] box = MissionCanvas.hero.getBounds();
				if (right >= box[0] && left <= box[2] && this.posY >= box[1] && this.posY <= box[3]) {
					// A hero in state 25 facing the shot passes the hit to linkedEntity.
					if (MissionCanvas.hero.state == 25
							&& (this.bits & 0x1000000) != (MissionCanvas.hero.bits & 0x1000000)) {
						MissionCanvas.hero.linkedEntity.handleEvent(1);
					} else {
						MissionCanvas.hero.handleEvent(1);
					}
					this.posX = box[0] + box[2] >> 1;
					// On a hit the head moves to the target's centre and the length becomes the
					// head-to-tail distance, so the line ends at the target.
					this.params[2] = this.posX - tail >> 8;
					if (this.params[2] < 0) {
						this.params[2] = -this.params[2];
					}
					this.state = 32;
					return;
				}
			}
			for (int i = 0; i < 48; ++i) {
				Actor other = MissionCanvas.entities[i];
				if (other != null && (other.type & 0x20000) != 0x0) {
					// A damaging shot hits a 0x10000 actor only when they face opposite ways; the
					// target is then turned toward where the shot came from.
					if ((other.type & 0x10000) == 0x0 || this.params[3] == 0
							|| (this.bits & 0x1000000) != (other.bits & 0x1000000)) {
						int[] box = other.getBounds();
						if (right >= box[0] && left <= box[2]) {
							if (this.posY >= box[1] && this.posY <= box[3]) {
								if ((other.type & 0x10000) != 0x0) {
									if ((this.bits & 0x1000000) == 0x0) {
										other.bits |= 0x1000000;
									} else {
										other.bits &= 0xFEFFFFFF;
									}
								}
								other.handleEvent(1);
								this.posX = box[0] + box[2] >> 1;
								this.params[2] = this.posX - tail >> 8;
								if (this.params[2] < 0) {
									this.params[2] = -this.params[2];
								}
								this.state = 32;
								return;
							}
						}
					}
				}
			}
			// Tiles are 8 px wide (2048 in fixed point); types 8, 10 and 12 stop the shot.
			int row = this.posY >> 11;
			int tile = MissionCanvas.tileAt(this.posX >> 11, row);
			if (tile != 8) {
				if (tile != 10) {
					if (tile != 12) {
						return;
					}
				}
			}
			// advance until the shot leaves the blocking tiles
			do {
				// Steps back toward the shooter, opposite to the direction of travel.
				if ((this.bits & 0x1000000) != 0x0) {
					this.posX += 2048;
				} else {
					this.posX -= 2048;
				}
			} while ((tile = MissionCanvas.tileAt(this.posX >> 11, row)) == 8 || tile == 10 || tile == 12);
			// Moving left it settles on the left edge of the free tile; moving right it settles 4
			// px into the next tile boundary.
			if ((this.bits & 0x1000000) != 0x0) {
				this.posX &= 0xFFFFF800;
			} else {
				this.posX = (this.posX + 2048 & 0xFFFFF800) + 1024;
			}
			this.params[2] = this.posX - tail >> 8;
			if (this.params[2] < 0) {
				this.params[2] = -this.params[2];
			}
			this.state = 32;
			break;
		}
		case 32: {
			// The shot is replaced by a kind 11 impact effect that inherits its facing.
			int x = this.posX;
			int y = this.posY;
			int[] args = { 0, (this.bits & 0x1000000) | 0x20000000, 0, 0 };
			MissionCanvas.removeActor(this);
			new Actor(11, 7, MissionCanvas.scrollP, x >> 8, y >> 8, 30, true, args);
			break;
		}
		}
	}

	/**
	 * External trigger for kind 10: a resting or aboard-at-top actor descends, one at the bottom
	 * ascends; moving phases are left alone.
	 */
	final void wake() {
		switch (this.type) {
		case 10: {
			this.bits |= 0x20000000;
			switch (this.params[2]) {
			case 0:
			case 5: {
				this.params[2] = 1;
				break;
			}
			case 2:
			case 3: {
				this.params[2] = 4;
				break;
			}
			}
			break;
		}
		}
	}

	final void draw(Graphics g) {
		switch (this.type) {
		case 15: {
			drawBeam(g);
			break;
		}
		default: {
			drawSprite(g);
			break;
		}
		}
	}

	/**
	 * Bit 0x4000000 hides the sprite while its animation still runs.
	 */
	private void drawSprite(Graphics g) {
		if (this.sprite == null) {
			return;
		}
		if ((this.bits & 0x4000000) == 0x0) {
			int x = this.posX >> 8;
			int y = this.posY >> 8;
			for (Actor e = this.parent; e != null; e = e.parent) {
				x += e.posX >> 8;
				y += e.posY >> 8;
			}
			int frameIndex = (this.sprite.rowData[(this.sprite.frameTable[this.animId * 2 + 1] + this.frame)
					* 4]
					& 0xFF) * 4 & 0xFFF;
			this.sprite.draw(g, frameIndex, x, y, this.bits);
		}
		// Frames advance in drawing, so actors not drawn do not animate; bit 0x10000000 keeps them
		// animating while paused or loaded.
		if ((!MissionCanvas.paused && !MissionCanvas.loaded) || (this.bits & 0x10000000) != 0x0) {
			if ((this.bits & 0x8000000) != 0x0) {
				return;
			}
			if (this.sprite.rowData[(this.sprite.frameTable[this.animId * 2 + 1] + this.frame) * 4
					+ 1] == 0) {
				return;
			}
			// With duration 3, frameTick goes 1 and 2 without change and at 3 moves to the next
			// frame, so each frame shows for 3 draws and wraps after the last.
			if (((short) this.sprite.rowData[(this.sprite.frameTable[this.animId * 2 + 1] + this.frame)
					* 4 + 1] & 0xFF) > ++this.frameTick) {
				return;
			}
			this.frameTick = 0;
			if (this.sprite.frameTable[this.animId * 2] > ++this.frame) {
				return;
			}
			this.frame = 0;
		}
	}

	/**
	 * Draws the shot as a coloured line from the head back toward the muzzle, clamped so it never
	 * extends behind the start x.
	 */
	private void drawBeam(Graphics g) {
		int originX = this.params[0];
		int x = this.posX >> 8;
		int y = this.posY >> 8;
		int endX;
		for (Actor e = this.parent; e != null; e = e.parent) {
			originX += e.posX >> 8;
			x += e.posX >> 8;
			y += e.posY >> 8;
		}
		// Mirrored shots travel left; a head past the right edge or left of 0 is skipped.
		if ((this.bits & 0x1000000) != 0x0) {
			if (x >= MissionCanvas.CAM_WIDTH) {
				return;
			}
			endX = x + this.params[2];
			if (endX > originX) {
				endX = originX;
			}
		} else {
			if (x < 0) {
				return;
			}
			endX = x - this.params[2];
			if (endX < originX) {
				endX = originX;
			}
		}
		g.setColor(this.params[1]);
		g.drawLine(x + 1, y, endX, y);
	}

	// finds how many pixels the actor must be pushed back against its velocity to leave solid tiles;
	// scanStep is left at 0 when no free spot is found within 16 pixels
	private void scanDirection(int px, int py) {
		// The back-off direction is opposite to the velocity, e.g. a falling actor (velY > 0)
		// scans upward.
		if (this.velX > 0) {
			Actor.dirX = -1;
		} else if (this.velX < 0) {
			Actor.dirX = 1;
		} else {
			Actor.dirX = 0;
		}
		if (this.velY > 0) {
			Actor.dirY = -1;
		} else if (this.velY < 0) {
			Actor.dirY = 1;
		} else {
			Actor.dirY = 0;
		}
		for (Actor.scanStep = 1; Actor.scanStep < 16; ++Actor.scanStep) {
			// Moving diagonally, if one axis alone already reaches a free tile at this step, the
			// other axis is dropped and the push is along one axis only.
			if (Actor.dirX != 0 && Actor.dirY != 0) {
				int sideTile = MissionCanvas.tileAtPixel(px, py + (Actor.scanStep * Actor.dirY));
				// Tile 0 and any value other than 8, -1 and 15 count as free.
				if (sideTile == 0 || sideTile != 8 && sideTile != -1 && sideTile != 15) {
					Actor.dirX = 0;
					return;
				}
				sideTile = MissionCanvas.tileAtPixel(px + (Actor.scanStep * Actor.dirX), py);
				if (sideTile == 0 || sideTile != 8 && sideTile != -1 && sideTile != 15) {
					Actor.dirY = 0;
					return;
				}
			}
			int tile = MissionCanvas
					.tileAtPixel(px + (Actor.scanStep * Actor.dirX), py + (Actor.scanStep * Actor.dirY));
			if (tile != 0) {
				if (tile != 8 && tile != -1 && tile != 15) {
					return;
				}
			} else {
				return;
			}
		}
		Actor.scanStep = 0;
	}

	/**
	 * Returns 0 when the current pixel is free or no exit was found within 15 px. Otherwise it
	 * moves the actor out and reports the push: 0x1 right, 0x2 left, 0x4 down, 0x8 up (landing);
	 * e.g. a faller 3 px into the floor moves up 3 px with 0x8.
	 */
	protected final int resolveCollision() {
		int x = this.posX >> 8;
		int y = this.posY >> 8;
		int tile = MissionCanvas.tileAtPixel(x, y);
		if (tile == 0) {
			return 0;
		}
		if (tile != 8) {
			if (tile != -1) {
				if (tile != 15) {
					return 0;
				}
			}
		}
		scanDirection(x, y);
		int result;
		if (Actor.scanStep == 0) {
			return 0;
		}
		result = 0;
		if (Actor.dirX == 1) {
			this.velX = 0;
			this.posX += Actor.scanStep << 8;
			result |= 0x1;
		} else if (Actor.dirX == -1) {
			this.velX = 0;
			this.posX -= Actor.scanStep << 8;
			result |= 0x2;
		}
		if (Actor.dirY == 1) {
			// Hitting a ceiling bounces the actor down at half speed; landing stops vertical
			// motion.
			this.velY = -this.velY / 2;
			this.posY += Actor.scanStep << 8;
			result |= 0x4;
		} else if (Actor.dirY == -1) {
			this.velY = 0;
			this.posY -= Actor.scanStep << 8;
			result |= 0x8;
		}
		return result;
	}

	/**
	 * stats[3] counts only alerts raised from calm; the level is set back to 120 only when it is
	 * below 60, so calls while it is 60 or more leave it unchanged.
	 */
	static final void raiseAlert() {
		if (Actor.alertLevel <= 0) {
			++MissionCanvas.stats[3];
		}
		if (Actor.alertLevel < 60) {
			Actor.alertLevel = 120;
		}
	}
}
