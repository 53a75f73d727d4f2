package priralio.sms.vendor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.sms.main.SMSMain;
import priralio.test.Home;
import stubs.Run;
import stubs.skn.SknRelay;

/**
 * SMSMain with an SKN session, against the SKN stand-in. Needs MariaDB (README). The refused
 * login runs first: the agent's sys.log stays in the home of the first test of the JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SMSSKNTest {
	@Test
	public void rowsEndWithReportsAndARetriedRowIsResent() throws Exception {
		Home home = new Home();
		String table = "SC_TRAN_" + home.id;
		int port = Home.freePort();
		// the stand-in answers the first submit to ...0003 with the retry code 4104, and reports 0212345678 failed (9002)
		Home.daemon(() -> {
			SknRelay.main(new String[] {"-port:" + port, "-retry:01000000003", "-log:" + home.dir});
			return null;
		});
		home.config("sms", "SEND_TABLE", table).config("sms", "LOG_TABLE", "SC_LOG_" + home.id);
		Run.session(home, "SMS", "SKN", "127.0.0.1", port, "sknsms");
		home.session("SMS", "PWD", "pw").load();
		DBLogic db = DBLogicFactory.getDBLogic(0);
		db.initializeStatement(false);
		assertEquals(0, db.createSendTable());
		SMSMain main = new SMSMain("skn");
		try {
			for (String phone : new String[] {"01000000001", "01000000002", "01000000003", "0212345678"}) {
				db.executeUpdate("INSERT INTO " + table + " (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG)"
						+ " VALUES (DATE_FORMAT(NOW(),'%Y%m%d%H%i%s'), '" + phone + "', '0212345678', 'skn " + phone + "')");
			}
			Home.daemon(() -> {
				main.start();
				return null;
			});
			List<HashMap<String, String>> rows = Run.waitRows(db, "SELECT * FROM " + table + " WHERE TR_SENDSTAT='2' ORDER BY TR_NUM", 4);
			assertEquals(4, rows.size());
			for (HashMap<String, String> row : rows) {
				assertEquals(row.get("TR_PHONE").equals("0212345678") ? "9002" : "100", row.get("TR_RSLTSTAT"));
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

	@Test
	public void aWrongPasswordIsRefusedAndRowsStayReady() throws Exception {
		Home home = new Home();
		String table = "SC_TRAN_" + home.id;
		int port = Home.freePort();
		Home.daemon(() -> {
			SknRelay.main(new String[] {"-port:" + port, "-log:" + home.dir});
			return null;
		});
		home.config("sms", "SEND_TABLE", table).config("sms", "LOG_TABLE", "SC_LOG_" + home.id);
		Run.session(home, "SMS", "SKN", "127.0.0.1", port, "sknsms");
		home.session("SMS", "PWD", "wrong").load();
		DBLogic db = DBLogicFactory.getDBLogic(0);
		db.initializeStatement(false);
		assertEquals(0, db.createSendTable());
		SMSMain main = new SMSMain("skn");
		try {
			db.executeUpdate("INSERT INTO " + table + " (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG)"
					+ " VALUES (DATE_FORMAT(NOW(),'%Y%m%d%H%i%s'), '01000000001', '0212345678', 'skn')");
			Home.daemon(() -> {
				main.start();
				return null;
			});
			File sys = new File(ConfigInfo.LOG_SET_PATH, "sys.log");
			String log = "";
			for (int i = 0; i < 60 && !log.contains("auth refused"); i++) {
				Thread.sleep(500);
				log = sys.isFile() ? new String(Files.readAllBytes(sys.toPath())) : "";
			}
			assertTrue(log, log.contains("can't connect to SKN SMS Server") && log.contains("auth refused. res=[AUTH_ACK] code=[400]"));
			assertEquals("0", db.select("SELECT TR_SENDSTAT FROM " + table).get(0).get("TR_SENDSTAT"));
		} finally {
			if (main.mStatexManager != null) {
				main.mStatexManager.stopStatex();
			}
			db.executeUpdate("DROP TABLE IF EXISTS " + table);
		}
	}
}
