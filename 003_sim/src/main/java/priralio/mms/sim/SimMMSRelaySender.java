/*
 * Serves the submit side of one bind ID. Each type "c" submit is answered with result "1000", and
 * its sequence is queued in the table from getReport, where the receiver for the same ID picks it
 * up to report. Pings of type "i" are echoed with their code. A read timeout ends the connection
 * only after more than two minutes without use; any other type ends it at once.
 */
package priralio.mms.sim;

import java.util.Hashtable;

import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;

import bririvio.log.Logx;
import bririvio.util.SpeedGun;

class SimMMSRelaySender implements Runnable {

	SimMMSRelay M = null;
	String mID = "";
	Hashtable<String, Hashtable<String, String>> mReports = null;

	LGUMMSPacket mNet = null;

	Logx mLog;

	public SimMMSRelaySender(SimMMSRelay m, String id, LGUMMSPacket net) {
		M = m;
		mID = id;
		mNet = net;

		mLog = new Logx(".", toLogName(mID) + "-SEND", "[HH:mm:ss:SSS]");
		mLog.info(getClass().getSimpleName() + " starts. id=[" + mID + "]");

		// Fetched in the constructor, so the shared table is in place before run queues anything
		// into it.
		mReports = M.getReport(mID);
	}

	private static String toLogName(String name) {
		if (name == null) {
			return null;
		}
		return name.replace('/', '_').replace('\\', '_');
	}

	public void run() {
		SpeedGun sg = new SpeedGun();
		boolean is_running = true;

		while (is_running) {
			String type = mNet.waitMessage();

			if ("c".equals(type)) {
				handleSubmitReq();
			}
			else if ("i".equals(type)) {
				String code = mNet.getString(LGUMMSField.Code);

				mLog.info("[SEND]ping...[" + code + "]");

				sg.start();
				mNet.Pong(code);
				sg.stop();

				mLog.info("[SEND]pong...[" + code + "]");

				if (sg.getRunningTime() > 1*1000) {
					mLog.info("DELAY....[" + sg.getRunningTime() + "]");
				}
			}
			else if ("ERROR_TIMEOUT".equals(type)) {
				// Example: if the connection was last used at time t, timeouts keep the loop
				// waiting until now minus t exceeds 120000 ms, for instance at t + 120001 ms.
				if (System.currentTimeMillis() - mNet.getLastUsedTime() > 120000L) {
					mLog.error("timeout err=[{}]. close()", new String[] { mNet.getErrMsg() });
					is_running = false;
					break;
				}
			}
			else {
				mLog.info("[WARN] invalid type=[" + type + "] err=[" + mNet.getErrMsg() + "]");
				is_running = false;
				break;
			}
		}

		mNet.close();
	}

	int handleSubmitReq() {
		Hashtable<String, String> report = new Hashtable<String, String>();

		String msg_key = mNet.getString(LGUMMSField.MsgSeq);

		mLog.info("DLV K=[" + msg_key + "]");

		// Only the sequence is stored, so the receiver's lookup of the Phone field on this entry
		// yields null.
		report.put(LGUMMSField.MsgSeq, msg_key);

		mReports.put(msg_key, report);

		mNet.SubmitRes(msg_key, "1000");

		mLog.info("DAK K=[" + msg_key + "]");

		return 0;
	}
}
