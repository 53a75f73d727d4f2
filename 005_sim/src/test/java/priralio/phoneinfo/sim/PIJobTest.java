/*
 * End-to-end test of the phone-info job. A simulated relay runs on a free port, PIMain runs in its
 * own thread with the home's config, and the test polls the database until the table and the
 * finished rows appear. The second test leaves PIMain out and talks to the relay directly through
 * PIPacket to check how a failed deliver is acknowledged. The @After method asks PIMain to stop
 * through its status and drops the per-run table.
 */
package priralio.phoneinfo.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;

import bririvio.template.Statex;

import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.phoneinfo.api.PIField;
import priralio.phoneinfo.api.PIPacket;
import priralio.phoneinfo.main.PIMain;
import priralio.test.Home;

/**
 * The PI job: PIMain on the shipped home sends three rows to the simulator and writes back what
 * the reports say. Needs MariaDB as the shipped config.xml names it (README).
 */
public class PIJobTest {
	/**
	 * These stay null until a test sets them, so stop() only cleans up what was started.
	 */
	DBLogic mDB = null;
	PIMain mMain = null;
	String mTable = null;

	@After
	public void stop() {
		if (mMain != null) {
			mMain.setStatus(Statex.REQUEST_STOP);
		}
		if (mDB != null) {
			mDB.executeUpdate("DROP TABLE IF EXISTS " + mTable);
			mDB.close();
		}
	}

	@Test
	public void threeRowsGetTheirPhoneInfo() throws Exception {
		Home home = new Home();
		// The table name carries the home's id, so each run uses its own table.
		mTable = "PI_TRAN_" + home.id;
		int port = Home.freePort();
		home.conf("PI_TABLE_SEND", mTable).session("PI", "PORT", "" + port).load();

		// The relay's first string argument is the result it reports: "0" here, and "1" in the
		// second test, which then reads RESULT 1.
		Home.daemon(() -> {
			new SimPhoneInfoRelay().execute(port, "0", "0");
			return null;
		});
		mMain = new PIMain("pi-test");
		new Thread(mMain).start();

		// the Carer makes the table
		mDB = DBLogicFactory.getDBLogic(2);
		assertEquals(1, mDB.initializeStatement(false));
		// Polls up to 60 times at 500 ms (30 s) until PIMain has created the table, before
		// inserting into it.
		for (int i = 0; i < 60 && mDB.checkTable(mTable) < 0; i++) {
			Thread.sleep(500);
		}
		// Only TR_PHONE is filled in. The job fills the other columns and sets TR_SENDSTAT to '2'
		// when it is done.
		assertEquals(3, mDB.executeUpdate("INSERT INTO " + mTable
				+ " (TR_PHONE) VALUES ('01011112222'), ('01033334444'), ('01055556666')"));

		List<HashMap<String, String>> rows = null;
		// Waits up to 120 × 500 ms = 60 s for all three rows to reach status 2.
		for (int i = 0; i < 120; i++) {
			Thread.sleep(500);
			rows = mDB.select("SELECT * FROM " + mTable + " WHERE TR_SENDSTAT='2'");
			if (rows.size() == 3) {
				break;
			}
		}
		assertEquals(3, rows.size());
		// A sorted set makes the comparison independent of row order.
		TreeSet<String> models = new TreeSet<String>();
		for (HashMap<String, String> row : rows) {
			models.add(row.get("TR_MODEL") + " " + row.get("TR_LCDSIZE") + " " + row.get("TR_NET")
					+ " " + row.get("TR_MMS") + row.get("TR_SMART") + " " + row.get("TR_RSLTSTAT"));
		}
		assertEquals("[AAAAA 320*240 011 YY 00, BBBBB 400*300 016 YY 00, CCCCC 512*384 019 YY 00]",
				models.toString());
	}

	@Test(timeout = 20000)
	public void aFailedDeliverIsAckedWithTheSetResult() throws Exception {
		int port = Home.freePort();
		Home.daemon(() -> {
			new SimPhoneInfoRelay().execute(port, "1", "0");
			return null;
		});
		PIPacket agent = new PIPacket("127.0.0.1", port);
		// Retries the connection up to 50 × 100 ms while the relay thread starts listening.
		for (int i = 0; i < 50 && !agent.makeSocket(); i++) {
			Thread.sleep(100);
		}
		Hashtable<String, String> data = new Hashtable<String, String>();
		data.put(PIField.ID, "pi-ack");
		// Message 0 with an ID is answered by 1. Message 2 with number and SN is answered by 3,
		// carrying the relay's result and the same SN.
		assertTrue(agent.send(0, data));
		assertEquals(1, agent.waitMessage());
		data.put(PIField.DSTADDR, "01011112222");
		data.put(PIField.SN, "7");
		assertTrue(agent.send(2, data));
		assertEquals(3, agent.waitMessage());
		assertEquals(1, agent.getInt(PIField.RESULT));
		assertEquals(7, agent.getInt(PIField.SN));
		agent.close();
	}
}
