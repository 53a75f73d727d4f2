/*
 * Initializes a ProcessMain subclass from a config file in a temporary home. It checks that an
 * alive file is created and that this file makes a second initialization fail. Deleting the file
 * must then make status monitoring stop both the process and its registered worker.
 */
package bririvio.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bririvio.template.Statex;

public class ProcessMainTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Stub whose start, repository and thread hooks do nothing, leaving only the base class's own
	 * setup.
	 */
	static class Main extends ProcessMain {
		Main(String conf) {
			super("p1", conf);
		}

		public void start() {
		}

		protected int initializeEssentialRepository() {
			return 0;
		}

		protected int initializeEssentialThreads() {
			return 0;
		}
	}

	@Test
	public void aliveFileLocksTheProcessAndItsRemovalStopsTheThreads() throws Exception {
		String home = tmp.getRoot().getCanonicalPath();
		File conf = new File(tmp.newFolder("conf"), "p1.conf");
		FileWriter w = new FileWriter(conf);
		// The home directory comes out as the parent of the conf folder, as the getHomeDir check
		// shows, and the log root points inside it.
		w.write("[ALL]\nlog.root = " + home + "/log\nlog.level = INFO\n");
		w.close();

		Main main = new Main(conf.getPath());
		assertEquals(0, main.initialize());
		assertEquals(home, ProcessMain.getHomeDir());
		File alive = new File(home + "/proc/p1/data/p1.alive");
		assertTrue(alive.exists());
		// A second instance of the same process finds the alive file, so its initialize returns
		// -1.
		assertEquals(-1, new Main(conf.getPath()).initialize());

		Statex worker = new Statex() {
		};
		worker.setSleepMillis(50);
		main.registerThreadAndStart(worker);
		// Deleting the alive file is the stop signal: by the time startMonitorProcessStatus
		// returns, both statuses are STOP.
		alive.delete();
		main.startMonitorProcessStatus();
		assertEquals(Statex.STOP, main.getStatus());
		assertEquals(Statex.STOP, worker.getStatus());
		assertTrue(new File(home + "/log/sys-p1.log").exists());
	}
}
