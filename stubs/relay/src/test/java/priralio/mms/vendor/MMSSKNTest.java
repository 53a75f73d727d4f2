package priralio.mms.vendor;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.mms.main.MMSMain;
import priralio.test.Home;
import stubs.Run;
import stubs.skn.SknRelay;

/** MMSMain with an SKN session, against the SKN stand-in. Needs MariaDB (README). */
public class MMSSKNTest {
	@Test
	public void fileAndUrlImageEndWithReports() throws Exception {
		Home home = new Home();
		String table = "MMS_MSG_" + home.id;
		int port = Home.freePort();
		Home.daemon(() -> {
			SknRelay.main(new String[] {"-port:" + port, "-log:" + home.dir});
			return null;
		});
		File image = new File(home.dir, "a.jpg");
		Files.write(image.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
		// the web server of the URL image
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/b.jpg", ex -> {
			ex.sendResponseHeaders(200, image.length());
			Files.copy(image.toPath(), ex.getResponseBody());
			ex.close();
		});
		web.start();
		home.config("mms", "SEND_TABLE", table).config("mms", "LOG_TABLE", "MMS_LOG_" + home.id);
		Run.session(home, "MMS", "SKN", "127.0.0.1", port, "sknmms");
		home.session("MMS", "PWD", "pw").load();
		DBLogic db = DBLogicFactory.getDBLogic(1);
		db.initializeStatement(false);
		assertEquals(0, db.createSendTable());
		MMSMain main = new MMSMain("skn");
		try {
			String insert = "INSERT INTO " + table + " (SUBJECT, PHONE, CALLBACK, REQDATE, MSG, FILE_CNT, FILE_PATH1)"
					+ " VALUES ('pictures', '%s', '0212345678', DATE_FORMAT(NOW(),'%%Y%%m%%d%%H%%i%%s'), 'skn mms', 1, '%s')";
			db.executeUpdate(String.format(insert, "01000000001", image.getPath()));
			db.executeUpdate(String.format(insert, "01000000002", "http://127.0.0.1:" + web.getAddress().getPort() + "/b.jpg"));
			// the stand-in reports a number that isn't a mobile number failed (9002)
			db.executeUpdate(String.format(insert, "0212345678", image.getPath()));
			Home.daemon(() -> {
				main.start();
				return null;
			});
			List<HashMap<String, String>> rows = Run.waitRows(db, "SELECT * FROM " + table + " WHERE STATUS='2' ORDER BY MSGKEY", 3);
			assertEquals(3, rows.size());
			for (HashMap<String, String> row : rows) {
				assertEquals(row.get("PHONE").equals("0212345678") ? "9002" : "100", row.get("RSLT"));
				assertEquals(14, row.get("REPORTDATE").length());
				assertEquals("SKT", row.get("TELCOINFO"));
				assertEquals("1", row.get("FILE_CNT_REAL"));
			}
		} finally {
			if (main.mStatexManager != null) {
				main.mStatexManager.stopStatex();
			}
			web.stop(0);
			db.executeUpdate("DROP TABLE IF EXISTS " + table);
		}
	}
}
