// Stand-in for the phone maker's com.siemens.mp.color_game.GameCanvas, which no registry serves.
// It hands on to javax.microedition.lcdui.game.GameCanvas. On the phone every key reaches
// keyPressed, and MissionCanvas reads its keys only there, so key events are never suppressed.
package com.siemens.mp.color_game;

public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas
{
	protected GameCanvas(boolean suppressKeyEvents)
	{
		super(false);
	}
}
