/*
 * Sends synchronous UDP requests to a loopback peer thread. The peer decodes each datagram and
 * replies with the request's id echoed under "echo". sendSync returns the reply's type as an int
 * when it accepts the reply, and returns -2 for the second reply, which is typed 1005.
 */
package bririvio.net.packet;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class YPacketUDPTest {

	@Test
	public void requestIsAnsweredOverLoopback() throws Exception {
		final DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread() {
			public void run() {
				try {
					// The peer answers exactly two datagrams, first with type 1001 and then with
					// 1005, and then the thread ends so that join returns.
					for (String type : new String[] { "1001", "1005" }) {
						DatagramPacket p = new DatagramPacket(new byte[1024], 1024);
						peer.receive(p);
						YPacketDecoder<String> dec = new YPacketDecoder<String>();
						dec.decode(p.getData(), p.getLength());
						Map<String, String> res = new HashMap<String, String>();
						res.put("echo", dec.getElements().get("id"));
						byte[] out = new byte[1024];
						int len = new YPacketEncoder().encode(out, type, res);
						peer.send(new DatagramPacket(out, len, p.getSocketAddress()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();

		YPacketUDP udp = new YPacketUDP("127.0.0.1", peer.getLocalPort());
		Map<String, String> req = new HashMap<String, String>();
		req.put("id", "u1");
		assertEquals(1001, udp.sendSync("1000", req));
		assertEquals("u1", udp.getResponseElements().get("echo"));
		// The same request again; this time the reply carries type 1005, and sendSync gives -2
		// instead of a type.
		assertEquals(-2, udp.sendSync("1000", req));
		t.join();
		peer.close();
	}
}
