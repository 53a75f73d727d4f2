package priralio.mms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

import priralio.common.util.StatexManager;
import priralio.mms.main.MMSMain;
import priralio.test.Home;
import stubs.lguold.LGUOldGateway;

import bririvio.template.Statex;
import bririvio.util.Timex;

/**
 * Old-gateway reports: while the immigration end date is ahead, MMSLGUReceiverForOldGW binds to
 * the old gateway (stand-in) and writes its reports to rows sent before the move; once the date
 * has passed, the receiver stops and the MMS service with it.
 */
public class MMSOldGWServiceTest extends MMSServiceSupport {
	LGUOldGateway mGateway;

	@Override
	void configure(Home home) throws Exception {
		mGateway = new LGUOldGateway(0, "oldgw01", "oldgw01pw");
		mGateway.start();
		home.conf("IS_MMS_IMMIGRATION", "Y").conf("MMS_IMMIGRATION_ENDDATE", Timex.toFormat(System.currentTimeMillis() + 86400000L, "yyyyMMdd"))
				.conf("MMS_IMMIGRATION_GW_IP", "127.0.0.1").conf("MMS_IMMIGRATION_GW_PORT", String.valueOf(mGateway.getPort()))
				.conf("MMS_IMMIGRATION_GW_USER", "oldgw01").conf("MMS_IMMIGRATION_GW_PWD", "oldgw01pw");
	}

	@Test
	public void reportsUpdateRowsUntilTheEndDate() throws Exception {
		MMSMain main = start("LGU", Home.freePort());
		for (String subject : new String[] { "old1", "old2" }) {
			mDB.createStatement().executeUpdate("INSERT INTO " + mTable + " (SUBJECT, PHONE, CALLBACK, STATUS, REQDATE, MSG) VALUES ('" + subject
					+ "', '01012340000', '0212345678', '1', DATE_FORMAT(NOW(),'%Y%m%d%H%i%s'), 'sent by the old gateway')");
		}
		List<String> keys = select("SELECT MSGKEY FROM " + mTable + " ORDER BY MSGKEY");
		mGateway.report(keys.get(0), "01012340000", "1000");
		// the gateway's keys may hold letters; the agent keeps the digits
		mGateway.report("A" + keys.get(1), "01012340000", "2002");
		List<String> rows = results(2);

		Statex receiver = main.mStatexManager.getStatex().get(StatexManager.RECEIVER_OLDGW);
		Field end = receiver.getClass().getDeclaredField("mTimeToDie");
		end.setAccessible(true);
		end.setLong(receiver, System.currentTimeMillis());
		for (int i = 0; i < 90 && main.getStatus() != Statex.STOP; i++) {
			Thread.sleep(500);
		}
		int status = main.getStatus();
		stop(main);
		mGateway.close();

		assertEquals(rows.toString(), 2, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("old1 2 0 1000 \\d{14} LGT"));
		assertTrue(rows.get(1), rows.get(1).matches("old2 2 0 2002 \\d{14} LGT"));
		assertEquals(Statex.STOP, status);
	}
}
