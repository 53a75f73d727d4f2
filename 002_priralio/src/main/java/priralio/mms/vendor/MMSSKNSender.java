/*
 * Sends MMS rows from the database to a remote MMS server over the packet connection held in mNet.
 * doNormalService turns one row into a positional field array and screens it (request-time
 * timeout, empty phone, bad attachments, no content, content type, duplicate, retry limit). Each
 * rejected row is written back as failed; a row that passes is marked as submitted, kept in
 * mHtDeliver under its message key, and sent. checkDeliverAck reads the server reply, finds the
 * kept row by the returned key, and records success, retry or failure; in synchronous mode it runs
 * right after each submit. makeAttachList builds the parts for both paths, doAbnormalForPacket
 * reconnects and authenticates, and doPingPong checks the link; preparation must succeed before
 * sending because it sets the content root, content type map and retry limit.
 */
package priralio.mms.vendor;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import priralio.common.api.lgu.ContentTypeMaker;
import priralio.common.api.lgu.ImageDownloader;
import priralio.common.api.skn.SKNAttach;
import priralio.common.api.skn.SKNMMSField;
import priralio.common.api.skn.SKNMMSPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.log.Log;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;

import bririvio.sql.FieldInfo;
import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

/**
 * Sender for one session; its status moves between PREPARATION, REQUEST_STOP and ABNORMAL as set
 * below.
 */
public class MMSSKNSender extends Sender {

	/**
	 * Empty means FILE_PATHn values are used as given; otherwise preparation leaves it ending in a
	 * path separator.
	 */
	String mContentRootDir = null;
	String mUrlMessage = null;
	RetryMgr mRetryMgr = null;
	ImageDownloader mImageDownloader = null;
	ContentTypeMaker mContentTypeMaker = null;
	/**
	 * Highest send count allowed per message key; preparation raises anything below 1 to 1.
	 */
	int mRetryMaxCount = 1;
	/**
	 * Built from the session IP and port in the constructor; the socket itself is opened and
	 * authenticated in doAbnormalForPacket.
	 */
	SKNMMSPacket mNet = null;

	public MMSSKNSender(SessionBean sb, int module_type) {

		super(sb, module_type);
		mClassId = "SKN";

		mNet = new SKNMMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));

		mImageDownloader = new ImageDownloader();
		mRetryMgr = ResourceManager.getRetryMgr(mModuleName);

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
		// A missing or empty URL tag stops the sender before any row is handled.
		if (mUrlMessage == null || mUrlMessage.length() < 1) {
			Log.getLogx("sys").error("[MV-3002]mms.url.tag is invalid.");
			setStatus(REQUEST_STOP);
			return;
		}

		mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		// An empty root is allowed; a non-empty root must be an existing directory.
		if (mContentRootDir.length() > 0 && !Filex.isDirectory(mContentRootDir)) {
			Log.getLogx("sys").error("[MV-3002]mms.file.path=[{}] is invalid directory.", mContentRootDir);
			setStatus(REQUEST_STOP);
			return;
		}

		// Ensures plain concatenation in makeAttachList forms a path, e.g. "/data/mms" becomes
		// "/data/mms/" and "a.jpg" gives "/data/mms/a.jpg".
		if (!mContentRootDir.endsWith("/") && !mContentRootDir.endsWith("\\") && mContentRootDir.length() > 0) {
			mContentRootDir += File.separator;
		}

		mContentTypeMaker = new ContentTypeMaker();
		// A missing content.map only logs a warning; startup continues.
		if (!mContentTypeMaker.reload(ConfigInfo.HOME_DIR + "/conf/content.map")) {
			Log.getLogx("sys").warn("can't read content.map. err=[{}]", mContentTypeMaker.getErrMsg());
		}

		mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
		// A configured count of 0 or less becomes 1.
		if (mRetryMaxCount < 1) {
			mRetryMaxCount = 1;
		}
	}

	@Override
	public void doNormalService(Map<String, String> db_data) {

		int n_res = 0;

		// 사업자
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		String[] data = null;
		String query_id = "select_data_to_send";
		// With a custom parameter list for this query, each slot takes the field's default value
		// if it has one, else the row column of that name. Later steps read data[0] to data[6] by
		// position (key, phone, request time, message, type, sub id, callback), so a custom list
		// must keep that order.
		if (mDBLogic.mHtVariables.get(query_id) != null) {

			ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);
			data = new String[variables.size()];

			for (int i = 0; i < variables.size(); i++) {

				FieldInfo variable = variables.get(i);

				if (variable.getDefaultValue() != null) {
					data[i] = variable.getDefaultValue();
				}
				else if (variable.getName() != null) {
					data[i] = db_data.get(variable.getName());
				}
			}
		}
		else {
			// Default seven-slot layout used when no custom parameter list exists.
			data = new String[7];
			data[0] = db_data.get(MMSDBField.MSGKEY); 	// MsgKey
			data[1] = db_data.get(MMSDBField.PHONE); 	// dest phone
			data[2] = db_data.get(MMSDBField.REQDATE); 	// request datetime
			data[3] = db_data.get(MMSDBField.MSG); 		// msg
			data[4] = db_data.get(MMSDBField.TYPE); 	// type
			data[5] = db_data.get(MMSDBField.ID); 		// sub_id
			data[6] = db_data.get(MMSDBField.CALLBACK); // callback No
		}

		// In text-file mode the message body is replaced by the file's text, but only when that
		// file exists.
		if ("y".equals(ConfigInfo.MMS_USE_TEXTFILE)) {

			String s_tmp = db_data.get(MMSDBField.MSG_FILE);
			if (s_tmp != null && Filex.isFile(s_tmp)) {
				data[3] = Filex.getText(s_tmp);
			}
		}

		// 전송시각 체크
		if (isSubmitTimeout(data[2])) {

			mLogModule.warn("old req time. K=[{}] RT=[{}]", data[0], data[2]);
			n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9011")
					, Timex.toFormat14()
					, telco
					, data[0]
					, ""
			}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) {
				setStatus(ABNORMAL);
			}

			return;
		}

		// The receiver is the digits of PHONE; an empty result rejects the row before any
		// attachment work.
		String receiver = Util.getNumbers(db_data.get(MMSDBField.PHONE));
		if (receiver == null || receiver.length() == 0) {

			mLogModule.warn("invalid  phone number K=[{}] DA=[{}]"
					, data[0]
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

			n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002")
					, Timex.toFormat14()
					, telco
					, data[0]
					, ""
			}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) {
				setStatus(ABNORMAL);
			}

			return;
		}

		// A null list means an attachment problem that makeAttachList has already logged.
		ArrayList<SKNAttach> attach_list = makeAttachList(db_data, data[3]);
		if (attach_list == null) {

			n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007")
					, Timex.toFormat14()
					, telco
					, data[0]
					, ""
			}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) {
				setStatus(ABNORMAL);
			}

			return;
		}

		// PACKET개수라 이미지 파일만 빼고 체크해야한다.
		// - 컨텐츠 파일이 없는 경우 컨텐츠 파일 없음 처리
		int file_cnt_real = attach_list.size();
		if (data[3] != null && data[3].trim().length() > 0) {

			file_cnt_real -=  1;
		}

		// Rejects a row that has neither a file nor message text.
		if (file_cnt_real == 0  && (data[3] == null || data[3].trim().length() == 0)) {

			mLogModule.warn("message is null K=[{}] DA=[{}]"
					, data[0]
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));

			n_res = updateResultOnSubmitReq(new String[]{"0", data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3002")
					, Timex.toFormat14()
					, telco
					, data[0]
					, ""
			}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) {
				setStatus(ABNORMAL);
			}

			return;
		}

		// 전송전 상태 업데이트에 실패 할 경우 발송을 시도하지 않는다.
		n_res = updateResultOnSubmitReq(new String[]{Integer.toString(file_cnt_real), data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.SUCCESS);
		if (n_res == 0) {

			mLogModule.warn("can't update status before sending. K=[{}] DA=[{}]", data[0], receiver);
			return;
		} else if (n_res < 0) {

			setStatus(ABNORMAL);
			return;
		}

		// content_type설정
		String content_type = mContentTypeMaker.contentTypeForSkn(data[3] == null ? 0 : data[3].length(), attach_list);
		if (content_type == null) {

			mLogModule.warn("invalid content extension K=[{}] DA=[{}] err=[{}]"
					, data[0]
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
					, mContentTypeMaker.getErrMsg());

			n_res = updateResultOnSubmitReq(new String[]{Integer.toString(file_cnt_real), data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007")
					, Timex.toFormat14()
					, telco
					, data[0]
					, ""
			}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) {
				setStatus(ABNORMAL);
			}

			return;
		}

		// 동일 메세지 체크
		String key_for_dup = data[1] + data[3];
		if (ResourceManager.getDupChecker(mModuleName).containsKey(key_for_dup)) {

			mLogModule.warn("can't send. bsc same message(phone + msg) K=[{}] DA=[{}]"
					, data[0]
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			n_res = updateResultOnSubmitReq(new String[]{Integer.toString(file_cnt_real), data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009")
					, Timex.toFormat14()
					, telco
					, data[0]
					, ""
			}, UPDATE_RESULT_TYPE.NORMAL);

			return;
		}

		// 재전송 체크
		if (mRetryMgr.getSendCount(data[0]) > mRetryMaxCount) {

			mLogModule.warn("exceed retry count. K=[{}] DA=[{}]"
					, data[0]
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));

			n_res = updateResultOnSubmitReq(new String[]{Integer.toString(file_cnt_real), data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9010")
					, Timex.toFormat14()
					, telco
					, data[0]
					, ""
			}, UPDATE_RESULT_TYPE.NORMAL);

			if (n_res < 0) {
				setStatus(ABNORMAL);
			} else { // 처리성공시 삭제
				mRetryMgr.delete(data[0]);
			}

			return;
		}

		// Trailing spaces, CR and LF are removed so the subject goes out as one line.
		String rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
		rsubject = rsubject.replaceAll("\r", "");
		rsubject = rsubject.replaceAll("\n", "");


		String rmsg = Util.rtrim(data[3]);
		// The row is stored before submitting so that an acknowledgement, which may arrive later
		// in async mode, can find it by key.
		mLastDeliverPutTime = System.currentTimeMillis();
		mHtDeliver.put(data[0], db_data);

		long current_time = System.currentTimeMillis();
		n_res = mNet.SubmitReq(rsubject
				, receiver
				, content_type
				, data[6]
				, data[0]
				, rmsg
				, attach_list
		);

		// 전송실패처리
		if (n_res < 0) {

			mHtDeliver.remove(data[0]);
			Log.getLogx("sys").error("[MV-2002]can't SubmitReq. err=[{}] T=[{}]", mNet.getErrMsg(), (System.currentTimeMillis() - current_time));
			mRetryMgr.add(data[0]);
			setStatus(ABNORMAL);

			return;
		}

		// The sub id is shown in parentheses in the log, or omitted when empty.
		String subid = data[5];
		if (subid != null && ! subid.equals("")) {
			subid = "(" + data[5] + ")";
		} else {
			subid = "";
		}

		mLogModule.info("DLV U=[{}{}] K=[{}] DA=[{}] T=[{}]"
				, mSession.getId()
				, subid
				, data[0]
				, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
				, mNet.getLastUsedTime() - current_time);

		// 동기 모드에서는 전송 직후 ACK를 확인한다.
		if (! mIsAsync) {

			if (checkDeliverAck() < 0) {

				Log.getLogx("sys").warn("checkDeliverAck return error");
			}
		}
	}

	/**
	 * Returns -1 for PONG or any reply other than ACK and "400", 0 for "400", -2 when the returned
	 * key is unknown, and otherwise the server's numeric code.
	 */
	@Override
	public int checkDeliverAck() {

		long current_time = System.currentTimeMillis();
		String s_res = mNet.waitMessage();

		// TODO PONG 확인필요
		if ("PONG".equals(s_res)) {

			mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
			return -1;

		} else if ("400".equals(s_res)) {

			// "400" is handled as a socket timeout: every pending row is dropped from mHtDeliver,
			// and the retry manager is not updated.
			mLogModule.error("[MV-2004]Socket Timeout. Remove DLV Data  C=[{}]", String.valueOf(mHtDeliver.size()));
			mHtDeliver.clear();

			return 0;

		} else if (!"ACK".equals(s_res)) {

			mLogModule.error("[MV-2002]can't DLV ACK. U=[{}] s_res=[{}] err=[{}] T=[{}]"
					, mSession.getId()
					, s_res, mNet.getErrMsg()
					, String.valueOf((System.currentTimeMillis() - current_time)));

			setStatus(ABNORMAL);
			return -1;
		}

		// The result code and message key come from fields of the last received ACK packet.
		String code = mNet.getString(SKNMMSField.CODE);
		int n_code = Util.atoi(code);

		String msgkey = mNet.getString(SKNMMSField.KEY);
		Map<String, String> db_data = mHtDeliver.get(msgkey);
		if (db_data == null) {

			Log.getLogx("sys").warn("DeliverAck data don't search MSGKEY=[{}]", msgkey);
			return -2;
		}

		// Once matched, the key leaves both the pending table and the retry manager, whatever the
		// code.
		mHtDeliver.remove(msgkey);
		mRetryMgr.delete(msgkey);

		String subid = db_data.get(MMSDBField.ID);
		if (subid != null && ! subid.equals("")) {
			subid = "(" + db_data.get(MMSDBField.ID) + ")";
		} else {
			subid = "";
		}

		// 사업자
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		// 파일개수
		String msg = db_data.get(MMSDBField.MSG);
		// The message is reloaded as in doNormalService, so the duplicate key and file count match
		// what was sent.
		if ("y".equals(ConfigInfo.MMS_USE_TEXTFILE)) {

			String s_tmp = db_data.get(MMSDBField.MSG_FILE);
			if (s_tmp != null && Filex.isFile(s_tmp)) {
				msg = Filex.getText(s_tmp);
			}
		}
		// The same duplicate key that doNormalService checked: the phone and the message, from
		// MSG_FILE in text-file mode.
		String key_for_dup = db_data.get(MMSDBField.PHONE) + msg;
		// After the key is built, a null message becomes "" so makeAttachList adds no text part.
		if (msg == null) msg = "";
		ArrayList<SKNAttach> attach_list = makeAttachList(db_data, msg);
		// A failed attachment rebuild counts as zero files.
		int file_cnt_real = attach_list == null ? 0 : attach_list.size();
		// PACKET개수라 이미지 파일만 빼고 체크해야한다.
		// - 컨텐츠 파일이 없는 경우 컨텐츠 파일 없음 처리
		if (attach_list != null && msg != null && msg.trim().length() > 0) {

			file_cnt_real -=  1;
		}

		int n_res = -1;
		switch (n_code) {
		case 100:	// 성공
		case 5201:	// 중복
			// Only these two codes register the phone and message pair, which blocks later
			// identical sends in doNormalService.
			ResourceManager.getDupChecker(mModuleName).reg(key_for_dup);
			break;
		case 4104:	// 선불

			// The row is put back for retry using only its key, and no result is written.
			n_res = updateResultOnSubmitReq(new String[]{msgkey}, UPDATE_SUBMIT_TYPE.RETRY);

			mLogModule.warn("insufficeint count U=[{}{}] K=[{}] DA=[{}] R=[{}]"
					, mSession.getId()
					, subid
					, msgkey
					, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE))
					, code);

			if (n_res < 0) {
				setStatus(ABNORMAL);
			}

			// Waits 5000 ms on this thread before the next reply is handled.
			Util.sleep(1000 * 5);
			break;
		default:

			// Any other code fails the row, and the server code is mapped to a result code.
			n_res = updateResultOnSubmitReq(new String[]{Integer.toString(file_cnt_real), msgkey, mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);

			 n_res = updateResult(new String[]{
					ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code)
					, Timex.toFormat14()
					, telco
					, msgkey
					, ""
			}, UPDATE_RESULT_TYPE.NORMAL);

			 if (n_res < 0) {
					setStatus(ABNORMAL);
				}

			break;
		}

		mLogModule.info("DAK U=[{}{}] K=[{}] DA=[{}] R=[{}] NT=[{}] DBT=[{}]"
				, mSession.getId()
				, subid
				, msgkey
				, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE))
				, code
				, String.valueOf((mNet.getLastUsedTime() - current_time))
				, String.valueOf(mDBLogic.getRunningTime()));

		return n_code;
	}

	/**
	 * Returns null on a negative FILE_CNT, a missing FILE_PATHn column, a missing local file or a
	 * failed download. Otherwise it returns file parts in FILE_PATH1..n order, followed by one
	 * text part if the message is not blank.
	 */
	ArrayList<SKNAttach> makeAttachList(Map<String, String> params, String msg) {

		int file_cnt = Util.atoi(params.get(MMSDBField.FILE_CNT));
		if (file_cnt < 0) {

			Log.getLogx("sys").warn("FILE_CNT=[{}] is invalid", params.get(MMSDBField.FILE_CNT));
			return null;
		}

		String filename = null;
		String fieldname = null;
		SKNAttach attach = null;
		ArrayList<SKNAttach> list = new ArrayList<SKNAttach>();
		String FIELD_FILE_PREFIX = "FILE_PATH";
		for (int i = 0;i < file_cnt;i++) {

			// e.g. FILE_CNT=2 reads FILE_PATH1 and FILE_PATH2.
			fieldname = FIELD_FILE_PREFIX + (i + 1);
			filename = params.get(fieldname);
			if (filename == null) {

				Log.getLogx("sys").error("[MV-3002]invalid file. field=[{}] filename=[{}]", fieldname, filename);
				return null;
			}

			/*
			 * http://, URL 이미지 처리
			 * URL로 들어오면 다운로드 후 생성파일명 생성.
			 */

			if (!(filename.toUpperCase().indexOf("HTTP://") > -1 || filename.toUpperCase().indexOf("HTTPS://") > -1)) {

				filename = mContentRootDir + filename;

				if (! Filex.isFile(filename)) {

					Log.getLogx("sys").error("[MV-3002]invalid file. field=[{}] filename=[{}]", fieldname, filename);
					return null;
				}

			} else {

				// URL ImageDownlode....
				try
				{

					URL url = new URL(filename);
					// The downloaded file is named from the message key and the part index; a null
					// name or a negative size counts as failure.
					filename = mImageDownloader.downloadFromUrl(url, params.get(MMSDBField.MSGKEY), Integer.toString(i));

					if (filename == null || Filex.getSize(filename) < 0) {

						Log.getLogx("sys").error("[MV-3003]can't save URL Image[{}] err=[{}]", filename, mImageDownloader.getErrMsg());
						return null;
					}

					Log.getLogx("sys").info("URL Image Downloaded. IMG[{}] FN[{}]", url, filename);
				} catch (Exception e) {

					// Any exception, such as a malformed URL, fails the whole list.
					Log.getLogx("sys").error("[MV-3003]can't init URL[{}] err=[{}]", filename, e.getMessage() + mImageDownloader.getErrMsg());
					return null;
				}

			}

			attach = new SKNAttach();
			attach.setContentFileName(filename);
			// Content names longer than 20 characters are replaced but keep their extension, e.g.
			// a long name at index 0 ending in jpg becomes "media_0.jpg".
			if (attach.getContentName().length() > 20) {

				String chagne_filename = "media_" + i + "." + Filex.getExtension(attach.getContentName());

				mLogModule.info("K=[{}] FN=[{}] CFN=[{}]"
						, params.get(MMSDBField.MSGKEY)
						, attach.getContentName()
						, chagne_filename);

				attach.setContentName(chagne_filename);
			}

			list.add(attach);
		}

		if (msg != null && !msg.trim().equals("")) {
			// The message goes out as an inline TXT part named text.txt and marked ALL.
			attach = new SKNAttach();
			attach.setContentType("TXT");
			attach.setContentData(msg);
			attach.setContentName("text.txt");
			attach.setServiceDependent("ALL");
			list.add(attach);
		}

		return list;
	}

	@Override
	public int doPingPong() {

		boolean b_res = false;

		b_res = mNet.Ping("PING");
		if (!b_res) {

			Log.getLogx("sys").error("[MV-2002]can't ping. err=[{}]", mNet.getErrMsg());
			return -1;
		}

		mLogModule.info("PING T=[SEND] U=[{}]", mSession.getId());

		String s_res = mNet.waitMessage();
		if ("PONG".equals(s_res)) {

			mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
			return 0;
		}

		Log.getLogx("sys").error("[MV-2002]can't recv pong. s_res=[{}] err=[{}]", s_res, mNet.getErrMsg());
		return -1;
	}

	@Override
	public int doAbnormalForPacket() {

		mNet.close();

		if (!mNet.makeSocket(0)) {

			Log.getLogx("sys").error("[MV-2001]can't connect to SKN MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
			return -1;
		}

		String rVersion = "SMGP/2.0.5";
        String isRptLine = "N";

		if (mNet.Auth(mSession.getId(), mSession.getNPwd(), isRptLine, rVersion) < 0) {

			Log.getLogx("sys").error("[MV-2001]can't connect to SKN MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
			return -1;
		}

		// The read timeout used by later waitMessage calls is set only after authentication
		// succeeds.
		mNet.setSoTimeOut(mSocketTimeout);

		Log.getLogx("sys").info(this.getClass().getSimpleName() + "=[{}] is connected to SKN MMS Server", mSession);

		return 1;
	}
}
