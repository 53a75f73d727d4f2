/*
 * Serves one bound connection. After a pause it loops reading messages: it queues each type "10"
 * submit and answers it with "1000", answers "40" pings, and sends at most one delivery report per
 * pass for a queued message. Reports carry result codes and carrier names taken in rotation from
 * fixed lists. Pending submits live in the table shared under the bind ID, so another connection
 * with the same ID may send the report for them.
 */
package priralio.mms.sim;

import java.util.Enumeration;
import java.util.Hashtable;

import priralio.mms.api.arreo.ARREOMMSField;
import priralio.mms.api.arreo.ARREOMMSPacket;

import bririvio.log.Log;
import bririvio.util.SpeedGun;
import bririvio.util.Timex;
import bririvio.util.Util;

class SimMMSARREORelayReceiver implements Runnable {

	SimMMSARREORelay M = null;
	String mID = "";
	Hashtable<String, Hashtable<String, String>> mReports = null;

	ARREOMMSPacket mNet = null;

	Log mLog;

	public SimMMSARREORelayReceiver(SimMMSARREORelay m, String id, ARREOMMSPacket net) {
		M = m;
		mID = id;
		mNet = net;

		mLog = new Log(".", toLogName(mID), "", "[HH:mm:ss:SSS]");
		mLog.setOption(mLog.getOptions() | 0x10);

		mLog.log(getClass().getSimpleName() + " starts. id=[" + mID + "]");
	}

	private static String toLogName(String name) {
		if (name == null) {
			return null;
		}
		return name.replace('/', '_').replace('\\', '_');
	}

	boolean bReportSent = false;

	public void run() {
		Util.sleep(3000); // after bind sending

		mReports = M.getReport(mID);

		if (mReports == null) {
			mLog.warning("unregistered id=[" + mID + "]");
			mNet.close();
			return;
		}

		// Each pass checks the queue before blocking in processRecv, so a queued report waits
		// until the next message or a read timeout returns control.
		while (true) {
			if (mReports.size() > 0 && bReportSent == false) {
				sendReport();
			}

			if (processRecv() < 0) {
				break;
			}
		}
		
		mNet.close();
	}

	/**
	 * Rotation example: positions 0 to 4 give 1000, 2002, 3006, 2000, 3000, and the sixth report
	 * wraps back to "1000" because 5 % 5 is 0.
	 */
	String[] mCodeList = new String[] { "1000", "2002", "3006", "2000", "3000" }; 
	int mCodeListPos = 0;
	String[] mTelcoList = new String[] { "SKT", "KTF", "LGT" }; 
	int mTelcoListPos = 0;

	int sendReport() {
		int n_res = 0;

		// Takes whichever key the enumeration yields first, so report order follows Hashtable
		// iteration order rather than submit order.
		Enumeration<String> keys = mReports.keys();
		Hashtable<String, String> report = null;

		// one report per call
		if (keys.hasMoreElements()) {
			String key = keys.nextElement();

			report = mReports.get(key);

			mNet.ReportReq(report.get(ARREOMMSField.MsgSeq)
				, mCodeList[ mCodeListPos++ % mCodeList.length ] +""
				, report.get(ARREOMMSField.Phone)
				, Timex.toFormat14()
				, Timex.toFormat14()
				, mTelcoList[ mTelcoListPos++ % mTelcoList.length ]
			);

			// Removing the entry after the request means each queued submit is reported once.
			mReports.remove(key);
		}

		return n_res;
	}

	SpeedGun sg = new SpeedGun();
	String mLastSentKey = "";

	/**
	 * Returns -1 for any type other than 21, 10, 40 or a read timeout, which ends the run loop and
	 * closes the connection; the other cases return 0 or more and keep it running.
	 */
	int processRecv() {
		String type = mNet.waitMessage();

		if ("21".equals(type)) {
			return 1;
		}
		else if ("10".equals(type)) {
			return handleSubmitReq();
		}
		else if ("40".equals(type)) {
			mNet.Pong("0000");

			if (sg.getRunningTime() > 1*1000) {
				mLog.log("DELAY....[" + sg.getRunningTime() + "]");
			}

			return 0;
		}
		else if ("ERROR_TIMEOUT".equals(type)) {
			return 0; // continue
		}
		else {
			mLog.log("[WARN] invalid type=[" + type + "] err=[" + mNet.getErrMsg() + "]");
			return -1;
		}
	}

	int handleSubmitReq() {
		Hashtable<String, String> report = new Hashtable<String, String>();

		String msg_key = mNet.getString(ARREOMMSField.MsgSeq);

		mLog.log("DLV K=[" + msg_key + "]");

		report.put(ARREOMMSField.MsgSeq, msg_key);
		report.put(ARREOMMSField.Phone, mNet.getString(ARREOMMSField.Phone));

		// Queued before the response is sent, so the report can go out on a later pass; a repeated
		// sequence replaces the earlier entry.
		mReports.put(msg_key, report);

		mNet.SubmitRes(msg_key, "1000");

		mLog.log("DAK K=[" + msg_key + "]");

		return 0;
	}
}
