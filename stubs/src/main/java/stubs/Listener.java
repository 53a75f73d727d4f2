/*
 * Not a stand-in itself: the listening side that the stand-ins share. A server socket on
 * 127.0.0.1 only, and a daemon thread that serves each connection it accepts on a daemon thread
 * of its own, until the server socket is closed.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

import bririvio.util.Util;

public class Listener
{
	/** Port 0 takes a free port. */
	public static ServerSocket listen(int port) throws IOException
	{
		return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static void accept(final ServerSocket server, final Consumer<Socket> serve)
	{
		Thread listener = new Thread(() -> {
			try
			{
				while (true)
				{
					Socket socket = server.accept();
					Thread worker = new Thread(() -> serve.accept(socket));
					worker.setDaemon(true);
					worker.start();
				}
			}
			catch (IOException e)
			{
				Util.log("listener on {} ends: {}", server.getLocalSocketAddress(), e.getMessage());
			}
		});
		listener.setDaemon(true);
		listener.start();
	}
}
