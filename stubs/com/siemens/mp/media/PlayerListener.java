// Stand-in for the phone maker's com.siemens.mp.media.PlayerListener, which no registry serves.
package com.siemens.mp.media;

public interface PlayerListener
{
	void playerUpdate(Player player, String event, Object eventData);
}
