/*
 * Tests ConfigInfo.reload on prepared homes. The first test checks that values set through Home
 * reach ConfigInfo, that defaults fill the rest, and that a second load starts from the defaults
 * again. The second runs ConfigMaker on an empty home with scripted answers, then on the shipped
 * home, and checks what reload reads back from the files it wrote. runConfigMaker swaps System.in
 * for the answers and restores it in finally, so later code reads the real stdin.
 */
package priralio.common.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import priralio.common.util.SessionBean;
import priralio.common.util.XmlFileReader;
import priralio.test.Home;

public class ConfigInfoTest {

	@Test
	public void reloadReadsTheShippedHomeAndAppliesDefaults() throws Exception {
		// The empty mms SOCKET_TIMEOUT leaves the value to the default, which the assertion below
		// expects to be 20000.
		new Home().config("common", "START_TIME", "08:00").config("common", "END_TIME", "20:00")
				.config("mms", "SOCKET_TIMEOUT", "").conf("IS_SMS_DBUPDATE_BATCH", "Y").load();
		assertEquals("08:00", ConfigInfo.CO_START_TIME);
		assertEquals("20:00", ConfigInfo.CO_END_TIME);
		assertTrue(ConfigInfo.IS_LOG_HIDE_PHONENUMBER);
		assertEquals(ConfigInfo.HOME_DIR + "/log", ConfigInfo.LOG_SET_PATH);
		assertEquals("Mysql", ConfigInfo.DB_VENDOR_NAME);
		assertEquals("agentpw", ConfigInfo.DB_PASS);
		assertTrue(ConfigInfo.IS_TABLE_AUTO_CREATION);
		assertTrue(ConfigInfo.IS_AGENT_USE_SMS);
		assertEquals("SC_TRAN", ConfigInfo.SMS_TABLE_SEND);
		assertEquals("unuse", ConfigInfo.SMS_LOG_INTERVAL);
		assertEquals("MMS_MSG", ConfigInfo.MMS_TABLE_SEND);
		assertEquals(20000, ConfigInfo.MMS_SOCKET_TIMEOUT);
		assertTrue(ConfigInfo.IS_SMS_DBUPDATE_BATCH);
		assertEquals(100, ConfigInfo.SMS_ASYNC_SIZE);

		// a second reload starts again from the defaults
		new Home().load();
		assertFalse(ConfigInfo.IS_SMS_DBUPDATE_BATCH);
		assertEquals("00:00", ConfigInfo.CO_START_TIME);
	}

	@Test
	public void configMakerWritesWhatReloadReadsBack() throws Exception {
		File empty = Files.createTempDirectory("home").toFile();
		new File(empty, "conf").mkdir();
		// Each group begins with a menu number followed by that section's answers, and the final
		// "0" ends the run; the empty answers leave fields such as the SMS log table, asserted
		// below as SC_LOG, to ConfigMaker.
		runConfigMaker(empty,
				"1", "", "08:00", "20:00", "N",
				"2", "3", "127.0.0.1", "agent", "agent", "secretpw", "Y", "N",
				"3", "Y", "unuse", "30", "SC_TRAN", "", "N", "1", "127.0.0.1", "7001", "sms01", "pw1",
				"4", "Y", "unuse", "30", "MMS_MSG", "MMS_LOG", "", "Y", "", "", "1", "127.0.0.1", "7002", "mms01", "pw2",
				"0");
		assertEquals(empty.getCanonicalPath() + "/log", ConfigInfo.LOG_SET_PATH);
		assertEquals("08:00", ConfigInfo.CO_START_TIME);
		assertEquals("jdbc:mysql://127.0.0.1:3306/agent", ConfigInfo.DB_URL);
		assertEquals("secretpw", ConfigInfo.DB_PASS);
		// The password typed for the database reaches ConfigInfo unchanged but must not appear in
		// plain text in the written config.xml.
		assertFalse(new String(Files.readAllBytes(new File(empty, "conf/config.xml").toPath())).contains("secretpw"));
		assertFalse(ConfigInfo.IS_MYSQL_AUTOINCREMENT_RESET);
		assertEquals("SC_LOG", ConfigInfo.SMS_TABLE_LOG);
		assertTrue(ConfigInfo.IS_AGENT_USE_MMSMO);
		assertEquals("MMS_MO", ConfigInfo.MMSMO_TABLE_RECV);
		// The answers of the MMS group end up in session.xml as the first MMS session with port
		// 7002 and password pw2.
		SessionBean mms = XmlFileReader.getSession(empty + "/conf/session.xml", "MMS").get("MMS_LGU1");
		assertEquals("7002", mms.getPort());
		assertEquals("pw2", mms.getNPwd());

		// on the shipped home, "exit" in the SMS section leaves it as it was
		Home home = new Home();
		// Besides the SMS values, the checks below show that the database password and the SMS
		// session of the shipped home also survive the run.
		runConfigMaker(home.dir, "3", "exit", "0");
		assertEquals("SC_TRAN", ConfigInfo.SMS_TABLE_SEND);
		assertTrue(ConfigInfo.IS_AGENT_USE_SMS);
		assertEquals("agentpw", ConfigInfo.DB_PASS);
		SessionBean sms = XmlFileReader.getSession(home.dir + "/conf/session.xml", "SMS").get("SMS_LGU1");
		assertEquals("sms01pw", sms.getNPwd());
		assertEquals(100, sms.getCps());
	}

	/** Runs ConfigMaker on the home with the answers typed one line at a time, as a terminal gives them, then reloads. */
	static void runConfigMaker(File home, String... answers) {
		// Every answer, the last included, is followed by a newline, so each prompt receives a
		// complete line.
		final byte[] input = (String.join("\n", answers) + "\n").getBytes();
		InputStream stdin = System.in;
		System.setIn(new InputStream() {
			int mPos = 0;

			public int read() {
				return mPos < input.length ? input[mPos++] : -1;
			}

			// A bulk read stops right after a newline, so a reader that buffers ahead still gets
			// one line per call, as from a terminal; -1 is returned once all answers are used.
			public int read(byte[] b, int off, int len) {
				int n = 0;
				while (n < len && mPos < input.length && (n == 0 || input[mPos - 1] != '\n')) {
					b[off + n++] = input[mPos++];
				}
				return n == 0 ? -1 : n;
			}
		});
		try {
			ConfigMaker.main(new String[] { "-home:" + home });
		} finally {
			System.setIn(stdin);
		}
		assertTrue(ConfigInfo.reload());
	}
}
