/*
 * Drives the report-sending connection for one bind ID. It takes reports queued in the table from
 * getReport and sends each as a report request with a rotating result code and carrier. It then
 * reads replies, handling report acknowledgements and pings. While the table is empty it only
 * waits for messages; while entries remain, each pass sends a report and reads one message.
 */
package priralio.mms.sim;

import java.util.Enumeration;
import java.util.Hashtable;

import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;

import bririvio.log.Logx;
import bririvio.util.SpeedGun;
import bririvio.util.Timex;
import bririvio.util.Util;

class SimMMSRelayReceiver implements Runnable {

	SimMMSRelay M = null;
	String mID = "";
	Hashtable<String, Hashtable<String, String>> mReports = null;

	LGUMMSPacket mNet = null;

	Logx mLog;

	public SimMMSRelayReceiver(SimMMSRelay m, String id, LGUMMSPacket net) {
		M = m;
		mID = id;
		mNet = net;

		mLog = new Logx(".", toLogName(mID) + "-RECV", "[HH:mm:ss:SSS]");
		mLog.info(getClass().getSimpleName() + " starts. id=[" + mID + "]");
	}

	private static String toLogName(String name) {
		if (name == null) {
			return null;
		}
		return name.replace('/', '_').replace('\\', '_');
	}

	public void run() {
		Util.sleep(3000); // after bind sending

		mReports = M.getReport(mID);

		if (mReports == null) {
			mLog.warn("unregistered id=[{}]", new String[] { mID });
			mNet.close();
			return;
		}

		while (true) {
			// With nothing queued the thread blocks on a read; a timeout returns 0, so the loop
			// re-checks the table and picks up reports queued meanwhile by the sender for this ID.
			if (mReports.size() <= 0) {
				if (handleAck() < 0) {
					break;
				}
			}
			else {
				if (burstReports() < 0) {
					break;
				}
			}
		}
		
		mNet.close();
	}

	String[] mCodeList = new String[] { "1000", "2002", "3006", "2000", "3000" }; 
	int mCodeListPos = 0;
	String[] mTelcoList = new String[] { "SKT", "KTF", "LGT" }; 
	int mTelcoListPos = 0;

	/**
	 * After each report it reads one message through handleAck and keeps enumerating only while
	 * that returns 2; the last handleAck result is returned, so -1 ends the run loop.
	 */
	int burstReports() {
		int n_res = 0;

		Enumeration<String> keys = mReports.keys();
		Hashtable<String, String> report = null;

		// burst
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();

			report = mReports.get(key);

			String code = mCodeList[ mCodeListPos++ % mCodeList.length ] + "";
			mNet.ReportReq(report.get(LGUMMSField.MsgSeq)
				, report.get(LGUMMSField.Phone)
				, code
				, Timex.toFormat14()
				, mTelcoList[ mTelcoListPos++ % mTelcoList.length ]
			);

			// Removed as soon as it is sent, not when acknowledged, so a report whose
			// acknowledgement never arrives is not sent again.
			mReports.remove(key);

			mLog.info("RPT K=[{}] R=[{}]", new String[] { key, code });

			n_res = handleAck();

			if (n_res != 2) {
				break;
			}
		}

		return n_res;
	}

	SpeedGun sg = new SpeedGun();
	String mLastSentKey = "";

	/**
	 * Type "f" is a report acknowledgement and "i" a ping answered with its own code; both return
	 * 1, a read timeout returns 0, and anything else returns -1.
	 */
	int handleAck() {
		String type = mNet.waitMessage();

		if ("f".equals(type)) {
			String key = mNet.getString(LGUMMSField.MsgSeq);

			mLog.info("RAK K=[" + key + "]");
			return 1;
		}
		else if ("i".equals(type)) {
			String code = mNet.getString(LGUMMSField.Code);

			mLog.info("[RECV]ping...[" + code + "]");

			// Times only the Pong write; more than one second is logged as a delay.
			sg.start();
			mNet.Pong(code);
			sg.stop();

			mLog.info("[RECV]pong...[" + code + "]");

			if (sg.getRunningTime() > 1*1000) {
				mLog.info("DELAY....[" + sg.getRunningTime() + "]");
			}

			return 1;
		}
		else if ("ERROR_TIMEOUT".equals(type)) {
			return 0; // continue
		}
		else {
			mLog.info("[WARN] invalid type=[" + type + "] err=[" + mNet.getErrMsg() + "]");
			return -1;
		}
	}
}
