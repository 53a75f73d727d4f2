/*
 * Submits SMS messages to a remote SMS center over one packet connection and records each outcome
 * in the database through the inherited Sender helpers. doAbnormalForPacket opens the socket and
 * logs in, with an extra key exchange when SMS_SECURE_AUTH is positive. doNormalService validates
 * one database row, stores its outgoing fields in mHtDeliver under the serial number, and sends
 * them. checkDeliverAck reads the reply, matches it back to mHtDeliver by serial number, and
 * writes success, retry or failure. In synchronous mode the ack is read right after each send;
 * otherwise a deliver-ack thread started at login calls it.
 */
package priralio.sms.vendor;

import com.shcard.security.SHEncAriaEmail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.Log;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.SessionEncrypt;
import priralio.sms.api.LGUSMS;
import priralio.sms.api.LGUSMSPacket;

import bririvio.sql.FieldInfo;
import bririvio.util.Timex;
import bririvio.util.Util;

public class SMSLGUSender extends Sender {

	/**
	 * Owns the socket; every send, wait and read of reply fields goes through this object, so
	 * calls on it must not interleave between a send and its matching waitMessage.
	 */
	LGUSMSPacket mNet = null;
	SessionEncrypt mSessionEncrypt = new SessionEncrypt();
	/**
	 * Placeholder until a secure login replaces it with the key returned by getSessionKey; secure
	 * sends and ack decryption both use whatever is stored here.
	 */
	byte[] mSessionKey = new byte[32];// session key (32 bytes)

	public SMSLGUSender(SessionBean session, int module_type) {
		super(session, module_type);
		mClassId = "LGU";
		mNet = new LGUSMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		setStatus(PREPARATION);
	}

	@Override
	public long getLastUsedTime() {
		return mNet.getLastUsedTime();
	}

	@Override
	public boolean isConnected() {
		return mNet.isConnected();
	}

	@Override
	public void close() {
		mNet.close();
	}

	@Override
	public void preparation() {
	}

	/**
	 * Deliver data를 이용해서 send 요청한다.
	 * 
	 * @param db_data
	 *            SMS 서버에 전송할 데이타
	 */
	@Override
	public void doNormalService(Map<String, String> db_data) {
		int n_res = 0;
		// Telco code written with every failure result in this method, since no carrier is known
		// for a rejected row.
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		// collect fields to send
		String data[] = null;
		String query_id = "select_data_to_send";
		// When a configured query exists, fields are built in its parameter order, and a default
		// value wins over the row value; later steps read positions 0 to 6 as key, send date,
		// phone, message, message type, id and callback, so a configured list must keep that
		// order.
		if (mDBLogic.mHtVariables.get(query_id) != null) {
			ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);
			data = new String[variables.size()];
			for (int i = 0; i < variables.size(); i++) {
				FieldInfo variable = variables.get(i);
				if (variable.getDefaultValue() != null) {
					data[i] = variable.getDefaultValue();
				} else if (variable.getName() != null) {
					data[i] = db_data.get(variable.getName());
				}
			}
		} else {
			data = new String[] { db_data.get(SMSDBField.TR_NUM), db_data.get(SMSDBField.TR_SENDDATE), db_data.get(SMSDBField.TR_PHONE),
					db_data.get(SMSDBField.TR_MSG), db_data.get(SMSDBField.TR_MSGTYPE), db_data.get(SMSDBField.TR_ID), db_data.get(SMSDBField.TR_CALLBACK) };
		}

		// A phone value longer than 15 characters is treated as encrypted and replaced by its
		// decrypted form before any check uses it.
		if (data[2] != null && data[2].length() > 15) {
			data[2] = SHEncAriaEmail.decrypt(data[2]);
		}

		// check request time
		if (isSubmitTimeout(data[1])) {
			mLogModule.warn("old req time. K=[{}] RT=[{}]", data[0], data[1]);
			// Each rejection follows the same two writes: mark the submit request failed for this
			// key and session id, then store a mapped result code, a 14-character timestamp, the
			// telco and the key; only the second write's return decides ABNORMAL.
			n_res = updateResultOnSubmitReq(new String[] { data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "11"), Timex.toFormat14(), telco, data[0] },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
				setStatus(ABNORMAL);
			return;
		}

		// check phone number
		final String receiver = Util.getNumbers(data[2]);
		if (receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid phone number K=[{}] DA=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String[] { data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22"), Timex.toFormat14(), telco, data[0] },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
				setStatus(ABNORMAL);
			return;
		}

		// check message is null
		if (data[3] == null || data[3].trim().length() == 0) {
			mLogModule.warn("message is null. K=[{}] M=[{}]", data[0], data[3]);
			n_res = updateResultOnSubmitReq(new String[] { data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03"), Timex.toFormat14(), telco, data[0] },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
				setStatus(ABNORMAL);
			return;
		}

		// check duplication
		String key_for_dup = receiver + Util.rtrim(data[3]);
		if (ResourceManager.getDupChecker(mModuleName).containsKey(key_for_dup)) {
			mLogModule.warn("can't send. bsc same message(phone + msg) K=[{}] DUP=[{}]", data[0], key_for_dup);
			n_res = updateResultOnSubmitReq(new String[] { data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "99"), Timex.toFormat14(), telco, data[0] },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// check spam phone number
		if (ConfigInfo.IS_AGENT_USE_SPAM) {
			// Only consulted when IS_AGENT_USE_SPAM is set; a hit is rejected with mapped code
			// "40".
			if (gSpamList.containsKey(receiver)) {
				mLogModule.warn("can't send. spam phone number. K=[{}] D=[{}]", data[0], RegularExpression.convertPNFromNumToStar(
						ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
				n_res = updateResultOnSubmitReq(new String[] { data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "40"), Timex.toFormat14(), telco, data[0] },
						Sender.UPDATE_RESULT_TYPE.NORMAL);
				return;
			}
		}

		// 메시지 타입 변환
		data[4] = ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]);
		// Two conversions in sequence: schema-specific mapping first, then MsgTypeConv.convSMS on
		// that result.
		data[4] = MsgTypeConv.convSMS(data[4]);

		String orgaddr = data[6];
		String sn = data[0];

		// ARREO 스키마: tr_num 앞 14자리는 ORGADDR에 싣고 나머지는 SN으로 보낸다.
		if (ConfigInfo.IS_SMS_SCHEMA_ARREO) {
			// Example: key "ABCDEFGHIJKLMN000123" puts "ABCDEFGHIJKLMN" into bytes 18 to 31 of a
			// 32-byte buffer whose first 18 bytes stay zero, and SN becomes "000123";
			// checkDeliverAck reverses this.
			byte[] tr_num_buff = data[0].substring(0, 14).getBytes();
			byte[] ret_buff = new byte[32];
			System.arraycopy(tr_num_buff, 0, ret_buff, 18, tr_num_buff.length);
			orgaddr = new String(ret_buff);
			sn = data[0].substring(14, data[0].length());
			mLogModule.debug("DLV ORGADDR=[{}] SN=[{}]", orgaddr, sn);
		}

		String rmsg = Util.rtrim(data[3]);
		// send data
		HashMap<String, String> net_data = new HashMap<String, String>();
		// The map is new, so this clear has no effect on its contents.
		net_data.clear();
		net_data.put(LGUSMS.TID, "");
		net_data.put(LGUSMS.SUBID, data[5]);
		net_data.put(LGUSMS.MSGTYPE, data[4]);
		net_data.put(LGUSMS.NIGHTBLOCK, "0");
		net_data.put(LGUSMS.NIGHTLIFETIME, "0");
		net_data.put(LGUSMS.ORGADDR, orgaddr);
		net_data.put(LGUSMS.DSTADDR, receiver);
		net_data.put(LGUSMS.CALLBACK, data[6]);
		net_data.put(LGUSMS.TEXT, rmsg);
		net_data.put(LGUSMS.SN, sn);

		mLastDeliverPutTime = System.currentTimeMillis();
		// Stored before sending so that an ack read right afterwards, possibly by the deliver-ack
		// thread, can find the entry; the entry is removed again if the send fails.
		mHtDeliver.put(sn, net_data);

		// ★SMS Send Call
		long current_time = System.currentTimeMillis();
		boolean b_res = false;
		// A positive SMS_SECURE_AUTH selects the encrypted send that uses the session key from
		// login; otherwise the plain send is used.
		if (ConfigInfo.SMS_SECURE_AUTH > 0) {
			b_res = mNet.send(22, net_data, mSessionKey);
		} else {
			b_res = mNet.send(12, net_data);
		}

		// send result
		if (!b_res) {
			mHtDeliver.remove(sn);

			Log.getLogx("sys").error("[SV-2002]can't send. DA=[{}] K=[{}] err=[{}] T=[{}]",
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2]), data[0], mNet.getErrMsg(),
					System.currentTimeMillis() - current_time);
			setStatus(ABNORMAL);
			return;
		}
		// Session id suffix for logs, for example id "u1" with sub id "7" logs as "u1(7)"; empty
		// when there is no sub id.
		String subid = ((data[5] != null && data[5].length() > 0) ? ("(" + data[5] + ")") : "");
		mLogModule.info("DLV U=[{}{}] DA=[{}] K=[{}] T=[{}]", mSession.getId(), subid,
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[2]), data[0], (mNet.getLastUsedTime() - current_time));
		// In synchronous mode the ack is consumed inline, one message at a time; in async mode the
		// thread started in doAbnormalForPacket reads it.
		if (!mIsAsync) {
			if (checkDeliverAck() < 0) {
				Log.getLogx("sys").warn("checkDeliverAck return error");
			}
		}
	}

	/********************************************************************
	 * Deliver Ack를 기다려 처리한다. - PONG이면 그대로 반환한다 - timeout이면 Hash table의 Deliver
	 * 데이타를 모두 지우고 0을 반환한다 - ACK가 아니면 -1을 반환한다 - sn으로 Hash table에서 Deliver
	 * 데이타를 찾고, 없으면 -2를 반환한다 - result 결과에 따라 성공(dup 등록), retry, 실패로 update 한다
	 *******************************************************************/
	@Override
	public int checkDeliverAck() {
		final long current_time = System.currentTimeMillis();

		// 1. Wait response
		int n_res = mNet.waitMessage();
		// A pong can arrive here instead of an ack, for example after doPingPong in async mode; it
		// is returned unchanged so the caller can tell it apart from 0 or negative results.
		if (100 == n_res) {
			mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
			return n_res;
		}

		if (-100 == n_res) {
			mLogModule.error("[SV-2004]Socket Timeout. Remove DLV Data  C=[{}]", String.valueOf(mHtDeliver.size()));
			// After a timeout every pending entry is dropped, not only the one just sent.
			mHtDeliver.clear();
			return 0;
		}

		// Only reply types 13 and 23 are treated as an ack; anything else marks the sender
		// ABNORMAL.
		if (13 != n_res && 23 != n_res) {
			mLogModule.error("[SV-2002]can't DLV ACK. U=[{}] n_res=[{}] err=[{}] T=[{}]", mSession.getId(), String.valueOf(n_res), mNet.getErrMsg(),
					String.valueOf((System.currentTimeMillis() - current_time)));
			setStatus(ABNORMAL);
			return -1;
		}

		// 1-1. 수신받은 데이타에 대해 복호화 작업을 한다.
		if (ConfigInfo.SMS_SECURE_AUTH > 0) {
			// A decryption failure is only logged; the fields below are still read.
			n_res = mNet.decryptContent(mSessionKey);
			if (n_res < 0) {
				Log.getLogx("sys").error("[SV-2002]can't decrypt DAK content. err=[{}]", mNet.getErrMsg());
			}
		}

		// 1-2. sn을 이용하여 Hash table에서 데이타를 검색한다.
		String sn = mNet.getString(LGUSMS.SN);
		int result = mNet.getInt(LGUSMS.RESULT);

		// ARREO: sn을 6자리로 맞춘다
		if (ConfigInfo.IS_SMS_SCHEMA_ARREO) {
			// Pads the returned serial so it matches the key stored at send time, for example
			// "123" becomes "000123".
			sn = String.format("%06d", Util.atoi(sn));
		}

		Map<String, String> net_data = mHtDeliver.get(sn);
		if (net_data == null) {
			Log.getLogx("sys").warn("DeliverAck data don't search SN=[{}]", sn);
			return -2;
		}
		// Removed before the database writes so the same entry cannot be matched twice.
		mHtDeliver.remove(sn);

		String tr_num = sn;

		// convert tr_num
		if (ConfigInfo.IS_SMS_SCHEMA_ARREO) {
			String orgaddr = mNet.getString(LGUSMS.ORGADDR, true);
			mLogModule.debug("DAK ORGADDR=[{}] ORGADDR14=[{}]", orgaddr, orgaddr.substring(orgaddr.length() - 14));
			// Rebuilds the full key from the last 14 characters of the returned ORGADDR plus the
			// padded serial, for example "ABCDEFGHIJKLMN" and "000123" give
			// "ABCDEFGHIJKLMN000123".
			tr_num = String.format("%s%06d", orgaddr.substring(orgaddr.length() - 14), Util.atoi(sn));
		}

		String key_for_dup = net_data.get(LGUSMS.DSTADDR) + net_data.get(LGUSMS.TEXT);
		String subid = ((net_data.get(LGUSMS.SUBID) != null && net_data.get(LGUSMS.SUBID).length() > 0) ? ("(" + net_data.get(LGUSMS.SUBID) + ")") : "");

		switch (result) {
		case 0:
		case 18:
			// Results 0 and 18 both count as success, so the receiver and message pair is
			// registered for later duplicate rejection.
			ResourceManager.getDupChecker(mModuleName).reg(key_for_dup);
			n_res = updateResultOnSubmitReq(new String[] { tr_num, mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.SUCCESS);
			// An update count of 0 only logs a warning; only a negative count marks the sender
			// ABNORMAL.
			if (n_res == 0) {
				mLogModule.warn("can't update status after sending. U=[{}{}] K=[{}]", mSession.getId(), subid, tr_num);
			}
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}
			break;
		case 19: // insufficient count
			// Unlike success and failure, the retry update receives only the key, without the
			// session id.
			n_res = updateResultOnSubmitReq(new String[] { tr_num }, Sender.UPDATE_SUBMIT_TYPE.RETRY);
			mLogModule.info("insufficient count U=[{}{}] DA=[{}] K=[{}] R=[{}]", mSession.getId(), subid,
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)), tr_num, String.valueOf(result));
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}
			// Blocks the thread that read this ack for five seconds before returning.
			Util.sleep(5000);
			break;
		default:
			n_res = updateResultOnSubmitReq(new String[] { tr_num, mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			// The result code from the reply is mapped through the code mapper before it is
			// stored.
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, String.valueOf(result)), Timex.toFormat14(),
					ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), tr_num }, Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}
			break;
		}

		mLogModule.info("DAK U=[{}{}] DA=[{}] K=[{}] R=[{}] NT=[{}] DBT=[{}]", mSession.getId(), subid,
				RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, net_data.get(LGUSMS.DSTADDR)), tr_num, String.valueOf(result),
				String.valueOf(mNet.getLastUsedTime() - current_time), (String.valueOf(mDBLogic.getRunningTime())));
		// Returns the count from the last database update in the chosen branch.
		return n_res;
	}

	/**
	 * ping message - ping을 전송한다. - 동기 모드에서는 pong을 직접 기다린다.
	 */
	@Override
	public int doPingPong() {
		HashMap<String, String> net_data = new HashMap<String, String>();

		// Ping packets carry only a RESULT field set to "1".
		net_data.put(LGUSMS.RESULT, "1");
		boolean b_res = mNet.send(100, net_data);
		if (!b_res) {
			Log.getLogx("sys").error("[SV-2003]can't ping. err=[{}]", mNet.getErrMsg());
			return -1;
		}
		mLogModule.info("PING T=[SEND] U=[{}]", mSession.getId());

		// Send -> Receive
		if (!mIsAsync) {
			// In async mode this wait is skipped and the pong reaches checkDeliverAck, which
			// returns 100 for it.
			int n_res = mNet.waitMessage();
			if (100 == n_res) {
				mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
				return 0;
			}
			Log.getLogx("sys").error("[SV-2002]can't recv pong. s_res=[{}] err=[{}]", String.valueOf(n_res), mNet.getErrMsg());
			return -1;
		}
		return 0;
	}

	/**
	 * 소켓 초기화하고 로그인한다. - socket make - bind 메시지를 SMS Center에게 보낸다. - Bind 결과값을
	 * 확인한다. - 성공 시 1, 실패 시 -1을 반환한다.
	 */
	@Override
	public int doAbnormalForPacket() {

		// delete ack data
		if (mDeliverAckThread != null) {
			mDeliverAckThread = null;
		}
		// Pending entries from the previous connection can no longer be matched, so they are
		// cleared before reconnecting.
		mHtDeliver.clear();

		// 1. socket create
		boolean b_res = mNet.makeSocket();
		// Each failing step sets a distinct reconnection status before returning -1, so the
		// reconnection manager can tell where login stopped.
		if (b_res != true) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			Log.getLogx("sys").error("[SV-2001]can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}

		// 2. bind
		HashMap<String, String> net_data = new HashMap<String, String>();
		int n_res = 0;
		if (ConfigInfo.SMS_SECURE_AUTH > 0) {
			// Secure login runs in this order: send 28 and expect 29, send 20 and expect 21, check
			// the result code, then decrypt the session key; any step that fails returns -1.
			b_res = mNet.send(28, net_data);
			if (!b_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
				return -1;
			}

			n_res = mNet.waitMessage();
			if (29 != n_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]", mSession,
						"no service ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
				return -1;
			}

			// The hashed password is derived from the auth level, the RESULT value of the 29 reply
			// and the session password, so it must be computed before any other reply overwrites
			// those fields.
			String hashPwd = mSessionEncrypt.getPwd(ConfigInfo.SMS_SECURE_AUTH, mNet.getInt(LGUSMS.RESULT), mSession.getNPwd());

			// 비대칭키 받아오는 작업.
			net_data.clear();
			net_data.put(LGUSMS.ID, mSession.getId());
			net_data.put(LGUSMS.PWD, hashPwd);
			net_data.put(LGUSMS.TID, String.valueOf(System.currentTimeMillis()));
			net_data.put(LGUSMS.LINE_TYPE, "S");
			net_data.put(LGUSMS.VERSION, ConfigInfo.APP_INFO);
			net_data.put(LGUSMS.AUTH, String.valueOf(ConfigInfo.SMS_SECURE_AUTH));
			net_data.put(LGUSMS.CIPHER, String.valueOf(ConfigInfo.AGENT_SECURE_CIPHER));

			b_res = mNet.send(20, net_data);

			if (!b_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't bind to LGU+ SMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
				return -1;
			}

			n_res = mNet.waitMessage();
			if (21 != n_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]", mSession,
						"no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
				return -1;
			}

			int code = mNet.getInt(LGUSMS.RESULT);
			if (code != 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't auth to LGU+ SMS Server with=[{}]. code=[{}] desc=[{}]", mSession, code,
						ResourceManager.getResultDescriptor(mModuleName).getDescription(n_res, code));
				return -1;
			}

			// Example: HOME_DIR "/h", module "sms" and id "u1" give "/h/conf/sms/pem/u1.pem".
			String privateKeyFile = ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/pem/" + mSession.getId() + ".pem";
			byte[] stream = mNet.getReadStream();
			byte[] encryptedKey = new byte[128];
			// The encrypted session key is taken as the 128 bytes starting at offset 28 of the raw
			// bind reply.
			System.arraycopy(stream, 28, encryptedKey, 0, 128);

			mSessionKey = mSessionEncrypt.getSessionKey(privateKeyFile, encryptedKey);
			if (mSessionKey == null) {
				Log.getLogx("sys").error("[SV-2001]fail to get session key. E[{}]", getErrMsg());
				return -1;
			}
			Log.getLogx("sys").info(getName() + "=[{}] is Cipher Mode On.", mSession);
		} else {
			// Plain login sends the session password as is and expects reply type 11 with result
			// code 0.
			net_data.put(LGUSMS.ID, mSession.getId());
			net_data.put(LGUSMS.PWD, mSession.getNPwd());
			net_data.put(LGUSMS.TID, String.valueOf(System.currentTimeMillis()));
			net_data.put(LGUSMS.LINE_TYPE, "S");
			net_data.put(LGUSMS.VERSION, ConfigInfo.APP_INFO);

			b_res = mNet.send(10, net_data);
			if (!b_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't bind to LGU+ SMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
				return -1;
			}

			n_res = mNet.waitMessage();
			if (11 != n_res) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't connect to LGU+ SMS Server with=[{}]. err=[{}]", mSession,
						"no bind ack. res=[" + n_res + "] err=[" + mNet.getErrMsg() + "]");
				return -1;
			}

			int code = mNet.getInt(LGUSMS.RESULT);
			if (code != 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't auth to LGU+ SMS Server with=[{}]. code=[{}] desc=[{}]", mSession, code,
						ResourceManager.getResultDescriptor(mModuleName).getDescription(n_res, code));
				return -1;
			}
		}

		// The socket timeout is applied only after login succeeds, so the waits during login use
		// the socket's earlier timeout setting.
		mNet.setSoTimeOut(mSocketTimeout);

		if (mIsAsync) {
			// The deliver-ack thread starts only after login is complete, so it never reads login
			// replies.
			startDeliverAckThread();
		}

		Log.getLogx("sys").info(getName() + "=[{}] is connected to LGU+ SMS Server", mSession);
		return 1;
	}
}
