/*
 * Runs an ActiveStandbyListener for a master and an ActiveStandbyChecker for a slave on one
 * loopback port, with both starting ACTIVE. The slave must drop to STANDBY while the master
 * reports ACTIVE. It must return to ACTIVE once the master reports any other status.
 */
package bririvio.process.as;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bririvio.logx.LogPool;
import bririvio.process.ProcessMain;
import bririvio.template.Statex;

public class ActiveStandbyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The status is kept in a volatile field so that the test thread and the listener and checker
	 * threads all see each change. Both change methods just set the status and return 0.
	 */
	static class Manager extends ActiveStandbyManager {
		volatile String status;

		Manager(String status) {
			this.status = status;
		}

		public String getStatus() {
			return status;
		}

		public int changeStatusToActive() {
			status = ACTIVE;
			return 0;
		}

		public int changeStatusToStandby() {
			status = STANDBY;
			return 0;
		}
	}

	/**
	 * Polls every 100 ms for up to about ten seconds, then asserts whatever status was reached.
	 */
	static void waitFor(Manager m, String status) throws InterruptedException {
		for (int i = 0; i < 100 && !status.equals(m.getStatus()); i++) Thread.sleep(100);
		assertEquals(status, m.getStatus());
	}

	@Test
	public void slaveYieldsToAnActiveMasterAndTakesOverWhenItIsNot() throws Exception {
		LogPool.pathRoot(tmp.getRoot().getPath());
		ProcessMain main = new ProcessMain("as", "none.conf") {
			public void start() {
			}

			protected int initializeEssentialRepository() {
				return 0;
			}

			protected int initializeEssentialThreads() {
				return 0;
			}
		};
		main.setStatus(Statex.NORMAL);
		// Binds port 0 to learn a free port, then closes it so the listener can take that port.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();

		Manager master = new Manager(ActiveStandbyManager.ACTIVE);
		ActiveStandbyListener listener = new ActiveStandbyListener(main, master, port);
		listener.setCheckPeriod(100);
		new Thread(listener).start();
		Manager slave = new Manager(ActiveStandbyManager.ACTIVE);
		ActiveStandbyChecker checker = new ActiveStandbyChecker(main, slave, "127.0.0.1", port, 0, "SLAVE");
		checker.setCheckPeriod(100);
		new Thread(checker).start();

		waitFor(slave, ActiveStandbyManager.STANDBY);
		// Any master status other than ACTIVE counts as not active, so the slave takes over.
		master.status = "DOWN";
		waitFor(slave, ActiveStandbyManager.ACTIVE);
		main.setStatus(Statex.REQUEST_STOP);
	}
}
