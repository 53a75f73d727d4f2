/*
 * Keeps one inbound channel to the messaging server: it reads one message code at a time, turns
 * report messages into a database update plus an acknowledgement, and answers pings. mNet does all
 * packet input and output and exposes the fields of the message just read. mSession supplies the
 * id, host and port that mNet and the log lines use. On a connection fault, doAbnormalForPacket
 * rebuilds the socket and repeats the auth and bind handshake. The socket read timeout is applied
 * only after that handshake succeeds.
 */
package priralio.mmsplus.module;

import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Receiver;
import priralio.common.util.SessionBean;
import priralio.mmsplus.api.MMSPlus;
import priralio.mmsplus.api.MMSPlusField;
import priralio.mmsplus.api.MMSPlusPacket;
import priralio.mmsplus.api.MMSPlusSession;

import bririvio.util.Util;

public class MMSPlusReceiver extends Receiver{

	/**
	 * Created once in the constructor from mSession and reused for the whole life of the receiver,
	 * including after a reconnect; field lookups such as getString read the message returned by
	 * the latest waitMessage.
	 */
	MMSPlusPacket mNet = null;
	MMSPlusSession mSession = new MMSPlusSession();
	/**
	 * Copied from configuration at construction and applied to the socket only at the end of a
	 * successful doAbnormalForPacket.
	 */
	int mSocketTimeout = 0;
	/**
	 * Shared between doNormalReport, which fills it, and updateResult, which passes it to the DB
	 * update; it is cleared at the start of each report so no value carries over from an earlier
	 * one.
	 */
	Hashtable<String, String> dbParams = new Hashtable<String, String>();
	
	public MMSPlusReceiver(SessionBean session, int module_type){
		super(session, module_type);
		session.getMMSPlusSessionBean(mSession);
		mNet = new MMSPlusPacket(mSession);
		mSocketTimeout = ConfigInfo.MMSPLUS_SOCKET_TIMEOUT;
		// The receiver starts in PREPARATION; the inherited state handling decides when doNormal
		// and doAbnormalForPacket run.
		setStatus( PREPARATION );
	}

	@Override
	public void preparation() {
	}

	@Override
	public void doNormal() {
		// Each call handles exactly one message code; any code other than 106, 110 or 200 marks
		// the module ABNORMAL.
		String s_res = mNet.waitMessage();
		
		if (s_res.equals("106")) {
			doNormalReport();  
		} else if (s_res.equals("110")) {
			// 110 은 별도 처리 없이 종료 합니다.
		} else if (s_res.equals("200")) {
			mLogModule.info("PING T=[RECV] U=[{}]", mSession.getId());
			
			// A failed LinkAck sets ABNORMAL, but checkDB still runs afterwards, so the DB check
			// is done on every ping.
			if (mNet.LinkAck() == true) {
				mLogModule.info("PONG T=[RECV] U=[{}]", mSession.getId());
			} else {
				mLogModule.warn("can't pong. Err=[{}]", mNet.getErrMsg());
				setStatus( ABNORMAL );
			}
			checkDB();
		} else {
			mLogModule.warn("can't read. n_res=[{}] Err=[{}]",s_res+"",mNet.getErrMsg());
			setStatus( ABNORMAL );
		}
	}

	

	//------------------------------------------------------------------------
	// Life Check : 마지막 사용 후 2초가 지나면 DB 연결을 확인한다.
	//------------------------------------------------------------------------
	void checkDB() {
		// The connection is probed only when the DB logic has been idle for more than 2000 ms; for
		// example, last use 1500 ms ago skips the check, while 2500 ms ago triggers
		// checkConnection.
		if ( System.currentTimeMillis() - mDBLogic.lastActiveTime() > 2000 ) {
			if (!mDBLogic.checkConnection()) {
				setStatus( ABNORMAL );
			}
		} 
	}

	//------------------------------------------------------------------------
	// 통신 패킷을 읽어오면, 해당 항목의 값을 getReportData 이것으로 읽어 옵니다.
	//------------------------------------------------------------------------
	protected String getReportData(String title) {
		// Returns the named field of the message most recently read by mNet, so it is meaningful
		// only after waitMessage has returned a report.
		return mNet.getString(title);
	}

	//------------------------------------------------------------------------
	// 보고 데이터를 읽고, DB에 업데이트 한 뒤 보고 응답을 보낸다.
	//------------------------------------------------------------------------
	protected void doNormalReport() {
		int     n_res = 0;
		String  RESULT = "";
		String  DESCRIPTION = "";
		String  CLI_KEY="";
		
		String PRCV_DT = "";
		String GW_TELCO = "";
		String PRICE = "0";
		String CASH_TYPE = "";
		String GOODS_PIN = "";
		String SVC_TYPE = "";
		String SVR_KEY = "";
		
		// The map is shared with updateResult and reused across reports, so it is emptied before
		// this report's fields are put in.
		dbParams.clear();
		
		RESULT = mNet.getString(MMSPlusField.result);
		DESCRIPTION = mNet.getString(MMSPlusField.description);
		CLI_KEY = mNet.getString(MMSPlusField.cli_key);
		PRCV_DT = mNet.getString(MMSPlusField.prcv_dt);
		GW_TELCO = mNet.getString(MMSPlusField.telco);
		PRICE = mNet.getString(MMSPlusField.price);
		CASH_TYPE = mNet.getString(MMSPlusField.cash_type);
		GOODS_PIN = mNet.getString(MMSPlusField.goods_pin);
		SVC_TYPE = mNet.getString(MMSPlusField.svc_type);
		SVR_KEY = mNet.getString(MMSPlusField.svr_key);
		
		
		mLogModule.info("RPT U=[{}] K=[{}] R=[{}] D=[{}]", mSession.getId(), CLI_KEY, RESULT, DESCRIPTION);

		dbParams.put(MMSPlus.RESULT_CODE, RESULT);
		dbParams.put(MMSPlus.PRCV_DT, PRCV_DT);
		dbParams.put(MMSPlus.GW_TELCO, GW_TELCO); 
		dbParams.put(MMSPlus.PRICE, PRICE);
		dbParams.put(MMSPlus.CASH_TYPE, CASH_TYPE);
		dbParams.put(MMSPlus.GOODS_PIN, GOODS_PIN);
		dbParams.put(MMSPlus.CLI_KEY, CLI_KEY );
		dbParams.put(MMSPlus.SVC_TYPE, SVC_TYPE );
		dbParams.put(MMSPlus.SVR_KEY, SVR_KEY );
		
		String ack_result = "";
		String ack_description = "";
		
		// Must follow the dbParams puts above, because updateResult sends whatever the map holds
		// at this point.
		n_res = updateResult();
		
		if (n_res < 0 ) {
			ack_result = "2000";
			ack_description = "FAILED";
			mLogModule.error("[E-1003]can't update result. U=[{}] K=[{}] Err=[{}]", mSession.getId(), CLI_KEY, mDBLogic.getErrMsg());					
			setStatus( ABNORMAL );
		} else {
			// Zero updated rows is only a warning; the report is still acknowledged with
			// 1000/SUCCESS, so the server will not resend it.
			if (n_res == 0) {
				mLogModule.warn("update count is 0 U=[{}] K=[{}]", mSession.getId(), CLI_KEY);
			}
			ack_result = "1000";
			ack_description = "SUCCESS";
		}

		// The acknowledgement is sent on both paths, 1000 or 2000, and the RAK line is logged only
		// when ReportAck returns true.
		if (mNet.ReportAck(CLI_KEY, ack_result, ack_description)) {
			mLogModule.info("RAK U=[{}] K=[{}] R=[{}] T=[{}]", mSession.getId(), CLI_KEY, ack_result,mDBLogic.getRunningTime()+"");
		}
	}

	public int updateResult() { 
		String query = "update_result";
		// Runs the named statement "update_result" with the fields gathered by doNormalReport; a
		// negative count means the SQL failed and is passed back unchanged.
		int n_res = mDBLogic.update(query, dbParams);
		
		if(n_res < 0){
			Log.getLogx("sys").error("[E-1003]sql fail. err=[{}]", mDBLogic.getErrMsg());
		}
		
		return n_res;
	}

	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}
	
	@Override
	public void close() {
		mNet.close();
	}
	
	@Override
	public int doAbnormalForPacket() {
		// 소켓 연결을 확인하고, 연결에 문제가 있으면 auth, bind를 완료합니다.
		if (mNet != null) {
			// 일단 소켓이 살아 있을 수 있으니 close 합니다.
			mNet.close();
		}

		// Host and port are read from mSession again on every reconnect; the port string is
		// converted with Util.atoi before use.
		mNet.setHostIP(mSession.getIp());
		mNet.setHostPort(Util.atoi(mSession.getPort()));
		
		// 소켓을 다시 만듭니다.
		if (mNet.makeSocket() == false) {
			mLogModule.error("[E-2001]{} can't auth to LGU+ SMART Messaging Server with=[{}]. Err[{}]", getName(), mSession, mNet.getErrMsg());
			return -1;
		}
		
		/*
		*   AUTH 데이터를 만들어서 socket에게 넘겨서 보냅니다.
		*/
		if ( mNet.auth() < 0) {
			mLogModule.error("[E-1003]{} AUTH Fail. Session[{}]. Err[{}]", getName(), mSession, mNet.getErrMsg());
			return -1;
		}
		
		// The auth reply must arrive as the very next message with code 109; any other code aborts
		// the reconnect.
		String s_res = mNet.waitMessage();
		if (s_res.equals("109") != true) {
			mLogModule.error("[E-1003]{} can' receive auth ack. Session[{}]. err=[{}]", getName(), mSession, mNet.getErrMsg());
			return -1;
		}

		/*
		*   AUTH Ack가 정상 인지 확인
		*/		
		int code = mNet.getInt(MMSPlusField.result);
		// Even with the right message code, the result field must be exactly 1000 for the auth to
		// count as accepted.
		if (1000 != code) {
			mLogModule.error("[E-1003]{} AUTH_ACK Fail Code=[{}] Desc=[{}] session=[{}]", getName(), code +"", mNet.getString("DESCRIPTION"), mSession);
			return -1;
		}
		
		if (mNet.readyToBind() == false) {
			mLogModule.error("[E-1003]{} can't bind to LGU+ SMART Messaging Server with=[{}]. Err[{}]", getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}
		
		/*
		*   보낼 packet을 만들고, 그것을 socket에서 보냅니다.
		*/
		if (mNet.bind() < 0) {
			mLogModule.error("[E-1003]{} can't bind to LGU+ SMART Messaging Server with=[{}]. Err[{}]", getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}
		
		s_res = mNet.waitMessage();
		// Bind is confirmed only by code 101, followed by the same result-equals-1000 check as for
		// auth.
		if (s_res.equals("101") != true) {
			mLogModule.error("[E-1003]{} can't bind to LGU+ SMART Messaging Server with=[{}]. Err[{}]", getName(), mSession.bindString(), mNet.getErrMsg());
			return -1;
		}

		/*
		*    Bind Ack가 정상 인지 확인
		*/		
		
		code = mNet.getInt(MMSPlusField.result);
		if (1000 != code) {
			mLogModule.error("[E-1003]{} BIND_ACK XML Fail.[{}]. Code=[{}] Desc=[{}] err=[{}]", getName(), mSession.bindString(), code + "", mNet.getString("DESCRIPTION"), mNet.getErrMsg());
			return -1;
		}

		// Set only after the whole handshake, so the handshake waits above run with whatever
		// timeout makeSocket left on the socket.
		mNet.setSoTimeOut(mSocketTimeout);
		
		mLogModule.info(getName()+"=[{}] is connected to LGU+ SMART Messaging Server", mSession.bindString());
			
		// Returns 1 on success; every failure path above returns -1 after logging the step that
		// failed.
		return 1;
	}

	@Override
	public void run() {
		// Hands control to the inherited startStatex, which drives the preparation, doNormal and
		// doAbnormalForPacket calls.
		startStatex();
	}

}
