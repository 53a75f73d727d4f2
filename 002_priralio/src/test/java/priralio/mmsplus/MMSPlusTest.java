/*
 * Integration tests for MMSPlusMain. The first starts MMSPlusRelay on a free port, waits for the
 * Carer to make the tables, adds a template and two messages, and polls until both messages are
 * reported and the template holds a registration key. The second needs no running service and
 * checks the result TemplateChecker gives for an unknown template. Table names carry the home's
 * id, and the @After method stops the service, waits for it and drops both tables.
 */
package priralio.mmsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import bririvio.template.Statex;

import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.common.util.SessionBean;
import priralio.mmsplus.common.TemplateChecker;
import priralio.mmsplus.main.MMSPlusMain;
import priralio.test.Home;
import stubs.mmsplus.MMSPlusRelay;

/** Needs MariaDB on 127.0.0.1:3306 with the database and user of the shipped config.xml (README). */
public class MMSPlusTest {
	Home mHome = null;
	DBLogic mDB = null;
	MMSPlusMain mMain = null;

	@After
	public void stopAndDrop() throws Exception {
		if (mMain != null) {
			mMain.setStatus(Statex.REQUEST_STOP);
			// Waits up to 40 x 500 ms, about 20 seconds, for the service to reach STOP.
			for (int i = 0; i < 40 && mMain.getStatus() != Statex.STOP; i++) {
				Thread.sleep(500);
			}
		}
		if (mDB != null) {
			mDB.executeUpdate("DROP TABLE IF EXISTS MMSPLUS_MSG_" + mHome.id);
			mDB.executeUpdate("DROP TABLE IF EXISTS MMSPLUS_TEMPLATE_" + mHome.id);
			mDB.close();
		}
	}

	/**
	 * Both tables get the home's id as suffix, so runs do not share tables.
	 */
	Home home(int port) throws Exception {
		mHome = new Home();
		return mHome.config("mmsplus", "SEND_TABLE", "MMSPLUS_MSG_" + mHome.id)
				.config("mmsplus", "TEMPLATE_TABLE", "MMSPLUS_TEMPLATE_" + mHome.id)
				.config("mmsplus", "SOCKET_TIMEOUT", "5000").session("MMSPLUS", "PORT", "" + port).load();
	}

	String file(String name, int size) throws Exception {
		File f = new File(mHome.dir, name);
		// Writes a file of the given size, all zero bytes, into the home and returns its path.
		Files.write(f.toPath(), new byte[size]);
		return f.getPath();
	}

	@Test
	public void templateIsRegisteredAndMessagesAreReported() throws Exception {
		int port = Home.freePort();
		new MMSPlusRelay("mmsplus01", "mmspluspw", MMSPlusRelay.EXAMPLE_PUBLIC_KEY, 1000).start(port, 0);
		home(port);
		mMain = new MMSPlusMain("test");
		new Thread(mMain).start();

		// the Carer makes the tables
		mDB = DBLogicFactory.getDBLogic(5);
		// DBLogic index 5 is the one both tests use for these tables.
		assertEquals(1, mDB.initializeStatement(false));
		String send = "MMSPLUS_MSG_" + mHome.id, template = "MMSPLUS_TEMPLATE_" + mHome.id;
		// Up to 60 x 500 ms, about 30 seconds, for the Carer to create both tables.
		for (int i = 0; i < 60 && (mDB.checkTable(send) < 0 || mDB.checkTable(template) < 0); i++) {
			Thread.sleep(500);
		}
		assertEquals(1, mDB.executeUpdate("INSERT INTO " + template + " (TEMPLATE_ID, TEMPLATE_PATH) VALUES ('T1', '"
				+ file("t1.html", 100) + "')"));
		String columns = "INSERT INTO " + send + " (TEMPLATE_ID, SENDER, RECEIVER, MSG, REQ_DT, VR_IMG_CNT, VR_IMG_PATH1, VR_IMG_PATH2) VALUES ('T1', '0212345678', ";
		String now = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		// The first message has no images (VR_IMG_CNT 0, null paths); the second carries two files
		// of 2000 and 3000 bytes.
		mDB.executeUpdate(columns + "'01012345678', 'text only', " + now + ", 0, NULL, NULL)");
		mDB.executeUpdate(columns + "'01087654321', 'two images', " + now + ", 2, '" + file("a.jpg", 2000) + "', '" + file("b.jpg", 3000) + "')");

		List<HashMap<String, String>> rows = null;
		for (int i = 0; i < 120; i++) {
			// Only rows with PROC_STATUS '2' count; the loop polls up to 120 x 500 ms, about 60
			// seconds.
			rows = mDB.select("SELECT CLI_KEY, PROC_STATUS, RESULT_CODE, SVR_KEY, GW_TELCO, PRCV_DT FROM " + send + " WHERE PROC_STATUS='2' ORDER BY CLI_KEY");
			if (rows != null && rows.size() == 2) {
				break;
			}
			Thread.sleep(500);
		}
		assertEquals(2, rows.size());
		for (HashMap<String, String> row : rows) {
			assertEquals("1000", row.get("RESULT_CODE"));
			assertEquals("LGT", row.get("GW_TELCO"));
			assertTrue(row.get("SVR_KEY").startsWith("SK"));
			assertTrue(row.get("PRCV_DT").matches("\\d{14}"));
		}
		// The template must also have been registered, holding a GW_REG_KEY that starts with TK.
		assertTrue(mDB.select("SELECT GW_REG_KEY FROM " + template).get(0).get("GW_REG_KEY").startsWith("TK"));
	}

	@Test
	public void unknownTemplateIsNotFound() throws Exception {
		// No relay is started for this test; its table is created directly because MMSPlusMain is
		// not run.
		home(9);
		mDB = DBLogicFactory.getDBLogic(5);
		assertEquals(1, mDB.initializeStatement(false));
		assertEquals(0, mDB.createTemplateTable());
		HashMap<String, String> result = new TemplateChecker(new SessionBean(), 5, null, mDB).getTemplateKey("NO_SUCH");
		// The lookup of an id with no template row returns RESULT "-2".
		assertEquals("-2", result.get("RESULT"));
	}
}
