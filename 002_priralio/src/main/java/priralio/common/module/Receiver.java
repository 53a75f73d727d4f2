/*
 * Abstract base for a module's receiver thread, driven as a state machine through its Statex
 * parent. The constructor maps the module type to a module name, DB logic, a record schema, and
 * per-module timeout, batch flag and logger. doPreparation moves the thread to ABNORMAL.
 * doAbnormal reconnects the DB and then the packet side, and moves to NORMAL only when both
 * succeed. Subclasses supply the socket-side work, and updateResult either queues a result record
 * for RptUpdater or updates the DB directly.
 */
package priralio.common.module;

import java.util.ArrayList;
import java.util.HashMap;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.common.log.Log;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;
import priralio.common.util.SessionBean;

import bririvio.log.Logx;
import bririvio.queue.FileQue;
import bririvio.queue.Record;
import bririvio.queue.RecordSchemaMaker;
import bririvio.sql.FieldInfo;
import bririvio.template.Statex;
import bririvio.util.Util;

/**
 * <pre>
 * 모듈 Receiver Thread 클래스
 * 실제로 동작하는 스레드
 * </pre>
 */
public abstract class Receiver extends Statex implements Runnable
{
	/**
	 * Chooses the path in updateResult: true pushes an encoded record to the RptUpdater file
	 * queue, false runs the update directly; it is set from config for module types 0, 1, 2, 4 and
	 * 5 only.
	 */
	boolean mIsBatch = false;
	
	protected int mSocketTimeout = 5000;
	
	/** 모듈 종류( 0: SMS, 1: MMS, ...) */
	protected int mModuleType = 6;
	
	/** 모듈명 */
	protected String mModuleName = "";
	
	/** 로그 인스턴스 */
	protected Logx mLogModule = null;
	
	/**
	 * AD기준 DBQue 레코드
	 */
	Record mRecord = null;
	
	/** 자원 정보 */
	protected SessionBean mSession = null;
	
	/** 로그용 정보 */
	public String mClassId = "";
	public int mSessionNum = 0;
	
	/**
	 * DB Logic
	 * DB처리는 해당 클래스에서 담당 처리한다.
	 */
	public DBLogic mDBLogic = null;

	/**
	 * 생성자
	 * 전역변수에 대한 초기화를 담당한다.
	 * @param session
	 * @param module_type
	 */
	public Receiver(SessionBean session, int module_type)
	{
		mSession = session;
		mModuleType = module_type;
		
		// 모듈명 초기화
		mModuleName = ModuleDef.convertTypeToName(module_type);
		
		mClassId = mSession.getClassId();
		mSessionNum = mSession.getSessionNum();

		mDBLogic = DBLogicFactory.getDBLogic(mModuleType);
		// The schema is read from HOME_DIR/conf/<module name>/ad-dbque.schema, and this one record
		// is re-encoded on every batched updateResult call.
		mRecord = new Record(RecordSchemaMaker.getSchema(ConfigInfo.HOME_DIR + "/conf/" + mModuleName + "/ad-dbque.schema"));

		// 모듈별 자원값 설정 (0: SMS, 1: MMS, 2: PI, 4: URLPLUS, 5: MMSPLUS)
		if(mModuleType == 0) {
			mSocketTimeout = ConfigInfo.SMS_SOCKET_TIMEOUT; 
			mIsBatch = ConfigInfo.IS_SMS_DBUPDATE_BATCH;
			mLogModule = Log.getLogx("sms");
		}
		else if(mModuleType == 1) {
			mSocketTimeout = ConfigInfo.MMS_SOCKET_TIMEOUT;
			mIsBatch = ConfigInfo.IS_MMS_DBUPDATE_BATCH;
			mLogModule = Log.getLogx("mms");
		} 
		else if(mModuleType == 2) {
			mSocketTimeout = ConfigInfo.PI_SOCKET_TIMEOUT;
			mIsBatch = ConfigInfo.IS_PI_DBUPDATE_BATCH;
			mLogModule = Log.getLogx("pi");
		}
		else if(mModuleType == 4) {
			mSocketTimeout = ConfigInfo.URLPLUS_SOCKET_TIMEOUT;
			mIsBatch = ConfigInfo.IS_URLPLUS_DBUPDATE_BATCH;
			mLogModule = Log.getLogx("urlplus");
		}
		else if(mModuleType == 5) {
			mSocketTimeout = ConfigInfo.MMSPLUS_SOCKET_TIMEOUT;
			mIsBatch = ConfigInfo.IS_MMSPLUS_DBUPDATE_BATCH;
			mLogModule = Log.getLogx("mmsplus");
		}
		
		setName(this.getClass().getSimpleName());
		
		Log.getLogx("sys").info("{}=[{}] starts.", getName(), mSession);
	}

	/**
	 * 스레드시작 부분
	 */
	public void run()
	{
		startStatex();
	}
	
	public abstract void doNormal();
	
	public abstract int doAbnormalForPacket();
	
	public abstract void close();
	
	public abstract long getLastUsedTime();
	
	public abstract void preparation();

	/**
	 * 데이터에 대한 변수변환, 기본값에 적용, 실제 데이터 적용처리
	 * @param query_id
	 * @param data 실제 데이터를 전달할 해쉬 변수 
	 * @param param 실제 데이터
	 */
	protected void setDataFromVariable(String query_id, HashMap<String,String> data, String[] param) {
		
		// A field with a default value always gets that default; otherwise convertFieldToNum gives
		// its index in param, e.g. index 2 puts param[2] under the field name, while -1 leaves the
		// field out of data.
		ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);

		// 변수에 대한 처리 
		// 기본값 처리하고
		// 변수명으로 데이터에 다시 삽입
		for(int i=0; i<variables.size(); ++i) {
			FieldInfo variable = variables.get(i);
			// 기본값이 있다면 기본값을 삽입
			if(variable.getDefaultValue() != null) {
				data.put(variable.getName(), variable.getDefaultValue());
			} else if(variable.getName() != null) {
				if(mDBLogic.convertFieldToNum(query_id, variable.getName()) != -1) {
					data.put(variable.getName(), param[mDBLogic.convertFieldToNum(query_id, variable.getName())]);
				}
			}
		}
	}
	
	/**
	 * 결과 업데이트 처리
	 * @return 업데이트 갯수
	 */
	protected int updateResult(String[] param)
	{
		String query_id = "update_result";
		HashMap<String, String> net_data = new HashMap<String, String>();
		
		// With no variable mapping for update_result, the default field list is paired with param
		// by index; a length mismatch is only logged, not stopped.
		if(mDBLogic.mHtVariables.get(query_id) == null){
			String[] field_list = mDBLogic.getDefaultFieldList(query_id);
			
			if(field_list.length != param.length){
				Log.getLogx("sys").error("[CM-1002]update fail. parameter length error");
			}
			
			for(int i=0; i<param.length; ++i){
				net_data.put(field_list[i], param[i]);
			}
		}
		else{
			setDataFromVariable(query_id, net_data, param);
		}
		
		int n_res = 0;
		if(mIsBatch == true) {
			// SQL_ID travels inside the record so the batch consumer knows which query to run.
			net_data.put("SQL_ID", query_id);			
			mRecord.encode(net_data);
			// The queue is looked up by RptUpdater's simple name plus module name, the same name
			// RptUpdater hands to its batch parent.
			FileQue rpt_que = ResourceManager.getFileQueDB(RptUpdater.class.getSimpleName(), mModuleName);
			n_res = rpt_que.push(mRecord.bytes());
			if(n_res < 0) {
				Log.getLogx("rpt_updater").info("RptQue push fail Data=[{}], Err=[{}].", 
						String.valueOf(mRecord.getInt(mDBLogic.mPKName)),
						rpt_que.getErrMsg());
			}
		} else {
			n_res = mDBLogic.update(query_id, net_data);
			// Zero updated rows logs the query id and every param and returns 0; a negative count
			// is logged as an error and returned.
			if(n_res == 0){
				Log.getLogx("sys").warn("update count is 0. D=[{}]", query_id);
				for(int i=0; i<param.length; ++i) Log.getLogx("sys").warn("Data : [{}]" , param[i]);
				return n_res;
			}
			if(n_res < 0){
				Log.getLogx("sys").error("[CM-1003]update fail. ecode=[{}] err=[{}]", mDBLogic.getErrCode(), mDBLogic.getErrMsg());
			}
		}
		
		return n_res;
	}

	public void doPreparation()
	{
		preparation();
		// 준비 완료 상태
		setStatus(ABNORMAL);
	}

	public void doAbnormal()
	{
		int n_res = 0;
		
		int reconnectionTime = 0;
		
		// Closes first, then waits the reconnection manager's delay before retrying.
		close();
		reconnectionTime = ResourceManager.getReconnectionManager(mModuleName).getConnectionTime();
		
		Util.sleep(reconnectionTime);
		
		// n_res counts successes: packet recovery runs only after DB init returns above 0, and
		// NORMAL needs a sum of at least 2, e.g. DB 1 + packet 1; a failed DB init closes again
		// and the status stays unchanged.
		n_res += doAbnormalForDB();
		if(n_res > 0)	n_res += doAbnormalForPacket();
		else
			close();
		
		if(n_res >= 2)
		{
			Log.getLogx("sys").info(getName() + " is ready to execute.");
			// 정상 동작 상태
			setStatus(NORMAL);
		}
	}

	int doAbnormalForDB()
	{
		return mDBLogic.initializeStatement(true);
	}

	public void doRequestStop()
	{
		// The DB logic is closed before the subclass's own resources.
		mDBLogic.close();
		close();
		
		Log.getLogx("sys").info("{}=[{}] stopped", getName(), mSession);
	}

}
