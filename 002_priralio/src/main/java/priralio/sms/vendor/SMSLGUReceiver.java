/*
 * Receives delivery reports and incoming (MO) messages from the LGU+ SMS server over one
 * LGUSMSPacket connection. doAbnormalForPacket opens the socket and binds, either with the plain
 * password or, when SMS_SECURE_AUTH is above zero, through an exchange that leaves a key in
 * mSessionKey. doNormal waits for one message per call and passes reports to doNormalReport and MO
 * messages to doNormalMO. Both handlers read fields of that same message, store them through the
 * DB logic and answer with an ack. Any message type not handled moves the receiver to ABNORMAL.
 */
package priralio.sms.vendor;

import java.util.HashMap;

import priralio.common.conf.ConfigInfo;
import priralio.common.log.Log;
import priralio.common.module.Receiver;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.SessionEncrypt;
import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;
import priralio.sms.module.MoMapHandler;

import bririvio.util.Timex;
import bririvio.util.Util;

public class SMSLGUReceiver extends Receiver {
	MoMapHandler mMoMapHandler		= null;
	/**
	 * The handlers read fields of the message doNormal just waited for, so no other waitMessage
	 * may run between the wait and the handler.
	 */
	LGUSMSPacket mNet					= null;
	SessionEncrypt mSessionEncrypt 	= new SessionEncrypt();
	/**
	 * Replaced during a secure bind by the key taken from the bind reply. Secure mode uses it to
	 * decrypt report and MO content and to send report acks.
	 */
	byte[] mSessionKey			= new byte[32];
	
	public SMSLGUReceiver(SessionBean session, int module_type) {
		super(session, module_type);
		
		// Fixed class id, used as the key when result codes are mapped in doNormalReport.
		mClassId = "LGU";
		mNet = new LGUSMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		if(ConfigInfo.IS_AGENT_USE_SMSMO) {
			// Only created when MO is enabled; doNormalMO calls it after a successful insert
			// only when it exists.
			mMoMapHandler = new MoMapHandler(mDBLogic);
		}
		setStatus(PREPARATION);
	}
	
	@Override
	public void close() {
		mNet.close();
	}

	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	@Override
	public void preparation() {
	}

	@Override
	public void doNormal() {
		int n_res = mNet.waitMessage();
		switch (n_res) {
		// Idle case. The DB is probed only after more than 5000 ms without DB activity, and only a
		// failed probe sets ABNORMAL.
		case -100:
			// 수신 대기 중 DB 연결 상태를 주기적으로 확인함.
			if ((System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 5000 && !mDBLogic.checkConnection()) {	// 5sec
				Log.getLogx("sys").error("[SV-1001]can't check db connection. err=[{}]", mDBLogic.getErrMsg());
				setStatus(ABNORMAL);
			}
			
			// 소켓 타임아웃 전에 ping 을 보냄.
			if ((System.currentTimeMillis() - mNet.getLastUsedTime()) > (mSocketTimeout - 2000)) {
				// Example: with mSocketTimeout at 30000 ms, a ping goes out once the link has been
				// unused for more than 28000 ms. A failed ping send is not logged here.
				HashMap<String, String> net_data = new HashMap<>();
				boolean b_res = mNet.send(100, net_data);	// PING
				if (b_res) {
					mLogModule.info("PING T=[RECV] U=[{}]", mSession.getId());
				}
			}
			break;
		case 4:
		case 14:
		case 24:
			// report
			doNormalReport();
			break;
		case 16:
		case 26:
			// MO
			doNormalMO();
			break;
		case 100:
			mLogModule.info("PONG T=[RECV] U=[{}]", mSession.getId());
			break;
		// Every other type, such as a stray bind reply, sets ABNORMAL.
		default:
			Log.getLogx("sys").warn("can't read. n_res=[{}] err=[{}]", n_res+"", mNet.getErrMsg());
			setStatus(ABNORMAL);
			break;
		}
	}

	@Override
	public int doAbnormalForPacket() {
		// Returns -1 at the first failed step, after recording a reconnection status for that
		// step, and returns 1 once bound.
		if (!mNet.makeSocket()) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			Log.getLogx("sys").error("[SV-2001]can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}
		
		HashMap<String, String> net_data	= new HashMap<>();
		// Secure order: send 28 and expect 29, then send 20 with the hashed password, AUTH and
		// CIPHER, and expect 21 with RESULT 0. Each step needs the reply before it.
		if(ConfigInfo.SMS_SECURE_AUTH > 0) {
			/*
			 * SEND_SESSION_KEY(28)
			 */
			boolean b_res  = mNet.send(28, net_data);
			if (!b_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]", 
						mSession, mNet.getErrMsg());
				return -1;
			}
		
			int n_res = mNet.waitMessage();
			if (29 != n_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]", 
						mSession, "no service ack. res=["+n_res+"] err=["+mNet.getErrMsg()+"]");
				return -1;
			}
		
			
			// The hash uses the RESULT field of the type 29 reply, so it must be read before the
			// next waitMessage.
			String hashPwd = this.mSessionEncrypt.getPwd(ConfigInfo.SMS_SECURE_AUTH,mNet.getInt(LGUSMS.RESULT), mSession.getNPwd());
		
			/*
			 * BIND(20)
			 */
			net_data.clear();
			net_data.put(LGUSMS.ID, mSession.getId());
			net_data.put(LGUSMS.PWD, hashPwd);
			net_data.put(LGUSMS.TID, System.currentTimeMillis()+"");
			net_data.put(LGUSMS.LINE_TYPE, "R");
			net_data.put(LGUSMS.VERSION, ConfigInfo.APP_INFO);
			net_data.put(LGUSMS.AUTH, ConfigInfo.SMS_SECURE_AUTH + "");
			net_data.put(LGUSMS.CIPHER, ConfigInfo.AGENT_SECURE_CIPHER+"");
			
	
			b_res = mNet.send(20, net_data);
			if (!b_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't bind to LGU+ SMS Server with=[{}]. err=[{}]", 
						mSession, mNet.getErrMsg());
				return -1;
			}
		
			n_res = mNet.waitMessage();
			if (21 != n_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]", 
						mSession, "no bind ack. res=["+n_res+"] err=["+mNet.getErrMsg()+"]");
				return -1;
			}
		
			// Any nonzero RESULT is logged with a description looked up by reply type and code.
			int code	= mNet.getInt(LGUSMS.RESULT);
			if (code != 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't auth to LGU+ SMS Server with=[{}]. code=[{}] desc=[{}]", 
						mSession, code, ResourceManager.getResultDescriptor(mModuleName).getDescription(n_res, code));
				return -1;
			}
			
			// Example: module SMS and id abc give HOME_DIR/conf/SMS/pem/abc.pem.
			String privateKeyFile =ConfigInfo.HOME_DIR +  "/conf/" + mModuleName + "/pem/"  + mSession.getId() + ".pem";
			byte[] stream = mNet.getReadStream();
			
			// encrypted session key starts at offset 28 of the bind ack
			byte[] encryptedKey = new byte[128];
			// Copies stream bytes 28 to 155. A read stream shorter than 156 bytes makes arraycopy
			// throw.
			System.arraycopy(stream, 28, encryptedKey, 0,128);
			mSessionKey =  this.mSessionEncrypt.getSessionKey(privateKeyFile, encryptedKey);
			
			if(mSessionKey == null) {
				Log.getLogx("sys").error("[SV-2001]fail to get session key. E[{}]", getErrMsg());
				return -1;
			}
			
			Log.getLogx("sys").info(getName()+"=[{}] is Cipher Mode On.", mSession);
			
		}else {
			// Plain bind: the password is sent as stored, with type 10 out and 11 back, no AUTH or
			// CIPHER fields and no session key.
			net_data.put(LGUSMS.ID, mSession.getId());
			net_data.put(LGUSMS.PWD, mSession.getNPwd());
			net_data.put(LGUSMS.TID, System.currentTimeMillis()+"");
			net_data.put(LGUSMS.LINE_TYPE, "R");
			net_data.put(LGUSMS.VERSION, ConfigInfo.APP_INFO);
	
			boolean b_res = mNet.send(10, net_data);
			if (!b_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]", 
						mSession, mNet.getErrMsg());
				return -1;
			}
	
			int n_res = mNet.waitMessage();
			if (11 != n_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]", 
						mSession, "no bind ack. res=["+n_res+"] err=["+mNet.getErrMsg()+"]");
				return -1;
			}
	
			int code	= mNet.getInt(LGUSMS.RESULT);
			if (code != 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't auth to LGU+ SMS Server with=[{}]. code=[{}] desc=[{}]", 
						mSession, code, ResourceManager.getResultDescriptor(mModuleName).getDescription(n_res, code));
				return -1;
			}
			
		}
		Log.getLogx("sys").info(getName()+"=[{}] is connected to LGU+ SMS Server", mSession);
		return 1;
	}

	void doNormalReport() {
		
		// In secure mode the content is decrypted with mSessionKey before any field is read. If
		// that fails, the report is neither stored nor acked.
		if(ConfigInfo.SMS_SECURE_AUTH > 0) {
			int n_res = mNet.decryptContent(mSessionKey);
			if(n_res < 0) {
				Log.getLogx("sys").error("[SV-2002]can't decrypt RPT content. err=[{}]", mNet.getErrMsg());
				return;
			}
		}
		
		int result							= mNet.getInt(LGUSMS.RESULT);
		String dstaddr					= mNet.getString(LGUSMS.DSTADDR);
		String sn								= mNet.getString(LGUSMS.SN);
		String telco						= mNet.getString(LGUSMS.MOBILECOM);
		// DELIVERTIME is read as seconds and multiplied by 1000 before 14-digit formatting.
		String delivertime			= Timex.toFormat14(Util.atol(mNet.getString(LGUSMS.DELIVERTIME)) * 1000);		// YYYYMMddHHmmss;

		// The key is rebuilt from the last 14 characters of ORGADDR plus SN padded to six digits.
		// For example, ORGADDR ending 12345678901234 with SN 42 gives 12345678901234000042. An
		// ORGADDR shorter than 14 characters makes substring throw.
		if(ConfigInfo.IS_SMS_SCHEMA_ARREO) {
			String orgaddr 			= mNet.getString(LGUSMS.ORGADDR, true);
			mLogModule.debug("RPT ORGADDR=[{}] ORGADDR14=[{}]",  orgaddr, orgaddr.substring(orgaddr.length() -14));
			sn 	= String.format("%s%06d", orgaddr.substring(orgaddr.length() -14), Util.atoi(sn));
		}

		String code	= "";
		// Results are padded to two digits before mapping: 7 becomes 07, while 12 stays 12.
		if (result < 10) code = "0" + result;
		else code = result+"";
		code			= ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);
		telco			= ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(telco);

		mLogModule.info("RPT U=[{}] K=[{}] DA=[{}] R=[{}]", 
				mSession.getId(), sn, 
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr), result);

		String ack_result = "";
		// A negative count is a DB error and gets ack 1. Zero rows only warns, and the ack is
		// still 0.
		int n_res = updateResult(new String[] {code, delivertime, telco, sn});	// code, delivertime, telco, sn
		if (n_res < 0) {	// dberr
			ack_result = "1";
			Log.getLogx("sys").error("[SV-1003]can't update result. U=[{}] K=[{}] DA=[{}] err=[{}]",
					mSession.getId(), sn, 
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr), mDBLogic.getErrMsg());
		} else {
			if (n_res == 0) {	// update count is 0
				mLogModule.warn("update count is 0 U=[{}] K=[{}] DA=[{}]", 
						mSession.getId(), sn, 
						RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr));
			}
			ack_result = "0";
		}

		/*
		 * DELIVER ACK
		 */
		HashMap<String, String> net_data = new HashMap<>();
		
		net_data.put(LGUSMS.RESULT, ack_result);
		boolean b_res = false;
		
		// Secure mode sends type 25 with the session key, plain mode sends type 15. A failed ack
		// is only logged, and the RAK line is written either way.
		if(ConfigInfo.SMS_SECURE_AUTH > 0) {
			b_res = mNet.send(25, net_data, mSessionKey);
		}else {
			b_res = mNet.send(15, net_data);
		}
		
		if (!b_res) {
			Log.getLogx("sys").error("[SV-2003]can't RPT ACK. err=[{}]", mNet.getErrMsg());
		}

		mLogModule.info("RAK U=[{}] K=[{}] DA=[{}] R=[{}] T=[{}]", 
				mSession.getId(), sn, 
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, dstaddr), 
				ack_result, mDBLogic.getRunningTime());
	}

	void doNormalMO() {
		if(ConfigInfo.SMS_SECURE_AUTH > 0) {
			int n_res = mNet.decryptContent(mSessionKey);
			if(n_res < 0) {
				Log.getLogx("sys").error("[SV-2002]can't decrypt RPT content. err=[{}]", mNet.getErrMsg());
				return;
			}
		}
		
		// ACCEPTTIME is seconds scaled by 1000. The second param is the current time in the same
		// 14-digit format.
		String mo_accepttime			= Timex.toFormat14(Util.atol(mNet.getString(LGUSMS.ACCEPTTIME)) * 1000);	// YYYYMMddHHmmss
		String mo_number					= mNet.getString(LGUSMS.DSTADDR);														// DSTADDR
		String mo_sender					= mNet.getString(LGUSMS.CALLBACK);													// CALLBACK
		String mo_orgaddr				= mNet.getString(LGUSMS.ORGADDR);															// ORGADDR
		String mo_msg						= mNet.getString(LGUSMS.TEXT);																// TEXT
		String mo_net						= mNet.getString(LGUSMS.MOBILECOM);													// MOBILECOM
		String mo_sn						= mNet.getString(LGUSMS.SN);																		// SN

		mLogModule.info("MOD DA=[{}] C=[{}]", RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mo_sender), mo_net);

		String query_id = "insert_into_mo_table";
		HashMap<String, String> net_data	= new HashMap<>();

		// This order fixes both the default column map and the positions passed to
		// setDataFromVariable. MO_STATUS is always 0.
		String param[] = {
				mo_accepttime, Timex.toFormat14(), mo_number, mo_sender, 
				mo_orgaddr, mo_msg, mo_sn, mo_net, "0"
		};
		// With no configured variable for insert_into_mo_table, the default MO_* keys are filled.
		// Otherwise the variable maps the same params.
		if (mDBLogic.mHtVariables.get(query_id) == null) {		// default insert query
			net_data.put("MO_ACCEPTTIME",	param[0]);
			net_data.put("MO_MODIFIED",	param[1]);
			net_data.put("MO_NUMBER",		param[2]);
			net_data.put("MO_SENDER",		param[3]);
			net_data.put("MO_ORGADDR",	param[4]);
			net_data.put("MO_MSG",				param[5]);
			net_data.put("MO_SN",					param[6]);
			net_data.put("MO_NET",				param[7]);
			net_data.put("MO_STATUS",		param[8]);
		} else {
			setDataFromVariable(query_id, net_data, param);
		}

		String ack_result = "";
		int n_res = mDBLogic.update(query_id, net_data);
		// On a DB error the message is acked with 1 and is never passed to the MO handler.
		if (n_res < 0) {
			ack_result = "1";
			Log.getLogx("sys").error("[SV-1003]can't update result. K=[{}] CA=[{}] err=[{}]",
					mo_sn, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mo_sender), mDBLogic.getErrMsg());

			/*
			 * MO ACK
			 */
			MoAck("1", mo_sn);

			mLogModule.info("MAK U=[{}] DA=[{}] C=[{}] RA=[{}]", 
					mSession.getId(), RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mo_sender), 
					mo_net, ack_result);
		} else {
			ack_result = "0";
			mLogModule.info("MAK U=[{}] DA=[{}] C=[{}] RA=[{}] T=[{}]", 
				mSession.getId(), RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mo_sender), mo_net, 
					ack_result, mDBLogic.getRunningTime());
			/*
			 * sms mo
			 */
			if (mMoMapHandler != null) {
				// The handler gets the same map that was inserted, and it runs before the ack with
				// 0 is sent.
				mMoMapHandler.handleMO(net_data);
			}

			/*
			 * MO ACK
			 */
			MoAck("0", mo_sn);
		}
	}

	/**
	 * Sends RESULT and the message SN as type 27 in secure mode or 17 otherwise, both without the
	 * session key. A failed send is only logged.
	 */
	void MoAck(String result, String sn) {
		HashMap<String, String> net_data = new HashMap<>();
		
		net_data.put(LGUSMS.RESULT, result);
		net_data.put(LGUSMS.SN, sn);
		boolean b_res = false;
		
		if(ConfigInfo.SMS_SECURE_AUTH > 0) {
			b_res = mNet.send(27, net_data);
		}else {
			b_res = mNet.send(17, net_data);
		}
		if (!b_res) {
			Log.getLogx("sys").error("[SV-2002]can't MO ACK. err=[{}]", mNet.getErrMsg());
		}
	}
}
