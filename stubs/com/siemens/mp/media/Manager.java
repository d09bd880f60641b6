// Stand-in for the phone maker's com.siemens.mp.media.Manager, which no registry serves.
// createPlayer takes the name of a resource of the MIDlet; the emulator's own
// createPlayer(String) gives no player for it, so the resource is read here and the
// Player plays it through javax.microedition.media.
package com.siemens.mp.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Manager
{
	public static Player createPlayer(String locator) throws IOException
	{
		InputStream in = Manager.class.getResourceAsStream("/" + locator);
		if (in == null) throw new IOException("no resource " + locator);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		for (int n; (n = in.read(buf)) > 0; ) data.write(buf, 0, n);
		in.close();
		return new Player(data.toByteArray());
	}
}
