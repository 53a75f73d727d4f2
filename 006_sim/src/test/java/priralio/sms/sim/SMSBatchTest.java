package priralio.sms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import priralio.common.conf.ConfigInfo;
import priralio.sms.main.SMSMain;
import priralio.test.Home;

/**
 * Batch DB update mode: submit results and reports go through the file queues under home/queue
 * and the DlvUpdater and RptUpdater, and end the rows as direct mode does (SMSServiceTest).
 */
public class SMSBatchTest extends SMSServiceSupport {

	@Test
	public void resultsGoThroughTheQueues() throws Exception {
		int port = Home.freePort();
		relay(port);
		mHome = home(port);
		mHome.conf("IS_SMS_DBUPDATE_BATCH", "Y");
		load();
		SMSMain main = start();
		String table = "SC_TRAN_" + mHome.id;
		insert(table, "01012345678", "hello one");
		insert(table, "01098765432", "hello two");
		insert(table, "", "no phone");

		List<String> rows = select("SELECT TR_SENDSTAT, TR_RSLTSTAT, TR_NET, TR_ROUTEID FROM " + table + " WHERE TR_SENDSTAT = '2' ORDER BY TR_NUM", 3);
		stop(main);

		assertEquals(3, rows.size());
		assertEquals("2 06 SKT sms01", rows.get(0));
		assertEquals("2 07 KTF sms01", rows.get(1));
		assertEquals("2 22 NUL null", rows.get(2));
		assertTrue(new File(mHome.dir, "queue/RptUpdater_sms.que").isFile());
		String dlv = new String(Files.readAllBytes(new File(ConfigInfo.LOG_SET_PATH, "DlvUpdater.log").toPath()));
		assertTrue(dlv, dlv.contains("QID=[update_on_submitres]"));
		String rpt = new String(Files.readAllBytes(new File(ConfigInfo.LOG_SET_PATH, "RptUpdater.log").toPath()));
		assertTrue(rpt, rpt.contains("QID=[update_result]"));
	}
}
