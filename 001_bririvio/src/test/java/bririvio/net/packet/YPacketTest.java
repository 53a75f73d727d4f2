/*
 * Connects two YPacket ends over a loopback socket and sends one message: a type, a string map and
 * one text file. The receiving end then reads back the type, each field, the file's name and the
 * file's bytes.
 */
package bririvio.net.packet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Test;

public class YPacketTest {

	@Test
	public void mapAndFileGoOverLoopback() throws Exception {
		// Port 0 picks a free port, and a backlog of 1 is enough for the single client.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		YPacket<String> client = new YPacket<String>("127.0.0.1", server.getLocalPort());
		assertTrue(client.getErrMsg(), client.makeSocket());
		YPacket<String> peer = new YPacket<String>(server.accept());

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", "user1");
		map.put("count", "3");
		YPacketFileListMaker files = new YPacketFileListMaker();
		files.addText("file body", "a.txt", "text/plain");
		assertEquals(1, client.Send("TEST", map, files));

		assertEquals("TEST", peer.waitMessage());
		assertEquals("user1", peer.getString("id"));
		// getInt parses the string field, so "3" comes back as the number 3.
		assertEquals(3, peer.getInt("count"));
		assertEquals("a.txt", peer.getFiles().get(0).get(YPacketFileField.NAME));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		peer.copyFile(0, body);
		assertEquals("file body", body.toString());

		client.close();
		peer.close();
		server.close();
	}
}
