/*
 * Receives report messages over a URL Plus connection, writes each one to a log table,
 * acknowledges it, and can also fold it into a stats table. doNormal reads one message per call
 * and dispatches on its code string to a handler. The handler clears and fills the shared params
 * table and calls updateResult, which sets ack_result and ack_description for the acknowledgement.
 * doNormalUpdateStats then reuses the same params. doAbnormalForPacket rebuilds the connection
 * through socket, auth and bind steps, and read, pong, database and stats failures switch the
 * status to ABNORMAL.
 */
package priralio.urlplus.module;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Receiver;
import priralio.common.util.SessionBean;
import priralio.urlplus.api.UrlPlus;
import priralio.urlplus.api.UrlPlusPacket;
import priralio.urlplus.api.UrlPlusSession;

import bririvio.util.Util;

public class UrlPlusReceiver extends Receiver {

	/**
	 * Every read, acknowledgement and reconnect goes through this one packet object, which is
	 * constructed over mSession.
	 */
	UrlPlusPacket mNet = null;
	UrlPlusSession mSession = new UrlPlusSession();
	/**
	 * Read timeout from configuration; it is applied to the socket only after a bind succeeds in
	 * doAbnormalForPacket.
	 */
	int mSocketTimeout = 0;
	/**
	 * Shared by a report handler and doNormalUpdateStats for the same message. Each handler clears
	 * it first, and the stats step adds DT_CLI, CLI_ETC1, CLI_ETC2 and BILL_ID on top of what the
	 * handler and updateResult left.
	 */
	Hashtable<String, String> params = new Hashtable<String, String>();
	
	public UrlPlusReceiver(SessionBean session, int module_type) {
		super(session, module_type);
		// mSession is passed to the session bean before UrlPlusPacket is built around it.
		session.getUrlPlusSessionBean(mSession);
		mNet = new UrlPlusPacket(mSession);
		mSocketTimeout = ConfigInfo.URLPLUS_SOCKET_TIMEOUT;
		// Starts in PREPARATION; preparation() is empty in this class.
		setStatus(PREPARATION);
	}		
	
	@Override
	public void preparation() {}
	
	@Override
	public void doNormal() {
		// Blocks until a message arrives and returns its code as a string. Each report code runs
		// its handler and then the stats step, in that order, because the stats step reads the
		// DT_CLI that updateResult stored in params.
		String s_res = mNet.waitMessage();
		if (s_res.equals("2040")) {
			doNormalReportM();
			doNormalUpdateStats(s_res);
		} else if (s_res.equals("2050")) {
			doNormalReportE();
			doNormalUpdateStats(s_res);
		} else if (s_res.equals("2310")) {
			doNormalConn();
			doNormalUpdateStats(s_res);
		} else if (s_res.equals("2320")) {
			doNormalEvnt();
			doNormalUpdateStats(s_res);
		} else if (s_res.equals("2330")) {
			doNormalCoup();
			doNormalUpdateStats(s_res);
		} else if (s_res.equals("2340")) {
			doNormalCert();
			doNormalUpdateStats(s_res);
		} else if (s_res.equals("2350")) {
			doNormalCertSms();
			doNormalUpdateStats(s_res);				
		} else if (s_res.equals("2020")) {
			// Keep-alive: answer with LinkAck, then use the idle moment to probe the database
			// through checkDB.
			mLogModule.info("PING T=[RECV] U=[{}]", mSession.getId());
			if (mNet.LinkAck()) {
				mLogModule.info("PONG T=[RECV] U=[{}]", mSession.getId());
			} else {
				Log.getLogx("sys").warn("can't pong. Err=[{}]", mNet.getErrMsg());
				setStatus(ABNORMAL);
			}
			checkDB();
		} else {
			Log.getLogx("sys").warn("can't read. s_res=[{}] Err=[{}]", 
					s_res, mNet.getErrMsg());
			setStatus(ABNORMAL);
		}
	}
	
	void checkDB() {
		// Probes only when the database has been idle more than 2000 ms, so a ping 1500 ms after
		// the last query skips the check. A failed probe marks ABNORMAL.
		if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000) {
			if (!mDBLogic.checkConnection())
				setStatus(ABNORMAL);
		}
	}

	@Override
	public int doAbnormalForPacket() {

		mNet.close();
		mNet.setHostIP(mSession.getIp());
		mNet.setHostPort(Util.atoi(mSession.getPort()));
		if (!mNet.makeSocket()) {
			Log.getLogx("sys").error("[E-2001]{} can't auth to LGU+ URL Plus Server with=[{}]. Err[{}]", 
					getName(), mSession, mNet.getErrMsg());
			return -1;
		}

		if (mNet.auth() < 0) {
			Log.getLogx("sys").error("[E-2001]{} AUTH Fail. Session[{}]. Err[{}]", 
					getName(), mSession, mNet.getErrMsg());
			return -1;
		}

		String s_res;

		s_res = mNet.waitMessage();
		if (!s_res.equals("1011")) {
			Log.getLogx("sys").error("[E-2001]{} AUTH_ACK Fail. Session[{}]. Err=[{}]", 
					getName(), mSession, mNet.getErrMsg());
			return -1;
		}

		// The reply code alone is not enough; the RSLT element inside the reply must also be 1000.
		int code = mNet.getInt(UrlPlus.RSLT);
		if (code != 1000) {
			Log.getLogx("sys").error("[E-2001]{} AUTH_ACK XML Fail.[{}]. Code=[{}] Desc=[{}] err=[{}]", 
					getName(), mSession, "" + code, mNet.getString("DESC"), mNet.getErrMsg());
			return -1;
		}

		// Binding is attempted only after the packet reports it is ready, so both steps log the
		// same bind error.
		if (!mNet.readyToBind()) {
			Log.getLogx("sys").error("[E-2001]{} can't bind to LGU+ URL PLUS Server with=[{}]. Err[{}]", 
					getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}

		if (mNet.bind() < 0) {
			Log.getLogx("sys").error("[E-2001]{} can't bind to LGU+ URL PLUS Server with=[{}]. Err[{}]", 
					getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}

		s_res = mNet.waitMessage();
		if (!s_res.equals("2011")) {
			Log.getLogx("sys").error("[E-2001]{} can't bind to LGU+ URL PLUS Server with=[{}]. Err[{}]", 
					getName(), mSession.bindString(), mNet.getErrMsg());
			return -1; 
		}

		code = mNet.getInt(UrlPlus.RSLT);
		if (code != 1000) {
			Log.getLogx("sys").error("[E-2001]{} BIND_ACK XML Fail.[{}]. Code=[{}] Desc=[{}] err=[{}]",
					getName(), mSession.bindString(), "" + code, mNet.getElements(), mNet.getErrMsg());
			return -1;
		}
		
		// The configured read timeout takes effect only from here on, after the handshake waits
		// are done.
		mNet.setSoTimeOut(mSocketTimeout);
		Log.getLogx("sys").info(getName() + "=[{}] is connected to LGU+ URL PLUS Server", mSession.bindString());
		return 1;
	}

	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	@Override
	public void close() {
		mNet.close();
	}

	/**
	 * Outcome of the last log update, sent by ReportAck in each handler. updateResult overwrites
	 * both on every call, and doNormalCoup sets them itself when it skips the update.
	 */
	String ack_result = "";
	String ack_description = "";

	void updateResult(String query_id, Hashtable<String, String> params) {

		String query_id_yyyyMM = "", yyyyMM;
		String dt_cli = mNet.getString(UrlPlus.DT_CLI);
		// A DT_CLI shorter than 8 characters, such as a 6-character value, is replaced by the
		// current time in yyyyMMddHHmmss form. The chosen value goes back into params for the
		// stats step.
		if (dt_cli.length() < 8) {
			long cutTime = System.currentTimeMillis();
			Date date = new Date(cutTime);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			dt_cli = sdf.format(date);
		}
		params.put(UrlPlus.DT_CLI, dt_cli);
		yyyyMM = dt_cli.substring(0, 6);

		// With monthly log tables, the query id gains an underscore and the first six characters
		// of DT_CLI.
		if (mDBLogic.mIsDivideLogTable) {
			query_id_yyyyMM = query_id + "_" + yyyyMM;
		} else {
			query_id_yyyyMM = query_id;
		}

		int n_res = mDBLogic.update(query_id_yyyyMM, params);
		// A negative count acks 2000/FAILED without changing the receiver status; zero only warns
		// and still acks 1000/SUCCESS.
		if (n_res < 0) {
			ack_result = "2000";
			ack_description = "FAILED";
			Log.getLogx("sys").error("[E-1003]can't update result. U=[{}] K=[{}] Err=[{}]", 
					mSession.getId(), params.get(UrlPlus.CLI_KEY), mDBLogic.getErrMsg());
		} else {
			if (n_res == 0) {
				mLogModule.warn("update count is 0 U=[{}] K=[{}]", mSession.getId(), params.get(UrlPlus.CLI_KEY));
			}
			ack_result = "1000";
			ack_description = "SUCCESS";
		}
	}
		
	protected String getReportData(String title) {
		return mNet.getString(title);
	}
	
	/**
	 * Handles code 2040: stores the carrier value under the TELECOM key along with the send and
	 * result dates, then acks with 2041 carrying the update outcome. The ack is logged only when
	 * ReportAck returns true.
	 */
	protected void doNormalReportM() {

		params.clear();

		String CLI_KEY = mNet.getString(UrlPlus.CLI_KEY);
		String RSLT = mNet.getString(UrlPlus.RSLT);
		mLogModule.info("RPTM U=[{}] K=[{}] R=[{}] ", mSession.getId(), CLI_KEY, RSLT);

		params.put(UrlPlus.CLI_KEY, CLI_KEY);
		params.put(UrlPlus.RSLT, RSLT);
		params.put(UrlPlus.TELECOM, mNet.getString(UrlPlus.TEL));
		params.put(UrlPlus.DT_SEND, mNet.getString(UrlPlus.SENDDATE));
		params.put(UrlPlus.DT_RSLT, mNet.getString(UrlPlus.RSLTDATE));

		updateResult("update_on_rpt_m_to_log", params);

		if (mNet.ReportAck("2041", CLI_KEY, ack_result, ack_description)) {
			mLogModule.info("RPTM ACK U=[{}] K=[{}] R=[{}] T=[{}]",
					mSession.getId(), CLI_KEY, ack_result, "" + mDBLogic.getRunningTime());
		}
	}

	/**
	 * Handles code 2050 like doNormalReportM, but the carrier value goes under the TEL key and the
	 * ack code is 2051.
	 */
	protected void doNormalReportE() {

		params.clear();

		String CLI_KEY = mNet.getString(UrlPlus.CLI_KEY);
		String RSLT = mNet.getString(UrlPlus.RSLT);
		mLogModule.info("RPTE U=[{}] K=[{}] R=[{}] ", mSession.getId(), CLI_KEY, RSLT);

		params.put(UrlPlus.CLI_KEY, CLI_KEY);
		params.put(UrlPlus.RSLT, RSLT);
		params.put(UrlPlus.TEL, mNet.getString(UrlPlus.TEL));
		params.put(UrlPlus.DT_SEND, mNet.getString(UrlPlus.SENDDATE));
		params.put(UrlPlus.DT_RSLT, mNet.getString(UrlPlus.RSLTDATE));

		updateResult("update_on_rpt_e_to_log", params);

		if (mNet.ReportAck("2051", CLI_KEY, ack_result, ack_description)) {
			mLogModule.info("RPTE ACK U=[{}] K=[{}] R=[{}] T=[{}]",
					mSession.getId(), CLI_KEY, ack_result, "" + mDBLogic.getRunningTime());
		}
	}

	/**
	 * Only the key and the connection time reach the log query. DT_CLI is read here for logging,
	 * and updateResult reads it again.
	 */
	protected void doNormalConn() {

		params.clear();

		String CLI_KEY = mNet.getString(UrlPlus.CLI_KEY);
		String CONN_DT = mNet.getString(UrlPlus.CONN_DT);
		String DT_CLI = mNet.getString(UrlPlus.DT_CLI);
		mLogModule.info("CONN U=[{}] K=[{}] DT=[{}]", mSession.getId(), CLI_KEY, DT_CLI);

		params.put(UrlPlus.CLI_KEY, CLI_KEY);
		params.put(UrlPlus.DT_WEB_CONN, CONN_DT);

		updateResult("update_on_rpt_conn_to_log", params);

		if (mNet.ReportAck("2311", CLI_KEY, ack_result, ack_description)) {
			mLogModule.info("CONN ACK U=[{}] K=[{}] R=[{}] T=[{}]",
					mSession.getId(), CLI_KEY, ack_result, "" + mDBLogic.getRunningTime());
		}
	}

	protected void doNormalEvnt() {

		params.clear();

		String CLI_KEY = mNet.getString(UrlPlus.CLI_KEY);
		String EVNT_DT = mNet.getString(UrlPlus.EVNT_DT);
		String EVNT_ANSWER = mNet.getString(UrlPlus.EVNT_ANSWER);
		String DT_CLI = mNet.getString(UrlPlus.DT_CLI);
		mLogModule.info("EVNT U=[{}] K=[{}] DT=[{}]", mSession.getId(), CLI_KEY, DT_CLI);

		params.put(UrlPlus.CLI_KEY, CLI_KEY);
		params.put(UrlPlus.DT_EVENT_APPLY1, EVNT_DT);
		params.put(UrlPlus.EVENT_ANSWER1, EVNT_ANSWER);

		// The trimmed event number selects the query, so an EVNT_NO of " 2" runs
		// update_on_rpt_evnt2_to_log.
		String EVENT_NO = mNet.getString(UrlPlus.EVNT_NO).trim();
		updateResult("update_on_rpt_evnt" + EVENT_NO + "_to_log", params);

		if (mNet.ReportAck("2321", CLI_KEY, ack_result, ack_description)) {
			mLogModule.info("EVNT ACK U=[{}] K=[{}] R=[{}] t=[{}]",
					mSession.getId(), CLI_KEY, ack_result, "" + mDBLogic.getRunningTime());
		}
	}

	protected void doNormalCoup() {

		params.clear();

		String CLI_KEY = mNet.getString(UrlPlus.CLI_KEY);
		String COUP_DT = mNet.getString(UrlPlus.COUP_DT);
		String COUP_TYPE = mNet.getString(UrlPlus.COUP_TYPE);
		params.put(UrlPlus.CLI_KEY, CLI_KEY);
		
		String COUPON_NO = mNet.getString(UrlPlus.COUP_NO).trim();
		params.put(UrlPlus.DT_COUPON_USE1, COUP_DT);
		mLogModule.info("COUP U=[{}] K=[{}] TP=[{}]", mSession.getId(), CLI_KEY, COUP_TYPE);

		// U and C match case-insensitively here but exactly in doNormalUpdateStats, so a lowercase
		// type updates the log but adds no stats.
		if (COUP_TYPE.equalsIgnoreCase("U")) {
			updateResult("update_on_rpt_coup" + COUPON_NO + "_to_log", params);
		} else if (COUP_TYPE.equalsIgnoreCase("C")) {
			// C clears the coupon use date in the log row by writing an empty string.
			params.put(UrlPlus.DT_COUPON_USE1, "");
			updateResult("update_on_rpt_coup" + COUPON_NO + "_to_log", params);
		} else {
			// Other types skip the database and are acked as success.
			ack_result = "1000";
			ack_description = "SUCCESS";
		}

		if (mNet.ReportAck("2331", CLI_KEY, ack_result, ack_description)) {
			mLogModule.info("COUP ACK U=[{}] K=[{}] R=[{}] TP=[{}] T=[{}]",
					mSession.getId(), CLI_KEY, ack_result, COUP_TYPE, "" + mDBLogic.getRunningTime());
		}
	}

	protected void doNormalCert() {

		params.clear();
		
		String CLI_KEY = mNet.getString(UrlPlus.CLI_KEY);
		// The trimmed certificate number selects the log query, for example "3" gives
		// update_on_rpt_cert3_to_log. The stats step uses a single query whatever the number.
		String CERT_NO = mNet.getString(UrlPlus.CERT_NO).trim();
		String CERT_RSLT = mNet.getString(UrlPlus.CERT_RSLT);
		String CERT_DESC = mNet.getString(UrlPlus.CERT_DESC);
		String DT_CERT = mNet.getString(UrlPlus.CERT_DT);
		mLogModule.info("CERT U=[{}] K=[{}] CN=[{}] R=[{}] D=[{}]",
				mSession.getId(), CLI_KEY, CERT_NO, CERT_RSLT, CERT_DESC);

		params.put(UrlPlus.CLI_KEY, CLI_KEY);
		params.put(UrlPlus.CERT_RSLT1, CERT_RSLT);
		params.put(UrlPlus.DT_CERT1, DT_CERT);

		updateResult("update_on_rpt_cert" + CERT_NO + "_to_log", params);

		if (mNet.ReportAck("2341", CLI_KEY, ack_result, ack_description)) {
			mLogModule.info("CERT ACK U=[{}] K=[{}] R=[{}] T=[{}]", 
					mSession.getId(), CLI_KEY, ack_result, "" + mDBLogic.getRunningTime());
		}
	}

	protected void doNormalCertSms() {

		params.clear();

		String CLI_KEY = mNet.getString(UrlPlus.CLI_KEY);
		String DT_CERT = mNet.getString(UrlPlus.CERT_DT);
		mLogModule.info("CERT SMS U=[{}] K=[{}] DT=[{}]", mSession.getId(), CLI_KEY, DT_CERT);

		// Only the key goes to the query; the certificate date is used only in the log line.
		params.put(UrlPlus.CLI_KEY, CLI_KEY);

		updateResult("update_on_rpt_certsms_to_log", params);

		if (mNet.ReportAck("2351", CLI_KEY, ack_result, ack_description)) {
			mLogModule.info("CERT SMS ACK U=[{}] K=[{}] R=[{}] T=[{}]",
					mSession.getId(), CLI_KEY, ack_result, "" + mDBLogic.getRunningTime());
		}
	}
	
	/**
	 * Does nothing unless IS_URLPLUS_USE_STATS is set. It picks a stats query from the report code
	 * and message fields and updates the existing row. If no row matched, it copies one from that
	 * month's log table and retries.
	 */
	protected void doNormalUpdateStats(String rpt_type) {

		if (!ConfigInfo.IS_URLPLUS_USE_STATS)
			return;
		
		int n_res = 0;
		String query_id = "";

		// Stats rows are keyed by the first 8 characters of the DT_CLI chosen for the log update.
		// A short value that did not pass through the log update is padded with "00" pairs until
		// it reaches 8; for example "202401" becomes "20240100".
		String dt_cli = params.containsKey(UrlPlus.DT_CLI) ? params.get(UrlPlus.DT_CLI) : mNet.getString(UrlPlus.DT_CLI);
		// Each pass appends two characters and logs a warning, so a 7-character value becomes 9
		// and is cut to 8 below.
		while (dt_cli.length() < 8) {
			dt_cli += "00";
			Log.getLogx("sys").warn("DT_CLI is invalid. new DT_CLI=[{}]", dt_cli);
		}

		params.put(UrlPlus.DT_CLI, dt_cli.substring(0, 8));
		params.put(UrlPlus.CLI_ETC1, mNet.getString(UrlPlus.CLI_ETC1));
		params.put(UrlPlus.CLI_ETC2, mNet.getString(UrlPlus.CLI_ETC2));
		params.put(UrlPlus.BILL_ID, mSession.getId());

		if (rpt_type.equals("2040")) {
			// Code 2040 splits into success and failure queries on RSLT 1000.
			if (mNet.getString(UrlPlus.RSLT).equals("1000")) {
				query_id = "update_on_rpt_m_s_to_stats";
			} else {
				query_id = "update_on_rpt_m_f_to_stats";
			}
		} else if (rpt_type.equals("2050")) {
			query_id = "update_on_rpt_e_to_stats";
		} else if (rpt_type.equals("2310")) {
			query_id = "update_on_rpt_conn_to_stats";
		} else if (rpt_type.equals("2320")) {
			String event_no = mNet.getString(UrlPlus.EVNT_NO).trim();
			query_id = "update_on_rpt_evnt" + event_no + "_to_stats";
		} else if (rpt_type.equals("2330")) {
			String coupon_no = mNet.getString(UrlPlus.COUP_NO).trim();
			if (mNet.getString(UrlPlus.COUP_TYPE).equals("U")) { // 사용 처리
				query_id = "update_on_rpt_coup" + coupon_no + "_use_to_stats";
			} else if (mNet.getString(UrlPlus.COUP_TYPE).equals("C")) { // 사용 취소
				query_id = "update_on_rpt_coup" + coupon_no + "_unuse_to_stats";
			} else {
				// Other coupon types add nothing to stats, just as their log update was skipped.
				return ;
			}
		} else if (rpt_type.equals("2340")) {
			// Only certificates with CERT_RSLT 1000 are counted.
			if (!mNet.getString(UrlPlus.CERT_RSLT).equals("1000"))
				return ;
			query_id = "update_on_rpt_cert_to_stats" ;
		} else if (rpt_type.equals("2350")) {
			query_id = "update_on_rpt_certsms_to_stats";
		} else {
			// doNormal calls this method only with the codes handled above, so this branch runs
			// only for a caller passing some other code.
			Log.getLogx("sys").warn("can't read. n_res=[{}] Err=[{}]", 
					rpt_type, mNet.getErrMsg());
			setStatus(ABNORMAL);
			return ;
		}

		n_res = mDBLogic.update(query_id, params);
		// Zero rows means no stats row exists yet for this CLI_ETC1, day and CLI_ETC2 key.
		if (n_res == 0) {
			mLogModule.info("Stats Table has no data. Create new data. Key=[{},{},{}]",
					params.get(UrlPlus.CLI_ETC1),
					params.get(UrlPlus.DT_CLI).substring(0, 8),
					params.get(UrlPlus.CLI_ETC2));

			// The month comes from the same DT_CLI as the log update, so "20240115" selects the
			// "_202401" insert query.
			String yyyyMM = dt_cli.substring(0, 6);
			if (mDBLogic.update("insert_into_stats_from_log_" + yyyyMM, params) < 0) {
				Log.getLogx("sys").error("[E-1003]can't update stats. K=[{},{},{}] TP=[{}] E=[{}]",
						params.get(UrlPlus.CLI_ETC1),
						params.get(UrlPlus.DT_CLI).substring(0, 8),
						params.get(UrlPlus.CLI_ETC2),
						rpt_type, mDBLogic.getErrMsg());
				setStatus(ABNORMAL);
				return;
			}

			// The retried count goes on to the checks below; a second zero still logs completion.
			n_res = mDBLogic.update(query_id, params);
		}
		
		// A negative count from the first or the retried update marks ABNORMAL, unlike a failed
		// log update, which only changes the ack.
		if (n_res < 0) {
			Log.getLogx("sys").error("[E-1003]can't update stats. K=[{},{},{}] TP=[{}] E=[{}]",
					params.get(UrlPlus.CLI_ETC1),
					params.get(UrlPlus.DT_CLI).substring(0, 8),
					params.get(UrlPlus.CLI_ETC2),
					rpt_type, mDBLogic.getErrMsg());
			setStatus(ABNORMAL);
		} else {
			mLogModule.info("Complete Update StatsTable. K=[{},{},{}] TP=[{}] T=[{}]",
					params.get(UrlPlus.CLI_ETC1),
					params.get(UrlPlus.DT_CLI).substring(0, 8),
					params.get(UrlPlus.CLI_ETC2),
					rpt_type, "" + mDBLogic.getRunningTime());
		}
	}
}
