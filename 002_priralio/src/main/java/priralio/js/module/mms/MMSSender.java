/*
 * Sends message rows taken from the database to a remote message server over one YPacket
 * connection and writes each row's submit result back. The constructor builds the connection and
 * sets PREPARATION. doPreparation loads settings and then sets ABNORMAL, and doAbnormalForPacket
 * opens the socket and logs in. doNormalService checks a row, builds its attachment list and sends
 * a 2030 packet, keeping the row in mHtDeliver under its message key. checkDeliverAck reads the
 * 2031 reply, finds the row by that key and updates its status. In synchronous mode the ack is
 * read right after the send; in async mode a thread started after login reads it.
 */
package priralio.js.module.mms;

import java.io.File;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
import priralio.js.common.protocol.inner.LMC;

import bririvio.net.packet.YPacket;
import bririvio.net.packet.YPacketFileListMaker;
import bririvio.sql.FieldInfo;
import bririvio.util.Filex;
import bririvio.util.SpeedGun;
import bririvio.util.Time;
import bririvio.util.Timex;
import bririvio.util.Util;

/**
 * Each instance owns one YPacket connection built from the session's ip and port. Pending rows in
 * mHtDeliver, the module's retry manager and the duplicate checker tie sending to ack handling.
 */
public class MMSSender extends Sender {
	/**
	 * Base for relative FILE_PATHn values. After doPreparation it ends with a separator or is
	 * empty. When empty, paths are used as given and isInsideContentRoot accepts any path.
	 */
	String mContentRootDir = null;

	SpeedGun mSpeedGun = new SpeedGun();
	
	/**
	 * Template from config in which each ${URL} is replaced by the URL split off a URL-type
	 * message. doPreparation stops the module when it is empty.
	 */
	String mUrlMessage = null;

	RetryMgr mRetryMgr = null;
	ImageDownloader mImageDownloader = null;

	/**
	 * Raised to at least 1 in doPreparation. A key whose send count is above this is failed with
	 * code 9010 instead of being sent.
	 */
	int mRetryMaxCount = 1;	
	
    YPacket mNet = null;
	
	public MMSSender(SessionBean session, int module_type) {
		super(session, module_type);
		
		// The socket is not opened here; makeSocket runs in doAbnormalForPacket.
		mNet = new YPacket(mSession.getIp(), Util.atoi(mSession.getPort()));
		// 1 M
		mNet.setWriteBufferSize(1024*1024);
		
		mImageDownloader = new ImageDownloader();
		// The retry manager is looked up by module name, so senders of the same module share send
		// counts.
		mRetryMgr = ResourceManager.getRetryMgr(mModuleName);
		
		// Starts in PREPARATION; doPreparation later moves it to ABNORMAL, or to REQUEST_STOP on
		// bad config.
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
	public void close()
	{
	    mNet.close();
	}
	
	@Override
	public void preparation( )
	{
	}
	
	@Override
	public void doPreparation( )
	{
		super.doPreparation();

		mUrlMessage = ConfigInfo.MMS_URL_TAG;
		// URL-type messages cannot be rebuilt without the tag, so a missing tag stops the module
		// rather than failing rows one by one.
		if(mUrlMessage == null || mUrlMessage.length() < 1) {
			Log.getLogx("sys").error("[JMM-3002]mms.url.tag is invalid.");
			setStatus(REQUEST_STOP);
			return;
		}
		
		//< MMS 함수 전처리
		mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		// The directory check applies only to a non-empty path; an empty path means file paths are
		// taken as they stand.
		if(mContentRootDir.length() > 0 && !Filex.isDirectory(mContentRootDir)) {
			Log.getLogx("sys").error("[JMM-3001]mms.file.path=[{}] is invalid directory.", mContentRootDir);
			setStatus(REQUEST_STOP);
			return;
		}

		// Example: "/data/mms" becomes "/data/mms/" with a '/' separator, so "a.jpg" later joins
		// to "/data/mms/a.jpg". An empty root gets no separator, so paths stay as given.
		if(!mContentRootDir.endsWith("/") &&
		   !mContentRootDir.endsWith("\\") &&
		   mContentRootDir.length() > 0) {
			mContentRootDir = mContentRootDir + File.separator;
		}
		//> 

		// load config
		mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
		// A configured 0 or a negative count becomes 1.
		if(mRetryMaxCount < 1) mRetryMaxCount = 1;
		
		// Ends in ABNORMAL, not a running status, because doAbnormalForPacket is what opens the
		// socket and logs in.
		setStatus(ABNORMAL);

		
		return;
	}
	
	/**
	 * URL 타입 메시지일 경우 본문과 URL 태그로 메시지를 다시 만든다.
	 * @param text_type_in_db DB 의 메시지 타입
	 * @param msg 원본 메시지
	 * @return 변환된 메시지
	 */
	String checkUrlTypeAndMakeMessageAndTextType(String text_type_in_db, String msg)
	{
		// URL 타입이 아니면 그대로 반환
		if(!"1".equals(text_type_in_db)) return msg;

		int pos = msg.indexOf(" ");
		if(pos < 0) 
			return msg;

		String url   = msg.substring(0, pos);
		String message  = msg.substring(pos + 1);
		// A body that already holds <br> in any case is taken as HTML and not escaped. Otherwise
		// '&' is escaped first, so the '&' inside the entities added after it is not escaped
		// again.
		if(message.toLowerCase().indexOf("<br>") < 0) {
			message = message.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">","&gt;");
			message = message.replaceAll("\"", "&quot;");
			// 줄 앞에 공백을 살린다.
			message = message.replaceAll("  ", "&nbsp;&nbsp;");
			// CRLF is folded to LF first, so each line break yields one <BR>, not two.
			message = message.replaceAll("\r\n", "\n").replaceAll("\n", "<BR>");
		}

		msg = message 
				+ "<BR>"
				+ mUrlMessage.replaceAll("\\$\\{URL\\}", url) ;
		
		return msg;
	}	

	@Override
	public void doNormalService(Map<String, String> db_data) {
		int n_res = 0;
		// The "NUL" telco code is converted once here and written with every result update below.
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		String[] data = null;
		String query_id = "select_data_to_send";
		

		// When the DB logic defines select_data_to_send, values follow its parameter order. A
		// default value wins over the row's column, and a field with neither stays null. Later
		// code still reads fixed indexes 0 to 6, so the parameters must follow the same order as
		// the default layout below.
		if(mDBLogic.mHtVariables.get(query_id) != null) {
			ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);
			data = new String[variables.size()];
			for(int i = 0 ; i < variables.size() ; i++) {
				FieldInfo variable = variables.get(i);
				if(variable.getDefaultValue() != null) 
					data[i] = variable.getDefaultValue();
				else if(variable.getName() != null) 
					data[i] = db_data.get(variable.getName());
			}
		}
		else {
			// Index layout used from here on: 0 key, 1 phone, 2 request date, 3 body, 4 type, 5
			// sub id, 6 callback.
			data = new String[] {
					/*00*/  db_data.get(MMSDBField.MSGKEY),
					/*01*/	db_data.get(MMSDBField.PHONE), 
					/*02*/	db_data.get(MMSDBField.REQDATE), 
					/*03*/	db_data.get(MMSDBField.MSG), 
					/*04*/	db_data.get(MMSDBField.TYPE),  
					/*05*/	db_data.get(MMSDBField.ID), 
					/*06*/	db_data.get(MMSDBField.CALLBACK)};
		}
		
		/// Text 를 File 로 처리하는 구조일 경우 파일 읽기
		if("y".equals(ConfigInfo.MMS_USE_TEXTFILE)) {
			// In text-file mode the body comes from MSG_FILE when that file exists; otherwise the
			// MSG column is kept.
			String file = db_data.get(MMSDBField.MSG_FILE);
			if(file != null && Filex.isFile(file))
				data[3] = Filex.getText(file);
		}

		// Each rejection below follows one pattern: mark the submit FAIL, write a result code
		// mapped through the code mapper with the current 14-digit time, and set ABNORMAL when the
		// DB update returns a negative value.
		if(isSubmitTimeout(data[2])) {
			mLogModule.warn("old req time. K=[{}] RT=[{}]", data[0], data[2]);
			n_res = updateResultOnSubmitReq(new String [] { "0", data[0], mSession.getId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String [] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9011"), Timex.toFormat14(), telco, data[0], "" }, UPDATE_RESULT_TYPE.NORMAL);			
			if(n_res < 0) setStatus(ABNORMAL);
			return;
		}

		// A null body becomes empty so the length checks and getBytes below work.
		if(data[3] == null) data[3]="";
		
		// The text type comes from the converted message type and the raw body length, before the
		// URL rewrite. A null type rejects the row with 9008.
		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]), data[3].length());
		if(text_type == null) {
			mLogModule.warn("invalid msg type. K=[{}] DA=[{}] T=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), data[4]);
			n_res  = updateResultOnSubmitReq(new String [] { "0", data[0], mSession.getId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res  = updateResult(new String [] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9008"), Timex.toFormat14(), telco, data[0], "" }, UPDATE_RESULT_TYPE.NORMAL);			
			if(n_res < 0) setStatus(ABNORMAL);
			return;
		}
			
		//< URL Tag
		data[3] = checkUrlTypeAndMakeMessageAndTextType(data[4], data[3]);
		//> URL Tag

		String receiver = Util.getNumbers(db_data.get(MMSDBField.PHONE));
		if(receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid phone number K=[{}] DA=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String [] { "0", data[0], mSession.getId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String [] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0) setStatus(ABNORMAL);
			return;
		}
		
		// A null list means a bad FILE_CNT, a missing path or a failed download, and it rejects
		// the row with 9007.
		YPacketFileListMaker list_maker = makeAttachList(db_data, data[3]);
		if(list_maker == null) {
			mLogModule.warn("invalid attach file K=[{}] DA=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String [] { "0", data[0], mSession.getId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String [] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0) setStatus(ABNORMAL);
			return;
		}

		// 통신시 필요한 file 개수 지정
		int list_maker_size = list_maker.getFileInfoList().size();
		if(data[3] != null && data[3].trim().length() > 0) list_maker_size--;
		if(list_maker_size < 0) list_maker_size = 0;

		// A row with neither text nor attachments is rejected with 3002.
		if(list_maker_size == 0 && (data[3] == null || data[3].trim().length() == 0) ) {
			mLogModule.warn("message is null K=[{}] DA=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String [] { "0", data[0], mSession.getId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String [] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3002"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0) setStatus(ABNORMAL);
			return;
		}
		
		// The key is phone plus rewritten body. checkDeliverAck registers it after a successful
		// send, so a repeat of the same text to the same phone is refused with 9009.
		String key_for_dup   = data[1] + data[3];
		if( ResourceManager.getDupChecker(mModuleName).containsKey(key_for_dup) ) {
			mLogModule.warn("can't send. bsc same message(phone + msg) K=[{}] DA=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			n_res = updateResultOnSubmitReq(new String [] { list_maker_size + "", data[0], mSession.getId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String [] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			return;
		}

		// The test is strictly greater, so a key is still sent when its count equals the limit.
		// The count grows at each failed network send below. After the fail result is written, the
		// retry entry is dropped.
		if( mRetryMgr.getSendCount(data[0]) > mRetryMaxCount ) {
			mLogModule.warn("exceed retry count. K=[{}] DA=[{}]", data[0], RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]));
			n_res  = updateResultOnSubmitReq(new String [] { list_maker_size + "", data[0], mSession.getId() }, UPDATE_SUBMIT_TYPE.FAIL);
			n_res  = updateResult(new String [] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9010"), Timex.toFormat14(), telco, data[0], ""}, UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0) setStatus(ABNORMAL);  
			else mRetryMgr.delete(data[0]);
			return;
		}		

		// check LMS msg byte size > 2000 and change text type 'e'
		if(data[3].getBytes().length > 2000) text_type = "e";
		
		String rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
		String rmsg = Util.rtrim(text_type.equals("e") ? "" : data[3]);
		int rmsg_length = rmsg.length();
		String file_cnt  = db_data.get(MMSDBField.FILE_CNT);
		
		HashMap<String, String> net_data = new HashMap<String, String>();
				net_data.put(LMC.RS_CLI_KEY, data[0]);
				net_data.put(LMC.RS_MSG_TYPE, "1");
				net_data.put(LMC.RS_TXT_TYPE, text_type);
				net_data.put(LMC.RS_SUB_ID, data[5]);
				net_data.put(LMC.RS_SUBJECT, rsubject);
				net_data.put(LMC.RS_ORGADDR, data[6]);
				net_data.put(LMC.RS_DSTADDR, receiver);
				net_data.put(LMC.RS_CALLBACK, data[6]);
				net_data.put(LMC.RS_FILE_CNT, file_cnt);
				// Example: FILE_CNT "2" gives "MMS", "0" gives "LMS". With type "3" these become
				// "PUSHM" or "PUSHL".
				String svc_type = Util.atoi(file_cnt) > 0 ? "MMS" : "LMS";
				if("3".equals(data[4])) svc_type = "PUSH" + svc_type.substring(0, 1);
				net_data.put(LMC.RS_SVC_TYPE, svc_type);
			
		// The row is stored before sending so the ack reader, which may be another thread, can
		// find it. It is removed again if the send fails.
		mLastDeliverPutTime = System.currentTimeMillis();
		mHtDeliver.put(data[0], db_data);
		
		long current_time = System.currentTimeMillis();		
		
		// On a send failure the key's retry count is raised and the sender goes ABNORMAL, so the
		// connection is rebuilt.
		n_res = mNet.Send("2030", net_data, list_maker);
		if(n_res < 0) {
			mHtDeliver.remove(data[0]);
			Log.getLogx("sys").error("[JMM-2002]can't SubmitReq. err=[{}] T=[{}]", mNet.getErrMsg(), (System.currentTimeMillis() - current_time));
			mRetryMgr.add(data[0]);
			setStatus(ABNORMAL);
			return;
		}
		String subid = (data[5] != null && !"".equals(data[5])) ? "(" + data[5] + ")" : "";
		mLogModule.info("DLV U=[{}{}] K=[{}] DA=[{}] T=[{}]", 
								mSession.getId(),
								subid, 
								data[0],
								RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1]), 
								(mNet.getLastUsedTime() - current_time));
		// Only in synchronous mode is the ack read here; in async mode the deliver-ack thread
		// reads it.
		if(!mIsAsync && checkDeliverAck() < 0) {
			Log.getLogx("sys").warn("checkDeliverAck return error");		
		}
	}
	
	/**
	 * Reads one reply and returns 100 for a 2021 pong and 0 on a read timeout. It returns -1 for
	 * any other non-2031 reply and -2 when the key has no pending row. For a 2031 reply it returns
	 * the server's result code.
	 */
	@Override
	public int checkDeliverAck() {
		long current_time = System.currentTimeMillis();	
		String s_res = mNet.waitMessage();

		// In async mode pongs arrive on this same socket, so they are handled here; doPingPong
		// doesn't wait for them.
		if("2021".equals(s_res)) {
            int result = LMC.convertResultToPast(mModuleType, mNet.getInt(LMC.RS_RSLT) + "");
            if(result == 0) {
                mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
            }
            else {
  	              mLogModule.info("PONG T=[SEND] U=[{} R=[{}] D=[{}]", mSession.getId(), result+"", mNet.getString(LMC.RS_DESC));
            }
            return 100;
        }
        else if("SSERR_NODATA".equals(s_res)) {
			mLogModule.error("[JMM-2004]Socket Timeout. Remove DLV Data  C=[{}]", mHtDeliver.size() + "");
			mHtDeliver.clear();
			return 0;
		}
        else if(!"2031".equals(s_res)) {
        	Log.getLogx("sys").error("[JMM-2100]can't receive SubmitRes. U=[{}] s_res=[{}] err=[{}] T=[{}]", mSession.getId(), s_res, mNet.getErrMsg(), (System.currentTimeMillis() - current_time) + "");
        	setStatus(ABNORMAL);
        	return -1;
        }
		
		int n_code = mNet.getInt(LMC.RS_RSLT);
			String code = n_code + "";
			// The client key echoes the RS_CLI_KEY sent by doNormalService, which is the row's
			// MSGKEY.
			String cli_key = mNet.getString(LMC.RS_CLI_KEY);
			Map<String,String> db_data = mHtDeliver.get(cli_key);
			if(db_data == null) { // 해당 클라이언트 키값의 데이터가 널 일때
				Log.getLogx("sys").warn("DeliverAck data don't search MSGKEY=[{}]", cli_key);
				return -2;
			}

		// The retry entry is cleared as soon as any reply for the key arrives, whatever its
		// result.
		mRetryMgr.delete(cli_key);

			String subid = (db_data.get(MMSDBField.ID) != null && !db_data.get(MMSDBField.ID).equals("")) ? "(" + db_data.get(MMSDBField.ID) + ")" : "";
			String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		// The body is rebuilt the same way doNormalService built it (text file, null to empty, URL
		// rewrite), so the dup key and attachment count match those used at send time.
		// makeAttachList runs again, including any URL downloads.
		String msg = db_data.get(MMSDBField.MSG);
		if("y".equals(ConfigInfo.MMS_USE_TEXTFILE)) {
			String file = db_data.get(MMSDBField.MSG_FILE);
			if(file != null && Filex.isFile(file))
				msg = Filex.getText(file);
		}
		if(msg == null) msg = "";

		msg = checkUrlTypeAndMakeMessageAndTextType(db_data.get(MMSDBField.TYPE), msg);
		String key_for_dup = db_data.get(MMSDBField.PHONE) + msg;
		YPacketFileListMaker list_maker = makeAttachList(db_data, msg);
		
		// stringlist 에 img 와 text 를 포함한 TextFile 이 포함되어 있다.
		int list_maker_size = 0;
		// If the list can't be rebuilt, the FILE_CNT column is used as the attachment count.
		if(list_maker != null) {
			list_maker_size = list_maker.getFileInfoList().size();
			if(msg != null && msg.trim().length() > 0) list_maker_size--;
		}
		else list_maker_size = Util.atoi(db_data.get(MMSDBField.FILE_CNT));
		if(list_maker_size < 0) list_maker_size = 0;
		mLogModule.info("DAK U=[{}{}] K=[{}] DA=[{}] R=[{}] C=[{}] T=[{}]", 
								mSession.getId(),
								subid, 
								cli_key,
								RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, db_data.get(MMSDBField.PHONE)), 
								code,
								mNet.getString(LMC.RS_REMAIN_CNT),
								String.valueOf(mNet.getLastUsedTime() - current_time));

		int n_res = -1;
		switch(n_code) {
			// Codes 1000 and 5201 both count as success. The dup key is registered before the
			// status update.
			case 1000:  // 성공
			case 5201:
				ResourceManager.getDupChecker(mModuleName).reg(key_for_dup);
				
				n_res = updateResultOnSubmitReq(new String [] { list_maker_size + "", cli_key, mSession.getId() }, UPDATE_SUBMIT_TYPE.SUCCESS);
				// A result of 0 means no row was updated, which is only warned about; a negative
				// result is a DB error and sets ABNORMAL.
				if(n_res == 0) {
					mLogModule.warn("can't update status after sending. U[{}] K=[{}]", mSession.getId(), cli_key);
				}
				if(n_res < 0) setStatus(ABNORMAL);
	
				break;
			// For 4900 the submit is marked RETRY by key alone, and the calling thread then sleeps
			// 5 seconds before going on.
			case 4900:
				n_res = updateResultOnSubmitReq(new String [] { cli_key }, UPDATE_SUBMIT_TYPE.RETRY);
				mLogModule.warn("insufficeint count U=[{}{}] K=[{}] R=[{}] C=[{}]", mSession.getId(), subid, cli_key, code, mNet.getString(LMC.RS_REMAIN_CNT));
				if(n_res < 0) setStatus(ABNORMAL);
				
				Util.sleep(5000);
				break;
			// Any other code fails the row, writing the server code mapped through the code mapper
			// as the result.
			default:
				n_res = updateResultOnSubmitReq(new String [] { list_maker_size + "", cli_key, mSession.getId() }, UPDATE_SUBMIT_TYPE.FAIL);
				n_res = updateResult(new String [] { ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code), Timex.toFormat14(), telco, cli_key, "" }, UPDATE_RESULT_TYPE.NORMAL);	
				if(n_res < 0) setStatus(ABNORMAL);
	
				break;
		}

			
		// The pending row is removed for every code that reaches the switch.
		mHtDeliver.remove(cli_key);
			
		return n_code;
	}
	
	/**
	 * Builds the upload list: msg.txt from a non-blank body, then one entry per FILE_PATHn. Any
	 * bad entry returns null, so the caller rejects the whole message.
	 */
	YPacketFileListMaker makeAttachList(Map<String, String> params, String msg ) {
		YPacketFileListMaker list_maker = new YPacketFileListMaker();

		// 텍스트 파일을 첨부
		if( msg != null && msg.trim().length() > 0) {
			list_maker.addText(msg, "msg.txt", "text/plain");
		}

		//< 첨부 파일 추가하기
		int file_cnt = Util.atoi(params.get(MMSDBField.FILE_CNT));
		if(file_cnt < 0) {
			Log.getLogx("sys").warn("FILE_CNT=[{}] is invalid", params.get(MMSDBField.FILE_CNT));
			return null;
		}
		
			String filepath = null;
			String fieldname	= null;
			
		for(int i = 0; i < file_cnt; i++) {
			// Field names are 1-based. Example: file_cnt 2 reads FILE_PATH1 and FILE_PATH2.
			fieldname = "FILE_PATH" + String.valueOf(i+1);
			filepath = params.get(fieldname);
			if(filepath == null) {
				Log.getLogx("sys").warn("invalid file. field=[{}] filename=[{}]", fieldname, filepath);
				return null;
			}
			if(filepath.toUpperCase().indexOf("HTTP://") > -1 || filepath.toUpperCase().indexOf("HTTPS://") > -1) {
                try {
                    URL url = new URL(filepath);
										filepath = mImageDownloader.downloadFromUrl(url, params.get(MMSDBField.MSGKEY), String.valueOf(i));
                    if(filepath == null || Filex.getSize(filepath) < 0) {
                    	mLogModule.error("[JMM-3003]can't save URL Image[{}] err=[{}]", filepath, mImageDownloader.getErrMsg());
                    	return null;	
                    }
                    mLogModule.info("URL Image Downloaded. IMG[{}] FN[{}]", url, filepath);
                } catch (Exception e) {
                	mLogModule.error("[JMM-3003]can't init URL[{}] err=[{}]", filepath, e.getMessage() + mImageDownloader.getErrMsg());
                	return null;
    			}
			}
			else {
				// Example: root "/data/mms/" and "img/a.jpg" give "/data/mms/img/a.jpg". A value
				// like "../x" normalizes outside the root and is rejected.
				filepath = mContentRootDir + filepath;
				if(!isInsideContentRoot(filepath) || !Filex.isFile(filepath)) {
					Log.getLogx("sys").warn("invalid file. field=[{}] filename=[{}]", fieldname, filepath);
					return null;
				}
			}
			if (filepath != null) {
				File file = new File(filepath);
				String fileName = file.getName();
				// Every attachment gets the same type string, whatever its extension.
				String fileType = "jpeg/image";
				list_maker.addFile(filepath, fileName, fileType);
			}
		}
		//> 첨부파일 추가하기
		
		return list_maker;
	}

	/**
	 * Both paths are made absolute and normalized, then compared element by element.
	 * "/data/mms2/a" is therefore not inside "/data/mms". An empty root accepts any path, and a
	 * path that can't be parsed returns false.
	 */
	private boolean isInsideContentRoot(String path) {
		if(mContentRootDir == null || mContentRootDir.length() == 0) return true;
		try {
			Path base = Paths.get(mContentRootDir).toAbsolutePath().normalize();
			Path target = Paths.get(path).toAbsolutePath().normalize();
			return target.startsWith(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	/**
	 * Sends a 2020 ping with count "1" and the current yyyyMMddHHmmss time. In synchronous mode it
	 * waits for 2021 and returns 0, or -1 for anything else; in async mode it returns 0 after the
	 * send.
	 */
	@Override
	public int doPingPong() {
		HashMap<String, String> net_data = new HashMap<String, String>();
				net_data.put(LMC.RS_NUM, "1");
				net_data.put(LMC.RS_TIME, new Time("yyyyMMddHHmmss").toFormat());

		if(mNet.Send("2020", net_data) < 0) {
			mLogModule.error("[JMM-2002]can't ping. err=[{}]", mNet.getErrMsg());
			return -1;
		}

        mLogModule.info("PING T=[SEND] U=[{}]", mSession.getId());

		// 비동기 접속일때는 Ping 응답시점을 Deliver Ack  Thread 에서 처리한다.
		if(!mIsAsync) {
			String s_res = mNet.waitMessage();
                if("2021".equals(s_res)) {
                	int result = LMC.convertResultToPast(mModuleType, mNet.getInt(LMC.RS_RSLT) + "");
                    // Result 1000 is logged briefly; any other result is logged with the server's
                    // description.
                    if(result == 1000) {
                        mLogModule.info("PONG T=[SEND] U=[{}]", mSession.getId());
                    }
                    else {
                        mLogModule.info("PONG T=[SEND] U=[{}] R=[{}] D=[{}]", mSession.getId(), result, mNet.getString(LMC.RS_DESC));
                    }
                    return 0;
                }
                else {
                	Log.getLogx("sys").error("[JMM-2002]can't recv pong. s_res=[{}] err=[{}]", s_res, mNet.getErrMsg());
                    return -1;
                }
		}
		
		return 0;
	}

    /**
     * Rebuilds the session by opening a socket, sending a 2010 login with the session id,
     * password, SEND/MMS types and client info, and expecting 2011 with result "1000". Each
     * failure sets a reconnection status string. It returns -1 for socket or send errors, -2 with
     * no bind reply, -30 on auth failure, and 1 on success.
     */
    @Override
	public int doAbnormalForPacket() {
    	//< release deliver ack thread
    	if(mDeliverAckThread != null) {
    		mDeliverAckThread = null;
    	}
    	// Rows sent on the old connection are forgotten without a result write.
    	mHtDeliver.clear();
		//> 

		//< socket open
		if(!mNet.makeSocket()){
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
			Log.getLogx("sys").error("[JMM-2001]can't make socket. err=[{}]", mNet.getErrMsg());
			return -1;
		}
		//> 

		//< login
		
		HashMap<String, String> net_data = new HashMap<String, String>();
				net_data.put(LMC.COM_ID, mSession.getId());
				net_data.put(LMC.COM_PW, mSession.getNPwd());
				net_data.put("SESSION_TYPE", "SEND");
				net_data.put("SERVICE_TYPE", "MMS");
				net_data.put("CLIENT_INFO", ConfigInfo.APP_INFO);
		
		if(mNet.Send("2010", net_data) < 0) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			Log.getLogx("sys").error("[JMM-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, mNet.getErrMsg());
			return -1;
		}
		
		String s_res = mNet.waitMessage();
		if(!"2011".equals(s_res)) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
			Log.getLogx("sys").error("[JMM-2001]can't connect to LGU+ MMS Server with=[{}]. err=[{}]", mSession, "no bind response. res=[" + s_res + "] err=[" + mNet.getErrMsg() + "]");
			return -2;
		}

        String code = mNet.getString(LMC.RS_RSLT);
        if(!code.equals( "1000" )) {
			ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_AUTH_FAIL");
			Log.getLogx("sys").error("[JMM-2001]can't auth to LGU+ MMS Server with=[{}]. code=[{}] desc=[{}]", mSession, code, mNet.getString(LMC.RS_DESC));
			return -30;
        }
		//< 

		// SO TIMEOUT 재설정
		mNet.setSoTimeOut(mSocketTimeout);
		
		// Deliver Ack 처리 스레드 기동
		if(mIsAsync) startDeliverAckThread();
		//> 
		
		Log.getLogx("sys").info( getName() + "=[{}] is connected to LGU+ MMS Server", mSession);
		
		return 1;
	}	
}
