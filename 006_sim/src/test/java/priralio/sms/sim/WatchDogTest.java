package priralio.sms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import priralio.main.XMain;
import priralio.test.Home;

import bririvio.template.Statex;

/**
 * Watchdog mode: a master agent (its own JVM) and a slave agent (this JVM) on one database. The
 * slave stands by while the master's heartbeat is fresh, and takes over, with its alarm SMS, once
 * the master has stopped because its alive file was deleted.
 */
public class WatchDogTest extends SMSServiceSupport {
	/**
	 * This stays null until the master process has started, so stopMaster only kills a master that
	 * exists.
	 */
	Process mMaster = null;

	@After
	public void stopMaster() {
		if (mMaster != null) {
			mMaster.destroyForcibly();
		}
	}

	@Test
	public void slaveTakesOverWhenTheMasterStops() throws Exception {
		int port = Home.freePort();
		relay(port);
		mHome = home(port);
		String watchdog = "WD_" + mHome.id, table = "SC_TRAN_" + mHome.id;
		// The master sends from the slave's send table, so both agents work on one table. The
		// alarm query at the end reads that table.
		Home master = home(port).config("sms", "SEND_TABLE", table);
		for (Home home : new Home[] { master, mHome }) {
			XMainTest.agent(home).config("watchdog", "USE", "Y").conf("WATCHDOG_TABLE_NAME", watchdog)
					.conf("WATCHDOG_INTERVAL", "1000").conf("WATCHDOG_PHONE", "010-1111-2222");
		}
		// The master runs in its own JVM, using this JVM's java binary and class path. Deleting
		// its alive file then ends a real process that waitFor can observe.
		mMaster = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				XMain.class.getName(), "-home:" + master.dir, "-process_id:master")
				.redirectErrorStream(true).redirectOutput(new File(master.dir, "out.txt")).start();
		mHome.conf("WATCHDOG_FLAG", "S2");
		load();
		String active = "SELECT TR_FLAG FROM " + watchdog + " WHERE TR_ACTIVE = 'Y'";
		// Waits up to 60 × 500 ms = 30 s for the master to become active.
		for (int i = 0; i < 60 && select(active).isEmpty(); i++) {
			Thread.sleep(500);
		}
		assertEquals("[M1]", select(active).toString());

		XMain slave = XMainTest.start("slave");
		String standby = "SELECT TR_FLAG FROM " + watchdog + " WHERE TR_NUM = 2";
		for (int i = 0; i < 60 && select(standby).isEmpty(); i++) {
			Thread.sleep(500);
		}
		// Three seconds is three WATCHDOG_INTERVALs of 1000 ms. The slave gets that many chances
		// to take over and must not, while the master's heartbeat is fresh.
		Thread.sleep(3000);
		assertEquals("[M1]", select(active).toString());
		assertEquals("[S2]", select(standby).toString());

		assertTrue(new File(master.dir, "data/master.alive").delete());
		// The master must be gone before its date is backdated; a live master would refresh the
		// date.
		assertTrue(mMaster.waitFor(40, TimeUnit.SECONDS));
		// the dead master's heartbeat goes stale after a minute: its date is put two minutes back
		// rather than waited for; the slave then takes three intervals
		mDB.createStatement().executeUpdate("UPDATE " + watchdog + " SET TR_DATE = DATE_FORMAT(NOW() - INTERVAL 2 MINUTE,'%Y%m%d%H%i%s') WHERE TR_FLAG = 'M1'");
		// Waits up to 200 × 500 ms = 100 s for S2 to become the active row.
		for (int i = 0; i < 200 && !"[S2]".equals(select(active).toString()); i++) {
			Thread.sleep(500);
		}
		assertEquals("[S2]", select(active).toString());

		String alarm = "SELECT TR_MSG FROM " + table + " WHERE TR_PHONE = '01011112222' AND TR_SENDSTAT <> '0'";
		for (int i = 0; i < 40 && select(alarm).isEmpty(); i++) {
			Thread.sleep(500);
		}
		assertTrue(select(alarm).toString(), select(alarm).get(0).startsWith("S2 is started."));

		// Stops the slave, which runs in this JVM, so it does not outlive the test.
		assertTrue(new File(mHome.dir, "data/slave.alive").delete());
		for (int i = 0; i < 50 && slave.getStatus() != Statex.STOP; i++) {
			Thread.sleep(500);
		}
		assertEquals(Statex.STOP, slave.getStatus());
	}
}
