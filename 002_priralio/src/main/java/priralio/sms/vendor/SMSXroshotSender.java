/*
 * Sends SMS records taken from a send queue to a remote message server over a packet connection,
 * and writes each outcome back through the database update helpers. The constructor picks a
 * 128-character window of a per-session cert key. doAbnormalForPacket connects, authenticates and
 * logs in. After that, doNormal either pings or pops one record for doNormalService, which checks
 * it, sends it and reads the next incoming message. doNormalWaitMessage routes each incoming
 * message by its method attribute to login checks, report handling or send-ack handling.
 * mLastDeliverPutTime is non-zero from a send until checkDeliverAck clears it, and doNormal pops
 * nothing new while it is set.
 */
package priralio.sms.vendor;

import com.shcard.security.SHEncAriaEmail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import priralio.common.api.xroshot.XroshotPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.Log;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;

import org.jdom.Element;

import bririvio.config.YConf;
import bririvio.sql.FieldInfo;
import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

/**
 * The Class SMSXroshotSender.
 */
public class SMSXroshotSender extends Sender {

	/** The position of the 128-character key taken from the cert file. */
	int			mCertkeyPosition	= 0;

	/** The m_last alive time. */
	long		mLastAliveTime		= System.currentTimeMillis();

	/** The m_key for dup. */
	String		mKeyForDup			= "";

	/** The Xroshot packet handler. */
	XroshotPacket	mMas				= null;

	/** The m_cert url. */
	String		mCertUrl			= "";

	/*
	 * (non-Javadoc)
	 * 
	 * @see priralio.common.module.Sender#getLastUsedTime()
	 */
	@Override
	public long getLastUsedTime() {
		// Delegates to mMas, which stays null when the constructor found no cert file, so this and
		// the next two overrides need a successfully built sender.
		return mMas.getLastUsedTime();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see priralio.common.module.Sender#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return mMas.isConnected();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see priralio.common.module.Sender#close()
	 */
	@Override
	public void close() {
		mMas.close();
	}

	/**
	 * Instantiates a new SMS Xroshot sender.
	 * 
	 * @param session
	 *            the session
	 * @param module_type
	 *            the module type
	 */
	public SMSXroshotSender(SessionBean session, int module_type) {
		super(session, module_type);

		mClassId = "Xroshot";

		// The path is built from the home dir, module name and session id; if no such file exists
		// the sender asks to stop instead of preparing.
		String cert_file = ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/pem/" + mSession.getId() + ".cert";
		if (Filex.isFile(cert_file)) {
			String certkey = Filex.getText(cert_file);

			// nextInt(n) returns 0..n-1, so the window always fits: a 1000-character key gives a
			// start of 0..871 and an end of at most 999. The key must be longer than 128
			// characters, because nextInt needs a positive bound.
			mCertkeyPosition = new Random().nextInt(certkey.length() - 128);
			// The chosen start is kept in mCertkeyPosition because reqLogin in doAbnormalForPacket
			// receives the same position.
			mMas = new XroshotPacket(mSession.getId(), mSession.getNPwd(), mSession.getId(), certkey.substring(mCertkeyPosition, mCertkeyPosition + 128), Log.getLogx("sys"));

			Log.getLogx("sys").info(this.getClass().getSimpleName() + "=[{}] starts.", (Object) mSession.getId());
			setStatus(PREPARATION);
		} else {
			Log.getLogx("sys").error(this.getClass().getSimpleName() + "=[{}] stop.", (Object) mSession.getId());
			setStatus(REQUEST_STOP);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see priralio.common.module.Sender#preparation()
	 */
	@Override
	public void preparation() {
		// This URL is later passed to recommend() in doAbnormalForPacket to look up the server
		// address; without it the sender requests stop.
		mCertUrl = YConf.get("Xroshot.mas.url");
		if (mCertUrl == null || mCertUrl.length() < 1) {
			Log.getLogx("sys").error("[SV-3002]Xroshot.mas.url is invalid.");
			setStatus(REQUEST_STOP);
			return;
		}
		mLogModule.info("Xroshot.mas.url : [{}]", mCertUrl);

		// The timeout is handed to connect() in doAbnormalForPacket.
		mSocketTimeout = 100;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see priralio.common.module.Sender#doNormal()
	 */
	@Override
	public void doNormal() {
		mIsSending = false;
		int n_res = 0;

		// A new record is taken only when no earlier send is still waiting for its
		// res_send_message_all ack.
		if (mLastDeliverPutTime == 0) {
			mIsSending = true;
			// mLastAliveTime changes only after a successful ping, so one ping goes out once
			// 60,000 ms have passed since the last one, and no record is popped on that round.
			if (System.currentTimeMillis() - mLastAliveTime > 60 * 1000) {
				if (doPingPong() < 0) {
					setStatus(ABNORMAL);
				}
			} else {
				Map<String, String> db_data = (Map<String, String>) mSendQue.pop();

				if (db_data == null) {
					mIsSending = false;
					// When the queue is empty and the DB logic has been idle for over 20 seconds,
					// a failed connection check marks the sender abnormal.
					if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 1000 * 20 && mDBLogic.checkConnection() == false) {
						setStatus(ABNORMAL);
					}
				} else {
					doNormalService(db_data);
				}
			}
		}

		// One incoming message is read on every call, even while an ack is pending, so reports and
		// acks keep draining; a negative result has already set ABNORMAL.
		if ((n_res = doNormalWaitMessage()) < 0) {
			return;
		}
	}

	/**
	 * Do normal service.
	 * 
	 * @param db_data
	 *             the db_data
	 */
	@Override
	public void doNormalService(Map<String, String> db_data) {
		String[] data = null;
		int n_res = 0;
		// Every rejection below stores this converted "NUL" telco value, because no carrier info
		// exists for an unsent message.
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		String query_id = "select_data_to_send";
		// With configured parameters, each slot takes the field's default value if it has one,
		// else the column of that name, else stays null. The fallback order is key, send date,
		// phone, message, message type, id, callback, and the indexes used below assume this
		// layout.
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
			data = new String[] { db_data.get(SMSDBField.TR_NUM), db_data.get(SMSDBField.TR_SENDDATE), db_data.get(SMSDBField.TR_PHONE), db_data.get(SMSDBField.TR_MSG), db_data.get(SMSDBField.TR_MSGTYPE), db_data.get(SMSDBField.TR_ID), db_data.get(SMSDBField.TR_CALLBACK) };
		}

		// A phone field longer than 15 characters is treated as encrypted and decrypted; shorter
		// values are used as they are.
		if (data[2] != null && data[2].length() > 15) {
			data[2] = SHEncAriaEmail.decrypt(data[2]);
		}

		// Each rejection does two updates: the submission is marked FAIL, then a result row gets a
		// mapped code, the current time, the placeholder telco and the key.
		if (isSubmitTimeout(data[1])) {
			mLogModule.warn("old req time. K=[{}] RT=[{}]", data[0], data[1]);
			n_res = updateResultOnSubmitReq(new String[] { data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "11"), Timex.toFormat14(), telco, data[0] }, Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}
			return;
		}

		String receiver = Util.getNumbers(data[2]);
		// An empty digit string counts as no usable number.
		if (receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid phone number K=[{}] DA=[{}]", new Object[] { data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver) });
			n_res = updateResultOnSubmitReq(new String[] { data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "22"), Timex.toFormat14(), telco, data[0] }, Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}

			return;
		}

		if (data[3] == null || data[3].trim().length() == 0) {
			mLogModule.warn("message is null. K=[{}] M=[{}]", data[0], data[3]);
			n_res = updateResultOnSubmitReq(new String[] { data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "03"), Timex.toFormat14(), telco, data[0] }, Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}

			return;
		}

		// The duplicate key joins the raw phone field and the message, not the digits-only
		// receiver. It is registered only in checkDeliverAck after a success ack, so repeats are
		// caught only against sends already acked.
		mKeyForDup = data[2] + data[3];
		if (ResourceManager.getDupChecker(mModuleName).containsKey(mKeyForDup)) {
			mLogModule.warn("can't send. bsc same message(phone + msg) K=[{}] DUP=[{}]", data[0], mKeyForDup);
			n_res = updateResultOnSubmitReq(new String[] { data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);

			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "99"), Timex.toFormat14(), telco, data[0] }, Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		String rmsg = Util.rtrim(data[3]);

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("MessageType", "1");
		// A message type of "1" becomes subtype "2", and any other value becomes "1"; data[4] must
		// be non-null here.
		param.put("MessageSubType", data[4].equals("1") ? "2" : "1");
		param.put("CallbackNumber", data[6]);
		param.put("ReceiveNumber", receiver);
		param.put("CustomMessageID", data[0]);
		param.put("Subject", "");
		param.put("Content", rmsg);
		n_res = mMas.reqSend(param, null);
		if (n_res < 0) {
			mLogModule.error("[SV-2003]can't reqSend. err=[{}]", mMas.getErrMsg());
			setStatus(ABNORMAL);
			return;
		}

		String subid = (data[5] != null && data[5].length() > 0) ? "(" + data[5] + ")" : "";

		mLogModule.info("DLV U=[{}{}] K=[{}] D=[{}] T=[{}]", new Object[] { mSession.getId(), subid, data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver), String.valueOf(mDBLogic.getRunningTime()) });

		// Setting this blocks doNormal from popping the next record until checkDeliverAck resets
		// it to 0.
		mLastDeliverPutTime = System.currentTimeMillis();

		// This reads the next incoming message right after the send and passes it to the
		// dispatcher, which handles the ack when it sees res_send_message_all.
		n_res = doNormalWaitMessage();
		if (n_res < 0) {
			mLogModule.error("[SV-2002]can't receive reqSend. err=[{}]", mMas.getErrMsg());
			setStatus(ABNORMAL);
			return;
		}

		// Limit sending to the session's CPS
		if (mCpsCount <= 0) {
			// The first send of a window records its start time.
			mCpsStartTime = System.currentTimeMillis();
		}

		mCpsCount++;

		// Example with a CPS of 10: if the tenth send happens 400 ms into the window, the sender
		// sleeps 600 ms. A remainder of 30 ms or less is not slept, and the count always resets.
		if (mCpsCount >= mSession.getCps()) {
			int remain_time = 1000 - (int) (System.currentTimeMillis() - mCpsStartTime);
			if (remain_time > 30) {
				Util.sleep(remain_time);
			}

			mCpsCount = 0;
		}

		return;
	}

	/**
	 * Do normal report.
	 */
	void doNormalReport() {
		int n_res = -1;

		// This reads the element that nextMsg just parsed, so it is only valid right after
		// doNormalWaitMessage has seen a req_report.
		Element element = mMas.lastElement();

		String msgkey = element.getChildTextTrim("CustomMessageID");
		String code = element.getChildTextTrim("Result");
		String donedate = element.getChildTextTrim("Time");
		String telco = element.getChildTextTrim("TelcoInfo");

		if (donedate != null && donedate.length() != 0) {
			// A completion time that parses to under 1000 ms is treated as invalid and stored as
			// null.
			if (Timex.toMillis14(donedate) < 1000) {
				donedate = null;
			}
		}

		code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);
		telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType(telco);

		mLogModule.info("RPT U=[{}] K=[{}] R=[{}] RD=[{}] TC=[{}]", mSession.getId(), msgkey, code, donedate, telco);

		// The report is acknowledged with resReport even when the DB update fails, and only then
		// is the sender marked abnormal.
		n_res = updateResult(new String[] { code, donedate, telco, msgkey }, Sender.UPDATE_RESULT_TYPE.NORMAL);
		if (n_res < 0) {
			mMas.resReport(element.getChildTextTrim("JobID"));

			mLogModule.info("RAK U=[{}] K=[{}] R=[{}] T=[{}]", mSession.getId(), msgkey, element.getChildTextTrim("Result"), mDBLogic.getRunningTime());

			setStatus(ABNORMAL);
			return;
		}

		mMas.resReport(element.getChildTextTrim("JobID"));

		mLogModule.info("RAK U=[{}] K=[{}] R=[{}] T=[{}]", mSession.getId(), msgkey, element.getChildTextTrim("Result"), mDBLogic.getRunningTime());
	}

	/**
	 * Check deliver ack.
	 * 
	 * @return the update result, negative on error
	 */
	@Override
	public int checkDeliverAck() {
		int n_res = 0;

		String msgkey = mMas.lastElement().getChildText("CustomMessageID");
		String time = mMas.lastElement().getChildText("Time");
		String result = mMas.lastElement().getChildText("Result");
		int n_result = Util.atoi(result);

		// Clearing these lets doNormal pop the next record, whatever the result code is.
		mLastDeliverPutTime = 0;
		mIsSending = false;

		switch (n_result) {
			case 0:
			case 248: {
				// mKeyForDup still holds the key of the last message sent; this works because only
				// one send is outstanding at a time.
				ResourceManager.getDupChecker(mModuleName).reg(mKeyForDup);
				n_res = updateResultOnSubmitReq(new String[] { msgkey, mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.SUCCESS);
				// A zero update count is only logged, while a negative one marks the sender
				// abnormal.
				if (n_res == 0) {
					mLogModule.warn("can't update status after sending. U=[{}] K=[{}]", mSession.getId(), msgkey);
				}

				if (n_res < 0) {
					setStatus(ABNORMAL);
				}
			}
			break;
			case 250: {
				// Code 250 marks the submission for retry by key alone and then blocks this thread
				// for 5 seconds before the next record.
				n_res = updateResultOnSubmitReq(new String[] { msgkey }, Sender.UPDATE_SUBMIT_TYPE.RETRY);

				mLogModule.warn("insufficeint count U=[{}] K=[{}] T=[{}] R=[{}]", mSession.getId(), msgkey, time, result);

				if (n_res < 0) {
					setStatus(ABNORMAL);
				}

				Util.sleep(5000);
			}
			break;
			default: {
				// Any other code is a failure, and the server's Result text is passed through the
				// code mapper to get the stored code.
				n_res = updateResultOnSubmitReq(new String[] { msgkey, mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);

				n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, result), Timex.toFormat14(), ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), msgkey }, Sender.UPDATE_RESULT_TYPE.NORMAL);

				if (n_res < 0) {
					setStatus(ABNORMAL);
				}
			}
			break;
		}

		mLogModule.info("DAK U=[{}] K=[{}] R=[{}] T=[{}] DBT=[{}]", new Object[] { mSession.getId(), msgkey, String.valueOf(n_result), time, String.valueOf(mDBLogic.getRunningTime()) });
		// Returns the last update result, and the dispatcher only logs a negative value.
		return n_res;
	}

	/**
	 * Do normal wait message.
	 * 
	 * @return 1 if a message was handled, 0 if none arrived, -1 on error
	 */
	private int doNormalWaitMessage() {
		// nextMsg returns a negative value on a connection error and 0 when no message has
		// arrived.
		int n_res = mMas.nextMsg();
		if (n_res < 0) {
			Log.getLogx("sys").info("CLOSE D=[{}] TYPE=[{}] ERR=[{}]", new Object[] { mSession, n_res, mMas.getErrMsg() });
			setStatus(ABNORMAL);
			return -1;
		} else if (n_res == 0) {
			return 0;
		}

		// Messages are dispatched by their method attribute; unknown methods are ignored but still
		// return 1.
		if ("res_regist".equals(mMas.lastElement().getAttributeValue("method"))) {
			String result = mMas.lastElement().getChildText("Result");
			String sid = mMas.lastElement().getChildText("SessionID");
			String period = mMas.lastElement().getChildText("SendLimitPerSecond");

			Log.getLogx("sys").info("login information to Xroshot R=[{}] SID=[{}] T=[{}].", new Object[] { result, sid, period });

			// Login is accepted only with Result "0" and non-empty SessionID and
			// SendLimitPerSecond. Otherwise -1 is returned without changing status, and
			// doAbnormalForPacket treats that as a login failure.
			if (!result.equals("0") || sid == null || sid.length() == 0 || period == null || period.length() == 0) {
				return -1;
			}

			Log.getLogx("sys").info(getName() + "=[{}] is connected to Xroshot Service Server", mSession);
		} else if ("req_report".equals(mMas.lastElement().getAttributeValue("method"))) {
			doNormalReport();
		} else if ("res_send_message_all".equals(mMas.lastElement().getAttributeValue("method"))) {
			if (checkDeliverAck() < 0) {
				Log.getLogx("sys").warn("checkDeliverAck return error");
			}
		} else if ("res_ping".equals(mMas.lastElement().getAttributeValue("method"))) {
			mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
		}

		return 1;
	}

	/**
	 * Do ping pong.
	 * 
	 * @return the ping result, -1 on failure
	 */
	@Override
	public int doPingPong() {
		// Only the request is sent here; the reply is handled later as res_ping in
		// doNormalWaitMessage.
		int n_res = mMas.reqPing();
		if (n_res < 0) {
			mLogModule.info("CLOSE D=[{}] TYPE=[{}] ERR=[{}]", new Object[] { mSession, n_res, mMas.getErrMsg() });
			return -1;
		}

		mLogModule.info("PING T=[SEND] U=[{}]", mSession.getId());
		mLastAliveTime = System.currentTimeMillis();

		return n_res;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see priralio.common.module.Sender#doAbnormalForPacket()
	 */
	@Override
	public int doAbnormalForPacket() {
		try {
			// The pending-ack flag is cleared so that, after the reconnect, doNormal does not wait
			// for an ack tied to the old connection.
			mLastDeliverPutTime = 0;

			HashMap<String, String> params = mMas.recommend(mCertUrl);
			if (params == null) {
				Log.getLogx("sys").error("[SV-2001]can't connect to Xroshot Service Server E=[{}].", mMas.getErrMsg());
			} else {
				// A recommended address is used only when the session has no IP configured. If
				// recommend fails, connect still tries whatever address the session holds.
				if (mSession.getIp() == null || mSession.getIp().length() == 0) {
					mSession.setIp(params.get("Address"));
					mSession.setPort(Integer.parseInt(params.get("Port")));
				}
			}

			// Connect, auth request, auth response, login request and login response run in order.
			// Each failure sets a distinct reconnection status and returns -1.
			int n_res = mMas.connect(mSession.getIp(), Util.atoi(mSession.getPort()), mSocketTimeout);
			if (n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't connect to Xroshot Service Server with=[{}] E=[{}].", mSession, mMas.getErrMsg());
				return -1;
			}

			if ((n_res = mMas.reqAuth()) < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't auth to Xroshot Service Server with=[{}] E=[{}].", mSession, mMas.getErrMsg());
				return -1;
			}

			if ((n_res = mMas.nextMsg()) < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
				Log.getLogx("sys").error("[SV-2002]can't auth to Xroshot Service Server with=[{}] E=[{}].", mSession, mMas.getErrMsg());
				return -1;
			}

			// The auth response must have Result "0", and its Time text is passed to reqLogin
			// together with the cert key position.
			String result = mMas.lastElement().getChildText("Result");
			if (!result.equals("0")) {
				Log.getLogx("sys").error("[SV-2002]can't auth to Xroshot Service Server with=[{}] R=[{}] E=[{}].", mSession, result, mMas.getErrMsg());
				return -1;
			}
			Log.getLogx("sys").info("[{}] auth R=[{}].", getName(), mMas.lastElement().getChildText("Result"));

			// login
			if ((n_res = mMas.reqLogin(mMas.lastElement().getChildText("Time"), mCertkeyPosition)) < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't login to Xroshot Service Server with=[{}] E=[{}].", mSession, mMas.getErrMsg());
				return -1;
			}

			// This expects res_regist; if no message has arrived yet, nextMsg's 0 passes through
			// and counts as success.
			if ((n_res = doNormalWaitMessage()) < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't login to Xroshot Service Server with=[{}] E=[{}].", mSession, mMas.getErrMsg());
				return -1;
			}
		} catch (Exception e) {
			// Any unexpected exception pauses 10 seconds before returning -1, which slows repeated
			// reconnect attempts.
			Log.getLogx("sys").error("[SV-2100]unknown error occured with [{}] => (Exception E=[{}] MAS-E=[{}]).", mSession, e.getMessage(), mMas.getErrMsg());
			Util.sleep(10000);
			return -1;
		}

		// 1 tells the caller that the connect and login sequence completed.
		return 1;
	}
}
