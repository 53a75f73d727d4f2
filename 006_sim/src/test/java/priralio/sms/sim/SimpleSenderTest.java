package priralio.sms.sim;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import priralio.common.util.SimpleSender;
import priralio.test.Home;

/**
 * SimpleSender's public calls: one SMS per send, inserted, selected, submitted to the LGU SMS
 * simulator and marked submitted in the send table.
 */
public class SimpleSenderTest extends SMSServiceSupport {

	/**
	 * TR_SENDSTAT 1 means submitted. The row is read right after disconnect with no wait for a
	 * report, unlike XMainTest, whose reported rows read 2.
	 */
	@Test
	public void sendSubmitsOneRow() throws Exception {
		int port = Home.freePort();
		relay(port);
		mHome = home(port);
		load();
		SimpleSender sender = new SimpleSender(0, true);
		assertEquals(0, sender.mDBLogic.createSendTable());
		assertEquals(0, sender.connect());
		assertEquals(1, sender.send("01012345678", "0212345678", "hello"));
		sender.disconnect();

		assertEquals("1 01012345678 0212345678 hello sms01",
				select("SELECT TR_SENDSTAT, TR_PHONE, TR_CALLBACK, TR_MSG, TR_ROUTEID FROM SC_TRAN_" + mHome.id).get(0));
	}
}
