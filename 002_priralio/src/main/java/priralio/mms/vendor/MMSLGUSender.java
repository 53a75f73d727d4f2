/*
 * Takes MMS rows read from the database, validates them, submits each one to a remote MMS server
 * through an LGUMMSPacket connection, and writes each outcome back to the database.
 * doAbnormalForPacket opens the socket and binds. When MMS_SECURE_AUTH is positive it adds a
 * service request and installs a session key decrypted with a per-session PEM private key.
 * doNormalService checks one row, builds its receiver and attachment lists, submits it, and parks
 * the row in mHtDeliver under its message key. checkDeliverAck reads the server reply, matches it
 * by MsgSeq and records success, retry or failure. In synchronous mode doNormalService calls
 * checkDeliverAck itself; in asynchronous mode a deliver-ack thread, started after binding, does
 * so.
 */
package priralio.mms.vendor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import priralio.common.api.lgu.ContentTypeMaker;
import priralio.common.api.lgu.ImageDownloader;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.log.Log;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;
import priralio.common.util.SessionEncrypt;
import priralio.mms.api.LGUMMSField;
import priralio.mms.api.LGUMMSPacket;
import priralio.mms.api.element.Attach;
import priralio.mms.api.element.MMSRcv;

import bririvio.sql.FieldInfo;
import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

public class MMSLGUSender extends Sender {

	final int CIPHER_TYPE = 1;

	/**
	 * After preparation this is either empty or ends with a separator, and it is prefixed to every
	 * non-URL FILE_PATHn value.
	 */
	String mContentRootDir = null;

	/**
	 * Template from MMS_URL_TAG; its ${URL} placeholder is replaced per message by
	 * checkUrlTypeAndMakeMessageAndTextType.
	 */
	String mUrlMessage = null;

	/**
	 * Counts submissions per message key. An entry is added when a submit fails, and deleted when
	 * an ack arrives or when the retry limit rejects the row.
	 */
	RetryMgr mRetryMgr = null;

	ImageDownloader mImageDownloader = null;
	
	ContentTypeMaker mContentTypeMaker = null;

	/**
	 * Kept at 1 or more by preparation, so a zero or negative config value still allows sends.
	 */
	int mRetryMaxCount = 1;

	/**
	 * The single connection that every submit, ping, ack read and bind on this sender goes
	 * through.
	 */
	LGUMMSPacket mNet = null;

	SessionEncrypt mSessionEncrypt = new SessionEncrypt();

	/**
	 * Overwritten during a secure bind with the key decrypted from the bind response.
	 */
	byte[] mSessionKey = new byte[32];

	public MMSLGUSender(SessionBean session, int module_type) {
		super(session, module_type);
		mClassId = "LGU";
		// net
		mNet = new LGUMMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		// image downloader 생성
		mImageDownloader = new ImageDownloader();
		mRetryMgr = ResourceManager.getRetryMgr(mModuleName);
		// Only objects are built here; configuration checks are left to preparation().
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

		mUrlMessage = ConfigInfo.MMS_URL_TAG;
		// Without a URL template, type-1 messages could not be built, so the sender requests a
		// stop instead of running.
		if (mUrlMessage == null || mUrlMessage.length() < 1) {
			Log.getLogx("sys").error("[MV-3002]mms.url.tag is invalid.");
			this.setStatus(REQUEST_STOP);
			return;
		}

		this.mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		// An empty path is allowed; relative file names are then used exactly as stored in the
		// row.
		if (this.mContentRootDir.length() > 0) {
			if (!Filex.isDirectory(this.mContentRootDir)) {
				Log.getLogx("sys").error("[MV-3002]mms.file.path=[{}] is invalid directory.", this.mContentRootDir);
				this.setStatus(REQUEST_STOP);
				return;
			}
		}

		// For example "/data/mms" becomes "/data/mms/", so a stored "a.jpg" resolves to
		// "/data/mms/a.jpg".
		if (!(this.mContentRootDir.endsWith("/") || this.mContentRootDir.endsWith("\\")) && this.mContentRootDir.length() > 0) {
			this.mContentRootDir += File.separator;
		}
		
		mContentTypeMaker = new ContentTypeMaker();
		// A missing or unreadable map is only a warning; preparation still finishes.
		if (!mContentTypeMaker.reload(ConfigInfo.HOME_DIR + "/conf/content.map"))
		{
			Log.getLogx("sys").warn("can't read content.map. err=[{}]", mContentTypeMaker.getErrMsg());
		}
		
		mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
		if (mRetryMaxCount < 1)
			mRetryMaxCount = 1;

		return;
	}

	String checkUrlTypeAndMakeMessageAndTextType(String text_type_in_db, String msg) {
		if (!"1".equals(text_type_in_db))
			return msg;

		int pos = msg.indexOf(" ");
		if (pos < 0)
			return msg;

		String url = msg.substring(0, pos);
		String message = msg.substring(pos + 1);

		// A body that already contains <br> in any case is treated as HTML and left unescaped.
		if (message.toLowerCase().indexOf("<br>") < 0) {
			// & is escaped first so the entities produced by the later replacements are not
			// escaped a second time.
			message = message.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			message = message.replaceAll("\"", "&quot;");
			message = message.replaceAll("  ", "&nbsp;&nbsp;");
			// CRLF is folded to LF first, so one line break yields one <BR> and not two.
			message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
		}

		msg = message + "<BR>" + mUrlMessage.replaceAll("\\$\\{URL\\}", url);

		return msg;
	}
	
	@Override
	public void doNormalService(Map<String, String> db_data) {
		int n_res = 0;

		// The telco value written into every result row by this method.
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		// 어플리케이션에서 지정한 필드 순서대로 데이터를 읽음
		String[] data = null;
		String query_id = "select_data_to_send";
		// With a configured field list, each slot takes the field's default value or else the row
		// column. Either way the rest of the method reads slots 0 to 6 as key, phone, request
		// date, message, type, sub id and callback, so a configured list must keep that order.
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
			data = new String[] { 
					db_data.get(MMSDBField.MSGKEY), 
					db_data.get(MMSDBField.PHONE), 
					db_data.get(MMSDBField.REQDATE), 
					db_data.get(MMSDBField.MSG), 
					db_data.get(MMSDBField.TYPE), 
					db_data.get(MMSDBField.ID), 
					db_data.get(MMSDBField.CALLBACK) };
		}

		// textfile에 메시지 설정
		if ("y".equals(ConfigInfo.MMS_USE_TEXTFILE)) {
			// The file text replaces the message only when the path names an existing file;
			// otherwise the MSG column stays.
			String file = db_data.get(MMSDBField.MSG_FILE);
			if (file != null && Filex.isFile(file)) {
				data[3] = Filex.getText(file);
			}
		}

		// Every rejection below follows the same two steps. First the submit is marked FAIL with
		// file count, key and session id. Then a result row is written with the code mapped for
		// this class, the current 14-digit time, the telco and the key.
		if (this.isSubmitTimeout(data[2])) {
			mLogModule.warn("old req time. K=[{}] RT=[{}]", data[0], data[2]);
			n_res = updateResultOnSubmitReq(new String[] { "0", data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(this.mClassId, "9011"), Timex.toFormat14(), telco, data[0], "" },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			// Only the result-row update's return decides whether the sender turns ABNORMAL.
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}
			return;
		}

		// Null becomes empty so the length and byte checks below cannot throw.
		if (data[3] == null) {
			data[3] = "";
		}
		// Uses the converted DB type and the character length of the message before URL
		// conversion; null means the combination is unsupported.
		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]), data[3].length());
		if (text_type == null) {
			mLogModule.warn("invalid msg type. K=[{}] DA=[{}] T=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
					data[4]);
			n_res = updateResultOnSubmitReq(new String[] { "0", data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(this.mClassId, "9008"), Timex.toFormat14(), telco, data[0], "" },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}
			return;
		}

		// url 타입 메시지 변환
		data[3] = this.checkUrlTypeAndMakeMessageAndTextType(data[4], data[3]);
		
		// PHONE 검사
		String receiver = Util.getNumbers(db_data.get(MMSDBField.PHONE));
		// The receiver is the PHONE column stripped to digits, so a value with no digits at all is
		// rejected here.
		if (receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid  phone number K=[{}] DA=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String[] { "0", data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(this.mClassId, "9002"), Timex.toFormat14(), telco, data[0], "" },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				this.setStatus(ABNORMAL);
			}
			return;
		}

		// A submit carries exactly one receiver, paired with the row's callback number.
		ArrayList<MMSRcv> rcv_list = new ArrayList<MMSRcv>();
		rcv_list.add(new MMSRcv(receiver, db_data.get(MMSDBField.CALLBACK)));
		
		// 파일첨부 검사 -
		// 1. 첨부파일 확인. 리스트를 등록한다.
		// 2. 초과메시지가 있으면 리스트에 등록한다.
		// ======= [ STEP 1.파일첨부 검사] ===============================

		ArrayList<Attach> attach_list = makeAttachList(db_data, data[3], text_type);

		// Null means FILE_CNT was negative, a file field or file was missing, or a URL download
		// failed.
		if (attach_list == null) {
			mLogModule.warn("invalid attach list K=[{}] DA=[{}] err=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
					mContentTypeMaker.getErrMsg());
			n_res = updateResultOnSubmitReq(new String[] { "0", data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(this.mClassId, "9007"), Timex.toFormat14(), telco, data[0], "" },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				this.setStatus(ABNORMAL);
			}
			return;
		}

		// Counts real files. For example two files plus a 2500-byte message give a list of 3,
		// which becomes 2 below.
		int file_cnt_real = attach_list.size();

		// The byte length uses the platform default charset. Above 2000 bytes makeAttachList has
		// already appended the text as the last attachment, so the type becomes "e" and the body
		// is sent empty.
		if (data[3].getBytes().length > 2000) {
			// 가변길이메시지 2000바이트 초과 여부
			// 변환 메시지가 있다면, attach_list의 개수를 1 줄임.
			text_type = "e";

			file_cnt_real--;
		}

		// MMS_FILE NULL 체크
		if (file_cnt_real == 0 && (data[3] == null || data[3].trim().length() == 0)) {
			mLogModule.warn("message is null K=[{}] DA=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String[] { "0", data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(this.mClassId, "3002"), Timex.toFormat14(), telco, data[0], "" },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				this.setStatus(ABNORMAL);
			}
			return;
		}

		// 제목 & 메시지 null 처리..
		String rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
		// Subject and body are right-trimmed; the body is empty for type "e" because the text
		// travels as an attachment.
		String rmsg = Util.rtrim((text_type.equals("e")) ? "" : data[3]);

		// 컨턴츠 확장자 확인
		int content_len = rmsg.length();
		// Derived from the message character length and the attachment list; null means an
		// extension could not be mapped.
		String content_type = mContentTypeMaker.contentType(data[3].length(), attach_list);
		if (content_type == null) {
			mLogModule.warn("invalid content extension K=[{}] DA=[{}] err=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]),
					mContentTypeMaker.getErrMsg());
			n_res = updateResultOnSubmitReq(new String[] { String.valueOf(file_cnt_real), data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(this.mClassId, "9007"), Timex.toFormat14(), telco, data[0], "" },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				this.setStatus(ABNORMAL);
			}
			return;
		}

		// 중복 데이터 검사
		String key_for_dup = data[1] + data[3];
		// The key is phone plus converted message. It is registered only when checkDeliverAck sees
		// a success code, so repeats of an already delivered pair are refused. This branch and the
		// spam branch do not check n_res.
		if (ResourceManager.getDupChecker(mModuleName).containsKey(key_for_dup)) {
			mLogModule.warn("can't send. bsc same message(phone + msg) K=[{}] DA=[{}]", data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			n_res = updateResultOnSubmitReq(new String[] { String.valueOf(file_cnt_real), data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(this.mClassId, "9009"), Timex.toFormat14(), telco, data[0], "" },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// 스팸 체크
		if (ConfigInfo.IS_AGENT_USE_SPAM && gSpamList.containsKey(receiver)) {
			mLogModule.warn("can't send. spam phone number. K=[{}] D=[{}]", data[0],
					RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			n_res = updateResultOnSubmitReq(new String[] { String.valueOf(file_cnt_real), data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(this.mClassId, "5003"), Timex.toFormat14(), telco, data[0], "" },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// 재전송 횟수 확인
		if (mRetryMgr.getSendCount(data[0]) > mRetryMaxCount) {
			mLogModule.warn("exceed retry count. K=[{}] DA=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			n_res = updateResultOnSubmitReq(new String[] { String.valueOf(file_cnt_real), data[0], mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(
					new String[] { ResourceManager.getCodeMapper(mModuleName).convert(this.mClassId, "9010"), Timex.toFormat14(), telco, data[0], "" },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				this.setStatus(ABNORMAL);
			} else {
				mRetryMgr.delete(data[0]);
			}
			return;
		}

		// 모듈 전송
		mLastDeliverPutTime = System.currentTimeMillis();
		// Stored before the submit so that the ack, possibly read by the deliver-ack thread, can
		// find the row by key.
		mHtDeliver.put(data[0], db_data);
		long current_time = System.currentTimeMillis();
		// The secure-auth variant passes the extra "C" argument; otherwise the arguments match.
		if (ConfigInfo.MMS_SECURE_AUTH > 0) {
			n_res = mNet.SubmitReq(data[0], "1", text_type, content_type, data[5], rsubject, rmsg, data[6], "C", rcv_list, attach_list);
		} else {
			n_res = mNet.SubmitReq(data[0], "1", text_type, content_type, data[5], rsubject, rmsg, data[6], rcv_list, attach_list);

		}
		// A failed send undoes the pending entry, counts one retry for the key, and marks the
		// sender ABNORMAL so the connection is rebuilt.
		if (n_res < 0) {
			mHtDeliver.remove(data[0]);
			Log.getLogx("sys").error("[MV-2002]can't SubmitReq. err=[{}] T=[{}]", mNet.getErrMsg(), (System.currentTimeMillis() - current_time));
			
			mRetryMgr.add(data[0]); // retry 저장
			
			this.setStatus(ABNORMAL);
			return;
		}
		
		// The sub id is shown in parentheses after the session id in the log, or omitted when
		// empty.
		String subid = data[5];
		if (subid != null && !subid.equals("")) {
			subid = "(" + data[5] + ")";
		} else {
			subid = "";
		}
		mLogModule.info("DLV U=[{}{}] K=[{}] DA=[{}] T=[{}]", mSession.getId(), subid, data[0], RegularExpression.convertPNFromNumToStar(
				ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), (mNet.getLastUsedTime() - current_time));

		// In asynchronous mode the ack is left to the deliver-ack thread instead.
		if (!mIsAsync && this.checkDeliverAck() < 0) {
			Log.getLogx("sys").warn("checkDeliverAck return error");
		}
	}

	@Override
	public int checkDeliverAck() {
		int n_code = 0;
		long current_time = System.currentTimeMillis();
		// waitMessage returns the type of the packet read, or "ERROR_TIMEOUT".
		String s_res = mNet.waitMessage();
		
		// "j" is a pong; 100 tells the caller that no submit result was handled.
		if ("j".equals(s_res)) {
			mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
			return 100;
		}

		// On timeout every pending row is dropped without a result update, and any later ack for
		// them hits the -2 path below.
		if ("ERROR_TIMEOUT".equals(s_res)) {
			mLogModule.error("[MV-2004]Socket Timeout. Remove DLV Data  C=[{}]", ( mHtDeliver.size() + "" ));
			mHtDeliver.clear();
			return 0;
		}

		// Only "d" and "D" carry submit results; anything else is a protocol error and returns -1.
		if (!"d".equals(s_res) && !"D".equals(s_res)) {
			Log.getLogx("sys").error("[MV-2002]can't receive SubmitRes. U=[{}] s_res=[{}] err=[{}] T=[{}]", mSession.getId(), s_res, mNet.getErrMsg(),
					String.valueOf(System.currentTimeMillis() - current_time));
			this.setStatus(ABNORMAL);
			return -1;
		}

		if (ConfigInfo.MMS_SECURE_AUTH > 0) {
			// A decrypt failure is only logged; the fields are still read afterwards.
			int n_res = mNet.decryptContent();
			if (n_res < 0) {
				Log.getLogx("sys").error("[MV-2002]can't decrypt DAK content. err=[{}]", mNet.getErrMsg());
			}
		}
		
		// The server result code and the echoed message key identify which pending row this ack
		// settles.
		n_code = Util.atoi(mNet.getString(LGUMMSField.Code));
		String code = n_code + "";
		String msgkey = mNet.getString(LGUMMSField.MsgSeq);

		Map<String, String> db_data = mHtDeliver.get(msgkey);
		// An unknown key returns -2 without touching the database.
		if (db_data == null) {
			Log.getLogx("sys").warn("DeliverAck data don't search MSGKEY=[{}]", msgkey);
			return -2;
		}
		// The row leaves both the pending map and the retry counts before the result is recorded.
		mHtDeliver.remove(msgkey);
		mRetryMgr.delete(msgkey);

		String subid = db_data.get(MMSDBField.ID);
		if (subid != null && !subid.equals("")) {
			subid = "(" + db_data.get(MMSDBField.ID) + ")";
		} else {
			subid = "";
		}

		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		int n_res = -1;
		// Only the row was kept, so the message, converted text and attachments are rebuilt the
		// same way doNormalService built them. This is needed to recompute the duplicate key and
		// the real file count.
		String msg = db_data.get(MMSDBField.MSG);
		if ("y".equals(ConfigInfo.MMS_USE_TEXTFILE)) {
			String file = db_data.get(MMSDBField.MSG_FILE);
			if (file != null && Filex.isFile(file)) {
				msg = Filex.getText(file);
			}
		}
		if (msg == null)
			msg = "";
		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(db_data.get(MMSDBField.TYPE)), msg.length());
		
		msg = this.checkUrlTypeAndMakeMessageAndTextType(db_data.get(MMSDBField.TYPE), msg);
		// The duplicate key is the one doNormalService checked: the phone and the message after
		// the text-file substitution and the URL conversion.
		String key_for_dup = db_data.get(MMSDBField.PHONE) + msg;
		
		ArrayList<Attach> attach_list = makeAttachList(db_data, msg, text_type);

		// If the attachment list cannot be rebuilt, the FILE_CNT column is used as is. Otherwise
		// the text attachment added for messages over 2000 bytes is not counted.
		int file_cnt_real = (attach_list == null) ? Util.atoi(db_data.get(MMSDBField.FILE_CNT)) : attach_list.size(); // 파일수
		if (attach_list != null && msg.getBytes().length > 2000)
			file_cnt_real--;

		switch (n_code) {
		// Codes 1000 and 5201 mean success. The phone-message pair is registered for duplicate
		// checks and the submit is marked SUCCESS. A return of 0 means no row was updated and is
		// only logged.
		case 1000:
		case 5201: // 메시지 정상처리
			ResourceManager.getDupChecker(mModuleName).reg(key_for_dup);
			n_res = updateResultOnSubmitReq(new String[] { String.valueOf(file_cnt_real), msgkey, mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.SUCCESS);
			if (n_res == 0) {
				mLogModule.warn("can't update status after sending. U[{}] K=[{}] DA=[{}]", mSession.getId(), msgkey, RegularExpression
						.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE)));
			}
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}
			break;

		// Code 4104 marks the row for RETRY by key only, writes no result row, and then blocks
		// this thread for 5 seconds before the next ack is read.
		case 4104: // 개별건 전송 실패, 재전송 대기.
			n_res = updateResultOnSubmitReq(new String[] { msgkey }, Sender.UPDATE_SUBMIT_TYPE.RETRY);
			mLogModule.warn("insufficeint count U=[{}{}] K=[{}] DA=[{}] R=[{}]", mSession.getId(), subid, msgkey, RegularExpression
					.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE)), code);
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}
			Util.sleep(5000);
			break;

		// Any other server code fails the submit, and the code is mapped for this class into the
		// result row.
		default:
			n_res = updateResultOnSubmitReq(new String[] { String.valueOf(file_cnt_real), msgkey, mSession.getId() }, Sender.UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] { ResourceManager.getCodeMapper(mModuleName).convert(this.mClassId, code), Timex.toFormat14(), telco, msgkey, "" },
					Sender.UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0) {
				setStatus(ABNORMAL);
			}
			break;
		}

		mLogModule.info("DAK U=[{}{}] K=[{}] DA=[{}] R=[{}] NT=[{}] DBT=[{}]", mSession.getId(), subid, msgkey, RegularExpression.convertPNFromNumToStar(
				ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE)), code, String.valueOf(mNet.getLastUsedTime() - current_time),
				String.valueOf(mDBLogic.getRunningTime()));

		// Returns the server result code, so callers see 1000, 5201, 4104 or any failure code.
		return n_code;
	}

	ArrayList<Attach> makeAttachList(Map<String, String> params, String msg, String text_type) {
		// FILE_CNT is parsed with Util.atoi. Zero means no files; a negative count returns null
		// before any file is checked.
		int file_cnt = Util.atoi(params.get(MMSDBField.FILE_CNT));

		// 0보다 작은 경우 초기값값이 정확하지 않음
		if (file_cnt < 0) {
			Log.getLogx("sys").warn("FILE_CNT=[{}] is invalid", params.get(MMSDBField.FILE_CNT));
			return null;
		}

		String filename = null;
		String fieldname = null;
		Attach attch = null;
		ArrayList<Attach> list = new ArrayList<Attach>();

		/* 파일존재 확인 */
		String FIELD_FILE_PREFIX = "FILE_PATH";
		// FILE_PATH1 through FILE_PATHn are read for n = FILE_CNT; a missing field fails like a
		// missing file.
		for (int i = 0; i < file_cnt; i++) {
			fieldname = FIELD_FILE_PREFIX + (i + 1);
			filename = params.get(fieldname);
			if (filename == null) {
				Log.getLogx("sys").warn("invalid file. field=[{}] filename=[{}]", fieldname, filename);
				return null;
			}

			// http 경로이면 이미지를 내려받음
			if (filename.toUpperCase().indexOf("HTTP://") > -1 || filename.toUpperCase().indexOf("HTTPS://") > -1) {
				try {
					URL url = new URL(filename);
					filename = mImageDownloader.downloadFromUrl(url, params.get(MMSDBField.MSGKEY), i + "");
					if (filename == null || Filex.getSize(filename) < 0) {
						mLogModule.error("[MV-3003]can't save URL Image[{}] err=[{}]", filename, mImageDownloader.getErrMsg());
						return null;
					}
					mLogModule.info("URL Image Downloaded. IMG[{}] FN[{}]", url, filename);
				} catch (Exception e) {
					mLogModule.error("[MV-3003]can't init URL[{}] err=[{}]", filename, e.getMessage() + mImageDownloader.getErrMsg());
					return null;
				}
			} else {
				// Non-URL values are relative to the content root from preparation and must name
				// an existing file.
				filename = mContentRootDir + filename;
				if (!Filex.isFile(filename)) {
					Log.getLogx("sys").warn("invalid file. field=[{}] filename=[{}]", fieldname, filename);
					return null;
				}
			}
			
			attch = new Attach();
			attch.setAttachFileName(filename);
			// Names longer than 20 bytes are replaced but keep their extension. For example, index
			// 0 with "long_product_photo.jpg" becomes "media_0.jpg".
			if (attch.getAttachName().getBytes().length > 20) {
				String chagne_filename = "media_" + i
						+ "."+ Filex.getExtension(attch.getAttachName());
				mLogModule.info("K=[{}] FN=[{}] CFN=[{}]", params.get(MMSDBField.MSGKEY), attch.getAttachName(), chagne_filename);
				attch.setAttachName(chagne_filename);
			}
				
			if (attch != null)
				list.add(attch);
		}

		// A text longer than 2000 bytes is always appended last, as a byte stream. It is typed "H"
		// when the text type is "c" and "T" otherwise, which is why callers subtract one from the
		// count.
		if (msg.getBytes().length > 2000) {
			// 가변길이메시지 2000바이트 초과.
			attch = new Attach();
			attch.setAttachStream(msg.getBytes());
			if (text_type.equals("c")) {
				attch.setAttachType("H");
			} else {
				attch.setAttachType("T");
			}
			if (attch != null)
				list.add(attch);
		}

		return list;
	}

	@Override
	public int doPingPong() {
		// In asynchronous mode the pong is read by checkDeliverAck, which returns 100 for it, and
		// this method returns 0 just after sending.
		boolean b_res = mNet.Ping("0");
		if (!b_res) {
			Log.getLogx("sys").error("[MV-2002]can't ping. err=[{}]", mNet.getErrMsg());
			return -1;
		}
		mLogModule.info("PING T=[SEND] U=[{}]", mSession.getId());
		if (!mIsAsync) {
			String s_res = mNet.waitMessage();
			if ("j".equals(s_res)) {
				mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
				return 0;
			}
			Log.getLogx("sys").error("[MV-2002]can't recv pong. s_res=[{}] err=[{}]", s_res, mNet.getErrMsg());
			return -1;
		}
		return 0;
	}

	@Override
	public int doAbnormalForPacket() {
		// Only the reference to the old ack thread is dropped here.
		if (mDeliverAckThread != null) {
			mDeliverAckThread = null;
		}
		// Rows still awaiting an ack on the old connection are dropped without a result update.
		mHtDeliver.clear();

		// Every failure below records a reconnection status string. Send failures return -1, a
		// wrong reply type returns -2, and a nonzero auth code returns -30.
		if (!mNet.makeSocket()) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			Log.getLogx("sys").error("[MV-2001]can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}

		if (ConfigInfo.MMS_SECURE_AUTH > 0) {
			// Secure handshake: service request, "J" reply, then a bind whose password is hashed
			// with the auth level, the code from the "J" reply, and the session password. The
			// server answers with "B".
			if (!mNet.ServiceReq()) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
				return -1;
			}
			String s_res = mNet.waitMessage(); // J
			if (!"J".equals(s_res)) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, "no service ack. res=[" + s_res + "] err=["
						+ mNet.getErrMsg() + "]");
				return -2;
			}
			String hashPwd = mSessionEncrypt.getPwd(ConfigInfo.MMS_SECURE_AUTH, mNet.getInt(LGUMMSField.Code), mSession.getNPwd());
			if (!mNet.BindReq("S", mSession.getId(), hashPwd, String.valueOf(ConfigInfo.MMS_SECURE_AUTH), String.valueOf(ConfigInfo.AGENT_SECURE_CIPHER), ConfigInfo.APP_INFO)) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
				return -1;
			}
			s_res = mNet.waitMessage(); // B
			if (!"B".equals(s_res)) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, "no bind response. res=[" + s_res + "] err=["
						+ mNet.getErrMsg() + "]");
				return -2;
			}
			String code = mNet.getString(LGUMMSField.Code);
			if (!"0".equals(code)) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't auth to LGU+ MMS Server with=[{}]. code=[{}] desc=[{}]", mSession, code,
						ResourceManager.getResultDescriptor(mModuleName).getDescription(s_res, mNet.getString(LGUMMSField.Code)));
				return -30;
			}

			// get private key
			String privateKeyFile = ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/pem/" + mSession.getId() + ".pem";

			// The encrypted session key is the 128 bytes at offset 12 of the raw bind response. It
			// is decrypted with HOME_DIR/conf/<module>/pem/<session id>.pem.
			byte[] stream = mNet.getReadStream();
			byte[] encryptedKey = new byte[128];
			System.arraycopy(stream, 12, encryptedKey, 0, 128);
			mSessionKey = mSessionEncrypt.getSessionKey(privateKeyFile, encryptedKey);
			if (mSessionKey == null) {
				Log.getLogx("sys").error("[MV-2001]fail to get session key. E[{}]", this.getErrMsg());
				return -1;
			}

			// Installing the key on the connection lets later packets be decrypted, as
			// decryptContent does in checkDeliverAck.
			int n_res = mNet.setSessionKey(mSessionKey);
			if (n_res < 0) {
				Log.getLogx("sys").error("[MV-2001]fail to set session key E[{}]" + mNet.getErrMsg());
				return n_res;
			}

			Log.getLogx("sys").info(this.getName() + "=[{}] is Cipher Mode On.", mSession);
		} else {		
			// Plain bind with the unhashed password and auth level "0". This path expects a
			// lowercase "b" reply and a numeric code of 0.
			if (!mNet.BindReq("S", mSession.getId(), mSession.getNPwd(), "0", ConfigInfo.APP_INFO)) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
				return -1;
			}
			String s_res = mNet.waitMessage();
			if (!"b".equals(s_res)) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, "no bind response. res=[" + s_res + "] err=["
						+ mNet.getErrMsg() + "]");
				return -2;
			}
			int code = Util.atoi(mNet.getString(LGUMMSField.Code));
			if (code != 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't auth to LGU+ MMS Server with=[{}]. code=[{}] desc=[{}]", mSession, mNet.getString(LGUMMSField.Code),
						ResourceManager.getResultDescriptor(mModuleName).getDescription(s_res, mNet.getString(LGUMMSField.Code)));
				return -30;
			}
		}
		// The configured socket timeout is applied only after a successful bind.
		mNet.setSoTimeOut(mSocketTimeout);
		if (mIsAsync) {
			this.startDeliverAckThread();
		}
		Log.getLogx("sys").info(this.getName() + "=[{}] is connected to LGU+ MMS Server", mSession);
		// 1 means connected and bound; every failure path returns a negative value.
		return 1; // 접속 성공
	}
}
