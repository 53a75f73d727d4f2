/*
 * Registers the same fixed-length header and body schema on a loopback client and server. One
 * record is sent plain and then encrypted with a 16-byte key. The test checks the fields read back
 * and the placeholder values returned for a field that is not in the schema.
 */
package bririvio.net.spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Test;

public class YNetSpecTest {

	/**
	 * The header holds two 4-byte INTs, MSGTYPE and BODYLEN, and their indexes are marked as the
	 * type and body-length fields. Message type 1 then holds a 10-byte VARCHAR ID and a 4-byte INT
	 * CNT, placed after the header.
	 */
	static YNetSpec0329 spec(YNetSpec0329 net) {
		YNSSchemaMaker maker = new YNSSchemaMaker();
		maker.add("MSGTYPE", 4, "INT", "");
		maker.add("BODYLEN", 4, "INT", "");
		YNSSchema header = maker.getYNSSchema();
		header.setIndexOfHeaderType(0);
		header.setIndexOfBodyLen(1);
		net.registerHeader(header);
		maker.reset();
		maker.headerType(1);
		maker.headerLen(header.size());
		maker.add("ID", 10, "VARCHAR", "");
		maker.add("CNT", 4, "INT", "");
		net.registerSchema(maker.getYNSSchema());
		return net;
	}

	@Test
	public void fixedPacketsGoOverLoopbackPlainAndEncrypted() throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		YNetSpec0329 client = spec(new YNetSpec0329("127.0.0.1", server.getLocalPort()));
		assertTrue(client.getErrMsg(), client.makeSocket());
		YNetSpec0329 peer = spec(new YNetSpec0329(server.accept()));

		HashMap<String, String> data = new HashMap<String, String>();
		data.put("ID", "user1");
		data.put("CNT", "7");
		assertTrue(client.send(1, data));
		assertEquals(1, peer.waitMessage());
		assertEquals("user1", peer.getString("ID"));
		assertEquals(7, peer.getInt("CNT"));
		// A field the schema lacks gives an error text from getString and -999999 from getInt,
		// instead of throwing.
		assertEquals("title=[NONE] is not set", peer.getString("NONE"));
		assertEquals(-999999, peer.getInt("NONE"));

		byte[] key = "0123456789abcdef".getBytes();
		data.put("CNT", "8");
		assertTrue(client.getErrMsg(), client.send(1, data, key));
		assertEquals(1, peer.waitMessage());
		// decryptContent with the sender's key returns 0, and after it the fields read as they did
		// in plain form.
		assertEquals(0, peer.decryptContent(key));
		assertEquals("user1", peer.getString("ID"));
		assertEquals(8, peer.getInt("CNT"));

		client.close();
		peer.close();
		server.close();
	}
}
