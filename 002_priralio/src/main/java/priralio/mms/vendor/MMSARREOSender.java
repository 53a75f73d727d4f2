/*
 * Sends MMS messages taken from a database queue to a remote server over one packet connection,
 * and writes submit results and delivery reports back to the database. doNormal pops a row only
 * when no submit is outstanding and passes it to doNormalService, which validates it, builds
 * attachments, checks duplicates and retry counts, sends a SubmitReq and sets mLastDeliverPutTime
 * to mark it in flight. doNormalWaitMessage then reads one incoming message and dispatches on its
 * header type: an acknowledgement goes to checkDeliverAck, which clears the in-flight mark, a
 * report goes to doNormalReport, and a timeout goes to checkSubmitResponse. The popped row and its
 * duplicate key stay in mData and mKeyForDup between the send and the acknowledgement. preparation
 * must run before sending, since it creates mContentTypeMaker and loads the URL template, and
 * doAbnormalForPacket reconnects and binds.
 */
package priralio.mms.vendor;

import java.io.File;
import java.io.IOException;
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
import priralio.mms.api.arreo.ARREOMMSField;
import priralio.mms.api.arreo.ARREOMMSPacket;
import priralio.mms.api.element.Attach;

import bririvio.sql.FieldInfo;
import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

public class MMSARREOSender extends Sender
{
	// 기본적인 정보는 부모에서 ...

	// ARREO MMS 전용 attribute

	String mContentRootDir =  null;
	/**
	 * Template appended to type "1" messages; each ${URL} in it is replaced by the URL taken from
	 * the message.
	 */
	String mUrlMessage =  null;
	/**
	 * Per-message-key send counts, taken from ResourceManager by module name; doNormalService
	 * compares them with mRetryMaxCount.
	 */
	RetryMgr mRetryMgr  = null;
	ImageDownloader mImageDownloader = null;
	ContentTypeMaker mContentTypeMaker = null;
	/**
	 * At least 1 after preparation; a row fails with 9010 only once its send count is greater than
	 * this value.
	 */
	int mRetryMaxCount = 1;

	/**
	 * The single connection used for every submit, read, ping and acknowledgement, and for
	 * last-used timing.
	 */
	ARREOMMSPacket mNet = null;

	/**
	 * Row popped in doNormal; checkDeliverAck and checkSubmitResponse read it again after the
	 * send, so it must not change while a submit is in flight.
	 */
	Map<String, String> mData = null;
	/**
	 * Phone plus message key computed before the send; checkDeliverAck registers it with the
	 * duplicate checker only when the acknowledgement reports success.
	 */
	String mKeyForDup = null;



	public MMSARREOSender(SessionBean session, int module_type)
	{
		super(session, module_type);

		mClassId = "ARREO"; // 결과코드를 위한 식별자

		// Only builds the packet object from the session address; no socket is opened until
		// doAbnormalForPacket.
		mNet = new ARREOMMSPacket(mSession.getIp(), Util.atoi(mSession.getPort()));

		mImageDownloader = new ImageDownloader();

		mRetryMgr = ResourceManager.getRetryMgr(mModuleName);

		Log.getLogx("sys").info(new StringBuilder("MMS").append(getClass().getSimpleName()).append("=[{}] starts.").toString(), new Object[] {mSession});
		setStatus(PREPARATION);
	}

	/**
	 * 최종 사용 시간
	 * @return
	 */
	public long getLastUsedTime()
	{
		return mNet.getLastUsedTime();
	}

	/**
	 * 접속 여부
	 * @return
	 */

	public boolean isConnected()
	{
		return mNet.isConnected();
	}

	/**
	 * 종료
	 */
	public void close()
	{
		mNet.close();
	}


	/**
	 * 업무 시작시 호출
	 *
	 * 초기화등.
	 */
	public void preparation()
	{
		// A null or empty URL template stops the module, because
		// checkUrlTypeAndMakeMessageAndTextType uses it without a null check.
		mUrlMessage = ConfigInfo.MMS_URL_TAG;
		if (mUrlMessage == null || mUrlMessage.length() < 1)
		{
			Log.getLogx("sys").error("[MV-3002]mms.url.tag is invalid.", new Object[] {});
			setStatus(REQUEST_STOP);
			return;
		}

		mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		// An empty path is accepted: file names are then used as given, and isInsideContentRoot
		// accepts every path.
		if (mContentRootDir.length() > 0 && !Filex.isDirectory(mContentRootDir) )
		{
			Log.getLogx("sys").error("[MV-3002]mms.file.path=[{}] is invalid directory.", new Object[] {mContentRootDir});
			setStatus(REQUEST_STOP);
			return;
		}

		// Adds a trailing separator so the plain concatenation in makeAttachList forms a path,
		// e.g. "/data/mms" and "a.jpg" give "/data/mms/a.jpg".
		if (!(mContentRootDir.endsWith("/") || mContentRootDir.endsWith("\\")) && mContentRootDir.length() >0)
		{
			mContentRootDir += File.separator;
		}

		mContentTypeMaker = new ContentTypeMaker();
		// A failed reload only logs a warning; the module keeps running with whatever mapping the
		// maker holds.
		if (!mContentTypeMaker.reload(new StringBuilder(String.valueOf(ConfigInfo.HOME_DIR)).append("/conf/content.map").toString()))
		{
			Log.getLogx("sys").warn("can't read content.map. err=[{}]", new Object[] {mContentTypeMaker.getErrMsg()});
		}

		mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
		if (mRetryMaxCount < 1)
		{
			mRetryMaxCount = 1;
		}
	}

	String checkUrlTypeAndMakeMessageAndTextType(String text_type_in_db, String msg)
	{
		if (!"1".equals(text_type_in_db)) return msg;

		int pos = msg.indexOf(" ");
		if (pos < 0) return msg;

		String url = msg.substring(0, pos);
		String message = msg.substring(pos+1);

		// A body that already contains <br> in any case is treated as HTML and is not escaped.
		if (message.toLowerCase().indexOf("<br>") < 0)
		{
			// & is escaped first so the &lt;, &gt; and &nbsp; entities added after it are not
			// escaped a second time.
			message = message.replaceAll("&", "&amp;").replaceAll("\"", "&quot;");
			message = message.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
			message = message.replaceAll("  ", "&nbsp;&nbsp;");
			// CRLF is collapsed to LF first so each line break becomes exactly one <BR>.
			message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
		}
		msg = new StringBuilder(message).append("<BR>").append(mUrlMessage.replaceAll("\\$\\{URL\\}", url)).toString();
		return msg;
	}


	/**
	 * 정상상태 때엔 DB를 읽어서 전송하는데 사용
	 */
	public void doNormal()
	{
		// mIsSending is true only while a row was popped during this call.
		mIsSending = false;

		// A nonzero mLastDeliverPutTime means a SubmitReq is still waiting for its
		// acknowledgement, so no new row is popped.
		if (mLastDeliverPutTime == 0) // 아무데도 안보냈다면... 보냄
		{
			mIsSending = true; // TPS 정보인!

			mData = (Map)mSendQue.pop();

			if (mData == null)
			{
				mIsSending = false;

				// 일정시간 활동이 없었다면 ping pong request
				if (System.currentTimeMillis() - mNet.getLastUsedTime() > 20000)
				{
					doPingPong();
				}

				// db linkage failure를 감지를 위해
				if (System.currentTimeMillis() - mDBLogic.lastActiveTime() > 20000)
				{
					if (!mDBLogic.checkConnection())
					{
						setStatus(ABNORMAL);
					}
				}
			}
			else // 송신 메시지가 있다면
			{
				doNormalService(mData);
			}
		}

		//신뢰성 있는 메시지 전송
		doNormalWaitMessage();
	}


	/**
	 * DB에서 읽은 메시지 한 건을 검사하고 전송한다.
	 */
	public void doNormalService(Map<String, String> db_data)
	{
		int n_res = 0;

		// Telco value written with every local failure result in this method.
		String telco = ResourceManager.getSchemaConverter(
				mModuleName).convertTelcoType("NUL");
		String[] data = null;

		// select_data_to_send 쿼리를 사용하는 QueueWorker의 경우
		String query_id = "select_data_to_send";
		// With the select_data_to_send query, data follows the order of that query's parameters
		// and a default value takes priority over the column. The code below still reads indices 0
		// to 6 as key, phone, request time, message, type, ID and callback, so the parameters must
		// keep that order.
		if (mDBLogic.mHtVariables.get(query_id) != null) { 	// if select_data_to_send 쿼리 사용시에는 변수 정보를 가져와서
			ArrayList<FieldInfo> variables = (ArrayList) mDBLogic.mHtParams.get(query_id);
			data = new String[variables.size()];
			for (int i=0; i<variables.size(); i++) {
				FieldInfo variable = variables.get(i);
				if (variable.getDefaultValue() != null) {
					data[i] = variable.getDefaultValue();
				} else if (variable.getName() != null) {
					data[i] = db_data.get(variable.getName());
				}
			}
		} else { // 변수정보 가져오지 않아도 되는 DB의 경우!
			data = new String[]{
				db_data.get(MMSDBField.MSGKEY), 	// MSGKEY
				db_data.get(MMSDBField.PHONE), 	// PHONE
				db_data.get(MMSDBField.REQDATE), // REQTIME
				db_data.get(MMSDBField.MSG),		// MESSAGE
				db_data.get(MMSDBField.TYPE),	// MSG_TYPE
				db_data.get(MMSDBField.ID),		// ID
				db_data.get(MMSDBField.CALLBACK)
			};
		}
		// text file
		if ("y".equals(ConfigInfo.MMS_USE_TEXTFILE)) {
			// When text files are enabled and the MSG_FILE path names an existing file, its
			// contents replace the message body.
			String file = db_data.get(MMSDBField.MSG_FILE);
			if (file != null && Filex.isFile(file)) {
				data[3] = Filex.getText(file);
			}
		}

		// 시간 초과 체크
		if (isSubmitTimeout(data[2]) )
		{
			mLogModule.warn("old req time. K=[{}] RT=[{}]", new Object[] {data[0], data[2]});
			n_res = updateResultOnSubmitReq(	new String[] {"0", data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(	new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9011"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
			{
				setStatus(ABNORMAL);
			}
			return;
		}

		if (data[3] == null)
		{
			data[3] = ""; // MSG는 null이 아니어야한다.
		}

		// The text type is derived from the raw type and the body length before the body is
		// rewritten on the next step; null means the combination is not supported.
		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]), data[3].length());
		if (text_type == null)
		{
			mLogModule.warn("invalid msg type. K=[{}] DA=[{}] T=[{}]", new Object[] {data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), data[4]});
			n_res = updateResultOnSubmitReq(new String[] {"0", data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9008"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
			{
				setStatus(ABNORMAL);
			}
			return;
		}

		data[3] = checkUrlTypeAndMakeMessageAndTextType(data[4], data[3]);

		// Keeps only the digits of the raw PHONE column; an empty result is rejected with code
		// 9002.
		String receiver = Util.getNumbers(db_data.get(MMSDBField.PHONE));
		if (receiver == null || receiver.length() == 0)
		{
			mLogModule.warn("invalid  phone number K=[{}] DA=[{}]", new Object[] {data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)});
			n_res = updateResultOnSubmitReq(new String[] {"0", data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
			{
				setStatus(ABNORMAL);
			}
			return;
		}


		ArrayList<Attach> attach_list = makeAttachList(db_data, data[3], text_type);
		if (attach_list == null) // 에러 메시지는 내부에서 출력
		{
			n_res = updateResultOnSubmitReq(new String[] {"0", data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
			{
				setStatus(ABNORMAL);
			}
			return;
		}

		// A row with no attachments and a blank body is rejected with code 3002.
		if (attach_list.size() == 0 && (data[3] == null || data[3].trim().length() == 0))
		{
			mLogModule.warn("message is null K=[{}] DA=[{}]", new Object[] {data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)});
			n_res = updateResultOnSubmitReq(new String[] {"0", data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3002"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
			{
				setStatus(ABNORMAL);
			}
			return;
		}

		String content_type = mContentTypeMaker.contentType(data[3].length(), attach_list);
		if (content_type == null)
		{
			mLogModule.warn("invalid content extension K=[{}] DA=[{}] err=[{}]", new Object[] {data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), mContentTypeMaker.getErrMsg()});
			n_res = updateResultOnSubmitReq(new String[] {""+attach_list.size(), data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
			{
				setStatus(ABNORMAL);
			}
			return;
		}


		// 중복 체크. 같은 번호로 같은 메시지가 이미 전달되었다면 중복이다.
		String key_for_dup = new StringBuilder(String.valueOf(data[1])).append(data[3]).toString();
		mKeyForDup = key_for_dup;
		if (ResourceManager.getDupChecker(mModuleName).containsKey(key_for_dup))
		{
			mLogModule.warn("can't send. bsc same message(phone + msg) K=[{}] DA=[{}]", new Object[] {data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])});
			n_res = updateResultOnSubmitReq(new String[] {""+attach_list.size(), data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// 재시도 횟수 체크
		if (mRetryMgr.getSendCount(data[0]) > mRetryMaxCount)
		{
			mLogModule.warn("exceed retry count. K=[{}] DA=[{}]", new Object[] {data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])});
			n_res = updateResultOnSubmitReq(new String[] {""+attach_list.size(), data[0], mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9010"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if (n_res < 0)
			{
				setStatus(ABNORMAL);
			}
			else
			{
				mRetryMgr.delete(data[0]);
			}
			return;
		}

		String rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
		// Type "e" is sent with an empty body.
		String rmsg = Util.rtrim((text_type.equals("e")?"":data[3])); // e text type인 경우 메시지 없이 보냄
		int pos_cnt = rmsg.length();

		// Set before the send so that doNormal does not pop another row while this one is
		// outstanding; it is set again once the send returns.
		mLastDeliverPutTime = System.currentTimeMillis();
		long current_time = System.currentTimeMillis();
		n_res = mNet.SubmitReq(data[0], data[1], data[6], rsubject, text_type, rmsg, attach_list);
		// A failed send leaves the row without a result, counts one more try for its key and
		// switches to ABNORMAL for a reconnect.
		if (n_res < 0)
		{
			Log.getLogx("sys").error("[MV-2002]can't SubmitReq. err=[{}] T=[{}]", new Object[] {mNet.getErrMsg(), System.currentTimeMillis() - current_time});
			mRetryMgr.add(data[0]);
			setStatus(ABNORMAL);
			return;
		}

		String subid = data[5];
		if (subid == null || subid.equals("")) subid = "";
		else subid = new StringBuilder("(").append(data[5]).append(")").toString();
		mLogModule.info("DLV U=[{}{}] K=[{}] DA=[{}] T=[{}]", new Object[] {mSession.getId(), subid, data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER,data[1]), (mNet.getLastUsedTime() - current_time)});
		mNet.setSoTimeOut(mSocketTimeout);
		mLastDeliverPutTime = System.currentTimeMillis();

		// cps 확인
		if (mCpsCount <= 0)
		{
			mCpsStartTime = System.currentTimeMillis();
		}
		mCpsCount++;
		if (mCpsCount >= mSession.getCps())
		{
			int remain_time = 1000 - (int)(System.currentTimeMillis() - mCpsStartTime);
			if (remain_time > 30)
			{
				Util.sleep(remain_time);
			}
			mCpsCount = 0;
		}
	}


	void doNormalReport()
	{
		int n_res = -1;
		// Reads the fields of the report packet that doNormalWaitMessage has just received.
		String msgkey = mNet.getString(ARREOMMSField.MsgSeq);
		String phone = mNet.getString(ARREOMMSField.Phone);
		String code	 = mNet.getString(ARREOMMSField.Code);
		String donedate = mNet.getString(ARREOMMSField.DoneDate);
		String telco = mNet.getString(ARREOMMSField.Telecom);
		// A done date that parses to less than 1000 is stored as null.
		if (Timex.toMillis14(donedate) < 1000) donedate = null;

		code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);

		mLogModule.info("RPT U=[{}] K=[{}] D=[{}] R=[{}] RD=[{}] TC=[{}]", new Object[] {mSession.getId(), msgkey, phone, code, donedate, telco});
		n_res = updateResult(new String[] {code, donedate, telco, msgkey, ""}, UPDATE_RESULT_TYPE.NORMAL);
		// The report is acknowledged with 1001 when the database update fails and with 1000
		// otherwise, so the server learns whether it was stored.
		if (n_res < 0)
		{
			mNet.ReportRes(msgkey, "1001");
			mLogModule.info("RAK U=[{}] K=[{}] D=[{}] R=[{}] T=[{}]", new Object[] {mSession.getId(), msgkey, phone, 1001, mDBLogic.getRunningTime()});
			setStatus(ABNORMAL);
			return;
		}

		mNet.ReportRes(msgkey, "1000");
		mLogModule.info("RAK U=[{}] K=[{}] D=[{}] R=[{}] T=[{}]", new Object[] {mSession.getId(), msgkey, phone, 1000, mDBLogic.getRunningTime()});
	}


	public int checkDeliverAck()
	{
		long current_time = System.currentTimeMillis();
		int n_res = 0;
		// Clears the in-flight mark so the next doNormal call may pop a new row.
		mLastDeliverPutTime = 0;
		mIsSending = false;

		String msgkey = mData.get(MMSDBField.MSGKEY);
		String receiver = mData.get(MMSDBField.PHONE);
		// The same duplicate key that doNormalService checked before the send.
		String key_for_dup = mKeyForDup;

		String subid = mData.get(MMSDBField.ID);
		if (subid == null || subid.equals("")) subid = "";
		else subid = new StringBuilder("(").append(mData.get(MMSDBField.ID)).append(")").toString();

		String msg = mData.get(MMSDBField.MSG);
		if (msg == null) msg = "";
		// Recomputes the type and body from the raw MSG column of mData, following the same steps
		// as doNormalService.
		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(mData.get(MMSDBField.TYPE)), msg.length());
		msg = checkUrlTypeAndMakeMessageAndTextType(mData.get(MMSDBField.TYPE), msg);
		// makeAttachList can return null, for example when a URL download fails now, and the
		// row's FILE_CNT, the count that was submitted, is then used so the acknowledgement is
		// still recorded.
		ArrayList<Attach> attach_list = makeAttachList(mData, msg, text_type);
		int file_cnt_real = (attach_list == null) ? Util.atoi(mData.get(MMSDBField.FILE_CNT)) : attach_list.size();

		// The retry entry is removed for every acknowledgement code.
		mRetryMgr.delete(msgkey);


		String code = mNet.getString(ARREOMMSField.Code);
		int ncode = Util.atoi(code);

		switch (ncode)
		{
			// Both 1000 and 5201 count as success; only these codes register the duplicate key.
			case 1000: // 전송 성공
			case 5201:
				ResourceManager.getDupChecker(mModuleName).reg(key_for_dup);
				n_res = updateResultOnSubmitReq(new String[] {""+file_cnt_real, msgkey, mSession.getId()}, UPDATE_SUBMIT_TYPE.SUCCESS);
				// A count of 0 means no row was updated.
				if (n_res == 0) // 이미 들어가 있다면
				{
					mLogModule.warn("can't update status before sending. U[{}] K=[{}] DA=[{}]", new Object[] {mSession.getId(), msgkey, RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, mData.get(MMSDBField.PHONE))});
				}
				if (n_res < 0)
				{
					setStatus(ABNORMAL);
				}
				break;

			// 4104 marks the row for retry without a final result and then pauses the thread for 5
			// seconds.
			case 4104: // insufficient amount
				mLogModule.warn("insufficeint count U=[{}] K=[{}] D=[{}] R=[{}]", new Object[] {mSession.getId(), msgkey, receiver, code});
			  n_res = updateResultOnSubmitReq(new String[] {msgkey}, UPDATE_SUBMIT_TYPE.RETRY);
			  if (n_res < 0)
			  {
			  	setStatus(ABNORMAL);
			  }

			  // 5 sec
			  Util.sleep(5000);
				break;

			default: // 그외 모든 실패
				// Any other code fails the row, and the server code is mapped to the local result
				// code.
				n_res = updateResultOnSubmitReq(new String[] {""+file_cnt_real, msgkey, mSession.getId()}, UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult(new String[]{ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code), Timex.toFormat14(), ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"), msgkey, ""}, UPDATE_RESULT_TYPE.NORMAL);
				if (n_res < 0)
				{
					setStatus(ABNORMAL);
				}
				break;
		} // end of switch

		// The short read timeout lets waitMessage return quickly while idle, so doNormal can pop
		// the next row.
		mNet.setSoTimeOut(1000); // 초당 메시지 보내기 위해서

		mLogModule.info("DAK U=[{}{}] K=[{}] D=[{}] R=[{}] NT=[{}] DBT=[{}]", new Object[] {mSession.getId(), subid, msgkey, receiver, code, String.valueOf(mNet.getLastUsedTime() - current_time), String.valueOf(mDBLogic.getRunningTime())});
		return 0; // 0 for success
	}

	// 응답이 없는 경우를 대비한 체크 로직
	void checkSubmitResponse(int timeout)
	{
		// Nothing to check when no submit is in flight.
		if (mLastDeliverPutTime <= 0) return;

		String msgkey = mData.get(MMSDBField.MSGKEY);
		// Called with twice the socket timeout after a read timeout and with 0 after a read error,
		// so after an error any in-flight submit is retried at once.
		if (System.currentTimeMillis() - mLastDeliverPutTime > timeout)
		{
			Log.getLogx("sys").error("[MV-2002]can't receive SubmitRes. timeout=[{}] K=[{}] s_res=[{}] ", new Object[] {mSocketTimeout, msgkey});
			// Marks the row for retry and counts one more try for its key; doNormalService later
			// compares that count with mRetryMaxCount.
			int n_res = updateResultOnSubmitReq(new String[] {msgkey}, UPDATE_SUBMIT_TYPE.RETRY);
			if (n_res < 0)
			{
				setStatus(ABNORMAL);
			}
			mRetryMgr.add(msgkey);
			setStatus(ABNORMAL);
		}
	}

	/**
	 * Ping Pong을 보내는 메서드
	 *
	 */
	public int doPingPong()
	{
		// The reply arrives later as header type "41" and is only logged by doNormalWaitMessage.
		mNet.Ping(mSession.getId(), mSession.getNPwd());
		Log.getLogx("sys").info("PING U=[{}]", new Object[] {mSession.getId()});
		return 0;
	}

	int doNormalWaitMessage()
	{
		// Reads one message: "20" is a report, "11" a submit acknowledgement, "41" a pong,
		// "ERROR_TIMEOUT" a read timeout, and anything else a read error. Only an acknowledgement
		// returns 1.
		String header_type = mNet.waitMessage();
		if ("20".equals(header_type))
		{
			doNormalReport();
			return 0;
		}
		else if ("11".equals(header_type))
		{
			checkDeliverAck();
			return 1;
		}
		else if ("41".equals(header_type))
		{
			Log.getLogx("sys").info("PONG U=[{}]", new Object[] {mSession.getId()});
			return 0;
		}
		else if ("ERROR_TIMEOUT".equals(header_type))
		{
			checkSubmitResponse(mSocketTimeout * 2);
			return 0;
		}
		else
		{
			Log.getLogx("sys").error(new StringBuilder("[MV-2002]read error. type=[").append(header_type).append("] err=[").append(mNet.getErrMsg()).append("]").toString(), new Object[] {});
			setStatus(ABNORMAL);
			checkSubmitResponse(0);
			return -1;
		}
	}


	ArrayList<Attach> makeAttachList(Map<String, String> params, String msg, String text_type)
	{
		// A negative FILE_CNT fails; a count of 0 returns an empty list, which doNormalService
		// accepts when the body is not blank.
		int file_cnt = Util.atoi(params.get(MMSDBField.FILE_CNT));

		if (file_cnt < 0)
		{
			Log.getLogx("sys").warn("FILE_CNT=[{}] is invalid", new Object[] {params.get(MMSDBField.FILE_CNT)});
			return null;
		}

		String filename = null;
		String fieldname = null;
		Attach attch = null;
		ArrayList<Attach> list = new ArrayList<Attach>();

		String FIELD_FILE_PREFIX = "FILE_PATH";
		for (int i=0; i<file_cnt; i++)
		{
			fieldname = new StringBuilder(FIELD_FILE_PREFIX).append(i+1).toString();
			// FILE_PATH1..FILE_PATHn are read; a missing column fails like a missing file.
			filename = params.get(fieldname);
			if (filename == null)
			{
				Log.getLogx("sys").error("[MV-3002]invalid file. field=[{}] filename=[{}]", new Object[] {fieldname, filename});
				return null;
			}

			if (filename.toUpperCase().indexOf("HTTP://") > -1 || filename.toUpperCase().indexOf("HTTPS://") > -1)
			{
				try
				{
					URL url = new URL(filename);

					// The download is named from the message key and the zero-based index.
					filename = mImageDownloader.downloadFromUrl(url, params.get(MMSDBField.MSGKEY), ""+i);

					if (filename == null || Filex.getSize(filename) < 0)
					{
						mLogModule.error("[MV-3003]can't save URL Image[{}] err=[{}]", new Object[] {filename, mImageDownloader.getErrMsg()});
						return null;
					}
					else
					{
						mLogModule.info("URL Image Downloaded. IMG[{}] FN[{}]", new Object[] {url, filename});
					}
				}
				catch (Exception e)
				{
					mLogModule.error("[MV-3003]can't init URL[{}] err=[{}]", new Object[] {filename, new StringBuilder(String.valueOf(e.getMessage())).append(mImageDownloader.getErrMsg()).toString()});
					return null;
				}
			}
			else
			{
				// Local names are resolved under the content root and must stay inside it and name
				// an existing file.
				filename = new StringBuilder(String.valueOf(mContentRootDir)).append(filename).toString();
				if (!isInsideContentRoot(filename) || !Filex.isFile(filename))
				{
					Log.getLogx("sys").error("[MV-3002]invalid file. field=[{}] filename=[{}]", new Object[] {fieldname, filename});
					return null;
				}
			}
			attch = new Attach();
			attch.setAttachFileName(filename);

			// 첨부 이름이 20자를 넘으면 media_<순번>.<확장자>로 바꾼다.
			if (attch.getAttachName().length() > 20)
			{
				String chagne_filename = new StringBuilder("media_").append(i).append(".").append(Filex.getExtension(attch.getAttachName())).toString();
				mLogModule.info("K=[{}] FN=[{}] CFN=[{}]", new Object[] {params.get(MMSDBField.MSGKEY), attch.getAttachName(), chagne_filename});
				attch.setAttachName(chagne_filename);
			}

			list.add(attch);
		}

		return list;
	}


	private boolean isInsideContentRoot(String path)
	{
		// With no content root every path is accepted.
		if (mContentRootDir == null || mContentRootDir.length() == 0) return true;
		try
		{
			// Canonical paths resolve ".." and links before the comparison.
			String base = new File(mContentRootDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator keeps "/data/mms2/x" from matching the root "/data/mms".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}


	/**
	 * Reconnects in order: close, new socket, BindReq, wait for a "31" reply, then require code
	 * 1000. Returns -1 on a socket or bind failure, -2 without a bind reply, -30 when the code is
	 * not 1000, and 1 when connected.
	 */
	public int doAbnormalForPacket()
	{
		mNet.close();
		// As in the Xroshot senders: no SubmitReq is in flight on a new line, so doNormal may pop.
		mLastDeliverPutTime = 0;

		if( !mNet.makeSocket(0) )
		{
			Log.getLogx("sys").error("[MV-2001]can't make socket. err=[{}]", new Object[] {mNet.getErrMsg()});
			return -1;
		}

		if (!mNet.BindReq(mSession.getId(), mSession.getNPwd(), mSession.getId()))
		{
			Log.getLogx("sys").error("[MV-2001]can't connect to ARREO MMS Server with=[{}]. err=[{}]", new Object[] {mSession, mNet.getErrMsg()});
			return -1;
		}

		String s_res = mNet.waitMessage();
		if (!"31".equals(s_res))
		{
			Log.getLogx("sys").error("[MV-2001]can't connect to ARREO MMS Server with=[{}]. err=[{}]", new Object[] {mSession, new StringBuilder("no bind response. res=[").append(s_res).append("] err=[").append(mNet.getErrMsg()).append("]").toString()});
			return -2;
		}

		// 1000 for authenticated
		if (!"1000".equals(mNet.getString(ARREOMMSField.Code)))
		{
			Log.getLogx("sys").error("[MV-2001]can't auth to ARREO MMS Server with=[{}]. code=[{}] desc=[{}]", new Object[] {mSession, mNet.getString(ARREOMMSField.Code), ResourceManager.getResultDescriptor(mModuleName).getDescription(s_res, mNet.getString(ARREOMMSField.Code))});
			return -30;
		}

		// Restores the configured read timeout, which checkDeliverAck lowers to 1000.
		mNet.setSoTimeOut(mSocketTimeout);

		Log.getLogx("sys").info(new StringBuilder("MMS").append(getClass().getSimpleName()).append("=[{}] is connected to ARREO MMS Server").toString(), new Object[] {mSession});

		return 1;
	}

}
