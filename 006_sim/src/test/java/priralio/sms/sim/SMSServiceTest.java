package priralio.sms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import priralio.common.conf.ConfigInfo;
import priralio.sms.main.SMSMain;
import priralio.test.Home;

import bririvio.util.Timex;

/**
 * The SMS service from the shipped home, against MariaDB (README) and the LGU SMS simulator.
 */
public class SMSServiceTest extends SMSServiceSupport {

	@Test
	public void rowsAreSubmittedReportedAndMovedToTheLog() throws Exception {
		int port = Home.freePort();
		relay(port);

		mHome = home(port).config("sms", "LOG_PERIOD", "month");
		// the relay's first report code goes through the code map
		try (FileWriter w = new FileWriter(new File(mHome.dir, "conf/sms/codemap_LGU.txt"), true)) {
			w.write("06|1000\n");
		}
		load();
		SMSMain main = start();
		String table = "SC_TRAN_" + mHome.id;
		insert(table, "010-1234-5678", "hello one");
		insert(table, "01098765432", "hello two");
		insert(table, "", "no phone");

		String log = "SC_LOG_" + mHome.id + "_" + Timex.toFormat("yyyyMM");
		List<String> rows = select("SELECT TR_SENDSTAT, TR_RSLTSTAT, TR_NET, TR_RSLTDATE FROM " + log + " ORDER BY TR_NUM", 3);
		stop(main);

		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).matches("2 1000 SKT \\d{14}"));
		assertTrue(rows.get(1), rows.get(1).matches("2 07 KTF \\d{14}"));
		assertTrue(rows.get(2), rows.get(2).matches("2 22 NUL \\d{14}"));
		assertEquals(0, select("SELECT TR_NUM FROM " + table).size());

		String smsLog = new String(Files.readAllBytes(new File(ConfigInfo.LOG_SET_PATH, "sms.log").toPath()));
		assertTrue(smsLog.contains("DA=[010****5432]"));
		assertFalse(smsLog.contains("01098765432"));
		String sysLog = new String(Files.readAllBytes(new File(ConfigInfo.LOG_SET_PATH, "sys.log").toPath()));
		assertTrue(sysLog.contains("sms service is stop."));
	}
}
