package priralio.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import priralio.common.module.Carer;
import priralio.common.util.StatexManager;
import priralio.test.Home;

/** Needs MariaDB on 127.0.0.1:3306 with the database and user of the shipped config.xml (README). */
public class DBLogicTest {
	DBLogic mDB = null;
	String mSendTable = null;
	String mLogTable = null;

	@After
	public void dropTables() {
		// Nothing to drop when the test failed before the DB was opened.
		if (mDB == null) {
			return;
		}
		mDB.executeUpdate("DROP TABLE IF EXISTS " + mSendTable);
		mDB.executeUpdate("DROP TABLE IF EXISTS " + mLogTable);
		mDB.close();
	}

	@Test
	public void smsTableIsCreatedCheckedAndServed() throws Exception {
		Home home = new Home();
		// Suffixing with home.id keeps these tables apart from those of other runs.
		mSendTable = "SC_TRAN_" + home.id;
		mLogTable = "SC_LOG_" + home.id;
		home.config("sms", "SEND_TABLE", mSendTable).config("sms", "LOG_TABLE", mLogTable)
				.config("sms", "LOG_PERIOD", "one").config("database", "AUTO_INCREMENT", "Y").load();
		mDB = DBLogicFactory.getDBLogic(0);
		assertEquals(1, mDB.initializeStatement(false));

		// the Carer makes the missing tables
		StatexManager manager = new StatexManager();
		manager.put(StatexManager.CARER + "-" + home.id, new Carer(0), "sms");
		// Waits up to 40 × 500 ms = 20 s for the Carer to create the log table.
		for (int i = 0; i < 40 && mDB.checkTable(mLogTable) < 0; i++) {
			Thread.sleep(500);
		}
		manager.stopStatex();
		assertEquals(0, mDB.checkTable(mSendTable));
		assertEquals(0, mDB.checkTable(mLogTable));
		for (String id : mDB.mHtOriginalQuerys.keySet()) {
			// the MO queries are prepared only with MO on
			if (id.matches("(select|update|insert|delete)_.*") && !id.endsWith("auto_increment") && !id.contains("_mo_")) {
				assertNotNull(id, mDB.mHtPstmt.get(id));
			}
		}

		// the schema check adds a column that the table lacks
		mDB.executeUpdate("ALTER TABLE " + mSendTable + " DROP COLUMN TR_NET");
		assertEquals(0, mDB.createSendTable());
		assertNotNull(mDB.select("SELECT TR_NET FROM " + mSendTable));

		// the auto-increment reset moves the send table's counter past the keys of the log table
		mDB.executeUpdate("INSERT INTO " + mLogTable + " (TR_NUM, TR_SENDDATE, TR_PHONE) VALUES (500, '20200101000000', '0')");
		assertEquals(0, mDB.setAutoIncrement());

		mDB.executeUpdate("INSERT INTO " + mSendTable + " (TR_SENDDATE, TR_PHONE, TR_CALLBACK, TR_MSG)"
				+ " VALUES (DATE_FORMAT(NOW() - INTERVAL 1 MINUTE,'%Y%m%d%H%i%s'), '01012345678', '0212345678', 'hello')");
		List<HashMap<String, String>> rows = mDB.select("select_data_to_send", null);
		assertEquals(1, rows.size());
		assertEquals("501", rows.get(0).get("TR_NUM"));
		assertTrue(rows.get(0).get("TR_SENDDATE").matches("\\d{14}"));
		assertEquals("hello", rows.get(0).get("TR_MSG"));

		// a submitted row is not served again
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("TR_NUM", "501");
		params.put("TR_ROUTEID", "sms01");
		assertEquals(1, mDB.update("update_on_submitres", params));
		// After update_on_submitres the same row is no longer selected.
		assertEquals(0, mDB.select("select_data_to_send", null).size());
	}
}
