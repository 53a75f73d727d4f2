package priralio.sms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import priralio.sms.main.SMSMain;
import stubs.lgusms.LGUSMSSecureRelay;

/**
 * The SMS service in secure mode: salt, RSA-wrapped session key and AES bodies, against the stand-in relay.
 */
public class SMSSecureTest extends SMSServiceSupport {

	@Test
	public void secureSessionSubmitsAndGetsReports() throws Exception {
		mHome = home(0);
		LGUSMSSecureRelay relay = secureRelay(mHome);
		load();
		SMSMain main = start();
		String table = "SC_TRAN_" + mHome.id;
		insert(table, "01011112222", "secure one");
		insert(table, "01033334444", "secure two");
		insert(table, "0212345678", "secure landline");

		List<String> rows = select("SELECT TR_SENDSTAT, TR_RSLTSTAT, TR_NET, TR_RSLTDATE FROM " + table + " WHERE TR_SENDSTAT = '2' ORDER BY TR_NUM", 3);
		stop(main);
		relay.close();

		assertEquals(3, rows.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(rows.get(i), rows.get(i).matches((i == 2 ? "2 07" : "2 06") + " LGT \\d{14}"));
		}
	}
}
