/*
 * End-to-end test of JSMain against JSRelay. The home's prepaid SMS and MMS sessions point at the
 * relay's port under one id; the test inserts four SMS rows and two MMS rows that are due now,
 * starts JSMain and polls both tables once a second for up to 60 seconds. The relay allows three
 * delivers per account, so three SMS rows end reported while the fourth stays unsent without a
 * route id. The finally block requests a stop, closes the relay and drops both tables even when an
 * assertion fails.
 */
package priralio.js.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import bririvio.template.Statex;

import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.test.Home;
import stubs.js.JSRelay;

/** Needs MariaDB as README says; the relay is the stand-in stubs.js.JSRelay. */
public class JSMainTest {

	@Test
	public void smsAndMmsEndWithReportsAndAZeroCountHoldsTheRow() throws Exception {
		// three delivers per account (id and service): the fourth SMS finds the count at zero
		JSRelay relay = new JSRelay("0", 3, "js01,js01", "sms01pw,mms01pw");
		relay.start();
		Home home = new Home();
		String sms = "SC_TRAN_" + home.id, mms = "MMS_MSG_" + home.id;
		String port = String.valueOf(relay.getPort());
		home.config("common", "PREPAYMENT", "Y").config("sms", "SEND_TABLE", sms).config("mms", "SEND_TABLE", mms)
				.session("SMS", "PORT", port).session("MMS", "PORT", port)
				// SMS and MMS under one id, as a prepaid customer has them
				.session("SMS", "ID", "js01").session("MMS", "ID", "js01").load();
		File picture = new File(home.dir, "a.jpg");
		// Written into the home so that FILE_PATH1 names an existing file; FILE_CNT_REAL is later
		// expected to be 1.
		Files.write(picture.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });

		DBLogic db = DBLogicFactory.getDBLogic(0), mmsDB = DBLogicFactory.getDBLogic(1);
		// Statements and send tables are prepared before the inserts, since JSMain only starts
		// afterwards.
		db.initializeStatement(false);
		mmsDB.initializeStatement(false);
		db.createSendTable();
		mmsDB.createSendTable();
		// SQL expression giving the current time as 14 digits, so every inserted row is due at
		// once.
		String now = "DATE_FORMAT(NOW(),'%Y%m%d%H%i%s')";
		for (String phone : new String[] { "01011112222", "01033334444", "0212345678", "01077778888" }) {
			db.executeUpdate("INSERT INTO " + sms + " (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG) VALUES (" + now
					+ ", '" + phone + "', '0212345678', 'hello')");
		}
		for (String phone : new String[] { "01055556666", "0212345678" }) {
			db.executeUpdate("INSERT INTO " + mms + " (SUBJECT, PHONE, CALLBACK, REQDATE, MSG, FILE_CNT, FILE_PATH1)"
					+ " VALUES ('pic', '" + phone + "', '0212345678', " + now + ", 'a picture', 1, '" + picture.getPath() + "')");
		}

		JSMain app = new JSMain("test");
		new Thread(app).start();
		try {
			List<HashMap<String, String>> rows = null, mmsRows = null;
			for (int i = 0; i < 60; i++) {
				Thread.sleep(1000);
				rows = db.select("SELECT * FROM " + sms + " ORDER BY TR_NUM");
				mmsRows = db.select("SELECT * FROM " + mms + " ORDER BY MSGKEY");
				// Polling stops once the landline rows are final: SMS row 2 and MMS row 1 both
				// hold 0212345678.
				if ("2".equals(rows.get(2).get("TR_SENDSTAT")) && "2".equals(mmsRows.get(1).get("STATUS"))) {
					break;
				}
			}
			for (int i = 0; i < 3; i++) {
				assertEquals("2", rows.get(i).get("TR_SENDSTAT"));
				// the landline ends failed
				assertEquals(i == 2 ? "07" : "06", rows.get(i).get("TR_RSLTSTAT"));
				assertTrue(rows.get(i).get("TR_RSLTDATE").matches("\\d{14}"));
				assertEquals("js01", rows.get(i).get("TR_ROUTEID"));
			}
			assertEquals("0", rows.get(3).get("TR_SENDSTAT"));
			assertEquals("", rows.get(3).get("TR_ROUTEID"));
			for (int i = 0; i < 2; i++) {
				assertEquals("2", mmsRows.get(i).get("STATUS"));
				// The landline MMS row ends with 2000 and the mobile one with 1000.
				assertEquals(i == 1 ? "2000" : "1000", mmsRows.get(i).get("RSLT"));
				assertEquals("1", mmsRows.get(i).get("FILE_CNT_REAL"));
			}
		} finally {
			// Only requests the stop; it does not wait for JSMain to reach STOP.
			app.setStatus(Statex.REQUEST_STOP);
			relay.close();
			db.executeUpdate("DROP TABLE IF EXISTS " + sms);
			db.executeUpdate("DROP TABLE IF EXISTS " + mms);
		}
	}
}
