/*
 * Checks that LogPool writes named loggers under the process folder and fills {} placeholders from
 * non-string arguments. It also checks that only warnings are forwarded to the process's system
 * log.
 */
package bririvio.logx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bririvio.util.Filex;

public class LogPoolTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loggersWriteUnderTheProcessAndForwardToTheSystemLog() {
		// With root and process p1, worker logs go to <root>/p1/<name>.log and the system log goes
		// to <root>/sys-p1.log.
		LogPool.pathRoot(tmp.getRoot().getPath(), "p1");
		Log sys = LogPool.getSysLogger();
		sys.levelRedirection("WARN");
		Log worker = LogPool.getLogger("worker");
		worker.info("count=[{}] of [{}]", 5, 9);
		worker.warn("relay {} is down", "r1");

		String text = Filex.getText(tmp.getRoot() + "/p1/worker.log");
		assertTrue(text, text.contains("count=[5] of [9]"));
		String sysText = Filex.getText(tmp.getRoot() + "/sys-p1.log");
		assertTrue(sysText, sysText.contains("relay r1 is down"));
		assertFalse(sysText.contains("count"));
	}
}
