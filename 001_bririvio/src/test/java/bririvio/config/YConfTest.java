/*
 * Checks that YConf reads the groups of a Conf file and skips comment lines and lines above the
 * first group. YConf holds one static Conf, so each test's setFile replaces the one before it.
 */
package bririvio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class YConfTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsGroupsOfAFile() throws Exception {
		File file = tmp.newFile("test.conf");
		FileWriter w = new FileWriter(file);
		w.write("[ALL]\n# comment\nlog.level = INFO\n[PORTAL]\nport=9001 # trailing comment\n");
		w.close();

		YConf.setFile(file.getPath());
		assertTrue(YConf.reload());
		// A get without a group reads the ALL group, and the value comes back without the spaces
		// around "=".
		assertEquals("INFO", YConf.get("log.level"));
		// The text from '#' onward is expected to be dropped from the value.
		assertEquals("9001", YConf.get("PORTAL", "port"));
	}

	@Test
	public void keyLineAboveTheFirstGroupIsSkipped() throws Exception {
		File file = tmp.newFile("test.conf");
		FileWriter w = new FileWriter(file);
		w.write("x=1\n[ALL]\nlog.level=INFO\n");
		w.close();

		YConf.setFile(file.getPath());
		assertTrue(YConf.reload());
		assertEquals("INFO", YConf.get("log.level"));
	}
}
