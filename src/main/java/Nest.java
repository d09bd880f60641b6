// 巣から敵生成
class Nest extends Actor {
	/**
	 * The last spawned monster; a new one is made only after this one's lineOfSight falls below
	 * zero.
	 */
	Monster monster;

	Nest(int snid, Sprite prev, int x, int y, int monf, int delf, int deld) {
		super(snid, prev, x, y , (byte) 31);
		setInt(0, monf);
		setInt(1, delf);
		setInt(2, deld);

		setAnim(1);
		monster = null;
	}

	final void update() {
		switch(kind) {
		case 31: updateSpawn(); break;
		case 32: updateWait(); break;
		}
	}

	private final void updateSpawn() {
		if(isAnim(1)) {
			if((GameCanvas.player.pendingAction == 154)
					&&((monster == null) || (monster.lineOfSight < 0))) {
				// A dead monster is removed from the mission and from whichever of the first 5
				// visibleSprites slots holds it.
				if((monster != null) && (monster.lineOfSight < 0)) {
					GameCanvas.instance.mission.removeSprite(monster);
					for(int i = 0; i < 5; i++) {
						if(monster == GameCanvas.instance.mission.visibleSprites[i]) GameCanvas.instance.mission.visibleSprites[i] = null;
					}
					monster = null;
				}
				setAnim(0);
			}
			return;
		} else {
			// A monster is created on each call where the hit code is not 0xff, and is put in the
			// first empty visibleSprites slot, if any.
			if(getHitCode() != 0xff) {
				monster = new Monster(11, next, x >> 8, y >> 8, 
						getInt(0), getInt(1), getInt(2), false);
				for(int i = 0; i < 5; i++) {
					if(GameCanvas.instance.mission.visibleSprites[i] == null) {
						GameCanvas.instance.mission.visibleSprites[i] = monster;
						break;
					}
				}
			}
			if(isAnimFinished()) {
				setAnim(1);
				kind = 32;
			}
		}
	}

	private final void updateWait() {
		// The nest re-arms once pendingAction drops below 38 on difficulty 0, or below 77
		// otherwise.
		if(GameCanvas.player.pendingAction < ((GameCanvas.instance.savedDifficulty == 0)?(38):(77))) {
			kind = 31;
		}
	}
}
