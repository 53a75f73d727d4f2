package priralio.sms.vendor;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.sms.main.SMSMain;
import priralio.test.Home;
import stubs.Run;
import stubs.skn.SknRelay;

/** SMSMain with an SKN session, against the SKN stand-in. Needs MariaDB (README). */
public class SMSSKNTest {
	@Test
	public void rowsEndWithReportsAndARetriedRowIsResent() throws Exception {
		Home home = new Home();
		String table = "SC_TRAN_" + home.id;
		int port = Home.freePort();
		// the stand-in answers the first submit to ...0003 with the retry code 4104
		Home.daemon(() -> {
			SknRelay.main(new String[] {"-port:" + port, "-retry:01000000003", "-log:" + home.dir});
			return null;
		});
		home.config("sms", "SEND_TABLE", table).config("sms", "LOG_TABLE", "SC_LOG_" + home.id);
		Run.session(home, "SMS", "SKN", "127.0.0.1", port, "sknsms");
		home.load();
		DBLogic db = DBLogicFactory.getDBLogic(0);
		db.initializeStatement(false);
		assertEquals(0, db.createSendTable());
		SMSMain main = new SMSMain("skn");
		try {
			for (int i = 1; i <= 3; i++) {
				db.executeUpdate("INSERT INTO " + table + " (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG)"
						+ " VALUES (DATE_FORMAT(NOW(),'%Y%m%d%H%i%s'), '0100000000" + i + "', '0212345678', 'skn " + i + "')");
			}
			Home.daemon(() -> {
				main.start();
				return null;
			});
			List<HashMap<String, String>> rows = Run.waitRows(db, "SELECT * FROM " + table + " WHERE TR_SENDSTAT='2' ORDER BY TR_NUM", 3);
			assertEquals(3, rows.size());
			for (HashMap<String, String> row : rows) {
				assertEquals("100", row.get("TR_RSLTSTAT"));
				assertEquals(14, row.get("TR_RSLTDATE").length());
				assertEquals("SKT", row.get("TR_NET"));
				assertEquals("sknsms", row.get("TR_ROUTEID"));
			}
		} finally {
			if (main.mStatexManager != null) {
				main.mStatexManager.stopStatex();
			}
			db.executeUpdate("DROP TABLE IF EXISTS " + table);
		}
	}
}
