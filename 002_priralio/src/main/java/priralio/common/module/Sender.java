/*
 * Pulls message records from this session's send queue, re-encodes their text when a character set
 * is configured, passes each to the subclass's doNormalService, and throttles sending to the
 * session's per-second rate. doPreparation checks the timeouts and then forces ABNORMAL, so the
 * first connection goes through doAbnormal, which sets NORMAL only once the DB and packet
 * reconnections both succeed. Result updates either go straight to DBLogic or, in batch mode, are
 * encoded into a Record and pushed onto DlvUpdater's file queue. mHtDeliver and mIsSending are
 * shared between doNormal and the deliver-ack thread, whose loop runs while isConnected holds.
 */
package priralio.common.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.common.db.field.MMSDBField;
import priralio.common.db.field.SMSDBField;
import priralio.common.log.Log;
import priralio.common.resource.ResourceManager;
import priralio.common.util.CharConverter;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;

import bririvio.log.Logx;
import bririvio.queue.FileQue;
import bririvio.queue.Que;
import bririvio.queue.Record;
import bririvio.queue.RecordSchemaMaker;
import bririvio.route.Counter;
import bririvio.sql.FieldInfo;
import bririvio.template.Statex;
import bririvio.util.Timex;
import bririvio.util.Util;

public abstract class Sender extends Statex implements Runnable, SendQueueHolder {
	/**
	 * NORMAL runs the "update_result" query and NOT_TO_FINISH runs "update_result_not_to_finish".
	 */
	protected enum UPDATE_RESULT_TYPE { NORMAL , NOT_TO_FINISH }
	/**
	 * SUCCESS uses "update_on_submitres", FAIL uses "..._fail" and RETRY uses "..._to_retry"; the
	 * last two return 0 without updating when neither a query nor a procedure has that id.
	 */
	protected enum UPDATE_SUBMIT_TYPE { SUCCESS , FAIL , RETRY }
	
	/**
	 * Milliseconds. A value of 0 turns isSubmitTimeout off and a negative value makes
	 * doPreparation request a stop; the constructor turns 5 configured minutes into 5*60*1000 =
	 * 300000.
	 */
	protected long mSubmitTimeout = 0;
	protected boolean mIsBatch = false;
	protected boolean mIsAsync = false;
	/**
	 * Also sets the idle thresholds: doNormal pings once the link has been idle longer than this
	 * minus 2000 ms (3000 ms with the default), and drops pending deliveries when none was put for
	 * longer than this.
	 */
	protected int mSocketTimeout = 5000;
	/**
	 * doNormal stops popping new records once mHtDeliver reaches this size; only the SMS and MMS
	 * branches replace the default.
	 */
	protected int mMaxASyncSize = 100 ;
	protected Logx mLogModule = null;
	protected int mModuleType = 6;
	protected String mModuleName = "";
	protected HashMap<String, String> gSpamList = null;
	/**
	 * Shared encoder for batch updates: each update encodes into it and pushes its bytes, so it
	 * always holds the last record pushed.
	 */
	Record mRecord = null;
	/**
	 * File-backed queue that receives batch-mode result updates as encoded Record bytes.
	 */
	FileQue mDlvQue = null;
	/**
	 * Stays true while work is pending; doNormal and the ack thread clear it once the send queue
	 * is empty and no async deliveries are outstanding.
	 */
	protected  boolean 	mIsSending = false;
	/**
	 * Only read in this class: doNormal measures the time since this against mSocketTimeout to
	 * expire pending deliveries.
	 */
	protected long mLastDeliverPutTime = System.currentTimeMillis();
	protected SessionBean mSession = null;
	protected Que<HashMap<String,String>> mSendQue = null;
	
	/**
	 * Primary keys of the records sent since the queue last drained; used only when
	 * DISTRIBUTE_PRIORITY is 1, then handed to ResourceManager.removeQueMap and cleared.
	 */
	ArrayList<Integer> mSendList = new ArrayList<Integer>();
	public int addSendQueue(HashMap<String,String> data){
		return mSendQue.push(data);
	}
	public void clearSendQueue(){
		mSendQue.clear();
	}
	public int countSendQueue(){
		return mSendQue.count();
	}
	
	public String		mClassId		="";
	public int			mSessionNum		=0;
	public DBLogic		mDBLogic		=null;
	boolean				mStartThread	=false;

	protected Thread mDeliverAckThread = null;
	/**
	 * Async deliveries awaiting an ack; a Hashtable because doNormal and the ack thread both read
	 * and clear it.
	 */
	protected Hashtable<String, Map<String, String>> mHtDeliver = null;
	
	/**
	 * The session must not be null. The send queue key joins class id and session number, e.g. "A"
	 * and 1 give "A1". Type-specific settings are applied after mHtDeliver is created, so its
	 * initial capacity comes from the default of 100.
	 */
	public Sender(SessionBean session,int module_type) {
		
		mSession = session;
		mModuleType = module_type;
		mModuleName = ModuleDef.convertTypeToName(module_type);
		mDBLogic = DBLogicFactory.getDBLogic(mModuleType);
		
		mClassId		= mSession.getClassId();
		mSessionNum		= mSession.getSessionNum();
		mSendQue 		= ResourceManager.getMTQue("send",mModuleName, mClassId + mSessionNum);
		mDlvQue			= ResourceManager.getFileQueDB(DlvUpdater.class.getSimpleName(),mModuleName);
		// Batch records follow the schema in conf/<module name>/ad-dbque.schema under HOME_DIR.
		mRecord			= new Record(RecordSchemaMaker.getSchema(ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/ad-dbque.schema"));
		mHtDeliver		= new Hashtable<String, Map<String, String>>(mMaxASyncSize);
		
		// Types 2, 4 and 5 always send synchronously and get no spam list; any other type keeps
		// the field defaults.
		if ( mModuleType == 0 ) {
			mSubmitTimeout	= ConfigInfo.SMS_SUBMIT_TIMEOUT_MINUTE * 60 * 1000 ;
			mSocketTimeout	= ConfigInfo.SMS_SOCKET_TIMEOUT;
			mIsBatch		= ConfigInfo.IS_SMS_DBUPDATE_BATCH;
			mIsAsync		= ConfigInfo.IS_SMS_NET_ASYNC;
			mMaxASyncSize	= ConfigInfo.SMS_ASYNC_SIZE;
			mLogModule 		= Log.getLogx("sms");
			gSpamList		= ResourceManager.getSpamList("spam",mModuleName);
		} else if (mModuleType == 1) {
			mSubmitTimeout	= ConfigInfo.MMS_SUBMIT_TIMEOUT_MINUTE * 60 * 1000 ;
			mSocketTimeout	= ConfigInfo.MMS_SOCKET_TIMEOUT;
			mIsBatch		= ConfigInfo.IS_MMS_DBUPDATE_BATCH;
			mIsAsync		= ConfigInfo.IS_MMS_NET_ASYNC;
			mMaxASyncSize	= ConfigInfo.MMS_ASYNC_SIZE;
			mLogModule 		= Log.getLogx("mms");
			gSpamList		= ResourceManager.getSpamList("spam",mModuleName);
		} else if (mModuleType == 2) {
			mSubmitTimeout	= ConfigInfo.PI_SUBMIT_TIMEOUT_MINUTE * 60 * 1000;
			mSocketTimeout	= ConfigInfo.PI_SOCKET_TIMEOUT;
			mIsBatch		= ConfigInfo.IS_PI_DBUPDATE_BATCH;
			mIsAsync 		= false;
			mLogModule		= Log.getLogx("pi");
		} else if (mModuleType == 4) {
			mSubmitTimeout	= ConfigInfo.URLPLUS_SUBMIT_TIMEOUT_MINUTE * 60 * 1000;
			mSocketTimeout	= ConfigInfo.URLPLUS_SOCKET_TIMEOUT;
			mIsBatch		= ConfigInfo.IS_URLPLUS_DBUPDATE_BATCH;
			mIsAsync 		= false;
			mLogModule		= Log.getLogx("urlplus");
		} else if (mModuleType == 5) {
			mSubmitTimeout	= ConfigInfo.MMSPLUS_SUBMIT_TIMEOUT_MINUTE * 60 * 1000;
			mSocketTimeout	= ConfigInfo.MMSPLUS_SOCKET_TIMEOUT;
			mIsBatch		= ConfigInfo.IS_MMSPLUS_DBUPDATE_BATCH;
			mIsAsync 		= false;
			mLogModule		= Log.getLogx("mmsplus");
		}
		
		// The state name comes from the concrete subclass, so each sender logs under its own class
		// name.
		setName(this.getClass().getSimpleName());
		Log.getLogx("sys").info("{}=[{}] starts.",getName(),mSession);
	}

	@Override
	public void run(){
		startStatex();
	}

	public long getLastDeliverPutTime(){
		return mLastDeliverPutTime;
	}
	
	public boolean isSending(){		
		return mIsSending;
	}
	
	public abstract void doNormalService(Map<String, String> db_data);
	public abstract int checkDeliverAck() ;
	public abstract int doPingPong();
	public abstract int doAbnormalForPacket();
	public abstract void preparation();
	public abstract long getLastUsedTime();
	public abstract boolean isConnected();
	public abstract void close();
	
	/**
	 * No-op hook; subclasses may override it to handle a failed record.
	 */
	public void handleFailCase(Map<String, String> db_data){
		
	}

	/**
	 * Count of records sent in the current one-second window; mCpsStartTime marks the window's
	 * start.
	 */
	protected int mCpsCount = 0;
	protected long mCpsStartTime = 0;
	
	public void doNormal(){
		// Expires every pending delivery together once no new delivery has been put for longer
		// than the socket timeout.
		if ( mHtDeliver.size() > 0 ){
			if ( (System.currentTimeMillis() - mLastDeliverPutTime) > mSocketTimeout){
				mLogModule.error("[CM-2002]DAK Timeout. Remove DLV Data C=[{}]", String.valueOf(mHtDeliver.size()));
				mHtDeliver.clear();
			}
		}
		
		// Back-pressure: with too many unacked deliveries, wait a second instead of sending more.
		if ( mHtDeliver.size() >= mMaxASyncSize ){
			Log.getLogx("sys").warn("Deliver size is Max!!");
			Util.sleep(1000);
			return;
		}
		// Set before the pop so the ack thread does not report idle while a record is being sent.
		mIsSending = true;
		
		Map<String, String> db_data = mSendQue.pop();	

		// Idle path. In async mode the sender stays busy until every pending ack has arrived.
		if ( db_data == null ){
			if (!mIsAsync)
				mIsSending = false;
			else if ( mHtDeliver.size() == 0 )
				mIsSending = false;
						
			if ( !mIsSending && ConfigInfo.DISTRIBUTE_PRIORITY ==1 ){
				ResourceManager.removeQueMap(mModuleName, mSendList);
				mSendList.clear();
			}
			
			// Keepalive fires 2 s before the socket timeout would expire; a failed ping sends the
			// state to ABNORMAL.
			if ( (System.currentTimeMillis() - getLastUsedTime()) > mSocketTimeout - 2000 ) {
				if ( doPingPong() < 0 ) {
					setStatus(ABNORMAL);
					return;
				}
			}


			// The DB connection is checked only after 10 s without DB activity.
			if ( (System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 10000 ){
				if ( mDBLogic.checkConnection() == false ){
					setStatus(ABNORMAL);
					return;
				}
			}
			
			Util.sleep(1000);  // 그냥 1sec Sleep
			return;
		}		
			
		// For SMS only TR_MSG is re-encoded; for MMS, SUBJECT and MSG are both re-encoded in place
		// in db_data before sending.
		if (ConfigInfo.AGENT_CHARACTER_SET != 0){
			String msg_field = "";
			if (mModuleType == 0){
				msg_field = SMSDBField.TR_MSG;
			}else if (1 == mModuleType){
				msg_field = MMSDBField.MSG;

				String subject = db_data.get(MMSDBField.SUBJECT);
				String encode_subject = CharConverter.encodeMsg(subject, ConfigInfo.AGENT_CHARACTER_SET);
				db_data.put(MMSDBField.SUBJECT, encode_subject);
				mLogModule.debug("SUBJECT=[{}] ENCODE_SUBJECT=[{}]", subject, encode_subject);
			}
			
			String msg = db_data.get(msg_field);

			String encode_msg =  CharConverter.encodeMsg(msg, ConfigInfo.AGENT_CHARACTER_SET);
			db_data.put(msg_field, encode_msg);
			mLogModule.debug("MSG=[{}] ENCODE_MSG=[{}]", msg, encode_msg);
		}


		doNormalService(db_data);

		// Records the sent key so its queue entry can be removed once sending goes idle.
		if ( ConfigInfo.DISTRIBUTE_PRIORITY ==1 ){
			String tr_num = db_data.get(mDBLogic.mPKName);
			if (tr_num != null )
				mSendList.add(Integer.valueOf(tr_num));
		}
		
		
		//cps check
		if (mCpsCount <= 0){
			mCpsStartTime = System.currentTimeMillis();
		}
		mCpsCount++;
		
		// Example: with cps 10, if the 10th send lands 400 ms into the window, remain_time is 600,
		// so it sleeps 600 ms and starts a new window. Once 970 ms or more have passed, the
		// counter simply resets without sleeping.
		int remain_time = 1000 - (int)(System.currentTimeMillis() - mCpsStartTime);

		if (remain_time > 30){
			if (mCpsCount >= mSession.getCps()){
				Util.sleep(remain_time);
				mCpsCount = 0;
			}
		}else{
			mCpsCount = 0;
		}
		
	}

	/**
	 * A negative submit timeout is fatal, while a negative socket timeout is replaced by 60 s.
	 */
	public void doPreparation(){		
		if (  mSubmitTimeout < 0 ) {
			Log.getLogx("sys").error(mModuleName.toLowerCase() + ".submit_timeout.minute is invalid.");
			setStatus(REQUEST_STOP);
			return ;
		}
		
		if (  mSocketTimeout < 0 ) {
			mSocketTimeout = 60*1000;
			Log.getLogx("sys").warn(mModuleName.toLowerCase() + ".socket.timeout is under 0. new timeout value = [{}]" , mSocketTimeout);
		}
		
		preparation();
		// Forces the first connection to go through doAbnormal's reconnect-and-register sequence.
		setStatus(ABNORMAL);
	}
	
	//
	// Start Deliver Ack Thread.
	//
	public void startDeliverAckThread() {
		// Only drops the reference; any earlier thread keeps running until its own loop ends.
		if( mDeliverAckThread != null) {
			mDeliverAckThread = null;
		}
		
		// The loop polls checkDeliverAck for as long as the connection is up; a negative result
		// moves the sender to ABNORMAL and ends the thread.
		mDeliverAckThread = new Thread(new Runnable() {			
			public synchronized void run() {
				Log.getLogx("sys").info("Async mode start");
				while (isConnected()) {
					if ( checkDeliverAck() < 0) {
						Log.getLogx("sys").error("[CM-4003]DeliverAckThread is stopped");
						setStatus(ABNORMAL);
						break;
					}
					if (mSendQue.size() == 0){
						if (mHtDeliver.size() == 0){							
							mIsSending = false;
						}
					}
				}
				Log.getLogx("sys").info("Async mode end");
			}
		});
		mDeliverAckThread.start();		
	}

	/**
	 * For each FieldInfo of the query, a default value wins; otherwise the param at the index from
	 * convertFieldToNum is used, and an index of -1 leaves the field unset. For example, a field
	 * mapped to 2 takes param[2].
	 */
	void setDataFromVariable(String query_id, Map<String, String> data, String[] param){

		@SuppressWarnings("unchecked")
		ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);

		for( int i = 0; i < variables.size() ; ++i ){
			FieldInfo variable = variables.get(i);
			if(variable.getDefaultValue() != null){
				data.put( variable.getName(), variable.getDefaultValue());
			}else if(variable.getName() != null){
				if (mDBLogic.convertFieldToNum( query_id, variable.getName()) == -1){

				}else{
					data.put( variable.getName() , param[mDBLogic.convertFieldToNum( query_id, variable.getName())] ); 
				}
			}
		}
	}
	
	/**
	 * Returns -1 on a length mismatch, the queue push result in batch mode, or else the updated
	 * row count.
	 */
	protected int updateResult(String [] param, UPDATE_RESULT_TYPE update_result_type) {
		
		String query_id = "update_result";
		if (update_result_type == UPDATE_RESULT_TYPE.NOT_TO_FINISH)
			query_id = "update_result_not_to_finish";
		
		HashMap<String, String> net_data = new HashMap<String, String>();
		// Without a variable mapping, params are matched by position to the query's default field
		// list, so the two lengths must be equal.
		if (mDBLogic.mHtVariables.get(query_id) == null) {

			String [] field_list = mDBLogic.getDefaultFieldList( query_id );
			if( field_list.length != param.length ) {
				Log.getLogx("sys").debug("update fail. parameter length error");
				return -1;
			}

			for( int i = 0 ; i < param.length ; ++i ) {
				net_data.put(field_list[i], param[i]);
			}
		}else{
			setDataFromVariable(query_id, net_data, param);
		}

		int n_res = 0;
		// In batch mode the query id goes along as SQL_ID so the file-queue consumer knows which
		// statement to run.
		if (mIsBatch){
			net_data.put("SQL_ID", query_id);
			mRecord.encode(net_data);
			n_res = mDlvQue.push(mRecord.bytes());
			if (n_res <  0){
				Log.getLogx("dlv_updater").info("DlvQue push fail Data=[{}], Err=[{}].", String.valueOf(mRecord.getInt(mDBLogic.mPKName)), mDlvQue.getErrMsg());
			}
		}else{

			n_res =  mDBLogic.update(query_id, net_data);

			// Zero affected rows is logged with every parameter and returned as-is.
			if (n_res == 0) {
				Log.getLogx("sys").warn("update count is 0. D=[{}]", query_id);
				for( int i = 0 ; i < param.length ; ++i ) {
					Log.getLogx("sys").warn("Data : [{}]", param[i]);
				}
				return n_res;
			}
			else if (n_res < 0)
				Log.getLogx("sys").error("[CM-1003]update fail. ecode=[{}] err=[{}]", mDBLogic.getErrCode(), mDBLogic.getErrMsg());
		}
		
		return n_res;
	}
	
	// query id 지정
	protected int updateResult(String query_id, Hashtable<String, String> dbParams) {
		
		// Same batch or direct split as the other overload, but the caller gives the query id and
		// named params; in batch mode dbParams gains an SQL_ID entry.
		int n_res = 0;
		if (mIsBatch){
			dbParams.put("SQL_ID", query_id);
			mRecord.encode(dbParams);
			n_res = mDlvQue.push(mRecord.bytes());
			if (n_res <  0){
				Log.getLogx("dlv_updater").info("DlvQue push fail Data=[{}], Err=[{}].", String.valueOf(mRecord.getInt(mDBLogic.mPKName)), mDlvQue.getErrMsg());
			}
		}else{

			n_res =  mDBLogic.update(query_id, dbParams);

			if (n_res == 0)
				Log.getLogx("sys").warn("update count is 0. D=[{}] Data=[{}]", query_id, dbParams);
			else if (n_res < 0)
				Log.getLogx("sys").error("[CM-1003]update fail. ecode=[{}] err=[{}]", mDBLogic.getErrCode()+"", mDBLogic.getErrMsg());
		}
		
		return n_res;
	}

	/**
	 * Returns 0 when the DB is unreachable or the alarm settings are incomplete, -1 when any
	 * insert fails, and 1 when one row was inserted per emergency phone.
	 */
	private int sendAlarmMsg(boolean is_connected){
		List list = mDBLogic.select(mDBLogic.getQuery("gettime"));
		if( list == null || list.size() == 0 ) {
			Log.getLogx("sys").debug(getName()  + " => check connection before send alarm. but connection fail is not error.");
			return 0;
		}

		String id = mSession.getId();
		ArrayList<String> phone_list = mSession.getEmergencyTel();
		String callback = mSession.getEmergencyCallback().trim().replaceAll("-", "");
		// The emergency message is a format string filled with the session id and "connected" or
		// "disconnected".
		String msg = "[" + mSession.getClassId() + "] " + String.format(mSession.getEmergencyMsg(), id, is_connected ? "connected" : "disconnected");
		if (phone_list == null || id == null || msg == null )
			return 0;
		if (phone_list.size() == 0 || phone_list.get(0).trim().replaceAll("-", "").equals("") || id.trim().equals("") || msg.trim().equals(""))
			return 0;
		
		String query_id = "insert_into_" + mModuleName +  "_table";
		HashMap<String, String> db_data = new HashMap<String, String>();
		// db_data is reused across phones, so each insert overwrites the previous row's entries.
		for (int i = 0 ; i < phone_list.size() ; i++){
			String phone = phone_list.get(i);
			String[] param = { "0", "0", phone, callback, msg};
			if (mDBLogic.mHtVariables.get(query_id) == null) {

				String [] field_list = mDBLogic.getDefaultFieldList( query_id );
				if( field_list.length != param.length ) {
					Log.getLogx("sys").debug("update fail. parameter length error");
				}

				for( int j = 0 ; j < param.length ; ++j ) {
					db_data.put(field_list[j], param[j]);
				}
			}else{
				setDataFromVariable(query_id, db_data, param);
			}
			
			Log.getLogx("sys").info(getName() + "SendAlarm DB Ins. phone=[{}] msg=[{}]", phone, msg);
			int n_res =  mDBLogic.update(query_id, db_data);

			if (  n_res <= 0 ) {
				Log.getLogx("sys").error(getName() + "can't DB insert. Qry=[{}] Params=[{}] Err=[{}]", query_id, db_data, mDBLogic.getErrMsg());
				return -1;
			}
		}
		
		return 1;
	}

	/**
	 * Order matters: stop sending, close, alert, unregister from the distributor and drop queued
	 * work, wait the reconnection interval, then reconnect the DB before the packet link.
	 */
	public void doAbnormal() {
		int n_res = 0;
		int reconnectionTime = 0;

		mIsSending = false ;
		close();

		//send sms
		if ( sendAlarmMsg(false) < 0 ){
			Log.getLogx("sys").error(getName() + " fail to send emergency msg.");
		}
		
		//clear account
		ResourceManager.getDistributor(mModuleName).delete(mSession.getId());
		mSendQue.clear();
		
		reconnectionTime = ResourceManager.getReconnectionManager(mModuleName).getConnectionTime();
		Util.sleep(reconnectionTime);
		// Successes are summed: the packet link is tried only if the DB step returned more than 0,
		// and the sum must reach 2, e.g. 1 + 1.
		n_res += doAbnormalForDB();
		if(n_res > 0) {
			n_res += doAbnormalForPacket();
		} else {
			close();
		}

		// On success, re-register with the distributor at the session's send ratio so work is
		// routed here again.
		if (n_res >= 2) { // DB, 패킷 재연결 정상 수행
			//send sms
			if ( sendAlarmMsg(true) < 0 ){
				Log.getLogx("sys").error(getName() + " fail to send emergency msg.");
			}
			
			//add account
			ResourceManager.getDistributor(mModuleName).add(new Counter(mSession.getId(),mSession.getSendRatio()));

			Log.getLogx("sys").info(getName() + "=[{}] is ready to execute.",mSession.getId());
			setStatus(NORMAL);
		}
	}
	
	/**
	 * reqtime is a 14-digit timestamp read by Timex.toMillis14; it returns true when the request
	 * is older than mSubmitTimeout.
	 */
	protected boolean isSubmitTimeout(String reqtime) {
		if (mSubmitTimeout == 0)
			return false;
		
		long time = Timex.toMillis14(reqtime);
		if (System.currentTimeMillis() - time> mSubmitTimeout) {
			return true;
		}else
			return false;
	}
	
	protected int doAbnormalForDB() {
		return mDBLogic.initializeStatement(true);
	}
	
	/**
	 * The param array has to include the primary-key position for the chosen query, since logging
	 * indexes it through convertFieldToNum.
	 */
	protected int updateResultOnSubmitReq(String [] param, UPDATE_SUBMIT_TYPE update_type) {

		String query_id = "update_on_submitres";
		if (update_type == UPDATE_SUBMIT_TYPE.FAIL ) {
			query_id = "update_on_submitres_fail";
			if( mDBLogic.mHtQuerys.get(query_id) == null && mDBLogic.mHtProcedures.get(query_id) == null ){
				Log.getLogx("sys").debug("Query_id:[{}] don't exist in xml D=[{}].", query_id, param[mDBLogic.convertFieldToNum( query_id, mDBLogic.mPKName)]);
				return 0;
			}
		}else if (update_type == UPDATE_SUBMIT_TYPE.RETRY ) {
			query_id = "update_on_submitres_to_retry";
			if( mDBLogic.mHtQuerys.get(query_id) == null && mDBLogic.mHtProcedures.get(query_id) == null ){
				Log.getLogx("sys").debug("Query_id:[{}] don't exist in xml D=[{}].", query_id,  param[mDBLogic.convertFieldToNum( query_id, mDBLogic.mPKName)]);
				return 0;
			}
				
		}
		
		HashMap<String, String> net_data = new HashMap<String, String>();
		
		if (mDBLogic.mHtVariables.get(query_id) == null) {

			String [] field_list = mDBLogic.getDefaultFieldList( query_id );
			// A length mismatch is only logged here and the positional copy still runs.
			if( field_list.length != param.length ) {

			 	Log.getLogx("sys").error("[CM-1002]update fail. parameter length error");
			}

			for( int i = 0 ; i < param.length ; ++i ) {
				net_data.put(field_list[i], param[i]);
			}
		}else{
			setDataFromVariable(query_id, net_data, param);
		}

		int n_res = 0;
		if (mIsBatch){
			net_data.put("SQL_ID", query_id);
			mRecord.encode(net_data);
			n_res = mDlvQue.push(mRecord.bytes());
			if (n_res <  0){
				Log.getLogx("dlv_updater").info("DlvQue push fail Data=[{}], Err=[{}].", String.valueOf(mRecord.getInt(mDBLogic.mPKName)), mDlvQue.getErrMsg());
			}
		}else{
			n_res =  mDBLogic.update(query_id, net_data);

			if (n_res == 0)
				Log.getLogx("sys").warn("update count is 0. D=[{}]", param[mDBLogic.convertFieldToNum(query_id, mDBLogic.mPKName)]);
			else if (n_res < 0)
				Log.getLogx("sys").error("[CM-1003]update fail. ecode=[{}] err=[{}]", String.valueOf(mDBLogic.getErrCode()), mDBLogic.getErrMsg());
		}
		
		return n_res;
	}
	
	public void doRequestStop(){
		// The DB is closed first, then the subclass connection.
		mDBLogic.close();
		close();
		Log.getLogx("sys").info("{}=[{}] stopped",getName() , mSession);
		
	}
}
