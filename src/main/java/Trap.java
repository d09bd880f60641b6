class Trap extends Actor {
	Actor glow = null;
	boolean spent = false;

	Trap(int snid, Sprite prev, int x, int y, int actf) {
		super(snid, prev, x, y , (byte) 31);
		setInt(0, actf);
		spent = false;
	}

	/**
	 * Int 3 is a cooldown counted in update calls. While it runs, the trap keeps only flag bit 4
	 * and drops its glow.
	 */
	final void update() {
		//	cds
		if (getInt(3) != 0) {
			setInt(3, (getInt(3) - 1));
			flags &= 4;
			if(glow != null) {GameCanvas.instance.mission.removeSprite(glow);	glow = null;}
			return;
		}

		// activate (dead triggers are skipped)
		if ((getInt(0) != -1) && (x + 1 * 256) <= GameCanvas.player.x)	{
			if ((x + 16 * 256) >= GameCanvas.player.x)	{
				if ((y - 8 * 256) <= GameCanvas.player.y)	{
					if ((y + 8 * 256) >= GameCanvas.player.y)	{
						if(glow == null && !spent){
							glow = new Actor(6, null, 16, 8 * 14+4, (byte) 30,true);
						}
						//	key
						if((GameCanvas.keysPressed & 0x1060) != 0) {
							// action
							if(glow != null) {GameCanvas.instance.mission.removeSprite(glow);	glow = null;}
							// Fires only while GameCanvas.player has kind 0, 1 or 2. spent only
							// suppresses the glow; the trap can fire again after the 20-call
							// cooldown.
							if((GameCanvas.player.kind == 0) || (GameCanvas.player.kind == 1) || (GameCanvas.player.kind == 2)) {
								GameCanvas.player.setAnim(23);
								GameCanvas.player.kind = 10;
								GameCanvas.instance.mission.activateTrigger(getInt(0));
								GameCanvas.playTrack(8);
								spent = true;
								setInt(3, 10 * 2);
							}
						}
						return;
					}
				}
			}
		}
		//	remove glow
		if(glow != null) {GameCanvas.instance.mission.removeSprite(glow);	glow = null;}
	}
}
