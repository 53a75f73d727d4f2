package priralio.sms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;
import priralio.sms.main.SMSMain;

/**
 * A relay that answers every submit with 19 (out of count): the row is left to be sent again.
 */
public class SMSRetryTest extends SMSServiceSupport {

	@Test
	public void retryCodeLeavesTheRowForResending() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		final List<String> submits = Collections.synchronizedList(new ArrayList<String>());
		Thread relay = new Thread() {
			public void run() {
				try {
					while (true) {
						final LGUSMSPacket net = new LGUSMSPacket(server.accept());
						new Thread() {
							public void run() {
								answer(net, submits);
							}
						}.start();
					}
				} catch (Exception e) {
					// closed
				}
			}
		};
		relay.setDaemon(true);
		relay.start();

		mHome = home(server.getLocalPort());
		load();
		SMSMain main = start();
		String table = "SC_TRAN_" + mHome.id;
		insert(table, "01012345678", "hello");
		for (int i = 0; i < 80 && submits.size() < 2; i++) {
			Thread.sleep(500);
		}
		stop(main);
		server.close();

		assertTrue(submits.toString(), submits.size() >= 2);
		assertEquals(submits.get(0), submits.get(1));
		assertEquals("0 null", select("SELECT TR_SENDSTAT, TR_RSLTSTAT FROM " + table).get(0));
	}

	/** Binds any line, answers pings, and acks each submit with 19. */
	static void answer(LGUSMSPacket net, List<String> submits) {
		Map<String, String> reply = new HashMap<String, String>();
		while (true) {
			int type = net.waitMessage();
			reply.clear();
			if (type == 10 || type == 100) {
				reply.put(LGUSMS.RESULT, "0");
				net.send(type == 10 ? 11 : 100, reply);
			} else if (type == 12) {
				submits.add(net.getString(LGUSMS.SN));
				reply.put(LGUSMS.SN, net.getString(LGUSMS.SN));
				reply.put(LGUSMS.RESULT, "19");
				net.send(13, reply);
			} else if (type != -100) {
				net.close();
				return;
			}
		}
	}
}
