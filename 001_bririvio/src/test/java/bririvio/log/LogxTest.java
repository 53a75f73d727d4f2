/*
 * Exercises two file loggers in a temporary folder. The first test puts a named logger in its own
 * subfolder, fills {} placeholders in order, drops debug lines and forwards warnings to a system
 * log. The second rolls a full file to a dated backup. The third checks the dated file written by
 * the simpler Log class.
 */
package bririvio.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import bririvio.util.Filex;
import bririvio.util.Timex;

public class LogxTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logxFillsPlaceholdersFiltersLevelsAndRedirects() {
		LogxPool.pathRoot(tmp.getRoot().getPath());
		Logx sys = LogxPool.getLogger("sys.log");
		Logx log = LogxPool.getLogger("sms", "sms.log");
		log.addRedirectLogx(sys);
		// Only WARN and above are forwarded through the redirect, so the info line never reaches
		// sys.log.
		sys.levelRedirection("WARN");
		log.info("sent [{}] of [{}]", "1", "2");
		log.debug("hidden");
		log.warn("slow {}", "relay");

		String text = Filex.getText(tmp.getRoot() + "/sms/sms.log");
		assertTrue(text, text.contains("sent [1] of [2]"));
		assertFalse(text.contains("hidden"));
		String sysText = Filex.getText(tmp.getRoot() + "/sys.log");
		assertTrue(sysText, sysText.contains("[WRN]") && sysText.contains("slow relay"));
		assertFalse(sysText.contains("sent"));
	}

	@Test
	public void logxBacksUpAFullFile() {
		Logx log = new Logx(tmp.getRoot().getPath(), "big.log", "");
		// With a 30-byte cap, the first line already fills the file, so the second write moves it
		// to big.log.<yyyyMMdd> and starts a new file. That leaves two files.
		log.setMaxFileSize(30);
		log.info("first line of twenty");
		log.info("second line");
		assertEquals(2, new File(tmp.getRoot().getPath()).list().length);
		assertEquals("second line", Filex.getText(tmp.getRoot() + "/big.log").trim());
		assertTrue(Filex.isFile(tmp.getRoot() + "/big.log." + Timex.toFormat("yyyyMMdd")));
	}

	@Test
	public void logWritesADatedFile() {
		// Null arguments still give a file named agent<yyyyMMdd>.log, and its default level drops
		// debug lines.
		Log log = new Log(tmp.getRoot().getPath(), "agent", null, null);
		log.log("started");
		log.debug("hidden");
		log.error("failed");
		String text = Filex.getText(tmp.getRoot() + "/agent" + Timex.toFormat("yyyyMMdd") + ".log");
		assertTrue(text, text.contains("started") && text.contains("[ERR]"));
		assertFalse(text.contains("hidden"));
	}
}
