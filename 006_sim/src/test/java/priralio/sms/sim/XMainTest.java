package priralio.sms.sim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import priralio.common.conf.ConfigInfo;
import priralio.main.XMain;
import priralio.mms.sim.SimMMSRelay;
import priralio.test.Home;

import bririvio.template.Statex;

/**
 * The whole agent with the SMS and MMS services on, against the LGU simulators: rows of both
 * tables are sent, and deleting the alive file stops it.
 */
public class XMainTest extends SMSServiceSupport {

	@Test
	public void sendsBothTablesAndStopsWhenTheAliveFileGoes() throws Exception {
		int sms = Home.freePort(), mms = Home.freePort();
		relay(sms);
		Home.daemon(() -> {
			SimMMSRelay.main(new String[] { "-port:" + mms });
			return null;
		});
		mHome = agent(home(sms));
		String mmsTable = "MMS_MSG_" + mHome.id;
		mHome.config("mms", "USE", "Y").config("mms", "SEND_TABLE", mmsTable).session("MMS", "PORT", String.valueOf(mms));
		load();
		XMain agent = start("agent");

		insert("SC_TRAN_" + mHome.id, "01012345678", "hello sms");
		// The MMS table is created by the agent, so the raw INSERT below must wait until it
		// exists.
		waitTable(mmsTable);
		mDB.createStatement().executeUpdate("INSERT INTO " + mmsTable + " (SUBJECT, PHONE, CALLBACK, REQDATE, MSG)"
				+ " VALUES ('subject', '01087654321', '0212345678', DATE_FORMAT(NOW(),'%Y%m%d%H%i%s'), 'hello mms')");
		List<String> smsRows = null, mmsRows = null;
		// Waits up to 80 × 500 ms = 40 s. Only rows with a result or report date count, so the
		// loop ends once both messages are reported.
		for (int i = 0; i < 80; i++) {
			Thread.sleep(500);
			smsRows = select("SELECT TR_SENDSTAT, TR_ROUTEID FROM SC_TRAN_" + mHome.id + " WHERE TR_RSLTDATE IS NOT NULL");
			mmsRows = select("SELECT STATUS, ROUTE_ID FROM " + mmsTable + " WHERE REPORTDATE IS NOT NULL");
			if (smsRows.size() == 1 && mmsRows.size() == 1) {
				break;
			}
		}
		// Status 2 is a reported row, and the route id is that of the relay that took it.
		assertEquals("[2 sms01]", smsRows.toString());
		assertEquals("[2 mms01]", mmsRows.toString());

		File alive = new File(mHome.dir, "data/agent.alive");
		assertTrue(alive.delete());
		for (int i = 0; i < 50 && agent.getStatus() != Statex.STOP; i++) {
			Thread.sleep(500);
		}
		assertEquals(Statex.STOP, agent.getStatus());
		// sys.log is under ConfigInfo.LOG_SET_PATH. Each service writes its stop line there, so
		// both services must have shut down.
		String sysLog = new String(Files.readAllBytes(new File(ConfigInfo.LOG_SET_PATH, "sys.log").toPath()));
		assertTrue(sysLog.contains("sms service is stop."));
		assertTrue(sysLog.contains("mms service is stop."));
	}

	/** The home for the whole agent: only the services the test starts itself. */
	static Home agent(Home home) throws Exception {
		// Turns off mmsplus and PI, so only the services the test configures are running.
		return home.config("mmsplus", "USE", "N").conf("IS_AGENT_USE_PI", "N");
	}

	/** Starts XMain as its main() does, on a thread of its own. */
	static XMain start(String processId) {
		final XMain agent = new XMain(processId);
		// agent.start() runs on its own thread so this method returns at once. Callers poll
		// getStatus to follow it.
		new Thread() {
			public void run() {
				agent.start();
			}
		}.start();
		return agent;
	}
}
