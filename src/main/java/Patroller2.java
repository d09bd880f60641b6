class Patroller2 extends Actor {
	Patroller2(int mid, Sprite prev, int x, int y, int left, int right) {
		super(mid, prev, x, y , (byte) 31);
		setInt(0, left);
		setInt(1, right);
	}

	final void update() {
		switch(kind) {
		case 31: updatePatrol(); break;
		case 32: updateReturn(); break;
		}
	}
	// 通過点間を往復、発見で遷移
	private final void updatePatrol() {
		// Int 3 is both the state and the animation: 0 walk left, 1 turn, 2 walk right, 3 turn.
		setAnim(getInt(3));
		switch(getInt(3)){		//anim
		case 0:	//ani M L	
			x -= 1 * 256;
			if(x <= (getInt(0) << 8)) {
				x = (getInt(0) << 8);
				setInt(3, 1);	//anim also
			}
			break;
		case 1:	//anim M L !
			if(!isAnimFinished()) { break; }
			setInt(3, 2);
			break;
		case 2:	//ani M R	
			x += 1 * 256;
			if(x >= (getInt(1) << 8)) {
				x = (getInt(1) << 8);
				setInt(3, 3);	//anim also
			}
			break;
		case 3:	//anim M R !
			if(!isAnimFinished()) { break; }
			setInt(3, 0);
			break;
		}
		// The sight box is stretched from the sprite to the waypoint on its current side, so
		// contact anywhere on that stretch counts.
		int[] pos = getBounds();
		if((getInt(3) < 2)) {
			pos[0] = (getInt(0) << 8);
		} else {
			pos[2] = (getInt(1) << 8) + 0 * 256;
		}
		if(GameCanvas.collides(pos, GameCanvas.player.getBounds())) {
			// The effect appears only when pendingAction was 0. Every detection sets pendingAction
			// to 155 and bumps LevelScene.counters[3].
			if(GameCanvas.player.pendingAction == 0) {
				Effect effect = new Effect(10, next, x >> 8, (y >> 8) - 12, false);
				effect.setAnim(5);
			}
			GameCanvas.player.pendingAction = 155;
			LevelScene.counters[3]++;
			kind = 32;
		}
	}
	// 通過点へ復帰
	private final void updateReturn() {
		setAnim(4);
		// Stays alert while GameCanvas.player overlaps the whole patrol span, and re-raises the
		// alarm only if it has dropped to 0.
		int[] pos = getBounds();
		pos[0] = getInt(0) << 8;
		pos[2] = (getInt(1) << 8) + 0 * 256;
		if(GameCanvas.collides(pos, GameCanvas.player.getBounds())) {
			if(GameCanvas.player.pendingAction == 0) {
				GameCanvas.player.pendingAction = 155;
				LevelScene.counters[3]++;
			}
		} else {
			kind = 31;
		}
	}
}
