// Stand-in for the phone maker's com.siemens.mp.media.Player, which no registry serves.
// Each start() plays the MIDI data through a new javax.microedition.media.Player (the
// emulator closes a player once it has played to its end), and its events are handed on
// to the PlayerListener.
package com.siemens.mp.media;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.MediaException;

public class Player implements javax.microedition.media.PlayerListener
{
	private final byte[] data;
	private PlayerListener listener;
	javax.microedition.media.Player player;

	Player(byte[] data)
	{
		this.data = data;
	}

	public void addPlayerListener(PlayerListener playerListener)
	{
		listener = playerListener;
	}

	public void start() throws MediaException, IOException
	{
		stop();
		player = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
		player.addPlayerListener(this);
		player.start();
	}

	public void stop() throws MediaException
	{
		if (player != null) player.close();
		player = null;
	}

	public void playerUpdate(javax.microedition.media.Player source, String event, Object eventData)
	{
		if (listener != null) listener.playerUpdate(this, event, eventData);
	}
}
