/*
 * Keeps a receiving MMS session over a YPacket socket built from the session's IP and port,
 * starting in PREPARATION. doAbnormalForPacket connects and logs in. After it returns 1, each
 * doNormal call waits about a second for one message and dispatches on its type. "2040" reports
 * are written to the DB and acknowledged, "2021" replies are logged, and an idle wait triggers DB
 * checks and pings. Anything unexpected sets ABNORMAL.
 */
package priralio.js.module.mms;

import java.util.HashMap;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.js.common.protocol.inner.LMC;

import bririvio.net.packet.YPacket;
import bririvio.util.Time;
import bririvio.util.Timex;
import bririvio.util.Util;

public class MMSReceiver extends Receiver {

	YPacket mNet = null;

	public MMSReceiver(SessionBean session, int module_type) {
		super(session, module_type);
		mNet = new YPacket(mSession.getIp(),
				Util.atoi(mSession.getPort()));

		setStatus(PREPARATION);
	}

	public void close() {
		mNet.close();
	}

	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	public void preparation() {
	}

	public void doNormal() {
		boolean b_res = false;

		// Resets the one-second wait on every call, overriding the 10-second timeout set after
		// login.
		mNet.setSoTimeOut(1000);
		String s_res = mNet.waitMessage();
		
		if ("2040".equals(s_res)) {
			doNormalReport();
		} else if ("2021".equals(s_res)) {
			// Only a converted result of 1000 is logged without the result and description fields.
			int result = LMC.convertResultToPast(mModuleType, String.valueOf(mNet.getInt(LMC.RS_RSLT)));
			if(result == 1000) {
				mLogModule.info("PONG T=[RECV] U=[{}]", mSession.getId());
			} else {
				mLogModule.info("PONG T=[RECV] U=[{}] R=[{}] D=[{}]",
						mSession.getId(), result, mNet.getString(LMC.RS_DESC));
			}
		} else if ("2020".equals(s_res)) {
			// nothing to do for this message
		} else if ("SSERR_NODATA".equals(s_res)) {
			// The DB connection is probed only after more than 5000 ms of DB inactivity, so idle
			// loops do not hit the DB every second.
			if ((System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 5000) {
				b_res = mDBLogic.checkConnection();
				if (!b_res) {
					Log.getLogx("sys").error(
							"[JMM-1001]can't check db connection. err=[{}]",
							mDBLogic.getErrMsg());
					setStatus(ABNORMAL);
				}
			}

			// Pings 2 seconds before the socket timeout: with mSocketTimeout of 30000, a "2020" is
			// sent once the socket has been unused for over 28000 ms.
			if ((System.currentTimeMillis() - mNet.getLastUsedTime()) > mSocketTimeout - 2000) {

				HashMap<String, String> net_data = new HashMap<String, String>();
				net_data.put(LMC.RS_NUM, "1");
				net_data.put(LMC.RS_TIME, new Time("yyyyMMddHHmmss").toFormat());
				if (mNet.Send("2020", net_data) < 0) {
					mLogModule.error("[JMM-2002]can't ping. err=[{}]",
							mNet.getErrMsg());
				} else {
					mLogModule.info("PING T=[RECV] U=[{}]", mSession.getId());
				}
			}
		} else {
			// Any return value not handled above ends the session by setting ABNORMAL.
			Log.getLogx("sys").info("CLOSE D=[{}] TYPE=[{}] ERR=[{}]",
					mSession, s_res, mNet.getErrMsg());
			setStatus(ABNORMAL);
		}
	}

	public int doAbnormalForPacket() {

		// Each failure below records a reconnection status and returns its own code: -1 if the
		// socket or login send fails, -2 if the reply is not "2011", and -30 if the result code is
		// not "1000". A return of 1 means logged in.
		if (!mNet.makeSocket()) {

			ResourceManager.getReconnectionManager(mModuleName)
					.setReconnectionStatus(
							"E_SOCKET_MAKE_FAIL");

			Log.getLogx("sys").error(
					"[JMM-2001]can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}

		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.put(LMC.COM_ID, mSession.getId());
		net_data.put(LMC.COM_PW, mSession.getNPwd());
		net_data.put("SESSION_TYPE", "RECV");
		net_data.put("SERVICE_TYPE", "MMS");
		net_data.put("CLIENT_INFO", ConfigInfo.APP_INFO);
		if (mNet.Send("2010", net_data) < 0) {

			ResourceManager.getReconnectionManager(mModuleName)
					.setReconnectionStatus(
							"E_SOCKET_BIND_FAIL");

			Log.getLogx("sys").error(
					"[JMM-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]",
					mSession, mNet.getErrMsg());
			return -1;
		}

		String s_res = mNet.waitMessage();
		if (!"2011".equals(s_res)) {

			ResourceManager.getReconnectionManager(mModuleName)
					.setReconnectionStatus(
							"E_SOCKET_BIND_FAIL");

			Log.getLogx("sys").error(
					"[JMM-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]",
					mSession, "no bind response. res=[" + s_res + "] err=["
							+ mNet.getErrMsg() + "]");
			return -2;
		}

		String code = mNet.getString(LMC.RS_RSLT);
		if (!code.equals("1000")) {

			ResourceManager.getReconnectionManager(mModuleName)
					.setReconnectionStatus("E_AUTH_FAIL");

			Log.getLogx("sys").error(
					"[JMM-2001]can't auth to LGU+ MMS Server with=[{}]. code=[{}] desc=[{}]",
					mSession, code, mNet.getString(LMC.RS_DESC));
			return -30;
		}

		// After a successful login the read timeout becomes 10 seconds, though doNormal later
		// shortens it to one second.
		mNet.setSoTimeOut(10000);

		Log.getLogx("sys").info(getName() + "=[{}] is connected to LGU+ MMS Server", mSession);
		
		return 1;
	}

	void doNormalReport() {

		int result = mNet.getInt(LMC.RS_RSLT);
		String dstaddr = mNet.getString(LMC.RS_DSTADDR);
		String cli_key = mNet.getString(LMC.RS_CLI_KEY);
		String telco = mNet.getString(LMC.RS_NET);
		String delivertime = mNet.getString(LMC.RS_RSLTDATE);
		// A delivery time whose millisecond value from toMillis14 is below 1000 is stored as null.
		if (Timex.toMillis14(delivertime) < 1000)
			delivertime = null;

		String code = ResourceManager.getCodeMapper(mModuleName).convert(
				mClassId, String.valueOf(result));
		telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(
				telco);

		mLogModule.info("RPT U=[{}] K=[{}] DA=[{}] R=[{}] RD=[{}] TC=[{}]",
				mSession.getId(), cli_key, RegularExpression
						.convertPNFromNumToStar(
								ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
				result, delivertime, telco);

		String ack_result = "";
		// updateResult receives the values in the order code, delivery time, telco, client key,
		// destination address; this order must match that method.
		int n_res = updateResult(new String[] { code, delivertime, telco,
				cli_key, dstaddr });
		// A failed update acknowledges with "2000". Zero updated rows still acknowledge with
		// "1000", only with a warning.
		if (n_res < 0) {
			ack_result = "2000";
			Log.getLogx("sys").error(
					"[JMM-1003]can't update result. U=[{}] K=[{}] DA=[{}] err=[{}]",
					mSession.getId(), cli_key,
					RegularExpression
							.convertPNFromNumToStar(
									ConfigInfo.IS_LOG_HIDE_PHONENUMBER,
									dstaddr), mDBLogic.getErrMsg());

		} else {
			if (n_res == 0) {
				mLogModule.warn("update count is 0 U=[{}] K=[{}] DA=[{}]",
								mSession.getId(), cli_key,
								RegularExpression
										.convertPNFromNumToStar(
												ConfigInfo.IS_LOG_HIDE_PHONENUMBER,
												dstaddr));
			}
			ack_result = "1000";
		}

		HashMap<String, String> net_data = new HashMap<String, String>();
		net_data.put(LMC.RS_RSLT, ack_result);
		net_data.put(LMC.RS_CLI_KEY, cli_key);
		// The acknowledgement is sent whether or not the DB update succeeded; a send failure is
		// only logged.
		if (mNet.Send("2041", net_data) < 0) {
			Log.getLogx("sys").error("[JMM-2002]can't RPT ACK. err=[{}]",
					mNet.getErrMsg());
		}

		mLogModule.info("RAK U=[{}] K=[{}] DA=[{}] R=[{}] T=[{}]",
				mSession.getId(), cli_key, RegularExpression
						.convertPNFromNumToStar(
								ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr),
				ack_result, mDBLogic.getRunningTime());
	}
}
