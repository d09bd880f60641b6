class TriggerObject extends Actor
{
	
	TriggerObject(int dataPage, World world, int xp, int yp, int backgroundIndex, int eventCode)
	{
		
		super(dataPage, world, xp, yp, (byte)31);

		setAnim(backgroundIndex);		
		setInt(0, eventCode);

	}
	
	final void update()
	{	
		if(!GameCanvas.collides(getBounds( ),  GameCanvas.player.getBounds( ) ) )
		{						
			return;
		}

		// Fires its event code once on touching GameCanvas.player, then removes itself.
		GameCanvas.instance.mission.onEvent(getInt(0));
		GameCanvas.instance.mission.removeSprite(this);
	}
}
