/*
 * Drains a file-backed queue of encoded rows into JDBC batches, one per registered query id, as
 * the NORMAL step of a state machine. doNormal pops a record, converts it and adds it both to the
 * database batch and to a per-query buffer. When enough rows pile up, or the queue is empty and
 * the subclass condition holds, executeBatch runs and commits each query's batch. A failed batch
 * is rolled back and its buffered rows are re-applied one at a time. Queue or connection errors
 * switch the state to ABNORMAL, where doAbnormal reconnects and re-initialises the statements.
 */
package priralio.common.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.common.log.Log;
import priralio.common.resource.ResourceManager;
import priralio.common.util.ModuleDef;

import bririvio.log.Logx;
import bririvio.queue.FileQue;
import bririvio.queue.Que;
import bririvio.queue.Record;
import bririvio.queue.RecordSchemaMaker;
import bririvio.template.Statex;
import bririvio.util.Util;

public abstract class BatchUpdater extends Statex implements Runnable{
	ArrayList<String> mQueryList = new ArrayList<String>();
	boolean mIsReady = false;
	int mMaxBatchCnt = 0;
	int mModuleType = 6;
	int mTotalBatchCnt = 0;
	long mLastActiveTime = 0;
	FileQue mQueue = null;
	Record mRecord = null;
	
	/**
	 * Per query id, a copy of each row added to the pending batch, kept so a failed batch can be
	 * replayed.
	 */
	Hashtable<String, Que<HashMap<String,String>>> mHtTempQue = new Hashtable<String, Que<HashMap<String,String>>>();
	Logx mLogModule = null;
	
	public DBLogic mDBLogic = null;

	abstract boolean checkExcuteCondition();

	abstract int makeQueryList();
	
	public BatchUpdater(int module_type, String class_name) {
		mModuleType = module_type;
		
		mDBLogic = DBLogicFactory.getDBLogic(mModuleType);
		
		mQueue = ResourceManager.getFileQueDB(class_name, ModuleDef.convertTypeToName(mModuleType));
		mRecord = new Record(RecordSchemaMaker.getSchema(ConfigInfo.HOME_DIR+"/conf/" + ModuleDef.convertTypeToName(mModuleType) + "/ad-dbque.schema"));
		
		// Types other than 0, 1, 2, 4 and 5 keep mMaxBatchCnt at 0, so the size check in doNormal
		// is met on every call.
		if(mModuleType == 0){
			mMaxBatchCnt = ConfigInfo.SMS_BATCH_CNT;
		}
		else if(mModuleType == 1){
			mMaxBatchCnt = ConfigInfo.MMS_BATCH_CNT;
		}
		else if(mModuleType == 2){
			mMaxBatchCnt = ConfigInfo.PI_BATCH_CNT;
		}
		else if(mModuleType == 4){
			mMaxBatchCnt = ConfigInfo.URLPLUS_BATCH_CNT;
		}
		else if(mModuleType == 5){
			mMaxBatchCnt = ConfigInfo.MMSPLUS_BATCH_CNT;
		}
		
		mLastActiveTime = System.currentTimeMillis();
	}
	
	public int addQueryList(String query_id){
		if(mQueryList.contains(query_id)){
			mLogModule.warn("Q=[{}] already exist query.", query_id);
			return -1;
		}else{
			mQueryList.add(query_id);
			// Each newly registered query id gets its own buffer, created with mMaxBatchCnt.
			Que<HashMap<String, String>> tempQue = new Que<HashMap<String, String>>(mMaxBatchCnt);
			mHtTempQue.put(query_id, tempQue);
		}
		
		return 0;
	}
	
	public int removeQueryList(String query_id){
		if(!mQueryList.contains(query_id)){
			mLogModule.warn("Q=[{} don't exist query.", query_id);
			return -1;
		}else{
			mQueryList.remove(query_id);
			mHtTempQue.remove(query_id);
		}
		
		return 0;
	}
	
	public boolean isReady(){
		return mIsReady;
	}

	public int doRetryTempData(String query_id){
		Que<HashMap<String, String>> temp_que = mHtTempQue.get(query_id);

		// Rollback first, so that nothing from the failed batch stays pending before the rows are
		// re-applied singly.
		mDBLogic.rollback();
		
		// Re-apply the buffered rows one by one after the failed batch
		HashMap<String, String> data;
		while(true){
			data = temp_que.pop();
			if(data == null){
				break;
			}
			
			mDBLogic.update(query_id, data);
		}
		
		temp_que.clear();
		mHtTempQue.put(query_id, temp_que);

		// This 0 becomes executeBatch's result, so doNormal keeps mTotalBatchCnt and the next call
		// runs executeBatch again.
		return 0;
	}
	
	public int executeBatch(){
		int [] res_arry = null;
		for(int i=0; i < mQueryList.size(); i++){
			
			String query_id = mQueryList.get(i);
			
			try{
				res_arry = mDBLogic.executePstmtBatch(query_id);
			}catch(Exception e){
				Log.getLogx(Log.LOG_SYS).error("[CM-1003]executePstmtBatch failed. E=[{}]", e.getMessage());
				// A failure ends the loop, so queries later in the list are not executed in this
				// call.
				return doRetryTempData(query_id);
			}
			
			if(res_arry == null){
				Log.getLogx(Log.LOG_SYS).error("[CM-1003]executePstmtBatch result is null. E=[{}]", mDBLogic.getErrMsg());
				return doRetryTempData(query_id);
			}
			
			// The commit happens per query, so earlier queries stay committed even if a later one
			// fails.
			mDBLogic.commit();
			
			Que<HashMap<String, String>> tempQue = mHtTempQue.get(query_id);
			
			mLogModule.info("DB Update Success. [{}] QID=[{}] UC=[{}] T=[{}] tempQueCnt=[{}]", 
					getName(), query_id, String.valueOf(res_arry.length), mDBLogic.getRunningTime()+"", String.valueOf(tempQue.count()));
			
			mLastActiveTime = System.currentTimeMillis();
			
			tempQue.clear();
			mHtTempQue.put(query_id, tempQue);
			
		}
		
		return 1;
	}
	
	public void doNormal() {
		mIsReady = false;

		// With mMaxBatchCnt 100, the 100th added row makes the next call flush before it pops.
		if (mTotalBatchCnt >= mMaxBatchCnt) {
			if(executeBatch() > 0){
				mTotalBatchCnt = 0;
			}
		}
		
		int n_res = mQueue.pop(mRecord.bytes());
		if(n_res < 0){
			mLogModule.error("[CM-4002]can't pop from DBQue. err=[{}]", mQueue.getErrMsg());
			setStatus(ABNORMAL);
			
			return;
		}else if(n_res == 0){
			if(checkExcuteCondition()){
				if(executeBatch() > 0){
					mTotalBatchCnt = 0;
				}
			}
			
			mIsReady = true;

			// While idle, the connection is checked only after the DB logic has been inactive for
			// over 10 seconds; otherwise the loop just waits 500 ms.
			if ((System.currentTimeMillis() - mDBLogic.lastActiveTime()) > 10000) {
				if (!mDBLogic.checkConnection()) {
					setStatus(ABNORMAL);
					return ;
				}
			}
			Util.sleep(500);

			return;
		}else{
			HashMap<String, String> data = mRecord.decode();
			String query_id = data.get("SQL_ID");
			// SQL_ID must name a query registered through addQueryList, since its buffer is looked
			// up here.
			Que<HashMap<String,String>> tempQue = mHtTempQue.get(query_id);
			data = (HashMap<String,String>) mDBLogic.convertParameters(query_id, data);
			// A row that cannot be buffered is still added to the batch, but it will not be among
			// the rows replayed on failure.
			if(tempQue.push(data) < 0){
				mLogModule.info("mTempQue push fail Data=[{}], Err=[{}].",
						String.valueOf(mRecord.getInt(mDBLogic.mPKName)), mQueue.getErrMsg());
			}else{
				mHtTempQue.put(query_id, tempQue);
			}
			mDBLogic.addBatch(query_id, data);
			mTotalBatchCnt++;
		}

	}
	
	public void doAbnormal() {
		
		int n_res = 0;
		
		mIsReady = false;

		// The connection is closed and the retry is delayed by 5 seconds; the state stays ABNORMAL
		// until initialisation returns a positive value.
		mDBLogic.close();

		Util.sleep(5000);
		
		n_res = doAbnormalForDB();
		
		if (n_res > 0) {
			mLogModule.info(getName()+" is ready to execute.");
			setStatus(NORMAL);
		}
	}
	
	int doAbnormalForDB() {
		
		return mDBLogic.initializeStatement(true, true, mQueryList);
	}
	
}
