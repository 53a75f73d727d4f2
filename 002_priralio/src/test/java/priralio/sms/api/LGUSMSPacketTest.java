package priralio.sms.api;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class LGUSMSPacketTest {

	/** An encrypted report (24) and its encrypted ack (25) pass through the session key; an ARREO ORGADDR keeps its NUL prefix. */
	@Test
	public void encryptedReportRoundTrip() throws Exception {
		// Any 32 bytes will do, as long as both ends use the same key.
		byte[] key = new byte[32];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) (i * 7 + 1);
		}
		// Eighteen zero bytes ahead of the digits; getString with true keeps them.
		String orgaddr = new String(new byte[18]) + "20240101123456";
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			LGUSMSPacket client = new LGUSMSPacket("127.0.0.1", server.getLocalPort());
			assertEquals(true, client.makeSocket());
			// The accept follows makeSocket on the same thread; the backlog of 1 holds the pending
			// connection.
			Socket accepted = server.accept();
			LGUSMSPacket relay = new LGUSMSPacket(accepted);

			Map<String, String> report = new HashMap<String, String>();
			report.put(LGUSMS.RESULT, "6");
			report.put(LGUSMS.DSTADDR, "01012345678");
			report.put(LGUSMS.SN, "000042");
			report.put(LGUSMS.MOBILECOM, "SKT");
			report.put(LGUSMS.DELIVERTIME, "1700000000");
			report.put(LGUSMS.ORGADDR, orgaddr);
			assertEquals(true, relay.send(24, report, key));

			// Fields can be read only after decryptContent, which returns 0 on success.
			assertEquals(24, client.waitMessage());
			assertEquals(0, client.decryptContent(key));
			assertEquals(6, client.getInt(LGUSMS.RESULT));
			assertEquals("01012345678", client.getString(LGUSMS.DSTADDR));
			assertEquals("000042", client.getString(LGUSMS.SN));
			assertEquals("SKT", client.getString(LGUSMS.MOBILECOM));
			assertEquals("1700000000", client.getString(LGUSMS.DELIVERTIME));
			assertEquals(orgaddr, client.getString(LGUSMS.ORGADDR, true));

			Map<String, String> ack = new HashMap<String, String>();
			ack.put(LGUSMS.RESULT, "1");
			// The ack travels back under the same key.
			assertEquals(true, client.send(25, ack, key));
			assertEquals(25, relay.waitMessage());
			assertEquals(0, relay.decryptContent(key));
			assertEquals(1, relay.getInt(LGUSMS.RESULT));
			client.close();
			relay.close();
		}
	}
}
