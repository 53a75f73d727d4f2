/*
 * Keeps the report line to the LGU+ MMS server open. doAbnormalForPacket opens the socket and
 * binds. In secure mode it first asks for service, hashes the password with the returned code, and
 * afterwards unwraps the session key. doNormal then waits for each message and does one of three
 * things: stores and answers a report, logs a pong, or, on a timeout, checks the database and
 * sends a ping. Any other result, and any report that fails to store, sets ABNORMAL.
 */
package priralio.mms.vendor;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.SessionEncrypt;
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;

import bririvio.util.Timex;
import bririvio.util.Util;

/**
 * Report line of the LGU+ MMS server: binds with line type "R", then writes each report (e, or E
 * in secure mode) back to the send table and answers it, and keeps the line alive with pings.
 */
public class MMSLGUReceiver extends Receiver
{
	/**
	 * The one connection all methods share; it is created in the constructor but opened only by
	 * doAbnormalForPacket.
	 */
	LGUMMSPacket mNet = null;

	/**
	 * Hashes the bind password and decrypts the session key, both only in secure mode.
	 */
	SessionEncrypt mSessionEncrypt = new SessionEncrypt();

	public MMSLGUReceiver(SessionBean session, int module_type)
	{
		super(session, module_type);
		mClassId = "LGU";
		mNet = new LGUMMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		// Starts in PREPARATION; no connection is made here.
		setStatus(PREPARATION);
	}

	public void close()
	{
		mNet.close();
	}

	public long getLastUsedTime()
	{
		return mNet.getLastUsedTime();
	}

	public void preparation()
	{
	}

	public void doNormal()
	{
		// The returned type picks the branch: e or E is a report, j a pong, ERROR_TIMEOUT an idle
		// wait, and anything else is treated as a broken line.
		String s_res = mNet.waitMessage();

		if ("e".equals(s_res) || "E".equals(s_res))
		{
			doNormalReport(s_res);
		}
		else if ("j".equals(s_res))
		{
			mLogModule.info("PONG T=[RECV] U=[{}]", mSession.getId());
		}
		else if ("ERROR_TIMEOUT".equals(s_res))
		{
			// The database is probed only after more than 5 seconds without activity, and a failed
			// probe marks the module ABNORMAL.
			if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 5000 && !mDBLogic.checkConnection())
			{
				Log.getLogx("sys").error("[MV-1001]can't check db connection. err=[{}]", mDBLogic.getErrMsg());
				setStatus(ABNORMAL);
			}

			// The ping goes out before the server's idle timeout would close the line.
			if (System.currentTimeMillis() - mNet.getLastUsedTime() > mSocketTimeout - 2000)
			{
				// With mSocketTimeout at 30000, the ping is sent once the line has been unused for
				// more than 28000 ms.
				mNet.Ping("0");
				mLogModule.info("PING T=[RECV] U=[{}]", mSession.getId());
			}
		}
		else
		{
			Log.getLogx("sys").info("CLOSE D=[{}] TYPE=[{}] ERR=[{}]", mSession, s_res, mNet.getErrMsg());
			setStatus(ABNORMAL);
		}
	}

	public int doAbnormalForPacket()
	{
		if (!mNet.makeSocket())
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			Log.getLogx("sys").error("[MV-2001]can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}

		String s_res = null;
		// Secure mode adds a service request; its J answer carries the Code that mSessionEncrypt
		// uses to hash the password.
		if (ConfigInfo.MMS_SECURE_AUTH > 0)
		{
			if (!mNet.ServiceReq())
			{
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
				return -1;
			}
			s_res = mNet.waitMessage();
			if (!"J".equals(s_res))
			{
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, "no service ack. res=[" + s_res + "] err=["
						+ mNet.getErrMsg() + "]");
				return -2;
			}
			String hashPwd = mSessionEncrypt.getPwd(ConfigInfo.MMS_SECURE_AUTH, mNet.getInt(LGUMMSField.Code), mSession.getNPwd());
			// The secure bind also sends the auth level and cipher setting, while the plain bind
			// sends the stored password as is, with auth 0.
			if (!mNet.BindReq("R", mSession.getId(), hashPwd, String.valueOf(ConfigInfo.MMS_SECURE_AUTH), String.valueOf(ConfigInfo.AGENT_SECURE_CIPHER), ConfigInfo.APP_INFO))
			{
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
				return -1;
			}
		}
		else if (!mNet.BindReq("R", mSession.getId(), mSession.getNPwd(), "0", ConfigInfo.APP_INFO))
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
			return -1;
		}

		// The expected bind answer follows the mode: B in secure mode, b otherwise. Any other
		// answer returns -2.
		String bind_res = ConfigInfo.MMS_SECURE_AUTH > 0 ? "B" : "b";
		s_res = mNet.waitMessage();
		if (!bind_res.equals(s_res))
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, "no bind response. res=[" + s_res + "] err=["
					+ mNet.getErrMsg() + "]");
			return -2;
		}
		// A nonzero Code means the server refused the login, which returns -30 to keep it apart
		// from link failures.
		if (Util.atoi(mNet.getString(LGUMMSField.Code)) != 0)
		{
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			Log.getLogx("sys").error("[MV-2001]can't auth to LGU+ MMS Server with=[{}]. code=[{}] desc=[{}]", mSession, mNet.getString(LGUMMSField.Code),
					ResourceManager.getResultDescriptor(mModuleName).getDescription(s_res, mNet.getString(LGUMMSField.Code)));
			return -30;
		}

		if (ConfigInfo.MMS_SECURE_AUTH > 0)
		{
			// The RSA-encrypted session key follows the Code of the bind response, at offset 12.
			String privateKeyFile = ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/pem/" + mSession.getId() + ".pem";
			byte[] encryptedKey = new byte[128];
			// The read buffer must hold at least 140 bytes here (12 + 128), or arraycopy throws.
			System.arraycopy(mNet.getReadStream(), 12, encryptedKey, 0, 128);
			byte[] session_key = mSessionEncrypt.getSessionKey(privateKeyFile, encryptedKey);
			if (session_key == null || mNet.setSessionKey(session_key) < 0)
			{
				Log.getLogx("sys").error("[MV-2001]fail to get session key. E[{}]", mSessionEncrypt.getErrMsg() + mNet.getErrMsg());
				return -1;
			}
			Log.getLogx("sys").info(getName() + "=[{}] is Cipher Mode On.", mSession);
		}

		// The socket timeout is applied only after a successful bind, and doNormal's waits use it.
		mNet.setSoTimeOut(mSocketTimeout);
		Log.getLogx("sys").info(getName() + "=[{}] is connected to LGU+ MMS Server", mSession);
		// Returns 1 on success, -1 for a socket, send or key failure, -2 for a missing or wrong
		// answer, and -30 for refused auth.
		return 1;
	}

	void doNormalReport(String type)
	{
		// An E report is decrypted first; if that fails, the report is neither stored nor
		// answered.
		if ("E".equals(type) && mNet.decryptContent() < 0)
		{
			Log.getLogx("sys").error("[MV-2002]can't decrypt RPT content. err=[{}]", mNet.getErrMsg());
			return;
		}

		String msgkey = mNet.getString(LGUMMSField.MsgSeq);
		String phone = mNet.getString(LGUMMSField.Phone);
		String code = mNet.getString(LGUMMSField.Code);
		String donedate = mNet.getString(LGUMMSField.DoneDate);
		String telco = mNet.getString(LGUMMSField.Telecom);

		// A DoneDate that Timex.toMillis14 turns into less than 1000 ms is stored as null instead
		// of a near-zero time.
		if (Timex.toMillis14(donedate) < 1000)
			donedate = null;

		// The server's code is mapped under class id LGU before it is logged, stored and used in
		// the row.
		code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);

		mLogModule.info("RPT U=[{}] K=[{}] DA=[{}] R=[{}] RD=[{}] TC=[{}]", mSession.getId(), msgkey,
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, phone), code, donedate, telco);

		// A negative result means the report could not be stored.
		int n_res = updateResult(new String[] { code, donedate, telco, msgkey, phone });

		// "1" tells the server the report was not stored, and the line is then rebuilt.
		String ack = n_res < 0 ? "1" : "1000";
		mNet.ReportRes(msgkey, ack);
		mLogModule.info("RAK U=[{}] K=[{}] R=[{}] T=[{}]", mSession.getId(), msgkey, ack, mDBLogic.getRunningTime());
		if (n_res < 0)
		{
			setStatus(ABNORMAL);
		}
	}
}
