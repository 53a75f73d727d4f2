package priralio.mms.vendor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.mms.main.MMSMain;
import priralio.test.Home;
import stubs.Run;
import stubs.xroshot.XroshotRelay;

/** MMSMain with a Xroshot session, against the Xroshot stand-in and its upload storage. Needs MariaDB (README). */
public class MMSXroshotTest {
	@Test
	public void textAndImageEndWithReportsAndTheImageIsUploaded() throws Exception {
		Home home = new Home();
		String table = "MMS_MSG_" + home.id;
		int port = Home.freePort();
		int http = Home.freePort();
		File store = new File(home.dir, "store");
		Home.daemon(() -> {
			XroshotRelay.main(new String[] {"-port:" + port, "-http:" + http, "-dir:" + store, "-log:" + home.dir,
					"-id:xmms", "-pwd:xmms", "-cert:" + home.dir + "/conf/mms/pem/xmms.cert"});
			return null;
		});
		home.config("mms", "SEND_TABLE", table).config("mms", "LOG_TABLE", "MMS_LOG_" + home.id)
				.conf("Xroshot.mas.url", "http://127.0.0.1:" + http + "/mas").conf("Xroshot.tscmsg.url", "http://127.0.0.1:" + http + "/upload");
		Run.session(home, "MMS", "Xroshot", "", 0, "xmms");
		Run.cert(home, "mms", "xmms");
		File image = new File(home.dir, "a.jpg");
		byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
		Files.write(image.toPath(), bytes);
		home.load();
		DBLogic db = DBLogicFactory.getDBLogic(1);
		db.initializeStatement(false);
		assertEquals(0, db.createSendTable());
		MMSMain main = new MMSMain("xroshot");
		try {
			db.executeUpdate("INSERT INTO " + table + " (SUBJECT, PHONE, CALLBACK, REQDATE, MSG, FILE_CNT)"
					+ " VALUES ('text', '01000000001', '0212345678', DATE_FORMAT(NOW(),'%Y%m%d%H%i%s'), 'xroshot text', 0)");
			db.executeUpdate("INSERT INTO " + table + " (SUBJECT, PHONE, CALLBACK, REQDATE, MSG, FILE_CNT, FILE_PATH1)"
					+ " VALUES ('image', '01000000002', '0212345678', DATE_FORMAT(NOW(),'%Y%m%d%H%i%s'), 'xroshot image', 1, '" + image + "')");
			// to a landline, which the relay reports failed
			db.executeUpdate("INSERT INTO " + table + " (SUBJECT, PHONE, CALLBACK, REQDATE, MSG, FILE_CNT)"
					+ " VALUES ('landline', '0212345678', '0212345678', DATE_FORMAT(NOW(),'%Y%m%d%H%i%s'), 'xroshot landline', 0)");
			Home.daemon(() -> {
				main.start();
				return null;
			});
			List<HashMap<String, String>> rows = Run.waitRows(db, "SELECT * FROM " + table + " WHERE STATUS='2' ORDER BY MSGKEY", 3);
			assertEquals(3, rows.size());
			for (HashMap<String, String> row : rows) {
				assertEquals(row.get("PHONE").startsWith("010") ? "0" : "22", row.get("RSLT"));
				assertEquals(14, row.get("REPORTDATE").length());
			}
			assertArrayEquals(bytes, Files.readAllBytes(new File(store, rows.get(1).get("MSGKEY") + "/a.jpg").toPath()));
		} finally {
			if (main.mStatexManager != null) {
				main.mStatexManager.stopStatex();
			}
			db.executeUpdate("DROP TABLE IF EXISTS " + table);
		}
	}
}
