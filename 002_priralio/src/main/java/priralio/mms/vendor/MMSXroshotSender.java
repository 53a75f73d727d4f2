/*
 * Sends MMS records from a send queue to the Xroshot messaging service over a packet connection
 * and writes each outcome back to the database. The constructor builds the main client from a
 * random 128-character slice of a per-session certificate file, preparation() reads and checks the
 * configuration, and doAbnormalForPacket() connects and logs in again. Each doNormal() pass either
 * pings or hands one queued record to doNormalService(), and then reads one server message through
 * doNormalWaitMessage(), which dispatches login, report, send-ack and ping replies. Only one send
 * is outstanding at a time: mLastDeliverPutTime is set before reqSend and cleared by
 * checkDeliverAck(), which reuses mData and mKeyForDup from that send.
 */
package priralio.mms.vendor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import priralio.common.api.lgu.ContentTypeMaker;
import priralio.common.api.xroshot.XroshotAttach;
import priralio.common.api.xroshot.XroshotPacket;
import priralio.common.conf.ConfigInfo;
import priralio.common.db.field.MMSDBField;
import priralio.common.log.Log;
import priralio.common.module.Sender;
import priralio.common.resource.ResourceManager;
import priralio.common.resource.retry.RetryMgr;
import priralio.common.util.MsgTypeConv;
import priralio.common.util.RegularExpression;
import priralio.common.util.SessionBean;

import org.jdom.Element;

import bririvio.sql.FieldInfo;
import bririvio.util.Filex;
import bririvio.util.Timex;
import bririvio.util.Util;

public class MMSXroshotSender extends Sender {
	
	/**
	 * Address passed to recommend() during reconnection to look up a server host and port;
	 * preparation() stops the sender if it is empty.
	 */
	String mCertUrl = "";
	/**
	 * Also copied into mUploadAddress, so image uploads are sent to this address.
	 */
	String mTCSMSGUrl = "";
	
	String mContentRootDir = null;
	/**
	 * Template added after URL-type messages; every ${URL} in it is replaced by the first word of
	 * the message.
	 */
	String mUrlMessage = null;
	
	RetryMgr mRetryMgr = null;
	ContentTypeMaker mContentTypeMaker = null;
	/**
	 * Highest send count a message key may have in the retry manager before it is failed instead
	 * of sent; preparation() forces it to at least 1.
	 */
	int mRetryMaxCount = 1;
	
	/**
	 * Main connection: authentication, login, pings, storage requests, sends and inbound reports
	 * all go through it, and lastElement() holds the response read most recently.
	 */
	XroshotPacket mMas = null;
	/**
	 * Built with empty credentials and used only for the fileUpload step between reqStorage and
	 * reqFinishUpload.
	 */
	XroshotPacket mMasUpload = null;
	
	/**
	 * Record most recently popped from the send queue; checkDeliverAck reads it when the ack
	 * arrives, which relies on only one send being outstanding at a time.
	 */
	Map<String,String> mData = null;
	
	/**
	 * Start offset of the 128-character certificate slice given to mMas; reqLogin receives the
	 * same offset later.
	 */
	int mCertkeyPosition = 0;
	
	String mUploadAddress = "";
	String mUploadPort = "";
	
	/**
	 * Time of the last successful ping request; doNormal pings instead of sending once more than
	 * 60000 ms have passed since then.
	 */
	long mLastAliveTime = System.currentTimeMillis();
	
	/**
	 * Receiver plus final message text of the send in flight, stored before reqSend and registered
	 * with the duplicate checker only when the ack reports success.
	 */
	String mKeyForDup = null;
		
	//////////////////////////////////////////////////////////////////////////////
	/**
	 * constructor
	 * @param session
	 * @param module_type
	 */
	public MMSXroshotSender(SessionBean session,int module_type) {
		super(session,module_type);
		mRetryMgr = ResourceManager.getRetryMgr(mModuleName);
		
		// Each session needs its own certificate text file in the module's pem directory; without
		// it the sender requests a stop before either client is built.
		String cert_file = ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/pem/" + mSession.getId() + ".cert";
		
		if(!Filex.isFile(cert_file)) {
			Log.getLogx("sys").error(this.getClass().getSimpleName() +"=[{}] stop.",mSession.getId());
			setStatus(REQUEST_STOP);
			return;
		}
		
		String certkey = Filex.getText(cert_file);
		
		// nextInt(length - 128) gives an offset from 0 to length - 129, so the 128-character
		// substring always fits; a 1000-character file gives an offset in 0..871. The text must be
		// longer than 128 characters, since nextInt rejects a bound of zero or less.
		mCertkeyPosition =  new Random().nextInt(certkey.length()-128);
		
		mMas = new XroshotPacket(mSession.getId(), mSession.getNPwd(), mSession.getId(), certkey.substring(mCertkeyPosition,mCertkeyPosition+128),Log.getLogx("sys"));
		mMasUpload = new XroshotPacket("", "", "", "",Log.getLogx("sys"));
		
		Log.getLogx("sys").info(this.getClass().getSimpleName() +"=[{}] starts.",mSession.getId());
		setStatus(PREPARATION);
	}
	
	@Override
	public long getLastUsedTime() {
		return mMas.getLastUsedTime();
	}
	
	@Override
	public boolean isConnected() {
		return mMas.isConnected();
	}
	
	@Override
	public void close() {
		mMas.close();
		mMasUpload.close();
	}

	/////////////////////////////////////////////////////////////////////////////////
	@Override
	public void preparation() {
		mUrlMessage = ConfigInfo.MMS_URL_TAG;
		if(mUrlMessage == null || mUrlMessage.length() < 1) {
			Log.getLogx("sys").error("[MV-3002]mms.url.tag is invalid.");
			setStatus(REQUEST_STOP);
			return;
		}
		
		mCertUrl = ConfigInfo.get("Xroshot.mas.url");
		
		if(mCertUrl == null || mCertUrl.length() < 1) {
			Log.getLogx("sys").error("[MV-3002]Xroshot.mas.url is invalid.");
			setStatus(REQUEST_STOP);
			return;
		}
		Log.getLogx("sys").info("Xroshot.mas.url : [{}]" ,mCertUrl);
		
		mTCSMSGUrl = ConfigInfo.get("Xroshot.tscmsg.url");
		
		if(mTCSMSGUrl == null || mTCSMSGUrl.length() < 1) {
			Log.getLogx("sys").error("[MV-3002]Xroshot.tscmsg.url is invalid.");
			setStatus(REQUEST_STOP);
			return;
		}
		Log.getLogx("sys").info("Xroshot.tscmsg.url : [{}]" ,mTCSMSGUrl);
		mUploadAddress = mTCSMSGUrl;
		
		mContentRootDir = ConfigInfo.MMS_FILE_PATH;
		// An empty mms.file.path is accepted and stays empty; a non-empty one must be an existing
		// directory, and a separator is added if it lacks one.
		if(mContentRootDir.length() > 0 && !Filex.isDirectory(mContentRootDir)) {
			Log.getLogx("sys").error("[MV-3002]mms.file.path=[{}] is invalid directory.",mContentRootDir);
			setStatus(REQUEST_STOP);
			return;
		}
		
		if(!mContentRootDir.endsWith("/") && !mContentRootDir.endsWith("\\") && mContentRootDir.length() > 0) {
			mContentRootDir += File.separator;
		}

		mContentTypeMaker = new ContentTypeMaker();
		// A missing or unreadable content.map only logs a warning, and preparation continues.
		if(!mContentTypeMaker.reload(ConfigInfo.HOME_DIR + "/conf/" +"content.map")) {
			Log.getLogx("sys").warn("can't read content.map. err=[{}]",mContentTypeMaker.getErrMsg());
		}
		
		mRetryMaxCount = ConfigInfo.MMS_RETRY_COUNT;
		if(mRetryMaxCount < 1 ) mRetryMaxCount = 1;
		
		mSocketTimeout = 100;
	}
	
	String checkUrlTypeAndMakeMessageAndTextType(String text_type_in_db, String msg) {		
		// Only messages of type "1" whose text contains a space are rewritten; any other message
		// is returned unchanged.
		if(!"1".equals(text_type_in_db)) return msg;
		int pos = msg.indexOf(" ");
		if(pos < 0) return msg;
		
		// 여기까지 왔다면 url 메시지이다. 앞에 url을 만든다.
		String url="", message = "";
		// Text before the first space is the URL and the rest is the body, so "X a<b" gives url
		// "X" and body "a<b".
		url = msg.substring(0,pos);
		message = msg.substring(pos+1);

		// Table이 아닌 메시지만 변환한다.

		if(message.toLowerCase().indexOf("<br>") >= 0) {
			// table 형식 메시지 일때
			
		}	else {
			// 일반 메시지 일때
			message = message.replaceAll("&","&amp;").replaceAll("<", "&lt;");
			// The & replacement runs first so the entities made here are not escaped a second
			// time; body "a<b" becomes "a&lt;b".
			message = message.replaceAll(">","&gt;").replaceAll("\"","&quot;");
			// Each pair of spaces becomes two &nbsp; entities, so runs of spaces stay visible.
			message = message.replaceAll("  ","&nbsp;&nbsp;");
			// CRLF is collapsed to LF before LF becomes <BR>, so one CRLF yields one <BR>, not
			// two.
			message = message.replaceAll("\r\n","\n").replaceAll("\n","<BR>");
		}

		// URL 이미지로 변환
		msg = message+"<BR>"+mUrlMessage.replaceAll("\\$\\{URL\\}",url);
		
		// For the example the result is "a&lt;b<BR>" followed by the URL template with ${URL}
		// replaced by "X".
		return msg;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void doNormal() {
		// mIsSending is true only while this pass sends or pings; it goes back to false when the
		// queue is empty.
		mIsSending = false;
		
		// A non-zero mLastDeliverPutTime means a send still waits for its res_send_message_all
		// ack, so no new record is taken until checkDeliverAck or a reconnect clears it.
		if(mLastDeliverPutTime == 0) {
			// 1. delver msg
			mIsSending = true;
			
			// Once 60 s have passed since the last successful ping, this pass sends a ping instead
			// of a record.
			if(System.currentTimeMillis() - mLastAliveTime  > 60000) {
				if(doPingPong() < 0) {
					setStatus(ABNORMAL);
				}
			} else {
				mData = (Map<String,String>)mSendQue.pop();
				if(mData == null) {
					mIsSending = false;
					// While idle, the database connection is checked when the DB logic has been
					// inactive for over 20 s, and a failed check makes the sender ABNORMAL.
					if(System.currentTimeMillis() - mDBLogic.lastActiveTime() > 20000) {
						if(!mDBLogic.checkConnection()) {
							setStatus(ABNORMAL);
						}
					}
				} else {
					doNormalService(mData);
				}
			}
		}
		
		// 2. waitMessage
		int n_res =  doNormalWaitMessage();

		// The wait above runs on every pass, whether or not a send is outstanding, so reports and
		// acks keep being read.
		if(n_res < 0 ) {
			return;
		}
	} // End of doNormal()
	
	@Override
	public void doNormalService(Map<String,String> db_data) {
		int n_res = 0;
		// Telco value stored with every locally made failure, taken from the schema converter's
		// mapping of "NUL".
		String telco = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");
		
		String[] data = null;
		String query_id = "select_data_to_send";
		// When select_data_to_send has configured parameters, data is filled in their order, a
		// default value winning over the record field; later steps read data[0] to data[6], so
		// that order must match the fixed layout below.
		if(mDBLogic.mHtVariables.get(query_id) != null) {			
			ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);
			
			data = new String[variables.size()];
			
			for(int i=0;i<variables.size();i++) {
				FieldInfo variable = variables.get(i);
				if(variable.getDefaultValue() != null) {
					data[i] = variable.getDefaultValue();
				} else if(variable.getName() != null) {
					data[i] = db_data.get(variable.getName());
				}
			}			
		} else {
			data  = new String[] {db_data.get(MMSDBField.MSGKEY),db_data.get(MMSDBField.PHONE),db_data.get(MMSDBField.REQDATE),db_data.get(MMSDBField.MSG),db_data.get(MMSDBField.TYPE),db_data.get(MMSDBField.ID),db_data.get(MMSDBField.CALLBACK)}; 			
		}
		
		//    0             1           2         3       4      5      6
		// MSGKEY, phone, reqDate,message and image path, type, id, callback

		if("y".equals(ConfigInfo.MMS_USE_TEXTFILE)) {
			// With MMS_USE_TEXTFILE set to "y", text from the file named in MSG_FILE replaces the
			// database text when that file exists.
			String file = db_data.get(MMSDBField.MSG_FILE);
			if(file != null && Filex.isFile(file)) {
				// message in file 
				data[3] = Filex.getText(file);
			}
		}
		
		// 1. Check SEND REQ TIME
		if(isSubmitTimeout(data[2])) {
			mLogModule.warn("old req time. K=[{}] RT=[{}]",data[0],data[2]);
			// Each local rejection makes two updates: a FAIL submit update, then a result row with
			// a mapped internal code, the current time and the NUL telco. Only the second update's
			// result is checked, and a failure makes the sender ABNORMAL.
			n_res = updateResultOnSubmitReq(new String[] {"0",data[0],mSession.getId()},UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9011"),Timex.toFormat14(),telco,data[0],""},UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0 )	setStatus(ABNORMAL);
			return;
		}
		
		// 2. Check MSG
		if(data[3] == null) data[3] = "";

		// The Xroshot text type comes from the converted message type and the text length; null
		// means the record fails with mapped code 9008.
		String text_type  = MsgTypeConv.convForXroshot(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(data[4]),data[3].length());
		if(text_type == null) {
			mLogModule.warn("invalid msg type. K=[{}] DA=[{}] T=[{}]"
					,data[0]
					,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
					, data[4]
					);
			n_res = updateResultOnSubmitReq(new String[] {"0",data[0],mSession.getId()},UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9008"),Timex.toFormat14(),telco,data[0],""},UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0 )	setStatus(ABNORMAL);
			return;
		}
		
		// check-2-2 http:// or www. and check is over text.
		data[3] = checkUrlTypeAndMakeMessageAndTextType(data[4],data[3]);
		
		// 3. Check RECEIVER
		String receiver = Util.getNumbers(db_data.get(MMSDBField.PHONE));
		// The receiver is taken from the raw PHONE field through Util.getNumbers; a null or empty
		// result fails the record with code 9002, while data[1] is what is sent.
		if(receiver == null || receiver.length() == 0) {
			mLogModule.warn("invalid K=[{}] DA=[{}]",data[0],RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver));
			n_res = updateResultOnSubmitReq(new String[] {"0",data[0],mSession.getId()},UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9002"),Timex.toFormat14(),telco,data[0],""},UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0 )	setStatus(ABNORMAL);
			return;
		}

		// 4. make attach list 
		ArrayList<XroshotAttach> attach_list = makeAttachList(db_data, data[3], text_type);

		// A null list means FILE_CNT was negative or a listed file path is not an existing file.
		if(attach_list == null) {
			n_res = updateResultOnSubmitReq(new String[] {"0",data[0],mSession.getId()},UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9007"),Timex.toFormat14(),telco,data[0],""},UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0 )	setStatus(ABNORMAL);
			return;
		}
		
		// With no attachments and blank text there is nothing to send, so the record fails with
		// mapped code 3002.
		if(attach_list.size() == 0 && (data[3] == null || data[3].trim().length() == 0) ) {
			mLogModule.warn("message is null K=[{}] DA=[{}]"
					,data[0]
					,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)
					);
			n_res = updateResultOnSubmitReq(new String[] {"0",data[0],mSession.getId()},UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "3002"),Timex.toFormat14(),telco,data[0],""},UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0 )	setStatus(ABNORMAL);
			return;
		}
		
		String message_sub_type = text_type;
		
		// Each IMG attachment is uploaded in turn: reqStorage and the next message read on mMas
		// supply an AuthTicket and a Path, fileUpload on mMasUpload sends the file, then
		// reqFinishUpload and the next read on mMas finish it. Any failed step makes the sender
		// ABNORMAL and writes nothing to the database.
		for(int i=0;i<attach_list.size();i++) {
			XroshotAttach attach = attach_list.get(i);
			// upload image attachments to storage
			if(attach.getContentType().equals("IMG")) {
				n_res = mMas.reqStorage(data[0],attach.getContentName());
				if(n_res < 0) {
					mLogModule.error("[MV-2002]can't reqStorage. err=[{}]",mMas.getErrMsg());
					setStatus(ABNORMAL);
					return;
				}
				
				n_res = mMas.nextMsg();
				if(n_res < 0) {
					mLogModule.error("[MV-2002]can't receive reqStorage. err=[{}]",mMas.getErrMsg());
					setStatus(ABNORMAL);
					return;
				}
				
				String auth_ticket = mMas.lastElement().getChildTextTrim("AuthTicket");
				attach.setUploadPath(mMas.lastElement().getChildTextTrim("Path"));
				
				HashMap<String,String> params = mMasUpload.fileUpload(attach.getUploadPath(),mUploadAddress,attach.getContentFileName(),auth_ticket);
				
				if(params == null) {
					mLogModule.error("[MV-2002]can't fileUpload. err=[{}]",mMas.getErrMsg());
					setStatus(ABNORMAL);
					return;
				}
				
				n_res = mMas.reqFinishUpload(data[0], attach.getUploadPath(),attach.getContentLength());
				
				if(n_res < 0) {
					mLogModule.error("[MV-2002]can't reqFinishUpload. err=[{}]",mMas.getErrMsg());
					setStatus(ABNORMAL);
					return;
				}
				
				n_res = mMas.nextMsg();
				if(n_res < 0) {
					mLogModule.error("[MV-2002]can't receive reqFinishUpload. err=[{}]",mMas.getErrMsg());
					setStatus(ABNORMAL);
					return;
				}
				
				// Any uploaded image switches the sub-type to "3"; otherwise the text type is used
				// as the sub-type.
				message_sub_type = "3";
			}
		}
			
		// 6. Check Dup Message
		String key_for_dup = data[1] +data[3]; // receiver numbers + msg			
		// The key combines data[1] with the message after URL rewriting and is kept in mKeyForDup,
		// because checkDeliverAck registers it only after a successful ack.
		mKeyForDup = key_for_dup;
		// A key already registered blocks the send with code 9009; this branch does not check the
		// result of its updates.
		if(ResourceManager.getDupChecker(mModuleName).containsKey(key_for_dup)) {
			mLogModule.warn("can't send. bsc same message(phone + msg) K=[{}] DA=[{}]"
					,data[0]
					,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
					);
			n_res = updateResultOnSubmitReq(new String[] {""+attach_list.size(),data[0],mSession.getId()},UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9009"),Timex.toFormat14(),telco,data[0],""},UPDATE_RESULT_TYPE.NORMAL);
			return;
		}
		
		// 7. Chck Retry Count
		if(mRetryMgr.getSendCount(data[0]) > mRetryMaxCount) {
			// When getSendCount exceeds mRetryMaxCount (a count of 2 for a maximum of 1), the
			// record fails with 9010, and the key is removed from the retry manager once the
			// result row is written.
			mLogModule.warn("exceed retry count. K=[{}] DA=[{}]"
					,data[0]
					,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, data[1])
					);
			n_res = updateResultOnSubmitReq(new String[] {""+attach_list.size(),data[0],mSession.getId()},UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, "9010"),Timex.toFormat14(),telco,data[0],""},UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0 ) {
				setStatus(ABNORMAL);
			} else {
				mRetryMgr.delete(data[0]);
			}
			return;
		}
		
		// 8. SEND
		String rsubject = Util.rtrim(db_data.get(MMSDBField.SUBJECT));
		// The subject is escaped for markup, & first so the later entities are not doubled, and '
		// becomes &apos;.
		rsubject = rsubject.replaceAll("&","&amp;").replaceAll("<","&lt;");
		rsubject = rsubject.replaceAll(">","&gt;").replaceAll("\"","&quot;");
		rsubject = rsubject.replaceAll("'","&apos;");

		// For text type "e" Content is sent empty; otherwise it is the message with trailing
		// whitespace removed.
		String rmsg = Util.rtrim(text_type.equals("e")?"":data[3]);
		int msglen = rmsg.length();
		
		HashMap<String,String> net_data = new HashMap<String,String>();
		net_data.put("MessageType",		"4"); // always 4
		net_data.put("MessageSubType",	message_sub_type);
		net_data.put("CallbackNumber",	data[6]);
		net_data.put("ReceiveNumber",	data[1]);
		net_data.put("CustomMessageID",	data[0]);
		net_data.put("Subject",				rsubject);
		net_data.put("Content",					rmsg);
		
		// Setting mLastDeliverPutTime before reqSend stops doNormal from taking another record
		// until the ack clears it.
		mLastDeliverPutTime = System.currentTimeMillis();
		long current_time = System.currentTimeMillis();
		n_res = mMas.reqSend(net_data,attach_list);	
		
		if(n_res < 0) {
			Log.getLogx("sys").error("[MV-2002]can't SubmitReq. err=[{}] T=[{}]",mMas.getErrMsg(),System.currentTimeMillis() - current_time);
			// A failed send adds the key to the retry manager, where it counts toward the retry
			// limit of later attempts.
			mRetryMgr.add(data[0]);
			setStatus(ABNORMAL);
			return;
		}
		String subid = data[5];
		if(subid == null || subid.equals(""))  {subid="";} else {subid="("+data[5]+")";}
		mLogModule.info("DLV U=[{}{}] K=[{}] DA=[{}] T=[{}]"
				,mSession.getId()
				,subid
				,data[0]
				,RegularExpression.convertPNFromNumToStar(ConfigInfo.IS_LOG_HIDE_PHONENUMBER, receiver)
				,mMas.getLastUsedTime()-current_time
				);
		
		// waitMessage
		n_res = doNormalWaitMessage();
		// The ack is usually read here; if another message such as a report arrives first, it is
		// dispatched instead and a later doNormal pass picks up the ack.
		if(n_res < 0) {
			mLogModule.error("[MV-2002]can't receive reqSend. err=[{}]",mMas.getErrMsg());
			setStatus(ABNORMAL);
			return;
		}
		
		// Limits sends to mSession.getCps() per second: the window opens at the first send, and
		// after that many sends the rest of the second is slept. With cps 10 and the tenth send
		// 400 ms after the first, it sleeps 600 ms; a remainder of 30 ms or less is not slept.
		if(mCpsCount <= 0) {
			mCpsStartTime = System.currentTimeMillis();
		}
		
		mCpsCount++;
		
		if(mCpsCount >= mSession.getCps()) {
			int remain_time = 1000 - (int)(System.currentTimeMillis() - mCpsStartTime);
			if(remain_time > 30) {
				Util.sleep(remain_time);
			}
			mCpsCount = 0;
		}
		
	} // End of doNormalService()
	
	void doNormalReport() {
		int n_res = -1;
		
		// Called for a req_report message, so lastElement() is the report being handled.
		Element element = mMas.lastElement();
		
		String msgkey = element.getChildTextTrim("CustomMessageID");
		String code   = element.getChildTextTrim("Result");

		String donedate = element.getChildTextTrim("Time");
		String telco   = element.getChildTextTrim("TelcoInfo");
		
		// drop a done date that doesn't convert to a valid time
		if(donedate != null && donedate.length() != 0 && Timex.toMillis14(donedate)  < 1000 ) {
			donedate = null;
		}

		// The vendor result code is mapped to the module's code before it is logged and stored.
		code = ResourceManager.getCodeMapper(mModuleName).convert(mClassId, code);
		
		mLogModule.info("RPT U=[{}] K=[{}] R=[{}] RD=[{}] TC=[{}]",mSession.getId(),msgkey,code,donedate,telco);
		n_res = updateResult(new String[] {code, donedate, telco, msgkey,""},UPDATE_RESULT_TYPE.NORMAL);
		
		// The report is acknowledged with resReport on its JobID whether or not the database
		// update worked; a failed update also makes the sender ABNORMAL.
		if(n_res < 0) {
			mMas.resReport(element.getChildTextTrim("JobID"));
			mLogModule.info("RAK U=[{}] K=[{}] R=[{}] T=[{}]"
					,mSession.getId()
					,msgkey
					,element.getChildTextTrim("Result")
					,mDBLogic.getRunningTime()
					);
			setStatus(ABNORMAL);
			return;
		}
		mMas.resReport(element.getChildTextTrim("JobID"));
		mLogModule.info("RAK U=[{}] K=[{}] R=[{}] T=[{}]"
				,mSession.getId()
				,msgkey
				,element.getChildTextTrim("Result")
				,mDBLogic.getRunningTime()
				);
	}
	
	@Override
	public int checkDeliverAck() {
		int n_res = 0;
		// Clearing mLastDeliverPutTime lets doNormal take the next record.
		mLastDeliverPutTime = 0;
		mIsSending = false;
		
		// res_send_message_all
		String msgkey = mMas.lastElement().getChildText("CustomMessageID");
		String time = mMas.lastElement().getChildText("Time");
		
		// Uses the same duplicate key that was checked before the send.
		String key_for_dup = mKeyForDup; // receiver numbers + msg			
	
		// mData is the record popped for the send being acknowledged, while the ack's
		// CustomMessageID is the key for the updates and the retry cleanup.
		String subid = mData.get(MMSDBField.ID);
		if(subid == null || subid.equals(""))  {subid="";} else {subid="("+mData.get(MMSDBField.ID)+")";}
		
		String msg = mData.get(MMSDBField.MSG);
		if(msg == null) msg = "";

		// The message and attachment list are rebuilt from mData only to get the file count for
		// the submit update; if the list cannot be built, the FILE_CNT field is used instead.
		String text_type = MsgTypeConv.conv(ResourceManager.getSchemaConverter(mModuleName).convertMsgType(mData.get(MMSDBField.TYPE)),msg.length());

		msg = checkUrlTypeAndMakeMessageAndTextType(mData.get(MMSDBField.TYPE),msg);
		ArrayList<XroshotAttach> attach_list = makeAttachList(mData, msg, text_type);
		int file_cnt_real = (attach_list == null) ? Util.atoi(mData.get(MMSDBField.FILE_CNT)) : attach_list.size();

		// The key is removed from the retry manager on every ack, whatever the result.
		mRetryMgr.delete(msgkey);
		String result = mMas.lastElement().getChildText("Result");
		
		int n_result = Util.atoi(result);
		
		switch(n_result) {
		// Results 0 and 248 count as accepted: the duplicate key is registered and the submit
		// update is SUCCESS, and an update count of 0 only logs a warning.
		case 0 :
		case 248 :
			ResourceManager.getDupChecker(mModuleName).reg(key_for_dup);
			n_res = updateResultOnSubmitReq(new String[] {""+file_cnt_real,msgkey,mSession.getId()},UPDATE_SUBMIT_TYPE.SUCCESS);
			if(n_res == 0) {
				mLogModule.warn("can't update status before sending. K=[{}] DA=[{}]",msgkey,mData.get(MMSDBField.PHONE));
			}
			if(n_res < 0)	setStatus(ABNORMAL);
			break;
		// Result 250 sends the record back through a RETRY submit update, and this thread pauses
		// 5000 ms before going on.
		case 250 :
			n_res = updateResultOnSubmitReq(new String[] {msgkey},UPDATE_SUBMIT_TYPE.RETRY);
			mLogModule.warn("insufficeint count U=[{}] K=[{}] T=[{}] R=[{}]",mSession.getId(),msgkey,time,result);
			if(n_res < 0)	setStatus(ABNORMAL);
			Util.sleep(5000);
			break;
		// Any other result fails the record and stores the vendor result, mapped, as its result
		// code.
		default :
			n_res = updateResultOnSubmitReq(new String[] {""+file_cnt_real,msgkey,mSession.getId()},UPDATE_SUBMIT_TYPE.FAIL);
			n_res = updateResult(new String[] {ResourceManager.getCodeMapper(mModuleName).convert(mClassId, result),Timex.toFormat14(),ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL"),msgkey,""},UPDATE_RESULT_TYPE.NORMAL);
			if(n_res < 0)	setStatus(ABNORMAL);
			break;
		}

		mLogModule.info("DAK U=[{}{}] K=[{}] R=[{}] T=[{}] DBT=[{}]"
				,mSession.getId()
				,subid
				,msgkey
				,result
				,time
				,String.valueOf(mDBLogic.getRunningTime())
				);
		
		// Returns 0 in every case, so the warning in doNormalWaitMessage never comes from here.
		return 0;
	}

	////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 
	 * @return int
	 */
	@Override
	public int doPingPong() {
		// Only sends the ping; the res_ping reply is read later by doNormalWaitMessage, and
		// mLastAliveTime moves on only when the request is sent without error.
		int n_res = mMas.reqPing();
		
		if(n_res < 0) {
			mLogModule.info("CLOSE D=[{}] TYPE=[{}] ERR=[{}]",mSession,n_res,mMas.getErrMsg());
			setStatus(ABNORMAL);
			return -1;
		}
		mLogModule.info("PING T=[SEND] U=[{}]",mSession.getId());
		mLastAliveTime = System.currentTimeMillis();
		return 0;
	} // End of doPingPong()
	
	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 
	 * @return int
	 */
	int doNormalWaitMessage() {
		// nextMsg gives below 0 on a read failure, which makes the sender ABNORMAL, 0 when nothing
		// was read, and above 0 when lastElement() holds a new message.
		int n_res = mMas.nextMsg();

		if(n_res < 0 ) {
			Log.getLogx("sys").info("CLOSE D=[{}] TYPE=[{}] ERR=[{}]",mSession,n_res,mMas.getErrMsg());
			setStatus(ABNORMAL);
			return -1;
		} else if(n_res == 0) {
			return 0;
		}
		
		// Messages are dispatched by their method attribute; a message with any other method is
		// read and ignored, and 1 is still returned.
		if("res_regist".equals(mMas.lastElement().getAttributeValue("method"))) {		
			String result = mMas.lastElement().getChildText("Result");
			String sid = mMas.lastElement().getChildText("SessionID");
			String period = mMas.lastElement().getChildText("SendLimitPerSecond");
			
			Log.getLogx("sys").info("login information to Xroshot R=[{}] SID=[{}] T=[{}].",result,sid,period);
			
			// Login succeeds only with Result "0" and a non-empty SessionID and
			// SendLimitPerSecond; otherwise -1 is returned, which doAbnormalForPacket treats as a
			// failed login.
			if(!(result.equals("0") && sid != null && sid.length() != 0 && period!= null && period.length() != 0)) {
				return -1;
			}
			Log.getLogx("sys").info(this.getName()+"=[{}] is connected to Xroshot Service Server",mSession);
		} else if("req_report".equals(mMas.lastElement().getAttributeValue("method"))) {
			doNormalReport();
		} else if("res_send_message_all".equals(mMas.lastElement().getAttributeValue("method"))) {
			if(checkDeliverAck() < 0) {	Log.getLogx("sys").warn("checkDeliverAck return error");}	
		}  else if("res_ping".equals(mMas.lastElement().getAttributeValue("method"))) {	
			mLogModule.info("PONG T=[SEND] U=[{}]",mSession.getId());
		} 
		return 1;
	} // End of doNormalWaitMessage()
	
	//////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 
	 * 
	 * @return ArrayList<XroshotAttach>
	 */
	ArrayList<XroshotAttach> makeAttachList(Map<String,String> params, String msg, String text_type) {
		// FILE_CNT is parsed with Util.atoi; a negative value makes the result null, and 0 gives
		// an empty list.
		int file_cnt = Util.atoi(params.get(MMSDBField.FILE_CNT));
		if(file_cnt < 0) {
			Log.getLogx("sys").warn("FILE_CNT=[{}] is invalid",params.get(MMSDBField.FILE_CNT));
			return null;
		}
		
		String filename = null;
		String fieldname = null;
		XroshotAttach attach = null;
		ArrayList<XroshotAttach> list = new ArrayList<XroshotAttach>();

		String FIELD_FILE_PREFIX = "FILE_PATH";
		
		for(int i = 0; i < file_cnt; i++) {
			// Files are read from FILE_PATH1 up to FILE_PATH<count>, and the first one that is not
			// an existing file makes the whole result null.
			fieldname = FIELD_FILE_PREFIX + (i+1);
			filename = params.get(fieldname);
			if(!Filex.isFile(filename)) {
				Log.getLogx("sys").warn("invalid file. field=[{}] filename=[{}]",fieldname,filename);
				return null;
			}
			attach = new XroshotAttach();
			attach.setContentFileName(filename);
			
			// A content name longer than 20 characters is replaced by media_, the index, a dot and
			// the extension, such as media_0.jpg for a first file with extension jpg; the file
			// path itself is kept.
			if(attach.getContentName().length() > 20) {
				String chagne_filename = "media_"+i+"."+Filex.getExtension(attach.getContentName());
				Log.getLogx("sys").info("K=[{}] FN=[{}] CFN=[{}]",params.get(MMSDBField.MSGKEY),attach.getContentName(),chagne_filename);
				attach.setContentName(chagne_filename);
			}
			
			list.add(attach);
		}

		return list;
	}
	
	///////////////////////////////////////////////////////////
	/// 
	/// 비정상 경우 처리: reconnect and log in again
	/// return 1 : login completed
	/// return -1 : failed
	///////////////////////////////////////////////////////////

	@Override
	public int doAbnormalForPacket() {
		try {
			// Clearing mLastDeliverPutTime drops any wait for an ack from the old connection, so
			// doNormal can send again after login.
			mLastDeliverPutTime = 0;
			// recommend() looks up a server address from mCertUrl; its result is used only when
			// the session has no IP yet, and a failed lookup still goes on to connect with the
			// session's own address.
			HashMap<String,String> params = mMas.recommend(mCertUrl);
			if(params == null) {
				Log.getLogx("sys").error("[MV-2001]can't connect to Xroshot Service Server E=[{}].",mMas.getErrMsg());
			} else {
				if(mSession.getIp() == null || mSession.getIp().length() == 0) {
					mSession.setIp(params.get("Address"));
					mSession.setPort(Integer.parseInt(params.get("Port")));
				}
			}
					
			// Login runs in a fixed order on one connection: connect, reqAuth, read the auth
			// reply, reqLogin with that reply's Time and mCertkeyPosition, then read res_regist
			// through doNormalWaitMessage. Each failing step sets its own reconnection status and
			// returns -1.
			int n_res = mMas.connect(mSession.getIp(),Util.atoi(mSession.getPort()),mSocketTimeout);
			
			if(n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_BIND_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't connect to Xroshot Service Server with=[{}] E=[{}].",mSession,mMas.getErrMsg());
				return -1;
			}
			
			// auth
			n_res = mMas.reqAuth();
			
			if(n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_REQUEST_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't auth to Xroshot Service Server with=[{}] E=[{}].",mSession,mMas.getErrMsg());
				return -1;
			}
			
			// Wait auth
			n_res = mMas.nextMsg();
			
			if(n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't auth to Xroshot Service Server with=[{}] E=[{}].",mSession,mMas.getErrMsg());
				return -1;
			}
			
			Log.getLogx("sys").info("[{}] auth R=[{}].",this.getName(),mMas.lastElement().getChildText("Result"));
						
			// login
			n_res = mMas.reqLogin(mMas.lastElement().getChildText("Time"),mCertkeyPosition);
			
			if(n_res < 0) {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_MAKE_FAIL");
				Log.getLogx("sys").error("[MV-2001]can't login to Xroshot Service Server with=[{}] E=[{}].",mSession,mMas.getErrMsg());
				return -1;
			}
			
			// Any result of 0 or more counts as logged in, including 0 when no message was read
			// and 1 for a message other than res_regist; only a rejected res_regist or a read
			// failure gives -1.
			n_res = this.doNormalWaitMessage();
			if(n_res >= 0) {
				return 1;
			} else {
				ResourceManager.getReconnectionManager(mModuleName).setReconnectionStatus("E_SOCKET_RESPONSE_FAIL");
				Log.getLogx("sys").error("[SV-2001]can't login to Xroshot Service Server with=[{}] E=[{}].",mSession,mMas.getErrMsg());
				return -1;
			}
		} catch(Exception e) {
			// Any exception, such as a non-numeric Port from recommend(), is logged and followed
			// by a 10000 ms pause before -1 is returned.
			Log.getLogx("sys").error("[MV-2100]unknown error occured with [{}] => (Exception E=[{}] MAS-E=[{}]).",mSession,e.getMessage(),mMas.getErrMsg());
			Util.sleep(10000);
			return -1;
		}
	} // End of doAbnormalForPacket()
}
