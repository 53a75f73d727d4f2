package priralio.sms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.sms.main.SMSMain;
import priralio.test.Home;

/**
 * The rules the service keeps on the send table: expiry, submit timeout, the spam table, the
 * duplicate check, and the emergency message while the relay can't be reached.
 */
public class SMSCarerTest extends SMSServiceSupport {

	@Test
	public void expiredLateSpamAndRepeatedRowsFailAndTheOutageIsReported() throws Exception {
		int port = Home.freePort();
		mHome = home(port);
		String table = "SC_TRAN_" + mHome.id, spam = "SC_SPAM_" + mHome.id;
		mHome.config("sms", "DUP_SECOND", "600").config("sms", "EXPIRE_TIME", "1").config("sms", "SUBMIT_TIMEOUT", "60")
				.conf("IS_AGENT_USE_EXPIRE", "Y").conf("IS_AGENT_USE_SPAM", "Y").conf("SMS_TABLE_SPAM", spam);
		File session = new File(mHome.dir, "conf/session.xml");
		String xml = new String(Files.readAllBytes(session.toPath()), "UTF-8").replaceFirst("<code id=\"ID\" desc=\"sms01\"\\s*/>",
				"$0<code id=\"EMERGENCY_TEL\"><user tel=\"01012340000\"/></code><code id=\"EMERGENCY_MSG\" desc=\"%s is %s\"/>");
		Files.write(session.toPath(), xml.getBytes("UTF-8"));
		load();

		// the rows are there before the service starts, as the expiry check runs at once
		DBLogic db = DBLogicFactory.getDBLogic(0);
		db.createConnection();
		assertEquals(0, db.createSendTable());
		db.close();
		mDB.createStatement().executeUpdate("CREATE TABLE " + spam + " (TR_PHONE VARCHAR(20))");
		mDB.createStatement().executeUpdate("INSERT INTO " + spam + " VALUES ('010-6666-0000')");
		String old = "DATE_FORMAT(NOW() - INTERVAL 2 HOUR,'%Y%m%d%H%i%s')", now = "DATE_FORMAT(NOW() - INTERVAL 1 SECOND,'%Y%m%d%H%i%s')";
		mDB.createStatement().executeUpdate("INSERT INTO " + table + " (TR_SENDDATE, TR_SENDSTAT, TR_PHONE, TR_MSG) VALUES"
				+ " (" + old + ", '1', '01011110000', 'expired'), (" + old + ", '0', '01022220000', 'too late'),"
				+ " (" + now + ", '0', '01066660000', 'spam'), (" + now + ", '0', '010-3434-0000', 'twice'), (" + now + ", '0', '010-3434-0000', 'twice')");

		SMSMain main = start();
		String alarms = "SELECT TR_MSG FROM " + table + " WHERE TR_PHONE = '01012340000' ORDER BY TR_NUM";
		for (int i = 0; i < 120 && select(alarms).isEmpty(); i++) {
			Thread.sleep(500);
		}
		assertEquals("[LGU] sms01 is disconnected", select(alarms).get(0));

		relay(port);
		String rows = "SELECT TR_MSG, TR_SENDSTAT, TR_RSLTSTAT, TR_NET FROM " + table + " WHERE TR_NUM <= 5 ORDER BY TR_NUM";
		String done = "SELECT TR_NUM FROM " + table + " WHERE TR_NUM <= 5 AND TR_SENDSTAT = '2'";
		for (int i = 0; i < 120 && !(select(done).size() == 5 && select(alarms).contains("[LGU] sms01 is connected")); i++) {
			Thread.sleep(500);
		}
		stop(main);

		List<String> result = select(rows);
		assertEquals("expired 2 11 NUL", result.get(0));
		assertEquals("too late 2 11 NUL", result.get(1));
		assertEquals("spam 2 40 NUL", result.get(2));
		assertTrue(result.get(3), result.get(3).matches("twice 2 \\d\\d (SKT|KTF|LGT)"));
		assertEquals("twice 2 99 NUL", result.get(4));
		assertTrue(select(alarms).toString(), select(alarms).contains("[LGU] sms01 is connected"));
	}
}
