/*
 * Application entry point: the constructor stores this instance and a new MissionCanvas in static
 * fields, and start and pause calls are then passed on to that canvas.
 */
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet implements PlayerListener
{
	/**
	 * Player events are received but ignored.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {}
	
	
	
	public cMIDlet()
	{
		cMIDlet.instance = this;
		cMIDlet.canvas = new MissionCanvas();
	}
	
    public final void startApp() { cMIDlet.canvas.resume(); }
    public final void pauseApp() { cMIDlet.canvas.pause(); }
    
    public final void destroyApp(boolean unconditional) { notifyDestroyed(); }
	
	
	
	static MissionCanvas canvas;
	
	static cMIDlet instance;
	
}
