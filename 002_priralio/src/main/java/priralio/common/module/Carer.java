/*
 * Keeps one message module's database in order as a state-driven thread. The constructor picks the
 * module's DBLogic and settings and sets PREPARATION; doPreparation moves to ABNORMAL, or to
 * REQUEST_STOP when the expire hour is not positive; doAbnormal prepares the statements in
 * mQueryList and moves to NORMAL. Each doNormal pass rebuilds tables when the day changes, moves
 * sent rows from the send table into the log table and marks rows older than the expire hour as
 * expired. In batch mode, each row is queued both in a statement batch and in the mHtTempQue queue
 * for its query id. executeBatch runs the batches in mQueryList order and replays a failed batch
 * row by row.
 */
package priralio.common.module;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import priralio.common.conf.ConfigInfo;
import priralio.common.db.DBLogic;
import priralio.common.db.DBLogicFactory;
import priralio.common.log.Log;
import priralio.common.resource.ResourceManager;

import bririvio.log.Logx;
import bririvio.queue.Que;
import bririvio.sql.FieldInfo;
import bririvio.template.Statex;
import bririvio.util.Timex;
import bririvio.util.Util;

public class Carer extends Statex implements Runnable {
	/**
	 * Hours after which an unresolved row is expired; it stays 0 for module types the constructor
	 * switch does not handle, and doPreparation then requests a stop.
	 */
	int mExpireHour = 0;
	int mModuleType = 6;
	protected String mModuleName = "";
	/**
	 * Raw result code written into expired rows after mapping through the module's code mapper.
	 */
	String mExpireCode = "";
	/**
	 * When true, updates and moves go into prepared-statement batches that executeBatch flushes,
	 * instead of running row by row.
	 */
	boolean mIsBatch = false;
	

	Logx mLogModule = null;
	protected String mUpdatedDay = "";
	/**
	 * Reused by updateResult for every call and cleared at its start, so it only holds the values
	 * of the latest update.
	 */
	HashMap<String, String> mParams = new HashMap<String, String>();
	boolean mIsKeepingMaxValue = false;
	/**
	 * Query ids whose statements doAbnormalForDB prepares and whose batches executeBatch runs, in
	 * list order; every id here has a matching queue in mHtTempQue.
	 */
	ArrayList<String> mQueryList = new ArrayList<String>();
	/**
	 * Per-query copies of the rows added to each batch, kept so doRetryTempData can replay them
	 * one by one if the batch fails.
	 */
	Hashtable<String, Que<HashMap<String, String>>> mHtTempQue = new Hashtable<String, Que<HashMap<String, String>>>();
	public DBLogic mDBLogic = null;

	/**
	 * Time of the last expire pass that found nothing to expire; expireData skips its select for
	 * ten minutes after it.
	 */
	public long mLastExpireDate = 0;

	/**
	 * 생성자
	 * 
	 * @param module_type Module type
	 */
	public Carer(int module_type) {
		// Must run first, because makeQueryList and the fields below read the DBLogic's flags and
		// names.
		mDBLogic = DBLogicFactory.getDBLogic(module_type);
		mModuleType = mDBLogic.mModuleType;
		mModuleName = mDBLogic.mModuleName;
		
		makeQueryList();

		this.setName(this.getClass().getSimpleName());
		Log.getLogx("sys").info("{} starts.", this.getName());

		// Types without a case keep mExpireHour 0, mExpireCode empty and mLogModule null.
		switch (mModuleType) {
		case 0:
			mExpireHour = ConfigInfo.SMS_TIMEOUT_HOUR;
			mIsBatch = ConfigInfo.IS_SMS_DBUPDATE_BATCH;
			mExpireCode = "11";
			mLogModule = Log.getLogx("sms");
			break;

		case 1:
			mExpireHour = ConfigInfo.MMS_TIMEOUT_HOUR;
			mIsBatch = ConfigInfo.IS_MMS_DBUPDATE_BATCH;
			mExpireCode = "3002";
			mLogModule = Log.getLogx("mms");
			break;

		case 2:
			mExpireHour = ConfigInfo.PI_TIMEOUT_HOUR;
			mIsBatch = ConfigInfo.IS_PI_DBUPDATE_BATCH;
			mExpireCode = "11";
			mLogModule = Log.getLogx("pi");
			break;
		
		case 4:
			mExpireHour = ConfigInfo.URLPLUS_TIMEOUT_HOUR;
			mIsBatch = ConfigInfo.IS_URLPLUS_DBUPDATE_BATCH;
			mExpireCode = "9301";
			mLogModule = Log.getLogx("urlplus");
			break;
			
		case 5:
			mExpireHour = ConfigInfo.MMSPLUS_TIMEOUT_HOUR;
			mIsBatch = ConfigInfo.IS_MMSPLUS_DBUPDATE_BATCH;
			mExpireCode = "9301";
			mLogModule = Log.getLogx("mmsplus");
			break;
		}

		setStatus(PREPARATION);
	}
	
	/**
	 * doPreparation 초기화 함수
	 */
	public void doPreparation() {

		if (mExpireHour <= 0) {
			Log.getLogx("sys").error(mModuleName + ".timeout.hour in configuration is invalid.");
			setStatus(REQUEST_STOP);
		} else {
			setStatus(ABNORMAL);
		}
		
		// Copied from configuration on each preparation so a restart of the state machine picks up
		// the current setting.
		if (ConfigInfo.IS_MYSQL_AUTOINCREMENT_RESET) {
			mIsKeepingMaxValue = true;
		} else {
			mIsKeepingMaxValue = false;
		}
	}

	
	/**
	 * 스레드
	 */
	public void run() {
		this.startStatex();
	}

	
	/**
	 * Database를 관리하는 기본 함수
	 */
	public void doNormal() {

		boolean b_res = false;
		// 1. 일일 테이블 생성해야함 ..

		if (this.mUpdatedDay.equals(Timex.toFormat("yyyyMMdd")) == false) {
			if (this.rebuildDBResources() < 0) {
				setStatus(ABNORMAL); 
				return;
			}
			this.mUpdatedDay = Timex.toFormat("yyyyMMdd");
			// 86400000 ms is 24 hours, the age passed to the mms retry map's pruner once a day.
			if ("mms".equals(mModuleName)) {
				// 하루가 지나면 mms retry map 을 정리해준다.
				ResourceManager.getRetryMgr(mModuleName).pruner(86400000L);
			}
		}
		
		
		doNormalService();

		// Pauses two seconds between passes, then checks the connection; a lost connection sends
		// the thread to ABNORMAL, where statements are prepared again.
		Util.sleep(2000);

		b_res = mDBLogic.checkConnection();
		if (!b_res) {
			setStatus(ABNORMAL);
			return;
		}
	}

	
	/**
	 *  Database를 관리하는 함수
	 */
	protected void doNormalService() {
		int n_res = 0;
		
		// Runs on every pass, even when the module has no MT service.
		ResourceManager.getDupChecker(mModuleName).pruner();
		
		if(!mDBLogic.mIsUseServiceMT)
			return;

		
		if (mDBLogic.mIsUsingLogTable) {
			n_res = moveData();

			if (n_res < 0) {
				setStatus(ABNORMAL);
				return;
			}
		}

		if (ConfigInfo.IS_AGENT_USE_EXPIRE) {
			// Module type 4 never expires rows; n_res still carries the moved count, so only a
			// negative result from either step marks the pass as failed.
			if (4 != mModuleType) {
				n_res+= expireData();
			}

			if (n_res < 0) {
				setStatus(ABNORMAL);
				return;
			}
		}
	}

	
	/**
	 * expire 객체 호출(외부 함수)
	 * @return expire가 호출된 갯수
	 */
	int expireData() 
	{
		// 최소 10분에 한번씩만 체크남(부하 감소를 위하여..)
		if (System.currentTimeMillis() - this.mLastExpireDate < 600000) {
			// The throttle applies only after a pass that found no rows, because mLastExpireDate
			// is set only then.
			return 0;
		}

		int n_res = 0;
		Hashtable<String, String> params 	= new Hashtable<String, String>();
		List<HashMap<String, String>> list	= null;
		
		// The cutoff is now minus mExpireHour hours in 14-digit form; with 24 hours it is 86400000
		// ms earlier. It is bound as DATE14 unless the query has configured variables, in which
		// case the DBLogic's date field name is used.
		String query_id = "select_data_to_expire";
		if(mDBLogic.mHtVariables.get(query_id) == null)
			params.put("DATE14", Timex.toFormat14(System.currentTimeMillis() - (3600000 * mExpireHour)));
		else
			params.put(mDBLogic.mDate14Name, Timex.toFormat14(System.currentTimeMillis() - (3600000 * mExpireHour)));
		 
		// 쿼리 유무는 InitializeStatement 에서 체크하기에 존재 
		list = mDBLogic.select(query_id, params);
		if (list == null) {
			Log.getLogx("sys").error("[CM-1003]can't {}. err=[{}]", query_id, mDBLogic.getErrMsg());
			return -1;
		} else if (mDBLogic.getRunningTime() > 30 || list.size() > 0) {
			Log.getLogx("sys").info("select count=[{}] to expire.", list.size());
		}

		// Each row is expired by its primary key; the first negative result stops the loop and is
		// returned as is.
		for (int i = 0; i < list.size(); i++) {
			n_res = this.expire(list.get(i).get(mDBLogic.mPKName));
			if (n_res < 0) return n_res;
		}

		if (list.size() == 0) {
			mLastExpireDate = System.currentTimeMillis();
		}

		// In batch mode nothing reaches the database until this flush.
		if (list.size() > 0 && mIsBatch) {
			n_res = executeBatch();
			if (n_res < 0) return n_res;
		}

		return list.size();
	}

	// 만료된 메시지의 결과를 UPDATE 요청하는 함수
	int expire(String msgkey) 
	{
		// The same code and status are computed for every row; the positions filled below must
		// match the update_result field list.
		String code = ResourceManager.getCodeMapper(mModuleName).convert("LGU", mExpireCode);
		String ms_tran_status = ResourceManager.getSchemaConverter(mModuleName).convertTelcoType("NUL");

		String[] data = null;
		// For pi the update takes nine values: "2" first, the mapped code second, the key last,
		// the rest null; other modules pass code, current 14-digit time, status and key.
		if("pi".equals(mModuleName)) {
			data = new String[9];
			data[0] = "2";
			data[1] = code;
			data[8] = msgkey;
		} else {
			data= new String[] {code, Timex.toFormat14(), ms_tran_status, msgkey};
		}
		return updateResult(data);
	}

	// var cfg 의 variables 를 사용할때 PARAM 의 사용하던 변수를 넣어주는 함수
	void setDataFromVariable(String query_id, HashMap<String, String> data, String[] param) 
	{
		// For each configured parameter, a default value wins; otherwise the value is taken from
		// param at the index convertFieldToNum gives for that name, and names mapped to -1 are
		// left out.
		ArrayList<FieldInfo> variables = mDBLogic.mHtParams.get(query_id);
		FieldInfo variable = null;

		for (int i = 0; i < variables.size(); i++) {
			variable = variables.get(i);
			if(variable.getDefaultValue() != null)
				data.put(variable.getName(), variable.getDefaultValue());
			else if(variable.getName() != null) {
				if(mDBLogic.convertFieldToNum(query_id, variable.getName()) != -1)
					data.put(variable.getName(), param[mDBLogic.convertFieldToNum(query_id, variable.getName())]);
			}
		}
	}

	// 결과 UPDATE 함수
	/**
	 * @param param 결과 UPDATE에 사용할 값
	 * @return 업데이트된 결과
	 */
	int updateResult(String[] param) {
		int n_res = 0;
		
		String query_id = "update_result";

		// 초기화
		if(mParams == null) {
			mParams = new HashMap<String, String>();
		}
		mParams.clear();

		// Without configured variables, values are matched to the default field list by position,
		// so param must not be longer than that list.
		if (mDBLogic.mHtVariables.get(query_id) == null) {
			String[] filed_list = mDBLogic.getDefaultFieldList(query_id);

			for (int i = 0; i < param.length; i++) {
				mParams.put(filed_list[i], param[i]);
			}
		} 
		else
			setDataFromVariable(query_id, mParams, param);

		// In batch mode the update is only queued and n_res stays 0.
		if (mIsBatch) {
			mParams.put("SQL_ID", query_id);
			addBatch(query_id, mParams);
		} 
		else {
			n_res = mDBLogic.update(query_id, mParams);
			// A zero count only warns: the row is still logged as expired and 0 is returned, so
			// expireData carries on.
			if (n_res == 0) { // 엄격하게 처리하지 않금~
				Log.getLogx("sys").warn("update count is 0. Q=[{}]", query_id);
				// 혹시 몰라 Data를 출력해 준다.정상적인 경우에는 이쪽으로 들어오지 않기 때문에 입력한 Data로 확인해준다.
				for (int i = 0; i < param.length; i++) {
					Log.getLogx("sys").warn("Data : [{}]", new Object[] {param[i]});
				}
			} 
			else if (n_res < 0) {
				Log.getLogx("sys").error("can't update result. D=[{}] ecode=[{}] err=[{}]", mParams, mDBLogic.getErrCode(), mDBLogic.getErrMsg());
				return n_res;
			}
		}
		// The key is read from param at the position of the primary-key field in update_result.
		mLogModule.info("K=[{}] is expired", param[mDBLogic.convertFieldToNum("update_result", mDBLogic.mPKName)]);
		return n_res;
	}

	// 보내지는 MT를 send table에서 select해서 MT 이동 함수 호출 
	int moveData() {
		int n_res = 0;
		List<HashMap<String, String>> list = null;

		// Params SQL-ID 에 해당하는 bind 할 변수 없는 상태로 오기에..
		list = mDBLogic.select("select_data_to_move", null);

		if (list == null) {
			Log.getLogx("sys").error("[CM-1003]can't select data to move. err=[{}]", mDBLogic.getErrMsg());
			return -1;
		} 
		else if (mDBLogic.getRunningTime() > 30 || list.size() > 0) {
			mLogModule.info("select data to move. CNT=[{}] T=[{}]", list.size(), mDBLogic.getRunningTime());
		}

		mParams.clear();

		// Any negative result from move aborts the pass; a zero result does not.
		for (int i = 0; i < list.size(); i++) {
			n_res = this.move(list.get(i));
			if (n_res < 0) return n_res;
		}

		if (list.size() > 0 && mIsBatch) {
			n_res = executeBatch();
			if (n_res < 0) return n_res;
		}

		return list.size();
	}

	
	// Adds the data to the query's batch and keeps it in the temp queue for retry.
	int addBatch(String query_id, HashMap<String, String> data) {
		// The statement must already be prepared; the queue lookup below also assumes the id was
		// registered through addQueryList.
		if (mDBLogic.mHtPstmt.get(query_id) == null) {
			Log.getLogx("sys").error("[CM-1002]can't search psmt. QID=[{}]", query_id);
			return -1;
		}
		if (!mDBLogic.addBatch(query_id, data)) {
			Log.getLogx("sys").error("[CM-1002]can't addBatch. QID=[{}]", query_id);
			return -1;
		}
		mHtTempQue.get(query_id).push(data);
		return 0;
	}

	// 이동을 감안하는 함수로서 월별 log table 이 없다면 새롭게 만들어서 INSERT
	int move(HashMap<String, String> data) {
		int n_res = 0;
		String msgkey = data.get(mDBLogic.mPKName);
		String yyyyMM = null;

		String query_id = "insert_into_msg_log";
		String insert_query_id = query_id;

		if (mDBLogic.mIsDivideLogTable) {
			// The first six characters of the send date (year and month) pick the monthly table,
			// so a row is written by insert_into_msg_log_ followed by those six characters.
			yyyyMM = data.get(mDBLogic.mSendDateName).substring(0, 6);
			insert_query_id = query_id + "_" + yyyyMM;

			// mDBLogic.mHtPstmt.get(query_id_yyyyMM) == null 라는 의미는 한번도 만든적 없는 table이라는 의미
			if (mDBLogic.mHtPstmt.get(insert_query_id) == null) {
				n_res = mDBLogic.createLogTable(yyyyMM);
				if (n_res < 0) {
					Log.getLogx("sys").error("[CM-1003][{}] can't create table QID=[{}]", msgkey, insert_query_id);
					return -1;
				}

				// Index 0 puts the new monthly insert ahead of delete_from_send_table, so
				// executeBatch copies rows into the log before deleting them.
				n_res = this.addQueryList(0, insert_query_id);
				if(n_res < 0) return n_res;

				if (mDBLogic.registerPreparedQuery(insert_query_id, mDBLogic.mHtQuerys.get(insert_query_id), null) < 0) {
					return -1;
				}
				if (!mDBLogic.registerPstmtBatch(insert_query_id)) {
					Log.getLogx("sys").error("[CM-1002][{}] registerPstmtBatch fail. QID=[{}]", msgkey, insert_query_id);
					return -1;
				}
			}
		}

		// Each row is queued twice, once for the log insert and once for the delete; the order
		// between them comes from mQueryList, not from this call order.
		if (mIsBatch) {
			n_res = addBatch(insert_query_id, data);
			if (n_res < 0) return n_res;
			
			n_res = addBatch("delete_from_send_table", data);
			if (n_res < 0) return n_res;
		} 
		else {
			// The delete runs only after the insert reports at least one row, so a failed insert
			// leaves the row in the send table.
			n_res = mDBLogic.insertDataIntoLog(data);

			if (n_res <= 0) {
				Log.getLogx("sys").error("can't insert from sending data. K=[{}] UC=[{}] err=[{}]",
						String.valueOf(msgkey), String.valueOf(n_res), mDBLogic.getErrMsg());
				return n_res;
			} else if (mDBLogic.getRunningTime() > 30) {
				mLogModule.debug("insert into msg log. K=[{}] T=[{}]",
						String.valueOf(msgkey), String.valueOf(mDBLogic.getRunningTime()));
			}

			n_res = mDBLogic.update("delete_from_send_table", data);
			if (mDBLogic.getRunningTime() > 30) {
				mLogModule.info("delete from send table. K=[{}] T=[{}]",
						String.valueOf(msgkey), String.valueOf(mDBLogic.getRunningTime()));
			}

			if (n_res <= 0) {
				Log.getLogx("sys").error("can't delete from sending data. K=[{}] UC=[{}] err=[{}]",
						String.valueOf(msgkey), String.valueOf(n_res), mDBLogic.getErrMsg());
				return n_res;
			}
		}

		return n_res;
	}

	
	/**
	 * 모든 TABLE 생성 함수(외부 함수)
	 * @return 마지막 생성 결과, 실패 시 음수
	 */
	int createTables() {
		int n_res = 0;

		// MT tables are created only for modules with MT service; the result is that of the last
		// table created, or 0 when none is.
		if(mDBLogic.mIsUseServiceMT) {
			n_res = mDBLogic.createSendTable();
			if (n_res < 0) return n_res;
		
			if (mDBLogic.mIsUsingLogTable) {
				n_res = mDBLogic.createLogTable();
				if (n_res < 0) return n_res;
			}

			if (mDBLogic.mIsUsingTemplateTable) {
				n_res = mDBLogic.createTemplateTable();
				if (n_res < 0) return n_res;
			}

			if (mDBLogic.mIsUsingStatsTable) {
				n_res = mDBLogic.createStatsTable();
				if (n_res < 0) return n_res;
			}
		}
		
		if(mDBLogic.mIsUseServiceMO) {
			n_res = mDBLogic.createMOTable();
			if (n_res < 0) return n_res;
		}
		return n_res;
	}

	void makeQueryList() {
		// 생성될 table 정보를 queryList 에 add 해두는 함수
		Calendar cal = Calendar.getInstance();
		// Starting one month back, the loop registers the previous, current and next monthly log
		// inserts.
		cal.add(Calendar.MONTH, -1);
		String yyyyMM = null;
		String query_id = "insert_into_msg_log";

		if (mDBLogic.mIsUsingLogTable) {
			if (mDBLogic.mIsDivideLogTable) {
				for (int i = 0; i < 3; i++) {
					yyyyMM = Timex.toFormat(cal.getTimeInMillis(), "yyyyMM");
					this.addQueryList(query_id + "_" + yyyyMM);
					cal.add(Calendar.MONTH, 1);
				}
			} else {
				addQueryList(query_id);
			}
		}

		// These are added after the log inserts, so their batches run after the inserts.
		addQueryList("update_result");
		addQueryList("delete_from_send_table");
	}
	
	protected int rebuildDBResources() {
		int n_res = 0;
		// Without auto creation this only logs and returns 0.
		if (ConfigInfo.IS_TABLE_AUTO_CREATION) {
			n_res = this.createTables();
			if (n_res < 0) return n_res;
		}

		Log.getLogx("sys").debug("rebuildDBResources is done.");

		return n_res;
	}

	// Batch Update 시 에러 발생시에 호출 되는 함수
	int doRetryTempData(String query_id) {
		int n_res = 0;
		// The rollback discards whatever the failed batch left, so every queued row is written
		// again one by one.
		mDBLogic.rollback();
		
		// table 마다 각각 지 batch update
		Que<HashMap<String, String>> temp_que = mHtTempQue.get(query_id);

		HashMap<String, String> data = null;
		String msgkey = null;
		while (true) {
			// The loop ends only when the queue is empty; that end returns 0 after the warning.
			data = temp_que.pop();
			if (data == null) {
				Log.getLogx("sys").warn("can't move tempdata. data is null");
				return 0;
			}

			msgkey = data.get(mDBLogic.mPKName);
			// update_result rows get only the update; rows from a log insert queue get the insert
			// and the delete; rows from the delete queue get only the delete.
			if ("update_result".equals(query_id)) {
				n_res = mDBLogic.update(query_id, data);
				if (n_res < 0) {
					Log.getLogx("sys").error("can't update result. D=[{}] ecode=[{}] err=[{}]", data, mDBLogic.getErrCode(), mDBLogic.getErrMsg());
					return -1;
				}
				continue;
			}
			if (!"delete_from_send_table".equals(query_id)) {
				n_res = mDBLogic.insertDataIntoLog(data);
				if (n_res <= 0) {
					Log.getLogx("sys").error(
						"[CM-1003]can't insert data K=[{}] UC=[{}] ecode=[{}] err=[{}]",
						String.valueOf(msgkey), String.valueOf(n_res), String.valueOf(mDBLogic.getErrCode()),
						mDBLogic.getErrMsg());
					return -1;
				}
				mLogModule.info("insert into msg log. K=[{}] T=[{}]",
						String.valueOf(msgkey), String.valueOf(mDBLogic.getRunningTime()));
			}

			n_res = mDBLogic.update("delete_from_send_table", data);
			if (n_res <= 0) {
				Log.getLogx("sys").error(
					"[CM-1003]can't delete from sending data. K=[{}] UC=[{}] err=[{}]",
					String.valueOf(msgkey), String.valueOf(n_res), mDBLogic.getErrMsg());
				return -1;
			}
			mLogModule.info("delete from send table. K=[{}] T=[{}]",
					String.valueOf(msgkey), String.valueOf(mDBLogic.getRunningTime()));
		}
	}

	/**
	 * The indexed form lets a caller decide where the id runs in executeBatch; both forms reject
	 * duplicates with -1 and keep mQueryList and mHtTempQue in step.
	 */
	public int addQueryList(int index, String query_id) {
		if (mQueryList.contains(query_id)) {
			mLogModule.warn("Q=[{}] already exist query.", query_id);
			return -1;
		}
		mQueryList.add(index, query_id);
		Que<HashMap<String, String>> tempQue = new Que<HashMap<String, String>>();
		mHtTempQue.put(query_id, tempQue);
		return 0;
	}

	public int addQueryList(String query_id) {
		if (mQueryList.contains(query_id)) {
			mLogModule.warn("Q=[{}] already exist query.", query_id);
			return -1;
		}
		mQueryList.add(query_id);
		Que<HashMap<String, String>> tempQue = new Que<HashMap<String, String>>();
		mHtTempQue.put(query_id, tempQue);
		return 0;
	}

	/**
	 * Drops the id from both the list and the queue map, so its queued copies are lost.
	 */
	public int removeQueryList(String query_id) {
		if (!mQueryList.contains(query_id)) {
			mLogModule.warn("Q=[{} don't exist query.", query_id);
			return -1;
		}
		mQueryList.remove(query_id);
		mHtTempQue.remove(query_id);
		return 0;
	}

	int executeBatch() {
		// A null result or an exception counts as failure and triggers the row-by-row retry. A
		// non-empty result commits and clears that id's queue. An empty result means nothing was
		// queued. Each id is committed on its own, so earlier ids stay committed when a later one
		// fails.
		int n_res = -1;
		int[] res_arr = null;

		for (int i = 0; i < mQueryList.size(); i++) {
			String query_id = mQueryList.get(i);
			res_arr = null;

			try {
				res_arr = mDBLogic.executePstmtBatch(query_id);
			} catch (Exception e) {
				Log.getLogx("sys").error("[CM-1003]executeBatch Fail QID=[{}], E=[{}]", query_id, e.getMessage());
			}

			if (res_arr == null) {
				Log.getLogx("sys").error("[CM-1003]executeBatch Fail QID=[{}], E=[{}]",
						query_id, mDBLogic.getErrMsg());
				n_res = -1;
			} else if (res_arr.length > 0) {
				Log.getLogx("sys").info("executeBatch success QID=[{}], C=[{}]",									    
						query_id, String.valueOf(res_arr.length));

				mHtTempQue.get(query_id).clear();
				mDBLogic.commit();
				n_res = 1;
			} else {
				n_res = 0; // 순수히 쓰이지 않은 메시지
			}

			if (n_res < 0) {
				// move fail
				n_res = doRetryTempData(query_id);
				if (n_res < 0) return n_res;
			}
		}

		// The value comes from the last id only, for example 0 when the final id had an empty
		// batch even though earlier ones ran.
		return n_res;
	}

	public void doAbnormal() {
		if (doAbnormalForDB() < 0) return;

		Log.getLogx("sys").info(this.getName() + " is ready to execute.");
		setStatus(NORMAL);
	}

	int doAbnormalForDB() {
		// Clearing the day forces table creation on the next normal pass, after every query in
		// mQueryList has been prepared.
		mUpdatedDay = "";
		return mDBLogic.initializeStatement(false, mIsBatch, mQueryList);
	}

	public void doRequestStop() {
		// Statements are cleared before the connection is closed.
		mDBLogic.clearAllStatements();
		mDBLogic.close();
		Log.getLogx("sys").info("{} stopped", this.getName());
	}
}
