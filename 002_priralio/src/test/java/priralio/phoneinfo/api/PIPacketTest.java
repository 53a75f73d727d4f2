package priralio.phoneinfo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Hashtable;

import org.junit.Test;

public class PIPacketTest {

	@Test
	public void reportGoesFromRelayToAgent() throws Exception {
		// Backlog 1 on loopback: exactly one connection is expected.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		PIPacket agent = new PIPacket("127.0.0.1", server.getLocalPort());
		assertTrue(agent.makeSocket());
		PIPacket relay = new PIPacket(server.accept());
		// The listening socket isn't needed after the accept; the accepted socket stays open.
		server.close();

		Hashtable<String, String> report = new Hashtable<String, String>();
		report.put(PIField.RESULT, "22");
		report.put(PIField.TEL, "019");
		report.put(PIField.SIZE, "640*480");
		report.put(PIField.DSTADDR, "01012345678");
		report.put(PIField.SN, "2000000001");
		report.put(PIField.MODEL, "MODEL-X");
		report.put(PIField.MMS_YN, "Y");
		report.put(PIField.SMART_YN, "N");
		// Fields go as strings and are read back typed on the agent side.
		assertTrue(relay.send(6, report));

		assertEquals(6, agent.waitMessage());
		assertEquals(22, agent.getInt(PIField.RESULT));
		// 2000000001 still fits an int, whose maximum is 2147483647.
		assertEquals(2000000001, agent.getInt(PIField.SN));
		assertEquals("019", agent.getString(PIField.TEL));
		assertEquals("640*480", agent.getString(PIField.SIZE));
		assertEquals("01012345678", agent.getString(PIField.DSTADDR));
		assertEquals("MODEL-X", agent.getString(PIField.MODEL));
		assertEquals("Y", agent.getString(PIField.MMS_YN));
		assertEquals("N", agent.getString(PIField.SMART_YN));
		agent.close();
		relay.close();
	}
}
