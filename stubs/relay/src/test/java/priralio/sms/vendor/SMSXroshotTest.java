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
import stubs.xroshot.XroshotRelay;

/** SMSMain with a Xroshot session, against the Xroshot stand-in found through the MAS lookup. Needs MariaDB (README). */
public class SMSXroshotTest {
	@Test
	public void rowsEndWithReports() throws Exception {
		Home home = new Home();
		String table = "SC_TRAN_" + home.id;
		int port = Home.freePort();
		int http = Home.freePort();
		Home.daemon(() -> {
			XroshotRelay.main(new String[] {"-port:" + port, "-http:" + http, "-dir:" + home.dir, "-log:" + home.dir,
					"-id:xsms", "-pwd:xsms", "-cert:" + home.dir + "/conf/sms/pem/xsms.cert"});
			return null;
		});
		home.config("sms", "SEND_TABLE", table).config("sms", "LOG_TABLE", "SC_LOG_" + home.id)
				.conf("Xroshot.mas.url", "http://127.0.0.1:" + http + "/mas");
		// no address in the session: the sender asks the MAS lookup
		Run.session(home, "SMS", "Xroshot", "", 0, "xsms");
		Run.cert(home, "sms", "xsms");
		home.load();
		DBLogic db = DBLogicFactory.getDBLogic(0);
		db.initializeStatement(false);
		assertEquals(0, db.createSendTable());
		SMSMain main = new SMSMain("xroshot");
		try {
			// the third row goes to a landline, which the relay reports failed
			for (String phone : new String[] {"01000000001", "01000000002", "0212345678"}) {
				db.executeUpdate("INSERT INTO " + table + " (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG)"
						+ " VALUES (DATE_FORMAT(NOW(),'%Y%m%d%H%i%s'), '" + phone + "', '0212345678', 'xroshot " + phone + "')");
			}
			Home.daemon(() -> {
				main.start();
				return null;
			});
			List<HashMap<String, String>> rows = Run.waitRows(db, "SELECT * FROM " + table + " WHERE TR_SENDSTAT='2' ORDER BY TR_NUM", 3);
			assertEquals(3, rows.size());
			for (HashMap<String, String> row : rows) {
				assertEquals(row.get("TR_PHONE").startsWith("010") ? "0" : "22", row.get("TR_RSLTSTAT"));
				assertEquals(14, row.get("TR_RSLTDATE").length());
				assertEquals("SKT", row.get("TR_NET"));
			}
		} finally {
			if (main.mStatexManager != null) {
				main.mStatexManager.stopStatex();
			}
			db.executeUpdate("DROP TABLE IF EXISTS " + table);
		}
	}
}
